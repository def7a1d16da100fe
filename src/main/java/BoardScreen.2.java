public final class BoardScreen {

   public static int resolveIndex(final int group, final int row, final int variant) {
      int result = 0;
      switch (group) {
         case 0:
            switch (variant) {
               case 0:
                  return result;
               case 1:
                  return 1;
            }
            break;
         case 1:
            switch (variant) {
               case 0:
                  result = 5;
                  break;
               case 1:
                  result = 6;
                  break;
               case 2:
                  result = 7;
            }

            // Group 1 maps to 5, 6 or 7 plus 3 per row; for example variant 2 on row 2 gives 7 + 6
            // = 13. An unknown variant gives 3 * row.
            return result + 3 * row;
         case 2:
            switch (variant) {
               case 0:
                  return 3;
               case 1:
                  return 2;
               case 2:
                  return 4;
            }
      }

      // Any unlisted group or variant yields 0.
      return result;
   }

   public static void updateAllSprites() {
      for(int index = 0; index < GameState.staticSprites.length; ++index) {
         GameState.removeSprite(GameState.staticSprites[index]);
      }

      for(int index = 0; index < GameState.levelSprites[GameState.mapX][GameState.mapY].length; ++index) {
         GameState.removeSprite(GameState.levelSprites[GameState.mapX][GameState.mapY][index]);
      }

      for(int index = 0; index < GameState.mapSprites[GameState.mapX][GameState.mapY].length; ++index) {
         GameState.removeSprite(GameState.mapSprites[GameState.mapX][GameState.mapY][index]);
      }

      for(int x = 0; x < GameState.tileSprites.length; ++x) {
         if(GameState.tileSprites[x] != null) {
            for(int y = 0; y < GameState.tileSprites[x].length; ++y) {
               if(GameState.tileSprites[x][y] != null) {
                  for(int index = 0; index < GameState.tileSprites[x][y].length; ++index) {
                     // Only the current map cell's tiles are removed, but every cell is still
                     // scanned, and null rows or cells are skipped.
                     if(x == GameState.mapX && y == GameState.mapY) {
                        GameState.removeSprite(GameState.tileSprites[x][y][index]);
                     }
                  }
               }
            }
         }
      }

      for(int index = 0; index < GameState.eventSprites[GameState.mapX][GameState.mapY].length; ++index) {
         GameState.removeSprite(GameState.eventSprites[GameState.mapX][GameState.mapY][index]);
      }

      for(int index = 0; index < GameState.extraSprites[GameState.mapX][GameState.mapY].length; ++index) {
         GameState.removeSprite(GameState.extraSprites[GameState.mapX][GameState.mapY][index]);
      }

   }

   private static boolean isObjectInRange(final int flags, final int bound, final int mode, final int spriteId) {
      Sprite sprite = GameState.findSprite(spriteId);
      if(sprite != null) {
         boolean inRange = false;
         if((flags & 1028) != 0) {
            inRange = sprite.position.getX() < bound;
         } else if((flags & 2304) != 0) {
            inRange = sprite.position.getX() > bound;
         }

         // A Y test replaces any X result, so only one axis counts when both kinds of flag bits
         // are set.
         if((flags & 8256) != 0) {
            inRange = sprite.position.getY() > bound;
         } else if((flags & 4112) != 0) {
            inRange = sprite.position.getY() < bound;
         }

         // savedMode and savedFilter are overwritten only for the refresh below and restored
         // before return, so the caller's values remain as they were.
         int oldMode = GameState.savedMode;
         int oldFilter = GameState.savedFilter;
         if(!inRange) {
            GameState.savedFilter = flags;
            if(mode == 1 && flags == Sprite.targetFlag) {
               GameState.savedFilter = 16416;
            }
         } else {
            GameState.savedFilter = 0;
         }

         GameState.savedMode = 0;
         // The flag is read before the refresh and written back afterwards, which undoes any
         // change the refresh made to it.
         int oldFlag = GameState.computeSpriteFlag(sprite.params[4]);
         refreshSprite(sprite);
         if(sprite != GameState.playerSprite) {
            GameState.setSpriteFlag(sprite, 1, true);
         }

         boolean active = Sprite.isActive(sprite) && !Sprite.paused;
         if(sprite != GameState.playerSprite) {
            GameState.setSpriteFlag(sprite, 0, true);
         }

         GameState.setSpriteValue(sprite, 1, oldFlag);
         GameState.savedFilter = oldFilter;
         GameState.savedMode = oldMode;
         // Phase 4 always gives false, whatever the position or activity.
         return (inRange || active) && Sprite.phase != 4;
      } else {
         // A missing sprite counts as in range.
         return true;
      }
   }

   public static void runStateMachine() {
      switch(GameState.sceneState) {
      case 0:
         if(GameState.isFadeDone()) {
            GameState.startFade(20, false);
            // The fade is started only after the previous one finishes, so state 0 waits until the
            // screen is faded.
            GameState.setGameState(1);
            return;
         }
         break;
      case 1:
         GameState.showLoading(GameState.loadStep);
         // A 1x1 clip limits drawing to a single pixel while the script loads in steps.
         GameState.screenGraphics.setClip(0, 0, 1, 1);
         boolean finished = GameLoop.stepScript();
         if(finished) {
            GameState.resetState();
            GameState.setGameState(2);
            return;
         }
         break;
      case 2:
      case 3:
         GameState.tickState();
         // The timer grows by sceneSpeed each tick; at 50 or above it resets and moves state 2 to
         // 3, or 3 to 4.
         GameState.sceneTimer += (int) GameState.sceneSpeed;
         if(GameState.sceneTimer >= 50) {
            GameState.sceneTimer = 0;
            ++GameState.sceneState;
            return;
         }
         break;
      case 4:
         GameState.tickState();
         GameState.updateSprites();
         break;
      default:
         return;
      }

   }

   public static void applyRangedEffect(final Sprite source, final Sprite target, final int range) {
      if(target != null) {
         int distance = GameState.distance(target.position.getY(), target.position.getX(), source.position.getY(), source.position.getX());
         // Range is scaled before comparing against the distance, and the test includes the edge.
         if(distance <= GameState.scale(range, 11)) {
            switch(target.kind) {
            case 0:
            case 1:
            case 2:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            default:
               break;
            case 3:
               // Only kind 3 targets are affected, and only when params[12] is below 100 and is
               // neither 14 nor 15.
               if(target.params[12] != 15 && target.params[12] != 14 && target.params[12] < 100) {
                  Sprite.kill(target);
               }
            }
         }
      }

   }

   private static void allocateSpriteBuffers(final int slotCount) {
      // One buffer set per slot plus one more; entries stay null unless a linked object needs
      // them.
      GameState.commandData = new byte[slotCount + 1][GameState.objectSlots()][];

      for(int row = 0; row < GameState.objectTable.length; ++row) {
         if(GameState.objectTable[row][0] == 9) {
            int first = GameState.objectTable[row][11];
            int second = GameState.objectTable[row][12];
            // When idRemap is set, linked ids are first mapped through it, and allocSlot is told
            // not to treat the id as raw.
            if(GameState.idRemap != null) {
               first = GameState.remapId(GameState.idRemap, first);
               second = GameState.remapId(GameState.idRemap, second);
            }

            if(first != -1 || second != -1) {
               for(int other = 0; other < GameState.objectTable.length; ++other) {
                  int slot = -1;
                  // objects sharing the group (column 17) of either linked object get a buffer
                  if(first != -1 && GameState.objectTable[other][17] == GameState.objectTable[first][17] || second != -1 && GameState.objectTable[other][17] == GameState.objectTable[second][17]) {
                     int id = other;
                     if(GameState.idRemap != null) {
                        id = GameState.idRemap[id][0];
                     }

                     slot = GameState.allocSlot(id, GameState.idRemap == null);
                  }

                  if(slot != -1) {
                     for(int buffer = 0; buffer < GameState.commandData.length; ++buffer) {
                        if(GameState.commandData[buffer][slot] == null) {
                           // Existing buffers are kept, so an object reached through two links
                           // gets only one 28-byte buffer per set.
                           GameState.commandData[buffer][slot] = new byte[28];
                        }
                     }
                  }
               }
            }
         }
      }

   }

   private static int transferSpriteData(final byte[] data, int pos, final boolean save) {
      int savedSlot = GameState.currentSlot;

      for(int row = 0; row < GameState.objectTable.length; ++row) {
         if(GameState.objectTable[row][0] == 9) {
            short offset = GameState.objectTable[row][14];
            int first = GameState.objectTable[row][11];
            int second = GameState.objectTable[row][12];
            if(GameState.idRemap != null) {
               first = GameState.remapId(GameState.idRemap, first);
               second = GameState.remapId(GameState.idRemap, second);
            }

            if(first != -1 || second != -1) {
               for(int other = 0; other < GameState.objectTable.length; ++other) {
                  int slot = -1;
                  // This walk must match allocateSpriteBuffers exactly, because the byte order in
                  // data depends on the same rows, slots and buffers being visited in the same
                  // order.
                  if(first != -1 && GameState.objectTable[other][17] == GameState.objectTable[first][17] || second != -1 && GameState.objectTable[other][17] == GameState.objectTable[second][17]) {
                     int id = other;
                     if(GameState.idRemap != null) {
                        id = GameState.idRemap[id][0];
                     }

                     slot = GameState.allocSlot(id, GameState.idRemap == null);
                  }

                  if(slot != -1) {
                     for(int buffer = 0; buffer < GameState.commandData.length; ++buffer) {
                        // currentSlot is switched per buffer so nextByte reads from the matching
                        // buffer; it is restored before returning.
                        GameState.currentSlot = buffer;
                        if(save) {
                           if(slot == -1) {
                              continue;
                           }

                           data[pos++] = (byte)GameState.nextByte();
                        } else {
                           if(slot == -1) {
                              continue;
                           }

                           // Loading writes into a buffer made by allocateSpriteBuffers, so that
                           // must run first; offset comes from column 14 and must be below 28.
                           GameState.commandData[GameState.currentSlot][slot][offset] = data[pos++];
                        }
                     }
                  }
               }
            }
         }
      }

      GameState.currentSlot = savedSlot;
      // Returns the position after the last byte read or written, so the caller can chain further
      // fields.
      return pos;
   }

   // Opcode 200 marks a jump target: the first pass counts them, the second records their offsets.
   private static void buildJumpTable(final int index, final byte[] data) {
      if(GameState.jumpTables == null) {
         GameState.jumpTables = new int[6][];
      }

      // Built once per index and kept; a null data array leaves the entry null so a later call can
      // still build it. Index must be below 6.
      if(GameState.jumpTables[index] == null && data != null) {
         int count = 0;
         int pos = 0;
         while(pos < data.length) {
            int opcode = data[pos++] & 255;
            if(opcode == 200) {
               ++count;
               // A marker is one opcode byte, one length byte, then that many bytes; a length of 3
               // moves pos 5 bytes past the opcode.
               int length = data[pos++] & 255;
               pos += length;
               continue;
            }

            // Other records have 6 fixed bytes, a count byte, then two bytes per argument; with 2
            // arguments pos moves 1 + 6 + 1 + 4 = 12 bytes.
            pos += 6;
            int argCount = data[pos++] & 255;
            pos += argCount << 1;
            switch(opcode) {
            case 100:
               // Opcode 100 steps back over the arguments and 4 more bytes, so the next opcode is
               // read from inside this record's header.
               pos = pos - ((argCount << 1) + 4);
               break;
            case 101:
            case 102:
               // Opcodes 101 and 102 rewind to 8 bytes before the argument list and hand the walk
               // to parseCommand, whose returned position continues the scan.
               pos = parseCommand(data, pos - (argCount << 1) - 8, null, 1, false, index);
               break;
            default:
               continue;
            }
         }

         GameState.jumpTables[index] = new int[count];
         int target = 0;
         pos = 0;
         while(pos < data.length) {
            int opcode = data[pos++] & 255;
            if(opcode == 200) {
               // Stores the offset of the opcode byte itself, not of the length byte after it.
               GameState.jumpTables[index][target] = pos - 1;
               ++target;
               int length = data[pos++] & 255;
               pos += length;
               continue;
            }

            pos += 6;
            int argCount = data[pos++] & 255;
            pos += argCount << 1;
            switch(opcode) {
            case 100:
               pos = pos - ((argCount << 1) + 4);
               break;
            case 101:
            case 102:
               pos = parseCommand(data, pos - (argCount << 1) - 8, null, 1, false, index);
               break;
            default:
               continue;
            }
         }
      }
   }
}
