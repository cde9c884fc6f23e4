package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An isometric tile board: stride x rows cells of 16x8 pixels, each holding a tile code of the
 * tile sheet. Tile code c is the cell at ((c % n) * 16, (c / n) * 8) of the sheet, n = sheet width
 * / 16; codes past the sheet and the empty code 36 are not drawn. With a cache image the view is
 * kept in it wrapped around at (shiftX, shiftY), so a scroll only draws the newly exposed strips.
 */
final class Point3 {
	private static final int EMPTY = 36;
	public byte[] cells;
	public int stride;
	public int rows;
	public Point3 overlay;
	public boolean dirty;
	public int cameraX;
	public int cameraY;
	public boolean useCache;
	public Image cacheImage;
	public Graphics cacheGraphics;
	public int originX;
	public int originY;
	public int width;
	public int height;
	public int lastX;
	public int lastY;
	public int shiftX;
	public int shiftY;
	public short[] spawnPoints;
	public short[] propPoints;
	private final Image tiles;

	/**
	 * An empty board of cols x rows cells. cache is the image the view is kept in, or null.
	 */
	public Point3(int cols, int rows, Image tiles, Image cache) {
		this.tiles = tiles;
		this.cacheImage = cache;
		this.stride = cols;
		this.rows = rows;
		this.cells = new byte[cols * rows];
	}

	/**
	 * The town board from resource 16: short cols, short rows, cols * rows tile codes row by row,
	 * then the spawn and the prop points, each a short count of (kind, x, y) short triples in
	 * board pixels. On IOException the fields stay unset, like the tables of Bounds.
	 */
	public Point3(Image tiles, Image cache) {
		this.tiles = tiles;
		this.cacheImage = cache;
		try {
			// The fields are assigned only after every read succeeds, so a short or broken entry
			// leaves all of them unset.
			final DataInputStream in = new DataInputStream(new DataArchive().openEntry(16));
			final int cols = in.readShort();
			final int rowCount = in.readShort();
			final byte[] codes = new byte[cols * rowCount];
			in.readFully(codes);
			final short[] spawns = readPoints(in);
			final short[] props = readPoints(in);
			in.close();
			stride = cols;
			rows = rowCount;
			cells = codes;
			spawnPoints = spawns;
			propPoints = props;
		} catch (IOException ex) {
		}
	}

	private static short[] readPoints(DataInputStream in) throws IOException {
		// Each point is three shorts, so a count of 4 reads 12 shorts.
		final short[] points = new short[in.readShort() * 3];
		for (int i = 0; i < points.length; i++) {
			points[i] = in.readShort();
		}
		return points;
	}

	/**
	 * Places the view at (x, y) with size w x h on the screen. The cache is used only when the
	 * cache image holds the whole view.
	 */
	public final void setBounds(int x, int y, int w, int h) {
		originX = x;
		originY = y;
		width = w;
		height = h;
		// A cache smaller than the view cannot hold it wrapped, so the view is drawn straight
		// instead.
		useCache = cacheImage != null && cacheImage.getWidth() >= w && cacheImage.getHeight() >= h;
		if (useCache) {
			cacheGraphics = cacheImage.getGraphics();
		}
		dirty = true;
	}

	/**
	 * Fills the rectangle (x, y, w, h) of g with the board, board pixel (mapX, mapY) at (x, y).
	 */
	public final void drawClip(Graphics g, int mapX, int mapY, int x, int y, int w, int h) {
		if (tiles == null || w <= 0 || h <= 0) {
			return;
		}
		g.setClip(x, y, w, h);
		// Tiles are 16 wide and 8 high: a sheet of 128 x 64 gives 8 per row and 64 codes, 0 to 63.
		final int perRow = tiles.getWidth() >> 4;
		final int total = perRow * (tiles.getHeight() >> 3);
		final int c0 = Math.max(mapX >> 4, 0);
		// The + binds tighter than >>, so this is the last column the area touches: mapX 20 and w
		// 40 give columns 1 to 3.
		final int c1 = Math.min(mapX + w - 1 >> 4, stride - 1);
		final int r0 = Math.max(mapY >> 3, 0);
		final int r1 = Math.min(mapY + h - 1 >> 3, rows - 1);
		for (int r = r0; r <= r1; r++) {
			for (int c = c0; c <= c1; c++) {
				// The mask reads the byte as 0 to 255, so codes above 127 do not turn negative.
				final int code = cells[c + r * stride] & 0xFF;
				if (code != EMPTY && code < total) {
					g.drawRegion(tiles, (code % perRow) << 4, (code / perRow) << 3, 16, 8, 0, x + (c << 4) - mapX,
							y + (r << 3) - mapY, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	/**
	 * Draws the w x h board area at (mapX, mapY) into the cache at (cx, cy), wrapping at the
	 * cache edges.
	 */
	private void drawWrapped(Graphics g, int mapX, int mapY, int w, int h, int cx, int cy) {
		// The part before the cache's right and bottom edges goes at (cx, cy), and the rest wraps
		// to 0. With width 176, cx 170 and w 10, 6 columns go at 170 and 4 at 0. Empty pieces draw
		// nothing because drawClip returns on a size of 0.
		final int w1 = Math.min(w, width - cx);
		final int h1 = Math.min(h, height - cy);
		drawClip(g, mapX, mapY, cx, cy, w1, h1);
		drawClip(g, mapX + w1, mapY, 0, cy, w - w1, h1);
		drawClip(g, mapX, mapY + h1, cx, 0, w1, h - h1);
		drawClip(g, mapX + w1, mapY + h1, 0, 0, w - w1, h - h1);
	}

	/**
	 * Moves the cached view dx pixels across, from lastX to x, drawing the exposed columns, and
	 * returns the new shiftX.
	 */
	public final int scrollHoriz(Graphics g, int x, int shiftX, int shiftY, int dx, int lastX, int lastY) {
		if (dx == 0) {
			return shiftX;
		}
		// Java's % keeps the sign of the left side, so a negative result is moved into range. With
		// width 176, shiftX 2 and dx -5, -3 becomes 173.
		int shift = (shiftX + dx) % width;
		if (shift < 0) {
			shift += width;
		}
		if (dx > 0) {
			// Scrolling right exposes board column lastX + width, which goes into the cache slot
			// the old left edge held. Scrolling left puts column x at the new shift.
			drawWrapped(g, lastX + width, lastY, dx, height, shiftX, shiftY);
		} else {
			drawWrapped(g, x, lastY, -dx, height, shift, shiftY);
		}
		return shift;
	}

	/**
	 * Moves the cached view, already at x with shiftX newShiftX, dy pixels down from lastY to y,
	 * drawing the exposed rows, and returns the new shiftY.
	 */
	public final int scrollVert(Graphics g, int y, int shiftY, int dy, int lastY, int x, int newShiftX) {
		if (dy == 0) {
			return shiftY;
		}
		int shift = (shiftY + dy) % height;
		if (shift < 0) {
			shift += height;
		}
		if (dy > 0) {
			// This is called after scrollHoriz, so the rows are drawn at the new x and at
			// newShiftX.
			drawWrapped(g, x, lastY + height, width, dy, newShiftX, shiftY);
		} else {
			drawWrapped(g, x, y, width, -dy, newShiftX, shift);
		}
		return shift;
	}
}
