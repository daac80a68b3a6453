/**
 * Steps through an animation's frames by counting ticks. setFrames loads a list of frame numbers,
 * or setFrameCount uses plain indices 0..count-1, and either one rewinds and stops the sequence.
 * start arms it, and advance moves at most one frame per call, counting full wraps in cycles. Each
 * step disarms it again, so start must come before every step.
 */
public class FrameSequencer
{

	public int frame;
	public int index;
	public int cycles;
	public byte[] frameMap;
	public int frameCount;

	private int ticksPerFrame;
	private int ticksLeft;
	private boolean running;

	public void setFrameCount(int count, int speed)
	{
		setFrames(null, speed);
		// Replaces the zero that setFrames leaves, so the frame number always equals index.
		frameCount = count;
	}

	public void setFrames(byte frameIndices[], int ticksPerFrame)
	{
		frameMap = frameIndices;
		this.ticksPerFrame = ticksPerFrame;
		index = 0;
		ticksLeft = ticksPerFrame;
		if (frameIndices == null)
		{
			frame = 0;
			frameCount = 0;
		}
		else
		{
			frame = frameIndices[0];
			frameCount = frameIndices.length;
		}
		cycles = 0;
		running = false;
	}

	public void advance(int ticks)
	{
		if (!running)
		{
			return;
		}
		// Clamping limits a call to one frame: with 3 ticks per frame, a call of 10 ticks only
		// subtracts 3.
		if (ticks > ticksPerFrame)
		{
			ticks = ticksPerFrame;
		}
		ticksLeft -= ticks;
		if (frameCount <= 1 || ticksLeft > 0)
		{
			return;
		}
		index++;
		if (index == frameCount)
		{
			index = 0;
			cycles++;
		}
		ticksLeft += ticksPerFrame;
		if (frameMap == null)
		{
			frame = index;
		}
		else
		{
			frame = frameMap[index];
		}
		running = false;
	}

	public int frameAt(int offset)
	{
		// Wraps once, so offsets from 0 to frameCount stay in range.
		int idx = index + offset;
		if (idx >= frameCount)
		{
			idx -= frameCount;
		}
		if (frameMap != null)
		{
			return frameMap[idx];
		}
		else
		{
			return idx;
		}
	}

	public void start()
	{
		running = true;
	}
}
