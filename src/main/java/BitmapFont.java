import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BitmapFont {

    private int flags;
    public int frameCount;
    byte[] frameMaskA;
    byte[] frameMaskB;
    byte[] frameWidths;
    byte[] frameHeights;
    byte[] cellSpriteCounts;
    short[] cellFirstSprites;
    byte[] extraData;
    byte[] cellBoxes;
    byte[] pixelDataB;
    byte[] pixelDataC;
    byte[] pixelDataD;
    int spriteCount;
    byte[] spriteTable;
    public byte[] animFrameCounts;
    public short[] animFirstFrames;
    private int mapCount;
    public byte[] mapTable;
    public int paletteCount;
    private int[][] palettes;
    public int currentPalette;
    private short pixelFormat;
    private byte[] packedData;
    private short[] dataOffsets;
    private Image[][][] imageCache;
    byte[] frameFlags;
    // Set to 1 by the menu while it draws the scrolling promo entry, and back to 0 after.
    int textMode;

    // Maps Latin-1 characters 191..255 to glyph indexes
    private static final byte[] latinGlyphs = {
        118, 100, 101, 122, 102, 103, 0, 0, 104, 105, 106, 107, 0, 108, 109, 0,
        0, 0, 116, 110, 111, 121, 120, 112, 0, 0, 113, 114, 0, 115, 98, 0,
        117, 100, 101, 122, 102, 103, 0, 0, 104, 105, 106, 107, 99, 108, 109, 0,
        0, 0, 116, 110, 111, 121, 120, 112, 0, 0, 113, 114, 0, 115, 98, 0,
        117
    };
    // Pairs of (character code, glyph index) for the remaining supported characters
    private static final short[] charRemap = {
        169, 92, 170, 94, 176, 93, 186, 93, 161, 119, 260, 160, 261, 160, 280,
        161, 281, 161, 262, 162, 263, 162, 321, 163, 322, 163, 323, 164, 324,
        164, 346, 165, 347, 165, 377, 166, 378, 166, 379, 167, 380, 167, 304,
        168, 305, 40, 286, 169, 287, 169, 350, 170, 351, 170, 268, 171, 269,
        171, 270, 172, 271, 172, 282, 173, 283, 173, 327, 174, 328, 174, 344,
        175, 345, 175, 352, 176, 353, 176, 356, 177, 357, 177, 366, 178, 367,
        178, 381, 179, 382, 179
    };

    private byte[] plteCrcs;
    private byte[] trnsCrcs;
    private byte[] ihdrCrcs;
    private byte[] idatCrcs;
    private byte[] idatAdlers;
    private byte[] renderData;
    private int renderIndex;
    private int renderPalette;
    static int[] crcTable;
    public static int textWidth;
    public static int textHeight;

    public int lineSpacing = 4;
    public int charSpacing = 1;
    static int clipStart = -1;
    static int clipEnd = -1;
    static int maxLineChars = 20;
    static int lineCount = 0;
    static int[] lineBreaks = new int[maxLineChars];

    public BitmapFont(byte[] data, int offset) {
        parse(data, offset);
    }

    private void parse(byte[] data, int offset) {
        try {
            int off = offset;
            short magic = (short) ((data[off++] & 0xFF) + ((data[off++] & 0xFF) << 8));
            if (magic != 991) {
                return;
            }

            this.flags = (data[off++] & 0xFF) + ((data[off++] & 0xFF) << 8) + ((data[off++] & 0xFF) << 16) + ((data[off++] & 0xFF) << 24);

            if ((this.flags & 1) != 0) {
                this.frameCount = (data[off++] & 0xFF) + ((data[off++] & 0xFF) << 8);
                if (this.frameCount > 0) {
                    if ((this.flags & 2) != 0) {
                        this.frameMaskA = new byte[this.frameCount];
                        this.frameMaskB = new byte[this.frameCount];
                    }
                    this.frameWidths = new byte[this.frameCount];
                    this.frameHeights = new byte[this.frameCount];
                    for (int i = 0; i < this.frameCount; i++) {
                        if ((data[off] & 0xFF) == 255) {
                            off += 7;
                        } else {
                            if ((this.flags & 2) != 0) {
                                this.frameMaskA[i] = data[off++];
                                this.frameMaskB[i] = data[off++];
                            }
                            this.frameWidths[i] = data[off++];
                            this.frameHeights[i] = data[off++];
                        }
                    }
                }
            }

            if ((this.flags & 0x100) != 0) {
                this.spriteCount = (data[off++] & 0xFF) + ((data[off++] & 0xFF) << 8);
                if (this.spriteCount > 0) {
                    if ((this.flags & 0x400) != 0) {
                        this.spriteTable = new byte[this.spriteCount * 6];
                    } else {
                        this.spriteTable = new byte[this.spriteCount << 2];
                    }
                    System.arraycopy(data, off, this.spriteTable, 0, this.spriteTable.length);
                    off += this.spriteTable.length;
                }

                if ((this.flags & 0x8000) != 0) {
                    int cnt = (short) ((data[off++] & 0xFF) + ((data[off++] & 0xFF) << 8));
                    this.extraData = new byte[cnt << 2];
                    System.arraycopy(data, off, this.extraData, 0, this.extraData.length);
                    off += this.extraData.length;
                }

                int cellCount;
                if ((cellCount = (data[off++] & 0xFF) + ((data[off++] & 0xFF) << 8)) > 0) {
                    if ((this.flags & 0x800) != 0) {
                        this.cellSpriteCounts = new byte[cellCount];
                        this.cellFirstSprites = new short[cellCount];
                        for (int i = 0; i < cellCount; i++) {
                            this.cellSpriteCounts[i] = data[off++];
                            this.cellFirstSprites[i] = (short) ((data[off++] & 0xFF) + ((data[off++] & 0xFF) << 8));
                            if ((this.flags & 0x8000) != 0) {
                                off++;
                            }
                        }
                    }

                    if ((this.flags & 0x1000) == 0) {
                        this.cellBoxes = new byte[cellCount << 2];
                        System.arraycopy(data, off, this.cellBoxes, 0, this.cellBoxes.length);
                        off += this.cellBoxes.length;
                    }

                    if ((this.flags & 0x2000) != 0) {
                        this.pixelDataB = new byte[cellCount << 2];
                        System.arraycopy(data, off, this.pixelDataB, 0, this.pixelDataB.length);
                        off += this.pixelDataB.length;
                    }
                }
            }

            if ((this.flags & 0x10000) != 0) {
                this.mapCount = (data[off++] & 0xFF) + ((data[off++] & 0xFF) << 8);
                if (this.mapCount > 0) {
                    this.mapTable = new byte[this.mapCount * 5];
                    System.arraycopy(data, off, this.mapTable, 0, this.mapTable.length);
                    off += this.mapTable.length;
                }
                int animCount;
                if ((animCount = (data[off++] & 0xFF) + ((data[off++] & 0xFF) << 8)) > 0 && (this.flags & 0x80000) != 0) {
                    this.animFrameCounts = new byte[animCount];
                    this.animFirstFrames = new short[animCount];
                    for (int i = 0; i < animCount; i++) {
                        this.animFrameCounts[i] = data[off++];
                        this.animFirstFrames[i] = (short) ((data[off++] & 0xFF) + ((data[off++] & 0xFF) << 8));
                    }
                }
            }

            if (this.frameCount > 0) {
                if ((this.flags & 0x1000000) != 0) {
                    short paletteFormat = (short) ((data[off++] & 0xFF) + ((data[off++] & 0xFF) << 8));
                    this.paletteCount = data[off++] & 0xFF;
                    int colorCount = data[off++] & 0xFF;
                    this.palettes = new int[this.paletteCount][];
                    for (int i = 0; i < this.paletteCount; i++) {
                        this.palettes[i] = new int[colorCount];
                        if (paletteFormat == 25861) {
                            // RGB565 entries; magenta (0xF81F) is transparent
                            for (int j = 0; j < colorCount; j++) {
                                int lowByte;
                                int color565 = (lowByte = data[off++] & 0xFF) + ((data[off++] & 0xFF) << 8);
                                int alpha = color565 == '\uf81f' ? 0 : -16777216;
                                this.palettes[i][j] = alpha | (color565 & 0xF800) << 8 | (color565 & 2016) << 5 | (color565 & 31) << 3;
                            }
                        }
                    }

                    this.pixelFormat = (short) ((data[off++] & 0xFF) + ((data[off++] & 0xFF) << 8));
                    if (this.frameCount > 0) {
                        this.dataOffsets = new short[this.frameCount];
                        int totalSize = 0;
                        int localOffset = off;
                        for (int i = 0; i < this.frameCount; i++) {
                            int len = (data[localOffset++] & 0xFF) + ((data[localOffset++] & 0xFF) << 8);
                            this.dataOffsets[i] = (short) totalSize;
                            localOffset += len;
                            totalSize += len;
                        }

                        this.packedData = new byte[totalSize];
                        for (int i = 0; i < this.frameCount; i++) {
                            int len = (data[off++] & 0xFF) + ((data[off++] & 0xFF) << 8);
                            System.arraycopy(data, off, this.packedData, this.dataOffsets[i] & '\uffff', len);
                            off += len;
                        }

                        this.frameFlags = new byte[this.frameCount];
                        System.arraycopy(data, off, this.frameFlags, 0, this.frameCount);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    public static int mapAlignment(int i) {
        if ((i & 3) == 0) {
            return 0;
        } else if ((i & 3) == 3) {
            return 3;
        } else if ((i & 1) != 0) {
            return 1;
        } else {
            return (i & 2) != 0 ? 2 : 4;
        }
    }

    public final void releasePacked() {
        this.packedData = null;
        this.dataOffsets = null;
    }

    private byte[] unpackPixels(int index) {
        if (this.packedData != null && this.dataOffsets != null) {
            int w = this.frameWidths[index] & 0xFF;
            int h = this.frameHeights[index] & 0xFF;
            // room for the whole frame and the spare pixels of a last packed byte
            byte[] result = new byte[Math.max(2048, w * h + 7)];
            int[] palette;
            if ((palette = this.palettes[this.currentPalette]) == null) {
                return null;
            } else {
                byte[] src = this.packedData;
                int pos = this.dataOffsets[index] & '\uffff';
                int dest = 0;
                int total = w * h;
                int value;
                int run;
                int val;
                if (this.pixelFormat == 10225) {
                    // Run-length encoded: values above 127 start a run of the next byte
                    while (dest < total) {
                        if ((value = src[pos++] & 255) > 127) {
                            val = src[pos++] & 255;
                            run = value - 128;
                            while ((value = run--) > 0) {
                                result[dest++] = (byte) val;
                            }
                        } else {
                            result[dest++] = (byte) value;
                        }
                    }
                } else if (this.pixelFormat == 5632) {
                    while (dest < total) {
                        result[dest++] = (byte) (src[pos] >> 4 & 15);
                        result[dest++] = (byte) (src[pos] & 15);
                        ++pos;
                    }
                } else if (this.pixelFormat == 1024) {
                    while (dest < total) {
                        result[dest++] = (byte) (src[pos] >> 6 & 3);
                        result[dest++] = (byte) (src[pos] >> 4 & 3);
                        result[dest++] = (byte) (src[pos] >> 2 & 3);
                        result[dest++] = (byte) (src[pos] & 3);
                        ++pos;
                    }
                } else if (this.pixelFormat == 512) {
                    while (dest < total) {
                        result[dest++] = (byte) (src[pos] >> 7 & 1);
                        result[dest++] = (byte) (src[pos] >> 6 & 1);
                        result[dest++] = (byte) (src[pos] >> 5 & 1);
                        result[dest++] = (byte) (src[pos] >> 4 & 1);
                        result[dest++] = (byte) (src[pos] >> 3 & 1);
                        result[dest++] = (byte) (src[pos] >> 2 & 1);
                        result[dest++] = (byte) (src[pos] >> 1 & 1);
                        result[dest++] = (byte) (src[pos] & 1);
                        ++pos;
                    }
                }

                return result;
            }
        } else {
            return null;
        }
    }

    private byte[] mirrorHorizontal(int frameIndex, byte[] pixels) {
        byte[] result = new byte[pixels.length];
        System.arraycopy(pixels, 0, result, 0, pixels.length);
        int w = this.frameWidths[frameIndex] & 255;
        int h = this.frameHeights[frameIndex] & 255;
        int half = w >> 1;
        int offset = 0;
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < half; col++) {
                byte tmp = result[offset + col];
                result[offset + col] = result[offset + w - col - 1];
                result[offset + w - col - 1] = tmp;
            }
            offset += w;
        }
        return result;
    }

    private byte[] mirrorVertical(int frameIndex, byte[] pixels) {
        byte[] result = new byte[pixels.length];
        System.arraycopy(pixels, 0, result, 0, pixels.length);
        int w = this.frameWidths[frameIndex] & 255;
        int h = this.frameHeights[frameIndex] & 255;
        int half = h >> 1;
        for (int col = 0; col < w; col++) {
            for (int row = 0; row < half; row++) {
                byte tmp = result[row * w + col];
                result[row * w + col] = result[(h - row - 1) * w + col];
                result[(h - row - 1) * w + col] = tmp;
            }
        }
        return result;
    }

    private Image renderFrame(int frameIndex, int palIndex, byte[] pixels) {
        this.renderData = pixels;
        this.renderIndex = frameIndex;
        this.renderPalette = palIndex;
        Image img = encodePng(palIndex, this.frameWidths[frameIndex] & 255, this.frameHeights[frameIndex] & 255, true);
        this.renderData = null;
        this.renderIndex = -1;
        this.renderPalette = -1;
        return img;
    }

    private int writeRows(byte[] buf, int offset) {
        int pos = offset;
        int w = this.frameWidths[this.renderIndex] & 255;
        int h = this.frameHeights[this.renderIndex] & 255;
        for (int row = 0; row < h; row++) {
            buf[pos++] = 0;
            System.arraycopy(this.renderData, row * w, buf, pos, w);
            pos += w;
        }
        return pos;
    }

    private int getChunkCrc(int type) {
        int crc = 0;
        switch (type) {
            case 0:
                crc = (this.ihdrCrcs[this.renderIndex * 4 + 3] & 255) << 24
                        | (this.ihdrCrcs[this.renderIndex * 4 + 2] & 255) << 16
                        | (this.ihdrCrcs[this.renderIndex * 4 + 1] & 255) << 8
                        | this.ihdrCrcs[this.renderIndex * 4 + 0] & 255;
                break;
            case 1:
                crc = (this.plteCrcs[this.renderPalette * 4 + 3] & 255) << 24
                        | (this.plteCrcs[this.renderPalette * 4 + 2] & 255) << 16
                        | (this.plteCrcs[this.renderPalette * 4 + 1] & 255) << 8
                        | this.plteCrcs[this.renderPalette * 4 + 0] & 255;
                break;
            case 2:
                crc = (this.trnsCrcs[this.renderPalette * 4 + 3] & 255) << 24
                        | (this.trnsCrcs[this.renderPalette * 4 + 2] & 255) << 16
                        | (this.trnsCrcs[this.renderPalette * 4 + 1] & 255) << 8
                        | this.trnsCrcs[this.renderPalette * 4 + 0] & 255;
                break;
            case 3:
                crc = (this.idatCrcs[this.renderIndex * 4 + 3] & 255) << 24
                        | (this.idatCrcs[this.renderIndex * 4 + 2] & 255) << 16
                        | (this.idatCrcs[this.renderIndex * 4 + 1] & 255) << 8
                        | this.idatCrcs[this.renderIndex * 4 + 0] & 255;
                break;
            case 4:
                crc = (this.idatAdlers[this.renderIndex * 4 + 3] & 255) << 24
                        | (this.idatAdlers[this.renderIndex * 4 + 2] & 255) << 16
                        | (this.idatAdlers[this.renderIndex * 4 + 1] & 255) << 8
                        | this.idatAdlers[this.renderIndex * 4 + 0] & 255;
        }
        return crc;
    }

    // Builds an indexed-colour PNG (IHDR, PLTE, tRNS, stored IDAT, IEND) from the current render data
    private Image encodePng(int palIndex, int width, int height, boolean computeCrc) {
        byte[] png = null;
        try {
            int paletteSize = this.palettes[palIndex].length;
            int rawSize = 45 + paletteSize * 3 + 12 + paletteSize + 23;
            int idatRawSize = (width + 1) * height;
            png = new byte[rawSize + idatRawSize + 12];
            int pos = 0;
            byte[] PNG_SIG = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
            System.arraycopy(PNG_SIG, 0, png, 0, 8);
            pos += 8;

            int crc;
            png[pos++] = 0;
            png[pos++] = 0;
            png[pos++] = 0;
            png[pos++] = 13;
            png[pos++] = 73;
            png[pos++] = 72;
            png[pos++] = 68;
            png[pos++] = 82;
            png[pos++] = (byte) (width >> 24 & 255);
            png[pos++] = (byte) (width >> 16 & 255);
            png[pos++] = (byte) (width >> 8 & 255);
            png[pos++] = (byte) (width & 255);
            png[pos++] = (byte) (height >> 24 & 255);
            png[pos++] = (byte) (height >> 16 & 255);
            png[pos++] = (byte) (height >> 8 & 255);
            png[pos++] = (byte) (height & 255);
            png[pos++] = 8;
            png[pos++] = 3;
            png[pos++] = 0;
            png[pos++] = 0;
            png[pos++] = 0;
            if (computeCrc) {
                crc = this.crc32Of(png, 12, 17);
            } else {
                crc = this.getChunkCrc(0);
            }

            png[pos++] = (byte) (crc >> 24 & 255);
            png[pos++] = (byte) (crc >> 16 & 255);
            png[pos++] = (byte) (crc >> 8 & 255);
            png[pos++] = (byte) (crc & 255);
            int chunkValue;
            png[pos++] = (byte) ((chunkValue = this.palettes[palIndex].length * 3) >> 24 & 255);
            png[pos++] = (byte) (chunkValue >> 16 & 255);
            png[pos++] = (byte) (chunkValue >> 8 & 255);
            png[pos++] = (byte) (chunkValue & 255);
            png[pos++] = 80;
            png[pos++] = 76;
            png[pos++] = 84;
            png[pos++] = 69;

            for (int i = 0; i < this.palettes[palIndex].length; i++) {
                chunkValue = this.palettes[palIndex][i];
                png[pos++] = (byte) (chunkValue >> 16 & 255);
                png[pos++] = (byte) (chunkValue >> 8 & 255);
                png[pos++] = (byte) (chunkValue >> 0 & 255);
            }

            if (computeCrc) {
                crc = this.crc32Of(png, 37, pos - 37);
            } else {
                crc = this.getChunkCrc(1);
            }

            png[pos++] = (byte) (crc >> 24 & 255);
            png[pos++] = (byte) (crc >> 16 & 255);
            png[pos++] = (byte) (crc >> 8 & 255);
            png[pos++] = (byte) (crc & 255);
            png[pos++] = (byte) ((chunkValue = paletteSize) >> 24 & 255);
            png[pos++] = (byte) (chunkValue >> 16 & 255);
            png[pos++] = (byte) (chunkValue >> 8 & 255);
            png[pos++] = (byte) (chunkValue & 255);
            int trnsOff = pos;
            png[pos++] = 116;
            png[pos++] = 82;
            png[pos++] = 78;
            png[pos++] = 83;

            // Colour 0xF800F8 (converted magenta) is fully transparent
            for (int i = 0; i < this.palettes[palIndex].length; i++) {
                int color = this.palettes[palIndex][i];
                if ((color >> 16 & 255) == 248 && (color >> 8 & 255) == 0 && (color >> 0 & 255) == 248) {
                    png[pos++] = 0;
                } else {
                    png[pos++] = -1;
                }
            }

            if (computeCrc) {
                crc = this.crc32Of(png, trnsOff, pos - trnsOff);
            } else {
                crc = this.getChunkCrc(2);
            }

            png[pos++] = (byte) (crc >> 24 & 255);
            png[pos++] = (byte) (crc >> 16 & 255);
            png[pos++] = (byte) (crc >> 8 & 255);
            png[pos++] = (byte) (crc & 255);
            chunkValue = (width + 1) * height + 11;
            png[pos++] = (byte) (chunkValue >> 24 & 255);
            png[pos++] = (byte) (chunkValue >> 16 & 255);
            png[pos++] = (byte) (chunkValue >> 8 & 255);
            png[pos++] = (byte) (chunkValue & 255);
            int idatOff = pos;
            png[pos++] = 73;
            png[pos++] = 68;
            png[pos++] = 65;
            png[pos++] = 84;
            png[pos++] = 120;
            png[pos++] = -100;
            png[pos++] = 1;
            int rawLen = (width + 1) * height;
            png[pos++] = (byte) (rawLen >> 0 & 255);
            png[pos++] = (byte) (rawLen >> 8 & 255);
            png[pos++] = (byte) (~rawLen >> 0 & 255);
            png[pos++] = (byte) (~rawLen >> 8 & 255);
            int rowStart = pos;
            pos = this.writeRows(png, pos);
            if (!computeCrc) {
                crc = this.getChunkCrc(4);
            } else {
                crc = adler32(1, png, rowStart, pos - rowStart);
            }

            png[pos++] = (byte) (crc >> 24 & 255);
            png[pos++] = (byte) (crc >> 16 & 255);
            png[pos++] = (byte) (crc >> 8 & 255);
            png[pos++] = (byte) (crc & 255);
            if (computeCrc) {
                crc = this.crc32Of(png, idatOff, pos - idatOff);
            } else {
                crc = this.getChunkCrc(3);
            }

            png[pos++] = (byte) (crc >> 24 & 255);
            png[pos++] = (byte) (crc >> 16 & 255);
            png[pos++] = (byte) (crc >> 8 & 255);
            png[pos++] = (byte) (crc & 255);
            byte[] IEND_CHUNK = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
            System.arraycopy(IEND_CHUNK, 0, png, pos, 12);
            pos += 12;
            return Image.createImage(png, 0, pos);
        } catch (Exception e) {
            return null;
        }
    }

    private int crc32Of(byte[] data, int offset, int len) {
        return ~this.updateCrc(-1, data, offset, len);
    }

    private static int adler32(int adler, byte[] buf, int off, int len) {
        if (buf == null) {
            return 1;
        }

        int s1 = adler & '\uffff';
        int s2 = adler >> 16 & '\uffff';
        while (len > 0) {
            int k = len < 5552 ? len : 5552;
            len -= k;

            while (k >= 16) {
                s1 += buf[off++] & 255;
                s2 += s1;
                s1 += buf[off++] & 255;
                s2 += s1;
                s1 += buf[off++] & 255;
                s2 += s1;
                s1 += buf[off++] & 255;
                s2 += s1;
                s1 += buf[off++] & 255;
                s2 += s1;
                s1 += buf[off++] & 255;
                s2 += s1;
                s1 += buf[off++] & 255;
                s2 += s1;
                s1 += buf[off++] & 255;
                s2 += s1;
                s1 += buf[off++] & 255;
                s2 += s1;
                s1 += buf[off++] & 255;
                s2 += s1;
                s1 += buf[off++] & 255;
                s2 += s1;
                s1 += buf[off++] & 255;
                s2 += s1;
                s1 += buf[off++] & 255;
                s2 += s1;
                s1 += buf[off++] & 255;
                s2 += s1;
                s1 += buf[off++] & 255;
                s2 += s1;
                s1 += buf[off++] & 255;
                s2 += s1;
                k -= 16;
            }

            if (k != 0) {
                do {
                    s1 += buf[off++] & 255;
                    s2 += s1;
                } while (--k != 0);
            }

            s1 %= 65521;
            s2 %= 65521;
        }

        return s2 << 16 | s1;
    }

    private static void initCrcTable() {
        crcTable = new int[256];

        for (int n = 0; n < 256; n++) {
            int c = n;

            for (int k = 0; k < 8; k++) {
                if ((c & 1) != 0) {
                    c = -306674912 ^ c >>> 1;
                } else {
                    c >>>= 1;
                }
            }

            crcTable[n] = c;
        }

    }

    private int updateCrc(int crc, byte[] buf, int offset, int len) {
        int c = crc;
        if (crcTable == null) {
            initCrcTable();
        }

        int endOffset = offset + len;

        for (int n = offset; n < endOffset; n++) {
            c = crcTable[(c ^ buf[n] & 255) & 255] ^ c >>> 8;
        }

        return c;
    }

    public final void cacheFrames(int palette, int frameStart, int frameEnd, int sourcePalette) {
        if (this.frameCount != 0) {
            if (frameEnd == -1) {
                frameEnd = this.frameCount - 1;
            }
            if (this.imageCache == null) {
                this.imageCache = new Image[this.paletteCount][][];
            }

            if ((this.flags & 16777216) != 0) {
                if (this.imageCache[palette] == null) {
                    this.imageCache[palette] = new Image[this.frameCount][4];
                }
                if (sourcePalette >= 0) {
                    for (int i = frameStart; i <= frameEnd; i++) {
                        if (this.imageCache[sourcePalette][i] != null) {
                            this.imageCache[palette][i] = this.imageCache[sourcePalette][i];
                        }
                    }
                } else {
                    int savedPalette = this.currentPalette;
                    this.currentPalette = palette;
                    for (int i = frameStart; i <= frameEnd;) {
                        int w = this.frameWidths[i] & 255;
                        int h = this.frameHeights[i] & 255;
                        if (w > 0 && h > 0) {
                            byte[] pixels = this.unpackPixels(i);
                            if (pixels != null) {
                                if ((this.frameFlags[i] & 1) != 0) {
                                    this.imageCache[palette][i][0] = this.renderFrame(i, this.currentPalette, pixels);
                                }
                                if ((this.frameFlags[i] & 2) != 0) {
                                    this.imageCache[palette][i][1] = this.renderFrame(i, this.currentPalette,
                                            this.mirrorHorizontal(i, pixels));
                                }
                                if ((this.frameFlags[i] & 4) != 0) {
                                    this.imageCache[palette][i][2] = this.renderFrame(i, this.currentPalette,
                                            this.mirrorVertical(i, pixels));
                                }
                                if ((this.frameFlags[i] & 8) != 0) {
                                    this.imageCache[palette][i][3] = this.renderFrame(i, this.currentPalette,
                                            this.mirrorVertical(i, this.mirrorHorizontal(i, pixels)));
                                }
                            }
                        }
                        i++;
                    }
                    this.currentPalette = savedPalette;
                }
            }
        }
    }

    public final int getAnimFrameCount(int i) {
        return this.animFrameCounts[i] & 255;
    }

    private int getCellSpriteCount(int i) {
        return this.cellSpriteCounts[i] & 255;
    }

    public final void drawCellSprites(Graphics g, int cellIdx, int x, int y, int flags, int reserved1, int reserved2) {
        int count = this.getCellSpriteCount(cellIdx);
        for (int i = 0; i < count; i++) {
            this.drawSprite(g, cellIdx, i, x, y, flags);
        }
    }

    private void drawSprite(Graphics g, int cellIdx, int spriteIdx, int x, int y, int flags) {
        int spriteFlags;
        int entry;
        if ((this.flags & 1024) != 0) {
            entry = (this.cellFirstSprites[cellIdx] + spriteIdx) * 6;
            spriteFlags = this.spriteTable[entry + 5] & 255;
        } else {
            entry = this.cellFirstSprites[cellIdx] + spriteIdx << 2;
            spriteFlags = this.spriteTable[entry + 3] & 255;
        }

        int frameIdx = this.spriteTable[entry] & 255;
        int sx, sy;
        if ((this.flags & 1024) != 0) {
            if ((flags & 1) != 0) {
                sx = x - (short) ((this.spriteTable[entry + 1] & 255) + ((this.spriteTable[entry + 2] & 255) << 8));
            } else {
                sx = x + (short) ((this.spriteTable[entry + 1] & 255) + ((this.spriteTable[entry + 2] & 255) << 8));
            }

            if ((flags & 2) != 0) {
                sy = y - (short) ((this.spriteTable[entry + 3] & 255) + ((this.spriteTable[entry + 4] & 255) << 8));
            } else {
                sy = y + (short) ((this.spriteTable[entry + 3] & 255) + ((this.spriteTable[entry + 4] & 255) << 8));
            }
        } else {
            if ((flags & 1) != 0) {
                sx = x - this.spriteTable[entry + 1];
            } else {
                sx = x + this.spriteTable[entry + 1];
            }

            if ((flags & 2) != 0) {
                sy = y - this.spriteTable[entry + 2];
            } else {
                sy = y + this.spriteTable[entry + 2];
            }
        }

        if ((flags & 1) != 0) {
            sx -= this.frameWidths[frameIdx] & 255;
        }

        if ((flags & 2) != 0) {
            sy -= this.frameHeights[frameIdx] & 255;
        }

        this.drawFrame(g, frameIdx, sx, sy, flags ^ spriteFlags & 15);
    }

    public final void drawFrame(Graphics g, int frameIndex, int x, int y, int flags) {
        int w = this.frameWidths[frameIndex] & 255;
        int h = this.frameHeights[frameIndex] & 255;
        if (w > 0 && h > 0) {
            if ((this.flags & 16777216) != 0) {
                Image img = null;
                if (this.imageCache == null
                        || this.imageCache[this.currentPalette] == null
                        || this.imageCache[this.currentPalette][frameIndex] == null) {
                    return;
                }

                if (this.imageCache[this.currentPalette][frameIndex][flags & 3] != null) {
                    img = this.imageCache[this.currentPalette][frameIndex][flags & 3];
                } else {
                    img = this.imageCache[this.currentPalette][frameIndex][0];
                }

                if (img == null) {
                    return;
                }

                g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public final void getBounds(int index, int flags, int boxSet, int[] result) {
        byte[] boxes = new byte[4];
        if (boxSet == 3) {
            boxes = this.cellBoxes;
        }

        if (boxSet == 1) {
            boxes = this.pixelDataC;
        } else if (boxSet == 0) {
            boxes = this.pixelDataB;
        } else if (boxSet == 0) {
            boxes = this.pixelDataD;
        }

        int base = index << 2;
        byte left = boxes[base + 0];
        byte top = boxes[base + 1];
        int boxWidth = boxes[base + 2] & 255;
        int boxHeight = boxes[base + 3] & 255;
        if ((flags & 1) != 0) {
            result[0] = -left;
            result[2] = -(left + boxWidth);
            if (result[0] > result[2]) {
                int tmp = result[0];
                result[0] = result[2];
                result[2] = tmp;
            }
        } else {
            result[0] = left;
            result[2] = left + boxWidth;
        }

        if ((flags & 2) != 0) {
            result[1] = -top;
            result[3] = -(top + boxHeight);
            if (result[1] > result[3]) {
                int tmp = result[1];
                result[1] = result[3];
                result[3] = tmp;
            }
        } else {
            result[1] = top;
            result[3] = top + boxHeight;
        }

        result[6] = index << 16 | flags & 3;
    }

    private int getAdvanceWidth(int index) {
        return this.cellBoxes[index * 4 + 2] & 255;
    }

    private int getAdvanceHeight(int index) {
        return this.cellBoxes[index * 4 + 3] & 255;
    }

    private int getBaseline(int index) {
        return this.cellBoxes[index * 4 + 1];
    }

    // '|' breaks a line, '[' / ']' / '~n' switch palettes, '^' skips the next character
    private void measureLayout(String text) {
        textWidth = 0;
        textHeight = this.getAdvanceHeight(0);
        int lineWidth = 0;
        int start = clipStart >= 0 ? clipStart : 0;
        int end = clipEnd >= 0 ? clipEnd : text.length();

        int ch;
        for (int idx = start; idx < end; idx++) {
            if ((ch = text.charAt(idx)) == 32) {
                lineWidth += this.charSpacing + this.getAdvanceWidth(0);
            } else if (ch == 124) {
                if (lineWidth > textWidth) {
                    textWidth = lineWidth;
                }
                lineWidth = 0;
                textHeight += this.lineSpacing + this.getAdvanceHeight(0);
            } else if (ch != 94 && ch != 126) {
                if (ch == 91 || ch == 93) {
                    continue;
                }

                if (ch == 123) {
                    ch = 92;
                } else if (ch == 125) {
                    ch = '\u0003';
                } else if (ch >= 33 && ch <= 122) {
                    ch -= 33;
                } else if (ch >= 191 && ch <= 255) {
                    ch = latinGlyphs[ch - 191];
                } else if (ch >= 1040 && ch <= 1071) {
                    ch = 128 + ch - 1040;
                } else if (ch >= 1072 && ch <= 1103) {
                    ch = 128 + ch - 1072;
                } else {
                    int j;
                    for (j = 0; j < charRemap.length; j += 2) {
                        if (ch == charRemap[j]) {
                            ch = charRemap[j + 1];
                            break;
                        }
                    }
                    if (j >= charRemap.length) {
                        continue;
                    }
                }

                lineWidth += this.charSpacing + this.getAdvanceWidth(ch);
            } else {
                idx++;
            }
        }

        if (lineWidth > textWidth) {
            textWidth = lineWidth;
        }
    }

    final int measureWidth(String text) {
        this.measureLayout(text);
        return textWidth;
    }

    final void drawText(Graphics g, String text, int x, int y, int flags) {
        int top = y - this.getBaseline(0);
        if ((flags & 43) != 0) {
            this.measureLayout(text);
            if ((flags & 8) != 0) {
                x -= textWidth;
            } else if ((flags & 1) != 0) {
                x -= textWidth >> 1;
            }

            if ((flags & 32) != 0) {
                top -= textHeight;
            } else if ((flags & 2) != 0) {
                top -= textHeight >> 1;
            }
        }

        int tx = x;
        int ty = top;
        int savedPalette = this.currentPalette;
        int start = clipStart >= 0 ? clipStart : 0;
        int end = clipEnd >= 0 ? clipEnd : text.length();
        int idx = start;

        while (idx < end) {
            int ch;
            if ((ch = text.charAt(idx)) == 32) {
                tx += this.charSpacing + this.getAdvanceWidth(0);
            } else if (ch == 124) {
                tx = x;
                ty += this.lineSpacing + this.getAdvanceHeight(0);
            } else if (ch == 91) {
                this.currentPalette = 1;
                savedPalette = this.currentPalette;
            } else if (ch == 93) {
                this.currentPalette = 0;
                savedPalette = this.currentPalette;
            } else if (ch == 126) {
                idx++;
                this.currentPalette = text.charAt(idx) - 48;
                savedPalette = this.currentPalette;
            } else if (ch == 94) {
                idx++;
            } else {
                if (ch == 123) {
                    ch = 92;
                } else if (ch == 125) {
                    ch = '\u0003';
                } else if (ch >= 33 && ch <= 122) {
                    ch -= 33;
                } else if (ch >= 191 && ch <= 255) {
                    ch = latinGlyphs[ch - 191];
                } else if (ch >= 1040 && ch <= 1071) {
                    ch = 128 + ch - 1040;
                } else if (ch >= 1072 && ch <= 1103) {
                    ch = 128 + ch - 1072;
                } else {
                    int k;
                    for (k = 0; k < charRemap.length; k += 2) {
                        if (ch == charRemap[k]) {
                            ch = charRemap[k + 1];
                            break;
                        }
                    }
                    if (k >= charRemap.length) {
                        ++idx;
                        continue;
                    }
                }

                this.drawCellSprites(g, ch, tx, ty, 0, 0, 0);
                tx += this.charSpacing + this.getAdvanceWidth(ch);
            }

            idx++;
        }

        this.currentPalette = savedPalette;
        clipStart = -1;
        clipEnd = -1;
    }

    // Splits text into lines no wider than maxWidth, storing each line's end index in lineBreaks
    private void wrapLines(String text, int maxWidth) {
        int lineWidth = 0;
        int lastSpaceWidth = 0;
        int length = text.length();
        lineCount = 0;
        // a text of n characters has at most n + 1 lines
        if (lineBreaks.length <= length) {
            lineBreaks = new int[length + 1];
        }

        for (int i = 0; i < length; i++) {
            int ch;
            if ((ch = text.charAt(i)) == 32) {
                lastSpaceWidth = lineWidth;
                lineBreaks[lineCount] = i;
                lineWidth += this.charSpacing + this.getAdvanceWidth(0);
            } else if (ch == 124) {
                lineWidth = 0;
                lastSpaceWidth = 0;
                lineBreaks[lineCount++] = i;
            } else if (ch != 94 && ch != 126) {
                if (ch == 91 || ch == 93) {
                    continue;
                }

                if (ch == 123) {
                    ch = 92;
                } else if (ch == 125) {
                    ch = '\u0003';
                } else if (ch >= 33 && ch <= 122) {
                    ch -= 33;
                } else if (ch >= 191 && ch <= 255) {
                    ch = latinGlyphs[ch - 191];
                } else if (ch >= 1040 && ch <= 1071) {
                    ch = 128 + ch - 1040;
                } else if (ch >= 1072 && ch <= 1103) {
                    ch = 128 + ch - 1072;
                } else {
                    int j;
                    for (j = 0; j < charRemap.length; j += 2) {
                        if (ch == charRemap[j]) {
                            ch = charRemap[j + 1];
                            break;
                        }
                    }
                    if (j >= charRemap.length) {
                        continue;
                    }
                }

                lineWidth += this.charSpacing + this.getAdvanceWidth(ch);
                if (lineWidth > maxWidth) {
                    lineWidth = lineWidth - lastSpaceWidth - this.charSpacing;
                    lastSpaceWidth = 0;
                    ++lineCount;
                }
            } else {
                ++i;
            }
        }

        lineBreaks[lineCount++] = length;
    }

    final int drawWrapped(Graphics g, String text, int x, int y, int width,
                          int scroll, int maxLines, int charLimit, int align, int mode, boolean newText) {
        int charsDrawn = 0;
        int scrollX = 0;
        if (newText) {
            this.wrapLines(text, width);
        }

        int lineHeight = this.lineSpacing + this.getAdvanceHeight(0);
        int totalHeight;
        if (mode == 2 || mode == 3) {
            totalHeight = lineHeight * maxLines - this.lineSpacing;
        } else {
            totalHeight = lineHeight * lineCount - this.lineSpacing;
        }

        if (mode == 0 || mode == 2) {
            if ((align & 2) != 0) {
                y -= totalHeight >> 1;
            } else if ((align & 32) != 0) {
                y -= totalHeight;
            }

            if (mode == 0) {
                scroll = 0;
                maxLines = lineCount;
            }

            int savedPalette = this.currentPalette;

            for (int i = scroll; i < (scroll + maxLines > lineCount ? lineCount : scroll + maxLines); i++) {
                if (i >= 0) {
                    clipStart = i > 0 ? lineBreaks[i - 1] + 1 : 0;
                    clipEnd = lineBreaks[i];
                    if (charLimit != -1 && charsDrawn + clipEnd - clipStart > charLimit) {
                        clipEnd = clipStart + (charLimit - charsDrawn);
                    }

                    charsDrawn += clipEnd - clipStart;
                    this.drawText(g, text, x, y + (i - scroll) * lineHeight, align & 13 | 16);
                }
            }

            this.currentPalette = savedPalette;
            clipStart = -1;
            clipEnd = -1;
        }

        return mode != 2 && mode != 3 ? totalHeight : lineCount;
    }
}
