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

	/**
	 * Script pieces one after the other.
	 */
	static int[] join(int[]... pieces) {
		int length = 0;
		for (int i = 0; i < pieces.length; i++)
			length += pieces[i].length;
		int[] all = new int[length];
		for (int i = 0, at = 0; i < pieces.length; at += pieces[i++].length)
			System.arraycopy(pieces[i], 0, all, at, pieces[i].length);
		return all;
	}

	/**
	 * Loads frame bank "f" and puts the camera at 0, 0.
	 */
	static final int[] BANK_AND_CAMERA = { 0x3f, 16, 'f', 0, 0x3f, 230, 0x3f, 62, 0, 0 };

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
		CGame.running = false;
		Thread.sleep(3 * CGame.FRAME_TIME); // the last game's loop ends
		fresh();
		org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "CGame" });
		frames(frames);
	}

	/**
	 * Static state of the runtime's classes as the VM first had it; each run starts from it, as
	 * on a phone, where every start is a new VM.
	 */
	private static java.util.Hashtable initial;

	private static final Class[] STATEFUL = { GameEngine.class, ScriptActor.class, GameUtil.class, CGame.class,
			Transition.class, SoundPlayer2.class, DataStore.class };

	private static void fresh() throws Exception {
		boolean first = initial == null;
		if (first)
			initial = new java.util.Hashtable();
		for (int c = 0; c < STATEFUL.length; c++) {
			java.lang.reflect.Field[] fields = STATEFUL[c].getDeclaredFields();
			for (int i = 0; i < fields.length; i++) {
				int modifiers = fields[i].getModifiers();
				if (!java.lang.reflect.Modifier.isStatic(modifiers) || java.lang.reflect.Modifier.isFinal(modifiers))
					continue;
				fields[i].setAccessible(true);
				if (first && fields[i].get(null) != null)
					initial.put(fields[i], copy(fields[i].get(null)));
				else
					fields[i].set(null, initial.containsKey(fields[i]) ? copy(initial.get(fields[i])) : null);
			}
		}
	}

	private static Object copy(Object value) {
		if (!value.getClass().isArray())
			return value;
		int length = java.lang.reflect.Array.getLength(value);
		Object copy = java.lang.reflect.Array.newInstance(value.getClass().getComponentType(), length);
		System.arraycopy(value, 0, copy, 0, length);
		return copy;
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

	/**
	 * Register i of the scripts (0..59 global).
	 */
	static int register(int i) throws Exception {
		java.lang.reflect.Field field = ScriptActor.class.getDeclaredField("registers");
		field.setAccessible(true);
		return ((int[]) field.get(null))[i];
	}

	/**
	 * Links the MIDlet asked the phone to open, and JAD attributes the phone answers with: the
	 * emulator is wrapped once the MIDlet has started.
	 */
	static java.util.Vector links = new java.util.Vector();

	static java.util.Hashtable attributes = new java.util.Hashtable();

	static void watchPhone() {
		final org.microemu.MicroEmulator phone = org.microemu.MIDletBridge.getMicroEmulator();
		org.microemu.MIDletBridge.setMicroEmulator((org.microemu.MicroEmulator) java.lang.reflect.Proxy.newProxyInstance(
				Game.class.getClassLoader(), new Class[] { org.microemu.MicroEmulator.class },
				new java.lang.reflect.InvocationHandler() {
					public Object invoke(Object proxy, java.lang.reflect.Method method, Object[] args) throws Throwable {
						if (method.getName().equals("platformRequest"))
							links.addElement(args[0]);
						if (method.getName().equals("getAppProperty") && attributes.containsKey(args[0]))
							return attributes.get(args[0]);
						return method.invoke(phone, args);
					}
				}));
	}

	/**
	 * A PNG of width x height ARGB pixels, row by row.
	 */
	static byte[] png(int width, int height, int... argb) throws IOException {
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, height,
				java.awt.image.BufferedImage.TYPE_INT_ARGB);
		image.setRGB(0, 0, width, height, argb, 0, width);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/**
	 * A square PNG of one colour.
	 */
	static byte[] square(int size, int argb) throws IOException {
		int[] pixels = new int[size * size];
		java.util.Arrays.fill(pixels, argb);
		return png(size, size, pixels);
	}

	/**
	 * A frame bank: offsetX, offsetY, PNG for each frame.
	 */
	static byte[] bank(Object... frames) throws IOException {
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
		out.writeShort(frames.length / 3);
		for (int i = 0; i < frames.length; i += 3) {
			byte[] png = (byte[]) frames[i + 2];
			out.writeShort((Integer) frames[i]);
			out.writeShort((Integer) frames[i + 1]);
			out.writeShort(png.length);
			out.write(png);
		}
		return bytes.toByteArray();
	}

	/**
	 * An 8-bit BMP, bottom row first as BMP files are, with its palette (0xRRGGBB).
	 */
	static byte[] bmp(int width, int height, int[] palette, int... indices) {
		int stride = (width + 3) / 4 * 4;
		int offset = 54 + palette.length * 4;
		byte[] file = new byte[offset + stride * height];
		file[0] = 'B';
		file[1] = 'M';
		int[][] fields = { { 10, offset }, { 14, 40 }, { 18, width }, { 22, height }, { 26, 1 }, { 28, 8 },
				{ 46, palette.length } };
		for (int f = 0; f < fields.length; f++)
			for (int b = 0; b < 4 && fields[f][0] + b < 54; b++)
				file[fields[f][0] + b] = (byte) (fields[f][1] >> 8 * b);
		for (int i = 0; i < palette.length; i++)
			for (int b = 0; b < 3; b++)
				file[54 + i * 4 + b] = (byte) (palette[i] >> 8 * b);
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				file[offset + (height - 1 - y) * stride + x] = (byte) indices[y * width + x];
		return file;
	}

	/**
	 * The phone's side of the MIDlet: key events and pause, as MicroEmulator delivers them.
	 */
	static org.microemu.MIDletAccess phone() {
		return org.microemu.MIDletBridge.getMIDletAccess(CGame.midlet);
	}
}
