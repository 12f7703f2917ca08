/**
 * Starts one sound on its own thread, so that a slow player does not hold up the frame.
 */
final class PlayThread extends Thread {

	private final int soundNum;

	private final SoundPlayer2 player;

	PlayThread(int soundNum, SoundPlayer2 player) {
		this.soundNum = soundNum;
		this.player = player;
	}

	public void run() {
		player.playIndex(soundNum);
	}
}
