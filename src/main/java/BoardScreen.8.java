import javax.microedition.lcdui.Graphics;

public final class BoardScreen {
  /**
   * With type 2 this returns without writing when the buffer is missing, stale, or includeAll is
   * set. Otherwise it loads state 1 and then writes the buffer as an ordinary type 0 save.
   */
  public static void writeSave(boolean includeAll, int type) {
    // The buffer is resized only when includeAll is set or no buffer exists. A stale buffer is
    // dropped first, so the size is recomputed from scratch.
    if (includeAll || GameState.saveBuffer == null || type == 2 || GameState.saveBufferStale) {
      if (GameState.saveBufferStale) {
        GameState.saveBuffer = null;
        GameState.saveBufferStale = false;
      }
      // A type 2 save only overwrites a buffer that already exists. It never allocates one.
      if (type == 2 && (includeAll || GameState.saveBuffer == null))
        return;
      // Size of each saved section, used to allocate the buffer.
      int flagBytes = 0;
      for (int area = 0; area < GameState.flagObjects.length; area++) {
        if (GameState.flagObjects[area] != null)
          for (int room = 0; room < (GameState.flagObjects[area]).length; room++) {
            if (GameState.flagObjects[area][room] != null)
              flagBytes += (GameState.flagObjects[area][room]).length;
          }
      }
      // Flags are packed one bit per object, so the byte count rounds up. For example, 13 objects
      // need 13/8 = 1 byte plus 1 for the remainder, giving 2 bytes.
      flagBytes = flagBytes / 8 + ((flagBytes % 8 <= 0) ? 0 : 1);
      int stateBytes = 0;
      for (int block = 0; block < GameState.stateFlags.length; block++)
        stateBytes += (GameState.stateFlags[block]).length + (GameState.stateValues[block]).length;
      int toggleBytes = 0;
      for (int area = 0; area < GameState.toggleObjects.length; area++) {
        if (GameState.toggleObjects[area] != null)
          for (int room = 0; room < (GameState.toggleObjects[area]).length; room++) {
            if (GameState.toggleObjects[area][room] != null)
              toggleBytes += (GameState.toggleObjects[area][room]).length;
          }
      }
      toggleBytes = toggleBytes / 8 + ((toggleBytes % 8 <= 0) ? 0 : 1);
      int counterCount = 0;
      for (int area = 0; area < GameState.counterObjects.length; area++) {
        if (GameState.counterObjects[area] != null)
          for (int room = 0; room < (GameState.counterObjects[area]).length; room++) {
            if (GameState.counterObjects[area][room] != null)
              counterCount += (GameState.counterObjects[area][room]).length;
          }
      }
      // Each counter object takes one byte: bit 7 holds a state flag and the low bits hold a
      // level.
      int counterBytes = 1 * counterCount;
      int movableBytes = 0;
      for (int area = 0; area < GameState.movableObjects.length; area++) {
        if (GameState.movableObjects[area] != null)
          for (int room = 0; room < (GameState.movableObjects[area]).length; room++) {
            if (GameState.movableObjects[area][room] != null)
              for (int n = 0; n < (GameState.movableObjects[area][room]).length; n++) {
                if (area == GameState.areaIndex && room == GameState.roomIndex && GameState.movableObjects[area][room][n].attributes[21] == 1)
                  movableBytes++;
              }
          }
      }
      // Each saved movable object takes 7 bytes: two shorts for x and y, two nibble-packed bytes,
      // and one byte for attributes[8].
      movableBytes *= 7;
      int entityBytes = 0;
      for (int area = 0; area < GameState.entities.length; area++) {
        if (GameState.entities[area] != null)
          for (int room = 0; room < (GameState.entities[area]).length; room++) {
            if (GameState.entities[area][room] != null)
              for (int n = 0; n < (GameState.entities[area][room]).length; n++) {
                // Only entities of type 20 or 25 in the current room are counted. Type 20 takes
                // two bytes and type 25 takes one, which matches the writing loop further down.
                if ((area != GameState.areaIndex || room != GameState.roomIndex || GameState.entities[area][room][n].type != 25) && (area != GameState.areaIndex || room != GameState.roomIndex || GameState.entities[area][room][n].type != 20))
                  continue;
                if (GameState.entities[area][room][n].type == 20)
                  entityBytes++;
                entityBytes++;
              }
          }
      }
      // The 11 bytes per party member are five attribute bytes plus three shorts (x, y and
      // attributes[7]). The trigger length is added twice because each trigger writes two bytes.
      int size = GameState.baseSaveSize + 3 + 5 + 4 + 1 + 11 * GameState.partyMembers.length + GameState.triggers.length + GameState.triggers.length + flagBytes + stateBytes + GameState.getSpriteSaveSize() + toggleBytes + GameState.worldState.length + counterBytes + movableBytes + entityBytes + GameState.getQuestSaveSize() + GameState.getMapSaveSize() + GameState.getExtraSaveSize();
      // If a type 2 save no longer fits the existing buffer, it is skipped rather than writing
      // past the end.
      if (type == 2 && GameState.saveBuffer != null && size > GameState.saveBuffer.length)
        return;
      if (includeAll || GameState.saveBuffer == null)
        GameState.saveBuffer = new byte[size];
    }
    // Once loadState(1) has run, the save continues as type 0, so the type byte written below is 0
    // and the room data is included.
    if (type == 2) {
      loadState(1);
      type = 0;
    }
    int pos = 0;
    int index;
    for (index = 0; index < 3; index++) {
      for (int k = 0; k < 16; k++)
        GameState.saveBuffer[pos++] = GameState.slotNames[index][0][k];
    }
    for (index = 0; index < 3; index++) {
      for (int k = 0; k < 16; k++)
        GameState.saveBuffer[pos++] = GameState.slotTitles[index][0][k];
    }
    for (index = 0; index < 3; index++)
      pos = GameState.writeShort(GameState.saveBuffer, pos, (short)GameState.slotTimes[index]);
    for (index = 0; index < 3; index++) {
      for (int k = 0; k < 100; k++)
        GameState.saveBuffer[pos++] = GameState.slotData[index][0][k];
    }
    for (index = 0; index < 3; index++)
      GameState.saveBuffer[pos++] = GameState.slotFlags[index];
    GameState.saveBuffer[pos++] = (byte)Sprite.frameMode;
    GameState.saveBuffer[pos++] = (byte)type;
    GameState.saveBuffer[pos++] = (byte)GameState.difficulty;
    GameState.saveBuffer[pos++] = (byte)GameState.chapter;
    GameState.saveBuffer[pos++] = (byte)GameState.currentCharacter;
    GameState.saveBuffer[pos++] = (byte)GameState.storyStage;
    // This int is always written as 0, which keeps the offsets of the following fields fixed.
    pos = GameState.writeInt(GameState.saveBuffer, pos, 0);
    pos = GameState.writeInt(GameState.saveBuffer, pos, Sprite.totalFrames);
    for (index = 0; index < GameState.partyMembers.length; index++) {
      GameState.saveBuffer[pos++] = (byte)GameState.partyMembers[index].attributes[26];
      GameState.saveBuffer[pos++] = (byte)GameState.partyMembers[index].attributes[27];
      GameState.saveBuffer[pos++] = (byte)GameState.partyMembers[index].attributes[28];
      GameState.saveBuffer[pos++] = (byte)GameState.partyMembers[index].attributes[29];
      GameState.saveBuffer[pos++] = (byte)GameState.partyMembers[index].attributes[11];
      // Members at zero or less are stored shifted by the respawn offset.
      if (GameState.partyMembers[index].attributes[7] <= 0) {
        int offsetX = GameState.respawnOffsetX;
        int offsetY = GameState.respawnOffsetY;
        (GameState.partyMembers[index]).position.x += offsetX;
        (GameState.partyMembers[index]).position.y += offsetY;
      }
      int afterX = GameState.writeShort(GameState.saveBuffer, pos, (short)GameState.partyMembers[index].position.getX());
      int afterY = GameState.writeShort(GameState.saveBuffer, afterX, (short)GameState.partyMembers[index].position.getY());
      pos = GameState.writeShort(GameState.saveBuffer, afterY, (short)GameState.partyMembers[index].attributes[7]);
      // This must use the same test as the addition above, otherwise the position would drift.
      // attributes[7] is not changed in between.
      if (GameState.partyMembers[index].attributes[7] <= 0) {
        int offsetX = GameState.respawnOffsetX;
        int offsetY = GameState.respawnOffsetY;
        (GameState.partyMembers[index]).position.x -= offsetX;
        (GameState.partyMembers[index]).position.y -= offsetY;
      }
    }
    for (index = 0; index < GameState.stateFlags.length; index++) {
      System.arraycopy(GameState.stateFlags[index], 0, GameState.saveBuffer, pos, (GameState.stateFlags[index]).length);
      int next = pos + (GameState.stateFlags[index]).length;
      System.arraycopy(GameState.stateValues[index], 0, GameState.saveBuffer, next, (GameState.stateValues[index]).length);
      pos = next + (GameState.stateValues[index]).length;
    }
    for (index = 0; index < GameState.triggers.length; index++) {
      GameState.saveBuffer[pos++] = (byte)GameState.triggers[index][16];
      // The second byte records only whether triggers[index][1] is negative.
      GameState.saveBuffer[pos++] = (byte)((GameState.triggers[index][1] < 0) ? 1 : 0);
    }
    pos = transferSpriteData(GameState.saveBuffer, pos, true);
    pos = GameState.transferStateData(GameState.saveBuffer, pos, true);
    int flagBit = 0;
    // Room data is written only for type 0, and it must follow the same order as the size
    // calculation: world state, flag bits, toggle bits, counters, movables, entities.
    if (type == 0) {
      System.arraycopy(GameState.worldState, 0, GameState.saveBuffer, pos, GameState.worldState.length);
      pos += GameState.worldState.length;
      // One bit per object of the current room.
      for (int area = 0; area < GameState.flagObjects.length; area++) {
        if (GameState.flagObjects[area] != null)
          for (int room = 0; room < (GameState.flagObjects[area]).length; room++) {
            if (area == GameState.areaIndex && room == GameState.roomIndex && GameState.flagObjects[area][room] != null)
              for (int n = 0; n < (GameState.flagObjects[area][room]).length; n++) {
                // Every bit is set or cleared explicitly because a reused buffer still holds the
                // bits of the previous save.
                if (GameState.flagObjects[area][room][n].attributes[8] != 0) {
                  GameState.saveBuffer[pos] = (byte)(GameState.saveBuffer[pos] | 1 << flagBit);
                } else {
                  GameState.saveBuffer[pos] = (byte)(GameState.saveBuffer[pos] & (1 << flagBit ^ 0xFFFFFFFF));
                }
                if (++flagBit >= 8) {
                  flagBit = 0;
                  pos++;
                }
              }
          }
      }
      // A partly filled last byte still takes a whole byte, so the toggle bits start on a byte
      // boundary.
      if (flagBit > 0)
        pos++;
      int toggleBit = 0;
      for (int area = 0; area < GameState.toggleObjects.length; area++) {
        if (GameState.toggleObjects[area] != null)
          for (int room = 0; room < (GameState.toggleObjects[area]).length; room++) {
            if (area == GameState.areaIndex && room == GameState.roomIndex && GameState.toggleObjects[area][room] != null)
              for (int n = 0; n < (GameState.toggleObjects[area][room]).length; n++) {
                // The toggle bit is set when flag 0x40 of attributes[16] is clear. It is the
                // inverse of that flag.
                if ((GameState.toggleObjects[area][room][n].attributes[16] & 0x40) == 0) {
                  GameState.saveBuffer[pos] = (byte)(GameState.saveBuffer[pos] | 1 << toggleBit);
                } else {
                  GameState.saveBuffer[pos] = (byte)(GameState.saveBuffer[pos] & (1 << toggleBit ^ 0xFFFFFFFF));
                }
                if (++toggleBit >= 8) {
                  toggleBit = 0;
                  pos++;
                }
              }
          }
      }
      if (toggleBit > 0)
        pos++;
      for (int area = 0; area < GameState.counterObjects.length; area++) {
        if (GameState.counterObjects[area] != null)
          for (int room = 0; room < (GameState.counterObjects[area]).length; room++) {
            if (area == GameState.areaIndex && room == GameState.roomIndex && GameState.counterObjects[area][room] != null)
              for (int n = 0; n < (GameState.counterObjects[area][room]).length; n++) {
                GameState.saveBuffer[pos] = 0;
                Sprite obj = GameState.counterObjects[area][room][n];
                if (obj.attributes[20] == 1) {
                  GameState.saveBuffer[pos] = (byte)(GameState.saveBuffer[pos] | 0x80);
                } else {
                  GameState.saveBuffer[pos] = (byte)(GameState.saveBuffer[pos] & ~0x80);
                }
                int level;
                // The level counts consecutive set bits of attributes[28] starting at bit 3,
                // giving a value from 0 to 6. For example, 0x18 gives 2 and 0x10 gives 0.
                for (level = 0; level < 6 && (
                  obj.attributes[28] & 8 << level) != 0; level++);
                GameState.saveBuffer[pos] = (byte)GameState.setBits(GameState.saveBuffer[pos], 127, level);
                pos++;
              }
          }
      }
      for (int area = 0; area < GameState.movableObjects.length; area++) {
        if (GameState.movableObjects[area] != null)
          for (int room = 0; room < (GameState.movableObjects[area]).length; room++) {
            if (GameState.movableObjects[area][room] != null)
              for (int n = 0; n < (GameState.movableObjects[area][room]).length; n++) {
                if (area == GameState.areaIndex && room == GameState.roomIndex) {
                  Sprite obj = GameState.movableObjects[area][room][n];
                  if (obj.attributes[21] == 1) {
                    int afterX = GameState.writeShort(GameState.saveBuffer, pos, (short)obj.position.getX());
                    pos = GameState.writeShort(GameState.saveBuffer, afterX, (short)obj.position.getY());
                    // The low nibble holds attributes[23] and the high nibble holds
                    // attributes[24]. Values need to fit in four bits to survive the packing.
                    GameState.saveBuffer[pos] = (byte)GameState.setBits(GameState.saveBuffer[pos], 15, obj.attributes[23]);
                    GameState.saveBuffer[pos] = (byte)GameState.setBits(GameState.saveBuffer[pos], 240, obj.attributes[24]);
                    pos++;
                    GameState.saveBuffer[pos] = (byte)GameState.setBits(GameState.saveBuffer[pos], 15, obj.attributes[9]);
                    GameState.saveBuffer[pos] = (byte)GameState.setBits(GameState.saveBuffer[pos], 240, obj.attributes[17]);
                    pos++;
                    GameState.saveBuffer[pos++] = (byte)obj.attributes[8];
                  }
                }
              }
          }
      }
      for (int area = 0; area < GameState.entities.length; area++) {
        if (GameState.entities[area] != null)
          for (int room = 0; room < (GameState.entities[area]).length; room++) {
            if (GameState.entities[area][room] != null)
              for (int n = 0; n < (GameState.entities[area][room]).length; n++) {
                if (area == GameState.areaIndex && room == GameState.roomIndex) {
                  // Type 25 writes no data; it only advances pos by one byte. Type 20 writes
                  // attributes[0] and then attributes[4]. Other types take no space.
                  if (GameState.entities[area][room][n].type != 25) {
                    if (GameState.entities[area][room][n].type != 20)
                      continue;
                    GameState.saveBuffer[pos++] = (byte)GameState.entities[area][room][n].attributes[0];
                    GameState.saveBuffer[pos] = (byte)GameState.entities[area][room][n].attributes[4];
                  }
                  pos++;
                }
              }
          }
      }
    }
    // The completion flag and the callback run only after the record has been written.
    GameState.writeRecord(2, GameState.saveBuffer);
    GameState.saveComplete = 1;
    GameState.onSaveFinished();
  }

  public static void reloadMap() {
    // The map is reset and its layout loaded before any objects are initialised, so objects are
    // placed onto the new layout.
    GameState.resetMap(false);
    GameState.loadMapLayout();
    for (int i = 0; i < (GameState.entities[GameState.areaIndex][GameState.roomIndex]).length; i++) {
      if (GameState.entities[GameState.areaIndex][GameState.roomIndex][i].type == 22)
        GameState.activateEntity(GameState.entities[GameState.areaIndex][GameState.roomIndex][i]);
    }
    GameState.initObjects((GameState.decorations[GameState.areaIndex][GameState.roomIndex]), (GameState.decorations[GameState.areaIndex][GameState.roomIndex]).length);
    GameState.initObjects((GameState.pickups[GameState.areaIndex][GameState.roomIndex]), (GameState.pickups[GameState.areaIndex][GameState.roomIndex]).length);
    for (int j = 0; j < GameState.movableObjects.length; j++) {
      if (GameState.movableObjects[j] != null)
        for (int k = 0; k < (GameState.movableObjects[j]).length; k++) {
          // Only the current room's movable objects are placed, so the last argument is always
          // true here.
          if (GameState.movableObjects[j][k] != null && j == GameState.areaIndex && k == GameState.roomIndex)
            GameState.placeObjects(GameState.movableObjects[j][k], GameState.movableObjects[j][k].length, (j == GameState.areaIndex && k == GameState.roomIndex));
        }
    }
    GameState.placeObjects(GameState.toggleObjects[GameState.areaIndex][GameState.roomIndex], (GameState.toggleObjects[GameState.areaIndex][GameState.roomIndex]).length, true);
    GameState.initObjects(GameState.counterObjects[GameState.areaIndex][GameState.roomIndex], (GameState.counterObjects[GameState.areaIndex][GameState.roomIndex]).length);
    GameState.placeObjects(GameState.projectiles, GameState.projectileCount, true);
    GameState.initObjects(GameState.flagObjects[GameState.areaIndex][GameState.roomIndex], (GameState.flagObjects[GameState.areaIndex][GameState.roomIndex]).length);
    GameState.initObjects(GameState.partyMembers, GameState.partyMembers.length);
    // Pending events run last, once every object of the room is ready.
    if (GameState.pendingEvents > 0) {
      GameState.runPendingEvents();
      return;
    }
  }

  public static void drawTileRegion(Graphics g, int[] bounds, int baseY, boolean checkCover) {
    if (bounds == null)
      return;
    // Bounds are in pixels. Dividing by 16 converts them to tile indices.
    int left = bounds[0] / 16;
    int top = bounds[1] / 16;
    int right = bounds[2] / 16;
    int bottom = bounds[3] / 16;
    int limitRow = -1;
    if (checkCover) {
      // Search outward from the centre column for the first covering tile in the base row.
      limitRow = baseY / 16 + 1;
      // This is half the width, rounded up. For example, right - left = 5 gives 2 + 1 = 3, so the
      // search reaches both edges.
      int halfWidth = (right - left >> 1) + (((right - left) % 2 == 0) ? 0 : 1);
      int centerCol = left + halfWidth;
      int row = baseY / 16;
      for (int offset = 0; offset <= halfWidth; offset++) {
        int leftFlags = GameState.getTileFlags(centerCol - offset, row);
        int rightFlags = GameState.getTileFlags(centerCol + offset, row);
        if ((leftFlags & 0x1) != 0 || (rightFlags & 0x1) != 0) {
          // If the tile below is also covering, the limit moves one row further down.
          limitRow = row;
          int belowLeft = GameState.getTileFlags(centerCol - offset, row + 1);
          int belowRight = GameState.getTileFlags(centerCol + offset, row + 1);
          if ((belowLeft & 0x1) == 0 && (belowRight & 0x1) == 0) {
            break;
          }
          limitRow++;
          break;
        }
      }
    }
    // Rows are drawn bottom to top, so higher tiles are painted over lower ones.
    for (int tileY = bottom; tileY >= top; tileY--) {
      for (int tileX = left; tileX <= right; tileX++) {
        // Tiles outside the map are skipped instead of being read out of range.
        if (tileX < 0 || tileX >= GameState.tileFlags.length)
          continue;
        if (tileY < 0 || tileY >= (GameState.tileFlags[tileX]).length)
          continue;
        int runEnd = -1;
        if (checkCover)
          for (runEnd = tileY; tileY <= bottom && runEnd < (GameState.tileFlags[tileX]).length && (GameState.tileFlags[tileX][runEnd] & 0x1) != 0; runEnd++);
        // A tile is drawn if it has flag 0x2. With checkCover, a covering tile is also drawn
        // unless it has both 0x4 and 0x40, provided its run reaches limitRow and baseY lies above
        // that row.
        if ((GameState.tileFlags[tileX][tileY] & 0x2) != 0 || (checkCover && (GameState.tileFlags[tileX][tileY] & 0x1) != 0 && (GameState.tileFlags[tileX][tileY] & 0x44) != 68 && runEnd >= limitRow && baseY < limitRow * 16)) {
          // The clip is narrowed to the region and then restored, so drawing outside the bounds
          // does not leak into later painting.
          int clip_x = g.getClipX();
          int clip_y = g.getClipY();
          int clip_w = g.getClipWidth();
          int clip_h = g.getClipHeight();
          // Camera coordinates are fixed point with 14 fraction bits. Shifting right by 14 gives
          // pixels.
          g.clipRect(0 - (GameState.cameraX >> 14) + bounds[0], 0 - (GameState.cameraY >> 14) + bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1]);
          GameState.spriteSheets[5].drawFrame(g, GameState.tileIds[tileX][tileY] & 0xFFFF, 0 - (GameState.cameraX >> 14) + tileX * 16, 0 - (GameState.cameraY >> 14) + tileY * 16, 0);
          g.setClip(clip_x, clip_y, clip_w, clip_h);
        }
      }
    }
  }

  public static void paintMap(Graphics g) {
    GameState.drawMap(g, true);
  }

  public static void updateNearbyEntities(int x, int y, Sprite[] sprites, int count) {
    // Distances are squared pixels, so 10000 means 100 pixels. An item can raise the range but
    // never lower it below that.
    int maxDistance = 10000;
    int yOffset = 0;
    int directionalOnly = 0;
    int weaponMode = 0;
    int item = GameState.itemState[1];
    if (item != -1) {
      maxDistance = GameState.getItemProperty(item, 11);
      yOffset = GameState.getItemProperty(item, 23);
      if (maxDistance < 10000)
        maxDistance = 10000;
      directionalOnly = GameState.getItemProperty(item, 1);
      weaponMode = GameState.getItemProperty(item, 21);
    }
    for (int n = 0; n < count; n++) {
      if (sprites[n] == null || sprites[n].type != 3)
        continue;
      if (sprites[n].attributes[12] >= 100 || sprites[n].attributes[12] == 17)
        continue;
      if (sprites[n].attributes[10] == 3 || sprites[n].attributes[10] == 4 || sprites[n].attributes[10] == 5)
        continue;
      // The target is snapped to the centre of its tile (+8 pixels) and converted to 14-bit fixed
      // point, matching x and y.
      int targetX = GameState.tileToPixel(GameState.pixelToTile(sprites[n].position.getX())) + 8 << 14;
      int targetY = GameState.tileToPixel(GameState.pixelToTile(sprites[n].position.getY())) + 8 << 14;
      int direction = GameState.getDirectionTo(x, y, targetX, targetY);
      // The facing direction and its two neighbours count as in front. Directions wrap from 0 to
      // 7.
      int nextDir = GameState.facing + 1;
      if (nextDir >= 8)
        nextDir = 0;
      int prevDir = GameState.facing - 1;
      if (prevDir < 0)
        prevDir = 7;
      for (int dir = 0; dir < 8; dir++) {
        if (GameState.isInDirection(dir, direction)) {
          GameState.directionHits[dir]++;
          if (dir == GameState.facing || dir == nextDir || dir == prevDir) {
            sprites[n].distance = GameState.distanceSquared(x >> 14, (y >> 14) + yOffset, targetX >> 14, targetY >> 14);
            boolean canHit = true;
            // A directional-only item reaches sideways only within 64 pixels (4096 squared).
            if (directionalOnly == 1 && dir != GameState.facing && sprites[n].distance >= 4096)
              canHit = false;
            // Type 9 targets closer than 48 pixels (2304 squared) are not hit unless the weapon
            // mode is 4.
            if (sprites[n].type == 9 && sprites[n].distance <= 2304 && weaponMode != 4)
              canHit = false;
            if (sprites[n].distance >= maxDistance)
              canHit = false;
            // The target's own collision is turned off during the line test so that it does not
            // block itself. It is turned back on below.
            if (sprites[n].type < 9) {
              GameState.setCollision(sprites[n], 1, false);
            } else {
              GameLoop.disableCollision(sprites[n]);
            }
            if (canHit && !isLineBlocked(x, y, targetX, targetY, null, false, 129)) {
              // Targets beyond the capacity of the targets array are dropped silently.
              if (GameState.targetCount < GameState.targets.length)
                GameState.targets[GameState.targetCount++] = sprites[n];
              // Quartering the distance ranks targets straight ahead, and type 9 targets, as
              // nearer.
              if (dir == GameState.facing)
                sprites[n].distance >>= 2;
              if (sprites[n].type == 9)
                sprites[n].distance >>= 2;
            }
            if (sprites[n].type < 9) {
              GameState.setCollision(sprites[n], 0, false);
            } else {
              GameLoop.enableCollision(sprites[n], false);
            }
          } else {
            GameState.offsideHits++;
          }
        }
      }
    }
  }

  public static void useSelectedItem(boolean fire) {
    // A limit of -1 means the item is not consumed on use.
    int limit = GameState.getItemProperty(GameState.itemState[1], 12);
    GameState.itemUsed = false;
    // While the cooldown is positive, it counts down by the frame time and the item cannot be
    // used.
    if (GameState.itemState[0] > 0) {
      GameState.itemState[0] -= (int)GameState.frameDelta;
      return;
    }
    if (fire && !GameState.inputLocked) {
      int keys = GameState.keysPressed;
      // Items with property 2 set also fire while the key is held, not only on press.
      if (GameState.getItemProperty(GameState.itemState[1], 2) == 1)
        keys |= GameState.keysHeld;
      if ((keys & 0x20) == 0 && (keys & 0x4000) == 0)
        return;
      if (GameState.itemCounts[GameState.currentCharacter][GameState.itemState[1]] > 0 && GameState.activeDialog == null) {
        GameState.itemUsed = true;
        boolean flash = (GameState.getItemProperty(GameState.itemState[1], 17) == 1);
        if (flash)
          GameState.startFlash(100, 1, 1, 10);
        GameState.playSound(GameState.getItemProperty(GameState.itemState[1], 3));
        if (limit != -1)
          GameState.itemCounts[GameState.currentCharacter][GameState.itemState[1]] = (GameState.itemCounts[GameState.currentCharacter][GameState.itemState[1]] - 1);
        int hits = 0;
        if (GameState.getItemProperty(GameState.itemState[1], 1) == 1) {
          // With no targets, an area item is still applied once with a null target.
          if (GameState.targetCount == 0)
            hits += GameState.applyItem(null, GameState.attackArea, GameState.itemState[1]);
          for (int n = 0; n < GameState.targetCount; n++)
            hits += GameState.applyItem(GameState.targets[n], GameState.attackArea, GameState.itemState[1]);
        } else {
          hits += GameState.applyItem(GameState.findTarget(false), GameState.attackArea, GameState.itemState[1]);
        }
        if (hits > 0) {
          GameState.showMessage(GameState.getItemProperty(GameState.itemState[1], 15));
          return;
        }
        GameState.showMessage(GameState.getItemProperty(GameState.itemState[1], 16));
        return;
      }
      // The empty-item callback is skipped while a dialog is open.
      if (GameState.activeDialog == null)
        GameState.onItemEmpty();
    }
  }
}
