import javax.microedition.lcdui.Image;

public final class BattleScene extends GameScreen {
    public byte noEncounter = 0;
    ScoreMenu battleScene;
    String countText = "0";
    public int cursor = 0;
    public Bag bag;
    public Pet[] party;
    private Pet[] enemies;
    public int gold = 1000;
    public byte maxPartySize = 3;
    public byte pageSize = 10;
    public byte actionMode = 1;
    public byte activeCount;
    private byte selectedAction;
    public byte enemyCount;
    public byte battlePhase;
    static int screenId = 1;
    private byte battleMenuMode = 0;
    private byte commandIndex;
    private byte battleState;
    private byte encounterKind = 0;
    private Image[] browImages;
    private int keyCode;
    private Image[] loadingImages;
    private byte[][] actionTable;
    private byte[][] actionBuffer;
    private byte[] unitTargets;
    private byte lastState = 1;

    private Image[] battleImages = new Image[2];
    private Image[] iconImages = new Image[2];
    public byte[][] stats;
    private byte[][] battleTable;
    private byte[][] questTable;
    private byte[] frameIndex = new byte[2];
    private byte[] costSlots = new byte[2];
    private byte[][][] npcHeaders = new byte[2][][];
    private byte[][][][] animTables = new byte[2][][][];
    private byte[][][][] animFrames = new byte[2][][][];
    public byte[] mapData;
    private byte turnIndex = 0;
    private byte turnStep = 0;
    private byte[][] cells;
    private byte[] actionQueue;
    private short[][] battleState2;
    private short[] cooldowns;
    private byte[] lastTarget = new byte[2];
    private byte evolveTarget;
    public byte[][] nameTable;
    private StringBuffer[] locationNames;
    private StringBuffer[] currentNames;
    private StringBuffer[] itemNames;
    private StringBuffer[] menuItemTexts;
    private byte[] gridCells = new byte[9];
    private byte[][] elementTable;
    private byte currentIndex;
    private int returnState = -1;

    private void updateFirstUnit() {
        drawMonsterIcon(this.enemies[this.battleTable[0][0]], 123, 21);
        if (this.enemies[this.battleTable[0][0]].shortStats[0] < 1 && this.battleTable[0][3] == 1) {
            return;
        }
        // Each species owns three consecutive animations, chosen by battleTable[0][1]. Only state
        // 0 loops. While questTable[0][0] is non-zero the sprite is drawn 3 pixels right and 3 up.
        if (advanceAnimation(0, 0, (nameTable[this.enemies[this.battleTable[0][0]].stats[0]][1] * 3) + this.battleTable[0][1], (this.questTable[0][0] != 0 ? 3 : 0) + 100, 55 + (this.questTable[0][0] != 0 ? -3 : 0), this.battleTable[0][1] == 0, 0)) {
            if (this.enemies[this.battleTable[0][0]].shortStats[0] < 1) {
                // When the finished animation belongs to a fainted unit, state 2 is set and
                // battleTable[0][3] is flagged. On later frames the early return above then skips
                // animation and bars for it.
                this.battleTable[0][1] = 2;
                this.battleTable[0][3] = 1;
            } else if (this.battleTable[0][3] != 1) {
                this.battleTable[0][1] = 0;
            }
        }
        this.questTable[0][0] = (byte) moveTowardTarget(this.questTable[0][0], 0, 1, true);
        drawPetStats(this.enemies[this.battleTable[0][0]], 75, 53, 50, 0, 2, this.cooldowns[0]);
        // cooldowns[0] is the displayed HP. It is passed toward the real HP with a step of 20
        // while below it and 6 while above it.
        this.cooldowns[0] = moveTowardTarget(this.cooldowns[0], this.enemies[this.battleTable[0][0]].shortStats[0], this.cooldowns[0] < this.enemies[this.battleTable[0][0]].shortStats[0] ? 20 : 6, true);
    }

    private void updateSecondUnit() {
        drawMonsterIcon(this.party[this.battleTable[1][0]], 21, 93);
        // The player sprite uses the same layout as the enemy one. Its shake offset is mirrored: 3
        // pixels left and 3 down.
        if (advanceAnimation(1, 1, (nameTable[this.party[this.battleTable[1][0]].stats[0]][1] * 3) + this.battleTable[1][1], (this.questTable[1][0] != 0 ? -3 : 0) + 32, 108 + (this.questTable[1][0] != 0 ? 3 : 0), this.battleTable[1][1] == 0, 1)) {
            if (this.party[this.battleTable[1][0]].shortStats[0] < 1) {
                this.battleTable[1][1] = 2;
                this.battleTable[1][3] = 1;
            } else {
                this.battleTable[1][1] = 0;
            }
        }
        this.questTable[1][0] = (byte) moveTowardTarget(this.questTable[1][0], 0, 1, true);
        drawPetStats(this.party[this.battleTable[1][0]], 7, 106, 50, 0, 2, this.cooldowns[1]);
        // The second bar shows shortStats[1] directly, with no smoothed copy.
        drawPetStats(this.party[this.battleTable[1][0]], 7, 111, 50, 1, 2, this.party[this.battleTable[1][0]].shortStats[1]);
        this.cooldowns[1] = moveTowardTarget(this.cooldowns[1], this.party[this.battleTable[1][0]].shortStats[0], this.cooldowns[1] < this.party[this.battleTable[1][0]].shortStats[0] ? 20 : 6, true);
    }

    // Draws the current frame and steps the animation; returns true once a non-looping animation has ended.
    public final boolean advanceAnimation(int slot, int group, int animIndex, int x, int y, boolean loop, int flags) {
        // A shorter animation may replace a longer one on the same slot, so an index left past the
        // end restarts at frame 0 rather than reading out of bounds.
        if (this.frameIndex[slot] >= this.animTables[group][animIndex].length) {
            this.frameIndex[slot] = 0;
        }
        drawSprite(this.graphics, this.iconImages[group], this.npcHeaders[group], this.animFrames[group], this.animTables[group][animIndex][this.frameIndex[slot]][0], x, y, flags);
        boolean keepLooping = loop;
        int animIdx = animIndex;
        int grp = group;
        int idx = slot;
        BattleScene self = this;
        // Each animation row is {frame id, ticks to show}. costSlots counts the ticks shown for
        // this slot, and the frame advances once the count reaches the row's tick value.
        byte b = (byte) (self.costSlots[idx] + 1);
        self.costSlots[idx] = b;
        if (b >= self.animTables[grp][animIdx][self.frameIndex[idx]][1]) {
            self.frameIndex[idx] = (byte) (self.frameIndex[idx] + 1);
            self.costSlots[idx] = 0;
            // A non-looping animation holds its last frame and reports true. Later calls keep
            // drawing that frame and report true again each time its tick count runs out. A
            // looping one runs past the end and is wrapped by the check at the top on the next
            // call.
            if (!keepLooping && self.frameIndex[idx] >= self.animTables[grp][animIdx].length) {
                self.frameIndex[idx] = (byte) (self.frameIndex[idx] - 1);
                return true;
            }
        }
        return false;
    }

    private void sortStats(Pet pet) {
        this.gridCells[8] = 0;
        // Copies stats[10..17] into gridCells[0..7] and counts the entries that are not -1 into
        // gridCells[8].
        for (byte idx = 7; idx > -1; idx = (byte) (idx - 1)) {
            this.gridCells[idx] = pet.stats[idx + 10];
            if (this.gridCells[idx] != -1) {
                this.gridCells[8] = (byte) (this.gridCells[8] + 1);
            }
        }
        // Insertion sort, largest first, over the eight copied values only; gridCells[8] is left
        // as the count. Empty (-1) entries sort after any value of 0 or more. For example,
        // {5,-1,9} becomes {9,5,-1}.
        for (byte idx2 = 1; idx2 < 8; idx2 = (byte) (idx2 + 1)) {
            byte num = idx2;
            while (num > 0 && this.gridCells[num] > this.gridCells[num - 1]) {
                byte tmp = this.gridCells[num];
                this.gridCells[num] = this.gridCells[num - 1];
                this.gridCells[num - 1] = tmp;
                num = (byte) (num - 1);
            }
        }
    }

    public final void loadNpcSprites(String name, int group) {
        // The old image is released before the new one is loaded, so both are not held at once.
        this.iconImages[group] = null;
        this.iconImages[group] = loadImage("data/npc2/" + name);
        byte[] data = loadResource("data/npc2/" + name + ".data", -1);
        // The readers advance the shared pos cursor, so it is reset first. The matrix and the two
        // cubes must be read in the order they are stored.
        pos = 0;
        this.npcHeaders[group] = readByteMatrix(data);
        this.animFrames[group] = readByteCube(data);
        this.animTables[group] = readByteCube(data);
    }

    public final void startEncounter() {
        this.stats = null;
        this.stats = new byte[1][2];
        fillEncounter(this.stats[0], -1, 0);
        game.switchState(2, true);
        resetBattle();
    }

    private void openBattleMenu() {
        setMenuOptions(new String[]{"攻", "道", "宠", "商", "逃"});
        screenId = -31;
        this.battleMenuMode = this.encounterKind == 1 ? (byte) 2 : (byte) 1;
    }

    public final void setBattleType(int type) {
        this.battleState = (byte) type;
    }

    public final void loadMap(int mapId, boolean flag) {
        pos = 0;
        this.mapData = readByteArray(loadResource("data/map/" + "m" + mapId + ".d", -1));
    }

    // With encounterId -1 a monster and level are picked at random from the map data.
    private void fillEncounter(byte[] buf, int encounterId, int fallback) {
        if (encounterId == -1) {
            // encounterId becomes 6 with a 5% chance when the map has more than six bytes.
            // Otherwise it is read from mapData[3..5], or from index 3 up to the end for shorter
            // maps. mapData needs at least four bytes so the range passed to randomInt is
            // positive.
            if (randomInt(100) < 5 && this.mapData.length > 6) {
                encounterId = 6;
            } else {
                encounterId = this.mapData[randomInt(this.mapData.length > 6 ? 3 : this.mapData.length - 3) + 3];
            }
            // Level is mapData[1] plus randomInt(mapData[2] + 1). For example, mapData[1]=5 and
            // mapData[2]=3 give 5 plus randomInt(4).
            buf[1] = (byte) (randomInt(this.mapData[2] + 1) + this.mapData[1]);
        } else {
            buf[1] = (byte) fallback;
        }
        buf[0] = (byte) encounterId;
    }

    public final void resetBattle() {
        this.turnIndex = 0;
        this.turnStep = 0;
        this.battlePhase = 0;
        this.lastState = 0;
        this.stateW = 0;
        this.actionQueue = null;
        this.actionQueue = new byte[this.maxPartySize + 1];
        this.cells = new byte[this.maxPartySize][2];
        this.battleState2 = null;
        this.battleState2 = new short[this.party.length][7];
        this.cooldowns = null;
        this.cooldowns = new short[3];
        BattleScene self = this;
        byte length = (byte) self.stats.length;
        self.enemyCount = length;
        self.enemies = null;
        self.enemies = new Pet[self.stats.length];
        for (int i = 0; i < self.stats.length; i++) {
            self.enemies[i] = new Pet(self, self.stats[i][0], self.stats[i][1], i);
            if (self.battleState != 3 && self.battleState != 0) {
                self.enemies[i].setLevel(self, -1);
            } else {
                Pet pet = self.enemies[i];
                byte first = self.stats[i][2];
                byte second = self.stats[i][3];
                byte third = self.stats[i][4];
                byte secondCopy = second;
                byte firstCopy = first;
                Pet pet1 = pet;
                // Rows read here need five bytes: species, level, two values copied to stats[16]
                // and stats[17], and one copied to stats[9]. stats[18] is 2*stats[6]+4, so element
                // 3 gives 10.
                pet1.stats[18] = (byte) ((pet1.stats[6] << 1) + 4);
                pet1.stats[19] = 2;
                pet1.stats[16] = (byte) firstCopy;
                pet1.stats[17] = (byte) secondCopy;
                pet1.stats[9] = (byte) third;
                self.enemies[i].updateValues(self);
            }
        }
        // The encounter rows are consumed here, so stats must be filled again before the next
        // resetBattle.
        self.stats = null;
        this.battleTable = null;
        this.battleTable = new byte[2][7];
        this.questTable = null;
        this.questTable = new byte[2][6];
        this.battleTable[1][4] = 1;
        this.battleTable[0][4] = 1;
        for (byte slot = 0; slot < this.activeCount; slot = (byte) (slot + 1)) {
            this.party[slot].state = 7;
            this.party[slot].alive = 0;
            Pet pet2 = this.party[slot];
            // stats[1] keeps the slot the pet held before the swap below. That slot number is what
            // goes into actionQueue.
            pet2.stats[1] = slot;
            this.battleState2[slot][6] = this.party[slot].stats[2];
        }
        // The first pet still alive goes to the front of the party.
        byte slot2 = 0;
        while (slot2 < this.activeCount) {
            if (this.party[slot2].shortStats[0] <= 0) {
                slot2++;
                continue;
            }
            // actionQueue[0] is the entry count and entries start at index 1, hence the extra
            // element. If no pet has HP above 0, the queue stays empty and no swap happens.
            this.actionQueue[++this.actionQueue[0]] = this.party[slot2].stats[1];
            if (slot2 != 0) {
                swapPets(this.party[slot2], this.party[0]);
            }
            break;
        }
        if (this.browImages == null) {
            this.browImages = loadImages(6, "data/brow/e");
        }
        this.bag.stepCounter = 15;
        screenId = -30;
        this.actionMode = -1;
        new BattleView(this, 1);
    }

    public final void prepareBattle() {
        this.actionBuffer = null;
        this.actionTable = null;
        this.unitTargets = null;
        System.gc();
        this.actionBuffer = new byte[2][4];
        this.actionTable = new byte[2][10];
        this.unitTargets = new byte[]{-1, -1};
        byte[] steps1 = this.animSteps;
        byte[] steps2 = this.animSteps;
        byte[] steps3 = this.animSteps;
        this.animSteps[3] = 0;
        steps3[2] = 0;
        steps2[1] = 0;
        steps1[0] = 0;
        recordTarget(this.enemies[0], 0);
        recordTarget(this.party[this.battleTable[1][0]], 1);
        System.out.println("||||||||||||||||||" + 0 + " " + 1);
        setupPlayerPet();
        setupEnemyPet();
    }

    private void recordTarget(Pet pet, int slot) {
        if (this.mapData.length != 0) {
            // The default comes from mapData[0] when the map has data; otherwise the previous
            // value stays. The pet's element wins when stats[16] or stats[17] equals element+42,
            // e.g. 44 for element 2.
            this.lastTarget[slot] = this.mapData[0];
        }
        if (isTargeted(pet, pet.stats[6] + 42)) {
            this.lastTarget[slot] = pet.stats[6];
        }
    }

    private static boolean isTargeted(Pet pet, int value) {
        if (pet.stats[16] == value || pet.stats[17] == value) {
            return true;
        }
        return false;
    }

    private static boolean isBelowPercent(Pet pet, int percent) {
        // The product is computed as an int and then truncated, and the test is strictly below.
        // For example, stats[2]=50 at 30 percent gives 15, so HP 14 passes and HP 15 does not.
        if (pet.shortStats[0] < (pet.stats[2] * percent) / 100) {
            return true;
        }
        return false;
    }

    // Fills each empty slot whose level threshold the pet has reached.
    public final void assignRoll(Pet pet) {
        // Slots stats[10..15] open at stats[2] of 0, 3, 6, 9, 12 and 15. Slot 0 always gets 25,
        // and later slots come from elementTable by element.
        byte[] levels = {0, 3, 6, 9, 12, 15};
        this.evolveTarget = -1;
        for (byte idx = 0; idx < levels.length; idx = (byte) (idx + 1)) {
            if (pet.stats[idx + 10] == -1 && pet.stats[2] >= levels[idx]) {
                byte element = pet.stats[6];
                // evolveTarget ends as the value of the last slot filled in this call, or -1 when
                // none was. updateTurn copies it into cells.
                this.evolveTarget = idx == 0 ? (byte) 25 : this.elementTable[idx - 1][element];
                pet.stats[idx + 10] = this.evolveTarget;
            }
        }
    }

    public final void drawLoadingBar(boolean full, int progress, int frame) {
        if (full) {
            fillColorRect(11105297, 0, 0, 128, 149);
            this.graphics.setColor(16777215);
        }
        this.graphics.setColor(5643776);
        this.graphics.fillRect(30, 109, 68, 8);
        this.graphics.setColor(9064449);
        this.graphics.fillRect(32, 111, 64, 4);
        this.graphics.setColor(14329100);
        // Each progress unit is 3 pixels, so 21 fills 63 of the 64-pixel track. The icon follows
        // the bar's end.
        this.graphics.fillRect(32, 111, progress * 3, 4);
        System.out.println("---------------" + this.loadingImages[0]);
        System.out.println("b_c%4--->" + frame + (frame % 4));
        if (full) {
            this.graphics.drawRegion(this.loadingImages[0], 0, 0, this.loadingImages[0].getWidth(), this.loadingImages[0].getHeight(), transforms[frame % 4], 32 + progress * 3, 106, 0);
        }
    }

    public final void updateTurn() {
        screenId = -21;
        this.currentIndex = 0;
        this.battlePhase = 0;
        // Buffers and the battle image are created lazily only in this case. Otherwise cells and
        // battleState2 must already exist.
        if (this.bag.activeEvent == -1) {
            if (this.cells == null) {
                this.cells = new byte[this.maxPartySize][2];
            }
            if (this.battleState2 == null) {
                this.battleState2 = new short[this.party.length][7];
            }
            if (null == this.battleImages[1]) {
                this.battleImages[1] = loadImage("data/battle/" + this.party[0].stats[6]);
            }
        }
        for (byte slot = 0; slot < this.activeCount; slot = (byte) (slot + 1)) {
            // The 70 threshold must match hasActiveUnit.
            if (this.party[slot].stats[2] >= 70) {
                restorePet(this.party[slot]);
            } else {
                this.battleState2[slot][6] = this.party[slot].stats[2];
                recalcStats(slot, false);
                this.cells[slot][0] = 1;
                assignRoll(this.party[slot]);
                this.cells[slot][1] = this.evolveTarget;
            }
        }
    }

    public final boolean hasActiveUnit() {
        for (byte slot = (byte) (this.activeCount - 1); slot > -1; slot = (byte) (slot - 1)) {
            if (this.party[slot].stats[2] < 70) {
                return true;
            }
        }
        return false;
    }

    private int hoverSlot = -1;
    private int pageIndex2 = 0;
    private int pageCount2 = 0;
    private void resetSubMenu(boolean flag) {
        this.hoverSlot = -1;
        this.pageIndex2 = 0;
        this.pageCount2 = 0;
        screenId = 22;
    }

    private void drawDebug() {
        System.gc();
        fillColorRect(0, 0, 0, 128, 149);
        this.graphics.setColor(65280);
        this.graphics.drawString("rState=" + screenId + ",M:" + ((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024) + "/" + (Runtime.getRuntime().freeMemory() / 1024), 1, 1, 0);
        switch (this.hoverSlot) {
            case 1:
                this.graphics.drawString("4<" + this.pageIndex2 + "  " + this.locationNames[this.pageIndex2] + ">6", 20, 20, 0);
                this.graphics.drawString("2   门号" + this.pageCount2 + "   8", 20, 40, 0);
                return;
            case 2:
                this.graphics.drawString("地方怪兽", 20, 20, 0);
                this.graphics.drawString("4<" + ((Object) this.menuItemTexts[this.pageIndex2]) + ":" + this.pageIndex2 + ">6", 20, 40, 0);
                this.graphics.drawString("2   等级" + this.pageCount2 + "   8", 20, 60, 0);
                return;
            case 3:
                this.graphics.drawString("4<" + ((Object) this.itemNames[this.pageIndex2]) + ":" + this.pageIndex2 + ">6", 20, 20, 0);
                this.graphics.drawString("2   数量" + this.pageCount2 + "   8", 20, 40, 0);
                return;
            case 4:
                this.graphics.drawString("4<" + ((Object) this.menuItemTexts[this.pageIndex2]) + ":" + this.pageIndex2 + ">6", 20, 20, 0);
                this.graphics.drawString("2   等级" + this.pageCount2 + "   8", 20, 40, 0);
                return;
            case 5:
                this.graphics.drawString("4<" + this.pageIndex2 + "  " + this.locationNames[this.pageIndex2] + ">6", 20, 20, 0);
                for (byte idx = 0; this.bag.mapEvents[this.pageIndex2] != null && idx < this.bag.mapEvents[this.pageIndex2].length; idx = (byte) (idx + 1)) {
                    // Shows the masked bit value, not 0 or 1. For example, event 3 set shows 8.
                    drawColoredText(String.valueOf(String.valueOf(idx)) + "事件" + "<" + (this.bag.eventFlags[(this.pageIndex2 << 1) + 1] & (1 << idx)) + ">", idx > 7 ? 64 : 20, 35 + (idx * 15), 0, this.pageCount2 == idx ? 7 : 0);
                }
                return;
            default:
                for (byte idx2 = 0; idx2 < this.menuLabels.length; idx2 = (byte) (idx2 + 1)) {
                    if (this.noEncounter != 0 && idx2 == 7) {
                        this.graphics.drawString("7、不遇敌模式", 10, 20 + (idx2 * 15), 0);
                    } else {
                        this.graphics.drawString(this.menuLabels[idx2], 10, 20 + (idx2 * 15), 0);
                    }
                }
                return;
        }
    }

    private void handleKey() {
        if (game.isBusy()) {
            return;
        }
        if (this.hoverSlot == -1) {
            switch (keyCode) {
                case -4:
                    this.gold += 1000;
                    break;
                case -3:
                    this.hoverSlot = 4;
                    this.currentNames = this.menuItemTexts;
                    break;
                case -1:
                    this.hoverSlot = 2;
                    this.currentNames = this.menuItemTexts;
                    break;
                case 48:
                    game.options[3] = 4;
                    applyLevelLimits(false);
                    break;
                case 49:
                    this.currentNames = this.locationNames;
                    this.hoverSlot = 1;
                    break;
                case 51:
                    this.hoverSlot = 3;
                    this.currentNames = this.itemNames;
                    break;
                case 53:
                    this.hoverSlot = 5;
                    this.pageIndex2 = this.bag.currentMap;
                    break;
                case 55:
                    this.noEncounter = (byte) (this.noEncounter ^ 1);
                    break;
                case 57:
                    // Inside a battle with stepCounter non-zero, the enemy is marked as fainted
                    // and drops are rolled. Outside that case, triggers[5] is raised instead.
                    if (screenId == 22 && this.bag.stepCounter != 0) {
                        screenId = -31;
                        this.battleTable[0][1] = 2;
                        this.battleTable[0][3] = 1;
                        this.battleTable[1][4] = 1;
                        rollDrop();
                        this.hoverSlot = -1;
                        this.pageIndex2 = 0;
                        this.pageCount2 = 0;
                    } else {
                        this.bag.triggers[5] = 1;
                    }
                    BattleScene self = this;
                    // Consumes the key press so the next handler does not see it.
                    canvas.keyPending = false;
                    break;
            }
            if (keyCode == -7 || keyCode == 42) {
                screenId = this.returnState;
                this.hoverSlot = -1;
                this.pageIndex2 = 0;
                this.pageCount2 = 0;
                BattleScene self2 = this;
                canvas.keyPending = false;
                return;
            }
            return;
        } else if (this.hoverSlot > 0) {
            if (this.hoverSlot != 5) {
                // Select or '0' applies the current choice. In the item list, '0' adds the count
                // to every item.
                if (isSelectKey(keyCode) || keyCode == 48) {
                    switch (this.hoverSlot) {
                        case 1:
                            this.bag.warpTo((byte) this.pageIndex2, (byte) this.pageCount2);
                            game.enterMap();
                            screenId = -10;
                            return;
                        case 2:
                            this.stats = null;
                            this.stats = new byte[1][2];
                            fillEncounter(this.stats[0], this.pageIndex2, this.pageCount2);
                            game.switchState(2, true);
                            // battleState 4 makes resetBattle call setLevel, which reads only the
                            // two bytes these rows hold. Set it before resetBattle runs.
                            int i = 4;
                            BattleScene self3 = this;
                            self3.battleState = (byte) i;
                            resetBattle();
                            return;
                        case 3:
                            if (keyCode == 48) {
                                for (byte idx = 0; idx < this.itemNames.length; idx = (byte) (idx + 1)) {
                                    addItemCount(idx, this.pageCount2);
                                }
                                return;
                            }
                            gainItem(this.pageIndex2, this.pageCount2);
                            return;
                        case 4:
                            catchPet(this.pageIndex2, this.pageCount2, -1, -1);
                            return;
                        default:
                            return;
                    }
                } else if (keyCode == -3) {
                    this.pageIndex2--;
                    if (this.pageIndex2 < 0) {
                        this.pageIndex2 = this.currentNames.length - 1;
                        return;
                    }
                    return;
                } else if (keyCode == -4) {
                    this.pageIndex2++;
                    if (this.pageIndex2 > this.currentNames.length - 1) {
                        this.pageIndex2 = 0;
                        return;
                    }
                    return;
                } else if (keyCode == -1) {
                    this.pageCount2--;
                    if (this.pageCount2 < 0) {
                        // Counts wrap within 0..70 in both directions.
                        this.pageCount2 = 70;
                        return;
                    }
                    return;
                } else if (keyCode == -2) {
                    this.pageCount2++;
                    if (this.pageCount2 > 70) {
                        this.pageCount2 = 0;
                        return;
                    }
                    return;
                } else if (keyCode == -7) {
                    resetSubMenu(false);
                    return;
                } else {
                    return;
                }
            } else if (keyCode == 49) {
                this.bag.setEventFlag(this.pageIndex2, this.pageCount2);
                return;
            } else if (keyCode == 51) {
                this.bag.clearEventFlag(this.pageIndex2, this.pageCount2);
                return;
            } else if (isDownKey(keyCode)) {
                // Down cycles through maps and up cycles through that map's events, each wrapping.
                this.pageIndex2 = wrapIndex(this.pageIndex2, 0, this.locationNames.length - 1, keyCode);
                return;
            } else if (isUpKey(keyCode)) {
                this.pageCount2 = wrapIndex(this.pageCount2, 0, this.bag.mapEvents[this.pageIndex2].length - 1, keyCode);
                return;
            } else if (keyCode == -7) {
                resetSubMenu(false);
                return;
            } else {
                return;
            }
        } else {
            return;
        }
    }
}
