/*
 * Draws text from a bitmap font packed into one resource: a header of metrics, a string of the
 * supported chars, a hash mask, one record per glyph, and a PNG atlas. Chars are found by hashing
 * into the glyph arrays. Width measurement and drawing share the same spacing rules, so an
 * anchored string lines up with its measured width. When effectMode is nonzero, every glyph, or
 * only those in specialChars, is laid out in a fixed cellWidth cell.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageFont
{

	public int charSpacing;
	public int spaceWidth;
	public int lineHeight;
	public int cellWidth;
	public int height;
	/**
	 * Ordered as a hash table; slot i describes the same glyph as index i of the glyph arrays.
	 */
	private char[] chars;
	private short hashMask;
	private int charCount;
	private short[] glyphX;
	private short[] glyphY;
	private byte[] glyphWidths;
	private byte[] glyphHeights;
	private byte[] glyphOffsetY;
	private Image atlas;
	public int effectMode = 0;
	public char[] specialChars = null;
	/**
	 * Set to the line below after each draw, as y plus lineHeight.
	 */
	private int lastY;

	public ImageFont(String resPath)
	{
		try
		{
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream(resPath));
			// The leading byte is read and not used.
			in.readByte();
			charSpacing = in.readByte();
			spaceWidth = in.readByte();
			lineHeight = in.readByte();
			cellWidth = in.readByte();
			height = in.readByte();
			chars = in.readUTF().toCharArray();
			hashMask = in.readShort();
			charCount = chars.length;
			glyphX = new short[charCount];
			glyphY = new short[charCount];
			glyphWidths = new byte[charCount];
			glyphHeights = new byte[charCount];
			glyphOffsetY = new byte[charCount];
			int i = 0;
			do
			{
				if (i < charCount)
				{
					glyphX[i] = in.readShort();
					glyphY[i] = in.readShort();
					glyphWidths[i] = in.readByte();
					glyphHeights[i] = in.readByte();
					glyphOffsetY[i] = in.readByte();
					i++;
					continue;
				}
				// The atlas PNG follows the glyph records, prefixed by its length as a short.
				int pngLen = in.readShort();
				byte[] pngData = new byte[pngLen];
				in.readFully(pngData);
				atlas = Image.createImage(pngData, 0, pngData.length);
				in.close();
				break;
			} while (true);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public int stringWidth(String str)
	{
		return charsWidth(str.toCharArray(), 0, str.length());
	}

	public int charsWidth(char ch[], int offset, int length)
	{
		int totalWidth = 0;
		// Spacing goes between chars only, not after the last one, and chars with zero width add
		// nothing. Widths 5 and 6 with spacing 1 give 5+1+6=12.
		int i = length;
		do
		{
			if (--i < 0)
			{
				return totalWidth;
			}
			int charW = charWidth(ch[offset]);
			if (charW != 0)
			{
				totalWidth += charW;
				if (i != 0)
				{
					totalWidth += charSpacing;
				}
			}
			offset++;
		} while (true);
	}

	/**
	 * A space always takes spaceWidth, and a char with no glyph is 0 wide. In effect mode, every
	 * other char, or only those listed in specialChars, takes the full cellWidth.
	 */
	public int charWidth(char ch)
	{
		int w = spaceWidth;
		if (ch == ' ')
		{
			return w;
		}
		int idx = findGlyph(ch);
		if (idx < 0)
		{
			w = 0;
		}
		else
		{
			w = glyphWidths[idx];
		}
		if (effectMode != 0)
		{
			if (specialChars == null)
			{
				w = cellWidth;
			}
			else
			{
				int j = specialChars.length;
				do
				{
					if (--j < 0)
					{
						return w;
					}
				}
				while (specialChars[j] != ch);
				w = cellWidth;
			}
		}
		return w;
	}

	// Open-addressing hash lookup: starts at (ch & hashMask) and probes linearly with wrap-around.
	private int findGlyph(int ch)
	{
		int probesLeft = charCount;
		// With a mask of 63, 'A' (65) starts at slot 1, and a probe past the end wraps to slot 0.
		int probe = ch & hashMask;
		do
		{
			if (probe >= charCount)
			{
				probe = 0;
			}
			if (chars[probe] == ch)
			{
				return probe;
			}
			if (probesLeft == 0)
			{
				return -1;
			}
			probe++;
			probesLeft--;
		}
		while (true);
	}

	public void drawString(Graphics g, String text, int x, int y, int anchor)
	{
		drawChars(g, text.toCharArray(), x, y, anchor);
	}

	public void drawSubstring(Graphics g, String text, int offset, int length, int x, int y, int anchor)
	{
		drawChars(g, text.substring(offset, offset + length).toCharArray(), x, y, anchor);
	}

	public void drawChars(Graphics g, char[] chars, int x, int y, int anchor)
	{
		// LEFT, TOP and BASELINE need no shift, so BASELINE is placed like TOP.
		if ((anchor & (Graphics.HCENTER | Graphics.VCENTER | Graphics.RIGHT | Graphics.BOTTOM)) > 0)
		{
			// Alignment uses the measured width, so a 40-pixel string centred at x=100 starts at
			// 80.
			int totalWidth = charsWidth(chars, 0, chars.length);
			if ((anchor & Graphics.RIGHT) > 0)
			{
				x -= totalWidth;
			}
			else if ((anchor & Graphics.HCENTER) > 0)
			{
				x -= totalWidth / 2;
			}
			if ((anchor & Graphics.BOTTOM) > 0)
			{
				y -= height;
			}
			else if ((anchor & Graphics.VCENTER) > 0)
			{
				y -= height / 2;
			}
		}
		drawGlyphs(g, chars, x, y);
	}

	private void drawGlyphs(Graphics g, char[] chars, int x, int y)
	{
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		// An empty clip draws nothing, and lastY is not updated.
		if (clipW == 0 || clipH == 0)
		{
			return;
		}
		// Saves the caller's clip so that it can be restored after each glyph narrows it.
		g.setClip(clipX, clipY, clipW, clipH);
		int i = 0;
		do
		{
			if (i >= chars.length)
			{
				lastY = y + lineHeight;
				return;
			}
			char c = chars[i];
			int nextX;
			if (c == ' ')
			{
				nextX = x + spaceWidth;
			}
			else
			{
				int idx = findGlyph(c);
				if (idx < 0)
				{
					// Subtracting the spacing cancels the spacing added below, so an unknown char
					// takes no room, as charsWidth also counts it.
					nextX = x - charSpacing;
				}
				else
				{
					short srcX = glyphX[idx];
					short srcY = glyphY[idx];
					int drawY = y + glyphOffsetY[idx];
					byte gw = glyphWidths[idx];
					byte gh = glyphHeights[idx];
					boolean special = effectMode != 0;
					int offset = cellWidth - gw;
					if (special && specialChars != null)
					{
						special = false;
						int j = specialChars.length;
						do
						{
							if (--j < 0)
							{
								break;
							}
							if (specialChars[j] == c)
							{
								special = true;
								break;
							}
						}
						while (true);
					}
					if (special)
					{
						// Place the glyph inside a fixed-width cell: 1 left, 2 centered, 3 right.
						switch (effectMode)
						{
						case 1:
							offset = 0;
							break;

						case 2:
							// With cellWidth 8 and a glyph 4 wide, the offset is 2: the glyph is
							// drawn at x+2 and the next x is x+2+6, so the advance is one full
							// cell. Right alignment draws at x+4 and also advances 8.
							offset >>= 1;
							x += offset;
							break;

						case 3:
							x += offset;
							break;
						}
					}
					// Clip to the glyph rect and shift the atlas so only its source region lands
					// at x, drawY. The saved clip is restored after each glyph.
					g.clipRect(x, drawY, gw, gh);
					g.drawImage(atlas, x - srcX, drawY - srcY, Graphics.TOP | Graphics.LEFT);
					g.setClip(clipX, clipY, clipW, clipH);
					if (special)
					{
						// Ends the advance at the cell's right edge for all three modes. Any other
						// mode value leaves x unchanged and advances by the glyph width.
						nextX = x + (cellWidth - offset);
					}
					else
					{
						nextX = x + gw;
					}
				}
			}
			x = nextX + charSpacing;
			i++;
		} while (true);
	}
}
