import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.After;
import org.junit.Test;

/**
 * Script memory, string slots, save and load, levels, settings and phone services.
 */
public class MemoryTest {

	@After
	public void stop() {
		CGame.running = false;
	}

	@Test
	public void stringOpcodes() throws Exception {
		Game.level0(0x3f, 13, 2, 3, // slot 0 += slot 1 + "|"
				0x3f, 119, 4, 0, -1, 0, // slot 2: -1 unsigned inserted at 0
				0x3f, 142, 0, 8, -5, // slot 6 = "-5"
				0x3f, 142, 1, 6, 3, // r3 = number in slot 4
				0x3f, 174, 7, 1, 3, // slot 5: cut 1..3
				0x3f, 177, 4, 7, // r4 = length of slot 5
				0x3f, 52, 5, 7, 1, // r5 = slot 5 [1]
				0x3f, 53, 'X', 7, 0, // slot 5 [0] = 'X'
				0x3f, 127, 6, 8, 0x15, 6, // r6 = slot 4 compared with slot 6
				0x3f, 164, 9, 5, 6, 8, 2, // slot 7 = slot 3 formatted with slots 4, 6
				0x3f, 80, 10, 3, // slot 8 = slot 1
				0x3f, 79, 3, // slot 1 = "|"
				0x3f, 142, 4, 2, 10, 0, 0x15, 7, // r7 = where slot 8 is in slot 0
				0x3f, 13, 11, 3, // slot 9 += slot 1, itself "|"
				0x16, 0x11, 0x0d);
		Game.put("strings", "Hello\nWorld\n\nScore %0 of %1%%\n7\nabcdef\n\n\n\nA\n".getBytes("ISO-8859-1"));
		Game.run(3);
		assertEquals("HelloWorld|", GameEngine.getString(0));
		assertEquals("|", GameEngine.getString(1));
		assertEquals("4294967295", GameEngine.getString(2));
		assertEquals("Xdef", GameEngine.getString(5));
		assertEquals("-5", GameEngine.getString(6));
		assertEquals("Score 7 of -5%", GameEngine.getString(7));
		assertEquals("World", GameEngine.getString(8));
		assertEquals("A|", GameEngine.getString(9));
		assertEquals(7, Game.register(3));
		assertEquals(4, Game.register(4));
		assertEquals('d', Game.register(5));
		assertEquals("7".compareTo("-5"), Game.register(6));
		assertEquals(5, Game.register(7));
	}

	@Test
	public void stringSlotsKeepTheirRoom() throws Exception {
		Game.level0(0x16, 0x11, 0x0d);
		Game.put("strings", "a\nthis line is longer than thirty-two characters\n".getBytes("ISO-8859-1"));
		Game.run(1);
		GameEngine.setString(0, "0123456789012345678901234567890123456789");
		assertEquals("the slot holds 32", "01234567890123456789012345678901", GameEngine.getString(0));
		assertEquals("the next slot is whole", "this line is longer than thirty-two characters", GameEngine.getString(1));
		GameEngine.putChar(0, 40, 'x');
		assertEquals(32, GameEngine.stringLength(0));
	}

	@Test
	public void saveAndLoad() throws Exception {
		Game.level0(0x3f, 50, 0, 3, 2, // strings saved: slots 1 and 2
				0x03, 0, 0x34, 0x12, // r0 = 0x1234
				0xbf, 1, 2, 0, 5, // save data [5] = r0
				0x3f, 38, 0, 0x15, 1, // r1 = saved to the default record
				0x3f, 194, 49, 2, 0x15, 2, // r2 = saved to the record named by slot 0
				0x3f, 2, 0, 5, // save data [5] = 0
				0x3f, 142, 0, 3, 9, // slot 1 = "9"
				0x3f, 38, 1, 0x15, 3, // r3 = loaded the default record
				0x3f, 3, 4, 5, // r4 = save data [5]
				0x3f, 194, 50, 5, 0x15, 5, // r5 = loaded the record named by slot 3
				0x3f, 194, 7, 'M', 'i', 'x', 'e', 'd', '8', '6', 0, 0x15, 6, // r6 = "Mixed86" exists
				0x3f, 194, 15, 5, 0x15, 7, // r7 = the name in slot 3 exists
				0x16, 0x11, 0x0d);
		Game.put("strings", "Mixed86\nalpha\nbeta\nnosuch\n".getBytes("ISO-8859-1"));
		Game.run(3);
		assertEquals(1, Game.register(1));
		assertEquals(1, Game.register(2));
		assertEquals(1, Game.register(3));
		assertEquals(0x1234, Game.register(4));
		assertEquals("alpha", GameEngine.getString(1));
		assertEquals("a missing record loads nothing", 0, Game.register(5));
		assertEquals(1, Game.register(6));
		assertEquals(0, Game.register(7));
		byte[] record = DataStore.load("C4M0");
		java.io.ByteArrayInputStream in = new java.io.ByteArrayInputStream(record);
		assertEquals(0xDEADBEEF, GameEngine.readIntFrom(in));
		assertEquals(256, GameEngine.readIntFrom(in));
		assertEquals(2, GameEngine.readIntFrom(in));
	}

	@Test
	public void savedStringsRoundTrip() throws Exception {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		GameEngine.writeStringTo(out, "\u00e9t\u00e9|", 2, 1);
		GameEngine.writeIntTo(out, -2);
		java.io.ByteArrayInputStream in = new java.io.ByteArrayInputStream(out.toByteArray());
		assertEquals("\u00e9t\u00e9|", GameEngine.readStringFrom(in, 2, 1));
		assertEquals(-2, GameEngine.readIntFrom(in));
		try {
			GameEngine.readIntFrom(in);
			throw new AssertionError("a short record must fail");
		} catch (java.io.IOException expected) {
		}
	}

	@Test
	public void levelChangeSavesWhenAsked() throws Exception {
		Game.level0(0x3f, 254, 0x3f, 11, 1);
		Game.put("level1", Game.bytes(0x26, 42, 9, 0, 0, 0, 0x16, 0x11, 0x0d, 0));
		Game.run(3);
		assertEquals(42, GameEngine.script[9]);
		assertTrue(DataStore.exists("C4M0"));
	}

	@Test
	public void settingsAndPhone() throws Exception {
		Game.level0(0x11, 0x11, // two frames for the test to watch the phone
				0x3f, 194, 0, 0x15, 0, // r0 = setting 9 as a number
				0x3f, 194, 1, 0x15, 1, // r1 = setting 10 is "t"
				0x3f, 194, 2, 0x15, 2, // r2 = setting 11 is "t"
				0x3f, 194, 3, 12, 2, // slot 0 = setting 12
				0x3f, 194, 5, '1', '1', 0, 1, // setting 11 = 1
				0x3f, 194, 3, 11, 3, // slot 1 = setting 11
				0x3f, 239, 4, 0x15, 3, // slot 2 = the app's link, r3 = found
				0x3f, 39, 1, 77, 3, 0x3f, 39, 0, 4, 3, // r4 = global 3 after setting it to 77
				0x3f, 240, 125, 'V', 'e', 'n', 'd', 'o', 'r', 0, 5, 0x15, 5, // slot 3 = attribute
				0x3f, 191, 2, 7, // slot 5 = device id
				0x3f, 120, 3, 8, // slot 6 = locale
				0x3f, 162, 9, // slot 7 = key list
				0x16, 0x11, 0x0d);
		Game.put("settings", "\n\n\n\nt\n\n\n\n\n5\nt\n\nhttp://localhost/shop\n".getBytes("ISO-8859-1"));
		Game.put("strings", "\n\n\n\n\n\n\n\n".getBytes("ISO-8859-1"));
		Game.attributes.put("Vendor", "Us");
		Game.run(0);
		Game.watchPhone();
		Game.frames(4);
		assertEquals(5, Game.register(0));
		assertEquals(1, Game.register(1));
		assertEquals(0, Game.register(2));
		assertEquals("http://localhost/shop", GameEngine.getString(0));
		assertEquals("1", GameEngine.getString(1));
		assertEquals("http://localhost/shop", GameEngine.getString(2));
		assertEquals(1, Game.register(3));
		assertEquals(77, Game.register(4));
		assertEquals("Us", GameEngine.getString(3));
		assertEquals("get_device_id not supported", GameEngine.getString(5));
		String locale = System.getProperty("microedition.locale");
		assertEquals(locale == null ? "" : locale, GameEngine.getString(6));
		assertTrue(GameEngine.getString(7).startsWith("key code-game action:|"));
	}

	@Test
	public void alertShowsSlot() throws Exception {
		Game.level0(0x11, 0x3f, 237, 2, -1, 0x16, 0x11, 0x0d);
		Game.put("strings", "Game over\n".getBytes("ISO-8859-1"));
		Game.run(4);
		assertTrue(CGame.display.getCurrent() instanceof Alert);
		assertEquals("Game over", ((Alert) CGame.display.getCurrent()).getString());
	}

	@Test
	public void failedCheckOpensTheLink() throws Exception {
		Game.level0(0x11, 0x11, // two frames for the test to watch the phone
				0x3f, 194, 6, 0, 2, // check slot 0 against 0
				0x26, 1, 16, 0, 0, 0, // script[16] = 1
				0x16, 0x11, 0x0d, 0);
		Game.put("settings", "\n\n\n\n\n\n\n\n\n\n\n\nhttp://localhost/register\n".getBytes("ISO-8859-1"));
		Game.put("strings", "abc\n".getBytes("ISO-8859-1"));
		Game.run(0);
		Game.watchPhone();
		Game.frames(4);
		assertFalse(GameEngine.verifyString(0, 0));
		assertEquals("http://localhost/register", Game.links.elementAt(0));
		assertEquals("the actor goes on after the link", 1, GameEngine.script[16]);
	}
}
