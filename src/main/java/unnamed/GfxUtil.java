package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Sprites, animations and colours. A sprite's frames are rectangles of one image; each image is
 * held in four palette slots, loaded and recoloured one resource at a time.
 */
final class GfxUtil {
	/** image index of each resource, -1 for none (res 12) */
	private static byte[] imageOfResource;
	/** [image][palette slot] */
	private static Image[][] images;
	/** image index of each sprite, -1 for a blank sprite */
	private static byte[] spriteImages;
	/** [sprite][frame]: x, y, w, h, offset x, offset y, then x, y, w, h of each point */
	private static short[][][] frames;
	/** first of the four hair sprites drawCharacter lays over a body frame */
	private static int hairSprite;
	/** default loop count of each animation, 0 = endless (res 2) */
	private static byte[] animLoops;
	/** RGB of each colour index (res 3) */
	private static int[] colors;
	/**
	 * Second index into images, 0 to 3.
	 */
	private static int palette;

	/**
	 * Reads res 12: byte R, R x (byte resource, byte image); byte image count; short sprite
	 * count, per sprite byte image and byte frame count, per frame six shorts (x, y, w, h, offset
	 * x, offset y), byte point count and four shorts a point (x, y, w, h); short hair sprite.
	 */
	public static final void loadImages(DataArchive archive) {
		// Every table is assigned only after the whole resource has been read. An IOException
		// therefore leaves all of them as they were.
		try {
			DataInputStream in = new DataInputStream(archive.openEntry(12));
			byte[] resources = new byte[Persistent.resourcePaths.length];
			// Resources not listed keep -1, meaning they have no image.
			GameCanvas.fill(resources, -1);
			for (int n = in.readByte(), i = 0; i < n; i++) {
				int res = in.readByte();
				// A resource listed twice keeps its last image index.
				resources[res] = in.readByte();
			}
			Image[][] imageSlots = new Image[in.readByte()][4];
			int count = in.readShort();
			byte[] spriteImage = new byte[count];
			short[][][] spriteFrames = new short[count][][];
			for (int s = 0; s < count; s++) {
				spriteImage[s] = in.readByte();
				short[][] fs = new short[in.readByte()][];
				for (int f = 0; f < fs.length; f++) {
					short[] head = new short[6];
					for (int k = 0; k < 6; k++)
						head[k] = in.readShort();
					// Six header shorts plus four a point: 3 points give 6 + 12 = 18 shorts.
					short[] frame = new short[6 + (in.readByte() << 2)];
					System.arraycopy(head, 0, frame, 0, 6);
					for (int k = 6; k < frame.length; k++)
						frame[k] = in.readShort();
					fs[f] = frame;
				}
				spriteFrames[s] = fs;
			}
			hairSprite = in.readShort();
			in.close();
			imageOfResource = resources;
			images = imageSlots;
			spriteImages = spriteImage;
			frames = spriteFrames;
		} catch (IOException e) {
		}
	}

	/**
	 * Reads res 2: short count, then one byte a animation id, its default loop count.
	 */
	public static final void loadAnimations(DataArchive archive) {
		try {
			DataInputStream in = new DataInputStream(archive.openEntry(2));
			byte[] loops = new byte[in.readShort()];
			in.readFully(loops);
			in.close();
			animLoops = loops;
		} catch (IOException e) {
		}
	}

	/**
	 * Reads res 3: short count, then one int RGB a colour index.
	 */
	public static final void loadColors(DataArchive archive) {
		try {
			DataInputStream in = new DataInputStream(archive.openEntry(3));
			int[] table = new int[in.readShort()];
			for (int i = 0; i < table.length; i++)
				table[i] = in.readInt();
			in.close();
			colors = table;
		} catch (IOException e) {
		}
	}

	/**
	 * Loads the image of resource res into palette slot, each pixel of colour from[k] becoming
	 * to[k] (0xFF00FF marks an unused entry; null arrays keep the colours). An absent resource
	 * leaves the slot empty. False when memory runs out.
	 */
	public static final boolean loadSprite(DataArchive archive, int res, int[] from, int[] to, int slot) {
		try {
			Image image = DataArchive.loadImage(res);
			if (image != null && from != null) {
				int w = image.getWidth();
				int h = image.getHeight();
				int[] argb = new int[w * h];
				image.getRGB(argb, 0, w, 0, 0, w, h);
				int n = Math.min(from.length, to.length);
				for (int p = 0; p < argb.length; p++) {
					// Alpha is masked off for the comparison and put back in the result below.
					int rgb = argb[p] & 0xFFFFFF;
					for (int k = 0; k < n; k++) {
						// The first matching entry wins. Because 0xFF00FF is never replaced, an
						// entry using it matches nothing.
						if (from[k] == rgb && rgb != 0xFF00FF) {
							argb[p] = argb[p] & 0xFF000000 | to[k];
							break;
						}
					}
				}
				// The alpha of each pixel is kept, so transparent pixels stay transparent.
				image = Image.createRGBImage(argb, w, h, true);
			}
			// res must have an image index in res 12. An absent image stores null, and
			// drawSpriteAt then skips this slot.
			images[imageOfResource[res]][slot] = image;
			return true;
		} catch (OutOfMemoryError e) {
			return false;
		}
	}

	public static final void unloadSprite(int res, int slot) {
		images[imageOfResource[res]][slot] = null;
	}

	/**
	 * Sets the colour of index i (it draws nothing).
	 */
	public static final void setColor(Graphics g, int i) {
		g.setColor(colors[i]);
	}

	/**
	 * Selects the palette slot later sprites are drawn from.
	 */
	public static final void setPalette(int slot) {
		palette = slot;
	}

	/**
	 * Draws frame f of sprite s at its offset from (x, y); a blank sprite or an image not loaded
	 * in the current slot draws nothing.
	 */
	public static final void drawSpriteAt(Graphics g, int s, int f, int x, int y) {
		int i = spriteImages[s];
		Image image;
		// Only the currently selected palette slot is drawn; if that slot is empty, nothing
		// appears.
		if (i != -1 && (image = images[i][palette]) != null) {
			short[] frame = frames[s][f];
			g.drawRegion(image, frame[0], frame[1], frame[2], frame[3], Sprite.TRANS_NONE,
					x + frame[4], y + frame[5], Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draws the current frame of a; nothing once it is reset.
	 */
	public static final void drawAnim(Graphics g, Animation a, int x, int y) {
		if (a.spriteId != -1)
			drawSpriteAt(g, a.spriteId, a.frameNo, x, y);
	}

	/**
	 * Draws a character: body frame f of sprite s, a shadow of colour index color under it, and
	 * hair variant hair (1 to 4) at the frame's point 0; the hair point is left in out when out is
	 * not null.
	 */
	public static final void drawCharacter(Graphics g, int s, int f, int x, int y, int color, int hair, int[] out) {
		setColor(g, color);
		// The shadow is a 12 by 6 ellipse centred on (x, y), drawn before the body so it lies
		// underneath.
		g.fillArc(x - 6, y - 3, 12, 6, 0, 360);
		drawSpriteAt(g, s, f, x, y);
		// A frame without points gets no hair.
		if (pointCount(s, f) > 0) {
			short[] frame = frames[s][f];
			// Hair sprites use the body's frame number, so each needs at least f + 1 frames. Hair
			// 1 is hairSprite itself.
			drawSpriteAt(g, hairSprite + hair - 1, f, x + frame[6], y + frame[7]);
			if (out != null) {
				out[0] = x + frame[6];
				out[1] = y + frame[7];
			}
		}
	}

	/**
	 * Width of frame f of sprite s.
	 */
	public static final int getFrameWidth(int s, int f) {
		return frames[s][f][2];
	}

	/**
	 * Height of frame f of sprite s.
	 */
	public static final int getFrameHeight(int s, int f) {
		return frames[s][f][3];
	}

	/**
	 * Number of points of frame f of sprite s.
	 */
	public static final int pointCount(int s, int f) {
		// The subtraction binds before the shift: a length of 18 gives (18 - 6) >> 2 = 3.
		return frames[s][f].length - 6 >> 2;
	}

	/**
	 * Copies point idx of frame f of sprite s into out: x and y from the draw position, then its
	 * width and height.
	 */
	public static final void readPoint(int[] out, int s, int f, int idx) {
		short[] frame = frames[s][f];
		// Points follow the six header shorts, four shorts each: idx 2 starts at 6 + 8 = 14.
		int k = 6 + (idx << 2);
		out[0] = frame[k];
		out[1] = frame[k + 1];
		out[2] = frame[k + 2];
		out[3] = frame[k + 3];
	}

	static final int getFrameCount(int s) {
		return frames[s].length;
	}

	static final int getLoops(int id) {
		// The count is a signed byte as read from res 2; 0 means endless.
		return animLoops[id];
	}
}
