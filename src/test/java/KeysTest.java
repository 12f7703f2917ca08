import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

/**
 * Keys, pause, handlers, reset and exit, through the key events and pause the phone delivers.
 */
public class KeysTest {

	@After
	public void stop() {
		CGame.running = false;
	}

	static int code(int gameAction) {
		return CGame.canvas.getKeyCode(gameAction);
	}

	@Test
	public void heldKeyMovesActor() throws Exception {
		Game.level0(0x16, 0x2f, 5, 8, 0, 0, // 0: while RIGHT is held go to 8
				0x11, 0x0d, // 6: yield
				0x0b, 0, 0x11, 0x0d); // 8: r0++
		Game.run(2);
		assertEquals(0, Game.register(0));
		Game.phone().getDisplayAccess().keyPressed(code(Canvas.RIGHT));
		Game.frames(4);
		Game.phone().getDisplayAccess().keyReleased(code(Canvas.RIGHT));
		Game.frames(1);
		int moved = Game.register(0);
		assertTrue(moved >= 4);
		Game.frames(3);
		assertEquals("not after the release", moved, Game.register(0));
	}

	@Test
	public void pressIsSeenOnce() throws Exception {
		Game.level0(0x16, 0x13, 8, 8, 0, 0, // 0: on a FIRE press go to 8
				0x11, 0x0d, // 6: yield
				0x0b, 1, // 8: r1++
				0x3f, 84, 2, 0x3f, 253, 3, 0x3f, 175, 0x15, 4, // r2 key code, r3 game action, r4 held keys
				0x11, 0x0d);
		Game.run(2);
		Game.phone().getDisplayAccess().keyPressed(code(Canvas.FIRE));
		Game.frames(4);
		assertEquals(1, Game.register(1));
		assertEquals(code(Canvas.FIRE), Game.register(2));
		assertEquals(Canvas.FIRE, Game.register(3));
		assertEquals(1 << Canvas.FIRE, Game.register(4));
	}

	@Test
	public void negativeIndexWaitsWhileClear() throws Exception {
		Game.level0(0x16, 0x13, -8, 10, 0, 0, // 0: while no FIRE event go to 10
				0x0b, 1, 0x11, 0x0d, // 6: r1++ when there is one
				0x0b, 0, 0x11, 0x0d); // 10: r0++
		Game.run(3);
		assertEquals(0, Game.register(1));
		assertTrue(Game.register(0) >= 3);
		GameUtil.eventFlags[8] = 1;
		Game.frames(1);
		assertEquals("the flag is flushed at the frame's end", 0, GameUtil.eventFlags[8]);
	}

	@Test
	public void releaseFiresOnce() throws Exception {
		Game.level0(0x16, 0x2e, -5, 14, 0, 0, // 0: while RIGHT has no release event go to 14
				0x2e, 5, 18, 0, 0, // 6: on its release event go to 18
				0x11, 0x0d, 0, // 11: yield
				0x0b, 0, 0x11, 0x0d, // 14: r0++
				0x0b, 1, 0x11, 0x0d); // 18: r1++
		Game.run(2);
		Game.phone().getDisplayAccess().keyPressed(code(Canvas.RIGHT));
		Game.frames(3);
		int held = Game.register(0);
		assertTrue(held >= 4);
		Game.phone().getDisplayAccess().keyReleased(code(Canvas.RIGHT));
		Game.frames(4);
		assertEquals(1, Game.register(1));
		assertTrue("again once the event is taken", Game.register(0) > held);
	}

	@Test
	public void softKeyRunsItsHandler() throws Exception {
		Game.level0(0x3f, 114, 0, 10, 0, 0, // primary handler at 10
				0x16, 0x11, 0x0d, 0, // 6
				0x26, 7, 20, 0, 0, 0, 0x32, 0, 0, 0, 0); // 10: script[20] = 7, finish
		Game.run(2);
		Game.phone().getDisplayAccess().keyPressed(-6);
		Game.frames(3);
		assertEquals(7, GameEngine.script[20]);
	}

	@Test
	public void pauseStopsFramesAndResumeRunsMainHandler() throws Exception {
		Game.level0(0x3f, 113, 10, 0, 0, // main handler at 10
				0x16, 0x11, 0x0d, 0, 0, // 5
				0x26, 9, 20, 0, 0, 0, 0x32, 0, 0, 0, 0); // 10: script[20] = 9, finish
		Game.run(2);
		Game.phone().pauseApp();
		Thread.sleep(2 * CGame.FRAME_TIME);
		int frame = GameUtil.frameCount;
		Thread.sleep(5 * CGame.FRAME_TIME);
		assertEquals(frame, GameUtil.frameCount);
		assertEquals(0, GameEngine.script[20]);
		Game.phone().startApp();
		Game.frames(3);
		assertTrue(GameUtil.frameCount > frame);
		assertEquals(9, GameEngine.script[20]);
	}

	@Test
	public void resetWhenRequested() throws Exception {
		Game.level0(0x03, 5, 1, 0, 0x11, 0x11, 0x11, 0x3f, 24, // r5 = 1, three frames, reset
				0x16, 0x11, 0x0d);
		Game.run(0);
		GameEngine.resetRequested = true;
		Game.frames(6);
		assertTrue(CGame.running);
		assertEquals(0, Game.register(5));
		assertFalse(GameEngine.resetRequested);
		assertEquals("text", GameEngine.styleName);
	}
}
