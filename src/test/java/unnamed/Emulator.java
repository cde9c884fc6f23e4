package unnamed;

import java.lang.reflect.Field;
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Runs the real MIDlet in MicroEmulator without a window (record stores in memory) and drives
 * its GameCanvas as a player would: keys, frames and what it draws.
 */
final class Emulator {
	static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	private Emulator() {
	}

	/** The running canvas; the MIDlet is started on the first call. */
	static synchronized GameCanvas start() throws Exception {
		if (GameCanvas.getInstance() == null) {
			// Headless, with record stores kept in memory, so each run of the JVM starts with no
			// saves.
			org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory",
					"--propertiesjad", "Program.jad", "unnamed.MonkeyApp" });
			// This waits up to 10 s for startApp to create the canvas, then gives the first frames
			// 1.5 s to run.
			for (int i = 0; i < 200 && GameCanvas.getInstance() == null; i++)
				Thread.sleep(50);
			Thread.sleep(1500);
		}
		return GameCanvas.getInstance();
	}

	/** Closes the program and starts it again over the same record stores. */
	static GameCanvas restart() throws Exception {
		return restart(false);
	}

	/** Starts the program as on its first day: no settings and no saved games. */
	static GameCanvas fresh() throws Exception {
		return restart(true);
	}

	private static GameCanvas restart(boolean wipe) throws Exception {
		GameCanvas old = start();
		Field timer = GameCanvas.class.getDeclaredField("timer");
		timer.setAccessible(true);
		((Timer) timer.get(old)).cancel();
		old.shutdown();
		String[] stores = RecordStore.listRecordStores();
		// All stores are deleted before the new canvas reads them at startup.
		for (int i = 0; wipe && stores != null && i < stores.length; i++)
			RecordStore.deleteRecordStore(stores[i]);
		// The same MIDlet is reused and started in the same order as MonkeyApp.startApp.
		GameCanvas.createInstance(GameCanvas.appOf(old));
		GameCanvas c = GameCanvas.getInstance();
		c.setFullScreenMode(true);
		Display.getDisplay(GameCanvas.appOf(old)).setCurrent(c);
		c.startUi();
		c.startTimer();
		Thread.sleep(1500);
		return c;
	}

	static void wait(int ms) throws InterruptedException {
		Thread.sleep(ms);
	}

	/** Presses and releases a key, then lets a few frames run (a soft key acts once its animation ends). */
	static void press(int keyCode) throws Exception {
		GameCanvas c = start();
		c.keyPressed(keyCode);
		wait(100);
		c.keyReleased(keyCode);
		wait(keyCode == SOFT_LEFT || keyCode == SOFT_RIGHT ? 800 : 150);
	}

	/** Paints the current frame off screen and returns its pixels. */
	static int[] screen() throws Exception {
		GameCanvas c = start();
		Image img = Image.createImage(c.getWidth(), c.getHeight());
		Graphics g = img.getGraphics();
		// paint is called on an off-screen image, so the pixels do not depend on the display.
		c.paint(g);
		int[] rgb = new int[c.getWidth() * c.getHeight()];
		img.getRGB(rgb, 0, c.getWidth(), 0, 0, c.getWidth(), c.getHeight());
		return rgb;
	}
}
