import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TitleMenuTest extends GameHarness {
	@Test
	public void startsOnTheTitleMenuWithEightEntries() {
		// after the two logos the game asks for music (screenState 10): F2 (-7) says no
		BattleScene game = titleMenu(false);
		assertEquals(8, game.items.length);
	}
}
