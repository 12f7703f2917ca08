/**
 * Colour blending for drawing, and the BMP loader.
 * 
 * Each of the three channels (A red, B green, C blue) has a weight for the drawn colour and one
 * for the colour already on the page, both out of 128. start and GameEngine.setChannelBlend set
 * them from percentages: 100 and 0 draw plainly, 50 and 50 mix half and half, 100 and 100 add.
 */
final class Transition {

	static int alphaA = 128, alphaB = 128, alphaC = 128;

	static int invAlphaA, invAlphaB, invAlphaC;

	/**
	 * True while any channel is not a plain copy, so that 8-bit images draw through blend.
	 */
	static boolean transparentBlend;

	int width;

	int height;

	/**
	 * One palette index per pixel, top row first.
	 */
	byte[] indices;

	int[] palette;

	/**
	 * Blends src over dst with the channel weights; each channel is clamped to 255.
	 */
	static int blend(int src, int dst) {
		int r = ((src >> 16 & 0xff) * alphaA + (dst >> 16 & 0xff) * invAlphaA) >> 7;
		int g = ((src >> 8 & 0xff) * alphaB + (dst >> 8 & 0xff) * invAlphaB) >> 7;
		int b = ((src & 0xff) * alphaC + (dst & 0xff) * invAlphaC) >> 7;
		return 0xff000000 | (r > 255 ? 255 : r) << 16 | (g > 255 ? 255 : g) << 8 | (b > 255 ? 255 : b);
	}

	/**
	 * Sets all three channels: percent of the drawn colour and percent of the page's colour.
	 */
	static void start(int sourcePercent, int destPercent) {
		for (int channel = 0; channel < 3; channel++)
			setChannel(channel, sourcePercent, destPercent);
	}

	static void setChannel(int channel, int sourcePercent, int destPercent) {
		int weight = sourcePercent * 128 / 100;
		int inverse = destPercent * 128 / 100;
		if (channel == 0) {
			alphaA = weight;
			invAlphaA = inverse;
		} else if (channel == 1) {
			alphaB = weight;
			invAlphaB = inverse;
		} else if (channel == 2) {
			alphaC = weight;
			invAlphaC = inverse;
		}
		transparentBlend = alphaA != 128 || alphaB != 128 || alphaC != 128 || invAlphaA != 0 || invAlphaB != 0
				|| invAlphaC != 0;
	}

	/**
	 * Loads an uncompressed 8-bit (or 4-bit) palette BMP. Returns null for any other file.
	 */
	static Transition load(String name) {
		try {
			byte[] file = GameEngine.readResource(name);
			int dataOffset = le(file, 10, 4);
			int headerSize = le(file, 14, 4);
			int bits = le(file, 28, 2);
			if ((bits != 8 && bits != 4) || le(file, 30, 4) != 0)
				return null;
			Transition t = new Transition();
			t.width = le(file, 18, 4);
			int rows = le(file, 22, 4);
			boolean bottomUp = rows > 0;
			t.height = Math.abs(rows);
			int colors = le(file, 46, 4);
			if (colors == 0)
				colors = 1 << bits;
			t.palette = new int[colors];
			for (int i = 0; i < colors; i++)
				t.palette[i] = le(file, 14 + headerSize + i * 4, 3);
			t.indices = new byte[t.width * t.height];
			int stride = (t.width * bits + 31) / 32 * 4;
			for (int y = 0; y < t.height; y++) {
				int row = dataOffset + (bottomUp ? t.height - 1 - y : y) * stride;
				for (int x = 0; x < t.width; x++)
					t.indices[y * t.width + x] = (byte) (bits == 8 ? file[row + x]
							: (file[row + x / 2] >> ((x & 1) == 0 ? 4 : 0)) & 0x0f);
			}
			return t;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Little-endian unsigned value of count bytes (BMP byte order).
	 */
	private static int le(byte[] data, int offset, int count) {
		int value = 0;
		for (int i = count - 1; i >= 0; i--)
			value = value << 8 | data[offset + i] & 0xff;
		return value;
	}
}
