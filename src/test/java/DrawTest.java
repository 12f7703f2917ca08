import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/**
 * Frames, images, boxes and objects on the page the canvas shows.
 */
public class DrawTest {

	static final int RED = 0xffff0000, GREEN = 0xff00ff00, BLUE = 0xff0000ff;

	/**
	 * Loads frame bank "f" and puts the camera at 0, 0; then the given script.
	 */
	static void game(int... script) throws Exception {
		Game.level0(Game.join(Game.BANK_AND_CAMERA, script));
		Game.put("f", Game.bank(0, 0, Game.square(4, RED), -2, -2, Game.square(4, GREEN), 0, 0,
				Game.png(2, 2, BLUE, 0, 0x7f0000ff, 0x800000ff)));
	}

	@After
	public void stop() {
		CGame.running = false;
	}

	@Test
	public void framesAtActorPositions() throws Exception {
		game(0x16, // loop
				0x12, 10, 20, 0, 0x19, 0, 0x3f, 75, 0x15, 0, // frame 0 at 10, 20; r0 = drawn
				0x12, 30, 20, 0, 0x19, 1, // frame 1 (offset -2, -2) at 30, 20
				0x12, 50, 20, 0, 0x3f, 106, 2, // frame 2 as a sprite at 50, 20
				0x12, 100, 20, 2, 0x19, 0, 0x3f, 75, 0x15, 1, // frame 0 past the right edge; r1 = drawn
				0x12, -2, -2, 0, 0x19, 0, // frame 0 across the top left corner
				0x11, 0x0d);
		Game.run(3);
		assertEquals(0xff0000, Game.pixel(10, 20));
		assertEquals(0xff0000, Game.pixel(13, 23));
		assertEquals(0, Game.pixel(14, 20));
		assertEquals(0x00ff00, Game.pixel(28, 18));
		assertEquals(0x00ff00, Game.pixel(31, 21));
		assertEquals(0, Game.pixel(32, 22));
		assertEquals("opaque", 0x0000ff, Game.pixel(50, 20));
		assertEquals("transparent", 0, Game.pixel(51, 20));
		assertEquals("alpha 127", 0, Game.pixel(50, 21));
		assertEquals("alpha 128", 0x0000ff, Game.pixel(51, 21));
		assertEquals(1, Game.register(0));
		assertEquals("culled", 0, Game.register(1));
		assertEquals("clipped at the page edge", 0xff0000, Game.pixel(1, 1));
		assertEquals(0, Game.pixel(2, 2));
	}

	@Test
	public void imagesInSlots() throws Exception {
		game(0x3f, 134, 4, // four image slots
				0x3f, 139, 0, 0x3f, 136, 0, 'a', '.', 'p', 'n', 'g', 0, 0x15, 0, // slot 0: PNG, r0 = loaded
				0x3f, 151, 1, 2, // r1, r2 = its size
				0x3f, 139, 1, 0x3f, 136, 0, 'b', '.', 'b', 'm', 'p', 0, 0x15, 3, // slot 1: BMP
				0x3f, 139, 2, 0x3f, 140, 3, 3, // slot 2: blank 3 x 3
				0x20, 0, 0, 255, 0x3f, 141, 1, 1, // blue pixel at 1, 1
				0x3f, 139, 3, 0x3f, 136, 0, 'n', 'o', 0, 0x15, 4, // slot 3: missing, r4 = loaded
				0x16, // loop
				0x12, 10, 40, 0, 0x3f, 139, 0, 0x3f, 138, 0, 0, // slot 0 at 10, 40
				0x12, 20, 40, 0, 0x3f, 139, 1, 0x3f, 138, 0, 0, // slot 1 at 20, 40
				0x12, 30, 40, 0, 0x3f, 139, 2, 0x3f, 138, 0, 0, // slot 2 at 30, 40
				0x12, 50, 50, 0, 0x3f, 139, 0, 0x3f, 138, 1, 1, // slot 0 centred at 50, 50
				0x11, 0x0d);
		Game.put("a.png", Game.png(3, 2, RED, BLUE, GREEN, 0xffffffff, RED, 0));
		Game.put("b.bmp", Game.bmp(2, 2, new int[] { 0x00ff00, 0xff00ff }, 0, 1, 1, 0));
		Game.run(3);
		assertEquals(1, Game.register(0));
		assertEquals(3, Game.register(1));
		assertEquals(2, Game.register(2));
		assertEquals(1, Game.register(3));
		assertEquals("a missing image", 0, Game.register(4));
		assertEquals(0xf80000, Game.pixel(10, 40));
		assertEquals(0x0000f8, Game.pixel(11, 40));
		assertEquals("transparent", 0, Game.pixel(12, 41));
		assertEquals(0x00ff00, Game.pixel(20, 40));
		assertEquals("colour key", 0, Game.pixel(21, 40));
		assertEquals(0x00ff00, Game.pixel(21, 41));
		assertEquals(0xf8f8f8, Game.pixel(30, 40));
		assertEquals(0x0000f8, Game.pixel(31, 41));
		assertEquals("centred", 0xf80000, Game.pixel(49, 49));
	}

	@Test
	public void boxes() throws Exception {
		game(0x16, 0x20, 255, 0, 0, // red
				0x12, 10, 60, 0, 0x3f, 100, 3, 1, 0, 6, 0, 4, 0, 0, 0, 0, 0, // filled 6 x 4 at 10, 60
				0x12, 30, 60, 0, 0x3f, 100, 3, 0, 0, 6, 0, 4, 0, 0, 0, 0, 0, // outline 6 x 4 at 30, 60
				0x12, 50, 60, 0, 0x3f, 100, 2, 4, 0, 4, 0, 0, 0, 0, 0, // clip box 4 x 4 at 50, 60
				0x3f, 100, 3, 1, 0, 10, 0, 10, 0, 1, 0, 1, 0, // filled 10 x 10 centred at 50, 60
				0x3f, 100, 2, 0, 0, 0, 0, 0, 0, 0, 0, // no clip box
				0x12, 10, 80, 0, 0x3f, 100, 1, 20, 0, 10, 0, // line from 10, 80 by 20, 10
				0x11, 0x0d);
		Game.run(3);
		assertEquals(0xff0000, Game.pixel(10, 60));
		assertEquals(0xff0000, Game.pixel(15, 63));
		assertEquals(0, Game.pixel(16, 60));
		assertEquals(0xff0000, Game.pixel(30, 60));
		assertEquals(0xff0000, Game.pixel(35, 63));
		assertEquals("outline only", 0, Game.pixel(32, 62));
		assertEquals(0xff0000, Game.pixel(50, 60));
		assertEquals(0xff0000, Game.pixel(53, 63));
		assertEquals("inside the clip box only", 0, Game.pixel(49, 60));
		assertEquals(0, Game.pixel(54, 63));
		assertEquals(0xff0000, Game.pixel(20, 85));
		assertEquals("the line's end", 0xff0000, Game.pixel(30, 90));
	}

	@Test
	public void namedBankReplacesFrames() throws Exception {
		game(0x3f, 16, 'g', 0, 0x3f, 230, // bank "g" after "f"
				0x16, 0x12, 10, 20, 0, 0x19, 0, 0x11, 0x0d); // its frame 0 at 10, 20
		Game.put("g", Game.bank(0, 0, Game.square(4, BLUE)));
		Game.run(3);
		assertEquals(0x0000ff, Game.pixel(10, 20));
		assertEquals("frame 1 of the first bank stays", 4, GameEngine.frames.frameWidth(1));
	}

	@Test
	public void objects() throws Exception {
		game(0x12, 20, 80, 0, 0x3f, 125, 0, 0, // object of frame 0 at 20, 80
				0x12, 40, 80, 0, 0x3f, 125, 0, 0, 0x3f, 27, // another at 40, 80, removed
				0x12, 60, 80, 0, 0x3f, 125, 0, 0, // another at 60, 80
				0x3f, 126, 3, 5, 0x15, 0, // remove objects in cell 3, 5; r0 = removed
				0x12, 100, 100, 0, // the actor moves on
				0x16, 0x11, 0x0d);
		Game.run(3);
		assertEquals(0xff0000, Game.pixel(20, 80));
		assertEquals(0, Game.pixel(40, 80));
		assertEquals(0, Game.pixel(60, 80));
		assertEquals(1, Game.register(0));
	}

	@Test
	public void channelBlend() throws Exception {
		game(0x3f, 134, 1, 0x3f, 139, 0, 0x3f, 136, 0, 'c', '.', 'b', 'm', 'p', 0, // slot 0: red BMP
				0x16, 0x20, 0, 0, 255, // blue
				0x12, 10, 100, 0, 0x3f, 100, 3, 1, 0, 4, 0, 4, 0, 0, 0, 0, 0, // blue box at 10, 100
				0x24, 50, 50, 0x3f, 138, 0, 0, // half the image, half the page
				0x24, 100, 0, 0x11, 0x0d);
		Game.put("c.bmp", Game.bmp(1, 1, new int[] { 0xff0000 }, 0));
		Game.run(3);
		assertEquals(0x7f007f, Game.pixel(10, 100));
		assertEquals(0x0000ff, Game.pixel(11, 101));
	}
}
