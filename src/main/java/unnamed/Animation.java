package unnamed;

/**
 * Plays the frames of one sprite in order; animation ids are sprite ids. The rate is in frames
 * per second.
 */
final class Animation {
	/** the sprite shown, -1 for none */
	public int spriteId = -1;
	public int frameNo;
	/** passes left to play; 0 plays on until another id starts */
	public int loops;
	private int rate;
	private int time;
	private boolean playing;

	/**
	 * Starts animation id with its default loop count, unless id is the one still playing; the
	 * rate is taken either way.
	 */
	public final void setSprite(int id, int rate) {
		// The rate is stored even when the same id keeps playing, so a running animation can
		// change speed without restarting from frame 0.
		this.rate = rate;
		if (playing && id == spriteId)
			return;
		spriteId = id;
		frameNo = 0;
		time = 0;
		loops = GfxUtil.getLoops(id);
		playing = true;
	}

	/**
	 * Moves on by dt milliseconds; true when a new frame was reached.
	 */
	public final boolean advance(int dt) {
		if (!playing)
			return false;
		// Milliseconds per frame, truncated: rate 12 gives 1000 / 12 = 83.
		int frameTime = 1000 / rate;
		boolean changed = false;
		// A long dt steps through several frames in one call. The leftover time below one frame is
		// kept for the next call, and the loop stops as soon as the last pass ends.
		for (time += dt; time >= frameTime && playing; time -= frameTime) {
			if (frameNo + 1 < GfxUtil.getFrameCount(spriteId)) {
				frameNo++;
				changed = true;
			} else if (loops == 1) {
				playing = false;
			} else {
				// Loops of 0 are never counted down, so an endless animation keeps wrapping.
				if (loops > 1)
					loops--;
				// A one-frame animation wrapping to frame 0 does not count as a change.
				if (frameNo != 0)
					changed = true;
				frameNo = 0;
			}
		}
		return changed;
	}

	public final boolean isPlaying() {
		return playing;
	}

	/**
	 * Rate and loops are kept; drawAnim draws nothing while spriteId is -1.
	 */
	public final void reset() {
		spriteId = -1;
		frameNo = 0;
		playing = false;
	}

	/**
	 * Copies point idx of the current frame into out, as GfxUtil.readPoint does; false when the
	 * frame has no such point.
	 */
	public final boolean getOffset(int[] out, int idx) {
		if (spriteId == -1 || idx >= GfxUtil.pointCount(spriteId, frameNo))
			return false;
		GfxUtil.readPoint(out, spriteId, frameNo, idx);
		return true;
	}
}
