import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's canvas: shows the finished page and the screen texts, and turns key events into the
 * key state the scripts read.
 * 
 * Key indices: a key's game action (UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8, GAME_A..GAME_D 9..12);
 * keys without one: digits 0..9 are 16..25, '*' 26, '#' 27, left soft key 28, right soft key 29.
 */
final class GameUtil extends Canvas {

	static int frameCount;

	static long startTime;

	/**
	 * Key release events, read by opcodes 46 and 63/55: the frame after the release, 0 from a
	 * press on.
	 */
	static int[] releaseFrames = new int[32];

	/**
	 * 1 from a key press until the script consumes it or the frame ends.
	 */
	static int[] eventFlags = new int[32];

	/**
	 * 1 while the key is held, 0 when not.
	 */
	static int[] keyStates = new int[32];

	/**
	 * Bit i set while key index i is held.
	 */
	static int heldKeys;

	static int lastKeyCode, lastGameAction;

	static SoundPlayer2 sound;

	static boolean paused;

	/**
	 * Input mode 1 makes a repeated key (held down) raise its event again; 0 does not.
	 */
	static int inputMode;

	/**
	 * Script address of a handler that the frame loop starts as a new actor, or -1.
	 */
	static int pendingHandler = -1;

	private Surface shown;

	GameUtil() {
		setFullScreenMode(true);
	}

	/**
	 * Shows a finished page now.
	 */
	final void show(Surface page) {
		shown = page;
		repaint();
		serviceRepaints();
	}

	protected void paint(Graphics g) {
		if (shown != null)
			g.drawRGB(shown.pixels, 0, shown.scanLength, 0, 0, shown.scanLength, shown.height, false);
		paintTexts(g);
	}

	/**
	 * Screen texts in the phone's font, white: the caption at the top left, the info text at the
	 * top right, the message in a box at the centre, the menu (items split at '|') below it, the
	 * footer at the bottom centre, and the soft key texts ("left|right") in the bottom corners.
	 */
	private void paintTexts(Graphics g) {
		int w = getWidth(), h = getHeight();
		javax.microedition.lcdui.Font font = g.getFont();
		int line = font.getHeight();
		g.setColor(0xffffff);
		if (GameEngine.captionText != null)
			g.drawString(GameEngine.captionText, 0, 0, Graphics.TOP | Graphics.LEFT);
		if (GameEngine.infoText != null)
			g.drawString(GameEngine.infoText, w, 0, Graphics.TOP | Graphics.RIGHT);
		if (GameEngine.footerText != null)
			g.drawString(GameEngine.footerText, w / 2, h - line, Graphics.BOTTOM | Graphics.HCENTER);
		if (GameEngine.softKeyText != null) {
			String[] keys = split(GameEngine.softKeyText);
			g.drawString(keys[0], 0, h, Graphics.BOTTOM | Graphics.LEFT);
			if (keys.length > 1)
				g.drawString(keys[1], w, h, Graphics.BOTTOM | Graphics.RIGHT);
		}
		if (GameEngine.textDirty) {
			GameEngine.menuItems = GameEngine.menuVisible ? split(GameEngine.menuText) : null;
			GameEngine.textDirty = false;
		}
		int y = h / 3;
		if (GameEngine.messageText != null) {
			int width = font.stringWidth(GameEngine.messageText) + 4;
			g.setColor(0x000080);
			g.fillRect((w - width) / 2, y, width, line + 2);
			g.setColor(0xffffff);
			g.drawRect((w - width) / 2, y, width, line + 2);
			g.drawString(GameEngine.messageText, w / 2, y + 1, Graphics.TOP | Graphics.HCENTER);
			y += line + 4;
		}
		for (int i = 0; GameEngine.menuItems != null && i < GameEngine.menuItems.length; i++, y += line)
			g.drawString(GameEngine.menuItems[i], w / 2, y, Graphics.TOP | Graphics.HCENTER);
	}

	private static String[] split(String text) {
		java.util.Vector parts = new java.util.Vector();
		int start = 0;
		for (int bar; (bar = text.indexOf('|', start)) >= 0; start = bar + 1)
			parts.addElement(text.substring(start, bar));
		parts.addElement(text.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/**
	 * Key index of a key code (see the class comment), or -1.
	 */
	final int keyIndex(int keyCode) {
		int action = 0;
		try {
			action = getGameAction(keyCode);
		} catch (Exception e) {
		}
		if (action != 0)
			return action;
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
			return 16 + keyCode - KEY_NUM0;
		switch (keyCode) {
		case KEY_STAR:
			return 26;
		case KEY_POUND:
			return 27;
		case -6:
			return 28;
		case -7:
			return 29;
		default:
			return -1;
		}
	}

	protected void keyPressed(int keyCode) {
		int index = keyIndex(keyCode);
		lastKeyCode = keyCode;
		lastGameAction = index > 0 && index <= 12 ? index : 0;
		if (index < 0)
			return;
		keyStates[index] = 1;
		eventFlags[index] = 1;
		releaseFrames[index] = 0;
		heldKeys |= 1 << index;
		if (index == 28 && GameEngine.primaryHandlerOffset >= 0)
			pendingHandler = GameEngine.primaryHandlerOffset;
		else if (index == 29 && GameEngine.secondaryHandlerOffset >= 0)
			pendingHandler = GameEngine.secondaryHandlerOffset;
	}

	protected void keyRepeated(int keyCode) {
		int index = keyIndex(keyCode);
		if (inputMode == 1 && index >= 0)
			eventFlags[index] = 1;
	}

	protected void keyReleased(int keyCode) {
		int index = keyIndex(keyCode);
		if (index < 0)
			return;
		keyStates[index] = 0;
		releaseFrames[index] = frameCount + 1;
		heldKeys &= ~(1 << index);
	}

	protected void showNotify() {
		setPaused(false);
	}

	protected void hideNotify() {
		setPaused(true);
	}

	/**
	 * While paused the frame loop does not run the scripts. Leaving a pause starts the main
	 * handler, when the script set one.
	 */
	static void setPaused(boolean pause) {
		if (paused && !pause && GameEngine.mainHandlerOffset >= 0)
			pendingHandler = GameEngine.mainHandlerOffset;
		paused = pause;
	}

	static void setInputMode(int mode) {
		inputMode = mode;
	}

	/**
	 * Forgets every key state and event (the script's reset, 63/24).
	 */
	final void reset() {
		for (int i = 0; i < 32; i++)
			keyStates[i] = eventFlags[i] = releaseFrames[i] = 0;
		heldKeys = 0;
		lastKeyCode = lastGameAction = 0;
	}
}
