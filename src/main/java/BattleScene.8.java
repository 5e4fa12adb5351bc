import javax.microedition.lcdui.Image;

/**
 * Per-side arrays (battleTable, actionBuffer, actionState, actionTable, damage, lastTarget) use
 * index 0 for enemies and 1 for the party.
 */
public final class BattleScene extends UiRenderer {
    ScoreMenu battleScene;
    private byte lastState = -1;
    public Bag bag;
    public Pet[] party;
    private Pet[] enemies;
    public int gold = 1000;
    public byte pageSize = 10;
    public byte actionMode = 1;
    public byte activeSlot;
    public byte activeCount; // 参战我方精灵个数
    public byte enemyCount;
    public byte battlePhase;
    static int screenId = 1;
    private byte subState = 0;
    private byte mode = 0;
    private byte[][][] skillTable;
    private StringBuffer[] descriptions2;
    StringBuffer[] buttonTexts;
    private Image[] browImages;
    private short[][] itemPrices;
    private byte confirmState = 0;
    /**
     * Gauge caps are picked by stats[7] / 4, so stats[7] must be 0..7.
     */
    private byte[] growthCaps = {100, 120};
    public byte captureCount;
    private byte escapeCount;
    private short bonusX;
    private short animTimer;
    public byte animOffset;
    private Image[] ballSprites;
    private short baseX;
    private byte[][] actionTable;
    private byte[][] actionBuffer;
    private byte[] actionState;
    private byte nextAction = 1;
    private short[] damage = new short[2];
    /**
     * Row e holds {(e + 2) % 5, (e + 3) % 5}, so elements must be 0..4.
     */
    private byte[][] directionTable = {{2, 3}, {3, 4}, {4, 0}, {0, 1}, {1, 2}};
    private short baseValue;
    public byte[][] stats;
    private boolean[] enabled = {true, true, true, true, true};
    private byte[][] battleTable;
    private byte[][] questTable;
    private byte[][][][] animTables = new byte[2][][][];
    public byte[] mapData;
    private byte[][] cells;
    private byte[] actionQueue;
    private short[][] battleState2;
    private short[] cooldowns;
    private byte[] lastTarget = new byte[2];
    public byte[] bonusRates;
    public byte[][] nameTable;
    private byte[] flagBytes;
    public byte[] shadowBytes;
    public byte[][] animFrames2;
    private StringBuffer[] locationNames;
    private StringBuffer[] abilityNames;
    private StringBuffer[] itemNames;
    private StringBuffer[] menuItemTexts;
    private StringBuffer[] buttonLabels;
    private StringBuffer[] attackNames;
    private StringBuffer[] dialogTexts;
    private StringBuffer[] optionTexts;
    private StringBuffer[] elementNames;
    private StringBuffer[] dialogTexts2;
    private byte[][] skillTable2;
    private byte[][] elementTable;
    private byte[][] locationIndex;
    private byte[][] evolveRules;

    private void raiseGauge(int data) {
        // The gauge only rises for a living pet below its cap; a dead pet gets no message.
        byte grid = growthCaps[party[selected].stats[7] / 4];

        if (party[selected].stats[9] < grid && party[selected].shortStats[0] > 0) { //grid 最大值
            if (data != -1) {
                if (party[selected].stats[9] + data > grid) {
                    party[selected].stats[9] = grid;
                } else {
                    party[selected].stats[9] += data;
                }
            } else {
                // −1 fills the gauge to the cap regardless of the current value.
                party[selected].stats[9] = grid;
            }
            // The item is used up only after the gauge actually rose.
            useItemInBattle(0, scratchA[0]);
            // With actionMode −1 the score is recomputed at once, because it depends on stats[9].
            if (actionMode == (byte) -1) {
                evaluateTarget(party[battleTable[1][0]], enemies[battleTable[0][0]], 1);
            }

        } else if (party[selected].shortStats[0] > 0) {
            showMessage(new StringBuffer().append(getPetName(party[selected].stats[0])).append("兴奋度已满").toString(), 0);
        }
    }

    private void runAction() {
        switch (skillTable[0][scratchA[0]][0]) {
            case 0:
                useHealthItem(20, 30);
                break;
            case 3:
                useEnergyItem(50);
                break;
            case 1:
                useHealthItem(50, 30);
                break;
            case 4:
                useEnergyItem(100);
                break;
            case 2:
                useHealthItem(100, 0);
                break;
            case 5:
                useFullItem(35);
                break;
            case 7: //复活
                // Revive restores 30% of each maximum, for example a maximum of 200 gives 60.
                if (party[selected].shortStats[0] < 1) {
                    moveMonsterY(30 * party[selected].shortStats[3] / 100, party[selected]);
                    moveMonsterX(30 * party[selected].shortStats[2] / 100, party[selected]);
                    party[selected].state = (byte) 7;
                    useItemInBattle(0, scratchA[0]);
                    break;
                } else {
                    showMessage(new StringBuffer().append(getPetName(party[selected].stats[0])).append("没有死亡！").toString(), 0);
                    // These returns skip useItemInBattle, so an item that had no effect is not
                    // consumed.
                    return;
                }
            case 6:
                useFullItem(100);
                break;
            case 8:
                // Status 7 counts as normal; only other statuses are cleared.
                if (party[selected].state != 7) {
                    party[selected].state = 7;
                    useItemInBattle(0, scratchA[0]);
                } else {
                    showMessage(new StringBuffer().append(getPetName(party[selected].stats[0])).append("没有异常！").toString(), 0);
                    return;
                }
                break;
            case 12:
                raiseGauge(30);
                break;
            case 13:
                raiseGauge(-1);
                break;
            default:
                break;
        }
    }

    public final void startBattle(int type) {
        screenId = 97;
        stateZ = 0;
        stateA = (byte) type;
        showMenu(0);
        game.stopMusic();
        captureCount = 0;
        actionMode = 1;
        mode = 3;
        graphics = game.paintGraphics;
        confirmState = 0;
        label = "金属克野兽，野兽克植物，植物克飞行，飞行克幽灵，幽灵克金属";
    }

    public final void showMenu(int state) {

        if (state == 0) {
            setItems(new String[]{"保存游戏", "查看宠物", "人物背包", "宠物图鉴", "返回游戏"});
        } else {
            setItems(new String[]{"读取进度", "音量      ", "游戏帮助", "回主菜单"});
        }
    }

    private void endBattle(boolean restore) {
        stateA = 0;
        this.stateZ = 0;
        mode = 0;
        actionMode = 0;
        game.frameDelay = 30;
        bag.page = 0;
        game.changeScreen(2, restore);
        screenId = -10;
        activeSlot = 0;
    }

    public final String getItemName(int index) {
        return itemNames[index].toString();
    }

    public final String getLocationName(int index) {
        return locationNames[index].toString();
    }

    private String getPetName(int index) {
        return menuItemTexts[index].toString();
    }

    private String getElementName(byte index) {
        return elementNames[index].toString();
    }

    public final void showMessage(String text, int type) {
        messageLines = wrapText(text, 100);
        animTimer = 128;
        escapeCount = 0;
        // Types 0 and 1 show the text for 15 frames after the fade ends, and type 1 draws it at
        // fixed y 101. Type −1 keeps it on screen. Other types leave captureCount as it was.
        if (type == 0) {
            captureCount = 15;
            return;
        }
        if (type == -1) {
            captureCount = -1;
            return;
        }
        if (type == 1) {
            captureCount = 15;
            escapeCount = 1;
        }
    }

    public final void drawMessage() {
        if (captureCount > 0) {
            // Lines are centred around y 74: 3 lines give 74 − 15 − 12 = 47.
            drawTextLines(messageLines, escapeCount == 0 ? 74 - (messageLines.length >> 1) * 15 - 12 : 101, animTimer, true);
            if (animTimer == 0) {
                captureCount--;
                return;
            }
            animTimer = stepTimer(animTimer, 3, true);
            return;
        }
        if (captureCount < 0) {
            drawTextLines(messageLines, 74 - (messageLines.length >> 1) * 15 - 12, animTimer, true);
            if (animTimer != 0) {
                animTimer = stepTimer(animTimer, 3, true);
            }
        }
    }

    public final String loadText(String filename) {
        // The resource reader advances the shared pos cursor, so it is reset first. Only the first
        // string is returned.
        pos = 0;
        StringBuffer[] stringArray = readStringArray(loadResource(filename, -1));
        return stringArray[0].toString();
    }

    public final byte[] loadSpriteData(int type) {
        return loadResource("4",type);
    }

    public final void drawFloatingText() {
        // −20 ends the banner. Positive offsets hold it at the top, and negative ones slide it up
        // 1 px per frame.
        if (animOffset == (byte) -20) {
            return;
        }
        byte doorX = (byte) (textWidth(locationNames[bag.selectedItem].toString()) + 8);
        drawFrameBox(64 - (doorX >> 1), animOffset > 0 ? 0 : (int) animOffset, doorX, 21, 0);
        drawColoredText(locationNames[bag.selectedItem].toString(), 64, 1 + (animOffset > 0 ? (byte) 0 : animOffset), 17, 5);
        animOffset= (byte) (animOffset-1);
    }

    public final void loadGameData() {
        byte[] morphData = loadResource("data/data.d", -1);
        // The reads below must follow the file's exact order because they share one cursor. The
        // unassigned array is read only to advance past it.
        pos = 0;
        elementTable = readByteMatrix(morphData);
        animFrames2 = readByteMatrix(morphData);
        skillTable2 = readByteMatrix(morphData);
        optionTexts = readStringArray(morphData);
        elementNames = readStringArray(morphData);
        buttonLabels = readStringArray(morphData);
        readStringArray(morphData);
        menuItemTexts = readStringArray(morphData);
        abilityNames = readStringArray(morphData);
        itemNames = readStringArray(morphData);
        locationNames = readStringArray(morphData);
        attackNames = readStringArray(morphData);
        dialogTexts = readStringArray(morphData);
        locationIndex = readByteMatrix(morphData);
        nameTable = readByteMatrix(morphData);
        evolveRules = readByteMatrix(morphData);
        dialogTexts2 = readStringArray(morphData);
        bonusRates = readByteArray(morphData);
        flagBytes = readByteArray(morphData);
        shadowBytes = readByteArray(morphData);
    }

    public final String getDialogText(int index) {
        return dialogTexts2[index].toString();
    }

    private void drawSlideEffect(int winSize, int opponentSize, int offset, int playerX, int enemyX, int enemyY, int maxJump, int highSpeed, int effectId)
    {
        byte curWidth = 1;
        // The strip width is min(5, winSpeed), and winSpeed halves each pass. With highSpeed 0 the
        // widths go 2, 1, 0, 0…, but with 12 they start at 8192 and stay 5 for every pass.
        short winSpeed = (short) (2 << highSpeed);
        while (curWidth < 15) {
            // Fourteen strips are drawn, spreading left and right from offset. clipRect only
            // narrows the current clip, so the full 128×149 clip must be restored after every
            // strip.
            graphics.clipRect(offset - curWidth * 5, playerX - 77, 5 - winSpeed <= 0 ? 5 : winSpeed, 97);
            advanceAnimation(opponentSize, opponentSize, winSize * 3, offset, playerX, true, effectId);
            graphics.setClip(0, 0, 128, 149);
            graphics.clipRect(offset + (curWidth - 1) * 5, playerX - 77, 5 - winSpeed <= 0 ? 5 : winSpeed, 97);
            advanceAnimation(opponentSize, opponentSize, winSize * 3, offset, playerX, true, effectId);
            graphics.setClip(0, 0, 128, 149);
            curWidth = (byte) (curWidth + 1);
            winSpeed = (short) (winSpeed / 2);
        }
    }

    private void setupPlayerPet() {
        bonusX = (short) 28;
        actionBuffer[0][0] = 48;
        actionBuffer[0][1] = 60;
        actionBuffer[0][2] = 0;
        skillTable2[34][3] = 0;
        preparePet(enemies, 0);
    }

    private void setupEnemyPet() {
        actionBuffer[1][0] = -52;
        actionBuffer[1][1] = 60;
        actionBuffer[1][2] = 0;
        skillTable2[34][4] = 0;
        preparePet(party, 1);
    }

    private void preparePet(Pet[] pets, int index)
    {
        actionState[index] = -1;
        loadNpcSprites(new StringBuffer().append("").append(nameTable[pets[battleTable[index][0]].stats[0]][0]).toString(), index);
        // A change of element since the last recorded one sets animSteps[side + 2] to 1, which
        // delays the ball until recordTarget runs.
        if (isTargeted(pets[battleTable[index][0]], pets[battleTable[index][0]].stats[6] + 42)) {
            if (lastTarget[index] != pets[battleTable[index][0]].stats[6]) {
                animSteps[index + 2] = (byte) 1;
            }
        } else if (mapData.length != 0 && lastTarget[index] != mapData[0]) {
            animSteps[index + 2] = (byte) 1;
        }
        battleTable[index][1] = 0;
        battleTable[index][3] = 0;
        // HP is saved per side when the pet enters.
        cooldowns[index] = pets[battleTable[index][0]].shortStats[0];
    }

    private void animatePet(Pet[] pets, int index, int offset, int playerX) {
        if (actionState[index] == (byte) 0) {
            drawImageAt(ballSprites[0], offset + actionBuffer[index][0], playerX - actionBuffer[index][1], 33);
        } else if (actionState[index] == 1) {
            drawSlideEffect(nameTable[pets[battleTable[index][0]].stats[0]][1], index, offset, playerX, 80, 77, 15, actionBuffer[index][2], index);
        } else if (actionState[index] == (byte) 2) {
            advanceAnimation(index, index, nameTable[pets[battleTable[index][0]].stats[0]][1] * 3, offset, playerX, true, index);
        }
        Pet pet = pets[battleTable[index][0]];
        int side = index;
        Pet current = pet;
        BattleScene self = this;
        // The sprite waits in state −1 until animSteps[side] reaches 12 with no pending element
        // change. It then moves through ball (0), slide-in (1) and normal animation (2).
        if (self.animSteps[side + 2] == (byte) 0 && self.actionState[side] == (byte) -1 && self.animSteps[side] == (byte) 12) {
            self.actionState[side] = (byte) 0;
        } else if (self.animSteps[side + 2] == 1 && self.animSteps[side] == (byte) 0) {
            self.animSteps[side + 2] = (byte) 0;
            self.recordTarget(current, side);
        }
        if (self.actionState[side] == (byte) 0) {
            // The ball sprite starts at the offsets set in setupPlayerPet/setupEnemyPet. It moves
            // toward 0, 6 px per frame horizontally, and the slide-in starts only once both axes
            // reach 0.
            self.actionBuffer[side][0] = (byte) moveTowardTarget(self.actionBuffer[side][0], 0, 6, false);
            self.actionBuffer[side][1] = (byte) clampLow(self.actionBuffer[side][1], 62, 2);
            if (self.actionBuffer[side][0] == (byte) 0 && self.actionBuffer[side][1] == (byte) 0) {
                self.actionState[side] = 1;
                return;
            }
            return;
        } else if (self.actionState[side] == (byte) 1) {
            // actionBuffer[side][2] counts 0..12 and is the highSpeed passed to drawSlideEffect,
            // so the strips widen over these frames.
            if (self.actionBuffer[side][2] < (byte) 12) {
                self.actionBuffer[side][2] = (byte) (self.actionBuffer[side][2] + 1);
                return;
            } else {
                self.actionState[side] = (byte) 2;
                return;
            }
        } else {
            return;
        }
    }

    private void evaluateTarget(Pet pet, Pet target, int matchId) {
        actionTable[matchId][1] = 0;
        byte attack = (byte) (pet.stats[9] - 99);
        // Any attack above 1 adds 20. Otherwise integer division truncates toward zero, so attack
        // −19..1 adds 0 and −49 adds −40.
        actionTable[matchId][1] = (byte) (actionTable[matchId][1] + (attack > 1 ? 20 : (attack / 20) * 20));
        // The score loses 20 when the pet's element differs from the one remembered for this side
        // in lastTarget.
        actionTable[matchId][1] = (byte) (actionTable[matchId][1] + (pet.stats[6] == lastTarget[matchId] ? 0 : -20));
        actionTable[matchId][1] = (byte) (actionTable[matchId][1] + getAffinity(pet, target));
    }

    private void applyDamage(Pet pet, int side, boolean leftStep)
    {
        // A positive damage lowers HP and a negative one raises it. clampStats then keeps HP
        // within 0..shortStats[2].
        pet.shortStats[0] -= damage[side];
        clampStats(pet);
        actionTable[side][2] = (byte) (leftStep ? -20 : 20);
        actionTable[side][3] = 30;
    }

    private void drawDamageNumber(int offset, int enemyY, int side, int holeType) {
        // The vertical offset drops from 30 by 3 per frame, then by 1 down to −6. Taking its
        // absolute value makes the number fall and then bounce back up 6 px.
        actionTable[side][3] = (byte) moveTowardTarget(actionTable[side][3], -6, actionTable[side][3] > 0 ? 3 : 1, false);
        actionTable[side][2] = (byte) moveTowardTarget(actionTable[side][2], 0, actionTable[side][3] > 0 ? 1 : 2, false);
        if (damage[side] != (byte) 0) {
            // Side 0 mirrors the horizontal drift. A damage of 0 shows the miss text instead of a
            // number.
            drawSymbolText(new StringBuffer().append(damage[side] > -1 ? "-" : "+").append(absValue(damage[side])).toString(), offset + actionTable[side][2] * (side == 0 ? -1 : 1), absValue(actionTable[side][3]) + enemyY, 0, holeType);
        } else {
            drawColoredText("未命中", offset + actionTable[side][2] * (side == 0 ? -1 : 1), absValue(actionTable[side][3]) + enemyY, 0, 0);
        }
    }

    private static void clampStats(Pet pet) {
        if (pet.shortStats[0] < 0) {
            pet.shortStats[0] = 0;
        } else if (pet.shortStats[0] > pet.shortStats[2]) {
            pet.shortStats[0] = pet.shortStats[2];
        }
        if (pet.shortStats[1] < 0) {
            pet.shortStats[1] = 0;
        } else if (pet.shortStats[1] > pet.shortStats[3]) {
            pet.shortStats[1] = pet.shortStats[3];
        }
    }

    private byte getAffinity(Pet pet, Pet target) {
        // A target one step ahead in the cycle gives 30. The second entry also gives 0, the same
        // as no match.
        if (directionTable[pet.stats[6]][0] == target.stats[6]) {
            return 30;
        }
        if (directionTable[pet.stats[6]][1] == target.stats[6]) {
            return (byte) 0;
        }
        return (byte) 0;
    }

    private void sortBySpeed() {
        byte firstIndex;
        byte secondIndex;
        // Ascending by stats[1] over the first activeCount party slots. The array slots themselves
        // are not reassigned here.
        if (activeCount > 1) {
            firstIndex = (byte) 0;
            while (firstIndex < activeCount - 1) {
                secondIndex = (byte) (firstIndex + 1);
                while (secondIndex < activeCount) {
                    if (party[firstIndex].stats[1] > party[secondIndex].stats[1]) {
                        swapPets(party[firstIndex], party[secondIndex]);
                    }
                    secondIndex = (byte) (secondIndex + 1);
                }
                firstIndex = (byte) (firstIndex + 1);
            }
        }
    }

    private void rollDrop() {
        subState = (byte) -4;
        stateX = (byte) -1;
        StringBuffer stringBuf = new StringBuffer();
        // A 50% roll, and only when findItemSlot returns below 99. The text is loaded even when
        // nothing was won.
        if (randomInt(100) < 50 && findItemSlot(-2, 16, true) < 99) {
            addItemCount(16, 1);
            stringBuf.append(new StringBuffer().append("获得：").append(getItemName(16)).append("x1#n").toString());
        }
        loadTextArray(stringBuf.toString(), 10000, 0);
    }

    private void computePower(boolean isActor)
    {
        subState = (byte) -5;
        stateY = (byte) 0;
        battlePhase = (byte) 0;
        battleTable[1 ][0] = party[battleTable[1][0]].stats[1];
        battleState2[battleTable[1 ][0]][2] = -2;
        sortBySpeed();
        boolean keep = isActor;
        BattleScene self = this;
        byte index = 0;
        self.baseValue = 0;
        self.count = self.enemies[0].stats[2];
        while (index < self.enemyCount) {
            self.baseValue = (short) ((self.baseValue + 4 * (self.enemies[index].stats[2])) + 100);
            if (self.enemies[index].stats[2] > self.count) {
                self.count = self.enemies[index].stats[2];
            }
            index = (byte) (index + 1);
        }
        // baseValue sums 4 × level + 100 over all enemies, then scales by (56 / q − 2(q − 1) + 44)
        // / 100 with q = actionQueue[0], which must not be 0. Example: levels 5 and 10 give 120 +
        // 140 = 260; q = 1 gives factor 100 and stays 260, q = 2 gives 70 and makes 182.
        self.baseValue = (short) ((self.baseValue * (56 / self.actionQueue[0] - 2 * (self.actionQueue[0] - 1) + 44)) / 100);
        if (!keep) {
            self.baseValue = (short) (self.baseValue / 2);
        }
    }


    private void releaseResources() {
        // Afterwards any method reading battleTable or battleState2 needs them assigned again
        // first.
        battleState2 = null;
        browImages = null;
        cells = null;
        questTable = null;
        battleTable = null;
    }

    private int getSlotPosition(int position, boolean isStart) {
        int type = 0;
        // 26, 27 and 28 swap the start and end positions for this slot.
        if (battleTable[position][2] == 26 || battleTable [position ][2] == 28 || battleTable [position ][2] == 27) {
            type = 1;
        }
        int onValue = 32;
        int offValue = 108;
        if ((position == 1 && type == 0) || (position == 0 && type != 0)) {
            onValue = 100;
            offValue = 55;
        }
        return isStart ? onValue : offValue;
    }

    private void drawGradientBackground(int element, int yCtrl, int maxGradient, int downDir, int rangeY, int stepUp, int topY, int maxGrad, int maCrad, int color) {
        graphics.setColor(color);
        int level = 1;
        int curY = 149;
        while (curY > 0) {
            graphics.fillRect(0, curY - rangeY, 128, rangeY);
            // Bands are drawn bottom-up, each 1 px shorter with a gap of level. At zero height the
            // band resets to 1 and the gap grows while level < --stepUp.
            curY = (curY - rangeY) - level;
            rangeY--;
            if (rangeY <= 0) {
                if (level < --stepUp) {
                    level++;
                }
                rangeY = 1;
            }
        }
    }

    private void drawBattleScreen()
    {
        fillBackground();
        drawFrameBox(-1, 60 + 6 , 132, 11, 1);
        fillBandByIndex(0, 0, 128, 57, bag.selectedItem);
        fillBandByIndex(0, 65, 128, 54, bag.selectedItem);
    }

    private boolean hasOtherAlive(int sideIndex)
    {
        // Only party slots below activeCount are checked.
        for (byte i = 0; i < activeCount; i = (byte) (i + 1)) {
            if (i != sideIndex && party[i].shortStats[0] > 0) {
                return true;
            }
        }
        return false;
    }

    // cycles to the next living member; keeps the old index when none is found
    private boolean advanceTarget(Pet[] pets, int side, int limit)
    {
        byte step = (byte) 0;
        byte before = battleTable[side][0];
        do {
            battleTable[side][0] = (byte) (battleTable[side][0] + 1);
            if (battleTable[side][0] >= limit) {
                battleTable[side][0] = (byte) 0;
            }
            step = (byte) (step + 1);
        } while (step <= limit && (before == battleTable[side][0] || pets[battleTable[side][0]].shortStats[0] < 1));
        if (step > limit) {
            battleTable[side][0] = before;
        }
        if (step <= limit) {
            return true;
        } else {
            return false;
        }
    }

    private void startAttack(Pet[] pets, int side)
    {
        skillTable2[34][side + 3] = 1;
        nextAction = (byte) -2;
        // side ^ 1 is the opposing side. The value is negative: level 10 with skillTable2[34][0] =
        // 50 gives −5, which applyDamage adds to HP and drawDamageNumber shows with "+".
        damage[side ^ 1] = (short) ((-pets[battleTable[side ^ 1][0]].stats[2] * skillTable2[34][0]) / 100);
        subState = (byte) -1;
        // 28 is one of the values that makes getSlotPosition swap this side's positions.
        battleTable[side][2] = 28;
        battleTable[side ^ 1][3] = 0;
        battleTable[side ^ 1][1] = 0;
    }

    private void setPetReady(int side)
    {
        battleTable[side][1] = 1;
        subState = (byte) -1;
    }

    private void drawBattleHud(boolean playerMsgRow)
    {
        fillColorRect(11641749, 0, 60 + 104, 128, 60);
        drawFrameBox(1, 129, 126, 41, 1);
        Pet[] pets = party;
        int y = 60 + 59;
        BattleScene self = this;
        fillColorRect(15129744, 0, y, 128, 8);
        self.graphics.setColor(16446403);
        self.graphics.drawLine(1, y, 128, y);
        self.graphics.drawLine(0, 120, 0, 126);
        self.drawColorLine(13281366, 0, 127, 128, 127);
        self.drawColorLine(1842484, 0, 128, 128, 128);
        // During subState −5 the HUD shows cooldowns[2] in place of shortStats[4].
        self.drawPetStats(pets[self.battleTable[1][0]], 37, y + 2, 83, 2, 2, self.subState != (byte) -5 ? (int) pets[self.battleTable[1][0]].shortStats[4] : (int) self.cooldowns[2]);
        self.drawSymbolText(new StringBuffer().append(pets[self.battleTable[1][0]].stats[2]).append("级").toString(), 6, 128, 0, 0);
        if (playerMsgRow) {
            return;
        }
        for (byte i = 0; i < items.length; i = (byte) (i + 1)) {
            // The selected label is raised 2 px and drawn in colour 7, and labels sit 24 px apart
            // starting at x 8.
            drawColoredText(items[i], (2 + i * 24) + 6, ((136 + 7) + (stateW == i ? -2 : 0)) - 15, 0, stateW == i ? 7 : 0);
        }
    }


}
