/*
 * Loads level data from byte arrays into the shared Game and Actor state, culls and targets
 * objects each frame, draws the world, HUD and text boxes, and saves and restores game state
 * through a record store. Positions are fixed point with 8 fraction bits, and tiles are 8 pixels
 * square. loadObjects builds drawOrder and the scan cursors that updateVisible moves.
 * updateVisible fills visibleList and targetList, which updateTarget ticks and renderWorld draws.
 * saveState fills saveBuffer and savedObjects, syncRecords writes or reads them as one record, and
 * restoreState applies what was read.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Has no fields of its own; all state lives in static fields of Game and Actor, so the order in
 * which these methods run decides what each of them sees.
 */
final class GameWorld {
    /**
     * Drops the references to these shared arrays so they can be collected. Any later reader of
     * these fields sees null until they are assigned again, so this belongs after the last frame
     * that draws or updates with them.
     */
    public static void releaseAssets() {
        Game.sprites = null;
        Game.flags = null;
        Game.counters = null;
        Game.timers = null;
        Game.images = null;
        Game.cache = null;
    }
    
    /**
     * Parses back-to-back object records of little-endian 16-bit words. The word at byte offset 8
     * of a record (values[4]) sets its size: v + 4 words are read and one more word is skipped, so
     * a record takes 2 * (v + 5) bytes. Example: v = 3 reads 7 words (14 bytes), skips 2, and the
     * next record starts 16 bytes later. values[1] is both the object id and the index into
     * Game.objects, so each id must be below that array's length.
     */
    public static void loadObjects(byte[] data) {
        int pos = 0;

        // Actor's shared state is reset before any new Actor is built from the data.
        Actor.reset();

        int maxId = 0;
        while (pos < data.length) {
            // Read before the loop below advances pos, while pos still points at the start of this
            // record.
            int upperBound = ((data[pos + 8 + 1] & 0xFF) << 8) | (data[pos + 8] & 0xFF);
            int fieldCount = upperBound + 5;

            int[] values = new int[fieldCount - 1];
            for (int i = 0; i < fieldCount - 1; i++) {
                int lo = data[pos] & 0xFF;
                int hi = data[pos + 1] & 0xFF;
                values[i] = (hi << 8) | lo;
                pos += 2;
            }
            // The stored size word is handed to the Actor reduced by one, so a size of 3 arrives
            // as 2.
            values[4]--;
            int objectId = values[1];
            Game.objects[objectId] = new Actor(values, objectId);
            if (objectId > maxId) {
                maxId = objectId;
            }
            // Skips the trailing word that is not part of values, which keeps pos aligned to the
            // next record.
            pos += 2;
        }

        // counters[0] is the exclusive upper bound for every object loop in this class. Ids absent
        // from the data leave null slots below it, and those loops skip null slots.
        Game.counters[0] = maxId + 1;

        Game.sortIndex = null;
        Game.sortKeys = null;
        // Identity permutation for renderWorld's sort. renderWorld writes one key per visible
        // object, so visibleCount has to stay within these 26 entries.
        Game.sortIndex = new int[26];
        Game.sortKeys = new int[26];
        for (int i = 0; i < Game.sortIndex.length; i++) {
            Game.sortIndex[i] = i;
            Game.sortKeys[i] = i;
        }

        int[] lowList = new int[Game.counters[0]];
        int[] highList = new int[Game.counters[0]];
        int lowCount = 0;
        int highCount = 0;

        // Splits the loaded objects. Those that isInView accepts go to highList in id order, and
        // the rest go to lowList, which is then sorted. Example: ids 0 to 4 with 1 and 3 accepted
        // give highList {1, 3} and lowList {0, 2, 4}.
        for (int i = 0; i < Game.counters[0]; i++) {
            Actor obj = Game.objects[i];
            if (obj != null) {
                if (Game.isInView(obj)) {
                    highList[highCount++] = i;
                } else {
                    lowList[lowCount++] = i;
                }
            }
        }

        if (lowCount > 0) {
            Game.quickSort(0, lowCount - 1, lowList);
        }

        // drawOrder holds the highList ids first (the head), then the sorted lowList ids (the
        // tail). In the example above that is 1, 3, then the sorted 0, 2, 4, with each id narrowed
        // to short.
        Game.drawOrder = new short[lowCount + highCount];
        for (int i = 0; i < lowCount + highCount; i++) {
            if (i < highCount) {
                Game.drawOrder[i] = (short) highList[i];
            } else {
                Game.drawOrder[i] = (short) lowList[i - highCount];
            }
        }

        // splitIndex is the last head entry, or -1 when highList is empty. Both cursors start at
        // the first tail entry, or at splitIndex when there is no tail. lastScrollX starts at
        // -9999 so that the first updateVisible call takes its forward branch whenever -scrollX is
        // above -9999. That holds once centerCamera has clamped scrollX to 0 or below.
        Game.splitIndex = highCount - 1;
        Game.leftCursor = Game.rightCursor = lowCount > 0 ? highCount : Game.splitIndex;
        Game.lastScrollX = -9999;
    }
    
    /**
     * Repaints only the HUD parts whose bits are set in dirtyFlags, clearing each bit once that
     * part is drawn. Bits 1, 2 and 4 cover the top 18-pixel strip, and bits 16, 32 and 64 cover
     * the bottom strip from y 110. Each strip is wiped as a whole only when all four bits of its
     * group (1 to 8, or 16 to 128) are set, as after dirtyFlags |= 0xff.
     */
    public static void drawHud() {
        if (Game.gameState != 3) {
            // Outside gameState 3, a 2-pixel band at y 110 is refilled with the strip colour. In
            // state 3 renderFrame blacks the strip out itself.
            Game.graphics.setClip(0, 110, 128, 2);
            Game.graphics.setColor(8535);
            Game.graphics.fillRect(0, 110, 128, 2);
        }

        Game.graphics.setClip(0, 0, 128, 18);
        Game.graphics.setColor(8535);
        if ((Game.dirtyFlags & (1 | 2 | 4 | 8)) == 15) {
            Game.graphics.fillRect(0, 0, 128, 18);
        }

        if ((Game.dirtyFlags & 1) != 0) {
            Game.graphics.fillRect(108, 0, 20, 18);
            Game.sprites[3].drawFrame(Game.graphics, Game.hudIcons, 108, 1, 0, 0, 0);
            Game.dirtyFlags &= ~1;
        }

        if ((Game.dirtyFlags & 2) != 0) {
            // A value of 1 would give a bar width of 70 * 1 / 100 = 0 pixels. It is raised to 2,
            // which gives 1 pixel, and the stored counter keeps the new value.
            if (Game.counters[9] == 1) {
                Game.counters[9] = 2;
            }
            Game.graphics.fillRect(26, 0, 78, 9);
            Game.graphics.setColor(13425);
            Game.graphics.fillRoundRect(26, 2, 78, 6, 4, 4);
            if (Game.counters[9] > 0) {
                Game.graphics.setColor(65344);
                // counters[9] is drawn as a percentage of 70 pixels: 50 gives 35 pixels and 100
                // gives the full 70.
                Game.graphics.fillRect(30, 4, 70 * Game.counters[9] / 100, 2);
            }
            Game.textRenderer.drawText(Game.graphics, Game.numberIcons, 108, 11, 8);
            Game.dirtyFlags &= ~2;
        }

        if ((Game.dirtyFlags & 4) != 0) {
            Game.graphics.setColor(13425);
            Game.graphics.fillRoundRect(2, 2, 20, 14, 4, 4);
            // The key icon is drawn only while keyCount is positive; otherwise the rounded box is
            // left empty.
            if (Actor.keyCount > 0) {
                Actor.sprites[13].drawFrame(Game.graphics, 0, 6, 6, 0, 0, 0);
            }
            Game.dirtyFlags &= ~4;
        }

        // Switches the clip to the bottom strip so that the fills below cannot touch the play
        // area.
        Game.graphics.setClip(0, 110, 128, 18);
        Game.graphics.setColor(8535);
        if ((Game.dirtyFlags & (16 | 32 | 64 | 128)) == 240) {
            Game.graphics.fillRect(0, 110, 128, 18);
        }

        if ((Game.dirtyFlags & 16) != 0) {
            Game.graphics.setColor(13425);
            Game.graphics.fillRoundRect(2, 112, 20, 9, 4, 4);
            Game.sprites[1].drawFrame(Game.graphics, Actor.mode, 5, 113, 0, 0, 0);
            Game.dirtyFlags &= ~16;
        }

        if ((Game.dirtyFlags & 32) != 0) {
            Game.graphics.setColor(13425);
            Game.graphics.fillRoundRect(24, 112, 76, 14, 4, 4);
            // Mode 0 shows ten slots 6 pixels apart, starting at x 24. The first countA slots use
            // frame 1 and the rest use frame 0. Example: countA 4 fills x 24 to 42 and leaves x 48
            // to 78 empty. With countA at 10 or more, the second loop draws nothing.
            if (Actor.mode == 0) {
                for (int i = 0; i < Actor.countA; i++) {
                    Game.sprites[2].drawFrame(Game.graphics, 1, 24 + i * 6, 112, 0, 0, 0);
                }
                for (int i = 0; i < 10 - Actor.countA; i++) {
                    Game.sprites[2].drawFrame(Game.graphics, 0, 24 + (Actor.countA + i) * 6, 112, 0, 0, 0);
                }
                Game.textRenderer.drawText(Game.graphics, new StringBuffer().append("X").append(Actor.countB).toString(), 100, 120, 8);
            } else if (Actor.mode == 1 && Actor.progressB > 0) {
                Game.graphics.setColor(8295423);
                Game.graphics.fillRect(28, 118, 70 * Actor.progressB / 30, 2);
            }
            Game.dirtyFlags &= ~32;
        }

        if ((Game.dirtyFlags & 64) != 0) {
            Game.graphics.setColor(13425);
            Game.graphics.fillRoundRect(102, 112, 25, 14, 4, 4);
            Actor.sprites[11].drawFrame(Game.graphics, 0, 103, 112, 0, 0, 0);
            Game.textRenderer.drawText(Game.graphics, new StringBuffer().append("X").append(Actor.countC).toString(), 127, 120, 8);
            Game.dirtyFlags &= ~64;
        }

        // Restores the full 128x128 clip so later drawing in the frame is not limited to the
        // bottom strip.
        Game.graphics.setClip(0, 0, 128, 128);
    }
    
    /**
     * Draws the two soft-key labels as text looked up from textData while showPrompts is set or
     * promptMode is 2. The right label sits near x 127 and the left near x 1, and a negative id
     * leaves that side blank.
     */
    public static void drawPrompts() {
        if (Game.showPrompts || Game.promptMode == 2) {
            if (Game.promptIconA >= 0) {
                Game.textRenderer.drawText(Game.graphics, Game.lookup(Game.textData, Game.promptIconA), 127, 122, 8);
            }

            // For a left id of 30, unless counters[69] is 56 or 45, sprite frame 2 is drawn in
            // place of the left text label and the method ends.
            if (Game.promptIconB == 30 && Game.counters[69] != 56 && Game.counters[69] != 45) {
                Game.sprites[2].drawFrame(Game.graphics, 2, 10, 127, 0, 0, 0);
                return;
            }

            if (Game.promptIconB >= 0) {
                Game.textRenderer.drawText(Game.graphics, Game.lookup(Game.textData, Game.promptIconB), 1, 122, 4);
            }
        }
    }
    
    /**
     * Icon form of the same two prompts: each prompt id is used directly as the sprite frame, and
     * a negative id draws nothing.
     */
    public static void drawIndicators() {
        if (Game.promptIconA >= 0) {
            Game.sprites[2].drawFrame(Game.graphics, Game.promptIconA, 118, 127, 0, 0, 0);
        }

        if (Game.promptIconB >= 0) {
            Game.sprites[2].drawFrame(Game.graphics, Game.promptIconB, 10, 127, 0, 0, 0);
        }
    }
    
    /**
     * Puts the target 64 pixels across and 54 pixels down the view (128 * 128 and 108 * 128 are 64
     * << 8 and 54 << 8), then clamps the scroll so the view stays inside the map. A null target
     * leaves the scroll untouched.
     */
    private static void centerCamera(Actor target) {
        if (target != null) {
            if (target == Actor.player) {
            }

            Game.scrollX = -target.x + 128 * 128;
            Game.scrollY = -target.y + 108 * 128;

            // The lowest allowed scroll is the map size in pixels minus the view size, shifted
            // into fixed point and negated. Example: mapWidth 40 gives -((320 - 128) << 8) =
            // -49152. The vertical limit uses the 92-pixel view height.
            int minX = -(Game.mapWidth * 8 - 128 << 8);
            int minY = -(Game.mapHeight * 8 - 92 << 8);

            // Example: a target at x 20 pixels (5120) gives 16384 - 5120 = 11264. That is above 0,
            // so it is clamped to 0, which pins the view to the left map edge.
            if (Game.scrollX > 0) {
                Game.scrollX = 0;
            }
            if (Game.scrollX < minX) {
                Game.scrollX = minX;
            }
            if (Game.scrollY > 0) {
                Game.scrollY = 0;
            }
            if (Game.scrollY < minY) {
                Game.scrollY = minY;
            }

            // The smoothed copies are set to the same clamped values, so both start out equal.
            Game.smoothX = Game.scrollX;
            Game.smoothY = Game.scrollY;
        }
    }

    /**
     * Reads a 4-byte header with big-endian width and height, then two bytes per tile in row-major
     * order. The first byte is the tile id, and the low 2 bits of the second are packed four tiles
     * per byte into tileFlags.
     */
    public static void loadMap(byte[] data) {
        int pos = 0;

        pos++;
        int widthHi = data[0] << 8;
        pos++;
        int widthLo = data[1] & 0xFF;
        Game.mapWidth = widthHi | widthLo;

        pos++;
        int heightHi = data[2] << 8;
        pos++;
        int heightLo = data[3] & 0xFF;
        Game.mapHeight = heightHi | heightLo;

        int totalTiles = Game.mapWidth * Game.mapHeight;
        Game.tileIds = new byte[totalTiles];
        // One byte per four tiles, rounded up: 10 tiles need 2 + 1 = 3 bytes.
        Game.tileFlags = new byte[(totalTiles >> 2) + (totalTiles % 4 == 0 ? 0 : 1)];

        for (int i = 0; i < totalTiles; i++) {
            // Tile i uses bits shift and shift + 1 of byte i / 4. Example: i = 6 goes to
            // tileFlags[1], bits 4 and 5.
            int shift = i % 4 << 1;
            int idx = i >> 2;

            // pos is 4 here, just past the header.
            Game.tileIds[i] = data[pos];
            // OR-ing in the bits relies on the freshly allocated array starting at zero.
            Game.tileFlags[idx] |= (data[pos + 1] & 3) << shift;
            pos += 2;
        }

        // The off-screen map image is created only on the first load; later maps reuse it.
        if (Game.mapImage == null) {
            Game.mapImage = Image.createImage(136, 104);
            Game.mapGraphics = Game.mapImage.getGraphics();
        }
    }
    
    /**
     * With width and height set to 0, getTile's bounds checks return -1 for every cell, so it
     * never reads the nulled arrays.
     */
    public static void clearMap() {
        Game.tileIds = null;
        Game.tileFlags = null;
        Game.tileSprites = null;
        Game.tileTypes = null;

        Game.mapWidth = 0;
        Game.mapHeight = 0;

        Game.clearAll();
    }
    
    /**
     * Maps a position to a tile type. With raw set, x and y are cell coordinates. Otherwise they
     * are fixed-point world coordinates, converted to pixels and then to 8-pixel cells: x 5000 is
     * pixel 19 and cell 2. Positions outside the map, and tile ids with no entry in tileTypes,
     * give -1.
     */
    public static final byte getTile(int x, int y, boolean raw) {
        int cellX;
        int cellY;

        if (raw) {
            cellX = x;
            cellY = y;
        } else {
            // Division truncates toward zero, so pixels -7 to -1 land in cell 0 and pass the
            // bounds check, while >> 8 before it rounds downward.
            cellX = (x >> 8) / 8;
            cellY = (y >> 8) / 8;
        }

        if (cellX < 0 || cellX >= Game.mapWidth) {
            return -1;
        }
        if (cellY < 0 || cellY >= Game.mapHeight) {
            return -1;
        }

        // The id is masked to 0..255, so the lower bound check always holds and only
        // tileTypes.length limits it.
        int tile = Game.tileIds[cellX + cellY * Game.mapWidth] & 0xFF;
        if (tile >= 0 && tile < Game.tileTypes.length) {
            return Game.tileTypes[tile];
        }
        return -1;
    }
    
    /**
     * Indexes an animation script blob without interpreting it. Byte 0 is the animation count, and
     * each animation then has a 3-byte header: a little-endian type id and a frame count. After
     * the headers come the frames of all animations in order. Only each frame's start offset is
     * recorded in frameOffsets; its other bytes are skipped. The blob is kept in animData for
     * later reading, and every per-frame array gets one slot per frame.
     */
    static void loadAnimations(byte[] data) {
        int pos = 0;
        Game.totalFrames = 0;
        // cursor is a short, so every offset into the blob must stay at or below 32767 for the
        // casts to keep it positive.
        short cursor = 1;
        Game.animCount = data[pos];

        Game.animTypeIds = new short[Game.animCount];
        Game.animFrameCounts = new byte[Game.animCount];

        // Example: with 2 animations the headers fill bytes 1 to 6, and the frame data starts at
        // offset 7.
        for (int i = 0; i < Game.animCount; ++i) {
            Game.animTypeIds[i] = (short) ((data[cursor + 1] & 0xFF) << 8 | data[cursor] & 0xFF);
            short next = (short) (cursor + 2);
            Game.animFrameCounts[i] = data[next];
            cursor = (short) (next + 1);
            Game.totalFrames += Game.animFrameCounts[i];
        }

        Game.frameOffsets = new short[Game.totalFrames + 1];
        Game.frameActive = new boolean[Game.totalFrames];
        Game.frameIds = new int[Game.totalFrames];
        Game.frameKinds = new byte[Game.totalFrames];
        Game.frameParams = new byte[Game.totalFrames];
        Game.frameStarts = new int[Game.totalFrames];
        Game.frameEnds = new int[Game.totalFrames];
        Game.frameDelays = new int[Game.totalFrames];
        Game.frameSpeeds = new int[Game.totalFrames];
        Game.frameLimits = new int[Game.totalFrames];
        Game.frameActors = new Actor[Game.totalFrames];
        Game.frameOwners = new Actor[Game.totalFrames];

        Game.animData = data;

        int frame = 0;
        for (int a = 0; a < Game.animCount; ++a) {
            int b = 0;
            while (b < Game.animFrameCounts[a]) {
                int p;
                // Frame layout: a kind byte, a parameter byte, two extra bytes only when kind is
                // 2, then a little-endian block count.
                Game.frameOffsets[frame] = cursor;
                Game.frameKinds[frame] = data[cursor];
                Game.frameParams[frame] = data[cursor + 1];
                p = cursor + 2;

                short blockCount;
                if (Game.frameKinds[frame] == 2) {
                    p += 2;
                    blockCount = (short) ((data[p + 1] & 0xFF) << 8 | data[p] & 0xFF);
                    cursor = (short) (p + 2);
                } else {
                    blockCount = (short) ((data[p + 1] & 0xFF) << 8 | data[p] & 0xFF);
                    cursor = (short) (p + 2);
                }

                // Each block is two skipped bytes, an op-count byte, then that many ops.
                for (int g = 0; g < blockCount; ++g) {
                    byte opCount;
                    short q = (short) (cursor + 2);
                    opCount = data[q];
                    cursor = (short) (q + 1);

                    int o = 0;
                    while (o < opCount) {
                        p = cursor;
                        cursor = (short) (p + 1);
                        // Each opcode is followed by a fixed number of operand bytes, which are
                        // skipped here; opcode 13 takes 1 + 5 = 6 bytes in all. Opcodes not listed
                        // have no operands. An opcode with operands therefore needs its own case
                        // here, or every later offset shifts.
                        byte opcode = data[p];
                        switch (opcode) {
                            case 11:
                                cursor = (short) (cursor + 4);
                                break;
                            case 13:
                                cursor = (short) (cursor + 5);
                                break;
                            case 21:
                                cursor = (short) (cursor + 4);
                                break;
                            case 22:
                                cursor = (short) (cursor + 1);
                                break;
                            case 31:
                                cursor = (short) (cursor + 4);
                                break;
                            case 34:
                                cursor = (short) (cursor + 4);
                                break;
                            case 35:
                                cursor = (short) (cursor + 6);
                                break;
                            case 36:
                                cursor = (short) (cursor + 8);
                                break;
                            case 37:
                                cursor = (short) (cursor + 2);
                                break;
                            case 38:
                                cursor = (short) (cursor + 4);
                                break;
                            case 39:
                                cursor = (short) (cursor + 6);
                                break;
                            case 100:
                                cursor = (short) (cursor + 4);
                                break;
                            case 111:
                                cursor = (short) (cursor + 2);
                                break;
                            default:
                                break;
                        }
                        ++o;
                    }
                }

                ++frame;
                ++b;
            }
        }

        // Sentinel end offset, so frame f spans frameOffsets[f] up to frameOffsets[f + 1].
        Game.frameOffsets[Game.totalFrames] = cursor;
    }
    
    /**
     * Frees one animation slot. The slot is marked inactive, its actor is sent action 23 unless
     * the actor has type 24, and both actor links are dropped. Clearing a slot that is already
     * empty only sets the flag and nulls the links again.
     */
    static void clearSlot(int slot) {
        Game.frameActive[slot] = false;
        Actor actor;
        if ((actor = Game.frameActors[slot]) != null && actor.type != 24) {
            actor.setAction(23, -1);
        }
        Game.frameActors[slot] = null;
        Game.frameOwners[slot] = null;
    }
    
    /**
     * In gameState 3, resetLevel first clears the pending range and moves to state 4. The full
     * pass then clears every slot; the slots resetLevel already emptied have no actor left to
     * notify.
     */
    private static void resetObjects() {
        if (Game.gameState == 3) {
            resetLevel();
        }

        for (int i = 0; i < Game.totalFrames; ++i) {
            clearSlot(i);
        }
    }
    
    /**
     * Ends the current sequence. It stops loading, sends the player action 23, frees slots
     * pendingStart through pendingStart + pendingCount - 1 and switches to state 4.
     */
    private static void resetLevel() {
        Game.loading = false;
        Actor.player.setAction(23, -1);

        for (int i = 0; i < Game.pendingCount; ++i) {
            clearSlot(Game.pendingStart + i);
        }

        Game.setState(4);
    }

    
    /**
     * Advances Game's timer once per call and ends the level through resetLevel when the timer
     * reports done. While queuing, key bit 8192 fast-forwards: advanceTimer is called in a loop
     * within this one call until it reports done or queuing turns off.
     */
    static void processQueue() {
        boolean timerDone = false;

        if (Game.queuing && ((Game.inputKeys & 8192) > 0 || Game.pauseHeld)) {
            Game.pauseHeld = true;

            // If queuing turns off mid-loop, timerDone stays false and the regular single advance
            // below still runs in the same call.
            while (!(timerDone = Game.advanceTimer())) {
                if (!Game.queuing) {
                    Game.pauseHeld = false;
                    break;
                }
            }

            // Returning here skips the regular advance, so a finished timer is not advanced again.
            if (timerDone) {
                resetLevel();
                Game.pauseHeld = false;
                return;
            }
        }

        if (!timerDone && Game.advanceTimer()) {
            resetLevel();
        }
    }

    
    /**
     * Dispatches a script event by kind; arg1 and arg2 mean different things for each kind. Kinds
     * without a case, including 204, are ignored.
     */
    static void handleEvent(int kind, int arg1, int arg2) {
        int count = 0;

        switch (kind) {
            case 2:
                // Kinds 2 and 201 set flags[36] and loading, which drawProgress reads when drawing
                // its text box and continue cursor.
                Game.playSound(Game.lookup(Game.sfxNames, arg1), -1L);
                Game.flags[36] = true;
                Game.loading = true;
                return;
            case 201:
                Actor.player.setState(0);
                Game.playSound(Game.images[4], -1L);
                Game.flags[36] = true;
                Game.loading = true;
                return;
            case 203:
                // flags[10] is picked up by drawProgress, which clears it and calls initState.
                Game.flags[10] = true;
                Game.playSound(Game.lookup(Game.sfxNames, 1), 4000L);
                return;
            case 205:
                // arg1 picks how the id in arg2 is started. 0 marks the player and triggers the
                // event, 1 and 2 start the script with false or true, and 3 uses triggerEventEx.
                // Any other value does nothing.
                if (arg1 == 0) {
                    Actor.player.flag = true;
                    Game.triggerEvent(arg2);
                    return;
                }
                if (arg1 == 1) {
                    Game.startScript(arg2, false);
                    return;
                }
                if (arg1 == 2) {
                    Game.startScript(arg2, true);
                    return;
                }
                if (arg1 == 3) {
                    Game.triggerEventEx(arg2, false, true);
                }
                return;
            case 218:
                // Allocates arg1 empty rows in two parallel tables. Kind 219 fills each row, kind
                // 220 marks entries in it and kind 228 checks it.
                Game.flagTable = new int[arg1][];
                Game.countTable = new int[arg1][];

                if (Game.flagTable == null) {
                    return;
                }
                return;
            case 219:
                if (Game.flagTable != null) {
                    // A bad row index or a negative size throws inside the try and is ignored,
                    // leaving the tables as they were.
                    try {
                        Game.flagTable[arg1] = new int[arg2];
                        Game.countTable[arg1] = new int[arg2];
                        return;
                    } catch (Exception ex) {
                        return;
                    }
                }
                return;
            case 220:
                if (Game.flagTable[arg1] != null) {
                    try {
                        // Marks entry arg2 of row arg1; an index outside the row is ignored by the
                        // catch.
                        Game.flagTable[arg1][arg2] = 1;
                        return;
                    } catch (Exception ex) {
                        return;
                    }
                }
                return;
            case 228:
                // When every entry of row arg1 is marked, script arg2 is started and the row is
                // nulled, so it fires only once. A row of length 0 counts as complete at once,
                // since 0 marked equals the length 0.
                if (Game.flagTable != null && Game.flagTable[arg1] != null) {
                    for (int i = 0; i < Game.flagTable[arg1].length; ++i) {
                        if (Game.flagTable[arg1][i] == 1) {
                            ++count;
                        }
                    }

                    if (count == Game.flagTable[arg1].length) {
                        Game.startScript(arg2, false);
                        Game.flagTable[arg1] = null;
                    }
                }
                return;
            case 204:
            default:
                return;
        }
    }

    
    /**
     * Returns to the start point. It clears state and runs updateTarget, which also ticks the
     * listed objects. It then makes startObject active and recentres on it unless the player is
     * dead, flags[11] is set or the player is active.
     */
    static void restartLevel() {
        Game.clearAll();
        updateTarget();
        Game.flags[37] = false;
        Game.flags[38] = false;
        Game.activeObject = Game.startObject;

        if (!Actor.player.dead && !Game.flags[11] && !Actor.player.isActive()) {
            centerCamera(Game.startObject);
        }

        Game.flags[20] = false;
        Game.setState(0);

        // setState(0) runs first, so the player's own state reset comes last.
        if (Game.flags[19]) {
            Actor.player.setState(0);
        }
    }

    
    /**
     * Kind 205 goes to handleEvent with objectId passed as the id in its arg2. Any other kind
     * goes, as setAction(kind, arg1), to the first loaded object whose id field matches. arg2 is
     * unused, and no match means no effect.
     */
    static void dispatchToObject(int objectId, int kind, int arg1, int arg2) {
        if (kind == 205) {
            handleEvent(kind, arg1, objectId);
            return;
        }

        for (int i = 0; i < Game.counters[0]; ++i) {
            if (Game.objects[i] != null && Game.objects[i].id == objectId) {
                Game.objects[i].setAction(kind, arg1);
                return;
            }
        }
    }

    
    /**
     * Resets the camera, timers and HUD for a fresh start with the player active. Setting all
     * eight dirty bits makes the next drawHud wipe and repaint both strips, and counters[9] = 100
     * gives a full 70-pixel bar. resetMode runs before centerCamera, and the player's position is
     * stored in counters[11] and counters[12] afterwards.
     */
    public static void initGame() {
        Game.activeObject = Actor.player;
        Game.scratch = 0;
        Game.scrollX = 0;
        Game.scrollY = 0;
        Game.smoothX = Game.scrollX;
        Game.smoothY = Game.scrollY;

        Game.timers[0] = 0;
        Game.timers[4] = 0;
        Game.timers[1] = 0;

        Game.dirtyFlags |= 0xff;

        Game.flags[2] = true;
        Game.flags[37] = false;
        Game.flags[38] = false;
        Game.counters[9] = 100;

        Game.resetMode();
        centerCamera(Actor.player);

        Game.counters[11] = Actor.player.x;
        Game.counters[12] = Actor.player.y;
    }
    
    private static void initState() {
        // A level below 6 sets stats[0] to 19; any other level sets 30.
        if (Game.level < 6) {
            Game.stats[0] = 19;
        } else {
            Game.stats[0] = 30;
        }

        Game.startFlag = true;
        // Masking with Integer.MAX_VALUE clears the sign bit, so the remainder is 0 to 3 and
        // randomKey is 49 to 52. Without the mask, a negative nextInt could give a negative
        // remainder.
        Game.randomKey = 49 + (Game.random.nextInt() & Integer.MAX_VALUE) % 4;

        Game.flag2 = false;
        Game.flag3 = false;
    }
    
    /**
     * Builds this frame's object lists. Live, active objects go to visibleList, and those of kind
     * 4 or 17 also go to triggerList. Other objects whose bounds meet the view go to targetList.
     * The head of drawOrder is scanned in full each frame, while the x-ordered tail is scanned
     * only between leftCursor and rightCursor. The cursors are moved step by step as the view
     * scrolls rather than searched from scratch.
     */
    public static void updateVisible() {
        // viewRect is the visible area in fixed-point world coordinates: 128 by 92 pixels starting
        // at -scrollX, -scrollY.
        Game.viewRect[0] = 0 - Game.scrollX;
        Game.viewRect[1] = 0 - Game.scrollY;
        Game.viewRect[2] = 128 * 256 - Game.scrollX;
        Game.viewRect[3] = 92 * 256 - Game.scrollY;

        Game.visibleCount = 0;
        Game.targetCount = 0;
        Game.triggerCount = 0;

        int x;
        // The tail window runs from one 128-pixel screen left of the view to 128 pixels past its
        // right edge: lo is the left edge minus 128 pixels and hi is the left edge plus 256
        // pixels.
        int lo = (x = 0 - Game.scrollX) - 128 * 256;
        int hi = x + 256 * 256;
        int length = Game.drawOrder.length;

        // Scrolling right moves both cursors forward past objects at or before their bounds.
        // Otherwise, including no change, they move back while objects are at or beyond them. The
        // forward walk stops at the last entry and the backward walk at the first tail entry, so
        // the cursors never enter the head.
        if (x > Game.lastScrollX) {
            while (Game.objects[Game.drawOrder[Game.leftCursor]].x <= lo && Game.leftCursor < length - 1) {
                ++Game.leftCursor;
            }
            while (Game.objects[Game.drawOrder[Game.rightCursor]].x <= hi && Game.rightCursor < length - 1) {
                ++Game.rightCursor;
            }
        } else {
            while (Game.objects[Game.drawOrder[Game.leftCursor]].x >= lo && Game.leftCursor > Game.splitIndex + 1) {
                --Game.leftCursor;
            }
            while (Game.objects[Game.drawOrder[Game.rightCursor]].x >= hi && Game.rightCursor > Game.splitIndex + 1) {
                --Game.rightCursor;
            }
        }

        Game.lastScrollX = x;

        // Visits indices 0 to rightCursor, and at splitIndex jumps to leftCursor, skipping tail
        // entries left of the window. Example: splitIndex 1, leftCursor 5, rightCursor 8 visits 0,
        // 1, 5, 6, 7, 8. With an empty head splitIndex is -1, so the jump never fires and the scan
        // runs from 0.
        for (int k = 0; k <= Game.rightCursor; ++k) {
            Actor obj;
            if ((obj = Game.objects[Game.drawOrder[k]]) != null) {
                // Cleared first so that visible reflects only this frame's result.
                obj.visible = false;

                // Objects with kind above -1 are listed when alive and active, and an inactive
                // type-24 object has state[13] reset instead. Objects with kind -1 or below are
                // listed only when their bounds intersect viewRect.
                if (obj.kind > -1) {
                    if (!obj.dead) {
                        if (obj.isActive()) {
                            obj.visible = true;
                            Game.visibleList[Game.visibleCount++] = obj;
                            if (obj.kind == 4 || obj.kind == 17) {
                                Game.triggerList[Game.triggerCount++] = obj;
                            }
                        } else if (obj.type == 24) {
                            obj.state[13] = 0;
                        }
                    }
                } else if (obj.bounds != null && Actor.intersects(Game.viewRect, obj.bounds)) {
                    obj.visible = true;
                    Game.targetList[Game.targetCount++] = obj;
                }

                if (k == Game.splitIndex) {
                    k = Game.leftCursor - 1;
                }
            }
        }
    }
    
    /**
     * Ticks every listed object, then picks the target. The target is the nearest live, active
     * type-24 object that lies roughly along one axis from the player, in the direction
     * counters[21] selects, with a clear line of sight. The choice sets the camE..camLimit values
     * and, while no message shows, lastTarget.
     */
    public static void updateTarget() {
        Game.flags[15] = false;

        for (int i = 0; i < Game.visibleCount; ++i) {
            Game.visibleList[i].tick();
        }

        for (int i = 0; i < Game.targetCount; ++i) {
            Game.targetList[i].tick();
        }

        Game.nearestObject = null;
        long best = 1628438528L;

        for (int i = 0; i < Game.visibleCount; ++i) {
            Actor obj;
            if ((obj = Game.visibleList[i]).type == 24 && !obj.dead
                    && obj.state[0] != 10 && obj.isActive()) {
                // blocked is set when canSee fails within range 108, but this loop never marks
                // objects of kind 9 or 8 as blocked.
                if (!obj.canSee(Actor.player.x, Actor.player.y, 108) && obj.kind != 9 && obj.kind != 8) {
                    obj.blocked = true;
                } else {
                    obj.blocked = false;
                }

                // The squares are int products before widening, so they are exact only while both
                // offsets stay below 46341, about 181 pixels.
                int dx = Actor.player.x - obj.x;
                int dy = Actor.player.y - obj.y;
                long dist = dx * dx + dy * dy;
                // 12702096 / 2^24 is about 0.757. An axis qualifies when its squared offset is at
                // least about 75.7% of the squared distance, which is within about 30 degrees of
                // that axis. Example: dx 3000 and dy 1000 give dist 10,000,000 and limit about
                // 7,571,000. dx² = 9,000,000 qualifies the x axis, so the y axis is not tried.
                long limit = (12702096L * dist) >> 24;
                long dx2 = dx * dx;
                long dy2 = dy * dy;
                int axisX = 0;
                int axisY = 0;

                if (dx2 >= limit) {
                    axisX = 1;
                } else if (dy2 >= limit) {
                    axisY = 1;
                }

                int aligned = (axisX == 0 && axisY == 0) ? 0 : 1;
                boolean clear = hasLineOfSight(Actor.player.x, Actor.player.y, obj.x, obj.y);

                // Each code in counters[21] accepts one axis and sign, with dx and dy as player
                // minus object. 2 needs the y axis and dy > 0, 3 needs the y axis and dy <= 0, 1
                // needs the x axis and dx > 0, and 0 needs the x axis and dx <= 0. Only candidates
                // closer than the current best replace it.
                if (aligned != 0 && dist < best && clear && ((Game.counters[21] == 2 && axisY != 0 && dy > 0)
                        || (Game.counters[21] == 3 && axisY != 0 && dy <= 0)
                        || (Game.counters[21] == 1 && axisX != 0 && dx > 0)
                        || (Game.counters[21] == 0 && axisX != 0 && dx <= 0))) {
                    best = dist;
                    Game.nearestObject = obj;
                    Game.targetObject = obj;

                    // lastTarget is updated only while messageTimer is negative, so the message
                    // renderWorld draws keeps its lastTarget until the timer runs out.
                    if (Game.messageTimer < 0) {
                        Game.lastTarget = Game.targetObject;
                    }
                }
            }
        }

        // Derives the cam values from the chosen object's screen box. camB, camC and camE come
        // from box[5] - box[1], and camD and camLimit come from box[3] - box[5], offset by
        // multiples of camStep. With no pick, they keep the previous values.
        if (Game.nearestObject != null) {
            int[] box;
            Game.camE = Game.camB = -((box = Game.nearestObject.getScreenBox(Game.nearestObject.x, Game.nearestObject.y, true))[5] - box[1]) >> 8;
            Game.camC = Game.camE;
            Game.camD = Game.camStep + (box[3] - box[5] >> 8);
            Game.camA = Game.camE + Game.camStep * 3;
            Game.camLimit = -2 * Game.camStep + (box[3] - box[5] >> 8);
        }

        // targetObject keeps its last value when nothing is found. The timer therefore resets
        // whenever that stored target differs from this frame's pick, including when the pick is
        // null.
        if (Game.targetObject != Game.nearestObject) {
            Game.targetTimer = 0;
        }

        // flags[15] is cleared at the top of this call, and its value after the ticks is copied to
        // flags[14].
        Game.flags[14] = Game.flags[15];
    }
    
    /**
     * Tests the segment between two fixed-point points against the 8-pixel grid. It walks the
     * cells of their bounding rectangle column by column and uses cross-multiplied pixel offsets
     * to keep only the cells the segment crosses. In each kept cell it looks for tile type 12,
     * both in the cell and three cells above it. The result is false only when both probes found a
     * type-12 tile somewhere on the path, not necessarily in the same cell. Cells outside the map
     * read as -1 and never block.
     */
    public static boolean hasLineOfSight(int x1, int y1, int x2, int y2) {
        int dx = x1 - x2;
        int dy = y1 - y2;

        int cx1 = (x1 >> 8) / 8;
        int cy1 = (y1 >> 8) / 8;
        int cx2 = (x2 >> 8) / 8;
        int cy2 = (y2 >> 8) / 8;

        int clearA = 1;
        int clearB = 1;

        int startX = (dx < 0 ? x1 : x2) >> 8;
        int startY = (dy < 0 ? y1 : y2) >> 8;
        int endY = (dy > 0 ? y1 : y2) >> 8;

        int minCx = dx < 0 ? cx1 : cx2;
        int maxCx = dx > 0 ? cx1 : cx2;
        int minCy = dy < 0 ? cy1 : cy2;
        int maxCy = dy > 0 ? cy1 : cy2;

        // A positive dx * dy means the row index grows as the column index grows, so rows are
        // scanned upward in index from minCy. Otherwise, including purely horizontal or vertical
        // segments, rows are scanned downward from maxCy.
        if (dx * dy > 0) {
            for (int gx = minCx; gx <= maxCx; ++gx) {
                for (int gy = minCy; gy <= maxCy; ++gy) {
                    int s1 = ((startY - gy * 8) * (startX - (gx + 1) * 8) >= 0
                            && Math.abs((dy >> 8) * (startX - (gx + 1) * 8)) < Math.abs((dx >> 8) * (startY - gy * 8))) ? 0 : 1;
                    int s2 = ((startX - gx * 8) * (startY - (gy + 1) * 8) >= 0
                            && Math.abs((dy >> 8) * (startX - gx * 8)) > Math.abs((dx >> 8) * (startY - (gy + 1) * 8))) ? 0 : 1;

                    // Once the segment misses a cell, the rest of this column is skipped. The only
                    // exception is the very first cell of the scan, which is still checked.
                    if (s1 == 0 || s2 == 0) {
                        if (gx != minCx || gy != minCy) {
                            break;
                        }
                    }

                    if (getTile(gx, gy, true) == 12) {
                        clearA = 0;
                    }
                    if (getTile(gx, gy - 3, true) == 12) {
                        clearB = 0;
                    }

                    if (clearA == 0 && clearB == 0) {
                        break;
                    }

                    // The next column starts at the last row reached, since in this direction the
                    // segment cannot return to rows it has passed.
                    minCy = gy;
                }

                if (clearA == 0 && clearB == 0) {
                    break;
                }
            }
        } else {
            for (int gx = minCx; gx <= maxCx; ++gx) {
                for (int gy = maxCy; gy >= minCy; --gy) {
                    int s1 = ((startX - gx * 8) * (endY - gy * 8) <= 0
                            && Math.abs((dy >> 8) * (startX - gx * 8)) > Math.abs((dx >> 8) * (endY - gy * 8))) ? 0 : 1;
                    int s2 = ((startX - (gx + 1) * 8) * (endY - (gy + 1) * 8) <= 0
                            && Math.abs((dy >> 8) * (startX - (gx + 1) * 8)) < Math.abs((dx >> 8) * (endY - (gy + 1) * 8))) ? 0 : 1;

                    if (s1 == 0 || s2 == 0) {
                        if (gx != minCx || gy != maxCy) {
                            break;
                        }
                    }

                    if (getTile(gx, gy, true) == 12) {
                        clearA = 0;
                    }
                    if (getTile(gx, gy - 3, true) == 12) {
                        clearB = 0;
                    }

                    if (clearA == 0 && clearB == 0) {
                        break;
                    }

                    // Same narrowing for the downward scan: the next column starts at the last row
                    // reached.
                    maxCy = gy;
                }

                if (clearA == 0 && clearB == 0) {
                    break;
                }
            }
        }

        if (clearA == 0 && clearB == 0) {
            return false;
        }
        return true;
    }
    
    /**
     * Draws the visible objects in sort order inside the 92-row play area at y 18. For types 28,
     * 38 and 24, and type 37 when state[7] is 1, the map tiles inside the object's box are then
     * redrawn. This paints tiles of type 4, and some of type 12, over the object. Afterwards it
     * draws the cursor, the overlay and the message, and counts messageTimer down by one.
     */
    private static void renderWorld() {
        Game.graphics.setClip(0, 18, 128, 92);

        for (int i = 0; i < Game.visibleCount; ++i) {
            Actor obj = Game.visibleList[i];
            // Sorts by layer, then pixel y, then pixel x, then the low id byte, packed as layer <<
            // 28, y << 18 and x << 8. The fields stay apart only for x and y below 1024 pixels,
            // and a layer of 8 or more makes the key negative. Example: layer 1, y 40, x 10, id 5
            // gives 268435456 + 10485760 + 2560 + 5 = 278923781.
            Game.sortKeys[i] = (obj.layer << 28) + ((obj.y >> 8) << 18)
                    + ((obj.x >> 8) << 8) + (obj.id & 0xFF);
            Game.sortIndex[i] = i;
        }

        // With no visible objects this becomes sortByKey(0, -1), which reads one key and returns
        // without swapping.
        sortByKey(0, Game.visibleCount - 1);

        for (int k = 0; k < Game.visibleCount; ++k) {
            Actor obj;
            if ((obj = Game.visibleList[Game.sortIndex[k]]) != null) {
                if (obj.type != 28 && obj.type != 38 && obj.type != 24 && obj.type != 37) {
                    obj.draw(Game.graphics);
                } else {
                    int[] box = obj.getScreenBox(obj.x, obj.y, true);
                    obj.draw(Game.graphics);

                    if (obj.type != 37 || obj.state[7] == 1) {
                        // The screen rectangle of the box is its world pixels plus the pixel
                        // scroll, moved down 18 rows for the top HUD strip.
                        int[] clip;
                        (clip = new int[4])[0] = (box[0] >> 8) + (Game.scrollX >> 8) + 0;
                        clip[1] = (box[1] >> 8) + (Game.scrollY >> 8) + 18;
                        clip[2] = (box[2] >> 8) + (Game.scrollX >> 8) + 0;
                        clip[3] = (box[3] >> 8) + (Game.scrollY >> 8) + 18;

                        // The current clip is saved so it can be restored after the tile pass
                        // narrows it.
                        int clipX = Game.graphics.getClipX();
                        int clipY = Game.graphics.getClipY();
                        int clipWidth = Game.graphics.getClipWidth();
                        int clipHeight = Game.graphics.getClipHeight();

                        // Tiles are clipped to the box, except for nearestObject, which also gets
                        // one extra row of cells below.
                        if (Game.nearestObject != obj) {
                            Game.graphics.clipRect(clip[0], clip[1], clip[2] - clip[0],
                                    clip[3] - clip[1] + 1);
                        }

                        int cellLeft = (box[0] >> 8) / 8;
                        int cellTop = (box[1] >> 8) / 8;
                        int cellRight = (box[2] >> 8) / 8;
                        int cellBottom = (box[3] >> 8) / 8;

                        if (Game.nearestObject == obj) {
                            ++cellBottom;
                        }

                        int objY;
                        // maxRow starts one row below the object's own cell row. The scan moves
                        // outward from the box's middle column along that row. The first type-12
                        // cell found on either side sets maxRow to that row, plus one if a type-12
                        // tile lies directly below it. Example: cellLeft 3 and cellRight 6 give
                        // half = 1 + 1 = 2 and mid 5, so columns 5, then 4 and 6, then 3 and 7 are
                        // checked.
                        int maxRow = (objY = obj.y >> 8) / 8 + 1;
                        int half = (cellRight - cellLeft >> 1) + ((cellRight - cellLeft) % 2 == 0 ? 0 : 1);
                        int mid = cellLeft + half;
                        int rowY = objY / 8;

                        for (int spread = 0; spread <= half; ++spread) {
                            byte left = getTile(mid - spread, rowY, true);
                            byte right = getTile(mid + spread, rowY, true);

                            if (left != 12 && right != 12) {
                                continue;
                            }

                            maxRow = rowY;
                            byte leftLow = getTile(mid - spread, rowY + 1, true);
                            byte rightLow = getTile(mid + spread, rowY + 1, true);
                            if (leftLow == 12 || rightLow == 12) {
                                ++maxRow;
                            }
                            break;
                        }

                        // Walks the box's cells from the bottom up. Type-4 tiles are always
                        // redrawn. A type-12 tile is redrawn only when the run of type-12 tiles
                        // from it downward reaches maxRow, or it already lies at or below maxRow,
                        // and the object's pixel y is above maxRow * 8.
                        for (int ty = cellBottom; ty >= cellTop; --ty) {
                            for (int tx = cellLeft; tx <= cellRight; ++tx) {
                                if (tx < 0 || tx >= Game.mapWidth || ty < 0 || ty >= Game.mapHeight) {
                                    continue;
                                }

                                int runEnd;
                                for (runEnd = ty; ty <= cellBottom && runEnd < maxRow
                                        && getTile(tx, runEnd, true) == 12; ++runEnd) {
                                }

                                if (getTile(tx, ty, true) == 4
                                        || (runEnd >= maxRow && getTile(tx, ty, true) == 12
                                        && objY < maxRow * 8)) {
                                    int px = tx * 8 + (Game.scrollX >> 8) + 0;
                                    int py = ty * 8 + (Game.scrollY >> 8) + 18;
                                    int idx;
                                    // Tile flags are unpacked the same way loadMap packed them: 2
                                    // bits at (idx % 4) * 2 of byte idx / 4.
                                    int shift = (idx = tx + ty * Game.mapWidth) % 4 << 1;

                                    Game.tileSprites.drawTile(Game.graphics, Game.tileIds[idx] & 0xFF, px, py,
                                            (Game.tileFlags[idx >> 2] >> shift) & 3);
                                }
                            }
                        }

                        // Restores the clip saved before this object's tile pass, so the next
                        // object starts with the play-area clip.
                        Game.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                    }
                }
            }
        }

        // eventKind 8 draws the cursor animation at the player's screen position.
        if (Actor.eventKind == 8) {
            Actor.cursor.setAnim(0);
            Actor.cursor.drawAt(Game.graphics, (Actor.player.x + Game.scrollX >> 8) + 0,
                    (Actor.player.y + Game.scrollY >> 8) + 18, 0, 0, 0);
        }

        if (Actor.overlayObject != null && !Actor.overlayObject.dead) {
            Actor.drawOverlay(Game.graphics);
        }

        // The message shows while messageTimer is 0 or more. The timer drops by one on every call,
        // so a value of n keeps the message up for n + 1 frames.
        if (Game.lastTarget != null && Game.messageTimer >= 0) {
            Game.textRenderer.drawText(Game.graphics, Game.lookup(Game.textData, Game.messageId),
                    64, 28, 1 | 32);
        }

        --Game.messageTimer;
    }
    
    /**
     * Sorts sortIndex[lo..hi] so that the keys it points at ascend, comparing sortKeys through the
     * index without ever moving the keys. The pivot is the key of the middle entry, fixed for this
     * call.
     */
    private static void sortByKey(int lo, int hi) {
        int left = lo;
        int right = hi;
        int pivot = Game.sortKeys[Game.sortIndex[(lo + hi) / 2]];

        while (true) {
            // Skip elements that are already on the correct side
            while (left < hi && Game.sortKeys[Game.sortIndex[left]] < pivot) {
                ++left;
            }

            while (right > lo && pivot < Game.sortKeys[Game.sortIndex[right]]) {
                --right;
            }

            // Swap elements if needed and move pointers
            if (left <= right) {
                int tmp = Game.sortIndex[left];
                Game.sortIndex[left] = Game.sortIndex[right];
                Game.sortIndex[right] = tmp;
                ++left;
                --right;
            }

            // Continue if not finished
            if (left <= right) {
                continue;
            }

            // Recursively sort left and right partitions
            if (lo < right) {
                sortByKey(lo, right);
            }

            if (left < hi) {
                sortByKey(left, hi);
            }

            return;
        }
    }
    
    /**
     * Applies a loaded snapshot. Object records go back to the objects whose ids match, the fixed
     * fields of saveBuffer are unpacked, and then the world is reset around them. Each object is
     * compared only with the next unused record, so the records must follow the order saveState
     * wrote them in. An object that has gone since the save stops all later records from matching.
     */
    static void restoreState() {
        Game.savedCount = 0;

        for (int i = 0; i < Game.counters[0]; ++i) {
            // A record's first four bytes are its big-endian object id.
            if (Game.objects[i] != null && ((Game.savedObjects[Game.savedCount][0] & 0xFF) << 24
                    | (Game.savedObjects[Game.savedCount][1] & 0xFF) << 16
                    | (Game.savedObjects[Game.savedCount][2] & 0xFF) << 8
                    | Game.savedObjects[Game.savedCount][3] & 0xFF) == Game.objects[i].id) {
                Game.objects[i].loadState(Game.savedObjects[Game.savedCount]);
                ++Game.savedCount;

                if (Game.savedCount >= 40) {
                    break;
                }
            }
        }

        // Uses the same layout as saveState: byte 0 is eventKind, bytes 1 to 4 hold one byte each,
        // and bytes 5 to 8 and 9 to 12 hold big-endian ints.
        Actor.eventKind = Game.saveBuffer[0];
        Actor.saveB = Game.saveBuffer[1];
        Actor.saveC = Game.saveBuffer[2];
        Actor.saveD = Game.saveBuffer[3];
        Actor.saveE = Game.saveBuffer[4];

        Actor.saveF = (Game.saveBuffer[5] & 0xFF) << 24 | (Game.saveBuffer[6] & 0xFF) << 16
                | (Game.saveBuffer[7] & 0xFF) << 8 | Game.saveBuffer[8] & 0xFF;

        Actor.saveG = (Game.saveBuffer[9] & 0xFF) << 24 | (Game.saveBuffer[10] & 0xFF) << 16
                | (Game.saveBuffer[11] & 0xFF) << 8 | Game.saveBuffer[12] & 0xFF;

        int offset = 0;
        // Levels 0, 5 and 6 move the count fields 6 bytes later: countA, countB and countC sit at
        // 20, 21-24 and 25 instead of 14, 15-18 and 19. Both layouts stay below keyCount at 26.
        if (Game.level == 0 || Game.level == 5 || Game.level == 6) {
            offset = 6;
        }

        // Single-byte fields are read back signed, so only values from -128 to 127 round-trip; a
        // countA of 200 would load as -56.
        Actor.countA = Game.saveBuffer[14 + offset];
        Actor.countB = (Game.saveBuffer[15 + offset] & 0xFF) << 24
                | (Game.saveBuffer[15 + offset + 1] & 0xFF) << 16
                | (Game.saveBuffer[15 + offset + 2] & 0xFF) << 8
                | Game.saveBuffer[15 + offset + 3] & 0xFF;

        Actor.countC = Game.saveBuffer[19 + offset];
        Actor.keyCount = Game.saveBuffer[26];

        Game.gameState = Game.saveBuffer[27];
        // A saved state 7 is restored as 0.
        if (Game.gameState == 7) {
            Game.gameState = 0;
        }

        Game.subState = Game.saveBuffer[28];
        Game.counters[9] = Game.saveBuffer[29];
        Actor.mode = Game.saveBuffer[30];
        Game.scratch = Game.saveBuffer[35];

        // Order matters here: resetObjects sees the gameState just restored, so a save taken in
        // state 3 runs resetLevel and ends in state 4.
        centerCamera(Actor.player);
        Game.clearAll();
        resetObjects();

        Game.flags[0] = false;
        Game.counters[53] = 0;
        Game.flags[7] = false;
        Game.flags[8] = false;
        Game.flags[9] = false;
        Game.flags[10] = false;
        Game.flags[11] = false;
        Game.flags[20] = false;
        Game.counters[25] = 0;
        Game.counters[26] = 0;

        Game.counters[57] = 0;
        Game.counters[42] = 0;
        Game.counters[43] = 0;

        Game.flags[16] = false;
        // Forces a full HUD repaint on the next drawHud.
        Game.dirtyFlags |= 0xff;
        Game.activeObject = Actor.player;
        Game.counters[53] = 0;
    }
    
    /**
     * Captures the current run into saveBuffer and savedObjects. It returns false without touching
     * them when Game is busy or flags[11] is set. Objects of type 1 are left out, and at most 40
     * records are kept, in ascending object order, which restoreState relies on.
     */
    static boolean saveState() {
        if (Game.isBusy() || Game.flags[11]) {
            return false;
        }

        Game.savedCount = 0;
        Game.hasSave = true;

        Game.saveBuffer[0] = (byte) Actor.eventKind;
        Game.saveBuffer[1] = (byte) Actor.saveB;
        Game.saveBuffer[2] = (byte) Actor.saveC;
        Game.saveBuffer[3] = (byte) Actor.saveD;
        Game.saveBuffer[4] = (byte) Actor.saveE;

        // Each int is stored high byte first, matching the way restoreState reassembles it.
        Game.saveBuffer[5] = (byte) (Actor.saveF >>> 24);
        Game.saveBuffer[6] = (byte) (Actor.saveF >>> 16);
        Game.saveBuffer[7] = (byte) (Actor.saveF >>> 8);
        Game.saveBuffer[8] = (byte) (Actor.saveF & 0xFF);

        Game.saveBuffer[9] = (byte) (Actor.saveG >>> 24);
        Game.saveBuffer[10] = (byte) (Actor.saveG >>> 16);
        Game.saveBuffer[11] = (byte) (Actor.saveG >>> 8);
        Game.saveBuffer[12] = (byte) (Actor.saveG & 0xFF);

        int offset = 0;
        if (Game.level == 0 || Game.level == 5 || Game.level == 6) {
            offset = 6;
        }

        Game.saveBuffer[14 + offset] = (byte) Actor.countA;
        Game.saveBuffer[15 + offset] = (byte) (Actor.countB >>> 24);
        Game.saveBuffer[15 + offset + 1] = (byte) (Actor.countB >>> 16);
        Game.saveBuffer[15 + offset + 2] = (byte) (Actor.countB >>> 8);
        Game.saveBuffer[15 + offset + 3] = (byte) (Actor.countB & 0xFF);
        Game.saveBuffer[19 + offset] = (byte) Actor.countC;
        Game.saveBuffer[26] = (byte) Actor.keyCount;

        Game.saveBuffer[27] = (byte) Game.gameState;
        Game.saveBuffer[28] = (byte) Game.subState;
        Game.saveBuffer[29] = (byte) Game.counters[9];
        Game.saveBuffer[30] = Actor.mode;
        Game.saveBuffer[35] = (byte) Game.scratch;

        // restoreState reads the first four bytes of each record as the object id, so saveData's
        // output has to start with it.
        for (int i = 0; i < Game.counters[0]; ++i) {
            if (Game.objects[i] != null && Game.objects[i].type != 1) {
                Game.savedObjects[Game.savedCount] = Game.objects[i].saveData();
                ++Game.savedCount;

                if (Game.savedCount >= 40) {
                    break;
                }
            }
        }

        return true;
    }
    
    /**
     * Runs the text box phase. While the timer has not passed timeLimit and no loading text is
     * set, it only consumes flags[10] (calling initState) or else flags[11], one per call.
     * Otherwise it measures the text in images[4], draws a centred box, and pages through long
     * text on key mask 0x40020.
     */
    static void drawProgress() {
        int lineCount;
        if (Game.timers[4] <= Game.timeLimit && (!Game.loading || Game.images[4] == null)) {
            if (Game.flags[10]) {
                Game.flags[10] = false;
                initState();
                return;
            }

            if (Game.flags[11]) {
                Game.stats[0] = 14;
                Game.flags[11] = false;
                Game.counters[69] = 37;
                Game.stats[9] = 10;
                Game.stats[10] = 22;
                return;
            }
        } else {
            int boxHeight;
            // The first drawWrapped call passes null graphics and returns the line count. The box
            // is lines * (padding + glyphWidth) + padding + 26 pixels tall. Paging starts only
            // when that exceeds the 92-pixel play area while loading.
            if ((boxHeight = (lineCount = Game.textRenderer.drawWrapped(null, Game.images[4], 0, 0, 100,
                    -1, -1, -1, 20, 3, true)) * (Game.textRenderer.textPadding + Game.glyphWidth)
                    + Game.textRenderer.textPadding + 26) > 92 && Game.loading) {
                if (!Game.scrollReset) {
                    if ((Game.inputKeys & 0x40020) > 0
                            && !Game.scrollReset && Game.scrolling) {
                        // Each key press advances one page, and scrolling stops once the page
                        // shown reaches the last line. Example: 14 lines at 6 per page go to
                        // offsets 0, 6 and 12. At 12 the check 12 + 6 - 1 >= 14 ends scrolling.
                        Game.scrollOffset += Game.scrollStep;
                        if (Game.scrollOffset + Game.scrollStep - 1 >= lineCount) {
                            Game.scrolling = false;
                        }
                    }
                } else {
                    // A reset starts paging from the first line, with a page of as many lines as
                    // fit in 66 pixels. Example: padding 2 and glyphWidth 8 give (66 - 2) / 10 = 6
                    // lines.
                    Game.scrollStep = (66 - Game.textRenderer.textPadding) / (Game.glyphWidth + Game.textRenderer.textPadding);
                    Game.scrollReset = false;
                    Game.scrolling = true;
                    Game.scrollOffset = 0;
                    Game.scrollAmount = 0;
                }

                // The last page may be shorter: at offset 12 of 14 lines it shows 2 lines, and the
                // box height shrinks to match.
                Game.scrollAmount = lineCount - Game.scrollOffset >= Game.scrollStep ? Game.scrollStep : lineCount - Game.scrollOffset;
                boxHeight = Game.scrollAmount * (Game.textRenderer.textPadding + Game.glyphWidth)
                        + Game.textRenderer.textPadding + 26;
            }

            Game.graphics.setColor(0);
            // The box is centred vertically at (128 - boxHeight) >> 1, e.g. 34 for a 60-pixel box.
            // The cursor below sits at its bottom edge, (128 + boxHeight) >> 1.
            Game.graphics.fillRect(3, 128 - boxHeight >> 1, 122, boxHeight);
            Game.graphics.setColor(16777215);
            Game.graphics.drawRect(3, 128 - boxHeight >> 1, 122, boxHeight);
            if (!Game.scrollReset) {
                Game.textRenderer.drawWrapped(Game.graphics, Game.images[4], 128 >> 1, 128 >> 1, 100,
                        Game.scrollOffset, Game.scrollAmount, -1, 3, 0x2, true);
            } else {
                Game.textRenderer.drawWrapped(Game.graphics, Game.images[4], 128 >> 1, 128 >> 1, 100,
                        -1, -1, -1, 3, 0x0, true);
            }

            if (Game.flags[36]) {
                Actor.cursor.setAnim(1);
                Actor.cursor.drawAt(Game.graphics, 125, 128 + boxHeight >> 1, 0, 0, 0);
                // Once the timer has passed timeLimit, a key press pulls it back to timeLimit and
                // clears flags[36], which stops the cursor being drawn.
                if (Game.timers[4] > Game.timeLimit
                        && (Game.inputKeys & 0x40020) > 0) {
                    Game.timers[4] = Game.timeLimit;
                    Game.flags[36] = false;
                }
            }
        }
    }
    
    /**
     * Draws one frame in the order background, world, HUD, so the HUD comes last.
     */
    static void renderFrame() {
        Game.drawBackground(Game.graphics);
        renderWorld();

        // In gameState 3 the bottom strip is blacked out and its dirty bits are cleared, so
        // drawHud leaves that strip alone. drawHud also skips its 2-pixel band in this state.
        if (Game.gameState == 3) {
            Game.graphics.setClip(0, 110, 128, 18);
            Game.graphics.setColor(0);
            Game.graphics.fillRect(0, 0, 128, 18);
            Game.graphics.fillRect(0, 110, 128, 18);
            Game.graphics.setClip(0, 18, 128, 110);
            Game.dirtyFlags &= ~(16 | 32 | 64 | 128);
        }

        drawHud();
    }
    
    /**
     * While showPrompts is set, blanks the whole screen and draws one of four text entries (53 to
     * 56) chosen by stats[11], wrapped to 122 pixels at y 80. Any other stats[11] value leaves the
     * screen black.
     */
    static void drawMessage() {
        if (Game.showPrompts) {
            Game.graphics.setColor(0);
            Game.graphics.setClip(0, 0, 128, 128);
            Game.graphics.fillRect(0, 0, 128, 128);

            switch (Game.stats[11]) {
                case 0:
                    Game.textRenderer.drawWrapped(Game.graphics, Game.lookup(Game.textData, 53),
                            128 >> 1, (5 << 4), (2 << 6) - 6, -1, -1, -1,
                            3, 0x0, true);
                    return;
                case 1:
                    Game.textRenderer.drawWrapped(Game.graphics, Game.lookup(Game.textData, 54),
                            128 >> 1, (5 << 4), (2 << 6) - 6, -1, -1, -1,
                            3, 0x0, true);
                    return;
                case 2:
                    Game.textRenderer.drawWrapped(Game.graphics, Game.lookup(Game.textData, 55),
                            128 >> 1, (5 << 4), (2 << 6) - 6, -1, -1, -1,
                            3, 0x0, true);
                    return;
                case 3:
                    Game.textRenderer.drawWrapped(Game.graphics, Game.lookup(Game.textData, 56),
                            128 >> 1, (5 << 4), (2 << 6) - 6, -1, -1, -1,
                            3, 0x0, true);
                    return;
                default:
                    return;
            }
        }
    }
    
    /**
     * Draws columns 1, 3, 5 and 7 pixels tall, widening rightward from (x, y), plus a mirror copy
     * that ends at x 124.
     */
    static void drawBorderMarker(int x, int y) {
        Game.graphics.setColor(8388608);
        Game.graphics.drawLine(x, y, x, y);
        Game.graphics.drawLine(x + 1, y - 1, x + 1, y + 1);
        Game.graphics.drawLine(x + 2, y - 2, x + 2, y + 2);
        Game.graphics.drawLine(x + 3, y - 3, x + 3, y + 3);

        // x + (128 - x - 4) cancels x, so the mirror always starts at 124, whatever x was passed.
        x += 128 - x - 4;
        Game.graphics.drawLine(x, y, x, y);
        Game.graphics.drawLine(x - 1, y - 1, x - 1, y + 1);
        Game.graphics.drawLine(x - 2, y - 2, x - 2, y + 2);
        Game.graphics.drawLine(x - 3, y - 3, x - 3, y + 3);
    }
    
    /**
     * Closes the shared store and resets the open count. If close throws, for example on a null
     * store, the exception is swallowed before recordStore and openCount are reset, so both keep
     * their old values.
     */
    public static void closeStore() {
        try {
            Game.recordStore.close();
            Game.recordStore = null;
            System.gc();
            Game.openCount = 0;
        } catch (Exception ex) {
        }
    }
    
    /**
     * Saves or loads the single record in the store, which openRecordStore creates on first use.
     * Layout: byte 3 is music, 4 is the level and 6 is the save flag; saveBuffer starts at byte 7,
     * followed by 40 object records. The total has to fit the 1243-byte buffer, or arraycopy
     * throws an unchecked exception that this method does not catch.
     */
    static void syncRecords(boolean save, boolean includeObjects) {
        RecordStore store = null;
        RecordEnumeration enumeration = null;

        try {
            byte[] data = new byte[1243];
            enumeration = (store = RecordStore.openRecordStore("heros", true)).enumerateRecords(null, null, false);

            if (save) {
                data[4] = (byte) Game.level;
                data[6] = (byte) (Game.hasSave ? 1 : 0);
                data[3] = (byte) (Game.musicOn ? 1 : 0);

                // Without objects, the previous game data from byte 7 on is copied from the first
                // stored record, so only the settings bytes change. On an empty store nextRecordId
                // throws InvalidRecordIDException, a RecordStoreException, so the outer catch
                // returns without writing anything.
                if (!includeObjects) {
                    System.arraycopy(store.getRecord(enumeration.nextRecordId()), 7, data, 7, data.length - 7);
                } else {
                    System.arraycopy(Game.saveBuffer, 0, data, 7, Game.saveBuffer.length);
                    for (int i = 0; i < 40; ++i) {
                        System.arraycopy(Game.savedObjects[i], 0, data, 7 + Game.saveBuffer.length 
                                + i * Game.savedObjects[i].length, Game.savedObjects[i].length);
                    }
                } 


                // An existing store is overwritten at record id 1; an empty one gets its first
                // record added.
                if (store.getNumRecords() > 0) {
                    store.setRecord(1, data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
                return;
            }

            try {
                byte[] record;
                // On an empty store this throws InvalidRecordIDException. The catch below then
                // resets the enumeration, leaving level, hasSave and the buffers unchanged.
                Game.level = (record = store.getRecord(enumeration.nextRecordId()))[4];
                Game.hasSave = record[6] == 1;
                // Music comes back on only when it was saved on and musicAllowed is true.
                Game.musicOn = record[3] != 0 && Game.musicAllowed;

                if (includeObjects) {
                    System.arraycopy(record, 7, Game.saveBuffer, 0, Game.saveBuffer.length);
                    for (int i = 0; i < 40; ++i) {
                        System.arraycopy(record, 7 + Game.saveBuffer.length + i * Game.savedObjects[i].length,
                                Game.savedObjects[i], 0, Game.savedObjects[i].length);
                    }
                }
            } catch (InvalidRecordIDException ex) {
                enumeration.reset();
            }
        } catch (RecordStoreException ex) {
            return;
        } finally {
            // Runs on every path, including the return after a save, so the enumeration and store
            // are released each time.
            if (enumeration != null) {
                enumeration.destroy();
            }
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException ex) {
                }
            }
            System.gc();
        }
    }

    /**
     * Handles one key event: either a level choice right after the level-select combo, or progress
     * through the five key sequences in combos. A zero key state is ignored, so releasing keys
     * does not reset any sequence.
     */
    public static void processKeyCode() {
        if (Game.inputKeys == 0) {
            return;
        }

        int keys = Game.inputKeys;

        // After the level-select combo, a single key bit picks the level
        if (Game.armed && keys >= 2 && keys <= 128) {
            // exp is the position of the highest set bit. Keys 8 give exp 3 and level 2, keys 2
            // give level 0, and keys 128 give level 6.
            int exp = 0;
            int rest = keys;
            while (rest != 1) {
                rest >>= 1;
                ++exp;
            }

            // The counters get their starting values before the level switch.
            Actor.countA = 10;
            Actor.countB = 20;
            Actor.countC = 3;
            Actor.keyCount = 0;

            Game.level = exp - 1;
            Game.changeScreen(98, 6);

            Game.armed = false;
            Game.pending = true;
            return;
        }

        // Any other key after arming cancels the level choice.
        Game.armed = false;

        // A key matching the next step of a sequence advances it. Any other key resets that
        // sequence to 0 without testing the key as its first step. Finishing a sequence runs its
        // action below.
        for (int k = 0; k < 5; ++k) {
            if (Game.comboProgress[k] < Game.combos[k].length) {
                if (keys == Game.combos[k][Game.comboProgress[k]]) {
                    ++Game.comboProgress[k];

                    if (Game.comboProgress[k] == Game.combos[k].length) {
                        boolean ok = true;

                        switch (k) {
                            case 0:
                                if (Game.worldKind != 3) {
                                    ok = false;
                                } else {
                                    // Arming makes the next key state in 2..128 pick a level at
                                    // the top of this method.
                                    Game.armed = true;
                                }
                                break;
                            case 1:
                                if (Game.worldKind == 6) {
                                    Game.flags[10] = true;
                                    Actor.player.setState(12);
                                    Game.playSound(Game.lookup(Game.sfxNames, 1), 4000L);
                                } else {
                                    ok = false;
                                }
                                break;
                            case 2:
                                if (Game.worldKind == 6) {
                                    Game.setMode(0);
                                } else {
                                    ok = false;
                                }
                                break;
                            case 3:
                                Game.toggles[k] = !Game.toggles[k];
                                break;
                            case 4:
                                // Sequence 4 still counts as a success when worldKind 3 blocks its
                                // toggle.
                                if (Game.worldKind != 3) {
                                    Game.toggles[k] = !Game.toggles[k];
                                }
                                break;
                        }

                        // All progress is cleared only on success. A sequence finished in the
                        // wrong world keeps its full progress, so the length check above skips it
                        // until another sequence succeeds.
                        if (ok) {
                            for (int m = 0; m < 5; ++m) {
                                Game.comboProgress[m] = 0;
                            }
                        }
                    }
                } else {
                    Game.comboProgress[k] = 0;
                }
            }
        }
    }
}
