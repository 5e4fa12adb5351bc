import static org.junit.Assert.*;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The battle's jobs as a player runs them, from a wild encounter in the world. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest extends BattleSteps {
	@Test
	public void j0AnItemTabLeftEmptyKeepsAUsableCursorOnceItFills() throws Exception {
		start();
		setField(s, "itemCounts", new byte[3]);
		s.scratchA[0] = s.scratchB[0] = 0;
		key(SOFT_LEFT);
		key(DOWN);
		key(DOWN);
		key(FIRE);   // 人物背包, its empty 战斗道具 tab
		key(DOWN);
		key(BACK);
		key(BACK);
		place(3, 7);
		key(DOWN);   // steps onto 5 宠物球 (3,8)
		waitFor("the balls", new Condition() {
			public boolean holds() {
				return itemCount(9) == 5;
			}
		});
		world();
		key(SOFT_LEFT);
		key(DOWN);
		key(DOWN);
		key(FIRE);
		assertEquals(25, BattleScene.screenId);
		assertEquals(0, s.selected);
		key(BACK);
		key(BACK);
		int pets = petCount();
		battle(0);
		rolls(99);   // the ball misses and the wild pet flees: the party stays as the later tests expect
		command(1);
		key(FIRE);
		key(FIRE);   // 使用: the ball
		world();
		assertEquals(4, itemCount(9));
		assertEquals(pets, petCount());
	}

	@Test
	public void j1OpensWithBothPetsAndTheCommandMenu() throws Exception {
		battle();
		assertArrayEquals(new String[] {"攻", "道", "宠", "商", "逃"}, s.items);
		assertEquals(10, pet().stats[0]);
		assertTrue(enemy().shortStats[0] > 0);
		assertNotNull(field(s, "browImages"));
		leave();
	}

	@Test
	public void j2AttackRefusesPassiveAndTooCostlySkillsThenRunsTheTurn() throws Exception {
		battle();
		pet().stats[16] = 35;      // a passive skill (必中) in the pet's list
		pet().shortStats[1] = 0;   // no MP for 撕咬 (skill 10, cost 3)
		command(0);
		byte[] cells = (byte[]) field(s, "gridCells");
		assertEquals("the cursor skips the passive skill", 25, cells[s.selected]);
		key(UP);
		key(FIRE);
		assertEquals("被动技能无法使用!", message());
		key(DOWN);
		key(DOWN);
		assertEquals(10, cells[s.selected]);
		key(FIRE);
		assertEquals("需要的法力值不够！", message());
		assertEquals(3, intField(s, "subState"));
		key(UP);
		int hp = enemy().shortStats[0], own = pet().shortStats[0];
		rolls(0);
		key(FIRE);
		menu();
		assertTrue("the pet hit", enemy().shortStats[0] < hp);
		assertTrue("the enemy answered", pet().shortStats[0] < own);
		leave();
	}

	@Test
	public void j3ItemsInBattleHealRestoreAndGoBack() throws Exception {
		battle();
		s.addItemCount(0, 1);
		s.addItemCount(3, 1);
		s.addItemCount(6, 1);
		enemy().stats[4] = 0;   // the enemy's answer takes 1 HP
		Pet p = pet();
		int max = p.shortStats[2], mp = p.shortStats[3];
		int[][] uses = {{0, 10 + 30 + 20 * max / 100, -1}, {3, -1, mp / 2}, {6, max, mp}};
		for (int i = 0; i < uses.length; i++) {
			p.shortStats[0] = 10;
			p.shortStats[1] = 0;
			command(1);
			assertEquals(25, BattleScene.screenId);
			pick(uses[i][0]);
			key(FIRE);   // 使用
			key(FIRE);
			assertEquals(35, BattleScene.screenId);
			key(FIRE);   // on the fighting pet
			assertEquals(uses[i][1] < 0 ? 10 : uses[i][1], p.shortStats[0]);
			assertEquals(uses[i][2] < 0 ? 0 : uses[i][2], p.shortStats[1]);
			assertEquals(0, s.findItemSlot(0, uses[i][0], true));
			menu();
		}
		command(1);
		key(BACK);
		assertEquals(-31, BattleScene.screenId);
		assertEquals(2, intField(s, "subState"));
		leave();
	}

	@Test
	public void j4ChangePetOnlyToALivingOne() throws Exception {
		secondPetInTheParty();
		battle();
		command(2);
		assertEquals(35, BattleScene.screenId);
		key(DOWN);
		key(FIRE);
		key(FIRE);   // 参战
		menu();
		assertEquals(0, pet().stats[0]);
		s.party[1].shortStats[0] = 0;   // the 火狐, now waiting
		command(2);
		key(DOWN);
		key(FIRE);
		key(FIRE);
		assertEquals("当前宠物不能参战", message());
		key(BACK);
		menu();
		assertEquals(0, pet().stats[0]);
		leave();
	}

	@Test
	public void j5ShopInBattleAndBack() throws Exception {
		battle();
		s.gold = 1000;
		command(3);
		assertEquals(18, BattleScene.screenId);
		key(FIRE);   // 道具商人
		key(FIRE);   // the first item, one of it
		key(FIRE);
		key(FIRE);
		assertEquals(1000 - 24, s.gold);   // 20 gold +20% in battle
		key(BACK);
		key(BACK);
		assertEquals(-31, BattleScene.screenId);
		leave();
	}

	@Test
	public void j6EscapeOnlyFromAWildBattleAndAFailureCostsTheTurn() throws Exception {
		battle();
		battleType(2);   // not a wild battle
		command(4);
		assertEquals("无法逃跑！", message());
		battleType(4);
		enemy().stats[3] = 127;   // fast enough to hit whatever the roll
		int hp = pet().shortStats[0];
		rolls(95);   // at or above the escape chance (60 + the level gap)
		command(4);
		assertEquals("逃跑失败！", message());
		menu();
		assertTrue("the enemy took the turn", pet().shortStats[0] < hp);
		leave();
	}

	@Test
	public void j7CaptureWithABall() throws Exception {
		battle();
		s.addItemCount(11, 1);
		int pets = petCount(), species = enemy().stats[0];
		rolls(0);
		command(1);
		pick(11);
		key(FIRE);
		key(FIRE);
		world();
		assertEquals(0, s.findItemSlot(0, 11, true));
		assertEquals(pets + 1, petCount());
		assertEquals(2, s.catchCounts[species]);
	}

	@Test
	public void j8VictoryGivesExperienceLevelsUpAndDrops() throws Exception {
		battle();
		((boolean[]) field(s, "enabled"))[0] = true;
		Pet p = pet();
		p.stats[8] = 1;   // an evolution left (the gift's count is rolled)
		p.shortStats[4] = (short) (210 * p.stats[2] / 10 - 3);
		int level = p.stats[2];
		enemy().shortStats[0] = 1;
		rolls(0);
		command(0);
		key(FIRE);
		waitFor("the level-up screen", new Condition() {
			public boolean holds() {
				return BattleScene.screenId == -15 && s.battlePhase == 1;
			}
		});
		assertEquals(level + 1, p.stats[2]);
		world();
		assertTrue(message(), message().endsWith("可以进化了"));
		assertEquals("a chest", 1, s.findItemSlot(1, 16, true));
		s.addItemCount(17, 1);   // its key, as the shop sells it
		int potions = s.findItemSlot(0, 0, true);
		rolls(0);   // row 0 of data/box.d, its first item: 小药水 (0)
		key(SOFT_LEFT);
		key(DOWN);
		key(DOWN);
		key(FIRE);   // 人物背包
		key(RIGHT);  // 辅助道具
		pick(16);
		key(FIRE);
		key(FIRE);   // 使用
		assertEquals(potions + 1, s.findItemSlot(0, 0, true));
		assertEquals(0, s.findItemSlot(1, 16, true));
		key(BACK);
		key(BACK);
		waitForScreen(-20);
	}

	/** The only living pet, at 1 HP, attacks and falls to the answer: the battle-lost screen. */
	static void lose() throws Exception {
		battle();
		for (int i = 1; i < s.activeCount; i++)
			s.party[i].shortStats[0] = 0;
		pet().shortStats[0] = 1;
		rolls(0);
		command(0);
		key(FIRE);
		waitForScreen(60);
		key(FIRE);
		assertArrayEquals(new String[] {"继续", "放弃"}, s.items);
	}

	@Test
	public void j9DefeatThenContinueOrGiveUp() throws Exception {
		start();
		s.packState();
		lose();
		key(FIRE);   // 继续: the save is read again
		waitForScreen(-20);
		assertEquals(s.party[0].shortStats[2], s.party[0].shortStats[0]);
		lose();
		key(DOWN);
		key(FIRE);   // 放弃: the title
		waitForTitleMenu();
	}
}

/** Battles and the steps in them, shared by BattleTest and BattleRulesTest. */
abstract class BattleSteps extends GameHarness {
	static BattleScene s;

	static Pet pet() {
		return s.party[((byte[][]) field(s, "battleTable"))[1][0]];
	}

	static Pet enemy() {
		return ((Pet[]) field(s, "enemies"))[((byte[][]) field(s, "battleTable"))[0][0]];
	}

	/** Waits for the command menu of a new round, dismissing messages that wait for a key. */
	static void menu() {
		waitFor("the command menu", new Condition() {
			public boolean holds() {
				if (s.captureCount < 0 && intField(s, "animTimer") == 0)
					press(FIRE);
				return BattleScene.screenId == -31 && intField(s, "subState") == 2 && s.captureCount == 0;
			}
		});
	}

	/** Waits for the world, dismissing messages and passing the level-up screens. */
	static void world() {
		waitFor("the world", new Condition() {
			public boolean holds() {
				if (s.captureCount < 0 && intField(s, "animTimer") == 0 || BattleScene.screenId == -15 && intField(s, "animTimer") == 0)
					press(FIRE);
				return BattleScene.screenId == -20;
			}
		});
	}

	/** Presses a key once no timed message holds the keys. */
	static void key(int k) {
		waitForScreenWithoutMessage(BattleScene.screenId);
		press(k);
	}

	/** Chooses command i (攻 道 宠 商 逃) in the command menu. */
	static void command(int i) {
		while (s.menuIndex != i)
			key(RIGHT);
		key(FIRE);
	}

	/** Moves the cursor of the list on screen to the row of item id. */
	static void pick(int id) {
		int row = s.findItemSlot(-2, id, false);
		while (s.selected != row)
			key(DOWN);
	}

	/** Once per test JVM: a new game and a level-5 火狐 (species 10) as the gift spot gives it. */
	static void start() {
		if (s == null) {
			s = worldOfANewGame();
			catchPet(10, 5);
		}
	}

	/** A 铁甲鼠 (species 0, level 5) waits in the party behind the fighting pet. */
	static void secondPetInTheParty() {
		start();
		if (s.activeCount < 2)
			catchPet(0, 5);
	}

	/** A wild encounter in the world, started as Bag starts one. */
	static BattleScene battle() {
		return battle(-1);
	}

	/** The same with every roll at roll while the encounter is made (0: 嫩芽兔, level 1, on 青木林). */
	static BattleScene battle(int roll) {
		start();
		waitForScreen(-20);
		rolls(roll);
		s.restoreParty(false);
		s.setBattleType(4);
		s.startEncounter();
		menu();
		fairRolls();
		return s;
	}

	/** Sets the battle's type: 4 a wild battle, 2 one where special skills are tried and there is no escape. */
	static void battleType(int type) {
		setField(s, "battleState", (byte) type);
	}

	/** Escapes (every roll passing) and waits for the world. */
	static void leave() {
		menu();
		rolls(0);
		command(4);
		waitForScreen(-20);
	}

	/** A test that failed half-way restores the party's order and leaves as screen -11 does. */
	@After
	public void backToTheWorld() throws Exception {
		if (s != null && canvas().screenState == 30 && BattleScene.screenId != -20 && field(s, "battleTable") != null) {
			call(s, "sortBySpeed");
			BattleScene.screenId = -11;
			waitForScreen(-20);
		}
	}
}
