import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Image;

public final class BattleScene extends UiRenderer {
    public Vis view;
    public Pet[] activeParty;
    private Pet[] storage;
    public int money = 1000;
    public byte shop = 3;
    public byte sizeOfScience = 10;
    public byte[] catchCounts;
    public byte actionMode = 1;
    public byte menuIndex;
    public byte activeCount2;
    private byte activeCount;
    private byte subState = 0;
    private byte phase;
    private byte battleState;
    private byte[][][] itemTable;
    private byte[] itemCounts;
    StringBuffer[] actionNames;
    private StringBuffer[] itemNames;
    private Image[] itemIcons3;
    private short[][] itemData;
    public byte menuState;
    private byte menuStep = 0;
    private short counter;
    private short baseGain;
    public byte[][] table2;
    private boolean[] shouldShowItems = {true, true, true, true, true};
    private byte[][] slotFlags;
    public byte sceneMode = 0;
    private byte[][] warriorLevelTable;
    private short[][] techData;
    private short[] previousStats;
    private byte scratchE;
    public byte[] levelLimit;
    public byte[][] enemyNamesTable;
    public byte[][] itemAttributes;

    private void openPetView() {
        GameData.timer = 20;
        view.step = 0;
        menuState = 0;
        menuStep = 0;
        GameData.clearGameFlag();
        view.target = null;
        new PetView(this, 0);
    }

    // Party and storage capacity for the current capacity level.
    public final void applyCapacity(boolean initial) {
        if (initial) {
            shop = 3;
            // Initial capacity: three party slots and five storage slots. Level 1 on a non-initial
            // call leaves both fields unchanged.
            sizeOfScience = 5;
            return;
        }
        if (GameData.settings[3] == 2) {
            shop = 4;
            sizeOfScience = 10;
            return;
        }
        if (GameData.settings[3] == 3) {
            shop = 5;
            sizeOfScience = 20;
            return;
        }
        if (GameData.settings[3] == 4) {
            shop = 5;
            sizeOfScience = 30;
        }
    }

    // Raises the capacity level once enough pets are collected; otherwise returns the count still required.
    public final byte tryUpgradeStorage(boolean apply) {
        switch (GameData.settings[3]) {
            case 1:
                // catchCounts[26] > 3 means at least four distinct pets.
                if (apply && catchCounts[26] > 3) {
                    GameData.settings[3] = 2;
                    break;
                }
                return 4;
            case 2:
                if (apply && catchCounts[26] > 6) {
                    GameData.settings[3] = 3;
                    break;
                }
                return 7;
            case 3:
                if (apply && catchCounts[26] > 9) {
                    GameData.settings[3] = 4;
                    break;
                }
                return 10;
            default:
                break;
        }
        return -1;
    }

    // Pet record: the stats bytes followed by five little-endian shorts.
    private static void writePet(ByteArrayOutputStream stream, Pet p) throws IOException {
        // The record only lines up with readPet if stats is exactly 20 bytes, since readPet always
        // reads 20.
        stream.write(p.stats);
        for (int i = 0; i < p.shortStats.length; i++) {
            short s = p.shortStats[i];
            // Low byte first, so 300 is written as 0x2C then 0x01.
            stream.write((byte) s);
            stream.write((byte) (s >> 8));
        }
    }

    private void readPet(ByteArrayInputStream stream, Pet p) throws IOException {
        p.stats = new byte[20];
        p.shortStats = new short[5];
        stream.read(p.stats);
        tempBytes = new byte[10];
        stream.read(tempBytes);
        for (int i = 0; i < 5; i++) {
            // Rebuilds each short from its byte pair, masking both bytes so a high low byte does
            // not sign-extend: 0x2C, 0x01 gives 300.
            p.shortStats[i] = (short) ((tempBytes[1 + (i << 1)] & 0xff) << 8 | tempBytes[i << 1] & 0xff);
        }
        tempBytes = null;
    }

    private void savePets(int target) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        int i = 0;
        try {
            if (target == 0) {
                // The count is a single byte ahead of the records, matching the single read in
                // loadPets.
                stream.write(activeCount);
                for (; i < activeCount; i++) {
                    writePet(stream, storage[i]);
                }
                accessRecord(8, stream.toByteArray(), 2);
            } else {
                stream.write(activeCount2);
                for (; i < activeCount2; i++) {
                    writePet(stream, activeParty[i]);
                }
                accessRecord(9, stream.toByteArray(), 2);
            }
            stream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void loadPets(int target) {
        // Target 0 uses record 8 (storage) and target 1 uses record 9 (party), the same numbers
        // savePets writes.
        recordData = accessRecord(target + 8, null, 1);
        int i = 0;
        try {
            ByteArrayInputStream stream;
            if (target == 0) {
                storage = new Pet[80];
                // A first byte of -1 marks an empty record; the arrays are still allocated, so
                // callers get an empty storage or party rather than null.
                if (recordData[0] == -1) {
                    activeCount = 0;
                    return;
                }
                stream = new ByteArrayInputStream(recordData);
                activeCount = (byte) stream.read();
                for (; i < activeCount; i++) {
                    storage[i] = new Pet();
                    readPet(stream, storage[i]);
                }
            } else {
                activeParty = new Pet[5];
                if (recordData[0] == -1) {
                    activeCount2 = 0;
                    return;
                }
                stream = new ByteArrayInputStream(recordData);
                activeCount2 = (byte) stream.read();
                for (; i < activeCount2; i++) {
                    activeParty[i] = new Pet();
                    readPet(stream, activeParty[i]);
                }
            }
            stream.close();
            recordData = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void loadCatchCounts() {
        recordData = accessRecord(6, null, 1);
        if (recordData[0] == -1) {
            catchCounts = new byte[28];
            for (int i = 0; i < catchCounts.length; i++) {
                catchCounts[i] = 0;
            }
        } else {
            catchCounts = recordData;
        }
        recordData = null;
    }

    public final void loadSettings() {
        recordData = accessRecord(10, null, 1);
        if (recordData[0] == -1) {
            applyCapacity(true);
            GameData.resetSettings();
        } else {
            GameData.settings = recordData;
            applyCapacity(false);
        }
        recordData = null;
    }

    // Record layout: three group counts, then (id, quantity) pairs group after group.
    public final void loadItems() {
        recordData = accessRecord(4, null, 1);
        // Per-group capacities 16, 13 and 21 match getItemGroup: ids 0-15, 16-28 and 29 onward.
        tempBytes = new byte[]{16, 13, 21};
        itemCounts = new byte[3];
        // On an empty record all counts stay 0, so no pair bytes are read.
        if (recordData[0] != -1) {
            itemCounts[0] = recordData[0];
            itemCounts[1] = recordData[1];
            itemCounts[2] = recordData[2];
        }
        itemTable = new byte[itemCounts.length][][];
        // The pair index runs on across groups. With counts 2,1,0, group 0 reads bytes 3-4 and
        // 5-6, and group 1 reads bytes 7-8.
        int pair = 0;
        for (int type = 0; type < itemTable.length; type++) {
            itemTable[type] = new byte[tempBytes[type]][2];
            int slot = 0;
            while (slot < itemCounts[type]) {
                itemTable[type][slot][0] = recordData[(pair << 1) + 3];
                itemTable[type][slot][1] = recordData[(pair << 1) + 4];
                slot++;
                pair++;
            }
        }
        recordData = null;
        tempBytes = null;
    }

    private void drawPetStats(Pet p,
                              int x,
                              int y,
                              int barWidth,
                              int whichBar,
                              int content,
                              int n9) {
        short w;
        short h;
        if (whichBar < 2) {
            // Bar 0 shows shortStats[0] against [2] and bar 1 shows [1] against [3]. Any higher
            // bar shows shortStats[4] against maxHealth.
            w = p.shortStats[whichBar + 0];
            h = p.shortStats[whichBar + 2];
        } else {
            w = p.shortStats[4];
            h = maxHealth(p);
        }
        drawProgressBar(x, y, barWidth,
                scaleValue(n9, barWidth - 2, h), scaleValue(w, barWidth - 2, h), whichBar);
        if (content == 2)
            return;
        String s = w + "/" + h;
        // The text is centred assuming 7 pixels per character. Content 2 draws the bar only, and
        // content 1 moves the text 5 pixels down.
        drawSymbolText(s, x + (barWidth - (7 * s.length()) >> 1), y + (content == 1 ? 5 : 0), 0, 0);
    }

    private static short maxHealth(Pet p) {
        // Cap for shortStats[4] at the pet's level: level 5 gives 210 * 5 / 10 - 2 = 103.
        return (short) (210 * p.stats[2] / 10 - 2);
    }

    private boolean usePetAction(int activeSlot2, int keycode) {
        if (keycode == 0) {
            // Level gap against count, clamped to 0..4. Anything above 4 becomes 5.
            byte levelDif = (byte) (activeParty[activeSlot2].stats[2] - count);
            short percent = 0;
            pos = baseGain;
            if (hasEffectB(activeParty[activeSlot2], 40)) percent = 200;
            if (hasEffectB(activeParty[activeSlot2], 39)) percent += 100;
            if (levelDif < 0) levelDif = 0; else if (levelDif > 4) levelDif = 5;
            // Example: baseGain 100, gap 2, no effects gives 100 * 5 * 100 / 1000 = 50. A gap of 5
            // gives the factor -1, so the result drops below 1 and the random fallback applies.
            pos = (short) (pos * (9 - levelDif * 2) * (percent + 100) / 1000);
            if (pos < 1) pos = randomInt(6) + 5;
            // Battle states 0 and 3 add half again, so 50 becomes 75.
            if (battleState == 3 || battleState == 0) pos = (short) (pos * 3 / 2);
            techData[activeSlot2][2] = (short) pos;
        } else if (keycode == 1) {
            // Gain only applies below level 60. Reaching the cap clamps to it and keeps the
            // overflow in pos for the next level; otherwise pos becomes -1.
            if (activeParty[activeSlot2].stats[2] < 60 && pos > 0) {
                short hp_max = maxHealth(activeParty[activeSlot2]);
                short newHP = (short) (activeParty[activeSlot2].shortStats[4] + pos);
                if (newHP >= hp_max) {
                    previousStats[2] = activeParty[activeSlot2].shortStats[4];
                    activeParty[activeSlot2].shortStats[4] = hp_max;
                    pos = (short) (newHP - hp_max);
                } else {
                    previousStats[2] = activeParty[activeSlot2].shortStats[4];
                    activeParty[activeSlot2].shortStats[4] += pos;
                    pos = -1;
                }
            } else {
                pos = -1;
                techData[activeSlot2][2] = 0;
            }
        } else if (keycode == 2) {
            // Returns false when the last keycode 1 step did not reach the cap, so no level-up
            // happens.
            if (pos <= -1) {
                return false;
            }
            recalcStats(activeSlot2, false);
            assignRoll(activeParty[activeSlot2]);
            warriorLevelTable[activeParty[activeSlot2].stats[1]][0] = 1;
            warriorLevelTable[activeParty[activeSlot2].stats[1]][1] = scratchE;
            // Progress restarts at 0 after the level-up. Leftover gain is still in pos for another
            // keycode 1 pass.
            activeParty[activeSlot2].shortStats[4] = 0;
        }
        return true;
    }

    private void recalcStats(int slot, boolean buff) {
        if (buff) {
            byte level = (byte) techData[slot][6];
            byte[] buf = itemAttributes[activeParty[slot].stats[0]];
            // Buff mode stores, for each stat, the current value minus the formula value at the
            // level in techData[slot][6]. Only the index-0 stat goes through applyBonus.
            short buffSteal = (short) ((buf[0] + (buf[7]) * level / 10));
            buffSteal = applyBonus(activeParty[slot], buffSteal);
            techData[slot][0] = (short) (activeParty[slot].shortStats[2] - buffSteal);

            buffSteal = (short) (buf[1] + (buf[8] * level / 10));
            techData[slot][1] = (short) (activeParty[slot].shortStats[3] - buffSteal);

            buffSteal = (short) (buf[3] + (buf[10] * level / 10));
            techData[slot][3] = (short) (activeParty[slot].stats[4] - buffSteal);

            buffSteal = (short) (buf[4] + (buf[11] * level / 10));
            techData[slot][4] = (short) (activeParty[slot].stats[5] - buffSteal);

            buffSteal = (short) (buf[2] + (buf[9] * level / 10));
            techData[slot][5] = (short) (activeParty[slot].stats[3] - buffSteal);

        } else {
            // Level is raised first so the stats below use the new level. Each stat is base +
            // growth * level / 10: base 20, growth 15, level 10 gives 35.
            activeParty[slot].stats[2]++;
            byte level = activeParty[slot].stats[2];

            byte[] buf = itemAttributes[activeParty[slot].stats[0]];
            activeParty[slot].shortStats[2] = (short) ((buf[0] + (buf[7]) * level / 10));
            activeParty[slot].shortStats[3] = (short) ((buf[1] + (buf[8]) * level / 10));
            activeParty[slot].stats[4] = (byte) ((buf[3] + (buf[10]) * level / 10));
            activeParty[slot].stats[5] = (byte) ((buf[4] + (buf[11]) * level / 10));
            activeParty[slot].stats[3] = (byte) ((buf[2] + (buf[9]) * level / 10));
            activeParty[slot].setLevel(this);
            // A level-up also fully restores the pet.
            restorePet(activeParty[slot]);
        }
    }

    private short applyBonus(Pet p, int value) {
        // Effect 2 takes precedence over effect 1. Value 50 with a 20 percent entry gives 60.
        if (hasEffectA(p, 2)) {
            value += (value * levelLimit[2] / 100);
        } else if (hasEffectA(p, 1)) {
            value += (value * levelLimit[1] / 100);
        }
        return (short) value;
    }

    public final byte releasePet(int num) {
        byte pid = activeParty[num].stats[0];
        byte rval = -1;
        // The last pet in the party cannot be released.
        if (activeCount2 > 1) {
            activeParty[num] = null;
            for (byte i = (byte) num; i < activeCount2 - 1; i++) {
                activeParty[i] = activeParty[i + 1];
                // shouldShowItems shifts with the party so each flag stays with its pet.
                shouldShowItems[i] = shouldShowItems[i + 1];
            }
            for (byte i = activeCount2; i < activeParty.length; i++) {
                shouldShowItems[i] = true;
            }
            rval = 1;
            activeCount2--;
        }
        if (rval == -1) {
            showMessage("身上必须携带一只能参战的宠物！", 0);
            return -1;
        }
        showMessage("失去宠物：" + getPetName(pid), 0);

        return 1;
    }

    private static void restorePet(Pet p) {
        p.state = 7;
        p.shortStats[1] = p.shortStats[3];
        p.shortStats[0] = p.shortStats[2];
    }

    public final void restoreParty(boolean bShowMsg) {
        for (byte i = 0; i < activeCount2; i++) {
            restorePet(activeParty[(int) i]);
        }
        if (bShowMsg == true) {
            showMessage("您携带的宠物已回复。", 0);
        }
    }

    public final byte findPet(int id, int lvl) {
        for (byte i = 0; i < activeCount2; i++) {
            if (activeParty[i].stats[0] == id && activeParty[i].stats[2] >= lvl) {
                return i;
            }
        }
        return -1;
    }

    public final byte catchPet(int pid, int lvl, int maxlvl, int rand) {
        Pet p = new Pet(this, pid, lvl, -1);

        // Refuses only when both party and storage are full, so addToParty can still place the
        // pet.
        if (activeCount == sizeOfScience && activeCount2 == shop) {
            showMessage("宠物空间已满", 0);
            return -1;
        }
        byte result = addToParty(p, maxlvl, true);
        if (result != 1)
            showMessage("获得宠物：" + getPetName((byte) (pid)), 0);
        else
            showMessage("携带已满，" + getPetName(p.stats[0]) + "已转入寄放处", 0);
        return 1;
    }

    private byte addToParty(Pet p, int stat, boolean adjustStats) {
        // A count of 2 marks a species as collected. onPetCollected runs only on its first
        // capture, even if the pet then finds no slot.
        if (catchCounts[p.stats[0]] != 2) {
            catchCounts[p.stats[0]] = 2;
            onPetCollected();
        }

        // The party fills before storage. Returns 0 for party, 1 for storage and -1 when both are
        // full.
        if (activeCount2 < shop) {
            activeParty[activeCount2] = p;
            if (adjustStats)
                activeParty[activeCount2].setLevel(this, stat);
            activeCount2++;
            return 0;
        } else if (activeCount < sizeOfScience) {
            showMessage("携带已满，" + getPetName(p.stats[0])
                    + "已转入寄放处", 0);
            storage[activeCount] = p;
            if (adjustStats)
                storage[activeCount].setLevel(this, stat);
            activeCount++;
            return 1;
        } else {
            return -1;
        }
    }

    public final void onPetCollected() {
        // Index 26 counts distinct species collected and drives the storage upgrades; 25 completes
        // the collection.
        catchCounts[27]++;
        catchCounts[26]++;
        if (catchCounts[26] == 25) {
            showMessage("恭喜您把所有的宠物都收集齐了", 0);
            GameData.clearGameFlag();
            setPageSize(600);
        }
    }

    private static byte getItemGroup(int itemID) {
        if (itemID < 16) {
            return 0;
        } else if (itemID < 29) {
            return 1;
        } else {
            return 2;
        }
    }

    // An item type of -2 means the group is derived from the item id.
    public final byte findItemSlot(int itemType, int itemID, boolean returnQty) {
        // Returns the quantity, or 0 when absent, if returnQty is set; otherwise returns the slot,
        // or -1 when absent.
        if (itemType == -2) itemType = getItemGroup(itemID);
        for (byte i = 0; i < itemCounts[itemType]; i++) {
            if (itemTable[itemType][i][0] == itemID) {
                if (returnQty) return itemTable[itemType][i][1];
                else
                    return i;
            }
        }
        return (byte) (returnQty ? 0 : -1);
    }

    public final byte gainItem(int itemID, int amount) {
        if (addItemCount(itemID, amount) == 1) {
            showMessage("获得：“" + getItemName((byte) itemID) + "”x" + amount, 0);
            return 1;
        }
        return -1;
    }

    public final byte addItemCount(int itemID, int amount) {
        byte itemType = getItemGroup(itemID);

        byte slot = findItemSlot(itemType, itemID, false);
        if (slot != -1) {
            itemTable[itemType][slot][1] += amount;
            // Quantities cap at 99. Hitting the cap returns -1, so gainItem shows no gain message.
            if (itemTable[itemType][slot][1] > 99) {
                itemTable[itemType][slot][1] = 99;
                showMessage(getItemName((itemTable[itemType][slot][0])) + "数量已到上限", 0);
                return -1;
            }
        } else {
            // New items are appended at the group's current count.
            itemTable[itemType][itemCounts[itemType]][0] = (byte) itemID;
            itemTable[itemType][itemCounts[itemType]][1] = (byte) amount;
            itemCounts[itemType]++;
        }
        return 1;
    }

    public final void removeItem(int itemID, int amount) {
        byte itemType = getItemGroup(itemID);
        byte slot = findItemSlot(itemType, itemID, false);
        if (slot != -1) {
            // Nothing is taken when the stock is short of amount.
            if (itemTable[itemType][slot][1] >= amount) itemTable[itemType][slot][1] -= amount;

            if (itemTable[itemType][slot][1] == 0) {
                // Later rows shift down to keep the list packed and in order.
                for (int i = slot; i < itemCounts[itemType] - 1; i++) {
                    itemTable[itemType][i] = itemTable[itemType][i + 1];
                }

                System.out.println("itemsLength[item_type]::" + itemCounts[itemType]);
                itemCounts[itemType]--;
                System.out.println("deletekaka" + itemCounts[itemType]);
                itemTable[itemType][itemCounts[itemType]] = null;
                // After the shift, the last two indices point at the same row array. A fresh row
                // breaks that link so later writes to the freed slot cannot alter the shifted
                // item.
                itemTable[itemType][itemCounts[itemType]] = new byte[2];
            }
        }
    }

    private void useItemInBattle(int itemType, int itemId) {
        GameData.clearGameFlag();
        setPageSize(200);

        if (actionMode == -1) {
            slotFlags[1][4] = 0;
            initMenu();
            subState = 9;
            loadNpcSprites("" + enemyNamesTable[activeParty[0].stats[0]][0], 1);

        } else {
            System.out.println("kakakkakka" + 0);
            openItemBox(0);
        }
        // Always takes one of the group-0 item at slot itemId, after the menu state is set.
        removeItem(itemTable[0][itemId][0], 1);
    }

    private void useEnergyItem(int recoveryPercent) {
        if (activeParty[selectedIndex].shortStats[1] < activeParty[selectedIndex].shortStats[3] &&
                activeParty[0].shortStats[0] > 0) {
            // Restores a percent of the maximum: 30 percent of 200 is 60.
            moveMonsterY(recoveryPercent *
                    activeParty[selectedIndex].shortStats[3] /
                    100, activeParty[selectedIndex]);

            useItemInBattle(0, scratchA[0]);
        } else if (activeParty[selectedIndex].shortStats[1] < 1) {
            showMessage(getPetName(activeParty[selectedIndex].stats[0]) +
                    "已经死亡，无法使用！", 0);
        } else {
            showMessage(getPetName(activeParty[selectedIndex].stats[0]) + "不需要使用这个道具", 0);
        }
    }

    private void useHealthItem(int recovery, int hpMax) {
        if (activeParty[selectedIndex].shortStats[0] < activeParty[selectedIndex].shortStats[2] &&
                activeParty[selectedIndex].shortStats[0] > 0) {
            // A flat amount plus a percent of the maximum: 50 plus 10 percent of 300 gives 80.
            moveMonsterX(hpMax + recovery * activeParty[selectedIndex].shortStats[2] / 100,
                    activeParty[selectedIndex]);

            useItemInBattle(0, scratchA[0]);
        } else if (activeParty[selectedIndex].shortStats[0] < 1) {
            showMessage(getPetName(activeParty[selectedIndex].stats[0]) +
                    "已经死亡，无法使用！", 0);
        } else {
            showMessage(getPetName(activeParty[selectedIndex].stats[0]) + "不需要使用这个道具", 0);
        }
    }

    private void useFullItem(int recoveryPercent) {
        boolean d1 = false;
        boolean d2 = false;
        if (activeParty[selectedIndex].shortStats[0] < 1) {
            showMessage(getPetName(activeParty[selectedIndex].stats[0]) +
                    "已经死亡，无法使用！", 0);
            return;
        }
        if (activeParty[selectedIndex].shortStats[1] < activeParty[selectedIndex].shortStats[3] &&
                activeParty[0].shortStats[0] > 0) {

            moveMonsterY((recoveryPercent *
                    activeParty[selectedIndex].shortStats[3] /
                    100), activeParty[selectedIndex]);
            d1 = true;
        }
        if (activeParty[selectedIndex].shortStats[0] < activeParty[selectedIndex].shortStats[2] &&
                activeParty[selectedIndex].shortStats[0] > 0) {
            moveMonsterX((recoveryPercent * activeParty[selectedIndex].shortStats[2] /
                    100), activeParty[selectedIndex]);
            d2 = true;
        }
        // One item is used only if at least one of the two values was raised.
        if (d1 || d2) useItemInBattle(0, scratchA[0]); else
            showMessage(getPetName(activeParty[selectedIndex].stats[0]) + "不需要使用这个道具", 0);
    }

}
