/*
 * Runs the whole game on one full-screen Canvas. A thread requests a repaint at most every 80 ms,
 * and each paint runs one logic frame (keys, then the current screen's update), then draws, then
 * applies any requested screen switch. Screens (2 splash, 3 menu, 6 game, 7 promo, 98 loading) are
 * static handlers reached through callScreen with a phase: 0 enter, 1 update, 2 draw, 3 leave, 6
 * resume, 7 pause, 8 one loading step. The loading screen calls its target's phase 8 once per
 * frame with a rising loadCounter, so resources are read step by step through one sequential pack
 * stream found via the resource index. In play, tiles are cached in a wrapping 136-pixel buffer,
 * actors are culled through a window over an x-sorted list, and key-framed scripts move the camera
 * and actors. All state is static and shared, and progress is kept in one record-store record.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameEngine extends Canvas implements Runnable {
    /**
     * Shared generator; callers mask nextInt() with 0x7fffffff before taking a remainder so the
     * result is never negative, e.g. when picking one of the four hint strings 49..52.
     */
    public static Random random = new Random();
    /**
     * Menu string table read through getString. It is loaded once in menu loading step 5 and never
     * released, so the game screen can still read menu strings such as the pause labels 40, 39 and
     * 1.
     */
    public static byte[] menuText;
    /**
     * In-game string table, read at game loading step 25 only while it is null, so later level
     * loads reuse it.
     */
    public static byte[] gameText;
    /**
     * Entries 1..3 are loaded at game step 24, and the same objects are also stored in
     * GameObject.sprites 5..7; entry 2 doubles as the soft-key icon sheet.
     */
    public static BitmapFont[] hudSprites;
    public static Image[] images;
    /**
     * flags, values, timers, messages and images are per-screen arrays. Each screen's loading step
     * 1 allocates them with its own sizes (the game uses 40 flags, 71 values, 5 timers and 8
     * messages), and releaseScreenResources drops them when that screen is left.
     */
    public static boolean[] flags;
    /**
     * stateBytes[0] is the game screen's sub-state (0 playing, 1 pause menu, 4 text page, 10
     * resume, 19/20 level done, 30/31 ending and others). [1] is the selected item's offset inside
     * the current menu, [9] and [10] are the states the text page moves to on its two keys, and
     * [11] is the ending page counter.
     */
    public static byte[] stateBytes;
    /**
     * values[0] is the number of actor slots in use (highest loaded slot plus one). values[9] is a
     * 0..100 meter drawn in the top HUD bar that kills the player at zero, values[21] is a
     * direction code used for targeting, and values[69] is the text id of the full-screen text
     * page.
     */
    public static int[] values;
    /**
     * timers[4] is the gameTime, in milliseconds, at which the current message stops being shown.
     */
    public static long[] timers;
    /**
     * messages[4] is the text of the current message box; messages[0..2] hold the pause box
     * strings set at game loading step 4.
     */
    public static String[] messages;
    public static int soundCount;
    /**
     * Raw sound files, six of them read from resources 47..52. A player is built from these bytes
     * each time a different sound starts.
     */
    public static byte[][] soundData;
    /**
     * loadCounter is the loading step passed to the target screen's phase 8; loadSteps is the
     * count after which loading is done.
     */
    public static int loadCounter;
    public static int loadSteps;
    public static boolean loadDone;
    /**
     * showProgress selects the progress bar. showHint draws hint text hintStringId and makes the
     * loading screen wait for a key once done.
     */
    public static boolean showProgress;
    public static boolean showHint;
    public static int hintStringId;
    /**
     * Bit mask of HUD parts to repaint. The top bar uses 1 level icon, 2 meter and title, 4 key
     * item; the bottom bar uses 0x10 player form, 0x20 clip or energy, 0x40 lives. When all four
     * bits of a bar's nibble are set, that whole bar is cleared first, and drawHud clears each bit
     * it draws.
     */
    public static int hudDirty;
    /**
     * Gate for updateFocusCamera. While false, the focus offset logic does nothing and the target
     * camera changes only through centerCameraOn and scripts.
     */
    public static boolean cameraFollow = false;
    /**
     * Camera position as the negated scroll in 1/256-pixel units: 0 shows the map's left or top
     * edge, and more negative values scroll right or down. updateCamera keeps it between 0 and
     * -((map pixels - view size) << 8).
     */
    public static int cameraX = 0;
    public static int cameraY = 0;
    /**
     * Position the camera eases towards while flags[19] is set; followTarget closes half of the
     * gap per frame.
     */
    public static int targetCameraX = 0;
    public static int targetCameraY = 0;
    /**
     * Whole-pixel scroll (-cameraX >> 8 and -cameraY >> 8) used to pick tiles; set in drawMap
     * before the buffer is updated.
     */
    public static int viewX = 0;
    public static int viewY = 0;
    /**
     * Per-frame camera movement, clamped to plus or minus 4096, which is 16 pixels.
     */
    public static int cameraSpeedX = 0;
    public static int cameraSpeedY = 0;
    /**
     * focusScreenX/Y hold how far the focus actor sits from the view point (64, 70).
     * focusTargetX/Y is the offset they step towards by 9 pixels per frame.
     */
    public static int focusScreenX = 0;
    public static int focusScreenY = 0;
    public static int focusTargetX = 0;
    public static int focusTargetY = 0;
    /**
     * Level value written to save header byte 35 and restored from it.
     */
    public static int persistentValue = 0;
    /**
     * Actor the camera follows. It is set to null while a cutscene runs and restored from
     * savedFocusActor afterwards.
     */
    public static GameObject focusActor = null;
    /**
     * A 136x136 image (17 by 17 tiles) used as a wrapping tile cache. Tile column c lands at x = c
     * * 8 % 136, so scrolling only needs to paint the newly exposed strips.
     */
    public static Image tileBuffer = null;
    public static Graphics tileBufferGraphics = null;
    /**
     * Tile columns [drawnLeft, drawnRight) and rows [drawnTop, drawnBottom) already painted into
     * tileBuffer. All zero makes updateTileBuffer repaint from column and row 0 up to the view's
     * far edge.
     */
    public static int drawnLeft;
    public static int drawnRight;
    public static int drawnTop;
    public static int drawnBottom;
    /**
     * Map size in tiles; each tile is 8 pixels square.
     */
    public static int mapWidth;
    public static int mapHeight;
    /**
     * One tile id byte per cell, row-major; 255 marks an empty cell that is never drawn.
     */
    public static byte[] mapTiles;
    public static BitmapFont tileset;
    /**
     * Two flip bits per cell, four cells per byte: cell k sits at bits (k % 4) * 2 of byte k >> 2.
     */
    public static byte[] mapFlips;
    /**
     * Type per tile id, 0..15, read by getTileType. Type 12 blocks line of sight, and tiles of
     * types 4 and 12 can be redrawn over some actors.
     */
    public static byte[] tileTypes;
    /**
     * Script groups, each with a 16-bit id and a script count. A group's scripts are stored
     * consecutively, so its first script number is the sum of the sizes of the groups before it.
     */
    static int scriptGroupCount;
    static short[] scriptGroupIds;
    static byte[] scriptGroupSizes;
    static int scriptCount;
    /**
     * scriptOffsets has scriptCount + 1 entries, the last marking the end of the data, so script s
     * spans [scriptOffsets[s], scriptOffsets[s + 1]).
     */
    static short[] scriptOffsets;
    static byte[] scriptData;
    /**
     * Per-script run state indexed by script number: active flag, frame counter, type, flags (1
     * applies per-frame steps, 2 loops, 4 marks a secondary start), last executed key, cursor at
     * the next key (-1 when done), end offset, per-frame steps and the bound actor.
     */
    static boolean[] scriptActive;
    static int[] scriptFrame;
    static byte[] scriptType;
    static byte[] scriptFlags;
    static int[] scriptLastKey;
    static int[] scriptCursor;
    static int[] scriptEnd;
    static int[] scriptStepX;
    static int[] scriptStepY;
    static GameObject[] scriptActor;
    static GameObject[] scriptTarget;
    /**
     * Script numbers of the running cutscene; updateBackgroundScripts leaves this range to
     * updateCutscene.
     */
    static int cutsceneScriptCount;
    static int cutsceneScriptStart;
    static boolean cutsceneActive;
    /**
     * 128 slots of played cutscene keys; zero marks a free slot.
     */
    static short[] playedCutscenes = new short[128];
    /**
     * Game mode: 0 normal play, 2 after game over, 3 cutscene, 4 one frame restoring after a
     * cutscene, 7 pause box. gameSubMode is saved and restored together with it.
     */
    public static int gameMode;
    public static int gameSubMode = -1;
    /**
     * In-memory save snapshot of up to 40 actor records of 30 bytes each plus a 36-byte header;
     * saveOrLoadRecord moves it to and from the record store.
     */
    static byte[][] savedActors;
    static int savedActorCount;
    static int[][] triggerCounters;
    static byte[] saveHeader;
    /**
     * targetActor is this frame's chosen target or null, lastTargetActor the most recent one
     * chosen, and labelActor the one a label is shown for.
     */
    static GameObject targetActor;
    static GameObject lastTargetActor;
    static GameObject labelActor;
    static int targetFrame = 0;
    static int targetDelay = 0;
    /**
     * Marker geometry in pixels, derived from the target's bounds in updateActors. The marker
     * (markerX, markerY) climbs by markerSpeed each frame from markerStartY up to markerMinY.
     */
    public static int markerX;
    public static int markerY;
    public static int markerMinY;
    public static int hitZoneTop;
    public static int perfectZoneTop;
    public static int perfectZoneBottom;
    public static int hitZoneBottom;
    public static int markerStartY;
    public static int markerSpeed = 2;
    static int markerPadding;
    /**
     * Frames left to show label text labelTextId. drawActors decrements it every frame and shows
     * the label while it is 0 or more.
     */
    static int labelTimer;
    static int labelTextId;
    /**
     * Title and icon frame shown at the top right of the HUD, chosen by level at game loading step
     * 28.
     */
    public static String levelTitle;
    public static int levelIcon;
    /**
     * menuPage is the page of a paged entry, menuId indexes menuDefs, and menuItem is an absolute
     * index into menuItems.
     */
    public static int menuPage;
    public static int menuId;
    public static int menuItem;
    /**
     * Number of the current menu's items that are not hidden, used to center the list vertically.
     */
    public static int visibleItemCount;
    public static int selectedItemY;
    /**
     * Pause box selection: 0 save, 1 resume. saveMessageTimer counts the frames the saved note is
     * still shown.
     */
    public static int pauseSelection;
    public static int saveMessageTimer;
    /**
     * One row per menu: [0] title text or -1, [1] first item in menuItems, [2] and [3] right and
     * left soft key texts, [4] menu opened by the back key, [5] title y, [6] list y offset, [8]
     * item count or page count, [9] footer text or -1, [10] footer y.
     */
    public static int[][] menuDefs;
    /**
     * One row per item: [0] text id, [1] action bits (1 open menu, 2 sound toggle, 8 quit, 0x10
     * resume, 0x20 clear progress, 0x80 paged text, 0x100 main menu, 0x200 new game, 0x400 load
     * save), [2] target menu (-1 uses the back menu, 14 opens the promo screen), [3] 1 selectable
     * or 2 hidden.
     */
    public static int[][] menuItems;
    /**
     * Which fifth of a large sprite the game loader builds next; 0 means the sprite has not been
     * read yet.
     */
    public static int spriteLoadPart;
    /**
     * While true, a message stays on screen until dismissed and cutscene scripts do not advance.
     */
    public static boolean messageWaiting;
    /**
     * Focus actor saved when a cutscene starts and restored by restoreAfterCutscene.
     */
    static GameObject savedFocusActor;
    /**
     * Set while a cutscene is being fast-forwarded; showMessage then gives messages no display
     * time.
     */
    static boolean skipCutscene;
    /**
     * View rectangle in world 1/256-pixel units (left, top, right, bottom), used to find visible
     * triggers.
     */
    static int[] viewRect;
    /**
     * Paging state for long modal messages; messageReset true means paging starts over with the
     * next long message.
     */
    static int linesPerPage;
    static int messageFirstLine;
    static int messageLineCount;
    static boolean messageReset;
    static boolean messageHasMore;
    /**
     * Text id passed to gameOver after checkPlayerDead fires.
     */
    public static int deathMessageId;
    static Image menuBackground;
    /**
     * Scroll state of the marquee menu entry; newBadgeY is the y at which the badge is drawn.
     */
    public static int newBadgeY;
    public static int scrollTextOffset;
    public static int scrollTextWidth;
    /**
     * Actor slots indexed by the slot number stored in each actor record; entries can be null.
     */
    public static GameObject[] actors;
    /**
     * Per-frame lists filled by updateVisibleActors. The arrays hold 26, 32 and 16 entries and the
     * counts are never checked against those sizes, so a level must not have more visible at once.
     */
    static int visibleActorCount;
    static GameObject[] visibleActors;
    static int visibleTriggerCount;
    static GameObject[] visibleTriggers;
    static int visibleEnemyCount;
    static GameObject[] visibleEnemies;
    /**
     * Slot numbers with the always-active actors first (up to alwaysActiveLast) and the rest
     * sorted by x. sortedWindowStart..sortedWindowEnd is the part of the sorted tail near the
     * view.
     */
    static short[] actorOrder;
    static int alwaysActiveLast;
    static int sortedWindowStart;
    static int sortedWindowEnd;
    /**
     * Scroll x of the previous culling pass; it decides which way the window slides.
     */
    static int lastScrollX;
    /**
     * Draw sort buffers with one entry per possible visible actor (26).
     */
    public static int[] drawOrder;
    public static int[] drawKeys;
    public static short[] spriteActorSlots;
    public static int[] enemySlots;
    public static int[] pickupSlots;
    public static int[] sparePickupSlots;
    public static int[] triggerSlots;
    /**
     * Trigger groups made by runCommand 218 and 219. An entry is set to 1 when its member fires,
     * and the group is dropped once complete.
     */
    public static int[][] triggerGroups;
    /**
     * Per level, five resource indices: tile types, tileset, map, scripts and actors.
     */
    public static int[][] levelResources;
    /**
     * Graphics of the paint call in progress; only valid while phase 2 draws.
     */
    public static Graphics screen;
    /**
     * Bit 0 keeps the run loop alive, so clearing it quits; bit 1 marks the app as paused.
     */
    public static int runFlags;
    /**
     * Frame timing in milliseconds. gameTime advances only while the game is playing and is the
     * clock for message timers.
     */
    public static long prevTime;
    public static long lastTime;
    public static long frameTime;
    public static long gameTime;
    /**
     * Rises once per loop pass and drives blinking (tickCount % 10 > 5) and color cycling (% 6).
     */
    public static int tickCount;
    public static int paintCount;
    /**
     * Requests a full repaint from screens that otherwise redraw only changed parts.
     */
    public static boolean needRedraw;
    /**
     * Soft key labels as menuText ids, or -1 for none; drawSoftKeyIcons treats the same values as
     * icon frames.
     */
    public static int rightSoftKey;
    public static int leftSoftKey;
    public static int fontHeight;
    public static BitmapFont font;
    /**
     * Six colors cycled by tickCount % 6 for the selection bar.
     */
    public static final int[] highlightColors;
    /**
     * Screen ids: 2 splash, 3 menu, 6 game, 7 promo, 98 loading. nextScreen is applied at the end
     * of paintFrame, and nextScreenAfterLoad is what the loading screen loads.
     */
    public static int previousScreen;
    public static int currentScreen;
    public static int nextScreen;
    public static int nextScreenAfterLoad;
    /**
     * screenChangePending asks paintFrame to switch after drawing; screenEntering makes update
     * call phase 0 of the new screen first.
     */
    public static boolean screenChangePending;
    public static boolean screenEntering;
    public static int screenFrames;
    public static long screenTime;
    /**
     * Time the splash image was first drawn, or -1 until then.
     */
    public static long splashStartTime;
    /**
     * Set when the menu should open at the main menu rather than menu 0; it is also used to ask
     * updateMenu to start the menu music.
     */
    public static boolean goToMainMenu;
    public static boolean soundEnabled;
    public static int currentLevel;
    public static boolean hasSavedGame;
    /**
     * promoAvailable comes from PromoScreen at startup. showNewBadge blinks a badge on the promo
     * entry and is stored in the record.
     */
    public static boolean promoAvailable;
    public static boolean showNewBadge;
    /**
     * Tells game loading step 28 to restore the stored save instead of starting fresh.
     */
    public static boolean loadingSavedGame;
    /**
     * currentSound is the sound of musicPlayer or -1, pendingSound is started on resume, and
     * soundLoops is the loop count last set.
     */
    public static int currentSound;
    public static int pendingSound;
    public static int soundLoops;
    private static Player musicPlayer;
    /**
     * Content type per sound, filled by detectSoundTypes; a null entry means that sound is never
     * played.
     */
    private static String[] soundTypes;
    /**
     * The 530-byte resource index (53 entries of 10 bytes), with resourceStream the open pack
     * stream, currentPack its pack and resourceOffset the stream's read position.
     */
    public static byte[] resourceIndex;
    public static DataInputStream resourceStream;
    public static int currentPack;
    public static int resourceOffset;
    /**
     * cheatProgress[i] counts the keys of cheatCodes[i] matched so far; cheatToggles hold switches
     * flipped by cheats 3 and 4.
     */
    public static int[] cheatProgress;
    public static boolean[] cheatToggles;
    static final int[][] cheatCodes;
    /**
     * Armed by cheat 0 in the menu; the next digit key 1..7 then starts that level.
     */
    public static boolean levelSelectCheat;
    /**
     * Set when a cheat used this frame's key, so the menu ignores that key.
     */
    public static boolean inputConsumed;
    /**
     * keysPressed holds the bits pressed this frame, keysHeld the bits down, keysReleased the bits
     * released since the last frame, and keysPressedPending the press waiting for the next frame.
     */
    public static int keysPressed;
    public static int keysHeldPrev;
    public static int keysPressedPending;
    public static int keysHeld;
    public static int keysReleased;

    static {
        int[] markerOffsets = {2, -9};
        markerPadding = 2;
        labelTimer = -1;
        labelTextId = -1;
        levelTitle = "";
        levelIcon = 0;
        short[] cosTable = {4096, 4095, 4091, 4085, 4076, 4065, 4052, 4036, 4017, 3996, 3973, 3948, 3920, 3889, 3857, 3822,
                3784, 3745, 3703, 3659, 3612, 3564, 3513, 3461, 3406, 3349, 3290, 3229, 3166, 3102, 3035, 2967, 2896,
                2824, 2751, 2675, 2598, 2520, 2440, 2359, 2276, 2191, 2106, 2019, 1931, 1842, 1751, 1660, 1567, 1474,
                1380, 1285, 1189, 1092, 995, 897, 799, 700, 601, 501, 401, 301, 201, 101, 0, -101, -201, -301, -401,
                -501, -601, -700, -799, -897, -995, -1092, -1189, -1285, -1380, -1474, -1567, -1660, -1751, -1842,
                -1931, -2019, -2106, -2191, -2276, -2359, -2440, -2520, -2598, -2675, -2751, -2824, -2896, -2967, -3035,
                -3102, -3166, -3229, -3290, -3349, -3406, -3461, -3513, -3564, -3612, -3659, -3703, -3745, -3784, -3822,
                -3857, -3889, -3920, -3948, -3973, -3996, -4017, -4036, -4052, -4065, -4076, -4085, -4091, -4095, -4096,
                -4095, -4091, -4085, -4076, -4065, -4052, -4036, -4017, -3996, -3973, -3948, -3920, -3889, -3857, -3822,
                -3784, -3745, -3703, -3659, -3612, -3564, -3513, -3461, -3406, -3349, -3290, -3229, -3166, -3102, -3035,
                -2967, -2896, -2824, -2751, -2675, -2598, -2520, -2440, -2359, -2276, -2191, -2106, -2019, -1931, -1842,
                -1751, -1660, -1567, -1474, -1380, -1285, -1189, -1092, -995, -897, -799, -700, -601, -501, -401, -301,
                -201, -101, 0, 101, 201, 301, 401, 501, 601, 700, 799, 897, 995, 1092, 1189, 1285, 1380, 1474, 1567,
                1660, 1751, 1842, 1931, 2019, 2106, 2191, 2276, 2359, 2440, 2520, 2598, 2675, 2751, 2824, 2896, 2967,
                3035, 3102, 3166, 3229, 3290, 3349, 3406, 3461, 3513, 3564, 3612, 3659, 3703, 3745, 3784, 3822, 3857,
                3889, 3920, 3948, 3973, 3996, 4017, 4036, 4052, 4065, 4076, 4085, 4091, 4095};
        menuPage = 0;
        menuId = 0;
        menuItem = 0;
        visibleItemCount = 0;
        selectedItemY = 0;
        pauseSelection = 0;
        saveMessageTimer = 0;
        // Row 0 reads as title text 9, items 0 and 1, no right key, left key text 5, no back menu,
        // title at y 8 and two items. Row 2, the main menu, lists items 2..8 with no title.
        menuDefs = new int[][]{{9, 0, -1, 5, -1, 8, 0, 1, 2, -1, 0}, {-1, 2, -1, -1, -1, 0, 0, 1, 0, 6, 125},
                {-1, 2, -1, 5, -1, 8, 0, 1, 7, -1, 0}, {21, 9, 1, 5, 2, 8, -15, 1, 2, -1, 0},
                {28, 11, 1, -1, 2, 8, 0, 1, 4, -1, 0}, {57, 12, 1, -1, 2, 8, 0, 1, 13, -1, 0},
                {-1, 13, -1, 2, -1, 0, 0, 1, 0, 46, 80}, {23, 13, 1, 5, -1, 8, -10, 1, 5, -1, 0},
                {28, 11, 1, -1, 7, 8, 0, 1, 4, -1, 0}, {20, 18, 1, 5, 2, 8, 0, 1, 2, 10, 43},
                {26, 20, 1, 5, 7, 8, 0, 1, 2, 35, 43}, {12, 22, 1, 5, 2, 8, 0, 1, 2, 34, 43},
                {20, 24, 1, 5, 7, 8, 0, 1, 2, 36, 43}, {25, 26, 1, 5, 3, 8, 0, 1, 2, 34, 43},
                {14, -1, -1, -1, 2, 8, 0, 1, -1, -1, 0}, {-1, 15, -1, -1, -1, -1, -1, -1, 0, -1, 0}};
        // For example, item 2 {12, 512, -1, 1} shows text 12 and takes the 0x200 path. Item 4 {14,
        // 1, 14, 1} opens the promo screen and gets its text replaced by the promo variant at
        // startup.
        menuItems = new int[][]{{7, 1, 1, 1}, {8, 1, 1, 1}, {12, 512, -1, 1}, {13, 1024, -1, 1}, {14, 1, 14, 1}, {17, 1, 3, 1},
                {18, 1, 4, 1}, {19, 1, 5, 1}, {20, 1, 9, 1}, {22, 2, -1, 1}, {25, 1, 13, 1}, {71, 128, -1, 1},
                {58, 128, -1, 1}, {24, 16, -1, 1}, {22, 2, -1, 1}, {18, 1, 8, 1}, {26, 1, 10, 1}, {27, 1, 12, 1},
                {7, 8, -1, 1}, {8, 1, 2, 1}, {7, 256, -1, 1}, {8, 1, 7, 1}, {7, 1, 6, 1}, {8, 1, 2, 1}, {7, 8, -1, 1},
                {8, 1, 7, 1}, {7, 32, -1, 1}, {8, 1, 3, 1}};
        spriteLoadPart = 0;
        viewRect = new int[4];
        messageFirstLine = 0;
        messageLineCount = 0;
        messageReset = true;
        messageHasMore = false;
        drawOrder = null;
        drawKeys = null;
        spriteActorSlots = null;
        enemySlots = null;
        pickupSlots = null;
        sparePickupSlots = null;
        triggerSlots = null;
        triggerGroups = null;
        // Levels 0, 1, 3 and 6 share tile types 5 and tileset 6, and levels 2, 4 and 5 share 13
        // and 14; only the map, script and actor resources differ per level.
        levelResources = new int[][]{{5, 6, 7, 8, 9}, {5, 6, 10, 11, 12}, {13, 14, 15, 16, 17}, {5, 6, 18, 19, 20},
                {13, 14, 21, 22, 23}, {13, 14, 24, 25, 26}, {5, 6, 27, 28, 29}};
        highlightColors = new int[]{13478, 21670, 29862, 29862, 21670, 13478};
        splashStartTime = 0L;
        goToMainMenu = false;
        soundEnabled = true;
        showNewBadge = true;
        currentSound = -1;
        pendingSound = -1;
        soundLoops = 1;
        long[] levelTimes = {60000L, 45000L, 48000L, 0L, 46000L, 30000L};
        cheatProgress = new int[5];
        cheatToggles = new boolean[5];
        // Each code is six key bits starting with star (2048) and pound (1024); digit bits follow
        // 1 << digit, so code 0 is star, pound, 7, 3, 8, 3.
        cheatCodes = new int[][]{{2048, 1024, 128, 8, 256, 8}, {2048, 1024, 16, 16, 128, 64}, {2048, 1024, 64, 16, 4, 4},
                {2048, 1024, 128, 512, 32, 4}, {2048, 1024, 64, 16, 32, 16}};
        levelSelectCheat = false;
        inputConsumed = false;
    }

    private static void setClip(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
    }

    private static void fillRect(Graphics g, int x, int y, int width, int height) {
        g.fillRect(x, y, width, height);
    }

    /**
     * Maps the pack number of a resource index entry to the resource name opened as "/" plus that
     * name.
     */
    private static String getPackName(int pack) {
        switch (pack) {
            case 0:
                return "RES_SYSTEM";
            case 1:
                return "RES_IMAGES";
            case 2:
                return "RES_STRING";
            case 3:
                return "RES_LEVEL";
            case 4:
                return "RES_SPRITES";
            case 5:
                return "RES_SOUNDS";
            default:
                return "";
        }
    }

    /**
     * paintFrame calls this when leaving any screen except the loading screen, so arrays a target
     * allocated during loading survive into it. stateBytes, the string tables, the font and sound
     * data are kept.
     */
    private static void releaseScreenResources() {
        hudSprites = null;
        flags = null;
        values = null;
        timers = null;
        messages = null;
        images = null;
    }

    /**
     * Prepares a load of nextScreenAfterLoad. Menu and game both run 29 steps (0..28), and only
     * the game shows a random hint, picked from strings 49..52. Other targets keep the previous
     * loadSteps.
     */
    private static void initLoading() {
        loadDone = false;
        loadCounter = 0;
        showProgress = true;
        switch (nextScreenAfterLoad) {
            case 3:
                showHint = false;
                loadSteps = 29;
                return;
            case 6:
                showHint = true;
                hintStringId = 49 + (random.nextInt() & 0x7fffffff) % 4;
                loadSteps = 29;
                return;
            default:
                showHint = false;
                return;
        }
    }

    /**
     * Runs one loading step of the target screen, then counts it. The step may itself change
     * loadCounter (the game's sprite steps do). The midpoint redraw repaints the loading screen
     * once more; with 29 steps it happens when loadCounter becomes 15. After the last step the
     * pack stream is closed.
     */
    private static void updateLoading() {
        callScreen(nextScreenAfterLoad, 8);
        if (!loadDone) {
            loadCounter++;
            if (loadCounter == (loadSteps + 1) / 2) {
                needRedraw = true;
            }
        }
        if (loadCounter >= loadSteps) {
            loadDone = true;
            closeResourceStream();
        }
    }

    /**
     * Clears level-scoped values, the cutscene range, the focus and the visible lists before a
     * level is loaded.
     */
    private static void resetLevelState() {
        values[15] = 0;
        values[18] = 0;
        values[19] = 0;
        values[22] = 0;
        values[23] = 0;
        values[28] = 0;
        values[29] = 0;
        values[30] = 0;
        values[33] = 0;
        values[48] = 0;
        cutsceneScriptStart = 0;
        cutsceneScriptCount = 0;
        focusActor = null;
        gameMode = 0;
        gameSubMode = -1;
        visibleActorCount = 0;
        visibleTriggerCount = 0;
        visibleEnemyCount = 0;
    }

    /**
     * Reads actor records of little-endian 16-bit words. The fifth word n gives a record of n + 4
     * words, and one more word after each record is skipped by the loop update: n = 3 reads seven
     * words (14 bytes) and moves 16. The second word is the slot index. Afterwards it builds
     * actorOrder and resets the culling window.
     */
    private static void loadActors(byte[] data) {
        int pos = 0;
        GameObject.initSprites();
        int maxIndex = 0;
        for (; pos < data.length; pos += 2) {
            // count = n + 5, decremented on the next line to n + 4 words.
            int count = ((data[pos + 8 + 1] & 0xff) << 8 | data[pos + 8] & 0xff) + 5;
            count--;
            int[] params = new int[count];
            for (int k = 0; k < count; k++) {
                params[k] = (data[pos + 1] & 0xff) << 8 | data[pos] & 0xff;
                pos += 2;
            }
            // params[4] held n; the actor receives n - 1.
            params[4]--;
            int index = params[1];
            actors[index] = new GameObject(params, index);
            if (index > maxIndex) {
                maxIndex = index;
            }
        }
        // values[0] becomes the highest slot plus one, so loops over 0..values[0] - 1 cover every
        // loaded actor and skip the null gaps.
        values[0] = maxIndex + 1;
        drawOrder = null;
        drawKeys = null;
        drawOrder = new int[26];
        drawKeys = new int[26];
        for (int k = 0; k < drawOrder.length; k++) {
            drawOrder[k] = k;
            drawKeys[k] = k;
        }
        int[] sortedIds = new int[values[0]];
        int[] alwaysIds = new int[values[0]];
        int sortedCount = 0;
        int alwaysCount = 0;
        for (int k = 0; k < values[0]; k++) {
            GameObject actor;
            if ((actor = actors[k]) != null) {
                if (isAlwaysActive(actor)) {
                    alwaysIds[alwaysCount++] = k;
                } else {
                    sortedIds[sortedCount++] = k;
                }
            }
        }
        if (sortedCount > 0) {
            sortActorsByX(0, sortedCount - 1, sortedIds);
        }
        // always-active actors first, then the rest sorted by x
        actorOrder = new short[sortedCount + alwaysCount];
        for (int k = 0; k < sortedCount + alwaysCount; k++) {
            if (k < alwaysCount) {
                actorOrder[k] = (short) alwaysIds[k];
            } else {
                actorOrder[k] = (short) sortedIds[k - alwaysCount];
            }
        }
        // alwaysActiveLast is -1 when no actor is always active. Both window ends start at the
        // first sorted entry, or at alwaysActiveLast when nothing is sorted.
        alwaysActiveLast = alwaysCount - 1;
        sortedWindowStart = sortedWindowEnd = sortedCount > 0 ? alwaysCount : alwaysActiveLast;
        // -9999 is below any scroll value, so the first culling pass slides the window forward.
        lastScrollX = -9999;
    }

    /**
     * Actors of kind 0 or 1, and kind 10 actors of type 37, are considered every frame whatever
     * their x.
     */
    private static boolean isAlwaysActive(GameObject actor) {
        if (actor.spriteIndex != 0 && actor.spriteIndex != 1 && (actor.spriteIndex != 10 || actor.type != 37)) {
            return false;
        }
        return true;
    }

    /**
     * In-place quicksort (Hoare partition, middle pivot) of actor slot numbers by actor x; equal x
     * values end in no fixed order. Every id in ids[low..high] must refer to a non-null actor.
     */
    private static void sortActorsByX(int low, int high, int[] ids) {
        int left = low;
        int right = high;
        int pivot = actors[ids[(left + right) / 2]].posX;
        while (true) {
            if (left < high && actors[ids[left]].posX < pivot) {
                left++;
                continue;
            }
            for (; right > low && pivot < actors[ids[right]].posX; right--) {}
            if (left <= right) {
                int swap = ids[left];
                ids[left] = ids[right];
                ids[right] = swap;
                left++;
                right--;
            }
            if (left > right) {
                if (low < right) {
                    sortActorsByX(low, right, ids);
                }
                if (left < high) {
                    sortActorsByX(left, high, ids);
                }
                return;
            }
        }
    }

    /**
     * Reads a sprite resource and builds images for each palette whose bit is set in palettes (1
     * means palette 0 only). It then frees the raw data, so the returned sprite cannot build more
     * images.
     */
    private static BitmapFont loadSprite(int resource, int palettes, boolean closeStream) {
        BitmapFont sprite = new BitmapFont(readResource(resource, closeStream), 0);
        for (int palette = 0; palette < sprite.paletteCount; palette++) {
            if ((palettes >> palette & 1) != 0) {
                sprite.cacheFrames(palette, 0, -1, -1);
            }
        }
        sprite.releasePacked();
        return sprite;
    }

    /**
     * Builds images for frames firstFrame..lastFrame of the selected palettes. A lastFrame at or
     * past the final frame becomes -1, meaning up to the end, and only then is the raw data freed,
     * so partial calls can follow each other. For 20 frames, a lastFrame of 20 becomes -1 and
     * frees.
     */
    private static void buildSpriteImages(BitmapFont sprite, int palettes, int firstFrame, int lastFrame) {
        if (lastFrame >= sprite.frameCount - 1) {
            lastFrame = -1;
        }
        for (int palette = 0; palette < sprite.paletteCount; palette++) {
            if ((palettes >> palette & 1) != 0) {
                sprite.cacheFrames(palette, firstFrame, lastFrame, -1);
            }
        }
        if (lastFrame == -1) {
            sprite.releasePacked();
        }
    }

    /**
     * Used by menu loading steps 10 and up. Sprite 0 first runs GameObject.initStatics, and each
     * sprite comes from resource 30 + index unless it is already loaded or sprites are disabled.
     */
    private static void loadActorSprite(int index) {
        if (index == 0) {
            GameObject.initSprites();
        }
        if (GameObject.isDebugMode() && GameObject.sprites[index] == null) {
            GameObject.sprites[index] = loadSprite(30 + index, 1, false);
        }
    }

    /**
     * On a full redraw it clears the screen and draws the hint. It then either blinks text 6, when
     * a hinted load is done or waitForKey is set, or draws a 64-pixel progress bar of width 64 *
     * loadCounter / (loadSteps - 1), capped at 64; step 14 of 29 gives 64 * 14 / 28 = 32 pixels.
     */
    private static void drawLoading(Graphics g, boolean waitForKey) {
        g.setClip(0, 0, 128, 160);
        if (needRedraw) {
            g.setColor(0);
            g.fillRect(0, 0, 128, 160);
            if (showHint) {
                font.drawWrapped(g, getString(menuText, hintStringId), 64, 68, 126, -1, -1, -1, 3, 0, true);
            }
        }
        g.setColor(16777215);
        if (loadDone && showHint || waitForKey) {
            g.setColor(0);
            fillRect(g, 0, 141, 128, 20);
            if (tickCount % 10 > 5) {
                font.drawText(g, getString(menuText, 6), 64, 150, 3);
            }
        } else if (showProgress) {
            // Text 29 is drawn only on full redraws, and not when coming from the splash screen.
            if (needRedraw && previousScreen != 2) {
                font.drawText(g, getString(menuText, 29), 64, 144, 1);
            }
            g.setColor(16747600);
            int barWidth;
            if ((barWidth = 64 * loadCounter / (loadSteps - 1)) > 64) {
                barWidth = 64;
            }
            fillRect(g, 32, 152, barWidth, 2);
            g.setColor(6316128);
            g.drawRect(32, 152, 64, 2);
        }
        needRedraw = false;
    }

    /**
     * Repaints only the HUD parts flagged in hudDirty, inside the top (0..17) and bottom
     * (142..159) bars, and clears each flag after drawing it; the clip is reset to the full screen
     * at the end.
     */
    private static void drawHud(Graphics g) {
        // During a cutscene the 2-pixel line above the bottom bar is not painted.
        if (gameMode != 3) {
            g.setClip(0, 142, 128, 2);
            g.setColor(8535);
            g.fillRect(0, 142, 128, 2);
        }
        g.setClip(0, 0, 128, 18);
        g.setColor(8535);
        if ((hudDirty & 0xf) == 15) {
            g.fillRect(0, 0, 128, 18);
        }
        if ((hudDirty & 1) != 0) {
            g.fillRect(108, 0, 20, 18);
            hudSprites[3].drawCellSprites(g, levelIcon, 108, 1, 0, 0, 0);
            hudDirty &= ~1;
        }
        if ((hudDirty & 2) != 0) {
            // A meter of 1 would draw 70 * 1 / 100 = 0 pixels; raising the stored value to 2 gives
            // 1 visible pixel. This changes values[9] itself.
            if (values[9] == 1) {
                values[9] = 2;
            }
            g.fillRect(26, 0, 78, 9);
            g.setColor(13425);
            g.fillRoundRect(26, 2, 78, 6, 4, 4);
            if (values[9] > 0) {
                g.setColor(65344);
                // Bar width is 70 * values[9] / 100 pixels, e.g. 50 gives 35.
                g.fillRect(30, 4, 70 * values[9] / 100, 2);
            }
            font.drawText(g, levelTitle, 108, 11, 8);
            hudDirty &= ~2;
        }
        if ((hudDirty & 4) != 0) {
            g.setColor(13425);
            g.fillRoundRect(2, 2, 20, 14, 4, 4);
            if (GameObject.keyCount > 0) {
                GameObject.sprites[13].drawCellSprites(g, 0, 6, 6, 0, 0, 0);
            }
            hudDirty &= ~4;
        }
        g.setClip(0, 142, 128, 18);
        g.setColor(8535);
        if ((hudDirty & 0xf0) == 240) {
            g.fillRect(0, 142, 128, 18);
        }
        if ((hudDirty & 0x10) != 0) {
            g.setColor(13425);
            g.fillRoundRect(2, 144, 20, 9, 4, 4);
            hudSprites[1].drawCellSprites(g, 0 + GameObject.stance, 5, 145, 0, 0, 0);
            hudDirty &= ~0x10;
        }
        if ((hudDirty & 0x20) != 0) {
            g.setColor(13425);
            g.fillRoundRect(24, 144, 76, 14, 4, 4);
            // Form 0 shows ten clip slots 6 pixels apart from x 24, filled ones first, and the
            // ammo count at x 100. Form 1 instead shows an energy bar of 70 * energy / 30 pixels,
            // e.g. 15 energy gives 35.
            if (GameObject.stance == 0) {
                for (int k = 0; k < GameObject.clipAmmo; k++) {
                    hudSprites[2].drawCellSprites(g, 1, 24 + k * 6, 144, 0, 0, 0);
                }
                for (int k = 0; k < 10 - GameObject.clipAmmo; k++) {
                    hudSprites[2].drawCellSprites(g, 0, 24 + (GameObject.clipAmmo + k) * 6, 144, 0, 0, 0);
                }
                font.drawText(g, new StringBuffer().append("X").append(GameObject.ammo).toString(), 100, 152, 8);
            } else if (GameObject.stance == 1 && GameObject.focus > 0) {
                g.setColor(8295423);
                g.fillRect(28, 150, 70 * GameObject.focus / 30, 2);
            }
            hudDirty &= ~0x20;
        }
        if ((hudDirty & 0x40) != 0) {
            g.setColor(13425);
            g.fillRoundRect(102, 144, 25, 14, 4, 4);
            GameObject.sprites[11].drawCellSprites(g, 0, 103, 144, 0, 0, 0);
            font.drawText(g, new StringBuffer().append("X").append(GameObject.healCharges).toString(), 127, 152, 8);
            hudDirty &= ~0x40;
        }
        g.setClip(0, 0, 128, 160);
    }

    /**
     * Draws soft key texts only on full redraws, or every frame in menu 2, which repaints each
     * frame. A left key of 30 is drawn as icon frame 2 instead of text, except while the text page
     * shows text 56 or 45.
     */
    private static void drawSoftKeys(Graphics g) {
        if (needRedraw || menuId == 2) {
            if (rightSoftKey >= 0) {
                font.drawText(g, getString(menuText, rightSoftKey), 127, 154, 8);
            }
            if (leftSoftKey == 30 && values[69] != 56 && values[69] != 45) {
                hudSprites[2].drawCellSprites(g, 2, 10, 159, 0, 0, 0);
                return;
            }
            if (leftSoftKey >= 0) {
                font.drawText(g, getString(menuText, leftSoftKey), 1, 154, 4);
            }
        }
    }

    /**
     * Here the soft key values are frame numbers in hudSprites[2], drawn at the bottom corners.
     */
    private static void drawSoftKeyIcons(Graphics g) {
        if (rightSoftKey >= 0) {
            hudSprites[2].drawCellSprites(g, rightSoftKey, 118, 159, 0, 0, 0);
        }
        if (leftSoftKey >= 0) {
            hudSprites[2].drawCellSprites(g, leftSoftKey, 10, 159, 0, 0, 0);
        }
    }

    /**
     * Reads the actor's offset from the view point (64, 70) using the target camera, steps it up
     * to 9 pixels towards focusTargetX/Y, and rebuilds the target camera from it. With focus
     * target 0 and the actor 30 pixels right of center, the offset -30 becomes -21, so the actor
     * ends 21 pixels right. blockedDirection 2, 3, 0 and 1 stop the offset growing in x, shrinking
     * in x, growing in y and shrinking in y.
     */
    private static void updateFocusCamera() {
        if (focusActor == null) {
            return;
        }
        if (!cameraFollow) {
            return;
        }
        focusScreenX = 64 - (targetCameraX + focusActor.posX >> 8);
        focusScreenY = 62 - (targetCameraY + focusActor.posY >> 8) + 8;
        if (focusScreenX < focusTargetX) {
            if (GameObject.blockedDirection != 2) {
                focusScreenX += 9;
                if (focusScreenX > focusTargetX) {
                    focusScreenX = focusTargetX;
                }
            }
        } else if (focusScreenX > focusTargetX && GameObject.blockedDirection != 3) {
            focusScreenX -= 9;
            if (focusScreenX < focusTargetX) {
                focusScreenX = focusTargetX;
            }
        }
        if (focusScreenY < focusTargetY) {
            if (GameObject.blockedDirection != 0) {
                focusScreenY += 9;
                if (focusScreenY > focusTargetY) {
                    focusScreenY = focusTargetY;
                }
            }
        } else if (focusScreenY > focusTargetY && GameObject.blockedDirection != 1) {
            focusScreenY -= 9;
            if (focusScreenY < focusTargetY) {
                focusScreenY = focusTargetY;
            }
        }
        targetCameraX = -focusActor.posX + (64 - focusScreenX << 8);
        targetCameraY = -focusActor.posY + (62 - focusScreenY + 8 << 8);
    }

    /**
     * Outside cutscene modes 3 and 4, updates the focus offset, eases the camera while flags[19]
     * is set, and clamps it to the map. A 40-tile-wide map is 320 pixels, so minX = -((320 - 128)
     * << 8) = -49152.
     */
    private static void updateCamera() {
        if (gameMode != 3 && gameMode != 4) {
            updateFocusCamera();
            int minX = -(mapWidth * 8 - 128 << 8);
            int minY = -(mapHeight * 8 - 124 << 8);
            if (flags[19]) {
                followTarget();
            }
            if (cameraX > 0) {
                cameraX = 0;
            }
            if (cameraX < minX) {
                cameraX = minX;
            }
            if (cameraY > 0) {
                cameraY = 0;
            }
            if (cameraY < minY) {
                cameraY = minY;
            }
            return;
        }
    }

    /**
     * Sets each speed to half the remaining gap (arithmetic shift), so the camera covers about
     * half the distance per frame up to the 16-pixel cap in applyCameraSpeed; a gap of 2560 (10
     * pixels) moves 1280.
     */
    private static void followTarget() {
        if (targetCameraX != cameraX) {
            cameraSpeedX = targetCameraX - cameraX >> 1;
        }
        if (targetCameraY != cameraY) {
            cameraSpeedY = targetCameraY - cameraY >> 1;
        }
        applyCameraSpeed();
    }

    /**
     * Clamps both speeds to plus or minus 4096 before adding them, so the camera never moves more
     * than 16 pixels per axis in a frame.
     */
    private static void applyCameraSpeed() {
        if (cameraSpeedX < -4096) {
            cameraSpeedX = -4096;
        } else if (cameraSpeedX > 4096) {
            cameraSpeedX = 4096;
        }
        if (cameraSpeedY < -4096) {
            cameraSpeedY = -4096;
        } else if (cameraSpeedY > 4096) {
            cameraSpeedY = 4096;
        }
        if (cameraSpeedX != 0) {
            cameraX += cameraSpeedX;
        }
        if (cameraSpeedY != 0) {
            cameraY += cameraSpeedY;
        }
    }

    /**
     * Puts the actor at view point (64, 70) (16384 = 64 << 8, 17920 = 70 << 8), clamps to the map
     * and sets the target to the same place, so no easing follows. A null actor leaves the camera
     * unchanged.
     */
    private static void centerCameraOn(GameObject actor) {
        if (actor != null) {
            if (actor == GameObject.player) {}
            cameraX = -actor.posX + 16384;
            cameraY = -actor.posY + 17920;
            int minX = -(mapWidth * 8 - 128 << 8);
            int minY = -(mapHeight * 8 - 124 << 8);
            if (cameraX > 0) {
                cameraX = 0;
            }
            if (cameraX < minX) {
                cameraX = minX;
            }
            if (cameraY > 0) {
                cameraY = 0;
            }
            if (cameraY < minY) {
                cameraY = minY;
            }
            targetCameraX = cameraX;
            targetCameraY = cameraY;
        }
    }

    /**
     * Reads a map: a big-endian width and height, then two bytes per cell, the tile id and a byte
     * whose low two bits are its flip. It marks in tileset.frameFlags each flip variant a tile
     * uses, so the tileset must already exist (game step 2) and its images are built after this
     * (step 3).
     */
    private static void loadMap(byte[] data) {
        int pos = 0;
        pos++;
        int widthHigh = data[0] << 8;
        pos++;
        mapWidth = widthHigh | data[1] & 0xff;
        pos++;
        int heightHigh = data[2] << 8;
        pos++;
        mapHeight = heightHigh | data[3] & 0xff;
        int tileCount;
        mapTiles = new byte[tileCount = mapWidth * mapHeight];
        // One byte per four cells, rounded up: 100 cells need 25 bytes, 101 need 26.
        mapFlips = new byte[(tileCount >> 2) + (tileCount % 4 == 0 ? 0 : 1)];
        for (int k = 0; k < tileCount; k++) {
            int shift = k % 4 << 1;
            int flipIndex = k >> 2;
            mapTiles[k] = data[pos];
            // OR-ing in the flip bits relies on the array being freshly zeroed.
            mapFlips[flipIndex] |= (data[pos + 1] & 3) << shift;
            int flip = mapFlips[flipIndex] >> shift & 3;
            if ((mapTiles[k] & 0xff) != 255) {
                tileset.frameFlags[mapTiles[k] & 0xff] |= 1 << BitmapFont.mapAlignment(flip);
            }
            pos += 2;
        }
        // The buffer is created once and kept across levels until the game screen is left.
        if (tileBuffer == null) {
            tileBuffer = Image.createImage(136, 136);
            tileBufferGraphics = tileBuffer.getGraphics();
        }
    }

    /**
     * Unpacks two 4-bit tile types per byte, high nibble first, so tile id t uses the nibble at
     * index t.
     */
    private static void loadTileTypes(byte[] data) {
        tileTypes = new byte[data.length << 1];
        int pos = 0;
        for (int k = 0; k < data.length; k++) {
            tileTypes[pos++] = (byte) (data[k] >> 4 & 0xf);
            tileTypes[pos++] = (byte) (data[k] & 0xf);
        }
    }

    /**
     * Drops the map and tileset and marks the tile buffer as empty.
     */
    private static void releaseMap() {
        mapTiles = null;
        mapFlips = null;
        tileset = null;
        tileTypes = null;
        mapWidth = 0;
        mapHeight = 0;
        invalidateTiles();
    }

    /**
     * Door arrival point in pixels, and facing, that warpToMap keeps until the other level has
     * loaded; warpX is -1 when there is none.
     */
    static int warpX = -1;
    static int warpY;
    static int warpFacing;

    /**
     * Door within the map: puts the player at pixel (x, y) facing the given way (values[21]),
     * re-centres the camera, and keeps doors shut for 12 frames so the player does not bounce
     * straight back.
     */
    static void warpTo(int x, int y, int facing) {
        GameObject.player.posX = x << 8;
        GameObject.player.posY = y << 8;
        values[21] = facing;
        GameObject.player.requestAction(0);
        centerCameraOn(GameObject.player);
        timers[1] = tickCount + 12;
    }

    /**
     * Door to another level: loads that level, and warpTo then places the player at its
     * arrival point.
     */
    static void warpToMap(int level, int x, int y, int facing) {
        currentLevel = level;
        warpX = x;
        warpY = y;
        warpFacing = facing;
        changeScreen(98, 6);
    }

    private static void invalidateTiles() {
        drawnLeft = 0;
        drawnRight = 0;
        drawnTop = 0;
        drawnBottom = 0;
    }

    /**
     * Returns the type of the tile at (x, y), given either in tiles or in 1/256-pixel world units.
     * It returns -1 outside the map, or for a tile id beyond tileTypes, such as an empty cell when
     * the table is shorter than 256.
     */
    public static final byte getTileType(int x, int y, boolean inTiles) {
        int column;
        int row;
        if (inTiles) {
            column = x;
            row = y;
        } else {
            // World units to pixels (>> 8), then to 8-pixel tiles.
            column = (x >> 8) / 8;
            row = (y >> 8) / 8;
        }
        if (column >= 0 && column < mapWidth) {
            if (row >= 0 && row < mapHeight) {
                int tile;
                if ((tile = mapTiles[column + row * mapWidth] & 0xff) >= 0 && tile < tileTypes.length) {
                    return tileTypes[tile];
                }
                return -1;
            }
            return -1;
        }
        return -1;
    }

    /**
     * Updates the camera, paints newly exposed tiles into the wrapping buffer, then draws the
     * buffer into the play area (y 18..141) so world x maps to buffer x mod 136. With viewX 150,
     * bufferX = -14, so buffer pixel 14 (world 150) lands at screen x 0, and a second copy at x
     * 122 fills the last columns with world 272..277.
     */
    private static void drawMap(Graphics g) {
        updateCamera();
        viewX = -(cameraX >> 8);
        viewY = -(cameraY >> 8);
        updateTileBuffer(tileBufferGraphics);
        int bufferX = -viewX % 136 + 0;
        int bufferY = -viewY % 136 + 18;
        setClip(g, 0, 18, 128, 124);
        // the tile buffer wraps around, so draw up to four copies
        g.drawImage(tileBuffer, bufferX, bufferY, 0);
        // A negative x leaves a gap at the right, and a y above 18 leaves a gap at the bottom;
        // extra copies fill them, and copies outside the clip draw nothing.
        if (bufferX < 0) {
            g.drawImage(tileBuffer, bufferX + 136, bufferY, 0);
            if (bufferY < 18) {
                g.drawImage(tileBuffer, bufferX, bufferY + 136, 0);
                g.drawImage(tileBuffer, bufferX + 136, bufferY + 136, 0);
            } else {
                g.drawImage(tileBuffer, bufferX, bufferY - 136, 0);
                g.drawImage(tileBuffer, bufferX + 136, bufferY - 136, 0);
            }
        } else if (bufferY < 18) {
            g.drawImage(tileBuffer, bufferX, bufferY + 136, 0);
        } else {
            g.drawImage(tileBuffer, bufferX, bufferY - 136, 0);
        }
        setClip(g, 0, 0, 128, 160);
    }

    /**
     * Paints into the buffer only the tile strips between the previously drawn window and the new
     * one. The window always spans 17 columns (viewX 100 gives columns 12..28) and 16 or 17 rows,
     * which fits the 17-tile buffer, so wrapped tiles never overwrite visible ones. Cells outside
     * the map are skipped.
     */
    private static void updateTileBuffer(Graphics g) {
        int left = viewX;
        int top = viewY;
        int firstColumn = left / 8;
        int firstRow = top / 8;
        int lastColumn = (left + 128) / 8 + 1;
        int lastRow = (top + 124) / 8 + 1;
        if (firstColumn < drawnLeft) {
            for (int column = firstColumn; column < drawnLeft; column++) {
                for (int row = firstRow; row < lastRow; row++) {
                    if (column >= 0 && column < mapWidth && row >= 0 && row < mapHeight) {
                        drawTile(g, column, row);
                    }
                }
            }
        }
        if (lastColumn > drawnRight) {
            for (int column = drawnRight; column < lastColumn; column++) {
                for (int row = firstRow; row < lastRow; row++) {
                    if (column >= 0 && column < mapWidth && row >= 0 && row < mapHeight) {
                        drawTile(g, column, row);
                    }
                }
            }
        }
        if (firstRow < drawnTop) {
            for (int row = firstRow; row < drawnTop; row++) {
                for (int column = firstColumn; column < lastColumn; column++) {
                    if (column >= 0 && column < mapWidth && row >= 0 && row < mapHeight) {
                        drawTile(g, column, row);
                    }
                }
            }
        }
        if (lastRow > drawnBottom) {
            for (int row = drawnBottom; row < lastRow; row++) {
                for (int column = firstColumn; column < lastColumn; column++) {
                    if (column >= 0 && column < mapWidth && row >= 0 && row < mapHeight) {
                        drawTile(g, column, row);
                    }
                }
            }
        }
        drawnLeft = firstColumn;
        drawnRight = lastColumn;
        drawnTop = firstRow;
        drawnBottom = lastRow;
    }

    /**
     * Paints one cell at its wrapped buffer position; empty cells are skipped.
     */
    private static final void drawTile(Graphics g, int column, int row) {
        int index;
        int shift = (index = column + row * mapWidth) % 4 << 1;
        if ((mapTiles[index] & 0xff) != 255) {
            int x = column * 8 % 136;
            int y = row * 8 % 136;
            tileset.drawFrame(g, mapTiles[index] & 0xff, x, y, mapFlips[index >> 2] >> shift & 3);
        }
    }

    /**
     * Parses the script data once, storing each script's start offset and allocating the
     * per-script arrays; scriptData keeps the whole buffer. The header has a count byte, then a
     * little-endian id and a size byte per group. Each script has a type, flags, an actor id when
     * type is 2, a key count, then keys made of a 2-byte frame, a command count and commands.
     * Offsets are shorts, so the data must stay under 32768 bytes.
     */
    private static void loadScripts(byte[] data) {
        scriptCount = 0;
        short pos = 1;
        scriptGroupCount = data[0];
        scriptGroupIds = new short[scriptGroupCount];
        scriptGroupSizes = new byte[scriptGroupCount];
        for (int group = 0; group < scriptGroupCount; group++) {
            scriptGroupIds[group] = (short) ((data[pos + 1] & 0xff) << 8 | data[pos] & 0xff);
            short sizePos = (short) (pos + 2);
            pos = (short) (sizePos + 1);
            scriptGroupSizes[group] = data[sizePos];
            scriptCount += scriptGroupSizes[group];
        }
        scriptOffsets = new short[scriptCount + 1];
        scriptActive = new boolean[scriptCount];
        scriptFrame = new int[scriptCount];
        scriptType = new byte[scriptCount];
        scriptFlags = new byte[scriptCount];
        scriptLastKey = new int[scriptCount];
        scriptCursor = new int[scriptCount];
        scriptEnd = new int[scriptCount];
        scriptStepX = new int[scriptCount];
        scriptStepY = new int[scriptCount];
        scriptActor = new GameObject[scriptCount];
        scriptTarget = new GameObject[scriptCount];
        scriptData = data;
        int script = 0;
        for (int group = 0; group < scriptGroupCount; group++) {
            for (int k = 0; k < scriptGroupSizes[group]; k++) {
                scriptOffsets[script] = pos;
                byte type = data[pos];
                scriptType[script] = type;
                scriptFlags[script] = data[pos + 1];
                short countPos = (short) (pos + 2);
                if (type == 2) {
                    countPos += 2;
                }
                short keyCount = (short) ((data[countPos + 1] & 0xff) << 8 | data[countPos] & 0xff);
                pos = (short) (countPos + 2);
                for (int key = 0; key < keyCount; key++) {
                    short commandCountPos = (short) (pos + 2);
                    pos = (short) (commandCountPos + 1);
                    byte commandCount = data[commandCountPos];
                    for (int command = 0; command < commandCount; command++) {
                        short commandPos = pos;
                        pos++;
                        // skip the command's arguments
                        switch (data[commandPos]) {
                            case 11:
                                pos += 4;
                                break;
                            case 13:
                                pos += 5;
                                break;
                            case 21:
                                pos += 4;
                                break;
                            case 22:
                                pos++;
                                break;
                            case 31:
                                pos += 4;
                                break;
                            case 34:
                                pos += 4;
                                break;
                            case 35:
                                pos += 6;
                                break;
                            case 36:
                                pos += 8;
                                break;
                            case 37:
                                pos += 2;
                                break;
                            case 38:
                                pos += 4;
                                break;
                            case 39:
                                pos += 6;
                                break;
                            case 100:
                                pos += 4;
                                break;
                            case 111:
                                pos += 2;
                                break;
                            default:
                                break;
                        }
                    }
                }
                script++;
            }
        }
        // The extra entry marks the end of the last script.
        scriptOffsets[scriptCount] = pos;
    }

    private static void startScript(int script, boolean loop) {
        initScript(script, loop, false);
    }

    /**
     * Stopping first releases any actor bound before. The frame starts at -1 so the first
     * updateScript call reaches frame 0. A type 2 script binds every actor whose id matches (the
     * last match wins) and sends event 22 to types 2 and 24. The cursor ends at the first key's
     * frame, and loop and secondary are kept as flag bits 2 and 4.
     */
    private static void initScript(int script, boolean loop, boolean secondary) {
        stopScript(script);
        scriptActive[script] = true;
        scriptFrame[script] = -1;
        scriptLastKey[script] = -1;
        scriptEnd[script] = scriptOffsets[script + 1];
        scriptStepX[script] = 0;
        scriptStepY[script] = 0;
        // Skips the type and flags bytes.
        int pos = scriptOffsets[script] + 2;
        switch (scriptType[script]) {
            case 2:
                {
                    short actorId = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                    pos += 2;
                    for (int k = 0; k < values[0]; k++) {
                        if (actors[k] != null && actors[k].uid == actorId) {
                            scriptActor[script] = actors[k];
                            if (actors[k].type == 2 || actors[k].type == 24) {
                                actors[k].onEvent(22, -1);
                            }
                        }
                    }
                    break;
                }
            default:
                break;
        }
        // Skips the key count.
        pos += 2;
        scriptCursor[script] = pos;
        if (loop) {
            scriptFlags[script] |= 2;
        } else {
            scriptFlags[script] &= ~2;
        }
        if (secondary) {
            scriptFlags[script] |= 4;
            return;
        }
        scriptFlags[script] &= ~4;
    }

    /**
     * Marks the script idle and unbinds its actor, sending event 23 first unless the actor is type
     * 24.
     */
    private static void stopScript(int script) {
        scriptActive[script] = false;
        GameObject actor;
        if ((actor = scriptActor[script]) != null && actor.type != 24) {
            actor.onEvent(23, -1);
        }
        scriptActor[script] = null;
        scriptTarget[script] = null;
    }

    /**
     * A running cutscene is ended first, so the player gets event 23 and the mode moves to 4.
     */
    private static void stopAllScripts() {
        if (gameMode == 3) {
            endCutscene();
        }
        for (int script = 0; script < scriptCount; script++) {
            stopScript(script);
        }
    }

    /**
     * Starts the group with this id as a cutscene; returns false when no group has that id.
     */
    static boolean startCutscene(int id) {
        for (int group = 0; group < scriptGroupCount; group++) {
            if (scriptGroupIds[group] == id) {
                beginCutscene(group);
                return true;
            }
        }
        return false;
    }

    /**
     * Switches to mode 3, saves the focus actor (defaulting to the player) and clears it so the
     * focus camera idles, then starts every script of the group. The group's first script is the
     * sum of the earlier sizes: with sizes 2, 3, 1, group 2 starts at script 5 and has 1 script.
     */
    private static void beginCutscene(int group) {
        setGameMode(3);
        setGameSubMode(-1);
        cutsceneActive = true;
        skipCutscene = false;
        // flags[20] stays set while the cutscene runs and is cleared by restoreAfterCutscene.
        flags[20] = true;
        int cutsceneKey = (currentLevel << 8) + group + 1;
        if (!cutsceneActive) {
            int slot;
            for (slot = 0; slot < 128 && playedCutscenes[slot] != 0; slot++) {}
            if (slot < 128) {
                playedCutscenes[slot] = (short) cutsceneKey;
            }
        }
        if (focusActor == null) {
            focusActor = GameObject.player;
        }
        savedFocusActor = focusActor;
        focusActor = null;
        GameObject.stuckTicks = 0;
        GameObject.idleTicks = 0;
        int first = 0;
        for (int k = 0; k < group; k++) {
            first += scriptGroupSizes[k];
        }
        cutsceneScriptStart = first;
        cutsceneScriptCount = scriptGroupSizes[group];
        for (int k = 0; k < cutsceneScriptCount; k++) {
            startScript(cutsceneScriptStart + k, false);
        }
    }

    /**
     * Starts a group as background scripts that restart on finishing when loop is set.
     */
    static void startScriptGroup(int id, boolean loop) {
        findAndStartScriptGroup(id, loop, false);
    }

    private static void findAndStartScriptGroup(int id, boolean loop, boolean secondary) {
        for (int group = 0; group < scriptGroupCount; group++) {
            if (scriptGroupIds[group] == id) {
                startGroupScripts(group, loop, secondary);
                return;
            }
        }
    }

    private static void startGroupScripts(int group, boolean loop, boolean secondary) {
        int first = 0;
        for (int k = 0; k < group; k++) {
            first += scriptGroupSizes[k];
        }
        for (int k = 0; k < scriptGroupSizes[group]; k++) {
            initScript(first + k, loop, secondary);
        }
    }

    /**
     * Stops the cutscene's scripts and enters mode 4, which the next game update handles through
     * restoreAfterCutscene.
     */
    private static void endCutscene() {
        messageWaiting = false;
        GameObject.player.onEvent(23, -1);
        for (int k = 0; k < cutsceneScriptCount; k++) {
            stopScript(cutsceneScriptStart + k);
        }
        setGameMode(4);
    }

    /**
     * Advances a script by one frame and returns true once its last key has run. On the frame
     * equal to the next key's frame it executes that key's commands and moves the cursor. Between
     * keys, when flag 1 is set, it adds the per-frame steps to the camera (type 1) or the bound
     * actor (type 2). Values are little-endian signed 16-bit.
     */
    private static boolean updateScript(int script) {
        if (scriptCursor[script] == -1) {
            return true;
        }
        scriptFrame[script]++;
        short keyFrame = (short) ((scriptData[scriptCursor[script] + 1] & 0xff) << 8 | scriptData[scriptCursor[script]] & 0xff);
        if (scriptFrame[script] == keyFrame) {
            int pos = scriptCursor[script] + 2;
            int commandCount = scriptData[pos++] & 0xff;
            for (int k = 0; k < commandCount; k++) {
                switch (scriptData[pos++] & 0xff) {
                    case 11:
                        {
                            int targetX = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                            pos += 2;
                            int targetY = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                            pos += 2;
                            // The camera jump happens only in modes 1, 3 and 5, but the arguments
                            // are consumed in every mode.
                            if (gameMode != 3 && 5 != gameMode && 1 != gameMode) {
                                break;
                            }
                            // The pairs -1,-1 and -2,-2 mean centering on actor slot 16 or 17: the
                            // scroll is chosen so the actor appears at screen point (64, 70).
                            if (targetX == -1 && targetY == -1) {
                                targetX = (actors[16].posX >> 8) + 0 - 64;
                                targetY = (actors[16].posY >> 8) + 18 - 62 - 8;
                            } else if (targetX == -2 && targetY == -2) {
                                targetX = (actors[17].posX >> 8) + 0 - 64;
                                targetY = (actors[17].posY >> 8) + 18 - 62 - 8;
                            }
                            int deltaX;
                            int distanceX = (deltaX = (cameraX >> 8) + targetX) > 0 ? deltaX : -deltaX;
                            int deltaY;
                            int distanceY = (deltaY = (cameraY >> 8) + targetY) > 0 ? deltaY : -deltaY;
                            // A jump of at least a screen width or height marks the tile buffer
                            // empty, so it is repainted from scratch.
                            if (distanceX >= 128 || distanceY >= 160) {
                                invalidateTiles();
                            }
                            cameraX = -(targetX << 8);
                            cameraY = -(targetY << 8);
                            if (cameraX > 0) {
                                cameraX = 0;
                            }
                            if (cameraY > 0) {
                                cameraY = 0;
                            }
                            // Keeps the view inside the map; 32768 and 31744 are the view's 128
                            // and 124 pixel sizes in 1/256 units.
                            if (-cameraX + 32768 > mapWidth * 8 << 8) {
                                cameraX = 32768 - (mapWidth * 8 << 8);
                            }
                            if (-cameraY + 31744 > mapHeight * 8 << 8) {
                                cameraY = 31744 - (mapHeight * 8 << 8);
                            }
                            targetCameraX = cameraX;
                            targetCameraY = cameraY;
                            break;
                        }
                    case 13:
                        {
                            // Command 13's five argument bytes are consumed with no effect here,
                            // and the same goes for command 31.
                            pos++;
                            pos += 2;
                            pos += 2;
                            break;
                        }
                    case 21:
                        {
                            short newX = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                            pos += 2;
                            short newY = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                            pos += 2;
                            // A -1 in either coordinate leaves the actor where it is.
                            if (newX != -1 && newY != -1) {
                                scriptActor[script].posX = newX << 8;
                                scriptActor[script].posY = newY << 8;
                            }
                            break;
                        }
                    case 22:
                        {
                            int action = scriptData[pos++] & 0xff;
                            // Types 28 and 38 use the action four higher when the player's kind
                            // matches them and the player form is 1.
                            if ((scriptActor[script].type == 28 && GameObject.player.spriteIndex == 0
                                    || scriptActor[script].type == 38 && GameObject.player.spriteIndex == 1)
                                    && GameObject.stance == 1) {
                                action += 4;
                            }
                            scriptActor[script].setAnimation(action);
                            break;
                        }
                    case 31:
                        {
                            pos += 2;
                            pos += 2;
                            break;
                        }
                    case 34:
                        {
                            short actorId = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                            pos += 2;
                            short event = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                            pos += 2;
                            sendActorEvent(actorId, event, -1, -1);
                            break;
                        }
                    case 37:
                        {
                            short command = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                            pos += 2;
                            runCommand(command, -1, -1);
                            break;
                        }
                    case 38:
                        {
                            short command = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                            pos += 2;
                            short argument = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                            pos += 2;
                            runCommand(command, argument, -1);
                            break;
                        }
                    case 39:
                        {
                            short command = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                            pos += 2;
                            short argument = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                            pos += 2;
                            short value = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                            pos += 2;
                            runCommand(command, argument, value);
                            break;
                        }
                    case 100:
                        {
                            short argument = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                            pos += 2;
                            short value = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                            pos += 2;
                            // Opcode 100 shows gameText string argument as a message waiting for a
                            // key, through runCommand 2.
                            runCommand(2, argument, value);
                            break;
                        }
                    case 111:
                        {
                            short value = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                            pos += 2;
                            // Value 1 marks the actor as scripted; any other value clears it.
                            scriptActor[script].looping = value == 1;
                            break;
                        }
                    default:
                        break;
                }
            }
            scriptStepX[script] = 0;
            scriptStepY[script] = 0;
            scriptLastKey[script] = scriptCursor[script];
            // Reaching the script's end sets the cursor to -1, so the next call returns true.
            if (pos >= scriptEnd[script]) {
                scriptCursor[script] = -1;
            } else {
                scriptCursor[script] = pos;
                int frame = scriptFrame[script];
                short nextFrame = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                // compute per-frame steps towards the next key
                switch (scriptType[script]) {
                    case 1:
                        // pos + 3 is the opcode of the next key's first command, after its 2-byte
                        // frame and count byte. Interpolation is set up only when that command is
                        // a camera jump (type 1) or a move (type 2).
                        if (scriptData[pos + 3] == 11) {
                            int nextX = (short) ((scriptData[pos + 4 + 1] & 0xff) << 8 | scriptData[pos + 4] & 0xff) << 8;
                            int nextY = (short) ((scriptData[pos + 6 + 1] & 0xff) << 8 | scriptData[pos + 6] & 0xff) << 8;
                            // The sentinels -1 and -2 arrive shifted left by 8, hence -256 and
                            // -512.
                            if (nextX == -256 && nextY == -256) {
                                int pixelX = (actors[16].posX >> 8) + 0 - 64;
                                int pixelY = (actors[16].posY >> 8) + 18 - 62 - 8;
                                nextX = (short) pixelX << 8;
                                nextY = (short) pixelY << 8;
                            } else if (nextX == -512 && nextY == -512) {
                                int pixelX = (actors[17].posX >> 8) + 0 - 64;
                                int pixelY = (actors[17].posY >> 8) + 18 - 62 - 8;
                                nextX = (short) pixelX << 8;
                                nextY = (short) pixelY << 8;
                            }
                            if (nextX < 0) {
                                nextX = 0;
                            }
                            if (nextY < 0) {
                                nextY = 0;
                            }
                            if (nextX + 32768 > mapWidth * 8 << 8) {
                                nextX = -32768 + (mapWidth * 8 << 8);
                            }
                            if (nextY + 31744 > mapHeight * 8 << 8) {
                                nextY = -31744 + (mapHeight * 8 << 8);
                            }
                            // Step = distance to the next position / frames left. With the camera
                            // at 0, a next x of 100 pixels (25600), current frame 10 and next key
                            // at 50, the step is -25600 / 40 = -640, 2.5 pixels per frame.
                            scriptStepX[script] = (-nextX - cameraX) / (nextFrame - frame);
                            scriptStepY[script] = (-nextY - cameraY) / (nextFrame - frame);
                        }
                        break;
                    case 2:
                        if (scriptData[pos + 3] == 21) {
                            int nextX = (short) ((scriptData[pos + 4 + 1] & 0xff) << 8 | scriptData[pos + 4] & 0xff) << 8;
                            int nextY = (short) ((scriptData[pos + 6 + 1] & 0xff) << 8 | scriptData[pos + 6] & 0xff) << 8;
                            if (nextX != -256 && nextY != -256) {
                                scriptStepX[script] = (nextX - scriptActor[script].posX) / (nextFrame - frame);
                                scriptStepY[script] = (nextY - scriptActor[script].posY) / (nextFrame - frame);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        } else if ((scriptFlags[script] & 1) != 0) {
            // Type 1 steps are also clamped at the map's top-left edge and copied into the target
            // camera, so updateFocusCamera and followTarget do not pull the camera back.
            switch (scriptType[script]) {
                case 1:
                    cameraX += scriptStepX[script];
                    cameraY += scriptStepY[script];
                    if (cameraX > 0) {
                        cameraX = 0;
                    }
                    if (cameraY > 0) {
                        cameraY = 0;
                    }
                    targetCameraX = cameraX;
                    targetCameraY = cameraY;
                    break;
                case 2:
                    scriptActor[script].posX += scriptStepX[script];
                    scriptActor[script].posY += scriptStepY[script];
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Updates actors and advances every cutscene script by one frame. &= evaluates each call, so
     * all scripts advance, and the result is true only when all have finished.
     */
    private static boolean updateCutsceneScripts() {
        updateActors();
        boolean finished = true;
        for (int k = 0; k < cutsceneScriptCount; k++) {
            finished &= updateScript(cutsceneScriptStart + k);
        }
        return finished;
    }

    /**
     * Advances active scripts outside the cutscene range. A finished script restarts when it
     * loops; otherwise it is stopped and its actor released.
     */
    private static void updateBackgroundScripts() {
        for (int script = 0; script < scriptCount; script++) {
            boolean finished;
            if (scriptActive[script] && (script < cutsceneScriptStart || script >= cutsceneScriptStart + cutsceneScriptCount)
                    && (finished = updateScript(script))) {
                if ((scriptFlags[script] & 2) != 0) {
                    startScript(script, true);
                } else {
                    stopScript(script);
                }
            }
        }
    }

    /**
     * The back key (bit 0x2000) starts skipping: script frames then run in a loop within one
     * update until the cutscene finishes, and messages get zero display time. Without skipping,
     * one frame runs, and the cutscene ends once all its scripts have finished.
     */
    private static void updateCutscene() {
        boolean finished = false;
        if (cutsceneActive && ((keysPressed & 0x2000) > 0 || skipCutscene)) {
            skipCutscene = true;
            while (!(finished = updateCutsceneScripts())) {
                if (!cutsceneActive) {
                    skipCutscene = false;
                    break;
                }
            }
            if (finished) {
                endCutscene();
                skipCutscene = false;
                return;
            }
        }
        if (!finished && updateCutsceneScripts()) {
            endCutscene();
        }
    }

    /**
     * Executes a numbered command from scripts or actors. 2 and 201 show a message that waits for
     * a key, and 203 ends the level after a 4-second message. 205 starts a cutscene (argument 0,
     * which also marks the player scripted) or a script group (1 once, 2 looping, 3 secondary)
     * with id value. 218, 219, 220 and 228 build and check trigger groups, and other commands do
     * nothing.
     */
    static void runCommand(int command, int argument, int value) {
        int doneCount = 0;
        switch (command) {
            case 2:
                showMessage(getString(gameText, argument), -1L);
                flags[36] = true;
                messageWaiting = true;
                return;
            case 201:
                GameObject.player.requestAction(0);
                showMessage(messages[4], -1L);
                flags[36] = true;
                messageWaiting = true;
                return;
            // flags[10] stops actor updates, and drawMessage calls finishLevel once this message
            // has expired.
            case 203:
                flags[10] = true;
                showMessage(getString(gameText, 1), 4000L);
                return;
            case 204:
                return;
            case 205:
                if (argument == 0) {
                    GameObject.player.looping = true;
                    startCutscene(value);
                    return;
                }
                if (argument == 1) {
                    startScriptGroup(value, false);
                    return;
                }
                if (argument == 2) {
                    startScriptGroup(value, true);
                    return;
                }
                if (argument == 3) {
                    findAndStartScriptGroup(value, false, true);
                }
                break;
            // 218 with 2 makes two groups, and 219 (0, 3) gives group 0 three members. 220 (0, k)
            // marks member k, and 228 (0, 7) starts script group 7 once all three are marked, then
            // drops group 0 so it cannot fire again.
            case 218:
                triggerGroups = new int[argument][];
                triggerCounters = new int[argument][];
                if (triggerGroups == null) {
                    return;
                }
                break;
            case 219:
                if (triggerGroups != null) {
                    try {
                        // Out-of-range indices are swallowed by the catch.
                        triggerGroups[argument] = new int[value];
                        triggerCounters[argument] = new int[value];
                        return;
                    } catch (Exception e) {
                        return;
                    }
                }
                break;
            case 220:
                if (triggerGroups[argument] != null) {
                    try {
                        triggerGroups[argument][value] = 1;
                        return;
                    } catch (Exception e) {
                        return;
                    }
                }
                break;
            case 228:
                if (triggerGroups != null && triggerGroups[argument] != null) {
                    for (int k = 0; k < triggerGroups[argument].length; k++) {
                        if (triggerGroups[argument][k] == 1) {
                            doneCount++;
                        }
                    }
                    if (doneCount == triggerGroups[argument].length) {
                        startScriptGroup(value, false);
                        triggerGroups[argument] = null;
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs on the frame after a cutscene ends. It forces a full tile repaint, updates actors once,
     * and restores the focus actor, recentering on it when the player is not hidden, not active
     * and not in game over. It then returns to mode 0.
     */
    private static void restoreAfterCutscene() {
        invalidateTiles();
        updateActors();
        flags[37] = false;
        flags[38] = false;
        focusActor = savedFocusActor;
        if (!GameObject.player.inactive && !flags[11] && !GameObject.player.isOnScreen()) {
            centerCameraOn(savedFocusActor);
        }
        flags[20] = false;
        setGameMode(0);
        if (flags[19]) {
            GameObject.player.requestAction(0);
        }
    }

    /**
     * Delivers the event to the first actor whose id matches. Event 205 is instead run as a
     * command, with param as the argument and actorId as the group id.
     */
    static void sendActorEvent(int actorId, int event, int param, int unused) {
        if (event == 205) {
            runCommand(event, param, actorId);
            return;
        }
        for (int k = 0; k < values[0]; k++) {
            if (actors[k] != null && actors[k].uid == actorId) {
                actors[k].onEvent(event, param);
                return;
            }
        }
    }

    /**
     * Starts a freshly loaded level: camera on the player, timers cleared, whole HUD dirty, meter
     * at 100 and actors reset. values[11] and [12] keep the player's start position.
     */
    private static void initLevel() {
        focusActor = GameObject.player;
        persistentValue = 0;
        cameraX = 0;
        cameraY = 0;
        targetCameraX = cameraX;
        targetCameraY = cameraY;
        timers[0] = 0L;
        timers[4] = 0L;
        timers[1] = 0L;
        hudDirty |= 0xff;
        flags[2] = true;
        flags[37] = false;
        flags[38] = false;
        values[9] = 100;
        resetActors();
        centerCameraOn(GameObject.player);
        values[11] = GameObject.player.posX;
        values[12] = GameObject.player.posY;
    }

    /**
     * Sets up the level-complete page (state 19), or after level 6 the ending (state 30), with a
     * random hint and no progress bar.
     */
    private static void finishLevel() {
        if (currentLevel < 6) {
            stateBytes[0] = 19;
        } else {
            stateBytes[0] = 30;
        }
        showHint = true;
        hintStringId = 49 + (random.nextInt() & 0x7fffffff) % 4;
        showProgress = false;
        loadDone = false;
    }

    /**
     * The sorted tail is scanned only within a window from half a screen left of the view to one
     * screen right of it, which slides forward or back with the scroll direction. Normal actors
     * are listed when shown and active, kinds 4 and 17 also as enemies. Actors with a negative
     * kind are triggers, listed when their bounds meet the view.
     */
    private static void updateVisibleActors() {
        viewRect[0] = 0 - cameraX;
        viewRect[1] = 0 - cameraY;
        viewRect[2] = 32768 - cameraX;
        viewRect[3] = 31744 - cameraY;
        visibleActorCount = 0;
        visibleTriggerCount = 0;
        visibleEnemyCount = 0;
        int scrollX;
        int windowLeft = (scrollX = 0 - cameraX) - 32768;
        int windowRight = scrollX + 65536;
        int length = actorOrder.length;
        // slide the window over the x-sorted actors
        if (scrollX > lastScrollX) {
            // Forward: drop actors now left of the window and take in actors up to its right edge,
            // never past the last entry.
            while (actors[actorOrder[sortedWindowStart]].posX <= windowLeft && sortedWindowStart < length - 1) {
                sortedWindowStart++;
            }
            while (actors[actorOrder[sortedWindowEnd]].posX <= windowRight && sortedWindowEnd < length - 1) {
                sortedWindowEnd++;
            }
        } else {
            // Backward: move both ends left while actors are at or right of the window edges,
            // never before the first sorted entry.
            while (actors[actorOrder[sortedWindowStart]].posX >= windowLeft && sortedWindowStart > alwaysActiveLast + 1) {
                sortedWindowStart--;
            }
            while (actors[actorOrder[sortedWindowEnd]].posX >= windowRight && sortedWindowEnd > alwaysActiveLast + 1) {
                sortedWindowEnd--;
            }
        }
        lastScrollX = scrollX;
        // Visits the always-active entries 0..alwaysActiveLast, then jumps to sortedWindowStart.
        // With three always-active actors and a window of 10..15, entries 0, 1, 2 and 10..15 are
        // visited.
        for (int k = 0; k <= sortedWindowEnd; k++) {
            GameObject actor;
            if ((actor = actors[actorOrder[k]]) != null) {
                actor.active = false;
                if (actor.spriteIndex > -1) {
                    if (!actor.inactive) {
                        if (actor.isOnScreen()) {
                            actor.active = true;
                            visibleActors[visibleActorCount++] = actor;
                            if (actor.spriteIndex == 4 || actor.spriteIndex == 17) {
                                visibleEnemies[visibleEnemyCount++] = actor;
                            }
                        } else if (actor.type == 24) {
                            actor.attrs[13] = 0;
                        }
                    }
                } else if (actor.hitBox != null && GameObject.intersects(viewRect, actor.hitBox)) {
                    actor.active = true;
                    visibleTriggers[visibleTriggerCount++] = actor;
                }
                if (k == alwaysActiveLast) {
                    k = sortedWindowStart - 1;
                }
            }
        }
    }

    /**
     * Updates the listed actors and triggers, then picks this frame's target: the nearest visible
     * type-24 actor in the direction given by values[21] that lies near an axis from the player
     * and is in line of sight. flags[14] then receives what the updates set in flags[15].
     */
    private static void updateActors() {
        flags[15] = false;
        for (int k = 0; k < visibleActorCount; k++) {
            visibleActors[k].update();
        }
        for (int k = 0; k < visibleTriggerCount; k++) {
            visibleTriggers[k].update();
        }
        targetActor = null;
        long bestDistance = 2081423360L;
        for (int k = 0; k < visibleActorCount; k++) {
            GameObject actor;
            if ((actor = visibleActors[k]).type == 24 && !actor.inactive && actor.attrs[0] != 10 && actor.isOnScreen()) {
                if (!actor.isNearPoint(GameObject.player.posX, GameObject.player.posY, 108) && actor.spriteIndex != 9 && actor.spriteIndex != 8) {
                    actor.alerted = true;
                } else {
                    actor.alerted = false;
                }
                int dx = GameObject.player.posX - actor.posX;
                int dy = GameObject.player.posY - actor.posY;
                long distance = (long) dx * dx + (long) dy * dy;
                // threshold = distance * 12702096 / 2^24, about 0.757 of the squared distance, so
                // an axis counts when the actor lies within about 30 degrees of it.
                long threshold = 12702096L * distance >> 24;
                long dxSquared = (long) dx * dx;
                long dySquared = (long) dy * dy;
                int horizontal = 0;
                int vertical = 0;
                if (dxSquared >= threshold) {
                    horizontal = 1;
                } else if (dySquared >= threshold) {
                    vertical = 1;
                }
                int aligned = horizontal == 0 && vertical == 0 ? 0 : 1;
                boolean inSight = hasLineOfSight(GameObject.player.posX, GameObject.player.posY, actor.posX, actor.posY);
                // nearest actor in the player's facing direction
                if (aligned != 0 && distance < bestDistance && inSight && (values[21] == 2 && vertical != 0 && dy > 0
                        || values[21] == 3 && vertical != 0 && dy <= 0
                        || values[21] == 1 && horizontal != 0 && dx > 0 || values[21] == 0 && horizontal != 0 && dx <= 0)) {
                    // dx and dy are player minus actor. Code 0 wants the actor right of or level
                    // with the player, 1 left of it, 2 above it and 3 below or level with it.
                    bestDistance = distance;
                    targetActor = actor;
                    lastTargetActor = actor;
                    // While a label is showing, it keeps the actor it was shown for.
                    if (labelTimer < 0) {
                        labelActor = lastTargetActor;
                    }
                }
            }
        }
        if (targetActor != null) {
            int[] bounds;
            // Marker sizes come from the target's bounds, converted to pixels.
            markerMinY = hitZoneTop = -((bounds = targetActor.computeHitBox(targetActor.posX, targetActor.posY, true))[5] - bounds[1]) >> 8;
            perfectZoneTop = markerMinY;
            markerStartY = markerPadding + (bounds[3] - bounds[5] >> 8);
            perfectZoneBottom = markerMinY + markerPadding * 3;
            hitZoneBottom = -2 * markerPadding + (bounds[3] - bounds[5] >> 8);
        }
        // targetDelay restarts whenever no target was found this frame.
        if (lastTargetActor != targetActor) {
            targetDelay = 0;
        }
        flags[14] = flags[15];
    }

    /**
     * Checks whether walls block the line between two world points. It walks the tiles covering
     * the line's bounding box column by column, following the line from cell to cell, and tests
     * each cell and the cell three rows (24 pixels) above it for type 12. The line counts as
     * blocked only when some cell blocks the low path and some cell blocks the high path.
     */
    public static boolean hasLineOfSight(int fromX, int fromY, int toX, int toY) {
        int dx = fromX - toX;
        int dy = fromY - toY;
        int fromColumn = (fromX >> 8) / 8;
        int fromRow = (fromY >> 8) / 8;
        int toColumn = (toX >> 8) / 8;
        int toRow = (toY >> 8) / 8;
        int lowClear = 1;
        int highClear = 1;
        int leftX = (dx < 0 ? fromX : toX) >> 8;
        int topY = (dy < 0 ? fromY : toY) >> 8;
        int bottomY = (dy > 0 ? fromY : toY) >> 8;
        int minColumn = dx < 0 ? fromColumn : toColumn;
        int maxColumn = dx > 0 ? fromColumn : toColumn;
        int minRow = dy < 0 ? fromRow : toRow;
        int maxRow = dy > 0 ? fromRow : toRow;
        // walk the tiles crossed by the line, checking walls at two heights
        if ((long) dx * dy > 0) {
            for (int column = minColumn; column <= maxColumn; column++) {
                for (int row = minRow; row <= maxRow; row++) {
                    int edgeMiss = (topY - row * 8) * (leftX - (column + 1) * 8) >= 0
                            && Math.abs((dy >> 8) * (leftX - (column + 1) * 8)) < Math.abs((dx >> 8) * (topY - row * 8)) ? 0
                            : 1;
                    int cornerMiss = (leftX - column * 8) * (topY - (row + 1) * 8) >= 0
                            && Math.abs((dy >> 8) * (leftX - column * 8)) > Math.abs((dx >> 8) * (topY - (row + 1) * 8)) ? 0
                            : 1;
                    // Comparisons of cross products with the cell's corners tell whether the line
                    // has left this cell. The scan then moves to the next column and resumes from
                    // the row reached, which the row variable records.
                    if ((edgeMiss == 0 || cornerMiss == 0) && (column != minColumn || row != minRow)) {
                        break;
                    }
                    if (getTileType(column, row, true) == 12) {
                        lowClear = 0;
                    }
                    if (getTileType(column, row - 3, true) == 12) {
                        highClear = 0;
                    }
                    if (lowClear == 0 && highClear == 0) {
                        break;
                    }
                    minRow = row;
                }
                if (lowClear == 0 && highClear == 0) {
                    break;
                }
            }
        } else {
            for (int column = minColumn; column <= maxColumn; column++) {
                for (int row = maxRow; row >= minRow; row--) {
                    int edgeMiss = (leftX - column * 8) * (bottomY - row * 8) <= 0
                            && Math.abs((dy >> 8) * (leftX - column * 8)) > Math.abs((dx >> 8) * (bottomY - row * 8)) ? 0 : 1;
                    int cornerMiss = (leftX - (column + 1) * 8) * (bottomY - (row + 1) * 8) <= 0
                            && Math.abs((dy >> 8) * (leftX - (column + 1) * 8)) < Math.abs((dx >> 8) * (bottomY - (row + 1) * 8))
                            ? 0 : 1;
                    if ((edgeMiss == 0 || cornerMiss == 0) && (column != minColumn || row != maxRow)) {
                        break;
                    }
                    if (getTileType(column, row, true) == 12) {
                        lowClear = 0;
                    }
                    if (getTileType(column, row - 3, true) == 12) {
                        highClear = 0;
                    }
                    if (lowClear == 0 && highClear == 0) {
                        break;
                    }
                    maxRow = row;
                }
                if (lowClear == 0 && highClear == 0) {
                    break;
                }
            }
        }
        if (lowClear == 0 && highClear == 0) {
            return false;
        }
        return true;
    }

    private static void resetActors() {
        for (int k = 0; k < values[0]; k++) {
            if (actors[k] != null) {
                actors[k].resolveSprite();
            }
        }
    }

    /**
     * Draws visible actors sorted by layer, then y, then x, then id, and for some types repaints
     * wall tiles that should cover them. The key packs the layer from bit 28, pixel y from bit 18,
     * pixel x from bit 8 and the id's low byte, so pixel coordinates under 1024 keep the fields
     * apart. It then draws the cursor, overlay and label.
     */
    private static void drawActors(Graphics g) {
        g.setClip(0, 18, 128, 124);
        for (int k = 0; k < visibleActorCount; k++) {
            GameObject actor = visibleActors[k];
            drawKeys[k] = (actor.subState << 28) + (actor.posY >> 8 << 18) + (actor.posX >> 8 << 8) + (actor.uid & 0xff);
            drawOrder[k] = k;
        }
        sortDrawOrder(0, visibleActorCount - 1);
        for (int k = 0; k < visibleActorCount; k++) {
            GameObject actor;
            if ((actor = visibleActors[drawOrder[k]]) != null) {
                // Types 28, 38 and 24, and type 37 when vars[7] is 1, get the tile overdraw.
                if (actor.type != 28 && actor.type != 38 && actor.type != 24 && actor.type != 37) {
                    actor.draw(g);
                } else {
                    int[] bounds = actor.computeHitBox(actor.posX, actor.posY, true);
                    actor.draw(g);
                    if (actor.type != 37 || actor.attrs[7] == 1) {
                        int[] screenBounds = new int[4];
                        screenBounds[0] = (bounds[0] >> 8) + (cameraX >> 8) + 0;
                        screenBounds[1] = (bounds[1] >> 8) + (cameraY >> 8) + 18;
                        screenBounds[2] = (bounds[2] >> 8) + (cameraX >> 8) + 0;
                        screenBounds[3] = (bounds[3] >> 8) + (cameraY >> 8) + 18;
                        int clipX = g.getClipX();
                        int clipY = g.getClipY();
                        int clipWidth = g.getClipWidth();
                        int clipHeight = g.getClipHeight();
                        // For other actors the overdraw is clipped to the actor's bounds; the
                        // target gets one extra row and is not clipped.
                        if (targetActor != actor) {
                            g.clipRect(screenBounds[0], screenBounds[1], screenBounds[2] - screenBounds[0],
                                    screenBounds[3] - screenBounds[1] + 1);
                        }
                        int leftColumn = (bounds[0] >> 8) / 8;
                        int topRow = (bounds[1] >> 8) / 8;
                        int rightColumn = (bounds[2] >> 8) / 8;
                        int bottomRow = (bounds[3] >> 8) / 8;
                        if (targetActor == actor) {
                            bottomRow++;
                        }
                        int footY;
                        int floorRow = (footY = actor.posY >> 8) / 8 + 1;
                        int halfWidth = (rightColumn - leftColumn >> 1) + ((rightColumn - leftColumn) % 2 == 0 ? 0 : 1);
                        int centerColumn = leftColumn + halfWidth;
                        int footRow = footY / 8;
                        int offset = 0;
                        // Finds the floor row by scanning outward from the center column of the
                        // actor's foot row. The first wall tile (type 12) sets floorRow to the
                        // foot row, or to the row below when that row is also wall; with no wall
                        // found it stays one row below the foot.
                        while (offset <= halfWidth) {
                            byte typeLeft = getTileType(centerColumn - offset, footRow, true);
                            byte typeRight = getTileType(centerColumn + offset, footRow, true);
                            if (typeLeft != 12 && typeRight != 12) {
                                offset++;
                                continue;
                            }
                            floorRow = footRow;
                            byte typeBelowLeft = getTileType(centerColumn - offset, footRow + 1, true);
                            byte typeBelowRight = getTileType(centerColumn + offset, footRow + 1, true);
                            if (typeBelowLeft == 12 || typeBelowRight == 12) {
                                floorRow++;
                            }
                            break;
                        }
                        // redraw wall tiles that stand in front of the actor
                        for (int row = bottomRow; row >= topRow; row--) {
                            for (int column = leftColumn; column <= rightColumn; column++) {
                                if (column >= 0 && column < mapWidth && row >= 0 && row < mapHeight) {
                                    int scanRow;
                                    for (scanRow = row; row <= bottomRow && scanRow < floorRow
                                            && getTileType(column, scanRow, true) == 12; scanRow++) {}
                                    // A tile is repainted if it is type 4, or a type 12 wall whose
                                    // column stays wall down to floorRow while the actor's foot is
                                    // above floorRow * 8.
                                    if (getTileType(column, row, true) == 4
                                            || scanRow >= floorRow && getTileType(column, row, true) == 12 && footY < floorRow * 8) {
                                        int screenX = column * 8 + (cameraX >> 8) + 0;
                                        int screenY = row * 8 + (cameraY >> 8) + 18;
                                        int index;
                                        int shift = (index = column + row * mapWidth) % 4 << 1;
                                        tileset.drawFrame(g, mapTiles[index] & 0xff, screenX, screenY, mapFlips[index >> 2] >> shift & 3);
                                    }
                                }
                            }
                        }
                        // Restores the clip saved before the overdraw.
                        g.setClip(clipX, clipY, clipWidth, clipHeight);
                    }
                }
            }
        }
        if (GameObject.playerAction == 8) {
            GameObject.switchSprite.setAnimation(0);
            GameObject.switchSprite.drawFrame(g, (GameObject.player.posX + cameraX >> 8) + 0, (GameObject.player.posY + cameraY >> 8) + 18, 0, 0, 0);
        }
        if (GameObject.healthBarActor != null && !GameObject.healthBarActor.inactive) {
            GameObject.drawHealthBar(g);
        }
        if (labelActor != null && labelTimer >= 0) {
            font.drawText(g, getString(menuText, labelTextId), 64, 28, 33);
        }
        // Counts down every frame, so the label shows for labelTimer + 1 frames after being set.
        labelTimer--;
    }

    /**
     * Mode 4 marks the whole HUD dirty, so it repaints after the cutscene.
     */
    static void setGameMode(int mode) {
        gameMode = mode;
        switch (gameMode) {
            case 3:
                return;
            case 4:
                hudDirty |= 0xff;
                break;
            default:
                break;
        }
    }

    private static void setGameSubMode(int subMode) {
        gameSubMode = subMode;
    }

    /**
     * Quicksort of drawOrder[low..high] by drawKeys, using the same scheme as sortActorsByX.
     * Called with high = -1 when nothing is visible, it reads drawKeys[drawOrder[0]] as the pivot
     * and returns without swapping.
     */
    private static void sortDrawOrder(int low, int high) {
        int left = low;
        int right = high;
        int pivot = drawKeys[drawOrder[(low + high) / 2]];
        while (true) {
            if (left < high && drawKeys[drawOrder[left]] < pivot) {
                left++;
                continue;
            }
            for (; right > low && pivot < drawKeys[drawOrder[right]]; right--) {}
            if (left <= right) {
                int swap = drawOrder[left];
                drawOrder[left] = drawOrder[right];
                drawOrder[right] = swap;
                left++;
                right--;
            }
            if (left > right) {
                if (low < right) {
                    sortDrawOrder(low, right);
                }
                if (left < high) {
                    sortDrawOrder(left, high);
                }
                return;
            }
        }
    }

    /**
     * Sets messages[4] and its expiry. A duration of -1 expires at once, so such messages stay up
     * only while messageWaiting is set; while a cutscene is being skipped every message expires
     * immediately.
     */
    static void showMessage(String text, long duration) {
        if (skipCutscene) {
            timers[4] = 0L;
        } else {
            timers[4] = gameTime + duration;
        }
        // The cursor and early dismiss (flags[36]) are off by default; callers that wait for a key
        // set the flag afterwards.
        flags[36] = false;
        messages[4] = text;
    }

    /**
     * Actor records are matched to slots in slot order by the big-endian id in their first four
     * bytes, which works because saveGame wrote them in slot order. Player and level state then
     * come from the header, with stats at bytes 14..19, or 20..25 in levels 0, 5 and 6. A saved
     * pause mode 7 becomes normal play, and transient flags, scripts and the HUD are reset.
     */
    private static void loadSavedGame() {
        savedActorCount = 0;
        for (int k = 0; k < values[0]; k++) {
            if (actors[k] != null && ((savedActors[savedActorCount][0] & 0xff) << 24 | (savedActors[savedActorCount][1] & 0xff) << 16
                    | (savedActors[savedActorCount][2] & 0xff) << 8 | savedActors[savedActorCount][3] & 0xff) == actors[k].uid) {
                actors[k].loadState(savedActors[savedActorCount]);
                savedActorCount++;
                if (savedActorCount >= 40) {
                    break;
                }
            }
        }
        GameObject.playerAction = saveHeader[0];
        GameObject.heading = saveHeader[1];
        GameObject.playerFrame = saveHeader[2];
        GameObject.playerTimer = saveHeader[3];
        GameObject.playerCounter = saveHeader[4];
        GameObject.stuckTicks = (saveHeader[5] & 0xff) << 24 | (saveHeader[6] & 0xff) << 16 | (saveHeader[7] & 0xff) << 8 | saveHeader[8] & 0xff;
        GameObject.idleTicks = (saveHeader[9] & 0xff) << 24 | (saveHeader[10] & 0xff) << 16 | (saveHeader[11] & 0xff) << 8 | saveHeader[12] & 0xff;
        int levelOffset = 0;
        if (currentLevel == 0 || currentLevel == 5 || currentLevel == 6) {
            levelOffset = 6;
        }
        GameObject.clipAmmo = saveHeader[14 + levelOffset];
        GameObject.ammo = (saveHeader[15 + levelOffset] & 0xff) << 24 | (saveHeader[15 + levelOffset + 1] & 0xff) << 16
                | (saveHeader[15 + levelOffset + 2] & 0xff) << 8 | saveHeader[15 + levelOffset + 3] & 0xff;
        GameObject.healCharges = saveHeader[19 + levelOffset];
        GameObject.keyCount = saveHeader[26];
        gameMode = saveHeader[27];
        if (gameMode == 7) {
            gameMode = 0;
        }
        gameSubMode = saveHeader[28];
        values[9] = saveHeader[29];
        GameObject.stance = saveHeader[30];
        persistentValue = saveHeader[35];
        centerCameraOn(GameObject.player);
        invalidateTiles();
        stopAllScripts();
        flags[0] = false;
        values[53] = 0;
        flags[7] = false;
        flags[8] = false;
        flags[9] = false;
        flags[10] = false;
        flags[11] = false;
        flags[20] = false;
        values[25] = 0;
        values[26] = 0;
        values[57] = 0;
        values[42] = 0;
        values[43] = 0;
        flags[16] = false;
        hudDirty |= 0xff;
        focusActor = GameObject.player;
        values[53] = 0;
    }

    /**
     * Snapshots player state into saveHeader and up to 40 actors, skipping type 1, into
     * savedActors. It returns false without saving while the player is dead or the game is over;
     * writing the record store is a separate call to saveOrLoadRecord.
     */
    private static boolean saveGame() {
        if (!checkPlayerDead() && !flags[11]) {
            savedActorCount = 0;
            hasSavedGame = true;
            saveHeader[0] = (byte) GameObject.playerAction;
            saveHeader[1] = (byte) GameObject.heading;
            saveHeader[2] = (byte) GameObject.playerFrame;
            saveHeader[3] = (byte) GameObject.playerTimer;
            saveHeader[4] = (byte) GameObject.playerCounter;
            saveHeader[5] = (byte) (GameObject.stuckTicks >>> 24);
            saveHeader[6] = (byte) (GameObject.stuckTicks >>> 16);
            saveHeader[7] = (byte) (GameObject.stuckTicks >>> 8);
            saveHeader[8] = (byte) (GameObject.stuckTicks & 0xff);
            saveHeader[9] = (byte) (GameObject.idleTicks >>> 24);
            saveHeader[10] = (byte) (GameObject.idleTicks >>> 16);
            saveHeader[11] = (byte) (GameObject.idleTicks >>> 8);
            saveHeader[12] = (byte) (GameObject.idleTicks & 0xff);
            int levelOffset = 0;
            if (currentLevel == 0 || currentLevel == 5 || currentLevel == 6) {
                levelOffset = 6;
            }
            saveHeader[14 + levelOffset] = (byte) GameObject.clipAmmo;
            saveHeader[15 + levelOffset] = (byte) (GameObject.ammo >>> 24);
            saveHeader[15 + levelOffset + 1] = (byte) (GameObject.ammo >>> 16);
            saveHeader[15 + levelOffset + 2] = (byte) (GameObject.ammo >>> 8);
            saveHeader[15 + levelOffset + 3] = (byte) (GameObject.ammo & 0xff);
            saveHeader[19 + levelOffset] = (byte) GameObject.healCharges;
            saveHeader[26] = (byte) GameObject.keyCount;
            saveHeader[27] = (byte) gameMode;
            saveHeader[28] = (byte) gameSubMode;
            saveHeader[29] = (byte) values[9];
            saveHeader[30] = GameObject.stance;
            saveHeader[35] = (byte) persistentValue;
            for (int k = 0; k < values[0]; k++) {
                int type;
                if (actors[k] != null && (type = actors[k].type) != 1) {
                    savedActors[savedActorCount] = actors[k].saveState();
                    savedActorCount++;
                    if (savedActorCount >= 40) {
                        return true;
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Once a message has expired and nothing waits for a key, it starts a pending level end or
     * game-over page; otherwise it draws the message box. The text is measured first with a null
     * Graphics. Box height is lines * (lineSpacing + fontHeight) + lineSpacing + 26, so 3 lines
     * with spacing 2 and height 8 give 58, drawn at y (160 - 58) >> 1 = 51.
     */
    private static void drawMessage(Graphics g) {
        if (timers[4] <= gameTime && (!messageWaiting || messages[4] == null)) {
            if (flags[10]) {
                flags[10] = false;
                finishLevel();
                return;
            }
            // After game over, shows text page 37. On it, key bit 0x1000 leads to state 10's path
            // (reloading the save) and the back key to state 22 (main menu).
            if (flags[11]) {
                stateBytes[0] = 14;
                flags[11] = false;
                values[69] = 37;
                stateBytes[9] = 10;
                stateBytes[10] = 22;
            }
        } else {
            int lineCount = font.drawWrapped(null, messages[4], 0, 0, 100, -1, -1, -1, 20, 3, true);
            int boxHeight = lineCount * (font.lineSpacing + fontHeight) + font.lineSpacing + 26;
            // long messages are shown a page at a time
            if (boxHeight > 124 && messageWaiting) {
                if (messageReset) {
                    linesPerPage = (98 - font.lineSpacing) / (fontHeight + font.lineSpacing);
                    messageReset = false;
                    messageHasMore = true;
                    messageFirstLine = 0;
                    messageLineCount = 0;
                } else if ((keysPressed & 0x40020) > 0 && !messageReset && messageHasMore) {
                    messageFirstLine += linesPerPage;
                    if (messageFirstLine + linesPerPage >= lineCount) {
                        messageHasMore = false;
                    }
                }
                messageLineCount = lineCount - messageFirstLine >= linesPerPage ? linesPerPage : lineCount - messageFirstLine;
                boxHeight = messageLineCount * (font.lineSpacing + fontHeight) + font.lineSpacing + 26;
            }
            g.setColor(0);
            g.fillRect(3, 160 - boxHeight >> 1, 122, boxHeight);
            g.setColor(16777215);
            g.drawRect(3, 160 - boxHeight >> 1, 122, boxHeight);
            if (!messageReset) {
                font.drawWrapped(g, messages[4], 64, 80, 100, messageFirstLine, messageLineCount, -1, 3, 2, true);
            } else {
                font.drawWrapped(g, messages[4], 64, 80, 100, -1, -1, -1, 3, 0, true);
            }
            // flags[36] shows a cursor under the box, and a confirm key then ends a timed message
            // early.
            if (flags[36]) {
                GameObject.switchSprite.setAnimation(1);
                GameObject.switchSprite.drawFrame(g, 125, 160 + boxHeight >> 1, 0, 0, 0);
                if (timers[4] > gameTime && (keysPressed & 0x40020) > 0) {
                    timers[4] = gameTime;
                    flags[36] = false;
                    return;
                }
            }
        }
    }

    /**
     * Starts game over once: it plays sound 1, sets flags[11], shows messageId for 3 seconds and
     * enters mode 2. drawMessage moves to the game-over page when the message expires.
     */
    private static void gameOver(int messageId) {
        flags[2] = false;
        if (!flags[11]) {
            playSound(1);
            flags[11] = true;
        }
        showMessage(getString(gameText, messageId), 3000L);
        setGameMode(2);
    }

    /**
     * Returns true when the meter has run out and game over has not started yet, putting the
     * player into state 11.
     */
    private static boolean checkPlayerDead() {
        if (!flags[11] && values[9] <= 0) {
            GameObject.player.requestAction(11);
            deathMessageId = 0;
            return true;
        }
        return false;
    }

    /**
     * In cutscene mode the bottom bar is blanked and its HUD bits are cleared, so drawHud does not
     * repaint it.
     */
    private static void drawGame(Graphics g) {
        drawMap(g);
        drawActors(g);
        if (gameMode == 3) {
            g.setClip(0, 142, 128, 18);
            g.setColor(0);
            g.fillRect(0, 0, 128, 18);
            g.fillRect(0, 142, 128, 18);
            g.setClip(0, 18, 128, 142);
            hudDirty &= ~0xf0;
        }
        drawHud(g);
    }

    /**
     * Shows ending text 53 + stateBytes[11] on each redraw. The counter starts at 3 and counts
     * down, so the pages appear as 56, 55, 54, 53.
     */
    private static void drawEnding() {
        if (needRedraw) {
            screen.setColor(0);
            screen.setClip(0, 0, 128, 160);
            screen.fillRect(0, 0, 128, 160);
            switch (stateBytes[11]) {
                case 0:
                    {
                        font.drawWrapped(screen, getString(menuText, 53), 64, 80, 122, -1, -1, -1, 3, 0, true);
                        return;
                    }
                case 1:
                    {
                        font.drawWrapped(screen, getString(menuText, 54), 64, 80, 122, -1, -1, -1, 3, 0, true);
                        return;
                    }
                case 2:
                    {
                        font.drawWrapped(screen, getString(menuText, 55), 64, 80, 122, -1, -1, -1, 3, 0, true);
                        return;
                    }
                case 3:
                    {
                        font.drawWrapped(screen, getString(menuText, 56), 64, 80, 122, -1, -1, -1, 3, 0, true);
                        break;
                    }
                default:
                    break;
            }
        }
    }

    /**
     * True only while the game sub-state is 0 (playing).
     */
    static final boolean isPlaying() {
        if (stateBytes[0] == 0) {
            return true;
        }
        return false;
    }

    /**
     * Phase 0 allocates the save buffers, decodes the splash image (877 bytes of resource 0), and
     * asks PromoScreen whether a promotion exists and which text item 4 should show. Phase 1 loads
     * the font at step 1 and the stored record at step 2, then after 3.5 seconds of display
     * requests the loading screen for the menu. Phase 2 draws and starts that clock on first draw.
     */
    private static void splashScreen(int phase) {
        switch (phase) {
            case 0:
                savedActors = new byte[40][30];
                saveHeader = new byte[36];
                images = new Image[1];
                images[0] = Image.createImage(readResource(0, false), 0, 877);
                screenTime = 0L;
                splashStartTime = -1L;
                PromoScreen.init(GloftMASS.instance, GloftMASS.game, 128, 160);
                promoAvailable = PromoScreen.isAvailable();
                if (promoAvailable) {
                    int textId = -1;
                    switch (PromoScreen.getVariant()) {
                        case 0:
                            textId = 15;
                            break;
                        case 1:
                            textId = 16;
                            break;
                        case 2:
                            textId = 14;
                            break;
                        default:
                            break;
                    }
                    if (textId != -1) {
                        menuItems[4][0] = textId;
                    }
                }
                showNewBadge = promoAvailable;
                return;
            case 1:
                // loadCounter starts at 0, so the first update does nothing but count.
                if (loadCounter != 0) {
                    if (loadCounter == 1) {
                        font = new BitmapFont(readResource(1, true), 0);
                        buildSpriteImages(font, 3, 0, -1);
                    } else if (loadCounter == 2) {
                        saveOrLoadRecord(false, false);
                    } else if (loadCounter != 3 && System.currentTimeMillis() - splashStartTime > 3500L) {
                        changeScreen(98, 3);
                    }
                }
                loadCounter++;
                return;
            case 2:
                screen.setClip(0, 0, 128, 160);
                screen.setColor(16777215);
                screen.fillRect(0, 0, 128, 160);
                if (images != null && images[0] != null) {
                    screen.drawImage(images[0], 64, 80, 3);
                }
                if (splashStartTime == -1L) {
                    splashStartTime = System.currentTimeMillis();
                    return;
                }
                break;
            case 3:
                images[0] = null;
                break;
            default:
                break;
        }
    }

    /**
     * Phase 0 prepares the load and stops sound. Phase 1 runs one step per frame and, once done,
     * switches to the target at once, or on the next key press when a hint is shown.
     */
    private static void loadingScreen(int phase) {
        switch (phase) {
            case 0:
                initLoading();
                stopSound();
                return;
            case 1:
                if (!loadDone) {
                    updateLoading();
                }
                if (loadDone) {
                    if (showHint) {
                        if (keysPressed != 0) {
                            changeScreen(nextScreenAfterLoad, 0);
                            return;
                        }
                        break;
                    }
                    changeScreen(nextScreenAfterLoad, 0);
                    return;
                }
                break;
            case 2:
                drawLoading(screen, false);
                break;
            default:
                break;
        }
    }

    /**
     * Phase 0 clears the badge and stores that in the record. Phase 1 turns this frame's key bits
     * into the codes PromoScreen.handleKey expects, and when it returns true the menu is loaded at
     * the main menu.
     */
    private static void promoScreen(int phase) {
        switch (phase) {
            case 0:
                if (showNewBadge) {
                    showNewBadge = false;
                    saveOrLoadRecord(true, true);
                }
                stopSound();
                rightSoftKey = -1;
                leftSoftKey = -1;
                PromoScreen.setText(getString(menuText, 29), 0);
                return;
            case 1:
                {
                    int key = 0;
                    if ((keysPressed & 0x4004) > 0) {
                        key = 21;
                    } else if ((keysPressed & 0x20100) > 0) {
                        key = 32;
                    } else if ((keysPressed & 0x8010) > 0) {
                        key = 23;
                    } else if ((keysPressed & 0x10040) > 0) {
                        key = 24;
                    } else if ((keysPressed & 0x2000) > 0) {
                        key = 26;
                    } else if ((keysPressed & 0x41020) > 0) {
                        key = 25;
                    }
                    if (PromoScreen.handleKey(key)) {
                        goToMainMenu = true;
                        changeScreen(98, 3);
                        return;
                    }
                    break;
                }
            case 2:
                PromoScreen.paint(screen);
                break;
            default:
                break;
        }
    }

    /**
     * Does a full redraw when needRedraw is set or on every frame in menu 2; otherwise it redraws
     * only the selection highlight. Paged entries (action 0x80) show one page of text per menuPage
     * with a page counter. Lists are centered vertically, and the selected item is drawn
     * separately with a color-cycling bar.
     */
    private static void drawMenu() {
        if (screenChangePending) {
            return;
        }
        if (needRedraw || menuId == 2) {
            screen.setClip(0, 0, 128, 160);
            screen.setColor(0);
            screen.fillRect(0, 0, 128, 160);
            if (menuId == 1 || menuId == 2) {
                screen.drawImage(menuBackground, 0, 0, 20);
                if (menuId == 2) {
                    screen.setColor(8535);
                    screen.fillRect(7, 53, 114, 85);
                }
            }
            if (menuDefs[menuId][0] != -1) {
                screen.setColor(30371);
                screen.fillRect(0, 0, 128, 16);
                screen.setColor(23423);
                screen.fillRect(0, 1, 128, 14);
                font.drawWrapped(screen, getString(menuText, menuDefs[menuId][0]), 64, menuDefs[menuId][5], 118, -1, -1, -1, 3, 0, true);
            }
            if (menuDefs[menuId][9] != -1) {
                if (menuId == 1) {
                    screen.setColor(0);
                    screen.fillRect(0, menuDefs[menuId][10] - 6, 128, 12);
                }
                if (menuId != 1 || tickCount % 10 > 5) {
                    font.drawWrapped(screen, getString(menuText, menuDefs[menuId][9] + menuPage), 64, menuDefs[menuId][10], 118, -1, -1, -1, 3, 0, true);
                }
            }
            if (menuDefs[menuId][8] > 0 && (menuItems[menuItem][1] & 0x80) != 0) {
                if (menuItems[menuItem][0] > 0) {
                    int textId = menuItems[menuDefs[menuId][1]][0] + menuPage;
                    String text = getString(menuText, textId);
                    // Text 58 contains the placeholder "X.X.X", which is replaced by the
                    // MIDlet-Version application property.
                    if (textId == 58) {
                        int indexOf = text.indexOf("X.X.X");
                        String appProperty = ((MIDlet) GloftMASS.instance).getAppProperty("MIDlet-Version");
                        text = new StringBuffer().append(text.substring(0, indexOf)).append(appProperty)
                                .append(text.substring(indexOf + 5, text.length())).toString();
                    }
                    font.drawWrapped(screen, text, 64, 85, 118, -1, -1, -1, 3, 0, true);
                    if (menuDefs[menuId][8] > 1) {
                        drawArrows(screen, 4, 8);
                        font.drawText(screen, new StringBuffer().append("").append(stateBytes[1] + 1 + menuPage).append("/").append(menuDefs[menuId][8])
                                .toString(), 64, 148, 1);
                    }
                }
            } else {
                int itemCount = menuDefs[menuId][8];
                int firstItem = menuDefs[menuId][1];
                int row = -1;
                int visibleCount = visibleItemCount;
                // Centers visibleCount rows of fontHeight + 6 pixels in a 104-pixel band from y 44
                // plus the menu's offset. With fontHeight 8 and 7 items, (104 - 98) / 2 = 3, so
                // rows start at 50 and are 14 apart.
                int startY = menuDefs[menuId][6] + 44 + (104 - visibleCount * (fontHeight + 6)) / 2 + 3;
                for (int item = firstItem; item < firstItem + itemCount; item++) {
                    // Hidden items (flag 2) take no row.
                    if (menuItems[item][3] != 2) {
                        row++;
                        int itemY = startY + row * (fontHeight + 6);
                        // The selected item is skipped here and drawn later, every frame, with its
                        // highlight.
                        if (menuItem == item) {
                            selectedItemY = itemY;
                        }
                        if (menuItems[item][0] > 0 && menuItem != item) {
                            String text = getString(menuText, menuItems[item][0]);
                            if (menuItems[item][0] == 22) {
                                text = new StringBuffer().append(text).append(" ").append(getString(menuText, soundEnabled ? 32 : 33)).toString();
                            }
                            // The promo entry is a marquee: its offset grows one pixel per frame
                            // and wraps to minus the text width once it passes the clip width of
                            // 104 pixels, or 82 when the badge takes the right end. Without the
                            // badge the wrap width includes 21 more pixels.
                            if (menuItems[item][2] == 14) {
                                // the promo entry scrolls horizontally
                                scrollTextWidth = font.measureWidth(text);
                                int scrollWidth = scrollTextWidth;
                                if (!showNewBadge) {
                                    scrollWidth += 21;
                                }
                                font.textMode = 1;
                                newBadgeY = itemY;
                                scrollTextOffset++;
                                if (!showNewBadge) {
                                    if (scrollTextOffset >= 104) {
                                        scrollTextOffset = -scrollWidth;
                                    }
                                } else if (scrollTextOffset >= 82) {
                                    scrollTextOffset = -scrollWidth;
                                }
                                if (!showNewBadge) {
                                    screen.setClip(12, itemY - 3, 104, fontHeight + 6);
                                } else {
                                    screen.setClip(12, itemY - 3, 82, fontHeight + 6);
                                }
                                font.drawText(screen, text, 12 + scrollTextOffset, itemY, 4);
                            } else {
                                screen.setClip(0, 0, 128, 160);
                                font.drawText(screen, text, 64, itemY, 1);
                            }
                            font.textMode = 0;
                        }
                    }
                }
            }
            drawSoftKeys(screen);
        }
        // The highlight is drawn every frame, with the bar color following tickCount.
        if (menuDefs[menuId][8] > 0 && (menuItems[menuItem][1] & 0x80) == 0) {
            int itemY = selectedItemY;
            screen.setColor(highlightColors[tickCount % 6]);
            screen.setClip(12, itemY + 1, 104, 3);
            screen.fillRect(12, itemY + 1, 104, 3);
            String text = getString(menuText, menuItems[menuItem][0]);
            if (menuItems[menuItem][0] == 22) {
                text = new StringBuffer().append(text).append(" ").append(getString(menuText, soundEnabled ? 32 : 33)).toString();
            }
            if (menuItems[menuItem][2] == 14) {
                scrollTextWidth = font.measureWidth(text);
                int scrollWidth = scrollTextWidth;
                if (!showNewBadge) {
                    scrollWidth += 21;
                }
                font.textMode = 1;
                scrollTextOffset++;
                if (!showNewBadge) {
                    if (scrollTextOffset >= 104) {
                        scrollTextOffset = -scrollWidth;
                    }
                } else if (scrollTextOffset >= 82) {
                    scrollTextOffset = -scrollWidth;
                }
                if (!showNewBadge) {
                    screen.setClip(12, itemY - 3, 104, fontHeight + 6);
                } else {
                    screen.setClip(12, itemY - 3, 82, fontHeight + 6);
                }
                font.drawText(screen, text, 12 + scrollTextOffset, itemY, 4);
            } else {
                screen.setClip(0, itemY - 3, 128, fontHeight + 6);
                font.drawText(screen, text, 64, itemY, 1);
            }
            font.textMode = 0;
        }
        // The badge blinks, showing three frames out of six.
        if (menuId == 2 && showNewBadge && tickCount % 6 < 3) {
            screen.setClip(12, newBadgeY - 3, 106, fontHeight + 6);
            screen.setColor(16711680);
            screen.fillRect(96, newBadgeY - 1 - 3, 24, 10);
            font.drawText(screen, "nov\u00e9", 96, newBadgeY, 4);
        }
    }

    /**
     * Draws two 4-pixel triangles pointing outward, one at x and one at 124, since x + (128 - x -
     * 4) is 124 for any x.
     */
    private static void drawArrows(Graphics g, int x, int y) {
        g.setColor(8388608);
        g.drawLine(x, y, x, y);
        g.drawLine(x + 1, y - 1, x + 1, y + 1);
        g.drawLine(x + 2, y - 2, x + 2, y + 2);
        g.drawLine(x + 3, y - 3, x + 3, y + 3);
        int rightX = x + (128 - x - 4);
        g.drawLine(rightX, y, rightX, y);
        g.drawLine(rightX - 1, y - 1, rightX - 1, y + 1);
        g.drawLine(rightX - 2, y - 2, rightX - 2, y + 2);
        g.drawLine(rightX - 3, y - 3, rightX - 3, y + 3);
    }

    /**
     * These menus open with their second item selected: 0, 9, 10, 11, 12 and 13.
     */
    private static boolean opensAtSecondItem(int menu) {
        if (menu != 12 && menu != 10 && menu != 9 && menu != 13 && menu != 11 && menu != 0) {
            return false;
        }
        return true;
    }

    /**
     * In the main menu, hides the load entry (item 3) when there is no save and the promo entry
     * (item 4) when there is no promotion, then counts the visible items.
     */
    private static void updateMenuItems() {
        if (menuId == 2) {
            menuItems[3][3] = hasSavedGame ? 1 : 2;
            if (promoAvailable) {
                menuItems[4][3] = 1;
            } else {
                menuItems[4][3] = 2;
                showNewBadge = false;
            }
        }
        visibleItemCount = menuDefs[menuId][8];
        for (int item = menuDefs[menuId][1]; item < menuDefs[menuId][1] + menuDefs[menuId][8]; item++) {
            if (menuItems[item][3] == 2) {
                visibleItemCount--;
            }
        }
    }

    /**
     * Opens a menu with item as the offset of the selected entry; a negative menu, such as a -1
     * back target, is ignored. Menu 1 starts music 0, the main menu asks updateMenu to start it
     * when nothing plays, and other menus stop it. openMenu(2, 0) selects item 2.
     */
    private static void openMenu(byte menu, byte item) {
        if (menu >= 0) {
            needRedraw = true;
            menuId = menu;
            stateBytes[1] = item;
            menuItem = item + menuDefs[menuId][1];
            updateMenuItems();
            if (soundEnabled) {
                if (menu == 1) {
                    playSound(0);
                } else if (menu == 2) {
                    if (!isSoundPlaying()) {
                        goToMainMenu = true;
                    }
                } else {
                    stopSound();
                }
            }
            rightSoftKey = menuDefs[menu][2];
            leftSoftKey = menuDefs[menu][3];
            menuPage = 0;
        }
    }

    /**
     * Moves the selection by step, wrapping inside the menu and skipping hidden items; if no other
     * item is selectable, it stays put. In menu 2 (items 2..8), -1 from item 2 wraps to 8, or to 7
     * if 8 is hidden.
     */
    private static void moveSelection(int step) {
        int item;
        for (item = menuItem + step; item != menuItem; item += step) {
            if (item < menuDefs[menuId][1]) {
                item = menuDefs[menuId][1] + menuDefs[menuId][8] - 1;
            } else if (item >= menuDefs[menuId][1] + menuDefs[menuId][8]) {
                item = menuDefs[menuId][1];
            }
            if (menuItems[item][3] == 1) {
                break;
            }
        }
        menuItem = item;
        stateBytes[1] = (byte) (item - menuDefs[menuId][1]);
        needRedraw = true;
    }

    /**
     * Returns from the pause menu to play, marks the HUD dirty, and restarts the music that was
     * playing before the pause.
     */
    private static void resumeGame() {
        stateBytes[0] = 0;
        hudDirty |= 0xff;
        if (pendingSound > 0) {
            startSound(pendingSound, soundLoops);
            pendingSound = -1;
        }
    }

    /**
     * Menu 6 pages through three texts with key bit 0x1000, then loads the game; menu 1 goes to
     * the main menu on any key. Otherwise bits 0x4004 and 0x20100 move the selection, 0x8010 and
     * 0x10040 turn pages of paged entries, 0x41020 runs the item's action, and 0x2000 opens the
     * back menu or resumes from the pause menu.
     */
    private static void updateMenu() {
        if (menuId == 6) {
            if ((keysPressed & 0x1000) > 0) {
                // Pages 0, 1 and 2 are shown; the third press loads the game.
                if (menuPage++ < 2) {
                    needRedraw = true;
                    return;
                }
                changeScreen(98, 6);
            }
            return;
        }
        if (menuId == 1 && keysPressed != 0) {
            openMenu((byte) 2, (byte) 0);
            return;
        }
        if (menuId == 2 && goToMainMenu) {
            playSound(0);
            goToMainMenu = false;
        }
        int action = menuItems[menuItem][1];
        int target = menuItems[menuItem][2];
        if ((keysPressed & 0x4004) > 0) {
            if ((action & 0x80) == 0) {
                moveSelection(-1);
            }
        } else if ((keysPressed & 0x20100) > 0) {
            if ((action & 0x80) == 0) {
                moveSelection(1);
            }
        } else if ((keysPressed & 0x8010) > 0) {
            if ((action & 0x80) != 0) {
                menuPage--;
                if (menuPage < 0) {
                    menuPage = menuDefs[menuId][8] - 1;
                }
                needRedraw = true;
            }
        } else if ((keysPressed & 0x10040) > 0) {
            if ((action & 0x80) != 0) {
                menuPage++;
                if (menuPage > menuDefs[menuId][8] - 1) {
                    menuPage = 0;
                }
                needRedraw = true;
            }
        } else if ((keysPressed & 0x41020) > 0) {
            if (menuId == 0) {
                // Menu 0 sets sound from the choice: its first item turns sound on, the second
                // turns it off, and both then open menu 1.
                soundEnabled = menuItem - menuDefs[menuId][1] == 0;
            }
            if ((action & 1) != 0) {
                int firstItem = 0;
                int nextMenu = target == -1 ? menuDefs[menuId][4] : target;
                if (target == 14) {
                    stopSound();
                    changeScreen(7, 7);
                    return;
                }
                if (opensAtSecondItem(target)) {
                    firstItem = 1;
                }
                // Opening menu 6 starts a new game at level 0 with no save, stored with the
                // header-only record update.
                if (nextMenu == 6) {
                    loadingSavedGame = false;
                    currentLevel = 0;
                    hasSavedGame = false;
                    saveOrLoadRecord(true, false);
                }
                openMenu((byte) nextMenu, (byte) firstItem);
            } else if ((action & 0x10) != 0) {
                resumeGame();
            } else if ((action & 8) != 0) {
                // Clearing bit 0 of runFlags ends the run loop, which then destroys the app.
                runFlags ^= 1;
            } else if ((action & 0x100) != 0) {
                messageWaiting = false;
                goToMainMenu = true;
                changeScreen(98, 3);
            } else if ((action & 0x200) != 0) {
                // A new game with an existing save asks first through menu 11; otherwise progress
                // is reset and stored, and menu 6 opens.
                if (hasSavedGame) {
                    openMenu((byte) 11, (byte) 1);
                } else {
                    loadingSavedGame = false;
                    currentLevel = 0;
                    saveOrLoadRecord(true, true);
                    openMenu((byte) 6, (byte) 0);
                }
            } else if ((action & 0x400) != 0) {
                loadingSavedGame = true;
                changeScreen(98, 6);
            } else if ((action & 2) != 0) {
                soundEnabled = !soundEnabled;
                if (soundEnabled) {
                    playSound(3);
                } else {
                    stopSound();
                }
                needRedraw = true;
            } else if ((action & 0x20) != 0) {
                currentLevel = 0;
                hasSavedGame = false;
                saveOrLoadRecord(true, true);
                openMenu((byte) 3, (byte) 1);
            }
        } else if ((keysPressed & 0x2000) > 0) {
            if (menuId == 7) {
                resumeGame();
            } else {
                openMenu((byte) menuDefs[menuId][4], (byte) 0);
            }
        }
        // Soft keys are reapplied every frame, since an action may have switched menus.
        rightSoftKey = menuDefs[menuId][2];
        leftSoftKey = menuDefs[menuId][3];
    }

    /**
     * Phase 0 opens menu 0 with its second item on first start, or the main menu when coming back.
     * Phase 1 handles cheats, then input; 2 draws; 3 drops the background; 6 reselects the second
     * item after a resume for menus that open there; 8 performs loading step loadCounter.
     */
    private static void menuScreen(int phase) {
        switch (phase) {
            case 0:
                menuId = (byte) (goToMainMenu ? 2 : 0);
                openMenu((byte) menuId, (byte) (goToMainMenu ? 0 : 1));
                updateMenuItems();
                return;
            case 1:
                checkCheats();
                if (!inputConsumed) {
                    updateMenu();
                    return;
                }
                inputConsumed = false;
                return;
            case 2:
                drawMenu();
                // Menu 1 keeps redrawing every frame for its blinking footer.
                if (menuId != 1) {
                    needRedraw = false;
                    return;
                }
                break;
            case 3:
                menuBackground = null;
                break;
            case 6:
                if (opensAtSecondItem(menuId)) {
                    menuItem = menuDefs[menuId][1] + 1;
                    return;
                }
                break;
            case 8:
                switch (loadCounter) {
                    case 0:
                        return;
                    case 1:
                        // Menu-sized per-screen arrays, so later code that indexes them does not
                        // fail while the menu runs.
                        hudSprites = new BitmapFont[1];
                        images = new Image[0];
                        stateBytes = new byte[9];
                        values = new int[3];
                        return;
                    case 2:
                        // Cell 0's height is the font's line height.
                        fontHeight = font.cellBoxes[3] & 0xff;
                        return;
                    case 3:
                        return;
                    case 4:
                        if (menuBackground == null) {
                            menuBackground = Image.createImage(readResource(2, false), 0, 15645);
                            return;
                        }
                        return;
                    case 5:
                        if (menuText == null) {
                            menuText = readResource(3, true);
                            return;
                        }
                        return;
                    case 6:
                        return;
                    // Six sounds from resources 47..52, read only once.
                    case 7:
                        if (soundData == null) {
                            soundCount = 6;
                            soundData = new byte[6][];
                            for (int k = 0; k < 6; k++) {
                                soundData[k] = readResource(47 + k, false);
                            }
                        }
                        return;
                    case 8:
                        if (musicPlayer == null) {
                            detectSoundTypes();
                            return;
                        }
                        return;
                    case 9:
                        return;
                    default:
                        // Steps 10..28 load actor sprites 0..18.
                        loadActorSprite(loadCounter - 10);
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Phase 1 updates by sub-state stateBytes[0] (play, pause menu, text pages, level end,
     * ending), and phase 2 draws by the same sub-state. Phase 3 frees the level, 6 and 7 handle
     * resume and pause, and 8 performs loading step loadCounter. Several sub-states set the next
     * one and fall through into its case in the same frame.
     */
    private static void gameScreen(int phase) {
        phaseSwitch: switch (phase) {
            case 0:
                rightSoftKey = -1;
                leftSoftKey = -1;
                return;
            case 1:
                switch (stateBytes[0]) {
                    case 0:
                        // gameTime advances only while playing, so message timers freeze in menus
                        // and pauses.
                        gameTime += frameTime;
                        updateVisibleActors();
                        // Key bit 0x1000 opens the pause menu, except while the pause box is
                        // shown.
                        if ((keysPressed & 0x1000) > 0 && gameMode != 7) {
                            stateBytes[0] = 11;
                            stopSound();
                            return;
                        }
                        switch (gameMode) {
                            case 0:
                                checkCheats();
                                // Actors freeze while a level end is pending or a message is still
                                // timed.
                                if (!flags[10] && timers[4] <= gameTime) {
                                    updateActors();
                                }
                                if (!flags[11]) {
                                    updateBackgroundScripts();
                                }
                                if (checkPlayerDead()) {
                                    gameOver(deathMessageId);
                                    break;
                                }
                                break phaseSwitch;
                            case 2:
                                break;
                            case 3:
                                // A confirm key closes a modal message only on its last page,
                                // while the back key closes it at once.
                                if (messageWaiting && ((keysPressed & 0x40020) > 0 || (keysPressed & 0x2000) > 0)
                                        && ((keysPressed & 0x2000) > 0 || !messageHasMore)) {
                                    messageReset = true;
                                    messageHasMore = false;
                                    messageWaiting = false;
                                }
                                if (!messageWaiting) {
                                    updateBackgroundScripts();
                                    updateCutscene();
                                }
                                if (checkPlayerDead()) {
                                    gameOver(deathMessageId);
                                    break;
                                }
                                break phaseSwitch;
                            case 4:
                                restoreAfterCutscene();
                                break phaseSwitch;
                            // Bits 0x4004 or 0x20100 flip between save and resume. Confirm on save
                            // stores the game and shows the saved note for 7 frames; confirm
                            // otherwise, or while the note shows, returns to play.
                            case 7:
                                cameraSpeedY = 0;
                                cameraSpeedX = 0;
                                GameObject.player.requestAction(0);
                                if ((keysPressed & 0x4004) <= 0 && (keysPressed & 0x20100) <= 0) {
                                    if ((keysPressed & 0x40020) > 0) {
                                        if (pauseSelection == 0 && saveMessageTimer == 0) {
                                            saveGame();
                                            saveOrLoadRecord(true, true);
                                            saveMessageTimer = 7;
                                            playSound(4);
                                            break;
                                        }
                                        gameMode = 0;
                                        rightSoftKey = 30;
                                        hudDirty |= 0xff;
                                        break;
                                    }
                                    break phaseSwitch;
                                }
                                pauseSelection = pauseSelection == 0 ? 1 : 0;
                                break;
                            default:
                                break phaseSwitch;
                        }
                        break;
                    // Opens the pause menu (menu 7) and falls through to update it in the same
                    // frame.
                    case 11:
                        openMenu((byte) 7, (byte) 0);
                        stateBytes[0] = 1;
                    case 1:
                        updateMenu();
                        break phaseSwitch;
                    // State 14 redraws the text page and becomes 4. On page 4, key bit 0x1000
                    // reloads the save when stateBytes[9] is 10, and when it is 22 goes to state
                    // 22 without a promotion or to stateBytes[10] with one. The back key moves to
                    // stateBytes[9] on text 45 with a promotion, to stateBytes[10] on other texts,
                    // and stays on text 45 without one.
                    case 14:
                        needRedraw = true;
                        stateBytes[0] = 4;
                    case 4:
                        if ((keysPressed & 0x1000) > 0) {
                            if (stateBytes[9] == 10) {
                                stopSound();
                                loadingSavedGame = true;
                                changeScreen(98, 6);
                                break phaseSwitch;
                            }
                            if (stateBytes[9] == 22 && !promoAvailable) {
                                stateBytes[0] = stateBytes[9];
                                needRedraw = true;
                                break phaseSwitch;
                            }
                            if (stateBytes[9] == 22 && promoAvailable) {
                                stateBytes[0] = stateBytes[10];
                                needRedraw = true;
                                break phaseSwitch;
                            }
                            break;
                        }
                        if ((keysPressed & 0x2000) > 0) {
                            if (values[69] == 45 && promoAvailable) {
                                stateBytes[0] = stateBytes[9];
                            } else if (values[69] != 45) {
                                stateBytes[0] = stateBytes[10];
                            }
                            needRedraw = true;
                            break phaseSwitch;
                        }
                        break;
                    // Resumes play after a load or a text page, with fresh keys.
                    case 10:
                        clearKeys();
                        stateBytes[0] = 0;
                        needRedraw = true;
                        break phaseSwitch;
                    // Advances the level (at most to 6), then waits in state 20 for any key before
                    // loading it.
                    case 19:
                        leftSoftKey = -1;
                        rightSoftKey = -1;
                        if (currentLevel < 6) {
                            currentLevel++;
                        }
                        stateBytes[0] = 20;
                    case 20:
                        if (keysPressed != 0) {
                            changeScreen(98, 6);
                            break phaseSwitch;
                        }
                        break;
                    // 21 reloads the game screen, 22 returns to the main menu, 23 quits, and 24
                    // leaves the level and opens the promo screen.
                    case 21:
                        pendingSound = -1;
                        changeScreen(98, 6);
                        break phaseSwitch;
                    case 22:
                        goToMainMenu = true;
                        pendingSound = -1;
                        changeScreen(98, 3);
                        break phaseSwitch;
                    case 23:
                        runFlags ^= 1;
                        break phaseSwitch;
                    case 24:
                        callScreen(currentScreen, 3);
                        stopSound();
                        changeScreen(7, 7);
                        break;
                    // Each press of key bit 0x1000 shows the next of the four ending pages. After
                    // the last page it clears progress and the save, then shows text page 45 with
                    // follow-ups 22 and 24.
                    case 30:
                        rightSoftKey = -1;
                        leftSoftKey = 2;
                        needRedraw = true;
                        menuPage = 0;
                        stateBytes[0] = 31;
                        stateBytes[11] = 3;
                    case 31:
                        if ((keysPressed & 0x1000) > 0) {
                            if (stateBytes[11] > 0) {
                                stateBytes[11]--;
                                needRedraw = true;
                                break phaseSwitch;
                            }
                            values[69] = 45;
                            stateBytes[9] = 22;
                            stateBytes[10] = 24;
                            stateBytes[0] = 14;
                            currentLevel = 0;
                            hasSavedGame = false;
                            saveOrLoadRecord(true, true);
                            break phaseSwitch;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 2:
                switch (stateBytes[0]) {
                    case 0:
                        // While playing, draws the world and the message, then the mode-specific
                        // overlay.
                        drawGame(screen);
                        drawMessage(screen);
                        if (gameMode != 0 && gameMode != 2) {
                            if (gameMode == 3) {
                                needRedraw = true;
                                leftSoftKey = 30;
                                if (cutsceneActive) {
                                    rightSoftKey = 31;
                                } else {
                                    rightSoftKey = -1;
                                }
                                drawSoftKeys(screen);
                                break phaseSwitch;
                            }
                            // The pause box has two options; the bar at y 45 + selection * 15
                            // marks the choice.
                            if (gameMode == 7) {
                                hudDirty &= ~0xf0;
                                drawHud(screen);
                                screen.setColor(0);
                                screen.fillRect(17, 33, 94, 46);
                                screen.setColor(16777215);
                                screen.drawRect(17, 33, 94, 46);
                                if (saveMessageTimer > 0) {
                                    font.drawText(screen, messages[0], 64, 51, 1);
                                    saveMessageTimer--;
                                    leftSoftKey = -1;
                                    rightSoftKey = -1;
                                } else {
                                    screen.setColor(highlightColors[tickCount % 6]);
                                    screen.fillRect(18, 45 + pauseSelection * 15 + 1, 93, 3);
                                    font.drawText(screen, messages[1], 64, 45, 1);
                                    font.drawText(screen, messages[2], 64, 60, 1);
                                    GameObject.switchSprite.frame++;
                                    GameObject.switchSprite.drawFrame(screen, 111, 78, 0, 0, 0);
                                }
                                needRedraw = true;
                                break phaseSwitch;
                            }
                            break;
                        }
                        // In normal play the soft key icons are repainted only when the bottom HUD
                        // bar was dirty.
                        leftSoftKey = 2;
                        rightSoftKey = -1;
                        if ((hudDirty & 0xf0) != 0) {
                            drawSoftKeyIcons(screen);
                            hudDirty &= ~0xf0;
                            break phaseSwitch;
                        }
                        break;
                    case 1:
                        drawMenu();
                        needRedraw = false;
                        break phaseSwitch;
                    case 4:
                        if (needRedraw) {
                            screen.setClip(0, 0, 128, 160);
                            screen.setColor(0);
                            screen.fillRect(0, 0, 128, 160);
                            // The page shows text values[69]; the soft keys depend on whether it
                            // is text 45 without a promotion.
                            font.drawWrapped(screen, getString(menuText, values[69]), 64, 80, 122, -1, -1, -1, 3, 0, true);
                            if (needRedraw) {
                                screen.setColor(0);
                                screen.fillRect(0, 143, 128, 17);
                            }
                            if (values[69] == 45 && !promoAvailable) {
                                rightSoftKey = -1;
                                leftSoftKey = 30;
                            } else {
                                rightSoftKey = 8;
                                leftSoftKey = 7;
                            }
                            drawSoftKeys(screen);
                            break phaseSwitch;
                        }
                        break;
                    case 20:
                        drawLoading(screen, true);
                        screen.setClip(0, 0, 128, 160);
                        needRedraw = true;
                        drawSoftKeys(screen);
                        break phaseSwitch;
                    case 31:
                        drawEnding();
                        drawSoftKeys(screen);
                        break;
                    default:
                        break;
                }
                return;
            // Frees the level's actors, script bindings, map and tile buffer before the game
            // screen is left.
            case 3:
                GameObject.clearSprites();
                actors = null;
                spriteActorSlots = null;
                enemySlots = null;
                pickupSlots = null;
                sparePickupSlots = null;
                triggerSlots = null;
                visibleActors = null;
                visibleTriggers = null;
                GameObject.player = null;
                GameObject.healthBarActor = null;
                savedFocusActor = null;
                focusActor = null;
                scriptActor = null;
                scriptTarget = null;
                releaseMap();
                tileBuffer = null;
                messageReset = true;
                messageHasMore = false;
                System.gc();
                break;
            // On resume outside play, the menu screen's resume phase is applied to the open menu.
            case 6:
                hudDirty |= 0xff;
                if (stateBytes[0] != 0) {
                    callScreen(3, 6);
                    return;
                }
                break;
            // On pause during play, switches to state 11 so the pause menu shows on return; a text
            // page stays as it is.
            case 7:
                if (stateBytes[0] == 0 && gameMode != 7) {
                    stateBytes[0] = 11;
                }
                if (stateBytes[0] == 4) {
                    return;
                }
                break;
            case 8:
                // Step 1 allocates per-screen arrays, 2 reads tile types and the tileset, 3 the
                // map and tileset images, 4 scripts and pause strings, 5 actors, and 6..23 actor
                // sprites. Step 24 loads HUD sprites, 25 the game text, 27 starts the level, and
                // 28 sets stats and saves. The map step must follow the tileset step, and
                // initLevel needs the actors.
                switch (loadCounter) {
                    case 0:
                    case 26:
                        break phaseSwitch;
                    case 1:
                        // The 350-slot actor array bounds the slot indices allowed in actor
                        // records.
                        flags = new boolean[40];
                        hudSprites = new BitmapFont[7];
                        images = new Image[1];
                        stateBytes = new byte[12];
                        values = new int[71];
                        timers = new long[5];
                        messages = new String[8];
                        actors = new GameObject[350];
                        spriteActorSlots = new short[350];
                        enemySlots = new int[32];
                        pickupSlots = new int[64];
                        sparePickupSlots = new int[64];
                        triggerSlots = new int[128];
                        visibleActors = new GameObject[26];
                        visibleTriggers = new GameObject[32];
                        visibleEnemies = new GameObject[16];
                        resetLevelState();
                        flags[19] = true;
                        break phaseSwitch;
                    case 2:
                        loadTileTypes(readResource(levelResources[currentLevel][0], false));
                        tileset = new BitmapFont(readResource(levelResources[currentLevel][1], false), 0);
                        break phaseSwitch;
                    case 3:
                        loadMap(readResource(levelResources[currentLevel][2], false));
                        buildSpriteImages(tileset, 1, 0, -1);
                        break phaseSwitch;
                    case 4:
                        loadScripts(readResource(levelResources[currentLevel][3], false));
                        messages[0] = getString(menuText, 40);
                        messages[1] = getString(menuText, 39);
                        messages[2] = getString(menuText, 1);
                        break phaseSwitch;
                    case 5:
                        loadActors(readResource(levelResources[currentLevel][4], false));
                        // Sprites 11..14 are always loaded; the HUD draws 11 and 13.
                        GameObject.spriteUsed[11] = true;
                        GameObject.spriteUsed[12] = true;
                        GameObject.spriteUsed[13] = true;
                        GameObject.spriteUsed[14] = true;
                        break phaseSwitch;
                    case 24:
                        // Sprite 18 shares the font, and HUD sprites from resources 35..37 also
                        // become sprites 5..7.
                        GameObject.sprites[18] = font;
                        hudSprites[1] = loadSprite(35, 1, false);
                        GameObject.sprites[5] = hudSprites[1];
                        hudSprites[2] = loadSprite(36, 1, false);
                        GameObject.sprites[6] = hudSprites[2];
                        hudSprites[3] = loadSprite(37, 1, false);
                        GameObject.sprites[7] = hudSprites[3];
                        break phaseSwitch;
                    case 25:
                        if (gameText == null) {
                            gameText = readResource(4, true);
                            break phaseSwitch;
                        }
                        break;
                    case 27:
                        initLevel();
                        if (warpX >= 0) {
                            warpTo(warpX, warpY, warpFacing);
                            warpX = -1;
                        }
                        stateBytes[0] = 10;
                        break phaseSwitch;
                    case 28:
                        {
                            // A loaded save restores everything. Otherwise levels 0 and 1 start
                            // with 10 rounds, 20 ammo and 3 lives, level 5 restores the stats kept
                            // at the start of level 1 (header bytes 20..25), and other levels keep
                            // the carried-over stats. The game is then saved.
                            GameObject.prepareLevel();
                            if (currentLevel != 0 && currentLevel != 5 && currentLevel != 6) {
                                levelTitle = getString(menuText, 44);
                                levelIcon = 0;
                            } else {
                                levelTitle = getString(menuText, 43);
                                levelIcon = 3;
                            }
                            if (loadingSavedGame) {
                                loadingSavedGame = false;
                                saveOrLoadRecord(false, true);
                                loadSavedGame();
                                break phaseSwitch;
                            }
                            // At the start of level 1, the stats carried in from level 0 are kept
                            // in bytes 20..25 before being reset below.
                            if (currentLevel == 1) {
                                saveHeader[20] = (byte) GameObject.clipAmmo;
                                saveHeader[21] = (byte) (GameObject.ammo >>> 24);
                                saveHeader[22] = (byte) (GameObject.ammo >>> 16);
                                saveHeader[23] = (byte) (GameObject.ammo >>> 8);
                                saveHeader[24] = (byte) (GameObject.ammo & 0xff);
                                saveHeader[25] = (byte) GameObject.healCharges;
                            }
                            if (currentLevel != 0 && currentLevel != 1) {
                                if (currentLevel == 5) {
                                    GameObject.clipAmmo = saveHeader[20];
                                    GameObject.ammo = (saveHeader[21] & 0xff) << 24 | (saveHeader[22] & 0xff) << 16 | (saveHeader[23] & 0xff) << 8
                                            | saveHeader[24] & 0xff;
                                    GameObject.healCharges = saveHeader[25];
                                    GameObject.keyCount = 0;
                                }
                            } else {
                                GameObject.clipAmmo = 10;
                                GameObject.ammo = 20;
                                GameObject.healCharges = 3;
                                GameObject.keyCount = 0;
                            }
                            saveGame();
                            saveOrLoadRecord(true, true);
                            break phaseSwitch;
                        }
                    default:
                        {
                            // load the actor sprites used by this level
                            int spriteIndex = loadCounter - 6;
                            // Unused sprites are skipped by advancing loadCounter here, stopping
                            // early at the midpoint so the loading screen still gets its redraw.
                            while (!GameObject.spriteUsed[spriteIndex] && ++spriteIndex < 18) {
                                loadCounter++;
                                if (loadCounter == (loadSteps + 1) / 2) {
                                    needRedraw = true;
                                    break;
                                }
                            }
                            if (GameObject.spriteUsed[spriteIndex]) {
                                // Most sprites load in one step; sprites 0, 1, 4, 8, 9 and 17 are
                                // built in five parts over several frames.
                                if (spriteIndex != 0 && spriteIndex != 1 && spriteIndex != 4 && spriteIndex != 8 && spriteIndex != 17 && spriteIndex != 9) {
                                    GameObject.sprites[spriteIndex] = loadSprite(30 + spriteIndex, 1, false);
                                    break;
                                }
                                // large sprites are built in five parts across frames
                                if (spriteLoadPart == 0) {
                                    GameObject.sprites[spriteIndex] = new BitmapFont(readResource(30 + spriteIndex, false), 0);
                                    spriteLoadPart++;
                                } else {
                                    BitmapFont sprite;
                                    int partSize = (sprite = GameObject.sprites[spriteIndex]).frameCount / 5;
                                    buildSpriteImages(sprite, 1, (spriteLoadPart - 1) * partSize, spriteLoadPart * partSize);
                                    if (spriteLoadPart * partSize >= sprite.frameCount - 1) {
                                        spriteLoadPart = 0;
                                        loadCounter++;
                                    } else {
                                        spriteLoadPart++;
                                    }
                                }
                                // Decrementing loadCounter makes updateLoading repeat this step. A
                                // 25-frame sprite gives parts of 5: one frame reads the data, five
                                // frames build 0-5 up to 20-25, and after the fifth (25 >= 24)
                                // loadCounter was raised once so the count moves on.
                                loadCounter--;
                                break phaseSwitch;
                            }
                            break;
                        }
                }
                return;
            default:
                break;
        }
    }

    /**
     * Sets the starting timing and screen state: the splash screen, entered on the first update.
     */
    private static void initTimers() {
        lastTime = System.currentTimeMillis();
        gameTime = 0L;
        paintCount = 0;
        currentLevel = 0;
        previousScreen = -1;
        currentScreen = 2;
        nextScreen = -1;
        screenChangePending = false;
        screenEntering = true;
        screenFrames = 0;
        screenTime = 0L;
    }

    /**
     * Pauses once. It runs the screen's pause phase, remembers a playing sound in pendingSound,
     * stops it and clears keys.
     */
    public static void pauseApp() {
        if ((runFlags & 2) == 0) {
            runFlags |= 2;
            callScreen(currentScreen, 7);
            if (isSoundPlaying()) {
                pendingSound = currentSound;
            } else {
                pendingSound = -1;
            }
            stopSound();
            clearKeys();
        }
    }

    /**
     * Resumes once with the resume phase and a full redraw. The remembered sound restarts, except
     * in the game's pause menu states 1 and 11, where resumeGame restarts it.
     */
    public static void resumeApp() {
        if ((runFlags & 2) != 0) {
            runFlags &= ~2;
            callScreen(currentScreen, 6);
            needRedraw = true;
            if (currentScreen != 6 || stateBytes[0] != 1 && stateBytes[0] != 11) {
                startSound(pendingSound, soundLoops);
                pendingSound = -1;
            }
            clearKeys();
        }
    }

    /**
     * Only records the request; paintFrame switches after the current frame is drawn. For the
     * loading screen, afterLoad is the screen to load, and loading the menu resets the selection
     * to the main menu's first item.
     */
    private static void changeScreen(int target, int afterLoad) {
        nextScreen = target;
        if (target == 98) {
            nextScreenAfterLoad = afterLoad;
        }
        if (afterLoad == 3) {
            menuItem = menuDefs[2][1];
        }
        screenChangePending = true;
    }

    /**
     * Dispatches a phase to screen id target; unknown ids are ignored.
     */
    private static void callScreen(int target, int phase) {
        switch (target) {
            case 2:
                splashScreen(phase);
                return;
            case 3:
                menuScreen(phase);
                return;
            case 6:
                gameScreen(phase);
                return;
            case 7:
                promoScreen(phase);
                return;
            case 98:
                loadingScreen(phase);
                return;
            default:
                return;
        }
    }

    /**
     * One logic frame: latch keys, run the entry phase once after a switch, run the update phase
     * and consume the press. If the app paused during the update, the playing sound is remembered
     * and stopped. Any Throwable ends the frame silently.
     */
    private static void update() {
        try {
            if ((runFlags & 2) != 0) {
                return;
            }
            updateKeys();
            if (screenEntering) {
                screenEntering = false;
                screenFrames = 0;
                screenTime = 0L;
                callScreen(currentScreen, 0);
                needRedraw = true;
            }
            callScreen(currentScreen, 1);
            consumeKeys();
            if ((runFlags & 2) != 0) {
                if (isSoundPlaying()) {
                    pendingSound = currentSound;
                }
                stopSound();
            }
            return;
        } catch (Throwable t) {
            return;
        }
    }

    /**
     * Called from paint. It updates, draws the current screen into g, then, if a switch was
     * requested, runs the old screen's leave phase and frees per-screen arrays unless leaving the
     * loading screen. The next screen becomes current and enters on the next update.
     */
    private static void paintFrame(Graphics g) {
        update();
        if ((runFlags & 2) != 0) {
            return;
        }
        screen = g;
        callScreen(currentScreen, 2);
        if (screenChangePending) {
            callScreen(currentScreen, 3);
            screenChangePending = false;
            screenEntering = true;
            if (currentScreen != 98) {
                releaseScreenResources();
            }
            previousScreen = currentScreen;
            currentScreen = nextScreen;
            nextScreen = -1;
        }
        paintCount++;
        screenFrames++;
        screenTime += frameTime;
    }

    /**
     * Picks each sound's content type from its first four bytes; anything else is assumed to be
     * AMR.
     */
    private static void detectSoundTypes() {
        if (soundTypes == null) {
            soundTypes = new String[soundCount];
        }
        try {
            for (int k = 0; k < soundCount; k++) {
                if (soundData[k] != null && soundData[k].length >= 4) {
                    // "MThd" marks MIDI, "RIFF" marks WAV
                    if (soundData[k][0] == 77 && soundData[k][1] == 84 && soundData[k][2] == 104 && soundData[k][3] == 100) {
                        soundTypes[k] = "audio/midi";
                    } else if (soundData[k][0] == 82 && soundData[k][1] == 73 && soundData[k][2] == 70 && soundData[k][3] == 70) {
                        soundTypes[k] = "audio/x-wav";
                    } else {
                        soundTypes[k] = "audio/amr";
                    }
                }
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    static void playSound(int sound) {
        startSound(sound, 1);
    }

    /**
     * While paused, the request is kept in pendingSound. Restarting the current sound reuses its
     * player unless it is already started (400 is Player.STARTED). A different sound closes the
     * old player and creates one from the stored bytes. Any failure releases the player.
     */
    private static void startSound(int sound, int loops) {
        if ((runFlags & 2) != 0) {
            pendingSound = sound;
            return;
        }
        if (sound >= 0 && sound < soundCount && soundEnabled && soundTypes != null && soundTypes[sound] != null) {
            try {
                if (sound == currentSound && musicPlayer != null) {
                    if (musicPlayer.getState() == 400) {
                        return;
                    }
                    try {
                        musicPlayer.stop();
                        if (loops != 0) {
                            musicPlayer.setLoopCount(loops);
                            soundLoops = loops;
                        }
                        musicPlayer.start();
                        return;
                    } catch (Exception e) {
                        releasePlayer();
                        return;
                    }
                }
                stopSound();
                musicPlayer = Manager.createPlayer(new ByteArrayInputStream(soundData[sound]), soundTypes[sound]);
            } catch (Exception e) {
                releasePlayer();
            }
            currentSound = sound;
            if (musicPlayer == null) {
                return;
            }
            try {
                // 100 is Player.UNREALIZED.
                if (musicPlayer.getState() == 100) {
                    musicPlayer.realize();
                }
                if (loops != 0) {
                    musicPlayer.setLoopCount(loops);
                    soundLoops = loops;
                }
                musicPlayer.start();
                System.currentTimeMillis();
                return;
            } catch (Exception e) {
                releasePlayer();
                return;
            }
        }
    }

    /**
     * Closes and drops the player but keeps currentSound, so the next start of the same sound
     * builds a new player.
     */
    private static void stopSound() {
        if (currentSound >= 0 && musicPlayer != null) {
            try {
                musicPlayer.close();
                musicPlayer = null;
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * True only when sound is on and the player reports Player.STARTED.
     */
    private static boolean isSoundPlaying() {
        if (soundEnabled && currentSound >= 0 && musicPlayer != null) {
            try {
                if (musicPlayer.getState() == 400) {
                    return true;
                }
                return false;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Stops, deallocates and closes the player, retrying while its state stays STARTED (400) or
     * REALIZED (200), then clears the current sound.
     */
    private static void releasePlayer() {
        if (musicPlayer != null) {
            while (musicPlayer.getState() == 400) {
                try {
                    musicPlayer.stop();
                } catch (Exception e) {}
            }
            try {
                musicPlayer.deallocate();
            } catch (Exception e) {}
            while (musicPlayer.getState() == 200) {
                try {
                    musicPlayer.close();
                } catch (Exception e) {}
            }
        }
        musicPlayer = null;
        currentSound = -1;
    }

    /**
     * Reads the 530-byte index from resource "/0" once; on failure it stays null and the next call
     * retries.
     */
    private static void loadResourceIndex() {
        if (resourceIndex != null) {
            return;
        }
        try {
            DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/0"));
            resourceIndex = new byte[530];
            stream.readFully(resourceIndex, 0, 530);
            stream.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Closes the pack stream and resets its position; any exception is ignored.
     */
    private static void closeResourceStream() {
        try {
            resourceStream.close();
            resourceStream = null;
            System.gc();
            resourceOffset = 0;
            return;
        } catch (Exception e) {
            return;
        }
    }

    // string tables: entry width, string count, offset table, then zero-terminated UTF-8 strings
    public static String getString(byte[] table, int index) {
        // With width 2 and 60 strings, the offset table starts at byte 3 and the strings at 60 * 2
        // + 3 = 123. String 5's offset is bytes 13..14, big-endian, counted from 123. Returns null
        // if decoding fails.
        byte width = table[0];
        int count = 0;
        for (int k = 0; k < width; k++) {
            count = (count << 8) + (table[k + 1] & 0xff);
        }
        int offset = 0;
        for (int k = 0; k < width; k++) {
            offset = (offset << 8) + (table[k + 3 + index * width] & 0xff);
        }
        int start;
        int end;
        for (end = start = offset + (count * width + 3); table[end] != 0; end++) {}
        String text = null;
        try {
            text = new String(table, start, end - start, "UTF-8");
        } catch (Exception e) {}
        return text;
    }

    // each index entry is 10 bytes: pack, unused byte, size, offset
    private static byte[] readResource(int index, boolean closeStream) {
        byte pack = resourceIndex[index * 10];
        int offset = (resourceIndex[index * 10 + 1 + 1 + 4] & 0xff) << 24 | (resourceIndex[index * 10 + 1 + 1 + 4 + 1] & 0xff) << 16
                | (resourceIndex[index * 10 + 1 + 1 + 4 + 2] & 0xff) << 8 | resourceIndex[index * 10 + 1 + 1 + 4 + 3] & 0xff;
        int size = (resourceIndex[index * 10 + 1 + 1] & 0xff) << 24 | (resourceIndex[index * 10 + 1 + 1 + 1] & 0xff) << 16
                | (resourceIndex[index * 10 + 1 + 1 + 2] & 0xff) << 8 | resourceIndex[index * 10 + 1 + 1 + 3] & 0xff;
        if (currentPack != pack) {
            if (resourceStream != null) {
                closeResourceStream();
            }
            currentPack = pack;
        }
        if (resourceStream == null) {
            try {
                Thread.yield();
            } catch (Exception e) {}
            resourceStream = new DataInputStream("".getClass()
                    .getResourceAsStream(new StringBuffer().append("/").append(getPackName(pack)).toString()));
            resourceOffset = 0;
        }
        int skip;
        if ((skip = offset - resourceOffset) < 0) {
            closeResourceStream();
            resourceStream = new DataInputStream("".getClass()
                    .getResourceAsStream(new StringBuffer().append("/").append(getPackName(pack)).toString()));
            resourceOffset = 0;
            skip = offset;
        }
        try {
            int chunk;
            for (int remaining = skip; remaining > 0; remaining -= chunk) {
                byte[] buffer = new byte[chunk = remaining > 5120 ? 5120 : remaining];
                resourceStream.readFully(buffer);
            }
            byte[] data = new byte[size];
            resourceStream.readFully(data);
            if (closeStream) {
                closeResourceStream();
            } else {
                resourceOffset += skip + size;
            }
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Stores or reads the single 1243-byte record: byte 3 badge flag, 4 level, 6 save flag, 7..42
     * the 36-byte header, 43..1242 forty 30-byte actor records. A full save writes the snapshot,
     * while a partial save keeps bytes 7 onward from the stored record. A full load fills the
     * snapshot, a partial load reads only the flags and level, and an empty store leaves
     * everything unchanged.
     */
    private static void saveOrLoadRecord(boolean save, boolean full) {
        RecordStore store = null;
        RecordEnumeration enumeration = null;
        try {
            byte[] buffer = new byte[1243];
            enumeration = (store = RecordStore.openRecordStore("heros", true)).enumerateRecords(null, null, false);
            if (save) {
                buffer[4] = (byte) currentLevel;
                buffer[6] = (byte) (hasSavedGame ? 1 : 0);
                buffer[3] = (byte) (showNewBadge ? 1 : 0);
                if (full) {
                    System.arraycopy(saveHeader, 0, buffer, 7, saveHeader.length);
                    for (int k = 0; k < 40; k++) {
                        System.arraycopy(savedActors[k], 0, buffer, 7 + saveHeader.length + k * savedActors[k].length, savedActors[k].length);
                    }
                } else {
                    byte[] record;
                    System.arraycopy(record = store.getRecord(enumeration.nextRecordId()), 7, buffer, 7, buffer.length - 7);
                }
                if (store.getNumRecords() > 0) {
                    // Once the store has a record, it is taken to have id 1.
                    store.setRecord(1, buffer, 0, buffer.length);
                    return;
                }
                store.addRecord(buffer, 0, buffer.length);
                return;
            }
            try {
                byte[] record;
                currentLevel = (record = store.getRecord(enumeration.nextRecordId()))[4];
                hasSavedGame = record[6] == 1;
                // The badge comes back only when a promotion is available in this run.
                showNewBadge = record[3] != 0 && promoAvailable;
                if (full) {
                    System.arraycopy(record, 7, saveHeader, 0, saveHeader.length);
                    for (int k = 0; k < 40; k++) {
                        System.arraycopy(record, 7 + saveHeader.length + k * savedActors[k].length, savedActors[k], 0, savedActors[k].length);
                    }
                }
                return;
            } catch (InvalidRecordIDException e) {
                enumeration.reset();
            }
        } catch (RecordStoreException e) {
            return;
        } finally {
            if (enumeration != null) {
                enumeration.destroy();
            }
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e) {}
            }
            System.gc();
        }
    }

    /**
     * Feeds this frame's key into every cheat: a matching key advances that cheat, any other
     * resets it. A finished cheat acts (0 arms level select in the menu, 1 ends the level, 2
     * triggers game over, 3 and 4 flip toggles) and resets all progress. Cheats 0..2 on the wrong
     * screen keep their progress complete and are skipped until another finished cheat resets all.
     */
    private static void checkCheats() {
        if (keysPressed != 0) {
            int key = keysPressed;
            // Digit 3 is key bit 8, shifted down three times to 1, giving level 3 and currentLevel
            // 2; stats reset and the level loads.
            if (levelSelectCheat && key >= 2 && key <= 128) {
                // digit keys 1..7 pick the level
                int level = 0;
                int bits = key;
                while (bits != 1) {
                    bits >>= 1;
                    level++;
                }
                GameObject.clipAmmo = 10;
                GameObject.ammo = 20;
                GameObject.healCharges = 3;
                GameObject.keyCount = 0;
                currentLevel = level - 1;
                changeScreen(98, 6);
                levelSelectCheat = false;
                inputConsumed = true;
                return;
            }
            levelSelectCheat = false;
            for (int cheat = 0; cheat < 5; cheat++) {
                if (cheatProgress[cheat] < cheatCodes[cheat].length) {
                    if (key == cheatCodes[cheat][cheatProgress[cheat]]) {
                        cheatProgress[cheat]++;
                        if (cheatProgress[cheat] == cheatCodes[cheat].length) {
                            int resetAll = 1;
                            switch (cheat) {
                                case 0:
                                    if (currentScreen != 3) {
                                        resetAll = 0;
                                        break;
                                    }
                                    levelSelectCheat = true;
                                    break;
                                case 1:
                                    if (currentScreen == 6) {
                                        flags[10] = true;
                                        GameObject.player.requestAction(12);
                                        showMessage(getString(gameText, 1), 4000L);
                                        break;
                                    }
                                    resetAll = 0;
                                    break;
                                case 2:
                                    if (currentScreen == 6) {
                                        gameOver(0);
                                        break;
                                    }
                                    resetAll = 0;
                                    break;
                                case 3:
                                    cheatToggles[cheat] = !cheatToggles[cheat];
                                    break;
                                case 4:
                                    if (currentScreen != 3) {
                                        cheatToggles[cheat] = !cheatToggles[cheat];
                                    }
                                    break;
                                default:
                                    break;
                            }
                            if (resetAll != 0) {
                                for (int k = 0; k < 5; k++) {
                                    cheatProgress[k] = 0;
                                }
                            }
                        }
                    } else {
                        cheatProgress[cheat] = 0;
                    }
                }
            }
        }
    }

    /**
     * Sets up a full-screen canvas with initialized timers; the loop itself starts in run.
     */
    public GameEngine() {
        ((Canvas) this).setFullScreenMode(true);
        initTimers();
        System.gc();
    }

    /**
     * Starts the loop thread on the shared canvas instance.
     */
    public static void start() {
        new Thread(GloftMASS.game).start();
    }

    /**
     * Marks the app running, loads the index and shows the canvas, then requests one repaint per
     * pass, each pass held to at least 80 ms; paint runs update and draw. When bit 0 of runFlags
     * is cleared, the display is released and the app destroyed.
     */
    public final void run() {
        runFlags |= 1;
        loadResourceIndex();
        try {
            if (Display.getDisplay(GloftMASS.instance).getCurrent() == null) {
                GloftMASS.display.setCurrent(this);
            }
        } catch (Exception e) {}
        while ((runFlags & 1) != 0) {
            try {
                // If the clock moved backwards, timing restarts from now with a zero frame time.
                if (System.currentTimeMillis() < lastTime) {
                    prevTime = lastTime = System.currentTimeMillis();
                } else {
                    prevTime = lastTime;
                    lastTime = System.currentTimeMillis();
                }
                frameTime = lastTime - prevTime;
                tickCount++;
                if ((runFlags & 2) == 0) {
                    ((Canvas) this).repaint();
                }
                try {
                    // hold each frame for at least 80 ms
                    while (System.currentTimeMillis() - lastTime >= 0L && System.currentTimeMillis() - lastTime < 80L) {
                        Thread.yield();
                    }
                } catch (Exception e) {}
            } catch (Throwable t) {}
        }
        Display.getDisplay(GloftMASS.instance).setCurrent(null);
        GloftMASS.instance.destroyApp(true);
    }

    /**
     * Any exception from a frame is printed and that frame is dropped.
     */
    public final void paint(Graphics g) {
        try {
            paintFrame(g);
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    public final void showNotify() {
        resumeApp();
    }

    public final void hideNotify() {
        pauseApp();
    }

    /**
     * A press replaces the held bits with this key alone and queues it for the next frame.
     */
    protected final void keyPressed(int keyCode) {
        int key = mapKey(keyCode);
        keysHeld = key;
        keysPressedPending = key;
    }

    /**
     * Repeats add the key to the held bits, except for key code -6.
     */
    protected final void keyRepeated(int keyCode) {
        if (keyCode != -6 && keyCode != -6) {
            keysHeld |= mapKey(keyCode);
        }
    }

    /**
     * Releases accumulate until updateKeys applies them.
     */
    protected final void keyReleased(int keyCode) {
        int key = mapKey(keyCode);
        keysReleased |= key;
    }

    private static void clearKeys() {
        keysPressed = 0;
        keysPressedPending = 0;
        keysHeldPrev = 0;
        keysHeld = 0;
    }

    /**
     * Latches keysPressed from the queued press and applies releases. With consumeKeys, a press is
     * reported in one frame even when it was released before that frame, because the release
     * clears the queue only after the press was latched.
     */
    private static void updateKeys() {
        keysHeldPrev = keysHeld;
        keysPressed = keysPressedPending;
        if (keysReleased != 0) {
            keysPressedPending = keysHeld &= ~keysReleased;
        }
        keysReleased = 0;
    }

    /**
     * Clears the queued press once a frame has seen it, so it is not reported again.
     */
    private static void consumeKeys() {
        if ((keysPressed & keysPressedPending) != 0) {
            keysPressedPending = 0;
        }
    }

    /**
     * Maps KEY_NUM0..KEY_NUM9 (48..57) to 1 << digit, KEY_POUND to 1024, KEY_STAR to 2048 and
     * other listed codes to higher bits; unknown codes give 0. Masks such as 0x4004 test code -1
     * and digit 2 together.
     */
    private static int mapKey(int keyCode) {
        switch (keyCode) {
            case -7:
                return 8192;
            case -6:
                return 4096;
            case -5:
                return 262144;
            case -4:
                return 65536;
            case -3:
                return 32768;
            case -2:
                return 131072;
            case -1:
                return 16384;
            case 23:
                return 524288;
            case 24:
                return 1048576;
            case 35:
                return 1024;
            case 42:
                return 2048;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            default:
                return 0;
        }
    }
}
