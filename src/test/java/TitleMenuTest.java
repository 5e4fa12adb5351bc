import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TitleMenuTest {
	@Test
	public void startsOnTheTitleMenuWithEightEntries() {
		final PetGameCanvas canvas = GameHarness.canvas();
		// after the two logos the game asks for music (screenState 10): F2 (-7) says no
		GameHarness.waitFor("the music question", new GameHarness.Condition() {
			public boolean holds() {
				return canvas.screenState == 10;
			}
		});
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.waitFor("the title menu", new GameHarness.Condition() {
			public boolean holds() {
				return canvas.screenState == 40 && ((Integer) GameHarness.field(canvas, "subState")) == 0;
			}
		});
		// enterMenu sets screenState and subState first, then the items (UiRenderer's items)
		final Object game = GameHarness.field(canvas, "game");
		GameHarness.waitFor("the menu's items", new GameHarness.Condition() {
			public boolean holds() {
				return GameHarness.field(game, "items") != null;
			}
		});
		assertEquals(8, ((Object[]) GameHarness.field(game, "items")).length);
	}
}
