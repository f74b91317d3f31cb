import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** A cup played with the keys, its matches forced through the in-match debug menu. */
public class CupTest {
	CompetitionKeys k;

	@After
	public void stop() {
		if (k != null) {
			k.p.stop();
		}
	}

	@Test
	public void aCupLostInTheGroupEndsEliminated() throws Exception {
		k = CompetitionKeys.boot();
		// The code on the main menu allows the debug menu in matches
		k.type("24462");
		assertEquals(true, k.get("cheatActivated"));

		// Cups, the first cup (level 0), new competition, settings, and FIRE deals the draw
		k.competition(1, 0);
		k.leave(Phone.SELECT);
		assertEquals(102, k.p.menuScreen());
		k.leave(Phone.SELECT);
		assertEquals(103, k.p.menuScreen());
		k.leave(Phone.SELECT);
		assertEquals(114, k.p.menuScreen());
		int me = k.getInt("focusSlot");
		// Cloned so the last assertion compares against the draw as dealt, not against the live
		// array.
		byte[] teams = ((byte[]) k.get("slotTeams")).clone();

		// Three group rounds; stage counts the rounds played from 0.
		for (int round = 0; round < 3; round++) {
			assertEquals(round, k.getInt("stage"));
			k.toMatch();
			k.forceResult('6'); // lost 0-3
			// Round results (115) list the group's matches, the player's with its score
			k.leave(Phone.SOFT_RIGHT);
			assertEquals(115, k.p.menuScreen());
			assertEquals(round + 1, k.getInt("stage"));
			byte[] log = (byte[]) k.get("matchLog");
			boolean logged = false;
			// matchLog holds 16 entries of four bytes: two slots, then their goals in the same
			// order.
			for (int m = 0; m < 16; m++) {
				if (log[4 * m] == me || log[4 * m + 1] == me) {
					logged = true;
					// Listed first, the player's goals are byte 2, so the 0-3 loss reads 0 then 3;
					// listed second, the two bytes swap.
					assertEquals(log[4 * m] == me ? 0 : 3, log[4 * m + 2]);
					assertEquals(log[4 * m] == me ? 3 : 0, log[4 * m + 3]);
				}
			}
			assertTrue("the player's match is on the results screen", logged);
			k.leave(Phone.SOFT_RIGHT);
			if (round < 2) {
				// the next opponent is worked out (111) and the standings are shown
				assertEquals(114, k.p.menuScreen());
			}
		}
		// After the last group round: the group tables (126), then eliminated (112)
		assertEquals(126, k.p.menuScreen());
		byte[][] table = (byte[][]) k.get("slotStats");
		assertEquals(0, table[me][1]); // no points
		assertEquals(3, table[me][4]); // three losses
		assertEquals(true, k.get("knockedOut"));
		k.leave(Phone.SOFT_RIGHT);
		assertEquals(112, k.p.menuScreen());
		k.leave(Phone.SOFT_RIGHT);
		assertEquals(101, k.p.menuScreen());
		assertArrayEquals("the draw stays as dealt", teams, (byte[]) k.get("slotTeams"));
	}
}
