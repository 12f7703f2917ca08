import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * The start: CGame loads level 0 and runs its script frame by frame.
 */
public class StartTest {

	@After
	public void stop() {
		CGame.running = false;
	}

	@Test
	public void scriptRunsOverFrames() throws Exception {
		Game.level0(0x03, 0, 5, 0, // r0 = 5
				0x0a, 0, 3, // r0 += 3
				0x16, // loop start
				0x0b, 1, // r1++
				0x11, // yield
				0x10, 1, 3, // condition = r1 > 3
				0x02, 1, 16, // unless condition is 1, jump 16 to the loop's end
				0xa6, 1, 0, 33, 0, 0, 0, // script[33] = r0
				0xa6, 1, 1, 33, 0, 0, 1, // script[34] = r1
				0x32, // finish
				0x0d, // back to loop start
				0, 0);
		Game.run(8);
		assertEquals(8, GameEngine.script[33]);
		assertEquals(4, GameEngine.script[34]);
		assertNull("actor 0 finished", ScriptActor.actors[0]);
		assertTrue(CGame.running);
	}

	@Test
	public void errorInScriptStopsTheGame() throws Exception {
		Game.level0(0x11, // yield
				0x3f, 9, 0, 0); // r0 = random % 0
		Game.run(5);
		assertFalse(CGame.running);
	}

	@Test
	public void actorFinishingInCrossCallFreesItsOwnSlot() throws Exception {
		Game.level0(0x35, 16, 0, 0, // 0: spawn actor 1 at 16
				0x3f, 0x55, 1, 19, 0, 0, // 4: actor 1 runs 19 in this frame's handoff
				0x16, 0x11, 0x0d, // 10: actor 0 idles
				0, 0, 0, // 13
				0x16, 0x11, 0x0d, // 16: actor 1 idles
				0x32); // 19: finish
		Game.run(4);
		assertTrue(CGame.running);
		assertNotNull("the caller stays", ScriptActor.actors[0]);
		assertNull("the actor that finished is freed", ScriptActor.actors[1]);
	}
}
