package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The front-end screen (menus before and after a game); the game itself runs in GameScreen.
 */
public final class MenuScreen extends MenuList {

	public MenuScreen(GameCanvas host) {
		super(host);
	}

	public final void paint(Graphics g) {
		// front end: written in its own issue
	}

	public final void onPointer(int keys, int action) {
		// front end: written in its own issue
	}

	public final void onAction(int elapsed) {
		// front end: written in its own issue
	}

	public final void update() {
		// front end: written in its own issue
	}

	public final void reset() {
		// front end: written in its own issue
	}

	public final void setMode(int param) {
		resetList();
		// front end: written in its own issue
	}

	/**
	 * Returns to the menu page titled titleId, rebuilt.
	 */
	public final void showMenu(int titleId) {
		// front end: written in its own issue
	}

	/**
	 * Paints the rows of paged-list mode 0 in the clip x, y, w, h.
	 */
	public final void paintOverview(Graphics g, int x, int y, int w, int h) {
		// front end: written in its own issue
	}

	/**
	 * Paints the rows of paged-list mode 1 in the clip x, y, w, h.
	 */
	public final void paintDetails(Graphics g, int x, int y, int w, int h) {
		// front end: written in its own issue
	}

	/**
	 * Paints the title bar of layout kind 31 and returns its height; g is null to measure only.
	 */
	public final int paintTitleBar(Graphics g, int x, int y, int w) {
		// front end: written in its own issue
		return 0;
	}
}
