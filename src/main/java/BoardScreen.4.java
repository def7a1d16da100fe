public final class BoardScreen {

	/**
	 * Rebuilds the current board (worldIndex, levelIndex) from its layer arrays and then switches
	 * the game into state 6.
	 */
	public static void startLevel() {
		Game.clearEntities();
		Game.resetTimers();
		// previousMode is saved before the reset calls below, because it later decides whether
		// layers and flags are cleared.
		int previousMode = Game.previousMode;
		Game.clearPendingActions();
		Game.setPhase(0);
		Game.clearSpriteArray(Game.layer0[Game.worldIndex][Game.levelIndex]);
		Game.clearSpriteArray(Game.layer2[Game.worldIndex][Game.levelIndex]);
		Game.clearSpriteArray(Game.layer3[Game.worldIndex][Game.levelIndex]);
		Game.clearSpriteArray(Game.layer1[Game.worldIndex][Game.levelIndex]);
		Game.updateSpriteTiles(Game.tileBlocks[Game.worldIndex][Game.levelIndex]);
		placeSprites(Game.layer5[Game.worldIndex][Game.levelIndex], Game.layer5[Game.worldIndex][Game.levelIndex].length, 0, false);
		placeSprites(Game.layer4[Game.worldIndex][Game.levelIndex], Game.layer4[Game.worldIndex][Game.levelIndex].length, 0, false);
		Game.clearTiles();
		Game.pendingLevel = -1;
		Game.pendingX = 0;
		Game.pendingY = 0;
		Game.lastTarget = Game.pendingLevel;
		Game.resetCamera();

		Game.initMode(0);
		Sprite.elementSlot = null;

		Game.prepareBoard(Game.worldIndex, Game.levelIndex, true);

		loadBoardTiles(Game.worldIndex, Game.levelIndex, true);

		// sprites standing on a type 9 sprite are parked off screen, the rest are placed
		for (int i = 0; i < Game.layer4[Game.worldIndex][Game.levelIndex].length; i++) {
			Sprite sprite = Game.layer4[Game.worldIndex][Game.levelIndex][i];
			Sprite tileSprite;
			// The tile under each layer4 sprite is checked. A type 9 sprite there parks it at
			// (-255, -255), unless data[12] is 100 or 101; those sprites are always assigned.
			if ((tileSprite = Game.findSpriteAt(Game.toTileIndex(sprite.element.getX()), Game.toTileIndex(sprite.element.getY()))) != null && tileSprite.type == 9
					&& sprite.data[12] != 100 && sprite.data[12] != 101) {
				Game.updateSprite(sprite, 1, false);
				sprite.element.moveTo(-255, -255);
			} else {
				Game.assignSprite(sprite, 3, i);
			}
		}

		// The first nextId goes to spawnId, and the second result is thrown away, so two ids are
		// used up. unloadLevel sets spawnId back to -1, so this runs once per load.
		if (Sprite.spawnId == -1) {
			Sprite.spawnId = Game.nextId();
			Game.nextId();
		}

		for (int i = 0; i < Game.layer6[Game.worldIndex][Game.levelIndex].length; i++) {
			switch (Game.layer6[Game.worldIndex][Game.levelIndex][i].type) {
				case 23:
					Sprite.releaseSprite(Game.layer6[Game.worldIndex][Game.levelIndex][i].data);
					break;
			}
		}
		Game.resetInput();
		Game.selectedItem = -1;
		Game.inputLocked = false;
		Game.entries[5].setValue(Game.tileFlags[Game.worldIndex][Game.levelIndex][2 + Game.dataOffset] & 0xFF);
		// Coming from mode 5, the current layers, renderer sprites and flags are kept.
		if (previousMode != 5) {
			Game.clearLayers();
			Renderer.clearSprites();
			Game.resetFlags();
		}

		Game.updateInputs();
		// While a script is running, the switch to state 6 is queued rather than done at once, and
		// the held item stays held.
		if (Game.scriptDepth > 0) {
			Game.queueState(6, 1);
		} else {
			Game.setState(6);
			if (Game.heldItem > -1) {
				Game.releaseItem(Game.heldItem);
				Game.heldItem = -1;
			}
		}
		Sprite.timer = 0;
		Game.enterStage(1);
		Renderer.tick();
		Game.busy = false;
		// Level data is only set when none is current; it must exist before playTrack reads
		// data[4].
		if (Game.currentLevel == null) {
			Game.setLevelData(Game.levelData);
		}
		Renderer.updateCamera();
		playTrack(Game.levelData.data[4], true);
		if (Game.previousMode == 6) {
			Game.applyPhase();
		}
		Sprite.moving = false;
		Game.dirtyView = true;
		Game.dirtySprites = true;
		Game.dirtyTiles = true;
		Game.dirtyFrames = true;
		// Boards with difficulty below 7 use track 7, and all others use track 19.
		Game.musicTrack = Game.getBoardDifficulty(Game.worldIndex, Game.levelIndex) < 7 ? 7 : 19;
	}

	/**
	 * Remaps each sprite's stored frame number to a position in animData. The type decides which
	 * data slot holds the frame (frameSlot), which slot is cleared on a miss (ptrPos) and which
	 * row is searched (animNum). Null arrays and null entries are skipped.
	 */
	private static void remapSpriteFrames(Sprite[] sprites, int[][][] animData, int sheetIdx) {
		if (sprites != null) {
			for (int i = 0; i < sprites.length; i++) {
				if (sprites[i] != null) {
					int remap = 1;
					int clearOnMiss = 1;
					int frameSlot = 8;
					int ptrPos = 9;
					int animNum = 0;
					switch (sprites[i].type) {
						case 0:
							frameSlot = 23;
							ptrPos = 24;
							animNum = computeFrameIndex(sprites[i].data[21], sprites[i].data[22], 1);
							break;
						case 1:
							// Type 1 first remaps data[20]. If data[21] is 255 it is set to 1, and
							// the shared remap below is skipped (remap = 0). Otherwise control
							// falls into the default case.
							sprites[i].data[20] = searchSpriteFrame(animData, sprites[i]);
							if (sprites[i].data[21] == 255) {
								remap = 0;
								sprites[i].data[21] = 1;
								break;
							}
							// falls through
						default:
							clearOnMiss = 1;
							frameSlot = 8;
							ptrPos = 9;
							animNum = computeFrameIndex(sprites[i].data[6], sprites[i].data[7], 1);
							break;
						// Types 3, 14, 16 and 22 set clearOnMiss to 0, so a failed lookup leaves the
						// slot at ptrPos untouched instead of clearing it.
						case 3:
							frameSlot = 9;
							animNum = computeFrameIndex(sprites[i].data[7], sprites[i].data[8], 0);
							clearOnMiss = 0;
							break;
						case 14:
							frameSlot = 3;
							animNum = computeFrameIndex(sprites[i].data[2], sheetIdx, 0);
							clearOnMiss = 0;
							break;
						case 16: {
							int tempIdx = computeFrameIndex(sprites[i].data[15], sheetIdx, 0);
							sprites[i].data[16] = Game.searchFrame(animData[tempIdx], sprites[i].data[16]);
							frameSlot = 19;
							animNum = computeFrameIndex(sprites[i].data[18], sheetIdx, 0);
							clearOnMiss = 0;
							// The pair is passed to computeFrameIndex as (+6, +2), not the (+2,
							// +4) layout that opcodes 110 and 118 use.
							break;
						}
						case 20:
							frameSlot = 6;
							// ptrPos 0 means a miss clears data[0] for types 20, 21, 24 and 25.
							ptrPos = 0;
							animNum = computeFrameIndex(sprites[i].data[5], sheetIdx, 0);
							break;
						case 21:
							frameSlot = 4;
							ptrPos = 0;
							animNum = computeFrameIndex(sprites[i].data[3], sheetIdx, 0);
							break;
						case 22:
							frameSlot = 6;
							ptrPos = 0;
							animNum = computeFrameIndex(sprites[i].data[5], sheetIdx, 0);
							sprites[i].data[10] = Game.searchFrame(
									animData[computeFrameIndex(sprites[i].data[7], sprites[i].data[8], 2)],
									sprites[i].data[10]);
							clearOnMiss = 0;
							break;
						case 23:
							frameSlot = 10;
							ptrPos = 8;
							animNum = computeFrameIndex(0, sheetIdx, 0);
							break;
						case 24:
							frameSlot = 2;
							ptrPos = 0;
							animNum = computeFrameIndex(sprites[i].data[1], sheetIdx, 0);
							break;
						case 25:
							frameSlot = 9;
							ptrPos = 0;
							animNum = computeFrameIndex(sprites[i].data[8], sheetIdx, 0);
							break;
					}
					// store the remapped frame; on a miss clear the fallback slot if allowed
					if (remap != 0) {
						int ptr = sprites[i].data[frameSlot];
						int index;
						// The found index overwrites data[frameSlot] in place, so running this
						// twice on the same data would search for an index rather than a frame.
						if ((index = Game.searchFrame(animData[animNum], ptr)) >= 0) {
							sprites[i].data[frameSlot] = index;
						} else if (clearOnMiss != 0) {
							sprites[i].data[ptrPos] = 0;
						}
					}
				}
			}
		}
	}

	private static int searchSpriteFrame(int[][][] animData, Sprite sprite) {
		return Game.searchFrame(animData[computeFrameIndex(sprite.data[18], sprite.data[19], 0)], sprite.data[20]);
	}

	/**
	 * Rewrites, in place, the frame numbers stored in the shared Game.script bytes into positions
	 * found by Game.searchFrame in the matching animData row. Stored values are narrowed to short,
	 * so a result outside the short range would wrap.
	 */
	private static void remapScriptBytes(int[][][] animData) {
		byte[] scriptData = Game.script;
		int argCount;
		// each instruction is an opcode byte and an argument count byte followed by that many shorts
		for (int pc = 0; pc < scriptData.length; pc += argCount << 1) {
			// The opcode and count bytes are masked with 0xff so values from 128 to 255 read as
			// positive numbers instead of negative ones.
			int opcode = scriptData[pc++] & 0xff;
			argCount = scriptData[pc++] & 0xff;
			int value;
			switch (opcode) {
				case 110:
					value = Game.readShort(scriptData, pc + 8);
					Game.writeShort(scriptData, pc + 8,
							(short) Game.searchFrame(
									animData[computeFrameIndex(Game.readShort(scriptData, pc + 2),
											Game.readShort(scriptData, pc + 4), 2)],
									value));
					break;
				// Opcode 112 remaps two frame fields: the short at +8 from the pair at +2/+4 with
				// mode 2, and the short at +14 from the pair at +10/+12 with mode 1.
				case 112:
					value = Game.readShort(scriptData, pc + 8);
					Game.writeShort(scriptData, pc + 8,
							(short) Game.searchFrame(
									animData[computeFrameIndex(Game.readShort(scriptData, pc + 2),
											Game.readShort(scriptData, pc + 4), 2)],
									value));
					value = Game.readShort(scriptData, pc + 14);
					Game.writeShort(scriptData, pc + 14,
							(short) Game.searchFrame(
									animData[computeFrameIndex(Game.readShort(scriptData, pc + 10),
											Game.readShort(scriptData, pc + 12), 1)],
									value));
					break;
				case 113:
					value = Game.readShort(scriptData, pc + 6);
					Game.writeShort(scriptData, pc + 6,
							(short) Game.searchFrame(
									animData[computeFrameIndex(Game.readShort(scriptData, pc + 0),
											Game.readShort(scriptData, pc + 2), 2)],
									value));
					value = Game.readShort(scriptData, pc + 12);
					Game.writeShort(scriptData, pc + 12,
							(short) Game.searchFrame(
									animData[computeFrameIndex(Game.readShort(scriptData, pc + 8),
											Game.readShort(scriptData, pc + 10), 0)],
									value));
					break;
				case 114:
					value = Game.readShort(scriptData, pc + 6);
					Game.writeShort(scriptData, pc + 6,
							(short) Game.searchFrame(
									animData[computeFrameIndex(Game.readShort(scriptData, pc + 0),
											Game.readShort(scriptData, pc + 2), 2)],
									value));
					break;
				case 115:
					value = Game.readShort(scriptData, pc + 6);
					Game.writeShort(scriptData, pc + 6,
							(short) Game.searchFrame(
									animData[computeFrameIndex(Game.readShort(scriptData, pc + 0),
											Game.readShort(scriptData, pc + 2), 2)],
									value));
					break;
				case 116:
					value = Game.readShort(scriptData, pc + 6);
					Game.writeShort(scriptData, pc + 6,
							(short) Game.searchFrame(
									animData[computeFrameIndex(Game.readShort(scriptData, pc + 0),
											Game.readShort(scriptData, pc + 2), 2)],
									value));
					break;
				case 117:
					// Opcodes 117, 133 and 154 only rewrite the short at +0 through transformShort
					// and take no frame lookup.
					Game.writeShort(scriptData, pc + 0, (short) Game.transformShort(Game.readShort(scriptData, pc + 0)));
					break;
				case 118:
					value = Game.readShort(scriptData, pc + 8);
					Game.writeShort(scriptData, pc + 8,
							(short) Game.searchFrame(
									animData[computeFrameIndex(Game.readShort(scriptData, pc + 2),
											Game.readShort(scriptData, pc + 4), 2)],
									value));
					break;
				case 119:
				case 155:
					value = Game.readShort(scriptData, pc + 8);
					Game.writeShort(scriptData, pc + 8,
							(short) Game.searchFrame(
									animData[computeFrameIndex(Game.readShort(scriptData, pc + 2),
											Game.readShort(scriptData, pc + 4), 2)],
									value));
					break;
				case 123:
					value = Game.readShort(scriptData, pc + 4);
					Game.writeShort(scriptData, pc + 4,
							(short) Game.searchFrame(
									animData[computeFrameIndex(Game.readShort(scriptData, pc + 0),
											Game.readShort(scriptData, pc + 2), 0)],
									value));
					break;
				case 124:
					value = Game.readShort(scriptData, pc + 14);
					Game.writeShort(scriptData, pc + 14,
							(short) Game.searchFrame(
									animData[computeFrameIndex(Game.readShort(scriptData, pc + 8),
											Game.readShort(scriptData, pc + 10), 2)],
									value));
					break;
				case 130:
					value = Game.readShort(scriptData, pc + 8);
					Game.writeShort(scriptData, pc + 8,
							(short) Game.searchFrame(
									animData[computeFrameIndex(Game.readShort(scriptData, pc + 2),
											Game.readShort(scriptData, pc + 4), 2)],
									value));
					break;
				case 133:
					Game.writeShort(scriptData, pc + 0, (short) Game.transformShort(Game.readShort(scriptData, pc + 0)));
					break;
				case 142: {
					value = Game.readShort(scriptData, pc + 8);
					short second = Game.readShort(scriptData, pc + 2);
					short first = Game.readShort(scriptData, pc + 6);
					Game.writeShort(scriptData, pc + 8,
							(short) Game.searchFrame(animData[computeFrameIndex(first, second, 2)], value));
					break;
				}
				case 148:
					value = Game.readShort(scriptData, pc + 8);
					Game.writeShort(scriptData, pc + 8,
							(short) Game.searchFrame(
									animData[computeFrameIndex(Game.readShort(scriptData, pc + 2),
											Game.readShort(scriptData, pc + 4), 2)],
									value));
					value = Game.readShort(scriptData, pc + 18);
					Game.writeShort(scriptData, pc + 18,
							(short) Game.searchFrame(
									animData[computeFrameIndex(Game.readShort(scriptData, pc + 12),
											Game.readShort(scriptData, pc + 14), 2)],
									value));
					break;
				case 150:
					value = Game.readShort(scriptData, pc + 8);
					Game.writeShort(scriptData, pc + 8,
							(short) Game.searchFrame(
									animData[computeFrameIndex(Game.readShort(scriptData, pc + 2),
											Game.readShort(scriptData, pc + 4), 2)],
									value));
					break;
				case 151:
					value = Game.readShort(scriptData, pc + 16);
					Game.writeShort(scriptData, pc + 16,
							(short) Game.searchFrame(
									animData[computeFrameIndex(Game.readShort(scriptData, pc + 12),
											Game.readShort(scriptData, pc + 14), 2)],
									value));
					break;
				case 154:
					Game.writeShort(scriptData, pc + 0, (short) Game.transformShort(Game.readShort(scriptData, pc + 0)));
					break;
				// Unlisted opcodes are skipped unchanged; only their argument count moves pc.
				default:
					break;
			}
		}
	}

	/**
	 * Tears down the loaded level. Sprites are disposed only for the current world and level; the
	 * other cells are left for the array nulling below to drop.
	 */
	public static void unloadLevel() {
		Game.releaseAudio();
		if (Game.audio != null) {
			Game.closeAudio();
			Game.stopAudio();
		}
		if (Game.uiPanels != null) {
			// Exactly 10 panels are disposed, so uiPanels must hold at least 10 non-null entries
			// whenever it is not null.
			for (int p = 0; p < 10; p++) {
				Game.uiPanels[p].dispose();
			}
		}
		if (Game.tileFlags != null) {
			for (int i = 0; i < Game.tileFlags.length; i++) {
				if (Game.tileFlags[i] != null) {
					for (int j = 0; j < Game.tileFlags[i].length; j++) {
						// Layer entries are disposed without a null check; only the arrays holding
						// them are checked.
						if (i == Game.worldIndex && j == Game.levelIndex) {
							if (Game.layer0 != null && Game.layer0[i] != null && Game.layer0[i][j] != null) {
								for (int k = 0; k < Game.layer0[i][j].length; k++) {
									Game.layer0[i][j][k].dispose();
								}
							}
							if (Game.layer1 != null && Game.layer1[i] != null && Game.layer1[i][j] != null) {
								for (int k = 0; k < Game.layer1[i][j].length; k++) {
									Game.layer1[i][j][k].dispose();
								}
							}
							if (Game.layer2 != null && Game.layer2[i] != null && Game.layer2[i][j] != null) {
								for (int k = 0; k < Game.layer2[i][j].length; k++) {
									Game.layer2[i][j][k].dispose();
								}
							}
							// layer3 sprites are not disposed. Their element is detached from its
							// parent and the references are dropped.
							if (Game.layer3 != null && Game.layer3[i] != null && Game.layer3[i][j] != null) {
								for (int k = 0; k < Game.layer3[i][j].length; k++) {
									if (Game.layer3[i][j][k].element != null) {
										Game.layer3[i][j][k].element.parent = null;

										Game.layer3[i][j][k].element = null;
									}
									Game.layer3[i][j][k].data = null;
								}
							}
							if (Game.layer4 != null && Game.layer4[i] != null && Game.layer4[i][j] != null) {
								for (int k = 0; k < Game.layer4[i][j].length; k++) {
									Game.layer4[i][j][k].dispose();
								}
							}
							if (Game.layer5 != null && Game.layer5[i] != null && Game.layer5[i][j] != null) {
								for (int k = 0; k < Game.layer5[i][j].length; k++) {
									Game.layer5[i][j][k].dispose();
								}
							}
							if (Game.layer6 != null && Game.layer6[i] != null && Game.layer6[i][j] != null) {
								for (int k = 0; k < Game.layer6[i][j].length; k++) {
									Game.layer6[i][j][k].dispose();
								}
							}
							if (Game.layer7 != null && Game.layer7[i] != null && Game.layer7[i][j] != null) {
								for (int k = 0; k < Game.layer7[i][j].length; k++) {
									Game.layer7[i][j][k].dispose();
								}
							}
							if (Game.tileBlocks != null && Game.tileBlocks[i] != null && Game.tileBlocks[i][j] != null) {
								for (int k = 0; k < Game.tileBlocks[i][j].length; k++) {
									Game.tileBlocks[i][j][k] = null;
								}
							}
						}
					}
				}
			}
		}
		if (Game.extraSprites != null) {
			for (int i = 0; i < Game.extraSprites.length; i++) {
				if (Game.extraSprites[i] != null) {
					Game.extraSprites[i].dispose();

					Game.extraSprites[i] = null;
				}
			}
		}
		Game.extraSprites = null;

		Game.layer0 = null;
		Game.layer1 = null;

		Game.layer8 = null;

		Game.layer2 = null;

		Game.layer3 = null;

		Game.layer5 = null;

		Game.layer4 = null;

		Game.uiPanels = null;

		Game.layer6 = null;

		Game.layer7 = null;

		Game.tileBlocks = null;

		Game.levelData = null;

		Game.attributeMap = null;
		Game.palette = null;
		if (Game.tileImages != null) {
			for (int i = 0; i < Game.tileImages.length; i++) {
				Game.tileImages[i] = null;
			}
			Game.tileImages = null;
		}
		Game.tileFlags = null;
		Game.offsets = null;
		Game.scriptMap = null;
		Game.spriteIds = null;
		Game.clearBlockedTiles();
		Game.setFlag(true);

		Game.currentLevel = null;
		Game.spawnData = null;

		Game.camera = null;
		Game.resetRegion();
		// Entries below index 23 stay in place across unloads; only those from 23 up are released.
		for (int i = 23; i < Game.entries.length; i++) {
			if (Game.entries[i] != null) {
				Game.entries[i].release();
				Game.entries[i] = null;
			}
		}
		Game.scriptDepth = 0;
		Game.resetState();
		Game.setMusicIndex(0);
		// spawnId -1 makes the next startLevel take a new id.
		Sprite.spawnId = -1;
		Game.pendingState = -1;
		Game.inputLocked2 = false;
		Game.pendingFlags = 0;
		Game.clearQueue();
		Sprite.activeIndex = -1;
		Game.setPhase(0);
		Game.resetCamera2();
	}
}
