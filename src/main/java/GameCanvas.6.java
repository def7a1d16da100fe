/*
 * Holds the game's shared static state and the helpers that act on it. The helpers draw a
 * background fill, tiled strips and a sliding banner, animate a side panel offset, draw the active
 * player's command panel and cycle a list of level items. Room coordinates are mapped to one of
 * three save slots, which hold item arrays, a unit stat and a data block. Unit helpers find units
 * by id, place them beside a door or on a free diagonal cell next to the player, and pick their
 * sprites. Most methods read and write these static fields directly, so sprites, fonts, anims,
 * commandStates and allUnits must be filled before those methods run.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements GameConstants, Runnable {

    static boolean ready = false;
    static int state;
    static Sprite2[] sprites;
    static Sprite2[] fonts;
    static Sprite[] anims;
    static int tick;
    static int delay = 50;
    static int counter;
    static int mode;
    static short[] tilePropsT;
    private static boolean firstPaint = true;
    static boolean replaying = false;
    static boolean redraw = false;
    static boolean keyLock = false;
    static boolean soundEnabled = true;
    private static boolean vibraEnabled = true;
    static byte[][] resourceData = new byte[19][];
    static int fontStyle;
    static boolean lastTextPage;
    static int cursor;
    static int[] itemCounts = new int[100];
    static int[] itemFlags = new int[100];
    static int itemTotal;
    static int[] slotValues = new int[10];
    static byte[] slotTypes = new byte[10];
    static byte[] slotLevels = new byte[10];
    static int score;
    static int bonus;
    static int[] bounds = new int[4];
    static int cameraX;
    static int cameraY;
    static int viewLeft;
    static int viewTop;
    static int viewRight;
    static int viewBottom;
    static int scrollX;
    static int scrollY;
    /**
     * Rectangle values set by resetSprites, which writes 0, 38, 0, 38 into it.
     */
    static int[] scrollRect = new int[4];
    static short[][] itemTable;
    static int selectedIndex;
    static byte[][] mapItems = null;
    static byte[][] mapItemCounts = null;
    /**
     * Three save slots, each holding one row of 16 item entries; saveSlot replaces a slot's outer
     * array with the live mapItems reference, and clearSaves writes into whatever arrays the slots
     * hold at the time.
     */
    static byte[][][] savedItems = new byte[3][1][16];
    static byte[][][] savedItemCounts = new byte[3][1][16];
    /**
     * One stat per save slot, starting at 200; clearSaves also resets each slot to 200.
     */
    static int[] savedStats = {200, 200, 200};
    static byte[][][] savedData;
    static byte[] savedExtra;
    private static boolean pending;
    static int pendingValue;
    /**
     * Clip rectangle as x, y, width, height, intersected with the current clip by drawTiled before
     * it repeats its tile.
     */
    static int[] clipArea;
    static boolean panelBusy;
    static boolean wideSlide;
    /**
     * Panel slide position in pixels, kept between 0 and 40, or between 0 and 216 when wideSlide
     * is set.
     */
    static int slideOffset;
    static int selectedRow;
    static int selectedCol;
    static int anchor;
    static boolean scrolled;
    /**
     * Banner state: index 0 is the phase (0 idle, initSlider starts it at 1), index 1 the total
     * width, index 2 the x position in 14-bit fixed point.
     */
    static int[] slider;
    private static int[] options;
    private static boolean waiting;
    private static int[] waitState;
    static int activeSlot;
    static boolean finished;
    /**
     * One command array per player slot; selectPlayer points command at one of them, so writes
     * through command change the stored slot state.
     */
    private static int[][] commandStates;
    /**
     * Index 0 is the panel state (-1 hides the panel), 1 the itemTable row (-1 for none), 2 the
     * action and sheet frame, and 3 and 4 a fixed-point item position.
     */
    static int[] command;
    /**
     * -1 means the item list must be rebuilt on the next cycleList call with the key held.
     */
    private static int listState;
    private static int[] listItems;
    private static int listCount;
    private static int listIndex;
    private static boolean listChanged;
    static Unit[][][] entityGrid;
    static int[][][][] gridInfo;
    static Unit[][][] entityCells;
    static Unit player2;
    static Unit[] allUnits;
    static int currentLevel;
    static byte[][][] roomHeaders;
    static int[][] eventIds;
    static byte[] spriteIds;
    static int[][] overlays;
    static int currentMapX;
    static int currentMapY;
    static boolean cutscene;
    static boolean inEvent;
    static int targetIndex;
    static int layer;
    static int entryDelay;
    private static int mapCount;
    /**
     * Each row holds mapX, mapY and a save slot number, searched over the first mapCount rows.
     */
    static byte[][] mapTable;
    static int byteIndex;
    static int eventX;
    static int eventY;
    static int[] elementState;
    static boolean redrawList;
    static int[] elementTable;
    /**
     * Bit 0x40000 is tested by cycleList to decide whether the list key is held.
     */
    static int keyState;

    /**
     * Intersects the clip with the rectangle, fills it with a fixed colour and then restores the
     * caller's clip, so later drawing is not limited to this area.
     */
    static void fillBackground(Graphics graphics, int x, int y, int width, int height) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.clipRect(x, y, width, height);
        graphics.setColor(2044236);
        graphics.fillRect(x, y, width, height);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Sets the board viewport first, then draws nothing more when sheet is null. Flag 0x10 skips
     * the cap frame; otherwise capIndex is drawn at x, y using capFrame.
     */
    static void drawTiled(Graphics graphics, Sprite2 sheet, int tileFrame, int tileLayer, int capIndex, int capFrame,
            int viewX, int viewY, int x, int y, int width, int height, int offsetX, int offsetY, int flags) {
        Board.setViewport(viewX, viewY, x, y, width, height, 0, 0, flags);
        if (sheet != null) {
            if ((flags & 0x10) == 0) {
                sheet.setFrame(capFrame);
                sheet.draw(graphics, capIndex, x, y, 0);
            }
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            graphics.clipRect(clipArea[0], clipArea[1], clipArea[2], clipArea[3]);
            sheet.setFrame(0);
            // The tile's layer rectangle gives the repeat step: its height when flags & 6 is
            // nonzero, its width otherwise. It needs a nonzero extent on that axis for the loop to
            // advance. With a rectangle of 0, 0, 16, 8, vertical mode and clipArea[3] of 40, the
            // tile is drawn at offsets 0, 8, 16, 24 and 32.
            int[] tileRect = getLayerRect(sheet, tileFrame);
            // repeat the tile vertically or horizontally across the clip area
            if ((flags & 6) != 0) {
                int step = tileRect[3] - tileRect[1];
                for (int offset = 0; offset < clipArea[3]; offset += step) {
                    sheet.draw(graphics, tileFrame, x, y + offset, 0);
                }
            } else {
                int step = tileRect[2] - tileRect[0];
                for (int offset = 0; offset < clipArea[2]; offset += step) {
                    sheet.draw(graphics, tileFrame, x + offset, y, 0);
                }
            }
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    static void resetSlide() {
        slideOffset = 0;
        wideSlide = false;
    }

    /**
     * A size of 1 selects the wide target of 216, any other size the target of 40. Kinds 1 and 3
     * jump straight to the open offset; other kinds leave the offset so slideOpen can animate it.
     */
    static void setSlideTarget(int size, int kind) {
        wideSlide = size == 1;
        if (kind == 1 || kind == 3) {
            slideOffset = wideSlide ? 216 : 40;
        }
    }

    /**
     * Called once per frame: adds 5 and clamps to the target, returning true only on the call that
     * reaches it. From 0 it takes 8 calls to reach 40 and 44 calls to reach 216, since 43 steps
     * give 215.
     */
    static boolean slideOpen() {
        int target = 40;
        if (wideSlide) {
            target = 216;
        }
        if ((slideOffset += 5) >= target) {
            slideOffset = target;
            return true;
        }
        return false;
    }

    /**
     * Clears panelBusy on every call and steps the offset down by 5; on reaching 0 it also drops
     * wideSlide and returns true, so the next open uses the narrow target unless set again.
     */
    static boolean slideClosed() {
        panelBusy = false;
        if ((slideOffset -= 5) <= 0) {
            slideOffset = 0;
            wideSlide = false;
            return true;
        }
        return false;
    }

    static void clearSelection() {
        selectedRow = -1;
        selectedCol = -1;
    }

    /**
     * Places animation 6 at the player's position relative to the camera and resets the scroll
     * rectangle.
     */
    static void resetSprites() {
        anims[6].setSequence(3);
        anims[10].setSequence(9);
        anims[6].posX = player2.ctrl.posX - cameraX;
        anims[6].posY = player2.ctrl.posY - cameraY;
        scrolled = false;
        int previousAnchor;
        anchor = previousAnchor = anchor;
        int scrollTop = 38;
        int scrollLeft = 0;
        int scrollHeight = 38;
        int scrollOffset = 0;
        scrollRect[0] = 0;
        scrollRect[1] = 38;
        scrollRect[2] = 0;
        scrollRect[3] = 38;
    }

    /**
     * Starts the banner only when it is idle (0) or in phase 3. Its width is twice the cap width
     * plus the measured width of text 26, with both tab stops set to 99 before measuring. The
     * start x is minus that width in 14-bit fixed point, which puts the banner just off the left
     * edge. A cap 10 wide and text 60 wide give a width of 80 and a start of -80 << 14.
     */
    static void initSlider() {
        if (slider[0] == 0 || slider[0] == 3) {
            slider[0] = 1;
            int[] capRect = getLayerRect(sprites[11], 4);
            slider[1] = capRect[2] - capRect[0] << 1;
            setTabStop(0, 99);
            setTabStop(1, 99);
            slider[1] += measureText(fonts[0], 0, 26);
            slider[2] = 0 - slider[1] << 14;
        }
    }

    /**
     * Draws the left cap (frame 4), repeats the middle piece (frame 5) inside a clip the width of
     * the middle, then draws the right cap (frame 6) and centres text 26 on the banner. The row is
     * always at y 82.
     */
    static void drawSlider(Graphics graphics) {
        if (slider[0] != 0) {
            int[] capRect;
            int capWidth = (capRect = getLayerRect(sprites[11], 4))[2] - capRect[0];
            int height = capRect[3] - capRect[1];
            int middleWidth = slider[1] - (capWidth << 1);
            int[] pieceRect;
            int pieceWidth = (pieceRect = getLayerRect(sprites[11], 5))[2] - pieceRect[0];
            int x = slider[2] >> 14;
            sprites[11].draw(graphics, 4, x, 82, 0);
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            graphics.clipRect(x + capWidth, 82, middleWidth, height);
            // One extra piece covers the remainder and the clip cuts off any overrun. A middle 60
            // wide and pieces 16 wide give 4 pieces covering 64 pixels, clipped back to 60.
            for (int piece = 0; piece < middleWidth / pieceWidth + 1; piece++) {
                sprites[11].draw(graphics, 5, x + capWidth + piece * pieceWidth, 82, 0);
            }
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            sprites[11].draw(graphics, 6, x + slider[1] - capWidth, 82, 0);
            fonts[0].setFrame(0);
            int centerX = x + (slider[1] >> 1);
            Board.drawSprites(graphics, fonts, null, 0, 26, 0, centerX, 82 + (height >> 1), 3);
        }
    }

    /**
     * When option 7 is nonzero, the answer comes from Board.isReady; otherwise it is always true.
     */
    static boolean canProceed() {
        if (options[7] != 0) {
            return Board.isReady();
        }
        return true;
    }

    /**
     * True when no wait is active or when the wait state's first entry is 0.
     */
    static boolean isBlocked() {
        return !waiting || waitState[0] == 0;
    }

    static void selectPlayer(int slot) {
        activeSlot = slot;
        command = commandStates[slot];
    }

    /**
     * Records the item and action in the active slot's command. Action 10 puts the board in mode
     * 0; action 11 also switches the slot's animation to sequence 1 and the board to mode 6. Any
     * other action is only recorded.
     */
    static void applyCommand(int item, int action) {
        Sprite anim = anims[4 + activeSlot];
        command[1] = item;
        command[2] = action;
        switch (action) {
            case 10:
                Board.setMode(0);
                break;
            case 11:
                anim.setSequence(1);
                Board.setMode(6);
                return;
        }
    }

    /**
     * Actions 12 and 17 use sequence 2 on the active slot's animation; every other action uses
     * sequence 1.
     */
    static void updateUnitPose() {
        Sprite anim = anims[4 + activeSlot];
        switch (command[2]) {
            case 12:
            case 17:
                anim.setSequence(2);
                return;
        }

        anim.setSequence(1);
    }

    static void refreshUnitPose() {
        if (command[0] == 1) {
            updateUnitPose();
        }
    }

    static boolean isGameEnded() {
        return finished;
    }

    /**
     * Maps a box role to its frame-data index for the current action: 0 is the item slot, 1 the
     * name and 2 the action label, as drawCommandPanel uses them. Actions 10, 11, 12, 17 and 21
     * keep roles 0 to 2 unchanged. Action 20 sends role 1 to 1 and roles 0 and 2 to 0. All other
     * actions, and roles outside 0 to 2, give 0.
     */
    static int mapCommandSlot(int slot) {
        int mapped = 0;
        switch (command[2]) {
            case 10:
            case 11:
            case 12:
            case 17:
            case 21:
                switch (slot) {
                    case 0:
                        mapped = 0;
                        break;
                    case 1:
                        mapped = 1;
                        break;
                    case 2:
                        mapped = 2;
                        break;
                    default:
                        break;
                }
                break;
            case 20:
                switch (slot) {
                    case 1:
                        mapped = 1;
                        break;
                    case 2:
                        mapped = 0;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        return mapped;
    }

    /**
     * Draws nothing while command[0] is -1. Otherwise the panel is anchored at the sheet-7 offsets
     * of the slot animation's current frame, and the action's frame is drawn there.
     */
    private static void drawCommandPanel(Graphics graphics) {
        if (command[0] != -1) {
            Sprite2 sheet = sprites[7];
            Sprite anim = anims[4 + activeSlot];
            int frameIndex = sheet.animStart[anim.sequence] + anim.frame;
            short panelX = sheet.offsetsX[frameIndex];
            short panelY = sheet.offsetsY[frameIndex];
            anim.paint(graphics);
            sheet.draw(graphics, command[2], panelX, panelY, 0);
            int labelY = panelY - 3;
            short labelX = panelX;
            Graphics labelGraphics = graphics;
            Sprite2 labelSheet = sprites[7];
            int labelStyle = 8;
            // Labels are drawn with fontStyle 8, which is set back to 0 before the item is drawn.
            // Box bytes are read as unsigned x, y, width and height, relative to the panel
            // position and 3 pixels higher.
            fontStyle = 8;
            fonts[0].setFrame(0);
            switch (command[2]) {
                case 10:
                case 11:
                case 12:
                case 17:
                    {
                        byte[] nameBox;
                        int nameX = ((nameBox = labelSheet.getFrameData(command[2], mapCommandSlot(1)))[0] & 0xff) + labelX;
                        int nameY = (nameBox[1] & 0xff) + labelY;
                        short nameText = itemTable[command[1]][5];
                        Hud.drawFont(labelGraphics, fonts, null, 13, nameText, 0, nameX, nameY, nameBox[2] & 0xff, nameBox[3] & 0xff, 0, 6);
                        byte[] actionBox;
                        int actionX = ((actionBox = labelSheet.getFrameData(command[2], mapCommandSlot(2)))[0] & 0xff) + labelX;
                        int actionY = (actionBox[1] & 0xff) + labelY;
                        int actionText;
                        switch (command[2]) {
                            case 10:
                                actionText = 9;
                                break;
                            default:
                                {
                                    short itemKind;
                                    // Action 10 shows text 9. Other actions show text 74 when the
                                    // item's kind (column 0 of its itemTable row) is 4 or 6, and
                                    // text 49 otherwise.
                                    actionText = (itemKind = itemTable[command[1]][0]) != 4 && itemKind != 6 ? 49 : 74;
                                    break;
                                }
                        }
                        int textId = actionText;
                        Board.drawSprites(labelGraphics, fonts, null, 13, textId, 0, actionX, actionY, 20);
                        break;
                    }
                default:
                    break;
            }
            int clearedStyle = 0;
            fontStyle = 0;
            int slotMode = 1;
            Graphics slotGraphics = graphics;
            Sprite2 slotSheet = sprites[7];
            Sprite slotAnim = anims[4 + activeSlot];
            int slotFrame = slotSheet.animStart[slotAnim.sequence] + slotAnim.frame;
            short slotBaseX = slotSheet.offsetsX[slotFrame];
            short slotBaseY = slotSheet.offsetsY[slotFrame];
            // The item is drawn only when one is set and the panel state is not 4: first into its
            // slot box, then again as a moving copy.
            if (command[1] != -1 && command[0] != 4) {
                byte[] slotBox;
                int slotX = ((slotBox = slotSheet.getFrameData(command[2], mapCommandSlot(0)))[0] & 0xff) + slotBaseX;
                int slotY = (slotBox[1] & 0xff) + slotBaseY;
                Hud.drawSlot(slotGraphics, command[1], slotX, slotY, slotBox[2] & 0xff, slotBox[3] & 0xff, true, false, false, false);
                int itemX;
                int itemY;
                // in these states the item follows its own fixed-point position
                if (command[0] != 2 && command[0] != 3 && command[0] != 5 && command[0] != 6) {
                    itemX = (slotBox[0] & 0xff) + slotBaseX;
                    itemY = (slotBox[1] & 0xff) + slotBaseY;
                } else {
                    itemX = command[3] >> 14;
                    itemY = command[4] >> 14;
                }
                // The moving copy is skipped unless its y lies strictly between 20 and 300.
                if (itemY < 300 && itemY > 20) {
                    Hud.drawSlot(slotGraphics, command[1], itemX, itemY, slotBox[2] & 0xff, slotBox[3] & 0xff, false, false, true, false);
                }
            }
        }
    }

    /**
     * Rebuilds only while listState is -1; listItems is allocated once, with one entry per 28
     * values of elementTable. It collects the current level's items that are not -1 and that
     * findElementIndex finds, and starts listIndex at the one matching element 18 of the current
     * element. Unused entries are set to -1. If nothing qualifies, listState stays -1 and the next
     * call tries again.
     */
    private static void buildList() {
        if (listState == -1) {
            listState = 0;
            listIndex = -1;
            listCount = 0;
            listChanged = false;
            if (listItems == null) {
                listItems = new int[elementTable.length / 28];
            }
            int selected = getElement(elementState[1], 18);
            byte[] levelItems = mapItems[currentLevel];
            listCount = 0;
            listIndex = 0;
            for (int index = 0; index < levelItems.length; index++) {
                byte item;
                if (levelItems[index] != -1 && findElementIndex(item = levelItems[index], true) != -1) {
                    if (selected == levelItems[index]) {
                        listIndex = listCount;
                    }
                    listItems[listCount++] = levelItems[index];
                }
            }
            for (int rest = listCount; rest < listItems.length; rest++) {
                listItems[rest] = -1;
            }
            if (listCount == 0) {
                listState = -1;
            }
        }
    }

    /**
     * Each call made while the key bit is held rebuilds the list if needed, then steps one entry
     * backwards, wrapping to the end and skipping -1 entries. With 5, 7, -1, -1 and listIndex 0,
     * it goes to -1, wraps to 3, skips 3 and 2, and lands on 1, which holds 7. Releasing the key
     * forces a rebuild on the next press.
     */
    static void cycleList() {
        if ((keyState & 0x40000) != 0) {
            buildList();
            if (listCount != 0) {
                do {
                    if (--listIndex < 0) {
                        listIndex = listItems.length - 1;
                    }
                } while (listItems[listIndex] == -1);
                listChanged = true;
                redrawList = true;
                return;
            }
        } else {
            listState = -1;
        }
    }

    /**
     * Nulls each row before dropping the array itself.
     */
    static void clearOverlays() {
        if (overlays != null) {
            for (int index = 0; index < overlays.length; index++) {
                overlays[index] = null;
            }
            overlays = null;
        }
    }

    /**
     * Scans every row up to mapCount and keeps the last match. It returns 0 when nothing matches,
     * the same value as a match in row 0.
     */
    static int findIndex(int mapX, int mapY) {
        int found = 0;
        for (int index = 0; index < mapCount; index++) {
            if (mapTable[index][0] == mapX && mapTable[index][1] == mapY) {
                found = index;
            }
        }
        return found;
    }

    /**
     * Returns column 2 of the last row matching the coordinates, or 0 when none matches, which
     * selects save slot 0 in restoreSlot.
     */
    static int lookupValue(int mapX, int mapY) {
        byte value = 0;
        for (int index = 0; index < mapCount; index++) {
            if (mapTable[index][0] == mapX && mapTable[index][1] == mapY) {
                value = mapTable[index][2];
            }
        }
        return value;
    }

    /**
     * Stores the live item arrays by reference, so later changes to mapItems also show in the
     * slot. Unit 0's stat 7 and a data block from transferData are saved as well. Player stat 28
     * is narrowed to a byte, so only values from -128 to 127 survive.
     */
    static void saveSlot(int slot) {
        savedItems[slot] = mapItems;
        savedItemCounts[slot] = mapItemCounts;
        savedStats[slot] = allUnits[0].stats[7];
        transferData(savedData[slot][0], 0, true);
        savedExtra[slot] = (byte) player2.stats[28];
    }

    /**
     * Resets all three slots: 16 items to -1 with counts 0, 100 data bytes to 0, the extra byte to
     * -1 and the stat to 200.
     */
    static void clearSaves() {
        for (int slot = 0; slot < 3; slot++) {
            for (int index = 0; index < 16; index++) {
                savedItems[slot][0][index] = -1;
                savedItemCounts[slot][0][index] = 0;
            }
        }
        for (int slot = 0; slot < 3; slot++) {
            for (int index = 0; index < 100; index++) {
                savedData[slot][0][index] = 0;
            }
        }
        for (int slot = 0; slot < 3; slot++) {
            savedExtra[slot] = -1;
        }
        for (int slot = 0; slot < 3; slot++) {
            savedStats[slot] = 200;
        }
    }

    /**
     * The slot comes from the current room's mapTable entry. Items are always restored, but unit
     * stats and the data block are restored only outside cutscenes, events and replays.
     */
    static void restoreSlot() {
        mapItems = savedItems[lookupValue(currentMapX, currentMapY)];
        mapItemCounts = savedItemCounts[lookupValue(currentMapX, currentMapY)];
        if (!cutscene && !inEvent && !replaying) {
            allUnits[0].stats[7] = savedStats[lookupValue(currentMapX, currentMapY)];
            transferData(savedData[lookupValue(currentMapX, currentMapY)][0], 0, false);
            allUnits[0].stats[28] = savedExtra[lookupValue(currentMapX, currentMapY)];
        }
    }

    /**
     * In state 6, the current level is unloaded before the move. The reload flag is set when the
     * target room's area byte differs from the current room's, or when sprite sheet 5 lacks the
     * flag for the target's layer sprite. The method then stops sound, stores the new coordinates
     * on the player and switches to state 5. In any other state it only sets the coordinates and
     * copies the room's header bytes into rows 7 and 8 of layer table 7.
     */
    static void selectTile(int mapX, int mapY) {
        if (state == 6) {
            int previous = -1;
            int targetY = mapY;
            int targetX = mapX;
            normalizeTimers();
            targetIndex = -1;
            int currentArea = roomHeaders[currentMapX][currentMapY][0] & 0xff;
            int targetArea = roomHeaders[targetX][targetY][0] & 0xff;
            int targetSprite = roomHeaders[targetX][targetY][2 + layer] & 0xff;
            boolean reload;
            unloadLevel(reload = currentArea != targetArea || !hasSpriteFlag(sprites[5], targetSprite), false, false, targetX, targetY);
            stopSound();
            currentMapX = targetX;
            currentMapY = targetY;
            player2.stats[26] = targetX;
            player2.stats[27] = targetY;
            int nextState = 5;
            switchState(5, 0);
            return;
        }
        currentMapX = mapX;
        currentMapY = mapY;
        int[][] rows;
        (rows = layerRows[7])[7][1] = roomHeaders[currentMapX][currentMapY][1] & 0xff;
        rows[7][2] = currentMapX;
        rows[8][1] = roomHeaders[currentMapX][currentMapY][0] & 0xff;
    }

    /**
     * Cells are 16 pixels, taken from the player's fixed-point position shifted right by 14.
     */
    static void moveToRandomCell(Unit unit) {
        int pixelX;
        int cellX = (pixelX = player2.ctrl.posX >> 14) / 16;
        int pixelY;
        int cellY = (pixelY = player2.ctrl.posY >> 14) / 16;
        int targetX;
        int targetY;
        // pick a diagonal neighbour of the player that is not blocked; once all four have been
        // tried (one bit each in tried) and found blocked, the unit stays where it is
        int tried = 0;
        do {
            if (tried == 15) {
                return;
            }
            targetX = cellX + (nextRandom() % 2 == 0 ? 1 : -1);
            targetY = cellY + (nextRandom() % 2 == 0 ? 1 : -1);
            // The bit index is dx + 1 plus (dy + 1) >> 1, giving 0 to 3. dx 1 with dy -1 gives
            // index 2, so bit value 4.
            tried |= 1 << (targetX - cellX + 1 + (targetY - cellY + 1 >> 1));
        } while (hasMaskedTileFlag(targetX, targetY, 5));
        // Centres the unit in the chosen cell: cell 3 becomes pixel 56.
        unit.ctrl.setPosition((targetX << 4) + 8, (targetY << 4) + 8);
    }

    /**
     * Moves each unit other than player2 whose stats 26 and 27 equal the given map coordinates and
     * whose stat-14 flag 0x40 is set. The unit goes next to the player and the flag is cleared, so
     * it moves only once per setting.
     */
    static void activateAt(int mapX, int mapY, boolean quiet) {
        for (int index = 0; index < allUnits.length; index++) {
            int statBase = Unit.getStatBase(allUnits[index]);
            if (allUnits[index] != player2 && allUnits[index].stats[26] == mapX && allUnits[index].stats[27] == mapY
                    && ((allUnits[index].stats[statBase + 14] & 0x40) != 0
                    || (Unit.getType(allUnits[index]) == 2 || Unit.getType(allUnits[index]) == 4) && Unit.getOwner(allUnits[index]) == player2)
                    && (allUnits[index].stats[statBase + 14] & 0x40) != 0) {
                moveToRandomCell(allUnits[index]);
                allUnits[index].stats[statBase + 14] &= ~0x40;
            }
        }
    }

    /**
     * An id of -1 stands for player2. Otherwise the first unit whose stat 4 equals the id is
     * returned, or null if none matches.
     */
    static Unit findEntity(int id) {
        if (id == -1) {
            return player2;
        }
        for (int index = 0; index < allUnits.length; index++) {
            if (id == allUnits[index].stats[4]) {
                return allUnits[index];
            }
        }
        return null;
    }

    /**
     * Returns the array position of the first unit with stat 4 equal to the id, or -1 if none
     * matches.
     */
    static int indexOfEntity(int id) {
        int found = -1;
        for (int index = 0; index < allUnits.length; index++) {
            if (allUnits[index].stats[4] == id) {
                found = index;
                break;
            }
        }
        return found;
    }

    /**
     * Rooms with an event id below 0 trigger nothing. While a script is running (eventY nonzero),
     * its position is restored after seeking, so only the seek's side effects remain.
     */
    static void triggerEvent() {
        if (eventIds[currentMapX][currentMapY] > -1) {
            if (eventY != 0) {
                // keep the running script position across the nested event
                int savedEventY = eventY;
                int savedByteIndex = byteIndex;
                int savedEventX = eventX;
                seekScript(eventIds[currentMapX][currentMapY]);
                eventY = savedEventY;
                byteIndex = savedByteIndex;
                eventX = savedEventX;
                return;
            }
            seekScript(eventIds[currentMapX][currentMapY]);
        }
    }

    /**
     * A key of -2 starts as the result and is replaced only by a -2 row's value; if no row
     * replaces it, -2 comes back. Any other key starts at -1. The scan stops at the first match
     * whose value is not negative, so rows 3, -1 and 3, 8 with key 3 give 8.
     */
    static int lookupSecond(int[][] table, int key) {
        int result = key;
        if (key != -2) {
            result = -1;
        }
        for (int row = 0; result < 0 && row < table.length; row++) {
            if (table[row][0] == key) {
                result = table[row][1];
            }
        }
        return result;
    }

    /**
     * Kind 3 units take their group and variant from the grid index of stat 0; other units take
     * them from stats 0 and 1. A negative variant or a negative sprite id leaves the sprite unset.
     * Group 5 with variant 2 reads sprite id 12.
     */
    static void spawnEntity(Unit unit) {
        int group;
        int variant;
        if (unit.kind == 3) {
            group = gridIndex(unit.stats[0], 0);
            variant = gridIndex(unit.stats[0], 1);
        } else {
            group = unit.stats[0];
            variant = unit.stats[1];
        }
        if (variant >= 0) {
            int index = (group - 4) * 10 + variant;
            if (spriteIds[index] >= 0) {
                unit.setSprite(sprites[spriteIds[index]]);
                if ((unit.kind == 1 || unit.kind == 2) && unit.stats[5] <= 3) {
                    // Kinds 1 and 2 with stat 5 of at most 3 start on a frame taken from
                    // nextRandom modulo the frame count of their current sequence.
                    unit.ctrl.frame = nextRandom() % unit.ctrl.sheet.getFrameCount(unit.ctrl.sequence);
                }
            }
        }
    }

    /**
     * Starts from the door's centre in pixels, then steps out on the side given by door stat 4: 0
     * above, 1 below, 2 left, 3 right. The step is half of the door size plus 16, plus 1, so a
     * height of 32 moves 25 pixels. Any other side value leaves the unit at the centre with icon
     * 0.
     */
    static void positionNextTo(Unit unit, Unit door) {
        int width = door.stats[2];
        int height = door.stats[3];
        int x = (door.ctrl.posX >> 14) + (width >> 1);
        int y = (door.ctrl.posY >> 14) + (height >> 1);
        int icon = 0;
        switch (door.stats[4]) {
            case 0:
                y -= (height + 16 >> 1) + 1;
                icon = Unit.flagBit(1028);
                break;
            case 1:
                y += (height + 16 >> 1) + 1;
                icon = Unit.flagBit(2304);
                break;
            case 2:
                x -= (width + 16 >> 1) + 1;
                icon = Unit.flagBit(4112);
                break;
            case 3:
                x += (width + 16 >> 1) + 1;
                icon = Unit.flagBit(8256);
                break;
            default:
                break;
        }
        unit.ctrl.setPosition(x, y);
        // Only player2 gets the side's cursor icon, becomes selected unit 0 and takes the door's
        // stat 6 as the entry delay.
        if (unit == player2) {
            Unit.setCursorIcon(icon);
            Unit.selectUnit(0, player2);
            entryDelay = door.stats[6];
        }
    }
}
