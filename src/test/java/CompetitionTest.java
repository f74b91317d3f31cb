import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Competitions without playing a match: the draw, the end of a league season, the cheat codes,
 * and the rules the results rest on (points, group ranking, the knock-out bracket).
 * Every test starts and ends on the main menu.
 */
public class CompetitionTest {
	static CompetitionKeys k;

	@BeforeClass
	public static void start() throws Exception {
		k = CompetitionKeys.boot();
	}

	@AfterClass
	public static void stop() {
		k.p.stop();
	}

	/** Back to the main menu with the Back key, or by a restart if Back does not lead there. */
	@After
	public void home() throws Exception {
		// Back is pressed at most four times, stopping early if a press leaves the screen
		// unchanged. A restart follows if the main menu (mode 2, screen 101) still has not been
		// reached.
		for (int i = 0; i < 4 && !(k.p.mode() == 2 && k.p.menuScreen() == 101); i++) {
			int s = k.p.menuScreen();
			k.tap(Phone.SOFT_LEFT);
			// Two frames are let pass so that a screen change from Back shows before the
			// comparison.
			k.p.frames(2);
			if (k.p.menuScreen() == s) {
				break;
			}
		}
		if (!(k.p.mode() == 2 && k.p.menuScreen() == 101)) {
			k.p.restart();
			k.p.toMainMenu();
		}
	}

	@Test
	public void theCheatCodeOnTheMainMenuNeedsItsKeysInOrder() throws Exception {
		k.type("2446");
		k.type("8"); // a wrong key starts the code again
		assertEquals(false, k.get("cheatActivated"));
		k.type("24462");
		assertEquals(true, k.get("cheatActivated"));
	}

	@Test
	public void theUnlockComboOnTheTeamBoardOpensTheBonusTeams() throws Exception {
		k.row(0);
		k.leave(Phone.SELECT);
		assertEquals(103, k.p.menuScreen());
		// Right along the board to row 2, column 8; team 44 is below it (row 3)
		for (int i = 0; i < 24; i++) {
			k.tap(Phone.RIGHT);
		}
		assertEquals(2, k.getInt("cursorRow"));
		assertEquals(8, k.getInt("cursorCol"));
		k.tap(Phone.DOWN);
		assertEquals("team 44 is locked: the cursor stays", 2, k.getInt("cursorRow"));

		k.type("0130");
		assertEquals(0, k.getInt("cheatTimer"));
		k.tap(Phone.DOWN);
		assertEquals(3, k.getInt("cursorRow"));
		assertEquals(44, ((int[]) k.get("indexMap"))[0]);
	}

	@Test
	public void theDrawPlacesYourTeamMovesItAndDealsTheRest() throws Exception {
		k.competition(1, 1);
		k.leave(Phone.SELECT);
		assertEquals(102, k.p.menuScreen());
		k.leave(Phone.SELECT);
		assertEquals(103, k.p.menuScreen());

		// '*' opens the group view of the draw and closes it again
		k.tap('*');
		assertEquals(true, k.get("awaitingInput"));
		k.tap('*');
		assertEquals(false, k.get("awaitingInput"));

		// FIRE picks the team under the cursor, FIRE again puts it in group A, row 2
		k.tap(Phone.RIGHT);
		byte[][] board = (byte[][]) k.get("board");
		int team = board[k.getInt("cursorRow")][k.getInt("cursorCol")];
		k.tap(Phone.SELECT);
		assertEquals(true, k.get("awaitingInput"));
		k.tap(Phone.DOWN);
		k.tap(Phone.SELECT);
		byte[] slots = (byte[]) k.get("slotTeams");
		assertEquals(team, slots[1]);
		assertEquals(1, k.getInt("focusSlot"));

		// FIRE on it and FIRE on row 4 moves it there
		k.tap(Phone.SELECT);
		k.tap(Phone.DOWN);
		k.tap(Phone.DOWN);
		k.tap(Phone.SELECT);
		assertEquals(-1, slots[1]);
		assertEquals(team, slots[3]);
		assertEquals(3, k.getInt("focusSlot"));

		// OK deals the other 31 slots. With every draw at its highest, the first pick is the
		// last team of the board's block (row 3, column 55)
		Object random = k.get("random");
		// Only nextInt() is overridden, to 959. The game's own generator is put back straight
		// after the deal so that later draws are normal.
		k.p.set("GameCanvas", "random", new java.util.Random() {
			public int nextInt() {
				return 959;
			}
		});
		k.tap(Phone.SOFT_RIGHT);
		k.p.set("GameCanvas", "random", random);
		assertEquals(board[3][55], slots[0]);
		Set<Byte> dealt = new HashSet<Byte>();
		for (int i = 0; i < 32; i++) {
			assertNotEquals(-1, slots[i]);
			dealt.add(slots[i]);
		}
		assertEquals("32 different teams", 32, dealt.size());
		assertEquals(team, slots[3]);

		// OK again: the standings, all on 0 points, and the first opponent is row 3 of group A
		k.leave(Phone.SOFT_RIGHT);
		assertEquals(114, k.p.menuScreen());
		assertEquals(0, k.getInt("stage"));
		byte[][] table = (byte[][]) k.get("slotStats");
		for (int i = 0; i < 32; i++) {
			assertEquals("no match played yet, slot " + i, 0, table[i][1]);
		}
		assertEquals(3, ((int[]) k.get("indexMap"))[0]);
		assertEquals(2, ((int[]) k.get("indexMap"))[1]);

		// The second table of the standings: each other slot's row is half its own first-table
		// row, rounded up (goals 3 * slot give slot there)
		for (int i = 0; i < 32; i++) {
			// Slot i gets 3 * i goals in column 7. They are cleared again afterwards because k,
			// and so the game, is shared by every test.
			table[i][7] = (byte) (3 * i);
		}
		k.call("buildSortedTable");
		for (short[] row : ((short[][][]) k.get("statRankings"))[1]) {
			// A ranking row keeps the value in [0] and the slot in the high byte of [1]. Slot 5 is
			// expected at (5 + 1) / 2 = 3.
			int slot = row[1] >> 8;
			// Slot 3 holds the player's team (focusSlot 3), so it is left out.
			if (slot != 3) {
				assertEquals("slot " + slot, (slot + 1) / 2, row[0]);
			}
		}
		for (int i = 0; i < 32; i++) {
			table[i][7] = 0;
		}
	}

	@Test
	public void aLeagueSeasonEndsWithPromotionAndRelegation() throws Exception {
		// Leagues, first division league (level 4): its text (123), settings, the draw
		k.competition(2, 1);
		assertEquals(4, k.getInt("competitionId"));
		k.leave(Phone.SELECT);
		assertEquals(123, k.p.menuScreen());
		k.leave(Phone.SOFT_RIGHT);
		assertEquals(102, k.p.menuScreen());
		k.leave(Phone.SELECT);
		assertEquals(103, k.p.menuScreen());
		k.tap(Phone.SELECT); // pick the team under the cursor
		k.tap(Phone.SELECT); // into the first row of division 1
		assertEquals(0, k.getInt("focusSlot"));
		k.tap(Phone.SOFT_RIGHT); // deal
		k.leave(Phone.SOFT_RIGHT);
		assertEquals(114, k.p.menuScreen());
		byte[] slots = ((byte[]) k.get("slotTeams")).clone();

		// The last round is over: the player 15th of division 1, slots 16 and 17 top of division 2
		byte[][] table = (byte[][]) k.get("slotStats");
		for (int i = 1; i < 16; i++) {
			// Division 1 slots 1 to 15 get 98 down to 70 points, and division 2 slots 16 to 30 get
			// 59 down to 45. On 71 the player is 15th, ahead only of slot 15 with 70.
			table[i][1] = (byte) (100 - 2 * i); // 98 .. 70
			table[16 + i - 1][1] = (byte) (60 - i);
		}
		table[0][1] = 71;
		// No match is played: the points above are written straight into slotStats before the last
		// round is ended.
		k.p.set("GameCanvas", "stage", 15);
		k.leave(Phone.SOFT_RIGHT);

		// Relegated (text 190), the two last of division 1 and the two first of division 2 swap
		assertEquals(123, k.p.menuScreen());
		assertEquals(-1, k.getInt("frameIndex"));
		byte[] now = (byte[]) k.get("slotTeams");
		assertEquals(slots[0], now[17]);
		assertEquals(slots[17], now[0]);
		assertEquals(slots[15], now[16]);
		assertEquals(slots[16], now[15]);
		// The player's team, 15th of division 1, now sits in slot 17, and the focus follows it.
		assertEquals(17, k.getInt("focusSlot"));
		assertEquals(17, ((int[]) k.get("indexMap"))[0]);

		// OK starts the next season in division 2, on 0 points
		k.leave(Phone.SOFT_RIGHT);
		assertEquals(114, k.p.menuScreen());
		assertEquals(0, k.getInt("stage"));
		for (int i = 0; i < 32; i++) {
			assertEquals(0, table[i][1]);
		}
		int opponent = ((int[]) k.get("indexMap"))[1];
		assertTrue("the first opponent is in division 2: " + opponent, opponent >= 16 && opponent < 32);
	}

	// ---- the rules, on a group of four and a bracket of 32, set up on the main menu

	/** Sets up a cup of the given size at a stage; the player (focus) is slot 0. */
	void cup(int slots, int stage, int[] strength) throws Exception {
		// Every field the cup depends on is set here, because the static k keeps the state left by
		// earlier tests.
		k.p.set("GameCanvas", "competitionId", 0);
		k.p.set("GameCanvas", "boardVariant", 0);
		k.p.set("GameCanvas", "secondLeg", false);
		k.p.set("GameCanvas", "boardCells", slots);
		k.p.set("GameCanvas", "stage", stage);
		k.p.set("GameCanvas", "focusSlot", 0);
		((int[]) k.get("indexMap"))[0] = 0;
		byte[][] table = (byte[][]) k.get("slotStats");
		byte[] order = (byte[]) k.get("pairOrder");
		for (int i = 0; i < 32; i++) {
			for (int j = 0; j < 8; j++) {
				table[i][j] = 0;
			}
			// The strengths repeat across all 32 slots; with four values, slot 5 gets the strength
			// of slot 1.
			table[i][0] = (byte) strength[i % strength.length];
			((byte[]) k.get("slotTeams"))[i] = (byte) i;
			// -1 marks an empty place in the bracket.
			order[i] = -1;
		}
	}

	/** The player's match ends home-away; weight 3, 2 or 1 is its win, draw or loss. */
	void myResult(int home, int away, int weight) throws Exception {
		score("homeTeam", home);
		score("awayTeam", away);
		k.p.set("GameCanvas", "lastResult", (byte) weight);
	}

	void score(String team, int goals) throws Exception {
		Object t = k.p.get("GameState", team);
		Field f = t.getClass().getDeclaredField("score");
		f.setAccessible(true);
		// The score is set by reflection on the team object that GameState holds.
		f.setInt(t, goals);
	}

	/** The round's results as shown on screen 115: slot a, slot b, goals of a, goals of b. */
	List<int[]> results() throws Exception {
		byte[] log = (byte[]) k.get("matchLog");
		List<int[]> out = new ArrayList<int[]>();
		for (int m = 0; m < k.getInt("logSize"); m++) {
			// Each match takes four bytes of matchLog: slot a, slot b, then their goals.
			out.add(new int[] {log[4 * m], log[4 * m + 1], log[4 * m + 2], log[4 * m + 3]});
		}
		return out;
	}

	@Test
	public void aWinGivesThreePointsADrawOneALossNone() throws Exception {
		// Slot 0 is the player's; 2 is far stronger than 1, and 1 far stronger than 3
		cup(4, 0, new int[] {50, 60, 120, 0});
		int[][] wdl = new int[4][3];
		int[] balance = new int[4];
		int[][] mine = {{2, 0, 3}, {1, 1, 2}, {0, 1, 1}}; // won 2-0, drew 1-1, lost 0-1
		for (int stage = 0; stage < 3; stage++) {
			k.p.set("GameCanvas", "stage", stage);
			myResult(mine[stage][0], mine[stage][1], mine[stage][2]);
			k.call("buildPairs");
			List<int[]> round = results();
			assertEquals(2, round.size());
			for (int[] r : round) {
				int a = r[0], b = r[1];
				if (a == 0) {
					assertEquals(mine[stage][0], r[2]);
					assertEquals(mine[stage][1], r[3]);
				}
				// Outcome 0, 1 or 2 is a win, draw or loss for a; 2 - outcome is b's side of the
				// same result.
				int outcome = r[2] > r[3] ? 0 : r[2] == r[3] ? 1 : 2;
				wdl[a][outcome]++;
				wdl[b][2 - outcome]++;
				balance[a] += r[2] - r[3];
				balance[b] += r[3] - r[2];
			}
		}
		byte[][] table = (byte[][]) k.get("slotStats");
		int[] points = new int[4];
		for (int s = 0; s < 4; s++) {
			assertEquals("wins of " + s, wdl[s][0], table[s][2]);
			assertEquals("draws of " + s, wdl[s][1], table[s][3]);
			assertEquals("losses of " + s, wdl[s][2], table[s][4]);
			points[s] = 3 * wdl[s][0] + wdl[s][1];
			assertEquals("points of " + s, points[s], table[s][1]);
			// The goal balance is a signed 16-bit value, with the high byte in column 5 and the
			// low byte in column 6. For example, 0xFF, 0xFF gives -1.
			assertEquals("goal balance of " + s, balance[s], (short) (((table[s][5] & 0xff) << 8) | (table[s][6] & 0xff)));
		}
		// The player won, drew and lost: 3 + 1 + 0 = 4 points.
		assertEquals(4, points[0]);
		assertEquals(7, points[2]);
		assertEquals(3, points[1]);
		assertEquals(3, points[3]);

		// After the third round the group's first two go to the bracket: 2 (7 points), then 0 (4)
		byte[] order = (byte[]) k.get("pairOrder");
		assertEquals(2, order[0]);
		assertEquals(0, order[1]);
		assertEquals("second place goes through", false, k.get("knockedOut"));
	}

	@Test
	public void onEqualPointsTheBetterGoalBalanceRanksFirst() throws Exception {
		// Before the last group round: the player (slot 0) and slot 3 on 4 points, 3 with +10
		cup(4, 2, new int[] {50, 120, 0, 60});
		byte[][] table = (byte[][]) k.get("slotStats");
		table[0][1] = 4;
		table[3][1] = 4;
		// Column 6 is the low byte of the goal balance, so slot 3 stands at +10.
		table[3][6] = 10;
		// They draw 1-1 (5 points each); slot 1, far stronger, beats slot 2 (3 points)
		myResult(1, 1, 2);
		k.call("buildPairs");
		assertEquals(5, table[0][1]);
		assertEquals(5, table[3][1]);
		assertEquals(3, table[1][1]);
		byte[] order = (byte[]) k.get("pairOrder");
		assertEquals(3, order[0]);
		assertEquals(0, order[1]);
	}

	@Test
	public void theKnockOutWinnerMovesOnInTheBracket() throws Exception {
		int[] strength = new int[32];
		for (int i = 0; i < 32; i++) {
			// The strengths run from 20 to 109; for example, slot 13 gets 20 + 91 % 90 = 21.
			strength[i] = 20 + (i * 7) % 90;
		}
		cup(32, 3, strength);
		byte[] order = (byte[]) k.get("pairOrder");
		for (int i = 0; i < 16; i++) {
			// Places 0 to 15 hold slots 0 to 15, so match i is slot 2i against slot 2i + 1, and
			// its winner goes to place 16 + i.
			order[i] = (byte) i;
		}
		// Weight 1 marks a loss.
		myResult(1, 2, 1); // the player (slot 0) loses to slot 1
		k.call("buildPairs");
		List<int[]> round = results();
		assertEquals(8, round.size());
		for (int i = 0; i < 8; i++) {
			int[] r = round.get(i);
			assertEquals(2 * i, r[0]);
			assertEquals(2 * i + 1, r[1]);
			assertNotEquals("no draw in a knock-out round", r[2], r[3]);
			assertEquals("winner of match " + i, r[2] > r[3] ? r[0] : r[1], order[16 + i]);
		}
		assertEquals(1, order[16]);
		assertEquals("the player is out", true, k.get("knockedOut"));
	}
}
