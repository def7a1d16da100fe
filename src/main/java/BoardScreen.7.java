import javax.microedition.lcdui.Graphics;

public final class BoardScreen {

    public static boolean executeStep() {
        boolean cmdDone = true; // whether the current command has finished
        boolean result = false; // value returned to the caller
        // 1 when input is locked or state is 2. Then a finished command does not jump back to
        // returnPos, and it skips the effect cleanup at the end.
        int locked = (!GameState.inputLocked && GameState.state != 2) ? 0 : 1;
        int cmd = GameState.script[GameState.scriptPos+0] & 0xff;
        // Command arguments start two bytes past the opcode. Byte 1 holds the argument length in
        // 16-bit words.
        int op = GameState.scriptPos+2;
        switch (cmd) {
            case 156:
                cmdDone = locked != 0 ? true : GameState.hasActiveUnit();
                // When input is locked or state is 2, every wait command except 159, 158, 154, 155
                // and 170 counts as finished at once, so the script never stalls on a condition
                // the player cannot change.
                break;
            case 157:
                cmdDone = locked != 0 ? true : !GameState.pendingReset || GameState.isIdle();
                break;
            case 170:
                // Opcode 170 never finishes on its own; only a later change of scriptPos gets past
                // it.
                cmdDone = false;
                break;
            case 171:
                cmdDone = true;
                break;
            case 150:
                // The arguments are read as shorts at byte offsets 0, 4, 6, 8 and 18. The last one
                // counts as true only when it equals exactly 1.
                cmdDone = locked != 0 ? true : GameState.checkCondition(GameState.readShort(GameState.script, op+0), GameState.readShort(GameState.script, op+4), GameState.readShort(GameState.script, op+6), GameState.readShort(GameState.script, op+8), GameState.readShort(GameState.script, op+18) == 1);
                break;
            case 151:
                cmdDone = locked != 0 ? true : GameState.hasItems || checkPending();
                break;
            case 152:
                // The arguments are passed out of script order: offsets 6 and 8 come first, then 4
                // and 10.
                cmdDone = locked != 0 ? true : hasReachedTarget(GameState.readShort(GameState.script, op+6), GameState.readShort(GameState.script, op+8), GameState.readShort(GameState.script, op+4), GameState.readShort(GameState.script, op+10));
                break;
            case 159:
                cmdDone = GameState.isWaiting();
                break;
            case 162:
                cmdDone = locked != 0 ? true : GameState.hasEvents();
                break;
            case 168:
                cmdDone = locked != 0 ? true : GameState.canAct();
                break;
            case 154:
                // Under a locked input the prompt is cleared, but the command still waits for its
                // flag.
                if (locked != 0) {
                    GameState.clearPrompt();
                }
                cmdDone = GameState.isFlagSet(GameState.readShort(GameState.script, op+0));
                break;
            case 155:
                if (locked != 0) {
                    GameLoop.updateCamera();
                }
                cmdDone = GameState.mode == 1;
                break;
            case 158:
                cmdDone = GameState.isTargetSet();
                break;
        }
        if (cmdDone) {
            int nCmdIndex = 0;
            // The finished block is skipped before callDepth drops, so the depth check below sees
            // the level of the enclosing block.
            skipBlock(false);
            GameState.callDepth--;
            // At depth zero or below there is no caller left. A queued call (pendingCall >= 0)
            // continues the run; otherwise the script ends.
            if (GameState.callDepth <= 0) {
                if (locked == 0) {
                    GameState.jumpTo(GameState.returnPos);
                }
                if (GameState.pendingCall >= 0) {
                    GameState.advanceScript();
                    result = runCommands();
                } else {
                    Sprite.timer = 0;
                    if (GameState.state == 6) {
                        GameState.finishScript();
                        // finishScript may leave state 6. State 6 is set again so the caller still
                        // sees state 6 after the script ends.
                        if (GameState.state != 6) {
                            GameState.setState(6);
                        }
                    }
                    result = true;
                }
            } else {
                if (GameState.callDepth > 0) {
                    // Step over the opcode, the length byte and the arguments. For example, a
                    // length byte of 3 advances 2 + 6 = 8 bytes.
                    GameState.scriptPos += 2 + (GameState.script[GameState.scriptPos + 1] << 1);
                }
                result = runCommands();
            }
        }
        // This cleanup runs only while the script is still going and input was not locked.
        // waitingResult is cleared so the effect is applied once.
        if (GameState.waitingResult && !result && locked == 0 && Sprite.effectCount != 0) {
            Sprite.applyEffect(0, GameState.player);
            GameState.waitingResult = false;
        }
        // pendingScene is reset to -1 before runScene, so a scene that sets a new pending scene is
        // not lost or run twice.
        if (result && GameState.pendingScene >= 0) {
            int nScene = GameState.pendingScene;
            GameState.pendingScene = -1;
            GameState.runScene(nScene);
        }
        return result;
    }

    /**
     * The grid uses 16-pixel tiles and places a sprite at the tile centre. For example, tile (2,3)
     * maps to (40,56). The blocked and state changes apply only when the source tile is the
     * selected room (selX/selY).
     */
    private static void moveObject(int scriptId, int roomX, int roomY, int fromC, int tileX, int tileY) {
        int val = 0;
        Sprite sprite;
        if ((sprite = GameState.findSpriteAt(scriptId, roomX, roomY, fromC)) != null) {
            // Blocking types 9, 10, 11 and 16 release their old tile before the move and claim the
            // new one after it. Doing it in the other order would leave both tiles blocked, or
            // neither.
            if (GameState.selX == roomX && GameState.selY == roomY) {
                switch (sprite.type) {
                    case 9:
                    case 10:
                    case 11:
                    case 16:
                        GameLoop.clearBlockedArea(sprite);
                        break;
                }
                switch (sprite.type) {
                    case 0:
                        val = 1;
                        GameState.setSpriteState(sprite, 1, true);
                        applySprite(sprite);
                        break;
                    case 1:
                        val = 2;
                        GameState.setSpriteState(sprite, 1, true);
                        applySprite(sprite);
                        break;
                    case 3:
                        val = 3;
                        GameState.setSpriteState(sprite, 1, true);
                        applySprite(sprite);
                        break;
                    case 9:
                        val = 5;
                        applySprite(sprite);
                        break;
                }
            }
            sprite.position.moveTo((tileX * 16) + 8, (tileY * 16) + 8);
            if (GameState.selX == roomX && GameState.selY == roomY) {
                switch (sprite.type) {
                    case 9:
                    case 10:
                    case 11:
                    case 16:
                        GameLoop.setTileBlocked(sprite, true);
                        break;
                    case 23:
                        Sprite.applyAreaEffect(sprite, roomX, roomY);
                        break;
                }
                switch (sprite.type) {
                    case 0:
                    case 1:
                    case 3:
                        // The player keeps its state; every other unit of type 0, 1 or 3 is set
                        // back to state 0 after the move.
                        if (sprite != GameState.player) {
                            GameState.setSpriteState(sprite, 0, true);
                        }
                        GameState.setSpriteValue(sprite, val, fromC);
                        break;
                    case 9:
                        GameState.setSpriteValue(sprite, val, fromC);
                        break;
                }
            } else if (sprite.type == 23) {
                Sprite.applyAreaEffect(sprite, roomX, roomY);
            }
            // Type 14 keeps its box as x, y, width and height in attrs 9 to 12, refreshed after
            // each move.
            if (sprite.type == 14) {
                int[] bounds = sprite.position.getBounds();
                sprite.attrs[9] = bounds[0];
                sprite.attrs[10] = bounds[1];
                sprite.attrs[11] = bounds[2] - bounds[0];
                sprite.attrs[12] = bounds[3] - bounds[1];
            }
        }
    }

    /**
     * This writes a direction mask at argPos+6 and a target coordinate at argPos+8, tileDistance
     * tiles (16 px each) away from the object.
     */
    private static void updateObjectFlags(int directionMode, int tileDistance, int nNumchars, int objectId, int argPos) {
        Sprite sprite = GameState.findObject(objectId);
        // A null object or the player keeps defaultFlags. Other objects map their facing 0 to 3 to
        // one mask per direction.
        int nFlags = Sprite.defaultFlags;
        if (sprite != null && sprite != GameState.player) {
            switch (Sprite.computeFlags(sprite, false)) {
                case 0:
                    nFlags = 1028;
                    break;
                case 1:
                    nFlags = 2304;
                    break;
                case 2:
                    nFlags = 4112;
                    break;
                case 3:
                    nFlags = 8256;
                    break;
            }
        }
        switch (directionMode) {
            case 0:
                // flip each direction group to its opposite
                int i = 0;
                // 3332 joins the masks 1028 and 2304, and 12368 joins 8256 and 4112. XOR inside
                // each group swaps one mask for the other, so 1028 becomes 2304.
                if ((nFlags & 3332) != 0) {
                    i = 0 | ((nFlags ^ 3332) & 3332);
                }
                if ((nFlags & 12368) != 0) {
                    i |= (nFlags ^ 12368) & 12368;
                }
                nFlags = i;
                break;
            case 1:
                nFlags = 8256;
                break;
            case 2:
                nFlags = 4112;
                break;
            case 3:
                nFlags = 1028;
                break;
            case 4:
                nFlags = 2304;
                break;
        }
        // The mask is cut to a short; every mask used here fits in 15 bits.
        GameState.writeShort(GameState.script, argPos+6, (short) nFlags);
        int coord = 0;
        if (sprite != null) {
            if ((nFlags & 1028) != 0) {
                coord = sprite.position.getX() - (tileDistance * 16);
            } else if ((nFlags & 2304) != 0) {
                coord = sprite.position.getX() + (tileDistance * 16);
            }
            // The Y test comes after X and overwrites coord, so a mask with both an X and a Y bit
            // yields the Y coordinate.
            if ((nFlags & 8256) != 0) {
                coord = sprite.position.getY() + (tileDistance * 16);
            } else if ((nFlags & 4112) != 0) {
                coord = sprite.position.getY() - (tileDistance * 16);
            }
        }
        GameState.writeShort(GameState.script, argPos+8, (short) coord);
    }

    public static void renderOverlay(Graphics g) {
        if (GameState.needsRedraw) {
            GameState.drawBackground(g);
            int width = GameState.elements[0].width;
            // With step below 3 only the first group is drawn. needsRedraw is still cleared, so
            // later steps need another redraw request.
            drawElementGroup(g, GameState.elements, null, 0, 44, 0, 0, 0, 240, 240, 0, 3);
            if (GameState.step >= 3) {
                // The x offset grows with the width of element 0. For example, width 20 gives 240
                // + 40 - 10 = 270.
                drawElementGroup(g, GameState.elements, null, 0, 30, 0, 0, 240 + (width << 1) - 10, 240, 80, 0, 17);
                // Phase 2 is set around a single group to mark the current choice, and is put back
                // to 0 after each draw, so the choice is read once before the first draw.
                int choice = GameState.phase;
                if (choice == 0 && GameState.step == 4) {
                    GameState.setPhase(2);
                }
                drawElementGroup(g, GameState.elements, null, 1, 24, 0, 0, 238, 120, 80, 0, 3);
                GameState.setPhase(0);
                if (choice == 1 && GameState.step == 4) {
                    GameState.setPhase(2);
                }
                drawElementGroup(g, GameState.elements, null, 1, 25, 0, 120, 238, 120, 80, 0, 3);
                GameState.setPhase(0);
                GameLoop.drawFrame(g, 1, 4, -1, -1);
            }
            GameState.needsRedraw = false;
        }
    }

    /**
     * This runs every scheduled scene to completion while flags are overridden. Positions and
     * attrs[11] are saved first and restored only when loadStage is 1.
     */
    public static void runPendingScripts() {
        int saveFlags = GameState.flags;
        GameState.flags = 16416;
        int[][] savedPos = new int[GameState.units.length][2];
        int[][] savedAttr = new int[GameState.units.length][1];
        for (int i = 0; i < GameState.units.length; i++) {
            // X is saved in slot 0 and Y in slot 1, the slots the restore below writes back.
            savedPos[i][0] = GameState.units[i].position.getX();
            savedPos[i][1] = GameState.units[i].position.getY();
            savedAttr[i][0] = GameState.units[i].attrs[11];
        }
        boolean oldPaused = GameState.savedPaused;
        GameState.savedPaused = false;
        AnimationFrame.speedFactor = 1;
        GameState.scheduleIndex = 0;
        if (GameState.loadStage == 1) {
            for (int i = 0; i < GameState.schedule.length; i++) {
                if (GameState.schedule[i] > -1) {
                    GameState.scheduleIndex = i;
                    boolean finished = GameState.runScene(GameState.schedule[i]);
                    // executeStep is called until it returns true. A script that never finishes
                    // would hang this loop.
                    while (!finished) {
                        finished = executeStep();
                    }
                }
            }
        }
        // After the loop scheduleIndex is one past the last scheduled scene, or 1 when nothing
        // ran.
        GameState.scheduleIndex++;
        GameState.flags = saveFlags;
        GameState.savedPaused = oldPaused;
        if (GameState.loadStage == 1) {
            GameState.selectedIndex = GameState.startIndex;
            GameState.player = GameState.units[GameState.selectedIndex];
            GameState.centerOn(GameState.player.attrs[26], GameState.player.attrs[27]);
            for (int i = 0; i < GameState.units.length; i++) {
                GameState.units[i].position.setX(savedPos[i][0]);
                GameState.units[i].position.setY(savedPos[i][1]);
                GameState.units[i].attrs[11] = savedAttr[i][0];
            }
        }
        for (int i = 0; i < GameState.units.length; i++) {
            savedPos[i] = null;
            savedAttr[i] = null;
        }
    }

    /**
     * nFlags 1 keeps mapIndex and unit counts, and nFlags 2 keeps sceneWidth and returns after the
     * sprite data. Every branch must still step past each skipped byte so the offsets stay
     * aligned.
     */
    private static void loadState(int nFlags) {
        // With no block 2 nothing is changed.
        GameState.data = GameState.readBlock(2);
        if (GameState.data == null) {
            return;
        }
        int nPtrIns = 0;
        for (int iMapIdx = 0; iMapIdx < 3; iMapIdx++) {
            for (int nLayer = 0; nLayer < 16; nLayer++) {
                GameState.tilesA[iMapIdx][0][nLayer] = GameState.data[nPtrIns];
                nPtrIns++;
            }
        }
        for (int nCount = 0; nCount < 3; nCount++) {
            for (int i = 0; i < 16; i++) {
                GameState.tilesB[nCount][0][i] = GameState.data[nPtrIns];
                nPtrIns++;
            }
        }
        for (int i = 0; i < 3; i++) {
            GameState.tileCounts[i] = GameState.readShort(GameState.data, nPtrIns);
            nPtrIns += 2;
        }
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 100; j++) {
                GameState.tileFlags[i][0][j] = GameState.data[nPtrIns];
                nPtrIns++;
            }
        }
        for (int i = 0; i < 3; i++) {
            GameState.tileMode[i] = GameState.data[nPtrIns];
            nPtrIns++;
        }
        // The two bytes after the tables are the saved state and the save kind. Kind 0 holds full
        // unit positions; any other kind holds only part of them.
        Sprite.savedState = GameState.data[nPtrIns++];
        int nSaveKind = GameState.data[nPtrIns++] & 255;
        if (nFlags != 2) {
            GameState.sceneWidth = GameState.data[nPtrIns++] & 255;
        } else {
            nPtrIns++;
        }
        if (nFlags != 1) {
            // nPtrIns is advanced outside the if, so the mapIndex byte is always used up.
            GameState.mapIndex = GameState.data[nPtrIns] & 255;
        }
        nPtrIns++;
        if (nSaveKind == 0 && nFlags != 2) {
            GameState.startIndex = GameState.data[nPtrIns++] & 255;
            GameState.selectedTarget = GameState.data[nPtrIns++] & 255;
            // The 4 bytes before the counter are not read.
            nPtrIns += 4;
            Sprite.savedCounter = GameState.readInt(GameState.data, nPtrIns);
            nPtrIns += 4;
            for (int i = 0; i < GameState.units.length; i++) {
                GameState.units[i].attrs[26] = GameState.data[nPtrIns++] & 255;
                // selX/selY end up holding the last unit's room, which decides the room the
                // bitmaps below refer to.
                GameState.selX = GameState.units[i].attrs[26];
                GameState.units[i].attrs[27] = GameState.data[nPtrIns++] & 255;
                GameState.selY = GameState.units[i].attrs[27];
                GameState.units[i].attrs[28] = GameState.data[nPtrIns++];
                GameState.units[i].attrs[29] = GameState.data[nPtrIns++];
                GameState.units[i].attrs[11] = GameState.data[nPtrIns++] & 255;
                GameState.units[i].position.setX(GameState.readShort(GameState.data, nPtrIns));
                nPtrIns += 2;
                GameState.units[i].position.setY(GameState.readShort(GameState.data, nPtrIns));
                nPtrIns += 2;
                if (nFlags != 1) {
                    GameState.units[i].attrs[7] = GameState.readShort(GameState.data, nPtrIns);
                    // A count read below 20 is raised to 20.
                    if (GameState.units[i].attrs[7] < 20) {
                        GameState.units[i].attrs[7] = 20;
                    }
                    nPtrIns += 2;
                } else {
                    nPtrIns += 2;
                }
            }
        } else {
            if (GameState.loadStage == 1) {
                GameState.loadStage = 2;
            }
            // Same layout as kind 0 but without rooms or positions: 2 skipped bytes, then 4 unused
            // bytes, then the counter.
            nPtrIns += 2;
            nPtrIns += 4;
            Sprite.savedCounter = GameState.readInt(GameState.data, nPtrIns);
            nPtrIns += 4;
            for (int i = 0; i < GameState.units.length; i++) {
                nPtrIns += 2;
                GameState.units[i].attrs[28] = GameState.data[nPtrIns++];
                GameState.units[i].attrs[29] = GameState.data[nPtrIns++];
                GameState.units[i].attrs[11] = GameState.data[nPtrIns++] & 255;
                nPtrIns += 2;
                nPtrIns += 2;
                if (nFlags != 1) {
                    // A count read below 20 is raised to 20, as for kind 0.
                    int count = GameState.readShort(GameState.data, nPtrIns);
                    GameState.units[i].attrs[7] = count < 20 ? 20 : count;
                }
                nPtrIns += 2;
            }
        }
        for (int layer = 0; layer < GameState.mapLayerA.length; layer++) {
            System.arraycopy(GameState.data, nPtrIns, GameState.mapLayerA[layer], 0, GameState.mapLayerA[layer].length);
            nPtrIns += GameState.mapLayerA[layer].length;
            System.arraycopy(GameState.data, nPtrIns, GameState.mapLayerB[layer], 0, GameState.mapLayerB[layer].length);
            nPtrIns += GameState.mapLayerB[layer].length;
        }
        for (int i = 0; i < GameState.tileAttrs.length; i++) {
            if (nSaveKind == 0 && nFlags != 1) {
                GameState.tileAttrs[i][16] = (short) (GameState.data[nPtrIns++] & 255);
            } else {
                nPtrIns++;
            }
            // The marker byte is always used up, even when it is not applied.
            if (nFlags != 1 && GameState.data[nPtrIns] == 1) {
                GameState.tileAttrs[i][1] = -1;
            }
            nPtrIns++;
        }
        int nSpriteEnd = transferSpriteData(GameState.data, nPtrIns, false);
        int skip = GameState.readOffset(GameState.data, nSpriteEnd, false);
        // nFlags 2 stops here. It brings back the unit counts kept in savedCounts over the ones
        // just read.
        if (nFlags == 2) {
            GameState.forceReload = true;
            for (int i = 0; i < GameState.savedCounts.length; i++) {
                GameState.units[i].attrs[7] = GameState.savedCounts[i];
            }
            return;
        }
        // Any save kind other than 0 is written again at once. selectedIndex is remapped only for
        // that write and then put back.
        if (nSaveKind != 0) {
            int nOldIndex = GameState.selectedIndex;
            if (nFlags != 1) {
                GameState.selectedIndex = GameState.remapIndex(nOldIndex);
            }
            writeSave(true, 0);
            GameState.selectedIndex = nOldIndex;
            return;
        }
        System.arraycopy(GameState.data, skip, GameState.schedule, 0, GameState.schedule.length);
        int position = skip + GameState.schedule.length;
        // one bit per sprite in the current room
        int bPos = 0;
        for (int roomX = 0; roomX < GameState.spritesA.length; roomX++) {
            if (GameState.spritesA[roomX] != null) {
                for (int roomY = 0; roomY < GameState.spritesA[roomX].length; roomY++) {
                    if (roomX == GameState.selX && roomY == GameState.selY && GameState.spritesA[roomX][roomY] != null) {
                        for (int k = 0; k < GameState.spritesA[roomX][roomY].length; k++) {
                            if (roomX == GameState.selX && roomY == GameState.selY) {
                                if ((GameState.data[position] & (1 << bPos)) != 0) {
                                    GameState.spritesA[roomX][roomY][k].attrs[8] = 1;
                                } else {
                                    GameState.spritesA[roomX][roomY][k].attrs[8] = 0;
                                }
                            }
                            bPos++;
                            if (bPos >= 8) {
                                bPos = 0;
                                position++;
                            }
                        }
                    }
                }
            }
        }
        // A byte that is only partly used still takes a whole byte, so the next section starts on
        // a byte boundary.
        if (bPos > 0) {
            position++;
        }
        int bPos2 = 0;
        for (int roomX = 0; roomX < GameState.objectsB.length; roomX++) {
            if (GameState.objectsB[roomX] != null) {
                for (int roomY = 0; roomY < GameState.objectsB[roomX].length; roomY++) {
                    if (roomX == GameState.selX && roomY == GameState.selY && GameState.objectsB[roomX][roomY] != null) {
                        for (int k = 0; k < GameState.objectsB[roomX][roomY].length; k++) {
                            // Here a clear bit marks the object. It gets flag 1024 and plays
                            // action 101 with attrs[9] hidden as -1. Then it is reset and its
                            // action cleared.
                            if (roomX == GameState.selX && roomY == GameState.selY && (GameState.data[position] & (1 << bPos2)) == 0) {
                                GameState.objectsB[roomX][roomY][k].attrs[16] |= 1024;
                                int nAction = GameState.objectsB[roomX][roomY][k].attrs[9];
                                GameState.objectsB[roomX][roomY][k].attrs[9] = -1;
                                Sprite.setAction(GameState.objectsB[roomX][roomY][k], 101);
                                GameState.objectsB[roomX][roomY][k].attrs[9] = nAction;
                                Sprite.resetAnimation(GameState.objectsB[roomX][roomY][k]);
                                Sprite.refreshFrames(GameState.objectsB[roomX][roomY][k]);
                                Sprite.setAction(GameState.objectsB[roomX][roomY][k], -1);
                            }
                            bPos2++;
                            if (bPos2 >= 8) {
                                bPos2 = 0;
                                position++;
                            }
                        }
                    }
                }
            }
        }
        if (bPos2 > 0) {
            position++;
        }
        for (int roomX = 0; roomX < GameState.sceneObjects.length; roomX++) {
            if (GameState.sceneObjects[roomX] != null) {
                for (int roomY = 0; roomY < GameState.sceneObjects[roomX].length; roomY++) {
                    if (roomX == GameState.selX && roomY == GameState.selY && GameState.sceneObjects[roomX][roomY] != null) {
                        for (int k = 0; k < GameState.sceneObjects[roomX][roomY].length; k++) {
                            if (roomX == GameState.selX && roomY == GameState.selY) {
                                Sprite sprite = GameState.sceneObjects[roomX][roomY][k];
                                sprite.attrs[28] = 0;
                                // Bit 7 chooses between attrs[20] 1 and 0. The low 7 bits give n,
                                // and bits 3 to n+2 are set in attrs[28]. For example, 0x03 with
                                // bit 7 clear gives 7 | 8 | 16 | 32 = 63.
                                if ((GameState.data[position] & 128) != 0) {
                                    sprite.attrs[20] = 1;
                                } else {
                                    sprite.attrs[20] = 0;
                                    GameState.sceneObjects[roomX][roomY][k].position.setAnimation(GameState.sceneObjects[roomX][roomY][k].attrs[4]);
                                    sprite.attrs[28] = 7;
                                }
                                byte nDistance = (byte) GameState.maskBits(GameState.data[position], 127);
                                for (int bit = 0; bit < nDistance; bit++) {
                                    sprite.attrs[28] |= 8 << bit;
                                }
                            }
                            position++;
                        }
                    }
                }
            }
        }
        for (int roomX = 0; roomX < GameState.triggers.length; roomX++) {
            if (GameState.triggers[roomX] != null) {
                for (int roomY = 0; roomY < GameState.triggers[roomX].length; roomY++) {
                    if (roomX == GameState.selX && roomY == GameState.selY && GameState.triggers[roomX][roomY] != null) {
                        for (int k = 0; k < GameState.triggers[roomX][roomY].length; k++) {
                            Sprite trigger;
                            // Only triggers with attrs[21] equal to 1 use 7 bytes. They are then
                            // marked 255, so a second load in the same room reads nothing for
                            // them.
                            if (roomX == GameState.selX && roomY == GameState.selY && (trigger = GameState.triggers[roomX][roomY][k]).attrs[21] == 1) {
                                trigger.position.setX(GameState.readShort(GameState.data, position));
                                position += 2;
                                trigger.position.setY(GameState.readShort(GameState.data, position));
                                position += 2;
                                trigger.attrs[23] = GameState.maskBits(GameState.data[position], 15);
                                trigger.attrs[24] = GameState.maskBits(GameState.data[position], 240);
                                position++;
                                trigger.attrs[9] = GameState.maskBits(GameState.data[position], 15);
                                trigger.attrs[17] = GameState.maskBits(GameState.data[position], 240);
                                position++;
                                trigger.attrs[8] = GameState.data[position];
                                position++;
                                trigger.attrs[21] = 255;
                            }
                        }
                    }
                }
            }
        }
        for (int roomX = 0; roomX < GameState.events.length; roomX++) {
            if (GameState.events[roomX] != null) {
                for (int roomY = 0; roomY < GameState.events[roomX].length; roomY++) {
                    if (roomX == GameState.selX && roomY == GameState.selY && GameState.events[roomX][roomY] != null) {
                        for (int k = 0; k < GameState.events[roomX][roomY].length; k++) {
                            if (roomX == GameState.selX && roomY == GameState.selY) {
                                // Type 20 reads two bytes and type 25 uses one byte. Every other
                                // type uses no bytes.
                                if (GameState.events[roomX][roomY][k].type != 25) {
                                    if (GameState.events[roomX][roomY][k].type != 20) {
                                        continue;
                                    }
                                    GameState.events[roomX][roomY][k].attrs[0] = GameState.data[position];
                                    position++;
                                    GameState.events[roomX][roomY][k].attrs[4] = GameState.data[position];
                                }
                                position++;
                            }
                        }
                    }
                }
            }
        }
    }
}
