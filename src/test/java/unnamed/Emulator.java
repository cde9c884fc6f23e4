package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Starts the real MIDlet once in MicroEmulator without a window (record stores in memory) and
 * drives its GameCanvas as a player would: keys, frames and what it draws.
 */
final class Emulator {
	static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	private Emulator() {
	}

	static synchronized GameCanvas start() throws Exception {
		if (GameCanvas.getInstance() == null) {
			org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory",
					"--propertiesjad", "Program.jad", "unnamed.MonkeyApp" });
			for (int i = 0; i < 200 && GameCanvas.getInstance() == null; i++)
				Thread.sleep(50);
		}
		return GameCanvas.getInstance();
	}

	/** Lets the frame timer run for the given time. */
	static void wait(int ms) throws InterruptedException {
		Thread.sleep(ms);
	}

	/** Presses and releases a key, then lets a few frames run. */
	static void press(int keyCode) throws Exception {
		GameCanvas c = start();
		c.keyPressed(keyCode);
		wait(120);
		c.keyReleased(keyCode);
		wait(120);
	}

	/** Paints the current frame off screen and returns its pixels. */
	static int[] screen() throws Exception {
		GameCanvas c = start();
		Image img = Image.createImage(c.getWidth(), c.getHeight());
		Graphics g = img.getGraphics();
		c.paint(g);
		int[] rgb = new int[c.getWidth() * c.getHeight()];
		img.getRGB(rgb, 0, c.getWidth(), 0, 0, c.getWidth(), c.getHeight());
		return rgb;
	}
}
