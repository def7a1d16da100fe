/*
 * Aiming, weapon selection, charging, save data and a pool of projectile units, all kept in static
 * fields of a Canvas subclass. Key bits become one of eight facings through classifyFlags.
 * applyWeapon stores that facing, calls updateTargets to rebuild a sorted target list from
 * activeObjects, and then moves targetIndex, which currentTarget reads. The weapon rows are read
 * with getElement, and the table holds lookupTable.length / 28 of them. hudValues[1] holds the
 * selected row and frameBytes[currentLevel][row] holds its count. hudValues[0] is a timer that
 * stepRotation counts down with frameDelta, and hudValues[2] is the charge that updateCharge
 * raises or lowers.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas
  implements Painter2, Runnable
{
  static int state2;
  static int subState;
  static Sprite2[] sprites;
  static int frameCount;
  static int frameDelay = 50;
  static int renderSubState;
  static int mode;
  static short[] heights;
  static int[] distances;
  private static int currentSoundId;
  static int[] ammo = new int[10];
  static int[] reloadTimes = new int[10];
  static int[] cooldowns2 = new int[10];
  static byte[] flags3 = new byte[10];
  static int[] tabStops = new int[10];
  static int cameraX;
  static int charge;
  private static short[] sinTable = null;

  static boolean autoScroll = true;

  static short[][] unitStats;

  static int[][] dataGrid = null;

  static Sprite mapLayer = null;

  static byte[][] inventoryCounts = null;

  static int[] maxHealth = { 200, 200, 200 };

  static byte[][][] cellData;

  static byte[] animationData;

  static byte[] itemFlags;

  static boolean isPaused;

  static int killCount;

  static int fadeTimer;

  static int actionCount;

  static int lastIndexA;

  static int coins;

  static int savedRow;

  static int energy;

  private static int[] listItems;

  private static int listCursor;

  private static boolean forceSwitch;

  static Unit[][][] enemyUnits;

  static int[][][][] pathData;

  static Unit player2;

  static int currentLevel;

  static Unit[][][] cellObjects;

  static int currentMapY;

  static byte[] saveBuffer;

  static int objectCount;

  static Unit[] activeObjects;

  private static int targetIndex;

  /**
   * Candidates from the last updateTargets call; only indices below targetCount are current.
   */
  static Unit[] targets;

  static int targetCount;

  /**
   * Per-zone tallies of qualifying objects, indexed by direction 0-7 and cleared at the start of
   * each updateTargets.
   */
  static int[] counts;

  static int blockedCount;

  static int facing;

  private static int lastFacing;

  /**
   * Indexed [level][weapon row]; transferData saves and loads all of it.
   */
  static byte[][] frameBytes;

  /**
   * Slot 0 is the timer, slot 1 the selected weapon row or -1, slot 2 the charge capped at 2800,
   * slot 4 the value saved first by transferData.
   */
  static int[] hudValues;

  static boolean rotating;

  static boolean pendingRotation;

  static boolean needsUpdate;

  static int[] frameStart;

  static int[] frameData;

  static int[] hitData;

  static int[] lookupTable;

  static boolean[] visited;

  static Unit[] activeUnits;

  static long frameDelta;

  static int flagsB;

  static int heldKeys;

  /**
   * Returns targets[targetIndex] when targets exist; with needWeapon it also needs a selected row
   * whose count on this level is positive, and otherwise returns null.
   */
  static Unit currentTarget(boolean needWeapon)
  {
    Unit target = null;
    int i = targetCount > 0 ? 1 : 0;
    if (needWeapon)
      i = (targetCount > 0) && (hudValues[1] != -1) && (frameBytes[currentLevel][hudValues[1]] > 0) ? 1 : 0;
    if (i != 0)
      target = targets[targetIndex];
    return target;
  }

  // Maps key bits to one of eight direction indices (0-7).
  static int classifyFlags(int paramInt)
  {
    int i = 0;
    // The paired masks are tested vertical group first and then horizontal, so two pressed axes
    // give a diagonal. Bits 0x4 and 0x10 together match 0x404 and then 0x1010 and give 3. If no
    // bit matches, the result is 0.
    if ((paramInt & 0x404) != 0)
      if ((paramInt & 0x1010) != 0)
        i = 3;
      else if ((paramInt & 0x2040) != 0)
        i = 1;
      else
        i = 2;
    else if ((paramInt & 0x900) != 0)
      if ((paramInt & 0x1010) != 0)
        i = 5;
      else if ((paramInt & 0x2040) != 0)
        i = 7;
      else
        i = 6;
    else if ((paramInt & 0x1010) != 0)
      i = 4;
    else if ((paramInt & 0x2040) != 0)
      i = 0;
    else if ((paramInt & 0x2) != 0)
      i = 3;
    else if ((paramInt & 0x8) != 0)
      i = 1;
    else if ((paramInt & 0x80) != 0)
      i = 5;
    else if ((paramInt & 0x200) != 0)
      i = 7;
    return i;
  }

  static int getCount(int index)
  {
    return counts[index];
  }

  static int getWeaponMask()
  {
    return maskFor(facing);
  }

  /**
   * Inverse of classifyFlags: each case ORs the masks that select the direction there, so
   * classifyFlags(maskFor(d)) == d. For example, 5140 is 0x404|0x1010, which gives 3. A direction
   * outside 0-7 gives 0.
   */
  static int maskFor(int direction)
  {
    int i = 0;
    switch (direction)
    {
    case 1:
      i = 9284;
      break;
    case 2:
      i = 1028;
      break;
    case 0:
      i = 8256;
      break;
    case 3:
      i = 5140;
      break;
    case 4:
      i = 4112;
      break;
    case 5:
      i = 6416;
      break;
    case 6:
      i = 2304;
      break;
    case 7:
      i = 10560;
    }
    return i;
  }

  // Rebuilds the target list from the enemies lying in the facing direction or the two beside it.
  static void updateTargets(Unit shooter)
  {
    int eligible = 0;
    targetCount = 0;
    for (int k = 0; k < counts.length; k++)
      counts[k] = 0;
    blockedCount = 0;
    int shooterX = shooter.sprite.posX;
    int shooterY = shooter.sprite.posY;
    Unit[] objects = activeObjects;
    int count = objectCount;
    int range = 10000;
    int yShift = 0;
    int narrowAim = 0;
    int mode = 0;
    int weapon;
    // With no weapon the range stays 10000 and there is no Y shift. A weapon range below 10000 is
    // raised to 10000.
    if ((weapon = hudValues[1]) != -1)
    {
      range = getElement(weapon, 11);
      yShift = getElement(weapon, 23);
      if (range < 10000)
        range = 10000;
      narrowAim = getElement(weapon, 1);
      mode = getElement(weapon, 21);
    }
    for (int i = 0; i < count; i++)
      if ((objects[i] != null) && (objects[i].kind == 3) && (objects[i].altSpriteSets[12] < 100) && (objects[i].altSpriteSets[12] != 17) && (objects[i].altSpriteSets[10] != 3) && (objects[i].altSpriteSets[10] != 4) && (objects[i].altSpriteSets[10] != 5))
      {
        // Snaps to the centre of the 16-pixel cell in 14-bit fixed point: pixel 37 gives 37/16=2,
        // then 32+8=40, shifted back by 14.
        int targetX = (((objects[i].sprite.posX >> 14) / 16) << 4) + 8 << 14;
        int targetY = (((objects[i].sprite.posY >> 14) / 16) << 4) + 8 << 14;
        int angle = computeAngle(shooterX, shooterY, targetX, targetY);
        int next;
        // Neighbouring zones wrap around: facing 7 has next 0, and facing 0 has previous 7.
        if ((next = facing + 1) >= 8)
          next = 0;
        int previous;
        if ((previous = facing - 1) < 0)
          previous = 7;
        for (int zone = 0; zone < 8; zone++)
          if (isInZone(zone, angle))
          {
            counts[zone] += 1;
            // Only the facing zone and the two beside it can give targets; a hit in any other zone
            // only raises blockedCount.
            if ((zone == facing) || (zone == next) || (zone == previous))
            {
              // Score is distanceSq of pixel positions, with the shooter's Y moved by the weapon's
              // yShift; the test and sort below use it.
              objects[i].score = distanceSq(shooterX >> 14, (shooterY >> 14) + yShift, targetX >> 14, targetY >> 14);
              eligible = 1;
              if (((narrowAim == 1) && (zone != facing) && (objects[i].score >= 4096)) || ((objects[i].kind == 9) && (objects[i].score <= 2304) && (mode != 4)) || (objects[i].score >= range))
                eligible = 0;
              // The object's occupancy is changed here and restored after isBlocked, so the
              // line-of-sight test has to stay between the two calls.
              if (objects[i].kind < 9)
                updateOccupancy(objects[i], 1, false);
              else
                Board.clearCell(objects[i]);
              if ((eligible != 0) && (!Painter.isBlocked(shooterX, shooterY, targetX, targetY, null, false, 129)))
              {
                // Targets past the array's capacity are dropped silently, but their scores are
                // still reduced.
                if (targetCount < targets.length)
                  targets[(targetCount++)] = objects[i];
                // Quartering the score of objects straight ahead makes them sort before side-zone
                // objects up to four times nearer.
                if (zone == facing)
                  objects[i].score >>= 2;
                if (objects[i].kind == 9)
                  objects[i].score >>= 2;
              }
              if (objects[i].kind < 9)
                updateOccupancy(objects[i], 0, false);
              else
                Board.markCell(objects[i], false);
            }
            else
            {
              blockedCount += 1;
            }
          }
      }
    if (targetCount > 0)
      quickSort(targets, 0, targetCount - 1);
  }

  static void applyWeapon(Unit shooter, int keys, boolean keepFacing, boolean pause)
  {
    int j = 0;
    // The compare runs before facing is updated, so a facing change resets targetIndex on the next
    // call, not this one.
    if (lastFacing != facing)
    {
      lastFacing = facing;
      targetIndex = 0;
    }
    if (!keepFacing)
      facing = classifyFlags(keys);
    updateTargets(shooter);
    if ((hudValues[1] != -1) && (pause))
      Painter.setPaused(true);
    // Held bit 0x40000 opens the list; otherwise bit 1 starts the refill check in markRotation.
    if (((j = heldKeys) & 0x40000) != 0)
      buildList();
    else if ((j & 1) != 0)
      markRotation();
    // Bit 0x10000 cycles to the next target and wraps to 0.
    if (((j = heldKeys) & 0x10000) != 0)
    {
      targetIndex += 1;
      if (targetIndex >= targetCount)
        targetIndex = 0;
    }
    // Clamps the index when the rebuilt list is shorter than before.
    if (targetIndex >= targetCount)
      targetIndex = (targetCount == 0 ? 0 : targetCount - 1);
  }

  static int getDataSize()
  {
    // Two bytes for hudValues[4] plus every row, assuming all rows have row 0's length: 3 levels
    // of 10 give 32.
    return frameBytes.length * frameBytes[0].length + 2;
  }

  /**
   * Writes or reads hudValues[4] as a short followed by every frameBytes row, and returns the
   * offset just past the data. When reading, a zero byte at offset loads nothing and returns 0.
   */
  static int transferData(byte[] data, int offset, boolean write)
  {
    if ((data[offset] == 0) && (!write))
      return 0;
    if (write)
    {
      writeShort(data, offset, (short)hudValues[4]);
      offset += 2;
      for (int i = 0; i < frameBytes.length; i++)
      {
        System.arraycopy(frameBytes[i], 0, data, offset, frameBytes[i].length);
        offset += frameBytes[i].length;
      }
    }
    else
    {
      hudValues[4] = (readShort(data, offset) & 0xFFFF);
      offset += 2;
      for (int i = 0; i < frameBytes.length; i++)
      {
        System.arraycopy(data, offset, frameBytes[i], 0, frameBytes[i].length);
        offset += frameBytes[i].length;
      }
    }
    return offset;
  }

  static int getDuration(int paramInt)
  {
    int i = 0;
    // A negative row means no weapon, so the result is 0; otherwise element 0 is scaled by 60.
    if (paramInt >= 0)
      i = getElement(paramInt, 0) * 60;
    return i;
  }

  static void stepRotation()
  {
    if (rotating)
    {
      // Waits while the timer is positive and subtracts elapsed frame time each call.
      if (hudValues[0] > 0)
      {
        hudValues[0] -= (int)frameDelta;
        return;
      }
      int i = getElement(hudValues[1], 12);
      int j = getElement(hudValues[1], 13);
      // The shortfall up to element 13: with element 13 = 6 and a count of 2 it is 4. The count
      // grows by whatever Board.adjust returns, drawing from the source given by element 12.
      int k = j - frameBytes[currentLevel][hudValues[1]];
      frameBytes[currentLevel][hudValues[1]] += Board.adjust(i, k, currentLevel, -1);
      rotating = false;
    }
  }

  static void markRotation()
  {
    // Starts a refill only when a weapon is selected, element 12 is not -1, the count differs from
    // element 13, and the element-12 source has a positive count on this level.
    if (hudValues[1] != -1)
    {
      int i = getElement(hudValues[1], 13);
      int j;
      if ((j = getElement(hudValues[1], 12)) != -1)
        if (frameBytes[currentLevel][hudValues[1]] != i)
          if (Painter.countOf(j, currentLevel) > 0)
          {
            rotating = true;
            pendingRotation = true;
          }
    }
  }

  static int computeWeight(Unit paramUnit)
  {
    // Sums frame lengths times 62 and removes 10%: three frames of length 2 give 372, and 372 - 37
    // = 335.
    int i = paramUnit.sprite.sheet.getFrameCount(paramUnit.sprite.sequence);
    int j = 0;
    for (int k = 0; k < i; k++)
      j += paramUnit.sprite.sheet.getFrameLength(paramUnit.sprite.sequence, k) * 62;
    return j - j * 10 / 100;
  }

  static void findIndex(Unit paramUnit)
  {
    int i = computeWeight(paramUnit);
    // j is how far the timer has run into the sequence. The loop leaves frame on the last index
    // whose running total is still below j. If frame 0 alone reaches j, frame is left unchanged.
    int j = i - hudValues[0];
    int k = paramUnit.sprite.sheet.getFrameCount(paramUnit.sprite.sequence);
    int l = 0;
    int i1 = 0;
    while ((i1 < k) && ((l += paramUnit.sprite.sheet.getFrameLength(paramUnit.sprite.sequence, i1) * 62) < j))
    {
      paramUnit.sprite.frame = i1;
      i1++;
    }
  }

  private static int findWeaponIndex(int paramInt)
  {
    // Returns the first row whose element 18 equals the given value, or -1 when none does.
    int i = lookupTable.length / 28;
    for (int j = 0; j < i; j++)
    {
      int k1;
      if ((k1 = getElement(j, 18)) == paramInt)
        return j;
    }
    return -1;
  }

  private static int nextWeaponIndex()
  {
    int i = hudValues[1];
    int j = lookupTable.length / 28;
    int k = 0;
    int m = 0;
    // Steps forward from the current index, wrapping to 0, and stops on a row whose element 18 is
    // -1 or on a usable row with a positive count. When a full lap back to the current index finds
    // none, one more step ends the loop with m past j and -1 is returned.
    do
    {
      // Starting from -1, as resetWeapon does, the scan begins at row 0.
      i++;
      if (i >= j)
        i = 0;
      k = getElement(i, 18);
      m++;
      if (k == -1)
        break;
    }
    while (((Painter.countOf(k, currentLevel) <= 0) || (!canUse(player2, i))) && (m <= j));
    if (m > j)
      i = -1;
    return i;
  }

  static void nextWeapon()
  {
    int i = nextWeaponIndex();
    // A pending list choice overrides the cycled row once and then clears its flag.
    if (forceSwitch)
    {
      i = findWeaponIndex(listItems[listCursor]);
      forceSwitch = false;
    }
    selectWeapon(i);
    Unit.clearTarget(player2);
    System.out.println(new StringBuffer().append("NEXT WEAPON (").append(i).append(")").toString());
    needsUpdate = false;
  }

  private static boolean canUse(Unit unit, int weapon)
  {
    return isInRange(unit, getElement(weapon, 18));
  }

  static void selectWeapon(int weapon)
  {
    // The row must be usable by player2 and inside the table. On success the timer restarts at 0
    // and the row is copied into player2's slot 28.
    if ((canUse(player2, weapon)) && (weapon < lookupTable.length / 28))
    {
      hudValues[1] = weapon;
      hudValues[0] = 0;
      player2.altSpriteSets[28] = hudValues[1];
    }
  }

  static void setCooldown(int paramInt)
  {
    hudValues[0] = paramInt;
  }

  static void resetWeapon()
  {
    hudValues[1] = -1;
    selectWeapon(nextWeaponIndex());
  }

  static int getDamage(int weapon)
  {
    // Base damage is element 5; a positive element 6 adds nextRandom() % element 6.
    int i = getElement(weapon, 5);
    int j;
    if ((j = getElement(weapon, 6)) > 0)
      i += nextRandom() % j;
    return i;
  }

  static int applyAction(Unit actor, Unit target, int weapon)
  {
    int mode = getElement(weapon, 21);
    int l = getElement(weapon, 20);
    Unit.actionHandled = false;
    if (actor != null)
    {
      int i;
      // Kind-3 actors with stat 10 equal to 4 or 6, and not in any of the listed slot-12 states,
      // are moved onto the target before the action runs.
      if ((actor.kind == 3) && (((i = getStat(actor.altSpriteSets[0], 10)) == 4) || (i == 6)) && (actor.altSpriteSets[12] != 7) && (actor.altSpriteSets[12] != 12) && (actor.altSpriteSets[12] != 8) && (actor.altSpriteSets[12] != 13) && (actor.altSpriteSets[12] != 19) && (actor.altSpriteSets[12] != 18))
      {
        Unit.moveTo(actor, target.sprite.posX, target.sprite.posY, 0);
        Unit.setField(actor, 18);
        Unit.refresh(actor);
      }
      // Mode 4 acts on the target directly with the actor; other modes use performActionAt with
      // element 20. Without an actor, mode 4 does nothing. The result is always 0.
      switch (mode)
      {
      case 4:
        Painter.performAction(target, actor, weapon);
        break;
      default:
        int[] offset = { 0, 0 };
        Painter.performActionAt(target, actor, -offset[0], -offset[1], weapon, l);
      }
    }
    else
    {
      switch (mode)
      {
      case 4:
        break;
      default:
        Painter.performActionAt(target, null, 0, 0, weapon, l);
      }
    }
    return 0;
  }

  static boolean isMaxed()
  {
    if (hudValues[2] >= 2800)
      return true;
    return false;
  }

  static void updateCharge()
  {
    // Charge builds only while a 0x4020 flag is set in phase 9. At a frameDelta of 50 it reaches
    // the 2800 cap after 56 updates, and otherwise it drains to 0 at the same rate.
    if (((flagsB & 0x4020) != 0) && (Unit.phase == 9))
    {
      hudValues[2] += (int)frameDelta;
      if (hudValues[2] > 2800)
        hudValues[2] = 2800;
      int i = 0;
      switch (i = getElement(hudValues[1], 21))
      {
      case 4:
        int j = getElement(hudValues[1], 15);
        // A mode-4 weapon starts its element-15 sound unless that id is already current.
        if (currentSoundId != j)
          playMusic(j, 1);
        break;
      }
    }
    else
    {
      hudValues[2] -= (int)frameDelta;
      if (hudValues[2] < 0)
        hudValues[2] = 0;
    }
  }

  static int getStat(int row, int column)
  {
    int i;
    // A row out of range, or a cell past the end of frameData, reads as 0.
    if ((row >= 0) && (row < frameStart.length) && (row >= 0) && (frameStart[row] + column < frameData.length))
      i = frameData[(frameStart[row] + column)];
    else
      i = 0;
    return i;
  }

  private static int assignSlots(int paramInt1, int paramInt2, int paramInt3, byte[] paramArrayOfByte, int paramInt4, byte[][][] paramArrayOfByte1)
  {
    // visited is created once and not cleared here, so rows reached in an earlier call are skipped
    // later.
    if (visited == null)
      visited = new boolean[frameStart.length];
    visited[paramInt1] = true;
    int i = getStat(paramInt1, 0);
    int j = getStat(paramInt1, 1);
    // Key from stats 0 and 1: stat 0 = 5 and stat 1 = 3 give slot 13.
    int k = (i - 4) * 10 + j;
    if (paramArrayOfByte[k] < 0)
    {
      // An unset slot takes the next free index, then the counter moves past occupied sprites
      // entries, stopping at 40.
      paramArrayOfByte[k] = (byte)paramInt4++;
      while ((paramInt4 < 40) && (sprites[paramInt4] != null))
        paramInt4++;
    }
    // A cell keeps the first slot written to it.
    if (paramArrayOfByte1[j][paramInt2][paramInt3] < 0)
      paramArrayOfByte1[j][paramInt2][paramInt3] = paramArrayOfByte[k];
    int l = getStat(paramInt1, 33);
    // Depth-first walk through each group's neighbours at entries 1 and 8; the walk keeps the
    // running free index it gets back.
    for (int i1 = 0; i1 < l; i1++)
    {
      int i2;
      if (((i2 = getNeighbor(paramInt1, i1, 1)) != -1) && (!visited[i2]))
        paramInt4 = assignSlots(i2, paramInt2, paramInt3, paramArrayOfByte, paramInt4, paramArrayOfByte1);
      int i3;
      if (((i3 = getNeighbor(paramInt1, i1, 8)) != -1) && (!visited[i3]))
        paramInt4 = assignSlots(i3, paramInt2, paramInt3, paramArrayOfByte, paramInt4, paramArrayOfByte1);
    }
    return paramInt4;
  }

  static int getNeighbor(int row, int group, int entry)
  {
    int i = getStat(row, 32);
    int j = getStat(row, 33);
    // The neighbour block starts at stat 32 with 12 ints per group and stat 33 groups. With a
    // start of 100, group 2, entry 8 reads hitData[132]. Anything outside reads as 0.
    if ((i >= 0) && (i < hitData.length) && (i + group * 12 + entry >= 0) && (i + group * 12 + entry < hitData.length) && (i + group * 12 + entry < i + (j - 1) * 12 + 12))
      return hitData[(i + group * 12 + entry)];
    return 0;
  }

  static int maxLevel()
  {
    int i = 0;
    // Largest column-33 value over all rows.
    for (int j = 0; j < frameStart.length; j++)
      if (i < frameData[(frameStart[j] + 33)])
        i = frameData[(frameStart[j] + 33)];
    return i;
  }

  static int getTableValue(int paramInt1, int paramInt2)
  {
    if ((paramInt1 >= 0) && (paramInt1 < ((int[])null).length / 15) && (paramInt1 * 15 + paramInt2 < ((int[])null).length))
      return ((int[])null)[(paramInt1 * 15 + paramInt2)];
    return 0;
  }

  static void initBullets()
  {
    // Pool of 30 projectile units; slot 0 holds the state, 0 meaning free.
    activeUnits = new Unit[30];
    for (int i = 0; i < activeUnits.length; i++)
    {
      int[] arrayOfInt = new int[17];
      activeUnits[i] = new Unit(-101, arrayOfInt);
      activeUnits[i].index = i;
    }
  }

  static void updateBullets()
  {
    for (int i = 0; i < activeUnits.length; i++)
      if ((activeUnits[i].altSpriteSets[0] != 0) && (activeUnits[i].altSpriteSets[0] != 2))
        queueObject(activeUnits[i]);
  }

  static int findFreeBullet()
  {
    for (int i = 0; i < activeUnits.length; i++)
      if (activeUnits[i].altSpriteSets[0] == 0)
        return i;
    return -1;
  }

  // Paints the sprite shifted by the offsets kept in slots 9 and 10, then restores its position.
  static void drawSprite(Graphics paramGraphics, Unit paramUnit)
  {
    // The shift is applied only while painting; state 3 is skipped, but the position is still
    // restored.
    paramUnit.sprite.posX -= paramUnit.altSpriteSets[9];
    paramUnit.sprite.posY -= paramUnit.altSpriteSets[10];
    switch (paramUnit.altSpriteSets[0])
    {
    case 3:
      break;
    default:
      paramUnit.sprite.paint(paramGraphics);
    }
    paramUnit.sprite.posX += paramUnit.altSpriteSets[9];
    paramUnit.sprite.posY += paramUnit.altSpriteSets[10];
  }

  private static void checkHit(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6, int paramInt7, int paramInt8, int paramInt9)
  {
    // Only in state2 6 with subState 0. The player is a 16x16 box, and the damage comes from slot
    // 15, which spawnBullet sets to 10.
    if ((state2 == 6) && (subState == 0) && (rectsIntersect(paramInt2, paramInt3, paramInt4, paramInt5, paramInt6, paramInt7, 16, 16)))
      Unit.applyDamage(player2, activeUnits[paramInt1].altSpriteSets[15]);
  }

  static void spawnBullet(Sprite2 sheet, int sequence, int x, int y, int targetX, int targetY, int paramInt6, int paramInt7)
  {
    int i;
    // With the pool full, nothing is spawned.
    if ((i = findFreeBullet()) != -1)
    {
      activeUnits[i].sprite.setSheet(sheet);
      activeUnits[i].sprite.setSequence(sequence);
      activeUnits[i].altSpriteSets[14] = 0;
      activeUnits[i].altSpriteSets[0] = 1;
      activeUnits[i].altSpriteSets[1] = 0;
      activeUnits[i].altSpriteSets[16] = 0;
      activeUnits[i].altSpriteSets[15] = 10;
      int j = 200;
      int k = 50;
      int m = targetY;
      int n = targetX;
      int i1 = y - 1;
      int i2 = x;
      int i3 = i;
      activeUnits[i3].sprite.posX = i2;
      activeUnits[i3].sprite.posY = i1;
      activeUnits[i3].altSpriteSets[2] = i2;
      activeUnits[i3].altSpriteSets[3] = i1;
      activeUnits[i3].altSpriteSets[4] = n;
      activeUnits[i3].altSpriteSets[5] = m;
      activeUnits[i3].altSpriteSets[8] = k;
      int[] arrayOfInt;
      // Slots 2-5 keep start and target. Slots 6-7 take the first two values from Board.findPath.
      // Slot 8 is the divisor 50 and slot 12 is 200 in fixed point.
      activeUnits[i3].altSpriteSets[6] = (arrayOfInt = Board.findPath(i2, i1, n, m, false))[0];
      activeUnits[i3].altSpriteSets[7] = arrayOfInt[1];
      activeUnits[i3].altSpriteSets[10] = 0;
      activeUnits[i3].altSpriteSets[12] = (j << 14);
      activeUnits[i3].altSpriteSets[9] = 0;
      activeUnits[i3].altSpriteSets[11] = 0;
      int i4;
      int i5;
      // Uses the longer axis. A 100-pixel run in fixed point gives 819200/50 = 16384, and scaling
      // by 1000 then shifting by 14 gives 1000.
      if (absValue(n - i2) > absValue(m - i1))
      {
        i4 = (n - i2 >> 1) / k;
        i5 = absValue(i4);
        i5 *= 1000;
        i5 >>= 14;
      }
      else
      {
        i4 = (m - i1 >> 1) / k;
        i5 = absValue(i4);
        i5 *= 1000;
        i5 >>= 14;
      }
      // The +1 keeps equal start and target points from dividing by zero; the 1000 above gives
      // 3276800/1001 = 3273.
      activeUnits[i3].altSpriteSets[13] = ((j << 14) / (i5 + 1));
    }
  }

  static boolean canAttack(int paramInt, Unit paramUnit, int paramInt2)
  {
    boolean bool = false;
    int i = getElement(paramInt2, 21);
    switch (i)
    {
    // Mode 5 never attacks; otherwise only kind-3 units can, through Unit.matches.
    case 5:
      break;
    default:
      switch (paramUnit.kind)
      {
      case 3:
        return Unit.matches(paramUnit, paramInt2);
      }
    }
    return bool;
  }

  static void setBulletTarget(int paramInt1, int[] paramArrayOfInt, int paramInt2, int paramInt3, int paramInt4)
  {
    int i = getElement(paramInt2, 21);
    int j = getElement(paramInt2, 12);
    if (paramArrayOfInt != null)
    {
      activeUnits[paramInt1].sprite.posX = paramArrayOfInt[0];
      activeUnits[paramInt1].sprite.posY = paramArrayOfInt[1];
    }
    // Slot 10 becomes 262144 (16 << 14), which drawSprite subtracts from Y, so the unit is drawn
    // 16 pixels higher. State 2 also takes it out of updateBullets.
    if (((j == -1) && (i != 7)) || (hasMaskedTileFlag(paramInt3, paramInt4 - 1, 2)))
    {
      activeUnits[paramInt1].altSpriteSets[10] = 262144;
      activeUnits[paramInt1].altSpriteSets[1] = 2;
    }
    else
    {
      activeUnits[paramInt1].altSpriteSets[1] = 1;
      activeUnits[paramInt1].sprite.setSequence(8);
    }
  }

  private static boolean isActive(Unit paramUnit)
  {
    int i = 7;
    int j = 0;
    // True only when slot 8 is 1 and the low three bits of slot 28 are all set.
    j = paramUnit.altSpriteSets[8] == 1 ? 1 : 0;
    if (j != 0)
      j = (paramUnit.altSpriteSets[28] & i) == i ? 1 : 0;
    if (j != 0)
      return true;
    return false;
  }

  // Marks each of the six slots that is empty (or, for the last three, not of kind 2) in slot 28;
  // returns true while not all six are marked.
  static boolean checkComplete(Unit paramUnit)
  {
    for (int i = 0; i < 6; i++)
    {
      // Slots 21-23 set bits 0x8-0x20, and slots 9-11 set bits 0x40-0x100. Together these are
      // 0x1F8 = 504. Bits are only ever set here, so marks from earlier calls stay.
      int j = 21 + i;
      if (i >= 3)
      {
        j = 9 + (i - 3);
        if ((paramUnit.altSpriteSets[j] != -1) && (unitStats[paramUnit.altSpriteSets[j]][0] != 2))
          paramUnit.altSpriteSets[28] |= 8 << i;
      }
      if (paramUnit.altSpriteSets[j] == -1)
        paramUnit.altSpriteSets[28] |= 8 << i;
    }
    if ((paramUnit.altSpriteSets[28] & 0x1F8) != 504)
      return true;
    return false;
  }
}
