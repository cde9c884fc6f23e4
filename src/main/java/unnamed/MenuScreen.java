package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The front-end screen (menus before and after a game); the game itself runs in GameScreen.
 * Pages: the loading ticker, the language choice, the main menu with the three profile slots,
 * the delete confirmation, the name entry, the new character's looks and traits, and the goals
 * collection. The options and info menus are the host's (GameCanvas.setMenuMode).
 */
public final class MenuScreen extends MenuList {
	/**
	 * Values of state, one for each page.
	 */
	private static final int LOADING = 0;
	private static final int LANGUAGE = 1;
	private static final int MAIN = 2;
	private static final int DELETE = 3;
	private static final int NAME = 4;
	private static final int LOOKS = 5;
	private static final int GOALS = 6;

	// main menu rows: profile slots 0 to 2, then the text of each other row
	private static final short[] MAIN_ROWS = { 0, 1, 2, 60, 104, 61, 36 };
	// appearance counter of each looks row: 0 gender, 2 hair, then the colours
	private static final int[] COUNTERS = { 0, 2, 1, 3, 4, 5, 6, 7, 8, 9 };
	// letters of the keys 2 to 9, typed by pressing a key again within a second
	private static final String[] KEY_LETTERS = { "abc", "def", "ghi", "jkl", "mno", "pqrs",
			"tuv", "wxyz" };

	/**
	 * The page shown now; nextState is shown once loading finishes.
	 */
	private int state;
	/**
	 * Set by startGame. From then on, input only waits for the fade to end.
	 */
	private boolean starting;
	private int nextState;
	private int titleId;
	private int rowStep;
	private int traitCount;
	private boolean hostMenuOpen;
	private int languageOnOpen;
	/**
	 * -1 means the next digit key starts a new letter instead of cycling the last one.
	 */
	private int tapKey;
	private int tapIndex;
	private int tapTime;

	public MenuScreen(GameCanvas host) {
		super(host);
	}

	public final void paint(Graphics g) {
		GameCanvas host = super.host;
		// While loading, only the host's screen is drawn: no background, page or menus.
		if (this.state == LOADING) {
			host.drawScreen(g);
			return;
		}
		GfxUtil.setColor(g, 76);
		g.fillRect(0, 0, host.getWidth(), host.getHeight());
		switch (this.state) {
		case LANGUAGE:
			this.paintLanguage(g);
			break;
		case MAIN:
			this.paintRegion(g, 4);
			break;
		case DELETE:
			this.paintRegion(g, 4);
			host.draw(g);
			this.paintTop(g);
			break;
		case NAME:
			// The name is bound again on every paint so the page shows each typed letter.
			host.bindIcon(-9, host.getPlayerName());
			this.setIconSlot(1, -9);
			this.paintRegion(g, 9);
			break;
		case LOOKS:
			host.bindIcon(-9, host.getPlayerName());
			this.paintRegion(g, 7);
			break;
		case GOALS:
			this.paintHeader(g, 0);
			break;
		default:
			break;
		}
		// Host menus are drawn over the page. Menu mode 5 is the language page, which this screen
		// paints itself.
		int menu = host.getMenuMode();
		if (menu == 5) {
			this.paintLanguage(g);
		} else if (menu != -1) {
			host.draw(g);
			host.drawDialog(g);
		}
		host.drawOverlay(g);
	}

	private void paintLanguage(Graphics g) {
		// text 0 is the name of the current language
		this.setIconSlot(0, 0);
		this.paintRegion(g, 19);
		this.paintCaption(g, 2, super.host.getWidth() - 4, 3);
	}

	public final void handleInput(int keys, int action) {
		GameCanvas host = super.host;
		// Keys are ignored until loading ends and the page has been set.
		if (this.state == LOADING) {
			return;
		}
		// the game starts once the fade-out has finished
		if (this.starting) {
			if (host.isFadeDone()) {
				host.requestScreen(2, -1);
			}
			return;
		}
		// Keys are ignored during any fade.
		if (host.isFading()) {
			return;
		}
		int menu = host.getMenuMode();
		if (menu == 5) {
			this.onLanguageKey(keys, action, true);
			return;
		}
		if (menu != -1) {
			// the language menu (5) opens from the options menu, so this is its language to go
			// back to
			this.hostMenuOpen = true;
			this.languageOnOpen = host.getLanguage();
			host.handleMenuInput(keys, action);
			return;
		}
		// a host menu has just closed: its soft keys are replaced by this page's
		if (this.hostMenuOpen) {
			this.hostMenuOpen = false;
			this.updateSoftKeys();
		}
		switch (this.state) {
		case LANGUAGE:
			this.onLanguageKey(keys, action, false);
			return;

		case MAIN: {
			// Moving the focus can change whether the focused row is a used slot, and the right
			// soft key depends on that.
			if (this.handleListKey(keys, action)) {
				this.updateSoftKeys();
			}
			// The row is read after the move, so the key below acts on the newly focused row.
			int row = this.getFocusIndex();
			int code = MAIN_ROWS[row];
			if (this.keyPressed(keys, action, 0x1020, 16)) {
				this.selectMainRow(code);
			} else if (code < 3 && host.isProfileUsedAt(code) && this.keyPressed(keys, action, 0, 32)) {
				this.prepareMessage(962, 40);
				this.setPage(DELETE);
			}
			return;
		}

		case DELETE:
			if (this.keyPressed(keys, action, 0, 256)) {
				// The focus is still on the profile row that DELETE was entered from.
				host.clearProfile(MAIN_ROWS[this.getFocusIndex()]);
				host.saveSettings();
				// state is set directly rather than through setPage(MAIN), because showMenu(0)
				// would move the focus back to row 0.
				this.state = MAIN;
				this.updateSoftKeys();
			} else if (this.keyPressed(keys, action, 0, 516)) {
				this.state = MAIN;
				this.updateSoftKeys();
			}
			return;

		case NAME:
			this.onNameKey(keys, action);
			return;

		case LOOKS:
			this.onLooksKey(keys, action);
			return;

		case GOALS:
			// Going back calls showMenu(104), which focuses the goals row again.
			if (this.keyPressed(keys, action, 0, 4)) {
				this.showMenu(104);
				return;
			}
			this.handleListKey(keys, action);
			return;

		default:
			return;
		}
	}

	private void selectMainRow(int code) {
		GameCanvas host = super.host;
		switch (code) {
		case 0:
		case 1:
		case 2:
			host.setProfileSlot(code);
			// A used slot is loaded and started; an empty one goes to name entry.
			if (host.isProfileUsedAt(code)) {
				host.reloadGame();
				this.startGame();
				return;
			}
			host.clearName();
			this.tapKey = -1;
			this.prepareMessage(964, 963);
			this.setPage(NAME);
			return;
		case 60:
			host.setMenuMode(0);
			return;
		case 61:
			host.setMenuMode(3);
			return;
		case 104:
			this.resetView();
			this.setPage(GOALS);
			return;
		case 36:
			host.quit();
			return;
		default:
			return;
		}
	}

	/**
	 * Up and left pick the previous language, down and right the next; each is loaded at once.
	 * Select keeps it in the settings; from the options menu, back restores the one it had.
	 */
	private void onLanguageKey(int keys, int action, boolean fromOptions) {
		GameCanvas host = super.host;
		int count = host.getHeader();
		// When no language has been chosen yet (-1), counting starts from the first language.
		int lang = Math.max(0, host.getLanguage());
		if (this.keyPressed(keys, action, 0xA014, 0)) {
			// Adding count - 1 keeps the result non-negative: language 0 of 3 steps back to 2.
			lang = (lang + count - 1) % count;
			host.setLanguage(lang);
		} else if (this.keyPressed(keys, action, 0x14140, 0)) {
			lang = (lang + 1) % count;
			host.setLanguage(lang);
		}
		if (this.keyPressed(keys, action, 0x1020, 16384)) {
			host.setLanguage(lang);
			host.saveSettings();
			if (fromOptions) {
				host.setMenuMode(0);
			} else {
				this.setPage(MAIN);
			}
		} else if (fromOptions && this.keyPressed(keys, action, 0, 32772)) {
			// The language is reloaded only if browsing changed it.
			if (lang != this.languageOnOpen) {
				host.setLanguage(this.languageOnOpen);
			}
			host.setMenuMode(0);
		}
	}

	/**
	 * Keys 2 to 9 type letters as on a phone keypad, the first one upper case; '*' or Clear
	 * deletes the last one. Done creates the profile and goes on to the new character's looks.
	 */
	private void onNameKey(int keys, int action) {
		GameCanvas host = super.host;
		int length = host.getNameLength();
		// With an empty name, back returns to the main menu with this slot focused.
		if (length == 0 && this.keyPressed(keys, action, 0, 4)) {
			this.showMenu(host.getProfileSlot());
			return;
		}
		if (length > 0 && this.keyPressed(keys, action, 2048, 2048)) {
			host.deleteNameChar(length - 1);
			this.tapKey = -1;
		} else if (length > 0 && this.keyPressed(keys, action, 4096, 64)) {
			host.resetProgress();
			host.createProfile();
			this.setPage(LOOKS);
			return;
		} else {
			for (int d = 2; d <= 9; d++) {
				if (this.keyPressed(keys, action, 1 << d, 0)) {
					String letters = KEY_LETTERS[d - 2];
					// The same key pressed again within 1000 ms cycles the last letter in place.
					// tick adds to tapTime, and each press resets it.
					if (d == this.tapKey && this.tapTime < 1000) {
						this.tapIndex = (this.tapIndex + 1) % letters.length();
						// The letter's position is passed so that a first letter stays upper case
						// while cycling.
						host.setNameChar(length - 1, this.letter(letters, length - 1));
					} else if (length < 8) {
						this.tapIndex = 0;
						host.insertNameChar(length, this.letter(letters, length));
					}
					this.tapKey = d;
					this.tapTime = 0;
					break;
				}
			}
		}
		// the soft keys change only when the name becomes empty or stops being empty
		if ((host.getNameLength() == 0) != (length == 0)) {
			this.updateSoftKeys();
		}
	}

	private char letter(String letters, int position) {
		char c = letters.charAt(this.tapIndex);
		if (position == 0) {
			return Character.toUpperCase(c);
		}
		return c;
	}

	/**
	 * Left and right change the focused appearance counter; select adds or removes the focused
	 * trait. Done saves the new game and starts it; the profile exists already, so there is no
	 * way back.
	 */
	private void onLooksKey(int keys, int action) {
		GameCanvas host = super.host;
		Npc npc = host.getHousehold();
		if (this.keyPressed(keys, action, 0, 64)) {
			host.saveGame();
			// Reloaded after saving, the same way a used slot starts from selectMainRow.
			host.reloadGame();
			this.startGame();
			return;
		}
		this.handleListKey(keys, action);
		int row = this.getFocusIndex();
		// The first COUNTERS.length rows are counters. The rows after them are traits, with trait
		// index row - COUNTERS.length.
		if (row < COUNTERS.length) {
			int step = 0;
			if (this.keyPressed(keys, action, 0x8010, 0)) {
				step = -1;
			} else if (this.keyPressed(keys, action, 0x10040, 0)) {
				step = 1;
			}
			if (step != 0) {
				int counter = COUNTERS[row];
				int count = this.choiceCount(counter);
				// Adding count keeps the result non-negative: hair style 0 stepped down among 4
				// gives 3.
				npc.setCounterAt(counter, (npc.getCounter(0, counter) + step + count) % count);
			}
		} else if (this.keyPressed(keys, action, 0x1020, 0)) {
			int trait = row - COUNTERS.length;
			// Select toggles the trait: it is removed if taken, added if not.
			if (npc.indexOfTrait(0, trait) != -1) {
				npc.dequeue(trait);
			} else {
				npc.enqueue(trait);
			}
		}
	}

	// counter 0 is the gender, 2 one of four hair styles, the others index the colour tables
	private int choiceCount(int counter) {
		if (counter == 0) {
			return 2;
		}
		if (counter == 2) {
			return 4;
		}
		// Counter 1 uses colour table 0, and counters 3 to 9 use tables 1 to 7.
		return super.host.getGridModel().getColorChoices(counter == 1 ? 0 : counter - 2).length;
	}

	private void startGame() {
		GameCanvas host = super.host;
		this.starting = true;
		host.clearMarquees();
		host.releaseKeys();
		// No soft keys are shown while the game fades in.
		host.setSoftKeys(0, 0);
		// A fade-out already running is not restarted.
		if (!host.isFadingOut()) {
			host.startFadeOut();
		}
	}

	public final void tick(int elapsed) {
		GameCanvas host = super.host;
		// tapTime counts in every state but is only compared during name entry.
		this.tapTime += elapsed;
		if (this.state == LOADING) {
			host.tickLoader(elapsed);
			// the front end art is loaded a step a frame under the ticker, then the page fades in
			if (host.loadStep(6)) {
				this.setPage(this.nextState);
				host.setFadeSpeed(197379);
				host.startFadeIn();
			}
			return;
		}
		host.tickMarquees(elapsed);
	}

	/**
	 * Pausing leaves the front end as it is.
	 */
	public final void onPause() {
	}

	public final void onExit() {
		// Releases group 6, the group loaded by loadStep(6) while this screen starts.
		super.host.unloadGroups(6, -1);
	}

	/**
	 * mode 4 asks for the language first (none chosen yet); 5 (start) and -1 (back from a
	 * game) open the main menu.
	 */
	public final void enter(int mode) {
		GameCanvas host = super.host;
		// Must come before rowStep is set, since rowStep is computed from rowHeight.
		cacheMetrics();
		this.rowStep = this.rowHeight + 4;
		// Only recorded here; tick switches to this page when loading ends.
		this.nextState = mode == 4 ? LANGUAGE : MAIN;
		this.starting = false;
		this.hostMenuOpen = false;
		this.tapKey = -1;
		host.restartLoading();
		host.setLoopingSound(1);
		this.setPage(LOADING);
	}

	/**
	 * Returns to the main menu, rebuilt from the profiles, with the row of code selected (a
	 * row's text, or a profile slot 0 to 2); the host calls it with 60 after wiping all data.
	 */
	public final void showMenu(int code) {
		this.state = MAIN;
		this.titleId = 960;
		// Math.max keeps a negative index from indexOf at row 0, so an unknown code focuses the
		// first row.
		this.setWindow(MAIN_ROWS.length, this.rowStep, Math.max(0, GameCanvas.indexOf(code, MAIN_ROWS)));
		// While a host menu is open its soft keys stay, and this page's keys return when it
		// closes.
		if (super.host.getMenuMode() == -1) {
			this.updateSoftKeys();
		} else {
			this.hostMenuOpen = true;
		}
	}

	private void setPage(int page) {
		if (page == MAIN) {
			// The main menu is always rebuilt through showMenu with slot 0 focused.
			this.showMenu(0);
			return;
		}
		this.state = page;
		if (page == LOOKS) {
			this.titleId = -9;
			// Traits are counted once, then cached for every later visit to LOOKS.
			if (this.traitCount == 0) {
				this.traitCount = this.countTraits();
			}
			this.setWindow(COUNTERS.length + this.traitCount, this.rowStep, 0);
		}
		this.updateSoftKeys();
	}

	// Npc has no getter for the number of traits, so the table is read until it ends
	private int countTraits() {
		Npc npc = super.host.getHousehold();
		int count = 0;
		try {
			while (true) {
				npc.getTraitName(count);
				count++;
			}
		} catch (ArrayIndexOutOfBoundsException e) {
		}
		return count;
	}

	private void updateSoftKeys() {
		GameCanvas host = super.host;
		int right = 0;
		int left = 0;
		switch (this.state) {
		case LANGUAGE:
			left = 16384;
			break;
		case MAIN: {
			left = 16;
			int code = MAIN_ROWS[this.getFocusIndex()];
			if (code < 3 && host.isProfileUsedAt(code)) {
				right = 32;
			}
			break;
		}
		case DELETE:
			right = 512;
			left = 256;
			break;
		case NAME:
			if (host.getNameLength() > 0) {
				right = 2048;
				left = 64;
			} else {
				right = 4;
			}
			break;
		case LOOKS:
			left = 64;
			break;
		case GOALS:
			right = 4;
			break;
		default:
			break;
		}
		// Every change of soft keys also clears marquees and releases keys, as startGame does.
		host.clearMarquees();
		host.releaseKeys();
		host.setSoftKeys(right, left);
	}

	/**
	 * Paints the rows of paged-list mode 0 in the clip x, y, w, h: the main menu as buttons, a
	 * used profile slot showing its name.
	 */
	public final void paintOverview(Graphics g, int x, int y, int w, int h) {
		GameCanvas host = super.host;
		int step = this.rowStep;
		int rowY = y;
		// Drawing starts at the scroll top and stops at the last row or the bottom of the clip.
		for (int i = this.getScrollTop(); i < this.getItemCount() && rowY < y + h; i++) {
			int code = MAIN_ROWS[i];
			boolean focused = i == this.getFocusIndex();
			if (code < 3 && host.isProfileUsedAt(code)) {
				this.paintStyledButton(g, x + 2, rowY + 1, w - 4, step - 2, focused, host.getProfileNameAt(code));
			} else {
				// Empty profile slots show text 961; other rows show their own code as text.
				this.paintButton(g, x + 2, rowY + 1, w - 4, step - 2, focused, code < 3 ? 961 : code);
			}
			rowY += step;
		}
	}

	/**
	 * Paints the rows of paged-list mode 1 in the clip x, y, w, h: the new character's
	 * appearance counters, then every trait with On when it is taken.
	 */
	public final void paintDetails(Graphics g, int x, int y, int w, int h) {
		GameCanvas host = super.host;
		Npc npc = host.getHousehold();
		int step = this.rowStep;
		int rowY = y;
		int labelX = x + 3;
		int valueX = x + w - 3;
		for (int i = this.getScrollTop(); i < this.getItemCount() && rowY < y + h; i++) {
			int midY = rowY + (step >> 1);
			if (i == this.getFocusIndex()) {
				GfxUtil.setColor(g, 94);
				g.fillRect(x, rowY, w, step);
			}
			if (i < COUNTERS.length) {
				int value = npc.getCounter(0, COUNTERS[i]);
				if (i == 0) {
					host.drawText(965, 0, labelX, midY, 6);
					// A gender value of 0 shows text 966; any other value shows 967.
					host.drawText(value == 0 ? 966 : 967, 0, valueX, midY, 10);
				} else {
					if (i == 1) {
						host.drawText(968, 0, labelX, midY, 6);
					} else {
						Icon label = host.createIcon();
						host.pushLabel(969);
						// Colour rows are numbered from 1: row 2 shows 1.
						host.pushValue(i - 1);
						host.drawIcon(label, 0, labelX, midY, 6);
					}
					Icon number = host.createIcon();
					// Counter values are shown counting from 1.
					host.pushValue(value + 1);
					host.drawIcon(number, 0, valueX, midY, 10);
				}
			} else {
				int trait = i - COUNTERS.length;
				host.drawText(npc.getTraitName(trait), 0, labelX, midY, 6);
				host.drawText(npc.indexOfTrait(0, trait) != -1 ? 87 : 88, 0, valueX, midY, 10);
			}
			rowY += step;
			// The separator is drawn on the last pixel line of each row.
			paintSeparator(g, x, rowY - 1, w);
		}
	}

	/**
	 * Paints the title bar of layout kind 31 and returns its height; g is null to measure only.
	 */
	public final int paintTitleBar(Graphics g, int x, int y, int w) {
		// Without g the height is taken as 14, not measured.
		int height = 14;
		if (g != null) {
			// paintCaption draws from y 0, so the origin is moved down and then restored.
			g.translate(0, y);
			height = this.paintCaption(g, x, w, this.titleId);
			g.translate(0, -y);
		}
		return height;
	}
}
