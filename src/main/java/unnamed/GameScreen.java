/*
 * Runs the in-game screen of a household simulation. A worker thread loads a session one step at a
 * time. After loading, each tick moves the map camera and cursor, updates the actors, advances the
 * household simulation and keeps a queue of up to three player actions in step. The field mode
 * selects what paint, handleInput and tick do, and setState changes it, clearing held keys and
 * recomputing the soft keys each time. Input is checked in layers: the edit menu first, then the
 * action menu, the side menu and a shown hint, and only then the mode itself; drawMap paints the
 * same layers in the same order. Screen changes that need a fade are stored by setSubState and
 * applied by handleInput once the canvas reports the fade done.
 */
package unnamed;

import java.util.Stack;

import javax.microedition.lcdui.Graphics;

/**
 * The class is also the Runnable for the loading thread that tick starts in mode 1, so run and
 * tick share threadState, and runInitStep advances initStep.
 */
public final class GameScreen extends MenuList implements Runnable {
	/**
	 * Scratch array shared by readPosition, readPoint and collectOptions. Each caller reads the
	 * values it needs before the next call that writes it, since many methods reuse the same ten
	 * ints.
	 */
	int[] scratchBuffer = new int[10];
	/**
	 * Values set by setState: 1 loading, 2 hand off to another screen, 3 save prompt, 4 quit, 5
	 * play, 6 placing agents, 8 info pages, 9 message, 10 to 13 job screens, 14 event prompt, 15
	 * action sequence, 17 shop.
	 */
	private int mode = 0;
	private int elapsed = 0;
	/**
	 * State that handleInput passes to setState once the fade-out started by setSubState is done;
	 * 0 means none is waiting.
	 */
	private int pendingState = 0;
	/**
	 * Passed to requestScreen when setState(2) runs; queueState and setSubStateArgs fill them
	 * first.
	 */
	private int pendingSubState = 0;
	private int pendingArg = -1;
	/**
	 * State that loading step 5 enters. enter maps the start values 98, 97 and -1 to 5 and keeps
	 * 99, which loading step 1 turns into 5.
	 */
	private int startArg;
	/**
	 * 0 normally and 2 when enter receives 99 or 98; isEditMode and several branches test for 2.
	 */
	private byte gameType;
	/**
	 * Text id that mode 15 shows on a message screen once its action sequence reaches the hold
	 * state.
	 */
	int pendingMessage;
	/**
	 * True after each setState into any mode but 5. While it is set, the action and side menus get
	 * no input and the action menu is not drawn.
	 */
	private boolean suspended;
	private int viewTop;
	private int viewWidth;
	private int viewHeight;
	private short menuRows;
	/**
	 * Height of frame 0 of sprite 119 plus that of sprite 117. It places the alerts, the notice
	 * and the actor panel above the bottom bar.
	 */
	private int bottomBarHeight;
	/**
	 * Next loading step for runInitStep, 0 to 5; enter sets it back to 0.
	 */
	private int initStep;
	private Thread worker;
	/**
	 * 0 means run a step, 1 wait, 2 stop. Both the worker thread and tick write it.
	 */
	private int threadState;
	/**
	 * Placement slot and agent id that loadNextAgent works on. findPendingSlot sets both, and a
	 * successful placement sets workId to -1.
	 */
	private int workSlot;
	private int workId;
	/**
	 * 32-entry buffers that fillColorSwap fills and that are then passed to loadStepWith,
	 * loadSprite and loadAllWith; updateSelection reuses them for its preview.
	 */
	private int[] slotX = new int[32];
	private int[] slotY = new int[32];
	/**
	 * Agents spawned outside edit mode that still wait to be placed; spawnActor raises it and
	 * loadNextAgent lowers it.
	 */
	private byte workCount;
	/**
	 * Agent id held by each of the four placement slots, -1 when the slot is free; removeActor
	 * frees a slot when its agent is removed.
	 */
	private byte[] slotTargets;
	/**
	 * Formatted money text that drawHud keeps between frames; drawnMoney is the value it was last
	 * built from.
	 */
	private Icon textBuffer = new Icon(100);
	private int drawnMoney;
	/**
	 * Set while onKey shows a hint text. The confirm key in handleInput clears it, and isBusy
	 * treats it like an open menu.
	 */
	private boolean busy;
	/**
	 * Delta of the latest play tick, stored before the actors update.
	 */
	int frameDelta;
	/**
	 * Alert icons for drawSidebar: an effect whose type has bit 0 set uses hudSpriteA, otherwise
	 * hudSpriteB.
	 */
	private Animation hudSpriteA;
	private Animation hudSpriteB;
	/**
	 * Money value on screen, eased toward the household money by tickHud so the counter rolls
	 * instead of jumping.
	 */
	private int shownMoney;
	/**
	 * Chooses what confirm does on the message screen in mode 9: 0 play, 1 queue state 98, 2 end
	 * action 81 and play, 3 leave through screen request 1.
	 */
	private int hudMode;
	/**
	 * 0 none, 1 fading out, 2 holding, 3 fading in. Across those states actionTimer runs from 0 up
	 * to 1000, from 1000 up to 1500, then from 1000 down to 0.
	 */
	private int actionState;
	/**
	 * Player action captured when the sequence starts; tickAction applies its effect at the peak
	 * of the fade.
	 */
	private int actionKind;
	private int actionTimer;
	/**
	 * Text id of the scrolling notice, -1 when none is shown; noticeAltId is an optional second
	 * text drawn after it.
	 */
	private short noticeId;
	private short noticeAltId;
	/**
	 * noticeTime grows by delta while a notice shows. noticeScroll is the 16.16 distance it has
	 * moved left, and noticeScrollLimit is the distance at which it is removed.
	 */
	private int noticeTime;
	private int noticeScroll;
	private int noticeScrollLimit;
	/**
	 * Actor under the cursor, or null; while following is true the cursor moves toward it.
	 */
	private Actor focusActor;
	/**
	 * Cursor position in 16.16 map pixels. drawCursor shifts it right by 16 and adds the map
	 * scroll to get screen pixels.
	 */
	int camX;
	int camY;
	/**
	 * Point the cursor moves to while following, and the base point that recomputeGoal turns into
	 * the camera target.
	 */
	int goalX;
	int goalY;
	/**
	 * True once the cursor has reached its goal. Opening an actor's menu or walking to a tile
	 * needs it.
	 */
	private boolean focusValid;
	/**
	 * Time the cursor has rested on its goal; drawCursor shows the actor label only for the first
	 * 1000 units.
	 */
	private int focusTime;
	private Animation cursorAnim;
	/**
	 * Set to 200 when pickNearestActor chooses an actor. Free panning waits until it has counted
	 * down, so a held key does not at once pan away from the pick.
	 */
	private int focusCooldown;
	private boolean following;
	private boolean keyLeft;
	private boolean keyRight;
	private boolean keyDown;
	private boolean keyUp;
	/**
	 * Clamped camera target that recomputeGoal writes and that moveCamera steers the map camera
	 * toward.
	 */
	int targetX;
	int targetY;
	/**
	 * Camera speed per unit of delta, in 16.16 pixels, kept between ticks so moveCamera can speed
	 * up smoothly.
	 */
	private int velX;
	private int velY;
	private int lastVelX;
	private int lastVelY;
	/**
	 * True when the last moveCamera reached the target on both axes; tickAction and the letterbox
	 * bars wait for it.
	 */
	boolean arrived;
	/**
	 * Actor the camera centers on while an action runs, set by setActionOwner and cleared by
	 * clearTarget.
	 */
	Actor moveActor;
	/**
	 * Set when setActionOwner receives null; like moveActor, it makes the cursor move along with
	 * the camera.
	 */
	private boolean noTarget;
	/**
	 * Cached arrays rebuilt by getActors and getAgents only when actorsDirty or agentsDirty is
	 * set.
	 */
	private Actor[] actorArray;
	private Agent[] agentArray;
	Agent player;
	/**
	 * Actors in spawn order; spawnActor and removeActor change it and mark the caches dirty.
	 */
	private Stack actors;
	private boolean actorsDirty;
	private boolean agentsDirty;
	private boolean actionMenuOpen;
	private boolean subListOpen;
	/**
	 * Row selected in the top-level action menu when a sub list opened, restored by back; -1 while
	 * no sub list has been opened.
	 */
	private short savedMenuRow;
	/**
	 * Menu arrays share one layout: slot 0 holds the row count, slot 2 the selected row, slot 4
	 * the visible row count, and row r sits at index r + 5. menuOptionKinds holds each row's kind
	 * at the same index, and menuOptionArgs keeps a copy of the kinds taken before grouping.
	 */
	private short[] menuOptions;
	private short[] menuOptionKinds;
	private short[] menuOptionArgs;
	/**
	 * Actor the action menu was opened on; null while the menu is closed.
	 */
	Actor chosenActor;
	private boolean editMenuOpen;
	/**
	 * Rows of the edit menu, built once in enter; runMenuAction maps its codes to closing the
	 * menu, two canvas menu modes and four confirm dialogs.
	 */
	private short[] menuDefaults;
	/**
	 * Edit menu page: 0 the row list, 1 to 4 confirm prompts, 5 the option list from setDialog.
	 */
	private int dialogMode;
	private boolean sideMenuOpen;
	/**
	 * When true, leaving the info pages goes straight back to play instead of reopening the side
	 * menu.
	 */
	private boolean exitPending;
	/**
	 * Side menu rows, rebuilt by openSideMenu each time it opens.
	 */
	private short[] hudMenuCodes;
	/**
	 * Info page shown in mode 8, 0 to 11; enter sets -1 before any page is chosen.
	 */
	private int menuIndex;
	/**
	 * Character whose preview updateSelection last loaded; the preview is reloaded only when the
	 * selection differs.
	 */
	private int lastCharacter;
	private int subIndex;
	/**
	 * Widest label widths for the relation, skill and meter rows, measured on the first draw while
	 * still 0 and reused after that.
	 */
	private int maxLabelWidth;
	private int maxStatWidth;
	private int maxMotiveWidth;
	/**
	 * Recipe whose ingredients page 10 lists; pendingSlot keeps the page 6 row that page 10
	 * returns to.
	 */
	private int selectedSlot;
	private int pendingSlot;
	/**
	 * Job shown in modes 10 and 12, -1 for none; selectedLevel is its level.
	 */
	private int selectedJob;
	protected int selectedLevel;
	/**
	 * Value returned by advanceStep in setState(11), shown as money on that screen.
	 */
	private int sideValue;
	/**
	 * Once set, mode 13 offers only the close key.
	 */
	private boolean dialogDone;
	/**
	 * One-shot requests that the play tick turns into a message screen or into the event prompt of
	 * mode 14.
	 */
	boolean alertPending;
	boolean promptPending;
	/**
	 * Four animations drawn 16 pixels apart on the bottom bar and restarted by tickHud.
	 */
	Animation[] motiveAnims;
	/**
	 * Counts listed by drawCostRow for indexes 0 to 4. When eventTotal is above 0, the end of
	 * action 78 opens page 11.
	 */
	int[] eventCounts;
	int eventTotal;
	/**
	 * Time since the last round in tickNpcs, or since the last visitor in edit mode.
	 */
	private int npcTimer;
	/**
	 * Time since the player last picked an action; once it passes 20000, free will can hand the
	 * player wants.
	 */
	private int idleTime;
	/**
	 * Action queue of up to three entries. Entry 0 mirrors what the player is doing, and later
	 * entries wait until the player is idle.
	 */
	private int queueSize;
	private int[] queueActions;
	private Actor[] queueActors;
	private int[] queueExtraA;
	private int[] queueExtraB;
	Npc household;
	/** Offset of a page slide; style-2 frames show their page arrows only at 0, and no page slides. */
	int slideOffset;
	Bounds cityMap;
	/**
	 * Eased copy of the household dominant value, drawn by drawDominantBar.
	 */
	private int shownDominant;
	/**
	 * Extra simulation time, run in one tick as pendingTime × 1000 and then cleared; enter sets 30
	 * for start value 97.
	 */
	private int pendingTime;
	private Animation hudSpriteD;
	/**
	 * Shop sub mode: 0 the item list, 1 leaves to play.
	 */
	private int subMode;
	int contextLot;
	/**
	 * Count to buy when positive or to sell when negative for the selected shop item;
	 * setMoneyDelta keeps it in range.
	 */
	int moneyDelta;
	/**
	 * Rows and text labels of the option list that setDialog(5) builds.
	 */
	private short[] dialogOptions;
	private Icon[] dialogLabels;

	public GameScreen(GameCanvas game) {
		super(game);
	}

	public final boolean isIdle() {
		return this.gameType == 0;
	}

	public final boolean isEditMode() {
		return this.gameType == 2;
	}

	/**
	 * Worker loop for loading: threadState 0 means run one init step now, 1 means a step is done
	 * and the thread waits for the next tick, 2 ends the thread. tick sets it back to 0 once
	 * per tick while mode is 1.
	 */
	public final void run() {
		while (this.threadState != 2) {
			if (this.threadState != 0) {
				try {
					// The wait ends after 1000 ms at most, so the loop rechecks threadState at
					// least about once a second.
					synchronized (this) {
						wait(1000L);
					}
				} catch (InterruptedException exception) {
				}
			} else {
				// Writing 1 before the step keeps any reset that tick makes during a long step, so
				// the next step starts right after this one.
				this.threadState = 1;
				runInitStep(super.host);
			}
		}
	}

	// One loading step per call; the worker thread waits until the next tick resets threadState.
	private void runInitStep(GameCanvas canvas) {
		// Steps run in order 0 to 5, and each step moves initStep on only when its work is done.
		// Step 2 can repeat until loadStep returns true, and step 5 leaves the thread.
		switch (this.initStep) {
			case 0:
				this.actors = new Stack();
				// initBuffers runs again here, so placement slots and workCount start empty for
				// this load, and the new Stack replaces the list emptied in enter.
				initBuffers();
				Npc household = canvas.getHousehold();
				this.household = household;
				this.cityMap = canvas.getGridModel();
				household.reset();
				this.npcTimer = 0;
				initQueue();
				this.cursorAnim = new Animation();
				this.cursorAnim.setSprite(100, 20);
				this.hudSpriteA = new Animation();
				this.hudSpriteA.setSprite(131, 20);
				this.hudSpriteB = new Animation();
				this.hudSpriteB.setSprite(130, 20);
				this.hudSpriteD = new Animation();
				this.hudSpriteD.setSprite(114, 20);
				this.motiveAnims = new Animation[4];
				for (int i = 0; i < 4; i++) {
					this.motiveAnims[i] = new Animation();
				}
				// The HUD values start equal to the household values, so the money counter and the
				// dominant bar do not ease in from stale values.
				this.shownMoney = household.getMoney();
				this.shownDominant = household.getDominantValue();
				this.noticeId = -1;
				this.noticeAltId = -1;
				this.initStep++;
				break;

			case 1:
				Bounds cityMap = this.cityMap;
				cityMap.setViewArea(this.viewTop, this.viewWidth, this.viewHeight);
				this.actorsDirty = true;
				this.agentsDirty = true;
				// Example: enter(99) keeps startArg 99, so here it becomes 5 and setReady gets
				// true; enter(98) already set startArg to 5, so setReady gets false.
				if (isEditMode()) {
					boolean ready = false;
					if (this.startArg == 99) {
						this.startArg = 5;
						ready = true;
					}
					this.cityMap.setReady(ready);
					// On the town map the player's sim gets flag 1, so the cursor can pick it.
					this.player.markDone();
				} else {
					this.cityMap.loadFrame(canvas.getPendingRow());
				}
				// player must have been set by a spawnActor call for kind 0 before this step reads
				// its position.
				Actor playerActor = this.player;
				int tileX = playerActor.getPositionX();
				int tileY = playerActor.getPositionY();
				this.goalX = cityMap.toScreenX(tileX, tileY);
				this.goalY = cityMap.toScreenY(tileX, tileY);
				this.camX = this.goalX;
				this.camY = this.goalY;
				// clearTarget empties moveActor, so recomputeGoal centers on goalX and goalY.
				// Writing its result straight into the map camera starts the view on the player
				// with no pan.
				clearTarget();
				recomputeGoal();
				cityMap.setCameraX(this.targetX);
				cityMap.setCameraY(this.targetY);
				this.initStep++;
				canvas.restartLoading();
				break;

			case 2:
				// This is the wait before the next step: 24 normally, 40 in edit mode.
				// canvas.loadStep decides what the unit is.
				int delay = 24;
				if (isEditMode()) {
					delay = 40;
				}
				if (canvas.loadStep(delay)) {
					this.initStep++;
				}
				break;

			case 3:
				DataArchive dataArchive = canvas.getArchive();
				Bounds map = this.cityMap;
				if (isEditMode()) {
					// In edit mode sprites 15 and 13 are loaded once for each colour table 1 to 4,
					// into slots 0 to 3, each over the base table 0.
					int[] baseColors = map.getColorTable(0);
					int[] colors1 = map.getColorTable(1);
					GfxUtil.loadSprite(dataArchive, 15, baseColors, colors1, 0);
					GfxUtil.loadSprite(dataArchive, 13, baseColors, colors1, 0);
					int[] colors2 = map.getColorTable(2);
					GfxUtil.loadSprite(dataArchive, 15, baseColors, colors2, 1);
					GfxUtil.loadSprite(dataArchive, 13, baseColors, colors2, 1);
					int[] colors3 = map.getColorTable(3);
					GfxUtil.loadSprite(dataArchive, 15, baseColors, colors3, 2);
					GfxUtil.loadSprite(dataArchive, 13, baseColors, colors3, 2);
					int[] colors4 = map.getColorTable(4);
					GfxUtil.loadSprite(dataArchive, 15, baseColors, colors4, 3);
					GfxUtil.loadSprite(dataArchive, 13, baseColors, colors4, 3);
					this.initStep++;
				} else {
					// Outside edit mode, every agent queued by spawnActor is placed here in one go
					// during loading, and not one per tick as in state 6.
					findPendingSlot();
					// loadNextAgent lowers workCount only when tryMove succeeds, so this loop keeps
					// going until every queued agent has been placed.
					while (this.workCount > 0) {
						loadNextAgent();
					}
					this.initStep++;
				}
				break;

			case 4:
				canvas.setLoopingSound(-1);
				this.initStep++;
				break;

			case 5:
				// setState leaves mode 1, so tick stops resetting threadState. Writing 2 ends the
				// run loop after this step returns, and initStep stays at 5.
				setState(this.startArg);
				if (isEditMode()) {
					onKey((byte) 1);
				} else {
					onKey((byte) 0);
				}
				this.threadState = 2;
				canvas.setFadeSpeed(197379);
				canvas.startFadeIn();
				break;
		}
	}

	/**
	 * slotTargets is only allocated outside edit mode. Code that indexes it, such as findPendingSlot
	 * and findEmptySlot, must not run in edit mode.
	 */
	private void initBuffers() {
		if (!isEditMode()) {
			this.slotTargets = new byte[4];
			GameCanvas.fill(this.slotTargets, -1);
		}
		// workCount is cleared in both modes, while slotTargets is only built outside edit mode.
		this.workCount = 0;
	}

	/**
	 * Finds the first slot that is waiting for an agent which has not yet been placed (getSlotIndex
	 * is -1). It stores that slot in workSlot and workId and loads its screen position into slotX
	 * and slotY. If no slot qualifies, workSlot and workId keep their old values.
	 */
	private void findPendingSlot() {
		// Slots are scanned from 0, so the lowest waiting slot is taken first.
		for (int i = 0; i < 4; i++) {
			byte target;
			if ((target = this.slotTargets[i]) != -1 && findAgent(target).getPaletteSlot() == -1) {
				this.workSlot = i;
				this.workId = target;
				this.cityMap.fillColorSwap(target, this.slotX, this.slotY);
				super.host.restartLoading();
				return;
			}
		}
	}

	/**
	 * Index of the first free slot, or -1 when all four hold agents; tickNpcs checks it before it
	 * spawns an agent.
	 */
	final int findEmptySlot() {
		return GameCanvas.indexOf(-1, this.slotTargets);
	}

	/**
	 * Tries to move the current work item into place. When that succeeds, it draws the agent's tile
	 * row, marks the agent finished, lowers workCount and moves on to the next free slot. When
	 * tryMove fails, nothing changes and the next call tries again.
	 */
	private void loadNextAgent() {
		GameCanvas canvas = super.host;
		Npc household = this.household;
		int slot = this.workSlot;
		int id = this.workId;
		// The move limit is 512 when counter 0 of this agent is zero and 256 otherwise. removeActor
		// uses the same rule for its timer value.
		int moveLimit = household.getCounter(id, 0) == 0 ? 512 : 256;
		canvas.rollChance();
		// The placement slot is also passed as the target index, and the same buffers slotX and
		// slotY feed both the move and the sprite load.
		if (canvas.loadStepWith(moveLimit, this.slotX, this.slotY, slot)) {
			int animId;
			household = this.household;
			int group = household.getCounter(id, 2);
			if (household.getCounter(id, 0) == 0) {
				// Counter 2 of the agent picks one of four ids, and counter 0 picks the set. For
				// example, counter 0 zero with counter 2 equal to 1 gives 44; counter 2 of 3 or
				// more gives 46, or 39 in the other set.
				animId = (group == 0) ? 43 : ((group == 1) ? 44 : ((group == 2) ? 45 : 46));
			} else {
				animId = (group == 0) ? 36 : ((group == 1) ? 37 : ((group == 2) ? 38 : 39));
			}
			GfxUtil.loadSprite(canvas.getArchive(), animId, this.slotX, this.slotY, slot);
			findAgent(id).setPaletteSlot(slot);
			// workId -1 means no work item is set until findPendingSlot picks the next one.
			this.workId = -1;
			// slot + 1 is only a default; findPendingSlot scans from slot 0 again and overwrites
			// workSlot when any slot still waits.
			this.workSlot = slot + 1;
			this.workCount--;
			// Agent id 0 gets an extra effect once it has been placed.
			if (id == 0) {
				// Agent 0 also gets effect 4096 or 8192, chosen by the same counter 0 test, loaded
				// at index 0.
				int effectId = (this.household.getCounter(0, 0) == 0) ? 4096 : 8192;
				canvas.loadAllWith(effectId, this.slotX, this.slotY, 0);
			}
			if (this.workCount > 0) {
				findPendingSlot();
			}
		}
	}

	public final void enter(int startArg) {
		final GameCanvas host;
		// enter resets every per-session field, and loading then runs from step 0 on the worker
		// thread that the next tick starts.
		Npc household = (host = super.host).getHousehold();
		household.reset();
		this.mode = 0;
		this.elapsed = 0;
		this.pendingState = 0;
		this.pendingSubState = 0;
		this.pendingArg = -1;
		this.suspended = false;
		this.bottomBarHeight = GfxUtil.getFrameHeight(119, 0) + GfxUtil.getFrameHeight(117, 0);
		this.viewTop = 10;
		this.viewWidth = host.getWidth();
		// The map view is the screen height minus 9, minus the top band of viewTop (10), minus the
		// bottom bar, plus 5. For example, a 208 pixel screen with a 30 pixel bottom bar gives 208
		// - 9 - 10 - 30 + 5 = 164.
		this.viewHeight = host.getHeight() - 9 - this.viewTop - this.bottomBarHeight + 5;
		// menuRows is the number of menu rows that fit, at 26 pixels each. For a 164 pixel view
		// that is 6. It is written into slot 4 of every menu array.
		this.menuRows = (short) (this.viewHeight / 26);
		// Clearing worker makes the first mode 1 tick start a fresh thread for this load.
		this.worker = null;
		this.threadState = 0;
		this.initBuffers();
		this.busy = false;
		this.frameDelta = 0;
		this.shownMoney = household.getMoney();
		this.hudMode = 0;
		this.actionState = 0;
		this.noticeId = -1;
		this.noticeAltId = -1;
		this.focusActor = null;
		this.following = false;
		this.keyLeft = false;
		this.keyRight = false;
		this.keyDown = false;
		this.keyUp = false;
		this.targetX = 0;
		this.targetY = 0;
		this.velX = 0;
		this.velY = 0;
		this.lastVelX = 0;
		this.lastVelY = 0;
		this.arrived = false;
		this.moveActor = null;
		this.noTarget = false;
		this.actorArray = null;
		this.agentArray = null;
		this.player = null;
		// The stack, menu arrays and animations survive between calls to enter; they are emptied
		// or reused rather than allocated again.
		if (this.actors == null) {
			this.actors = new Stack();
		}
		this.actors.removeAllElements();
		this.actorsDirty = true;
		this.agentsDirty = true;
		this.actionMenuOpen = false;
		this.subListOpen = false;
		this.savedMenuRow = 0;
		if (this.menuOptions == null) {
			// 55 entries leave room for 50 rows after the five header slots.
			this.menuOptions = new short[55];
			this.menuOptionKinds = new short[55];
			this.menuOptionArgs = new short[55];
		}
		this.chosenActor = null;
		this.editMenuOpen = false;
		if (this.menuDefaults == null) {
			// Built once, with title 66 and the canvas page size; runMenuAction handles each of
			// its seven codes.
			final short[] defaults = new short[15];
			GameCanvas.initMenuLines(defaults, 66, host.getPageSize());
			GameCanvas.appendCode(defaults, 67);
			GameCanvas.appendCode(defaults, 60);
			GameCanvas.appendCode(defaults, 61);
			GameCanvas.appendCode(defaults, 70);
			GameCanvas.appendCode(defaults, 72);
			GameCanvas.appendCode(defaults, 74);
			GameCanvas.appendCode(defaults, 76);
			this.menuDefaults = defaults;
		}
		this.dialogMode = 0;
		this.sideMenuOpen = false;
		this.exitPending = false;
		if (this.hudMenuCodes == null) {
			this.hudMenuCodes = new short[20];
		}
		this.menuIndex = -1;
		this.lastCharacter = 0;
		this.subIndex = 0;
		this.selectedSlot = 0;
		this.pendingSlot = 0;
		this.selectedJob = 0;
		this.selectedLevel = 0;
		this.sideValue = 0;
		this.dialogDone = false;
		this.alertPending = false;
		this.promptPending = false;
		this.npcTimer = 0;
		this.idleTime = 0;
		this.initQueue();
		this.household = household;
		this.cityMap = host.getGridModel();
		this.shownDominant = household.getDominantValue();
		this.pendingTime = 0;
		this.subMode = 0;
		// The animations are created on the first call only, and each call resets their sprites.
		if (this.hudSpriteA == null) {
			this.hudSpriteA = new Animation();
			this.hudSpriteB = new Animation();
			this.cursorAnim = new Animation();
			this.motiveAnims = new Animation[4];
			for (int i = 0; i < 4; ++i) {
				this.motiveAnims[i] = new Animation();
			}
			this.hudSpriteD = new Animation();
		}
		this.hudSpriteA.setSprite(131, 20);
		this.hudSpriteB.setSprite(130, 20);
		this.cursorAnim.setSprite(100, 20);
		this.hudSpriteD.setSprite(114, 20);
		// cacheMetrics must run before setState(1). setState resets the canvas buffers and the soft
		// keys for the loading screen.
		this.cacheMetrics();
		this.setState(1);
		// Examples: 99 gives edit mode and keeps 99 for loading step 1; 98 gives edit mode with
		// start state 5; 97 gives state 5 plus 30 of pending time; -1 gives 5; any other value is
		// used as it is.
		this.gameType = 0;
		if (startArg == 99) {
			this.gameType = 2;
		} else if (startArg == 98) {
			this.gameType = 2;
			startArg = 5;
		} else if (startArg == 97) {
			this.pendingTime = 30;
			startArg = 5;
		} else if (startArg == -1) {
			startArg = 5;
		}
		this.startArg = startArg;
		// Loading starts over from step 0. The worker thread is started by tick on the next
		// tick while mode is 1.
		this.initStep = 0;
		this.exitPending = false;
	}

	public final void onPause() {
		if (this.mode == 5 && !this.editMenuOpen && !this.busy) {
			this.beginEdit();
		}
	}

	public final void onExit() {
		this.cityMap.releaseBoards();
		// The values passed to unloadGroups here are not explained in this class.
		super.host.unloadGroups(2013688824, -1);
	}

	public final void paint(Graphics graphics) {
		GameCanvas host = super.host;
		// Each mode paints the map, the canvas layer and its own text region in a fixed order; the
		// HUD money counter from drawHud is painted last where a mode shows it.
		switch (this.mode) {
		case 1:
			host.drawScreen(graphics);
			return;

		case 3:
		case 9:
			this.drawMap(graphics);
			host.draw(graphics);
			this.paintTop(graphics);
			this.drawHud(graphics);
			return;

		case 5:
		case 15:
			this.drawMap(graphics);
			this.drawHud(graphics);
			return;

		// Mode 6 paints nothing while agents are placed one per tick.
		case 6:
			return;

		case 8:
			switch (this.menuIndex) {
			case 0:
				this.paintRegion(graphics, 15);
				break;
			case 1:
				this.drawMenuPanel(graphics, false);
				break;
			case 2:
				this.paintRegion(graphics, 18);
				break;
			case 3:
				this.paintRegion(graphics, 11);
				break;
			// Region text is filled by slot: a value is built by pushing parts after createIcon,
			// stored under a negative id with bindIcon, and that id is passed to setIconSlot in
			// place of a text id.
			case 4: {
				final Npc household = this.household;
				this.setIconSlot(1, household.getDominantLabel());
				final int dayIndex = household.getDayIndex();
				final Icon dayIcon = host.createIcon();
				host.pushValue(dayIndex);
				host.bindIcon(-9, dayIcon);
				this.setIconSlot(2, -9);
				final Icon stressIcon = host.createIcon();
				host.pushMoney(household.getStress());
				host.bindIcon(-8, stressIcon);
				this.setIconSlot(3, -8);
				this.paintRegion(graphics, 10);
				break;
			}
			case 5: {
				final Icon nameIcon = host.getPlayerName();
				host.bindIcon(-9, nameIcon);
				this.setIconSlot(1, -9);
				this.setIconSlot(2, this.household.getActivityId(this.household.getPhase()));
				this.paintRegion(graphics, 17);
				break;
			}
			case 6:
				this.paintRegion(graphics, 12);
				break;
			// Page 9 fills the screen with colour 77, draws caption 102 and fills the selected
			// character's name, home lot tile and current job name.
			case 9: {
				final Npc household = this.household;
				final Bounds cityMap = this.cityMap;
				final int sim = this.selectedCharacter();
				GfxUtil.setColor(graphics, 77);
				graphics.fillRect(0, 0, host.getWidth(), host.getHeight());
				this.paintCaption(graphics, 2, host.getWidth() - 4, 102);
				this.setIconSlot(1, household.getCharacterName(sim));
				this.setIconSlot(2, cityMap.getTileId(cityMap.getLotKind(household.getCharacterGroup(sim))));
				this.setIconSlot(3, household.getJobName(household.getCurrentId(sim)));
				this.paintRegionOffset(graphics, 16, 14);
				break;
			}
			case 10: {
				final Bounds cityMap = this.cityMap;
				GfxUtil.setColor(graphics, 77);
				graphics.fillRect(0, 0, host.getWidth(), host.getHeight());
				this.paintCaption(graphics, 2, host.getWidth() - 4, 108);
				this.setIconSlot(1, cityMap.getItemLabel(cityMap.getRecipeResult(this.selectedSlot)));
				this.paintRegionOffset(graphics, 14, 14);
				break;
			}
			// Page 11 paints region 13, which lists eventCounts through drawCostRow.
			case 11:
				this.paintRegion(graphics, 13);
				break;
			default:
				break;
			}
			this.drawHud(graphics);
			return;

		case 10:
			if (this.selectedJob != -1) {
				this.drawMenuPanel(graphics, true);
			} else {
				this.drawMap(graphics);
				host.draw(graphics);
				this.paintTop(graphics);
			}
			this.drawHud(graphics);
			return;

		// Mode 11 shows texts 528 and 473 with sideValue formatted as money in slot 3.
		case 11: {
			this.setIconSlot(1, 528);
			this.setIconSlot(2, 473);
			final Icon icon = host.createIcon();
			host.pushMoney(this.sideValue);
			host.bindIcon(-9, icon);
			this.setIconSlot(3, -9);
			this.drawMap(graphics);
			host.draw(graphics);
			this.paintRegion(graphics, 21);
			break;
		}

		// params holds metric A, required A, metric B and required B, with -1 for an unused
		// metric. Each metric shows as its current value, text 27, then the required value. The
		// region grows to 21 with metric A and to 22 whenever metric B is present.
		case 12: {
			final Npc household = this.household;
			this.drawMap(graphics);
			host.draw(graphics);
			final int job = this.selectedJob;
			byte[] params = household.getStepParams(job, this.selectedLevel);
			byte metricA = params[0];
			byte requiredA = params[1];
			byte metricB = params[2];
			byte requiredB = params[3];
			this.setIconSlot(1, household.getCharacterName(household.getJobCharacter(job)));
			int regionId = 1;
			if (metricA != -1) {
				regionId = 21;
				this.setIconSlot(2, Npc.messageFor(metricA));
				final Icon firstIcon = host.createIcon();
				host.pushValue(household.getMetric(metricA));
				host.pushLabel(27);
				host.pushValue(requiredA);
				host.bindIcon(-9, firstIcon);
				this.setIconSlot(3, -9);
			}
			if (metricB != -1) {
				regionId = 22;
				this.setIconSlot(4, Npc.messageFor(metricB));
				final Icon secondIcon = host.createIcon();
				host.pushValue(household.getMetric(metricB));
				host.pushLabel(27);
				host.pushValue(requiredB);
				host.bindIcon(-8, secondIcon);
				this.setIconSlot(5, -8);
			}
			this.paintRegion(graphics, regionId);
			break;
		}

		case 13:
			this.drawMap(graphics);
			host.draw(graphics);
			this.paintTop(graphics);
			break;

		case 14:
			this.drawMap(graphics);
			host.draw(graphics);
			this.paintRegion(graphics, 24);
			break;

		// Shop page: slots show the lot tile, buy price, sell price, owned over capacity, the
		// pending count and the total. A price of 0 or less shows text 536 instead. Example:
		// moneyDelta -2 with a sell price of 15 gives a total of 30.
		case 17:
			switch (this.subMode) {
			case 0: {
				Bounds cityMap = this.cityMap;
				Npc household = this.household;
				int item = cityMap.getShopItem(this.getFocusIndex());
				this.setIconSlot(1, this.cityMap.getTileId(this.contextLot));
				final int buyPrice;
				if ((buyPrice = cityMap.getBuyPrice(item)) > 0) {
					final Icon buyIcon = host.createIcon();
					host.pushMoney(buyPrice);
					host.bindIcon(-9, buyIcon);
					this.setIconSlot(2, -9);
				} else {
					this.setIconSlot(2, 536);
				}
				final int sellPrice;
				if ((sellPrice = cityMap.getSellPrice(item)) > 0) {
					final Icon sellIcon = host.createIcon();
					host.pushMoney(sellPrice);
					host.bindIcon(-8, sellIcon);
					this.setIconSlot(3, -8);
				} else {
					this.setIconSlot(3, 536);
				}
				int total;
				if (this.moneyDelta >= 0) {
					total = this.moneyDelta * buyPrice;
				} else {
					total = -this.moneyDelta * sellPrice;
				}
				final Icon ownedIcon = host.createIcon();
				host.pushValue(household.getOwnedCount(item));
				host.pushLabel(27);
				host.pushValue(cityMap.getCapacity(item));
				host.bindIcon(-7, ownedIcon);
				this.setIconSlot(4, -7);
				final Icon deltaIcon = host.createIcon();
				host.pushValue(this.moneyDelta);
				host.bindIcon(-6, deltaIcon);
				this.setIconSlot(5, -6);
				final Icon totalIcon = host.createIcon();
				host.pushMoney(total);
				host.bindIcon(-5, totalIcon);
				this.setIconSlot(6, -5);
				this.paintRegion(graphics, 23);
				this.drawHud(graphics);
				return;
			}
			default:
				this.drawHud(graphics);
				return;
			}

		default:
			return;
		}
		this.drawHud(graphics);
	}

	/**
	 * Draws the money counter last. The counter text is rebuilt only when shownMoney changes, and
	 * drawnMoney holds the value that was drawn last time.
	 */
	private void drawHud(final Graphics graphics) {
		final GameCanvas host = super.host;
		host.drawOverlay(graphics);
		final int[] offset = this.scratchBuffer;
		// The HUD sprite is anchored at the bottom center of the screen; readPoint returns the
		// text anchor inside frame 0, which is added to that point.
		final int width = host.getWidth() >> 1;
		final int height = host.getHeight();
		GfxUtil.drawSpriteAt(graphics, 129, 0, width, height);
		GfxUtil.readPoint(offset, 129, 0, 0);
		final int textX = width + offset[0];
		final int textY = height + offset[1];
		// This caches the formatted text. setBuilder sends the pushMoney output into textBuffer.
		if (this.shownMoney != this.drawnMoney) {
			this.textBuffer.setLength(0);
			host.setBuilder(this.textBuffer);
			host.pushMoney(this.shownMoney);
			this.drawnMoney = this.shownMoney;
		}
		host.drawIcon(this.textBuffer, 1, textX, textY, 24);
	}

	private void drawMap(final Graphics graphics) {
		// Tiles come first and every overlay after them, so later calls cover the map.
		this.cityMap.drawTiles(graphics);
		final GameCanvas host = super.host;
		final Npc household = this.household;
		final int[] offset = this.scratchBuffer;
		// rightEdge is the right edge of the view. The status panel and sprite 123 are anchored to it.
		final int rightEdge = 0 + this.viewWidth;

		// The top band is made of four strips: 3, 3, 3 and 1 pixels high, 10 pixels in total. This
		// matches viewTop.
		GfxUtil.setColor(graphics, 6);
		graphics.fillRect(0, 0, this.viewWidth, 3);
		GfxUtil.setColor(graphics, 7);
		graphics.fillRect(0, 3, this.viewWidth, 3);
		GfxUtil.setColor(graphics, 42);
		graphics.fillRect(0, 6, this.viewWidth, 3);
		GfxUtil.setColor(graphics, 0);
		graphics.fillRect(0, 9, this.viewWidth, 1);

		final int sizeA = GfxUtil.getFrameWidth(2, 0);
		final int sizeB = GfxUtil.getFrameWidth(3, 0);
		// Icons start half a small frame in from the edge and advance by their frame width plus 2.
		// Example: sizeA 20 and sizeB 16 put the icons at x 13, 35 and 53.
		final int queueX = 5 + (sizeB >> 1);
		final int queueY = 1 + (sizeB >> 1);

		// queued actions are drawn as a row of icons, the current one first
		int iconX = queueX;
		final int count = this.queueSize;
		final int[] args = this.queueActions;
		final Actor[] queued = this.queueActors;
		for (int k = 0; k < count; k++) {
			final int arg = args[k];
			final Actor actor = queued[k];
			final int frameSprite = (k == 0) ? 2 : 3;
			final int spriteSize = (k == 0) ? sizeA : sizeB;
			// Action 51, a walk to a tile, shows sprite 1. Other entries show their actor's tile
			// icon, or sprite 41 when the entry has no actor.
			final int iconSprite = (arg == 51) ? 1
					: ((actor != null) ? this.cityMap.getTileIcon(actor.getKind())
							: 41);
			GfxUtil.drawSpriteAt(graphics, frameSprite, 0, iconX, queueY);
			GfxUtil.drawSpriteAt(graphics, iconSprite, 0, iconX, queueY);
			iconX += spriteSize + 2;
		}

		final int minute = household.getMinuteOfDay();
		final Icon timeIcon = host.createIcon();
		host.pushTimeOfDay(minute);
		// Sprite 123 hangs from the right edge at y 10; its point 0 anchors the time of day and
		// point 1 the day name.
		GfxUtil.drawSpriteAt(graphics, 123, 0, rightEdge, 10);
		GfxUtil.readPoint(offset, 123, 0, 0);
		final int timeX = rightEdge + offset[0];
		final int timeY = 10 + offset[1];
		GfxUtil.readPoint(offset, 123, 0, 1);
		final int dayX = rightEdge + offset[0];
		final int dayY = 10 + offset[1];
		host.drawIcon(timeIcon, 1, timeX + 1, timeY + 1, 24);
		host.drawText(Npc.messageIds[household.getDayOfWeek()], 1, dayX + 1, dayY + 1, 20);
		if (this.inActionSequence()) {
			if (this.arrived) {
				// Letterbox bars close in from top and bottom. Example: viewHeight 164 with
				// actionTimer 500 gives 500 × 164 / 1000 = 82, halved to 41, plus 1 = 42 pixels
				// per bar. At 1000 each bar is 83 pixels, which covers the view.
				final int fade = Math.min(this.actionTimer, 1000);
				final int barHeight = (fade * this.viewHeight / 1000 >> 1) + 1;
				graphics.setColor(0);
				graphics.fillRect(0, this.viewTop, this.viewWidth, barHeight);
				graphics.fillRect(0, this.viewTop + this.viewHeight - barHeight,
						this.viewWidth, barHeight);
			}
		}
		// The layers match handleInput: edit menu, then an action menu that is not suspended, then
		// a hint, and otherwise the cursor with an optional side menu.
		if (this.editMenuOpen) {
			this.drawCursor(graphics);
			this.drawActorPanel(graphics);
			this.drawSidebar(graphics);
			this.drawDominantBar(graphics);
			host.draw(graphics);
			if (host.getMenuMode() != -1) {
				host.drawDialog(graphics);
			} else {
				// A canvas menu mode other than -1 covers the dialog pages; page 0 lists
				// menuDefaults, pages 1 to 4 show the prepared prompt, page 5 the option list.
				switch (this.dialogMode) {
				case 0:
					this.paintRowsSimple(graphics, this.menuDefaults, 1);
					break;
				case 2:
				case 3:
				case 1:
				case 4:
					this.paintTop(graphics);
					break;
				case 5:
					this.paintRowsWith(graphics, this.dialogOptions, 0,
							this.dialogLabels);
					break;
				}
			}
		} else if (!this.suspended && this.actionMenuOpen) {
			this.drawActorPanel(graphics);
			this.drawSidebar(graphics);
			this.drawDominantBar(graphics);
			// Agents get row layout 2 and other actors layout 4 in the action menu.
			int rowLayout;
			if (this.chosenActor != null
					&& this.chosenActor.hasFlag(16384)) {
				rowLayout = 2;
			} else {
				rowLayout = 4;
			}
			this.paintRowsSimple(graphics, this.menuOptions, rowLayout);
		} else if (this.busy) {
			this.drawActorPanel(graphics);
			this.drawSidebar(graphics);
			this.drawDominantBar(graphics);
			super.host.draw(graphics);
			this.paintBottom(graphics);
		} else {
			this.drawCursor(graphics);
			this.drawActorPanel(graphics);
			this.drawSidebar(graphics);
			this.drawDominantBar(graphics);
			if (!this.suspended && this.sideMenuOpen) {
				super.host.draw(graphics);
				this.paintRowsSimple(graphics, this.hudMenuCodes, 1);
			}
		}
	}

	/**
	 * Runs the base key test. Outside edit mode, it then plays the key click (sound 0, once) when
	 * this screen uses the key.
	 */
	public final boolean keyPressed(int rising, int held, int match, int heldMatch) {
		if (super.keyPressed(rising, held, match, heldMatch)) {
			if (!this.isEditMode()) {
				final Input sound = super.host.getInput();
				// The click plays once per press, and only for keys that the base keyPressed
				// accepted.
				sound.setLoopCount(1);
				// For the key group that handleInput uses to pick the selected row, the click
				// plays only while the edit, action or side menu is open.
				if ((match & 0x1020) != 0x0) {
					if (this.editMenuOpen || this.actionMenuOpen
							|| this.sideMenuOpen) {
						sound.play(0);
					}
				} else if ((held & 0x7D1B) != 0x0) {
					sound.play(0);
				} else {
					// This group is consumed only when no list of options is showing, or a sub
					// list (subListOpen) is showing.
					if ((held & 0x82E4) != 0x0 || (match & 0x80000) != 0x0) {
						if (this.sideMenuOpen || (!this.actionMenuOpen)
								|| this.subListOpen) {
							sound.play(0);
						}
					} else {
						// This group clicks only while some list row is focused, since
						// getFocusIndex is -1 when none is.
						if ((match & 0x6104) != 0x0 && this.getFocusIndex() != -1) {
							sound.play(0);
						} else if ((match & 0x18050) != 0x0) {
							sound.play(0);
						}
					}
				}
			}
			return true;
		}
		return false;
	}

	public final void handleInput(int keys, int action) {
		// No input is handled while loading.
		if (this.mode == 1) {
			return;
		}
		// During an action sequence only the hold state, 2, takes keys, unless the edit menu is
		// open.
		if (this.inActionSequence() && this.actionState != 2 && !this.editMenuOpen) {
			return;
		}
		final GameCanvas host = super.host;
		// A pending state is applied once the fade-out started by setSubState has finished. It is
		// then cleared so it runs only once.
		if (host.isFadeDone() && this.pendingState != 0) {
			this.setState(this.pendingState);
			host.startFadeIn();
			this.pendingState = 0;
			return;
		}
		if (host.isFading()) {
			return;
		}
		// The edit menu takes all input while open; an active canvas menu mode gets the keys
		// before the dialog pages do.
		if (this.editMenuOpen) {
			if (host.getMenuMode() != -1) {
				host.handleMenuInput(keys, action);
				return;
			}

			switch (this.dialogMode) {
			case 0:
				if (this.keyPressed(keys, action, 0, 4)) {
					this.endEdit();
				} else if (this.keyPressed(keys, action, 0x1020, 0x10)) {
					// The selected row of menuDefaults sits at 5 plus slot 2.
					final int index = 5 + this.menuDefaults[2];
					this.runMenuAction(this.menuDefaults[index]);
				} else {
					host.handleKey(this.menuDefaults, keys);
				}
				return;

			// Confirm on pages 2 and 3 saves first. Pages 1 and 3 then leave through screen
			// request 1, and page 2 only closes the edit menu. Cancel returns to page 0.
			case 1:
			case 2:
			case 3:
				if (this.keyPressed(keys, action, 0x1020, 0x100)) {
					if (this.dialogMode != 1) {
						host.saveGame();
						host.collectGarbage();
					}
					if (this.dialogMode != 2) {
						this.setSubStateArgs(1, -1);
					} else {
						this.endEdit();
					}
				} else if (this.keyPressed(keys, action, 0, 0x204)) {
					this.setDialog(0);
				}
				return;

			case 4:
				// Confirm on page 4 saves, then fades out to state 4, which quits.
				if (this.keyPressed(keys, action, 0x1020, 0x100)) {
					host.saveGame();
					host.collectGarbage();
					this.setSubState(4);
				} else if (this.keyPressed(keys, action, 0, 0x204)) {
					this.setDialog(0);
				}
				return;

			case 5:
				host.handleKey(this.dialogOptions, keys);
				Npc household = this.household;
				// In the option dialog, slot 2 is the selected row. Rows 0 to 10 are the fixed
				// entries set up in setDialog.
				final short id = this.dialogOptions[2];
				if (this.keyPressed(keys, action, 0x1020, 0x10)) {
					switch (id) {
					// Rows 0 to 2 keep the edit menu open so they can be picked again; the others
					// close it after calling the household.
					case 0:
						household.addMoney(1000);
						return;
					case 1:
						household.onEvent(0);
						return;
					case 2:
						household.onEvent(1);
						return;
					case 3:
						household.onEvent(2);
						this.endEdit();
						return;
					case 4:
						household.onEvent(12);
						this.endEdit();
						return;
					case 5:
						// Rows 5 to 8 walk every actor: rows 5 and 6 start or end the 256
						// animation on actors with flag 33554432, rows 7 and 8 the 512 animation
						// on actors with flag 67108864, each only where the matching extra flag is
						// in the needed state.
						final Actor[] actors;
						int i = 0;
						for (actors = this.getActors(); i < actors.length; ++i) {
							if (actors[i].hasFlag(33554432)
									&& !actors[i].hasExtraFlag(256)) {
								actors[i].startAnimation256();
							}
						}
						this.endEdit();
						return;
					case 6:
						final Actor[] toFix;
						int j = 0;
						for (toFix = this.getActors(); j < toFix.length; ++j) {
							if (toFix[j].hasFlag(33554432)
									&& toFix[j].hasExtraFlag(256)) {
								toFix[j].endAnimation256();
							}
						}
						this.endEdit();
						return;
					case 7:
						final Actor[] toDirty;
						int k = 0;
						for (toDirty = this.getActors(); k < toDirty.length; ++k) {
							if (toDirty[k].hasFlag(67108864)
									&& !toDirty[k].hasExtraFlag(512)) {
								toDirty[k].startAnimation512();
							}
						}
						this.endEdit();
						return;
					case 8:
						final Actor[] toClean;
						int l = 0;
						for (toClean = this.getActors(); l < toClean.length; ++l) {
							if (toClean[l].hasFlag(67108864)
									&& toClean[l].hasExtraFlag(512)) {
								toClean[l].endAnimation512();
							}
						}
						this.endEdit();
						return;
					case 9:
						household.onEvent(24);
						this.endEdit();
						return;
					case 10:
						household.onEvent(25);
						this.endEdit();
						return;
					default:
						// Rows from 11 on hold their event code in the options array, at row plus 5.
						household.onEvent(this.dialogOptions[id + 5]);
						this.endEdit();
						return;
					}
				}
				// Back closes the edit menu unless a key of the 0x18050 group was taken in the
				// same call.
				if (!this.keyPressed(keys, action, 0x18050, 0x0) && this.keyPressed(keys, action, 0, 4)) {
					this.endEdit();
				}
				return;
			default:
				return;
			}
		}
		if (!this.suspended && this.actionMenuOpen) {
			if (this.keyPressed(keys, action, 0, 4)) {
				this.resetIdle();
				// Back from a sub list (subListOpen) goes back to the stored top level menu. It keeps
				// the old selection, savedMenuRow, and does not close the menu.
				if (this.subListOpen) {
					this.household.collectGroupedOptions(this.menuOptions,
							this.menuOptionKinds, this.menuOptionArgs);
					this.menuOptions[4] = this.menuRows;
					this.subListOpen = false;
					this.menuOptions[2] = this.savedMenuRow;
					GameCanvas.scrollMenu(this.menuOptions);
					return;
				}
				this.closeActionMenu();
				return;
			}
			if (this.keyPressed(keys, action, 0x1020, 0x10)) {
				final int index = 5 + this.menuOptions[2];
				final short kind;
				// Kind -4 closes the menu, -3 cancels a queued action, -2 opens a group sub list,
				// 63 and 68 or 69 take an item or character argument, and any other kind is queued
				// as it is.
				if ((kind = this.menuOptionKinds[index]) == -4) {
					this.closeActionMenu();
					return;
				}
				if (kind == -3) {
					this.resetIdle();
					if (this.chosenActor != null && this.queueSize > 0) {
						final int queued;
						// Cancelling the head entry flushes the player's current action. A later
						// entry is removed by shifting the rest down. Example: queue A, B, C with
						// B chosen gives A, C and size 2.
						if ((queued = GameCanvas.indexOfActor(
								this.chosenActor, this.queueActors)) == 0) {
							this.player.flushState();
						} else if (queued > 0) {
							--this.queueSize;
							for (int i = queued; i < this.queueSize; ++i) {
								this.queueActions[i] = this.queueActions[i + 1];
								this.queueActors[i] = this.queueActors[i + 1];
								this.queueExtraA[i] = this.queueExtraA[i + 1];
								this.queueExtraB[i] = this.queueExtraB[i + 1];
							}
							this.queueActors[this.queueSize] = null;
						}
					}
					this.closeActionMenu();
					return;
				}
				// The group id is the row's value; the current row is saved so back can restore
				// it.
				if (kind == -2) {
					this.savedMenuRow = this.menuOptions[2];
					this.subListOpen = true;
					final short group = this.menuOptions[index];
					this.household.collectGroupActions(this.menuOptions,
							this.menuOptionKinds, this.menuOptionArgs, group);
					this.menuOptions[4] = this.menuRows;
					return;
				}
				if (kind != 69 && kind != 68) {
					if (kind == 63) {
						final int entry = this.menuOptions[2] + 5;
						final short entryKind = this.menuOptionKinds[entry];
						final short option;
						// Option 197 opens an item sub list. If that list is empty, the menu
						// closes and a notice is shown.
						if ((option = this.menuOptions[entry]) == 197) {
							this.savedMenuRow = this.menuOptions[2];
							this.subListOpen = true;
							this.household.collectItems(this.menuOptions,
									this.menuOptionKinds, entryKind);
							this.menuOptions[4] = this.menuRows;
							if (this.menuOptions[0] == 0) {
								this.closeMenus();
								this.showMessageScreen(585, 584, 0);
								return;
							}
						} else {
							this.closeMenus();
							// The value that findRecipeByLabel returns for the option is passed as
							// the action's first extra argument.
							final int price = this.cityMap.findRecipeByLabel(option);
							this.enqueueAction(entryKind, this.focusActor, price, 0);
						}
						return;
					}
					this.closeMenus();
					this.enqueueAction(kind, this.focusActor, 0, 0);
					return;
				}
				final int entry = this.menuOptions[2] + 5;
				final short entryKind = this.menuOptionKinds[entry];
				final short option;
				// Options 201 and 202 open a character sub list. Any other option queues the action
				// with its object argument.
				if ((option = this.menuOptions[entry]) != 202 && option != 201) {
					this.closeMenus();
					// The chosen character is passed as its index in the household list.
					final int statIndex = this.household.indexOfCharacter(option);
					this.enqueueAction(entryKind, this.focusActor, statIndex, 0);
				} else {
					this.savedMenuRow = this.menuOptions[2];
					this.subListOpen = true;
					this.household.collectTargets(this.menuOptions,
							this.menuOptionKinds, entryKind);
					this.menuOptions[4] = this.menuRows;
					if (this.menuOptions[0] == 0) {
						this.closeMenus();
						this.showMessageScreen(573, 572, 0);
						return;
					}
				}
				return;
			}
			host.handleKey(this.menuOptions, keys);
			return;
		}
		// Side menu: back closes it and clears the marquees, confirm runs the selected row's code,
		// other keys move the selection.
		if (!this.suspended && this.sideMenuOpen) {
			if (this.keyPressed(keys, action, 0, 4)) {
				host.clearMarquees();
				this.closeSideMenu();
				return;
			}
			if (this.keyPressed(keys, action, 0x1020, 0x10)) {
				final int index = this.hudMenuCodes[2] + 5;
				this.runMenuAction(this.hudMenuCodes[index]);
				return;
			}
			host.handleKey(this.hudMenuCodes, keys);
			return;
		}
		// While a hint is shown, keys scroll its text, and only confirm with mask 8 dismisses it.
		if (this.busy) {
			this.handleTextKey(keys);
			if (this.keyPressed(keys, action, 0x1020, 0x8)) {
				this.busy = false;
				this.updateSoftKeys();
			}
			return;
		}
		switch (this.mode) {
		// Both answers to the save prompt fade to state 2, and confirm saves first. Example:
		// queueState(98) with ask-to-save on stores sub state 2 and argument 98, so state 2 calls
		// requestScreen(2, 98).
		case 3:
			if (this.keyPressed(keys, action, 0x1020, 0x100)) {
				host.saveGame();
				host.collectGarbage();
				this.setSubState(2);
				return;
			}
			if (this.keyPressed(keys, action, 0, 0x200)) {
				this.setSubState(2);
			}
			return;

		case 5:
			if (this.keyPressed(keys, action, 0, 5)) {
				this.beginEdit();
				return;
			}
			if (this.keyPressed(keys, action, 0, 1024)) {
				this.openSideMenu();
				return;
			}
			// Each group of key bits sets one direction flag. tick reads these flags every
			// tick to pan the cursor or pick an actor in that direction.
			this.keyLeft = ((keys & 0x8092) != 0x0);
			this.keyRight = ((keys & 0x10248) != 0x0);
			this.keyUp = ((keys & 0x200E) != 0x0);
			this.keyDown = ((keys & 0x4380) != 0x0);
			// Any direction key drops the camera's action target, so the cursor is free again.
			if ((keys & 0x1E3DE) != 0x0) {
				this.clearTarget();
			}
			if (this.keyPressed(keys, action, 0x1020, 0x10)) {
				this.clearTarget();
				final Actor target;
				if ((target = this.focusActor) != null && this.focusValid) {
					// Confirm on the player's own sim does nothing.
					if (target != this.player) {
						// open the action menu for the selected actor
						final Npc household = this.household;
						if (this.sideMenuOpen) {
							this.closeSideMenu();
						}
						this.clearDirectionKeys();
						final short[] options = this.menuOptions;
						final short[] kinds = this.menuOptionKinds;
						household.setFocus(-1);
						this.actionMenuOpen = true;
						this.subListOpen = false;
						this.savedMenuRow = -1;
						this.chosenActor = target;
						final int queued;
						// When the chosen actor already has a queued action other than 2, the menu
						// holds only row 100 of kind -3, which cancels that entry.
						if ((queued = GameCanvas.indexOfActor(this.chosenActor,
								this.queueActors)) != -1 && this.queueActions[queued] != 2) {
							int title;
							if (this.chosenActor.hasFlag(16384)) {
								title = this.household.getCharacterName(this.chosenActor.getTargetId());
							} else {
								title = this.chosenActor.getLabelId();
							}
							GameCanvas.resetList(options, title);
							GameCanvas.resetList(kinds, title);
							GameCanvas.appendCode(options, 100);
							GameCanvas.appendCode(kinds, -3);
						} else {
							household.collectActions(this.chosenActor, options, kinds);
						}
						// The kinds are copied into menuOptionArgs before collectGroupedOptions can change
						// the arrays, so the original kinds stay available.
						GameCanvas.copyMenu(this.menuOptionArgs, kinds);
						// Paging is turned on only when there are more options than menuRows
						// rows.
						if (options[0] > this.menuRows) {
							household.collectGroupedOptions(options, kinds, this.menuOptionArgs);
						}
						options[4] = this.menuRows;
						this.updateSoftKeys();
					}
				} else if (this.mode == 5 && this.focusValid) {
					final Bounds bounds = this.cityMap;
					final int tileX = bounds.toWorldX(this.camX, this.camY);
					final int tileY = bounds.toWorldY(this.camX, this.camY);
					if (this.cityMap.isWalkable(tileX, tileY)) {
						this.enqueueAction(51, null, tileX, tileY);
					}
				}
			}
			// These two keys open pages 4 and 3 directly; exitPending makes the way back go to
			// play, not to the side menu.
			if (this.keyPressed(keys, action, 0x800, 0x0)) {
				this.setState(8);
				this.setMenu(4);
				this.exitPending = true;
				return;
			}
			if (this.keyPressed(keys, action, 0x400, 0x0)) {
				this.setState(8);
				this.setMenu(3);
				this.exitPending = true;
			}
			return;

		case 6:
			return;

		case 8: {
			final Npc household = this.household;
			// 3072 is 0x800 | 0x400, the two keys that open pages from play, so either key closes
			// the pages.
			if (this.keyPressed(keys, action, 3072, 0)) {
				this.setState(5);
				return;
			}
			if (this.menuIndex == 9) {
				if (this.keyPressed(keys, action, 0, 4)) {
					this.setMenu(0);
					return;
				}
				final int count = household.countKnownCharacters();
				// Left and right cycle through the known characters with wrap. Example: count 5
				// and subIndex 0, left gives (0 + 5 - 1) % 5 = 4.
				if (this.keyPressed(keys, action, 32784, 0)) {
					this.subIndex = (this.subIndex + count - 1) % count;
					this.updateSelection();
					return;
				}
				if (this.keyPressed(keys, action, 65600, 0)) {
					this.subIndex = (this.subIndex + 1) % count;
					this.updateSelection();
				}
				return;
			}
			if (this.menuIndex == 10) {
				if (this.keyPressed(keys, action, 0, 4)) {
					this.setMenu(6);
					return;
				}
				this.handleListKey(keys, action);
				return;
			}
			if (this.menuIndex == 11) {
				if (this.keyPressed(keys, action, 4128, 8)) {
					this.setState(5);
					return;
				}
			} else {
				// Back on pages 0 to 6 returns to play through setMenu(8), which can reopen the
				// side menu at that page's row.
				if (this.keyPressed(keys, action, 0, 4)) {
					this.setMenu(8);
					return;
				}
				switch (this.menuIndex) {
				case 0:
					this.handleListKey(keys, action);
					if (this.getItemCount() > 0 && this.keyPressed(keys, action, 4128, 16)) {
						this.setMenu(9);
						return;
					}
					break;
				case 3:
					this.handleListKey(keys, action);
					// The pending event is accepted only when a free event slot exists.
					if (household.getPendingEvent() != -1 && household.hasFreeEventSlot()
							&& this.keyPressed(keys, action, 4128, 0)) {
						household.acceptPending();
						super.host.prepareText(404, super.popupWidth + 20);
					}
					if (this.keyPressed(keys, action, 1, 0)) {
						household.onEvent(23);
					}
					break;
				case 4:
				case 5:
					this.handleListKey(keys, action);
					break;
				case 6: {
					if (this.handleListKey(keys, action)) {
						this.updateSoftKeys();
					}
					final int owned;
					if ((owned = this.ownedAtSlot()) != -1
							&& (this.cityMap.getFlags(owned) & 0x400) != 0
							&& this.keyPressed(keys, action, 4128, 16)) {
						this.setMenu(10);
					}
					break;
				}
				default:
					break;
				}
				// Left and right step through pages 0 to 6 with wrap.
				if (this.keyPressed(keys, action, 32784, 0)) {
					this.menuIndex--;
					if (this.menuIndex < 0) {
						this.menuIndex = 6;
					}
					this.setMenu(this.menuIndex);
					return;
				}
				if (this.keyPressed(keys, action, 65600, 0)) {
					this.menuIndex++;
					if (this.menuIndex > 6) {
						this.menuIndex = 0;
					}
					this.setMenu(this.menuIndex);
				}
			}
			return;
		}

		case 9:
			// The same key group closes each message screen, and hudMode chooses where it goes
			// next.
			if (this.keyPressed(keys, action, 4128, 12)) {
				switch (this.hudMode) {
				case 0:
					this.setState(5);
					return;
				case 1:
					this.queueState(98);
					return;
				case 2:
					if (this.player.getCurrentAction() == 81) {
						this.player.flushState();
					}
					this.setState(5);
					return;
				case 3:
					this.setSubStateArgs(1, -1);
					break;
				default:
					break;
				}
			}
			return;

		case 10: {
			// With no job selected, key group 4128 goes back; otherwise it applies the choice, and
			// back uses only the 524 group.
			final int backMask = this.selectedJob == -1 ? 4128 : 0;
			final int applyMask = backMask == 0 ? 4128 : 0;
			final Npc household = this.household;
			final int currentJob = household.getCurrentId(0);
			final int currentLevel = household.getCurrentIndex(0);
			int job = this.selectedJob;
			final int level = this.selectedLevel;
			if (this.keyPressed(keys, action, backMask, 524)) {
				this.setState(5);
				return;
			}
			if (this.keyPressed(keys, action, applyMask, 256)) {
				// Applying triggers event 14 for a different job, 32 for a higher level in the
				// same job, and 33 when the level is the job's last step.
				household.setCurrent(job, level);
				if (currentJob != job && job != -1) {
					household.triggerEvent(14);
				}
				if (currentJob == job && currentLevel < level) {
					household.triggerEvent(32);
				}
				if (level == household.getStepCount(job) - 1) {
					household.triggerEvent(33);
					return;
				}
			} else if (job != -1 && this.keyPressed(keys, action, 98384, 0) && currentLevel == level) {
				// Left and right search for the next job the character can start at level 0, other
				// than the current one, with wrap. Example: job 0, step -1 and 4 jobs give -1 % 4
				// = -1, so job 3. If no job fits after count tries, the selection becomes none.
				final int step = (keys & 0x8010) != 0 ? -1 : 1;
				final int count = household.countJobs();
				int i;
				for (i = 0; i < count; i++) {
					if ((job = (job + step) % count) < 0) {
						job = count - 1;
					}
					if (job != -1 && job != currentJob && this.household.canPerform(job, 0)) {
						this.selectJob(job, 0);
						break;
					}
				}
				if (i == count) {
					this.selectJob(-1, 0);
				}
				return;
			}
			return;
		}

		case 11:
			if (this.keyPressed(keys, action, 4128, 12)) {
				final Npc household;
				// When a higher level is open, confirm shows it through selectJob; otherwise play
				// resumes.
				if ((household = this.household).canAdvance()) {
					this.selectJob(household.getCurrentId(0), household.getCurrentIndex(0) + 1);
					return;
				}
				this.setState(5);
			}
			return;

		case 12:
			if (this.keyPressed(keys, action, 4128, 8)) {
				this.setState(5);
			}
			return;

		case 13:
			if (this.keyPressed(keys, action, 4128, 524)) {
				this.setState(5);
				return;
			}
			// The 256 key quits the current job, then the screen shows text 531 with only the
			// close key.
			if (this.keyPressed(keys, action, 0, 256)) {
				this.household.setCurrent(-1, 0);
				this.dialogDone = true;
				this.updateSoftKeys();
				this.prepareMessage(531, 245);
			}
			return;

		case 14:
			if (this.keyPressed(keys, action, 0, 196)) {
				this.setState(5);
				return;
			}
			if (this.household.hasFreeEventSlot() && this.keyPressed(keys, action, 4128, 8)) {
				this.household.acceptPending();
				this.setState(5);
			}
			return;

		case 17: {
			final Npc household = this.household;
			final Bounds bounds = this.cityMap;
			switch (this.subMode) {
			case 0:
				if (this.keyPressed(keys, action, 0, 4)) {
					this.setSubMode(1);
					return;
				}
				if (this.handleListKey(keys, action)) {
					this.setMoneyDelta(0);
					return;
				}
				if (this.keyPressed(keys, action, 4128, 12288) && this.moneyDelta != 0) {
					// Example: moneyDelta 3 at buy price 20 costs 60, so 3 are added and money
					// drops by 60; moneyDelta -2 at sell price 15 gives cost -30, so 2 are removed
					// and money rises by 30.
					final int item = bounds.getShopItem(this.getFocusIndex());
					// The cost is positive for buying and negative for selling, so addMoney(-cost)
					// lowers the money for a purchase and raises it for a sale.
					final int cost = this.moneyDelta * (this.moneyDelta > 0
							? bounds.getBuyPrice(item) : bounds.getSellPrice(item));
					household.addOwned(item, this.moneyDelta);
					household.addMoney(-cost);
					this.setMoneyDelta(0);
					return;
				}
				if (this.keyPressed(keys, action, 32784, 0)) {
					this.setMoneyDelta(this.moneyDelta - 1);
				}
				if (this.keyPressed(keys, action, 65600, 0)) {
					this.setMoneyDelta(this.moneyDelta + 1);
				}
				return;
			default:
				return;
			}
		}

		default:
			break;
		}
	}

	/**
	 * Per frame tick, where delta is the elapsed time. In mode 1 it only moves loading forward. In all
	 * other modes it runs the camera, the actors, the household simulation and the action queue.
	 */
	public final void tick(final int delta) {
		this.elapsed += delta;
		// The first loading tick starts the worker; each later one sets threadState to 0 so the
		// worker runs one more step.
		if (this.mode == 1) {
			super.host.tickLoader(delta);
			if (this.worker == null) {
				this.worker = new Thread(this);
				this.threadState = 0;
				this.worker.start();
				return;
			}
			this.threadState = 0;
			return;
		}
		this.tickHud(delta);
		super.host.tickMarquees(delta);
		switch (this.mode) {
		case 5:
			// isBusy is true while any menu or hint is open or the mode is not 5, and then the
			// play tick does nothing.
			if (!this.isBusy()) {
				final Npc household = this.household;
				// Agents queued outside edit mode after loading are placed one per tick in mode 6
				// before play goes on.
				if (this.workCount > 0) {
					this.setState(6);
					return;
				}
				if (this.inActionSequence()) {
					this.tickAction(delta);
				}
				// While claimOnce returns true, the rest of the play tick, including actors and
				// simulation, is skipped for that frame.
				if (!household.claimOnce()) {
					if (this.alertPending) {
						this.alertPending = false;
						super.host.setIntroSeen();
						this.showMessageScreen(588, 571, 0);
						return;
					}
					if (this.promptPending) {
						this.promptPending = false;
						if (household.getPendingEvent() != -1) {
							super.host.playFeedback();
							int messageId = 402;
							if (!this.household.hasFreeEventSlot()) {
								messageId = 403;
							}
							super.host.prepareText(messageId, super.popupWidth);
							this.setState(14);
							return;
						}
					}
					if (this.noticeId != -1) {
						this.noticeTime += delta;
						// The notice stays still for 2000 units, then scrolls left 3276/65536 of a
						// pixel per unit (about 0.05) until it has moved past noticeScrollLimit. After
						// that it is cleared.
						if (this.noticeTime > 2000) {
							if (this.noticeScroll > this.noticeScrollLimit) {
								this.noticeId = -1;
								this.noticeAltId = -1;
							} else {
								this.noticeScroll += delta * 3276;
							}
						}
					}
					this.frameDelta = delta;
					// Actors run four times faster while the household is active.
					this.tickActors(household.isActive() ? delta << 2 : delta);
					if (!this.inActionSequence()) {
						if (!this.editMenuOpen) {
							if (!this.following) {
								final int dirX = (this.keyRight ? 65536 : 0)
										+ (this.keyLeft ? -65536 : 0);
								final int dirY = (this.keyDown ? 65536 : 0)
										+ (this.keyUp ? -65536 : 0);
								if (dirX != 0 || dirY != 0) {
									this.pickNearestActor(MathUtil.angle(dirY, dirX));
								}
							}
							if (this.following) {
								if (this.focusActor != null) {
									final int[] offset = this.scratchBuffer;
									this.focusActor.readPosition(offset);
									this.goalX = offset[0];
									this.goalY = offset[1];
								}
								// speed is in 16.16 pixels and dist in 1/256 pixels, so dist << 8
								// makes them comparable. Example: delta 50 gives 983000, about 15
								// pixels, so a goal 10 pixels away (dist 2560, shifted 655360) is
								// reached at once.
								final int speed = delta * 19660;
								final int dx = this.goalX - this.camX >> 8;
								final int dy = this.goalY - this.camY >> 8;
								final int dist = MathUtil.approxDist(dx, dy);
								if (speed >= dist << 8) {
									this.camX = this.goalX;
									this.camY = this.goalY;
								} else {
									final int stepFraction = MathUtil.div(speed, dist);
									this.camX += MathUtil.mul(dx, stepFraction);
									this.camY += MathUtil.mul(dy, stepFraction);
								}
								this.focusValid = (this.camX == this.goalX
										&& this.camY == this.goalY);
								// Following stops once the cursor has reached its goal.
								this.following = this.following && !this.focusValid;
							} else if (this.focusCooldown <= 0) {
								// Each held key pans 13107 per unit of delta, about 0.2 pixels;
								// for example delta 50 moves about 10 pixels.
								final int moveX = delta * ((this.keyRight ? 13107 : 0)
										+ (this.keyLeft ? -13107 : 0));
								final int moveY = delta * ((this.keyDown ? 13107 : 0)
										+ (this.keyUp ? -13107 : 0));
								this.camX += moveX;
								this.camY += moveY;
								// With no key held, the cursor snaps onto the focused actor so it
								// tracks a moving actor.
								if (moveX == 0 && moveY == 0) {
									if (this.focusActor != null
											&& this.focusValid) {
										final int[] position = this.scratchBuffer;
										this.focusActor.readPosition(position);
										this.goalX = position[0];
										this.goalY = position[1];
										this.camX = position[0];
										this.camY = position[1];
									}
								} else {
									this.focusActor = null;
									this.focusCooldown = 0;
									final Point3 mapSize = this.cityMap
											.getMapSize();
									// The limit is the map width, 16 pixels per column, minus 15
									// pixels, in 16.16. Example: stride 40 gives 640 - 15 = 625
									// pixels.
									final int maxX = (mapSize.stride << 4 << 16)
											- 983040;
									final int maxY = (mapSize.rows << 3 << 16)
											- 983040;
									this.camX = MathUtil.clamp(this.camX, 0,
											maxX);
									this.camY = MathUtil.clamp(this.camY, 0,
											maxY);
									this.goalX = this.camX;
									this.goalY = this.camY;
									this.focusValid = true;
									this.focusTime = 0;
								}
							}
							if (this.focusValid) {
								this.focusTime += delta;
							} else {
								this.focusTime = 0;
							}
						}
						// The cooldown counts down only while an actor is focused.
						if (this.focusActor != null && this.focusCooldown > 0) {
							this.focusCooldown -= delta;
						}
						int cursorSprite;
						// Sprite 100 marks an actor under the cursor or an open action menu, and
						// 99 marks an empty spot.
						if ((this.focusValid && this.focusActor != null)
								|| this.actionMenuOpen) {
							cursorSprite = 100;
						} else {
							cursorSprite = 99;
						}
						this.cursorAnim.setSprite(cursorSprite, 4);
						this.cursorAnim.advance(delta);
					}
					// The camera moves even during an action sequence, since tickAction waits for
					// arrived.
					this.moveCamera(delta);
					if (!this.inActionSequence() && !super.host.isFading()) {
						final Npc simulation = this.household;
						if (this.pendingTime != 0) {
							simulation.tick(this.pendingTime * 1000);
							this.pendingTime = 0;
						} else {
							int ticks = delta;
							if (simulation.isActive()) {
								// Simulation time runs 16 times faster while the household is
								// active, against four times for actors.
								ticks <<= 4;
							}
							simulation.tick(ticks);
						}
						final int dominant = simulation.getDominantValue();
						this.shownDominant = MenuList.stepTowards(this.shownDominant,
								dominant, delta, 8);
						if (!this.player.isBoarded()) {
							int status;
							// Bit 0 of sim 0's status shows notice 464 and bit 1 notice 465, each
							// only when no notice is shown; bit 0 is tested first. Both are
							// cleared while the player is boarded.
							if (((status = simulation.getSlotStatus(0)) & 0x1) != 0x0
									&& !this.hasNotice()) {
								this.showNotice(464, -1);
							} else if ((status & 0x2) != 0x0 && !this.hasNotice()) {
								this.showNotice(465, -1);
							}
						} else {
							this.clearStatusNotices();
						}
						// In edit mode, every 5000 units a random sim from 1 to count - 1 is
						// chosen, spawned next to an actor of its home lot kind if absent, and if
						// idle is sent with action 51 toward an actor with flag 2048.
						if (this.gameType == 2) {
							this.npcTimer += delta;
							if (this.npcTimer > 5000) {
								this.npcTimer = 0;
								final Npc roster = this.household;
								final Bounds cityMap = this.cityMap;
								final int simId = super.host.randomInt(1,
										roster.getCharacterCount() - 1);
								Agent visitor;
								if ((visitor = this.findAgent(simId)) == null) {
									final int home = roster.getCharacterGroup(simId);
									final Actor actorByKind = this
											.findActorByKind(cityMap.getLotKind(home));
									new StringBuffer().append(
											"can't find an NPC house: ")
											.append(home).toString();
									visitor = (Agent) this.spawnActor(1,
											actorByKind, simId);
								}
								if (visitor.isModeIdle()) {
									visitor.deferAction(51, this.getPlayerActor());
								}
							}
						} else {
							this.tickNpcs(delta);
						}
						this.updateQueue();
					}
				}
			}
			return;
		case 6:
			// One agent is tried per tick; play resumes once none wait.
			this.loadNextAgent();
			if (this.workCount == 0) {
				this.setState(5);
				return;
			}
			break;
		case 15:
			this.moveCamera(delta);
			this.tickAction(delta);
			// When the action reaches its hold state, pendingMessage is shown with title 601 and
			// hudMode 3.
			if (this.actionState == 2) {
				this.showMessageScreen(this.pendingMessage, 601, 3);
			}
			break;
		default:
			break;
		}
	}

	final void setState(final int mode) {
		final GameCanvas gameCanvas = super.host;
		// Every state change resets elapsed, suspends the menus except in mode 5, drops held keys
		// and marquees, and ends by updating the soft keys.
		this.mode = mode;
		this.elapsed = 0;
		this.suspended = true;
		gameCanvas.clearAllKeyFlags();
		gameCanvas.releaseKeys();
		gameCanvas.clearMarquees();
		this.clearDirectionKeys();
		switch (mode) {
		case 1:
			this.actionMenuOpen = false;
			this.editMenuOpen = false;
			break;

		case 2:
			// The stored sub state and argument go to requestScreen, which leaves this screen.
			gameCanvas.requestScreen(this.pendingSubState, this.pendingArg);
			break;

		case 3:
			this.prepareMessage(84, 69);
			break;

		case 4:
			gameCanvas.quit();
			break;

		case 5:
			this.suspended = false;
			break;

		case 6:
			this.findPendingSlot();
			this.prepareMessage(32, 33);
			break;

		case 11:
			// advanceStep runs before the message is prepared, and its result is shown as money in
			// slot 3.
			this.sideValue = this.household.advanceStep();
			this.prepareMessage(529, 528);
			break;

		case 15:
			this.startActionSequence();
			break;

		default:
			break;
		}

		this.updateSoftKeys();
	}

	private void setSubState(final int pendingState) {
		this.pendingState = pendingState;
		// A fade-out already running is not restarted; handleInput applies pendingState once the
		// fade is done.
		if (!super.host.isFadingOut()) {
			super.host.startFadeOut();
		}
		this.clearDirectionKeys();
	}

	final void queueState(final int pendingArg) {
		// With ask-to-save enabled the request waits behind the save prompt of mode 3; otherwise
		// the fade starts at once.
		if (super.host.isAskToSaveEnabled()) {
			this.pendingSubState = 2;
			this.pendingArg = pendingArg;
			this.setState(3);
			return;
		}
		this.setSubStateArgs(2, pendingArg);
	}

	private void setSubStateArgs(final int subState, final int pendingArg) {
		this.pendingSubState = subState;
		this.pendingArg = pendingArg;
		this.setSubState(2);
	}

	// Picks the soft key masks for the current screen.
	private void updateSoftKeys() {
		// secondaryKeys and primaryKeys are the soft key masks passed to setSoftKeys. The branches
		// match the input layers that handleInput checks, in the same order.
		int primaryKeys = 0;
		int secondaryKeys = 0;
		if (this.editMenuOpen) {
			if (this.dialogMode != 1 && this.dialogMode != 2
					&& this.dialogMode != 3 && this.dialogMode != 4) {
				secondaryKeys = 4;
				primaryKeys = 16;
			} else {
				secondaryKeys = 512;
				primaryKeys = 256;
			}
		} else if (!this.suspended && this.actionMenuOpen) {
			secondaryKeys = 4;
			primaryKeys = 16;
		} else if (!this.suspended && this.sideMenuOpen) {
			secondaryKeys = 4;
			primaryKeys = 16;
		} else if (this.busy) {
			primaryKeys = 8;
		} else {
			switch (this.mode) {
			case 3:
				secondaryKeys = 512;
				primaryKeys = 256;
				break;

			case 5:
				secondaryKeys = 1;
				primaryKeys = 1024;
				break;

			// On page 0 the primary key shows only when known characters exist, and on page 6 only
			// for an owned item whose flags have 0x400, the same tests handleInput uses.
			case 8:
				switch (this.menuIndex) {
				case 0:
					secondaryKeys = 4;
					primaryKeys = this.household.countKnownCharacters() > 0 ? 16 : 0;
					break;

				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 9:
				case 10:
					secondaryKeys = 4;
					break;

				case 6: {
					primaryKeys = 0;
					secondaryKeys = 4;
					final int owned;
					if ((owned = this.ownedAtSlot()) != -1
							&& (this.cityMap.getFlags(owned) & 0x400) != 0x0) {
						primaryKeys = 16;
					}
					break;
				}

				case 11:
					secondaryKeys = 0;
					primaryKeys = 8;
					break;

				default:
					break;
				}
				break;

			case 9:
				secondaryKeys = 0;
				primaryKeys = 8;
				break;

			case 10:
				if (this.selectedJob != -1) {
					secondaryKeys = 512;
					primaryKeys = 256;
					break;
				}
				primaryKeys = 8;
				break;

			case 11:
				primaryKeys = 8;
				break;

			case 12:
				primaryKeys = 8;
				break;

			case 13:
				if (this.dialogDone) {
					primaryKeys = 8;
					break;
				}
				secondaryKeys = 512;
				primaryKeys = 256;
				break;

			case 14:
				secondaryKeys = 128;
				if (this.household.hasFreeEventSlot()) {
					primaryKeys = 8;
				}
				break;

			// The shop shows primary 4096 while buying, 8192 while selling and none while the
			// count is 0.
			case 17:
				if (this.subMode == 0) {
					secondaryKeys = 4;
					if (this.moneyDelta > 0) {
						primaryKeys = 4096;
						break;
					}
					if (this.moneyDelta < 0) {
						primaryKeys = 8192;
					}
				}
				break;

			default:
				break;
			}
		}
		final GameCanvas host;
		(host = super.host).clearMarquees();
		host.releaseKeys();
		host.setSoftKeys(secondaryKeys, primaryKeys);
	}

	private void closeMenus() {
		if (this.actionMenuOpen) {
			this.closeActionMenu();
		}
		if (this.sideMenuOpen) {
			this.closeSideMenu();
		}
	}

	public final void openActorOverlay(final Actor movingActor) {
		final int kind;
		// Actors of kind 1 open no overlay; other kinds select their lot index on the canvas and
		// queue a screen change with argument -1.
		if ((kind = movingActor.getKind()) != 1) {
			final int index = this.cityMap.lotIndexOf(kind);
			super.host.setOverlay(index);
			this.queueState(-1);
		}
	}

	public final void onKey(final byte key) {
		final GameCanvas host;
		// A key the canvas does not consume is queued; with hints on, its text and icon are shown
		// and the screen becomes busy until confirm. Example: key 13 shows text 97 with icon 281,
		// and any unlisted key text 91 with icon 90.
		if (!(host = super.host).consumeKey(key)) {
			host.queueKey(key);
			if (host.isHintsEnabled()) {
				int iconId;
				int textId;
				switch (key) {
				case 13:
					iconId = 281;
					textId = 97;
					break;
				case 10:
					iconId = 272;
					textId = 94;
					break;
				case 11:
					iconId = 275;
					textId = 95;
					break;
				case 12:
					iconId = 276;
					textId = 96;
					break;
				case 14:
					iconId = 280;
					textId = 98;
					break;
				case 15:
					iconId = 282;
					textId = 99;
					break;
				case 1:
					iconId = 92;
					textId = 93;
					break;
				default:
					iconId = 90;
					textId = 91;
					break;
				}
				this.showText(textId, iconId);
				this.busy = true;
				this.updateSoftKeys();
			}
		}
	}

	final boolean isBusy() {
		return this.editMenuOpen || this.sideMenuOpen || this.busy
				|| this.mode != 5;
	}

	private void tickHud(final int delta) {
		final int money = this.household.getMoney();
		// The money counter eases toward the real value at rate 9 on each HUD tick.
		this.shownMoney = MenuList.stepTowards(this.shownMoney, money, delta, 9);
		if (!this.isBusy()) {
			this.hudSpriteB.advance(delta);
			this.hudSpriteA.advance(delta);
			this.hudSpriteD.advance(delta);
		}
		// Motive animations run only in play with no side or edit menu; a finished one restarts
		// sprite 120 when it was showing sprite 121 or its slot is active.
		if (this.mode == 5 && !this.sideMenuOpen && !this.editMenuOpen) {
			final Npc household = this.household;
			for (int i = 0; i < this.motiveAnims.length; ++i) {
				final int activeSlot = household.getActiveSlot(i);
				final Animation animation;
				(animation = this.motiveAnims[i]).advance(delta);
				if (!animation.isPlaying()
						&& (animation.spriteId == 121 || activeSlot != -1)) {
					animation.setSprite(120, 20);
				}
			}
		}
	}

	private void drawSidebar(final Graphics graphics) {
		final GameCanvas host = super.host;
		final Npc household = this.household;
		final int[] offset = this.scratchBuffer;
		final int barX = host.getCenterX();
		final int barY = host.getHeight() - 9;
		// Alerts stack upward, 12 pixels each, from above the bottom bar, and start one notice
		// height higher when a notice shows. They are drawn only in play mode with no actor shown.
		// Example: a 208 pixel screen with a 30 pixel bar starts at 169.
		if (this.currentActorId() == -1 && !this.isEditMode()) {
			int alertY = host.getHeight() - 9 - this.bottomBarHeight;
			if (this.noticeId != -1) {
				alertY -= GfxUtil.getFrameHeight(158, 0);
			}
			for (int i = 0; i < 6; ++i) {
				final int slot;
				if ((slot = household.getEffectAt(i)) != -1) {
					final int label = household.getPriority(slot);
					final int slotType = household.getEffectType(slot);
					final int labelWidth = host.getTextWidth(label, 0);
					GfxUtil.setColor(graphics, 76);
					graphics.fillRect(0, alertY - 12, labelWidth + 8 + 4, 12);
					final Animation animation = ((slotType & 0x1) == 0x0)
							? this.hudSpriteB : this.hudSpriteA;
					GfxUtil.drawAnim(graphics, animation, 0, alertY - 1);
					host.drawText(label, 0, 8, alertY + 1, 36);
					alertY -= 12;
				}
			}
		}
		GfxUtil.drawSpriteAt(graphics, 119, 0, barX, barY);
		if (this.noticeId != -1) {
			// scrolling notice above the status bar
			final int spriteHeight = GfxUtil.getFrameHeight(158, 0);
			final int top = host.getHeight() - 9 - this.bottomBarHeight - spriteHeight;
			GfxUtil.readPoint(offset, 158, 0, 0);
			final int textX = 0 + offset[0];
			final int textY = top + offset[1];
			GfxUtil.drawSpriteAt(graphics, 158, 0, 0, top);
			// During the first 1000 units the text shows for the lower 256 of every 512 units, so
			// it blinks; after that it stays.
			if (this.noticeTime >= 1000 || (this.noticeTime & 0x1ff) <= 255) {
				// noticeScroll is in 16.16, so >> 16 gives the scroll offset in pixels.
				final int scrollX = textX - (this.noticeScroll >> 16);
				host.drawText(this.noticeId, 0, scrollX, textY, 20);
				if (this.noticeAltId != -1) {
					final int altX = scrollX + host.getTextWidth(this.noticeId, 0) + 5;
					host.drawText(this.noticeAltId, 0, altX, textY, 20);
				}
			}
		}
		GfxUtil.readPoint(offset, 119, 0, 0);
		final int motiveX = barX + offset[0];
		final int motiveY = barY + offset[1];
		for (int i = 0; i < 4; ++i) {
			final int animX = motiveX + (i << 4);
			final Animation sprite;
			if ((sprite = this.motiveAnims[i]).isPlaying()) {
				GfxUtil.drawAnim(graphics, sprite, animX, motiveY);
			}
		}
		GfxUtil.readPoint(offset, 119, 0, 1);
		final int left = barX + offset[0] - 8;
		final int iconY = barY + offset[1] + (offset[3] >> 1);
		int iconX = left + offset[2];
		final int meterCount = household.getMeterCount();
		// Meter icons run right to left, 16 pixels apart, until they reach the left edge. Low
		// meters under 35 come first, then high ones over 65, since meters run 0 to 100 in 16.16.
		for (int i = 0; i < meterCount && iconX > left; ++i) {
			if (household.getMeter(i) < 2293760) {
				GfxUtil.drawSpriteAt(graphics, household.getMaxValue(i), 0,
						iconX, iconY);
				iconX -= 16;
			}
		}
		for (int i = 0; i < meterCount && iconX > left; ++i) {
			if (household.getMeter(i) > 4259840) {
				GfxUtil.drawSpriteAt(graphics, household.getMinValue(i), 0,
						iconX, iconY);
				iconX -= 16;
			}
		}
	}

	private void drawDominantBar(final Graphics graphics) {
		final GameCanvas host;
		final int width = (host = super.host).getWidth() >> 1;
		final int height = host.getHeight() - 9;
		GfxUtil.drawSpriteAt(graphics, 117, 0, width, height);
		final boolean negative = this.shownDominant < 0;
		// shownDominant is in 16.16 with a range of ±100. For example, a value of 50 with a 40 pixel
		// sprite clips to 40*50/100 = 20 pixels. A negative value fills left of center with sprite
		// 116.
		final int percent = Math.abs(this.shownDominant >> 16);
		final int spriteW = GfxUtil.getFrameWidth(115, 0);
		final int fillWidth = spriteW * percent / 100;
		final int clipX = graphics.getClipX();
		final int clipY = graphics.getClipY();
		final int clipWidth = graphics.getClipWidth();
		final int clipHeight = graphics.getClipHeight();
		// The clip keeps fillWidth pixels on one side of the center: left for negative values,
		// right otherwise.
		graphics.setClip(width + (negative ? (-fillWidth) : 0), clipY, fillWidth, clipHeight);
		GfxUtil.drawSpriteAt(graphics, negative ? 116 : 115, 0, width, height);
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public final void showMessageScreen(final int textId, final int titleId,
			final int hudMode) {
		this.hudMode = hudMode;
		this.prepareMessage(textId, titleId);
		this.setState(9);
	}

	public final boolean inActionSequence() {
		return this.actionState != 0;
	}

	public final void startActionSequence() {
		this.actionState = 1;
		this.actionTimer = 0;
		// The player's current action decides the effect tickAction applies at the peak of the
		// fade.
		this.actionKind = this.player.getCurrentAction();
	}

	// Fade-out, action, fade-in sequence for sleeping, working and similar actions.
	private void tickAction(final int delta) {
		// The sequence waits until the camera has reached its target.
		if (!this.arrived) {
			return;
		}
		switch (this.actionState) {
		case 1:
			// The effect is applied on the tick after the timer reaches 1000: action 60 fast
			// forwards by the player's timer minus 15, 78 runs the activities, 81 resets the day.
			// Example: delta 100 gives 10 ticks to fade, 1 to act, 5 to hold, 1 to switch and 10
			// to fade back.
			if (this.actionTimer == 1000) {
				this.actionState = 2;
				switch (this.actionKind) {
				case 60:
					this.household
							.fastForward(this.player.getTimer() - 15);
					break;
				case 78:
					this.household.performActivities();
					return;
				case 81:
					this.household.resetDay();
					this.clearStatusNotices();
					return;
				default:
					break;
				}
				return;
			}
			this.actionTimer += delta;
			if (this.actionTimer > 1000) {
				this.actionTimer = 1000;
			}
			break;
		case 2:
			if (this.actionTimer == 1500) {
				this.actionState = 3;
				this.actionTimer = 1000;
				return;
			}
			this.actionTimer += delta;
			if (this.actionTimer > 1500) {
				this.actionTimer = 1500;
			}
			break;
		case 3:
			if (this.actionTimer == 0) {
				this.actionState = 0;
				switch (this.actionKind) {
				// At the end, action 78 opens page 11 when eventTotal is above 0 and a message
				// otherwise, then clears the queue; action 81 moves to state 11.
				case 78:
					if (this.eventTotal > 0) {
						this.setState(8);
						this.setMenu(11);
					} else {
						this.showMessageScreen(724, 714, 0);
					}
					this.player.end();
					this.initQueue();
					return;

				case 81:
					this.player.end();
					this.setState(11);
					break;

				default:
					break;
				}
				return;
			}
			this.actionTimer -= delta;
			if (this.actionTimer < 0) {
				this.actionTimer = 0;
			}
			break;
		default:
			break;
		}
	}

	public final void showNotice(final int textId, final int altTextId) {
		final GameCanvas host = super.host;
		this.noticeId = (short) textId;
		this.noticeAltId = (short) altTextId;
		this.noticeTime = 0;
		this.noticeScroll = 0;
		// noticeScrollLimit is the text width plus 5 pixels, in 16.16. When there is a second text, that
		// text's width and a 5 pixel gap are added.
		this.noticeScrollLimit = (host.getTextWidth(textId, 0) << 16) + 327680;
		if (altTextId != -1) {
			this.noticeScrollLimit += (5 + host.getTextWidth(altTextId, 0) << 16);
		}
	}

	private void clearNoticeIfMatches(final int textId) {
		// Only the main text id is compared, so another notice is left in place.
		if (this.noticeId == textId) {
			this.noticeId = -1;
		}
	}

	private boolean hasNotice() {
		return this.noticeId != -1;
	}

	private void clearDirectionKeys() {
		this.keyLeft = false;
		this.keyRight = false;
		this.keyDown = false;
		this.keyUp = false;
	}

	private void drawCursor(final Graphics graphics) {
		final GameCanvas host = super.host;
		final Bounds cityMap = this.cityMap;
		final int camX = this.camX;
		final int camY = this.camY;
		// The cursor is drawn at its map position plus the map scroll.
		final int cursorX = (camX >> 16) + cityMap.getScrollX();
		final int cursorY = (camY >> 16) + cityMap.getScrollY();
		GfxUtil.drawAnim(graphics, this.cursorAnim, cursorX, cursorY);
		int label;
		// The label box shows for the first 1000 units the cursor rests on an actor, except for
		// label 24. The box sits above and left of the cursor, clamped to x 0. Example: a 40 pixel
		// label gives a 46 pixel box, so a cursor at x 30 puts the box at 0.
		if (this.focusValid && this.focusActor != null && this.focusTime < 1000
				&& (label = this.focusActor.getLabelId()) != 24) {
			final int labelWidth = host.getTextWidth(label, 0);
			final int textHeight = host.getLineHeight() - 2;
			final int boxWidth = labelWidth + 3 + 3;
			final int boxHeight = textHeight + 2 + 2;
			final int boxX = Math.max(0, cursorX - 5 - boxWidth);
			final int boxY = cursorY - 5 - boxHeight;
			GfxUtil.setColor(graphics, 77);
			graphics.drawRect(boxX, boxY, boxWidth, boxHeight);
			GfxUtil.setColor(graphics, 76);
			graphics.fillRect(boxX + 1, boxY + 1, boxWidth - 1, boxHeight - 1);
			host.drawText(label, 0, boxX + 3
					+ (labelWidth >> 1), boxY + 2, 17);
		}
	}

	public final void setFocusActor(final Actor focusActor) {
		this.focusActor = focusActor;
		if (focusActor != null) {
			final int[] offset = this.scratchBuffer;
			focusActor.readPosition(offset);
			this.goalX = offset[0];
			this.goalY = offset[1];
			// Setting an actor starts following toward it; null pins the goal to the current
			// cursor and stops following.
			this.following = true;
			return;
		}
		this.goalX = this.camX;
		this.goalY = this.camY;
		this.following = false;
	}

	// Selects the closest actor within a cone around the pressed direction.
	private void pickNearestActor(final int angle) {
		final int[] offset = this.scratchBuffer;
		Actor best = null;
		// Distances are in 1/256 pixels, so 7680 is 30 pixels; only actors nearer than that can be
		// picked.
		int bestDist = 7680;
		final int camX = this.camX;
		final int camY = this.camY;
		final int direction = MathUtil.wrapAngle(angle);
		final Actor[] actors;
		for (int length = (actors = this.getActors()).length, i = 0; i < length; ++i) {
			final Actor actor = actors[i];
			actor.readPosition(offset);
			final int actorX = offset[0];
			final int actorY = offset[1];
			// Candidates need flag 1, must not be the current focus, must lie within 176 pixels
			// across and 220 pixels down, and within the angle limit of the pressed direction; the
			// nearest wins.
			if (actor != this.focusActor && actor.hasFlag(1)) {
				final int dx = Math.abs(camX - actorX);
				final int dy = Math.abs(camY - actorY);
				int dist;
				if (dx <= 11534336 && dy <= 14417920
						&& Math.abs(MathUtil.wrapAngle(direction
								- MathUtil.angle(actorY - camY, actorX - camX))) < 51472
						&& (dist = MathUtil.approxDist(
								camX - actorX >> 8, camY - actorY >> 8)) < bestDist) {
					best = actor;
					bestDist = dist;
				}
			}
		}
		if (best != null) {
			this.setFocusActor(best);
			this.focusCooldown = 200;
		}
	}

	final void recomputeGoal() {
		final Bounds cityMap = this.cityMap;
		final Npc household = this.household;
		int offsetXWorld = this.goalX;
		int offsetYWorld = this.goalY;
		// An actor doing an action comes first. Otherwise, with the action menu open or a
		// household focus set, the goal shifts by a quarter of the view width: left for agents,
		// right for other actors, so the menu does not hide the actor.
		if (this.moveActor != null) {
			final int[] offset = this.scratchBuffer;
			this.moveActor.readPosition(offset);
			offsetXWorld = offset[0];
			offsetYWorld = offset[1];
		} else if (this.actionMenuOpen || household.getFocus() != -1) {
			Actor chosenActor;
			// With the menu closed, the focused agent is used when its id matches the household
			// focus.
			if ((chosenActor = this.chosenActor) == null && this.focusActor != null
					&& this.focusActor.hasFlag(16384)
					&& ((Agent) this.focusActor).getTargetId() == household.getFocus()) {
				chosenActor = this.focusActor;
			}
			if (chosenActor != null) {
				final int sideShift = this.viewWidth << 14;
				if (chosenActor.hasFlag(16384)) {
					offsetXWorld -= sideShift;
				} else {
					offsetXWorld += sideShift;
				}
			}
		}
		final Point3 mapSize = cityMap.getMapSize();
		final int halfViewWidth = cityMap.getViewWidth() >> 1;
		final int halfViewHeight = cityMap.getViewHeight() >> 1;
		final int minX = halfViewWidth << 16;
		// The map size is 16 pixels per column and 8 per row. Half the view is kept in from each
		// edge, so the view stays on the map.
		final int maxX = (mapSize.stride << 4) - halfViewWidth - 1 << 16;
		// Example: stride 40 is 640 pixels; a 176 pixel view keeps x between 88 and 640 - 88 - 1 =
		// 551.
		final int minY = halfViewHeight << 16;
		final int maxY = (mapSize.rows << 3) - halfViewHeight - 1 << 16;
		this.targetX = MathUtil.clamp(offsetXWorld, minX, maxX);
		this.targetY = MathUtil.clamp(offsetYWorld, minY, maxY);
	}

	public final void setActionOwner(final Actor moveActor) {
		// While the action menu is open the call is ignored, so the camera stays on the menu's
		// actor.
		if (!this.actionMenuOpen) {
			this.moveActor = moveActor;
			this.focusActor = null;
			if (moveActor == null) {
				this.noTarget = true;
			}
		}
	}

	private void clearTarget() {
		this.moveActor = null;
		this.noTarget = false;
	}

	/**
	 * Moves the map camera towards the target with speeding up velocity. The step is 1441 at the
	 * start and grows by delta<<5 per tick, up to ±11534. It snaps when it would overshoot.
	 */
	private void moveCamera(final int delta) {
		final Bounds cityMap;
		final int startX = (cityMap = this.cityMap).getCamX();
		final int startY = cityMap.getCamY();
		this.recomputeGoal();
		final int signX = MathUtil.sign(this.targetX - startX);
		final int signY = MathUtil.sign(this.targetY - startY);
		// Each axis starts at 1441 toward the target, grows by delta << 5 while the direction
		// holds, and flips to 1441 the other way when the sign changes. At the target a non-zero
		// speed flips, and the next step snaps back onto the target.
		if (signX > 0 && this.velX > 0) {
			this.velX += delta << 5;
		} else if (signX > 0 && this.velX <= 0) {
			this.velX = 1441;
		} else if (signX < 0 && this.velX < 0) {
			this.velX -= delta << 5;
		} else if (signX < 0 && this.velX >= 0) {
			this.velX = -1441;
		} else if (signX == 0 && this.velX > 0) {
			this.velX = -1441;
		} else if (signX == 0 && this.velX < 0) {
			this.velX = 1441;
		}
		if (this.velX < -11534) {
			this.velX = -11534;
		}
		if (this.velX > 11534) {
			this.velX = 11534;
		}
		if (signY > 0 && this.velY > 0) {
			this.velY += delta << 5;
		} else if (signY > 0 && this.velY <= 0) {
			this.velY = 1441;
		} else if (signY < 0 && this.velY < 0) {
			this.velY -= delta << 5;
		} else if (signY < 0 && this.velY >= 0) {
			this.velY = -1441;
		} else if (signY == 0 && this.velY > 0) {
			this.velY = -1441;
		} else if (signY == 0 && this.velY < 0) {
			this.velY = 1441;
		}
		if (this.velY < -11534) {
			this.velY = -11534;
		}
		if (this.velY > 11534) {
			this.velY = 11534;
		}
		int newX = startX + this.velX * delta;
		int newY = startY + this.velY * delta;
		int atTargetX;
		// A step that would pass the target is cut to the target, which counts as reached.
		if ((this.velX > 0 && newX > this.targetX)
				|| (this.velX < 0 && newX < this.targetX)) {
			atTargetX = 1;
			newX = this.targetX;
		} else {
			atTargetX = (newX == this.targetX ? 1 : 0);
		}
		int atTargetY;
		if ((this.velY > 0 && newY > this.targetY)
				|| (this.velY < 0 && newY < this.targetY)) {
			atTargetY = 1;
			newY = this.targetY;
		} else {
			atTargetY = (newY == this.targetY ? 1 : 0);
		}
		this.lastVelX = this.velX;
		this.lastVelY = this.velY;
		cityMap.setCameraX(newX);
		cityMap.setCameraY(newY);
		this.arrived = (atTargetX != 0 && atTargetY != 0);
		// The cursor moves with the camera only while an action owner or noTarget is set.
		if (this.moveActor != null || this.noTarget) {
			this.camX += newX - startX;
			this.camY += newY - startY;
		}
	}

	protected final Actor[] getActors() {
		// The array is rebuilt only after the stack changed, so the same array is returned between
		// changes.
		if (this.actorsDirty) {
			this.actorsDirty = false;
			this.actorArray = new Actor[this.actors.size()];
			this.actors.copyInto(this.actorArray);
		}
		return this.actorArray;
	}

	protected final Agent[] getAgents() {
		if (this.agentsDirty) {
			this.agentsDirty = false;
			final Actor[] actors = this.getActors();
			int count = 0;
			// Two passes count and then copy the actors with flag 16384.
			for (int i = 0; i < actors.length; ++i) {
				if (actors[i].hasFlag(16384)) {
					++count;
				}
			}
			final Agent[] agents = new Agent[count];
			int next = 0;
			for (int j = 0; j < actors.length; ++j) {
				if (actors[j].hasFlag(16384)) {
					agents[next] = (Agent) actors[j];
					++next;
				}
			}
			this.agentArray = agents;
		}
		return this.agentArray;
	}

	public final Actor findActorByKind(final int kind) {
		final Actor[] actors = this.getActors();
		// The search starts at a random actor and wraps. Example: 5 actors starting at 3 are
		// checked as 3, 4, 0, 1, 2.
		final int randomSlot = super.host.randomInt(0, actors.length - 1);
		for (int i = 0; i < actors.length; ++i) {
			final Actor actor;
			if ((actor = actors[(randomSlot + i) % actors.length]).getKind() == kind) {
				return actor;
			}
		}
		return null;
	}

	public final boolean hasActorAt(final int state, final int x, final int y) {
		// Positions are compared as tiles, so any actor of the type on the same tile counts.
		final int tileX = Bounds.toTileX(x);
		final int tileY = Bounds.toTileY(y);
		final Actor[] actors = this.getActors();
		for (int i = 0; i < actors.length; ++i) {
			final Actor actor;
			if ((actor = actors[i]).getType() == state) {
				final int actorX = Bounds.toTileX(actor.getPositionX());
				final int actorY = Bounds.toTileY(actor.getPositionY());
				if (actorX == tileX && actorY == tileY) {
					return true;
				}
			}
		}
		return false;
	}

	public final Actor findActorByType(final int state) {
		final Actor[] actors = this.getActors();
		final int randomSlot = super.host.randomInt(0, actors.length - 1);
		for (int i = 0; i < actors.length; ++i) {
			final Actor actor;
			if ((actor = actors[(randomSlot + i) % actors.length]).getType() == state) {
				return actor;
			}
		}
		return null;
	}

	public final Actor findActorByFlags(final int mask) {
		final Bounds cityMap = this.cityMap;
		final Actor[] actors = this.getActors();
		final int randomSlot = super.host.randomInt(0, actors.length - 1);
		for (int i = 0; i < actors.length; ++i) {
			final Actor actor = actors[(randomSlot + i) % actors.length];
			// 768 is 256 | 512, the two extra flags that option rows 5 to 8 test.
			if ((cityMap.getTileAnchor(actor.getKind()) & mask) != 0
					&& actor.hasSlotLeft() && !actor.hasExtraFlag(768)) {
				return actor;
			}
		}
		return null;
	}

	public final Agent findAgent(final int id) {
		final Agent[] agents;
		// Linear search by target id; null when no agent has it.
		for (int length = (agents = this.getAgents()).length, i = 0; i < length; ++i) {
			final Agent agent;
			if ((agent = agents[i]).getTargetId() == id) {
				return agent;
			}
		}
		return null;
	}

	/**
	 * Only kinds flagged 0x4000 (agent) or 0x2000 (actor) are created. Any other kind returns
	 * null. Kind 0 becomes the player.
	 */
	public final Actor spawnActor(final int kind, final int x, final int y,
			final int dir, final int id) {
		final int kindFlags = this.cityMap.getTileFlags(kind);
		Actor actor = null;
		if ((kindFlags & 0x4000) != 0x0) {
			// Kind 0 also becomes the player.
			actor = new Agent(this);
			if (kind == 0) {
				this.player = (Agent) actor;
			}
		} else if ((kindFlags & 0x2000) != 0x0) {
			actor = new Actor(this);
		}
		if (actor != null) {
			actor.spawn(kind, x, y, dir, id);
			actor.setActive(true);
			this.actors.addElement(actor);
			// Both caches are marked dirty so the next getActors or getAgents call sees the new
			// actor.
			this.actorsDirty = true;
			if (actor.hasFlag(16384)) {
				this.agentsDirty = true;
			}
			if (actor.hasFlag(16384)) {
				final Agent agent = (Agent) actor;
				// Outside edit mode, each new agent takes a placement slot. Every caller must first
				// make sure findEmptySlot is not -1, or the write below fails.
				if (!this.isEditMode()) {
					++this.workCount;
					final int empty = this.findEmptySlot();
					this.slotTargets[empty] = (byte) agent.getTargetId();
				}
			}
		}
		return actor;
	}

	public final Actor spawnActor(final int kind, final Actor near, final int characterId) {
		final int[] offset = this.scratchBuffer;
		int attempt = 0;
		// Cells around the given actor are tried from attempt 0 upward until one is walkable, and
		// the actor is spawned there facing direction 0.
		do {
			near.computeCellPos(offset, attempt);
			attempt++;
		} while (!this.cityMap.isWalkable(offset[0], offset[1]));
		return this.spawnActor(kind, offset[0], offset[1], 0, characterId);
	}

	public final Actor placeActor(final int kind, final int tileX, final int tileY,
								  final int dir, final int id) {
		// Tile coordinates are turned into world positions first.
		return this.spawnActor(kind, Bounds.fromTileX(tileX), Bounds.fromTileY(tileY), dir, id);
	}

	public final void addMarker(final int x, final int y, final int markX,
								final int markY) {
		final Actor actor;
		// A marker is kind 5 with direction 3 and id -1; its target point is set only when the
		// spawn succeeded.
		if ((actor = this.spawnActor(5, x, y, 3, -1)) != null) {
			actor.setAction(markX, markY);
		}
	}

	/**
	 * Clears focus and the open menu that point to this actor before it is removed. For an agent, it
	 * frees the placement slot and starts the slot timer.
	 */
	public final void removeActor(final Actor removed) {
		if (this.focusActor == removed) {
			this.setFocusActor(null);
		}
		if (this.actionMenuOpen && this.chosenActor == removed) {
			this.closeActionMenu();
		}
		int characterId = -1;
		if (removed.hasFlag(16384)) {
			characterId = removed.getTargetId();
		}
		// The actor is deactivated and removed before its slot is freed.
		removed.setActive(false);
		this.actors.removeElement(removed);
		this.actorsDirty = true;
		if (characterId != -1) {
			this.agentsDirty = true;
			final int emptySlot;
			if ((emptySlot = GameCanvas.indexOf(characterId, this.slotTargets)) != -1) {
				// Example: counter 0 of zero gives 512 | 0x4000 = 16896 for the slot's unload.
				final int value = this.household.getCounter(characterId, 0) == 0 ? 512 : 256;
				super.host.unloadGroups(value | 0x4000, emptySlot);
				this.slotTargets[emptySlot] = -1;
			}
		}
	}

	private void tickActors(final int delta) {
		final Actor[] actors;
		if ((actors = this.getActors()) != null) {
			for (int i = 0; i < actors.length; ++i) {
				actors[i].update(delta);
			}
		}
	}

	private void closeActionMenu() {
		this.actionMenuOpen = false;
		this.subListOpen = false;
		this.savedMenuRow = -1;
		this.chosenActor = null;
		this.updateSoftKeys();
		// Calling setFocusActor with the same actor refreshes the goal and resumes following it.
		this.setFocusActor(this.focusActor);
	}

	private int currentActorId() {
		final Npc household = this.household;
		// An open action menu on an agent gives that agent's id; otherwise the household focus is
		// used while active, and -1 means none.
		if (!this.suspended && this.actionMenuOpen) {
			if (this.chosenActor != null && this.chosenActor.hasFlag(16384)) {
				return ((Agent) this.chosenActor).getTargetId();
			}
		} else if (household.isFocusActive()) {
			return household.getFocus();
		}
		return -1;
	}

	private void drawActorPanel(final Graphics graphics) {
		final Npc household = this.household;
		int currentId = this.currentActorId();
		// A menu on an agent hides the name strip. A target that the household has set shows it.
		int showName = this.actionMenuOpen && !this.suspended ? 0 : 1;
		if (!this.suspended && this.actionMenuOpen) {
			if (this.chosenActor != null && this.chosenActor.hasFlag(16384)) {
				currentId = ((Agent) this.chosenActor).getTargetId();
			}
		} else if (household.isFocusActive()) {
			showName = 1;
			currentId = household.getFocus();
		}
		if (currentId != -1) {
			final GameCanvas gameCanvas = super.host;
			final int[] relations = this.scratchBuffer;
			// collectOptions writes up to two pairs of relation and fraction into scratchBuffer,
			// ending with -1.
			household.collectOptions(currentId, relations);
			final int relationCount = ((relations[0] != -1) ? 1 : 0) + ((relations[2] != -1) ? 1 : 0);
			final int panelWidth = gameCanvas.getWidth() >> 1;
			final int noticeHeight = GfxUtil.getFrameHeight(158, 0);
			final int panelBottom = gameCanvas.getHeight() - 9 - this.bottomBarHeight;
			// Each row is 15 pixels. Example: two relations give 3 rows, so the panel starts 45
			// pixels above the bottom bar, raised again when a notice shows.
			int panelTop = panelBottom - 15 * (relationCount + 1);
			if (this.noticeId != -1) {
				panelTop -= noticeHeight;
			}
			int rowY = panelTop;
			// The first row shows the main state as a full bar.
			this.drawProgressRow(graphics, 1, rowY, panelWidth,
					household.getState(currentId), 65536, true);
			rowY += 15;
			int relation;
			for (int i = 0; i < 4 && (relation = relations[i]) != -1; i += 2) {
				this.drawProgressRow(graphics, 1, rowY, panelWidth, relation, relations[i + 1], false);
				rowY += 15;
			}
			if (showName != 0) {
				int activity = -1;
				final Actor currentActor;
				if ((currentActor = this.player.getPartnerActor()) != null
						&& currentActor.getTargetId() == currentId) {
					activity = household.getOptionName(this.player.getCurrentAction());
				}
				if (activity == 24) {
					activity = -1;
				}
				// The name box sits 18 pixels above the panel, and 12 more when an activity row
				// follows it.
				int boxY = panelTop - 14 - 4 - ((activity != -1) ? 12 : 0);
				final int textWidth = panelWidth - 4;
				GfxUtil.setColor(graphics, 76);
				graphics.fillRect(1, boxY, panelWidth, 14);
				GfxUtil.setColor(graphics, 77);
				graphics.drawRect(1, boxY, panelWidth, 14);
				gameCanvas.drawText(household.getCharacterName(currentId), 0,
						1 + (panelWidth >> 1), boxY + 3, 17);
				if (activity != -1) {
					boxY += 14;
					GfxUtil.setColor(graphics, 76);
					graphics.fillRect(1, boxY, panelWidth, 12);
					GfxUtil.setColor(graphics, 77);
					graphics.drawRect(1, boxY, panelWidth, 12);
					gameCanvas.drawStringInWidth(graphics, activity, 3, boxY + 2, textWidth);
				}
			}
		}
	}

	private void setDialog(final int dialogMode) {
		this.dialogMode = dialogMode;
		switch (dialogMode) {
		case 1:
			this.prepareMessage(77, 76);
			break;

		case 2:
			this.prepareMessage(71, 69);
			break;

		case 3:
			this.prepareMessage(73, 69);
			break;

		case 4:
			this.prepareMessage(75, 69);
			break;

		case 5:
			final GameCanvas host = super.host;
			final Npc household = this.household;
			// Eleven fixed rows always come first, followed by nine rows for the focused character
			// when one is set.
			final short[] dialogOptions = new short[35];
			final Icon[] dialogLabels = new Icon[35];
			GameCanvas.initMenuLines(dialogOptions, 109,
					host.getPageSize() - 4);
			GameCanvas.appendCode(dialogOptions, 0);
			dialogLabels[0] = GameCanvas.makeLabel("Give Money");
			GameCanvas.appendCode(dialogOptions, 0);
			dialogLabels[1] = GameCanvas.makeLabel("Advance 1 hour");
			GameCanvas.appendCode(dialogOptions, 0);
			dialogLabels[2] = GameCanvas.makeLabel("Advance 1 day");
			GameCanvas.appendCode(dialogOptions, 0);
			dialogLabels[3] = GameCanvas.makeLabel("Clear Motives");
			GameCanvas.appendCode(dialogOptions, 0);
			dialogLabels[4] = GameCanvas.makeLabel("Get Friends");
			GameCanvas.appendCode(dialogOptions, 0);
			dialogLabels[5] = GameCanvas.makeLabel("Break everything");
			GameCanvas.appendCode(dialogOptions, 0);
			dialogLabels[6] = GameCanvas.makeLabel("Fix everything");
			GameCanvas.appendCode(dialogOptions, 0);
			dialogLabels[7] = GameCanvas.makeLabel("Dirty everything");
			GameCanvas.appendCode(dialogOptions, 0);
			dialogLabels[8] = GameCanvas.makeLabel("Clean everything");
			GameCanvas.appendCode(dialogOptions, 0);
			dialogLabels[9] = GameCanvas.makeLabel("Unlock bonus");
			GameCanvas.appendCode(dialogOptions, 0);
			dialogLabels[10] = GameCanvas.makeLabel("Give all");
			final int focus;
			if ((focus = household.getFocus()) != -1) {
				final String name = host.getText(household.getCharacterName(focus))
						.toString();
				GameCanvas.appendCode(dialogOptions, 3);
				dialogLabels[11] = GameCanvas.makeLabel(new StringBuffer()
						.append(name).append(": Friends").toString());
				GameCanvas.appendCode(dialogOptions, 4);
				dialogLabels[12] = GameCanvas.makeLabel(new StringBuffer()
						.append(name).append(": Disliked").toString());
				GameCanvas.appendCode(dialogOptions, 5);
				dialogLabels[13] = GameCanvas.makeLabel(new StringBuffer()
						.append(name).append(": Romance").toString());
				GameCanvas.appendCode(dialogOptions, 6);
				dialogLabels[14] = GameCanvas.makeLabel(new StringBuffer()
						.append(name).append(": Good Friends").toString());
				GameCanvas.appendCode(dialogOptions, 7);
				dialogLabels[15] = GameCanvas.makeLabel(new StringBuffer()
						.append(name).append(": Enemies").toString());
				GameCanvas.appendCode(dialogOptions, 8);
				dialogLabels[16] = GameCanvas.makeLabel(new StringBuffer()
						.append(name).append(": Date").toString());
				GameCanvas.appendCode(dialogOptions, 9);
				dialogLabels[17] = GameCanvas.makeLabel(new StringBuffer()
						.append(name).append(": Best Friends").toString());
				GameCanvas.appendCode(dialogOptions, 10);
				dialogLabels[18] = GameCanvas.makeLabel(new StringBuffer()
						.append(name).append(": Nemesis").toString());
				GameCanvas.appendCode(dialogOptions, 11);
				dialogLabels[19] = GameCanvas.makeLabel(new StringBuffer()
						.append(name).append(": Partner").toString());
			}
			this.dialogOptions = dialogOptions;
			this.dialogLabels = dialogLabels;
			// The selection starts on the first row.
			this.dialogOptions[2] = 0;
			break;

		default:
			break;
		}
		this.updateSoftKeys();
	}

	private void beginEdit() {
		if (this.actionMenuOpen) {
			this.closeActionMenu();
		}
		if (this.sideMenuOpen) {
			this.closeSideMenu();
		}
		this.clearDirectionKeys();
		this.editMenuOpen = true;
		this.dialogMode = 0;
		// The edit menu opens on its first row with the other menus closed.
		this.menuDefaults[2] = 0;
		this.updateSoftKeys();
	}

	private void endEdit() {
		this.editMenuOpen = false;
		this.updateSoftKeys();
	}

	private void openSideMenu() {
		this.exitPending = false;
		if (this.actionMenuOpen) {
			this.closeActionMenu();
		}
		this.clearDirectionKeys();
		final short[] codes = this.hudMenuCodes;
		this.sideMenuOpen = true;
		// Rows added depend on the queue, the household and the mode; the eight page codes at the
		// end are always present.
		GameCanvas.initMenuLines(codes, 35, super.host.getPageSize());
		if (this.queueSize > 0) {
			GameCanvas.appendCode(codes, 100);
		}
		if (this.household.isBlocked(null) && !this.isEditMode()) {
			GameCanvas.appendCode(codes, 211);
		}
		if (!this.isEditMode()) {
			GameCanvas.appendCode(codes, 212);
		}
		if (this.household.isRestricted()) {
			GameCanvas.appendCode(codes, 711);
		}
		if (this.isEditMode() || this.cityMap.getMode() != 0) {
			GameCanvas.appendCode(codes, 213);
		}
		GameCanvas.appendCode(codes, 102);
		GameCanvas.appendCode(codes, 101);
		GameCanvas.appendCode(codes, 103);
		GameCanvas.appendCode(codes, 104);
		GameCanvas.appendCode(codes, 105);
		GameCanvas.appendCode(codes, 106);
		GameCanvas.appendCode(codes, 108);
		GameCanvas.appendCode(codes, 109);
		this.updateSoftKeys();
	}

	private void closeSideMenu() {
		this.sideMenuOpen = false;
		this.updateSoftKeys();
	}

	private void setMenu(final int page) {
		switch (page) {
		case 0:
			// The character list keeps its row when returning from page 9, and starts at 0
			// otherwise.
			if (this.menuIndex != 9) {
				this.subIndex = 0;
			}
			this.setWindow(this.household.countKnownCharacters(),
					16, this.subIndex);
			break;
		case 3:
			int messageId = 402;
			// The text is 405 when no event is pending, 403 when no event slot is free, and 402
			// otherwise.
			if (this.household.getPendingEvent() == -1) {
				messageId = 405;
			} else if (!this.household.hasFreeEventSlot()) {
				messageId = 403;
			}
			super.host.prepareText(messageId, super.popupWidth);
			this.setWindow(4, MenuList.rowSpacing, -1);
			break;
		case 4:
			this.setWindow(this.household.getMeterCount(), 17,
					-1);
			break;
		case 5:
			this.setWindow(this.household.countPhaseEvents(),
					MenuList.rowSpacing, -1);
			break;
		case 6:
			this.setWindow(this.household.countUnowned(),
					30, (this.menuIndex == 10) ? this.pendingSlot
							: 0);
			break;
		case 7:
			this.setState(5);
			break;
		case 8:
			// Leaving the pages goes back to play; unless exitPending is set, the side menu
			// reopens and the row code of the page is passed to insertCode.
			this.setState(5);
			if (!this.exitPending) {
				this.openSideMenu();
				int rowCode = -1;
				switch (this.menuIndex) {
				case 0:
					rowCode = 102;
					break;
				case 1:
					rowCode = 101;
					break;
				case 2:
					rowCode = 103;
					break;
				case 3:
					rowCode = 104;
					break;
				case 4:
					rowCode = 105;
					break;
				case 5:
					rowCode = 106;
					break;
				case 6:
					rowCode = 108;
					break;
				default:
					break;
				}
				if (rowCode != -1) {
					GameCanvas.insertCode(this.hudMenuCodes, rowCode);
				}
			}
			break;
		case 9:
			this.subIndex = this.getFocusIndex();
			this.updateSelection();
			break;
		case 10:
			// The owned item's recipe is found before its ingredient list is shown.
			this.pendingSlot = this.getFocusIndex();
			this.selectedSlot = this.cityMap.findRecipeFor(this.ownedAtSlot());
			this.setWindow(this.cityMap.getIngredientCount(this.selectedSlot), 30, -1);
			break;
		case 11:
			this.exitPending = true;
			GameCanvas.getInstance().prepareText(725, super.itemWidth);
			break;
		default:
			break;
		}
		// menuIndex changes only after the switch, so the cases can still test the page being
		// left.
		this.menuIndex = page;
		this.updateSoftKeys();
	}

	private void updateSelection() {
		final int character;
		if ((character = this.selectedCharacter()) != this.lastCharacter) {
			this.lastCharacter = character;
			final GameCanvas gameCanvas = super.host;
			// 98304 is 32768 | 65536, the two preview effects this method loads, so the old
			// preview is dropped before the new one loads.
			gameCanvas.unloadGroups(98304, 1);
			final int effectId;
			if (this.household.getCounter(character, 0) == 0) {
				effectId = 32768;
			} else {
				effectId = 65536;
			}
			this.cityMap.fillColorSwap(character, this.slotX, this.slotY);
			gameCanvas.loadAllWith(effectId, this.slotX, this.slotY, 1);
		}
	}

	public final void drawRelationRow(final Graphics graphics, final int x,
			final int y, final int width, final int height) {
		final GameCanvas gameCanvas = super.host;
		final Npc household = gameCanvas.getHousehold();
		if (this.getItemCount() == 0) {
			gameCanvas.drawText(489, 0, x + (width >> 1),
					y + 1, 17);
			return;
		}
		if (this.maxLabelWidth == 0) {
			int widest = 0;
			// Widths are measured from character 1 on, so character 0 is not counted.
			final int total = household.getCharacterCount();
			for (int i = 1; i < total; ++i) {
				final int labelWidth;
				if ((labelWidth = gameCanvas
						.getTextWidth(household.getCharacterName(i), 0)) > widest) {
					widest = labelWidth;
				}
			}
			this.maxLabelWidth = widest;
		}
		// Example: width 150 with 50 pixel labels gives a 97 pixel bar starting at x + 52.
		final int barWidth = width - this.maxLabelWidth - 3;
		final int barX = x + width - barWidth - 1;
		final int textX = x + 1;
		int rowY = y;
		int index = this.getScrollTop();
		final int focusIndex = this.getFocusIndex();
		while (rowY < y + height && index < this.getItemCount()) {
			final int sim = household.getKnownCharacter(index);
			final int id = household.getCharacterName(sim);
			if (index == focusIndex) {
				this.paintBox(graphics, x, rowY, width, 17, y
						+ height, 82, index);
			}
			gameCanvas.drawText(id, 0, textX, rowY + 5, 20);
			this.drawProgressRow(graphics, barX, rowY + 2,
					barWidth, household.getState(sim), 65536, true);
			rowY += 17;
			++index;
			MenuList.paintSeparator(graphics, x, rowY, width);
		}
	}

	private void drawMenuPanel(final Graphics graphics, final boolean selecting) {
		final Npc household = this.household;
		int level = 0;
		int regionId;
		int job;
		// Region 8 shows a job being chosen, 6 the current job and 5 no job.
		if (selecting) {
			regionId = 8;
			job = this.selectedJob;
			level = this.selectedLevel;
		} else if ((job = household.getCurrentId(0)) == -1) {
			regionId = 5;
		} else {
			regionId = 6;
			level = household.getCurrentIndex(0);
		}
		// Title 101 is the default; a choice shows 454 for no job, 456 for the current job and 455
		// for another one.
		int title = 101;
		if (job == -1) {
			if (selecting) {
				title = 454;
			}
		} else {
			final GameCanvas host = super.host;
			if (selecting) {
				title = job == household.getCurrentId(0) ? 456 : 455;
			}
			this.setIconSlot(1, title);
			this.setIconSlot(2, household.getJobName(job));
			this.setIconSlot(3, household.getStepTitle(job, level));
			final int salary = household.getStepSalary(job, level);
			final Icon salaryIcon = host.createIcon();
			host.pushMoney(salary);
			host.bindIcon(-9, salaryIcon);
			this.setIconSlot(4, -9);
			this.setIconSlot(6, household.getCharacterName(household.getJobCharacter(job)));
			final int flags = household.getStepMask(job, level);
			final Icon daysIcon = host.createIcon();
			final Icon separator = host.getText(27);
			host.pushLabel(host.daysLabelId);
			int count = 0;
			// Each day whose flag is in the step mask adds its name, with text 27 between names.
			for (int i = 0; i < Npc.dayFlags.length; i++) {
				if ((flags & Npc.dayFlags[i]) != 0) {
					if (count > 0) {
						host.appendText(separator);
					}
					host.pushLabel(Npc.messageIds[i]);
					count++;
				}
			}
			host.bindIcon(-8, daysIcon);
			this.setIconSlot(7, -8);
			final Icon hoursIcon = host.createIcon();
			final int start = household.getStepStart(job, level);
			host.pushLabel(host.hoursLabelId);
			host.pushTimeOfDay(start);
			host.pushLabel(487);
			host.pushTimeOfDay(household.getStepEnd(job, level));
			host.bindIcon(-7, hoursIcon);
			this.setIconSlot(8, -7);
			if (!selecting) {
				final Icon extrasIcon = host.createIcon();
				int extras = 0;
				for (int i = 0; i < Npc.extraMasks.length; i++) {
					if ((flags & Npc.extraMasks[i]) != 0) {
						host.pushLabel(Npc.extraModeMessageIds[i]);
						extras++;
					}
				}
				if (extras > 0) {
					host.bindIcon(-6, extrasIcon);
					this.setIconSlot(9, -6);
				} else {
					this.setIconSlot(9, 489);
				}
			}
		}
		this.setIconSlot(1, title);
		this.paintRegion(graphics, regionId);
	}

	public final int drawSkillRow(final Graphics graphics, final int x, final int y,
			final int width, final int skill) {
		final GameCanvas host = super.host;
		final Npc household = this.household;
		// A null graphics only measures: the call returns the row height, two lines, without
		// drawing.
		if (this.maxStatWidth == 0) {
			final int count = household.getSkillCount();
			int widest = 0;
			for (int i = 0; i < count; i++) {
				final int labelWidth;
				if ((labelWidth = host.getTextWidth(household.getSkillName(i), 0)) > widest) {
					widest = labelWidth;
				}
			}
			this.maxStatWidth = widest;
		}
		if (graphics != null) {
			final int name = household.getSkillName(skill);
			final int value = household.getLevel(skill);
			final int levelLabel = household.getStepTarget(skill);
			final int barWidth = width - this.maxStatWidth - 1;
			final int barX = x + width - barWidth;
			host.drawText(name, 0, x, y + 1, 20);
			final int barY = y + 1;
			final int inner = barWidth - 2;
			// The value is 16.16 and >> 10 keeps 1/64 steps, so 320 is 5.0. Example: 2.5 gives
			// 160, which fills half the inner width.
			final int fill = inner * (value >> 10) / 320;
			final int spriteHeight = GfxUtil.getFrameHeight(150, 0);
			final int innerX = barX + 1;
			final int innerY = barY + 1;
			final int boxHeight = spriteHeight + 2;
			GfxUtil.setColor(graphics, 77);
			graphics.drawRect(barX, barY, barWidth - 1, boxHeight - 1);
			final int clipX = graphics.getClipX();
			final int clipY = graphics.getClipY();
			final int clipWidth = graphics.getClipWidth();
			final int clipHeight = graphics.getClipHeight();
			graphics.setClip(innerX, clipY, inner, clipHeight);
			GfxUtil.drawSpriteAt(graphics, 150, 0, innerX, innerY);
			graphics.setClip(clipX, clipY, clipWidth, clipHeight);
			GfxUtil.setColor(graphics, 77);
			// Divider lines at fifths are drawn over both the empty and the filled bar, with a
			// different colour each time.
			for (int i = 1; i < 5; i++) {
				graphics.fillRect(barX + barWidth * i / 5, innerY, 1, spriteHeight);
			}
			graphics.setClip(innerX, clipY, fill, clipHeight);
			GfxUtil.drawSpriteAt(graphics, 151, 0, innerX, innerY);
			GfxUtil.setColor(graphics, 76);
			for (int i = 1; i < 5; i++) {
				graphics.fillRect(barX + barWidth * i / 5, innerY, 1, spriteHeight);
			}
			graphics.setClip(clipX, clipY, clipWidth, clipHeight);
			host.drawText(levelLabel, 0, barX - 5, y + super.lineHeight + 1, 20);
		}
		return super.lineHeight << 1;
	}

	public final int drawEventRow(final Graphics graphics, final int x, final int y,
			final int width) {
		if (graphics != null) {
			final int iconHeight = GfxUtil.getFrameHeight(98, 0);
			final int iconY = (MenuList.rowSpacing >> 1) - (iconHeight >> 1);
			final int barWidth = width - 15;
			final int barX = x + width - barWidth;
			final int middle = MenuList.rowSpacing >> 1;
			final Npc household;
			final int event = (household = this.household).getPendingEvent();
			final int eventName = household.getEventName(event);
			int icon = 120;
			// Icon 41 shows when no event is pending, 120 otherwise.
			if (event == -1) {
				icon = 41;
			}
			super.host.drawSlotString(9, eventName, 0, barWidth, barX, y + middle, 6);
			GfxUtil.drawSpriteAt(graphics, icon, 0, x, y + iconY);
		}
		// The event prompt gets a taller row than the info page.
		if (this.mode == 14) {
			return MenuList.rowSpacing + 1;
		}
		return MenuList.rowSpacing - 15;
	}

	public final void drawMeterRow(final Graphics graphics, final int x, final int y,
			final int width, final int height) {
		final GameCanvas host = super.host;
		final Npc household = host.getHousehold();
		final int count = household.getMeterCount();
		if (this.maxMotiveWidth == 0) {
			int widest = 0;
			for (int i = 0; i < count; i++) {
				final int labelWidth;
				if ((labelWidth = host.getTextWidth(household.getMeterLabel(i), 0)) > widest) {
					widest = labelWidth;
				}
			}
			this.maxMotiveWidth = widest;
		}
		final int textX = x + 1;
		final int barWidth = width - this.maxMotiveWidth - 3;
		final int barX = x + width - barWidth - 1;
		int rowY = y;
		int index = this.getScrollTop();
		while (rowY < y + height && index < this.getItemCount()) {
			host.drawText(household.getMeterLabel(index), 0, textX, rowY + 5, 20);
			final int meter = household.getMeter(index);
			final int barY = rowY + 5;
			drawBar(graphics, barX, barY, barWidth, 65536, 155, 156, 154, 0);
			// The bar is drawn full in frame 0 first, then filled by meter / 100 in 16.16, in
			// frame 2 when the meter is under 35.
			final int frame = meter < 2293760 ? 2 : 1;
			drawBar(graphics, barX, barY, barWidth, MathUtil.div(meter, 6553600), 155, 156, 154, frame);
			rowY += 17;
			index++;
			MenuList.paintSeparator(graphics, x, rowY, width);
		}
	}

	private int ownedAtSlot() {
		return this.household.getOwnedItem(this.getFocusIndex());
	}

	public final void drawItemRow(final Graphics graphics, final int x, final int y,
			final int width, final int height, final int listKind) {
		final GameCanvas host = super.host;
		final Npc household = this.household;
		final Bounds cityMap = this.cityMap;
		final int textX = x + 1 + 1;
		final int right = x + width - 1;
		final int dividerX = right - 25;
		GfxUtil.setColor(graphics, 75);
		graphics.fillRect(dividerX, y, 1, height);
		int rowY = y;
		int index = this.getScrollTop();
		final int focus = this.getFocusIndex();
		while (rowY < y + height && index < this.getItemCount()) {
			int item;
			// List kind 5 lists owned items, 9 shop items, and any other kind the ingredients of
			// selectedSlot.
			if (listKind == 5) {
				item = household.getOwnedItem(index);
			} else if (listKind == 9) {
				item = cityMap.getShopItem(index);
			} else {
				item = cityMap.getIngredient(this.selectedSlot, index);
			}
			final int label = cityMap.getItemLabel(item);
			if (index == focus) {
				this.paintBox(graphics, x, rowY, width, 30, y + height, 82, index);
			}
			host.prepareText(label, 70);
			host.drawPreparedText(textX, rowY + 15 - 5, 20);
			final int owned;
			// The count shows as owned, text 27, capacity; kind 6 shows it even at 0 and uses 1 as
			// the limit.
			if ((owned = household.getOwnedCount(item)) > 0 || listKind == 6) {
				final Icon icon = host.createIcon();
				host.pushValue(owned);
				host.pushLabel(27);
				if (listKind == 6) {
					host.pushValue(1);
				} else {
					host.pushValue(cityMap.getCapacity(item));
				}
				host.drawIcon(icon, 0, right, rowY + 15, 10);
			}
			rowY += 30;
			index++;
			MenuList.paintSeparator(graphics, x, rowY, width);
		}
	}

	public final int selectedCharacter() {
		return this.household.getKnownCharacter(this.subIndex);
	}

	// Draws a bar sprite clipped to the given 16.16 fraction of its width.
	private static void drawBar(final Graphics graphics, final int x, final int y,
			final int width, final int fraction, final int leftSprite,
			final int rightSprite, final int midSprite, final int frame) {
		final int clipX = graphics.getClipX();
		final int clipY = graphics.getClipY();
		final int clipWidth = graphics.getClipWidth();
		final int clipHeight = graphics.getClipHeight();
		// Example: width 100 at fraction 0.5 with 4 pixel ends gives filled 50 and a middle
		// min(92, 46) = 46 pixels wide.
		final int filled = MathUtil.mul(width, fraction);
		final int leftWidth = GfxUtil.getFrameWidth(leftSprite, frame);
		final int rightWidth = GfxUtil.getFrameWidth(rightSprite, frame);
		final int midWidth = Math.min(width - rightWidth - leftWidth, filled - leftWidth);
		graphics.setClip(x, clipY, filled, clipHeight);
		GfxUtil.drawSpriteAt(graphics, leftSprite, frame, x, y);
		GfxUtil.drawSpriteAt(graphics, rightSprite, frame, x + width - rightWidth, y);
		graphics.setClip(x + leftWidth, clipY, midWidth, clipHeight);
		GfxUtil.drawSpriteAt(graphics, midSprite, frame, x + leftWidth, y);
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	final void drawProgressRow(final Graphics graphics, final int x, final int y,
			int width, final int relation, final int fraction, final boolean full) {
		// The bar is drawn one pixel wider than asked.
		width++;
		final int flags;
		// Type flag 2 picks frame 1, flag 1 frame 3, and neither frame 2. A partial bar draws its
		// fill three frames later over a frame 0 background.
		final int frame = ((flags = this.household.getTypeFlags(relation)) & 2) != 0
				? 1 : (flags & 1) != 0 ? 3 : 2;
		drawBar(graphics, x, y, width, 65536, 148, 149, 147, full ? frame : 0);
		if (!full) {
			drawBar(graphics, x, y, width, fraction, 148, 149, 147, frame + 3);
		}
		final int label = this.household.getStateMessage(relation);
		super.host.drawText(label, 0, x + (width >> 1), y + 2, 17);
	}

	public final void selectJob(final int selectedJob, final int selectedSub) {
		this.selectedJob = selectedJob;
		this.selectedLevel = selectedSub;
		// With no job, message 410 is shown; a job the character cannot do opens its info screen;
		// otherwise the text is 457 with no current job, 459 for the same job and 458 for another
		// one.
		if (selectedJob == -1) {
			this.prepareMessage(410, 454);
		} else {
			if (!this.household.canPerform(selectedJob, selectedSub)) {
				this.showJobInfo(selectedJob, selectedSub);
				return;
			}
			final int current;
			final int message = (current = this.household.getCurrentId(0)) == -1 ? 457
					: current == selectedJob ? 459 : 458;
			super.host.prepareText(message, super.itemWidth);
		}
		this.setState(10);
	}

	public final void showJobInfo(final int selectedJob, final int selectedSub) {
		final Npc household = this.household;
		this.selectedJob = selectedJob;
		this.selectedLevel = selectedSub;
		final int message = household.getIconId(selectedJob);
		super.host.prepareText(message, super.itemWidth);
		this.setState(12);
	}

	public final void showJobResult() {
		this.dialogDone = false;
		final Npc household = this.household;
		this.prepareMessage(530, household.getStepTitle(household.getCurrentId(0), household.getCurrentIndex(0)));
		this.setState(13);
	}

	public final int drawCostRow(final Graphics graphics, final int x, int y,
			final int width, final int index) {
		final int cost = this.eventCounts[index];
		if (graphics != null && cost > 0) {
			final Bounds cityMap = this.cityMap;
			final GameCanvas host = super.host;
			int kind = 0;
			// Indexes 0 to 4 name item kinds 21 to 25; a row takes 10 pixels only when its count
			// is not 0.
			switch (index) {
			case 0:
				kind = 21;
				break;
			case 1:
				kind = 22;
				break;
			case 2:
				kind = 23;
				break;
			case 3:
				kind = 24;
				break;
			case 4:
				kind = 25;
				break;
			default:
				break;
			}
			final int textX = x + 1 + 16 + 1 + 1;
			y += 5;
			final Icon icon = host.createIcon();
			host.pushValue(cost);
			host.pushLabel(542);
			host.pushLabel(cityMap.getItemLabel(kind));
			host.drawIcon(icon, 0, textX, y, 6);
		}
		if (cost != 0) {
			return 10;
		}
		return 0;
	}

	public final boolean isIdleLong() {
		return this.idleTime > 20000;
	}

	private void resetIdle() {
		this.idleTime = 0;
		// Choosing an action also clears the player's own wants.
		this.player.clearWants();
	}

	// Periodically hands out wants to the other sims and, when idle, to the player's sim.
	private void tickNpcs(final int delta) {
		final GameCanvas host = super.host;
		final Npc household = this.household;
		this.npcTimer += delta;
		// NPC rounds run every 3000 units, or every 1500 while the household is active.
		int interval = 3000;
		if (household.isActive()) {
			interval = 1500;
		}
		if (this.npcTimer > interval) {
			this.npcTimer = 0;
			final int currentLot = this.cityMap.getMode();
			final int total = household.getCharacterCount();
			// For each sim but 0: a present agent gets want 1 for status bits 1 or 2, and want 4
			// or 256 for bit 0x10 depending on its lot. An absent sim with bit 8 on this lot is
			// spawned by an actor of kind 4 with random wants, if a slot is free.
			for (int i = 1; i < total; i++) {
				final int status = household.getSlotStatus(i);
				final Agent agent;
				if ((agent = this.findAgent(i)) != null) {
					if ((status & 3) != 0) {
						agent.addWants(1);
					}
					if ((status & 0x10) != 0) {
						if (currentLot == household.getCharacterGroup(i)) {
							agent.addWants(4);
						} else {
							agent.addWants(256);
						}
					}
				} else if ((status & 8) != 0 && currentLot == household.getCharacterGroup(i)
						&& this.findEmptySlot() != -1) {
					((Agent) this.spawnActor(1, this.findActorByKind(4), i))
							.addWants((host.rollChance() < 50 ? 2 : 0) | (host.rollChance() < 50 ? 8 : 0)
									| (host.rollChance() < 50 ? 64 : 0) | (host.rollChance() < 50 ? 32 : 0)
									| (host.rollChance() < 50 ? 16 : 0));
				}
			}
			final Agent[] agents = this.getAgents();
			// Agents are drawn at random agents.length times, so some may be picked twice. Idle
			// non-player agents with free slots get random wants, minus 2 and 16 when they are
			// away from their home lot.
			for (int i = 0; i < agents.length; i++) {
				final Agent agent;
				if ((agent = agents[host.randomInt(0, agents.length - 1)]).isModeIdle()
						&& agent.hasFreeSlots() && agent.getKind() != 0) {
					int wants = (host.rollChance() < 50 ? 2 : 0) | (host.rollChance() < 25 ? 8 : 0)
							| (host.rollChance() < 50 ? 64 : 0) | (host.rollChance() < 25 ? 16 : 0)
							| (host.rollChance() < 60 ? 32 : 0);
					if (currentLot != household.getCharacterGroup(agent.getTargetId())) {
						wants &= ~0x12;
					}
					agent.addWants(wants);
				}
			}
		}
		final Agent player = this.player;
		// With free will on, the player gets the household's needs only after 20000 idle units,
		// plus want 0x20 on a lot other than 0 while flag bit 1 of slot 0 is clear. With it off,
		// the player's wants are cleared.
		if (host.isFreeWillEnabled()) {
			if (!this.isIdleLong()) {
				this.idleTime += delta;
				return;
			}
			if (player.isModeIdle()) {
				int needs = household.computeFlags();
				if (this.cityMap.getMode() != 0 && !household.hasFlagBit(0, 1)) {
					needs |= 0x20;
				}
				player.addWants(needs);
			}
		} else {
			player.clearWants();
		}
	}

	private Actor getPlayerActor() {
		final Actor[] actors = this.getActors();
		// The search starts at a random actor and steps by index × 1543 + 3571 mod 257, skipping
		// results past the end. It returns the first actor with flag 2048 found within
		// actors.length probes, or null.
		int index = super.host.randomInt(0, actors.length - 1);
		for (int i = 0; i < actors.length; i++) {
			final Actor actor;
			if ((actor = actors[index]).hasFlag(2048)) {
				return actor;
			}
			while ((index = (index * 1543 + 3571) % 257) >= actors.length) {
			}
		}
		return null;
	}

	public final void sendHome(final Agent agent) {
		final Actor[] actors = this.getActors();
		Actor owned = null;
		Actor spare = null;
		for (int i = 0; i < actors.length; i++) {
			final Actor actor;
			// The first type 4 actor that the agent can reserve wins; otherwise the last type 7
			// actor with free slots is used. The player with neither gets deferred action 0.
			if ((actor = actors[i]).getType() == 4) {
				if (agent.reserveTarget(actor)) {
					owned = actor;
					break;
				}
			} else if (actor.getType() == 7 && actor.hasFreeSlots()) {
				spare = actor;
			}
		}
		if (owned == null) {
			owned = spare;
		}
		if (owned != null) {
			agent.boardTarget(owned);
			return;
		}
		if (agent.getTargetId() == 0) {
			agent.deferAction(0, null);
		}
	}

	public final void notifyAgent(final int event, final Agent source, final Actor target) {
		final Npc household = this.household;
		final int currentLot = this.cityMap.getMode();
		final Agent[] agents = this.getAgents();
		final int flags = household.getActionFlags(event);
		if (event == 12) {
			household.addFlagBit(0, 1);
		}
		for (final Agent agent : agents) {
			final int characterId;
			// Agents other than the player, the source and the target are offered the event in
			// order. Flag 0x20000 limits it to agents whose home is the current lot, and flag
			// 0x400000 stops after the first agent that accepts it.
			if ((characterId = agent.getTargetId()) != 0 && agent != target && agent != source
					&& ((flags & 0x20000) == 0 || household.getCharacterGroup(characterId) == currentLot)
					&& agent.tryEvent(event, source, target) && (flags & 0x400000) != 0) {
				return;
			}
		}
	}

	private void runMenuAction(final int code) {
		switch (code) {
		case 60:
			super.host.setMenuMode(1);
			return;
		case 61:
			super.host.setMenuMode(3);
			return;
		case 67:
			this.endEdit();
			return;
		case 70:
			this.setDialog(2);
			return;
		case 72:
			this.setDialog(3);
			return;
		case 74:
			this.setDialog(4);
			return;
		case 76:
			this.setDialog(1);
			return;
		// Row 100 drops the newest queued entry and flushes the player's action when the queue
		// becomes empty.
		case 100:
			this.closeMenus();
			this.resetIdle();
			if (this.queueSize > 0) {
				this.queueSize--;
				this.queueActors[this.queueSize] = null;
				if (this.queueSize == 0) {
					this.player.flushState();
				}
			}
			return;
		case 101:
			this.closeMenus();
			this.setState(8);
			this.setMenu(1);
			return;
		case 102:
			this.closeMenus();
			this.setState(8);
			this.setMenu(0);
			return;
		case 103:
			this.closeMenus();
			this.setState(8);
			this.setMenu(2);
			return;
		case 104:
			this.closeMenus();
			this.setState(8);
			this.setMenu(3);
			return;
		case 105:
			this.closeMenus();
			this.setState(8);
			this.setMenu(4);
			return;
		case 106:
			this.closeMenus();
			this.setState(8);
			this.setMenu(5);
			return;
		case 108:
			this.closeMenus();
			this.setState(8);
			this.setMenu(6);
			return;
		case 109:
			// The option list opens only in play, and not again while it is already showing.
			if (this.mode == 5 && (!this.editMenuOpen || this.dialogMode != 5)) {
				this.closeMenus();
				this.beginEdit();
				this.setDialog(5);
			}
			break;
		// Action 81 targets an actor of kind 4 outside edit mode and runs with no target in edit
		// mode.
		case 211:
			if (!this.isEditMode()) {
				this.closeMenus();
				this.performAction(81, this.findActorByKind(4), 0, 0);
				return;
			}
			this.closeMenus();
			this.performAction(81, null, 0, 0);
			return;
		case 212:
			this.queueState(98);
			return;
		case 213:
			super.host.setOverlay(0);
			this.queueState(97);
			return;
		case 711:
			this.closeSideMenu();
			this.enqueueAction(78, this.findActorByKind(4), 0, 0);
			return;
		default:
			break;
		}
	}

	private void initQueue() {
		// Fresh arrays drop any references to queued actors.
		this.queueSize = 0;
		this.queueActions = new int[3];
		this.queueActors = new Actor[3];
		this.queueExtraA = new int[3];
		this.queueExtraB = new int[3];
	}

	// Keeps the action queue in step with what the player's sim is doing.
	private void updateQueue() {
		final Agent player = this.player;
		final int[] args = this.queueActions;
		final Actor[] queued = this.queueActors;
		if (this.queueSize > 0) {
			// When the player is idle, the finished head is removed, the rest shift down, and the
			// next entry starts. Example: entries A, B with size 2 become B, and B is performed.
			if (player.isModeIdle()) {
				this.queueSize--;
				for (int i = 0; i < 2; i++) {
					args[i] = args[i + 1];
					queued[i] = queued[i + 1];
					this.queueExtraA[i] = this.queueExtraA[i + 1];
					this.queueExtraB[i] = this.queueExtraB[i + 1];
				}
				queued[this.queueSize] = null;
				if (this.queueSize > 0) {
					this.performAction(args[0], queued[0], this.queueExtraA[0], this.queueExtraB[0]);
				}
			} else if (args[0] != player.getCurrentAction()) {
				final int action = player.getCurrentAction();
				// Actions with flag 0x40000 are not mirrored into the queue.
				if ((this.household.getActionFlags(action) & 0x40000) == 0) {
					args[0] = action;
					queued[0] = player.getCurrentTarget();
				}
			}
		} else {
			final int action = player.getCurrentAction();
			if ((this.household.getActionFlags(action) & 0x40000) == 0) {
				args[0] = player.getCurrentAction();
				queued[0] = player.getCurrentTarget();
				this.queueSize = 1;
			}
		}
	}

	private void enqueueAction(final int action, final Actor target, final int extraA,
			final int extraB) {
		this.resetIdle();
		// An idle player starts the action at once; otherwise it is queued, and a full queue
		// replaces its last entry.
		if (this.player.isModeIdle()) {
			this.performAction(action, target, extraA, extraB);
			return;
		}
		int slot;
		if (this.queueSize == 3) {
			slot = 2;
		} else {
			slot = this.queueSize++;
		}
		this.queueActions[slot] = action;
		this.queueActors[slot] = target;
		this.queueExtraA[slot] = extraA;
		this.queueExtraB[slot] = extraB;
	}

	public final void performAction(final int action, final Actor target, final int extraA,
			final int extraB) {
		final Agent player;
		(player = this.player).startAction(action, target, extraA, extraB);
		final Agent[] agents = this.getAgents();
		for (int i = 0; i < agents.length; i++) {
			final Agent agent;
			// Every other agent is told which target the player chose.
			if ((agent = agents[i]) != player) {
				agent.onPlayerAction(target);
			}
		}
	}

	final void clearStatusNotices() {
		this.clearNoticeIfMatches(465);
		this.clearNoticeIfMatches(464);
	}

	public final void raiseSkill(final int skill) {
		final Npc household = this.household;
		// Tier changes raise an event per skill 0 to 3, plus a second event when tier 5 is
		// reached.
		final int before = household.getTier(skill);
		household.raiseLevel(skill);
		final int after = household.getTier(skill);
		int message = 701;
		if (before != after) {
			message = after == 5 ? 702 : 703;
			switch (skill) {
			case 0:
				household.triggerEvent(2);
				if (after == 5) {
					household.triggerEvent(46);
				}
				break;
			case 1:
				household.triggerEvent(4);
				if (after == 5) {
					household.triggerEvent(47);
				}
				break;
			case 2:
				household.triggerEvent(3);
				if (after == 5) {
					household.triggerEvent(44);
				}
				break;
			case 3:
				household.triggerEvent(5);
				if (after == 5) {
					household.triggerEvent(45);
				}
				break;
			default:
				break;
			}
		}
		// Reaching tier 5 shows formatted text -11 built from text 594 and the skill name. Without
		// a tier change, text 701 is shown unless the skill was already at tier 5.
		if (before != after && after == 5) {
			super.host.formatText(-11, 594, household.getSkillName(skill));
			this.showMessageScreen(-11, 571, 0);
			return;
		}
		if (before != 5) {
			final int name = household.getSkillName(skill);
			this.showMessageScreen(message, name, 0);
		}
	}

	final void setSubMode(final int subMode) {
		this.subMode = subMode;
		switch (subMode) {
		case 0:
			// The shop list starts on its first row, 30 pixels per row.
			this.setWindow(this.cityMap.getShopCount(), 30, 0);
			break;
		case 1:
			this.setState(5);
			break;
		default:
			break;
		}
		this.updateSoftKeys();
	}

	private void setMoneyDelta(final int delta) {
		final Npc household = this.household;
		final Bounds cityMap = this.cityMap;
		final int item = cityMap.getShopItem(this.getFocusIndex());
		final int money = household.getMoney();
		final int buyPrice = cityMap.getBuyPrice(item);
		final int sellPrice = cityMap.getSellPrice(item);
		int max;
		// A price of 0 or less blocks that direction. Example: capacity 5, 2 owned, 100 money and
		// price 30 give max min(3, 3, 5) = 3, and a sell price above 0 gives min -2.
		if (buyPrice <= 0) {
			max = 0;
		} else {
			max = Math.min(Math.min(cityMap.getCapacity(item) - household.getOwnedCount(item),
					money / buyPrice), cityMap.getCapacity(item));
		}
		int min;
		if (sellPrice <= 0) {
			min = 0;
		} else {
			min = -household.getOwnedCount(item);
		}
		this.moneyDelta = MathUtil.clamp(delta, min, max);
		this.updateSoftKeys();
	}
}
