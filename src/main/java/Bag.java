import javax.microedition.lcdui.Graphics;

/**
 * 世界（大地图）: walking over the location's tiles, doors, wild encounters, the services on the
 * map, and the world's own save record (record 1).
 *
 * data/map/m<id>.d payload (after the u16 length), read in this order:
 *   A readByteArray   encounter data [element, baseLevel, spread, sp1, sp2, sp3], length 0 = none
 *                     (BattleScene.loadMap keeps this array in mapData)
 *   B readByteMatrix  tiles, row = y, column = x, 16x16 px each
 *   C readByteMatrix  objects, rows {type, x, y, p1, p2}; row index = event number (0..15)
 *   D readStringArray sign texts
 * Tiles: 0 floor (walkable), 1 wall, 2 water; every non-zero tile blocks.
 * Objects: 1 door (p1 target map, -1 = spawn point only; p2 target door = the p2-th door row of
 *            that map), used by stepping onto it
 *          6 item (p1 item id, p2 count), picked up once by stepping onto it
 *          2 sign (p1 text index in D) -> page 51, 3 healer, 4 shop (p1 kind, p2 sub),
 *          5 storage, 7 pet gift (p1 species, p2 level, once): these block and are used with
 *            fire (5 / OK) while facing them
 * Objects whose event flag is set are gone. A new game starts on map 0 at door 0.
 */
public final class Bag {
    static final int MAPS = 32, REC = 1;
    static final int[] DX = {0, 0, -1, 1}, DY = {-1, 1, 0, 0};     // up, down, left, right
    static final int[] TILE = {0x90c060, 0x707070, 0x3060d0, 0x000000};
    static final int[] OBJ = {0, 0x905020, 0xe0c080, 0xff80c0, 0x40c0ff, 0xa060ff, 0xffff00, 0xff8000};

    BattleScene scene;
    public byte selectedItem;                                      // the current map
    public byte[] triggers = new byte[8];                          // [5] = skateboard (debug)
    public int[] eventFlags;                                       // [2m+1] bit i = event i of map m done
    public byte[][][] mapEvents;                                   // object rows of each map seen so far
    public byte[][] cache, cacheB;                                 // tiles and objects of the current map
    public StringBuffer[] cacheC;                                  // its texts
    public byte recordValue;                                       // goes into tableData[0]: never -1
    public byte stepCounter;                                       // set to 15 by every battle start
    public byte repelState;                                        // 1 = repel active
    public byte nextScreen = -1, activeEvent = -1;                 // kept -1: the world runs no scripted events
    public boolean menuOpen;
    public byte page, subMode, selectedIndex = -1;         // page 51: selectedIndex = text shown
    public int slotCount, baseValue, itemImage;              // zeroed by callers, not read here
    public Object target;
    private int px, py, facing = 1, moving, grace, repelSteps;

    public Bag(BattleScene scene) {
        this.scene = scene;
    }

    // Loader mode 0: the world part of the save (record 1; byte 0 == -1 means a new game).
    public void loadUiAssets() {
        eventFlags = new int[MAPS * 2];
        mapEvents = new byte[MAPS][][];
        for (int m = 0; m < MAPS; m++) {
            mapEvents[m] = new byte[0][];
        }
        triggers = new byte[8];
        setMap(0);
        px = -1;
        facing = 1;
        byte[] d = scene.accessRecord(REC, null, 1);
        if (d != null && d[0] != -1) {
            setMap(d[1]);
            px = d[2];
            py = d[3];
            facing = d[4];
            System.arraycopy(d, 5, triggers, 0, 8);
            for (int m = 0; m < MAPS; m++) {
                eventFlags[2 * m + 1] = (d[13 + 2 * m] & 0xff) << 8 | d[14 + 2 * m] & 0xff;
            }
        }
    }

    // Record 1: [0, map, x, y, facing, triggers[8], 16-bit event flags per map].
    public void save() {
        byte[] d = new byte[13 + MAPS * 2];
        d[1] = selectedItem;
        d[2] = (byte) px;
        d[3] = (byte) py;
        d[4] = (byte) facing;
        System.arraycopy(triggers, 0, d, 5, 8);
        for (int m = 0; m < MAPS; m++) {
            d[13 + 2 * m] = (byte) (eventFlags[2 * m + 1] >> 8);
            d[14 + 2 * m] = (byte) eventFlags[2 * m + 1];
        }
        scene.accessRecord(REC, d, 2);
    }

    public void release() {
        cache = cacheB = null;
        cacheC = null;
    }

    public void reset() {
        stepCounter = 0;
        grace = 0;
        repelState = 0;
        moving = 0;
        selectedIndex = -1;
    }

    // Enters the loaded place (a new game: door 0 of map 0).
    public void prepare(boolean full) {
        warpTo(selectedItem, px < 0 ? 0 : -1);
    }

    // door -1 keeps the current position.
    public void warpTo(int map, int door) {
        setMap(map);
        scene.loadMap(map, true);
        readMap();
        if (door >= 0) {
            byte[] o = door(door) != null ? door(door) : door(0);
            px = o != null ? o[1] : 1;
            py = o != null ? o[2] : 1;
        }
        moving = 0;
        scene.animOffset = 25;
    }

    // Screen -10: the way back into the world (after battle, menu, shop, page...).
    public void updateMenu() {
        if (cache == null) {
            readMap();
        }
        if (stepCounter != 0) {
            grace = stepCounter;    // no encounter for 15 steps after a battle
            stepCounter = 0;
        }
        BattleScene.screenId = -20;
    }

    public void paintMenu(Graphics g) {
        paintList(g);
    }

    public void onKeyRelease(int key) {
        onKeyInput(key);
    }

    // Screen -20: walking, 4 px per frame.
    public void updateWorld() {
        if (moving > 0 && (moving -= 4) == 0) {
            arrive();
        }
    }

    public void paintList(Graphics g) {
        int ox = 56 - px * 16 + DX[facing] * moving, oy = 66 - py * 16 + DY[facing] * moving;
        scene.fillColorRect(0, 0, 0, 128, 149);
        for (int y = 0; y < cache.length; y++) {
            for (int x = 0; x < cache[y].length; x++) {
                scene.fillColorRect(TILE[cache[y][x] & 3], ox + x * 16, oy + y * 16, 16, 16);
            }
        }
        for (int i = 0; i < cacheB.length; i++) {
            if (!done(i)) {
                g.setColor(OBJ[cacheB[i][0] & 7]);
                g.fillArc(ox + cacheB[i][1] * 16 + 2, oy + cacheB[i][2] * 16 + 2, 12, 12, 0, 360);
            }
        }
        scene.fillColorRect(0xe03030, 58, 68, 12, 12);    // the player, with a dot where he faces
        scene.fillColorRect(0xffffff, 62 + DX[facing] * 4, 72 + DY[facing] * 4, 4, 4);
        scene.drawFloatingText();
    }

    public void onKeyInput(int key) {
        if (key == -6 || key == -7) {
            scene.startBattle(0);           // in-game menu 97
        } else if (key == 42) {
            scene.returnState = -10;        // '*': debug screen 22
            BattleScene.screenId = 22;
            scene.clearGameFlag();
        } else if (moving > 0) {
            return;
        } else if (key <= -1 && key >= -4) {
            facing = -1 - key;
            int x = px + DX[facing], y = py + DY[facing], i = objectAt(x, y);
            if (y >= 0 && y < cache.length && x >= 0 && x < cache[y].length && cache[y][x] == 0
                    && (i < 0 || cacheB[i][0] == 1 || cacheB[i][0] == 6)) {
                px = x;
                py = y;
                moving = 16;
            }
        } else if (key == -5 || key == 53) {
            int i = objectAt(px + DX[facing], py + DY[facing]);
            byte[] o = i < 0 ? null : cacheB[i];
            if (o == null) {
                return;
            } else if (o[0] == 2) {
                selectedIndex = o[3];
                BattleScene.screenId = 51;
            } else if (o[0] == 3) {
                scene.restoreParty(true);
            } else if (o[0] == 4) {
                scene.initShop(o[3], o[4]);
            } else if (o[0] == 5) {
                scene.openStorage(0);
            } else if (o[0] == 7 && scene.catchPet(o[3], o[4], -1, -1) == 1) {
                setEventFlag(selectedItem, i);
            }
        }
    }

    // Screen 51: the sign text; the scene adds "按0键结束" and closes it with '0'.
    public void drawPage(Graphics g, int top, boolean framed) {
        scene.fillColorRect(0, 0, 0, 128, 149);
        if (framed) {
            scene.drawFrameBox(2, 2, 124, 145, 1);
        }
        scene.drawColoredText(scene.getLocationName(selectedItem), 64, 8, 17, 5);
        if (selectedIndex >= 0 && selectedIndex < cacheC.length) {
            StringBuffer[] lines = scene.wrapText(cacheC[selectedIndex].toString(), 100);
            for (int i = 0; i < lines.length; i++) {
                scene.drawColoredText(lines[i].toString(), 64, top + i * 16, 17, 0);
            }
        }
    }

    // Context 4 (short of gold/medals): the caller has said so already. 5: party lost again.
    // 6: the score menu was left, back to the world.
    public void show(int what, boolean left, boolean right, int context) {
        if (context == 5) {
            BattleScene.screenId = 60;
        } else if (context == 6) {
            BattleScene.screenId = -11;
        }
    }

    // Repel items 14 (50 steps) and 15 (100 steps).
    public void applyEffect(int state, int item) {
        repelState = (byte) state;
        repelSteps = item == 14 ? 50 : 100;
    }

    public void setEventFlag(int map, int event) {
        if (map < MAPS && event >= 0 && event < 16) {
            eventFlags[2 * map + 1] |= 1 << event;
        }
    }

    public void clearEventFlag(int map, int event) {
        if (map < MAPS && event >= 0 && event < 16) {
            eventFlags[2 * map + 1] &= ~(1 << event);
        }
    }

    private void setMap(int map) {
        selectedItem = (byte) map;
    }

    private void readMap() {
        byte[] d = scene.loadResource("data/map/m" + selectedItem + ".d", -1);
        scene.pos = 0;
        scene.readByteArray(d);                 // A: read by loadMap into mapData
        cache = scene.readByteMatrix(d);
        mapEvents[selectedItem] = cacheB = scene.readByteMatrix(d);
        cacheC = scene.readStringArray(d);
    }

    private byte[] door(int n) {
        for (int i = 0; i < cacheB.length; i++) {
            if (cacheB[i][0] == 1 && n-- == 0) {
                return cacheB[i];
            }
        }
        return null;
    }

    private boolean done(int i) {
        return (eventFlags[2 * selectedItem + 1] & 1 << i) != 0;
    }

    private int objectAt(int x, int y) {
        for (int i = 0; i < cacheB.length; i++) {
            if (cacheB[i][1] == x && cacheB[i][2] == y && !done(i)) {
                return i;
            }
        }
        return -1;
    }

    // A step has ended on (px, py).
    private void arrive() {
        int i = objectAt(px, py);
        if (i >= 0 && cacheB[i][0] == 1 && cacheB[i][3] >= 0) {
            warpTo(cacheB[i][3], cacheB[i][4]);
            return;
        }
        if (i >= 0 && cacheB[i][0] == 6) {
            if (scene.gainItem(cacheB[i][3], cacheB[i][4]) == 1) {
                setEventFlag(selectedItem, i);
            }
            return;
        }
        if (repelState == 1 && --repelSteps <= 0) {
            repelState = 0;
        }
        if (grace > 0) {
            grace--;
        } else if (scene.mapData.length >= 4 && scene.noEncounter == 0 && repelState != 1 && alive()
                && BattleScene.randomInt(10) == 0) {
            scene.setBattleType(4);
            scene.startEncounter();
        }
    }

    private boolean alive() {
        for (int i = 0; i < scene.activeCount; i++) {
            if (scene.party[i].shortStats[0] > 0) {
                return true;
            }
        }
        return false;
    }
}
