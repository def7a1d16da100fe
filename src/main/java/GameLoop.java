import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameLoop {

	public static void updateScene() {
		if (GameState.frameDelay > 0) {
			GameState.updateDelay();
		}
		// The counter is incremented even while a frame delay is active, so it counts every update
		// call.
		GameState.frameCounter++;

		// update the screen as necessary
		if (GameState.pendingClear) {
			// The transition runs before the state dispatch, so the new state's reset is done
			// before its first update.
			updateTransition();
		}

		switch (GameState.state) {
			case 0:
				GameState.updateSplash();
				break;
			case 1:
				runLoadSequence();
				break;
			case 2:
				GameState.updateIntro();
				break;
			case 3:
				updateMenu();
				break;
			case 4:
				GameState.updateSubMenu();
				break;
			case 5:
				GameState.updateSubMenu();
				break;
			case 6:
				// game is live, handle user input and update game logic
				tick();
				break;
			case 7:
				BoardScreen.updateBoard();
				break;
			case 16:
				GameState.updateLevelSelect();
				break;
			case 17:
				GameState.updateResults();
				break;
			case 18:
				checkSceneEventsInternal();
				break;
			case 19:
				GameState.updateEnding();
				break;
			case 21:
				if (GameState.pendingStart) {
					GameState.pendingStart = false;
					GameState.startGame(0, 1);
				}
				GameState.paintMainMenu(GameState.graphics);
				break;
			default:
				break;
		}

		// increment elapsed time
		GameState.elapsedTime += AnimationFrame.tickLength;
	}// updateScene

	public static void dispatchSceneAction() {
		switch (GameState.state) {
			case 0:
				GameState.paintSplash(GameState.graphics);
				return;
			case 1:
				GameState.paintLoading(GameState.graphics);
				return;
			case 2:
				GameState.paintIntro(GameState.graphics);
				return;
			case 3:
				GameState.paintMenu(GameState.graphics);
				return;
			case 4:
			case 5:
				GameState.paintBackground(GameState.graphics);
				return;
			case 6:
				GameState.paintGame(GameState.gameGraphics());
				return;
			case 7:
				GameState.paintBoard(GameState.graphics);
				return;
			case 8:
				return;
			case 11:
				return;
			case 12:
				return;
			case 13:
				return;
			case 16:
				drawScene(GameState.graphics);
				return;
			case 17:
				GameState.paintResults(GameState.graphics);
				return;
			case 18:
				GameState.paintStory(GameState.graphics);
				return;
			case 19:
				GameState.paintEnding(GameState.graphics);
				break;
			default:
				break;
		}
	}

	private static void updateTransition() {
		// the screen needs to be updated
		GameState.pendingClear = false;

		// Input is cleared on every transition so a key held during the old scene does not carry
		// into the new one.
		GameState.resetInput(0);
		GameState.requestRepaint();

		// perform additional work as required
		switch (GameState.state) {
			case 0:
			case 1:
			case 17:
				return;
			case 2:
				return;
			case 3:
				if (GameState.subState == 0) {
					GameState.resetScene();
				}
				if (GameState.subState == 9) {
					GameState.setMenuMode(1);
				}
				GameState.resetMenuScroll();
				return;
			case 6:
				// A finished round opens the pause menu instead of resuming the scene.
				if (GameState.isGameOver()) {
					GameState.finishRound();
					GameState.setPaused(false);
					GameState.openPauseMenu();
					return;
				}
				break;
			case 7:
				GameState.prepareBoard();
				return;
			case 12:
				GameState.finishRound();
				return;
			case 13:
				GameState.finishRound();
				return;
			default:
				GameState.resetScene();
				GameState.resumeScene();
				break;
		}
	}// updateTransition

	private static void initGame() {
		// These array sizes bound the slot indices that scripts may use: 40 sprites, 1 text block
		// and 19 animation frames.
		GameState.sprites = new Element[40];
		GameState.textBlocks = new Element[1];
		GameState.animFrames = new AnimationFrame[19];

		GameState.setScreenSize(240, 320);
		GameState.clearScreen(0);

		GameState.loadSettings();
		GameState.setGameMode(26);
	}

	private static void runLoadSequence() {
		switch (GameState.subState) {
			case 1:
				initGame();
				GameState.changeState(0, false);
				GameState.setSubState(2);
				return;

			case 2: {
				// proceed until load is complete
				boolean result = false;
				// These loops spin synchronously until the current script has finished; a script
				// that never completes would hang this frame.
				while (!result) {
					result = stepScript();
				}
				// This relies on the script having filled animFrames[0] during the load.
				GameState.animFrames[0].play(0, 0);
				return;
			}

			case 3:
				GameState.clearScreen(0);
				GameState.animFrames[0].draw(GameState.bufferGraphics);
				GameState.setSubState(4);
				return;

			case 4: {
				GameState.startTime = System.currentTimeMillis();
				GameState.changeState(1, false);

				boolean result = false;
				while (!result) {
					result = stepScript();
				}

				GameState.clearScreen(0);

				// keep the screen showing for a minimum time
				while (System.currentTimeMillis() - GameState.startTime < 3000L) {
					Thread.yield();
				}

				startScene(4, 3, true);
				return;
			}

			case 5: {
				GameState.changeState(2, false);

				boolean result = false;
				while (!result) {
					result = stepScript();
				}

				GameState.clearScreen(0);
				GameState.changeState(3, true);
				break;
			}

			default:
				break;
		}
	}// runLoadSequence

	public static void tick() {
		GameState.updateInput();
		GameState.updateTimers();
		Sprite.updateEffects();

		switch (GameState.subState) {
			case 0:
				// The player is updated only while its sprite is still registered.
				if (Sprite.findIndex(GameState.playerIndex) != -1) {
					BoardScreen.refreshSprite(GameState.playerIndex);
					Sprite.updateMovement(GameState.playerIndex);
					Sprite.updateAnimation(GameState.playerIndex);

					if (GameState.activeDialog == null) {
						BoardScreen.initDialog();
					}

					GameState.syncPartyMember(GameState.playerIndex, 1, GameState.playerSlot);
				}
				break;

			case 1:
				// The dialog advances once it is done or a step is ready.
				if (!BoardScreen.isDialogDone() && !GameState.isStepReady()) {
					break;
				}
				GameState.advanceDialog();
				GameState.closeDialogBox();
				break;

			case 2:
				BoardScreen.updateShop();
				break;

			case 3:
				GameState.updateInventory(true);
				break;

			default:
				break;
		}

		// Previous state is recorded before the enemies and the camera are updated, so those
		// systems see this tick's values.
		GameState.previousState = GameState.state;
		GameState.previousSubState = GameState.subState;

		GameState.itemAnimation.update();

		if (GameState.state == 6) {
			BoardScreen.updateEnemies(GameState.subState == 0 || GameState.subState == 4 || GameState.isCutscene());
		}

		updateCamera();

		if (GameState.state == 6) {
			BoardScreen.updateProjectiles();
		}
		if (GameState.subState == 0) {
			BoardScreen.updateTriggers();
		}

		BoardScreen.updateEffects();
		BoardScreen.scrollText();
		GameState.checkObjectives();

		if (!GameState.milestoneReached && GameState.isMilestoneMet()) {
			GameState.milestoneReached = true;
		}

		if (GameState.overlayVisible) {
			BoardScreen.advanceOverlay();
		}

		if (GameState.state == 6) {
			GameState.updateHud();
			GameState.updateMessages();
			// This is checked again because updateHud or updateMessages may have changed the
			// state.
			if (GameState.state == 6) {
				GameState.handleGameKeys(GameState.keysPressed);
				// Key bit 0x8000 opens the pause menu, but not while a frame delay is still
				// pending; in that case the rest of the tick is skipped.
				if ((GameState.keysPressed & 0x8000) != 0) {
					if (GameState.frameDelay > 0) {
						return;
					}
					GameState.setPaused(false);
					GameState.stopSounds();
					GameState.openPauseMenu();
				}
			}
		}

		// A pending scene event reloads the current room and switches to state 11.
		if (GameState.pendingSceneEvent != -1) {
			GameState.loadRoom(true, true, true, GameState.areaIndex, GameState.roomIndex);
			GameState.changeState(11, true);
		}

		if (GameState.state == 6) {
			// Camera coordinates are fixed point with 14 fractional bits, so >> 14 converts them
			// to pixels.
			GameState.renderMap(GameState.tileMap, GameState.sprites[5], GameState.cameraX >> 14,
					GameState.cameraY >> 14, GameState.viewOffsetX, GameState.viewOffsetY);
		}
	}// tick()

	// Draws the screen
	public static void drawScene(Graphics g) {
		if (GameState.fullRedraw) {
			GameState.clearScreen(0);
			GameState.paintBackground(g);
		}

		int offset = 0;

		if (GameState.sprites[8] != null) {
			int[] rect = GameState.frameBounds(GameState.sprites[8], 0);
			// The offset is the height of the frame bounds (rect[3] - rect[1]); the text box is
			// shortened by this amount to leave room for the frame.
			offset = rect[3] - rect[1];
		}

		GameState.setTextLayer(8);
		GameState.textBlocks[0].setPalette(0);
		if (!Sprite.altBackground) {
			BoardScreen.drawTextBox(g, GameState.textBlocks, null, 16, 1, 0, 15, 0, 210, 320 - (0 + offset), 0, 3);
		} else {
			// The first random() result is discarded; only the second one picks the background
			// text.
			GameState.random();
			BoardScreen.drawTextBox(g, GameState.textBlocks, null, 17,
					0 + GameState.random() % (GameState.animData[17].length - 2), 0, 15, 0, 210,
					320 - (0 + offset), 0, 3);
		}

		GameState.setTextLayer(0);

		if (!Sprite.altBackground) {
			GameState.animFrames[1].setX(240);
			GameState.animFrames[1].setY(320);
			GameState.animFrames[1].update();
			GameState.animFrames[1].draw(g);
		}

		// Menu flags are cleared after every draw.
		GameState.menuFlags = 0;
	}// drawScene

	private static void checkSceneEventsInternal() {
		switch (GameState.subState) {
			case 0:
				if (BoardScreen.isIntroDone()) {
					GameState.setSubState(1);
					return;
				}
				break;
			case 1:
				GameState.changeState(4, true);
				break;
			default:
				break;
		}
	}// checkSceneEventsInternal()

	public static void clearSprites() {
		for (int i = 0; i < GameState.spriteRows.length; i++) {
			if (GameState.spriteRows[i] != null) {
				for (int j = 0; j < GameState.spriteRows[i].length; j++) {
					GameState.addSprite(GameState.spriteRows[i][j]);
				}
			}
		}

		// room objects flagged as persistent
		for (int i = 0; i < GameState.roomObjects.length; i++) {
			if (GameState.roomObjects[i] != null) {
				for (int j = 0; j < GameState.roomObjects[i].length; j++) {
					if (GameState.roomObjects[i][j] != null) {
						for (int k = 0; k < GameState.roomObjects[i][j].length; k++) {
							// Only room objects with props[6] == 1 are kept when the world is
							// cleared.
							if (GameState.roomObjects[i][j][k] != null
									&& GameState.roomObjects[i][j][k].props[6] == 1) {
								GameState.addSprite(GameState.roomObjects[i][j][k]);
							}
						}
					}
				}
			}
		}

		for (int i = 0; i < GameState.roomItems.length; i++) {
			if (GameState.roomItems[i] != null) {
				for (int j = 0; j < GameState.roomItems[i].length; j++) {
					if (GameState.roomItems[i][j] != null) {
						for (int k = 0; k < GameState.roomItems[i][j].length; k++) {
							if (GameState.roomItems[i][j][k] != null
									&& (GameState.roomItems[i][j][k].props[10] == 3
											|| GameState.roomItems[i][j][k].props[10] == 4)) {
								GameState.addSprite(GameState.roomItems[i][j][k]);
							}
						}
					}
				}
			}
		}

		GameState.addSprites(GameState.partyMembers);
	}// clearSprites

	/**
	 * Layout: byte 0 holds the group count. Each group has a 2-byte time and a 1-byte size, and
	 * the group sizes sum to the entry count. Each entry has a type byte, a flag byte, 2 extra
	 * asset bytes for types 2 and 3, a 2-byte event count, and then the events.
	 */
	private static void parseLevel(byte[] data) {
		if (data != null) {
			GameState.levelData = data;

			// pos is a short, so level data larger than 32767 bytes would wrap to negative
			// offsets.
			short pos = 1;
			// total number of entry groups
			GameState.entryGroupCount = GameState.levelData[0];
			GameState.groupTimes = new short[GameState.entryGroupCount];
			GameState.groupSizes = new byte[GameState.entryGroupCount];
			GameState.entryCount = 0;
			for (int j = 0; j < GameState.entryGroupCount; j++) {
				GameState.groupTimes[j] = GameState.readShort(GameState.levelData, pos);
				pos = (short) (pos + 2);
				GameState.groupSizes[j] = GameState.levelData[pos];
				pos = (short) (pos + 1);
				GameState.entryCount += GameState.groupSizes[j];
			}

			GameState.entryOffsets = new short[GameState.entryCount];
			GameState.entryActive = new boolean[GameState.entryCount];
			GameState.entryLengths = new short[GameState.entryCount];
			GameState.entryTimes = new int[GameState.entryCount];
			GameState.entryTypes = new byte[GameState.entryCount];
			GameState.entryFlags = new int[GameState.entryCount];
			GameState.entryTargets = new int[GameState.entryCount];
			GameState.entryCursors = new int[GameState.entryCount];
			GameState.entryVelocityX = new int[GameState.entryCount];
			GameState.entryVelocityY = new int[GameState.entryCount];

			// gather up all the events
			for (int j = 0; j < GameState.entryCount; j++) {
				GameState.entryOffsets[j] = pos;
				GameState.entryTypes[j] = GameState.levelData[pos];
				pos = (short) (pos + 1);
				GameState.entryFlags[j] = GameState.levelData[pos];
				pos = (short) (pos + 1);
				if (GameState.entryTypes[j] == 2 || GameState.entryTypes[j] == 3) {
					pos = (short) (pos + 2); // asset index
				}
				short length = GameState.readShort(GameState.levelData, pos);
				pos = (short) (pos + 2);
				for (int k = 0; k < length; k++) {
					// Each event starts with a 2-byte time and a 1-byte opcode count, followed by
					// the opcodes with their operands.
					pos = (short) (pos + 2); // event time

					byte opcodes = GameState.levelData[pos];
					pos = (short) (pos + 1);

					for (int l = 0; l < opcodes; l++) {
						byte opcode = GameState.levelData[pos];
						pos++;
						int size;
						switch (opcode) {
							case 11:
								size = 4;
								break;
							case 12:
								size = 4;
								break;
							case 13:
								size = 5;
								break;
							case 21:
								size = 4;
								break;
							case 22:
								size = 2;
								break;
							case 23:
								size = 4;
								break;
							case 24:
								size = 4;
								break;
							case 31:
								size = 4;
								break;
							case 32:
								size = 2;
								break;
							case 34:
								size = 4;
								break;
							case 35:
								size = 6;
								break;
							case 36:
								size = 8;
								break;
							case 37: {
								// rewrite the animation index in place
								short animIndex = GameState.readShort(data, pos);
								// Opcode 37 is rewritten in place in the caller's array, so each
								// level buffer must be parsed only once or its ids would be
								// remapped twice.
								GameState.writeShort(data, pos, (short) GameState.remapId(
										GameState.animationMaps[BoardScreen.animationIndex(2, 0, 0)], animIndex));
								size = 2;
								break;
							}
							case 38:
								size = 4;
								break;
							case 39:
								size = 6;
								break;
							case 41:
								size = 4;
								break;
							case 42:
								size = 1;
								break;
							case 43:
								size = 4;
								break;
							case 44:
								size = 4;
								break;
							default:
								// An unknown opcode is taken as having no operands: only its own
								// byte is consumed.
								continue;
						}
						pos = (short) (pos + size);
					}
				}
				// The entry length covers everything from the type byte to the end of the last
				// event, and advanceEntry uses it to detect the end.
				GameState.entryLengths[j] = (short) (pos - GameState.entryOffsets[j]);
			}
		}
	}

	public static void loadEntry(int entry, boolean looping) {
		// check if this is a valid entry
		if (entry < GameState.entryCount && entry > -1) {
			GameState.resetEntry(entry);

			GameState.entryActive[entry] = true;

			// start after the number of opcodes for this event
			int offset = GameState.entryOffsets[entry] + 2;

			switch (GameState.entryTypes[entry]) {
				case 2: {
					short imgIndex = GameState.readShort(GameState.levelData, offset);
					offset += 2;
					GameState.entryTargets[entry] = GameState.spriteIndexFor(imgIndex);
					if (GameState.entryTargets[entry] > -1) {
						GameState.bindEntrySprite(GameState.entrySprites[GameState.entryTargets[entry]], entry);
					}
					break;
				}
				case 3: {
					short animIndex = GameState.readShort(GameState.levelData, offset);
					offset += 2;

					// The new sprite's index is the current count, so this must be read before
					// addSprite increases the count.
					GameState.entryTargets[entry] = GameState.spriteCount;

					GameState.addSprite(new Sprite(
							new AnimationFrame(GameState.animationElement(animIndex), 0, 0, null), -1, -1, null));
					break;
				}
				default:
					break;
			}

			// skip the identifier and set event start offset
			offset += 2;
			GameState.entryCursors[entry] = offset;

			// mark as looping
			if (looping) {
				GameState.entryFlags[entry] |= 2;
			} else {
				// Bit 2 of entryFlags marks looping. Opcodes 23 and 50 can also set it while the
				// entry runs.
				GameState.entryFlags[entry] &= ~2;
			}
		}
	}

	public static void advanceEntry(int entry, int clock) {
		int elapsed = (int) GameState.frameTime;

		// Entries that have ended (cursor -1) or have no target are ignored.
		if (entry < GameState.entryCount && entry > -1 && GameState.entryCursors[entry] > -1
				&& GameState.entryTargets[entry] > -1) {
			int time = GameState.entryTimes[entry] + elapsed;
			boolean stopScan = false;
			do {
				int offset = GameState.entryCursors[entry];

				// event time in ticks
				int advanceTime = GameState.readShort(GameState.levelData, offset) * 90;
				offset += 2;

				if (time >= advanceTime) {
					GameState.entryTimes[entry] = advanceTime;

					int opcodes = GameState.levelData[offset++] & 0xff;
					for (int j = 0; j < opcodes; j++) {
						// These operand sizes must match the size table in parseLevel, or the
						// cursor loses its place in the data.
						switch (GameState.levelData[offset++] & 0xff) {
							case 11:
								offset += 2;
								offset += 2;
								break;
							case 12:
								offset += 2;
								offset += 2;
								break;
							case 13:
								offset++;
								offset += 2;
								offset += 2;
								break;
							case 21: {
								// set position
								int x = GameState.readShort(GameState.levelData, offset) << 14;
								offset += 2;
								int y = GameState.readShort(GameState.levelData, offset) << 14;
								offset += 2;

								int oldX = GameState.entrySprites[GameState.entryTargets[entry]].anim.getX();
								int oldY = GameState.entrySprites[GameState.entryTargets[entry]].anim.getY();

								setSpritePosition(GameState.entrySprites[GameState.entryTargets[entry]], x, y);

								stopScan = resolveEntryCollision(GameState.entrySprites[GameState.entryTargets[entry]],
										entry, oldX, oldY, clock);
								break;
							}
							case 22: {
								short sequence = GameState.readShort(GameState.levelData, offset);
								offset += 2;
								GameState.setSequence(GameState.entrySprites[GameState.entryTargets[entry]], sequence);
								break;
							}
							case 23:
								// The four operand bytes of opcode 23 are skipped before falling
								// into the loop flag shared with opcode 50.
								offset += 4;
								// falls through
							case 50:
								GameState.entryFlags[entry] |= 2;
								break;
							case 24:
								offset += 4;
								break;
							case 31:
								offset += 2;
								offset += 2;
								break;
							case 32:
								offset += 2;
								break;
							case 34:
								offset += 2;
								offset += 2;
								break;
							case 35:
								offset += 2;
								offset += 2;
								offset += 2;
								break;
							case 36:
								offset += 2;
								offset += 2;
								offset += 2;
								offset += 2;
								break;
							case 37: {
								short action = GameState.readShort(GameState.levelData, offset);
								offset += 2;
								runEntryAction(action, entry);
								break;
							}
							case 38:
								offset += 2;
								offset += 2;
								break;
							case 39:
								offset += 2;
								offset += 2;
								offset += 2;
								break;
							case 41: {
								short x = GameState.readShort(GameState.levelData, offset);
								offset += 2;
								short y = GameState.readShort(GameState.levelData, offset);
								offset += 2;
								GameState.moveAnimation(GameState.entrySprites[GameState.entryTargets[entry]].anim, x, y);
								break;
							}
							case 42: {
								int animation = GameState.levelData[offset++] & 0xff;
								GameState.entrySprites[GameState.entryTargets[entry]].anim.setAnimation(animation);
								break;
							}
							case 43:
								offset += 4;
								break;
							case 44:
								offset += 4;
								break;
							default:
								break;
						}
					}

					if (stopScan) {
						continue;
					}

					// check if there are more events
					if (offset < GameState.entryOffsets[entry] + GameState.entryLengths[entry]) {
						GameState.entryCursors[entry] = offset;

						int startTime = GameState.entryTimes[entry];
						int endTime = GameState.readShort(GameState.levelData, offset) * 90;
						// This skips the 2-byte time and then 1 more byte, the opcode count, to
						// look at the first opcode of the next event.
						offset += 3;
						int opcode = GameState.levelData[offset++] & 0xff;

						// precompute the movement speed towards the next position
						switch (GameState.entryTypes[entry]) {
							case 2:
								if (opcode == 21) {
									int x = GameState.readShort(GameState.levelData, offset) << 14;
									offset += 2;
									int y = GameState.readShort(GameState.levelData, offset) << 14;

									AnimationFrame animFrame = GameState.entrySprites[GameState.entryTargets[entry]].anim;

									// Gaps of 90 units or less get no velocity, which avoids tiny
									// or zero divisors.
									if (endTime - startTime > 90) {
										// Velocity is a fixed-point distance per time unit. For
										// example, moving 10 px (163840) over 360 units gives 455
										// per unit.
										GameState.entryVelocityX[entry] = (x - animFrame.x) / (endTime - startTime);
										GameState.entryVelocityY[entry] = (y - animFrame.y) / (endTime - startTime);
									} else {
										GameState.entryVelocityX[entry] = 0;
										GameState.entryVelocityY[entry] = 0;
									}
								}
								break;

							case 3:
								if (opcode == 41) {
									int x = GameState.readShort(GameState.levelData, offset) << 14;
									offset += 2;
									int y = GameState.readShort(GameState.levelData, offset) << 14;

									AnimationFrame animFrame = GameState.entrySprites[GameState.entryTargets[entry]].anim;

									// The +1 keeps the divisor nonzero when both times are equal.
									GameState.entryVelocityX[entry] = (x - animFrame.x) / (endTime - startTime + 1);
									GameState.entryVelocityY[entry] = (y - animFrame.y) / (endTime - startTime + 1);
								}
								break;

							default:
								break;
						}
						continue;
					}

					// After an entry ends, time is reset so that a loop, which restarts through
					// loadEntry, does not instantly replay the events whose time has passed.
					time = 0;

					// check for loops
					if ((GameState.entryFlags[entry] & 2) != 0) {
						loadEntry(entry, true);
						continue;
					}
					GameState.entryCursors[entry] = -1;
				} else if ((GameState.entryFlags[entry] & 1) != 0) {
					switch (GameState.entryTypes[entry]) {
						case 0:
							GameState.entryTimes[entry] = time;
							break;

						case 2:
						case 3: {
							AnimationFrame animFrame = GameState.entrySprites[GameState.entryTargets[entry]].anim;
							int oldX = animFrame.getX();
							int oldY = animFrame.getY();

							int delta = time - GameState.entryTimes[entry];

							int x = animFrame.x + GameState.entryVelocityX[entry] * delta;
							int y = animFrame.y + GameState.entryVelocityY[entry] * delta;

							setSpritePosition(GameState.entrySprites[GameState.entryTargets[entry]], x, y);
							GameState.entryTimes[entry] = time;
							stopScan = resolveEntryCollision(GameState.entrySprites[GameState.entryTargets[entry]],
									entry, oldX, oldY, clock);
							break;
						}

						default:
							break;
					}
				}
			} while (!stopScan && GameState.entryCursors[entry] >= 0 && time > GameState.entryTimes[entry]);
		}
	}

	private static void setSpritePosition(Sprite sprite, int x, int y) {
		if (sprite != null) {
			// Sprite types below 9 update tile walk and height flags. Types 9 to 19 block
			// collision tiles. Higher types only move.
			if (sprite.type < 9) {
				int tileX = GameState.toTile(sprite.anim.getX());
				// The tile under the old position is sampled before the move so its flags can be
				// copied to the new tile.
				int tileY = GameState.toTile(sprite.anim.getY());
				int walk = GameState.tileWalkFlags(tileX, tileY);
				int height = GameState.tileHeight(tileX, tileY);
				BoardScreen.refreshSprite(sprite);
				GameState.markSprite(sprite, 1, sprite != GameState.playerIndex);
				sprite.anim.x = x;
				sprite.anim.y = y;
				GameState.markSprite(sprite, 0, sprite != GameState.playerIndex);
				markCollision(sprite, walk, height, GameState.areaIndex, GameState.roomIndex, GameState.state == 6);
				return;
			}
			if (sprite.type < 20) {
				unblockTiles(sprite);
				sprite.anim.x = x;
				sprite.anim.y = y;
				blockTiles(sprite, false);
				return;
			}
			sprite.anim.x = x;
			sprite.anim.y = y;
		}
	}

	private static boolean resolveEntryCollision(Sprite sprite, int entry, int oldX, int oldY, int clock) {
		if (sprite != GameState.playerIndex && GameState.state != 2 && Sprite.collides(GameState.playerIndex, sprite)) {
			int x = sprite.anim.getX();
			int y = sprite.anim.getY();
			int playerX = GameState.playerIndex.anim.getX();
			int playerY = GameState.playerIndex.anim.getY();
			switch (sprite.type) {
				case 1:
				case 2:
					sprite.props[11] = 2;
					break;
				case 10:
					unblockTiles(sprite);
					x += GameState.toPixel(sprite.props[2]) >> 1;
					y += GameState.toPixel(sprite.props[3]) >> 1;
					break;
				default:
					break;
			}
			Sprite.pushCount = 0;

			// push the player out of the way
			if (oldX != x) {
				int step = playerY < y ? -3 : 3;
				if (!GameState.isBlocked(GameState.toTile(playerX), GameState.toTile(playerY + step))) {
					GameState.playerIndex.anim.y += step << 14;
				}
			}
			if (oldY != y) {
				int step = playerX < x ? -3 : 3;
				if (!GameState.isBlocked(GameState.toTile(playerX + step), GameState.toTile(playerY))) {
					GameState.playerIndex.anim.x += step << 14;
				}
			}
		} else if ((GameState.entryFlags[entry] & 0xc) != 0) {
			GameState.entryFlags[entry] &= ~8;
			GameState.triggerEvent(clock);
		}
		// This always returns false, so callers never stop scanning because of a collision.
		return false;
	}

	private static void runEntryAction(int action, int entry) {
		boolean onBoard = GameState.state == 2;
		if (!onBoard && GameState.subState != 1) {
			GameState.useItem(action);
		} else {
			int cursorX = GameState.cursorX;
			int cursorY = GameState.cursorY;
			int cursorFrame = GameState.cursorFrame;
			int price = GameState.itemPrices[action];
			byte grade = GameState.itemGrades[action];
			if (onBoard) {
				if (GameState.tryPurchase(price, grade, 117) < 0) {
					GameState.useItem(action);
				}
			} else if (GameState.confirmPending) {
				GameState.lockEntry(entry);
				boolean done = GameState.useItem(action);
				GameState.confirmPending = true;
				// This spins until the dialog is done, without yielding.
				while (!done) {
					done = BoardScreen.isDialogDone();
				}
				GameState.completeItem(action);
				GameState.unlockEntry(entry);
			} else if (!GameState.useItem(action) && GameState.tryPurchase(price, grade, 169) > -1) {
				cursorX = GameState.cursorX;
				cursorY = GameState.cursorY;
				cursorFrame = GameState.cursorFrame;
			}
			// The cursor is restored unless a purchase succeeded, in which case the new cursor
			// values are kept.
			GameState.cursorX = cursorX;
			GameState.cursorY = cursorY;
			GameState.cursorFrame = cursorFrame;
			if (!onBoard) {
				GameState.queueScene(6, 1);
			}
		}
	}

	public static boolean stepScript() {
		boolean complete = false;
		int count = GameState.script != null ? GameState.script.length : 0;
		int startState = GameState.state;

		if (GameState.scriptPos < count) {
			int steps = 1;

			// remember the caller in case this is a call
			int[][] callerScript = GameState.script;
			int callerPos = GameState.scriptPos;
			// Opcode 14 calls a sub-script. All of the callee's lines run in this one step, and
			// afterwards the position returns to the line after the call.
			boolean call = GameState.script[GameState.scriptPos][0] == 14;

			if (call) {
				int target = GameState.script[GameState.scriptPos][1];
				GameState.scriptPos = 0;
				GameState.script = GameState.scripts[target];
				// With a call, the loop runs the whole callee at once; otherwise it runs exactly
				// one line.
				steps = GameState.script.length;
			}

			for (int i = 0; i < steps; i++) {
				int[] code = GameState.script[GameState.scriptPos];
				switch (code[0]) {
					case 0: {
						int slot = code[1];
						int resourceId = code[2];
						String name = GameState.bankNames[0];
						// Resources are read in rising id order within an open archive. Asking for
						// an id at or below the last one read, or for another bank, reopens the
						// archive first.
						if (GameState.openBank != 0 || resourceId <= GameState.lastResourceId) {
							GameState.openArchive("/" + name);
							GameState.openBank = 0;
						}
						GameState.setResource(slot, GameState.readResource(resourceId));
						GameState.lastResourceId = resourceId;
						break;
					}

					case 1: {
						int bank = code[1];
						int resourceId = code[2];
						if (GameState.openBank != bank || resourceId <= GameState.lastResourceId) {
							GameState.openArchive("/" + GameState.bankNames[bank]);
							GameState.openBank = bank;
						}
						Element.charMap = GameState.readResource(resourceId);
						GameState.lastResourceId = resourceId;
						break;
					}

					case 2: {
						int bank = code[1];
						int slot = code[3];
						loadSlotElement(bank, slot, code[2], code[4], code[5], GameState.textBlocks);
						GameState.textBlocks[slot].lineSpacing = 4;
						break;
					}

					case 3: {
						int bank = code[1];
						int slot = code[3];
						int resourceId = code[2];
						int palette = code[4];
						int mapIndex = code[5];
						if (bank == 4 && resourceId == 7) {
							bank = 32;
						}
						if (bank == 4 && resourceId == 5) {
							bank = 32;
						}
						if (bank == 4 && resourceId == 9) {
							bank = 32;
						}
						if (bank == 4 && resourceId == 4) {
							bank = 33;
						}
						if (bank == 4 && resourceId == 6) {
							bank = 33;
						}
						// Slot 6 is cleared first so that loadSlotElement builds a fresh element
						// instead of reusing the old data.
						if (slot == 6 && GameState.sprites != null) {
							GameState.sprites[6] = null;
						}
						loadSlotElement(bank, slot, resourceId, palette, mapIndex, GameState.sprites);
						break;
					}

					case 4: {
						int animationIndex = code[1];
						int imgAnim = code[2];
						int frameWidth = code[3];
						int frameHeight = code[4];
						int parent = code[5];
						if (parent == -1) {
							GameState.animFrames[animationIndex] = new AnimationFrame(
									GameState.sprites[imgAnim], frameWidth, frameHeight, null);
							break;
						}
						GameState.animFrames[animationIndex] = new AnimationFrame(
								GameState.sprites[imgAnim], frameWidth, frameHeight, GameState.animFrames[parent]);
						break;
					}

					case 5: {
						int bank = code[1];
						int resourceId = code[2];
						int layer = code[3];
						if (GameState.openBank != bank || resourceId <= GameState.lastResourceId) {
							GameState.openArchive("/" + GameState.bankNames[bank]);
							GameState.openBank = bank;
						}
						GameState.loadTileSet(GameState.readResource(resourceId), layer);
						GameState.lastResourceId = resourceId;
						break;
					}

					case 6: {
						int target = code[1];
						int arg = code[2];
						if (arg != -1) {
							GameState.queueScene(target, arg);
						} else {
							GameState.setState(target);
						}
						if (target != 2) {
							GameState.openBank = -1;
							GameState.script = null;
							GameState.closeArchive();
							break;
						}
						GameState.presentBuffer(GameState.bufferGraphics, true);
						break;
					}

					case 7:
						startScene(code[1], code[2], true);
						GameState.openBank = -1;
						GameState.script = null;
						GameState.closeArchive();
						break;

					case 8:
						unloadScript(code[1]);
						break;

					case 9: {
						int bank = code[1];
						int resourceId = code[2];
						int slot = code[3];
						int palette = code[4];
						int style = code[5];
						int flags = code[6];

						// A slot with no sprite loaded yet gets no palette.
						boolean present = GameState.sprites[slot] != null;
						boolean loaded = present && GameState.hasPalette(GameState.sprites[slot], palette);
						if (!loaded && present) {
							if (GameState.openBank != bank || resourceId <= GameState.lastResourceId) {
								GameState.openArchive("/" + GameState.bankNames[bank]);
								GameState.openBank = bank;
							}
							GameState.sprites[slot].loadPalette(palette, GameState.readResource(resourceId));
						}

						if (GameState.sprites[slot] != null) {
							if (style == 2) {
								GameState.sprites[slot].createImages(style, 0, 5, -1, -1, 4);
							} else {
								GameState.sprites[slot].createImages(style, 0, 0, -1, palette, 4);
							}
							if ((flags & 1) != 0) {
								int k;
								// This scans for the slot with no bound check, so the slot must be
								// present in spriteSlots or the scan runs off the end of the
								// array.
								for (k = 0; GameState.spriteSlots[k] != slot; k++) {
								}
								releaseUnusedTiles(GameState.slotTileMaps[k], GameState.sprites[slot], style);
							}
						}
						GameState.lastResourceId = resourceId;
						break;
					}

					case 11: {
						int tileSet = code[2];
						int map = code[1];
						GameState.openArchive("/" + GameState.bankNames[17 + tileSet]);
						GameState.openBank = 17 + tileSet;
						GameState.tileMap = GameState.buildTileMap(GameState.readEntry((map << 1) + 0),
								GameState.readEntry((map << 1) + 1));
						break;
					}

					case 12: {
						int map = code[1];
						if (GameState.openBank != 23) {
							GameState.openArchive("/" + GameState.bankNames[23]);
							GameState.openBank = 23;
						}
						byte[] collisionData = GameState.readEntry((map << 1) + 1);
						GameState.collisionMap = GameState.buildCollisionMap(GameState.tileMap, collisionData);
						// The flag grid is sized from the collision map, so it has to be rebuilt
						// every time the collision map changes, or markCollision will index a grid
						// of the old size.
						GameState.tileFlags = new short[GameState.collisionMap.length][GameState.collisionMap[0].length];
						break;
					}

					case 13: {
						if (GameState.openBank != code[1]) {
							GameState.openArchive("/" + GameState.bankNames[26]);
							GameState.openBank = code[1];
						}
						byte[] levelData = GameState.readResource(code[2]);
						if (levelData != null) {
							GameState.clearWorld();
							clearSprites();
							parseLevel(levelData);
						}
						break;
					}

					case 15: {
						int bank = code[1];
						int slot = code[3];
						int resourceId = code[2];
						int palette = code[4];
						if (GameState.sprites[slot] == null) {
							loadSlotElement(bank, slot, resourceId, palette, 9, GameState.sprites);
						}
						Element element = GameState.sprites[slot];
						boolean[] used = new boolean[GameState.sprites[slot].imageCount];
						int tens = 1;
						if (resourceId >= 5) {
							tens = 2;
						}
						// The key is tens * 10 + resourceId: resource 3 gives 13 and resource 6
						// gives 26.
						int key = tens * 10 + resourceId;
						BoardScreen.markUsedImages(used, GameState.roomObjects[GameState.areaIndex][GameState.roomIndex],
								GameState.areaIndex, GameState.roomIndex, key);
						BoardScreen.markUsedImages(used, GameState.roomEnemies[GameState.areaIndex][GameState.roomIndex],
								GameState.areaIndex, GameState.roomIndex, key);
						BoardScreen.markUsedImages(used, GameState.roomDoors[GameState.areaIndex][GameState.roomIndex],
								GameState.areaIndex, GameState.roomIndex, key);
						BoardScreen.markUsedImages(used, GameState.roomTriggers[GameState.areaIndex][GameState.roomIndex],
								GameState.areaIndex, GameState.roomIndex, key);
						element.setPalette(palette);
						for (int k = 0; k < used.length; k++) {
							// Images used in this room are loaded when missing, and unused ones
							// are dropped to save memory.
							if (used[k] && (element.images == null || element.images[palette][k] == null)) {
								if (element.data == null) {
									loadSlotElement(bank, slot, resourceId, palette, 9, GameState.sprites);
								}
							} else if (!used[k] && element.images != null && element.images[palette][k] != null) {
								element.images[palette][k] = null;
							}
						}
						break;
					}

					case 17: {
						switch (code[1]) {
							case 2:
								GameState.pendingStart = true;
								break;
							case 3:
								BoardScreen.startCutscene();
								break;
							case 4:
								BoardScreen.endCutscene();
								break;
							case 5:
								GameState.reloadAssets();
								GameState.openBank = -1;
								break;
							case 6:
								// stay on this line
								BoardScreen.waitCutscene();
								// The decrement cancels the scriptPos++ at the end of the loop, so
								// this opcode runs again on the next step until the wait ends.
								GameState.scriptPos--;
								break;
							case 7:
								GameState.resetWorld();
								break;
							case 8:
								GameState.exitToGame(true);
								break;
							case 10:
								GameState.loadRoom(true, true, true, GameState.areaIndex, GameState.roomIndex);
								break;
							case 11:
								BoardScreen.resetCamera();
								break;
							case 12:
								GameState.startCountdown();
								break;
							case 13: {
								int layer = GameState.roomData[GameState.areaIndex][GameState.roomIndex][2
										+ GameState.roomVariant] & 0xff;
								releaseUnusedTiles(GameState.tileMap, GameState.sprites[5], layer);
								loadTileImages(GameState.tileMap, GameState.sprites[5], layer, 4);
								break;
							}
							case 14:
								BoardScreen.shakeScreen();
								break;
							case 15:
								GameState.cutsceneActive = false;
								GameState.cutsceneData = null;
								BoardScreen.endScript();
								break;
							case 16:
								GameState.loadRoom(true, true, true, GameState.areaIndex, GameState.roomIndex);
								GameState.cutsceneActive = false;
								GameState.cutsceneData = null;
								BoardScreen.endScript();
								break;
							default:
								break;
						}
						break;
					}

					default:
						break;
				}

				// increment script
				GameState.scriptPos++;
			}

			// Any state change made by a script line drops the open archive and resets timing.
			// openBank = -1 makes the next resource read reopen its bank.
			if (startState != GameState.state) {
				GameState.openBank = -1;
				GameState.closeArchive();
				GameState.resetTiming();
			}

			// return to the caller
			if (call) {
				// Restoring after the loop means a call line never advances through the caller's
				// own increment; callerPos + 1 skips past the call itself.
				GameState.scriptPos = callerPos + 1;
				GameState.script = callerScript;
			}
		} else {
			// Running past the last line, or having no script (count 0), reports completion and
			// releases the archive.
			complete = true;
			GameState.openBank = -1;
			GameState.closeArchive();
			GameState.resetTiming();
		}

		return complete;
	}// stepScript

	public static void unloadScript(int root) {
		int eventCount = GameState.scripts[root].length;

		// walk the function and release the objects it created
		for (int i = 0; i < eventCount; i++) {
			int[] code = GameState.scripts[root][i];

			switch (code[0]) {
				case 0:
					GameState.unloadBank(code[1]);
					break;

				case 2: {
					int targetIdx = code[3];
					if (GameState.textBlocks[targetIdx] != null) {
						GameState.textBlocks[targetIdx].release();
						GameState.textBlocks[targetIdx] = null;
					}
					break;
				}

				case 3: {
					int targetIdx = code[3];
					if (GameState.sprites[targetIdx] != null) {
						GameState.sprites[targetIdx].release();
						GameState.sprites[targetIdx] = null;
					}
					break;
				}

				case 4: {
					int targetIdx = code[1];
					if (GameState.animFrames[targetIdx] != null) {
						GameState.animFrames[targetIdx].source.release();
						GameState.animFrames[targetIdx].source = null;
						GameState.animFrames[targetIdx] = null;
					}
					break;
				}

				default:
					break;
			}
		}
	}// unloadScript

	/**
	 * Loads an element from a bank and builds its images.
	 */
	private static Element loadElement(Element e, int bank, int resourceId, int palette, int mapIndex, boolean openArchive) {
		if (e == null) {
			e = new Element();
		}

		if (e.data == null) {
			if (openArchive) {
				GameState.openArchive("/" + GameState.bankNames[bank]);
			}

			if (e.data == null) {
				e.load(GameState.readEntry(resourceId), 0);

				// With a shared palette, palette 1 replaces palette 0 when a specific palette is
				// requested.
				if (GameState.sharedPalette && palette != -1 && e.palettes[1] != null) {
					e.palettes[0] = e.palettes[1];
				}
			}

			if (openArchive) {
				GameState.closeArchive();
			}
		}

		// A palette of -1 builds images for every palette.
		if (palette == -1) {
			for (int i = 0; i < e.paletteCount; i++) {
				if (!GameState.isImageLoaded(e, i)) {
					e.createImages(i, 0, -1, -1, -1, mapIndex);
				}
			}
		} else if (!GameState.isImageLoaded(e, palette)) {
			e.createImages(palette, 0, -1, -1, -1, mapIndex);
		}

		return e;
	}

	public static void drawBackgroundText(Graphics g, int frame) {
		// This has the same range rule as drawScene: animData[17] needs at least 3 items.
		int randID = 0 + GameState.random() % (GameState.animData[17].length - 2);

		int offset = 0;
		if (GameState.sprites[8] != null) {
			int[] rect = GameState.frameBounds(GameState.sprites[8], 0);
			offset = rect[3] - rect[1];
		}

		GameState.textBlocks[0].setPalette(0);
		BoardScreen.drawTextBox(g, GameState.textBlocks, null, 17, randID, 0, 15, frame, 210,
				320 - (offset + frame), 0, 3);

		GameState.requestRepaint();
	}

	/**
	 * Loads an element into the given slot, opening its bank when needed.
	 */
	private static void loadSlotElement(int bank, int slot, int resourceId, int palette, int mapIndex,
			Element[] elements) {
		// The archive is reopened only when the slot has no loaded data yet.
		if ((GameState.openBank != bank || resourceId <= GameState.lastResourceId)
				&& (elements[slot] == null || elements[slot].data == null)) {
			GameState.openArchive("/" + GameState.bankNames[bank]);
			GameState.openBank = bank;
		}

		elements[slot] = loadElement(elements[slot], bank, resourceId, palette, mapIndex, false);

		GameState.lastResourceId = resourceId;
	}// loadSlotElement

	public static void startScene(int scene, int scriptID, boolean introScript) {
		GameState.menuId = scene;
		GameState.menuStyle = scriptID;
		GameState.menuForward = true;

		switch (GameState.menuId) {
			case 0:
				GameState.prepareMainMenu();
				break;
			case 6:
				GameState.prepareOptions();
				break;
			case 7:
				GameState.prepareDifficulty();
				// falls through
			default:
				GameState.setMenuSelection(0);
				break;
		}

		GameState.resetMenuScroll();
		GameState.setMenuMode(1);

		if (introScript) {
			GameState.queueScene(3, scene);
		}
	}// startScene

	public static int measureMenu() {
		GameState.setTextArg(0, 0);

		Element title = GameState.textBlocks[GameState.menuStyles[GameState.menuStyle][0]];
		Element body = GameState.textBlocks[GameState.menuStyles[GameState.menuStyle][2]];

		int[] p = GameState.menus[GameState.menuId];

		// use the wider of the two fonts
		int font;
		if (GameState.charWidth(title, 0) >= GameState.charWidth(body, 0)) {
			font = GameState.menuStyles[GameState.menuStyle][0];
		} else {
			font = GameState.menuStyles[GameState.menuStyle][2];
		}

		int titleHeight = GameState.fontHeight(title);
		int bodyHeight = GameState.fontHeight(body);
		int maxHeight = titleHeight >= bodyHeight ? titleHeight : bodyHeight;

		int totalHeight = 0;
		int lineStart = GameState.menuTop();
		int lineSpacing = GameState.menuStyles[GameState.menuStyle][5];

		// The line spacing of both fonts is changed temporarily for measuring and restored before
		// returning.
		int originalHeightTitle = title.lineSpacing;
		int originalHeightBody = body.lineSpacing;

		title.lineSpacing = lineSpacing;
		body.lineSpacing = lineSpacing;

		// Menu arrays are laid out as [bank, subtitle, items..., left soft key, right soft key];
		// the last two entries are not rows. A value of -1 is a blank row of line height, and -2
		// or less is a hidden row.
		for (int i = 1; i < p.length - 2; i++) {
			// skip an empty subtitle line
			if (i == 1 && p[i] == -1) {
				continue;
			}

			// make sure the entry hasn't been marked as void
			if (p[i] > -2) {
				int itemHeight;
				if (p[i] == -1) {
					itemHeight = maxHeight;
				} else {
					itemHeight = GameState.measureText(GameState.textBlocks, null, p[0], p[i], font,
							lineStart - 20, 320, 0);
				}
				totalHeight += itemHeight + lineSpacing;
			}
		}

		title.lineSpacing = originalHeightTitle;
		body.lineSpacing = originalHeightBody;

		return totalHeight;
	}

	private static void updateMenu() {
		measureMenu();

		switch (GameState.menuInputMode) {
			case 1:
				handleMenuInput();
				return;

			case 2:
				switch (GameState.menuStyles[GameState.menuStyle][6]) {
					case 0:
					case 1:
						processMenuAction(GameState.menus[GameState.menuId][GameState.menuSelection]);
						GameState.requestRepaint();
						break;

					case 2:
					case 3:
						processMenuAction(GameState.menus[GameState.menuId][GameState.menuSelection]);
						break;

					default:
						break;
				}

				if (GameState.menuId == 8 && BoardScreen.scrollText()) {
					GameState.requestRepaint();
				}
				break;

			default:
				break;
		}
	}

	private static void handleMenuInput() {
		int[] p = GameState.menus[GameState.menuId];

		if ((GameState.keysPressed & 0x404) != 0) {
			// move up, skipping disabled entries
			do {
				// Selectable rows run from index 2 to length - 3, and the selection wraps around.
				// If no row in that range is above -1, this loop never ends.
				if (--GameState.menuSelection < 2) {
					GameState.menuSelection = p.length - 3;
				}
			} while (p[GameState.menuSelection] <= -1);
			GameState.requestRepaint();
		} else if ((GameState.keysPressed & 0x900) != 0) {
			// move down, skipping disabled entries
			do {
				if (++GameState.menuSelection > p.length - 3) {
					GameState.menuSelection = 2;
				}
			} while (p[GameState.menuSelection] <= -1);
			GameState.requestRepaint();
		} else if ((GameState.keysPressed & 0x8000) != 0) {
			if (p[p.length - 2] > -1) {
				handleCommand(p[p.length - 2]);
			}
		} else if ((GameState.keysPressed & 0x10000) != 0) {
			if (p[p.length - 1] > -1) {
				handleCommand(p[p.length - 1]);
			}
		} else if ((GameState.keysPressed & 0x4020) != 0) {
			if (GameState.hasPendingDialog()) {
				GameState.closeDialog();
			} else if (GameState.hasPendingPopup()) {
				try {
					// The 400 ms sleep blocks this thread before the popup closes.
					Thread.sleep(400L);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
				GameState.closePopup();
			} else if (GameState.hasOptionsOpen()) {
				GameState.closeOptions(true);
			} else if (GameState.hasHelpOpen()) {
				GameState.closeHelp(true);
			} else {
				GameState.setMenuMode(2);
			}
		}

		if (GameState.menuId == 8 && BoardScreen.scrollText()) {
			GameState.requestRepaint();
		}

		if ((GameState.menuId == 0 || GameState.menuId == 11) && GameState.keysPressed != 0) {
			GameState.handleMenuKeys(GameState.keysPressed);
		}
	}

	private static int drawMenuRow(Graphics g, int p, int y, int lineStart, int lines, boolean scrollbars) {
		Element title = GameState.textBlocks[GameState.menuStyles[GameState.menuStyle][0]];
		Element body = GameState.textBlocks[GameState.menuStyles[GameState.menuStyle][2]];
		int[] items = GameState.menus[GameState.menuId];

		int titleLineHeight = GameState.fontHeight(title);
		int bodyLineHeight = GameState.fontHeight(body);

		int font;
		if (GameState.charWidth(title, 0) >= GameState.charWidth(body, 0)) {
			font = GameState.menuStyles[GameState.menuStyle][0];
		} else {
			font = GameState.menuStyles[GameState.menuStyle][2];
		}

		int originalHeightTitle = title.lineSpacing;
		int originalHeightBody = body.lineSpacing;

		int lineHeight = titleLineHeight >= bodyLineHeight ? titleLineHeight : bodyLineHeight;
		int lineSpacing = GameState.menuStyles[GameState.menuStyle][5];
		title.lineSpacing = lineSpacing;
		body.lineSpacing = lineSpacing;

		GameState.drawFlags &= ~0x10;

		int rowHeight = lineHeight;
		int menuHeight = lineStart;

		if (items[p] > -1) {
			menuHeight = GameState.prepareText(GameState.textBlocks, null, items[0], items[p], font, lineStart - 20,
					lines, 0);
		}

		int drawFont;
		if (scrollbars && GameState.isSelected(p)) {
			Element highlighted;
			int paletteIdx;
			if (GameState.menuForward) {
				drawFont = GameState.menuStyles[GameState.menuStyle][0];
				highlighted = title;
				paletteIdx = 1;
			} else {
				GameState.drawFlags |= 0x10;
				drawFont = GameState.menuStyles[GameState.menuStyle][2];
				highlighted = body;
				paletteIdx = 3;
			}
			highlighted.setPalette(GameState.menuStyles[GameState.menuStyle][paletteIdx]);

			GameState.fillHighlight(g, 0, y - (lineSpacing >> 1), 240, lineHeight + lineSpacing - 0);
		} else {
			drawFont = GameState.menuStyles[GameState.menuStyle][2];
			body.setPalette(GameState.menuStyles[GameState.menuStyle][3]);
		}

		if (p == 6 && GameState.menuId == 0) {
			title.setPalette(1);
			body.setPalette(1);
		}

		if (items[p] == 13) {
			GameState.setTextArg(0, GameState.optionValue + 1);
		}

		if (items[p] > -1) {
			if (GameState.menuId == 0 && p == 6) {
				// scrolling marquee line
				int xStart = 120 + (menuHeight <= 130 ? 0 : (menuHeight - 130) / 2 + 20);

				if (GameState.marqueeX == -240) {
					GameState.marqueeX = xStart;
				}

				// The clip is narrowed to the marquee window and then reset to the full 240x320
				// screen.
				g.setClip(50, y - 8, 130, 18);
				drawText(g, GameState.textBlocks, null, items[0], items[p], drawFont, GameState.marqueeX--, y, 17);
				g.setClip(0, 0, 240, 320);

				if (GameState.marqueeX < xStart - (menuHeight - 130) * 2 - 40) {
					GameState.marqueeX = xStart;
				}
			} else {
				drawText(g, GameState.textBlocks, null, items[0], items[p], drawFont, 120, y, 17);
			}
		}

		if (GameState.menuId == 0 && p == 6 && EffectsRenderer.isEnabled()) {
			EffectsRenderer.drawImage(g, GameState.sprites[22].images[0][0], 180, y, 20);
		}

		// Hidden rows (-2 or less) take up no height.
		if (items[p] > -2) {
			y += rowHeight + lineSpacing;
		}

		title.lineSpacing = originalHeightTitle;
		body.lineSpacing = originalHeightBody;

		return y;
	}

	public static void drawHud(Graphics gfx, int offset, boolean align, boolean loading) {
		Element title = GameState.textBlocks[GameState.menuStyles[GameState.menuStyle][0]];
		Element body = GameState.textBlocks[GameState.menuStyles[GameState.menuStyle][2]];
		int[] items = GameState.menus[GameState.menuId];

		int origHeightTitle = title.lineSpacing;
		int origHeightBody = body.lineSpacing;

		int lineHeight = GameState.menuStyles[GameState.menuStyle][5];
		title.lineSpacing = lineHeight;
		body.lineSpacing = lineHeight;

		int textHeight = measureMenu();
		int marginY = GameState.menuTop();

		int startY = GameState.drawMenuBackground(gfx,
				GameState.menuId == 9 ? 113
						: 160 - textHeight / 2 + (GameState.menuId != 0 && GameState.menuId != 7 ? 0 : 35),
				offset, textHeight);

		for (int i = GameState.firstMenuItem(); i < GameState.lastMenuItem(); i++) {
			startY = drawMenuRow(gfx, i, startY, marginY, textHeight, align);
		}

		body.setPalette(GameState.menuStyles[GameState.menuStyle][3]);

		if (loading) {
			// soft key labels
			if (GameState.menuInputMode != 2) {
				if (items[items.length - 1] > -1) {
					drawFrame(gfx, items[items.length - 1], 8, -1, -1);
				}
				if (items[items.length - 2] > -1) {
					drawFrame(gfx, items[items.length - 2], 4, -1, -1);
				}
			}

			GameState.setTextLayer(0);
			GameState.menuTick = 0;

			if (GameState.menuId == 8) {
				GameState.paintHelp(gfx);
			}
		}

		// restore the modified item heights
		title.lineSpacing = origHeightTitle;
		body.lineSpacing = origHeightBody;
	}// drawHud

	public static void drawFrame(Graphics g, int textId, int anchor, int x, int y) {
		GameState.drawLabel(g, textId, anchor, x, y, 255, -1, -1);
	}

	private static void processMenuAction(int selectedItem) {
		GameState.menuForward = true;
		GameState.setMenuMode(1);

		switch (GameState.menuId) {
			case 0:
			case 1:
			case 6:
			case 11: {
				int nextScene;
				switch (selectedItem) {
					case 0:
						// Item 0 calls this method again with the current selection. If that
						// selection is also 0, the recursion never ends.
						processMenuAction(GameState.menus[GameState.menuId][GameState.menuSelection]);
						return;
					case 1:
						GameState.requestRepaint();
						return;
					case 3:
						GameState.itemLevels = null;
						nextScene = 7;
						break;
					case 4:
						nextScene = 6;
						break;
					case 5:
						GameState.selectSlot(0);
						return;
					case 6:
						GameState.selectSlot(1);
						return;
					case 7:
						startScene(2, 1, true);
						GameState.requestRepaint();
						return;
					case 8:
						startScene(1, 1, true);
						GameState.setState(8);
						return;
					case 13:
						GameState.returningFromCredits = true;
						GameState.clearScreen(0);
						if (GameState.sprites[8] != null) {
							int[] rect = GameState.frameBounds(GameState.sprites[8], 0);
							int offset = 320 - (rect[3] - rect[1]);
							Element.setTarget(GameState.bufferGraphics);
							GameState.sprites[8].paint(0, 0, offset, 0);
							drawBackgroundText(GameState.bufferGraphics, 0);
							GameState.creditsReady = true;
						}
						GameState.openPanel(1);
						return;
					case 31:
						nextScene = 5;
						break;
					case 44:
					case 69:
					case 70:
						GameState.setState(19);
						GameState.saveGame();
						EffectsRenderer.showMessage("", 0);
						return;
					case 45:
						return;
					case 94:
						nextScene = 12;
						break;
					default:
						return;
				}
				startScene(nextScene, 1, true);
				return;
			}

			case 2:
				switch (selectedItem) {
					case 24:
						GameState.saveGame();
						GameState.setState(99);
						break;
					case 25:
						if (GameState.menuStyle == 2) {
							GameState.popMenu();
							startScene(9, 2, false);
							break;
						}
						GameState.exitToGame(false);
						break;
					default:
						break;
				}
				return;

			case 3:
				switch (selectedItem) {
					case 24:
						GameState.score = 0;
						GameState.resetProgress();
						Sprite.killCount = 0;
						GameState.saveData = null;
						for (int i = 0; i < GameState.progress.length; i++) {
							GameState.progress[i] = 0;
						}
						GameState.saveSettings();
						GameState.animFrames[1].setAnimation(2);
						GameState.setState(16);
						break;
					case 25:
						GameState.exitToGame(false);
						break;
					default:
						break;
				}
				return;

			case 4:
				switch (selectedItem) {
					case 24:
						GameState.soundEnabled = true;
						break;
					case 25:
						GameState.soundEnabled = false;
						break;
					default:
						break;
				}
				GameState.changeState(3, true);
				return;

			case 5:
				switch (selectedItem) {
					case 24:
						GameState.resetProgress();
						GameState.score = 0;
						GameState.saveData = null;
						GameState.resetStats();
						GameState.gameStarted = false;
						for (int i = 0; i < GameState.progress.length; i++) {
							GameState.progress[i] = 0;
						}
						GameState.saveSettings();
						break;
					default:
						break;
				}
				handleCommand(0);
				return;

			case 7: {
				// difficulty levels 47..50
				int level = 0;
				switch (selectedItem) {
					case 50:
						level++;
					case 49:
						level++;
					case 48:
						level++;
					case 47:
						GameState.difficulty = level;
						if (GameState.hasSaveGame()) {
							startScene(3, 1, true);
							GameState.requestRepaint();
							return;
						}
						GameState.resetProgress();
						for (int i = 0; i < GameState.progress.length; i++) {
							GameState.progress[i] = 0;
						}
						GameState.setState(16);
						GameState.animFrames[1].setAnimation(2);
						break;
					default:
						break;
				}
				return;
			}

			case 8:
				switch (selectedItem) {
					case 26:
						BoardScreen.showScores(GameState.score == 0, 0);
						GameState.resetScores();
						return;
					case 28:
						return;
					default:
						return;
				}

			case 9:
				switch (selectedItem) {
					case 4:
						startScene(6, 1, true);
						break;
					case 5:
						GameState.selectSlot(0);
						break;
					case 7:
						GameState.storeMenu();
						startScene(2, 2, false);
						GameState.requestRepaint();
						break;
					case 11:
						GameState.resumePlay();
						break;
					case 12:
						GameState.storeMenu();
						startScene(10, 2, false);
						GameState.requestRepaint();
						break;
					default:
						break;
				}
				return;

			case 10:
				switch (selectedItem) {
					case 24:
						GameState.clearScreen(0);
						GameState.changeState(5, true);
						GameState.tourneyActive = false;
						break;
					case 25:
						GameState.popMenu();
						startScene(9, 2, false);
						break;
					default:
						break;
				}
				return;

			case 12:
				// survival mode settings per sector
				GameState.maxEnemies = GameState.sectorSettings[selectedItem - 95][0];
				GameState.maxWaves = GameState.sectorSettings[selectedItem - 95][1];
				GameState.setState(16);
				GameState.sectorChosen = true;
				GameState.animFrames[1].setAnimation(2);
				break;

			default:
				break;
		}
	}// processMenuAction

	public static void handleCommand(int command) {
		switch (command) {
			case 0: {
				int menuCall = GameState.subState;
				GameState.popMenu();
				switch (GameState.state) {
					case 3:
						if (GameState.subState == 0) {
							GameState.exitToGame(false);
						} else {
							startScene(GameState.subState, GameState.menuStyle, false);
						}
						GameState.requestRepaint();
						return;
					case 6:
						if (menuCall == 9) {
							GameState.resumePlay();
							return;
						}
						GameState.resetScene();
						GameState.resumeGame();
						break;
					default:
						break;
				}
				return;
			}

			case 1:
				if (GameState.hasPendingDialog()) {
					GameState.closeDialog();
					return;
				}
				if (GameState.hasPendingPopup()) {
					GameState.closePopup();
					return;
				}
				if (GameState.hasOptionsOpen()) {
					GameState.closeOptions(true);
					return;
				}
				if (GameState.hasHelpOpen()) {
					GameState.closeHelp(true);
					return;
				}
				GameState.setMenuMode(2);
				break;

			default:
				break;
		}
	}

	public static void drawGradient(Graphics g, int x, int y, int width, int height, int fromColor, int toColor) {
		// Channels are kept as 8.8 fixed point so they can step by fractions per row; alpha holds
		// only the top byte, shifted down.
		int alpha = (fromColor & ~0xffffff) >>> 16;
		int red = (fromColor & 0xff0000) >> 8;
		int green = fromColor & 0xff00;
		int blue = (fromColor & 0xff) << 8;
		// Dividing by height throws if height is 0.
		int alphaStep = (((toColor & ~0xffffff) >>> 16) - alpha) / height;
		int redStep = (((toColor & 0xff0000) >> 8) - red) / height;
		int greenStep = ((toColor & 0xff00) - green) / height;
		int blueStep = (((toColor & 0xff) << 8) - blue) / height;
		int row = 0;
		int lineY = y;
		while (row < height) {
			// The first half steps toward toColor and the second half steps back.
			if (row <= height >> 1) {
				// Rows are drawn only while alpha is exactly 0 in the first half, or equal to
				// alphaStep in the second half.
				if (alpha == 0) {
					g.setColor((red & 0xff00) << 8 | green & 0xff00 | blue >> 8);
					g.drawLine(x, lineY, x + width, lineY);
				}
				alpha += alphaStep;
				red += redStep;
				green += greenStep;
				blue += blueStep;
			} else {
				if (alpha == alphaStep) {
					g.setColor((red & 0xff00) << 8 | green & 0xff00 | blue >> 8);
					g.drawLine(x, lineY, x + width, lineY);
				}
				alpha -= alphaStep;
				red -= redStep;
				green -= greenStep;
				blue -= blueStep;
			}
			row++;
			lineY++;
		}
	}

	public static int layoutText(Element[] fonts, Element icons, byte[] text, int start, int length, int maxWidth,
			int maxHeight, int maxPage) {
		int end = start + length;
		int breakPos = 0;
		int breakWidth = 0;
		byte breakFont = 0;
		byte breakArg = 0;
		byte pageFont = GameState.currentFont;
		byte pagePalette = GameState.currentPalette;
		byte pageArg = GameState.argIndex;
		boolean lineDone = false;
		boolean newPage = false;
		int lineHeight = GameState.fontHeight(fonts[GameState.currentFont]);
		if (GameState.lineIndex == 0) {
			GameState.lineWidths[0] = 0;
			GameState.pageStarts[0] = 0;
			GameState.pageLines[0] = 0;
			GameState.pageFonts[0] = pageFont;
			GameState.pageArgs[0] = 0;
			GameState.lineFonts[0] = pageFont;
			GameState.pagePalettes[0] = pagePalette;
			newPage = true;
		}
		// The loop adds the extra bytes of the current character plus one on each pass.
		for (int pos = start; pos < end; pos += GameState.charLength(text, pos), pos++) {
			int ch = GameState.readChar(text, pos);
			if (ch > 32) {
				if (ch == 37) {
					// '%' escape with optional digit count
					pos++;
					int c = text[pos] & 0xff;
					int count = -1;
					for (; c >= 48 && c <= 57; c = text[pos] & 0xff) {
						if (count < 0) {
							count = 0;
						}
						count = count * 10 + (c - 48);
						pos++;
					}
					for (int k = 0; k < count; k++) {
						int glyph = Element.charMap[48] & 0xff;
						GameState.lineWidths[GameState.lineIndex] += GameState.charWidth(fonts[GameState.currentFont], glyph)
								- fonts[GameState.currentFont].charOffsets[glyph]
								+ fonts[GameState.currentFont].charOffsets[0];
					}
					int code = text[pos] & 0xff;
					if (code == 110) {
						// number argument
						if (count == -1) {
							int digits = GameState.formatNumber(GameState.textArgs[GameState.argIndex], 10, -1);
							for (int k = 0; k < digits; k++) {
								int glyph = Element.charMap[GameState.digitBuffer[k]] & 0xff;
								GameState.lineWidths[GameState.lineIndex] += GameState.charWidth(fonts[GameState.currentFont], glyph);
							}
						}
						GameState.argIndex++;
					} else if (code == 105) {
						// inline icon
						int icon;
						// An icon number may follow inline; otherwise the next text argument
						// supplies it.
						if (pos + 1 < end && text[pos + 1] != 10 && text[pos + 1] >= 48 && text[pos + 1] <= 57) {
							pos++;
							int value = text[pos];
							while (true) {
								icon = value - 48;
								if (pos + 1 >= end || text[pos + 1] == 10 || text[pos + 1] < 48 || text[pos + 1] > 57) {
									break;
								}
								pos++;
								value = icon * 10 + text[pos];
							}
						} else {
							icon = GameState.textArgs[GameState.argIndex];
							GameState.argIndex++;
						}
						if (icons != null && icon < icons.frameSizes.length) {
							int[] rect = GameState.frameBounds(icons, icon);
							GameState.lineWidths[GameState.lineIndex] += rect[2] - rect[0]
									+ fonts[GameState.currentFont].charOffsets[0];
						}
					} else if (code == 102) {
						// font change
						pos++;
						int value = text[pos];
						int font;
						while (true) {
							font = value - 48;
							if (pos + 1 >= end || text[pos + 1] == 10 || text[pos + 1] < 48 || text[pos + 1] > 57) {
								break;
							}
							pos++;
							value = font * 10 + text[pos];
						}
						if (font < fonts.length) {
							if ((lineHeight = GameState.fontHeight(fonts[font])) > GameState
									.fontHeight(fonts[GameState.lineFonts[GameState.lineIndex]])) {
								GameState.lineFonts[GameState.lineIndex] = (byte) font;
							}
							GameState.currentFont = (byte) font;
							GameState.currentPalette = 0;
						}
					} else if (code == 112) {
						// palette change
						pos++;
						int value = text[pos];
						int palette;
						while (true) {
							palette = value - 48;
							if (pos + 1 >= end || text[pos + 1] == 10 || text[pos + 1] < 48 || text[pos + 1] > 57) {
								break;
							}
							pos++;
							value = palette * 10 + text[pos];
						}
						if (palette < fonts[GameState.currentFont].paletteCount) {
							GameState.currentPalette = (byte) palette;
						}
					} else if (code == 106) {
						// forced page break
						pos++;
						// A forced page break rolls the line back to the last space before closing
						// the page.
						GameState.lineEnds[GameState.lineIndex] = pos;
						GameState.lineWidths[GameState.lineIndex] = breakWidth;
						GameState.lineFonts[GameState.lineIndex] = breakFont;
						GameState.argIndex = breakArg;
						GameState.lineWidths[GameState.lineIndex] -= fonts[GameState.currentFont].charOffsets[0];
						if (newPage) {
							GameState.pageHeights[GameState.pageIndex] = fonts[GameState.lineFonts[GameState.lineIndex]].lineHeights[0]
									& 0xff;
						} else {
							GameState.pageHeights[GameState.pageIndex] = GameState.pageHeights[GameState.pageIndex]
									+ (GameState.lineGap
											+ (fonts[GameState.lineFonts[GameState.lineIndex]].lineHeights[0] & 0xff));
						}
						GameState.nextPage();
						GameState.pageStarts[GameState.pageIndex] = GameState.lineEnds[GameState.lineIndex] + 1;
						GameState.pageLines[GameState.pageIndex] = GameState.lineIndex + 1;
						GameState.pageArgs[GameState.pageIndex] = GameState.argIndex;
						GameState.pageFonts[GameState.pageIndex] = GameState.currentFont;
						GameState.pagePalettes[GameState.pageIndex] = GameState.currentPalette;
						newPage = true;
						if (pos < end - 1) {
							GameState.nextLine();
							GameState.lineWidths[GameState.lineIndex] = 0;
							GameState.lineFonts[GameState.lineIndex] = GameState.currentFont;
							breakPos = 0;
						}
						if (maxPage < GameState.pageIndex) {
							return pos;
						}
						pageFont = GameState.currentFont;
						pagePalette = GameState.currentPalette;
						pageArg = GameState.argIndex;
					} else if (code == 37) {
						int glyph = Element.charMap[code] & 0xff;
						GameState.lineWidths[GameState.lineIndex] += GameState.charWidth(fonts[GameState.currentFont], glyph)
								- fonts[GameState.currentFont].charOffsets[glyph]
								+ fonts[GameState.currentFont].charOffsets[0];
					}
				} else if (ch == 92 && (text[pos + 1] & 0xff) == 110) {
					// "\n" sequence
					pos++;
					GameState.lineEnds[GameState.lineIndex] = pos;
					lineDone = true;
				} else {
					int glyph = Element.charMap[ch] & 0xff;
					int image = fonts[GameState.currentFont].moduleImages[glyph] & 0xff;
					GameState.lineWidths[GameState.lineIndex] += GameState.charWidth(fonts[GameState.currentFont], image);
				}
				// wrap at the last space
				if (GameState.lineWidths[GameState.lineIndex] > maxWidth && breakPos > 0) {
					GameState.lineEnds[GameState.lineIndex] = breakPos;
					GameState.lineWidths[GameState.lineIndex] = breakWidth;
					GameState.lineFonts[GameState.lineIndex] = breakFont;
					GameState.argIndex = breakArg;
					pos = breakPos;
					lineDone = true;
				}
			} else if (ch == 32) {
				breakPos = pos;
				breakWidth = GameState.lineWidths[GameState.lineIndex];
				breakFont = GameState.lineFonts[GameState.lineIndex];
				breakArg = GameState.argIndex;
				GameState.lineWidths[GameState.lineIndex] += GameState.charWidth(fonts[GameState.currentFont], 0)
						+ fonts[GameState.currentFont].charOffsets[0];
			} else if (ch == 10) {
				GameState.lineEnds[GameState.lineIndex] = pos;
				lineDone = true;
			}
			int charLength = GameState.charLength(text, pos);
			// The final character ends the line even when no newline follows.
			if (pos + charLength == end - 1) {
				GameState.lineEnds[GameState.lineIndex] = end;
				lineDone = true;
			}
			if (lineDone) {
				GameState.lineWidths[GameState.lineIndex] -= fonts[GameState.currentFont].charOffsets[0];
				if (newPage) {
					GameState.pageHeights[GameState.pageIndex] = lineHeight;
					GameState.pageWidths[GameState.pageIndex] = GameState.lineWidths[GameState.lineIndex];
					newPage = false;
				} else {
					int added = GameState.lineGap + lineHeight;
					GameState.pageHeights[GameState.pageIndex] += added;
					// When the page gets too tall, the line moves to a new page that restores the
					// font, palette and argument state saved at the last line end.
					if (GameState.pageHeights[GameState.pageIndex] > maxHeight) {
						// line does not fit, start a new page with it
						GameState.pageHeights[GameState.pageIndex] -= added;
						GameState.nextPage();
						GameState.pageStarts[GameState.pageIndex] = GameState.lineEnds[GameState.lineIndex - 1] + 1;
						GameState.pageLines[GameState.pageIndex] = GameState.lineIndex;
						GameState.pageHeights[GameState.pageIndex] = lineHeight;
						GameState.pageWidths[GameState.pageIndex] = GameState.lineWidths[GameState.lineIndex];
						GameState.pageArgs[GameState.pageIndex] = pageArg;
						GameState.pageFonts[GameState.pageIndex] = pageFont;
						GameState.pagePalettes[GameState.pageIndex] = pagePalette;
					} else if (GameState.lineWidths[GameState.lineIndex] > GameState.pageWidths[GameState.pageIndex]) {
						GameState.pageWidths[GameState.pageIndex] = GameState.lineWidths[GameState.lineIndex];
					}
				}
				if (pos + charLength < end - 1) {
					GameState.nextLine();
					GameState.lineWidths[GameState.lineIndex] = 0;
					GameState.lineFonts[GameState.lineIndex] = GameState.currentFont;
					breakPos = 0;
				}
				// Layout stops early once it is past the requested page.
				if (maxPage < GameState.pageIndex) {
					return pos;
				}
				pageFont = GameState.currentFont;
				pagePalette = GameState.currentPalette;
				pageArg = GameState.argIndex;
				lineDone = false;
			}
		}
		// A closing page marker records the end of the text.
		GameState.nextPage();
		GameState.pageStarts[GameState.pageIndex] = end;
		GameState.pageLines[GameState.pageIndex] = GameState.lineIndex + 1;
		return start + length;
	}

	public static void drawTextRun(Element[] fonts, Element icons, byte[] text, int start, int length, int x, int y) {
		// Text whose baseline is off screen vertically is not drawn at all.
		if (y >= 0 && y <= 320) {
			int drawX = x;
			int drawY = y - fonts[GameState.currentFont].baselines[0];
			int lineHeight = GameState.fontHeight(fonts[GameState.currentFont]);
			int end = start + length;
			for (int pos = start; pos < end; pos += GameState.charLength(text, pos), pos++) {
				int ch = GameState.readChar(text, pos);
				int advance;
				if (ch > 32) {
					if (ch != 37) {
						if (ch == 92 && (text[pos + 1] & 0xff) == 110) {
							drawX = x;
							pos++;
							continue;
						}
						int glyph = Element.charMap[ch] & 0xff;
						int image = fonts[GameState.currentFont].moduleImages[glyph] & 0xff;
						fonts[GameState.currentFont].drawChar(0, glyph, drawX, drawY, 0);
						advance = GameState.charWidth(fonts[GameState.currentFont], image);
					} else {
						pos++;
						int c = text[pos] & 0xff;
						int count = -1;
						for (; c >= 48 && c <= 57; c = text[pos] & 0xff) {
							if (count < 0) {
								count = 0;
							}
							count = count * 10 + (c - 48);
							pos++;
						}
						if (c == 110) {
							// number argument, padded digits are skipped
							int digits = GameState.formatNumber(GameState.textArgs[GameState.argIndex], 10, count);
							int k = 0;
							while (k < digits) {
								// Leading zeros are skipped while the pad count is above 1; the
								// first nonzero digit turns drawing on.
								if (GameState.digitBuffer[k] != 48) {
									count = 0;
								}
								int glyph = Element.charMap[GameState.digitBuffer[k]] & 0xff;
								if (count <= 1) {
									fonts[GameState.currentFont].drawChar(0, glyph, drawX, drawY, 0);
								}
								drawX += GameState.charWidth(fonts[GameState.currentFont], glyph);
								k++;
								count--;
							}
							GameState.argIndex++;
							continue;
						}
						int width;
						if (c == 105) {
							int icon;
							if (pos + 1 < end && text[pos + 1] != 10 && text[pos + 1] >= 48 && text[pos + 1] <= 57) {
								pos++;
								int value = text[pos];
								while (true) {
									icon = value - 48;
									if (pos + 1 >= end || text[pos + 1] == 10 || text[pos + 1] < 48 || text[pos + 1] > 57) {
										break;
									}
									pos++;
									value = icon * 10 + text[pos];
								}
							} else {
								icon = GameState.textArgs[GameState.argIndex];
								GameState.argIndex++;
							}
							if (icons == null || icon >= icons.frameSizes.length) {
								continue;
							}
							icons.paint(icon, drawX, drawY, 0);
							int[] rect = GameState.frameBounds(icons, icon);
							width = rect[2] - rect[0];
						} else {
							if (c == 102) {
								pos++;
								int value = text[pos];
								int font;
								while (true) {
									font = value - 48;
									if (pos + 1 >= end || text[pos + 1] == 10 || text[pos + 1] < 48 || text[pos + 1] > 57) {
										break;
									}
									pos++;
									value = font * 10 + text[pos];
								}
								if (font < fonts.length) {
									// Switching font moves drawY so that both fonts share the same
									// line bottom.
									drawY += lineHeight - GameState.fontHeight(fonts[font]);
									GameState.currentFont = (byte) font;
									fonts[font].setPalette(0);
								}
								lineHeight = GameState.fontHeight(fonts[GameState.currentFont]);
								continue;
							}
							if (c == 112) {
								pos++;
								int value = text[pos];
								int palette;
								while (true) {
									palette = value - 48;
									if (pos + 1 >= end || text[pos + 1] == 10 || text[pos + 1] < 48 || text[pos + 1] > 57) {
										break;
									}
									pos++;
									value = palette * 10 + text[pos];
								}
								if (palette < fonts[GameState.currentFont].paletteCount) {
									fonts[GameState.currentFont].setPalette(palette);
								}
								continue;
							}
							if (c == 106) {
								pos++;
								continue;
							}
							if (c != 37) {
								continue;
							}
							int glyph = Element.charMap[c] & 0xff;
							fonts[GameState.currentFont].drawChar(0, glyph, drawX, drawY, 0);
							width = GameState.charWidth(fonts[GameState.currentFont], glyph)
									- fonts[GameState.currentFont].charOffsets[glyph];
						}
						advance = width + fonts[GameState.currentFont].charOffsets[0];
					}
				} else {
					if (ch != 32 && ch != 10) {
						continue;
					}
					advance = GameState.charWidth(fonts[GameState.currentFont], 0)
							+ fonts[GameState.currentFont].charOffsets[0];
				}
				drawX += advance;
			}
		}
	}

	public static void drawText(Graphics g, Element[] fonts, Element icons, int bank, int textId, int font, int x,
			int y, int anchor) {
		int start = GameState.textStart(bank, textId);
		int end = GameState.textEnd(bank, textId, start);
		GameState.lineIndex = 0;
		GameState.argIndex = 0;
		GameState.currentFont = (byte) font;
		GameState.pageIndex = 0;
		GameState.textBank = bank;
		GameState.currentTextId = textId;
		GameState.lineGap = fonts[font].lineSpacing;
		GameState.currentPalette = 0;
		GameState.resetLines();
		GameState.renderText(g, fonts, icons, GameState.textData[bank], start, end, x, y, anchor);
	}

	public static void drawTileMap(Graphics g, short[][] map, Element tiles, int srcX, int srcY, int dstX, int dstY,
			int width, int height, int wrapX, int wrapY) {
		// Tiles are 16 pixels square, and the map is indexed as [column][row].
		int startCol = srcX / 16;
		int startRow = srcY / 16;
		int endX = srcX + width;
		int endY = srcY + height;
		int endCol = endX / 16;
		int endRow = endY / 16;
		// On non-wrapping axes the range is clamped to the map; wrapping axes use modulo.
		if (wrapX == 0 && endCol >= map.length) {
			endCol = map.length - 1;
		}
		if (wrapY == 0 && endRow >= map[0].length) {
			endRow = map[0].length - 1;
		}
		int cols = map.length;
		int rows = map[0].length;
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		// The caller's clip is saved and restored around drawing.
		g.setClip(dstX, dstY, width, height);
		for (int col = startCol; col <= endCol; col++) {
			for (int row = startRow; row <= endRow; row++) {
				int tileX = wrapX == 1 ? col % cols : col;
				int tileY = wrapY == 1 ? row % rows : row;
				// & 0xffff reads the short tile ids as unsigned values, up to 65535.
				tiles.drawFrame(g, map[tileX][tileY] & 0xffff, -srcX + dstX + col * 16, -srcY + dstY + row * 16, 0);
			}
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	private static void releaseUnusedTiles(short[][] map, Element tiles, int palette) {
		for (int image = 0; image < tiles.imageCount; image++) {
			// Only palettes with flag bit 2 keep per-image copies that can be released.
			if ((tiles.paletteFlags[palette] & 2) != 0 && tiles.images[palette][image] != null) {
				boolean unused = true;
				for (int x = 0; x < map.length; x++) {
					for (int y = 0; y < map[0].length; y++) {
						int tile = map[x][y] & 0xffff;
						for (int k = tiles.frameStarts[tile]; k < (tiles.frameStarts[tile] & 0xffff)
								+ (tiles.frameSizes[tile] & 0xff); k++) {
							// The upper flag bits 0xc0 widen the module image index to 10 bits;
							// for example, flag 0x40 with byte 5 gives 261.
							if ((tiles.moduleImages[k] & 0xff | (tiles.moduleFlags[k] & 0xff & 0xc0) << 2) == image) {
								unused = false;
								break;
							}
						}
						if (!unused) {
							break;
						}
					}
					if (!unused) {
						break;
					}
				}
				if (unused && (tiles.paletteFlags[palette] & 2) != 0) {
					tiles.images[palette][image] = null;
				}
			}
		}
	}

	private static void loadTileImages(short[][] map, Element tiles, int palette, int flags) {
		boolean[] seen = new boolean[tiles.frameStarts.length];
		for (int i = 0; i < seen.length; i++) {
			seen[i] = false;
		}
		if ((flags & 2) != 0) {
			if (tiles.images == null) {
				tiles.images = new Image[tiles.paletteCount][];
				tiles.paletteFlags[palette] = flags;
			}
			if (tiles.images[palette] == null) {
				tiles.images[palette] = new Image[tiles.imageCount];
			}
		}
		for (int x = 0; x < map.length; x++) {
			for (int y = 0; y < map[0].length; y++) {
				int tile = map[x][y] & 0xffff;
				if (!seen[tile]) {
					for (int k = tiles.frameStarts[tile]; k < (tiles.frameStarts[tile] & 0xffff)
							+ (tiles.frameSizes[tile] & 0xff); k++) {
						int image = tiles.moduleImages[k] & 0xff | (tiles.moduleFlags[k] & 0xff & 0xc0) << 2;
						if ((flags & 2) != 0 && tiles.images[palette][image] == null) {
							tiles.createImage(image, palette, flags);
						}
					}
					seen[tile] = true;
				}
			}
		}
	}

	public static void renderTilesToBuffer(short[][] map, Element tiles, int x0, int y0, int x1, int y1, int wrapX,
			int wrapY) {
		if (x0 != x1 && y0 != y1) {
			int startCol = x0 / 16;
			int startRow = y0 / 16;
			// The end is exclusive: x1 = 32 covers columns 0 and 1.
			int endCol = x1 % 16 == 0 ? x1 / 16 - 1 : x1 / 16;
			int endRow = y1 % 16 == 0 ? y1 / 16 - 1 : y1 / 16;
			if (wrapX == 0 && endCol >= map.length) {
				endCol = map.length - 1;
			}
			if (wrapY == 0 && endRow >= map[0].length) {
				endRow = map[0].length - 1;
			}
			int width = GameState.tileBuffer.getWidth();
			int height = GameState.tileBuffer.getHeight();
			int cols = map.length;
			int rows = map[0].length;
			for (int row = startRow; row <= endRow; row++) {
				for (int col = startCol; col <= endCol; col++) {
					int pixelY = row * 16;
					int pixelX = col * 16;
					int dx;
					if (pixelX > GameState.bufferOriginX) {
						dx = pixelX - GameState.bufferOriginX;
					} else {
						dx = GameState.bufferOriginX + GameState.bufferWidth - pixelX - 16;
					}
					int dy;
					if (pixelY > GameState.bufferOriginY) {
						dy = pixelY - GameState.bufferOriginY;
					} else {
						dy = GameState.bufferOriginY + GameState.bufferHeight - pixelY - 16;
					}
					if ((GameState.bufferOriginX < 0 || dy >= GameState.bufferHeight || dx >= GameState.bufferWidth)
							&& col >= 0 && row >= 0) {
						int tileX = wrapX == 1 ? col % cols : col;
						int tileY = wrapY == 1 ? row % rows : row;
						// The buffer wraps, so positions are taken modulo its size.
						tiles.drawFrame(GameState.bufferGraphics, map[tileX][tileY] & 0xffff, pixelX % width,
								pixelY % height, 0);
					}
				}
			}
		}
	}

	public static void drawWrappedBuffer(Graphics g, int scrollX, int scrollY, int x, int y) {
		int width = GameState.tileBuffer.getWidth();
		int height = GameState.tileBuffer.getHeight();
		int srcX = scrollX % width;
		int srcY = scrollY % height;
		// The source may wrap at the buffer edge, so up to four drawImage calls cover the view.
		// For example, a 256-wide buffer scrolled to 200 takes the first 56 columns from the right
		// side and the rest from the left.
		int firstWidth = width - srcX > GameState.bufferWidth ? GameState.bufferWidth : width - srcX;
		int restWidth = GameState.bufferWidth - firstWidth;
		int firstHeight = height - srcY > GameState.bufferHeight ? GameState.bufferHeight : height - srcY;
		int restHeight = GameState.bufferHeight - firstHeight;
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.setClip(x, y, firstWidth, firstHeight);
		g.clipRect(clipX, clipY, clipWidth, clipHeight);
		// Anchor 20 is TOP | LEFT.
		g.drawImage(GameState.tileBuffer, x - srcX, y - srcY, 20);
		if (restWidth > 0) {
			g.setClip(clipX, clipY, clipWidth, clipHeight);
			g.clipRect(x + firstWidth, y, restWidth, firstHeight);
			g.drawImage(GameState.tileBuffer, x + firstWidth, y - srcY, 20);
		}
		if (restHeight > 0) {
			g.setClip(clipX, clipY, clipWidth, clipHeight);
			g.clipRect(x, y + firstHeight, firstWidth, restHeight);
			g.drawImage(GameState.tileBuffer, x - srcX, y + firstHeight, 20);
			if (restWidth > 0) {
				g.setClip(clipX, clipY, clipWidth, clipHeight);
				g.clipRect(x + firstWidth, y + firstHeight, restWidth, restHeight);
				g.drawImage(GameState.tileBuffer, x + firstWidth, y + firstHeight, 20);
			}
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public static int[] normalizeVector(int x0, int y0, int x1, int y1, boolean pixels) {
		GameState.vectorBuffer[0] = 0;
		GameState.vectorBuffer[1] = 0;
		if (pixels) {
			x0 <<= 14;
			y0 <<= 14;
			x1 <<= 14;
			y1 <<= 14;
		}
		int dx = x1 - x0 >> 14;
		int dy = y1 - y0 >> 14;
		int lengthSquared = dx * dx + dy * dy;
		int shift = 0;
		// scale down large distances to keep the square root in range
		if (lengthSquared > 32000) {
			if (lengthSquared < 32768000) {
				lengthSquared >>= 10;
				shift = 5;
			} else {
				dx = 0;
				dy = 0;
				lengthSquared = 1;
			}
		}
		int length = GameState.sqrt(lengthSquared, true) << shift;
		// The result is a unit vector with 14 fractional bits, built from pixel deltas shifted by
		// 28 over the pixel length.
		GameState.vectorBuffer[0] = (int) (((long) dx << 28) / length);
		GameState.vectorBuffer[1] = (int) (((long) dy << 28) / length);
		return GameState.vectorBuffer;
	}

	public static void updateCamera() {
		if (GameState.cameraTarget == null) {
			GameState.cameraTarget = GameState.playerIndex;
		}
		if (GameState.cameraTarget != null) {
			GameState.prepareCamera();
			// The maximum look-ahead is 36 px horizontally and 48 px vertically.
			int maxDriftX = 589824;
			int maxDriftY = 786432;
			int stepX = 0;
			int stepY = 0;
			int prevX = GameState.cameraX + (GameState.cameraDriftX + GameState.cameraOffsetX);
			int prevY = GameState.cameraY + (GameState.cameraDriftY + GameState.cameraOffsetY);
			// These center the view: 1966080 is 120 px and 2621440 is 160 px in 14-bit fixed
			// point, half of 240x320.
			GameState.cameraX = GameState.cameraTarget.anim.x - 1966080;
			GameState.cameraY = GameState.cameraTarget.anim.y - 2621440;
			int elapsed = (int) GameState.frameTime;
			// Drift speeds are per 70 time units: 19660 is about 1.2 px and 26214 is 1.6 px.
			int speedX = 19660;
			int speedY = 26214;
			cameraSwitch: switch (GameState.cameraMode) {
				case 0: {
					// pan towards the target
					GameState.cameraX -= GameState.cameraOffsetX;
					GameState.cameraY -= GameState.cameraOffsetY;
					clampCameraToRoom();
					GameState.cameraX += GameState.cameraOffsetX;
					GameState.cameraY += GameState.cameraOffsetY;
					GameState.cameraDriftX += GameState.cameraX - prevX;
					GameState.cameraDriftY += GameState.cameraY - prevY;
					if (GameState.cameraPanTime >= 0 && GameState.cameraPanTime < GameState.cameraPanDuration) {
						int remaining = GameState.cameraPanDuration - GameState.cameraPanTime > 0
								? GameState.cameraPanDuration - GameState.cameraPanTime
								: 1;
						int distX = (GameState.abs(GameState.cameraTargetX - GameState.cameraX + GameState.cameraOffsetX) >> 14)
								* elapsed;
						// Large distances are divided before shifting, so the << 14 does not
						// overflow int.
						stepX = distX > 131071 ? distX / remaining << 14 : (distX << 14) / remaining;
						int distY = (GameState.abs(GameState.cameraTargetY - GameState.cameraY + GameState.cameraOffsetY) >> 14)
								* elapsed;
						stepY = distY > 131071 ? distY / remaining << 14 : (distY << 14) / remaining;
					} else {
						stepX = GameState.abs(GameState.cameraDriftX);
						stepY = GameState.abs(GameState.cameraDriftY);
					}
					GameState.cameraPanTime += elapsed;
					if (GameState.cameraDriftX == 0 && GameState.cameraDriftY == 0
							|| GameState.cameraPanTime >= GameState.cameraPanDuration) {
						GameState.setCameraMode(1);
					}
					break;
				}
				case 1:
					if (GameState.cameraTarget == GameState.playerIndex) {
						switch (Sprite.gameMode) {
							case 3:
								// look ahead in the direction of the keys
								if ((Sprite.keys & 0x404) != 0) {
									GameState.cameraDriftY += 26214 * elapsed / 70;
									if (GameState.abs(GameState.cameraDriftY) > maxDriftY) {
										GameState.cameraDriftY = maxDriftY;
									}
								} else if ((Sprite.keys & 0x900) != 0) {
									GameState.cameraDriftY -= 26214 * elapsed / 70;
									if (GameState.abs(GameState.cameraDriftY) > maxDriftY) {
										GameState.cameraDriftY = -maxDriftY;
									}
								} else {
									stepY = 26214 * elapsed / 70;
								}
								if ((Sprite.keys & 0x2040) != 0) {
									GameState.cameraDriftX -= 19660 * elapsed / 70;
									if (GameState.abs(GameState.cameraDriftX) > maxDriftX) {
										GameState.cameraDriftX = -maxDriftX;
									}
									break cameraSwitch;
								}
								if ((Sprite.keys & 0x1010) != 0) {
									GameState.cameraDriftX += 19660 * elapsed / 70;
									if (GameState.abs(GameState.cameraDriftX) > maxDriftX) {
										GameState.cameraDriftX = maxDriftX;
									}
									break cameraSwitch;
								}
								stepX = 19660 * elapsed / 70;
								break cameraSwitch;
							case 6:
							case 7:
								speedX = 58982;
								speedY = 58982;
								break;
							default:
								break;
						}
						stepY = speedY * elapsed / 70;
						stepX = speedX * elapsed / 70;
						break;
					}
					GameState.cameraDriftX = 0;
					GameState.cameraDriftY = 0;
					break;
				default:
					break;
			}

			int goalY = 0;
			if (GameState.cameraTarget == GameState.playerIndex) {
				if ((Sprite.keys & 0x900) != 0) {
					// The goals are about ±16 px vertically and ±12 px horizontally. The negative
					// values are slightly smaller in size than the positive ones.
					goalY = -261824;
				} else if ((Sprite.keys & 0x404) != 0) {
					goalY = 262144;
				}
			}
			int goalX = 0;
			if (GameState.cameraTarget == GameState.playerIndex) {
				if ((Sprite.keys & 0x2040) != 0) {
					goalX = -196368;
				} else if ((Sprite.keys & 0x1010) != 0) {
					goalX = 196608;
				}
			}

			// ease the drift towards its goal
			if (GameState.cameraDriftY > goalY) {
				GameState.cameraDriftY = GameState.cameraDriftY - stepY > goalY ? GameState.cameraDriftY - stepY : goalY;
			}
			if (GameState.cameraDriftY < goalY) {
				GameState.cameraDriftY = GameState.cameraDriftY + stepY < goalY ? GameState.cameraDriftY + stepY : goalY;
			}
			if (GameState.cameraDriftX > goalX) {
				GameState.cameraDriftX = GameState.cameraDriftX - stepX > goalX ? GameState.cameraDriftX - stepX : goalX;
			}
			if (GameState.cameraDriftX < goalX) {
				GameState.cameraDriftX = GameState.cameraDriftX + stepX < goalX ? GameState.cameraDriftX + stepX : goalX;
			}
			GameState.cameraX -= GameState.cameraDriftX + GameState.cameraOffsetX;
			GameState.cameraY -= GameState.cameraDriftY + GameState.cameraOffsetY;
			if (GameState.cameraMode == 1) {
				clampCameraToRoom();
			}

			// keep the camera inside non-wrapping maps
			if (GameState.wrapX() == 0) {
				if (GameState.cameraX < 0) {
					GameState.cameraX = 0;
				}
				// 3932160 and 5242880 are 240 and 320 px. A map narrower than the screen ends with
				// a negative camera position here.
				if (GameState.cameraX + 3932160 > GameState.mapWidth() << 14) {
					GameState.cameraX = GameState.mapWidth() - 240 << 14;
				}
			}
			if (GameState.wrapY() == 0) {
				if (GameState.cameraY < 0) {
					GameState.cameraY = 0;
				}
				if (GameState.cameraY + 5242880 > GameState.mapHeight() << 14) {
					GameState.cameraY = GameState.mapHeight() - 320 << 14;
				}
			}
			updateShake();
		}
	}

	private static void updateShake() {
		if (GameState.shakeState[6] > 0) {
			int elapsed = (int) GameState.frameTime;
			GameState.shakeState[6] -= elapsed;
			if (GameState.shakeState[6] <= 0) {
				GameState.shakeState[6] = 0;
			}
			GameState.shakeState[0] += GameState.shakeState[2] * elapsed;
			// Each axis bounces between ±shakeState[4] or [5], and its velocity flips at the
			// limits; index 6 is the remaining time.
			if (GameState.abs(GameState.shakeState[0]) > GameState.abs(GameState.shakeState[4])) {
				if (GameState.shakeState[2] > 0) {
					GameState.shakeState[0] = GameState.shakeState[4];
				} else {
					GameState.shakeState[0] = -GameState.shakeState[4];
				}
				GameState.shakeState[2] *= -1;
			}
			GameState.shakeState[1] += GameState.shakeState[3] * elapsed;
			if (GameState.abs(GameState.shakeState[1]) > GameState.abs(GameState.shakeState[5])) {
				if (GameState.shakeState[3] > 0) {
					GameState.shakeState[1] = GameState.shakeState[5];
				} else {
					GameState.shakeState[1] = -GameState.shakeState[5];
				}
				GameState.shakeState[3] *= -1;
			}
			GameState.cameraX += GameState.shakeState[0];
			GameState.cameraY += GameState.shakeState[1];
			// The shake is clamped to the tile map at 16 px per tile.
			GameState.cameraX = Math.max(0, Math.min(GameState.cameraX, GameState.tileMap.length * 16 - 240 << 14));
			GameState.cameraY = Math.max(0, Math.min(GameState.cameraY, GameState.tileMap[0].length * 16 - 320 << 14));
		}
	}

	private static void clampCameraToRoom() {
		if (GameState.cameraLocked && GameState.lockZone != -1 && GameState.state != 2) {
			int left = GameState.roomZones[GameState.areaIndex][GameState.roomIndex][GameState.lockZone].anim.x
					+ (GameState.roomZones[GameState.areaIndex][GameState.roomIndex][GameState.lockZone].props[2] << 14);
			int top = GameState.roomZones[GameState.areaIndex][GameState.roomIndex][GameState.lockZone].anim.y
					+ (GameState.roomZones[GameState.areaIndex][GameState.roomIndex][GameState.lockZone].props[3] << 14)
					- (GameState.hudMargins[1] << 14);
			int width = GameState.roomZones[GameState.areaIndex][GameState.roomIndex][GameState.lockZone].props[4] << 14;
			int height = (GameState.roomZones[GameState.areaIndex][GameState.roomIndex][GameState.lockZone].props[5] << 14)
					+ (GameState.hudMargins[1] << 14);
			int viewWidth = 240 - GameState.hudMargins[2] << 14;
			int viewHeight = 320 - GameState.hudMargins[3] << 14;
			// A zone smaller than the view is centered; otherwise the camera is kept inside the
			// zone. The HUD margins shrink the view.
			if (viewHeight >= height) {
				GameState.cameraY = top + (height - viewHeight >> 1);
			} else if (GameState.cameraY < top) {
				GameState.cameraY = top;
			} else if (GameState.cameraY + viewHeight > top + height) {
				GameState.cameraY = top + height - viewHeight;
			}
			if (viewWidth >= width) {
				GameState.cameraX = left + (width - viewWidth >> 1);
			} else if (GameState.cameraX < left) {
				GameState.cameraX = left;
			} else {
				if (GameState.cameraX + viewWidth <= left + width) {
					return;
				}
				GameState.cameraX = left + width - viewWidth;
			}
		}
	}

	public static void loadItemTable(byte[] data) {
		int fieldCount = 0;
		int count = 0;

		// count the records
		int pos = 0;
		// Records begin with tag byte 14 and end at the first byte that is not 14. The last
		// record's field count decides the table width.
		while (pos < data.length) {
			if ((data[pos] & 0xff) != 14) {
				break;
			}
			pos++;
			pos += 2;
			fieldCount = data[pos++] & 0xff;
			pos += fieldCount << 1;
			count++;
		}

		GameState.itemTable = new short[count][fieldCount + 2];
		GameState.itemIdMap = new int[count][2];

		int index = 0;
		pos = 0;
		while (pos < data.length) {
			if ((data[pos] & 0xff) != 14) {
				break;
			}
			pos++;
			short id = GameState.readShort(data, pos);
			pos += 2;
			GameState.itemIdMap[index][0] = id;
			GameState.itemIdMap[index][1] = index;
			int fields = data[pos++] & 0xff;
			for (int k = 0; k < fields; k++) {
				GameState.itemTable[index][k] = GameState.readShort(data, pos);
				pos += 2;
			}
			// Index 16 is written directly, so every record needs at least 15 fields to give the
			// table 17 or more columns. Index 17 is filled later by buildStackSizes.
			GameState.itemTable[index][16] = 0;
			index++;
		}

		GameState.itemAnimation = new AnimationFrame(GameState.sprites[9], 0, 0, null);
		buildStackSizes();
	}

	public static void remapItemIds() {
		int slotCount = GameState.itemSlotCount();
		for (int i = 0; i < slotCount; i++) {
			int id = GameState.getItemField(i, 12);
			GameState.setItemField(i, 12, GameState.remapId(GameState.itemIdMap, id));
			int subId = GameState.getItemField(i, 18);
			GameState.setItemField(i, 18, GameState.remapId(GameState.itemIdMap, subId));
			int value = GameState.getItemField(i, 11);
			// Field 11 is squared on every call, so it must run only once per load.
			GameState.setItemField(i, 11, value * value);
		}

		int roomType = GameState.roomType(GameState.areaIndex, GameState.roomIndex);
		boolean restore = (roomType != 0 && roomType != 2 && roomType != 4) || GameState.returningFromCredits
				|| GameState.returningFromMenu || GameState.sectorChosen ? false : true;
		if (GameState.forceRestore) {
			restore = true;
		}
		GameState.returningFromCredits = false;
		GameState.returningFromMenu = false;
		GameState.sectorChosen = false;

		for (int i = 0; i < GameState.partyMembers.length; i++) {
			for (int slot = 0; slot <= 3; slot++) {
				GameState.partyMembers[i].props[12 + slot] = GameState.remapId(GameState.itemIdMap,
						GameState.partyMembers[i].props[12 + slot]);
				if (restore && GameState.partyMembers[i].props[12 + slot] >= 0) {
					// equip as this party member
					Sprite savedPlayer = GameState.playerIndex;
					int savedSlot = GameState.playerSlot;
					GameState.playerIndex = GameState.partyMembers[i];
					GameState.playerSlot = i;
					GameState.activeWeapon[1] = -1;
					BoardScreen.equipItem(GameState.partyMembers[i].props[12 + slot], true, true);
					GameState.playerIndex = savedPlayer;
					GameState.playerSlot = savedSlot;
				}
			}
		}
	}

	public static void openMenu(int font, int bank, int textId, boolean slideRight, boolean fadeIn) {
		// measure the pages of the menu text
		int pageCount = GameState.countTextPages(GameState.textBlocks, GameState.sprites[3], bank, textId, font,
				172, 160);

		GameState.menuHeight = 0;
		for (int i = 0; i < pageCount; i++) {
			int pageHeight = GameState.measureText(GameState.textBlocks, GameState.sprites[3], bank, textId, font, 172,
					160, i);
			if (pageHeight > GameState.menuHeight) {
				// Height gets a 20 px margin and is capped at 160 below.
				GameState.menuHeight = pageHeight + 20;
			}
		}
		GameState.menuOffset = -20;

		if (GameState.menuHeight > 160) {
			GameState.menuHeight = 160;
		}

		GameState.menuBank = bank;
		GameState.menuText = textId;
		GameState.menuFont = font;
		GameState.menuScroll = 0;

		GameState.menuClosing = false;
		// This subtraction is overwritten a few lines below and has no effect.
		GameState.menuOffset -= GameState.menuStep;

		GameState.menuStep = 2;
		GameState.menuSlideLeft = false;
		GameState.menuActive = 1;
		GameState.menuOffset = GameState.menuHeight + 8;

		Sprite.filterEnabled = false;

		GameState.menuFlags = 0;

		if (slideRight) {
			GameState.menuFlags |= 2;
			GameState.menuFlags |= 8;
		} else {
			GameState.menuSlideLeft = true;
		}

		if (fadeIn) {
			GameState.menuFlags |= 4;
		}

		GameState.animFrames[1].setAnimation(2);
	}

	public static int[] computeScrollBar(int total, int visible, int x, int y, int width, int height, int padX,
			int padY, int flags) {
		// show the marker for the current range
		boolean showMarker = false;
		if ((flags & 8) != 0 && GameState.scrollEnd != GameState.scrollStart) {
			showMarker = true;
		}
		// Zero total is treated as 1 of 1 to avoid division by zero.
		if (total == 0) {
			total = 1;
			visible = 1;
		}
		if (visible > total) {
			visible = total;
		}
		int barHeight = height - (padY << 1);
		int barWidth;
		// A nonempty bar is at least 1 pixel wide.
		if ((barWidth = (width - (padX << 1)) * visible / total) == 0 && visible > 0) {
			barWidth = 1;
		}
		int barX = x + padX;
		int barY = y + padY;
		int markerX = 0;
		int markerWidth = 0;
		int markerY = 0;
		int markerHeight = 0;
		if (showMarker) {
			markerX = barX + (width - (padX << 1)) * GameState.scrollStart / total;
			markerWidth = (width - (padX << 1)) * (GameState.scrollEnd - GameState.scrollStart) / total;
			markerY = barY;
			markerHeight = barHeight;
		}
		// Flag 1 mirrors the horizontal bar to the right; flags 2 and 4 make it vertical, and 4
		// anchors it at the bottom.
		if ((flags & 1) != 0) {
			if (showMarker) {
				markerX = width - (padX << 1) - (width - (padX << 1)) * GameState.scrollStart / total + barX
						- markerWidth;
			}
			barX += width - (padX << 1) - barWidth;
		} else if ((flags & 6) != 0) {
			// vertical bar
			barWidth = width - (padX << 1);
			barHeight = (height - (padY << 1)) * visible / total;
			if (showMarker) {
				markerY = barY + (height - (padY << 1)) * GameState.scrollStart / total;
				markerHeight = (height - (padY << 1)) * (GameState.scrollEnd - GameState.scrollStart) / total;
				markerX = barX;
				markerWidth = barWidth;
			}
			if ((flags & 4) != 0) {
				if (showMarker) {
					markerY = height - (padY << 1) - (height - (padY << 1)) * GameState.scrollStart / total + barY
							- markerHeight;
				}
				barY += height - (padY << 1) - barHeight;
			}
		}

		GameState.scrollBarRect[0] = barX;
		GameState.scrollBarRect[1] = barY;
		GameState.scrollBarRect[2] = barWidth;
		GameState.scrollBarRect[3] = barHeight;
		GameState.scrollBarRect[4] = markerX;
		GameState.scrollBarRect[5] = markerY;
		GameState.scrollBarRect[6] = markerWidth;
		GameState.scrollBarRect[7] = markerHeight;

		return GameState.scrollBarRect;
	}

	public static void drawMenuPanel(Graphics g, boolean showButtons) {
		if (GameState.lastCharge != GameState.activeWeapon[2]
				&& GameState.getItemField(GameState.activeWeapon[1], 21) == 4) {
			GameState.lastCharge = GameState.activeWeapon[2];
		}

		if (GameState.activeWeapon[1] != -1
				&& GameState.lastWeaponType != GameState.getItemField(GameState.activeWeapon[1], 21)) {
			GameState.lastWeaponType = GameState.getItemField(GameState.activeWeapon[1], 21);
		}

		if (GameState.lastHealth != GameState.playerIndex.props[7]) {
			GameState.lastHealth = GameState.playerIndex.props[7];
		}

		if (Sprite.boss != null && Sprite.boss.props[12] < 101 && GameState.state == 6 && GameState.subState == 0
				&& Sprite.boss.health > 0) {
			Sprite.drawHealthBar(g, Sprite.boss);
		}

		boolean cacheDraw = GameState.overlayMode;
		GameState.overlayMode = true;

		GameState.setTextLayer(8);
		GameState.textBlocks[0].setPalette(0);

		GameState.setTextLayer(8);
		GameState.textBlocks[0].setPalette(0);
		g.setColor(0);
		g.fillRect(0, 280, 240, 40);
		GameState.sprites[19].drawFrame(g, 0, 0, 320, 0);

		if (GameState.activeWeapon[1] != -1) {
			int weaponType = GameState.getItemField(GameState.activeWeapon[1], 21);
			int level = GameState.getItemField(GameState.activeWeapon[1], 19);
			int emptyFrame = 2 + level;
			int fullFrame = 7 + level;
			// Owned levels are indexed by party slot and then by item.
			byte owned = GameState.itemLevels[GameState.playerSlot][GameState.activeWeapon[1]];
			int pips = GameState.getItemField(GameState.activeWeapon[1], 13);
			int icon = GameState.getItemField(GameState.activeWeapon[1], 12);
			byte[] rect = GameState.sprites[19].getRect(0, 1);
			int rectX = rect[0] & 0xff;
			int rectY = 320 + rect[1];
			int rectW = rect[2] & 0xff;
			int rectH = rect[3] & 0xff;
			switch (weaponType) {
				case 4: {
					// charge bar
					if (!GameState.chargeVisible && showButtons) {
						break;
					}
					byte[] barRect = GameState.sprites[19].getRect(0, 0);
					int maxValue = 0;
					int value = 0;
					if (weaponType == 4) {
						maxValue = 2800;
						value = 2800 - GameState.activeWeapon[2];
					}
					GameState.drawBar(g, GameState.sprites[19], 17, 0, 16, 0, maxValue, value, barRect[0] & 0xff,
							320 + barRect[1], barRect[2] & 0xff, barRect[3] & 0xff, 0, 0, 0);
					break;
				}
				default:
					if (icon != -1) {
						BoardScreen.drawItemIcon(g, icon, rectX - 0, rectY, rectW, rectH, false, false, true, true);
						GameState.setTextArg(0, BoardScreen.itemCount(icon, GameState.playerSlot));
						BoardScreen.drawTextBox(g, GameState.textBlocks, null, 0, 9, 0, rectX + 0, rectY + 0, rectW,
								rectH, 0, 40);
						if (GameState.itemLevels[GameState.playerSlot][GameState.activeWeapon[1]] == 0
								&& GameState.levelUpTime == -1) {
							GameState.levelUpTime = GameState.timestamp();
						}
						// level pips
						byte[] barRect = GameState.sprites[19].getRect(0, 0);
						int[] bounds = GameState.frameBounds(GameState.sprites[19], emptyFrame);
						int pipWidth = bounds[2] - bounds[0];
						// The pips are centered in the bar rectangle.
						int margin = (barRect[2] - pipWidth * pips) / 2;
						for (int i = 0; i < pips; i++) {
							int pipX = barRect[0] + pipWidth * i + margin + 0;
							GameState.sprites[19].drawFrame(g, emptyFrame, pipX, 320 + barRect[1], 0);
							if (i < owned) {
								GameState.sprites[19].drawFrame(g, fullFrame, pipX, 320 + barRect[1], 0);
							}
						}
					}
					break;
			}

			int subIcon = GameState.getItemField(GameState.activeWeapon[1], 18);
			byte[] subRect = GameState.sprites[19].getRect(0, 2);
			BoardScreen.drawItemIcon(g, subIcon, subRect[0] & 0xff, 320 + subRect[1], subRect[2] & 0xff,
					subRect[3] & 0xff, false, false, true, true);
		}

		GameState.sprites[19].drawFrame(g, 1, 0, 0, 0);

		int equipped = GameState.findEquipped(GameState.playerSlot, 7);
		byte[] slotRect = GameState.sprites[19].getRect(1, 0);
		int slotX = slotRect[0] & 0xff;
		int slotY = slotRect[1] & 0xff;
		int slotW = slotRect[2] & 0xff;
		int slotH = slotRect[3] & 0xff;

		if (equipped != -1) {
			BoardScreen.drawItemIcon(g, GameState.inventory[GameState.playerSlot][equipped], slotX - 3, slotY, slotW,
					slotH, false, false, true, true);
			// show the stack count
			if (GameState.stackLimits[GameState.itemTable[GameState.inventory[GameState.playerSlot][equipped]][17]] > 1) {
				GameState.setTextArg(0,
						BoardScreen.itemCount(GameState.inventory[GameState.playerSlot][equipped], GameState.playerSlot));
				BoardScreen.drawTextBox(g, GameState.textBlocks, null, 0, 9, 0, slotX, slotY, slotW, slotH, 0, 40);
			}
			if (showButtons) {
				byte[] keyRect = GameState.sprites[19].getRect(1, 2);
				int keyX = (keyRect[0] & 0xff) - 15;
				int keyY = (keyRect[1] & 0xff) + 0;
				int keyW = keyRect[2] & 0xff;
				int keyH = keyRect[3] & 0xff;
				BoardScreen.drawTextBox(g, GameState.textBlocks, null, 0, 37, 0, keyX, keyY, keyW, keyH, 0, 20);
			}
		}

		byte[] portraitRect = GameState.sprites[19].getRect(1, 1);
		int portraitX = portraitRect[0] & 0xff;
		int portraitY = portraitRect[1] & 0xff;
		int portrait = GameState.healthIcons[GameState.playerIndex.props[4]][0];
		GameState.sprites[6].drawFrame(g, portrait, portraitX, portraitY, 0);

		byte[] hpRect = GameState.sprites[19].getRect(1, 3);
		int hpX = hpRect[0] & 0xff;
		int hpY = (hpRect[1] & 0xff) + 0;
		int hpW = hpRect[2] & 0xff;
		int hpH = hpRect[3] & 0xff;
		int currHp = GameState.playerIndex.props[4];
		int hpText = GameState.healthIcons[currHp][1];
		BoardScreen.drawTextBox(g, GameState.textBlocks, null, 9, hpText, 0, hpX, hpY, hpW, hpH, 0, 24);

		byte[] barRect = GameState.sprites[19].getRect(1, 4);
		int barX = (barRect[0] & 0xff) + 0;
		int barY = (barRect[1] & 0xff) + 0;
		int barW = (barRect[2] & 0xff) + 0;
		int barH = barRect[3] & 0xff;

		// bar color by health level
		int barFrame = 12;
		// Health bar thresholds on a 0 to 200 scale: below 66 is low, below 134 is mid, otherwise
		// full.
		if (GameState.playerIndex.props[7] < 66) {
			GameState.lowHealth = true;
			barFrame = 14;
		} else if (GameState.playerIndex.props[7] < 134) {
			barFrame = 13;
		}

		GameState.sprites[19].drawFrame(g, 15, barX, barY, 0);
		GameState.drawBar(g, GameState.sprites[19], barFrame, 0, 0, 0, 200, GameState.playerIndex.props[7], barX, barY,
				barW, barH, 0, 0, 16);

		GameState.setTextLayer(0);
		GameState.overlayMode = cacheDraw;
	}

	public static void startSlide(int mode) {
		GameState.slideState[0] = mode;

		if (GameState.slideState[0] != -1) {
			Element img = GameState.sprites[7];
			AnimationFrame animations = GameState.animFrames[4 + GameState.dialogStyle];

			byte[] rect = img.getRect(GameState.slideState[2], GameState.drawMode(0));
			int rectX = rect[0] & 0xff;
			int rectY = rect[1] & 0xff;
			int rectH = rect[3] & 0xff;
			// 5242880 is 320 px, the screen bottom, in 14-bit fixed point.
			int bottom = 5242880;

			// current frame offset
			int frame = img.animStarts[animations.animation] + animations.frame;
			short offsetX = img.frameOffsetX[frame];
			short offsetY = img.frameOffsetY[frame];

			// The frame offset is read before resetting the animation, so the slide starts where
			// the frame is drawn now.
			animations.setFrame(0, 0);

			switch (GameState.slideState[0]) {
				case 0:
					animations.setAnimation(0);
					break;

				case 1:
					GameState.showDialog();
					return;

				case 2: {
					// slide from the widget to the bottom edge
					GameState.slideState[3] = rectX + offsetX << 14;
					GameState.slideState[4] = rectY + offsetY << 14;
					int height = rectH << 14;
					// Slide velocities are chosen to cover the distance in 500 time units.
					GameState.slideState[5] = -GameState.slideState[3] / 500;
					GameState.slideState[6] = (bottom - height - GameState.slideState[4]) / 500;
					return;
				}

				case 3: {
					// slide from the bottom edge to the widget
					int height = rectH << 14;
					GameState.slideState[3] = 0;
					GameState.slideState[4] = bottom - height;
					int dstX = rectX + offsetX << 14;
					int dstY = rectY + offsetY << 14;
					GameState.slideState[5] = (dstX - GameState.slideState[3]) / 500;
					GameState.slideState[6] = (dstY - GameState.slideState[4]) / 500;
					return;
				}

				case 4:
					animations.setAnimation(4);
					break;

				case 5:
					GameState.slideState[3] = rectX + offsetX << 14;
					GameState.slideState[4] = rectY + offsetY << 14;
					GameState.slideState[5] = (GameState.slideState[7] - GameState.slideState[3]) / 500;
					GameState.slideState[6] = (GameState.slideState[8] - GameState.slideState[4]) / 500;
					return;

				case 6: {
					GameState.slideState[3] = GameState.slideState[7];
					GameState.slideState[4] = GameState.slideState[8];
					int dstX = rectX + offsetX << 14;
					int dstY = rectY + offsetY << 14;
					GameState.slideState[5] = (dstX - GameState.slideState[3]) / 500;
					GameState.slideState[6] = (dstY - GameState.slideState[4]) / 500;
					return;
				}

				case 7:
					animations.setAnimation(3);
					break;

				default:
					return;
			}
		}
	}// startSlide

	public static boolean updateSlide() {
		boolean finished = true;

		GameState.requestRepaint();

		if (GameState.slideState[0] != -1) {
			finished = false;

			Element img = GameState.sprites[7];
			AnimationFrame animations = GameState.animFrames[4 + GameState.dialogStyle];

			int frame = img.animStarts[animations.animation] + animations.frame;
			short offsetX = img.frameOffsetX[frame];
			short offsetY = img.frameOffsetY[frame];

			byte[] rect = img.getRect(GameState.slideState[2], GameState.drawMode(0));
			int rectX = rect[0] & 0xff;
			int rectY = rect[1] & 0xff;
			int rectH = rect[3] & 0xff;
			int bottom = 5242880;

			GameState.animFrames[4 + GameState.dialogStyle].update();

			boolean done;
			switch (GameState.slideState[0]) {
				case 0:
					if (animations.isFinished()) {
						if (GameState.slideState[2] == 20) {
							startSlide(4);
							return finished;
						}
						startSlide(1);
					}
					return finished;

				case 1:
					if ((GameState.keysPressed & 0x3050) != 0) {
						// toggle between the two choices
						if (animations.animation == 2) {
							animations.setAnimation(1);
							return finished;
						}
						animations.setAnimation(2);
						return finished;
					}
					if ((GameState.keysPressed & 0x4020) != 0) {
						if (animations.animation == 1) {
							GameState.dialogAccepted = true;
							if (GameState.autoAdvance) {
								Sprite.filterEnabled = true;
							}
							int next;
							switch (GameState.slideState[2]) {
								case 10:
									next = 2;
									break;
								case 11:
									next = 7;
									break;
								default:
									return finished;
							}
							startSlide(next);
							return finished;
						}
						GameState.dialogAccepted = false;
						switch (GameState.slideState[2]) {
							case 10:
							case 13:
							case 17:
								startSlide(7);
								break;
							case 11:
								startSlide(5);
								break;
							default:
								break;
						}
						GameState.dialogText = null;
					}
					return finished;

				case 2: {
					GameState.slideState[3] += GameState.slideState[5] * (int) GameState.frameTime;
					GameState.slideState[4] += GameState.slideState[6] * (int) GameState.frameTime;
					int height = rectH << 14;
					if (GameState.slideState[4] >= bottom - height) {
						GameState.slideState[4] = bottom - height;
						GameState.slideState[3] = 0;
						done = true;
						break;
					}
					return finished;
				}

				case 3:
				case 6: {
					GameState.slideState[3] += GameState.slideState[5] * (int) GameState.frameTime;
					GameState.slideState[4] += GameState.slideState[6] * (int) GameState.frameTime;
					int dstX = rectX + offsetX << 14;
					int dstY = rectY + offsetY << 14;

					// stop exactly on the target position
					if (GameState.slideState[6] > 0 && GameState.slideState[4] >= dstY
							|| GameState.slideState[6] < 0 && GameState.slideState[4] <= dstY) {
						GameState.slideState[4] = dstY;
						GameState.slideState[6] = 0;
					}
					if (GameState.slideState[5] > 0 && GameState.slideState[3] >= dstX
							|| GameState.slideState[5] < 0 && GameState.slideState[3] <= dstX) {
						GameState.slideState[3] = dstX;
						GameState.slideState[5] = 0;
					}

					if (GameState.slideState[5] == 0 && GameState.slideState[6] == 0) {
						switch (GameState.slideState[2]) {
							case 10:
								startSlide(7);
								return finished;
							case 12:
								startSlide(1);
								return finished;
							default:
								done = true;
								break;
						}
						break;
					}
					return finished;
				}

				case 4:
					if ((GameState.keysPressed & 0x4020) != 0) {
						done = true;
						break;
					}
					return finished;

				case 5:
					GameState.slideState[3] += GameState.slideState[5] * (int) GameState.frameTime;
					GameState.slideState[4] += GameState.slideState[6] * (int) GameState.frameTime;
					if (GameState.slideState[6] > 0 && GameState.slideState[4] >= GameState.slideState[8]
							|| GameState.slideState[6] < 0 && GameState.slideState[4] <= GameState.slideState[8]) {
						GameState.slideState[4] = GameState.slideState[8];
						GameState.slideState[6] = 0;
					}
					if (GameState.slideState[5] > 0 && GameState.slideState[3] >= GameState.slideState[7]
							|| GameState.slideState[5] < 0 && GameState.slideState[3] <= GameState.slideState[7]) {
						GameState.slideState[3] = GameState.slideState[7];
						GameState.slideState[5] = 0;
					}
					if (GameState.slideState[5] == 0 && GameState.slideState[6] == 0) {
						done = true;
						break;
					}
					return finished;

				case 7:
					if (animations.isFinished()) {
						done = true;
						break;
					}
					return finished;

				default:
					return finished;
			}
			finished = done;
		}

		return finished;
	}// updateSlide

	public static boolean isObjectOnScreen(Sprite spriteObject) {
		if (spriteObject != null && spriteObject.anim != null) {
			if (spriteObject.anim.source != null) {
				return GameState.isAnimationVisible(spriteObject.anim);
			}

			int[] bounds = GameState.boundsBuffer;

			// The box starts as a point; type -256 grows it around the center and type 16 grows it
			// to the right and down.
			bounds[0] = bounds[2] = spriteObject.anim.getX();
			bounds[1] = bounds[3] = spriteObject.anim.getY();

			switch (spriteObject.type) {
				case -256:
					bounds[0] -= spriteObject.props[0] >> 1;
					bounds[1] -= spriteObject.props[1] >> 1;
					bounds[2] += spriteObject.props[0] >> 1;
					bounds[3] += spriteObject.props[1] >> 1;
					break;

				case 16:
					bounds[2] += spriteObject.props[5];
					bounds[3] += spriteObject.props[6];
					break;

				default:
					break;
			}

			// compare against the camera view
			return GameState.intersects(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1],
					GameState.cameraX >> 14, GameState.cameraY >> 14, 240, 320);
		}
		return false;
	}

	public static void releaseUnusedFrames(byte[][] frames, Element element, int palette) {
		for (int image = 0; image < element.imageCount; image++) {
			if (palette < element.paletteFlags.length && (element.paletteFlags[palette] & 2) != 0
					&& element.images[palette][image] != null) {
				boolean unused = true;
				for (int k = 0; k < frames.length; k++) {
					// Only frames that have this palette (value of 0 or more) count as users.
					if (frames[k][palette] >= 0) {
						for (int m = 0; m < element.moduleImages.length; m++) {
							int module = element.moduleImages[m] & 0xff | (element.moduleFlags[m] & 0xff & 0xc0) << 2;
							if (element.remaps[k] != null) {
								module = element.remaps[k][module];
							}
							if (image == module) {
								unused = false;
								break;
							}
						}
						if (!unused) {
							break;
						}
					}
				}
				if (unused) {
					if ((element.paletteFlags[palette] & 2) != 0) {
						element.images[palette][image] = null;
					}
					for (int k = 0; k < frames.length; k++) {
						if (frames[k][palette] == -2) {
							frames[k][palette] = -1;
						}
					}
				}
			}
		}
	}

	private static void buildStackSizes() {
		byte[] groupLimits = new byte[GameState.itemTable.length];

		int groupCount = 0;

		for (int i = 0; i < GameState.itemTable.length; i++) {
			// look for an earlier item of the same kind
			int earlier = -1;
			for (int j = 0; j < i; j++) {
				// Items with the same field 5 share a stack group, and each group's limit comes
				// from field 13 of its first item.
				if (GameState.itemTable[i][5] == GameState.itemTable[j][5]) {
					earlier = j;
					break;
				}
			}

			int group;
			if (earlier != -1) {
				group = GameState.itemTable[earlier][17];
			} else {
				group = groupCount++;
				groupLimits[group] = (byte) GameState.itemTable[i][13];
			}

			GameState.itemTable[i][17] = (short) group;
		}

		GameState.stackLimits = new byte[groupCount];

		System.arraycopy(groupLimits, 0, GameState.stackLimits, 0, GameState.stackLimits.length);
	}

	public static int addToInventory(int member, int item, int quantity, boolean commit) {
		int firstRound = -1;

		// check that everything fits before committing
		if (commit && (firstRound = addToInventory(member, item, quantity, false)) < 0) {
			return firstRound;
		}

		// Item kinds 4 and 6 fill the inventory from the end.
		boolean fromEnd = GameState.itemTable[item][0] != 6 && GameState.itemTable[item][0] != 4 ? false : true;

		if (member >= 0 && member < GameState.inventory.length) {
			short group = GameState.itemTable[item][17];

			// fill matching stacks first
			for (int k = 0; quantity > 0 && k < GameState.inventory[member].length; k++) {
				int z = k;
				if (fromEnd) {
					z = GameState.inventory[member].length - 1 - k;
				}

				if (GameState.inventory[member][z] != -1
						&& GameState.itemTable[GameState.inventory[member][z]][17] == group
						&& GameState.inventoryCounts[member][z] < GameState.stackLimits[group]) {
					firstRound = z;

					int qty = quantity;
					if (GameState.inventoryCounts[member][z] + qty > GameState.stackLimits[group]) {
						qty = GameState.stackLimits[group] - GameState.inventoryCounts[member][z];
					}

					if (commit) {
						GameState.inventoryCounts[member][z] += qty;
					}

					quantity -= qty;
				}
			}

			// Zero quantity also returns here, with -1 or the last stack touched.
			if (quantity == 0) {
				return firstRound;
			}

			// then use empty slots
			for (int k = 0; k < GameState.inventory[member].length; k++) {
				int z = k;
				if (fromEnd) {
					z = GameState.inventory[member].length - 1 - k;
				}

				if (GameState.inventory[member][z] == -1) {
					int qty = quantity;
					if (quantity > GameState.stackLimits[group]) {
						qty = GameState.stackLimits[group];
					}

					if (commit) {
						GameState.inventory[member][z] = (byte) item;
						GameState.inventoryCounts[member][z] = (byte) qty;
					}

					if ((quantity -= qty) == 0) {
						return z;
					}
				}
			}
		}

		return -1;
	}

	public static void updatePickup(Sprite pickup) {
		int itemType = pickup.props[0];

		if (pickup.props[8] != 0 && pickup.props[14] == GameState.areaIndex && pickup.props[15] == GameState.roomIndex
				&& GameState.itemTable[itemType][2] >= 0) {
			pickup.anim.update();
		}

		if (GameState.state == 6 && GameState.subState == 0) {
			if (pickup.props[8] != 0 && pickup.props[14] == GameState.areaIndex && pickup.props[15] == GameState.roomIndex
					&& GameState.itemTable[pickup.props[0]][9] == 1 && GameState.subState == 0) {
				// test against the lower part of the player
				int[] box = GameState.playerIndex.anim.getBounds();
				// Only the lower two thirds of the player's box can pick up items.
				int lowerHeight = (box[3] - box[1] << 1) / 3;
				int top = box[3] - box[1] - lowerHeight;
				if (GameState.intersects(box[0], box[1] + top, box[2] - box[0], lowerHeight, pickup.props[9],
						pickup.props[10], pickup.props[11], pickup.props[12])) {
					GameState.collectItem(pickup);
				}
			}
		}
	}

	public static int consumeItem(int item, int quantity, int member, int slot) {
		int spentAmmo = 0;

		if (slot == -1) {
			// take from every slot of the same kind
			short group = GameState.itemTable[item][17];
			for (int k = 0; quantity - spentAmmo > 0 && k < GameState.inventory[member].length; k++) {
				if (GameState.inventory[member][k] != -1
						&& group == GameState.itemTable[GameState.inventory[member][k]][17]) {
					spentAmmo += GameState.takeFromSlot(member, k, quantity - spentAmmo);
				}
			}
		} else {
			spentAmmo = GameState.takeFromSlot(member, slot, quantity);
		}

		switch (GameState.itemTable[item][0]) {
			case 4:
				// Kinds 4 and 6 are taken from the inventory but report 0 spent.
				spentAmmo = 0;
				break;
			case 6:
				spentAmmo = 0;
				break;
			case 7:
				GameState.applyItemEffect(spentAmmo * GameState.itemTable[item][10]);
				break;
			case 10:
				addToInventory(member, GameState.itemTable[item][11], spentAmmo, true);
				break;
			default:
				break;
		}

		// Field 16 tracks the total amount consumed of this item type.
		GameState.itemTable[item][16] -= spentAmmo;

		return spentAmmo;
	}

	public static int updateMenuState(boolean resetSubState) {
		int result = 0;
		int hudState;
		switch (GameState.panelState) {
			case 0:
				if (BoardScreen.advanceOverlay()) {
					GameState.showPanel(GameState.panelId, 10);
					GameState.panelState = 1;
				}
				return result;

			case 1:
				if (updateSlide()) {
					if (GameState.isPanelClosing()) {
						if (resetSubState) {
							GameState.setSubState(0);
						}
						if (GameState.hasNextPanel()) {
							hudState = 3;
							break;
						}
						if (resetSubState) {
							GameState.popMenu();
						}
						GameState.showPanel(GameState.panelId, 18);
						GameState.panelState = 4;
						return result;
					}
					if (resetSubState) {
						GameState.setSubState(0);
					}
					hudState = 2;
					break;
				}
				return result;

			case 4:
				if (updateSlide()) {
					GameState.showPanel(GameState.panelId, 10);
					startSlide(1);
					// startSlide(1) shows the dialog and startSlide(3) then sets up the entry
					// slide.
					startSlide(3);
					GameState.panelState = 5;
				}
				return result;

			case 5:
				if (updateSlide()) {
					if (resetSubState) {
						GameState.setSubState(0);
					}
					hudState = 2;
					break;
				}
				return result;

			default:
				return result;
		}

		result = hudState;
		return result;
	}

	public static void markCollision(Sprite sprite, int walk, int height, int area, int room, boolean shift) {
		if (GameState.tileFlags != null) {
			int tileX = GameState.toTile(sprite.anim.getX());
			int tileY = GameState.toTile(sprite.anim.getY());
			int width = 1;
			int depth = 1;
			if (sprite.type >= 9) {
				switch (sprite.type) {
					case 9:
						break;
					case 16:
						width = GameState.toTile(sprite.props[5]);
						depth = GameState.toTile(sprite.props[6]);
						break;
					default:
						width = sprite.props[2];
						depth = sprite.props[3];
						break;
				}
			} else {
				switch (sprite.type) {
					case 1:
						if (shift) {
							// Type 1 packs the area and room into the height bits when shift is
							// set.
							height |= GameState.packBits(GameState.packBits(0, 7168, area), 896, room);
						}
						break;
					case 3:
						if (!Sprite.isSolid(sprite)) {
							return;
						}
						break;
					default:
						break;
				}
			}
			for (int x = tileX; x < tileX + width; x++) {
				for (int y = tileY; y < tileY + depth; y++) {
					if (x >= 0 && x < GameState.tileFlags.length && y >= 0 && y < GameState.tileFlags[x].length) {
						// The low 16 bits are replaced: walk goes in bits 0 to 2 and height in
						// bits 3 to 15.
						GameState.tileFlags[x][y] &= ~0xffff;
						GameState.tileFlags[x][y] |= walk << 0 & 7;
						GameState.tileFlags[x][y] |= height << 3 & 0xfff8;
					}
				}
			}
		}
	}

	public static void blockTiles(Sprite sprite, boolean snap) {
		if (sprite != null && GameState.collisionMap != null) {
			int tileX = GameState.toTile(sprite.anim.getX());
			int tileY = GameState.toTile(sprite.anim.getY());
			// Some types never block: type 14, inactive type 16, and certain type 9 items.
			if (sprite.type != 14 && (sprite.type != 16 || sprite.props[7] != 0 || sprite.props[20] == 1)
					&& (sprite.type != 9 || sprite.props[5] > 0 || GameState.itemProperty(sprite.props[0], 8) < 0)) {
				int width = 0;
				int depth = 0;
				switch (sprite.type) {
					case 9:
						break;
					case 16:
						width = GameState.toTile(sprite.props[5]);
						depth = GameState.toTile(sprite.props[6]);
						break;
					default:
						width = sprite.props[2];
						depth = sprite.props[3];
						break;
				}
				for (int i = 0; i < width; i++) {
					for (int j = 0; j < depth; j++) {
						if (tileX + i >= 0 && tileY + j >= 0 && tileX + i < GameState.collisionMap.length
								&& tileY + j < GameState.collisionMap[tileX + i].length) {
							// Bit 4 marks a tile blocked by a sprite; unblockTiles clears it over
							// the same area.
							GameState.collisionMap[tileX + i][tileY + j] |= 4;
						}
					}
				}
			}
			if (snap) {
				sprite.anim.setX(GameState.toPixel(tileX));
				sprite.anim.setY(GameState.toPixel(tileY));
			}
		}
	}

	public static void unblockTiles(Sprite sprite) {
		if (sprite != null && GameState.collisionMap != null) {
			int tileX = GameState.toTile(sprite.anim.getX());
			int tileY = GameState.toTile(sprite.anim.getY());
			int width = 0;
			int depth = 0;
			switch (sprite.type) {
				case 9:
					break;
				case 16:
					width = GameState.toTile(sprite.props[5]);
					depth = GameState.toTile(sprite.props[6]);
					break;
				default:
					width = sprite.props[2];
					depth = sprite.props[3];
					break;
			}
			for (int i = 0; i < width; i++) {
				for (int j = 0; j < depth; j++) {
					if (tileX + i >= 0 && tileY + j >= 0 && tileX + i < GameState.collisionMap.length
							&& tileY + j < GameState.collisionMap[tileX + i].length) {
						GameState.collisionMap[tileX + i][tileY + j] &= ~4;
					}
				}
			}
		}
	}
}
