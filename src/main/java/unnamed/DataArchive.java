package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Opens resource i of Persistent.resourcePaths from the class path.
 */
final class DataArchive {

	/**
	 * Throws IOException when the resource is absent.
	 */
	public final InputStream openEntry(int i) throws IOException {
		// i must be a valid index of Persistent.resourcePaths; the path is looked up on the class
		// path.
		InputStream in = getClass().getResourceAsStream(Persistent.resourcePaths[i]);
		if (in == null)
			throw new IOException(Persistent.resourcePaths[i]);
		return in;
	}

	/**
	 * Returns null when the image is absent.
	 */
	public static final Image loadImage(int i) {
		try {
			// A missing image makes createImage throw IOException, which becomes null here;
			// loadSprite then leaves the slot empty.
			return Image.createImage(Persistent.resourcePaths[i]);
		} catch (IOException e) {
			return null;
		}
	}
}
