import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone launches: it starts the game and runs the frame loop.
 */
public final class CGame extends MIDlet implements Runnable, PlayerListener {

	/**
	 * Time of one frame, in milliseconds.
	 */
	static final int FRAME_TIME = 50;

	static MIDlet midlet;

	static Display display;

	static GameUtil canvas;

	static boolean running;

	/**
	 * Added to every player; hears their events.
	 */
	static PlayerListener listener;

	/**
	 * The music player (opcode 198), made at the start, and again when first needed after a reset.
	 */
	static SoundPlayer2 player;

	static boolean soundEnabled = true;

	private Thread loop;

	protected void startApp() {
		if (loop != null) {
			GameUtil.setPaused(false);
			return;
		}
		midlet = this;
		listener = this;
		display = Display.getDisplay(this);
		canvas = new GameUtil();
		display.setCurrent(canvas);
		try {
			GameEngine.startGame(canvas.getWidth(), canvas.getHeight());
		} catch (Exception e) {
			e.printStackTrace();
			notifyDestroyed();
			return;
		}
		running = true;
		loop = new Thread(this);
		loop.start();
	}

	/**
	 * The frame loop: one ScriptActor.updateAll a frame while not paused, until running is false
	 * (or another CGame has started).
	 */
	public void run() {
		while (running && midlet == this) {
			long start = System.currentTimeMillis();
			if (!GameUtil.paused) {
				if (GameUtil.pendingHandler >= 0) {
					ScriptActor.startHandler(GameUtil.pendingHandler);
					GameUtil.pendingHandler = -1;
				}
				ScriptActor.updateAll();
			}
			try {
				Thread.sleep(Math.max(1, FRAME_TIME - (System.currentTimeMillis() - start)));
			} catch (InterruptedException e) {
			}
		}
		if (midlet == this) {
			destroyApp(true);
			notifyDestroyed();
		}
	}

	static void createPlayer() {
		player = new SoundPlayer2();
	}

	protected void pauseApp() {
		GameUtil.setPaused(true);
	}

	protected void destroyApp(boolean unconditional) {
		running = false;
		if (GameUtil.sound != null)
			GameUtil.sound.release();
		if (player != null)
			player.release();
		DataStore.closeAll();
	}

	/**
	 * Player events: a player that failed or lost its device is closed.
	 */
	public void playerUpdate(Player p, String event, Object data) {
		if (event == PlayerListener.ERROR || event == PlayerListener.DEVICE_UNAVAILABLE)
			p.close();
	}
}
