/*
 * Models a placed grid object whose per-kind data (flags, footprint, frames, label) comes from the
 * grid model and whose timer and effect state is saved in the household. spawn must run before
 * update or paint: it loads the kind data, restores the saved state and picks the first animation.
 * update advances animations, the mode timer and a slow timer whose overflow starts an effect
 * overlay, and flushState writes that state back after each change. paint draws animation slot 0,
 * the overlay in slot 1 and any attached users. All actors share scratchBuffer as temporary
 * storage.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Actor implements Paintable, Scheduler, Persistent
{
    /**
     * Shared by all actors as temporary output, so a value read from it is only valid until the
     * next call that writes it.
     */
    protected static final int[] scratchBuffer = new int[10];
    protected final GameScreen world;
    protected final GameCanvas game;
    /**
     * Index into the grid model's per-kind tables; getType maps it to a category that most
     * behaviour switches on.
     */
    private int kind;
    /**
     * -1 means no saved state: spawn then reads 0 and flushState writes nothing.
     */
    private int targetId;
    private short labelId;

    /**
     * Copied from the grid's tile flags at spawn; afterwards only markDone changes it.
     */
    private int flags;
    /**
     * Runtime bits. 128 selects animation rate 20 instead of 16, 256 and 512 mark the two effects,
     * 1 makes update use the world's frame delta, and 2048 or 4096 scale time.
     */
    private int extraFlags;

    private int mode;
    /**
     * Milliseconds since the last setMode, accumulated by update.
     */
    private int modeTimer;

    private int posX;

    private int posY;

    private int facing;

    private byte footprintWidth;

    private byte footprintHeight;

    private boolean active;

    /**
     * Counter from 0 to 300, stored in the low 12 bits of the saved state.
     */
    private short timer;

    /**
     * Millisecond accumulator; each 4000 ms adds 1 to timer.
     */
    private int tickCounter;

    /**
     * Set whenever position, facing or offset changes, so cachedX and cachedY are recomputed only
     * on the next read.
     */
    private boolean dirty;

    private int cachedX;

    private int cachedY;
    /**
     * Either one bit per footprint slot (flag 4194304) or -1 when the whole object is reserved.
     */
    private int slotMask;
    private int pendingCount;
    /**
     * Per-facing animation key, replayed by setFacing; -1 when the animation does not depend on
     * facing.
     */
    private short lastAnim;
    /**
     * Slot 0 is the base animation and always exists; slot 1 is the effect overlay, created on
     * demand.
     */
    private Animation[] slots;

    /**
     * Marker sprite emitted at the animation's points in applyMovement; -1 disables markers.
     */
    private short spriteIndex;

    private int offsetX;

    private int offsetY;
    /**
     * Up to two agents painted over this object when flag 16777216 is set.
     */
    private Agent userA;
    private Agent userB;

    public final Npc getHousehold()
    {
	return(this.game.getHousehold());
    }

    public final Bounds getGridModel()
    {
	return(this.game.getGridModel());
    }

    public Actor(GameScreen screen)
    {
	// Slot 0 is created here, so getSlot(0) and isAnimPlaying never see a missing base slot.
	this.world = screen;
	this.game = GameCanvas.getInstance();
	this.slots = new Animation[1];
	this.slots[0] = new Animation();
    }

    public void spawn(int actorKind, int x, int y, int dir, int id)
    {
	Bounds grid = this.game.getGridModel();
	this.setPosition(x, y);
	this.setFacing(dir);
	this.kind = actorKind;
	this.targetId = id;
	this.flags = grid.getTileFlags(actorKind);
	this.extraFlags = 0;
	this.labelId = ((short)(grid.getTileId(actorKind)));
	this.offsetX = 0;
	this.offsetY = 0;
	this.userA = null;
	this.userB = null;
	// Set before the animation is chosen so that the first animation runs at rate 20; setAction
	// clears it.
	this.addExtraFlag(128);
	this.pendingCount = 0;
	int anim = grid.getDefaultAnimation(actorKind);
	int firstFrame = grid.getFrameValue(actorKind, 0);

	// Animation 41 with a nonzero first frame value plays that value as a per-facing key;
	// otherwise lastAnim is -1 so facing changes do not replace the animation.
	if ((anim == 41) && (firstFrame != 0))
	{
	    this.setAnimFrame(firstFrame);
	}
	else
	{
	    this.lastAnim = ((short)(-1));
	    this.setAnimationId(anim);
	}
	this.spriteIndex = ((short)(-1));
	// Saved layout, mirrored by flushState: bit 4096 and bit 8192 are the two effects, and the low
	// 12 bits hold timer.
	int stored = (this.targetId == -1) ? 0 : this.game.getHousehold().getBlockedValue(this.game.getGridModel().getMode(), this.targetId);
	// Runs after spriteIndex is reset because some types set their own marker here; kind 7 starts
	// in mode 1.
	this.setMode((this.kind == 7) ? 1 : 0);

	if ((stored & 4096) != 0)
	{
	    this.startAnimation256();
	}
	if ((stored & 8192) != 0)
	{
	    this.startAnimation512();
	}

	// 100663296 is 33554432 or 67108864, the two timer-driven flags; 768 is either effect. A saved
	// timer of 0 is replaced by a random start so that objects do not all fire together.
	if (this.hasFlag(100663296) && !this.hasExtraFlag(768))
	{
	    this.timer = ((short)(stored & 4095));
	    this.tickCounter = 0;

	    if (this.timer == 0)
	    {
		this.timer = ((short)(this.game.randomInt(0, 100)));
	    }
	}

	if (this.getType() == 8)
	{
	    // Type 8 also spawns a kind 12 companion on the same tile, facing and target, shifted by
	    // offset 20.
	    this.world.spawnActor(12, this.posX, this.posY, this.facing, this.targetId).setOffset(20);
	}
    }

    public final void removeFromWorld()
    {
	this.world.removeActor(this);
	// Clears the user references so a removed object does not keep agents alive.
	this.userA = null;
	this.userB = null;
    }

    public final void setActive(boolean value)
    {
	this.active = value;
    }

    public final boolean isActive()
    {
	return(this.active);
    }

    public final int getKind()
    {
	return(this.kind);
    }

    public final int getType()
    {
	return(this.game.getGridModel().getTileKind(this.kind));
    }

    public final int getTargetId()
    {
	return(this.targetId);
    }

    /**
     * With flag 64, finds the first two household characters whose group matches this kind's lot
     * index. None gives 124; otherwise slot -10 is formatted with template 125 (one name) or 126
     * (two names) and -10 is returned. Example: groups [3,5,3] with lot 3 give characters 0 and 2,
     * so template 126 gets the player name and character 2's name.
     */
    public final int resolveLabelId()
    {
	if (this.hasFlag(64))
	{
	    int first = -1, second = -1;
	    Npc npc = null;
	    int group = this.game.getGridModel().lotIndexOf(this.kind);
	    npc = this.game.getHousehold();
	    int total = npc.getCharacterCount();

	    for (int slot = 0; slot < total; ++slot)
	    {
		if (npc.getCharacterGroup(slot) == group)
		{
		    if (first == -1)
		    {
			first = slot;
		    }
		    else if (second == -1)
		    {
			second = slot;
		    }
		}
	    }

	    if ((first == -1) && (second == -1))
	    {
		return(124);
	    }

	    Icon icon = null;
	    icon = (first == 0) ? this.game.getPlayerName()
		: this.game.getText(npc.getCharacterName(first));

	    if (second == -1)
	    {
		this.game.formatText(-10, 125, icon);
	    }
	    else
	    {
		this.game.formatText(-10, 126, icon, this.game.getText(npc.getCharacterName(second)));
	    }
	    return(-10);
	}
	return(this.labelId);
    }

    public final int getPositionX()
    {
	return(this.posX);
    }

    public final int getPositionY()
    {
	return(this.posY);
    }

    public final void setPosition(int x, int y)
    {
	this.dirty = true;
	this.posX = x;
	this.posY = y;
    }

    public final boolean hasFlag(int mask)
    {
	return((this.flags & mask) != 0);
    }

    public final void markDone()
    {
	this.flags |= 1;
    }

    public final boolean hasExtraFlag(int mask)
    {
	return((this.extraFlags & mask) != 0);
    }

    public final void addExtraFlag(int mask)
    {
	this.extraFlags |= mask;
    }

    public final void clearExtraFlag(int mask)
    {
	// XOR with all ones is ~mask, so only the given bits are cleared.
	this.extraFlags &= (mask ^ 0xFFFFFFFF);
    }

    /**
     * Lazy recompute: getCachedX and getCachedY share one conversion per change.
     */
    private void updateCachedPosition()
    {
	if (this.dirty)
	{
	    this.dirty = false;
	    int pixelY = this.game.getGridModel().toPixelY(this.posX, this.posY);
	    this.cachedX = (pixelY + this.offsetX);
	    this.cachedY = (pixelY + this.offsetY);
	}
    }

    public int getLabelId()
    {
	// Label 24 is used whenever flag 16 is absent.
	if (this.hasFlag(16))
	{
	    return(this.resolveLabelId());
	}
	return(24);
    }

    /**
     * Writes screen x and y into out[0..1], which readPoint also fills. Pixel
     * offsets are shifted left 16 first: -38 becomes -2490368.
     */
    public final void readPosition(int[] out)
    {
	Bounds grid = this.game.getGridModel();
	int dx = 0, dy = 0;
	Animation base = this.getSlot(0);
	int sprite = base.spriteId;
	int frame = base.frameNo;

	// A sprite of -1 leaves the anchor at the tile itself.
	if (sprite != -1)
	{
	    // Point 0 of the current frame is the anchor; without one, flag 16384 lifts the point by a
	    // fixed amount that depends on edit mode.
	    if (GfxUtil.pointCount(sprite, frame) > 0)
	    {
		GfxUtil.readPoint(out, sprite, frame, 0);
		dx = out[0];
		dy = out[1];
	    }
	    else if (this.hasFlag(16384))
	    {
		dy = (0 - (this.world.isEditMode() ? 7 : 38));
	    }
	}
	out[0] = (grid.toScreenX(this.posX, this.posY) + (dx << 16));
	out[1] = (grid.toScreenY(this.posX, this.posY) + (dy << 16));
    }

    /**
     * The actor's tile plus frame slot's facing-adjusted offset, returned as world
     * coordinates.
     */
    public final void computeCellPos(int[] out, int slot)
    {
	Bounds grid = this.game.getGridModel();
	// Works in tiles so that the footprint offset for the slot and facing lands the result on a
	// tile boundary.
	int tileX = Bounds.toTileX(this.posX);
	int tileY = Bounds.toTileY(this.posY);
	int dx = grid.getFootprintX(this.kind, slot, this.facing);
	int dy = grid.getFootprintY(this.kind, slot, this.facing);
	int cellX = tileX + dx;
	int cellY = tileY + dy;
	out[0] = Bounds.fromTileX(cellX);
	out[1] = Bounds.fromTileY(cellY);
    }

    /**
     * Returns the frame whose cell is nearest (x, y) by Manhattan distance, or -1
     * when none qualify; ties keep the lower index. With skipTaken, reserved frames and cells
     * holding another agent are skipped unless flag 2097152 is set.
     */
    public final int findNearestSlot(int x, int y, boolean skipTaken, Agent seeker)
    {
	Bounds grid = this.game.getGridModel();
	int[] pos = Actor.scratchBuffer;
	int count = grid.getFootprintSize(this.kind);

	if (count <= 0)
	{
	    return(-1);
	}
	int best = -1;
	int bestDist = Integer.MAX_VALUE;

	for (int slot = 0; slot < count; ++slot)
	{
	    // skip slots that are already reserved
	    if (skipTaken && ((this.slotMask & 1 << slot) != 0))
		continue;

	    this.computeCellPos(pos, slot);
	    int cellX = pos[0];
	    int cellY = pos[1];

	    if (!grid.isWalkable(cellX, cellY))
		continue;

	    // Occupancy compares tiles against every agent except the seeker, and the scan stops at
	    // the first hit.
	    if (skipTaken && !this.hasFlag(2097152))
	    {
		int tileX = Bounds.toTileX(cellX);
		int tileY = Bounds.toTileY(cellY);
		boolean occupied = false;

		Agent[] agents = this.world.getAgents();

		for (int i = 0; (i < agents.length) && (!occupied); ++i)
		{
		    // The cast to Actor reaches the private position of the agent.
		    Actor agent = (Actor)agents[i];

		    if (agent == seeker)
			continue;

		    int agentX = Bounds.toTileX(agent.posX);
		    int agentY = Bounds.toTileY(agent.posY);

		    if ((agentX == tileX) && (agentY == tileY))
		    {
			occupied = true;
		    }
		}

		if (occupied)
		    continue;
	    }

	    // Manhattan distance in world units. Example: target (10,4) and cell (7,8) give 3+4=7.
	    int dist = Math.abs(x - cellX) + Math.abs(y - cellY);

	    if (dist < bestDist)
	    {
		bestDist = dist;
		best = slot;
	    }
	}
	return(best);
    }

    /**
     * Flag 2097152 allows unlimited users and records nothing. Flag 4194304 claims one bit per
     * slot, so reserving slot 2 on mask 1 gives 5 and true, and a second call returns false.
     * Otherwise the first caller takes the whole object.
     */
    public final boolean reserveSlot(int slot)
    {
	if (this.hasFlag(2097152))
	{
	    return(true);
	}

	if (this.hasFlag(4194304))
	{
	    if ((this.slotMask & 1 << slot) == 0)
	    {
		this.slotMask |= 1 << slot;
		return(true);
	    }
	}
	else if (this.slotMask == 0)
	{
	    this.slotMask = -1;
	    return(true);
	}
	return(false);
    }

    /**
     * Must mirror reserveSlot's mode: a per-slot release clears one bit, otherwise everything is
     * released.
     */
    public final void releaseSlot(int slot)
    {
	if (this.hasFlag(4194304))
	{
	    this.slotMask &= ((1 << slot) ^ 0xFFFFFFFF);
	}
	else
	{
	    this.slotMask = 0;
	}
    }

    public final boolean hasFreeSlots()
    {
	if (this.hasFlag(2097152))
	{
	    return(true);
	}
	return(this.slotMask == 0);
    }

    /**
     * With per-slot reservations and 3 footprint frames, the full mask is 7, so mask 5 leaves a
     * slot and mask 7 does not.
     */
    public final boolean hasSlotLeft()
    {
	if (this.hasFreeSlots())
	{
	    return(true);
	}
	int frames = this.game.getGridModel().getFootprintSize(this.kind);
	return(this.slotMask < (1 << frames) - 1);
    }

    /**
     * Packs the effect bits, plus timer only in grid mode 0, and stores them under the current
     * grid mode and targetId. spawn reads them back. Example: timer 150 with effect 256 active
     * stores 4096|150=4246.
     */
    private void flushState()
    {
	Bounds grid = null;

	if (this.targetId == -1)
	{
	    return;
	}
	grid = this.game.getGridModel();
	Npc npc = this.game.getHousehold();
	int state = 0;

	if (this.hasFlag(33554432) && this.hasExtraFlag(256))
	{
	    state |= 4096;
	}

	if (this.hasFlag(67108864) && this.hasExtraFlag(512))
	{
	    state |= 8192;
	}

	if ((grid.getMode() == 0) && (this.hasFlag(100663296)))
	{
	    state |= this.timer;
	}
	npc.setDialog(grid.getMode(), this.targetId, state);
    }

    public boolean isModeIdle()
    {
	return(this.mode == 0);
    }

    public final boolean isModeOne()
    {
	return(this.mode == 1);
    }

    /**
     * Behaviour depends on the type. Types 2, 14 and 15 only swap the marker and the kind
     * animation. Type 8 also toggles extra flag 64 and its grid footprint. Every path ends by
     * storing the mode and restarting modeTimer.
     */
    private void setMode(int newMode)
    {
	int state = this.getType();

	if (state == 2)
	{
	    short marker = -1;
	    int anim = 0;

	    switch (newMode)
	    {
		case 1:
		    marker = 20;
		    anim = 1;
		    break;
		case 0:
		default:
		    marker = -1;
		    anim = 0;
		    break;
	    }
	    this.spriteIndex = marker;
	    this.playKindAnim(anim);
	}
	else if (state == 8)
	{
	    this.mode = newMode;
	    short anim = -1;
	    int offset = 0;

	    switch (newMode)
	    {
		case 0:
		    anim = 0;
		    offset = 0;
		    this.clearExtraFlag(64);
		    break;
		case 1:
		    anim = 1;
		    offset = -15;
		    this.addExtraFlag(64);
		    break;
		default:
		    break;
	    }
	    this.playKindAnim(anim);
	    // Mode 1 sets flag 64, so this removes the footprint; mode 0 places it. The offset is set
	    // afterwards so that it overrides the one updateBounds chooses.
	    this.updateBounds(!this.hasExtraFlag(64));
	    this.setOffset(offset);
	}
	else if (state == 14)
	{
	    this.mode = newMode;
	    short marker = -1;
	    int anim = 0;

	    switch (newMode)
	    {
		case 1:
		    marker = 18;
		    anim = 1;
		    break;
		case 0:
		default:
		    marker = -1;
		    anim = 0;
		    break;
	    }
	    this.spriteIndex = marker;
	    this.playKindAnim(anim);
	}
	else if (state == 15)
	{
	    this.mode = newMode;
	    short marker = -1;
	    int anim = 0;

	    switch (newMode)
	    {
		case 1:
		    marker = 18;
		    anim = 1;
		    break;
		case 0:
		default:
		    marker = -1;
		    anim = 0;
		    break;
	    }
	    this.spriteIndex = marker;
	    this.playKindAnim(anim);
	}
	this.mode = newMode;
	this.modeTimer = 0;
    }

    public void update(int dt)
    {
	this.modeTimer += dt;

	if (this.hasFlag(100663296) && !this.hasExtraFlag(768))
	{
	    this.tickCounter += dt;

	    // At most one tick per call; 4100 ms leaves 100 ms carried over.
	    if (this.tickCounter > 4000)
	    {
		this.tickCounter -= 4000;
		this.tickTimer(1);
	    }
	}

	if (this.hasExtraFlag(1))
	{
	    // Set by setAction for animations 14 and 15, so those follow the world's frame delta
	    // instead of the caller's dt.
	    dt = this.world.frameDelta;
	}

	int actorKind = this.kind;
	this.applyMovement(dt);

	// Kind 5 is removed once its base animation ends; kind 6 is removed after 1500 ms in its mode.
	if (actorKind == 5)
	{
	    if (!this.isAnimPlaying())
	    {
		this.removeFromWorld();
	    }
	}
	else if ((actorKind == 6) && (this.modeTimer > 1500))
	{
	    this.removeFromWorld();
	}
    }

    protected final void applyMovement(int dt)
    {
	// scale the elapsed time in 16.16 fixed point (1.25x or 0.75x)
	if (this.hasExtraFlag(2048))
	{
	    // 81920/65536 is 1.25 and 49152/65536 is 0.75, so dt 40 becomes 50 or 30.
	    dt = MathUtil.mul(dt << 16, 81920) >> 16;
	}
	else if (this.hasExtraFlag(4096))
	{
	    dt = MathUtil.mul(dt << 16, 49152) >> 16;
	}
	boolean advanced = this.advanceSlot(dt, 0);

	// Called separately rather than with || so that slot 1 still advances when slot 0 already has.
	if (this.advanceSlot(dt, 1))
	{
	    advanced = true;
	}

	// Markers are emitted only on frames that advanced, and only while a marker sprite is set.
	if ((this.spriteIndex != -1) && (advanced))
	{
	    int[] pos = Actor.scratchBuffer;
	    Animation base = this.getSlot(0);
	    Animation overlay = this.getSlot(1);
	    int point = 1;
	    Animation source = base;
	    int shiftX = 0, shiftY = 0;

	    // A playing overlay supplies the points from index 0, shifted to the base's attachment
	    // point 1 (or 30 up with flag 1024). Otherwise the base's points from 1 on are used,
	    // because point 0 is its anchor.
	    if ((overlay != null) && (overlay.isPlaying()))
	    {
		source = overlay;
		point = 0;

		if (base.getOffset(pos, 1))
		{
		    shiftX = pos[0];
		    shiftY = pos[1];
		}
		else if (this.hasExtraFlag(1024))
		{
		    shiftY = -30;
		}
	    }
	    int points = GfxUtil.pointCount(source.spriteId, source.frameNo);

	    if (points > point)
	    {
		Bounds grid = this.game.getGridModel();

		for (; point < points; ++point)
		{
		    int x = this.posX;
		    int y = this.posY;
		    int screenX = grid.toScreenX(x, y);
		    int screenY = grid.toScreenY(x, y);
		    source.getOffset(pos, point);
		    // Pixel offsets are shifted into 16.16 screen space, then converted back to world
		    // coordinates. Depth is the negated vertical offset, raised by 5 with flag 524288.
		    int pointX = screenX + (pos[0] + shiftX << 16);
		    int pointY = screenY + (pos[1] + shiftY << 16);
		    int worldX = grid.toWorldX(pointX, pointY);
		    int worldY = grid.toWorldY(pointX, pointY);
		    int depth = -(pos[1] + shiftY);

		    if (this.hasFlag(524288))
		    {
			depth += 5;
		    }
		    this.world.addMarker(worldX, worldY, this.spriteIndex, depth);
		}
	    }
	}
    }

    private boolean advanceSlot(int dt, int slot)
    {
	Animation anim = this.getSlot(slot);

	if (anim != null)
	{
	    return(anim.advance(dt));
	}
	return(false);
    }

    /**
     * Always returns false. source must be an Actor for state 8 events 74, 76 and 77.
     */
    public boolean onEvent(int event, Agent source)
    {
	if (this.kind == 7)
	{
	    if (event == 73)
	    {
		if (this.targetId != -1)
		{
		    this.game.getGridModel().removeEntity(this.targetId);
		}
		this.removeFromWorld();
	    }
	}
	else if (this.getType() == 8)
	{
	    if ((event == 74) || (event == 77))
	    {
		this.setMode(1);

		// The notification is sent only when the source's targetId is 0 and household flag bit
		// (0,1) is unset.
		if ((((Actor)source).targetId == 0) && (!this.game.getHousehold().hasFlagBit(0, 1)))
		{
		    this.world.notifyAgent(12, source, this);
		}
	    }
	    else if (event == 75)
	    {
		this.setMode(0);
	    }
	    else if (event == 76)
	    {
		if (((Actor)source).targetId == 0)
		{
		    this.world.notifyAgent(13, source, this);
		}
	    }
	}
	return(false);
    }

    public final void startAnimation256()
    {
	this.addExtraFlag(256);

	// Types 13 and 18 cancel their action before the effect starts.
	switch (this.getType())
	{
	    case 18:
	    case 13:
		this.cancelAction();
	}
	this.flushState();
	// Overlay sprite 12 plays in slot 1; sprite 17 is used for the other effect.
	this.startTimedAnim(12);
    }

    public final void endAnimation256()
    {
	this.clearExtraFlag(256);
	// Persisted before the overlay is reset, so the saved state no longer includes the effect.
	this.flushState();
	this.resetSlot1();
    }

    public final void startAnimation512()
    {
	this.addExtraFlag(512);
	this.flushState();
	this.startTimedAnim(17);
    }

    public final void endAnimation512()
    {
	this.clearExtraFlag(512);
	this.flushState();
	this.resetSlot1();
    }

    /**
     * Runs only in grid mode 0. Passing 300 resets the timer and starts an effect: 256 when flag
     * 33554432 is set, else 512. Example: 290+15=305 restarts at 0. The state is always saved
     * afterwards.
     */
    private void tickTimer(int amount)
    {
	if (this.game.getGridModel().getMode() != 0)
	{
	    return;
	}
	this.timer += amount;

	if (this.timer > 300)
	{
	    this.timer = 0;

	    if (this.hasFlag(33554432))
	    {
		this.startAnimation256();
	    }
	    else
	    {
		this.startAnimation512();
	    }
	}
	this.flushState();
    }

    public final void finishAction()
    {
	int state = this.getType();

	if ((state == 13) || (state == 18))
	{
	    this.playKindAnim(1);
	}

	// 49152 is 32768 or 16384; 32768 is added only when neither bit is already set.
	if ((state == 18) && (!this.hasExtraFlag(49152)))
	{
	    this.addExtraFlag(32768);
	}
	this.addExtraFlag(64);
	this.tickTimer(15);
    }

    public final void cancelAction()
    {
	int state = this.getType();

	if ((state == 13) || (state == 18))
	{
	    this.playKindAnim(0);
	}
	this.clearExtraFlag(64);
	this.tickTimer(15);
    }

    public final void setAction(int anim, int offset)
    {
	// Cleared first so that the new animation runs at rate 16.
	this.clearExtraFlag(128);
	this.setAnimationId(anim);

	if ((anim == 14) || (anim == 15))
	{
	    this.addExtraFlag(1);
	}
	this.setOffset(offset);
    }

    public final void setCount(int count)
    {
	// Stored for paint, which passes it to pushMoney when the kind is 6.
	this.pendingCount = count;
	this.setAnimationId(41);
	this.setOffset(30);
    }

    public final void setModeOne()
    {
	this.setMode(1);
    }

    public final void setModeIdle()
    {
	this.setMode(0);
    }

    /**
     * Compares with the first other type-4 actor found: a lower targetId, or no such actor, gives
     * 512, otherwise 1024.
     */
    public final int findOtherType4()
    {
	Actor other = null;
	Actor[] actors = this.world.getActors();

	for (int i = 0; i < actors.length; ++i)
	{
	    Actor actor = actors[i];

	    if ((actor != this) && (actor.getType() == 4))
	    {
		other = actor;
		break;
	    }
	}

	if (other != null)
	{
	    return(this.targetId < other.targetId ? 512 : 1024);
	}
	return(512);
    }

    public final boolean isBlocked()
    {
	return(!this.game.getGridModel().isRectFree(Bounds.toTileX(this.posX), Bounds.toTileY(this.posY), 1, 1, this.facing));
    }

    public final void setBusyStatus()
    {
	this.playKindAnim(1);
    }

    public final void resetIdleStatus()
    {
	this.playKindAnim(0);
	this.tickTimer(15);
    }

    public final void setBusyStatusAlt()
    {
	this.playKindAnim(1);
    }

    public final void resetIdleStatusAlt()
    {
	this.playKindAnim(0);
    }

    public final void setModeOneAlt()
    {
	this.setMode(1);
    }

    public final void resetTimerMode()
    {
	this.tickTimer(15);
	this.setMode(0);
    }

    public final void setModeOneAlt2()
    {
	this.setMode(1);
    }

    public final void setModeIdleAlt()
    {
	this.setMode(0);
    }

    protected final Animation getSlot(int index)
    {
	// Indexes past the array return null; only slot 0 is guaranteed.
	if (index < this.slots.length)
	{
	    return(this.slots[index]);
	}
	return(null);
    }

    /**
     * Grows the array to exactly index+1 entries, keeping existing slots; a new slot is reset.
     */
    protected final Animation getOrCreateSlot(int index)
    {
	if (index >= this.slots.length)
	{
	    Animation[] grown = new Animation[index + 1];
	    System.arraycopy(this.slots, 0, grown, 0, this.slots.length);
	    this.slots = grown;
	}

	if (this.slots[index] == null)
	{
	    Animation anim = new Animation();
	    this.slots[index] = anim;
	    anim.reset();
	}
	return(this.slots[index]);
    }

    protected final void startTimedAnim(int sprite)
    {
	// The overlay slot is created on first use and plays at rate 20.
	this.getOrCreateSlot(1).setSprite(sprite, 20);
    }

    protected final void resetSlot1()
    {
	Animation anim = this.getSlot(1);

	if (anim != null)
	{
	    anim.reset();
	}
    }

    public final void setSpriteIndex(int sprite)
    {
	this.spriteIndex = ((short)(sprite));
    }

    public final int getCachedX()
    {
	this.updateCachedPosition();
	return(this.cachedX);
    }

    public final int getCachedY()
    {
	this.updateCachedPosition();
	return(this.cachedY);
    }

    public final void setOffset(int offset)
    {
	this.offsetX = offset;
	this.offsetY = offset;
	this.dirty = true;
    }

    /**
     * Fills userA, then userB; a third user is ignored.
     */
    public final void addUser(Agent user)
    {
	if (this.userA == null)
	{
	    this.userA = user;
	    return;
	}

	if (this.userB == null)
	{
	    this.userB = user;
	}
    }

    public final void removeUser(Agent user)
    {
	if (this.userA == user)
	{
	    this.userA = null;
	}

	if (this.userB == user)
	{
	    this.userB = null;
	}
    }

    public void paint(Graphics g)
    {
	Bounds grid = this.game.getGridModel();
	int[] pos = Actor.scratchBuffer;
	int scrollX = grid.getScrollX();
	int scrollY = grid.getScrollY();
	int x = scrollX + grid.toPixelX(this.posX, this.posY);
	int y = scrollY + grid.toPixelY(this.posX, this.posY);

	if (this.kind == 6)
	{
	    // Lift derived from modeTimer within the 1500 ms that update allows kind 6 to live.
	    int rise = -40 + MathUtil.mul(MathUtil.scale(0, 1500, this.modeTimer), -30);
	    Icon icon = this.game.createIcon();
	    this.game.pushMoney(this.pendingCount);
	    this.game.drawIcon(icon, 0, x, y + rise, 17);
	}
	else
	{
	    Animation base;
	    GfxUtil.drawAnim(g, base = this.getSlot(0), x, y);
	    Animation overlay;

	    if ((overlay = this.getSlot(1)) != null && (overlay.isPlaying()))
	    {
		// The overlay is attached at the base's point 1, falling back to point 0.
		if (base.getOffset(pos, 1))
		{
		    x += pos[0];
		    y += pos[1];
		}
		else if (base.getOffset(pos, 0))
		{
		    x += pos[0];
		    y += pos[1];
		}
		GfxUtil.drawAnim(g, overlay, x, y);
	    }

	    // Users are painted first, then frame value 1's glyph for the facing is drawn over them.
	    if (this.hasFlag(16777216))
	    {
		if (this.userA != null)
		{
		    this.userA.paintOverlay(g);
		}

		if (this.userB != null)
		{
		    this.userB.paintOverlay(g);
		}
		GfxUtil.drawSpriteAt(g, grid.getGlyph(grid.getFrameValue(this.kind, 1), this.facing), 0, x, y);
	    }
	}
    }

    public final void updateBounds(boolean place)
    {
	// Flag 4 objects never touch grid cells.
	if (this.hasFlag(4))
	{
	    return;
	}
	Bounds grid = null;
	grid = this.game.getGridModel();
	int tileX = Bounds.toTileX(this.posX);
	int tileY = Bounds.toTileY(this.posY);
	int w = grid.getTileSpan(this.kind);
	int h = grid.getTileRows(this.kind);

	// Facings 1 and 3 rotate the footprint, so width and height swap.
	if ((this.facing == 1) || (this.facing == 3))
	{
	    int swap = w;
	    w = h;
	    h = swap;
	}

	int value;
	int mask;

	if (place)
	{
	    value = ((this.getType() == 8) ? 32 : 128);
	    mask = 255;
	}
	else
	{
	    value = 0;
	    // -161 is ~160, so removal clears bits 128 and 32, the two values that placing writes.
	    mask = -161;
	}
	// The rectangle extends back from the actor's tile: tile (5,5) with w=2 and h=3 covers x 4..5
	// and y 3..5.
	grid.fillCells(tileX - w + 1, tileY - h + 1, w, h, mask, value);
	this.footprintWidth = ((byte)(w));
	this.footprintHeight = ((byte)(h));

	if (this.hasFlag(8388608))
	{
	    this.setOffset(-10);
	}
	else if (this.hasFlag(524288))
	{
	    this.setOffset(5);
	}
	else if (this.hasFlag(8))
	{
	    this.setOffset(0);
	}
	else if ((this.getType() == 12) || (this.getType() == 10))
	{
	    this.setOffset(20);
	}
	else if ((w != 0) && (h != 0))
	{
	    // Default offset depends on the footprint: w=2 gives -12.
	    this.offsetX = (w * -8 + 4);
	    this.offsetY = (h * -8 + 4);
	}
	this.dirty = true;
    }

    public final int getFacing()
    {
	return(this.facing);
    }

    public final void setFacing(int dir)
    {
	if (this.facing != dir)
	{
	    this.dirty = true;
	    this.facing = dir;

	    // Replays the stored key so that the glyph matches the new facing.
	    if (this.lastAnim != -1)
	    {
		this.setAnimFrame(this.lastAnim);
	    }
	}
    }

    public final void faceToward(int dx, int dy)
    {
	// The larger axis decides and ties go to the vertical. Example: (-5,3) gives 2 and (2,-2)
	// gives 3.
	this.setFacing((Math.abs(dx) > Math.abs(dy)) ? ((dx < 0) ? 2 : 0) : (dy < 0) ? 3 : 1);
    }

    public final void faceTowardActor(Actor target)
    {
	// Aims at the target's far corner: a width of 3 moves 2<<18 back along x.
	int backX = Math.max(target.footprintWidth - 1, 0);
	int backY = Math.max(target.footprintHeight - 1, 0);
	int shiftX = backX << 18;
	int shiftY = backY << 18;
	int cornerX = target.posX - shiftX;
	int cornerY = target.posY - shiftY;
	this.faceToward(cornerX - this.posX, cornerY - this.posY);
    }

    public final void setAnimationId(int anim)
    {
	this.getSlot(0).setSprite(anim, this.hasExtraFlag(128) ? 20 : 16);
    }

    public final boolean isAnimPlaying()
    {
	return(this.slots[0].isPlaying());
    }

    public final void setAnimFrame(int anim)
    {
	this.lastAnim = ((short)(anim));
	this.setAnimationId(this.game.getGridModel().getGlyph(anim, this.facing));
    }

    private void playKindAnim(int index)
    {
	// index 0 or 1 selects the kind's idle or active frame value.
	this.setAnimFrame(this.game.getGridModel().getFrameValue(this.kind, index));
    }
}
