import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The penalty shoot-out as a player plays it: main menu row 3, team select (103), kits (104), OK
 * loads straight into the shoot-out (matchPeriod 99); kicks alternate from the penalty spot, the user
 * kicks with fire and, as the keeper, picks the dive with up/down; five each, then sudden death;
 * the winner goes to the result screen (106) and back to the main menu.
 */
public class ShootoutTest {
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

	static int match(String name) {
		return phone.getInt("GameState", name);
	}

	static int score(String team) throws Exception {
		Object t = phone.get("GameState", team);
		// The score is read by reflection from a public field on the team object.
		return t.getClass().getField("score").getInt(t);
	}

	static void key(int code) throws InterruptedException {
		phone.tap(code);
		// One frame after each tap lets the game take in the key before the next one comes.
		phone.frames(1);
	}

	@Test
	public void theShootoutByKeysEndsWithAWinnerOnTheResultScreen() throws Exception {
		for (int i = 0; i < 3; i++) {
			key(Phone.DOWN);
		}
		key(Phone.SELECT);
		phone.waitFor(() -> phone.menuScreen() == 103, 5000);
		key(Phone.RIGHT);
		key(Phone.SELECT);
		key(Phone.DOWN);
		key(Phone.SELECT);
		phone.waitFor(() -> phone.menuScreen() == 104, 5000);
		// OK on the kits loads the match at once, without settings, tactics or squad
		key(Phone.SOFT_RIGHT);
		phone.waitFor(() -> phone.mode() == 6, 5000);
		phone.waitFor(() -> phone.mode() == 4, 30000);
		assertEquals(99, phone.getInt("GameCanvas", "matchPeriod"));
		assertEquals("a penalty, no intro", 8, match("state"));
		assertEquals(0, phone.getInt("GameCanvas", "screenId"));

		boolean dived = false;
		long end = System.currentTimeMillis() + 150000;
		// Fire is tapped every frame until the result screen shows. The 150 s limit stops a
		// shoot-out that never ends from hanging the test.
		while (!(phone.mode() == 2 && phone.menuScreen() == 106)) {
			assertTrue("the shoot-out ends", System.currentTimeMillis() < end);
			// Only the first away kick gets a dive. The kick count starts at 0 with home, so odd
			// counts are away kicks. Any later away kick is met only by fire.
			if (!dived && phone.mode() == 4 && match("state") == 8 && match("stateStep") == 5 && match("shootoutKick") % 2 == 1) {
				// The away team kicks: the user is the keeper and picks the dive with up
				assertEquals(1, match("penaltyInput"));
				phone.press(Phone.UP);
				phone.frames(2);
				// Holding up for two frames should set the aim to -1, the up side.
				assertEquals(-1, match("penaltyAim"));
				phone.release(Phone.UP);
				dived = true;
			}
			// Fire skips the kick's title and kicks when the home team has the ball
			key(Phone.SELECT);
		}
		assertTrue("the user kept goal at least once", dived);

		int home = score("homeTeam");
		int away = score("awayTeam");
		int kicks = match("shootoutKick");
		assertNotEquals("a winner", home, away);
		// Home kicks first: it has taken (kicks + 1) / 2, away kicks / 2
		int homeKicks = (kicks + 1) / 2;
		int awayKicks = kicks / 2;
		if (kicks <= 10) {
			// decided within five each: one side can no longer catch up
			assertTrue(home + 5 - homeKicks < away || away + 5 - awayKicks < home);
			// the board holds every kick: even marks are home's, odd away's
			boolean[] marks = (boolean[]) phone.get("GameState", "penaltyScored");
			int[] goals = new int[2];
			for (int i = 0; i < kicks; i++) {
				goals[i % 2] += marks[i] ? 1 : 0;
			}
			assertEquals(home, goals[0]);
			assertEquals(away, goals[1]);
		} else {
			// sudden death ends after a pair of kicks
			assertEquals(homeKicks, awayKicks);
			assertEquals(1, Math.abs(home - away));
		}
		// The check above cannot pass before six kicks. After 3 home and 2 away, a 3–0 lead can
		// still be caught.
		assertTrue("at least three kicks each", kicks >= 6);

		key(Phone.SELECT);
		phone.waitFor(() -> phone.mode() == 2 && phone.menuScreen() == 101, 5000);
	}
}
