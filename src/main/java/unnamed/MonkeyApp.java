package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the one GameCanvas on the first start and shows it; later pauses are
 * handled by the canvas's showNotify and hideNotify.
 */
public final class MonkeyApp extends MIDlet {
	private boolean created;

	protected void startApp() {
		// startApp runs again after every resume, so this flag makes sure the canvas and its timer
		// are created only once.
		if (!created) {
			created = true;
			GameCanvas.createInstance(this);
			GameCanvas canvas = GameCanvas.getInstance();
			canvas.setFullScreenMode(true);
			Display.getDisplay(this).setCurrent(canvas);
			canvas.startUi();
			canvas.startTimer();
		}
	}

	protected void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		GameCanvas.getInstance().shutdown();
		notifyDestroyed();
	}
}
