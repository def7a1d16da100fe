/*
 * Holds the game's shared static state and the helpers other code calls directly: an off-screen
 * back buffer and map redraw, a 200-entry actor list filled in order, per-slot level tables
 * grouped by the sizes in sinData, menu rows turned into SoftMenu items with music and vibration
 * toggles, a resource pack read forward through one stream, and records kept in the record store
 * named "a". The slot tables are parallel arrays indexed by slot below counter, and a slot's group
 * is found by summing the group sizes before it. Menu rows in menuItems hold item codes in their
 * middle cells, and their last two cells pick the soft keys. Resources must be requested in
 * ascending index order after openResourcePack, because the stream is only ever skipped forward.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Painter2,
        Runnable {
    static boolean active = false;
    static Graphics screenGraphics;
    /**
     * Current screen state; state 6 is the one in which isReadyForInput can return true and
     * drawSoftKeys draws the touch button.
     */
    static int state2;
    /**
     * When set, drawLoadingBar first copies the back buffer to the screen and then clears the
     * flag; each option toggle sets it so the menu gets one full redraw.
     */
    static boolean loaded;
    static boolean suspended = false;
    static Sprite2[] sprites;
    static Sprite2[] fonts;
    static Sprite[] widgets;
    static int frameCount;
    static int frameDelay = 50;
    static boolean firstEntry = true;
    static boolean debugOn = false;
    static long elapsedTime;
    static int renderSubState;
    static boolean comboActive = false;
    private static int comboIndex;
    static Image backBuffer;
    static Graphics backGraphics;
    static byte[] rawData;
    static int itemCount;
    static short[] itemIds;
    static byte[] sinData;
    private static int currentMap;
    /**
     * Read by index through getCachedSprite, which does no range check, so an index outside 0 to
     * 39 throws.
     */
    private static Sprite2[] spriteCache = new Sprite2[40];
    static int mode;
    /**
     * Entries 0 to mode-1 are filled by addUnit in order; mode is both the count and the next free
     * index.
     */
    static Unit[] actors = new Unit[200];
    /**
     * Number of level slots; it bounds the slot loops and the indexes resetSlot accepts.
     */
    static int counter;
    static short[] heights;
    static boolean[] flags;
    static short[] packedShorts;
    static int[] intTable;
    static byte[] byteTable;
    /**
     * Per-slot bit word: bit value 2 is passed to Board.setSlotLocked, 4 is set by suspendSlot and
     * cleared by resumeSlot, 8 lets a slot with bit 4 keep its group in refreshSlots, and the
     * upper 16 bits hold the frame saved by suspendSlot.
     */
    static int[] mapIndexes;
    /**
     * Per slot, the index into actors of the slot's unit, or -1 when there is none.
     */
    static int[] pageMap;
    /**
     * resetSlot stores -1 here, and isGroupDone ignores slots holding -1.
     */
    static int[] pathBuffer;
    static int[] distances;
    static int[] columnOffsets;
    static int lastSelection;
    static int lastHighlight;
    static int cursor;
    private static int menuStartY;
    private static int menuScale;
    private static boolean allowInput = true;
    static int[][] currentMenu;
    static int actionCode;
    /**
     * Row of menuItems for the open menu; the selection and toggle helpers read and write that
     * row.
     */
    static int menuId;
    /**
     * Cell index within the menu row rather than item index, so item 0 is cell 2.
     */
    static int cursorPos;
    static int layoutIndex;
    static int gameState;
    static boolean dialogOpen = false;
    static int clipTop = -240;
    /**
     * Start offsets of the pack entries from the header; entry i runs from offset i to offset i+1,
     * so the last offset only closes the entry before it.
     */
    private static int[] resourceOffsets;
    private static int resourceCount;
    /**
     * Index of the entry the stream currently sits at; readResource skips forward from its start
     * and refuses lower indexes.
     */
    private static int resourceCursor;
    private static InputStream resourceStream;
    static boolean musicOn = true;
    private static boolean vibrateOn = true;
    private static byte[][] compressedLevels;
    private static int currentSoundId;
    static byte[][] frameData = new byte[19][];
    static int counterV;
    static int cacheRow;
    static int lastKey2;
    static int cameraX;
    static int lastDrawX;
    static int lastDrawY;
    static int cameraX2;
    static int cameraY;
    static int[] bounds = new int[4];
    static int fadeTimer;
    /**
     * Read as x, y, width and height for the red part of the fallback bar, right after
     * Board.layoutBar runs.
     */
    static int[] barRect;
    static Unit player2;
    static short[][] mapTiles;
    static int pageHeight;
    static int[][][] levelData;
    static byte[] mapIndexBytes;
    static int pendingMusicId;
    /**
     * Bit 1 is flipped by toggleFirstSaveFlag and bit 2 by toggleSecondSaveFlag.
     */
    static byte saveFlags;
    private static boolean fireHeld;

    /**
     * Resets the clip to the whole buffer and sets the last draw position to -1 before repainting
     * the map from the camera, then advances the timers.
     */
    static void redrawBackground() {
        setClipToBackground();
        lastDrawX = -1;
        lastDrawY = -1;
        // Shifting right by 14 drops the low 14 bits of each camera coordinate, so a camera value
        // of 49152 (3 << 14) draws from 3.
        drawScrolled(mapTiles, sprites[5], cameraX2 >> 14, cameraY >> 14, 0,
                0);
        advanceTimers();
    }

    /**
     * True only in state 6 with no busy units and no fade running.
     */
    static boolean isReadyForInput() {
        if ((state2 == 6) && (Unit.busyCount == 0) && (fadeTimer == 0))
            return true;
        return false;
    }

    static void enterFinalState() {
        setState(18, 0);
        rebuildTimeBudget(true);
        clearBackbuffer(0);
        playMusic(3, -1);
    }

    /**
     * Only bit 0x80 of the key mask counts, and only while comboActive; it sets player2's
     * parameter 7 to 200.
     */
    static void handleComboKey(int i) {
        if ((comboActive) && ((i & 0x80) != 0))
            player2.params[7] = 200;
    }

    static void clearBackbuffer(int i) {
        backGraphics.setColor(0);
        backGraphics.fillRect(0, 0, backBuffer.getWidth(), backBuffer
                .getHeight());
    }

    static void drawBackbuffer(Graphics graphics) {
        graphics.drawImage(backBuffer, 0, 0, 0);
    }

    static void setClipToBackground() {
        backGraphics.setClip(0, 0, backBuffer.getWidth(), backBuffer
                .getHeight());
    }

    static Sprite2 getCachedSprite(int i) {
        return spriteCache[i];
    }

    /**
     * A null array is ignored; each element goes through addUnit, which drops nulls and anything
     * past the 200th unit.
     */
    static void addUnits(Unit[] lds) {
        if (lds != null) {
            for (int i = 0; i < lds.length; i++)
                addUnit(lds[i]);
        }
    }

    /**
     * A null unit, or any unit arriving once all 200 entries are used, is dropped without notice.
     */
    static void addUnit(Unit ld) {
        if ((ld != null) && (mode < actors.length))
            actors[mode++] = ld;
    }

    /**
     * Linear search over the filled entries; returns the first unit whose id matches, or -1.
     */
    static int findUnitIndex(int id) {
        for (int i = 0; i < mode; i++) {
            if ((actors[i] != null) && (((actors[i]).id == id)))
                return i;
        }
        return -1;
    }

    /**
     * Only entries below mode need clearing because addUnit never fills past it.
     */
    static void clearUnits() {
        for (int i = 0; i < mode; i++)
            actors[i] = null;
        mode = 0;
    }

    /**
     * Drops the unit list and the per-level tables; the slot and group methods index these tables,
     * so they must be rebuilt before those methods run again.
     */
    static void releaseLevel() {
        clearUnits();
        currentMap = 0;
        rawData = null;
        heights = null;
        flags = null;
        packedShorts = null;
        intTable = null;
        byteTable = null;
        mapIndexes = null;
        pageMap = null;
        pathBuffer = null;
        distances = null;
        columnOffsets = null;
        itemIds = null;
        sinData = null;
    }

    /**
     * Indexes outside 0 to counter-1, including -1, are ignored; mapIndexes and pageMap are left
     * as they are.
     */
    static void resetSlot(int i) {
        if (i < counter && i > -1) {
            flags[i] = false;
            distances[i] = 0;
            columnOffsets[i] = 0;
            pathBuffer[i] = -1;
            intTable[i] = 0;
        }
    }

    static void resetAllSlots() {
        for (int i = 0; i < counter; i++)
            resetSlot(i);
    }

    static int findItemIndex(int id) {
        for (int i = 0; i < itemCount; i++) {
            if ((itemIds[i]) == id)
                return i;
        }
        return -1;
    }

    // first slot of group i: sum of the sizes of the groups before it
    private static int groupStart(int i) {
        // Returns -1 for a group outside 0 to itemCount-1. Sizes {3,2,4} give start 5 for group 2.
        if (i < itemCount && i > -1) {
            int start = 0;
            for (int group = 0; group < i; group++)
                start += sinData[group];
            return start;
        }
        return -1;
    }

    /**
     * For each slot of the group, bit value 2 of mapIndexes becomes the slot's locked state and
     * the slot is tagged with group i; returns false for -1 or an out-of-range group.
     */
    static boolean activateGroup(int i) {
        if (i != -1) {
            int start = groupStart(i);
            if (start != -1) {
                for (int j = 0; j < sinData[i]; j++) {
                    Board.setSlotLocked(start + j, (mapIndexes[start + j] & 2) != 0);
                    Board.setSlotGroup(start + j, i);
                }
                return true;
            }
        }
        return false;
    }

    static void resetGroup(int i) {
        if (i != -1) {
            int start = groupStart(i);
            if (start != -1) {
                for (int j = 0; j < sinData[i]; j++)
                    resetSlot(start + j);
            }
        }
    }

    static void suspendSlot(int i) {
        Unit ld;
        if (i > -1) {
            mapIndexes[i] |= 4;
            // The -1 test runs first, so actors is indexed only for a slot that has a unit; bit 4
            // is set either way, but only units of type 1 or 2 have their frame saved and get
            // frozen.
            if (pageMap[i] != -1
                    && ((ld = actors[pageMap[i]]).type == 1 || ld.type == 2)) {
                // keep the unit's current frame in the upper 16 bits
                mapIndexes[i] = replaceBits(mapIndexes[i], -65536,
                        ld.animation.frame);
                Unit.freeze(ld);
            }
        }
    }

    /**
     * Acts only on slots with bit 4 set, so resuming a slot that was never suspended does nothing.
     * The mask 0xfffffffb clears bit 4 alone, and units of type 1 or 2 get back the frame kept in
     * the upper 16 bits.
     */
    static void resumeSlot(int i) {
        if ((i > -1) && ((mapIndexes[i] & 0x4) != 0)) {
            mapIndexes[i] &= 0xfffffffb;
            if ((pageMap[i] != -1
                    && (((actors[pageMap[i]]).type == 1) || ((actors[pageMap[i]]).type == 2))))
                (actors[pageMap[i]]).animation.setFrame(extractBits(
                        mapIndexes[i], -65536));
        }
    }

    static void resumeGroup(int i) {
        if (i != -1) {
            int start = groupStart(i);
            if (start != -1) {
                for (int j = 0; j < sinData[i]; j++)
                    resumeSlot(start + j);
            }
        }
    }

    /**
     * A group is done when no slot is flagged with a pathBuffer entry other than -1 while having
     * neither bit 2 nor bit 4. A flagged slot with pathBuffer 3 and mapIndexes 0 makes it false;
     * the same slot with mapIndexes 4 is skipped. An index of -1 or out of range returns true.
     */
    static boolean isGroupDone(int i) {
        if (i != -1) {
            int start = groupStart(i);
            if (start != -1) {
                for (int j = 0; j < sinData[i]; j++) {
                    if ((flags[start + j])
                            && (pathBuffer[start + j] != -1)) {
                        if (((mapIndexes[start + j]) & 2) != 0)
                            continue;
                        if (((mapIndexes[start + j]) & 4) != 0)
                            continue;
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * A slot stays in the current group while its index is below the running sum of sizes. Sizes {3,2} put
     * slots 0-2 in group 0 and slots 3-4 in group 1.
     */
    static void refreshSlots() {
        int group = 0;
        // An empty size table leaves every slot's group as it was.
        if (sinData.length > 0) {
            int groupEnd = sinData[0];
            for (int slot = 0; slot < counter; slot++) {
                if (slot >= groupEnd) {
                    group++;
                    groupEnd += sinData[group];
                }
                // A flagged slot gets its group unless it has bit 4 without bit 8.
                if ((flags[slot])
                        && ((((mapIndexes[slot]) & 4) == 0) || ((((mapIndexes[slot]) & 8) != 0))))
                    Board.setSlotGroup(slot, group);
            }
        }
    }

    static void setUnitFrame(Unit ld, int i) {
        if (ld != null) {
            if (ld.type == 0) {
                ld.animation.setFrame(i);
                return;
            }
            ld.animation.setFrame(i);
        }
    }

    /**
     * Only units of type 1 or 2 keep the value, in params[22]; other types ignore it.
     */
    static void setUnitState(Unit ld, int i) {
        if ((ld.type == 1) || (ld.type == 2))
            (ld).params[22] = i;
    }

    /**
     * Passes the full 0 to 100 range, so the bar position is just the cursor out of the menu's
     * step count.
     */
    static void openMenu(int i, boolean bool) {
        openMenuWithRange(menuLayouts[i], bool, 0, 100);
    }

    static void openMenu(int[][] is, boolean bool) {
        openMenuWithRange(is, bool, 0, 100);
    }

    static void openMenuWithRange(int[][] menu, boolean show, int start, int end) {
        allowInput = true;
        currentMenu = menu;
        cursor = 0;
        lastSelection = -1;
        lastHighlight = -1;
        // Steps are entries minus one, at least 1. Example: 5 entries, start 20, end 60 give steps
        // 4, menuScale 400 / 60 = 6 and menuStartY 20 * 6 / 100 = 1, so cursor 4 shows 5 of 6 on
        // the bar.
        int steps = (currentMenu.length > 1 ? currentMenu.length - 1 : 1);
        if (end - start < 100) {
            menuScale = 100 * steps / (100 - (end - start));
            menuStartY = start * menuScale / 100;
        } else {
            menuScale = steps;
            menuStartY = 0;
        }
        // Without show, the menu is set up but the state is left unchanged.
        if (show)
            setState(2, 0);
    }

    /**
     * The bar shows menuStartY plus cursor out of menuScale, or full when bool is true. Without
     * sprites[8] it paints a white strip at y 378, the red part from barRect and a black band from
     * 383 down to 432; otherwise frame 1 of the sprite is drawn so that its bottom sits at y 432.
     */
    static void drawLoadingBar(Graphics graphics, boolean bool) {
        if (loaded) {
            drawBackbuffer(graphics);
            loaded = false;
        }
        if (allowInput) {
            int i = menuStartY + cursor;
            if (bool)
                i = menuScale;
            if ((sprites[8] == null)) {
                Board.layoutBar(menuScale, i, 0, 378, 240, 5, 0, 0, 0);
                graphics.setColor(16777215);
                graphics.fillRect(0, 378, 240, 5);
                graphics.setColor(16711680);
                graphics.fillRect(barRect[0], barRect[1], barRect[2],
                        barRect[3]);
                graphics.setColor(0);
                graphics.fillRect(0, 383, 240, 49);
                return;
            }
            int[] box = getFrameBounds(sprites[8],
                    0);
            int height = box[3] - box[1];
            drawProgressSprite(graphics, sprites[8], 1, 0, 0, 0,
                    menuScale, i, 0, 432 - height, 240, height, 0,
                    0, 0);
        }
    }

    /**
     * True only for an index below frameCount whose flags have bit 2 and whose frameData entry
     * exists; the null check on frameData comes before it is indexed.
     */
    static boolean hasFrame(Sprite2 li, int i) {
        if ((i < li.frameCount) && ((li.frameFlags[i] & 2) != 0) && (li.frameData != null)
                && (li.frameData[i] != null))
            return true;
        return false;
    }

    /**
     * Outside game state 2, menus 2 to 5 and 10 put the cursor on cell 3, which is item 1 in
     * setCursorPos terms.
     */
    static void adjustCursor() {
        if (gameState != 2) {
            switch (menuId) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 10:
                cursorPos = 1 + 2;
                break;
            default:
                break;
            }
        }
    }

    /**
     * Menus 0, 7 and 9 come from buildMenuItems, 2 to 5 and 10 get a fixed four-entry pause layout
     * in style 1, and 6 is the options menu; any other id disables the soft menu, though the
     * title, list area and animation are still set.
     */
    static void setupSoftMenu(int i) {
        SoftMenu.setDisabled(false);
        SoftMenu.setBounds(2, 215, 407, 50, 50);
        switch (i) {
        case 0:
        case 7:
        case 9: {
            Object[] objects = buildMenuItems(i);
            // A -1 in cell 1 shows an empty string instead of a number.
            if (menuItems[i][1] != -1)
                objects[1] = (boxInt(menuItems[i][1]));
            else
                objects[1] = "";
            SoftMenu.setItems(i, objects);
            // Entries from index 2 map to list items from 0, so a null entry j hides item j-2.
            for (int j = 2; j < objects.length; j++) {
                System.out.println(j
                        + " xxxxxxxxxxxxxxxxx-> " + objects[j]);
                if ((objects[j] == null))
                    SoftMenu.setItemHidden(j - 2, true);
            }
            break;
        }
        case 2:
        case 3:
        case 4:
        case 5:
        case 10:
            SoftMenu.setItems
                    (i,
                            new Object[] { Menu2.pauseHeader,
                                    (boxInt(menuItems[i][1])),
                                    (boxInt(24)),
                                    boxInt(25) });
            SoftMenu.setStyle(1);
            break;
        case 6: {
            Object[] objects = buildMenuItems(6);
            System.out.println(new StringBuffer().append("MENU LENGTH ")
                    .append(objects.length).toString());
            System.out.println(new StringBuffer().append(
                    "GameMenu.m_isInGameMenu ").append(dialogOpen).toString());
            // Inside the in-game dialog the options header is swapped for the pause header.
            if (dialogOpen)
                objects[0] = (Menu2.pauseHeader);
            SoftMenu.setItems(i, objects);
            for (int j = 2; j < objects.length; j++) {
                if ((objects[j] == null))
                    SoftMenu.setItemHidden(j - 2, true);
                // Item 0 shows the music setting and item 1 the vibration setting, with state 0
                // for on and 1 for off.
                if (musicOn)
                    SoftMenu.setItemState(0, 0);
                else
                    SoftMenu.setItemState(0, 1);
                if (vibrateOn)
                    SoftMenu.setItemState(1, 0);
                else
                    SoftMenu.setItemState(1, 1);
            }
            break;
        }
        default:
            SoftMenu.setDisabled(true);
            break;
        }
        // Menus 2 and 7 place the title at y 108, all others at y 15; menu 7's list area also
        // starts lower, at 256 instead of 216.
        if (i == 2)
            SoftMenu.setTitlePosition(120, 108);
        else if (i == 7)
            SoftMenu.setTitlePosition(120, 108);
        else
            SoftMenu.setTitlePosition(120, 15);
        if (i == 7)
            SoftMenu.setListArea(120, 256, 160, 144, 10);
        else
            SoftMenu.setListArea(120, 216, 160, 144, 10);
        SoftMenu.setAnimation(50, 40, 3);
    }

    /**
     * Wraps an int so it can sit in the Object arrays handed to SoftMenu.
     */
    static Object boxInt(int i) {
        return new Integer(i);
    }

    // the last two entries of a menu row describe the soft keys
    private static Object[] buildMenuItems(int i) {
        // Example: a row of length 8 gives size 7 and keyCell 6; cells 1 to 5 become entries,
        // cells 6 and 7 choose the soft keys, and the key array lands in entry 6.
        int size = menuItems[i].length - 1;
        int keyCell = menuItems[i].length - 2;
        Object[] objects = new Object[size];
        objects[0] = Menu2.header;
        for (int cell = 1; cell < keyCell; cell++) {
            // Any negative code leaves a null that setupSoftMenu turns into a hidden item. Codes
            // 29/30 and 33/34 are the on/off pairs written by toggleMusic and toggleVibrate, so
            // both values of a pair yield the same toggle entry.
            if ((menuItems[i][cell] == -2) || (menuItems[i][cell] < 0))
                objects[cell] = null;
            else if ((menuItems[i][cell] == 29) || (menuItems[i][cell] == 30))
                objects[cell] = new Object[] {
                        Menu2.toggleItem,
                        (boxInt(108)),
                        (boxInt(24)),
                        (boxInt(25)) };
            else if ((menuItems[i][cell] == 33) || (menuItems[i][cell] == 34))
                objects[cell] = new Object[] {
                        Menu2.toggleItem,
                        (boxInt(107)),
                        (boxInt(24)),
                        (boxInt(25)) };
            else if ((menuItems[i][cell] == 44) || (menuItems[i][cell] == 69)
                    || (menuItems[i][cell] == 70))
                objects[cell] = new Object[] { Menu2.linkItem,
                        (boxInt(menuItems[i][cell])) };
            else
                objects[cell] = (boxInt(menuItems[i][cell]));
        }
        Object[] keys = new Object[4];
        keys[0] = Menu2.softKeys;
        // Left key: 0 means select and anything else none. Right key: 0 select, 1 back, anything
        // else none. keys[2] stays null.
        switch (menuItems[i][keyCell]) {
        case 0:
            keys[1] = Menu2.selectKey;
            break;
        default:
            keys[1] = null;
            break;
        }
        switch (menuItems[i][keyCell + 1]) {
        case 0:
            keys[3] = Menu2.selectKey;
            break;
        case 1:
            keys[3] = Menu2.backKey;
            break;
        default:
            keys[3] = null;
            break;
        }
        objects[size - 1] = (keys);
        return objects;
    }

    /**
     * Entering state 1 resets the board first; the new state is stored in every case.
     */
    static void setGameState(int i) {
        switch (i) {
        case 1:
            Board.reset();
            break;
        default:
            break;
        }
        gameState = i;
    }

    /**
     * Item entries start at cell 2 of a menu row, so item 0 is cell 2.
     */
    static void setCursorPos(int i) {
        cursorPos = i + 2;
    }

    /**
     * Counts only cells holding a code of 0 or more, from cell 2 up to the last cell before the
     * two soft-key cells, and moves the cursor to the i-th such cell. Cells 2 to 4 holding {-2,
     * 13, 44} with i = 1 land on cell 4. With too few visible items the cursor stays where it was.
     */
    static void selectVisibleItem(int i) {
        int[] menuRow = menuItems[menuId];
        int visible = -1;
        int last = menuRow.length - 3;
        for (int cell = 2; cell <= last; cell++) {
            if ((menuRow[cell]) > -1)
                visible++;
            if (visible == i) {
                cursorPos = cell;
                return;
            }
        }
    }

    /**
     * The label area comes from frame 2 of sprites[4]: its top offset puts the label at y 432 plus
     * that offset minus 1, and its height is the label height. In state 6 the touch button at
     * 10,55 uses frame 7 while isTouchInside reports the 50 by 30 area at 5,55, and frame 6
     * otherwise.
     */
    static void drawSoftKeys(Graphics graphics,
            int frame, int keyFlags, int textGroup, int textId, int i_36_, int i_37_,
            int i_38_) {
        int[] box = getFrameBounds(sprites[4], 2);
        int labelX = 0;
        int labelY = 432 + box[1] - 1;
        int labelW = 0;
        int labelH = box[3] - box[1];
        if (state2 == 6) {
            if (isTouchInside(5, 55, 50, 30))
                sprites[4].draw(graphics, 7, 10, 55, 0);
            else
                sprites[4].draw(graphics, 6, 10, 55, 0);
        }
        // With bit 4 of keyFlags and outside state 6, the key frame is drawn at the bottom edge,
        // and when there is text the label starts at box[2] and ends at x 120.
        if (((keyFlags & 4) != 0) && (state2 != 6)) {
            sprites[4].draw(graphics, frame, 0, 432, 0);
            if (textId != -1) {
                labelX = box[2];
                labelW = 120 - labelX;
            }
            if (state2 == 6) {
                graphics.setColor(16711680);
                if (fireHeld)
                    graphics.fillRoundRect(0, 409, 50, 40, 10, 10);
                else
                    graphics.drawRoundRect(0, 408, 50, 40, 10, 10);
            }
        }
        // The label needs bit 8 of keyFlags and valid text, and is drawn with bit 0x10 added to
        // the flags. Text 35 uses sprites[3] and is drawn only in state 6; other texts pass a null
        // sprite.
        if ((textId != -1) && (textGroup != -1) && ((keyFlags & 8) != 0)) {
            Sprite2 li = null;
            if (textId == 35)
                li = sprites[3];
            if (textId == 35) {
                if (state2 == 6)
                    Painter.drawLabel(graphics, fonts, li, textGroup, textId, 0,
                            labelX, labelY, labelW, labelH, 0, keyFlags | 0x10);
            } else
                Painter.drawLabel(graphics, fonts, li, textGroup, textId, 0,
                        labelX, labelY, labelW, labelH, 0, keyFlags | 0x10);
        }
    }

    /**
     * Music is the first options item, at cell 2; vibration is cell 3 and the next two options are
     * cells 5 and 6.
     */
    static boolean isMusicSelected() {
        if ((menuId == 6) && (cursorPos == 2))
            return true;
        return false;
    }

    /**
     * Rebuilds options row 6: cell 2 is 29 with music on or 30 off, cell 3 is 33 with vibration on
     * or 34 off, cells 5 and 6 are hidden with -1, and cell 4 ends up 31 outside the dialog or -2
     * inside it.
     */
    static void prepareOptionsMenu() {
        cursorPos = 0 + 2;
        menuItems[6][2] = 29 + (musicOn ? 0
                : 1);
        menuItems[6][3] = 33
                + (vibrateOn ? 0 : 1);
        menuItems[6][5] = -1;
        menuItems[6][6] = -1;
        menuItems[6][4] = dialogOpen ? -1
                : 31;
        if (!dialogOpen)
            menuItems[6][4] = 31;
        else
            menuItems[6][4] = -2;
    }

    static boolean isFifthOptionSelected() {
        if ((menuId == 6) && (cursorPos == 5))
            return true;
        return false;
    }

    static boolean isSixthOptionSelected() {
        if ((menuId == 6) && (cursorPos == 6))
            return true;
        return false;
    }

    /**
     * Flips bit 1 of saveFlags; when z is true the current cell becomes 71 with the bit set or 72
     * with it clear.
     */
    static void toggleFirstSaveFlag(boolean z) {
        saveFlags ^= 1;
        if (z)
            menuItems[menuId][cursorPos] = 71 + (((saveFlags) & 1) != 0 ? 0
                    : 1);
        loaded = true;
    }

    /**
     * Same as the first flag but on bit 2, writing 73 when set or 74 when clear.
     */
    static void toggleSecondSaveFlag(boolean z) {
        saveFlags ^= 2;
        if (z)
            menuItems[menuId][cursorPos] = 73 + (((saveFlags) & 2) != 0 ? 0
                    : 1);
        loaded = true;
    }

    /**
     * The current cell becomes 29 when on or 30 when off, the toggle pair buildMenuItems
     * recognises. Turning on plays music 8 with argument 1; turning off stops the sound.
     */
    static void toggleMusic() {
        musicOn = !musicOn;
        menuItems[menuId][cursorPos] = 29 + (musicOn ? 0 : 1);
        if (musicOn)
            playMusic(8, 1);
        else
            stopSound();
        loaded = true;
    }

    static boolean isVibrateSelected() {
        if ((menuId == 6)
                && (cursorPos == 3))
            return true;
        return false;
    }

    static void toggleVibrate() {
        // Any running vibration stops before the flag flips. The short vibrateBriefly runs only when
        // turning it on, as feedback.
        stopVibrate();
        vibrateOn = !vibrateOn;
        // 33 for on and 34 for off, the pair buildMenuItems shows as the 107 toggle.
        menuItems[menuId][cursorPos] = 33 + (vibrateOn ? 0 : 1);
        if (vibrateOn)
            vibrateBriefly();
        loaded = true;
    }

    static void prepareSecondaryMenu() {
        byte b = mapIndexBytes[0];
        menuItems[7][5] = -2;
    }

    /**
     * Cell 3 shows code 13 only when isSaveModeOne is true, and cells 4 and 5 are hidden. When
     * Menu.isEnabled, cell 6 becomes link 44 and cell 7 link 69 only if Menu.hasExtra; otherwise
     * cells 6 and 7 keep their values. Music 0 starts only on the first call, guarded by
     * firstEntry.
     */
    static void prepareMainMenu() {
        if (isSaveModeOne())
            menuItems[0][3] = 13;
        else
            menuItems[0][3] = -2;
        menuItems[0][5] = -2;
        byte b = mapIndexBytes[2];
        menuItems[0][4] = -2;
        cursorPos = 0 + 2;
        if (Menu.isEnabled()) {
            menuItems[0][6] = 44;
            if (Menu.hasExtra())
                menuItems[0][7] = 69;
            else
                menuItems[0][7] = -2;
        }
        if (firstEntry) {
            firstEntry = false;
            playMusic(0, 1);
        }
        comboIndex = 0;
    }

    /**
     * dialogOpen stays set until closeInGameMenu; while it is set, the options menu shows the
     * pause header and hides cell 4.
     */
    static void openInGameMenu() {
        dialogOpen = true;
        stopSound();
        Board.showScreen(9, 2, true);
    }

    /**
     * Clears the dialog flag and redraws the map, then calls pop repeatedly until state2 is back
     * at 6 before selecting player 0.
     */
    static void closeInGameMenu() {
        dialogOpen = false;
        redrawBackground();
        while (!(state2 == 6))
            pop();
        selectPlayer(0);
    }

    // pack header: entry count byte, then little-endian 32-bit offsets
    static void openResourcePack(String string) {
        // Any open pack is closed first, so only one stream is held at a time.
        closeResourcePack();
        try {
            resourceStream = string.getClass().getResourceAsStream(string);
            // If the stream cannot be opened or read, the exception is caught and resourceCount
            // stays 0 from closeResourcePack, so readResource returns null for every index.
            resourceCount = (resourceStream.read());
            resourceOffsets = new int[resourceCount];
            for (int i = 0; i < resourceCount; i++) {
                // Bytes 0x10 0x01 0x00 0x00 give 0x110, which is 272.
                resourceOffsets[i] = (resourceStream.read() & 255);
                resourceOffsets[i] |= (resourceStream.read() & 255) << 8;
                resourceOffsets[i] |= (resourceStream.read() & 255) << 16;
                resourceOffsets[i] |= (resourceStream.read() & 255) << 24;
            }
            resourceCursor = 0;
        } catch (Exception exception) {
        }
        System.gc();
    }

    static byte[] loadResource(int i) {
        return readResource(i);
    }

    // entries can only be read in ascending order from the open stream
    static byte[] readResource(int i) {
        byte[] data = null;
        // Valid indexes run from 0 to resourceCount-2, because entry i needs offset i+1 as its
        // end.
        while ((i < 0 || i >= resourceCount - 1)) {
            return null;
        }
        // Offsets {0, 40, 40, 100} give lengths 40, 0 and 60, so entry 1 returns null.
        int length = resourceOffsets[i + 1]
                - resourceOffsets[i];
        if (length == 0)
            return null;
        try {
            // Asking again for an entry already read, or one skipped over, returns null.
            if (i < resourceCursor)
                return null;
            // Skips from the start of entry resourceCursor, where the stream sits, to entry i;
            // with offsets {0, 40, 40, 100} and cursor 1, entry 2 skips 0 bytes.
            int gap = resourceOffsets[i] - resourceOffsets[resourceCursor];
            for (int k = 0; k < gap; k++)
                resourceStream.skip(1L);
            data = new byte[length];
            // A read may return fewer bytes than asked, so read until the entry is full.
            int done = 0;
            int count;
            while ((done < length)
                    && ((count = resourceStream.read(data, done, length - done)) > 0))
                done += count;
            // After the read the stream sits at offset i+1, so the cursor moves past i.
            resourceCursor = i + 1;
        } catch (Exception exception) {
        }
        System.gc();
        return data;
    }

    /**
     * Resetting offsets and count makes readResource refuse every index until a new pack is
     * opened.
     */
    static void closeResourcePack() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
                resourceStream = null;
            } catch (Exception exception) {
            }
        }
        resourceOffsets = null;
        resourceCount = 0;
    }

    /**
     * Opens store "a", creating it if absent, and closes it in finally; any failure, such as an id
     * with no record, returns null. Record ids in this API start at 1.
     */
    static byte[] loadRecord(int i) {
        RecordStore recordstore = null;
        byte[] is = null;
        try {
            recordstore = RecordStore.openRecordStore("a", true);
            is = recordstore.getRecord(i);
        } catch (Exception exception) {
        } finally {
            if (recordstore != null) {
                try {
                    recordstore.closeRecordStore();
                } catch (Exception exception_48_) {
                }
            }
        }
        return is;
    }

    /**
     * setRecord replaces an existing record, so record i must already exist; on any failure
     * nothing is written and no error reaches the caller.
     */
    static void saveRecord(int i, byte[] is) {
        RecordStore recordstore = null;
        try {
            recordstore = RecordStore.openRecordStore("a", true);
            recordstore.setRecord(i, is, 0, is.length);
        } catch (Exception exception) {
        } finally {
            if (recordstore != null) {
                try {
                    recordstore.closeRecordStore();
                } catch (Exception exception_49_) {
                }
            }
        }
    }

    /**
     * Starts a fresh table of 26 entries and clears the current sound id.
     */
    static void resetLevelCache(int i) {
        currentSoundId = -1;
        compressedLevels = new byte[26][];
    }

    /**
     * Null data is ignored, and an index outside 0 to 25 throws inside the try and is dropped.
     */
    static void storeLevel(byte[] is, int i) {
        if (is != null) {
            try {
                compressedLevels[i] = is;
            } catch (Exception exception) {
            }
        }
    }

    /**
     * When debugOn is set, clears it and plays pendingMusicId with argument 1; otherwise nothing
     * happens.
     */
    static void resumeDeferredMusic() {
        if (debugOn) {
            debugOn = false;
            playMusic(pendingMusicId, 1);
        }
    }

}
