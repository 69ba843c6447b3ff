import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {

    public static final int[] palette = {0x5b, 0x5b, 0xdd};
    public static boolean paused;
    public static int gameMode = 8;
    public static BallPlayer world;
    public static int bonusCount;
    public static int frameCounter;
    public static int nextState;
    public static int bonusCounter;
    public static int animFrame2;
    public static int cameraY;
    public static int levelScore;
    public static int level;
    public static int cameraX;
    public static int cameraY2;
    public static int energy;
    public static int difficulty = 0;
    public static boolean cutsceneActive = false;
    public static boolean redrawNeeded;
    public static boolean hasSave;
    public static int frameRate = 30;
    public static boolean animating2;
    public static boolean loadingFlagB;
    public static int animTick;
    public static Image background = null;
    public static Image[][] spriteSheets = null;
    public static int animationTick;
    public static boolean initialized;
    public static boolean gameOver2;
    public static int bannerOffset;
    public static boolean[] collected;
    public static int enemyCount2;
    public static byte[][][] frameCommands;
    public static byte[][][] tileData;
    public static byte[][] animFrameCounts;
    public static byte[][] animationOffsets;
    public static int[][] animFrames;
    public static int[][] animTimings;
    public static int[][] itemData;
    public static int[][] cellTable;
    public static int animTickA;
    public static int animTickB;
    public int boxX, boxY, boxW;
    public static int battleState;
    public static int column;
    public static int battleTicks;
    public static int coins;
    public static int ammo;
    public static int bombCount;
    public static int menuIndex;
    public static int lastScreen;
    private static boolean ignoreInput;
    public static int blinkPhase;
    public static int spareSlots;
    public static int cropY;
    public static int cutsceneIndex;

    public static int comboCount;
    public static int cursorIndex;
    public static int cursorCol;
    public static int lastSelected;
    public static int animFrame;
    public static DataInputStream dataStream;
    public static int chunkIdx;
    public static int baseOffset;
    public static int animationStep;
    public static int[] levelOffsets;
    public static int pendingIndex;
    public static int arrowCount;
    public static int bombCount2;
    public static int fadeFrames;
    public static int anchorX;
    public static int anchorY;
    public static Image backBuffer;
    public static Graphics screenGraphics;
    public static byte[] scriptBytes;
    public static Sprite[] actors2;
    public static Sprite[] bulletSprites;
    public static int bulletCount;
    public static Actor[] actors;
    public static int actorCount;
    public static int actorCount2;
    public static int ammo3;
    public static Image bgImage;
    public static Image bgImageB;
    public static int cycleLength;
    public static int[][] objectRecords;
    public static int[][] frameRecords;
    public static int[] gravityTable;
    public static short lastTileId;
    public static int keyHeldB;
    public static int jumpsLeft;
    public static boolean doubleJump;
    public static boolean musicEnabled;
    public static Player[] soundPlayers;
    public static Player musicPlayer;
    public static long musicStartMs;
    public static int lastSfxIndex;
    public static int heroState;
    public static int pauseCount;
    public static int lastSfx;
    private static byte[][] cachedBitmaps;
    public static boolean musicStopped;
    public static int[] damageTable;
    public static long lastSaveMs;
    public static int[][] objectSlots;
    public static int[][] animState;
    public static int activeObjectCount;
    public static int animLimit;
    public static int currentLayer;

    /**
     * A view of 272 by 336 pixels starting at the anchor; object positions and sizes are in
     * 16-pixel cells, and both rectangles use inclusive ends, hence the minus 1.
     */
    public static final boolean isSpriteOnScreen(int layerRelIdx) {
        int[] viewRect = new int[4];
        int[] spriteRect = new int[4];
        viewRect[0] = anchorX;
        viewRect[1] = anchorY;
        viewRect[2] = viewRect[0] + 272 - 1;
        viewRect[3] = viewRect[1] + 336 - 1;
        // Example: an object at cell (3, 5) that is 2 cells wide and 1 cell tall covers pixels
        // 48..79 by 80..95.
        spriteRect[0] = objectRecords[layerRelIdx][1] * 16;
        spriteRect[1] = objectRecords[layerRelIdx][2] * 16;
        spriteRect[2] = spriteRect[0] + frameRecords[objectRecords[layerRelIdx][0]][2] * 16 - 1;
        spriteRect[3] = spriteRect[1] + frameRecords[objectRecords[layerRelIdx][0]][3] * 16 - 1;
        return rectsOverlap(viewRect, spriteRect);
    }

    public static final void loadStage(int stageId, int paletteId) {
        try {
            // The stage file holds two image frames: the first chunk from the start up to
            // levelOffsets[1], the second up to levelOffsets[2]; both are read in order from one
            // stream.
            setDataStream(new DataInputStream("".getClass().getResourceAsStream(new StringBuffer().append("/mp_").append(stageId).append(".bin").toString())));
            readChunkTable();
            byte[] b2;
            readBytes(b2 = new byte[levelOffsets[1]]);
            bgImage = extractImageFrame(b2, 8, paletteId);
            // baseOffset records how far into the file the stream has advanced, so later skips can
            // be relative.
            baseOffset = levelOffsets[2];
            byte[] b3;
            readBytes(b3 = new byte[baseOffset - levelOffsets[1]]);
            bgImageB = extractImageFrame(b3, 8, paletteId);
            setDataStream((DataInputStream) null);
            System.gc();
        } catch (Exception _ex) {
            _ex.printStackTrace();
        }
    }

    public static final void loadStageData() {
        try {
            int n = keyHeldB;
            // Seven stages share one file: keyHeldB / 7 picks the file and keyHeldB % 7 the chunk
            // in it.
            setDataStream(new DataInputStream("".getClass().getResourceAsStream(new StringBuffer().append("/p").append(keyHeldB / 7).append(".bin").toString())));
            loadLevelData();
            readChunkTable();
            // The skip is relative to baseOffset, the position reached after the chunk table was
            // read.
            skipBytes((long) (levelOffsets[n % 7] - baseOffset));
            // The chunk begins with three shorts and one byte (7 bytes); the rest is script data.
            int n2 = getChunkSize(n % 7) - 7;
            jumpsLeft = readShortValue();
            pendingIndex = readShortValue();
            arrowCount = readShortValue();
            bombCount2 = pendingIndex;
            fadeFrames = arrowCount;
            readSignedByte();
            scriptBytes = new byte[n2];
            readBytes(scriptBytes);
            setDataStream((DataInputStream) null);
            // When cycleLength is odd, pendingIndex and arrowCount are replaced by gravityTable
            // values after loading; bombCount2 and fadeFrames keep the values read from the file.
            if ((cycleLength & 1) != 0) {
                loadLevel2(lastTileId);
                pendingIndex = gravityTable[0];
                arrowCount = gravityTable[1];
            }
        } catch (Exception _ex) {
            _ex.printStackTrace();
        }
    }

    public final void updateActors() {
        for (int i2 = 0; i2 < actorCount2; ++i2) {
            actors2[i2].tick();
        }
        for (int i2 = 0; i2 < actorCount; ++i2) {
            actors[i2].tick();
        }
    }

    public static final void unloadStage() {
        scriptBytes = null;
        clearObjects();
        Camera.resetView();
        backBuffer = null;
        screenGraphics = null;
        objectRecords = (int[][]) null;
        frameRecords = (int[][]) null;
        gravityTable = null;
        objectRecords = (int[][]) null;
        frameRecords = (int[][]) null;
    }

    public static final void loadStageForKey(int n) {
        int mapId = 0;
        // jumpsLeft values 38, 39 and 40 choose map 1, 0 and 2; any other value falls back to map
        // 0.
        switch (jumpsLeft) {
            case 38:
                mapId = 1;
                break;
            case 39:
                mapId = 0;
                break;
            case 40:
                mapId = 2;
                break;
        }
        loadStage(mapId, n);
        updateViewport();
    }

    public static final void clearObjects() {
        bulletCount = 0;
        actors2 = null;
        actorCount = 0;
        actors = null;
        for (int i2 = 0; i2 < bulletSprites.length; ++i2) {
            bulletSprites[i2] = null;
        }
        System.gc();
    }

    public static final void updateViewport() {
        // Cell bounds of the visible area; example: anchor (32, 0) gives cells 2..18 by 0..20.
        renderTileCache(anchorX / 16, anchorY / 16, (anchorX + 272) / 16 - 1, (anchorY + 336) / 16 - 1);
    }

    public static final int findObjectIndex(int n, int n2) {
        for (int i2 = 0; i2 < bulletCount; ++i2) {
            if (((Sprite) bulletSprites[i2]).cellX == n && ((Sprite) bulletSprites[i2]).cellY == n2) {
                return i2;
            }
        }
        // A miss returns 0, the same as a hit on the first sprite, so callers cannot tell the two
        // apart.
        return 0;
    }

    public final void loadSplashScreen() throws Exception {
        // Continues past the splash only on these keys; the second key set also turns sound and
        // music on.
        boolean backPressed = isKeyHeld(65536);
        boolean noSound = isKeyHeld(49184);
        if (backPressed || noSound) {
            System.gc();
            
            resetRedraw(0);
            background = loadImageFromResource("/splash.bin", 0);
            loadGame();
            if (noSound) {
                doubleJump = true;
                musicEnabled = true;
            } else {
                doubleJump = false;
                musicEnabled = false;
            }
            changeState(6);
            processKey(5);
            playSound(11);
        }
        // Runs whether or not a key was pressed.
        nextState = 0;
    }

    // Splits the sound bank into one byte array per clip; WAV clips ('R') are prepared at once.
    public final void loadSounds() throws Exception {
        lastSfx = 14;
        soundPlayers = new Player[lastSfx];
        setDataStream(new DataInputStream("".getClass().getResourceAsStream("/sound.bin")));
        loadLevelData();
        readChunkTable();
        int n = animationStep;
        byte[] b2 = new byte[levelOffsets[animationStep]];
        int[] b3 = levelOffsets;
        readBytes(b2);
        setDataStream((DataInputStream) null);
        cachedBitmaps = new byte[n][];
        for (int i2 = 0; i2 < n; ++i2) {
            // Clip i spans levelOffsets[i] to levelOffsets[i + 1], so the table needs
            // animationStep + 1 entries.
            int n2 = b3[i2 + 1] - b3[i2];
            cachedBitmaps[i2] = new byte[n2];
            System.arraycopy(b2, b3[i2], cachedBitmaps[i2], 0, n2);
            // A clip whose first byte is 'R' (82) gets a prepared player now; 'M' clips (77) are
            // only turned into the music player when played.
            if (cachedBitmaps[i2][0] == 82) {
                loadSoundPlayer(i2);
            }
        }
        System.gc();
        lastSfxIndex = -1;
        heroState = -1;
    }

    public static final void loadSoundPlayer(int n) {
        // Only indices below lastSfx (14) have a slot; larger ones are ignored.
        if (n >= lastSfx) {
            return;
        }
        try {
            InputStream stream = new ByteArrayInputStream(cachedBitmaps[n]);
            // There is only one music player, so a new MIDI track closes whichever one was loaded
            // before.
            if (cachedBitmaps[n][0] == 77) {
                if (musicPlayer != null) {
                    musicPlayer.close();
                }
                musicPlayer = Manager.createPlayer(stream, "audio/midi");
                musicPlayer.realize();
            } else if (cachedBitmaps[n][0] == 82) {
                soundPlayers[n] = Manager.createPlayer(stream, "audio/x-wav");
                soundPlayers[n].realize();
                soundPlayers[n].prefetch();
            }

            stream.close();
            System.gc();
        } catch (Exception _ex) {
            _ex.printStackTrace();
        }
    }

    public static final void releaseSoundPlayer(int n) {
        try {
            if (soundPlayers[n] != null) {
                soundPlayers[n].close();
                soundPlayers[n] = null;
            }
        } catch (Exception _ex) {
        }
    }

    // Indices 8 and above are music tracks, lower ones are sound effects.
    public static final void playSound(int n) {
        System.out.println(new StringBuffer().append("playSound ").append(n).toString());
        try {
            if (n < 0) {
                return;
            }
            if (n >= 8) {
                if (!musicEnabled) {
                    return;
                }
                if (heroState == n && musicPlayer != null && musicPlayer.getState() == 400) {
                    return;
                }
            } else {
                if (!doubleJump) {
                    return;
                }
                if (musicEnabled && (bombCount == 4 || bombCount == 7 || musicPlayer != null && musicPlayer.getState() == 400)) {
                    return;
                }
            }
            if (soundPlayers[n] != null && soundPlayers[n].getState() == 400) {
                return;
            }
            // Outside pause, a new effect never cuts into the previous effect while that one is
            // still started.
            if (!paused && lastSfxIndex > -1 && soundPlayers[lastSfxIndex] != null && soundPlayers[lastSfxIndex].getState() == 400) {
                return;
            }
            
            if (n >= 8) {
                heroState = n;
            } else {
                lastSfxIndex = n;
            }
            // A player that is missing, unrealized (100) or closed (0) is rebuilt from its cached
            // bytes before it is started.
            if (soundPlayers[n] == null || soundPlayers[n].getState() == 100 || soundPlayers[n].getState() == 0) {
                loadSoundPlayer(n);
            }
            // Music always starts musicPlayer, not soundPlayers[n], so the music slot in
            // soundPlayers is never used for playback here.
            if (n >= 8) {
                musicStartMs = System.currentTimeMillis();
                musicPlayer.start();
            } else {
                soundPlayers[n].start();
            }
        } catch (Exception _ex) {
            _ex.printStackTrace();
            releaseSoundPlayer(n);
            releaseSoundPlayer(heroState);
            releaseSoundPlayer(lastSfxIndex);
        }
    }

    public static final void stopSound(int n) {
        System.out.println(new StringBuffer().append("stopSound ").append(n).toString());
        try {
            if (n < 0) {
                return;
            }
            if (n >= 8) {
                musicStopped = true;
                pauseCount = n;
                if (musicPlayer == null) {
                    return;
                }
                musicPlayer.stop();
                musicPlayer.close();
                musicPlayer = null;
            } else {
                if (soundPlayers == null || soundPlayers[n] == null) {
                    return;
                }
                musicStopped = false;
                pauseCount = -1;
                if (soundPlayers[n].getState() == 400) {
                    soundPlayers[n].stop();
                }
                soundPlayers[n].setMediaTime(0L);
            }
        } catch (Exception _ex) {
            _ex.printStackTrace();
            releaseSoundPlayer(n);
            releaseSoundPlayer(heroState);
            releaseSoundPlayer(lastSfxIndex);
        }
    }

    public static final void recycleMusic() {
        if (paused) return;
        try {
            // The same track is rewound to the start 34 seconds after it began, only in gameMode 2
            // with bombCount 4 or 7 and heroState 11.
            if (musicEnabled && gameMode == 2 && (bombCount == 4 || bombCount == 7) && heroState == 11 && musicPlayer != null && System.currentTimeMillis() - musicStartMs > 34000L) {
                System.out.println("Recycle");
                try {
                    musicStartMs = System.currentTimeMillis();
                    musicPlayer.setMediaTime(0L);
                } catch (Exception _ex) {
                    _ex.printStackTrace();
                }
            }
        } catch (Exception _ex) {
            _ex.printStackTrace();
        }
    }

    public static final void updateSoundStatus() {
        try {
            // Runs at most once every 4 seconds; between runs isSoundActive reports the last
            // snapshot.
            if (System.currentTimeMillis() - lastSaveMs < 4000L) {
                return;
            }
            lastSaveMs = System.currentTimeMillis();
            for (int i2 = 0; i2 < damageTable.length; ++i2) {
                // damageTable entry i mirrors whether soundPlayers[i + 8] is started; damageTable
                // must not be longer than soundPlayers minus 8.
                if (soundPlayers != null && soundPlayers[i2 + 8] != null && soundPlayers[i2 + 8].getState() == 400) {
                    damageTable[i2] = 1;
                } else {
                    damageTable[i2] = 0;
                }
            }
        } catch (Exception _ex) {
        }
    }

    /**
     * Indices below 8 always give false; the answer can be up to 4 seconds stale.
     */
    public static final boolean isSoundActive(int n) {
        if (n < 8) {
            return false;
        }
        if (damageTable[n - 8] == 1) {
            return true;
        }
        return false;
    }

    public static final void allocObjectTables(int n) {
        objectSlots = new int[n][];
        animState = new int[n][];
        animLimit = n;
        activeObjectCount = 0;
    }

    public static final void freeObjectTables() {
        objectSlots = (int[][]) null;
        animState = (int[][]) null;
        animLimit = 0;
        activeObjectCount = 0;
    }

    // Returns a free slot index, or -1 when the table is full or the type is unknown.
    private static int allocObjectSlot(int n) {
        // activeObjectCount is checked first so a full table is rejected without scanning.
        if (activeObjectCount >= animLimit) return -1;
        int i2 = -1;
        for (int j = 0; j < animLimit; ++j) {
            if (objectSlots[j] == null) {
                i2 = j;
                break;
            }
        }
        if (i2 == -1) return -1;
        int animLen;
        // Every slot has 13 general fields; the per-type state array size depends on the type, and
        // types 6, 9 and unknown ones get no slot.
        switch (n) {
            case 0:
                animLen = 13;
                break;
            case 1:
                animLen = 9;
                break;
            case 2:
                animLen = 14;
                break;
            case 3:
                animLen = 23;
                break;
            case 4:
                animLen = 6;
                break;
            case 5:
                animLen = 0;
                break;
            case 6:
            case 9:
            default:
                return -1;
            case 7:
                animLen = 7;
                break;
            case 8:
                animLen = 9;
                break;
        }
        objectSlots[i2] = new int[13];
        animState[i2] = new int[animLen];
        ++activeObjectCount;
        return i2;
    }

    public static final void freeObjectSlot(int n) {
        objectSlots[n] = null;
        animState[n] = null;
        activeObjectCount--;
    }

    public static final int getSlotValue(int n, int n2) {
        return objectSlots[n][n2];
    }

    public static final void setSlotValue(int n, int n2, int n3) {
        objectSlots[n][n2] = n3;
    }

    public static final void setSlotState(int n, int n2, int n3) {
        animState[n][n2] = n3;
    }

    public static final int getSlotState(int n, int n2) {
        return animState[n][n2];
    }

    public static final int updateObjects() {
        boolean gameOver = false;
        // Returns 1 when no objects remain, 0 otherwise.
        if (activeObjectCount <= 0) {
            gameOver = true;
        } else {
            for (int i2 = 0; i2 < animLimit; ++i2) {
                if (objectSlots[i2] == null) continue;
                updateObjectByType(i2);
            }
        }
        return gameOver ? 1 : 0;
    }

    private static void updateObjectByType(int n) {
        // Field 0 holds the object type and selects its update; every live slot then steps its
        // animation, except that a slot freed during its update skips it.
        switch (objectSlots[n][0]) {
            case 0:
                updatePhaseState(n);
                break;
            case 1:
                updateEntity(n);
                break;
            case 2:
                updateMovingSlot(n);
                break;
            case 3:
                updateRotator(n);
                break;
            case 4:
                updateTimedSlot(n);
                break;
            case 5:
                updateCycleSlot(n);
                break;
            case 6:
            case 9:
            default:
                break;
            case 7:
                updateSweep(n);
                break;
            case 8:
                checkPlayerHit(n);
        }
        advanceAnimation(n);
    }

    // Steps the slot's animation; index 9 is set to 1 when the sequence wraps around.
    private static int advanceAnimation(int n) {
        // The slot may have been freed during its own update.
        if (objectSlots[n] == null) return -1;
        objectSlots[n][9] = 0;
        objectSlots[n][8]++;
        int animId = objectSlots[n][5];
        int animSet = objectSlots[n][6];
        int n5 = getCellFlags(animId, animSet, objectSlots[n][7]);
        // Field 8 counts ticks in the current frame, field 7 is the frame; frame time comes from
        // getCellFlags.
        if (objectSlots[n][8] > n5) {
            objectSlots[n][7]++;
            if (objectSlots[n][7] >= animFrameCounts[animId][animSet]) {
                objectSlots[n][7] = 0;
                objectSlots[n][8] = 0;
                objectSlots[n][9] = 1;
            }
        }
        return 0;
    }

    /**
     * Field 10 is the lifetime in ticks; the slot is freed when field 4 reaches it.
     */
    private static void tickObjectTimer(int n) {
        objectSlots[n][4]++;
        if (objectSlots[n][4] >= objectSlots[n][10]) {
            freeObjectSlot(n);
        }
    }

    private static final void setObjectAnimation(int n, int n2) {
        objectSlots[n][6] = n2;
        objectSlots[n][7] = 0;
        objectSlots[n][8] = 0;
        objectSlots[n][9] = 0;
    }

    private static final boolean isAnimationFinished(int n) {
        if (objectSlots[n][9] == 1) {
            return true;
        }
        return false;
    }

    public static final void drawObjects(Graphics g, int n) {
        currentLayer = n;
        if (activeObjectCount <= 0) return;
        int[] pos = new int[3];
        for (int i2 = 0; i2 < animLimit; ++i2) {
            if (objectSlots[i2] == null) continue;
            switch (objectSlots[i2][0]) {
                case 1:
                    drawSlotByMode(g, i2);
                    continue;
                case 3:
                    drawRotator(g, i2);
                    continue;
                case 7:
                    // Only these types are filtered by layer (field 12); types 1 and 3 draw on
                    // every layer call.
                    if (objectSlots[i2][12] != n) continue;
                    drawSweepLine(g, i2);
                    continue;
                case 8:
                    if (objectSlots[i2][12] != n) continue;
                    drawSlotRepeated(g, i2);
                    continue;
                case 2:
                    if (objectSlots[i2][12] != n) continue;
                    drawSlotSprite(g, i2);
                    continue;
                default:
                    if (objectSlots[i2][12] != n) continue;
                    pos[0] = objectSlots[i2][1];
                    pos[1] = objectSlots[i2][2];
                    pos[2] = objectSlots[i2][3];
                    drawSprite(g, objectSlots[i2][5], objectSlots[i2][6], objectSlots[i2][7], pos, objectSlots[i2][11]);
            }
        }
    }

    public static final int createObject(int[] pos, int[] pos2, int n, int n2, int n3) {
        int n4;
        // The type-0 state array has 13 entries; index 12 holds the movement mode.
        if ((n4 = allocObjectSlot(0)) == -1) return -1;
        objectSlots[n4][0] = 0;
        objectSlots[n4][1] = pos[0];
        objectSlots[n4][2] = pos[1];
        objectSlots[n4][3] = pos[2];
        objectSlots[n4][4] = 0;
        objectSlots[n4][11] = n2;
        objectSlots[n4][10] = n3;
        objectSlots[n4][5] = 17;
        setObjectAnimation(n4, 29);
        animState[n4][6] = 0;
        animState[n4][0] = pos2[0];
        animState[n4][1] = pos2[1];
        animState[n4][2] = pos2[2];
        animState[n4][3] = 0;
        animState[n4][4] = 0;
        animState[n4][5] = 0;
        // Mode 0 keeps accelerating by the stored deltas; mode 1 re-creates an object each tick
        // from the current position and velocity.
        switch (n) {
            case 0:
                animState[n4][12] = 0;
                break;
            case 1:
                animState[n4][12] = 1;
        }
        return n4;
    }

    private static void updatePhaseState(int n) {
        // Phase order is fly (0), lock (1), fall (2), end (4); a fly object that times out goes to
        // wait (3) instead.
        switch (animState[n][6]) {
            case 0:
                updateFlyState(n);
                return;
            case 1:
                updateLockState(n);
                return;
            case 2:
                updateFallState(n);
                return;
            case 3:
                updateWaitState(n);
                return;
            case 4:
                updateEndState(n);
        }
    }

    private static void updateWaitState(int n) {
        if (isAnimationFinished(n)) {
            freeObjectSlot(n);
        }
    }

    private static void updateEndState(int n) {
        world.setOpacity(255);
        if (isAnimationFinished(n)) {
            world.resetControls();
            world.busy = true;
            clearKeys();
            world.clearMotion();
            cutsceneActive = true;
            BallPlayer.setCheatMode(1);
            // The object's stored velocity is handed to the player as it is released.
            world.velocity[0] = animState[n][0];
            world.velocity[1] = animState[n][1];
            BallPlayer.alive = true;
            freeObjectSlot(n);
        }
    }

    private static void updateFlyState(int n) {
        int[] pos;
        (pos = new int[3])[0] = objectSlots[n][1];
        pos[1] = objectSlots[n][2];
        pos[2] = objectSlots[n][3];
        // Capture happens only when the player is free, in move mode 2 and within 204 units; the
        // start point is saved at state 9..11 for the 10-step lerp.
        if (!((Sprite) world).frozen && !world.busy && world.moveMode == 2 && isWithinRange(world.moveDy, pos, 204)) {
            world.tryStartEvent(6);
            animState[n][6] = 1;
            objectSlots[n][4] = 0;
            animState[n][7] = 0;
            animState[n][8] = 10;
            animState[n][9] = objectSlots[n][1];
            animState[n][10] = objectSlots[n][2];
            animState[n][11] = objectSlots[n][3];
            Camera.lockFlag = false;
            return;
        }
        objectSlots[n][4]++;
        if (objectSlots[n][4] >= objectSlots[n][10]) {
            animState[n][6] = 3;
            setObjectAnimation(n, 31);
            return;
        }
        int dirMode = animState[n][12];
        objectSlots[n][1] += animState[n][0];
        objectSlots[n][2] += animState[n][1];
        objectSlots[n][3] += animState[n][2];
        switch (dirMode) {
            case 0:
                animState[n][0] += animState[n][3];
                animState[n][1] += animState[n][4];
                animState[n][2] += animState[n][5];
                return;
            case 1:
                {
                    int[] vel = new int[3];
                    int[] probe;
                    (probe = new int[3])[0] = objectSlots[n][1];
                    probe[1] = objectSlots[n][2];
                    probe[2] = objectSlots[n][3];
                    vel[0] = animState[n][0];
                    vel[1] = animState[n][1];
                    vel[2] = animState[n][2];
                    createObject(probe, vel, world.moveDy, 12, 89);
                    animState[n][0] = vel[0];
                    animState[n][1] = vel[1];
                    animState[n][2] = vel[2];
                }
        }
    }

    private static void updateFallState(int n) {
        objectSlots[n][4]++;
        // The fall lasts 30 ticks; during it the player follows the object and is marked not
        // alive.
        if (objectSlots[n][4] >= 30) {
            setObjectAnimation(n, 31);
            animState[n][6] = 4;
            world.setOpacity(255);
            BallPlayer.alive = true;
            return;
        }
        objectSlots[n][1] += animState[n][0];
        objectSlots[n][2] += animState[n][1];
        objectSlots[n][3] += animState[n][2];
        animState[n][0] += animState[n][3];
        animState[n][1] += animState[n][4];
        animState[n][2] += animState[n][5];
        world.setAnchorCell(objectSlots[n][1], objectSlots[n][2], objectSlots[n][3]);
        BallPlayer.alive = false;
    }

    private static void updateLockState(int n) {
        int[] pos;
        (pos = new int[3])[0] = animState[n][9];
        pos[1] = animState[n][10];
        pos[2] = animState[n][11];
        int step = animState[n][7];
        int steps = animState[n][8];
        int[] result = interpolatePoint(pos, world.moveDy, step, steps);
        objectSlots[n][1] = result[0];
        objectSlots[n][2] = result[1];
        objectSlots[n][3] = result[2];
        animState[n][7]++;
        // The step counter runs one past steps so the final point is drawn before the fall starts
        // with downward acceleration 4.
        if (animState[n][7] > animState[n][8]) {
            animState[n][6] = 2;
            animState[n][0] = 0;
            animState[n][1] = 0;
            animState[n][2] = 0;
            animState[n][3] = 0;
            animState[n][4] = 0;
            animState[n][5] = 4;
            setObjectAnimation(n, 30);
        }
    }
}
