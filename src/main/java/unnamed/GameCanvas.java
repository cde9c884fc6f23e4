/*
 * Runs a MIDP game's single canvas: it owns the tick loop, key input, screen switching, fades,
 * text drawing and formatting, sprite loading, and the record-store persistence of settings,
 * profiles and progress. A Timer fires GameTickTask every 25 ms. Key callbacks queue actions that
 * updateFrame applies once per tick before it hands keyFlags and soft-key actions to the current
 * MenuList screen. Screens change only through requestScreen, which updateFrame honours at the
 * start of its next run. Text comes back from getText in a ring of ten reused Icons, and the push
 * methods append to whichever Icon createIcon or setBuilder made current. Settings live in record
 * store "sim3set" and each profile's game in "sim3dat" plus the slot number.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameCanvas extends Canvas implements Paintable, Scheduler, Persistent {
	private MonkeyApp app;
	private boolean running;
	/**
	 * Screen that receives input, ticks and paints; replaced only inside updateFrame when a screen
	 * request is pending.
	 */
	private MenuList currentScreen;
	private boolean paused;
	private Image backBuffer;
	public int daysLabelId;
	public int hoursLabelId;
	private Surface surface = null;
	private boolean inputLocked = false;
	private DataArchive store = null;
	private int loopingSound;
	private Input input;
	private Random random;
	private static GameCanvas instance = null;
	private Timer timer = null;
	private boolean paintPending = false;
	/**
	 * Bit set of the actions held down, built from the keyToAction values; screens read it through
	 * handleInput.
	 */
	private int keyFlags;
	/**
	 * Soft or back action waiting to fire: 4 for the back key, or whatever softRightAction or
	 * softLeftAction hold when their soft key is pressed.
	 */
	private int pendingAction;
	/**
	 * Up to eight key events queued between ticks; presses are stored as positive actions and
	 * releases as negative ones.
	 */
	private int[] keyBuffer;
	private int keyCount;
	private int softRightAction;
	private int softLeftAction;
	private Object[] fonts;
	private int headerValue;
	private static byte[] readBuffer;
	private int bufferIndex;
	/**
	 * Ring of ten Icons that getText fills in turn, so each result is overwritten ten calls later.
	 */
	private Icon[] textBuffers;
	/**
	 * Formatted texts addressed by negative text ids -12 to -3, which getText maps to indexes 0 to
	 * 9.
	 */
	private Icon[] drawBuffers = new Icon[10];
	private static final Icon[] argBuffer = new Icon[3];
	private Icon currentText;
	/**
	 * Pool of 25 Icons with room for 100 characters each, handed out in turn by createIcon.
	 */
	private Icon[] scratchBuffer;
	private int poolIndex;
	/**
	 * Line-break table for wrappedText; entry 0 holds the line count and the breaks follow.
	 */
	private short[] lineBreaks;
	private Icon wrappedText;
	/**
	 * Per-slot line-break tables for drawSlotString, ten slots with ten entries each, entry 0
	 * being the line count.
	 */
	private short[][] slotLineBreaks;
	private Icon[] slotTexts;
	private short[] slotTextIds;
	private int[] marqueeTextIds = new int[2];
	private Icon[] marqueeTexts = new Icon[2];
	private int[] marqueeWidths = new int[2];
	private int[] marqueeTimes = new int[2];
	private int[] marqueeOffsets = new int[2];
	private Bar fadeBar = new Bar();
	private boolean fading;
	private boolean fadeDone;
	private int fadeColor;
	private int fadeDirection;
	private int fadeSpeed;
	private int nextScreenType;
	private int nextScreenParam;
	private boolean cheatEnabled;
	// key sequences; the first entry of each holds the progress so far
	private static final int[][] CHEAT_SEQUENCES = {{0, 2048, 2048, 16, 64, 128, 8}};
	private long leftLabelTimer;
	private long rightLabelTimer;
	private Animation primaryKeyAnim;
	private Animation secondaryKeyAnim;
	private boolean rightSoftKeyPressed;
	private int[] resourceGroups;
	private int loadIndex;
	private boolean vibrationEnabled;
	private boolean hintsEnabled;
	private boolean freeWillEnabled;
	private boolean askToSaveEnabled;
	private int language;
	private int profileSlot;
	private Icon[] profileNames = new Icon[3];
	private boolean[] profileUsed = new boolean[3];
	private int unlockFlags;
	private boolean introSeen;
	/**
	 * Event bits 0-63 and 64-127 already written to "sim3set"; the session fields hold bits gained
	 * since the last saveGame.
	 */
	private long savedFlagsLow;
	private long savedFlagsHigh;
	private long savedCompletedLow;
	private long savedCompletedHigh;
	private long sessionFlagsLow;
	private long sessionFlagsHigh;
	private long sessionCompletedLow;
	private long sessionCompletedHigh;
	private int tickerTextId;
	private int tickerX;
	private int tickerWidth;
	private static final short[] TICKER_TEXTS = { 675, 676, 677, 678, 679, 680, 681,
			682, 683, 684, 685, 686, 687, 688, 689, 690, 691, 692, 693, 694,
			695, 696, 697, 698, 699, 700 };
	private int menuMode;
	private short[] optionsMenu;
	private short[] settingsMenu;
	private short[] infoMenu;
	/**
	 * List that handleMenuInput navigates, chosen by setMenuMode; null in modes 2, 4 and 5.
	 */
	private short[] activeMenuList;
	/**
	 * Menu mode that the back action returns to.
	 */
	private int returnMode;
	private short visibleLines;
	private Npc npc;
	private Bounds bounds;
	private int selectedIndex;
	private short[][] resourceTable;
	private int savedX;
	private int savedY;
	private int savedIndex;

	public final Image getBackBuffer() {
		return backBuffer;
	}

	public final Surface getSurface() {
		return surface;
	}

	public final void setInputLocked(boolean val) {
		inputLocked = val;
	}

	public final DataArchive getArchive() {
		return store;
	}

	public final Input getInput() {
		return input;
	}

	/**
	 * Only one looping sound is kept. Switching to another sound stops the old one, and -1 stops
	 * looping and sets the loop count back to 1 without playing anything. resume calls this again
	 * with the stored id to restart the loop that pause stopped.
	 */
	public final void setLoopingSound(int sound) {
		if (loopingSound != sound && loopingSound != -1)
			input.stop(loopingSound);
		loopingSound = sound;
		if (sound == -1) {
			input.setLoopCount(1);
			return;
		}
		input.setLoopCount(-1);
		input.play(sound);
	}

	public final int getCenterX() {
		return getWidth() >> 1;
	}

	public final int getCenterY() {
		return getHeight() >> 1;
	}

	public static void createInstance(MonkeyApp app) {
		instance = new GameCanvas(app);
	}

	public static GameCanvas getInstance() {
		return instance;
	}

	/**
	 * Builds the whole engine in dependency order: the archive first, then sounds, images, the
	 * resource table, the model objects, settings, fonts, surface data and text pools. Last come
	 * the group-1 sprites and the saved game of the current profile slot.
	 */
	private GameCanvas(MonkeyApp app) {
		LcdUtil.init(app);
		this.app = app;
		this.running = false;
		this.keyBuffer = new int[8];
		this.keyCount = 0;
		this.store = new DataArchive();

		input = Input.getInstance();
		input.setEnabled(false);
		input.init();
		input.setArchive(store);
		loopingSound = -1;

		this.random = new Random();

		GfxUtil.loadImages(store);
		GfxUtil.loadAnimations(store);
		GfxUtil.loadColors(store);

		loadResourceTable();
		bounds = new Bounds(this);
		npc = new Npc(this);
		selectedIndex = 0;
		savedIndex = -1;

		// The surface exists before loadSettings and the font loading run; the fonts and data
		// handed to it below need it.
		surface = new Surface(getWidth(), getHeight());

		for (int i = 0; i < 3; i++) {
			Icon b = new Icon(8);
			b.setLength(8);

			for (int j = 0; j != 8; j++) {
				b.setChar(j, ' ');
			}

			profileNames[i] = b;
		}

		// Settings are read before the fonts because the stored language picks the font folder.
		loadSettings();
		initArrays();

		// readResource needs this shared buffer. It is allocated only for the header and font
		// files and dropped again before collectGarbage.
		readBuffer = new byte[2600];
		headerValue = LcdUtil.readHeader(readResource("/hdr"));

		int newLang;
		// A negative resolved language loads the fonts of language 0. The raw value is kept so
		// that language can be set back to it after setLanguage.
		int resolvedLang = newLang = LcdUtil.resolveLanguage(language);
		if (newLang < 0) {
			newLang = 0;
		}
		Object[] loadedFonts = new Object[4];

		Image[] fontImages = new Image[4];
		fonts = loadedFonts;
		String langPath = "/" + LcdUtil.languagePath(newLang);

		try {
			fontImages[0] = Image.createImage(langPath + "font_sims_black.png");
			fontImages[1] = Image.createImage(langPath + "font_sims_white_smallcaps.png");
			fontImages[2] = Image.createImage(langPath + "font_the.png");
			fontImages[3] = Image.createImage(langPath + "font_thesmall.png");
		} catch (IOException e) {
		}

		byte[] fontData = readResource(langPath + "font_sims_black.rff");
		loadedFonts[0] = LcdUtil.createFont(fontImages[0], fontData);
		fontData = readResource(langPath + "font_sims_white_smallcaps.rff");
		loadedFonts[1] = LcdUtil.createFont(fontImages[1], fontData);
		fontData = readResource(langPath + "font_the.rff");
		loadedFonts[2] = LcdUtil.createFont(fontImages[2], fontData);
		fontData = readResource(langPath + "font_thesmall.rff");
		loadedFonts[3] = LcdUtil.createFont(fontImages[3], fontData);

		readBuffer = null;
		collectGarbage();
		setLanguage(newLang);
		// Restores a possible -1 after setLanguage stored newLang. startUi reads that -1 to open
		// the menu with parameter 4 instead of 5.
		language = resolvedLang;
		// Each of the surface's five font slots gets the first loaded font.
		Object[] startFonts = new Object[5];
		startFonts[0] = loadedFonts[0];
		startFonts[1] = loadedFonts[0];
		startFonts[2] = loadedFonts[0];
		startFonts[3] = loadedFonts[0];
		startFonts[4] = loadedFonts[0];
		surface.setFonts(startFonts);

		try {
			InputStream is = store.openEntry(26);
			// The buffer is sized from the table of resource sizes, and one read call is expected
			// to fill it.
			byte[] b = new byte[Persistent.resourceSizes[26]];
			is.read(b);
			is.close();
			surface.setData(b);
			collectGarbage();
		} catch (IOException e) {
		}

		// The text ring is set up here and not in the field initialisers, because setLanguage
		// above already ran with slotTexts and marquee arrays but needs no text buffers.
		if (textBuffers == null) {
			textBuffers = new Icon[10];

			for (int i = 0; i < 10; i++) {
				textBuffers[i] = new Icon();
			}
		}

		scratchBuffer = new Icon[25];

		for (int i = 0; i < 25; i++) {
			scratchBuffer[i] = new Icon(100);
		}

		// Sprites of group mask 1 are loaded at once, before any screen exists.
		loadAll(1);
		resetProgress();
		loadGame();
		daysLabelId = 477;
		hoursLabelId = 486;
	}

	/**
	 * Must run after the canvas has its final size. It builds the three menus, queues the first
	 * menu screen and sets the surface size.
	 */
	public final synchronized void startUi() {
		// Rows that fit between a 9 px bar and a 13 px title at 13 px per row; a 208 px tall
		// screen gives (208 - 22) / 13 = 14.
		visibleLines = (short) ((getHeight() - 9 - 13) / 13);

		short[] menu;
		// The twelve-entry array holds the five header shorts plus seven items: the five settings
		// toggles, then 3 and 85 added below.
		initMenuLines(menu = new short[12], 60, visibleLines);
		appendCode(menu, 79);
		appendCode(menu, 80);
		appendCode(menu, 81);
		appendCode(menu, 82);
		appendCode(menu, 83);
		// The settings menu is copied while menu still holds only the five toggles, so it lacks
		// items 3 and 85 that the options menu gets next.
		settingsMenu = new short[menu[0] + 5];
		copyMenu(settingsMenu, menu);

		appendCode(menu, 3);
		appendCode(menu, 85);
		optionsMenu = menu;

		short[] info;
		initMenuLines(info = new short[11], 61, visibleLines);
		appendCode(info, 62);
		appendCode(info, 90);
		infoMenu = info;

		menuMode = -1;

		int screenParam = 5;

		if (language == -1)
			screenParam = 4;

		requestScreen(1, screenParam);
		surface.setSize(getWidth(), getHeight());
		paused = false;
	}

	/**
	 * Leaves the current screen, writes settings and unloads every sound index listed in
	 * Paintable.SOUNDS.
	 */
	public final void shutdown() {
		running = false;
		if (currentScreen != null)
			currentScreen.onExit();
		saveSettings();
		collectGarbage();
		for (int i = 0; i < Paintable.SOUNDS.length; i++)
			input.unload(i);
	}

	/**
	 * The timer is restarted only after a pause; the first start goes through startTimer directly.
	 */
	public final void showNotify() {
		if (paused) {
			resume();
			startTimer();
		}
	}

	public final void hideNotify() {
		pause();
	}

	/**
	 * Any earlier Timer is cancelled first so that two tick threads never run. GameTickTask then
	 * runs at once and every 25 ms.
	 */
	public final void startTimer() {
		running = true;
		if (timer != null) {
			timer.cancel();
			timer = null;
			collectGarbage();
		}
		timer = new Timer();
		timer.schedule(new GameTickTask(this), 0L, 25L);
	}

	/**
	 * Called once per tick with the milliseconds since the last one. Queued key events are applied
	 * first, then any pending screen switch, the fade, the soft-key animation and the screen's
	 * tick. Releases collected during the frame are cleared from keyFlags only at the end, so the
	 * screen still sees a key that was pressed and released between two ticks.
	 */
	public final void updateFrame(int elapsed) {
		int[] keyBuffer = this.keyBuffer;
		// Releases are applied before presses. A key that was both pressed and released in the
		// queue therefore stays set during this frame.
		for (int k = keyCount - 1; k >= 0; k--) {
			if (keyBuffer[k] < 0) {
				keyFlags &= ~-keyBuffer[k];
				// Releasing a soft or back key cancels the action it had queued.
				if (-keyBuffer[k] == 131072 || -keyBuffer[k] == 262144 || -keyBuffer[k] == 524288)
					pendingAction = 0;
			}
		}
		for (int k = keyCount - 1; k >= 0; k--) {
			if (keyBuffer[k] > 0) {
				keyFlags |= keyBuffer[k];

				if (keyBuffer[k] == 524288) {
					pendingAction = 4;
				} else if (keyBuffer[k] == 262144) {
					pendingAction = softRightAction;
				} else if (keyBuffer[k] == 131072) {
					pendingAction = softLeftAction;
				}
			}
		}

		int releasedKeys = 0;
		// Gathers the released actions into releasedKeys and empties the queue for the next ticks.
		for (int j = 1; j <= 18; j++) {
			for (int k = 0; k < keyCount; k++) {
				if (keyBuffer[k] < 0) {
					releasedKeys |= -keyBuffer[k];
				} else if (releasedKeys == 1 << j && keyBuffer[k] > 0) {
					releasedKeys &= ~keyBuffer[k];
				}
				keyBuffer[k] = 0;
			}
		}
		keyCount = 0;

		int keyFlagsToClear = releasedKeys;
		int frameTime = elapsed;
		// Caps the step at 100 ms so that a stall, for example 250 ms, does not jump fades and
		// animations too far.
		if (frameTime > 100)
			frameTime = 100;

		// Screen switches happen only here, between ticks. The old screen's onExit runs even when
		// the game screen is kept, and enter always runs on the resulting screen.
		if (nextScreenType != -1) {
			int newType = nextScreenType;
			int newId = nextScreenParam;
			// the game screen is kept when it is requested again
			boolean keep = getScreen() != null && newType == 2;
			tickerTextId = -1;
			if (currentScreen != null)
				currentScreen.onExit();
			stopFade();
			if (!keep)
				currentScreen = null;
			collectGarbage();
			if (!keep) {
				switch (newType) {
				case 1:
					currentScreen = new MenuScreen(this);
					break;
				case 2:
					currentScreen = new GameScreen(this);
					break;
				default:
					break;
				}
			}
			currentScreen.enter(newId);
			// Keys held across the switch are dropped so that the new screen does not act on them.
			keyFlags = 0;
			releaseKeys();
			repaint();
			nextScreenType = -1;
			nextScreenParam = -1;
		}

		if (currentScreen != null) {
			if (fading) {
				// Moves the fade colour by direction times speed times one eighth of the frame
				// time; speed 4096 over a 40 ms frame adds 4096 * 5 = 20480. The value is clamped
				// to 0..0xffffff, and paint marks the fade done at either end.
				fadeColor += fadeDirection * fadeSpeed * (frameTime >> 3);
				if (fadeDirection > 0 && fadeColor >= 0xffffff)
					fadeColor = 0xffffff;
				else if (fadeDirection < 0 && fadeColor <= 0)
					fadeColor = 0;
			}
			if (currentScreen != null) {
				int action = 0;
				// The back key goes straight to the screen as action 4 only when neither soft key
				// is mapped to 4; otherwise it waits for the soft-key animation like a soft key
				// press.
				if (pendingAction == 4 && softRightAction != 4 && softLeftAction != 4) {
					action = 4;
					pendingAction = 0;
				}
				currentScreen.handleInput(keyFlags, action);
				int pending = pendingAction;
				// A soft key press starts the sprite 160 and 162 animations once, and it is
				// ignored while a fade or an earlier animation is running.
				if (!isFading() && pending != 0 && !primaryKeyAnim.isPlaying()) {
					if (pending == softLeftAction) {
						releaseKeys();
						rightSoftKeyPressed = false;
						primaryKeyAnim.setSprite(160, 16);
						primaryKeyAnim.loops = 1;
						secondaryKeyAnim.setSprite(162, 16);
						secondaryKeyAnim.loops = 1;
					} else if (pending == softRightAction) {
						releaseKeys();
						rightSoftKeyPressed = true;
						primaryKeyAnim.setSprite(160, 16);
						primaryKeyAnim.loops = 1;
						secondaryKeyAnim.setSprite(162, 16);
						secondaryKeyAnim.loops = 1;
					}
				}

				// Label timers stay at zero during a fade and then count to 400 ms, which is the
				// drop-in time passed to bounceOffset.
				if (isFading()) {
					leftLabelTimer = 0L;
					rightLabelTimer = 0L;
				} else {
					if (leftLabelTimer < 400L)
						leftLabelTimer += (long) frameTime;
					if (rightLabelTimer < 400L)
						rightLabelTimer += (long) frameTime;
				}

				if (primaryKeyAnim == null) {
					primaryKeyAnim = new Animation();
					secondaryKeyAnim = new Animation();
				}
				if (primaryKeyAnim.isPlaying()) {
					primaryKeyAnim.advance(frameTime);
					secondaryKeyAnim.advance(frameTime);
					// the soft key action fires once its animation has finished
					if (!primaryKeyAnim.isPlaying()) {
						int softAction = rightSoftKeyPressed ? softRightAction : softLeftAction;
						if (currentScreen != null)
							currentScreen.handleInput(0, softAction);
					}
				}
				currentScreen.tick(frameTime);
			}
		}

		// Clears the released keys only now, after the screen has handled this frame's flags.
		clearKeyFlags(keyFlagsToClear);
	}

	/**
	 * Stops all sounds and the running flag; pause and resume are not involved.
	 */
	public final void quit() {
		input.stopAll();
		running = false;
	}

	/**
	 * Pausing sets paused, which isPaused and showNotify read as the paused state; showNotify
	 * restarts the timer only then.
	 */
	public final void pause() {
		releaseKeys();
		keyFlags = 0;
		if (currentScreen != null)
			currentScreen.onPause();
		input.stopAll();
		paused = true;
	}

	/**
	 * Empties the key queue as well as the flags, so that events arriving while hidden are
	 * discarded.
	 */
	public final void resume() {
		releaseKeys();
		keyFlags = 0;
		keyCount = 0;
		paused = false;
		if (loopingSound != -1)
			setLoopingSound(loopingSound);
	}

	public final boolean isPaused() {
		return paused;
	}

	/**
	 * Paint is synchronized with startUi. The back buffer is created lazily on the first paint,
	 * when the canvas size is known, and it is shorter than the screen by the 9 px and 10 px bars
	 * and the height of frame 0 of sprite 117.
	 */
	public final synchronized void paint(Graphics g) {
		if (backBuffer == null) {
			int sliderHeight = GfxUtil.getFrameHeight(117, 0);

			backBuffer = Image.createImage(getWidth(), getHeight() - 9 - 10 - sliderHeight);
			surface.setSize(getWidth(), getHeight());
		}
		LcdUtil.setGraphics(g);

		if (currentScreen != null && running)
			currentScreen.paint(g);

		if (isFading()) {
			fadeBar.setSize(getWidth(), getHeight());
			fadeBar.color = fadeColor;
			fadeBar.paint(g);

			// The fade is finished at the frame that is drawn at its end colour, so isFading turns
			// false only after that colour has been shown once.
			if (fadeDirection > 0 && fadeColor >= 0xffffff
					|| fadeDirection < 0 && fadeColor <= 0)
				fadeDone = true;
		}

		// Clears the flag that markPaintPending sets, so a new repaint can be requested.
		paintPending = false;
	}

	/**
	 * Maps key codes to action bits. Digits 0-9 become bits 1 to 512, '#' is 1024 and '*' is 2048.
	 * Negative codes -6, -7, -8 and -11 become the soft and back actions. For any other code the
	 * game action is used: UP 8192, LEFT 32768, RIGHT 65536, DOWN 16384 and FIRE 4096; anything
	 * unmapped gives 0, which callers ignore.
	 */
	private int keyToAction(int keyCode) {
		switch (keyCode) {
		case -11:
			return 524288;
		case -8:
			return 524288;
		case -7:
			return 262144;
		case -6:
			return 131072;
		case 35:
			return 1024;
		case 42:
			return 2048;
		case 48:
			return 1;
		case 49:
			return 2;
		case 50:
			return 4;
		case 51:
			return 8;
		case 52:
			return 16;
		case 53:
			return 32;
		case 54:
			return 64;
		case 55:
			return 128;
		case 56:
			return 256;
		case 57:
			return 512;
		default:
			switch (getGameAction(keyCode)) {
			case 1:
				return 8192;
			case 2:
				return 32768;
			case 5:
				return 65536;
			case 6:
				return 16384;
			case 8:
				return 4096;
			default:
				return 0;
			}
		}
	}

	public final void keyPressed(int keyCode) {
		// While input is locked, raw key codes go to the surface and are neither queued nor
		// checked against the key sequence.
		if (inputLocked) {
			surface.keyPressed(keyCode);
			return;
		}

		int action;
		// Presses beyond eight per tick are dropped.
		if ((action = keyToAction(keyCode)) != 0 && keyCount < keyBuffer.length) {
			keyBuffer[keyCount++] = action;

			for (int m = 0; m < CHEAT_SEQUENCES.length; m++) {
				int[] sequence = CHEAT_SEQUENCES[m];
				int last = sequence.length - 1;
				int pos = sequence[0];
				// A press that does not match the next step sets the progress back to zero, even
				// if it matches the first step. With the sequence '*', '*', '4', '6', '7', '3',
				// the sixth match makes pos equal to last and toggles cheatEnabled.
				if (sequence[pos + 1] == action) {
					if (++pos == last) {
						pos = 0;
						switch (m) {
						case 0:
							cheatEnabled = !cheatEnabled;
							break;
						default:
							break;
						}
					}
				} else {
					pos = 0;
				}
				sequence[0] = pos;
			}
		}
	}

	public final void keyRepeated(int keyCode) {
		keyPressed(keyCode);
	}

	public final void keyReleased(int keyCode) {
		int action;
		// Releases are queued as negative actions so updateFrame can tell them from presses.
		if ((action = keyToAction(keyCode)) != 0 && keyCount < keyBuffer.length)
			keyBuffer[keyCount++] = -action;
	}

	public final void clearKeyFlags(int mask) {
		keyFlags &= ~mask;
	}

	public final void clearAllKeyFlags() {
		keyFlags = 0;
	}

	/**
	 * Cancels the pending soft action and clears only the back-key flag; the other held flags
	 * stay.
	 */
	public final void releaseKeys() {
		pendingAction = 0;
		clearKeyFlags(524288);
	}

	/**
	 * A label's drop-in timer restarts only when its action actually changes, so calling this with
	 * the same actions every frame does not replay the animation.
	 */
	public final void setSoftKeys(int rightAction, int leftAction) {
		if (rightAction != softRightAction) {
			softRightAction = rightAction;
			rightLabelTimer = 0L;
		}
		if (leftAction != softLeftAction) {
			softLeftAction = leftAction;
			leftLabelTimer = 0L;
		}
	}

	/**
	 * Text id of the label drawn over a soft key for an action bit; -1 means no label.
	 * drawSoftKeyBar uses -1 to skip drawing.
	 */
	private static final int keyLabelId(int action) {
		if (action == 0)
			return -1;
		if (action == 1)
			return 45;
		if (action == 2)
			return 36;
		if (action == 4)
			return 37;
		if (action == 8)
			return 38;
		if (action == 16)
			return 39;
		if (action == 32)
			return 40;
		if (action == 64)
			return 41;
		if (action == 128)
			return 49;
		if (action == 256)
			return 43;
		if (action == 512)
			return 44;
		if (action == 1024)
			return 35;
		if (action == 2048)
			return 46;
		if (action == 4096)
			return 47;
		if (action == 8192)
			return 48;
		if (action == 16384)
			return 1;
		if (action == 32768)
			return 2;
		return -1;
	}

	public final int getHeader() {
		return headerValue;
	}

	/**
	 * Changing language invalidates every cached text: the text caches in LcdUtil, the wrapped
	 * slot texts, the prepared text and both marquees. Each of these is rebuilt from getText when
	 * next drawn.
	 */
	public final void setLanguage(int lang) {
		language = lang;
		LcdUtil.setLanguage(lang);
		LcdUtil.clearCache(2);
		LcdUtil.clearCache(1);
		fill(slotTextIds, -1);
		clearArray(slotTexts, null);
		wrappedText = null;
		fill(marqueeTextIds, -1);
		clearArray(marqueeTexts, null);
	}

	/**
	 * Reads a whole class-path resource through the shared readBuffer and returns a copy of its
	 * exact length. At most 2600 bytes are kept, because the read with no space left returns 0 and
	 * ends the loop. The result is null if the resource is missing or reading fails, and
	 * readBuffer must already be allocated.
	 */
	private byte[] readResource(String resource) {
		byte[] result = null;
		try {
			InputStream is;
			if ((is = getClass().getResourceAsStream(resource)) != null) {
				int amount = is.read(readBuffer);
				int off = 0;
				for (int space = 2600; amount > 0; amount = is.read(readBuffer, off, space)) {
					off += amount;
					space -= amount;
				}
				is.close();

				result = new byte[off];
				System.arraycopy(readBuffer, 0, result, 0, off);
			}
		} catch (IOException ioexception) {
		}
		return result;
	}

	public final void drawText(int id, int font, int x, int y, int anchor) {
		if (id != -1) {
			Icon text = getText(id);
			LcdUtil.setFont(fonts[font]);
			drawIcon(text, font, x, y, anchor);
		}
	}

	public final void drawIcon(Icon text, int font, int x, int y, int anchor) {
		if (text != null) {
			LcdUtil.setFont(fonts[font]);

			// anchor bit 2 centres the text vertically on y
			if ((anchor & 2) != 0) {
				// Moves the text up by half the gap between line height and glyph height, then
				// clears bit 2 so LcdUtil gets only the horizontal anchor.
				y -= LcdUtil.getLineHeight() - LcdUtil.getFontHeight() >> 1;
				anchor &= ~2;
			}
			LcdUtil.drawText(text, x, y, anchor);
		}
	}

	public final int getSpacing() {
		LcdUtil.setFont(fonts[0]);
		return LcdUtil.getSpacing();
	}

	public final int getLineHeight() {
		LcdUtil.setFont(fonts[0]);
		return LcdUtil.getLineHeight();
	}

	/**
	 * Returns a shared Icon. Ids below -2 give the formatted drawBuffers entries (-12 is entry 0,
	 * -3 is entry 9), ids up to 3 copy a built-in string, and others load a text. Ids from -2
	 * upward take the next ring buffer, so a caller that keeps the text must copy it, as
	 * prepareText and drawSlotString do.
	 */
	public final Icon getText(int id) {
		if (id < -2)
			return drawBuffers[id - -12];

		Icon text = textBuffers[bufferIndex];
		bufferIndex = (bufferIndex + 1) % 10;

		if (id <= 3) {
			return LcdUtil.copyText(LcdUtil.getBuiltinStrings(), id, text);
		}
		return LcdUtil.loadText(id, text);
	}

	public final int getTextLength(int id) {
		Icon text;
		if ((text = getText(id)) == null)
			return 0;
		return text.length();
	}

	public final int getTextWidth(int id, int font) {
		LcdUtil.setFont(fonts[font]);
		return LcdUtil.textWidth(getText(id));
	}

	public final int measureText(Icon text, int unused) {
		LcdUtil.setFont(fonts[0]);
		return LcdUtil.textWidth(text);
	}

	public final int getFontHeight() {
		LcdUtil.setFont(fonts[0]);
		return LcdUtil.getFontHeight();
	}

	public static Icon makeLabel(String s) {
		return new Icon(s);
	}

	/**
	 * The slot is a negative id from -12 to -3, so that getText(slot) later returns the formatted
	 * text.
	 */
	public final void formatText(int slot, int patternId, int argId) {
		Icon pattern = getText(patternId);
		// Stores the format of text patternId with text argId into the slot, using the same id
		// mapping as getText.
		drawBuffers[slot - -12] = pattern.format(getText(argId));
	}

	public final void formatText(int unusedSlot, int unusedPattern, int argId1, int argId2) {
		// The target slot and pattern are fixed: pattern 284 into drawBuffers[0], whatever the
		// first two arguments are.
		Icon pattern = getText(284);
		Icon[] args;
		(args = argBuffer)[0] = getText(argId1);
		args[1] = getText(argId2);
		drawBuffers[0] = pattern.formatArgs(args);
	}

	public final void formatText(int slot, int patternId, Icon arg) {
		Icon pattern = getText(patternId);
		drawBuffers[slot - -12] = pattern.format(arg);
	}

	public final void formatText(int slot, int patternId, Icon arg1, Icon arg2) {
		Icon pattern = getText(patternId);
		Icon[] args;
		(args = argBuffer)[0] = arg1;
		args[1] = arg2;
		drawBuffers[slot - -12] = pattern.formatArgs(args);
	}

	public final void bindIcon(int slot, Icon text) {
		drawBuffers[slot - -12] = text;
	}

	/**
	 * Starts a new text in the next pool Icon and makes it the target of the push methods. After
	 * 25 calls a slot is reused, so a built text is valid only until 25 more createIcon calls.
	 */
	public final Icon createIcon() {
		poolIndex++;
		if (poolIndex >= 25)
			poolIndex = 0;
		currentText = scratchBuffer[poolIndex];
		currentText.setLength(0);
		return currentText;
	}

	public final void setBuilder(Icon builder) {
		currentText = builder;
	}

	public final void pushLabel(int id) {
		currentText.append(getText(id));
	}

	public final void appendText(Icon text) {
		currentText.append(text);
	}

	/**
	 * Appends the decimal form of value to the current text, suppressing leading zeros; -305 gives
	 * '-', '3', '0', '5'. Zero is handled first because the loop would write nothing for it.
	 */
	public final void pushValue(int value) {
		Icon text = currentText;
		int len = text.length();
		if (value == 0) {
			text.setLength(len + 1);
			text.setChar(len, '0');
			return;
		}
		if (value < 0) {
			text.setLength(len + 1);
			text.setChar(len++, '-');
			value = -value;
		}
		int digitSeen = 0;
		for (int divisor = 1000000000; divisor > 0; divisor /= 10) {
			int digit;
			if ((digit = value / divisor) != 0 || digitSeen != 0) {
				digitSeen = 1;
				text.setLength(len + 1);
				text.setChar(len++, (char) (48 + digit));
			}
			value -= digit * divisor;
		}
	}

	/**
	 * Builds the digits of the absolute amount in a borrowed pool Icon, with text 31 after the
	 * digit at millions of millions, millions and thousands; 1234567 gives 1, text 31, 234, text
	 * 31, 567. The digits go into pattern text 30, and a "-" goes in front of the result for
	 * negative amounts. The outer builder and poolIndex are restored, so the borrowed slot counts
	 * as free again.
	 */
	public final void pushMoney(int amount) {
		int savedPoolIndex = poolIndex;
		Icon outer = currentText;
		Icon digits = createIcon();

		int val = Math.abs(amount);

		Icon builder = currentText;
		int len = builder.length();
		if (val == 0) {
			builder.setLength(len + 1);
			builder.setChar(len, '0');
		} else {
			if (val < 0) {
				builder.setLength(len + 1);
				builder.setChar(len++, '-');
				val = -val;
			}
			int digitSeen = 0;
			for (int divisor = 1000000000; divisor > 0; divisor /= 10) {
				int digit;
				if ((digit = val / divisor) != 0 || digitSeen != 0) {
					digitSeen = 1;
					builder.setLength(len + 1);
					builder.setChar(len++, (char) (48 + digit));
					// thousands separator
					if (divisor == 1000000000 || divisor == 1000000 || divisor == 1000) {
						builder.append(getText(31));
						len = builder.length();
					}
				}
				val -= digit * divisor;
			}
		}
		Icon dollar = getText(30).format(digits);

		if (amount < 0)
			outer.appendString("-");
		outer.append(dollar);
		currentText = outer;
		poolIndex = savedPoolIndex;
	}

	/**
	 * Formats a minute of the day as hh:mm, for example 125 as "02:05". The tens digit of the hours
	 * is only 0, 1 or 2, which covers a day.
	 */
	public final void pushTimeOfDay(int minuteOfDay) {
		int hours = minuteOfDay / 60;
		int minutes = minuteOfDay - hours * 60;
		Icon text = currentText;
		int pos = text.length();
		int hourTens = 48;
		if (hours >= 20) {
			hourTens = 50;
			hours -= 20;
		} else if (hours >= 10) {
			hourTens = 49;
			hours -= 10;
		}
		text.setLength(pos + 1);
		text.setChar(pos++, (char) hourTens);
		text.setLength(pos + 1);
		text.setChar(pos++, (char) (48 + hours));
		text.setLength(pos + 1);
		text.setChar(pos++, ':');
		int minuteTens = minutes / 10;
		// Both minute digits are added with one length change; the last setChar needs no further
		// growth.
		text.setLength(pos + 2);
		text.setChar(pos++, (char) (48 + minuteTens));
		text.setChar(pos, (char) (48 + (minutes - minuteTens * 10)));
	}

	/**
	 * Allocates the line-break and slot caches that prepareText, drawSlotString and setLanguage
	 * fill.
	 */
	private void initArrays() {
		lineBreaks = new short[255];
		lineBreaks[0] = 0;
		slotLineBreaks = new short[10][10];
		for (int i = 0; i < 10; i++)
			slotLineBreaks[i][0] = 0;
		slotTexts = new Icon[10];
		slotTextIds = new short[10];
	}

	/**
	 * Copies and wraps text id into lines of at most width pixels in font 0, and returns the line
	 * count that drawPreparedText and drawPreparedLines use later. Text 89 additionally gets the
	 * MIDlet-Version application property formatted in.
	 */
	public final int prepareText(int id, int width) {
		LcdUtil.setFont(fonts[0]);
		if (id == -1)
			return 0;
		wrappedText = getText(id).copy();
		if (id == 89) {
			String version = app.getAppProperty("MIDlet-Version");
			wrappedText = wrappedText.formatString(version);
		}
		LcdUtil.wrapText(wrappedText, lineBreaks, width, (short) 124);
		return lineBreaks[0];
	}

	public final int getTextLineCount() {
		return lineBreaks[0];
	}

	public final void drawPreparedText(int x, int y, int anchor) {
		LcdUtil.setFont(fonts[0]);
		LcdUtil.drawWrappedText(wrappedText, lineBreaks, 1, lineBreaks[0], x, y, anchor);
	}

	public final void drawPreparedLines(int x, int y, int first, int count) {
		LcdUtil.setFont(fonts[0]);
		// Draws from the 0-based line first at most count lines, clamped to the lines left. The
		// break table is indexed first + 1 because entry 0 holds the count.
		int min = Math.min(lineBreaks[0] - first, count);
		LcdUtil.drawWrappedText(wrappedText, lineBreaks, first + 1, min, x, y, 20);
	}

	/**
	 * Each of the ten slots caches its wrapped copy. Re-wrapping happens only when the id differs
	 * from the one stored for the slot, so width changes alone are not picked up.
	 */
	public final void drawSlotString(int slot, int id, int unused, int width, int x,
			int y, int anchor) {
		if (id != slotTextIds[slot]) {
			LcdUtil.setFont(fonts[0]);
			slotTextIds[slot] = (short) id;
			if (id != -1) {
				slotTexts[slot] = getText(id).copy();
				LcdUtil.wrapText(slotTexts[slot], slotLineBreaks[slot], width, (short) 124);
			}
			slotTextIds[slot] = (short) id;
		}
		LcdUtil.setFont(fonts[0]);
		LcdUtil.drawWrappedText(slotTexts[slot], slotLineBreaks[slot], 1,
				slotLineBreaks[slot][0], x, y, anchor);
	}

	public final void drawStringInWidth(Graphics g, int id, int x, int y, int width) {
		drawTruncated(g, getText(id), 0, x, y, width, 17);
	}

	public final void drawTruncated(Graphics g, Icon text, int unused, int x, int y, int width,
			int anchor) {
		// Text that fits is centred in the width; longer text is clipped short of the ellipsis text
		// 26, which is drawn at the right edge.
		if (measureText(text, 0) <= width) {
			drawIcon(text, 0, x + (width >> 1), y, 17);
			return;
		}
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.setClip(x, clipY, width - getTextWidth(26, 0), clipHeight);
		drawIcon(text, 0, x, y, 20);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
		drawText(26, 0, x + width, y, 24);
	}

	public final void clearMarquees() {
		for (int i = 0; i < 2; i++) {
			marqueeTextIds[i] = -1;
			marqueeTexts[i] = null;
		}
	}

	/**
	 * Advances only the marquees that hold a text. The offset is scrollTime * 20 / 1024 px, so
	 * 1024 ms of scrolling moves 20 px. When the offset passes one cycle of text width plus a 20
	 * px gap, offset and time are set back by one cycle; a width of 80 with 5120 ms of scrolling
	 * reaches offset 100 and wraps to 0.
	 */
	public final void tickMarquees(int elapsed) {
		for (int j = 0; j < 2; j++) {
			if (marqueeTextIds[j] != -1 || marqueeTexts[j] != null) {
				marqueeTimes[j] += elapsed;
				// scrolling starts after 500 ms
				if (marqueeTimes[j] > 500) {
					long scrollTime = marqueeTimes[j] - 500;
					marqueeOffsets[j] = (int) (scrollTime * 20L >> 10);
					int cycle = marqueeWidths[j] + 20;
					if (marqueeOffsets[j] >= cycle) {
						marqueeOffsets[j] -= cycle;
						marqueeTimes[j] -= (cycle << 10) / 20;
					}
				}
			}
		}
	}

	/**
	 * Restarts the scroll when the id or its measured width changes. Text that fits is centred;
	 * longer text is clipped to the width and drawn twice, one cycle apart, so that the scroll
	 * wraps without a gap.
	 */
	public final void drawMarqueeText(int slot, Graphics g, int id, int unused, int x, int y,
			int width, int unused2) {
		if (marqueeTextIds[slot] != id || marqueeWidths[slot] != getTextWidth(id, 0)) {
			if (slot < 2) {
				marqueeTimes[slot] = 0;
				marqueeTextIds[slot] = id;
				marqueeTexts[slot] = null;
				if (id != -1) {
					marqueeWidths[slot] = getTextWidth(id, 0);
					marqueeOffsets[slot] = 0;
				}
			}
		}
		if (marqueeWidths[slot] <= width) {
			drawText(id, 0, x + (width >> 1), y, 17);
			return;
		}
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.setClip(x, clipY, width, clipHeight);
		drawText(id, 0, x - marqueeOffsets[slot], y, 20);
		drawText(id, 0, x - marqueeOffsets[slot] + marqueeWidths[slot] + 20, y, 20);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Like drawMarqueeText but for a ready Icon, and always in slot 1 whatever unusedSlot holds.
	 * Identity of the Icon object decides whether the scroll restarts.
	 */
	public final void drawMarqueeIcon(int unusedSlot, Graphics g, Icon text, int unused, int x,
			int y, int width, int unused2) {
		if (marqueeTexts[1] != text || marqueeWidths[1] != measureText(text, 0)) {
			marqueeTimes[1] = 0;
			marqueeTextIds[1] = -1;
			marqueeTexts[1] = text;
			if (text != null) {
				marqueeWidths[1] = measureText(text, 0);
				marqueeOffsets[1] = 0;
			}
		}
		if (marqueeWidths[1] <= width) {
			drawIcon(text, 0, x + (width >> 1), y, 17);
			return;
		}
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.setClip(x, clipY, width, clipHeight);
		drawIcon(text, 0, x - marqueeOffsets[1], y, 20);
		drawIcon(text, 0, x - marqueeOffsets[1] + marqueeWidths[1] + 20, y, 20);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Fade out runs from white 0xffffff down to 0 and fade in from 0 up to 0xffffff. setFadeSpeed
	 * sets how fast, and updateFrame moves the colour each tick.
	 */
	public final void startFadeOut() {
		fadeColor = 0xffffff;
		fadeDirection = -1;
		fading = true;
		fadeDone = false;
	}

	public final void startFadeIn() {
		fadeColor = 0;
		fadeDirection = 1;
		fading = true;
		fadeDone = false;
	}

	/**
	 * Ends any fade at once and leaves fadeDone true, so isFading is false until a new fade
	 * starts.
	 */
	public final void stopFade() {
		fadeColor = 0xffffff;
		fadeDirection = -1;
		fading = false;
		fadeDone = true;
	}

	public final boolean isFadeDone() {
		return fadeDone;
	}

	public final boolean isFading() {
		return fading && !fadeDone;
	}

	public final boolean isFadingOut() {
		return isFading() && fadeDirection == -1;
	}

	public final void setFadeSpeed(int speed) {
		fadeSpeed = speed;
	}

	public final void drawBar(Graphics graphics, int color, int width, int height) {
		fadeBar.setSize(width, height);
		fadeBar.color = color;
		fadeBar.paint(graphics);
	}

	/**
	 * Fills every second pixel row of the area above the bottom 9 px with colour 60, giving a
	 * striped overlay.
	 */
	public final void draw(Graphics graphics) {
		GfxUtil.setColor(graphics, 60);
		int height = getHeight() - 9;
		int width = getWidth();
		for (int y = 0; y < height; y += 2) {
			graphics.fillRect(0, y, width, 1);
		}
	}

	/**
	 * Asks for a collection and then gives the VM 15 ms; called after large allocations are
	 * dropped and between retries of a failed sprite load.
	 */
	public static final void collectGarbage() {
		System.gc();
		Thread.yield();
		try {
			Thread.sleep(15L);
		} catch (InterruptedException interruptexception) {
		}
	}

	public final GameScreen getScreen() {
		if (currentScreen instanceof GameScreen)
			return (GameScreen) currentScreen;
		return null;
	}

	public final MenuScreen getMenuScreen() {
		if (currentScreen instanceof MenuScreen)
			return (MenuScreen) currentScreen;
		return null;
	}

	/**
	 * Only records the request; the switch happens in the next updateFrame. Type 1 is the menu
	 * screen and type 2 the game screen.
	 */
	public final void requestScreen(int type, int param) {
		nextScreenType = type;
		nextScreenParam = param;
	}

	public final int randomInt(int min, int max) {
		// Both bounds are inclusive; max must be at least min.
		return min + random.nextInt(max + 1 - min);
	}

	public final int rollChance() {
		return randomInt(0, 99);
	}

	public final void playFeedback() {
		if (vibrationEnabled) {
			input.playFeedback();
		}
	}

	// vertical offset of a soft key label that drops in and settles (fixed point 16.16)
	private static int bounceOffset(int unused, int unused2, long time, long duration) {
		// Gives the label's vertical offset in pixels: 9 before the start and 0 from the duration
		// on. In between, value is a 16.16 fraction of the 9 px drop, so a value of 65536 gives 9
		// - 9 = 0.
		if (time >= duration)
			return 0;
		if (time < 0L)
			return 9;
		int value;
		if (time < 200) {
			value = MathUtil.mul(MathUtil.sin(MathUtil.div(MathUtil.mul((int) time, 102944), 200)), 72089);
		} else {
			int progress;
			int angle = MathUtil.mul(progress = MathUtil.div((int) time - 200, 200), 617662);
			int amplitude = 6554 - MathUtil.mul(6554, progress);
			value = MathUtil.mul(MathUtil.cos(angle), amplitude) + 65536;
		}
		return 9 + (value * -9 >> 16);
	}

	public final void drawOverlay(Graphics graphics) {
		drawSoftKeyBar(graphics, 0);
	}

	/**
	 * Tiles frame 0 of sprite 159 across the width at the bottom edge plus offset, then draws the
	 * two soft-key labels unless a fade runs. Each label is centred over a slot at least 25 px
	 * wide: a 30 px label gets x (30 + 2) >> 1 = 16 on the left, and on a 176 px screen (173 - 30
	 * + 4 + 173) >> 1 = 160 on the right.
	 */
	public final void drawSoftKeyBar(Graphics graphics, int offset) {
		int height = getHeight();
		int width = getWidth();
		int tileWidth = GfxUtil.getFrameWidth(159, 0);
		for (int x = 0; x < width; x += tileWidth) {
			GfxUtil.drawSpriteAt(graphics, 159, 0, x, height + offset);
		}
		if (!isFading()) {
			int leftLabel = keyLabelId(softLeftAction);
			int rightLabel = keyLabelId(softRightAction);
			if (leftLabel >= 0) {
				int bounce = bounceOffset(1, 9, leftLabelTimer, 400L);
				int y = getHeight() + bounce + offset - 4;
				drawText(leftLabel, 1, Math.max(25, getTextWidth(leftLabel, 1)) + 3 - 4 + 3 >> 1, y, 3);
			}
			if (rightLabel >= 0) {
				int bounce = bounceOffset(1, 9, rightLabelTimer, 400L);
				int y = getHeight() + bounce + offset - 4;
				int max = Math.max(25, getTextWidth(rightLabel, 1));
				int right;
				drawText(rightLabel, 1, (right = getWidth() - 3) - max + 4 + right >> 1, y, 3);
			}
		}
	}

	public final void restartLoading() {
		loadIndex = 0;
	}

	public final boolean loadStep(int mask) {
		return loadStepWith(mask, null, null, 0);
	}

	// loads up to two sprites of the groups in mask; true once every group is done
	public final boolean loadStepWith(int mask, int[] from, int[] to, int slot) {
		DataArchive archive = store;
		int loadedCount = 0;
		int group;
		for (group = loadIndex; (group << 1) < resourceGroups.length && loadedCount < 2; group++) {
			if ((resourceGroups[(group << 1) + 1] & mask) != 0) {
				int attempts = 1;
				boolean loaded;
				// A failed load is retried once after a garbage collection; a second failure
				// aborts with an Error.
				while (!(loaded = GfxUtil.loadSprite(archive, resourceGroups[group << 1], from, to, slot)) && attempts < 2) {
					attempts++;
					collectGarbage();
				}
				if (!loaded)
					throw new Error("OOM");
				loadedCount++;
			}
		}
		loadIndex = group;
		if ((group << 1) == resourceGroups.length)
			return true;
		return false;
	}

	public final void loadAll(int mask) {
		loadAllWith(mask, null, null, 0);
	}

	/**
	 * Loads everything matching the mask in one go by restarting at entry 0 and stepping until
	 * loadStepWith reports the end.
	 */
	public final void loadAllWith(int mask, int[] from, int[] to, int slot) {
		loadIndex = 0;
		while (!loadStepWith(mask, from, to, slot)) {
		}
	}

	/**
	 * Unloads each sprite whose group matches the mask, from the given slot, or from slots 0 to 3
	 * when slot is -1.
	 */
	public final void unloadGroups(int mask, int slot) {
		int[] groups = this.resourceGroups;
		for (int k = 0; (k << 1) < groups.length; k++) {
			if ((groups[(k << 1) + 1] & mask) != 0) {
				int res = groups[k << 1];
				if (slot == -1) {
					for (int k1 = 0; k1 < 4; k1++)
						GfxUtil.unloadSprite(res, k1);
				} else {
					GfxUtil.unloadSprite(res, slot);
				}
			}
		}
		collectGarbage();
	}

	private static void clearArray(Object[] array, Object value) {
		for (int i = 0; i < array.length; i++) {
			array[i] = null;
		}
	}

	public static final void fill(byte[] array, int value) {
		for (int i = 0; i < array.length; i++) {
			array[i] = (byte) value;
		}
	}

	public static final void fill(short[] array, int value) {
		for (int i = 0; i < array.length; i++) {
			array[i] = (short) value;
		}
	}

	public static final void fill(int[] array, int value) {
		for (int i = 0; i < array.length; i++) {
			array[i] = value;
		}
	}

	public static final void fill(int[][] array, int value) {
		for (int i = 0; i < array.length; i++) {
			fill(array[i], 0);
		}
	}

	public static final void fill(short[][] array, int value) {
		for (int i = 0; i < array.length; i++) {
			fill(array[i], 0);
		}
	}

	public static final int pickIndex(int value, int[] array) {
		for (int i = 0; i < array.length; i++) {
			if (array[i] == 4) {
				return i;
			}
		}
		return -1;
	}

	public static final int indexOf(int value, short[] array) {
		return indexOf(value, array, 0);
	}

	public static final int indexOf(int value, byte[] array) {
		return indexOf(value, array, 0);
	}

	public static final int indexOfActor(Object value, Object[] array) {
		for (int i = 0; i < array.length; i++) {
			if (array[i] == value) {
				return i;
			}
		}
		return -1;
	}

	public static final int indexOf(int value, short[] array, int start) {
		for (; start < array.length; start++) {
			if (array[start] == value) {
				return start;
			}
		}
		return -1;
	}

	public static final int indexOf(int value, byte[] array, int start) {
		for (; start < array.length; start++) {
			if (array[start] == value) {
				return start;
			}
		}
		return -1;
	}

	public static final int indexOfMasked(int value, short[] array) {
		for (int i = 0; i < array.length; i++) {
			if ((array[i] & 2) != 0) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the index of the nth non-zero entry, counting from 0; -1 when there are fewer than n
	 * + 1 such entries.
	 */
	public static final int indexOfNth(int n, byte[] array, int unused) {
		int count = 0;
		for (int i = 0; i < array.length; i++) {
			if (array[i] != 0 && count++ == n) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the index of the nth entry sharing any bit with mask, counting from 0, or -1.
	 */
	public static final int indexOfNthMasked(int n, short[] array, int mask) {
		int count = 0;
		for (int i = 0; i < array.length; i++) {
			if ((array[i] & mask) != 0 && count++ == n) {
				return i;
			}
		}
		return -1;
	}

	public static final int findIndex(int n, int[] array, int unused) {
		int count = 0;
		for (int i = 0; i < array.length; i++) {
			if ((array[i] & 0x1000) != 0 && count++ == n) {
				return i;
			}
		}
		return -1;
	}

	public static final int count(int value, byte[] array) {
		int count = 0;
		for (int i = 0; i < array.length; i++) {
			if (array[i] == value) {
				count++;
			}
		}
		return count;
	}

	public static final int countFlagged(int value, int[] array) {
		int count = 0;
		for (int i = 0; i < array.length; i++) {
			if ((array[i] & 0x1000) != 0) {
				count++;
			}
		}
		return count;
	}

	public static final int countMasked(int mask, short[] array) {
		return countMaskedFrom(mask, array, 0);
	}

	public static final int countMaskedFrom(int mask, short[] array, int unused) {
		int count = 0;
		for (int i = 0; i < array.length; i++) {
			if ((array[i] & mask) != 0) {
				count++;
			}
		}
		return count;
	}

	// menu lists: [0] item count, [1] title, [2] selection, [3] scroll, [4] visible lines, items from [5]
	public static void resetList(short[] menu, int title) {
		// A line count of -1 makes scrollMenu leave the list unscrolled.
		initMenuLines(menu, title, -1);
	}

	public static void initMenuLines(short[] menu, int title, int lines) {
		menu[1] = (short) title;
		menu[2] = 0;
		menu[3] = 0;
		menu[4] = (short) lines;
		menu[0] = 0;
	}

	/**
	 * Adds the item after the current ones without a bounds check, so the array must have room for
	 * five header shorts plus every item.
	 */
	public static void appendCode(short[] menu, int item) {
		short count = menu[0];
		menu[count + 5] = (short) item;
		menu[0] = (short) (count + 1);
	}

	public static boolean listContains(short[] menu, int item) {
		int end = menu[0] + 5;
		for (int i = 5; i < end; i++) {
			if (item == menu[i]) {
				return true;
			}
		}
		return false;
	}

	public static void copyMenu(short[] target, short[] source) {
		// Copies the header and only the items in use; target needs 5 + source[0] entries.
		System.arraycopy(source, 0, target, 0, 5 + source[0]);
	}

	/**
	 * Moves the scroll top just enough to keep the selection visible. With 4 visible lines, top 0
	 * and selection 5, top becomes 5 - 4 + 1 = 2; a selection above the top becomes the new top.
	 */
	public static void scrollMenu(short[] menu) {
		short lines;
		if ((lines = menu[4]) <= 0) {
			return;
		}
		short selected = menu[2];
		int top = menu[3];
		if (selected < top) {
			top = selected;
		} else if (selected >= top + lines) {
			top = Math.max(0, selected - lines + 1);
		}
		menu[3] = (short) top;
	}

	/**
	 * Up ('2' or UP) and down ('8' or DOWN) move the selection with wrap-around; at 0 of 5 items
	 * up gives (0 + 5 - 1) % 5 = 4. The keys are cleared so that one press moves one step. The
	 * list must not be empty, as the modulo by zero count would throw. Returns true when the
	 * selection changed.
	 */
	public final boolean handleKey(short[] menu, int keys) {
		short count = menu[0];
		short selected = menu[2];
		if ((keys & 0x2004) != 0) {
			clearKeyFlags(8196);
			menu[2] = (short) ((selected + count - 1) % count);
		}
		if ((keys & 0x4100) != 0) {
			clearKeyFlags(16640);
			menu[2] = (short) ((selected + 1) % count);
		}
		if (menu[2] != selected) {
			scrollMenu(menu);
			return true;
		}
		return false;
	}

	/**
	 * Selects the first entry equal to item, scanning the whole array; the selection is left
	 * unchanged when the item is not present.
	 */
	public static void insertCode(short[] menu, int item) {
		for (int i = 5; i < menu.length; i++) {
			if (menu[i] == item) {
				menu[2] = (short) (i - 5);
				return;
			}
		}
	}

	public final boolean isFreeWillEnabled() {
		return freeWillEnabled;
	}

	public final boolean isHintsEnabled() {
		return hintsEnabled;
	}

	public final boolean isAskToSaveEnabled() {
		return askToSaveEnabled;
	}

	public final int getLanguage() {
		return language;
	}

	/**
	 * Defaults for a missing or unreadable settings record: all options on, no intro, no events,
	 * language -1 and no profiles in use. Profile names are kept.
	 */
	private void resetSettings() {
		vibrationEnabled = true;
		hintsEnabled = true;
		freeWillEnabled = true;
		askToSaveEnabled = true;
		introSeen = false;
		savedFlagsLow = 0L;
		savedFlagsHigh = 0L;
		savedCompletedLow = 0L;
		savedCompletedHigh = 0L;
		language = -1;
		clearProfiles();
	}

	/**
	 * Reads "sim3set" record 1: magic 89 and version 3, five booleans, four event longs, a
	 * language byte, then for each of three profiles 8 chars and a used flag. A wrong magic or
	 * version resets and rewrites the record, while a missing store only resets. Other errors keep
	 * whatever was read so far.
	 */
	private void loadSettings() {
		RecordStore recordStore = null;
		ByteArrayInputStream byteStream = null;
		DataInputStream dataStream = null;
		try {
			byte[] record = (recordStore = RecordStore.openRecordStore("sim3set", false)).getRecord(1);
			byteStream = new ByteArrayInputStream(record);
			int magic = (dataStream = new DataInputStream(byteStream)).readInt();
			int version = dataStream.readInt();
			if (magic == 89 && version == 3) {
				vibrationEnabled = dataStream.readBoolean();
				hintsEnabled = dataStream.readBoolean();
				freeWillEnabled = dataStream.readBoolean();
				askToSaveEnabled = dataStream.readBoolean();
				introSeen = dataStream.readBoolean();
				savedFlagsLow = dataStream.readLong();
				savedFlagsHigh = dataStream.readLong();
				savedCompletedLow = dataStream.readLong();
				savedCompletedHigh = dataStream.readLong();
				language = dataStream.readByte();
				for (int p = 0; p != 3; p++) {
					boolean ended = false;
					Icon name = profileNames[p];
					// names are stored padded with spaces
					for (int c = 0; c < 8; c++) {
						char readChar;
						// A name ends at its first space; characters after it are read only to
						// keep the stream aligned.
						if ((readChar = dataStream.readChar()) == ' ') {
							ended = true;
						} else if (!ended) {
							name.setLength(c + 1);
							name.setChar(c, readChar);
						}
					}
					if (!ended) {
						name.setLength(8);
					}
					profileUsed[p] = dataStream.readBoolean();
				}
			} else {
				resetSettings();
				saveSettings();
			}
		} catch (RecordStoreNotFoundException e) {
			resetSettings();
		} catch (Exception e) {
		}
		try {
			if (dataStream != null)
				dataStream.close();
			if (byteStream != null)
				byteStream.close();
			if (recordStore != null) {
				recordStore.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Deletes and recreates the store, so the record is added fresh each time, and writes the
	 * fields in the order loadSettings reads them. Names shorter than 8 are padded with spaces.
	 * Returns false if writing or closing failed.
	 */
	public final boolean saveSettings() {
		try {
			RecordStore.deleteRecordStore("sim3set");
		} catch (Exception e) {
		}
		boolean failed = false;
		RecordStore recordStore = null;
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream dataStream = new DataOutputStream(byteStream);
		try {
			dataStream.writeInt(89);
			dataStream.writeInt(3);
			dataStream.writeBoolean(vibrationEnabled);
			dataStream.writeBoolean(hintsEnabled);
			dataStream.writeBoolean(freeWillEnabled);
			dataStream.writeBoolean(askToSaveEnabled);
			dataStream.writeBoolean(introSeen);
			dataStream.writeLong(savedFlagsLow);
			dataStream.writeLong(savedFlagsHigh);
			dataStream.writeLong(savedCompletedLow);
			dataStream.writeLong(savedCompletedHigh);
			dataStream.writeByte(language);
			for (int p = 0; p != 3; p++) {
				Icon name = profileNames[p];
				for (int c = 0; c != 8; c++) {
					char ch = ' ';
					if (c < name.length()) {
						ch = name.charAt(c);
					}
					dataStream.writeChar(ch);
				}
				dataStream.writeBoolean(profileUsed[p]);
			}
			byte[] bs = byteStream.toByteArray();
			if ((recordStore = RecordStore.openRecordStore("sim3set", true)).getNumRecords() == 0) {
				recordStore.addRecord(bs, 0, bs.length);
			} else {
				recordStore.setRecord(1, bs, 0, bs.length);
			}
		} catch (Exception e) {
			failed = true;
		}
		try {
			dataStream.close();
			byteStream.close();
			recordStore.closeRecordStore();
		} catch (Exception e) {
			failed = true;
		}
		return !failed;
	}

	/**
	 * Clears in-memory progress and this session's event bits, leaving the saved event bits in
	 * settings untouched.
	 */
	public final void resetProgress() {
		unlockFlags = 0;
		resetSessionFlags();
		npc.reset();
		bounds.reset();
	}

	/**
	 * Loads the current slot's "sim3dat" record: magic 89, unlock bits, then the Npc and Bounds
	 * states. A missing record, wrong magic or any read error resets progress and writes a fresh
	 * record for the slot.
	 */
	private void loadGame() {
		RecordStore recordStore = null;
		ByteArrayInputStream byteStream = null;
		DataInputStream dataStream = null;
		try {
			byte[] record = (recordStore = RecordStore.openRecordStore("sim3dat" + profileSlot, false)).getRecord(1);
			byteStream = new ByteArrayInputStream(record);
			if ((dataStream = new DataInputStream(byteStream)).readInt() == 89) {
				unlockFlags = dataStream.readInt();
				npc.readState(dataStream);
				bounds.load(dataStream);
				selectedIndex = 0;
			} else {
				resetProgress();
				saveGame();
			}
		} catch (Exception e) {
			resetProgress();
			saveGame();
		}
		try {
			if (dataStream != null)
				dataStream.close();
			if (byteStream != null)
				byteStream.close();
			if (recordStore != null) {
				recordStore.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Merges this session's event bits into the saved ones and writes settings before the slot
	 * record. Events are committed even if writing the game record then fails.
	 */
	public final boolean saveGame() {
		String name = "sim3dat" + profileSlot;
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
		}
		savedFlagsLow |= sessionFlagsLow;
		savedFlagsHigh |= sessionFlagsHigh;
		savedCompletedLow |= sessionCompletedLow;
		savedCompletedHigh |= sessionCompletedHigh;
		saveSettings();
		boolean failed = false;
		RecordStore recordStore = null;
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream dataStream = new DataOutputStream(byteStream);
		try {
			dataStream.writeInt(89);
			dataStream.writeInt(unlockFlags);
			npc.writeState(dataStream);
			bounds.save(dataStream);
			byte[] bs = byteStream.toByteArray();
			if ((recordStore = RecordStore.openRecordStore(name, true)).getNumRecords() == 0) {
				recordStore.addRecord(bs, 0, bs.length);
			} else {
				recordStore.setRecord(1, bs, 0, bs.length);
			}
		} catch (Exception e) {
			failed = true;
		}
		try {
			dataStream.close();
			byteStream.close();
			if (recordStore != null) {
				recordStore.closeRecordStore();
			}
		} catch (Exception e) {
			failed = true;
		}
		return !failed;
	}

	/**
	 * Maps settings items 79 to 83 to text 87 when their option is on and 88 when off; item 79
	 * follows the input's enabled state. Other items give -1.
	 */
	public final int getPairedString(int item) {
		if (item == 79) {
			if (input.isEnabled())
				return 87;
			return 88;
		}
		if (item == 80) {
			if (vibrationEnabled)
				return 87;
			return 88;
		}
		if (item == 81) {
			if (hintsEnabled)
				return 87;
			return 88;
		}
		if (item == 82) {
			if (freeWillEnabled)
				return 87;
			return 88;
		}
		if (item == 83) {
			if (askToSaveEnabled)
				return 87;
			return 88;
		}
		return -1;
	}

	public final int getNameLength() {
		return profileNames[profileSlot].length();
	}

	public final void clearName() {
		profileNames[profileSlot].setLength(0);
	}

	public final void setNameChar(int i, char c) {
		profileNames[profileSlot].setChar(i, c);
	}

	/**
	 * Shifts the characters from i onwards one place right and writes c at i; i may equal the
	 * length to append.
	 */
	public final void insertNameChar(int i, char c) {
		Icon name;
		int j = (name = profileNames[profileSlot]).length();
		name.setLength(name.length() + 1);
		for (; i < j; j--)
			name.setChar(j, name.charAt(j - 1));

		name.setChar(i, c);
	}

	/**
	 * Shifts the characters after i one place left, blanks the last one and shortens the name by
	 * one. i must be below the length, or the loop never meets j.
	 */
	public final void deleteNameChar(int i) {
		Icon name;
		int j = (name = profileNames[profileSlot]).length() - 1;
		for (; i != j; i++)
			name.setChar(i, name.charAt(i + 1));

		name.setChar(i, ' ');
		name.setLength(j);
	}

	public final int getProfileSlot() {
		return profileSlot;
	}

	/**
	 * Loads the slot's game only if the profile is in use; otherwise the previous slot's progress
	 * stays in memory.
	 */
	public final void setProfileSlot(int slot) {
		this.profileSlot = slot;
		if (isProfileUsed()) {
			loadGame();
		}
	}

	public final Icon getPlayerName() {
		return profileNames[profileSlot];
	}

	public final Icon getProfileNameAt(int i) {
		return profileNames[i];
	}

	public final boolean isProfileUsed() {
		return profileUsed[profileSlot];
	}

	public final boolean isProfileUsedAt(int i) {
		return profileUsed[i];
	}

	private void clearProfiles() {
		for (int i = 0; i < 3; i++) {
			profileUsed[i] = false;
		}
	}

	public final void clearProfile(int i) {
		profileUsed[i] = false;
	}

	/**
	 * Marks the slot as used and writes settings, then starts a new game at phase 0 and saves it
	 * to the slot's record.
	 */
	public final void createProfile() {
		profileUsed[profileSlot] = true;
		unlockFlags = 0;
		saveSettings();
		npc.init();
		npc.setPhase(0);
		saveGame();
	}

	public final void reloadGame() {
		loadGame();
		selectedIndex = 0;
	}

	/**
	 * Tests bit i of the unlock bits without clearing it; i must be 0 to 31.
	 */
	public final boolean consumeKey(int i) {
		return (1 << i & unlockFlags) != 0;
	}

	public final void queueKey(int i) {
		unlockFlags |= 1 << i;
	}

	public final boolean hasExpansion() {
		return introSeen;
	}

	public final void setIntroSeen() {
		introSeen = true;
		saveSettings();
	}

	public final void resetSessionFlags() {
		sessionFlagsLow = 0L;
		sessionFlagsHigh = 0L;
		sessionCompletedLow = 0L;
		sessionCompletedHigh = 0L;
	}

	/**
	 * Events 0-63 use the low words and 64-127 the high words; event 70 is bit 6 of the high
	 * words. Saved and session bits both count.
	 */
	public final boolean isOwned(int i) {
		if (i < 64) {
			return ((savedFlagsLow | sessionFlagsLow) & 1L << i) != 0L;
		}
		return ((savedFlagsHigh | sessionFlagsHigh) & 1L << i - 64) != 0L;
	}

	public final void registerEvent(int i) {
		if (i < 64) {
			sessionFlagsLow |= 1L << i;
			return;
		}
		sessionFlagsHigh |= 1L << i - 64;
	}

	/**
	 * Counts the set bits of both combined words one bit at a time, so the result is 0 to 128.
	 */
	public final int getOwnedCount() {
		long low = savedFlagsLow | sessionFlagsLow;
		long high = savedFlagsHigh | sessionFlagsHigh;
		int count = 0;
		for (int bit = 0; bit != 64; bit++) {
			count = (int) ((int) (count + (low >> bit & 1L)) + (high >> bit & 1L));
		}
		return count;
	}

	public final boolean isPrimary(int i) {
		if (i < 64) {
			return ((savedCompletedLow | sessionCompletedLow) & 1L << i) != 0L;
		}
		return ((savedCompletedHigh | sessionCompletedHigh) & 1L << i - 64) != 0L;
	}

	/**
	 * Completing an event also registers it, so every completed event also counts as owned.
	 */
	public final void completeEvent(int i) {
		registerEvent(i);
		if (i < 64) {
			sessionCompletedLow |= 1L << i;
			return;
		}
		sessionCompletedHigh |= 1L << i - 64;
	}

	public final int getPrimaryCount() {
		long low = savedCompletedLow | sessionCompletedLow;
		long high = savedCompletedHigh | sessionCompletedHigh;
		int count = 0;
		for (int bit = 0; bit != 64; bit++) {
			count = (int) ((int) (count + (low >> bit & 1L)) + (high >> bit & 1L));
		}
		return count;
	}

	/**
	 * Completed events as a percentage of all events.
	 */
	public final int getProgressPercent() {
		// Integer percentage rounded down: 7 of 40 events gives 700 / 40 = 17. npc.getEventCount
		// must not be zero.
		return getPrimaryCount() * 100 / npc.getEventCount();
	}

	// tickerX is fixed point 16.16
	public final void tickLoader(int delta) {
		// Picks a random ticker text and starts it at the right edge. It then moves left by 4915
		// per millisecond in 16.16, so 100 ms moves about 7.5 px, and a new text is chosen once
		// the old one has left the screen completely.
		if (tickerTextId == -1) {
			tickerTextId = TICKER_TEXTS[randomInt(0, TICKER_TEXTS.length - 1)];
			tickerX = getWidth() << 16;
			tickerWidth = getTextWidth(tickerTextId, 0);
			return;
		}
		tickerX -= delta * 4915;
		if (tickerX < -(tickerWidth << 16)) {
			tickerTextId = -1;
		}
	}

	public final void drawScreen(Graphics graphics) {
		GfxUtil.setColor(graphics, 77);
		graphics.fillRect(0, 0, getWidth(), getHeight());
		currentScreen.paintRows(graphics, 0, 0, 0, getWidth(), getHeight());
		if (tickerTextId != -1) {
			int y = getHeight() - 20;
			drawText(tickerTextId, 0, tickerX >> 16, y, 20);
		}
	}

	public final int getPageSize() {
		return visibleLines;
	}

	public final int getMenuMode() {
		return menuMode;
	}

	/**
	 * Sets the active list, the back target and the soft keys for a menu mode. The defaults are
	 * right 4 (back) and left 16 (select). Mode 2 asks to confirm with actions 256 and 512, mode 4
	 * shows text with no left key, and mode 5 uses 32768 and 16384. The selection is reset to the
	 * top only when a menu opens from mode -1.
	 */
	public final void setMenuMode(int mode) {
		short[] list = null;
		int back = -1;
		int right = 4;
		int left = 16;
		switch (mode) {
		case 0:
			list = optionsMenu;
			break;
		case 1:
			list = settingsMenu;
			break;
		case 2:
			left = 256;
			right = 512;
			back = 0;
			currentScreen.prepareMessage(86, 85);
			break;
		case 3:
			list = infoMenu;
			break;
		case 4:
			left = 0;
			back = 3;
			break;
		case 5:
			right = 32768;
			left = 16384;
			break;
		default:
			break;
		}
		if (menuMode == -1 && list != null)
			list[2] = 0;
		activeMenuList = list;
		returnMode = back;
		menuMode = mode;
		setSoftKeys(right, left);
	}

	/**
	 * Draws the layer for the current menu mode through the screen; mode -1 and mode 5 draw
	 * nothing here.
	 */
	public final void drawDialog(Graphics graphics) {
		MenuList screen = this.currentScreen;
		switch (menuMode) {
		case -1:
			return;
		case 0:
			screen.paintRowsSimple(graphics, optionsMenu, 1);
			return;
		case 1:
			screen.paintRowsSimple(graphics, settingsMenu, 1);
			return;
		case 2:
			screen.paintTop(graphics);
			return;
		case 3:
			screen.paintRowsSimple(graphics, infoMenu, 1);
			return;
		case 4:
			screen.paintBottom(graphics);
			return;
		default:
			return;
		}
	}

	/**
	 * With a list active, select (action 16, FIRE or '5') runs the selected item and other keys
	 * move the selection. Modes 4 and 2 then take their own keys, and action 4 returns to
	 * returnMode from any mode.
	 */
	public final void handleMenuInput(int keys, int action) {
		if (activeMenuList != null) {
			if (action != 16 && (keys & 0x1020) == 0) {
				handleKey(activeMenuList, keys);
			} else {
				releaseKeys();
				clearKeyFlags(4128);

				short item = activeMenuList[5 + activeMenuList[2]];
				MenuList screen = this.currentScreen;
				switch (item) {
				case 3:
					setMenuMode(5);
					break;
				case 62:
					screen.showText(89, 62);
					setMenuMode(4);
					break;
				case 79:
					// Turning audio back on restarts the menu's looping sound on the menu screen;
					// on other screens sound 0 is played once.
					input.setEnabled(!input.isEnabled());
					if (input.isEnabled()) {
						if (getMenuScreen() != null) {
							setLoopingSound(loopingSound);
							break;
						}
						input.play(0);
					}
					break;
				case 80:
					vibrationEnabled = !vibrationEnabled;
					if (vibrationEnabled)
						playFeedback();
					saveSettings();
					break;
				case 81:
					hintsEnabled = !hintsEnabled;
					saveSettings();
					break;
				case 82:
					freeWillEnabled = !freeWillEnabled;
					saveSettings();
					break;
				case 83:
					askToSaveEnabled = !askToSaveEnabled;
					saveSettings();
					break;
				case 85:
					setMenuMode(2);
					break;
				case 90:
					screen.showText(91, 90);
					setMenuMode(4);
					break;
				default:
					break;
				}
			}
		}

		if (menuMode == 4) {
			currentScreen.handleTextKey(keys);
		} else if (menuMode == 2) {
			if (action == 256) {
				// confirmed: wipe all profiles and progress
				releaseKeys();
				clearProfiles();
				introSeen = false;
				savedFlagsLow = 0L;
				savedFlagsHigh = 0L;
				savedCompletedLow = 0L;
				savedCompletedHigh = 0L;
				saveSettings();
				resetProgress();
				saveGame();
				setMenuMode(returnMode);
				// This always runs from the menu screen; elsewhere getMenuScreen is null.
				getMenuScreen().showMenu(60);
			} else if (action == 512) {
				releaseKeys();
				setMenuMode(returnMode);
			}
		}
		if (action == 4) {
			releaseKeys();
			setMenuMode(returnMode);
		}
	}

	public final void setOverlay(int i) {
		selectedIndex = i;
	}

	public final int getPendingRow() {
		return selectedIndex;
	}

	public final Npc getHousehold() {
		return npc;
	}

	public final Bounds getGridModel() {
		return bounds;
	}

	/**
	 * Stores the game screen player's position and clears both the companion slot and the selected
	 * row to -1. The agent argument is not read, and the game screen must be current.
	 */
	public final void savePlayerPosition(Agent agent) {
		Agent location = getScreen().player;
		savedX = location.getPositionX();
		savedY = location.getPositionY();
		savedIndex = -1;
		selectedIndex = -1;
	}

	public final int getPlayerX() {
		return savedX;
	}

	public final int getPlayerY() {
		return savedY;
	}

	public final int getCompanionSlot() {
		return savedIndex;
	}

	// resource 30: rows of (byte, short) pairs followed by (id, group mask) entries
	private void loadResourceTable() {
		try {
			DataInputStream stream;
			byte rowCount;
			short[][] rows = new short[rowCount = (stream = new DataInputStream(store.openEntry(30))).readByte()][];
			for (int i = 0; i < rowCount; i++) {
				byte pairCount;
				short[] row = new short[(pairCount = stream.readByte()) << 1];
				int p = 0;
				for (int j = 0; j < pairCount; j++) {
					row[p] = (short) stream.readByte();
					row[p + 1] = stream.readShort();
					p += 2;
				}
				rows[i] = row;
			}
			byte groupCount;
			int[] groups = new int[(groupCount = stream.readByte()) << 1];
			int p = 0;
			for (int j = 0; j < groupCount; j++) {
				groups[p] = stream.readShort();
				groups[p + 1] = stream.readInt();
				p += 2;
			}
			resourceGroups = groups;
			stream.close();
			resourceTable = rows;
		} catch (IOException e) {
		}
	}

	public final short[] getLayout(int i) {
		return resourceTable[i];
	}

	/**
	 * Package-level accessors let other classes read running, app, paused and paintPending.
	 * markPaintPending sets the flag that paint clears.
	 */
	static boolean runningOf(GameCanvas canvas) {
		return canvas.running;
	}

	static MonkeyApp appOf(GameCanvas canvas) {
		return canvas.app;
	}

	static boolean pausedOf(GameCanvas canvas) {
		return canvas.paused;
	}

	static boolean paintPendingOf(GameCanvas canvas) {
		return canvas.paintPending;
	}

	static boolean markPaintPending(GameCanvas canvas) {
		canvas.paintPending = true;
		return true;
	}
}
