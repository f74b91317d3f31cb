import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Training (131): rows 0 and 1 start the tutorials (screenId 6), row 2 free practice (screenId 2),
 * each through the loading screen (mode 6) into the match (mode 4). Every test starts on the
 * training menu; the tests run in name order on one phone.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrainingTest {
	static Phone phone;

	@BeforeClass
	public static void start() throws Exception {
		phone = Phone.start();
		phone.toMainMenu();
		// Four Downs leave the main menu on row 4. This happens only once: later tests come back
		// to 131, not to the main menu.
		for (int i = 0; i < 4; i++) {
			key(Phone.DOWN);
		}
	}

	@AfterClass
	public static void stop() {
		phone.stop();
	}

	static int match(String name) {
		return phone.getInt("GameState", name);
	}

	static boolean message() {
		try {
			// Checked exceptions are wrapped so that the waitFor lambdas can call this.
			return (Boolean) phone.get("GameState", "messageActive");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static void key(int code) throws InterruptedException {
		phone.tap(code);
		phone.frames(1);
	}

	/** The main menu's row 4, or Back from a tutorial, leads to the training menu. */
	@Before
	public void trainingMenu() throws Exception {
		// Only the first test starts on the main menu. The others already start on the training
		// menu.
		if (phone.menuScreen() == 101) {
			assertEquals(4, phone.getInt("GameCanvas", "currentGroup"));
			key(Phone.SELECT);
		}
		phone.waitFor(() -> phone.mode() == 2 && phone.menuScreen() == 131, 10000);
	}

	/** Picks training row {@code row} and waits for the match screen. */
	static void startRow(int row) throws Exception {
		// The Downs are counted from the first row, so the training menu must open on row 0.
		for (int i = 0; i < row; i++) {
			key(Phone.DOWN);
		}
		key(Phone.SELECT);
		// Waiting for the loading screen first means the mode 4 that follows belongs to the new
		// match.
		phone.waitFor(() -> phone.mode() == 6, 5000);
		phone.waitFor(() -> phone.mode() == 4, 30000);
	}

	@Test
	public void a_tutorialShowsItsMessagesAsThePlayerGoesAndTheLeftSoftKeyLeaves() throws Exception {
		startRow(0);
		assertEquals(6, phone.getInt("GameCanvas", "screenId"));
		assertEquals(0, match("tutorialIndex"));
		// The first message waits for the kick-off to be placed, so it shows over the pitch
		phone.waitFor(() -> message() && match("messageId") == 247, 10000);
		assertEquals(2, match("state"));
		assertEquals(5, match("stateStep"));
		// While it shows, play stands still; after its end time any key closes it
		int tick = match("animTick");
		phone.frames(12);
		assertEquals(tick, match("animTick"));
		key(Phone.SELECT);
		assertFalse(message());

		// Fire kicks off; the message asks for a run: running with the arrows brings the next one
		key(Phone.SELECT);
		phone.waitFor(() -> match("state") == 0, 5000);
		phone.press(Phone.RIGHT);
		// Right is held until the run brings up the next message.
		phone.waitFor(() -> message(), 10000);
		phone.release(Phone.RIGHT);
		assertEquals(248, match("messageId"));
		// The 12 frames run past the message's end time, so the next key closes it.
		phone.frames(12);
		key(Phone.SELECT);
		assertFalse(message());

		// Left soft key: back to the training menu (gameStage is 4, the menu row)
		key(Phone.SOFT_LEFT);
		phone.waitFor(() -> phone.mode() == 5, 2000);
		phone.waitFor(() -> phone.mode() == 2 && phone.menuScreen() == 131, 10000);
	}

	@Test
	public void b_freePracticeAfterATutorialOpensWithoutItsMessageAndLeavesThroughPause() throws Exception {
		startRow(2);
		assertEquals(2, phone.getInt("GameCanvas", "screenId"));
		// Nothing is left over from the tutorial left by the soft key before
		assertFalse(message());
		phone.waitFor(() -> match("state") == 2 && match("stateStep") == 5, 10000);
		assertFalse(message());
		key(Phone.SELECT);
		phone.waitFor(() -> match("state") == 0, 5000);
		// No clock in free practice: it runs until the player quits
		int minute = phone.getInt("GameCanvas", "matchMinute");
		phone.frames(10);
		assertEquals(minute, phone.getInt("GameCanvas", "matchMinute"));
		assertEquals(0, match("state"));

		// Pause (right soft key), its short list: row 2 quits, the question's Yes returns to 131
		key(Phone.SOFT_RIGHT);
		phone.waitFor(() -> phone.mode() == 2 && phone.menuScreen() == 3, 2000);
		key(Phone.DOWN);
		key(Phone.DOWN);
		key(Phone.SELECT);
		phone.waitFor(() -> phone.menuScreen() == 124, 2000);
		// Up moves to Yes, the row above where the question opens.
		key(Phone.UP);
		key(Phone.SELECT);
		phone.waitFor(() -> phone.mode() == 2 && phone.menuScreen() == 131, 10000);
	}

	@Test
	public void c_messages271And282CloseOnlyOnTheRightSoftKeyWhichReopensAMessage() throws Exception {
		startRow(1);
		assertEquals(1, match("tutorialIndex"));
		// The second tutorial opens on the defending drill
		phone.waitFor(() -> message() && match("messageId") == 272, 10000);
		assertEquals(0, match("state"));
		phone.frames(12);
		key(Phone.SELECT);
		assertFalse(message());

		// A drill message that waits for the right soft key: fire leaves it open
		phone.set("GameState", "messageId", 282);
		phone.set("GameState", "messageActive", true);
		phone.frames(12);
		key(Phone.SELECT);
		assertTrue(message());
		key(Phone.SOFT_RIGHT);
		assertFalse(message());

		// In open play the right soft key shows the last message again (no pause in a tutorial)
		phone.waitFor(() -> match("state") == 0 && !message(), 10000);
		key(Phone.SOFT_RIGHT);
		assertTrue(message());
		// The mode stays 4, so the right soft key did not open a pause.
		assertEquals(4, phone.mode());
		phone.frames(12);
		key(Phone.SOFT_RIGHT);
		assertFalse(message());

		key(Phone.SOFT_LEFT);
		phone.waitFor(() -> phone.mode() == 2 && phone.menuScreen() == 131, 10000);
	}
}
