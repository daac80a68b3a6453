/**
 * Builds text from phone-style key presses. keyCodes[i] selects the chars in keyChars[i]. Pressing
 * the same key again while the timer is running cycles the last char in place, and any other press
 * appends a new char. tickTimeout counts the timer down and, when it expires, commits the char by
 * moving anchor up to length.
 */
public class MultiTapInput
{

	private char[][] keyChars;
	private int[] keyCodes;
	private int timeout;
	private StringBuffer buffer;
	private int length;
	private int capacity;
	private int lastKey;
	private int timer;
	private int cycleIndex;
	/**
	 * The start of the char still open to cycling; anything before it is committed.
	 */
	private int anchor;

	public MultiTapInput(char[][] keyChars, int[] keyCodes, int timeout, int maxLength)
	{
		this.keyChars = keyChars;
		this.keyCodes = keyCodes;
		this.timeout = timeout;
		capacity = maxLength;
		buffer = new StringBuffer(maxLength);
	}

	public void reset()
	{
		// lastKey is kept, but a zero timer makes the next press append.
		buffer.delete(0, length);
		length = 0;
		anchor = 0;
		timer = 0;
	}

	public String getText()
	{
		return buffer.toString();
	}

	public int getAnchor()
	{
		return anchor;
	}

	public int getLength()
	{
		return length;
	}

	public int getCapacity()
	{
		return capacity;
	}

	public void backspace()
	{
		if (length > 0)
		{
			buffer.delete(length - 1, length);
			length--;
			if (anchor > length)
			{
				anchor = length;
			}
			// The deleted char can no longer be cycled.
			timer = 0;
		}
	}

	public void tickTimeout(int ticks)
	{
		timer -= ticks;
		if (timer < 0)
		{
			if (anchor < length)
			{
				anchor = length;
			}
			timer = 0;
		}
	}

	public void typeKey(int keyCode)
	{
		// Scans the key table from its end; an unmapped key code is ignored.
		int keyIdx = keyCodes.length;
		do
		{
			if (--keyIdx < 0)
			{
				return;
			}
		}
		while (keyCode != keyCodes[keyIdx]);
		char[] chars = keyChars[keyIdx];
		boolean multiTap = false;
		// With timeout 10 and a key mapped to "abc", a press appends 'a'. Another press 4 ticks
		// later, with timer at 6, turns it into 'b'.
		if (keyCode == lastKey && timer > 0)
		{
			multiTap = true;
			cycleIndex++;
			if (cycleIndex >= chars.length)
			{
				cycleIndex = 0;
			}
		}
		else
		{
			// With the buffer full, a new char is refused and the timer is cleared, so the pending
			// char is no longer cycled.
			if (length >= capacity)
			{
				timer = 0;
				return;
			}
			if (anchor < length)
			{
				anchor = length;
			}
			cycleIndex = 0;
		}
		char newChar = chars[cycleIndex];
		if (multiTap)
		{
			// Overwrites the last char, which is the one the previous press of this key added.
			buffer.setCharAt(length - 1, newChar);
		}
		else
		{
			buffer.append(newChar);
			length++;
		}
		lastKey = keyCode;
		// Only keys with more than one char rearm the timer; a single-char key stops it, so that
		// its next press appends.
		if (chars.length > 1)
		{
			timer = timeout;
		}
		else
		{
			timer = 0;
		}
	}
}
