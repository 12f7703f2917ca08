/*
 * Each test writes a level 0 script, starts the MIDlet in the emulator and checks pixels of the
 * shown page after some frames. game() builds the script as camera at 0, 0, then the test's setup,
 * then a loop that draws a red 4 x 4 box at 10, 10 and yields once per frame. Game.run restarts
 * from fresh static state and waits; Game.frames waits further frames of the same run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * Fade, overlay, effect, rumble and shake on the page.
 */
public class EffectsTest {

	@After
	public void stop() {
		// Ends the frame loop so the next test's Game.run finds no game still drawing.
		CGame.running = false;
	}

	/**
	 * Camera at 0, 0, then the given setup, then each frame a red box at 10, 10 and a yield.
	 */
	static void game(int... setup) throws Exception {
		// The box is a filled 4 x 4 box, so it covers pixels 10..13 on each axis.
		int[] loop = { 0x16, 0x20, 255, 0, 0, 0x12, 10, 10, 0, 0x3f, 100, 3, 1, 0, 4, 0, 4, 0, 0, 0, 0, 0, 0x11, 0x0d };
		Game.level0(Game.join(new int[] { 0x3f, 62, 0, 0 }, setup, loop));
	}

	@Test
	public void fadeToColour() throws Exception {
		game(0x20, 0, 0, 255, 0x3f, 160);
		Game.run(10);
		assertEquals(0x0000ff, Game.pixel(10, 10));
		assertEquals(0x0000ff, Game.pixel(100, 100));
	}

	@Test
	public void overlayInTheColour() throws Exception {
		game(0x3f, 100, 5, 40, 40, 8, 8);
		Game.run(3);
		assertEquals(0xff0000, Game.pixel(40, 40));
		assertEquals(0xff0000, Game.pixel(47, 47));
		assertEquals(0, Game.pixel(48, 48));
		// The second game replaces level0; Game.run restarts from the initial static state.
		CGame.running = false;
		game(0x3f, 158, 1, 1, 1, 1);
		Game.run(3);
		// Tile 1, 1 with 16-pixel tiles covers pixels 16..31, so 31 is red and 32 is not.
		assertEquals("in tiles", 0xff0000, Game.pixel(16, 16));
		assertEquals(0xff0000, Game.pixel(31, 31));
		assertEquals(0, Game.pixel(32, 32));
	}

	@Test
	public void effectAtActorUntilStopped() throws Exception {
		game(0x12, 60, 60, 0, 0x3f, 187, 1, 'e', '.', 'p', 'n', 'g', 0, 0, 4, 2, 1, // at 60, 60: 2 frames, 4 each
				0x11, 0x11, 0x11, 0x11, 0x11, 0x11, 0x11, 0x11, 0x11, 0x11, 0x11, 0x11, 0x3f, 187, 0);
		Game.put("e.png", Game.png(4, 2, DrawTest.RED, DrawTest.RED, DrawTest.GREEN, DrawTest.GREEN, DrawTest.RED,
				DrawTest.RED, DrawTest.GREEN, DrawTest.GREEN));
		Game.run(2);
		int first = Game.pixel(59, 59);
		assertEquals(0, Game.pixel(61, 61));
		Game.frames(2); // frame 6 or 7 of the 5-8 that show the second frame
		assertEquals("red, then green", 0xf80000, first);
		assertEquals(0x00f800, Game.pixel(59, 59));
		Game.frames(10);
		assertFalse(GameEngine.effectActive);
		assertEquals("stopped", 0, Game.pixel(59, 59));
	}

	@Test
	public void newEffectAfterStopInTheSameFrame() throws Exception {
		game(0x12, 60, 60, 0, 0x3f, 187, 1, 'e', '.', 'p', 'n', 'g', 0, 0, 4, 2, 1, 0x11, 0x11, // red/green strip
				0x3f, 187, 0, 0x3f, 187, 1, 'b', '.', 'p', 'n', 'g', 0, 0, 4, 1, 1); // stop it, start a blue one
		Game.put("e.png", Game.png(4, 2, DrawTest.RED, DrawTest.RED, DrawTest.GREEN, DrawTest.GREEN, DrawTest.RED,
				DrawTest.RED, DrawTest.GREEN, DrawTest.GREEN));
		Game.put("b.png", Game.png(2, 2, DrawTest.BLUE, DrawTest.BLUE, DrawTest.BLUE, DrawTest.BLUE));
		Game.run(6);
		assertTrue(GameEngine.effectActive);
		assertEquals(0x0000f8, Game.pixel(59, 59));
	}

	@Test
	public void rumbleShakesThePage() throws Exception {
		game(0x3f, 187, 2, 3, 6, 1); // strength 3, 6 frames, swap every frame
		Game.run(2);
		assertTrue(GameEngine.rumbleActive);
		// With a shift of -3 the box covers 7..10, and with +3 it covers 13..16, so exactly one of
		// the two pixels is red.
		assertTrue("the box moves 3 pixels with the shake", (Game.pixel(7, 7) == 0xff0000) != (Game.pixel(14, 14) == 0xff0000));
		Game.frames(6);
		assertFalse(GameEngine.rumbleActive);
		assertEquals(0, GameEngine.shakeX);
		assertEquals(0xff0000, Game.pixel(10, 10));
		assertEquals(0, Game.pixel(14, 14));
	}
}
