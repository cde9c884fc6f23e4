package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Sound and vibration. Sound i is resource Paintable.SOUNDS[i]; a sound whose resource is absent
 * or cannot be played stays silent.
 */
final class Input {
	private static Input instance;
	private DataArchive archive;
	private Player[] players;
	private boolean enabled;
	private int loopCount = 1;

	public static Input getInstance() {
		if (instance == null)
			instance = new Input();
		return instance;
	}

	public final void init() {
		// Must run before play, stop or unload. Players are created only when a sound is first
		// played.
		players = new Player[Paintable.SOUNDS.length];
	}

	public final void setArchive(DataArchive a) {
		archive = a;
	}

	/**
	 * Turning sound off also stops what is playing (the canvas turns it off before init).
	 */
	public final void setEnabled(boolean on) {
		enabled = on;
		// players is checked because the canvas can turn sound off before init has run.
		if (!on && players != null)
			stopAll();
	}

	public final boolean isEnabled() {
		return enabled;
	}

	/**
	 * Loop count of the sounds played next: -1 loops until stopped, 1 plays once.
	 */
	public final void setLoopCount(int loops) {
		loopCount = loops;
	}

	/**
	 * Plays sound i from its start if sound is on.
	 */
	public final void play(int i) {
		if (!enabled)
			return;
		try {
			if (players[i] == null) {
				String path = Persistent.resourcePaths[Paintable.SOUNDS[i]];
				// A path ending in ".mid" is played as MIDI; any other path is played as AMR.
				players[i] = Manager.createPlayer(archive.openEntry(Paintable.SOUNDS[i]),
						path.endsWith(".mid") ? "audio/midi" : "audio/amr");
				players[i].realize();
			}
			// Stopping and rewinding first makes a repeated play start over from the beginning.
			players[i].stop();
			players[i].setMediaTime(0);
			// Uses the loop count current at this call, so setLoopCount affects only later plays.
			players[i].setLoopCount(loopCount);
			players[i].start();
		} catch (Exception e) {
		}
	}

	public final void stop(int i) {
		if (players[i] != null) {
			try {
				players[i].stop();
			} catch (Exception e) {
			}
		}
	}

	public final void stopAll() {
		for (int i = 0; i < players.length; i++)
			stop(i);
	}

	public final void unload(int i) {
		if (players[i] != null) {
			// The next play of i creates a new player.
			players[i].close();
			players[i] = null;
		}
	}

	public final void playFeedback() {
		// Vibrates for 200 milliseconds.
		Display.getDisplay(GameCanvas.appOf(GameCanvas.getInstance())).vibrate(200);
	}
}
