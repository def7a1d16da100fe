/*
 * Holds the game's shared state in static fields and provides the helpers a bytecode script
 * interpreter calls to find, move, animate and modify units and to read the saved settings. Units
 * sit in several per-map grids indexed by map, row and column, and findEntity turns a type code
 * plus those coordinates into one unit, which most command helpers then act on. A script position
 * is byteIndex into dialogBytes plus eventX and eventY. seekScript and setupScriptState set that
 * position and hand control to Painter.startScript, after which Painter.stepScript advances it.
 * pushState and popState save and restore the position on a small stack. clearSceneState drops the
 * script buffers, so they must be assigned again before any script helper runs.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements
	Painter2, Runnable {

	static int subState;
	static boolean loaded;
	static Sprite2[] fonts;
	static int frameCount;
	static int frameDelay = 50;
	static boolean firstEntry = true;
	static Graphics backGraphics;
	static int itemCount;
	static short[] packedShorts;
	/**
	 * Single-byte placeholder that loadSaveRecord writes twice into a newly created, empty record
	 * store.
	 */
	private static byte[] emptyRecord = new byte[1];
	static boolean musicOn = true;
	private static boolean rFlag = true;
	static int cacheRow;
	static byte charIndex;
	static int[] pathX = new int[100];
	static byte currentMenu2;
	static byte[] buttonBytes = new byte[10];
	static int clipStepX;
	static int[] indexPair = new int[2];
	static int cameraX2;
	static int cameraY;
	static int offsetX;
	static int offsetY;
	static int dragY;
	static boolean autoScroll = true;
	static int[] bounds = new int[4];
	static short[][] unitStats;
	static int cursorIndex;
	static byte[][][] cellData;
	static byte[] cooldowns;
	static boolean fireHeld2;
	static Sprite2 selectedObject;
	static int timerY;
	static int inputFlags;
	static Unit focusUnit;
	static int sceneA;
	static int sceneB;
	static int sceneC;
	static int sceneD;
	static int lastHealth;
	static int lastAmmo;
	static int lastLevel;
	static int lastScore;
	static int actionCount;
	static Unit[][][] entityGrid;
	static Unit[][][] enemyUnits;
	static Unit[][][] layer8;
	static Unit[][][] layer2;
	static Unit[][][] entityCells;
	static Unit[][][] fixedUnits;
	static Unit player2;
	static Unit[] allUnits;
	static int currentLevel;
	static Unit[][][] buildings;
	static Unit[][][] cellObjects;
	static int[][] eventIds;
	static int currentMapX;
	static int currentMapY;
	static int savedMapIndex;
	static int cursorY;
	static int lastIndexB;
	static boolean inBattle;
	static int checksum;
	static int loadMode;
	static int difficulty;
	static byte[] mapIndexBytes;
	static boolean newGameFlag;
	static int[] startMapIds;
	static byte[] mapBytes;
	static int[] stateOffsets;
	static byte[] dialogBytes;
	static int[] scriptOffsets;
	static boolean[] flagsArray;
	static byte[] saveBuffer;
	/**
	 * Each entry packs a script position as byteIndex in the high 32 bits, eventY in bits 16 to 31
	 * and eventX in the low 16 bits; pushState can fill indices 0 to 9, so it needs ten entries.
	 */
	private static long[] undoStack;
	/**
	 * Index of the top undoStack entry; popState does nothing once it is below zero.
	 */
	static int stackTop;
	static int byteIndex;
	static int eventX;
	static int eventY;
	static Unit activeEntity;
	static boolean scriptInstant;
	static boolean scriptReady;
	/**
	 * Sequence that releaseTouch restores on the active entity, with -1 meaning none.
	 */
	private static int pendingX;
	/**
	 * Sequence the active entity must still be playing for releaseTouch to restore pendingX.
	 */
	private static int pendingY;
	public static int lastScrollX;
	public static int lastScrollY;
	private static Unit activeScene;
	private static int menuTimer;
	private static int panelTimer;
	private static int pressStateC;
	static int scrollDelta;
	/**
	 * Expected order of script indices; markPathVisited skips negative entries when matching.
	 */
	static short[] pathNodes;
	/**
	 * Indexed by script index, so markPathVisited records each script only on its first
	 * completion.
	 */
	private static boolean[] visitedFlags;
	/**
	 * Script indices in the order they were first completed; updatePathing replays every entry
	 * that is not negative.
	 */
	static byte[] slotOwners;
	static int pathLength;
	static byte[] nodeFlags;
	static int pathCursor;
	static int chosenIndex;
	private static byte[] saveBuffer2;
	static byte saveFlags;
	static int pendingFlag;
	static byte[][] animFrames;
	static long frameDelta;
	static int heldKeys;

	/**
	 * Zeroes the bytes that loadSaveRecord fills from offset 6 of the save record.
	 */
	static void clearSaveBuffer() {
		for (int i = 0; i < mapIndexBytes.length; i++)
			mapIndexBytes[i] = 0;
	}

	static void clearSceneState() {
		mapBytes = null;
		stateOffsets = null;
		dialogBytes = null;
		scriptOffsets = null;
		flagsArray = null;
		saveBuffer = null;
		undoStack = null;
		activeEntity = null;
	}

	// packs byteIndex, eventY and eventX into one stack entry
	static void pushState() {
		// Pushes beyond the tenth entry are dropped silently.
		if (stackTop < 9) {
			stackTop++;
			// Example: byteIndex 5, eventY 2 and eventX 3 pack to 0x0000000500020003; eventY and
			// eventX keep only 16 bits each.
			undoStack[stackTop] = (long) byteIndex << 32 | (eventY & 0xffff) << 16 | eventX & 0xffff;
		}
	}

	static void popState() {
		if (stackTop >= 0) {
			// eventY and eventX come back in the range 0 to 65535 because of the masks.
			byteIndex = (int) (undoStack[stackTop] >> 32);
			eventY = (int) (undoStack[stackTop] >> 16 & 0xffffL);
			eventX = (int) (undoStack[stackTop] & 0xffffL);
			stackTop--;
		}
	}

	/**
	 * Each kind is tested with its own rule; kind 14 uses attrs[0] as a row of unitStats and needs
	 * column 9 to be zero, and kind 0 never counts for player2.
	 */
	static boolean canInteract(Unit unit) {
		if (((unit.kind == 11) || (unit.kind == 1))
				&& (unit.attrs[9] == 1))
			return true;
		if ((unit.kind == 14) && (unitStats[unit.attrs[0]][9] == 0))
			return true;
		// checkComplete runs only when attrs[20] is not 1.
		if ((unit.kind == 16) && ((unit.attrs[20] == 1) || checkComplete(unit)))
			return true;
		if ((unit.kind == 0) && (unit != player2) && 
			(unit.attrs[24] == 1))
			return true;
		// The length check runs first, so Unit.isTriggered only sees units whose attrs has at
		// least nine entries.
		if ((unit.kind == 10) && 
			(unit.attrs.length >= 9) && 
			Unit.isTriggered(unit))
			return true;
		return false;
	}

	/**
	 * Applies only to kind 1 and kind 2 entities, clearing the done mark of the slot stored in
	 * attrs[22].
	 */
	static void applySelectedAction() {
		if ((activeEntity != null) && 
			 ((activeEntity.kind == 1) || 
			  (activeEntity.kind == 2)))
			unmarkSlotDone(activeEntity.attrs[22]);
	}

	static void releaseTouch() {
		// The saved sequence is restored only if pendingY is still playing, so a sequence started
		// in the meantime is kept; the pending pair is cleared in every case.
		if ((activeEntity != null) && 
			((activeEntity.kind == 1) || 
			 (activeEntity.kind == 2)) && 
			 (pendingX > -1) && 
			  (activeEntity.sprite.sequence == pendingY))
			activeEntity.sprite.setSequence(pendingX);
		pendingX = -1;
		pendingY = -1;
	}

	/**
	 * Records in dialogBytes are a type byte, a count byte, then count two-byte items, so each
	 * spans 2 + 2*count bytes. At most count records are scanned from start. The result is the
	 * offset of the first record whose type equals key, or -1. Example: a record at 10 with count
	 * 3 moves the scan to 18.
	 */
	static int findIndex(int start, int count, int key) {
		int pos = start;
		int found = -1;
		for (int n = 0; n < count; n++) {
			int type;
			if ((type = dialogBytes[pos] & 0xff) == key) {
				found = pos;
				break;
			}
			pos += 2 + (dialogBytes[pos + 1] << 1);
		}
		return found;
	}

	/**
	 * Kind 0 keeps its state index in attrs[23] and every other kind in attrs[8], the same split
	 * setEntityPending uses.
	 */
	private static int getStateIndex(Unit unit) {
		int index;
		switch (unit.kind) {
			case 0:
				index = unit.attrs[23];
				break;
			default:
				index = unit.attrs[8];
				break;
		}
		return index;
	}

	/**
	 * A state's block in mapBytes runs from its stateOffsets entry to the next one, in 7-byte
	 * entries; the last state is taken as one entry. Example: offsets {0, 21} give state 0 three
	 * entries, so slot 5 is clamped to 2 at offset 14. Each entry holds the script offset, read at
	 * byte 2, and eventY at byte 6.
	 */
	static boolean setupScriptState(int index) {
		int slot = index;
		int stateIndex = getStateIndex(activeEntity);
		int base = stateOffsets[stateIndex];
		Unit entity;
		int stateIndex2 = getStateIndex(entity = activeEntity);
		int start;
		int end = (start = stateOffsets[stateIndex2]) + 7;
		if (stateIndex2 < stateOffsets.length - 1)
			end = stateOffsets[stateIndex2 + 1];
		int count = (end - start) / 7;
		if (slot >= count)
			slot = count - 1;
		
		int offset = base + slot * 7;
		byteIndex = readInt(mapBytes, offset + 2);
		eventY = mapBytes[offset + 6] & 0xff;
		scriptReady = true;
		return Painter.startScript();
	}

	/**
	 * flagsArray is consulted only while subState is 1.
	 */
	static boolean isFlagSet() {
		if (subState == 1)
			return flagsArray[eventX];
		return false;
	}

	/**
	 * A negative index means there is no script, and true is returned as if it had finished.
	 * Otherwise eventX keeps the index, which runUntilWait passes to markPathVisited, and eventY
	 * is taken from saveBuffer for that index.
	 */
	static boolean seekScript(int index) {
		if (index >= 0) {
			eventX = index;
			byteIndex = scriptOffsets[index];
			eventY = saveBuffer[index];
			scriptInstant = false;
			scriptReady = true;
			return Painter.startScript();
		}
		return true;
	}

	static boolean isTerminatorOpcode(int opcode) {
		switch (opcode) {
			case 140:
			case 167:
			case 124:
			case 125:
			case 145:
			case 138:
				return true;
			default:
				return false;
		}
	}

	// runs the script up to opcode 159 at once
	static boolean runUntilWait() {
		boolean done = false;
		// Runs only when actions are pending and bit 16 of heldKeys is held. scriptInstant stays
		// true during the loop so the guarded writes in setEntityPending and the field setters are
		// not skipped.
		if ((actionCount > 0) && 
			((heldKeys & 65536) != 0)) {
			actionCount = 0;
			scriptInstant = true;
			int opcode;
			do {
				// The opcode is read before the step, so the step that runs opcode 159 is the last
				// one.
				opcode = dialogBytes[byteIndex] & 0xff;
				done = Painter.stepScript();
			} while (opcode != 159 && !done);
			scriptInstant = false;
			if (done)
				markPathVisited(eventX);
			return done;
		}
		return done;
	}

	/**
	 * Acts on the opcode at byteIndex. With flag true it draws the overlay for 151 and the
	 * buildings whose attrs[10] is 4 for 154. With flag false it draws text for 151 and the HUD
	 * layer for 157, plus an icon while actions are pending.
	 */
	private static void drawOverlayWithFlag(Graphics graphics, boolean flag) {
		int opcode;
		switch (opcode = dialogBytes[byteIndex] & 0xff) {
			case 151:
				if (flag)
					drawOverlay(graphics);
				else
					Painter.drawText(graphics);
				break;
			case 154:
				if (flag) {
					for (int i = 0; i < buildings[currentMapX][currentMapY].length; i++) {
						Unit unit;
						if ((unit = buildings[currentMapX][currentMapY][i]).attrs[10] == 4)
							unit.draw(graphics, true);
					}
				}
				break;
			case 157:
				if (!flag)
					paintHudLayer(graphics);
				break;
		}
		if (((flag ? 0 : 1) != 0) && 
			(actionCount > 0)) {
			Board.drawIcon(graphics, 2, 8, 0, 43);
		}
	}

	static Unit findEntity(int type, int mapX, int row, int col) {
		// Type 1 is player2 and type 0 the active entity. Other types index per-map grids, with a
		// negative mapX meaning the current map. Type 7 uses only col, as an index into allUnits.
		// Types 4 and 14 both read entityCells, and unlisted types give null.
		Unit unit = null;
		if (type == 1)
			unit = player2;
		else if (type == 0)
			unit = activeEntity;
		else {
			if (mapX < 0) {
				mapX = currentMapX;
			}
			switch (type) {
				case 2:
					unit = layer2[mapX][row][col];
					break;
				case 3:
					unit = enemyUnits[mapX][row][col];
					break;
				case 4:
					unit = entityCells[mapX][row][col];
					break;
				case 5:
					unit = buildings[mapX][row][col];
					break;
				case 6:
					unit = entityGrid[mapX][row][col];
					break;
				case 7:
					unit = allUnits[col];
					break;
				case 8:
					unit = layer8[mapX][row][col];
					break;
				case 10:
					unit = fixedUnits[mapX][row][col];
					break;
				case 12:
					unit = cellObjects[mapX][row][col];
					break;
				case 14:
					unit = entityCells[mapX][row][col];
					break;
			}
		}
		return unit;
	}

	//   Note: plays an animation sequence on an entity
	static void placeEntity(int type, int mapX, int row, int
		col, int sequence, int frame, int dir, int kind) {
		Unit unit;
		// For kind 0 units a sequence of -1 asks Unit.pickSequence to choose one from the
		// direction, the kind group's flag bits and attrs[28]; kinds outside 0 to 7 pass no bits.
		if ((unit = findEntity(type, mapX, row, col)) != null) {
			if (unit.kind == 0) {
				// Animating player2 clears scriptReady.
				if (unit == player2)
					scriptReady = false;
				if (sequence == -1) {
					int slotValue = unit.attrs[28];
					int flagBits = 0;
					switch (kind) {
						case 4:
						case 5:
						case 3:
							flagBits = 0x1010;
							break;
						case 7:
						case 1:
						case 0:
							flagBits = 0x2040;
							break;
						case 6:
							flagBits = 0x900;
							break;
						case 2:
							flagBits = 0x404;
							break;
					}
					sequence = Unit.pickSequence(unit, dir, kind, flagBits, slotValue);
				}
			}
			// Kind 3 units whose attrs[12] is 101 or -1 never get a new sequence.
			if ((unit.kind != 3) || 
				(unit.attrs[12] != 101)) {
				if ((unit.kind == 3) && 
					(unit.attrs[12] == -1)) {
					return;
				}
				unit.sprite.playSequence(sequence, frame);
			}
		}
	}

	//   Note: places player2 on a tile offset from activeEntity
	static void moveCursor(int dir, int step) {
		if (activeEntity != null) {
			Sprite spriteX;
			// Positions carry 14 fraction bits, so >>14 gives whole units and +8 moves to the
			// middle of a 16-unit cell. Example: posX of 10 gives x 18, and dir 0 with step 2
			// gives x 50 and y 16 less. Kind 11 entities also shift by attrs[3] or attrs[2] cells.
			int x = ((spriteX = activeEntity.sprite).posX >> 14) + 8;
			Sprite spriteY;
			int y = ((spriteY = activeEntity.sprite).posY >> 14) + 8;
			if (dir == 0) {
				x += (step << 4);
				y -= 16;
			}
			else if (dir == 1) {
				x += (step << 4);
				if ((activeEntity.kind == 11))
					y += (activeEntity.attrs[3] << 4);
			}
			else if (dir == 2) {
				x -= 16;
				y += (step << 4);
			}
			else if (dir == 3) {
				if ((activeEntity.kind == 11))
					x += (activeEntity.attrs[2] << 4);
				y += (step << 4);
			}
			// player2 is detached before being repositioned and centered.
			Painter.detach(player2);
			player2.sprite.setPosition(x, y);
			centerOn(player2, 1, currentLevel);
		}
	}

	static void setEntityPending(int type, int mapX, int row, 
		int col, int value, boolean flag) {
		Unit unit;
		if ((unit = findEntity(type, mapX, row, col)) != null) {
			int fieldA = 8;
			int fieldB = 9;
			if (unit.kind == 0) {
				fieldA = 23;
				fieldB = 24;
			}
			if (flag && 
				(!scriptInstant) && 
				(unit.kind == 1) && 
				(unit.attrs[21] == 1))
				return;
			unit.attrs[fieldA] = value;
			unit.attrs[fieldB] = 1;
		}
	}

	/**
	 * The target field depends on the cell's kind; cells of other kinds are left unchanged.
	 */
	static void setLayerValue(int mapX, int row, int col, int value) {
		if (mapX < 0) {
			mapX = currentMapX;
		}
		switch (entityCells[mapX][row][col].kind) {
			case 20:
			case 22:
				entityCells[mapX][row][col].attrs[6] = value;
				break;
			case 24:
				entityCells[mapX][row][col].attrs[2] = value;
				break;
			case 21:
				entityCells[mapX][row][col].attrs[4] = value;
				break;
			case 25:
				entityCells[mapX][row][col].attrs[9] = value;
				break;
		}
	}

	/**
	 * Empty cells are ignored. After attrs[0] is set, kind 21 is refreshed and kind 23 is toggled
	 * to side 0 when the value is 1, or side 1 otherwise.
	 */
	static void setTileState(int mapX, int row, int col, int value) {
		if (mapX < 0) {
			mapX = currentMapX;
		}
		if (entityCells[mapX][row][col] == null) {
			return;
		}
		entityCells[mapX][row][col].attrs[0] = value;
		switch (entityCells[mapX][row][col].kind) {
			case 21:
				Unit.refresh(entityCells[mapX][row][col].attrs);
				break;
			case 23:
				int side = (value == 1) ? 0 : 1;
				Unit.applyToggle(entityCells[mapX][row][col].attrs, side, mapX, row);
				break;
		}
	}

	static void setLayerField(int mapX, int row, int col, int field, int value) {
		if (mapX < 0) {
			mapX = currentMapX;
		}
		Unit unit;
		if ((unit = layer2[mapX][row][col]) != null)
			unit.attrs[field] = value;
	}

	static void addLayerField(int mapX, int row, int col, int field, int delta) {
		if (mapX < 0) {
			mapX = currentMapX;
		}
		layer2[mapX][row][col].attrs[field] += delta;
	}

	/**
	 * Writing field 1 also re-spawns player2 through spawnEntity.
	 */
	static void setCursorField(int field, int value) {
		player2.attrs[field] = value;
		if (field == 1)
			spawnEntity(player2);
	}

	static void setEntityPosition(int type, int mapX, int row, int col, int action,
		int snap, int tileX, int tileY, int auto) {
		Unit unit;
		if ((unit = findEntity(type, mapX, row, col)) != null) {
			// frameDelta, truncated to int, decides whether the unit is selected with a mode or
			// plainly.
			if (action >= (int) frameDelta)
				selectUnitWithMode(unit, action);
			else
				selectUnit(unit);
			// With snap 1 the offsets become tileX and tileY shifted into the same 14-bit fixed
			// point as sprite positions.
			if (snap == 1) {
				int tileYCopy = tileY;
				int tileXCopy = tileX;
				offsetX = tileX << 14;
				offsetY = tileYCopy << 14;
			}
			autoScroll = auto == 1;
		}
	}

	static void swapEntities(int type1, int mapX1, int row1, int 
		col1, int type2, int mapX2, int row2, int col2, int mode, int flag) {
		Unit unit = findEntity(type1, mapX1, row1, col1);
		Unit other = findEntity(type2, mapX2, row2, col2);
		// Only kinds 0 and 1 can swap; any other pair returns without change.
		if (((unit.kind != 1) && 
			(unit.kind != 0)) || 
			((other.kind != 1) && 
			(other.kind != 0)))
			return;
		// Mode 0 swaps at once, while other modes animate the swap and, for a kind 0 first unit,
		// clear scriptReady.
		if (mode == 0)
			Unit.swap(unit, other);
		else {
			if (unit.kind == 0) {
				scriptReady = false;
			}
			Unit.swapAnimated(unit, other, flag != 0);
		}
	}

	static boolean compareEntityField(int type, int mapX, int row, int col,
		int field, int op, int value, int invert) {
		boolean result = false;
		Unit unit;
		int current = (unit = findEntity(type, mapX, row, col)).attrs[field];
		// Ops 0 to 5 are ==, !=, <, >, <= and >=; any other op yields false before the inversion.
		// Example: current 3, op 2, value 5 gives true, and invert 1 turns it to false.
		switch (op) {
			case 0:
				result = current == value;
				break;
			case 1:
				result = current != value;
				break;
			case 2:
				result = current < value;
				break;
			case 3:
				result = current > value;
				break;
			case 4:
				result = current <= value;
				break;
			case 5:
				result = current >= value;
				break;
		}
		return result ^= (invert == 1);
	}

	private static void setEntityFieldChecked(Unit unit, int field, int value, boolean flag) {
		if (unit != null) {
			// The write is skipped only for a guarded write to field 11 of a kind 0 unit while the
			// script is not running instantly.
			if (((flag ? 0 : 1) != 0) || 
				(scriptInstant) || 
				(unit.kind != 0) || 
				(field != 11)) {
				unit.attrs[field] = value;
				switch (unit.kind) {
					case 18:
						return;
					case 3:
						// Setting field 10 of a kind 3 unit to 3 releases it and sets mode 0,
						// except when attrs[12] is 101 or -1.
						if ((field == 10) && 
							(value == 3) && 
							(unit.attrs[12] != 101)) {
							if ((unit.kind == 3) && 
								(unit.attrs[12] == -1)) {
								return;
							}
							Unit.release(unit);
							Unit.setMode(unit, 0);
						}
						break;
				}
			}
		}
	}

	// col == -2 applies the field to every entity of the row
	static void setEntityFieldsOf(int type, int mapX, int row, int col,
		int field, int value, boolean flag) {
		// Any other col value targets a single entity through findEntity.
		if (col != -2) {
			Unit unit;
			setEntityFieldChecked(unit = findEntity(type, mapX, row, col), field, value, flag);
			return;
		}
		int rowIndex = row;
		int mapIndex = mapX;
		int typeIndex = type;
		Unit[] units = null;
		// Only the listed types have whole rows here; other types change nothing, and type 7
		// covers every unit regardless of row.
		switch (typeIndex) {
			case 10:
				units = fixedUnits[mapIndex][rowIndex];
				break;
			case 3:
				units = enemyUnits[mapIndex][rowIndex];
				break;
			case 7:
				units = allUnits;
				break;
			case 2:
				units = layer2[mapIndex][rowIndex];
				break;
			case 8:
				units = layer8[mapIndex][rowIndex];
				break;
			case 6:
				units = entityGrid[mapIndex][rowIndex];
				break;
			case 4:
				units = entityCells[mapIndex][rowIndex];
				break;
			case 5:
				units = buildings[mapIndex][rowIndex];
				break;
		}
		if (units != null) {
			for (int i = 0; i < units.length; i++)
				setEntityFieldChecked(units[i], field, value, flag);
		}
	}

	static void addCursorField(int field, int delta, boolean flag) {
		// The same guard as in setEntityFieldChecked protects field 11 of player2.
		if (flag && 
			(!scriptInstant) && 
			(field == 11))
			return;
		player2.attrs[field] += delta;
	}

	static boolean isEntityBlocked(int type, int mapX, int row, int col, boolean clear) {
		// Counts as blocked when the entity is missing or its sprite has finished; clear halts
		// player2 first.
		Unit unit = findEntity(type, mapX, row, col);
		if (clear)
			Unit.halt(player2);
		boolean blocked;
		return (blocked = (unit == null) || unit.sprite.checkFinished());
	}

	static void resetGameState() {
		renderTiles(true);
		activeScene = null;
		// Outside subState 4, player2 becomes the active scene, restarts its sequence at frame 0
		// and has the camera subtracted, with the camera kept in lastScrollX and lastScrollY.
		if (subState != 4) {
			activeScene = player2;
			Unit.setAction(666, activeScene);
			activeScene.sprite.playSequence(activeScene.sprite.sequence, 0);
			activeScene.sprite.posX -= cameraX2;
			activeScene.sprite.posY -= cameraY;
			lastScrollX = cameraX2;
			lastScrollY = cameraY;
		}
		menuTimer = 0;
		scrollDelta = 0;
		pressStateC = 0;
		panelTimer = 0;
		setState(7, 0);
		stopSound();
		int musicId = 20;
		playMusic(20, 1);
	}

	static void startGame(boolean flag) {
		lastScrollY = 0;
		lastScrollX = 0;
		// A true flag starts play, continuing a saved battle when pendingFlag is 1 or otherwise
		// resetting progress and cooldowns before rendering the board. A false flag opens menu 5
		// instead.
		if (flag) {
			Unit.turnCount = 0;
			clearBackbuffer(0);
			if (isSaveModeOne()) {
				inBattle = true;
				newGameFlag = true;
				showPanel(1);
			} else {
				currentMapX = 0;
				currentMapY = 0;
				cursorY = 0;
				lastIndexB = 0;
				checksum = 0;
				clearSaves();
				animFrames = null;
				for (int i = 0; i < cooldowns.length; i++)
					cooldowns[i] = 0;
				// Unit.preloading is true only while the board renders here.
				Unit.preloading = true;
				Board.render(backGraphics);
				Unit.preloading = false;
				showPanel(0);
			}
		} else {
			clearBackbuffer(0);
			openMenu(5, true);
		}
		loaded = false;
	}

	// replays the recorded scripts without sound, then restores the units' positions
	static void updatePathing() {
		// The method continues for loadMode 1, or for loadMode 2 once pathCursor is past 0 or the
		// current map differs from startMapIds[0]; every other case resets pathCursor and returns.
		if ((loadMode != 1) && 
			((loadMode != 2) || 
			((pathCursor <= 0) && 
			(currentMapX == startMapIds[0])))
			) {
			pathCursor = 0;
			return;
		}
		int savedFlags = heldKeys;
		// A fixed key mask replaces heldKeys during the replay and the saved value is restored
		// afterwards.
		heldKeys = 16416;
		// The pixel positions and attrs[11] of every unit are saved so the replay's movements can
		// be undone.
		int[][] pos = new int[allUnits.length][2];
		int[][] lvl = new int[allUnits.length][1];
		for (int i = 0; i < allUnits.length; i++) {
			Sprite spriteX;
			pos[i][0] = (spriteX = allUnits[i].sprite).posX >> 14;
			Sprite spriteY;
			pos[i][1] = (spriteY = allUnits[i].sprite).posY >> 14;
			lvl[i][0] = allUnits[i].attrs[11];
		}
		boolean musicSaved = musicOn;
		musicOn = false;
		Sprite.updatesPerFrame = 1;
		pathLength = 0;
		if (loadMode == 1) {
			// Each recorded script is run to completion, with pathLength set to its slot so the
			// slot numbering is kept; after the loop the increment leaves pathLength one past the
			// last replayed slot, or at 1 in loadMode 2.
			for (int i = 0; i < slotOwners.length; i++) {
				if (slotOwners[i] > -1) {
					pathLength = i;
					boolean done = seekScript(slotOwners[i]);
					while (!done)
						done = Painter.stepScript();
				}
			}
		}
		pathLength++;
		heldKeys = savedFlags;
		musicOn = musicSaved;
		if (loadMode == 1) {
			currentLevel = chosenIndex;
			selectTile((player2 = allUnits[currentLevel]).attrs[26], player2.attrs[27]);
			for (int i = 0; i < allUnits.length; i++) {
				allUnits[i].sprite.setX(pos[i][0]);
				allUnits[i].sprite.setY(pos[i][1]);
				allUnits[i].attrs[11] = lvl[i][0];
			}
		}
		// Dropping the snapshot rows only releases them early, since the arrays are local.
		for (int i = 0; i < allUnits.length; i++) {
			pos[i] = null;
			lvl[i] = null;
		}
	}

	/**
	 * Only the first visit counts and is appended to slotOwners. Negative pathNodes entries from
	 * pathCursor on are skipped, and if the next entry equals index the cursor moves past it.
	 * Example: nodes {-1, 4, 7} with cursor 0 and index 4 set the cursor to 2.
	 */
	static void markPathVisited(int index) {
		if (!visitedFlags[index]) {
			visitedFlags[index] = true;
			slotOwners[pathLength++] = (byte) index;
			int pathIndex;
			for (pathIndex = pathCursor; (pathIndex < pathNodes.length) && 
				(pathNodes[pathIndex] < 0); pathIndex++);
			if ((pathIndex < pathNodes.length) &&
				(pathNodes[pathIndex] == index)) {
				pathCursor = pathIndex + 1;
				// A flagged node resets Painter and the slider, but only when bit 0 of saveFlags
				// is set.
				if ((nodeFlags[pathIndex] == 1) && 
					((saveFlags & 1) != 0)) {
					Painter.reset(false, 0);
					initSlider();
				}
			}
		}
	}

	static boolean isSaveModeOne() {
		if (pendingFlag == 1)
			return true;
		return false;
	}

	static void loadSaveRecord() {
		// With no record, the store "a" is created with two one-byte records if empty, errors are
		// ignored, and fresh data is written by writeSaveData.
		if ((saveBuffer2 = readRecord(1)) == null) {
			int slotCount = 2;
			RecordStore store = null;
			try {
				if ((store = RecordStore.openRecordStore("a", true)).getNumRecords() == 0) {
					for (int i = 0; i < 2; i++)
						store.addRecord(emptyRecord, 0, 1);
				}
			} catch (Exception ex) {
			} finally {
				if (store != null)
					try {
						store.closeRecordStore();
					} catch (Exception ex) {
					}
			}
			writeSaveData();
			return;
		}
		// The record holds pendingFlag, savedMapIndex, checksum, rFlag as 1, difficulty and
		// saveFlags in bytes 0 to 5, then mapIndexBytes, so it must be at least 6 plus that
		// array's length.
		int offset = 0;
		byte[] data = saveBuffer2;
		offset++;
		pendingFlag = data[0] & 0xff;
		data = saveBuffer2;
		offset++;
		savedMapIndex = data[1] & 0xff;
		data = saveBuffer2;
		offset++;
		checksum = data[2] & 0xff;
		data = saveBuffer2;
		offset++;
		rFlag = (data[3] & 0xff) == 1;
		data = saveBuffer2;
		offset++;
		difficulty = data[4] & 0xff;
		data = saveBuffer2;
		offset++;
		saveFlags = data[5];
		for (int i = 0; i < mapIndexBytes.length; i++)
			mapIndexBytes[i] = saveBuffer2[offset++];
	}

}
