import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The friendly as a player sets it up: team select (103), kits (104), match settings (102),
 * tactics (107), squad (105), the loading (mode 6) and the match screen (mode 4).
 * Each test starts on the main menu (see mainMenu); the one that ends in the match sorts last,
 * so only the first test waits for the start-up.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FriendlyTest {
	static Phone phone;
	/**
	 * True until the first test has driven the phone to the main menu; that test must wait for the
	 * start-up instead of restarting.
	 */
	static boolean fresh;

	@BeforeClass
	public static void start() throws Exception {
		phone = Phone.start();
		fresh = true;
	}

	@AfterClass
	public static void stop() {
		phone.stop();
	}

	static int field(String name) {
		return phone.getInt("GameCanvas", name);
	}

	static int[] teams() throws Exception {
		// Cloned so callers can compare a snapshot with the live array read later.
		return ((int[]) phone.get("GameCanvas", "indexMap")).clone();
	}

	static String[] names(int side) throws Exception {
		return ((String[][]) phone.get("GameCanvas", "squadNames"))[side].clone();
	}

	static void key(int code) throws InterruptedException {
		phone.tap(code);
		// One frame after each tap lets the game handle the key before the next read.
		phone.frames(1);
	}

	static void keyTo(int code, int nextScreen) throws InterruptedException {
		key(code);
		// Mode 2 is the menu; the test fails if the screen is not reached within 5 s.
		phone.waitFor(() -> phone.mode() == 2 && phone.menuScreen() == nextScreen, 5000);
	}

	/** Every test starts on the main menu: Back from the set-up screens, or a new start. */
	@Before
	public void mainMenu() throws Exception {
		// Up to eight Backs from the set-up screens 102..107 reach the main menu without a
		// restart.
		for (int i = 0; i < 8 && !fresh && phone.mode() == 2 && phone.menuScreen() >= 102 && phone.menuScreen() <= 107; i++) {
			key(Phone.SOFT_LEFT);
		}
		// A match, any other screen or the first test gets a new start; a fresh phone has just
		// started, so it is not restarted.
		if (fresh || phone.mode() != 2 || phone.menuScreen() != 101) {
			if (!fresh) {
				phone.restart();
			}
			fresh = false;
			phone.toMainMenu();
		}
		assertEquals("the friendly row", 0, field("currentGroup"));
	}

	/** Main menu → 103: team 4 for you, team 1 for the opponent → 104. */
	static void pickTeams() throws Exception {
		keyTo(Phone.SELECT, 103);
		// SELECT confirms your team and moves to the opponent's tab, activeTab 1.
		key(Phone.RIGHT);
		key(Phone.SELECT);
		assertEquals(1, field("activeTab"));
		key(Phone.DOWN);
		keyTo(Phone.SELECT, 104);
	}

	@Test
	public void theFriendlyByKeysLoadsBothTeamsAndStartsTheMatch() throws Exception {
		pickTeams();
		assertArrayEquals(new int[] {4, 1}, teams());
		String[] shown = (String[]) phone.get("GameCanvas", "sideTeamNames");
		assertEquals("TEAM4", shown[0]);
		assertEquals("TEAM1", shown[1]);
		key(Phone.RIGHT);
		assertEquals("the next kit pairing", 1, field("pairIndex"));
		keyTo(Phone.SOFT_RIGHT, 102);
		keyTo(Phone.SOFT_RIGHT, 107);
		keyTo(Phone.SOFT_RIGHT, 105);
		key(Phone.SOFT_RIGHT);
		// Loading (mode 6) may take long, hence 30 s for the match screen.
		phone.waitFor(() -> phone.mode() == 6, 5000);
		phone.waitFor(() -> phone.mode() == 4, 30000);

		assertArrayEquals(new int[] {4, 1}, teams());
		assertEquals("TEAM4", ((String[]) phone.get("GameCanvas", "sideTeamNames"))[0]);
		assertEquals("TEAM1", ((String[]) phone.get("GameCanvas", "sideTeamNames"))[1]);
		Object[] sides = (Object[]) phone.get("GameState", "teams");
		for (int side = 0; side < 2; side++) {
			Object[] players = (Object[]) sides[side].getClass().getField("players").get(sides[side]);
			assertEquals(11, players.length);
			String[] squad = names(side);
			for (int i = 0; i < 11; i++) {
				// Each player's team field points back to its own side.
				assertSame(sides[side], players[i].getClass().getField("team").get(players[i]));
				assertEquals("P" + (i + 1), squad[i]);
			}
		}

		// The radar tells the two teams apart by the colours the kit screen set
		assertNotEquals(field("homeDotColor"), field("awayDotColor"));
		assertNotEquals(0, field("dotRimColor"));

		// The first friendlies open as the tutorial; its left soft key starts the real match
		if (field("screenId") == 6) {
			assertEquals(2, phone.getInt("GameState", "state"));
			key(Phone.SOFT_LEFT);
			phone.waitFor(() -> phone.mode() == 4 && field("screenId") == 0, 5000);
		}
		// The intro runs: its first state ticks on
		assertEquals(11, phone.getInt("GameState", "state"));
		int tick = phone.getInt("GameState", "animTick");
		phone.frames(5);
		assertTrue(phone.getInt("GameState", "animTick") > tick);
		assertArrayEquals(new int[] {4, 1}, teams());
	}

	@Test
	public void squadFireMarksAndFireSwapsWithinTheSubstitutionRules() throws Exception {
		pickTeams();
		keyTo(Phone.SELECT, 102);
		keyTo(Phone.SELECT, 107);
		keyTo(Phone.SELECT, 105);
		assertEquals("P2", names(0)[1]);
		key(Phone.DOWN);
		key(Phone.SELECT);
		// A first FIRE marks the row; a second FIRE on another row swaps the two and clears the
		// mark to -1.
		assertEquals("row 1 marked", 1, field("swapIndex"));
		key(Phone.DOWN);
		key(Phone.SELECT);
		assertEquals(-1, field("swapIndex"));
		String[] squad = names(0);
		assertEquals("P3", squad[1]);
		assertEquals("P2", squad[2]);

		// The keeper swaps only with the reserve keeper in slot 11
		key(Phone.UP);
		key(Phone.UP);
		key(Phone.SELECT);
		// The keeper marked and FIRE on row 1: both stay in place.
		key(Phone.DOWN);
		key(Phone.SELECT);
		assertEquals("P1", names(0)[0]);
		assertEquals("P3", names(0)[1]);
		key(Phone.UP);
		key(Phone.SELECT);
		// Eleven DOWN from row 0 reach row 11; here currentGroup holds the cursor row.
		for (int i = 0; i < 11; i++) {
			key(Phone.DOWN);
		}
		assertEquals(11, field("currentGroup"));
		key(Phone.SELECT);
		assertEquals("P12", names(0)[0]);
		assertEquals("P1", names(0)[11]);
		assertEquals(2, phone.mode());
	}

	@Test
	public void teamSelectSkipsLockedTeamsAndBackStepsBack() throws Exception {
		keyTo(Phone.SELECT, 103);
		// Row 2 of columns 8-15 ends with the locked bonus team 52 (cheatTimer starts at 511)
		phone.set("GameCanvas", "cursorRow", 2);
		phone.set("GameCanvas", "cursorCol", 14);
		key(Phone.RIGHT);
		assertEquals("over 52 to column 16", 16, field("cursorCol"));
		assertEquals(0, field("cursorRow"));
		key(Phone.LEFT);
		assertEquals("back over 52", 14, field("cursorCol"));
		assertEquals(2, field("cursorRow"));
		assertEquals(63, teams()[0]);
		// Row 3 below holds the locked teams 44..51: down does not move
		key(Phone.DOWN);
		assertEquals(2, field("cursorRow"));
		// Once unlocked, 52 can be picked
		phone.set("GameCanvas", "cheatTimer", 0);
		key(Phone.RIGHT);
		assertEquals(15, field("cursorCol"));
		assertEquals(52, teams()[0]);

		key(Phone.SELECT);
		assertEquals(1, field("activeTab"));
		key(Phone.SOFT_LEFT);
		assertEquals("Back returns to your tab", 0, field("activeTab"));
		assertEquals(15, field("cursorCol"));
		assertEquals(2, field("cursorRow"));
		keyTo(Phone.SOFT_LEFT, 101);
		// Put back to its start value so later tests find 52 locked again.
		phone.set("GameCanvas", "cheatTimer", 511);
	}

	@Test
	public void settingsResolveRandomOnLeavingAndTacticsShowTheFormation() throws Exception {
		pickTeams();
		keyTo(Phone.SELECT, 102);
		// Extra time / penalties: left from the first value wraps to "random"
		key(Phone.DOWN);
		key(Phone.DOWN);
		// rankIndex 2 is the "random" value.
		key(Phone.LEFT);
		assertEquals(2, field("rankIndex"));
		// Stadium, weather, time of day and ball colour start on "random"
		assertEquals(2, field("stadium"));
		assertEquals(3, field("weatherType"));
		assertEquals(2, field("timeOfDay"));
		assertEquals(4, field("ballColor"));
		keyTo(Phone.SOFT_RIGHT, 107);
		// Leaving the settings turns each "random" into a concrete value below its random index.
		assertTrue(field("rankIndex") < 2);
		assertTrue(field("stadium") < 2);
		assertTrue(field("weatherType") < 3);
		assertTrue(field("timeOfDay") < 2);
		assertTrue(field("ballColor") < 4);

		// Tactics: the formation name follows /form.bin's formations
		String[] formation = (String[]) phone.get("GameCanvas", "hintLines");
		assertEquals("4-4-2", formation[0]);
		assertEquals("4-4-2", formation[1]);
		key(Phone.RIGHT);
		assertEquals("4-3-3", ((String[]) phone.get("GameCanvas", "hintLines"))[0]);
		key(Phone.LEFT);
		key(Phone.LEFT);
		assertEquals("5-3-2", ((String[]) phone.get("GameCanvas", "hintLines"))[0]);
		// Style: the attack and defence bars follow the preset
		key(Phone.DOWN);
		key(Phone.RIGHT);
		// The preset after one RIGHT gives defence 7 and attack 3.
		assertEquals(7, field("defenceLevel"));
		assertEquals(3, field("attackLevel"));

		// Back on the settings the saved values are still "random"
		keyTo(Phone.SOFT_LEFT, 102);
		assertEquals(2, field("rankIndex"));
		assertEquals(4, field("ballColor"));
	}
}
