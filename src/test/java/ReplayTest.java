import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The replay after a goal: the match is recorded while it is drawn (Entity.paint → writePacket,
 * between beginFrame and endFrame), the goal celebration (state 1) and the replay title (state 14)
 * open the viewer (51 → 50), which plays back what was recorded (receivePacket); fire plays and
 * pauses, left and right step, fire at the end returns to the match and its kick-off.
 */
public class ReplayTest {
	static Phone phone;

	@BeforeClass
	public static void start() throws Exception {
		phone = Phone.start();
		phone.toMainMenu();
	}

	@AfterClass
	public static void stop() {
		phone.stop();
	}

	static int field(String name) {
		return phone.getInt("GameCanvas", name);
	}

	static int match(String name) {
		return phone.getInt("GameState", name);
	}

	static int score(String team) throws Exception {
		Object t = phone.get("GameState", team);
		return t.getClass().getField("score").getInt(t);
	}

	static void key(int code) throws InterruptedException {
		phone.tap(code);
		// The extra frame gives the game time to act on the key; this class does not wait on the
		// key queue.
		phone.frames(1);
	}

	static void keyTo(int code, int next) throws InterruptedException {
		key(code);
		phone.waitFor(() -> phone.mode() == 2 && phone.menuScreen() == next, 5000);
	}

	/** The ring position of the replay (replayPos) and its write head (replayEnd). */
	static int at() {
		return field("replayPos");
	}

	static int head() {
		return field("replayEnd");
	}

	@Test
	public void afterAGoalTheReplayViewerPlaysTheRecordingAndFireAtTheEndReturnsToTheKickOff() throws Exception {
		// A friendly by keys; the first friendlies open as the tutorial, whose left soft key starts
		// the match; fire skips the intro
		keyTo(Phone.SELECT, 103);
		key(Phone.RIGHT);
		key(Phone.SELECT);
		key(Phone.DOWN);
		keyTo(Phone.SELECT, 104);
		keyTo(Phone.SOFT_RIGHT, 102);
		keyTo(Phone.SOFT_RIGHT, 107);
		keyTo(Phone.SOFT_RIGHT, 105);
		key(Phone.SOFT_RIGHT);
		phone.waitFor(() -> phone.mode() == 4, 30000);
		// screenId 6 is the tutorial; its left soft key starts the match.
		if (field("screenId") == 6) {
			key(Phone.SOFT_LEFT);
			phone.waitFor(() -> phone.mode() == 4 && field("screenId") == 0, 5000);
		}
		// This presses at most 30 times and stops as soon as open play (state 0) begins.
		for (int i = 0; i < 30 && match("state") != 0; i++) {
			key(Phone.SELECT);
		}
		assertEquals("open play", 0, match("state"));

		// Open play is recorded into the ring as it is drawn
		int written = head();
		phone.frames(5);
		assertNotEquals(written, head());
		assertTrue((Boolean) phone.get("GameCanvas", "replayHasFrames"));

		// A goal: the ball rolls over the line at +x, the keeper out of the way
		Object away = phone.get("GameState", "awayTeam");
		Object keeper = away.getClass().getField("keeper").get(away);
		Object ball = phone.get("Entity", "ball");
		Method loseBall = phone.cls("Unit").getDeclaredMethod("loseBall");
		loseBall.setAccessible(true);
		// The keeper is moved to x 0, out of the way.
		phone.cls("Entity").getField("x").set(keeper, 0);
		// The ball is freed first, so no player carries it once it is placed.
		loseBall.invoke(null);
		// Positions and speeds are shifted left by 8: 522 << 8 = 133632, and 8 << 8 = 2048.
		phone.cls("Entity").getMethod("placeBall", int.class, int.class).invoke(null, 522 << 8, 0);
		phone.cls("Entity").getField("velX").set(ball, 8 << 8);
		phone.waitFor(() -> match("state") == 1, 3000);
		int home = score("homeTeam");
		assertEquals(1, home + score("awayTeam"));

		// The celebration, then the replay title; fire there opens the viewer
		phone.waitFor(() -> match("state") == 14, 30000);
		// The head is taken at the replay title; it must be unchanged once the viewer opens.
		int end = head();
		key(Phone.SELECT);
		phone.waitFor(() -> phone.mode() == 2 && phone.menuScreen() == 50, 5000);
		assertEquals("recording stopped after the goal", end, head());
		// 51 rewound to the oldest record; the viewer plays on by itself
		phone.waitFor(() -> at() != field("replayStart"), 2000);
		phone.waitFor(() -> at() == head(), 20000);
		assertEquals("still open at the end", 50, phone.menuScreen());

		// Left steps back (the first press stops the play), right steps forward
		key(Phone.LEFT);
		key(Phone.LEFT);
		int back = at();
		assertNotEquals(head(), back);
		key(Phone.RIGHT);
		assertNotEquals(back, at());
		assertFalse((Boolean) phone.get("GameCanvas", "replayPlaying"));
		// Held left winds back; paused, nothing moves until fire plays again to the end
		phone.press(Phone.LEFT);
		phone.frames(10);
		phone.release(Phone.LEFT);
		int paused = at();
		assertNotEquals(head(), paused);
		// Three frames with no change show that the replay is paused.
		phone.frames(3);
		assertEquals(paused, at());
		key(Phone.SELECT);
		phone.waitFor(() -> at() == head(), 5000);
		assertEquals(2, phone.mode());

		// Fire at the end: back to the match, which goes on with the kick-off
		key(Phone.SELECT);
		phone.waitFor(() -> phone.mode() == 4, 2000);
		// State 2 is the kick-off, reached after the viewer closes.
		phone.waitFor(() -> match("state") == 2, 2000);
		assertFalse((Boolean) phone.get("GameState", "replayDone"));
		assertEquals(home, score("homeTeam"));
		assertEquals(1, home + score("awayTeam"));
	}
}
