public final class FrameCursor {
	private MeshLoader source; //MeshLoader object
	int position; //current position in sequence, in frames
	private int rangeLength; //length of current range, in frames
	private int remaining; //frames remaining to the end of range
	int first; //start of range, in frames, 0-indexed
	int last; //end of range, in frames
	int frameTick; //current position within slowdown, 0-indexed
	boolean active; //still animating? (only looping sequences are always true)
	int sequence;
	private boolean looping; //should animation loop?
	private int loopCount; //number of loops remaining (valid only if looping == false)
	private boolean reversed;

	public FrameCursor(MeshLoader source) {
		this.source = source;
	}

	public final void startSequence(int seq, boolean isLooping) {
		this.first = 0;
		this.last = source.getFrameCount(seq) - 1;

		int rangeLength = last - first + 1;
		reversed = false;
		sequence = seq;
		this.looping = isLooping;
		loopCount = 0;
		this.position = first;
		frameTick = 0;
		this.rangeLength = rangeLength;
		active = true;
		remaining = rangeLength;
	}

	public final void startWithLoops(int seq, int loops) {
		this.first = 0;
		this.last = source.getFrameCount(seq) - 1;

		// A range of N frames runs from 0 to N-1 with rangeLength N, e.g. 5 frames give first 0,
		// last 4.
		int rangeLength = last - first + 1;
		reversed = false;
		sequence = seq;
		this.looping = false;
		// With loops = 2 the range plays three times, since playback stops only once loopCount
		// drops below zero.
		this.loopCount = loops;
		this.position = first;
		frameTick = 0;
		this.rangeLength = rangeLength;
		active = true;
		remaining = rangeLength;
	}

	public final void startReversed(int seq, int loops) {
		// position counts down from first to 0, so a 5-frame range starts at 4.
		first = source.getFrameCount(seq) - 1;
		this.last = 0;

		int rangeLength = first - last + 1;
		reversed = true;
		sequence = seq;
		this.looping = false;
		this.loopCount = loops;
		this.position = first;
		frameTick = 0;
		this.rangeLength = rangeLength;
		active = true;
		remaining = rangeLength;
	}

	public final boolean isActive() 
	{
		return active;
	}

	public final void advance() 
	{
		if(!active) return;

		// getFrameDuration gives how many ticks a frame is held; a value of 1 or less advances the
		// frame every call.
		if (frameTick < source.getFrameDuration(sequence, position) - 1) {
			frameTick++;
		} else {
			frameTick = 0;
			if (reversed) {
				position--;
			} else {
				position++;
			}

			remaining--;

			if(remaining <= 0) {
				// Leaves the cursor on the final frame when the animation ends.
				position = last;

				if(!looping) {
					loopCount--;
					if (loopCount < 0) {
						active = false;
					} else {
						frameTick = 0;
						position = first;
						remaining = rangeLength;
					}
				} else {
					frameTick = 0;	
					position = first;
					remaining = rangeLength;	
				}
			}
	    }
	}

	public final int getPosition()  //0-indexed
	{
		// Reversed play already counts position down, from rangeLength - 1 to 0.
		return position;
	}

	public final int getFrameTick()  //0-indexed
	{
		return frameTick;
	}


}
