import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static final int[] palette = {91, 91, 221};
    public static GameCanvas instance;
    public static Random random = null;
    public static boolean paused;
    public int screenMode;
    public static int screenId = 8;
    public static World world;
    public static int frameCounter;
    public static int nextState;
    public static int bonusCounter;
    public static boolean animating;
    public static boolean enemiesDestroyed;
    public static int cameraY;
    public static int levelScore;
    public static int cameraX;
    public static int cameraY2;
    public static Sprite playerSprite;
    public static Sprite bossSprite;
    public static Sprite effectSprite;
    public static Sprite[] slotSprites = new Sprite[3];
    public static int energy;
    public static long elapsedMs;
    public static long bonusTimeMs;
    public static long referenceMs;
    public static int[] bonusTimes;
    public static int[] chunkMask = new int[2];
    public static boolean collisionEnabled;
    public static Image logoImage = null;
    public static Image[][] tileImages;
    public static short[] glyphIndex;
    public static byte[][] fontData;
    public static byte[][][] frameCommands;
    public static byte[][][] tileData;
    public static byte[][] animFrameCounts;
    public static int offsetX;
    public static int offsetY;
    public static int[][] animFrames;
    public static int[] enemyX;
    public static short[][] heightMap;
    public static int[] enemyY;
    public static int[] enemyType;
    public static int[][] animTimings;
    public static int[] projectileX;
    public static int[][][] animFrames2;
    public static int[][] collisionMap;
    public static int[][] itemData;
    public static int[][] cellTable;
    public static int[][][] actorAnims;
    public static int animTickA;
    public static int animTickB;
    public static int bombCount;
    public static int dialogCount;
    public static DataInputStream dataStream;
    public static int baseOffset;
    public static int[] levelOffsets;
    public static Sprite[] actors2;
    public static Actor[] actors;
    public static int actorCount;
    public static int actorCount2;
    public static int ammo3;
    public static int cycleLength;
    public static short lastTileId;
    public static int fontHeight;
    public static byte[] decodedBuffer;

    /**
     * Frees the resource data of every entry except the first four and entry 28.
     */
    public final void releaseLevelData() {
        // Keeps entries 0..3 and 28, the ones loadLayout reads or skips in every mode, and drops
        // the rest so a later loadLayout call can fill them again.
        for (int i = 4; i < this.glyphIndex.length; i++) {
            if (i != 28) {
                this.fontData[i] = null;
                this.frameCommands[i] = null;
                this.tileData[i] = null;
                this.animFrameCounts[i] = null;
            }
        }
        // Requests a collection right away so the dropped arrays can be reclaimed before the next
        // level is loaded.
        System.gc();
    }

    /**
     * Reads the resources of /a.bin selected by the mode and returns the number of bytes consumed.
     */
    public final int loadLayout(int mode) throws Exception {
        setDataStream(new DataInputStream("".getClass().getResourceAsStream("/a.bin")));
        readResourceHeader();
        int len = 0;
        short images_num = readShortValue();
        len += 2;
        for (int i = 0; i < images_num; i++) {
            short l = readShortValue();
            len += 2;
            // the first four entries are skipped, entry 28 is always read
            if (i < 4) {
                skipBytes(l);
            } else if (i == 28) {
                len += readAnimation(dataStream, i);
            } else {
                // Entries 0..3 are always skipped and entry 28 is always read; the mode decides
                // only the rest. 0 reads every entry, 1 keeps those whose glyph group bit is set
                // in chunkMask, 2 uses the pair of bonusTimes words for the current bombCount.
                switch (mode) {
                    case 0:
                        len += readAnimation(dataStream, i);
                        break;
                    case 1:
                        if (isFlagSet(chunkMask[0], chunkMask[1], glyphIndex[i])) {
                            len += readAnimation(dataStream, i);
                        } else {
                            skipBytes(l);
                        }
                        break;
                    case 2:
                        // bombCount must be at least 1 here; bombCount 1 selects bonusTimes[0] and
                        // bonusTimes[1], bombCount 3 selects bonusTimes[4] and bonusTimes[5].
                        if (isFlagSet(bonusTimes[(bombCount - 1) * 2], bonusTimes[(bombCount - 1) * 2 + 1], glyphIndex[i])) {
                            len += readAnimation(dataStream, i);
                        } else {
                            skipBytes(l);
                        }
                        break;
                    // Any other mode neither reads nor skips the entry's bytes, so the stream
                    // falls out of step with the next length field.
                    default:
                        break;
                }
            }
        }
        setDataStream((DataInputStream) null);
        // The count covers only the 2-byte length fields and what readAnimation reports, not the
        // skipped bytes.
        return len;
    }

    public static final boolean isValidCell(int image_id, int anim_id, int c) {
        // Null only for entries that were never read or were released; anim_id and c are checked
        // against the frame count table of the same entry.
        if (tileData[image_id] == null
                || anim_id < 0
                || anim_id >= animFrameCounts[image_id].length
                || c < 0
                || c >= animFrameCounts[image_id][anim_id]) {
            return false;
        }
        return true;
    }

    public static final int getCellFlags(int image_id, int anim_id, int c) {
        if (isValidCell(image_id, anim_id, c)) {
            // Each cell takes two bytes: the cell id at c*2 and the flags at c*2+1, read as
            // 0..255.
            return tileData[image_id][anim_id][c * 2 + 1] & 255;
        }
        // -1 marks an invalid cell so it cannot be mistaken for a flag byte.
        return -1;
    }

    public static final void drawSprite(Graphics g, int anim_id, int frame, int image_id, int[] location, int level) {
        // Screen position is the world position minus the camera plus the level offset.
        location = Sprite.toWorld(location);
        drawTile(g, anim_id, frame, image_id, location[0] - cameraX + offsetX, location[1] - cameraY2 + offsetY, level);
    }

    public static final void drawTile(Graphics g, int anim_id, int frame, int image_id, int x, int y, int level) {
        setLevelFlag(glyphIndex[anim_id], level);
        if (anim_id == 1) {
            // Entry 1 from frame 5 on also sets level flag 2 to 2 before drawing.
            if (frame >= 5) {
                setLevelFlag(2, 2);
            }
        }
        drawTileRegion(g, anim_id, x, y, getCellId(anim_id, frame, image_id));
    }

    public static final int getCellId(int anim_id, int frame, int image_id) {
        // Arguments are passed to isValidCell in the order entry, frame, cell, the same layout
        // getCellFlags uses.
        if (isValidCell(anim_id, frame, image_id)) {
            return tileData[anim_id][frame][image_id * 2] & 255;
        }
        // drawTileRegion returns at once on this -1, so an invalid cell draws nothing.
        return -1;
    }

    /**
     * Draws every image region of one cell; each command is 4 bytes: region, transform, dx, dy.
     */
    public static final void drawTileRegion(Graphics g, int image_id, int g_x0, int g_y0, int g_c) {
        if (tileImages[glyphIndex[image_id]] == null || g_c < 0) {
            return;
        }

        byte[] data = frameCommands[image_id][g_c];
        for (int i = 0; i < data.length; i = i + 4) {
            // Region number times four indexes the four bytes x, y, w, h of that region in
            // fontData.
            int color_index = (data[i] & 255) * 4;
            int rotate = data[i + 1] & 255;
            int x = fontData[image_id][color_index] & 255;
            int y = fontData[image_id][color_index + 1] & 255;
            int w = fontData[image_id][color_index + 2] & 255;
            int h = fontData[image_id][color_index + 3] & 255;
            int x0 = g_x0;
            int y0 = g_y0;
            // The offsets are signed bytes, so a part can sit up to 128 pixels left of or above
            // the anchor.
            x0 += data[i + 2];
            y0 += data[i + 3];
            // Transform bit 2 anchors the part at its right edge, bit 1 at its bottom edge.
            if ((rotate & 2) != 0) {
                x0 -= w;
            }
            if ((rotate & 1) != 0) {
                y0 -= h;
            }

            // Parts wholly outside a 240 by 320 area are skipped before any image lookup.
            if (y0 + h < 0 || y0 >= 320 || x0 > 240 || x0 + w < 0) {
                continue;
            }

            // The level flag of the glyph group selects which image variant is drawn.
            int offset = getLevelFlag(glyphIndex[image_id]);

            if (tileImages[glyphIndex[image_id]] == null || tileImages[glyphIndex[image_id]][offset] == null) {
                continue;
            }

            // A failing drawRegion, for example a region outside the image, is logged and the
            // remaining parts are still drawn.
            try {
                g.drawRegion(tileImages[glyphIndex[image_id]][offset],
                        x, y, w, h, rotate, x0, y0, Graphics.TOP | Graphics.LEFT);
            } catch (Exception e3) {
                System.out.println(new StringBuffer().append("Error at drawing image_id = ").append(glyphIndex[image_id]).toString());
            }
        }
    }

    public static final boolean isWithinRadius(int[] a1, int[] a2, int ar) {
        int dx = a1[0] - a2[0];
        int dy = a1[1] - a2[1];

        // Squared values overflow int once a difference passes about 46340, which can flip the
        // result.
        if (dx * dx + dy * dy <= ar * ar) {
            return true;
        } else {
            return false;
        }
    }

    public static final boolean isWithinRadius3D(int[] a1, int[] a2, int ar) {
        int dx = a1[0] - a2[0];
        int dy = a1[1] - a2[1];
        int dz = a1[2] - a2[2];

        if (dx * dx + dy * dy + dz * dz <= ar * ar) {
            return true;
        } else {
            return false;
        }
    }

    public static final int getCellCount(int image_id, int anim_id) {
        // Two bytes per cell, so a 6-byte table holds 3 cells.
        return tileData[image_id][anim_id].length / 2;
    }

    public static final void loadLevel(int level) {
        loadLevelData(level);
    }

    /**
     * Loads a level file and then its tables.
     */
    public static final void loadLevelData(int level) {
        loadLevelFile(level);
        loadLevelTables();
    }

    /**
     * Reads the packed level chunk, unpacks it and reads the level header.
     */
    public static final void loadLevelFile(int level) {
        try {
            // Two levels share one pack file: level 1 and 2 read lvp0.bin at offsets 0 and 1,
            // level 3 reads lvp1.bin at offset 0.
            String filename = "/lvp" + ((level - 1) / 2) + ".bin";
            int level_offset_id = (level - 1) % 2;

            // The level equal to fontHeight always reads the first chunk of lvp6.bin.
            if (level == fontHeight) {
                level_offset_id = 0;
                filename = "/lvp6.bin";
            }
            setDataStream(new DataInputStream(filename.getClass().getResourceAsStream(filename)));
            readChunkTable();

            // levelOffsets hold positions counted from baseOffset, which readChunkTable leaves as
            // the bytes already consumed.
            skipBytes((long) (levelOffsets[level_offset_id] - baseOffset));

            byte[] b;

            // The chunk length is the gap to the next offset, so levelOffsets needs one more entry
            // than chunks.
            readBytes(b = new byte[levelOffsets[level_offset_id + 1] - levelOffsets[level_offset_id]]);
            setDataStream((DataInputStream) null);

            decompressLzma(b);

            ByteArrayInputStream bais = new ByteArrayInputStream(decodedBuffer);
            setDataStream(new DataInputStream(bais));
            // The stream keeps its own reference to the buffer, so only the static field is
            // cleared.
            decodedBuffer = null;
            System.gc();

            readIntValue();

            // 154 marks a valid level header; otherwise the game is asked to exit, but reading
            // goes on.
            if (readShortValue() != 154) {
                instance.requestExit();
            }

            energy = readShortValue();
            lastTileId = readShortValue();
            offsetX = readShortValue();
            offsetY = readShortValue();
            cycleLength = readShortValue();
            // Stored in seconds, kept in milliseconds: 90 becomes 90000.
            referenceMs = readShortValue() * 1000;
            bonusTimeMs = referenceMs;
            skipBytes((long) readIntValue());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the height grids, edge paths, items, cell table, static actors, actors and actor paths.
     */
    public static final void loadLevelTables() {
        try {
            int n = readShortValue();
            // Five heights per profile: four corners, then the centre at index 4.
            animFrames = new int[n][5];
            for (int i = 0; i < animFrames.length; i++) {
                for (int j = 0; j < 5; j++) {
                    animFrames[i][j] = readIntValue();
                }
            }

            n = readIntValue();
            enemyX = new int[n];
            for (int i = 0; i < n; i++) {
                enemyX[i] = readIntValue();
            }

            n = readIntValue();
            enemyY = new int[n];
            enemyType = new int[n];
            projectileX = new int[n];
            animTimings = new int[n][3];
            // Per grid: origin x, y and base height in animTimings, the row width in enemyY, and
            // one short per cell into enemyX.
            heightMap = new short[n][];
            for (int i = 0; i < n; i++) {
                projectileX[i] = readIntValue();
                animTimings[i][0] = readIntValue();
                animTimings[i][1] = readIntValue();
                animTimings[i][2] = readIntValue();
                enemyY[i] = readIntValue();
                enemyType[i] = readIntValue();
                int l = readIntValue();
                heightMap[i] = new short[l];
                for (int j = 0; j < heightMap[i].length; j++) {
                    heightMap[i][j] = readShortValue();
                }
            }

            // Counts read as signed bytes, so more than 127 entries would read as negative and
            // skip the section.
            if ((n = readSignedByte()) > 0) {
                animFrames2 = new int[n][][];
                collisionMap = new int[n][];
                int[] bts = new int[n];
                for (int i = 0; i < bts.length; i++) {
                    bts[i] = readIntValue();
                }
                for (int i = 0; i < n; i++) {
                    byte[] b;
                    readBytes(b = new byte[bts[i]]);
                    collisionMap[i] = new int[3];
                    collisionMap[i][0] = b[0];
                    collisionMap[i][1] = b[1];
                    collisionMap[i][2] = b[2];
                    // big-endian 16-bit point count
                    int k = ((b[3] & 255) << 8) + (b[4] & 255);
                    animFrames2[i] = new int[k][5];
                    for (int j = 0; j < k; j++) {
                        for (int m = 0; m < 5; m++) {
                            // Points begin at byte 5 and each is five big-endian ints, 20 bytes:
                            // point 1 value 2 starts at 5+20+8 = 33.
                            animFrames2[i][j][m] = readIntAt(b, (5 + j * 4 * 5) + m * 4);
                        }
                    }
                }
            }

            if ((n = readSignedByte()) > 0) {
                itemData = new int[n][];
                for (int i = 0; i < n; i++) {
                    itemData[i] = new int[5];
                    itemData[i][0] = readSignedByte() & 255;
                    itemData[i][1] = readSignedByte() & 255;
                    itemData[i][2] = readIntValue();
                    itemData[i][3] = readIntValue();
                    itemData[i][4] = readIntValue();
                }
            }

            if ((n = readSignedByte()) > 0) {
                cellTable = new int[n][];
                for (int i = 0; i < n; i++) {
                    cellTable[i] = new int[4];
                    cellTable[i][0] = readSignedByte() & 255;
                    cellTable[i][1] = readSignedByte() & 255;
                    cellTable[i][2] = readSignedByte() & 255;
                    cellTable[i][3] = readSignedByte() & 255;
                }
            }

            actorCount2 = readShortValue();
            if (actorCount2 > 0) {
                actors2 = new Sprite[actorCount2];
                int[] bts = new int[actorCount2];
                for (int i = 0; i < actorCount2; i++) {
                    bts[i] = readIntValue();
                }
                byte[] b = null;
                for (int i = 0; i < actorCount2; i++) {
                    readBytes(b = new byte[bts[i]]);
                    actors2[i] = new Sprite();
                    actors2[i].type = b[0] & 255;
                    int[] vd = getVertexPosition(b[0] & 255, b[1] & 255, b[2] & 255, b[3] & 255);
                    // Each step of b[4] raises the actor by 64 height units.
                    vd[2] += (b[4] & 255) * 64;
                    for (int j = 0; j < 3; j++) {
                        actors2[i].moveDy[j] = vd[j];
                    }
                    actors2[i].init();
                    actors2[i].rgb[0] = b[5];
                    actors2[i].rgb[1] = b[6];
                    actors2[i].rgb[2] = b[7];
                    actors2[i].stage = b[8];
                    // Signed byte reads, so values above 127 become negative.
                    actors2[i].delayMax = actors2[i].delayMin = b[9];
                    actors2[i].animSpeed = b[10];
                    int k;
                    if ((k = b[11] & 255) > 0) {
                        actors2[i].extraData = new byte[k];
                        // Extra data length comes from b[11] and must fit in the block after byte
                        // 12.
                        System.arraycopy(b, 12, actors2[i].extraData, 0, k);
                    }
                    // Stage 100 and above skips prepare.
                    if (actors2[i].stage < 100) {
                        actors2[i].prepare();
                    }
                    actors2[i].boundRadius = actors2[i].getBoundRadius();
                    actors2[i].baseHeight = heightMapOffset(actors2[i].moveDy);
                }
                prepareStaticActors();
            }

            if ((actorCount = n = readSignedByte()) > 0) {

                actors = new Actor[n];
                for (int i = 0; i < n; i++) {
                    actors[i] = new Actor();
                    int type = readSignedByte() & 255;
                    // One byte in quarter units of 256: a byte of 8 gives 8*256/4 = 512.
                    int scale = (readSignedByte() & 255) * 256 / 4;
                    int hp = (readSignedByte() & 255) * 256 / 4;
                    int stage = readSignedByte() & 255;
                    int delay = readSignedByte() & 255;
                    int dead = readSignedByte() & 255;
                    int flags = readIntValue();
                    boolean north = (((readSignedByte() > 0) ? true : false));
                    actors[i].configure(scale, hp, stage, delay, type, dead, flags, north);
                    type = readSignedByte() & 255;
                    actors[i].rgb[0] = readSignedByte();
                    actors[i].rgb[1] = readSignedByte();
                    actors[i].rgb[2] = readSignedByte();
                    stage = readSignedByte() & 255;
                    delay = readSignedByte() & 255;
                    // This byte is read only to keep the stream position.
                    readSignedByte();
                    int k = 0;
                    if ((k = readSignedByte() & 255) > 0) {
                        actors[i].extraData = new byte[k];
                        readBytes(actors[i].extraData);
                    }
                    actors[i].type = type;
                    actors[i].stage = stage;
                    actors[i].delayMax = actors[i].delayMin = delay;
                    actors[i].init();
                    actors[i].prepare();
                    actors[i].boundRadius = actors[i].getBoundRadius();
                    actors[i].baseHeight = heightMapOffset(actors[i].moveDy);
                    // Only stages 8 and 19 make an actor solid.
                    if (stage == 8 || stage == 19) {
                        actors[i].solid = true;
                    } else {
                        actors[i].solid = false;
                    }
                }
            }

            if ((n = readSignedByte()) > 0) {

                int[] bts = new int[n];
                actorAnims = new int[n][][];
                for (int i = 0; i < n; i++) {
                    bts[i] = readIntValue();
                }
                for (int i = 0; i < n; i++) {
                    byte[] b;
                    readBytes(b = new byte[bts[i]]);
                    byte w = b[0];
                    actorAnims[i] = new int[w][4];
                    for (int j = 0; j < w; j++) {
                        actorAnims[i][j][0] = b[1 + j * 3];
                        actorAnims[i][j][1] = b[2 + j * 3];
                        actorAnims[i][j][2] = b[3 + j * 3];
                    }
                    int k = 1 + w * 3;
                    for (int j = 0; j < w; j++) {
                        // Entry values are signed 16-bit big-endian after the 3-byte triples; high
                        // byte 0xFF gives a negative value.
                        actorAnims[i][j][3] = (b[k + 2 * j] << 8) + (b[k + 2 * j + 1] & 255);
                    }
                }
            }

            // Camera setup comes after all actors exist; the stream is then closed.
            Camera.init();
            setDataStream((DataInputStream) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final int readIntAt(byte[] b, int off) {
        return ((b[0 + off] & 255) << 24)
                | ((b[1 + off] & 255) << 16) | ((b[2 + off] & 255) << 8) | (b[3 + off] & 255);
    }

    /**
     * True when the point is no farther from either end of the edge than the edge's own length.
     */
    public static final boolean isEdgeVisible(int[] p, int type, int edge) {
        int p1 = squaredDistanceShifted(p, animFrames2[type][edge]);
        int p2 = squaredDistanceShifted(p, animFrames2[type][edge + 1]);
        int e = squaredDistanceShifted(animFrames2[type][edge], animFrames2[type][edge + 1]);
        // True when the point lies within the lens bounded by both endpoints and the edge length.
        if (Math.max(p1, p2) <= e) {
            return true;
        } else {
            return false;
        }
    }

    public static final int[] getEdgeMidpoint(int type, int edge) {
        int[] v;
        normalize(v = subtract(animFrames2[type][edge + 1], animFrames2[type][edge]));
        return v;
    }

    public static final int getEdgeStartValue(int type, int edge) {
        return animFrames2[type][edge][3];
    }

    public static final int getEdgeEndValue(int type, int edge) {
        return animFrames2[type][edge][4];
    }

    public static final int squaredDistanceShifted(int[] p, int[] q) {
        int d = 0;
        for (int i = 0; i < 3; i++) {
            // Each squared axis difference is scaled down by 256 to limit overflow; differences
            // past about 46340 still overflow.
            d += ((p[i] - q[i]) * (p[i] - q[i])) >> 8;
        }
        return d;
    }

    public static final int[] getShadeColor(int id, int index) {
        // Id 255 means no entry and gives the zero vector.
        if (id == 255) {
            return new int[3];
        }
        return getInterpolatedPoint(actorAnims[id][index][0], actorAnims[id][index][1], actorAnims[id][index][2], 0, 0);
    }

    public static final int[] getPointPosition(int type, int x, int y) {
        return getInterpolatedPoint(type, highByte(x - animTimings[type][0]), highByte(y - animTimings[type][1]), lowByte(x), lowByte(y));
    }

    /**
     * Normal of the cell triangle that contains the position (p_x, p_y) inside the cell.
     */
    public static final int[] getInterpolatedPoint(int x, int y, int z, int p_x, int p_y) {
        // pick the triangle (A, B and the cell centre C); p_x, p_y in 0..256
        int edge_v = 0;
        // The cell splits into four triangles around the centre by its two diagonals; edge_v picks
        // corner A, and B is the next corner clockwise.
        if (p_y > p_x) {
            if (p_x > 256 - p_y) {
                edge_v = 2;
            } else {
                edge_v = 3;
            }
        } else if (p_x > 256 - p_y) {
            edge_v = 1;
        }

        int[] A = getVertexPosition(x, y, z, edge_v),
                B = getVertexPosition(x, y, z, (edge_v + 1) % 4),
                C = getVertexPosition(x, y, z, 4),
                pF;
        // Cross product of the two edges from the centre gives the triangle's normal.
        normalize(pF = crossProduct(subtract(A, C), subtract(B, C)));
        return pF;
    }

    /**
     * Height at a point, interpolated inside the cell triangle that contains it.
     */
    public static final int getInterpolatedHeight(int type, int x, int y) {
        int c_i = toGridIndex(type, x, y);

        // position inside the cell, 0..256
        int p_x = lowByte(x), p_y = lowByte(y);

        int hC = getVertexHeight(type, c_i, 4);
        // Same four triangles as getInterpolatedPoint, each blending its two corners along the
        // edge and the centre across it.
        if (p_y <= p_x) {
            if (p_y <= 256 - p_x) {
                int h1 = getVertexHeight(type, c_i, 0);
                int h2 = getVertexHeight(type, c_i, 1);

                // At p_x 128, p_y 128 the result reaches hC, the centre height.
                return h1 + (((h2 - h1) * p_x) >> 8) + (((hC - ((h1 + h2) / 2)) * p_y) >> 8);
            } else {
                int h1 = getVertexHeight(type, c_i, 1);
                int h2 = getVertexHeight(type, c_i, 2);

                return h1 + (((h2 - h1) * p_y) >> 8) + (((((h1 + h2) / 2) - hC) * (p_x - 256)) >> 8);
            }
        } else if (p_y <= 256 - p_x) {
            int h1 = getVertexHeight(type, c_i, 0);
            int h2 = getVertexHeight(type, c_i, 3);

            return h1 + (((h2 - h1) * p_y) >> 8) + (((hC - ((h1 + h2) / 2)) * p_x) >> 8);
        } else {
            int h1 = getVertexHeight(type, c_i, 3);
            int h2 = getVertexHeight(type, c_i, 2);

            return h1 + (((h2 - h1) * p_x) >> 8) + (((((h1 + h2) / 2) - hC) * (p_y - 256)) >> 8);
        }
    }

    public static final int getGroundHeight(int type, int x, int y) {
        return cosDegrees(type, toGridIndex(type, x, y));
    }

    public static final boolean isSolidAt(int type, int x, int y) {
        return hasFlag29(type, toGridIndex(type, x, y));
    }

    public static final int getPaletteEntry(int type, int index) {
        return collisionMap[type][index];
    }

    public static final int getItemTypeId(int index) {
        // -1 means no item; positions give the origin for it.
        if (index == -1) {
            return -1;
        }
        return itemData[index][0];
    }

    public static final int getItemSubtype(int index) {
        if (index == -1) {
            return -1;
        }
        return itemData[index][1];
    }

    public static final int[] getItemPosition(int index) {
        int[] position = new int[3];
        if (index != -1) {
            for (int i = 0; i < 3; i++) {
                position[i] = itemData[index][2 + i];
            }
        }
        return position;
    }

    /**
     * Position of a cell corner (0..3) or of the cell centre (4).
     */
    public static final int[] getVertexPosition(int type, int d_x, int d_y, int vertex) {
        int[] A = new int[3];
        switch (vertex) {
            case 0:
                // Cell coordinates are 256 units per cell; the centre is at +128.
                A[0] = d_x << 8;
                A[1] = d_y << 8;
                break;
            case 1:
                A[0] = (d_x << 8) + 256;
                A[1] = d_y << 8;
                break;
            case 2:
                A[0] = (d_x << 8) + 256;
                A[1] = (d_y << 8) + 256;
                break;
            case 3:
                A[0] = d_x << 8;
                A[1] = (d_y << 8) + 256;
                break;
            case 4:
                A[0] = (d_x << 8) + 128;
                A[1] = (d_y << 8) + 128;
                break;
        }
        // global position shift
        A[0] += animTimings[type][0];
        A[1] += animTimings[type][1];
        // The cell index is row times row width plus column.
        A[2] = getVertexHeight(type, (d_y * enemyY[type] + d_x), vertex);
        return A;
    }

    public static final int getVertexValue(int type, int index) {
        return enemyX[heightMap[type][index]];
    }

    /**
     * The cell value holds a height profile index in its low 6 bits and a base height above them.
     */
    public static final int getVertexHeight(int type, int index, int vertex) {
        // Also left in animTickA and animTickB as side effects of each call.
        animTickA = (getVertexValue(type, index) & 0x3f);
        // Bits 14..21 shifted down by 8 give the base height in steps of 64.
        animTickB = (getVertexValue(type, index) & 0x3fc000) >> 8;
        return animFrames[animTickA][vertex] + animTickB + animTimings[type][2];
    }

    public static final int toGridIndex(int type, int x, int y) {
        int D_x = x - animTimings[type][0],
                D_y = y - animTimings[type][1];
        // Cells are 256 units wide, so offsets 0..255 fall in cell 0.
        int l_x = highByte(D_x), l_y = highByte(D_y);
        return (l_x + l_y * enemyY[type]);
    }

    public static final int getGridIndexAt(int type, int x, int y) {
        return getCellInfo(type, toGridIndex(type, x, y));
    }
}
