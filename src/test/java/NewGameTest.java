import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest extends GameHarness {
	@Test
	public void newGameReachesTheWorldOnItsFirstMap() {
		// an old world record (map 3) that the new game must reset
		byte[] old = new byte[77];
		old[1] = 3;
		canvas();
		scene().accessRecord(Bag.REC, old, 2);
		newGame();
		BattleScene s = scene();
		assertEquals(-1, s.accessRecord(Bag.REC, null, 1)[0]);
		assertEquals(20, s.loadProgress);                      // the loading bar was full
		assertNotNull(s.mapData);
		assertEquals(0, s.bag.selectedItem);
		assertEquals(5, field(s.bag, "px"));                 // door 0 of map 0 is (5,7)
		assertEquals(7, field(s.bag, "py"));
		assertTrue(s.animOffset > -20);                      // the location's name banner
	}
}
