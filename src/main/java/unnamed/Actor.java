package unnamed;

import javax.microedition.lcdui.Graphics;

public class Actor implements Paintable, Scheduler, Persistent
{
    /**
     * Shared by every Actor and written and read within one call, so it only works single-threaded
     * and holds nothing across calls.
     */
    protected static final int[] scratchBuffer = new int[10];
    protected final GameScreen world;
    protected final GameCanvas game;
    private int actionId;
    private int targetId;
    private short defaultResult;

    private int flags;
    private int extraFlags;

    private int mode;
    private int modeTimer;

    private int posX;

    private int posY;

    private int facing;

    private byte halfWidth;

    private byte halfHeight;

    private boolean active;

    private short timer;

    private int tickCounter;

    private boolean dirty;

    private int cachedX;

    private int cachedY;
    private int slotMask;
    private int pendingCount;
    private short lastAnim;
    private Animation[] slots;

    private short spriteIndex;

    private int offsetX;

    private int offsetY;
    private Agent refA;
    private Agent refB;

    public final Npc getMapData()
    {
	return(this.game.getMapData());
    }

    public final Bounds getGridModel()
    {
	return(this.game.getGridModel());
    }

    /**
     * Slot 0 is created here and never removed, so getSlot(0) is never null; slot 1 exists only
     * after getOrCreateSlot.
     */
    public Actor(GameScreen paramGameScreen)
    {
	this.world = paramGameScreen;
	this.game = GameCanvas.getInstance();
	this.slots = new Animation[1];
	this.slots[0] = new Animation();
    }

    public void spawn(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5)
    {
	Bounds localBounds = this.game.getGridModel();
	this.setPosition(paramInt2, paramInt3);
	this.setFacing(paramInt4);
	this.actionId = paramInt1;
	this.targetId = paramInt5;
	this.flags = localBounds.getTileTime(paramInt1);
	this.extraFlags = 0;
	this.defaultResult = ((short)(localBounds.getTileId(paramInt1)));
	this.offsetX = 0;
	this.offsetY = 0;
	this.refA = null;
	this.refB = null;
	// Must come before the first setAnimationId so the spawn animation plays at speed 20;
	// setAction clears it.
	this.addExtraFlag(128);
	this.pendingCount = 0;
	int j = localBounds.getDefaultAnimation(paramInt1);
	int k = localBounds.getFrameValue(paramInt1, 0);

	// Action 41 with a nonzero frame value resolves through the facing table; otherwise lastAnim
	// is cleared so a later facing change replays nothing old.
	if ((j == 41) && (k != 0))
	{
	    this.setAnimFrame(k);
	}
	else
	{
	    this.lastAnim = ((short)(-1));
	    this.setAnimationId(j);
	}
	this.spriteIndex = ((short)(-1));
	// No stored state when targetId is -1. Otherwise the low 12 bits hold the timer and bits 4096
	// and 8192 the two timed animations, as flushState writes them.
	int i = (this.targetId == -1) ? 0 : this.game.getMapData().getBlockedValue(this.game.getGridModel().getMode(), this.targetId);
	this.setMode((this.actionId == 7) ? 1 : 0);

	if ((i & 4096) != 0)
	{
	    this.startAnimation256();
	}
	if ((i & 8192) != 0)
	{
	    this.startAnimation512();
	}

	// 100663296 is 33554432|67108864 and 768 is 256|512: the timer runs only for actors of a timed
	// kind while neither timed animation is on.
	if (this.hasFlag(100663296) && !this.hasExtraFlag(768))
	{
	    this.timer = ((short)(i & 4095));
	    this.tickCounter = 0;

	    if (this.timer == 0)
	    {
		this.timer = ((short)(this.game.randomInt(0, 100)));
	    }
	}

	// State 8 actors bring a second actor, created with 12, on the same spot at offset 20.
	if (this.getState() == 8)
	{
	    this.world.spawnActor(12, this.posX, this.posY, this.facing, this.targetId).setOffset(20);
	}
    }

    public final void removeFromWorld()
    {
	this.world.removeActor(this);
	this.refA = null;
	this.refB = null;
    }

    public final void setActive(boolean paramBoolean)
    {
	this.active = paramBoolean;
    }

    public final boolean isActive()
    {
	return(this.active);
    }

    public final int getActionId()
    {
	return(this.actionId);
    }

    public final int getState()
    {
	return(this.game.getGridModel().getTileKind(this.actionId));
    }

    public final int getTargetId()
    {
	return(this.targetId);
    }

    /**
     * For flag 64 actors, finds the first two map slots in the required group. None gives 124;
     * otherwise a message with one or two icons is shown and -10 returned. Slot 0 uses the default
     * icon.
     */
    public final int chooseApproach()
    {
	if (this.hasFlag(64))
	{
	    int i = -1, j = -1;
	    Npc localNpc = null;
	    int k = this.game.getGridModel().getRequiredGroupId(this.actionId);
	    localNpc = this.game.getMapData();
	    int l = localNpc.getSlotTotal();

	    for (int i1 = 0; i1 < l; ++i1)
	    {
		if (localNpc.slotStatusOf(i1) == k)
		{
		    if (i == -1)
		    {
			i = i1;
		    }
		    else if (j == -1)
		    {
			j = i1;
		    }
		}
	    }

	    if ((i == -1) && (j == -1))
	    {
		return(124);
	    }

	    Icon localIcon = null;
	    localIcon = (i == 0) ? this.game.getPlayerName()
		: this.game.getText(localNpc.getStatId(i));

	    if (j == -1)
	    {
		this.game.showMessage(-10, 125, localIcon);
	    }
	    else
	    {
		this.game.showMessage(-10, 126, localIcon, this.game.getText(localNpc.getStatId(j)));
	    }
	    return(-10);
	}
	return(this.defaultResult);
    }

    public final int getPositionX()
    {
	return(this.posX);
    }

    public final int getPositionY()
    {
	return(this.posY);
    }

    public final void setPosition(int paramInt1, int paramInt2)
    {
	this.dirty = true;
	this.posX = paramInt1;
	this.posY = paramInt2;
    }

    public final boolean hasFlag(int paramInt)
    {
	return((this.flags & paramInt) != 0);
    }

    public final void markDone()
    {
	this.flags |= 1;
    }

    public final boolean hasExtraFlag(int paramInt)
    {
	return((this.extraFlags & paramInt) != 0);
    }

    public final void addExtraFlag(int paramInt)
    {
	this.extraFlags |= paramInt;
    }

    public final void clearExtraFlag(int paramInt)
    {
	this.extraFlags &= (paramInt ^ 0xFFFFFFFF);
    }

    private void updateCachedPosition()
    {
	if (this.dirty)
	{
	    this.dirty = false;
	    // Recomputed only after setPosition, setOffset, setFacing or updateBounds marks it dirty.
	    int i = this.game.getGridModel().toGridY(this.posX, this.posY);
	    this.cachedX = (i + this.offsetX);
	    this.cachedY = (i + this.offsetY);
	}
    }

    public int getStatus()
    {
	if (this.hasFlag(16))
	{
	    return(this.chooseApproach());
	}
	return(24);
    }

    /**
     * Writes screen x and y into paramArrayOfInt[0..1], which readSprite also fills. Pixel
     * offsets are shifted left 16 first: -38 becomes -2490368.
     */
    public final void readPosition(int[] paramArrayOfInt)
    {
	Bounds localBounds = this.game.getGridModel();
	int i = 0, j = 0;
	Animation localAnimation = this.getSlot(0);
	int k = localAnimation.spriteId;
	int l = localAnimation.frameNo;

	if (k != -1)
	{
	    if (GfxUtil.pathCount(k, l) > 0)
	    {
		GfxUtil.readSprite(paramArrayOfInt, k, l, 0);
		i = paramArrayOfInt[0];
		j = paramArrayOfInt[1];
	    }
	    else if (this.hasFlag(16384))
	    {
		j = (0 - (this.world.isEditMode() ? 7 : 38));
	    }
	}
	paramArrayOfInt[0] = (localBounds.toScreenX(this.posX, this.posY) + (i << 16));
	paramArrayOfInt[1] = (localBounds.toScreenY(this.posX, this.posY) + (j << 16));
    }

    /**
     * The actor's tile plus frame paramInt's facing-adjusted offset, returned as world
     * coordinates.
     */
    public final void computeCellPos(int[] paramArrayOfInt, int paramInt)
    {
	Bounds localBounds = this.game.getGridModel();
	int i = Bounds.toTileX(this.posX);
	int j = Bounds.toTileY(this.posY);
	int k = localBounds.getFrameAdjusted(this.actionId, paramInt, this.facing);
	int l = localBounds.getFrameAdjustedAlt(this.actionId, paramInt, this.facing);
	int i1 = i + k;
	int i2 = j + l;
	paramArrayOfInt[0] = Bounds.fromTileX(i1);
	paramArrayOfInt[1] = Bounds.fromTileY(i2);
    }

    /**
     * Returns the frame whose cell is nearest (paramInt1, paramInt2) by Manhattan distance, or -1
     * when none qualify; ties keep the lower index. With paramBoolean, reserved frames and cells
     * holding another lot actor are skipped unless flag 2097152 is set.
     */
    public final int findNearestSlot(int paramInt1, int paramInt2, boolean paramBoolean, Agent paramAgent)
    {
	Bounds localBounds = this.game.getGridModel();
	// computeCellPos overwrites this buffer on every pass.
	int[] arrayOfInt = Actor.scratchBuffer;
	int i = localBounds.getFrameCount(this.actionId);

	if (i <= 0)
	{
	    return(-1);
	}
	int j = -1;
	int k = Integer.MAX_VALUE;

	for (int l = 0; l < i; ++l)
	{
	    // skip slots that are already reserved
	    if (paramBoolean && ((this.slotMask & 1 << l) != 0))
		continue;

	    this.computeCellPos(arrayOfInt, l);
	    int i1 = arrayOfInt[0];
	    int i2 = arrayOfInt[1];

	    if (!localBounds.isWalkable(i1, i2))
		continue;

	    if (paramBoolean && !this.hasFlag(2097152))
	    {
		int i3 = Bounds.toTileX(i1);
		int i4 = Bounds.toTileY(i2);
		boolean bool = false;

		Agent[] arrayOfAgent = this.world.getLots();

		for (int i5 = 0; (i5 < arrayOfAgent.length) && (!bool); ++i5)
		{
		    // Every lot must be an Actor or this cast throws.
		    Actor localActor = (Actor)arrayOfAgent[i5];

		    if (localActor == paramAgent)
			continue;

		    int i6 = Bounds.toTileX(localActor.posX);
		    int i7 = Bounds.toTileY(localActor.posY);

		    if ((i6 == i3) && (i7 == i4))
		    {
			bool = true;
		    }
		}

		if (bool)
		    continue;
	    }

	    int i8 = Math.abs(paramInt1 - i1) + Math.abs(paramInt2 - i2);

	    if (i8 < k)
	    {
		k = i8;
		j = l;
	    }
	}
	return(j);
    }

    /**
     * Flag 2097152 never blocks; flag 4194304 reserves each frame by its own bit, so at most 32
     * frames; otherwise the first reservation takes the whole actor by setting every bit. False
     * when already taken.
     */
    public final boolean reserveSlot(int paramInt)
    {
	if (this.hasFlag(2097152))
	{
	    return(true);
	}

	if (this.hasFlag(4194304))
	{
	    if ((this.slotMask & 1 << paramInt) == 0)
	    {
		this.slotMask |= 1 << paramInt;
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
     * Without flag 4194304 the index is ignored and the whole actor is freed.
     */
    public final void releaseSlot(int paramInt)
    {
	if (this.hasFlag(4194304))
	{
	    this.slotMask &= ((1 << paramInt) ^ 0xFFFFFFFF);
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

    public final boolean hasSlotLeft()
    {
	if (this.hasFreeSlots())
	{
	    return(true);
	}
	Bounds localBounds = null;
	int i = this.game.getGridModel().getFrameCount(this.actionId);
	// With 3 frames the full mask is 7; any lower mask leaves a frame free.
	return(this.slotMask < (1 << i) - 1);
    }

    /**
     * Packs state in the layout spawn reads back. A running first timed animation with timer 120
     * stores 4096|120 = 4216. Does nothing when targetId is -1.
     */
    private void flushState()
    {
	Bounds localBounds = null;

	if (this.targetId == -1)
	{
	    return;
	}
	localBounds = this.game.getGridModel();
	Npc localNpc = this.game.getMapData();
	int i = 0;

	if (this.hasFlag(33554432) && this.hasExtraFlag(256))
	{
	    i |= 4096;
	}

	if (this.hasFlag(67108864) && this.hasExtraFlag(512))
	{
	    i |= 8192;
	}

	// Only grid mode 0 persists the timer, the only mode where tickTimer moves it; it passes 300
	// only briefly before resetting, so it fits the 4095 mask.
	if ((localBounds.getMode() == 0) && (this.hasFlag(100663296)))
	{
	    i |= this.timer;
	}
	localNpc.setDialog(localBounds.getMode(), this.targetId, i);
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
     * Mode is always stored and its timer reset at the end. States 2, 14 and 15 only pick a marker
     * sprite and status frame; state 8 also toggles extra flag 64, which updateBounds reads, and
     * the offset.
     */
    private void setMode(int paramInt)
    {
	int i = this.getState();

	if (i == 2)
	{
	    short s = -1;
	    int j = 0;

	    switch (paramInt)
	    {
		case 1:
		    s = 20;
		    j = 1;
		    break;
		case 0:
		default:
		    s = -1;
		    j = 0;
		    break;
	    }
	    Object localObject = null;
	    this.spriteIndex = s;
	    this.setStatusFromAnim(j);
	}
	else if (i == 8)
	{
	    this.mode = paramInt;
	    short s = -1;
	    int j = 0;

	    switch (paramInt)
	    {
		case 0:
		    s = 0;
		    j = 0;
		    this.clearExtraFlag(64);
		    break;
		case 1:
		    s = 1;
		    j = -15;
		    this.addExtraFlag(64);
		    break;
		default:
		    break;
	    }
	    this.setStatusFromAnim(s);
	    // Mode 1 releases the footprint cells, mode 0 marks them again.
	    this.updateBounds(!this.hasExtraFlag(64));
	    this.setOffset(j);
	}
	else if (i == 14)
	{
	    this.mode = paramInt;
	    short s = -1;
	    int j = 0;

	    switch (paramInt)
	    {
		case 1:
		    s = 18;
		    j = 1;
		    break;
		case 0:
		default:
		    s = -1;
		    j = 0;
		    break;
	    }
	    Object localObject = null;
	    this.spriteIndex = s;
	    this.setStatusFromAnim(j);
	}
	else if (i == 15)
	{
	    this.mode = paramInt;
	    short s = -1;
	    int j = 0;

	    switch (paramInt)
	    {
		case 1:
		    s = 18;
		    j = 1;
		    break;
		case 0:
		default:
		    s = -1;
		    j = 0;
		    break;
	    }
	    this.spriteIndex = s;
	    this.setStatusFromAnim(j);
	}
	this.mode = paramInt;
	this.modeTimer = 0;
    }

    public void update(int paramInt)
    {
	this.modeTimer += paramInt;

	if (this.hasFlag(100663296) && !this.hasExtraFlag(768))
	{
	    this.tickCounter += paramInt;

	    // A single large step advances the timer once and carries the rest to later calls.
	    if (this.tickCounter > 4000)
	    {
		this.tickCounter -= 4000;
		this.tickTimer(1);
	    }
	}

	// Replaces elapsed time for movement only; the timers above already used the real value.
	if (this.hasExtraFlag(1))
	{
	    paramInt = this.world.frameDelta;
	}

	Object localObject = null;
	int i = this.actionId;
	this.applyMovement(paramInt);

	if (i == 5)
	{
	    if (!this.isAnimDone())
	    {
		this.removeFromWorld();
	    }
	}
	else if ((i == 6) && (this.modeTimer > 1500))
	{
	    this.removeFromWorld();
	}
    }

    protected final void applyMovement(int paramInt)
    {
	// scale the elapsed time in 16.16 fixed point (1.25x or 0.75x)
	if (this.hasExtraFlag(2048))
	{
	    // An elapsed 40 becomes 50 here, and 30 with flag 4096.
	    paramInt = MathUtil.mul(paramInt << 16, 81920) >> 16;
	}
	else if (this.hasExtraFlag(4096))
	{
	    paramInt = MathUtil.mul(paramInt << 16, 49152) >> 16;
	}
	boolean i = this.checkDirection(paramInt, 0);

	if (this.checkDirection(paramInt, 1))
	{
	    i = true;
	}

	// Markers drop only when a slot matched and a marker sprite is set. Base path point 0 is
	// skipped; when slot 1 plays, all its points are used, shifted by base anchor 1.
	if ((this.spriteIndex != -1) && (i))
	{
	    int[] arrayOfInt = Actor.scratchBuffer;
	    Animation localAnimation1 = this.getSlot(0);
	    Animation localAnimation2 = this.getSlot(1);
	    int j = 1;
	    Animation localAnimation3 = localAnimation1;
	    int k = 0, i1 = 0;

	    if ((localAnimation2 != null) && (localAnimation2.isPlaying()))
	    {
		localAnimation3 = localAnimation2;
		j = 0;

		if (localAnimation1.getOffset(arrayOfInt, 1))
		{
		    k = arrayOfInt[0];
		    i1 = arrayOfInt[1];
		}
		else if (this.hasExtraFlag(1024))
		{
		    i1 = -30;
		}
	    }
	    int i2 = GfxUtil.pathCount(localAnimation3.spriteId, localAnimation3.frameNo);

	    if (i2 > j)
	    {
		Object localObject = null;
		Bounds localBounds = this.game.getGridModel();

		for (; j < i2; ++j)
		{
		    Object localObject2 = null;
		    int i3 = this.posX;
		    int i4 = this.posY;
		    int i5 = localBounds.toScreenX(i3, i4);
		    int i6 = localBounds.toScreenY(i3, i4);
		    localAnimation3.getOffset(arrayOfInt, j);
		    int i7 = i5 + (arrayOfInt[0] + k << 16);
		    int i8 = i6 + (arrayOfInt[1] + i1 << 16);
		    int i9 = localBounds.toWorldX(i7, i8);
		    int i10 = localBounds.toWorldY(i7, i8);
		    // Marker depth is the negated vertical offset, plus 5 for flag 524288.
		    int i11 = -(arrayOfInt[1] + i1);

		    if (this.hasFlag(524288))
		    {
			i11 += 5;
		    }
		    this.world.addMarker(i9, i10, this.spriteIndex, i11);
		}
	    }
	}
    }

    private boolean checkDirection(int paramInt1, int paramInt2)
    {
	Animation localAnimation = this.getSlot(paramInt2);

	if (localAnimation != null)
	{
	    return(localAnimation.advance(paramInt1));
	}
	return(false);
    }

    /**
     * Always returns false. paramAgent must be an Actor for state 8 events 74, 76 and 77.
     */
    public boolean onEvent(int paramInt, Agent paramAgent)
    {
	if (this.actionId == 7)
	{
	    if (paramInt == 73)
	    {
		if (this.targetId != -1)
		{
		    this.game.getGridModel().removeEntity(this.targetId);
		}
		this.removeFromWorld();
	    }
	}
	else if (this.getState() == 8)
	{
	    if ((paramInt == 74) || (paramInt == 77))
	    {
		this.setMode(1);

		if ((((Actor)paramAgent).targetId == 0) && (!this.game.getMapData().hasFlagBit(0, 1)))
		{
		    this.world.notifyAgent(12, paramAgent, this);
		}
	    }
	    else if (paramInt == 75)
	    {
		this.setMode(0);
	    }
	    else if (paramInt == 76)
	    {
		if (((Actor)paramAgent).targetId == 0)
		{
		    this.world.notifyAgent(13, paramAgent, this);
		}
	    }
	}
	return(false);
    }

    /**
     * States 13 and 18 are cancelled first; the flag is persisted before slot 1 starts.
     */
    public final void startAnimation256()
    {
	this.addExtraFlag(256);

	switch (this.getState())
	{
	    case 18:
	    case 13:
		this.cancelAction();
	}
	this.flushState();
	this.startTimedAnim(12);
    }

    public final void endAnimation256()
    {
	this.clearExtraFlag(256);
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
     * Only in grid mode 0. Past 300 the timer restarts at 0 and starts the timed animation
     * matching the kind flag; every such call persists state.
     */
    private void tickTimer(int paramInt)
    {
	if (this.game.getGridModel().getMode() != 0)
	{
	    return;
	}
	this.timer += paramInt;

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
	int i = this.getState();

	if ((i == 13) || (i == 18))
	{
	    this.setStatusFromAnim(1);
	}

	// 49152 is 16384|32768, so 32768 is added only if neither is set.
	if ((i == 18) && (!this.hasExtraFlag(49152)))
	{
	    this.addExtraFlag(32768);
	}
	this.addExtraFlag(64);
	this.tickTimer(15);
    }

    public final void cancelAction()
    {
	int i = this.getState();

	if ((i == 13) || (i == 18))
	{
	    this.setStatusFromAnim(0);
	}
	this.clearExtraFlag(64);
	this.tickTimer(15);
    }

    public final void setAction(int paramInt1, int paramInt2)
    {
	this.clearExtraFlag(128);
	this.setAnimationId(paramInt1);

	if ((paramInt1 == 14) || (paramInt1 == 15))
	{
	    this.addExtraFlag(1);
	}
	this.setOffset(paramInt2);
    }

    public final void setCount(int paramInt)
    {
	this.pendingCount = paramInt;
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
     * Against the first other state-4 actor, the lower targetId gets 512 and an equal or higher
     * one 1024; no such actor gives 512.
     */
    public final int findOtherType4()
    {
	Actor localActor1 = null;
	Actor[] arrayOfActor = this.world.getActors();

	for (int i = 0; i < arrayOfActor.length; ++i)
	{
	    Actor localActor2 = arrayOfActor[i];

	    if ((localActor2 != this) && (localActor2.getState() == 4))
	    {
		localActor1 = localActor2;
		break;
	    }
	}

	if (localActor1 != null)
	{
	    return(this.targetId < localActor1.targetId ? 512 : 1024);
	}
	return(512);
    }

    public final boolean isBlocked()
    {
	Object localObject = null;
	return(!this.game.getGridModel().isRectFree(Bounds.toTileX(this.posX), Bounds.toTileY(this.posY), 1, 1, this.facing));
    }

    public final void setBusyStatus()
    {
	this.setStatusFromAnim(1);
    }

    public final void resetIdleStatus()
    {
	this.setStatusFromAnim(0);
	this.tickTimer(15);
    }

    public final void setBusyStatusAlt()
    {
	this.setStatusFromAnim(1);
    }

    public final void resetIdleStatusAlt()
    {
	this.setStatusFromAnim(0);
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

    protected final Animation getSlot(int paramInt)
    {
	if (paramInt < this.slots.length)
	{
	    return(this.slots[paramInt]);
	}
	return(null);
    }

    /**
     * Grows the array to exactly paramInt+1 entries, keeping existing slots; a new slot is reset.
     */
    protected final Animation getOrCreateSlot(int paramInt)
    {
	if (paramInt >= this.slots.length)
	{
	    Animation[] arrayOfAnimation = new Animation[paramInt + 1];
	    System.arraycopy(this.slots, 0, arrayOfAnimation, 0, this.slots.length);
	    this.slots = arrayOfAnimation;
	}

	if (this.slots[paramInt] == null)
	{
	    Animation localAnimation = new Animation();
	    this.slots[paramInt] = localAnimation;
	    localAnimation.reset();
	}
	return(this.slots[paramInt]);
    }

    protected final void startTimedAnim(int paramInt)
    {
	this.getOrCreateSlot(1).setSprite(paramInt, 20);
    }

    protected final void resetSlot1()
    {
	Animation localAnimation = this.getSlot(1);

	if (localAnimation != null)
	{
	    localAnimation.reset();
	}
    }

    public final void setSpriteIndex(int paramInt)
    {
	this.spriteIndex = ((short)(paramInt));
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

    public final void setOffset(int paramInt)
    {
	this.offsetX = paramInt;
	this.offsetY = paramInt;
	this.dirty = true;
    }

    /**
     * At most two agents; later ones are dropped, and one agent can fill both.
     */
    public final void onTargetChanged(Agent paramAgent)
    {
	if (this.refA == null)
	{
	    this.refA = paramAgent;
	    return;
	}

	if (this.refB == null)
	{
	    this.refB = paramAgent;
	}
    }

    public final void removeSlotRef(Agent paramAgent)
    {
	if (this.refA == paramAgent)
	{
	    this.refA = null;
	}

	if (this.refB == paramAgent)
	{
	    this.refB = null;
	}
    }

    public void paint(Graphics paramGraphics)
    {
	Object localObject = null;
	Bounds localBounds = this.game.getGridModel();
	int[] arrayOfInt = Actor.scratchBuffer;
	int i = localBounds.getScrollX();
	int j = localBounds.getScrollY();
	int k = i + localBounds.toGridX(this.posX, this.posY);
	int l = j + localBounds.toGridY(this.posX, this.posY);

	if (this.actionId == 6)
	{
	    int i1 = l;
	    int i2 = k;
	    // The panel icon rises as modeTimer runs to 1500, then holds.
	    int i3 = -40 + MathUtil.mul(MathUtil.scale(0, 1500, this.modeTimer), -30);
	    Icon localIcon = this.game.createIcon();
	    this.game.pushCount(this.pendingCount);
	    this.game.drawIcon(localIcon, 0, i2, i1 + i3, 17);
	}
	else
	{
	    Animation localAnimation1;
	    GfxUtil.drawAnim(paramGraphics, localAnimation1 = this.getSlot(0), k, l);
	    Animation localAnimation2;

	    // Slot 1 is drawn at the base animation's anchor 1, falling back to anchor 0.
	    if ((localAnimation2 = this.getSlot(1)) != null && (localAnimation2.isPlaying()))
	    {
		if (localAnimation1.getOffset(arrayOfInt, 1))
		{
		    k += arrayOfInt[0];
		    l += arrayOfInt[1];
		}
		else if (localAnimation1.getOffset(arrayOfInt, 0))
		{
		    k += arrayOfInt[0];
		    l += arrayOfInt[1];
		}
		GfxUtil.drawAnim(paramGraphics, localAnimation2, k, l);
	    }

	    if (this.hasFlag(16777216))
	    {
		if (this.refA != null)
		{
		    this.refA.paintOverlay(paramGraphics);
		}

		if (this.refB != null)
		{
		    this.refB.paintOverlay(paramGraphics);
		}
		GfxUtil.drawSpriteAt(paramGraphics, localBounds.getGlyph(localBounds.getFrameValue(this.actionId, 1), this.facing), 0, k, l);
	    }
	}
    }

    public final void updateBounds(boolean paramBoolean)
    {
	// Flag 4 actors never touch grid cells or their offset.
	if (this.hasFlag(4))
	{
	    return;
	}
	Bounds localBounds = null;
	localBounds = this.game.getGridModel();
	int i = Bounds.toTileX(this.posX);
	int j = Bounds.toTileY(this.posY);
	int k = localBounds.getTileSpan(this.actionId);
	int l = localBounds.getTileRows(this.actionId);

	// Facings 1 and 3 turn the footprint a quarter turn, swapping width and height.
	if ((this.facing == 1) || (this.facing == 3))
	{
	    int i1 = k;
	    k = l;
	    l = i1;
	}

	int i1;
	int i2;

	if (paramBoolean)
	{
	    i1 = ((this.getState() == 8) ? 32 : 128);
	    i2 = 255;
	}
	else
	{
	    i1 = 0;
	    // -161 is ~160: every bit but 32 and 128, the two values the placing branch writes.
	    i2 = -161;
	}
	// The footprint ends at the actor's tile: at (10,6) with span 2x3 it covers columns 9-10, rows
	// 4-6.
	localBounds.fillCells(i - k + 1, j - l + 1, k, l, i2, i1);
	this.halfWidth = ((byte)(k));
	this.halfHeight = ((byte)(l));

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
	else if ((this.getState() == 12) || (this.getState() == 10))
	{
	    this.setOffset(20);
	}
	else if ((k != 0) && (l != 0))
	{
	    // A span of 2 gives 2*-8+4 = -12.
	    this.offsetX = (k * -8 + 4);
	    this.offsetY = (l * -8 + 4);
	}
	this.dirty = true;
    }

    public final int getFacing()
    {
	return(this.facing);
    }

    public final void setFacing(int paramInt)
    {
	if (this.facing != paramInt)
	{
	    this.dirty = true;
	    this.facing = paramInt;

	    // Re-resolves the remembered animation for the new facing.
	    if (this.lastAnim != -1)
	    {
		this.setAnimFrame(this.lastAnim);
	    }
	}
    }

    public final void faceToward(int paramInt1, int paramInt2)
    {
	// Facing 0 is +x, 2 is -x, 1 is +y, 3 is -y; equal magnitudes pick the vertical one.
	this.setFacing((Math.abs(paramInt1) > Math.abs(paramInt2)) ? ((paramInt1 < 0) ? 2 : 0) : (paramInt2 < 0) ? 3 : 1);
    }

    /**
     * Only turns toward the target's far corner, (span-1)<<18 back per axis; span 3 gives 524288.
     */
    public final void faceToward2(Actor paramActor)
    {
	int i = Math.max(paramActor.halfWidth - 1, 0);
	int j = Math.max(paramActor.halfHeight - 1, 0);
	int k = i << 18;
	int l = j << 18;
	int i1 = paramActor.posX - k;
	int i2 = paramActor.posY - l;
	this.faceToward(i1 - this.posX, i2 - this.posY);
    }

    public final void setAnimationId(int paramInt)
    {
	// Speed 20 while extra flag 128 is set, otherwise 16.
	this.getSlot(0).setSprite(paramInt, this.hasExtraFlag(128) ? 20 : 16);
    }

    public final boolean isAnimDone()
    {
	return(this.slots[0].isPlaying());
    }

    public final void setAnimFrame(int paramInt)
    {
	this.lastAnim = ((short)(paramInt));
	this.setAnimationId(this.game.getGridModel().getGlyph(paramInt, this.facing));
    }

    private void setStatusFromAnim(int paramInt)
    {
	this.setAnimFrame(this.game.getGridModel().getFrameValue(this.actionId, paramInt));
    }
}
