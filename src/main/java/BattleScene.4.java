import javax.microedition.lcdui.Image;

public final class BattleScene extends UiRenderer {
    String countText = "0";
    public boolean needsRefresh = false;
    private byte lastState = -1;
    /*********** cursor ********/
    public int cursor = 0; // 游标

    /******** sys ********** */
    public Bag bag;
    public Pet[] party;
    private Pet[] enemies; // 怪物池

    public int gold = 1000;
    public int medals = 10;
    public byte maxPartySize = 3; // 当前队伍容量
    public byte pageSize = 10;

    public byte[] catchCounts; // 宠物捕捉标志，0=未捕捉

    public byte actionMode = 1;
    public byte activeSlot;
    public byte hitCount;
    public byte selectedItem = -1;
    public byte battlePhase;
    static int screenId = 1;
    private byte battleState;

    private byte mode = 0;
    private byte[][][] skillTable;

    StringBuffer[] actionNames;

    private StringBuffer[] descriptions;
    private Image[] browImages;

    // 商店列表相关;0=道具,1=矿石,2=徽章
    private byte[][] itemIds;
    private short[][] itemPrices;
    private byte confirmState = 0;
    public byte savedScroll = 0;
    public byte savedCursor = 0;
    /** 图鉴 **/
    private byte gridSize = 8;
    private byte pageOffset = 0; // 页码
    private byte[][] bookItems;
    // 详细界面相关

    private byte cursorY;
    private byte animFrame = 0;
    private byte[][] boxData;
    private int keyCode;
    private short bonusX;
    private short animTimer;

    public byte animOffset;

    private Image[] ballSprites;
    private short baseX;
    private short monsterY; // 使用捕捉球后,怪物Y轴坐标

    private short monsterH;

    public byte[][] stats;

    private byte[][] battleTable;

    public byte bookIndex = 0;
    private byte[][] cells; // 技能索引
    private byte evolveTarget;
    public byte[][] nameTable;
    private StringBuffer[] locationNames; // 地点名称。

    private StringBuffer[] attackNames;

    /**
     * Entries 0-7 hold skill ids and entry 8 their count.
     */
    private byte[] gridCells = new byte[9]; // 临时的buf
    private byte[][] skillTable2;
    private byte[][] locationIndex;

    private byte[][] evolveRules;

    private void setPageSize(int size) {
        game.pageSize = size;
    }

    private static void moveMonsterY(int delta, Pet pet) {
        int newY;
        // Y advances by delta but never passes coords[3]. Negative deltas are not bounded.
        if ((newY = delta + pet.coords[1]) > pet.coords[3]) {
            pet.coords[1] = pet.coords[3];
            return;
        }
        pet.coords[1] = (short) newY;
    }

    private static void moveMonsterX(int delta, Pet pet) {
        int newX;
        // X advances by delta but never passes coords[2].
        if ((newX = delta + pet.coords[0]) >= (int) (pet.coords[2])) {
            pet.coords[0] = pet.coords[2];
            return;
        }
        pet.coords[0] = (short) (newX);
    }

    private void drawMonsterIcon(Pet pet, int x, int y) {
        // Icons 0-6 are drawn only while turns remain. Value 7 is the cleared state.
        if (pet.statusIcon > -1 && (int) pet.statusIcon < 7 && pet.statusTurns > 0) {
            drawImageAt(this.browImages[pet.statusIcon], x, y, 40);
            drawSymbolText(new StringBuffer().append("").append((int) pet.statusTurns).toString(), x,
                    y, 40, 0);
        }
    }

    /**
     * statusTurns counts down by one per call and never goes below zero. Once it is zero the icon
     * becomes 7, which drawMonsterIcon skips. A pet arriving with 0 turns is reset the same way.
     */
    private static void decayTimer(Pet pet) {
        if (pet.statusTurns > 0) {
            pet.statusTurns = (byte) (pet.statusTurns - 1);
        }
        if (pet.statusTurns == 0) {
            pet.statusIcon = 7;
        }
    }

    /**
     * True when either of the two effect slots, attrs[18] or attrs[19], equals value.
     */
    public static boolean hasEffectA(Pet pet, int value) {
        if (pet.attrs[18] != value && pet.attrs[19] != value) {
            return false;
        }
        return true;
    }

    /**
     * True when either of attrs[16] or attrs[17] equals value.
     */
    private static boolean hasEffectB(Pet pet, int value) {
        if (pet.attrs[16] != value && pet.attrs[17] != value) {
            return false;
        }
        return true;
    }

    /**** 商店 *****/
    public final void initShop(int kind, int sub) {
        // sub 1 lists item categories. Any other value lists the three merchants.
        if (sub != 1) {
            setItems(new String[] { "道具商人", "矿石商人", "徽章商人" });
        } else {
            setItems(new String[] { "战斗道具", "辅助道具", "技能卷轴" });
        }
        stateW = (byte) kind;
        stateX = (byte) sub;
        selected = 0;
        scrollTop = 0;
        screenId = 18;
        gridSize = 3;
        this.confirmState = 0;
        selectedItem = -1;
        // pos is reset before parsing. The two reads run in order over the same bytes, so the
        // price matrix follows the id matrix in the file.
        byte[] bs = loadResource("data/shop.d", -1);
        pos = 0;
        this.itemIds = readByteMatrix(bs);
        itemPrices = readShortMatrix(bs, 0);
    }

    private short getItemPrice(int type, int index, boolean buying) {
        short price;
        if (buying) {
            // The badge page (type 2) reads itemPrices[1] by list position. Other pages map the
            // position through itemIds[stateW] to an item id and read that id's price from
            // itemPrices[0].
            price = type == 2 ? itemPrices[1][index] : itemPrices[0][itemIds[stateW][index]];
            // Multiplying before dividing keeps the 20% markup in integer math, e.g. 45 becomes
            // 540 / 10 = 54.
            if (actionMode == -1) {
                price = (short) (price * 12 / 10);
            }
        } else {
            // Selling pays a fifth of the base price, truncated: a price of 49 sells for 9. Here
            // index is the item id itself.
            price = (short) (itemPrices[0][index] / 5);
        }
        return price;
    }

    public final boolean spendGold(int amount, boolean flag) {
        // The amount is deducted only when gold covers it, equal included. On failure the list
        // position is saved to savedScroll and savedCursor before bag screen 4 opens.
        if (this.gold >= amount) {
            this.gold -= amount;
            return true;
        }
        showMessage("金钱不足！", 0);
        this.savedScroll = scrollTop;
        this.savedCursor = selected;
        bag.openScreen(0, true, false, 4);
        return false;
    }

    public final void drawCurrency(int x, int y, boolean isMedal) {
        String s = new StringBuffer().append(isMedal ? (int) this.medals : (int) this.gold)
                .append(isMedal ? "徽章" : "金").toString();
        // The icon sits one pixel left of text centered on 64.
        drawUiFrame(isMedal ? 53 : 52, 64 - (textWidth(s) >> 1) - 1, y + 1, 24, 0, graphics);
        drawColoredText(s, 64, y, 17, 7);
    }

    /**
     * Modes 0 and 2 list owned entries from skillTable[page]: mode 2 shows the sell price, mode 0
     * the count. Other modes list shop stock with buying prices.
     */
    private void drawItemGrid(int x, int y, int spare, int count, int first, int selectedIndex,
            int page, int limit, int mode) {
        byte index = (byte) first;
        for (; index < first + count; index++) {
            drawButton(7, 25 + (index - first) * 18, 101, 17, selectedIndex == index
                    && index < limit ? 1 : 0);
            // Rows at or past limit still draw an empty button, so the frame always shows count
            // rows.
            if (index >= limit) {
                continue;
            }
            if (mode != 0 && mode != 2) {
                byte tone = (byte) (selectedIndex == index ? 1 : 3);
                drawColoredText(getItemName(itemIds[page][index]), 7, 25 + (index - first) * 18,
                        0, tone);
                String s;
                if (page == 2) {
                    s = "徽章";
                } else {
                    s = "金";
                }
                drawColoredText(new StringBuffer().append(
                        this.getItemPrice(page, index, true)).append(s).toString(), 106,
                        25 + (index - first) * 18, 24, tone);
                continue;
            } else {
                drawColoredText(getItemName(skillTable[page][index][0]), 7, 25
                        + (index - first) * 18, 0, selectedIndex == index ? 1 : 3);
                String s;
                if (mode == 2) {
                    s = new StringBuffer().append("").append(
                            getItemPrice(page, skillTable[page][index][0], false)).append("金")
                            .toString();
                } else {
                    s = new StringBuffer().append("x").append((int) skillTable[page][index][1])
                            .toString();
                }
                drawColoredText(s, 106, 25 + (index - first) * 18, 24, selectedIndex == index ? 1
                        : 3);
            }
        }
        drawTab(108, 25, count * 18, selectedIndex, limit, false);
    }

    private void handleAction() {
        if (isUpKey(keyCode)) {
            selectedItem = wrapIndex(selectedItem, 0, actionNames.length - 1, keyCode);
        }
        if (isSelectKey(keyCode)) {
            byte skillId = skillTable[stateZ][selected][0];
            if (actionNames[selectedItem].toString().equals("使用")) {
                switch (skillId) {
                case 9:
                case 10:
                case 11: {
                    // Catch balls 9-11 work only in battle states 4 and 1.
                    if (this.battleState != 4 && this.battleState != 1) {
                        showMessage("特殊情况，无法捕获！", 1);
                        setPageSize(400);
                        return;
                    }
                    BattleScene lj = this;
                    // Screen -19 runs the throw: the ball starts at X 88 and the monster drops
                    // from Y -15.
                    BattleScene.screenId = -19;
                    lj.baseX = 88; // 初次尝试显示X轴
                    lj.monsterY = -15; // 初始显示Y轴为-15
                    lj.monsterH = 48;
                    lj.battlePhase = 0;
                    System.out.println(new StringBuffer()
                            .append("monInfoList[eMonsters[actBar[ENMON][0]].monster[MONSTER_ID]]---->")
                            .append((int) lj.catchCounts[lj.enemies[lj.battleTable[0][0]].attrs[0]])
                            .toString());
                    // A catch count of 2 is what the location page shows as caught. Only for other
                    // values is lastState reset to 0.
                    if (lj.catchCounts[lj.enemies[lj.battleTable[0][0]].attrs[0]] != 2) {
                        lj.lastState = 0;
                        return;
                    }
                    return;
                }
                case 14:
                case 15:
                    selectedItem = -1;
                    // A repel item is used only when repelState is 0, and it consumes one. State 1
                    // reports the effect as already active. Any other state falls through with the
                    // selection cleared.
                    if (bag.repelState == 0) {
                        bag.applyEffect(1, skillId);
                        showMessage("使用" + this.getItemName(skillId) + "，" + "获得了" + "躲避怪物效果",
                                1);
                        this.removeItem(skillId, 1);
                        return;
                    }
                    if (bag.repelState == 1) {
                        showMessage("已拥有躲避怪物效果", 0);
                        return;
                    }
                    break;
                case 16:
                case 17:
                    // The key (16) and chest (17) each need the other. The partner is looked up,
                    // and both are consumed only when it is present.
                    int count = this.findItemSlot(-2, skillId == 16 ? 17 : 16, true);
                    if (count > 0) {
                        this.removeItem(16, 1);
                        this.removeItem(17, 1);
                        this.openItemBox(1);
                        int index = 2;
                        byte item = -1;
                        byte roll;
                        // A roll under 65 picks reward row 0, under 90 row 1, and anything higher
                        // row 2.
                        if ((roll = (byte) this.random(100)) < 65) {
                            index = 0;
                        } else if (roll < 90) {
                            index = 1;
                        }
                        byte chance = (byte) this.random(100);
                        byte i = 1;
                        // Each boxData row holds pairs of item and threshold, with thresholds at
                        // odd indexes. The first pair whose threshold exceeds chance wins, so
                        // thresholds act as cumulative limits. If none does, item stays -1 and the
                        // chest is empty.
                        for (; i < this.boxData[index].length; i += 2) {
                            if (chance < this.boxData[index][i]) {
                                item = this.boxData[index][i - 1];
                                break;
                            }
                        }
                        // Item 34 is withheld when one is already owned, and any item already
                        // counted at 99 is withheld. Either way the key and chest are spent and
                        // the empty-chest message shows.
                        if (item == 34
                                && this.findItemSlot(-2, item, true) > 0) {
                            item = -1;
                        } else if (this.findItemSlot(-2, item, true) == 99) {
                            item = -1;
                        }
                        if (item != -1) {
                            this.addItemCount(item, 1);
                            showMessage(new StringBuffer().append("获得：")
                                    .append(this.getItemName(item)).append("x1").toString(), 0);
                        } else {
                            showMessage("这个宝箱是空的。", 0);
                        }
                    } else {
                        showMessage(new StringBuffer().append("没有")
                                .append(skillId == 16 ? "钥匙，钥匙在商店中可以购买。"
                                        : "宝箱，宝箱在战斗后一定几率获得。").toString(), 0);
                    }
                    selectedItem = -1;
                    return;
                default:
                    // Any other usable item asks for a target pet under mode 15.
                    openPetMenu();
                    this.mode = 15;
                    return;
                }
            } else if (actionNames[selectedItem].toString().equals("学习")) {
                mode = 13;
                // The learning target is the scroll id minus 3.
                this.evolveTarget = (byte) (skillId - 3);
                openPetMenu();
                return;
            } else {
                selectedItem = -1;
            }
            return;
        }
        if (isBackKey(keyCode)) {
            selectedItem = -1;
            return;
        }
    }

    /**** 存取金品 ***/
    public final void openStorage(int index) {
        screenId = 65;
        loadTextArray("存放#n取出#n离开", 128, 3);
        this.selectedItem = (byte) index;
    }

    private void drawBookGrid(int x, int y, int spare, int count, int limit, int first,
            int selectedIndex) {
        for (byte index = (byte) first; index < first + count; index++) {
            drawButton(11, 45 + (index - first) * 18, 89, 17, selectedIndex == index
                    && index < limit ? 1 : 0);
            if (index < limit) {
                // Numbers are padded to two digits: pageOffset 0 and index 4 give "05". Uncaught
                // pets show as unknown in tone 10.
                drawColoredText(new StringBuffer()
                        .append(pageOffset + index + 1 < 10 ? "0" : "").append(
                                pageOffset + index + 1).append(" ").append(
                                catchCounts[bookItems[stateW][index]] != 0 ? getPetName(bookItems[stateW][index])
                                        : "未知").toString(), 11, 45 + (index - first) * 18, 0,
                        catchCounts[bookItems[stateW][index]] != 0 ? (selectedIndex == index ? 1 : 3)
                                : 10);
            }
        }
        drawTab(103, 47, count * 18 - 4, selected, limit, false);
    }

    private void initBook(boolean reset) {
        screenId = 68;
        if (reset) {
            selected = 0;
            scrollTop = 0;
            this.pageOffset = 0;
            stateW = 0;
            hitCount = 5;
        }
        // Book data is loaded once and cached. reset false keeps the page and cursor.
        if (this.bookItems == null) {
            byte[] bs = loadResource("data/book.d", -1);
            pos = 0;
            this.bookItems = readByteMatrix(bs);
        }
        gridSize = 4;
    }

    private void drawLocationPage(int petIndex) {
        fillBackground();
        drawFrameBox(2, 2, 124, 145, 1);
        drawFrameBox(4, 23, 116, 104, 0);
        drawPanel(4, 143, 116, 45, 0);
        drawPanel(4, 10, 116, 45, 1);
        drawButton(12, 28, 45, 47, 0);
        drawButton(22, 79, 95, 17, 0);
        drawButton(22, 97, 95, 17, 0);
        drawButton(22, 115, 95, 17, 0);
        drawSideArrows(false, true);
        drawUiFrame(stateW + 5, 14, 30, 0, 0, graphics);
        drawColoredText(new StringBuffer().append(getPetName(petIndex)).append("(")
                .append(catchCounts[petIndex] == 2 ? "已捕获" : "未捕获").append(")").toString(),
                64, 4, 17, 3);
        if (advanceAnimation(1, 1, (int) (this.nameTable[petIndex][1]) * 3 + this.cursorY, 38, 74,
                this.cursorY != 1, 0)) {
            this.cursorY = 0;
        }
        drawColoredText("发现地点", 57, 28, 0, -1);
        // A negative first entry means no location is known.
        if (this.locationIndex[petIndex][0] > -1) {
            for (byte slot = 0; slot < this.locationIndex[petIndex].length; slot++) {
                drawWrapped(this.locationNames[this.locationIndex[petIndex][slot]].toString(), 89,
                        30 + 15 * (slot + 1), 4);
            }
        } else {
            drawColoredText("未知", 62, 43, 0, -1);
        }
        drawColoredText("进", 14, 89, 17, 4);
        drawColoredText("化", 14, 106, 17, 4);
        byte slot = 1;
        byte row = 0;
        // evolveRules holds item and count pairs from index 1. Three rows read slots 1, 3 and 5,
        // and missing pairs show a bare label.
        while (slot < 6) {
            if (this.evolveRules[petIndex].length != 0 && slot < this.evolveRules[petIndex].length) {
                drawColoredText(new StringBuffer().append("材料:").append(
                        this.getItemName(this.evolveRules[petIndex][slot])).append("x").append(
                        (int) this.evolveRules[petIndex][slot + 1]).toString(), 23, 80 + row * 18,
                        0, 9);
            } else {
                drawColoredText("材料:", 23, 80 + row * 18, 0, 9);
            }
            slot = (byte) (slot + 2);
            row++;
        }
        // After 51 draws cursorY becomes 1, shifting the animation frame by one. It returns to 0
        // when advanceAnimation reports done.
        if (++animFrame > 50) {
            animFrame = 0;
            this.cursorY = 1;
        }
    }

    private void drawMonsterList(Pet[] list, int x, int y, int count, int limit, int first,
            int selectedIndex) {
        byte index = (byte) first;
        if (mode != 6) {
            drawUiFrame(34, 56, 14, 24, 0, graphics);
        }
        // Minus binds tighter than the shift, so each row is (index - first) * 16 pixels down.
        for (; index < first + count && index < limit; index++) {
            if (selectedIndex == index) {
                drawButton(56, 12 + (index - first << 4), 56, 16, 1);
            }
            drawColoredText(getPetName(list[index].attrs[0]).toString(), 84, 11 + (index - first << 4),
                    17, selectedIndex == index ? 1 : 3);
        }
    }

    private void drawSkillList(int x, int y, int offset, int rowHeight, int count, int first,
            int selectedIndex) {
        // gridCells[8] holds the entry count and entries 0-7 hold skill ids, so at most eight rows
        // are drawn.
        for (byte index = (byte) first; index < first + count && index < this.gridCells[8]; index++) {
            if (selectedIndex == index) {
                drawButton(x - 5, y + (index - first) * rowHeight, offset + 5, 17, 0);
            }
            drawColoredText(getElementName(this.gridCells[index]).toString(),
                    x + 2 - 4, y + (index - first) * rowHeight, 0, selectedIndex == index ? 1 : 3);
            drawColoredText(new StringBuffer().append(
                    (int) this.skillTable2[this.gridCells[index]][1]).append("法").toString(),
                    x + offset, y + (index - first) * rowHeight, 24,
                    selectedIndex == index ? 1 : 3);
        }
    }

    private void drawStatRow(Pet pet, int x, int y, int w, int h, int selectedRow) {
        for (byte row = 0; row < 2; row++) {
            if (selectedRow == row) {
                drawButton(15, 82 + (row - scrollTop) * 18, 88, 17, 0);
            }
            // The second slot is hidden when below 1. The first is always drawn, with negative
            // levels shown as attackNames[0].
            if (row > 0 && pet.attrs[(row + 18)] < 1) {
                continue;
            }
            drawUiFrame(49, 18, 86 + (row - scrollTop) * 18, 0, 0, graphics);
            byte level = (byte) pet.attrs[(row + 18)];
            BattleScene lj = this;
            if (level < 1) {
                level = (byte) 0;
            }
            drawColoredText(lj.attackNames[level].toString(), 31, 82 + (row - scrollTop) * 18, 0,
                    selectedRow == row ? 1 : 3);
        }
    }

    // 宠物进化面板
    private void drawEvolution(int type, int partyIndex, boolean bookMode) {
        fillBackground();
        fillBandByIndex(0, 0, 128, 77, this.bag.bandIndex);
        drawFrameBox(0, 65, 128, 79, 1);
        drawFrameBox(0, 81, 128, 68, 0);
        // Phase 1 loads the sprites once and moves on to 2. Phases 2-13 drive twelve slide frames
        // (0-11). Reaching 14 sets -1 and shows the result, so the effect never replays.
        if (type == 1 && battlePhase > 0) {
            if (battlePhase == 1) {
                loadNpcSprites(new StringBuffer().append("").append(
                        (int) this.nameTable[party[partyIndex].attrs[0]][0]).toString(), 1);
                battlePhase = 2;
            } else if (battlePhase > 1 && battlePhase < 14) {
                drawSlideEffect(this.nameTable[party[partyIndex].attrs[0]][1], 1, 100, 55, 80, 77, 15,
                        battlePhase - 2, 0);
                if (++battlePhase == 14) {
                    battlePhase = -1;
                    showMessage(new StringBuffer().append("进化成  ").append(
                            getPetName(party[partyIndex].attrs[0])).toString(), 0);
                }
            }
        } else {
            // Offsets stateB and stateC shift the sprite. Type 1 decays them toward zero by 3 per
            // draw, easing the sprite into place.
            this.advanceAnimation(1, 1,
                    (int) (this.nameTable[party[partyIndex].attrs[0]][1]) * 3, 100 - stateB,
                    55 - stateC, true, 0);
        }
        if (type == 1 && this.selectedItem == 1) {
            drawRequirements(party[partyIndex].attrs[0], 27, 93, 18);
        } else {
            this.drawItems(descriptions, 2, 81, 0, 3, 15, -1);
            this.drawItems(actionNames, 61, 81, 0, 3, 15, -1);
        }
        if (type == 0) {
            stateC = 0;
            stateB = 0;
            drawColoredText(new StringBuffer().append(getPetName(party[partyIndex].attrs[0])).append(
                    "升到").append((int) party[partyIndex].attrs[2]).append("级").toString(), 120, 82,
                    40, 4);
            drawImageAt(this.ballSprites[1], 2 - this.animTimer, 57, 36);
            // In book mode partyIndex indexes cells directly, otherwise the pet's attrs[1] does. A
            // -1 in column 1 means nothing was learned.
            if (cells[bookMode ? partyIndex : party[partyIndex].attrs[1]][1] != -1) {
                drawCenteredText(new StringBuffer().append("习得:").append(
                        getElementName(cells[bookMode ? partyIndex
                                : party[partyIndex].attrs[1]][1])).toString(), 129, 18, 9, 0, 2);
            }
        } else if (type == 1) {
            String s = this.selectedItem == 0 ? "基本属性" : "进化素材";
            byte choice = this.selectedItem;
            drawColoredText(s, 64, 83, 33, 7);
            drawNavArrows(64, 75, 52, true, true);
            stateB = (byte) decayTowardZero(stateB, 3, false);
            stateC = (byte) decayTowardZero(stateC, 3, false);
            drawColoredText("确定进化", 64, 124, 17, 3);
        }
        drawSideArrows(true, true);
    }

}
