// Part of the board screen class. This excerpt holds the table loading, nearest-target search,
// mover spawning, mover stepping and turn-state handling.
public final class BoardScreen {

    private static void loadTables() {
        byte[] data = GameState.readSection(4);
        int sTableCount = 0;
        int cTableCount = 0;
        int oTableCount = 0;
        for (int i = 0; i < data.length;) {
            int cmd = data[i++] & 0xff;
            int cmdLength = 0;
            switch (cmd) {
            case 0x06:
                oTableCount++;
                i += 2;
                cmdLength = 32;
                break;
            case 0x07:
                sTableCount++;
                cmdLength = 9;
                break;
            case 0x08:
                cTableCount++;
                cmdLength = 2;
                break;
            case 0x09:
                cmdLength = 2;
                break;
            case 0x0A:
                cmdLength = 15;
                break;
            }
            // Each record is one opcode byte followed by cmdLength 16-bit words, so the cursor
            // moves cmdLength * 2 bytes. An 0x06 record also carries a 2-byte key first; for
            // example an 0x06 record takes 1 + 2 + 64 = 67 bytes. An unknown opcode has no
            // payload, so only its opcode byte is skipped.
            i += (cmdLength * 2);
        }
        // The first pass only counts records so these arrays can be sized exactly before the
        // second pass fills them. Each entry takes 35 ints (32 read words plus 3 trailing fields)
        // and each command takes 12 ints (9 read words plus 3 trailing fields).
        GameState.entryTable = new int[oTableCount][2];
        GameState.entryOffsets = new int[oTableCount];
        GameState.entryData = new int[oTableCount * 35];
        GameState.commandData = new int[sTableCount * 12];
        GameState.pairData = new int[cTableCount * 2];
        // sTableCount and oTableCount are reused here as write cursors. sTableCount now steps
        // through commandData in ints, not in records.
        sTableCount = 0;
        oTableCount = 0;
        int oIndex = 0;
        // number of command entries read so far
        int sIndex = 0;
        int cIndex = 0;
        for (int i = 0; i < data.length;) {
            // Opcodes 0x09 and 0x0A are not stored in this pass, but their payload words are
            // skipped with the same lengths as in the first pass, as both passes must agree on
            // every length.
            switch (data[i++] & 0xff) {
            case 0x06: {
                int value = GameState.readShort(data, i);
                i += 2;
                // Column 0 holds the record's key and column 1 its ordinal, so the pair still maps
                // back to its entry if the table is later reordered.
                GameState.entryTable[oTableCount][0] = value;
                GameState.entryTable[oTableCount][1] = oTableCount;
                GameState.entryOffsets[oTableCount++] = oIndex;
                for (int j = 0; j < 0x20; j++) {
                    GameState.entryData[oIndex++] = GameState.readShort(data, i);
                    i += 2;
                }
                // The 3 trailing fields are the first command's int offset in commandData, a
                // command counter that starts at 0 and is raised by each following 0x07 record,
                // and -1.
                GameState.entryData[oIndex++] = sTableCount;
                GameState.entryData[oIndex++] = 0;
                GameState.entryData[oIndex++] = -1;
                break;
            }
            case 0x07: {
                for (int j = 0; j < 9; j++) {
                    GameState.commandData[sTableCount++] = GameState.readShort(data, i);
                    i += 2;
                }
                // The 3 trailing fields are the pair offset in pairData, a pair counter at slot 10
                // that is raised by each following 0x08 record, and -1.
                GameState.commandData[sTableCount++] = cIndex;
                GameState.commandData[sTableCount++] = 0;
                GameState.commandData[sTableCount++] = -1;
                // A command record belongs to the most recent 0x06 entry, so a 0x07 record must
                // come after at least one 0x06 record, otherwise the index is -1.
                GameState.entryData[GameState.entryOffsets[oTableCount - 1] + 33]++;
                sIndex++;
                break;
            }
            case 0x08: {
                for (int j = 0; j < 2; j++) {
                    GameState.pairData[cIndex++] = GameState.readShort(data, i);
                    i += 2;
                }
                // A pair belongs to the most recent command, so a 0x08 record needs a 0x07 record
                // before it. (sIndex - 1) * 12 + 10 is that command's counter slot.
                GameState.commandData[(sIndex - 1) * 12 + 10]++;
                break;
            }
            case 0x09:
                i += 2 * 2;
                break;
            case 0x0A:
                i += 15 * 2;
                break;
            }
        }
        GameState.finishTables();
    }

    // finds the closest sprite

    public static void findNearestTarget() {
        // -1 means no candidate has been found yet. minDist starts at a fixed bound, so a sprite
        // only counts if its distance is below it.
        int closestSprite = -1;
        int minDist = 82160;
        GameState.nearestTarget = null;
        int nearPos = 0;
        final Sprite[] nearSprites = GameState.sprites;
        // Pixel positions are divided by 16 to get tile coordinates.
        final int playerTileX = GameState.player.position.getX() / 16;
        final int playerTileY = GameState.player.position.getY() / 16;
        for (int s = 0; s < GameState.spriteCount; s++) {
            if (!GameState.isActive()) {
                continue;
            }
            final int tileX = nearSprites[s].position.getX() / 16;
            final int tileY = nearSprites[s].position.getY() / 16;
            int extentX;
            int extentY;

            // extentX and extentY are the sprite's extent in tiles, read from a different place
            // depending on kind.
            switch (nearSprites[s].kind) {
            case 9:
                extentX = GameState.getFrameValue(nearSprites[s].state[0], 6);
                extentY = GameState.getFrameValue(nearSprites[s].state[0], 7);
                break;
            case 16:
                extentX = GameState.toTile(nearSprites[s].state[5]);
                extentY = GameState.toTile(nearSprites[s].state[6]);
                break;

            default:
                extentX = nearSprites[s].state[2];
                extentY = nearSprites[s].state[3];
                break;
            }

            // This is the last tile covered, with the extent counted inclusively. An extent of 0
            // is treated like 1, so the box always holds at least the origin tile; for example an
            // origin of 5 with an extent of 3 ends at 7, and with an extent of 0 ends at 5.
            int endX = tileX + extentX - 1;
            int endY = tileY + extentY - 1;
            if (extentX == 0) {
                endX++;
            }
            if (extentY == 0) {
                endY++;
            }

            boolean isNear = false;
            // North
            if (Sprite.facing == 1028) {
                if (tileY <= playerTileY) {
                    isNear = GameState.canReach(playerTileX, playerTileY - 1, playerTileX, playerTileY, tileX,
                            tileY, endX, endY);
                }
            } else if (Sprite.facing == 2304) {
                if (endY >= playerTileY) {
                    isNear = GameState.canReach(playerTileX, playerTileY, playerTileX, playerTileY + 1, tileX,
                            tileY, endX, endY);
                }
            } else if (Sprite.facing == 8256) {
                if (endX >= playerTileX) {
                    isNear = GameState.canReach(playerTileX, playerTileY, playerTileX + 1, playerTileY, tileX,
                            tileY, endX, endY);
                }
            } else if (Sprite.facing == 4112) {
                if (tileX <= playerTileX) {
                    isNear = GameState.canReach(playerTileX - 1, playerTileY, playerTileX, playerTileY, tileX,
                            tileY, endX, endY);
                }
            }

            if (isNear) {
                // The position is packed as (y << 8) + x, the same layout used for player.cursor,
                // so one subtraction gives a combined offset.
                nearPos = (nearSprites[s].position.getY() << 8) + nearSprites[s].position.getX();
                int dist = GameState.distance(GameState.player.cursor - nearPos);
                if (dist < minDist) {
                    minDist = dist;
                    closestSprite = s;
                    GameState.nearestTarget = nearSprites[closestSprite];
                }
            }
        }

        // A target is kept only when one was found and Sprite.delay is not 100. Otherwise
        // nearestTarget is cleared even if the loop set it.
        if (closestSprite >= 0 && Sprite.delay != 100) {
            if (GameState.autoSelect) {
                selectSprite(GameState.player);
                Sprite.notify(11, GameState.player);
            }
        } else {
            GameState.nearestTarget = null;
        }
    }

    // spawns a 'mover' sprite to move a sprite

    public static void spawnMover(Sprite source, Sprite target, int targetX, int targetY, int moveType,
            int passCount) {
        final int moverIndex;
        // When no effect slot is free, the mover is not spawned and nothing is changed.
        if ((moverIndex = GameState.findFreeEffect()) == -1) {
            return;
        }
        final int mType = GameState.getBits(moveType, 21);
        // Sets the sprite
        GameState.effectSprites[moverIndex].position.setSprite(GameState.frameTable[13]);
        GameState.effectSprites[moverIndex].position.setAnimation(8);
        GameState.effectSprites[moverIndex].state[1] = 0;
        GameState.effectSprites[moverIndex].state[0] = 3;
        // Sets the position
        int sx = source.position.x;
        int sy = source.position.y;
        int ex = source.position.x;
        int ey = source.position.y;
        if (target != null) {
            switch (target.kind) {
            case 3:
                // Positions are in 14-bit fixed point. For a kind-3 target, the end point is the
                // centre of its tile (tile pixel + 8), shifted left by 14.
                ex = ((GameState.tileToPixel(GameState.toTile(target.position.getX())) + 8) << 14);
                ey = ((GameState.tileToPixel(GameState.toTile(target.position.getY())) + 8) << 14);
                target.state[16] |= 0x80;
                break;
            }
        } else {
            // With no target, the end point is set by moveDirection: 3932160 is 240 << 14 pixels
            // on x and 5242880 is 320 << 14 pixels on y. Any direction not listed leaves that axis
            // at the source.
            switch (GameState.moveDirection) {
            case 0:
            case 1:
            case 7:
                ex = source.position.x + 3932160;
                break;
            case 3:
            case 4:
            case 5:
                ex = source.position.x - 3932160;
                break;
            }
            switch (GameState.moveDirection) {
            case 1:
            case 2:
            case 3:
                ey = source.position.y - 5242880;
                break;
            case 5:
            case 6:
            case 7:
                ey = source.position.y + 5242880;
                break;
            }
        }
        GameState.syncPosition(source.position);
        int[] startAt = Sprite.computeCenter(source, false, true);
        int startX = startAt[0];
        int startY = startAt[1];
        if (target == null) {
            // With no target, targetY is replaced by the start Y, so the mover has no vertical
            // offset change.
            targetY = startY;
        }
        Sprite.targetBelow = (target != null) && (source.position.y < target.position.y);
        switch (mType) {
        case 5:
            GameState.effectSprites[moverIndex].position.setAnimation(13 + GameState.moveDirection);
            GameState.effectSprites[moverIndex].state[8] = 500;
            GameState.setDelay(GameState.effectSprites[moverIndex], 800);
            break;
        case 7:
            GameState.effectSprites[moverIndex].position.setAnimation(21);
            GameState.effectSprites[moverIndex].state[8] = 700;
            break;
        default:
            GameState.effectSprites[moverIndex].state[8] = 2000;
            break;
        }
        // Computes the vector
        int[] dv = GameLoop.computePath(sx, sy, ex, ey, false);
        GameState.effectSprites[moverIndex].state[6] = dv[0];
        GameState.effectSprites[moverIndex].state[7] = dv[1];
        // Creates the delta values
        int ddx = Math.max(GameState.distance(ex - sx), GameState.distance(ey - sy));
        // The step count comes from the longer axis divided by speed (state[8]), scaled by 1000
        // and then shifted down 14 bits out of fixed point. The +1 keeps the divisor from being 0
        // on the next lines.
        int delta = ((ddx / GameState.effectSprites[moverIndex].state[8]) * 1000) >> 14;
        delta++;
        // state[11] and state[12] are the per-step offset changes in 14-bit fixed point. state[9]
        // and state[10] hold the current offset, starting at the start point.
        GameState.effectSprites[moverIndex].state[11] = ((targetX - startX) << 14) / delta;
        GameState.effectSprites[moverIndex].state[9] = startX << 14;
        GameState.effectSprites[moverIndex].state[12] = ((targetY - startY) << 14) / delta;
        GameState.effectSprites[moverIndex].state[10] = startY << 14;
        // Positions
        GameState.effectSprites[moverIndex].position.x = sx;
        GameState.effectSprites[moverIndex].position.y = sy;
        // state[4] and state[5] hold the base point, the position minus the offset, which is later
        // used to judge hit distance.
        GameState.effectSprites[moverIndex].state[4] = sx - GameState.effectSprites[moverIndex].state[9];
        GameState.effectSprites[moverIndex].state[5] = sy - GameState.effectSprites[moverIndex].state[10];
        // Attack
        GameState.effectSprites[moverIndex].state[15] = 0;
        // state[15] packs, from the low byte upward, moveType, passCount (which later becomes the
        // remaining pass-through count) and startY, each cut to 8 bits. Bit 31 marks that no hit
        // effect has been spawned yet, and bit 30 marks movers fired by the player.
        GameState.effectSprites[moverIndex].state[15] = GameState.setBits(
                GameState.effectSprites[moverIndex].state[15], 0xFF, moveType);
        GameState.effectSprites[moverIndex].state[15] = GameState.setBits(
                GameState.effectSprites[moverIndex].state[15], 0xFF00, passCount);
        GameState.effectSprites[moverIndex].state[15] = GameState.setBits(
                GameState.effectSprites[moverIndex].state[15], 0x00FF0000, startY);
        GameState.effectSprites[moverIndex].state[15] |= 0x80000000;

        // Marks movers fired by the player
        if (source == GameState.player) {
            GameState.effectSprites[moverIndex].state[15] |= 0x40000000;
        }
        // Target
        GameState.effectSprites[moverIndex].state[16] = 0;
        GameState.effectSprites[moverIndex].state[14] = -1;
    }

    public static void advanceUnit(int moverIndex) {
        int moveAttack = GameState.extractBits(GameState.effectSprites[moverIndex].state[15], 0xFF);

        // Gets the data
        int mType = GameState.getBits(moveAttack, 21);
        // Checks if it's on screen
        if (GameLoop.isObjectOnScreen(GameState.effectSprites[moverIndex])) {
            int goHowFar = GameState.extractBits(GameState.effectSprites[moverIndex].state[15], 0xFF00);
            int startY = GameState.extractBits(GameState.effectSprites[moverIndex].state[15], 0x00FF0000);
            int dontMove = GameState.getBits(moveAttack, 12);
            int depth = GameState.getBits(moveAttack, 11);
            int height = GameState.getBits(moveAttack, 23);
            Sprite targetSprite = null;
            // copies over to some variables
            int[] newPos = GameState.pathBuffer;
            boolean inMove = true;
            // Gets the delta speed
            int dy = GameState.effectSprites[moverIndex].state[12] * (int) GameState.frameDelta;
            GameState.effectSprites[moverIndex].state[10] += dy;
            // Clamps at zero
            if (GameState.effectSprites[moverIndex].state[10] < 0) {
                GameState.effectSprites[moverIndex].state[10] = 0;
            }
            int dx = GameState.effectSprites[moverIndex].state[11] * (int) GameState.frameDelta;
            GameState.effectSprites[moverIndex].state[9] += dx;
            if (((GameState.effectSprites[moverIndex].state[11] > 0)
                    && (GameState.effectSprites[moverIndex].state[9] > 0))
                    || ((GameState.effectSprites[moverIndex].state[11] < 0)
                            && (GameState.effectSprites[moverIndex].state[9] < 0))) {
                GameState.effectSprites[moverIndex].state[9] = 0;
            }
            // Vector
            int vx = ((GameState.effectSprites[moverIndex].state[6]
                    * GameState.effectSprites[moverIndex].state[8]) / 1000)
                    * (int) GameState.frameDelta;
            int vy = ((GameState.effectSprites[moverIndex].state[7]
                    * GameState.effectSprites[moverIndex].state[8]) / 1000)
                    * (int) GameState.frameDelta;
            // Target position
            int tx = GameState.effectSprites[moverIndex].position.x;

            int ty = GameState.effectSprites[moverIndex].position.y;
            while (inMove) {
                // goHowFar is the remaining pass-through count. At 0 the mover stops where it is
                // and state[1] is set to 2.
                if (goHowFar != 0) {
                    inMove = traceRoute(tx, ty, GameState.effectSprites[moverIndex].position.x + vx,
                            GameState.effectSprites[moverIndex].position.y + vy, newPos, false, 0x89);
                } else {
                    inMove = false;
                    GameState.effectSprites[moverIndex].state[1] = 2;
                    GameState.effectSprites[moverIndex].position.x = tx;
                    GameState.effectSprites[moverIndex].position.y = ty;
                }
                // Unclaim previous
                if (targetSprite != null) {
                    if (targetSprite.kind < 9) {
                        GameState.setState(targetSprite, 0, true);
                    } else {
                        GameLoop.setTileBlocked(targetSprite, false);
                    }
                    targetSprite = null;
                }
                if (inMove) {
                    // Compute new position
                    int newX = GameState.toTile(newPos[0] >> 14);
                    int newY = GameState.toTile(newPos[1] >> 14);
                    if (!GameState.isTileFree(newX, newY, 0x88)) {
                        GameState.handleBlocked(moverIndex, newPos, moveAttack, newX, newY);
                        inMove = false;
                        continue;
                    }
                    tx = newPos[0];
                    ty = newPos[1];
                    // Process action
                    targetSprite = GameState.spriteAt(newX, newY);
                    if (targetSprite != null) {
                        int sx = tx >> 14;
                        int sy = ty >> 14;
                        int dist = GameState.distanceTo(sx, sy,
                                GameState.effectSprites[moverIndex].state[4] >> 14,
                                (GameState.effectSprites[moverIndex].state[5] >> 14) + startY + height);
                        // A hit needs the target point to lie within depth of the base point
                        // adjusted by startY and height.
                        boolean hit = (dist < depth);
                        // Attack!!
                        if (hit) {
                            if (targetSprite.kind < 9) {
                                if (GameState.canInteract(moverIndex, targetSprite, moveAttack)) {
                                    // Only the first hit spawns an effect. Bit 31 is cleared so
                                    // later hits skip this step, and when no slot is free the loop
                                    // stops.
                                    if ((GameState.effectSprites[moverIndex].state[15] & 0x80000000) != 0) {
                                        int ef = GameState.findFreeSlot(moverIndex);
                                        if (ef == -1) {
                                            break;
                                        }
                                        GameState.effectSprites[moverIndex].state[15] &= 0x7fffffff;
                                        GameState.effectSprites[ef].position.x = tx;
                                        GameState.effectSprites[ef].position.y = ty;
                                        GameState.effectSprites[ef].state[1] = 2;
                                        // have this take a bit of the new delta
                                        // time
                                        GameState.effectSprites[ef].state[16] -= (int) GameState.frameDelta;
                                    }
                                    // -1 means unlimited pass-through, so the count is only
                                    // lowered when it is not -1.
                                    if (goHowFar != -1) {
                                        goHowFar--;
                                    }
                                }
                                GameState.setState(targetSprite, 1, true);
                            } else {
                                // Sets the target
                                if (GameState.canInteract(moverIndex, targetSprite, moveAttack)) {
                                    if (dontMove != -1) {
                                        GameState.effectSprites[moverIndex].state[1] = 1;
                                        GameState.effectSprites[moverIndex].position.setAnimation(8);
                                    } else {
                                        GameState.effectSprites[moverIndex].state[0] = 0;
                                    }
                                    GameState.effectSprites[moverIndex].position.x = tx;
                                    GameState.effectSprites[moverIndex].position.y = ty;
                                    break;
                                } else {
                                    GameLoop.clearBlockedTiles(targetSprite);
                                }
                            }
                        }
                        // Bails for misses
                        else {
                            GameState.effectSprites[moverIndex].state[1] = 2;
                            inMove = false;
                        }
                    }
                    // Nothing in the way
                    else {
                        GameState.handleBlocked(moverIndex, newPos, moveAttack, newX, newY);
                        inMove = false;
                    }
                }
            }
            // The remaining pass-through count is written back so it carries over to the next
            // frame.
            GameState.effectSprites[moverIndex].state[15] = GameState.setBits(
                    GameState.effectSprites[moverIndex].state[15], 0xFF00, goHowFar);
            // Free motion is applied only while the mover is still in flight (state[0] 3, state[1]
            // 0).
            if (GameState.effectSprites[moverIndex].state[0] == 3
                    && GameState.effectSprites[moverIndex].state[1] == 0) {
                GameState.effectSprites[moverIndex].position.x += vx;
                GameState.effectSprites[moverIndex].position.y += vy;
                // Detects missed shots
                int dist = GameState.distanceTo(GameState.effectSprites[moverIndex].position.getX(),
                        GameState.effectSprites[moverIndex].position.getY(),
                        GameState.effectSprites[moverIndex].state[4] >> 14,
                        (GameState.effectSprites[moverIndex].state[5] >> 14) + startY);
                boolean hit = (dist < depth);
                if (!hit) {
                    GameState.effectSprites[moverIndex].state[1] = 2;
                }
                // Offset has run out
                else if (GameState.effectSprites[moverIndex].state[10] <= 0) {
                    GameState.handleBlocked(moverIndex, null, moveAttack,
                            GameState.toTile(GameState.effectSprites[moverIndex].position.getX()),
                            GameState.toTile(GameState.effectSprites[moverIndex].position.getY()));
                }
            }
        } else {
            // A mover that is off screen is made inactive.
            GameState.effectSprites[moverIndex].state[0] = 0;
        }
        // Updates delay
        if (mType == 5
                && ((GameState.effectSprites[moverIndex].state[0] != 3) || (GameState.effectSprites[moverIndex].state[1] != 0))) {
            GameState.setDelay(GameState.player, 800);
        }
    }

    // the turn state machine

    public static void runTurnState() {
        if (GameState.activeUnit == null) {
            return;
        }
        // States 0/1 and 2/3 come in pairs: the even state queues an event and moves to the odd
        // one, which waits for isFinished. When no event is set (-1), the even state does the
        // follow-up at once.
        switch (GameState.turnState) {
        case 0:
            // Go to the start event
            if (GameState.activeUnit.state[14] != -1) {
                queueCommand(GameState.commandQueue, 0, GameState.activeUnit.state[13],
                        GameState.activeUnit.state[14], null, GameState.frameTable[6], -1);
                GameState.turnState = 1;
                break;
            }
            GameState.beginAction(0);
            GameState.gotoState(GameState.activeUnit.state[16]);
            break;
        case 1:
            if (isFinished()) {
                GameState.beginAction(0);
                GameState.gotoState(GameState.activeUnit.state[16]);
            }
            break;
        case 2:
            // Run the end event
            if (GameState.activeUnit.state[17] != -1) {
                queueCommand(GameState.commandQueue, 0, GameState.activeUnit.state[13],
                        GameState.activeUnit.state[17], null, GameState.frameTable[6], -1);
                GameState.turnState = 3;
                break;
            }
            GameState.turnState = 5;
            GameState.activeUnit.position.setAnimation(GameState.activeUnit.state[3]);
            if (GameState.activeUnit.state[GameState.slotIndex(0)] == -1) {
                GameState.gotoState(GameState.activeUnit.state[19]);
            }
            break;
        case 3:
            if (isFinished()) {
                GameState.turnState = 5;
                GameState.activeUnit.position.setAnimation(GameState.activeUnit.state[3]);
                if (GameState.activeUnit.state[GameState.slotIndex(0)] == -1) {
                    GameState.gotoState(GameState.activeUnit.state[19]);
                }
            }
            break;
        case 4:
            queueCommand(GameState.commandQueue, 0, GameState.activeUnit.state[13],
                    GameState.activeUnit.state[25], null, GameState.frameTable[6], -1);
            GameState.turnState = 1;
            break;
        // Start anim loop until stop anim is there
        case 5:
            if ((GameState.activeUnit.position.frames == null)
                    || (GameState.activeUnit.position.isAnimationDone())) {
                GameState.activeUnit.position.setAnimation(GameState.activeUnit.state[4]);
                GameState.activeUnit.state[20] = 0;
                // Clear the tile it was on.
                if (GameState.activeUnit.state[7] == 0) {
                    GameLoop.clearBlockedTiles(GameState.activeUnit);
                }
                GameState.turnState = 6;
            }
            break;
        case 6:
            if (GameState.isDone(GameState.activeUnit)) {
                // Finds the first slot that has not acted yet
                int slot = 0;
                while (true) {
                    GameState.selectedSlot = slot;
                    if ((GameState.activeUnit.state[28] & (8 << GameState.selectedSlot)) == 0
                            || GameState.selectedSlot >= 6) {
                        break;
                    }
                    slot = GameState.selectedSlot + 1;
                }
                if (GameState.selectedSlot < 6) {
                    int battleWith;
                    battleWith = GameState.activeUnit.state[GameState.slotIndex(GameState.selectedSlot)];
                    GameState.beginBattle(battleWith, false);
                    GameState.turnState = 7;
                    break;
                }
            }
            GameState.beginAction(0);
            break;
        // Activate the weapon and wait till that's done
        case 7:
            if (GameState.isMoveReady(false)) {
                // Only do something if someone was selected
                if (GameState.hasTarget()) {
                    if (GameState.flags[1] == -1) {
                        GameState.resetFlags();
                    }
                    GameState.turnState = 6;
                    // Has Acted on this particular slot
                    if (GameState.activeUnit.state[26] == 1) {
                        GameState.activeUnit.state[28] &= ~1;
                    } else {
                        GameState.activeUnit.state[28] |= (8 << GameState.selectedSlot);
                    }
                    if (GameState.selectedSlot == 0) {
                        GameState.beginAction(0);
                        GameState.gotoState(GameState.activeUnit.state[19]);
                    }
                } else {
                    GameState.beginAction(0);
                }
            }
            break;
        case 11:
            // This is true when the slot is 6 or more, so the turn finishes.
            if (GameState.selectedSlot - 3 >= 3) {
                GameState.finishTurn();
                return;
            }
            int battleWith = GameState.activeUnit.state[GameState.slotIndex(GameState.selectedSlot)];
            if (battleWith != -1) {
                if (rangeOf(battleWith, GameState.attackRange) > 0) {
                    GameState.startAttack(battleWith, 11);
                    GameLoop.startCinematic(1);
                    GameState.turnState = 12;
                    break;
                }
            } else {
                // An empty slot is skipped, and the next call tries the following slot.
                GameState.selectedSlot++;
                return;
            }
            GameState.turnState = 0;
            break;
        case 12:
            if (GameLoop.updateCinematic()) {
                if (GameState.canContinue()) {
                    GameState.selectedSlot++;
                    GameState.turnState = 11;
                } else {
                    GameState.turnState = 0;
                }
            }
            break;
        }
    }

    private static void loadMoveTable() {
        byte[] data = GameState.readSection(5);
        int mSize = 0;
        int oSize = 0;
        for (int i = 0; i < data.length;) {
            int cmd = data[i++] & 0xFF;
            // Each record is an opcode byte, a 2-byte id and then size words. Opcode 1 ends the
            // data, and the end record is still counted in oSize.
            i += 2;
            int size = 0;
            switch (cmd) {
            case 0:
                mSize += 28;
                size = 28;
                break;
            case 1:
                // Close data;
                i = data.length;
                break;
            }
            i += size * 2;

            oSize++;
        }
        GameState.moveTable = new int[mSize];
        int[][] optimise = new int[oSize][2];
        // Load all the move data
        oSize = 0;
        mSize = 0;
        int mPosition = 0;
        for (int i = 0; i < data.length;) {
            int cmd = data[i++] & 0xFF;
            int id = GameState.readShort(data, i);
            i += 2;
            // optimise is indexed by record count, and its size oSize matches that because the
            // first pass counts every record, including the end record.
            optimise[mSize][0] = id;

            switch (cmd) {

            case 0:
                optimise[mSize][1] = mPosition++;
                for (int j = 0; j < 7 * 4; j++) {
                    // Each move record puts 28 words (7 * 4) into moveTable. oSize is reused here
                    // as the write cursor into moveTable.
                    GameState.moveTable[oSize++] = GameState.readShort(data, i);
                    i += 2;
                }
                break;
            // Close data;
            case 1:
                i = data.length;
                break;
            }
            mSize++;
        }
    }
}
