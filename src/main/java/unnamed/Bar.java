package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The fade rectangle: black laid over the screen at 0,0, opaque at color 0 and clear at color
 * 0xffffff (a grey level; its low byte is used).
 */
final class Bar {
	public int color;
	private int width;
	private int height;
	private int[] row = new int[0];

	public final void setSize(int w, int h) {
		width = w;
		height = h;
		if (row.length < w)
			row = new int[w];
	}

	public final void paint(Graphics g) {
		int alpha = 255 - (color & 0xff);
		if (alpha == 0)
			return;
		int[] r = row;
		for (int i = 0; i < width; i++)
			r[i] = alpha << 24;
		for (int y = 0; y < height; y++)
			g.drawRGB(r, 0, width, 0, y, width, 1, true);
	}
}
