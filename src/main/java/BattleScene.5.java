import javax.microedition.lcdui.Image;

/**
 * Pet management and evolution screens. Party pets live in party[0..activeCount) and stored pets
 * in storedPets[0..storedCount); slot 0 of party is the pet sent into battle.
 */
public final class BattleScene extends UiRenderer {
    String countText = "0";
    public Pet[] party;
    private Pet[] storedPets;
    public int gold = 1000;
    public byte maxPartySize = 3;
    public byte pageSize = 10;
    public byte[] catchCounts;
    public byte actionMode = 1;
    public byte activeCount;
    private byte storedCount;
    public byte hitCount;
    public byte selectedItem = -1;
    public byte battlePhase;
    static int screenId = 1;
    private byte subState = 0;
    private byte mode = 0;
    private byte[][][] skillTable;
    private byte[] itemCounts;
    private StringBuffer[] descriptions2;
    StringBuffer[] buttonTexts;
    private short[][] itemPrices;
    private byte confirmState = 0;
    private byte gridSize = 8;
    int unitPrice = 0;
    private byte cursorY;
    private byte[][] boxData;
    /**
     * Heart caps indexed by stats[7]: below 4 uses 100 (5 hearts), otherwise 120 (6 hearts).
     */
    private byte[] growthCaps = { 100, 120 };
    private short bonusX;
    private Image[] battleImages = new Image[2];
    public byte[][] stats;
    private boolean[] enabled = { true, true, true, true, true };
    private byte[][] battleTable;
    private byte actionCount = 0;
    private byte retryCount = 0;
    private byte[] actionQueue;
    private short[][] battleState2;
    public byte[][] nameTable;
    public byte[][] animFrames2;
    private byte[][] evolveRules;

    private void handleKey(int key) {
        if (isSelectKey(key) && this.battlePhase == 0) {
            // stateA still holds the pet index saved by enterSubScreen, so it selects the pet
            // shown in this sub-screen.
            byte level = this.party[this.stateA].stats[7];
            byte power = this.party[this.stateA].stats[2];
            // Read before evolving, so the materials removed below come from the rule that was
            // checked, even if evolve changes the pet.
            byte petIndex = this.party[this.stateA].stats[0];
            byte matIndex = this.evolveRules[petIndex][0];
            byte result;

            // -1 when a required material is short, otherwise the evolution target flag
            int i = 1;
            while (true) {
                if (this.findItemSlot(-2, this.evolveRules[petIndex][i], true) < this.evolveRules[petIndex][i + 1]) {
                    result = -1;
                    break;
                }
                if ((i += 2) < this.evolveRules[petIndex].length - 1) {
                    continue;
                }
                // The alternate target also needs one of item 34; without it the pet falls back to
                // the plain next kind (result 0).
                if (matIndex > 0 && this.findItemSlot(-2, 34, true) < 1) {
                    matIndex = 0;
                }
                result = matIndex;
                break;
            }

            // A stage block overrides a material shortage, so the level message wins when both
            // apply.
            if (checkEvolve(level, power) != -1) {
                result = checkEvolve(level, power);
            }

            // Target and last argument match the evolution preview: plain evolution passes
            // petIndex + 1 and 1, the alternate passes its target and stats[8].
            if (result == 0) {
                this.party[this.stateA].evolve(this, petIndex + 1, 1);
            } else if (result > 0) {
                this.party[this.stateA].evolve(this, this.evolveRules[petIndex][0],
                        this.party[this.stateA].stats[8]);
            } else if (result == -1) {
                this.showMessage("材料不足，不能进化！", 0);
                this.selectedItem = 1;
            } else if (result == -2) {
                this.showMessage("等级没有达到5级，不能进化！", 0);
            } else if (result == -3) {
                this.showMessage("等级没有达到10级，不能进化！", 0);
            } else {
                this.showMessage("等级没有达到15级，不能进化！", 0);
            }

            // Materials are taken only after evolve succeeds; item 34 only for the alternate
            // target.
            if (result > -1) {
                this.battlePhase = 1;
                this.selectedItem = 0;
                int removeIndex = 1;

                do {
                    this.removeItem(this.evolveRules[petIndex][removeIndex], this.evolveRules[petIndex][removeIndex + 1]);
                } while ((removeIndex += 2) < this.evolveRules[petIndex].length - 1);

                if (result > 0) {
                    this.removeItem(34, 1);
                }
            }
        } else if (isBackKey(key)) {
            this.showStatMenu();
        } else if (isDownKey(key)) {
            // XOR toggles the choice between 0 and 1.
            this.selectedItem = (byte) (this.selectedItem ^ 1);
        }

    }

    /**
     * Returns -1 when nothing blocks evolution. Otherwise -2, -3 or -4 when stats[7] is 1, 2 or 3
     * and the power value is under 5, 10 or 15, matching the three messages in handleKey.
     */
    private static byte checkEvolve(byte level, byte power) {
        int result = -1;
        if (level == 1 && power < 5) {
            result = -2;
        } else if (level == 2 && power < 10) {
            result = -3;
        } else if (level == 3 && power < 15) {
            result = -4;
        }

        return (byte) result;
    }

    /**
     * Undoes enterSubScreen: restores the list scroll and selection saved in stateZ and stateA.
     */
    private void showStatMenu() {
        this.battleImages[1] = null;
        this.scrollTop = this.stateZ;
        this.selected = this.stateA;
        this.stateY = 0;
        this.selectedItem = -1;
        this.loadTextArray("生命#n法力#n档次", 128, 0);
        this.loadTextArray("力量#n防御#n敏捷", 128, 1);
    }

    /**
     * Same pair layout as in handleKey, one line per pair 18 pixels apart from y 93; the third
     * pair is drawn at y 129.
     */
    private void drawRequirements(int petIndex, int x, int y, int anchor) {
        int row = 0;
        int requireIndex = 1;

        do {
            this.drawColoredText(this.getItemName(this.evolveRules[petIndex][requireIndex]) + "（"
                    + this.findItemSlot(-2, this.evolveRules[petIndex][requireIndex], true) + "/"
                    + this.evolveRules[petIndex][requireIndex + 1] + "）", 27, 93 + row * 18, 0, -1);
            requireIndex += 2;
            ++row;
        } while (requireIndex < this.evolveRules[petIndex].length - 1);

        byte extraQuantity;
        // The item 34 line appears only for rules with an alternate target and only while at least
        // one is held.
        if (this.evolveRules[petIndex][0] > 0 && (extraQuantity = this.findItemSlot(-2, 34, true)) > 0) {
            this.drawColoredText(this.getItemName(34) + "（" + extraQuantity + "/" + 1 + "）", 27, 93 + row * 18, 0, -1);
        }

    }

    /**
     * Callers check hasOtherAlive first, so at least one party pet remains after the shift.
     */
    private void removeActivePet() {
        int i;
        for (i = this.selected; i < this.activeCount - 1; ++i) {
            this.party[i] = this.party[i + 1];
            this.enabled[i] = this.enabled[i + 1];
        }

        for (i = this.activeCount; i < this.party.length; ++i) {
            this.enabled[i] = true;
        }

        --this.activeCount;
        // Removing the last entry moves the cursor back onto the new last entry.
        if (this.selected == this.activeCount) {
            --this.selected;
        }

        this.loadNpcSprites(
                "" + this.nameTable[this.party[this.selected].stats[0]][0], 1);
        this.showPetInfo(this.party[this.selected]);
        this.scrollX = 64;
        this.hitCount = this.activeCount;
        this.selectedItem = -1;
    }

    /**
     * Swaps contents, not array slots, so the two Pet objects keep their places and any other
     * reference to them sees the exchanged data.
     */
    private static void swapPets(Pet a, Pet b) {
        Pet temp = new Pet();
        temp.stats = a.stats;
        temp.state = a.state;
        temp.shortStats = a.shortStats;
        a.stats = b.stats;
        a.state = b.state;
        a.shortStats = b.shortStats;
        b.stats = temp.stats;
        b.state = temp.state;
        b.shortStats = temp.shortStats;
    }

    private void removeStoredPet() {
        for (int i = this.selected; i < this.storedCount - 1; ++i) {
            this.storedPets[i] = this.storedPets[i + 1];
        }

        --this.storedCount;
        this.hitCount = this.storedCount;
        // When the list empties, selected ends at -1 and the guard below skips loading pet info.
        if (this.selected == this.storedCount) {
            --this.selected;
        }

        if (this.hitCount > 0) {
            this.loadNpcSprites(
                    "" + this.nameTable[this.storedPets[this.selected].stats[0]][0], 1);
            this.showPetInfo(this.storedPets[this.selected]);
        }

        this.scrollX = 64;
        this.selectedItem = -1;
    }

    private void openPetMenu() {
        screenId = 35;
        this.stateY = 0;
        this.stateA = 0;
        this.stateZ = 0;
        // Mode 6 browses storage; every other mode browses the party.
        this.hitCount = this.mode == 6 ? this.storedCount : this.activeCount;
        this.scrollTop = 0;
        this.selected = 0;
        this.selectedItem = -1;
        this.gridSize = 3;
        this.cursorY = 0;
        this.loadTextArray("生命#n法力#n档次", 128, 0);
        this.loadTextArray("力量#n防御#n敏捷", 128, 1);
        if (this.hitCount != 0) {
            this.showPetInfo(this.mode == 6 ? this.storedPets[this.selected] : this.party[this.selected]);
            this.loadNpcSprites(
                    ""
                            + this.nameTable[(this.mode == 6
                                    ? this.storedPets[this.selected].stats[0]
                                    : this.party[this.selected].stats[0])][0],
                    1);
        }

    }

    private void showPetInfo(Pet pet) {
        StringBuffer buffer = new StringBuffer();
        // Values are joined with #n line breaks in the order of the labels in column 1: stats[4],
        // stats[5], stats[3].
        buffer.append(new StringBuffer().append(pet.stats[4]).append("#n").toString());
        buffer.append(new StringBuffer().append(pet.stats[5]).append("#n").toString());
        buffer.append(pet.stats[3]);
        this.loadTextArray(buffer.toString(), 128, 2);
    }

    private void clearBusy() {
        this.battlePhase = 0;
        this.selectedItem = -1;
        System.gc();
        screenId = -11;
    }

    private void openItemBox(int i) {
        this.mode = 15;
        this.gridSize = 3;
        screenId = 25;
        this.selectedItem = -1;
        // actionMode 1 (outside battle) shows three item tabs; -1 shows combat items only.
        if (this.actionMode == 1) {
            this.setItems(new String[] { "战斗道具", "辅助道具", "技能卷轴" });
        } else if (this.actionMode == -1) {
            this.setItems(new String[] { "战斗道具" });
        }

        this.stateZ = (byte) i;
        this.stateA = 0;
        // Each tab remembers its own scroll and cursor in scratchB and scratchA.
        this.scrollTop = this.scratchB[this.stateZ];
        this.selected = this.scratchA[this.stateZ];
        System.out.println("select_index:::" + this.selected);
        System.out.println("itemsLength[selectx]::" + this.itemCounts[this.stateZ]);
        // Clamps a remembered cursor that is past a shrunken list; an empty tab leaves it at -1.
        if (this.selected >= this.itemCounts[this.stateZ]) {
            this.selected = (byte) (this.itemCounts[this.stateZ] - 1);
        }

        this.boxData = null;
        this.pos = 0;
        this.boxData = readByteMatrix(loadResource("data/box.d", -1));
    }

    private void handleMenuSelect(int key) {
        // The cursor moves only while no confirmation is pending.
        if (this.confirmState == 0 && isUpKey(key)) {
            this.selectedItem = (byte) wrapIndex(this.selectedItem, 0,
                    this.buttonTexts.length - 1, key);
        } else if (isSelectKey(key)) {
            if (!this.buttonTexts[this.selectedItem].toString().equals("技能")
                    && !this.buttonTexts[this.selectedItem].toString().equals("天赋")) {
                if (this.buttonTexts[this.selectedItem].toString().equals("参战")) {
                    if (this.party[this.selected].shortStats[0] > 0) {
                        if (this.actionMode < 0) {
                            int i = 1;

                            // actionQueue[0] is the entry count and entries start at 1. A pet id
                            // is appended once, after the last entry is compared; with a count of
                            // 0 the loop body never runs.
                            while (i <= this.actionQueue[0]) {
                                if (this.actionQueue[i] == this.party[this.selected].stats[1]) {
                                    break;
                                }

                                if (i == this.actionQueue[0]) {
                                    this.actionQueue[++this.actionQueue[0]] = this.party[this.selected].stats[1];
                                }

                                ++i;
                            }

                            this.applyBonusTo(this.party[this.selected]);
                        }

                        // Moving the chosen pet's data into slot 0 makes it the fighter. The
                        // sprite and info then show the former leader, now held in the selected
                        // slot.
                        swapPets(this.party[this.selected], this.party[0]);
                        this.loadNpcSprites("" + this.nameTable[this.party[this.selected].stats[0]][0], 1);
                        this.showPetInfo(this.party[this.selected]);
                        if (this.actionMode < 0) {
                            this.setupEnemyPet();
                            screenId = -50;
                            this.subState = 0;
                            if (this.actionMode == -1) {
                                this.battleTable[1][4] = 1;
                                this.battleTable[0][4] = 1;
                            }

                            this.battleTable[1][3] = 0;
                            this.actionCount = 0;
                        }

                        this.retryCount = 0;
                    } else {
                        this.showMessage("当前宠物不能参战", 0);
                    }

                    this.selectedItem = -1;
                } else if (this.buttonTexts[this.selectedItem].toString().equals("进化")) {
                    Pet pet = this.party[this.selected];
                    // Preview target defaults to the next kind; the alternate applies only when
                    // the rule has one and item 34 is held.
                    byte targetKind = (byte) (pet.stats[0] + 1);
                    byte growth = pet.stats[2];
                    int canEvolve = 0;
                    if (this.evolveRules[pet.stats[0]][0] > 0 && this.findItemSlot(-2, 34, true) > 0) {
                        targetKind = this.evolveRules[pet.stats[0]][0];
                        canEvolve = 1;
                    }

                    this.battleState2 = null;
                    this.battleState2 = new short[1][6];
                    // Each delta is base + growth coefficient * growth / 10 - current value. Base
                    // 50, coefficient 12, growth 25, current 60 gives 50 + 300 / 10 - 60 = +20.
                    this.battleState2[0][0] = (short) (this.computeHealth(pet, this.animFrames2[targetKind][0]
                            + this.animFrames2[targetKind][7] * growth / 10) - pet.shortStats[2]);
                    this.battleState2[0][1] = (short) (this.animFrames2[targetKind][1]
                            + this.animFrames2[targetKind][8] * growth / 10 - pet.shortStats[3]);
                    this.battleState2[0][2] = (short) (-(canEvolve != 0 ? pet.stats[8] : 1));
                    // Byte casts wrap results outside -128..127 before they are stored.
                    this.battleState2[0][3] = (byte) (this.animFrames2[targetKind][3]
                            + this.animFrames2[targetKind][10] * growth / 10 - pet.stats[4]);
                    this.battleState2[0][4] = (byte) (this.animFrames2[targetKind][4]
                            + this.animFrames2[targetKind][11] * growth / 10 - pet.stats[5]);
                    this.battleState2[0][5] = (byte) (this.animFrames2[targetKind][2]
                            + this.animFrames2[targetKind][9] * growth / 10 - pet.stats[3]);
                    this.loadTextArray("生命:+" + this.battleState2[0][0] + "#n" + "法力" + ":+" + this.battleState2[0][1]
                            + "#n" + "进化" + ":" + this.battleState2[0][2], 128, 0);
                    this.loadTextArray("力量:+" + this.battleState2[0][3] + "#n" + "防御" + ":+" + this.battleState2[0][4]
                            + "#n" + "敏捷" + ":+" + this.battleState2[0][5], 128, 1);
                    this.battleState2 = null;
                    this.battleImages[1] = null;
                    this.battlePhase = 0;
                    this.enterSubScreen(2, 0);
                } else if (this.buttonTexts[this.selectedItem].toString().equals("放生")) {
                    if (!this.hasOtherAlive(this.selected)) {
                        this.showMessage("身上必须携带一只能参战的宠物！", 0);
                    } else if (this.confirmState != 1) {
                        this.confirmState = 1;
                        this.label = "放生的宠物将会消失，是否继续？";
                    } else {
                        this.confirmState = 0;
                        this.releasePet(this.selected);
                        if (this.selected == this.activeCount) {
                            --this.selected;
                        }

                        this.loadNpcSprites(
                                ""
                                        + this.nameTable[this.party[this.selected].stats[0]][0],
                                1);
                        this.showPetInfo(this.party[this.selected]);
                        this.scrollX = 64;
                        this.hitCount = this.activeCount;
                        this.selectedItem = -1;
                    }
                } else if (this.buttonTexts[this.selectedItem].toString().equals("存放")) {
                    if (screenId == 35) {
                        // Storage holds at most pageSize pets.
                        if (this.storedCount >= this.pageSize) {
                            this.showMessage("宠物空间已满", 0);
                            return;
                        }

                        if (!this.hasOtherAlive(this.selected)) {
                            this.showMessage("身上必须携带一只能参战的宠物！",
                                    0);
                            return;
                        }

                        // The reference is copied to storage before removeActivePet shifts the
                        // party over this slot.
                        this.storedPets[this.storedCount] = this.party[this.selected];
                        ++this.storedCount;
                        this.removeActivePet();
                    } else {
                        this.mode = 4;
                        this.actionMode = 1;
                        this.openPetMenu();
                    }
                } else if (this.buttonTexts[this.selectedItem].toString().equals("取出")) {
                    if (screenId == 35) {
                        if (this.activeCount < this.maxPartySize) {
                            this.party[this.activeCount] = this.storedPets[this.selected];
                            this.enabled[this.activeCount] = true;
                            ++this.activeCount;
                            this.removeStoredPet();
                        } else {
                            this.showMessage("所能携带的宠物已经达到上限！", 1);
                        }
                    } else {
                        this.mode = 6;
                        this.actionMode = 1;
                        this.openPetMenu();
                    }
                } else if (this.buttonTexts[this.selectedItem].toString().equals("卖宠")) {
                    if (this.confirmState == 1) {
                        this.confirmState = 0;
                        this.gold += this.unitPrice;
                        this.showMessage("获得金钱：" + this.unitPrice, 0);
                        if (this.mode == 6) {
                            this.removeStoredPet();
                        } else {
                            this.removeActivePet();
                        }
                    } else if (this.mode == 4 && !this.hasOtherAlive(this.selected)) {
                        this.showMessage("身上必须携带一只能参战的宠物！", 0);
                    } else {
                        this.confirmState = 1;
                        Pet pet = this.mode == 4 ? this.party[this.selected] : this.storedPets[this.selected];
                        // The price is fixed on the first press and paid on the confirming press.
                        // stats[2] 20 and stats[7] 2 give 100 + 20 * 10 = 300.
                        this.unitPrice = 100 + pet.stats[2] * (pet.stats[7] * 5);
                        this.label = "获得金钱：" + this.unitPrice + "，是否卖出？";
                    }
                } else if (this.buttonTexts[this.selectedItem].toString().equals("离开")) {
                    this.exitBattle(false);
                }
            } else {
                this.applyBonusTo(this.mode == 6 ? this.storedPets[this.selected] : this.party[this.selected]);
                if (this.actionMode > 0) {
                    this.battleImages[1] = null;
                }

                this.enterSubScreen(1, this.buttonTexts[this.selectedItem].toString().equals("技能") ? 0 : 1);
            }
        } else if (isBackKey(key)) {
            // Back first cancels a pending confirmation before leaving the screen.
            if (this.confirmState != 0) {
                this.confirmState = 0;
                return;
            }

            if (screenId == 65) {
                this.exitBattle(false);
                return;
            }

            this.selectedItem = -1;
        }

    }

    /**
     * Saves the list scroll and cursor into stateZ and stateA; showStatMenu restores them.
     */
    private void enterSubScreen(int screen, int item) {
        this.stateZ = this.scrollTop;
        this.stateA = this.selected;
        this.stateY = (byte) screen;
        this.selected = 0;
        this.scrollTop = 0;
        this.selectedItem = (byte) item;
        this.stateB = 71;
        this.stateC = -6;
    }

    private void drawPetHearts(Pet pet, int x, int y) {
        byte growthCap = this.growthCaps[pet.stats[7] < 4 ? 0 : 1];
        byte maxHearts = (byte) (growthCap / 20);
        // Hearts up to and including index stats[9] / 20 are filled. 45 gives 2, filling three
        // hearts, and 0 still fills the first.
        byte heartStep = (byte) (pet.stats[9] / 20);

        for (int heart = 0; heart < maxHearts; ++heart) {
            this.drawUiFrame(heart <= heartStep ? 21 : 22, 8 + heart * 12, 66, 0, 0,
                    this.graphics);
        }

    }

    private void drawPowerBars(byte level, int x, int y, int anchor) {
        // Fills the first level bars out of five, so 3 fills bars 0 to 2.
        for (int bar = 0; bar < 5; ++bar) {
            this.drawUiFrame(level > bar ? 23 : 24, 29 + bar * 10, 113, 0, 0,
                    this.graphics);
        }

    }

    public final void clearGameFlag() {
        PetGameCanvas.keyPending = false;
    }
}
