/*
 * Runs a game's main loop and its screens on a canvas. startThread launches run, and each frame
 * run advances music, ticks the active screen, repaints synchronously through refresh, handles the
 * key stored by keyPressed, then sleeps so a frame lasts at least 60 ms. screenState picks the
 * screen in both run and paint, and subState picks the page inside screen 40, with much of the
 * drawing and logic handed to the BattleScene in game. keyPending and pendingKey are written on
 * the key event thread and read on the loop thread. Settings live in record 1 of the "wsh" record
 * store, and hideNotify and showNotify switch between pause states.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class PetGameCanvas extends KeyMappedCanvas implements Runnable {
    /**
     * Set to 3 whenever a pending key is handled; it only appears in the error texts that paint
     * draws in screen 9999 and in its catch block.
     */
    private int phase;
    /**
     * Filled by run's catch block with "r" plus the exception text, and drawn by screen 9999.
     */
    String errorText = "";
    /**
     * Static and replaced on every paint and drawBackdrop call, so the value passed to the
     * constructor's BattleScene is whatever an earlier instance left, or null on first use.
     */
    private static TriangleRenderer screenContext;
    static Font textFont = Font.getFont(0, 0, 8);
    Image bgImage;
    /**
     * Used for the shutdown call on every exit path, for opening WAP pages, and for reading the
     * "Term" app property.
     */
    XConnection connection;
    private BattleScene game;
    public Image backBuffer;
    public Graphics backGraphics;
    public int screenState;
    private int subState;
    boolean exitRequested = false;
    /**
     * Written by keyPressed, keyReleased, hideNotify and stepVolume; while true, run reacts to
     * pendingKey once per frame.
     */
    public static boolean keyPending;
    public static int    pendingKey;
    /**
     * Frames left before isBusy reports free again; run lowers it by one each frame.
     */
    private byte keyCooldown = 0;
    /**
     * Next cooldown handed out by isBusy; it shrinks toward 1 while a key is held, and keyReleased
     * restores 6.
     */
    private byte keyRepeatDelay = 6;
    /**
     * Result of the last playTrack or release call; run only schedules queued tracks while it is
     * true.
     */
    private boolean musicActive = false;
    MusicPlayer music;
    boolean soundOn = false;
    /**
     * Raw bytes of the settings record; loadSettings reads them as a little-endian int and
     * saveSettings writes them back unchanged.
     */
    public byte[] settingsData;
    /**
     * Twelve-byte table built by initTableData and written through accessRecord with mode 2 after
     * a new game or on leaving the pause screen.
     */
    public byte[] tableData;
    public byte menuChoice = 0;
    /**
     * Sound level in steps of 30 (0, 30, 60, 90); 0 means sound off.
     */
    public byte volume = 30;
    /**
     * One-shot sleep in milliseconds for the next frame, replacing the usual 60 ms pacing and then
     * cleared to 0.
     */
    int sleepOverride;
    private long frameStartTime;
    private long frameDuration;
    /**
     * Frame counter for screen 50 that spreads pet loading over several frames so the loading text
     * can be shown between steps.
     */
    private int menuStep;
    Image titleImage;
    private Image[] npcImages;
    Graphics paintGraphics;
    private String popupText;
    private String[] aboutLines;
    /**
     * Screen to resume when 0 is pressed on pause screen 103; value 11 instead re-enters the menu.
     * showNotify also stores the battle screen id here.
     */
    int returnState;
    /**
     * Starts at -1, so the first intro paint draws nothing and only advances the counter to 0.
     */
    private int introFrame;
    private Image[] introImages;
    private Image[] recommendImages;
    /**
     * Number of recommendation images loaded; paint's title page indexes them with 0 and 1, so it
     * must stay at least 2.
     */
    private int recommendCount = 2;
    /**
     * 1 makes leaving the help page start a battle; any other value returns to the title menu.
     */
    private byte helpIndex;
    /**
     * Three pages of lines for the recommendation screen, built when the right soft key is pressed
     * on the title menu and dropped when leaving it.
     */
    private String[][] downloadPages;
    /**
     * Recommendation page shown, always wrapped into 0..2 by the key handler and by the timed page
     * turn in paint.
     */
    private int pageIndex = 0;
    /**
     * Both label and mode flag for the recommendation screen: while it equals "返回" the arrow keys
     * turn pages and the right soft key returns to the menu instead of quitting.
     */
    private String softKeyLabel;
    /**
     * Width of the timer bar on the recommendation screen; each paint adds 3 and a full bar turns
     * the page.
     */
    private int scrollX;
    /**
     * Cycles from -3 to 3; its absolute value halved picks the blinking recommendation image.
     */
    private int animFrame;

    /**
     * Only prepares fields and the scene; images, music and settings are loaded later from paint's
     * intro screen. paintGraphics is still null here because paint has not run, and paint replaces
     * game.graphics on every call.
     */
    public PetGameCanvas(XConnection connection) {
        frameStartTime = 0;
        frameDuration = 0;
        menuStep = 0;
        titleImage = null;
        npcImages = new Image[3];
        popupText = "";
        aboutLines = new String[] {"游戏名:", "宠物王国4-白金", "开发商:", "示例工作室", "发行商:", "示例发行商", "客服电话和Email:", "010-00000000", "support@publisher.example"};
        returnState = 0;
        introFrame = -1;
        introImages = null;
        pageIndex = 0;
        this.connection = connection;
        game = new BattleScene(this, paintGraphics, screenContext);
    }

    /**
     * Called once, when the intro finishes. Creates the music player with the current volume, a
     * 144x165 off-screen buffer, and reads the settings record; if the store has no records, the
     * four zero bytes stay and the stored int becomes 0.
     */
    private final void loadSettings() {
        music = new MusicPlayer(this);
        music.volume = volume;
        backBuffer = Image.createImage(144, 165);
        backGraphics = backBuffer.getGraphics();
        settingsData = new byte[4];
        RecordStore recordStore = null;
        try {
            // Opening with true creates the store if it does not exist yet.
            recordStore = RecordStore.openRecordStore("wsh", true);
            
            if (recordStore.getNumRecords() > 0) {
                // Record ids in a new store start at 1, matching what saveSettings writes.
                settingsData = recordStore.getRecord(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        // the first four bytes hold a little-endian int
        game.volume = ((settingsData[3] & 0xFF) << 24 | (settingsData[2] & 0xFF) << 16 | (settingsData[1] & 0xFF) << 8 | (settingsData[0] & 0xFF) << 0);

        // The same stored value seeds the score as well.
        game.score = game.volume;
    }

    /**
     * run holds the whole frame loop, so calling this twice would start two loops sharing the same
     * fields.
     */
    public final void startThread() {
        new Thread(this).start();
    }

    /**
     * Hands mode 4 to accessRecord and stops music; both are skipped if the scene or player has
     * not been created yet.
     */
    public final void pauseGame() {
        if (game != null) {
            game.accessRecord(0, null, 4);
        }
        if (music != null) {
            stopMusic();
        }
    }

    /**
     * Exits when exitRequested is set or when anything in a frame throws; either way the app is
     * destroyed after the loop.
     */
    public final void run() {
        try {
            while (!exitRequested) {
                frameStartTime = System.currentTimeMillis();
                // Plays a queued track (trackId above -1) only when sound is on and the last play
                // request succeeded; otherwise the queue is cleared.
                if (music != null && soundOn) {
                    MusicPlayer musicPlayer = music;
                    if (musicPlayer.trackId > -1) {
                        if (musicActive) {
                            // loopCount -1 means play forever, started once and then dequeued.
                            if (musicPlayer.loopCount == -1 && musicPlayer.player != null) {
                                musicPlayer.player.setLoopCount(-1);
                                musicPlayer.start();
                                musicPlayer.trackId = -1;
                            } else if (musicPlayer.loopCount > 0 && musicPlayer.player != null && musicPlayer.player.getState() != 400) {
                                musicPlayer.player.setLoopCount(1);
                                musicPlayer.start();
                                musicPlayer.loopCount--;
                            } else if (musicPlayer.loopCount == 0) {
                                musicPlayer.trackId = -1;
                            }
                        } else {
                            musicPlayer.trackId = -1;
                        }
                    }
                }
                // Per-frame logic for the current screen, run before the repaint so paint shows
                // the updated state.
                switch (screenState) {
                    // While no slot is active, loadProgress jumps to 20; otherwise it climbs by one
                    // per frame up to 20. battlePhase counts 0..100 and then wraps to 0.
                    case 20:
                        if (game.activeSlot == -1) {
                            game.loadProgress = 20;
                            refresh();
                        } else if (game.loadProgress < 20) {
                            game.loadProgress++;
                        }
                        if (++game.battlePhase > 100) {
                            game.battlePhase = 0;
                        }
                        // The battle starts once nothing is loading in loader mode 0 and the bar
                        // is full; the record access with mode 4 happens just before.
                        if (game.loaderMode == 0 && game.activeSlot == -1 && game.loadProgress == 20) {
                            game.accessRecord(0, null, 4);
                            game.startBattle();
                        }
                        break;
                    case 30:
                        game.updateBattle();
                        break;
                    case 40:
                        if (subState == 8 && BattleScene.screenId == -125) {
                            game.scoreMenu.tick();
                        }
                        break;
                    case 50:
                        // Trace: menuStep starts at 0, frame 1 loads pet set 0, frame 10 loads set
                        // 1, frame 20 enters the menu and resets to 0, which the increment below
                        // turns into 1 so a later visit skips the idle first frame.
                        switch (menuStep) {
                            case 1:
                                game.loadPets(0);
                                break;
                            case 10:
                                game.loadPets(1);
                                break;
                            case 20:
                                game.enterMenu();
                                menuStep = 0;
                                break;
                            default:
                                break;
                        }
                        menuStep++;
                        break;
                    default:
                        break;
                }

                // Repaints and waits for the paint to finish, so paint never runs concurrently
                // with the key handling below on this thread's own calls.
                refresh();
                // the pending key is handled on every frame until it is released
                if (keyPending) {
                    phase = 3;
                    keyHandled:
                    switch (screenState) {
                        // Sound prompt: -6 turns sound on and restores volume 30 if it was 0, -7
                        // turns it off; either choice moves to loading screen 50, any other key is
                        // ignored.
                        case 10:
                            if (pendingKey == -6 || pendingKey == -7) {
                                soundOn = (pendingKey == -6);
                                if (soundOn) {
                                    if (volume == 0) {
                                        volume = 30;
                                    }
                                    music.volume = volume;
                                } else {
                                    music.volume = volume = 0;
                                }
                                screenState = 50;
                            }
                            game.clearGameFlag();
                            break;
                        case 11:
                            // Pressing select here leaves this screen for the menu.
                            if (BattleScene.isSelectKey(pendingKey)) {
                                game.clearGameFlag();
                                game.enterMenu();
                            }
                            break;
                        case 30:
                            game.onKeyPressed(pendingKey);
                            break;
                        case 40:
                            // Title menu and its sub-pages; each case ends with break keyHandled,
                            // which skips the clearGameFlag call after the inner switch.
                            switch (subState) {
                                case 0:
                                    game.clearGameFlag();
                                    if (BattleScene.isSelectKey(pendingKey)) {
                                        // stateZ is the highlighted title menu item and selects
                                        // the action.
                                        switch (game.stateZ) {
                                            case 0:
                                                // Start or continue: loads data, empties the bag,
                                                // and shows the loading screen 20 with progress 0,
                                                // which run then fills until the battle starts.
                                                game.loadGameData();
                                                System.gc();
                                                game.bag.slotCount = 0;
                                                game.loadProgress = 0;
                                                screenState = 20;
                                                titleImage = null;
                                                refresh();
                                                new BattleMenu(game, 0);
                                                break;
                                            case 1:
                                                // Clearing records asks for confirmation on sub-page
                                                // 2 first.
                                                subState = 2;
                                                game.label = "清除之前的所有记录，是否继续？";
                                                break;
                                            case 2:
                                                // Each press raises volume by one step and restarts
                                                // the menu track at the new level.
                                                stepVolume(0);
                                                updateMusic(menuChoice, true);
                                                break;
                                            case 3:
                                                showHelp(0);
                                                break;
                                            case 4:
                                                // About page: reuses the paged view with aboutLines,
                                                // starting at page 6 like the help page.
                                                screenState = 40;
                                                subState = 5;
                                                helpIndex = 0;
                                                game.pageIndex = 6;
                                                break;
                                            case 5:
                                                // Both pet sets are loaded before the score menu
                                                // opens, and the menu is created only once and
                                                // reused afterwards.
                                                System.gc();
                                                game.loadPets(0);
                                                game.loadPets(1);
                                                if (game.scoreMenu == null) {
                                                    game.scoreMenu = new ScoreMenu(game);
                                                }
                                                System.out.println(new StringBuffer().append("gr.qq^^^^^^^^^^").append(game.scoreMenu).toString());
                                                game.scoreMenu.open();
                                                System.gc();
                                                subState = 8;
                                                break;
                                            case 6:
                                                subState = 9;
                                                break;
                                            case 7:
                                                // Exit asks for confirmation on screen 101.
                                                popupText = "更多精彩尽在续作宠物王国彩虹，是否退出本游戏？";
                                                screenState = 101;
                                                break;
                                            default:
                                                break;
                                        }
                                        break keyHandled;
                                    }
                                    // The right soft key opens the recommendation pages with the
                                    // "返回" label, so they can be left back to the menu.
                                    if (pendingKey == -7) {
                                        pageIndex = 0;
                                        softKeyLabel = "返回";
                                        downloadPages = (new String[][] {{"亲手打造您的妖兽", "亲手融炼您的武器", "修仙炼妖传", "闪亮登场!", "免费下载", "不含通信费"}, {"系列第三作来袭", "宠物王国金", "震撼登场!", "免费下载", "不含通信费"}, {"斩妖伏魔录2", "巅峰动作游戏!", "体验无尽爽快!", "免费下载", "不含通信费"}});
                                        subState = 10;
                                        break;
                                    }
                                    if (BattleScene.isDownKey(pendingKey)) {
                                        // stateZ wraps within the items array, so moving past the
                                        // last item returns to the first.
                                        game.stateZ = BattleScene.wrapIndex(game.stateZ, 0, game.items.length - 1, pendingKey);
                                    }
                                    break keyHandled;
                                case 2:
                                    // Confirmed clear: proceeds only when accessRecord with mode 5
                                    // returns null; it then resets the records with mode 3, writes
                                    // a fresh table with mode 2 and starts loading. A non-null
                                    // result shows the storage-full message and stays here.
                                    if (BattleScene.isSelectKey(pendingKey)) {
                                        game.loadGameData();
                                        if (game.accessRecord(0, null, 5) == null) {
                                            System.gc();
                                            game.bag.slotCount = 0;
                                            screenState = 20;
                                            game.loadProgress = 0;
                                            titleImage = null;
                                            refresh();
                                            game.accessRecord(0, null, 3);
                                            initTableData();
                                            game.accessRecord(10, tableData, 2);
                                            new BattleMenu(game, 0);
                                        } else {
                                            game.showMessage("存储空间不足！", 0);
                                        }
                                        game.actionNames = null;
                                    } else if (BattleScene.isBackKey(pendingKey)) {
                                        subState = 0;
                                        game.actionNames = null;
                                    }
                                    game.clearGameFlag();
                                    break keyHandled;
                                case 4:
                                    // Leaving help either starts battle 2 with menu item 1 shown
                                    // (helpIndex 1) or returns to the title menu with item 3
                                    // selected.
                                    if (pendingKey == -7) {
                                        game.actionNames = null;
                                        if (helpIndex == 1) {
                                            screenState = 30;
                                            game.setPhase(0);
                                            game.startBattle(2);
                                            game.stateZ = 1;
                                            game.stateA = 2;
                                            game.showMenu(game.stateZ);
                                        } else {
                                            resetToMenu();
                                            game.selected = 3;
                                            game.currentPage = 0;
                                        }
                                    } else if (BattleScene.isUpKey(pendingKey) || BattleScene.isDownKey(pendingKey)) {
                                        // Up and down move through the help pages, wrapping at
                                        // both ends.
                                        game.currentPage = BattleScene.wrapIndex(game.currentPage, 0, game.pageCount - 1, pendingKey);
                                    }
                                    game.clearGameFlag();
                                    break keyHandled;
                                case 5:
                                    if (pendingKey == -7) {
                                        // Leaving the about page returns to the title menu with
                                        // item 4 selected.
                                        resetToMenu();
                                        game.selected = 4;
                                        game.currentPage = 0;
                                    } else if (BattleScene.isUpKey(pendingKey) || BattleScene.isDownKey(pendingKey)) {
                                        game.currentPage = BattleScene.wrapIndex(game.currentPage, 0, game.pageCount - 1, pendingKey);
                                    }
                                    game.clearGameFlag();
                                    break keyHandled;
                                case 8:
                                    // Screen id -125 is the input mode of the score menu, where
                                    // keys go to handleInputKey untranslated; otherwise -7 backs
                                    // out to the title menu.
                                    if (BattleScene.screenId != -125) {
                                        if (pendingKey == -7) {
                                            screenState = 40;
                                            subState = 0;
                                            // the upload's way back leaves -127, which would keep
                                            // hideNotify from pausing the title menu
                                            BattleScene.screenId = 1;
                                        } else {
                                            game.scoreMenu.handleKey(pendingKey);
                                        }
                                    } else {
                                        game.scoreMenu.handleInputKey(pendingKey);
                                    }
                                    game.clearGameFlag();
                                    break keyHandled;
                                case 9:
                                    // -6 opens the game centre page and quits; -7 returns to the
                                    // title menu.
                                    if (pendingKey == -6) {
                                        connection.wap(0, null, "QQ游戏中心");
                                        exitRequested = true;
                                        connection.destroyApp(true);
                                    } else if (pendingKey == -7) {
                                        screenState = 40;
                                        subState = 0;
                                    }
                                    game.clearGameFlag();
                                    break keyHandled;
                                case 10:
                                    // Any key on this page restarts the timer bar, so the page
                                    // only turns by itself when no key is held.
                                    scrollX = 0;

                                    // keyPressed leaves the digits as typed on this page.
                                    if ((pendingKey == -3 || pendingKey == -1 || pendingKey == '4') && softKeyLabel.equals("返回")) {
                                        // Back keys wrap from page 0 to page 2, and forward keys
                                        // wrap from 2 to 0.
                                        if (pageIndex > 0) {
                                            pageIndex--;
                                        } else {
                                            pageIndex = 2;
                                        }
                                    } else if ((pendingKey == -4 || pendingKey == -2 || pendingKey == '6' || pendingKey == '8' || pendingKey == '7' || pendingKey == '9' || pendingKey == '*' || pendingKey == '#' || pendingKey == '0') && softKeyLabel.equals("返回")) {
                                        if (pageIndex < 2) {
                                            pageIndex++;
                                        } else {
                                            pageIndex = 0;
                                        }
                                    } else if (pendingKey == '1') {
                                        scrollX = 0;
                                        pageIndex = 0;
                                    } else if (pendingKey == '2') {
                                        scrollX = 0;
                                        pageIndex = 1;
                                    } else if (pendingKey == '3') {
                                        scrollX = 0;
                                        pageIndex = 2;
                                    } else if (pendingKey == -6 || pendingKey == '5' || pendingKey == -5) {
                                        String[] resIds = {"RES_ID_1", "RES_ID_2", "RES_ID_3"};
                                        String brand = "Motorola";
                                        String term = connection.getAppProperty("Term");
                                        String url = new StringBuffer()
                                                .append("http://download.example/g/s?cid=gamejx&aid=g_downApp&downType=bySeries&resId=")
                                                .append(resIds[pageIndex])
                                                .append("&chargeMethod=S&feeType=F&brand=").append(brand)
                                                .append("&series=").append(term).toString();
                                        connection.wap(2, url, "精彩推荐");
                                        exitRequested = true;
                                        connection.destroyApp(true);
                                    } else if (pendingKey == -7) {
                                        // With the "返回" label the pages are dropped and the menu
                                        // re-entered; with any other label this key quits.
                                        if (softKeyLabel.equals("返回")) {
                                            downloadPages = null;
                                            pageIndex = 0;
                                            game.enterMenu();
                                        } else {
                                            exitRequested = true;
                                            connection.destroyApp(true);
                                        }
                                    }
                                    // Plain break, unlike the other sub-pages, so clearGameFlag
                                    // below also runs for this page.
                                    break;
                                default:
                                    break keyHandled;
                            }
                            game.clearGameFlag();
                            break;
                        case 101:
                            // Select confirms quitting; -7 goes back to the title screen.
                            if (BattleScene.isSelectKey(pendingKey)) {
                                exitRequested = true;
                            } else if (pendingKey == -7) {
                                screenState = 40;
                            }
                            game.clearGameFlag();
                            break;
                        case 103:
                            // Only 0 leaves the pause screen, restarting the current track if
                            // sound is on.
                            if (pendingKey == '0') {
                                if (soundOn) {
                                    updateMusic(music.currentTrack, true);
                                }
                                // Returning to screen 11 goes through enterMenu and rewrites the
                                // table; any other screen is restored directly.
                                if (returnState == 11) {
                                    game.enterMenu();
                                    game.accessRecord(10, tableData, 2);
                                } else {
                                    screenState = returnState;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }

                // The cooldown counts down once per frame, whether or not a key is held. It stops at 0
                // even when keyReleased zeroes it on the key thread between the check and the
                // decrement: at -1, isBusy would drop the next key until that key is released.
                if (keyCooldown > 0) {
                    // Worked example: a cooldown of 3 reaches 0 after three frames and isBusy then
                    // lets the next key through.
                    keyCooldown = (byte) Math.max(keyCooldown - 1, 0);
                }
                // With a 25 ms frame the loop sleeps 35 ms, so frames take about 60 ms; slower
                // frames do not sleep.
                frameDuration = System.currentTimeMillis() - frameStartTime;
                if (sleepOverride > 0) {
                    Thread.sleep(sleepOverride);
                    sleepOverride = 0;
                } else if (frameDuration < 60) {
                    Thread.sleep(60 - frameDuration);
                }
            }
        } catch (Exception e3) {
            // Screen 9999 draws this text, prefixed with "r".
            errorText = new StringBuffer().append("r").append(e3.toString()).toString();
            e3.printStackTrace();
        }
        // Reached on both a requested exit and an exception.
        connection.destroyApp(true);
    }

    /**
     * Title artwork and the two alternating characters drawn by the title page; resetting
     * titleImage to null frees it while loading.
     */
    final void loadTitleImages() {
        titleImage = BattleScene.loadImage("fengmian");
        npcImages[0] = BattleScene.loadImage("data/npc2/12");
        npcImages[1] = BattleScene.loadImage("data/npc2/mk");
        npcImages[2] = BattleScene.loadImage("data/npc2/13");
    }

    /**
     * Returns to the title menu page and restarts music with track 2.
     */
    final void resetToMenu() {
        menuChoice = 2;
        updateMusic(menuChoice, true);
        screenState = 40;
        subState = 0;
    }

    /**
     * Draws the current screen at once instead of waiting for the event thread's next paint.
     */
    public final void refresh() {
        repaint();
        serviceRepaints();
    }

    /**
     * Paints only the 128x149 area; screenState and subState pick the same screens as in run.
     * Every exception is caught and shown as text together with phase and screenState.
     */
    protected final void paint(Graphics g) {
        paintGraphics = g;
        // Rebuilt from each call's Graphics, since a Graphics object is only meant to be used
        // during its paint call.
        screenContext = GraphicsFactory.create(g);
        g.setFont(textFont);
        if (game == null) {
            game = new BattleScene(this, g, screenContext);
        }
        game.graphics = g;
        g.setClip(0, 0, 128, 149);
        try {
            switch (screenState) {
                case 0:
                    // Intro images are loaded on the first intro paint and released when the intro
                    // ends.
                    if (introImages == null) {
                        introImages = new Image[2];
                        try {
                            introImages[0] = Image.createImage("/Tencent.png");
                            introImages[1] = Image.createImage("/01.png");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Timing by paint count: frames 0 to 14 show the first logo on orange, 15 to
                    // 31 the second on black, and frame 32 loads settings and images and moves to
                    // the sound prompt.
                    if (introFrame >= 0 && introFrame < 15) {
                        paintGraphics.setColor(255, 144, 0);
                        paintGraphics.fillRect(0, 0, 128, 149);
                        paintGraphics.drawImage(introImages[0], 64, 74, 3);
                    } else if (introFrame >= 15 && introFrame < 32) {
                        paintGraphics.setColor(0);
                        paintGraphics.fillRect(0, 0, 128, 149);
                        paintGraphics.drawImage(introImages[1], 64, 74, 3);
                    } else if (introFrame >= 32) {
                        introImages = null;
                        introFrame = 0;
                        loadRecommendImages();
                        screenState = 10;
                        popupText = "是否开始音乐?";
                        // loadSettings creates the music player, so music stays null until this
                        // point.
                        loadSettings();
                        game.graphics = paintGraphics;
                    }
                    introFrame++;
                    break;
                case 10:
                    game.fillColorRect(0, 0, 0, 128, 149);
                    g.setColor(16740908);
                    g.drawString("是否打开音乐", 64, 74, 17);
                    g.drawString("否", 124, 149, 40);
                    g.drawString("是", 4, 149, 36);
                    break;
                case 11:
                    g.drawImage(null, 0, 0, 20);
                    break;
                case 20:
                    game.drawLoadingBar(true, game.loadProgress, game.battlePhase);
                    break;
                case 30:
                    game.paint(g);
                    break;
                case 40:
                    switch (subState) {
                        case 0:
                            game.fillColorRect(1221631, 0, 0, 128, 149);
                            game.drawImageAt(titleImage, 64, 37, 3);
                            // Even menu items show one character, odd ones the other, each with
                            // its own x position.
                            if (game.stateZ == 0 || game.stateZ == 2 || game.stateZ == 4 || game.stateZ == 6) {
                                game.drawImageAt(npcImages[0], 54, 84, 3);
                            } else if (game.stateZ == 1 || game.stateZ == 3 || game.stateZ == 5 || game.stateZ == 7) {
                                game.drawImageAt(npcImages[1], 60, 84, 3);
                            }
                            game.drawImageAt(npcImages[2], 84, 89, 3);
                            // Only the sound item draws the volume icon.
                            if (game.stateZ == 2) {
                                game.drawSoundIcon(70, 115, volume, true);
                            }
                            game.drawColoredText(game.items[game.stateZ], 64, 130, 33, 7);
                            game.drawNavArrows(64, 121, 61, true, true);
                            // Sequence -3..3 halved by absolute value gives 1,1,0,0,0,1,1, so the
                            // two images blink in a seven-frame cycle.
                            if (++animFrame > 3) {
                                animFrame = -3;
                            }
                            g.drawImage(recommendImages[Math.abs(animFrame) / 2], 1, 148, 36);
                            game.drawSideArrows(true, false);
                            break;
                        case 2:
                            game.drawFrameBox(0, 92, 128, 38, 2);
                            game.drawWrapped(game.label, 64, 94, 8);
                            game.drawSideArrows(true, true);
                            break;
                        case 4:
                            game.drawFrameBox(0, 0, 128, 149, 1);
                            game.drawPagedItems(g, game.actionNames, game.pageIndex, 64, 10, 17);
                            game.drawSideArrows(false, true);
                            break;
                        case 5:
                            game.drawFrameBox(0, 0, 128, 149, 1);
                            g.setColor(16777215);
                            game.drawPagedItems(g, aboutLines, game.pageIndex, 64, 10, 17);
                            game.drawSideArrows(false, true);
                            break;
                        case 8:
                            // Matches the key handling: id -125 shows the upload input, other ids
                            // the score menu.
                            if (BattleScene.screenId == -125) {
                                game.scoreMenu.paintUpload(g);
                            } else {
                                game.scoreMenu.paintMenu(g);
                            }
                            break;
                        case 9:
                            g.setColor(0);
                            g.fillRect(0, 0, 128, 149);
                            g.setColor(16777215);
                            BattleScene.drawStringAt(g, "更多精彩尽在", 64, 74, 33);
                            BattleScene.drawStringAt(g, "QQ游戏中心", 64, 74, 17);
                            game.drawSideArrows(true, true);
                            break;
                        case 10:
                            g.setColor(0);
                            g.fillRect(0, 0, 128, 149);
                            g.setColor(16777215);
                            // One line per font height, starting at y = 10.
                            for (int i = 0; i < downloadPages[pageIndex].length; i++) {
                                BattleScene.drawStringAt(g, downloadPages[pageIndex][i], 64, 10 + i * textFont.getHeight(), 17);
                            }
                            if (softKeyLabel.equals("返回")) {
                                // The "n/3" counter only appears in the page-turning mode.
                                BattleScene.drawStringAt(g, new StringBuffer().append(String.valueOf(pageIndex + 1)).append("/").append(String.valueOf(3)).toString(), 64, 129, 20);
                            }
                            g.setColor(16777215);
                            g.drawRect(18, 122, 92, 7);
                            g.setColor(14614564);
                            // Fill grows 3 pixels per paint inside the 92-pixel frame.
                            g.fillRect(20, 125, scrollX, 3);
                            BattleScene.drawStringAt(g, softKeyLabel, 3, 148, 36);
                            BattleScene.drawStringAt(g, "下载", 125, 148, 40);
                            // the progress bar turns the page when it is full
                            scrollX += 3;
                            // After 30 paints the width reaches 90, exceeds 88, and the next page
                            // is shown, wrapping from 2 to 0.
                            if (scrollX > 88) {
                                scrollX = 0;
                                pageIndex++;
                                if (pageIndex > 2) {
                                    pageIndex = 0;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 50:
                    g.setColor(0);
                    g.fillRect(0, 0, 128, 149);
                    g.setColor(-1);
                    g.drawString("载入中...", 128, 149, 40);
                    break;
                case 60:
                    break;
                case 101:
                    game.drawDialog(popupText, 69, 0);
                    game.drawSideArrows(true, true);
                    break;
                case 103:
                    drawBackdrop();
                    game.drawFrameBox(-5, 104, 138, 45, 0);
                    game.drawWrapped("游戏暂停，按0键返回。", 64, 117, 8);
                    break;
                // Error screen showing screenState, phase, errorText and the screen id; errorText
                // is also drawn shifted left by 128 and 256 pixels so its later parts become
                // visible.
                case 9999:
                    g.setColor(16711680);
                    g.drawString(new StringBuffer().append(screenState).append(" ").append(phase).append(":").append(errorText).toString(), 0, 20, 20);
                    g.drawString(errorText, -128, 40, 20);
                    g.drawString(errorText, -256, 60, 20);
                    g.drawString(new StringBuffer().append("   ").append(BattleScene.screenId).toString(), 0, 80, 20);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            g.setClip(0, 0, 128, 149);
            g.setColor(0);
            e.printStackTrace();
            g.drawString(new StringBuffer().append(e.toString()).append(phase).append("game").append(screenState).toString(), 20, 20, 20);
            return;
        }
    }

    /**
     * Called when the canvas is hidden. Drops any held key so it does not repeat after returning,
     * and picks a pause state: the title menu and screen 11 go to pause screen 103, while a battle
     * outside screen ids -20, -21, -125 and -127 goes to 100 for showNotify to resume.
     */
    protected final void hideNotify() {
        game.accessRecord(0, null, 4);
        keyPending = false;
        keyCooldown = 0;
        if (screenState == 40 && BattleScene.screenId != -125 && BattleScene.screenId != -127) {
            returnState = 40;
            screenState = 103;
        } else if (screenState == 30 && BattleScene.screenId != -20 && BattleScene.screenId != -21 && BattleScene.screenId != -125 && BattleScene.screenId != -127) {
            screenState = 100;
        } else if (screenState == 11) {
            returnState = 11;
            screenState = 103;
        }

        if (soundOn) {
            stopMusic();
        }
    }

    /**
     * Resumes a battle paused in state 100 by switching to screen id 98, keeping the previous id
     * in returnState unless it was already 98; otherwise just restarts the current track.
     */
    protected final void showNotify() {
        if (screenState == 100) {
            screenState = 30;
            if (BattleScene.screenId != 98) {
                returnState = BattleScene.screenId;
            }
            BattleScene.screenId = 98;
        } else {
            if (music != null) {
                updateMusic(music.currentTrack, true);
            }
        }
    }

    /**
     * Only records the key; run handles it on the next frame, so a second press before then
     * overwrites the first.
     */
    protected final void keyPressed(int i) {
        int key;
        // In screen id -125 and on the recommendations (menu page 10) keys are only translated, so
        // digits arrive as typed.
        if (BattleScene.screenId != -125 && subState != 10) {
            // the digit keys 2, 4, 6 and 8 act as the arrow keys
            key = mapKeyCode(i, true);
            if (key == 50) {
                key = -1;
            } else if (key == 52) {
                key = -3;
            } else if (key == 54) {
                key = -4;
            } else if (key == 56) {
                key = -2;
            }
        } else {
            key = mapKeyCode(i, false);
        }
        keyPending = true;
        pendingKey = key;
    }

    final void stepVolume(int i) {
        // Cycles 30, 60, 90, 0, 30: reaching 120 wraps to 0, and 0 turns sound off and stops the
        // music.
        volume = (byte) (volume + 30);
        if (volume > 90) {
            volume = 0;
        }
        if (volume == 0) {
            soundOn = false;
            stopMusic();
        } else {
            soundOn = true;
        }
        music.volume = volume;
        // Clearing the pending key stops a held key from stepping the volume again on every frame.
        keyPending = false;
    }

    /**
     * Clears the pending key and resets the cooldown and repeat delay, so the next press is
     * handled at once and repeats start slow again.
     */
    protected final void keyReleased(int key) {
        keyPending = false;
        keyCooldown = 0;
        keyRepeatDelay = 6;
    }

    /**
     * Fills the screen and tiles it with 16-pixel cells, 10 across and 9 down, each holding a
     * diamond through (0,8), (8,0), (16,8) and (8,16). Each translate is undone right after so the
     * origin returns to 0,0.
     */
    public final void drawBackdrop() {
        screenContext = GraphicsFactory.create(paintGraphics);
        paintGraphics.setColor(9989129);
        paintGraphics.fillRect(0, 0, 128, 149);
        int[] xVals = {0, 8, 16, 8};
        int[] yVals = {8, 0, 8, 16};
        for (byte row = 0; row < 9; row = (byte) (row + 1)) {
            for (byte col = 0; col < 10; col = (byte) (col + 1)) {
                paintGraphics.translate(col << 4, row << 4);
                TriangleRenderer.drawQuad(xVals, yVals, -15104);
                paintGraphics.translate(col * -16, row * -16);
            }
        }
    }

    /**
     * Loads /tuijian/0.png and /tuijian/1.png for two images; one that fails to load stays null.
     */
    private void loadRecommendImages() {
        recommendImages = new Image[recommendCount];
        for (int i = 0; i < recommendImages.length; i = (i + 1)) {
            try {
                recommendImages[i] = Image.createImage(new StringBuffer().append("/tuijian/").append(i).append(".png").toString());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing when sound is off, the player is missing or the track is -1; musicActive keeps
     * whether playTrack succeeded, which run checks before playing queued tracks.
     */
    final void updateMusic(int i, boolean flag) {
        if (soundOn && music != null && i != -1) {
            musicActive = music.playTrack(i, music.sfxIds[i], flag);
        }
    }

    /**
     * musicActive takes the value release returns.
     */
    final void stopMusic() {
        if (music != null) {
            musicActive = music.release();
        }
    }

    final void showHelp(int i) {
        screenState = 40;
        subState = 4;
        helpIndex = (byte) i;
        game.pageIndex = 6;
        game.loadTextArray(game.loadText("data/help_d.t"), 100, 0);
    }

    /**
     * Returns false and arms the cooldown when it is 0, otherwise true. While a key is held the
     * delays shrink 6, 5, 4, 3, 2, 1, 1, so repeats speed up until keyReleased restores 6.
     */
    public final boolean isBusy() {
        if (keyCooldown == 0) {
            keyCooldown = keyRepeatDelay;
            if (keyRepeatDelay > 1) {
                keyRepeatDelay = (byte) (keyRepeatDelay - 1);
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Fresh twelve-byte table written through accessRecord when a new game starts.
     */
    public final void initTableData() {
        tableData = new byte[] {-1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0};
    }

    /**
     * Writes settingsData as record 1: the first save in an empty store adds it, and later saves
     * overwrite it.
     */
    public final void saveSettings() {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("wsh", true);

            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(settingsData, 0, settingsData.length);
            } else {
                recordStore.setRecord(1, settingsData, 0, settingsData.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }
}
