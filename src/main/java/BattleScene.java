/*
 * Runs the game's screens on top of UiRenderer. updateBattle advances per-frame state, paint
 * draws, and onKeyPressed handles input, and all three dispatch on the shared static screenId. A
 * battle is a state machine in subState and mode, with battleTable, actionTable and damage holding
 * per-side data: row or index 0 is the enemy, 1 the player's pet. Items live in skillTable,
 * grouped by getItemGroup, and pets live in party and storedPets; packState and the load methods
 * move them to and from numbered records through accessRecord. resetBattle must build enemies,
 * battleTable and the per-battle arrays before prepareBattle and the battle screens read them, and
 * loadGameData must fill the name tables before any get*Name call.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 游戏场景类 继承自UiRenderer，负责主菜单、进入战斗以及游戏记录的保存
 */
public final class BattleScene extends UiRenderer {
    /**
     * Toggled between 0 and 1 by key 55 in handleDebugKey. While it is nonzero, drawDebug draws a
     * different label for row 7.
     */
    public byte noEncounter = 0;
    /**
     * Ticked on screen -125, painted on screens -127 and -125, and set to null on both key -7
     * paths of screen -127.
     */
    ScoreMenu scoreMenu;
    String countText = "0";
    public int catchScore = 0;
    /**
     * Set to true after a capture when lastState shows the species had not been caught before.
     */
    public boolean needsRefresh = false;
    /**
     * Set to 0 by handleAction when a ball is thrown at a species whose catchCounts entry is not
     * 2, and reset to -1 once the capture succeeds.
     */
    private byte lastState = -1;
    /**
     * On screen -127, decides which key -7 path runs: true leaves through exitBattle, false
     * returns to the bag page.
     */
    public boolean confirmMode = false;
    public int cursor = 0;
    public int lastScroll = 0;

    /** 道具包裹管理对象 */
    public Bag bag;
    /** 我方队伍宠物数组 */
    public Pet[] party;
    /**
     * Storage box. loadPets allocates 80 entries; storedCount entries are in use, and pageSize is
     * the limit enforced when storing.
     */
    private Pet[] storedPets;
    /**
     * Built fresh by resetBattle from the rows of stats, one Pet per row. battleTable[0][0]
     * indexes the one currently fighting.
     */
    private Pet[] enemies;
    /**
     * Set to 1000 by loadSettings when no settings record exists; otherwise rebuilt from tableData
     * bytes 4..7.
     */
    public int gold = 1000;
    public int medals = 10;
    /**
     * Carried-pet limit set by applyCapacity. The party array itself is always 5 long (loadPets),
     * so this must not exceed 5.
     */
    public byte maxPartySize = 3;
    /**
     * Storage limit: applyCapacity sets 5, 10, 20 or 30 by trainer level.
     */
    public byte pageSize = 10;
    /** 宠物捕获数据，保存在记录6中 */
    public byte[] catchCounts;
    /**
     * 1 in the out-of-battle menus, -1 while a battle runs (resetBattle), -2 while choosing a
     * replacement pet from the battle menu, 0 after exitBattle. Shop prices rise 20% when it is
     * -1.
     */
    public byte actionMode = 1;
    /**
     * Set to 0 by exitBattle. Screen -30 only leaves its gradient once this is -1.
     */
    public byte activeSlot;
    public byte enemyTeamCount = 0;
    /**
     * Number of leading party entries in use. Most loops stop here rather than at party.length.
     */
    public byte activeCount;
    private byte storedCount;
    /**
     * Copied from stats.length in resetBattle, so it counts every enemy in the encounter.
     */
    public byte enemyCount;
    /**
     * Shared list length: pet count in the pet menu, entries on a book page, and in the shop the
     * most units one purchase or sale may pick (99 when buying, the owned count when selling).
     */
    public byte hitCount;
    /** 场景阶段，2 表示战斗 */
    public byte battleStage;
    /**
     * -1 means no popup is open. Otherwise it is the highlighted popup row, the shop quantity, or
     * the tab in the skills and evolution screens.
     */
    public byte selectedItem = -1;
    /**
     * Step counter shared by many screens: level-up display, capture, evolution animation, save,
     * and exp distribution each reset and advance it their own way.
     */
    public byte battlePhase;
    /**
     * Static, so every instance and callers such as setPhase see the same current screen.
     * updateBattle, paint and onKeyPressed all switch on it.
     */
    static int screenId = 1;
    /**
     * Battle sub-step within screens -50 and -31: 2 command menu, 3 skill list, 1 enemy choice, 9
     * turn order, -1 resolve attack, -2 end-of-turn effects, -3 knockout checks, -4 drop messages,
     * -5 experience.
     */
    private byte subState = 0;
    private byte subIndex;
    /**
     * Set through setBattleType. 4 allows escape and capture, 1 also allows capture, and 3 or 0
     * give fixed enemy builds and 1.5x experience.
     */
    private byte battleState;
    /**
     * In battle, 1 means the player's side acts and 0 the enemy. In the pet menu, 4 lists carried
     * pets for storage, 6 lists stored pets, 13 picks a pet to learn a scroll, and 15 picks an
     * item target.
     */
    private byte mode = 0;
    /** 分组数据，每项两个字节，保存在记录4中 */
    private byte[][][] skillTable;
    /** skillTable 每组的有效项数 */
    private byte[] itemCounts;
    /**
     * These four arrays are filled only through loadTextArray kinds 0 to 3 and are reused by
     * whichever screen is open, so each screen reloads them on entry.
     */
    StringBuffer[] actionNames;
    private StringBuffer[] descriptions;
    private StringBuffer[] statValues;
    StringBuffer[] buttonTexts;
    /**
     * Six status icons loaded once per battle by resetBattle, indexed by Pet.state 0..5 in
     * drawMonsterIcon.
     */
    private Image[] browImages;
    /**
     * Shop stock per merchant page, read from data/shop.d by initShop and dropped when leaving the
     * shop.
     */
    private byte[][] itemIds;
    /**
     * Row 0 is indexed by item id and row 1 by stock position on page 2; getItemPrice picks
     * between them.
     */
    private short[][] itemPrices;
    public byte loadProgress;
    /**
     * 0 means nothing is waiting for confirmation. 1 is a pending buy, sell, release or save; on
     * screen 97, 2 is a pending load and 3 a pending return to the main menu.
     */
    private byte confirmState = 0;
    /**
     * savedScroll and savedCursor keep the shop cursor when a purchase fails for lack of money, so
     * the list can be restored afterwards.
     */
    public byte savedScroll = 0;
    public byte savedCursor = 0;
    /**
     * Number of rows a list shows at once: 3 in the shop, item box and pet menu, 4 in the book.
     */
    private byte gridSize = 8;
    /**
     * Added to each book row number, so page 2 starts numbering at 11.
     */
    private byte pageOffset = 0;
    /**
     * Species ids per book page, loaded once by initBook and set to null when the book closes.
     */
    private byte[][] bookItems;
    /**
     * Price of one unit in the shop, or the sale price of the pet awaiting confirmation.
     */
    int unitPrice = 0;
    /**
     * Animation row 0 or 1 added to nameTable[..][1] * 3. It is set to 1 every 51 frames through
     * animFrame and back to 0 when that non-looping animation ends.
     */
    private byte cursorY;
    private byte animFrame = 0;
    /**
     * Loot table from data/box.d. Each row is a tier holding (item id, cumulative percent) pairs
     * that handleAction scans.
     */
    private byte[][] boxData;
    /**
     * Key being handled. handleAction and handleDebugKey read it instead of taking a parameter.
     */
    private int keyCode;
    /**
     * Loyalty cap by stats[7]: entry 0 (100) for low values and entry 1 (120) for higher ones;
     * hearts are cap / 20.
     */
    private byte[] growthCaps = {100, 120};
    /**
     * Message box state: positive counts down frames after the fade, -1 waits for the select key,
     * 0 means no message. onKeyPressed swallows keys while it is nonzero.
     */
    public byte captureCount;
    /**
     * 1 moves the message box to a fixed y of 101 instead of centering it on the line count.
     */
    private byte escapeCount;
    /**
     * Horizontal offset of the enemy sprite entering on screen -50. It starts at 28 and paint
     * moves it to 0 by 2 per frame.
     */
    private short bonusX;
    /**
     * Fade timer shared by messages (128), level-up panels (52) and the capture ball; decayAnim
     * brings it to 0.
     */
    private short animTimer;
    /**
     * Y offset of the location banner. startBattle sets 25 and drawFloatingText lowers it by 1 per
     * call until it reaches -20.
     */
    public byte animOffset;
    /** 小球图片 */
    private Image[] ballSprites;
    /**
     * baseX, monsterY and monsterH animate the thrown ball on screen -19. baseX runs from 88 to 0
     * by 6 px, and monsterY climbs from -15 to 14 while being added into monsterH, which gives a
     * curved path.
     */
    private short baseX;
    private short monsterY;
    private short monsterH;
    /**
     * Per-side row: [0] is the shown attack percent drifting toward [1], the modifier from
     * evaluateTarget; [2] is the horizontal shake and [3] the vertical offset of the damage
     * number.
     */
    private byte[][] actionTable;
    /**
     * Per-side row: [0] and [1] are the ball offsets that move to 0 before the pet appears, and
     * [2] is the slide-in step from 0 to 12.
     */
    private byte[][] actionBuffer;
    /**
     * Per-side entry phase: -1 waiting for the curtain, 0 ball flying, 1 slide-in, 2 idle
     * animation. Screen -50 leaves once both reach 2.
     */
    private byte[] actionState;
    /**
     * Outcome of the last attack: 1 normal, -1 missed, -2 a forced attack from startAttack that
     * skips the hit roll, 0 after that forced attack resolved.
     */
    private byte turnFlag = 1;
    /**
     * Style passed to drawDamageNumber: 2 for a critical hit, otherwise 1.
     */
    private byte actionPower;
    /**
     * Indexed by side: the amount to subtract from that side's pet HP. Negative values heal, and 0
     * makes drawDamageNumber show the miss text.
     */
    private short[] damage = new short[2];
    /** 五个位置环形相邻的索引对 */
    private byte[][] directionTable = {{2, 3}, {3, 4}, {4, 0}, {0, 1}, {1, 2}};
    /**
     * Hit threshold in percent. A roll of 0..99 at or above it misses.
     */
    private int barPosition = 0;
    private short expReward;
    /**
     * Only entry 1 is loaded, by updateTurn from data/battle/ plus the first pet's element;
     * several screens set it to null to free memory.
     */
    private Image[] battleImages = new Image[2];
    public byte choice = -2;
    public int cursorX = 0;
    public int cursorRow = 0;
    /**
     * Per animation group: the sprite sheet loaded by loadNpcSprites. Group 0 is the enemy, group
     * 1 the player's pet or the pet shown in menus.
     */
    private Image[] iconImages = new Image[2];
    /**
     * Encounter list. Each row starts with species and level, and resetBattle reads three more
     * bytes per row when battleState is 3 or 0. resetBattle consumes it and sets it to null.
     */
    public byte[][] stats;
    /**
     * Per party slot: cleared once the evolve-ready notice has named that pet, so the notice is
     * not repeated. It shifts with the pets when slots are removed.
     */
    private boolean[] enabled = { true, true, true, true, true };
    /**
     * Per side, built by resetBattle: [0] index of the fighting pet, [1] animation variant added
     * to the anim index, [2] chosen skill id, [3] faint finished, [4] still to act this round, [5]
     * corrosion strength, [6] hit bonus after a miss.
     */
    private byte[][] battleTable;
    /**
     * Only [side][0] is used, as a small sprite shake that decays to 0.
     */
    private byte[][] questTable;
    /**
     * frameIndex and costSlots hold, per animation slot, the current frame and the ticks spent on
     * it; advanceAnimation updates both.
     */
    private byte[] frameIndex = new byte[2];
    private byte[] costSlots = new byte[2];
    /**
     * Per group, the three tables from a .data file read by loadNpcSprites: headers, frames and
     * animations.
     */
    private byte[][][] npcHeaders = new byte[2][][];
    private byte[][][][] animTables = new byte[2][][][];
    private byte[][][][] animFrames = new byte[2][][][];

    /** 战斗提示文本 */
    String[] tipTexts = {
            "\u654c\u4eba\u51fa\u73b0\u4e86\uff0c\u6218\u6597\u5427\uff01",
            "\u8003\u9a8c\u7684\u65f6\u523b\u6765\u4e86\uff0c\u8bad\u7ec3\u5e08\uff01",
            "\u5c3d\u60c5\u6355\u6349\u5ba0\u7269\u5427\uff01" };
    /**
     * Nonzero marks a battle that, when every pet faints, ends with the party restored instead of
     * the defeat screen.
     */
    public byte specialBattle = 0;
    /**
     * Current map bytes from loadMap: [0] default terrain element, [1] minimum enemy level, [2]
     * level spread, [3] onward species ids, with index 6 used as the 5% rare pick.
     */
    public byte[] mapData;
    /**
     * Reset to 0 by resetBattle and when a pet is sent in, so the low-loyalty warning on screen
     * -50 shows at most once per switch.
     */
    private byte actionCount = 0;
    /**
     * Remembers the skill-list cursor between turns. Screen -31 restores it and skips passive
     * skills from there.
     */
    private byte retryCount = 0;
    /**
     * 0 or -1. When it is -1, screen -50 skips the player menu and goes straight to the knockout
     * checks with mode 1.
     */
    private byte currentIndex;
    /**
     * Per original party slot: [0] is 1 while a level-up panel is still to be shown, [1] the skill
     * learned at that level or -1.
     */
    private byte[][] cells;
    /**
     * [0] counts the entries that follow, each the stats[1] slot id of a pet that fought. It
     * divides the experience and drives the exp screen.
     */
    private byte[] actionQueue;
    /**
     * Per party slot: [0], [1], [3], [4], [5] stat gains for the level-up panel, [2] experience
     * gained (or -1 / -2 markers), [6] level before the battle.
     */
    private short[][] battleState2;
    /**
     * Displayed values that chase real ones: [0] enemy HP, [1] player HP, [2] experience bar.
     */
    private short[] cooldowns;
    /**
     * Per side: the terrain element in effect, set by recordTarget and compared against each pet's
     * element in evaluateTarget.
     */
    private byte[] lastTarget = new byte[2];
    /**
     * Holds the skill from the last assignRoll, or the skill a scroll teaches (item id minus 3)
     * while learning one.
     */
    private byte evolveTarget;
    /**
     * Percent per talent id, used by the hasEffectA checks in combat, applyBonus and item effects.
     */
    public byte[] bonusRates;
    /**
     * Per species: [0] names the sprite files under data/npc2/, and [1] selects the animation set
     * (times 3 plus a variant).
     */
    public byte[][] nameTable;
    /**
     * Trainer level required per scroll, indexed by item id minus 35 and compared with
     * game.tableData[3].
     */
    private byte[] flagBytes;
    public byte[] shadowBytes;
    /**
     * Per species: base HP, MP, agility, attack, defense in [0..4] and growth per 10 levels in
     * [7..11]; recalcStats and the evolve preview read it.
     */
    public byte[][] animFrames2;
    private StringBuffer[] locationNames;
    private StringBuffer[] currentNames;
    private StringBuffer[] itemDescriptions;
    private StringBuffer[] itemNames;
    private StringBuffer[] petNames;
    private StringBuffer[] elementNames;
    private StringBuffer[] talentNames;
    private StringBuffer[] talentDescriptions;
    private StringBuffer[] skillDescriptions;
    private StringBuffer[] skillNames;
    private StringBuffer[] petDescriptions;
    private byte[] gridCells = new byte[9];
    /**
     * Per skill: [0] power, [1] MP cost, [2] status chance, [3] status inflicted. Row 34 also uses
     * [3] and [4] as per-side "already triggered" flags.
     */
    private byte[][] skillTable2;
    /**
     * Skill granted at level threshold idx (1..5) for each element, read by assignRoll as [idx -
     * 1][element].
     */
    private byte[][] elementTable;
    /**
     * Per species: indices into locationNames where it can be met, or a first entry of -1 when
     * none.
     */
    private byte[][] locationIndex;
    /**
     * Per species: [0] alternate evolution target (0 for none), then (item id, quantity) pairs of
     * required materials.
     */
    private byte[][] evolveRules;
    /**
     * Party slot whose level-up panel screen -21 is showing.
     */
    private byte levelUpIndex;
    /**
     * Screen restored when leaving screen 22 with key -7 or 42.
     */
    int returnState = -1;
    /**
     * hoverSlot picks the submenu of screen 22 (-1 for the top list); pageIndex2 and pageCount2
     * are its two adjustable values.
     */
    private int hoverSlot = -1;
    private int pageIndex2 = 0;
    private int pageCount2 = 0;
    /** 调试菜单项 */
    private String[] menuLabels = {
            "0\u3001\u6253\u5f00\u56fe\u9274", "1\u3001\u5730\u56fe\u8df3\u8f6c",
            "2\u3001\u8fdb\u5165\u6218\u6597", "3\u3001\u5f97\u5230\u9053\u5177",
            "4\u3001\u5f97\u5230\u602a\u517d", "5\u3001\u8bbe\u7f6e\u4e8b\u4ef6",
            "6\u3001\u5f97\u94b11000", "7\u3001\u9047\u654c\u6a21\u5f0f",
            "8\u3001\u5f97\u5fbd\u7ae01\u4e2a", "9\u3001\u5f97\u6ed1\u677f1\u4e2a"
    };
    /**
     * Highest enemy level, used by gainExperience for the level gap.
     */
    private byte maxEnemyLevel;
    private byte counter;
    int volume;
    int score;
    byte pageIndex;

    /**
     * 按宽度拆分文本，存入 kind 指定的文本数组(0-3)
     */
    public final void loadTextArray(String text, int width, int kind) {
        // Each call replaces the whole target array. A kind outside 0..3 is ignored.
        if (kind == 0) {
            actionNames = wrapText(text, width);
        } else if (kind == 1) {
            descriptions = wrapText(text, width);
        } else if (kind == 2) {
            statValues = wrapText(text, width);
        } else if (kind == 3) {
            buttonTexts = wrapText(text, width);
        }
    }

    /**
     * 构造函数 初始化场景对象和所需资源
     * 
     * @param game     游戏画布引用
     * @param graphics 图形渲染引用
     * @param renderer 渲染层引用
     */
    public BattleScene(PetGameCanvas game, Graphics graphics,
            TriangleRenderer renderer) {
        byte[] codes = {55, 57, 55, 57, 48, 48};
        this.game = game;
        this.graphics = graphics;
        bag = new Bag(this);
        // 加载小球图片
        BattleScene self = this;
        // Only the first construction finds the array empty, so the two sprites are loaded once.
        if (self.ballSprites == null) { // 检查小球图片是否已加载
            self.ballSprites = new Image[2];
            // A load failure only prints. The slots stay null, and the capture screen and
            // drawLoadingBar draw entry 0.
            try {
                self.ballSprites[0] = loadImage("data/ball");
                self.ballSprites[1] = loadImage("data/ll");

            } catch (Exception ex) {
                System.out.println("\u52a0\u8f7d\u5c0f\u7403\u5931\u8d25");
            }
        }
        // Loads the shared UI images from the superclass before any screen paints.
        loadUiAssets();
    }

    /**
     * 进入游戏主菜单 卸载游戏资源，显示主菜单选项
     */
    public final void enterMenu() {
        // Leaves the game for the title menu. Records are reset with clearAll true, so
        // loadGameData has to run again before names are looked up.
        game.resetToMenu();
        game.bgImage = null;
        // Drops the bag's data and all text and data tables, and the next two lines drop both pet
        // lists, so a later load must rebuild them.
        resetRecords(true);
        party = null;
        storedPets = null;
        System.gc(); // 强制垃圾回收，释放内存
        battlePhase = 0;
        if (null == game.titleImage) {
            game.loadTitleImages();
        }
        // The title menu's option list; stateA and stateZ are reset below so the cursor starts on
        // the first option.
        setItems(new String[] {"\u8bfb\u53d6\u8fdb\u5ea6", "\u65b0\u6e38\u620f", "\u97f3\u91cf      ",
                "\u6e38\u620f\u5e2e\u52a9", "\u5173   \u4e8e", "\u6e38\u620f\u79ef\u5206\u67e5\u8be2",
                "QQ\u6e38\u620f\u4e2d\u5fc3", "\u9000\u51fa\u6e38\u620f"});
        stateA = 0;
        stateZ = 0;

    }

    /**
     * 设置游戏阶段，阶段为0时改为设置 screenId
     * 
     * @param phase 游戏阶段编号
     */
    public final void setPhase(int phase) {
        // Phase 0 leaves battlePhase alone and moves to screen -10, whose update runs
        // bag.updateMenu. Callers that follow with startBattle(int) overwrite screenId right away.
        if (phase != 0) {
            battlePhase = (byte) phase;
        } else {
            screenId = -10;
        }
        // Asks the canvas to redraw with the new phase or screen.
        game.refresh();
    }

    /**
     * 释放资源以回收内存
     * 
     * @param clearAll 是否同时清理文本与数据表
     */
    public final void resetRecords(boolean clearAll) {
        // bag may still be null during construction, so it is only released when present.
        if (bag != null) {
            bag.release();
        }
        iconImages[0] = null;
        iconImages[1] = null;
        // With clearAll false only the icons are freed, so names and data tables stay usable.
        if (clearAll) {
            BattleScene self = this;
            // 清理文本与数据表
            elementTable = null;
            self.animFrames2 = null;
            self.skillTable2 = null;
            self.locationNames = null;

            self.skillDescriptions = null;
            self.skillNames = null;

            self.petNames = null;
            self.itemDescriptions = null;
            self.itemNames = null;
        }
    }

    /**
     * 进入战斗场景
     */
    public final void startBattle() {
        // Leaves any battle or menu first, which resets mode, actionMode, music and screenId to
        // -10, before the bag prepares the world again.
        exitBattle(true);
        bag.reset();

        // Read elsewhere to tell that the world scene is active.
        battleStage = 2; // 战斗场景状态
        bag.prepare(true);
        // Shows the location banner: drawFloatingText draws it 45 times (25 down to -19) and stops
        // at -20.
        animOffset = 25;
    }

    /**
     * 保存游戏全部记录 将当前游戏状态保存到记录存储系统
     */
    public final void packState() {
        // Saves in a fixed order: bag, storage (record 8), party (9), items (4), collection (6),
        // settings (10), then a final access on record 0 with mode 4.
        bag.save();
        savePets(0);
        savePets(1);
        BattleScene self = this;
        int group = 0;
        // Record 4 layout: three count bytes, then two bytes per item. Counts of 2, 1 and 0 give a
        // 3 + 6 = 9 byte record.
        int total = self.itemCounts[0] + self.itemCounts[1]
                + self.itemCounts[2];
        self.recordData = new byte[self.skillTable.length
                + (total << 1)];
        int written = 0;
        self.recordData[0] = self.itemCounts[0];
        self.recordData[1] = self.itemCounts[1];
        self.recordData[2] = self.itemCounts[2];
        // written counts pairs across all groups, so group 1's items follow group 0's with no gap;
        // loadItemCounts reads them back the same way.
        for (; group < self.skillTable.length; group++) { // 遍历每组，写入每项的两个字节
            int item = 0;
            while (item < self.itemCounts[group]) {
                self.recordData[(written << 1)
                        + 3] = self.skillTable[group][item][0];
                self.recordData[(written << 1)
                        + 4] = self.skillTable[group][item][1];
                item++;
                written++;
            }
        }
        // recordData is a shared buffer, cleared right after the write.
        self.accessRecord(4, self.recordData, 2);
        self.recordData = null;
        accessRecord(6, catchCounts, 2);
        // Byte 0 of the settings record carries the bag's value; loadSettings hands the whole
        // array back to game.tableData.
        game.tableData[0] = bag.recordValue;
        // The money goes with it: gold in bytes 4..7 and medals in 8..11, low byte first
        // (loadSettings reads them back).
        for (int i = 0; i < 4; i++) {
            // Example: gold 1000 is 0x3E8, so bytes 4..7 become -24, 3, 0, 0.
            game.tableData[4 + i] = (byte) (gold >> (i << 3));
            game.tableData[8 + i] = (byte) (medals >> (i << 3));
        }
        accessRecord(10, game.tableData, 2);
        accessRecord(0, null, 4);

    }

    /**
     * Per-frame logic for the current screenId. The outer switch is labeled battle, so the deeply
     * nested cases can leave it at once with break battle.
     */
    public final void updateBattle() {
        battle: switch (screenId) {
            case -125:
                scoreMenu.tick();
                return;
            case -87:
                return;
            case -86:
            case -15:
                // Screens -86 and -15 show the level-up panel for each fighting pet in turn, with
                // battleTable[1][0] walking the party slots.
                if (battlePhase == 0) {
                    // cells is indexed by the pet's stats[1] slot id, not its current array
                    // position, since battles reorder the party.
                    if (cells[this.party[battleTable[1][0]].stats[1]][0] == 1) {
                        cells[this.party[battleTable[1][0]].stats[1]][0] = 0;
                        battlePhase = 1;
                        animTimer = 52;
                        System.out.println("+++++++++++++++++++++++++++++++");
                        recalcStats(battleTable[1][0], true);
                        // Kinds 0 and 1 feed the two text columns that drawEvolution shows under
                        // the sprite.
                        loadTextArray(new StringBuffer().append("\u751f\u547d:+").append(battleState2[battleTable[1][0]][0]).append("#n")
                                .append("\u6cd5\u529b").append(":+").append(battleState2[battleTable[1][0]][1]).toString(), 128, 0);
                        loadTextArray(new StringBuffer().append("\u529b\u91cf:+").append(battleState2[battleTable[1][0]][3]).append("#n")
                                .append("\u9632\u5fa1").append(":+").append(battleState2[battleTable[1][0]][4]).append("#n")
                                .append("\u654f\u6377").append(":+").append(battleState2[battleTable[1][0]][5]).toString(), 128, 1);
                        // Loads the sprite of the pet whose gains are shown into group 1 for
                        // drawEvolution.
                        loadNpcSprites(new StringBuffer().append("").append(nameTable[this.party[battleTable[1][0]].stats[0]][0]).toString(), 1);
                    } else {
                        battleTable[1][0]++;
                    }
                    // Past the last slot the battle data is freed and clearBusy moves to screen
                    // -11, which calls exitBattle next frame.
                    if (battleTable[1][0] >= activeCount) {
                        releaseResources();
                        clearBusy();
                        StringBuffer buffer = new StringBuffer("");
                        for (byte slot = 0; slot < activeCount; slot++) {
                            // A pet is listed when it has evolutions left (stats[8]), has not been
                            // listed before, and checkEvolve reports no level shortfall (-1).
                            if (this.party[slot].stats[8] > 0 && enabled[slot] && checkEvolve(this.party[slot].stats[7], this.party[slot].stats[2]) == -1) {
                                buffer.append(new StringBuffer().append(getPetName(this.party[slot].stats[0])).append(",").toString());
                                enabled[slot] = false;
                            }
                        }
                        if (!buffer.toString().equals("")) {
                            buffer.append("\u53ef\u4ee5\u8fdb\u5316\u4e86");
                            showMessage(buffer.toString(), 0);
                        }
                        return;
                    }
                    break;
                }
                // Phase 1 waits for the panel fade; onKeyPressed returns to phase 0 once animTimer
                // is 0, which moves to the next slot.
                if (battlePhase == 1) {
                    animTimer = decayAnim(animTimer, 4, true);
                    return;
                }
                break;
            case -50:
                {
                    BattleScene self = this;
                    switch (subState) {
                        case 0:
                            // Both pets must finish their entry animation (actionState 2) before a
                            // command can be taken.
                            if (self.actionState[1] == 2 && self.actionState[0] == 2) {
                                // After a swap from the battle menu, both to-act flags are
                                // cleared.
                                if (self.actionMode == -2) {
                                    self.mode = 0;
                                    self.battleTable[1][4] = 0;
                                    self.battleTable[0][4] = 0;
                                }
                                self.actionMode = -1;
                                // initMenu already switches to screen -31 and picks subState 2 or
                                // 1 from mode; the lines below may overwrite that.
                                self.initMenu();
                                if (self.currentIndex == -1) {
                                    // With currentIndex -1 the menu is bypassed and screen -31
                                    // runs the knockout checks (subState -3) with mode 1.
                                    self.subState = -3;
                                    self.mode = 1;
                                } else {
                                    byte side = self.mode;
                                    BattleScene scene = self;
                                    screenId = -31;
                                    scene.subState = side == 1 ? (byte) 2 : (byte) 1;
                                    scene.mode = (byte) side;
                                    if (side == 1) {
                                        scene.sortStats(scene.party[scene.battleTable[1][0]]);
                                    }
                                    // Computes both sides' attack modifiers against the pets now
                                    // facing each other.
                                    scene.evaluateTarget(scene.party[scene.battleTable[1][0]], scene.enemies[scene.battleTable[0][0]], 1);
                                    scene.evaluateTarget(scene.enemies[scene.battleTable[0][0]], scene.party[scene.battleTable[1][0]], 0);
                                }
                                if (self.actionCount == 0) {
                                    self.actionCount = 1;
                                    byte excitement;
                                    byte penalty;
                                    // excitement is stats[9] - 99. Above 1 the bonus is 20,
                                    // otherwise (excitement / 20) * 20 with truncation: stats[9]
                                    // 79 gives -20 and the warning, 80 gives 0 and none.
                                    if ((penalty = (byte) ((excitement = (byte) (self.party[self.battleTable[1][0]].stats[9] - 99)) > 1 ? 20
                                            : excitement / 20 * 20)) < 0) {
                                        self.showMessage("\u5174\u594b\u5ea6\u964d\u4f4e\uff0c\u653b\u51fb\u529b\u4e0b\u964d\uff0c\u8bf7\u53ca\u65f6\u8865\u5145\uff01",
                                                -1);
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
            case -31:
                {
                    BattleScene self = this;
                    // The shown attack percent on each side drifts 1 per frame toward its modifier
                    // in actionTable[..][1].
                    actionTable[1][0] = (byte) moveTowardTarget(self.actionTable[1][0], self.actionTable[1][1], 1, false);
                    self.actionTable[0][0] = (byte) moveTowardTarget(self.actionTable[0][0], self.actionTable[0][1], 1, false);
                    switch (self.subState) {
                        case -5:
                            {
                                // Experience phase: stateY walks the actionQueue entries, and once
                                // all are done the level-up panels (screen -15) start from slot 0.
                                if (self.battlePhase == 0 && self.stateY >= self.actionQueue[0]) {
                                    BattleScene scene = self;
                                    screenId = -15;
                                    scene.battlePhase = 0;
                                    scene.battleTable[1][0] = 0;
                                    scene.mode = 3;
                                    scene.actionMode = 1;
                                    scene.iconImages[0] = null;
                                    scene.battleImages[0] = null;
                                    break battle;
                                }
                                byte petIndex = self.actionQueue[self.stateY + 1];
                                if (self.battlePhase == 0) {
                                    // A living pet loses 1 loyalty (none with passive 36), gets
                                    // its sprite loaded and its experience computed; step 0 always
                                    // returns true, so phase 1 follows.
                                    if (self.party[petIndex].shortStats[0] > 0) {
                                        if (!hasEffectB(self.party[petIndex], 36)) {
                                            self.party[petIndex].stats[9]--;
                                        }
                                        self.battleTable[1][0] = petIndex;
                                        self.cooldowns[1] = self.party[petIndex].shortStats[0];
                                        self.cooldowns[2] = self.party[petIndex].shortStats[4];
                                        self.loadNpcSprites(new StringBuffer().append("").append(self.nameTable[self.party[petIndex].stats[0]][0])
                                                .toString(), 1);
                                        if (self.gainExperience(petIndex, 0)) {
                                            self.battlePhase = 1;
                                        }
                                    } else {
                                        // A fainted pet earns nothing, loses 10 loyalty unless it
                                        // has passive 36, and is skipped.
                                        self.stateY++;
                                        if (!hasEffectB(self.party[petIndex], 36)) {
                                            self.party[petIndex].stats[9] -= 10;
                                        }
                                    }
                                } else if (self.battlePhase == 1) {
                                    // Phase 1 adds the gain, capped at the next-level threshold;
                                    // phase 2 waits until the animated bar has caught up.
                                    self.gainExperience(petIndex, 1);
                                    self.battlePhase = 2;
                                } else if (self.battlePhase == 2 && self.cooldowns[2] == self.party[petIndex].shortStats[4]) {
                                    // false means no level was gained, so a 12-frame pause (15
                                    // down to 3) follows; true goes back to phase 1 to add the
                                    // leftover.
                                    if (!self.gainExperience(petIndex, 2)) {
                                        self.battlePhase = 15;
                                    } else {
                                        self.battlePhase = 1;
                                    }
                                } else if (self.battlePhase > 2
                                        && ((self.battlePhase < 21 ? 1 : 0) & (self.cooldowns[2] == self.party[petIndex].shortStats[4] ? 1 : 0)) != 0
                                        && --self.battlePhase == 3) {
                                    self.battlePhase = 0;
                                    self.stateY++;
                                }
                                // The exp bar (cooldowns[2]) moves 8 per frame toward the real
                                // value.
                                self.cooldowns[2] = moveTowardTarget(self.cooldowns[2], self.party[petIndex].shortStats[4], 8, false);
                                break battle;
                            }
                        case -4:
                            // Drop messages: each time the message box closes, the next line of
                            // actionNames is shown. rollDrop starts stateX at -1, so the first
                            // line is 0.
                            if (self.captureCount == 0) {
                                if (++self.stateX >= self.actionNames.length) {
                                    self.actionNames = null;
                                    // After the last line, experience is computed at full value
                                    // (defeated true).
                                    self.computeExpReward(true);
                                    break battle;
                                }
                                self.showMessage(self.actionNames[self.stateX].toString(), 0);
                            }
                            break;
                        case -3:
                            // Knockout checks run only after both shake offsets have returned to
                            // 0.
                            if (self.actionTable[self.mode][2] == 0 && self.actionTable[self.mode ^ 1][2] == 0) {
                                if (self.mode == 0) {
                                    // The enemy just acted and the player's pet is down. Its faint
                                    // must have finished ([1][3] == 1) before a replacement is
                                    // looked for.
                                    if (self.party[self.battleTable[1][0]].shortStats[0] < 1) {
                                        if (self.battleTable[1][3] == 1) {
                                            // Unless passive 34 triggers (owned, roll under its
                                            // chance, not yet used by the player's side), another
                                            // pet is needed.
                                            if (!hasEffectB(self.party[self.battleTable[1][0]], 34) || randomInt(100) >= self.skillTable2[34][2]
                                                    || self.skillTable2[34][4] != 0) {
                                                BattleScene scene = self;
                                                byte slot = 1;
                                                // Looks from slot 1 upward for a pet with HP; the
                                                // first one found opens the pet menu with mode 1 to
                                                // pick a replacement.
                                                while (true) {
                                                    int found;
                                                    if (slot < scene.activeCount) {
                                                        if (scene.party[slot].shortStats[0] <= 0) {
                                                            slot++;
                                                            continue;
                                                        }
                                                        scene.mode = 1;
                                                        scene.openPetMenu();
                                                        found = 1;
                                                    } else {
                                                        found = 0;
                                                    }
                                                    if (found == 0) {
                                                        // No pet left: a special battle ends with the party
                                                        // healed; otherwise the first pass flags the bag and
                                                        // shows the defeat screen 60, and a later pass calls
                                                        // bag.show.
                                                        if (self.specialBattle != 0) {
                                                            self.specialBattle = 0;
                                                            self.sortBySpeed();
                                                            self.releaseResources();
                                                            self.clearBusy();
                                                            self.restoreParty(false);
                                                            break battle;
                                                        }
                                                        if (self.bag.menuOpen) {
                                                            self.bag.show(-4, true, true, 5);
                                                            break;
                                                        }
                                                        self.bag.menuOpen = true;
                                                        screenId = 60;
                                                    }
                                                    break;
                                                }
                                            } else {
                                                // Passive 34 triggered: startAttack queues the
                                                // forced heal for the fainted pet.
                                                self.startAttack(self.party, 0);
                                            }
                                            if (self.currentIndex == 0 && self.enemies[self.battleTable[0][0]].shortStats[0] < 1) {
                                                self.currentIndex = -1;
                                            }
                                        } else {
                                            // The faint has not been played yet, so animation
                                            // variant 2 is requested for the player's pet.
                                            self.battleTable[1][1] = 2;
                                        }
                                        self.battleTable[0][4] = 1;
                                        break battle;
                                    }
                                    // If both were down, the enemy branch is checked next with
                                    // mode 1.
                                    if (self.currentIndex == 0 && self.enemies[self.battleTable[0][0]].shortStats[0] < 1) {
                                        self.mode = 1;
                                        break battle;
                                    }
                                    // A hit with skill 30 from the enemy forces the player's next
                                    // living pet in; it is swapped into slot 0 and both sides act
                                    // again.
                                    if (self.turnFlag != -1 && self.battleTable[0][2] == 30 && self.advanceTarget(self.party, 1, self.activeCount)) {
                                        if (self.battleTable[1][0] != 0) {
                                            swapPets(self.party[self.battleTable[1][0]], self.party[0]);
                                        }
                                        self.battleTable[1][0] = 0;
                                        self.setupPlayerPet();
                                        screenId = -50;
                                        self.subState = 0;
                                        self.battleTable[0][4] = 1;
                                        self.battleTable[1][4] = 1;
                                        self.showMessage("\u6c89\u7761\u4e4b\u6b4c\u6548\u679c\uff0c\u602a\u7269\u5f3a\u5236\u6362\u573a\uff01",
                                                1);
                                        self.mode = 1;
                                        break battle;
                                    }
                                    // Petrified (state 0) pets lose their action: alive goes to 0
                                    // so decayTimer clears the state, and only the enemy is left
                                    // to act.
                                    if (self.party[self.battleTable[1][0]].isInState(0)) {
                                        self.party[self.battleTable[1][0]].alive = 0;
                                        self.battleTable[0][4] = 1;
                                        self.battleTable[1][4] = 0;
                                        self.showMessage("\u77f3\u5316\u6548\u679c\u65e0\u6cd5\u884c\u52a8\uff0c\u53d7\u5230\u7684\u4f24\u5bb3\u51cf\u5c1130%",
                                                -1);
                                    }
                                    // Waits for any message to close, then ticks the enemy's
                                    // status timer and returns to turn order.
                                    if (self.captureCount == 0) {
                                        self.subState = 9;
                                        decayTimer(self.enemies[self.battleTable[0][0]]);
                                        break battle;
                                    }
                                    break;
                                }
                                // Mirror of the player branch for the enemy that was just hit.
                                if (self.enemies[self.battleTable[0][0]].shortStats[0] < 1) {
                                    if (self.battleTable[0][3] == 1) {
                                        if (self.currentIndex == 0 && self.party[self.battleTable[1][0]].shortStats[0] < 1) {
                                            self.mode = 0;
                                            break battle;
                                        }
                                        // The enemy's passive 34 may revive it, using the
                                        // enemy-side flag skillTable2[34][3].
                                        if (hasEffectB(self.enemies[self.battleTable[0][0]], 34) && randomInt(100) < self.skillTable2[34][2] && self.skillTable2[34][3] == 0) {
                                            self.startAttack(self.enemies, 1);
                                        } else if (self.advanceTarget(self.enemies, 0, self.enemyCount)) {
                                            self.setupEnemyPet();
                                            screenId = -50;
                                            self.subState = 0;
                                        } else {
                                            System.out.println("\u6218\u6597\u7ed3\u675f\uff0c\u83b7\u5f97\u5b9d\u7bb1+++++++++++++++++++++++++++");
                                            self.rollDrop();
                                        }
                                        if (self.currentIndex == -1) {
                                            self.currentIndex = 0;
                                            self.battleTable[1][4] = 1;
                                            self.battleTable[0][4] = 1;
                                        }
                                    } else {
                                        self.battleTable[0][1] = 2;
                                    }
                                    self.battleTable[1][4] = 1;
                                    break battle;
                                }
                                if (self.currentIndex == 0 && self.party[self.battleTable[1][0]].shortStats[0] < 1) {
                                    self.mode = 0;
                                    break battle;
                                }
                                // Skill 30 used by the player forces the next living enemy in.
                                if (self.turnFlag != -1 && self.battleTable[1][2] == 30 && self.advanceTarget(self.enemies, 0, self.enemyCount)) {
                                    self.setupEnemyPet();
                                    screenId = -50;
                                    self.subState = 0;
                                    self.battleTable[0][4] = 1;
                                    self.battleTable[1][4] = 1;
                                    break battle;
                                }
                                self.subState = 9;
                                decayTimer(self.party[self.battleTable[1][0]]);
                                break battle;
                            }
                            break;
                        case 1:
                            {
                                // the enemy picks the skill it will use this turn
                                BattleScene scene = self;
                                byte lastSkill = 5;
                                byte roll = (byte) randomInt(100);
                                // Finds the last filled skill slot among stats[10..15], so
                                // skillCount counts slots up to the last non-empty one.
                                for (; lastSkill > -1 && scene.enemies[scene.battleTable[0][0]].stats[lastSkill + 10] == -1; lastSkill--) {}
                                byte skillCount = (byte) (lastSkill + 1);
                                // Outside battleState 4, the enemy's passive slots stats[16..17]
                                // may fire first: 26 and 27 at under 50% HP, 28 at under 30%, 30
                                // when at a disadvantage, 31 half the time. All use one shared
                                // roll.
                                if (scene.battleState != 4) {
                                    byte slot = 0;
                                    byte chance = (byte) randomInt(100);
                                    for (; slot < 2; slot++) {
                                        switch (scene.enemies[scene.battleTable[0][0]].stats[slot + 16]) {
                                            case 26:
                                                if (isBelowPercent(scene.enemies[scene.battleTable[0][0]], 50) && chance < 30) {
                                                    break;
                                                }
                                                continue;
                                            case 27:
                                                if (isBelowPercent(scene.enemies[scene.battleTable[0][0]], 50) && chance < 20) {
                                                    break;
                                                }
                                                continue;
                                            case 28:
                                                if (isBelowPercent(scene.enemies[scene.battleTable[0][0]], 30) && chance < 30) {
                                                    break;
                                                }
                                                continue;
                                            case 30:
                                                if (scene.getAffinity(scene.party[scene.battleTable[1][0]], scene.enemies[scene.battleTable[0][0]]) < 0
                                                        && chance < 20) {
                                                    break;
                                                }
                                                continue;
                                            case 31:
                                                if (chance < 50) {
                                                    break;
                                                }
                                                continue;
                                            default:
                                                continue;
                                        }
                                        // Stores slot + 6, so the lookup at stats[index + 10]
                                        // below reads the passive skill itself.
                                        scene.battleTable[0][2] = (byte) (slot + 6);
                                        break;
                                    }
                                    // No passive fired. A weighted pick favors later slots: with 3
                                    // skills, roll 0..4 picks slot 0, 5..40 slot 1, 41..99 slot 2.
                                    if (slot > 1) {
                                        switch (skillCount) {
                                            case 1:
                                                scene.battleTable[0][2] = 0;
                                                break;
                                            case 2:
                                                if (roll < 20) {
                                                    scene.battleTable[0][2] = 0;
                                                    break;
                                                }
                                                scene.battleTable[0][2] = 1;
                                                break;
                                            case 3:
                                                if (roll < 5) {
                                                    scene.battleTable[0][2] = 0;
                                                    break;
                                                }
                                                if (roll > 40) {
                                                    scene.battleTable[0][2] = 2;
                                                    break;
                                                }
                                                scene.battleTable[0][2] = 1;
                                                break;
                                            case 4:
                                                if (roll < 15) {
                                                    scene.battleTable[0][2] = 1;
                                                    break;
                                                }
                                                if (roll < 40) {
                                                    scene.battleTable[0][2] = 2;
                                                    break;
                                                }
                                                scene.battleTable[0][2] = 3;
                                                break;
                                            default:
                                                if (roll < 60) {
                                                    scene.battleTable[0][2] = (byte) (skillCount - 1);
                                                    break;
                                                }
                                                if (roll < 85) {
                                                    scene.battleTable[0][2] = (byte) (skillCount - 2);
                                                    break;
                                                }
                                                if (roll < 95) {
                                                    scene.battleTable[0][2] = (byte) (skillCount - 3);
                                                    break;
                                                }
                                                scene.battleTable[0][2] = (byte) (skillCount - 4);
                                                break;
                                        }
                                    }
                                } else {
                                    // battleState 4 uses other weights; with 3 skills, roll under
                                    // 45 picks slot 2, over 75 slot 1, the rest slot 0.
                                    switch (skillCount) {
                                        case 1:
                                            scene.battleTable[0][2] = 0;
                                            break;
                                        case 2:
                                            if (roll < 65) {
                                                scene.battleTable[0][2] = 1;
                                                break;
                                            }
                                            scene.battleTable[0][2] = 0;
                                            break;
                                        case 3:
                                            if (roll < 45) {
                                                scene.battleTable[0][2] = 2;
                                                break;
                                            }
                                            if (roll > 75) {
                                                scene.battleTable[0][2] = 1;
                                                break;
                                            }
                                            scene.battleTable[0][2] = 0;
                                            break;
                                        default:
                                            if (roll < 45) {
                                                scene.battleTable[0][2] = (byte) (skillCount - 1);
                                                break;
                                            }
                                            if (roll < 75) {
                                                scene.battleTable[0][2] = (byte) (skillCount - 2);
                                                break;
                                            }
                                            if (roll < 95) {
                                                scene.battleTable[0][2] = (byte) (skillCount - 3);
                                                break;
                                            }
                                            scene.battleTable[0][2] = (byte) (skillCount - 4);
                                            break;
                                    }
                                }
                                // Turns the chosen slot index into a skill id before the attack
                                // starts.
                                scene.battleTable[0][2] = scene.enemies[scene.battleTable[0][0]].stats[scene.battleTable[0][2] + 10];
                                self.setPetReady(0);
                                break battle;
                            }
                        case 9:
                            {
                                // Both sides have acted: a new round flags both again, opens the
                                // player menu and names the pet's current status, if any.
                                if (self.battleTable[1][4] == 0 && self.battleTable[0][4] == 0) {
                                    self.battleTable[1][4] = 1;
                                    self.battleTable[0][4] = 1;
                                    self.mode = 1;
                                    self.initMenu();
                                    String effectText = "";
                                    if (self.party[self.battleTable[1][0]].isInState(1)) {
                                        effectText = "\u660f\u7761\u6548\u679c\uff0c\u547d\u4e2d\u7387\u4e0b\u964d50%";
                                    } else if (self.party[self.battleTable[1][0]].isInState(2)) {
                                        effectText = "\u6495\u88c2\u6548\u679c\uff0c\u51cf\u5c11\u5f53\u524d\u8840\u91cf\u768410%";
                                    } else if (self.party[self.battleTable[1][0]].isInState(3)) {
                                        effectText = "\u9b45\u60d1\u6548\u679c\uff0c\u4e0d\u80fd\u9003\u8dd1\uff0c\u589e\u52a0\u6355\u83b7\u5ba0\u7269\u7684\u51e0\u7387";
                                    } else if (self.party[self.battleTable[1][0]].isInState(4)) {
                                        effectText = "\u7981\u9522\u6548\u679c\uff0c\u4e0d\u80fd\u9003\u8dd1\uff0c\u589e\u52a0\u53d7\u5230\u7684\u4f24\u5bb320%\uff0c\u4e0d\u80fd\u6362\u602a\uff0c\u4e0d\u80fd\u4f7f\u7528\u9053\u5177";
                                    } else if (self.party[self.battleTable[1][0]].isInState(5)) {
                                        effectText = "\u8150\u8680\u6548\u679c\uff0c\u6bcf\u56de\u5408\u53d7\u5230\u4e00\u5b9a\u4f24\u5bb3";
                                    }
                                    if (!effectText.equals("")) {
                                        self.showMessage(effectText, -1);
                                    }
                                    break battle;
                                }
                                BattleScene scene;
                                byte side;
                                if (self.battleTable[1][4] != 0 && self.battleTable[0][4] != 0) {
                                    // With both still to act, the higher stats[3] goes first, and
                                    // a tie goes to the player.
                                    if (self.party[self.battleTable[1][0]].stats[3] >= self.enemies[self.battleTable[0][0]].stats[3]) {
                                        scene = self;
                                        side = 1;
                                    } else {
                                        scene = self;
                                        side = 0;
                                    }
                                } else {
                                    scene = self;
                                    if (self.battleTable[1][4] != 0) {
                                        side = 1;
                                    } else {
                                        side = 0;
                                    }
                                }
                                scene.mode = side;
                                if (self.mode == 1) {
                                    self.battleTable[1][4] = 0;
                                    // A petrified player pet skips its action, and alive drops to
                                    // 0 so the status ends.
                                    if (self.party[self.battleTable[1][0]].isInState(0)) {
                                        self.party[self.battleTable[1][0]].alive = 0;
                                        self.battleTable[0][4] = 1;
                                        self.showMessage("\u77f3\u5316\u6548\u679c\u65e0\u6cd5\u884c\u52a8\uff0c\u53d7\u5230\u7684\u4f24\u5bb3\u51cf\u5c1130%",
                                                -1);
                                        break battle;
                                    }
                                    // Loyalty under 41 gives a 25% chance that the command is
                                    // ignored and the turn lost.
                                    if (self.party[self.battleTable[1][0]].stats[9] < 41 && randomInt(100) < 25) {
                                        self.showMessage("\u5fe0\u8bda\u5ea6\u8fc7\u4f4e\uff0c\u5ba0\u7269\u4e0d\u670d\u4ece\u4e3b\u4eba\u547d\u4ee4",
                                                -1);
                                        break battle;
                                    }
                                    // Starts the skill chosen in subState 3.
                                    self.setPetReady(1);
                                    break battle;
                                }
                                // The enemy acts only when no message is showing: petrified
                                // enemies skip, others pick a skill in subState 1.
                                if (self.captureCount == 0) {
                                    self.battleTable[0][4] = 0;
                                    if (self.enemies[self.battleTable[0][0]].isInState(0)) {
                                        self.enemies[self.battleTable[0][0]].alive = 0;
                                        break battle;
                                    }
                                    self.subState = 1;
                                    break battle;
                                }
                                break;
                            }
                        default:
                            break;
                    }
                    return;
                }
            case -30:
                // The transition gradient runs for 8 frames, then screen -50 starts the entry
                // animation with the enemy offset at 28.
                if (activeSlot == -1 && ++battlePhase >= 8) {
                    BattleScene self = this;
                    screenId = -50;
                    self.subState = 0;
                    self.bonusX = 28;
                    self.mode = 1;
                    return;
                }
                break;
            case -21:
                {
                    BattleScene self = this;
                    // Out-of-battle level-up panels (from updateTurn): same walk as screens
                    // -86/-15, but over levelUpIndex.
                    if (battlePhase == 0) {
                        if (self.cells[self.levelUpIndex][0] == 1) {
                            self.cells[self.levelUpIndex][0] = 0;
                            self.battlePhase = 1;
                            self.animTimer = 52;
                            System.out.println("-----------------------------------------");
                            self.recalcStats(self.levelUpIndex, true);
                            self.loadTextArray(new StringBuffer().append("\u751f\u547d:+").append(self.battleState2[self.levelUpIndex][0]).append("#n")
                                    .append("\u6cd5\u529b").append(":+").append(self.battleState2[self.levelUpIndex][1]).toString(), 128, 0);
                            self.loadTextArray(new StringBuffer().append("\u529b\u91cf:+").append(self.battleState2[self.levelUpIndex][3]).append("#n")
                                    .append("\u9632\u5fa1").append(":+").append(self.battleState2[self.levelUpIndex][4]).append("#n")
                                    .append("\u654f\u6377").append(":+").append(self.battleState2[self.levelUpIndex][5]).toString(), 128, 1);
                            self.loadNpcSprites(new StringBuffer().append("").append(self.nameTable[self.party[self.levelUpIndex].stats[0]][0]).toString(), 1);
                        } else {
                            self.levelUpIndex++;
                        }
                        if (self.levelUpIndex >= self.activeCount) {
                            // With no pending screen the game continues on -20 and frees the panel
                            // data; otherwise it returns to bag.nextScreen with both pets' flags
                            // reset.
                            if (self.bag.nextScreen == -1) {
                                screenId = -20;
                                self.cells = null;
                                self.battleState2 = null;
                                self.battleImages[1] = null;
                                break;
                            }
                            self.bag.cache = null;
                            self.bag.cacheB = null;
                            self.bag.cacheC = null;
                            screenId = self.bag.nextScreen;
                            self.loadNpcSprites(new StringBuffer().append("").append(self.nameTable[self.party[self.battleTable[1][0]].stats[0]][0]).toString(),
                                    1);
                            self.battleTable[1][3] = 0;
                            self.battleTable[1][1] = 0;
                            self.battleTable[0][4] = 0;
                            self.battleTable[1][4] = 0;
                            break;
                        }
                    } else if (self.battlePhase == 1) {
                        self.animTimer = decayAnim(self.animTimer, 4, true);
                    }
                    return;
                }
            case -20:
                bag.updateWorld();
                return;
            case -19:
                if (baseX == 0 && battlePhase == 0) {
                    // Capture: the ball's item id is removed first. Ids 9..11 choose the ball
                    // factors 1, 3 and 14 from the inline table.
                    byte itemId = skillTable[stateZ][selected][0];
                    removeItem(itemId, 1);
                    short baseChance;
                    // Example: factor 1, enemy level 10, HP 50 of 100, stats[8] 1 gives 50 + 30 -
                    // 10 + 6 - 50 = 26, then 26 * 7 / 10 = 18 percent.
                    short chance = (short) ((baseChance = (short) (50 + (new byte[]{1, 3, 14})[itemId - 9] * 30 - enemies[battleTable[0][0]].stats[2]
                            + 60 / enemies[battleTable[0][0]].stats[2] - enemies[battleTable[0][0]].shortStats[0] * 100 / enemies[battleTable[0][0]].shortStats[2]))
                            * (7 - 2 * (enemies[battleTable[0][0]].stats[8] - 1)) / 10);
                    // Charmed enemies (state 3) are 30 points easier, and passive 38 adds its
                    // power.
                    if (enemies[battleTable[0][0]].state == 3) {
                        chance += 30;
                    }
                    if (hasEffectB(this.party[battleTable[1][0]], 38)) {
                        chance += skillTable2[38][0];
                    }
                    // Both party and storage are full, so the ball is spent with no capture and
                    // the enemy takes its turn.
                    if (storedCount == pageSize && activeCount == maxPartySize) {
                        showMessage("\u6240\u80fd\u643a\u5e26\u7684\u5ba0\u7269\u5df2\u7ecf\u8fbe\u5230\u4e0a\u9650\uff01", -1);
                        battleTable[0][4] = 1;
                        battleTable[1][4] = 0;
                        screenId = -31;
                        subState = 9;
                        break;
                    }
                    // Success: the enemy counts as fainted, joins the party or storage, and gets
                    // the new slot as stats[1] so the cells and battleState2 indexing holds.
                    if (randomInt(100) < chance) {
                        battleTable[0][1] = 2;
                        battleTable[0][3] = 1;
                        showMessage(new StringBuffer().append("\u6355\u83b7").append(getPetName(enemies[battleTable[0][0]].stats[0]))
                                .append("\u5df2\u6210\u529f\uff01").toString(), 0);
                        addToParty(enemies[battleTable[0][0]], -1, false);
                        this.party[activeCount - 1].stats[1] = (byte) (activeCount - 1);
                        screenId = -31;
                        // Captures award half experience (defeated false).
                        computeExpReward(false);
                        if (lastState != -1) {
                            needsRefresh = true;
                            lastState = -1;
                            break;
                        }
                    } else {
                        battlePhase = 1;
                        StringBuffer buffer = new StringBuffer(new StringBuffer()
                                .append("\u6ca1\u6709\u6355\u83b7\u5230").append(getPetName(enemies[battleTable[0][0]].stats[0])).toString());
                        // A failed capture makes the enemy flee unless passive 37 holds it or it
                        // is locked (4) or charmed (3); in those cases it takes its turn instead.
                        if (!hasEffectB(this.party[battleTable[1][0]], 37) && enemies[battleTable[0][0]].state != 4 && enemies[battleTable[0][0]].state != 3) {
                            String[] escapeLines = {"\u6d41\u7740\u6cea\u9003\u8dd1\u4e86\uff01",
                                    "\u62fc\u4e86\u547d\u7684\u9003\u8dd1\u4e86\uff01",
                                    "\u76ef\u4e86\u4f60\u4e00\u773c\uff0c\u9003\u8d70\u4e86\uff01"};
                            buffer.append(new StringBuffer().append("#n").append(getPetName(enemies[battleTable[0][0]].stats[0]))
                                    .append(escapeLines[randomInt(3)]).toString());
                        } else {
                            battleTable[0][4] = 1;
                            battleTable[1][4] = 0;
                            screenId = -31;
                            subState = 9;
                        }
                        showMessage(buffer.toString(), -1);
                    }
                    return;
                }
                // After a flee message closes, the battle ends: party order restored, battle data
                // freed, exit next frame.
                if (battlePhase == 1 && captureCount == 0) {
                    sortBySpeed();
                    releaseResources();
                    clearBusy();
                    return;
                }
                break;
            case -11:
                exitBattle(false);
                return;
            case -10:
                bag.updateMenu();
                return;
            case 35:
                // The menu sprite switches to its second animation row every 51 frames.
                if (++animFrame > 50) {
                    animFrame = 0;
                    cursorY = 1;
                }
                // The evolution has finished (drawEvolution set -1) and its message has closed, so
                // the stat menu returns with the new form's numbers.
                if (stateY == 2 && battlePhase == -1 && animTimer == 0) {
                    showStatMenu();
                    showPetInfo(mode == 6 ? storedPets[selected] : this.party[selected]);
                }
                break;
            case 69:
                return;
            case 73:
                return;
            case 100:
                // Paint sets battlePhase to 1 after drawing the save dialog once, so the save runs
                // on the following update with the dialog visible.
                if (battlePhase == 1) {
                    packState();
                    battlePhase = 0;
                    exitBattle(true);
                    return;
                }
                break;
            default:
                break;
        }
    }


    /**
     * Draws the current screenId; a pending message box is drawn on top of every screen at the
     * end.
     */
    public final void paint(Graphics g) {
        this.graphics = g;
        // Passes the frame's Graphics to GraphicsFactory before any drawing.
        GraphicsFactory.create(g);
        switch (screenId) {
            case -127:
                this.scoreMenu.paintMenu(g);
                break;
            case -125:
                this.scoreMenu.paintUpload(g);
                break;
            case -50:
                this.drawBattleScreen();
                this.drawBattleHud(true);
                // Curtains on each half close while the matching animSteps entry is 0, hiding the
                // terrain change.
                this.drawCurtain(g, 0, 90, 10, false, this.animSteps[2] == 0);
                this.drawCurtain(g, 82, 90, 10, true, this.animSteps[3] == 0);
                switch (this.subState) {
                case 0:
                    // battleState 3 or 4 slides the enemy in through bonusX; battleState below 2
                    // uses the ball and slide-in animation. battleState 2 draws no enemy here.
                    if (this.battleState > 2) {
                        if (this.animSteps[2] == 0 && this.actionState[0] == -1 && this.animSteps[0] == 12) {
                            this.actionState[0] = 0;
                        }
                        else if (this.actionState[0] == 0 || this.actionState[0] == 2) {
                            byte petSlot = this.nameTable[this.enemies[this.battleTable[0][0]].stats[0]][1];
                            // Animation index is the species' set times 3 plus the variant in
                            // battleTable[0][1].
                            this.advanceAnimation(0, 0, petSlot * 3 + this.battleTable[0][1], 100 + this.bonusX, 55, false, 0);
                            this.bonusX = moveTowardTarget(this.bonusX, 0, 2, false);
                            if (this.bonusX == 0) {
                                this.actionState[0] = 2;
                            }
                        }
                    }
                    else if (this.battleState < 2) {
                        this.animatePet(this.enemies, 0, 100, 55);
                    }
                    this.animatePet(this.party, 1, 32, 108);
                    break;
                default:
                    break;
                }
                break;
            case -31:
                this.drawBattleScreen();
                this.updateSecondUnit();
                this.drawFrameBox(60, 94, 68, 23, 0);
                this.drawUiFrame(this.party[this.battleTable[1][0]].stats[6] + 5, 66, 105, 3, 0, graphics);
                this.drawColoredText(this.getPetName(this.party[this.battleTable[1][0]].stats[0]).toString(), 100, 96, 17, 5);
                this.drawButton(74, 79, 52, 14, 5);
                this.drawUiFrame(34, 74, 82, 0, 0, graphics);
                // The shown attack percent is 100 plus the drifting modifier.
                this.drawSymbolText(new StringBuffer().append(100 + this.actionTable[1][0]).append("%").toString(), 124, 92, 1, 1);
                this.updateFirstUnit();
                this.drawFrameBox(0,0,76,23,0);
                this.drawUiFrame(this.enemies[this.battleTable[0][0]].stats[6] + 5, 9, 11, 3, 0, graphics);
                this.drawColoredText(this.getPetName(this.enemies[this.battleTable[0][0]].stats[0]).toString(), 43, 2, 17, 5);
                this.drawColoredText(new StringBuffer().append(this.enemies[this.battleTable[0][0]].stats[2]).append("级").toString(), 14, 37, 0, 0);
                this.drawButton(2, 24, 52, 14, 5);
                this.drawUiFrame(34, 2, 27, 0, 0, graphics);
                this.drawSymbolText(new StringBuffer().append(100 + this.actionTable[0][0]).append("%").toString(), 52, 37, 1, 1);
                // Icon 25 marks a species already caught (catchCounts 2), 26 one that is not.
                this.drawUiFrame(this.catchCounts[this.enemies[this.battleTable[0][0]].stats[0]] == 2 ? 25 : 26, 56, 24, 0, 0, graphics);
                this.drawBattleHud(this.subState != 2);
                switch (this.subState) {
                case 3: //选择技能
                        this.drawFrameBox(-6, 30, 140, 136, 1);
                        this.drawScrollBar(120, 40, 99, this.selected, this.gridCells[8], true);
                        this.drawSkillList(4, 40, 112, 18, 5, this.scrollTop, this.selected);
                        // gridCells holds up to eight skillDescriptions indices, and gridCells[8] holds
                        // the count passed to drawScrollBar.
                        this.drawScrollText(skillDescriptions[gridCells[selected]].toString(), 129, 24, 0, 0, 2);
                        this.drawSideArrows(true, true);
                        break;
                case -5: {
                    // experience gained by the player's pet after the battle
                    if (this.battleState2[this.battleTable[1][0]][2] > -1) {
                        String expText = new StringBuffer().append(this.getPetName(this.party[this.battleTable[1][0]].stats[0]))
                                .append("经验:").toString();
                        this.drawColoredText(expText, 4, 149, 36, 0);
                        this.drawSymbolText(new StringBuffer().append("").append(this.battleState2[this.battleTable[1][0]][2]).toString(),
                                this.textWidth(expText) + 4, 149, 0, 1);
                        break;
                    }
                    // -1 is the mark set by gainExperience for pets at level 60 or above; the
                    // delay keeps the notice up.
                    if (this.battleState2[this.battleTable[1][0]][2] == -1) {
                        this.drawColoredText("您的宠物已经无法获得经验", 4, 149, 36, 7);
                        this.setFrameDelay(600);
                    }
                    break;
                }
                case -1: { //开始攻击
                    // Resolution runs in paint, once, when the attacker's animation variant has
                    // returned to 0, which happens when updateSecondUnit or updateFirstUnit sees
                    // the attack animation end.
                    if (this.battleTable[this.mode][1] == 0) {
                        if (this.mode == 1) {
                            // The player's MP cost is charged here, at resolution; enemies pay
                            // nothing.
                            this.party[this.battleTable[this.mode][0]].shortStats[1] -= this.skillTable2[this.battleTable[this.mode][2]][1];
                            clampStats(this.party[this.battleTable[this.mode][0]]);
                        }
                        final Pet cmdp =  this.mode == 1 ? this.party[this.battleTable[1][0]] : this.enemies[this.battleTable[0][0]];
                        final Pet cmdt =  this.mode == 1 ? this.enemies[this.battleTable[0][0]] : this.party[this.battleTable[1][0]];
                        final byte cmdi = this.battleTable[this.mode][2];
                        // A forced action from startAttack skips the hit roll; turnFlag becomes 0
                        // and its prepared damage is applied as is.
                        if (this.turnFlag != -2) {
                            // hit chance from the speed difference
                            this.barPosition = cmdp.stats[3] - cmdt.stats[3];
                            // Example: agility 20 against 30 with no bonus gives 92 - 5 = 87; a
                            // sleeping attacker gets half, 43.
                            this.barPosition = 92 + this.barPosition / 2 + this.battleTable[this.mode][6];
                            if (cmdp.isInState(1)) {
                                this.barPosition >>= 1;
                            }
                            byte i3 = (byte) randomInt(100);
                            this.turnFlag = 1;
                            // The +20 earned by a miss is used once and then cleared.
                            this.battleTable[this.mode][6] = 0;
                            // Skills 26..28 heal the attacker by power times 10, 29 hits for a
                            // random 0..power-1, and 32 turns all the attacker's MP into damage.
                            if ((cmdi > 25 && cmdi < 30) || cmdi == 32) {
                                switch (cmdi) {
                                case 26:
                                case 27:
                                case 28:
                                    this.damage[this.mode ^ 1] = (short)(-this.skillTable2[cmdi][0] * 10);
                                    break;
                                case 29:
                                    this.damage[this.mode ^ 1] = (short) randomInt((int) this.skillTable2[cmdi][0]);
                                    break;
                                case 32:
                                    this.damage[this.mode ^ 1] = cmdp.shortStats[1];
                                    cmdp.shortStats[1] = 0;
                                    break;
                                default:
                                    break;
                                }
                            } else if (i3 >= this.barPosition && !hasEffectB(cmdp, 35)) {
                                this.turnFlag = -1;
                                this.actionPower = 1;
                                this.battleTable[this.mode][6] = 20;
                                this.damage[this.mode ^ 1] = 0;
                            } else {
                                int defender = this.mode ^ 1;
                                byte initialAtk = cmdp.stats[2];
                                byte initialDef = cmdt.stats[2];
                                int modifier = 0;
                                byte cLevel = cmdp.stats[4];
                                byte cDefense = cmdt.stats[5];
                                byte skillPower = this.skillTable2[cmdi][0];
                                int atkDiff = initialAtk - initialDef;
                                // Example: attacker stats[4] 30, skill power 40, defender stats[5]
                                // 20, attacker stats[2] 10 gives 30*40*900/10000 = 108, minus 2,
                                // minus 10/80 = 0, so 106; the next line adds 6 - 9/10 for 112.
                                this.damage[defender] = (short)(cLevel * skillPower * (1000 - cDefense * 5) / 10000 - cDefense / 10
                                        - initialAtk / (skillPower << 1));
                                this.damage[defender] = (short)(this.damage[defender] + 6 - (initialAtk - 1) / 10);
                                // 等级差
                                if (atkDiff > 4) {
                                    // The gap is clamped to -10..5, so the next scaling runs from
                                    // 60% to 120%; a gap of 2 turns 112 into 112 * 108 / 100 =
                                    // 120.
                                    atkDiff = 5;
                                }
                                else if (atkDiff < -10) {
                                    atkDiff = -10;
                                }
                                this.damage[defender] = (short)(this.damage[defender] * ((atkDiff << 2) + 100) / 100);
                                // 状态
                                if (cmdt.state == 0) {
                                    // A petrified target takes 30% less and a locked one 20% more,
                                    // on top of the attacker's modifier in actionTable.
                                    modifier = -30;
                                }
                                else if (cmdt.state == 4) {
                                    modifier = 20;
                                }
                                this.damage[defender] = (short)(this.damage[defender] * (this.actionTable[this.mode][1] + modifier + 100) / 100);
                                this.damage[defender] = (short)(this.damage[defender] * 100 / 100);
                                this.actionPower = 1;
                                // Only one of these applies: talent 9 halves, talent 10 is a 1.5x
                                // critical, and the defender's passive 33 halves. Each has its own
                                // roll.
                                if (hasEffectA(cmdp, 9) && randomInt(100) < this.bonusRates[9]) {
                                    this.damage[defender] = (short)(this.damage[defender] >> 1);
                                }
                                else if (hasEffectA(cmdp, 10) && randomInt(100) < this.bonusRates[10]) {
                                    this.damage[defender] = (short)(this.damage[defender] * 15 / 10);
                                    this.actionPower = 2;
                                }
                                else if (hasEffectB(cmdt, 33) && randomInt(100) < this.skillTable2[33][0]) {
                                    this.damage[defender] = (short)(this.damage[defender] >> 1);
                                }

                                // Every hit that lands deals at least 1.
                                if (this.damage[defender] < 1) {
                                    this.damage[defender] = 1;
                                }

                                // Skill 31 heals the attacker by its [3] percent of the damage
                                // dealt, stored as negative damage on the attacker's side.
                                if (cmdi == 31) {
                                    this.damage[this.mode] = (short)(-this.damage[this.mode ^ 1] * this.skillTable2[31][3] / 100);
                                }
                                else if (cmdi < 25) {
                                    // the skill may inflict a status on a target that has none
                                    byte skill = this.battleTable[this.mode][2];
                                    // A status is only inflicted on a target with none (state 7).
                                    // The defender's talents 5/6, 7/8 and 11/12 change the chance
                                    // for statuses 0, 4 and 2.
                                    if (cmdt.state == 7) {
                                        byte inflicted = this.skillTable2[skill][3];
                                        byte chance;
                                        if ((chance = this.skillTable2[skill][2]) != 0) {
                                            if (inflicted == 0) {
                                                if (hasEffectA(cmdt, 5)) {
                                                    chance += this.bonusRates[5];
                                                } else if (hasEffectA(cmdt, 6)) {
                                                    chance += this.bonusRates[6];
                                                }
                                            } else if (inflicted == 4) {
                                                if (hasEffectA(cmdt, 7)) {
                                                    chance += this.bonusRates[7];
                                                } else if (hasEffectA(cmdt, 8)) {
                                                    chance += this.bonusRates[8];
                                                }
                                            } else if (inflicted == 2) {
                                                if (hasEffectA(cmdt, 11)) {
                                                    chance += this.bonusRates[11];
                                                } else if (hasEffectA(cmdt, 12)) {
                                                    chance += this.bonusRates[12];
                                                }
                                            }
                                            if (randomInt(100) < chance) {
                                                cmdt.state = inflicted;
                                                // alive is the status duration: 1 turn for petrify
                                                // (0), 2 for sleep (1), 3 for states 2 to 5;
                                                // decayTimer counts it down.
                                                if (cmdt.state != 3 && cmdt.state != 4 && cmdt.state != 2
                                                        && cmdt.state != 5) {
                                                    if (cmdt.state == 0) {
                                                        cmdt.alive = 1;
                                                    } else if (cmdt.state == 1) {
                                                        cmdt.alive = 2;
                                                    }
                                                } else {
                                                    cmdt.alive = 3;
                                                }
                                                if (cmdt.state == 5) {
                                                    // Corrosion keeps skill + 1 as its strength. The
                                                    // end-of-turn tick is n * n + 4, so skill 3 gives 20
                                                    // per turn.
                                                    this.battleTable[this.mode ^ 1][5] = (byte) (skill + 1);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        else {
                            this.turnFlag = 0;
                        }
                        // Healing skills 26..28 apply their negative damage to the attacker rather
                        // than the target.
                        if (cmdi >= 26 && cmdi <= 28) {
                            this.applyDamage(this.mode == 1 ? this.party[this.battleTable[1][0]] : this.enemies[this.battleTable[0][0]], this.mode ^ 1, false);
                        } else {
                            this.applyDamage(this.mode == 1 ? this.enemies[this.battleTable[0][0]] : this.party[this.battleTable[1][0]], this.mode ^ 1, false);
                        }
                        if (cmdi == 31 && this.damage[this.mode] != 0) {
                            this.applyDamage(this.mode == 1 ? this.party[this.battleTable[1][0]] : this.enemies[this.battleTable[0][0]], this.mode, true);
                        }
                        this.subState = -2;
                    }
                    break;
                }
                case -2: { //结束攻击
                    // The damage number floats over the target, or over the attacker for healing
                    // skills, as picked by getSlotPosition.
                    this.drawDamageNumber(this.getSlotPosition(this.mode, true) - 15, this.getSlotPosition(this.mode, false) - 34, this.mode ^ 1, this.actionPower);
                    if (this.battleTable[this.mode][2] == 31 && this.damage[this.mode] != 0) {
                        this.drawDamageNumber(this.getSlotPosition(this.mode ^ 1, true) - 15, this.getSlotPosition(this.mode ^ 1, false) - 34, this.mode, 1);
                    }
                    // Once the target's shake is over, the acting side's end-of-turn effects apply
                    // and the knockout checks (-3) follow.
                    if (this.actionTable[this.mode ^ 1][2] == 0) {
                        this.currentIndex = 0;
                        this.subState = -3;
                        final Pet[] ownTeam = this.mode == 0 ? this.enemies : this.party;
                        byte ownSide = this.mode;
                        this.damage[ownSide] = 0;
                        if (ownTeam[this.battleTable[ownSide][0]].isInState(2)) {
                            // Tearing (state 2) costs 10% of current HP; corrosion costs n * n +
                            // 4. Talent 3 raises either by bonusRates[3] percent.
                            this.damage[ownSide] = (short)(ownTeam[this.battleTable[ownSide][0]].shortStats[0] / 10);
                        }
                        else if (ownTeam[this.battleTable[ownSide][0]].isInState(5)) {
                            this.damage[ownSide] = (short)(this.battleTable[ownSide][5] * this.battleTable[ownSide][5] + 4);
                        }
                        if (hasEffectA(ownTeam[this.battleTable[ownSide][0]], 3)) {
                            this.damage[ownSide] += this.damage[ownSide] * this.bonusRates[3] / 100;
                        }
                        if (this.damage[ownSide] != 0) {
                            this.applyDamage(ownTeam[this.battleTable[ownSide][0]], ownSide, false);
                        }
                        final Pet[] otherTeam = this.mode == 0 ? this.party : this.enemies;
                        int otherSide = this.mode ^ 1;
                        this.damage[otherSide] = 0;
                        // The other side's living pet with talent 4 regains that percent of its
                        // maximum HP each turn.
                        if (otherTeam[this.battleTable[otherSide][0]].shortStats[0] > 0 && hasEffectA(otherTeam[this.battleTable[otherSide][0]], 4)) {
                            this.damage[otherSide] = (short)(-otherTeam[this.battleTable[otherSide][0]].shortStats[2] * this.bonusRates[4] / 100);
                            this.applyDamage(otherTeam[this.battleTable[otherSide][0]], otherSide, true);
                        }
                    }
                    break;
                }
                case -3:
                    if (this.damage[this.mode] != 0) {
                        this.drawDamageNumber((this.mode == 0 ? 100 : 32) - 15, (this.mode == 0 ? 55 : 108) - 34, this.mode, 1);
                    }
                    if (this.damage[this.mode ^ 1] != 0) {
                        this.drawDamageNumber((this.mode == 1 ? 100 : 32) - 15, (this.mode == 1 ? 55 : 108) - 34, this.mode ^ 1, 1);
                    }
                    break;
                default:
                    break;
                }
                break;
            case -30:
                // The number of gradient bands grows with battlePhase during the transition.
                drawGradientBackground(0, 0, 128, 149, 1 + battlePhase, 6, 1, 2, 16777215, 4802889);
                break;
            case -21:
                if (this.battlePhase == 1) {
                    this.drawEvolution(0, this.levelUpIndex, true);
                }
                break;
            case -20:
                bag.paintList(g);
                break;
            case -19:
                this.drawBattleScreen();
                this.drawBattleHud(true);
                this.updateSecondUnit();
                this.updateFirstUnit();
                // Until monsterY reaches 14 it keeps being added into monsterH, so the ball rises
                // and then falls.
                if (this.monsterY < 14) {
                    this.monsterH += this.monsterY;
                    this.monsterY = moveTowardTarget(this.monsterY, 14, 2, false);
                }
                this.baseX = moveTowardTarget(this.baseX, 0, 6, false);
                drawImageAt(this.ballSprites[0], 100 - this.baseX, this.monsterH, 33);
                break;
            case -15:
                if (this.battlePhase == 1) {
                    this.drawEvolution(0, this.battleTable[1][0], false);
                }
                break;
            case -10:
                bag.paintMenu(g);
                break;
            case 18:
                fillBackground();
                drawFrameBox(2, 2, 124, 145, 1);
                drawFrameBox(3, 21, 123, 116, 0);
                drawPanel(3, 21, 123, 128, 2);
                if (stateX == 0) {
                    drawColoredText(items[menuIndex], 64, 4, 17, 7);
                } else {
                    drawColoredText(items[menuIndex], 64, 4, 17, 5);
                    drawNavArrows(64, 10, 48, true, true);
                }
                // The list length is the owned count of the group when selling (stateX 1),
                // otherwise the merchant's stock size.
                byte amount = (byte) (stateX == 1 ? itemCounts[menuIndex] : itemIds[menuIndex].length);
                drawItemGrid(13, 25, 93, gridSize, scrollTop, selected, menuIndex, amount, stateX == 1 ? 2 : 1);
                if (amount > 0) {
                    amount = stateX == 1 ? skillTable[menuIndex][selected][0] : itemIds[menuIndex][selected];
                    drawWrapped(itemDescriptions[amount].toString(), 64, 24 + gridSize * 18, 8);
                }
                drawCurrency(64, 128, stateX != 1 && menuIndex == 2);
                if (selectedItem != -1) {
                    // A scroll (item id 35 or more) whose required trainer level is above the
                    // current one gets a warning in place of the quantity box.
                    if (confirmState == 1 && stateX != 1 && itemIds[menuIndex][selected] >= 35 && this.flagBytes[this.itemIds[this.menuIndex][this.selected] - 35] > this.game.tableData[3]) {
                        drawFrameBox(-5, 44, 138, 68, 2);
                        drawWrapped(new StringBuffer().append("训练师").append(this.flagBytes[this.itemIds[this.menuIndex][this.selected] - 35]).append("级才能学").toString(), 64, 59, 12);
                        drawDialog("是否购买？", 89, 0);
                    } else {
                        // bit 0x10: buying, bit 1: priced in gold
                        int flags = stateX == 1 ? 1 : menuIndex == 2 ? 0x10 : 0x11;
                        final int boxY = 66;
                        final int textX = 64;
                        byte amount2 = amount;
                        drawFrameBox(-2, 44, 132, 60, 1);
                        int labelY = 44 + ((flags & 0x10) != 0 ? 2 : 12);
                        drawColoredText(new StringBuffer().append("数量：").append(selectedItem).append("/").append(this.hitCount).toString(), textX, labelY, 17, 7);
                        StringBuffer buffer = new StringBuffer();
                        if ((flags & 0x10) != 0) {
                            buffer.append("需要：");
                        } else {
                            buffer.append("获得：");
                        }
                        buffer.append(unitPrice * selectedItem);
                        if ((flags & 1) != 0) {
                            buffer.append("金");
                        } else {
                            buffer.append("徽章");
                        }
                        drawColoredText(buffer.toString(), textX, labelY + 15 + 4, 17, 5);
                        if ((flags & 0x10) != 0) {
                            // Shows how many of the item are already owned.
                            drawColoredText(new StringBuffer().append("现有：").append(this.findItemSlot(-2, amount2, true)).toString(), textX, labelY + 38, 17, 7);
                        }
                        drawNavArrows(textX, 72, boxY, true, stateX != 2);
                        if (confirmState == 1) {
                            drawDialog(new StringBuffer().append("是否").append((flags & 0x10) != 0 ? "购买" : "卖出").append("？").toString(), 89, 0);
                        }
                    }
                }
                drawSideArrows(true, true);
                break;
            case 22:
                drawDebug();
                break;
            case 25:
                // Inside a battle openItemBox sets a single tab; then the title shown is that only
                // entry.
                byte lastIndex = (byte) (items.length - 1);
                fillBackground();
                drawFrameBox(2, 2, 124, 145, 1);
                drawFrameBox(4, 21, 120, 109, 0);
                drawPanel(4, 103, 120, 45, 2);
                if (lastIndex == 0) {
                    drawColoredText(items[lastIndex], 64, 4, 17, 5);
                } else {
                    drawColoredText(items[stateZ], 64, 4, 17, 5);
                    drawNavArrows(64, 10, 48, true, true);
                }
                // Inventory list with quantities (mode 0) for the selected tab.
                drawItemGrid(13, 25, 93, gridSize, scrollTop, selected, stateZ, itemCounts[stateZ], 0);
                if (itemCounts[stateZ] > 0) {
                    drawWrapped(itemDescriptions[skillTable[stateZ][selected][0]].toString(), 64, 24 + gridSize * 18, 8);
                }
                drawCurrency(64, 128, stateZ == 2);
                drawSideArrows(true, true);
                if (selectedItem != -1) {
                    drawOptions((Object[])actionNames, 42, 50, 42, -1, 8, (int)selectedItem);
                }
                break;
            case 35:
                // stateY 0 is the pet list with stats; 1 the skills or talents page; 2 the
                // evolution page.
                if (this.stateY == 0) { // 主面板
                    Pet[] activeTeam = this.mode == 6 ? this.storedPets : this.party;
                    fillBackground();
                    drawFrameBox(2, 2, 124, 145, 1);
                    drawFrameBox(6, 11, 50, 56, 0);
                    if (this.hitCount != 0) {
                        drawPetStats(activeTeam[this.selected], 36, 5, 60, 2, 2, activeTeam[this.selected].shortStats[4]);
                        drawSymbolText(new StringBuffer().append(activeTeam[this.selected].stats[2]).append("级").toString(), 8, 15, 0, 0);
                        drawUiFrame(activeTeam[this.selected].stats[6] + 5, 15, 16, 17, 0, graphics);
                        if (this.advanceAnimation(1, 1, this.nameTable[activeTeam[this.selected].stats[0]][1] * 3 + this.cursorY, 29, 61, this.cursorY != 1, 0)) {
                            this.cursorY = 0;
                        }
                    }
                    if (this.hitCount != 0) {
                        drawPetHearts(activeTeam[this.selected], 8, 66);
                        if (activeTeam[this.selected].stats[8] == 0) {
                            drawScrollText(new StringBuffer().append(this.elementNames[activeTeam[this.selected].stats[6]].toString()).append(" ").append("不可进化").append(" ").append(this.getPetDescription(activeTeam[this.selected].stats[0])).toString(), 128, 22, 2, 0, 2);
                        }
                        else {
                            drawScrollText(new StringBuffer().append(this.elementNames[activeTeam[this.selected].stats[6]].toString()).append(" ").append("可进化").append(activeTeam[this.selected].stats[8]).append("次").append(" ").append(this.getPetDescription(activeTeam[this.selected].stats[0])).toString(), 128, 22, 2, 0, 2);
                        }
                    }
                    this.drawItems(this.actionNames, 4, 78, 0, 3, 16, 0);
                    this.drawItems(this.descriptions, 81, 78, 0, 3, 16, 0);
                    if (this.hitCount != 0) {
                        this.drawItems(this.statValues, 111, 78, 0, 3, 16, 0);
                        this.drawPetStats(activeTeam[this.selected], 31, 90, 48, 0, 0, activeTeam[this.selected].shortStats[0]);
                        this.drawPetStats(activeTeam[this.selected], 31, 104, 48, 1, 0, activeTeam[this.selected].shortStats[1]);
                        this.drawPowerBars(activeTeam[this.selected].stats[7], 29, 113, 0);
                    }
                    if (this.hitCount != 0) {
                        this.drawMonsterList(activeTeam, 84, 12, this.gridSize, this.hitCount, this.scrollTop, this.selected);
                    }
                    this.drawScrollBar(113, 12, 62, this.selected, this.hitCount, true);
                    // Shows pets held against the limit: pageSize for storage (mode 6),
                    // maxPartySize otherwise.
                    this.drawSymbolText(new StringBuffer().append(this.hitCount).append("/").append(this.mode == 6 ? this.pageSize : this.maxPartySize).toString(), 88, 12, 0, 0);
                    if (this.selectedItem != -1) {
                        this.drawOptions((Object[])this.buttonTexts, 50, 30, 42, -1, 8, (int)this.selectedItem);
                        if (this.confirmState == 1) {
                            this.drawDialog(this.label, 59, 0);
                        }
                    }
                    this.drawSideArrows(this.hitCount != 0, true);
                    break;
                }
                if (this.stateY == 1) {
                    Pet selectedPet = this.mode == 6 ? this.storedPets[this.stateA] : this.party[this.stateA];
                    fillBackground();
                    this.fillBandByIndex(0, 0, 128, 77, this.bag.selectedItem);
                    this.drawFrameBox(2, 55, 124, 94, 1);
                    this.drawFrameBox(5, 74, 116, 78, 0);
                    String title = this.selectedItem == 0 ? "普通技能" : "天赋技能";
                    int offset = this.selectedItem == 0 ? 1 : 0;
                    this.drawColoredText(title, 64, 57 - offset, 17, 7);
                    // stateB and stateC start at 71 and -6 (enterSubScreen) and decay by 3 per
                    // frame, sliding the sprite into place.
                    if (this.advanceAnimation(1, 1, this.nameTable[selectedPet.stats[0]][1] * 3 + this.cursorY, 100 - this.stateB, 55 - this.stateC, this.cursorY != 1, 0)) {
                        this.cursorY = 0;
                    }
                    this.stateB = (byte)decayAnim(this.stateB, 3, false);
                    this.stateC = (byte)decayAnim(this.stateC, 3, false);
                    if (this.selectedItem == 0) {
                        this.drawSkillList(15, 79, 88, 17, 3, this.scrollTop, this.selected);
                        if (this.gridCells[this.selected] != -1) {
                            this.drawScrollText(this.skillDescriptions[this.gridCells[this.selected]].toString(), 130, 14, 0, 0, 2);
                        }
                        this.drawScrollBar(108, 84, 50, this.selected, this.gridCells[8], false);
                    }
                    else {
                        this.drawStatRow(selectedPet, 15, 82, 88, 18, this.selected);
                        if (selectedPet.stats[18 + this.selected] > 0) {
                            this.drawScrollText(this.talentDescriptions[selectedPet.stats[18 + this.selected]].toString(), 130, 14, 0, 0, 2);
                        }
                        // Talents fill up to two rows; the second only shows when stats[19] is
                        // positive.
                        this.drawScrollBar(108, 84, 50, this.selected, selectedPet.stats[18 + this.selected] > 0 ? 2 : 1, false);
                    }
                    this.drawNavArrows(64, 64, 52, true, true);
                    this.drawSideArrows(false, true);
                    break;
                }
                if (this.stateY != 2) {
                    break;
                }
                this.drawEvolution(1, this.stateA, false);
                break;
            case 51:
                bag.drawPage(g, 30, true);
                String endText = "结束";
                drawColoredText(new StringBuffer().append("按0键").append(endText).toString(), 64, 139, 33, 0);
                break;
            case 60:
                this.game.drawBackdrop();
                this.drawDialog("战斗失败了,训练师的梦想不能实现了!", 74, 0);
                break;
            case 61:
                this.game.drawBackdrop();
                this.drawDialog("你要继续游戏，确定吗？", 104, 0);
                this.drawOptions(items, 36, 44, 56, 0, 7, selectedItem);
                break;
            case 65:
                this.drawFrameBox(28, 36, 72, 106, 1);
                this.drawOptions((Object[])buttonTexts, 46, 59, 36, 0, 7, (int)selectedItem);
                this.drawColoredText("寄存宠物", 64, 38, 17, 4);
                this.drawSideArrows(true, true);
                break;
            case 67:
                this.drawLocationPage(this.bookItems[this.menuIndex][this.selected]);
                break;
            case 68:
                fillBackground();
                this.drawFrameBox(2, 2, 124, 145, 1);
                this.drawFrameBox(4, 23, 116, 109, 0);
                this.drawPanel(4, 103, 116, 45, 2);
                this.drawPanel(4, 25, 116, 45, 1);
                this.drawSideArrows(this.catchCounts[this.bookItems[this.menuIndex][this.selected]] != 0, true);
                // Finding ratio is catchCounts[25] out of 25, passed to formatDecimal scaled by
                // 1000.
                this.drawColoredText(new StringBuffer().append("发现度 ").append(formatDecimal(this.catchCounts[25] * 1000 / 25)).append("%").toString(), 116, 20, 24, 0);
                this.drawColoredText(new StringBuffer().append("捕捉种类 ").append(this.catchCounts[26]).append("/").append(25).toString(), 64, 124, 17, 0);
                this.drawColoredText(this.elementNames[this.menuIndex].toString(), 43, 2, 0, 2);
                this.drawBookGrid(30, 45, 68, this.gridSize, this.hitCount, this.scrollTop, this.selected);
                this.drawNavArrows(64, 10, 42, true, true);
                break;
            case 97: //主菜单
                this.drawFrameBox(-5, 0, 138, 23, 0);
                this.drawColoredText(new StringBuffer().append("训练师等级：").append(this.game.tableData[3]).toString(), 64, 2, 17, 5);
                this.drawFrameBox(22, 22, 84, 145, 1);
                this.drawOptions(items, 32, 38, 64, -1, 8, this.stateA);
                if (this.stateZ == 1) {
                    // On the system tab, the second row shows the current volume icon.
                    this.drawSoundIcon(70, 61, this.game.volume, this.stateA == 1);
                }
                this.drawColoredText("菜单", 49, 22, 17, this.stateZ == 0 ? 7 : 4);
                this.drawColoredText("系统", 79, 22, 17, this.stateZ == 0 ? 4 : 7);
                this.drawNavArrows(64, 32, 50, true, true);
                this.drawFrameBox(-5, 132, 138, 21, 0);
                this.drawScrollText(this.label, 132, 16, 3, 0, 2);
                String saveText;
                // Selects the text of the pending confirmation: 1 save, 2 load, 3 leave to the
                // title menu.
                if (this.confirmState != 0) {
                    saveText = "是否保存游戏?";
                    if (this.confirmState == 2) {
                        saveText = "是否读取进度?";
                    }
                    else if (this.confirmState == 3) {
                        saveText = "之前未保存的部分将会丢失，是否继续？";
                    }
                    this.drawDialog(saveText, 60, 0);
                }
                this.drawSideArrows(true, true);
                break;
            case 98:
                this.game.drawBackdrop();
                this.drawFrameBox(-5, 104, 138, 45, 0);
                this.drawWrapped("游戏暂停，按0键返回。", 64, 117, 8);
                break;
            case 100:
                // Setting 1 here lets the next updateBattle know the dialog has been drawn and
                // save.
                this.battlePhase = 1;
                this.drawDialog("保存游戏中", 20, 0);
                break;
            default:
                break;
        }
        // Messages are drawn over any screen while captureCount is not 0.
        if (this.captureCount != 0) { //message box
            this.drawMessage();
        }
    }

    private void setFrameDelay(int millis) {
        // Stored on the canvas, which uses it as the next frame's sleep time.
        game.sleepOverride = millis;
    }

    private static void restoreMp(int delta, Pet pet) {
        int newMp;
        // MP rises by delta but never passes the maximum, shortStats[3]. Negative deltas are not bounded.
        if ((newMp = delta + pet.shortStats[1]) > pet.shortStats[3]) {
            pet.shortStats[1] = pet.shortStats[3];
            return;
        }
        pet.shortStats[1] = (short) newMp;
    }

    private static void restoreHp(int delta, Pet pet) {
        int newHp;
        // HP rises by delta but never passes the maximum, shortStats[2].
        if ((newHp = delta + pet.shortStats[0]) >= pet.shortStats[2]) {
            pet.shortStats[0] = pet.shortStats[2];
            return;
        }
        pet.shortStats[0] = (short) newHp;
    }

    private void drawMonsterIcon(Pet pet, int x, int y) {
        // Only statuses 0..5 that still have turns left get an icon, with the turns printed over
        // it.
        if (pet.state > -1 && (int) pet.state < 7 && pet.alive > 0) {
            drawImageAt(this.browImages[pet.state], x, y, 40);
            drawSymbolText(new StringBuffer().append("").append((int) pet.alive).toString(), x,
                    y, 40, 0);
        }
    }

    private static void decayTimer(Pet pet) {
        // Runs once per turn for the side that just acted. When the count reaches 0 the status
        // returns to 7 (none).
        if (pet.alive > 0) {
            pet.alive = (byte) (pet.alive - 1);
        }
        if (pet.alive == 0) {
            pet.state = 7;
        }
    }

    public static boolean hasEffectA(Pet pet, int value) {
        // Talent slots stats[18] and stats[19].
        if (pet.stats[18] != value && pet.stats[19] != value) {
            return false;
        }
        return true;
    }

    private static boolean hasEffectB(Pet pet, int value) {
        // Passive skill slots stats[16] and stats[17], also written when a scroll is learned.
        if (pet.stats[16] != value && pet.stats[17] != value) {
            return false;
        }
        return true;
    }

    /**** 商店 *****/
    public final void initShop(int kind, int sub) {
        // sub 1 opens the sell view over the three inventory groups; any other value opens the
        // three merchants for buying, starting on page kind.
        if (sub != 1) {
            setItems(new String[] { "道具商人", "矿石商人", "徽章商人" });
        } else {
            setItems(new String[] { "战斗道具", "辅助道具", "技能卷轴" });
        }
        menuIndex = (byte) kind;
        stateX = (byte) sub;
        selected = 0;
        scrollTop = 0;
        screenId = 18;
        gridSize = 3;
        this.confirmState = 0;
        selectedItem = -1;
        // pos is the shared read cursor, so it is reset before the byte and short tables are read
        // in order from the same buffer.
        byte[] bs = loadResource("data/shop.d", -1);
        pos = 0;
        this.itemIds = readByteMatrix(bs);
        itemPrices = readShortMatrix(bs, 0);
    }

    private short getItemPrice(int type, int index, boolean buying) {
        short price;
        if (buying) {
            // The medal merchant (type 2) prices by stock position from row 1; the others by item
            // id from row 0. A price of 50 becomes 60 during battle.
            price = type == 2 ? itemPrices[1][index] : itemPrices[0][itemIds[menuIndex][index]];
            if (actionMode == -1) {
                price = (short) (price * 12 / 10);
            }
        } else {
            // Selling pays a fifth of the row 0 price: 50 gives 10.
            price = (short) (itemPrices[0][index] / 5);
        }
        return price;
    }

    public final boolean spendGold(int amount, boolean flag) {
        // Deducts only when affordable; otherwise keeps the shop cursor and shows the bag's page
        // 0.
        if (this.gold >= amount) {
            this.gold -= amount;
            return true;
        }
        showMessage("金钱不足！", 0);
        this.savedScroll = scrollTop;
        this.savedCursor = selected;
        bag.show(0, true, false, 4);
        return false;
    }

    public final void drawCurrency(int x, int y, boolean isMedal) {
        String s = new StringBuffer().append(isMedal ? (int) this.medals : (int) this.gold)
                .append(isMedal ? "徽章" : "金").toString();
        // The coin or medal icon sits just left of the centered text, half its width left of x 64.
        drawUiFrame(isMedal ? 53 : 52, 64 - (textWidth(s) >> 1) - 1, y + 1, 24, 0, graphics);
        drawColoredText(s, 64, y, 17, 7);
    }

    private void drawItemGrid(int x, int y, int spare, int count, int first, int selectedIndex,
            int page, int limit, int mode) {
        byte index = (byte) first;
        // count rows are drawn from first. Rows past limit get an empty button so the frame keeps
        // its height.
        for (; index < first + count; index++) {
            drawButton(7, 25 + (index - first) * 18, 101, 17, selectedIndex == index
                    && index < limit ? 1 : 0);
            if (index >= limit) {
                continue;
            }
            // mode 1 shows merchant stock with buy prices; mode 0 shows owned quantities and mode
            // 2 sell prices, both from skillTable.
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
        // Scroll bar over the full list of limit entries.
        drawScrollBar(108, 25, count * 18, selectedIndex, limit, false);
    }

    private void handleAction() {
        if (isUpKey(keyCode)) {
            // Up and down move through the popup options, wrapping at both ends.
            selectedItem = wrapIndex(selectedItem, 0, actionNames.length - 1, keyCode);
        }
        if (isSelectKey(keyCode)) {
            byte skillId = skillTable[stateZ][selected][0];
            if (actionNames[selectedItem].toString().equals("使用")) {
                switch (skillId) {
                case 9:
                case 10:
                case 11: {
                    // Balls only work in battleState 4 or 1.
                    if (this.battleState != 4 && this.battleState != 1) {
                        showMessage("特殊情况，无法捕获！", 1);
                        setFrameDelay(400);
                        return;
                    }
                    // Capture starts on screen -19 with the ball's start position; the item is
                    // spent there.
                    BattleScene lj = this;
                    BattleScene.screenId = -19;
                    lj.baseX = 88; // 初次尝试显示X轴
                    lj.monsterY = -15; // 初始显示Y轴为-15
                    lj.monsterH = 48;
                    lj.battlePhase = 0;
                    System.out.println(new StringBuffer()
                            .append("monInfoList[eMonsters[actBar[ENMON][0]].monster[MONSTER_ID]]---->")
                            .append((int) lj.catchCounts[lj.enemies[lj.battleTable[0][0]].stats[0]])
                            .toString());
                    if (lj.catchCounts[lj.enemies[lj.battleTable[0][0]].stats[0]] != 2) {
                        lj.lastState = 0;
                        return;
                    }
                    return;
                }
                case 14:
                case 15:
                    selectedItem = -1;
                    // Repel items 14 and 15 start the effect when none is active and are consumed.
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
                    // Key 16 and chest 17 each need the other; both are spent together.
                    int count = this.findItemSlot(-2, skillId == 16 ? 17 : 16, true);
                    if (count > 0) {
                        this.removeItem(16, 1);
                        this.removeItem(17, 1);
                        this.openItemBox(1);
                        int index = 2;
                        byte item = -1;
                        byte roll;
                        // Tier by roll: 0..64 tier 0, 65..89 tier 1, 90..99 tier 2.
                        if ((roll = (byte) this.randomInt(100)) < 65) {
                            index = 0;
                        } else if (roll < 90) {
                            index = 1;
                        }
                        byte chance = (byte) this.randomInt(100);
                        byte i = 1;
                        // Pairs are (item id, cumulative percent); the first threshold above the
                        // roll wins. For row {5, 40, 8, 100} a roll of 55 gives item 8.
                        for (; i < this.boxData[index].length; i += 2) {
                            if (chance < this.boxData[index][i]) {
                                item = this.boxData[index][i - 1];
                                break;
                            }
                        }
                        // Item 34 can only be held once, and a stack already at 99 cannot grow, so
                        // both turn into an empty chest.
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
                    // Other items need a target pet: the pet menu opens with mode 15, and its
                    // select runs runAction.
                    openPetMenu();
                    this.mode = 15;
                    return;
                }
            } else if (actionNames[selectedItem].toString().equals("学习")) {
                mode = 13;
                // Scroll item ids are 3 above the skill they teach.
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
        // index picks the highlighted option of the three-entry menu.
        this.selectedItem = (byte) index;
    }

    private void drawBookGrid(int x, int y, int spare, int count, int limit, int first,
            int selectedIndex) {
        for (byte index = (byte) first; index < first + count; index++) {
            drawButton(11, 45 + (index - first) * 18, 89, 17, selectedIndex == index
                    && index < limit ? 1 : 0);
            if (index < limit) {
                // Rows are numbered from pageOffset + 1 with a leading zero below 10; species
                // never caught show a placeholder in tone 10.
                drawColoredText(new StringBuffer()
                        .append(pageOffset + index + 1 < 10 ? "0" : "").append(
                                pageOffset + index + 1).append(" ").append(
                                catchCounts[bookItems[menuIndex][index]] != 0 ? getPetName(bookItems[menuIndex][index])
                                        : "未知").toString(), 11, 45 + (index - first) * 18, 0,
                        catchCounts[bookItems[menuIndex][index]] != 0 ? (selectedIndex == index ? 1 : 3)
                                : 10);
            }
        }
        drawScrollBar(103, 47, count * 18 - 4, selected, limit, false);
    }

    private void initBook(boolean reset) {
        screenId = 68;
        // reset returns to page 0 with its 5 entries; the book table is loaded only once until it
        // is set to null on leaving.
        if (reset) {
            selected = 0;
            scrollTop = 0;
            this.pageOffset = 0;
            menuIndex = 0;
            hitCount = 5;
        }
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
        drawUiFrame(menuIndex + 5, 14, 30, 0, 0, graphics);
        drawColoredText(new StringBuffer().append(getPetName(petIndex)).append("(")
                .append(catchCounts[petIndex] == 2 ? "已捕获" : "未捕获").append(")").toString(),
                64, 4, 17, 3);
        if (advanceAnimation(1, 1, (int) (this.nameTable[petIndex][1]) * 3 + this.cursorY, 38, 74,
                this.cursorY != 1, 0)) {
            this.cursorY = 0;
        }
        drawColoredText("发现地点", 57, 28, 0, -1);
        // Lists every location of the species, one per 15 px row.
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
        // Three material rows from the pairs at 1, 3 and 5; rows past the rule's length show an
        // empty label.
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
        // Stops at limit or after count rows, 16 px apart.
        for (; index < first + count && index < limit; index++) {
            if (selectedIndex == index) {
                drawButton(56, 12 + (index - first << 4), 56, 16, 1);
            }
            drawColoredText(getPetName(list[index].stats[0]).toString(), 84, 11 + (index - first << 4),
                    17, selectedIndex == index ? 1 : 3);
        }
    }

    private void drawSkillList(int x, int y, int offset, int rowHeight, int count, int first,
            int selectedIndex) {
        // Rows come from gridCells in sorted order, with the MP cost right-aligned from
        // skillTable2[..][1].
        for (byte index = (byte) first; index < first + count && index < this.gridCells[8]; index++) {
            if (selectedIndex == index) {
                drawButton(x - 5, y + (index - first) * rowHeight, offset + 5, 17, 0);
            }
            drawColoredText(getSkillName(this.gridCells[index]).toString(),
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
            // talents shown as talentNames[0].
            if (row > 0 && pet.stats[(row + 18)] < 1) {
                continue;
            }
            drawUiFrame(49, 18, 86 + (row - scrollTop) * 18, 0, 0, graphics);
            byte talent = pet.stats[(row + 18)];
            if (talent < 1) {
                talent = 0;
            }
            drawColoredText(talentNames[talent].toString(), 31, 82 + (row - scrollTop) * 18, 0,
                    selectedRow == row ? 1 : 3);
        }
    }

    // 宠物进化面板
    private void drawEvolution(int type, int partyIndex, boolean bookMode) {
        fillBackground();
        fillBandByIndex(0, 0, 128, 77, this.bag.selectedItem);
        drawFrameBox(0, 65, 128, 79, 1);
        drawFrameBox(0, 81, 128, 68, 0);
        // Type 1 with battlePhase positive runs the evolution: phase 1 loads the new form, phases
        // 2..13 play the slide effect, and at 14 it ends with phase -1 and a message.
        if (type == 1 && battlePhase > 0) {
            if (battlePhase == 1) {
                loadNpcSprites(new StringBuffer().append("").append(
                        (int) this.nameTable[party[partyIndex].stats[0]][0]).toString(), 1);
                battlePhase = 2;
            } else if (battlePhase > 1 && battlePhase < 14) {
                drawSlideEffect(this.nameTable[party[partyIndex].stats[0]][1], 1, 100, 55, 80, 77, 15,
                        battlePhase - 2, 0);
                if (++battlePhase == 14) {
                    battlePhase = -1;
                    showMessage(new StringBuffer().append("进化成  ").append(
                            getPetName(party[partyIndex].stats[0])).toString(), 0);
                }
            }
        } else {
            this.advanceAnimation(1, 1,
                    (int) (this.nameTable[party[partyIndex].stats[0]][1]) * 3, 100 - stateB,
                    55 - stateC, true, 0);
        }
        // The materials tab lists requirements; otherwise the two stat columns from descriptions
        // and actionNames are drawn.
        if (type == 1 && this.selectedItem == 1) {
            drawRequirements(party[partyIndex].stats[0], 27, 93, 18);
        } else {
            this.drawItems(descriptions, 2, 81, 0, 3, 15, -1);
            this.drawItems(actionNames, 61, 81, 0, 3, 15, -1);
        }
        if (type == 0) {
            stateC = 0;
            stateB = 0;
            drawColoredText(new StringBuffer().append(getPetName(party[partyIndex].stats[0])).append(
                    "升到").append((int) party[partyIndex].stats[2]).append("级").toString(), 120, 82,
                    40, 4);
            drawImageAt(this.ballSprites[1], 2 - this.animTimer, 57, 36);
            // bookMode means partyIndex already is a cells index (out-of-battle level-ups);
            // otherwise the pet's stats[1] slot id is used.
            if (cells[bookMode ? partyIndex : party[partyIndex].stats[1]][1] != -1) {
                drawScrollText(new StringBuffer().append("习得:").append(
                        getSkillName(cells[bookMode ? partyIndex
                                : party[partyIndex].stats[1]][1])).toString(), 129, 18, 9, 0, 2);
            }
        } else if (type == 1) {
            String s = this.selectedItem == 0 ? "基本属性" : "进化素材";
            drawColoredText(s, 64, 83, 33, 7);
            drawNavArrows(64, 75, 52, true, true);
            stateB = (byte) decayAnim(stateB, 3, false);
            stateC = (byte) decayAnim(stateC, 3, false);
            drawColoredText("确定进化", 64, 124, 17, 3);
        }
        drawSideArrows(true, true);
    }

    private void handleKey(int key) {
        // Confirms the evolution on screen 35, stateY 2, only while none is playing.
        if (isSelectKey(key) && this.battlePhase == 0) {
            byte level = this.party[this.stateA].stats[7];
            byte power = this.party[this.stateA].stats[2];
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
                // The alternate form needs item 34 as well; without it the normal next species is
                // chosen.
                if (matIndex > 0 && this.findItemSlot(-2, 34, true) < 1) {
                    matIndex = 0;
                }
                result = matIndex;
                break;
            }

            // A level shortfall (-2, -3 or -4) overrides the material result.
            if (checkEvolve(level, power) != -1) {
                result = checkEvolve(level, power);
            }

            if (result == 0) {
                // Result 0 evolves into the next species id; a positive result evolves into
                // evolveRules[..][0].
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

            // Materials, and item 34 for the alternate form, are removed only after a successful
            // start.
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
            // Down toggles between the stats and materials tabs.
            this.selectedItem = (byte) (this.selectedItem ^ 1);
        }

    }

    private static byte checkEvolve(byte level, byte power) {
        int result = -1;
        // stats[7] value 1 needs stats[2] of 5, value 2 needs 10, value 3 needs 15; each shortfall
        // has its own code for a matching message.
        if (level == 1 && power < 5) {
            result = -2;
        } else if (level == 2 && power < 10) {
            result = -3;
        } else if (level == 3 && power < 15) {
            result = -4;
        }

        return (byte) result;
    }

    private void showStatMenu() {
        this.battleImages[1] = null;
        // Restores the list cursor that enterSubScreen saved in stateZ and stateA.
        this.scrollTop = this.stateZ;
        this.selected = this.stateA;
        this.stateY = 0;
        this.selectedItem = -1;
        this.loadTextArray("生命#n法力#n档次", 128, 0);
        this.loadTextArray("力量#n防御#n敏捷", 128, 1);
    }

    private void drawRequirements(int petIndex, int x, int y, int anchor) {
        int row = 0;
        int requireIndex = 1;

        do {
            // Each line shows the owned count against the required quantity.
            this.drawColoredText(this.getItemName(this.evolveRules[petIndex][requireIndex]) + "（"
                    + this.findItemSlot(-2, this.evolveRules[petIndex][requireIndex], true) + "/"
                    + this.evolveRules[petIndex][requireIndex + 1] + "）", 27, 93 + row * 18, 0, -1);
            requireIndex += 2;
            ++row;
        } while (requireIndex < this.evolveRules[petIndex].length - 1);

        byte extraQuantity;
        // The alternate form's extra item is listed only when one is owned.
        if (this.evolveRules[petIndex][0] > 0 && (extraQuantity = this.findItemSlot(-2, 34, true)) > 0) {
            this.drawColoredText(this.getItemName(34) + "（" + extraQuantity + "/" + 1 + "）", 27, 93 + row * 18, 0, -1);
        }

    }

    private void removeActivePet() {
        int i;
        // Shifts later pets and their enabled flags down by one, then resets the flags of the
        // freed slots.
        for (i = this.selected; i < this.activeCount - 1; ++i) {
            this.party[i] = this.party[i + 1];
            this.enabled[i] = this.enabled[i + 1];
        }

        for (i = this.activeCount; i < this.party.length; ++i) {
            this.enabled[i] = true;
        }

        --this.activeCount;
        // If the last entry was removed, the cursor moves to the new last one.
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

    private static void swapPets(Pet a, Pet b) {
        // Only stats, state and shortStats are exchanged; alive and any other fields stay with the
        // array slot.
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
        // Shifts later stored pets down; the cursor stays unless it was on the last one.
        for (int i = this.selected; i < this.storedCount - 1; ++i) {
            this.storedPets[i] = this.storedPets[i + 1];
        }

        --this.storedCount;
        this.hitCount = this.storedCount;
        if (this.selected == this.storedCount) {
            --this.selected;
        }

        // Storage may now be empty, so the sprite and info are only loaded when a pet remains.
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
        // Mode 6 lists storage; every other mode lists the carried pets.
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
        // Builds the third stat column as stats[4], stats[5] and stats[3], separated by line
        // breaks.
        buffer.append(new StringBuffer().append(pet.stats[4]).append("#n").toString());
        buffer.append(new StringBuffer().append(pet.stats[5]).append("#n").toString());
        buffer.append(pet.stats[3]);
        this.loadTextArray(buffer.toString(), 128, 2);
    }

    private void clearBusy() {
        this.battlePhase = 0;
        this.selectedItem = -1;
        System.gc();
        // Screen -11 calls exitBattle(false) on the next update, after the garbage collection
        // above.
        screenId = -11;
    }

    private void openItemBox(int i) {
        this.mode = 15;
        this.gridSize = 3;
        screenId = 25;
        this.selectedItem = -1;
        // Outside battle all three item groups are offered; in battle only the first.
        if (this.actionMode == 1) {
            this.setItems(new String[] { "战斗道具", "辅助道具", "技能卷轴" });
        } else if (this.actionMode == -1) {
            this.setItems(new String[] { "战斗道具" });
        }

        this.stateZ = (byte) i;
        this.stateA = 0;
        // Each tab remembers its own cursor in scratchA and scratchB; it is clamped so it never
        // points past the last item.
        this.scrollTop = this.scratchB[this.stateZ];
        this.selected = this.scratchA[this.stateZ];
        System.out.println("select_index:::" + this.selected);
        System.out.println("itemsLength[selectx]::" + this.itemCounts[this.stateZ]);
        if (this.selected >= this.itemCounts[this.stateZ]) {
            this.selected = (byte) (this.itemCounts[this.stateZ] - 1);
        }

        this.boxData = null;
        this.pos = 0;
        // The chest table is reloaded from data/box.d each time the box opens.
        this.boxData = readByteMatrix(loadResource("data/box.d", -1));
    }

    private void handleMenuSelect(int key) {
        if (this.confirmState == 0 && isUpKey(key)) {
            this.selectedItem = (byte) wrapIndex(this.selectedItem, 0,
                    this.buttonTexts.length - 1, key);
        } else if (isSelectKey(key)) {
            if (!this.buttonTexts[this.selectedItem].toString().equals("技能")
                    && !this.buttonTexts[this.selectedItem].toString().equals("天赋")) {
                if (this.buttonTexts[this.selectedItem].toString().equals("参战")) {
                    // Sending a pet in needs HP. In battle its slot id is added to actionQueue if
                    // missing, so it shares the experience.
                    if (this.party[this.selected].shortStats[0] > 0) {
                        if (this.actionMode < 0) {
                            int i = 1;

                            while (i <= this.actionQueue[0]) {
                                if (this.actionQueue[i] == this.party[this.selected].stats[1]) {
                                    break;
                                }

                                if (i == this.actionQueue[0]) {
                                    this.actionQueue[++this.actionQueue[0]] = this.party[this.selected].stats[1];
                                }

                                ++i;
                            }

                            this.sortStats(this.party[this.selected]);
                        }

                        // The chosen pet and slot 0 swap contents. In battle the new front pet
                        // enters through screen -50.
                        swapPets(this.party[this.selected], this.party[0]);
                        this.loadNpcSprites("" + this.nameTable[this.party[this.selected].stats[0]][0], 1);
                        this.showPetInfo(this.party[this.selected]);
                        if (this.actionMode < 0) {
                            this.setupPlayerPet();
                            screenId = -50;
                            this.subState = 0;
                            // Switching from the item or pet flow in battle (actionMode -1) costs
                            // the turn, so both sides act again.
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
                    byte targetKind = (byte) (pet.stats[0] + 1);
                    byte growth = pet.stats[2];
                    int canEvolve = 0;
                    // Previews the form the pet would become: the alternate one when rules allow
                    // it and item 34 is held.
                    if (this.evolveRules[pet.stats[0]][0] > 0 && this.findItemSlot(-2, 34, true) > 0) {
                        targetKind = this.evolveRules[pet.stats[0]][0];
                        canEvolve = 1;
                    }

                    this.battleState2 = null;
                    this.battleState2 = new short[1][6];
                    // Each preview value is the new form's base plus growth times level / 10,
                    // minus the current value; the arrays are freed right after.
                    this.battleState2[0][0] = (short) (this.applyBonus(pet, this.animFrames2[targetKind][0]
                            + this.animFrames2[targetKind][7] * growth / 10) - pet.shortStats[2]);
                    this.battleState2[0][1] = (short) (this.animFrames2[targetKind][1]
                            + this.animFrames2[targetKind][8] * growth / 10 - pet.shortStats[3]);
                    this.battleState2[0][2] = (short) (-(canEvolve != 0 ? pet.stats[8] : 1));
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
                        if (this.storedCount >= this.pageSize) {
                            this.showMessage("宠物空间已满", 0);
                            return;
                        }

                        if (!this.hasOtherAlive(this.selected)) {
                            this.showMessage("身上必须携带一只能参战的宠物！",
                                    0);
                            return;
                        }

                        // Storing from the pet list needs a free storage place and another living
                        // pet; the pet is moved, not copied.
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
                        // Taking a pet out needs a free party place; the new party slot starts
                        // with its flag enabled.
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
                        // Price is 100 + stats[2] * stats[7] * 5; stats[2] 10 and stats[7] 2 give
                        // 200.
                        this.unitPrice = 100 + pet.stats[2] * (pet.stats[7] * 5);
                        this.label = "获得金钱：" + this.unitPrice + "，是否卖出？";
                    }
                } else if (this.buttonTexts[this.selectedItem].toString().equals("离开")) {
                    this.exitBattle(false);
                }
            } else {
                // Skills and talents load the pet's skill list into gridCells before the sub
                // screen opens.
                this.sortStats(this.mode == 6 ? this.storedPets[this.selected] : this.party[this.selected]);
                if (this.actionMode > 0) {
                    this.battleImages[1] = null;
                }

                this.enterSubScreen(1, this.buttonTexts[this.selectedItem].toString().equals("技能") ? 0 : 1);
            }
        } else if (isBackKey(key)) {
            // Back first cancels a pending confirmation; on screen 65 it leaves the storage menu.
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

    private void enterSubScreen(int screen, int item) {
        // Saves the list cursor so showStatMenu can restore it, and starts the sprite slide
        // offsets.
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
        // Hearts are cap / 20 (5 or 6); a heart is full while its index is at most stats[9] / 20,
        // so stats[9] 45 fills hearts 0, 1 and 2.
        byte growthCap = this.growthCaps[pet.stats[7] < 4 ? 0 : 1];
        byte maxHearts = (byte) (growthCap / 20);
        byte heartStep = (byte) (pet.stats[9] / 20);

        for (int heart = 0; heart < maxHearts; ++heart) {
            this.drawUiFrame(heart <= heartStep ? 21 : 22, 8 + heart * 12, 66, 0, 0,
                    this.graphics);
        }

    }

    private void drawPowerBars(byte level, int x, int y, int anchor) {
        // Five bars, the first stats[7] of them filled.
        for (int bar = 0; bar < 5; ++bar) {
            this.drawUiFrame(level > bar ? 23 : 24, 29 + bar * 10, 113, 0, 0,
                    this.graphics);
        }

    }

    public final void clearGameFlag() {
        PetGameCanvas.keyPending = false;
    }

    public final void onKeyPressed(int key) {
		this.keyCode = key;
		// While paused only key 48 does anything: it restores the screen saved by the canvas and
		// the music.
		if (screenId == 98) {
			if (this.keyCode == 48) {// 键盘0
				screenId = this.game.returnState;
				this.game.updateMusic(this.game.music.currentTrack, true);
			}
			PetGameCanvas.keyPending = false;
			return;
		}

		// Keys are ignored while a timed message is showing.
		if (this.captureCount > 0) {
			PetGameCanvas.keyPending = false;
			return;
		}
			
		// A message waiting for input closes on select, but only after its fade has finished.
		if (this.captureCount < 0) {
			if (this.animTimer == 0 && isSelectKey(this.keyCode))
				this.captureCount = 0;
			PetGameCanvas.keyPending = false;
			return;
		} else {
			switch (screenId) {
			// A key on the defeat screen opens the continue-or-give-up choice.
			case 60:
				PetGameCanvas.keyPending = false;
				screenId = 61;
				setItems(new String[]{"\u7ee7\u7eed", 
						"\u653e\u5f03"});
				this.selectedItem = 0;
				break;
			case 67:
				if (this.keyCode == -7) {
					initBook(false);
					PetGameCanvas.keyPending = false;
					break;
				}
				break;
			case 65: {
				// Most screens ignore keys while the canvas reports it is busy.
				if (this.game.isBusy())
					return;
				handleMenuSelect(this.keyCode);
				break;
			}
			case 61: {
				if (isSelectKey(this.keyCode)) {
					// Option 1 returns to the title menu; option 0 runs continueGame.
					if (this.selectedItem == 1) {
						screenId = 0;
						this.items = null;
						enterMenu();
					} else if (this.selectedItem == 0) {
						continueGame();
					}
					this.selectedItem = -1;
				} else if (isUpKey(this.keyCode))
					this.selectedItem = (byte) (this.selectedItem ^ 0x1);
				PetGameCanvas.keyPending = false;
				break;
			}
			case -10: {
				this.bag.onKeyRelease(this.keyCode);
				break;
			}
			case -20:
				if (this.game.isBusy())
					return;
				this.bag.onKeyInput(this.keyCode);
				break;
			case -21:
				if (this.game.isBusy())
					break;
				// Key presses end a level-up panel once its fade is done.
				if (this.battlePhase == 1 && this.animTimer == 0)
					this.battlePhase = 0;
				break;
			case -15:
				if (this.game.isBusy())
					return;
				if (this.battlePhase == 1 && this.animTimer == 0)
					this.battlePhase = 0;
				break;
			case 22: {
				handleDebugKey();
				break;
			}
			case -127: {
				if (this.keyCode == -7) {
					if (this.confirmMode) {
						// scoreMenu is cleared on both -7 paths. Every other key here needs it
						// to be non-null.
						this.scoreMenu = null;
						this.confirmMode = false;
						exitBattle(true);
					} else {
						this.bag.show(5, false, false, 6);
						this.scrollTop = 3;
						this.counter = 1;
						this.scoreMenu = null;
					}
				} else {
					this.scoreMenu.handleKey(this.keyCode);
				}
				PetGameCanvas.keyPending = false;
				break;
			}
			case -125: {
				this.scoreMenu.handleInputKey(this.keyCode);
				PetGameCanvas.keyPending = false;
				break;
			}
			case -31: {
				if (this.game.isBusy())
					break;
				switch (this.subState) {
				// Battle command menu: menuIndex picks attack, items, pets, shop or escape.
				case 2:
					if (isDownKey(this.keyCode)) {
						this.menuIndex = wrapIndex(this.menuIndex, 0,
								this.items.length - 1, this.keyCode);
						break;
					}
					if (isSelectKey(this.keyCode)) {
						if (this.menuIndex == 0) {
							// A pet with loyalty 0 cannot attack.
							if ((this.party[this.battleTable[1][0]]).stats[9] == 0) {
								showMessage("\u5ba0\u7269\u5fe0\u8bda\u5ea6\u4e3a0\uff0c\u8bf7\u7acb\u523b\u8865\u5145\uff01",
										-1);
								break;
							}
							sortStats(this.party[this.battleTable[1][0]]);
							this.subState = 3;
							// 跳过被动技能
							while (this.gridCells[this.retryCount] > 32)
								this.retryCount = (byte) (this.retryCount + 1);
							this.selected = this.retryCount;
							// Scrolls so the remembered skill sits near the bottom of the five
							// visible rows.
							this.scrollTop = (byte) (this.selected - 4);
							if (this.scrollTop < 1)
								this.scrollTop = 0;
						} else if (this.menuIndex == 1) {
							// A locked pet (state 4) cannot use items.
							if ((this.party[this.battleTable[1][0]]).state == 4)// 禁锁
							{
								showMessage(
										"\u7981\u9522\u4e2d\u65e0\u6cd5\u4f7f\u7528\u9053\u5177\uff01",
										-1);
								break;
							}
							openItemBox(0);
						} else if (this.menuIndex == 2) {
							if ((this.party[this.battleTable[1][0]]).state == 4)// 禁锁
							{
								showMessage(
										"\u7981\u9522\u4e2d\u65e0\u6cd5\u66f4\u6362\u5ba0\u7269\uff01",
										-1);
								break;
							}
							this.actionMode = -2;
							openPetMenu();
						} else if (this.menuIndex == 3) {
							initShop(0, 0);
						} else if (this.menuIndex == 4) {// 逃跑
							// Escape is only possible in battleState 4.
							if (this.battleState != 4) {
								showMessage("\u65e0\u6cd5\u9003\u8dd1\uff01", 0);
								break;
							}
							// Chance is level difference + 60, so 12 against 10 gives 62%. Passive
							// 41 always escapes, and charm (3) or lock (4) never does.
							short escapeChance = (short) ((this.party[this.battleTable[1][0]]).stats[2] - (this.enemies[this.battleTable[0][0]]).stats[2] + 60);
							int n = 0;
							if (randomInt(100) >= escapeChance)
								n = 1;
							if (hasEffectB(
									this.party[this.battleTable[1][0]], 41)) {
								n = 0;
							} else if (this.party[this.battleTable[1][0]].state == 3
									|| this.party[this.battleTable[1][0]].state == 4) {
								n = 2;
							}
							// Success ends the battle like a flee; failure gives the enemy its
							// turn.
							if (n == 0) {
								sortBySpeed();
								releaseResources();
								clearBusy();
								break;
							}
							if (n == 1) {
								showMessage("\u9003\u8dd1\u5931\u8d25\uff01",
										1);
								this.battleTable[0][4] = 1;
								this.battleTable[1][4] = 0;
								this.subState = 9;
								break;
							}
							showMessage(
									"\u88ab\u602a\u7269"
											+ ((
													this.party[this.battleTable[1][0]]).state == 4 ? "\u7981\u9522\u4e2d"
													: "\u7684\u7535\u773c\u9b45\u60d1\u4e86")
											+ "\uff0c" + "\u65e0\u6cd5\u9003\u8dd1\uff01",
									1);
						} else {
							break;
						}
					}
					break;
				case 3:// 出招
					if (isUpKey(this.keyCode)) {
						updateSelection(0, this.gridCells[8], 5, this.keyCode);
						this.scrollX = 64;
						this.retryCount = (byte) this.selected;
						break;
					}
					if (isSelectKey(this.keyCode)) {
						// Ids above 32 are passive skills and cannot be chosen.
						if (this.gridCells[this.selected] > 32) {
							showMessage(
									"\u88ab\u52a8\u6280\u80fd\u65e0\u6cd5\u4f7f\u7528!",
									0);
							break;
						}
						// The MP cost is only checked here; it is paid when the attack resolves.
						if ((this.party[this.battleTable[1][0]]).shortStats[1] < this.skillTable2[this.gridCells[this.selected]][1]) {
							showMessage(
									"\u9700\u8981\u7684\u6cd5\u529b\u503c\u4e0d\u591f\uff01",
									0);
							break;
						}
						// The choice is stored for the side acting (mode), and turn order decides
						// who goes first.
						this.battleTable[this.mode][2] = this.gridCells[this.selected];
						this.subState = 9;
					} else if (isBackKey(this.keyCode)) {
						this.subState = 2;
					}
					break;
				case 4:
				case 5:
					if (isUpKey(this.keyCode)) {
						updateSelection(0, 6, this.gridCells[8], this.keyCode);
						break;
					}
					if (isSelectKey(this.keyCode)) {
						break;
					}
					if (isBackKey(this.keyCode))
						this.subState = 2;
					break;
				default:
					break;
				}
				break;
			}
			case 68:// 图鉴
				if (this.game.isBusy())
					return;
				// Only species already seen open their detail page.
				if (isSelectKey(this.keyCode)
						&& this.catchCounts[this.bookItems[this.menuIndex][this.selected]] != 0) {
					BattleScene battlescene = this;
					screenId = 67;
					battlescene
							.loadNpcSprites(
									(new StringBuffer())
											.append("")
											.append((battlescene.nameTable[battlescene.bookItems[battlescene.menuIndex][battlescene.selected]][0]))
											.toString(), 1);
					break;
				}
				if (this.keyCode == -7) {
					this.items = null;
					this.bookItems = null;
					setPhase(0);
					// Leaves the book to the menu with cursor 3.
					startBattle(3);
					break;
				}
				if (isDownKey(this.keyCode)) {
					this.menuIndex = wrapIndex(this.menuIndex, 0, 4,
							this.keyCode);
					this.selected = 0;
					this.scrollTop = 0;
					// Page start offsets: page n shows entries from mutual[n - 1] up to mutual[n],
					// so page 2 shows 10 to 14.
					byte mutual[] = { 5, 10, 15, 20, 25 };
					if (this.menuIndex == 0) {
						this.pageOffset = 0;
						this.hitCount = 5;
						break;
					}
					this.pageOffset = mutual[this.menuIndex - 1];
					this.hitCount = (byte) (mutual[this.menuIndex] - mutual[this.menuIndex - 1]);
					break;
				}
				if (isUpKey(this.keyCode))
					updateSelection(0, this.hitCount, this.gridSize,
							this.keyCode);
				break;
			case 25: {
				if (this.game.isBusy()) {
					return;
				}
				if (this.selectedItem == -1) {
					if (isSelectKey(this.keyCode)
							&& this.itemCounts[this.stateZ] > 0) {
						byte idx = this.stateZ;
						String mutual = "\u8fd4\u56de";
						byte row = this.selected;
						byte itemId = this.skillTable[idx][row][0];
						// Usable when in the first group or the chest items, and not excluded: in
						// battle the repel items 14 and 15, outside it the balls 9 to 11 and item
						// 8. Scrolls (group 2) offer learning.
						if ((idx == 0 || itemId == 16 || itemId == 17) && (
								this.actionMode == -1 ? (itemId != 14 && itemId != 15)
										: (itemId != 9 && itemId != 10 && itemId != 11 && itemId != 8)))
							mutual = "\u4f7f\u7528#n\u8fd4\u56de";
						else if (idx == 2)
							mutual = "\u5b66\u4e60#n\u8fd4\u56de";
						
						loadTextArray(mutual, 128, 0);
						this.selectedItem = 0;
						break;
					}
					if (isDownKey(this.keyCode)) {
						this.stateZ = wrapIndex(this.stateZ, 0,
								this.items.length - 1, this.keyCode);
						this.scrollTop = (byte) this.scratchB[this.stateZ];
						this.selected = (byte) this.scratchA[this.stateZ];
						if (this.selected >= this.itemCounts[this.stateZ])
							this.selected = (byte) (this.itemCounts[this.stateZ] - 1);
						break;
					}
					if (isBackKey(this.keyCode)) {
						if (this.mode == 9) {
							this.mode = 5;
							this.stateA = 0;
							this.subIndex = 0;
							this.stateA = 0;
							openPetMenu();
						} else if (this.actionMode == -1) {
							this.mode = 1;
							initMenu();
							loadNpcSprites((new StringBuffer())
									.append("")
									.append(this.nameTable[this.party[0].stats[0]][0])
									.toString(), 1);
							this.boxData = null;
						} else {
							setPhase(0);
							startBattle(2);
							this.boxData = null;
						}
						break;
					}
					if (isUpKey(this.keyCode) && this.itemCounts[this.stateZ] > 0) {
						updateSelection(0, this.itemCounts[this.stateZ],
								this.gridSize, this.keyCode);
						// Saves this tab's cursor for the next time the box opens.
						this.scratchA[this.stateZ] = (byte) this.selected;
						this.scratchB[this.stateZ] = (byte) this.scrollTop;
					}
				} else {
						handleAction();
					}
				break;
			}
			case 35:
				if (this.game.isBusy()) {
					return;
				}
				if (stateY == 0) {
					Pet pets[] = (mode == 6 ? this.storedPets : this.party);
					if (this.selectedItem == -1) {
						if (isSelectKey(this.keyCode)
								&& this.hitCount != 0) {
							if (this.actionMode == 1) {
								// mode 15 uses the chosen item on this pet at once.
								if (this.mode == 15) {
									runAction();
									break;
								}
								
								if (this.mode == 13) {
									// A scroll whose required trainer level is higher cannot be
									// learned.
									if (this.evolveTarget + 3 >= 35 && (this.flagBytes[this.evolveTarget + 3 - 35] > this.game.tableData[3])) {
										drawFrameBox(-5, 44, 138, 68, 2);
										this.showMessage("\u8bad\u7ec3\u5e08"
												+ this.flagBytes[this.evolveTarget + 3 - 35]
												+ "\u7ea7\u624d\u80fd\u5b66"
												, 0);
										break;
									}
									if (hasEffectB(
											pets[this.selected],
											this.evolveTarget)) {
										this.showMessage(
												getPetName(((pets[this.selected]).stats[0]))
														+ "\u5df2\u62e5\u6709\u8be5\u6280\u80fd"
														, 0);
										break;
									}
									// 两个技能栏都已占用
									if (pets[this.selected].stats[16] != -1 && pets[this.selected].stats[17] != -1) {
										sortStats(pets[this.selected]);
										this.battleImages[1] = null;
										enterSubScreen(1, 0);
										break;
									}
									if (pets[this.selected].stats[16] == -1) {
										pets[this.selected].stats[16] = this.evolveTarget;
									} else {
										pets[this.selected].stats[17] = this.evolveTarget;
									}
									this.showMessage(
											getPetName((pets[this.selected].stats[0]))
													+ "\u4e60\u5f97:"
													+ getSkillName(this.evolveTarget)
											, 0);
									// Learning consumes the scroll and returns to the scroll tab.
									removeItem(this.evolveTarget + 3, 1);
									openItemBox(2);
									break;
								}
								// The popup options depend on where the list was opened: storage
								// flows (4, 6) or the plain pet menu.
								StringBuffer buffer = (new StringBuffer()).append("\u5929\u8d4b#n\u6280\u80fd");
								if (this.mode == 4) {
									if (pets[this.selected].stats[8] > 0)
										buffer.append("#n\u8fdb\u5316");
									if (this.hitCount > 1)
										buffer.append("#n\u5b58\u653e#n\u5356\u5ba0");
								} else if (this.mode == 6) {
									buffer.append("#n\u53d6\u51fa#n\u5356\u5ba0");
								} else {
									if (this.selected != 0)
										buffer.append("#n\u53c2\u6218");
									if (pets[this.selected].stats[8] > 0)
										buffer.append("#n\u8fdb\u5316");
									if (this.hitCount > 1)
										buffer.append("#n\u653e\u751f");
								}
								loadTextArray(buffer.toString(), 128, 3);
								this.selectedItem = 0;
							} else if (this.actionMode < 0) {
								if (this.mode == 15) {
									runAction();
									break;
								}
								if (this.selected != 0)
									loadTextArray("\u53c2\u6218#n\u6280\u80fd",
											128, 3);
								else
									loadTextArray("\u6280\u80fd", 128, 3);
								this.selectedItem = 0;
							}
							break;
						}
						if (isBackKey(this.keyCode)) {
							if (this.mode == 13) {
								openItemBox(2);
							} else if (this.actionMode == 1) {
								if (this.mode == 15) {
									openItemBox(0);
									this.mode = 3;
								} else if (this.mode == 6 || this.mode == 4) {
									setPhase(0);
									openStorage(this.mode == 6 ? 1 : 0);
								} else {
									setPhase(0);
									startBattle(1);
								}
							} else if (this.actionMode == -2) {
								// Cancelling a swap returns to the battle menu only when the front
								// pet can still fight.
								if (pets[0].shortStats[0] > 0) {
									if (this.selected != 0)
										loadNpcSprites((new StringBuffer())
												.append("")
												.append((this.nameTable[pets[0].stats[0]][0]))
												.toString(), 1);
									initMenu();
									sortStats(pets[0]);
								} else {
									showMessage("\u5f53\u524d\u5ba0\u7269\u4e0d\u80fd\u53c2\u6218",
											0);
								}
								this.actionMode = -1;
							} else if (this.actionMode == -1) {
								if (this.mode == 15) {
									openItemBox(0);
								} else {
									showMessage("\u5f53\u524d\u5ba0\u7269\u4e0d\u80fd\u53c2\u6218",
											0);
								}
							}
							break;
						}
						if (isUpKey(this.keyCode)) {
							if (this.hitCount == 0)
								break;
							updateSelection(0, this.hitCount, this.gridSize,
									this.keyCode);
							loadNpcSprites((new StringBuffer()).append("")
									.append((this.nameTable[pets[this.selected].stats[0]][0]))
									.toString(), 1);
							showPetInfo(pets[this.selected]);
							this.scrollX = 64;
							break;
						}
						else break;
					}
					handleMenuSelect(this.keyCode);
					break;
				}
				if (stateY == 1) {
					if (isSelectKey(this.keyCode) && this.mode == 13) {
						// Ids up to 25 are active skills and cannot be replaced by a scroll.
						if (this.gridCells[this.selected] <= 25) {
							showMessage("\u8be5\u6280\u80fd\u4e0d\u80fd\u66ff\u6362\uff01",
									0);
							break;
						}
						if (this.gridCells[this.selected] == this.party[this.stateA].stats[16]) {
							this.party[this.stateA].stats[16] = this.evolveTarget;
						} else {
							this.party[this.stateA].stats[17] = this.evolveTarget;
						}
						this.showMessage(
								getPetName((this.party[this.stateA].stats[0]))
										+ "\u4e60\u5f97:"
										+ getSkillName(this.evolveTarget)
								, 0);
						removeItem(this.evolveTarget + 3, 1);
						openItemBox(2);
						break;
					}
					if (isBackKey(this.keyCode)) {
						if (this.actionMode > 0) { 
							this.battleImages[1] = null;
						}
						this.scrollTop = (byte) this.stateZ;
						this.selected = (byte) this.stateA;
						this.stateY = 0;
						this.selectedItem = -1;
						break;
					}
					// Down toggles between skills and talents, except while learning.
					if (isDownKey(this.keyCode) && this.mode != 13) {
						this.selectedItem = (byte) (this.selectedItem ^ 0x1);
						this.selected = 0;
						this.scrollTop = 0;
						break;
					}
					if (isUpKey(this.keyCode)) {
						this.scrollX = 64;
						if (this.selectedItem == 0) {
							updateSelection(0, this.gridCells[8], 3,
									this.keyCode);
						} else {
							if (this.mode == 6) {
								// The second talent row is only reachable when stats[19] is
								// positive.
								if ((this.storedPets[this.stateA].stats[19]) > 0)
									this.selected = (byte) (this.selected ^ 0x1);
								break;
							}
							if ((this.party[this.stateA].stats[19]) > 0) {
								this.selected = (byte) (this.selected ^ 0x1);
							}
						}
					}
					break;
				}
				if (this.stateY != 2)
					break;
				handleKey(this.keyCode);
				break;
			case 51:
				if (this.keyCode == 48) {
					this.bag.page = 0;
					this.bag.subMode = 2;
					PetGameCanvas.keyPending = false;
					this.bag.selectedIndex = -1;
					clearBusy();
				}
				break;
			case 18:
				if (this.game.isBusy())
					break;
				if (this.selectedItem == -1) {
					// Down switches the tab in the sell view only; merchants keep their own page.
					if (isDownKey(this.keyCode) && this.stateX != 0) {
						this.menuIndex = wrapIndex(this.menuIndex, 0, 2,
								this.keyCode);
						this.selected = 0;
						this.scrollTop = 0;
						break;
					}
					if (isUpKey(this.keyCode)) {
						updateSelection(0,
								(this.stateX == 1 ? this.itemCounts[this.menuIndex]
										: this.itemIds[this.menuIndex].length),
								this.gridSize, this.keyCode);
						break;
					}
					if (isSelectKey(this.keyCode)) {
						// Opens the quantity box with 1, limited to 99 when buying or the owned
						// count when selling.
						this.selectedItem = 1;
						this.unitPrice = getItemPrice(
								this.menuIndex,
								(this.stateX != 1 ? this.selected
										: (int) this.skillTable[this.menuIndex][this.selected][0]),
								(this.stateX != 1));
						this.hitCount = (this.stateX == 1 ? this.skillTable[this.menuIndex][this.selected][1] : 99);
						if (this.stateX == 1 && this.hitCount < 1) {
							this.selectedItem = -1;
						}
						break;
					}
					if (isBackKey(this.keyCode)) {
						this.itemIds = null;
						this.itemPrices = null;
						this.savedScroll = 0;
						this.savedCursor = 0;
						// Leaving the shop in battle returns to the command menu with the shop
						// entry highlighted.
						if (this.actionMode == -1) {
							initMenu();
							this.menuIndex = 3;
						} else {
							clearBusy();
						}
					}
				} else {
					if (this.confirmState == 0 && isDownKey(this.keyCode)) {
						// Quantity wraps between 1 and hitCount.
						this.selectedItem = wrapIndex(this.selectedItem, 1,
								this.hitCount, this.keyCode);
						break;
					}
					if (isSelectKey(this.keyCode)) {
						if (this.confirmState == 1) {
							if (this.stateX == 1) {// Sell
								this.gold += this.unitPrice * this.selectedItem;
								// Selling pays unitPrice per unit, removes them, and pulls the
								// cursor back if the row disappeared.
								removeItem(this.skillTable[this.menuIndex][this.selected][0], this.selectedItem);
								if (this.selected >= this.itemCounts[this.menuIndex]) {
									this.selected = (byte) (this.selected - 1);
									if (this.selected < 0)
										this.selected = 0;
									this.scrollTop = (byte) (this.scrollTop - 1);
									if (this.scrollTop < 0) {
										this.scrollTop = 0;
									}
								}
							} else {//Buy
								byte id = (byte) this.itemIds[this.menuIndex][this.selected];
								int ammo_quantity = this.selectedItem;
								int prop_type = (byte) (this.menuIndex != 2 ? 1
										: 0);
								boolean b;
								// A purchase that would hold more than 99 of the item is refused.
								if (findItemSlot(-2, id, true) + ammo_quantity > 99) {
									this.showMessage("数量已到上限", 0);
									b = false;
								} else if (prop_type != 0) {
									if (this.gold >= this.unitPrice
											* ammo_quantity) {
										this.gold = this.gold
												- (this.unitPrice * ammo_quantity);
										b = true;
									} else {
										if (this.gold < this.unitPrice
												* ammo_quantity) {
											this.showMessage("金钱不足！", 0);
											this.savedScroll = this.scrollTop;
											this.savedCursor = this.selected;
											this.bag.show(0, true, false, 4);
										} else {
											this.showMessage("背包空间不足。", 0);
										}
										b = false;
									}
								} else {
									if (this.medals >= this.unitPrice
											* ammo_quantity) {
										this.medals = this.medals
												- (this.unitPrice * ammo_quantity);
										b = true;
									} else {
										if (this.medals < this.unitPrice
												* ammo_quantity) {
											this.showMessage("徽章不足！", 0);
											this.savedScroll = this.scrollTop;
											this.savedCursor = this.selected;
											this.bag.show(2, true, false, 4);
										} else {
											this.showMessage("背包空间不足。", 0);
										}
										b = false;
									}
								}
								if (b) {
									addItemCount(
											this.itemIds[this.menuIndex][this.selected],
											this.selectedItem);
								}
							}
							// The confirmation closes whether or not the purchase went through.
							this.confirmState = 0;
							this.selectedItem = -1;
						} else {
							this.confirmState = 1;
						}
					} else if (isBackKey(this.keyCode)) {
						if (this.confirmState == 0) {
							this.selectedItem = -1;
						} else {
							this.confirmState = 0;
						}
					}
				}
				break;
			case 69:
				if (this.game.isBusy())
					return;
				break;
			case 97:
				if (this.game.isBusy())
					return;
				if (isSelectKey(this.keyCode)) {
					// Menu tab: save (asks twice), pets, items, book, back to the game.
					if (this.stateZ == 0) {
						if (this.stateA == 0) {
							if (this.confirmState == 1) {
								screenId = 100;
								this.battlePhase = 0;
								this.confirmState = 0;
							} else {
								this.confirmState = 1;
							}
						} else if (this.stateA == 1) {
							openPetMenu();
						} else if (this.stateA == 2) {
							openItemBox(0);
						} else if (this.stateA == 3) {
							initBook(true);
						} else if (this.stateA == 4) {
							exitBattle(true);
							this.items = null;
						}
						break;
					}
					// System tab: load (asks twice), volume, help, title menu (asks twice).
					if (this.stateA == 0) {
						if (this.confirmState == 2) {
							continueGame();
						} else
							this.confirmState = 2;
					} else if (this.stateA == 1) {
						this.game.stepVolume(0);
					} else if (this.stateA == 2) {
						this.game.showHelp(1);
					} else if (this.stateA == 3) {
						if (this.confirmState == 3) {
							screenId = 0;
							this.items = null;
							enterMenu();
							this.confirmState = 0;
						} else {
							this.confirmState = 3;
						}
					}
					break;
				}
				if (isBackKey(this.keyCode)) {
					// Back leaves the menu, or cancels a pending confirmation and redraws the
					// menu.
					if (this.confirmState == 0) {
						this.items = null;
						exitBattle(true);
					} else {
						setPhase(0);
						screenId = 97;
						this.confirmState = 0;
					}
					break;
				}
				if (this.confirmState != 0) {
					break;
				}
				if (isDownKey(this.keyCode)) {
					// Down switches between the two tabs and reloads their option lists.
					this.stateZ = (byte) (this.stateZ ^ 0x1);
					this.stateA = 0;
					showMenu(this.stateZ);
					break;
				}
				if (isUpKey(this.keyCode))
					this.stateA = wrapIndex(this.stateA, 0,
							this.items.length - 1, this.keyCode);
				break;
			default:
				break;
			}
			// Soft keys and key 53 always clear the canvas's pending-key flag after handling.
			if (this.keyCode == -6 || this.keyCode == 53 || this.keyCode == -5 || this.keyCode == -7) 
				PetGameCanvas.keyPending = false;
		}
	}

    private void continueGame() {
        // Hands control to the canvas's loading state; the BattleMenu created here does the load.
        game.screenState = 20;
        bag.slotCount = 0;
        loadProgress = 0;
        confirmState = 0;
        clearGameFlag();
        bag.target = null;
        new BattleMenu(this, 0);
    }

    // Party and storage capacity for the current capacity level.
    public final void applyCapacity(boolean initial) {
        // initial gives the starting sizes 3 and 5; level 2 gives 4 and 10, 3 gives 5 and 20, 4
        // gives 5 and 30, and any other level leaves both alone.
        if (initial) {
            maxPartySize = 3;
            pageSize = 5;
            return;
        }
        if (game.tableData[3] == 2) {
            maxPartySize = 4;
            pageSize = 10;
            return;
        }
        if (game.tableData[3] == 3) {
            maxPartySize = 5;
            pageSize = 20;
            return;
        }
        if (game.tableData[3] == 4) {
            maxPartySize = 5;
            pageSize = 30;
        }
    }

    // Raises the capacity level once enough pets are collected; otherwise returns the count still required.
    public final byte tryUpgradeStorage(boolean apply) {
        // Thresholds are more than 3, 6 and 9 species caught. A met threshold returns -1;
        // otherwise the count still required is returned, as is -1 at level 4 or above.
        switch (game.tableData[3]) {
            case 1:
                if (apply && catchCounts[26] > 3) {
                    game.tableData[3] = 2;
                    break;
                }
                return 4;
            case 2:
                if (apply && catchCounts[26] > 6) {
                    game.tableData[3] = 3;
                    break;
                }
                return 7;
            case 3:
                if (apply && catchCounts[26] > 9) {
                    game.tableData[3] = 4;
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
        // readPet expects 20 stats bytes and 5 shorts, 30 bytes per pet.
        stream.write(p.stats);
        for (int i = 0; i < p.shortStats.length; i++) {
            short s = p.shortStats[i];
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
            // Low byte first: 0x2C then 0x01 gives 300. Masking with 0xff keeps negative bytes
            // from sign-extending.
            p.shortStats[i] = (short) ((tempBytes[1 + (i << 1)] & 0xff) << 8 | tempBytes[i << 1] & 0xff);
        }
        tempBytes = null;
    }

    private void savePets(int target) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        int i = 0;
        try {
            if (target == 0) {
                // The count byte comes first; record 8 holds storage and record 9 the party.
                stream.write(storedCount);
                for (; i < storedCount; i++) {
                    writePet(stream, storedPets[i]);
                }
                accessRecord(8, stream.toByteArray(), 2);
            } else {
                stream.write(activeCount);
                for (; i < activeCount; i++) {
                    writePet(stream, party[i]);
                }
                accessRecord(9, stream.toByteArray(), 2);
            }
            stream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void loadPets(int target) {
        // A first byte of -1 marks a record that has never been written, leaving both lists empty.
        recordData = accessRecord(target + 8, null, 1);
        int i = 0;
        try {
            ByteArrayInputStream stream;
            if (target == 0) {
                storedPets = new Pet[80];
                if (recordData[0] == -1) {
                    storedCount = 0;
                    return;
                }
                stream = new ByteArrayInputStream(recordData);
                storedCount = (byte) stream.read();
                for (; i < storedCount; i++) {
                    storedPets[i] = new Pet();
                    readPet(stream, storedPets[i]);
                }
            } else {
                // The party array is always 5 long, the largest maxPartySize.
                party = new Pet[5];
                if (recordData[0] == -1) {
                    activeCount = 0;
                    return;
                }
                stream = new ByteArrayInputStream(recordData);
                activeCount = (byte) stream.read();
                for (; i < activeCount; i++) {
                    party[i] = new Pet();
                    readPet(stream, party[i]);
                }
            }
            stream.close();
            recordData = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void loadCollection() {
        recordData = accessRecord(6, null, 1);
        if (recordData[0] == -1) {
            // A fresh collection has 28 zero entries: one per species plus the counters at 25 to
            // 27.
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
            game.initTableData();
            gold = 1000;
            medals = 10;
        } else {
            // Uses the record array itself as the canvas's settings table.
            game.tableData = recordData;
            applyCapacity(false);
            gold = medals = 0;
            for (int i = 0; i < 4; i++) {
                // Reverses packState: bytes -24, 3, 0, 0 give 1000.
                gold |= (recordData[4 + i] & 0xff) << (i << 3);
                medals |= (recordData[8 + i] & 0xff) << (i << 3);
            }
        }
        recordData = null;
    }

    // Record layout: three group counts, then (id, quantity) pairs group after group.
    public final void loadItemCounts() {
        recordData = accessRecord(4, null, 1);
        // Group capacities 16, 13 and 21 rows; rows past the saved counts stay zero.
        tempBytes = new byte[]{16, 13, 21};
        itemCounts = new byte[3];
        if (recordData[0] != -1) {
            itemCounts[0] = recordData[0];
            itemCounts[1] = recordData[1];
            itemCounts[2] = recordData[2];
        }
        skillTable = new byte[itemCounts.length][][];
        int pair = 0;
        for (int type = 0; type < skillTable.length; type++) {
            skillTable[type] = new byte[tempBytes[type]][2];
            int slot = 0;
            while (slot < itemCounts[type]) {
                skillTable[type][slot][0] = recordData[(pair << 1) + 3];
                skillTable[type][slot][1] = recordData[(pair << 1) + 4];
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
            // bar shows shortStats[4] against expToNextLevel.
            w = p.shortStats[whichBar + 0];
            h = p.shortStats[whichBar + 2];
        } else {
            w = p.shortStats[4];
            h = expToNextLevel(p);
        }
        // Both values are scaled to the bar width; n9 is the displayed value, w the real one.
        drawProgressBar(x, y, barWidth,
                scaleValue(n9, barWidth - 2, h), scaleValue(w, barWidth - 2, h), whichBar);
        if (content == 2)
            return;
        String s = w + "/" + h;
        // Centered on the assumption of 7 px per character.
        drawSymbolText(s, x + (barWidth - (7 * s.length()) >> 1), y + (content == 1 ? 5 : 0), 0, 0);
    }

    private static short expToNextLevel(Pet p) {
        // Level 10 gives 210 - 2 = 208.
        return (short) (210 * p.stats[2] / 10 - 2);
    }

    private boolean gainExperience(int slot, int step) {
        if (step == 0) {
            // Level gap against maxEnemyLevel, clamped to 0..4. Anything above 4 becomes 5.
            byte levelDif = (byte) (party[slot].stats[2] - maxEnemyLevel);
            short percent = 0;
            // pos is the shared cursor, used here as a scratch total between steps.
            pos = expReward;
            if (hasEffectB(party[slot], 40)) percent = 200;
            if (hasEffectB(party[slot], 39)) percent += 100;
            if (levelDif < 0) levelDif = 0; else if (levelDif > 4) levelDif = 5;
            // Example: expReward 100, gap 2, no effects gives 100 * 5 * 100 / 1000 = 50. A gap of 5
            // gives the factor -1, so the result drops below 1 and the random fallback applies.
            pos = (short) (pos * (9 - levelDif * 2) * (percent + 100) / 1000);
            if (pos < 1) pos = randomInt(6) + 5;
            // Battles with battleState 3 or 0 give 1.5 times the experience.
            if (battleState == 3 || battleState == 0) pos = (short) (pos * 3 / 2);
            battleState2[slot][2] = (short) pos;
        } else if (step == 1) {
            // Pets at level 60 or above gain nothing.
            if (party[slot].stats[2] < 60 && pos > 0) {
                short expCap = expToNextLevel(party[slot]);
                short newExp = (short) (party[slot].shortStats[4] + pos);
                // Example: 200 of 208 plus 50 fills the bar to 208 and leaves 42 for the next
                // pass.
                if (newExp >= expCap) {
                    cooldowns[2] = party[slot].shortStats[4];
                    party[slot].shortStats[4] = expCap;
                    pos = (short) (newExp - expCap);
                } else {
                    cooldowns[2] = party[slot].shortStats[4];
                    party[slot].shortStats[4] += pos;
                    pos = -1;
                }
            } else {
                pos = -1;
                battleState2[slot][2] = 0;
            }
        } else if (step == 2) {
            // Returns false when the last step 1 did not reach the cap, so no level-up
            // happens.
            if (pos <= -1) {
                return false;
            }
            // Levels up, then fills any newly reached skill slot and records it for the panel.
            recalcStats(slot, false);
            assignRoll(party[slot]);
            cells[party[slot].stats[1]][0] = 1;
            cells[party[slot].stats[1]][1] = evolveTarget;
            // Progress restarts at 0 after the level-up. Leftover gain is still in pos for another
            // step 1 pass.
            party[slot].shortStats[4] = 0;
        }
        return true;
    }

    private void recalcStats(int slot, boolean buff) {
        // buff true measures the gains against the stats for the level stored in
        // battleState2[slot][6].
        if (buff) {
            byte level = (byte) battleState2[slot][6];
            byte[] buf = animFrames2[party[slot].stats[0]];
            short buffSteal = (short) ((buf[0] + (buf[7]) * level / 10));
            buffSteal = applyBonus(party[slot], buffSteal);
            battleState2[slot][0] = (short) (party[slot].shortStats[2] - buffSteal);

            buffSteal = (short) (buf[1] + (buf[8] * level / 10));
            battleState2[slot][1] = (short) (party[slot].shortStats[3] - buffSteal);

            buffSteal = (short) (buf[3] + (buf[10] * level / 10));
            battleState2[slot][3] = (short) (party[slot].stats[4] - buffSteal);

            buffSteal = (short) (buf[4] + (buf[11] * level / 10));
            battleState2[slot][4] = (short) (party[slot].stats[5] - buffSteal);

            buffSteal = (short) (buf[2] + (buf[9] * level / 10));
            battleState2[slot][5] = (short) (party[slot].stats[3] - buffSteal);

        } else {
            // Levels up by one and rebuilds the stats from base plus growth times level / 10: base
            // 40 with growth 25 at level 10 gives 65.
            party[slot].stats[2]++;
            byte level = party[slot].stats[2];

            byte[] buf = animFrames2[party[slot].stats[0]];
            party[slot].shortStats[2] = (short) ((buf[0] + (buf[7]) * level / 10));
            party[slot].shortStats[3] = (short) ((buf[1] + (buf[8]) * level / 10));
            party[slot].stats[4] = (byte) ((buf[3] + (buf[10]) * level / 10));
            party[slot].stats[5] = (byte) ((buf[4] + (buf[11]) * level / 10));
            party[slot].stats[3] = (byte) ((buf[2] + (buf[9]) * level / 10));
            party[slot].updateValues(this);
            // Every level-up also fully heals and clears status.
            restorePet(party[slot]);
        }
    }

    private short applyBonus(Pet p, int value) {
        // Talent 2 takes priority over talent 1; only one bonus applies.
        if (hasEffectA(p, 2)) {
            value += (value * bonusRates[2] / 100);
        } else if (hasEffectA(p, 1)) {
            value += (value * bonusRates[1] / 100);
        }
        return (short) value;
    }

    public final byte releasePet(int num) {
        byte pid = party[num].stats[0];
        byte rval = -1;
        // The last carried pet cannot be released.
        if (activeCount > 1) {
            party[num] = null;
            for (byte i = (byte) num; i < activeCount - 1; i++) {
                party[i] = party[i + 1];
                enabled[i] = enabled[i + 1];
            }
            for (byte i = activeCount; i < party.length; i++) {
                enabled[i] = true;
            }
            rval = 1;
            activeCount--;
        }
        if (rval == -1) {
            showMessage("身上必须携带一只能参战的宠物！", 0);
            return -1;
        }
        showMessage("失去宠物：" + getPetName(pid), 0);

        return 1;
    }

    private static void restorePet(Pet p) {
        // State 7 means no status.
        p.state = 7;
        p.shortStats[1] = p.shortStats[3];
        p.shortStats[0] = p.shortStats[2];
    }

    public final void restoreParty(boolean bShowMsg) {
        for (byte i = 0; i < activeCount; i++) {
            restorePet(party[(int) i]);
        }
        if (bShowMsg == true) {
            showMessage("您携带的宠物已回复。", 0);
        }
    }

    public final byte findPet(int id, int lvl) {
        for (byte i = 0; i < activeCount; i++) {
            // Returns the first carried pet of that species at or above the level, otherwise -1.
            if (party[i].stats[0] == id && party[i].stats[2] >= lvl) {
                return i;
            }
        }
        return -1;
    }

    public final byte catchPet(int pid, int lvl, int maxlvl, int rand) {
        Pet p = new Pet(this, pid, lvl, -1);

        // Refuses only when both party and storage are full.
        if (storedCount == pageSize && activeCount == maxPartySize) {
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
        // The first catch of a species marks it 2 and updates the counters.
        if (catchCounts[p.stats[0]] != 2) {
            catchCounts[p.stats[0]] = 2;
            onPetCollected();
        }

        if (activeCount < maxPartySize) {
            party[activeCount] = p;
            // adjustStats lets setLevel rebuild the pet for the requested level.
            if (adjustStats)
                party[activeCount].setLevel(this, stat);
            activeCount++;
            return 0;
        } else if (storedCount < pageSize) {
            showMessage("携带已满，" + getPetName(p.stats[0])
                    + "已转入寄放处", 0);
            storedPets[storedCount] = p;
            if (adjustStats)
                storedPets[storedCount].setLevel(this, stat);
            storedCount++;
            return 1;
        } else {
            return -1;
        }
    }

    public final void onPetCollected() {
        // catchCounts[26] counts species caught; reaching 25 shows the completion message.
        catchCounts[27]++;
        catchCounts[26]++;
        if (catchCounts[26] == 25) {
            showMessage("恭喜您把所有的宠物都收集齐了", 0);
            clearGameFlag();
            setFrameDelay(600);
        }
    }

    private static byte getItemGroup(int itemID) {
        // Ids 0..15 are group 0, 16..28 group 1, 29 and above group 2.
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
        if (itemType == -2) itemType = getItemGroup(itemID);
        for (byte i = 0; i < itemCounts[itemType]; i++) {
            if (skillTable[itemType][i][0] == itemID) {
                // returnQty returns the quantity (0 when absent); otherwise the row index (-1 when
                // absent).
                if (returnQty) return skillTable[itemType][i][1];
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
            // An existing stack grows and is clamped to 99, which returns -1 with a message.
            skillTable[itemType][slot][1] += amount;
            if (skillTable[itemType][slot][1] > 99) {
                skillTable[itemType][slot][1] = 99;
                showMessage(getItemName((skillTable[itemType][slot][0])) + "数量已到上限", 0);
                return -1;
            }
        } else {
            // A new item takes the next free row of its group.
            skillTable[itemType][itemCounts[itemType]][0] = (byte) itemID;
            skillTable[itemType][itemCounts[itemType]][1] = (byte) amount;
            itemCounts[itemType]++;
        }
        return 1;
    }

    public final void removeItem(int itemID, int amount) {
        byte itemType = getItemGroup(itemID);
        byte slot = findItemSlot(itemType, itemID, false);
        if (slot != -1) {
            // Only subtracts when enough are held; a stack that reaches 0 is removed.
            if (skillTable[itemType][slot][1] >= amount) skillTable[itemType][slot][1] -= amount;

            if (skillTable[itemType][slot][1] == 0) {
                // Shifts later rows up. The last row would then share an array with the one before
                // it, so it gets a fresh one.
                for (int i = slot; i < itemCounts[itemType] - 1; i++) {
                    skillTable[itemType][i] = skillTable[itemType][i + 1];
                }

                System.out.println("itemsLength[item_type]::" + itemCounts[itemType]);
                itemCounts[itemType]--;
                System.out.println("deletekaka" + itemCounts[itemType]);
                skillTable[itemType][itemCounts[itemType]] = null;
                skillTable[itemType][itemCounts[itemType]] = new byte[2];
            }
        }
    }

    private void useItemInBattle(int itemType, int itemId) {
        clearGameFlag();
        setFrameDelay(200);

        // In battle an item costs the turn: the player's flag is cleared and turn order resumes.
        if (actionMode == -1) {
            battleTable[1][4] = 0;
            initMenu();
            subState = 9;
            loadNpcSprites("" + nameTable[party[0].stats[0]][0], 1);

        } else {
            System.out.println("kakakkakka" + 0);
            openItemBox(0);
        }
        // The used item is the one under the item box cursor of tab 0.
        removeItem(skillTable[0][itemId][0], 1);
    }

    private void useEnergyItem(int recoveryPercent) {
        if (party[selected].shortStats[1] < party[selected].shortStats[3] &&
                party[0].shortStats[0] > 0) {
            // Restores a percentage of maximum MP.
            restoreMp(recoveryPercent *
                    party[selected].shortStats[3] /
                    100, party[selected]);

            useItemInBattle(0, scratchA[0]);
        } else if (party[selected].shortStats[1] < 1) {
            showMessage(getPetName(party[selected].stats[0]) +
                    "已经死亡，无法使用！", 0);
        } else {
            showMessage(getPetName(party[selected].stats[0]) + "不需要使用这个道具", 0);
        }
    }

    private void useHealthItem(int recovery, int hpMax) {
        if (party[selected].shortStats[0] < party[selected].shortStats[2] &&
                party[selected].shortStats[0] > 0) {
            // A flat amount plus a percentage of maximum HP: max 200 with (20, 30) restores 30 +
            // 40 = 70.
            restoreHp(hpMax + recovery * party[selected].shortStats[2] / 100,
                    party[selected]);

            useItemInBattle(0, scratchA[0]);
        } else if (party[selected].shortStats[0] < 1) {
            showMessage(getPetName(party[selected].stats[0]) +
                    "已经死亡，无法使用！", 0);
        } else {
            showMessage(getPetName(party[selected].stats[0]) + "不需要使用这个道具", 0);
        }
    }

    private void useFullItem(int recoveryPercent) {
        boolean d1 = false;
        boolean d2 = false;
        // Needs a living pet; heals both MP and HP and is spent if either changed.
        if (party[selected].shortStats[0] < 1) {
            showMessage(getPetName(party[selected].stats[0]) +
                    "已经死亡，无法使用！", 0);
            return;
        }
        if (party[selected].shortStats[1] < party[selected].shortStats[3] &&
                party[0].shortStats[0] > 0) {

            restoreMp((recoveryPercent *
                    party[selected].shortStats[3] /
                    100), party[selected]);
            d1 = true;
        }
        if (party[selected].shortStats[0] < party[selected].shortStats[2] &&
                party[selected].shortStats[0] > 0) {
            restoreHp((recoveryPercent * party[selected].shortStats[2] /
                    100), party[selected]);
            d2 = true;
        }
        if (d1 || d2) useItemInBattle(0, scratchA[0]); else
            showMessage(getPetName(party[selected].stats[0]) + "不需要使用这个道具", 0);
    }

    private void raiseGauge(int data) {
        // The cap comes from growthCaps by stats[7] / 4.
        byte grid = growthCaps[party[selected].stats[7] / 4];

        if (party[selected].stats[9] < grid && party[selected].shortStats[0] > 0) { //grid 最大值
            // -1 fills loyalty to the cap; any other value adds up to the cap.
            if (data != -1) {
                if (party[selected].stats[9] + data > grid) {
                    party[selected].stats[9] = grid;
                } else {
                    party[selected].stats[9] += data;
                }
            } else {
                party[selected].stats[9] = grid;
            }
            useItemInBattle(0, scratchA[0]);
            // In battle the attack modifier depends on loyalty, so it is recomputed.
            if (actionMode == (byte) -1) {
                evaluateTarget(party[battleTable[1][0]], enemies[battleTable[0][0]], 1);
            }

        } else if (party[selected].shortStats[0] > 0) {
            showMessage(new StringBuffer().append(getPetName(party[selected].stats[0])).append("兴奋度已满").toString(), 0);
        }
    }

    private void runAction() {
        // Maps tab 0's item ids to their effect; ids without a case do nothing.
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
                // The revive item restores 30% HP and MP and clears status only on a fainted pet.
                if (party[selected].shortStats[0] < 1) {
                    restoreMp(30 * party[selected].shortStats[3] / 100, party[selected]);
                    restoreHp(30 * party[selected].shortStats[2] / 100, party[selected]);
                    party[selected].state = (byte) 7;
                    useItemInBattle(0, scratchA[0]);
                    break;
                } else {
                    showMessage(new StringBuffer().append(getPetName(party[selected].stats[0])).append("没有死亡！").toString(), 0);
                    return;
                }
            case 6:
                useFullItem(100);
                break;
            case 8:
                // The cure item clears any status.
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
        // Opens menu screen 97 with cursor type on the first tab; label holds the hint line drawn
        // at the bottom.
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

    private void exitBattle(boolean restore) {
        stateA = 0;
        this.stateZ = 0;
        mode = 0;
        actionMode = 0;
        // Returns the canvas to its world state and restarts the map music.
        game.screenState = 30;
        bag.page = 0;
        game.updateMusic(2, restore);
        screenId = -10;
        activeSlot = 0;
        // Back in the world, 4, 7 and 10 species caught raise the trainer level and with it the
        // party and storage sizes (not in battle, whose tables are sized by them).
        tryUpgradeStorage(true);
        applyCapacity(false);
    }

    public final String getItemName(int index) {
        return itemNames[index].toString();
    }

    public final String getLocationName(int index) {
        return locationNames[index].toString();
    }

    private String getPetName(int index) {
        return petNames[index].toString();
    }

    private String getSkillName(byte index) {
        return skillNames[index].toString();
    }

    public final void showMessage(String text, int type) {
        // Wrapped at 100 px. Type 0 closes by itself, type 1 also closes by itself but sits low,
        // and type -1 waits for select.
        messageLines = wrapText(text, 100);
        animTimer = 128;
        escapeCount = 0;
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
            // The box fades in as animTimer runs down; only then does captureCount start counting
            // the frames it stays up.
            drawTextLines(messageLines, escapeCount == 0 ? 74 - (messageLines.length >> 1) * 15 - 12 : 101, animTimer, true);
            if (animTimer == 0) {
                captureCount--;
                return;
            }
            animTimer = decayAnim(animTimer, 3, true);
            return;
        }
        if (captureCount < 0) {
            drawTextLines(messageLines, 74 - (messageLines.length >> 1) * 15 - 12, animTimer, true);
            if (animTimer != 0) {
                animTimer = decayAnim(animTimer, 3, true);
            }
        }
    }

    public final String loadText(String filename) {
        pos = 0;
        // Reads the string table and keeps only its first entry.
        StringBuffer[] stringArray = readStringArray(loadResource(filename, -1));
        return stringArray[0].toString();
    }

    public final byte[] loadSpriteData(int type) {
        return loadResource("4",type);
    }

    public final void drawFloatingText() {
        if (animOffset == (byte) -20) {
            return;
        }
        // The banner is sized to the location name plus 8 px and centered.
        byte doorX = (byte) (textWidth(locationNames[bag.selectedItem].toString()) + 8);
        drawFrameBox(64 - (doorX >> 1), animOffset > 0 ? 0 : (int) animOffset, doorX, 21, 0);
        drawColoredText(locationNames[bag.selectedItem].toString(), 64, 1 + (animOffset > 0 ? (byte) 0 : animOffset), 17, 5);
        animOffset= (byte) (animOffset-1);
    }

    public final void loadGameData() {
        // The tables are read in sequence from one buffer, so this order must match the data file.
        byte[] morphData = loadResource("data/data.d", -1);
        pos = 0;
        elementTable = readByteMatrix(morphData);
        animFrames2 = readByteMatrix(morphData);
        skillTable2 = readByteMatrix(morphData);
        skillDescriptions = readStringArray(morphData);
        skillNames = readStringArray(morphData);
        elementNames = readStringArray(morphData);
        // This string table is read only to move the cursor past it.
        readStringArray(morphData);
        petNames = readStringArray(morphData);
        itemDescriptions = readStringArray(morphData);
        itemNames = readStringArray(morphData);
        locationNames = readStringArray(morphData);
        talentNames = readStringArray(morphData);
        talentDescriptions = readStringArray(morphData);
        locationIndex = readByteMatrix(morphData);
        nameTable = readByteMatrix(morphData);
        evolveRules = readByteMatrix(morphData);
        petDescriptions = readStringArray(morphData);
        bonusRates = readByteArray(morphData);
        flagBytes = readByteArray(morphData);
        shadowBytes = readByteArray(morphData);
    }

    public final String getPetDescription(int index) {
        return petDescriptions[index].toString();
    }

    private void drawSlideEffect(int winSize, int opponentSize, int offset, int playerX, int enemyX, int enemyY, int maxJump, int highSpeed, int effectId)
    {
        byte curWidth = 1;
        short winSpeed = (short) (2 << highSpeed);
        // Reveals 14 vertical strips at once, outward from offset; each strip is min(width, 5) px
        // wide, and width halves per strip from 2 << highSpeed.
        while (curWidth < 15) {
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

    private void setupEnemyPet() {
        bonusX = (short) 28;
        // The ball starts 48 px right and 60 px up for the enemy, 52 px left for the player, and
        // the passive 34 flag for that side is cleared.
        actionBuffer[0][0] = 48;
        actionBuffer[0][1] = 60;
        actionBuffer[0][2] = 0;
        skillTable2[34][3] = 0;
        preparePet(enemies, 0);
    }

    private void setupPlayerPet() {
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
        // A pet with skill (element + 42) brings its own terrain; otherwise the map's terrain
        // applies. A change closes that side's curtain.
        if (isTargeted(pets[battleTable[index][0]], pets[battleTable[index][0]].stats[6] + 42)) {
            if (lastTarget[index] != pets[battleTable[index][0]].stats[6]) {
                animSteps[index + 2] = (byte) 1;
            }
        } else if (mapData.length != 0 && lastTarget[index] != mapData[0]) {
            animSteps[index + 2] = (byte) 1;
        }
        battleTable[index][1] = 0;
        battleTable[index][3] = 0;
        // The displayed HP starts at the real value.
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
        if (self.animSteps[side + 2] == (byte) 0 && self.actionState[side] == (byte) -1 && self.animSteps[side] == (byte) 12) {
            self.actionState[side] = (byte) 0;
        } else if (self.animSteps[side + 2] == 1 && self.animSteps[side] == (byte) 0) {
            self.animSteps[side + 2] = (byte) 0;
            self.recordTarget(current, side);
        }
        if (self.actionState[side] == (byte) 0) {
            // The ball sprite starts at the offsets set in setupEnemyPet/setupPlayerPet. It moves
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
        // Loyalty over 100 adds 20, otherwise (stats[9] - 99) / 20 * 20; another terrain costs 20
        // and elements add ±30. Example: stats[9] 110 on its own terrain against a weaker element
        // gives 50.
        byte attack = (byte) (pet.stats[9] - 99);
        actionTable[matchId][1] = (byte) (actionTable[matchId][1] + (attack > 1 ? 20 : (attack / 20) * 20));
        actionTable[matchId][1] = (byte) (actionTable[matchId][1] + (pet.stats[6] == lastTarget[matchId] ? 0 : -20));
        actionTable[matchId][1] = (byte) (actionTable[matchId][1] + getAffinity(pet, target));
    }

    private void applyDamage(Pet pet, int side, boolean leftStep)
    {
        // damage may be negative, which heals; clampStats keeps HP within 0..max.
        pet.shortStats[0] -= damage[side];
        clampStats(pet);
        actionTable[side][2] = (byte) (leftStep ? -20 : 20);
        actionTable[side][3] = 30;
    }

    private void drawDamageNumber(int offset, int enemyY, int side, int holeType) {
        // The number rises while [3] is positive, then falls to -6, while the shake returns to 0.
        actionTable[side][3] = (byte) moveTowardTarget(actionTable[side][3], -6, actionTable[side][3] > 0 ? 3 : 1, false);
        actionTable[side][2] = (byte) moveTowardTarget(actionTable[side][2], 0, actionTable[side][3] > 0 ? 1 : 2, false);
        if (damage[side] != (byte) 0) {
            // Positive damage prints with a minus sign and negative damage with a plus.
            drawSymbolText(new StringBuffer().append(damage[side] > -1 ? "-" : "+").append(absValue(damage[side])).toString(), offset + actionTable[side][2] * (side == 0 ? -1 : 1), absValue(actionTable[side][3]) + enemyY, 0, holeType);
        } else {
            drawColoredText("未命中", offset + actionTable[side][2] * (side == 0 ? -1 : 1), absValue(actionTable[side][3]) + enemyY, 0, 0);
        }
    }

    /**
     * Keeps HP and MP within 0 and their maximums in shortStats[2] and [3].
     */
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

    /**
     * Element 0 beats element 2 and loses to element 3, following directionTable.
     */
    private byte getAffinity(Pet pet, Pet target) {
        // The element the pet beats gives 30 and the element that beats it gives -30.
        if (directionTable[pet.stats[6]][0] == target.stats[6]) {
            return 30;
        }
        if (directionTable[pet.stats[6]][1] == target.stats[6]) {
            return (byte) -30;
        }
        return (byte) 0;
    }

    private void sortBySpeed() {
        byte firstIndex;
        byte secondIndex;
        if (activeCount > 1) {
            firstIndex = (byte) 0;
            while (firstIndex < activeCount - 1) {
                secondIndex = (byte) (firstIndex + 1);
                while (secondIndex < activeCount) {
                    // Orders the party by stats[1], the slot ids given in resetBattle, so the
                    // order before the battle returns.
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
        // Half of the wins yield one chest (item 16), unless 99 are already held.
        if (randomInt(100) < 50 && findItemSlot(-2, 16, true) < 99) {
            addItemCount(16, 1);
            stringBuf.append(new StringBuffer().append("获得：").append(getItemName(16)).append("x1#n").toString());
        }
        loadTextArray(stringBuf.toString(), 10000, 0);
    }

    private void computeExpReward(boolean defeated)
    {
        subState = (byte) -5;
        stateY = (byte) 0;
        battlePhase = (byte) 0;
        // From here on battleTable[1][0] holds the front pet's slot id; -2 marks its exp entry.
        battleTable[1 ][0] = party[battleTable[1][0]].stats[1];
        battleState2[battleTable[1 ][0]][2] = -2;
        sortBySpeed();
        byte index = 0;
        expReward = 0;
        maxEnemyLevel = enemies[0].stats[2];
        while (index < enemyCount) {
            expReward = (short) ((expReward + 4 * (enemies[index].stats[2])) + 100);
            if (enemies[index].stats[2] > maxEnemyLevel) {
                maxEnemyLevel = enemies[index].stats[2];
            }
            index = (byte) (index + 1);
        }
        // expReward sums 4 × level + 100 over all enemies, then scales by (56 / q − 2(q − 1) + 44)
        // / 100 with q = actionQueue[0], which must not be 0. Example: levels 5 and 10 give 120 +
        // 140 = 260; q = 1 gives factor 100 and stays 260, q = 2 gives 70 and makes 182.
        expReward = (short) ((expReward * (56 / actionQueue[0] - 2 * (actionQueue[0] - 1) + 44)) / 100);
        // Captures pass false, halving the reward.
        if (!defeated) {
            expReward = (short) (expReward / 2);
        }
    }


    private void releaseResources() {
        battleState2 = null;
        browImages = null;
        cells = null;
        questTable = null;
        battleTable = null;
    }

    private int getSlotPosition(int position, boolean isStart) {
        int type = 0;
        // Healing skills 26 to 28 put the number over the user's own position.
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
            // Each band is one pixel shorter and the gap grows by one once the height hits 1, up
            // to stepUp.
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
            // Steps forward with wrap-around for at most limit + 1 tries, skipping the start and
            // any fainted pet.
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
        // Marks passive 34 used for this side and prepares a heal of level times its power / 100
        // for the downed pet.
        skillTable2[34][side + 3] = 1;
        turnFlag = (byte) -2;
        damage[side ^ 1] = (short) ((-pets[battleTable[side ^ 1][0]].stats[2] * skillTable2[34][0]) / 100);
        subState = (byte) -1;
        // Skill 28 with turnFlag -2 sends the resolution through the healing path without a hit
        // roll.
        battleTable[side][2] = 28;
        battleTable[side ^ 1][3] = 0;
        battleTable[side ^ 1][1] = 0;
    }

    private void setPetReady(int side)
    {
        // Variant 1 starts the attack animation; the attack resolves in paint once it ends.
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
        // During the exp screen (-5) the bar shows the animated value instead of the real one.
        self.drawPetStats(pets[self.battleTable[1][0]], 37, y + 2, 83, 2, 2, self.subState != (byte) -5 ? (int) pets[self.battleTable[1][0]].shortStats[4] : (int) self.cooldowns[2]);
        self.drawSymbolText(new StringBuffer().append(pets[self.battleTable[1][0]].stats[2]).append("级").toString(), 6, 128, 0, 0);
        // true skips the command labels; they are only drawn in the command menu.
        if (playerMsgRow) {
            return;
        }
        for (byte i = 0; i < items.length; i = (byte) (i + 1)) {
            drawColoredText(items[i], (2 + i * 24) + 6, ((136 + 7) + (menuIndex == i ? -2 : 0)) - 15, 0, menuIndex == i ? 7 : 0);
        }
    }

    private void updateFirstUnit() {
        drawMonsterIcon(this.enemies[this.battleTable[0][0]], 123, 21);
        if (this.enemies[this.battleTable[0][0]].shortStats[0] < 1 && this.battleTable[0][3] == 1) {
            return;
        }
        // When the non-looping animation ends, a fainted enemy switches to variant 2 and is marked
        // done; a living one returns to idle.
        if (advanceAnimation(0, 0, (nameTable[this.enemies[this.battleTable[0][0]].stats[0]][1] * 3) + this.battleTable[0][1], (this.questTable[0][0] != 0 ? 3 : 0) + 100, 55 + (this.questTable[0][0] != 0 ? -3 : 0), this.battleTable[0][1] == 0, 0)) {
            if (this.enemies[this.battleTable[0][0]].shortStats[0] < 1) {
                this.battleTable[0][1] = 2;
                this.battleTable[0][3] = 1;
            } else if (this.battleTable[0][3] != 1) {
                this.battleTable[0][1] = 0;
            }
        }
        this.questTable[0][0] = (byte) moveTowardTarget(this.questTable[0][0], 0, 1, true);
        drawPetStats(this.enemies[this.battleTable[0][0]], 75, 53, 50, 0, 2, this.cooldowns[0]);
        // The shown HP catches up 20 per frame when rising and 6 when falling.
        this.cooldowns[0] = moveTowardTarget(this.cooldowns[0], this.enemies[this.battleTable[0][0]].shortStats[0], this.cooldowns[0] < this.enemies[this.battleTable[0][0]].shortStats[0] ? 20 : 6, true);
    }

    private void updateSecondUnit() {
        drawMonsterIcon(this.party[this.battleTable[1][0]], 21, 93);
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
        drawPetStats(this.party[this.battleTable[1][0]], 7, 111, 50, 1, 2, this.party[this.battleTable[1][0]].shortStats[1]);
        this.cooldowns[1] = moveTowardTarget(this.cooldowns[1], this.party[this.battleTable[1][0]].shortStats[0], this.cooldowns[1] < this.party[this.battleTable[1][0]].shortStats[0] ? 20 : 6, true);
    }

    // Draws the current frame and steps the animation; returns true once a non-looping animation has ended.
    public final boolean advanceAnimation(int slot, int group, int animIndex, int x, int y, boolean loop, int flags) {
        // A frame index from another animation is reset when out of range.
        if (this.frameIndex[slot] >= this.animTables[group][animIndex].length) {
            this.frameIndex[slot] = 0;
        }
        drawSprite(this.graphics, this.iconImages[group], this.npcHeaders[group], this.animFrames[group], this.animTables[group][animIndex][this.frameIndex[slot]][0], x, y, flags);
        boolean keepLooping = loop;
        int animIdx = animIndex;
        int grp = group;
        int idx = slot;
        BattleScene self = this;
        byte b = (byte) (self.costSlots[idx] + 1);
        self.costSlots[idx] = b;
        // Each frame lasts the tick count in the table's second byte.
        if (b >= self.animTables[grp][animIdx][self.frameIndex[idx]][1]) {
            self.frameIndex[idx] = (byte) (self.frameIndex[idx] + 1);
            self.costSlots[idx] = 0;
            // A non-looping animation stays on its last frame and reports the end once.
            if (!keepLooping && self.frameIndex[idx] >= self.animTables[grp][animIdx].length) {
                self.frameIndex[idx] = (byte) (self.frameIndex[idx] - 1);
                return true;
            }
        }
        return false;
    }

    private void sortStats(Pet pet) {
        this.gridCells[8] = 0;
        for (byte idx = 7; idx > -1; idx = (byte) (idx - 1)) {
            // Copies skill slots stats[10..17] and counts the filled ones into gridCells[8].
            this.gridCells[idx] = pet.stats[idx + 10];
            if (this.gridCells[idx] != -1) {
                this.gridCells[8] = (byte) (this.gridCells[8] + 1);
            }
        }
        // Insertion sort in descending order, so empty slots (-1) move to the end: 25, -1, 3, 40
        // becomes 40, 25, 3, -1.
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
        this.iconImages[group] = null;
        // The old image is released before the new one loads; the .data file has the same name.
        this.iconImages[group] = loadImage("data/npc2/" + name);
        byte[] data = loadResource("data/npc2/" + name + ".data", -1);
        pos = 0;
        this.npcHeaders[group] = readByteMatrix(data);
        this.animFrames[group] = readByteCube(data);
        this.animTables[group] = readByteCube(data);
    }

    public final void startEncounter() {
        this.stats = null;
        this.stats = new byte[1][2];
        // A random encounter from the current map, then the battle starts.
        fillEncounter(this.stats[0], -1, 0);
        game.updateMusic(2, true);
        resetBattle();
    }

    private void initMenu() {
        setItems(new String[]{"攻", "道", "宠", "商", "逃"});
        screenId = -31;
        // Player turn (mode 1) opens the command list (2); otherwise the enemy chooses (1).
        this.subState = this.mode == 1 ? (byte) 2 : (byte) 1;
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
            // A 5% chance takes index 6 when the map has more than 6 bytes; otherwise a species
            // from indices 3 onward.
            if (randomInt(100) < 5 && this.mapData.length > 6) {
                encounterId = 6;
            } else {
                encounterId = this.mapData[randomInt(this.mapData.length > 6 ? 3 : this.mapData.length - 3) + 3];
            }
            // Level is mapData[1] plus 0..mapData[2].
            buf[1] = (byte) (randomInt(this.mapData[2] + 1) + this.mapData[1]);
        } else {
            buf[1] = (byte) fallback;
        }
        buf[0] = (byte) encounterId;
    }

    public final void resetBattle() {
        this.actionCount = 0;
        this.retryCount = 0;
        this.battlePhase = 0;
        this.turnFlag = 0;
        this.menuIndex = 0;
        this.actionQueue = null;
        // Per-battle arrays are sized from the current party limits.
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
            // Fixed builds (battleState 3 or 0) take passives and loyalty from the encounter row
            // and a talent pair from the element.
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
                pet1.stats[18] = (byte) ((pet1.stats[6] << 1) + 4);
                pet1.stats[19] = 2;
                pet1.stats[16] = (byte) firstCopy;
                pet1.stats[17] = (byte) secondCopy;
                pet1.stats[9] = (byte) third;
                self.enemies[i].updateValues(self);
            }
        }
        self.stats = null;
        this.battleTable = null;
        this.battleTable = new byte[2][7];
        this.questTable = null;
        this.questTable = new byte[2][6];
        this.battleTable[1][4] = 1;
        this.battleTable[0][4] = 1;
        for (byte slot = 0; slot < this.activeCount; slot = (byte) (slot + 1)) {
            // Every carried pet starts with no status and gets its slot id in stats[1], plus its
            // level before the battle.
            this.party[slot].state = 7;
            this.party[slot].alive = 0;
            Pet pet2 = this.party[slot];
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
            this.actionQueue[++this.actionQueue[0]] = this.party[slot2].stats[1];
            if (slot2 != 0) {
                swapPets(this.party[slot2], this.party[0]);
            }
            break;
        }
        if (this.browImages == null) {
            this.browImages = loadImages(6, "data/brow/e");
        }
        // Resets the bag's step counter before the battle starts.
        this.bag.stepCounter = 15;
        screenId = -30;
        this.actionMode = -1;
        // The BattleMenu created here continues the battle setup.
        new BattleMenu(this, 1);
    }

    public final void prepareBattle() {
        this.actionBuffer = null;
        this.actionTable = null;
        this.actionState = null;
        System.gc();
        // Fresh per-side animation arrays; each side starts waiting for its curtain (-1).
        this.actionBuffer = new byte[2][4];
        this.actionTable = new byte[2][10];
        this.actionState = new byte[]{-1, -1};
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
        setupEnemyPet();
        setupPlayerPet();
    }

    private void recordTarget(Pet pet, int slot) {
        // The map's terrain applies unless the pet carries its own element skill (element + 42).
        if (this.mapData.length != 0) {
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
        // For example, a maximum HP of 50 at 30 percent gives 15, so HP 14 passes and HP 15 does not.
        if (pet.shortStats[0] < (pet.shortStats[2] * percent) / 100) {
            return true;
        }
        return false;
    }

    // Fills each empty slot whose level threshold the pet has reached.
    public final void assignRoll(Pet pet) {
        // Level thresholds for slots 0..5. Slot 0 always gets skill 25; the others come from
        // elementTable.
        byte[] levels = {0, 3, 6, 9, 12, 15};
        this.evolveTarget = -1;
        for (byte idx = 0; idx < levels.length; idx = (byte) (idx + 1)) {
            if (pet.stats[idx + 10] == -1 && pet.stats[2] >= levels[idx]) {
                byte element = pet.stats[6];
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
        // Progress is 3 px per step, so 21 fills most of the 64 px bar.
        this.graphics.fillRect(32, 111, progress * 3, 4);
        System.out.println("---------------" + this.ballSprites[0]);
        System.out.println("b_c%4--->" + frame + (frame % 4));
        if (full) {
            // The ball rides the bar's end and turns through transforms by frame % 4.
            this.graphics.drawRegion(this.ballSprites[0], 0, 0, this.ballSprites[0].getWidth(), this.ballSprites[0].getHeight(), transforms[frame % 4], 32 + progress * 3, 106, 0);
        }
    }

    public final void updateTurn() {
        screenId = -21;
        this.levelUpIndex = 0;
        this.battlePhase = 0;
        // When no bag event is running, the level-up tables are created if missing.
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
        // Each pet below level 70 gains one level with a panel; pets at 70 or above are only
        // healed.
        for (byte slot = 0; slot < this.activeCount; slot = (byte) (slot + 1)) {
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
        // True while any carried pet is below level 70.
        for (byte slot = (byte) (this.activeCount - 1); slot > -1; slot = (byte) (slot - 1)) {
            if (this.party[slot].stats[2] < 70) {
                return true;
            }
        }
        return false;
    }
    private void resetSubMenu(boolean flag) {
        // Leaves a submenu of screen 22 for its top list.
        this.hoverSlot = -1;
        this.pageIndex2 = 0;
        this.pageCount2 = 0;
        screenId = 22;
    }

    private void drawDebug() {
        System.gc();
        fillColorRect(0, 0, 0, 128, 149);
        this.graphics.setColor(65280);
        // Shows the screen id and the heap used and free, in KB.
        this.graphics.drawString("rState=" + screenId + ",M:" + ((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024) + "/" + (Runtime.getRuntime().freeMemory() / 1024), 1, 1, 0);
        switch (this.hoverSlot) {
            case 1:
                this.graphics.drawString("4<" + this.pageIndex2 + "  " + this.locationNames[this.pageIndex2] + ">6", 20, 20, 0);
                this.graphics.drawString("2   门号" + this.pageCount2 + "   8", 20, 40, 0);
                return;
            case 2:
                this.graphics.drawString("地方怪兽", 20, 20, 0);
                this.graphics.drawString("4<" + this.petNames[this.pageIndex2] + ":" + this.pageIndex2 + ">6", 20, 40, 0);
                this.graphics.drawString("2   等级" + this.pageCount2 + "   8", 20, 60, 0);
                return;
            case 3:
                this.graphics.drawString("4<" + ((Object) this.itemNames[this.pageIndex2]) + ":" + this.pageIndex2 + ">6", 20, 20, 0);
                this.graphics.drawString("2   数量" + this.pageCount2 + "   8", 20, 40, 0);
                return;
            case 4:
                this.graphics.drawString("4<" + this.petNames[this.pageIndex2] + ":" + this.pageIndex2 + ">6", 20, 20, 0);
                this.graphics.drawString("2   等级" + this.pageCount2 + "   8", 20, 40, 0);
                return;
            case 5:
                this.graphics.drawString("4<" + this.pageIndex2 + "  " + this.locationNames[this.pageIndex2] + ">6", 20, 20, 0);
                // Lists the map's event flags with the selected one highlighted.
                for (byte idx = 0; this.bag.mapEvents[this.pageIndex2] != null && idx < this.bag.mapEvents[this.pageIndex2].length; idx = (byte) (idx + 1)) {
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

    private void handleDebugKey() {
        if (game.isBusy()) {
            return;
        }
        if (this.hoverSlot == -1) {
            // Top list: each key opens a submenu or applies a change at once.
            switch (keyCode) {
                case -4:
                    this.gold += 1000;
                    break;
                case -3:
                    this.hoverSlot = 4;
                    this.currentNames = this.petNames;
                    break;
                case -1:
                    this.hoverSlot = 2;
                    this.currentNames = this.petNames;
                    break;
                case 48:
                    game.tableData[3] = 4;
                    applyCapacity(false);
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
                    this.pageIndex2 = this.bag.selectedItem;
                    break;
                case 55:
                    this.noEncounter = (byte) (this.noEncounter ^ 1);
                    break;
                case 57:
                    // Key 57 from screen 22 with a nonzero bag step counter wins the current
                    // battle at once; otherwise it sets bag trigger 5.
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
                    game.keyPending = false;
                    break;
            }
            if (keyCode == -7 || keyCode == 42) {
                screenId = this.returnState;
                this.hoverSlot = -1;
                this.pageIndex2 = 0;
                this.pageCount2 = 0;
                game.keyPending = false;
                return;
            }
            return;
        } else if (this.hoverSlot > 0) {
            if (this.hoverSlot != 5) {
                // Select or key 48 applies the submenu's choice: warp, battle, items, pet.
                if (isSelectKey(keyCode) || keyCode == 48) {
                    switch (this.hoverSlot) {
                        case 1:
                            this.bag.warpTo((byte) this.pageIndex2, (byte) this.pageCount2);
                            game.refresh();
                            screenId = -10;
                            return;
                        case 2:
                            this.stats = null;
                            this.stats = new byte[1][2];
                            fillEncounter(this.stats[0], this.pageIndex2, this.pageCount2);
                            game.updateMusic(2, true);
                            this.battleState = 4;
                            resetBattle();
                            return;
                        case 3:
                            if (keyCode == 48) {
                                // Key 48 adds pageCount2 of every item.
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
                    // Left and right move through the names, up and down change the amount between
                    // 0 and 70, both wrapping.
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
                // Keys 49 and 51 set or clear the chosen event flag of the chosen map.
                this.bag.setEventFlag(this.pageIndex2, this.pageCount2);
                return;
            } else if (keyCode == 51) {
                this.bag.clearEventFlag(this.pageIndex2, this.pageCount2);
                return;
            } else if (isDownKey(keyCode)) {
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
