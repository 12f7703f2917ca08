/**
 * Font information (metrics, etc)
 * 
 */
final class Font {

	/**
	 * Character widths/position info.
	 */
	int advances[];

	/**
	 * Glyph table base index.
	 */
	private int baseIndex;

	/**
	 * Manually-specified font size (default is 1.25 times the height of the 'A' character).
	 */
	public int fixedSize = -1; // default

	/**
	 * Specifies that this font uses a fixed character spacing instead of proportional.
	 */
	private boolean fixedMetric;

	/**
	 * Fixed width of all characters, or Integer.MAX_VALUE if the font is proportional.
	 */
	int fixedWidth;

	/**
	 * Extra pixels between characters (sub-opcode 250), applied as GameEngine.charSpacingA while
	 * this font is selected.
	 */
	int spacing;

	/**
	 * Height of a line of text.
	 */
	int lineHeight;

	/**
	 * Vertical offset of each of the 224 glyphs, added where the glyph is drawn.
	 */
	int[] offsets = new int[224];

	/**
	 * Creates a Font object from the given frame set.
	 * 
	 * @param frames Frame set containing the font glyphs to be read.
	 * 
	 * @param resourceIndex Offset into the frame array.
	 */
	Font(final SoundPlayer frames, int resourceIndex) {
		// Bit 15 of resourceIndex selects fixed metrics, and the low 15 bits are the glyph base.
		// The 224 slots cover byte codes 32..255, with a second glyph set 224 frames further on.
		this.fixedMetric = (resourceIndex & 0x8000) != 0;
		this.baseIndex = resourceIndex & 0x7fff;
		this.advances = new int[224];
		this.fixedWidth = Integer.MAX_VALUE;

		// check for frame alignment issues on variable-width fonts
		boolean align = true;

		// base A character left alignment off
		int baseAlignment = frames.offsetX(baseIndex + charIndex('A'));

		// no alignment if the 'A' glyph is empty
		if (frames.frameWidth(baseIndex + Font.charIndex('A')) == 0) {
			align = false;
		}

		for (int pos = 1; pos < 224; pos++) {
			int position = pos + baseIndex;

			int normalLeft = frames.offsetX(position);
			int selectedLeft = frames.offsetX(position + 224);

			int normalAdvance = normalLeft + frames.frameWidth(position);
			int selectedAdvance = selectedLeft + frames.frameWidth(position + 224);

			if (align) {
				// Left edges smaller than the 'A' glyph's are raised to it, and the advance
				// shrinks by the same amount. With an 'A' edge of 2, an edge of 0 and an advance
				// of 7 become 2 and 5.
				if (normalLeft < baseAlignment) {
					normalAdvance -= baseAlignment - normalLeft;
					normalLeft = baseAlignment;
				}

				if (selectedLeft < baseAlignment) {
					selectedAdvance -= baseAlignment - selectedLeft;
					selectedLeft = baseAlignment;
				}
			}

			if (selectedLeft != selectedAdvance && !fixedMetric) {
				// second glyph present, so use the smallest left edge
				// and the largest right edge.
				int smallestLeft = normalLeft < selectedLeft ? normalLeft : selectedLeft;
				int largestRight = normalAdvance > selectedAdvance ? normalAdvance : selectedAdvance;

				advances[pos] = largestRight - smallestLeft + GameEngine.glyphPad;
			} else {
				advances[pos] = normalAdvance - normalLeft + GameEngine.glyphPad;
			}
		}

		// set the backup common space and cr advances
		advances[128] = advances[0] = ((advances[33] << 1) / 3 + GameEngine.glyphPad);
		this.lineHeight = getSize();
	}

	/**
	 * Baseline of the text in the given style: the bottom of the line.
	 */
	final int baseline(int style) {
		return this.lineHeight;
	}

	/**
	 * Moves the font to the glyphs of a new style: style n (below 0 counts as 0) uses the glyph
	 * block n * 448 frames after the style 0 glyphs.
	 */
	final void remap(int previousStyle, int newStyle) {
		this.baseIndex += ((newStyle < 0 ? 0 : newStyle) - (previousStyle < 0 ? 0 : previousStyle)) * 448;
	}

	/**
	 * Adjusts the width of this font to the size indicated.
	 * 
	 * If it is a variable-width font, all symbols advance the difference.
	 * 
	 * @param width New font width information.
	 * @param currentWidth The current width of the font.
	 */
	public final void adjust(int width, int currentWidth) {
		// Only proportional fonts change, and every slot, including 0 and 128, gains the same
		// difference.
		if (this.fixedWidth == Integer.MAX_VALUE) {
			int diff = width - currentWidth;
			for (int pos = 0; pos < 224; pos++)
				this.advances[pos] += diff;
		}
	}

	/**
	 * Resolves the proper width of a font (for fixed-width fonts).
	 * 
	 * @param current Original current width information.
	 * 
	 * @return Fixed width, if the font is fixed-width.<br>
	 * If the font is variable-width, then the return value is the same as the value supplied.
	 */
	public final int resolveWidth(int current) {
		if (this.fixedWidth == Integer.MAX_VALUE) {
			return current;
		}

		return this.fixedWidth;
	}

	/**
	 * Gets the index of the character in the font.
	 * 
	 * @param c Character to resolve.
	 * 
	 * @return Font advance index of the character specified.
	 */
	static int charIndex(int c) {
		// Only the low byte counts, so codes above 255 wrap. Codes below 32 all map to slot 0, and
		// 'A' maps to 33.
		c &= 0x000000ff;
		int index = c - 32;

		if (c < 32) {
			index = 0;
		}

		return index;
	}

	/**
	 * Draws a string with this font.
	 * 
	 * @param o Object to use to draw to.
	 * 
	 * @param str String to draw.
	 * 
	 * @param start Starting byte index of the string to draw.
	 * 
	 * @param len Number of bytes to draw.
	 * 
	 * @param x X position of the string.
	 * 
	 * @param y Y position of the string.
	 * 
	 * @param transform If true, every character advances by the width of '0'.
	 */
	public final int drawString(Surface o, char[] str, int start, int len, int x, int y,
			boolean transform) {
		int normalLeft;
		int glyph;
		int xadv;

		// resolve character spacing
		int spacing = GameEngine.charSpacingA + GameEngine.charSpacingB;

		// The first character's left edge is negated so that its glyph starts at x. A leading
		// control character or space uses the 'A' edge instead.
		if ((glyph = charIndex(str[start])) == 0)
			// special case for control/space first char
			// use left edge of normal
			xadv = -GameEngine.frames.offsetX(this.baseIndex + charIndex('A'));
		else {
			// get font's left edge for the given char and font styles
			xadv = (normalLeft = GameEngine.frames.offsetX(this.baseIndex + glyph));

			// if the font is not hard-metric
			if (!this.fixedMetric) {
				// not hard-metric, so use smarter left edge calculation

				// get right edge
				int selectedLeft = GameEngine.frames.offsetX(this.baseIndex + glyph + 224);

				// set left edge to the smaller edge
				xadv = (normalLeft < selectedLeft ? normalLeft : selectedLeft);
			}

			xadv = -xadv;
		}

		// draw all characters to buffer
		for (int pos = start, total = len + start; pos < total && str[pos] != 0; pos++) {

			// Drawing stops at a NUL character. Slot 124 (byte 156) is skipped without any
			// advance.
			if ((glyph = charIndex(str[pos])) == 124)
				continue;

			// increment resource offset by pos in string, using selected as
			// necessary
			glyph += this.baseIndex;

			// draw normal character
			if (GameEngine.frames.frameWidth(glyph) != 0) {
				GameEngine.frames.drawFrame(o, glyph, x + xadv, y + this.offsets[glyph - this.baseIndex], false);

				GameEngine.frames.drawFrame(o, glyph + 224, x + xadv, y + this.offsets[glyph - this.baseIndex], false);
			}

			// advance x
			x += transform ? this.advances[16] : this.advances[glyph - this.baseIndex];
			x += spacing;
		}

		// return x position of caret
		return x;
	}

	/**
	 * Gets the character width.
	 * 
	 * @param ch Character inside the font.
	 * 
	 * @return advance offset of the character.
	 */
	public final int charWidth(int ch) {
		return advances[charIndex(ch)] + GameEngine.charSpacingA + GameEngine.charSpacingB;
	}

	/**
	 * Gets the size from the font.
	 * 
	 * @return 获取字体大小。
	 */
	public final int getSize() {
		if (fixedSize != -1) {
			// font size has been manually specified
			return fixedSize;
		}

		// Multiplying by 10 and shifting right by 3 gives 1.25 times the 'A' extent, so 12 becomes
		// 15.
		return (GameEngine.frames.frameHeight(baseIndex + 'A' - 32) * 10) >> 3;
	}

}
