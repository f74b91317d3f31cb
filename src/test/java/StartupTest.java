import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Start-up as a player sees it: logo and loading, the sound question, the title, the main menu. */
public class StartupTest {
	static Phone phone;

	@BeforeClass
	public static void start() throws Exception {
		phone = Phone.start();
	}

	@AfterClass
	public static void stop() {
		phone.stop();
	}

	int row() {
		return phone.getInt("GameCanvas", "currentGroup");
	}

	@Test
	public void keysLeadFromTheSoundQuestionToTheMainMenuAndIntoARow() throws Exception {
		phone.waitFor(() -> phone.mode() == 9, 60000);
		int asked = row();
		phone.tap(Phone.UP);
		// Up switches between the question's two rows, 0 and 1.
		assertEquals(1 - asked, row());
		phone.tap(Phone.SOFT_RIGHT);
		phone.waitFor(() -> phone.mode() == 8, 5000);
		// Row 0 is the answer that turns sound on.
		assertEquals(row() == 0, phone.get("GameCanvas", "soundEnabled"));

		phone.tap('7');
		phone.waitFor(() -> phone.mode() == 2 && phone.menuScreen() == 101, 5000);
		int first = row();
		phone.tap(Phone.DOWN);
		assertEquals(first + 1, row());
		// The digit 8 moves down in menus as the arrow does
		phone.tap('8');
		assertEquals(first + 2, row());
		// The digit 2 moves up, as 8 moves down.
		phone.tap('2');
		assertEquals(first + 1, row());

		// Row 1 is the cup list
		phone.tap(Phone.SELECT);
		phone.waitFor(() -> phone.menuScreen() == 129, 5000);
	}
}
