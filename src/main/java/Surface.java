/**
 * A page or buffer of pixels (0xAARRGGBB) that frames, images and text are drawn into.
 */
final class Surface {

	int[] pixels;

	/**
	 * Pixels per row.
	 */
	int scanLength;

	int height;

	/**
	 * Clip rectangle: clipX, clipY inclusive, clipX2, clipY2 exclusive.
	 */
	int clipX, clipY, clipX2, clipY2;

	/**
	 * Per-pixel destination alpha, written with alphaValue unless it is -1.
	 */
	byte[] alphaBuffer;

	byte alphaValue = -1;

	boolean alphaUsed;

	Surface(int width, int height) {
		this.pixels = new int[width * height];
		this.scanLength = width;
		this.height = height;
		setClip(0, 0, width, height);
	}

	/**
	 * Sets the clip rectangle, kept inside the surface.
	 */
	final void setClip(int x, int y, int width, int height) {
		clipX = Math.max(0, x);
		clipY = Math.max(0, y);
		clipX2 = Math.min(scanLength, x + width);
		clipY2 = Math.min(this.height, y + height);
	}

	/**
	 * Fills a rectangle, clipped; blended through Transition when blend is set.
	 */
	final void fill(int x, int y, int width, int height, int color, boolean blend) {
		int x2 = Math.min(clipX2, x + width);
		int y2 = Math.min(clipY2, y + height);
		for (int row = Math.max(clipY, y); row < y2; row++)
			for (int col = Math.max(clipX, x), offset = row * scanLength + col; col < x2; col++, offset++)
				pixels[offset] = blend ? Transition.blend(color, pixels[offset]) : color;
	}

	/**
	 * Copies this surface to o with its top left at x, y, inside o's clip.
	 */
	final void drawTo(Surface o, int x, int y) {
		int x1 = Math.max(o.clipX, x), x2 = Math.min(o.clipX2, x + scanLength);
		for (int row = Math.max(o.clipY, y), y2 = Math.min(o.clipY2, y + height); row < y2 && x2 > x1; row++)
			System.arraycopy(pixels, (row - y) * scanLength + x1 - x, o.pixels, row * o.scanLength + x1, x2 - x1);
	}
}
