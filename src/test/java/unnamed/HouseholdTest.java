/*
 * Drives a started game through the Game and Emulator helpers and checks the household's state,
 * read by reflection, after real waits, screen paints or object use. The first test checks the
 * clock and hunger, the second the colours the HUD and needs page paint, the third that a deferred
 * action during eating ends cleanly.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** Life on the home lot: the clock, needs that fall, and objects whose actions refill them. */
public class HouseholdTest {

	@Test
	public void needsFallWithTheClockAndASnackRefillsHunger() throws Exception {
		Game.start();
		// The array itself is held, so later reads see values the game writes into it in place.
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

	/** Pixels of the meter fill colour (FILL in tools/gen_gfx.py) on the screen. */
	private static int filled() throws Exception {
		int[] screen = Emulator.screen();
		int n = 0;
		for (int i = 0; i < screen.length; i++)
			if ((screen[i] & 0xFFFFFF) == 0x40A040)
				n++;
		return n;
	}

	@Test
	public void theBandBelowTheLotBacksTheLabelsAndTheNeedsPageShowsEachValue() throws Exception {
		Game.start();
		int[] screen = Emulator.screen();
		int w = Game.c.getWidth();
		// The pixel five rows above the bottom edge and 35 pixels in is checked.
		assertEquals("the band beside Menu (BAND)", 0xC8D4E0, screen[(Game.c.getHeight() - 5) * w + 35] & 0xFFFFFF);
		int[] meters = (int[]) Game.get(Game.household, "meters");
		Emulator.press(Emulator.SOFT_LEFT);
		short[] rows = (short[]) Game.get(Game.screen, "hudMenuCodes");
		// rows[2] is the focused row and row codes start at index 5, as in Game.use.
		for (int i = 0; i < 12 && rows[5 + rows[2]] != 105; i++)
			Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE); // Menu: needs
		// Setting every meter to 6553600 and then to half that, 3276800, should fill about half as
		// many pixels.
		Arrays.fill(meters, 6553600);
		int full = filled();
		Arrays.fill(meters, 3276800);
		int half = filled();
		// Proportion is checked loosely, between a third and two thirds, so rounding of bar
		// lengths does not matter.
		assertTrue("full meters " + full + ", half " + half, half > full / 3 && half < full * 2 / 3);
	}

	@Test
	public void goingToTheFridgeAskedForWhileEatingThereEndsOnceAndTheGameGoesOn() throws Exception {
		Game.start();
		Agent player = Game.screen.player;
		Actor fridge = Game.actor(10);
		Game.use(fridge, 0); // have a snack
		for (int i = 0; i < 100 && Game.num(player, "actionPhase") != 16; i++)
			Emulator.wait(100);
		assertEquals("eating", 16, Game.num(player, "actionPhase"));
		player.deferAction(51, fridge); // go here: where the player already stands
		Game.finish();
		for (int i = 0; i < 100 && Game.num(player, "action") != 0; i++)
			Emulator.wait(100);
		assertEquals("idle again", 0, Game.num(player, "action"));
		// savedAction of -1 shows the deferred action was not kept for later.
		assertEquals("nothing left to do", -1, Game.num(player, "savedAction"));
		int clock = ((Integer) Game.get(Game.household, "clock")).intValue();
		Emulator.wait(2000);
		assertTrue("the clock runs", ((Integer) Game.get(Game.household, "clock")).intValue() > clock);
	}
}
