import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Winning a cup: the trophy (113) unlocks the next bonus team and records the cup. */
public class CupTrophyTest {
	CompetitionKeys k;

	@After
	public void stop() {
		if (k != null) {
			k.p.stop();
		}
	}

	/** From the team board of a friendly: right to row 2, column 8, then down to team 44. */
	boolean reachesTeam44() throws Exception {
		k.row(0);
		k.leave(Phone.SELECT);
		assertEquals(103, k.p.menuScreen());
		// Twenty-four RIGHT presses must end on column 8, as asserted next.
		for (int i = 0; i < 24; i++) {
			k.tap(Phone.RIGHT);
		}
		assertEquals(8, k.getInt("cursorCol"));
		k.tap(Phone.DOWN);
		// While team 44 is locked, DOWN does not move the cursor, so both checks fail.
		boolean reached = k.getInt("cursorRow") == 3 && ((int[]) k.get("indexMap"))[0] == 44;
		k.leave(Phone.SOFT_LEFT);
		return reached;
	}

	@Test
	public void winningTheFinalUnlocksTeam44() throws Exception {
		k = CompetitionKeys.boot();
		assertFalse("team 44 starts locked", reachesTeam44());
		k.type("24462");
		k.competition(1, 0);
		k.leave(Phone.SELECT);
		k.leave(Phone.SELECT);
		k.leave(Phone.SELECT);
		assertEquals(114, k.p.menuScreen());
		int me = k.getInt("focusSlot");
		int myTeam = ((byte[]) k.get("slotTeams"))[me];

		// The path to the final: the player's slot wins every round, and meets slot 8 in it
		byte[] bracket = (byte[]) k.get("pairOrder");
		for (int i = 0; i < 16; i++) {
			// Swaps the player's slot with slot 0 so the player is first in the draw; every other
			// slot keeps its place.
			bracket[i] = (byte) (i == 0 ? me : i == me ? 0 : i);
		}
		for (int i = 0; i < 8; i++) {
			// Each later round lists the first slot of every pair as its winner, so the player's
			// slot moves through 16..23, 24..27 and 28.
			bracket[16 + i] = bracket[2 * i];
		}
		for (int i = 0; i < 4; i++) {
			bracket[24 + i] = bracket[16 + 2 * i];
		}
		bracket[28] = bracket[24];
		// The other finalist is bracket[26], which is slot 8 unless the player drew slot 8.
		bracket[29] = bracket[26];
		// Stage 6 makes the next match the one between entries 28 and 29 written above.
		k.p.set("GameCanvas", "stage", 6);

		k.toMatch();
		assertEquals(bracket[29], ((int[]) k.get("indexMap"))[1]);
		k.forceResult('4'); // won 3-0
		k.leave(Phone.SOFT_RIGHT);
		assertEquals(115, k.p.menuScreen());
		assertEquals(me, bracket[30]);
		k.leave(Phone.SOFT_RIGHT);
		assertEquals(114, k.p.menuScreen()); // the bracket
		k.leave(Phone.SOFT_RIGHT);

		// The trophy, then the unlock page with team 44, then the main menu
		assertEquals(113, k.p.menuScreen());
		// Unlocking lowers cheatTimer from its start of 511 to 510.
		assertEquals(510, k.getInt("cheatTimer"));
		assertEquals(44, k.getInt("selectedKeyCode"));
		k.tap(Phone.SOFT_RIGHT);
		assertEquals(true, k.get("ready"));
		k.leave(Phone.SOFT_RIGHT);
		assertEquals(101, k.p.menuScreen());
		byte[] trophies = (byte[]) k.get("trophyRoom");
		assertEquals(1, trophies[0]);
		assertEquals(myTeam, trophies[1]);
		assertTrue("team 44 is open on the team board", reachesTeam44());

		// Both stay after a restart ("lockinfo" and the trophy room's record)
		k.p.restart();
		k.p.toMainMenu();
		assertEquals(510, k.getInt("cheatTimer"));
		assertEquals(1, ((byte[]) k.get("trophyRoom"))[0]);
		assertTrue(reachesTeam44());
	}
}
