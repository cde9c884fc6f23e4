package unnamed;

import java.lang.reflect.Field;

/**
 * An in-game session for the tests: a new profile made through the front end, then objects and
 * people used through their menus, as a player would after moving the cursor onto them.
 */
final class Game {
	static GameCanvas c;
	static GameScreen screen;
	static Npc household;

	private Game() {
	}

	/** A new profile from the front end, on the home lot with the first help tip closed. */
	static GameCanvas start() throws Exception {
		c = FrontEndTest.newGame();
		screen = c.getScreen();
		household = c.getHousehold();
		until("mode", 5);
		// This waits for the first help tip, then closes it with up to 20 presses.
		until("busy", Boolean.TRUE);
		for (int i = 0; i < 20 && get(screen, "busy").equals(Boolean.TRUE); i++)
			Emulator.press(Emulator.FIRE);
		return c;
	}

	static Object get(Object o, String name) throws Exception {
		return field(o.getClass(), name).get(o);
	}

	/** A number field of the object, as an int. */
	static int num(Object o, String name) throws Exception {
		return ((Number) get(o, name)).intValue();
	}

	static void set(Object o, String name, Object value) throws Exception {
		field(o.getClass(), name).set(o, value);
	}

	/**
	 * getDeclaredField does not see inherited fields, so the search walks up the superclasses.
	 */
	private static Field field(Class k, String name) throws Exception {
		for (; k != null; k = k.getSuperclass()) {
			try {
				Field f = k.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** Waits up to 30 s until the game screen's field has the value. */
	static boolean until(String name, Object value) throws Exception {
		// This returns false instead of failing; the caller decides whether that matters.
		for (int i = 0; i < 300; i++) {
			if (value.equals(get(c.getScreen(), name)))
				return true;
			Emulator.wait(100);
		}
		return false;
	}

	/** The first actor on the lot whose kind is the given one. */
	static Actor actor(int kind) {
		Actor[] actors = c.getScreen().getActors();
		for (int i = 0; i < actors.length; i++)
			if (actors[i] != null && actors[i].getKind() == kind)
				return actors[i];
		return null;
	}

	/** Puts the cursor on the actor, opens its menu and picks the row; returns the row's text id. */
	static int use(Actor actor, int row) throws Exception {
		until("mode", 5);
		set(screen, "focusActor", actor);
		set(screen, "focusValid", Boolean.TRUE);
		Emulator.press(Emulator.FIRE);
		short[] options = (short[]) get(screen, "menuOptions");
		// options[2] is the highlighted row. The loop has no bound if the row never becomes
		// highlighted.
		while (options[2] != row)
			Emulator.press(options[2] < row ? Emulator.DOWN : Emulator.UP);
		// The rows' text ids start at index 5.
		int text = options[5 + row];
		Emulator.press(Emulator.FIRE);
		return text;
	}

	/** Waits until the queued actions are done, closing the notices that come up meanwhile. */
	static void finish() throws Exception {
		// This waits at most one minute for the queue to empty.
		for (int i = 0; i < 600 && ((Integer) get(screen, "queueSize")).intValue() > 0; i++) {
			int mode = ((Integer) get(screen, "mode")).intValue();
			if (mode == 9 || mode == 14)
				Emulator.press(Emulator.FIRE);
			Emulator.wait(100);
		}
	}
}
