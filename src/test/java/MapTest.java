import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * Map, tiles, terrain and camera.
 */
public class MapTest {

	static final int GREY = 0xff404040, BROWN = 0xff804000;

	/**
	 * Where the map block sits in script memory.
	 */
	static final int MAP = 300;

	@After
	public void stop() {
		CGame.running = false;
	}

	/**
	 * Frames 0 and 1 grey tiles, 2 a red 8 x 8 actor, 3 a blue 1 x 3 actor, 8 a brown tile; solid
	 * from 8; a 20 x 15 map of empty cells (0) with solid (8) columns 5 and 15, a slope (1) at 8, 10,
	 * and a solid cell at 1, 0. The script starts after loading the bank and the whole map.
	 */
	static void game(int... script) throws Exception {
		start(memory(script));
	}

	static int[] memory(int... script) {
		int[] prologue = { 0x3f, 16, 'f', 0, 0x3f, 230, 0x3f, 226, 15, MAP & 255, MAP >> 8, 0 };
		int[] all = new int[MAP + 2 + 20 * 15];
		System.arraycopy(prologue, 0, all, 0, prologue.length);
		System.arraycopy(script, 0, all, prologue.length, script.length);
		all[MAP] = 20;
		all[MAP + 1] = 15;
		for (int row = 0; row < 15; row++) {
			all[MAP + 2 + row * 20 + 5] = 8;
			all[MAP + 2 + row * 20 + 15] = 8;
		}
		all[MAP + 2 + 10 * 20 + 8] = 1;
		all[MAP + 2 + 1] = 8;
		return all;
	}

	static void start(int[] all) throws Exception {
		Game.level0(all);
		byte[] none = new byte[0];
		Game.put("f", Game.bank(0, 0, Game.square(16, GREY), 0, 0, Game.square(16, GREY), 0, 0, Game.square(8, DrawTest.RED), 0,
				0, Game.png(1, 3, DrawTest.BLUE, DrawTest.BLUE, DrawTest.BLUE), 0, 0, none, 0, 0, none, 0, 0, none, 0, 0, none, 0, 0,
				Game.square(16, BROWN)));
		Game.put("tiles", Game.bytes(8));
	}

	static int actor(String name) throws Exception {
		java.lang.reflect.Field field = ScriptActor.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.getInt(ScriptActor.actors[0]);
	}

	@Test
	public void mapDrawnUnderTheScrollingCamera() throws Exception {
		game(0x3f, 64, 0, 0, // camera at tile 0, 0
				0x11, 0x11, 0x11, 0x3f, 49, 8, 0x3f, 64, 19, 0, // then toward tile 19, 8 pixels a frame
				0x16, 0x0b, 0, 0x11, 0x0d); // r0++ each frame
		Game.run(2);
		assertEquals(0x404040, Game.pixel(0, 0) );
		assertEquals("solid column 5", 0x804000, Game.pixel(80, 100));
		assertEquals(0x404040, Game.pixel(96, 100));
		Game.frames(4);
		assertTrue("scrolling", GameEngine.cameraX > 0 && GameEngine.cameraX < 144);
		Game.frames(20);
		assertEquals("stops at the map's right edge", 144, GameEngine.cameraX);
		assertEquals("solid column 15", 0x804000, Game.pixel(15 * 16 - 144, 100));
		assertEquals(0x404040, Game.pixel(15 * 16 - 145, 100));
		int frames = Game.register(0);
		Game.frames(3);
		assertTrue("actor 0, not placed, is not culled", Game.register(0) > frames);
	}

	@Test
	public void tileValuesAndFlags() throws Exception {
		game(0x3f, 64, 0, 0, 0x3f, 211, 5, 3, 0, // camera at 0, 0; r0 = value at 5, 3
				0x3f, 88, 6, 3, 8, 0x3f, 211, 6, 3, 1, // value 8 at 6, 3; r1 = it
				0x3f, 87, 2, 3, // r2, r3 = map size
				0x3f, 180, 8, 10, 5, 0x3f, 181, 8, 10, 0x15, 4, // flag 5 for the tile at 8, 10; r4 = it
				0x3f, 47, 5, 6, // r5, r6 = visible columns
				0x3f, 211, 6, 4, 7, // r7 = value at 6, 4, another empty cell
				0x16, 0x11, 0x0d);
		Game.run(2);
		assertEquals(8, Game.register(0));
		assertEquals(8, Game.register(1));
		assertEquals(20, Game.register(2));
		assertEquals(15, Game.register(3));
		assertEquals(5, Game.register(4));
		assertEquals(-1, Game.register(5));
		assertEquals(176 / 16 + 1, Game.register(6));
		assertEquals("only the cell set changes", 0, Game.register(7));
		assertEquals(0x804000, Game.pixel(6 * 16, 3 * 16));
		assertEquals(0x404040, Game.pixel(6 * 16, 4 * 16));
	}

	@Test
	public void lineOfSightAlongAColumn() throws Exception {
		int[] all = memory(0x3f, 64, 0, 0, 0x22, 3, 0, 1, 0, 0x35, 200, 0, 0, 0x11, // in cell 3, 1; actor 1 starts
				0x3f, 155, 1, 0, 0, -1, 0x15, 0, // r0 = actor 1 seen down the column
				0x3f, 88, 3, 6, 8, 0x3f, 155, 1, 0, 0, -1, 0x15, 1, // solid at 3, 6: r1 = seen
				0x22, 3, 0, 5, 0, 0x09, 0, 28, 0x3f, 26, 0, 0x15, 2, // on the bottom row of 3, 5: r2 = on solid
				0x16, 0x11, 0x0d);
		int[] actor1 = { 0x22, 3, 0, 12, 0, 0x16, 0x11, 0x0d }; // in cell 3, 12
		System.arraycopy(actor1, 0, all, 200, actor1.length);
		start(all);
		Game.run(3);
		assertTrue(CGame.running);
		assertEquals(1, Game.register(0));
		assertEquals(0, Game.register(1));
		assertEquals(1, Game.register(2));
	}

	@Test
	public void walkerStopsAtSolidTile() throws Exception {
		game(0x3f, 64, 0, 0, 0x22, 1, 0, 3, 0, // camera; actor centred in cell 1, 3
				0x16, 0x3f, 99, 2, 16, 0x15, 0, 0x19, 2, 0x11, 0x0d); // each frame 4 pixels right; r0 = blocking value
		Game.run(12);
		assertEquals(8, Game.register(0));
		int x = actor("posX");
		assertTrue("moved", x > 24);
		assertTrue("stopped before column 5", x + 8 <= 80);
		assertEquals(0xff0000, Game.pixel(x, 56));
	}

	@Test
	public void terrainRules() throws Exception {
		game(0x22, 8, 0, 10, 0, 0x09, 0, 0, 0x3f, 26, 0, 0x15, 0, // centred on the slope: r0 = on its surface
				0x09, 0, -16, 0x3f, 26, 0, 0x15, 1, // 4 pixels higher: r1
				0x22, 0, 0, 0, 0, 0x2c, -128, 0, -1, 5, 0x15, 2, // r2 = the cell left of the map
				0x3f, 58, 15, 0x3f, 64, 19, 0, // camera limit at 15 tiles, toward tile 19
				0x16, 0x11, 0x0d);
		Game.run(3);
		assertEquals(1, Game.register(0));
		assertEquals(0, Game.register(1));
		assertEquals("off the map is solid", 8, Game.register(2));
		assertEquals(15 * 16 - 176, GameEngine.cameraX);
	}

	@Test
	public void cellBelowAfterAColumnCountLoad() throws Exception {
		game(0x3f, 64, 0, 0, 0x3f, 228, 6, MAP & 255, MAP >> 8, 0, 0x3f, 88, 1, 11, 8, // the first 6 columns; solid at 1, 11
				0x22, 1, 0, 10, 0, 0x09, 0, 28, 0x3f, 26, 8, 0x15, 0, // on the bottom row of 1, 10: r0 = on value 8
				0x16, 0x11, 0x0d);
		Game.run(2);
		assertEquals(1, Game.register(0));
	}

	@Test
	public void thresholdAbove127() throws Exception {
		int[] all = memory(0x3f, 64, 0, 0, 0x22, 1, 0, 3, 0, // camera; actor centred in cell 1, 3
				0x16, 0x3f, 99, 2, 16, 0x15, 0, 0x11, 0x0d); // each frame 4 pixels right; r0 = blocking value
		all[MAP + 2 + 3 * 20 + 7] = 200;
		start(all);
		Game.put("tiles", Game.bytes(200));
		Game.run(30);
		assertEquals(200, Game.register(0));
		int x = actor("posX");
		assertTrue("crossed column 5 (8 is below the threshold)", x > 96);
		assertTrue("stopped before column 7", x + 8 <= 112);
	}

	/**
	 * Screen mode 1 on the 176 x 220 screen: cells of 22 x 27 pixels, the grid 2 pixels down.
	 */
	@Test
	public void screenModeYValuesUseCellHeight() throws Exception {
		int[] all = memory(0x3f, 64, 0, 0, 0x3f, 1, 1, 0x12, 0, 54, 0, // mode 1, at y 52
				0x3f, 91, 10, 0x2d, 10, 0x3f, 90, 0, // target self; r0 = y in 1/64 cells
				0x35, 200, 0, 0, 0x35, 230, 0, 0, 0x11, // actors 1 and 2 start
				0x3f, 156, 0, 0, 64, 64, 0x15, 1, // r1 = an actor found one cell down
				0x3f, 92, 0, 64, 1, 64, 0x15, 2, // r2 = the actor a ray one cell down hits
				0x12, 0, 2, 0, 0x3f, 155, 2, 0, 64, -1, 0x15, 3, // at 0, 0: r3 = actor 2 seen a cell lower
				0x16, 0x11, 0x0d);
		int[] actor1 = { 0x3f, 1, 1, 0x12, 0, 81, 0, 0x19, 3, 0x03, 60, 7, 0, 0x16, 0x11, 0x0d }; // at y 79, 3 high
		int[] actor2 = { 0x3f, 1, 1, 0x12, 127, -13, 0, 0x16, 0x11, 0x0d }; // at 127, -15
		System.arraycopy(actor1, 0, all, 200, actor1.length);
		System.arraycopy(actor2, 0, all, 230, actor2.length);
		start(all);
		Game.run(3);
		assertEquals(52 * 64 / 27, Game.register(0));
		assertEquals(1, Game.register(1));
		assertEquals(1, Game.register(2));
		assertEquals("the ray passes under the solid cell 1, 0", 1, Game.register(3));
	}
}
