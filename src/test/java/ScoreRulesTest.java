/*
 * Checks the score menu against a title-screen BattleScene kept in static fields across tests,
 * with each test building a fresh ScoreMenu through titleAndMenu. The score is read from
 * catchScore, from cursor and from record 1 of the wsh store. The QQ text is edited through
 * handleInputKey, the pages are turned through handleKey, and pausing goes through hideNotify on
 * the canvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The rules under the score menu: the score, the QQ number's editing, its pages, the pause around it. */
public class ScoreRulesTest extends GameHarness {
	static PetGameCanvas c;
	static BattleScene s;

	/**
	 * Reaches the title only on the first call. Each call opens a new ScoreMenu, so open() runs
	 * again over the current catchCounts and score.
	 */
	static ScoreMenu titleAndMenu() {
		if (c == null) {
			s = titleMenu(false);
			c = canvas();
		}
		if (s.catchCounts == null)
			s.loadCollection();
		ScoreMenu m = new ScoreMenu(s);
		m.open();
		return m;
	}

	/** Record 1 of the "wsh" store, the little-endian int loadSettings reads. */
	static int kept() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("wsh", false);
		byte[] b = rs.getRecord(1);
		rs.closeRecordStore();
		// The bytes are little-endian: 40, 0, 0, 0 give 40.
		return (b[3] & 0xFF) << 24 | (b[2] & 0xFF) << 16 | (b[1] & 0xFF) << 8 | b[0] & 0xFF;
	}

	@Test
	public void scoreIsTwoPointsPerCaughtPercentAndTheHigherIsKept() throws Exception {
		titleAndMenu();
		s.score = 0;
		// With 5 in catchCounts[26] the score is 40, and 25 gives 200: two points per percent of a
		// total of 25.
		s.catchCounts[26] = 5;
		ScoreMenu m = titleAndMenu();
		assertEquals(40, s.catchScore);
		assertEquals(40, s.cursor);
		assertEquals(40, kept());
		assertTrue(((String[]) field(m, "pageTexts"))[0].endsWith("累计最高QQ积分20分!"));
		s.catchCounts[26] = 25;
		titleAndMenu();
		assertEquals(200, s.cursor);
		assertEquals(200, kept());
		// a higher score kept before wins over the catch score, and the store keeps it
		s.score = 300;
		titleAndMenu();
		assertEquals(200, s.catchScore);
		assertEquals(300, s.cursor);
		assertEquals(200, kept());
	}

	@Test
	public void qqNumberHoldsThirteenDigitsAndTheCursorStaysInTheText() {
		ScoreMenu m = titleAndMenu();
		s.countText = "";
		for (int i = 0; i < 15; i++)
			m.handleInputKey('7');
		assertEquals(13, s.countText.length());
		for (int i = 0; i < 20; i++)
			m.handleInputKey(LEFT);
		// cursorCol counts back from the end of the text, so it stops at minus the length, and *
		// there deletes nothing.
		assertEquals(-13, m.cursorCol);
		m.handleInputKey('*');
		assertEquals(13, s.countText.length());
		for (int i = 0; i < 20; i++)
			m.handleInputKey(RIGHT);
		assertEquals(0, m.cursorCol);
		s.countText = "12";
		// With the cursor one place left of the end, 5 goes between the digits, giving 152, and *
		// removes it again.
		m.handleInputKey(LEFT);
		m.handleInputKey('5');
		m.handleInputKey('#');
		assertEquals("152", s.countText);
		m.handleInputKey('*');
		assertEquals("12", s.countText);
	}

	@Test
	public void scorePagesHoldFourteenCharactersAndStopAtTheEnds() {
		ScoreMenu m = titleAndMenu();
		int before = BattleScene.screenId;
		// Up from the first entry wraps to the rules: 55 characters, 8 lines, 4 pages
		m.handleKey(UP);
		assertEquals(4, field(m, "pageCount"));
		// SOFT_LEFT turns forward and currentPage counts from 1. It stops at 4 while the screen
		// stays the same.
		m.handleKey(SOFT_LEFT);
		assertEquals(2, field(m, "currentPage"));
		for (int i = 0; i < 5; i++)
			m.handleKey(RIGHT);
		m.handleKey(SOFT_LEFT);
		assertEquals(4, field(m, "currentPage"));
		assertEquals(before, BattleScene.screenId);
		for (int i = 0; i < 5; i++)
			m.handleKey(LEFT);
		assertEquals(1, field(m, "currentPage"));
	}

	@Test
	public void uploadDoesNotPauseButTheTitleDoesAfterItsWayBack() {
		titleAndMenu();
		titleEntry(5);
		press(FIRE);
		press(DOWN);
		while (BattleScene.screenId != -125)
			press(SOFT_LEFT);
		// After the upload screen, hideNotify leaves screenState at 40; after two SOFT_RIGHTs back
		// to the title it gives 103.
		c.hideNotify();
		assertEquals(40, c.screenState);
		press(SOFT_RIGHT);
		press(SOFT_RIGHT);
		c.hideNotify();
		assertEquals(103, c.screenState);
	}
}
