import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * 精灵类。
 * 
 */
public final class Sprite {
	/**
	 * 精灵宽度。
	 */
	int width;

	/**
	 * 精灵高度。
	 */
	int height;

	/**
	 * 像素索引数组。
	 */
	private byte[] indices;

	/**
	 * 精灵调色板。
	 */
	private int[] palette;

	/**
	 * 压缩的像素数据，格式为[不透明标志位，<br>
	 * r，g，b各5位]。<br>
	 * 
	 * 如果标志位为0，则像素是透明的。
	 */
	private short[] packedPixels;

	/**
	 * 精灵的Alpha数据。
	 * 
	 * 数值为alpha右移一位（0..127），-128表示完全不透明。
	 */
	private byte[] alpha;

	/**
	 * 如果调色板包含透明色（0xff00ff），则为True。
	 */
	private boolean hasTransparent;

	/**
	 * 获取精灵宽度。
	 * 
	 * @return 精灵宽度。
	 */
	public final int getWidth() {
		return this.width;
	}

	/**
	 * 获取精灵高度。
	 * 
	 * @return 精灵高度。
	 */
	public final int getHeight() {
		return this.height;
	}

	/**
	 * 从文件加载精灵或图像文件。
	 * 
	 * @param fname 要加载的文件名。
	 * 
	 * @return 创建的精灵，失败时为null。
	 */
	public static Sprite load(String fname) {
		Sprite ret;
		Transition bitmap;
		Image image;
		try {
			InputStream is = GameEngine.openResource(fname);

			int first = is.read();
			int second = is.read();
			is.close();
			ret = new Sprite();

			// Only the first two bytes are read before the stream is closed, and the chosen loader
			// reopens the file by name. If the bitmap loader returns null, a zero-size sprite is
			// returned rather than null.
			if (first == 'B' && second == 'M') {
				// 文件类型=位图，通过Transition加载
				if ((bitmap = Transition.load(fname)) != null) {
					ret.width = bitmap.width;
					ret.height = bitmap.height;
					ret.indices = bitmap.indices;
					ret.palette = bitmap.palette;

					for (int i = 0; i < ret.palette.length; i++) {
						// 0xff00ff is the colour key, and hasTransparent makes draw skip pixels of
						// that colour.
						if (ret.palette[i] == 0xff00ff) {
							ret.hasTransparent = true;
							break;
						}
					}
				}

				return ret;
			}

			// not a bitmap, so normal image loading
			if ((image = GameEngine.loadImage(fname, null)) != null)
				return fromImage(image);

			return ret;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 从图像文件创建精灵。
	 * 
	 * @param image 用于创建Sprite对象的图像。
	 * 
	 * @return 新创建的精灵； null是故障。
	 */
	public static Sprite fromImage(Image image) {
		if (image == null)
			return null;

		Sprite s = new Sprite();

		s.width = image.getWidth();
		s.height = image.getHeight();

		int maxPixelsToAllocate, allocatedRows;
		int col, pixelIndex = 0, rowY = 0, rowsLeft;
		int rowsPerAlloc = 0;
		int[] pix;

		// 每次最多读取16384个像素，按整行分块读取。
		maxPixelsToAllocate = (s.width * s.height > 16384) ? 16384 : s.width * s.height;
		// Reads are done in whole rows of at most 16384 pixels. A 100x300 image reads 163 rows at
		// a time in two reads, and the second is trimmed to 137 rows below.
		rowsPerAlloc = maxPixelsToAllocate / s.width; // rows per alloc
		allocatedRows = (s.height + rowsPerAlloc - 1) / rowsPerAlloc; // (rounded up)
		rowsLeft = s.height;

		// allocate pixel storage
		s.packedPixels = new short[s.width * s.height];
		pix = new int[maxPixelsToAllocate];

		// grab each chunk in sequence:
		for (int j = 0; j < allocatedRows; j++) {
			int pixIndex = 0; // index in pix
			image.getRGB(pix, 0, s.width, 0, rowY, s.width, rowsPerAlloc);

			// go through the rows in this set, converting each pixel
			for (int row = 0; row < rowsPerAlloc; row++)
				for (col = 0; col < s.width; col++) {
					int argb = pix[pixIndex++];
					int pixelAlpha = (argb & 0xff000000) >>> 24;
					// The alpha array is created only at the first pixel that is not fully opaque,
					// and earlier pixels are back-filled with -128. Each value is alpha halved, so
					// 200 is stored as 100.
					if (s.alpha == null) {
						if (pixelAlpha != 255) {
							// there is a non-opaque pixel in this sprite, so
							// allocate the alpha array
							s.alpha = new byte[s.width * s.height];
							// set all previous alphas to be opaque
							for (int k = 0; k < pixelIndex; k++)
								s.alpha[k] = -128;

							s.alpha[pixelIndex] = (byte) (pixelAlpha >> 1);
						}
					} else {
						// there is already an alpha array allocated, so just
						// copy in the value
						s.alpha[pixelIndex] = (byte) (pixelAlpha >> 1);
					}

					// Bit 31 of the ARGB value becomes the opaque flag in bit 15. The top five
					// bits of red, green and blue go to bits 10-14, 5-9 and 0-4. The
					// sign-extending shift only sets bits that the short cast drops, so 0xFFFF8040
					// packs to 0xFE08.
					s.packedPixels[pixelIndex++] = (short) (((argb & 0x80000000) >> 16) | ((argb & 0xf80000) >> 9)
							| ((argb & 0xf800) >> 6) | ((argb & 0xf8) >> 3));
				}

			// move on to next row
			rowsLeft -= rowsPerAlloc;
			rowY += rowsPerAlloc;

			// if last iteration, set rows read
			if (rowsLeft < rowsPerAlloc)
				rowsPerAlloc = rowsLeft;
		}

		return s;
	}

	/**
	 * 创建一个空白精灵。
	 * 
	 * @param width 宽度，以像素为单位。
	 * 
	 * @param height 高度（以像素为单位）。
	 * 
	 * @return 新创建的精灵。
	 */
	public static Sprite create(int width, int height) {
		Sprite s = new Sprite();
		s.width = width;
		s.height = height;
		// A blank sprite is a 16-bit sprite of opaque white pixels, and setPixel overwrites the
		// pixel at x + y * width.
		s.packedPixels = new short[width * height];
		for (int i = 0; i < s.packedPixels.length; i++)
			s.packedPixels[i] = (short) 0xFFFF; // white, opaque

		return s;
	}

	/**
	 * 将此精灵绘制到给定对象上。
	 * 
	 * @param o Object to draw entire Sprite to.
	 */
	final void draw(Surface o, int offx, int offy) {
		int sx = 0;
		int sy = 0;
		int width;
		int height;

		// if offx is outside left side, move source x over, adjust offx
		if (offx < o.clipX) {
			sx = o.clipX - offx;
			offx = o.clipX;
		}

		// how wide is area to draw
		width = o.clipX2 - offx;

		// if too wide, set to max width
		if ((sx + width) > this.width)
			width = this.width - sx;

		// if nothing to draw, return
		if (width <= 0)
			return;

		// if offy is outside top, move up source y, adjust offy
		if (offy < o.clipY) {
			sy = o.clipY - offy;
			offy = o.clipY;
		}

		// what height?
		height = o.clipY2 - offy;

		// if too height, set to max height
		if ((sy + height) > this.height)
			height = this.height - sy;

		// if no rows, return
		if (height <= 0)
			return;

		int[] rgb = o.pixels;
		byte[] alpha = o.alphaBuffer;
		byte alphaVal = -1;
		int offset, srcOffset;
		int indexImage;

		if (alpha != null)
			alphaVal = o.alphaValue;

		// -1 means no destination alpha is written. Any other value is stored for each pixel drawn
		// by the palette and 16-bit paths.
		if (alphaVal != -1)
			o.alphaUsed = true;

		if (this.alpha != null && this.packedPixels != null) {
			// slow blit with alpha
			int alphaA = Transition.alphaA;
			int invAlphaA = Transition.invAlphaA;
			int alphaB = Transition.alphaB;
			int invAlphaB = Transition.invAlphaB;
			int alphaC = Transition.alphaC;
			int invAlphaC = Transition.invAlphaC;
			for (int row = 0; row < height; row++) {
				indexImage = (row + sy) * this.width + sx;
				offset = (offy + row) * o.scanLength + offx;
				for (int col = 0; col < width; col++) {
					short pack = this.packedPixels[indexImage++];

					// unpack the color data from pack
					int color = (pack << 9) & 0xf80000 | (pack << 6) & 0xf800
							| (pack << 3) & 0xf8;

					if ((pack & 0x8000) == 0x8000) {
						// A stored -128 reads as 128 here, so a fully opaque pixel gets full
						// weight and an inverse weight of 0; other values weigh the pixel out of
						// 128. Only pixels whose source alpha was at least 128 carry the flag and
						// are drawn.
						int pixAlpha = this.alpha[indexImage - 1] & 0xff;
						Transition.alphaC = Transition.alphaB = Transition.alphaA = pixAlpha;
						Transition.invAlphaA = Transition.invAlphaB = Transition.invAlphaC = 128 - pixAlpha;
						// the target must be alpha blended with this pixel
						rgb[offset] = Transition.blend(color, rgb[offset]);
					}

					offset++;
				}
			}

			Transition.alphaA = alphaA;
			Transition.invAlphaA = invAlphaA;
			Transition.alphaB = alphaB;
			Transition.invAlphaB = invAlphaB;
			Transition.alphaC = alphaC;
			Transition.invAlphaC = invAlphaC;
			return;
		}

		if (indices != null) {
			// 8bit sprite
			if (Transition.transparentBlend) {
				if (!hasTransparent)
					// transparent blit
					for (int row = 0; row < height; row++) {
						indexImage = (sy + row) * this.width + sx;
						offset = (offy + row) * o.scanLength + offx;
						for (int col = 0; col < width; col++) {
							rgb[offset] = Transition.blend(palette[indices[indexImage++] & 0xff],
									rgb[offset]);
							if (alphaVal != -1)
								alpha[offset] = alphaVal;

							offset++;
						}
					}
				else
					// transparent blit w. transparent color
					for (int row = 0; row < height; row++) {
						indexImage = (sy + row) * this.width + sx;
						offset = (offy + row) * o.scanLength + offx;
						for (int col = 0; col < width; col++) {
							int cc = palette[indices[indexImage++] & 0xff];
							if (cc != 0xff00ff) {
								rgb[offset] = Transition.blend(cc, rgb[offset]);
								if (alphaVal != -1)
									alpha[offset] = alphaVal;
							}

							offset++;
						}
					}
			} else if (!hasTransparent)
				// no alpha, color blit...
				for (int row = 0; row < height; row++) {
					indexImage = (sy + row) * this.width + sx;
					offset = (offy + row) * o.scanLength + offx;
					for (int col = 0; col < width; col++) {
						rgb[offset] = palette[indices[indexImage++] & 0xff];

						if (alphaVal != -1)
							alpha[offset] = alphaVal;

						offset++;
					}
				}
			else
				// no alpha, transparent color blit...
				for (int row = 0; row < height; row++) {
					indexImage = (sy + row) * this.width + sx;
					offset = (offy + row) * o.scanLength + offx;
					for (int col = 0; col < width; col++) {
						int cc = palette[indices[indexImage++] & 0xff];
						if (cc != 0xff00ff) {
							rgb[offset] = cc;
							if (alphaVal != -1)
								alpha[offset] = alphaVal;
						}

						offset++;
					}
				}

		} else {
			// 16 bit sprite without alpha channel

			for (int row = 0; row < height; row++) {
				indexImage = (sy + row) * this.width + sx;
				offset = (offy + row) * o.scanLength + offx;
				for (int col = 0; col < width; col++) {
					short pack = this.packedPixels[indexImage++];
					if ((pack & 0x8000) == 0x8000) {
						rgb[offset] = 0xff000000 | ((pack << 9) & 0xf80000 | (pack << 6)
								& 0xf800 | (pack << 3) & 0xf8);
						if (alphaVal != -1)
							alpha[offset] = alphaVal;
					}

					offset++;
				}
			}
		}
	}

	/**
	 * 在图像中绘制不透明像素。
	 * 
	 * @param x Pixel's x coordinate.
	 * 
	 * @param y Pixel's y coordinate.
	 * 
	 * @param r 新的红色0..255。
	 * 
	 * @param g 新的绿色0..255。
	 * 
	 * @param b 新的蓝色0..255。
	 */
	final void setPixel(int x, int y, int r, int g, int b) {
		this.packedPixels[x + y * this.width] = (short) (0x8000 | (r & 0xf8) << 7 | (g & 0xf8) << 2 | (b & 0xf8) >> 3);
	}
}
