import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The rules under the score menu: the score, the QQ number's editing, its pages, the pause around it. */
public class ScoreRulesTest {
	static PetGameCanvas c;
	static BattleScene s;

	static ScoreMenu titleAndMenu() {
		if (c == null) {
			c = GameHarness.canvas();
			GameHarness.waitFor("the music question", new GameHarness.Condition() {
				public boolean holds() {
					return c.screenState == 10;
				}
			});
			GameHarness.press(GameHarness.SOFT_RIGHT);
			GameHarness.waitFor("the title menu", new GameHarness.Condition() {
				public boolean holds() {
					return c.screenState == 40 && GameHarness.scene().items != null;
				}
			});
			s = GameHarness.scene();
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
		return (b[3] & 0xFF) << 24 | (b[2] & 0xFF) << 16 | (b[1] & 0xFF) << 8 | b[0] & 0xFF;
	}

	@Test
	public void scoreIsTwoPointsPerCaughtPercentAndTheHigherIsKept() throws Exception {
		titleAndMenu();
		s.score = 0;
		s.catchCounts[26] = 5;
		ScoreMenu m = titleAndMenu();
		assertEquals(40, s.menuIndex1);
		assertEquals(40, s.cursor);
		assertEquals(40, kept());
		assertTrue(((String[]) GameHarness.field(m, "pageTexts"))[0].endsWith("累计最高QQ积分20分!"));
		s.catchCounts[26] = 25;
		titleAndMenu();
		assertEquals(200, s.cursor);
		assertEquals(200, kept());
		// a higher score kept before wins over the catch score, and the store keeps it
		s.score = 300;
		titleAndMenu();
		assertEquals(200, s.menuIndex1);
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
			m.handleInputKey(GameHarness.LEFT);
		assertEquals(-13, m.cursorCol);
		m.handleInputKey('*');
		assertEquals(13, s.countText.length());
		for (int i = 0; i < 20; i++)
			m.handleInputKey(GameHarness.RIGHT);
		assertEquals(0, m.cursorCol);
		s.countText = "12";
		m.handleInputKey(GameHarness.LEFT);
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
		m.handleKey(GameHarness.UP);
		assertEquals(4, GameHarness.field(m, "pageCount"));
		m.handleKey(GameHarness.SOFT_LEFT);
		assertEquals(2, GameHarness.field(m, "currentPage"));
		for (int i = 0; i < 5; i++)
			m.handleKey(GameHarness.RIGHT);
		m.handleKey(GameHarness.SOFT_LEFT);
		assertEquals(4, GameHarness.field(m, "currentPage"));
		assertEquals(before, BattleScene.screenId);
		for (int i = 0; i < 5; i++)
			m.handleKey(GameHarness.LEFT);
		assertEquals(1, GameHarness.field(m, "currentPage"));
	}

	@Test
	public void uploadDoesNotPauseButTheTitleDoesAfterItsWayBack() {
		titleAndMenu();
		while (s.stateZ != 5)
			GameHarness.press(GameHarness.RIGHT);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.DOWN);
		while (BattleScene.screenId != -125)
			GameHarness.press(GameHarness.SOFT_LEFT);
		c.hideNotify();
		assertEquals(40, c.screenState);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		c.hideNotify();
		assertEquals(103, c.screenState);
	}
}
