/*
 * Runs one whole frame of a screen-based state machine inside paint(). Each call first latches the
 * key events gathered since the last frame, then runs a one-shot setup block if levelLoaded was
 * raised. It then runs an update pass and a draw pass, both chosen by state2 and refined by
 * subState or gameState. The update pass mostly records work by setting loaded, and the draw pass
 * repaints when loaded is set. All of this state lives in static fields that the helper classes
 * share.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Painter2, Runnable {
	/**
	 * Set in state 18 when the left soft key opens the name menu. State 19 clears it after a
	 * selection and then reopens menu 4 instead of switching the board to 0.
	 */
	static boolean active = false;
	static Graphics screenGraphics;
	/**
	 * Top-level screen selector read by the setup block and by both switches in paint; the values
	 * handled are 0 to 7, 16 to 19 and 21.
	 */
	static int state2;
	/**
	 * Step within the current state2; state 7 advances it directly with subState++ while the other
	 * states move it through setState.
	 */
	static int subState;
	/**
	 * Redraw request: the update pass and the setup block set it, and most draw branches repaint
	 * only while it is true and then clear it.
	 */
	static boolean loaded;
	static int frameCounter2;
	/**
	 * One-shot trigger consumed at the top of paint: it is cleared before the per-state setup
	 * runs, so that setup happens only once per load.
	 */
	static boolean levelLoaded = false;
	static Sprite2[] sprites;
	static Sprite2[] fonts;
	static Widget[] myWidgets;
	static int paintCount;
	static int stage;
	static int frameTime = 50;
	static boolean firstEntry = true;
	static boolean optionFlag = false;
	// key sequence that toggles the hidden mode on the menu screens
	private static int[] keyMasks = { 0x80000, 0x2, 0x200, 0x80, 0x200 };
	static boolean comboActive = false;
	/**
	 * Position in keyMasks matched so far; any frame with a key press that misses the expected
	 * mask resets it to 0, as does completing the sequence.
	 */
	private static int comboIndex;
	static Image tileImage;
	static Graphics backGraphics;
	static byte[] byteBuffer;
	static int loadStep;
	static short[] shortBuffer;
	static int levelIndex;
	static boolean[] enabledFlags;
	static int[] intBuffer;
	static int itemCount;
	static int itemOffset;
	private static boolean allowInput = true;
	static int cursor;
	/**
	 * Rows are picked by layoutIndex: column 0 is the font for a forced-first selected row and
	 * column 1 its layer, column 2 the normal font and column 3 its layer, column 5 the line
	 * spacing, and column 6 how gameState 2 uses the chosen slot.
	 */
	static int[][] itemTable = { { 0, 0, 0, 0, 340, 8, 1 }, { 0, 0, 0, 0, 340, 8, 1 },
			{ 0, 0, 0, 0, 216, 8, 0 }, { 0, 0, 0, 0, 216, 8, 1 } };
	static int menuId;
	static int cursorPos;
	static int layoutIndex;
	static int gameState;
	static boolean forceFirst;
	static boolean busy = false;
	/**
	 * Marquee x position for menu 0 row 6; the value -240 means the scroll has not started and is
	 * replaced by the start position on first draw.
	 */
	static int clipTop = -240;
	private static byte[][] levelBytes;
	static byte[][] frameData = new byte[19][];
	static int textFlags;
	static int cacheRow;
	static int cursorX;
	static int viewWidth;
	static int viewHeight;
	static int eventId;
	static int scrollX;
	static int scrollY;
	static int totalCount;
	static int pointCount;
	static byte[][] textBlocks = null;
	/**
	 * Three layers of sixteen cells; state 0 fills every cell with -1.
	 */
	static byte[][][] savedTileLayers = new byte[3][1][16];
	static byte[] animationData;
	static byte[] cooldowns;
	static int hudHeight;
	/**
	 * Counts down once per painted frame; the fade and music restart happen on the frame it
	 * reaches 3.
	 */
	static int fadeTimer;
	private static int textPage;
	private static boolean lastTextPage;
	private static int sceneTextGroup;
	private static int sceneTextId;
	private static boolean hideBackdrop;
	static int topClip;
	static int dialogMode;
	static int selectedIndex;
	static int tabIndex;
	static int lastY;
	static int lastIndexB;
	static int lastHighlight;
	static int[][][] levelData;
	static byte[] scriptData;
	static int scriptPos;
	private static Unit activeScene;
	private static int menuTimer;
	private static int panelTimer;
	private static int pressStateC;
	static int scrollDelta;
	static int fadeDirection;
	static Board gameLogic;
	/**
	 * Re-entry guard: a paint call that arrives while another is still running returns at once.
	 */
	private static volatile boolean isPainting;
	private static boolean paintDisabled;
	static long frameDelta;
	/**
	 * Held-key state from before this frame's presses and releases are applied.
	 */
	static int flagsB;
	/**
	 * Keys pressed since the previous latch; this is the value the state code tests each frame.
	 */
	static int heldKeys;
	private static int keyBufferM;
	/**
	 * While positive, the latch is skipped and the counter drops by one, and presses and releases
	 * keep piling up in pressedBits and releasedBits.
	 */
	private static int cooldown;
	private static int pressedBits;
	private static int releasedBits;
	private static int currentKeys;
	private static long lastPaintTime;

	public final void paint(final Graphics paintGraphics) {
		if (isPainting)
			return;
		isPainting = true;

		if (paintDisabled) {
			isPainting = false;
			return;
		}

		System.currentTimeMillis();
		lastPaintTime = System.currentTimeMillis();

		// latch the key events collected since the last frame
		if (cooldown > 0) {
			cooldown--;
		} else {
			flagsB = currentKeys;
			heldKeys = pressedBits;
			keyBufferM = releasedBits;
			pressedBits = 0;
			releasedBits = 0;
			// Presses are added before releases are removed, so a key both pressed and released in
			// one interval ends up not held. Example: held 0x20, pressed 0x4, released 0x20 gives
			// 0x4.
			currentKeys = (currentKeys | heldKeys) & ~keyBufferM;
		}

		// Stored so that helpers and the update pass can draw on the current screen Graphics.
		screenGraphics = paintGraphics;
		Sprite2.drawAll(paintGraphics);
		// The soft menu stays visible only in states 3 and 18; states 17 and 21 show it again
		// later in the same frame.
		if (state2 != 3 && state2 != 18) {
			SoftMenu.setHidden(true);
		}
		if (fadeTimer > 0) {
			if (fadeTimer > 0)
				fadeTimer--;
			if (fadeTimer == 3) {
				Painter.fadeScreen(fadeDirection == 0, 0);
				stopSound();
				playMusic(8, 1);
			}
		}
		paintCount++;
		//// ############## CHANGE VIEW
		if (levelLoaded) {
			levelLoaded = false;
			resetInput(0);
			loaded = true;
			switch (state2) {
			default:
				advanceTimers();
				clearTimers();
				break;
			case 0:
			case 1:
			case 2:
			case 17:
				break;
			case 3:
				if (subState == 0) {
					advanceTimers();
				}
				if (subState == 9) {
					setGameState(1);
				}
				updateMenuState();
				break;
			case 6:
				if (canOpenMenu()) {
					refreshUnitPose();
					renderTiles(false);
					openGameMenu();
				}
				break;
			case 12:
				refreshUnitPose();
				break;
			case 13:
				refreshUnitPose();
				break;
			case 7:
				pressStateC = 0;
				advanceTimers();
				clearTimers();
				break;
			}
		}
		//// ############## END CHANGE VIEW

		switch (state2) {
		//// ############ Init
		case 0:

			// Init state: clears the saved tile layers and animation slots, allocates cooldowns,
			// loads data, then hands over with setState(1, 1).
			for (int layer = 0; layer < 3; layer++) {
				for (int index = 0; index < 1; index++) {
					for (int cell = 0; cell < 16; cell++) {
						savedTileLayers[layer][0][cell] = -1;
					}
				}
			}
			for (int layer = 0; layer < 3; layer++) {
				// animationData must already hold at least three entries, because it is filled
				// here but not allocated.
				animationData[layer] = -1;
			}
			cooldowns = new byte[14];

			initData();

			setState(1, 1);

			break;
		case 1:
			Board.update();
			break;
		case 2:

			switch (subState) {
			case 0:
				Board.isDone();
				break;
			case 1:
				// Any newly pressed key leaves this screen.
				if (heldKeys != 0) {
					allowInput = false;
					setState(2, 0);
				}
				break;
			default:
				break;
			}
			break;
		case 3:

			Board.getRowHeight();

			// gameState 1 moves the cursor through the menu rows, and gameState 2 acts on the row
			// it chose.
			switch (gameState) {
			case 1: {
				// Row layout: index 0 is the text group, 1 is the title text, 2 to length-3 are
				// the items, and the last two are the left and right soft-key targets; a value of
				// -1 or lower means empty.
				int[] rows = slots[menuId];
				if ((heldKeys & 0x404) != 0) {
					// Moving up skips empty entries and is clamped at 2, the first item. Example:
					// rows {g, t, 5, -1, 7, ...} with cursorPos 4 goes to 3, which is empty, then
					// stops at 2.
					do {
						--cursorPos;
						if (cursorPos < 2) {
							cursorPos = 2;
						}
					} while (rows[cursorPos] <= -1);
					loaded = true;
				} else if ((heldKeys & 0x900) != 0) {
					// Moving down is clamped to length-3, the last item row, and skips empty
					// entries the same way.
					do {
						cursorPos++;
						if (cursorPos > rows.length - 3) {
							cursorPos = rows.length - 3;
						}
					} while (rows[cursorPos] <= -1);
					loaded = true;
				} else if ((heldKeys & 0x8000) != 0) {
					if (rows[rows.length - 2] > -1) {
						Board.selectSlot(rows[rows.length - 2]);
					}
				} else if ((heldKeys & 0x10000) != 0) {
					if (rows[rows.length - 1] > -1) {
						Board.selectSlot(rows[rows.length - 1]);
					}
				} else if ((heldKeys & 0x4020) != 0) {

					// Menu slots 2, 3, 5 and 6 toggle a setting in place. Any other row moves to
					// gameState 2, where itemTable column 6 decides how it is used.
					if (isMenuSlot2Selected()) {

						toggleMusic();

					} else if (isMenuSlot3Selected()) {
						toggleSound();

					} else if (isMenuSlot5Selected()) {
						toggleOptionOne(true);

					} else if (isMenuSlot6Selected()) {
						toggleOptionTwo(true);

					} else {

						setGameState(2);

					}
				}

				if ((menuId == 8) && (Painter.isAnimating())) {
					loaded = true;
				}
				// Hidden sequence on menus 0 and 11: each frame with a press must hit
				// keyMasks[comboIndex]. After all five match, comboActive flips, the board
				// switches to 11 when it turns on or 0 when it turns off, and music 10 plays. A
				// wrong press restarts the count at 0 and is not itself tested against the first
				// mask.
				if ((menuId == 0 || menuId == 11) && heldKeys != 0) {
					int keys = heldKeys;
					if (!comboActive) {

						if ((keys & keyMasks[comboIndex]) != 0) {
							comboIndex++;
							if (comboIndex >= keyMasks.length) {
								comboActive = true;
								refreshSettings();
								Board.switchTo(11, 0, true);
								loaded = true;
								playMusic(10, 1);
								comboIndex = 0;
							}
						} else {
							comboIndex = 0;
						}
					} else {
						if ((keys & keyMasks[comboIndex]) != 0) {
							comboIndex++;
							if (comboIndex >= keyMasks.length) {
								comboActive = false;
								refreshSettings();
								Board.switchTo(0, 0, true);
								loaded = true;
								playMusic(10, 1);
								comboIndex = 0;
							}
						} else {
							comboIndex = 0;
						}
					}

				}
				break;
			}
			case 2:
				// Action kinds 0 and 1 use the slot and request a redraw, kinds 2 and 3 only use
				// it, and any other kind does nothing.
				switch (itemTable[layoutIndex][6]) {
				case 0:
				case 1:
					Board.useSlot(slots[menuId][cursorPos]);
					loaded = true;
					break;
				case 2:
				case 3:
					Board.useSlot(slots[menuId][cursorPos]);
					break;
				default:
					break;
				}
				if ((menuId == 8) && (Painter.isAnimating())) {
					loaded = true;
				}
				break;
			default:
				break;
			}
			break;
		case 4:
			showIntro();
			break;
		case 5:
			showIntro();
			break;
		case 6:
			Board.reset();
			break;
		case 7:
			switch (subState) {
			case 0: {

				boolean panelDone = true;
				if (activeScene != null) {
					panelDone = activeScene.panel.isDone();
				}
				// Both timers accumulate frameDelta. panelTimer repaints the panel about every 80
				// units. The menu opens once menuTimer reaches 80 and the panel reports done, or
				// when there is no activeScene.
				if (panelTimer >= 80) {
					// On each 80-unit tick the panel is reset while it is still running, and a
					// repaint is requested.
					panelTimer = 0;
					if (activeScene != null) {
						if (!panelDone) {
							activeScene.panel.reset();
						}
					}
					loaded = true;
				}
				// The timers grow after they are tested, so each test sees the total from the
				// previous frames.
				panelTimer += frameDelta;
				boolean openMenuNow = false;
				menuTimer += frameDelta;
				if (menuTimer >= 80) {
					if (panelDone) {
						openMenuNow = true;
					}
				}
				if (openMenuNow) {
					openMenu(20, false);
					// Keeps the same state and moves on to subState 1.
					setState(state2, 1);
				}
				break;
			}
			case 1:

				drawBackground(screenGraphics);
				backGraphics.setClip(0, 0, 1, 1);
				if (Board.isDone()) {
					finishLoading();
					setState(state2, 2);
				}

				break;

			case 2:
			case 3:

				loaded = true;

				// subStates 2 and 3 each last until scrollDelta collects 50, then the state steps
				// to 3 and then 4. Example: with frameDelta 20 the totals go 20, 40, 60, so the
				// third frame advances.
				scrollDelta += frameDelta;

				if (scrollDelta >= 50) {
					scrollDelta = 0;
					subState++;
				}
				break;
			case 4:

				loaded = true;

				break;
			default:
				break;
			}
			break;

		case 16:
			if ((heldKeys & 0x4020) != 0) {

				Board.drawBoard(backGraphics);

				if (sprites[8] != null) {
					int[] layerRect = getLayerRect(sprites[8], 0);
					// Places layer 0 of sprite 8 so that its bottom touches the screen bottom at
					// 432, with entries 1 and 3 of the rect taken as top and bottom.
					int highlightY = 432 - (layerRect[3] - layerRect[1]);
					sprites[8].setFrameAt(0, 0, highlightY, 0);
				}
				lastHighlight = 0;
				cursor = 0;
				showPanel(0);
				Unit.phase = 0;
				if (!busy) {
					lastY = -1;
					lastIndexB = -1;
				}
			}
			break;
		case 17: {
			int savedKeys = heldKeys;
			// The left soft key (0x8000) also counts as select (0x4020) inside this state. The
			// original key bits are restored from savedKeys before leaving.
			if ((heldKeys & 0x8000) != 0) {
				heldKeys |= 0x4020;
			}
			switch (subState) {
			case 0:
				SoftMenu.setHidden(false);
				// Touch areas stand in for the keys: the next-page box starts at (122, 391) and
				// the previous-page box at (68, 391), each 50 by 38.
				if (((heldKeys & 0x2040) != 0 || isTouchInside(122, 391, 50, 38)) && !lastTextPage) {
					// The text page only moves forward while drawTextLine
					// reports that more text remains (lastTextPage false), and it never drops below 0.
					textPage++;
					loaded = true;
				}
				if (((heldKeys & 0x1010) != 0 || isTouchInside(68, 391, 50, 38)) && textPage - 1 >= 0) {
					textPage--;
					loaded = true;
				}
				break;
			case 1:
				SoftMenu.setHidden(false);
				SoftMenu.setMenu(18, new Object[] { Menu2.labelA, "", new Object[] { Menu2.labelB, null, null, Menu2.labelC } });
				loaded = true;
				consumeBudget(true);
				break;
			default:
				break;
			}
			if ((heldKeys & 0x10000) != 0) {
				Board.selectSlot(0);
				loaded = true;
			}
			heldKeys = savedKeys;
			break;
		}
		case 18:
			switch (subState) {
			case 0:
				// Moves on when consumeBudget(false) reports true or when the left soft key is
				// pressed.
				if (consumeBudget(false) || (heldKeys & 0x8000) != 0) {
					setState(state2, 1);
				}
				break;
			case 1:
				// Control reaches openMenu(4, true) when the menu is not ready, or when it is
				// ready and the right soft key was pressed.
				if (Menu.isReady()) {
					screenGraphics.setClip(0, 0, 240, 432);
					screenGraphics.fillRect(0, 0, 240, 432);
					Board.drawIconAt(screenGraphics, 0, 8, -1, -1);
					Board.drawIconAt(screenGraphics, 1, 4, -1, -1);

					Painter.drawTextLine(screenGraphics, fonts, null, 0, 98, 0, 0, 108, 240, 432, 0, 17);

					if ((heldKeys & 0x8000) != 0) {
						active = true;
						setState(19, 0);
						advanceTimers();
						// The name bytes come from frameData[0] and are decoded with the
						// platform's default charset.
						int nameStart = getTextOffset(0, 0);
						int nameLength = getTextLength(0, 0, nameStart);
						String name = new String(frameData[0], nameStart, nameLength);
						Menu.setText(name, 0);
					}
					if ((heldKeys & 0x10000) == 0) {
						break;
					}
				}
				openMenu(4, true);
				break;
			default:
				break;
			}
			break;
		case 19: {
			// Keys map to page codes for Menu.selectItem, and 0 means none. When several bits are
			// set, the earlier test wins; 0xC020 covers both select and the left soft key.
			int page = 0;
			if ((heldKeys & 0x404) != 0) {
				page = 21;
			} else if ((heldKeys & 0x900) != 0) {
				page = 32;
			} else if ((heldKeys & 0x1010) != 0) {
				page = 23;
			} else if ((heldKeys & 0x2040) != 0) {
				page = 24;
			} else if ((heldKeys & 0x10000) != 0) {
				page = 26;
			} else if ((heldKeys & 0xC020) != 0) {
				page = 25;
			}
			if (Menu.getSelectedIndex() == 0) {
				resetInput(3);
				page = 0;
			}
			if (Menu.selectItem(page)) {
				playMusic(0, 1);
				if (active) {
					active = false;
					openMenu(4, true);
					break;
				}
				Board.switchTo(0, 0, true);
			}
			break;
		}
		case 21: {
			// The music here plays only the first time this state runs, because firstEntry is
			// never set back to true in this method.
			if (firstEntry) {
				firstEntry = false;
				playMusic(0, 1);
			}
			Graphics g = screenGraphics;
			SoftMenu.setHidden(false);
			switch (subState) {
			case 0:
				// Sprite 1 is drawn into the back buffer once and then released and nulled, so
				// later frames skip this block.
				if (sprites[1] != null) {

					SoftMenu.setHidden(false);

					SoftMenu.setMenu(0, new Object[] { Menu2.labelA, "" });
					clearBackbuffer(0);
					Sprite2.drawAll(backGraphics);

					sprites[1].setFrameAt(13, 120, 216, 0);
					sprites[1].release();
					sprites[1] = null;
				}
				setState(state2, 1);
				break;
			case 1:
				if (heldKeys != 0) {
					setState(3, 0);
					closeMenu(false);
				}
				break;
			default:
				break;
			}

			drawBackground(g);
			// Blink: the label shows while frameCounter2 % 8 is below 6. With updatesPerFrame 1
			// that means visible for six frames and hidden for two.
			if (frameCounter2 % 8 < 6) {
				Board.drawLabel(g, fonts, null, 0, 8, 0, 120, 288, 1);
			}
			break;
		}
		default:
			break;
		}

		// The counter moves between the update pass and the draw pass, so both passes of one frame
		// see different values.
		frameCounter2 += Widget.updatesPerFrame;

		// Draw pass: paints the screen for the state left by the update pass.
		switch (state2) {
		case 0: {

			Graphics g1 = screenGraphics;
			g1.setColor(0);
			g1.fillRect(0, 0, 240, 432);

			break;
		}
		case 1: {
			Graphics g = screenGraphics;

			if (loaded) {
				if (subState == 3) {
					drawBackground(g);
				} else if (subState == 4) {
					drawBackground(g);
				}
				loaded = false;
			}
			if (subState == 3) {
				myWidgets[0].paint(g);
			}

			break;
		}
		case 2: {

			Graphics g3 = screenGraphics;
			switch (subState) {

			case 0:
				drawMenuPanel(screenGraphics, false);
				break;
			case 1:
				// The background covers the label in the half of the 4-count cycle where the label
				// is not drawn, which makes it blink.
				if (loaded || frameCounter2 % 4 >= 2) {
					drawBackground(g3);
					loaded = false;
				}
				if (frameCounter2 % 4 < 2) {
					fonts[0].setLayer(0);
					Board.drawLabel(g3, fonts, null, 0, 8, 0, 120, 405, 1);
				}
				break;
			default:
				break;
			}
			break;
		}
		case 3: {
			Graphics clip = screenGraphics;

			switch (gameState) {

			case 1:
			case 2: {

				drawBackground(clip);
				// vertical gradient backdrop
				if (menuId == 9 || layoutIndex == 2 || menuId == 6 || menuId == 5) {

					clip.setColor(0);
					clip.fillRect(0, 0, 240, 432);

					int height = 432;
					int width = 240;
					int startX = 0;
					int startY = 0;

					int color1 = 0xffffff;

					int phase = 0;
					int red = 512;
					int green = 7424;
					int blue = 153 << 8;
					int phaseStep = 0 / height;
					int redStep = (((color1 & 0xff0000) >> 8) - 512) / height;
					int greenStep = ((color1 & 0xff00) - 7424) / height;
					int blueStep = 26112 / height;
					int row = 0;
					int lineY = startY;

					while (row < height) {
						if (row <= height >> 1) {
							if (phase == 0) {
								// The integer part of red moves up to bits 16–23, green already
								// sits in bits 8–15, and blue shifts down to bits 0–7.
								clip.setColor((red & 0xff00) << 8 | (green & 0xff00) | (blue >> 8));
								clip.drawLine(startX, lineY, startX + width, lineY);
							}
							phase += phaseStep;
							red += redStep;
							green += greenStep;
							blue += blueStep;
						} else {
							if (phase == phaseStep) {
								clip.setColor((red & 0xff00) << 8 | (green & 0xff00) | (blue >> 8));
								clip.drawLine(startX, lineY, startX + width, lineY);
							}
							phase -= phaseStep;
							red -= redStep;
							green -= greenStep;
							blue -= blueStep;
						}
						row++;
						lineY++;
					}

					// Black lines are drawn at the top and bottom edges, and the caller's colour
					// is restored afterwards.
					int lineColor = clip.getColor();
					clip.setColor(0);
					clip.drawLine(0, 0, 240, 0);
					clip.drawLine(0, 432, 240, 432);
					clip.setColor(lineColor);
				}
				// A visible soft menu replaces the item list for this frame.
				if (!SoftMenu.isHidden()) {
					SoftMenu.paint(clip);
					break;
				}

				Sprite2 itemSprite = fonts[itemTable[layoutIndex][0]];
				Sprite2 itemSprite2 = fonts[itemTable[layoutIndex][2]];

				int[] menuSlots = slots[menuId];

				// Font steps are saved here and restored after the list, so the per-layout spacing
				// does not carry into other drawing.
				int step = itemSprite.getStep();
				int step2 = itemSprite2.getStep();

				itemSprite.setStep(itemTable[layoutIndex][5]);
				itemSprite2.setStep(itemTable[layoutIndex][5]);
				int rowHeight = Board.getRowHeight();
				int boxY;
				if (menuId == 9) {
					boxY = 169;
				} else {
					boxY = 216 - rowHeight / 2 + ((menuId != 0 && menuId != 7) ? 0 : 35);
				}

				int lineWidth = 240;
				int y = boxY;

				Sprite2 titleSprite = fonts[itemTable[layoutIndex][2]];
				int step3 = titleSprite.getStep();
				titleSprite.setStep(itemTable[layoutIndex][5]);
				int titleText = menuSlots[1];
				if (titleText > -1) {
					titleSprite.setLayer(itemTable[layoutIndex][3]);
					Painter.drawTextLine(clip, fonts, null, menuSlots[0], titleText, itemTable[layoutIndex][2], ((240 - lineWidth) >> 1) + 10, y, lineWidth - 20, rowHeight, 0, 17);
					// height of the title block
					Sprite2 measureSprite = fonts[itemTable[layoutIndex][2]];
					int[] measureSlots = slots[menuId];
					int titleId = measureSlots[1];
					int measureSpacing = itemTable[layoutIndex][5];
					int measureStep = measureSprite.getStep();
					int titleHeight = 0;
					if (titleId > -1) {
						// The title height is the measured text height plus the layout spacing,
						// and the item rows start below it.
						titleHeight = drawSegmentFrom(fonts, null, measureSlots[0], titleId, itemTable[layoutIndex][2], lineWidth - 20, 432, 0) + measureSpacing;
					}
					measureSprite.setStep(measureStep);
					y += titleHeight;
				}
				titleSprite.setStep(step3);

				int rowY = y;
				for (int row = 2; row < slots[menuId].length - 2; row++) {
					boolean drawn = true;
					int itemY = rowY;
					Sprite2 sprite1 = fonts[itemTable[layoutIndex][0]];
					Sprite2 sprite2 = fonts[itemTable[layoutIndex][2]];
					int[] slotRow = slots[menuId];
					int leftHeight = getFontBaseline(sprite1);
					int rightHeight = getFontBaseline(sprite2);
					// The font with the wider glyph 0 is used for measuring, so the width fits
					// either font.
					int widestIndex = (getGlyphWidth(sprite1, 0) >= getGlyphWidth(sprite2, 0)) ? itemTable[layoutIndex][0] : itemTable[layoutIndex][2];
					int oldLineSpacingLeft = sprite1.getStep();
					int oldLineSpacingRight = sprite2.getStep();
					int maxHeight = leftHeight >= rightHeight ? leftHeight : rightHeight;
					int newLineSpacing = itemTable[layoutIndex][5];
					sprite1.setStep(newLineSpacing);
					sprite2.setStep(newLineSpacing);

					// Bit 0x10 is cleared for every row and set only for a selected row drawn with
					// the column-2 font; the whole field is reset to 0 after the list.
					textFlags &= ~0x10;

					int textWidth = lineWidth;

					if (slotRow[row] > -1) {
						textWidth = measureTextWidth(fonts, null, slotRow[0], slotRow[row], widestIndex, lineWidth - 20, rowHeight, 0);
					}
					int labelFont;
					if (drawn && row == cursorPos) {
						if (forceFirst) {
							labelFont = itemTable[layoutIndex][0];
							sprite1.setLayer(itemTable[layoutIndex][1]);
						} else {
							textFlags |= 0x10;
							labelFont = itemTable[layoutIndex][2];
							sprite2.setLayer(itemTable[layoutIndex][3]);
						}
						// highlight bar behind the selected row
						int boxHeight = maxHeight + newLineSpacing;
						// The bar reaches half a spacing above the row's y and is clipped to
						// itself while drawn. Example: maxHeight 14 and spacing 8 give a 22-pixel
						// bar starting at itemY-4.
						int barY = itemY - (newLineSpacing >> 1);
						int clipX = clip.getClipX();
						int clipY = clip.getClipY();
						int clipWidth = clip.getClipWidth();
						int clipHeight = clip.getClipHeight();
						clip.clipRect(0, barY, 240, boxHeight);
						clip.setColor(0x7B0000);
						clip.fillRect(0, barY, 240, boxHeight);
						clip.setColor(0x930000);
						clip.drawLine(0, barY, 240, barY);
						clip.drawLine(0, barY + boxHeight - 1, 240, barY + boxHeight - 1);
						sprites[4].drawFrame(clip, 5, 15, barY + 7, 0);
						clip.setClip(clipX, clipY, clipWidth, clipHeight);
					} else {
						labelFont = itemTable[layoutIndex][2];
						sprite2.setLayer(itemTable[layoutIndex][3]);
					}

					if (row == 6 && menuId == 0) {
						sprite1.setLayer(1);
						sprite2.setLayer(1);
					}
					if (slotRow[row] == 13) {
						setTabStop(0, tabIndex + 1);
					}
					if (slotRow[row] > -1) {
						if (menuId == 0 && row == 6) {
							// scrolling marquee for long labels
							int desiredX = 120 + (textWidth <= 130 ? 0 : (textWidth - 130) / 2 + 20);
							if (clipTop == -240) {
								clipTop = desiredX;
							}
							// The marquee is confined to a 130-pixel window starting at x 50.
							clip.setClip(50, itemY - 8, 130, 18);

							Board.drawLabel(clip, fonts, null, slotRow[0], slotRow[row], labelFont, clipTop--, itemY, 17);

							clip.setClip(0, 0, 240, 432);
							if (clipTop < desiredX - ((textWidth - 130) << 1) - 40) {
								clipTop = desiredX;
							}
						} else {
							Board.drawLabel(clip, fonts, null, slotRow[0], slotRow[row], labelFont, 120, itemY, 17);
						}
					}

					if (menuId == 0 && row == 6 && Menu.isReady()) {
						Menu.drawIcon(clip, sprites[22].frames[0][0], 205, itemY, 20);
					}

					// Entries of -1 still take up a row height as a blank line, while -2 or lower
					// take none.
					if (slotRow[row] > -2) {
						itemY += maxHeight + newLineSpacing;
					}
					sprite1.setStep(oldLineSpacingLeft);
					sprite2.setStep(oldLineSpacingRight);
					rowY = itemY;
				}

				itemSprite2.setLayer(itemTable[layoutIndex][3]);
				// Soft-key icons are drawn only while navigating, not while a slot is being used.
				if (gameState != 2) {

					if (menuSlots[menuSlots.length - 1] > -1) {

						Board.drawIconAt(clip, menuSlots[menuSlots.length - 1], 8, -1, -1);

					}
					if (menuSlots[menuSlots.length - 2] > -1) {

						Board.drawIconAt(clip, menuSlots[menuSlots.length - 2], 4, -1, -1);

					}
				}
				textFlags = 0;
				cursorX = 0;

				if (menuId == 8) {
					drawSlider(clip);
				}

				itemSprite.setStep(step);
				itemSprite2.setStep(step2);

				break;
			}
			default:
				break;
			}
			break;
		}
		case 4:
		case 5:
			drawBackground(screenGraphics);
			break;
		case 6: {
			Graphics g = screenGraphics;
			int bottom = 0;
			if (subState == 1 && (scriptData[scriptPos] & 0xff) == 151) {
				// When the script byte at scriptPos is 151 in subState 1, the bottom area is
				// reserved for the dialog box, plus 28 pixels when choices are shown.
				bottom = hudHeight + 12 + (1 + scaleHeight(getFrameHeight(sprites[4], 2, 0))) + (hasChoices() ? 28 : 0);
			}
			// The bottom margin is at least topClip. A negative topClip adds an offset so that the
			// clip starts at y 0. Example: topClip -10 gives offset 10 and a full 432-pixel clip.
			if (topClip > bottom) {
				bottom = topClip;
			}
			int offset = 0;
			if (topClip < 0) {
				offset = 0 - topClip;
			}
			g.setClip(0, topClip + offset, 240, 432 - topClip - bottom - offset);
			// tiled background, wrapped at the image edges
			int tileX = scrollX >> 14;
			int tileY = scrollY >> 14;
			int width = tileImage.getWidth();
			int height = tileImage.getHeight();
			int offX = tileX % width;
			int offY = tileY % height;
			int restWidth = width - offX;
			int firstWidth = restWidth > viewWidth ? viewWidth : restWidth;
			int secondWidth = viewWidth - firstWidth;
			int restHeight = height - offY;
			int firstHeight = restHeight > viewHeight ? viewHeight : restHeight;
			int secondHeight = viewHeight - firstHeight;
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipWidth = g.getClipWidth();
			int clipHeight = g.getClipHeight();
			// Each piece is clipped to its own quadrant intersected with the saved clip, which is
			// restored afterwards.
			g.setClip(0, 0, firstWidth, firstHeight);
			g.clipRect(clipX, clipY, clipWidth, clipHeight);
			g.drawImage(tileImage, 0 - offX, 0 - offY, 20);
			if (secondWidth > 0) {
				g.setClip(clipX, clipY, clipWidth, clipHeight);
				g.clipRect(firstWidth + 0, 0, secondWidth, firstHeight);
				g.drawImage(tileImage, firstWidth + 0, 0 - offY, 20);
			}
			if (secondHeight > 0) {
				g.setClip(clipX, clipY, clipWidth, clipHeight);
				g.clipRect(0, firstHeight + 0, firstWidth, secondHeight);
				g.drawImage(tileImage, 0 - offX, firstHeight + 0, 20);
				if (secondWidth > 0) {
					g.setClip(clipX, clipY, clipWidth, clipHeight);
					g.clipRect(firstWidth + 0, firstHeight + 0, secondWidth, secondHeight);
					g.drawImage(tileImage, firstWidth + 0, firstHeight + 0, 20);
				}
			}
			g.setClip(clipX, clipY, clipWidth, clipHeight);
			drawScene(g, true);
			if (canOpenMenu()) {
				Board.drawIconAt(g, 2, 4, 0, 36);
			}
			if (subState == 1 && dialogMode == 3) {
				Board.drawIconAt(g, 2, 8, -1, -1);
			}
			break;
		}
		case 7: {

			switch (subState) {
			case 0: {
				Graphics g1 = screenGraphics;
				if (loaded) {
					loaded = false;
					clearBackbuffer(0);
					gfxFill(backGraphics, 0, 0, 240, 432);
					if (activeScene != null) {
						activeScene.panel.paint(backGraphics);
					}
					drawBackground(g1);
				}

				break;
			}
			case 1:

				// subState 1 repaints only the bottom strip from y 408 to 432.
				screenGraphics.setClip(0, 408, 240, 24);
				drawMenuPanel(screenGraphics, false);

				break;
			case 2:
			case 3:
			case 4: {
				Graphics g2 = screenGraphics;
				if (loaded) {

					SoftMenu.setHidden(false);

					SoftMenu.setMenu(7, new Object[] { Menu2.labelD, "", getBoxInt(24), getBoxInt(25) });

					// The option preselected depends on the kind of the active tag.
					if (Board.tagNames[gameLogic.active].getKind() == 1) {

						SoftMenu.selectOption(0);

					} else {

						SoftMenu.selectOption(1);

					}

					drawBackground(g2);

					int rowHeight = fonts[0].getStep();

					Painter.drawTextLine(g2, fonts, null, 0, 44, 0, 0, 0, 240, 98, 0, 3);

					if (subState >= 3) {
						Painter.drawTextLine(g2, fonts, null, 0, 30, 0, 0, 88 + (rowHeight << 1), 240, 108, 0, 17);
						SoftMenu.paint(g2);

					}
					loaded = false;
				}
				break;
			}
			default:
				break;
			}
			break;
		}
		case 16:
			Board.drawBoard(screenGraphics);
			break;
		case 17: {
			Graphics g = screenGraphics;
			if (loaded) {
				g.setColor(0);
				g.fillRect(0, 0, 240, 432);
				switch (subState) {
				case 0: {
					if (!hideBackdrop) {
						g.setColor(0);
						g.fillRect(0, 0, 240, 432);
					}
					int[] layerRect = getLayerRect(sprites[4], 0);
					// The text area leaves room for sprite 4's frame plus a 40-pixel margin at the
					// bottom.
					layerRect[3] += 40;

					cacheRow = -1;
					// The returned flag marks the last page; the next frame's update pass reads it
					// to block paging forward.
					lastTextPage = Painter.drawTextLine(g, fonts, null, sceneTextGroup, sceneTextId, 0, 10, 10, 220, 412 - (layerRect[3] - layerRect[1]), textPage, 3);
					setTabStop(0, textPage + 1);
					int yAnchor = 432 - (getFontBaseline(fonts[0]) + fonts[0].getStep());

					int arrowSpriteHeight = measureText(fonts[0], 0, 82);
					// The label is hidden only when the text fits on a single page. The left arrow
					// shows after page 0, and the right arrow shows while more pages remain.
					if (textPage + 1 != 1 || !lastTextPage) {
						Board.drawLabel(g, fonts, null, 0, 82, 0, 120, yAnchor, 17);
					}
					if (textPage > 0) {
						sprites[4].drawFrame(g, 3, 120 - (arrowSpriteHeight >> 1), yAnchor, 0);
					}

					if (!lastTextPage) {
						sprites[4].drawFrame(g, 4, 120 + (arrowSpriteHeight >> 1), yAnchor, 0);
					}
					break;
				}
				case 1:
					paintHud(g, true);
					break;
				default:
					break;
				}

				Board.drawIconAt(g, 0, 8, -1, -1);
			}
			break;
		}
		case 18: {
			Graphics g = screenGraphics;
			if (loaded) {
				drawBackground(g);
				switch (subState) {
				case 0:
					paintHud(g, true);
					break;
				default:
					break;
				}
				Board.drawIconAt(screenGraphics, 1, 4, -1, -1);
				loaded = false;
			}
			break;
		}
		case 19:
			Menu.paint(screenGraphics);
			break;
		default:
			break;
		}
		// In state 17 the soft menu is drawn last, so it sits on top of the page.
		if (state2 == 17) {
			SoftMenu.paint(screenGraphics);
		}

		// The 10 ms sleep and yield give other threads time each frame. isPainting is cleared
		// last, so a paint that overlaps the sleep returns at once.
		try {
			Thread.sleep(10L);
		} catch (Exception e) {
		}
		Thread.yield();
		isPainting = false;
	}
}
