import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    /**
     * 静态颜色
     */
    public static final int[] defaultColors = {91, 91, 221};

    public static GameCanvas instance;

    public static boolean paused;

    public static BallPlayer world;

    public static int bonusCounter;

    public static int level;

    public static int cameraX;

    public static int cameraY2;
    public static int[] cellFlags;

    public static boolean gameOver;

    public static boolean hasSave;

    public static int[] bonusTimes;

    public static int[] chunkMask = new int[2];

    public static boolean collisionEnabled;

    public static boolean animating2;

    public static int bannerOffset;

    public static Image[][] tileImages;

    public static short[] glyphIndex;

    public static byte[][] fontData;

    public static byte[][][] frameCommands;

    public static byte[][][] tileData;

    public static byte[][] animFrameCounts;

    public static int offsetX;

    public static int offsetY;

    public static int[][] animFrames;

    public static int[][][] animFrames2;

    public static int tickCounter;

    public String statusText = "";

    public static int stageNumber;

    public static int difficulty;

    public static int itemRow;

    public static int itemCol;

    public static int hitBonus;

    public static int bonusExtra;

    public static int bonusScore;

    public static DataInputStream dataStream;

    public static int baseOffset;

    public static int[] levelOffsets;

    public static int armorId;

    public static int mapColumns;
    public static int mapRows;
    public static int cellColumns;
    public static int cellRows;

    private static int savedScrollX;
    private static int savedScrollY;

    public static int anchorX;
    public static int anchorY;

    private static int lastTouchX;
    private static int lastTouchY;

    public static int refreshKey;
    public static int hideTimer;
    public static int pauseTimer;
    public static int holdTimer;

    public static Image backBuffer;
    public static Graphics screenGraphics;
    public static byte[] scriptBytes;
    public static Sprite[] bulletSprites;
    public static int bulletCount;
    public static int[] pressedTimes;
    public static int viewMargin;
    public static int[] timerListA;
    public static int[] cameraRect;
    public static boolean cameraSnap;
    public static Sprite cameraTarget;
    public static int[] cameraOffset;
    public static int cameraMode;
    public static int shakeFrames;
    public static boolean cameraLookAhead;
    public static int lookAheadX;
    public static int lookAheadY;
    public static boolean cutsceneEnded;
    public static Image bgImage;
    public static Image bgImageB;
    public static int[] velocityX;
    public static int cycleLength;
    public static int[] entityBounds;
    private static int nextSpawn;
    public static int[][] objectRecords;
    public static int[][] frameRecords;
    public static int[] gravityTable;
    public static int[] jumpCounters;
    public static int jumpsLeft;

    // 摄像机跟随：按模式计算目标位置，平滑移动并限制在地图范围内
    public static final void updateCamera(BallPlayer player) {
        int targetX = 0;
        int targetY = 0;
        if (!canFollowPlayer()) {
            return;
        }
        // The player's movement this frame, taken against a stored earlier position, chooses which
        // side of the screen the camera keeps in front of the player.
        int moveX = player.posX - BallPlayer.trailPoints[8];
        int moveY = player.posY - BallPlayer.trailPoints[9];
        // On even cycleLength with look-ahead off, the player stays at the fixed point (120,160),
        // the centre of a 240x320 view; otherwise the view leads the direction of motion.
        if ((cycleLength & 1) == 0 && !cameraLookAhead) {
            lookAheadX = 120;
            lookAheadY = 160;
        } else {
            if (moveX > 0) {
                lookAheadX = 80;
            } else if (moveX < 0) {
                lookAheadX = 160;
            } else if (cameraSnap) {
                lookAheadX = 96;
            }
            if (moveY > 0) {
                lookAheadY = 106;
            } else if (moveY < 0) {
                lookAheadY = 213;
            } else if (cameraSnap) {
                lookAheadY = 128;
            }
        }
        if (cameraMode == 0) {
            targetX = player.posX - lookAheadX;
            targetY = player.posY - lookAheadY;
        } else if (cameraMode == 1 && cameraTarget != null) {
            targetX = cameraTarget.posX - 120;
            targetY = cameraTarget.posY - 160;
        } else if (cameraMode == 2 && cameraTarget != null) {
            targetX = (cameraTarget.posX + player.posX) / 2 - 120;
            targetY = (cameraTarget.posY + player.posY) / 2 - 160;
        } else if (cameraMode == 3 && cameraOffset != null) {
            targetX = cameraOffset[0] + world.posX - 120;
            targetY = cameraOffset[1] + world.posY - 160;
        } else if (cameraMode == 4 && cameraTarget != null) {
            targetX = (cameraTarget.posX + world.params[1] + offsetX) / 2 - 120;
            targetY = (cameraTarget.posY + world.params[2] + offsetY) / 2 - 160;
        }
        int dx = targetX - cameraX;
        int dy = targetY - cameraY2;
        // clampStep limits the move toward the target: a third of the gap in eased mode, otherwise
        // the player's own step, so the camera keeps pace instead of jumping.
        int stepX = clampStep(dx, (cycleLength & 1) == 0 && !cameraLookAhead ? dx / 3 : moveX);
        int stepY = clampStep(dy, (cycleLength & 1) == 0 && !cameraLookAhead ? dy / 3 : moveY);
        cameraX += stepX;
        cameraY2 += stepY;
        // A snap centres the view on the player at once, then clears itself, so it acts for one
        // frame only.
        if (cameraSnap) {
            cameraX = player.posX - 120;
            cameraY2 = player.posY - 160;
            cameraSnap = false;
        }
        // 震屏
        if (shakeFrames > 0) {
            // Alternates 5 pixels up and down each frame while the count runs down; applied before
            // clamping, so at map edges the shake can be cut off.
            cameraY2 += shakeFrames % 2 == 1 ? -5 : 5;
            shakeFrames--;
        }
        // pauseTimer and holdTimer hold the largest camera offsets, map size minus view size, set
        // in initViewport.
        if (cameraX < 0) {
            cameraX = 0;
        } else if (cameraX > pauseTimer) {
            cameraX = pauseTimer;
        }
        if (cameraY2 < 0) {
            cameraY2 = 0;
        } else if (cameraY2 > holdTimer) {
            cameraY2 = holdTimer;
        }
        updateCameraRect();
    }

    public static final void updateCameraRect() {
        cameraRect[0] = cameraX;
        cameraRect[1] = cameraY2;
        // The visible rectangle in map pixels, right and bottom inclusive of one extra pixel, for
        // the 240x320 view.
        cameraRect[2] = cameraX + 240;
        cameraRect[3] = cameraY2 + 320;
    }

    public static final void setCameraLookAhead(boolean enabled) {
        cameraLookAhead = enabled;
    }

    /**
     * A positive length also fires effect 2; zero or less just stops any shake.
     */
    public static final void shakeCamera(int frames) {
        if (frames > 0) {
            triggerEffect(2);
        }
        shakeFrames = frames;
    }

    public static final void setCameraTarget(Sprite target, int mode) {
        cameraTarget = target;
        cameraMode = mode;
    }

    /**
     * A non-null offset switches to mode 3, fixed relative to world; null goes back to following
     * the player.
     */
    public static final void setCameraOffset(int[] offset) {
        cameraOffset = offset;
        if (offset != null) {
            cameraMode = 3;
            return;
        }
        cameraMode = 0;
    }

    /**
     * Places the view 40 pixels right of and 64 pixels above world's position.
     */
    public static final void setDefaultCameraOffset() {
        int[] offset = new int[2];
        offset[0] = 40;
        offset[1] = -64;
        setCameraOffset(offset);
    }

    public static final void resetCamera() {
        cameraLookAhead = false;
        cameraMode = 0;
        cameraTarget = null;
        cameraOffset = null;
    }

    // 个位为列、十位为行的 9x9 网格位置换算成屏幕偏移
    private static void gridToOffset(int cell, int[] out) {
        int row = cell / 10;
        out[0] = (cell % 10 - 4) * 240 / 8;
        out[1] = (row - 4) * 320 / 8;
    }

    public static final void setCameraOffsetFromGrid(int cell) {
        int[] offset = new int[2];
        gridToOffset(cell, offset);
        setCameraOffset(offset);
    }

    /**
     * In states 14 to 17 of world the camera stays still.
     */
    public static final boolean canFollowPlayer() {
        if (world.state != 14 && world.state != 15
                && world.state != 16 && world.state != 17) {
            return true;
        }
        return false;
    }

    /**
     * Edges are inclusive, so rectangles that only share an edge count as overlapping.
     */
    public static final boolean rectsOverlap(int[] r1, int[] r2) {
        return r1[0] <= r2[2] && r2[0] <= r1[2] && r1[1] <= r2[3] && r2[1] <= r1[3];
    }

    /**
     * True only when the cached rectangle strictly contains the 272x336 buffer area on all four
     * sides.
     */
    public static final boolean isViewInside() {
        if (pressedTimes[0] >= anchorX || pressedTimes[1] >= anchorY || pressedTimes[2] <= anchorX + 272 || pressedTimes[3] <= anchorY + 336) {
            return false;
        }
        return true;
    }

    public final void initViewport() {
        // Stage 12 uses armor 1; jumpsLeft 38, 39 and 40 choose stage variant 1, 0 and 2, and any
        // other value gives 0.
        loadStageData();
        if (stageNumber == 12) {
            armorId = 1;
        } else {
            armorId = 0;
        }
        int v2 = 0;
        switch (jumpsLeft) {
            case 38:
                v2 = 1;
                break;
            case 39:
                v2 = 0;
                break;
            case 40:
                v2 = 2;
                break;
        }
        loadStage(v2, armorId);
        // 渲染初始化
        savedScrollX = mapColumns * 16;
        savedScrollY = mapRows * 16;
        /**
         * 缓冲区最大横向偏移
         */
        refreshKey = savedScrollX - 272;
        /**
         * 缓冲区最大纵向偏移
         */
        hideTimer = savedScrollY - 336;
        /**
         * 摄像机最大横向偏移
         */
        pauseTimer = savedScrollX - 240;
        /**
         * 摄像机最大纵向偏移
         */
        holdTimer = savedScrollY - 320;
        lastTouchX = 0;
        lastTouchY = 0;
        anchorX = 0;
        anchorY = 0;
        // The buffer is made once and reused for every later stage.
        if (backBuffer == null) {
            backBuffer = Image.createImage(272, 336);
            screenGraphics = null;
            screenGraphics = backBuffer.getGraphics();
        }
        // Fills the whole buffer at the origin; wrap offsets were just reset, so tile and buffer
        // positions coincide.
        renderTileCache(anchorX / 16, anchorY / 16, (anchorX + 272) / 16 - 1, (anchorY + 336) / 16 - 1);
        cutsceneEnded = true;
    }

    /**
     * 绘制地图
     * 4图块拼接：缓冲区按环形滚动，超出部分由另外三块补齐
     */
    public static final void drawMap(Graphics g, int nOffsetX, int nOffsetY) {
        int nextX = 0;
        int nextY = 0;
        // The back buffer is a 272x336 ring holding the map under anchorX/anchorY;
        // lastTouchX/lastTouchY are the ring's wrap offsets, each kept in 0..271 and 0..335 and
        // moved 16 pixels per step.
        int oldX = anchorX;
        int oldY = anchorY;

        int mapLeft = 0;
        int mapTop = 0;
        // Slides the buffer right one 16-pixel column at a time until it covers the 240-wide view,
        // never past refreshKey; mapLeft ends at the first newly exposed map column to repaint.
        while (nOffsetX + 240 > anchorX + 272
                && anchorX < refreshKey) {
            nextX += 16;
            lastTouchX = (lastTouchX + 16) % 272;
            mapLeft = oldX + 272 * (1 + (nextX / 272));
            anchorX += 16;
        }

        // Slides left until the buffer's left edge is at or before the view; adding 272 before the
        // modulo keeps the wrap offset non-negative, e.g. (272 + (0 - 16)) % 272 = 256.
        while (nOffsetX < anchorX && anchorX > 0) {
            nextX += 16;
            lastTouchX = (272 + (lastTouchX - 16)) % 272;
            anchorX -= 16;
            mapLeft = anchorX;
        }

        // Uses >= here, while the horizontal loop uses >, so vertically the buffer moves one row
        // sooner when the view bottom just touches the buffer bottom.
        while (nOffsetY + 320 >= anchorY + 336
                && anchorY < hideTimer) {
            nextY += 16;
            lastTouchY = (lastTouchY + 16) % 336;
            mapTop = oldY + 336 * (1 + (nextY / 336));
            anchorY += 16;
        }

        while (nOffsetY < anchorY && anchorY > 0) {
            nextY += 16;
            lastTouchY = (336 + (lastTouchY - 16)) % 336;
            anchorY -= 16;
            mapTop = anchorY;
        }

        // Runs only when the buffer actually moved; the cached rectangle is rebuilt with
        // viewMargin padding, clamped to the map size, whenever the buffer leaves it.
        if (nextX != 0 || nextY != 0) {
            if (!isViewInside()) {
                pressedTimes[0] = anchorX - viewMargin;
                pressedTimes[1] = anchorY - viewMargin;
                pressedTimes[2] = anchorX + 272 + viewMargin;
                pressedTimes[3] = anchorY + 336 + viewMargin;
                if (pressedTimes[0] < 0) {
                    pressedTimes[0] = 0;
                }
                if (pressedTimes[1] < 0) {
                    pressedTimes[1] = 0;
                }
                if (pressedTimes[2] > savedScrollX) {
                    pressedTimes[2] = savedScrollX;
                }
                if (pressedTimes[3] > savedScrollY) {
                    pressedTimes[3] = savedScrollY;
                }
                refreshCache();
            }
            timerListA[0] = anchorX;
            timerListA[1] = anchorY;
            timerListA[2] = anchorX + 272;
            timerListA[3] = anchorY + 336;
            // In the object-cell mode, advances the search start used by findObjectCell once the
            // current record is no longer on screen.
            if ((cycleLength & 1) != 0 && !isSpriteOnScreen(nextSpawn)) {
                nextSpawn++;
            }
        }

        if (nextX != 0) {
            // A jump of a whole buffer width or more makes every column stale, so the full buffer
            // is repainted instead of only the exposed strip.
            if (nextX >= 272) {
                renderTileCache(anchorX / 16, oldY / 16, (anchorX + 272) / 16 - 1, (oldY + 336) / 16 - 1);
            } else {
                // Repaints only the exposed strip, at the old vertical position; the vertical pass
                // below covers any rows that changed.
                renderTileCache(mapLeft / 16, oldY / 16, (mapLeft + nextX) / 16 - 1, (oldY + 336) / 16 - 1);
            }
        }

        if (nextY != 0) {
            if (nextY >= 336) {
                renderTileCache(anchorX / 16, anchorY / 16, (anchorX + 272) / 16 - 1, (anchorY + 336) / 16 - 1);
            } else {
                renderTileCache(anchorX / 16, mapTop / 16, (anchorX + 272) / 16 - 1, (mapTop + nextY) / 16 - 1);
            }
        }

        // Screen position of the ring seam; up to four blits of the same buffer cover the parts
        // that wrapped past its right and bottom edges.
        int x = -(nOffsetX % 272);
        int y = -(nOffsetY % 336);

        drawImage(g, backBuffer, x, y, 20);
        // The diagonal copy is needed only when the ring wraps on both axes.
        if (lastTouchX != 0 && lastTouchY != 0) {
            drawImage(g, backBuffer, x + 272, y + 336, 20);
        }
        if (lastTouchX != 0) {
            drawImage(g, backBuffer, x + 272, y, 20);
        }
        if (lastTouchY != 0) {
            drawImage(g, backBuffer, x, y + 336, 20);
        }
    }

    /**
     * 绘制单个地图块
     *
     * @param bIsOpen 图块集：1 为 bgImage，2 为 bgImageB
     * @param tileID  图块编号
     * @param dstX    目标位置
     * @param dstY
     * @param flip    变换
     * @param nanchor 锚点
     */
    public static final void drawTile2(Graphics g, int bIsOpen, int tileID, int dstX, int dstY,
                                       int flip, int nanchor) {
        int idxlen = 0;
        if (1 == bIsOpen) {
            idxlen = bgImage.getWidth() / 16;
            bgImage.getHeight();
        } else if (2 == bIsOpen) {
            idxlen = bgImageB.getWidth() / 16;
            bgImageB.getHeight();
        }
        // Tiles are taken row by row from a sheet of 16-pixel cells; e.g. with a 160-wide sheet
        // (10 per row) tile 23 is at (48,32). Any tile-set number but 1 or 2 divides by zero here.
        int recIdx_Y = tileID / idxlen * 16;
        int recIdx_X = tileID % idxlen * 16;
        String dbs = "tilemap_x=" + recIdx_X + " tilemap_y=" + recIdx_Y + " tilekitID=" + bIsOpen
                + " x=" + dstX + " y=" + dstY;
        if (1 == bIsOpen) {
            g.drawRegion(bgImage, recIdx_X, recIdx_Y, 16, 16, flip, dstX, dstY, nanchor);
        } else if (2 == bIsOpen) {
            g.drawRegion(bgImageB, recIdx_X, recIdx_Y, 16, 16, flip, dstX, dstY, nanchor);
        }

    }

    /**
     * 绘制人物周围的图块
     *
     * @param g
     * @param player
     */
    public static final void drawTilesAround(Graphics g, BallPlayer player) {
        if (!player.hasOverlay()) {
            return;
        }
        int[] point = player.getPosition();
        // Covers the 3x3 tiles around the player, clamped to the map; the upper bound may equal
        // mapColumns or mapRows, which cellIndex turns into -1.
        int lower_x = (point[0] + offsetX) / 16 - 1;
        int upper_x = lower_x + 2;
        int lower_y = (point[1] + offsetY) / 16 - 1;
        int upper_y = lower_y + 2;

        if (lower_x < 0) {
            lower_x = 0;
        }
        if (upper_x > mapColumns) {
            upper_x = mapColumns;
        }
        if (lower_y < 0) {
            lower_y = 0;
        }
        if (upper_y > mapRows) {
            upper_y = mapRows;
        }

        for (int j = lower_y; j <= upper_y; ++j) {
            for (int i = lower_x; i <= upper_x; ++i) {
                int flip = 0;
                // The top bit of a cell byte is the horizontal flip flag; the lower seven bits are
                // the tile number, and -1 means empty.
                if ((scriptBytes[cellIndex(i, j)] & 0x80) != 0) {
                    flip = 2;
                }
                byte tile = scriptBytes[cellIndex(i, j)];
                if (tile != -1) {
                    // Feeds cellIndex straight into scriptBytes, so a -1 from an off-map cell
                    // would throw here.
                    drawTile2(g, 2, tile & 0x7f, (i * 16 - cameraX) % 240, (j * 16 - cameraY2) % 320, flip, 20);
                }
            }
        }
    }

    private static final void renderTileCache(int tileInitX, int tileInitY, int tileLastX, int tileLastY) {
        screenGraphics.setClip(0, 0, 272, 336);
        // Buffer position is the tile's map position modulo the ring size, so writes land in the
        // slot drawMap will show.
        int y = tileInitY * 16 % 336;
        int idx;
        for (int j = tileInitY; j <= tileLastY; j++) {
            int x = tileInitX * 16 % 272;
            for (int i = tileInitX; i <= tileLastX; i++) {
                // Odd cycleLength resolves cells through the object records instead of the plain
                // grid.
                if ((cycleLength & 1) != 0) {
                    idx = findObjectCell(i, j);
                } else {
                    idx = cellIndex(i, j);
                }
                if (idx >= 0) {
                    // 每格两层：先画第 1 层，再画第 0 层
                    for (byte k = 1; k >= 0; k--) {
                        byte cell = scriptBytes[idx + k];
                        if (cell != -1) {
                            int tile = cell & 0x7f;
                            int transform = 0;
                            if ((scriptBytes[idx + k] & 0x80) != 0) {
                                transform = 2;
                            }
                            // Layer 1 comes from bgImage and layer 0 from bgImageB.
                            if (k > 0) {
                                drawTile2(screenGraphics, 1, tile, x, y, transform, 20);
                            } else {
                                drawTile2(screenGraphics, 2, tile, x, y, transform, 20);
                            }
                        }
                    }
                }
                x += 16;
                if (x >= 272) {
                    x -= 272;
                }
            }
            y += 16;
            if (y >= 336) {
                y -= 336;
            }
        }
        // The pixel rectangle covered by the repainted tiles, inclusive, so sprites over those
        // tiles are drawn back on top.
        drawEntitiesInRect(tileInitX * 16, tileInitY * 16, (tileLastX + 1) * 16 - 1, (tileLastY + 1) * 16 - 1);
    }

    public static final void drawEntitiesInRect(int minX, int minY, int maxX, int maxY) {
        int i;
        int[] bounds = new int[4];
        bounds[0] = minX;
        bounds[1] = minY;
        bounds[2] = maxX;
        bounds[3] = maxY;
        for (i = 0; i < bulletCount; i++) {
            Sprite spr = bulletSprites[i];
            if (spr.isActive() && spriteIntersects(spr, bounds)) {
                int j;
                // Sprites of id 19 are also drawn at each of their offsets, besides the normal
                // draw at their own position.
                if (spr.spriteId == 19) {
                    for (j = 0; j < spr.getOffsets().length; j++) {
                        entityBounds[0] = spr.bounds[0] + spr.getOffsets()[j][0];
                        entityBounds[1] = spr.bounds[1] + spr.getOffsets()[j][1];
                        entityBounds[2] = spr.bounds[2] + spr.getOffsets()[j][0];
                        entityBounds[3] = spr.bounds[3] + spr.getOffsets()[j][1];
                        if (rectsOverlap(bounds, entityBounds)) {
                            drawEntityClipped(spr, bounds, minX, minY, maxX, maxY, spr.getOffsets()[j][0], spr.getOffsets()[j][1]);
                        }
                    }
                }
                drawEntityClipped(spr, bounds, minX, minY, maxX, maxY, spr.posX, spr.posY);
            }
        }
    }

    public static final void drawEntityClipped(Sprite spr, int[] spriteBounds, int rectMinX, int rectMinY, int rectMaxX, int rectMaxY, int spriteX, int spriteY) {
        // With no wrap the buffer matches map layout and one clipped draw is enough.
        if (lastTouchX == 0 && lastTouchY == 0) {
            drawSprite(screenGraphics, spr.spriteId, spriteX - anchorX, spriteY - anchorY, rectMinX - anchorX, rectMinY - anchorY, (rectMaxX - rectMinX) + 1, (rectMaxY - rectMinY) + 1, spr.frame);
            return;
        }
        // Otherwise the buffer area is split by the wrap offsets into four map rectangles, and
        // each sprite part is drawn into its wrapped slot, shifted by -272 or -336 when it falls
        // past the seam. velocityX is a shared scratch array.
        int[] intersection;
        velocityX[0] = anchorX;
        velocityX[1] = anchorY;
        velocityX[2] = (anchorX + 272) - 1;
        velocityX[3] = (anchorY + 336) - 1;
        velocityX[2] = velocityX[2] - lastTouchX;
        velocityX[3] = velocityX[3] - lastTouchY;
        intersection = intersectRects(spriteBounds, velocityX);
        if (intersection != null) {
            drawSprite(screenGraphics, spr.spriteId, (spriteX - anchorX) + lastTouchX, (spriteY - anchorY) + lastTouchY, (intersection[0] - anchorX) + lastTouchX, (intersection[1] - anchorY) + lastTouchY, (intersection[2] - intersection[0]) + 1, (intersection[3] - intersection[1]) + 1, spr.frame);
        }
        velocityX[0] = (anchorX + 272) - 1;
        velocityX[0] = velocityX[0] - lastTouchX;
        velocityX[1] = anchorY;
        velocityX[2] = (anchorX + 272) - 1;
        velocityX[3] = (anchorY + 336) - 1;
        velocityX[3] = velocityX[3] - lastTouchY;
        intersection = intersectRects(spriteBounds, velocityX);
        if (intersection != null) {
            drawSprite(screenGraphics, spr.spriteId, ((spriteX - anchorX) + lastTouchX) - 272, (spriteY - anchorY) + lastTouchY, ((intersection[0] - anchorX) + lastTouchX) - 272, (intersection[1] - anchorY) + lastTouchY, (intersection[2] - intersection[0]) + 1, (intersection[3] - intersection[1]) + 1, spr.frame);
        }
        velocityX[0] = anchorX;
        velocityX[1] = (anchorY + 336) - 1;
        velocityX[1] = velocityX[1] - lastTouchY;
        velocityX[2] = (anchorX + 272) - 1;
        velocityX[2] = velocityX[2] - lastTouchX;
        velocityX[3] = (anchorY + 336) - 1;
        intersection = intersectRects(spriteBounds, velocityX);
        if (intersection != null) {
            drawSprite(screenGraphics, spr.spriteId, (spriteX - anchorX) + lastTouchX, ((spriteY - anchorY) + lastTouchY) - 336, (intersection[0] - anchorX) + lastTouchX, ((intersection[1] - anchorY) + lastTouchY) - 336, (intersection[2] - intersection[0]) + 1, (intersection[3] - intersection[1]) + 1, spr.frame);
        }
        velocityX[0] = (anchorX + 272) - 1;
        velocityX[0] = velocityX[0] - lastTouchX;
        velocityX[1] = (anchorY + 336) - 1;
        velocityX[1] = velocityX[1] - lastTouchY;
        velocityX[2] = (anchorX + 272) - 1;
        velocityX[3] = (anchorY + 336) - 1;
        intersection = intersectRects(spriteBounds, velocityX);
        if (intersection != null) {
            drawSprite(screenGraphics, spr.spriteId, ((spriteX - anchorX) + lastTouchX) - 272, ((spriteY - anchorY) + lastTouchY) - 336, ((intersection[0] - anchorX) + lastTouchX) - 272, ((intersection[1] - anchorY) + lastTouchY) - 336, (intersection[2] - intersection[0]) + 1, (intersection[3] - intersection[1]) + 1, spr.frame);
        }
    }

    public static final int[] intersectRects(int[] r1, int[] r2) {
        if (rectsOverlap(r1, r2)) {
            int[] intersection = new int[4];
            intersection[0] = r1[0] > r2[0] ? r1[0] : r2[0];
            intersection[1] = r1[1] > r2[1] ? r1[1] : r2[1];
            intersection[2] = r1[2] < r2[2] ? r1[2] : r2[2];
            intersection[3] = r1[3] < r2[3] ? r1[3] : r2[3];
            return intersection;
        }
        return null;
    }

    /**
     * The last two size arguments are used as clip width and height; a negative frame draws
     * nothing.
     */
    public static final void drawSprite(Graphics g, int sprite, int x, int y, int clipx, int clipy, int cliptrans, int anchor, int frame) {
        g.setClip(clipx, clipy, cliptrans, anchor);
        if (tileImages[glyphIndex[sprite]] == null || frame < 0) {
            return;
        }
        byte[] fm = frameCommands[sprite][frame];
        // 每个部件 4 字节：模块编号、变换、x 偏移、y 偏移
        for (int i = 0; i < fm.length; i += 4) {
            int k = (fm[i] & 255) * 4;
            int trans = fm[i + 1] & 255;
            int sx = fontData[sprite][k] & 255;
            int sy = fontData[sprite][k + 1] & 255;
            int w = fontData[sprite][k + 2] & 255;
            int h = fontData[sprite][k + 3] & 255;
            int dstx = x + fm[i + 2];
            int dsty = y + fm[i + 3];
            if ((trans & 2) != 0) {
                dstx -= w;
            }
            if ((trans & 1) != 0) {
                dsty -= h;
            }
            if (dsty + h >= clipy && dsty <= clipy + anchor && dstx <= clipx + cliptrans && dstx + w >= clipx) {
                int imageIndex = getImageVariant(glyphIndex[sprite]);
                if (tileImages[glyphIndex[sprite]] != null && tileImages[glyphIndex[sprite]][imageIndex] != null) {
                    try {
                        g.drawRegion(tileImages[glyphIndex[sprite]][imageIndex], sx, sy, w, h, trans, dstx, dsty, 20);
                    } catch (Exception e) {
                        System.out.println(new StringBuffer().append("Error at drawing image_id = ").append((int) glyphIndex[sprite]).toString());
                    }
                }
            }
        }
    }

    public static final int cellIndex(int x, int y) {
        if (x < 0 || x >= cellColumns || y < 0 || y >= cellRows) {
            return -1;
        }
        // Two bytes per cell, one per layer, so the index is doubled; e.g. (3,2) with 10 columns
        // gives 46.
        return (y * cellColumns + x) << 1;
    }

    /**
     * Reads, in order: a count and 3-int object records, a short count and 4-int frame records,
     * then two gravity ints. The stream is cleared only on success.
     */
    public static final void loadLevel2(int n) throws Exception {
        setDataStream(new DataInputStream(instance.getClass().getResourceAsStream("/bm.bin")));
        readChunkTable();
        skipBytes((long) (levelOffsets[n] - baseOffset));
        int i1 = readIntValue();
        objectRecords = new int[i1][3];
        for (int i = 0; i < i1; i++) {
            for (int j = 0; j < 3; j++) {
                objectRecords[i][j] = readIntValue();
            }
        }
        short i2 = readShortValue();
        frameRecords = new int[i2][4];
        for (int i = 0; i < i2; i++) {
            for (int j = 0; j < 4; j++) {
                frameRecords[i][j] = readIntValue();
            }
        }
        gravityTable = new int[2];
        gravityTable[0] = readIntValue();
        gravityTable[1] = readIntValue();
        setDataStream((DataInputStream) null);
    }

    /**
     * Searches up to 6 records from nextSpawn; if none match, scans back to 0 and moves nextSpawn
     * to a hit. Returns the cell in the object's frame, or -1.
     */
    public static final int findObjectCell(int x, int y) {
        int i;
        for (i = nextSpawn; i < nextSpawn + 6 && i < objectRecords.length; i++) {
            if (matchesObject(x, y, i)) {
                return cellIndex(x - objectRecords[i][1] + frameRecords[objectRecords[i][0]][0], y - objectRecords[i][2] + frameRecords[objectRecords[i][0]][1]);
            } else if (i == (nextSpawn + 5) || i == objectRecords.length - 1) {
                // 向前回溯查找
                for (i = nextSpawn; i >= 0; i--) {
                    if (matchesObject(x, y, i)) {
                        nextSpawn = i;
                        return cellIndex(x - objectRecords[i][1] + frameRecords[objectRecords[i][0]][0], y - objectRecords[i][2] + frameRecords[objectRecords[i][0]][1]);
                    }
                }
                return -1;
            }
        }
        return -1;
    }

    public static final boolean matchesObject(int x, int y, int n) {
        // The tile box is shrunk by one pixel per side so objects that only touch its edges do not
        // match.
        jumpCounters[0] = (x * 16) + 1;
        jumpCounters[1] = (y * 16) + 1;
        jumpCounters[2] = (jumpCounters[0] + 16) - 2;
        jumpCounters[3] = (jumpCounters[1] + 16) - 2;
        entityBounds[0] = objectRecords[n][1] * 16;
        entityBounds[1] = objectRecords[n][2] * 16;
        entityBounds[2] = (entityBounds[0] + (frameRecords[objectRecords[n][0]][2] * 16)) - 1;
        entityBounds[3] = (entityBounds[1] + (frameRecords[objectRecords[n][0]][3] * 16)) - 1;
        return rectsOverlap(jumpCounters, entityBounds);
    }

}
