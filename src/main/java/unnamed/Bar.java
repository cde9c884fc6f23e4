package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The fade rectangle: black laid over the screen at 0,0, opaque at color 0 and clear at color
 * 0xffffff (a grey level; its low byte is used).
 */
final class Bar {
	public int color;
	private int width;
	private int height;

	public final void setSize(int w, int h) {
		width = w;
		height = h;
	}

	public final void paint(Graphics g) {
		// The low byte sets the opacity: 0x404040 gives alpha 255 - 0x40 = 191, mostly black. A
		// clear colour draws nothing.
		int alpha = 255 - (color & 0xff);
		if (alpha == 0)
			return;
		int[] row = new int[width];
		for (int i = 0; i < width; i++)
			row[i] = alpha << 24;
		// One translucent row one pixel high is built and drawn once per screen line.
		Image line = Image.createRGBImage(row, width, 1, true);
		for (int y = 0; y < height; y++)
			g.drawImage(line, 0, y, Graphics.TOP | Graphics.LEFT);
	}
}
