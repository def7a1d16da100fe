/*
 * Static support for a MIDP canvas, shared as global state. It plays audio clips held in memory
 * and controls vibration. It loads paged text resources and splits them into lines and segments;
 * Board.layoutText fills those tables and drawTextLine and drawCursor read them back to draw. It
 * also keeps frame-clock timers that can be paused, redraws a scrolling tile area strip by strip,
 * and provides little-endian byte, random number and geometry helpers. Call loadPage before any
 * text call that reads a page, createBackBuffer before drawScrolled, and resetTimers before
 * allocTimer, because the timer slots start at zero, which counts as in use.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Painter2, Runnable {
	static int frameCount;
	static int clipTop = 50;
	static int gameState;
	static Image backBuffer;
	static Graphics backGraphics;
	static byte[] rawData;
	static short[] itemIds;
	/**
	 * Slots for the audio clips; playMusic only accepts indices 0 to 25 and skips any slot that is
	 * null.
	 */
	private static Sprite[] cachedSprites = new Sprite[40];
	static Actor[] actors = new Actor[200];
	static short[] heights;
	static boolean[] flags;
	static int[] intTable;
	static byte[] byteTable;
	static int[] pageMap;
	static int[] distances;
	static int cameraPos;
	static int cameraPos2;
	static int cameraPos3;
	static int cameraPos4;
	static int cameraPos5 = -240;
	static boolean musicOn = true;
	private static byte[][] compressedLevels;

	private static int currentSoundId;

	/**
	 * Per page, frameData holds the text bytes and pageOffsets holds the exclusive end offset of
	 * each segment; loadPage fills both and unloadPage clears both.
	 */
	static byte[][] frameData = new byte[19][];
	static short[][] pageOffsets = new short[19][];
	private static Player player;
	static int counterV;
	static boolean busy2;
	/**
	 * Page and segment of the text whose layout tables are current; -1 forces the next draw call
	 * to lay the text out again.
	 */
	static int cacheRow;
	static int cacheCol;
	static byte fontIndex;
	static byte clipMode;
	static byte charIndex;
	static int lineHeight;
	/**
	 * Parallel per-line tables: pathX holds the end position of each line in the text, lineWidths
	 * its pixel width and buffer its font index; addLine grows all three together.
	 */
	static int[] pathX = new int[100];
	static int[] lineWidths = new int[100];
	static byte[] buffer = new byte[100];
	static int lastKey2;
	/**
	 * Parallel per-segment tables; ammo[i] is the first line of segment i, so lines ammo[i] up to
	 * ammo[i+1] belong to it.
	 */
	static int[] segmentEnds = new int[10];
	static int[] ammo = new int[10];
	static int[] reloadTimes = new int[10];
	static int[] cooldowns2 = new int[10];
	static byte[] segmentStyles = new byte[10];
	static byte[] flags2 = new byte[10];
	static byte[] flags3 = new byte[10];
	static byte currentMenu2;
	static int[] tabStops = new int[10];
	static int cursorX;
	static byte[] buttonBytes = new byte[10];
	private static byte[] hexDigits = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 97, 98, 99, 100, 101, 102};
	static int clipStepX;
	static int cameraX;
	static int charge;
	static int counterE;
	/**
	 * Timer slots: -1 means free, -2 or less means paused and holds the negated elapsed time, any
	 * other value is the frame time the timer last fired.
	 */
	private static long[] longBuffer = new long[20];
	private static int rngState = (int) System.currentTimeMillis();
	static int[] slotValues = new int[7];
	static int layoutIndex;
	static int menuId;
	private static long lastFrameTime;

	static void playSound(int soundId) {
		playMusic(soundId, 1);
	}

	/**
	 * Plays the clip once when loops is 1; MMAPI treats -1 as looping forever. State 400 is
	 * Player.STARTED, so a clip that is already running is left alone rather than restarted.
	 */
	static void playMusic(int soundId, int loops) {
		if (!musicOn
				|| soundId < 0 || soundId >= 26 || compressedLevels == null || compressedLevels[soundId] == null)
			return;
		if (player != null && soundId == currentSoundId && player.getState() == 400)
			return;
		// sounds 7 and 19 are not interrupted while they are still playing
		if (currentSoundId == 7 || currentSoundId == 19)
			if (player != null && player.getState() == 400)
				return;
		if (player != null)
			stopSound();
		{
			int index = soundId;
			if (soundId >= 0 && index < 26) {
				try {
					// The content type comes from the clip's first four bytes: a MIDI header, a
					// RIFF (WAV) header, and AMR for anything else.
					if (compressedLevels[index][0] == (byte) 'M' &&
					    compressedLevels[index][1] == (byte) 'T' &&
					    compressedLevels[index][2] == (byte) 'h' &&
					    compressedLevels[index][3] == (byte) 'd')
					{
						player = Manager.createPlayer(new ByteArrayInputStream(
								compressedLevels[index]), "audio/midi");
					} else if (compressedLevels[index][0] == (byte) 'R' &&
					           compressedLevels[index][1] == (byte) 'I' &&
					           compressedLevels[index][2] == (byte) 'F' &&
					           compressedLevels[index][3] == (byte) 'F')
					{
						player = Manager.createPlayer(new ByteArrayInputStream(
								compressedLevels[index]), "audio/x-wav");
					} else {
						player = Manager.createPlayer(new ByteArrayInputStream(
								compressedLevels[index]), "audio/amr");
					}
					player.realize();
				} catch (Exception exception) {
				}
			}
		}
		// Set even when the player could not be created; the exception that follows in that case
		// is swallowed.
		currentSoundId = soundId;
		try {
			player.setLoopCount(loops);
			player.prefetch();
			player.start();
		} catch (Exception exception) {}
	}

	/**
	 * Vibrates for 300 ms, at most once every three seconds; lastTime records when the last
	 * vibration started.
	 */
	static void vibrateBriefly() {
		long sinceLast = System.currentTimeMillis() - lastTime;

		if (vibrationOn && sinceLast > 3000L) {
			Display.getDisplay(GloftMASS.instance).vibrate(300);
			lastTime = System.currentTimeMillis();
		}
	}

	private static void stopVibrate() {
		if (vibrationOn)
			Display.getDisplay(GloftMASS.instance).vibrate(0);
	}

	private static boolean vibrationOn = true;
	private static long lastTime;
	static void stopSound() {
		// Cleared first, so a later playMusic with the same id is not skipped as already playing.
		currentSoundId = -1;
		try {
			if (player == null)
				return;
			// Steps down through the MMAPI states: STARTED (400) is stopped, PREFETCHED (300) is
			// deallocated, then the player is closed and dropped.
			if (player.getState() == 400)
				player.stop();
			if (player.getState() == 300)
				player.deallocate();
			player.close();
			player = null;
		} catch (Exception exception) {}
	}

	public static void stopPlayback() {
		stopSound();
	}

	/**
	 * Format: a little-endian count, then count 4-byte end offsets (kept as unsigned 16-bit), then
	 * the text bytes. For example, offsets {5, 12} give a 12-byte buffer, with segment 0 at bytes
	 * 0 to 4 and segment 1 at bytes 5 to 11. The count must be at least one, because the last
	 * offset sizes the buffer.
	 */
	static void loadPage(int pageIndex, byte[] data) {
		int offset = 0;
		int count = readInt(data, 0);
		offset += 4;
		pageOffsets[pageIndex] = new short[count];
		for (int i = 0; i < count; i++) {
			pageOffsets[pageIndex][i] = (short)readInt(data, offset);
			offset += 4;
		}

		frameData[pageIndex] = new byte[pageOffsets[pageIndex][count - 1] & 0xFFFF];
		for (int i = 0; i < frameData[pageIndex].length; i++) {
			frameData[pageIndex][i] = data[offset++];
		}
	}

	static void unloadPage(int pageIndex) {
		pageOffsets[pageIndex] = null;
		frameData[pageIndex] = null;
		System.gc();
	}

	/**
	 * Returns -1 for a page that is not loaded or an index out of range; segment 0 starts at 0 and
	 * every other segment starts at the end of the one before it.
	 */
	static int getSegmentStart(int pageIndex, int index) {
		if (pageIndex < 0 || pageIndex >= 19 || frameData[pageIndex] == null || pageOffsets[pageIndex] == null || index < 0 || index >= pageOffsets[pageIndex].length)
			return -1;
		if (index == 0)
			return 0;
		return pageOffsets[pageIndex][index - 1] & 0xFFFF;
	}

	static int getSegmentLength(int pageIndex, int index, int start) {
		if (pageIndex < 0 || pageIndex >= 19 || frameData[pageIndex] == null || pageOffsets[pageIndex] == null || index < 0 || index >= pageOffsets[pageIndex].length || start < 0)
			return -1;
		// With offsets {5, 12}, segment 1 starting at 5 gives 12 - 5 = 7. A start of -1 from
		// getSegmentStart also yields -1.
		return (pageOffsets[pageIndex][index] & 0xFFFF) - start;
	}

	static void setDrawFlags(int flags) {
		counterV = flags;
	}

	static void setTabStop(int index, int value) {
		// Indices of 10 or more are ignored, but the layout cache is reset either way so the next
		// draw rebuilds its tables.
		if (index < 10)
			tabStops[index] = value;
		cacheRow = -1;
		cacheCol = -1;
	}

	static void invalidateCache() {
		cacheRow = -1;
	}

	public static int drawSegment(Sprite[] spriteArray, Sprite sprite, int row, int col, int index, int x, int y, int extra) {
		// A change of page or segment resets the line and segment counters and the font state
		// before any layout.
		if (row != cacheRow || col != cacheCol) {
			currentMenu2 = 0;
			lastKey2 = 0;
			cacheRow = row;
			cacheCol = col;
			fontIndex = (byte)index;
			lineHeight = spriteArray[index].getLineSpacing();
			clipMode = 0;
			charIndex = 0;
		}
		if (currentMenu2 <= 0) {
			int segStart = getSegmentStart(row, col);
			int segLen = getSegmentLength(row, col, segStart);
			// After the first pass, layout resumes one byte past the end of the first line of the
			// current segment.
			int start = currentMenu2 == 0 ? segStart : pathX[ammo[currentMenu2]] + 1;
			int length = currentMenu2 == 0 ? segLen : segStart + segLen - start;
			Board.layoutText(spriteArray, sprite, frameData[row], start, length, x, y, 0);
		}
		return cooldowns2[0];
	}

	public static int drawSegmentFrom(Sprite[] spriteArray, Sprite sprite, int row, int col, int index, int x, int y, int extra) {
		if (row != cacheRow || col != cacheCol) {
			currentMenu2 = 0;
			lastKey2 = 0;
			cacheRow = row;
			cacheCol = col;
			fontIndex = (byte)index;
			lineHeight = spriteArray[index].getLineSpacing();
			clipMode = 0;
			charIndex = 0;
		}
		// Lays out again only when the requested segment has not been reached yet, that is extra
		// is at least currentMenu2.
		if (extra >= currentMenu2) {
			int segStart = getSegmentStart(row, col);
			int segLen = getSegmentLength(row, col, segStart);
			int start = currentMenu2 == 0 ? segStart : pathX[ammo[currentMenu2]] + 1;
			int length = currentMenu2 == 0 ? segLen : segStart + segLen - start;
			Board.layoutText(spriteArray, sprite, frameData[row], start, length, x, y, extra);
		}
		return reloadTimes[extra];
	}

	public static int layoutSegments(Sprite[] spriteArray, Sprite sprite, int row, int col, int index, int x, int y) {
		if (row != cacheRow || col != cacheCol) {
			currentMenu2 = 0;
			lastKey2 = 0;
			cacheRow = row;
			cacheCol = col;
			fontIndex = (byte)index;
			lineHeight = spriteArray[index].getLineSpacing();
			clipMode = 0;
			charIndex = 0;
		}
		// Lays the whole segment out in one go at fixed coordinates, using each return value of
		// layoutText as the position before the next piece; it stops once that position reaches
		// the last byte. Returns the segment counter it leaves behind.
		int segStart = getSegmentStart(row, col);
		int segLen = getSegmentLength(row, col, segStart);
		int n = 0;
		int start = segStart - 1;
		do {
			start++;
			int length = currentMenu2 == 0 ? segLen : segStart + segLen - start;
			start = Board.layoutText(spriteArray, sprite, frameData[row], start, length, 172, 216, n);
			n++;
		}
		while (start < segStart + segLen - 1);
		return currentMenu2;
	}

	static boolean drawTextLine(Graphics graphics, Sprite[] spriteArray, Sprite sprite, byte[] data, int start, int length, int x, int y, int width, int height, int index, int flags) {
		int baseX = x;
		Sprite.setGraphics(graphics);
		if (index >= currentMenu2) {
			int segStart = currentMenu2 == 0 ? start : pathX[ammo[currentMenu2]] + 1;
			Board.layoutText(spriteArray, sprite, data, segStart, currentMenu2 == 0 ? (length) : (start + length - segStart), width, height, index);
		}
		// Vertical placement: 0x10 keeps y, 0x20 moves the segment to the bottom of the box, and
		// otherwise it is centred, e.g. height 100 and segment height 40 add 30.
		if ((flags & 0x10) == 0) {
			if ((flags & 0x20) != 0)
				y += height - cooldowns2[index];
			else
				y += height - cooldowns2[index] >> 1;
		}
		// charIndex and fontIndex are switched to this segment's style and restored after the
		// loop, so later calls keep their own.
		byte savedCharIndex = charIndex;
		charIndex = segmentStyles[index];
		byte savedFontIndex = fontIndex;
		fontIndex = flags2[index];
		if ((counterV & 8) == 0)
			spriteArray[fontIndex].setPalette(flags3[index]);
		int segEnd = ammo[index + 1];
		for (int k = ammo[index]; k < segEnd; k++) {
			// Per line: flag 8 right-aligns and flag 1 centres inside width, e.g. width 120 and
			// line width 80 give x = baseX + 20.
			if ((flags & 8) != 0)
				x = baseX + width - lineWidths[k];
			else if ((flags & 1) != 0)
				x = baseX + (width - lineWidths[k] >> 1);
			int segBegin = (k == 0) ? start : pathX[k - 1] + 1;
			int fontBase = getFontBaseline(spriteArray[buffer[k]]);
			// counterV bits 0 to 2 draw a horizontal line through the middle of the text; bit 4
			// uses the line's own width, and bit 1 draws it under every line rather than only the
			// last.
			if ((counterV & 7) != 0) {
				int lineW = width;
				if ((counterV & 4) != 0)
					lineW = lineWidths[k];
				if (k == segEnd - 1 || (counterV & 1) != 0) {
					graphics.setColor(10031360);
					graphics.drawLine(baseX, y + fontBase + (lineHeight >> 1), baseX + lineW, y + fontBase + (lineHeight >> 1));
				}
			}
			// Text is drawn only when bit 0x10 of counterV is clear and busy2 is set; busy2 is set
			// on the way out of this method.
			if ((counterV & 0x10) == 0 && busy2)
				Board.drawText(spriteArray, sprite, data, segBegin, pathX[k] - segBegin, x, y + (fontBase - getFontBaseline(spriteArray[fontIndex])));
			if (k < segEnd - 1)
				y += lineHeight + fontBase;
		}

		charIndex = savedCharIndex;
		fontIndex = savedFontIndex;
		busy2 = true;
		// True when this segment ends exactly at the end of the given text, i.e. no further
		// segment follows.
		if (segmentEnds[index + 1] == start + length)
			return true;
		return false;
	}

	static void addLine() {
		lastKey2++;
		int length = pathX.length;
		// Grows the three line tables by 100 entries once the line count reaches their size,
		// keeping all three the same length. The old references are dropped before System.gc so
		// the old arrays can be reclaimed before the copies are installed.
		if (lastKey2 >= length) {
			int[][] is = new int[2][length + 100];
			byte[] bs = new byte[length + 100];
			for (int i = 0; i < length; i++) {
				is[0][i] = pathX[i];
				is[1][i] = lineWidths[i];
				bs[i] = buffer[i];
			}
			pathX = null;
			lineWidths = null;
			buffer = null;

			System.gc();

			pathX = is[0];
			lineWidths = is[1];
			buffer = bs;
		}
	}

	static void addSegment() {
		currentMenu2++;
		int length = segmentEnds.length;
		// Same growth scheme for the seven per-segment tables, by 10 entries at a time.
		if (currentMenu2 >= length) {
			int[][] is = new int[4][length + 10];
			byte[][] bs = new byte[3][length + 10];
			for (int i = 0; i < length; i++) {
				is[0][i] = segmentEnds[i];
				is[1][i] = ammo[i];
				is[2][i] = reloadTimes[i];
				is[3][i] = cooldowns2[i];
				bs[0][i] = segmentStyles[i];
				bs[1][i] = flags2[i];
				bs[2][i] = flags3[i];
			}
			segmentEnds = null;
			ammo = null;
			reloadTimes = null;
			cooldowns2 = null;
			segmentStyles = null;
			flags2 = null;
			flags3 = null;

			System.gc();

			segmentEnds = is[0];
			ammo = is[1];
			reloadTimes = is[2];
			cooldowns2 = is[3];
			segmentStyles = bs[0];
			flags2 = bs[1];
			flags3 = bs[2];
		}
	}

	static void drawCursor(Graphics graphics, Sprite[] spriteArray, Sprite sprite, byte[] data, int start, int length, int x, int y, int flags) {
		Sprite.setGraphics(graphics);
		// 0x2b covers the alignment bits 1, 2, 8 and 0x20; only then is the text laid out first,
		// to get the width and baseline the anchor shift needs.
		if ((flags & 0x2b) != 0) {
			Board.layoutText(spriteArray, sprite, data, start, length, 61440, 432, 0);
			charIndex = 0;
			if ((flags & 8) != 0)
				x -= lineWidths[lastKey2];
			else if ((flags & 1) != 0) {
				x -= lineWidths[lastKey2] >> 1;
			}
			if ((flags & 0x20) != 0)
				y -= getFontBaseline(spriteArray[fontIndex]);
			else if ((flags & 2) != 0)
				y -= getFontBaseline(spriteArray[fontIndex]) >> 1;
		}
		if ((counterV & 7) != 0) {
			int fontBase = getFontBaseline(spriteArray[buffer[lastKey2]]);
			int w = lineWidths[lastKey2];
			graphics.setColor(10031360);
			graphics.drawLine(x, y + fontBase + (lineHeight >> 1) - spriteArray[fontIndex].lineOffsets[0], x + w, y + fontBase + (lineHeight >> 1) - spriteArray[fontIndex].lineOffsets[0]);
		}
		// counterV bit 0x20 fills a black box behind the text, padded on every side by half the
		// line spacing.
		if ((counterV & 0x20) != 0) {
			int lineH;
			int half = (lineH = spriteArray[buffer[lastKey2]].getLineSpacing()) >> 1;
			graphics.setColor(0);
			graphics.fillRect(x - half, y - half, lineWidths[lastKey2] + (half << 1), getFontBaseline(spriteArray[buffer[lastKey2]]) + (half << 1));
		}
		if ((counterV & 0x10) == 0)
			Board.drawText(spriteArray, sprite, data, start, length, x, y);
	}

	static int getGlyphWidth(Sprite sprite, int index) {
		int width;
		// Widths and metrics are stored as unsigned bytes, so 0xFF reads as 255.
		return width = sprite.glyphWidths[index] & 0xFF;
	}

	static int getFontBaseline(Sprite sprite) {
		int base;
		return base = sprite.fontMetrics[0] & 0xFF;
	}

	/**
	 * Measures segment row of page 0 in pixels for the given font, recording each line's width in
	 * lineWidths; it returns the width of the last line. Every glyph adds its frame width,
	 * adjusted by its own offset, plus the spacing in glyphOffsets[0]; the last spacing is taken
	 * off at each line end.
	 */
	private static int measureText(Sprite sprite, int unusedArg, int row) {
		int segStart = getSegmentStart(0, row);
		int segLen = getSegmentLength(0, row, segStart);
		lastKey2 = 0;
		charIndex = 0;
		cacheRow = -1;
		byte[] bytes = frameData[0];
		int len = segLen; int start = segStart; byte[] text = bytes; Sprite spr = sprite; int width = 0;
		int end = start + len;
		Sprite.textY = getFontBaseline(sprite);
		for (int k = start; k < end; ) {
			int ch;
			if ((ch = readUtf8Char(text, k)) > 32) {
				int glyph = Sprite.charMap[ch] & 0xFF;
				width += getGlyphWidth(spr, spr.glyphFrames[glyph] & 0xFF) - spr.glyphOffsets[glyph] + spr.glyphOffsets[0];
				// A two-byte UTF-8 character steps over its second byte here, in addition to the
				// normal step.
				k += isMultiByteChar(text, k);
			} else if (ch == 32) {
				width += getGlyphWidth(spr, 0) + spr.glyphOffsets[0];
			} else if (ch == 10) {
				lineWidths[lastKey2] = width - spr.glyphOffsets[0];
				addLine();
				width = 0;
				Sprite.textY += spr.getLineSpacing() + Sprite.textY;
			}
			k++;
		}
		lineWidths[lastKey2] = width - spr.glyphOffsets[0];
		return lineWidths[lastKey2];
	}

	/**
	 * Writes the number's decimal digits right to left into buttonBytes, taking each from
	 * hexDigits, and returns the count. With digits 3, the number 7 gives hexDigits[0],
	 * hexDigits[0], hexDigits[7], so it is padded with zeros. A negative digits value gets one
	 * added per decimal digit of the number.
	 */
	static int formatNumber(int number, int unused, int digits) {
		if (digits < 0) {
			for (int n = number; n >= 1; n /= 10)
				digits++;

			if (number == 0)
				digits = 1;

		}
		for (int pos = digits; pos != 0; number /= 10) {
			buttonBytes[pos - 1] = hexDigits[number % 10];
			pos--;
		}

		return digits;
	}

	/**
	 * Decodes only two-byte UTF-8 sequences (lead byte 110xxxxx), e.g. 0xC3 0xA9 gives (3 << 6) |
	 * 0x29 = 233; any other byte is returned as its unsigned value. An index out of range gives 0.
	 */
	static int readUtf8Char(byte[] bytes, int index) {
		if (index <= -1 || index >= bytes.length)
			return 0;
		if ((bytes[index] & 0xe0) == 192)
			return (bytes[index] & 0x1f) << 6 | bytes[index + 1] & 0x3f;
		return bytes[index] & 0xff;
	}

	static int isMultiByteChar(byte[] bytes, int index) {
		if (index <= -1 || index >= bytes.length)
			return 0;
		if ((bytes[index] & 0xe0) == 192)
			return 1;
		return 0;
	}

	/**
	 * Tiles are 16 pixels wide; division truncates toward zero, so pixels -1 to -15 also map to
	 * tile 0.
	 */
	static int pixelToTile(int pixel) {
		return pixel / 16;
	}

	static int tileToPixel(int tile) {
		return tile << 4;
	}

	/**
	 * The data is row-major, two little-endian bytes per cell, but the result is indexed [x][y].
	 * With w = 10, cell (3, 2) is element 23 at byte 46, since << binds after the addition.
	 */
	static short[][] decodeShortGrid(byte[] data, byte[] header) {
		if (data == null || header == null)
			return null;
		int w = header[0] & 0xFF;
		int h = header[1] & 0xFF;
		short[][] ss = new short[w][h];
		for (int x = 0; x < w; x++) {
			for (int y = 0; y < h; y++)
				ss[x][y] = readShort(data, y * w + x << 1);

		}

		return ss;
	}

	/**
	 * Sets the area drawScrolled redraws to 240 by 432 pixels. A previous position of -1 makes the
	 * next drawScrolled redraw that whole area.
	 */
	static void createBackBuffer(int width, int height) {
		if (backBuffer != null) {
			backBuffer = null;
			backGraphics = null;
			System.gc();
		}
		clipStepX = 240;
		cameraX = 432;
		charge = -1;
		counterE = -1;
		int h = 448, w = 256;
		backGraphics = (backBuffer = Image.createImage(256, h)).getGraphics();
	}

	/**
	 * Tracks the last drawn position in charge and counterE. Moving x from 100 to 108 at the same
	 * y redraws the exposed strip from 340 to 348; the second strip has zero height because y did
	 * not change.
	 */
	static void drawScrolled(short[][] ss, Sprite sprite, int x, int y, int mode, int extra) {
		// close to the previous position: draw two strips; otherwise draw the whole area
		if (charge >= 0 && absValue(x - charge) < clipStepX && absValue(y - counterE) < cameraX) {
			int minX = x > charge ? charge : x;
			int minY = y > counterE ? counterE : y;
			int maxX = x + charge - minX;

			int maxY = y + counterE - minY;
			int destX = x > charge ? minX + clipStepX : minX;
			int destRight = destX + (maxX - minX);
			int destY = y > counterE ? maxY : minY;
			Board.drawTiles(ss, sprite, destX, destY, destRight, destY + cameraX, mode, extra);
			Board.drawTiles(ss, sprite, maxX, y > counterE ? minY + cameraX : minY, minX + clipStepX, y > counterE ? maxY + cameraX : maxY, mode, extra);
		} else {
			Board.drawTiles(ss, sprite, x, y, x + clipStepX, y + cameraX, mode, extra);
		}
		charge = x;
		counterE = y;
	}

	/**
	 * A new long array is all zeros, which counts as an active timer, so every slot is set to -1
	 * afterwards.
	 */
	static void resetTimers(int timerId) {
		longBuffer = new long[20];
		clearTimers();
	}

	private static void clearTimers() {
		for (int i = 0; i < longBuffer.length; i++)
			longBuffer[i] = -1L;
	}

	/**
	 * Claims the first free slot, stamps it with the current frame time and returns its index, or
	 * -1 when all 20 are in use.
	 */
	static int allocTimer() {
		for (int i = 0; i < longBuffer.length; i++) {
			if (longBuffer[i] == -1L) {
				longBuffer[i] = lastFrameTime;
				return i;
			}
		}
		return -1;
	}

	static void freeTimer(int timer) {
		if (isTimerActive(timer))
			longBuffer[timer] = -1L;
	}

	private static boolean isTimerActive(int timer) {
		if (timer < 0 || timer >= longBuffer.length || longBuffer[timer] == -1L)
			return false;
		return true;
	}

	/**
	 * An unknown or free timer always reports true. A running one reports true only once duration
	 * has passed since it last fired, and then restarts from the current frame time.
	 */
	static boolean checkTimer(int timer, int duration) {
		if (!isTimerActive(timer))
			return true;
		if (isTimerPaused(timer) || lastFrameTime < longBuffer[timer] + duration)
			return false;
		longBuffer[timer] = lastFrameTime;
		return true;
	}

	static void touchTimer(int timer) {
		if (isTimerActive(timer))
			longBuffer[timer] = lastFrameTime;
	}

	/**
	 * Resumes a paused timer: a timer started at 1000 and paused at 1300 holds -300; resumed at
	 * 5000 it becomes 4700, so 300 ms still count as elapsed.
	 */
	static void extendTimer(int timer) {
		if (isTimerPaused(timer))
			longBuffer[timer] = lastFrameTime + longBuffer[timer];
	}

	// a paused timer holds its negated elapsed time
	static boolean isTimerPaused(int timer) {
		if (isTimerActive(timer) && longBuffer[timer] < -1L)
			return true;
		return false;
	}

	/**
	 * Pauses every running timer by storing its negated elapsed time. The value is raised to at
	 * least 2 so that it stays below -1 and cannot be mistaken for a free slot.
	 */
	static void normalizeTimers() {
		for (int timer = 0; timer < longBuffer.length; timer++) {
			int id;
			if (isTimerActive(id = timer) && !isTimerPaused(id)) {
				int key = id; int elapsed = 0;
				if (isTimerActive(key)) {
					if (isTimerPaused(key))
						elapsed = -(int)longBuffer[key];
					else
						elapsed = (int)(lastFrameTime - longBuffer[key]);
				}
				int clamped = elapsed;
				if (elapsed < 2)
					clamped = 2;
				longBuffer[id] = -clamped;
			}
		}

	}

	/**
	 * Resumes every paused timer; running and free slots are left unchanged.
	 */
	static void advanceTimers() {
		for (int i = 0; i < longBuffer.length; i++)
			extendTimer(i);

	}

	static void sleepBriefly() {
		System.gc();
		try {
			Thread.sleep(100L);
		} catch (Exception exception) {}
	}

	/**
	 * Little-endian: low byte first. Returns the position after the bytes written, so writes can
	 * be chained.
	 */
	static int writeShort(byte[] bytes, int pos, short value) {
		bytes[pos++] = (byte)value;
		bytes[pos++] = (byte)(value >>> 8);
		return pos;
	}

	static int writeInt(byte[] bytes, int pos, int value) {
		bytes[pos++] = (byte)value;
		bytes[pos++] = (byte)(value >>> 8);
		bytes[pos++] = (byte)(value >>> 16);
		bytes[pos++] = (byte)(value >>> 24);
		return pos;
	}

	static short readShort(byte[] bytes, int pos) {
		return (short)(bytes[pos++] & 0xff | (bytes[pos] & 0xff) << 8);
	}

	static int readInt(byte[] bytes, int pos) {
		return bytes[pos++] & 0xff | (bytes[pos++] & 0xff) << 8 | (bytes[pos++] & 0xff) << 16 | (bytes[pos] & 0xff) << 24;
	}

	/**
	 * One linear congruential step on a state seeded from the clock; returns the upper 16 bits, 0
	 * to 65535.
	 */
	static int nextRandom() {
		return (rngState = 1664525 * rngState + 1013904223) >>> 16;
	}

	static int absValue(int value) {
		if (value > 0)
			return value;
		return -value;
	}

	/**
	 * Edges are inclusive, so rectangles that only touch count as intersecting.
	 */
	static boolean rectsIntersect(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		int bottom2;
		if ((bottom2 = y2 + h2) >= y1 && y1 + h1 >= y2 && x2 + w2 >= x1 && x1 + w1 >= x2)
			return true;
		return false;
	}
}
