import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * The SoundPlayer2 class plays sound files.
 * 
 */
public final class SoundPlayer2 implements PlayerListener {

	/**
	 * Default looping count.
	 */
	private static int loopCount;

	private static int flags;

	private static boolean loading = false;

	private Player[] players;

	private static Player currentPlayer;

	private static int[] soundMap;

	private static int[] soundTypes;

	private static int soundCount;

	private static int soundTotal;

	private static String mimeType = "0";

	/**
	 * Currently playing sound index.
	 */
	private static int currentIndex = -1;

	/**
	 * 先加载的音频文件索引。
	 */
	private int prefetchedIndex = -1;

	/**
	 * Global volume (0..100).
	 */
	static int volume = 100;

	/**
	 * True between a play request and the player's STARTED event.
	 */
	private static boolean playing = false;

	/**
	 * Initializes SoundPlayer to start playing sounds.<br>
	 * 
	 * Loads the sound map and preloads all players unless in streaming mode.
	 */
	public SoundPlayer2() {
		try {
			InputStream is;
			int i, j;

			// s.map format:
			// [map size][map][file count][type of each file]

			is = GameEngine.openResource("/s.map");

			// load the map file (sound->file)
			soundCount = is.read();
			soundMap = new int[soundCount];

			// fill maps with map data
			for (i = 0; i < soundCount; i++)
				soundMap[i] = is.read();

			// load the map file (file->type)
			soundTotal = is.read();
			soundTypes = new int[soundTotal];

			// fill maps with map data
			for (j = 0; j < soundTotal; j++) {
				soundTypes[j] = is.read();
			}

			// close map file
			is.close();
		} catch (Exception e) {
			return;
		}

		// WAV, MP3 and AMR files turn on streaming mode (0x80) and clear 0x08. Streamed sounds are
		// opened on each play instead of being preloaded.
		for (int i = 0; i < soundTotal; i++)
			if (soundTypes[i] == 7 || soundTypes[i] == 8 || soundTypes[i] == 9) {
				flags |= 0x80;
				flags &= ~0x08;
				break;
			}

		if ((flags & 0x80) == 0) {
			// preload all sounds if not in streaming mode
			players = new Player[soundTotal];
			InputStream is;
			System.err.println("preload all sounds");
			for (int j = 0; j < soundTotal; j++) {
				selectMimeType(j);
				try {
					is = GameEngine.openResource("/" + Integer.toString(j));
					players[j] = Manager.createPlayer(is, mimeType);
					players[j].realize();
					players[j].addPlayerListener(CGame.listener);

					if ((flags & 2) != 0)
						players[j].prefetch();
				} catch (Exception e) {
					continue;
				}
			}
			System.err.println("preload all sounds done");
		}

		// set sound defaults
		loopCount = GameEngine.loopDefault;
		volume = 100;
		// Volume stays within 0..100, the range VolumeControl.setLevel takes.
		if (volume > 100)
			volume = 100;
		else if (volume < 0)
			volume = 0;
	}

	private static void selectMimeType(int j) {
        // Unknown types keep the previous MIME type.
        switch (soundTypes[j]) {
        case 3: mimeType = "audio/x-tone";break;
        case 6: mimeType = "audio/midi"; break;
        case 7: mimeType = "audio/x-wav"; break;
        case 8: mimeType = "audio/mpeg"; break;
        case 9: mimeType = "audio/amr"; break;
        }
	}

	/**
	 * PlayerListener callback.
	 */
	public final void playerUpdate(Player player, String event, Object eventData) {

		if (event == PlayerListener.END_OF_MEDIA) {

			// if the sound has started and it has only
			// played once, then return.
			if (!playing && loopCount == 1)
				return;

		}
		else if (event == PlayerListener.STARTED) {
			// STARTED clears the playing flag that play set before starting.
			playing = false;
		}
		return;
	}

	/**
	 * Plays the sound file given.
	 * 
	 * @param soundIndex Index of the sound file to play. (specified by get().)
	 */
	public final void play(int soundIndex) {
		// do not play if no sounds located
		if (soundTotal == 0 || soundIndex >= soundCount || loading)
			return;

		// a negative index stops the current sound.
		if (soundIndex < 0) {
			if (currentIndex >= 0) {
				stopCurrent();
			}
			return;
		}

		int soundNum = soundMap[soundIndex];

		if (soundNum < 0 || soundNum >= soundTotal
				|| ((flags & 0x80) == 0 && (players == null || players[soundNum] == null)))
			return;

		if (currentPlayer != null) {

			// stop active sound, if any

			stopPlayer(currentPlayer);
			// In streaming mode the player is closed only when a different sound is requested, so
			// repeating a sound reuses the open player.
			if ((flags & 0x80) != 0) {
				try {
					if (soundNum != currentIndex) {
						currentPlayer.close();
						currentPlayer = null;
						currentIndex = -1;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (flags >= 32) {
				stopCurrent();
				// deallocate player if our prefetched
				// file is not this file
				if ((flags & 0x20) != 0 && prefetchedIndex != soundNum)
					try {
						if (currentPlayer != null)
							currentPlayer.deallocate();
						currentIndex = -1;
					} catch (Exception e) {
					}
			}
		}

		playing = true;

		// Flag 0x04 starts the sound on a PlayThread. loading blocks further play calls until
		// playIndex clears it, which happens even after an exception.
		if ((flags & 4) != 0) {
			loading = true;

			PlayThread thread = new PlayThread(soundNum, this);
			thread.start();
		} else
			playIndex(soundNum);

	}

	/**
	 * Starts playing the given sound index immediately.
	 * 
	 * @param soundNum Index of the actual sound (not index in the map).
	 */
	public final void playIndex(int soundNum) {
		try {
			// streaming mode: open the media stream
			if ((flags & 0x80) != 0) {

				stopPlayer(currentPlayer);

				// open a new player unless this sound is already loaded
				if (soundNum != currentIndex) {
					try {
						if (currentPlayer != null) {
							currentPlayer.close();
							currentPlayer.deallocate();
							currentPlayer = null;
						}
					} catch (Exception e) {
					}
					selectMimeType(soundNum);
					InputStream is = GameEngine.openResource("/" + Integer.toString(soundNum));

					if ((currentPlayer = Manager.createPlayer(is, mimeType)) == null)
						return;
					currentPlayer.realize();
				}
			} else
				// set up player from preloaded players
				currentPlayer = players[soundNum];

			// error...
			if (currentPlayer == null)
				return;

			currentPlayer.addPlayerListener(CGame.listener);
			currentPlayer.addPlayerListener(this);

			// prefetch once per sound
			if ((flags & 0x10) != 0 && prefetchedIndex != soundNum) {
				currentPlayer.prefetch();
				prefetchedIndex = soundNum;
			}

			VolumeControl vc = (VolumeControl) currentPlayer.getControl("VolumeControl");
			if (vc != null)
				vc.setLevel(volume);

			// -1 from the engine means loop without end, approximated by 50000 loops.
			if (loopCount == -1)
				loopCount = 50000;

			currentPlayer.setLoopCount(loopCount);

			// A failed rewind is ignored so the clip still starts.
			try {
				// rewind to start
				currentPlayer.setMediaTime(0);
			} catch (Exception e) {
			}

			// play clip
			currentPlayer.start();

			// save the current index
			currentIndex = soundNum;

		} catch (Exception e) {
			e.printStackTrace();
		}

		loading = false;
	}

	/**
	 * Stops the playing sound.
	 */
	private void stopCurrent() {

		try {
			stopPlayer(currentPlayer);

			// clear currently playing sound index - it is playing not
			// more than one sound at a time
			currentIndex = -1;
		} catch (Exception e) {
		}

	}

	/**
	 * Any exception from stop or rewind is dropped. The rewind makes the next start begin at the
	 * beginning.
	 */
	private static void stopPlayer(Player player) {
		try {
			if (player != null) {
				player.stop();
				player.setMediaTime(0L);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Stops all sounds.
	 */
	public final void stopAll() {
		// stop player
		stopPlayer(currentPlayer);
		if (players == null)
			return;

		// stop all preloaded players
		for (int i = 0; i < soundTotal; i++) {
			stopPlayer(players[i]);

		}
	}

	/**
	 * Sets the global looping count.
	 * 
	 * @param loopCount Number of times to loop.
	 */
	public static void setLoopCount(int loopCount) {
		SoundPlayer2.loopCount = loopCount;
	}

	/**
	 * 获取标志字段的值。
	 * 
	 * @return 标志的值
	 */
	public static int getFlags() {
		return flags;
	}

	/**
	 * 设置标志字段的值。
	 * 
	 * @param value 新值
	 */
	public static void setFlags(int value) {
		flags = value;
	}

	/**
	 * Closes all players.
	 */
	public final void release() {
		try {
			if (currentPlayer != null) {
				currentPlayer.close();
				currentPlayer = null;
			}
		} catch (Exception e) {
		}

		if (players == null)
			return;
		try {
			for (int i = 0; i < players.length; i++) {
				if (players[i] != null) {
					players[i].close();
					players[i] = null;
				}
			}
		} catch (Exception e) {

		}
	}

}
