/*
 * Static helpers and shared state for a canvas-based game. Positions are kept as fixed-point
 * values with 14 fractional bits, and shifting right by 14 gives whole pixels. The helpers cover
 * overlap tests, rectangle queries that all write into the shared menuSlots buffer, sprite-sheet
 * index decoding, a table-driven sine, a fixed-point square root and angle, and camera and
 * selection state. They also manage inventory through the parallel inventoryIds and
 * inventoryCounts arrays, looked up through unitStats rows. initSinTable must run before sin, cos
 * or the project methods, and a returned rectangle must be read before the next rectangle call
 * overwrites it.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Painter2, Runnable {

    static int mapIndex;
    static Sprite2[] spriteSets;
    static Sprite2[] altSpriteSets;
    static int frameCounter;
    static int frameDelay = 50;

    public static boolean paused = false;

    private static int[] keyMasks = new int[] {
        524288,
        2,
        512,
        128,
        512 };

    static boolean comboActive = false;

    static byte[] sinData;
    static int counter;
    static short[] heights;

    static int[] mapIndexes;

    static int[][] currentMenu;

    static int[][] itemTable = new int[][] {
        { 0, 0, 0, 0, 340, 8, 1},
        { 0, 0, 0, 0, 340, 8, 1},
        { 0, 0, 0, 0, 216, 8, 0},
        { 0, 0, 0, 0, 216, 8, 1} };

    private static int[] cellIndex;
    private static InputStream resourceStream;
    private static Player player;

    /**
     * Has 19 slots, matching pageOffsets below; both start with every entry null.
     */
    static byte[][] frameData = new byte[19][];
    static short[][] pageOffsets = new short[19][];

    static int stepIndex;
    static byte fontIndex;
    static byte[] flags2 = new byte[10];
    static int pendingEvent;

    private static long[] longBuffer = new long[20];

    /**
     * Four-int scratch rectangle (left, top, right, bottom) that getSpriteRect, getRect,
     * getHitBox, getUnitRect and getLayerRect fill and return, so every caller receives the same
     * array.
     */
    static int[] menuSlots = new int[4];
    /**
     * Stays null until initSinTable fills it, so sin and cos throw before that call.
     */
    private static short[] sinTable = null;

    static int state;
    /**
     * Camera origin in 14-bit fixed point; isOnScreen shifts it down to pixels.
     */
    static int cameraX2;
    static int cameraY;
    static int scrollX;
    static int menuIndex;
    static Unit hero = null;
    static int offsetX;
    static int offsetY;
    static int dragStart;
    static int dragY;
    static int lastX;
    static int lastY;

    /**
     * Camera parameters filled by initCamera; index 6 is also cleared by resetState.
     */
    static int[] cameraPos = new int[7];
    /**
     * Starts at -1 so refreshSelection acts on its first call unless buildIndex is also -1.
     */
    static int lastBuild = -1;
    static short[][] unitStats;
    static int[][] dataGrid = null;
    static Sprite mapLayer = null;
    static int flag;
    private static Unit selectedUnit2 = null;
    static int cursorIndex;
    /**
     * Row per inventory, one byte item id per slot, with -1 meaning empty; inventoryCounts has the
     * same shape and holds the amounts.
     */
    static byte[][] inventoryIds = null;
    static byte[][] inventoryCounts = null;
    static byte[] itemFlags;
    private static boolean autoUse;
    /**
     * Indexed by item type (unitStats column 0); pickUpItem treats 0 as ready and stores -1 after
     * use.
     */
    static byte[] cooldowns;
    static boolean isPaused;
    static int activeSlot;

    static Unit[][][] entityCells;
    static Unit player2;
    static int currentLevel;
    static int[][] overlays;
    static int currentMapX;
    static int currentMapY;
    static int buildIndex;
    static int difficulty;
    static byte[] saveBuffer;
    static int pendingSlot;
    static int[] animTable;
    static boolean needsUpdate;


    /**
     * Point-in-rectangle test with inclusive edges: a point exactly on x2 or y2 counts as inside.
     */
    static boolean intersects(int x, int y, int x2, int y2, int px, int py) {
        if (py >= y && y2 >= py && px >= x && x2 >= px) {
            return true;
        }
        return false;
    }

    /**
     * Overlap test for two corner-form rectangles, inclusive, so boxes that only share an edge
     * still count.
     */
    static boolean intersects(int x, int y, int x2, int y2, int x3, int y3, int x4, int y4) {
        if (y4 >= y && y2 >= y3 && x4 >= x && x2 >= x3) {
            return true;
        }
        return false;
    }

    /**
     * Converts the sprite's corner bounds to origin plus width and height, and the camera to a 240
     * by 432 pixel view, before testing them against each other; a null sprite is never on screen.
     */
    static boolean isOnScreen(Sprite s) {
        if (s != null) {
            int[] box = s.getBounds();
            return rectsIntersect(box[0], box[1], box[2] - box[0], box[3] - box[1], cameraX2 >> 14, cameraY >> 14, 240, 432);
        }
        return false;
    }

    static void setPosition(Sprite s, int x, int y) {
        if (s != null) {
            s.posX = x << 14;
            s.posY = y << 14;
        }
    }

    /**
     * Returns the squared distance without a root, enough for comparisons; (0,0) to (3,4) gives
     * 25. Differences above about 46340 overflow int.
     */
    static int distanceSq(int x, int y, int x2, int y2) {
        int dx = x - x2;
        int dy = y - y2;
        return dx * dx + dy * dy;
    }

    /**
     * Works in whole pixels; a null on either side gives 0, the same as two units at one spot.
     */
    static int distanceBetween(Unit from, Unit to) {
        return (from != null && to != null) ? distanceSq(from.sprite.posX >> 14, from.sprite.posY >> 14, to.sprite.posX >> 14, to.sprite.posY >> 14) : 0;
    }

    /**
     * Jumps to the last frame of the current sequence and clears the loop count.
     */
    static void resetAnimation(Sprite s) {
        if (s != null && s.sheet != null) {
            s.frame = s.sheet.animAfCount[s.sequence] - 1;
            s.loops = 0;
        }
    }

    /**
     * Negative tick and sequence make getRect and getSpriteRect use the plain frame branch.
     */
    static void setAnimation(Sprite s, int frame) {
        s.tick = -1;
        s.sequence = -1;
        s.frame = frame;
    }

    /**
     * Always measures frame 0 of an animated sequence, unlike getRect, which measures the current
     * frame.
     */
    static int[] getSpriteRect(Sprite s) {
        if (s.sheet == null) {
            return null;
        }
        int x = s.posX;
        int y = s.posY;
        x = Sprite.toScreenX(x);
        y = Sprite.toScreenY(y);
        if (s.tick >= 0 && s.sequence >= 0) {
            s.sheet.getAnimFrameRect(menuSlots, s.sequence, 0, x, y, 0);
        } else if (s.frame >= 0) {
            s.sheet.computeFrameRect(menuSlots, s.frame, x, y, 0);
        }
        return menuSlots;
    }

    /**
     * Sprites with a sheet use getRect. Otherwise the box starts as a point at the sprite
     * position: kind -256 centres a data[0] by data[1] box there, so position (100, 50) with 20 by
     * 10 gives (90, 45, 110, 55), and kind 16 extends right and down by data[5] and data[6].
     */
    static int[] getHitBox(Unit unit) {
        if (unit == null || unit.sprite == null) {
            return null;
        }
        if (unit.sprite.sheet != null) {
            return getRect(unit.sprite);
        }
        int[] aiData = menuSlots;
        aiData[0] = aiData[2] = unit.sprite.posX >> 14;
        aiData[1] = aiData[3] = unit.sprite.posY >> 14;
        switch (unit.kind) {
            case -256:
                aiData[0] -= unit.data[0] >> 1;
                aiData[1] -= unit.data[1] >> 1;
                aiData[2] += unit.data[0] >> 1;
                aiData[3] += unit.data[1] >> 1;
                break;
            case 16:
                aiData[2] += unit.data[5];
                aiData[3] += unit.data[6];
                break;
            default:
                break;
        }
        return aiData;
    }

    /**
     * Like getHitBox but built on getSpriteRect, so animated sprites report frame 0, and without
     * the kind -256 case.
     */
    static int[] getUnitRect(Unit unit) {
        if (unit == null || unit.sprite == null) {
            return null;
        }
        int[] aiData = getSpriteRect(unit.sprite);
        if (aiData == null) {
            aiData = menuSlots;
            aiData[0] = aiData[2] = unit.sprite.posX >> 14;
            aiData[1] = aiData[3] = unit.sprite.posY >> 14;
            if (unit.kind == 16) {
                aiData[2] += unit.data[5];
                aiData[3] += unit.data[6];
            }
        }
        return aiData;
    }

    static int[] getRect(Sprite s) {
        if (s.sheet == null) {
            return null;
        }
        int x = Sprite.toScreenX(s.posX);
        int y = Sprite.toScreenY(s.posY);
        if (s.tick >= 0 && s.sequence >= 0) {
            s.sheet.getAnimFrameRect(menuSlots, s.sequence, s.frame, x, y, 0);
        } else if (s.frame >= 0) {
            s.sheet.computeFrameRect(menuSlots, s.frame, x, y, 0);
        }
        return menuSlots;
    }

    /**
     * Zeroes menuSlots first, so a null layer yields an all-zero rectangle.
     */
    static int[] getLayerRect(Sprite2 layer, int index) {
        int i;
        for (i = 0; i < 4; i++) {
            menuSlots[i] = 0;
        }
        if (layer != null) {
            layer.getFrameRect(menuSlots, index, 0, 0, 0);
        }
        return menuSlots;
    }

    /**
     * Drops the cached image and clears its bit in imageMask so hasTile no longer reports it.
     */
    static void clearTile(Sprite2 layer, int index) {
        if (layer.images != null && index < layer.images.length) {
            layer.images[index] = null;
            layer.imageMask &= ~(1 << index);
        }
    }

    static boolean hasTile(Sprite2 layer, int index) {
        boolean hasTile = false;
        if (layer != null && layer.images != null && index < layer.images.length) {
            // A tile counts if its image is loaded or its mask bit is set; shift binds tighter
            // than &, so the mask is tested against 1 << index.
            hasTile = layer.images[index] != null || (layer.imageMask & 1 << index) != 0;
        }
        return hasTile;
    }

    static int getTileIndex(Sprite2 layer, int x, int y) {
        return layer.fmoduleData[layer.frameFmStart[2]];
    }

    /**
     * Rebuilds a 10-bit frame index for the first frame of animation anim: the low 8 bits come
     * from aframeIndex and bits 6 and 7 of aframeFlags move up to bits 8 and 9. Index byte 5 with
     * flag 0x40 gives 261.
     */
    static int getCellFlags(Sprite s, int anim) {
        int flags = 0;
        if (s != null) {
            short cell = s.sheet.animAfStart[anim];
            flags = (s.sheet.aframeIndex[cell] & 0xff) | (s.sheet.aframeFlags[cell] & 0xc0) << 2;
        }
        return flags;
    }

    /**
     * Returns the low four flag bits of the animation's first frame.
     */
    static int getCellAttr(Sprite2 layer, int anim, int unused) {
        short cell = layer.animAfStart[anim];
        return layer.aframeFlags[cell] & 0xf;
    }

    /**
     * Marks every module used by frame cellIdx, building each 10-bit module index the same way as
     * getCellFlags. The start is read as unsigned 16 bits and the count as unsigned 8 bits. If out
     * is shorter than moduleCount, nothing is marked.
     */
    static void markTiles(boolean[] out, Sprite2 layer, int cellIdx) {
        if (layer == null || out.length < layer.moduleCount) {
            return;
        }
        int cel = layer.frameFmStart[cellIdx] & 0xffff;
        int cend = cel + (layer.frameFmCount[cellIdx] & 0xff);
        while (cel < cend) {
            int tile = (layer.fmoduleIndex[cel] & 0xff) | (layer.fmoduleFlags[cel] & 0xc0) << 2;
            out[tile] = true;
            cel++;
        }
    }

    /**
     * For each frame in animation cspIdx, delegates to markTiles, so out ends up flagging every
     * module the animation draws.
     */
    static void markCells(boolean[] out, Sprite2 layer, int cspIdx) {
        if (layer == null || out.length < layer.moduleCount) {
            return;
        }
        int csp = layer.animAfStart[cspIdx] & 0xffff;
        int cend = csp + (layer.animAfCount[cspIdx] & 0xff);
        while (csp < cend) {
            int cel = (layer.aframeIndex[csp] & 0xff) | (layer.aframeFlags[csp] & 0xc0) << 2;
            markTiles(out, layer, cel);
            csp++;
        }
    }

    // Returns the bits of value selected by mask, shifted down to bit 0.
    static int extractBits(int value, int mask) {
        int shift;
        // Finds the lowest set bit of mask; value 0xABCD with mask 0xF0 gives shift 4 and result
        // 0xC. A zero mask ends at shift 32, and the result is still 0.
        for (shift = 0; shift < 32; shift++) {
            if ((mask & 1 << shift) != 0) {
                break;
            }
        }
        return (value & mask) >> shift;
    }

    // Replaces the bits of value selected by mask with the given bits.
    static int insertBits(int value, int mask, int bits) {
        int shift;
        for (shift = 0; shift < 32; shift++) {
            if ((mask & 1 << shift) != 0) {
                break;
            }
        }
        // bits is shifted into place and trimmed to the mask: insertBits(0xABCD, 0xF0, 3) gives
        // 0xAB3D.
        return value & ~mask | bits << shift & mask;
    }

    static void initSinTable() {
        // Reads 181 shorts, two bytes each, covering 0 to 180.
        loadResourceFile("/m12");
        byte[] input = readResource(0);
        sinTable = new short[181];
        for (int i = 0; i < 181; i++) {
            sinTable[i] = readShort(input, i << 1);
        }
    }

    static int sin(int angle) {
        if ((angle %= 360) < 0) {
            angle += 360;
        }
        // Only 0 to 180 is stored, so angles past 180 read the mirrored entry negated: 270 reads
        // entry 90. initSinTable must run first.
        return (angle <= 180) ? sinTable[angle] : -sinTable[360 - angle];
    }

    static int cos(int angle) {
        return sin(90 - angle);
    }

    /**
     * Adds 100 times sin(angle) shifted right by 8; the second argument is ignored.
     */
    static int projectX(int x, int unused, int angle) {
        return x + (100 * sin(angle) >> 8);
    }

    /**
     * Same as projectX but with sin(90 - angle), the cosine.
     */
    static int projectY(int y, int unused, int angle) {
        return y + (100 * sin(90 - angle) >> 8);
    }

    // Fixed-point square root by Newton iteration.
    static int sqrt(int value, boolean scaled) {
        // Newton steps for r squared equal to v << 16, starting at (v + 65536) / 2. Unscaled, this
        // is a 16.16 root of a 16.16 input: 262144 (4.0) gives 131072 (2.0). Scaled, integer input
        // becomes a 14-bit fraction result: 4 gives 32768, which is 2 << 14.
        int v = scaled ? value << 16 : value;
        int r = v + 65536 >> 1;

        for (int i = 8; i != 0; --i) {
            r = (int) (r + (((long) v << 32) / r >> 16) >> 1);
        }
        if (scaled) {
            r >>= 2;
        }
        return r;
    }

    // Fixed-point angle of the direction from (x1, y1) to (x2, y2).
    static int computeAngle(int x1, int y1, int x2, int y2) {
        // dx is in pixels and dy is flipped so that up is positive. The result is in 14-bit
        // fixed-point degrees: 1474560 is 90 << 14 and 4423680 is 270 << 14.
        int dx = x2 - x1 >> 14;
        int dy = -(y2 - y1) >> 14;
        int angle;
        if (dx == 0) {
            angle = (dy >= 0) ? 1474560 : 4423680;
        } else {
            // The slope keeps 14 fractional bits because only dx was shifted. It is capped at -100
            // << 14 and 100 << 14 so the squaring below stays in range.
            int ratio = -(y2 - y1) / dx;
            if (ratio > 1638400) {
                ratio = 1638400;
            } else if (ratio < -1638400) {
                ratio = -1638400;
            }
            int scaled = ratio << 2;
            // Converts the slope to 16 fractional bits, then q = t / sqrt(1 + t*t), which stays
            // between -1 and 1 in 16.16.
            int q = (int) (((long) scaled << 32) / sqrt((int) (65536L + ((long) scaled * scaled >> 16)), false) >> 16);
            boolean neg = q < 0;
            int absQ = q;
            if (neg) {
                absQ = -q;
            }
            // Works on |q| so the polynomial and sqrt(1 - |q|) stay non-negative; the sign is
            // restored afterwards.
            int v = (int) (102943L - (sqrt(65536 - absQ, false)
                    * ((absQ * ((absQ * ((absQ * -1228L >> 16) + 4866L) >> 16) - 13900L) >> 16) + 102939L) >> 16));
            // Shifting by 2 drops to 14 fractional bits, and the multiply by 57 brings the value
            // into the units of the offsets below, where 2949120 is 180 << 14.
            angle = (neg ? -v : v) >> 2;
            angle *= 57;

            // Moves the value into 0 to 360 by quadrant. Left and down (-1, -1) gives 45, then
            // 225. Left and up gives -45, then 135. Right and down gives -45, then 315. Straight
            // left has ratio 0, so 0 becomes 180.
            if (angle >= 0) {
                if (dx < 0 || dy < 0) {
                    angle += 2949120;
                }
            } else if (dx < 0) {
                angle += 2949120;
            } else {
                angle += 5898240;
            }
        }
        return angle;
    }

    static void drawCross(Graphics g, int x, int y) {
        // Draws an 11-pixel plus sign centred on (x, y).
        g.drawLine(x - 5, y, x + 5, y);
        g.drawLine(x, y - 5, x, y + 5);
    }

    static void resetState() {
        state = 0;
        cameraX2 = cameraY = scrollX = menuIndex = 0;
        hero = null;
        offsetX = offsetY = dragStart = dragY = lastX = lastY = 0;
        cameraPos[6] = 0;
        // lastBuild is put back to -1 so the next refreshSelection reselects.
        lastBuild = -1;
    }

    static void setPhase(int nextState) {
        state = nextState;
    }

    static void selectUnit(Unit unit) {
        if (unit != null) {
            hero = unit;
            updateViewOffset();
            state = 1;
        }
    }

    /**
     * Saves the current camera into lastX and lastY and stores mode in dragY before recomputing
     * the offset; null leaves everything unchanged.
     */
    static void selectUnitWithMode(Unit unit, int mode) {
        if (unit != null) {
            hero = unit;
            dragY = mode;
            dragStart = 0;
            lastX = cameraX2;
            lastY = cameraY;
            updateViewOffset();
            state = 0;
        }
    }

    private static void updateViewOffset() {
        if (hero == null) {
            return;
        }

        if (hero.kind == 0 || hero.kind == 1 || hero.kind == 2) {
            int[] box = hero.sprite.getBounds();
            // For kinds 0 to 2, the offset runs from the sprite's bounds centre to its anchor, in
            // fixed point. Position 100 with bounds 80 to 110 gives 100 - 80 - 15 = 5, stored as 5
            // << 14; the whole difference is shifted because << binds looser than -.
            offsetX = (hero.sprite.posX >> 14) - box[0] - (box[2] - box[0] >> 1) << 14;
            offsetY = (hero.sprite.posY >> 14) - box[1] - (box[3] - box[1] >> 1) << 14;
        } else {
            offsetX = offsetY = 0;
        }
    }

    /**
     * The four arguments are not used, and both nextRandom results are discarded. Slots 4 and 5
     * get 16384 (1 << 14), and slots 2 and 3 get 2 * 16384 / 10 = 3276.
     */
    static void initCamera(int x, int y, int targetX, int targetY) {
        cameraPos[6] = 100;
        nextRandom();
        cameraPos[0] = 0 << 14;
        nextRandom();
        cameraPos[1] = 0 << 14;
        cameraPos[4] = 16384;
        cameraPos[5] = 16384;
        cameraPos[2] = (cameraPos[4] << 1) / 10;
        cameraPos[3] = (cameraPos[5] << 1) / 10;
    }

    static void refreshSelection() {
        // Runs once per change of buildIndex; with hero null the reselect does nothing, but
        // lastBuild is still updated.
        if (lastBuild != buildIndex) {
            selectUnitWithMode(hero, 1000);
            lastBuild = buildIndex;
        }
    }

    static void clearGameData() {
        unitStats = null;
        mapLayer = null;
        inventoryCounts = inventoryIds = null;
        itemFlags = null;
    }

    /**
     * Column 1 is remapped through map[index] only when it is non-negative; columns 11 and 12 are
     * always remapped through dataGrid, so dataGrid must be set before this call.
     */
    static void updateIndices(int[][][] map) {
        int index = Ui.lookupIndex(0, 0, 0);
        for (int i = 0; i < unitStats.length; i++) {
            short v;
            if ((v = unitStats[i][1]) >= 0) {
                unitStats[i][1] = (short) lookupSecond(map[index], v);
            }
            unitStats[i][11] = (short) lookupSecond(dataGrid, unitStats[i][11]);
            unitStats[i][12] = (short) lookupSecond(dataGrid, unitStats[i][12]);
        }
    }

    /**
     * Only kind 16 units have data 9 to 11 and 21 to 23 remapped; a null element throws
     * NullPointerException.
     */
    static void updateUnits(Unit[] data) {
        if (data == null) {
            return;
        }
        for (int i = 0; i < data.length; ++i) {
            switch (data[i].kind) {
                case 16:
                    data[i].data[9] = lookupSecond(dataGrid, data[i].data[9]);
                    data[i].data[10] = lookupSecond(dataGrid, data[i].data[10]);
                    data[i].data[11] = lookupSecond(dataGrid, data[i].data[11]);
                    data[i].data[21] = lookupSecond(dataGrid, data[i].data[21]);
                    data[i].data[22] = lookupSecond(dataGrid, data[i].data[22]);
                    data[i].data[23] = lookupSecond(dataGrid, data[i].data[23]);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Nulls each row before dropping the grid; calling it again throws, because dataGrid is then
     * null.
     */
    static void clearGrid() {
        int i = 0;
        while (i < dataGrid.length) {
            dataGrid[i] = null;
            i++;
        }
        dataGrid = null;
    }

    /**
     * Returns the first slot in row index holding id k, or -1 when the row does not exist or holds
     * no match; that -1 is what consume treats as nothing to take.
     */
    private static int findSlot(int index, int k) {
        if (index < inventoryIds.length) {
            for (int i = 0; i < inventoryIds[index].length; i++) {
                if (inventoryIds[index][i] == k) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Takes at most what the slot holds: count 3 with amount 5 takes 3. A slot that reaches zero
     * has its id set to -1, marking it empty.
     */
    static int consume(int index, int i, int amount) {
        if (i != -1) {
            int taken = amount;
            if (amount > inventoryCounts[index][i]) {
                taken = inventoryCounts[index][i];
            }
            inventoryCounts[index][i] -= taken;
            if (inventoryCounts[index][i] == 0) {
                inventoryIds[index][i] = -1;
            }
            return taken;
        }
        return 0;
    }

    static int findTowerSlot(int index, int x) {
        for (int i = 0; i < inventoryIds[index].length; ++i) {
            // Empty slots (-1) are skipped before they are used as a unitStats index.
            if (inventoryIds[index][i] != -1 && unitStats[inventoryIds[index][i]][0] == 7) {
                return i;
            }
        }
        return -1;
    }

    static void drawUnit(Graphics g, Unit unit) {
        int k = unit.data[0];
        // Paints only when column 2 of the unit's stats row is non-negative.
        if (unitStats[k][2] >= 0) {
            unit.sprite.paint(g);
        }
    }

    static boolean useItem(int id, boolean allowNewWeapon, boolean forceReset, int amount) {
        boolean ok = false;
        if (id != -1) {
            // An amount of -1 picks the default: 1 for most types, column 10 for types 4 and 6,
            // and for type 5 column 10 doubled at difficulty 0, so 3 becomes 6.
            if (amount == -1) {
                switch (unitStats[id][0]) {
                    default:
                        amount = 1;
                        break;
                    case 4:
                    case 6:
                        amount = unitStats[id][10];
                        break;
                    case 5:
                        amount = unitStats[id][10];
                        if (difficulty == 0) {
                            amount <<= 1;
                        }
                        break;
                }
            }
            // Type 11 is never added, and the item only counts as used when Board.addItem returns
            // a non-negative value.
            if (unitStats[id][0] != 11 && Board.addItem(currentLevel, id, amount, true) >= 0) {
                if (allowNewWeapon) {
                    switch (unitStats[id][0]) {
                        case 4:
                        case 6:
                            // Weapon handling for types 4 and 6 applies only while animTable[1] is
                            // -1: forceReset calls resetWeapon; otherwise nextWeaponIndex is
                            // called and, if it does not return -1, needsUpdate is set.
                            if (animTable[1] != -1) {
                                break;
                            }
                            if (forceReset) {
                                resetWeapon();
                                break;
                            }
                            if (nextWeaponIndex() == animTable[1]) {
                                break;
                            }
                            needsUpdate = true;
                            break;
                        default:
                            break;
                    }
                }

                // Column 16 accumulates every added amount; the compound assignment narrows the
                // sum back to short.
                unitStats[id][16] += amount;
                ok = true;
            }
        }
        return ok;
    }

    private static boolean pickUpItem(int id, int slot, int amount, Unit unit) {
        if (useItem(id, true, false, amount)) {
            if (unit != null) {
                unit.data[8] = 0;
                try {
                    // One case for the map cell at (1, 1) and object 117 clears data[0] of entity
                    // 8 in that cell; any exception from this lookup is ignored, so the pickup
                    // still succeeds.
                    if (currentMapY == 1 && currentMapX == 1 && unit.objectId == 117 && entityCells != null
                            && entityCells[1][1][8] != null && entityCells[1][1][8].data != null) {
                        entityCells[1][1][8].data[0] = 0;
                    }
                } catch (Exception ignored) {}
            }
            if (autoUse) {
                // The first pickup of a type with cooldown 0 runs the script in column 1, clears
                // that column and sets the cooldown to -1. Later pickups of that type run the
                // slot's script instead, if slot is non-negative.
                if (cooldowns[unitStats[id][0]] == 0) {
                    seekScript(unitStats[id][1]);
                    unitStats[id][1] = -1;
                    cooldowns[unitStats[id][0]] = -1;
                    pendingSlot = slot;
                } else if (slot >= 0) {
                    seekScript(slot);
                }
            }
            triggerEffect(8, 1);
            return true;
        }
        return false;
    }

    private static boolean isInRange(Unit unit, int itemId) {
        if (itemId != -1) {
            int rof = unitStats[itemId][15];
            int range = overlays[unit.data[4]][6];
            // True only when the value in column 15 lies between 0 and the overlay limit,
            // inclusive, in either direction. With a limit of 5, a value of 3 passes and 6 or -1
            // fail. With a limit of -4, -2 passes and 1 fails. A value of 0 always passes.
            if (rof < 0 || rof > range) {
                if (rof > 0 || rof < range) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Sets data[8] to 2, then runs a final selection on the unit's data[0].
     */
    static void setTarget(Unit unit) {
        selectedUnit2 = unit;
        unit.data[8] = 2;
        selectTarget(selectedUnit2.data[0], true);
    }

    static void drawSlot(Graphics g, int itemId, int slotX, int slotY, int w, int h, boolean showFrame, boolean selected,
            boolean showIcon, boolean showLabel, int flags) {
        // Frame 18 is used when the slot is selected and frame 16 otherwise; the frame's box
        // places the label relative to the slot.
        int frameIndex = 16;
        if (selected) {
            frameIndex = 18;
        }
        // The 22 by 23 highlight is drawn only for a selected slot that also shows its frame.
        if (showFrame && selected) {
            g.setColor(3100787);
            fillClippedRect(g, slotX, slotY, 22, 23);
            g.setColor(16777215);
            g.drawRect(slotX, slotY, 22, 23);
        }
        if (itemId != -1) {
            if (showFrame && showLabel) {
                byte[] rect = spriteSets[18].getFrameBox(frameIndex, 0);
                short label = unitStats[itemId][5];
                Ui.drawLabel(g, altSpriteSets, null, 13, label, 0, slotX + rect[0], slotY + rect[1], rect[2], rect[3], 0, 6);
            }
            if (showIcon) {
                int[] rect = getLayerRect(spriteSets[9], unitStats[itemId][4]);
                int iw = rect[2] - rect[0], ih = rect[3] - rect[1];

                if (findWeaponIndex(itemId) == 4) {
                    spriteSets[9].paintFrame(g, 53, 70, 345, 0);
                }

                // Centres the icon in the w by h slot: w 22 with icon width 16 puts it 3 pixels
                // in. Weapon index 4 first paints frame 53 at a fixed position. flags is not used.
                spriteSets[9].paintFrame(g, unitStats[itemId][4], slotX + (w - iw >> 1), slotY + (h - ih >> 1), 0);
            }
        }
    }

    /**
     * player2 must be set. selectedUnit2 may be null, in which case the command path is taken.
     */
    static void selectTarget(int index, boolean isFinal) {
        cursorIndex = index;
        // In range, a target with data[6] other than -1 opens a panel and sets flag to 0;
        // otherwise the command is applied and flag is set to 1. A final selection then moves to
        // state 3.
        if (isInRange(player2, index)) {
            if (selectedUnit2 != null && selectedUnit2.data[6] != -1) {
                Ui.openPanel(altSpriteSets, 0, selectedUnit2.data[5], selectedUnit2.data[6], null, spriteSets[6], player2.data[4]);
                flag = 0;
            } else {
                applyCommand(cursorIndex, 10);
                flag = 1;
            }
            if (isFinal) {
                setState(mapIndex, 3);
                return;
            }
        } else {
            // Out of range, the script stored in column 7 of the player's overlay row is run
            // instead.
            seekScript(overlays[player2.data[4]][7]);
        }
    }

}
