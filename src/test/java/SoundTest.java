/*
 * Checks that script opcodes play sound effects and music. Each test builds a level 0 script,
 * stores an "s.map" table and numbered WAV or MIDI files with Game.put, and runs some frames. It
 * then compares the open, loop, start and stop events that AudioDevice records, or the state of a
 * player reached by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.media.Player;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.After;
import org.junit.Test;

/**
 * Sound effects and music through SoundPlayer2 and MicroEmulator's players, on the audio device
 * stand-in (AudioDevice): each file is told by its sample rate.
 */
public class SoundTest {

	@After
	public void stop() {
		CGame.running = false;
		// The event list is static and shared, so clearing it keeps one test's record out of the
		// next test's expected string.
		AudioDevice.events.clear();
	}

	/**
	 * Writes 800 zero bytes as 8-bit signed mono little-endian samples, so a clip lasts 800 / rate
	 * seconds, for example 0.1 s at 8000 Hz.
	 */
	static byte[] wav(float rate) throws Exception {
		byte[] samples = new byte[800];
		AudioFormat format = new AudioFormat(rate, 8, 1, true, false);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(samples), format, samples.length), AudioFileFormat.Type.WAVE, out);
		return out.toByteArray();
	}

	/**
	 * Reads a private static field of SoundPlayer2; get(null) only works because the field is
	 * static.
	 */
	static Object field(String name) throws Exception {
		java.lang.reflect.Field field = SoundPlayer2.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	@Test
	public void soundNumberPlaysItsMappedFile() throws Exception {
		Game.level0(0x3f, 107, 40, 0, // volume 40
				0x3f, 104, 0, 0x11, // sound 0
				0x11, 0x11, 0x3f, 104, 1, // sound 1
				0x16, 0x11, 0x0d);
		// The assertion below shows the mapping: sound 0 plays file "1" and sound 1 plays file
		// "0".
		Game.put("s.map", Game.bytes(2, 1, 0, 2, 7, 7));
		Game.put("0", wav(8000));
		Game.put("1", wav(11025));
		Game.run(5);
		assertEquals(40, SoundPlayer2.volume);
		// The stop before the second open shows that starting a new effect stops the one still
		// playing.
		assertEquals("sound 0 is file 1, then sound 1 file 0", "[open 11025, loop 1, start, stop, open 8000, loop 1, start]",
				AudioDevice.events.toString());
	}

	@Test
	public void musicLoopsWhenAsked() throws Exception {
		Game.level0(0x3f, 198, 0, 0, 0x11, // music: sound 0 plays once
				0x3f, 198, 3, 5, 0x3f, 198, 0, 0, 0x11, // loop, then play
				0x3f, 198, 4, 0, // music off
				0x3f, 198, 0, 0, // no music while off
				0x16, 0x11, 0x0d);
		Game.put("s.map", Game.bytes(1, 0, 1, 7));
		Game.put("0", wav(8000));
		Game.run(4);
		assertEquals(5, GameEngine.musicVolume);
		// The file is opened once and its player reused; looping asks for 50000 loops, and the
		// last play, issued after music off, adds no events while soundEnabled turns false.
		assertEquals("once, then without end", "[open 8000, loop 1, start, stop, stop, loop 50000, start, stop]",
				AudioDevice.events.toString());
		assertFalse(CGame.soundEnabled);
		assertTrue(CGame.running);
	}

	@Test
	public void effectAfterMusicOpensItsOwnFile() throws Exception {
		Game.level0(0x3f, 104, 0, 0x11, 0x3f, 198, 0, 1, 0x11, 0x3f, 104, 0, // effect 0, music 1, effect 0
				0x16, 0x11, 0x0d);
		Game.put("s.map", Game.bytes(2, 0, 1, 2, 7, 7));
		Game.put("0", wav(8000));
		Game.put("1", wav(11025));
		Game.run(4);
		// The final effect opens file "0" again rather than reusing the music's player for file
		// "1".
		assertEquals("[open 8000, loop 1, start, stop, open 11025, loop 1, start, stop, open 8000, loop 1, start]",
				AudioDevice.events.toString());
	}

	@Test
	public void volumeAndLoopBeforeTheFirstMusic() throws Exception {
		Game.level0(0x3f, 107, 40, 0, 0x3f, 198, 3, 5, 0x3f, 198, 0, 0, 0x16, 0x11, 0x0d);
		Game.put("s.map", Game.bytes(1, 0, 1, 7));
		Game.put("0", wav(8000));
		Game.run(2);
		assertEquals(40, SoundPlayer2.volume);
		// Volume and loop count given before any player exists still take effect: the first open
		// is already followed by loop 50000.
		assertEquals("[open 8000, loop 50000, start]", AudioDevice.events.toString());
	}

	/**
	 * Builds a type 0 file with one track at 24 ticks per quarter: note 60 at velocity 90, on at
	 * tick 0 and off at tick 24.
	 */
	static byte[] midi() throws Exception {
		javax.sound.midi.Sequence sequence = new javax.sound.midi.Sequence(javax.sound.midi.Sequence.PPQ, 24);
		javax.sound.midi.Track track = sequence.createTrack();
		track.add(new javax.sound.midi.MidiEvent(new javax.sound.midi.ShortMessage(javax.sound.midi.ShortMessage.NOTE_ON, 0, 60, 90), 0));
		track.add(new javax.sound.midi.MidiEvent(new javax.sound.midi.ShortMessage(javax.sound.midi.ShortMessage.NOTE_OFF, 0, 60, 0), 24));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		javax.sound.midi.MidiSystem.write(sequence, 0, out);
		return out.toByteArray();
	}

	@Test
	public void preloadedMidiStartsOnPlay() throws Exception {
		// Three yields come before the play opcode, so run(0) returns while the player is still
		// only prepared.
		Game.level0(0x11, 0x11, 0x11, 0x3f, 104, 0, 0x16, 0x11, 0x0d);
		Game.put("s.map", Game.bytes(1, 0, 1, 6));
		Game.put("0", midi());
		Game.run(0);
		java.lang.reflect.Field field = SoundPlayer2.class.getDeclaredField("players");
		field.setAccessible(true);
		// Reads the players array of the GameUtil.sound instance; entry 0 is the player for sound
		// 0.
		Player player = ((Player[]) field.get(GameUtil.sound))[0];
		assertEquals("made at the start", Player.REALIZED, player.getState());
		Game.frames(5);
		assertEquals(Player.STARTED, player.getState());
	}
}
