/*
 * Keeps the game's shared state in static fields of a Canvas that also implements Runnable, and
 * adds a small state machine on top of it. setState saves the current state and sub-sequence in a
 * ten-slot ring buffer before switching, so pop can step back through earlier states. enterState
 * and setStateSeq are shorthands that both go through setState, so they also push. closeMenu and
 * showPanel free display resources before changing what is shown, and showPanel ends by switching
 * to state 4. A static initializer fills in the defaults for many of the fields when the class is
 * first initialized.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Only repaintCount, pressedGameAction and pressedKeyCode belong to an instance; every other field
 * is static, so its value is shared by all instances and is not reset when a new canvas is
 * created. Implementing Runnable lets an instance be handed to a Thread as its task.
 */
public final class MainCanvas
extends Canvas
implements GameConstants, Runnable
{
	/**
	 * Holds 34 ids, and each id's index is its position in this array, not its name: m3_1 and m3_2
	 * sit at the end rather than next to m3_0.
	 */
	static final String[] menuIds = { "t0", "m0", "m1", "m2", "m3_0", "m4_0", "m4_1", "m5_0", "m5_1", "m5_2", "m5_3", "m5_4", "m5_5", "m5_6", "m5_7", "m5_8", "m5_9", "m6_0", "m6_1", "m6_2", "m6_3", "m6_4", "m6_5", "m7", "m8", "m9", "m10", "m11_0", "m11_1", "m12", "m13_1", "m13_2", "m3_1", "m3_2" };
	static boolean menuIgnoreKeysOnce = false;
	static Graphics screenGraphics;
	static int state;
	static int stateSeq;
	static boolean loaded;
	static int updateLastTime;
	static boolean stateLocked = false;
	static Animation[] menuItems;
	static Animation[] actors2;
	static Effect[] effects;
	// ring buffer of packed (state | stateSeq << 8) values
	private static short[] ringBuffer = new short[10];
	/**
	 * Points at the most recently written slot, not the next free one. It starts at 0, so the
	 * first push writes slot 1 and slot 0 is first written by the tenth push.
	 */
	private static int ringIndex;
	static int frameCounter;
	static int tickCount;
	static int frameDelay = 50;
	static boolean firstFrame = true;
	static boolean vibrationEnabled = false;
	static long lastFrameTime;
	public static boolean pauseRequested = false;
	static int keyCode;
	static int keyRepeat;
	static int pressedKey = -1;
	private static int[] keyMasks = { 524288, 2, 512, 128, 512 };
	static boolean keyHeld = false;
	private static int keyState;
	static Image backBuffer;
	static Graphics bGraphics;
	static byte[] gameFile;
	static int gameFileOffset;
	static short[] offsetTable;
	static byte[] packData;
	private static int packIndex;
	/**
	 * Has a fixed capacity of 40 slots; the slots hold null until they are assigned.
	 */
	private static Animation[] animationCache = new Animation[40];
	static int animationCount;
	/**
	 * Has a fixed capacity of 200 references; entityCount is kept separately from the array
	 * length.
	 */
	static Entity[] entities = new Entity[200];
	static int entityCount;
	static short[] entityIds;
	static boolean[] entityActive;
	static short[] entityTypes;
	static int[] entityX;
	static byte[] entityFlags;
	static int[] entityY;
	static int[] entityWidth;
	static int[] entityHeight;
	static int[] entityFrames;
	static int[] entityTimers;
	/**
	 * Each outer entry is one script: a list of int rows whose lengths vary from two to six
	 * values. Several entries are empty arrays, which give a script with no rows at all. Code that
	 * walks a script must bound its loop by that script's own length.
	 */
	static final int[][][] sceneScripts = { { { 3, 1, 0, 0, -1, 1 }, { 4, 0, 0, 120, 216, -1 }, { 6, 1, 3 } },
			{ { 2, 1, 2, 0, -1, 12 }, { 1, 1, 1 }, { 3, 1, 4, 4, -1, 2 }, { 3, 1, 3, 8, -1, 4 }, { 0, 1, 1 }, { 6, 1, 3 } },
			new int[0][],
			{ { 8, 18 }, { 0, 16, 16 }, { 0, 2, 2 }, { 0, 0, 0 }, { 0, 3, 3 }, { 0, 11, 11 }, { 0, 12, 12 }, { 0, 13, 13 }, { 0, 14, 14 },
			{ 0, 15, 15 }, { 0, 17, 17 }, { 0, 18, 18 }, { 2, 2, 1, 0, -1, 1 }, { 3, 3, 1, 22, 0, 2 }, { 3, 3, 0, 1, 0, 4 },
			{ 17, 2 }, { 3, 27, 0, 3, -1, 1 }, { 3, 27, 2, 10, -1, 1 }, { 3, 27, 3, 11, -1, 1 }, { 3, 27, 6, 13, 0, 1 },
			{ 3, 27, 9, 19, -1, 1 }, { 3, 28, 0, 7, -1, 1 }, { 3, 28, 1, 9, -1, 1 }, { 14, 13 }, { 17, 5 }, { 17, 9 }, { 14, 14 },
			{ 6, 21, 0 } }, { { 8, 10 }, { 3, 3, 1, 22, 0, 2 }, { 3, 3, 0, 1, 0, 4 }, { 2, 1, 2, 0, -1, 12 }, { 17, 2 }, { 17, 8 } },
			{ { 17, 15 }, { 8, 10 }, { 3, 3, 1, 22, 0, 2 }, { 3, 3, 0, 1, 0, 4 }, { 2, 1, 2, 0, -1, 12 }, { 17, 2 }, { 17, 8 } },
			{ { 3, -1, -1, 22, -1, -1 }, { 3, -1, -1, 1, -1, -1 }, { 16, -1, -1, -1 }, { 0, 4, -1 }, { 0, 5, -1 } },
			{ { 8, 6 }, { 13, 26, -1 }, { 17, 14 }, { 0, 4, 4 }, { 0, 9, 9 }, { 0, 10, 10 }, { 17, 7 }, { 11, -1, -1 }, { 12, -1 },
			{ 17, 17 }, { 17, 6 } }, { { 3, 23, -1, 5, -1, 9 }, { 17, 13 }, { 17, 3 }, { 3, 27, 1, 6, -1, 2 }, { 6, 2, 1 }, { 17, 4 } },
			{ { 3, 23, -1, 5, -1, 9 }, { 11, -1, -1 }, { 12, -1 }, { 17, 17 }, { 17, 13 }, { 17, 3 }, { 3, 27, 1, 6, -1, 2 },
			{ 6, 2, 1 }, { 17, 4 } }, { { 3, -1, -1, 5, -1, -1 }, { 0, 4, -1 }, { 0, 5, -1 }, { 0, 9, -1 }, { 0, 10, -1 } },
			{ { 17, -1 }, { 17, -1 }, { 2, 1, 2, 0, -1, 12 }, { 17, 11 } }, new int[0][],
			{ { 4, 15, 5, 0, 0, -1 }, { 4, 1, 3, 0, 0, -1 }, { 4, 6, 3, 0, 0, -1 }, { 4, 7, 3, 0, 0, -1 }, { 4, 3, 11, 0, 0, -1 },
			{ 4, 4, 7, 0, 0, -1 }, { 4, 5, 7, 0, 0, -1 }, { 4, 10, 3, 0, 0, -1 }, { 4, 18, 13, 0, 0, -1 }, { 4, 2, 10, 0, 0, -1 } },
			{ { 5, 30, 0, 0, 130, 1 }, { 5, 30, 1, 8, 1, 1 }, { 5, 31, 0, 7, 1, 1 }, { 5, 31, 1, 4, 1, 1 }, { 5, 31, 3, 9, 1, 1 },
			{ 5, 31, 4, 10, 1, 1 }, { 5, 31, 5, 11, 1, 2 }, { 5, 31, 6, 12, 1, 1 }, { 5, 31, 7, 14, 1, 1 },
			{ 5, 31, 8, 19, 2, 1 }, { 5, 31, 10, 21, 1, 2 }, { 5, 31, 9, 20, 2, 1 } }, new int[0][], new int[0][],
			{ { 0, 0, 0 }, { 0, 1, 1 } }, { { 3, -1, -1, 0, -1, -1 }, { 4, 0, -1, -1, -1, -1 } },
			{ { 0, 16, 16 }, { 0, 2, 2 }, { 0, 0, 0 }, { 0, 1, 1 }, { 0, 3, 3 }, { 0, 11, 11 }, { 0, 12, 12 }, { 0, 13, 13 },
			{ 0, 14, 14 }, { 0, 15, 15 }, { 0, 17, 17 }, { 0, 4, 4 }, { 0, 5, 5 }, { 0, 9, 9 }, { 0, 10, 10 }, { 6, 20, 0 } },
			{ { 17, -1 }, { 17, -1 }, { 17, 16 }, { 8, 10 }, { 17, -1 }, { 17, -1 }, { 17, -1 } }, new int[0][] };
	static int scriptIndex;
	static int scriptStep;
	static int scriptTimer;
	private static int scriptWait;
	private static int scriptArg;
	private static boolean scriptRunning = true;
	static int[][] scriptStack;
	static int scriptDepth;
	/**
	 * Holds thirteen rows of differing length, so any loop over a row must use that row's length
	 * rather than a shared constant.
	 */
	static int[][] menuLayouts = { { 1, -1, 3, 13, 45, 8, -2, -2, 4, 5, 6, 7, 1, -1 }, { 1, -1, 10, 9, 25, 47, -1, -1 },
			{ 1, 26, 24, 25, 1, 0 }, { 1, 32, 24, 25, 1, 0 }, { 1, 27, 24, 25, 1, -1 }, { 1, 32, 24, 25, 1, 0 },
			{ 1, -1, 29, 33, 71, 73, 31, -1, 0 }, { 1, 46, 47, 48, 49, 50, 1, 0 }, { 9, -1, 26, 27, 28, -2, -2, 1, 0 },
			{ 1, -1, 11, 4, 5, 12, 7, -1, -1 }, { 1, 26, 24, 25, 1, 0 }, { 1, -1, 3, 94, 4, 5, 6, 7, 1, -1 },
			{ 1, 94, 95, 96, 97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 1, 0 } };
	/**
	 * Holds four rows of seven values each; the first four values are zero in every row.
	 */
	static int[][] windowRects = { { 0, 0, 0, 0, 340, 8, 1 }, { 0, 0, 0, 0, 340, 8, 1 }, { 0, 0, 0, 0, 216, 8, 0 },
			{ 0, 0, 0, 0, 216, 8, 1 } };
	static int menuX;
	static int menuY;
	static int menuWidth;
	static int menuHeight;
	static boolean menuOpen;
	static boolean menuClosing = false;
	static boolean menuMoving = false;
	static boolean menuDirty = false;
	/**
	 * Starts at -240 rather than 0.
	 */
	static int scrollOffset = -240;
	private static int[] colorTable;
	private static int fadeLevel;
	private static int fadeStep;
	private static InputStream resourceStream;
	private static byte[] singleByte = new byte[1];
	static boolean musicEnabled = true;
	private static boolean soundOn = true;
	private static byte[][] soundData;
	private static int currentSound;
	private static Player musicPlayer;
	private static long soundStartTime;
	/**
	 * Only the outer arrays are allocated here, 19 slots each; every inner array stays null until
	 * it is assigned, so readers must not index into a slot before it is loaded.
	 */
	static byte[][] imageData = new byte[19][];
	static short[][] imageOffsets = new short[19][];
	static int loadProgress;
	static boolean loading;
	static int cameraX;
	static int cameraY;
	static byte directionX;
	static byte directionY;
	static byte facing;
	static int particleCount;
	static int[] particleX = new int[100];
	static int[] particleY = new int[100];
	static byte[] particleType = new byte[100];
	static int popupCount;
	static int[] popupX = new int[10];
	static int[] popupY = new int[10];
	static int[] popupValue = new int[10];
	static int[] popupTimer = new int[10];
	static byte[] popupColor = new byte[10];
	static byte[] popupStyle = new byte[10];
	static byte[] popupFlags = new byte[10];
	static byte popupIndex;
	static int[] queueValues = new int[10];
	static int queueCount;
	static byte[] queueTypes = new byte[10];
	// ASCII "0123456789abcdef"
	private static byte[] hexDigits = { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 97, 98, 99, 100, 101, 102 };
	static int clipX;
	static int clipY;
	static int clipWidth;
	static int clipHeight;
	private static long[] timers = new long[20];
	/**
	 * Seeded from the low 32 bits of the current time, so the starting value differs from run to
	 * run.
	 */
	private static int randomSeed = (int) System.currentTimeMillis();
	static int[] rect = new int[4];
	private static short[] textBuffer = null;
	static int[] point = new int[2];
	static int textX;
	static int textY;
	static int textWidth;
	static int textHeight;
	static int textColor;
	static Entity selectedEntity = null;
	static int cursorX;
	static int cursorY;
	static int cursorIndex;
	static int cursorMax;
	static int pageIndex;
	static int pageCount;
	static boolean cursorVisible = true;
	static int[] statValues = new int[7];
	static int[] statBonus = new int[4];
	static int selectedSlot = -1;
	static short[][] stringOffsets;
	static int[][] mapLayers = null;
	static Effect currentEffect = null;
	static int mapWidth;
	private static Entity focusEntity = null;
	static int mapHeight;
	static byte[][] tileData = null;
	static byte[][] collisionData = null;
	/**
	 * Both buffers are fully allocated as three groups of one 16-byte row, with every byte
	 * starting at zero.
	 */
	static byte[][][] nameBuffers = new byte[3][1][16];
	static byte[][][] titleBuffers = new byte[3][1][16];
	static int[] saveSizes = { 200, 200, 200 };
	static byte[][][] saveData;
	static byte[] saveFlags;
	static byte[] recordBuffer;
	private static boolean saveEnabled;
	static byte[] settingsData;
	static byte[][] dialogData;
	static short[][] dialogOffsets;
	private static boolean dialogOpen;
	private static int dialogLine;
	private static int dialogChar;
	private static int[] dialogLines;
	public static boolean dialogSkippable;
	static int dialogTimer;
	static int dialogSpeaker;
	static int dialogResult;
	static Animation[] portraits;
	static int portraitIndex;
	static Animation cursorAnimation;
	static int battleState;
	static boolean battleActive;
	static Animation battleBackground;
	static int battleTurn;
	static int battleRound;
	static Entity battleTarget;
	static int targetIndex;
	static int partySize;
	static boolean enemyTurn;
	static boolean autoBattle;
	static int commandIndex;
	static boolean commandChosen;
	static int skillIndex;
	static int itemIndex;
	static int attackerIndex;
	static int defenderIndex;
	private static int damageBase;
	private static int damageBonus;
	static int damageValue;
	static boolean showDamage;
	static int experience;
	static int gold;
	static int bonusPoints;
	private static int rewardTimer;
	private static boolean rewardShown;
	private static int levelUpCount;
	private static int levelUpTimer;
	private static boolean levelUp;
	private static int escapeChance;
	private static boolean escaped;
	private static int shakeX;
	private static int shakeY;
	static int[] statusEffects;
	static boolean poisoned;
	static boolean stunned;
	static int statusTimer;
	static boolean shielded;
	static boolean canAttack;
	static boolean canDefend;
	static int lastSkill;
	static int lastItem;
	static int comboCount;
	static boolean inputEnabled;
	private static boolean inputLocked;
	static int[] touchRect;
	private static int[] touchState;
	private static boolean touchEnabled;
	private static int[] equipment;
	static int equipSlot;
	static int equipPage;
	static boolean equipChanged;
	private static int[][] inventories;
	static int[] inventory;
	static int[][] inventoryCounts;
	static boolean inventoryFull;
	private static int shopIndex;
	private static int[] shopItems;
	private static int shopPage;
	private static int shopSelection;
	private static boolean shopOpen;
	static Entity[][][] mapEntities;
	static int[][][][] mapEvents;
	static Entity[][][] mapNpcs;
	static Entity[][][] mapItems;
	static Entity[][][] mapDoors;
	static Entity[][][] mapTriggers;
	static Entity[][][] mapEnemies;
	static Entity[][][] mapObjects;
	static int[][][][] mapProperties;
	static Entity hero;
	static Entity[] party;
	static int partyCount;
	static Entity[][][] mapDecorations;
	static Entity[] followers;
	static int followerCount;
	static int heroDirection;
	static Entity[][][] mapEffects;
	static short[] tileIds;
	static short[][] tileAnimations;
	static int tileFrame;
	static int tileTimer;
	static byte[][][] layerData;
	static int[][] spawnPoints;
	static int[][] warpPoints;
	static byte[] mapFlags;
	static byte[][][] regionData;
	static int[][] regionBounds;
	static int viewX;
	static int viewY;
	static int viewWidth;
	static int viewHeight;
	static int mapIndex;
	static boolean mapLoaded;
	static boolean mapScrolling;
	static int nextMap;
	static int nextX;
	static int panelStyle;
	static int nextY;
	static int transitionType;
	static int[][][] transitionData;
	static int transitionTimer;
	static byte[] keyItems;
	static int questIndex;
	static boolean questDone;
	private static byte[] menuTargets;
	private static byte[] menuActions;
	static int menuColumns;
	private static int menuRows;
	static byte[][] iconPositions;
	static int iconIndex;
	static boolean iconsVisible;
	static int[] quickSlots;
	static boolean quickSlotsChanged;
	static byte[] skillLevels;
	static int[] skillCosts;
	static byte[] skillTypes;
	static int[] skillCooldowns;
	static boolean[] skillUnlocked;
	static byte[] skillTargets;
	private static long[] skillTimes;
	static int hp;
	static int maxHp;
	static int mp;
	static int maxMp;
	static Entity summon;
	static int summonIndex;
	static boolean summonActive;
	static boolean summonReady;
	static int summonTimer;
	private static int chargeStart;
	private static int chargeLevel;
	public static int pointerX;
	public static int pointerY;
	private static Entity pointerTarget;
	private static int dragStartX;
	private static int dragStartY;
	private static int dragDistance;
	static int achievementCount;
	static short[] achievements;
	private static boolean[] achievementShown;
	static byte[] switches;
	static int switchCount;
	static byte[] variables;
	static int variableCount;
	static int eventId;
	private static byte[] eventData;
	static byte[] eventFlags;
	static byte difficulty;
	static int playTime;
	static short[] bestiary;
	static boolean bestiaryOpen;
	static int autoSaveInterval;
	static int autoSaveTimer;
	static Entity[] entityPool;
	private static int entityPoolSize;
	static Entity[] visibleEntities;
	static int visibleCount;
	static int[] layerOrder;
	static int drawIndex;
	static int drawCount;
	private static int sortIndex;
	static byte[][] fontData;
	static int[] fontMetrics;
	static boolean fontLoaded;
	static boolean textWrapped;
	static boolean textFinished;
	static boolean textWaiting;
	static boolean textFast;
	private static int textOffset;
	static int[][] choiceRects;
	static int[] choiceValues;
	static int[] choiceX;
	static int[] choiceY;
	static int[] choiceWidths;
	static boolean[] choiceEnabled;
	private static int[][] effectParams;
	private static int[] effectFrames;
	private static int effectIndex;
	static Entity effectSource;
	static boolean effectsEnabled;
	private static int[] effectQueue;
	static Entity[] projectiles;
	static Entity projectileOwner;
	static int projectileCount;
	static int projectileTimer;
	private static int[] weatherParams;
	static byte[][][] cutsceneData;
	static int[] cutsceneFrames;
	private static int[] cutsceneTimes;
	static Overlay overlay;
	private static MainCanvas instance;
	private static Thread thread;
	/**
	 * Declared volatile so that a write made on one thread is seen by a thread that reads it, such
	 * as the loop run by this Runnable.
	 */
	private static volatile boolean running;
	private static boolean paused;
	private static boolean shown;
	private static long frameStart;
	static long frameTime;
	private static int[] fpsHistory;
	static int fps;
	static int frameSkip;
	private static int idleFrames;
	private static int sleepTime;
	private static int lastKey;
	private static int keyPresses;
	private static int keyReleases;
	private static int[] softKeys;
	private static boolean hideNotify;
	private static long pauseTime;
	private static long resumeTime;
	private static int screenWidth;
	private static int screenHeight;
	private static int offsetX;
	private static int offsetY;
	/**
	 * Unlike nearly every other field, this one is per instance.
	 */
	private int repaintCount;
	private static int pointerPressX;
	private static int pointerPressY;
	private static int pointerDragX;
	private static int pointerDragY;
	private static int pointerReleaseX;
	private static int pointerReleaseY;
	private static boolean pointerDown;
	private static int pointerReleaseTime;
	/**
	 * Both start at -1, as pressedKey does, rather than at 0.
	 */
	private int pressedGameAction = -1;
	private int pressedKeyCode = -1;

	/**
	 * Runs once, when the class is initialized and before any static method here runs. The arrays
	 * that it builds only in local variables go out of scope when the block ends.
	 */
	static
	{
		int[] tabIndices = { 0, 4, 5 };
		// Each of the three slots gets a single zeroed 100-byte row.
		saveData = new byte[3][1][100];
		saveFlags = new byte[3];
		recordBuffer = null;
		saveEnabled = true;
		settingsData = null;
		dialogOpen = false;
		byte[] spacing = { 10, 10 };
		dialogSkippable = true;
		dialogTimer = 0;
		portraits = null;
		cursorAnimation = null;
		battleActive = false;
		battleBackground = null;
		battleTarget = null;
		targetIndex = -1;
		partySize = 2;
		enemyTurn = false;
		autoBattle = false;
		commandChosen = false;
		itemIndex = -1;
		attackerIndex = -1;
		defenderIndex = -1;
		damageBase = 62;
		showDamage = true;
		escaped = false;
		statusEffects = new int[8];
		poisoned = false;
		stunned = false;
		shielded = false;
		canAttack = true;
		canDefend = true;
		lastSkill = -1;
		lastItem = -1;
		comboCount = 0;
		inputEnabled = true;
		inputLocked = false;
		touchRect = new int[4];
		touchState = new int[8];
		touchEnabled = true;
		equipment = new int[7];
		equipSlot = -1;
		equipPage = 0;
		// inventories is allocated as two rows of nine, and inventory refers to row 0 itself, so a
		// write through either name changes the same array. inventoryCounts rows hold eight
		// entries, one fewer than an inventory row.
		inventory = (inventories = new int[2][9])[0];
		inventoryCounts = new int[2][8];
		inventoryFull = false;
		shopIndex = -1;
		shopItems = null;
		shopSelection = -1;
		shopOpen = false;
		tileFrame = 0;
		tileTimer = 0;
		mapLoaded = false;
		mapScrolling = false;
		nextMap = -1;
		transitionType = -1;
		transitionData = null;
		keyItems = new byte[3];
		questIndex = -1;
		questDone = false;
		// menuTargets and menuActions both hold ten entries.
		menuTargets = new byte[] { -1, 0, -1, 8, -1, -1, -1, -1, -1, -1 };
		menuActions = new byte[] { 3, 1, 4, 1, 2, 1, 0, 1, -1, -1 };
		short[] iconIds = { 107, 108, 90, 96, 125, 130, 114, 120, 139 };
		short[] iconOffsets = { 3, 13, 24, 30, 18, 31, 38, 35, 305 };
		byte[] limits = { 14, 17 };
		menuColumns = 7;
		menuRows = 12;
		// Holds twelve rows of three values each.
		iconPositions = new byte[][] { { 0, 0, 0 }, { 0, 4, 0 }, { 0, 5, 1 }, { 1, 6, 1 }, { 0, 1, 2 }, { 1, 1, 2 }, { 0, 3, 2 }, { 2, 2, 0 },
				{ 1, 0, 1 }, { 1, 2, 1 }, { 1, 4, 2 }, { 0, 6, 2 } };
		iconIndex = -1;
		iconsVisible = true;
		quickSlots = new int[6];
		quickSlotsChanged = false;
		summonIndex = -1;
		summonActive = false;
		summonReady = false;
		summonTimer = -1;
		chargeStart = -1;
		chargeLevel = -1;
		pointerTarget = null;
		difficulty = 3;
		bestiary = null;
		bestiaryOpen = false;
		autoSaveInterval = 500;
		// Both arrays hold only null references until they are filled; their capacities are 300
		// and 70.
		entityPool = new Entity[300];
		visibleEntities = new Entity[70];
		layerOrder = new int[8];
		fontData = null;
		fontMetrics = new int[5];
		fontLoaded = false;
		textWrapped = false;
		textFinished = false;
		textWaiting = false;
		textFast = false;
		choiceRects = null;
		choiceValues = null;
		choiceX = null;
		choiceY = null;
		choiceWidths = null;
		choiceEnabled = null;
		// Holds eight rows of three values each.
		effectParams = new int[][] { { 60, 1, 0 }, { 16, 32, 0 }, { 11, -1, 1 }, { 4, 30, 1 }, { 5, -1, 1 }, { 12, -1, 1 }, { 7, -1, 1 },
				{ -1, 1, 1 } };
		int[] menuSequence = { 2, 26, 24, 25 };
		effectFrames = new int[] { 29, 33, 71, 73 };
		int[] effectIds = { 19, 17, 68 };
		int[] soundIds = { 25, 112 };
		int[] frameIds = { 63, 64, 60 };
		effectSource = null;
		effectsEnabled = true;
		effectQueue = null;
		projectiles = null;
		int[] grayShades = { 10790052, 6052956, 4079166, 2368548 };
		projectileOwner = null;
		weatherParams = new int[9];
		cutsceneData = null;
		cutsceneFrames = null;
		cutsceneTimes = null;
		new Entity(-256, new int[2]);
		fpsHistory = new int[3];
		softKeys = new int[5];
		hideNotify = false;
		// Press and drag coordinates start at -1, while the release coordinates and release time
		// start at 99999, so the two groups begin with different sentinel values.
		pointerPressX = -1;
		pointerPressY = -1;
		pointerDragX = -1;
		pointerDragY = -1;
		pointerReleaseX = 99999;
		pointerReleaseY = 99999;
		pointerDown = false;
		pointerReleaseTime = 99999;
	}
	
	// saves the current state and sequence in the ring buffer
	static void push()
	{
		// Advances before writing and wraps from 9 back to 0, so ringIndex always names the newest
		// entry. With ten slots, the eleventh push overwrites the slot written by the first.
		if (ringIndex >= 9)
		{
			ringIndex = 0;
		}
		else ringIndex++;
		// Packs state into the low 8 bits and stateSeq into the next 8; for example, state 4 and
		// stateSeq 3 give 4 | 768 = 772. The pair survives the round trip only while each value
		// lies in 0..255.
		ringBuffer[ringIndex] = (short)(state | (stateSeq << 8));
	}
	
	// restores the last saved state and sequence
	static void pop()
	{
		// Reads the newest slot before stepping back, which mirrors push's advance-then-write
		// order.
		state = ringBuffer[ringIndex] & 255;
		// The short is sign-extended when it is read, so the mask is needed. For example, state 4
		// and stateSeq 200 pack to 51204, which is stored as the short -14332. Shifting that value
		// gives 0xFFFFC8, and masking with 255 recovers 200.
		stateSeq = ringBuffer[ringIndex] >>> 8 & 255;
		// Wraps from 0 to 9. Popping more often than pushing returns older leftover entries, or
		// state 0 and sequence 0 from slots that were never written.
		if (ringIndex > 0) ringIndex--;
		else ringIndex = 9;
	}
	
	/**
	 * Switches to a new state and sub-sequence after saving the previous pair, so a later pop
	 * returns to where the game was.
	 */
	static void setState(int newState, int newSeq)
	{
		// Must run before the fields change; if it came after, the ring buffer would store the new
		// state instead of the one being left.
		push();
		state = newState;
		stateSeq = newSeq;
		// Sets the same flag that requestRedraw sets, so every state change also counts as a
		// redraw request.
		loaded = true;
		// Resets the timer, so each entered state starts its own timing from zero.
		updateLastTime = 0;
	}
	
	/**
	 * Always starts the new state at sub-sequence 0, and it pushes like any other change.
	 */
	static void enterState(int newState)
	{
		setState(newState, 0);
	}
	
	/**
	 * Keeps the current state and changes only the sub-sequence. It still pushes, so pop can undo
	 * a sequence change on its own.
	 */
	static void setStateSeq(int seq)
	{
		setState(state, seq);
	}
	
	static void requestRedraw()
	{
		loaded = true;
	}
	
	/**
	 * Assumes menuItems is already allocated with at least two slots, or the first line throws.
	 * The overlay is shown whether or not slot 1 held an animation.
	 */
	static void closeMenu(boolean noani)
	{
		if (menuItems[1] != null)
		{
			clearBackbuffer(0);
			// Points Animation's drawing at the back buffer, so the final frame of the menu is
			// drawn off screen rather than on the display.
			Animation.setGraphics(bGraphics);
			menuItems[1].draw(13, 120, 216, 0);
			menuItems[1].release();
			// Clearing the slot means a repeated call skips the drawing and release and goes
			// straight to the overlay.
			menuItems[1] = null;
		}
		// A noani value of true passes 0 and false passes 1.
		Overlay.show(0, noani ? 0 : 1, true);
	}
	
	/**
	 * Frees layer 1 of the first actor and the loaded resources, then enters state 4 with the
	 * given panel style. It assumes that actors2[0] is not null.
	 */
	static void showPanel(int style)
	{
		Animation target = actors2[0];
		// The checks short-circuit in this order, so layers is never indexed when layerCount is 1
		// or less or when the array is null.
		if (1 < target.layerCount && target.layers != null && target.layers[1] != null)
		{
			// Clears each element before dropping the row itself, so no reference to those
			// elements stays behind in the row.
			for (int k = 0; k < target.layers[1].length; k++)
			{
				target.layers[1][k] = null;
			}
			target.layers[1] = null;
		}
		// Runs before the state switch, so state 4 starts with the resources already released.
		unloadResources();
		// Pushes the state being left, so a later pop can return to it from the panel.
		setState(4, 0);
		panelStyle = style;
	}
}
