import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * Engine state and services shared by the script actors: script memory, strings, settings,
 * pages and drawing, text, map and camera, effects. Everything is static except an actor's cell
 * size and its map look-up.
 */
class GameEngine {

	/**
	 * Cell size of this actor's grid, in pixels (the map tile size in world mode).
	 */
	int cellWidth, cellHeight;

	// ---- script memory and sizes

	/**
	 * Code and writable tables of the running level.
	 */
	static byte[] script;

	/**
	 * An actor's locals are registers 60..119.
	 */
	static final int localRegisterCount = 60;

	/**
	 * Save buffer: 128 16-bit slots, the range of a byte index times 2.
	 */
	static final int saveDataSize = 256;

	static int customSaveSize;

	static final int maxActors = 64, maxObjects = 64;

	static int[] globalVars = new int[128];

	static Random random = new Random();

	// ---- start and levels

	/**
	 * Script addresses run as a new actor: main on the select key (FIRE while paused), primary on
	 * the left soft key and secondary on the right soft key; -1 when unset.
	 */
	static int mainHandlerOffset = -1, primaryHandlerOffset = -1, secondaryHandlerOffset = -1;

	static int pendingState, activeIndex, currentActor, scriptParam, timeBase, globalCounter;

	static boolean resetRequested, soloMode, saving;

	static int soloActor, showHiddenActors;

	/**
	 * Display mode (63/30): 0 shows the game full screen, any other value leaves the phone's own
	 * screen areas (status, soft key labels) around the canvas.
	 */
	static int displayMode, shownDisplayMode;

	// ---- strings

	static char[] stringChars = new char[0];

	static int[] stringOffsets = { 0 };

	static int[] stringLayoutCache = new int[0];

	// ---- settings

	private static String[] settings = new String[0];

	// ---- pages and drawing

	static Surface[] pages;

	/**
	 * The page drawn this frame.
	 */
	static Surface page;

	static int frontPage = 0, backPage = 1;

	static boolean needsRepaint, skipEmptyBoxes;

	static int colorR = 255, colorG = 255, colorB = 255;

	static int boxLeft, boxTop, boxRight, boxBottom;

	static Sprite[] sprites;

	static int screenWidth, screenHeight;

	static int mapTileWidth = 16, mapTileHeight = 16;

	// ---- text

	static Font[] fonts = new Font[0];

	static Font currentFont;

	static int textFont, fontStyle = -1, charSpacingA, charSpacingB, glyphPad, textDelay;

	static String captionText, messageText, menuText, footerText, infoText, softKeyText, styleName = "text";

	static String[] menuItems;

	static boolean menuVisible, textDirty;

	// ---- map and camera

	/**
	 * One value per cell of the loaded map window, tileCols by tileRows, row by row: the frame drawn
	 * there and its terrain. tileValues is the table toggleTable selects.
	 */
	static int[] tileValues, tileValuesA, tileValuesB;

	static byte[] tileFlagsA, tileFlagsB;

	static boolean toggleTable, useFlagsA = true;

	static int tileCols, tileRows, fullCols, fullRows, tileCount, solidThreshold = 8, mapPixelWidth, mapPixelHeight;

	static int pendingMapOffset, pendingMapSize, mapLoadState;

	static boolean mapDirty, mapCached, mapHidden;

	/**
	 * The map drawn around the camera, and the cell at its top left.
	 */
	static Surface mapBuffer;

	static int mapBufferCol, mapBufferRow;

	static int cameraX, cameraY, cameraFixedX, cameraFixedY, targetFixedX, targetFixedY;

	static int cameraMinX, cameraMaxX, cameraMinY, cameraMaxY, cameraSpeedX, cameraSpeedY, scrollSpeed;

	static boolean cameraReady;

	static int viewWidth, viewHeight, marginLeft, marginTop, marginRight, marginBottom;

	static int paddedViewWidth, paddedViewHeight, visibleCols, visibleRows, bufferCols, bufferRows, bufferWidth,
			bufferHeight, halfViewWidth, halfViewHeight, halfViewFixedX, halfViewFixedY;

	static int overlayX, overlayY, overlayWidth, overlayHeight;

	static boolean overlayEnabled, overlayScaled;

	// ---- effects and sound

	static int fadeR, fadeG, fadeB;

	static boolean fadeActive, effectActive, stopEffects, rumbleActive, effectLoop;

	static String effectName;

	static int effectType, effectSpeed, effectCount, effectX, effectY;

	static int rumbleStrength, rumbleDuration, rumbleSpeed;

	static int shakePower, shakeX, shakeY, shakeTime;

	static int musicVolume;

	static int[] soundChannels = new int[10];

	/**
	 * Name of the frame bank resource that sub-opcode 230 loads.
	 */
	static String resourceName;

	/**
	 * The frame bank (sub-opcode 230).
	 */
	static SoundPlayer frames;

	/**
	 * Loop count of sounds until sub-opcode 198/3 sets one: 1 plays once.
	 */
	static int loopDefault = 1;

	/**
	 * Map cell index at column, row of the loaded window; -1 off the map.
	 */
	int tileAt(int column, int row) {
		if (column < 0 || row < 0 || column >= tileCols || row >= tileRows)
			return -1;
		return row * tileCols + column;
	}

	// ---- resources and streams

	static InputStream openResource(String name) {
		return CGame.class.getResourceAsStream(name);
	}

	/**
	 * Reads length bytes (-1: to the end of the stream) into dest at offset.
	 * 
	 * @return the number of bytes read.
	 */
	static int readStream(InputStream in, byte[] dest, int offset, int length) throws IOException {
		int total = 0;
		int n;
		while ((length < 0 || total < length)
				&& (n = in.read(dest, offset + total, length < 0 ? dest.length - offset - total : length - total)) > 0)
			total += n;
		return total;
	}

	/**
	 * The whole of a resource, or null when it is absent.
	 */
	static byte[] readResource(String name) throws IOException {
		InputStream in = openResource(name);
		if (in == null)
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int n;
		while ((n = in.read(buffer)) > 0)
			out.write(buffer, 0, n);
		in.close();
		return out.toByteArray();
	}

	/**
	 * A PNG resource as an Image, or fallback when it cannot be read.
	 */
	static Image loadImage(String name, Image fallback) {
		try {
			return Image.createImage(name);
		} catch (Exception e) {
			return fallback;
		}
	}

	/**
	 * A line without its end (LF, an optional CR before it dropped); "" at the end of the stream.
	 */
	static String readLine(InputStream in) throws IOException {
		StringBuffer line = new StringBuffer();
		int c;
		while ((c = in.read()) != -1 && c != '\n')
			if (c != '\r')
				line.append((char) c);
		return line.toString();
	}

	// Integers and strings of save records are big-endian.
	static int readIntFrom(InputStream in) throws IOException {
		return readNumber(in, 4);
	}

	static void writeIntTo(OutputStream out, int value) throws IOException {
		writeNumber(out, value, 4);
	}

	/**
	 * A string as a lengthBytes-long character count, then charBytes bytes per character.
	 */
	static String readStringFrom(InputStream in, int lengthBytes, int charBytes) throws IOException {
		int length = readNumber(in, lengthBytes);
		StringBuffer text = new StringBuffer(length);
		for (int i = 0; i < length; i++)
			text.append((char) readNumber(in, charBytes));
		return text.toString();
	}

	static void writeStringTo(OutputStream out, String text, int lengthBytes, int charBytes) throws IOException {
		writeNumber(out, text.length(), lengthBytes);
		for (int i = 0; i < text.length(); i++)
			writeNumber(out, text.charAt(i), charBytes);
	}

	private static int readNumber(InputStream in, int bytes) throws IOException {
		int value = 0;
		for (int i = 0; i < bytes; i++) {
			int b = in.read();
			if (b < 0)
				throw new IOException("end of record");
			value = value << 8 | b;
		}
		return value;
	}

	private static void writeNumber(OutputStream out, int value, int bytes) throws IOException {
		for (int shift = (bytes - 1) * 8; shift >= 0; shift -= 8)
			out.write(value >> shift);
	}

	// ---- start and levels

	/**
	 * Starts the game: strings, settings, screen, sounds, then level 0.
	 */
	static void startGame(int width, int height) throws IOException {
		screenWidth = width;
		screenHeight = height;
		pages = new Surface[] { new Surface(width, height), new Surface(width, height) };
		page = pages[backPage];
		// The view starts as the whole screen, as setViewport makes it with no margins.
		viewWidth = width;
		viewHeight = height;
		halfViewFixedX = (halfViewWidth = width >> 1) << 7;
		halfViewFixedY = (halfViewHeight = height >> 1) << 7;
		cameraMinX = cameraMaxX = width << 6;
		cameraMinY = cameraMaxY = height << 6;
		bufferWidth = (bufferCols = (width + mapTileWidth - 1) / mapTileWidth + 1) * mapTileWidth;
		bufferHeight = (bufferRows = (height + mapTileHeight - 1) / mapTileHeight + 1) * mapTileHeight;
		resizeView();
		loadStrings();
		byte[] lines = readResource("/settings");
		settings = lines == null ? new String[0] : splitLines(lines);
		GameUtil.startTime = System.currentTimeMillis();
		GameUtil.sound = new SoundPlayer2();
		CGame.createPlayer();
		loadLevel(0);
	}

	/**
	 * A level is a script resource, "/level" followed by its number. Loading one replaces script
	 * memory and starts it from address 0 as actor 0, with no other actors or objects; registers,
	 * strings and save data stay.
	 */
	static void loadLevel(int level) {
		try {
			byte[] code = readResource("/level" + level);
			if (code == null)
				throw new IOException("no script for level " + level);
			script = code;
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
		ScriptActor.actors = new ScriptActor[maxActors];
		ScriptActor.objects = new ObjectSprite[maxObjects];
		ScriptActor.drawOrder = new int[maxActors + maxObjects];
		ScriptActor.drawKeys = new int[maxActors + maxObjects];
		ScriptActor.actors[0] = new ScriptActor(0, 0);
		// As spawnActor makes every other actor: not culled until its script places it.
		ScriptActor.actors[0].posX = -1;
		ScriptActor.actorCount = 1;
		ScriptActor.objectCount = 0;
		ScriptActor.queueCount = 1;
	}

	/**
	 * Option 2 of sub-opcode 5: solo mode, where only actor n runs (n below 0 ends it).
	 */
	static void setOption(int n) {
		soloMode = n >= 0;
		soloActor = n;
	}

	// ---- strings

	/**
	 * Initial texts: resource "/strings", ISO-8859-1, one line per slot from slot 0. A slot holds
	 * its line's length or 32 characters, whichever is more.
	 */
	static void loadStrings() throws IOException {
		byte[] data = readResource("/strings");
		String[] lines = data == null ? new String[0] : splitLines(data);
		stringOffsets = new int[lines.length + 1];
		for (int slot = 0; slot < lines.length; slot++)
			stringOffsets[slot + 1] = stringOffsets[slot] + Math.max(32, lines[slot].length());
		stringChars = new char[stringOffsets[lines.length]];
		stringLayoutCache = new int[lines.length];
		for (int slot = 0; slot < lines.length; slot++)
			setString(slot, lines[slot]);
	}

	private static String[] splitLines(byte[] data) throws IOException {
		java.io.ByteArrayInputStream in = new java.io.ByteArrayInputStream(data);
		java.util.Vector lines = new java.util.Vector();
		while (in.available() > 0)
			lines.addElement(readLine(in));
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	static int stringLength(int slot) {
		int end = stringOffsets[slot];
		while (end < stringOffsets[slot + 1] && stringChars[end] != 0)
			end++;
		return end - stringOffsets[slot];
	}

	static String getString(int slot) {
		return new String(stringChars, stringOffsets[slot], stringLength(slot));
	}

	/**
	 * Text past the slot's room is cut off; a NUL ends it when there is room. null (a system
	 * property the phone does not have) is empty text.
	 */
	static void setString(int slot, String text) {
		if (text == null)
			text = "";
		int start = stringOffsets[slot];
		int room = stringOffsets[slot + 1] - start;
		int length = Math.min(room, text.length());
		text.getChars(0, length, stringChars, start);
		if (length < room)
			stringChars[start + length] = 0;
		stringLayoutCache[slot] = -1;
	}

	static void putChar(int slot, int index, char c) {
		if (index >= 0 && index < stringOffsets[slot + 1] - stringOffsets[slot]) {
			stringChars[stringOffsets[slot] + index] = c;
			stringLayoutCache[slot] = -1;
		}
	}

	/**
	 * Removes the characters from index from up to, not including, index to.
	 */
	static void cutString(int slot, int from, int to) {
		String text = getString(slot);
		setString(slot, text.substring(0, from) + text.substring(to));
	}

	// ---- settings and phone

	/**
	 * Setting index: a value stored by storeSetting under the index's number, else line index of
	 * resource "/settings"; "" when unset.
	 */
	static String getAppSetting(int index) {
		byte[] stored = DataStore.load("setting " + index);
		if (stored != null)
			return new String(stored);
		return index >= 0 && index < settings.length ? settings[index] : "";
	}

	/**
	 * Keeps value as the setting named key, in the phone's record store.
	 */
	static void storeSetting(String key, int value) {
		byte[] data = Integer.toString(value).getBytes();
		try {
			DataStore.save("setting " + key, data, 0, data.length, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Check of sub-opcode 194/6: the text of slot passes when it is not empty and the sum of its
	 * character codes, in its low 8 bits, equals the low 8 bits of check.
	 */
	static boolean verifyString(int check, int slot) {
		String text = getString(slot);
		int sum = 0;
		for (int i = 0; i < text.length(); i++)
			sum += text.charAt(i);
		return text.length() > 0 && (sum & 0xff) == (check & 0xff);
	}

	static void openLink(String url) {
		try {
			CGame.midlet.platformRequest(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stops sound effects, and music too unless mode is 2 (a link opened over the game).
	 */
	static void stopAudio(int mode) {
		if (GameUtil.sound != null)
			GameUtil.sound.stopAll();
		if (mode != 2 && CGame.player != null)
			CGame.player.stopAll();
	}

	/**
	 * Shows a load or save progress bar (0..95 percent) across the foot of the screen at once.
	 */
	static void showProgress(int percent) {
		if (pages == null)
			return;
		Surface shown = pages[frontPage];
		shown.setClip(0, 0, screenWidth, screenHeight);
		shown.fill(0, screenHeight - 4, screenWidth, 4, 0xff000000, false);
		shown.fill(0, screenHeight - 4, screenWidth * percent / 100, 4, 0xffffffff, false);
		if (CGame.canvas != null) {
			CGame.canvas.show(shown);
		}
	}

	// ---- pages and drawing

	/**
	 * Starts drawing the frame: the camera moves, the page is cleared and the map drawn under the
	 * view.
	 */
	static void beginFrame() {
		page = pages[backPage];
		page.setClip(0, 0, screenWidth, screenHeight);
		page.fill(0, 0, screenWidth, screenHeight, 0xff000000, false);
		if (cameraReady)
			updateCamera();
		if (displayMode != shownDisplayMode)
			CGame.canvas.setFullScreenMode((shownDisplayMode = displayMode) == 0);
		rumble();
		if (tileValues != null && !mapHidden && cameraReady) {
			if (!mapCached || cameraX / mapTileWidth != mapBufferCol || cameraY / mapTileHeight != mapBufferRow)
				redrawMap();
			setViewClip(false);
			mapBuffer.drawTo(page, marginLeft + shakeX + mapBufferCol * mapTileWidth - cameraX,
					marginTop + shakeY + mapBufferRow * mapTileHeight - cameraY);
		}
	}

	/**
	 * Ends the frame: the finished page (frontPage) goes to the screen, and page becomes the one
	 * drawn next.
	 */
	static void presentPage(int next) {
		Surface shown = pages[frontPage];
		paintEffects(shown);
		CGame.canvas.show(shown);
		page = pages[next];
		needsRepaint = false;
	}

	/**
	 * World drawing is clipped to the view (inside the margins) and offset by it; screen drawing
	 * covers the whole screen.
	 */
	private static void setViewClip(boolean screen) {
		if (screen)
			page.setClip(0, 0, screenWidth, screenHeight);
		else
			page.setClip(marginLeft, marginTop, viewWidth, viewHeight);
	}

	private static int originX(boolean screen) {
		return (screen ? 0 : marginLeft) + shakeX;
	}

	private static int originY(boolean screen) {
		return (screen ? 0 : marginTop) + shakeY;
	}

	/**
	 * Draws a frame of the bank, blended through the actor's channel settings.
	 */
	static void paintFrame(boolean screen, int frame, int x, int y) {
		setViewClip(screen);
		frames.drawFrame(page, frame, originX(screen) + x, originY(screen) + y, true);
	}

	/**
	 * Draws a frame of the bank as it is, without blending.
	 */
	static void paintSprite(boolean screen, int frame, int x, int y) {
		setViewClip(screen);
		frames.drawFrame(page, frame, originX(screen) + x, originY(screen) + y, false);
	}

	static void paintImage(boolean screen, int slot, int x, int y) {
		setViewClip(screen);
		sprites[slot].draw(page, originX(screen) + x, originY(screen) + y);
	}

	/**
	 * Box types: 6 filled, 7 outline, 12 sets the clip box (boxLeft..boxBottom) that later boxes
	 * stay inside, 13 filled and blended through the channel settings, 14 outline between two
	 * corners (w, h are the right and bottom edge), 15 a line from x, y by w, h; others draw nothing.
	 */
	static void paintBox(boolean screen, int type, int x, int y, int w, int h) {
		setViewClip(screen);
		x += originX(screen);
		y += originY(screen);
		if (type == 12) {
			boxLeft = x;
			boxTop = y;
			boxRight = x + w;
			boxBottom = y + h;
			return;
		}
		if (boxRight > boxLeft || boxBottom > boxTop) {
			int left = Math.max(page.clipX, boxLeft), top = Math.max(page.clipY, boxTop);
			page.setClip(left, top, Math.min(page.clipX2, boxRight) - left, Math.min(page.clipY2, boxBottom) - top);
		}
		int color = 0xff000000 | colorR << 16 | colorG << 8 | colorB;
		switch (type) {
		case 6:
			page.fill(x, y, w, h, color, false);
			break;
		case 13:
			page.fill(x, y, w, h, color, Transition.transparentBlend);
			break;
		case 14:
			w += originX(screen) - x;
			h += originY(screen) - y;
			// fall through: an outline of the corners' box
		case 7:
			page.fill(x, y, w, 1, color, false);
			page.fill(x, y + h - 1, w, 1, color, false);
			page.fill(x, y, 1, h, color, false);
			page.fill(x + w - 1, y, 1, h, color, false);
			break;
		case 15: {
			int steps = Math.max(Math.abs(w), Math.abs(h));
			for (int step = 0; step <= steps; step++)
				page.fill(x + (steps == 0 ? 0 : w * step / steps), y + (steps == 0 ? 0 : h * step / steps), 1, 1, color, false);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Types 3 and 4 draw the text of string slot, 5 the number param; aligned at x, y (0 left or
	 * top, 1 centre, 2 right or bottom), a line for each '|'. For type 4, param (when 0 or more) is the number of
	 * characters drawn; 5 draws param with (packed & 15) digits at least, zero-padded.
	 */
	static void paintEffect(boolean screen, int type, int x, int y, int alignX, int alignY, int slot, int param) {
		if (currentFont == null)
			return;
		char[] text;
		int start = 0;
		int length;
		if (type == 5) {
			StringBuffer digits = new StringBuffer(Integer.toString(param));
			while (digits.length() < (slot & 15))
				digits.insert(param < 0 ? 1 : 0, '0');
			text = digits.toString().toCharArray();
			length = text.length;
		} else {
			text = stringChars;
			start = stringOffsets[slot];
			length = stringLength(slot);
			if (type == 4 && param >= 0 && param < length)
				length = param;
		}
		int lines = 1;
		for (int i = start; i < start + length - 1; i++)
			if (text[i] == '|')
				lines++;
		int height = lines * currentFont.lineHeight;
		y -= alignY == 1 ? height >> 1 : alignY == 2 ? height : 0;
		setViewClip(screen);
		// Each '|' ends a line; each line is aligned by its own width.
		for (int from = start, end = start + length; from < end; y += currentFont.lineHeight) {
			int to = from;
			while (to < end && text[to] != '|')
				to++;
			if (to > from) {
				int width = lineWidth(text, from, to - from);
				currentFont.drawString(page, text, from, to - from,
						originX(screen) + x - (alignX == 1 ? width >> 1 : alignX == 2 ? width : 0), originY(screen) + y, false);
			}
			from = to + 1;
		}
	}

	/**
	 * Sets one colour channel's blend for the actor drawing now (see Transition): source percent
	 * of the drawn colour and dest percent of the page's.
	 */
	static void setChannelBlend(int source, int dest, int channel) {
		Transition.setChannel(channel, source, dest);
	}

	static void setAllChannelBlends(int source, int dest) {
		Transition.start(source, dest);
	}

	// ---- effects

	/**
	 * Frames into the fade (0..8) and the effect.
	 */
	static int fadeLevel, effectFrame, effectTime;

	/**
	 * The effect's image: a strip of effectCount frames side by side.
	 */
	static Sprite effectImage;

	/**
	 * Rumble (187/2): the phone vibrates for rumbleDuration frames, and the page shakes as long:
	 * shakeX, shakeY swap between +rumbleStrength and -rumbleStrength every rumbleSpeed frames.
	 */
	private static void rumble() {
		if (rumbleActive && shakeTime == 0) {
			shakeTime = Math.max(1, rumbleDuration);
			shakePower = rumbleStrength;
			CGame.display.vibrate(shakeTime * CGame.FRAME_TIME);
		}
		if (shakeTime > 0) {
			int phase = (shakeTime-- / Math.max(1, rumbleSpeed)) & 1;
			shakeX = shakeY = phase == 0 ? shakePower : -shakePower;
			if (shakeTime == 0) {
				shakeX = shakeY = shakePower = 0;
				rumbleActive = false;
			}
		}
	}

	/**
	 * Over the finished page: the overlay, a box in colorR/G/B (63/158 gives it in tiles); the
	 * effect (187/1), frame by frame from the image named effectName, centred at effectX, effectY,
	 * a new frame every effectSpeed frames, again from the start if effectLoop, until 187/0; the
	 * fade (63/160), which mixes the page with fadeR/G/B an eighth more each frame and then stays.
	 */
	private static void paintEffects(Surface shown) {
		shown.setClip(0, 0, screenWidth, screenHeight);
		if (overlayEnabled) {
			int scaleX = overlayScaled ? mapTileWidth : 1, scaleY = overlayScaled ? mapTileHeight : 1;
			shown.fill(overlayX * scaleX, overlayY * scaleY, overlayWidth * scaleX, overlayHeight * scaleY,
					0xff000000 | colorR << 16 | colorG << 8 | colorB, false);
		}
		if (stopEffects) {
			effectActive = stopEffects = false;
			effectImage = null;
		}
		if (effectActive) {
			if (effectImage == null) {
				effectImage = Sprite.load("/" + effectName);
				effectFrame = effectTime = 0;
			}
			int count = Math.max(1, effectCount);
			if (effectImage != null && effectImage.width > 0) {
				int width = effectImage.width / count;
				shown.setClip(effectX - width / 2, effectY - effectImage.height / 2, width, effectImage.height);
				effectImage.draw(shown, effectX - width / 2 - effectFrame * width, effectY - effectImage.height / 2);
				shown.setClip(0, 0, screenWidth, screenHeight);
			}
			if (++effectTime >= Math.max(1, effectSpeed)) {
				effectTime = 0;
				if (++effectFrame >= count) {
					effectFrame = 0;
					if (!effectLoop) {
						effectActive = false;
						effectImage = null;
					}
				}
			}
		}
		if (fadeActive) {
			if (fadeLevel < 8)
				fadeLevel++;
			for (int i = 0; i < shown.pixels.length; i++) {
				int p = shown.pixels[i];
				shown.pixels[i] = 0xff000000 | mix(p >> 16 & 0xff, fadeR) << 16 | mix(p >> 8 & 0xff, fadeG) << 8
						| mix(p & 0xff, fadeB);
			}
		}
	}

	private static int mix(int from, int to) {
		return from + (to - from) * fadeLevel / 8;
	}

	// ---- text

	/**
	 * Fonts: resource "/fonts", u16 count then one u16 Font resource index each (glyph base
	 * frame, bit 15 for fixed metrics); made each time the frame bank loads.
	 */
	static void loadFonts() {
		try {
			byte[] data = readResource("/fonts");
			if (data == null)
				return;
			fonts = new Font[(data[0] & 0xff) << 8 | data[1] & 0xff];
			for (int i = 0; i < fonts.length; i++)
				fonts[i] = new Font(frames, (data[2 + 2 * i] & 0xff) << 8 | data[3 + 2 * i] & 0xff);
			selectFont(-1);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Font id, or textFont when id is below 0.
	 */
	static void selectFont(int id) {
		if (id < 0)
			id = textFont;
		currentFont = id < fonts.length ? fonts[id] : null;
		charSpacingA = currentFont == null ? 0 : currentFont.spacing;
	}

	private static int lineWidth(char[] text, int start, int length) {
		int width = 0;
		for (int i = start; i < start + length && text[i] != 0; i++)
			width += currentFont.charWidth(text[i]);
		return width;
	}

	static int textWidth(int slot) {
		return measureText(slot, textFont) & 0xffff;
	}

	static int textHeight(int slot) {
		return measureText(slot, textFont) >>> 16;
	}

	/**
	 * Size of a slot's text in font: width in the low 16 bits, height in the high 16. Each '|'
	 * starts a new line. The width of text in textFont is kept in stringLayoutCache.
	 */
	static int measureText(int slot, int font) {
		if (font < 0 || font >= fonts.length)
			return 0;
		if (font == textFont && stringLayoutCache[slot] != -1)
			return stringLayoutCache[slot];
		Font f = fonts[font];
		int width = 0, lineWidth = 0, lines = 1;
		for (int i = stringOffsets[slot], end = i + stringLength(slot); i < end; i++) {
			if (stringChars[i] == '|') {
				if (i + 1 < end)
					lines++;
				lineWidth = 0;
			} else
				width = Math.max(width, lineWidth += f.charWidth(stringChars[i]));
		}
		int size = lines * f.lineHeight << 16 | width;
		if (font == textFont)
			stringLayoutCache[slot] = size;
		return size;
	}

	/**
	 * Breaks the text of source into lines of at most width pixels in font, at spaces, and puts
	 * it into target with '|' at each break. Returns the number of lines.
	 */
	static int layoutText(int font, int target, int source, int width) {
		Font f = fonts[font];
		String text = getString(source);
		StringBuffer out = new StringBuffer();
		int lines = 1, lineWidth = 0, wordStart = 0;
		for (int i = 0; i <= text.length(); i++) {
			if (i == text.length() || text.charAt(i) == ' ') {
				String word = text.substring(wordStart, i);
				int wordWidth = 0;
				for (int k = 0; k < word.length(); k++)
					wordWidth += f.charWidth(word.charAt(k));
				int space = f.charWidth(' ');
				if (lineWidth > 0 && lineWidth + space + wordWidth > width) {
					out.append('|');
					lines++;
					lineWidth = 0;
				} else if (lineWidth > 0 || out.length() > 0) {
					out.append(' ');
					lineWidth += space;
				}
				out.append(word);
				lineWidth += wordWidth;
				wordStart = i + 1;
			}
		}
		setString(target, out.toString());
		return lines;
	}

	/**
	 * Marks every slot's measured size stale after a font change.
	 */
	static void refreshText() {
		for (int i = 0; i < stringLayoutCache.length; i++)
			stringLayoutCache[i] = -1;
		textDirty = true;
	}

	/**
	 * Sets the style of the screen texts; "text" is the plain one.
	 */
	static void applyStyle(String style) {
		styleName = style;
		textDirty = true;
	}

	// ---- map and camera

	/**
	 * Map block in script memory at pendingMapOffset: u8 columns, u8 rows (the full map), then
	 * columns * rows cells, one unsigned byte each, row by row. Sub-opcodes 226 and 227 load the
	 * first pendingMapSize rows, 228 the first pendingMapSize columns. The loaded cells are the
	 * values of both tile tables; the solid threshold is the first byte of "/tiles", unsigned.
	 */
	static void loadMap() {
		int offset = pendingMapOffset;
		fullCols = script[offset] & 0xff;
		fullRows = script[offset + 1] & 0xff;
		if (mapLoadState == 2) {
			tileCols = Math.min(pendingMapSize, fullCols);
			tileRows = fullRows;
		} else {
			tileCols = fullCols;
			tileRows = Math.min(pendingMapSize, fullRows);
		}
		tileCount = tileCols * tileRows;
		tileValuesA = new int[tileCount];
		for (int row = 0; row < tileRows; row++)
			for (int col = 0; col < tileCols; col++)
				tileValuesA[row * tileCols + col] = script[offset + 2 + row * fullCols + col] & 0xff;
		tileValuesB = new int[tileCount];
		System.arraycopy(tileValuesA, 0, tileValuesB, 0, tileCount);
		tileFlagsA = new byte[tileCount];
		tileFlagsB = new byte[tileCount];
		mapPixelWidth = tileCols * mapTileWidth;
		mapPixelHeight = tileRows * mapTileHeight;
		cameraMaxX = (mapPixelWidth << 7) - cameraMinX;
		cameraMaxY = (mapPixelHeight << 7) - cameraMinY;
		try {
			byte[] tiles = readResource("/tiles");
			if (tiles != null)
				solidThreshold = tiles[0] & 0xff;
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
		tileValues = toggleTable ? tileValuesB : tileValuesA;
		mapCached = false;
	}

	/**
	 * Sizes the map buffer to the view (bufferWidth, bufferHeight from setViewport).
	 */
	static void resizeView() {
		if (bufferWidth > 0 && bufferHeight > 0)
			mapBuffer = new Surface(bufferWidth, bufferHeight);
		mapCached = false;
	}

	/**
	 * Draws the map cells around the camera into the map buffer; each cell draws the frame of its
	 * value in tileValues.
	 */
	static void redrawMap() {
		if (tileValues == null || mapBuffer == null || frames == null)
			return;
		mapBufferCol = cameraX / mapTileWidth;
		mapBufferRow = cameraY / mapTileHeight;
		mapBuffer.fill(0, 0, bufferWidth, bufferHeight, 0xff000000, false);
		for (int row = 0; row < bufferRows; row++)
			for (int col = 0; col < bufferCols; col++)
				drawCell(mapBufferCol + col, mapBufferRow + row);
		mapCached = true;
	}

	private static void drawCell(int column, int row) {
		int x = (column - mapBufferCol) * mapTileWidth;
		int y = (row - mapBufferRow) * mapTileHeight;
		mapBuffer.fill(x, y, mapTileWidth, mapTileHeight, 0xff000000, false);
		if (column >= 0 && row >= 0 && column < tileCols && row < tileRows)
			frames.drawFrame(mapBuffer, tileValues[row * tileCols + column], x, y, false);
	}

	/**
	 * Redraws the map cell under world pixel x, y.
	 */
	static void refreshAt(int x, int y) {
		if (mapCached)
			drawCell(x / mapTileWidth, y / mapTileHeight);
	}

	/**
	 * Moves the camera centre toward the target, at most scrollSpeed pixels a frame on each axis
	 * (0: at once), inside the camera limits; cameraX, cameraY is the view's top left.
	 */
	static void updateCamera() {
		targetFixedX = Math.max(cameraMinX, Math.min(cameraMaxX, targetFixedX));
		targetFixedY = Math.max(cameraMinY, Math.min(cameraMaxY, targetFixedY));
		int step = scrollSpeed << 7;
		cameraSpeedX = step <= 0 ? targetFixedX - cameraFixedX
				: Math.max(-step, Math.min(step, targetFixedX - cameraFixedX));
		cameraSpeedY = step <= 0 ? targetFixedY - cameraFixedY
				: Math.max(-step, Math.min(step, targetFixedY - cameraFixedY));
		cameraFixedX += cameraSpeedX;
		cameraFixedY += cameraSpeedY;
		cameraX = Math.max(0, cameraFixedX - halfViewFixedX >> 7);
		cameraY = Math.max(0, cameraFixedY - halfViewFixedY >> 7);
	}

	// ---- input

	/**
	 * Clears the key events of indices from..to, so that each is seen for one frame.
	 */
	static void flushInput(int from, int to) {
		for (int i = from; i <= to; i++)
			GameUtil.eventFlags[i] = 0;
	}
}
