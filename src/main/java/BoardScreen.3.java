public final class BoardScreen {

    /**
     * Loads a level in two calls: while Game.loadStep is 0 it only draws the loading screen and
     * returns, so the caller must call again to do the real load. Every later call runs the full
     * two-pass build from the level file and the section files it jumps into.
     */
    public static void loadLevel(int level) {
        if (Game.loadStep == 0) {
            // first step only shows the loading screen
            Game.loadPack("/m9");
            if (Game.sprites[8] != null) {
                int[] bounds;
                // Right-aligns sprite 8 on a 320-pixel-wide screen. measure returns a box whose
                // [3]-[1] is the width, so a 100-pixel sprite gives offsetX = 220.
                int offsetX = 320 - ((bounds = Game.measure(Game.sprites[8], 0))[3] - bounds[1]);
                Panel.prepare(Game.graphics);
                Game.sprites[8].place(0, 0, offsetX, 0);
            }
            // Bumping the step makes the next call skip the loading screen and fall through to the
            // load.
            Game.loadStep++;
            return;
        }
        int levelIndex = Game.levelIndex(level);
        byte[] baseData = Game.loadData(1);
        byte[] extraData = Game.loadData(2);
        // Caches and entities are dropped before any new tables are built, so nothing from the
        // previous level survives into the counts below.
        Game.releaseCaches();
        Entity.resetAll();
        loadTables();
        loadMoveTable();
        Assets.parseSpriteTable(Game.loadData(9));
        byte[] levelData = Game.loadData(10 + levelIndex);
        // Frees memory between the large loads and the per-room allocations that follow.
        Game.collectGarbage();
        // Six slots because section numbers read from the data index these arrays directly. A
        // section byte of 6 or more, or a room byte of 9 or more, would overflow them.
        byte[][] sectionData = new byte[6][];
        byte[] data = levelData;
        int lastSection = -1;
        int returnPos = 0;
        int pos = 0;
        boolean[] sectionUsed = new boolean[6];
        boolean[][] roomUsed = new boolean[6][9];
        int[][] tileCounts = new int[6][9];
        int[][] auxCounts = new int[6][9];
        int[][] extraCounts = new int[6][9];
        int[][] reserveCounts = new int[6][9];
        int[][] auxTableCounts = new int[6][9];
        int[][] pickupCounts = new int[6][9];
        int[][] switchCounts = new int[6][9];
        int[][] spawnerCounts = new int[6][9];
        int[][] enemyCounts = new int[6][9];
        int[][] moverCounts = new int[6][9];
        int[][] otherCounts = new int[6][9];
        int[][] hazardCounts = new int[6][9];
        int[][] triggerCounts = new int[6][9];
        int[][] markerCounts = new int[6][9];
        int[] tableSizes = new int[25];
        int[] sectionCommandCounts = new int[6];
        int levelCommandCount = 0;
        int triggerDataCount = 0;
        int actorCount = 0;
        // The shared command files only contribute to tableSizes. Their objects are added by
        // buildCommandTable after the allocation step.
        if (baseData != null) {
            scanCommands(baseData, 0, tableSizes, 0, false, 0);
        }
        if (extraData != null) {
            scanCommands(extraData, 0, tableSizes, 0, false, 0);
        }
        // The header is walked byte by byte: [0] is the header length, [1] the section, [2] the
        // room, [3] the track, [4] the style and [5] the background. Commands start at
        // headerLength + 1 in the second pass, but at 6 in this first pass.
        pos++;
        int headerLength = levelData[0] & 0xff;
        Game.levelHeader[0] = levelData[1] & 0xff;
        pos++;
        Game.currentSection = levelData[1] & 0xff;
        pos++;
        Game.currentRoom = levelData[2] & 0xff;
        int targetRoom;
        // The section and room stored in the header are overwritten at once. A fresh start uses
        // the start position, while a save load or warp uses the saved position.
        if (!Game.loadingSave && !Game.warping) {
            Game.currentSection = Game.startSection;
            targetRoom = Game.startRoom;
        } else {
            int[] savedPos;
            Game.currentSection = (savedPos = Game.savedPosition(0))[0];
            targetRoom = savedPos[1];
        }
        Game.currentRoom = targetRoom;
        Entity.needsRefresh = true;
        // In mode 2, or when keepTrack is set, the current track is kept and the flag is consumed.
        // The track byte is skipped either way so pos stays aligned.
        if (Game.gameMode != 2 && !Game.keepTrack) {
            pos++;
            Game.levelTrack = levelData[3] & 0xff;
        } else {
            Game.keepTrack = false;
            pos++;
        }
        pos++;
        Game.levelStyle = levelData[4] & 0xff;
        pos++;
        Game.levelBackground = levelData[5] & 0xff;
        int inSection = 0;
        int section = 0;
        int room = 0;
        int sectionEnd = 0;
        // first pass: count the commands of each kind per room
        while (pos < data.length) {
            int command;
            if ((command = data[pos++] & 0xff) == 99) {
                // 99 jumps into a room of a section file
                pos++;
                section = data[pos] & 0xff;
                if (!sectionUsed[section]) {
                    sectionUsed[section] = true;
                }
                pos++;
                room = data[pos] & 0xff;
                roomUsed[section][room] = true;
                pos++;
                pos += 2;
                // Pack "/m8" is loaded on the first jump, and again whenever the section number
                // goes backwards.
                if (section < lastSection || lastSection < 0) {
                    Game.loadPack("/m8");
                }
                // Each section file is read once per load and kept for the second pass.
                if (sectionData[section] == null) {
                    sectionData[section] = Game.loadData(section);
                }
                buildJumpTable(section, sectionData[section]);
                lastSection = section;
                if (sectionData[section] != null) {
                    // Reading switches into the section file at the room's offset. Its commands
                    // end at the next room's offset, or at the end of the file for the last room.
                    // The byte after the offset gives how many header bytes to skip.
                    returnPos = pos;
                    data = sectionData[section];
                    int offset = Game.roomOffsets[section][room];
                    sectionEnd = room < Game.roomOffsets[section].length - 1 ? Game.roomOffsets[section][room + 1] : data.length;
                    offset++;
                    int headerSize = data[offset] & 0xff;
                    offset++;
                    pos = offset + headerSize;
                    inSection = 1;
                }
            } else {
                // Each ordinary command is the code byte, six bytes of id/x/y, a count byte, and
                // that many 16-bit parameters.
                pos += 6;
                int paramCount = data[pos++] & 0xff;
                pos += paramCount << 1;
                // Only codes below 100 get a slot in commandIndex, split by whether they sit in a
                // section file or in the level file. The allocation of commandIndex[4] and the
                // per-section tables depends on this split.
                if (command < 100) {
                    if (inSection != 0) {
                        sectionCommandCounts[section]++;
                    } else {
                        levelCommandCount++;
                    }
                }
                switch (command) {
                    case 0:
                        // Actors are counted only in the current room, because only that room's
                        // actors are built.
                        if (section == Game.currentSection && room == Game.currentRoom) {
                            actorCount++;
                        }
                        break;
                    case 1:
                    case 2:
                        enemyCounts[section][room]++;
                        break;
                    case 3:
                        moverCounts[section][room]++;
                        break;
                    case 9:
                        otherCounts[section][room]++;
                        break;
                    case 10:
                        tileCounts[section][room]++;
                        break;
                    case 11:
                        switchCounts[section][room]++;
                        break;
                    case 12:
                        triggerCounts[section][room]++;
                        break;
                    case 13:
                        triggerDataCount += 2 + paramCount;
                        break;
                    case 14:
                        spawnerCounts[section][room]++;
                        break;
                    case 16:
                        pickupCounts[section][room]++;
                        break;
                    case 17:
                        markerCounts[section][room]++;
                        break;
                    case 20:
                    case 21:
                    case 22:
                    case 24:
                    case 25:
                        hazardCounts[section][room]++;
                        break;
                    // Code 23 is both a tile and a hazard, so it takes a slot in both arrays.
                    case 23:
                        tileCounts[section][room]++;
                        hazardCounts[section][room]++;
                        break;
                    case 101:
                    case 102:
                        // Codes 101 and 102 are handed back from their start (the code byte plus
                        // the 8 bytes just consumed), and scanCommands returns the position after
                        // them.
                        pos = scanCommands(data, pos - (paramCount << 1) - 8, tableSizes, inSection != 0 ? 1 : 2, false, section);
                        break;
                    default:
                        break;
                }
            }
            // end of the room's commands: go back to the level file
            if (pos >= sectionEnd && inSection != 0) {
                pos = returnPos;
                data = levelData;
                inSection = 0;
            }
        }
        Game.collectGarbage();
        allocateSpriteBuffers(actorCount);
        Game.prepareActors(actorCount);
        Game.tileObjects = new Entity[Game.roomOffsets.length][][];
        Game.auxObjects = new Entity[Game.roomOffsets.length][][];
        Game.auxTables = new int[Game.roomOffsets.length][][][];
        Game.actors = new Entity[actorCount];
        // Actor states are kept if they already exist, so their length can differ from actorCount.
        if (Game.actorStates == null) {
            Game.actorStates = new short[actorCount];
        }
        Game.switches = new Entity[Game.roomOffsets.length][][];
        Game.spawners = new Entity[Game.roomOffsets.length][][];
        Game.enemies = new Entity[Game.roomOffsets.length][][];
        Game.movers = new Entity[Game.roomOffsets.length][][];
        Game.hazards = new Entity[Game.roomOffsets.length][][];
        Game.pickups = new Entity[Game.roomOffsets.length][][];
        Game.triggers = new Entity[Game.roomOffsets.length][][];
        Game.markers = new int[Game.roomOffsets.length][][][];
        Game.roomHeaders = new byte[Game.roomOffsets.length][][];
        Game.roomLinks = new int[Game.roomOffsets.length][];
        Game.triggerData = new short[triggerDataCount];
        for (int s = 0; s < Game.roomOffsets.length; s++) {
            if (Game.roomOffsets[s] != null) {
                Game.tileObjects[s] = new Entity[Game.roomOffsets[s].length][];
                Game.auxObjects[s] = new Entity[Game.roomOffsets[s].length][];
                Game.auxTables[s] = new int[Game.roomOffsets[s].length][][];
                Game.roomHeaders[s] = new byte[Game.roomOffsets[s].length][];
                Game.switches[s] = new Entity[Game.roomOffsets[s].length][];
                Game.spawners[s] = new Entity[Game.roomOffsets[s].length][];
                Game.enemies[s] = new Entity[Game.roomOffsets[s].length][];
                Game.movers[s] = new Entity[Game.roomOffsets[s].length][];
                Game.hazards[s] = new Entity[Game.roomOffsets[s].length][];
                Game.pickups[s] = new Entity[Game.roomOffsets[s].length][];
                Game.triggers[s] = new Entity[Game.roomOffsets[s].length][];
                Game.markers[s] = new int[Game.roomOffsets[s].length][][];
                Game.roomLinks[s] = new int[Game.roomOffsets[s].length];
                // Every room gets a 10-byte header buffer, but object arrays only for rooms that a
                // jump referenced. Rooms never jumped into keep null object arrays.
                for (int r = 0; r < Game.roomOffsets[s].length; r++) {
                    Game.roomHeaders[s][r] = new byte[10];
                    if (roomUsed[s][r]) {
                        Game.tileObjects[s][r] = new Entity[tileCounts[s][r]];
                        Game.auxObjects[s][r] = new Entity[auxCounts[s][r]];
                        Game.auxTables[s][r] = new int[auxTableCounts[s][r]][];
                        Game.switches[s][r] = new Entity[switchCounts[s][r]];
                        Game.spawners[s][r] = new Entity[spawnerCounts[s][r]];
                        Game.enemies[s][r] = new Entity[enemyCounts[s][r]];
                        Game.movers[s][r] = new Entity[moverCounts[s][r]];
                        Game.hazards[s][r] = new Entity[hazardCounts[s][r]];
                        Game.pickups[s][r] = new Entity[pickupCounts[s][r]];
                        Game.triggers[s][r] = new Entity[triggerCounts[s][r]];
                        Game.markers[s][r] = new int[markerCounts[s][r]][];
                    }
                    // Counters are reset so the second pass can reuse them as running fill
                    // positions. Each one ends equal to the size allocated above.
                    tileCounts[s][r] = 0;
                    switchCounts[s][r] = 0;
                    spawnerCounts[s][r] = 0;
                    enemyCounts[s][r] = 0;
                    hazardCounts[s][r] = 0;
                    triggerCounts[s][r] = 0;
                    moverCounts[s][r] = 0;
                    otherCounts[s][r] = 0;
                    extraCounts[s][r] = 0;
                    pickupCounts[s][r] = 0;
                    markerCounts[s][r] = 0;
                    reserveCounts[s][r] = 0;
                    auxTableCounts[s][r] = 0;
                    auxCounts[s][r] = 0;
                }
            }
        }
        int triggerDataPos = 0;
        int actorIndex = 0;
        int[][][] commandIndex;
        (commandIndex = new int[5 + Game.roomOffsets.length * 3][][])[0] = new int[tableSizes[9]][2];
        for (int s = 0; s < Game.roomOffsets.length; s++) {
            commandIndex[computeFrameIndex(1, s, 0)] = new int[tableSizes[13 + s * 2]][2];
        }
        commandIndex[3] = new int[tableSizes[11]][2];
        commandIndex[1] = new int[tableSizes[10]][2];
        for (int s = 0; s < Game.roomOffsets.length; s++) {
            commandIndex[computeFrameIndex(1, s, 1)] = new int[tableSizes[14 + s * 2]][2];
        }
        commandIndex[2] = new int[tableSizes[12]][2];
        commandIndex[4] = new int[levelCommandCount][2];
        int levelSlot = 0;
        for (int s = 0; s < Game.roomOffsets.length; s++) {
            commandIndex[computeFrameIndex(1, s, 2)] = new int[sectionCommandCounts[s]][2];
            sectionCommandCounts[s] = 0;
        }
        Game.setTableSizes(tableSizes, Game.roomOffsets.length);
        Game.slotMap = new byte[30];
        for (int s = 0; s < 30; s++) {
            Game.slotMap[s] = -1;
        }
        Game.doorMap = new byte[10][10][4];
        for (int s = 0; s < 10; s++) {
            for (int r = 0; r < 10; r++) {
                for (int k = 0; k < 4; k++) {
                    Game.doorMap[s][r][k] = -1;
                }
            }
        }
        // Second pass: the same walk, now creating objects. headerLength + 1 skips the length byte
        // and the header.
        int cursor = headerLength + 1;
        buildCommandTable(baseData, 0, tableSizes, 0, commandIndex, 0);
        buildCommandTable(extraData, 0, tableSizes, 0, commandIndex, 0);
        int end = data.length;
        int pendingSection = 0;
        int pendingRoom = 0;
        // second pass: create the objects of each room
        while (cursor < data.length) {
            parse: {
                int command;
                if ((command = data[cursor++] & 0xff) == 99) {
                    cursor++;
                    pendingSection = data[cursor] & 0xff;
                    cursor++;
                    pendingRoom = data[cursor] & 0xff;
                    cursor++;
                    section = pendingSection;
                    room = pendingRoom;
                    if (sectionData[section] != null) {
                        // The two bytes skipped in the first pass are this room's link.
                        Game.roomLinks[section][room] = Game.readShort(data, cursor);
                        cursor += 2;
                        returnPos = cursor;
                        data = sectionData[section];
                        end = room < Game.roomOffsets[section].length - 1 ? Game.roomOffsets[section][room + 1] : data.length;
                        cursor = Game.roomOffsets[section][room];
                        cursor++;
                        inSection = 1;
                        int headerSize = data[cursor++] & 0xff;
                        for (int k = 0; k < headerSize; k++) {
                            Game.roomHeaders[section][room][k] = data[cursor++];
                        }
                    } else {
                        cursor += 2;
                    }
                } else if (command >= 101) {
                    cursor = buildCommandTable(data, cursor - 1, tableSizes, inSection != 0 ? 1 : 2, commandIndex, section);
                } else {
                    short id = Game.readShort(data, cursor);
                    cursor += 2;
                    int x = Game.readShort(data, cursor);
                    cursor += 2;
                    int y = Game.readShort(data, cursor);
                    cursor += 2;
                    int paramCount = data[cursor++] & 0xff;
                    int slot;
                    int entryIndex;
                    // The entry number follows the same order the first pass counted. Section
                    // commands fill their section's table, and level commands fill levelSlot in
                    // sequence.
                    if (inSection != 0) {
                        slot = computeFrameIndex(1, section, 2);
                        sectionCommandCounts[section] = (entryIndex = sectionCommandCounts[section]) + 1;
                    } else {
                        slot = computeFrameIndex(2, section, 2);
                        entryIndex = levelSlot;
                        levelSlot++;
                    }
                    int[] params = new int[paramCount];
                    for (int p = 0; p < params.length; p++) {
                        params[p] = Game.readShort(data, cursor);
                        cursor += 2;
                    }
                    switch (command) {
                        case 0:
                            if (section == Game.currentSection && room == Game.currentRoom) {
                                commandIndex[slot][entryIndex][0] = id;
                                commandIndex[slot][entryIndex][1] = actorIndex;
                                Game.actors[actorIndex] = new Entity(id, command, x, y, Entity.actorParams(params, section, room));
                                actorIndex++;
                            }
                            break parse;
                        case 1:
                        case 2:
                            if (command == 1) {
                                // Kind 1 enemies get their parameters padded to at least 28 plus
                                // the extra count, and at least 18 more than given. Slots 23 and
                                // 24 then record the section and room they belong to.
                                int minLength = 28 + Game.extraParamCount();
                                int needed = params.length + 3 + 15;
                                int[] expanded = new int[needed >= minLength ? needed : minLength];
                                System.arraycopy(params, 0, expanded, 0, params.length);
                                Entity.initEnemyParams(expanded);
                                params = expanded;
                                expanded[23] = section;
                                params[24] = room;
                            }
                            commandIndex[slot][entryIndex][0] = id;
                            commandIndex[slot][entryIndex][1] = enemyCounts[section][room];
                            if (section == Game.currentSection && room == Game.currentRoom) {
                                Game.enemies[section][room][enemyCounts[section][room]++] = new Entity(id, command, x, y, params);
                            }
                            break parse;
                        case 3:
                            {
                                // params[13] is read before conversion and reapplied as the
                                // controller mode for movers whose converted[10] is neither 0 nor
                                // 2.
                                int savedMode = params[13];
                                int[] converted = Entity.moverParams(params);
                                commandIndex[slot][entryIndex][0] = id;
                                commandIndex[slot][entryIndex][1] = moverCounts[section][room];
                                if (section == Game.currentSection && room == Game.currentRoom) {
                                    Game.movers[section][room][moverCounts[section][room]] = new Entity(id, command, x, y, converted);
                                }
                                if (converted[10] != 0 && converted[10] != 2 && section == Game.currentSection && room == Game.currentRoom) {
                                    Game.movers[section][room][moverCounts[section][room]].controller.setMode(savedMode);
                                }
                                // The mover counter advances even when nothing is built, so index
                                // numbers stay consistent across rooms.
                                moverCounts[section][room]++;
                                break parse;
                            }
                        case 10:
                            commandIndex[slot][entryIndex][0] = id;
                            commandIndex[slot][entryIndex][1] = tileCounts[section][room];
                            if (section == Game.currentSection && room == Game.currentRoom) {
                                Game.tileObjects[section][room][tileCounts[section][room]++] = new Entity(id, command, x, y, params);
                            }
                            break parse;
                        case 11:
                            {
                                int[] expanded = new int[params.length + 4];
                                System.arraycopy(params, 0, expanded, 0, params.length);
                                // Switches get 4 extra parameter slots, and slot 13 starts at -1.
                                expanded[13] = -1;
                                commandIndex[slot][entryIndex][0] = id;
                                commandIndex[slot][entryIndex][1] = switchCounts[section][room];
                                if (section == Game.currentSection && room == Game.currentRoom) {
                                    Game.switches[section][room][switchCounts[section][room]++] = new Entity(id, command, x, y, expanded);
                                }
                                break parse;
                            }
                        case 12:
                            {
                                int[] expanded = new int[params.length + 2];
                                System.arraycopy(params, 0, expanded, 0, params.length);
                                // A trigger records where its data starts in triggerData. Code 13
                                // records then bump the trigger's count in params[11].
                                expanded[12] = triggerDataPos;
                                commandIndex[slot][entryIndex][0] = id;
                                commandIndex[slot][entryIndex][1] = triggerCounts[section][room];
                                if (section == Game.currentSection && room == Game.currentRoom) {
                                    Game.triggers[section][room][triggerCounts[section][room]++] = new Entity(id, command, x, y, expanded);
                                }
                                break parse;
                            }
                        case 13:
                            // data belonging to the last trigger
                            commandIndex[slot][entryIndex][0] = id;
                            commandIndex[slot][entryIndex][1] = triggerDataPos;
                            if (section == Game.currentSection && room == Game.currentRoom) {
                                // This relies on a code 12 trigger already having been placed in
                                // this room before its code 13 data.
                                Game.triggers[section][room][triggerCounts[section][room] - 1].params[11]++;
                            }
                            // Each data record takes x, y and its parameters, the same number of
                            // words the first pass counted for it.
                            Game.triggerData[triggerDataPos++] = (short) x;
                            Game.triggerData[triggerDataPos++] = (short) y;
                            for (int p = 0; p < params.length; p++) {
                                Game.triggerData[triggerDataPos++] = (short) params[p];
                            }
                            break parse;
                        case 14:
                            commandIndex[slot][entryIndex][0] = id;
                            commandIndex[slot][entryIndex][1] = spawnerCounts[section][room];
                            if (section == Game.currentSection && room == Game.currentRoom) {
                                Game.spawners[section][room][spawnerCounts[section][room]++] = Game.createSpawner(id, x, y, params, section, room);
                            }
                            break parse;
                        case 16:
                            commandIndex[slot][entryIndex][0] = id;
                            commandIndex[slot][entryIndex][1] = pickupCounts[section][room];
                            if (section == Game.currentSection && room == Game.currentRoom) {
                                Game.pickups[section][room][pickupCounts[section][room]++] = new Entity(id, command, x, y, Game.convertParams(params));
                            }
                            break parse;
                        case 17:
                            commandIndex[slot][entryIndex][0] = id;
                            commandIndex[slot][entryIndex][1] = markerCounts[section][room];
                            Game.markers[section][room][markerCounts[section][room]] = new int[params.length + 2];
                            System.arraycopy(params, 0, Game.markers[section][room][markerCounts[section][room]], 2, params.length);
                            Game.markers[section][room][markerCounts[section][room]][0] = x;
                            Game.markers[section][room][markerCounts[section][room]][1] = y;
                            markerCounts[section][room]++;
                            break parse;
                        case 20:
                        case 21:
                        case 22:
                        case 24:
                        case 25:
                            break;
                        case 23:
                            if (section == Game.currentSection && room == Game.currentRoom) {
                                Game.tileObjects[section][room][tileCounts[section][room]] = Entity.createTile(x, y, params, hazardCounts[section][room]);
                            }
                            // For code 23, params[4] becomes the tile index and params[5] is set
                            // to 1. Positions are snapped to 16-pixel tiles and the sizes rounded
                            // up, so a width of 20 becomes 32 and 16 stays 16.
                            params[4] = tileCounts[section][room]++;
                            params[5] = 1;
                            x = Game.toPixels(Game.toTiles(x));
                            y = Game.toPixels(Game.toTiles(y));
                            params[2] = Game.toPixels(Game.toTiles(params[2]) + (params[2] % 16 > 0 ? 1 : 0));
                            params[3] = Game.toPixels(Game.toTiles(params[3]) + (params[3] % 16 > 0 ? 1 : 0));
                            break;
                        default:
                            break parse;
                    }
                    // hazards (20-25)
                    commandIndex[slot][entryIndex][0] = id;
                    commandIndex[slot][entryIndex][1] = hazardCounts[section][room];
                    if (section == Game.currentSection && room == Game.currentRoom) {
                        Game.hazards[section][room][hazardCounts[section][room]++] = new Entity(id, command, x, y, params);
                    }
                    if (command == 20) {
                        Entity.registerHazard(params);
                    }
                }
            }
            // When a room's range ends, the walk returns to the level file.
            if (cursor >= end) {
                if (inSection != 0) {
                    cursor = returnPos;
                    data = levelData;
                    section = pendingSection;
                    room = pendingRoom;
                    inSection = 0;
                    end = data.length;
                    continue;
                }
                // The level file itself has ended, so the walk is done.
                if (cursor >= data.length) {
                    break;
                }
                if (sectionData[section] != null) {
                    returnPos = cursor;
                    data = sectionData[section];
                    cursor = Game.roomOffsets[section][room];
                    end = room < Game.roomOffsets[section].length - 1 ? Game.roomOffsets[section][room + 1] : data.length;
                    cursor++;
                    inSection = 1;
                    int headerSize = data[cursor++] & 0xff;
                    for (int k = 0; k < headerSize; k++) {
                        Game.roomHeaders[section][room][k] = data[cursor++];
                    }
                }
            }
        }
        // enemies of kind 2 share the parameters of the enemy they point to
        for (int s = 0; s < Game.enemies.length; s++) {
            if (Game.enemies[s] != null) {
                for (int r = 0; r < Game.enemies[s].length; r++) {
                    if (Game.enemies[s][r] != null) {
                        for (int e = 0; e < Game.enemies[s][r].length; e++) {
                            if (s == Game.currentSection && r == Game.currentRoom && Game.enemies[s][r][e].kind == 2) {
                                int linkSection = Game.enemies[s][r][e].params[3];
                                int linkIndex = Game.enemies[s][r][e].params[4];
                                Game.enemies[s][r][e].params = Game.enemies[linkSection][r][linkIndex].params;
                                Game.enemies[s][r][e].kind = 1;
                            }
                        }
                    }
                }
            }
        }
        Game.objectIndex = commandIndex;
        int roomResult = Game.enterRoom(Game.currentSection, Game.currentRoom);
        // The actor cache is created only when neither the cache nor its backup exists.
        if (Game.actorCache == null && Game.actorBackup == null) {
            Game.initActorCache(Game.actors.length);
        }
        Game.pendingEvent = null;
        // Modes 1 and 3 restore state from slots 0 and 2 respectively.
        if (Game.gameMode == 1 || Game.gameMode == 3) {
            loadState(Game.gameMode == 1 ? 0 : 2);
            if (!Game.skipMenu) {
                Game.showMenu(0);
                Assets.drawMenuItems(Game.graphics, 0);
            }
        }
        Game.skipMenu = false;
        int[][] layout;
        (layout = Game.menuLayouts[7])[7][1] = Game.roomHeaders[Game.currentSection][Game.currentRoom][1] & 0xff;
        layout[7][2] = Game.currentSection;
        layout[8][1] = Game.roomHeaders[Game.currentSection][Game.currentRoom][0] & 0xff;
        layout[1][2] = 0 + levelIndex;
        layout[3][1] = 4 + levelIndex;
        layout[3][2] = 4 + levelIndex;
        Game.openScreen(7, true, 0, 50);
        Game.channels[1].setMode(0);
        Game.resetInput();
        Game.setScroll(0);
        Entity.refreshAll();
        // A nonzero result from enterRoom triggers one more room refresh after everything else is
        // set up.
        if (roomResult != 0) {
            Game.refreshRoom();
        }
    }
}
