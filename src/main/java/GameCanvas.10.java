import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
  extends Canvas
  implements Runnable
{
  public static final int[] defaultRgb = {91, 91, 221};
  public static Random random = null;
  public static boolean running;
  public static int cameraX;
  public static int cameraY2;
  public static Sprite bossSprite;
  public static boolean musicOn = true;
  public static boolean bossDefeated2;
  public static boolean buttonPressed;
  public static boolean collisionEnabled;
  public static boolean animating2;
  public static int animTick;
  public static Image[][] spriteImages = (Image[][]) null;
  public static int scrollX;
  public static int scrollY;
  public static int scrollSpeed;
  public static int[] tileMap;
  public static Image[][] tileImages;
  public static byte[][] levelBytes;
  public static int zoneIndex;
  public static int[][] cellData;
  public static int areaWidth;
  public static int areaHeight;
  public String statusText = "";
  public int cursorX;
  public int cursorY;
  public static int viewOffsetX;
  public static int viewOffsetY;
  public static boolean dirty;
  public static int animFrame;
  public static int animationStep;
  public static int[] levelOffsets;
  public static int loadState;
  public static int savedStage;
  public static int pointerX;
  public static int pointerY;
  public static int pointerState;
  public static Sprite playerSprite;
  public static int targetX;
  public static int targetY;
  public static Image backgroundImage;
  public static final int MAX_LEVELS;
  public static final String[][] URL_KEYS;
  public static boolean cheatSlowMotion;
  public static boolean cheatInfiniteAmmo;
  public static boolean cheatMirror;
  public static int[] hueState;
  public static int[] hueRgb;
  public static long frameTimeSum = 0L;
  public static long lastFrameMillis = 0L;
  public static long frameDelta;
  public static int frameSampleCount = 0;
  public static int avgFps = 0;
  public static int fps = 0;
  public static final int[][] UNIT_STATS;
  public static int enemyCount = 0;
  public static int bossStage = 0;
  public static boolean isDemoBuild = false;
  public static byte[] lzmaInput;
  public static int dataOffset2;
  public static long rangeSize;
  public static long rangeCode;
  public static byte[] decodedBuffer;
  public static int lzmaInputPos = 0;
  private static short[] probModels;
  public static byte[] flagBytes;
  public static short[] lengthPairs;
  public static int eventX;
  public static int eventY;
  public static int eventType;
  public static int eventFrames;
  public static int eventCount;
  public static int dataBlockSize;
  public static int trnsChunkSize;
  public static int pngSize;
  public static int dataOffset;
  public static int eventFlag;
  public static int[] chosenRoutes;
  public static byte[] compressedBuf;

  public final void drawDebugInfo(Graphics graphics) {
    if (cheatSlowMotion) {
      graphics.setColor(0);
      drawOutlinedString(graphics, "FPS: " + fps + "     Avg FPS: " + avgFps, 10, 50, 0);
      long totalKb = Runtime.getRuntime().totalMemory() / 1024L;
      long freeKb = Runtime.getRuntime().freeMemory() / 1024L;
      drawOutlinedString(graphics, "U:" + (totalKb - freeKb) + "  T:" + totalKb + "  F:" + freeKb, 10, 25, 0);
      drawOutlinedString(graphics, statusText, 10, 75, 0);
    }
    if (cheatInfiniteAmmo) {
      drawHueStatus(graphics);
    }
  }

  // Draws the text with a one pixel white outline.
  public final void drawOutlinedString(Graphics graphics, String text, int x, int y, int anchor) {
    int color = graphics.getColor();
    graphics.setColor(16777215);
    graphics.drawString(text, x, y - 1, anchor);
    graphics.drawString(text, x, y + 1, anchor);
    graphics.drawString(text, x - 1, y, anchor);
    graphics.drawString(text, x + 1, y, anchor);
    graphics.drawString(text, x - 1, y - 1, anchor);
    graphics.drawString(text, x + 1, y - 1, anchor);
    graphics.drawString(text, x - 1, y + 1, anchor);
    graphics.drawString(text, x + 1, y + 1, anchor);
    graphics.setColor(color);
    graphics.drawString(text, x, y, anchor);
  }

  public final void drawHueStatus(Graphics graphics) {
    ColorUtil.hueToRgb(hueState, hueRgb);
    graphics.setColor(hueRgb[0], hueRgb[1], hueRgb[2]);
    graphics.drawString("" + avgFps, 120, 0, 20);
    graphics.drawString(statusText, 0, 10, 20);
    // Steps the hue by 1310 of 65536 each call, about 50 calls per full colour cycle.
    hueState[0] += 1310;
    hueState[0] %= 65536;
  }

  public static final void markFrameStart() {
    lastFrameMillis = System.currentTimeMillis();
  }

  public final void limitFrameRate(int frameMillis) {
    try {
      while ((frameDelta = System.currentTimeMillis() - lastFrameMillis) < frameMillis) {
        if (frameDelta < 0) {
          // the clock went backwards
          frameDelta = 0;
          // Resetting the start time lets the wait continue from the new clock value.
          lastFrameMillis = System.currentTimeMillis();
        }
        if (cheatMirror) {
          // With this flag set, the wait is skipped and the delta forced to at least 1 ms, so the
          // fps division has a nonzero divisor.
          frameDelta = (frameDelta <= 0L) ? 1L : frameDelta;
          break;
        }
        Thread.yield();
      }
    } catch (Exception exception) {
      exception.printStackTrace();
    }
    fps = 1000 / (int) frameDelta;
    frameSampleCount++;
    frameTimeSum += frameDelta;
    if (frameSampleCount >= 5) {
      // The average is taken over 5 frames: 5000 divided by their summed milliseconds. For
      // example, a sum of 250 ms gives 20.
      avgFps = (int) (5000L / frameTimeSum);
      frameSampleCount = 0;
      frameTimeSum = 0L;
    }
  }

  public static final void confirmSelection() {
    if (isKeyHeld(268435455)) {
      isDemoBuild = buttonPressed;
      changeState(21);
      loadState = 0;
      dirty = false;
    }
  }

  public static final void updateScene() {
    animFrame++;
    // Centres the camera on the unit's point for a 240x320 screen.
    cameraX = UNIT_STATS[enemyCount][0] - 120;
    cameraY2 = UNIT_STATS[enemyCount][1] - 160;
    updateViewRect();
    if (isKeyHeld(114720) || animFrame > 45) {
      animFrame = 0;
      switch (bossStage) {
        case 0:
          enemyCount++;
          if (enemyCount >= 5 || isKeyHeld(65536)) {
            setLevelFlag(4, 0);
            tileImages[33] = null;
            loadStageForKey(0);
            changeState(15);
          } else {
            if (enemyCount == 4) {
              setIcons(0, 1);
            }
          }
          break;
        case 1:
          changeState(15);
          break;
        case 2:
          dirty = true;
          if (!animating2) {
            animating2 = true;
            saveGame();
          }
          if (isKeyHeld(49184)) {
            changeState(14);
          }
          break;
      }
    }
    clearKeys();
  }

  public final void drawLetterbox(Graphics graphics) {
    graphics.setColor(0);
    // Columns 4 and 5 give the top and bottom bar heights, and columns 2 and 3 give the dialog to
    // draw in each bar when they are 0 or more.
    graphics.fillRect(0, 0, 240, UNIT_STATS[enemyCount][4]);
    graphics.fillRect(0, 320 - UNIT_STATS[enemyCount][5], 240, UNIT_STATS[enemyCount][5]);
    if (UNIT_STATS[enemyCount][2] >= 0) {
      drawDialogBox(graphics, UNIT_STATS[enemyCount][2], 120, UNIT_STATS[enemyCount][4] / 2);
    }
    if (UNIT_STATS[enemyCount][3] >= 0) {
      drawDialogBox(graphics, UNIT_STATS[enemyCount][3], 120, 320 - UNIT_STATS[enemyCount][5] / 2);
    }
  }

  public static final void drawImage(Graphics graphics, Image image, int x, int y, int anchor) {
    graphics.drawImage(image, x, y, anchor);
  }

  public final void pickRandomAction() {
    if (((Sprite) bossSprite).ready) {
      int roll;
      // Java's % keeps the sign, so roll ranges from -1 to 1, and negative rolls take the first
      // branch.
      if ((roll = random.nextInt() % 2) < 1) {
        bossSprite.setAction(1);
      } else if (roll < 2) {
        bossSprite.setAction(56);
      } else {
        bossSprite.setAction(61);
      }
    } else {
      bossSprite.setActive(false);
    }
  }

  // Range decoder input; returns 255 once the input is exhausted.
  public static final int readLzmaByte() {
    // Past the end of input this pads with 0xFF, so a truncated stream decodes garbage instead of
    // throwing.
    if (lzmaInputPos == dataOffset2) return 255;
    return lzmaInput[lzmaInputPos++] & 0xFF;
  }

  public static final void initRangeDecoder(byte[] input, int length) {
    lzmaInput = input;
    dataOffset2 = length;
    lzmaInputPos = 0;
    rangeCode = 0L;
    rangeSize = 4294967295L;
    // Five bytes prime the 32-bit code: the stream's first byte plus four more, shifted in.
    for (int i = 0; i < 5; i++) {
      rangeCode = rangeCode << 8L | readLzmaByte();
    }
  }

  public static final int decodeBit(int index) {
    // Probabilities are 11-bit fixed point, where 2048 means certain. The range is split in
    // proportion to the model, and the model then moves 1/32 of the way toward the decoded bit.
    long bound = (rangeSize >> 11L) * probModels[index];
    if (rangeCode < bound) {
      rangeSize = bound;
      int delta = 2048 - probModels[index];
      probModels[index] += delta >> 5;
      // Renormalise once the top byte of the 32-bit range has emptied, below 2^24. This keeps at
      // least 24 bits of precision for the next split.
      if (rangeSize < 16777216L) {
        rangeCode = rangeCode << 8L | readLzmaByte();
        rangeSize <<= 8L;
      }
      return 0;
    }
    rangeSize -= bound;
    rangeCode -= bound;
    probModels[index] -= probModels[index] >> 5;
    if (rangeSize < 16777216L) {
      rangeCode = rangeCode << 8L | readLzmaByte();
      rangeSize <<= 8L;
    }
    return 1;
  }

  public static final int decodeLiteral(int base, byte matchByte) {
    int symbol = 1;
    do {
      // The top bit of the match byte selects one of two 256-model sets (offsets 256 and 512)
      // until a decoded bit differs. After that, the plain tree at base+symbol is used.
      int matchBit = matchByte >> 7 & 0x1;
      matchByte <<= 1;
      int bit = decodeBit(base + ((1 + matchBit << 8) + symbol));
      symbol = symbol << 1 | bit;
      if (matchBit != bit) {
        while (symbol < 256) {
          symbol = symbol << 1 | decodeBit(base + symbol);
        }
        return symbol;
      }
    } while (symbol < 256);
    return symbol;
  }

  public static final int decodeByteTree(int base) {
    int symbol = 1;
    // Eight bits are decoded MSB first. The returned symbol keeps its leading 1, so it is 256-511,
    // and callers mask with 0xFF.
    while ((symbol = symbol << 1 | decodeBit(base + symbol)) < 256) {
    }
    return symbol;
  }

  public static final int decodeBitTree(int base, int numBits) {
    int symbol = 1;
    for (int i = numBits; i > 0; i--) {
      symbol = (symbol << 1) + decodeBit(base + symbol);
    }
    // Removes the leading 1 bit. With numBits=3 the result is 0-7.
    return symbol - (1 << numBits);
  }

  public static final int decodeLength(int base, int posState) {
    // Lengths 0-7 and 8-15 use per-posState 3-bit trees. Anything longer is 16 plus an 8-bit tree,
    // so 0-271 before the +2 applied later.
    if (decodeBit(base + 0) == 0)
      return decodeBitTree(base + 2 + (posState << 3), 3);
    if (decodeBit(base + 1) == 0) return 8 + decodeBitTree(base + 130 + (posState << 3), 3);
    return 16 + decodeBitTree(base + 258, 8);
  }

  public static final int decodeReverseBits(int base, int numBits) {
    int index = 1;
    int symbol = 0;
    for (int i = 0; i < numBits; i++) {
      int bit = decodeBit(base + index);
      index = (index << 1) + bit;
      symbol |= bit << i;
    }
    return symbol;
  }

  public static final int decodeDirectBits(int numBits) {
    long range = rangeSize;
    long code = rangeCode;
    int result = 0;
    for (int i = numBits; i > 0; i--) {
      // Direct bits are equiprobable: each one halves the range, with no model update.
      range >>= 1L;
      result <<= 1;
      if (code >= range) { code -= range; result |= 0x1; }
      if (range < 16777216L) {
        range <<= 8L;
        code = code << 8L | readLzmaByte();
      }
    }
    rangeSize = range;
    rangeCode = code;
    return result;
  }

  public static final void decodeLzmaStream(int probBytes, int lc, int lp, int pb, byte[] input, int outSize) {
    int inputLength = input.length;
    // There are 1846 fixed models plus 768 for each literal context. For example, lc=3 and lp=0
    // give 1846 + 768*8 = 7990 shorts.
    int probCount = 1846 + (768 << lc + lp);
    short[] probs = probModels;
    int state = 0;
    int prevWasMatch = 0, prevByte = 0, rep0 = 1, rep1 = 1, rep2 = 1, rep3 = 1, outPos = 0;
    int posMask = (1 << pb) - 1;
    int literalPosMask = (1 << lp) - 1;
    int length = 0;
    // If the caller's model buffer is smaller than needed, nothing is decoded and decodedBuffer is
    // left untouched.
    if (probBytes < probCount * 2) return;
    // 1024 is half of 2048, an even starting probability for every model.
    for (int i = 0; i < probCount; i++) probs[i] = 1024;
    initRangeDecoder(input, inputLength);
    while (outPos < outSize) {
      int posState = outPos & posMask;
      if (decodeBit(0 + (state << 4) + posState) == 0) {
        // The literal context comes from the low lp bits of the position and the top lc bits of
        // the previous byte. For example, lc=3 takes prevByte>>5.
        int literalBase = 1846 + 768 * (((outPos & literalPosMask) << lc) + ((prevByte & 0xFF) >> 8 - lc));
        // State after a literal: states 0-3 go to 0, 4-9 drop by 3 and 10-11 drop by 6, tracking
        // how recently matches occurred.
        if (state < 4) { state = 0; }
        else if (state < 10) { state -= 3; }
        else { state -= 6; }
        // Right after a match, the literal is coded against the byte at distance rep0, and its
        // bits steer the model choice until the first mismatch.
        if (prevWasMatch != 0) { prevByte = decodeLiteral(literalBase, decodedBuffer[outPos - rep0]) & 0xFF; prevWasMatch = 0; }
        else { prevByte = decodeByteTree(literalBase) & 0xFF; }
        decodedBuffer[outPos++] = (byte) prevByte;
      } else {
        prevWasMatch = 1;
        if (decodeBit(192 + state) == 1) {
          if (decodeBit(204 + state) == 0) {
            // short rep: a single byte at distance rep0
            if (decodeBit(240 + (state << 4) + posState) == 0) {
              // Short rep leaves state 9 or 11, depending on whether the previous state was a
              // literal state (below 7).
              state = (state < 7) ? 9 : 11;
              prevByte = decodedBuffer[outPos - rep0] & 0xFF;
              decodedBuffer[outPos++] = (byte) prevByte;
              continue;
            }
          } else {
            int distance;
            if (decodeBit(216 + state) == 0) {
              distance = rep1;
            } else {
              if (decodeBit(228 + state) == 0) {
                distance = rep2;
              } else {
                distance = rep3;
                // Using rep2 or rep3 rotates the older distances down, so the chosen one becomes
                // rep0.
                rep3 = rep2;
              }
              rep2 = rep1;
            }
            rep1 = rep0;
            rep0 = distance;
          }
          length = decodeLength(1332, posState);
          state = (state < 7) ? 8 : 11;
        } else {
          rep3 = rep2;
          rep2 = rep1;
          rep1 = rep0;
          state = (state < 7) ? 7 : 10;
          length = decodeLength(818, posState);

          int posSlot;
          // The slot tree is chosen by length, capped at 3, so lengths of 3 or more share one set
          // of 64 models.
          if ((posSlot = decodeBitTree(432 + (((length < 4) ? length : 3) << 6), 6)) >= 4) {
            // For slot 4 and up, the distance is base plus extra bits. For example, slot 6 gives 2
            // extra bits and base (2|0)<<2 = 8, so distances 8-11.
            int directBits = (posSlot >> 1) - 1;
            int distanceBase = (0x2 | posSlot & 0x1) << directBits;
            // Slots below 14 code all extra bits reverse-tree style. Higher slots send the middle
            // bits directly and only the low 4 bits through the aligned models at 802.
            if (posSlot < 14) { rep0 = distanceBase + decodeReverseBits(688 + distanceBase - posSlot - 1, directBits); }
            else { rep0 = distanceBase + (decodeDirectBits(directBits - 4) << 4) + decodeReverseBits(802, 4); }
          } else {
            rep0 = posSlot;
          }
          // Stored distances are one less than the real distance.
          rep0++;
        }
        // The minimum match length is 2.
        length += 2;
        // The copy stops at outSize even in the middle of a match, so an overlong final match
        // cannot overrun decodedBuffer.
        do { prevByte = decodedBuffer[outPos - rep0] & 0xFF; decodedBuffer[outPos++] = (byte) prevByte; } while (--length > 0 && outPos < outSize);
      }
    }
  }

  // Unpacks an LZMA stream with a 13 byte header into decodedBuffer.
  public static final void decompressLzma(byte[] packed) throws Exception {
    byte[] header = new byte[13];
    // packed must hold at least the 13-byte header, otherwise the array size is negative.
    byte[] payload = new byte[packed.length - 13];

    System.arraycopy(packed, 0, header, 0, 13);
    System.arraycopy(packed, 13, payload, 0, payload.length);

    int[] props = new int[5];
    for (int i = 0; i < 5; i++) props[i] = header[i] & 0xFF;
    int outSize = 0;
    // The output size is read little-endian from header bytes 5-8. Bytes 9-12, the high half of
    // the 64-bit size, are ignored.
    for (int i = 0; i < 4; i++)
      outSize += (header[i + 5] & 0xFF) << (i << 3);
    int remaining = props[0];
    int pb = 0;
    // The props byte is (pb*5 + lp)*9 + lc. For example, 93 gives pb=2, lp=0, lc=3.
    for (; remaining >= 45; remaining -= 45) pb++;
    int lp = 0;
    for (; remaining >= 9; remaining -= 9) lp++;
    int lc = remaining;
    int probCount = 1846 + (768 << lc + lp);
    decodedBuffer = new byte[outSize];
    probModels = new short[probCount];
    decodeLzmaStream(probCount * 2, lc, lp, pb, payload, outSize);
    // The models and input are released once decoding ends; only decodedBuffer stays live.
    probModels = null;
    lzmaInput = null;
  }

  public static final void loadLevelData() {
    try {
      readChunkTable();
      byte[] packed;
      // The packed size for the current step comes from levelOffsets, filled by readChunkTable.
      readPackedData(packed = new byte[levelOffsets[animationStep]]);
      parseLevelData((DataInputStream) null);
      decompressLzma(packed);
      ByteArrayInputStream stream = new ByteArrayInputStream(decodedBuffer);
      parseLevelData(new DataInputStream(stream));
      // The decoded bytes are dropped after parsing, so only one level's data is held at a time.
      decodedBuffer = null;
      System.gc();
    } catch (Exception exception) {
    }
  }

  public static final void resetClip(Graphics graphics) {
    graphics.setClip(0, 0, 240, 320);
  }

  public static final void setLevelFlag(int index, int value) {
    // The value must be below the key's length from lengthPairs, otherwise 0 is stored. An
    // unlisted key accepts only 0.
    if (value < lookupLength(index)) {
      flagBytes[index] = (byte) value;
    } else {
      flagBytes[index] = 0;
    }
  }

  public static final int getLevelFlag(int index) {
    return flagBytes[index];
  }

  // lengthPairs holds key/length pairs; keys not listed have length 1.
  private static int lookupLength(int key) {
    // An empty lengthPairs gives 1 for every key.
    short length = 1;
    for (int i = 0; i < lengthPairs.length; i += 2) {
      if (lengthPairs[i] == key) {
        length = lengthPairs[i + 1];
        break;
      }
    }
    return length;
  }

  private static Image[] loadImageStrip(byte[] data, int key) {
    int count;
    Image[] images = new Image[count = lookupLength(key)];
    for (int i = 0; i < count; i++) {
      try {
        images[i] = extractImageFrame(data, 8, i);
      } catch (Exception exception) {
      }
    }
    return images;
  }

  private static Image[] loadImageSequence(String path, int count) {
    Image[] images = new Image[count];
    for (int i = 0; i < count; i++) {
      try {
        images[i] = loadImageFromResource(path, i);
      } catch (Exception exception) {
      }
    }
    return images;
  }

  public static final Image createPngImage(byte[] data, int offset) {
    try {
      compressedBuf = null;
      buildPngData(data, offset);
      Image image = Image.createImage(compressedBuf, 0, compressedBuf.length);
      compressedBuf = null;
      return image;
    } catch (Exception exception) {
      compressedBuf = null;
      return null;
    }
  }

  public static final Image loadImageFromResource(String path, int frame) {
    try {
      InputStream inputStream = path.getClass().getResourceAsStream(path);
      DataInputStream dataInputStream = new DataInputStream(inputStream);
      int size;
      // A first int of 0 or less means no image. The second int gives the byte count.
      if ((size = dataInputStream.readInt()) <= 0) {
        return null;
      }
      byte[] data = new byte[size = dataInputStream.readInt()];
      dataInputStream.read(data);
      Image image;
      if (frame <= 0) {
        image = createPngImage(data, 0);
      } else {
        image = extractImageFrame(data, 0, frame);
      }
      return image;
    } catch (Exception exception) {
      return null;
    }
  }

  // Builds the image with the frame's palette swapped in, then restores the first palette.
  public static final Image extractImageFrame(byte[] data, int offset, int frame) throws Exception {
    if (frame <= 0) {
      return createPngImage(data, offset);
    }
    readPngHeader(data, offset);
    int pixelsSize;
    int rowBytes;
    // Each row is padded to whole bytes plus a filter byte. For example, width 10 at 4 bits gives
    // 5 bytes, so 6 per row.
    pixelsSize = ((rowBytes = (eventX * eventType + 7) / 8) + 1) * eventY;
    byte[] savedPalette = new byte[eventFrames];
    System.arraycopy(data, 4 + offset, savedPalette, 0, eventFrames);
    int paletteStart;
    // The palettes for frames 1 and up follow the pixel data plus 16 bytes, one palette after
    // another. The chosen one is copied over the first palette in place.
    System.arraycopy(data, (paletteStart = 4 + offset) + pixelsSize + 16 + eventFrames * frame, data, paletteStart, eventFrames);
    Image image = createPngImage(data, offset);
    // The first palette is put back so data can be reused for other frames.
    System.arraycopy(savedPalette, 0, data, 4 + offset, eventFrames);
    return image;
  }

  private static void buildPngData(byte[] data, int offset) {
    int pos = offset;
    readPngHeader(data, pos);
    int width = eventX;
    int height = eventY;
    computePngSizes(width, height, eventType, eventFrames, eventCount);
    pos += 4;
    writePngImage(data, width, height, eventType, eventFrames, pos, eventCount, dataBlockSize);
    int pixelsStart = pos + eventFrames;
    // The raw filtered rows are copied straight into the stored deflate block, with no
    // compression.
    System.arraycopy(data, pixelsStart, compressedBuf, eventFlag, dataBlockSize);
    writePngEnd(dataOffset, dataBlockSize, data, pixelsStart + dataBlockSize);
  }

  // Writes the PNG signature, IHDR, PLTE, optional tRNS and the start of the IDAT chunk.
  private static void writePngImage(byte[] data, int width, int height, int bitDepth, int paletteSize, int paletteStart, int hasTransparency, int pixelsSize) {
    compressedBuf = new byte[pngSize];
    eventFlag = 0;
    writeBytesBE(-1991225785, 4);
    writeBytesBE(218765834, 4);
    writeBytesBE(13, 4);
    writeBytesBE(1229472850, 4);
    writeBytesBE(width, 4);
    writeBytesBE(height, 4);
    writeBytesBE(bitDepth, 1);
    // Packs colour type 3 (palette) with zero compression, filter and interlace methods.
    writeBytesBE(50331648, 4);
    // The CRC covers the chunk type and data, 17 bytes starting after the 4-byte length at offset
    // 12.
    writeBytesBE(crc32Update(-1, compressedBuf, 12, 17), 4);
    writeBytesBE(paletteSize, 4);
    writeBytesBE(1347179589, 4);
    System.arraycopy(data, paletteStart, compressedBuf, eventFlag, paletteSize);
    eventFlag += paletteSize;
    // Offset 37 is where the PLTE type begins: 33 bytes of signature and IHDR plus the 4-byte
    // length.
    writeBytesBE(crc32Update(-1, compressedBuf, 37, paletteSize + 4), 4);
    if (hasTransparency != 0) writeChunkBytes(1);
    // The IDAT length is the pixel bytes plus the 11 bytes of zlib framing.
    writeBytesBE(11 + pixelsSize, 4);
    writeBytesBE(1229209940, 4);
    // zlib header followed by a single stored block
    writeBytesBE(7904257, 3);
    // The stored-block LEN is little-endian, and NLEN below is its one's complement. This limits
    // pixelsSize to 65535 bytes.
    writeBytesBE(pixelsSize << 8 | pixelsSize >> 8 & 0xFF & 0xFFFF, 2);
    writeBytesBE(~(pixelsSize << 8 | pixelsSize >> 8 & 0xFF & 0xFFFF), 2);
  }

  // Copies the stored Adler-32 and IDAT CRC, then writes the IEND chunk.
  private static void writePngEnd(int endOffset, int pixelsSize, byte[] data, int pos) {
    // The Adler-32 and IDAT CRC come precomputed in data right after the pixels. They are copied
    // rather than recomputed.
    int value = readBigEndianInt(data, pos, 4, true);
    eventFlag += pixelsSize;
    writeBytesBE(value, 4);
    writeBytesBE(value = readBigEndianInt(data, pos + 4, 4, true), 4);
    writeBytesBE(0, 4);
    writeBytesBE(1229278788, 4);
    writeBytesBE(-1371381630, 4);
  }

  // The packed header word holds the transparency flag, bit depth, width, height and palette entry count.
  private static void readPngHeader(byte[] data, int offset) {
    int header;
    // Header word layout: bit 30 is transparency, bits 26-29 bit depth, 17-25 width, 8-16 height,
    // and the low 8 bits hold the palette entry count minus one. The palette byte count is 3 per
    // entry.
    eventCount = (header = readBigEndianInt(data, offset, 4, true)) >> 30 & 0x1;
    eventType = header >> 26 & 0xF;
    eventFrames = 3 * ((header & 0xFF) + 1);
    eventY = header >> 8 & 0x1FF;
    eventX = header >> 17 & 0x1FF;
  }

  private static int computePngSizes(int width, int height, int bitDepth, int paletteSize, int hasTransparency) {
    int rowBytes;
    rowBytes = (width * bitDepth + 7) / 8;
    trnsChunkSize = (hasTransparency == 0) ? 0 : 13;
    dataBlockSize = (rowBytes + 1) * height;
    // 33 bytes cover the signature and IHDR, and each chunk adds 12 bytes of length, type and CRC.
    // IDAT adds 11 bytes of zlib framing (2 header, 5 stored-block header, 4 Adler-32).
    pngSize = 33 + (paletteSize + 12) + trnsChunkSize + (dataBlockSize + 11 + 12) + 12;
    dataOffset = 33 + paletteSize + 12 + trnsChunkSize + 4;
    return rowBytes;
  }

  private static void writeBytesBE(int value, int count) {
    for (; count > 0;
      count--)
    {
      byte b = (byte) (value >> (count - 1) * 8);
      compressedBuf[eventFlag++] = b; }
  }

  private static int crc32Update(int crc, byte[] data, int offset, int length) {
    int i = crc;
    initCrcTable();
    for (int n = 0; n < length; n++)
      i = (i >= 0 ? i >> 8 : i >> 8 ^ Integer.MIN_VALUE >> 8 | 0x800000) ^ chosenRoutes[(i ^ data[offset + n]) & 0xFF];
    return ~i;
  }

  // Writes a tRNS chunk whose last palette entry is fully transparent.
  private static void writeChunkBytes(int length) {
    writeBytesBE(length, 4);
    int chunkStart = eventFlag;
    writeBytesBE(1951551059, 4);
    // With length 1 the chunk holds a single alpha byte of 0, which makes palette index 0
    // transparent.
    for (int i = 0; i < length - 1; i++)
      writeBytesBE(255, 1);
    writeBytesBE(0, 1);
    writeBytesBE(crc32Update(-1, compressedBuf, chunkStart, length + 4), 4);
  }

  public static final int readBigEndianInt(byte[] data, int offset, int length, boolean unused) {
    int i = 0;
    for (int n = 0; n < length; n++)
      i = i << 8 | data[offset + n] & 0xFF;
    return i;
  }

  private static void initCrcTable() {
    if (chosenRoutes != null)
      return;
    chosenRoutes = new int[256];
    for (int n = 0; n < 256; n++) {
      int c = n;
      for (int k = 0; k < 8; k++) {
        // Same unsigned-shift emulation, used to build the standard reflected CRC-32 table once.
        if ((c & 0x1) != 0) { c = 0xEDB88320 ^ (c >> 1 >= 0 ? c >> 1 : c >> 1 ^ 0x80000000); }
        else { c = (c >> 1 >= 0) ? c >> 1 : c >> 1 ^ 0x80000000; }
      }
      chosenRoutes[n] = c;
    }
  }
}
