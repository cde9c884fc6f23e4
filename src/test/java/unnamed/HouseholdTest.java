package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Life on the home lot: the clock, needs that fall, and objects whose actions refill them. */
public class HouseholdTest {

	@Test
	public void needsFallWithTheClockAndASnackRefillsHunger() throws Exception {
		Game.start();
		int[] meters = (int[]) Game.get(Game.household, "meters");
		int clock = ((Integer) Game.get(Game.household, "clock")).intValue();
		int hunger = meters[0];
		Emulator.wait(3000);
		assertTrue("the clock runs", ((Integer) Game.get(Game.household, "clock")).intValue() > clock);
		assertTrue("hunger falls", meters[0] < hunger);
		hunger = meters[0];
		Game.use(Game.actor(10), 0); // fridge: have a snack
		Game.finish();
		assertTrue("a snack refills hunger", meters[0] > hunger);
	}
}
