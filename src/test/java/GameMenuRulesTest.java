/*
 * Checks the rules behind the in-game menu's screens by driving a BattleScene with key presses and
 * reading its fields. Each test seeds the party, storage and bag through the MenuSteps helpers,
 * presses keys, and asserts on messages, counts and stats. It then backs out until screen -20 is
 * shown again. price reads getItemPrice reflectively, and useOnFirstPet holds the item-box steps
 * shared by the scroll and item tests.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The rules under the menu's screens: prices, capacities, evolution, skill learning and item effects. */
public class GameMenuRulesTest extends MenuSteps {
	/**
	 * The result is narrowed through Number, so the assertion compares plain ints whatever boxed
	 * numeric type the reflective call returns.
	 */
	int price(int page, int index, boolean buying) throws Exception {
		return ((Number) call(s, "getItemPrice", page, index, buying)).intValue();
	}

	/** From the item box: fire on the first entry, the entry label, then fire on the first pet. */
	static void useOnFirstPet(String label) {
		// Expects the item box open with the cursor on the wanted item; pick throws an
		// AssertionError if label is not among the first six entries it steps through.
		press(FIRE);
		pick(label);
		press(FIRE);
	}

	@Test
	public void shopPricesMarkupSellingAndRefusals() throws Exception {
		s.initShop(0, 0);                       // 道具商人
		waitForScreen(18);
		assertEquals(20, price(0, 0, true));    // 小药水
		// Setting actionMode to -1 raises the same price from 20 to 24, that is 20 plus 20/5. It
		// is reset to 0 before the selling price is read, so that lookup is not marked up too.
		s.actionMode = -1;
		assertEquals(24, price(0, 0, true));    // a fifth more in battle
		s.actionMode = 0;
		assertEquals(4, price(0, 0, false));    // sold for a fifth, looked up by item id
		// A full stack of 99 of item 0, with gold to spare, makes capacity the only reason the
		// purchase can fail.
		bag(0, 99);
		s.gold = 1000;
		press(FIRE, FIRE, FIRE);
		assertEquals("数量已到上限", message());
		assertEquals(1000, s.gold);
		waitForNoMessage();
		press(BACK);
		waitForScreen(-20);
		s.initShop(2, 0);                       // 徽章商人: prices by list position, in medals
		waitForScreen(18);
		assertEquals(8, price(2, 0, true));
		// Three medals against a price of 8 make the purchase fail, so the medal count and item 11
		// stay as they were.
		s.medals = 3;
		press(FIRE, FIRE, FIRE);
		assertEquals("徽章不足！", message());
		assertEquals(3, s.medals);
		assertEquals(0, itemCount(11));
		waitForNoMessage();
		press(BACK);
		waitForScreen(-20);
	}

	@Test
	public void capacitiesFollowTheTrainerLevelAndBoundDepositAndWithdraw() {
		// tableData[3] acts as the trainer level in these steps: writing it changes what
		// applyCapacity and tryUpgradeStorage read.
		byte[] t = canvas().tableData;
		s.applyCapacity(true);
		assertEquals("3/5", s.maxPartySize + "/" + s.pageSize);
		// Each row is a level, the expected party size and the expected page size, so level 2
		// gives 4/10, level 3 gives 5/20 and level 4 gives 5/30.
		int[][] sizes = {{2, 4, 10}, {3, 5, 20}, {4, 5, 30}};
		for (int[] l : sizes) {
			t[3] = (byte) l[0];
			s.applyCapacity(false);
			assertEquals(l[1] + "/" + l[2], s.maxPartySize + "/" + s.pageSize);
		}
		t[3] = 1;
		s.catchCounts[26] = 3;
		// With catchCounts[26] at 3 the upgrade is refused and returns 4. At 7 it succeeds with -1
		// and raises t[3] from 1 to 2, which the check below confirms.
		assertEquals(4, s.tryUpgradeStorage(true));     // four kinds are needed
		s.catchCounts[26] = 7;
		assertEquals(-1, s.tryUpgradeStorage(true));
		assertEquals(7, s.tryUpgradeStorage(false));    // asking raises nothing
		assertEquals(2, t[3]);
		// Back at level 1 and reapplied, the party holds 3 and a page holds 5. Five stored pets
		// then fill the storage, and three party pets fill the party.
		t[3] = 1;
		s.catchCounts[26] = 0;
		s.applyCapacity(true);
		party(pet(10, 5, 0), pet(0, 5, 0));
		stored(pet(1, 5, 0), pet(2, 5, 0), pet(3, 5, 0), pet(4, 5, 0), pet(5, 5, 0));
		s.openStorage(0);
		waitForScreen(65);
		// The first pick opens the deposit list, fire chooses the first pet and the second pick
		// confirms; the full storage refuses, so activeCount stays 2.
		pick("存放");
		press(FIRE);
		pick("存放");
		assertEquals("宠物空间已满", message());
		assertEquals(2, s.activeCount);
		waitForNoMessage();
		press(BACK, BACK);
		party(pet(10, 5, 0), pet(0, 5, 0), pet(6, 5, 0));
		pick("取出");
		press(FIRE);
		pick("取出");
		assertEquals("所能携带的宠物已经达到上限！", message());
		assertEquals(5, intField(s, "storedCount"));
		waitForNoMessage();
		press(BACK, BACK, BACK);
		waitForScreen(-20);
	}

	@Test
	public void evolutionNeedsTheLevelAndTheMaterialsAndItem34PicksTheOtherForm() {
		party(pet(0, 4, 2));                    // 铁甲鼠: 2 铁矿石, or with item 34 合金鼠王
		bag(18, 2);
		menu();
		// DOWN and fire open the pet view, and the next fire opens the first pet's options, where
		// pick finds the evolve entry.
		press(DOWN, FIRE, FIRE);
		pick("进化");
		press(FIRE);
		assertEquals("等级没有达到5级，不能进化！", message());
		waitForNoMessage();
		// stats[2] serves as the level here: raising it from 4 to 5 passes the level check, so the
		// single ore is the only thing left to fail.
		s.party[0].stats[2] = 5;
		bag(18, 1);
		press(FIRE);
		assertEquals("材料不足，不能进化！", message());
		assertEquals(1, s.selectedItem);        // turns to the materials page
		waitForNoMessage();
		bag(18, 2, 34, 1);
		press(FIRE);
		// The evolution keeps running after the key press, so the test polls until stateY and
		// captureCount are both back at 0.
		waitFor("the evolution", new Condition() {
			public boolean holds() {
				return s.stateY == 0 && s.captureCount == 0;
			}
		});
		// Species 2 is the form item 34 selects; in GameMenuTest the same pet without it becomes
		// species 1.
		assertEquals(2, s.party[0].stats[0]);
		assertEquals(0, s.party[0].stats[8]);   // no evolutions left
		assertEquals(0, itemCount(18) + itemCount(34));
		press(BACK, BACK);
		waitForScreen(-20);
	}

	@Test
	public void scrollsNeedTheTrainerLevelAFreeSlotOrAReplaceableSkill() {
		// Trainer level 1 is below the level 2 that the skill from item 37 needs.
		canvas().tableData[3] = 1;
		party(pet(10, 5, 0));
		bag(37, 1, 35, 1, 36, 1, 39, 1);        // skills 34 (level 2), 32, 33, 36
		menu();
		// DOWN twice and fire open the item box, and LEFT moves to the scroll tab.
		press(DOWN, DOWN, FIRE, LEFT);
		useOnFirstPet("学习");
		assertEquals("训练师2级才能学", message());
		waitForNoMessage();
		// BACK leaves the refused scroll and DOWN moves to the next one. The next two scrolls fill
		// skill slots 16 and 17.
		press(BACK, DOWN);
		useOnFirstPet("学习");
		waitForNoMessage();
		useOnFirstPet("学习");
		assertEquals(32, s.party[0].stats[16]);
		assertEquals(33, s.party[0].stats[17]);
		waitForNoMessage();
		useOnFirstPet("学习");                  // both slots taken: choose one to replace
		// stateY 1 is the replacement chooser. After the refused pick it still takes a second
		// choice, and replacing slot 17 spends item 39.
		assertEquals(1, s.stateY);
		press(DOWN, DOWN, FIRE);                // 撞击 (25)
		assertEquals("该技能不能替换！", message());
		waitForNoMessage();
		press(UP, UP, FIRE);                    // 坚壁 (33)
		assertEquals(36, s.party[0].stats[17]);
		assertEquals(0, itemCount(39));
		waitForNoMessage();
		// A second copy of item 35 would teach skill 32, which slot 16 already holds.
		bag(35, 1);
		useOnFirstPet("学习");
		assertEquals("火狐已拥有该技能", message());
		waitForNoMessage();
		press(BACK, BACK, BACK);
		waitForScreen(-20);
	}

	@Test
	public void itemsHealRestoreAndReviveAndAreKeptWhenUseless() {
		Pet p = pet(10, 5, 0);
		party(p);
		// The maxima are saved before the current HP (shortStats[0]) and MP (shortStats[1]) are
		// lowered to 1 and 0.
		int hp = p.shortStats[2], mp = p.shortStats[3];
		p.shortStats[0] = 1;
		p.shortStats[1] = 0;
		bag(2, 1, 3, 1, 7, 1, 0, 1);            // 大药水, 小魔水, 复活草, 小药水
		menu();
		press(DOWN, DOWN, FIRE);
		useOnFirstPet("使用");
		assertEquals(hp, p.shortStats[0]);
		useOnFirstPet("使用");
		// From MP 0 the mana item gives half the maximum, rounded down by integer division.
		assertEquals(mp / 2, p.shortStats[1]);
		useOnFirstPet("使用");                   // 复活草 on a living pet
		assertEquals("火狐没有死亡！", message());
		assertEquals(1, itemCount(7));
		waitForNoMessage();
		press(BACK);
		// Once the pet is dead, the revive herb brings it back at 30 percent of its maximum: a
		// maximum of 50 would give 15.
		p.shortStats[0] = 0;
		useOnFirstPet("使用");
		assertEquals(30 * hp / 100, p.shortStats[0]);
		assertEquals(0, itemCount(7));
		p.shortStats[0] = (short) hp;
		useOnFirstPet("使用");                   // 小药水 on a full pet
		assertEquals("火狐不需要使用这个道具", message());
		p.shortStats[0] = 0;
		waitForNoMessage();
		// Fire uses the small potion again, now on a dead pet, and the item is kept once more.
		press(FIRE);
		assertEquals("火狐已经死亡，无法使用！", message());
		assertEquals(1, itemCount(0));
		waitForNoMessage();
		press(BACK, BACK, BACK);
		waitForScreen(-20);
	}
}
