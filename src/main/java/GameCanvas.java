/*
 * Builds every table a level needs from packed resources and keeps them all in static fields that
 * other code reads after loadLevel returns. An area and room pair selects the level. /m9 then
 * supplies a size table, common and extra scripts, overlay rows, type, element and stat records,
 * and the level's own script, while /m8 supplies one script per area. The level script is walked
 * twice: first to count entries per area and room, then to fill arrays of exactly those sizes, so
 * both walks must step through entries the same way. Units are created only for the current area
 * and room, while object entries of known kinds get {id, index} rows in an entry table. Finally
 * the inventories, paint mode, cutscene frame and top sprite layer are set up.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A Canvas whose fields and method here are all static, so one set of level tables is shared by
 * the whole class rather than held per instance.
 */
public final class GameCanvas
extends Canvas
implements Painter2,
Runnable {
    static Graphics screenGraphics;
    static int triggerRow;
    static boolean levelLoaded = false;
    /**
     * Index 9 is the sheet used for mapLayer and for tag-14 units; index 8, when not null, is
     * drawn onto the back buffer at the end of loadLevel.
     */
    static Sprite2[] sprites;
    static Sprite2[] fonts;
    static Sprite[] widgets;
    static int frameCount;
    static int frameDelay = 50;
    public static boolean paused = false;
    static int renderSubState;
    static Image backBuffer;
    static Graphics backGraphics;
    private static Sprite2[] cachedSprites = new Sprite2[40];
    static int spriteIndex;
    static byte[] byteTable;
    static int layoutIndex;
    static int gameState;
    static boolean busy = false;
    /**
     * When set, loadLevel skips the back-buffer clear and layer-0 redraw for load modes 1 and 3,
     * then clears it, so it suppresses the redraw of a single load.
     */
    static boolean inputLocked = false;
    static byte[][] frameData = new byte[19][];
    /**
     * One row per tag-14 stat record: the record's shorts, then column 16 zeroed and column 17
     * holding the row's group number; every row has the width of the last record read plus 2.
     */
    static short[][] unitStats;
    /**
     * Pairs of {stat id, row index} for unitStats; it is the table passed to lookupSecond when
     * script arguments and stat links name a stat by id.
     */
    static int[][] dataGrid = null;
    static Sprite mapLayer = null;
    /**
     * Created once, on the first load that finds both inventory tables null: 16 slots per tag-0
     * unit, with ids of -1 and counts of 0.
     */
    static byte[][] inventoryIds = null;
    static byte[][] inventoryCounts = null;
    static byte[] animationData;
    /**
     * One byte per group of unitStats rows that share column 5, copied from column 13 of the first
     * row in that group.
     */
    static byte[] itemFlags;
    private static boolean needsRefresh;
    static int[] sliderState;
    /**
     * Like the other Unit[area][room][] tables below, inner arrays exist only for rooms the level
     * script enters, sized by the counting pass.
     */
    static Unit[][][] entityGrid;
    static int[][][][] gridInfo;
    static Unit[][][] enemyUnits;
    static Unit[][][] layer8;
    static Unit[][][] layer2;
    static Unit[][][] entityCells;
    static Unit[][][] fixedUnits;
    static Unit[][][] nodeEvents;
    /**
     * Per area and room, one array per tag-17 entry holding x, y and then the entry's arguments;
     * filled for every entered room, not only the current one.
     */
    static int[][][][] pathData;
    /**
     * Tag-0 units of the current room, in script order; its length sets the row count of the
     * inventories when they are first created.
     */
    static Unit[] allUnits;
    static int currentLevel;
    static Unit[][][] buildings;
    static Unit[][][] cellObjects;
    /**
     * Tag-13 commands from all rooms, packed back to back as x, y and arguments; a tag-12 object's
     * params[12] holds the offset of the first command after it.
     */
    static short[] commandData;
    /**
     * Ten header bytes per room, copied from the room's tag-200 record; bytes 0 and 1 of the
     * current room feed slot table 7 before the cutscene frame is drawn.
     */
    static byte[][][] roomHeaders;
    /**
     * Per area and room, the 2-byte value that follows the area and room bytes of a tag-99 entry.
     */
    static int[][] eventIds;
    /**
     * Per area, the offset of each tag-200 room record in that area's script, so a room runs from
     * its offset to the next room's offset or the script end. An area is indexed only while its
     * row is null, so later loads reuse the offsets.
     */
    static int[][] scriptIndex;
    /**
     * Thirty bytes, all reset to -1 on each load.
     */
    static byte[] mapBytes;
    /**
     * Ten by ten by four bytes, all reset to -1 on each load.
     */
    static byte[][][] slotCache;
    /**
     * One row per overlay record; the column count comes from byte 1 of the resource and is
     * applied to every row.
     */
    static int[][] overlays;
    /**
     * Area and room whose entries become Units; taken from cursorY and lastIndexB, or from save
     * slot 0 when loading from a menu or battle.
     */
    static int currentMapX;
    static int currentMapY;
    /**
     * Together with lastIndexB, the chosen area and room; the pair -1, -1 means none was chosen
     * and becomes 0, 0.
     */
    static int cursorY;
    static int lastIndexB;
    static boolean inMenu;
    static boolean inBattle;
    /**
     * The value loadLevel runs through the level size table to choose the level; set to 0 for the
     * -1, -1 start and to 1 for four specific area and room pairs.
     */
    static int checksum;
    /**
     * Mode 2 keeps the current pathCursor instead of reading it from the header; modes 1 and 3
     * select paint modes 0 and 2.
     */
    static int loadMode;
    static int sideIndex;
    /**
     * The entry table of the last load: each table holds {id, index} pairs that map a script entry
     * to its slot in the per-kind arrays or buffers.
     */
    static int[][][] levelData;
    /**
     * When set, the header's pathCursor byte is ignored; loadLevel clears the flag, so it affects
     * one load.
     */
    static boolean newGameFlag;
    /**
     * loadLevel writes index 0 from header byte 1 but does not create the array, so it must exist
     * before the first load.
     */
    static int[] startMapIds;
    static byte[] spareBytes;
    static int[] stateOffsets;
    static byte[] dialogBytes;
    static int[] scriptOffsets;
    static boolean[] flagsArray;
    static byte[] saveBuffer;
    /**
     * Ten entries; undoDepth of -1 marks it empty after each load.
     */
    private static long[] undoStack;
    static int undoDepth;
    /**
     * Sized by scriptTotals[5] and set to -1 in every entry on each load.
     */
    static short[] pathNodes;
    private static boolean[] visitedFlags;
    static byte[] pathBuffer2;
    static int pathLength;
    static byte[] nodeFlags;
    static int pathCursor;
    static byte[] loadBuffer;
    static short[] actorFlags;
    /**
     * Built only when null, one row per tag-0 unit plus one, each byte taken from column 13 of
     * getElement for that row; later loads keep it.
     */
    static byte[][] animFrames;
    static int[] hudValues;
    /**
     * Pairs of {type id, type index}; this is the table lookupSecond uses for neighbor fields 1
     * and 8.
     */
    static int[][] spriteFrames;
    static int[] typeOffsets;
    /**
     * Thirty-five ints per type starting at typeOffsets[type]: 32 shorts from the record, with 16
     * and 17 squared afterwards, then the neighbor base at 32, the neighbor count at 33 and -1 at
     * 34.
     */
    static int[] typeData;
    /**
     * Twelve ints per neighbor record: nine shorts, then the shape base at 9, the shape count at
     * 10 and -1 at 11; field 7 is replaced by a shape mask when shapes exist.
     */
    static int[] neighbors;
    /**
     * Pairs of shorts from tag-8 records, addressed through each neighbor's shape base.
     */
    static int[] hitShapes;
    /**
     * Indexed [unit layer][element row]; the 28-byte rows are created only for elements linked
     * from kind-9 stat rows.
     */
    static byte[][][] mapLayers;
    /**
     * Twenty-eight ints per tag-0 element record, in file order.
     */
    static int[] elementTable;

    /**
     * Rebuilds the level in a fixed order: choose area, room and level; read the /m9 tables; count
     * every room's entries; allocate; walk the scripts again to fill. The per-room count arrays
     * are zeroed between the walks and reused as write positions, so an entry kind counted in one
     * walk and stored differently in the other would overrun or leave slots empty. Tables created
     * only when null (inventories, animFrames, actorFlags, scriptIndex rows) survive later loads.
     */
    static void loadLevel() {
        // In a menu or battle, the area and room pair comes from save slot 0 instead of the cursor
        // values.
        if (inMenu || inBattle) {
            int[] saved;
            cursorY = (saved = loadSaveData(0))[0];
            lastIndexB = saved[1];
        }
        // The four listed pairs select value 1; any other pair that is not -1, -1 leaves checksum
        // as it was.
        if (cursorY == -1 && lastIndexB == -1) {
            cursorY = 0;
            lastIndexB = 0;
            checksum = 0;
        } else if (cursorY == 2 && lastIndexB == 2 || cursorY == 1 && lastIndexB == 2 || cursorY == 1 && lastIndexB == 4 || cursorY == 0 && lastIndexB == 6) {
            checksum = 1;
        }
        paused = busy;
        int checksumValue = checksum;
        loadResourceFile("/m9");
        byte[] levelSizes = getResourceBytes(0);
        int sizePos = 0;
        // Walk the size table until the running total passes the selected value
        for (int total = 0; sizePos < levelSizes.length && total <= checksumValue; total += levelSizes[sizePos++] & 0xff) {}
        // The loop ends one step past the entry whose running total first exceeds the value, hence
        // the -1. With sizes {1, 2}, value 0 stops after adding 1 (level 0), while value 1 adds 1
        // and 2 (level 1). A value beyond the last total picks the last level.
        int levelIndex = sizePos - 1;
        // Resources 1 and 2 may be null; when present they are counted here and registered before
        // the level script in the second walk.
        byte[] commonScript = getResourceBytes(1);
        byte[] extraScript = getResourceBytes(2);
        byte[] overlayBytes = getResourceBytes(3);
        int overlayPos = 0;
        // Each row is a 2-byte prefix plus that many shorts, so 3 columns make 8-byte rows and a
        // 24-byte resource gives 3 rows.
        byte columns = overlayBytes[1];
        overlays = new int[overlayBytes.length / (2 + (columns << 1))][columns];
        int overlayRow = 0;
        while (overlayPos < overlayBytes.length) {
            overlayPos += 2;
            for (int column = 0; column < columns; column++) {
                overlays[overlayRow][column] = readShort(overlayBytes, overlayPos);
                overlayPos += 2;
            }
            overlayRow++;
        }
        Unit.reset();
        byte[] typeBytes = getResourceBytes(4);
        int neighborCount = 0;
        int typeCount = 0;
        int shapeCount = 0;
        int recordSize;
        // First pass: count the records of each kind
        for (int scanPos = 0; scanPos < typeBytes.length; scanPos += recordSize << 1) {
            // Sizes are counted in shorts and the step adds recordSize << 1 bytes; tag 6 also
            // skips its 2-byte id, so a type record spans 1 + 2 + 64 bytes. An unknown tag leaves
            // recordSize at 0 and moves on by the tag byte alone.
            int tag = typeBytes[scanPos++] & 0xff;
            recordSize = 0;
            switch (tag) {
                case 6:
                    typeCount++;
                    recordSize = 32;
                    scanPos += 2;
                    break;
                case 7:
                    neighborCount++;
                    recordSize = 9;
                    break;
                case 8:
                    shapeCount++;
                    recordSize = 2;
                    break;
                case 9:
                    recordSize = 2;
                    break;
                case 10:
                    recordSize = 15;
                    break;
                default:
                    break;
            }
        }
        spriteFrames = new int[typeCount][2];
        typeOffsets = new int[typeCount];
        typeData = new int[typeCount * 35];
        neighbors = new int[neighborCount * 12];
        hitShapes = new int[shapeCount << 1];
        int typeIndex = 0;
        int neighborIndex = 0;
        int typePos = 0;
        int typeDataPos = 0;
        int neighborPos = 0;
        int shapePos = 0;
        // The filling pass repeats the counting strides exactly; any difference would write past
        // arrays sized from the counts.
        while (typePos < typeBytes.length) {
            switch (typeBytes[typePos++] & 0xff) {
                case 6:
                    {
                        short typeId = readShort(typeBytes, typePos);
                        typePos += 2;
                        // Pairs the type id with its index; this table is the one lookupSecond
                        // receives below.
                        spriteFrames[typeIndex][0] = typeId;
                        spriteFrames[typeIndex][1] = typeIndex;
                        typeOffsets[typeIndex] = typeDataPos;
                        for (int field = 0; field < 32; field++) {
                            typeData[typeDataPos++] = readShort(typeBytes, typePos);
                            typePos += 2;
                        }
                        // Neighbor base, neighbor count (raised by each following tag 7) and -1
                        // follow the 32 shorts.
                        typeData[typeDataPos++] = neighborPos;
                        typeData[typeDataPos++] = 0;
                        typeData[typeDataPos++] = -1;
                        typeIndex++;
                        continue;
                    }
                case 7:
                    for (int field = 0; field < 9; field++) {
                        neighbors[neighborPos++] = readShort(typeBytes, typePos);
                        typePos += 2;
                    }
                    neighbors[neighborPos++] = shapePos;
                    neighbors[neighborPos++] = 0;
                    neighbors[neighborPos++] = -1;
                    // A neighbor record belongs to the latest type record, so a tag 7 must never
                    // come before the first tag 6.
                    typeData[typeOffsets[typeIndex - 1] + 33]++;
                    neighborIndex++;
                    continue;
                case 8:
                    for (int field = 0; field < 2; field++) {
                        hitShapes[shapePos++] = readShort(typeBytes, typePos);
                        typePos += 2;
                    }
                    // Likewise, each shape record raises the shape count of the latest neighbor
                    // record.
                    neighbors[(neighborIndex - 1) * 12 + 10]++;
                    continue;
                case 9:
                    // Tags 9 and 10 are not stored, but their 2 and 15 shorts are skipped as in
                    // the counting pass.
                    typePos += 4;
                    continue;
                case 10:
                    typePos += 30;
                    continue;
                default:
                    continue;
            }
        }
        // Runs once all records are stored, because neighbor bases and counts are only complete at
        // that point.
        for (int type = 0; type < typeOffsets.length; type++) {
            // Fields 16 and 17 are stored squared, so a stored 12 becomes 144.
            typeData[typeOffsets[type] + 16] = typeData[typeOffsets[type] + 16] * typeData[typeOffsets[type] + 16];
            typeData[typeOffsets[type] + 17] = typeData[typeOffsets[type] + 17] * typeData[typeOffsets[type] + 17];
            int neighborTotal = getStat(type, 33);
            int neighborBase = getStat(type, 32);
            for (int n = 0; n < neighborTotal; n++) {
                // Neighbor fields 1 and 8 are replaced by what lookupSecond returns for them from
                // the spriteFrames pairs.
                neighbors[neighborBase + n * 12 + 1] = lookupSecond(spriteFrames, neighbors[neighborBase + n * 12 + 1]);
                neighbors[neighborBase + n * 12 + 8] = lookupSecond(spriteFrames, neighbors[neighborBase + n * 12 + 8]);
                int shapeTotal;
                if ((shapeTotal = getNeighbor(type, n, 10)) != 0) {
                    // Field 7 becomes the OR of the second short of each shape the neighbor owns;
                    // shapes {0, 1} and {0, 4} give 5. A neighbor with no shapes keeps its own
                    // field 7.
                    int shapeMask = 0;
                    for (int shape = 0; shape < shapeTotal; shape++) {
                        int shapesNow = getNeighbor(type, n, 10);
                        int shapeBase = getNeighbor(type, n, 9);
                        shapeMask |= shapesNow > 0 ? hitShapes[shapeBase + (shape << 1) + 1] : 0;
                    }
                    neighbors[neighborBase + n * 12 + 7] = shapeMask;
                }
            }
        }
        byte[] elementBytes = getResourceBytes(5);
        int elementTotal = 0;
        int recordCount = 0;
        int elementSize;
        // An element record is a tag byte and a 2-byte id; tag 0 adds 28 shorts, tag 1 ends the
        // table, and any other tag is just those 3 bytes. recordCount includes the end and unknown
        // records.
        for (int scanPos = 0; scanPos < elementBytes.length; scanPos += elementSize << 1) {
            int tag = elementBytes[scanPos++] & 0xff;
            scanPos += 2;
            elementSize = 0;
            switch (tag) {
                case 0:
                    elementTotal += 28;
                    elementSize = 28;
                    break;
                case 1:
                    scanPos = elementBytes.length;
                    break;
                default:
                    break;
            }
            recordCount++;
        }
        elementTable = new int[elementTotal];
        int[][] elementIds = new int[recordCount][2];
        int elementPos = 0;
        int elementRead = 0;
        int elementRecord = 0;
        int elementIndex = 0;
        while (elementRead < elementBytes.length) {
            int tag = elementBytes[elementRead++] & 0xff;
            short elementId = readShort(elementBytes, elementRead);
            elementRead += 2;
            elementIds[elementRecord][0] = elementId;
            switch (tag) {
                case 0:
                    elementIds[elementRecord][1] = elementIndex++;
                    for (int field = 0; field < 28; field++) {
                        elementTable[elementPos++] = readShort(elementBytes, elementRead);
                        elementRead += 2;
                    }
                    break;
                case 1:
                    elementRead = elementBytes.length;
                    break;
                default:
                    break;
            }
            elementRecord++;
        }
        byte[] statBytes = getResourceBytes(9);
        int statWidth = 0;
        int statCount = 0;
        int statScan = 0;
        // A stat record is tag 14, a 2-byte id, a width byte and that many shorts; the first byte
        // that is not 14 ends the table.
        while (statScan < statBytes.length) {
            if ((statBytes[statScan] & 0xff) == 14) {
                statScan++;
                statScan += 2;
                statWidth = statBytes[statScan++] & 0xff;
                statScan += statWidth << 1;
                statCount++;
                continue;
            }
            statScan = statBytes.length;
        }
        // Columns 16 and 17 are written below, so the last record must be at least 16 shorts wide
        // for the rows to hold them.
        unitStats = new short[statCount][statWidth + 2];
        dataGrid = new int[statCount][2];
        int statIndex = 0;
        int statRead = 0;
        while (statRead < statBytes.length) {
            if ((statBytes[statRead] & 0xff) == 14) {
                statRead++;
                short statId = readShort(statBytes, statRead);
                statRead += 2;
                dataGrid[statIndex][0] = statId;
                dataGrid[statIndex][1] = statIndex;
                int fieldCount = statBytes[statRead++] & 0xff;
                for (int field = 0; field < fieldCount; field++) {
                    unitStats[statIndex][field] = readShort(statBytes, statRead);
                    statRead += 2;
                }
                unitStats[statIndex][16] = 0;
                statIndex++;
                continue;
            }
            statRead = statBytes.length;
        }
        mapLayer = new Sprite(sprites[9], 0, 0, null);
        // Group unit stats sharing the same value in column 5
        byte[] groupFlags = new byte[unitStats.length];
        int groupCount = 0;
        // The first row with a given column-5 value opens a group and supplies its column 13.
        // Column-5 values {7, 3, 7} give groups {0, 1, 0}, a groupCount of 2, and itemFlags taken
        // from rows 0 and 1.
        for (int unit = 0; unit < unitStats.length; unit++) {
            int match = -1;
            for (int other = 0; other < unit; other++) {
                if (unitStats[unit][5] == unitStats[other][5]) {
                    match = other;
                    break;
                }
            }
            int group;
            if (match != -1) {
                group = unitStats[match][17];
            } else {
                group = groupCount++;
                groupFlags[group] = (byte) unitStats[unit][13];
            }
            unitStats[unit][17] = (short) group;
        }
        itemFlags = new byte[groupCount];
        System.arraycopy(groupFlags, 0, itemFlags, 0, itemFlags.length);
        // Level scripts start at resource 10, so level 0 reads resource 10; every /m9 read happens
        // before the stream is closed.
        byte[] levelScript = getResourceBytes(levelIndex + 10);
        closeResourceStream();
        // Area scripts from /m8 are cached here for both walks; the 6-by-9 count arrays limit
        // areas to 0–5 and rooms to 0–8.
        byte[][] areaScripts = new byte[6][];
        byte[] script = levelScript;
        int lastArea = -1;
        int returnPos = 0;
        int pos = 0;
        boolean[] areaUsed = new boolean[6];
        boolean[][] roomUsed = new boolean[6][9];
        int[][] gridCounts = new int[6][9];
        int[][] nodeEventCounts = new int[6][9];
        int[][] spareCounts = new int[6][9];
        int[][] reserveCounts = new int[6][9];
        int[][] gridInfoCounts = new int[6][9];
        int[][] fixedCounts = new int[6][9];
        int[][] enemyCounts = new int[6][9];
        int[][] layer8Counts = new int[6][9];
        int[][] layer2Counts = new int[6][9];
        int[][] buildingCounts = new int[6][9];
        int[][] otherCounts = new int[6][9];
        int[][] cellCounts = new int[6][9];
        int[][] objectCounts = new int[6][9];
        int[][] pathCounts = new int[6][9];
        // runScript adds its counts into these 25 slots; they later size the entry tables and the
        // script buffers.
        int[] scriptTotals = new int[25];
        int[] areaObjectCounts = new int[6];
        int levelObjectCount = 0;
        int commandCount = 0;
        int unitCount = 0;
        if (commonScript != null) {
            Painter.runScript(commonScript, 0, scriptTotals, 0, false, 0);
        }
        if (extraScript != null) {
            Painter.runScript(extraScript, 0, scriptTotals, 0, false, 0);
        }
        // Header layout: byte 0 is the offset of the last header byte, where the second walk
        // begins after it; bytes 1 and 2 hold an area and room, byte 3 pathCursor, byte 4
        // sideIndex and byte 5 currentLevel. The counting walk starts at byte 6.
        pos++;
        int headerEnd = levelScript[0] & 0xff;
        startMapIds[0] = levelScript[1] & 0xff;
        pos++;
        currentMapX = levelScript[1] & 0xff;
        pos++;
        currentMapY = levelScript[2] & 0xff;
        // Both branches replace the header's area and room: with the cursor pair normally, or with
        // save slot 0 in a menu or battle.
        if (!inMenu && !inBattle) {
            currentMapX = cursorY;
            currentMapY = lastIndexB;
        } else {
            int[] saved;
            currentMapX = (saved = loadSaveData(0))[0];
            currentMapY = saved[1];
        }
        Unit.loaded = true;
        // pathCursor comes from header byte 3 unless load mode is 2 or a new game is starting; the
        // new-game flag is used up here.
        if (loadMode != 2 && !newGameFlag) {
            pos++;
            pathCursor = levelScript[3] & 0xff;
        } else {
            newGameFlag = false;
            pos++;
        }
        pos++;
        sideIndex = levelScript[4] & 0xff;
        pos++;
        currentLevel = levelScript[5] & 0xff;
        int inArea = 0;
        int area = 0;
        int room = 0;
        int roomEnd = 0;
        // First pass over the level script: count the entries of every room
        while (pos < script.length) {
            int tag;
            // Tag 99 enters a room: one skipped byte, the area, the room and a 2-byte event id, 6
            // bytes in all.
            if ((tag = script[pos++] & 0xff) == 99) {
                pos++;
                area = script[pos] & 0xff;
                if (!areaUsed[area]) {
                    areaUsed[area] = true;
                }
                pos++;
                room = script[pos] & 0xff;
                roomUsed[area][room] = true;
                pos++;
                pos += 2;
                // /m8 is opened before the first area and reopened whenever the area number drops
                // below the previous one; for rising area numbers it is not reopened.
                if (area < lastArea || lastArea < 0) {
                    loadResourceFile("/m8");
                }
                // A null area script means the room cannot be entered, and counting simply
                // continues in the level script after the tag-99 entry.
                if (areaScripts[area] == null) {
                    areaScripts[area] = getResourceBytes(area);
                }
                byte[] areaScript = areaScripts[area];
                int areaId = area;
                if (scriptIndex == null) {
                    scriptIndex = new int[6][];
                }
                if (scriptIndex[areaId] == null && areaScript != null) {
                    // Two scans over the area script: the first counts tag-200 room records, the
                    // second stores their offsets. A room record is the tag, a length byte and
                    // that many header bytes; other entries use the same strides as the level
                    // script.
                    int roomCount = 0;
                    int scanPos = 0;
                    while (scanPos < areaScript.length) {
                        int entryTag;
                        if ((entryTag = areaScript[scanPos++] & 0xff) == 200) {
                            roomCount++;
                            int headerLength = areaScript[scanPos++] & 0xff;
                            scanPos += headerLength;
                            continue;
                        }
                        scanPos += 6;
                        int argCount = areaScript[scanPos++] & 0xff;
                        scanPos += argCount << 1;
                        switch (entryTag) {
                            case 100:
                                // Tag 100 spans 4 bytes: the scan moves 6 + 1 + 2·argCount forward
                                // and then back 2·argCount + 4, a net 3 after the tag.
                                scanPos -= (argCount << 1) + 4;
                                continue;
                            case 101:
                            case 102:
                                // For tag-byte position p the scan stands at p + 8 + 2·argCount,
                                // so subtracting 2·argCount + 8 hands runScript the whole entry
                                // from its tag; runScript returns where scanning resumes.
                                scanPos = Painter.runScript(areaScript, scanPos - (argCount << 1) - 8, null, 1, false, areaId);
                                continue;
                            default:
                                continue;
                        }
                    }
                    scriptIndex[areaId] = new int[roomCount];
                    int roomIndex = 0;
                    int indexPos = 0;
                    while (indexPos < areaScript.length) {
                        int entryTag;
                        if ((entryTag = areaScript[indexPos++] & 0xff) == 200) {
                            // indexPos - 1 is the tag-200 byte, so each stored offset points at
                            // the room record itself.
                            scriptIndex[areaId][roomIndex] = indexPos - 1;
                            roomIndex++;
                            int headerLength = areaScript[indexPos++] & 0xff;
                            indexPos += headerLength;
                            continue;
                        }
                        indexPos += 6;
                        int argCount = areaScript[indexPos++] & 0xff;
                        indexPos += argCount << 1;
                        switch (entryTag) {
                            case 100:
                                indexPos -= (argCount << 1) + 4;
                                continue;
                            case 101:
                            case 102:
                                indexPos = Painter.runScript(areaScript, indexPos - (argCount << 1) - 8, null, 1, false, areaId);
                                continue;
                            default:
                                continue;
                        }
                    }
                }
                lastArea = area;
                // Switch to the room's part of the area script, remembering where to resume in the
                // level script; the room ends at the next room's offset or at the script's end.
                if (areaScripts[area] != null) {
                    returnPos = pos;
                    script = areaScripts[area];
                    int roomStart = scriptIndex[area][room];
                    if (room < scriptIndex[area].length - 1) {
                        roomEnd = scriptIndex[area][room + 1];
                    } else {
                        roomEnd = script.length;
                    }
                    // Skip the tag-200 byte, the length byte and the header so counting starts at
                    // the room's first entry.
                    roomStart++;
                    int headerLength = script[roomStart] & 0xff;
                    roomStart++;
                    pos = roomStart + headerLength;
                    inArea = 1;
                }
            } else {
                // Any other entry is the tag, three shorts (id, x, y), an argument count byte and
                // that many shorts; 3 arguments make 14 bytes.
                pos += 6;
                int argCount = script[pos++] & 0xff;
                pos += argCount << 1;
                // Tags below 100 each take one object slot, counted per area inside a room and in
                // levelObjectCount outside; these totals size entryTable[4] and the per-area
                // object tables.
                if (tag < 100) {
                    if (inArea != 0) {
                        areaObjectCounts[area]++;
                    } else {
                        levelObjectCount++;
                    }
                }
                // Outside a room, the area and room of the last tag-99 entry remain the counting
                // keys.
                switch (tag) {
                    case 0:
                        // Tag-0 units are counted only for the current room; this count sizes
                        // allUnits, mapLayers and animFrames.
                        if (area == currentMapX && room == currentMapY) {
                            unitCount++;
                        }
                        break;
                    case 1:
                    case 2:
                        layer2Counts[area][room]++;
                        break;
                    case 3:
                        buildingCounts[area][room]++;
                        break;
                    case 9:
                        otherCounts[area][room]++;
                        break;
                    case 10:
                        gridCounts[area][room]++;
                        break;
                    case 11:
                        enemyCounts[area][room]++;
                        break;
                    case 12:
                        objectCounts[area][room]++;
                        break;
                    case 13:
                        // A command takes x, y and its arguments in commandData.
                        commandCount += 2 + argCount;
                        break;
                    case 14:
                        layer8Counts[area][room]++;
                        break;
                    case 16:
                        fixedCounts[area][room]++;
                        break;
                    case 17:
                        pathCounts[area][room]++;
                        break;
                    case 20:
                    case 21:
                    case 22:
                    case 24:
                    case 25:
                        cellCounts[area][room]++;
                        break;
                    case 23:
                        gridCounts[area][room]++;
                        cellCounts[area][room]++;
                        break;
                    case 100:
                        // A tag-100 entry is only four bytes long, as in the room index scan.
                        pos -= (argCount << 1) + 4;
                        break;
                    case 101:
                    case 102:
                        // Mode 1 inside a room and 2 in the level script; the second walk hands
                        // registerScript the same choice.
                        pos = Painter.runScript(script, pos - (argCount << 1) - 8, scriptTotals, inArea != 0 ? 1 : 2, false, area);
                        break;
                    default:
                        break;
                }
            }
            // Leaving a room: continue in the level script
            if (pos >= roomEnd && inArea != 0) {
                pos = returnPos;
                script = levelScript;
                inArea = 0;
            }
        }
        // The second walk uses only the cached area scripts, so /m8 can be closed here.
        closeResourceStream();
        // One layer per current-room unit plus one, each with a slot per getRowCount row; slots
        // stay null unless a link below needs them.
        mapLayers = new byte[unitCount + 1][getRowCount()][];
        // For each stat row of kind 9 (column 0), columns 11 and 12 are stat ids mapped to rows
        // through dataGrid. Every row in the same group as either linked row gets a 28-byte slot
        // at its element index in every layer.
        for (int unit = 0; unit < unitStats.length; unit++) {
            if (unitStats[unit][0] == 9) {
                int firstLink = unitStats[unit][11];
                int secondLink = unitStats[unit][12];
                if (dataGrid != null) {
                    firstLink = lookupSecond(dataGrid, firstLink);
                    secondLink = lookupSecond(dataGrid, secondLink);
                }
                if (firstLink != -1 || secondLink != -1) {
                    for (int other = 0; other < unitStats.length; other++) {
                        int element = -1;
                        if (firstLink != -1 && unitStats[other][17] == unitStats[firstLink][17] || secondLink != -1 && unitStats[other][17] == unitStats[secondLink][17]) {
                            int statId = other;
                            if (dataGrid != null) {
                                statId = dataGrid[statId][0];
                            }
                            element = findElementIndex(statId, dataGrid == null);
                        }
                        if (element != -1) {
                            for (int layer = 0; layer < mapLayers.length; layer++) {
                                if (mapLayers[layer][element] == null) {
                                    mapLayers[layer][element] = new byte[28];
                                }
                            }
                        }
                    }
                }
            }
        }
        // On later loads animFrames already exists, so neither it nor the two HUD values are
        // reset.
        if (animFrames == null) {
            animFrames = new byte[unitCount + 1][getRowCount()];
            for (int frame = 0; frame < animFrames.length; frame++) {
                for (int row = 0; row < animFrames[frame].length; row++) {
                    animFrames[frame][row] = (byte) getElement(row, 13);
                }
            }
            hudValues[1] = -1;
            hudValues[4] = 45000;
        }
        // Each per-area table has one entry per scriptIndex row.
        entityGrid = new Unit[scriptIndex.length][][];
        nodeEvents = new Unit[scriptIndex.length][][];
        gridInfo = new int[scriptIndex.length][][][];
        allUnits = new Unit[unitCount];
        // Once created, actorFlags is kept and keeps the unit count of the load that created it.
        if (actorFlags == null) {
            actorFlags = new short[unitCount];
        }
        enemyUnits = new Unit[scriptIndex.length][][];
        layer8 = new Unit[scriptIndex.length][][];
        layer2 = new Unit[scriptIndex.length][][];
        buildings = new Unit[scriptIndex.length][][];
        entityCells = new Unit[scriptIndex.length][][];
        fixedUnits = new Unit[scriptIndex.length][][];
        cellObjects = new Unit[scriptIndex.length][][];
        pathData = new int[scriptIndex.length][][][];
        roomHeaders = new byte[scriptIndex.length][][];
        eventIds = new int[scriptIndex.length][];
        commandData = new short[commandCount];
        // Rooms the level script never entered keep null inner arrays, except roomHeaders, which
        // every room of an indexed area gets.
        for (int areaNo = 0; areaNo < scriptIndex.length; areaNo++) {
            if (scriptIndex[areaNo] != null) {
                entityGrid[areaNo] = new Unit[scriptIndex[areaNo].length][];
                nodeEvents[areaNo] = new Unit[scriptIndex[areaNo].length][];
                gridInfo[areaNo] = new int[scriptIndex[areaNo].length][][];
                roomHeaders[areaNo] = new byte[scriptIndex[areaNo].length][];
                enemyUnits[areaNo] = new Unit[scriptIndex[areaNo].length][];
                layer8[areaNo] = new Unit[scriptIndex[areaNo].length][];
                layer2[areaNo] = new Unit[scriptIndex[areaNo].length][];
                buildings[areaNo] = new Unit[scriptIndex[areaNo].length][];
                entityCells[areaNo] = new Unit[scriptIndex[areaNo].length][];
                fixedUnits[areaNo] = new Unit[scriptIndex[areaNo].length][];
                cellObjects[areaNo] = new Unit[scriptIndex[areaNo].length][];
                pathData[areaNo] = new int[scriptIndex[areaNo].length][][];
                eventIds[areaNo] = new int[scriptIndex[areaNo].length];
                for (int roomNo = 0; roomNo < scriptIndex[areaNo].length; roomNo++) {
                    roomHeaders[areaNo][roomNo] = new byte[10];
                    if (roomUsed[areaNo][roomNo]) {
                        entityGrid[areaNo][roomNo] = new Unit[gridCounts[areaNo][roomNo]];
                        nodeEvents[areaNo][roomNo] = new Unit[nodeEventCounts[areaNo][roomNo]];
                        gridInfo[areaNo][roomNo] = new int[gridInfoCounts[areaNo][roomNo]][];
                        enemyUnits[areaNo][roomNo] = new Unit[enemyCounts[areaNo][roomNo]];
                        layer8[areaNo][roomNo] = new Unit[layer8Counts[areaNo][roomNo]];
                        layer2[areaNo][roomNo] = new Unit[layer2Counts[areaNo][roomNo]];
                        buildings[areaNo][roomNo] = new Unit[buildingCounts[areaNo][roomNo]];
                        entityCells[areaNo][roomNo] = new Unit[cellCounts[areaNo][roomNo]];
                        fixedUnits[areaNo][roomNo] = new Unit[fixedCounts[areaNo][roomNo]];
                        cellObjects[areaNo][roomNo] = new Unit[objectCounts[areaNo][roomNo]];
                        pathData[areaNo][roomNo] = new int[pathCounts[areaNo][roomNo]][];
                    }
                    // Counts are zeroed for every room, used or not, because the second walk
                    // reuses them as write positions.
                    gridCounts[areaNo][roomNo] = 0;
                    enemyCounts[areaNo][roomNo] = 0;
                    layer8Counts[areaNo][roomNo] = 0;
                    layer2Counts[areaNo][roomNo] = 0;
                    cellCounts[areaNo][roomNo] = 0;
                    objectCounts[areaNo][roomNo] = 0;
                    buildingCounts[areaNo][roomNo] = 0;
                    otherCounts[areaNo][roomNo] = 0;
                    spareCounts[areaNo][roomNo] = 0;
                    fixedCounts[areaNo][roomNo] = 0;
                    pathCounts[areaNo][roomNo] = 0;
                    reserveCounts[areaNo][roomNo] = 0;
                    gridInfoCounts[areaNo][roomNo] = 0;
                    nodeEventCounts[areaNo][roomNo] = 0;
                }
            }
        }
        int commandPos = 0;
        int unitIndex = 0;
        int[][][] entryTable;
        (entryTable = new int[5 + scriptIndex.length * 3][][])[0] = new int[scriptTotals[9]][2];
        for (int areaNo = 0; areaNo < scriptIndex.length; areaNo++) {
            entryTable[Painter.spriteIndex(1, areaNo, 0)] = new int[scriptTotals[13 + (areaNo << 1)]][2];
        }
        entryTable[3] = new int[scriptTotals[11]][2];
        entryTable[1] = new int[scriptTotals[10]][2];
        for (int areaNo = 0; areaNo < scriptIndex.length; areaNo++) {
            entryTable[Painter.spriteIndex(1, areaNo, 1)] = new int[scriptTotals[14 + (areaNo << 1)]][2];
        }
        entryTable[2] = new int[scriptTotals[12]][2];
        entryTable[4] = new int[levelObjectCount][2];
        int levelEntry = 0;
        for (int areaNo = 0; areaNo < scriptIndex.length; areaNo++) {
            entryTable[Painter.spriteIndex(1, areaNo, 2)] = new int[areaObjectCounts[areaNo]][2];
            // Reset so it can serve as the area's write position in the second walk.
            areaObjectCounts[areaNo] = 0;
        }
        int areaCount = scriptIndex.length;
        // Script buffers are sized from the runScript totals; spareBytes holds 7 bytes for each
        // counted item.
        spareBytes = new byte[scriptTotals[2] * 7];
        stateOffsets = new int[scriptTotals[1]];
        dialogBytes = new byte[scriptTotals[4]];
        scriptOffsets = new int[scriptTotals[0]];
        flagsArray = new boolean[scriptTotals[0]];
        saveBuffer = new byte[scriptTotals[0]];
        undoStack = new long[10];
        undoDepth = -1;
        int nodeCount = scriptTotals[5];
        int entryCount = scriptTotals[0];
        pathNodes = new short[nodeCount];
        nodeFlags = new byte[nodeCount];
        for (int node = 0; node < nodeCount; node++) {
            pathNodes[node] = -1;
        }
        pathLength = 0;
        pathBuffer2 = new byte[entryCount];
        for (int entry = 0; entry < pathBuffer2.length; entry++) {
            pathBuffer2[entry] = -1;
        }
        visitedFlags = new boolean[entryCount];
        // The first 13 + 2·areas totals are cleared so registerScript can count them again; with 6
        // areas that covers all 25.
        for (int total = 0; total < 13 + (areaCount << 1); total++) {
            scriptTotals[total] = 0;
        }
        mapBytes = new byte[30];
        for (int slot = 0; slot < 30; slot++) {
            mapBytes[slot] = -1;
        }
        slotCache = new byte[10][10][4];
        for (int first = 0; first < 10; first++) {
            for (int second = 0; second < 10; second++) {
                for (int third = 0; third < 4; third++) {
                    slotCache[first][second][third] = -1;
                }
            }
        }
        // The second walk starts just after the header's last byte, which byte 0 gives.
        int cursor = headerEnd + 1;
        // Common and extra scripts are registered in the same order they were counted.
        Painter.registerScript(commonScript, 0, scriptTotals, 0, entryTable, 0);
        Painter.registerScript(extraScript, 0, scriptTotals, 0, entryTable, 0);
        int end = script.length;
        int enteredArea = 0;
        int enteredRoom = 0;
        // Second pass: create the objects of the current room and index all entries
        while (cursor < script.length) {
            entry: {
                int tag;
                // Tag 99 switches to the room again, this time storing its event id and copying
                // its header into the room's 10 bytes, so a header longer than 10 bytes would not
                // fit. With no area script, the event id is skipped.
                if ((tag = script[cursor++] & 0xff) == 99) {
                    cursor++;
                    enteredArea = script[cursor] & 0xff;
                    cursor++;
                    enteredRoom = script[cursor] & 0xff;
                    cursor++;
                    area = enteredArea;
                    room = enteredRoom;
                    if (areaScripts[area] != null) {
                        eventIds[area][room] = readShort(script, cursor);
                        cursor += 2;
                        returnPos = cursor;
                        script = areaScripts[area];
                        if (room < scriptIndex[area].length - 1) {
                            end = scriptIndex[area][room + 1];
                        } else {
                            end = script.length;
                        }
                        cursor = scriptIndex[area][room];
                        cursor++;
                        inArea = 1;
                        int headerLength = script[cursor++] & 0xff;
                        for (int headerByte = 0; headerByte < headerLength; headerByte++) {
                            roomHeaders[area][room][headerByte] = script[cursor++];
                        }
                    } else {
                        cursor += 2;
                    }
                } else if (tag == 100) {
                    // A tag-100 entry is only four bytes long and takes no slot, as in the
                    // counting pass.
                    cursor += 3;
                } else if (tag >= 101) {
                    // registerScript receives the tag's own position and returns where the walk
                    // resumes.
                    cursor = Painter.registerScript(script, cursor - 1, scriptTotals, inArea != 0 ? 1 : 2, entryTable, area);
                } else {
                    short id = readShort(script, cursor);
                    cursor += 2;
                    int x = readShort(script, cursor);
                    cursor += 2;
                    int y = readShort(script, cursor);
                    cursor += 2;
                    int argCount = script[cursor++] & 0xff;
                    int table;
                    int slot;
                    // Objects inside a room use their area's object table with the area's running
                    // count; level-script objects use the spriteIndex(2, area, 2) table with the
                    // running level count.
                    if (inArea != 0) {
                        table = Painter.spriteIndex(1, area, 2);
                        slot = areaObjectCounts[area]++;
                    } else {
                        table = Painter.spriteIndex(2, area, 2);
                        slot = levelEntry++;
                    }
                    int[] args = new int[argCount];
                    for (int arg = 0; arg < args.length; arg++) {
                        args[arg] = readShort(script, cursor);
                        cursor += 2;
                    }
                    // Each case records {id, index into the kind's array}; Units are built only
                    // for the current room, and break entry skips the shared cell code at the end.
                    switch (tag) {
                        case 0:
                            if (area == currentMapX && room == currentMapY) {
                                entryTable[table][slot][0] = id;
                                entryTable[table][slot][1] = unitIndex;
                                allUnits[unitIndex] = new Unit(id, tag, x, y, Unit.buildParams(args, area, room));
                                unitIndex++;
                            }
                            break entry;
                        case 1:
                        case 2:
                            if (tag == 1) {
                                // Tag-1 params grow to the larger of 28 + maxLevel() and argCount
                                // + 18; 10 arguments with maxLevel 5 give max(28, 33) = 33.
                                // normalize runs before the area and room go into 23 and 24.
                                int minLength = 28 + maxLevel();
                                int wanted = args.length + 3 + 15;
                                int[] grown = new int[wanted >= minLength ? wanted : minLength];
                                System.arraycopy(args, 0, grown, 0, args.length);
                                Unit.normalize(grown);
                                args = grown;
                                grown[23] = area;
                                args[24] = room;
                            }
                            entryTable[table][slot][0] = id;
                            // Kinds 1 and 2 share layer2; the index advances only for the current
                            // room, so entries from other rooms record index 0.
                            entryTable[table][slot][1] = layer2Counts[area][room];
                            if (area == currentMapX && room == currentMapY) {
                                layer2[area][room][layer2Counts[area][room]++] = new Unit(id, tag, x, y, args);
                            }
                            break entry;
                        case 3:
                            {
                                // The sequence comes from the original arguments before
                                // copyParams, and it is applied only when params[10] is neither 0
                                // nor 2.
                                int sequence = args[13];
                                int[] params = Unit.copyParams(args);
                                entryTable[table][slot][0] = id;
                                entryTable[table][slot][1] = buildingCounts[area][room];
                                if (area == currentMapX && room == currentMapY) {
                                    buildings[area][room][buildingCounts[area][room]] = new Unit(id, tag, x, y, params);
                                }
                                if (params[10] != 0 && params[10] != 2 && area == currentMapX && room == currentMapY) {
                                    buildings[area][room][buildingCounts[area][room]].sprite.setSequence(sequence);
                                }
                                // Unlike most kinds, the building index advances in every room,
                                // not just the current one.
                                buildingCounts[area][room]++;
                                break entry;
                            }
                        case 10:
                            entryTable[table][slot][0] = id;
                            entryTable[table][slot][1] = gridCounts[area][room];
                            if (area == currentMapX && room == currentMapY) {
                                entityGrid[area][room][gridCounts[area][room]++] = new Unit(id, tag, x, y, args);
                            }
                            break entry;
                        case 11:
                            {
                                int[] params = new int[args.length + 4];
                                System.arraycopy(args, 0, params, 0, args.length);
                                // Four extra slots are added, and index 13 starts at -1.
                                params[13] = -1;
                                entryTable[table][slot][0] = id;
                                entryTable[table][slot][1] = enemyCounts[area][room];
                                if (area == currentMapX && room == currentMapY) {
                                    enemyUnits[area][room][enemyCounts[area][room]++] = new Unit(id, tag, x, y, params);
                                }
                                break entry;
                            }
                        case 12:
                            {
                                int[] params = new int[args.length + 2];
                                System.arraycopy(args, 0, params, 0, args.length);
                                // params[12] is where this object's commands begin in commandData;
                                // each tag-13 entry that follows raises its params[11].
                                params[12] = commandPos;
                                entryTable[table][slot][0] = id;
                                entryTable[table][slot][1] = objectCounts[area][room];
                                if (area == currentMapX && room == currentMapY) {
                                    cellObjects[area][room][objectCounts[area][room]++] = new Unit(id, tag, x, y, params);
                                }
                                break entry;
                            }
                        case 13:
                            entryTable[table][slot][0] = id;
                            entryTable[table][slot][1] = commandPos;
                            if (area == currentMapX && room == currentMapY) {
                                // A command is attached to the last tag-12 object built in the
                                // current room, so such an object must come before it there.
                                cellObjects[area][room][objectCounts[area][room] - 1].params[11]++;
                            }
                            // Each command takes 2 + argCount shorts, as counted in the first pass.
                            commandData[commandPos++] = (short) x;
                            commandData[commandPos++] = (short) y;
                            for (int arg = 0; arg < args.length; arg++) {
                                commandData[commandPos++] = (short) args[arg];
                            }
                            break entry;
                        case 14:
                            entryTable[table][slot][0] = id;
                            entryTable[table][slot][1] = layer8Counts[area][room];
                            if (area == currentMapX && room == currentMapY) {
                                Unit[] units = layer8[area][room];
                                int index = layer8Counts[area][room]++;
                                // args[0] is a stat id converted to a unitStats row before
                                // copying; a row of -1 skips the sequence set from column 2.
                                args[0] = lookupSecond(dataGrid, args[0]);
                                Sprite sprite = new Sprite(sprites[9], x, y, null);
                                int[] params = new int[args.length + 9];
                                System.arraycopy(args, 0, params, 0, args.length);
                                Unit unit = new Unit(sprite, id, 14, params);
                                Sprite unitSprite = unit.sprite;
                                if (unit.params[0] != -1 && unitStats[unit.params[0]][2] >= 0) {
                                    unitSprite.setSequence(unitStats[unit.params[0]][2]);
                                }
                                unit.params[8] = 1;
                                // Params 9 to 12 hold the sprite's draw rectangle as left, top,
                                // width and height; {10, 20, 42, 52} gives 10, 20, 32, 32.
                                int[] rect = unitSprite.getDrawRect();
                                unit.params[9] = rect[0];
                                unit.params[10] = rect[1];
                                unit.params[11] = rect[2] - rect[0];
                                unit.params[12] = rect[3] - rect[1];
                                unit.params[16] = -1;
                                unit.params[14] = area;
                                unit.params[15] = room;
                                units[index] = unit;
                            }
                            break entry;
                        case 16:
                            entryTable[table][slot][0] = id;
                            entryTable[table][slot][1] = fixedCounts[area][room];
                            if (area == currentMapX && room == currentMapY) {
                                Unit[] units = fixedUnits[area][room];
                                int index = fixedCounts[area][room]++;
                                int[] params = new int[args.length + 1];
                                System.arraycopy(args, 0, params, 0, args.length);
                                // Index 28 lies within args.length + 1 only when tag 16 carries at
                                // least 28 arguments.
                                params[28] = 0;
                                units[index] = new Unit(id, tag, x, y, params);
                            }
                            break entry;
                        case 17:
                            entryTable[table][slot][0] = id;
                            entryTable[table][slot][1] = pathCounts[area][room];
                            // Path entries are stored for every entered room, not only the current
                            // one.
                            pathData[area][room][pathCounts[area][room]] = new int[args.length + 2];
                            System.arraycopy(args, 0, pathData[area][room][pathCounts[area][room]], 2, args.length);
                            pathData[area][room][pathCounts[area][room]][0] = x;
                            pathData[area][room][pathCounts[area][room]][1] = y;
                            pathCounts[area][room]++;
                            break entry;
                        case 20:
                        case 21:
                        case 22:
                        case 24:
                        case 25:
                            // These tags go on to the shared cell code below.
                            break;
                        case 23:
                            if (area == currentMapX && room == currentMapY) {
                                // The grid tile is built from the unsnapped position and
                                // arguments; the grid index then advances in every room.
                                entityGrid[area][room][gridCounts[area][room]] = Unit.makeTile(x, y, args, cellCounts[area][room]);
                            }
                            args[4] = gridCounts[area][room]++;
                            args[5] = 1;
                            // Snap the position and size to whole tiles
                            x = tileToPixel(pixelToTile(x));
                            y = tileToPixel(pixelToTile(y));
                            // Width and height round up: a nonzero remainder mod 16 adds one tile,
                            // so a size of 20 keeps its partial tile while 32 does not grow.
                            args[2] = tileToPixel(pixelToTile(args[2]) + (args[2] % 16 > 0 ? 1 : 0));
                            args[3] = tileToPixel(pixelToTile(args[3]) + (args[3] % 16 > 0 ? 1 : 0));
                            break;
                        default:
                            break entry;
                    }
                    // Shared cell code for tags 20 to 25; for tag 23 the cell Unit gets the
                    // snapped x and y.
                    entryTable[table][slot][0] = id;
                    entryTable[table][slot][1] = cellCounts[area][room];
                    if (area == currentMapX && room == currentMapY) {
                        entityCells[area][room][cellCounts[area][room]++] = new Unit(id, tag, x, y, args);
                    }
                    if (tag == 20) {
                        // Unit.finish runs on the arguments of every tag-20 entry, in any room.
                        Unit.finish(args);
                    }
                }
            }
            // At the end of a room, resume the level script after the tag-99 entry and restore its
            // length as the end.
            if (cursor >= end) {
                if (inArea != 0) {
                    cursor = returnPos;
                    script = levelScript;
                    area = enteredArea;
                    room = enteredRoom;
                    inArea = 0;
                    end = script.length;
                    continue;
                }
                // The level script itself has ended, so the pass is done, as in the counting pass;
                // the last room is not walked a second time.
                if (cursor >= script.length) {
                    break;
                }
                if (areaScripts[area] != null) {
                    returnPos = cursor;
                    script = areaScripts[area];
                    cursor = scriptIndex[area][room];
                    if (room < scriptIndex[area].length - 1) {
                        end = scriptIndex[area][room + 1];
                    } else {
                        end = script.length;
                    }
                    cursor++;
                    inArea = 1;
                    int headerLength = script[cursor++] & 0xff;
                    for (int headerByte = 0; headerByte < headerLength; headerByte++) {
                        roomHeaders[area][room][headerByte] = script[cursor++];
                    }
                }
            }
        }
        // Kind 2 entries share the parameters of the referenced entry
        for (int areaNo = 0; areaNo < layer2.length; areaNo++) {
            if (layer2[areaNo] != null) {
                for (int roomNo = 0; roomNo < layer2[areaNo].length; roomNo++) {
                    if (layer2[areaNo][roomNo] != null) {
                        for (int unit = 0; unit < layer2[areaNo][roomNo].length; unit++) {
                            // Only the current room is resolved: params[3] names the source area
                            // and params[4] its index in the same room number. The unit then holds
                            // that same params array, so changes through either unit show in both,
                            // and it counts as kind 1.
                            if (areaNo == currentMapX && roomNo == currentMapY && layer2[areaNo][roomNo][unit].kind == 2) {
                                int sourceArea = layer2[areaNo][roomNo][unit].params[3];
                                int sourceIndex = layer2[areaNo][roomNo][unit].params[4];
                                layer2[areaNo][roomNo][unit].params = layer2[sourceArea][roomNo][sourceIndex].params;
                                layer2[areaNo][roomNo][unit].kind = 1;
                            }
                        }
                    }
                }
            }
        }
        // The entry table is published only after every entry has been filled.
        levelData = entryTable;
        // findIndex is queried for the current area and room; a nonzero result makes restoreSlot
        // run near the end.
        int slotFlag = findIndex(currentMapX, currentMapY);
        if (inventoryIds == null && inventoryCounts == null) {
            int itemCount;
            // Each unit gets 16 item ids set to -1 and 16 counts set to 0.
            inventoryIds = new byte[itemCount = allUnits.length][16];
            inventoryCounts = new byte[itemCount][16];
            for (int item = 0; item < inventoryIds.length; item++) {
                for (int field = 0; field < inventoryIds[item].length; field++) {
                    inventoryIds[item][field] = -1;
                    inventoryCounts[item][field] = 0;
                }
            }
        }
        loadBuffer = null;
        // Load modes 1 and 3 switch the paint mode; unless inputLocked is set, the back buffer is
        // cleared and layer 0 redrawn.
        if (loadMode == 1 || loadMode == 3) {
            if (loadMode == 1) {
                Painter.setPaintMode(0);
            } else {
                Painter.setPaintMode(2);
            }
            if (!inputLocked) {
                clearBackbuffer(0);
                Board.drawLayer(backGraphics, 0);
            }
        }
        inputLocked = false;
        int[][] frameSlots;
        (frameSlots = slotTable[7])[7][1] = roomHeaders[currentMapX][currentMapY][1] & 0xff;
        frameSlots[7][2] = currentMapX;
        frameSlots[8][1] = roomHeaders[currentMapX][currentMapY][0] & 0xff;
        frameSlots[1][2] = levelIndex + 0;
        frameSlots[3][1] = levelIndex + 4;
        frameSlots[3][2] = levelIndex + 4;
        drawCutsceneFrame(slotTable[7], true, 0, 50);
        widgets[1].setSequence(0);
        // Slider positions 0 and 3 are reset to 0 and -1 on every load.
        sliderState[0] = 0;
        sliderState[3] = -1;
        clearRuntimeState(0);
        Unit.initLevel();
        // restoreSlot runs only after clearRuntimeState and Unit.initLevel have run.
        if (slotFlag != 0) {
            restoreSlot();
        }
        Board.refresh();
        if (sprites[8] != null) {
            int[] rect;
            // The value passed to draw is 432 minus the layer rectangle's vertical extent, so a
            // rect spanning 0 to 32 gives 400; Sprite2 is given the back-buffer Graphics before
            // drawing.
            int left = 432 - ((rect = getLayerRect(sprites[8], 0))[3] - rect[1]);
            Sprite2.setGraphics(backGraphics);
            sprites[8].draw(0, 0, left, 0);
        }
    }
}
