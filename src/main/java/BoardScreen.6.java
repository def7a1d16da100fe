public final class BoardScreen {

    /** Selects the closest active sprite next to the player on its facing side and points cursor 1 at it. */
    public static void selectNearestUnit() {
        GameState.selectedSprite = null;
        // Only a sprite whose distance score is below this starting value can be selected; if none
        // qualifies, selectedSprite stays null and the cursor is left untouched.
        int bestScore = 82160;
        int bestSprite = -1;
        Sprite[] candidates = GameState.sprites;

        // Player position in 16-pixel cells.
        int px = GameState.player.position.getX() / 16;
        int py = GameState.player.position.getY() / 16;

        for (int i = 0; i < GameState.spriteCount; i++) {
            if (!GameState.isActive(candidates[i])) {
                continue;
            }
            int x1 = candidates[i].position.getX() / 16;
            int y1 = candidates[i].position.getY() / 16;
            int type = candidates[i].type;
            int x2;
            int y2;
            int[] box;

            // After this if-chain, x1..y2 always hold an inclusive cell rectangle for the sprite,
            // which the facing test below compares against the player's neighbouring cells.
            if (type < 9) {
                // Taller than wide: a 3x3 cell area around the anchor cell, otherwise the cells of the bounds.
                box = candidates[i].position.getBounds();
                int width = box[2] - box[0];
                if (box[3] - box[1] > width) {
                    // The area is centred on the anchor cell, so a sprite in cell (5,5) covers
                    // cells 4..6 on both axes.
                    x1 = x1 - 1;
                    y1 = y1 - 1;
                    x2 = x1 + 2;
                    y2 = y1 + 2;
                } else {
                    x1 = box[0] / 16;
                    y1 = box[1] / 16;
                    x2 = box[2] / 16;
                    y2 = box[3] / 16;
                }
            } else if (candidates[i].type == 14) {
                // A single center cell when data[1] is -1, otherwise the cells the rectangle in data[9..12] covers.
                if (candidates[i].data[1] == -1) {
                    // Half the width and height is added before dividing, giving the centre cell;
                    // data[9]=32 and data[11]=20 give (32+10)/16 = cell 2.
                    x1 = (candidates[i].data[9] + (candidates[i].data[11] >> 1)) / 16;
                    y1 = (candidates[i].data[10] + (candidates[i].data[12] >> 1)) / 16;
                    x2 = x1;
                    y2 = y1;
                } else {
                    x1 = candidates[i].data[9] / 16;
                    y1 = candidates[i].data[10] / 16;
                    int right = candidates[i].data[9] + candidates[i].data[11];
                    int bottom = candidates[i].data[10] + candidates[i].data[12];
                    x2 = right / 16;
                    y2 = bottom / 16;
                    // The right edge is rounded up to the next cell when it is not on a 16-pixel
                    // boundary; right=40 gives 40/16=2, bumped to 3.
                    if (right % 16 != 0) {
                        x2 += 1;
                    }
                    if (bottom % 16 != 0) {
                        y2 += 1;
                    }
                }
            } else if (candidates[i].type == 16) {
                // A tile count of n covers cells x1..x1+n-1; a count of 3 from x1=4 gives 4..6.
                x2 = x1 + GameState.toTileCount(candidates[i].data[5]) - 1;
                y2 = y1 + GameState.toTileCount(candidates[i].data[6]) - 1;
                if (GameState.toTileCount(candidates[i].data[5]) == 0) {
                    // With a count of 0, the -1 would put x2 before x1, so it is raised back to a
                    // single cell at x1.
                    x2++;
                }
                if (GameState.toTileCount(candidates[i].data[6]) == 0) {
                    y2++;
                }
            } else if (candidates[i].type == 10) {
                // The template size is converted to tiles and one more cell is added when it is
                // not a multiple of 16.
                x2 = x1 + GameState.toTileCount(GameState.templates[GameState.mapX][GameState.mapY][candidates[i].data[8]].data[2]) + (GameState.templates[GameState.mapX][GameState.mapY][candidates[i].data[8]].data[2] % 16 == 0 ? 0 : 1);
                y2 = y1 + GameState.toTileCount(GameState.templates[GameState.mapX][GameState.mapY][candidates[i].data[8]].data[3]) + (GameState.templates[GameState.mapX][GameState.mapY][candidates[i].data[8]].data[3] % 16 == 0 ? 0 : 1);
            } else {
                // Sizes here are already in cells; a size of 0 is treated like 1 below so that x2
                // never ends up before x1.
                x2 = x1 + candidates[i].data[2] - 1;
                y2 = y1 + candidates[i].data[3] - 1;
                if (candidates[i].data[2] == 0) {
                    x2++;
                }
                if (candidates[i].data[3] == 0) {
                    y2++;
                }
            }

            boolean nearby = false;
            // Each facing flag tests the cells on that side of the player.
            if ((Sprite.flags & 0x404) != 0 && y1 <= py) {
                // The side check on y1 or x2 drops sprites that lie wholly on the opposite side
                // before the region test runs.
                nearby = GameState.intersectsRegion(px - 1, py - 1, px + 1, py, x1, y1, x2, y2);
            } else if ((Sprite.flags & 0x2040) != 0 && x2 >= px) {
                nearby = GameState.intersectsRegion(px, py - 1, px + 1, py + 1, x1, y1, x2, y2);
            } else if ((Sprite.flags & 0x900) != 0 && y2 >= py) {
                nearby = GameState.intersectsRegion(px - 1, py, px + 1, py + 1, x1, y1, x2, y2);
            } else if ((Sprite.flags & 0x1010) != 0 && x1 <= px) {
                nearby = GameState.intersectsRegion(px - 1, py - 1, px, py + 1, x1, y1, x2, y2);
            }

            if (nearby) {
                int depth = candidates[i].depth;
                if (candidates[i].type == 14 && candidates[i].data[1] >= 0) {
                    // The depth is rebuilt from the position with y in the high bits, so y=3 and
                    // x=5 give (3<<8)+5 = 773.
                    depth = (candidates[i].position.getY() << 8) + candidates[i].position.getX();
                }
                int score = GameState.distanceScore(GameState.player.depth - depth);
                // A strict comparison keeps the earlier sprite when two scores tie.
                if (score < bestScore) {
                    bestScore = score;
                    bestSprite = i;
                }
            }
        }

        if (bestSprite >= 0) {
            GameState.selectedSprite = candidates[bestSprite];
            int[] box = GameState.getSpriteBounds(GameState.selectedSprite);
            // The cursor sits at the horizontal midpoint of the top edge; a box from x 10 to 30
            // gives x 20.
            int newX = (box[0] + box[2]) >> 1;
            int newY = box[1];
            int cursorState;
            switch (GameState.selectedSprite.type) {
                case 1:
                case 2:
                    cursorState = 0;
                    break;
                default:
                    cursorState = 1;
                    break;
            }
            // Scroll values are shifted right by 14 before they are subtracted, so a scrollX of
            // 32768 moves the cursor by 2.
            GameState.cursors[1].setPosition(newX - (GameState.scrollX >> 14) + 0, newY - (GameState.scrollY >> 14) + 0);
            // setState is called only when the state changes; otherwise the cursor is just shown
            // again in its current state.
            if (GameState.cursors[1].state != cursorState) {
                GameState.cursors[1].setState(cursorState);
            } else {
                GameState.cursors[1].show();
            }
        }
    }

    /** Steps over the script commands that a condition command's result rules out. */
    private static void skipBlock(boolean skip) {
        int cmd = GameState.script[GameState.scriptOffset + 0] & 0xff;
        int nextCmd = -1;
        int depth = 0;
        if (GameState.scriptCount - 1 > 0) {
            // Each record is an opcode byte, a length byte and length*2 argument bytes, so a
            // length of 3 makes the record 8 bytes long. The next opcode is read only while at
            // least two records remain, so the read never passes the last record.
            nextCmd = GameState.script[GameState.scriptOffset + 2 + (GameState.script[GameState.scriptOffset + 1] << 1) + 0] & 0xff;
        }
        // Non-block commands never move the script here; only a block-start command can consume
        // the records that follow it.
        if (GameState.isBlockStart(cmd)) {
            int jump = 0;
            // With a false result, records are consumed until the matching closing command brings
            // depth back to 0. Nested block starts raise depth, and command 146 lowers it.
            if (!skip && nextCmd != 143) {
                if (nextCmd != 144) {
                    depth++;
                }
                do {
                    // A 145 closes the current level and, on the next record, reopens one, so the
                    // depth is restored one step later instead of at once.
                    if (jump != 0) {
                        depth++;
                        jump = 0;
                    }
                    // Each consumed record lowers scriptCount; the offset moves only while records
                    // remain, so it never steps past the last one.
                    GameState.scriptCount--;
                    if (GameState.scriptCount > 0) {
                        GameState.scriptOffset += 2 + (GameState.script[GameState.scriptOffset + 1] << 1);
                    }
                    if (GameState.scriptCount - 1 > 0) {
                        nextCmd = GameState.script[GameState.scriptOffset + 2 + (GameState.script[GameState.scriptOffset + 1] << 1) + 0] & 0xff;
                    }
                    cmd = GameState.script[GameState.scriptOffset + 0] & 0xff;
                    if (GameState.isBlockStart(cmd) && nextCmd != 144) {
                        if (cmd == 145) {
                            depth--;
                            jump = 1;
                        } else {
                            depth++;
                        }
                    } else if (cmd == 146) {
                        depth--;
                    }
                    // The caller still counts down and steps past the closing record, because this
                    // returns with the offset on it.
                    if ((cmd == 146 || cmd == 145) && depth == 0) {
                        return;
                    }
                } while (GameState.scriptCount > 0);
                return;
            }
            // With a true result, the run of records marked by 143 and 144 that follows is stepped
            // over until neither the current nor the next opcode belongs to it.
            if (skip && nextCmd == 143 && GameState.scriptCount > 0) {
                do {
                    GameState.scriptCount--;
                    if (GameState.scriptCount > 0) {
                        GameState.scriptOffset += 2 + (GameState.script[GameState.scriptOffset + 1] << 1);
                    }
                    cmd = GameState.script[GameState.scriptOffset + 0] & 0xff;
                    if (GameState.scriptCount - 1 > 0) {
                        nextCmd = GameState.script[GameState.scriptOffset + 2 + (GameState.script[GameState.scriptOffset + 1] << 1) + 0] & 0xff;
                    }
                } while ((nextCmd == 144 || cmd == 143 || nextCmd == 143) && GameState.scriptCount > 0);
            }
        }
    }

    /** Executes the current script commands. */
    public static boolean runCommands() {
        int cmd = GameState.script[GameState.scriptOffset + 0] & 0xff;
        // Command arguments follow the opcode byte and the length byte.
        int op = GameState.scriptOffset + 2;
        boolean done = false;
        int key = 0;
        // Mode 2 runs the script the same way as an explicit fast-forward, which skips waits,
        // scene loads and some effects.
        boolean fastForward = GameState.fastForward || GameState.mode == 2;

        // Commands below 150 all run in one call. The first command at 150 or above ends the loop
        // and is handled once below, and it is left current without being counted down.
        while (GameState.scriptCount > 0 && cmd < 150) {
            boolean blockResult = false;
            switch (cmd) {
                case 110:
                    GameState.spawnObject(GameState.readShort(GameState.script, op + 0), GameState.readShort(GameState.script, op + 4), GameState.readShort(GameState.script, op + 6), GameState.readShort(GameState.script, op + 8), GameState.readShort(GameState.script, op + 10), GameState.readShort(GameState.script, op + 12), GameState.readShort(GameState.script, op + 14), GameState.readShort(GameState.script, op + 16));
                    break;
                case 111:
                    GameState.moveCamera(GameState.readShort(GameState.script, op + 0), GameState.readShort(GameState.script, op + 2));
                    break;
                case 112:
                    GameState.applyEffect(GameState.readShort(GameState.script, op + 0), GameState.readShort(GameState.script, op + 4), GameState.readShort(GameState.script, op + 6), GameState.readShort(GameState.script, op + 8), GameState.readShort(GameState.script, op + 14), fastForward);
                    break;
                case 113:
                    GameState.setSpriteData(GameState.readShort(GameState.script, op + 2), GameState.readShort(GameState.script, op + 4), GameState.readShort(GameState.script, op + 6), GameState.readShort(GameState.script, op + 12));
                    break;
                case 114:
                    GameState.triggerEvent(GameState.readShort(GameState.script, op + 2), GameState.readShort(GameState.script, op + 4), GameState.readShort(GameState.script, op + 6), GameState.readShort(GameState.script, op + 8));
                    break;
                case 115:
                    GameState.applyEffect(GameState.readShort(GameState.script, op + 2), GameState.readShort(GameState.script, op + 4), GameState.readShort(GameState.script, op + 6), GameState.readShort(GameState.script, op + 8), GameState.readShort(GameState.script, op + 10));
                    break;
                case 116:
                    GameState.moveSprite(GameState.readShort(GameState.script, op + 2), GameState.readShort(GameState.script, op + 4), GameState.readShort(GameState.script, op + 6), GameState.readShort(GameState.script, op + 8), GameState.readShort(GameState.script, op + 10));
                    break;
                case 117:
                    GameState.playScene(GameState.readShort(GameState.script, op + 0));
                    // While hurrying, animation is ticked in place until the scene element reports
                    // done. The script does not move on until it does.
                    if (fastForward) { // Wait for the scene when hurrying.
                        boolean waited = false;
                        while (!waited) {
                            GameState.tickAnimation();
                            waited = GameState.isElementDone(GameState.readShort(GameState.script, op + 0));
                        }
                    }
                    break;
                case 118:
                    moveObject(GameState.readShort(GameState.script, op + 0), GameState.readShort(GameState.script, op + 4), GameState.readShort(GameState.script, op + 6), GameState.readShort(GameState.script, op + 8), GameState.readShort(GameState.script, op + 10), GameState.readShort(GameState.script, op + 12));
                    break;
                case 119:
                    GameState.applyEffect(GameState.readShort(GameState.script, op + 0), GameState.readShort(GameState.script, op + 4), GameState.readShort(GameState.script, op + 6), GameState.readShort(GameState.script, op + 8), GameState.readShort(GameState.script, op + 10), GameState.readShort(GameState.script, op + 12), GameState.readShort(GameState.script, op + 14), GameState.readShort(GameState.script, op + 16), GameState.readShort(GameState.script, op + 18));
                    break;
                case 124:
                    blockResult = GameState.triggerEvent(2, GameState.readShort(GameState.script, op + 10), GameState.readShort(GameState.script, op + 12), GameState.readShort(GameState.script, op + 14), GameState.readShort(GameState.script, op + 0), GameState.readShort(GameState.script, op + 2), GameState.readShort(GameState.script, op + 4), GameState.readShort(GameState.script, op + 6));
                    break;
                case 125:
                    blockResult = GameState.triggerEvent(1, 0, 0, 0, GameState.readShort(GameState.script, op + 0), GameState.readShort(GameState.script, op + 2), GameState.readShort(GameState.script, op + 4), GameState.readShort(GameState.script, op + 6));
                    break;
                case 128:
                    GameState.setPalette(GameState.readShort(GameState.script, op + 0), GameState.readShort(GameState.script, op + 2));
                    break;
                case 130:
                    GameState.applyEffect(GameState.readShort(GameState.script, op + 0), GameState.readShort(GameState.script, op + 4), GameState.readShort(GameState.script, op + 6), GameState.readShort(GameState.script, op + 8), GameState.readShort(GameState.script, op + 10), GameState.readShort(GameState.script, op + 12), fastForward);
                    break;
                case 131:
                    GameState.currentCamera = GameState.readShort(GameState.script, op + 0);
                    break;
                case 132:
                    if (GameState.selectedSprite != null) {
                        GameState.selectedSprite.data[9] = 0;
                    }
                    break;
                case 133:
                    GameState.playSound(GameState.readShort(GameState.script, op + 0));
                    break;
                case 135:
                    GameState.moveSprite(GameState.readShort(GameState.script, op + 0), GameState.readShort(GameState.script, op + 2), fastForward);
                    break;
                case 138:
                    blockResult = GameState.isSceneEnded(GameState.readShort(GameState.script, op + 0));
                    break;
                case 139:
                    GameState.musicId = GameState.readShort(GameState.script, op + 0);
                    break;
                case 141:
                    hideDialog(GameState.readShort(GameState.script, op + 0), false);
                    break;
                case 142:
                    showDialog(GameState.readShort(GameState.script, op + 0), GameState.readShort(GameState.script, op + 2), GameState.readShort(GameState.script, op + 4), GameState.readShort(GameState.script, op + 8), GameState.readShort(GameState.script, op + 10), GameState.readShort(GameState.script, op + 12), GameState.readShort(GameState.script, op + 14));
                    break;
                case 148:
                    GameState.applyEffect(GameState.readShort(GameState.script, op + 0), GameState.readShort(GameState.script, op + 4), GameState.readShort(GameState.script, op + 6), GameState.readShort(GameState.script, op + 8), GameState.readShort(GameState.script, op + 10), GameState.readShort(GameState.script, op + 14), GameState.readShort(GameState.script, op + 16), GameState.readShort(GameState.script, op + 18), GameState.readShort(GameState.script, op + 20), GameState.readShort(GameState.script, op + 22));
                    break;
            }

            // A command that sets no result passes false here, which only matters when that
            // command starts a block.
            skipBlock(blockResult);

            GameState.scriptCount--;

            // Command 123 hands over to another scene's script.
            boolean handoff = cmd == 123;

            // Running out of records, except after a handoff, clears the script; the scene is
            // reloaded only when not fast-forwarding.
            if (GameState.scriptCount <= 0 && !handoff) {
                if (GameState.pendingScene >= 0) {
                    if (!fastForward) {
                        GameState.loadScene(GameState.sceneId);
                    }
                    GameState.clearScript();
                }
            } else {
                if (GameState.scriptCount > 0) {
                    GameState.scriptOffset += 2 + (GameState.script[GameState.scriptOffset + 1] << 1);
                }
                // The offset was advanced above, but op still points at the 123 record's
                // arguments, so reading op+4 gets the target scene id before the new script
                // replaces the old one.
                if (handoff) {
                    GameState.resetScript();
                    GameState.sceneId = GameState.readShort(GameState.script, op + 4);
                    GameState.scriptOffset = GameState.scriptOffsets[GameState.sceneId];
                    GameState.scriptCount = GameState.scriptCounts[GameState.sceneId];
                }
            }

            // op must be refreshed together with cmd, because every argument read is relative to
            // it.
            if (GameState.scriptCount > 0) {
                cmd = GameState.script[GameState.scriptOffset + 0] & 0xff;
                op = GameState.scriptOffset + 2;
            }
        }

        if (GameState.scriptCount > 0) {
            switch (cmd) {
                case 150:
                    int onRight;
                    // An argument of 1 maps to 0 and any other value maps to -1.
                    switch (GameState.readShort(GameState.script, op + 0xc)) {
                        case 1:
                            onRight = 0;
                            break;
                        default:
                            onRight = -1;
                            break;
                    }
                    GameState.spawnObject(GameState.readShort(GameState.script, op + 0), GameState.readShort(GameState.script, op + 4), GameState.readShort(GameState.script, op + 6), GameState.readShort(GameState.script, op + 8), GameState.readShort(GameState.script, op + 0xa), onRight, GameState.readShort(GameState.script, op + 0xe), GameState.readShort(GameState.script, op + 0x10));
                    break;
                case 151:
                    int selectedSprite = GameState.readShort(GameState.script, op + 2);
                    // A negative sprite argument takes the value from the selected sprite, so
                    // selectedSprite must be set before such a command runs.
                    if (selectedSprite < 0) {
                        selectedSprite = GameState.selectedSprite.data[3];
                    }
                    int nextSceneId = GameState.readShort(GameState.script, op + 4);
                    GameState.targetSprite = null;
                    // -1 targets the player and -2 the selected sprite, each taking the scene from
                    // data[4]. -3 passes -1 with no target.
                    if (nextSceneId == -1) {
                        nextSceneId = GameState.player.data[4];
                        GameState.targetSprite = GameState.player;
                    } else if (nextSceneId == -2) {
                        nextSceneId = GameState.selectedSprite.data[4];
                        GameState.targetSprite = GameState.selectedSprite;
                    } else if (nextSceneId == -3) {
                        nextSceneId = -1;
                    }
                    GameState.dialogId = GameState.readShort(GameState.script, op + 8);
                    openDialog(GameState.elements, 0, GameState.readShort(GameState.script, op + 0), selectedSprite, null, GameState.elementFlags[6], nextSceneId);
                    GameState.waitingForInput = GameState.readShort(GameState.script, op + 18) == 1;
                    break;
                case 152:
                    int directionMode = GameState.readShort(GameState.script, op + 0);
                    // A nonzero override replaces the script's id. It is reset to 0 only when the
                    // script finishes.
                    if (Sprite.overrideId != 0) {
                        directionMode = Sprite.overrideId;
                    }
                    updateObjectFlags(directionMode, GameState.readShort(GameState.script, op + 2), GameState.readShort(GameState.script, op + 4), GameState.readShort(GameState.script, op + 10), op);
                    break;
                case 154:
                    GameState.playScene(GameState.readShort(GameState.script, op + 0));
                    break;
                case 155:
                    GameState.applyEffect(GameState.readShort(GameState.script, op + 0), GameState.readShort(GameState.script, op + 4), GameState.readShort(GameState.script, op + 6), GameState.readShort(GameState.script, op + 8), GameState.readShort(GameState.script, op + 10), GameState.readShort(GameState.script, op + 12), GameState.readShort(GameState.script, op + 14), GameState.readShort(GameState.script, op + 16), GameState.readShort(GameState.script, op + 18));
                    break;
                case 156:
                    if (!fastForward) {
                        GameState.setSpawnPoint(GameState.readShort(GameState.script, op + 2));
                    }
                    break;
                case 157:
                    if (!fastForward) {
                        int jump = 0;
                        if (GameState.readShort(GameState.script, op + 6) == 1) {
                        }
                        GameState.elements[0].setAnimation(0);

                        int mx = GameState.readShort(GameState.script, op + 0);
                        int my = GameState.readShort(GameState.script, op + 2);
                        GameLoop.computeScrollVector(0, mx, my, GameState.readShort(GameState.script, op + 4) == 1, GameState.readShort(GameState.script, op + 6) == 1);
                        GameState.showHud = GameState.readShort(GameState.script, op + 8) == 1;
                        // This position forces the HUD off whatever the script's flag says.
                        if (mx == 14 && my <= 1) {
                            GameState.showHud = false;
                        }
                        GameState.inputLocked = false;
                        GameState.waitingForInput = false;
                    }
                    break;
                case 158:
                    GameState.setTileFlag(GameState.readShort(GameState.script, op + 0), GameState.readShort(GameState.script, op + 2));
                    break;
                case 169:
                    // During an explicit fast-forward the music is still queued; it is skipped
                    // only when hurrying comes from mode 2 alone.
                    if (!fastForward || GameState.fastForward) {
                        GameState.pendingMusic = GameState.readShort(GameState.script, op + 0);
                    }
                    break;
            }
            // A wait command moves mode 6 into sub-mode 1. The end-of-script branch below uses
            // that sub-mode to leave the mode.
            if (GameState.mode == 6 && GameState.subMode != 1) {
                GameState.setSubMode(1);
            }
        } else {
            if (!fastForward) {
                GameState.loadScene(GameState.sceneId);
            }
            if (GameState.mode == 6 && GameState.subMode == 1) {
                GameState.endMode();
                // The effect is applied only if endMode actually switched away from mode 6.
                if (GameState.mode != 6) {
                    GameState.applyEffect(6);
                }
            }
            // true is returned only once the script is used up; a stop on a command at 150 or
            // above returns false with that command still current.
            done = true;
            Sprite.overrideId = 0;
        }
        if (done && GameState.pendingEvent >= 0) {
            // The pending id is cleared before firing, so the event handler sees no pending event
            // and may queue a new one.
            int id = GameState.pendingEvent;
            GameState.pendingEvent = -1;
            GameState.fireEvent(id);
        }
        return done;
    }
}
