import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/**
 * More Games (screens 132 and 133) and the main-menu row that opens it, with the store links of
 * game.jad and of two test JADs (src/test/resources). All links point at http://localhost/.
 */
public class MenusStoreTest {
	/** What MicroEmulator reports when the MIDlet calls platformRequest (it opens nothing). */
	static final List<String> messages = new ArrayList<String>();
	/**
	 * Messages are matched by their whole text, so this prefix plus the URL must be exact.
	 */
	static final String REQUEST = "MIDlet requests that the device handle the following URL: ";

	Phone phone;

	@BeforeClass
	public static void listen() {
		// One listener for the whole class. Messages come from emulator threads, hence the lock.
		// The list is never cleared, so each test looks only for its own URL.
		Message.addListener((level, title, text, error) -> {
			synchronized (messages) {
				messages.add(text);
			}
		});
	}

	/**
	 * Each test starts its own Phone with its own JAD, so each one is stopped after its test.
	 */
	@After
	public void stop() {
		phone.stop();
	}

	void start(String jad) throws Exception {
		phone = Phone.start("GloftRF07", "target/classes", jad);
		phone.toMainMenu();
	}

	int page() {
		return phone.getInt("GameCanvas", "menuPage");
	}

	void key(int code) throws Exception {
		MenusTest.key(phone, code);
	}

	@Test
	public void okOnALinkLeavesTheGameAndRequestsTheJadUrl() throws Exception {
		start("game.jad");
		MenusTest.open(phone, MenusTest.MORE_GAMES, 132);
		assertEquals(0, page());
		key(Phone.RIGHT);
		assertEquals(1, page());
		key(Phone.LEFT);
		assertEquals(0, page());
		// Three steps right from page 0 reach page 3.
		for (int i = 0; i < 3; i++) {
			key(Phone.RIGHT);
		}
		// Page 3, the full games: URL-WH-RG07, URL-WH-GANG, URL-WH-SCDA, URL-WH
		assertEquals(3, page());
		key(Phone.DOWN);
		assertEquals(2, phone.getInt("GameCanvas", "storeRow"));
		key(Phone.SOFT_RIGHT);
		phone.waitFor(() -> phone.menuScreen() == 133, 5000);

		Object game = phone.midlet();
		// Only a press: the game closes on it, and a release would go to whatever MIDlet is
		// current by then.
		phone.press(Phone.SOFT_RIGHT);
		// The old instance is compared by identity; once it is gone, the current MIDlet is a
		// different object.
		phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != game, 5000);
		assertEquals("destroyApp ran", true, MenusTest.field(game, "destroyed"));
		phone.waitFor(() -> {
			synchronized (messages) {
				return messages.contains(REQUEST + "http://localhost/wh-gang");
			}
		}, 5000);
	}

	@Test
	public void pagesWithoutALinkAreSkippedAndOnlyAUsableLinkOpensTheLeaveScreen() throws Exception {
		// ASP3 a link; MDPL and OPERATOR "DEL"; TO07 without "http"; no full games; one bonus
		// site; no SPORTS: pages 0, 2 and 4 are shown
		start("src/test/resources/menus-pages.jad");
		MenusTest.open(phone, MenusTest.MORE_GAMES, 132);
		assertEquals(0, page());
		key(Phone.RIGHT);
		assertEquals(2, page());
		key(Phone.SOFT_RIGHT);
		// Two frames give the game time to react before the screen is checked.
		phone.frames(2);
		assertEquals("no usable link on page 2", 132, phone.menuScreen());
		key(Phone.RIGHT);
		assertEquals(4, page());
		key(Phone.RIGHT);
		// Paging wraps both ways: right from page 4 goes to 0, and left from 0 goes back to 4.
		assertEquals(0, page());
		key(Phone.LEFT);
		assertEquals(4, page());
		key(Phone.SOFT_RIGHT);
		phone.waitFor(() -> phone.menuScreen() == 133, 5000);
		key(Phone.SOFT_LEFT);
		phone.waitFor(() -> phone.menuScreen() == 132, 5000);

		// Back reloads the menus and returns to the main menu
		key(Phone.SOFT_LEFT);
		// Reloading the menus takes longer, hence 10 s.
		phone.waitFor(() -> phone.mode() == 2 && phone.menuScreen() == 101, 10000);
	}

	@Test
	public void withoutStoreLinksTheMainMenuHasNoMoreGamesRow() throws Exception {
		// every store link "DEL"; two full games "DEL", two absent; no bonus sites
		start("src/test/resources/menus-nostore.jad");
		// With store links the rows run to EXIT = 8, nine in all; without More Games there are
		// eight.
		assertEquals(8, phone.getInt("GameCanvas", "mainMenuSize"));
		// Row 5 is then the options
		MenusTest.open(phone, 5, 120);
	}
}
