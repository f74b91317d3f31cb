import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Leaving the game and coming back (another screen takes the display, as a call does: the canvas
 * gets hideNotify, then showNotify), and the options opened from the pause menu of a match.
 * Music is on (Yes to the sound question). The names order the tests so that only the last one
 * needs a fresh start.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusLeaveTest {
	static Phone phone;

	@BeforeClass
	public static void start() throws Exception {
		phone = Phone.start();
		phone.toMainMenu(true);
	}

	@AfterClass
	public static void stop() {
		phone.stop();
	}

	@Before
	public void atMainMenu() throws Exception {
		if (phone.mode() != 2 || phone.menuScreen() != 101) {
			phone.restart();
			phone.toMainMenu(true);
		}
	}

	void key(int code) throws Exception {
		MenusTest.key(phone, code);
	}

	/** Another screen is shown for a while, then the game's canvas again. */
	void leaveAndComeBack(Runnable whileAway) throws Exception {
		// The canvas is taken before the Form replaces it, so the same Displayable can be shown
		// again afterwards.
		Display display = Display.getDisplay(phone.midlet());
		Displayable canvas = display.getCurrent();
		display.setCurrent(new Form("Call"));
		// Showing the Form makes the canvas get hideNotify; the wait ends once the game has set
		// its hidden flag.
		phone.waitFor(() -> flag("hidden"), 5000);
		whileAway.run();
		display.setCurrent(canvas);
		phone.waitFor(() -> !flag("hidden"), 5000);
		// flush lets showNotify run on the event thread, and the two frames let the game draw
		// before anything is checked.
		phone.flush();
		phone.frames(2);
	}

	boolean flag(String name) {
		try {
			// A checked exception becomes IllegalStateException so this can run inside waitFor
			// lambdas, where a RuntimeException counts as not ready yet and the wait goes on.
			return (Boolean) phone.get("GameCanvas", name);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	int titleMusic() {
		try {
			// Index 8 is the track that currentMusic holds at the main menu.
			return ((Player[]) phone.get("GameCanvas", "soundPlayers"))[8].getState();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Main menu row 3, two teams, OK: the shoot-out loads and its match runs (mode 4). */
	void startShootOut() throws Exception {
		MenusTest.open(phone, 3, 103);
		key(Phone.SELECT);
		key(Phone.SELECT);
		phone.waitFor(() -> phone.menuScreen() == 104, 5000);
		key(Phone.SOFT_RIGHT);
		// Loading the match can take far longer than the menu steps, hence 30 s.
		phone.waitFor(() -> phone.mode() == 4, 30000);
		phone.frames(5);
	}

	/** MicroEmulator's window calls pauseApp when minimised and startApp when restored. */
	@Test
	public void minimisingTheWindowStopsTheTitleMusicAndRestoringItGoesOn() throws Exception {
		phone.waitFor(() -> titleMusic() == Player.STARTED, 5000);
		MIDletAccess app = MIDletBridge.getMIDletAccess(phone.midlet());
		// These are called directly, as the window does; no other screen takes the display.
		app.pauseApp();
		assertTrue(flag("hidden"));
		assertNotEquals(Player.STARTED, titleMusic());
		app.startApp();
		// The effects of startApp go through the event queue, so flush before checking them.
		phone.flush();
		phone.frames(2);
		assertFalse(flag("hidden"));
		assertEquals(Player.STARTED, titleMusic());
		int row = phone.getInt("GameCanvas", "currentGroup");
		key(Phone.DOWN);
		// The menu still reads keys after the resume: one DOWN moves exactly one row.
		assertEquals(row + 1, phone.getInt("GameCanvas", "currentGroup"));
	}

	@Test
	public void titleMusicStopsWhenTheGameIsLeftAndPlaysAgainOnReturn() throws Exception {
		phone.waitFor(() -> phone.getInt("GameCanvas", "currentMusic") == 8 && titleMusic() == Player.STARTED, 5000);
		leaveAndComeBack(() -> assertNotEquals(Player.STARTED, titleMusic()));
		assertEquals(101, phone.menuScreen());
		assertEquals(Player.STARTED, titleMusic());
	}

	@Test
	public void whenLeftDuringAMatchTheGameComesBackInThePauseMenu() throws Exception {
		startShootOut();
		leaveAndComeBack(() -> { });
		assertEquals(2, phone.mode());
		assertEquals(3, phone.menuScreen());
		assertTrue(flag("dirty"));
		// Row 0 resumes
		key(Phone.SELECT);
		phone.waitFor(() -> phone.mode() == 4, 5000);
		assertFalse(flag("dirty"));
	}

	@Test
	public void whenPausedTheOptionsReturnToThePauseMenu() throws Exception {
		startShootOut();
		// In a match the right soft key opens the pause menu, screen 3 in mode 2.
		key(Phone.SOFT_RIGHT);
		phone.waitFor(() -> phone.mode() == 2 && phone.menuScreen() == 3, 5000);
		// The shoot-out's short pause list: resume, options, quit, exit
		key(Phone.DOWN);
		key(Phone.SELECT);
		phone.waitFor(() -> phone.menuScreen() == 120, 5000);
		boolean hints = flag("radarShown");
		// Row 1 of these options is the hints row, the same as in the options reached from the
		// main menu.
		key(Phone.DOWN);
		key(Phone.RIGHT);
		assertEquals(!hints, flag("radarShown"));
		// Leaving the options returns to the pause menu, not to the match, so the mode stays 2.
		key(Phone.SOFT_RIGHT);
		phone.waitFor(() -> phone.menuScreen() == 3, 5000);
		assertEquals(2, phone.mode());

		// The options are opened a second time to show that the left soft key returns to the pause
		// menu too.
		key(Phone.DOWN);
		key(Phone.SELECT);
		phone.waitFor(() -> phone.menuScreen() == 120, 5000);
		key(Phone.SOFT_LEFT);
		phone.waitFor(() -> phone.menuScreen() == 3, 5000);
	}
}
