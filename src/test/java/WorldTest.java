import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The world (class Bag) on map 0 of a new game: 12x10 tiles, spawn door (5,7), pet gift (2,6), healer (4,5),
 * shop (6,5), storage (9,2), ball item (3,8), sign (8,7), door 1 (11,5) to map 1. One game for the class: each
 * test starts at the spawn with no encounters (debug mode) and no grace steps left; tests place the player. */
public class WorldTest extends GameHarness {
	BattleScene s;

	@Before
	public void inTheWorld() {
		s = worldOfANewGame();
		setField(s.bag, "grace", 0);
		s.bag.warpTo(0, 0);
	}

	@After
	public void fairDice() {
		fairRolls();
	}

	@Test
	public void arrowsWalkAndADoorLeadsToTheNextLocationWithItsBanner() {
		press(UP);
		waitAt(5, 6);
		place(10, 5);
		press(RIGHT);
		waitFor("map 1", new Condition() {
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
		catchPet(10, 5);
		s.noEncounter = 0;
		rolls(0);                               // every step meets a wild pet, every escape succeeds
		press(UP);
		waitForScreen(-31);
		assertEquals((byte) 4, field(s, "battleState"));
		press(LEFT);                            // 逃 (escape), which succeeds on roll 0
		press(FIRE);
		waitForWorld();
		assertEquals(5, x());
		assertEquals(6, y());
	}

	@Test
	public void aSoftKeyOpensTheInGameMenuAndBackReturnsToTheWorld() {
		press(SOFT_LEFT);
		waitForScreen(97);
		press(SOFT_RIGHT);
		waitForWorld();
	}

	@Test
	public void theServicesOnMapZero() {
		int pets = s.activeCount, balls = itemCount(9);
		place(3, 6);
		press(LEFT);                            // faces the pet gift (2,6)
		press(FIRE);
		waitForWorld();
		assertEquals(pets + 1, s.activeCount);
		s.party[0].shortStats[0] = 1;
		place(4, 6);
		press(UP);                              // the healer (4,5)
		press(FIRE);
		waitForWorld();
		assertEquals(s.party[0].shortStats[2], s.party[0].shortStats[0]);
		place(3, 7);
		press(DOWN);                            // steps onto 5 balls (3,8)
		waitAt(3, 8);
		waitForWorld();
		assertEquals(balls + 5, itemCount(9));
		assertEquals("a message's last line kept when it ends in a colour code", "宠物球#3", s.wrapText("宠物球#3", 100)[0].toString());
		place(7, 7);
		press(RIGHT);                           // the sign (8,7): its page, '0' ends it
		press(FIRE);
		waitForScreen(51);
		press('0');
		waitForWorld();
		place(6, 6);
		press(UP);                              // the shop (6,5)
		press(FIRE);
		waitForScreen(18);
		int gold = s.gold;
		s.gold = 0;                                          // buying without money: a message, still the shop
		press(FIRE);
		press(FIRE);
		press(FIRE);
		assertTrue(s.captureCount != 0);
		waitForScreenWithoutMessage(18);
		s.gold = gold;
		press(SOFT_RIGHT);
		waitForWorld();
		place(9, 3);
		press(UP);                              // the storage (9,2)
		press(FIRE);
		waitForScreen(65);
		press(SOFT_RIGHT);
		waitForWorld();
	}

	@Test
	public void starOpensTheDebugScreenAndStarLeavesIt() {
		press('*');
		waitForScreen(22);
		assertEquals(-10, s.returnState);
		press('*');
		waitForWorld();
	}

	@Test
	public void saveThenContinueFromTheTitleComesBackToThatPlace() {
		catchPet(3, 4);
		int pets = s.activeCount, species = s.party[pets - 1].stats[0];
		s.bag.warpTo(1, 1);
		s.bag.setEventFlag(1, 3);
		s.bag.triggers[5] = 1;
		press(SOFT_LEFT);                       // 保存游戏, twice
		press(FIRE);
		press(FIRE);
		waitForWorld();
		assertEquals(s.bag.recordValue, canvas().tableData[0]);
		press(SOFT_LEFT);                       // page 1, 回主菜单, twice
		press(RIGHT);
		press(UP);
		press(FIRE);
		press(FIRE);
		waitForTitleMenu();
		s.bag.warpTo(0, 0);                                 // what is not saved must not come back
		press(FIRE);                            // 读取进度
		waitForScreen(-20);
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
		catchPet(10, 5);
		rolls(0);
		((byte[]) field(s, "itemCounts"))[0] = 0;   // the repel comes first in the list
		s.gainItem(14, 1);
		waitForWorld();
		press(SOFT_LEFT);                       // 人物背包, the repel, 使用
		press(DOWN);
		press(DOWN);
		press(FIRE);
		waitForScreen(25);
		press(FIRE);
		press(FIRE);
		waitFor("the repel", new Condition() {
			public boolean holds() {
				return s.bag.repelState == 1 && s.captureCount == 0;
			}
		});
		press(SOFT_RIGHT);
		press(SOFT_RIGHT);
		waitForWorld();
		s.noEncounter = 0;
		stepUpAndBack();                                    // repel (item 14: 50 steps)
		assertEquals(1, s.bag.repelState);
		s.bag.repelState = 0;
		press('*');                             // debug 7: no-encounter mode
		press('7');
		press('*');
		waitForWorld();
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
		catchPet(10, 5);
		int gold = s.gold, pets = petCount(), item0 = itemCount(0);
		press('*');
		press('6');                             // money
		press('9');                             // skateboard
		press('0');                             // capacity level 4
		assertEquals(gold + 1000, s.gold);
		assertEquals(1, s.bag.triggers[5]);
		assertEquals((byte) 30, field(s, "pageSize"));
		press('3');                             // items: 1 x item 0
		press(DOWN);
		press(FIRE);
		waitForScreenWithoutMessage(22);
		assertEquals(item0 + 1, itemCount(0));
		press(SOFT_RIGHT);
		press('4');                             // pets: species 0, level 1
		press(DOWN);
		press(FIRE);
		waitForScreenWithoutMessage(22);
		assertEquals(pets + 1, petCount());
		press(SOFT_RIGHT);
		press('5');                             // events of map 0: set and clear event 1
		press(DOWN);
		press('1');
		assertEquals(2, s.bag.eventFlags[1] & 2);
		press('3');
		assertEquals(0, s.bag.eventFlags[1] & 2);
		press(SOFT_RIGHT);
		press('1');                             // warp to map 2, door 1
		press(RIGHT);
		press(RIGHT);
		press(DOWN);
		press(FIRE);
		waitForWorld();
		assertEquals(2, s.bag.selectedItem);
		assertEquals(11, x());
		press('*');                             // battle: species 0, level 1, then escape
		press(SOFT_RIGHT);
		press('2');
		press(DOWN);
		rolls(0);
		press(FIRE);
		waitForScreen(-31);
		press(LEFT);
		press(FIRE);
		waitForWorld();
		leaveDebugFromItsList();
	}

	@Test
	public void aPartyLostAgainShowsTheDefeatDialogToo() {
		catchPet(10, 5);
		s.bag.menuOpen = true;                              // lost once before
		for (int i = 0; i < s.activeCount; i++)
			s.party[i].shortStats[0] = (short) (i == 0 ? 1 : 0);
		rolls(0);
		press('*');                                         // debug battle: level 70, and a failed escape
		press('2');
		press(UP);
		press(FIRE);
		waitForScreen(-31);
		press(LEFT);
		press(FIRE);
		waitForScreen(60);
		press(FIRE);                            // 61: 继续 reloads the last save
		press(FIRE);
		waitForWorld();
		leaveDebugFromItsList();
	}

	// helpers

	/** The debug screen reopens on the page last used (a battle or warp leaves it there): back to its list, and leave. */
	void leaveDebugFromItsList() {
		press('*');
		press(SOFT_RIGHT);
		press('*');
		waitForWorld();
	}

	/** Two steps, and no battle. */
	void stepUpAndBack() {
		press(UP);
		waitAt(5, 6);
		press(DOWN);
		waitAt(5, 7);
		sleep(100);
		assertEquals(-20, BattleScene.screenId);
	}

	void waitAt(final int x, final int y) {
		waitFor("the player at " + x + "," + y, new Condition() {
			public boolean holds() {
				return x() == x && y() == y && intField(s.bag, "moving") == 0;
			}
		});
	}

	int x() {
		return intField(s.bag, "px");
	}

	int y() {
		return intField(s.bag, "py");
	}
}
