import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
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

    public int resumeCountdown;

    /**
     * The first pass through run() takes case 8 (initGame), because the loop starts in this
     * mode.
     */
    public static int gameMode = 8;

    public static int modeBeforePause;

    public static int lastMode;

    public static BallPlayer ball;

    public static int inputX;

    public static int inputY;

    public static int keysHeld;

    public static int keysReleased;

    public static boolean inputBlocked;

    public static boolean softKeysOnly = false;

    public static boolean savedSoftKeysOnly;

    public static boolean keyCountArmed;

    public static int lastPressedButton;

    public static int countedKeys;

    public static int keyPressCount;

    public static int difficulty;

    public static int cameraX;

    public static int cameraY;

    public static Sprite goalSprite;

    public static Sprite menuBallSprite;

    public static Sprite readySprite;

    public static Sprite controlSchemeSprite;

    public static Sprite[] counterIconSprites = new Sprite[3];

    public static int levelGemTotal;

    public static long elapsedMs;

    public static long timeLeftMs;

    public static long timeLimitMs;

    public static int controlScheme = 0;

    public static boolean tallyActive;

    public static int[] tallySource;

    public static int[] goalPosition;

    public static boolean hintsEnabled = true;

    public static boolean noSavedGame = true;

    public static boolean introSeen;

    public static boolean sfxEnabled;

    /** Teeter hint armed (BallPlayer): the first edge teeter waits and shows text 65; a recovery clears it. */
    public static boolean teeterHintArmed = true;

    /** Balance-ride hint (BallPlayer): 30 shows text 70, a key sets 0, then -1 (shown); 30 again after a profile reset. */
    public static int balanceHintTimer = 30;

    public static int[] levelAnimMasks;

    public static int[] menuAnimMask = new int[2];

    public static boolean moreGamesVisited;

    public static boolean hasIGP;

    public static boolean carrierMode;

    public static boolean gameCompleted;

    public static boolean standaloneDifficultyMenu;

    public static int[] tallyStartCounts = new int[3];

    public static int[] tallyPendingCounts = new int[3];

    public static int drainTick;

    public static Image logoImage = null;

    public static Image splashImage = null;

    public static Image[][] menuBackgrounds = null;

    public static int animationTick;

    public static boolean goalAnimDone;

    public static boolean tallyFinished;

    public static int timerIconFrame;

    public static long[] counterIdleStartMs = new long[3];

    public static int[] bubbleX = new int[3];

    public static int[] bubbleY = new int[3];

    public static int[] bubbleTargetX = new int[3];

    public static int[] bubbleTargetY = new int[3];

    public static boolean[] bubbleActive = new boolean[3];

    public static int[] bubbleFrames = new int[3];

    public static final int[] counterShownX = {0, 0, 0};

    public static final int[] counterShownY = {0, 0, 0};

    public static final int[] counterHiddenX = {0, 50, 50};

    public static final int[] counterHiddenY = {-30, 0, 0};

    public static int[] bubbleTimers;

    public static int[] bubbleStates;

    public static int bannerOffset;

    public static int[] bubbleBaseY;

    public static int[] dialogTextIds;

    public static boolean[] dialogWaitInput;

    public static boolean[] collected;

    public static boolean overlayVisible;

    public static int overlayTextId;

    public static final int[] PAUSE_ROW_TEXTS;

    public static boolean backgroundDirty;

    public static int[] counterSlideStates;

    public static int shakeTimer;

    public static int comboBonus;

    public static Image[][] tileImages;

    public static short[] imageSetIndex;

    public static byte[][] imageRegions;

    public static byte[][][] frameCommands;

    public static byte[][][] animFrameSteps;

    public static byte[][] animFrameCounts;

    public static byte[][] setBounds;

    public static int offsetX;

    public static int offsetY;

    public static int[][] heightProfiles;

    public static int[] cellValues;

    public static short[][] gridCellIndices;

    public static int[] gridWidths;

    public static int[] gridHeights;

    public static int[][] gridOrigins;

    public static int[] projectileX;

    public static int[][][] pathPoints;

    public static int[][] pathHeaders;

    public static int[][] itemRecords;

    public static int[][] checkpoints;

    public static int[][][] actorAnims;

    public static int lastProfileIndex;

    public static int lastBaseHeight;

    public String interruptTrail = "";

    public static long lastKeyPressMs;

    public static boolean softKeyTapped;

    public static boolean ignoreNextShow;

    // Quarter sine wave scaled to 256
    public static final int[] SINE_TABLE;

    public int previousCarouselDirection;

    public int previousMenuScreen;

    public int previousGameMode;

    public static int carouselDirection;

    public static int levelPage;

    public static int carouselStep;

    public static int menuRow;

    public static int menuScreen;

    public static final byte[][] CAROUSEL_LAYOUT;

    public static int[] mainMenuTextIds;

    public static boolean savedMusicEnabled;

    public static boolean savedSoundEffectsEnabled;

    public static boolean savedHintsEnabled;

    public static int levelNumber;

    public static int lastLevel;

    private static boolean savedCameraPlaying;

    public static int scrollerFrame;

    public static final int[] DIFFICULTY_ROW_TEXTS;

    public static final int[] CONTROL_ROW_TEXTS;

    public static final int[] OPTION_ROW_TEXTS;

    public static int arrowWobble;

    public static int[] starOffsets;

    public static boolean earlyImageLoad;

    public static final int[] slideOffsets;

    public static int timeRowStep;

    public static int gemRowStep;

    public static int bonusItemRowStep;

    public static int penaltyRowStep;

    public static int totalRowStep;

    public static int footerStep;

    public static int timeScore;

    public static int gemScore;

    public static int bonusItemScore;

    public static int cropY;

    public static int restartPenalty;

    public static int levelScore;

    public static int levelRank;

    public static int specialItemTotal;

    public static int scrollSpeed;

    public static boolean creditsAfterEnding;

    public static int leftSoftIcon;

    public static int rightSoftIcon;

    public static int animFrame;

    public static DataInputStream dataStream;

    public static int chunkIdx;

    public static int streamPos;

    public static int resourceCount;

    public static int[] resourceOffsets;

    public static String creditsText;

    public static int loadProgress;

    public static int tilesetPalette;

    public static int mapColumns;

    public static int mapRows;

    public static int tileMapColumns;

    public static int tileMapRows;

    private static int mapWidth;

    private static int mapHeight;

    public static int bufferX;

    public static int bufferY;

    private static int bufferWrapX;

    private static int bufferWrapY;

    public static int maxBufferX;

    public static int maxBufferY;

    public static int maxCameraX;

    public static int maxCameraY;

    public static Image backBuffer;

    public static Graphics bufferGraphics;

    public static byte[] tileMap;

    public static Sprite[] staticSprites;

    public static Sprite[] visibleSprites;

    public static int visibleSpriteCount;

    public static Actor[] actors;

    public static int actorCount;

    public static int staticSpriteCount;

    public static int[] activeRect;

    public static int activeMargin;

    public static int blinkTick;

    public static boolean ballDrawn;

    public static int[] tempRect;

    public static int[] cameraRect;

    public static int[] focusPoint;

    public static boolean cameraSnap;

    public static Sprite cameraTarget;

    public static int[] cameraOffset;

    public static int cameraMode;

    public static int shakeFrames;

    public static boolean lookAheadEnabled;

    public static int playerViewX;

    public static int playerViewY;

    public static boolean blankNextFrame;

    public static Image bgImage;

    public static Image bgImageB;

    public static int[] entityBounds;

    public static int levelFlags;

    public static int[] scratchRect;

    private static int recordSearchStart;

    public static int[][] objectRecords;

    public static int[][] frameRecords;

    public static int[] objectMapSize;

    public static short objectMapIndex;

    public static int[] tileBox;

    public static int stageIndex;

    public static int tileSheetCode;

    public static boolean soundEffectsEnabled;

    public static boolean musicEnabled;

    public static Player[] soundPlayers;

    public static Player musicPlayer;

    public static long musicStartMs;

    public static int sfxTimer;

    public static int lastSfxIndex;

    public static int currentMusicId;

    public static int pausedMusicId;

    private static byte[][] soundClips;

    public static boolean musicStopped;

    public static int[] musicTrackPlaying;

    public static long lastSoundCheckMs;

    public static int[][] objectSlots;

    public static int[][] objectStates;

    public static int activeObjectCount;

    public static int objectSlotCapacity;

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

    public static byte[][] textBlocks;

    public static int scriptId;

    public static int[] eventPosition;

    public static final int[] SPAWN_TABLE;

    public static final int[][] SCRIPT_KEY_MASKS;

    public static final int[][] SCRIPTS;

    public static int scriptIndex;

    public static int scriptLine;

    public static int commandFrames;

    public static int pressedKey;

    public static boolean inputEnabled;

    public static boolean inShop;

    private static int[] cachedRow;

    private static boolean dataLoaded;

    public static boolean closing;

    public static boolean upgradeOwned;

    public static int countdownsFinished;

    public static boolean armorOwned;

    public static boolean bootsOwned;

    public static boolean goalTargetChosen;

    public static int questId;

    public static int[] itemCosts;

    private static int bossPhase;

    public static int bestLevel;

    public static int lastStoryLevel;

    public static int levelCount;

    public static int[] bestScores;

    public static int[] bestRanks;

    public static int[] bestGems;

    public static int[] bestSpecials;

    public static boolean saveExists;

    public static final int SAVE_SIZE;

    public static Image[][] pageImages;

    public static final String[][] URL_KEYS;

    public static int promptWidth;

    public static int linkPromptWidth;

    public static int moreGamesPage;

    public static int linkIndex;

    public static String[][] linkUrls;

    public static String[][] linkLabels;

    private static Sprite pageArrowSprite;

    private static int savedFrameIndex;

    private static final String[][] IMAGE_PATHS;

    private static int pageTurnFrames;

    private static int cutsceneTicks;

    public static boolean popupVisible;

    public static int popupIndex;

    public static final int[][] CHEAT_CODES;

    public static boolean cheatInvulnerable;

    public static boolean invulnerabilityApplied;

    public static boolean showDebugInfo;

    public static boolean showHueStatus;

    public static boolean warpToNextCheckpoint;

    public static boolean cheatHalfSpeed;

    public static boolean unlimitedFrameRate;

    public static int[] cheatKeys;

    public static int cheatKeyCount;

    public static boolean codeEntryActive;

    public static int[] hueState;

    public static int[] hueRgb;

    public static long frameTimeSum;

    public static long lastFrameMillis;

    public static long frameDelta;

    public static int frameSampleCount;

    public static int avgFps;

    public static int fps;

    public static final int[][] CUTSCENE_SHOTS;

    public static int cutsceneShot;

    public static int cutsceneId;

    public static boolean moreGamesAfterLoad;

    public static byte[] lzmaInput;

    public static int lzmaInputLength;

    public static long decoderRange;

    public static long decoderCode;

    public static byte[] decodedBuffer;

    public static int lzmaInputPosition;

    private static short[] probModels;

    public static byte[] imageVariants;

    public static short[] variantCounts;

    public static int pngWidth;

    public static int pngHeight;

    public static int pngBitDepth;

    public static int pngPaletteSize;

    public static int pngTransparent;

    public static int pngPixelsSize;

    public static int pngTransparencyChunkSize;

    public static int pngFileSize;

    public static int pngIdatOffset;

    public static int pngWritePosition;

    public static int[] crcTable;

    public static byte[] pngBuffer;


    static {
        int[] pair = {0, 0};
        bubbleTimers = new int[2];
        bubbleStates = new int[]{1, 1};
        bannerOffset = 5;
        bubbleBaseY = new int[]{316, 2};
        dialogTextIds = new int[2];
        dialogWaitInput = new boolean[2];
        collected = new boolean[2];
        PAUSE_ROW_TEXTS = new int[]{17, 6, 7, 18, 11, 10};
        backgroundDirty = true;
        counterSlideStates = new int[]{3, 3, 3};
        shakeTimer = 0;
        comboBonus = 0;
        tileImages = new Image[34][];
        lastKeyPressMs = 0L;
        softKeyTapped = false;
        ignoreNextShow = false;
        // Eleven steps, index 0 to 10, rising from 0 to 256. A caller that scales by this table
        // and shifts right by 8 gets the full amplitude at index 10.
        SINE_TABLE = new int[]{0, 40, 79, 116, 150, 181, 207, 228, 243, 253, 256};
        levelPage = 0;
        carouselStep = 0;
        CAROUSEL_LAYOUT = new byte[][]{{0, -30, 1, 3, -1, 0, 0, 0, 0, 0, 0, 1, 0, 30, 1, 3, 1, 0},
                {0, -30, 1, 4, -2, 0, 0, -10, 0, 1, -1, 0, 0, 20, 1, 2, 0, 1},
                {0, -20, 1, 2, -1, 0, 0, 10, 0, 1, 0, 1, 0, 30, 1, 4, 1, 0},
                {0, -20, 1, 2, 0, 1, 0, 10, 0, 1, 1, 0, 0, 30, 1, 4, 2, 0},
                {0, -30, 1, 4, -1, 0, 0, -10, 0, 1, 0, 1, 0, 20, 1, 2, 1, 0}};
        mainMenuTextIds = new int[]{3, 4, 58, 6, 8, 7, 5, 9, 10};
        levelNumber = 0;
        lastLevel = 0;
        savedCameraPlaying = false;
        scrollerFrame = 0;
        DIFFICULTY_ROW_TEXTS = new int[]{1, 2};
        CONTROL_ROW_TEXTS = new int[]{13, 14, 15};
        OPTION_ROW_TEXTS = new int[]{20, 21, 78};
        starOffsets = null;
        earlyImageLoad = true;
        slideOffsets = new int[]{320, 280, 240, 200, 160, 120};
        scrollSpeed = 1;
        leftSoftIcon = -1;
        rightSoftIcon = -1;
        loadProgress = 0;
        bufferX = 0;
        bufferY = 0;
        bufferWrapX = 0;
        bufferWrapY = 0;
        backBuffer = null;
        visibleSprites = new Sprite[80];
        activeRect = new int[4];
        activeMargin = 48;
        tempRect = new int[4];
        cameraRect = new int[4];
        focusPoint = new int[4];
        cameraSnap = true;
        cameraTarget = null;
        blankNextFrame = false;
        bgImage = null;
        bgImageB = null;
        entityBounds = new int[4];
        scratchRect = new int[4];
        tileBox = new int[4];
        stageIndex = 0;
        musicStartMs = 0L;
        musicStopped = false;
        musicTrackPlaying = new int[]{0, 0, 0, 0, 0, 0};
        lastSoundCheckMs = 0L;
        objectSlots = null;
        objectStates = null;
        activeObjectCount = 0;
        objectSlotCapacity = 0;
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
        textBlocks = null;
        SPAWN_TABLE = new int[]{0, -32, 0};
        SCRIPT_KEY_MASKS = new int[][]{{4, 8, 64, 4096, 2048}, {65536, 32768}, {32, 16384}};
        SCRIPTS = new int[][]{{10, 59, 8, 16, 3, 0, 1, 0, 1, 63, -1, 0}, {4, 64, 5, 0, 1, 0, -1, 0},
                {1, 73, 8, 8, 1, 74, 2, 2, 6, 0, -1, 0}, {1, 68, 2, 2, 7, 0, -1, 0},
                {1, 68, 2, 2, 9, 0, 1, 69, 2, 2, 7, 0, -1, 0}, {11, 71, -1, 0}};
        scriptIndex = 0;
        scriptLine = 0;
        commandFrames = 0;
        pressedKey = 0;
        inputEnabled = true;
        inShop = false;
        cachedRow = null;
        dataLoaded = false;
        closing = false;
        upgradeOwned = false;
        countdownsFinished = 0;
        armorOwned = false;
        bootsOwned = false;
        goalTargetChosen = false;
        questId = 0;
        itemCosts = null;
        levelCount = 13;
        // With levelCount 13 this is 9 + 52 + 13 + 52 + 1 + 13 + 1 = 141. The constant is computed
        // once here, so changing levelCount later does not change it.
        SAVE_SIZE = 9 + levelCount * 4 + levelCount + levelCount * 4 + 1 + levelCount + 1;
        pageImages = null;
        URL_KEYS = new String[][]{{"URL-ASP3"}, {"URL-MDPL"}, {"URL-NYN"}, {"URL-MMN"}, {"URL-LMNS"},
                {"URL-WH", "URL-BS", "URL-ACTION", "URL-OPERATOR"}};
        promptWidth = 150;
        linkPromptWidth = 120;
        IMAGE_PATHS = new String[][]{{"/a1.png"}, {"/a2.png"}, {"/a3.png"}, {"/a4.png"}, {"/a5.png"},
                {"/a6.png", "/a7.png", "/a8.png"}};
        pageTurnFrames = 0;
        cutsceneTicks = 0;
        popupVisible = false;
        CHEAT_CODES = new int[][]{{4, 256, 4, 256}, {2, 8, 128, 512}, {2, 8, 32, 128}, {8, 512, 512, 2}, {64, 2, 2, 8},
                {256, 128, 16, 8}, {2, 4, 16, 32}};
        cheatInvulnerable = false;
        invulnerabilityApplied = false;
        showDebugInfo = false;
        showHueStatus = false;
        warpToNextCheckpoint = false;
        cheatHalfSpeed = false;
        unlimitedFrameRate = false;
        cheatKeys = new int[4];
        hueState = new int[]{0, 65535, 32768};
        hueRgb = new int[]{0, 0, 0};
        CUTSCENE_SHOTS = new int[][]{{120, 874, 103, 104, 70, 70}, {120, 1026, 105, 106, 70, 70}, {132, 1700, 107, 108, 70, 70},
                {135, 1487, 109, 110, 70, 70}, {429, 1502, 111, 112, 70, 70}, {0, 0, 113, -1, 160, 160},
                {120, 88, 121, 122, 70, 70}, {120, 88, 123, 124, 70, 70}};
        moreGamesAfterLoad = false;
        imageVariants = new byte[35];
        variantCounts = new short[]{1, 3, 2, 4, 0, 6, 4, 2, 13, 2, 15, 2, 17, 2, 23, 2, 27, 3, 30, 2, 32, 2, 33, 3, 34, 2};
        pngWidth = 0;
        pngHeight = 0;
        pngBitDepth = 0;
        pngPaletteSize = 0;
        pngTransparent = 0;
        pngPixelsSize = 0;
        pngTransparencyChunkSize = 0;
        pngFileSize = 0;
        pngIdatOffset = 0;
        pngWritePosition = 0;
        pngBuffer = null;
    }


    public GameCanvas() {
        System.out.println("Start constructor");
        // The instance is published before the sprites are built, so static code that reaches the
        // canvas through instance can do so from the start of construction.
        instance = this;
        counterIconSprites[0] = new Sprite();
        counterIconSprites[0].animSet = 1;
        counterIconSprites[0].setAnimId(2);
        counterIconSprites[1] = new Sprite();
        counterIconSprites[1].animSet = 1;
        counterIconSprites[1].setAnimId(2);
        counterIconSprites[2] = new Sprite();
        counterIconSprites[2].animSet = 1;
        counterIconSprites[2].setAnimId(6);
        menuBallSprite = new Sprite();
        menuBallSprite.animSet = 0;
        menuBallSprite.setAnimId(1);
        readySprite = new Sprite();
        readySprite.animSet = 3;
        controlSchemeSprite = new Sprite();
        controlSchemeSprite.animSet = 28;
        // Cheat flags are cleared on every construction, although the static initializer already
        // sets them false.
        resetCheatInput();
        // Seeded from the clock, so random sequences differ between runs.
        random = new Random(System.currentTimeMillis());
    }


    public static final void resetElapsed() {
        elapsedMs = 0L;
    }


    public final void tickWorld() {
        ball.updateFrame();
    }


    /**
     * serviceRepaints blocks until the queued paint has finished. Each frame is therefore fully
     * drawn before the loop advances the game state again.
     */
    public final void repaintAll() {
        repaint();
        serviceRepaints();
    }


    private void updateWorldStep() {
        ball.updateAnimState();
        ball.updateLandingMode();
        // Counts down to zero and stops there, so a shake lasts exactly shakeTimer world steps.
        if (shakeTimer > 0) {
            shakeTimer--;
        }
        ball.updateBounds();
        updateEntities();
        // the static objects the ball touches (items, hazards, checkpoints, the goal) and the tally
        updateLevelObjects();
    }


    public final void startThread() {
        // startApp calls this again on every resume after pauseApp, whose loop is still running
        // (paused): only one loop is started.
        if (gameThread != null && gameThread.isAlive()) {
            return;
        }
        (gameThread = new Thread(this)).start();
    }


    /**
     * The order matters. Game and level state are reset before the world restarts, and the old
     * object tables are freed before 30 new slots are allocated. The method ends in mode 15, the
     * intro sequence that waits for readySprite to become active.
     */
    public final void enterLevel() {
        resetGame();
        clearLevelState();
        ball.checkpointIndex = 0;
        ball.restartLevel();
        ball.restartCount = 0;
        ball.gemCount = 0;
        ball.specialCount = 0;
        ball.bonusCount = 0;
        for (int i = 0; i < staticSpriteCount; i++) {
            staticSprites[i].refresh();
        }
        for (int i = 0; i < actorCount; i++) {
            actors[i].refresh();
        }
        // The countdown starts again from timeLimitMs on every level entry, not from whatever time
        // was left before.
        timeLeftMs = timeLimitMs;
        freeObjectTables();
        allocObjectTables(30);
        ball.controlHintOn = false;
        ball.setHint(false, 0);
        ball.frameCount = 0;
        resetFrameState();
        Camera.hitTimer = 0;
        Camera.frozen = false;
        // The bounds are inclusive, hence the minus one. With anchor (0, 0) the rect covers x
        // 0..271 and y 0..335, a 272 by 336 area.
        drawEntitiesInRect(bufferX, bufferY, bufferX + 272 - 1, bufferY + 336 - 1);
        changeState(15);
    }


    public final void resetGame() {
        cameraSnap = true;
        tallyActive = false;
        drainTick = 0;
        bubbleStates[0] = 1;
        bubbleStates[1] = 1;
        for (int i = 0; i < 3; i++) {
            // Restores the same per-slot limit of 3 that the static initializer sets.
            counterSlideStates[i] = 3;
            tallyStartCounts[i] = 0;
            tallyPendingCounts[i] = 0;
        }
        readySprite.setAnimId(1);
        readySprite.screenX = 0;
        readySprite.screenY = 0;
        readySprite.animDone = false;
        goalTargetChosen = false;
        resetResultsFooter();
        timeRowStep = 0;
        gemRowStep = 0;
        bonusItemRowStep = 0;
        penaltyRowStep = 0;
        totalRowStep = 0;
        recordSearchStart = 0;
        // -1 leaves currentMusicId outside any valid index until a music track is chosen.
        currentMusicId = -1;
    }


    public final void followTarget(int[] target) {
        // Each axis moves toward the target by a step that easeStep bounds from the current
        // velocity, so the player approaches over several frames instead of jumping there.
        ball.velocity[0] = easeStep(target[0] - ball.position[0], ball.velocity[0]);
        ball.velocity[1] = easeStep(target[1] - ball.position[1], ball.velocity[1]);
        // On arrival motion is cleared and the action is left alone. Otherwise action 255 is set
        // again each frame while the player is still moving.
        if (ball.position[0] == target[0] && ball.position[1] == target[1]) {
            ball.clearMotion();
            return;
        }
        ball.setAnimId(255);
    }


    public final void updateFrame() {
        updateCamera(ball);
        updateObjects();
        updateWorldStep();
    }


    public final void run() {
        try {
            setFullScreenMode(true);
            while (!exitRequested) {
                // While paused, nothing is updated or repainted, but frame pacing, music recycling
                // and the resumeCountdown countdown below still run every iteration.
                if (!paused) {
                    updateSoundStatus();
                    checkScreenChange();
                    // Modes without a case do no work in this frame, but the canvas is still
                    // repainted.
                    switch (gameMode) {
                        case 2:
                            // When pauseGame reports true, this frame's step and world tick are
                            // skipped entirely.
                            if (pauseGame(false)) {
                                break;
                            }
                            readMoveInput();
                            tickWorld();
                            updateFrame();
                            break;
                        case 3:
                            tickWorld();
                            followTarget(goalPosition);
                            updateGoalTally();
                            updateFrame();
                            break;
                        case 5:
                            loadMenuStep();
                            break;
                        case 6:
                            updateMenu();
                            updateObjects();
                            break;
                        case 7:
                            updateMenu();
                            break;
                        case 8:
                            initGame();
                            break;
                        case 9:
                            loadLevelStep();
                            break;
                        case 10:
                            prepareLevel();
                            break;
                        case 12:
                            // The game moves to the next level only on a frame where isKeyHeld
                            // reports the mask held. Otherwise this mode just idles.
                            if (isKeyHeld(16416)) {
                                nextLevel();
                            }
                            break;
                        case 13:
                            handleSoundQuestion();
                            break;
                        case 14:
                            handleCreditsKeys();
                            break;
                        case 15:
                            if (pauseGame(false)) {
                                break;
                            }
                            softKeysOnly = true;
                            ball.clearMotion();
                            tickWorld();
                            // The intro ends once readySprite becomes active. The clock is zeroed
                            // before switching to mode 2, so the countdown below measures only
                            // play time. The tutorial (isTutorialLevel) draws no ready sprite, so
                            // nothing advances its animation there: it goes straight to play.
                            if (readySprite.animDone || isTutorialLevel()) {
                                tallyFinished = false;
                                softKeysOnly = false;
                                resetElapsed();
                                changeState(2);
                            }
                            updateFrame();
                            break;
                        case 21:
                            reloadMenuStep();
                            break;
                        case 24:
                            updateTutorialQuestion();
                            break;
                        case 25:
                            runScriptStep();
                            break;
                        case 26:
                            if (pauseGame(false)) {
                                break;
                            }
                            ball.controlHintOn = false;
                            ball.setHint(false, 0);
                            tickWorld();
                            followTarget(eventPosition);
                            // On exact arrival the mode changes to 25 before the script starts, so
                            // the script's first step runs in the script mode on the next frame.
                            if (ball.position[0] == eventPosition[0] && ball.position[1] == eventPosition[1]) {
                                changeState(25);
                                startScript(scriptId);
                            }
                            updateFrame();
                            break;
                        case 28:
                            updateTutorialComplete();
                            break;
                        case 29:
                            updateNoticeDialog();
                            break;
                        case 30:
                            updateMoreGames();
                            break;
                        case 32:
                            updateGameEnding();
                            // From a cutsceneTicks of 100 upward, the world frame update is skipped
                            // and only the intro update runs.
                            if (cutsceneTicks >= 100) {
                                break;
                            }
                            updateFrame();
                            break;
                        case 33:
                            updateStoryCutscene();
                            break;
                        case 34:
                            updateAfterCredits();
                            break;
                        default:
                            break;
                    }
                    repaintAll();
                }
                if (softKeyTapped) {
                    // Delivers one synthetic key release, then clears the flag so it fires only
                    // once per request.
                    keyReleased(-6);
                    softKeyTapped = false;
                }
                // cheat code 6: slow motion, each frame lasts twice the normal frame time
                limitFrameRate(cheatHalfSpeed ? 132 : 66);
                markFrameStart();
                // Time counts only when both this frame and the previous one were in mode 2 and
                // the game is not paused. The first frame after entering play therefore adds
                // nothing.
                if (gameMode == 2 && lastMode == 2 && !paused) {
                    long dt = frameDelta;
                    // Each counted frame adds at least 66 ms, even if the measured delta was
                    // shorter. A 40 ms frame adds 66, and a 90 ms frame adds 90.
                    long countedMs = dt > 66L ? dt : 66L;
                    elapsedMs += countedMs;
                    if ((levelFlags & 2) != 0) {
                        // Countdown mode: a second past zero costs one from the player's counter
                        timeLeftMs -= countedMs;
                        // This fires only once the countdown has gone a full second below zero. At
                        // -1000 ms the player loses one from ball.gemCount.
                        if (timeLeftMs <= 0L && timeLeftMs <= -1000L) {
                            ball.gemCount--;
                            if (ball.gemCount <= 0) {
                                // When the counter runs out, the game switches to mode 7 and
                                // queues key 102 instead of resetting the countdown.
                                changeState(7);
                                openConfirmDialog(102);
                            } else {
                                // Resetting to zero, not to timeLimitMs, means each further loss
                                // takes another full second of overtime.
                                timeLeftMs = 0L;
                                showHudSlot(1);
                            }
                        }
                    }
                }
                recycleMusic();
                // Recorded after the timing check above, so that check compares the current mode
                // with the previous frame's mode.
                lastMode = gameMode;
                // Counts down by one per loop iteration and stops at zero, so resumeCountdown also
                // acts as a frame timer.
                if (resumeCountdown > 0) {
                    resumeCountdown--;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        requestExit();
    }


    public static final boolean isTutorialLevel() {
        // Pause-menu state is recognised only by levelNumber 13.
        if (levelNumber == 13) {
            return true;
        }
        return false;
    }


    public final void updateGoalTally() {
		// The tally starts only once ball's first two coordinates match goalPosition, which means it
		// has arrived on the target cell.
		if (ball.position[0] == goalPosition[0] && ball.position[1] == goalPosition[1]) {
			// started once on arrival (the call runs every frame; a restart each frame would never end it)
			if (ball.animId != 45) ball.setAnim(0, 45);
			// An odd levelFlags or the tutorial level ends the level instead of starting the tally;
			// state 28 is used for the tutorial and 12 otherwise, and each waits for the ball
			// animation to finish.
			if ((levelFlags & 1) != 0 || isTutorialLevel()) {
				if (isTutorialLevel()) {
					if (currentMusicId != 8) playSound(8);

					if (ball.animDone) {
						GameCanvas.changeState(28);
						
						menuRow = 0;
						return;
					}
				} else {
					GameCanvas.setCameraOffset(new int[2]);

					if (currentMusicId != 8) playSound(8);

					if (ball.animDone) GameCanvas.changeState(12);
				}
				return;
			} else {
				if (tallySource == null) {
					tallySource = new int[3];
					tallySource[0] = ball.position[0];
					tallySource[1] = ball.position[1];
					// The third coordinate is lifted by 256 above the ball, so effects are aimed
					// at a point above ball's position rather than at it.
					tallySource[2] = ball.position[2] + 256;
					animationTick = 4;
				}

				if (tallyActive) {
					// tallyStartCounts and tallyPendingCounts are filled only once, when all three counts are
					// zero; tallyStartCounts keeps the values restored on game over, so they must be
					// captured before the drain below begins.
					if (tallyStartCounts[0] == 0
							&& tallyStartCounts[1] == 0
							&& tallyStartCounts[2] == 0) {
						playSound(8);
						tallyStartCounts[0] = ball.gemCount;
						tallyStartCounts[1] = ball.specialCount;
						tallyStartCounts[2] = ball.bonusCount;
						tallyPendingCounts[0] = ball.gemCount;
						tallyPendingCounts[1] = ball.specialCount;
						tallyPendingCounts[2] = ball.bonusCount;
					}

					if (drainTick == 0) {
						// Resources drain in fixed priority, gemCount then specialCount then
						// bonusCount, two units per frame, clamped at zero; for example, gemCount 3
						// goes 3, 1, 0.
						if (ball.gemCount > 0) {

							spawnPickup( tallySource, goalSprite.position, 2, 0, 0, false);
							showHudSlot(1);
							ball.gemCount -= 2;
							if (ball.gemCount < 0)
								ball.gemCount = 0;
						} else if (ball.specialCount > 0) {
							spawnPickup( tallySource, goalSprite.position, 2, 1, 0, false);
							showHudSlot(2);
							ball.specialCount -= 2;
							if (ball.specialCount < 0)
								ball.specialCount = 0;
						} else if (ball.bonusCount > 0) {
							spawnPickup(tallySource, goalSprite.position, 7, 0, 0, false);
							showHudSlot(3);
							ball.bonusCount -= 2;
							if (ball.bonusCount < 0)
								ball.bonusCount = 0;
						}	
						
					}
					
					
					// The modulus of 1 always yields 0, so drainTick returns to 0 after each pass
					// and one resource is drained every frame of the tally.
					drainTick = (drainTick + 1) % 1;
				}
			}
		}

		// Fires only when nothing was captured and every counter is empty, and not for type 3 or
		// 0, which keeps the death sprite from being spawned again once the type has moved on.
		if ((tallyPendingCounts[0] <= 0 && tallyPendingCounts[1] <= 0 && tallyPendingCounts[2] <= 0)
				&& ball.gemCount <= 0 && ball.specialCount <= 0 && ball.bonusCount <= 0 && goalSprite.animId != 3 && goalSprite.animId != 0) {
			goalSprite.setAnimId(2);
			createSprite(goalSprite.position, 31, 2);
		}

		if (goalSprite != null && goalSprite.animDone && goalSprite.animId == 3) {
			GameCanvas.goalAnimDone = true;
		}

		// Restores the counters captured at tally start, so the tally costs no resources.
		if (GameCanvas.tallyFinished) {
			GameCanvas.stopSound(8);
			ball.gemCount = tallyStartCounts[0];
			ball.specialCount = tallyStartCounts[1];
			ball.bonusCount = tallyStartCounts[2];
			GameCanvas.changeState(12);
		}

	}
 
    
    public final void paint(Graphics graphics) {
		// resumeCountdown 2 suppresses all drawing for the frame.
		if(resumeCountdown == 2) return;
		 
		// The clip is reset to the full 240x320 screen each frame, because the drawing helpers may
		// narrow it.
		graphics.setClip(0, 0, 240, 320);
		switch (GameCanvas.gameMode) {
		case 5:
			GameCanvas.clearScreen(graphics);
			GameCanvas.drawImage(graphics, GameCanvas.logoImage, 120, 160, 3);
			
			GameCanvas.paintStartupProgress(graphics);
			break;
		case 8:
		case 10:
			GameCanvas.clearScreen(graphics);

			break;
		case 12:
			GameCanvas.paintResults(graphics);
			break;
		case 13:
			GameCanvas.paintBackground(graphics);
			GameCanvas.drawDialogCentered(graphics, 28);
			break;
		case 24:
			GameCanvas.paintBackground(graphics);
			GameCanvas.drawDialogCentered(graphics, 75);
			break;
		case 2:
		case 25:
		case 26:
			GameCanvas.drawMap(graphics, GameCanvas.cameraX, GameCanvas.cameraY);

			GameCanvas.drawObjects(graphics, 2);
			this.drawEntities(graphics);
			this.drawTilesAround(graphics, ball);
			GameCanvas.setSoftKeyIcons(-1, 3);

			if (GameCanvas.overlayVisible) GameCanvas.paintHorizontalLines(graphics, 0);

			this.drawOverlay(graphics);
			GameCanvas.drawObjects(graphics, 0);
			GameCanvas.drawPopup(graphics);

			if ((GameCanvas.levelFlags & 2) != 0) GameCanvas.drawTimer(graphics);

			GameCanvas.drawCounters(graphics);
			GameCanvas.drawHintBubbles(graphics);
			break;
		case 32:
			GameCanvas.drawMap(graphics, GameCanvas.cameraX, GameCanvas.cameraY);

			GameCanvas.drawObjects(graphics, 2);
			this.drawEntities(graphics);
			GameCanvas.drawObjects(graphics, 0);
			GameCanvas.drawCounters(graphics);
			GameCanvas.drawHintBubbles(graphics);
			this.drawOverlay(graphics);
			break;
		case 29:
			GameCanvas.paintBackground(graphics);
			GameCanvas.drawDialogCentered(graphics, 76);
			break;
		case 34:
			GameCanvas.paintLoading(graphics);
			break;
		case 33:
			// Once tallyFinished is set, exactly one blank frame is drawn and the flag is cleared.
			if (GameCanvas.blankNextFrame) {
				GameCanvas.clearScreen(graphics);
				GameCanvas.blankNextFrame = false;
				return;
			}
			GameCanvas.drawMap(graphics, GameCanvas.cameraX, GameCanvas.cameraY);

			// drawEntities may move bullet sprites vertically while drawing this mode, so their y
			// values are saved and put back afterwards and the next frame starts from unchanged
			// positions.
			final int[] savedFrames = new int[GameCanvas.visibleSpriteCount];

			for (int k = 0; k < GameCanvas.visibleSpriteCount; ++k) {
				savedFrames[k] = GameCanvas.visibleSprites[k].frameIndex;
			}			
			this.drawEntities(graphics);

			for (int k = 0; k < GameCanvas.visibleSpriteCount; ++k) {
				GameCanvas.visibleSprites[k].frameIndex = savedFrames[k];
			}
			GameCanvas.drawLetterbox(graphics);
			break;
		case 14:
			GameCanvas.paintScrollingText(graphics);
			break;
		case 28:
			GameCanvas.paintBackground(graphics);
			GameCanvas.drawDialogCentered(graphics, 77);
			GameCanvas.paintBlink(graphics,0,12);
			break;
		case 6:
			
			this.paintMenu(graphics);
			GameCanvas.drawObjects(graphics, 0);
			break;
		case 7:
			this.paintMenu(graphics);
			break;
		case 3:
			GameCanvas.drawMap(graphics, GameCanvas.cameraX, GameCanvas.cameraY);
			this.drawEntities(graphics);
			GameCanvas.drawObjects(graphics, 0);
			GameCanvas.drawCounters(graphics);
			GameCanvas.drawHintBubbles(graphics);
			this.drawOverlay(graphics);
			break;
		case 15:
			if (GameCanvas.blankNextFrame) {
				GameCanvas.clearScreen(graphics);
				GameCanvas.blankNextFrame = false;
				return;
			}
			GameCanvas.drawMap(graphics, GameCanvas.cameraX, GameCanvas.cameraY);
			this.drawEntities(graphics);
			GameCanvas.drawCounters(graphics);

			// The cursor is pinned to the screen centre, 120,160 past the camera origin.
			GameCanvas.readySprite.screenX = GameCanvas.cameraX + 120;
			GameCanvas.readySprite.screenY = GameCanvas.cameraY + 160;

			GameCanvas.setImageVariant(0, 0);

			if (!isTutorialLevel()) GameCanvas.readySprite.paintFrame(graphics);
			break;
		case 9:
		case 21:
			// Loading work runs once; setting loadProgress to 5 keeps it from repeating on later
			// frames unless resumeCountdown is positive.
			if (this.resumeCountdown > 0 || GameCanvas.loadProgress == 0) {
				if (GameCanvas.earlyImageLoad) {
					GameCanvas.unloadLevel();
					System.gc();

					if (GameCanvas.menuBackgrounds == null) {
						this.loadMenuBackground(1);
					}
					GameCanvas.paintBackground(graphics);
				} else {
					graphics.setColor(16358956);
					graphics.fillRect(0, 0, 240, 320);
					GameCanvas.paintLoadingBackground(graphics);
				}
				GameCanvas.loadProgress = 5;
			}
			GameCanvas.paintLoadingProgress(graphics);
			
			GameCanvas.paintLoadingTip(graphics, GameCanvas.levelNumber);
			break;
		case 30:
			GameCanvas.paintMoreGames(graphics);
		}

		// Selection and debug overlays are drawn after every mode, so they always sit on top.
		GameCanvas.paintSoftKeyIcons(graphics);
		this.drawDebugInfo(graphics);
	}

    public static final void drawTimer(final Graphics graphics) {
		int timerAnim = 0;
		int font = 1;
		if (GameCanvas.gameMode == 2 ) ++GameCanvas.timerIconFrame;
		// When 10 seconds or less remain, font alternates between 1 and 2 each frame to make the
		// timer blink, and the tile switches to frame set 1.
		if (GameCanvas.timeLeftMs / 1000L <= 10L) {
			++GameCanvas.animFrame;
			font += GameCanvas.animFrame % 2;
			timerAnim = 1;
		}
		// timerIconFrame is wrapped to the cell count of the chosen frame set, because that set can be
		// shorter than the one used before.
		GameCanvas.timerIconFrame %= GameCanvas.getCellCount(23, timerAnim);
		GameCanvas.drawTileRegion(graphics, 23, 12, 14, GameCanvas.getCellId(23, timerAnim, GameCanvas.timerIconFrame));
		GameCanvas.drawText(graphics, String.valueOf(GameCanvas.timeLeftMs / 1000L), 0, 26, 22, 4, 1, 30, false, 0, font);
	}

    
    /**
     * Returns true once the bubble has finished its slide.
     */
    public static final boolean drawSlidingCounter(final Graphics graphics, final int slot, final int startX, final int startY, final int endX, final int endY, final int steps) {
		final boolean ended = stepSlide(slot, startX, startY, endX, endY, steps, bubbleTargetX, bubbleTargetY, bubbleX, bubbleY, bubbleFrames, bubbleActive);
		drawStatusLine(graphics, slot, bubbleX[slot], bubbleY[slot]);
		return ended;
	}

    
    /**
     * The first call only sets up the slot and draws at the start. Each later call advances by a
     * per-step delta until timers passes steps. Integer division truncates: a move from 0 to 50
     * over 7 steps gives 7 per step and stops at 49, not 50.
     */
    public static final boolean stepSlide(final int slot, final int startX, final int startY, final int endX, final int endY, final int steps, final int[] deltaX, final int[] deltaY, final int[] posX, final int[] posY, final int[] timers,	final boolean[] active) {
		if (!active[slot]) {
			deltaX[slot] = (endX - startX) / steps;
			deltaY[slot] = (endY - startY) / steps;
			posX[slot] = startX;
			posY[slot] = startY;
			active[slot] = true;

			timers[slot] = 0;
		} else {
			++timers[slot];

			if (timers[slot] > steps) {
				active[slot] = false;

				return true;
			}
			posX[slot] += deltaX[slot];
			posY[slot] += deltaY[slot];
		}
		return false;
	}

    public static final void drawStatusLine(final Graphics graphics, final int slot, final int baseX, final int baseY) {
		final String star = "*";

		switch (slot) {
		case 0:
			final String gemText = star + ball.gemCount;
			int font = 1;
			// At zero seconds the gem line blinks; on even animFrame the icon is skipped as well
			// as the font being changed.
			if (timeLeftMs / 1000L <= 0L && (levelFlags & 2) != 0) {
				font += animFrame % 2;
			}

			drawText(graphics, gemText, 0, 236 + baseX, 22 + baseY, 8, 1, 30, false, 0, font);
			if (timeLeftMs / 1000L <= 0L && animFrame % 2 == 0 && (levelFlags & 2) != 0) {
				return;
			}
			setImageVariant(2, 0);
			// The icon sits to the left of the right-aligned text, 17 pixels per character plus
			// 10; "*12" puts it at 240-51-10 = 179.
			drawTileRegion(graphics, 1, 240 - gemText.length() * 17 - 10 + baseX, 13 + baseY, counterIconSprites[slot].frameId);
			break;
		case 1:
			final String specialText = star + ball.specialCount;

			drawText(graphics, specialText, 0, 236 + baseX, 44 + baseY, 8, 1, 30, false, 0, 1);

			setImageVariant(2, 1);

			drawTileRegion(graphics, 1, 240 - specialText.length() * 17 - 10 + baseX, 34 + baseY, counterIconSprites[slot].frameId);
			break;
		case 2:
			final String bonusText = star + ball.bonusCount;
			
			drawText(graphics, bonusText, 0, 236 + baseX, 66 + baseY, 8, 1, 30, false, 0, 1);
			
			setImageVariant(2, 2);
			
			drawTileRegion(graphics, 1, 240 - bonusText.length() * 17 - 10 + baseX, 57 + baseY, counterIconSprites[slot].frameId);
			break;
		}
		// The slot sprite flag is cleared after every draw, so it has to be set again before each
		// frame that needs it.
		counterIconSprites[slot].advanceAnim(false);
	}

    public static final void drawStatus(final Graphics graphics, final int slot, final int count, final int x, final int y) {
		final String countText = "*" + count;
		setImageVariant(2, 0);

		drawTileRegion(graphics, 1, x, y, counterIconSprites[slot].frameId);
		
		drawText(graphics, countText, 0, x + 9, y + 8, 4, 1, 30, false, 1, 0);
	}

    public static final void drawCounters(final Graphics graphics) {
		for (int slot = 0; slot < 3; ++slot) {
			drawCounter(graphics, slot);
		}
	}

   
    public static final void drawCounter(final Graphics graphics, final int slot) {
		// Bubble states: 0 shown and idle, 2 sliding out, 1 hidden, 3 sliding back. After 5
		// seconds idle, a slot slides out; slot 0 does so only while bonus time remains and the
		// mode is not 3.
		switch (counterSlideStates[slot]) {
		case 0:
			if (slot == 0) {
				if (System.currentTimeMillis() - counterIdleStartMs[slot] > 5000L)
				{
					if (timeLeftMs / 1000L > 0L && GameCanvas.gameMode != 3) {
						counterSlideStates[slot] = 2;
					} else {
						counterSlideStates[slot] = 0;
					}
				}	
			} else if (System.currentTimeMillis() - counterIdleStartMs[slot] > 5000L) {
				counterSlideStates[slot] = 2;
			}

			drawStatusLine(graphics, slot, 0, 0);
			break;
		case 2:
			if (drawSlidingCounter(graphics, slot, counterShownX[slot], counterShownY[slot], counterHiddenX[slot], counterHiddenY[slot], 7)) counterSlideStates[slot] = 1;

			break;
		case 3:
			if (drawSlidingCounter(graphics, slot, counterHiddenX[slot], counterHiddenY[slot], counterShownX[slot], counterShownY[slot], 7)) {
				counterSlideStates[slot] = 0;
				// The idle timer restarts only when a slide-back finishes, so the 5 second wait
				// counts from when the bubble is back in place.
				counterIdleStartMs[slot] = System.currentTimeMillis();
			}
		}
	}

    
    public static final void drawDialogLine(final Graphics graphics, final int slot, final int index, final int x, final int y) {
		final String dialog = decodeUtf8(GameCanvas.textBlocks[index]);

		final int lines = countLines(dialog, 0, 0, true);
		// Slot 0 places its text below y. Other slots move up by the line count so the last line
		// stays anchored; 3 lines gives y-49.
		final int textY = (slot == 0) ? (y + 20 + 3) : (y - (lines - 1) * LINE_HEIGHT - 9);

		if (slot == 0) drawFrame(graphics, x, y);
		else drawFrame(graphics, x, y - 230);
		
		drawText(graphics, decodeUtf8(textBlocks[index]), 0, 120, textY, 1, lines, 30, true, 1, 0);
	}

    
    public static final void setDialog(final int index, final boolean waitInput, final int slot) {
		// Re-showing the same text that is showing or about to show and does not wait for input is
		// ignored, so the timer is not restarted.
		if (dialogTextIds[slot] == index && !dialogWaitInput[slot]
				&& (bubbleStates[slot] == 0 || bubbleStates[slot] == 3)) {
			return;
		}
		dialogTextIds[slot] = index;
		showHudSlot((slot == 0) ? 0 : 4);
		dialogWaitInput[slot] = waitInput;
		collected[slot] = false;
		inputEnabled = false;
	}

    
    public static final void showDialog(final int index, final boolean waitInput, final boolean withSecond) {
		if (!hintsEnabled) return;
		setDialog(index, waitInput, 0);
		if (withSecond) {
			// Text 57 is always what the second slot shows.
			setDialog(57, waitInput, 1);
		}
	}

    
    public static final void closeHintBubbles() {
		bubbleStates[0] = 2;
		// Slot 1 is left alone when it is already hidden.
		if (bubbleStates[1] != 1) bubbleStates[1] = 2;
	}

    
    public static final void drawHintBubbles(final Graphics graphics) {
		for (int i = 0; i < 2; ++i) {
			// Dialog states: 3 start, which arms a 30-frame timer; 0 visible; 2 closing; 1 hidden.
			if (bubbleStates[i] == 1) continue;

			int y = 0;
			int height = 0;
			final int lineHeight = 20;

			if (dialogTextIds[i] >= 0
					&& dialogTextIds[i] < GameCanvas.textBlocks.length) {
				height = countLines(decodeUtf8(textBlocks[dialogTextIds[i]]), 0, 0, true);

				height = height * lineHeight + 8;
			}
			switch (bubbleStates[i]) {
			case 0:
				// When the timer runs out, a line waiting for input closes; otherwise it stays on
				// screen and only inputEnabled is set.
				if (--bubbleTimers[i] <= 0) {
					if (dialogWaitInput[i])
						bubbleStates[i] = 2;
					else
						inputEnabled = true;
				}
				y = bubbleBaseY[i];

				if (i == 0) y += -height;
				else y += height;

				drawDialogLine(graphics, i, dialogTextIds[i], bannerOffset, y);

				break;
			case 2:
				bubbleStates[i] = 1;
				inputEnabled = true;
				break;
			case 3:
				bubbleStates[i] = 0;
				bubbleTimers[i] = 30;
				break;
			}
		}
	}


    public static final void setOverlay(final boolean enabled, final int textId) {
		overlayTextId = textId;
		overlayVisible = enabled;
	}

    
    public final void drawOverlay(final Graphics graphics) {
		if (!GameCanvas.overlayVisible) {
			return;
		}
		drawDialogCentered(graphics, GameCanvas.overlayTextId);
		setSoftKeyIcons(2, 1);
	}

    
    public static final void drawDialogCentered(final Graphics graphics, final int index) {
		drawDialogBox(graphics, index, 120, 160);
	}

    
    public static final void drawDialogBox(final Graphics graphics, final int index, final int centerX, final int centerY) {
		final String dialog = decodeUtf8(textBlocks[index]);
		final int lineHeight = LINE_HEIGHT;
		final int lines = countLines(dialog, 0, 0, true);

		int yOffset;
		// Centres the block vertically with 20-pixel lines: 4 lines lifts it by 20 and 3 lines by
		// 10.
		if (lines % 2 == 0) {
			yOffset = (lines / 2 - 1) * lineHeight;
		} else {
			yOffset = (lines / 2 - 1) * lineHeight + lineHeight / 2;
		}
		drawText(graphics, dialog, 0, centerX, centerY - yOffset - 2, 1, lines, 30, true, 1, 0);
	}

    public final void drawPauseBackground(final Graphics graphics) {
		drawMap(graphics, cameraX, cameraY);
		 
		paintHorizontalLines(graphics, 0);
	}
 
    public final void drawPauseMenu(final Graphics graphics) {
		int rowY = 80;
		int y = 0;

		if (backgroundDirty) {
			drawPauseBackground(graphics);
			backgroundDirty = false;
		}
		drawCenteredText(graphics, decodeUtf8(textBlocks[16]));

		// Six items, 31 pixels apart, with an extra 15-pixel gap before the last item; the item
		// matching levelPage is highlighted.
		for (int i = 0; i < 6; ++i) {
			final int highlight = (menuRow == i) ? 1 : 0;
			drawText(graphics, decodeUtf8(textBlocks[PAUSE_ROW_TEXTS[i]]), 0, 120, rowY - 1, 1, 1, 30, false, 1, highlight);

			rowY += 31;
			if (i == 4) rowY += 15;
		}
	}

    public static final void drawFrame(final Graphics graphics, final int x, final int y) {
		graphics.setColor(16777215);

		graphics.fillRoundRect(x, y, 230, 230, 30, 30);
		graphics.setColor(6108226);
		graphics.fillRoundRect(x + 2, y + 2, 226, 226, 30, 30);
	}

    public static final void drawBar(final Graphics graphics, final int width, final int centerX, final int centerY, final int colour, final boolean withIcon) {
		graphics.setColor(colour);
		graphics.fillRect(centerX - width / 2, centerY - 12, width, 25);
		// Arcs of 25 pixels at both ends round off the 25-pixel tall bar.
		graphics.fillArc(centerX - width / 2 - 12 + 1, centerY - 12, 25, 25, 90, 360);
		graphics.fillArc(centerX + width / 2 - 12 - 1, centerY - 12, 25, 25, 90, 360);

		if (withIcon) {
			graphics.fillArc(centerX - width / 2 - 31, centerY - 17, 34, 34, 90, 360);
			drawTile(graphics, 0, 40 + 1, 0, centerX - width / 2 - 25 + 5, centerY + 4, 0);
		}
	}

    public final void paintMainMenu(final Graphics graphics) {
		paintBackground(graphics);
		
		switch (carouselDirection) {
		case 0:
			drawLabelCarousel(graphics, 0, menuRow, 120, 180);

			if (menuRow == 4 && !moreGamesVisited) {
				drawBlinkingMarker(graphics);

				return;
			}
			break;
		case 1:
			drawLabelCarousel(graphics, 1 + carouselStep / 2, menuRow, 120, 180);

			++carouselStep;

			if (scrollStepFinished()) {
				carouselDirection = 0;
			}
			break;
		case 2:
			drawLabelCarousel(graphics, 3 + carouselStep / 2, menuRow, 120, 180);
			++carouselStep;
			if (scrollStepFinished()) {
				carouselDirection = 0;
				return;
			}
			break;
		}
	}

    public static final void showHudSlot(final int slot) {
		switch (slot) {
		case 0:
			bubbleStates[0] = 3;
			return;
		case 4:
			bubbleStates[1] = 3;
			return;
		case 1:
		case 2:
		case 3:
			// Slots 1-3 map to bubbles 0-2. A bubble is sent back only when it is out or sliding
			// out, so a bubble already idle or returning keeps its timing.
			if (GameCanvas.counterSlideStates[slot - 1] != 3 && GameCanvas.counterSlideStates[slot - 1] != 0) {
				GameCanvas.counterSlideStates[slot - 1] = 3;
			}
		default:
		}
	}

    public final int readAnimation(final DataInputStream in, final int index) throws Exception {
		int size = 0;

		imageSetIndex[index] = (short) in.readUnsignedShort();

		for (int k = 0; k < 4; ++k) {
			setBounds[index][k] = in.readByte();
		}
		final int regionCount = in.readUnsignedShort();

		imageRegions[index] = new byte[regionCount * 4];
		// size counts the block bytes; the two glyph bytes and four offset bytes are not all counted.
		in.readFully(imageRegions[index], 0, regionCount * 4);
		size += 4 + regionCount * 4;

		final int frameCount = in.readUnsignedShort();

		size += 2;
		frameCommands[index] = new byte[frameCount][];

		for (int k = 0; k < frameCount; ++k) {
			// These two bytes per frame are read and thrown away so the stream stays aligned.
			in.readUnsignedByte();
			in.readUnsignedByte();
			final int commandCount = in.readUnsignedByte();

			size += 3;
			frameCommands[index][k] = new byte[commandCount * 4];
			in.readFully(frameCommands[index][k], 0, commandCount * 4);
			size += commandCount * 4;
		}
		final int animCount = in.readUnsignedShort();

		size += 2;
		animFrameCounts[index] = new byte[animCount];
		animFrameSteps[index] = new byte[animCount][];

		for (int k = 0; k < animCount; ++k) {
			final int briefRect = in.readUnsignedByte();
			final int animLength = in.readUnsignedByte();

			size += 2;
			animFrameCounts[index][k] = (byte) animLength;
			animFrameSteps[index][k] = new byte[animLength * 2];
			in.readFully(animFrameSteps[index][k]);

			// size adds only 1 for each rect's tile bytes, so the total does not equal the bytes
			// consumed.
			++size;
		}
		return size;
	}


    public final int loadAllAnimations() throws Exception {
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/a.bin"));
		
		setStream(in);
		loadLevelData();

		final short animCount = readShort();
		int total = 2;

		imageSetIndex = new short[animCount];
		imageRegions = new byte[animCount][];
		frameCommands = new byte[animCount][][];
		animFrameSteps = new byte[animCount][][];
		animFrameCounts = new byte[animCount][];
		setBounds = new byte[animCount][4];

		for (int i = 0; i < animCount; ++i) {
			new StringBuffer().append("+++++load level uesed animation data ID = ").append(i).toString();
			// Each record starts with a short value that is skipped.
			readShort();

			total += 2;
			total += readAnimation(GameCanvas.dataStream, i);

			new StringBuffer().append("load level uesed animation data ID = ").append(i).toString();
			new StringBuffer().append("-----load level uesed animation data ID = ").append(i).toString();
		}

		// The stream is cleared only after every animation has been read, because readAnimation
		// reads from the shared dataStream.
		setStream(null);
		releaseLevelData();

		return total;
	}


    /**
     * Frees the resource data of every entry except the first four and entry 28.
     */
    public final void releaseSpriteData() {
        // Keeps entries 0..3 and 28, the ones loadAnimations reads or skips in every mode, and drops
        // the rest so a later loadAnimations call can fill them again.
        for (int i = 4; i < this.imageSetIndex.length; i++) {
            if (i != 28) {
                this.imageRegions[i] = null;
                this.frameCommands[i] = null;
                this.animFrameSteps[i] = null;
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
    public final int loadAnimations(int mode) throws Exception {
        setStream(new DataInputStream("".getClass().getResourceAsStream("/a.bin")));
        loadLevelData();
        int bytesRead = 0;
        short entryCount = readShort();
        bytesRead += 2;
        for (int i = 0; i < entryCount; i++) {
            short entryLength = readShort();
            bytesRead += 2;
            // the first four entries are skipped, entry 28 is always read
            if (i < 4) {
                skip(entryLength);
            } else if (i == 28) {
                bytesRead += readAnimation(dataStream, i);
            } else {
                // Entries 0..3 are always skipped and entry 28 is always read; the mode decides
                // only the rest. 0 reads every entry, 1 keeps those whose glyph group bit is set
                // in menuAnimMask, 2 uses the pair of levelAnimMasks words for the current levelNumber.
                switch (mode) {
                    case 0:
                        bytesRead += readAnimation(dataStream, i);
                        break;
                    case 1:
                        if (isBitSet(menuAnimMask[0], menuAnimMask[1], imageSetIndex[i])) {
                            bytesRead += readAnimation(dataStream, i);
                        } else {
                            skip(entryLength);
                        }
                        break;
                    case 2:
                        // levelNumber must be at least 1 here; levelNumber 1 selects levelAnimMasks[0] and
                        // levelAnimMasks[1], levelNumber 3 selects levelAnimMasks[4] and levelAnimMasks[5].
                        if (isBitSet(levelAnimMasks[(levelNumber - 1) * 2], levelAnimMasks[(levelNumber - 1) * 2 + 1], imageSetIndex[i])) {
                            bytesRead += readAnimation(dataStream, i);
                        } else {
                            skip(entryLength);
                        }
                        break;
                    // Any other mode neither reads nor skips the entry's bytes, so the stream
                    // falls out of step with the next length field.
                    default:
                        break;
                }
            }
        }
        setStream(null);
        // The count covers only the 2-byte length fields and what readAnimation reports, not the
        // skipped bytes.
        return bytesRead;
    }


    public static final boolean isValidCell(int animSet, int animId, int frameIndex) {
        // Null only for entries that were never read or were released; animId and frameIndex are checked
        // against the frame count table of the same entry.
        if (animFrameSteps[animSet] == null
                || animId < 0
                || animId >= animFrameCounts[animSet].length
                || frameIndex < 0
                || frameIndex >= animFrameCounts[animSet][animId]) {
            return false;
        }
        return true;
    }


    public static final int getCellFlags(int animSet, int animId, int frameIndex) {
        if (isValidCell(animSet, animId, frameIndex)) {
            // Each cell takes two bytes: the cell id at frameIndex*2 and the flags at frameIndex*2+1, read as
            // 0..255.
            return animFrameSteps[animSet][animId][frameIndex * 2 + 1] & 255;
        }
        // -1 marks an invalid cell so it cannot be mistaken for a flag byte.
        return -1;
    }


    public static final void drawSprite(Graphics g, int animSet, int animId, int frameIndex, int[] location, int level) {
        // Screen position is the world position minus the camera plus the level offset.
        location = Sprite.project(location);
        drawTile(g, animSet, animId, frameIndex, location[0] - cameraX + offsetX, location[1] - cameraY + offsetY, level);
    }


    public static final void drawTile(Graphics g, int animSet, int animId, int frameIndex, int x, int y, int level) {
        setImageVariant(imageSetIndex[animSet], level);
        if (animSet == 1) {
            // Set 1 from animation 5 on also sets image variant 2 to 2 before drawing.
            if (animId >= 5) {
                setImageVariant(2, 2);
            }
        }
        drawTileRegion(g, animSet, x, y, getCellId(animSet, animId, frameIndex));
    }


    public static final int getCellId(int animSet, int animId, int frameIndex) {
        // Arguments are passed to isValidCell in the order set, animation, cell, the same layout
        // getCellFlags uses.
        if (isValidCell(animSet, animId, frameIndex)) {
            return animFrameSteps[animSet][animId][frameIndex * 2] & 255;
        }
        // drawTileRegion returns at once on this -1, so an invalid cell draws nothing.
        return -1;
    }


    /**
     * Draws every image region of one cell; each command is 4 bytes: region, transform, dx, dy.
     */
    public static final void drawTileRegion(Graphics g, int animSet, int baseX, int baseY, int cellId) {
        if (tileImages[imageSetIndex[animSet]] == null || cellId < 0) {
            return;
        }

        byte[] data = frameCommands[animSet][cellId];
        for (int i = 0; i < data.length; i = i + 4) {
            // Region number times four indexes the four bytes x, y, w, h of that region in
            // imageRegions.
            int regionOffset = (data[i] & 255) * 4;
            int transform = data[i + 1] & 255;
            int x = imageRegions[animSet][regionOffset] & 255;
            int y = imageRegions[animSet][regionOffset + 1] & 255;
            int w = imageRegions[animSet][regionOffset + 2] & 255;
            int h = imageRegions[animSet][regionOffset + 3] & 255;
            int x0 = baseX;
            int y0 = baseY;
            // The offsets are signed bytes, so a part can sit up to 128 pixels left of or above
            // the anchor.
            x0 += data[i + 2];
            y0 += data[i + 3];
            // Transform bit 2 anchors the part at its right edge, bit 1 at its bottom edge.
            if ((transform & 2) != 0) {
                x0 -= w;
            }
            if ((transform & 1) != 0) {
                y0 -= h;
            }

            // Parts wholly outside a 240 by 320 area are skipped before any image lookup.
            if (y0 + h < 0 || y0 >= 320 || x0 > 240 || x0 + w < 0) {
                continue;
            }

            // The level flag of the glyph group selects which image variant is drawn.
            int imageVariant = getImageVariant(imageSetIndex[animSet]);

            if (tileImages[imageSetIndex[animSet]] == null || tileImages[imageSetIndex[animSet]][imageVariant] == null) {
                continue;
            }

            // A failing drawRegion, for example a region outside the image, is logged and the
            // remaining parts are still drawn.
            try {
                g.drawRegion(tileImages[imageSetIndex[animSet]][imageVariant],
                        x, y, w, h, transform, x0, y0, Graphics.TOP | Graphics.LEFT);
            } catch (Exception e3) {
                System.out.println(new StringBuffer().append("Error at drawing image_id = ").append(imageSetIndex[animSet]).toString());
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


    public static final int getCellCount(int animSet, int animId) {
        // Two bytes per cell, so a 6-byte table holds 3 cells.
        return animFrameSteps[animSet][animId].length / 2;
    }


    public static final void loadLevel(int level) {
        loadLevelContent(level);
    }


    /**
     * Loads a level file and then its tables.
     */
    public static final void loadLevelContent(int level) {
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
            int chunkIndex = (level - 1) % 2;

            // The level equal to levelCount always reads the first chunk of lvp6.bin.
            if (level == levelCount) {
                chunkIndex = 0;
                filename = "/lvp6.bin";
            }
            setStream(new DataInputStream(filename.getClass().getResourceAsStream(filename)));
            readOffsetTable();

            // resourceOffsets hold positions counted from streamPos, which readOffsetTable leaves as
            // the bytes already consumed.
            skip(resourceOffsets[chunkIndex] - streamPos);

            byte[] packed;

            // The chunk length is the gap to the next offset, so resourceOffsets needs one more entry
            // than chunks.
            read(packed = new byte[resourceOffsets[chunkIndex + 1] - resourceOffsets[chunkIndex]]);
            setStream(null);

            decompressLzma(packed);

            ByteArrayInputStream bais = new ByteArrayInputStream(decodedBuffer);
            setStream(new DataInputStream(bais));
            // The stream keeps its own reference to the buffer, so only the static field is
            // cleared.
            decodedBuffer = null;
            System.gc();

            readInt();

            // 154 marks a valid level header; otherwise the game is asked to exit, but reading
            // goes on.
            if (readShort() != 154) {
                instance.requestExit();
            }

            levelGemTotal = readShort();
            objectMapIndex = readShort();
            offsetX = readShort();
            offsetY = readShort();
            levelFlags = readShort();
            // Stored in seconds, kept in milliseconds: 90 becomes 90000.
            timeLimitMs = readShort() * 1000;
            timeLeftMs = timeLimitMs;
            skip(readInt());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Reads the height grids, edge paths, items, cell table, static actors, actors and actor paths.
     */
    public static final void loadLevelTables() {
        try {
            int count = readShort();
            // Five heights per profile: four corners, then the centre at index 4.
            heightProfiles = new int[count][5];
            for (int i = 0; i < heightProfiles.length; i++) {
                for (int j = 0; j < 5; j++) {
                    heightProfiles[i][j] = readInt();
                }
            }

            count = readInt();
            cellValues = new int[count];
            for (int i = 0; i < count; i++) {
                cellValues[i] = readInt();
            }

            count = readInt();
            gridWidths = new int[count];
            gridHeights = new int[count];
            projectileX = new int[count];
            gridOrigins = new int[count][3];
            // Per grid: origin x, y and base height in gridOrigins, the row width in gridWidths, and
            // one short per cell into cellValues.
            gridCellIndices = new short[count][];
            for (int i = 0; i < count; i++) {
                projectileX[i] = readInt();
                gridOrigins[i][0] = readInt();
                gridOrigins[i][1] = readInt();
                gridOrigins[i][2] = readInt();
                gridWidths[i] = readInt();
                gridHeights[i] = readInt();
                int cellCount = readInt();
                gridCellIndices[i] = new short[cellCount];
                for (int j = 0; j < gridCellIndices[i].length; j++) {
                    gridCellIndices[i][j] = readShort();
                }
            }

            // Counts read as signed bytes, so more than 127 entries would read as negative and
            // skip the section.
            if ((count = readByte()) > 0) {
                pathPoints = new int[count][][];
                pathHeaders = new int[count][];
                int[] recordSizes = new int[count];
                for (int i = 0; i < recordSizes.length; i++) {
                    recordSizes[i] = readInt();
                }
                for (int i = 0; i < count; i++) {
                    byte[] recordBytes;
                    read(recordBytes = new byte[recordSizes[i]]);
                    pathHeaders[i] = new int[3];
                    pathHeaders[i][0] = recordBytes[0];
                    pathHeaders[i][1] = recordBytes[1];
                    pathHeaders[i][2] = recordBytes[2];
                    // big-endian 16-bit point count
                    int k = ((recordBytes[3] & 255) << 8) + (recordBytes[4] & 255);
                    pathPoints[i] = new int[k][5];
                    for (int j = 0; j < k; j++) {
                        for (int m = 0; m < 5; m++) {
                            // Points begin at byte 5 and each is five big-endian ints, 20 bytes:
                            // point 1 value 2 starts at 5+20+8 = 33.
                            pathPoints[i][j][m] = readIntAt(recordBytes, (5 + j * 4 * 5) + m * 4);
                        }
                    }
                }
            }

            if ((count = readByte()) > 0) {
                itemRecords = new int[count][];
                for (int i = 0; i < count; i++) {
                    itemRecords[i] = new int[5];
                    itemRecords[i][0] = readByte() & 255;
                    itemRecords[i][1] = readByte() & 255;
                    itemRecords[i][2] = readInt();
                    itemRecords[i][3] = readInt();
                    itemRecords[i][4] = readInt();
                }
            }

            if ((count = readByte()) > 0) {
                checkpoints = new int[count][];
                for (int i = 0; i < count; i++) {
                    checkpoints[i] = new int[4];
                    checkpoints[i][0] = readByte() & 255;
                    checkpoints[i][1] = readByte() & 255;
                    checkpoints[i][2] = readByte() & 255;
                    checkpoints[i][3] = readByte() & 255;
                }
            }

            staticSpriteCount = readShort();
            if (staticSpriteCount > 0) {
                staticSprites = new Sprite[staticSpriteCount];
                int[] recordSizes = new int[staticSpriteCount];
                for (int i = 0; i < staticSpriteCount; i++) {
                    recordSizes[i] = readInt();
                }
                byte[] recordBytes = null;
                for (int i = 0; i < staticSpriteCount; i++) {
                    read(recordBytes = new byte[recordSizes[i]]);
                    staticSprites[i] = new Sprite();
                    staticSprites[i].room = recordBytes[0] & 255;
                    int[] startPosition = getVertexPosition(recordBytes[0] & 255, recordBytes[1] & 255, recordBytes[2] & 255, recordBytes[3] & 255);
                    // Each step of recordBytes[4] raises the actor by 64 height units.
                    startPosition[2] += (recordBytes[4] & 255) * 64;
                    for (int j = 0; j < 3; j++) {
                        staticSprites[i].position[j] = startPosition[j];
                    }
                    staticSprites[i].refresh();
                    staticSprites[i].neighbors[0] = recordBytes[5];
                    staticSprites[i].neighbors[1] = recordBytes[6];
                    staticSprites[i].neighbors[2] = recordBytes[7];
                    staticSprites[i].animSet = recordBytes[8];
                    // Signed byte reads, so values above 127 become negative.
                    staticSprites[i].delayMax = staticSprites[i].delayMin = recordBytes[9];
                    staticSprites[i].animSpeed = recordBytes[10];
                    int k;
                    if ((k = recordBytes[11] & 255) > 0) {
                        staticSprites[i].extraData = new byte[k];
                        // Extra data length comes from recordBytes[11] and must fit in the block after byte
                        // 12.
                        System.arraycopy(recordBytes, 12, staticSprites[i].extraData, 0, k);
                        // Byte 0 of the extra data is the object's kind (GameCanvas.touchObject), kept where findObjectIndex
                        // looks for it.
                        staticSprites[i].objectKind = staticSprites[i].extraData[0];
                    }
                    // Stage 100 and above skips prepare.
                    if (staticSprites[i].animSet < 100) {
                        staticSprites[i].prepare();
                    }
                    staticSprites[i].bounds = staticSprites[i].getBoundingBox();
                    staticSprites[i].depthOffset = computeDepthKey(staticSprites[i].position);
                }
                sortAllEntities();
            }

            if ((actorCount = count = readByte()) > 0) {

                actors = new Actor[count];
                for (int i = 0; i < count; i++) {
                    actors[i] = new Actor();
                    int type = readByte() & 255;
                    // One byte in quarter units of 256: a byte of 8 gives 8*256/4 = 512.
                    int width = (readByte() & 255) * 256 / 4;
                    int height = (readByte() & 255) * 256 / 4;
                    int stage = readByte() & 255;
                    int delay = readByte() & 255;
                    int animation = readByte() & 255;
                    int rotateSpeed = readInt();
                    boolean rotating = (((readByte() > 0) ? true : false));
                    actors[i].setup(width, height, stage, delay, type, animation, rotateSpeed, rotating);
                    type = readByte() & 255;
                    actors[i].neighbors[0] = readByte();
                    actors[i].neighbors[1] = readByte();
                    actors[i].neighbors[2] = readByte();
                    stage = readByte() & 255;
                    delay = readByte() & 255;
                    // This byte is read only to keep the stream position.
                    readByte();
                    int k = 0;
                    if ((k = readByte() & 255) > 0) {
                        actors[i].extraData = new byte[k];
                        read(actors[i].extraData);
                    }
                    actors[i].room = type;
                    actors[i].animSet = stage;
                    actors[i].delayMax = actors[i].delayMin = delay;
                    actors[i].refresh();
                    actors[i].prepare();
                    actors[i].bounds = actors[i].getBoundingBox();
                    actors[i].depthOffset = computeDepthKey(actors[i].position);
                    // Only stages 8 and 19 make an actor solid.
                    if (stage == 8 || stage == 19) {
                        actors[i].inView = true;
                    } else {
                        actors[i].inView = false;
                    }
                }
            }

            if ((count = readByte()) > 0) {

                int[] recordSizes = new int[count];
                actorAnims = new int[count][][];
                for (int i = 0; i < count; i++) {
                    recordSizes[i] = readInt();
                }
                for (int i = 0; i < count; i++) {
                    byte[] recordBytes;
                    read(recordBytes = new byte[recordSizes[i]]);
                    byte stepCount = recordBytes[0];
                    actorAnims[i] = new int[stepCount][4];
                    for (int j = 0; j < stepCount; j++) {
                        actorAnims[i][j][0] = recordBytes[1 + j * 3];
                        actorAnims[i][j][1] = recordBytes[2 + j * 3];
                        actorAnims[i][j][2] = recordBytes[3 + j * 3];
                    }
                    int k = 1 + stepCount * 3;
                    for (int j = 0; j < stepCount; j++) {
                        // Entry values are signed 16-bit big-endian after the 3-byte triples; high
                        // byte 0xFF gives a negative value.
                        actorAnims[i][j][3] = (recordBytes[k + 2 * j] << 8) + (recordBytes[k + 2 * j + 1] & 255);
                    }
                }
            }

            // Camera setup comes after all actors exist; the stream is then closed.
            Camera.init();
            setStream(null);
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
    public static final boolean isEdgeVisible(int[] p, int path, int edge) {
        int p1 = squaredDistanceShifted(p, pathPoints[path][edge]);
        int p2 = squaredDistanceShifted(p, pathPoints[path][edge + 1]);
        int e = squaredDistanceShifted(pathPoints[path][edge], pathPoints[path][edge + 1]);
        // True when the point lies within the lens bounded by both endpoints and the edge length.
        if (Math.max(p1, p2) <= e) {
            return true;
        } else {
            return false;
        }
    }


    public static final int[] getEdgeDirection(int path, int edge) {
        int[] v;
        normalize3(v = subVec3(pathPoints[path][edge + 1], pathPoints[path][edge]));
        return v;
    }


    public static final int getEdgeStartValue(int path, int edge) {
        return pathPoints[path][edge][3];
    }


    public static final int getEdgeItem(int path, int edge) {
        return pathPoints[path][edge][4];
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


    public static final int[] getAnimNormal(int anim, int step) {
        // Id 255 means no entry and gives the zero vector.
        if (anim == 255) {
            return new int[3];
        }
        return getCellNormal(actorAnims[anim][step][0], actorAnims[anim][step][1], actorAnims[anim][step][2], 0, 0);
    }


    public static final int[] getSurfaceNormalAt(int room, int x, int y) {
        return getCellNormal(room, fixedToInt(x - gridOrigins[room][0]), fixedToInt(y - gridOrigins[room][1]), lowByte(x), lowByte(y));
    }


    /**
     * Normal of the cell triangle that contains the position (fracX, fracY) inside the cell.
     */
    public static final int[] getCellNormal(int room, int cellColumn, int cellRow, int fracX, int fracY) {
        // pick the triangle (A, B and the cell centre C); fracX, fracY in 0..256
        int corner = 0;
        // The cell splits into four triangles around the centre by its two diagonals; corner picks
        // corner A, and B is the next corner clockwise.
        if (fracY > fracX) {
            if (fracX > 256 - fracY) {
                corner = 2;
            } else {
                corner = 3;
            }
        } else if (fracX > 256 - fracY) {
            corner = 1;
        }

        int[] A = getVertexPosition(room, cellColumn, cellRow, corner),
                B = getVertexPosition(room, cellColumn, cellRow, (corner + 1) % 4),
                C = getVertexPosition(room, cellColumn, cellRow, 4),
                normal;
        // Cross product of the two edges from the centre gives the triangle's normal.
        normalize3(normal = crossVec3(subVec3(A, C), subVec3(B, C)));
        return normal;
    }


    /**
     * Height at a point, interpolated inside the cell triangle that contains it.
     */
    public static final int getInterpolatedHeight(int room, int x, int y) {
        int gridIndex = toGridIndex(room, x, y);

        // position inside the cell, 0..256
        int fracX = lowByte(x), fracY = lowByte(y);

        int centreHeight = getVertexHeight(room, gridIndex, 4);
        // Same four triangles as getCellNormal, each blending its two corners along the
        // edge and the centre across it.
        if (fracY <= fracX) {
            if (fracY <= 256 - fracX) {
                int h1 = getVertexHeight(room, gridIndex, 0);
                int h2 = getVertexHeight(room, gridIndex, 1);

                // At fracX 128, fracY 128 the result reaches centreHeight, the centre height.
                return h1 + (((h2 - h1) * fracX) >> 8) + (((centreHeight - ((h1 + h2) / 2)) * fracY) >> 7);
            } else {
                int h1 = getVertexHeight(room, gridIndex, 1);
                int h2 = getVertexHeight(room, gridIndex, 2);

                return h1 + (((h2 - h1) * fracY) >> 8) + (((((h1 + h2) / 2) - centreHeight) * (fracX - 256)) >> 7);
            }
        } else if (fracY <= 256 - fracX) {
            int h1 = getVertexHeight(room, gridIndex, 0);
            int h2 = getVertexHeight(room, gridIndex, 3);

            return h1 + (((h2 - h1) * fracY) >> 8) + (((centreHeight - ((h1 + h2) / 2)) * fracX) >> 7);
        } else {
            int h1 = getVertexHeight(room, gridIndex, 3);
            int h2 = getVertexHeight(room, gridIndex, 2);

            return h1 + (((h2 - h1) * fracX) >> 8) + (((((h1 + h2) / 2) - centreHeight) * (fracY - 256)) >> 7);
        }
    }


    public static final int getWallSidesAt(int room, int x, int y) {
        return getWallSides(room, toGridIndex(room, x, y));
    }


    public static final boolean isSolidAt(int room, int x, int y) {
        return isTileSolid(room, toGridIndex(room, x, y));
    }


    public static final int getPathHeader(int path, int index) {
        return pathHeaders[path][index];
    }


    public static final int getItemTypeId(int index) {
        // -1 means no item; positions give the origin for it.
        if (index == -1) {
            return -1;
        }
        return itemRecords[index][0];
    }


    public static final int getItemSubtype(int index) {
        if (index == -1) {
            return -1;
        }
        return itemRecords[index][1];
    }


    public static final int[] getItemPosition(int index) {
        int[] position = new int[3];
        if (index != -1) {
            for (int i = 0; i < 3; i++) {
                position[i] = itemRecords[index][2 + i];
            }
        }
        return position;
    }


    /**
     * Position of a cell corner (0..3) or of the cell centre (4).
     */
    public static final int[] getVertexPosition(int room, int cellColumn, int cellRow, int vertex) {
        int[] position = new int[3];
        switch (vertex) {
            case 0:
                // Cell coordinates are 256 units per cell; the centre is at +128.
                position[0] = cellColumn << 8;
                position[1] = cellRow << 8;
                break;
            case 1:
                position[0] = (cellColumn << 8) + 256;
                position[1] = cellRow << 8;
                break;
            case 2:
                position[0] = (cellColumn << 8) + 256;
                position[1] = (cellRow << 8) + 256;
                break;
            case 3:
                position[0] = cellColumn << 8;
                position[1] = (cellRow << 8) + 256;
                break;
            case 4:
                position[0] = (cellColumn << 8) + 128;
                position[1] = (cellRow << 8) + 128;
                break;
        }
        // global position shift
        position[0] += gridOrigins[room][0];
        position[1] += gridOrigins[room][1];
        // The cell index is row times row width plus column.
        position[2] = getVertexHeight(room, (cellRow * gridWidths[room] + cellColumn), vertex);
        return position;
    }


    public static final int getCellData(int room, int index) {
        return cellValues[gridCellIndices[room][index]];
    }


    /**
     * The cell value holds a height profile index in its low 6 bits and a base height above them.
     */
    public static final int getVertexHeight(int room, int index, int vertex) {
        // Also left in lastProfileIndex and lastBaseHeight as side effects of each call.
        lastProfileIndex = (getCellData(room, index) & 0x3f);
        // Bits 14..21 shifted down by 8 give the base height in steps of 64.
        lastBaseHeight = (getCellData(room, index) & 0x3fc000) >> 8;
        return heightProfiles[lastProfileIndex][vertex] + lastBaseHeight + gridOrigins[room][2];
    }


    public static final int toGridIndex(int room, int x, int y) {
        int localX = x - gridOrigins[room][0],
                localY = y - gridOrigins[room][1];
        // Cells are 256 units wide, so offsets 0..255 fall in cell 0.
        int cellColumn = fixedToInt(localX), cellRow = fixedToInt(localY);
        return (cellColumn + cellRow * gridWidths[room]);
    }


    public static final int getCellParameterAt(int room, int x, int y) {
        return getTileParameter(room, toGridIndex(room, x, y));
    }


    public static final int getTileTypeAt(int room, int x, int y) {
        return getTileType(room, toGridIndex(room, x, y));
    }


    // tile data bits 10..13
    public static final int getTileParameter(int room, int tile) {
        return (getCellData(room, tile) & 0x3c00) >> 10;
    }


    // tile data bits 22..27
    public static final int getTileType(int room, int tile) {
        return (getCellData(room, tile) & 0xfc00000) >> 22;
    }


    // tile data bits 6..9
    public static final int getWallSides(int room, int tile) {
        return (getCellData(room, tile) & 0x3c0) >> 6;
    }


    // tile data bit 29
    public static final boolean isTileSolid(int room, int tile) {
        if ((getCellData(room, tile) & 0x20000000) >> 29 > 0) {
            return true;
        }
        return false;
    }


    // tile data bit 28 of the tile at the given position
    public static final boolean isTileHazardAt(int room, int x, int y) {
        if ((getCellData(room, toGridIndex(room, x, y)) & 0x10000000) != 0) {
            return true;
        }
        return false;
    }


    public final void readMoveInput() {
        // Each direction mask joins a direction bit with a digit bit: 4100 is up or 2, 8448 down
        // or 8, 1040 left or 4, 2112 right or 6. Later checks win, so holding up and down together
        // moves down.
        if (isKeyHeld(4100)) {
            inputY = -256;
        }
        if (isKeyHeld(8448)) {
            inputY = 256;
        }
        if (isKeyHeld(1040)) {
            inputX = -256;
        }
        if (isKeyHeld(2112)) {
            inputX = 256;
        }
        // diagonals: 181 is about 256 / sqrt(2)
        if (isKeyHeld(2) && controlScheme == 0) {
            inputX = -181;
            inputY = -181;
        }
        if (isKeyHeld(8) && controlScheme == 0) {
            inputX = 181;
            inputY = -181;
        }
        if (isKeyHeld(128) && controlScheme == 0) {
            inputX = -181;
            inputY = 181;
        }
        if (isKeyHeld(512) && controlScheme == 0) {
            inputX = 181;
            inputY = 181;
        }
        // '#' sets the action timer to 30, about one second at the default frame rate of 30.
        if (isKeyHeld(262144)) {
            ball.hintTimer = 30;
        }
    }


    public static final void startKeyCount(int keys) {
        keyCountArmed = true;
        countedKeys = keys;
        keyPressCount = 0;
    }


    /**
     * True if any bit of the mask is held, so a combined mask such as 4100 matches either key.
     */
    public static final boolean isKeyHeld(int mask) {
        if ((keysHeld & mask) != 0) {
            return true;
        }
        return false;
    }


    public static final void clearKeys() {
        keysHeld = 0;
        keysReleased = 0;
    }


    public final void keyPressed(int keyCode) {
        lastKeyPressMs = System.currentTimeMillis();
        if (inputBlocked) {
            return;
        }
        int button = keyCodeToButton(keyCode);
        if (softKeysOnly) {
            // During a cutscene only the two soft key bits get through; every other key maps to 0
            // and has no effect.
            button = maskSoftKeys(button);
        }
        lastPressedButton = button;
        // Only keys in the countedKeys mask raise keyPressCount, and only after startKeyCount has
        // armed it.
        if (keyCountArmed && (countedKeys & button) != 0) {
            keyPressCount++;
        }
        keysHeld |= button;
        // Pressing a key removes it from keysReleased, so a press and release within one frame
        // leaves only the later state.
        keysReleased &= ~button;
    }


    public final void keyReleased(int keyCode) {
        // A tap on key code -6 shorter than 100 ms only sets softKeyTapped and returns, so the key
        // is never marked released and no code key is handled for it.
        if (keyCode == -6 && System.currentTimeMillis() - lastKeyPressMs < 100L) {
            softKeyTapped = true;
            return;
        }
        if (inputBlocked) {
            return;
        }
        int button = keyCodeToButton(keyCode);
        if (softKeysOnly) {
            button = maskSoftKeys(button);
        }
        keysReleased |= button;
        // Clears every bit in keysReleased from keysHeld, not only this button, so a bit released
        // earlier and still in keysReleased stays cleared until clearKeys runs.
        keysHeld &= ~keysReleased;
        handleCheatKey(button);
    }


    // keeps only the two soft key bits
    private static int maskSoftKeys(int button) {
        return button & 0x18000;
    }


    /**
     * Negative codes are the four directions and soft keys. Directions are first remapped to 1, 2,
     * 5 and 6 so the second switch can share the game action bits. The digits 0 to 9 map to bits 1
     * to 512, '*' to 131072 and '#' to 262144. Any unknown code gives 0.
     */
    public static final int keyCodeToButton(int keyCode) {
        int button = 0;
        switch (keyCode) {
            case -1:
                keyCode = 1;
                break;
            case -2:
                keyCode = 6;
                break;
            case -3:
                keyCode = 2;
                break;
            case -4:
                keyCode = 5;
                break;
            case -5:
            case 20:
                return 16384;
            case -6:
            case 21:
                return 32768;
            case -7:
            case 22:
                return 65536;
            case 42:
                return 131072;
            case 35:
                return 262144;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
        }
        switch (keyCode) {
            case 1:
                button = 4096;
                break;
            case 2:
                button = 1024;
                break;
            case 5:
                button = 2048;
                break;
            case 6:
                button = 8192;
                break;
            default:
                break;
        }
        return button;
    }


    // the first call only marks the request, the second one quits
    public final void requestExit() {
        // Nothing else clears exitRequested here, so every call after the first ends the MIDlet.
        if (!this.exitRequested) {
            this.exitRequested = true;
            return;
        }
        GloftTRMA.instance.notifyDestroyed();
    }


    public final void hideNotify() {
        // interruptTrail is reset once it exceeds 20 characters, so the " h" and " s" markers cannot
        // grow without bound.
        if (this.interruptTrail.length() > 20) {
            this.interruptTrail = "";
        }

        this.interruptTrail = new StringBuffer().append(this.interruptTrail).append(" h").toString();

        // A hide within 800 ms of musicStartMs is treated as caused by starting playback, so the
        // game is not paused and the matching showNotify is skipped through ignoreNextShow.
        if (System.currentTimeMillis() - musicStartMs < 800L) {
            ignoreNextShow = true;
            return;
        }
        paused = true;
        // The music id is kept in pausedMusicId and musicStopped is set only if it was still
        // playing, so the player can be stopped and released here.
        if (currentMusicId >= 0) {
            pausedMusicId = currentMusicId;
            if (isSoundActive(currentMusicId)) {
                musicStopped = true;
            }
            stopSound(currentMusicId);
            releaseSoundPlayer(currentMusicId);
        }
    }


    public final void showNotify() {
        if (this.interruptTrail.length() > 20) {
            this.interruptTrail = "";
        }
        this.interruptTrail = new StringBuffer().append(this.interruptTrail).append(" s").toString();
        if (ignoreNextShow) {
            ignoreNextShow = false;
            return;
        }
        backgroundDirty = true;

        // Two frames are redrawn after returning to view, but only one in mode 5.
        resumeCountdown = 2;
        if (gameMode == 5) {
            resumeCountdown = 1;
        }
        // In modes 2, 15, 25 and 26 returning to view forces full screen and puts the selection on
        // entry 2, unless the screen is flashing.
        if ((gameMode == 2 || gameMode == 15 || gameMode == 25 || gameMode == 26) && !overlayVisible) {
            pauseGame(true);
            menuRow = 2;
        }
        paused = false;
    }


    // 8.8 fixed point helpers
    public static final int fixedToInt(int x) {
        return x >> 8;
    }


    public static final int lowByte(int x) {
        return x & 0xff;
    }


    public static final int scaleByte(int a, int b) {
        return (a * b) >> 8;
    }


    public static final int[] vec3(int x, int y, int z) {
        int[] v = new int[3];
        v[0] = x;
        v[1] = y;
        v[2] = z;
        return v;
    }


    public static final int[] addVec3(int a[], int b[]) {
        int result[] = new int[3];
        for (int i = 0; i < 3; i++) {
            result[i] = a[i] + b[i];
        }
        return result;
    }


    public static final int[] subVec3(int a[], int b[]) {
        int result[] = new int[3];
        for (int i = 0; i < 3; i++) {
            result[i] = a[i] - b[i];
        }
        return result;
    }


    public static final int[] scaleVec3(int scale, int v[]) {
        int result[] = new int[3];
        for (int i = 0; i < 3; i++) {
            result[i] = (scale * v[i]) >> 8;
        }
        return result;
    }


    public static final int dotVec3(int a[], int b[]) {
        int sum = 0;
        for (int i = 0; i < 3; i++) {
            sum += (a[i] * b[i]) >> 8;
        }
        return sum;
    }


    public static final int[] crossVec3(int a[], int b[]) {
        int result[] = new int[3];
        result[0] = ((a[1] * b[2]) - (a[2] * b[1])) >> 8;
        result[1] = ((a[2] * b[0]) - (a[0] * b[2])) >> 8;
        result[2] = ((a[0] * b[1]) - (a[1] * b[0])) >> 8;
        return result;
    }


    public static final int[] scaleVec2(int scale, int v[]) {
        int result[] = new int[2];
        for (int i = 0; i < 2; i++) {
            result[i] = (scale * v[i]) >> 8;
        }
        return result;
    }


    public static final int dotVec2(int a[], int b[]) {
        int sum = 0;
        for (int i = 0; i < 2; i++) {
            sum += (a[i] * b[i]) >> 8;
        }
        return sum;
    }


    public static final void normalize2(int v[]) {
        int d = vecLength2(v[0], v[1]);
        // Vectors shorter than 4 are left as they are, to avoid dividing by zero or giving a very
        // rough direction.
        if (d < 4) {
            return;
        }
        // The result is a unit vector in 8.8 fixed point, so 256 means 1.0.
        v[0] = (v[0] << 8) / d;
        v[1] = (v[1] << 8) / d;
    }


    public static final void normalize3(int v[]) {
        int d = vecLength3(v[0], v[1], v[2]);
        if (d < 4) {
            return;
        }
        v[0] = (v[0] << 8) / d;
        v[1] = (v[1] << 8) / d;
        v[2] = (v[2] << 8) / d;
    }


    public static final int[] copyVec3(int v[]) {
        int result[] = new int[3];
        for (int i = 0; i < 3; i++) {
            result[i] = v[i];
        }
        return result;
    }


    public static final void setVec3(int dst[], int src[]) {
        for (int i = 0; i < 3; i++) {
            dst[i] = src[i];
        }
    }


    public static final void subVec3Into(int a[], int b[], int out[]) {
        for (int i = 0; i < 3; i++) {
            out[i] = a[i] - b[i];
        }
    }


    public static final void addVec3Into(int a[], int b[], int out[]) {
        for (int i = 0; i < 3; i++) {
            out[i] = a[i] + b[i];
        }
    }


    public static final void setVec3Values(int v[], int x, int y, int z) {
        v[0] = x;
        v[1] = y;
        v[2] = z;
    }


    public static final int mulFixed2(int a, int b) {
        return (a * b) >> 8;
    }


    // octagonal approximation of a 2D vector length
    public static final int vecLength2(int x, int y) {
        x = Math.abs(x);
        y = Math.abs(y);
        int m = Math.min(x, y);
        // Adds both sides and subtracts about 0.69 of the smaller one. For (3, 4) this gives 7 - 1
        // - 0 + 0 = 6, against a true length of 5.
        return x
                + y
                - (m >> 1)
                - (m >> 2)
                + (m >> 4);
    }


    // approximation of a 3D vector length: sorts the components, then weights them
    public static final int vecLength3(int x, int y, int z) {
        int i = 0;
        int j = 0;

        i = Math.abs(x) << 10;
        j = Math.abs(y) << 10;
        z = Math.abs(z) << 10;
        // Components are scaled by 1024 before sorting to keep precision in the weighted sum;
        // large inputs can overflow.
        int k;
        if (j < i) {
            k = i;
            i = j;
            j = k;
        }
        if (z < j) {
            k = j;
            j = z;
            z = k;
        }
        if (j < i) {
            k = i;
            i = j;
            j = k;
        }
        // Adds 11/32 of the middle and 1/4 of the smallest to the largest. For (3, 4, 0) this
        // gives 4 + 1.375 = 5.375, which truncates to 5.
        z = z + ((11 * (j >> 5)) + (i >> 2));
        return z >> 10;
    }


    public static final int randomRange(int min, int max) {
        // Gives a value from min to max inclusive. Math.abs of Integer.MIN_VALUE stays negative, which
        // can give a value below min.
        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }


    public static final void setDirVec(int speed, int angle, int out[]) {
        out[0] = (speed * cosDegrees(angle)) >> 8;
        out[1] = (speed * sinDegrees(angle)) >> 8;
    }


    public static final void steerToward(int pos[], int vel[], int target[],
            int accel, int maxSpeed) {
        int diff[] = new int[3];
        diff[0] = target[0] - pos[0];
        diff[1] = target[1] - pos[1];
        diff[2] = target[2] - pos[2];

        normalize3(diff);
        diff[0] = (accel * diff[0]) >> 8;
        diff[1] = (accel * diff[1]) >> 8;
        diff[2] = (accel * diff[2]) >> 8;

        vel[0] += diff[0];
        vel[1] += diff[1];
        vel[2] += diff[2];

        int mag;
        // A maxSpeed of 0 means the speed is not limited. Otherwise the velocity is reduced to
        // maxSpeed along the same direction.
        if (maxSpeed != 0 && (mag = vecLength3(vel[0], vel[1], vel[2])) > maxSpeed) {
            normalize3(vel);
            setVec3(vel, scaleVec3(maxSpeed, vel));
        }
    }


    public static final void steerTowardFlat(int pos[], int vel[], int target[],
            int accel, int maxSpeed) {
        steerToward(pos, vel, target, accel, maxSpeed);

        // The vertical part is dropped only after the limit is applied, so the flat speed can end
        // up below maxSpeed.
        vel[2] = 0;
    }


    public static final int[] lerpVec3(int from[], int to[], int num, int denom) {
        int delta[] = subVec3(to, from);
        // num / denom becomes an 8.8 factor, so with 1 of 4 the result is from plus a quarter of
        // the difference. denom must not be 0.
        int scale = (num << 8) / denom;
        int result[] = new int[3];
        result[0] = from[0] + ((delta[0] * scale) >> 8);
        result[1] = from[1] + ((delta[1] * scale) >> 8);
        result[2] = from[2] + ((delta[2] * scale) >> 8);
        return result;
    }


    /**
     * Angles are in degrees, any integer is accepted, and the result is 8.8 fixed point. Each
     * quadrant is folded into 0..90 for the table.
     */
    public static final int sinDegrees(int angle) {
        angle %= 360;
        if (angle < 0) {
            angle += 360;
        }
        if (angle <= 90) {
            return sinTableLookup(angle);
        }
        if (angle <= 180) {
            return sinTableLookup(180 - angle);
        }
        if (angle <= 270) {
            return -sinTableLookup(angle - 180);
        }
        return -sinTableLookup(360 - angle);
    }


    // table holds one entry every 9 degrees; values in between are interpolated
    private static int sinTableLookup(int angle) {
        // 90 reads entry 10 directly, since interpolating would read entry 11, past the 0..90
        // range.
        if (angle == 90) {
            return SINE_TABLE[10];
        } else {
            int i = angle / 9;
            angle %= 9;
            int j = SINE_TABLE[i + 1];
            int k = SINE_TABLE[i];
            // For 40 degrees this uses entries 4 and 5, plus 4/9 of the step between them.
            return k + ((angle * (j - k)) / 9);
        }
    }


    public static final int cosDegrees(int angle) {
        return sinDegrees(90 - angle);
    }


    public static final int randomMod(int num) {
        // The result takes the sign of nextInt, so it lies between -(num - 1) and num - 1.
        return random.nextInt() % num;
    }


    public final void checkScreenChange() {
        if (previousCarouselDirection != carouselDirection || previousMenuScreen != menuScreen || previousGameMode != gameMode) {
            previousCarouselDirection = carouselDirection;
            previousMenuScreen = menuScreen;
            previousGameMode = gameMode;
            backgroundDirty = true;
        }
    }


    /**
     * Only one key is reported per call, checked in this order, so up beats down and a direction
     * beats confirm.
     */
    public static final int pollNavKey(int rowCount) {
        if (isKeyHeld(4100)) {
            menuRow--;
            // Wraps the selection at both ends: from 0 going up it becomes rowCount - 1. rowCount must
            // be positive or the modulo throws.
            menuRow = menuRow < 0 ? rowCount - 1 : menuRow % rowCount;
            backgroundDirty = true;
            return 4100;
        }
        if (isKeyHeld(8448)) {
            menuRow++;
            menuRow = menuRow < 0 ? rowCount - 1 : menuRow % rowCount;
            backgroundDirty = true;
            return 8448;
        }
        if (isKeyHeld(1040)) {
            return 1040;
        }
        if (isKeyHeld(2112)) {
            return 2112;
        }
        // 49184 joins the centre key, the left soft key and digit 5, so all three confirm; 65536
        // is the right soft key and acts as back.
        if (isKeyHeld(49184)) {
            return 49184;
        }
        if (isKeyHeld(65536)) {
            return 65536;
        }
        return 0;
    }


    public final void updateMenu() {
        switch (menuScreen) {
            case 0:
                updateMainMenu();
                break;
            case 1:
                updateControlsMenu();
                break;
            case 2:
                updateLevelSelect();
                break;
            case 3:
                updatePauseMenu();
                break;
            case 4:
                updateDifficultyMenu();
                break;
            case 5:
                // 268435455 covers the low 28 bits, so any mapped key leaves the splash screen.
                if (isKeyHeld(268435455)) {
                    splashImage = null;
                    loadMenuBackground(1);
                    System.gc();
                    openMenu(0);
                }
                break;
            case 7:
                updateOptionsMenu();
                break;
            case 8:
                updateConfirmDialog();
                break;
            default:
                break;
        }
        // Music is updated on every menu frame except in these modes.
        if (gameMode != 6 && gameMode != 14 && gameMode != 2 && gameMode != 15 && gameMode != 25 && gameMode != 26 && gameMode != 7) {
            stopSound(currentMusicId);
        }
        // Keys are cleared every frame, so each press is seen by only one menu update.
        clearKeys();
    }


    public final void paintMenu(Graphics graphics) {
        switch (menuScreen) {
            case 0:
                paintMainMenu(graphics);
                return;
            case 1:
                paintControlsMenu(graphics);
                return;
            case 2:
                paintLevelSelect(graphics);
                return;
            case 3:
                drawPauseMenu(graphics);
                return;
            case 4:
                paintDifficultyMenu(graphics);
                return;
            case 5:
                graphics.drawImage(menuBackgrounds[0][getImageVariant(34)], 0, 0, 20);
                graphics.drawImage(menuBackgrounds[1][getImageVariant(34)], 0, menuBackgrounds[0][0].getHeight(), 20);
                // The vertical position uses the splash width rather than its height, so the image
                // is centred as if it were square.
                drawImage(graphics, splashImage, (240 - splashImage.getWidth()) / 2, (320 - splashImage.getWidth()) / 2 + 10, 20);
                paintBlink(graphics, 0, 83);
                return;
            case 7:
                paintOptionsMenu(graphics);
                return;
            case 8:
                if (gameMode != 7 && scriptId != 102) {
                    paintBackground(graphics);
                } else {
                    drawMap(graphics, cameraX, cameraY);
                    paintHorizontalLines(graphics, 0);
                }
                drawDialogCentered(graphics, scriptId);
                break;
            default:
                break;
        }
    }


    public final void drawLabelEntry(Graphics g, int x, int y, int textId, int align, int width, int style) {
        int labelY = y;
        String text = decodeUtf8(textBlocks[textId]);
        switch (align) {
            case 0:
                labelY += 7;
                break;
            case 1:
                labelY += 4;
                break;
            default:
                break;
        }
        drawText(g, text, 0, x, labelY, 1, 1, 30, false, align, style);
    }


    public final void drawLevelLabel(Graphics g, int x, int y, int textId, int style) {
        int labelY = y + 6;
        String text = decodeUtf8(textBlocks[textId]);
        if (textId == 5) {
            style = 2;
        }
        drawText(g, text, 0, x, labelY + 3, 1, 1, 30, false, 1, style);
    }


    // draws three labels of a row; each takes six layout bytes: x, y, align, width, index shift, style
    public final void drawLabelCarousel(Graphics g, int layout, int selection, int x, int y) {
        for (int i = 0; i < 3; i++) {
            int labelX = x + CAROUSEL_LAYOUT[layout][6 * i + 0];
            int labelY = y + CAROUSEL_LAYOUT[layout][6 * i + 1];
            byte align = CAROUSEL_LAYOUT[layout][6 * i + 2];
            byte width = CAROUSEL_LAYOUT[layout][6 * i + 3];
            byte shift = CAROUSEL_LAYOUT[layout][6 * i + 4];
            byte style = CAROUSEL_LAYOUT[layout][6 * i + 5];
            int shifted = selection + shift;
            // Indices wrap over the nine entries in mainMenuTextIds, but a negative sum always maps
            // to 8 whatever its value.
            int index = shifted < 0 ? 8 : shifted % 9;
            // The text id 8 entry is highlighted with style 5 once unlocked, or otherwise skipped
            // by stepping away from the centre: forward right of it, back on the left.
            if (mainMenuTextIds[index] == 8) {
                if (hasIGP) {
                    style = 5;
                } else if (i > 0) {
                    index++;
                } else {
                    index--;
                }
            }
            // On first launch the text id 4 entry is skipped the same way. The step is not
            // wrapped, so it relies on the layout keeping the index inside 0..8.
            if (noSavedGame && mainMenuTextIds[index] == 4) {
                if (i > 0) {
                    index++;
                } else {
                    index--;
                }
            }
            drawLabelEntry(g, labelX, labelY, mainMenuTextIds[index], align, width, style);
        }
    }


    public static final void loadMenuBackground(int variant) {
        try {
            // Both background sequences are loaded only once; later calls only change the shown
            // variant. A load failure leaves the variant unchanged.
            if (menuBackgrounds == null) {
                menuBackgrounds = new Image[2][];
                menuBackgrounds[0] = loadImageSequence("/menu_bg0.bin", 2);
                menuBackgrounds[1] = loadImageSequence("/menu_bg1.bin", 2);
            }
            setImageVariant(34, variant);
        } catch (Exception e1) {
            // loading failures are ignored
        }
    }


    public final void drawLevelList(Graphics g, int page, int selectedRow, int x, int y) {
        int style = 0;
        for (int row = 0; row < 4; row++) {
            int levelIndex = levelPage * 4 + row;
            int textId = 32 + levelIndex;
            // Rows stop at the last level, so the final page may show fewer than four.
            if (levelIndex + 1 > bestLevel) {
                break;
            }
            switch (levelPage) {
                case 0:
                    style = 3;
                    break;
                case 1:
                    style = 4;
                    break;
                case 2:
                    style = 5;
                    break;
                default:
                    break;
            }
            // The selected row style replaces the page style, and the locked style then replaces
            // both.
            if (row == selectedRow && levelIndex + 1 <= bestLevel) {
                style = 1;
            }
            // levels 4 and 7 stay locked until enough progress is made
            if (levelIndex + 1 == 4 && specialItemTotal < 3 || levelIndex + 1 == 7 && specialItemTotal < 6) {
                style = 2;
            }
            drawLevelLabel(g, x, y + 30 * row, textId, style);
            // Ranks exist only for the first 12 levels, so nothing is drawn past index 11. The
            // rank is drawn only when the score is zero or above.
            if (levelIndex >= 12) {
                break;
            }
            // Rank frames sit at a fixed screen row, 158 + 30 per row, whatever y is passed in.
            int rowY = 158 + 30 * row;
            if (bestScores[levelIndex] >= 0) {
                drawAnimFrame(g, 0, bestRanks[levelIndex], 185, rowY);
            }
        }
        counterIconSprites[0].advanceAnim(false);
    }


    public final void updateControlsMenu() {
        switch (pollNavKey(3)) {
            case 49184:
                controlScheme = menuRow;
                saveGame();
                if (noSavedGame) {
                    deleteSave();
                }
                // falls through: confirming also leaves the screen
            case 65536:
                if (gameMode == 7) {
                    openMenu(3);
                } else {
                    openMenu(0);
                    menuRow = 3;
                }
                break;
            default:
                break;
        }
        if (menuScreen == 0) {
            menuBallSprite.setAnimId(1);
        }
    }


    public final void updateOptionsMenu() {
        int key;
        switch (key = pollNavKey(3)) {
            case 1040:
            case 2112:
                switch (menuRow) {
                    case 0:
                        musicEnabled = !musicEnabled;
                        break;
                    case 1:
                        soundEffectsEnabled = !soundEffectsEnabled;
                        break;
                    case 2:
                        // In mode 7, when isTutorialLevel holds, hints are forced on rather than
                        // toggled.
                        if (gameMode == 7 && isTutorialLevel()) {
                            hintsEnabled = true;
                        } else {
                            hintsEnabled = !hintsEnabled;
                        }
                        if (!hintsEnabled) {
                            closeHintBubbles();
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 49184:
                saveGame();
                if (noSavedGame) {
                    deleteSave();
                }
                // falls through: confirming also leaves the screen
            case 65536:
                // cancelling restores the previous settings
                if (key == 65536) {
                    soundEffectsEnabled = savedSoundEffectsEnabled;
                    musicEnabled = savedMusicEnabled;
                    hintsEnabled = savedHintsEnabled;
                }
                if (gameMode == 7) {
                    openMenu(3);
                } else {
                    openMenu(0);
                    menuRow = 5;
                }
                // Turning music or sound off takes effect as the menu closes by updating that
                // channel.
                if (!musicEnabled) {
                    stopSound(currentMusicId);
                }
                if (!soundEffectsEnabled) {
                    stopSound(lastSfxIndex);
                }
                break;
            default:
                break;
        }
        if (menuScreen == 0) {
            menuBallSprite.setAnimId(1);
        }
    }


    public final void updateLevelSelect() {
        int pageCount;
        // With 4 levels per page, 9 levels give (9 - 1) / 4 + 1 = 3 pages. The count is capped at
        // 3 pages.
        if ((pageCount = (bestLevel - 1) / 4 + 1) > 3) {
            pageCount = 3;
        }
        int rowCount;
        // Rows on the current page: 9 levels on page 2 leave 1 row. A full count or an exact
        // multiple of 4 gives 4.
        if ((rowCount = bestLevel - levelPage * 4) > 4 || rowCount == 0) {
            rowCount = 4;
        }
        int key;
        switch (key = pollNavKey(rowCount)) {
            case 1040:
            case 2112:
                if (key == 1040) {
                    levelPage--;
                } else {
                    levelPage++;
                }
                levelPage = levelPage < 0 ? pageCount - 1 : levelPage % pageCount;
                // Changing page resets the selection and ends this frame; with one page nothing
                // changes.
                if (pageCount > 1) {
                    menuRow = 0;
                    return;
                }
                break;
            case 49184:
                if (levelPage * 4 + menuRow + 1 <= bestLevel) {
                    stageIndex = levelPage * 4 + menuRow;
                    levelNumber = stageIndex + 1;
                    // Levels 4 and 7 cannot start before specialItemTotal reaches 3 and 6, the same
                    // rule that greys them in the list.
                    if (levelNumber == 4 && specialItemTotal < 3 || levelNumber == 7 && specialItemTotal < 6) {
                        return;
                    }
                    // The first launch starts the game in mode 24 rather than 10.
                    if (noSavedGame) {
                        changeState(24);
                        return;
                    }
                    changeState(10);
                    return;
                }
                break;
            case 65536:
                {
                    carouselDirection = 0;
                    levelPage = 0;
                    openMenu(0);
                    menuBallSprite.setAnimId(1);
                    break;
                }
            default:
                break;
        }
    }


    public final void updateDifficultyMenu() {
        switch (GameCanvas.pollNavKey(2)) {
            case 49184: {
                // Row 1 cannot be chosen while continue is disabled, and paintMainMenu draws that
                // row in style 2.
                if (!gameCompleted && menuRow == 1) {
                    return;
                }
                // Keeps the chosen row in level so that returning through menu row 6 can restore
                // it.
                difficulty = menuRow;
                GameCanvas.saveGame();
                if (GameCanvas.noSavedGame) {
                    GameCanvas.deleteSave();
                }
                // When this screen was opened from menu row 6, confirming goes back to the main
                // menu at row 6 instead of starting level 1.
                if (standaloneDifficultyMenu) {
                    GameCanvas.openMenu(0);
                    menuRow = 6;
                } else {
                    tileMapRows = 0;
                    GameCanvas.levelNumber = 1;
                    GameCanvas.changeState(24);
                }
                standaloneDifficultyMenu = false;
                return;
            }
            case 65536: {
                carouselDirection = 0;
                GameCanvas.openMenu(0);
                if (standaloneDifficultyMenu) {
                    menuRow = 6;
                } else {
                    menuRow = 0;
                }
                standaloneDifficultyMenu = false;
            }
        }
    }


    public final void updatePauseMenu() {
        softKeysOnly = false;
        switch (GameCanvas.pollNavKey(6)) {
            case 49184: {
                switch (menuRow) {
                    case 0: {
                        resumeFromPause();
                        break;
                    }
                    case 1: {
                        GameCanvas.openMenu(1);
                        menuRow = controlScheme;
                        break;
                    }
                    case 2: {
                        GameCanvas.openMenu(7);
                        menuRow = 0;
                        break;
                    }
                    case 3: {
                        GameCanvas.openConfirmDialog(81);
                        break;
                    }
                    case 4: {
                        GameCanvas.openConfirmDialog(80);
                        break;
                    }
                    case 5: {
                        GameCanvas.openConfirmDialog(79);
                    }
                }
                break;
            }
            case 65536: {
                resumeFromPause();
            }
        }
    }


    private static void resumeFromPause() {
        menuRow = 0;
        GameCanvas.clearKeys();
        // The state is restored before the camera and cutscene flags, mirroring the order used in
        // pauseGame.
        GameCanvas.changeState(modeBeforePause);
        Camera.playing = savedCameraPlaying;
        softKeysOnly = savedSoftKeysOnly;
        // Levels 4 and 7 always restart sound 11. Other levels only replay the pending track if
        // the music had stopped. The pending track is then cleared to -1 so it is not played
        // twice.
        if (GameCanvas.levelNumber == 4 || GameCanvas.levelNumber == 7) {
            GameCanvas.playSound(11);
        } else {
            if (pausedMusicId >= 0 && musicStopped) {
                GameCanvas.playSound(pausedMusicId);
                pausedMusicId = -1;
            }
        }
    }


    /**
     * Saves the camera flag, the current screen and the cutscene flag so that resumeFromPause can
     * restore them. Passing true forces the pause without the key and leaves the music playing.
     */
    private static boolean pauseGame(boolean forced) {
        // The values must be saved before changeState(7), because after that gameMode already
        // holds the pause state.
        if (GameCanvas.isKeyHeld(32768) || forced) {
            savedCameraPlaying = Camera.playing;
            modeBeforePause = GameCanvas.gameMode;
            GameCanvas.changeState(7);
            GameCanvas.openMenu(3);
            GameCanvas.clearKeys();
            savedSoftKeysOnly = softKeysOnly;
            softKeysOnly = false;
            if (!forced) {
                GameCanvas.stopSound(currentMusicId);
            }
            return true;
        }
        return false;
    }


    public final void updateMainMenu() {
        switch (carouselDirection) {
            default: {
                return;
            }
            case 0: 
        }
        this.handleMainMenuKey();
    }


    public final void handleMainMenuKey() {
        int key = GameCanvas.pollNavKey(9);
        switch (key) {
            case 4100: 
            case 8448: {
                // rows that are not available are skipped
                if (noSavedGame && menuRow == 1 || !hasIGP && menuRow == 4) {
                    if (key == 8448) {
                        ++menuRow;
                    } else {
                        --menuRow;
                    }
                }
                // Records the scroll direction: 1 for down and 2 for up. updateMainMenu only
                // reads keys again once this is back at 0.
                carouselDirection = key == 8448 ? 1 : 2;
                return;
            }
            case 49184: {
                switch (menuRow) {
                    case 0: {
                        if (!noSavedGame) {
                            GameCanvas.openConfirmDialog(82);
                            return;
                        }
                        GameCanvas.openMenu(4);
                        menuRow = 0;
                        return;
                    }
                    case 8: {
                        GameCanvas.openConfirmDialog(79);
                        return;
                    }
                    case 7: {
                        GameCanvas.changeState(14);
                        GameCanvas.clearKeys();
                        return;
                    }
                    case 6: {
                        GameCanvas.openMenu(4);
                        menuRow = difficulty;
                        standaloneDifficultyMenu = true;
                        return;
                    }
                    case 5: {
                        GameCanvas.openMenu(7);
                        menuRow = 0;
                        return;
                    }
                    case 4: {
                        GameCanvas.changeState(30);
                        return;
                    }
                    case 3: {
                        GameCanvas.openMenu(1);
                        menuRow = controlScheme;
                        return;
                    }
                    case 2: {
                        menuRow = 0;
                        hintsEnabled = true;
                        GameCanvas.gotoLevel(13);
                        introSeen = true;
                        return;
                    }
                    case 1: {
                        GameCanvas.openMenu(2);
                        // Levels are shown 4 per column. Example: lastStoryLevel 6 gives column
                        // 1, row 1. lastStoryLevel must be at least 1.
                        levelPage = (lastStoryLevel - 1) / 4;
                        menuRow = (lastStoryLevel - 1) % 4;
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
        }
    }


    public final void paintLevelSelect(Graphics graphics) {
        GameCanvas.paintBackground(graphics);
        this.drawLevelList(graphics, levelPage, menuRow, 120, 160);
        this.drawScroller(graphics, levelPage);
        // Each row is 30 pixels apart starting at y 160, so the marker follows carouselDirection.
        GameCanvas.drawTileRegion(graphics, 0, 25, 160 + menuRow * 30 + 7, menuBallSprite.frameId);
        this.animateMenuCursor();
    }


    public final void drawPageTitle(Graphics graphics, int x, int y) {
        int style = 0;
        switch (levelPage) {
            case 0: {
                style = 3;
                break;
            }
            case 1: {
                style = 4;
                break;
            }
            case 2: {
                style = 5;
            }
        }
        GameCanvas.drawText(graphics, GameCanvas.decodeUtf8(textBlocks[24 + levelPage]), 0, x, y, 1, 1, 30, true, 1, style);
    }


    public final void drawScroller(Graphics graphics, int page) {
        if (bestLevel > 4) {
            // The frame index is wrapped before use, so it stays within this page's cell count
            // even if the page changes.
            scrollerFrame %= GameCanvas.getCellCount(30, page + 0);
            GameCanvas.drawTile(graphics, 30, page + 0, scrollerFrame++, 120, 104, levelPage);
        }
        this.drawPageTitle(graphics, 120, 110);
    }


    public final void paintDifficultyMenu(Graphics graphics) {
        GameCanvas.paintBackground(graphics);
        if (!standaloneDifficultyMenu) {
            GameCanvas.drawText(graphics, GameCanvas.decodeUtf8(textBlocks[0]), 0, 120, 120, 1, 1, 30, false, 0, 0);
        }
        int y = 160;
        int row = 0;
        while (row < 2) {
            // The selected row is drawn in style 1. Row 1 is drawn in style 2 while continue is
            // unavailable.
            int style = menuRow != row ? 0 : 1;
            if (!gameCompleted && row == 1) {
                style = 2;
            }
            GameCanvas.drawText(graphics, GameCanvas.decodeUtf8(textBlocks[DIFFICULTY_ROW_TEXTS[row]]), 0, 120, y, 1, 1, 30, false, 1, style);
            y += 30;
            ++row;
        }
        this.animateMenuCursor();
        GameCanvas.drawTileRegion(graphics, 0, 30, 160 + menuRow * 30, menuBallSprite.frameId);
    }


    public final void paintControlsMenu(Graphics graphics) {
        if (GameCanvas.gameMode == 7) {
            this.drawPauseBackground(graphics);
            GameCanvas.drawCenteredText(graphics, GameCanvas.decodeUtf8(textBlocks[6]));
        } else {
            GameCanvas.paintBackground(graphics);
        }
        int y = 110;
        int row = 0;
        while (row < 3) {
            int style = menuRow != row ? 0 : 1;
            GameCanvas.drawText(graphics, GameCanvas.decodeUtf8(textBlocks[CONTROL_ROW_TEXTS[row]]), 0, 120, y, 1, 1, 30, false, 1, style);
            y += 30;
            ++row;
        }
        this.animateMenuCursor();
        GameCanvas.drawTileRegion(graphics, 0, 30, 110 + menuRow * 30, menuBallSprite.frameId);
        controlSchemeSprite.setAnimId(menuRow + 5);
        controlSchemeSprite.advanceAnim(false);
        GameCanvas.setImageVariant(0, 0);
        GameCanvas.drawTileRegion(graphics, 28, 120, 245, controlSchemeSprite.frameId);
        GameCanvas.drawTileRegion(graphics, 0, 120, 255, menuBallSprite.frameId);
    }


    public final void paintOptionsMenu(Graphics graphics) {
        if (GameCanvas.gameMode == 7) {
            this.drawPauseBackground(graphics);
            GameCanvas.drawCenteredText(graphics, GameCanvas.decodeUtf8(textBlocks[7]));
        } else {
            GameCanvas.paintBackground(graphics);
        }
        int y = 140;
        GameCanvas.drawTileRegion(graphics, 0, 25, 140 + menuRow * 30, menuBallSprite.frameId);
        int row = 0;
        while (row < 3) {
            int style = menuRow != row ? 0 : 1;
            // In the pause menu, the option with text id 78 is drawn in style 2.
            if (GameCanvas.gameMode == 7 && GameCanvas.isTutorialLevel() && OPTION_ROW_TEXTS[row] == 78) {
                style = 2;
            }
            String value = "";
            switch (row) {
                case 0: {
                    value = musicEnabled ? GameCanvas.decodeUtf8(textBlocks[22]) : GameCanvas.decodeUtf8(textBlocks[23]);
                    break;
                }
                case 1: {
                    value = soundEffectsEnabled ? GameCanvas.decodeUtf8(textBlocks[22]) : GameCanvas.decodeUtf8(textBlocks[23]);
                    break;
                }
                case 2: {
                    value = hintsEnabled ? GameCanvas.decodeUtf8(textBlocks[22]) : GameCanvas.decodeUtf8(textBlocks[23]);
                }
            }
            GameCanvas.drawOptionValue(graphics, value, 180, y, 1, style, menuRow == row);
            String label = GameCanvas.decodeUtf8(textBlocks[OPTION_ROW_TEXTS[row]]);
            GameCanvas.drawText(graphics, label, 0, 50, y, 4, 1, 30, false, 1, style);
            y += 30;
            ++row;
        }
        this.animateMenuCursor();
    }


    public static final void drawOptionValue(Graphics graphics, String text, int x, int y, int font, int style, boolean selected) {
        GameCanvas.drawText(graphics, text, 0, x, y, 1, 1, 30, false, font, style);
        ++arrowWobble;
        arrowWobble %= 4;
        if (selected) {
            // arrows on both sides of the selected value
            int width = text.length() * 17;
            if (font == 1) {
                width = width * 2 / 3;
            }
            GameCanvas.drawTile(graphics, 3, 8, 0, x - width / 2 - 10 - arrowWobble, y - 5, 0);
            GameCanvas.drawTile(graphics, 3, 7, 0, x + width / 2 + 10 + arrowWobble, y - 5, 0);
        }
    }


    public static final void drawProgressStars(Graphics graphics, int textX, int textY, int top) {
        if (tileImages != null && tileImages[0] != null) {
            int star = 0;
            int starRow = 0;
            int starFrame = 0;
            int starX = 37;
            int glyphX = 0;
            int glyphY = 0;
            // Number of stars drawn lit. Example: loadProgress 50 gives 50*21/100 = 10, so stars 0
            // through 10 are lit, because the test below is "<=". Any progress above 0 therefore
            // always lights at least star 0.
            int filled = loadProgress * 21 / 100;
            while (star < 21) {
                // starOffsets holds an x,y pair for each star, so it needs at least 42 entries for
                // the 21 stars.
                int x = starX + starOffsets[star * 2];
                int y;
                int style;
                // Odd-numbered stars sit 15 pixels lower and use style 1, so the stars form a
                // zigzag of two rows.
                if (star % 2 == 1) {
                    y = top + 15 + starOffsets[star * 2 + 1];
                    style = 1;
                } else {
                    y = top + starOffsets[star * 2 + 1];
                    style = 0;
                }
                int glyph = star <= filled ? CHAR_A : CHAR_ZERO;
                GameCanvas.setImageVariant(0, 0);
                GameCanvas.drawGlyphImage(graphics, glyph, x, y, style, 3);
                ++star;
                starX += 8;
            }
            graphics.setColor(0xFF0000);
            GameCanvas.drawText(graphics, GameCanvas.decodeUtf8(textBlocks[27]), 0, textX, textY, 1, 1, 30, false, 1, 0);
        }
    }


    public static final void paintStartupProgress(Graphics graphics) {
        GameCanvas.drawProgressStars(graphics, 120, 274, 292);
    }


    public static final void paintLoadingProgress(Graphics graphics) {
        if (earlyImageLoad) {
            GameCanvas.drawProgressStars(graphics, 120, 316, 272);
        } else {
            GameCanvas.drawProgressStars(graphics, 120, 20, 290);
        }
    }


    public static final void paintLoadingBackground(Graphics graphics) {
        graphics.setColor(0xF99E2C);
        graphics.fillRect(0, 0, 240, 320);
        GameCanvas.drawTile(graphics, 3, 0, 0, 120, 160, 0);
        GameCanvas.drawFrame(graphics, 5, -200);
        GameCanvas.drawFrame(graphics, 5, 270);
        graphics.setColor(0xFFE87B);
        graphics.fillRoundRect(30, 75, 180, 180, 30, 30);
        graphics.fillArc(15, 60, 30, 30, 0, 360);
        GameCanvas.drawTile(graphics, 0, 41, 0, 30, 79, 0);
    }


    public static final void paintLoadingTip(Graphics graphics, int level) {
        if (GameCanvas.gameMode == 9) {
            int textId;
            if (level != 1) {
                if (earlyImageLoad) {
                    textId = 44 + level - 2;
                    GameCanvas.drawDialogBox(graphics, textId, 120, 172);
                } else {
                    textId = 44 + level - 2;
                    GameCanvas.drawDialogBox(graphics, textId, 120, 172);
                }
            } else if (!earlyImageLoad) {
                GameCanvas.drawControlSchemePicture(graphics, 120, 160);
            } else {
                GameCanvas.drawControlSchemePicture(graphics, 120, 175);
                GameCanvas.drawTile(graphics, 0, 41, 0, 120, 180, 0);
            }
        } else if (GameCanvas.gameMode == 21) {
            if (earlyImageLoad) {
                GameCanvas.drawDialogBox(graphics, 56, 120, 172);
            } else {
                GameCanvas.drawDialogBox(graphics, 56, 120, 172);
            }
        }
    }


    public static final void drawControlSchemePicture(Graphics graphics, int x, int y) {
        GameCanvas.drawTile(graphics, 28, 5 + controlScheme, 0, x, y, 0);
    }


    public static final void drawResultRowBar(Graphics graphics, int x, int y, boolean withCircle) {
        GameCanvas.drawBar(graphics, 200, x, y, 0xFFE87B, false);
        if (withCircle) {
            // A 33-pixel circle centred on y, fixed at x 9, behind the row icon.
            graphics.fillArc(9, y - 16, 33, 33, 90, 360);
        }
    }


    public static final void paintTimeRow(Graphics graphics, int x, int y) {
        String timeText;
        // Example: 125,000 ms shows "2 : 05". Seconds below 10 get a leading zero.
        int seconds = (int)(elapsedMs / 1000L) % 60;
        if (seconds < 10) {
            timeText = new StringBuffer().append(elapsedMs / 1000L / 60L).append(" : 0").append(seconds).toString();
        } else {
            timeText = new StringBuffer().append(elapsedMs / 1000L / 60L).append(" : ").append(seconds).toString();
        }
        if (!earlyImageLoad) {
            GameCanvas.drawResultRowBar(graphics, x, y, true);
        }
        GameCanvas.drawGlyphImage(graphics, 0, 14, y + 10, 0, 36);
        GameCanvas.drawText(graphics, timeText, 0, 42, y + 6, 4, 1, 30, false, 1, 0);
        GameCanvas.drawText(graphics, String.valueOf(timeScore), 0, 225, y + 6, 8, 1, 30, false, 1, 0);
    }


    public static final void paintItemRow(Graphics graphics, int x, int y, int slot) {
        if (!earlyImageLoad) {
            GameCanvas.drawResultRowBar(graphics, x, y, true);
        }
        GameCanvas.setImageVariant(2, slot);
        GameCanvas.drawTileRegion(graphics, 1, 22, y, counterIconSprites[slot].frameId);
        GameCanvas.drawText(graphics, String.valueOf(slot == 0 ? ball.gemCount : ball.bonusCount), 0, 42, y + 6, 4, 1, 30, false, 1, 0);
        GameCanvas.drawText(graphics, slot == 0 ? "*100" : "*300", 0, 155, y + 6, 8, 1, 30, false, 1, 0);
        GameCanvas.drawText(graphics, String.valueOf(slot == 0 ? gemScore : bonusItemScore), 0, 225, y + 6, 8, 1, 30, false, 1, 0);
        counterIconSprites[slot].advanceAnim(false);
    }


    public static final void paintPenaltyRow(Graphics graphics, int x, int y) {
        if (!earlyImageLoad) {
            GameCanvas.drawResultRowBar(graphics, x, y, false);
        }
        GameCanvas.drawText(graphics, GameCanvas.decodeUtf8(textBlocks[31]), 0, 20, y + 6, 4, 1, 30, false, 1, 0);
        GameCanvas.drawText(graphics, new StringBuffer().append(ball.restartCount).append("*-500").toString(), 0, 170, y + 6, 8, 1, 30, false, 1, 0);
        GameCanvas.drawText(graphics, String.valueOf(restartPenalty), 0, 225, y + 6, 8, 1, 30, false, 1, 0);
    }


    public static final void paintTotalRow(Graphics graphics, int x, int y) {
        if (!earlyImageLoad) {
            GameCanvas.drawResultRowBar(graphics, x, y, false);
        }
        GameCanvas.drawText(graphics, GameCanvas.decodeUtf8(textBlocks[29]), 0, 20, y + 6, 4, 1, 30, false, 1, 0);
        GameCanvas.drawText(graphics, String.valueOf(levelScore), 0, 225, y + 6, 8, 1, 30, false, 1, 0);
    }


    public static final void paintResults(Graphics graphics) {
        // The footer slides up as footerStep grows. It starts 50 pixels below its resting place
        // and reaches offset 0 when footerStep equals slideOffsets.length.
        int slide = (slideOffsets.length - footerStep) * 50 / slideOffsets.length;
        if (earlyImageLoad) {
            if (menuBackgrounds == null) {
                GameCanvas.loadMenuBackground(1);
            }
            GameCanvas.paintBackground(graphics);
            GameCanvas.drawText(graphics, GameCanvas.decodeUtf8(textBlocks[120]), 0, 120, 105, 1, 1, 30, false, 1, 1);
            GameCanvas.drawText(graphics, new StringBuffer().append(GameCanvas.decodeUtf8(textBlocks[32 + GameCanvas.levelNumber - 1])).append(" ").append(GameCanvas.decodeUtf8(textBlocks[19])).toString(), 0, 120, 119, 1, 1, 30, false, 1, 1);
            GameCanvas.paintTimeRow(graphics, slideOffsets[timeRowStep], 130);
            GameCanvas.paintItemRow(graphics, slideOffsets[gemRowStep], 157, 0);
            GameCanvas.paintItemRow(graphics, slideOffsets[bonusItemRowStep], 184, 2);
            GameCanvas.paintPenaltyRow(graphics, slideOffsets[penaltyRowStep], 211);
            GameCanvas.paintTotalRow(graphics, slideOffsets[totalRowStep], 238);
        } else {
            graphics.setColor(0xF99E2C);
            graphics.fillRect(0, 0, 240, 320);
            GameCanvas.drawTile(graphics, 3, 0, 0, 120, 160, 0);
            GameCanvas.drawFrame(graphics, 5, -200);
            GameCanvas.drawFrame(graphics, 5, 280 + slide);
            GameCanvas.drawText(graphics, new StringBuffer().append(GameCanvas.decodeUtf8(textBlocks[32 + GameCanvas.levelNumber - 1])).append(" ").append(GameCanvas.decodeUtf8(textBlocks[19])).toString(), 0, 120, 105, 1, 1, 30, false, 0, 1);
            GameCanvas.paintTimeRow(graphics, slideOffsets[timeRowStep], 130);
            GameCanvas.paintItemRow(graphics, slideOffsets[gemRowStep], 157, 0);
            GameCanvas.paintItemRow(graphics, slideOffsets[bonusItemRowStep], 184, 2);
            GameCanvas.paintPenaltyRow(graphics, slideOffsets[penaltyRowStep], 211);
            GameCanvas.paintTotalRow(graphics, slideOffsets[totalRowStep], 238);
        }
        // each row starts sliding in once the first row has moved far enough
        if (timeRowStep < slideOffsets.length - 1) {
            ++timeRowStep;
        }
        if (gemRowStep < slideOffsets.length - 1 && timeRowStep >= 2) {
            ++gemRowStep;
        }
        if (bonusItemRowStep < slideOffsets.length - 1 && timeRowStep >= 3) {
            ++bonusItemRowStep;
        }
        if (penaltyRowStep < slideOffsets.length - 1 && timeRowStep >= 4) {
            ++penaltyRowStep;
        }
        if (totalRowStep < slideOffsets.length - 1 && timeRowStep >= 5) {
            ++totalRowStep;
        }
        // The footer only moves once the last row has arrived. Its limit is slideOffsets.length
        // rather than length - 1, so slide can reach exactly 0.
        if (footerStep < slideOffsets.length && totalRowStep >= slideOffsets.length - 1) {
            ++footerStep;
        }
        GameCanvas.drawText(graphics, GameCanvas.decodeUtf8(textBlocks[30]), 0, 15, 297 + slide, 4, 1, 30, false, 1, 1);
        // The rank text is read at 114 + rank - 1, so rank must be in 1 to 4, as computeScore
        // always sets it.
        GameCanvas.drawText(graphics, GameCanvas.decodeUtf8(textBlocks[114 + levelRank - 1]), 0, 225, 297 + slide, 8, 1, 30, false, 0, 5);
        // The blinking prompt only appears once the footer has fully slid into place.
        if (slide == 0) {
            GameCanvas.paintBlink(graphics, 1, 12);
        }
    }


    public static final void computeScore() {
        // Rank depends on how many gems are collected compared with levelGemTotal, with thresholds at 80%, 60%
        // and 40%. Example: with levelGemTotal 50, gemCount 41 gives rank 4 (above 40), and gemCount 40 gives
        // rank 3. The comparisons are strict, so a value equal to a threshold falls into the lower
        // rank.
        if (GameCanvas.ball.gemCount > GameCanvas.levelGemTotal * 8 / 10) {
            levelRank = 4;
        } else if (GameCanvas.ball.gemCount > GameCanvas.levelGemTotal * 6 / 10) {
            levelRank = 3;
        } else if (GameCanvas.ball.gemCount > GameCanvas.levelGemTotal * 4 / 10) {
            levelRank = 2;
        } else {
            levelRank = 1;
        }
        // The best-value arrays are indexed by resumeCountdown - 1, so resumeCountdown must be 1 or
        // more. Each array only ever goes up.
        if (bestRanks[GameCanvas.levelNumber - 1] < levelRank) {
            bestRanks[GameCanvas.levelNumber - 1] = levelRank;
        }
        // Only whole seconds of bonus time count, at 10 points each. Example: 12,900 ms becomes 12
        // s, worth 120 points.
        timeScore = (int)(GameCanvas.timeLeftMs / 1000L) * 10;
        gemScore = GameCanvas.ball.gemCount * 100;
        bonusItemScore = GameCanvas.ball.bonusCount * 300;
        // ball.restartCount is used here as a penalty count worth -500 each. paintPenaltyRow shows the
        // same value as "N*-500".
        restartPenalty = GameCanvas.ball.restartCount * -500;
        levelScore = timeScore + gemScore + bonusItemScore + GameCanvas.cropY + restartPenalty;
        // Penalties can push the sum below zero, so the total is clamped at 0 before it is
        // compared with the best score.
        if (levelScore < 0) {
            levelScore = 0;
        }
        if (bestScores[GameCanvas.levelNumber - 1] < levelScore) {
            bestScores[GameCanvas.levelNumber - 1] = levelScore;
        }
        if (bestGems[GameCanvas.levelNumber - 1] < GameCanvas.ball.gemCount) {
            bestGems[GameCanvas.levelNumber - 1] = GameCanvas.ball.gemCount;
        }
        if (bestSpecials[GameCanvas.levelNumber - 1] < GameCanvas.ball.specialCount) {
            bestSpecials[GameCanvas.levelNumber - 1] = GameCanvas.ball.specialCount;
        }
        specialItemTotal = 0;
        int level = 0;
        // The idle total is recomputed from the per-level bests each time, so a level that is
        // replayed is never counted twice.
        while (level < levelCount) {
            specialItemTotal += bestSpecials[level];
            ++level;
        }
        // The next level is unlocked only when this level was the furthest one reached. Finishing
        // it from the pause-menu path never unlocks anything.
        if (!GameCanvas.isTutorialLevel() && bestLevel < GameCanvas.levelNumber + 1) {
            ++bestLevel;
        }
    }


    public static final void handleCreditsKeys() {
        if (GameCanvas.isKeyHeld(65536)) {
            if (creditsAfterEnding) {
                GameCanvas.changeState(34);
            } else {
                GameCanvas.changeState(6);
                GameCanvas.openMenu(0);
                GameCanvas.menuRow = 7;
                GameCanvas.keysHeld = 0;
            }
        } else if (GameCanvas.isKeyHeld(8448)) {
            // These cycles run in opposite directions. Down moves through 1, 2, 3, 4, 1. Up
            // applies (s+3)%4, which goes 4, 3, 2, 1, 0, and from 0 it goes to 3. Speed 0 stops
            // the scroll, so the two keys do not use the same range.
            scrollSpeed = scrollSpeed % 4 + 1;
        } else if (GameCanvas.isKeyHeld(4100)) {
            scrollSpeed = (scrollSpeed + 3) % 4;
        }
        GameCanvas.clearKeys();
    }


    public static final void paintScrollingText(Graphics graphics) {
        GameCanvas.clearScreen(graphics);
        int lines = GameCanvas.countLines(creditsText, 0, 30, true);
        GameCanvas.drawText(graphics, creditsText, 0, 120, 320 - animFrame, 1, lines, 30, true, 1, 0);
        animFrame += scrollSpeed;
        // The text starts at the bottom edge (y = 320) and moves up. It wraps once it has risen a
        // further 20 pixels for each line, meaning the whole block has passed the top.
        if (animFrame - 320 >= lines * LINE_HEIGHT) {
            animFrame = 0;
        }
        // The black bars are painted after the text so that text moving through the top and bottom
        // 20 pixels is hidden.
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 20);
        graphics.fillRect(0, 300, 240, 20);
    }


    public static final void paintLoading(Graphics graphics) {
        GameCanvas.clearScreen(graphics);
        GameCanvas.drawDialogCentered(graphics, 101);
        GameCanvas.setSoftKeyIcons(-1, 4);
    }


    public static final void drawCenteredText(Graphics graphics, String text) {
        GameCanvas.drawText(graphics, text, 0, 120, 25, 1, 1, 30, false, 0, 0);
    }


    public static final void setSoftKeyIcons(int right, int left) {
        leftSoftIcon = left;
        rightSoftIcon = right;
    }


    public static final void paintSoftKeyIcons(Graphics graphics) {
        if (leftSoftIcon != -1) {
            GameCanvas.drawTile(graphics, 3, 3 + leftSoftIcon, 0, 18, 310, 0);
        }
        if (rightSoftIcon != -1) {
            GameCanvas.drawTile(graphics, 3, 3 + rightSoftIcon, 0, 222, 310, 0);
        }
    }


    public static final void clearScreen(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
    }


    public static final void paintBackground(Graphics graphics) {
        if (menuBackgrounds != null) {
            graphics.drawImage(menuBackgrounds[0][GameCanvas.getImageVariant(34)], 0, 0, 20);
            // The second sheet is placed directly under the first, using the height of the first
            // sheet's frame 0. All frames of sheet 0 are assumed to share that height.
            graphics.drawImage(menuBackgrounds[1][GameCanvas.getImageVariant(34)], 0, menuBackgrounds[0][0].getHeight(), 20);
        } else {
            GameCanvas.clearScreen(graphics);
        }
    }


    public static final void clearImages() {
        menuBackgrounds = null;
    }


    public static final void paintHorizontalLines(Graphics graphics, int color) {
        graphics.setColor(color);
        int y = 0;
        while (y <= 320) {
            graphics.drawLine(0, y, 240, y);
            y += 3;
        }
    }


    public static final void paintBlink(Graphics graphics, int style, int textId) {
        ++animFrame;
        animFrame %= 60;
        // animFrame wraps at 60, and the text stays hidden while animFrame % 20 is below 10. The
        // text is therefore shown for 10 frames out of every 20. This same counter also drives
        // paintScrollingText.
        if (animFrame % 20 < 10) {
            return;
        }
        GameCanvas.drawText(graphics, GameCanvas.decodeUtf8(textBlocks[textId]), 0, 120, 316, 1, 1, 30, false, 1, style);
    }


    public static final boolean scrollStepFinished() {
        // Returns true once for every 4 or more hits, then starts the count again. Any hits above
        // 4 are dropped rather than carried over.
        if (carouselStep >= 4) {
            carouselStep = 0;
            return true;
        }
        return false;
    }


    // Loads the menu resources one step per call; loadProgress runs from 0 to 100.
    public final void loadMenuStep() {
        try {
            if (loadProgress < 5) {
                loadAllAnimations();
                loadProgress = 5;
            } else if (loadProgress == 5) {
                setStream(new DataInputStream("".getClass().getResourceAsStream("/b1.bin")));
                loadProgress += 4;
            } else if (loadProgress == 9) {
                readOffsetTable();
                loadProgress += 5;
                chunkIdx = 0;
                streamPos = 0;
            } else if (loadProgress < 70) {
                int index = chunkIdx;
                // Resources 0 to 3 are always loaded; the others only when their bit is set in the
                // menu mask.
                if (isBitSet(menuAnimMask[0], menuAnimMask[1], index) || index < 4) {
                    new StringBuffer().append("+++++loading anim gfx ").append(index).toString();
                    // The stream only moves forward, so the skip is the gap from the end of the
                    // last resource read to the start of this one. streamPos must be set to the
                    // end of this resource before the next skip.
                    skip(resourceOffsets[index] - streamPos);
                    streamPos = resourceOffsets[index + 1];
                    loadAnim(index);
                    new StringBuffer().append("loading anim gfx").append(index).toString();
                    new StringBuffer().append("------loading anim gfx ").append(index).toString();
                    System.gc();
                }
                // Spreads the rest of the 70-point band evenly over the resources left: with
                // progress 14, resourceCount 30 and chunkIdx 0, the step is 56 / 29 = 1. The
                // divisor stays positive only while chunkIdx < resourceCount - 1.
                loadProgress += (70 - loadProgress) / (resourceCount - 1 - chunkIdx++);
            } else if (loadProgress < 75) {
                setStream(null);
                System.gc();
                loadProgress = 75;
            } else if (loadProgress < 80) {
                loadMenuResources(1);
                loadProgress = 85;
            } else if (loadProgress < 90) {
                resetLevelTimer();
                loadProgress = 95;
            } else if (loadProgress == 95) {
                loadProgress += 5;
            } else if (loadProgress >= 100) {
                // The logo is dropped once the menu is fully loaded.
                logoImage = null;
                changeState(13);
                loadProgress = 0;
                // Reads six groups of application properties. hasIGP is set when any group is not
                // empty.
                linkUrls = new String[6][];
                for (int i = 0; i < 6; i++) {
                    linkUrls[i] = new String[URL_KEYS[i].length];
                    for (int j = 0; j < URL_KEYS[i].length; j++) {
                        linkUrls[i][j] = GloftTRMA.instance.getAppProperty(URL_KEYS[i][j]);
                    }
                }
                hasIGP = false;
                for (int i = 0; i < 6; i++) {
                    if (!isPageEmpty(i)) {
                        hasIGP = true;
                        break;
                    }
                }
                carrierMode = false;
                System.out.println(new StringBuffer().append("m_hasIGP ").append(hasIGP).append(" CARRIER ").append(carrierMode)
                        .toString());
                return;
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }


    // part -1 loads everything, 0 the animation graphics, 1 the sound bank
    public final void loadMenuResources(int part) throws Exception {
        if (part == -1 || part == 0) {
            setStream(new DataInputStream("".getClass().getResourceAsStream("/b1.bin")));
            readOffsetTable();
            for (int i = 4; i < resourceCount; i++) {
                if (isBitSet(menuAnimMask[0], menuAnimMask[1], i)) {
                    skip(resourceOffsets[i] - streamPos);
                    streamPos = resourceOffsets[i + 1];
                    loadAnim(i);
                }
            }
        }
        if (part == -1 || part == 1) {
            setStream(null);
            loadSoundBank(1);
        }
    }


    public static final void setStream(DataInputStream stream) throws Exception {
        // Closing the old stream also drops the offset table that belonged to it. After
        // setStream(null), getResourceSize returns -1.
        if (dataStream != null) {
            resourceOffsets = null;
            dataStream.close();
        }
        dataStream = stream;
    }


    // Reads the resource count and the table of resource offsets.
    public static final void readOffsetTable() throws Exception {
        streamPos = 0;
        chunkIdx = 0;
        resourceCount = readShort();
        // One entry more than the count, so the size of resource i is offsets[i + 1] - offsets[i].
        // Offsets count from the end of this table, which is why streamPos starts at 0 after it is
        // read.
        resourceOffsets = new int[resourceCount + 1];
        resourceOffsets[0] = 0;
        for (int i = 1; i < resourceCount + 1; i++) {
            resourceOffsets[i] = readInt();
        }
    }


    public static final long skip(long count) throws Exception {
        return dataStream.skip(count);
    }


    public static final byte readByte() throws Exception {
        return dataStream.readByte();
    }


    public static final int read(byte[] buffer) throws Exception {
        dataStream.readFully(buffer);
        return buffer.length;
    }


    public static final short readShort() throws Exception {
        return dataStream.readShort();
    }


    public static final int readInt() throws Exception {
        return dataStream.readInt();
    }


    public static final int getResourceSize(int index) {
        if (index >= 0 && resourceOffsets != null) {
            return resourceOffsets[index + 1] - resourceOffsets[index];
        }
        return -1;
    }


    public static final void loadAnim(int index) throws Exception {
        byte[] data = new byte[resourceOffsets[index + 1] - resourceOffsets[index]];
        read(data);
        tileImages[index] = loadImageStrip(data, index);
        // The palette choice depends on the resource and the current level. Resources 32 and 33
        // differ in level 12, and 13 differs in level 7.
        if (index == 32 && levelNumber == 12 || index == 13 && levelNumber == 7) {
            setImageVariant(index, 1);
            return;
        }
        if (index == 33 && levelNumber == 12) {
            setImageVariant(index, 0);
            return;
        }
        if (index == 33) {
            setImageVariant(index, 2);
            return;
        }
        // noSavedGame is cleared when the first level finishes loading, so this palette only
        // applies before that.
        if (index == 4 && noSavedGame) {
            setImageVariant(index, 1);
            return;
        }
        setImageVariant(index, 0);
    }


    public static final void loadMainResources() throws Exception {
        setStream(new DataInputStream(instance.getClass().getResourceAsStream("/mrs.bin")));
        loadLevelData();
        readOffsetTable();
        // resourceOffsets[0] is always 0 and streamPos was just reset, so this skip moves by 0
        // bytes.
        skip(resourceOffsets[0] - streamPos);
        int maskCount = readInt();
        levelAnimMasks = new int[maskCount];
        for (int i = 0; i < maskCount; i++) {
            levelAnimMasks[i] = readInt();
        }
        menuAnimMask[0] = readInt();
        menuAnimMask[1] = readInt();
        short blockCount = readShort();
        textBlocks = new byte[blockCount][];
        for (int i = 0; i < blockCount; i++) {
            short length = readShort();
            textBlocks[i] = new byte[length];
            read(textBlocks[i]);
        }
        setStream(null);
        String appVersion = GloftTRMA.instance.getAppProperty("MIDlet-Version");
        // put the MIDlet version into the "|VER" field of the version text
        creditsText = decodeUtf8(textBlocks[118]);
        int start = creditsText.indexOf("|VER");
        int end = creditsText.indexOf(124, start + 1);
        creditsText = new StringBuffer().append(creditsText.substring(0, start + 2)).append(appVersion)
                .append(creditsText.substring(end)).toString();
        // The raw block is no longer needed once creditsText is built.
        textBlocks[118] = null;
    }


    public final void initGame() throws Exception {
        loadMainResources();
        logoImage = loadImageFromResource("/logo.bin", 0);
        starOffsets = new int[42];
        for (int i = 0; i < 42; i++) {
            starOffsets[i] = randomMod(1);
        }
        changeState(5);
        setBalanceHintTimer(30);
    }


    public static final void releaseAnimImages() {
        for (int i = 4; i < 34; i++) {
            tileImages[i] = null;
        }
        bgImage = null;
        bgImageB = null;
        System.gc();
    }


    public static final void releaseLevelData() {
        heightProfiles = null;
        gridCellIndices = null;
        gridWidths = null;
        gridHeights = null;
        gridOrigins = null;
        projectileX = null;
        pathPoints = null;
        pathHeaders = null;
        itemRecords = null;
        actorAnims = null;
        checkpoints = null;
        System.gc();
    }


    public static final void releaseAll() {
        releaseAnimImages();
        releaseSounds();
        releaseLevelData();
        System.gc();
    }


    // Tests a bit of a 62-bit mask split into two ints (31 bits each).
    public static final boolean isBitSet(int low, int high, int bit) {
        // Bits 0 to 30 come from low, and bits 31 up come from high shifted down by 31. For
        // example, bit 33 tests bit 2 of high.
        if (bit < 31) {
            if ((low & 1 << bit) != 0) {
                return true;
            }
            return false;
        }
        if ((high & 1 << bit - 31) != 0) {
            return true;
        }
        return false;
    }


    // Loads the current level one step per call; loadProgress runs from 0 to 100.
    public final void loadLevelStep() {
        try {
            if (loadProgress == 0) {
                // With earlyImageLoad set, image sets are loaded and the level sound is played
                // before the animations stream in; otherwise prepareLevel plays the sound later.
                if (earlyImageLoad) {
                    unloadLevel();
                    System.gc();
                    if (menuBackgrounds == null) {
                        loadMenuBackground(1);
                    }
                }
                loadProgress = 5;
                return;
            }
            if (loadProgress == 5) {
                // Bonus levels do not count toward bestLevel or lastStoryLevel; only levels
                // up to 12 set lastStoryLevel.
                if (!isTutorialLevel()) {
                    if (bestLevel < levelNumber) {
                        bestLevel = levelNumber;
                    }
                    if (levelNumber <= 12) {
                        lastStoryLevel = levelNumber;
                    }
                }
                resetCamera();
                initLevelState();
                loadSoundBank(2);
                loadProgress += 5;
                return;
            }
            if (loadProgress == 10) {
                if (earlyImageLoad) {
                    playLevelMusic();
                }
                System.gc();
                setStream(new DataInputStream("".getClass().getResourceAsStream("/b1.bin")));
                loadProgress++;
                return;
            }
            if (loadProgress == 11) {
                readOffsetTable();
                releaseAnimImages();
                System.gc();
                loadProgress += 2;
                chunkIdx = 0;
                streamPos = 0;
                return;
            }
            if (loadProgress < 74) {
                // Level resources start at index 4; slots 0 to 3 are left alone, and
                // releaseAnimImages never clears them.
                int index = chunkIdx + 4;
                System.gc();
                // Each level has two ints in levelAnimMasks, at (level - 1) * 2 and the next slot.
                // level must be 1 or more here.
                if (isBitSet(levelAnimMasks[(levelNumber - 1) * 2], levelAnimMasks[(levelNumber - 1) * 2 + 1], index)) {
                    new StringBuffer().append("+++++loading anim gfx ").append(index).toString();
                    skip(resourceOffsets[index] - streamPos);
                    streamPos = resourceOffsets[index + 1];
                    loadAnim(index);
                    new StringBuffer().append("loading anim gfx").append(index).toString();
                    new StringBuffer().append("-------loading anim gfx ").append(index).toString();
                }
                // Same spreading over the band up to 74. Indexes start at 4, so the divisor is
                // resourceCount - 4 - chunkIdx; with progress 13, resourceCount 34 and chunkIdx
                // 0, the step is 61 / 30 = 2.
                loadProgress += (74 - loadProgress) / (resourceCount - 4 - chunkIdx++);
                return;
            }
            if (loadProgress < 75) {
                setStream(null);
                loadProgress = 80;
                return;
            }
            if (loadProgress == 80) {
                tilesetPalette = 0;
                initViewport();
                System.gc();
                loadProgress += 5;
                return;
            }
            // Padding steps from 85 to 90, one per call, so the progress display keeps moving.
            if (loadProgress < 90) {
                System.gc();
                loadProgress++;
                return;
            }
            if (loadProgress == 90) {
                spawnEntities(levelNumber);
                System.gc();
                loadProgress += 6;
                return;
            }
            if (loadProgress == 96) {
                ball = new BallPlayer();
                System.gc();
                loadProgress += 4;
                return;
            }
            // Progress values not matched above do nothing until something moves them on.
            if (loadProgress != 100) {
                return;
            }
            clearKeys();
            cameraX = 0;
            cameraY = 0;
            setCameraTarget(null, 0);
            enterLevel();
            // Levels 1 (until the tutorial has been seen), 12 and 14 open a cutscene, state 33,
            // before play starts. Level 14 also turns off ball control.
            if (!introSeen && levelNumber == 1) {
                cutsceneId = 0;
                changeState(33);
            } else if (levelNumber == 12) {
                cutsceneId = 1;
                changeState(33);
            } else if (levelNumber == 14) {
                cutsceneId = 2;
                changeState(33);
                Camera.followEnabled = false;
            }
            noSavedGame = false;
            readySprite.animDone = false;
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }


    public static final void playLevelMusic() {
        if (levelNumber <= 4) {
            if (levelNumber == 4) {
                playSound(11);
            } else {
                playSound(10);
            }
        } else if (levelNumber <= 8) {
            if (levelNumber == 7) {
                playSound(11);
            } else {
                playSound(9);
            }
        } else if (levelNumber <= 12) {
            playSound(12);
        }
        // In bonus mode this comes after the level choice, so it always overrides it with track
        // 10.
        if (isTutorialLevel()) {
            playSound(10);
        }
    }


    // Reloads the menu after a level, one step per call.
    public final void reloadMenuStep() throws Exception {
        // Several steps only move the progress, so the load is spread over frames.
        if (loadProgress == 0) {
            unloadLevel();
            System.gc();
            if (earlyImageLoad) {
                loadMenuBackground(1);
            }
            loadProgress += 5;
            return;
        }
        if (loadProgress == 5) {
            loadProgress += 5;
            return;
        }
        if (loadProgress < 40) {
            loadProgress += 10;
            return;
        }
        if (loadProgress == 40) {
            loadMenuResources(0);
            loadProgress += 10;
            return;
        }
        if (loadProgress < 60) {
            loadProgress += 10;
            return;
        }
        if (loadProgress == 60) {
            loadMenuResources(1);
            loadProgress += 10;
            return;
        }
        if (loadProgress == 70) {
            if (!earlyImageLoad) {
                loadMenuBackground(1);
            }
            loadProgress += 10;
            return;
        }
        if (loadProgress == 80) {
            loadProgress += 10;
            return;
        }
        if (loadProgress == 90) {
            loadProgress += 10;
            menuBallSprite.setAnimId(1);
            return;
        }
        if (loadProgress == 100) {
            // moreGamesAfterLoad returns to state 30; otherwise the main menu opens with the cursor at the
            // top.
            if (moreGamesAfterLoad) {
                // a one-shot request (set after the ending's credits): later returns to the menu
                // open the main menu again
                moreGamesAfterLoad = false;
                clearKeys();
                changeState(30);
            } else {
                clearKeys();
                changeState(6);
                openMenu(0);
                carouselDirection = 0;
                playSound(11);
            }
            setBalanceHintTimer(30);
        }
    }


    public static final void nextLevel() {
        unloadLevel();
        // After a story level the next one follows in order. After a later level, play returns to
        // lastLevel, moved forward by one outside bonus mode; past 12 it wraps to 1.
        if (levelNumber <= 12) {
            lastLevel = levelNumber;
            levelNumber++;
        } else {
            if (!isTutorialLevel()) {
                lastLevel++;
            }
            levelNumber = lastLevel;
        }
        if (levelNumber > 12) {
            levelNumber = 1;
        }
        // levels 4 and 7 are skipped until they are unlocked
        if (levelNumber == 4 && specialItemTotal < 3 || levelNumber == 7 && specialItemTotal < 6) {
            levelNumber++;
        }
        startLevelLoading();
    }


    public static final void gotoLevel(int newLevel) {
        unloadLevel();
        if (!isTutorialLevel()) {
            lastLevel = levelNumber;
        }
        levelNumber = newLevel;
        startLevelLoading();
    }


    public static final void startLevelLoading() {
        changeState(10);
        menuRow = 0;
        stageIndex = levelNumber - 1;
    }


    public static final void unloadLevel() {
        tallyActive = false;
        tallySource = null;
        goalAnimDone = false;
        tallyFinished = false;
        goalSprite = null;
        releaseSounds();
        releaseAnimImages();
        // The level tables are not freed here: the loading screen calls this (earlyImageLoad) after
        // prepareLevel has read the next level, and the next read replaces them; releaseAll frees
        // them at the results screen.
        // The camera's target is cleared before the ball reference is dropped.
        if (ball != null) {
            ball.overlaySprite = null;
        }
        ball = null;
        cameraX = 0;
        cameraY = 0;
        resetEffects();
        stopSound(8);
    }


    public static final void loadLevel() throws Exception {
        loadLevel(levelNumber);
        setStream(null);
    }


    public static final int shade(int[] color) {
        int amount = dotVec3(color, colorValues);
        int[] scaled = scaleVec3(amount, colorValues);
        return packColor(scaled[0], scaled[1], scaled[2]);
    }


    public final void prepareLevel() throws Exception {
        loadLevel();
        changeState(9);
        if (!earlyImageLoad) {
            playLevelMusic();
        }
    }


    // Area around the 272x336 view in which entities are kept active.
    public static final void updateActiveRect() {
        activeRect[0] = bufferX - activeMargin;
        activeRect[1] = bufferY - activeMargin;
        // 272 and 336 are the view width and height added to the camera position.
        activeRect[2] = bufferX + 272 + activeMargin;
        activeRect[3] = bufferY + 336 + activeMargin;
    }


    public final void drawEntities(Graphics graphics) {
        for (int i = 0; i < visibleSpriteCount; i++) {
            visibleSprites[i].drawShadow(graphics);
        }
        for (int i = 0; i < visibleSpriteCount; i++) {
            // Types of 100 and above are never drawn here. Type 36 is drawn even when it is off
            // screen.
            if (visibleSprites[i].animSet < 100 && !visibleSprites[i].isHidden()
                    && (isOnScreen(visibleSprites[i]) || visibleSprites[i].animSet == 36)) {
                // the ball is drawn just before the first entity in front of it
                if (!ballDrawn && visibleSprites[i].depthOffset >= 0 && ball.compareDepth(visibleSprites[i]) == 1) {
                    ball.paintFrame(graphics);
                    ballDrawn = true;
                }
                if (visibleSprites[i].animSet == 22) {
                    visibleSprites[i].frameIndex = blinkTick;
                }
                visibleSprites[i].paintFrame(graphics);
            }
        }
        if (!ballDrawn) {
            ball.paintFrame(graphics);
        }
        ballDrawn = false;
        // blinkTick counts 0 to 19; type 22 entities copy it as their frame.
        blinkTick = (blinkTick + 1) % 20;
        Effects.removeFinished();
    }


    public static final void updateEntities() {
        for (int i = 0; i < visibleSpriteCount; i++) {
            if (!visibleSprites[i].dead) {
                visibleSprites[i].tick();
            }
        }
        Effects.updateAll();
        for (int i = 0; i < actorCount; i++) {
            if (!actors[i].dead) {
                actors[i].tick();
            }
        }
    }


    // Quicksort by drawing depth.
    public static final void sortEntities(Sprite[] entities, int low, int high) {
        Sprite pivot = entities[low];
        int left = low;
        int right = high;
        while (left < right) {
            // Hoare-style partition that leaves a hole where the pivot was. The right side holds
            // entities whose comparison with the pivot is not -1. Needs low <= high and a
            // non-empty range.
            for (; entities[right].compareDepth(pivot) == -1 && left < right; right--) {}
            entities[left] = entities[right];
            for (; entities[left].compareDepth(pivot) == 1 && left < right; left++) {}
            entities[right] = entities[left];
        }
        entities[left] = pivot;
        if (left - 1 > low) {
            sortEntities(entities, low, left - 1);
        }
        if (high > left + 1) {
            sortEntities(entities, left + 1, high);
        }
    }


    public static final void collectVisible() {
        int count = 0;
        for (int i = 0; i < staticSpriteCount; i++) {
            if (!staticSprites[i].dead && isActive(staticSprites[i])) {
                visibleSprites[count++] = staticSprites[i];
            }
        }
        visibleSpriteCount = count;
        addActorsAndEffects();
    }


    public static final void addActorsAndEffects() {
        int count = visibleSpriteCount;
        for (int i = 0; i < actorCount; i++) {
            int found = 0;
            if (isActive(actors[i])) {
                // Linear search so that an entity already collected is not inserted twice.
                for (int j = 0; j < count; j++) {
                    if (visibleSprites[j] == actors[i]) {
                        found = 1;
                    }
                }
                if (found == 0) {
                    insertSorted(visibleSprites, actors[i], count);
                    count++;
                    // Types 8 and 19 record whether they are in view; the flag is cleared once
                    // they leave the active area.
                    if (actors[i].animSet == 8 || actors[i].animSet == 19) {
                        actors[i].inView = true;
                    }
                }
            } else if (actors[i].animSet == 8 || actors[i].animSet == 19) {
                actors[i].inView = false;
            }
        }
        for (int i = 0; i < Effects.count; i++) {
            if (!Effects.items[i].dead) {
                int found = 0;
                // Type 36 effects stay in the visible list even outside the active area.
                if (!isActive(Effects.items[i]) && Effects.items[i].animSet != 36) {
                    Effects.items[i].inView = false;
                } else {
                    for (int j = 0; j < count; j++) {
                        if (visibleSprites[j] == Effects.items[i]) {
                            found = 1;
                        }
                    }
                    if (found == 0) {
                        insertSorted(visibleSprites, Effects.items[i], count);
                        count++;
                        Effects.items[i].inView = true;
                    }
                }
            }
        }
        visibleSpriteCount = count;
    }


    private static final boolean isActive(Sprite entity) {
        return intersects(entity, activeRect);
    }


    private static final boolean isOnScreen(Sprite entity) {
        return intersects(entity, cameraRect);
    }


    private static final boolean intersects(Sprite entity, int[] rect) {
        tempRect[0] = (entity.bounds == null ? 0 : entity.bounds[0]) + entity.screenX;
        tempRect[1] = (entity.bounds == null ? 0 : entity.bounds[1]) + entity.screenY;
        tempRect[2] = (entity.bounds == null ? 0 : entity.bounds[2]) + entity.screenX;
        tempRect[3] = (entity.bounds == null ? 0 : entity.bounds[3]) + entity.screenY;
        boolean hit = false;
        if (entity.getPartPoints() == null) {
            if (entity.canInteract()) {
                int[] anchor = entity.shadowInfo;
                int[] anchorRect = new int[4];
                // A 2x2 box around the anchor point, moved by the view offset, also counts as a
                // hit.
                anchorRect[0] = anchor[1] - 1 + offsetX;
                anchorRect[1] = anchor[2] - 1 + offsetY;
                anchorRect[2] = anchor[1] + 1 + offsetX;
                anchorRect[3] = anchor[2] + 1 + offsetY;
                hit = rectsOverlap(rect, tempRect) || rectsOverlap(anchorRect, rect);
            } else {
                hit = rectsOverlap(rect, tempRect);
            }
        } else {
            int count = 0;
            // Type 8 and type 19 in state 3 test every part. Other type 19 entities test only
            // partCount[0] parts; other types test none, so they never hit.
            if (entity.animSet != 8 && (entity.animSet != 19 || entity.animId != 3)) {
                if (entity.animSet == 19) {
                    if (((Actor) entity).partCount == null) {
                        ((Actor) entity).partCount = new int[1];
                    }
                    count = ((Actor) entity).partCount[0];
                }
            } else {
                count = entity.getPartPoints().length;
            }
            // Parts are taken in pairs, so only every second part is tested. j % 2 adds x to the
            // left and right edges and y to the top and bottom.
            for (int i = 0; i < count; i += 2) {
                for (int j = 0; j < 4; j++) {
                    tempRect[j] = entity.bounds[j] + entity.getPartPoints()[i][j % 2];
                }
                if (hit = rectsOverlap(rect, tempRect)) {
                    return hit;
                }
            }
        }
        return hit;
    }


    public static final void sortAllEntities() {
        sortEntities(staticSprites, 0, staticSprites.length - 1);
    }


    // Inserts the entity into the first count slots, keeping them sorted by depth.
    public static final void insertSorted(Sprite[] entities, Sprite entity, int count) {
        int inserted = 0;
        int i = 0;
        while (i < count) {
            // Moves past entries while compareDepth is not -1. The array needs a free slot at
            // index count.
            if (entities[i].compareDepth(entity) != -1) {
                i++;
                continue;
            }
            for (int j = count; j > i; j--) {
                entities[j] = entities[j - 1];
            }
            entities[i] = entity;
            inserted = 1;
            break;
        }
        if (inserted == 0) {
            entities[count] = entity;
        }
    }


    // Step toward the target distance, growing with the distance left.
    private static int easeStep(int distance, int step) {
        // If the distance is not beyond the step, it is returned unchanged.
        if (Math.abs(distance) > Math.abs(step)) {
            if (step != 0 && distance / step > 0) {
                distance -= step;
            }
            if (distance != 0) {
                int sign = distance > 0 ? 1 : -1;
                int abs;
                // Below 8 the step is 1, below 32 it is 2, below 64 it is 4, below 128 it is 6,
                // and otherwise 10. For example, a distance of 50 with step 0 returns 4.
                if ((abs = Math.abs(distance)) < 8) {
                    distance = 1 * sign;
                } else if (abs < 32) {
                    distance = 2 * sign;
                } else if (abs < 64) {
                    distance = 4 * sign;
                } else if (abs < 128) {
                    distance = 6 * sign;
                } else {
                    distance = 10 * sign;
                }
                // When the result has the same sign as step, step is added back. For example,
                // distance 40 with step 5 becomes 35, then 4, then 9.
                if (step * distance > 0) {
                    distance += step;
                }
            }
        }
        return distance;
    }


    // 摄像机跟随：按模式计算目标位置，平滑移动并限制在地图范围内
    public static final void updateCamera(BallPlayer player) {
        int targetX = 0;
        int targetY = 0;
        if (!canFollowPlayer()) {
            return;
        }
        // The player's movement this frame, taken against a stored earlier position, chooses which
        // side of the screen the camera keeps in front of the player.
        int moveX = player.screenX - BallPlayer.trailPoints[8];
        int moveY = player.screenY - BallPlayer.trailPoints[9];
        // On even levelFlags with look-ahead off, the player stays at the fixed point (120,160),
        // the centre of a 240x320 view; otherwise the view leads the direction of motion.
        if ((levelFlags & 1) == 0 && !lookAheadEnabled) {
            playerViewX = 120;
            playerViewY = 160;
        } else {
            if (moveX > 0) {
                playerViewX = 80;
            } else if (moveX < 0) {
                playerViewX = 160;
            } else if (cameraSnap) {
                playerViewX = 96;
            }
            if (moveY > 0) {
                playerViewY = 106;
            } else if (moveY < 0) {
                playerViewY = 213;
            } else if (cameraSnap) {
                playerViewY = 128;
            }
        }
        if (cameraMode == 0) {
            targetX = player.screenX - playerViewX;
            targetY = player.screenY - playerViewY;
        } else if (cameraMode == 1 && cameraTarget != null) {
            targetX = cameraTarget.screenX - 120;
            targetY = cameraTarget.screenY - 160;
        } else if (cameraMode == 2 && cameraTarget != null) {
            targetX = (cameraTarget.screenX + player.screenX) / 2 - 120;
            targetY = (cameraTarget.screenY + player.screenY) / 2 - 160;
        } else if (cameraMode == 3 && cameraOffset != null) {
            targetX = cameraOffset[0] + ball.screenX - 120;
            targetY = cameraOffset[1] + ball.screenY - 160;
        } else if (cameraMode == 4 && cameraTarget != null) {
            targetX = (cameraTarget.screenX + ball.shadowInfo[1] + offsetX) / 2 - 120;
            targetY = (cameraTarget.screenY + ball.shadowInfo[2] + offsetY) / 2 - 160;
        }
        int dx = targetX - cameraX;
        int dy = targetY - cameraY;
        // easeStep limits the move toward the target: a third of the gap in eased mode, otherwise
        // the player's own step, so the camera keeps pace instead of jumping.
        int stepX = easeStep(dx, (levelFlags & 1) == 0 && !lookAheadEnabled ? dx / 3 : moveX);
        int stepY = easeStep(dy, (levelFlags & 1) == 0 && !lookAheadEnabled ? dy / 3 : moveY);
        cameraX += stepX;
        cameraY += stepY;
        // A snap centres the view on the player at once, then clears itself, so it acts for one
        // frame only.
        if (cameraSnap) {
            cameraX = player.screenX - 120;
            cameraY = player.screenY - 160;
            cameraSnap = false;
        }
        // 震屏
        if (shakeFrames > 0) {
            // Alternates 5 pixels up and down each frame while the count runs down; applied before
            // clamping, so at map edges the shake can be cut off.
            cameraY += shakeFrames % 2 == 1 ? -5 : 5;
            shakeFrames--;
        }
        // maxCameraX and maxCameraY hold the largest camera offsets, map size minus view size, set
        // in initViewport.
        if (cameraX < 0) {
            cameraX = 0;
        } else if (cameraX > maxCameraX) {
            cameraX = maxCameraX;
        }
        if (cameraY < 0) {
            cameraY = 0;
        } else if (cameraY > maxCameraY) {
            cameraY = maxCameraY;
        }
        updateCameraRect();
    }


    public static final void updateCameraRect() {
        cameraRect[0] = cameraX;
        cameraRect[1] = cameraY;
        // The visible rectangle in map pixels, right and bottom inclusive of one extra pixel, for
        // the 240x320 view.
        cameraRect[2] = cameraX + 240;
        cameraRect[3] = cameraY + 320;
    }


    public static final void setCameraLookAhead(boolean enabled) {
        lookAheadEnabled = enabled;
    }


    /**
     * A positive length also fires effect 2; zero or less just stops any shake.
     */
    public static final void shakeCamera(int frames) {
        if (frames > 0) {
            playSound(2);
        }
        shakeFrames = frames;
    }


    public static final void setCameraTarget(Sprite target, int mode) {
        cameraTarget = target;
        cameraMode = mode;
    }


    /**
     * A non-null offset switches to mode 3, fixed relative to ball; null goes back to following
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
     * Places the view 40 pixels right of and 64 pixels above ball's position.
     */
    public static final void setDefaultCameraOffset() {
        int[] offset = new int[2];
        offset[0] = 40;
        offset[1] = -64;
        setCameraOffset(offset);
    }


    public static final void resetCamera() {
        lookAheadEnabled = false;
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
     * In states 14 to 17 of ball the camera stays still.
     */
    public static final boolean canFollowPlayer() {
        if (ball.state != 14 && ball.state != 15
                && ball.state != 16 && ball.state != 17) {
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
        if (activeRect[0] >= bufferX || activeRect[1] >= bufferY || activeRect[2] <= bufferX + 272 || activeRect[3] <= bufferY + 336) {
            return false;
        }
        return true;
    }


    public final void initViewport() {
        // Stage 12 uses palette 1; tileSheetCode 38, 39 and 40 choose stage variant 1, 0 and 2, and any
        // other value gives 0.
        loadStageData();
        if (levelNumber == 12) {
            tilesetPalette = 1;
        } else {
            tilesetPalette = 0;
        }
        int mapId = 0;
        switch (tileSheetCode) {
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
        loadStage(mapId, tilesetPalette);
        // 渲染初始化
        mapWidth = mapColumns * 16;
        mapHeight = mapRows * 16;
        /**
         * 缓冲区最大横向偏移
         */
        maxBufferX = mapWidth - 272;
        /**
         * 缓冲区最大纵向偏移
         */
        maxBufferY = mapHeight - 336;
        /**
         * 摄像机最大横向偏移
         */
        maxCameraX = mapWidth - 240;
        /**
         * 摄像机最大纵向偏移
         */
        maxCameraY = mapHeight - 320;
        bufferWrapX = 0;
        bufferWrapY = 0;
        bufferX = 0;
        bufferY = 0;
        // The buffer is made once and reused for every later stage.
        if (backBuffer == null) {
            backBuffer = Image.createImage(272, 336);
            bufferGraphics = null;
            bufferGraphics = backBuffer.getGraphics();
        }
        // Fills the whole buffer at the origin; wrap offsets were just reset, so tile and buffer
        // positions coincide.
        renderTileCache(bufferX / 16, bufferY / 16, (bufferX + 272) / 16 - 1, (bufferY + 336) / 16 - 1);
        blankNextFrame = true;
    }


    /**
     * 绘制地图
     * 4图块拼接：缓冲区按环形滚动，超出部分由另外三块补齐
     */
    public static final void drawMap(Graphics g, int viewX, int viewY) {
        int shiftX = 0;
        int shiftY = 0;
        // The back buffer is a 272x336 ring holding the map under bufferX/bufferY;
        // bufferWrapX/bufferWrapY are the ring's wrap offsets, each kept in 0..271 and 0..335 and
        // moved 16 pixels per step.
        int oldX = bufferX;
        int oldY = bufferY;

        int mapLeft = 0;
        int mapTop = 0;
        // Slides the buffer right one 16-pixel column at a time until it covers the 240-wide view,
        // never past maxBufferX; mapLeft ends at the first newly exposed map column to repaint.
        while (viewX + 240 > bufferX + 272
                && bufferX < maxBufferX) {
            shiftX += 16;
            bufferWrapX = (bufferWrapX + 16) % 272;
            mapLeft = oldX + 272 * (1 + (shiftX / 272));
            bufferX += 16;
        }

        // Slides left until the buffer's left edge is at or before the view; adding 272 before the
        // modulo keeps the wrap offset non-negative, e.g. (272 + (0 - 16)) % 272 = 256.
        while (viewX < bufferX && bufferX > 0) {
            shiftX += 16;
            bufferWrapX = (272 + (bufferWrapX - 16)) % 272;
            bufferX -= 16;
            mapLeft = bufferX;
        }

        // Uses >= here, while the horizontal loop uses >, so vertically the buffer moves one row
        // sooner when the view bottom just touches the buffer bottom.
        while (viewY + 320 >= bufferY + 336
                && bufferY < maxBufferY) {
            shiftY += 16;
            bufferWrapY = (bufferWrapY + 16) % 336;
            mapTop = oldY + 336 * (1 + (shiftY / 336));
            bufferY += 16;
        }

        while (viewY < bufferY && bufferY > 0) {
            shiftY += 16;
            bufferWrapY = (336 + (bufferWrapY - 16)) % 336;
            bufferY -= 16;
            mapTop = bufferY;
        }

        // Runs only when the buffer actually moved; the cached rectangle is rebuilt with
        // maxBufferX padding, clamped to the map size, whenever the buffer leaves it.
        if (shiftX != 0 || shiftY != 0) {
            if (!isViewInside()) {
                activeRect[0] = bufferX - activeMargin;
                activeRect[1] = bufferY - activeMargin;
                activeRect[2] = bufferX + 272 + activeMargin;
                activeRect[3] = bufferY + 336 + activeMargin;
                if (activeRect[0] < 0) {
                    activeRect[0] = 0;
                }
                if (activeRect[1] < 0) {
                    activeRect[1] = 0;
                }
                if (activeRect[2] > mapWidth) {
                    activeRect[2] = mapWidth;
                }
                if (activeRect[3] > mapHeight) {
                    activeRect[3] = mapHeight;
                }
                collectVisible();
            }
            tempRect[0] = bufferX;
            tempRect[1] = bufferY;
            tempRect[2] = bufferX + 272;
            tempRect[3] = bufferY + 336;
            // In the object-cell mode, advances the search start used by findObjectCell once the
            // current record is no longer on screen.
            if ((levelFlags & 1) != 0 && !isObjectRecordInView(recordSearchStart)) {
                recordSearchStart++;
            }
        }

        if (shiftX != 0) {
            // A jump of a whole buffer width or more makes every column stale, so the full buffer
            // is repainted instead of only the exposed strip.
            if (shiftX >= 272) {
                renderTileCache(bufferX / 16, oldY / 16, (bufferX + 272) / 16 - 1, (oldY + 336) / 16 - 1);
            } else {
                // Repaints only the exposed strip, at the old vertical position; the vertical pass
                // below covers any rows that changed.
                renderTileCache(mapLeft / 16, oldY / 16, (mapLeft + shiftX) / 16 - 1, (oldY + 336) / 16 - 1);
            }
        }

        if (shiftY != 0) {
            if (shiftY >= 336) {
                renderTileCache(bufferX / 16, bufferY / 16, (bufferX + 272) / 16 - 1, (bufferY + 336) / 16 - 1);
            } else {
                renderTileCache(bufferX / 16, mapTop / 16, (bufferX + 272) / 16 - 1, (mapTop + shiftY) / 16 - 1);
            }
        }

        // Screen position of the ring seam; up to four blits of the same buffer cover the parts
        // that wrapped past its right and bottom edges.
        int x = -(viewX % 272);
        int y = -(viewY % 336);

        drawImage(g, backBuffer, x, y, 20);
        // The diagonal copy is needed only when the ring wraps on both axes.
        if (bufferWrapX != 0 && bufferWrapY != 0) {
            drawImage(g, backBuffer, x + 272, y + 336, 20);
        }
        if (bufferWrapX != 0) {
            drawImage(g, backBuffer, x + 272, y, 20);
        }
        if (bufferWrapY != 0) {
            drawImage(g, backBuffer, x, y + 336, 20);
        }
    }


    /**
     * 绘制单个地图块
     *
     * @param tileSet 图块集：1 为 bgImage，2 为 bgImageB
     * @param tileID  图块编号
     * @param dstX    目标位置
     * @param dstY
     * @param flip    变换
     * @param anchor 锚点
     */
    public static final void drawMapTile(Graphics g, int tileSet, int tileID, int dstX, int dstY,
                                       int flip, int anchor) {
        int tilesPerRow = 0;
        if (1 == tileSet) {
            tilesPerRow = bgImage.getWidth() / 16;
            bgImage.getHeight();
        } else if (2 == tileSet) {
            tilesPerRow = bgImageB.getWidth() / 16;
            bgImageB.getHeight();
        }
        // Tiles are taken row by row from a sheet of 16-pixel cells; e.g. with a 160-wide sheet
        // (10 per row) tile 23 is at (48,32). Any tile-set number but 1 or 2 divides by zero here.
        int sourceY = tileID / tilesPerRow * 16;
        int sourceX = tileID % tilesPerRow * 16;
        String dbs = "tilemap_x=" + sourceX + " tilemap_y=" + sourceY + " tilekitID=" + tileSet
                + " x=" + dstX + " y=" + dstY;
        if (1 == tileSet) {
            g.drawRegion(bgImage, sourceX, sourceY, 16, 16, flip, dstX, dstY, anchor);
        } else if (2 == tileSet) {
            g.drawRegion(bgImageB, sourceX, sourceY, 16, 16, flip, dstX, dstY, anchor);
        }

    }


    /**
     * 绘制人物周围的图块
     *
     * @param g
     * @param player
     */
    public static final void drawTilesAround(Graphics g, BallPlayer player) {
        if (!player.inHazard()) {
            return;
        }
        int[] point = player.projectPosition();
        // Covers the 3x3 tiles around the player, clamped to the map.
        int lower_x = (point[0] + offsetX) / 16 - 1;
        int upper_x = lower_x + 2;
        int lower_y = (point[1] + offsetY) / 16 - 1;
        int upper_y = lower_y + 2;

        if (lower_x < 0) {
            lower_x = 0;
        }
        if (upper_x >= mapColumns) {
            upper_x = mapColumns - 1;
        }
        if (lower_y < 0) {
            lower_y = 0;
        }
        if (upper_y >= mapRows) {
            upper_y = mapRows - 1;
        }

        for (int j = lower_y; j <= upper_y; ++j) {
            for (int i = lower_x; i <= upper_x; ++i) {
                int flip = 0;
                // The top bit of a cell byte is the horizontal flip flag; the lower seven bits are
                // the tile number, and -1 means empty.
                if ((tileMap[cellIndex(i, j)] & 0x80) != 0) {
                    flip = 2;
                }
                byte tile = tileMap[cellIndex(i, j)];
                if (tile != -1) {
                    drawMapTile(g, 2, tile & 0x7f, (i * 16 - cameraX) % 240, (j * 16 - cameraY) % 320, flip, 20);
                }
            }
        }
    }


    private static final void renderTileCache(int tileInitX, int tileInitY, int tileLastX, int tileLastY) {
        bufferGraphics.setClip(0, 0, 272, 336);
        // Buffer position is the tile's map position modulo the ring size, so writes land in the
        // slot drawMap will show.
        int y = tileInitY * 16 % 336;
        int idx;
        for (int j = tileInitY; j <= tileLastY; j++) {
            int x = tileInitX * 16 % 272;
            for (int i = tileInitX; i <= tileLastX; i++) {
                // Odd levelFlags resolves cells through the object records instead of the plain
                // grid.
                if ((levelFlags & 1) != 0) {
                    idx = findObjectCell(i, j);
                } else {
                    idx = cellIndex(i, j);
                }
                if (idx >= 0) {
                    // 每格两层：先画第 1 层，再画第 0 层
                    for (byte k = 1; k >= 0; k--) {
                        byte cell = tileMap[idx + k];
                        if (cell != -1) {
                            int tile = cell & 0x7f;
                            int transform = 0;
                            if ((tileMap[idx + k] & 0x80) != 0) {
                                transform = 2;
                            }
                            // Layer 1 comes from bgImage and layer 0 from bgImageB.
                            if (k > 0) {
                                drawMapTile(bufferGraphics, 1, tile, x, y, transform, 20);
                            } else {
                                drawMapTile(bufferGraphics, 2, tile, x, y, transform, 20);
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
        int[] repaintRect = new int[4];
        repaintRect[0] = minX;
        repaintRect[1] = minY;
        repaintRect[2] = maxX;
        repaintRect[3] = maxY;
        for (i = 0; i < visibleSpriteCount; i++) {
            Sprite spr = visibleSprites[i];
            if (spr.isHidden() && intersects(spr, repaintRect)) {
                int j;
                // Sprites of id 19 are also drawn at each of their offsets, besides the normal
                // draw at their own position.
                if (spr.animSet == 19) {
                    for (j = 0; j < spr.getPartPoints().length; j++) {
                        scratchRect[0] = spr.bounds[0] + spr.getPartPoints()[j][0];
                        scratchRect[1] = spr.bounds[1] + spr.getPartPoints()[j][1];
                        scratchRect[2] = spr.bounds[2] + spr.getPartPoints()[j][0];
                        scratchRect[3] = spr.bounds[3] + spr.getPartPoints()[j][1];
                        if (rectsOverlap(repaintRect, scratchRect)) {
                            drawEntityClipped(spr, repaintRect, minX, minY, maxX, maxY, spr.getPartPoints()[j][0], spr.getPartPoints()[j][1]);
                        }
                    }
                }
                drawEntityClipped(spr, repaintRect, minX, minY, maxX, maxY, spr.screenX, spr.screenY);
            }
        }
    }


    public static final void drawEntityClipped(Sprite spr, int[] repaintRect, int rectMinX, int rectMinY, int rectMaxX, int rectMaxY, int spriteX, int spriteY) {
        // With no wrap the buffer matches map layout and one clipped draw is enough.
        if (bufferWrapX == 0 && bufferWrapY == 0) {
            drawSpriteClipped(bufferGraphics, spr.animSet, spriteX - bufferX, spriteY - bufferY, rectMinX - bufferX, rectMinY - bufferY, (rectMaxX - rectMinX) + 1, (rectMaxY - rectMinY) + 1, spr.frameId);
            return;
        }
        // Otherwise the buffer area is split by the wrap offsets into four map rectangles, and
        // each sprite part is drawn into its wrapped slot, shifted by -272 or -336 when it falls
        // past the seam. cameraOffset is a shared scratch array.
        int[] intersection;
        entityBounds[0] = bufferX;
        entityBounds[1] = bufferY;
        entityBounds[2] = (bufferX + 272) - 1;
        entityBounds[3] = (bufferY + 336) - 1;
        entityBounds[2] = entityBounds[2] - bufferWrapX;
        entityBounds[3] = entityBounds[3] - bufferWrapY;
        intersection = intersectRects(repaintRect, entityBounds);
        if (intersection != null) {
            drawSpriteClipped(bufferGraphics, spr.animSet, (spriteX - bufferX) + bufferWrapX, (spriteY - bufferY) + bufferWrapY, (intersection[0] - bufferX) + bufferWrapX, (intersection[1] - bufferY) + bufferWrapY, (intersection[2] - intersection[0]) + 1, (intersection[3] - intersection[1]) + 1, spr.frameId);
        }
        entityBounds[0] = (bufferX + 272) - 1;
        entityBounds[0] = entityBounds[0] - bufferWrapX;
        entityBounds[1] = bufferY;
        entityBounds[2] = (bufferX + 272) - 1;
        entityBounds[3] = (bufferY + 336) - 1;
        entityBounds[3] = entityBounds[3] - bufferWrapY;
        intersection = intersectRects(repaintRect, entityBounds);
        if (intersection != null) {
            drawSpriteClipped(bufferGraphics, spr.animSet, ((spriteX - bufferX) + bufferWrapX) - 272, (spriteY - bufferY) + bufferWrapY, ((intersection[0] - bufferX) + bufferWrapX) - 272, (intersection[1] - bufferY) + bufferWrapY, (intersection[2] - intersection[0]) + 1, (intersection[3] - intersection[1]) + 1, spr.frameId);
        }
        entityBounds[0] = bufferX;
        entityBounds[1] = (bufferY + 336) - 1;
        entityBounds[1] = entityBounds[1] - bufferWrapY;
        entityBounds[2] = (bufferX + 272) - 1;
        entityBounds[2] = entityBounds[2] - bufferWrapX;
        entityBounds[3] = (bufferY + 336) - 1;
        intersection = intersectRects(repaintRect, entityBounds);
        if (intersection != null) {
            drawSpriteClipped(bufferGraphics, spr.animSet, (spriteX - bufferX) + bufferWrapX, ((spriteY - bufferY) + bufferWrapY) - 336, (intersection[0] - bufferX) + bufferWrapX, ((intersection[1] - bufferY) + bufferWrapY) - 336, (intersection[2] - intersection[0]) + 1, (intersection[3] - intersection[1]) + 1, spr.frameId);
        }
        entityBounds[0] = (bufferX + 272) - 1;
        entityBounds[0] = entityBounds[0] - bufferWrapX;
        entityBounds[1] = (bufferY + 336) - 1;
        entityBounds[1] = entityBounds[1] - bufferWrapY;
        entityBounds[2] = (bufferX + 272) - 1;
        entityBounds[3] = (bufferY + 336) - 1;
        intersection = intersectRects(repaintRect, entityBounds);
        if (intersection != null) {
            drawSpriteClipped(bufferGraphics, spr.animSet, ((spriteX - bufferX) + bufferWrapX) - 272, ((spriteY - bufferY) + bufferWrapY) - 336, ((intersection[0] - bufferX) + bufferWrapX) - 272, ((intersection[1] - bufferY) + bufferWrapY) - 336, (intersection[2] - intersection[0]) + 1, (intersection[3] - intersection[1]) + 1, spr.frameId);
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
    public static final void drawSpriteClipped(Graphics g, int sprite, int x, int y, int clipx, int clipy, int clipWidth, int clipHeight, int frame) {
        g.setClip(clipx, clipy, clipWidth, clipHeight);
        if (tileImages[imageSetIndex[sprite]] == null || frame < 0) {
            return;
        }
        byte[] frameModules = frameCommands[sprite][frame];
        // 每个部件 4 字节：模块编号、变换、x 偏移、y 偏移
        for (int i = 0; i < frameModules.length; i += 4) {
            int moduleOffset = (frameModules[i] & 255) * 4;
            int trans = frameModules[i + 1] & 255;
            int sx = imageRegions[sprite][moduleOffset] & 255;
            int sy = imageRegions[sprite][moduleOffset + 1] & 255;
            int w = imageRegions[sprite][moduleOffset + 2] & 255;
            int h = imageRegions[sprite][moduleOffset + 3] & 255;
            int dstx = x + frameModules[i + 2];
            int dsty = y + frameModules[i + 3];
            if ((trans & 2) != 0) {
                dstx -= w;
            }
            if ((trans & 1) != 0) {
                dsty -= h;
            }
            if (dsty + h >= clipy && dsty <= clipy + clipHeight && dstx <= clipx + clipWidth && dstx + w >= clipx) {
                int imageIndex = getImageVariant(imageSetIndex[sprite]);
                if (tileImages[imageSetIndex[sprite]] != null && tileImages[imageSetIndex[sprite]][imageIndex] != null) {
                    try {
                        g.drawRegion(tileImages[imageSetIndex[sprite]][imageIndex], sx, sy, w, h, trans, dstx, dsty, 20);
                    } catch (Exception e) {
                        System.out.println(new StringBuffer().append("Error at drawing image_id = ").append(imageSetIndex[sprite]).toString());
                    }
                }
            }
        }
    }


    public static final int cellIndex(int x, int y) {
        if (x < 0 || x >= tileMapColumns || y < 0 || y >= tileMapRows) {
            return -1;
        }
        // Two bytes per cell, one per layer, so the index is doubled; e.g. (3,2) with 10 columns
        // gives 46.
        return (y * tileMapColumns + x) << 1;
    }


    /**
     * Reads, in order: a count and 3-int object records, a short count and 4-int frame records,
     * then two gravity ints. The stream is cleared only on success.
     */
    public static final void loadObjectRecords(int resourceIndex) throws Exception {
        setStream(new DataInputStream(instance.getClass().getResourceAsStream("/bm.bin")));
        readOffsetTable();
        skip(resourceOffsets[resourceIndex] - streamPos);
        int objectCount = readInt();
        objectRecords = new int[objectCount][3];
        for (int i = 0; i < objectCount; i++) {
            for (int j = 0; j < 3; j++) {
                objectRecords[i][j] = readInt();
            }
        }
        short frameCount = readShort();
        frameRecords = new int[frameCount][4];
        for (int i = 0; i < frameCount; i++) {
            for (int j = 0; j < 4; j++) {
                frameRecords[i][j] = readInt();
            }
        }
        objectMapSize = new int[2];
        objectMapSize[0] = readInt();
        objectMapSize[1] = readInt();
        setStream(null);
    }


    /**
     * Searches up to 6 records from recordSearchStart; if none match, scans back to 0 and moves recordSearchStart
     * to a hit. Returns the cell in the object's frame, or -1.
     */
    public static final int findObjectCell(int x, int y) {
        int i;
        for (i = recordSearchStart; i < recordSearchStart + 6 && i < objectRecords.length; i++) {
            if (matchesObject(x, y, i)) {
                return cellIndex(x - objectRecords[i][1] + frameRecords[objectRecords[i][0]][0], y - objectRecords[i][2] + frameRecords[objectRecords[i][0]][1]);
            } else if (i == (recordSearchStart + 5) || i == objectRecords.length - 1) {
                // 向前回溯查找
                for (i = recordSearchStart; i >= 0; i--) {
                    if (matchesObject(x, y, i)) {
                        recordSearchStart = i;
                        return cellIndex(x - objectRecords[i][1] + frameRecords[objectRecords[i][0]][0], y - objectRecords[i][2] + frameRecords[objectRecords[i][0]][1]);
                    }
                }
                return -1;
            }
        }
        return -1;
    }


    public static final boolean matchesObject(int x, int y, int record) {
        // The tile box is shrunk by one pixel per side so objects that only touch its edges do not
        // match.
        tileBox[0] = (x * 16) + 1;
        tileBox[1] = (y * 16) + 1;
        tileBox[2] = (tileBox[0] + 16) - 2;
        tileBox[3] = (tileBox[1] + 16) - 2;
        scratchRect[0] = objectRecords[record][1] * 16;
        scratchRect[1] = objectRecords[record][2] * 16;
        scratchRect[2] = (scratchRect[0] + (frameRecords[objectRecords[record][0]][2] * 16)) - 1;
        scratchRect[3] = (scratchRect[1] + (frameRecords[objectRecords[record][0]][3] * 16)) - 1;
        return rectsOverlap(tileBox, scratchRect);
    }

    public static int soundPlayerCount;


    /**
     * A view of 272 by 336 pixels starting at the anchor; object positions and sizes are in
     * 16-pixel cells, and both rectangles use inclusive ends, hence the minus 1.
     */
    public static final boolean isObjectRecordInView(int record) {
        int[] viewRect = new int[4];
        int[] spriteRect = new int[4];
        viewRect[0] = bufferX;
        viewRect[1] = bufferY;
        viewRect[2] = viewRect[0] + 272 - 1;
        viewRect[3] = viewRect[1] + 336 - 1;
        // Example: an object at cell (3, 5) that is 2 cells wide and 1 cell tall covers pixels
        // 48..79 by 80..95.
        spriteRect[0] = objectRecords[record][1] * 16;
        spriteRect[1] = objectRecords[record][2] * 16;
        spriteRect[2] = spriteRect[0] + frameRecords[objectRecords[record][0]][2] * 16 - 1;
        spriteRect[3] = spriteRect[1] + frameRecords[objectRecords[record][0]][3] * 16 - 1;
        return rectsOverlap(viewRect, spriteRect);
    }


    public static final void loadStage(int stageId, int paletteId) {
        try {
            // The stage file holds two image frames: the first chunk from the start up to
            // resourceOffsets[1], the second up to resourceOffsets[2]; both are read in order from one
            // stream.
            setStream(new DataInputStream("".getClass().getResourceAsStream(new StringBuffer().append("/mp_").append(stageId).append(".bin").toString())));
            readOffsetTable();
            byte[] firstImageData;
            read(firstImageData = new byte[resourceOffsets[1]]);
            bgImage = extractImageFrame(firstImageData, 8, paletteId);
            // streamPos records how far into the file the stream has advanced, so later skips can
            // be relative.
            streamPos = resourceOffsets[2];
            byte[] secondImageData;
            read(secondImageData = new byte[streamPos - resourceOffsets[1]]);
            bgImageB = extractImageFrame(secondImageData, 8, paletteId);
            setStream(null);
            System.gc();
        } catch (Exception _ex) {
            _ex.printStackTrace();
        }
    }


    public static final void loadStageData() {
        try {
            int stage = stageIndex;
            // Seven stages share one file: stageIndex / 7 picks the file and stageIndex % 7 the chunk
            // in it.
            setStream(new DataInputStream("".getClass().getResourceAsStream(new StringBuffer().append("/p").append(stageIndex / 7).append(".bin").toString())));
            loadLevelData();
            readOffsetTable();
            // The skip is relative to streamPos, the position reached after the chunk table was
            // read.
            skip(resourceOffsets[stage % 7] - streamPos);
            // The chunk begins with three shorts and one byte (7 bytes); the rest is script data.
            int scriptLength = getResourceSize(stage % 7) - 7;
            tileSheetCode = readShort();
            mapColumns = readShort();
            mapRows = readShort();
            tileMapColumns = mapColumns;
            tileMapRows = mapRows;
            readByte();
            tileMap = new byte[scriptLength];
            read(tileMap);
            setStream(null);
            // When levelFlags is odd, mapColumns and mapRows are replaced by objectMapSize
            // values after loading; tileMapColumns and tileMapRows keep the values read from the file.
            if ((levelFlags & 1) != 0) {
                loadObjectRecords(objectMapIndex);
                mapColumns = objectMapSize[0];
                mapRows = objectMapSize[1];
            }
        } catch (Exception _ex) {
            _ex.printStackTrace();
        }
    }


    public final void updateActors() {
        for (int i = 0; i < staticSpriteCount; ++i) {
            staticSprites[i].tick();
        }
        for (int i = 0; i < actorCount; ++i) {
            actors[i].tick();
        }
    }


    public static final void unloadStage() {
        tileMap = null;
        clearObjects();
        resetCamera();
        backBuffer = null;
        bufferGraphics = null;
        objectRecords = null;
        frameRecords = null;
        objectMapSize = null;
        objectRecords = null;
        frameRecords = null;
    }


    public static final void reloadStageWithPalette(int paletteId) {
        int mapId = 0;
        // tileSheetCode values 38, 39 and 40 choose map 1, 0 and 2; any other value falls back to map
        // 0.
        switch (tileSheetCode) {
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
        loadStage(mapId, paletteId);
        updateViewport();
    }


    public static final void clearObjects() {
        visibleSpriteCount = 0;
        staticSprites = null;
        actorCount = 0;
        actors = null;
        for (int i = 0; i < visibleSprites.length; ++i) {
            visibleSprites[i] = null;
        }
        System.gc();
    }


    public static final void updateViewport() {
        // Cell bounds of the visible area; example: anchor (32, 0) gives cells 2..18 by 0..20.
        renderTileCache(bufferX / 16, bufferY / 16, (bufferX + 272) / 16 - 1, (bufferY + 336) / 16 - 1);
    }


    public static final int findObjectIndex(int kind, int n2) {
        for (int i = 0; i < visibleSpriteCount; ++i) {
            if (visibleSprites[i].objectKind == kind && visibleSprites[i].cellY == n2) {
                return i;
            }
        }
        // A miss returns 0, the same as a hit on the first sprite, so callers cannot tell the two
        // apart.
        return 0;
    }


    public final void handleSoundQuestion() throws Exception {
        // Continues past the splash only on these keys; the second key set also turns sound and
        // music on.
        boolean soundOffPressed = isKeyHeld(65536);
        boolean soundOnPressed = isKeyHeld(49184);
        if (soundOffPressed || soundOnPressed) {
            System.gc();
            
            loadMenuBackground(0);
            splashImage = loadImageFromResource("/splash.bin", 0);
            loadGame();
            if (soundOnPressed) {
                soundEffectsEnabled = true;
                musicEnabled = true;
            } else {
                soundEffectsEnabled = false;
                musicEnabled = false;
            }
            changeState(6);
            openMenu(5);
            playSound(11);
        }
        // Runs whether or not a key was pressed.
        keysHeld = 0;
    }


    // Splits the sound bank into one byte array per clip; WAV clips ('R') are prepared at once.
    public final void loadSounds() throws Exception {
        soundPlayerCount = 14;
        soundPlayers = new Player[soundPlayerCount];
        setStream(new DataInputStream("".getClass().getResourceAsStream("/sound.bin")));
        loadLevelData();
        readOffsetTable();
        int clipCount = resourceCount;
        byte[] bankData = new byte[resourceOffsets[resourceCount]];
        int[] clipOffsets = resourceOffsets;
        read(bankData);
        setStream(null);
        soundClips = new byte[clipCount][];
        for (int i = 0; i < clipCount; ++i) {
            // Clip i spans resourceOffsets[i] to resourceOffsets[i + 1], so the table needs
            // resourceCount + 1 entries.
            int clipLength = clipOffsets[i + 1] - clipOffsets[i];
            soundClips[i] = new byte[clipLength];
            System.arraycopy(bankData, clipOffsets[i], soundClips[i], 0, clipLength);
            // A clip whose first byte is 'R' (82) gets a prepared player now; 'M' clips (77) are
            // only turned into the music player when played.
            if (soundClips[i][0] == 82) {
                loadSoundPlayer(i);
            }
        }
        System.gc();
        lastSfxIndex = -1;
        currentMusicId = -1;
    }


    public static final void loadSoundPlayer(int sound) {
        // Only indices below soundPlayerCount (14) have a slot; larger ones are ignored.
        if (sound >= soundPlayerCount) {
            return;
        }
        try {
            InputStream stream = new ByteArrayInputStream(soundClips[sound]);
            // There is only one music player, so a new MIDI track closes whichever one was loaded
            // before.
            if (soundClips[sound][0] == 77) {
                if (musicPlayer != null) {
                    musicPlayer.close();
                }
                musicPlayer = Manager.createPlayer(stream, "audio/midi");
                musicPlayer.realize();
            } else if (soundClips[sound][0] == 82) {
                soundPlayers[sound] = Manager.createPlayer(stream, "audio/x-wav");
                soundPlayers[sound].realize();
                soundPlayers[sound].prefetch();
            }

            stream.close();
            System.gc();
        } catch (Exception _ex) {
            _ex.printStackTrace();
        }
    }


    public static final void releaseSoundPlayer(int sound) {
        try {
            if (soundPlayers[sound] != null) {
                soundPlayers[sound].close();
                soundPlayers[sound] = null;
            }
        } catch (Exception _ex) {
        }
    }


    // Indices 8 and above are music tracks, lower ones are sound effects.
    public static final void playSound(int sound) {
        System.out.println(new StringBuffer().append("playSound ").append(sound).toString());
        try {
            if (sound < 0) {
                return;
            }
            if (sound >= 8) {
                if (!musicEnabled) {
                    return;
                }
                if (currentMusicId == sound && musicPlayer != null && musicPlayer.getState() == 400) {
                    return;
                }
            } else {
                if (!soundEffectsEnabled) {
                    return;
                }
                if (musicEnabled && (levelNumber == 4 || levelNumber == 7 || musicPlayer != null && musicPlayer.getState() == 400)) {
                    return;
                }
            }
            if (soundPlayers[sound] != null && soundPlayers[sound].getState() == 400) {
                return;
            }
            // Outside pause, a new effect never cuts into the previous effect while that one is
            // still started.
            if (!paused && lastSfxIndex > -1 && soundPlayers[lastSfxIndex] != null && soundPlayers[lastSfxIndex].getState() == 400) {
                return;
            }
            
            if (sound >= 8) {
                currentMusicId = sound;
            } else {
                lastSfxIndex = sound;
            }
            // A player that is missing, unrealized (100) or closed (0) is rebuilt from its cached
            // bytes before it is started.
            if (soundPlayers[sound] == null || soundPlayers[sound].getState() == 100 || soundPlayers[sound].getState() == 0) {
                loadSoundPlayer(sound);
            }
            // Music always starts musicPlayer, not soundPlayers[sound], so the music slot in
            // soundPlayers is never used for playback here.
            if (sound >= 8) {
                musicStartMs = System.currentTimeMillis();
                musicPlayer.start();
            } else {
                soundPlayers[sound].start();
            }
        } catch (Exception _ex) {
            _ex.printStackTrace();
            releaseSoundPlayer(sound);
            releaseSoundPlayer(currentMusicId);
            releaseSoundPlayer(lastSfxIndex);
        }
    }


    public static final void stopSound(int sound) {
        System.out.println(new StringBuffer().append("stopSound ").append(sound).toString());
        try {
            if (sound < 0) {
                return;
            }
            if (sound >= 8) {
                musicStopped = true;
                pausedMusicId = sound;
                if (musicPlayer == null) {
                    return;
                }
                musicPlayer.stop();
                musicPlayer.close();
                musicPlayer = null;
            } else {
                if (soundPlayers == null || soundPlayers[sound] == null) {
                    return;
                }
                musicStopped = false;
                pausedMusicId = -1;
                if (soundPlayers[sound].getState() == 400) {
                    soundPlayers[sound].stop();
                }
                soundPlayers[sound].setMediaTime(0L);
            }
        } catch (Exception _ex) {
            _ex.printStackTrace();
            releaseSoundPlayer(sound);
            releaseSoundPlayer(currentMusicId);
            releaseSoundPlayer(lastSfxIndex);
        }
    }


    public static final void recycleMusic() {
        if (paused) return;
        try {
            // The same track is rewound to the start 34 seconds after it began, only in gameMode 2
            // with levelNumber 4 or 7 and currentMusicId 11.
            if (musicEnabled && gameMode == 2 && (levelNumber == 4 || levelNumber == 7) && currentMusicId == 11 && musicPlayer != null && System.currentTimeMillis() - musicStartMs > 34000L) {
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
            if (System.currentTimeMillis() - lastSoundCheckMs < 4000L) {
                return;
            }
            lastSoundCheckMs = System.currentTimeMillis();
            for (int track = 0; track < musicTrackPlaying.length; ++track) {
                // Entry i mirrors whether track i + 8 is the one musicPlayer has started.
                if (currentMusicId == track + 8 && musicPlayer != null && musicPlayer.getState() == 400) {
                    musicTrackPlaying[track] = 1;
                } else {
                    musicTrackPlaying[track] = 0;
                }
            }
        } catch (Exception _ex) {
        }
    }


    /**
     * Indices below 8 always give false; the answer can be up to 4 seconds stale.
     */
    public static final boolean isSoundActive(int sound) {
        if (sound < 8) {
            return false;
        }
        if (musicTrackPlaying[sound - 8] == 1) {
            return true;
        }
        return false;
    }


    public static final void allocObjectTables(int capacity) {
        objectSlots = new int[capacity][];
        objectStates = new int[capacity][];
        objectSlotCapacity = capacity;
        activeObjectCount = 0;
    }


    public static final void freeObjectTables() {
        objectSlots = null;
        objectStates = null;
        objectSlotCapacity = 0;
        activeObjectCount = 0;
    }


    // Returns a free slot index, or -1 when the table is full or the type is unknown.
    private static int allocObjectSlot(int type) {
        // activeObjectCount is checked first so a full table is rejected without scanning.
        if (activeObjectCount >= objectSlotCapacity) return -1;
        int slot = -1;
        for (int j = 0; j < objectSlotCapacity; ++j) {
            if (objectSlots[j] == null) {
                slot = j;
                break;
            }
        }
        if (slot == -1) return -1;
        int stateLength;
        // Every slot has 13 general fields; the per-type state array size depends on the type, and
        // types 6, 9 and unknown ones get no slot.
        switch (type) {
            case 0:
                stateLength = 13;
                break;
            case 1:
                stateLength = 9;
                break;
            case 2:
                stateLength = 14;
                break;
            case 3:
                stateLength = 23;
                break;
            case 4:
                stateLength = 6;
                break;
            case 5:
                stateLength = 0;
                break;
            case 6:
            case 9:
            default:
                return -1;
            case 7:
                stateLength = 7;
                break;
            case 8:
                stateLength = 9;
                break;
        }
        objectSlots[slot] = new int[13];
        objectStates[slot] = new int[stateLength];
        ++activeObjectCount;
        return slot;
    }


    public static final void freeObjectSlot(int slot) {
        objectSlots[slot] = null;
        objectStates[slot] = null;
        activeObjectCount--;
    }


    public static final int getSlotValue(int slot, int field) {
        return objectSlots[slot][field];
    }


    public static final void setSlotValue(int slot, int field, int value) {
        objectSlots[slot][field] = value;
    }


    public static final void setSlotState(int slot, int index, int value) {
        objectStates[slot][index] = value;
    }


    public static final int getSlotState(int slot, int index) {
        return objectStates[slot][index];
    }


    public static final int updateObjects() {
        boolean noObjectsLeft = false;
        // Returns 1 when no objects remain, 0 otherwise.
        if (activeObjectCount <= 0) {
            noObjectsLeft = true;
        } else {
            for (int slot = 0; slot < objectSlotCapacity; ++slot) {
                if (objectSlots[slot] == null) continue;
                updateObjectByType(slot);
            }
        }
        return noObjectsLeft ? 1 : 0;
    }


    private static void updateObjectByType(int slot) {
        // Field 0 holds the object type and selects its update; every live slot then steps its
        // animation, except that a slot freed during its update skips it.
        switch (objectSlots[slot][0]) {
            case 0:
                updatePhaseState(slot);
                break;
            case 1:
                updateBullet(slot);
                break;
            case 2:
                updatePickup(slot);
                break;
            case 3:
                updateRotatingHazard(slot);
                break;
            case 4:
                updateEffectFlight(slot);
                break;
            case 5:
                updateCycleSlot(slot);
                break;
            case 6:
            case 9:
            default:
                break;
            case 7:
                updateBeam(slot);
                break;
            case 8:
                checkPlayerHit(slot);
        }
        advanceAnimation(slot);
    }


    // Steps the slot's animation; index 9 is set to 1 when the sequence wraps around.
    private static int advanceAnimation(int slot) {
        // The slot may have been freed during its own update.
        if (objectSlots[slot] == null) return -1;
        objectSlots[slot][9] = 0;
        objectSlots[slot][8]++;
        int spriteId = objectSlots[slot][5];
        int animation = objectSlots[slot][6];
        int frameDuration = getCellFlags(spriteId, animation, objectSlots[slot][7]);
        // Field 8 counts ticks in the current frame, field 7 is the frame; frame time comes from
        // getCellFlags.
        if (objectSlots[slot][8] > frameDuration) {
            objectSlots[slot][7]++;
            objectSlots[slot][8] = 0;
            if (objectSlots[slot][7] >= animFrameCounts[spriteId][animation]) {
                objectSlots[slot][7] = 0;
                objectSlots[slot][9] = 1;
            }
        }
        return 0;
    }


    /**
     * Field 10 is the lifetime in ticks; the slot is freed when field 4 reaches it.
     */
    private static void tickObjectTimer(int slot) {
        objectSlots[slot][4]++;
        if (objectSlots[slot][4] >= objectSlots[slot][10]) {
            freeObjectSlot(slot);
        }
    }


    private static final void setObjectAnimation(int slot, int animation) {
        objectSlots[slot][6] = animation;
        objectSlots[slot][7] = 0;
        objectSlots[slot][8] = 0;
        objectSlots[slot][9] = 0;
    }


    private static final boolean isAnimationFinished(int slot) {
        if (objectSlots[slot][9] == 1) {
            return true;
        }
        return false;
    }


    public static final void drawObjects(Graphics g, int layer) {
        currentLayer = layer;
        if (activeObjectCount <= 0) return;
        int[] pos = new int[3];
        for (int slot = 0; slot < objectSlotCapacity; ++slot) {
            if (objectSlots[slot] == null) continue;
            switch (objectSlots[slot][0]) {
                case 1:
                    drawBullet(g, slot);
                    continue;
                case 3:
                    drawRotator(g, slot);
                    continue;
                case 7:
                    // Only these types are filtered by layer (field 12); types 1 and 3 draw on
                    // every layer call.
                    if (objectSlots[slot][12] != layer) continue;
                    drawBeam(g, slot);
                    continue;
                case 8:
                    if (objectSlots[slot][12] != layer) continue;
                    drawSlotRepeated(g, slot);
                    continue;
                case 2:
                    if (objectSlots[slot][12] != layer) continue;
                    drawPickup(g, slot);
                    continue;
                default:
                    if (objectSlots[slot][12] != layer) continue;
                    pos[0] = objectSlots[slot][1];
                    pos[1] = objectSlots[slot][2];
                    pos[2] = objectSlots[slot][3];
                    drawSprite(g, objectSlots[slot][5], objectSlots[slot][6], objectSlots[slot][7], pos, objectSlots[slot][11]);
            }
        }
    }


    public static final int createObject(int[] position, int[] velocity, int movementMode, int palette, int lifetime) {
        int slot;
        // The type-0 state array has 13 entries; index 12 holds the movement mode.
        if ((slot = allocObjectSlot(0)) == -1) return -1;
        objectSlots[slot][0] = 0;
        objectSlots[slot][1] = position[0];
        objectSlots[slot][2] = position[1];
        objectSlots[slot][3] = position[2];
        objectSlots[slot][4] = 0;
        objectSlots[slot][11] = palette;
        objectSlots[slot][10] = lifetime;
        objectSlots[slot][5] = 17;
        setObjectAnimation(slot, 29);
        objectStates[slot][6] = 0;
        objectStates[slot][0] = velocity[0];
        objectStates[slot][1] = velocity[1];
        objectStates[slot][2] = velocity[2];
        objectStates[slot][3] = 0;
        objectStates[slot][4] = 0;
        objectStates[slot][5] = 0;
        // Mode 0 keeps accelerating by the stored deltas; mode 1 re-creates an object each tick
        // from the current position and velocity.
        switch (movementMode) {
            case 0:
                objectStates[slot][12] = 0;
                break;
            case 1:
                objectStates[slot][12] = 1;
        }
        return slot;
    }


    private static void updatePhaseState(int slot) {
        // Phase order is fly (0), lock (1), fall (2), end (4); a fly object that times out goes to
        // wait (3) instead.
        switch (objectStates[slot][6]) {
            case 0:
                updateFlyState(slot);
                return;
            case 1:
                updateLockState(slot);
                return;
            case 2:
                updateFallState(slot);
                return;
            case 3:
                updateWaitState(slot);
                return;
            case 4:
                updateEndState(slot);
        }
    }


    private static void updateWaitState(int slot) {
        if (isAnimationFinished(slot)) {
            freeObjectSlot(slot);
        }
    }


    private static void updateEndState(int slot) {
        ball.setAnimId(255);
        if (isAnimationFinished(slot)) {
            ball.resetControls();
            ball.busy = true;
            clearKeys();
            ball.clearMotion();
            softKeysOnly = true;
            BallPlayer.setLandingMode(1);
            // The object's stored velocity is handed to the player as it is released.
            ball.velocity[0] = objectStates[slot][0];
            ball.velocity[1] = objectStates[slot][1];
            BallPlayer.shown = true;
            freeObjectSlot(slot);
        }
    }


    private static void updateFlyState(int slot) {
        int[] pos;
        (pos = new int[3])[0] = objectSlots[slot][1];
        pos[1] = objectSlots[slot][2];
        pos[2] = objectSlots[slot][3];
        // Capture happens only when the player is free, in move mode 2 and within 204 units; the
        // start point is saved at state 9..11 for the 10-step lerp.
        if (!ball.dead && !ball.busy && ball.moveMode == 2 && isWithinRadius3D(ball.position, pos, 204)) {
            ball.tryStartEvent(6);
            objectStates[slot][6] = 1;
            objectSlots[slot][4] = 0;
            objectStates[slot][7] = 0;
            objectStates[slot][8] = 10;
            objectStates[slot][9] = objectSlots[slot][1];
            objectStates[slot][10] = objectSlots[slot][2];
            objectStates[slot][11] = objectSlots[slot][3];
            Camera.lockFlag = false;
            return;
        }
        objectSlots[slot][4]++;
        if (objectSlots[slot][4] >= objectSlots[slot][10]) {
            objectStates[slot][6] = 3;
            setObjectAnimation(slot, 31);
            return;
        }
        int dirMode = objectStates[slot][12];
        objectSlots[slot][1] += objectStates[slot][0];
        objectSlots[slot][2] += objectStates[slot][1];
        objectSlots[slot][3] += objectStates[slot][2];
        switch (dirMode) {
            case 0:
                objectStates[slot][0] += objectStates[slot][3];
                objectStates[slot][1] += objectStates[slot][4];
                objectStates[slot][2] += objectStates[slot][5];
                return;
            case 1:
                {
                    int[] vel = new int[3];
                    int[] probe;
                    (probe = new int[3])[0] = objectSlots[slot][1];
                    probe[1] = objectSlots[slot][2];
                    probe[2] = objectSlots[slot][3];
                    vel[0] = objectStates[slot][0];
                    vel[1] = objectStates[slot][1];
                    vel[2] = objectStates[slot][2];
                    steerToward(probe, vel, ball.position, 12, 89);
                    objectStates[slot][0] = vel[0];
                    objectStates[slot][1] = vel[1];
                    objectStates[slot][2] = vel[2];
                }
        }
    }


    private static void updateFallState(int slot) {
        objectSlots[slot][4]++;
        // The fall lasts 30 ticks; during it the player follows the object and is marked not
        // alive.
        if (objectSlots[slot][4] >= 30) {
            setObjectAnimation(slot, 31);
            objectStates[slot][6] = 4;
            ball.setAnimId(255);
            BallPlayer.shown = true;
            return;
        }
        objectSlots[slot][1] += objectStates[slot][0];
        objectSlots[slot][2] += objectStates[slot][1];
        objectSlots[slot][3] += objectStates[slot][2];
        objectStates[slot][0] += objectStates[slot][3];
        objectStates[slot][1] += objectStates[slot][4];
        objectStates[slot][2] += objectStates[slot][5];
        ball.setPosition(objectSlots[slot][1], objectSlots[slot][2], objectSlots[slot][3]);
        BallPlayer.shown = false;
    }


    private static void updateLockState(int slot) {
        int[] pos;
        (pos = new int[3])[0] = objectStates[slot][9];
        pos[1] = objectStates[slot][10];
        pos[2] = objectStates[slot][11];
        int step = objectStates[slot][7];
        int steps = objectStates[slot][8];
        int[] result = lerpVec3(pos, ball.position, step, steps);
        objectSlots[slot][1] = result[0];
        objectSlots[slot][2] = result[1];
        objectSlots[slot][3] = result[2];
        objectStates[slot][7]++;
        // The step counter runs one past steps so the final point is drawn before the fall starts
        // with downward acceleration 4.
        if (objectStates[slot][7] > objectStates[slot][8]) {
            objectStates[slot][6] = 2;
            objectStates[slot][0] = 0;
            objectStates[slot][1] = 0;
            objectStates[slot][2] = 0;
            objectStates[slot][3] = 0;
            objectStates[slot][4] = 0;
            objectStates[slot][5] = 4;
            setObjectAnimation(slot, 30);
        }
    }

  
  public static final void changeState(int state)
  {
    inputBlocked = false;
    Camera.playing = false;
    switch (state)
    {
    // Cases 2 and 25 fall through into 26, so all three end with setSoftKeyIcons(-1, 3); 2 and 25
    // additionally set Camera.playing, which was cleared above.
    case 2: 
      Camera.playing = true;
    case 25: 
      Camera.playing = true;
    case 26: 
      setSoftKeyIcons(-1, 3);
      break;
    case 9: 
    // Cases 9 and 21 set inputBlocked, then fall through to the shared setSoftKeyIcons(-1, -1) of cases 3
    // and 5.
    case 21: 
      inputBlocked = true;
    case 3: 
    case 5: 
      setSoftKeyIcons(-1, -1);
      break;
    case 6: 
      softKeysOnly = false;
      break;
    case 7: 
      setSoftKeyIcons(-1, -1);
      break;
    // Falls through into case 8 after dropping the cached sprites and background, so both end with
    // setSoftKeyIcons(-1, -1).
    case 10: 
      loadProgress = 0;
      menuRow = 0;
      menuBackgrounds = null;
      splashImage = null;
      System.gc();
    case 8: 
      setSoftKeyIcons(-1, -1);
      break;
    case 12: 
      computeScore();
      // bestLevel only advances when the result screen is not reached from the pause menu, and
      // only ever upward.
      if ((!isTutorialLevel()) && (bestLevel < levelNumber + 1)) {
        bestLevel = (levelNumber + 1);
      }
      // Resources are released before saving, so the save runs with the level assets already gone.
      releaseAll();
      saveGame();
      setSoftKeyIcons(-1, -1);
      break;
    case 13: 
    case 24: 
      setSoftKeyIcons(2, 1);
      break;
    case 14: 
      animFrame = 0;
      scrollSpeed = 1;
      setSoftKeyIcons(0, -1);
      break;
    case 15: 
      blankNextFrame = true;
      if ((introSeen) || (levelNumber != 1)) {
        playLevelMusic();
      }
      setSoftKeyIcons(-1, 3);
      break;
    case 28: 
      setSoftKeyIcons(-1, -1);
      break;
    case 30: 
      moreGamesVisited = true;
      saveGame();
      // On a first run the save just written is removed again, so nothing of a first session
      // persists past this menu.
      if (noSavedGame) {
        deleteSave();
      }
      setSoftKeyIcons(0, 1);
      enterMoreGames();
      break;
    case 33: 
      animFrame = 0;
      setSoftKeyIcons(0, 4);
      // Cutscenes 0 to 2 return early and set gameMode themselves, skipping the assignment at
      // the end of the method.
      switch (cutsceneId)
      {
      case 0: 
        playSound(13);
        cutsceneShot = 0;
        reloadStageWithPalette(2);
        introSeen = true;
        saveGame();
        gameMode = state;
        return;
      case 1: 
        cutsceneShot = 5;
        gameMode = state;
        return;
      case 2: 
        if (difficulty == 0) {
          // On difficulty 0 one fewer unit is counted, for example 8 instead of 9 when CUTSCENE_SHOTS holds
          // 10 rows.
          cutsceneShot = (CUTSCENE_SHOTS.length - 2);
        } else {
          cutsceneShot = (CUTSCENE_SHOTS.length - 1);
        }
        setSoftKeyIcons(-1, 4);
        gameMode = state;
        return;
      default: 
        gameMode = state;
        return;
      }
    default: 
      break;
    }
    gameMode = state;
  }

  
  public static final void openMenu(int menu)
  {
    switch (menu)
    {
    case 0: 
      menuRow = noSavedGame ? 0 : 1;
      playSound(11);
      setSoftKeyIcons(-1, 1);
      break;
    case 1: 
      // Falls through to case 4, so the difficulty menu also gets setSoftKeyIcons(0, 1).
      menuRow = controlScheme;
    case 4: 
      setSoftKeyIcons(0, 1);
      break;
    case 2: 
      setSoftKeyIcons(0, 1);
      break;
    case 3: 
      menuRow = 0;
      setSoftKeyIcons(0, 1);
      break;
    case 5: 
      setSoftKeyIcons(-1, -1);
      break;
    case 7: 
      // keep the current options so they can be restored
      savedMusicEnabled = musicEnabled;
      savedSoundEffectsEnabled = soundEffectsEnabled;
      savedHintsEnabled = hintsEnabled;
      setSoftKeyIcons(0, 1);
      break;
    case 8: 
      setSoftKeyIcons(2, 1);
      break;
    case 9: 
      setSoftKeyIcons(0, 1);
      break;
    default: 
      break;
    }
    menuScreen = menu;
  }

  
  public static final void openConfirmDialog(int id)
  {
    // Opening the dialog goes through menu state 8 first; scriptId must be set afterwards because
    // openMenu does not touch it.
    openMenu(8);
    scriptId = id;
  }

  
  public final void updateConfirmDialog()
  {
    // Key mask 65536 backs out of the confirmation; 49184 accepts it and acts on scriptId.
    if (isKeyHeld(65536))
    {
      if (gameMode == 7)
      {
        if (scriptId == 102)
        {
          changeState(21);
          loadProgress = 0;
        }
        else
        {
          openMenu(3);
        }
      }
      else
      {
        openMenu(0);
        // Backing out of dialog 79 or 82 returns to the main menu with the cursor placed on the
        // item that opened it.
        if (scriptId == 79) {
          menuRow = 8;
        } else if (scriptId == 82) {
          menuRow = 0;
        }
      }
    }
    else if (isKeyHeld(49184)) {
      switch (scriptId)
      {
      case 79: 
        GloftTRMA.quit();
        break;
      case 80: 
        // Coming from screen 25 the menu is finished first, before the state changes.
        if (modeBeforePause == 25) {
          endScript();
        }
        changeState(21);
        loadProgress = 0;
        break;
      case 81: 
      case 102: 
        if (modeBeforePause == 25) {
          endScript();
        }
        menuRow = 0;
        clearKeys();
        changeState(2);
        enterLevel();
        break;
      case 82: 
        deleteSave();
        openMenu(4);
        menuRow = 0;
        break;
      default: 
        break;
      }
    }
    // Keys are cleared on every call so one press is never handled twice.
    clearKeys();
  }

  
  /**
   * Writes value big-endian into four bytes starting at offset; for example 258 becomes 0, 0, 1,
   * 2. The buffer needs at least offset + 4 bytes.
   */
  public static final void writeInt(byte[] buffer, int offset, int value)
  {
    buffer[(offset++)] = ((byte)(0xFF & value >> 24));
    buffer[(offset++)] = ((byte)(0xFF & value >> 16));
    buffer[(offset++)] = ((byte)(0xFF & value >> 8));
    buffer[offset] = ((byte)(0xFF & value));
  }

  
  public static final void resetProgress()
  {
    bestLevel = 1;
    lastStoryLevel = 1;
    // The arrays are reallocated to levelCount entries; -1 marks a level with no recorded score or
    // gem count.
    bestScores = new int[levelCount];
    bestGems = new int[levelCount];
    bestRanks = new int[levelCount];
    bestSpecials = new int[levelCount];
    for (int i = 0; i < levelCount; i++)
    {
      bestScores[i] = -1;
      bestRanks[i] = 0;
      bestGems[i] = -1;
      bestSpecials[i] = 0;
    }
    specialItemTotal = 0;
    balanceHintTimer = 30;
    Camera.progressFlag = false;
  }

  
  /**
   * With save false, settings are first reset to defaults, so a missing or unreadable record
   * leaves a fresh profile in place.
   */
  public static final void persistState(boolean save)
  {
    if (!save)
    {
      controlScheme = 0;
      difficulty = 0;
      soundEffectsEnabled = true;
      musicEnabled = true;
      hintsEnabled = true;
      resetProgress();
    }
    try
    {
      // Store "m" holds a single record; the first enumerated record is overwritten, otherwise one
      // is added.
      RecordStore store = RecordStore.openRecordStore("m", true);
      RecordEnumeration records = store.enumerateRecords(null, null, false);
      if (save)
      {
        // Layout: nine flag and byte fields, levelCount four-byte scores, levelCount rank bytes,
        // levelCount four-byte gem counts, one flag, levelCount special-item bytes, one final flag. SAVE_SIZE
        // must cover 11 + 10 * levelCount bytes.
        byte[] data = new byte[SAVE_SIZE];
        int offset = 0;
        data[(offset++)] = (saveExists ? (byte)1 : (byte)0);
        data[(offset++)] = (soundEffectsEnabled ? (byte)1 : (byte)0);
        data[(offset++)] = (musicEnabled ? (byte)1 : (byte)0);
        data[(offset++)] = (hintsEnabled ? (byte)1 : (byte)0);
        // Values are stored as single signed bytes, so anything outside -128 to 127 does not
        // survive a reload.
        data[(offset++)] = ((byte)controlScheme);
        data[(offset++)] = ((byte)difficulty);
        data[(offset++)] = ((byte)bestLevel);
        data[(offset++)] = ((byte)lastStoryLevel);
        data[(offset++)] = (introSeen ? (byte)1 : (byte)0);
        for (int i = 0; i < levelCount; i++)
        {
          writeInt(data, offset, bestScores[i]);
          offset += 4;
        }
        for (int i = 0; i < levelCount; i++) {
          data[(offset++)] = ((byte)bestRanks[i]);
        }
        for (int i = 0; i < levelCount; i++)
        {
          writeInt(data, offset, bestGems[i]);
          offset += 4;
        }
        data[(offset++)] = (moreGamesVisited ? (byte)1 : (byte)0);
        for (int i = 0; i < levelCount; i++) {
          data[(offset++)] = ((byte)bestSpecials[i]);
        }
        data[offset] = (gameCompleted ? (byte)1 : (byte)0);
        if (records.hasNextElement()) {
          store.setRecord(records.nextRecordId(), data, 0, SAVE_SIZE);
        } else {
          store.addRecord(data, 0, SAVE_SIZE);
        }
      }
      else if (records.hasNextElement())
      {
        byte[] record = store.getRecord(records.nextRecordId());
        int offset = 0;
        saveExists = (record[(offset++)] != 0);
        soundEffectsEnabled = (record[(offset++)] != 0);
        musicEnabled = (record[(offset++)] != 0);
        hintsEnabled = (record[(offset++)] != 0);
        controlScheme = record[(offset++)];
        difficulty = record[(offset++)];
        bestLevel = record[(offset++)];
        lastStoryLevel = record[(offset++)];
        // Loaded lastStoryLevel is capped at 12.
        if (lastStoryLevel > 12) {
          lastStoryLevel = 12;
        }
        introSeen = (record[(offset++)] != 0);
        for (int i = 0; i < levelCount; i++)
        {
          bestScores[i] = readIntAt(record, offset);
          offset += 4;
        }
        for (int i = 0; i < levelCount; i++) {
          bestRanks[i] = record[(offset++)];
        }
        for (int i = 0; i < levelCount; i++)
        {
          bestGems[i] = readIntAt(record, offset);
          offset += 4;
        }
        moreGamesVisited = (record[(offset++)] != 0);
        // specialItemTotal is not stored; it is rebuilt as the sum of the per-level special-item bytes.
        specialItemTotal = 0;
        for (int i = 0; i < levelCount; i++)
        {
          bestSpecials[i] = record[(offset++)];
          specialItemTotal += bestSpecials[i];
        }
        gameCompleted = (record[offset] != 0);
        if (saveExists) {
          noSavedGame = false;
        } else {
          noSavedGame = true;
        }
      }
      else
      {
        noSavedGame = true;
      }
      records.destroy();
      if (store != null) {
        store.closeRecordStore();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  
  public static final void saveGame()
  {
    // saveExists is set before writing so the flag is stored in the record as true.
    saveExists = true;
    persistState(true);
  }

  
  public static final void loadGame()
    throws Exception
  {
    persistState(false);
  }

  
  public static final void deleteSave()
  {
    try
    {
      // The store is deleted, then rewritten with reset values, so a save record always exists
      // afterwards; a failure here is ignored silently.
      RecordStore.deleteRecordStore("m");
      resetProgress();
      noSavedGame = true;
      introSeen = false;
      saveExists = false;
      persistState(true);
    }
    catch (Exception e) {}
  }

  
  public static final void loadPageImages(int page)
  {
    // Each page is loaded at most once until its slot is cleared; an image that fails to load
    // stays null.
    if (pageImages[page] == null)
    {
      pageImages[page] = new Image[IMAGE_PATHS[page].length];
      for (int i = 0; i < IMAGE_PATHS[page].length; i++) {
        try
        {
          pageImages[page][i] = Image.createImage(IMAGE_PATHS[page][i]);
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    }
  }

  
  // keeps only the current page and its two neighbours loaded
  public static final void reloadNearbyImages(int page)
  {
    // With six pages, page + 2 and page + 3 modulo 6 are the two slots that are not neighbours of
    // page; for page 0 those are 2 and 3. Page 4 is never cleared.
    pageImages[((page + 2) % 6)] = null;
    pageImages[((page + 3) % 6)] = null;
    loadPageImages(page);
    loadPageImages((page + 1) % 6);
    loadPageImages((page - 1 + 6) % 6);
  }

  
  public static final void enterMoreGames()
  {
    pageImages = null;
    menuBackgrounds = null;
    System.gc();
    pageImages = new Image[6][];
    linkLabels = new String[6][];
    for (int page = 0; page < 6; page++)
    {
      linkLabels[page] = new String[URL_KEYS[page].length];
      for (int item = 0; item < URL_KEYS[page].length; item++) {
        // Label indices start at 91 and advance by page + item, so entries of different pages
        // share blobs.
        linkLabels[page][item] = decodeUtf8(textBlocks[(91 + page + item)]);
      }
    }
    pageArrowSprite = new Sprite();
    pageArrowSprite.animSet = 30;
    pageArrowSprite.setAnimId(3);
    moreGamesPage = 0;
    // Loops forever if every page is empty; it relies on at least one page being shown.
    while (isPageEmpty(moreGamesPage)) {
      moreGamesPage += 1;
    }
  }

  
  public static final void leaveMoreGames()
  {
    pageImages = null;
    linkLabels = null;
    pageArrowSprite = null;
    System.gc();
  }

  
  public static final void drawGradientBackground(Graphics g, boolean red, boolean green, boolean blue)
  {
    int r = 0;
    int gr = 0;
    int b = 0;
    // Draws 161 lines upward and 161 downward from y 160, fading from 255 to 34 at the edges; red
    // is at half strength.
    for (int step = 0; step <= 160; step++)
    {
      if (red) {
        r = (255 - 221 * step / 160) / 2;
      }
      if (green) {
        gr = 255 - 221 * step / 160;
      }
      if (blue) {
        b = 255 - 221 * step / 160;
      }
      g.setColor(r, gr, b);
      g.drawLine(0, 160 - step, 240, 160 - step);
      g.drawLine(0, 160 + step, 240, 160 + step);
    }
  }

  
  public static final void paintMoreGames(Graphics g)
  {
    if ((carrierMode) && (moreGamesPage == 5)) {
      clearScreen(g);
    } else {
      drawGradientBackground(g, false, false, true);
    }
    loadPageImages(moreGamesPage);
    int top = 10;
    int extraY = 0;
    // Pages 0 to 4 are help pages with one picture and text; page 5 is the link list, unless
    // carrierMode is set.
    if (moreGamesPage < 5) {
      top = 20;
    }
    if (moreGamesPage < 5)
    {
      drawImage(g, pageImages[moreGamesPage][0], (240 - pageImages[moreGamesPage][0].getWidth()) / 2, top, 0);
      int lines = countLines(linkLabels[moreGamesPage][0], 0, 0, true);
      drawText(g, linkLabels[moreGamesPage][0], 0, 120, 320 - ((lines + 1) / 2 + 1) * 20 + 10 + 0, 1, lines, 30, true, 1, 1);
    }
    else if (carrierMode)
    {
      g.drawImage(pageImages[moreGamesPage][2], 125, 20, 17);
    }
    else
    {
      g.drawImage(pageImages[moreGamesPage][1], 120, 5, 17);
      drawText(g, decodeUtf8(textBlocks[100]), 0, 120, pageImages[moreGamesPage][1].getHeight() + 24, 1, 1, 30, true, 1, 5);
      int visible = 0;
      for (int item = 0; item < URL_KEYS[moreGamesPage].length; item++) {
        if (linkStatus(linkUrls[moreGamesPage][item]) == 1) {
          visible++;
        }
      }
      // Centres the visible entries around y 120 at 50 pixels each, with a larger shift when
      // exactly four are shown.
      int y = 120 - (visible * 50 >> 1) + 20 + (visible == 4 ? 30 : 13);
      // The icon sheet holds four square icons side by side, one per item.
      int iconSize = pageImages[moreGamesPage][0].getWidth() >> 2;
      for (int item = 0; item < URL_KEYS[moreGamesPage].length; item++) {
        if (linkStatus(linkUrls[moreGamesPage][item]) == 1)
        {
          String label = linkLabels[moreGamesPage][item];
          int textY = y + 23;
          int boxHeight = 50;
          int lines;
          if ((lines = countLines(label, 0, 0, true)) == 1) {
            textY += 10;
          }
          // Each line beyond two adds 32 pixels to the entry box.
          if (lines > 2) {
            boxHeight = 50 + (lines - 2) * 32;
          }
          drawText(g, linkLabels[moreGamesPage][item], 0, 33 + iconSize + 2, textY, 4, lines, 30, true, 1, 1);
          g.drawRegion(pageImages[moreGamesPage][0], item * iconSize, 0, iconSize, iconSize, 0, 33, textY - (lines == 1 ? 22 : 12), 20);
          if (item == linkIndex)
          {
            g.setColor(-65536);
            g.drawRect(30, y, 180, boxHeight);
          }
          y += boxHeight + 3;
        }
      }
    }
    drawMoreGamesPrompt(g);
    pageArrowSprite.advanceAnim(false);
    drawTileRegion(g, 30, 120, 160, pageArrowSprite.frameId);
  }

  
  // 1 = usable link, -1 = page marked for removal, 0 = nothing to show
  public static final int linkStatus(String value)
  {
    if (value == null) {
      return 0;
    }
    // "DEL" matches in any case. Values of six characters or fewer never count as links.
    if (value.toUpperCase().equals("DEL")) {
      return -1;
    }
    if (value.length() <= 6) {
      return 0;
    }
    return 1;
  }

  
  public static final boolean isPageEmpty(int page)
  {
    try
    {
      // On the link page, the page counts as empty unless some item is a usable link; linkIndex is
      // left on the first usable item.
      if ((!carrierMode) && (page >= 5))
      {
        linkIndex = 0;
        while (linkIndex < linkUrls[page].length)
        {
          if (linkStatus(linkUrls[page][linkIndex]) == 1) {
            return false;
          }
          linkIndex++;
        }
        return true;
      }
      linkIndex = 0;
      if (linkStatus(linkUrls[page][0]) == -1) {
        return true;
      }
      return false;
    }
    catch (Exception e)
    {
      System.out.println("skipPage ");
      e.printStackTrace();
      return true;
    }
  }

  
  public static final void updateMoreGames()
  {
    // Page turns restart the hover animation, so its y is kept and restored to avoid a jump.
    savedFrameIndex = pageArrowSprite.frameIndex;
    if (isKeyHeld(1040))
    {
      // Pages wrap from 0 to 5 and back, skipping empty ones; if all are empty this loops forever.
      do
      {
        moreGamesPage--;
        if (moreGamesPage < 0) {
          moreGamesPage = 5;
        }
      } while (isPageEmpty(moreGamesPage));
      pageTurnFrames = 3;
      pageArrowSprite.setAnimId(4);
      pageArrowSprite.frameIndex = savedFrameIndex;
    }
    else if (isKeyHeld(2112))
    {
      do
      {
        moreGamesPage++;
        if (moreGamesPage > 5) {
          moreGamesPage = 0;
        }
      } while (isPageEmpty(moreGamesPage));
      pageTurnFrames = 3;
      pageArrowSprite.setAnimId(5);
      pageArrowSprite.frameIndex = savedFrameIndex;
    }
    else if (isKeyHeld(4100))
    {
      if (URL_KEYS[moreGamesPage].length > 1) {
        do
        {
          linkIndex--;
          if (linkIndex < 0) {
            linkIndex = (URL_KEYS[moreGamesPage].length - 1);
          }
        } while (linkStatus(linkUrls[moreGamesPage][linkIndex]) != 1);
      }
    }
    else if (isKeyHeld(8448))
    {
      if (URL_KEYS[moreGamesPage].length > 1) {
        do
        {
          linkIndex++;
          if (linkIndex > URL_KEYS[moreGamesPage].length - 1) {
            linkIndex = 0;
          }
        } while (linkStatus(linkUrls[moreGamesPage][linkIndex]) != 1);
      }
    }
    else if (isKeyHeld(49184))
    {
      if (linkStatus(linkUrls[moreGamesPage][linkIndex]) == 1) {
        try
        {
          System.out.println("download " + linkUrls[moreGamesPage][linkIndex]);
          // The application exits right after handing the link to the platform.
          GloftTRMA.instance.platformRequest(linkUrls[moreGamesPage][linkIndex]);
          GloftTRMA.quit();
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    }
    else if (isKeyHeld(65536))
    {
      leaveMoreGames();
      loadMenuBackground(1);
      changeState(6);
      openMenu(0);
      menuRow = 4;
    }
    else
    {
      reloadNearbyImages(moreGamesPage);
      if (pageTurnFrames == 0) {
        pageArrowSprite.setAnimId(3);
      } else {
        pageTurnFrames -= 1;
      }
      pageArrowSprite.frameIndex = savedFrameIndex;
    }
    clearKeys();
  }

  
  public static final void drawBlinkingMarker(Graphics g)
  {
    animFrame += 1;
    // Blinks with a 20-frame period: drawn only during frames 10 to 19.
    animFrame %= 20;
    if (animFrame < 10) {
      return;
    }
    drawTile(g, 30, 6, 0, 225, 178, 0);
  }

  
  public static final void drawMoreGamesPrompt(Graphics g)
  {
    if ((linkUrls[moreGamesPage].length > 1) && (!carrierMode))
    {
      setSoftKeyIcons(0, 1);
      return;
    }
    if ((linkUrls[moreGamesPage].length == 1) && (linkStatus(linkUrls[moreGamesPage][linkIndex]) != 1))
    {
      setSoftKeyIcons(0, -1);
      return;
    }
    animFrame += 1;
    animFrame %= 20;
    if (animFrame < 10) {
      return;
    }
    setSoftKeyIcons(0, 1);
    g.setColor(16711680);
    if (moreGamesPage < 5)
    {
      int lines = countLines(decodeUtf8(textBlocks[84]), 0, 0, true);
      promptWidth = (measureTextWidth(decodeUtf8(textBlocks[84])) + 12);
      g.fillRect((240 - promptWidth) / 2, 137, promptWidth, 46);
      drawText(g, decodeUtf8(textBlocks[84]), 0, 120, 160 - (lines - 1) / 2 * LINE_HEIGHT - 4, 1, lines, 30, true, 1, 0);
      return;
    }
    g.fillRect((240 - linkPromptWidth) / 2, 192, linkPromptWidth, 23);
    drawText(g, decodeUtf8(textBlocks[85]), 0, 120, 210, 1, 1, 30, true, 1, 0);
  }

  
  public static final void startGameEnding()
  {
    softKeysOnly = true;
    prepareScene();
    ball.setAnim(0, 45);
    cutsceneTicks = 0;
    playSound(8);
    changeState(32);
  }

  
  public static final void updateGameEnding()
  {
    cutsceneTicks++;
    if (cutsceneTicks >= 100)
    {
      softKeysOnly = false;
      stopSound(8);
      gotoLevel(14);
    }
  }

  
  public static final void drawPopup(Graphics g)
  {
    if (popupVisible) {
      Camera.popups[popupIndex].paintFrame(g);
    }
  }

  
  private static void resetCheatInput()
  {
    cheatKeyCount = 0;
    codeEntryActive = false;
    cheatInvulnerable = false;
    invulnerabilityApplied = false;
    showDebugInfo = false;
    showHueStatus = false;
    warpToNextCheckpoint = false;
    cheatHalfSpeed = false;
    unlimitedFrameRate = false;
  }

  
  private static void pushCheatKey(int key)
  {
    // Only the last four keys are kept: the count wraps so the fifth key overwrites the first.
    cheatKeyCount %= 4;
    cheatKeys[cheatKeyCount] = key;
    cheatKeyCount++;
  }

  
  public static final boolean matchesSequence(int[] keys, int[] code)
  {
    // A code matches only if exactly as many keys were recorded as it has.
    if (cheatKeyCount != code.length) {
      return false;
    }
    for (int i = 0; i < cheatKeyCount; i++) {
      if (keys[i] != code[i]) {
        return false;
      }
    }
    return true;
  }

  
  private static void applyCheat()
  {
    int match = -1;
    int length = CHEAT_CODES.length;
    for (int i = 0; i < length; i++) {
      if (matchesSequence(cheatKeys, CHEAT_CODES[i]))
      {
        match = i;
        break;
      }
    }
    if (match == -1) {
      return;
    }
    switch (match)
    {
    case 0: 
      cheatInvulnerable = !cheatInvulnerable;
      return;
    case 1: 
      // Unlocks all levels but the last and sets the special-item total to 6.
      bestLevel = levelCount - 1;
      specialItemTotal = 6;
      noSavedGame = false;
      return;
    case 2: 
      showDebugInfo = !showDebugInfo;
      return;
    case 3: 
      showHueStatus = !showHueStatus;
      return;
    case 4: 
      unlimitedFrameRate = !unlimitedFrameRate;
      break;
    case 5: 
      warpToNextCheckpoint = true;
      return;
    case 6: 
      cheatHalfSpeed = !cheatHalfSpeed;
      return;
    default: 
      break;
    }
  }

  
  // 262144 starts recording a code, 1 ends it and applies the matching cheat
  private static void handleCheatKey(int key)
  {
    if (key == 262144)
    {
      cheatKeyCount = 0;
      codeEntryActive = true;
      return;
    }
    if ((codeEntryActive) && (key == 1))
    {
      applyCheat();
      cheatKeyCount = 0;
      codeEntryActive = false;
      return;
    }
    if (codeEntryActive) {
      pushCheatKey(key);
    }
  }


  public final void drawDebugInfo(Graphics graphics) {
    if (showDebugInfo) {
      graphics.setColor(0);
      drawOutlinedString(graphics, "FPS: " + fps + "     Avg FPS: " + avgFps, 10, 50, 0);
      long totalKb = Runtime.getRuntime().totalMemory() / 1024L;
      long freeKb = Runtime.getRuntime().freeMemory() / 1024L;
      drawOutlinedString(graphics, "U:" + (totalKb - freeKb) + "  T:" + totalKb + "  F:" + freeKb, 10, 25, 0);
      drawOutlinedString(graphics, interruptTrail, 10, 75, 0);
    }
    if (showHueStatus) {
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
    graphics.drawString(interruptTrail, 0, 10, 20);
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
        if (unlimitedFrameRate) {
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


  public static final void updateAfterCredits() {
    if (isKeyHeld(268435455)) {
      moreGamesAfterLoad = hasIGP;
      changeState(21);
      loadProgress = 0;
      creditsAfterEnding = false;
    }
  }


  public static final void updateStoryCutscene() {
    animFrame++;
    // Centres the camera on the unit's point for a 240x320 screen.
    cameraX = CUTSCENE_SHOTS[cutsceneShot][0] - 120;
    cameraY = CUTSCENE_SHOTS[cutsceneShot][1] - 160;
    updateCameraRect();
    if (isKeyHeld(114720) || animFrame > 45) {
      animFrame = 0;
      switch (cutsceneId) {
        case 0:
          cutsceneShot++;
          if (cutsceneShot >= 5 || isKeyHeld(65536)) {
            setImageVariant(4, 0);
            tileImages[33] = null;
            reloadStageWithPalette(0);
            changeState(15);
          } else {
            if (cutsceneShot == 4) {
              setSoftKeyIcons(0, 1);
            }
          }
          break;
        case 1:
          changeState(15);
          break;
        case 2:
          creditsAfterEnding = true;
          if (!gameCompleted) {
            gameCompleted = true;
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


  public static final void drawLetterbox(Graphics graphics) {
    graphics.setColor(0);
    // Columns 4 and 5 give the top and bottom bar heights, and columns 2 and 3 give the dialog to
    // draw in each bar when they are 0 or more.
    graphics.fillRect(0, 0, 240, CUTSCENE_SHOTS[cutsceneShot][4]);
    graphics.fillRect(0, 320 - CUTSCENE_SHOTS[cutsceneShot][5], 240, CUTSCENE_SHOTS[cutsceneShot][5]);
    if (CUTSCENE_SHOTS[cutsceneShot][2] >= 0) {
      drawDialogBox(graphics, CUTSCENE_SHOTS[cutsceneShot][2], 120, CUTSCENE_SHOTS[cutsceneShot][4] / 2);
    }
    if (CUTSCENE_SHOTS[cutsceneShot][3] >= 0) {
      drawDialogBox(graphics, CUTSCENE_SHOTS[cutsceneShot][3], 120, 320 - CUTSCENE_SHOTS[cutsceneShot][5] / 2);
    }
  }


  public static final void drawImage(Graphics graphics, Image image, int x, int y, int anchor) {
    graphics.drawImage(image, x, y, anchor);
  }


  public final void animateMenuCursor() {
    if (menuBallSprite.animDone) {
      int roll;
      // Java's % keeps the sign, so roll ranges from -1 to 1, and negative rolls take the first
      // branch.
      if ((roll = random.nextInt() % 2) < 1) {
        menuBallSprite.setAnimId(1);
      } else if (roll < 2) {
        menuBallSprite.setAnimId(56);
      } else {
        menuBallSprite.setAnimId(61);
      }
    } else {
      menuBallSprite.advanceAnim(false);
    }
  }


  // Range decoder input; returns 255 once the input is exhausted.
  public static final int readLzmaByte() {
    // Past the end of input this pads with 0xFF, so a truncated stream decodes garbage instead of
    // throwing.
    if (lzmaInputPosition == lzmaInputLength) return 255;
    return lzmaInput[lzmaInputPosition++] & 0xFF;
  }


  public static final void initRangeDecoder(byte[] input, int length) {
    lzmaInput = input;
    lzmaInputLength = length;
    lzmaInputPosition = 0;
    decoderCode = 0L;
    decoderRange = 4294967295L;
    // Five bytes prime the 32-bit code: the stream's first byte plus four more, shifted in.
    for (int i = 0; i < 5; i++) {
      decoderCode = decoderCode << 8L | readLzmaByte();
    }
  }


  public static final int decodeBit(int index) {
    // Probabilities are 11-bit fixed point, where 2048 means certain. The range is split in
    // proportion to the model, and the model then moves 1/32 of the way toward the decoded bit.
    long bound = (decoderRange >> 11L) * probModels[index];
    if (decoderCode < bound) {
      decoderRange = bound;
      int delta = 2048 - probModels[index];
      probModels[index] += delta >> 5;
      // Renormalise once the top byte of the 32-bit range has emptied, below 2^24. This keeps at
      // least 24 bits of precision for the next split.
      if (decoderRange < 16777216L) {
        decoderCode = decoderCode << 8L | readLzmaByte();
        decoderRange <<= 8L;
      }
      return 0;
    }
    decoderRange -= bound;
    decoderCode -= bound;
    probModels[index] -= probModels[index] >> 5;
    if (decoderRange < 16777216L) {
      decoderCode = decoderCode << 8L | readLzmaByte();
      decoderRange <<= 8L;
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
    long range = decoderRange;
    long code = decoderCode;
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
    decoderRange = range;
    decoderCode = code;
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
      readOffsetTable();
      byte[] packed;
      // The packed size for the current step comes from resourceOffsets, filled by readOffsetTable.
      read(packed = new byte[resourceOffsets[resourceCount]]);
      setStream(null);
      decompressLzma(packed);
      setStream(new DataInputStream(new ByteArrayInputStream(decodedBuffer)));
      // The decoded bytes are dropped after parsing, so only one level's data is held at a time.
      decodedBuffer = null;
      System.gc();
    } catch (Exception exception) {
    }
  }


  public static final void resetClip(Graphics graphics) {
    graphics.setClip(0, 0, 240, 320);
  }


  public static final void setImageVariant(int index, int value) {
    // The value must be below the key's length from variantCounts, otherwise 0 is stored. An
    // unlisted key accepts only 0.
    if (value < variantCount(index)) {
      imageVariants[index] = (byte) value;
    } else {
      imageVariants[index] = 0;
    }
  }


  public static final int getImageVariant(int index) {
    return imageVariants[index];
  }


  // variantCounts holds key/length pairs; keys not listed have length 1.
  private static int variantCount(int key) {
    // An empty variantCounts gives 1 for every key.
    short length = 1;
    for (int i = 0; i < variantCounts.length; i += 2) {
      if (variantCounts[i] == key) {
        length = variantCounts[i + 1];
        break;
      }
    }
    return length;
  }


  private static Image[] loadImageStrip(byte[] data, int key) {
    int count;
    Image[] images = new Image[count = variantCount(key)];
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
      pngBuffer = null;
      buildPngData(data, offset);
      Image image = Image.createImage(pngBuffer, 0, pngBuffer.length);
      pngBuffer = null;
      return image;
    } catch (Exception exception) {
      pngBuffer = null;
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
        dataInputStream.close();
        return null;
      }
      byte[] data = new byte[size = dataInputStream.readInt()];
      dataInputStream.readFully(data);
      dataInputStream.close();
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
    pixelsSize = ((rowBytes = (pngWidth * pngBitDepth + 7) / 8) + 1) * pngHeight;
    byte[] savedPalette = new byte[pngPaletteSize];
    System.arraycopy(data, 4 + offset, savedPalette, 0, pngPaletteSize);
    int paletteStart;
    // The palettes for frames 1 and up follow the pixel data plus 16 bytes, one palette after
    // another. The chosen one is copied over the first palette in place.
    System.arraycopy(data, (paletteStart = 4 + offset) + pixelsSize + 16 + pngPaletteSize * frame, data, paletteStart, pngPaletteSize);
    Image image = createPngImage(data, offset);
    // The first palette is put back so data can be reused for other frames.
    System.arraycopy(savedPalette, 0, data, 4 + offset, pngPaletteSize);
    return image;
  }


  private static void buildPngData(byte[] data, int offset) {
    int pos = offset;
    readPngHeader(data, pos);
    int width = pngWidth;
    int height = pngHeight;
    computePngSizes(width, height, pngBitDepth, pngPaletteSize, pngTransparent);
    pos += 4;
    writePngImage(data, width, height, pngBitDepth, pngPaletteSize, pos, pngTransparent, pngPixelsSize);
    int pixelsStart = pos + pngPaletteSize;
    // The raw filtered rows are copied straight into the stored deflate block, with no
    // compression.
    System.arraycopy(data, pixelsStart, pngBuffer, pngWritePosition, pngPixelsSize);
    writePngEnd(pngIdatOffset, pngPixelsSize, data, pixelsStart + pngPixelsSize);
  }


  // Writes the PNG signature, IHDR, PLTE, optional tRNS and the start of the IDAT chunk.
  private static void writePngImage(byte[] data, int width, int height, int bitDepth, int paletteSize, int paletteStart, int hasTransparency, int pixelsSize) {
    pngBuffer = new byte[pngFileSize];
    pngWritePosition = 0;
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
    writeBytesBE(crc32Update(-1, pngBuffer, 12, 17), 4);
    writeBytesBE(paletteSize, 4);
    writeBytesBE(1347179589, 4);
    System.arraycopy(data, paletteStart, pngBuffer, pngWritePosition, paletteSize);
    pngWritePosition += paletteSize;
    // Offset 37 is where the PLTE type begins: 33 bytes of signature and IHDR plus the 4-byte
    // length.
    writeBytesBE(crc32Update(-1, pngBuffer, 37, paletteSize + 4), 4);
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
    pngWritePosition += pixelsSize;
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
    pngTransparent = (header = readBigEndianInt(data, offset, 4, true)) >> 30 & 0x1;
    pngBitDepth = header >> 26 & 0xF;
    pngPaletteSize = 3 * ((header & 0xFF) + 1);
    pngHeight = header >> 8 & 0x1FF;
    pngWidth = header >> 17 & 0x1FF;
  }


  private static int computePngSizes(int width, int height, int bitDepth, int paletteSize, int hasTransparency) {
    int rowBytes;
    rowBytes = (width * bitDepth + 7) / 8;
    pngTransparencyChunkSize = (hasTransparency == 0) ? 0 : 13;
    pngPixelsSize = (rowBytes + 1) * height;
    // 33 bytes cover the signature and IHDR, and each chunk adds 12 bytes of length, type and CRC.
    // IDAT adds 11 bytes of zlib framing (2 header, 5 stored-block header, 4 Adler-32).
    pngFileSize = 33 + (paletteSize + 12) + pngTransparencyChunkSize + (pngPixelsSize + 11 + 12) + 12;
    pngIdatOffset = 33 + paletteSize + 12 + pngTransparencyChunkSize + 4;
    return rowBytes;
  }


  private static void writeBytesBE(int value, int count) {
    for (; count > 0;
      count--)
    {
      pngBuffer[pngWritePosition++] = (byte) (value >> (count - 1) * 8); }
  }


  private static int crc32Update(int crc, byte[] data, int offset, int length) {
    int value = crc;
    initCrcTable();
    for (int n = 0; n < length; n++)
      value = (value >= 0 ? value >> 8 : value >> 8 ^ Integer.MIN_VALUE >> 8 | 0x800000) ^ crcTable[(value ^ data[offset + n]) & 0xFF];
    return ~value;
  }


  // Writes a tRNS chunk whose last palette entry is fully transparent.
  private static void writeChunkBytes(int length) {
    writeBytesBE(length, 4);
    int chunkStart = pngWritePosition;
    writeBytesBE(1951551059, 4);
    // With length 1 the chunk holds a single alpha byte of 0, which makes palette index 0
    // transparent.
    for (int i = 0; i < length - 1; i++)
      writeBytesBE(255, 1);
    writeBytesBE(0, 1);
    writeBytesBE(crc32Update(-1, pngBuffer, chunkStart, length + 4), 4);
  }


  public static final int readBigEndianInt(byte[] data, int offset, int length, boolean unused) {
    int result = 0;
    for (int n = 0; n < length; n++)
      result = result << 8 | data[offset + n] & 0xFF;
    return result;
  }


  private static void initCrcTable() {
    if (crcTable != null)
      return;
    crcTable = new int[256];
    for (int n = 0; n < 256; n++) {
      int c = n;
      for (int k = 0; k < 8; k++) {
        // Same unsigned-shift emulation, used to build the standard reflected CRC-32 table once.
        if ((c & 0x1) != 0) { c = 0xEDB88320 ^ (c >> 1 >= 0 ? c >> 1 : c >> 1 ^ 0x80000000); }
        else { c = (c >> 1 >= 0) ? c >> 1 : c >> 1 ^ 0x80000000; }
      }
      crcTable[n] = c;
    }
  }

  
  public static final int spawnBullet(int[] src, int[] dst, int speed, int layer) {
    int slot;
    if ((slot = allocObjectSlot(1)) == -1)
      return -1; 
    objectSlots[slot][0] = 1;
    objectSlots[slot][1] = src[0];
    objectSlots[slot][2] = src[1];
    objectSlots[slot][3] = src[2];
    objectSlots[slot][4] = 0;
    objectSlots[slot][11] = layer;
    int[] delta;
    int dist, timer;
    // The travel time is distance divided by speed, floored to at least one frame so the
    // interpolation in updateBullet never divides by zero; e.g. a distance of 1000 at speed 300
    // gives 3 frames, and a distance of 200 at speed 300 gives 1.
    if ((timer = (dist = vecLength3((delta = subVec3(dst, src))[0], delta[1], delta[2])) / speed) <= 0)
      timer = 1; 
    objectSlots[slot][10] = timer;
    objectSlots[slot][5] = 35;
    setObjectAnimation(slot, 5);
    objectStates[slot][3] = dst[0];
    objectStates[slot][4] = dst[1];
    objectStates[slot][5] = dst[2];
    objectStates[slot][0] = src[0];
    objectStates[slot][1] = src[1];
    objectStates[slot][2] = src[2];
    objectStates[slot][6] = 0;
    objectStates[slot][7] = 0;
    objectStates[slot][8] = 20;
    return slot;
  }

  
  public static final int spawnPlayerBullet(int[] src, int[] dst, int speed, int layer, int hitFrames, boolean homing) {
    int slot;
    if ((slot = spawnBullet(src, dst, speed, layer)) < 0)
      return slot; 
    setObjectAnimation(slot, 8);
    setSlotState(slot, 7, 1);
    setSlotState(slot, 8, hitFrames);
    // Homing overwrites the state 1 just set in slot 7, so the follow-up after the flight becomes
    // state 2.
    if (homing)
      setSlotState(slot, 7, 2); 
    return slot;
  }

  
  public static final void removeBullets() {
    for (int i = 0; i < objectSlotCapacity; i++) {
      // Only type-1 slots, the bullets, are freed; every other object kind stays alive.
      if (objectSlots[i] != null && objectSlots[i][0] == 1)
        freeObjectSlot(i); 
    } 
  }

  
  private static void updateBullet(int slot) {
    int[] from;
    int[] to;
    int[] pos;
    (pos = new int[3])[0] = objectSlots[slot][1];
    pos[1] = objectSlots[slot][2];
    pos[2] = objectSlots[slot][3];
    // Once the bullet has reached its target (state 1 or 2), it hits the player if the player is
    // within 256 units and is neither invincible nor busy; the hit starts event 11 and removes the
    // bullet at once, so no further ticks run.
    if ((objectStates[slot][6] == 1 || objectStates[slot][6] == 2) && 
      !ball.dead && !ball.busy && 
      isWithinRadius3D(ball.position, pos, 256)) {
      ball.tryStartEvent(11);
      freeObjectSlot(slot);
      return;
    } 
    // The frame counter is advanced before interpolating, so the first tick already moves one step
    // away from the source and the last tick lands exactly on the target.
    objectSlots[slot][4] = objectSlots[slot][4] + 1;
    switch (objectStates[slot][6]) {
      case 0:
        from = new int[3];
        to = new int[3];
        from[0] = objectStates[slot][0];
        from[1] = objectStates[slot][1];
        from[2] = objectStates[slot][2];
        to[0] = objectStates[slot][3];
        to[1] = objectStates[slot][4];
        to[2] = objectStates[slot][5];
        pos = lerpVec3(from, to, objectSlots[slot][4], objectSlots[slot][10]);
        objectSlots[slot][1] = pos[0];
        objectSlots[slot][2] = pos[1];
        objectSlots[slot][3] = pos[2];
        // When the flight ends, objectStates[7] chooses the follow-up: 0 lingers with animation 7, 1
        // plays animation 10 and then lingers, and 2 (the homing kind) lingers without changing
        // animation.
        if (objectSlots[slot][4] >= objectSlots[slot][10]) {
          objectSlots[slot][4] = 0;
          switch (objectStates[slot][7]) {
            case 0:
              objectStates[slot][6] = 1;
              setObjectAnimation(slot, 7);
              break;
            case 1:
              objectStates[slot][6] = 2;
              setObjectAnimation(slot, 10);
              break;
            case 2:
              objectStates[slot][6] = 1;
              break;
          } 
        } 
        return;
      case 1:
        // The linger state lasts for objectStates[8] frames, counted from the reset at arrival;
        // spawnBullet sets it to 20.
        if (objectSlots[slot][4] >= objectStates[slot][8]) {
          freeObjectSlot(slot);
          return;
        } 
        break;
      case 2:
        if (isAnimationFinished(slot)) {
          objectStates[slot][6] = 1;
          setObjectAnimation(slot, 4);
        } 
        break;
    } 
  }

  
  private static void drawBullet(Graphics g, int slot) {
    int[] pos = new int[3];
    pos[0] = objectSlots[slot][1];
    pos[1] = objectSlots[slot][2];
    switch (currentLayer) {
      case 0:
        // Layer 0 hides a bullet while it lingers at its target, and layer 2 draws a lingering
        // bullet at its live position; in flight it draws frame 6 at the target depth instead.
        if (objectStates[slot][6] == 1)
          break; 
        pos[2] = objectSlots[slot][3];
        drawSprite(g, objectSlots[slot][5], objectSlots[slot][6], objectSlots[slot][7], pos, objectSlots[slot][11]);
        break;
      case 1:
        return;
      case 2:
        if (objectStates[slot][6] == 1) {
          pos[2] = objectSlots[slot][3];
          drawSprite(g, objectSlots[slot][5], objectSlots[slot][6], objectSlots[slot][7], pos, objectSlots[slot][11]);
          return;
        } 
        pos[2] = objectStates[slot][5];
        drawSprite(g, objectSlots[slot][5], 6, 0, pos, objectSlots[slot][11]);
        return;
    } 
  }

  
  public static final int spawnEffect(int[] src, int[] dst, int speed, int spriteId, int animation, int layer) {
    int slot;
    if ((slot = allocObjectSlot(4)) == -1)
      return -1; 
    objectSlots[slot][0] = 4;
    objectSlots[slot][1] = src[0];
    objectSlots[slot][2] = src[1];
    objectSlots[slot][3] = src[2];
    objectSlots[slot][4] = 0;
    objectSlots[slot][11] = layer;
    int[] delta;
    int dist;
    // As in spawnBullet, the timer is floored to one frame, so a target closer than one speed step
    // is reached and the slot freed on the first tick.
    int timer = (dist = vecLength3((delta = subVec3(dst, src))[0], delta[1], delta[2])) / speed;
    if (timer <= 0)
      timer = 1; 
    objectSlots[slot][10] = timer;
    objectSlots[slot][5] = spriteId;
    setObjectAnimation(slot, animation);
    objectStates[slot][3] = dst[0];
    objectStates[slot][4] = dst[1];
    objectStates[slot][5] = dst[2];
    objectStates[slot][0] = src[0];
    objectStates[slot][1] = src[1];
    objectStates[slot][2] = src[2];
    return slot;
  }

  
  private static void updateEffectFlight(int slot) {
    int[] from;
    int[] to;
    int[] pos;
    (pos = new int[3])[0] = objectSlots[slot][1];
    pos[1] = objectSlots[slot][2];
    pos[2] = objectSlots[slot][3];
    objectSlots[slot][4] = objectSlots[slot][4] + 1;
    from = new int[3];
    to = new int[3];
    from[0] = objectStates[slot][0];
    from[1] = objectStates[slot][1];
    from[2] = objectStates[slot][2];
    to[0] = objectStates[slot][3];
    to[1] = objectStates[slot][4];
    to[2] = objectStates[slot][5];
    int[] next = lerpVec3(from, to, objectSlots[slot][4], objectSlots[slot][10]);
    objectSlots[slot][1] = next[0];
    objectSlots[slot][2] = next[1];
    objectSlots[slot][3] = next[2];
    if (objectSlots[slot][4] >= objectSlots[slot][10]) {
      shakeCamera(6);
      freeObjectSlot(slot);
    } 
  }

  
  public static final int spawnPickup(int[] src, int[] dst, int animation, int layer, int lifetime, boolean collectAtOnce) {
    int slot = allocObjectSlot(2);
    // difficulty 1 halves the time the object stays around
    if (difficulty == 1)
      lifetime /= 2; 
    if (slot == -1)
      return -1; 
    objectSlots[slot][0] = 2;
    objectSlots[slot][1] = src[0] + randomRange(-256, 256);
    objectSlots[slot][2] = src[1] + randomRange(-256, 256);
    objectSlots[slot][3] = src[2] + randomRange(-256, 256);
    objectSlots[slot][4] = 0;
    objectSlots[slot][11] = layer;
    objectSlots[slot][12] = 1;
    int[] direction;
    normalize3(direction = subVec3(dst, src));
    int[] velocity = scaleVec3(2, direction);
    velocity[0] = velocity[0] + randomRange(-64, 64);
    velocity[1] = velocity[1] + randomRange(-64, 64);
    // The vertical velocity is random rather than aimed, which gives each spawned object a
    // different arc.
    velocity[2] = randomRange(38, 192);
    objectStates[slot][0] = velocity[0];
    objectStates[slot][1] = velocity[1];
    objectStates[slot][2] = velocity[2];
    objectStates[slot][3] = dst[0];
    objectStates[slot][4] = dst[1];
    objectStates[slot][5] = dst[2];
    objectStates[slot][6] = lifetime;
    objectStates[slot][7] = 50;
    objectStates[slot][12] = 7;
    objectStates[slot][13] = collectAtOnce ? 1 : 0;
    objectSlots[slot][5] = 1;
    setObjectAnimation(slot, animation);
    return slot;
  }

  
  private static void updatePickup(int slot) {
    int[] pos;
    (pos = new int[3])[0] = objectSlots[slot][1];
    pos[1] = objectSlots[slot][2];
    pos[2] = objectSlots[slot][3];
    switch (objectSlots[slot][6]) {
      case 1:
      case 6: {
        objectStates[slot][10] = objectStates[slot][10] + objectStates[slot][8];
        objectStates[slot][11] = objectStates[slot][11] + objectStates[slot][9];
        int[] screenPos = new int[2];
        int[] hudPos = new int[2];
        screenPos[0] = objectStates[slot][10];
        screenPos[1] = objectStates[slot][11];
        hudPos[0] = 138;
        hudPos[1] = 13;
        if (objectSlots[slot][6] == 6)
          hudPos[1] = 55; 
        // objectStates[12] starts at 7 in spawnPickup, so the counter is credited after exactly 7
        // flight ticks.
        if (--objectStates[slot][12] <= 0) {
          if (objectSlots[slot][6] == 1) {
            ball.gemCount++;
          } else if (objectSlots[slot][6] == 6) {
            ball.bonusCount++;
          } 
          freeObjectSlot(slot);
          return;
        } 
        break;
      }
      case 2:
      case 7: {
        int[] target;
        (target = new int[3])[0] = objectStates[slot][3];
        target[1] = objectStates[slot][4];
        target[2] = objectStates[slot][5];
        // On reaching its target within 512 units, mode 3 takes 2 from a pending tally count and frees the
        // object, while mode 2 snaps it onto the target and switches its animation without freeing
        // it.
        if (isWithinRadius3D(pos, target, 512)) {
          if (gameMode == 3) {
            if (objectSlots[slot][6] == 2) {
              if (objectSlots[slot][11] == 0) {
                tallyPendingCounts[0] = tallyPendingCounts[0] - 2;
              } else {
                tallyPendingCounts[1] = tallyPendingCounts[1] - 2;
              } 
              goalSprite.setAnimId(1);
            } else if (objectSlots[slot][6] == 7) {
              tallyPendingCounts[2] = tallyPendingCounts[2] - 2;
              goalSprite.setAnimId(1);
            } 
            freeObjectSlot(slot);
            return;
          } 
          if (gameMode == 2) {
            objectSlots[slot][1] = target[0];
            objectSlots[slot][2] = target[1];
            objectSlots[slot][3] = target[2];
            if (objectSlots[slot][6] == 2) {
              setObjectAnimation(slot, 4);
              return;
            } 
            if (objectSlots[slot][6] == 7)
              setObjectAnimation(slot, 5); 
          } 
          return;
        } 
        objectSlots[slot][1] = objectSlots[slot][1] + objectStates[slot][0];
        objectSlots[slot][2] = objectSlots[slot][2] + objectStates[slot][1];
        objectSlots[slot][3] = objectSlots[slot][3] + objectStates[slot][2];
        int[] velocity = new int[3];
        int[] current;
        (current = new int[3])[0] = objectSlots[slot][1];
        current[1] = objectSlots[slot][2];
        current[2] = objectSlots[slot][3];
        velocity[0] = objectStates[slot][0];
        velocity[1] = objectStates[slot][1];
        velocity[2] = objectStates[slot][2];
        if (gameMode == 3) {
          steerToward(current, velocity, target, 179, 102);
        } else {
          steerToward(current, velocity, target, 179, 102);
        } 
        objectStates[slot][0] = velocity[0];
        objectStates[slot][1] = velocity[1];
        objectStates[slot][2] = velocity[2];
        return;
      }
      case 4:
      case 5: {
        if ((gameMode == 2 || gameMode == 3) && --objectStates[slot][6] <= 0) {
          freeObjectSlot(slot);
          return;
        } 
        // Collection starts only when the player comes within 512 units, unless objectStates[13] is 1
        // (collectAtOnce), which starts it even at a distance.
        if (!isWithinRadius3D(pos, ball.position, 512) && objectStates[slot][13] != 1)
          break; 
        // fly from the current screen position towards the HUD counter in 7 steps
        int[] screen = Sprite.project(pos);
        objectStates[slot][10] = screen[0] - cameraX + offsetX;
        objectStates[slot][11] = screen[1] - cameraY + offsetY;
        // The steps are integer divisions by 7, so up to 6 pixels of remainder are dropped and the
        // flight can stop short of the HUD point at 138,13; the counter is credited after 7 ticks
        // no matter where it ends.
        objectStates[slot][8] = (138 - objectStates[slot][10]) / 7;
        objectStates[slot][9] = (13 - objectStates[slot][11]) / 7;
        if (objectSlots[slot][6] == 4) {
          setObjectAnimation(slot, 1);
          showHudSlot(1);
          return;
        } 
        if (objectSlots[slot][6] == 5) {
          setObjectAnimation(slot, 6);
          showHudSlot(3);
          // Type 5 flies to the second HUD counter at y 55, matching the hudPos override used
          // while it travels.
          objectStates[slot][9] = (55 - objectStates[slot][11]) / 7;
          return;
        } 
        break;
      }
      case 9:
        if (isAnimationFinished(slot))
          setObjectAnimation(slot, 5); 
        break;
    } 
  }

  
  private static void drawPickup(Graphics g, int slot) {
    int[] pos = new int[3];
    pos[0] = objectSlots[slot][1];
    pos[1] = objectSlots[slot][2];
    pos[2] = objectSlots[slot][3];
    if (objectSlots[slot][6] == 1 || objectSlots[slot][6] == 6) {
      drawTile(g, objectSlots[slot][5], objectSlots[slot][6], objectSlots[slot][7], objectStates[slot][10], objectStates[slot][11], objectSlots[slot][11]);
      return;
    } 
    // blinks on even frames before the pickup delay runs out
    if (gameMode == 3 || objectStates[slot][6] >= objectStates[slot][7] || objectStates[slot][6] % 2 != 0)
      drawSprite(g, objectSlots[slot][5], objectSlots[slot][6], objectSlots[slot][7], pos, objectSlots[slot][11]); 
  }

  
  public static final int spawnExplosion(int[] src, int tileCount, int[] hitBox, int lifetime) {
    int slot;
    if ((slot = allocObjectSlot(8)) == -1)
      return -1; 
    objectSlots[slot][0] = 8;
    objectSlots[slot][1] = src[0];
    objectSlots[slot][2] = src[1];
    objectSlots[slot][3] = src[2];
    objectSlots[slot][4] = 0;
    objectSlots[slot][10] = lifetime;
    objectSlots[slot][12] = 2;
    objectSlots[slot][5] = 36;
    setObjectAnimation(slot, 10);
    System.arraycopy(hitBox, 0, objectStates[slot], 0, 6);
    int[] base = Sprite.project(src);
    int[] raised = copyVec3(src);
    // Raising the point by 768 world units and projecting both points gives the on-screen offset
    // that drawSlotRepeated adds for each successive tile.
    raised[1] = raised[1] + 768;
    int[] top = Sprite.project(raised);
    // screen step between the repeated tiles
    objectStates[slot][6] = top[0] - base[0];
    objectStates[slot][7] = top[1] - base[1];
    objectStates[slot][8] = tileCount;
    return slot;
  }

  
  private static void checkPlayerHit(int slot) {
    int[] box = new int[6];
    // The first six objectStates entries hold box corners relative to the object; adding the position
    // turns them into world coordinates before the overlap test.
    System.arraycopy(objectStates[slot], 0, box, 0, 6);
    box[0] = box[0] + objectSlots[slot][1];
    box[3] = box[3] + objectSlots[slot][1];
    box[1] = box[1] + objectSlots[slot][2];
    box[4] = box[4] + objectSlots[slot][2];
    box[2] = box[2] + objectSlots[slot][3];
    box[5] = box[5] + objectSlots[slot][3];
    if (!ball.dead && !ball.busy && 
      Sprite.intersects(BallPlayer.hitBox, box))
      ball.tryStartEvent(11); 
    tickObjectTimer(slot);
  }

  
  private static void drawSlotRepeated(Graphics g, int slot) {
    int[] pos;
    setVec3Values(pos = new int[3], objectSlots[slot][1], objectSlots[slot][2], objectSlots[slot][3]);
    int[] screen = Sprite.project(pos);
    // radius is used as the number of tiles drawn, each one shifted by the projected step from
    // spawnExplosion.
    for (int j = 0; j < objectStates[slot][8]; j++)
      drawTile(g, objectSlots[slot][5], objectSlots[slot][6], objectSlots[slot][7], screen[0] + j * objectStates[slot][6] - cameraX + offsetX, screen[1] + j * objectStates[slot][7] - cameraY + offsetY, 0); 
  }

  
  public static final int spawnBeam(int[] start, int[] end, int arcLength, int lifetime, int step, int color) {
    int slot;
    if ((slot = allocObjectSlot(7)) == -1)
      return -1; 
    objectSlots[slot][0] = 7;
    objectSlots[slot][1] = start[0];
    objectSlots[slot][2] = start[1];
    objectSlots[slot][3] = start[2];
    objectSlots[slot][4] = 0;
    objectSlots[slot][10] = lifetime;
    objectStates[slot][0] = end[0];
    objectStates[slot][1] = end[1];
    objectStates[slot][2] = end[2];
    objectStates[slot][3] = step;
    // head and tail positions along the span, wrapping at 256
    objectStates[slot][4] = randomRange(0, 256);
    objectStates[slot][5] = objectStates[slot][4] + arcLength;
    if (objectStates[slot][5] > 256)
      objectStates[slot][5] = objectStates[slot][5] - 256; 
    objectStates[slot][6] = color;
    return slot;
  }

  
  private static void updateBeam(int slot) {
    objectStates[slot][4] = objectStates[slot][4] + objectStates[slot][3];
    // Positions wrap by subtracting 256, so the step must stay below 256 for one subtraction to be
    // enough; a value of exactly 256 is kept as it is.
    if (objectStates[slot][4] > 256)
      objectStates[slot][4] = objectStates[slot][4] - 256; 
    objectStates[slot][5] = objectStates[slot][5] + objectStates[slot][3];
    if (objectStates[slot][5] > 256)
      objectStates[slot][5] = objectStates[slot][5] - 256; 
    tickObjectTimer(slot);
  }

  
  private static void drawBeam(Graphics g, int slot) {
    int[] start = vec3(objectSlots[slot][1], objectSlots[slot][2], objectSlots[slot][3]);
    int[] end = vec3(objectStates[slot][0], objectStates[slot][1], objectStates[slot][2]);
    int[] startScreen = Sprite.project(start);
    int[] endScreen = Sprite.project(end);
    int[] span = subVec3(end, start);
    // Head and tail are 0..256 fractions of the span, so scaleVec3 is expected to treat 256 as the
    // full length.
    int[] head = addVec3(start, scaleVec3(objectStates[slot][4], span));
    int[] tail = addVec3(start, scaleVec3(objectStates[slot][5], span));
    int[] headScreen = Sprite.project(head);
    int[] tailScreen = Sprite.project(tail);
    g.setColor(objectStates[slot][6]);
    // The clip is reset to the full 240x320 screen so that a clip set by earlier drawing cannot
    // cut the line.
    g.setClip(0, 0, 240, 320);
    if (objectStates[slot][4] < objectStates[slot][5]) {
      g.drawLine(headScreen[0] - cameraX + offsetX, headScreen[1] - cameraY + offsetY, tailScreen[0] - cameraX + offsetX, tailScreen[1] - cameraY + offsetY);
      return;
    } 
    // the visible part wraps past the end of the span, so draw it in two pieces
    g.drawLine(startScreen[0] - cameraX + offsetX, startScreen[1] - cameraY + offsetY, tailScreen[0] - cameraX + offsetX, tailScreen[1] - cameraY + offsetY);
    g.drawLine(headScreen[0] - cameraX + offsetX, headScreen[1] - cameraY + offsetY, endScreen[0] - cameraX + offsetX, endScreen[1] - cameraY + offsetY);
  }

  
  public static final int spawnRotatingHazard(int[] pos, int baseOffset, int radius, int spinCode, int sweepAngle, int armWidth, int hitDelay, int hitRange, int layer) {
    int slot;
    if ((slot = allocObjectSlot(3)) == -1)
      return -1; 
    objectSlots[slot][0] = 3;
    objectSlots[slot][1] = pos[0];
    objectSlots[slot][2] = pos[1];
    objectSlots[slot][3] = pos[2];
    objectSlots[slot][4] = 0;
    objectSlots[slot][11] = layer;
    objectSlots[slot][10] = 0;
    objectSlots[slot][5] = 35;
    setObjectAnimation(slot, 8);
    objectStates[slot][1] = baseOffset;
    objectStates[slot][2] = radius;
    // spinCode: the tens hold the speed, the ones digit the direction (1 adds the speed, 2 subtracts it)
    int spinSpeed = spinCode / 10;
    int spinDirection = spinCode % 10;
    objectStates[slot][4] = spinDirection;
    int signedSpeed;
    switch (objectStates[slot][4]) {
      case 1:
        signedSpeed = spinSpeed;
        break;
      case 2:
        signedSpeed = -spinSpeed;
        break;
      default:
        signedSpeed = 0;
        break;
    } 
    // Any direction digit other than 1 or 2 leaves the hazard with zero spin.
    objectStates[slot][22] = signedSpeed;
    objectStates[slot][5] = sweepAngle;
    objectStates[slot][7] = armWidth;
    objectStates[slot][0] = 0;
    objectStates[slot][3] = 0;
    objectStates[slot][10] = hitDelay;
    objectStates[slot][9] = hitRange;
    // The arc length is the radius scaled by the sweep as a fraction of a full turn; e.g. radius
    // 720 with a 90-degree sweep gives 180.
    objectStates[slot][6] = radius * sweepAngle / 360;
    objectStates[slot][8] = 0;
    objectStates[slot][11] = 0;
    objectStates[slot][12] = 0;
    return slot;
  }

  
  private static void updateRotatingHazard(int slot) {
    // A hazard does nothing until startHazard sets a non-zero active flag, and readHazardState
    // reports nothing while the flag is zero.
    if (objectStates[slot][11] == 0)
      return; 
    rotateHazard(slot);
    moveHazard(slot);
    updateHazardShape(slot);
    if (hitsPlayer(slot))
      ball.tryStartEvent(11); 
  }

  
  public static final void startHazard(int slot, int state, int activeFlag, int duration) {
    objectStates[slot][11] = activeFlag;
    objectStates[slot][12] = duration;
    objectStates[slot][3] = state;
    // Starting a hazard resets its step counter, so calling this again restarts the run from the
    // new state.
    objectStates[slot][8] = 0;
  }

  
  public static final boolean readHazardState(int slot, int[] out) {
    if (objectStates[slot][11] == 0)
      return false; 
    out[0] = objectStates[slot][3];
    return true;
  }

    /** Characters of the bitmap font, in glyph-code order; GLYPH_COUNT is its length. */
    private static final String GLYPHS = "~ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789\u00a1\u00bf\u00c0\u00c1\u00c2\u00c3\u00c4\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00df%!\\'\"(),.:;?@_`|/-+* $#^";

    /** The a.bin entry that holds the font: font f draws glyph code c as its animation f * 2 * GLYPH_COUNT + c. */
    public static final int FONT_SPRITE = 2;

    public static final int LINE_HEIGHT = 20;


    /** A text block's bytes as a String; texts are stored as UTF-8. */
    public static final String decodeUtf8(byte[] data) {
        if (data == null) {
            return "";
        }
        try {
            return new String(data, "UTF-8");
        } catch (Exception e) {
            return new String(data);
        }
    }


    /** The glyph code of a character: lowercase draws as uppercase, and an unknown character as a space. */
    public static final int charToGlyph(char c) {
        int code = GLYPHS.indexOf(Character.toUpperCase(c));
        return code < 0 ? GLYPHS.indexOf(' ') : code;
    }


    /** Number of lines of a text: lines are separated by '\n'. */
    public static final int countLines(String text, int start, int width, boolean wrap) {
        int lines = 1;
        for (int i = start; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                lines++;
            }
        }
        return lines;
    }


    /** Draws animation anim of a.bin entry sprite at x, y, with the entry's image variant style. */
    public static final void drawGlyphImage(Graphics g, int anim, int x, int y, int style, int sprite) {
        drawTile(g, sprite, anim, 0, x, y, style);
    }


    /** Width in pixels of one glyph of a font: the width of the first part of its frame. */
    private static int glyphWidth(int code, int font) {
        int anim = font * 2 * GLYPH_COUNT + code;
        int frame = getCellId(FONT_SPRITE, anim, 0);
        if (frame < 0 || frameCommands[FONT_SPRITE][frame].length == 0) {
            return 0;
        }
        return imageRegions[FONT_SPRITE][(frameCommands[FONT_SPRITE][frame][0] & 255) * 4 + 2] & 255;
    }


    private static int lineWidth(String line, int font) {
        int width = 0;
        for (int i = 0; i < line.length(); i++) {
            width += glyphWidth(charToGlyph(line.charAt(i)), font);
        }
        return width;
    }


    public static final int measureTextWidth(String text) {
        return lineWidth(text, 1);
    }


    /**
     * Draws a text in the bitmap font, from character start, one line per '\n' up to maxLines, LINE_HEIGHT
     * pixels apart. anchor places each line: Graphics.HCENTER, LEFT or RIGHT of x.
     */
    public static final void drawText(Graphics g, String text, int start, int x, int y, int anchor, int maxLines,
            int width, boolean wrap, int font, int style) {
        int line = 0;
        int from = start;
        while (from <= text.length() && line < maxLines) {
            int end = text.indexOf('\n', from);
            if (end < 0) {
                end = text.length();
            }
            String part = text.substring(from, end);
            int lineX = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                lineX -= lineWidth(part, font) / 2;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                lineX -= lineWidth(part, font);
            }
            for (int i = 0; i < part.length(); i++) {
                int code = charToGlyph(part.charAt(i));
                drawGlyphImage(g, font * 2 * GLYPH_COUNT + code, lineX, y + line * LINE_HEIGHT, style, FONT_SPRITE);
                lineX += glyphWidth(code, font);
            }
            line++;
            from = end + 1;
        }
    }


    /**
     * Level entry (enterLevel, also the restart of dialogs 81/102): no script is left running and
     * the camera-countdown count that BallPlayer.updateIdleTimer keeps starts again from zero; no
     * script camera pan is left running (a restart from the pause menu can come mid-pan).
     */
    public static final void clearLevelState() {
        endScript();
        Camera.skip();
        countdownsFinished = 0;
    }


    /**
     * Level entry, after the world restarted: the world-step countdown of updateWorldStep starts
     * at zero, and no hint bubble is pending (resetGame has hidden both bubbles, so
     * drawHintBubbles would never set inputEnabled again).
     */
    public static final void resetFrameState() {
        shakeTimer = 0;
        inputEnabled = true;
    }


    /**
     * resetGame clears the slide counters of the results rows; this clears the footer's one,
     * footerStep, so the next results screen slides its footer in again.
     */
    public static final void resetResultsFooter() {
        footerStep = 0;
    }


    /**
     * Mode 24, the question (text 75) asked before a new game while no save exists, icons Yes (left)
     * and No (right). Yes plays the tutorial first, with hints on as main-menu row 2 does; gotoLevel
     * keeps the chosen level in lastLevel, so nextLevel at the tutorial's end returns to it. No
     * loads the chosen level (levelNumber) at once.
     */
    public static final void updateTutorialQuestion() {
        if (isKeyHeld(49184)) {
            hintsEnabled = true;
            gotoLevel(13);
        } else if (isKeyHeld(65536)) {
            startLevelLoading();
        }
        clearKeys();
    }


    /**
     * Mode 28, tutorial complete (text 77); the blinking text 12 is the results screen's prompt,
     * so the same FIRE or '5' (16416) goes on. After the new-game tutorial (offered in mode 24,
     * intro not seen yet) play continues with the level chosen before it; from main-menu row 2,
     * which sets introSeen, or with no level to return to, the game goes back to the main menu.
     */
    public static final void updateTutorialComplete() {
        if (!isKeyHeld(16416)) {
            return;
        }
        clearKeys();
        if (introSeen || lastLevel < 1 || lastLevel > 12) {
            changeState(21);
            loadProgress = 0;
        } else {
            nextLevel();
        }
    }


    /** Mode 29 (text 76; no visible changeState(29)): OK or Back closes the text and play resumes. */
    public static final void updateNoticeDialog() {
        if (isKeyHeld(49184) || isKeyHeld(65536)) {
            clearKeys();
            changeState(2);
        }
    }


    /**
     * Starts script id of SCRIPTS, its (command, argument) pairs ending with command -1. Called
     * on arrival at eventPosition (mode 26), after the switch to mode 25. An id outside the table
     * ends at once in runScriptStep.
     */
    public static final void startScript(int id) {
        scriptIndex = id;
        scriptLine = 0;
        commandFrames = 0;
        ball.clearMotion();
        clearKeys();
    }


    /**
     * Mode 25: the world runs without player input, as in mode 26, and the script advances one
     * command when the current one is done. Commands: 1 shows hint text arg (0 hides the bubbles);
     * 2 waits for a key of SCRIPT_KEY_MASKS[arg]; 8 waits arg frames; 4, 10 and 11 pan the camera to grid
     * cell arg and wait for it to arrive (FIRE/5 may then end the pan, BallPlayer.updateIdleTimer);
     * 3 and 5 end the pan; 6 and 7, each after a FIRE wait, hide the bubbles; 9 passes. At the end
     * (or with no script) play resumes in mode 2. The step is read before the world tick, which
     * would consume FIRE (BallPlayer.updateIdleTimer).
     */
    public final void runScriptStep() {
        if (pauseGame(false)) {
            return;
        }
        if (scriptIndex < 0 || scriptIndex >= SCRIPTS.length || scriptLine + 1 >= SCRIPTS[scriptIndex].length
                || SCRIPTS[scriptIndex][scriptLine] < 0) {
            endScript();
            changeState(2);
        } else {
            int arg = SCRIPTS[scriptIndex][scriptLine + 1];
            boolean done = true;
            switch (SCRIPTS[scriptIndex][scriptLine]) {
                case 1:
                    if (arg == 0) {
                        closeHintBubbles();
                    } else {
                        showDialog(arg, false, false);
                    }
                    break;
                case 2:
                    done = false;
                    for (int i = 0; i < SCRIPT_KEY_MASKS[arg].length; i++) {
                        done |= isKeyHeld(SCRIPT_KEY_MASKS[arg][i]);
                    }
                    if (done) {
                        clearKeys();
                    }
                    break;
                case 8:
                    done = ++commandFrames >= arg;
                    break;
                case 4:
                case 10:
                case 11:
                    // a camera pan to grid cell arg (setCameraOffsetFromGrid); the script goes on once it has arrived
                    if (commandFrames++ == 0) {
                        Camera.pan(arg);
                    }
                    Camera.updateScroll();
                    done = !Camera.scrolling;
                    break;
                case 3:
                case 5:
                    // the pan ends: the camera follows the ball again
                    Camera.skip();
                    break;
                case 6:
                case 7:
                    // the script's last bubble, acknowledged with FIRE or 5, goes
                    closeHintBubbles();
                    break;
                default:
                    break;
            }
            if (done) {
                scriptLine += 2;
                commandFrames = 0;
            }
        }
        ball.controlHintOn = false;
        tickWorld();
        updateFrame();
    }


    /** Ends the running script (mode 25): before a restart or quit from the pause menu, at its end. */
    public static final void endScript() {
        scriptIndex = -1;
        scriptLine = 0;
        commandFrames = 0;
    }


    /**
     * startGameEnding, at the final goal: the ball stops where it is, hints and bubbles go, and no key
     * is left held, before mode 32 plays the ending jingle and then loads level 14.
     */
    public static final void prepareScene() {
        clearKeys();
        ball.clearMotion();
        ball.controlHintOn = false;
        ball.setHint(false, 0);
        closeHintBubbles();
    }


    /**
     * Sound bank for the menu (part 1) or a level (part 2). The first call reads /sound.bin
     * (loadSounds); later calls, which follow releaseSounds, only prepare the WAV effect players
     * again from the clips kept in memory.
     */
    public final void loadSoundBank(int part) throws Exception {
        if (soundClips == null || soundPlayers == null) {
            loadSounds();
            return;
        }
        for (int i = 0; i < soundPlayerCount && i < soundClips.length; i++) {
            // 'R' (82) marks a WAV clip; MIDI clips get the music player only when played
            if (soundClips[i] != null && soundClips[i].length > 0 && soundClips[i][0] == 82) {
                loadSoundPlayer(i);
            }
        }
    }


    /**
     * Closes the effect players. The clip bytes stay, so playSound can rebuild a player; the
     * music player is left to stopSound.
     */
    public static final void releaseSounds() {
        if (soundPlayers == null) {
            return;
        }
        for (int i = 0; i < soundPlayers.length; i++) {
            releaseSoundPlayer(i);
        }
        lastSfxIndex = -1;
    }


    /** The level countdown is cleared; a level load sets it again from the level file. */
    public static final void resetLevelTimer() {
        timeLeftMs = 0L;
        timeLimitMs = 0L;
    }


    /** Sets balanceHintTimer (30 at start-up and on each return to the menu), which BallPlayer reads as its balance-ride hint timer. */
    public static final void setBalanceHintTimer(int delay) {
        balanceHintTimer = delay;
    }


    /**
     * Per-level state set up before a level's resources stream in: the visible list and the
     * effects of the last level are emptied.
     */
    public static final void initLevelState() {
        for (int i = 0; i < visibleSprites.length; i++) {
            visibleSprites[i] = null;
        }
        visibleSpriteCount = 0;
        ballDrawn = false;
        blinkTick = 0;
        resetEffects();
    }


    /** Puts the level's sprites around the start view into the depth-sorted visible list. */
    public static final void spawnEntities(int level) {
        // drawMap collects again whenever the view leaves the active area, so a failure here
        // must not stall the loader on this step.
        try {
            updateActiveRect();
            collectVisible();
        } catch (Exception e) {
            e.printStackTrace();
            visibleSpriteCount = 0;
        }
    }


    public static final void resetEffects() {
        for (int i = 0; i < Effects.count; i++) {
            Effects.items[i] = null;
        }
        Effects.count = 0;
    }


    /** 0xRRGGBB from three channels, each clamped to 0..255. */
    public static final int packColor(int r, int g, int b) {
        r = r < 0 ? 0 : r > 255 ? 255 : r;
        g = g < 0 ? 0 : g > 255 ? 255 : g;
        b = b < 0 ? 0 : b > 255 ? 255 : b;
        return r << 16 | g << 8 | b;
    }


    /**
     * Starts a one-shot effect sprite: animation animId of sprite set animSet at a copy of pos.
     * It lives in Effects until its animation has played once (Effects.removeFinished); when the list is
     * full the oldest effect makes room.
     */
    public static final void createSprite(int[] pos, int animSet, int animId) {
        Sprite effect = new Sprite();
        effect.setAnim(animSet, animId);
        effect.setPosition(pos);
        effect.bounds = effect.getBoundingBox();
        effect.depthOffset = computeDepthKey(effect.position);
        if (Effects.count >= Effects.items.length) {
            System.arraycopy(Effects.items, 1, Effects.items, 0, Effects.items.length - 1);
            Effects.count = Effects.items.length - 1;
        }
        Effects.items[Effects.count++] = effect;
    }


    /**
     * Depth key of a world position: x + y + 2z, the same measure Sprite.compareDepth sorts by
     * (larger is nearer the viewer). Positions inside the level give a key of 0 or more.
     */
    public static final int computeDepthKey(int[] pos) {
        return pos[0] + pos[1] + 2 * pos[2];
    }


    /** Draws the first cell of animation anim of a.bin entry entry at screen x, y, with image variant 0. */
    public static final void drawAnimFrame(Graphics g, int entry, int anim, int x, int y) {
        drawTile(g, entry, anim, 0, x, y, 0);
    }


    /** Slot type 5 has no state: it stays where it was placed and is freed once its animation has played once. */
    private static void updateCycleSlot(int slot) {
        if (isAnimationFinished(slot)) {
            freeObjectSlot(slot);
        }
    }


    /*
     * Rotating hazard (slot type 3, spawnRotatingHazard): an arm of balls turning around the slot
     * position in the ground plane (world x, y). The arm points at angle [1] + [0] degrees and
     * reaches [2] units out; with a sweep [5] below 360 it swings between angles 0 and [5] and back,
     * otherwise it turns full circles. updateHazardShape keeps its direction in [13], [14] (8.8).
     */

    /** Turns the arm by the signed spin speed; a partial sweep reverses the spin at either end. */
    private static void rotateHazard(int slot) {
        int[] hazard = objectStates[slot];
        hazard[0] += hazard[22];
        if (hazard[5] <= 0 || hazard[5] >= 360) {
            hazard[0] %= 360;
            return;
        }
        if (hazard[0] < 0 || hazard[0] > hazard[5]) {
            hazard[0] = hazard[0] < 0 ? 0 : hazard[5];
            hazard[22] = -hazard[22];
            hazard[4] = 3 - hazard[4];
        }
    }


    /** Counts the steps of the run started by startHazard; the hazard stops once its duration (if any) is over. */
    private static void moveHazard(int slot) {
        int[] hazard = objectStates[slot];
        hazard[8]++;
        if (hazard[12] > 0 && hazard[8] >= hazard[12]) {
            hazard[11] = 0;
        }
    }


    /** The arm direction as 8.8 cos and sin: [13], [14]. */
    private static void updateHazardShape(int slot) {
        int[] hazard = objectStates[slot];
        hazard[13] = cosDegrees(hazard[1] + hazard[0]);
        hazard[14] = sinDegrees(hazard[1] + hazard[0]);
    }


    /**
     * True when the player can be hit (not dead or busy), the hit delay [10] has passed, and the
     * player is along the arm (0..radius), at most half the arm width [7] beside it and at most the
     * hit range [9] above or below it.
     */
    private static boolean hitsPlayer(int slot) {
        int[] hazard = objectStates[slot];
        if (ball.dead || ball.busy || hazard[8] < hazard[10]) {
            return false;
        }
        int dx = ball.position[0] - objectSlots[slot][1];
        int dy = ball.position[1] - objectSlots[slot][2];
        int along = (dx * hazard[13] + dy * hazard[14]) >> 8;
        int side = (dy * hazard[13] - dx * hazard[14]) >> 8;
        return along >= 0 && along <= hazard[2] && Math.abs(side) * 2 <= hazard[7]
                && Math.abs(ball.position[2] - objectSlots[slot][3]) <= hazard[9];
    }


    /** Draws the arm as copies of the slot's sprite frame, one arm width apart from the centre out to the radius. */
    private static void drawRotator(Graphics g, int slot) {
        if (objectSlots[slot][12] != currentLayer) {
            return;
        }
        updateHazardShape(slot);
        int[] hazard = objectStates[slot];
        int step = hazard[7] > 0 ? hazard[7] : 256;
        int[] pos = new int[3];
        for (int d = 0; d <= hazard[2]; d += step) {
            pos[0] = objectSlots[slot][1] + ((d * hazard[13]) >> 8);
            pos[1] = objectSlots[slot][2] + ((d * hazard[14]) >> 8);
            pos[2] = objectSlots[slot][3];
            drawSprite(g, objectSlots[slot][5], objectSlots[slot][6], objectSlots[slot][7], pos, objectSlots[slot][11]);
        }
    }

    /** In the tutorial, a restart leaves the jump unqueued while this is set. */
    public static boolean jumpLocked;

    /** Set on a death or a hit, cleared when the controls are given back. */
    public static boolean inputLocked;

    /** Switch bits that path event type 3 tests. */
    public static int switchFlags;

    /** Items collected in the level, tested by path event type 4. */
    public static int itemCount;

    /** The two-countdown sequence that leads to the scripted mode 25. */
    public static boolean countdownActive;

    public static boolean countdownDone;


    /** Clears what the ball has collected and switched on, when the level restarts. */
    public static final void resetItems() {
        itemCount = 0;
        switchFlags = 0;
    }


    /** Path event type 1: runs script id where the ball stands (mode 26 arrives at once, then mode 25). */
    public static final void triggerScript(int id) {
        scriptId = id;
        eventPosition = new int[] {ball.position[0], ball.position[1], ball.position[2]};
        changeState(26);
    }


    /** Vibrates the phone for the given number of 100 ms pulses. */
    public static final void vibrate(int pulses) {
        Display.getDisplay(GloftTRMA.instance).vibrate(pulses * 100);
    }


    /**
     * Static level objects that act when the ball touches them (the level file's static-object
     * records, staticSprites). The record's extra bytes say what it is: byte 0 the kind, byte 1 an
     * argument. Kinds: 1 gem, 2 special item, 3 bonus item, 4 goal, 5 hazard (a hit), 6 checkpoint
     * (argument = checkpoint index the ball respawns at from then on). The loader keeps the kind in
     * objectKind, so findObjectIndex(4, 0) finds the goal when the level ends (BallPlayer, mode 3).
     */
    public static final int OBJ_GEM = 1;

    public static final int OBJ_SPECIAL = 2;

    public static final int OBJ_BONUS = 3;

    public static final int OBJ_GOAL = 4;

    public static final int OBJ_HAZARD = 5;

    public static final int OBJ_CHECKPOINT = 6;


    /**
     * Once per world step (updateWorldStep): in play, the objects the ball touches act; at the
     * end of a level (mode 3), the goal runs the tally that updateGoalTally waits for.
     */
    public static final void updateLevelObjects() {
        if (ball == null) {
            return;
        }
        if (gameMode == 3) {
            updateGoal();
            return;
        }
        for (int i = 0; i < staticSpriteCount && staticSprites != null; i++) {
            Sprite object = staticSprites[i];
            if (object == null || object.extraData == null || object.extraData.length == 0) {
                continue;
            }
            if (gameMode != 2 || object.dead || ball.dead || !ball.canInteract()
                    || !isWithinRadius3D(ball.position, object.position, 256)) {
                continue;
            }
            touchObject(object);
        }
    }


    /** What a touched object does; items and the goal are used up, a hazard stays. */
    public static final void touchObject(Sprite object) {
        switch (object.objectKind) {
            case OBJ_GEM:
                object.dead = true;
                // flies to the HUD and is counted when it lands (updatePickup, anim 1 = gem)
                if (spawnPickup(object.position, object.position, 1, 0, 0, false) < 0) {
                    ball.gemCount++;
                }
                showHudSlot(1);
                break;
            case OBJ_SPECIAL:
                object.dead = true;
                ball.specialCount++;
                showHudSlot(2);
                break;
            case OBJ_BONUS:
                object.dead = true;
                // anim 6 = bonus item, counted in bonusCount when it lands
                if (spawnPickup(object.position, object.position, 6, 0, 0, false) < 0) {
                    ball.bonusCount++;
                }
                showHudSlot(3);
                break;
            case OBJ_GOAL:
                // stays in the visible list: findObjectIndex(4, 0) picks it as the tally target
                object.setAnimId(1);
                if (levelNumber == 12) {
                    // the last story level's goal ends the game: ending jingle, then level 14
                    startGameEnding();
                } else {
                    // action 21: markFinished, the ball rolls onto the goal, tally (mode 3)
                    ball.queueAction(21, new int[] {object.position[0], object.position[1], object.position[2]});
                }
                break;
            case OBJ_HAZARD:
                // a hit costs gems, then 30 frames of invulnerability (refused while flashing)
                ball.tryStartEvent(0);
                break;
            case OBJ_CHECKPOINT:
                if (object.extraData.length > 1 && checkpoints != null && object.extraData[1] < checkpoints.length) {
                    ball.checkpointIndex = object.extraData[1];
                }
                break;
        }
    }


    /**
     * Mode 3 after markFinished (even levelFlags): once the ball is on the goal the counters
     * drain into it (tallyActive, updateGoalTally); when they are empty updateGoalTally plays the goal's
     * animation 2, then 3 here, and when that ends (goalAnimDone) the tally is over and updateGoalTally
     * goes to the results (tallyFinished).
     */
    public static final void updateGoal() {
        if (goalSprite == null || goalPosition == null) {
            return;
        }
        if (!tallyActive && ball.position[0] == goalPosition[0] && ball.position[1] == goalPosition[1]) {
            tallyActive = true;
        }
        if (tallyActive && goalSprite.animId == 2 && goalSprite.animDone) {
            goalSprite.setAnimId(3);
        }
        if (goalAnimDone) {
            tallyFinished = true;
        }
    }


    /** The game loop started by startThread; a resume (startApp after pauseApp) does not start a second one. */
    private static Thread gameThread;
}
