package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Sleeping, moods, getting to know Alex and cooking on the home lot. */
public class LotLifeTest {

	/**
	 * The game's own array is returned, not a copy, so writes to it change the live meters.
	 */
	private static int[] meters() throws Exception {
		return (int[]) Game.get(Game.household, "meters");
	}

	private static int clock() throws Exception {
		return ((Integer) Game.get(Game.household, "clock")).intValue();
	}

	/** Waits up to 10 s, closing tips, until the mood is held or not. */
	private static boolean mood(int effect, boolean held) throws Exception {
		// Polls 50 times, 100 ms apart, pressing FIRE only while a tip is up so nothing on the lot
		// gets picked.
		for (int i = 0; i < 50; i++, Emulator.wait(100)) {
			if (Game.get(Game.screen, "busy").equals(Boolean.TRUE))
				Emulator.press(Emulator.FIRE);
			if ((Game.household.indexOfSlot(effect) != -1) == held)
				return true;
		}
		return false;
	}

	/** Closes the tips and notices that are up, then opens the actor's menu and picks the row of that kind. */
	private static void act(Actor actor, int kind) throws Exception {
		// Presses FIRE at most 50 times until screen mode 5 is shown with nothing busy, so the
		// actor menu opens on the map.
		for (int i = 0; i < 50 && !(Game.get(Game.screen, "mode").equals(new Integer(5))
				&& Game.get(Game.screen, "busy").equals(Boolean.FALSE)); i++)
			Emulator.press(Emulator.FIRE);
		// Setting the focus directly lets the next FIRE open this actor's menu without steering a
		// cursor to it.
		Game.set(Game.screen, "focusActor", actor);
		Game.set(Game.screen, "focusValid", Boolean.TRUE);
		Emulator.press(Emulator.FIRE);
		short[] options = (short[]) Game.get(Game.screen, "menuOptions");
		short[] kinds = (short[]) Game.get(Game.screen, "menuOptionKinds");
		int row = 0;
		// options[0] is the row count, and a row's kind is at kinds[5 + row].
		while (row < options[0] && kinds[5 + row] != kind)
			row++;
		assertTrue("the menu offers action " + kind, row < options[0]);
		// options[2] is the selected row; it is read again after each key, so it must be the array
		// the screen updates.
		while (options[2] != row)
			Emulator.press(options[2] < row ? Emulator.DOWN : Emulator.UP);
		Emulator.press(Emulator.FIRE);
		Game.finish();
	}

	/** Moods and a refill other than hunger in one run, as sleeping is the slowest action. */
	@Test
	public void aTiredMoodStartsAndSleepingInBedEndsItAsEnergyRefillsAndTheClockRunsFaster() throws Exception {
		Game.start();
		// 1638400 = 25 × 65536, a quarter of the 6553600 full meter.
		meters()[1] = 1638400; // energy at 25 % after a long day
		assertTrue("tired", mood(4, true));
		int clock = clock();
		long start = System.currentTimeMillis();
		act(Game.actor(9), 60); // bed: sleep
		// The +1 rounds up, so a run of 2.3 s counts as 3 and the clock must gain more than 15.
		long seconds = (System.currentTimeMillis() - start) / 1000 + 1;
		assertTrue("the clock ran faster", clock() - clock > 5 * seconds);
		assertFalse("awake again", Game.household.isActive());
		assertTrue("energy refilled", meters()[1] > 6000000);
		assertTrue("no longer tired", mood(4, false));
	}

	@Test
	public void introducingMakesAlexAnAcquaintanceAndChatsMakeHimAFriend() throws Exception {
		Game.start();
		Actor alex = Game.actor(1);
		// These arrays are read again after each action without fetching them anew.
		byte[] states = (byte[]) Game.get(Game.household, "states");
		int[] rating = ((int[][]) Game.get(Game.household, "ratings"))[1];
		assertEquals("a stranger", 0, states[1]);
		act(alex, 20); // introduce yourself
		assertEquals("an acquaintance", 1, states[1]);
		act(alex, 21); // chat
		assertTrue("the rating rises", rating[0] > 0);
		// Stops as soon as the state leaves 1; the assert below then needs it to have jumped
		// straight to 5.
		for (int i = 0; i < 6 && states[1] == 1; i++)
			act(alex, 21);
		assertEquals("a friend", 5, states[1]);
	}

	@Test
	public void cookingARecipeUsesItsIngredientsAndTrainsTheSkillOnlyWhenTheyAreThere() throws Exception {
		Game.start();
		byte[] owned = (byte[]) Game.get(Game.household, "ownedCounts");
		int[] levels = (int[]) Game.get(Game.household, "levels");
		act(Game.actor(18), 66); // computer: shop
		Game.until("mode", 17);
		// Relies on the shop's row and column order; one moved item changes what gets bought.
		int[] keys = { Emulator.DOWN, Emulator.RIGHT, Emulator.FIRE, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN,
				Emulator.DOWN, Emulator.DOWN, Emulator.RIGHT, Emulator.FIRE, Emulator.SOFT_RIGHT };
		for (int i = 0; i < keys.length; i++)
			Emulator.press(keys[i]); // one vegetables, the salad recipe, back
		assertEquals("vegetables bought", 1, owned[1]);
		assertEquals("recipe bought", 1, owned[6]);
		act(Game.actor(11), 63); // stove: cook...
		Emulator.press(Emulator.FIRE); // salad
		Game.finish();
		assertEquals("the vegetables are used up", 0, owned[1]);
		assertEquals("the recipe is kept", 1, owned[6]);
		// Kept so the failed second cooking can be shown to leave the skill unchanged.
		int level = levels[0];
		assertTrue("cooking got better", level > 0);
		act(Game.actor(11), 63);
		Emulator.press(Emulator.FIRE); // salad again, without vegetables
		Game.finish();
		assertEquals("nothing is cooked", level, levels[0]);
		assertEquals(1, owned[6]);
	}
}
