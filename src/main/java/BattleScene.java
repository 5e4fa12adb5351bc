import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏场景类 继承自UiRenderer，负责主菜单、进入战斗以及游戏记录的保存
 */
public final class BattleScene extends UiRenderer {
    public byte noEncounter = 0;
    ScoreMenu battleScene;
    String countText = "0";
    public int menuIndex1 = 0;
    public boolean needsRefresh = false;
    private byte lastState = -1;
    public boolean confirmMode = false;
    public int petIndex = 0;
    public int lastScroll = 0;

    /** 道具包裹管理对象 */
    public Bag bag;
    /** 我方队伍宠物数组 */
    public Pet[] party;
    private Pet[] storedPets;
    private Pet[] enemies;
    public int gold = 1000;
    public int medals = 10;
    public byte maxPartySize = 3;
    public byte pageSize = 10;
    /** 宠物捕获数据，保存在记录6中 */
    public byte[] catchCounts;
    public byte levelCounts = 1;
    public byte selectedPet;
    public byte enemyTeamCount = 0;
    public byte petTeamSize;
    private byte monsterCount;
    public byte battleScaleFactor;
    public byte battleMode;
    /** 场景阶段，2 表示战斗 */
    public byte battleStage;
    public byte selectedItem = -1;
    public byte battlePhase;
    /**
     * Static, so a value set by setPhase(0) is seen by every instance.
     */
    static int screenId = 1;
    private byte subState = 0;
    private byte META_BASE_STATE;
    private byte META_MAX_LEVELS;
    private byte subStep = 0;
    /** 分组数据，每项两个字节，保存在记录4中 */
    private byte[][][] skillTable;
    /** skillTable 每组的有效项数 */
    private byte[] itemCounts;
    StringBuffer[] actionNames;
    private StringBuffer[] descriptions;
    private StringBuffer[] descriptions2;
    StringBuffer[] buttonTexts;
    private Image[] browImages;
    private byte[][] itemIds;
    private short[][] shortTable;
    public byte menuIndex2;
    private byte META_STATE = 0;
    public byte META_GAME_MODE = 0;
    public byte META_ACTION_HINT = 0;
    private byte META_PLAYER_X = 8;
    private byte META_MAX_HEALTH = 0;
    private byte[][] layoutData;
    int counter = 0;
    private byte META_ENEMY_TURN;
    private byte META_BATTLE_PHASE = 0;
    private byte[][] slotData;
    private int timer;
    private byte[] rangeValues = {100, 120};
    public byte META_BATTLE_ACTIVE;
    private byte status;
    private short META_PLAYER_Y;
    private short META_ENEMY_Y;
    public byte animOffset;
    /** 小球图片 */
    private Image[] ballImages;
    private short META_ENEMY_X;
    private short META_PLAYER_ID;
    private short META_ENEMY_ID;
    private byte[][] SKILL_DATA;
    private byte[][] moveTable;
    private byte[] META_PLAYER_MOVE;
    private byte step = 1;
    private byte META_ATTACK_TYPE;
    private short[] positions = new short[2];
    /** 五个位置环形相邻的索引对 */
    private byte[][] adjacentPairs = {{2, 3}, {3, 4}, {4, 0}, {0, 1}, {1, 2}};
    private int elapsed = 0;
    private short META_DAMAGE;
    private Image[] effectImages = new Image[2];
    public byte choice = -2;
    public int cursorX = 0;
    public int cursorY = 0;
    private Image[] iconImages = new Image[2];
    public byte[][] slotTable;
    private boolean[] jumpFlags = { true, true, true, true, true };
    private byte[][] META_PLAYER_BUFF;
    private byte[][] META_ENEMY_BUFF;
    private byte[] META_PLAYER_SCORE = new byte[2];
    private byte[] META_ENEMY_SCORE = new byte[2];
    private byte[][][] ko_list = new byte[2][][];
    private byte[][][][] META_BATTLE_DATA = new byte[2][][][];
    private byte[][][][] META_BATTLE_FRAMES = new byte[2][][][];

    /** 战斗提示文本 */
    String[] tipTexts = {
            "\u654c\u4eba\u51fa\u73b0\u4e86\uff0c\u6218\u6597\u5427\uff01",
            "\u8003\u9a8c\u7684\u65f6\u523b\u6765\u4e86\uff0c\u8bad\u7ec3\u5e08\uff01",
            "\u5c3d\u60c5\u6355\u6349\u5ba0\u7269\u5427\uff01" };
    public byte bookIndex = 0;
    public byte[] mapData;
    private byte actionCount = 0;
    private byte retryCount = 0;
    private byte phaseIndex;
    private byte[][] rowData;
    private byte[] META_ENEMY_MOVE;
    private short[][] pointRows;
    private short[] points;
    private byte[] pair = new byte[2];
    private byte waitCount;
    public byte[] flags;
    public byte[][] groups;
    private byte[] buffer;
    public byte[] values;
    public byte[][] animFrames2;
    private StringBuffer[] locationNames;
    private StringBuffer[] titleTexts;
    private StringBuffer[] abilityNames;
    private StringBuffer[] itemNames;
    private StringBuffer[] menuItemTexts;
    private StringBuffer[] infoTexts;
    private StringBuffer[] hintTexts;
    private StringBuffer[] detailTexts;
    private StringBuffer[] optionTexts;
    private StringBuffer[] elementNames;
    private StringBuffer[] enemyMoveNames;
    private byte[] fromCol = new byte[9];
    private byte[][] locationIndex;
    private byte[][] elementTable;
    private byte[][] extraTable;
    private byte[][] mapTable;
    private byte currentIndex;
    private int returnState = -1;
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
     * 按宽度拆分文本，存入 kind 指定的文本数组(0-3)
     */
    public final void loadTextArray(String text, int width, int kind) {
        // A kind outside 0 to 3 is ignored and leaves every text array as it was.
        if (kind == 0) {
            actionNames = wrapText(text, width);
        } else if (kind == 1) {
            descriptions = wrapText(text, width);
        } else if (kind == 2) {
            descriptions2 = wrapText(text, width);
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
        bag = null;
        bag = new Bag(this);
        // 加载小球图片
        BattleScene self = this;
        if (self.ballImages == null) { // 检查小球图片是否已加载
            self.ballImages = new Image[2];
            // If the first load throws, the second is skipped. The array stays allocated with null
            // entries, and construction continues.
            try {
                self.ballImages[0] = loadImage("data/ball");
                self.ballImages[1] = loadImage("data/ll");

            } catch (Exception ex) {
                System.out.println("\u52a0\u8f7d\u5c0f\u7403\u5931\u8d25");
            }
        }
        loadUiAssets();
    }

    /**
     * 进入游戏主菜单 卸载游戏资源，显示主菜单选项
     */
    public final void enterMenu() {
        game.resetToMenu();
        game.bgImage = null;
        // References are released before System.gc so the freed tables and pets can be collected.
        resetRecords(true);
        party = null;
        storedPets = null;
        System.gc(); // 强制垃圾回收，释放内存
        battlePhase = 0;
        // Title images are loaded only when missing, so returning to the menu repeatedly does not
        // reload them.
        if (null == game.titleImage) {
            game.loadTitleImages();
        }
        setItems(new String[] {"\u8bfb\u53d6\u8fdb\u5ea6", "\u65b0\u6e38\u620f", "\u97f3\u91cf      ",
                "\u6e38\u620f\u5e2e\u52a9", "\u5173   \u4e8e", "\u6e38\u620f\u79ef\u5206\u67e5\u8be2",
                "QQ\u6e38\u620f\u4e2d\u5fc3", "\u9000\u51fa\u6e38\u620f"});
        // Both are reset after the new item list is set.
        stateA = 0;
        stateZ = 0;

    }

    /**
     * 设置游戏阶段，阶段为0时改为设置 screenId
     * 
     * @param phase 游戏阶段编号
     */
    public final void setPhase(int phase) {
        // A phase of 0 leaves battlePhase unchanged. The refresh below runs in both cases.
        if (phase != 0) {
            battlePhase = (byte) phase;
        } else {
            screenId = -10;
        }
        game.refresh();
    }

    /**
     * 释放资源以回收内存
     * 
     * @param clearAll 是否同时清理文本与数据表
     */
    public final void resetRecords(boolean clearAll) {
        // Guarded so the call does not fail when no bag exists.
        if (bag != null) {
            bag.release();
        }
        // The icons are cleared on every call. Text and tables are cleared only when clearAll is
        // true.
        iconImages[0] = null;
        iconImages[1] = null;
        if (clearAll) {
            BattleScene self = this;
            // 清理文本与数据表
            elementTable = null;
            self.animFrames2 = null;
            self.locationIndex = null;
            self.locationNames = null;

            self.optionTexts = null;
            self.elementNames = null;

            self.menuItemTexts = null;
            self.abilityNames = null;
            self.itemNames = null;
        }
    }

    /**
     * 进入战斗场景
     */
    public final void startBattle() {
        // Runs before the bag reset and the stage change.
        exitBattle(true);
        bag.reset();

        // Set before bag.prepare is called.
        battleStage = 2; // 战斗场景状态
        bag.prepare(true);
        animOffset = 25;
    }

    /**
     * 保存游戏全部记录 将当前游戏状态保存到记录存储系统
     */
    public final void packState() {
        // The bag and both pet lists are saved before the grouped, catch and table records.
        bag.save();
        savePets(0);
        savePets(1);
        BattleScene self = this;
        int group = 0;
        int total = self.itemCounts[0] + self.itemCounts[1]
                + self.itemCounts[2];
        // The header reserves skillTable.length bytes, but only three counts are written and data
        // starts at index 3. The layout therefore holds only when skillTable has three groups.
        self.recordBuf = new byte[self.skillTable.length
                + (total << 1)];
        int written = 0;
        self.recordBuf[0] = self.itemCounts[0];
        self.recordBuf[1] = self.itemCounts[1];
        self.recordBuf[2] = self.itemCounts[2];
        for (; group < self.skillTable.length; group++) { // 遍历每组，写入每项的两个字节
            int item = 0;
            // Only the first itemCounts[group] entries of each group are stored. Any later slots
            // in skillTable are not saved.
            while (item < self.itemCounts[group]) {
                // Flattened layout: item k across all groups goes to bytes 3+2k and 4+2k. With
                // counts 2, 1, 0 the total is 3, the buffer is 3 + 6 = 9 bytes, and the last item
                // lands at bytes 7 and 8.
                self.recordBuf[(written << 1)
                        + 3] = self.skillTable[group][item][0];
                self.recordBuf[(written << 1)
                        + 4] = self.skillTable[group][item][1];
                item++;
                written++;
            }
        }
        self.accessRecord(4, self.recordBuf, 2);
        // Dropped right after the write so the temporary buffer can be reclaimed.
        self.recordBuf = null;
        accessRecord(6, catchCounts, 2);
        // Copied into slot 0 before record 10 is written, so that record carries the bag's current
        // value.
        game.tableData[0] = bag.recordValue;
        accessRecord(10, game.tableData, 2);
        // Runs only after every record above has been written.
        accessRecord(0, null, 4);

    }
}
