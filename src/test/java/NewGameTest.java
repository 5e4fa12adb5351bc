import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class NewGameTest {
	@Test
	public void newGameReachesTheWorldOnItsFirstMap() {
		GameHarness.newGame();
		BattleScene s = GameHarness.scene();
		assertNotNull(s.mapData);
		assertEquals(0, s.bag.selectedItem);
	}
}
