/*
 * Runs one character through actions read from household data, each a list of phase codes.
 * startAction loads the list and calls enterPhase on its first entry. A phase either finishes at
 * once through endPhase or switches agentMode, and update then polls that mode each frame until it
 * calls endPhase, abortAction or enterPhase. endPhase steps phaseIndex to the next entry or calls
 * resetAction, which applies the action's completion effects and may start a deferred action. Slot
 * reservations on targets live in reservedTarget/reservedSlot, and paired agents mirror each
 * other's partnerId, partnerTimer and waitTimer until releasePartner clears both sides.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Each frame is driven by agentMode (movement modes 1 to 9). Actions run as a list of phases read from
 * the map data, indexed by phaseIndex.
 */
public final class Agent extends Actor {
	/**
	 * Posture passed with moveState to getPoint to pick the animation and overlay glyph; spawn
	 * sets 0 or 1 (by household counter 0) in play and 2 in edit mode, where walking switches
	 * between 2 and 3.
	 */
	private int state;
	/**
	 * Animation variant within the posture; setMoveState only reapplies the animation when this
	 * changes.
	 */
	private int moveState;
	private int paletteSlot;
	/**
	 * Selects the per-frame branch in update; 0 only before the first enterMode, and 8 also hides
	 * the agent in paint.
	 */
	private int agentMode;
	/**
	 * Time since the last enterMode; the 4000 limits in modes 5 and 6 count from there.
	 */
	private int elapsed;
	/**
	 * Current occupancy of target (0 none, 4 boarded, and others set by mode 2); requestedSubState
	 * is the value mode 2 is asked to reach.
	 */
	private int subState;
	private int requestedSubState;
	/**
	 * Actor this agent is registered on through addUser, released when mode 2 is left with
	 * subState 0.
	 */
	private Actor target;
	private int action;
	/**
	 * Phase code now running, which endPhase and abortAction switch on to undo its effects.
	 */
	private int actionPhase;
	/**
	 * Position of actionPhase in the action's phase list from getOptionData.
	 */
	private int phaseIndex;
	private Actor actionTarget;
	private int actionArg1;
	private int actionArg2;
	/**
	 * Deferred action run by resetAction once the agent is idle; -1 means none.
	 */
	private int savedAction;
	private Actor savedTarget;
	private int savedArg1;
	private int savedArg2;
	/**
	 * Want bits set by addWants; case 1 of update reads them to choose the next action and clears
	 * them as it acts.
	 */
	private int flags2;
	/**
	 * Time idle in mode 1; a choice is made only after it passes 2500 and is then reset.
	 */
	private int idleTime;
	/**
	 * Target and slot currently held through reserveSlot; reserveTarget always releases these
	 * before taking a new slot.
	 */
	private Actor reservedTarget;
	private int reservedSlot;
	private int destX;
	private int destY;
	/**
	 * Waypoints as flat x,y pairs; pathIndex is the pair being walked to, copied into destX/destY.
	 */
	private int[] path;
	private int pathIndex;
	/**
	 * Target position when the path was planned; arrival with a moved target makes case 3 plan
	 * again.
	 */
	private int lastTargetX;
	private int lastTargetY;
	/**
	 * Target id of the paired agent, -1 when unpaired; partnerTimer ends the pairing after 20000.
	 */
	private int partnerId;
	private int partnerTimer;
	/**
	 * -1 when ready to pair; releasePartner sets 0 and update counts it up to 20000 before
	 * returning it to -1, and case 1 skips pairing meanwhile.
	 */
	private int waitTimer;
	/**
	 * Move state shown during a mode 4 wait; -1 asks enterMode for the action's option timeout
	 * instead.
	 */
	private int waitMoveState;
	/**
	 * Mode 4/8 deadline: an absolute clock value when useClock, otherwise a countdown in dt units.
	 */
	private int phaseTimer;
	private boolean timed;
	private boolean useClock;
	/**
	 * Sprite set on animation slot 2 for a wait, -1 to reset it.
	 */
	private int animId;
	private boolean easeTimer;

	/**
	 * The five want bits read in case 1 of update; their OR is 0x5e, the mask tested there.
	 */
	private static final int[] FLAG_MASKS = { 0x00000004, 0x00000002,
			0x00000008, 0x00000010, 0x00000040 };

	public Agent(GameScreen screen) {
		super(screen);
	}

	/**
	 * Clears all action, path, reservation and partner state, then starts idle in mode 1.
	 */
	public final void spawn(int x, int y, int w, int h, int kind) {
		super.spawn(x, y, w, h, kind);
		this.agentMode = 0;
		this.elapsed = 0;
		this.subState = 0;
		this.requestedSubState = 0;
		this.target = null;
		this.action = 0;
		this.phaseIndex = 0;
		this.actionPhase = 0;
		this.actionTarget = null;
		this.actionArg1 = 0;
		this.actionArg2 = 0;
		// -1 means no deferred action and no reserved slot; waitTimer -1 lets the agent pair at
		// once.
		this.savedAction = -1;
		this.savedTarget = null;
		this.savedArg1 = 0;
		this.savedArg2 = 0;
		this.flags2 = 0;
		this.idleTime = 0;
		this.reservedTarget = null;
		this.reservedSlot = -1;
		// Destination starts at the spawn position.
		this.destX = this.getPositionX();
		this.destY = this.getPositionY();
		this.path = null;
		this.pathIndex = 0;
		this.lastTargetX = 0;
		this.lastTargetY = 0;
		this.partnerId = -1;
		this.partnerTimer = 0;
		this.waitTimer = -1;
		this.waitMoveState = -1;
		this.timed = true;
		this.phaseTimer = 0;
		this.easeTimer = false;
		// Creates animation slots 2 and 1; slot 2 shows wait animations in mode 4 and paint.
		this.getOrCreateSlot(2);
		this.getOrCreateSlot(1);
		// state is set to -1 so the setState calls below always differ and apply the animation.
		this.state = -1;
		this.moveState = 0;
		final Npc npc = this.getHousehold();
		// In edit mode the palette comes from the character type; in play paletteSlot -1 keeps
		// paint from drawing anything.
		if (this.world.isEditMode()) {
			this.paletteSlot = npc.getCharacterType(kind);
			this.setState(2);
		} else {
			final boolean isFresh = npc.getCounter(kind, 0) == 0;
			if (isFresh) {
				this.setState(0);
			} else {
				this.setState(1);
			}
			this.paletteSlot = -1;
		}
		// Only kind 0 takes the household's six effect entries; -1 marks an empty entry.
		if (kind == 0) {
			for (int i = 0; i < 6; i++) {
				final int slot = npc.getEffectAt(i);
				if (slot != -1) {
					this.applyEffect(slot);
				}
			}
		}
		// mode 1 sets the idle move state from subState, which is 0 here.
		this.enterMode(1);
	}

	/**
	 * Advances the mode timers, ages pairing and its cooldown, then runs the branch for agentMode.
	 */
	public final void update(int dt) {
		// elapsed stops growing at 3000000 so the int cannot overflow; the checks use values well
		// below this.
		if (this.elapsed < 3000000) {
			this.elapsed += dt;
		}
		// A paired agent drops the pairing after 20000; an unpaired one counts its cooldown until
		// waitTimer returns to -1.
		if (this.partnerId != -1) {
			this.partnerTimer += dt;
			if (this.partnerTimer > 20000) {
				this.releasePartner();
			}
		} else if (this.waitTimer >= 0) {
			this.waitTimer += dt;
			if (this.waitTimer > 20000) {
				this.waitTimer = -1;
			}
		}
		switch (this.agentMode) {
		// Idle: decides roughly every 2500 of idle time what to do next.
		case 1: {
			this.applyMovement(dt);
			this.idleTime += dt;
			// Kind 0 does nothing here while household slot 8 is in use and more than 3000 have
			// passed.
			if (this.getKind() == 0 && this.elapsed > 3000
					&& this.getHousehold().indexOfSlot(8) != -1) {
				break;
			}
			// While occupying a type 7 target, the player agent raises household event 20 if the
			// type 18 actor has flag 64.
			if (this.subState == 1 && this.target.getType() == 7) {
				final Actor watcher = this.world.findActorByType(18);
				if (watcher != null && watcher.hasExtraFlag(64) && this.elapsed > 1000
						&& this.getTargetId() == 0) {
					this.getHousehold().triggerEvent(20);
				}
			}
			if (this.idleTime <= 2500) {
				break;
			}
			// With no free slots the idle timer keeps running, so the choice is retried each
			// frame.
			if (this.hasFreeSlots()) {
				this.idleTime = 0;
			} else {
				break;
			}
			// Want 0x100 (set below after 30000) or 0x001 sends the agent to the kind 4 actor with
			// action 81.
			if ((this.flags2 & 0x101) != 0) {
				this.startAction(81, this.world.findActorByKind(4));
				break;
			}
			// The agent the world has chosen, and kind 0 whenever any agent is chosen, make no
			// choice of their own.
			if (this.world.chosenActor == this) {
				break;
			}
			if (this.getKind() == 0 && this.world.chosenActor != null) {
				break;
			}
			// Pairing logic runs only with no cooldown and want 0x20, for non-player agents or
			// when free will is on and the world has been idle long.
			if (this.waitTimer == -1) {
				if ((this.flags2 & 0x20) != 0) {
					if (this.getTargetId() != 0
							|| (this.game.isFreeWillEnabled() && this.world.isIdleLong())) {
						if (this.getTargetId() == 0
								|| (this.flags2 & 0x4) == 0) {
							Npc npc = this.getHousehold();
							Agent partner = null;
							// A stored partner is kept only if it is another live agent, not
							// chosen, not boarded, not paired elsewhere, without flag 8, and not
							// restricted by flag 1024 unless this agent has trait 12.
							if (this.partnerId != -1) {
								partner = this.world.findAgent(this.partnerId);
								boolean valid;
								if (partner != this && partner != null) {
									Actor chosen = this.world.chosenActor;
									valid = partner != chosen
											&& !(partner.getTargetId() == 0 && chosen != null)
											&& !partner.isBoarded()
											&& !(partner.partnerId != -1 && partner.partnerId != this.getTargetId())
											&& !partner.hasExtraFlag(8)
											&& !(partner.hasExtraFlag(1024)
													&& this.getHousehold().indexOfTrait(this.getTargetId(), 12) == -1);
								} else {
									valid = false;
								}
								if (!valid) {
									partner = null;
								}
							}
							int id = this.getTargetId();
							boolean handled = false;
							// When the character's group differs from the grid mode and flag bit 1
							// is off, the agent heads to the type 8 actor with action 76 and marks
							// that with want 0x200.
							if (npc.getCharacterGroup(id) != this.getGridModel().getMode()
									&& !npc.hasFlagBit(id, 1)
									&& (id != 0 || this.game.isFreeWillEnabled())) {
								// After a trip started, a non-player agent gets want 0x100 once
								// 30000 pass, which later sends it off with action 81; the player
								// just clears the mark.
								if ((this.flags2 & 0x200) != 0) {
									if (id != 0) {
										if (this.elapsed > 30000) {
											this.flags2 |= 0x100;
										}
									} else {
										this.flags2 &= ~0x200;
									}
									handled = true;
								} else {
									Actor gate = this.world.findActorByType(8);
									if (gate != null) {
										this.startAction(76, gate);
										this.flags2 |= 0x200;
										handled = true;
									}
								}
							} else {
								this.flags2 &= ~0x200;
							}
							// A trip to the gate or its pending mark uses up this idle choice.
							if (handled) {
								return;
							}
							if (partner == null) {
								// advances the random sequence; the value itself is not used
								this.game.randomInt(0, this.world.getAgents().length - 1);
							}
						}
					}
				}
			}
			// Picks a random starting mask, or the index of 0x4 when that want is set, and scans
			// all five masks in a circle.
			if ((this.flags2 & 0x5e) != 0) {
				int idx = this.game.randomInt(0, FLAG_MASKS.length - 1);
				if ((this.flags2 & 0x4) != 0) {
					idx = GameCanvas.pickIndex(0x4, FLAG_MASKS);
				}
				// Example: wants 0x12 and start 0 check 0x04 (unset), then 0x02; if an actor with
				// that flag exists the agent starts its first option and the scan stops.
				for (int i1 = 0; i1 < FLAG_MASKS.length; i1++) {
					int flag = FLAG_MASKS[idx];
					Actor worker;
					if ((this.flags2 & flag) != 0
							&& (worker = this.world.findActorByFlags(flag)) != null) {
						Bounds grid = this.getGridModel();
						int slot = worker.getKind();
						int nextAction = grid.getActionOptions(slot)[0];
						this.startAction(nextAction, worker);
						int anchor = grid.getTileAnchor(slot);
						// Clears the want bits that the worker kind's tile anchor names, so the
						// same want is not served again.
						this.flags2 &= ~anchor;
						break;
					}
					idx = (idx + 1) % FLAG_MASKS.length;
				}
			}
			break;
		}
		// Mode 2 is entered and left within enterMode; each frame here only retries the step away.
		case 2:
			this.stepAwayFromTarget();
			break;
		// Walks toward destX/destY along one axis at a time, X first, in fixed point where 65536
		// is one unit.
		case 3: {
			Bounds grid = this.getGridModel();
			int posX = this.getPositionX();
			int posY = this.getPositionY();
			int dest = this.destX;
			int destY = this.destY;
			int tile = grid.getCell(Bounds.toTileX(posX),
					Bounds.toTileY(posY));
			// dy is forced to 0 while X still differs, so moves are never diagonal.
			final int dx = MathUtil.sign(dest - posX);
			int dy = dx != 0 ? 0 : MathUtil.sign(destY - posY);
			int speed = 2048;
			int editSpeed = 1024;
			// Extra flag 2048 moves faster (2621 against 2048) and 4096 slower (1638). editSpeed is
			// about half of speed and is used in edit mode.
			if (this.hasExtraFlag(2048)) {
				speed = 2621;
				editSpeed = 1310;
			} else if (this.hasExtraFlag(4096)) {
				speed = 1638;
				editSpeed = 786;
			}
			// In edit mode with a nearby target, the walk checks whether the agent is in, or about
			// to cross into, a 0x20 cell, switching to state 3 at full speed there and state 2
			// elsewhere.
			if (this.world.isEditMode()) {
				speed = editSpeed;
				if (this.hasNearbyTarget()) {
					int tileX = Bounds.toTileX(posX);
					int tileY = Bounds.toTileY(posY);
					int cell = grid.getCell(tileX, tileY);
					boolean blocked = (cell & 0x20) != 0;
					int nextTileX = tileX;
					int nextTileY = tileY;
					// Past the tile origin in the direction of travel the next tile is checked,
					// otherwise the previous one, to find the neighbour along the path.
					if (blocked) {
						if (dy == 0) {
							int edge = Bounds.fromTileX(tileX);
							if ((dx < 0 && posX <= edge)
									|| (dx > 0 && posX >= edge)) {
								nextTileX = tileX + dx;
							} else {
								nextTileX = tileX - dx;
							}
						} else {
							int edge = Bounds.fromTileY(tileY);
							if ((dy < 0 && posY <= edge)
									|| (dy > 0 && posY >= edge)) {
								nextTileY = tileY + dy;
							} else {
								nextTileY = tileY - dy;
							}
						}
						int nextCell = grid.getCell(nextTileX, nextTileY);
						blocked = (nextCell & 0x20) != 0;
					}
					if (blocked) {
						this.setState(3);
						speed = 2048;
					} else {
						this.setState(2);
					}
				}
			}
			// Example: posX 0, dest 100000, speed 2048, dt 50 gives 102400, clamped below to
			// 100000 so the agent never overshoots.
			int newX = posX + speed * dx * dt;
			int newY = posY + speed * dy * dt;
			if (dx > 0 && newX > dest) {
				newX = dest;
			}
			if (dx < 0 && newX < dest) {
				newX = dest;
			}
			if (dy > 0 && newY > destY) {
				newY = destY;
			}
			if (dy < 0 && newY < destY) {
				newY = destY;
			}
			this.faceToward(dx, dy);
			this.setPosition(newX, newY);
			// Crossing from a cell without 0x20 into one with it sends event 74 to the type 8
			// actor, unless that actor has flag 64.
			if (!this.world.isEditMode()) {
				int newTile = grid.getCell(Bounds.toTileX(newX),
						Bounds.toTileY(newY));
				if ((tile & 0x20) == 0
						&& (newTile & 0x20) != 0) {
					Actor gate = this.world
							.findActorByType(8);
					if (gate != null
							&& !gate.hasExtraFlag(64)) {
						gate.onEvent(74, this);
					}
				}
			}
			this.applyMovement(dt);
			// Until both coordinates reach the waypoint the walk just continues next frame.
			if (newX != dest || newY != destY) {
				break;
			}
			// Non-player agents with no free slots give up silently on arrival.
			if (!this.hasFreeSlots() && this.getKind() != 0) {
				this.abortAction(true);
				break;
			}
			// If the target has moved since planning, a new route is planned from here.
			if (this.actionTarget != null
					&& (this.actionTarget.getPositionX() != this.lastTargetX || this.actionTarget
							.getPositionY() != this.lastTargetY)) {
				this.stepToward(this.actionTarget, 0, 0);
				break;
			}
			// remaining counts waypoints after the current one: pairs in the path minus pathIndex;
			// a null path gives -1.
			boolean failedReserve = !this.reserveTarget(this.actionTarget);
			int remaining = -1;
			int[] p = this.path;
			if (p != null) {
				remaining = (p.length >> 1) - this.pathIndex;
			}
			// One more waypoint is kept back when the reservation failed, so the agent stops a
			// step short and waits in phase 9.
			if (remaining > (failedReserve ? 2 : 1)) {
				// Without a target the agent just advances; with one it plans again whenever
				// remaining is a multiple of 8 or below 4. Example: 16 left plans again, 15
				// advances, 3 plans again.
				if (this.actionTarget == null
						|| ((remaining & 7) != 0 && remaining >= 4)) {
					this.pathIndex++;
					this.destX = p[this.pathIndex << 1];
					this.destY = p[(this.pathIndex << 1) + 1];
					break;
				} else {
					// Releasing and retaking the reservation lets reserveTarget pick the slot
					// nearest the current position.
					if (!failedReserve) {
						this.reserveTarget(null);
						this.reserveTarget(this.actionTarget);
					}
					this.stepToward(this.actionTarget, 0, 0);
					break;
				}
			}
			// Arrival: a failed reservation moves to phase 9 (mode 6 waits for the slot);
			// otherwise the phase ends.
			this.path = null;
			if (failedReserve) {
				this.enterPhase(9);
			} else {
				this.endPhase(false);
			}
			break;
		}
		// Waits for a timer or animation; slot 2's animation keeps playing.
		case 4: {
			this.applyMovement(dt);
			Animation anim = this.getSlot(0);
			final Animation timerAnim = this.getSlot(2);
			timerAnim.advance(dt);
			boolean expired = false;
			// phaseTimer is either an absolute clock value (useClock) or a countdown in dt. When
			// untimed, the wait ends with the slot 0 animation.
			if (this.timed) {
				if (this.useClock) {
					int clock = this.getHousehold().getClock();
					expired = this.phaseTimer <= clock;
				} else {
					this.phaseTimer -= dt;
					expired = this.phaseTimer <= 0;
				}
			} else {
				expired = !anim.isPlaying();
			}
			// During phase 20 the player agent may start the world's action sequence once 4000
			// have passed and more than 60 clock units are left.
			if (!expired) {
				if (this.getTargetId() == 0) {
					if (this.actionPhase == 20) {
						if (this.elapsed > 4000
								&& this.useClock
								&& this.phaseTimer
										- this.getHousehold()
												.getClock() > 60
								&& this.hasFreeSlots()
								&& !this.world.inActionSequence()) {
							this.world.startActionSequence();
						}
					}
				}
			} else {
				// Resets the wait fields before endPhase so the next phase starts from defaults.
				this.phaseTimer = -1;
				this.waitMoveState = -1;
				this.timed = true;
				this.endPhase(false);
			}
			break;
		}
		// Waits for the partner to go idle, then makes it start action 2 toward this agent.
		case 5: {
			this.applyMovement(dt);
			Agent partner = this.getPartnerActor();
			// Except for action 40, a partner more than 524288 (8 << 16) away in Manhattan
			// distance aborts the wait.
			if (this.action != 40) {
				int dxPartner = partner.getPositionX()
						- this.getPositionX();
				int dyPartner = partner.getPositionY()
						- this.getPositionY();
				if (Math.abs(dxPartner)
						+ Math.abs(dyPartner) > 524288) {
					this.abortAction(false);
					break;
				}
			}
			if (this.elapsed > 4000) {
				this.abortAction(false);
				break;
			}
			// As soon as the partner is idle it is given action 2, and this agent moves to its
			// next phase.
			if (partner.isModeIdle()) {
				partner.startAction(2, this);
				this.endPhase(false);
			}
			break;
		}
		// Retries the reservation each frame for up to 4000, then returns to phase 1 to walk to
		// the new slot.
		case 6: {
			this.applyMovement(dt);
			if (this.elapsed > 4000) {
				this.abortAction(false);
				break;
			}
			if (this.reserveTarget(this.actionTarget)) {
				this.enterPhase(1);
			}
			break;
		}
		// Watches the partner; its action ending or its going idle ends this phase.
		case 7: {
			this.applyMovement(dt);
			Agent partner = this.getPartnerActor();
			if (partner == null || partner.isModeIdle()) {
				this.endPhase(false);
				break;
			}
			if (partner == null || !partner.hasExtraFlag(1024)) {
				break;
			}
			Npc npc = this.getHousehold();
			// With trait 12 the trait count advances once; flag 262144 guards it and startAction
			// clears it.
			if (npc.indexOfTrait(this.getTargetId(), 12) != -1) {
				if (!this.hasExtraFlag(262144)) {
					npc.advanceTraitCount(this.getTargetId(), 12);
					this.addExtraFlag(262144);
				}
				break;
			}
			// Otherwise the partner's action is cut, the pair is released and this agent starts
			// action 8 on it, with arg 34 when trait 13 applies, which also lowers the rating.
			partner.flushState();
			this.releasePartner();
			int extra = 0;
			if (npc.indexOfTrait(this.getTargetId(), 13) != -1) {
				extra = 34;
				npc.advanceTraitCount(this.getTargetId(), 13);
				npc.adjustRating(this.getTargetId(), -1, -1);
			}
			this.startAction(8, partner, extra, 0);
			break;
		}
		case 8:
			// Action 81 never ends by timer here. Without the clock, a non-positive phaseTimer means
			// no timeout.
			if (this.action != 81) {
				if (this.useClock) {
					int clock = this.getHousehold().getClock();
					if (this.phaseTimer <= clock) {
						this.endPhase(false);
					}
				} else if (this.phaseTimer > 0) {
					this.phaseTimer -= dt;
					if (this.phaseTimer <= 0) {
						this.endPhase(false);
					}
				}
			}
			break;
		default:
			break;
		}
	}

	public final void paint(Graphics g) {
		// paletteSlot -1 or mode 8 hides the agent.
		if (this.agentMode != 8 && this.paletteSlot != -1) {
			Bounds grid = this.getGridModel();
			int sx = grid.getScrollX();
			int sy = grid.getScrollY();
			// Screen position is the grid projection of the world position plus the grid's scroll.
			int px = sx
					+ grid.toPixelX(this.getPositionX(), this
							.getPositionY());
			int py = sy
					+ grid.toPixelY(this.getPositionX(), this
							.getPositionY());
			GfxUtil.setPalette(this.paletteSlot);
			Animation anim = this.getSlot(0);
			if (!this.world.isEditMode()) {
				this.drawSprite(g, anim.spriteId,
						anim.frameNo, px, py);
			} else {
				GfxUtil.drawAnim(g, anim, px, py);
			}
			// The partner's overlay glyph is drawn over this agent while the partner occupies
			// nothing.
			if (this.getPartnerActor() != null
					&& this.getPartnerActor().target == null) {
				this.getPartnerActor().paintOverlay(g);
			}
			GfxUtil.setPalette(0);
			Animation timerAnim = this.getSlot(2);
			// The wait animation is drawn above the head while a timer runs; without easing yOff
			// is 65536 * 10 >> 16 = 10, so in play it sits at py - 60.
			if (this.phaseTimer > 0 && timerAnim.isPlaying()) {
				int scale = 0x10000;
				int yOff = 0;
				if (this.easeTimer) {
					scale = MathUtil.scale(1000, 2000,
							this.phaseTimer);
				}
				yOff = scale * 10 >> 16;
				GfxUtil.drawAnim(g, timerAnim, px, py + yOff
						- (this.world.isEditMode() ? 10 : 60) - 10);
			}
		}
	}

	/**
	 * Draws the glyph for the current posture and facing at this agent's position, using this
	 * agent's palette and frame; point 0 or glyph 41 draws nothing.
	 */
	public final void paintOverlay(Graphics g) {
		Bounds grid = this.getGridModel();
		int point = grid.getPoint(this.state,
				this.moveState, true);
		int code;
		if (point != 0
				&& (code = grid.getGlyph(point, this.getFacing())) != 41) {
			int sx = grid.getScrollX();
			int sy = grid.getScrollY();
			int px = sx
					+ grid.toPixelX(this.getPositionX(), this
							.getPositionY());
			int py = sy
					+ grid.toPixelY(this.getPositionX(), this
							.getPositionY());
			int frame = this.getSlot(0).frameNo;
			GfxUtil.setPalette(this.paletteSlot);
			this.drawSprite(g, code, frame, px, py);
			GfxUtil.setPalette(0);
		}
	}

	private void drawSprite(Graphics g, int sprite, int frame, int x, int y) {
		// State 0 uses color 0x4d and all other states 0x3d; the scale argument is household
		// counter 2 plus 1, and only the player agent passes the shared scratch buffer.
		int color = this.state == 0 ? 0x4d : 0x3d;
		GfxUtil.drawCharacter(g, sprite, frame, x, y, color,
				this.getHousehold().getCounter(this.getTargetId(), 2) + 1,
				this.getTargetId() == 0 ? Actor.scratchBuffer : null);
	}

	public final int getLabelId() {
		return this.getHousehold().getCharacterName(
				this.getTargetId());
	}

	private final void setState(int state) {
		if (this.state != state) {
			this.state = state;
			int prev = this.moveState;
			// Clearing moveState makes setMoveState treat the old value as new, so the animation
			// for the new state is always applied.
			this.moveState = -1;
			this.setMoveState(prev);
		}
	}

	/**
	 * Changing the move state reloads the animation for the current state and this move state.
	 */
	private void setMoveState(int next) {
		if (this.moveState != next) {
			this.moveState = next;
			this.setAnimFrame(this.getGridModel().getPoint(
					this.state, next, false));
		}
	}

	public final void setPaletteSlot(int mode) {
		this.paletteSlot = mode;
	}

	public final int getPaletteSlot() {
		return this.paletteSlot;
	}

	/**
	 * Runs the exit step of the old mode, then the entry step of the new one; elapsed is reset so
	 * each mode times itself.
	 */
	private final void enterMode(int newMode) {
		// Leaving mode 2 with no occupancy unregisters from target; leaving walking in edit mode
		// restores state 2 and drops action ownership.
		switch (this.agentMode) {
		case 2:
			if (this.target != null) {
				if (this.subState == 0) {
					this.target.removeUser(this);
					this.target = null;
				}
			}
			break;
		case 3:
			if (newMode != 3) {
				if (this.world.isEditMode()) {
					this.setState(2);
					if (this.world.moveActor == this) {
						this.world.setActionOwner(null);
					}
				}
			}
			break;
		default:
			break;
		}
		// Flag 128 is set on every entry; untimed waits and actions 33/34 clear it.
		this.addExtraFlag(128);
		int oldMode = this.agentMode;
		this.agentMode = newMode;
		this.elapsed = 0;
		switch (newMode) {
		// Idle move state follows occupancy: subState 4 shows 3, 1 shows 4, 3 shows 5, 7 shows 7,
		// others 0.
		case 1:
			this.setMoveState(this.subState == 4 ? 3 :
					this.subState == 1 ? 4 :
							this.subState == 3 ? 5 : this.subState == 7 ? 7 : 0);
			break;
		// Turns the current subState and requestedSubState into the new subState; leaving an
		// occupied state yields 0.
		case 2: {
			int sub = this.subState;
			Actor tgt = this.actionTarget;
			// Maps requestedSubState to a subState. Requests 4 and 7 also bind target and
			// notify it.
			switch (this.subState) {
			case 5:
				sub = 1;
				break;
			// From 1, requests 0, 4 and 5 are honoured and anything else stays at 1.
			case 1:
				if (this.requestedSubState == 0) {
					sub = 0;
					break;
				}
				if (this.requestedSubState == 4) {
					sub = 4;
					break;
				}
				if (this.requestedSubState == 5) {
					sub = 5;
				}
				break;
			case 4:
				sub = 0;
				break;
			case 2:
				sub = 0;
				break;
			case 6:
				sub = 0;
				break;
			case 3:
				sub = 0;
				break;
			case 7:
				sub = 0;
				this.target.setModeIdleAlt();
				break;
			// From 0 (or any unlisted value) the request decides; 7 and 4 bind actionTarget, 1 and
			// 5 bind it as subState 1, and the remaining requests push the target aside.
			default:
				if (this.requestedSubState == 7) {
					sub = 7;
					this.target = tgt;
					this.target.setModeOneAlt2();
					break;
				}
				if (this.requestedSubState == 3) {
					sub = 3;
					break;
				}
				if (this.requestedSubState != 1 && this.requestedSubState != 5) {
					if (this.requestedSubState == 4) {
						this.target = tgt;
						this.target.addUser(this);
						sub = 4;
						break;
					}
					if (this.requestedSubState == 6) {
						sub = 6;
						break;
					}
					tgt.addUser(this);
					this.target = tgt;
					int offX = 0;
					int offY = 0;
					// The agent first steps 524288 (8 << 16) toward its facing; facing 1 is +Y, 2
					// is -X, 3 is -Y, others +X.
					switch (this.getFacing()) {
					case 1:
						offY = 524288;
						break;
					case 2:
						offX = -524288;
						break;
					case 3:
						offY = -524288;
						break;
					default:
						offX = 524288;
						break;
					}
					int facing = tgt.getFacing();
					this.setFacing(facing);
					int shiftX = 0;
					int shiftY = 0;
					switch (facing) {
					case 1:
						// The target is pushed 196608 (3 << 16) along its facing and flagged with
						// 131072 so stepAwayFromTarget can undo it. If it can't move, the agent takes the
						// offset instead.
						shiftY = -196608;
						offY += 131072;
						break;
					case 2:
						shiftX = 196608;
						offX -= 131072;
						break;
					case 3:
						shiftY = 196608;
						offY -= 131072;
						break;
					default:
						shiftX = -196608;
						offX += 131072;
						break;
					}
					// Example: target facing 1 gives shiftY -196608 and offY grows by 131072; if
					// the target is blocked the agent also takes +196608, ending 851968 along Y.
					if (!tgt.isBlocked()) {
						tgt.setPosition(tgt.getPositionX() + shiftX,
								tgt.getPositionY() + shiftY);
						tgt.addExtraFlag(131072);
					} else {
						offX -= shiftX;
						offY -= shiftY;
					}
					this.setPosition(this.getPositionX() + offX,
							this.getPositionY() + offY);
					sub = 2;
					break;
				}
				this.target = tgt;
				this.target.addUser(this);
				sub = 1;
				break;
			}
			// stepAwayFromTarget needs subState 0, so it is set before the call when leaving an occupied
			// subState.
			if (sub == 0) {
				if (this.subState == 1 || this.subState == 2
						|| this.subState == 3 || this.subState == 5) {
					this.subState = sub;
					this.stepAwayFromTarget();
				}
			}
			this.subState = sub;
			// endPhase moves on to the next phase of the action once the transition is done.
			this.endPhase(false);
		}
			break;
		// Walking uses move state 1; in edit mode the player agent claims action ownership when
		// newly walking a non-idle action.
		case 3:
			this.setMoveState(1);
			if (this.getTargetId() == 0 && this.world.isEditMode()) {
				if (!this.isModeIdle() && oldMode != 3) {
					this.world.setActionOwner(this);
				}
			}
			break;
		// Sets up a wait: slot 2 animation, a move state from the action's option timeout unless
		// one was given, and the pairing outcome for actions 33 and 34.
		case 4: {
			Npc npc = this.getHousehold();
			if (this.animId != -1) {
				this.getSlot(2).setSprite(this.animId,
						20);
			} else {
				this.getSlot(2).reset();
			}
			if (this.waitMoveState == -1) {
				this.waitMoveState = npc.getOptionTimeout(
						this.action);
			}
			Agent partner = this.getPartnerActor();
			// Action 33 always uses move state 2 for itself and sets the partner to 2 on a
			// successful interaction, 0 otherwise.
			if (this.action == 33) {
				if (npc.tryInteraction(this.getTargetId(), partner
						.getTargetId(), this.action)) {
					partner.clearExtraFlag(128);
					partner.setMoveState(2);
					this.waitMoveState = 2;
				} else {
					partner.clearExtraFlag(128);
					partner.setMoveState(0);
					this.waitMoveState = 2;
				}
			} else if (this.action == 34) {
				int partnerTarget = partner.getTargetId();
				if (npc
						.tryInteraction(this.getTargetId(),
								partnerTarget, this.action)) {
					npc.canStartNewJob();
				}
			}
			if (!this.timed) {
				this.clearExtraFlag(128);
			}
			this.setMoveState(this.waitMoveState);
		}
			break;
		case 5:
		case 6:
			this.setMoveState(0);
			break;
		case 7:
			this.faceTowardActor(this.actionTarget);
			this.setMoveState(2);
			break;
		case 8:
			break;
		// Mode 9 removes the agent from the world.
		case 9:
			this.removeFromWorld();
			break;
		default:
			break;
		}
	}

	/**
	 * A negative timerValue makes the wait untimed, so it ends with the animation.
	 */
	private final void startTimed(int waitState, int timerValue, int animId, boolean ease, boolean useClock) {
		// Callers pass -1 as waitState to let enterMode look up the action's timeout.
		this.waitMoveState = waitState;
		this.timed = timerValue >= 0;
		this.phaseTimer = timerValue;
		this.animId = animId;
		this.easeTimer = ease;
		this.useClock = useClock;
		this.enterMode(4);
	}

	public final int getSubState() {
		return this.subState;
	}

	/**
	 * Only when the target is type 6, has no slot left and the agent holds nothing; undoes the
	 * push from mode 2 and sidesteps off the target.
	 */
	private final void stepAwayFromTarget() {
		if (!this.hasSlotLeft() && this.subState == 0 && this.target != null
				&& this.target.getType() == 6) {
			int step = 131072;
			int dirX = 0;
			int dirY = 0;
			switch (this.getFacing()) {
			case 2:
				dirX = -1;
				break;
			case 3:
				dirY = -1;
				break;
			case 1:
				dirY = 1;
				break;
			default:
				dirX = 1;
				break;
			}
			// A pushed target (flag 131072) moves back 196608 against the agent's facing;
			// otherwise the agent took that offset and steps back 327680 instead of 131072.
			Actor tgt = this.target;
			if (tgt.hasExtraFlag(131072)) {
				tgt.clearExtraFlag(131072);
				tgt.setPosition(tgt.getPositionX() + dirX * 196608,
						tgt.getPositionY() + dirY * 196608);
			} else {
				step += 196608;
			}
			Bounds grid = this.getGridModel();
			int cx = this.getPositionX();
			int cy = this.getPositionY();
			// Two candidates lie one step back and 524288 (8 << 16) to either side; the first is
			// used when walkable and the second is not walkable or hasActorAt(0, ...) reports it
			// occupied.
			int ax = cx + dirY * 524288 + dirX * -step;
			int ay = cy + dirX * 524288 + dirY * -step;
			boolean fwdFree = grid.isWalkable(ax, ay);
			int bx = cx + dirY * -524288 + dirX * -step;
			int by = cy + dirX * -524288 + dirY * -step;
			boolean altFree = grid.isWalkable(bx, by);
			boolean altAgent = this.world.hasActorAt(0, bx, by);
			if (fwdFree && (altAgent || !altFree)) {
				this.setPosition(ax, ay);
			} else {
				this.setPosition(bx, by);
			}
		}
	}

	/**
	 * Plans a route to dest's slot cell or to the given point and starts walking; with no route it
	 * moves straight when close, finishes when already there, or aborts.
	 */
	private final void stepToward(Actor dest, int gridX, int gridY) {
		Bounds grid = this.getGridModel();
		boolean failedReserve = false;
		if (dest != null) {
			// Without a reserved slot the nearest slot is used for the goal cell, and a failed
			// reservation is remembered.
			failedReserve = !this.reserveTarget(dest);
			int slot = this.reservedSlot;
			if (slot == -1) {
				slot = dest.findNearestSlot(this.getPositionX(),
						this.getPositionY(), false, null);
			}
			int[] pos = Actor.scratchBuffer;
			dest.computeCellPos(pos, slot);
			gridX = pos[0];
			gridY = pos[1];
			this.lastTargetX = dest.getPositionX();
			this.lastTargetY = dest.getPositionY();
		}
		// Goal coordinates are snapped to their tile origin.
		gridX = Bounds.fromTileX(Bounds.toTileX(gridX));
		gridY = Bounds.fromTileY(Bounds.toTileY(gridY));
		// Planning needs subState 0 or being at the goal; otherwise the agent first leaves its
		// occupancy through phase 28.
		if (gridX == this.getPositionX() && gridY == this.getPositionY()
				|| this.subState == 0) {
			if (this.world.isIdle() && grid.getMode() != 0) {
				if (this.getTargetId() == 0
						&& this.action != 77) {
					if (!this.hasExtraFlag(32)
							&& !this.getHousehold().hasFlagBit(0, 1)) {
						int tx0 = Bounds.toTileX(this.getPositionX());
						int ty0 = Bounds.toTileY(this.getPositionY());
						int tx1 = Bounds.toTileX(gridX);
						int ty1 = Bounds.toTileY(gridY);
						// The player leaving a 0x10 area detours with action 77 to the type 8
						// actor, saving the current action so resetAction can resume it
						// afterwards; flag 32 then skips this check once.
						if ((grid.getCell(tx0, ty0) & 0x10) == 0) {
							if ((grid.getCell(tx1, ty1) & 0x10) != 0) {
								this.savedAction = this.action;
								this.savedTarget = this.actionTarget;
								this.savedArg1 = this.actionArg1;
								this.savedArg2 = this.actionArg2;
								this.addExtraFlag(16);
								this.startAction(77,
										this.world.findActorByType(8));
								return;
							}
						}
					}
				}
			}
			// Edit mode uses path kind 2 near a target and 4 otherwise; play uses 8, or 9 when
			// other agents exist.
			this.clearExtraFlag(32);
			int kind = 0;
			if (this.world.isEditMode()) {
				if (this.hasNearbyTarget()) {
					kind = 2;
				} else {
					kind = 4;
				}
			} else {
				kind = 8;
				Agent[] agents = this.world.getAgents();
				if (agents.length > 1) {
					grid.resetPath();
					for (int i = 0; i < agents.length; i++) {
						Actor other = agents[i];
						if (other != this) {
							grid.addPathPoint(
									Bounds
											.toTileX(other
													.getPositionX()),
									Bounds
											.toTileY(other
													.getPositionY()));
						}
					}
					// Kind 9 routes around the tiles of the other agents, which were added as path
					// points.
					kind = 9;
				}
			}
			int startX = this.getPositionX();
			int startY = this.getPositionY();
			int[] found = grid.findPath(startX, startY,
					gridX, gridY, kind);
			// A single-point route with a failed reservation goes straight to phase 9 to wait for
			// the slot.
			if (failedReserve && found.length == 2) {
				this.enterPhase(9);
			} else if (found.length >= 2) {
				int idx = 0;
				this.path = found;
				this.pathIndex = idx;
				this.destX = found[idx << 1];
				this.destY = found[(idx << 1) + 1];
				this.enterMode(3);
			} else {
				// No usable route: within 524288 the agent walks straight there, at distance 0 the
				// phase ends, farther it aborts with message 185.
				int dist = Math.abs(startX - gridX)
						+ Math.abs(startY
								- gridY);
				if (dist <= 524288) {
					if (dist != 0) {
						this.path = found;
						this.pathIndex = 0;
						this.destX = gridX;
						this.destY = gridY;
						this.enterMode(3);
					} else {
						this.endPhase(false);
					}
				} else {
					this.abortAction(false);
				}
			}
		} else {
			// Moving off a non-zero subState goes through phase 28 first. The decrement makes
			// endPhase's later increment land on the same phase index again, so this phase is
			// retried afterwards.
			this.phaseIndex--;
			this.enterPhase(28);
		}
	}

	public final int getTimer() {
		return this.phaseTimer;
	}

	public final int getCurrentAction() {
		return this.action;
	}

	public final Actor getCurrentTarget() {
		return this.actionTarget;
	}

	/**
	 * The action target, but only when it is an Agent.
	 */
	public final Agent getPartnerActor() {
		Actor a = this.actionTarget;
		return a instanceof Agent ? (Agent) a : null;
	}

	/**
	 * Idle means the current action has action flag bit 2.
	 */
	public final boolean isModeIdle() {
		int flags = this.getHousehold()
				.getActionFlags(this.action);
		if ((flags & 2) != 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A new action may start when idle or while walking or waiting (phases 1, 8 and 9).
	 */
	public final boolean canStartAction() {
		if (!this.isModeIdle() && this.actionPhase != 8
				&& this.actionPhase != 9 && this.actionPhase != 1) {
			return false;
		} else {
			return true;
		}
	}

	public final boolean isSpecialAction() {
		return this.actionPhase == 24;
	}

	/**
	 * Boarded means action 60 or 61 while occupying a target as subState 4.
	 */
	public final boolean isBoarded() {
		return (this.action != 61 && this.action != 60) || this.subState != 4 ? false : true;
	}

	/**
	 * Starts now when allowed; otherwise the action waits in the saved slot, replacing any earlier
	 * deferred one, until resetAction finds the agent idle.
	 */
	public final void deferAction(int action, Actor actionTarget) {
		if (this.canStartAction()) {
			this.startAction(action, actionTarget, 0, 0);
		} else {
			this.savedAction = action;
			this.savedTarget = actionTarget;
			this.savedArg1 = 0;
			this.savedArg2 = 0;
		}
	}

	public final void startAction(int action, Actor actionTarget) {
		this.startAction(action, actionTarget, 0, 0);
	}

	public final void startAction(int action, Actor actionTarget, int arg1, int arg2) {
		Npc npc = this.getHousehold();
		// Undoes the running phase's effects without moving on.
		if (this.actionPhase != 0) {
			this.endPhase(true);
		}
		// Clears flag 262144 (case 7's once guard) and flag 2 (set by flushState).
		this.clearExtraFlag(262146);
		// In state 0, action 58 turns into 59 when rollChance is below 50.
		if (action == 58 && this.state == 0) {
			if (this.game.rollChance() < 50) {
				action = 59;
			}
		}
		this.action = action;
		this.actionTarget = actionTarget;
		this.actionArg1 = arg1;
		this.actionArg2 = arg2;
		// A null target keeps any old reservation, except for action 51, where reserving null
		// releases it.
		if (actionTarget != null || action == 51) {
			this.reserveTarget(actionTarget);
		}
		Agent partner = this.getPartnerActor();
		// Actions with flag bit 1 pair both agents: each records the other's id, drops its
		// cooldown and gets want 32.
		if (partner != null
				&& (npc.getActionFlags(action) & 1) != 0) {
			this.partnerId = partner.getTargetId();
			this.waitTimer = -1;
			this.addWants(32);
			partner.partnerId = this.getTargetId();
			partner.waitTimer = -1;
			partner.addWants(32);
		}
		// Begins at entry 0 of the action's phase list.
		int firstPhase = npc.getOptionData(action, 0);
		this.phaseIndex = 0;
		this.enterPhase(firstPhase);
	}

	/**
	 * A paired agent releases its pairing when the player acts on something else while paired with
	 * the player or the player's partner.
	 */
	public final void onPlayerAction(Actor playerTarget) {
		if (playerTarget != this && (this.flags2 & 32) != 0) {
			Actor partner = this.world.player.getPartnerActor();
			if (this.partnerId == 0
					|| (partner != null && this.partnerId == partner
							.getTargetId())) {
				this.releasePartner();
			}
		}
	}

	/**
	 * Returns true when already holding newTarget or when newTarget is null.
	 */
	public final boolean reserveTarget(Actor newTarget) {
		if (newTarget == this.reservedTarget) {
			return true;
		} else {
			// The old slot is freed first, so a failed attempt leaves the agent holding none.
			if (this.reservedTarget != null) {
				this.reservedTarget.releaseSlot(this.reservedSlot);
				this.reservedTarget = null;
				this.reservedSlot = -1;
			}
			if (newTarget == null) {
				return true;
			}
			if (newTarget.hasSlotLeft()) {
				int slot;
				// Type 8 actors use slot 0 when the agent stands in a 0x10 cell and slot 1
				// otherwise; others use the nearest free slot.
				if (newTarget.getType() == 8) {
					Bounds grid = this.getGridModel();
					int cell = grid.getCell(Bounds.toTileX(this
							.getPositionX()), Bounds.toTileY(this
							.getPositionY()));
					if ((cell & 16) != 0) {
						slot = 0;
					} else {
						slot = 1;
					}
				} else {
					slot = newTarget.findNearestSlot(this
							.getPositionX(), this.getPositionY(), true,
							this);
				}
				if (slot != -1
						&& newTarget
								.reserveSlot(slot)) {
					this.reservedTarget = newTarget;
					this.reservedSlot = slot;
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Ends the action: switches to action 0, then applies completion effects or notifies the
	 * partner, and finally starts any deferred action.
	 */
	private final void resetAction() {
		boolean wasInterrupted = this.hasExtraFlag(4);
		Npc npc = this.getHousehold();
		// Clears flags 4 (interrupted) and 8 (set by tryEvent).
		this.clearExtraFlag(12);
		int cur = this.action;
		Actor curTarget = this.actionTarget;
		Agent partner = this.getPartnerActor();
		int isOwner = this.getTargetId() == 0 ? 1 : 0;
		// Switching to action 0 drops actionTarget, so the action, target and partner are read
		// beforehand.
		this.startAction(0, null);
		int curFlags = npc.getActionFlags(cur);
		// Completion effects run only when the action finished uninterrupted; paired actions
		// instead go to the partner below.
		if (wasInterrupted || partner == null
				|| (curFlags & 1) == 0) {
			if (!wasInterrupted) {
				switch (cur) {
				case 4:
					if (isOwner != 0) {
						// Action 4 lowers meter 3 by 100 << 16 for the player and spawns a type 7
						// actor unless hasActorAt(1, ...) reports one here; grid mode 0 also adds
						// a grid entity first.
						npc.addMeter(3, -6553600);
					}
					if (!this.world.hasActorAt(1,
							this.getPositionX(), this
									.getPositionY())) {
						int spot = -1;
						if (this.getGridModel()
								.getMode() == 0) {
							spot = this
									.getGridModel()
									.addEntity(
											7,
											this
													.getPositionX(),
											this
													.getPositionY(),
											this
													.getFacing());
						}
						this.world.spawnActor(7,
								this.getPositionX(), this
										.getPositionY(),
								this.getFacing(), spot);
					}
					break;
				case 52:
					this.world.queueState(98);
					break;
				case 54:
					if (!wasInterrupted) {
						this.world.raiseSkill(1);
					}
					break;
				case 55:
					if (!wasInterrupted) {
						this.world.raiseSkill(3);
					}
					break;
				case 60:
				case 61:
					this.flags2 &= ~4;
					break;
				case 63:
					if (!wasInterrupted) {
						this.world.raiseSkill(0);
					}
					break;
				case 71:
					this.world.clearStatusNotices();
					break;
				case 76: {
					if (isOwner == 0) {
						this.elapsed = 0;
						GameScreen screen = this.world;
						int id = this.getTargetId();
						id = screen.household
								.getCharacterName(id);
						screen.showNotice(id, 395);
					}
				}
					break;
				case 79:
				case 82:
					this.world.openActorOverlay(curTarget);
					break;
				default:
					break;
				}
			}
		} else {
			// A paired action frees both reservations and lets the partner react; a reaction with
			// flag 32 ends the pairing.
			this.reserveTarget(null);
			partner.reserveTarget(null);
			if (partner.onEvent(cur, this)) {
				this.releasePartner();
			}
			if (isOwner != 0) {
				int partnerTargetId = partner.getTargetId();
				if (cur == 50) {
					npc.addFlagBit(partnerTargetId, 256);
				}
			}
		}
		// After the action 77 detour, flag 32 lets the next stepToward skip the detour; an
		// interrupted detour drops the saved action instead.
		if (cur == 77) {
			this.clearExtraFlag(16);
			if (wasInterrupted) {
				this.savedAction = -1;
				this.savedTarget = null;
			} else {
				this.addExtraFlag(32);
			}
		}
		// An unpaired target is told the action finished, unless it was interrupted.
		if (curTarget != null && partner == null && !wasInterrupted) {
			curTarget.onEvent(cur, this);
		}
		// A deferred action runs only once the agent is idle. It is cleared before starting, so it
		// runs once even when it ends at once and this is reached again.
		if (this.savedAction != -1 && this.isModeIdle()) {
			int deferred = this.savedAction;
			Actor deferredTarget = this.savedTarget;
			this.savedAction = -1;
			this.savedTarget = null;
			this.startAction(deferred,
					deferredTarget, this.savedArg1, this.savedArg2);
		}
	}

	/**
	 * Looks up this agent's reaction to source's action, starts the resulting action, and returns
	 * whether reaction flag 32 is set.
	 */
	public final boolean onEvent(int eventAction, Agent source) {
		Npc npc = this.getHousehold();
		int sourceId = source.getTargetId();
		int myId = this.getTargetId();
		// The three results are copied into locals because startAction can reuse the shared
		// scratch buffer.
		int[] result = Actor.scratchBuffer;
		npc.resolveReaction(result, sourceId, myId, eventAction);
		int reactionFlags = result[0];
		int nextAction = result[1];
		int effectId = result[2];
		if ((reactionFlags & 64) != 0) {
			this.world.notifyAgent(14, source, this);
		}
		// Actions 48 and 43 reset this agent to idle and add want 256, which sends it off with
		// action 81 when idle.
		if (eventAction == 48 || eventAction == 43) {
			this.startAction(0, null);
			this.addWants(256);
		} else if (nextAction != -1) {
			// Only pairing actions and action 51 keep source as target; the reaction flags become
			// arg1.
			if ((npc.getActionFlags(nextAction) & 1) == 0
					&& nextAction != 51) {
				source = null;
			}
			if (sourceId == 0 && nextAction == 7) {
				npc.triggerEvent(10);
				npc.addFlagBit(myId, 8192);
			}
			this.startAction(nextAction, source,
					reactionFlags, 0);
			if (effectId != -1) {
				this.world.addMarker(this
						.getPositionX(), this.getPositionY(),
						effectId, 0);
			}
		}
		if ((reactionFlags & 32) != 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Tries to make this agent react to an event; fails when boarded, when event 14 concerns
	 * another character, or with no reaction.
	 */
	public final boolean tryEvent(int eventAction, Agent source, Actor other) {
		Npc npc = this.getHousehold();
		if (this.isBoarded()) {
			return false;
		}
		if (eventAction == 14) {
			int curId = npc.getCharacterInfo(this
					.getTargetId());
			if (curId != other.getTargetId()) {
				return false;
			}
		}
		int[] result = Actor.scratchBuffer;
		npc.resolveReaction(result, source.getTargetId(), this
				.getTargetId(), eventAction);
		int nextAction = result[1];
		if (nextAction == -1) {
			return false;
		}
		// Reaction flag 512 aims the new action at other instead of source.
		Actor chosen = (result[0] & 512) != 0 ? other : source;
		// Cuts the current action before deferring, so the reaction starts now when the cut leaves
		// the agent able to start.
		this.flushState();
		this.deferAction(nextAction, chosen);
		if (eventAction == 14 && source.getTargetId() == 0) {
			npc.triggerEvent(29);
		}
		// Flag 8 marks the agent as reacting, which excludes it as a partner in update;
		// resetAction clears it.
		this.addExtraFlag(8);
		return true;
	}

	/**
	 * Runs one phase code: many finish at once through endPhase, others switch mode or start a
	 * timed wait that ends the phase later.
	 */
	private final void enterPhase(int phase) {
		GameScreen screen = this.world;
		Npc npc = this.getHousehold();
		this.actionPhase = phase;
		int curAction = this.action;
		Actor curTarget = this.actionTarget;
		Actor partner = this.getPartnerActor();
		int arg1 = this.actionArg1;
		int arg2 = this.actionArg2;
		int isOwner = this.getTargetId() == 0 ? 1 : 0;
		// While the player acts on a partner, the household focuses on that partner.
		if (isOwner != 0 && partner != null) {
			npc.setFocus(partner.getTargetId());
		}
		switch (phase) {
		// Phase 0 goes idle; with subState 6 or 7 it first passes through phase 28, and the
		// decrement makes endPhase return to this same phase.
		case 0:
			if (this.subState != 7
					&& this.subState != 6) {
				this.enterMode(1);
			} else {
				this.phaseIndex--;
				this.enterPhase(28);
			}
			break;
		// Actions 81 and 78 without a target skip walking.
		case 1:
			if (curTarget != null
					|| (curAction != 81
							&& curAction != 78)) {
				this.stepToward(curTarget, arg1, arg2);
			} else {
				this.endPhase(false);
			}
			break;
		case 2:
		case 3: {
			if (curTarget != null) {
				this.faceTowardActor(curTarget);
			} else {
				this.faceToward(arg1 - this.getPositionX(),
						arg2 - this.getPositionY());
			}
			// Phase 3 turns around; (facing + 2) & 3 maps 1 to 3 and 2 to 0.
			if (phase == 3) {
				this.setFacing(this.getFacing() + 2 & 3);
			}
			this.endPhase(false);
		}
			break;
		case 4:
			this.setFacing(curTarget.getFacing());
			this.endPhase(false);
			break;
		case 5:
		case 6:
		case 7: {
			int effectId = -1;
			boolean easing = false;
			// Except for actions 68 and 69, a non-zero arg1 shows its effect animation with
			// easing.
			if (curAction != 68 && curAction != 69) {
				if (arg1 != 0) {
					effectId = Npc.effectFor(arg1);
					easing = true;
				}
			}
			// Phases 5 and 6 wait 2000; phase 7 waits for the animation to end.
			this.startTimed(-1,
					phase == 7 ? -1 : 2000, effectId,
					easing, false);
		}
			break;
		case 8:
			this.enterMode(5);
			break;
		case 9:
			this.enterMode(6);
			break;
		case 10: {
			this.getPartnerActor().flushState();
			this.endPhase(false);
		}
			break;
		case 11:
			this.enterMode(7);
			break;
		// Consumes arg1 from the household; success marks the target busy and waits 4000, failure
		// aborts with message 583.
		case 12:
			if (npc.tryConsume(
					arg1)) {
				curTarget.setBusyStatusAlt();
				this.startTimed(2, 4000, -1, false,
						false);
				if (this.getTargetId() == 0) {
					this.getHousehold()
							.triggerEvent(1);
					this.getHousehold()
							.triggerEvent(17);
					if (arg1 == 0) {
						this.getHousehold()
								.triggerEvent(18);
					} else if (arg1 == 3) {
						this.getHousehold()
								.triggerEvent(19);
					}
				}
			} else {
				this.abortAction(false);
			}
			break;
		// Only with the household restricted does the agent hide and start the action sequence;
		// otherwise it aborts with message 713.
		case 13: {
			if (npc.isRestricted()) {
				this.enterMode(8);
				screen.startActionSequence();
			} else {
				this.abortAction(false);
			}
		}
			break;
		case 14:
			this.startTimed(2, 4000, -1, false, false);
			curTarget.finishAction();
			if (this.getTargetId() == 0) {
				this.getHousehold()
						.triggerEvent(15);
			}
			break;
		case 15:
			this.startTimed(2, 4000, -1, false,
					false);
			curTarget.cancelAction();
			break;
		// Sets the player's meter 2 base to 50 << 16; move state 5 for action 58, 6 otherwise.
		case 18: {
			if (isOwner != 0) {
				npc.setMeterBase(2,
						3276800);
			}
			this.startTimed(curAction == 58 ? 5 : 6,
					2000, -1, false, false);
		}
			break;
		// Waits 3500 on a type 11 target, which is marked busy, and 1500 on any other.
		case 16: {
			int dur = 3500;
			if (isOwner != 0) {
				npc.setMeterBase(0, 983040);
			}
			if (curTarget.getType() == 11) {
				curTarget.setBusyStatus();
			} else {
				dur = 1500;
			}
			this.startTimed(2, dur, -1, false, false);
		}
			break;
		// A type 14 target puts the agent in hidden mode 8 for a 5000 countdown; a type 2 target
		// gets a 1500 wait.
		case 17: {
			int targetState;
			if ((targetState = curTarget.getType()) == 14) {
				if (isOwner != 0) {
					npc.setMeterBase(3, 655360);
				}
				curTarget.setModeOneAlt();
				this.phaseTimer = 5000;
				this.useClock = false;
				this.enterMode(8);
				break;
			}
			if (targetState == 2) {
				if (isOwner != 0 && !this
						.hasExtraFlag(1024)) {
					npc.setMeterBase(3, 655360);
				}
				curTarget.setModeOne();
				this.startTimed(2, 1500, -1, false,
						false);
			}
		}
			break;
		case 19:
		case 20: {
			Npc npc2;
			int curClock = (npc2 = this.getHousehold())
					.getClock();
			int maxTime = npc2.nextEventTime(this
					.getTargetId());
			// Phase 19 waits at most 120 clock units. Example: clock 500 and next event 800 give a
			// deadline of 620.
			if (phase == 19) {
				maxTime = Math.min(maxTime, curClock
						+ 120);
			}
			int delta = maxTime - curClock;
			if (this.getTargetId() == 0) {
				npc2.setActive(true);
				npc2.setMeterBase(1, 65536);
			}
			this.resetSlot1();
			this.setSpriteIndex(this.getFacing() == 0 ? 15 : 14);
			// curClock + delta is just maxTime; the wait compares it against the clock in mode 4.
			this.startTimed(3, curClock + delta, -1,
					false, true);
		}
			break;
		// Replaces the current action with 72 on a type 7 actor, or 51 on the current target when
		// none exists.
		case 23: {
			if (isOwner != 0) {
				npc.triggerEvent(20);
			}
			npc.setMeterBase(5, 196608);
			Actor found = screen.findActorByType(7);
			if (found != null) {
				this.startAction(72, found, 0, 0);
			} else {
				this.startAction(51, curTarget, 0, 0);
			}
		}
			break;
		case 21:
			curTarget.endAnimation256();
			this.endPhase(false);
			break;
		case 22:
			curTarget.endAnimation512();
			this.endPhase(false);
			break;
		// The player hides and starts the action sequence; others show a message when exactly two
		// agents exist and the household is not restricted, then leave the world.
		case 24: {
			if (isOwner != 0) {
				this.enterMode(8);
				screen.startActionSequence();
				break;
			}
			if (screen.getAgents().length == 2
					&& !npc
							.isRestricted()) {
				int nameId = npc.getCharacterName(this
						.getTargetId());
				screen.showMessageScreen(579, nameId,
						1);
			}
			this.enterMode(9);
		}
			break;
		// For action 69, arg1 names a character to call in; it spawns at the kind 4 actor when a
		// slot is free and the character is removable, with a message for each outcome.
		case 25: {
			int targetId = arg1;
			if (this.action == 69) {
				if (screen.findAgent(targetId) != null) {
					screen.showMessageScreen(574, 202, 0);
				} else if (screen.findEmptySlot() != -1
						&& screen.household
								.isRemovable(targetId)) {
					Actor actor = screen.findActorByKind(4);
					Agent visitor = (Agent) screen
							.spawnActor(1,
									actor
											.getPositionX(),
									actor
											.getPositionY(),
									actor.getFacing(),
									targetId);
					visitor.addWants(32);
					screen.showMessageScreen(575, 202, 0);
				} else {
					screen.showMessageScreen(576, 202, 0);
				}
			}
			this.endPhase(false);
		}
			break;
		case 26: {
			int slotFound = npc.findOfferedJob();
			screen.selectJob(slotFound, npc
					.getCooldown(slotFound));
			this.endPhase(false);
		}
			break;
		case 27:
			screen.showMessageScreen(578, 577, 1);
			this.endPhase(false);
			break;
		case 28:
		case 29:
		case 30:
		case 31:
		case 32:
		case 33:
		case 34:
		// Transition phases map to subStates 28→0, 30→1, 31→2, 32→3, 33→4, 34→5, 35→7; phase 29
		// picks 31 for type 6 targets, else turns around and picks 30.
		case 35: {
			int next = phase;
			if (next == 29) {
				if (this.actionTarget.getType() == 6) {
					next = 31;
				} else {
					this.setFacing(this.getFacing() + 2 & 3);
					next = 30;
				}
			}
			int sub = next == 28 ? 0 :
					next == 30 ? 1 :
							next == 31 ? 2 :
									next == 32 ? 3 :
											next == 33 ? 4 :
													next == 34 ? 5 : 7;
			// Already in the requested subState the phase just ends; otherwise mode 2 makes the
			// change and ends the phase itself.
			if (this.subState == sub) {
				this.endPhase(false);
			} else {
				this.requestedSubState = sub;
				this.enterMode(2);
			}
		}
			break;
		// The player pays the action's points and leaves a type 6 actor holding the cost; too
		// little money aborts with message 196.
		case 36:
			if (isOwner != 0) {
				Npc npc2 = this.getHousehold();
				int cost = Npc
						.pointsFor(this.action);
				if (npc2.getMoney() >= cost) {
					npc2.addMoney(-cost);
					int spawnX = this.getPositionX();
					int spawnY = this.getPositionY();
					Actor actor;
					if ((actor = screen.spawnActor(6, spawnX,
							spawnY, 3, -1)) != null) {
						actor.setCount(cost);
					}
					this.endPhase(false);
				} else {
					this.abortAction(false);
				}
			} else {
				this.endPhase(false);
			}
			break;
		case 37: {
			if (isOwner == 0) {
				this.endPhase(false);
			} else {
				Npc npc2 = this.getHousehold();
				int keep = 1;
				// The action is aborted only with a single agent and no restriction.
				if (this.world.getAgents().length > 1) {
					keep = 0;
				} else if (npc2.isRestricted()) {
					keep = 0;
				}
				if (keep != 0) {
					this.abortAction(false);
				} else {
					this.endPhase(false);
				}
			}
		}
			break;
		// With household slot 9 or 10 in use the player restarts on the same target as action 0 or
		// 8, chosen by rollChance.
		case 38: {
			if (isOwner == 0) {
				this.endPhase(false);
			} else {
				Npc npc2;
				if ((npc2 = this.getHousehold()).indexOfSlot(10) == -1
						&& npc2.indexOfSlot(9) == -1) {
					this.endPhase(false);
				} else {
					int nextAction = 0;
					if (this.game.rollChance() < 50) {
						nextAction = 8;
					}
					this.startAction(nextAction, this.actionTarget);
				}
			}
		}
			break;
		case 39: {
			screen.contextLot = 31;
			screen.moneyDelta = 0;
			screen.setState(17);
			screen.setSubMode(0);
			this.endPhase(false);
		}
			break;
		default:
			break;
		}
		// Flag 2 is set by flushState and cleared only by startAction, so any phase entered while
		// it is still set aborts silently at once.
		if (this.hasExtraFlag(2)) {
			this.abortAction(true);
		}
	}

	public final void end() {
		this.endPhase(false);
	}

	/**
	 * Undoes the side effects of the current phase. Unless cleanupOnly is set, it then enters the
	 * next phase in the action's list or resets after the last.
	 */
	private final void endPhase(boolean cleanupOnly) {
		// The phase count is the length of the action's phase list.
		Npc npc = this.getHousehold();
		Bounds grid = this.getGridModel();
		int gridMode = grid.getMode();
		int phaseCount = npc.getOptionDataLength(this.action);
		int isOwner = this.getTargetId() == 0 ? 1 : 0;
		Actor curTarget = this.actionTarget;

		// Undoes what each phase set up: timer defaults, target statuses and the player's meter
		// bases and group marks.
		switch (this.actionPhase) {
		case 5:
		case 6:
		case 7: {
			this.waitMoveState = -1;
			this.timed = false;
			this.phaseTimer = -1;
			this.animId = -1;
			this.easeTimer = false;
			this.useClock = true;
		}
			break;
		case 12:
			curTarget.resetIdleStatusAlt();
			break;
		case 17: {
			if (isOwner != 0) {
				npc.setMeterBase(3, 0);
			}
			if (curTarget != null) {
				int targetState;
				if ((targetState = curTarget.getType()) == 14) {
					curTarget.resetTimerMode();
					if (isOwner != 0 && gridMode != 0) {
						npc.triggerEvent(22);
						npc.markGroup(gridMode, 8);
					}
				} else if (targetState == 2) {
					curTarget.setModeIdle();
				}
			}
		}
			break;
		case 19:
		case 20: {
			if (isOwner != 0) {
				npc.setMeterBase(1, 0);
				npc.setActive(false);
				if (this.actionPhase == 20) {
					if (gridMode != 0) {
						npc.triggerEvent(21);
						npc.markGroup(gridMode, curTarget
								.findOtherType4());
					}
				}
			}
			this.setSpriteIndex(-1);
			if (this.hasExtraFlag(1024)) {
				this.applyEffect(7);
			}
		}
			break;
		case 16: {
			if (isOwner != 0) {
				npc.setMeterBase(0, 0);
			}
			if (curTarget != null && curTarget.getType() == 11) {
				curTarget.resetIdleStatus();
			}
		}
			break;
		case 18: {
			if (isOwner != 0) {
				npc.setMeterBase(2, 0);
				if (gridMode != 0) {
					npc.triggerEvent(23);
					npc.markGroup(gridMode, 4);
				}
			}
		}
			break;
		default:
			break;
		}
		if (cleanupOnly) {
			return;
		}
		// phaseIndex indexes the action's phase list; phaseCount is its length.
		if (this.phaseIndex < phaseCount - 1) {
			this.phaseIndex++;
			this.enterPhase(npc.getOptionData(
					this.action, this.phaseIndex));
		} else {
			this.resetAction();
		}
	}

	/**
	 * Cuts the current action without a message; a pairing action without flag 524288 cuts the
	 * partner's action first.
	 */
	public final void flushState() {
		int flags;
		if (((flags = this.getHousehold()
				.getActionFlags(this.action)) & 1) != 0
				&& (flags & 524288) == 0
				&& this.getPartnerActor() != null) {
			this.getPartnerActor().flushState();
		}
		this.addExtraFlag(2);
		this.abortAction(true);
	}

	/**
	 * Sets the interruption flag 4. Phases with a message code reset the action and show the
	 * message to the owner unless silent; other listed phases wind down through endPhase.
	 */
	private final void abortAction(boolean silent) {
		// Flag 4 tells resetAction the action was interrupted, skipping its completion effects.
		this.addExtraFlag(4);
		int code = -1;
		// Second argument to showMessageScreen; 180 unless phase 12 supplies its recipe label.
		int dur = 180;
		switch (this.actionPhase) {
		case 1:
			code = 185;
			break;
		case 12:
			code = 583;
			dur = this.getGridModel().getRecipeLabel(this.actionArg1);
			break;
		case 13:
			code = 713;
			break;
		// Phases 17 to 20 run their cleanup and move on to the next phase despite the
		// interruption.
		case 17:
		case 18:
		case 19:
		case 20:
			this.endPhase(false);
			break;
		// These phases are undone without advancing and the action ends at once.
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 11:
		case 16:
		case 21:
		case 22:
		case 23:
		case 26:
			this.endPhase(true);
			this.resetAction();
			break;
		case 36:
			code = 196;
			break;
		case 37:
			code = 210;
			break;
		default:
			break;
		}
		// Phases with a message code end the action; only the player sees the message, and only
		// when not silent.
		if (code != -1) {
			if (!silent && this.getTargetId() == 0) {
				this.world.showMessageScreen(code, dur, 0);
			}
			this.resetAction();
		}
	}

	public final void clearWants() {
		this.flags2 = 0;
	}

	public final void addWants(int flag) {
		this.flags2 |= flag;
	}

	/**
	 * Effect 5 adds flag 4096, which slows walking; effect 7 adds flag 1024 and, outside edit
	 * mode, its sprite and animation.
	 */
	public final void applyEffect(int effect) {
		switch (effect) {
		case 0x5:
			this.addExtraFlag(4096);
			break;
		case 0x7:
			this.addExtraFlag(1024);
			if (!this.world.isEditMode()) {
				this.setSpriteIndex(19);
				this.setAnimationId(16);
			}
			break;
		default:
			break;
		}
	}

	public final void removeEffect(int effect) {
		switch (effect) {
		case 0x5:
			this.clearExtraFlag(4096);
			break;
		case 0x7:
			this.clearExtraFlag(1024);
			if (!this.world.isEditMode()) {
				this.setSpriteIndex(-1);
				this.resetSlot1();
			}
			break;
		default:
		}
	}

	/**
	 * Clears the pairing on both agents and starts the 20000 cooldown on each, counted in update.
	 */
	private final void releasePartner() {
		Agent partner;
		if ((partner = this.world.findAgent(this.partnerId)) != null) {
			partner.flags2 &= ~32;
			partner.partnerId = -1;
			partner.partnerTimer = 0;
			partner.waitTimer = 0;
		}
		this.flags2 &= ~32;
		this.partnerId = -1;
		this.partnerTimer = 0;
		this.waitTimer = 0;
	}

	private final boolean hasNearbyTarget() {
		Npc npc;
		int idx;
		if ((idx = (npc = this.getHousehold()).getCurrentId(
				this.getTargetId())) != -1
				&& (npc.getStepMask(idx, npc
						.getCurrentIndex(this.getTargetId())) & 1) != 0) {
			return true;
		} else {
			// Else true for kind 0 when the household owns item 26, or when this character is
			// flagged.
			return this.getKind() == 0
					&& npc.getOwnedCount(26) != 0 || npc
					.isFlagged(this
							.getTargetId());
		}
	}

	/**
	 * Seats the agent on newTarget's reserved slot facing away from it, as subState 4, then starts
	 * action 61.
	 */
	public final void boardTarget(Actor newTarget) {
		this.reserveTarget(newTarget);
		int[] pos = Actor.scratchBuffer;
		newTarget.computeCellPos(pos, this.reservedSlot);
		this.setPosition(pos[0], pos[1]);
		this.faceTowardActor(newTarget);
		this.setFacing((this.getFacing() + 2) % 4);
		this.subState = 4;
		this.requestedSubState = 4;
		this.target = newTarget;
		newTarget.addUser(this);
		// For the player the camera jumps to the new focus at once instead of easing.
		if (this.getTargetId() == 0) {
			GameScreen screen = this.world;
			screen.setFocusActor(newTarget);
			screen.camX = screen.goalX;
			screen.camY = screen.goalY;
			screen.recomputeGoal();
			screen.cityMap.setCameraX(screen.targetX);
			screen.cityMap.setCameraY(screen.targetY);
			screen.arrived = true;
		}
		// With subState already 4, the agent counts as boarded once action 61 is set.
		this.startAction(61, newTarget);
	}
}
