import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Continue (screen 110, row 1): the competition saved in "cl_sav<level>" after a restart. */
public class CompetitionSaveTest {
	CompetitionKeys k;

	@After
	public void stop() {
		if (k != null) {
			k.p.stop();
		}
	}

	@Test
	public void continueAfterARestartFindsTheSameStageAndTeams() throws Exception {
		k = CompetitionKeys.boot();
		// Sets cheatActivated, as CompetitionTest shows, before the cup is chosen.
		k.type("24462");
		k.competition(1, 0);
		k.leave(Phone.SELECT);
		k.leave(Phone.SELECT);
		k.leave(Phone.SELECT); // the draw of the first cup is dealt with FIRE
		assertEquals(114, k.p.menuScreen());
		k.toMatch();
		k.forceResult('4'); // won 3-0
		k.leave(Phone.SOFT_RIGHT);
		assertEquals(115, k.p.menuScreen());
		k.leave(Phone.SOFT_RIGHT);
		assertEquals(114, k.p.menuScreen()); // saved on the way in
		assertEquals(1, k.getInt("stage"));
		int me = k.getInt("focusSlot");
		// These are cloned so the values compared after the restart cannot change with the running
		// game.
		byte[] teams = ((byte[]) k.get("slotTeams")).clone();
		byte[][] table = (byte[][]) k.get("slotStats");
		byte[][] saved = new byte[32][];
		for (int i = 0; i < 32; i++) {
			saved[i] = table[i].clone();
		}
		// Column 1 holds the points: 3 for the 3-0 win.
		assertEquals(3, saved[me][1]);

		k.p.restart();
		k.p.toMainMenu();
		k.competition(1, 0);
		assertEquals(true, k.get("hasCards"));
		k.tap(Phone.DOWN); // Continue
		k.leave(Phone.SELECT);
		assertEquals(114, k.p.menuScreen());
		assertEquals(1, k.getInt("stage"));
		assertEquals(me, k.getInt("focusSlot"));
		assertArrayEquals(teams, (byte[]) k.get("slotTeams"));
		table = (byte[][]) k.get("slotStats");
		for (int i = 0; i < 32; i++) {
			assertArrayEquals("table row " + i, saved[i], table[i]);
		}

		// It goes on with the second group round: the player meets row 3 of its group
		k.leave(Phone.SOFT_RIGHT);
		assertEquals(116, k.p.menuScreen());
		assertEquals(me, ((int[]) k.get("indexMap"))[0]);
		// Row 3 of the group: me & ~3 is the group's first slot, and the opponent is two rows
		// away. For example, me = 5 gives 4 + 3 = 7, and me = 6 gives 4 + 0 = 4.
		assertEquals((me & ~3) + ((me % 4 / 2) == 0 ? me % 4 + 2 : me % 4 - 2), ((int[]) k.get("indexMap"))[1]);
	}
}
