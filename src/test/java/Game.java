import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Test helper: writes a game's data where the phone reads its resources, starts CGame in
 * MicroEmulator (headless, record store in memory) and waits for frames.
 */
final class Game {

	static final File DIR = new File("target/test-classes");

	private Game() {
	}

	/**
	 * Starts a new game folder holding the given level 0 script.
	 */
	static void level0(int... script) throws IOException {
		File[] old = DIR.listFiles();
		for (int i = 0; old != null && i < old.length; i++)
			if (old[i].isFile() && !old[i].getName().endsWith(".class"))
				old[i].delete();
		put("level0", bytes(script));
	}

	static void put(String name, byte[] data) throws IOException {
		FileOutputStream out = new FileOutputStream(new File(DIR, name));
		out.write(data);
		out.close();
	}

	static byte[] bytes(int... values) {
		byte[] data = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			data[i] = (byte) values[i];
		return data;
	}

	/**
	 * Starts the MIDlet the way the phone does and waits until it has run frames frames (or stopped).
	 */
	static void run(int frames) throws Exception {
		GameUtil.frameCount = 0;
		org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "CGame" });
		frames(frames);
	}

	/**
	 * Waits until frames more frames have run, or the game stopped; 10 s at most.
	 */
	static void frames(int frames) throws InterruptedException {
		int until = GameUtil.frameCount + frames;
		long end = System.currentTimeMillis() + 10000;
		while (CGame.running && GameUtil.frameCount < until && System.currentTimeMillis() < end)
			Thread.sleep(5);
		Thread.sleep(CGame.FRAME_TIME);
	}

	/**
	 * Pixel of the page last shown, as 0xRRGGBB.
	 */
	static int pixel(int x, int y) {
		Surface shown = GameEngine.pages[GameEngine.frontPage];
		return shown.pixels[y * shown.scanLength + x] & 0xffffff;
	}
}
