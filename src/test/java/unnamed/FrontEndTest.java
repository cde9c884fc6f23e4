package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The front end as a new player meets it: the language choice, the main menu, a new profile up
 * to the game screen, the options menu and deleting a profile.
 */
public class FrontEndTest {

	/** Types a name, takes the looks page as it is and lands on the home lot. */
	static GameCanvas newGame() throws Exception {
		GameCanvas c = Emulator.fresh();
		Emulator.press(Emulator.FIRE); // language
		Emulator.press(Emulator.FIRE); // first profile slot
		// One press of key 2 types "A", the name checked in the tests.
		Emulator.press('2');
		Emulator.press(Emulator.FIRE); // name done
		Emulator.press(Emulator.SOFT_LEFT); // looks done
		// This waits up to 5 s for the game screen to be created.
		for (int i = 0; i < 100 && c.getScreen() == null; i++)
			Emulator.wait(50);
		return c;
	}

	@Test
	public void aNewProfileWithANameReachesTheHomeLot() throws Exception {
		GameCanvas c = newGame();
		assertNotNull("the game screen is shown", c.getScreen());
		assertTrue(c.isProfileUsedAt(0));
		assertEquals("A", c.getProfileNameAt(0).toString().trim());
	}

	@Test
	public void theProfileIsStillThereAfterARestartAndCanBeDeleted() throws Exception {
		newGame();
		GameCanvas again = Emulator.restart();
		assertTrue(again.isProfileUsedAt(0));
		assertEquals("A", again.getProfileNameAt(0).toString().trim());
		Emulator.press(Emulator.SOFT_RIGHT); // delete the focused profile
		Emulator.press(Emulator.SOFT_LEFT); // yes
		assertFalse(again.isProfileUsedAt(0));
		// The deletion must also be in the record store, so a second restart still finds the slot
		// empty.
		assertFalse(Emulator.restart().isProfileUsedAt(0));
	}

	@Test
	public void anOptionIsToggledAndSavedInTheSettings() throws Exception {
		GameCanvas c = Emulator.fresh();
		Emulator.press(Emulator.FIRE); // language
		// Three steps down from the first main menu row reach Options.
		for (int i = 0; i < 3; i++)
			Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE); // options
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.DOWN);
		boolean hints = c.isHintsEnabled();
		Emulator.press(Emulator.FIRE); // hints
		assertEquals(!hints, c.isHintsEnabled());
		// The restart reads the settings back from the record store, so the toggled value must
		// have been saved.
		assertEquals(!hints, Emulator.restart().isHintsEnabled());
	}
}
