/*
 * Models one map object of several kinds, chosen by the type code in its level-data record: the
 * player (28, 38), enemies (24), breakable or collectible items (37), drawn objects (1, 2) and
 * zone objects (5, 6, 13, 36) that react when a box overlaps them. The constructor fills attrs and
 * registers the object in GameEngine slot tables. update then sends each type to the player input
 * machine, the enemy behavior machine, the item state machine or the zone check, and draw renders
 * the object and, through drawFrame, advances its animation. Positions are fixed point with 8
 * fractional bits (256 units are one pixel), and boxes are int[4] of left, top, right, bottom. The
 * player's action, ammo, heading and focus are static and shared with enemy logic, and chaseId and
 * lockedId link the player to one enemy at a time.
 */
import javax.microedition.lcdui.Graphics;

final class GameObject {

	/**
	 * Player position from the previous updatePlayer call, compared each tick to count the ticks
	 * spent standing still.
	 */
	int lastX, lastY;
	/**
	 * Consecutive player updates without movement; class 2 enemies read it to start a ranged
	 * attack and set it to -10 after firing.
	 */
	static int stuckTicks = 0;
	/**
	 * Static, so it is shared: every enemy's updateAi adds one per tick, and class 2 enemies
	 * compare it with 100 and reset it when they attack.
	 */
	static int idleTicks = 0;
	
	int posX, posY;

	/**
	 * Sprite slots shared by all objects (19 entries). An object copies its slot into sprite
	 * through resolveSprite, loadState or setKindSprite; spriteUsed marks the slots that
	 * constructed objects refer to.
	 */
	static BitmapFont[] sprites = null;
	BitmapFont sprite = null;
	public static boolean spriteUsed[] = null;
	/**
	 * Index into sprites, or -1 when the object has no sprite.
	 */
	int spriteIndex = -1;
	int animId;
	int frame;
	int frameTick;
	/**
	 * Flip flags last passed to drawCellSprites: the caller's flags XOR the frame's own low four
	 * flag bits.
	 */
	int drawFlags;
	/**
	 * Bits 0 and 1 mirror the frame offsets along x and y. Zone objects also use 0x1000 as armed,
	 * 0x2000 as re-arm after firing, 0x4000 as already fired and 0x8000 as waiting for the fire
	 * key.
	 */
	int stateFlags;
	/**
	 * When false, drawFrame holds the last frame instead of wrapping, which is the condition
	 * isLastFrame tests.
	 */
	boolean looping = true;
	/**
	 * inactive skips both update and draw; paused skips only update, so a paused object is still
	 * drawn and still animates.
	 */
	boolean inactive;
	boolean paused;
	boolean active;
	/**
	 * Zone rectangle in fixed point, built once by the constructor for types 5, 6, 13 and 36.
	 */
	int hitBox[];
	byte subState;
	int type;
	/**
	 * Per-type attribute array; its length and meaning depend on type (see the enemy list and
	 * typeTemplates below).
	 */
	int attrs[];

	/**
	 * Sprite slots 0, 1, 8 and 9 always count as visible. Every other object is visible when its
	 * screen point lies strictly inside x -32..160 and y -14..192, after the same camera shift and
	 * 18 pixel offset that draw uses.
	 */
	final boolean isOnScreen() {
		if (spriteIndex != 0 && spriteIndex != 1 && spriteIndex != 9 && spriteIndex != 8) {
			int screenX = (posX + GameEngine.cameraX >> 8) + 0;
			int screenY = (posY + GameEngine.cameraY >> 8) + 18;
			// Slot 15 objects are tested 32 pixels lower than their position.
			if (spriteIndex == 15) {
				screenY += 32;
			}
			if (screenX > -32 && screenX < 160 && screenY > -14 && screenY < 192) {
				return true;
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Inclusive overlap of two boxes, so boxes that only share an edge still intersect; for
	 * example right edge 1024 and left edge 1024 overlap.
	 */
	static boolean intersects(int a[], int b[]) {
		return !(a[0] > b[2] || a[2] < b[0] || a[1] > b[3] || a[3] < b[1]);
	}

	/**
	 * Inclusive point-in-box test, used against screenBounds in screen pixels, not fixed point.
	 */
	private static boolean containsPoint(int px, int py, int box[]) {
		return !(px < box[0] || px > box[2] || py < box[1] || py > box[3]);
	}

	/**
	 * Ranges are whole pixels and are shifted into fixed point; each axis is tested separately, so
	 * the area is a rectangle, not a circle.
	 */
	private boolean isWithinRange(int px, int py, int rangeX, int rangeY) {
		return Math.abs(posX - px) <= rangeX << 8 && Math.abs(posY - py) <= rangeY << 8;
	}

	final boolean isNearPoint(int px, int py, int range) {
		return isWithinRange(px, py, range, range);
	}

	/**
	 * Maps a level record to a sprite slot and marks it in spriteUsed, so initSprites must have
	 * run first. Types 1 and 2 take the slot from objData[6], type 37 uses 10 plus its template
	 * index, type 24 picks by objData[6], and any unlisted case stays -1.
	 */
	private static int getSpriteIndex(int objData[]) {
		int index = -1;
		switch(objData[0]) {
		case 1:
		case 2:
			index = objData[6];
			break;

		case 5:
			index = 6;
			break;

		case 24:
			switch(objData[6]) {
			case 1:
				index = 9;
				break;

			case 2:
				index = 8;
				break;

			case 0:
			case 3:
				index = 4;
				break;
			}
			break;

		case 28:
			index = 0;
			break;

		case 38:
			index = 1;
			break;

		case 37:
			index = 10 + objData[5];
			break;

		case 36:
			index = 15;
			break;

		}
		// isDebugMode always returns false, so every slot found here is marked.
		if (index > -1 && !isDebugMode()) {
			spriteUsed[index] = true;
		}
		return index;
	}
	
	public static boolean isDebugMode() {
		return false;
	}

	/**
	 * spriteUsed is recreated on each call, while an existing sprites array keeps its loaded
	 * entries.
	 */
	static void initSprites() {
		spriteUsed = new boolean[19];
		if(sprites == null) {
			sprites = new BitmapFont[19];
		}
	}
	
	/**
	 * Drops the sprite reference held by each actor below GameEngine.values[0], then empties all
	 * 19 slots; sprites must already exist, because this loop does not check it for null.
	 */
	static void clearSprites() {
		// Clear any active references to sprites.
		if(GameEngine.values != null && GameEngine.actors != null) {
			for (int i = 0; i < GameEngine.values[0]; i++) {
				if(GameEngine.actors[i] != null) {
					GameEngine.actors[i].sprite = null;
				}
			}
		}
		
		// Clear any loaded sprites.
		for (int i = 0; i < 19; i++) {
			if(!isDebugMode()) {
				sprites[i] = null;
			}
		}
	}
	
	/**
	 * A type 36 object keeps attrs[3] only when it names a non-null actor slot, otherwise -1. The
	 * sprite reference is then taken from the shared array, so sprites must be loaded before this
	 * runs.
	 */
	final void resolveSprite() {
		switch(type) {
		case 36:
			attrs[3] = validSlot(attrs[3]);
			break;
		}
		if (spriteIndex != -1) {
			sprite = sprites[spriteIndex];
		}
	}

	/**
	 * Accepts 1 up to GameEngine.values[0] - 1 holding a non-null actor; 0, negatives,
	 * out-of-range ids and empty slots give -1.
	 */
	private static int validSlot(int id) {
		if (id > 0 && id < GameEngine.values[0]) {
			if (GameEngine.actors[id] != null) {
				return id;
			}
			return -1;
		}
		return -1;
	}

	/**
	 * Player types run only in game mode 0, and only the object that is the current player, so a
	 * second player record stays idle. Enemies also need mode 0, type 37 items update in any mode,
	 * and zone types only check overlap.
	 */
	final void update() {
		if (inactive) {
			return;
		}
		if (paused) {
			return;
		}
		switch(type) {
		case 28:
			if (GameEngine.gameMode == 0 && player.type == type) {
				updatePlayer();
			}
			break;

		case 38:
			if (GameEngine.gameMode == 0 && player.type == type) {
				updatePlayer();
			}
			break;

		case 24:
			if (GameEngine.gameMode == 0) {
				updateAi();
			}
			break;

		case 37:
			updateMovement();
			break;

		case 36:
		case 5:
		case 6:
		case 13:
			tryTrigger();
			break;

		}
	}

	/**
	 * Enemies cannot be targeted in behaviors 6, 10 and 11, nor the player in actions 8, 11 and
	 * 13; every other object is never targetable.
	 */
	private boolean isTargetable() {
		boolean targetable = false;
		if (type == 24) {
			targetable = attrs[0] != 6 && attrs[0] != 10 && attrs[0] != 11;
		} else if (this == player) {
			targetable = playerAction != 11 && playerAction != 8 && playerAction != 13;
		}
		return targetable;
	}

	private boolean canMoveTo(int px, int py) {
		return isPassable(px, py);
	}

	/**
	 * Rejects points outside the map (mapWidth tiles of 8 pixels, in fixed point). Cheat toggle 3
	 * lets only the player pass anywhere inside the map.
	 */
	private boolean isPassable(int px, int py) {
		if (px >= 0 && py >= 0 && px < GameEngine.mapWidth * 8 << 8 && py < GameEngine.mapHeight * 8 << 8) {
			if (GameEngine.cheatToggles[3] && this == player) {
				return true;
			}
			// Samples the tile under the point and 2 pixels (512) left, right and above it; tile
			// type 12 or -1 at any of the four blocks movement.
			int flags[] = new int[4];
			flags[0] = GameEngine.getTileType(px, py, false);
			flags[1] = GameEngine.getTileType(px - 512, py, false);
			flags[2] = GameEngine.getTileType(px + 512, py, false);
			flags[3] = GameEngine.getTileType(px, py - 512, false);
			for (int i = 0; i < 4; i++) {
				if (flags[i] == 12 || flags[i] == -1) {
					return false;
				}
			}

			// Then a box from 2 pixels left to 2 pixels right, and from the point down 2 pixels,
			// is tested against solid objects and, for the player only, against enemy bodies.
			int hotSpots[] = new int[4];
			hotSpots[0] = px - 512;
			hotSpots[1] = py;
			hotSpots[2] = px + 512;
			hotSpots[3] = py + 512;
			if (hitsObstacle(hotSpots)) {
				return false;
			}
			if (this == player && blockedByObject(hotSpots)) {
				return false;
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Scales the health-bar actor's attrs[4] by 110/150: 150 gives 110 pixels and 75 gives 55.
	 * Values 1 to 3 are raised to 3 so a bar with any life left still shows (3 gives 2 pixels).
	 * healthBarActor must have been set by an enemy constructor.
	 */
	static void drawHealthBar(Graphics g) {
		int barWidth = healthBarActor.attrs[4];
		if(barWidth <= 3 && barWidth > 0) {
			barWidth = 3;
		}
		if (barWidth > 0) {
			g.setColor(0xdd0022);
			g.fillRect(9, 23, (barWidth * 110) / 150, 3);
		}
	}

	final void draw(Graphics g) {
		// Screen pixel position: camera-shifted fixed point shifted down by 8, plus the 18 pixel
		// top offset that screenBounds also uses.
		int drawPosX = (posX + GameEngine.cameraX >> 8) + 0;
		int drawPosY = (posY + GameEngine.cameraY >> 8) + 18;
		if (inactive) {
			return;
		}
		switch(type) {
		case 37:
			// Type 37 items in state 0 (empty) or 5 (reserved) are not drawn.
			if (attrs[0] == 0 || attrs[0] == 5) {
				break;
			}
			drawFrame(g, drawPosX, drawPosY, stateFlags, 0, 0);
			break;

		case 5:
			// A type 5 zone is drawn over the player, not at its own place, while it waits for the
			// fire key (0x8000) and attrs[8] is 1.
			if (attrs[8] == 1 && (stateFlags & 0x8000) != 0) {
				drawPosX = (player.posX + GameEngine.cameraX >> 8) + 0;
				drawPosY = (player.posY + GameEngine.cameraY >> 8) + 18;
				drawFrame(g, drawPosX, drawPosY, stateFlags, 0, 0);
			}
			break;

		case 2:
		case 28:
		case 38:
			drawFrame(g, drawPosX, drawPosY, stateFlags, 0, 0);
			break;

		case 1:
			// Type 1 draws a fixed cell picked by frame and never goes through drawFrame, so it
			// does not animate.
			sprite.drawCellSprites(g, frame, drawPosX, drawPosY, stateFlags, 0, 0);
			break;

		case 36:
			drawFrame(g, drawPosX, drawPosY, stateFlags, 0, 0);
			break;

		case 24:
			drawFrame(g, drawPosX, drawPosY, stateFlags, 0, 0);
			// The target marker shows over the enemy the player has locked while aiming (action 2
			// or 3). markerY moves up by markerSpeed on each draw and wraps, and scanTargets reads
			// its value at the moment of firing to choose a miss, a hit or a perfect hit.
			if (attrs[0] != 7 && attrs[0] != 10 && attrs[0] != 13 && GameEngine.targetActor == this
					&& (playerAction == 2 || playerAction == 3)) {
				if (attrs[3] == 1) {
					// Class 1 enemies shift the marker 7 pixels to one side depending on facing.
					GameEngine.markerX = facing != 0 && facing != 2 ? 7 : -7;
				} else {
					GameEngine.markerX = 0;
				}
				GameEngine.markerY -= GameEngine.markerSpeed;
				if (attrs[3] == 2) {
					// Class 2 uses a fixed cycle that wraps to 6 below -13; the other classes use
					// the engine's start and minimum values.
					if (GameEngine.markerY < -13) {
						GameEngine.markerY = 6;
					}
				} else if (GameEngine.markerY < GameEngine.markerMinY) {
					GameEngine.markerY = GameEngine.markerStartY;
				}
				int arrowX = drawPosX + GameEngine.markerX;
				int arrowY = drawPosY + GameEngine.markerY;
				GameEngine.hudSprites[1].drawCellSprites(g, 2, arrowX, arrowY, 0, 0, 0);
			}
			if (attrs[3] == 2 && attrs[0] == 29) {
				// During class 2 behavior 29 the shot is placed frame/3 of the way from the enemy
				// to the stored target: frame 0 at the enemy, frame 3 at the target. It is drawn
				// only over tile type 0, using cell 23 on frame 0 and cell 24 after that.
				int hazardX = posX + ((attrs[7] - posX) * frame) / 3;
				int hazardY = posY + ((attrs[8] - posY) * frame) / 3;
				if (GameEngine.getTileType(hazardX, hazardY, false) == 0) {
					drawPosX = (hazardX + GameEngine.cameraX >> 8) + 0;
					drawPosY = (hazardY + GameEngine.cameraY >> 8) + 18;
					int cellIndex = frame != 0 ? 24 : 23;
					sprite.drawCellSprites(g, cellIndex, drawPosX, drawPosY, 0, 0, 0);
				}
			}
			break;

		}
	}

	/**
	 * Step per heading in units of a quarter pixel: 0 up, 1 down, 2 left, 3 right, then 4 to 7
	 * diagonal with 3 on each axis so diagonal speed stays close to straight speed. Pairs differ
	 * in bit 0, so heading ^ 1 gives the opposite heading for 0 to 3.
	 */
	static final int dxTable[] = { 0, 0, -4, 4, -3, 3, -3, 3 };
	static final int dyTable[] = { -4, 4, 0, 0, -3, -3, 3, 3 };

	/**
	 * Last hit box built by computeHitBox: slots 0 to 3 are the box, 4 and 5 the position it was
	 * built for, 6 the packed animation and frame.
	 */
	int cachedHitBox[];
	/**
	 * Enemy facing set by moveToward: 0 left, 1 right, 2 up, 3 down; it is added to animation ids.
	 */
	int facing = 0;
	/**
	 * Enemy graphics set; each step adds 42 to every enemy animation id.
	 */
	int variant = 0;
	boolean alerted;
	
	/**
	 * Box 2 pixels (512) around the position on each side, 4 pixels wide, used as the player's
	 * body in zone and collision tests.
	 */
	private int[] getBounds() {
		int b[] = new int[4];
		b[0] = posX - 512;
		b[1] = posY - 512;
		b[2] = posX + 512;
		b[3] = posY + 512;
		return b;
	}
	
	/**
	 * Frame hit box whose top is raised to 4 pixels (1024) above the position. It writes into the
	 * array returned by computeHitBox, which is the cached array itself.
	 */
	private int[] boundsAt(int obstaclePosX, int obstaclePosY) {
		int bounds[] = computeHitBox(obstaclePosX, obstaclePosY, true);
		bounds[1] = obstaclePosY - 1024;
		return bounds;
	}		

	/**
	 * Builds the current frame's box in fixed point at (x, y) and caches it. If the animation and
	 * frame match the cache, the old box is moved by the distance from its stored position: built
	 * at x 2560 with left 1536, a call at x 3072 moves left to 2048. complex adds the frame's
	 * drawing offsets, mirrored by stateFlags bits 0 and 1. The returned array is the cache, so
	 * later calls change it.
	 */
	public final int[] computeHitBox(int x, int y, boolean complex) {
		int stale = 0;
		int hb[] = null;
		if(cachedHitBox != null) {
			hb = cachedHitBox;
		}
		int mp = 0;
		if (hb != null) {
			// Slot 6 holds animId in the top byte and frame in the next byte, so both must fit in
			// 8 bits to compare correctly.
			int cachedAnimId = (hb[6]) & 0xFF000000;
			cachedAnimId >>= 24;
			int cachedFrame = (hb[6]) & 0x00FF0000;
			cachedFrame >>= 16;
			if (animId == cachedAnimId && frame == cachedFrame) {
				int cx = hb[4];
				int cy = hb[5];
				int stepX = x - cx;
				int stepY = y - cy;
				hb[0] += stepX;
				hb[2] += stepX;
				hb[1] += stepY;
				hb[3] += stepY;
				hb[4] += stepX;
				hb[5] += stepY;
				return hb;
			} else {
				stale = 1;
			}
		}
		if (hb == null || stale == 1) {
			// Each frame has 5 bytes in mapTable: cell low byte, duration in ticks, x offset, y
			// offset, then flags whose low 4 bits are flips and whose top two bits (0xc0), shifted
			// left by 2, become cell bits 8 and 9. For example byte 0 = 5 and byte 4 = 0x40 give
			// cell 261.
			mp = (sprite.animFirstFrames[animId] + frame) * 5;
			int cell = sprite.mapTable[mp] & 0xff;
			int cellHigh = sprite.mapTable[mp + 4] & 0xc0;
			cellHigh <<= 2;
			cell |= cellHigh;
			int flipFlags = stateFlags ^ (sprite.mapTable[mp + 4] & 0xf);
			int ox = 0;
			int oy = 0;
			if(complex) {
				if ((stateFlags & 1) != 0)
					ox = -sprite.mapTable[mp + 2];
				else
					ox = sprite.mapTable[mp + 2];
				if ((stateFlags & 2) != 0)
					oy = -sprite.mapTable[mp + 3];
				else
					oy = sprite.mapTable[mp + 3];
			}
			if(hb == null) {
				hb = new int[7];
			}
			sprite.getBounds(cell, flipFlags, 3, hb);
			// getBounds gives a box in pixels around the cell; adding the offset and shifting left
			// 8 converts it to fixed point around (x, y).
			hb[0] = x + (hb[0] + ox << 8);
			hb[1] = y + (hb[1] + oy << 8);
			hb[2] = x + (hb[2] + ox << 8);
			hb[3] = y + (hb[3] + oy << 8);
			hb[4] = x;
			hb[5] = y;
			// animation id and frame the box was built for
			hb[6] = (animId << 24) | (frame << 16); 
			cachedHitBox = hb;
		}
		return hb;
	}
	
	/**
	 * Zone types accept event 11 (arm and clear the fired flag), 12 (disarm) and 5 (fire now
	 * through applyEffect). Every type then accepts 20/21 (activate/deactivate), 22/23
	 * (pause/unpause), 25 (set type 0, which update and draw do not handle) and 26 (set subState
	 * from data).
	 */
	final void onEvent(int eventId, int data) {
		switch(type) {
		case 5:
		case 6:
		case 13:
			switch (eventId) {
			case 11:
				stateFlags |= 0x1000;
				stateFlags &= 0xffffbfff;
				break;

			case 12:
				stateFlags &= 0xffffefff;
				break;

			case 5:
				stateFlags &= 0xffffbfff;
				applyEffect();
				break;

			}
			break;
		}
		switch(eventId) {
		case 23:
			paused = false;
			break;

		case 21:
			inactive = true;
			break;

		case 20:
			inactive = false;
			break;

		case 22:
			paused = true;
			break;

		case 25:
			type = 0;
			break;

		case 26:
			subState = (byte) data;
			break;

		}
	}

	/**
	 * Packs the object into a 30-byte record with ints stored big-endian: uid at 0 to 3, posX at 4
	 * to 7, posY at 9 to 12, state flags from 13, animation id, frame and tick as single bytes at
	 * 17 to 19, packed flags at 20 to 23, spriteIndex at 24, and for items their state and kind at
	 * 28 and 29. Bytes 8 and 25 to 27 stay zero.
	 */
	final byte[] saveState() {
		byte bytes[] = new byte[30];
		// UID
		bytes[0] = (byte) (uid >>> 24);
		bytes[1] = (byte) (uid >>> 16);
		bytes[2] = (byte) (uid >>> 8);
		bytes[3] = (byte) (uid & 0xFF);
		
		// PosX
		bytes[4] = (byte) (posX >>> 24);
		bytes[5] = (byte) (posX >>> 16);
		bytes[6] = (byte) (posX >>> 8);
		bytes[7] = (byte) (posX & 0xFF);
		
		// PosY
		bytes[9] = (byte) (posY >>> 24);
		bytes[10] = (byte) (posY >>> 16);
		bytes[11] = (byte) (posY >>> 8);
		bytes[12] = (byte) (posY & 0xFF);
		
		// State flags
		bytes[13] = (byte) (stateFlags >>> 24);
		bytes[14] = (byte) (stateFlags >>> 16);
		bytes[15] = (byte) (stateFlags >>> 8);
		bytes[16] = (byte) (stateFlags & 0xFF);
		bytes[13] = (byte) stateFlags;
		
		// Animation stuff.
		bytes[17] = (byte) animId;
		bytes[18] = (byte) frame;
		bytes[19] = (byte) frameTick;
		
		bytes[24] = (byte) spriteIndex;
		
		byte inactiveFlag = (byte) (inactive ? 1 : 0);
		byte pausedFlag = (byte) (paused ? 1 : 0);
		byte loopingFlag = (byte) (looping ? 1 : 0);
		// inactive, paused and looping take one byte each above the subState byte; loadState
		// treats only a value of exactly 1 as true.
		int packed = (inactiveFlag << 24) | (pausedFlag << 16) | (loopingFlag << 8) | (subState & 0xFF);
		
		bytes[20] = (byte) (packed >>> 24);
		bytes[21] = (byte) (packed >>> 16);
		bytes[22] = (byte) (packed >>> 8);
		bytes[23] = (byte) (packed & 0xFF);
		if(type == 37) {
			bytes[28] = (byte) attrs[0];
			bytes[29] = (byte) attrs[3];
		}
		return bytes;
	}

	/**
	 * Reads the saveState layout back. uid and type are not read, so this must be called on an
	 * object already built from the same level record; type decides whether the item bytes are
	 * restored. spriteIndex -1 is saved as 0xFF and reads back as -1 because bytes sign-extend.
	 */
	final void loadState(byte bytes[]) {
		posX = ((bytes[4] & 0xFF) << 24) | ((bytes[5] & 0xFF) << 16) | ((bytes[6] & 0xFF) << 8) | (bytes[7] & 0xFF);
		posY = ((bytes[9] & 0xFF) << 24) | ((bytes[10] & 0xFF) << 16) | ((bytes[11] & 0xFF) << 8) | (bytes[12] & 0xFF);
		stateFlags = ((bytes[13] & 0xFF) << 24) | ((bytes[14] & 0xFF) << 16) | ((bytes[15] & 0xFF) << 8) | (bytes[16] & 0xFF);
		animId = bytes[17];
		frame = bytes[18];
		frameTick = bytes[19];
		spriteIndex = bytes[24];
		if(type == 37) {
			attrs[0] = bytes[28];
			attrs[3] = bytes[29];
		}
		int packed = ((bytes[20] & 0xFF) << 24) | ((bytes[21] & 0xFF) << 16) | ((bytes[22] & 0xFF) << 8) | (bytes[23] & 0xFF);
		inactive = ((packed & 0xFF000000) >> 24) == 1;
		paused = ((packed & 0x00FF0000) >> 16) == 1;
		looping = ((packed & 0x0000FF00) >> 8) == 1;
		subState = (byte) (packed & 0xFF);
		if (spriteIndex != -1) {
			sprite = sprites[spriteIndex];
		}
	}

	/**
	 * Asking again for the current animation does not restart it, so callers may call this every
	 * tick.
	 */
	public final void setAnimation(int newAnimId) {
		if (animId != newAnimId) {
			animId = newAnimId;
			frame = 0;
			frameTick = 0;
		}
	}

	/**
	 * Draws the current cell and advances the animation by one tick as a side effect, so
	 * isLastFrame and every state that waits for an animation to end only progress while the
	 * object is drawn. Returns the frame after advancing.
	 */
	public final int drawFrame(Graphics g, int x, int y, int flags, int offsetX, int offsetY) {
		// Undo the tick below so the animation holds while the engine is stopped or in state 7.
		if (!GameEngine.isPlaying() || GameEngine.gameMode == 7) {
			frameTick--;
		}
		int mp = (sprite.animFirstFrames[animId] + frame) * 5;
		int cell = sprite.mapTable[mp] & 0xff | (sprite.mapTable[mp + 4] & 0xc0) << 2;
		int dx;
		// The offsets point the opposite way from computeHitBox, and the cell is drawn at x - dx;
		// with no flip and offsetX 0 the cell lands at x plus the map offset, the same place the
		// hit box uses.
		if ((flags & 1) != 0) {
			dx = offsetX + sprite.mapTable[mp + 2];
		} else {
			dx = offsetX - sprite.mapTable[mp + 2];
		}
		int dy;
		if ((flags & 2) != 0) {
			dy = offsetY + sprite.mapTable[mp + 3];
		} else {
			dy = offsetY - sprite.mapTable[mp + 3];
		}
		drawFlags = flags ^ (sprite.mapTable[mp + 4] & 0xf);
		sprite.drawCellSprites(g, cell, x - dx, y - dy, drawFlags, dx, dy);
		// A frame lasts mapTable[mp + 1] ticks. At the end of a non-looping animation, frame moves
		// back to the last index and frameTick stays at or above the duration: with 3 frames of 2
		// ticks, frame becomes 3, returns to 2, and isLastFrame then reports true.
		if (++frameTick >= (sprite.mapTable[mp + 1] & 0xff)) {
			if (++frame >= sprite.getAnimFrameCount(animId)) {
				if (looping) {
					frameTick = 0;
					frame = 0;
				} else {
					frame--;
				}
			} else {
				frameTick = 0;
			}
		}
		return frame;
	}
	
	public GameObject() {
		attrs = new int[4];
	}
	
	/**
	 * objData layout: [0] type, [1] uid, [2] and [3] position in pixels as signed 16-bit values,
	 * [4] attribute count for player and zone types with the attributes from [5]; the other types
	 * read fixed fields. ent is this object's actor slot index, recorded in the engine's per-type
	 * slot lists.
	 */
	public GameObject(int objData[], int ent) {
		type = objData[0];
		// Casting to short sign-extends the 16-bit value before the shift, so 0xFFF0 becomes -16
		// pixels, stored as -4096.
		posX = ((short) objData[2]) << 8;
		posY = ((short) objData[3]) << 8;
		spriteIndex = getSpriteIndex(objData);
		uid = (short) objData[1];
		if (spriteIndex > -1) {
			// Objects with a sprite record their slot in spriteActorSlots, counted by
			// GameEngine.values[1].
			GameEngine.spriteActorSlots[GameEngine.values[1]] = (short) ent;
			GameEngine.values[1]++;
		}
		switch(type) {
		case 28:
		case 38: {
			// Player records copy n attributes (type 38 gets 4 extra zeroed slots). resetPlayer
			// then reads attrs[1], attrs[3] and attrs[4], so a player record needs at least 5
			// attributes.
			int n = objData[4];
			int count = n;
			if (type == 38) {
				count += 4;
			}
			if (n > 0) {
				attrs = new int[count];
				for (int i = 0; i < n; i++) {
					attrs[i] = objData[5 + i];
				}

			}
			player = this;
			resetPlayer();
			break;
		}

		case 37:
			attrs = new int[34];
			// Items fill all 34 attributes from a template, and every item joins pickupSlots
			// (count values[28]). Those loaded empty (behavior 0) also join sparePickupSlots
			// (count values[29]), which spawnUnit reuses for dropped items.
			loadTemplate(objData);
			subState = 0;
			inactive = false;
			GameEngine.pickupSlots[GameEngine.values[28]] = ent;
			GameEngine.values[28]++;
			if (objData[7] == 0) {
				GameEngine.sparePickupSlots[GameEngine.values[29]] = ent;
				GameEngine.values[29]++;
			}
			break;

		case 2:
			if(spriteIndex == 6) {
				switchSprite = this;
			}
			// objData[7] is the starting animation; objData[9] of 0 starts the object inactive.
			int defaultFrame = objData[7];
			setAnimation(defaultFrame);
			subState = (byte) objData[5];
			attrs = new int[1];
			attrs[0] = objData[10];
			if (objData[9] == 0) {
				inactive = true;
			}
			break;

		case 1:
			attrs = new int[1];
			attrs[0] = objData[5];
			frameTick = -1;
			animId = 0;
			// frame holds the cell index that draw uses directly.
			frame = objData[7];
			subState = (byte) objData[5];
			break;

		case 24:
			// Enemies: class from objData[9], speed from objData[10], hit points from objData[11]
			// (copied to attrs[4] and attrs[6]), attack from objData[12], drop type from
			// objData[14]. attrs[0] stays 0, so each enemy starts in behavior 0, and the -1
			// targets at 7 and 8 mean no target is stored.
			attrs = new int[14];
			int idleFrames = objData[7];
			setAnimation(idleFrames);
			subState = (byte) objData[5];
			attrs[2] = objData[10];
			attrs[3] = objData[9];
			attrs[6] = objData[11];
			attrs[4] = objData[11];
			attrs[5] = 0;
			attrs[7] = -1;
			attrs[8] = -1;
			attrs[9] = objData[12];
			attrs[10] = objData[6];
			attrs[12] = objData[14];
			attrs[1] = 1;
			attrs[11] = -1;
			if (objData[8] == 0) {
				inactive = true;
			}
			// Enemies whose objData[6] is 1 or 2 (slots 9 and 8) become the actor whose health
			// drawHealthBar shows; if several exist, the last one built wins.
			if(spriteIndex == 9 || spriteIndex == 8) {
				healthBarActor = this;
			}
			// variant
			if(objData[6] == 0) {
				variant = 0;
			} else if(objData[6] == 3) {
				variant = 1;
			}
			GameEngine.enemySlots[GameEngine.values[19]] = ent;
			GameEngine.values[19]++;
			break;

		case 5:
		case 6:
		case 13: {
			// Zone types copy n attributes (type 5 gets 2 extra slots, needed because it writes
			// attrs[8] below). The box starts at the position and is attrs[1] by attrs[2] pixels.
			int n = objData[4];
			int count = n;
			if (type == 5 || type == 36 || type == 41) {
				count += 2;
			}
			if (n > 0) {
				attrs = new int[count];
				for (int i = 0; i < n; i++) {
					attrs[i] = objData[5 + i];
				}

			}
			hitBox = new int[4];
			hitBox[0] = posX;
			hitBox[1] = posY;
			hitBox[2] = posX + (attrs[1] << 8);
			hitBox[3] = posY + (attrs[2] << 8);
			// attrs[0] supplies the zone flags from 0x1000 upward: 1 arms the zone once, and 3
			// arms it and re-arms it after each firing.
			stateFlags |= attrs[0] << 12;
			subState = 6;
			if (type == 5) {
				// For type 5, attrs[6] is copied to attrs[8], the fire-key requirement read by
				// applyEffect and draw.
				attrs[8] = attrs[6];
			}
			GameEngine.triggerSlots[GameEngine.values[33]] = ent;
			GameEngine.values[33]++;
			break;
		}

		case 36: {
			int n = objData[4];
			int count = n;
			if (n > 0) {
				attrs = new int[count];
				for (int i = 0; i < n; i++) {
					attrs[i] = objData[5 + i];
					// Attributes are read as 16-bit signed values, so 65535 becomes -1 and offsets
					// can be negative.
					if (attrs[i] > 32767) {
						attrs[i] -= 65536;
					}
				}

			}
			hitBox = new int[4];
			// The box starts attrs[1], attrs[2] pixels from the position and is attrs[3] by
			// attrs[4] pixels.
			hitBox[0] = posX + (attrs[1] << 8);
			hitBox[1] = posY + (attrs[2] << 8);
			hitBox[2] = hitBox[0] + (attrs[3] << 8);
			hitBox[3] = hitBox[1] + (attrs[4] << 8);
			stateFlags |= attrs[0] << 12;
			subState = 0;
			GameEngine.triggerSlots[GameEngine.values[33]] = ent;
			GameEngine.values[33]++;
			break;
		}

		}
	}

	/**
	 * True only for a non-looping animation sitting on its last frame with its tick count used up,
	 * the hold state drawFrame leaves; a looping animation never reports true.
	 */
	private boolean isLastFrame() {
		int mp = (sprite.animFirstFrames[animId] + frame) * 5;
		if (!looping && frame + 1 == sprite.getAnimFrameCount(animId) && frameTick >= (sprite.mapTable[mp + 1] & 0xff)) {
			return true;
		}
		return false;
	}

	private void resetCounters() {
		requestAction(0);
		moveDx = 0;
		moveDy = 0;
	}

	static byte stance = 0;
	static int clipAmmo = 0, ammo = 0;
	static int healCharges = 0;
	static int keyCount = 0;
	static byte focus = 0;

	/**
	 * Clears queued actions and camera lead, faces heading 3, copies attrs[3] and attrs[4] into
	 * GameEngine.values[8] and values[7], and starts the idle action. attrs[1] of 0 makes the
	 * player start inactive.
	 */
	private void resetPlayer() {
		pendingAction = -1;
		lastAction = -1;
		lastParam = -1;
		pendingParam = -1;
		stance = 0;
		GameEngine.cameraFollow = false;
		GameEngine.focusScreenX = 0;
		GameEngine.focusScreenY = 0;
		GameEngine.focusTargetX = 0;
		GameEngine.focusTargetY = 0;
		subState = 0;
		heading = 3;
		if (attrs[1] == 0) {
			inactive = true;
		}
		GameEngine.values[8] = attrs[3];
		GameEngine.values[7] = attrs[4];
		resetCounters();
	}

	/**
	 * One input mask per heading index, in dxTable order; moveAndAct takes the highest index whose
	 * mask matches the keys.
	 */
	static final int inputMasks[] = { 16388, 131328, 32784, 65600, 2, 8, 128, 512 };

	static int heading = 0;
	// The heading opposite the player's last cancelled step (heading ^ 1), or -1 after a step
	// that was not; updateFocusCamera reads 2 as blocked on the right, 3 left, 0 below, 1 above,
	// and stops its look-ahead on that side.
	static int blockedDirection = -1;
	/**
	 * Current player action code; setAction maps it to an animation and updatePlayer to its
	 * per-tick rules.
	 */
	static int playerAction = 0;
	// Kept in save-header bytes 2 to 4.
	static int playerFrame, playerTimer, playerCounter;
	/**
	 * Action to return to after actions 5 and 6 finish, with pendingParam as its argument.
	 */
	static int pendingAction = 0;
	static int lastAction = 0;
	static int lastParam = 0;
	static int pendingParam = 0;
	/**
	 * Movement for the next tick in fixed point, checked at the end of moveAndAct and applied at
	 * the start of the following call.
	 */
	static int moveDx = 0;
	static int moveDy = 0;

	/**
	 * Sets the player action and its animation and resets subState and GameEngine.values[52].
	 * Animation ids add GameEngine.values[21] (0 right, 1 left, 2 up, 3 down), and idle and walk
	 * also add stance times 4: walking up in stance 1 uses 8 + 2 + 4 = 14. Actions are non-looping
	 * unless a case sets looping.
	 */
	private void setAction(int action, int param) {
		if (action != lastAction) {
			lastAction = action;
		}
		playerAction = action;
		lastParam = param;
		int nextAnimId = -1;
		looping = false;
		subState = 0;
		GameEngine.values[52] = 0;
		switch(action) {
		case 0:
			nextAnimId = 0 + GameEngine.values[21] + (stance << 2);
			looping = true;
			break;

		case 12:
			nextAnimId = 4 + GameEngine.values[21];
			break;

		case 8:
			nextAnimId = 44 + GameEngine.values[21];
			looping = true;
			break;

		case 11:
			nextAnimId = 24 + GameEngine.values[21];
			break;

		case 10:
			nextAnimId = 48 + GameEngine.values[21];
			looping = false;
			break;

		case 13:
			nextAnimId = 25;
			break;

		case 9:
			nextAnimId = 16 + GameEngine.values[21] + (stance << 1);
			looping = false;
			break;

		case 5:
			// Reloading fills clipAmmo up to 10 from ammo; for example 3 clipAmmo and 5 ammo gives 8
			// clipAmmo and 0 ammo.
			int amm = 10 - clipAmmo;
			// When ammo is short, everything left goes into the clip: clipAmmo 3 and ammo 5 need
			// 7, so clipAmmo becomes 8 and ammo 0.
			if (ammo < amm) {
				amm = ammo;
				ammo = 0;
			} else {
				ammo -= amm;
			}
			clipAmmo += amm;
			GameEngine.hudDirty |= 32;
			// The reload returns to param afterwards: 0 when started while idle, 2 when started
			// while aiming.
			pendingAction = param;
			nextAnimId = 40 + GameEngine.values[21];
			break;

		case 2:
			nextAnimId = 28 + GameEngine.values[21];
			looping = true;
			break;

		case 3:
			nextAnimId = 32 + GameEngine.values[21];
			looping = true;
			break;

		case 1:
			nextAnimId = 8 + GameEngine.values[21] + (stance << 2);
			looping =  true;
			break;

		case 4:
			// In stance 0 each shot spends one clip round; in stance 1 the attack loops and spends
			// focus in updatePlayer instead.
			if (stance == 0) {
				--clipAmmo;
				GameEngine.hudDirty |= 32;
				nextAnimId = 36 + GameEngine.values[21];
				break;
			} else {
				nextAnimId = 52 + GameEngine.values[21];
				looping = true;
				break;
			}

		case 6:
			// Switches stance between 0 and 1; updatePlayer then moves straight to pendingAction 0
			// on its next tick.
			stance = (byte) ((stance + 1) % 2);
			GameEngine.hudDirty |= 16;
			GameEngine.hudDirty |= 32;
			nextAnimId = 0 + GameEngine.values[21] + (stance << 2);
			pendingAction = 0;
			break;

		}
		if (nextAnimId != -1) {
			setAnimation(nextAnimId);
		}
	}

	final void requestAction(int action) {
		setAction(action, -1);
	}

	/**
	 * Compares squared fixed-point distances from the player, so an object counts as nearer only
	 * when strictly closer than the current target; with no target every object qualifies.
	 */
	private static boolean isNearerThanTarget(GameObject obj) {
		if (GameEngine.targetActor == null) {
			return true;
		}
		int targetDistance = (player.posX - GameEngine.targetActor.posX) * (player.posX - GameEngine.targetActor.posX)
				+ (player.posY - GameEngine.targetActor.posY) * (player.posY - GameEngine.targetActor.posY);
		int distance = (player.posX - obj.posX) * (player.posX - obj.posX)
				+ (player.posY - obj.posY) * (player.posY - obj.posY);
		if (distance < targetDistance) {
			return true;
		}
		return false;
	}

	private static boolean hasTarget() {
		if (GameEngine.targetActor != null) {
			return true;
		}
		return false;
	}

	/**
	 * Reloading needs stance 0, spare ammo and a clip that is not full at 10.
	 */
	private static boolean canCharge() {
		if (stance == 0 && ammo > 0 && clipAmmo != 10) {
			return true;
		}
		return false;
	}

	/**
	 * Runs one player tick. Focus refills by 1 up to 30, the still counter is updated, then the
	 * current action reads keysPressed (new presses) and keysHeld to pick the next action. Finally
	 * the camera lead is cleared and set again only for the moving actions.
	 */
	private void updatePlayer() {
		if (focus < 30) {
			focus += 1;
			GameEngine.hudDirty |= 32;
		}
		boolean lastFrame = isLastFrame();
		
		if (lastX == posX && lastY == posY) {
			stuckTicks += 1;
		} else {
			lastX = posX;
			lastY = posY;
			stuckTicks = 0;
		}

		switch(playerAction) {
		case 0:
		case 1:
			// In stance 0 the player aims automatically whenever a target exists. After that come
			// stance toggle, fire, heal and reload, and movement only when none of them applies.
			if (hasTarget() && stance == 0) {
				requestAction(2);
				break;
			}
			if ((GameEngine.keysPressed & 2048) > 0) {
				requestAction(6);
				break;
			}
			if ((GameEngine.keysPressed & 262176) > 0) {
				if (stance == 0) {
					requestAction(2);
					break;
				}
				if (stance == 1) {
					requestAction(4);
				}
				break;
			}
			if ((GameEngine.keysPressed & 1024) > 0 && healCharges > 0) {
				useHealing();
				break;
			}
			if ((GameEngine.keysPressed & 1) > 0 && canCharge()) {
				setAction(5, 0);
				break;
			}
			moveAndAct(0, 1);
			break;

		case 2:
		case 3:
			// While aiming, reload returns to aim (param 2). Fire shoots while the clip has
			// rounds, otherwise reloads when ammo remains. With a target the player moves with the
			// aim actions 2 and 3; without one, directional keys go back to idle and walk.
			if ((GameEngine.keysPressed & 1) > 0 && canCharge()) {
				setAction(5, 2);
				break;
			}
			if ((GameEngine.keysPressed & 1024) > 0 && healCharges > 0) {
				useHealing();
				break;
			}
			if ((GameEngine.keysPressed & 262176) > 0) {
				if (clipAmmo > 0) {
					requestAction(4);
					break;
				}
				if (ammo > 0) {
					setAction(5, 2);
				}
				break;
			}
			if ((GameEngine.keysPressed & 2048) > 0) {
				requestAction(6);
				break;
			}
			if (hasTarget()) {
				moveAndAct(2, 3);
				break;
			}
			if ((GameEngine.keysHeld & 246750) > 0 || (GameEngine.keysPressed & 246750) > 0) {
				moveAndAct(0, 1);
				break;
			}
			break;

		case 4:
			// scanTargets runs on every tick the attack animation spends on frame 0.
			if (frame == 0) {
				scanTargets();
			}
			if (stance == 0) {
				if (lastFrame) {
					requestAction(2);
				}
				break;
			}
			if (stance == 1) {
				// Stance 1 keeps attacking while fire is held and focus is above 0, spending 2
				// focus per tick against the 1 refilled above, a net loss of 1; releasing fire or
				// running out of focus returns to idle.
				boolean firing = (GameEngine.keysHeld & 262176) > 0;
				firing = firing && focus > 0;
				if (firing) {
					focus -= 2;
				} else {
					requestAction(0);
				}
			}
			break;

		case 5:
			if (lastFrame) {
				setAction(pendingAction, pendingParam);
			}
			break;

		case 6:
			setAction(pendingAction, pendingParam);
			break;

		case 8:
			// Action 8 starts from takeHit with state 0. Health in GameEngine.values[9] at or
			// below 0 ends it in action 11 and releases the enemy's hold through chaseId.
			if (GameEngine.values[9] <= 0) {
				chaseId = -1;
				requestAction(11);
				break;
			}
			if ((GameEngine.keysPressed & 262176) > 0) {
				++comboCount;
			}
			// Three fire presses end action 8 with action 10 and send every active, targetable
			// enemy within 16 pixels into behavior 7. attrs[1] is set from the player's left or
			// right facing.
			if (comboCount == 3) {
				requestAction(10);
				comboCount = 0;
				for (int i = 0; i < GameEngine.visibleActorCount; i++) {
					GameObject obj;
					if ((obj = GameEngine.visibleActors[i]) == null || obj.type != 24 || obj.inactive || !obj.active
							|| !isNearPoint(obj.posX, obj.posY, 16) || !obj.isTargetable()) {
						continue;
					}
					obj.attrs[1] = GameEngine.values[21] == 1 ? 1 : -1;
					obj.setBehavior(7);
				}

			}
			break;

		case 9:
			if (lastFrame) {
				requestAction(0);
			}
			break;

		case 10:
			if (lastFrame) {
				chaseId = -1;
				requestAction(0);
			}
			break;

		}
		GameEngine.cameraFollow = false;
		GameEngine.focusTargetX = 0;
		GameEngine.focusTargetY = 0;
		// Walking, aiming while walking and action 8 lead the camera twice the heading step in
		// pixels: heading 3 gives x 8, y 0, and heading 4 gives -6, -6.
		switch(playerAction) {
		case 1:
		case 3:
			GameEngine.cameraFollow = true;
			GameEngine.focusTargetX = (8 * dxTable[heading]) >> 2;
			GameEngine.focusTargetY = (8 * dyTable[heading]) >> 2;
			break;

		case 8:
			GameEngine.cameraFollow = true;
			GameEngine.focusTargetX = (8 * dxTable[heading]) >> 2;
			GameEngine.focusTargetY = (8 * dyTable[heading]) >> 2;
			break;

		}
	}

	/**
	 * Does nothing at full health 100. Otherwise it spends one charge for 40 health, capped, so 80
	 * becomes 100.
	 */
	private static void useHealing() {
		if (GameEngine.values[9] == 100) {
			return;
		}
		--healCharges;
		GameEngine.values[9] += 40;
		if (GameEngine.values[9] > 100) {
			GameEngine.values[9] = 100;
		}
		GameEngine.hudDirty |= 2;
		GameEngine.hudDirty |= 64;
		GameEngine.playSound(4);
	}

	/**
	 * Cheat toggle 4 makes the player ignore hits. Otherwise health drops by attack, and state 0
	 * starts action 8 while any other state starts action 9.
	 */
	private void takeHit(int state, int attack) {
		if (GameEngine.cheatToggles[4]) {
			return;
		}
		adjustGauge(-attack);
		switch(state) {
		case 0:
			pendingAction = 8;
			break;

		default:
			pendingAction = 9;
			break;

		}
		pendingParam = -1;
		setAction(pendingAction, pendingParam);
	}

	static int comboCount;

	/**
	 * Hits what the current attack reaches. The first breakable item in reach takes 20 damage and
	 * ends the scan, so enemies after it in the list are not checked. Enemies are then hit by
	 * marker timing in stance 0 or by melee range in stance 1. A sound plays on every call: sound
	 * 2 after a perfect hit, otherwise sound 3.
	 */
	private void scanTargets() {
		boolean perfectHit = false;
		for (int n = 0; n < GameEngine.visibleActorCount; n++) {
			GameObject obj;
			if ((obj = GameEngine.visibleActors[n]).type == 37) {
				if (!obj.canBeHitBy(uid) || !isNearerThanTarget(obj)) {
					continue;
				}
				int rX = (obj.posX - posX) >> 8;
				int rY = (obj.posY - posY) >> 8;
				// An item is in reach when it lies within 50 pixels ahead (rX squared under 2500)
				// and 10 pixels to the side in the facing direction: 0 right, 1 left, 3 down, 2
				// up.
				if (rX * rX >= 2500 || rY * rY >= 100
						|| (rX <= 0 || GameEngine.values[21] != 0) && (rX >= 0 || GameEngine.values[21] != 1)) {
					if (rX * rX >= 100 || rY * rY >= 2500
							|| (rY <= 0 || GameEngine.values[21] != 3) && (rY >= 0 || GameEngine.values[21] != 2)) {
						continue;
					}
				}
				obj.setHitTarget(uid, 20);
				break;
			}
			// The type 37 branch reads obj before any null check, so every visibleActors entry up
			// to visibleActorCount must be non-null.
			if (obj.type != 24 || obj == null || obj.inactive || !obj.active || !obj.isTargetable()) {
				continue;
			}
			switch(stance) {
			case 0:
				if (obj != GameEngine.targetActor) {
					continue;
				}

				// Class 2 enemies can only be shot while rage is nonzero, and then only with the
				// marker between -9 and 2 exclusive; a miss shows label 41.
				if (obj.attrs[3] == 2) {
					if (rage != 0) {
						if (GameEngine.markerY < 2 && GameEngine.markerY > -9) {
							obj.receiveHit(6, 10, false);
						} else {
							GameEngine.labelTimer = 5;
							GameEngine.labelTextId = 41;
						}
					}
					break;
				}
				// The marker inside the hit zone deals 10 damage, and inside the perfect zone 35
				// damage with label 42, except on slot 9 enemies. Outside the hit zone nothing is
				// damaged and label 41 shows.
				if (GameEngine.markerY >= GameEngine.hitZoneTop && GameEngine.markerY <= GameEngine.hitZoneBottom) {
					if (GameEngine.markerY >= GameEngine.perfectZoneTop && GameEngine.markerY <= GameEngine.perfectZoneBottom) {
						obj.receiveHit(6, 35, false);
						perfectHit = true;
						if (obj.spriteIndex != 9) {
							GameEngine.labelTimer = 5;
							GameEngine.labelTextId = 42;
						}
					} else {
						obj.receiveHit(6, 10, false);
					}
				} else {
					GameEngine.labelTimer = 5;
					GameEngine.labelTextId = 41;
				}
				break;

			case 1:
				if (obj.attrs[3] == 2 && rage == 0) {
					continue;
				}
				// Melee reach is 32 pixels against slot 9 enemies and 16 against others. lockCheck
				// needs the enemy on the side the player faces; for up or down facing it must also
				// lie more along y than x.
				int foeMeleeRange = obj.spriteIndex == 9 ? 32 : 16;
				int rX = (obj.posX - posX) >> 8;
				int rY = (obj.posY - posY) >> 8;
				int lockCheck = 0;
				lockCheck |= ((obj.posX < posX && GameEngine.values[21] == 1) || (obj.posX >= posX && GameEngine.values[21] == 0)
						|| (obj.posY >= posY && GameEngine.values[21] == 3 && Math.abs(rX) < Math.abs(rY))
						|| (obj.posY < posY && GameEngine.values[21] == 2 && Math.abs(rX) < Math.abs(rY))) ? 1 : 0;
				// Once an enemy is struck, lockedId keeps later melee hits on it until it leaves
				// its hurt state; with no lock, any enemy in reach and in line of sight can be
				// struck.
				if ((lockedId == obj.uid || (lockedId == -1 && isNearPoint(obj.posX, obj.posY, foeMeleeRange)))) {
					if (GameEngine.hasLineOfSight(obj.posX, obj.posY, posX, posY) && lockCheck != 0) {
						obj.receiveHit(9, 5, false);
						lockedId = obj.uid;
					}
				}
				break;

			}
		}

		if (perfectHit) {
			GameEngine.playSound(2);
		} else {
			GameEngine.playSound(3);
		}
	}

	private void receiveHit(int newBehavior, int damage, boolean upgraded) {
		attackWith(newBehavior, damage);
	}

	/**
	 * Cheat toggle 4 makes any hit deal 10000. A class 1 enemy takes no damage except in behavior
	 * 19, the recovery after its charge; otherwise it only switches to behavior 25.
	 */
	private void attackWith(int newBehavior, int attack) {
		if (GameEngine.cheatToggles[4]) {
			attack = 10000;
		}
		if (attrs[3] == 1 && attrs[0] != 19) {
			setBehavior(25);
			return;
		}
		attrs[4] -= attack;
		setBehavior(newBehavior);
	}

	/**
	 * Walk (param 1) uses speed 1024 and aimed walk (param 3) uses 768, scaled by the heading
	 * table over 4: walking right moves 4*1024>>2 = 1024 (4 pixels) per tick, and diagonally 3
	 * pixels on each axis.
	 */
	private static void setMoveDelta(int param) {
		int speed = 0;
		if (param == 1) {
			speed = 1024;
		} else if (param == 3) {
			speed = 768;
		}
		moveDx = (dxTable[heading] * speed) >> 2;
		moveDy = (dyTable[heading] * speed) >> 2;
	}

	/**
	 * Applies the movement checked on the previous call (not while idle), then chooses the next
	 * step. Pressing a new direction only turns the player and uses action; the step and the
	 * moving action param come on the next call if the heading still matches.
	 */
	private void moveAndAct(int action, int param) {
		if (playerAction != 0) {
			posX += moveDx;
			posY += moveDy;
		}
		moveDx = 0;
		moveDy = 0;

		// Pick the facing direction from the held keys.
		if ((GameEngine.keysHeld & 32784) > 0 || (GameEngine.keysHeld & 128) > 0
				|| (GameEngine.keysHeld & 2) > 0) {
			GameEngine.values[21] = 1;
		} else if ((GameEngine.keysHeld & 65600) > 0 || (GameEngine.keysHeld & 512) > 0
				|| (GameEngine.keysHeld & 8) > 0) {
			GameEngine.values[21] = 0;
		} else if ((GameEngine.keysHeld & 16388) > 0) {
			GameEngine.values[21] = 2;
		} else if ((GameEngine.keysHeld & 131328) > 0) {
			GameEngine.values[21] = 3;
		}
		int newHeading = -1;
		for (int n = 0; n < 8; n++) {
			if ((GameEngine.keysPressed & inputMasks[n]) > 0 || (GameEngine.keysHeld & inputMasks[n]) > 0) {
				newHeading = n;
			}
		}
		
		if (newHeading == heading) {
			setMoveDelta(param);
			requestAction(param);
		} else {
			if (newHeading != -1) {
				heading = newHeading;
			}
			requestAction(action);
		}
		// A planned step is dropped when its screen point falls outside screenBounds or the tile
		// and object test fails; blockedDirection then records the opposite of the heading for the
		// camera code.
		if(moveDx != 0 || moveDy != 0) {
			blockedDirection = -1;
			if (!containsPoint((moveDx + posX + GameEngine.cameraX >> 8) + 0,
				(moveDy + posY + GameEngine.cameraY >> 8) + 18, screenBounds) || 
				(!canMoveTo(moveDx + posX, moveDy + posY))) {
				moveDx = 0;
				moveDy = 0;
				blockedDirection = heading ^ 1;
			}
		}
	}

	/**
	 * Changes player health in GameEngine.values[9], capped at 100. At or below 0 it only clamps
	 * to 0 and returns false, so a large hit can leave health negative until the next call, for
	 * example 10 - 35 = -25.
	 */
	private static boolean adjustGauge(int delta) {
		int gauge = GameEngine.values[9];
		if (gauge <= 0) {
			GameEngine.values[9] = 0;
			return false;
		}
		GameEngine.values[9] += delta;
		if (GameEngine.values[9] > 100) {
			GameEngine.values[9] = 100;
		}
		if (delta != 0) {
			GameEngine.hudDirty |= 2;
		}
		return true;
	}

	/**
	 * Fires a zone. The fired flag 0x4000 stops a repeat while the box still overlaps, except for
	 * type 36. A zone without the re-arm flag 0x2000 is disarmed by firing. pre keeps the flags
	 * from before this call, so type 36 shows its message once per entry.
	 */
	private void applyEffect() {
		if ((stateFlags & 16384) != 0 && type != 36) {
			return;
		}
		int pre = stateFlags;
		stateFlags |= 16384;
		stateFlags &= -32769;
		if ((stateFlags & 8192) == 0) {
			stateFlags &= -4097;
		}
		switch(type) {
		case 6:
			switch(attrs[3]) {
			case 3:
				// attrs[3] of 3 switches to game mode 7, in which drawFrame holds animations, and
				// plays animation 1 on the type 2 object with sprite slot 6 (switchSprite).
				GameEngine.gameMode = 7;
				GameEngine.saveMessageTimer = 0;
				GameEngine.hudDirty |= 240;
				switchSprite.setAnimation(1);
				break;
				
			case 1:
				GameEngine.flags[10] = true;
				GameEngine.flags[2] = false;
				player.requestAction(12);
				GameEngine.showMessage(GameEngine.getString(GameEngine.gameText, 1), 4000L);
				GameEngine.setGameMode(2);
				return;
			}
			break;
			
		case 5:
			// A type 5 zone with attrs[8] set waits for the fire key: until it is pressed the zone
			// is marked unfired and waiting (0x8000, which makes draw show it over the player) and
			// is re-armed if it repeats.
			if (attrs[8] != 0) {
				int fireKeys = 262176;
				if ((GameEngine.keysPressed & fireKeys) <= 0 && (GameEngine.keysHeld & fireKeys) <= 0) {
					stateFlags &= -16385;
					stateFlags |= 32768;
					if ((stateFlags & 8192) != 0) {
						stateFlags |= 4096;
					}
					return;
				}
			}
			// attrs[5] of 0 starts cutscene attrs[3]; any other value starts script group
			// attrs[3].
			if (attrs[5] == 0) {
				player.looping = true;
				GameEngine.startCutscene(attrs[3]);
			} else {
				GameEngine.startScriptGroup(attrs[3], false);
			}
			break;

		case 13:
			// Type 13 with attrs[7] of 1 stays unfired so it is checked again each tick until the
			// key is pressed and the warp cooldown has passed. attrs[3] at or below 0 warps within
			// the current map; otherwise it loads map attrs[3]. attrs[4] to attrs[6] are passed on
			// to the warp.
			if (attrs[7] == 1) {
				stateFlags &= -16385;
				// The cooldown is checked against tickCount so a door cannot warp again before
				// timers[1].
				if ((GameEngine.keysPressed & 266272) > 0 && GameEngine.timers[1] <= GameEngine.tickCount) {
					if (attrs[3] <= 0) {
						GameEngine.warpTo(attrs[4], attrs[5], attrs[6]);
					} else {
						GameEngine.warpToMap(attrs[3], attrs[4], attrs[5], attrs[6]);
					}
					stateFlags |= 16384;
					return;
				}
			} else {
				if ((attrs[3]) <= 0) {
					GameEngine.warpTo(attrs[4], attrs[5], attrs[6]);
				} else {
					GameEngine.warpToMap(attrs[3], attrs[4], attrs[5], attrs[6]);
				}
			}
			break;
			
		case 36:
			// Type 36 opens at once when attrs[7] is 0. Otherwise it needs a key, which it spends;
			// without one the message shows only on the first contact (pre lacked 0x4000) and sets
			// GameEngine.flags[36].
			if(attrs[7] == 0) {
				setAnimation(1);
				looping = false;
				stateFlags &= -4097;
				return;
			}
			if(keyCount > 0) {
				setAnimation(1);
				looping = false;
				--keyCount;
				GameEngine.hudDirty |= 4;
				stateFlags &= -4097;
				return;
			} else if((pre & 0x4000) == 0) {
				GameEngine.showMessage(GameEngine.getString(GameEngine.gameText, 2), 3000L);
				GameEngine.flags[36] = true;
			}
			break;
			
		}
	}

	/**
	 * Armed zones compare their box with the player's 4 pixel body box, or for type 5 with the
	 * actor in slot attrs[4]; -1 there turns the zone off. Leaving the box clears the fired and
	 * waiting flags, so entering again fires again while the zone stays armed.
	 */
	private void tryTrigger() {
		if ((stateFlags & 4096) == 0) {
			return;
		}
		int[] eventBox = player.getBounds();
		if (type == 5) {
			if (attrs[4] == -1) {
				return;
			}
			GameObject obj = GameEngine.actors[attrs[4]];
			if (obj != player) {
				eventBox = obj.getBounds();
			}
		}
		if (!intersects(eventBox, hitBox)) {
			stateFlags &= -16385;
			stateFlags &= -32769;
		} else {
			applyEffect();
		}
	}

	/**
	 * uid of the enemy that holds the player, or -1. Enemies start a close attack only while it is
	 * -1.
	 */
	public static int chaseId = -1;
	/**
	 * uid of the enemy that stance 1 melee stays locked on, or -1.
	 */
	public static int lockedId = -1;
	/**
	 * Ticks left before a class 2 enemy's rage resets to 0; rage is also added to its animation
	 * ids.
	 */
	public static int attackCooldown = 0;
	public static int rage = 0;

	public static void clearTarget() {
		chaseId = -1;
	}

	// Level loading step 28: resets the per-level statics that building the player does not.
	static void prepareLevel() {
		clearTarget();
		lockedId = -1;
		attackCooldown = 0;
		rage = 0;
		comboCount = 0;
		stuckTicks = 0;
		idleTicks = 0;
		blockedDirection = -1;
	}

	/**
	 * Runs one enemy tick driven by attrs[0], the behavior. Most states wait for isLastFrame
	 * before moving on, and setBehavior chooses each state's animation.
	 */
	private void updateAi() {
		if(attrs[3] == 2) {
			if (attackCooldown > 0) {
				--attackCooldown;
			}
			if (attackCooldown == 0) {
				rage = 0;
			}
		}
		++idleTicks;
		boolean lastFrame = isLastFrame();
		switch(attrs[0]) {
			
		case 0:
			// With no stored target, the enemy records the player's position and starts chasing
			// (behavior 16).
			if (attrs[7] == -1 && attrs[8] == -1) {
				if (!inactive && !alerted) {
					attrs[7] = player.posX;
					attrs[8] = player.posY;
					setBehavior(16);
					alerted = false;
				} else {
					if (!alerted) {
						setBehavior(8);
						alerted = false;
					}
				}
				break;
			}
			
			if (!alerted) {
				setBehavior(16);
				alerted = false;
			}
			break;

		case 20:
		case 26:
		case 2:
			// Close-attack windup. When its animation ends, class 1 charges (21) and class 2
			// attacks (27) if the player is within 24 pixels, or within 40 once idleTicks reach
			// 100, setting rage 4 for 50 ticks. Other classes catch a player within 16 pixels,
			// turning the player to face them and starting action 8.
			if (lastFrame) {
				if (attrs[3] == 1) {
					setBehavior(21);
					break;
				}
				if(attrs[3] == 2) {
					if(!isNearPoint(player.posX, player.posY, 24) &&
					(idleTicks < 100 || !isNearPoint(player.posX, player.posY, 40))) {
						setBehavior(0);
					} else {
						setBehavior(27);
						attackCooldown = 50;
						rage = 4;
						idleTicks = 0;
					}
					break;
				}
				if(isNearPoint(player.posX, player.posY, 16)) {
					if (posX > player.posX) {
						GameEngine.values[21] = 0;
					} else {
						GameEngine.values[21] = 1;
					}
					setBehavior(3);
					player.takeHit(0, attrs[9]);
					chaseId = uid;
					comboCount = 0;
					break;
				} else {
					setBehavior(0);
					break;
				}
			}
			break;

		case 16:
			// Seeing the player once sets attrs[13] for good; class 1 chases even without it.
			if (GameEngine.hasLineOfSight(player.posX, player.posY, posX, posY)) {
				attrs[13] = 1;
			}
			if (attrs[13] == 1 || attrs[3] == 1) {
				moveToward(player.posX, player.posY);
			} else {
				setBehavior(0);
				return;
			}
			
			// Stop distance and attack behavior per class: 16 and 2 by default, 46 and 20 for
			// class 1, 24 and 26 for class 2. No attack starts while another enemy holds the
			// player.
			int moveStopRadius = 16;
			int attackAnimationId = 2;
			if (attrs[3] == 1) {
				moveStopRadius = 46;
				attackAnimationId = 20;
			} else if (attrs[3] == 2) {
				moveStopRadius = 24;
				attackAnimationId = 26;
			}
			if (isNearPoint(player.posX, player.posY, moveStopRadius) && chaseId == -1) {
				attrs[7] = -1;
				attrs[8] = -1;
				setBehavior(attackAnimationId);
			} else if(attrs[3] == 2 && stuckTicks > 5 &&
					!isNearPoint(player.posX, player.posY, 48) && isNearPoint(player.posX, player.posY, 88)) {
				attrs[7] = player.posX;
				attrs[8] = player.posY;
				setBehavior(29);
			} else if(attrs[3] == 2 && idleTicks >= 100 && isNearPoint(player.posX, player.posY, 40)) {
				attrs[7] = -1;
				attrs[8] = -1;
				setBehavior(26);
			}
			break;

		case 21:
		case 22:
			// Charges toward the stored point at 4 times speed. A player within 32 by 24 pixels is
			// hit once, because behavior 22 no longer checks. The charge ends in behavior 19.
			moveToward(attrs[7], attrs[8]);
			if(attrs[0] == 21 && isWithinRange(player.posX, player.posY, 32, 24)) {
				player.takeHit(1, attrs[9]);
				setBehavior(22);
			}
			if (lastFrame) {
				setBehavior(19);
			}
			break;

		case 27:
			if (lastFrame) {
				moveToward(attrs[7], attrs[8]);
				if(isWithinRange(player.posX, player.posY, 32, 24)) {
					player.takeHit(1, attrs[9]);
					setBehavior(28);
				} else {
					setBehavior(0);
				}
			}
			break;

		case 28:
			if (lastFrame) {
				setBehavior(0);
			}
			break;
			
		case 29:
			if (lastFrame) {
				setBehavior(0);
				break;
			}
			// On frame 3 the shot reaches the stored target point. It is tested with cell 24's box
			// against the player's hit box, and stuckTicks is set to -10, so the player must stand
			// still 16 more ticks before the next shot.
			if(this.frame == 3) {
				stuckTicks = -10;
				int projX = posX + (((attrs[7] - posX) * frame) / 3);
				int projY = posY + (((attrs[8] - posY) * frame) / 3);
				int[] hb = new int[7];
				sprite.getBounds(24, 0, 3, hb);
				hb[0] = projX + (hb[0] << 8);
				hb[1] = projY + (hb[1] << 8);
				hb[2] = projX + (hb[2] << 8);
				hb[3] = projY + (hb[3] << 8);
				if(intersects(hb, player.computeHitBox(player.posX, player.posY, true))) {
					player.takeHit(1, 10);
				}
			}
			break;

		case 3:
			// While holding the player, the animation restarts with a sound at each end. The
			// player is only targetable outside actions 8, 11 and 13, so during action 8 the
			// holder deals its attack once per cycle.
			if (lastFrame) {
				frame = 0;
				GameEngine.playSound(5);
			}
			if (!inactive && isNearPoint(player.posX, player.posY, 16) &&
			(player.isTargetable() || (chaseId == uid && lastFrame))) {
				player.takeHit(0, attrs[9]);
				chaseId = uid;
			}
			break;

		case 7:
			if (lastFrame) {
				setBehavior(13);
				return;
			}
			// During player action 10 the enemy is pushed 4 pixels per tick away from its facing,
			// when both its leading box edge and its position are clear. The box of the coming
			// frame is used when this frame is about to end.
			if (playerAction == 10) {
				int oldFrame = frame;
				int mp = (sprite.animFirstFrames[animId] + frame) * 5;
				int step;
				// Use the box of the next frame when this one is about to end.
				if ((frameTick + 1) >= (sprite.mapTable[mp + 1] & 0xff)) {
					++frame;
				}
				int[] hb = computeHitBox(posX, posY, true);
				frame = oldFrame;
				if (facing == 0 || facing == 1) {
					boolean pushRight = facing == 0;
					step = pushRight ? 4 : -4;
					step <<= 8;
					int edgeX = 0;
					edgeX = pushRight ? hb[2] : hb[0];
					int clearX = isPathClear(edgeX + step, hb[3]) && isPathClear(posX + step, posY) ? 1 : 0;
					if (clearX != 0) {
						posX += step;
					}
				} else {
					boolean pushDown = facing == 2;
					step = pushDown ? 4 : -4;
					step <<= 8;
					int clearY = isPathClear(posX, posY + step) ? 1 : 0;
					if (clearY != 0) {
						posY += step;
					}
				}
				break;
			}
			break;

		case 13:
		case 19:
			if (lastFrame) {
				setBehavior(0);
				break;
			}
			break;

		case 25:
		case 9:
		case 6:
			// Hurt states: hit points at or below 0 start behavior 10 and release the melee lock.
			// In stance 0 the enemy returns after its animation to the behavior saved in attrs[11]
			// (idle if that was also a hurt state).
			if (attrs[4] <= 0) {
				lockedId = -1;
				setBehavior(10);
				break;
			}
			if (stance == 0) {
				if (lastFrame) {
					if (attrs[11] == 6 || 25 == attrs[11] || attrs[11] == 19) {
						setBehavior(0);
					} else {
						setBehavior(attrs[11]);
					}
					--attrs[5];
					break;
				}
				break;
			}
			// In stance 1 the hurt state lasts while the player keeps attacking; then class 1 and
			// 2 go idle and others are pushed back.
			if (playerAction == 4) {
				break;
			}
			lockedId = -1;
			if (attrs[3] == 1 || attrs[3] == 2) {
				setBehavior(0);
			} else {
				setBehavior(7);
			}
			break;

		case 10:
			// Behavior 10 counts attrs[5] down from 20, then deactivates the enemy and drops an
			// item of type attrs[12]. A class 1 enemy plays cutscene 43 once, guarded by
			// GameEngine.flags[0].
			if (attrs[5] > 0) {
				--attrs[5];
			} else {
				inactive = true;
				spawnUnit(attrs[12], posX, posY);
			}
			if (attrs[3] == 1 && !GameEngine.flags[0]) {
				GameEngine.startCutscene(43);
				GameEngine.flags[0] = true;
			}
			break;
		}
	}

	/**
	 * Switches behavior and picks its animation from facing plus 42 per variant, non-looping
	 * unless a case says so. Asking for the current behavior does nothing, so each case's setup
	 * runs only on entry. Hurt behaviors 6, 9 and 25 save the previous behavior in attrs[11].
	 */
	private void setBehavior(int behavior) {
		if (behavior == attrs[0]) {
			return;
		}
		int previousBehavior = attrs[0];
		attrs[0] = behavior;
		int nextAnimId = -1;
		int animOffset = facing;
		animOffset += 42 * variant;
		looping = false;
		switch(behavior) {
		case 6:
			attrs[11] = previousBehavior;
			if (attrs[3] == 1) {
				nextAnimId = 28 + animOffset;
			} else if(attrs[3] == 2) {
				nextAnimId = 16 + animOffset;
			} else {
				nextAnimId = 8 + animOffset;
			}
			break;
			
		case 9:
			attrs[11] = previousBehavior;
			if (attrs[3] == 1) {
				nextAnimId = 32 + animOffset;
			} else if(attrs[3] == 2) {
				nextAnimId = 16 + animOffset;
			} else {
				nextAnimId = 12 + animOffset;
			}
			looping = true;
			break;

		case 7:
			nextAnimId = 32 + animOffset;
			break;

		case 10:
			if (attrs[3] == 1) {
				nextAnimId = 12 + animOffset;
			} else if(attrs[3] == 2) {
				nextAnimId = 20 + animOffset;
			} else {
				nextAnimId = 16 + animOffset;
			}
			attrs[5] = 20;
			break;

		case 3: {
			// Pull this object and the player together around their midpoint.
			int nX = Math.abs(posX + player.posX) >> 1;
			int tX = Math.abs(posX - player.posX) >> 1;
			int nY = Math.abs(posY + player.posY) >> 1;
			int tY = Math.abs(posY - player.posY) >> 1;
			int newX;
			int newY;
			if (facing > 1) {
				if (tY > 2048) {
					tY = 2048;
				}
				if (posY < player.posY) {
					newY = nY - tY;
					player.posY = nY + tY;
					nextAnimId = 27 + 42 * variant;
				} else {
					newY = nY + tY;
					player.posY = nY - tY;
					nextAnimId = 26 + 42 * variant;
				}
				newX = player.posX + posX >> 1;
			} else {
				if (tX > 2048) {
					tX = 2048;
				}
				if (posX < player.posX) {
					newX = nX - tX;
					player.posX = nX + tX;
					nextAnimId = 25 + 42 * variant;
				} else {
					newX = nX + tX;
					player.posX = nX - tX;
					nextAnimId = 24 + 42 * variant;
				}
				newY = player.posY + posY >> 1;
			}
			if (isPathClear(newX, newY)) {
				posX = newX;
				posY = newY;
			}
			break;
		}

		case 0:
			if(attrs[3] == 2) {
				nextAnimId = 0 + animOffset + rage;
			} else {
				nextAnimId = 0 + animOffset;
			}
			looping = true;
			break;
			
		case 2:
			nextAnimId = 20 + animOffset;
			break;

		case 20:
			nextAnimId = 20 + animOffset;
			attrs[7] = player.posX;
			attrs[8] = player.posY;
			break;

		case 26:
			nextAnimId = 0 + animOffset;
			attrs[7] = player.posX;
			attrs[8] = player.posY;
			break;

		case 27:
			nextAnimId = 24 + animOffset;
			break;
				
		case 13:
			nextAnimId = 36 + animOffset;
			break;
			
		case 21:
			nextAnimId = 16 + animOffset;
			break;

		case 25:
			attrs[11] = previousBehavior;
			nextAnimId = 8 + animOffset;
			break;

		case 29:
			nextAnimId = 28 + animOffset;
			break;
			
		case 19:
			nextAnimId = 24 + animOffset;
			break;
		}
		if (nextAnimId != -1) {
			setAnimation(nextAnimId);
		}
	}

	/**
	 * Besides the terrain test, class 1 bodies (16 by 16 pixels) and class 2 bodies (16 by 8) must
	 * not overlap the player's body box.
	 */
	private boolean isPathClear(int px, int py) {
		boolean clear = canMoveTo(px, py);
		if (attrs[3] == 1) {
			clear = clear && !intersects(bodyBox(px, py), player.getBounds());
		} else if (attrs[3] == 2) {
			clear = clear && !intersects(wideBox(px, py), player.getBounds());
		}
		return clear;
	}

	/**
	 * Returns the highest uid below this enemy's uid among chasing enemies (behavior 16) whose 8
	 * pixel box overlaps this one, or -1. moveToward holds this enemy still while one exists, so
	 * the lower uid goes first.
	 */
	private int findEarlierChaser() {
		int earlierUid = -1;
		int r[] = boxAround(posX, posY);
		for (int i = 0; i < GameEngine.visibleEnemyCount; i++) {
			GameObject obj = GameEngine.visibleEnemies[i];
			if (earlierUid >= obj.uid || uid <= obj.uid || obj.attrs[0] != 16) {
				continue;
			}
			int rr[] = boxAround(obj.posX, obj.posY);
			if (intersects(r, rr)) {
				earlierUid = obj.uid;
			}
		}

		return earlierUid;
	}

	private static int[] boxAround(int px, int py) {
		return new int[] { px - 1024, py - 1024, px + 1024, py + 1024 };
	}

	/**
	 * Moves toward a point by at most attrs[2] pixels per axis (4 times that while charging),
	 * turning toward the larger axis and preferring x on a tie. Positions are cut to whole pixels.
	 * A blocked step slides horizontally at full speed, else vertically. Afterwards attrs[1]
	 * always points toward the player horizontally, and the walk animation is chosen.
	 */
	private void moveToward(int targetX, int targetY) {
		int dx = (targetX - posX) >> 8;
		int dy = (targetY - posY) >> 8;
		if (Math.abs(dx) < Math.abs(dy)) {
			if (dy > 0) {
				facing = 3;
			} else if (dy < 0) {
				facing = 2;
			}
		} else if (dx < 0) {
			facing = 0;
		} else if (dx > 0) {
			facing = 1;
		}
		int m = attrs[2];
		if(attrs[0] == 21) {
			m <<= 2;
		}
		if (Math.abs(dx) > m) {
			dx = dx > 0 ? m : -m;
		}
		if (Math.abs(dy) > m) {
			dy = dy > 0 ? m : -m;
		}
		if (dx > 0) {
			attrs[1] = 1;
		} else if (dx < 0) {
			attrs[1] = -1;
		}
		int nX = (posX >> 8) + dx << 8;
		int nY = (posY >> 8) + dy << 8;
		// Stay put while an earlier chaser overlaps this one.
		if (findEarlierChaser() != -1) {
			nY = posY;
			nX = posX;
		}
		if (isPathClear(nX, nY)) {
			posX = nX;
			posY = nY;
		} else {
			int slideX = dx != 0 ? 1 : 0;
			int step = attrs[2] << 8;
			int dirY = dy > 0 ? 1 : -1;
			if (slideX == 0 || !isPathClear(posX + step * attrs[1], posY)) {
				if (dy != 0 && isPathClear(posX, posY + step * dirY)) {
					posY += step * dirY;
				}
			} else {
				posX += step * attrs[1];
			}
		}
		if ((player.posX >> 8) - (posX >> 8) <= 0) {
			attrs[1] = -1;
		} else {
			attrs[1] = 1;
		}
		int animOffset = facing;
		animOffset += 42 * variant;
		// Class 2 runs with rage added to its animation; charging behaviors keep their current
		// animation and skip the looping set below.
		if(attrs[3] == 2 && attrs[0] != 28) {
			setAnimation(8 + animOffset + rage);
		} else if(attrs[0] == 21 || attrs[0] == 22) {
			return;
		} else {
			if (dx != 0 && dy != 0 || GameEngine.hasLineOfSight(player.posX, player.posY, posX, posY)) {
				setAnimation(4 + animOffset);
			} else {
				setAnimation(0 + animOffset);
			}
		}
		looping = true;
	}

	/**
	 * Only class 1 and 2 enemy bodies block the player; other enemies have no body box.
	 */
	private static boolean blockedByObject(int hb[]) {
		for (int n = 0; n < GameEngine.visibleActorCount; n++) {
			GameObject obj = GameEngine.visibleActors[n];
			if (obj.type != 24 || !obj.active || obj.inactive) {
				continue;
			}
			int qb[] = null;
			if (obj.attrs[3] == 1) {
				qb = bodyBox(obj.posX, obj.posY);
			} else if (obj.attrs[3] == 2) {
				qb = wideBox(obj.posX, obj.posY);
			}
			if (qb == null || qb[0] == qb[2] && qb[1] == qb[3] || !intersects(qb, hb)) {
				continue;
			}
			return true;
		}

		return false;
	}

	private static int[] bodyBox(int bodyPosX, int bodyPosY) {
		int bb[] = new int[4];
		bb[0] = bodyPosX - 2048; // left
		bb[1] = bodyPosY - 2048; // top
		bb[2] = bodyPosX + 2048; // right
		bb[3] = bodyPosY + 2048; // bottom
		return bb;
	}
	
	private static int[] wideBox(int bodyPosX, int bodyPosY) {
		int bb[] = new int[4];
		bb[0] = bodyPosX - 2048; // left
		bb[1] = bodyPosY - 1024; // top
		bb[2] = bodyPosX + 2048; // right
		bb[3] = bodyPosY + 1024; // bottom
		return bb;
	}

	/**
	 * Type 36 objects block with their hit box. Type 2 objects and type 37 items in states 1 or 2
	 * with attrs[10] of 1 block with a box raised 4 pixels; boxes with zero size are skipped.
	 */
	private static boolean hitsObstacle(int hb[]) {
		for (int n = 0; n < GameEngine.visibleActorCount; n++) {
			GameObject obj = GameEngine.visibleActors[n];
			if (obj.type != 37 && obj.type != 2 && obj.type != 36 || !obj.active || obj.inactive) {
				continue;
			}
			int qb[] = null;
			if (obj.type == 36) {
				qb = obj.computeHitBox(obj.posX, obj.posY, true);
			} else if (obj.type == 2 || (obj.attrs[0] == 1 || obj.attrs[0] == 2) && obj.attrs[10] == 1) {
				qb = obj.boundsAt(obj.posX, obj.posY);
			}
			if (qb == null || qb[0] == qb[2] && qb[1] == qb[3] || !intersects(qb, hb)) {
				continue;
			}
			return true;
		}

		return false;
	}

	/**
	 * Item attribute rows, picked by objData[5]. Each sets attrs[5] to its own row for
	 * chooseAction, attrs[6] of 1 (breakable), attrs[10] of 1 (solid) and attrs[19] of 20 hit
	 * points, so one 20 damage hit from scanTargets breaks an item.
	 */
	static final int[][] typeTemplates =
	{
			{ 0, 0, 0, 0, 3, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 20,
					0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
			{ 0, 0, 0, 1, 3, 1, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 20,
					0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
			{ 0, 0, 0, 2, 3, 2, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 20,
					0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
			{ 0, 0, 0, 3, 3, 3, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 20,
					0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 } };

	// Enemy (type 24) attributes:
	// attrs[0] - current behavior
	// attrs[1] - horizontal direction
	// attrs[2] - move speed
	// attrs[3] - class
	// attrs[4] - hit points
	// attrs[7] - target x
	// attrs[8] - target y
	// attrs[9] - attack
	// attrs[11] - last behavior
	// attrs[12] - item spawned on death
	// attrs[13] - alerted

	static final int actionTable[][] =
	{
			{ 0, 1, 1, -2, -2, -1 },
			{ 0, 0, 0, -2, -2, -1 },
			{ 0, 0, 0, -2, -2, -1 },
			{ 0, 0, 0, -2, -2, -1 }
	};

	/**
	 * Copies the template row, then takes speed, starting state and kind from the record; kind
	 * selects what a broken item drops. A record starting in state 3 runs setState now so its drop
	 * sprite and loop are set up.
	 */
	private void loadTemplate(int objData[]) {
		int speed = objData[6];
		int behavior = objData[7];
		int kind = objData[8];
		int templateIndex = objData[5];
		int template[] = typeTemplates[templateIndex];
		for (int i = 0; i < 34; i++) {
			attrs[i] = template[i];
		}
		attrs[21] = 0;
		attrs[0] = behavior;
		attrs[2] = speed;
		attrs[3] = kind;
		if (behavior == 3) {
			setState(behavior);
		}
	}

	/**
	 * Item state machine: 0 empty, 1 intact, 2 hit, 3 dropped item, 4 breaking, 5 reserved. Damage
	 * waits in attrs[32] and attrs[33] from setHitTarget and is cleared at the end of every call,
	 * so a hit only counts in the next update after it lands.
	 */
	private void updateMovement() {
		boolean lastFrame = isLastFrame();
		if (attrs[0] == 0 || attrs[0] == 3) {
			int hb[] = computeHitBox(posX, posY, true);
			// Touching the player's body box collects the kind, then setState(0) zeroes every
			// attribute; attrs[3] is written only after that.
			if (intersects(hb, player.getBounds())) {
				collectPickup();
				setState(0);
				attrs[3] = 4;
			}
		} else if (attrs[0] == 1) {
			if (attrs[6] == 1) {
				if (attrs[33] > 0) {
					if (attrs[32] != 0) {
						GameObject obj;
						obj = GameEngine.actors[attrs[32]];
						// The item faces its attacker by setting stateFlags bit 0 when the
						// attacker is to its right; it then plays the hit state while hit points
						// remain, else breaks.
						stateFlags = obj.posX > posX ? 1 : 0;
					}
					if (attrs[19] > 0) {
						setState(2);
					} else {
						setState(4);
					}
				}
			}
		} else if (attrs[0] == 2) {
			if (lastFrame) {
				setState(1);
			}
		} else if (attrs[0] == 4) {
			if (lastFrame || !active) {
				// A broken item becomes a dropped item when it has a kind and its tile allows it,
				// otherwise it empties.
				if (attrs[3] != 0 && canStep()) {
					setState(3);
				} else {
					setState(0);
				}
			}
		}
		attrs[32] = 0;
		attrs[33] = 0;
	}

	/**
	 * Saves the old state in attrs[1] and makes the item active. State 0 zeroes all attributes,
	 * including kind and template row, and deactivates it; state 3 loops its animation.
	 * chooseAction then maps the state to an animation.
	 */
	private void setState(int newState) {
		// store the current state in the "last state" attribute
		attrs[1] = attrs[0];
		// set the current state to the new state
		attrs[0] = newState;
		boolean loop = false;
		inactive = false;
		switch(newState) {
		case 0:
			for (int i = 0; i < attrs.length; i++) {
				attrs[i] = 0;
			}
			inactive = true;
			break;

		case 3:
			loop = true;
			attrs[25] = 150;
			break;

		}
		chooseAction(newState, attrs[1], loop);

	}

	/**
	 * Only breakable items (attrs[6] of 1) record a hit; the damage is taken off attrs[19] at once
	 * and acted on in updateMovement.
	 */
	private void setHitTarget(int attackerUid, int damage) {
		if (attrs[6] == 1) {
			attrs[32] = attackerUid;
			attrs[33] = damage;
			attrs[19] -= attrs[33];
		}
	}

	/**
	 * Only an active, breakable item in the intact or hit state can be struck, and never by
	 * itself.
	 */
	private boolean canBeHitBy(int otherUid) {
		boolean breakable = false;
		breakable = attrs[6] == 1;
		breakable = breakable && (active);
		breakable = breakable && (otherUid != uid);
		boolean intact = false;
		intact = attrs[0] != 3;
		intact = intact && (attrs[0] != 2);
		intact = intact && (attrs[0] != 4);
		intact = intact && (attrs[0] != 0);
		if (breakable && intact) {
			return true;
		}
		return false;
	}

	/**
	 * The template row attrs[5] and the state index actionTable. -1 keeps the current animation;
	 * -2 asks resolveAction, which may swap the sprite.
	 */
	private void chooseAction(int actionId, int lastAction, boolean loop) {
		int nextAnimation = -1;
		int templateIndex = attrs[5];
		switch(templateIndex) {
		case 0:
		case 1:
		case 2:
		case 3:
			nextAnimation = actionTable[templateIndex][actionId];
			break;
		}
		if (nextAnimation == -2) {
			nextAnimation = resolveAction(templateIndex, actionId, lastAction);
		}
		if (nextAnimation >= 0) {
			looping = loop;
			setAnimation(nextAnimation);
		}
	}

	/**
	 * Only row 0 has special cases: breaking from intact plays animation 1, and becoming a dropped
	 * item, or breaking from one, switches to the kind's sprite.
	 */
	private int resolveAction(int templateIndex, int actionId, int lastAction) {
		int nextAnimation = -1;
		switch(templateIndex) {
		case 0:
			if (actionId == 4) {
				if (lastAction == 1) {
					nextAnimation = 1;
					break;
				}
				if (lastAction == 3) {
					nextAnimation = setKindSprite(attrs[3]);
				}
			} else if (actionId == 3) {
				nextAnimation = setKindSprite(attrs[3]);
			}
			break;

		}
		return nextAnimation;
	}

	/**
	 * Kinds 1, 2 and 3 use sprite slots 11, 12 and 13, the same slots getSpriteIndex gives
	 * template rows 1 to 3. Other kinds keep the current slot, and the animation is always 0.
	 */
	private int setKindSprite(int kind) {
		if (kind == 1) {
			spriteIndex = 11;
		} else if (kind == 3) {
			spriteIndex = 13;
		} else if (kind == 2) {
			spriteIndex = 12;
		}
		if (spriteIndex != -1) {
			sprite = sprites[spriteIndex];
		} else {
			sprite = null;
		}
		return 0;
	}

	/**
	 * Kind 1 adds a healing charge, 2 adds 15 ammo and 3 a key, each marking its HUD part; sound 4
	 * plays for any kind, kind 0 included.
	 */
	private void collectPickup() {
		int kind = attrs[3];
		if (kind == 1) {
			GameEngine.hudDirty |= 64;
			++healCharges;
		} else if (kind == 3) {
			++keyCount;
			GameEngine.hudDirty |= 4;
		} else if(kind == 2) {
			ammo += 15;
			GameEngine.hudDirty |= 32;
		}
		GameEngine.playSound(4);
	}

	/**
	 * Tile type -1 or 12 rejects the spot. On tile type 4 the item moves 8 pixels up unless the
	 * tile there is type 12.
	 */
	private boolean canStep() {
		byte tile;
		if ((tile = GameEngine.getTileType(posX, posY, false)) == -1) {
			return false;
		}
		if (tile == 12) {
			return false;
		}
		if (tile == 4 && GameEngine.getTileType(posX, posY - 2048, false) != 12) {
			posY -= 2048;
		}
		return true;
	}

	/**
	 * Drop type 0 spawns nothing. The kind is set before setState(3) because the wiped spare's row
	 * 0 maps state 3 to setKindSprite, which reads the kind. The returned uid is used as an index
	 * into GameEngine.actors, so a spare's uid must equal its slot, and slot 0 cannot be used.
	 */
	private static void spawnUnit(int typeId, int initX, int initY) {
		if (typeId == 0) {
			return;
		}
		int nextId;
		if ((nextId = findIdleSlot()) == 0) {
			return;
		}
		GameObject childObj;
		childObj = GameEngine.actors[nextId];
		childObj.attrs[3] = typeId;
		childObj.setState(3);
		childObj.posX = initX;
		childObj.posY = initY;
		childObj.attrs[7] = 1;
		if (!childObj.canStep()) {
			childObj.setState(0);
		}
	}

	/**
	 * Takes the first spare item with no kind, empties it and marks it reserved (state 5) so it is
	 * not handed out twice; 0 means none was free.
	 */
	private static int findIdleSlot() {
		int spareCount;
		spareCount = GameEngine.values[29];
		for (int k = 0; k < spareCount; k++) {
			GameObject obj;
			obj = GameEngine.actors[GameEngine.sparePickupSlots[k]];
			if (obj.attrs[3] != 0) {
				continue;
			}
			obj.setState(0);
			if (obj.attrs[0] != 0) {
				continue;
			}
			obj.attrs[0] = 5;
			return obj.uid;
		}

		return 0;
	}

	/**
	 * Level-data id; player and enemy uids are compared with chaseId and lockedId, and item uids
	 * double as actor slot indices in spawnUnit.
	 */
	int uid;
	/**
	 * The player built last; enemies, zones and items read its position directly.
	 */
	public static GameObject player;
	public static GameObject switchSprite;
	public static GameObject healthBarActor;
	/**
	 * Screen area, in pixels, that a player step must stay inside; y starts at 18 to match the
	 * draw offset.
	 */
	static final int screenBounds[] = new int[] {0, 18, 128, 160};
}
