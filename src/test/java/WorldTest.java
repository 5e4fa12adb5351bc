import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The world (class Bag) on map 0 of a new game: 12x10 tiles, spawn door (5,7), pet gift (2,6), healer (4,5),
 * shop (6,5), storage (9,2), ball item (3,8), sign (8,7), door 1 (11,5) to map 1. One game for the class: each
 * test starts at the spawn with no encounters (debug mode) and no grace steps left; tests place the player. */
public class WorldTest {
	static boolean started;
	BattleScene s;

	@Before
	public void inTheWorld() {
		if (!started) {
			GameHarness.newGame();
			started = true;
		}
		s = GameHarness.scene();
		waitWorld();
		s.noEncounter = 1;
		set(Bag.class, s.bag, "grace", 0);
		s.bag.warpTo(0, 0);
	}

	@After
	public void fairDice() {
		set(UiRenderer.class, null, "random", new Random());
	}

	@Test
	public void arrowsWalkAndADoorLeadsToTheNextLocationWithItsBanner() {
		press(GameHarness.UP);
		waitAt(5, 6);
		place(10, 5);
		press(GameHarness.RIGHT);
		waitFor("map 1", new GameHarness.Condition() {
			public boolean holds() {
				return s.bag.selectedItem == 1;
			}
		});
		assertEquals(0, x());
		assertEquals(5, y());
		assertTrue(s.animOffset > 0);
	}

	@Test
	public void aStepMayMeetAWildPetAndTheBattleEndsWhereThePlayerStood() {
		s.catchPet(10, 5, -1, -1);
		waitWorld();
		s.noEncounter = 0;
		alwaysZero();
		press(GameHarness.UP);
		waitFor("the wild battle", new GameHarness.Condition() {
			public boolean holds() {
				return BattleScene.screenId == -31;
			}
		});
		assertEquals((byte) 4, GameHarness.field(s, "battleState"));
		press(GameHarness.LEFT);                // 逃 (escape), which succeeds on roll 0
		press(GameHarness.FIRE);
		waitWorld();
		assertEquals(5, x());
		assertEquals(6, y());
	}

	@Test
	public void aSoftKeyOpensTheInGameMenuAndBackReturnsToTheWorld() {
		press(GameHarness.SOFT_LEFT);
		waitScreen(97);
		press(GameHarness.SOFT_RIGHT);
		waitWorld();
	}

	@Test
	public void theServicesOnMapZero() {
		int pets = s.activeCount, balls = s.findItemSlot(-2, 9, true);
		place(3, 6);
		press(GameHarness.LEFT);                // faces the pet gift (2,6)
		press(GameHarness.FIRE);
		waitWorld();
		assertEquals(pets + 1, s.activeCount);
		s.party[0].shortStats[0] = 1;
		place(4, 6);
		press(GameHarness.UP);                  // the healer (4,5)
		press(GameHarness.FIRE);
		waitWorld();
		assertEquals(s.party[0].shortStats[2], s.party[0].shortStats[0]);
		place(3, 7);
		press(GameHarness.DOWN);                // steps onto 5 balls (3,8)
		waitAt(3, 8);
		waitWorld();
		assertEquals(balls + 5, s.findItemSlot(-2, 9, true));
		place(7, 7);
		press(GameHarness.RIGHT);               // the sign (8,7): its page, '0' ends it
		press(GameHarness.FIRE);
		waitScreen(51);
		press('0');
		waitWorld();
		place(6, 6);
		press(GameHarness.UP);                  // the shop (6,5)
		press(GameHarness.FIRE);
		waitScreen(18);
		int gold = s.gold;
		s.gold = 0;                                          // buying without money: a message, still the shop
		press(GameHarness.FIRE);
		press(GameHarness.FIRE);
		press(GameHarness.FIRE);
		assertTrue(s.captureCount != 0);
		waitWorld(18);
		s.gold = gold;
		press(GameHarness.SOFT_RIGHT);
		waitWorld();
		place(9, 3);
		press(GameHarness.UP);                  // the storage (9,2)
		press(GameHarness.FIRE);
		waitScreen(65);
		press(GameHarness.SOFT_RIGHT);
		waitWorld();
	}

	@Test
	public void starOpensTheDebugScreenAndStarLeavesIt() {
		press('*');
		waitScreen(22);
		assertEquals(-10, s.returnState);
		press('*');
		waitWorld();
	}

	@Test
	public void saveThenContinueFromTheTitleComesBackToThatPlace() {
		s.catchPet(3, 4, -1, -1);
		waitWorld();
		int pets = s.activeCount, species = s.party[pets - 1].stats[0];
		s.bag.warpTo(1, 1);
		s.bag.setEventFlag(1, 3);
		s.bag.triggers[5] = 1;
		press(GameHarness.SOFT_LEFT);           // 保存游戏, twice
		press(GameHarness.FIRE);
		press(GameHarness.FIRE);
		waitWorld();
		assertEquals(s.bag.recordValue, GameHarness.canvas().tableData[0]);
		press(GameHarness.SOFT_LEFT);           // page 1, 回主菜单, twice
		press(GameHarness.RIGHT);
		press(GameHarness.UP);
		press(GameHarness.FIRE);
		press(GameHarness.FIRE);
		final PetGameCanvas c = GameHarness.canvas();
		waitFor("the title", new GameHarness.Condition() {
			public boolean holds() {
				return c.screenState == 40 && s.items != null;
			}
		});
		s.bag.warpTo(0, 0);                                 // what is not saved must not come back
		press(GameHarness.FIRE);                // 读取进度
		waitFor("the world", new GameHarness.Condition() {
			public boolean holds() {
				return c.screenState == 30 && BattleScene.screenId == -20;
			}
		});
		assertEquals(1, s.bag.selectedItem);
		assertEquals(11, x());
		assertEquals(5, y());
		assertEquals(8, s.bag.eventFlags[3]);
		assertEquals(1, s.bag.triggers[5]);
		assertEquals(pets, s.activeCount);
		assertEquals(species, s.party[pets - 1].stats[0]);
	}

	@Test
	public void noWildPetWithTheRepelInNoEncounterModeOrWithoutALivingPet() {
		s.catchPet(10, 5, -1, -1);
		waitWorld();
		alwaysZero();
		((byte[]) GameHarness.field(s, "itemCounts"))[0] = 0;   // the repel comes first in the list
		s.gainItem(14, 1);
		waitWorld();
		press(GameHarness.SOFT_LEFT);           // 人物背包, the repel, 使用
		press(GameHarness.DOWN);
		press(GameHarness.DOWN);
		press(GameHarness.FIRE);
		waitScreen(25);
		press(GameHarness.FIRE);
		press(GameHarness.FIRE);
		waitFor("the repel", new GameHarness.Condition() {
			public boolean holds() {
				return s.bag.repelState == 1 && s.captureCount == 0;
			}
		});
		press(GameHarness.SOFT_RIGHT);
		press(GameHarness.SOFT_RIGHT);
		waitWorld();
		s.noEncounter = 0;
		stepUpAndBack();                                    // repel (item 14: 50 steps)
		assertEquals(1, s.bag.repelState);
		s.bag.repelState = 0;
		press('*');                             // debug 7: no-encounter mode
		press('7');
		press('*');
		waitWorld();
		assertEquals(1, s.noEncounter);
		stepUpAndBack();
		s.noEncounter = 0;
		for (int i = 0; i < s.activeCount; i++)
			s.party[i].shortStats[0] = 0;
		stepUpAndBack();                                    // no living pet
		s.restoreParty(false);
	}

	@Test
	public void theDebugScreensEntriesRun() {
		s.catchPet(10, 5, -1, -1);
		waitWorld();
		int gold = s.gold, pets = pets(), item0 = s.findItemSlot(-2, 0, true);
		press('*');
		press('6');                             // money
		press('9');                             // skateboard
		press('0');                             // capacity level 4
		assertEquals(gold + 1000, s.gold);
		assertEquals(1, s.bag.triggers[5]);
		assertEquals((byte) 30, GameHarness.field(s, "pageSize"));
		press('3');                             // items: 1 x item 0
		press(GameHarness.DOWN);
		press(GameHarness.FIRE);
		waitWorld(22);
		assertEquals(item0 + 1, s.findItemSlot(-2, 0, true));
		press(GameHarness.SOFT_RIGHT);
		press('4');                             // pets: species 0, level 1
		press(GameHarness.DOWN);
		press(GameHarness.FIRE);
		waitWorld(22);
		assertEquals(pets + 1, pets());
		press(GameHarness.SOFT_RIGHT);
		press('5');                             // events of map 0: set and clear event 1
		press(GameHarness.DOWN);
		press('1');
		assertEquals(2, s.bag.eventFlags[1] & 2);
		press('3');
		assertEquals(0, s.bag.eventFlags[1] & 2);
		press(GameHarness.SOFT_RIGHT);
		press('1');                             // warp to map 2, door 1
		press(GameHarness.RIGHT);
		press(GameHarness.RIGHT);
		press(GameHarness.DOWN);
		press(GameHarness.FIRE);
		waitWorld();
		assertEquals(2, s.bag.selectedItem);
		assertEquals(11, x());
		press('*');                             // battle: species 0, level 1, then escape
		press(GameHarness.SOFT_RIGHT);
		press('2');
		press(GameHarness.DOWN);
		alwaysZero();
		press(GameHarness.FIRE);
		waitScreen(-31);
		press(GameHarness.LEFT);
		press(GameHarness.FIRE);
		waitWorld();
		leaveDebugFromItsList();
	}

	@Test
	public void aPartyLostAgainShowsTheDefeatDialogToo() {
		s.catchPet(10, 5, -1, -1);
		waitWorld();
		s.bag.menuOpen = true;                              // lost once before
		for (int i = 0; i < s.activeCount; i++)
			s.party[i].shortStats[0] = (short) (i == 0 ? 1 : 0);
		alwaysZero();
		press('*');                                         // debug battle: level 70, and a failed escape
		press('2');
		press(GameHarness.UP);
		press(GameHarness.FIRE);
		waitScreen(-31);
		press(GameHarness.LEFT);
		press(GameHarness.FIRE);
		waitScreen(60);
		press(GameHarness.FIRE);                            // 61: 继续 reloads the last save
		press(GameHarness.FIRE);
		waitWorld();
		leaveDebugFromItsList();
	}

	// helpers

	/** The debug screen reopens on the page last used (a battle or warp leaves it there): back to its list, and leave. */
	void leaveDebugFromItsList() {
		press('*');
		press(GameHarness.SOFT_RIGHT);
		press('*');
		waitWorld();
	}

	/** Two steps, and no battle. */
	void stepUpAndBack() {
		press(GameHarness.UP);
		waitAt(5, 6);
		press(GameHarness.DOWN);
		waitAt(5, 7);
		GameHarness.sleep(100);
		assertEquals(-20, BattleScene.screenId);
	}

	void waitScreen(final int id) {
		waitFor("screen " + id, new GameHarness.Condition() {
			public boolean holds() {
				return BattleScene.screenId == id;
			}
		});
	}

	void waitWorld() {
		waitWorld(-20);
	}

	/** Screen id, and no message showing. */
	void waitWorld(final int id) {
		waitFor("screen " + id + ", no message", new GameHarness.Condition() {
			public boolean holds() {
				return BattleScene.screenId == id && s.captureCount == 0;
			}
		});
	}

	void waitAt(final int x, final int y) {
		waitFor("the player at " + x + "," + y, new GameHarness.Condition() {
			public boolean holds() {
				return x() == x && y() == y && (Integer) GameHarness.field(s.bag, "moving") == 0;
			}
		});
	}

	/** Like GameHarness.press, but released once taken (cleared, or its repeat cooldown started): taken once, not repeated. */
	static void press(int key) {
		PetGameCanvas c = GameHarness.canvas();
		c.keyPressed(key);
		for (int i = 0; i < 30 && PetGameCanvas.keyPending && (Byte) GameHarness.field(c, "keyCooldown") == 0; i++)
			GameHarness.sleep(10);
		c.keyReleased(key);
		GameHarness.sleep(120);
	}

	static void waitFor(String what, GameHarness.Condition c) {
		GameHarness.waitFor(what, c);
	}

	int pets() {
		return s.activeCount + (Byte) GameHarness.field(s, "storedCount");
	}

	int x() {
		return (Integer) GameHarness.field(s.bag, "px");
	}

	int y() {
		return (Integer) GameHarness.field(s.bag, "py");
	}

	void place(int x, int y) {
		set(Bag.class, s.bag, "px", x);
		set(Bag.class, s.bag, "py", y);
	}

	/** randomInt always 0: every step meets a wild pet, every escape succeeds. */
	static void alwaysZero() {
		set(UiRenderer.class, null, "random", new Random() {
			public int nextInt() {
				return 0;
			}
		});
	}

	static void set(Class<?> c, Object o, String name, Object v) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			f.set(o, v);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
