/*
 * Holds the shared static state of one game screen, with routines that unload and assign sprite
 * slots, look units up, and step every unit each frame. Units live in per-map arrays indexed by
 * the current map coordinates currentMapX and currentMapY, and only the current map's units act or
 * lose their sprite sheets. Sprite sets sit in the spriteSets array; mapBytes and slotCache record
 * which set index each bank, row and lane uses, with -1 meaning none. updateUnits drives the
 * frame: the player sprite, then the map units, then the pooled projectile and effect units in
 * activeUnits, whose state and timers are kept in their values arrays. Positions are fixed point
 * with 14 fraction bits, so posX >> 14 gives pixels and pixels / 16 gives a tile.
 */
import javax.microedition.lcdui.Canvas;

// Main game canvas
public final class GameCanvas extends Canvas implements Painter2, Runnable {
    static boolean active = false;
    static int subState;

    static boolean loaded;
    static Sprite2[] spriteSets;
    static Sprite2[] altSpriteSets;
    static Sprite[] panelSets;

    static int frameCount;
    static int frameDelay = 50;

    static int itemCount;

    static int mode;
    static short[] packedShorts;

    static int[] mapIndexes;
    static int[] pathBuffer;
    static int[] distances;
    private static long lastTime;

    /**
     * One slot for each of 19 pages; the inner arrays are left null here and must be set before
     * use.
     */
    static short[][] pageOffsets = new short[19][];
    static byte[] buffer = new byte[100];
    /**
     * Reused two-int output buffer: updateUnits passes it to Painter.sweepPath, which writes the
     * reached fixed-point x and y into it.
     */
    static int[] indexPair = new int[2];

    static int cameraX2;
    static int cameraY;

    static short[][] unitStats;
    /**
     * Three outer groups, each one row of 16 bytes.
     */
    static byte[][][] enemyStats = new byte[3][1][16];

    static byte[] animationData;
    static byte[] itemFlags;

    static int scrollX2;
    static int activeIndex;

    static int frameCounter;

    static int[][] sideCounts;

    /**
     * This and the other Unit grids are indexed [mapX][mapY][i], so each map cell keeps its own
     * array of units.
     */
    static Unit[][][] entityGrid;
    static Unit[][][] enemyUnits;
    static Unit[][][] choiceEvents;
    static Unit[][][] trackEvents;
    static Unit[][][] dialogEvents;
    static Unit[][][] actionEvents;

    static Unit player2;
    static Unit[] allUnits;
    static int currentLevel;
    static Unit[][][] itemEvents;

    static short[][] mapTiles;
    static byte[] mapBytes;
    /**
     * Indexed [bank][row][lane]; each entry is a spriteSets index, -1 for none, or -2 for a lane
     * still waiting for resolveSlotCache.
     */
    static byte[][][] slotCache;

    static int currentMapX;
    static int currentMapY;

    static int selectedUnit;

    /**
     * Per-row and per-column redirections used by assignSlotForUnit; -1 means the row or column is
     * not redirected.
     */
    private static byte[] rowRemap;
    private static byte[] colRemap;

    /**
     * Pool of projectile and effect units; values[0] is 0 for a free entry, and values[1] is the
     * phase within its state.
     */
    static Unit[] activeUnits;

    static Board gameLogic;

    private static GameCanvas instance;
    private static Thread gameThread;

    /**
     * Time step for this frame; updateUnits multiplies rates by it, often dividing by 1000, and
     * adds it to the values[16] timers.
     */
    static long frameDelta;

    /**
     * Releases graphics for the current map. The flags choose whether the HUD set (spriteSets[5])
     * and the bank sets go too; units on map keepX,keepY keep their sheets unless freeAllUnits is
     * set.
     */
    static void unloadLevel(boolean freeHud, boolean freeItems, boolean freeAllUnits, int keepX,
                            int keepY) {
        int savedX = player2.sprite.posX;
        int savedY = player2.sprite.posY;

        // Parks the player at the map's far edge (tile counts times 16) while the slot links are
        // refreshed, and restores the saved fixed-point position after.
        player2.sprite.setX(mapTiles.length << 4);
        player2.sprite.setY(mapTiles[0].length << 4);

        int index = 0;
        // index moves on only when isItemReady reports the item ready, so updateSlotLinks runs
        // again and again on one item until it does.
        while (index < itemCount) {
            updateSlotLinks();
            if (isItemReady(index)) {
                index++;
            }
        }

        player2.sprite.posX = savedX;
        player2.sprite.posY = savedY;

        resetAllSlots();

        // Only the current map's entity, enemy, track, item and action units drop their sheets
        // here; choice and dialog units are left alone.
        for (int i = 0; i < entityGrid[currentMapX][currentMapY].length; i++) {
            entityGrid[currentMapX][currentMapY][i].sprite.sheet = null;
        }

        for (int i = 0; i < enemyUnits[currentMapX][currentMapY].length; i++) {
            enemyUnits[currentMapX][currentMapY][i].sprite.sheet = null;
        }

        for (int i = 0; i < trackEvents[currentMapX][currentMapY].length; i++) {
            trackEvents[currentMapX][currentMapY][i].sprite.sheet = null;
        }

        for (int i = 0; i < itemEvents[currentMapX][currentMapY].length; i++) {
            itemEvents[currentMapX][currentMapY][i].sprite.sheet = null;
        }

        for (int i = 0; i < actionEvents[currentMapX][currentMapY].length; i++) {
            actionEvents[currentMapX][currentMapY][i].sprite.sheet = null;
        }

        if (freeHud) {
            spriteSets[5].dispose();
            spriteSets[5] = null;
        }

        if (freeItems) {
            int i;
            // Frees each bank's sprite set and marks the bank -1, so a set shared by two banks is
            // disposed once and the second bank, finding null, keeps its index.
            for (i = 0; i < mapBytes.length; i++) {
                if (mapBytes[i] >= 0 && spriteSets[mapBytes[i]] != null) {
                    spriteSets[mapBytes[i]].dispose();
                    spriteSets[mapBytes[i]] = null;
                    mapBytes[i] = -1;
                }
            }

            for (int row = 0; row < 10; row++) {
                for (int col = 0; col < 10; col++) {
                    // Lanes are read in order, so the highest lane with a set wins; all four lanes
                    // are reset to -1 either way, and clearTile runs once per cell on that set.
                    byte slotValue = -1;
                    for (int slot = 0; slot < 4; slot++) {
                        if (slotCache[row][col][slot] >= 0) {
                            slotValue = slotCache[row][col][slot];
                        }

                        slotCache[row][col][slot] = -1;
                    }

                    if (slotValue >= 0 && spriteSets[slotValue] != null) {
                        clearTile(spriteSets[slotValue], col);
                    }
                }
            }
        }

        for (int i = 0; i < allUnits.length; i++) {
            // sameMap is 1 when the unit's values[26], values[27] equal keepX, keepY; isSpecial is
            // 1 for kindOf 2 or 4.
            int sameMap = allUnits[i].values[26] == keepX && allUnits[i].values[27] == keepY ? 1 : 0;
            int isSpecial = Unit.kindOf(allUnits[i]) != 2 && Unit.kindOf(allUnits[i]) != 4 ? 0 : 1;
            // A sheet is kept unless freeAllUnits is set, or the unit is on another map, is not
            // the allUnits entry numbered currentLevel, and is not special. A unit with
            // values[26]=keepX and values[27]=keepY keeps its sheet when freeAllUnits is false.
            if ((freeAllUnits || sameMap == 0 && i != currentLevel && isSpecial == 0)
                    && allUnits[i].sprite.sheet != null) {
                allUnits[i].sprite.sheet = null;
            }
        }

        // spriteSets[6] is always disposed, whatever the flags say.
        if (spriteSets[6] != null) {
            spriteSets[6].dispose();
            spriteSets[6] = null;
        }

        clearBackbuffer(0);
        System.gc();
    }

    /**
     * Threads nextSlot through each unit in order, so every call sees the slots handed out before
     * it; the returned value is the next free index for the caller's next batch.
     */
    static int assignSlotsForUnits(byte[] slotMap, int nextSlot, byte[][][] slots, Unit[] units) {
        for (int i = 0; i < units.length; i++) {
            nextSlot = assignSlotForUnit(slotMap, nextSlot, slots, units[i]);
        }

        return nextSlot;
    }

    /**
     * Reserves sprite slots for one unit and returns the updated next free index. slotMap maps a
     * (row, col) pair to a spriteSets index; slots is filled at [col][column][lane].
     */
    static int assignSlotForUnit(byte[] slotMap, int nextSlot, byte[][][] slots, Unit unit) {
        if (unit.kind == 3) {
            // Kind 3 units ask assignSlots for their own row, column and lane; stat 10 values 0,
            // 3, 5 and 7 also need lane 2.
            nextSlot = assignSlots(unit.values[0], unit.values[1], unit.values[2], slotMap, nextSlot,
                    slots);

            int stat;
            if ((stat = getStat(unit.values[0], 10)) == 0 || stat == 3 || stat == 5 || stat == 7) {
                nextSlot = assignSlots(unit.values[0], unit.values[1], 2, slotMap, nextSlot, slots);
            }
        } else if (unit.kind != 0 || (unit.values[26] == currentMapX && unit.values[27] == currentMapY)) {
            int row = unit.values[0];
            int col;
            if ((col = unit.values[1]) >= 0) {
                // Rows start at 4, so row 4 is the first block of ten; row 5 column 3 gives idx
                // (5-4)*10+3 = 13. A row below 4 gives a negative index.
                int idx = (row - 4) * 10 + col;
                if (slotMap[idx] < 0) {
                    // A new row/column pair takes nextSlot, which then moves past every spriteSets
                    // entry already loaded, stopping at 40.
                    slotMap[idx] = (byte) nextSlot++;
                    // skip to the next unused sprite slot
                    for (; nextSlot < 40 && spriteSets[nextSlot] != null; nextSlot++) {
                        ;
                    }
                }

                if (unit.kind == 0 || unit.kind == 1) {
                    int slotCol = unit.values[2];
                    int slotIndex = getUnitSlot(unit);
                    // The first unit to claim a lane keeps it; later units with the same column
                    // and lane do not overwrite it.
                    if (slots[col][slotCol][slotIndex] < 0) {
                        slots[col][slotCol][slotIndex] = slotMap[idx];
                    }

                    // Kind 1 units on a redirected row also claim slots on the target row, using
                    // the column's redirect when it has one, with the same extra lane 2 rule as
                    // kind 3.
                    if (unit.kind == 1 && rowRemap[col] != -1) {
                        if (colRemap[slotCol] != -1)
                            slotCol = colRemap[slotCol];

                        nextSlot = assignSlots(rowRemap[col], slotCol, slotIndex, slotMap, nextSlot, slots);

                        int stat;
                        if ((stat = getStat(rowRemap[col], 10)) == 0 || stat == 3 || stat == 5 || stat == 7) {
                            nextSlot =
                                    assignSlots(rowRemap[col], slotCol, 2, slotMap, nextSlot, slots);
                        }
                    }
                }
            }
        }

        return nextSlot;
    }

    /**
     * Each lane of each of the 10 banks is scanned for its first -2 entry. When the bank has a
     * loaded set, Board.fillSlots fills that lane from it; otherwise only that entry becomes -1.
     * In both cases the scan of that lane stops there, so only the first marked entry is handled
     * per call.
     */
    static void resolveSlotCache() {
        for (int bank = 0; bank < 10; bank++) {
            for (int lane = 0; lane < 4; lane++) {
                int row = 0;
                while (row < slotCache[bank].length) {
                    if (slotCache[bank][row][lane] != -2) {
                        row++;
                        continue;
                    }

                    if (mapBytes[bank] >= 0) {
                        Board.fillSlots(slotCache[bank], spriteSets[mapBytes[bank]], lane);
                    } else {
                        slotCache[bank][row][lane] = -1;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Picks which values entry holds the unit's sprite lane: kind 0 uses values[3], kind 1
     * values[14], kind 2 values[6], kind 3 values[2]; any other kind gets lane 0.
     */
    static int getUnitSlot(Unit unit) {
        int index = -1;
        switch (unit.kind) {
            case 0:
                index = 3;
                break;
            case 1:
                index = 14;
                break;
            case 2:
                index = 6;
                break;
            case 3:
                index = 2;
                break;
        }

        if (index >= 0) return unit.values[index];

        return 0;
    }

    /**
     * Looks up the unit on a tile: the tile flags choose the unit table and the tile index is the
     * position within it.
     */
    static Unit getUnitAt(int x, int y) {
        return getUnitByIndex(getTileFlags(x, y), getTileIndex(x, y));
    }

    /**
     * Returns null for a negative index, an unknown type, or an index past the end of the chosen
     * table. Types 3 and 6 read only the current map's arrays.
     */
    static Unit getUnitByIndex(int type, int index) {
        int cx = currentMapX;
        int cy = currentMapY;
        int mx = cx;
        int i4 = index;
        int i5 = type;
        Unit unit = null;
        if (i4 > -1) {
            switch (i5) {
                case 1:
                    if (i4 < allUnits.length) {
                        unit = allUnits[i4];
                    }
                    break;
                case 2: {
                    // packed index: bits 10-12 map x, bits 7-9 map y, the other bits the slot
                    int rowBits = extractBits(i4, '\u1c00');
                    int colBits = extractBits(i4, '\u0380');
                    int offset;
                    // Clearing bits 7 to 12 leaves the slot; for example 2181 & ~0x1f80 gives 5.
                    // Only the slot is bounds checked; the map bits are used as given.
                    if ((offset = i4 & ~'\u1f80') < trackEvents[rowBits][colBits].length) {
                        unit = trackEvents[rowBits][colBits][offset];
                    }
                    break;
                }
                case 3:
                    if (i4 < itemEvents[mx][cy].length) {
                        unit = itemEvents[mx][cy][i4];
                    }
                    break;
                case 4:
                    if (i4 < ((Object[]) null).length) {
                        unit = null;
                    }
                    break;
                case 6:
                    if (i4 < trackEvents[mx][cy].length) {
                        unit = trackEvents[mx][cy][i4];
                    }
                    break;
            }
        }
        return unit;
    }

    /**
     * Steps one frame: the player sprite first, then the current map's entity, enemy, choice and
     * action units, then every pooled unit in activeUnits by its state.
     */
    static void updateUnits() {
        player2.sprite.update();
        for (int i = 0; i < entityGrid[currentMapX][currentMapY].length; i++) {
            entityGrid[currentMapX][currentMapY][i].act();
        }

        for (int i = 0; i < enemyUnits[currentMapX][currentMapY].length; i++) {
            enemyUnits[currentMapX][currentMapY][i].act();
        }

        for (int i = 0; i < choiceEvents[currentMapX][currentMapY].length; i++) {
            choiceEvents[currentMapX][currentMapY][i].act();
        }

        for (int i = 0; i < actionEvents[currentMapX][currentMapY].length; i++) {
            actionEvents[currentMapX][currentMapY][i].act();
        }

        for (int i = 0; i < activeUnits.length; i++) {
            activeUnits[i].sprite.update();
            if (activeUnits[i].values[0] != 0) {
                switch (activeUnits[i].values[0]) {
                    // State 1 moves toward a target and then lingers, checking for a hit against
                    // the player.
                    case 1: {
                        int idx = i;
                        int[] bounds;
                        int x0 = (bounds = getRect(activeUnits[idx].sprite))[0];
                        int y0 = bounds[1];
                        int width = bounds[2] - bounds[0];
                        int height = bounds[3] - bounds[1];
                        Sprite playerSprite;
                        // The player area passed to checkHit is 16 by 16 pixels, starting 8 pixels
                        // left of and above the player's pixel position.
                        int camX = ((playerSprite = player2.sprite).posX >> 14) - 8;
                        Sprite playerSpriteY;
                        int camY = ((playerSpriteY = player2.sprite).posY >> 14) - 8;
                        switch (activeUnits[idx].values[1]) {
                            case 0: {
                                int i9 = idx;
                                int dt = (int) frameDelta;
                                // values[12] is a rate per second applied to values[10], so it is
                                // scaled by dt/1000, while values[13] is taken from values[12] as
                                // dt times itself with no division. Once values[10] falls to 0 it
                                // stays clamped and values[13] is zeroed.
                                int gain = (activeUnits[i9].values[12] * dt) / 1000;
                                activeUnits[i9].values[10] += gain;
                                int loss = activeUnits[i9].values[13] * dt;
                                activeUnits[i9].values[12] -= loss;
                                if (activeUnits[i9].values[10] <= 0) {
                                    activeUnits[i9].values[10] = 0;
                                    activeUnits[i9].values[13] = 0;
                                }

                                // The velocity values[6], values[7] are scaled by values[8] and
                                // dt/1000; with values[6]=1, values[8]=16384 and dt=50, dx = 819
                                // fixed-point units.
                                int dx = (activeUnits[i9].values[6] * dt * activeUnits[i9].values[8]) / 1000;
                                int dy = (activeUnits[i9].values[7] * dt * activeUnits[i9].values[8]) / 1000;
                                activeUnits[i9].sprite.posX += dx;
                                activeUnits[i9].sprite.posY += dy;
                                // Passing the target values[4] on x snaps to it and zeroes the x
                                // velocity, so the unit never overshoots; y does the same with
                                // values[5].
                                if ((activeUnits[i9].values[6] > 0
                                        && activeUnits[i9].sprite.posX >= activeUnits[i9].values[4])
                                        || (activeUnits[i9].values[6] < 0
                                        && activeUnits[i9].sprite.posX <= activeUnits[i9].values[4])) {
                                    activeUnits[i9].values[6] = 0;
                                    activeUnits[i9].sprite.posX = activeUnits[i9].values[4];
                                }

                                if ((activeUnits[i9].values[7] > 0
                                        && activeUnits[i9].sprite.posY >= activeUnits[i9].values[5])
                                        || (activeUnits[i9].values[7] < 0
                                        && activeUnits[i9].sprite.posY <= activeUnits[i9].values[5])) {
                                    activeUnits[i9].values[7] = 0;
                                    activeUnits[i9].sprite.posY = activeUnits[i9].values[5];
                                }

                                int i15 = idx;
                                // Phase 0 ends once both velocity parts are zero or values[13] is
                                // zero; the hit check then runs and the unit switches to phase 1.
                                if ((idx < 0 || activeUnits[i15].values[0] == 0
                                        || ((activeUnits[i15].values[6] == 0 && activeUnits[i15].values[7] == 0)
                                        || activeUnits[i15].values[13] == 0))) {
                                    checkHit(idx, x0, y0, width, height, camX, camY, 16, 16);
                                    activeUnits[idx].values[1] = 1;
                                }
                                break;
                            }
                            case 1:
                                // Phase 1 lasts 10000 time units of values[16], checking for a hit
                                // every frame, then frees the entry.
                                activeUnits[idx].values[16] += (int) frameDelta;
                                if (activeUnits[idx].values[16] >= 10000) {
                                    activeUnits[idx].values[0] = 0;
                                } else {
                                    checkHit(idx, x0, y0, width, height, camX, camY, 16, 16);
                                }
                                break;
                        }
                        break;
                    }
                    // State 3 is a flying bullet: phase 0 moves it and resolves hits, phase 1
                    // plays an impact animation, and phase 2 is a short fade before the entry is
                    // freed.
                    case 3: {
                        int idx = i;
                        switch (activeUnits[idx].values[1]) {
                            case 0: {
                                int i3 = idx;
                                int flags;
                                // The low byte of values[15] is a flags index read through
                                // getElement; element 21 is its kind, and kind 5 triggers the
                                // player selection at the end of this phase.
                                int kind = getElement(
                                        flags = extractBits(activeUnits[i3].values[15], '\u00ff'), 21);
                                if (Board.isPassable(activeUnits[i3])) {
                                    // lowBits is a hit counter stored in bits 8 to 15: each hit
                                    // lowers it unless it is -1, zero stops the bullet, and it is
                                    // written back into values[15] after each pass.
                                    int lowBits = extractBits(activeUnits[i3].values[15], '\uff00');
                                    int highBits = extractBits(activeUnits[i3].values[15], 16711680);
                                    int k2 = getElement(flags, 12);
                                    int k3 = getElement(flags, 11);
                                    int k4 = getElement(flags, 23);
                                    int[] pathOut = indexPair;
                                    int dt = (int) frameDelta;
                                    int i5 = activeUnits[i3].values[12] * dt;
                                    activeUnits[i3].values[10] += i5;
                                    if (activeUnits[i3].values[10] < 0) {
                                        activeUnits[i3].values[10] = 0;
                                    }

                                    // values[9] moves by values[11]*dt, but is zeroed once its
                                    // sign matches values[11]'s, so it only moves toward zero.
                                    int i6 = activeUnits[i3].values[11] * dt;
                                    activeUnits[i3].values[9] += i6;
                                    if ((activeUnits[i3].values[11] > 0 && activeUnits[i3].values[9] > 0)
                                            || (activeUnits[i3].values[11] < 0 && activeUnits[i3].values[9] < 0)) {
                                        activeUnits[i3].values[9] = 0;
                                    }

                                    // Here the division by 1000 comes before the multiply by dt,
                                    // so small speed products truncate to 0 before dt is applied.
                                    int stepX = (activeUnits[i3].values[6] * activeUnits[i3].values[8] / 1000) * dt;
                                    int stepY = (activeUnits[i3].values[7] * activeUnits[i3].values[8] / 1000) * dt;
                                    int savedX = activeUnits[i3].sprite.posX;
                                    int savedY = activeUnits[i3].sprite.posY;
                                    Unit target = null;
                                    // Each pass sweeps from the last reached point toward this
                                    // frame's step; a flagged tile with a unit that is passed
                                    // through sets moved, and the loop sweeps on from the new
                                    // point.
                                    while (true) {
                                        boolean moved;
                                        if (lowBits == 0) {
                                            activeUnits[i3].values[1] = 2;
                                            activeUnits[i3].sprite.posX = savedX;
                                            activeUnits[i3].sprite.posY = savedY;
                                            moved = false;
                                        } else {
                                            moved = Painter.sweepPath(savedX, savedY,
                                                    activeUnits[i3].sprite.posX + stepX,
                                                    activeUnits[i3].sprite.posY + stepY, pathOut, false, 137);
                                        }
                                        // The target marked by updateOccupancy on the last pass is
                                        // released here before the next sweep, so a target stays
                                        // marked only while the bullet overlaps it.
                                        if (target != null) {
                                            if (target.kind < 9) {
                                                updateOccupancy(target, 0, true);
                                            } else {
                                                Board.removeUnit(target, false);
                                            }
                                            target = null;
                                        }
                                        placed:
                                        {
                                            int cellX, tileX, cellY, tileY;
                                            if (moved) {
                                                if (hasMaskedTileFlag(
                                                        tileX = (cellX = pathOut[0] >> 14) / 16,
                                                        tileY = (cellY = pathOut[1] >> 14) / 16, 136)) {
                                                    savedX = pathOut[0];
                                                    savedY = pathOut[1];
                                                    if ((target = getUnitAt(tileX, tileY)) != null) {
                                                        int hitDist;
                                                        // The range check measures from the launch point
                                                        // values[4], values[5] shifted down by highBits and
                                                        // k4; reaching k3 or more moves the bullet to phase
                                                        // 2.
                                                        if ((hitDist = distanceSq(savedX >> 14, savedY >> 14,
                                                                activeUnits[i3].values[4] >> 14, (activeUnits[i3].values[5]
                                                                        >> 14) + highBits + k4)) < k3) {
                                                            if (target.kind < 9) {
                                                                if (canAttack(i3, target, flags)) {
                                                                    // The sign bit of values[15] marks a bullet that
                                                                    // still has a copy to spawn: it is copied into a
                                                                    // free pool entry at the hit point in phase 2, and
                                                                    // the original's bit is cleared. With no free entry
                                                                    // the rest of the pass is skipped.
                                                                    if ((activeUnits[i3].values[15] & Integer.MIN_VALUE) != 0) {
                                                                        int i13 = i3;
                                                                        int freeSlot;
                                                                        if ((freeSlot = findFreeBullet()) != -1) {
                                                                            activeUnits[freeSlot].sprite
                                                                                    .setSheet(activeUnits[i13].sprite.sheet);
                                                                            activeUnits[freeSlot].sprite
                                                                                    .setSequence(activeUnits[i13].sprite.sequence);

                                                                            System.arraycopy(
                                                                                    activeUnits[i13].values, 0,
                                                                                    activeUnits[freeSlot].values, 0,
                                                                                    activeUnits[i13].values.length);
                                                                        }

                                                                        int i14 = freeSlot;
                                                                        if (freeSlot == -1) {
                                                                            break placed;
                                                                        }

                                                                        activeUnits[i3].values[15] &= Integer.MAX_VALUE;
                                                                        activeUnits[i14].sprite.posX = savedX;
                                                                        activeUnits[i14].sprite.posY = savedY;
                                                                        activeUnits[i14].values[1] = 2;
                                                                        // Taking dt off the copy's values[16] delays its
                                                                        // phase 2 timer by one frame.
                                                                        activeUnits[i14].values[16] -= (int) frameDelta;
                                                                    }

                                                                    if (lowBits != -1) {
                                                                        lowBits--;
                                                                    }
                                                                }
                                                                updateOccupancy(target, 1, true);
                                                            } else {
                                                                // Units of kind 9 or more either stop the bullet,
                                                                // with an impact animation when k2 is not -1 and a
                                                                // freed entry otherwise, or are cleared with
                                                                // Board.clearUnit and passed through.
                                                                if (canAttack(i3, target, flags)) {
                                                                    if (k2 != -1) {
                                                                        activeUnits[i3].values[1] = 1;
                                                                        activeUnits[i3].sprite.setSequence(8);
                                                                    } else {
                                                                        activeUnits[i3].values[0] = 0;
                                                                    }
                                                                    activeUnits[i3].sprite.posX = savedX;
                                                                    activeUnits[i3].sprite.posY = savedY;
                                                                    break placed;
                                                                }
                                                                Board.clearUnit(target);
                                                            }
                                                        } else {
                                                            activeUnits[i3].values[1] = 2;
                                                            moved = false;
                                                        }
                                                    } else {
                                                        setBulletTarget(i3, pathOut, flags, tileX, tileY);
                                                        moved = false;
                                                    }
                                                } else {
                                                    setBulletTarget(i3, pathOut, flags, tileX, tileY);
                                                    moved = false;
                                                }
                                            }
                                            if (moved) {
                                                continue;
                                            }
                                        }
                                        // The counter is written back on every exit from the
                                        // block, including the early breaks.
                                        activeUnits[i3].values[15] = insertBits(activeUnits[i3].values[15],
                                                '\uff00', lowBits);
                                        // Only a bullet still in state 3 phase 0 moves this frame;
                                        // any hit result above leaves it where the hit put it.
                                        if (activeUnits[i3].values[0] != 3 || activeUnits[i3].values[1] != 0) {
                                            break;
                                        }

                                        activeUnits[i3].sprite.posX += stepX;
                                        activeUnits[i3].sprite.posY += stepY;
                                        Sprite spriteA;
                                        Sprite spriteB;
                                        int hitDist;
                                        // After the step, reaching range k3 (here without the k4
                                        // offset) ends the flight in phase 2.
                                        if ((hitDist = distanceSq(
                                                (spriteA = activeUnits[i3].sprite).posX >> 14,
                                                (spriteB = activeUnits[i3].sprite).posY >> 14,
                                                activeUnits[i3].values[4] >> 14,
                                                (activeUnits[i3].values[5] >> 14) + highBits)) >= k3) {
                                            activeUnits[i3].values[1] = 2;
                                            break;
                                        }

                                        // While values[10] is above zero the bullet keeps flying;
                                        // at zero it is settled on its current tile through
                                        // setBulletTarget.
                                        if (activeUnits[i3].values[10] > 0)
                                            break;
                                        Sprite spriteC;
                                        int cellX, cellY;
                                        Sprite spriteD;
                                        setBulletTarget(i3, null, flags, (cellX = (spriteC = activeUnits[i3].sprite)
                                                .posX >> 14) / 16, (cellY = (spriteD = activeUnits[i3].sprite).posY >> 14) / 16);
                                        break;
                                    }
                                } else {
                                    activeUnits[i3].values[0] = 0;
                                }

                                // For kind 5 bullets, once the flight is over the player is
                                // selected with mode 800.
                                if (kind != 5 || (activeUnits[i3].values[0] == 3
                                        && activeUnits[i3].values[1] == 0))
                                    break;
                                selectUnitWithMode(player2, 800);
                                break;
                            }
                            case 1:
                                // values[16] counts to 100, then clears the sign bit of
                                // values[15]; the entry is freed when the sprite's animation has
                                // finished.
                                if (activeUnits[idx].values[16] < 100) {
                                    activeUnits[idx].values[16] += (int) frameDelta;
                                    if (activeUnits[idx].values[16] >= 100) {
                                        activeUnits[idx].values[15] &= Integer.MAX_VALUE;
                                    }
                                }

                                if (activeUnits[idx].sprite.checkFinished()) {
                                    activeUnits[idx].values[0] = 0;
                                }
                                break;
                            case 2:
                                // Phase 2 frees the entry once values[16] reaches 100.
                                activeUnits[idx].values[16] += (int) frameDelta;
                                if (activeUnits[idx].values[16] >= 100) {
                                    activeUnits[idx].values[0] = 0;
                                }
                                break;
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Kind 1 units of kindOf 2 or 4 always count as near. Others must lie within 140 pixels on x
     * and 236 on y of a point 120 and 216 pixels past the camera, both limits strict.
     */
    static boolean isNearView(Unit unit) {
        if (unit.kind == 1 && (Unit.kindOf(unit) == 2 || Unit.kindOf(unit) == 4)) {
            return true;
        }

        int originX = (GameCanvas.cameraX2 >> 14) + 120;
        int originY = (GameCanvas.cameraY >> 14) + 216;
        Sprite spriteX;
        Sprite spriteY;
        // With the camera at pixel 0, a unit at x 250 is 130 away and counts; one at x 260 is
        // exactly 140 away and does not.
        if (absValue(((spriteX = unit.sprite).posX >> 14) - originX) < 140
                && absValue(((spriteY = unit.sprite).posY >> 14) - originY) < 236) {
            return true;
        }

        return false;
    }

    /**
     * Runs the dialog units of the current map only, noting in selectedUnit which one changed
     * subState.
     */
    static void updateNeutralUnits() {
        int cx = currentMapX;
        int cy = currentMapY;
        for (int i = 0; i < dialogEvents.length; i++) {
            if (dialogEvents[i] != null) {
                outer:
                for (int j = 0; j < dialogEvents[i].length; j++) {
                    if (dialogEvents[i][j] != null) {
                        for (int k = 0; k < dialogEvents[i][j].length; k++) {
                            if (i == cx && j == cy) {
                                int before = GameCanvas.subState;
                                dialogEvents[i][j][k].act();
                                // If act moves to another map, this breaks out of the map-column
                                // loop; later rows no longer equal the saved cx, so no other
                                // dialog unit runs this frame.
                                if (GameCanvas.currentMapX != cx || GameCanvas.currentMapY != cy)
                                    break outer;
                                // The last unit in order that changes subState is the one
                                // recorded.
                                if (before != GameCanvas.subState) {
                                    selectedUnit = k;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The scroll lower bounds are fixed at 0 on both axes.
     */
    static int getScrollMinX() {
        return 0;
    }

    static int getScrollMinY() {
        return 0;
    }

    /**
     * Map width in pixels is the tile column count times 16, or 0 while no map is loaded.
     */
    static int getMapWidth() {
        if (mapTiles != null) {
            int length;
            return (length = mapTiles.length) << 4;
        }

        return 0;
    }

    /**
     * Height comes from the first column's length, so a loaded map must have at least one column;
     * 0 while no map is loaded.
     */
    static int getMapHeight() {
        if (mapTiles != null) {
            int length;
            return (length = mapTiles[0].length) << 4;
        }

        return 0;
    }
}
