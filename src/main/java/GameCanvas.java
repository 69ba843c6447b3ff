import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Canvas that owns the game thread: run() steps whichever mode gameMode selects, repaints, then
 * paces the frame. Nearly all game state is static, so it is shared by every instance and is not
 * reset when a new canvas is built.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static final int[] colorValues = {91, 91, 221};
    public static GameCanvas instance;
    public boolean exitRequested = false;
    public static Random random = null;
    public static boolean paused;
    public int currentLevel;
    /**
     * The first pass through run() takes case 8 (loadSplashData), because the loop starts in this
     * mode.
     */
    public static int gameMode = 8;
    public static int savedScreen;
    public static int lastMode;
    public static BallPlayer world;
    public static int bonusCount;
    public static int frameCounter;
    public static int nextState;
    public static int bonusCounter;
    public static boolean animating;
    public static boolean cutsceneActive = false;
    public static boolean enemiesDestroyed;
    public static boolean redrawNeeded;
    public static int animFrame2;
    public static int cameraY;
    public static int levelScore;
    public static int level;
    public static int cameraX;
    public static int cameraY2;
    public static Sprite playerSprite;
    public static Sprite bossSprite;
    public static Sprite cursorSprite;
    public static Sprite effectSprite;
    public static Sprite[] slotSprites = new Sprite[3];
    public static int energy;
    public static long elapsedMs;
    public static long bonusTimeMs;
    public static long referenceMs;
    public static int difficulty = 0;
    public static boolean battleActive;
    public static int[] focusPath;
    public static int[] cellFlags;
    public static boolean audioReady = true;
    public static boolean soundEnabled = true;
    public static boolean gameOver;
    public static boolean sfxEnabled;
    public static boolean musicOn = true;
    public static int frameRate = 30;
    public static int[] bonusTimes;
    public static int[] chunkMask = new int[2];
    public static boolean bossDefeated;
    public static boolean buttonPressed;
    public static boolean collisionEnabled;
    public static boolean transitionActive;
    public static boolean loadingActive;
    public static int[] ammoCounts = new int[3];
    public static int[] heroMaxStats = new int[3];
    public static int animTick;
    public static Image logoImage = null;
    public static Image background = null;
    public static Image[][] spriteSheets = (Image[][]) null;
    public static int animationTick;
    public static boolean initialized;
    public static boolean cutsceneEnded;
    public static int fadeTimer;
    public static long[] bubbleStartTimes = new long[3];
    public static int[] bubbleX = new int[3];
    public static int[] bubbleY = new int[3];
    public static int[] bubbleTargetX = new int[3];
    public static int[] bubbleTargetY = new int[3];
    public static boolean[] bubbleActive = new boolean[3];
    public static int[] bubbleFrames = new int[3];
    public static final int[] offsetsA = {0, 0, 0};
    public static final int[] offsetsB = {0, 0, 0};
    public static final int[] offsetsC = {0, 50, 50};
    public static final int[] offsetsD = {-30, 0, 0};
    public static int[] bubbleTimers;
    public static int[] bubbleStates;
    public static int bannerOffset;
    public static int[] bubbleBaseY;
    public static int[] dialogTextIds;
    public static boolean[] dialogWaitInput;
    public static boolean[] collected;
    public static boolean fadeIn;
    public static int flashCount;
    public static final int[] ANIM_IDS;
    public static boolean debugOverlay;
    public static int[] ammoLimits;
    public static int cursorX;
    public static int comboBonus;
    public static Image[][] tileImages;
    public static short[] glyphIndex;
    public static byte[][] fontData;
    public static byte[][][] frameCommands;
    public static byte[][][] tileData;
    public static byte[][] animFrameCounts;
    public static byte[][] animationOffsets;
    public static int offsetX;
    public static int offsetY;
    public static int[][] animFrames;
    public static int[] enemyX;
    public static short[][] heightMap;
    public static int[] enemyY;
    public static int[] enemyType;
    public static int[][] animTimings;
    public static int[] projectileX;
    public static int[][][] animSequences;
    public static int[][] collisionMap;
    public static int[][] itemData;
    public static int[][] cellTable;
    public static int[][][] actorAnims;
    public static int animTickA;
    public static int animTickB;
    public String statusText = "";
    public static long frameTime;
    public static boolean showCredits;
    public static boolean showHelp;
    // Quarter sine wave scaled to 256
    public static final int[] JUMP_TABLE;
    public int boxX;
    public int boxY;
    public int boxW;
    public static int battleState;
    public static int coins;
    public static int ammo;
    public static int hitCount;
    public static int menuDepth;
    public static final byte[][] ENEMY_DATA;
    public static int[] keyMap;
    public static boolean leftHeld;
    public static boolean rightHeld;
    public static boolean fireHeld;
    public static int menuIndex;
    public static int bombCount;
    private static boolean ignoreInput;
    public static int lastScreen;
    public static final int[] MENU_ROW_A;
    public static final int[] MENU_ROW_B;
    public static final int[] MENU_ROW_C;
    public static int currentKey;
    public static int[] levelStars;
    public static boolean firstLaunch;
    public static final int[] SCREEN_WIDTHS;
    public static int column;
    public static int battleTicks;
    public static int itemRow;
    public static int itemCol;
    public static int dialogLine;
    public static int chainCount;
    public static int reloadTimer;
    public static int hitBonus;
    public static int bonusExtra;
    public static int cropY;
    public static int cutsceneIndex;
    public static int comboCount;
    public static int clickIndex;
    public static int cursorIndex;
    public static int cursorCol;
    public static boolean selectionMade;
    public static int lastSelected;
    public static int pendingSelection;
    public static int animFrame;
    public static DataInputStream dataStream;
    public static int chunkIdx;
    public static int baseOffset;
    public static int animationStep;
    public static int[] loadTable;
    public static String errorMsg;
    public static int loadState;
    public static int scrollX;
    public static int scrollY;
    public static int armorId;
    public static int pendingIndex;
    public static int arrowCount;
    private static int savedScrollX;
    private static int savedScrollY;
    public static int anchorX;
    public static int anchorY;
    private static int lastTouchX;
    private static int lastTouchY;
    public static int viewMargin;
    public static int bobPhase;
    public static int yOffset;
    public static int xOffset;
    public static Image backBuffer;
    public static Graphics screenGraphics;
    public static byte[] scriptBytes;
    public static Sprite[] bulletSprites;
    public static Sprite[] spritePool;
    public static int spriteCount;
    public static Actor[] actors;
    public static int actorCount;
    public static int activeActorCount;
    public static int[] pressedTimes;
    public static int viewTimer;
    public static int endTimer;
    public static boolean bossAlive;
    public static int[] tempRect;
    public static int[] cameraRect;
    public static int[] focusPoint;
    public static boolean firstRun;
    public static Sprite focusEntity;
    public static int[] velocityX;
    public static int cameraMode;
    public static int totalScore;
    public static boolean cameraLocked;
    public static int fadeStep;
    public static int fadeMax;
    public static boolean fadeDone;
    public static Image bgImage;
    public static Image bgImageB;
    public static int[] entityBounds;
    public static int cycleLength;
    public static int[] gravityTable;
    private static int nextSpawn;
    public static int[][] objectRecords;
    public static int[][] frameRecords;
    public static int[] jumpCounters;
    public static short lastTileId;
    public static int[] damageTable;
    public static int heldKey;
    public static int jumpsLeft;
    public static boolean doubleJump;
    public static boolean musicEnabled;
    public static Player[] soundPlayers;
    public static Player musicPlayer;
    public static long musicStartMs;
    public static int sfxTimer;
    public static int lastSfxIndex;
    public static int heroState;
    public static int pauseCount;
    private static byte[][] cachedBitmaps;
    public static boolean musicStopped;
    public static int[] levelCounters;
    public static long lastSaveMs;
    public static int[][] objectSlots;
    public static int[][] animState;
    public static int activeObjectCount;
    public static int animLimit;
    public static int currentLayer;
    public static final int CHAR_ZERO;
    public static final int CHAR_A;
    public static final int GLYPH_COUNT;
    public static final int CHAR_HASH;
    public static final int CHAR_CARET;
    public static final int CARET_CODE;
    public static final int HASH_CODE;
    public static int charIndex;
    public static short[] charIndices;
    public static byte[][] resourceBlobs;
    public static int scriptId;
    public static int[] touchTarget;
    public static final int[] SPAWN_TABLE;
    public static final int[][] ANIM_TABLE;
    public static final int[][] SPEED_TABLE;
    public static int scriptIndex;
    public static int scriptLine;
    public static int scriptArg;
    public static int pressedKey;
    public static boolean inputEnabled;
    public static boolean inShop;
    private static int[] cachedRow;
    private static boolean dataLoaded;
    public static boolean closing;
    public static boolean upgradeOwned;
    public static int coinsEarned;
    public static boolean armorOwned;
    public static boolean bootsOwned;
    public static boolean isDemoBuild;
    public static int questId;
    public static int[] itemCosts;
    private static int bossPhase;
    public static int bestLevel;
    public static int bestStage;
    public static int fontHeight;
    public static int[] bestScores;
    public static int[] bestStars;
    public static int[] bestShots;
    public static int[] bestMisses;
    public static boolean errorOccurred;
    public static final int LINE_SPACING;
    public static Image[][] iconSheets;
    public static final String[][] URL_KEYS;
    public static int popupX;
    public static int popupY;
    public static int runIndex;
    public static int fade;
    public static String[][] appPropertyValues;
    public static String[][] helpLabels;
    private static Sprite hoverSprite;
    private static int animTimerX;
    private static final String[][] IMAGE_PATHS;
    private static int bombRadius;
    private static int bombTimer;
    public static boolean levelComplete;
    public static int activeLayer;
    public static final int[][] TILE_RULES;
    public static boolean hoverActive;
    public static boolean cheatUnlockAll;
    public static boolean cheatSlowMotion;
    public static boolean cheatInfiniteAmmo;
    public static boolean cheatSkipLevel;
    public static boolean cheatDouble;
    public static boolean cheatMirror;
    public static int[] flickerTable;
    public static int dropChance;
    public static boolean codeEntryActive;
    public static int[] hueState;
    public static int[] hueRgb;
    public static long frameTimeSum;
    public static long lastFrameMillis;
    public static long frameDelta;
    public static int frameSampleCount;
    public static int avgFps;
    public static int fps;
    public static final int[][] UNIT_STATS;
    public static int enemyCount;
    public static int bossStage;
    public static boolean resourcesReady;
    public static byte[] lzmaInput;
    public static int inputOffset;
    public static long lastInputMs;
    public static long idleMs;
    public static byte[] decodedBuffer;
    public static int decompressedSize;
    private static short[] probModels;
    public static byte[] flagBytes;
    public static short[] lengthPairs;
    public static int eventX;
    public static int eventY;
    public static int eventType;
    public static int eventFrames;
    public static int eventCount;
    public static int dataBlockSize;
    public static int eventLimit;
    public static int eventPriority;
    public static int dataOffset;
    public static int eventFlag;
    public static int[] chosenRoutes;
    public static byte[] compressedBuf;

    static {
        int[] pair = {0, 0};
        bubbleTimers = new int[2];
        bubbleStates = new int[]{1, 1};
        bannerOffset = 5;
        bubbleBaseY = new int[]{316, 2};
        dialogTextIds = new int[2];
        dialogWaitInput = new boolean[2];
        collected = new boolean[2];
        ANIM_IDS = new int[]{17, 6, 7, 18, 11, 10};
        debugOverlay = true;
        ammoLimits = new int[]{3, 3, 3};
        cursorX = 0;
        comboBonus = 0;
        tileImages = new Image[34][];
        frameTime = 0L;
        showCredits = false;
        showHelp = false;
        // Eleven steps, index 0 to 10, rising from 0 to 256. A caller that scales by this table
        // and shifts right by 8 gets the full amplitude at index 10.
        JUMP_TABLE = new int[]{0, 40, 79, 116, 150, 181, 207, 228, 243, 253, 256};
        coins = 0;
        ammo = 0;
        ENEMY_DATA = new byte[][]{{0, -30, 1, 3, -1, 0, 0, 0, 0, 0, 0, 1, 0, 30, 1, 3, 1, 0},
                {0, -30, 1, 4, -2, 0, 0, -10, 0, 1, -1, 0, 0, 20, 1, 2, 0, 1},
                {0, -20, 1, 2, -1, 0, 0, 10, 0, 1, 0, 1, 0, 30, 1, 4, 1, 0},
                {0, -20, 1, 2, 0, 1, 0, 10, 0, 1, 1, 0, 0, 30, 1, 4, 2, 0},
                {0, -30, 1, 4, -1, 0, 0, -10, 0, 1, 0, 1, 0, 20, 1, 2, 1, 0}};
        keyMap = new int[]{3, 4, 58, 6, 8, 7, 5, 9, 10};
        menuIndex = 0;
        bombCount = 0;
        ignoreInput = false;
        lastScreen = 0;
        MENU_ROW_A = new int[]{1, 2};
        MENU_ROW_B = new int[]{13, 14, 15};
        MENU_ROW_C = new int[]{20, 21, 78};
        levelStars = null;
        firstLaunch = true;
        SCREEN_WIDTHS = new int[]{320, 280, 240, 200, 160, 120};
        cursorCol = 1;
        lastSelected = -1;
        pendingSelection = -1;
        loadState = 0;
        anchorX = 0;
        anchorY = 0;
        lastTouchX = 0;
        lastTouchY = 0;
        backBuffer = null;
        spritePool = new Sprite[80];
        pressedTimes = new int[4];
        viewTimer = 48;
        tempRect = new int[4];
        cameraRect = new int[4];
        focusPoint = new int[4];
        firstRun = true;
        focusEntity = null;
        fadeDone = false;
        bgImage = null;
        bgImageB = null;
        entityBounds = new int[4];
        gravityTable = new int[4];
        damageTable = new int[4];
        heldKey = 0;
        musicStartMs = 0L;
        musicStopped = false;
        levelCounters = new int[]{0, 0, 0, 0, 0, 0};
        lastSaveMs = 0L;
        objectSlots = (int[][]) null;
        animState = (int[][]) null;
        activeObjectCount = 0;
        animLimit = 0;
        currentLayer = -1;
        CHAR_ZERO = charToGlyph('0');
        CHAR_A = charToGlyph('A');
        GLYPH_COUNT = "~ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789\u00a1\u00bf\u00c0\u00c1\u00c2\u00c3\u00c4\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00df%!\\'\"(),.:;?@_`|/-+* $#^"
                .length();
        charToGlyph('$');
        CHAR_HASH = charToGlyph('#');
        CHAR_CARET = charToGlyph('^');
        // Codes at or above GLYPH_COUNT fall in a second bank of one glyph count. A caret is its
        // glyph index plus GLYPH_COUNT, so it can never collide with a plain glyph index.
        CARET_CODE = 1 * GLYPH_COUNT + CHAR_CARET;
        HASH_CODE = 1 * GLYPH_COUNT + CHAR_HASH;
        charIndices = new short[50];
        resourceBlobs = (byte[][]) null;
        SPAWN_TABLE = new int[]{0, -32, 0};
        ANIM_TABLE = new int[][]{{4, 8, 64, 4096, 2048}, {65536, 32768}, {32, 16384}};
        SPEED_TABLE = new int[][]{{10, 59, 8, 16, 3, 0, 1, 0, 1, 63, -1, 0}, {4, 64, 5, 0, 1, 0, -1, 0},
                {1, 73, 8, 8, 1, 74, 2, 2, 6, 0, -1, 0}, {1, 68, 2, 2, 7, 0, -1, 0},
                {1, 68, 2, 2, 9, 0, 1, 69, 2, 2, 7, 0, -1, 0}, {11, 71, -1, 0}};
        scriptIndex = 0;
        scriptLine = 0;
        scriptArg = 0;
        pressedKey = 0;
        inputEnabled = true;
        inShop = false;
        cachedRow = null;
        dataLoaded = false;
        closing = false;
        upgradeOwned = false;
        coinsEarned = 0;
        armorOwned = false;
        bootsOwned = false;
        isDemoBuild = false;
        questId = 0;
        itemCosts = null;
        fontHeight = 13;
        // With fontHeight 13 this is 9 + 52 + 13 + 52 + 1 + 13 + 1 = 141. The constant is computed
        // once here, so changing fontHeight later does not change it.
        LINE_SPACING = 9 + fontHeight * 4 + fontHeight + fontHeight * 4 + 1 + fontHeight + 1;
        iconSheets = (Image[][]) null;
        URL_KEYS = new String[][]{{"URL-ASP3"}, {"URL-MDPL"}, {"URL-NYN"}, {"URL-MMN"}, {"URL-LMNS"},
                {"URL-WH", "URL-BS", "URL-ACTION", "URL-OPERATOR"}};
        popupX = 150;
        popupY = 120;
        IMAGE_PATHS = new String[][]{{"/a1.png"}, {"/a2.png"}, {"/a3.png"}, {"/a4.png"}, {"/a5.png"},
                {"/a6.png", "/a7.png", "/a8.png"}};
        bombRadius = 0;
        bombTimer = 0;
        levelComplete = false;
        TILE_RULES = new int[][]{{4, 256, 4, 256}, {2, 8, 128, 512}, {2, 8, 32, 128}, {8, 512, 512, 2}, {64, 2, 2, 8},
                {256, 128, 16, 8}, {2, 4, 16, 32}};
        hoverActive = false;
        cheatUnlockAll = false;
        cheatSlowMotion = false;
        cheatInfiniteAmmo = false;
        cheatSkipLevel = false;
        cheatDouble = false;
        cheatMirror = false;
        flickerTable = new int[4];
        hueState = new int[]{0, 65535, 32768};
        hueRgb = new int[]{0, 0, 0};
        UNIT_STATS = new int[][]{{120, 874, 103, 104, 70, 70}, {120, 1026, 105, 106, 70, 70}, {132, 1700, 107, 108, 70, 70},
                {135, 1487, 109, 110, 70, 70}, {429, 1502, 111, 112, 70, 70}, {0, 0, 113, -1, 160, 160},
                {120, 88, 121, 122, 70, 70}, {120, 88, 123, 124, 70, 70}};
        resourcesReady = false;
        flagBytes = new byte[35];
        lengthPairs = new short[]{1, 3, 2, 4, 0, 6, 4, 2, 13, 2, 15, 2, 17, 2, 23, 2, 27, 3, 30, 2, 32, 2, 33, 3, 34, 2};
        eventX = 0;
        eventY = 0;
        eventType = 0;
        eventFrames = 0;
        eventCount = 0;
        dataBlockSize = 0;
        eventLimit = 0;
        eventPriority = 0;
        dataOffset = 0;
        eventFlag = 0;
        compressedBuf = null;
    }

    public GameCanvas() {
        System.out.println("Start constructor");
        // The instance is published before the sprites are built, so static code that reaches the
        // canvas through instance can do so from the start of construction.
        instance = this;
        slotSprites[0] = new Sprite();
        ((Sprite) slotSprites[0]).kind = 1;
        slotSprites[0].setMode(2);
        slotSprites[1] = new Sprite();
        ((Sprite) slotSprites[1]).kind = 1;
        slotSprites[1].setMode(2);
        slotSprites[2] = new Sprite();
        ((Sprite) slotSprites[2]).kind = 1;
        slotSprites[2].setMode(6);
        bossSprite = new Sprite();
        ((Sprite) bossSprite).kind = 0;
        bossSprite.setMode(1);
        cursorSprite = new Sprite();
        ((Sprite) cursorSprite).kind = 3;
        effectSprite = new Sprite();
        ((Sprite) effectSprite).kind = 28;
        // Cheat flags are cleared on every construction, although the static initializer already
        // sets them false.
        resetCheats();
        // Seeded from the clock, so random sequences differ between runs.
        random = new Random(System.currentTimeMillis());
    }

    public static final void resetElapsed() {
        elapsedMs = 0L;
    }

    public final void tickWorld() {
        world.updateFrame();
    }

    /**
     * serviceRepaints blocks until the queued paint has finished. Each frame is therefore fully
     * drawn before the loop advances the game state again.
     */
    public final void repaintAll() {
        ((Canvas) this).repaint();
        ((Canvas) this).serviceRepaints();
    }

    private void updateWorldStep() {
        world.updateFromInput();
        world.updateCheat();
        // Counts down to zero and stops there, so a shake lasts exactly shakeTimer world steps.
        if (Camera.shakeTimer > 0) {
            Camera.shakeTimer--;
        }
        world.updateBounds();
        updateEntities();
    }

    public final void startThread() {
        Thread thread;
        (thread = new Thread(this)).start();
    }

    /**
     * The order matters. Game and level state are reset before the world restarts, and the old
     * object tables are freed before 30 new slots are allocated. The method ends in mode 15, the
     * intro sequence that waits for cursorSprite to become active.
     */
    public final void enterLevel() {
        resetGame();
        clearLevelState();
        world.checkpointIndex = 0;
        world.restartLevel();
        world.restartCount = 0;
        // ball and ballAlias refer to the same object as world. The three writes below all land on
        // one player.
        BallPlayer ball = world;
        BallPlayer ballAlias = world;
        world.ammo = 0;
        ballAlias.idleCounter = 0;
        ball.jumpCounter = 0;
        for (int i = 0; i < Camera.ballCount; i++) {
            Camera.ballPlayers[i].shiftTrail();
        }
        for (int i = 0; i < actorCount; i++) {
            actors[i].resetActor();
        }
        // The countdown starts again from referenceMs on every level entry, not from whatever time
        // was left before.
        bonusTimeMs = referenceMs;
        freeObjectTables();
        allocObjectTables(30);
        world.jumpQueued = false;
        world.setHint(false, 0);
        world.frameCount = 0;
        resetFrameState();
        Camera.hitTimer = 0;
        Camera.frozen = false;
        // The bounds are inclusive, hence the minus one. With anchor (0, 0) the rect covers x
        // 0..271 and y 0..335, a 272 by 336 area.
        drawEntitiesInRect(anchorX, anchorY, anchorX + 272 - 1, anchorY + 336 - 1);
        changeState(15);
    }

    public final void resetGame() {
        firstRun = true;
        battleActive = false;
        animTick = 0;
        bubbleStates[0] = 1;
        bubbleStates[1] = 1;
        for (int i = 0; i < 3; i++) {
            // Restores the same per-slot limit of 3 that the static initializer sets.
            ammoLimits[i] = 3;
            ammoCounts[i] = 0;
            heroMaxStats[i] = 0;
        }
        cursorSprite.setMode(1);
        ((Sprite) cursorSprite).posX = 0;
        ((Sprite) cursorSprite).posY = 0;
        ((Sprite) cursorSprite).active = false;
        isDemoBuild = false;
        clearPendingState();
        column = 0;
        battleTicks = 0;
        itemRow = 0;
        itemCol = 0;
        dialogLine = 0;
        nextSpawn = 0;
        // -1 leaves heroState outside any valid index until a hero state is chosen.
        heroState = -1;
    }

    public final void followTarget(int[] target) {
        // Each axis moves toward the target by a step that clampStep bounds from the current
        // velocity, so the player approaches over several frames instead of jumping there.
        world.velocity[0] = clampStep(target[0] - world.position[0], world.velocity[0]);
        world.velocity[1] = clampStep(target[1] - world.position[1], world.velocity[1]);
        // On arrival motion is cleared and the action is left alone. Otherwise action 255 is set
        // again each frame while the player is still moving.
        if (world.position[0] == target[0] && world.position[1] == target[1]) {
            world.clearMotion();
            return;
        }
        world.setAction(255);
    }

    public final void updateFrame() {
        followPlayer(world);
        updateObjects();
        updateWorldStep();
    }

    public final void run() {
        try {
            ((Canvas) this).setFullScreenMode(true);
            while (!exitRequested) {
                // While paused, nothing is updated or repainted, but frame pacing, music recycling
                // and the currentLevel countdown below still run every iteration.
                if (!paused) {
                    updateSoundStatus();
                    pollInput();
                    // Modes without a case do no work in this frame, but the canvas is still
                    // repainted.
                    switch (gameMode) {
                        case 2:
                            // When pauseGame reports true, this frame's step and world tick are
                            // skipped entirely.
                            if (pauseGame(false)) {
                                break;
                            }
                            stepGame();
                            tickWorld();
                            updateFrame();
                            break;
                        case 3:
                            tickWorld();
                            followTarget(cellFlags);
                            updateHero();
                            updateFrame();
                            break;
                        case 5:
                            updateLoading();
                            break;
                        case 6:
                            updateBriefing();
                            updateObjects();
                            break;
                        case 7:
                            updateBriefing();
                            break;
                        case 8:
                            loadSplashData();
                            break;
                        case 9:
                            updateStateMachine();
                            break;
                        case 10:
                            returnToMenu();
                            break;
                        case 12:
                            // The game moves to the next level only on a frame where isKeyHeld
                            // reports the mask held. Otherwise this mode just idles.
                            if (isKeyHeld(16416)) {
                                nextLevel();
                            }
                            break;
                        case 13:
                            loadSplashScreen();
                            break;
                        case 14:
                            handleMenuSelect();
                            break;
                        case 15:
                            if (pauseGame(false)) {
                                break;
                            }
                            cutsceneActive = true;
                            world.clearMotion();
                            tickWorld();
                            // The intro ends once cursorSprite becomes active. The clock is zeroed
                            // before switching to mode 2, so the countdown below measures only
                            // play time.
                            if (((Sprite) cursorSprite).active) {
                                cutsceneEnded = false;
                                cutsceneActive = false;
                                resetElapsed();
                                changeState(2);
                            }
                            updateFrame();
                            break;
                        case 21:
                            updateMenuState();
                            break;
                        case 24:
                            handleConfirmKey();
                            break;
                        case 25:
                            runScriptStep();
                            break;
                        case 26:
                            if (pauseGame(false)) {
                                break;
                            }
                            world.jumpQueued = false;
                            world.setHint(false, 0);
                            tickWorld();
                            followTarget(touchTarget);
                            // On exact arrival the mode changes to 25 before the script starts, so
                            // the script's first step runs in the script mode on the next frame.
                            if (world.position[0] == touchTarget[0] && world.position[1] == touchTarget[1]) {
                                changeState(25);
                                startScript(scriptId);
                            }
                            updateFrame();
                            break;
                        case 28:
                            handleBackKey();
                            break;
                        case 29:
                            handleToggleKey();
                            break;
                        case 30:
                            updateMenu();
                            break;
                        case 32:
                            updateIntro();
                            // From a bombTimer of 100 upward, the world frame update is skipped
                            // and only the intro update runs.
                            if (bombTimer >= 100) {
                                break;
                            }
                            updateFrame();
                            break;
                        case 33:
                            updateScene();
                            break;
                        case 34:
                            confirmSelection();
                            break;
                        default:
                            break;
                    }
                    repaintAll();
                }
                if (showCredits) {
                    // Delivers one synthetic key release, then clears the flag so it fires only
                    // once per request.
                    keyReleased(-6);
                    showCredits = false;
                }
                limitFrameRate(66);
                markFrameStart();
                // Time counts only when both this frame and the previous one were in mode 2 and
                // the game is not paused. The first frame after entering play therefore adds
                // nothing.
                if (gameMode == 2 && lastMode == 2 && !paused) {
                    long dt = frameDelta;
                    // Each counted frame adds at least 66 ms, even if the measured delta was
                    // shorter. A 40 ms frame adds 66, and a 90 ms frame adds 90.
                    long dt66 = dt > 66L ? dt : 66L;
                    elapsedMs += dt66;
                    if ((cycleLength & 2) != 0) {
                        // Countdown mode: a second past zero costs one from the player's counter
                        bonusTimeMs -= dt66;
                        // This fires only once the countdown has gone a full second below zero. At
                        // -1000 ms the player loses one from world.ammo.
                        if (bonusTimeMs <= 0L && bonusTimeMs <= -1000L) {
                            world.ammo--;
                            if (world.ammo <= 0) {
                                // When the counter runs out, the game switches to mode 7 and
                                // queues key 102 instead of resetting the countdown.
                                changeState(7);
                                setPendingKey(102);
                            } else {
                                // Resetting to zero, not to referenceMs, means each further loss
                                // takes another full second of overtime.
                                bonusTimeMs = 0L;
                                setSpeech(1);
                            }
                        }
                    }
                }
                recycleMusic();
                // Recorded after the timing check above, so that check compares the current mode
                // with the previous frame's mode.
                lastMode = gameMode;
                // Counts down by one per loop iteration and stops at zero, so currentLevel also
                // acts as a frame timer.
                if (currentLevel > 0) {
                    currentLevel--;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        requestExit();
    }

    public static final boolean isInPauseMenu() {
        // Pause-menu state is recognised only by menuIndex 13.
        if (menuIndex == 13) {
            return true;
        }
        return false;
    }
}
