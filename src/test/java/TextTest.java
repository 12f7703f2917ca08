/*
 * Checks text drawing and measuring with glyphs taken from the frame bank. game() builds a
 * 35-frame bank in which four frames are solid-colour glyphs. It also stores a "fonts" table and a
 * "strings" file of newline-separated slots, and puts Game.BANK_AND_CAMERA before the test's
 * script. Each test then checks pixels, registers or GameEngine text state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;

/**
 * Fonts from the frame bank: drawing, measuring, layout and the screen texts.
 */
public class TextTest {

	static final int WHITE = 0xffffffff;

	@After
	public void stop() {
		CGame.running = false;
	}

	/**
	 * Glyphs: '0' white 3 x 7, '1' blue 3 x 7, 'A' red 5 x 7, 'B' green 4 x 7. Font 0 is
	 * proportional, font 1 has fixed metrics, both on these glyphs. Strings from lines.
	 */
	static void game(String lines, int... script) throws Exception {
		// Each frame takes three bank entries, two zero ints and PNG bytes; frames without a glyph
		// get empty images.
		Object[] frames = new Object[35 * 3];
		for (int i = 0; i < 35; i++) {
			frames[3 * i] = 0;
			frames[3 * i + 1] = 0;
			frames[3 * i + 2] = new byte[0];
		}
		// The frame index is the character code minus 32: '0' (48) is frame 16 and 'A' (65) is
		// frame 33.
		frames[3 * 16 + 2] = Game.png(3, 7, fill(21, WHITE));
		frames[3 * 17 + 2] = Game.png(3, 7, fill(21, DrawTest.BLUE));
		frames[3 * 33 + 2] = Game.png(5, 7, fill(35, DrawTest.RED));
		frames[3 * 34 + 2] = Game.png(4, 7, fill(28, DrawTest.GREEN));
		Game.level0(Game.join(Game.BANK_AND_CAMERA, script));
		Game.put("f", Game.bank(frames));
		Game.put("fonts", Game.bytes(0, 2, 0, 0, 0x80, 0));
		Game.put("strings", lines.getBytes("ISO-8859-1"));
	}

	static int[] fill(int n, int argb) {
		int[] pixels = new int[n];
		java.util.Arrays.fill(pixels, argb);
		return pixels;
	}

	@Test
	public void slotDrawnLeftCentredRight() throws Exception {
		game("AB|\n", 0x16, //
				0x12, 50, 20, 0, 0x1b, 2, 0, 0, // left at 50, 20
				0x12, 50, 40, 0, 0x1b, 2, 1, 0, // centred at 50, 40
				0x12, 50, 60, 0, 0x1b, 2, 2, 0, // right at 50, 60
				0x3f, 194, 12, 2, 0, 1, // r0, r1 = width, height
				0x11, 0x0d);
		Game.run(3);
		// 'A' is 5 wide and 'B' 4, so "AB" is 9 wide and the '|' adds nothing. Left-aligned at 50,
		// 'A' covers 50 to 54 and 'B' 55 to 58, so 59 is empty.
		assertEquals(0xff0000, Game.pixel(50, 20));
		assertEquals(0x00ff00, Game.pixel(55, 26));
		assertEquals(0, Game.pixel(59, 20));
		// Centred, the text starts at 50 - 9 / 2 = 46. Right-aligned, it ends just before 50, so
		// it starts at 41.
		assertEquals(0xff0000, Game.pixel(46, 40));
		assertEquals(0x00ff00, Game.pixel(51, 40));
		assertEquals(0xff0000, Game.pixel(41, 60));
		assertEquals(0x00ff00, Game.pixel(49, 60));
		assertEquals(0, Game.pixel(50, 60));
		assertEquals(9, Game.register(0));
		// Here 7 × 1.25 = 8.75, which is truncated to 8.
		assertEquals("1.25 times the 'A' height", 8, Game.register(1));
	}

	@Test
	public void fixedMetricFontMeasuresItsGlyphs() throws Exception {
		game("AB|\n\n\n", 0x3f, 14, 1, 0x3f, 121, 2, 0, 1, 0x16, 0x11, 0x0d); // text font 1; r0, r1 = size of slot 0
		Game.run(2);
		assertEquals(9, GameEngine.measureText(0, 1) & 0xffff);
		// With 16-pixel tiles, 9 pixels is 9 × 64 / 16 = 36 and 8 pixels is 32.
		assertEquals("in 1/64 tiles", 9 * 64 / 16, Game.register(0));
		assertEquals(8 * 64 / 16, Game.register(1));
	}

	@Test
	public void barStartsALine() throws Exception {
		game("A|B\n", 0x16, 0x12, 50, 20, 0, 0x1b, 2, 0, 0, 0x11, 0x0d);
		Game.run(3);
		// The packed value holds width 5 (the wider line, 'A') in the low half and height 16 (two
		// lines of 8) in the high half, which is why 'B' lands at y 20 + 8.
		assertEquals(5 | 16 << 16, GameEngine.measureText(0, 0));
		assertEquals(0xff0000, Game.pixel(50, 20));
		assertEquals("B on the next line", 0x00ff00, Game.pixel(50, 28));
		assertEquals(0, Game.pixel(55, 20));
	}

	@Test
	public void countAndNumberEffects() throws Exception {
		game("ABAB\n", 0x16, 0x12, 10, 80, 0, 0x3f, 31, 2, 3, 0, 0, // 3 characters of slot 0
				0x12, 10, 100, 0, 0x3f, 32, 1, 3, 0, 0, 0, // 1 with at least 3 digits
				0x11, 0x0d);
		Game.run(3);
		// Three characters draw "ABA": 'A' at 10 to 14, 'B' at 15 to 18 and 'A' at 19 to 23, so 24
		// is empty. The padded number "001" draws white '0's at 10 and 13 and a blue '1' at 16.
		assertEquals(0xff0000, Game.pixel(14, 80));
		assertEquals(0, Game.pixel(24, 80));
		assertEquals(0xffffff, Game.pixel(10, 100));
		assertEquals(0xffffff, Game.pixel(13, 100));
		assertEquals(0x0000ff, Game.pixel(16, 100));
	}

	@Test
	public void layoutBreaksAtSpaces() throws Exception {
		game("AB AB AB\n\n\n", 0x3f, 147, 1, 0, 3, 2, 20, 0x15, 0, // slot 1 = slot 0 in 20 pixels
				0x3f, 147, 1, 0, 4, 2, 21, 0x15, 1, // slot 2 = slot 0 in 21 pixels
				0x16, 0x11, 0x0d);
		Game.run(2);
		// Width 20 breaks at every space but 21 fits "AB AB", which gives a space 3 pixels wide: 9
		// + 3 + 9 = 21.
		assertEquals("AB|AB|AB", GameEngine.getString(1));
		assertEquals(3, Game.register(0));
		assertEquals("AB AB|AB", GameEngine.getString(2));
		assertEquals(2, Game.register(1));
	}

	@Test
	public void spacingLineHeightAndStyle() throws Exception {
		game("AB\n", 0x3f, 250, 0, 2, 0x3f, 105, 0, // font 0: 2 more pixels a character
				0x3f, 122, 2, 0, 12, // font 0: lines 12 high
				0x16, 0x12, 10, 20, 0, 0x1b, 2, 0, 0, 0x11, 0x0d);
		Game.run(3);
		// Two characters gain 2 pixels each: 9 + 4 = 13. 'B' therefore starts at 10 + 5 + 2 = 17.
		assertEquals(13, GameEngine.textWidth(0));
		assertEquals(12, GameEngine.fonts[0].lineHeight);
		assertEquals("glyphs move to the new baseline", 0, Game.pixel(10, 20));
		assertEquals(0xff0000, Game.pixel(10, 24));
		assertEquals(0x00ff00, Game.pixel(17, 24));
	}

	@Test
	public void screenTexts() throws Exception {
		game("\n", 0x30, 'C', 'a', 'p', 0, 0x33, 'H', 'i', 0, 0x36, 'O', 'n', 'e', '|', 'T', 'w', 'o', '|', 'S', 'i', 'x', 0,
				0x37, 'F', 'o', 'o', 't', 0, 0x3f, 0, 'I', 0, 0x3f, 61, 'O', 'k', '|', 'N', 'o', 0, //
				0x11, 0x11, 0x11, 0x11, 0x11, 0x11, 0x11, 0x11, 0x11, 0x11, 0x36, '*', 0, 0x16, 0x11, 0x0d);
		Game.run(2);
		// The '|' splits "One|Two|Six" into three menu items; after ten yields, the "*" menu text
		// clears them.
		assertEquals(3, GameEngine.menuItems.length);
		assertEquals("Two", GameEngine.menuItems[1]);
		assertEquals("Hi", GameEngine.messageText);
		Game.frames(12);
		assertNull("* clears the menu", GameEngine.menuItems);
	}
}
