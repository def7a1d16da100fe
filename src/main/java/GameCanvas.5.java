/*
 * Static state and helpers for the game canvas: a staged load sequence (updateMenu, paintStage),
 * queries and edits on the collision grid in map and the packed tile grid in tileIds, a
 * fixed-point line sweep over that grid, a budget-driven scrolling text screen, and an animated
 * change of player2.params[7]. Positions throughout are 18.14 fixed point, and map cells are 16
 * pixels, so a cell index is (pos >> 14) / 16. map is indexed [x][y] and carries bit flags: 0xD
 * marks blocking, 8 is the default occupancy bit, 0x10 and 0x30 come from terrain rectangles, and
 * 0xC0 from entity footprints. The grid queries return 0, false or -1 while map or tileIds is
 * null, so they may be called before a level is built. The scrolling text needs rebuildTimeBudget
 * before consumeBudget or paintHud read the budget and segment heights.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Painter2, Runnable
{
    static int mapIndex;
    static int subState;

    static boolean loaded;

    static Sprite[] sprites;
    static Sprite[] fonts;
    static SpriteInstance[] widgets;

    static int frameCount;
    static int frameDelay = 50;

    static int[] pathBuffer;
    static int[] distances;
    static int[] columnOffsets;

    static boolean forceFirst;

    static boolean busy = false;
    private static byte[][] compressedLevels;
    static byte[][] frameData = new byte[19][];

    static int counterV;
    static int counterH;

    static byte clipMode;

    static int lineHeight;
    static byte[] flags2 = new byte[10];
    static int counterE;
    static int cameraX2;
    static int cameraY;

    static int menuIndex;
    static short[][] unitStats;
    static int flag;
    private static Entity actor = null;
    static int cursorIndex;

    static byte[][] tilePositions = null;
    static byte[][][] tileData = new byte[3][1][16];
    static byte[][] map;
    /**
     * Each entry packs flags in its low 3 bits and a tile index in bits 3 to 15, split apart by
     * getTileFlags and getTileIndex.
     */
    static short[][] tileIds;
    private static boolean needsRefresh;

    /**
     * Scroll position of the text screen in 18.14 fixed point; it restarts at 432 pixels and
     * counts down toward budgetFloor.
     */
    private static int timeBudget;
    /**
     * Negated sum of the three text segment heights in fixed point, so the budget resets once all
     * text has passed.
     */
    private static int budgetFloor;
    /**
     * Height of each of the three text segments, used by paintHud to stack each segment below the
     * ones before it.
     */
    private static int[] segmentTimes;

    static int phase;
    static int selectedIndex;
    static int scrollX2;
    static int activeIndex;
    static Sprite selectedActor;
    static int frameCounter;
    static boolean fireHeld2;
    static int inputFlags;
    static Entity focusUnit;
    static boolean isPaused;
    private static int lastTrack;
    private static int rowSpan;
    static int panelHeight;

    static int fadeTimer;
    private static int textPage;
    private static boolean lastTextPage;
    private static int sceneTextGroup;
    private static int sceneTextId;
    private static boolean hideBackdrop;
    /**
     * Fixed-point running value of player2.params[7] while a scroll animates; the integer part is
     * written back on each update.
     */
    private static int fadeValue;
    private static boolean scrolling;
    private static int scrollStep;
    private static int scrollTarget;
    static boolean bossFlag;

    static boolean gameActive;
    static Entity player2;

    static int currentMapX;
    static int currentMapY;
    static int difficulty;
    static long frameDelta;

    private static int[] versionDigits = new int[3];

    static int flagsB;
    static int heldKeys;

    /**
     * flag drives the load sequence: 0 waits for GameUtil.active, 1 and 5 wait for Level.loaded,
     * and 4 clears layers 1 and 3 and loads again. Returns true only on the call that finishes.
     * changeState decides whether setState and resetScene run.
     */
    static boolean updateMenu(boolean changeState)
    {
        boolean bool = false;
        boolean retFlag = false;

        // States 2 and 3 do nothing here, so if flag is left at either, the sequence never
        // finishes.
        switch(flag)
        {
            case 0:
                if(GameUtil.active())
                {
                    applyCommand(cursorIndex, 10);

                    flag = 1;
                }

                break;
            case 1:
                if(Level.loaded())
                {
                    if(gameActive)
                    {
                        if(changeState)
                        {
                            setState(mapIndex, 0);
                        }

                        // A pending actor is handed to enterArea with its params[3] and
                        // params[16]; on success it is marked with params[1] = -1 and dropped so
                        // it is used only once.
                        if(actor != null)
                        {
                            if(enterArea(cursorIndex, actor.params[3], actor.params[16], actor))
                            {
                                actor.params[1] = -1;

                                actor = null;

                                bool = true;
                            }

                        }
                        else
                        {
                            bool = enterArea(cursorIndex, -1, -1, null);
                        }

                        // A successful enterArea ends the sequence at once, skipping resetScene
                        // and the reload through states 4 and 5.
                        if(bool)
                        {
                            retFlag = true;
                            break;
                        }

                        if(changeState)
                        {
                            resetScene();
                        }

                        applyCommand(cursorIndex, 18);

                        flag = 4;
                        break;
                    }

                    // Without gameActive, a single completed load is enough to finish.
                    if(changeState)
                    {
                        setState(mapIndex, 0);
                    }

                    retFlag = true;
                }

                break;
            case 2:
            case 3:
            default:
                break;
            case 4:
                // State 4 waits for the load started by command 18, then issues command 10 again
                // and empties layers 1 and 3 before the final wait in state 5.
                if(Level.loaded())
                {
                    applyCommand(cursorIndex, 10);

                    Level.clearLayer(1);
                    Level.clearLayer(3);

                    flag = 5;
                }

                break;
            case 5:

                if(Level.loaded())
                {
                    if(changeState)
                    {
                        setState(mapIndex, 0);
                    }

                    retFlag = true;

                    break;
                }

                break;
        }

        // The mask with true leaves retFlag unchanged.
        if((retFlag & true))
        {
            return true;
        }

        return false;
    }

    /**
     * Shows the loading screen while the load sequence is waiting (flag 1, 4 or 5), and otherwise
     * draws the focus overlay under GameUtil's own painting.
     */
    private static void paintStage(Graphics graphics)
    {
        switch(flag)
        {
            case 0:
            case 2:
            case 3:
            default:
                drawOverlay(graphics);

                GameUtil.paint(graphics);

                break;

            case 1:
            case 4:
            case 5:

                paintLoadingScreen(graphics);
        }
    }

    /**
     * True while gameActive is set and the load sequence is not in its final wait state 5.
     */
    static boolean isPlaying()
    {
        if((flag != 5 && gameActive))
        {
            return true;
        }

        return false;
    }

    /**
     * Builds a collision grid shaped like tiles, whose width comes from row 0. Type 4 gives 2,
     * type 6 gives 68 (0x44), type 12 gives 1, and all other types give 0. Checked against the 0xD
     * mask of isTileBlocked, 68 & 0xD = 4 and 1 & 0xD = 1 count as blocked, while 2 & 0xD = 0 does
     * not.
     */
    static byte[][] decodeShortGrid(short[][] tiles, byte[] tileTypes)
    {
        byte[][] result = new byte[tiles.length][tiles[0].length];

        // Tile ids are read as unsigned, so tileTypes must cover every id that occurs, up to
        // 65535.
        for(int row = 0; row < tiles.length; row++)
        {
            for(int col = 0; col < tiles[row].length; col++)
            {
                // tile type -> collision flags
                switch(tileTypes[tiles[row][col] & 0xFFFF])
                {
                    case 4:
                        result[row][col] = 2;
                        break;
                    case 6:
                        result[row][col] = 68;
                        break;
                    case 12:
                        result[row][col] = 1;
                        break;
                    case 0:
                    default:
                        result[row][col] = 0;
                        break;
                }
            }
        }

        return result;
    }

    static void centerOn(Entity entity, int paramInt1, int paramInt2)
    {
        Level.placeEntity(entity, paramInt1, paramInt2, currentMapX, currentMapY, false);
    }

    static int getTileFlags(int x, int y)
    {
        if(tileIds != null && x >= 0 && x < tileIds.length && y >= 0 && y < tileIds[x].length)
        {
            return tileIds[x][y] & 7;
        }
        return 0;
    }

    /**
     * Example: a stored value of 43 (binary 101011) gives flags 3 from getTileFlags and index 5
     * here. The mask keeps all 16 bits, so negative shorts yield indexes up to 8191. Out of range
     * gives -1, whereas getTileFlags gives 0.
     */
    static int getTileIndex(int x, int y)
    {
        if(tileIds != null && x >= 0 && x < tileIds.length && y >= 0 && y < tileIds[x].length)
        {
            return (tileIds[x][y] & 0xFFF8) >> 3;
        }
        return -1;
    }

    /**
     * Tests bits 1, 4 and 8 of the cell; cells outside the grid count as open.
     */
    static boolean isTileBlocked(int x, int y)
    {
        if(map != null && x < map.length && x >= 0 && y < map[x].length && y >= 0)
        {
            if((map[x][y] & 0xD) != 0)
            {
                return true;
            }

            return false;
        }
        return false;
    }

    static boolean hasTileFlag(int x, int y, int mask)
    {
        if(map != null && x < map.length && x >= 0 && y < map[x].length && y >= 0)
        {
            if((map[x][y] & mask) != 0)
            {
                return true;
            }

            return false;
        }
        return false;
    }

    static int getCollisionFlags(int x, int y)
    {
        if(map != null && x < map.length && x >= 0 && y < map[x].length && y >= 0)
        {
            return map[x][y];
        }
        return 0;
    }

    /**
     * Runs the same bounds and mask test as hasTileFlag; sweepPathChecked probes cells through
     * this one.
     */
    static boolean hasMaskedTileFlag(int x, int y, int mask)
    {
        if(map != null && x < map.length && x >= 0 && y < map[x].length && y >= 0)
        {
            if((map[x][y] & mask) != 0)
            {
                return true;
            }

            return false;
        }
        return false;
    }

    /**
     * Only the first four coordinates and tilePathParam are used. The coordinates are taken as
     * already fixed point, with centre mask 13, radius 2 and side mask 136. The same array is
     * passed as both outputs, so on a hit its final contents are the offset probe position rather
     * than the step position.
     */
    static boolean sweepPath(int sx, int sy, int ex, int ey, int[] tilePathParam, boolean prev_same, int terrainFilter, int buffer, int ignoreSelf)
    {
        return sweepPathChecked(sx, sy, ex, ey, tilePathParam, false, 13, 0, 2, 136, tilePathParam);
    }

    /**
     * Walks from (x1, y1) to (x2, y2) in equal steps, probing a strip of cells across the
     * direction of travel at each step. It returns true at the first cell matching its mask and
     * writes the positions of that hit. If the walk is clear, both outputs end at the end point.
     * blockPoint is written on a hit only when tilePathOut is also given.
     */
    static boolean sweepPathChecked(int x1, int y1, int x2, int y2, int[] tilePathOut, boolean pixelCoords, int checkMask, int allowMask, int checkRadius, int sideMask, int[] blockPoint)
    {
        int tx;
        int ty;
        int steps;

        // positions are 18.14 fixed point; pixel input is scaled up first
        if (pixelCoords) {
            x1 <<= 14;
            y1 <<= 14;
            x2 <<= 14;
            y2 <<= 14;
        }

        int dx = x2 - x1;
        int dy = y2 - y1;
        // n is the larger distance in whole 16-pixel cells; a sweep of under 2 cells returns false
        // and leaves both outputs untouched.
        int n = Math.max(absValue(dx >> 14) / 16, absValue(dy >> 14) / 16);

        if (n < 2) {
            return false;
        }

        // The walk takes 2n + 2 steps, so each step covers a little under half a cell. Example: dx
        // of 80 pixels gives n = 5, 12 steps, and a step of (80 << 14) / 12 = 109226.
        int mask = n << 1;
        mask += 2;

        int preTx = x1;
        int preTy = y1;

        if (tilePathOut != null) {
            tilePathOut[0] = x1;
            tilePathOut[1] = y1;
        }

        if (blockPoint != null) {
            blockPoint[0] = x1;
            blockPoint[1] = y1;
        }

        int offX = dx / mask;
        int offY = dy / mask;
        int dir;
        int dis;

        // The start point itself is never probed; the first probe is one step along the line.
        for (int i = 0; i < mask; i++) {
            tx = preTx + offX;
            ty = preTy + offY;

            // probe the centre tile and its neighbours across the direction of travel
            for (steps = -checkRadius; steps < checkRadius + 1; steps++) {
                int check = sideMask;

                if (steps == 0) {
                    check = checkMask;
                }

                dir = 0;
                dis = 0;

                // For mostly horizontal motion the side probes are spread along y, and otherwise
                // along x. The centre probe uses checkMask and the side probes use sideMask.
                if (absValue(dx) > absValue(dy)) {
                    dis = steps;
                } else {
                    dir = steps;
                }

                if (hasMaskedTileFlag((tx >> 14) / 16 + dir, (ty >> 14) / 16 + dis, check)) {
                    if (tilePathOut != null) {
                        tilePathOut[0] = tx;
                        tilePathOut[1] = ty;

                        if (blockPoint != null) {
                            blockPoint[0] = tx + (dir * 16 << 14);
                            blockPoint[1] = ty + (dis * 16 << 14);
                        }
                    }

                    return true;
                }
            }

            preTx = tx;
            preTy = ty;
        }

        if (tilePathOut != null) {
            tilePathOut[0] = x2;
            tilePathOut[1] = y2;
        }

        if (blockPoint != null) {
            blockPoint[0] = x2;
            blockPoint[1] = y2;
        }

        return false;
    }

    /**
     * Passes every element, nulls included, to Level.updateEntity with true; a null array does
     * nothing.
     */
    static void deselectAll(Entity[] actors)
    {
        if(actors != null)
        {
            for(int i = 0; i < actors.length; i++)
            {
                Level.updateEntity(actors[i], true);
            }
        }
    }

    /**
     * Continues only with both entity and map present, and then only when one of three cases
     * holds. Case one is a type 0 entity with paramBoolean set. Case two is a type 1 entity whose
     * params[23] and params[24] equal currentMapX and currentMapY. Case three is a type 3 entity
     * that is active or is being cleared (paramInt 1).
     */
    static void updateOccupancy(Entity paramc, int paramInt, boolean paramBoolean)
    {
        if(paramc == null || map == null || (!paramBoolean || paramc.type != 0) && ((paramc.type != 1 || paramc.params[23] != currentMapX || paramc.params[24] != currentMapY) && (paramc.type != 3 || (!Entity.isActive(paramc) && paramInt != 1))))
        {
            return;
        }

        int bit = 8;
        int cellX;
        int cellY;

        // A type 1 entity changes map only when params[11] is 1. A params[11] of 2 with paramInt 1
        // is switched to 1 and returns without touching the grid.
        if(paramc.type == 1 && paramc.params[11] != 1)
        {
            if(paramc.params[11] != 2)
            {
                return;
            }

            if(paramInt == 0)
            {
                return;
            }
            if(paramInt == 1)
            {
                paramc.params[11] = 1;
            }

            return;
        }

        if(paramc.type == 3)
        {
            bit = Entity.occupancyBit(paramc, paramInt);
        }

        // Example: posX of 40 << 14 is pixel 40, which falls in cell 2.
        cellX = (paramc.anim.posX >> 14) / 16;
        cellY = (paramc.anim.posY >> 14) / 16;

        if(cellX < 0 || cellX >= map.length || cellY < 0 || cellY >= map[cellX].length)
        {
            return;
        }

        // paramInt 0 sets the occupancy bit and 1 clears it; any other value leaves the cell
        // unchanged.
        switch(paramInt)
        {
            case 0:
                map[cellX][cellY] |= bit;
                break;
            case 1:
                map[cellX][cellY] &= ~bit;
        }
    }

    /**
     * Sets bits 0x40 and 0x80 over the entity's rectangle of cells, starting at the cell of its
     * position. Type 14, and type 16 with params[7] 0 and params[20] not 1, are skipped; type 9
     * has zero size. Type 16 measures its size in pixels (params[5] 48 and params[6] 32 give 3 by
     * 2 cells), and every other type measures it in cells through params[2] and params[3]. Cells
     * off the grid are skipped.
     */
    static void markFootprint(Entity entity, int paramInt, boolean paramBoolean)
    {
        if(entity == null || map == null)
        {
            return;
        }

        int cellX = (entity.anim.posX >> 14) / 16;
        int cellY = (entity.anim.posY >> 14) / 16;

        if(entity.type == 14 || (entity.type == 16 && entity.params[7] == 0 && entity.params[20] != 1))
        {
            return;
        }

        int w = 0;
        int h = 0;

        switch(entity.type)
        {
            case 9:
                break;
            case 16:

                w = entity.params[5] / 16;
                h = entity.params[6] / 16;

                break;
            default:

                w = entity.params[2];
                h = entity.params[3];
        }

        for(int dx = 0; dx < w; dx++)
        {
            for(int dy = 0; dy < h; dy++)
            {
                if(cellX + dx >= 0 && cellY + dy >= 0 && cellX + dx < map.length && cellY + dy < map[cellX + dx].length)
                {
                    map[cellX + dx][cellY + dy] |= 0xC0;
                }
            }
        }
    }

    /**
     * Takes the same size and skip rules as markFootprint and clears bits 0x40 and 0x80 over that
     * rectangle.
     */
    static void clearFootprint(Entity entity, int paramInt)
    {
        if(entity == null || map == null)
        {
            return;
        }

        int cellX = (entity.anim.posX >> 14) / 16;
        int cellY = (entity.anim.posY >> 14) / 16;

        if((entity.type == 14) || (entity.type == 16 && entity.params[7] == 0 && entity.params[20] != 1))
        {
            return;
        }

        int w = 0;
        int h = 0;

        switch(entity.type)
        {
            case 9:
                break;
            case 16:

                w = entity.params[5] / 16;
                h = entity.params[6] / 16;

                break;
            default:

                w = entity.params[2];
                h = entity.params[3];
        }

        for(int dx = 0; dx < w; dx++)
        {
            for(int dy = 0; dy < h; dy++)
            {
                if(cellX + dx >= 0 && cellY + dy >= 0 && cellX + dx < map.length && cellY + dy < map[cellX + dx].length)
                {
                    map[cellX + dx][cellY + dy] &= ~0xC0;
                }
            }
        }
    }

    /**
     * Each entry is {x, y, w, h, kind} in pixels, turned into cells by division by 16. Kind 0
     * falls through to the kind 1 loop with value 48 instead of 16. Example: {32, 16, 48, 32, 0}
     * ORs 48 into cells x 2 to 4, y 1 to 2. Kind 2 passes flag 64 to GameUtil.setFlag for the
     * border cells only, and other kinds are ignored.
     */
    static void applyTerrainRects(int[][] rectList)
    {
        if(rectList == null)
        {
            return;
        }

        for(int r = 0; r < rectList.length; r++)
        {
            int x = rectList[r][0] / 16;
            int y = rectList[r][1] / 16;
            int w = rectList[r][2] / 16;
            int h = rectList[r][3] / 16;
            int value = 16;

            switch(rectList[r][4])
            {
                case 0:
                    value = 48;

                case 1:

                    if(map != null)
                    {
                        for(int dx = 0; dx < w; dx++)
                        {
                            for(int dy = 0; dy < h; dy++)
                            {
                                if(x + dx < map.length && x + dx >= 0 && y + dy < map[x + dx].length && y + dy >= 0)
                                {
                                    map[x + dx][y + dy] |= value;
                                }
                            }
                        }
                    }

                    break;
                case 2:

                    if(map != null)
                    {
                        for(int dx = 0; dx < w; dx++)
                        {
                            GameUtil.setFlag(x + dx, y, 64);
                            GameUtil.setFlag(x + dx, y + (h - 1), 64);
                        }

                        for(int dy = 0; dy < h; dy++)
                        {
                            GameUtil.setFlag(x, y + dy, 64);
                            GameUtil.setFlag(x + (w - 1), y + dy, 64);
                        }
                    }

                    break;
                default:
            }
        }
    }

    public static void startScene(int sceneIndex)
    {
        needsRefresh = false;
        setState(17, sceneIndex);

        // subState is read after setState has run, so the branch follows whatever state setState
        // leaves.
        switch(subState)
        {
            case 0:
                // Case 0 resets text paging to page 0 of group 2 and hides the backdrop before
                // opening dialog 18.
                int xStart = 2;

                textPage = 0;
                lastTextPage = false;
                sceneTextGroup = xStart;
                sceneTextId = 0;
                hideBackdrop = true;

                Dialog.show(18, new Object[]
                {
                    Texts.title, "", new Object[]
                    {
                        Texts.text, null, null, Texts.button
                    }
                });

                break;
            case 1:
                rebuildTimeBudget(true);
        }
    }

    /**
     * Sets the budget to 7077888, which is 432 << 14, the screen height used by paintHud. It
     * measures text layers 2 to 4 at width 200 through playSegmentLength and keeps each height.
     * Example: heights 200, 150 and 250 give budgetFloor = -600 << 14. The local activeIndex is 0
     * and shadows the field.
     */
    private static void rebuildTimeBudget(boolean permanent)
    {
        timeBudget = 7077888;

        if(segmentTimes == null)
        {
            segmentTimes = new int[3];
        }

        budgetFloor = 0;

        for(int i = 0; i < 3; i++)
        {
            int segEnd = i + 2;
            int totalSecs = 110592;
            int maxPossible = 200;
            int activeIndex = 0;
            int startIndex = 0;
            int aux = 16;

            int segTime = playSegmentLength(fonts, null, aux, segEnd, startIndex, maxPossible, totalSecs, activeIndex);

            budgetFloor += segTime;

            segmentTimes[i] = segTime;
        }

        budgetFloor = -budgetFloor << 14;
    }

    public static boolean consumeBudget(boolean allowFast)
    {
        // Takes 2 pixels per call, or 15 when a key in 0x900 is held and allowFast is set.
        // Example: segments totalling 600 give a floor of -600, reached after (432 + 600) / 2 =
        // 516 normal calls. The budget then restarts at 432 and true is returned.
        int amount = 32768;
        boolean reset = false;

        if(allowFast && ((heldKeys | flagsB) & 0x900) != 0)
        {
            amount = 245760;
        }

        timeBudget -= amount;

        if(timeBudget < budgetFloor)
        {
            timeBudget = 7077888;
            reset = true;
        }

        // loaded is set on every call, whether or not the budget wrapped.
        loaded = true;

        return reset;
    }

    /**
     * Clears the whole 240 by 432 screen and then draws the three text layers clipped to the band
     * from y 20 to 412. Each layer is drawn at the budget position plus the heights of earlier
     * segments, so the layers follow one another as one column. Example: with heights 200 and 150,
     * layer 4 sits 350 pixels below layer 2. The full clip is restored after each layer.
     */
    private static void paintHud(Graphics g, boolean paramBoolean)
    {
        g.fillRect(0, 0, 240, 432);

        fonts[0].setMode(0);

        setY(0, versionDigits[0]);
        setY(1, versionDigits[1]);
        setY(2, versionDigits[2]);

        int xOffset = 0;

        for(int i = 0; i < 3; i++)
        {
            int layer = i + 2;
            int screenY = 20;

            g.setClip(0, screenY, 240, 432 - 2 * screenY);

            GameUtil.drawTextLine(g, fonts, null, 16, layer, 0, 20, (timeBudget >> 14) + xOffset, 200, absValue(budgetFloor >> 14), 0, 17);

            g.setClip(0, 0, 240, 432);

            xOffset += segmentTimes[i];
        }
    }

    /**
     * Focused units of type 1 or 2 with params[15] set use sequence 6 and all others use 4.
     * Switching sequence restarts the widget, and the widget is advanced only on calls where no
     * switch happens.
     */
    static void updateCursorWidget()
    {
        if(focusUnit == null)
        {
            return;
        }

        int desiredSeq = 4;

        if((focusUnit.type == 1 || focusUnit.type == 2) && focusUnit.params[15] == 1)
        {
            desiredSeq = 6;
        }

        if(widgets[7].sequence != desiredSeq)
        {
            widgets[7].setSequence(desiredSeq);
        }
        else
        {
            widgets[7].update();
        }
    }

    /**
     * Both positions stay in fixed point, so the cursor follows the unit relative to the camera.
     */
    private static void drawOverlay(Graphics g)
    {
        if(focusUnit == null || focusUnit.anim == null)
        {
            return;
        }

        widgets[7].posX = focusUnit.anim.posX - cameraX2;
        widgets[7].posY = focusUnit.anim.posY - cameraY;

        if((focusUnit.type == 1 || focusUnit.type == 2) && focusUnit.params[15] == 1)
        {
            Sprite sprite = focusUnit.anim.sprite;
            int idx = sprite.animOffsets[focusUnit.anim.sequence] + focusUnit.anim.frame;
            byte flags = sprite.frameFlags[idx];
            int[] bbox = getLayerRect(sprite, sprite.frameModules[idx]);

            // mirrored frame: shift by the frame width
            if((flags & 1) != 0)
            {
                // The frame width is shifted into 18.14 to match posX, since subtraction binds
                // tighter than the shift.
                widgets[7].posX += bbox[2] - bbox[0] << 14;
            }

        }

        widgets[7].paint(g);
    }

    /**
     * True once phase reaches 4 with scrollX2 non-negative.
     */
    static boolean isVictory()
    {
        if(phase >= 4 && scrollX2 >= 0)
        {
            return true;
        }

        return false;
    }

    /**
     * Acts only in phase 1 while a key in 0x4020 is held, and fireHeld2 holds the text result
     * saved by paintHudLayer. With inputFlags bit 2 set, the first press only sets isPaused and a
     * second is needed to advance or close. Returns true only when dialog 1 is closed and
     * Entity.halted is set.
     */
    static boolean handleTurnInput()
    {
        boolean ret = false;

        switch(phase)
        {
            case 1:
                widgets[1].update();

                if((heldKeys & 0x4020) != 0)
                {
                    if(fireHeld2)
                    {
                        // rowSpan is the scrollX2 saved at the last panel paint.
                        if(rowSpan == lastTrack)
                        {
                            fadeTimer = 6;
                        }

                        if((inputFlags & 2) != 0 && !isPaused)
                        {
                            isPaused = true;

                            break;
                        }

                        ret = true;

                        closeDialog(1);

                        Entity.halted = true;
                    }
                    else
                    {
                        if((inputFlags & 2) == 0 || isPaused)
                        {
                            // frameCounter is the page value that paintHudLayer passes to
                            // drawTextLine, so this moves the text on; bit 8 records the advance.
                            frameCounter = frameCounter + 1;
                            inputFlags |= 8;
                            isPaused = false;
                        }
                        else
                        {
                            isPaused = true;
                        }
                    }
                }
        }

        return ret;
    }

    private static void paintHudLayer(Graphics paramGraphics)
    {
        // Centres the panel vertically, since the subtraction binds before the shift. Example:
        // panelHeight 100 gives y 166, and the panel is 192 wide starting at x 24.
        int panelY = 432 - panelHeight >> 1;
        int panelX = 24;
        int panelW = 240 - (panelX << 1);

        switch(phase)
        {
            case 1:
                Sprite src = sprites[3];
                int clipX = 34;
                int clipY = panelY;
                int clipW = 172;
                int clipH = panelHeight;

                fonts[activeIndex].setPalette(7);

                // inputFlags bit 4 skips the panel background and draws only the text.
                if((inputFlags & 4) == 0)
                {
                    paramGraphics.setColor(-771745742);

                    // fill is fixed at 1, so of the four branches only the outlined rounded
                    // rectangle is drawn.
                    int fill = 1;

                    if(((fill & 0x1) != 0))
                    {
                        if(((fill & 0x2) != 0))
                        {
                            paramGraphics.fillRect(panelX, panelY, panelW, panelHeight);

                            paramGraphics.setColor(11261695);
                            paramGraphics.drawRect(panelX, panelY, panelW, panelHeight);
                        }
                        else
                        {
                            paramGraphics.fillRoundRect(panelX, panelY, panelW, panelHeight, 30, 20);

                            paramGraphics.setColor(11261695);
                            paramGraphics.drawRoundRect(panelX, panelY, panelW, panelHeight, 30, 20);
                        }
                    }
                    else
                    {
                        if(((fill & 0x2) != 0))
                        {
                            paramGraphics.fillRect(panelX, panelY, panelW, panelHeight);
                        }
                        else
                        {
                            paramGraphics.fillRoundRect(panelX, panelY, panelW, panelHeight, 30, 20);
                        }
                    }
                }

                // rowSpan and fireHeld2 are saved here for handleTurnInput to read on its next
                // call.
                rowSpan = scrollX2;

                fireHeld2 = GameUtil.drawTextLine(paramGraphics, fonts, src, selectedIndex, scrollX2, activeIndex, clipX, clipY, clipW, clipH, frameCounter, 1);

                fonts[activeIndex].setPalette(4);

                counterV = 0;

                // Places widget 1 under the panel's bottom edge, lowered by the font baseline plus
                // two line spacings.
                widgets[1].setPosition(216, panelY + panelHeight + getFontBaseline(fonts[activeIndex]) + (fonts[activeIndex].getSpacing() << 1));
                widgets[1].paint(paramGraphics);
        }
    }

    static void startScroll(int amount)
    {
        // The division happens before the difficulty multiply. Example: amount 50 with
        // difficulty 2 gives 50 + (-15 * 2) = 20.
        int xval = amount + amount * -30 / 100 * difficulty;

        // An idle scroll starts from the current params[7], while one in progress moves its
        // existing target further. The target is then clamped to 0 to 200.
        if(!scrolling)
        {
            scrollTarget = (player2.params[7] + xval);
        }
        else
        {
            scrollTarget += xval;
        }

        if(scrollTarget > 200)
        {
            scrollTarget = 200;
        }
        else if(scrollTarget < 0)
        {
            scrollTarget = 0;
        }

        // The step is the magnitude of xval spread over 2000 units of fixed point. Example: xval
        // 20 gives (20 << 14) / 2000 = 163, negated when xval is below zero.
        scrollStep = (absValue(xval) << 14) / (1000 * 2);

        // Restarts the animation from the current value, even during a scroll in progress.
        fadeValue = player2.params[7] << 14;

        if(xval < 0)
        {
            scrollStep = -scrollStep;
        }

        playMusic(8, 1);

        bossFlag = true;

        scrolling = true;
    }

    /**
     * Advances params[7] toward scrollTarget by scrollStep * frameDelta * 15. Example: step 163
     * with frameDelta 50 adds 122250, about 7.46 units per call. Overshoot is clamped to the
     * target, and a zero step stops at once because the target equals the start value. Returns
     * true only when called with no scroll running. bossFlag is cleared on the call that finishes
     * the scroll and on every idle call.
     */
    static boolean updateScroll()
    {
        boolean awaitingBossEndLogic = false;

        if(scrolling)
        {
            fadeValue +=(int)(scrollStep * frameDelta * 15L);

            player2.params[7] = (fadeValue >> 14);

            if(scrollStep > 0)
            {
                if(player2.params[7] >= scrollTarget)
                {
                    player2.params[7] = scrollTarget;

                    scrolling = false;
                }
            }
            else if(player2.params[7] <= scrollTarget)
            {
                player2.params[7] = scrollTarget;

                scrolling = false;
            }
        }
        else
        {
            awaitingBossEndLogic = true;
        }

        if(awaitingBossEndLogic || !scrolling)
        {
            bossFlag = false;

            scrolling = false;
        }

        return awaitingBossEndLogic;
    }
}
