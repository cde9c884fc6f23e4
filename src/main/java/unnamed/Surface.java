package unnamed;

// A plain stand-in for the maker's "more games" ad panel, which is not rebuilt.
final class Surface {
	private int width;
	private int height;
	private Object[] fonts;
	private byte[] data;

	public Surface(int w, int h) {
		setSize(w, h);
	}

	public final void setFonts(Object[] f) {
		fonts = f;
	}

	/**
	 * Content of resource 26 ("/moregames").
	 */
	public final void setData(byte[] b) {
		data = b;
	}

	public final void setSize(int w, int h) {
		width = w;
		height = h;
	}

	/**
	 * Gets the raw keys while the panel holds the input; any key hands the input back.
	 */
	public final void keyPressed(int keyCode) {
		// The key code is ignored; whatever key is pressed, the canvas takes the input back.
		GameCanvas.getInstance().setInputLocked(false);
	}
}
