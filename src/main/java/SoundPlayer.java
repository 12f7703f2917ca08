import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * The frame bank (despite its name): every frame that actors, objects, map tiles and font glyphs
 * draw. A frame is a PNG image with an offset from the position it is drawn at.
 * 
 * Resource layout (big-endian): u16 frame count, then for each frame s16 offsetX, s16 offsetY,
 * u16 length and length bytes of PNG (length 0 is an empty frame).
 */
final class SoundPlayer {

	private int[] offsetsX = new int[0], offsetsY = new int[0], widths = new int[0], heights = new int[0];

	/**
	 * ARGB pixels of each frame, null for an empty frame.
	 */
	private int[][] pixels = new int[0][];

	/**
	 * @param resourceName Name of the bank resource, without the leading '/', when the bank is made;
	 *            each load() reads the bank last named (GameEngine.resourceName, 63/16).
	 * @param loadNow Load the bank at once instead of at the first load().
	 */
	SoundPlayer(String resourceName, boolean loadNow) {
		if (loadNow)
			load();
	}

	/**
	 * Reads every frame of the bank last named, each replacing the frame of its number; a missing
	 * resource leaves the frames as they were.
	 */
	final void load() {
		try {
			DataInputStream in = new DataInputStream(GameEngine.openResource("/" + GameEngine.resourceName));
			int count = in.readUnsignedShort();
			for (int frame = 0; frame < count; frame++) {
				int offsetX = in.readShort();
				int offsetY = in.readShort();
				byte[] data = new byte[in.readUnsignedShort()];
				in.readFully(data);
				defineFrame(frame, data, 0, data.length);
				offsetsX[frame] = offsetX;
				offsetsY[frame] = offsetY;
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		GameEngine.loadFonts();
	}

	/**
	 * Sets a frame from PNG bytes (the arguments of Image.createImage(byte[], int, int)), with
	 * offset 0, 0. The bank grows to hold the frame.
	 */
	final void defineFrame(int frame, byte[] data, int offset, int length) {
		if (frame >= pixels.length) {
			offsetsX = grow(offsetsX, frame + 1);
			offsetsY = grow(offsetsY, frame + 1);
			widths = grow(widths, frame + 1);
			heights = grow(heights, frame + 1);
			int[][] bigger = new int[frame + 1][];
			System.arraycopy(pixels, 0, bigger, 0, pixels.length);
			pixels = bigger;
		}
		offsetsX[frame] = offsetsY[frame] = widths[frame] = heights[frame] = 0;
		pixels[frame] = null;
		if (length == 0)
			return;
		Image image = Image.createImage(data, offset, length);
		widths[frame] = image.getWidth();
		heights[frame] = image.getHeight();
		pixels[frame] = new int[widths[frame] * heights[frame]];
		image.getRGB(pixels[frame], 0, widths[frame], 0, 0, widths[frame], heights[frame]);
	}

	private static int[] grow(int[] values, int size) {
		int[] bigger = new int[size];
		System.arraycopy(values, 0, bigger, 0, values.length);
		return bigger;
	}

	/**
	 * Frame metrics; a frame outside the bank reads as empty.
	 */
	final int offsetX(int i) {
		return i >= 0 && i < offsetsX.length ? offsetsX[i] : 0;
	}

	final int offsetY(int i) {
		return i >= 0 && i < offsetsY.length ? offsetsY[i] : 0;
	}

	final int frameWidth(int i) {
		return i >= 0 && i < widths.length ? widths[i] : 0;
	}

	final int frameHeight(int i) {
		return i >= 0 && i < heights.length ? heights[i] : 0;
	}

	/**
	 * Draws a frame with its offset at x, y, clipped to the surface's clip. Pixels with alpha
	 * below 128 are not drawn; with blend set and Transition.transparentBlend the others mix with
	 * the page through Transition.blend.
	 */
	final void drawFrame(Surface o, int frame, int x, int y, boolean blend) {
		if (frame < 0 || frame >= pixels.length || pixels[frame] == null)
			return;
		int[] src = pixels[frame];
		int width = widths[frame];
		x += offsetsX[frame];
		y += offsetsY[frame];
		blend &= Transition.transparentBlend;
		int x2 = Math.min(o.clipX2, x + width);
		int y2 = Math.min(o.clipY2, y + heights[frame]);
		for (int row = Math.max(o.clipY, y); row < y2; row++) {
			int col = Math.max(o.clipX, x);
			int offset = row * o.scanLength + col;
			for (int index = (row - y) * width + col - x; col < x2; col++, offset++, index++) {
				int argb = src[index];
				if ((argb & 0x80000000) != 0)
					o.pixels[offset] = blend ? Transition.blend(argb, o.pixels[offset]) : argb | 0xff000000;
			}
		}
	}
}
