package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Trips through the town map, saving and continuing a game, the Menu pages, a damaged save. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TownTest {

	private static int screen(String name) throws Exception {
		return ((Number) Game.get(Game.c.getScreen(), name)).intValue();
	}

	private static boolean busy() throws Exception {
		return Game.get(Game.c.getScreen(), "busy").equals(Boolean.TRUE);
	}

	/** Waits for the screen mode, closing notices and goal prompts on the way. */
	private static void waitMode(int mode) throws Exception {
		// 300 polls of 100 ms give up to 30 s.
		for (int i = 0; i < 300 && screen("mode") != mode; i++) {
			// Modes 9 and 14 are closed with FIRE; every other mode is only waited out.
			if (screen("mode") == 9 || screen("mode") == 14)
				Emulator.press(Emulator.FIRE);
			Emulator.wait(100);
		}
		assertEquals("screen mode", mode, screen("mode"));
	}

	/** Says yes to "save before you go?" and waits until the new map (of gameType) is playable. */
	private static void arrive(int gameType, boolean tip) throws Exception {
		waitMode(3);
		Emulator.press(Emulator.FIRE);
		// Both must match, as mode 5 can still belong to the map being left.
		for (int i = 0; i < 300 && (screen("gameType") != gameType || screen("mode") != 5); i++)
			Emulator.wait(100);
		ready(tip);
	}

	/** Waits for the fade-in to end and closes the help tip (waiting for it if one is due). */
	private static void ready(boolean tip) throws Exception {
		// When a tip is due, waits for it to appear, so it is closed here and not over a later
		// key.
		for (int i = 0; i < 50 && (Game.c.isFading() || tip && !busy()); i++)
			Emulator.wait(100);
		for (int i = 0; i < 20 && busy(); i++)
			Emulator.press(Emulator.FIRE);
		waitMode(5);
	}

	/** Opens the pause menu or the Menu by its soft key and picks the row that runs the code. */
	private static void pick(int softKey, String menu, int code) throws Exception {
		Emulator.press(softKey);
		short[] rows = (short[]) Game.get(Game.screen, menu);
		// rows[2] is the selected row and codes start at index 5; at most 12 DOWN presses are
		// tried.
		for (int i = 0; i < 12 && rows[5 + rows[2]] != code; i++)
			Emulator.press(Emulator.DOWN);
		assertEquals("row", code, rows[5 + rows[2]]);
		Emulator.press(Emulator.FIRE);
	}

	@Test(timeout = 80000)
	public void goingToMapleHouseThroughTheTownMapAndBackHome() throws Exception {
		Game.start();
		Game.use(Game.actor(4), 1); // mailbox: go to town
		arrive(2, true);
		assertEquals("the town map", 11, Game.c.getGridModel().getMode());
		assertNotNull("Maple House on the map", Game.actor(21));
		Emulator.screen();
		Game.use(Game.actor(21), 0); // visit
		arrive(0, false);
		assertEquals("Maple House's lot", 1, Game.c.getGridModel().getMode());
		pick(Emulator.SOFT_LEFT, "hudMenuCodes", 213); // Menu: go home
		arrive(0, false);
		assertEquals("the home lot", 0, Game.c.getGridModel().getMode());
		assertNotNull("Alex is home", Game.actor(1));
	}

	/** The pages are looked at in the continued game, as the class has no time for another start. */
	@Test(timeout = 60000)
	public void savedFromThePauseMenuTheGameIsContinuedAfterARestartAndItsPagesPaint() throws Exception {
		Game.start();
		byte[] states = (byte[]) Game.get(Game.household, "states");
		Game.use(Game.actor(1), 0); // Alex: introduce yourself
		for (int i = 0; i < 300 && states[1] != 1; i++)
			Emulator.wait(100);
		waitMode(5);
		((int[]) Game.get(Game.household, "meters"))[1] = 6553600; // energized: energy falls slower
		for (int i = 0; i < 100 && Game.household.indexOfSlot(3) == -1; i++)
			Emulator.wait(100);
		// Cloned so the later comparison uses the rates as they were before saving.
		int[] rates = (int[]) ((int[]) Game.get(Game.household, "meterRates")).clone();
		pick(Emulator.SOFT_RIGHT, "menuDefaults", 70); // Pause: save game
		assertEquals("save your game now?", 2, screen("dialogMode"));
		// Read before saying yes, so the continued clock can only be equal or later.
		int clock = ((Integer) Game.get(Game.household, "clock")).intValue();
		Emulator.press(Emulator.FIRE); // yes
		// Game.c and Game.screen must be replaced, as the helpers would otherwise read the old
		// canvas.
		Game.c = Emulator.restart();
		Emulator.press(Emulator.FIRE); // continue the first profile
		for (int i = 0; i < 100 && Game.c.getScreen() == null; i++)
			Emulator.wait(100);
		Game.screen = Game.c.getScreen();
		waitMode(5);
		ready(false);
		Npc household = Game.c.getHousehold();
		assertEquals("met Alex", 1, ((byte[]) Game.get(household, "states"))[1]);
		assertTrue("the clock", ((Integer) Game.get(household, "clock")).intValue() >= clock);
		assertTrue("still energized", household.indexOfSlot(3) != -1);
		assertArrayEquals("needs change as fast as before", rates, (int[]) Game.get(household, "meterRates"));

		pick(Emulator.SOFT_LEFT, "hudMenuCodes", 102); // Menu: relationships
		// Seven pages; one more RIGHT must wrap back to page 0.
		for (int page = 0; page < 7; page++) { // then career, skills, goals, needs, chapter, inventory
			assertEquals(page, screen("menuIndex"));
			Emulator.screen();
			Emulator.press(Emulator.RIGHT);
		}
		assertEquals("after the last page the first", 0, screen("menuIndex"));
	}

	@Test(timeout = 30000)
	public void whenTheSaveIsDamagedContinuingStartsTheProfileOver() throws Exception {
		Emulator.fresh();
		Emulator.press(Emulator.FIRE); // language
		Emulator.press(Emulator.FIRE); // first profile slot
		Emulator.press('2');
		Emulator.press(Emulator.FIRE); // name done: the profile and its save are made
		GameCanvas c = Emulator.restart();
		RecordStore store = RecordStore.openRecordStore("sim3dat0", false);
		// Byte 3 is 1 here, while a new game's save has 89 there, as asserted below.
		store.setRecord(1, new byte[] { 0, 0, 0, 1 }, 0, 4); // not a save of this version
		store.closeRecordStore();
		Emulator.press(Emulator.FIRE); // continue
		for (int i = 0; i < 100 && c.getScreen() == null; i++)
			Emulator.wait(100);
		assertNotNull("the game starts", c.getScreen());
		store = RecordStore.openRecordStore("sim3dat0", false);
		byte[] save = store.getRecord(1);
		store.closeRecordStore();
		assertEquals("a new game's save", 89, save[3]);
		assertTrue(save.length > 100);
		assertEquals(700, c.getHousehold().getMoney());
	}

	/** The left three quarters of the screen, where the rows stand beside the scroll bar. */
	private static int[] rows() throws Exception {
		int[] screen = Emulator.screen();
		int w = Game.c.getWidth();
		for (int i = 0; i < screen.length; i++)
			if (i % w >= w * 3 / 4)
				screen[i] = 0;
		return screen;
	}

	@Test(timeout = 60000)
	public void eachScrollOfTheChapterPageShowsOtherGoals() throws Exception {
		Game.start();
		pick(Emulator.SOFT_LEFT, "hudMenuCodes", 106); // Menu: chapter
		int[] before = rows();
		for (int top = 0; top < 5; top++) {
			Emulator.press(Emulator.DOWN);
			assertEquals("scrolled", top + 1, screen("scrollTop"));
			int[] after = rows();
			// Compared with the frame before, not the first one.
			assertFalse("other rows shown at " + (top + 1), Arrays.equals(before, after));
			before = after;
		}
	}
}
