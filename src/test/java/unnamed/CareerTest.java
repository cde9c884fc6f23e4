package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Test;

/** Goals, taking a job, shifts and promotion, the boss as a visitor, and the shop. */
public class CareerTest {

	private static int num(String field) throws Exception {
		return ((Number) Game.get(Game.household, field)).intValue();
	}

	private static byte[] bytes(String field) throws Exception {
		return (byte[]) Game.get(Game.household, field);
	}

	private static void set(String field, Object value) throws Exception {
		Game.set(Game.household, field, value);
	}

	private static int mode() throws Exception {
		return ((Integer) Game.get(Game.screen, "mode")).intValue();
	}

	private static boolean busy() throws Exception {
		return Game.get(Game.screen, "busy").equals(true);
	}

	/** Waits for the mode, closing notices (mode 9) and declining goals (14) meanwhile. */
	private static void reach(int mode) throws Exception {
		// This waits at most 600 x 100 ms, one minute, and the assert below fails if the mode
		// never comes.
		for (int i = 0, m; i < 600 && (m = mode()) != mode; i++) {
			if (m == 9 || m == 14)
				Emulator.press(m == 9 ? Emulator.FIRE : Emulator.SOFT_RIGHT);
			Emulator.wait(100);
		}
		assertEquals(mode, mode());
	}

	/** A new game with its first goal declined, so that no other comes for minutes. */
	private static void start() throws Exception {
		Game.start();
		// The goal timer is set as prompt() sets it, so the first goal comes at once rather than
		// minutes later.
		if (num("pendingEvent") == -1)
			set("pendingTimer", 119900);
		reach(14);
		Emulator.press(Emulator.SOFT_RIGHT);
	}

	/** Takes the job, on a day the job search offers it (its random pick fixed). */
	private static void takeJob(int job) throws Exception {
		set("rotation", (byte) job);
		set("tickCounter", 0);
		// rotation and tickCounter are set above to fix the job search's random pick, so the job
		// given is the one offered.
		Game.use(Game.actor(18), 0); // computer: look for a job
		reach(10);
		Emulator.press(Emulator.FIRE);
		reach(5);
	}

	/** Waits for the next goal prompt (as if 4 minutes passed for a pending one to lapse, then 2). */
	private static void prompt() throws Exception {
		if (num("pendingEvent") != -1)
			set("pendingTimer", 239900);
		// This waits up to 5 s for the pending goal to lapse before the next one is timed.
		for (int i = 0; i < 50 && num("pendingEvent") != -1; i++)
			Emulator.wait(100);
		set("pendingTimer", 119900);
		reach(14);
	}

	/** The character's work status at clock time t (Npc.computeStatus). */
	private static int status(int character, int t) throws Exception {
		// computeStatus is not public, so it is called through reflection on the household.
		Method status = Npc.class.getDeclaredMethod("computeStatus", int.class, int.class);
		status.setAccessible(true);
		return ((Integer) status.invoke(Game.household, character, t)).intValue();
	}

	/** Invites the boss, met and off shift, from the computer; returns the boss once on the lot. */
	private static Agent inviteBoss(int boss) throws Exception {
		bytes("states")[boss] = 1; // met: an acquaintance, the only one to invite
		int t = num("clock");
		// The clock steps forward until the boss is off shift. The loop has no bound if status 8
		// never comes.
		while (status(boss, t) != 8)
			t++;
		set("clock", t);
		Game.use(Game.actor(18), 2); // computer: invite over...
		Emulator.press(Emulator.FIRE);
		// This waits up to 10 s for the boss to appear on the lot.
		for (int i = 0; i < 100 && Game.screen.findAgent(boss) == null; i++)
			Emulator.wait(100);
		reach(5);
		return Game.screen.findAgent(boss);
	}

	/** Picks the social on the visitor and waits until the player is done with it. */
	private static void ask(Agent visitor, int option) throws Exception {
		Game.set(Game.screen, "focusActor", visitor);
		Game.set(Game.screen, "focusValid", Boolean.TRUE);
		Emulator.press(Emulator.FIRE);
		short[] kinds = (short[]) Game.get(Game.screen, "menuOptionKinds");
		short[] options = (short[]) Game.get(Game.screen, "menuOptions");
		// options[2] is the highlighted row, and the row kinds start at index 5. At most 12
		// presses are made, then whatever row is reached is picked.
		for (int i = 0; i < 12 && kinds[5 + options[2]] != option; i++)
			Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		Agent player = Game.screen.player;
		// This waits up to 2 s for the action to start, then up to 30 s for it to end.
		for (int i = 0; i < 20 && Game.num(player, "action") != option; i++)
			Emulator.wait(100);
		for (int i = 0; i < 300 && Game.num(player, "action") == option; i++) {
			if (mode() == 9)
				Emulator.press(Emulator.FIRE); // a tip meanwhile
			Emulator.wait(100);
		}
	}

	/** Waits for the notice with the text, closing any other on the way. */
	private static boolean notice(int text) throws Exception {
		// The notice is matched by its text, taken the way the canvas shows it, as wrappedText.
		String wanted = Game.c.getText(text).toString();
		for (int i = 0; i < 100; i++) {
			if (mode() == 9) {
				if (Game.get(Game.c, "wrappedText").toString().equals(wanted))
					return true;
				Emulator.press(Emulator.FIRE);
			}
			Emulator.wait(100);
		}
		return false;
	}

	@Test
	public void askingTheBossForAPromotionTooEarlyIsRefused() throws Exception {
		start();
		takeJob(3);
		ask(inviteBoss(5), 44); // Eli: ask for a promotion
		assertTrue("not yet", notice(462));
		// Index 0 is still the first rank of the job.
		assertEquals(0, bytes("currentIndices")[0]);
	}

	@Test
	public void quittingAtTheBossIsAskedThenEndsTheJob() throws Exception {
		start();
		takeJob(2);
		ask(inviteBoss(4), 45); // Dana: quit job
		reach(13);
		Emulator.press(Emulator.SOFT_LEFT); // yes
		assertEquals(Game.c.getText(531).toString(), Game.get(Game.c, "wrappedText").toString());
		assertEquals("no job", -1, bytes("currentIds")[0]);
	}

	@Test
	public void aVisitorLeftAtTheDoorLeavesTheLot() throws Exception {
		start();
		takeJob(2);
		Agent dana = inviteBoss(4);
		for (int i = 0; i < 100 && ((Game.num(dana, "flags2") & 0x200) == 0 || Game.num(dana, "action") != 0); i++)
			Emulator.wait(100); // waiting at the door
		// The elapsed time is set just past the wait, so the visitor gives up on the next tick.
		Game.set(dana, "elapsed", 30001); // waited there half a minute
		for (int i = 0; i < 300 && Game.screen.findAgent(4) != null; i++)
			Emulator.wait(100);
		assertNull("gone", Game.screen.findAgent(4));
	}

	@Test
	public void goalsAreOfferedRefusedWhenFullAndDoneByTakingAJob() throws Exception {
		start();
		set("eventSeed", (short) 41); // the goals' next draw
		prompt();
		assertEquals("Get a job", 14, num("pendingEvent"));
		Emulator.press(Emulator.FIRE); // accept
		assertEquals(14, bytes("activeSlots")[0]);
		for (int i = 0; i < 3; i++) {
			prompt();
			Emulator.press(Emulator.FIRE);
		}
		prompt(); // a fifth goal, with all four slots taken
		// The array is copied because the live one would change along with the household.
		byte[] slots = bytes("activeSlots").clone();
		Emulator.press(Emulator.FIRE);
		assertEquals("not accepted", 14, mode());
		assertArrayEquals(slots, bytes("activeSlots"));
		Emulator.press(Emulator.SOFT_RIGHT); // decline
		takeJob(3);
		assertEquals(3, bytes("currentIds")[0]);
		assertEquals("the goal is done", -1, bytes("activeSlots")[0]);
		assertTrue(Game.c.isPrimary(14));
	}

	@Test
	public void shiftsPayAndTheTenthInARowBringsAPromotion() throws Exception {
		start();
		takeJob(3);
		int t = num("clock");
		// This finds the first clock time from now whose status has bit 0 set.
		while ((status(0, t) & 1) == 0)
			t++;
		set("clock", t + 10); // just before the next shift
		set("streak", (short) 9); // nine shifts worked
		int money = Game.household.getMoney();
		Game.use(Game.actor(4), 2); // mailbox: go to work
		reach(11);
		assertTrue("paid", Game.household.getMoney() > money);
		assertEquals(10, num("streak"));
		Emulator.press(Emulator.FIRE);
		reach(10); // promotion offered
		Emulator.press(Emulator.FIRE);
		assertEquals(1, bytes("currentIndices")[0]);
	}

	@Test
	public void theShopSellsAndBuysWithinMoneyAndStock() throws Exception {
		start();
		Game.use(Game.actor(18), 1); // computer: shop
		reach(17);
		for (int i = 0; i < 6; i++)
			Emulator.press(Emulator.DOWN); // salad, $30
		int money = Game.household.getMoney();
		Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.FIRE);
		assertEquals(1, bytes("ownedCounts")[6]);
		assertEquals(money - 30, Game.household.getMoney());
		Emulator.press(Emulator.LEFT);
		Emulator.press(Emulator.FIRE);
		assertEquals(0, bytes("ownedCounts")[6]);
		// Selling back returns $10 less than the price, so the round trip costs $20.
		assertEquals(money - 20, Game.household.getMoney());
		// none left to sell, and too little money to buy
		set("money", 29);
		// With none owned and $29, one below the price, neither the sell nor the buy below may
		// change anything.
		Emulator.press(Emulator.LEFT);
		Emulator.press(Emulator.FIRE);
		Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.FIRE);
		assertEquals(0, bytes("ownedCounts")[6]);
		assertEquals(29, Game.household.getMoney());
	}
}
