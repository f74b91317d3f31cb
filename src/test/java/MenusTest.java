import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import javax.microedition.media.Player;

import org.microemu.MIDletBridge;

/**
 * The menus outside a match, as a player reaches them from the main menu (screen 101): options
 * (120) with help (121), the trophy room (125) and the two match settings (102), the saved
 * settings, about (119) and the exit question (124). The names keep the exit, which closes the
 * game, last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {
	static Phone phone;

	/** Main-menu rows with game.jad, which gives store links (so row 5 is More Games). */
	static final int MORE_GAMES = 5, OPTIONS = 6, ABOUT = 7, EXIT = 8;

	@BeforeClass
	public static void start() throws Exception {
		phone = Phone.start();
		phone.toMainMenu();
	}

	@AfterClass
	public static void stop() {
		phone.stop();
	}

	/** A test that left the main menu (or closed the game) gets a fresh start, same records. */
	@Before
	public void atMainMenu() throws Exception {
		// The class name is checked because after the exit test the current MIDlet may be missing
		// or may not be the game.
		if (!gameRunning(phone) || phone.menuScreen() != 101) {
			phone.restart();
			phone.toMainMenu();
		}
	}

	/** Taps a key and waits until the game has read both the press and the release. */
	static void key(Phone p, int code) throws Exception {
		p.tap(code);
		// The game has read every key once its queue front catches up with the tail; this fails
		// after 5 s if it never does.
		p.waitFor(() -> p.getInt("GameCanvas", "queueFront") == p.getInt("GameCanvas", "queueTail"), 5000);
	}

	/** Moves the main-menu cursor down to a row and opens it; waits for the screen. */
	static void open(Phone p, int row, int screen) throws Exception {
		// row must exist in the menu, or this loop never ends.
		while (p.getInt("GameCanvas", "currentGroup") != row) {
			key(p, Phone.DOWN);
		}
		key(p, Phone.SELECT);
		p.waitFor(() -> p.menuScreen() == screen, 5000);
	}

	static boolean gameRunning(Phone p) {
		return p.midlet() != null && p.midlet().getClass().getName().equals("GloftRF07");
	}

	static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	int row() {
		return phone.getInt("GameCanvas", "currentGroup");
	}

	boolean flag(String name) throws Exception {
		return (Boolean) phone.get("GameCanvas", name);
	}

	@Test
	public void aTextOfSeveralLinesIsAsWideAsItsWidestLineTheLastOneIncluded() throws Exception {
		// measureText is static, so it is invoked on null. '^' separates lines, and a trailing '^'
		// adds no width.
		java.lang.reflect.Method width = phone.cls("GameCanvas").getDeclaredMethod("measureText", String.class);
		width.setAccessible(true);
		assertEquals(width.invoke(null, "WXYZ"), width.invoke(null, "AB^WXYZ"));
		assertEquals(width.invoke(null, "WXYZ"), width.invoke(null, "WXYZ^AB^"));
	}

	@Test
	public void optionsChangedWithKeysAreSavedAndFoundAgainAfterARestart() throws Exception {
		// The values are read before the options open, so each toggle can be checked against them.
		boolean a = flag("hasExtraA"), hints = flag("radarShown");
		int length = phone.getInt("GameCanvas", "durationIndex");
		int speed = phone.getInt("GameCanvas", "difficulty2");
		open(phone, OPTIONS, 120);

		// RIGHT toggles row 0; then LEFT on row 1 shows that the left key toggles as well.
		key(phone, Phone.RIGHT);
		key(phone, Phone.DOWN);
		key(phone, Phone.LEFT);
		assertEquals(!a, flag("hasExtraA"));
		assertEquals("the hints row", !hints, flag("radarShown"));

		// Row 5: the two match settings, then back to the options
		for (int i = 0; i < 4; i++) {
			key(phone, Phone.DOWN);
		}
		key(phone, Phone.SELECT);
		phone.waitFor(() -> phone.menuScreen() == 102, 5000);
		// returnScreen makes leaving the match settings go back to the options rather than the
		// main menu.
		assertEquals(120, phone.getInt("GameCanvas", "returnScreen"));
		key(phone, Phone.RIGHT);
		key(phone, Phone.DOWN);
		key(phone, Phone.RIGHT);
		key(phone, Phone.DOWN);
		// Two steps down on a two-row screen wrap back to row 0.
		assertEquals("two rows only", 0, row());
		// Both values cycle through 5 steps: 4 becomes (4 + 1) % 5 = 0.
		assertEquals((length + 1) % 5, phone.getInt("GameCanvas", "durationIndex"));
		assertEquals((speed + 1) % 5, phone.getInt("GameCanvas", "difficulty2"));
		key(phone, Phone.SOFT_LEFT);
		phone.waitFor(() -> phone.menuScreen() == 120, 5000);

		key(phone, Phone.SOFT_RIGHT);
		phone.waitFor(() -> phone.menuScreen() == 101, 5000);

		// restart keeps the records in memory. Checking at the sound question (mode 9), before any
		// menu opens, shows the values were loaded at startup.
		phone.restart();
		phone.waitFor(() -> phone.mode() == 9, 60000);
		assertEquals(!a, flag("hasExtraA"));
		assertEquals(!hints, flag("radarShown"));
		assertEquals((length + 1) % 5, phone.getInt("GameCanvas", "durationIndex"));
		assertEquals((speed + 1) % 5, phone.getInt("GameCanvas", "difficulty2"));
		phone.toMainMenu();
	}

	@Test
	public void theMusicRowStopsTheMusicAndStartsTrack7() throws Exception {
		open(phone, OPTIONS, 120);
		key(phone, Phone.DOWN);
		key(phone, Phone.DOWN);
		// This relies on toMainMenu() in start() answering No to the sound question.
		assertFalse("answered No at the start", flag("soundEnabled"));
		key(phone, Phone.RIGHT);
		assertTrue(flag("soundEnabled"));
		assertEquals(7, phone.getInt("GameCanvas", "currentMusic"));
		assertEquals(Player.STARTED, track(7).getState());

		key(phone, Phone.LEFT);
		assertFalse(flag("soundEnabled"));
		assertNotEquals(Player.STARTED, track(7).getState());

		key(phone, Phone.SOFT_LEFT);
		phone.waitFor(() -> phone.menuScreen() == 101, 5000);
	}

	Player track(int i) throws Exception {
		return ((Player[]) phone.get("GameCanvas", "soundPlayers"))[i];
	}

	@Test
	public void helpFromOptionsAndAboutFromTheMainMenuScrollTheirTextAndReturn() throws Exception {
		open(phone, OPTIONS, 120);
		for (int i = 0; i < 3; i++) {
			key(phone, Phone.DOWN);
		}
		key(phone, Phone.SELECT);
		phone.waitFor(() -> phone.menuScreen() == 121, 5000);
		int y = phone.getInt("GameCanvas", "scrollY");
		phone.frames(3);
		assertTrue("scrolls", phone.getInt("GameCanvas", "scrollY") < y);
		// The '5' key leaves the help and goes back to the options.
		key(phone, '5');
		phone.waitFor(() -> phone.menuScreen() == 120, 5000);
		key(phone, Phone.SOFT_LEFT);
		phone.waitFor(() -> phone.menuScreen() == 101, 5000);

		open(phone, ABOUT, 119);
		phone.frames(2);
		String[] lines = (String[]) phone.get("GameCanvas", "messageLines");
		// String 402 names the JAD property added to the fifth line: MIDlet-Version in game.jad
		assertTrue(lines[4], lines[4].endsWith(phone.midlet().getAppProperty("MIDlet-Version")));
		key(phone, Phone.SOFT_LEFT);
		phone.waitFor(() -> phone.menuScreen() == 101, 5000);
	}

	@Test
	public void theTrophyRoomCyclesTheSixCupsAndShowsACupNotWonAsLocked() throws Exception {
		open(phone, OPTIONS, 120);
		// Cup 1 won with team 5 (opening the options has just read the saved record)
		byte[] cups = (byte[]) phone.get("GameCanvas", "trophyRoom");
		// These are set after opening the options, because that opening reads the record and would
		// overwrite them; they stay in memory only.
		cups[2] = 1;
		cups[3] = 5;
		for (int i = 0; i < 4; i++) {
			key(phone, Phone.DOWN);
		}
		key(phone, Phone.SELECT);
		phone.waitFor(() -> phone.menuScreen() == 125, 5000);
		assertEquals(0, row());
		phone.frames(2);
		BufferedImage cup0 = phone.screen();

		key(phone, Phone.RIGHT);
		assertEquals(1, row());
		phone.frames(2);
		BufferedImage cup1 = phone.screen();

		key(phone, Phone.LEFT);
		// From cup 1, one LEFT goes to cup 0 and the next one wraps to cup 5.
		key(phone, Phone.LEFT);
		assertEquals("wraps to the sixth cup", 5, row());
		phone.frames(2);
		BufferedImage cup5 = phone.screen();

		// The line under the title: string 153 for both cups not won, the winner for cup 1
		assertTrue(sameBand(cup0, cup5));
		assertFalse(sameBand(cup0, cup1));

		key(phone, '5');
		phone.waitFor(() -> phone.menuScreen() == 120, 5000);
		key(phone, Phone.SOFT_LEFT);
		phone.waitFor(() -> phone.menuScreen() == 101, 5000);
	}

	/** Compares the band y 27..41 where screen 125 writes string 153 or the winning team. */
	static boolean sameBand(BufferedImage a, BufferedImage b) {
		// Rows 27 to 41 inclusive and columns 4 to 123, which keeps 4 pixels clear on each side of
		// the 128-pixel width.
		for (int y = 27; y < 42; y++) {
			for (int x = 4; x < 124; x++) {
				if (a.getRGB(x, y) != b.getRGB(x, y)) {
					return false;
				}
			}
		}
		return true;
	}

	@Test
	public void yesOnTheExitQuestionClosesTheGameAndNoReturns() throws Exception {
		open(phone, EXIT, 124);
		// With No preselected, a SELECT given too early does not close the game.
		assertEquals("No is preselected", 1, row());
		key(phone, Phone.SELECT);
		phone.waitFor(() -> phone.menuScreen() == 101, 5000);

		key(phone, Phone.SELECT);
		phone.waitFor(() -> phone.menuScreen() == 124, 5000);
		// UP moves to Yes on row 0.
		key(phone, Phone.UP);
		Object game = phone.midlet();
		// The Field is taken while the game is still current, because cls() uses the class loader
		// of midlet(), which changes once the game closes.
		Class<?> canvas = phone.cls("GameCanvas");
		Field running = canvas.getDeclaredField("running");
		running.setAccessible(true);
		// A press only; the game closes on it, so there is no release.
		phone.press(Phone.SELECT);
		phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != game, 5000);
		assertEquals(false, running.get(null));
		assertEquals("destroyApp ran", true, field(game, "destroyed"));
		// the frame loop ends after destroyApp and then drops its reference to the MIDlet
		phone.waitFor(() -> {
			try {
				// instance is looked up as a public static field of the game's own class.
				return game.getClass().getField("instance").get(null) == null;
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}, 5000);
	}
}
