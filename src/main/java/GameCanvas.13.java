/*
 * Keeps the game's shared state in static fields and uses it to save and load progress, build a
 * depth-sorted draw list of units, and paint a frame. A frame's draw list is built in order:
 * resetObjects empties it, updateObjects filters units and passes each survivor to queueObject,
 * queueObject gives it a depth and appends it, and sortObjects orders it by that depth. paintScene
 * then draws decals, the sorted list, markers and the HUD. renderTiles draws the visible 16-pixel
 * tile grid into backGraphics and calls paintScene with state2, subState and the selected player
 * temporarily replaced. writeSaveData packs a 9-byte record, and loadSaveData unpacks a different,
 * larger record into the static arrays.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas whose state lives in static fields; renderTiles draws the tile layer and then the scene
 * into backGraphics.
 */
public final class GameCanvas extends Canvas implements Painter2, Runnable
{
    static boolean active = false;

    static Graphics screenGraphics;
    static int state2, subState;
    static Sprite2[] sprites;
    static Sprite2[] fonts;
    static Sprite[] widgets;
    static int frameCount, frameDelay = 50;
    static boolean debugOn = false;
    static long elapsedTime;
    static int renderState, renderSubState;
    static Graphics backGraphics;
    static int itemCount;
    static int mode;
    static boolean[] flags;
    static short[] packedShorts;
    static int actionCode;
    static int[][] itemTable = {{0, 0, 0, 0, 340, 8, 1}, {0, 0, 0, 0, 340, 8, 1}, {0, 0, 0, 0, 216, 8, 0}, {0, 0, 0, 0, 216, 8, 1}};

    /**
     * Saved as byte 1 or 0 at offset 3 of the buffer that writeSaveData writes.
     */
    private static boolean writeMode = true;

    static byte[][] frameData = new byte[18 + 1][];
    static int counterV;
    static boolean busy2;
    static int lastKey2;
    static int cameraX2, cameraY;
    static short[][] unitStats;
    static byte[][] inventoryIds;
    static byte[][] inventoryCounts;
    /**
     * Holds 3 entries of 16 bytes each, overwritten from bytes 0-47 of the record that
     * loadSaveData reads.
     */
    static byte[][][] savedTileLayers = new byte[3][1][16];
    static byte[][][] enemyStats = new byte[3][1][16];
    /**
     * Replaced by three shorts in loadSaveData; the default 200 equals the maximum of the player
     * health gauge that paintScene draws.
     */
    static int[] maxHealth = {200, 200, 200};
    static byte[][][] cellData;

    static byte animationData[];
    static byte[] itemFlags;
    static boolean showMinimap;
    static int lastGauge, lastItemType, lastHealth, lastScore;
    static boolean hudHidden;
    static int panelHeight;
    static int fadeTimer;
    static int barHeight;
    static boolean bossFlag;
    static boolean hasWeapon;
    static int timerHandle;
    static boolean refocus;
    /**
     * Set to true by paintScene each time it paints widget 1.
     */
    private static boolean itemCollected;
    static int energy;
    static int playerIndex;
    static Unit[][][] entityGrid;
    static Unit[][][] entityCells;
    static Unit player2;
    static int currentLevel;
    static short[][] mapTiles;
    static int[][] overlays;
    static int currentMapX, currentMapY, savedMapIndex, checksum;
    static int difficulty;
    static byte[] mapIndexBytes;
    static Unit activeEntity;
    static int pathCursor;
    static int chosenIndex;
    /**
     * Allocated on the first save and reused by every later save.
     */
    private static byte[] saveBuffer2;
    static byte[] pendingBytes;
    static byte saveFlags;
    static int pendingFlag;
    static int objectCount;
    /**
     * Draw list for the current frame; only the first objectCount entries are valid.
     */
    static Unit[] activeObjects;
    static byte[][] frameBytes;
    static int[] hudValues;
    /**
     * Last sequence given to widgets[2], so paintScene calls setSequence only when the zone state
     * changes.
     */
    private static int lastZoneState;
    static Unit activeMenuObject;
    static int menuMode;

    static void writeSaveData()
    {
        // 9 bytes hold the 6 header bytes plus at most 3 bytes from mapIndexBytes; a longer
        // mapIndexBytes would run past the end of the buffer.
        if (saveBuffer2 == null)
        {
            saveBuffer2 = new byte[9];
        }

        // Recomputed from the current map coordinates right before writing, so the stored index
        // matches the current map.
        savedMapIndex = findIndex(currentMapX, currentMapY);

        int index = 0;
        // Each int is cast to byte, so only its low 8 bits are kept; for example, a checksum of
        // 300 is stored as 44.
        saveBuffer2[index++] = (byte) pendingFlag;
        saveBuffer2[index++] = (byte) savedMapIndex;
        saveBuffer2[index++] = (byte) checksum;
        saveBuffer2[index++] = (byte) (writeMode ? 1 : 0);
        saveBuffer2[index++] = (byte) difficulty;
        saveBuffer2[index++] = saveFlags;

        for (int i = 0; i < mapIndexBytes.length; i++)
        {
            saveBuffer2[index++] = mapIndexBytes[i];
        }

        // The whole 9-byte buffer is passed as record 1.
        writeRecord(1, saveBuffer2);
    }

    /**
     * Unpacks record 2 at fixed offsets into the static arrays and fields, then returns the
     * current map coordinates. Those coordinates change only when the flag byte is 0; otherwise
     * the method returns the values the fields already hold.
     */
    static int[] loadSaveData(int index)
    {
        int[] result = new int[2];
        pendingBytes = readRecord(2);

        int pos = 0;

        // Bytes 0-47.
        for (int i = 0; i < 3; i++)
        {
            for (int j = 0; j < 16; j++)
            {
                savedTileLayers[i][0][j] = pendingBytes[pos++];
            }
        }

        // Bytes 48-95.
        for (int i = 0; i < 3; i++)
        {
            for (int j = 0; j < 16; j++)
            {
                enemyStats[i][0][j] = pendingBytes[pos++];
            }
        }

        // Bytes 96-101, two bytes per value.
        for (int i = 0; i < 3; i++)
        {
            maxHealth[i] = readShort(pendingBytes, pos);
            pos += 2;
        }

        // Bytes 102-401. Each cellData[i][0] must already exist with at least 100 entries.
        for (int i = 0; i < 3; i++)
        {
            for (int j = 0; j < 100; j++)
            {
                cellData[i][0][j] = pendingBytes[pos++];
            }
        }

        // Bytes 402-404.
        for (int i = 0; i < 3; i++)
        {
            animationData[i] = pendingBytes[pos++];
        }

        // Byte 405 is stored without the 0xff mask, so it keeps its sign; a stored 200 reads back
        // as -56.
        Unit.counter = pendingBytes[pos++];

        // Bytes 406-408, masked to the range 0..255.
        int flag = pendingBytes[pos++] & 0xff;
        checksum = pendingBytes[pos++] & 0xff;
        actionCode = pendingBytes[pos++] & 0xff;

        // Bytes 409-420 are read only when the flag is 0, so such a record needs 421 bytes; any
        // other flag stops the read after 409 bytes.
        if (flag == 0)
        {
            chosenIndex = pendingBytes[pos++] & 0xff;
            pathCursor = pendingBytes[pos++] & 0xff;
            // Skips bytes 411-414.
            pos += 4;
            // Bytes 415-418.
            Unit.storedValue = readInt(pendingBytes, pos);
            pos += 4;
            currentMapX = pendingBytes[pos++] & 0xff;
            currentMapY = pendingBytes[pos++] & 0xff;
        }

        result[0] = currentMapX;
        result[1] = currentMapY;
        return result;
    }

    static void resetObjects(boolean clear)
    {
        // Resetting the count alone empties the list for the next queue; clear also drops the
        // stored references.
        objectCount = 0;
        if (clear)
        {
            for (int i = 0; i < activeObjects.length; i++)
            {
                activeObjects[i] = null;
            }
        }
    }

    static void queueObject(Unit unit)
    {
        // At most 300 units are queued per frame; later ones are dropped without error, and
        // activeObjects needs at least 300 slots.
        if (objectCount < 300)
        {
            if (unit == player2)
            {
                Unit.updatePlayerDepth(unit);
            } else if (unit.type == 10 && unit.data[7] == 1)
            {
                // The addition binds before the shift, so this is ((y + 432) << 8) + x + 240. For
                // y=10 and x=20 that gives 442*256+260 = 113412, which sorts after ordinary units
                // on any row up to 441.
                unit.depth = ((unit.sprite.y >> 14) + 432 << 8) + (unit.sprite.x >> 14) + 240;
            } else if (unit.type != -100)
            {
                if (unit.type == 14 && unit.data[1] >= 0)
                {
                    // The unit takes its anchor's depth plus 1 and so sorts right after it; the
                    // anchor is looked up in entityGrid on the current map at index data[1].
                    Unit anchor = entityGrid[currentMapX][currentMapY][unit.data[1]];
                    unit.depth = ((anchor.sprite.y >> 14) << 8) + (anchor.sprite.x >> 14) + 1;
                } else if (unit.type == -200 && unit.data[1] == 3)
                {
                    // Depth 0 sorts this unit before every unit with a positive depth.
                    unit.depth = 0;
                } else if (unit.type == 3)
                {
                    Unit.updateSpecialDepth(unit);
                } else if (unit.type != 18)
                {
                    // Depth is the pixel row times 256 plus the pixel column. Because x stays
                    // below 256 on a 240-wide view, the row decides the order first; for example,
                    // y=50 and x=30 give 12830.
                    unit.depth = ((unit.sprite.y >> 14) << 8) + (unit.sprite.x >> 14);
                }
            }

            activeObjects[objectCount++] = unit;
        }
    }

    static void sortObjects()
    {
        // Sorts only the first objectCount entries in place.
        quickSort(activeObjects, 0, objectCount - 1);
    }

    // orders units by ascending depth so that lower ones are drawn on top
    private static void quickSort(Unit[] units, int lo, int hi)
    {
        // Recurses into the left part and continues the loop on the right part, which sorts both
        // sides without a second recursive call.
        while (true)
        {
            int i = lo;
            int j = hi;
            // The pivot is the depth of the middle element; (lo + hi) >> 1 halves the sum.
            int pivot = units[(lo + hi) >> 1].depth;

            while (true)
            {
                while (i < hi && units[i].depth < pivot) i++;
                while (j > lo && units[j].depth > pivot) j--;
                // When the scans have not crossed, the two units are swapped and both indices
                // move, so runs of equal depths still make progress.
                if (i <= j)
                {
                    Unit tmp = units[i];
                    units[i] = units[j];
                    units[j] = tmp;
                    i++;
                    j--;
                }
                if (i >= j) break;
            }

            // Elements lo..j are then sorted recursively, and lo moves to i for the next pass on
            // the right side.
            if (lo < j) quickSort(units, lo, j);
            if (hi <= i) return;
            lo = i;
        }
    }

    static void updateAllObjects(Unit[] units, int count)
    {
        // With flag false, the type-3 test in updateObjects always fails, so this call never
        // queues units of type 3.
        updateObjects(units, count, false);
    }

    static void updateObjects(Unit[] units, int count, boolean flag)
    {
        if (units != null)
        {
            for (int j = 0; j < count; j++)
            {
                // First test: the unit's health must not be -100 and Board.isVisible must accept
                // it. Units of type 3 on map (0,3) or (0,6) pass regardless.
                boolean visible = (units[j].health != -100 && Board.isVisible(units[j])) || (units[j].type == 3 && (currentMapY == 6 || currentMapY == 3) && currentMapX == 0);
                if (visible)
                {
                    // Second test, per type: types 1, 0 and 14 must be recorded on the current map
                    // in their own data slots, and type 14 also needs data[8] non-zero. Type 3
                    // needs flag and data[12] != -1. Every other type passes.
                    visible = (units[j].type != 1 || units[j].data[23] == currentMapX && units[j].data[24] == currentMapY) && (units[j].type != 0 || units[j].data[26] == currentMapX && units[j].data[27] == currentMapY) && (units[j].type != 14 || units[j].data[8] != 0 && units[j].data[14] == currentMapX && units[j].data[15] == currentMapY) && (units[j].type != 3 || flag && units[j].data[12] != -1);
                    if (visible)
                    {
                        queueObject(units[j]);
                    }
                }
            }

        }
    }

    /**
     * Draws in layers, from bottom to top: decals, the queued objects, markers and widgets, the
     * HUD when flag is set, letterbox bars, overlays and popups, and finally effects and markers
     * of the current cell.
     */
    static void paintScene(Graphics g, boolean flag)
    {
        int i = 0;
        for (; i < entityCells[currentMapX][currentMapY].length; i++)
        {
            Unit unit = entityCells[currentMapX][currentMapY][i];
            // Decals are drawn first so every queued object covers them; the screen position is
            // the world pixel minus the camera pixel.
            if (unit.type == 20)
            {
                Unit.drawDecal(g, unit.data, (unit.sprite.x >> 14) - (cameraX2 >> 14),
                        (unit.sprite.y >> 14) - (cameraY >> 14));
            }
        }

        // Objects paint in list order, so after sortObjects the smaller depths go down first and
        // later ones cover them.
        for (i = 0; i < objectCount; i++)
        {
            activeObjects[i].paint(g, true);
        }

        // An energy of -1 or less hides this frame.
        if (energy > -1)
        {
            sprites[3].drawFrame(g, energy,
                    (player2.sprite.x - cameraX2) >> 14,
                    (player2.sprite.y - cameraY) >> 14, 0);
        }

        Unit target;
        int zoneState;
        // currentTarget is called only while Unit.phase is between 6 and 9.
        if (Unit.phase >= 6 && Unit.phase <= 9
                && (target = currentTarget(true)) != null && target.health > 0)
        {
            int markerX = target.sprite.x - cameraX2;
            // -491520 + 262144 = -229376, which is 14 pixels up in the 14-bit fixed point that >>
            // 14 removes.
            int markerY = target.sprite.y - cameraY - 491520 + 262144;
            // 14400 is 120 squared; distances above it choose sequence 0, and all others choose
            // sequence 2.
            if (distanceSq(player2.sprite.x >> 14, player2.sprite.y >> 14,
                    target.sprite.x >> 14, target.sprite.y >> 14) > 14400)
            {
                zoneState = 0;
            } else
            {
                zoneState = 2;
            }
            if (zoneState != lastZoneState)
            {
                lastZoneState = zoneState;
                widgets[2].setSequence(zoneState);
            }
            // Targets whose stat 10 is 1 or 4 get no sequence-based offset.
            int kind = getStat(target.data[0], 10);
            if (kind != 1 && kind != 4)
            {
                if (target.sprite.sequence == 88 || target.sprite.sequence == 15 || target.sprite.sequence == 39)
                {
                    // 262144 and 524288 are 16 and 32 pixels in fixed point: these sequences shift
                    // the marker 16 px left and 32 px down, and the next group shifts it 16 px
                    // right and 32 px down.
                    markerX -= 262144;
                    markerY += 524288;
                }
                if (target.sprite.sequence >= 12 && target.sprite.sequence < 15 || target.sprite.sequence >= 36 && target.sprite.sequence < 39)
                {
                    markerX += 262144;
                    markerY += 524288;
                }
            }
            // Widget coordinates stay in fixed point, unlike the pixel coordinates passed to
            // drawFrame.
            widgets[2].x = markerX;
            widgets[2].y = markerY;
            widgets[2].update();
            widgets[2].paint(g);
        }
        if (subState == 0)
        {
            if (refocus)
            {
                widgets[6].x = (player2.sprite.x - cameraX2);
                widgets[6].y = (player2.sprite.y - cameraY);
                widgets[6].paint(g);
            }
            if (Unit.phase == 100)
            {
                widgets[10].x = (player2.sprite.x - cameraX2);
                widgets[10].y = (player2.sprite.y - cameraY);
                widgets[10].paint(g);
            }
        }
        if (subState == 1)
        {
            // In subState 1 the overlay is drawn twice: with true here, beneath the HUD, and with
            // false in the later switch, above it.
            drawOverlayWithFlag(g, true);
        }
        if (fadeTimer == 0 && activeEntity != null && state2 == 6 && subState == 0
                && Unit.phase != 100 && Unit.phase != 12 && Unit.phase != 11)
        {
            itemCollected = true;
            widgets[1].paint(g);
        }
        if (flag)
        {
            drawSlider(g);
        }
        if (Unit.showCounter)
        {
            setTabStop(0, Unit.counter);
            setTabStop(1, 4);
            // The previous color is restored after the counter box is filled, so later drawing is
            // unaffected.
            int clr = g.getColor();
            g.setColor(3100787);
            g.fillRect(130, 40, 120, 10);
            g.setColor(clr);
            Board.drawText(g, fonts, null, 0, 33,
                    0, 190, 45, 3);
        }
        // Replaces any clip left by earlier drawing with the full 240x432 screen before the HUD is
        // drawn.
        g.setClip(0, 0, 240, 432);
        if (flag)
        {
            // Because this stays 1, the gauge in case 4 depends only on hasWeapon.
            int weaponRequired = 1;
            if (lastGauge != hudValues[2]
                    && getElement(hudValues[1], 21) == 4)
            {
                lastGauge = hudValues[2];
            }
            if (hudValues[1] != -1
                    && lastItemType != getElement(hudValues[1], 21))
            {
                lastItemType = getElement(hudValues[1], 21);
            }
            if (lastHealth != player2.data[7])
            {
                lastHealth = player2.data[7];
            }
            if (Unit.focused != null && Unit.focused.data[12] < 101 && state2 == 6
                    && subState == 0 && Unit.focused.health > 0)
            {
                Unit.drawFocus(g, Unit.focused);
            }
            // busy2 is forced true while the HUD draws and is put back to its prior value at the
            // end of the block.
            boolean wasBusy = busy2;
            busy2 = true;
            counterV = 8;
            fonts[0].selectPalette(0);
            counterV = 8;
            fonts[0].selectPalette(0);
            g.setColor(0);
            // Black strip covering the bottom 40 rows, y 392-431.
            g.fillRect(0, 432 - 40, 240, 40);
            sprites[19].drawFrame(g, 0, 0, 432, 0);
            if (hudValues[1] != -1)
            {
                int itemKind = getElement(hudValues[1], 21);
                int iconBase = getElement(hudValues[1], 19);
                int emptyFrame = iconBase + 0 + 2;
                int fullFrame = iconBase + 0 + 5 + 2;
                byte filled = frameBytes[currentLevel][hudValues[1]];
                int slotCount = getElement(hudValues[1], 13);
                int itemIcon = getElement(hudValues[1], 12);
                byte[] box = sprites[19].getBox(0, 1);
                int boxX = box[0] & 255;
                // Works out to 408 + box[1]. box[1] is not masked, so it is signed and can be
                // negative, while x, width and height are masked to 0..255.
                int boxY = (0 + 432 + box[1] - 48 + 24);
                int boxW = box[2] & 255;
                int boxH = box[3] & 255;
                switch (itemKind)
                {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    default:
                        if (itemIcon != -1)
                        {
                            Painter.drawIcon(g, itemIcon, boxX, boxY, boxW,
                                    boxH, false, false, true, true);
                            setTabStop(0, Painter.getAmount(itemIcon, currentLevel));
                            Painter.drawText(g, fonts, null, 0, 9,
                                    0, boxX, boxY, boxW, boxH, 0, 40);
                            // A timer is allocated only while no slot is filled and no handle is
                            // held.
                            if ((frameBytes[currentLevel][hudValues[1]] == 0)
                                    && (timerHandle == -1))
                            {
                                timerHandle = allocTimer();
                            }
                            byte[] slotBox = sprites[19].getBox(0, 0);
                            int[] frameRect = getLayerRect(sprites[19], emptyFrame);
                            int slotWidth = frameRect[2] - frameRect[0];
                            // Centres the slot row in the box. For example, width 100, slot width
                            // 12 and 5 slots give (100-60)/2 = 20, so the slots start at x+20,
                            // x+32 and so on.
                            int slotOffset = ((slotBox[2] & 255) - slotWidth * slotCount) / 2;
                            for (int s = 0; s < slotCount; s++)
                            {
                                int slotX = ((slotBox[0] & 255) + slotWidth * s
                                        + slotOffset);
                                sprites[19].drawFrame(g, emptyFrame, slotX,
                                        (432 + slotBox[1] - 48 + 24),
                                        0);
                                // Every slot draws the empty frame, and the first filled slots get
                                // the full frame (iconBase+7) drawn over it.
                                if (s < filled)
                                {
                                    sprites[19].drawFrame(g, fullFrame, slotX,
                                            (432 + slotBox[1] - 48
                                                    + 24),
                                            0);
                                }
                            }
                        }
                        break;
                    case 4:
                        if (hasWeapon || weaponRequired == 0)
                        {
                            byte[] gaugeBox = sprites[19].getBox(0, 0);
                            int gaugeMax = 0;
                            int gaugeValue = 0;
                            if (itemKind == 4)
                            {
                                gaugeMax = 2800;
                                // The gauge shows the remainder; hudValues[2]=700 fills 2100 of
                                // 2800.
                                gaugeValue = 2800 - hudValues[2];
                            }
                            drawTiledBox(g, sprites[19], 50, 0, 49, 0,
                                    gaugeMax, gaugeValue,
                                    gaugeBox[0] & 255,
                                    (432 + gaugeBox[1] - 48 + 24),
                                    gaugeBox[2] & 255, gaugeBox[3] & 255, 0, 0, 0);
                        }
                        break;
                }
                int badgeIcon = getElement(hudValues[1], 18);
                byte[] badgeBox = sprites[19].getBox(0, 2);
                Painter.drawIcon(g, badgeIcon, badgeBox[0] & 255,
                        (432 + badgeBox[1] - 48 + 24),
                        badgeBox[2] & 255, badgeBox[3] & 255,
                        false, false, true, true);
            }
            sprites[19].drawFrame(g, 1, 0, 0 + 0, 0);
            // -1 means no slot was found, and the weapon icon is then skipped.
            int towerSlot = findTowerSlot(currentLevel, 7);
            byte[] slotRect = sprites[19].getBox(1, 0);
            int weaponX = slotRect[0] & 255;
            // + binds tighter than &, so this is slotRect[1] & 255, an unsigned 0..255.
            int weaponY = 0 + slotRect[1] & 255;
            int weaponW = slotRect[2] & 255;
            int weaponH = slotRect[3] & 255;
            if (towerSlot != -1)
            {
                Painter.drawIcon(g, inventoryIds[currentLevel][towerSlot],
                        weaponX - 3, weaponY, weaponW, weaponH, false,
                        false, true, true);
                // The amount text appears only when the flag byte for the item's stat 17 is above
                // 1.
                if (itemFlags[unitStats[(inventoryIds[currentLevel][towerSlot])][17]] > 1)
                {
                    setTabStop(0, Painter.getAmount(
                            inventoryIds[currentLevel][towerSlot], currentLevel));
                    Painter.drawText(g, fonts, null, 0, 9,
                            0, weaponX, weaponY, weaponW, weaponH, 0, 40);
                }
            }
            byte[] portraitBox = sprites[19].getBox(1, 1);
            int portraitX = portraitBox[0] & 255;
            int portraitY = 0 + portraitBox[1] & 255;
            int portraitFrame = overlays[player2.data[4]][0];
            sprites[6].drawFrame(g, portraitFrame, portraitX, portraitY, 0);
            byte[] nameBox = sprites[19].getBox(1, 3);
            int nameX = nameBox[0] & 255;
            int nameY = 0 + nameBox[1] & 255;
            int nameW = nameBox[2] & 255;
            int nameH = nameBox[3] & 255;
            int portraitIndex = player2.data[4];
            int nameText = overlays[portraitIndex][1];
            Painter.drawText(g, fonts, null, 9, nameText, 0,
                    nameX, nameY, nameW, nameH, 0, 24);
            byte[] healthBox = sprites[19].getBox(1, 4);
            int healthX = healthBox[0] & 255;
            int healthY = 0 + healthBox[1] & 255;
            int healthW = healthBox[2] & 255;
            int healthH = healthBox[3] & 255;
            int barFrame = 45;
            // Health below 66 uses frame 47 and sets bossFlag, below 134 uses frame 46, and
            // anything else uses frame 45; 100, for example, uses 46. The gauge scale is 200.
            if (player2.data[7] < 66)
            {
                bossFlag = true;
                barFrame = 47;
            } else if (player2.data[7] < 134)
            {
                barFrame = 46;
            }
            // Frame 48 draws the bar's background before the bar itself.
            sprites[19].drawFrame(g, 48, healthX, healthY, 0);
            drawTiledBox(g, sprites[19], barFrame, 0, 0, 0, 200,
                    player2.data[7], healthX, healthY, healthW, healthH, 0, 0,
                    16);
            counterV = 0;
            busy2 = wasBusy;
        }
        if (barHeight > 0)
        {
            g.setColor(0);
            g.fillRect(0, 0, 240, barHeight);
            // The bottom bar is one row taller; with barHeight 20, the top covers rows 0-19 and
            // the bottom covers rows 411-431.
            g.fillRect(0, 432 - barHeight - 1, 240, barHeight + 1);
        }
        if (!hudHidden)
        {
            paintHudLayer(g);
        }
        if (showMinimap)
        {
            drawOverlay(g);
            Painter.paintPopup(g);
        }
        switch (subState)
        {
            default:
                break;
            case 1:
                drawOverlayWithFlag(g, false);
                break;
            case 2:
                if (activeMenuObject != null)
                {
                    switch (menuMode)
                    {
                        case 1:
                        case 3:
                            Painter.paintPopup(g);
                            break;
                        case 7:
                            paintStage(g);
                            break;
                        case 12:
                            drawCommandPanel(g);
                            break;
                        case 0:
                        case 2:
                        case 4:
                        case 5:
                        case 6:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        default:
                            break;
                    }
                }
                break;
            case 3:
                paintStage(g);
                break;
        }
        // Scans every cell but acts only on the current one. Markers get world pixel positions
        // with no camera offset, and their last argument is whether data[0] equals 1.
        for (int mapX = 0; mapX < entityCells.length; mapX++)
        {
            if (entityCells[mapX] != null)
            {
                for (int mapY = 0; mapY < entityCells[mapX].length; mapY++)
                {
                    if (entityCells[mapX][mapY] != null)
                    {
                        for (int index = 0;
                             index < entityCells[mapX][mapY].length;
                             index++)
                        {
                            if (mapX == currentMapX && mapY == currentMapY)
                            {
                                switch (entityCells[mapX][mapY][index].type)
                                {
                                    default:
                                        break;
                                    case 21:
                                        Unit.drawEffect(g, (entityCells[mapX][mapY][index].data));
                                        break;
                                    case 22:
                                        if (mapX == currentMapX && mapY == currentMapY)
                                        {
                                            Unit.drawMarker(g, (entityCells[mapX][mapY][index].data),
                                                    entityCells[mapX][mapY][index].sprite.x >> 14,
                                                    entityCells[mapX][mapY][index].sprite.y >> 14,
                                                    entityCells[mapX][mapY][index].data[0] == 1);
                                        }
                                        break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    static void renderTiles(boolean flag)
    {
        // paintScene reads state2 and subState, so while drawing they are replaced by renderState
        // and renderSubState with player 0 selected. All three are restored afterwards.
        int savedState = state2;
        int savedSubState = subState;
        int savedPlayer = playerIndex;
        selectPlayer(0);
        state2 = renderState;
        subState = renderSubState;
        Graphics g = backGraphics;
        short[][] tiles = mapTiles;
        Sprite2 tileSprite = sprites[5];
        // Camera values are fixed point; >> 14 gives pixels.
        int scrollX = cameraX2 >> 14;
        int scrollY = cameraY >> 14;
        int wrapY = 0;
        int wrapX = 0;
        // Tiles are 16 px. With scrollX=100, columns 6 to 340/16=21 are drawn, and column 6 lands
        // at x = -100+96 = -4.
        int firstCol = scrollX / 16;
        int firstRow = scrollY / 16;
        int right = scrollX + 240;
        int bottom = scrollY + 432;
        int lastCol = right / 16;
        int lastRow = bottom / 16;
        // wrapX and wrapY are 0 here, so the clamp always applies and the modulo branches below
        // are not taken.
        if (wrapX == 0 && lastCol >= tiles.length)
        {
            lastCol = tiles.length - 1;
        }
        if (wrapY == 0 && lastRow >= tiles[0].length)
        {
            lastRow = tiles[0].length - 1;
        }
        int columns = tiles.length;
        int rows = tiles[0].length;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // The caller's clip is saved and then restored after the tiles are drawn, so the tiles are
        // clipped to the screen without changing the clip that paintScene starts with.
        g.setClip(0, 0, 240, 432);
        for (int col = firstCol; col <= lastCol; col++)
        {
            for (int row = firstRow; row <= lastRow; row++)
            {
                int tileCol = col;
                int tileRow = row;
                if (wrapX == 1)
                {
                    tileCol = col % columns;
                }
                if (wrapY == 1)
                {
                    tileRow = row % rows;
                }
                // Masking with 65535 reads the short as an unsigned frame index from 0 to 65535;
                // the array is indexed [column][row].
                tileSprite.drawFrame(g, tiles[tileCol][tileRow] & 65535,
                        -scrollX + (col << 4),
                        -scrollY + (row << 4), 0);
            }
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        paintScene(backGraphics, flag);
        state2 = savedState;
        subState = savedSubState;
        selectPlayer(savedPlayer);
        // Runs after the state, substate and player are restored.
        setClipToBackground();
    }

    // zone 0 wraps around; the others are consecutive ranges of 737280
    static boolean isInZone(int zone, int position)
    {
        // Zones 1-7 cover [368640 + 737280*(zone-1), 368640 + 737280*zone). 5529600 = 368640 +
        // 7*737280 is where zone 8 would begin, so zone 0 takes that range plus everything below
        // 368640. For example, 400000 lies in zone 1, and 6000000 lies in zone 0.
        if (zone == 0)
        {
            if (position >= 5529600 || position < 368640)
            {
                return true;
            }
        } else if (position >= 368640 + 737280 * (zone - 1) && position < 368640 + zone * 737280)
        {
            return true;
        }
        return false;
    }

}
