import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    public static final int[] BASE_COLOR = {91, 91, 221};
    public static GameCanvas instance;
    public boolean ready = false;
    public static Random random = null;
    public static boolean enabled;
    public static Hero hero;
    public static boolean refreshFlag;
    public static int stateTimer;
    public static int frameCounter;
    public static int keyCode;
    public static int offsetX;
    public static int offsetY;
    public static Entity activeEntity;
    public static Entity titleEntity;
    public static Entity mainEntity;
    public static Entity extraEntity;
    public static boolean levelStarted;
    public static int[] levelData;
    public static boolean startupFlag = true;
    public static boolean firstLevelLoad = true;
    public static boolean tutorialSeen;
    public static int[] levelAnimMasks;
    public static int[] menuAnimMasks = new int[2];
    public static boolean hasIGP;
    public static boolean carrierBuild;
    public static boolean musicOn;
    public static boolean soundOn;
    public static int timerValue;
    public static Image logoImage = null;
    public static Image backgroundImage = null;
    public static Image[][] spriteImages = null;
    public static int selection;
    public static boolean levelComplete;
    public static boolean levelFailed;
    public static int stateParam;
    public static int menuIndex;
    public static Image[][] animImages;
    public static byte[][][] frameData;
    public static int viewOffsetX;
    public static int viewOffsetY;
    public static int[][] tileData;
    public static short[][] tileFlags;
    public static int[] layerX;
    public static int[] layerY;
    public static int[][] layerInfo;
    public static int[] layerSizes;
    public static int[][][] objectData;
    public static int[][] objectPositions;
    public static int[][] objectParams;
    public static int[][] triggerData;
    public static int[][][] pathData;
    public static int levelWidth;
    public static int levelHeight;
    public int originX;
    public int originY;
    public int layerIndex;
    public static int menuCursor;
    public static int menuTop;
    public static int menuCount;
    public static int loadCounter;
    public static int subState;
    public static final byte[][] textData;
    public static int level;
    public static int lastLevel;
    public static int checkpoint;
    public static int lives;
    public static int[] randomTable;
    public static boolean earlyImageLoad;
    public static int bonusCount;
    public static int comboCount;
    public static int hitCount;
    public static int killCount;
    public static int timeLeft;
    public static int bestTime;
    public static int energy;
    public static int maxEnergy;
    public static int unlockProgress;
    public static int bonusTimer;
    public static DataInputStream resourceStream;
    public static int loadIndex;
    public static int streamPos;
    public static int resourceCount;
    public static int[] resourceOffsets;
    public static String versionInfo;
    public static int loadProgress;
    public static int levelTimer;
    public static int cameraX;
    public static int cameraY;
    public static Entity[] allEntities;
    public static Entity[] visibleEntities;
    public static int visibleCount;
    public static EntityGroup[] groupEntities;
    public static int groupCount;
    public static int entityCount;
    public static int[] activeRect;
    public static int activeMargin;
    public static int blinkTick;
    public static boolean heroDrawn;
    public static int[] boundsRect;
    public static int[] screenRect;
    public static int menuFlags;
    public static Image hudImage;
    public static Image overlayImage;
    public static int levelIndex;
    public static Player musicPlayer;
    public static byte[][] textBlocks;
    public static int maxLevelReached;
    public static int lastStoryLevel;
    public static final String[][] igpPropertyKeys;
    public static String[][] igpProperties;
    public static int cutsceneIndex;
    public static boolean resumeGame;

    // Loads the menu resources one step per call; loadProgress runs from 0 to 100.
    public final void loadMenuStep() {
        try {
            if (loadProgress < 5) {
                loadBaseData();
                loadProgress = 5;
            } else if (loadProgress == 5) {
                setStream(new DataInputStream("".getClass().getResourceAsStream("/b1.bin")));
                loadProgress += 4;
            } else if (loadProgress == 9) {
                readOffsetTable();
                loadProgress += 5;
                loadIndex = 0;
                streamPos = 0;
            } else if (loadProgress < 70) {
                int index = loadIndex;
                // Resources 0 to 3 are always loaded; the others only when their bit is set in the
                // menu mask.
                if (isBitSet(menuAnimMasks[0], menuAnimMasks[1], index) || index < 4) {
                    new StringBuffer().append("+++++loading anim gfx ").append(index).toString();
                    // The stream only moves forward, so the skip is the gap from the end of the
                    // last resource read to the start of this one. streamPos must be set to the
                    // end of this resource before the next skip.
                    skip((long) (resourceOffsets[index] - streamPos));
                    streamPos = resourceOffsets[index + 1];
                    loadAnim(index);
                    new StringBuffer().append("loading anim gfx").append(index).toString();
                    new StringBuffer().append("------loading anim gfx ").append(index).toString();
                    System.gc();
                }
                // Spreads the rest of the 70-point band evenly over the resources left: with
                // progress 14, resourceCount 30 and loadIndex 0, the step is 56 / 29 = 1. The
                // divisor stays positive only while loadIndex < resourceCount - 1.
                loadProgress += (70 - loadProgress) / (resourceCount - 1 - loadIndex++);
            } else if (loadProgress < 75) {
                setStream(null);
                System.gc();
                loadProgress = 75;
            } else if (loadProgress < 80) {
                loadMenuResources(1);
                loadProgress = 85;
            } else if (loadProgress < 90) {
                bonusTimerReset();
                loadProgress = 95;
            } else if (loadProgress == 95) {
                loadProgress += 5;
            } else if (loadProgress >= 100) {
                // The logo is dropped once the menu is fully loaded.
                logoImage = null;
                setState(13);
                loadProgress = 0;
                // Reads six groups of application properties. hasIGP is set when any group is not
                // empty.
                igpProperties = new String[6][];
                for (int i = 0; i < 6; i++) {
                    igpProperties[i] = new String[igpPropertyKeys[i].length];
                    for (int j = 0; j < igpPropertyKeys[i].length; j++) {
                        igpProperties[i][j] = ((MIDlet) GloftTRMA.instance).getAppProperty(igpPropertyKeys[i][j]);
                    }
                }
                hasIGP = false;
                for (int i = 0; i < 6; i++) {
                    if (!isIgpCategoryEmpty(i)) {
                        hasIGP = true;
                        break;
                    }
                }
                carrierBuild = false;
                System.out.println(new StringBuffer().append("m_hasIGP ").append(hasIGP).append(" CARRIER ").append(carrierBuild)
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
                if (isBitSet(menuAnimMasks[0], menuAnimMasks[1], i)) {
                    skip((long) (resourceOffsets[i] - streamPos));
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
        if (resourceStream != null) {
            resourceOffsets = null;
            resourceStream.close();
        }
        resourceStream = stream;
    }

    // Reads the resource count and the table of resource offsets.
    public static final void readOffsetTable() throws Exception {
        streamPos = 0;
        loadIndex = 0;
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
        return resourceStream.skip(count);
    }

    public static final byte readByte() throws Exception {
        return resourceStream.readByte();
    }

    public static final int read(byte[] buffer) throws Exception {
        return resourceStream.read(buffer);
    }

    public static final short readShort() throws Exception {
        return resourceStream.readShort();
    }

    public static final int readInt() throws Exception {
        return resourceStream.readInt();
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
        animImages[index] = createImages(data, index);
        // The palette choice depends on the resource and the current level. Resources 32 and 33
        // differ in level 12, and 13 differs in level 7.
        if (index == 32 && level == 12 || index == 13 && level == 7) {
            applyPalette(index, 1);
            return;
        }
        if (index == 33 && level == 12) {
            applyPalette(index, 0);
            return;
        }
        if (index == 33) {
            applyPalette(index, 2);
            return;
        }
        // firstLevelLoad is cleared when the first level finishes loading, so this palette only
        // applies before that.
        if (index == 4 && firstLevelLoad) {
            applyPalette(index, 1);
            return;
        }
        applyPalette(index, 0);
    }

    public static final void loadMainResources() throws Exception {
        setStream(new DataInputStream(instance.getClass().getResourceAsStream("/mrs.bin")));
        readHeader();
        readOffsetTable();
        // resourceOffsets[0] is always 0 and streamPos was just reset, so this skip moves by 0
        // bytes.
        skip((long) (resourceOffsets[0] - streamPos));
        int maskCount = readInt();
        levelAnimMasks = new int[maskCount];
        for (int i = 0; i < maskCount; i++) {
            levelAnimMasks[i] = readInt();
        }
        menuAnimMasks[0] = readInt();
        menuAnimMasks[1] = readInt();
        short blockCount = readShort();
        textBlocks = new byte[blockCount][];
        for (int i = 0; i < blockCount; i++) {
            short length = readShort();
            textBlocks[i] = new byte[length];
            read(textBlocks[i]);
        }
        setStream(null);
        String appVersion = ((MIDlet) GloftTRMA.instance).getAppProperty("MIDlet-Version");
        // put the MIDlet version into the "|VER" field of the version text
        versionInfo = decodeText(textBlocks[118]);
        int start = versionInfo.indexOf("|VER");
        int end = versionInfo.indexOf(124, start + 1);
        versionInfo = new StringBuffer().append(versionInfo.substring(0, start + 2)).append(appVersion)
                .append(versionInfo.substring(end)).toString();
        // The raw block is no longer needed once versionInfo is built.
        textBlocks[118] = null;
    }

    public final void initGame() throws Exception {
        loadMainResources();
        logoImage = loadImage("/logo.bin", 0);
        randomTable = new int[42];
        for (int i = 0; i < 42; i++) {
            randomTable[i] = randomInt(1);
        }
        setState(5);
        setFrameDelay(30);
    }

    public static final void releaseAnimImages() {
        for (int i = 4; i < 34; i++) {
            animImages[i] = null;
        }
        hudImage = null;
        overlayImage = null;
        System.gc();
    }

    public static final void releaseLevelData() {
        tileData = null;
        tileFlags = null;
        layerX = null;
        layerY = null;
        layerInfo = null;
        layerSizes = null;
        objectData = null;
        objectPositions = null;
        objectParams = null;
        pathData = null;
        triggerData = null;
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
                    if (spriteImages == null) {
                        loadImageSets(1);
                    }
                }
                loadProgress = 5;
                return;
            }
            if (loadProgress == 5) {
                // Bonus levels do not count toward maxLevelReached or lastStoryLevel; only levels
                // up to 12 set lastStoryLevel.
                if (!isBonusMode()) {
                    if (maxLevelReached < level) {
                        maxLevelReached = level;
                    }
                    if (level <= 12) {
                        lastStoryLevel = level;
                    }
                }
                initCamera();
                initLevelState();
                loadSoundBank(2);
                loadProgress += 5;
                return;
            }
            if (loadProgress == 10) {
                if (earlyImageLoad) {
                    playLevelSound();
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
                loadIndex = 0;
                streamPos = 0;
                return;
            }
            if (loadProgress < 74) {
                // Level resources start at index 4; slots 0 to 3 are left alone, and
                // releaseAnimImages never clears them.
                int index = loadIndex + 4;
                System.gc();
                // Each level has two ints in levelAnimMasks, at (level - 1) * 2 and the next slot.
                // level must be 1 or more here.
                if (isBitSet(levelAnimMasks[(level - 1) * 2], levelAnimMasks[(level - 1) * 2 + 1], index)) {
                    new StringBuffer().append("+++++loading anim gfx ").append(index).toString();
                    skip((long) (resourceOffsets[index] - streamPos));
                    streamPos = resourceOffsets[index + 1];
                    loadAnim(index);
                    new StringBuffer().append("loading anim gfx").append(index).toString();
                    new StringBuffer().append("-------loading anim gfx ").append(index).toString();
                }
                // Same spreading over the band up to 74. Indexes start at 4, so the divisor is
                // resourceCount - 4 - loadIndex; with progress 13, resourceCount 34 and loadIndex
                // 0, the step is 61 / 30 = 2.
                loadProgress += (74 - loadProgress) / (resourceCount - 4 - loadIndex++);
                return;
            }
            if (loadProgress < 75) {
                setStream(null);
                loadProgress = 80;
                return;
            }
            if (loadProgress == 80) {
                levelTimer = 0;
                buildLevel();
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
                spawnEntities(level);
                System.gc();
                loadProgress += 6;
                return;
            }
            if (loadProgress == 96) {
                hero = new Hero();
                System.gc();
                loadProgress += 4;
                return;
            }
            // Progress values not matched above do nothing until something moves them on.
            if (loadProgress != 100) {
                return;
            }
            clearKeys();
            offsetX = 0;
            offsetY = 0;
            setFocus((Entity) null, 0);
            startLevel();
            // Levels 1 (until the tutorial has been seen), 12 and 14 open a cutscene, state 33,
            // before play starts. Level 14 also turns off hero control.
            if (!tutorialSeen && level == 1) {
                cutsceneIndex = 0;
                setState(33);
            } else if (level == 12) {
                cutsceneIndex = 1;
                setState(33);
            } else if (level == 14) {
                cutsceneIndex = 2;
                setState(33);
                Hero.controlEnabled = false;
            }
            firstLevelLoad = false;
            mainEntity.enabled = false;
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    public static final void playLevelMusic() {
        if (level <= 4) {
            if (level == 4) {
                playMusic(11);
            } else {
                playMusic(10);
            }
        } else if (level <= 8) {
            if (level == 7) {
                playMusic(11);
            } else {
                playMusic(9);
            }
        } else if (level <= 12) {
            playMusic(12);
        }
        // In bonus mode this comes after the level choice, so it always overrides it with track
        // 10.
        if (isBonusMode()) {
            playMusic(10);
        }
    }

    // Reloads the menu after a level, one step per call.
    public final void reloadMenuStep() throws Exception {
        // Several steps only move the progress, so the load is spread over frames.
        if (loadProgress == 0) {
            unloadLevel();
            System.gc();
            if (earlyImageLoad) {
                loadImageSets(1);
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
                loadImageSets(1);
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
            titleEntity.setAction(1);
            return;
        }
        if (loadProgress == 100) {
            // resumeGame returns to state 30; otherwise the main menu opens with the cursor at the
            // top.
            if (resumeGame) {
                clearKeys();
                setState(30);
            } else {
                clearKeys();
                setState(6);
                selectMenu(0);
                menuCursor = 0;
                playMusic(11);
            }
            setFrameDelay(30);
        }
    }

    public static final void nextLevel() {
        unloadLevel();
        // After a story level the next one follows in order. After a later level, play returns to
        // lastLevel, moved forward by one outside bonus mode; past 12 it wraps to 1.
        if (level <= 12) {
            lastLevel = level;
            level++;
        } else {
            if (!isBonusMode()) {
                lastLevel++;
            }
            level = lastLevel;
        }
        if (level > 12) {
            level = 1;
        }
        // levels 4 and 7 are skipped until they are unlocked
        if (level == 4 && unlockProgress < 3 || level == 7 && unlockProgress < 6) {
            level++;
        }
        startLevelLoading();
    }

    public static final void gotoLevel(int newLevel) {
        unloadLevel();
        if (!isBonusMode()) {
            lastLevel = level;
        }
        level = newLevel;
        startLevelLoading();
    }

    public static final void startLevelLoading() {
        setState(10);
        loadCounter = 0;
        levelIndex = level - 1;
    }

    public static final void unloadLevel() {
        levelStarted = false;
        levelData = null;
        levelComplete = false;
        levelFailed = false;
        activeEntity = null;
        releaseSounds();
        releaseAnimImages();
        releaseLevelData();
        // The hero's target is cleared before the hero reference is dropped.
        if (hero != null) {
            hero.currentTarget = null;
        }
        hero = null;
        offsetX = 0;
        offsetY = 0;
        resetEffects();
        stopSound(8);
    }

    public static final void loadLevel() throws Exception {
        readLevel(level);
        setStream(null);
    }

    public static final int shade(int[] color) {
        int amount = dot(color, BASE_COLOR);
        int[] scaled = scale(amount, BASE_COLOR);
        return packColor(scaled[0], scaled[1], scaled[2]);
    }

    public final void prepareLevel() throws Exception {
        loadLevel();
        setState(9);
        if (!earlyImageLoad) {
            playLevelSound();
        }
    }

    // Area around the 272x336 view in which entities are kept active.
    public static final void updateActiveRect() {
        activeRect[0] = cameraX - activeMargin;
        activeRect[1] = cameraY - activeMargin;
        // 272 and 336 are the view width and height added to the camera position.
        activeRect[2] = cameraX + 272 + activeMargin;
        activeRect[3] = cameraY + 336 + activeMargin;
    }

    public final void drawEntities(Graphics graphics) {
        for (int i = 0; i < visibleCount; i++) {
            visibleEntities[i].drawBackground(graphics);
        }
        for (int i = 0; i < visibleCount; i++) {
            // Types of 100 and above are never drawn here. Type 36 is drawn even when it is off
            // screen.
            if (visibleEntities[i].type < 100 && !visibleEntities[i].isHidden()
                    && (isOnScreen(visibleEntities[i]) || visibleEntities[i].type == 36)) {
                // the hero is drawn just before the first entity in front of him
                if (!heroDrawn && visibleEntities[i].depthLayer >= 0 && hero.compareDepth(visibleEntities[i]) == 1) {
                    hero.draw(graphics);
                    heroDrawn = true;
                }
                if (visibleEntities[i].type == 22) {
                    visibleEntities[i].frameTick = blinkTick;
                }
                visibleEntities[i].draw(graphics);
            }
        }
        if (!heroDrawn) {
            hero.draw(graphics);
        }
        heroDrawn = false;
        // blinkTick counts 0 to 19; type 22 entities copy it as their frame.
        blinkTick = (blinkTick + 1) % 20;
        Effects.drawAll();
    }

    public static final void updateEntities() {
        for (int i = 0; i < visibleCount; i++) {
            if (!visibleEntities[i].removed) {
                visibleEntities[i].update();
            }
        }
        Effects.updateAll();
        for (int i = 0; i < groupCount; i++) {
            if (!((Entity) groupEntities[i]).removed) {
                groupEntities[i].update();
            }
        }
    }

    // Quicksort by drawing depth.
    public static final void sortEntities(Entity[] entities, int low, int high) {
        Entity pivot = entities[low];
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
        for (int i = 0; i < entityCount; i++) {
            if (!allEntities[i].removed && isActive(allEntities[i])) {
                visibleEntities[count++] = allEntities[i];
            }
        }
        visibleCount = count;
        addGroupEntities();
    }

    public static final void addGroupEntities() {
        int count = visibleCount;
        for (int i = 0; i < groupCount; i++) {
            int found = 0;
            if (isActive(groupEntities[i])) {
                // Linear search so that an entity already collected is not inserted twice.
                for (int j = 0; j < count; j++) {
                    if (visibleEntities[j] == groupEntities[i]) {
                        found = 1;
                    }
                }
                if (found == 0) {
                    insertSorted(visibleEntities, groupEntities[i], count);
                    count++;
                    // Types 8 and 19 record whether they are in view; the flag is cleared once
                    // they leave the active area.
                    if (((Entity) groupEntities[i]).type == 8 || ((Entity) groupEntities[i]).type == 19) {
                        ((Entity) groupEntities[i]).inView = true;
                    }
                }
            } else if (((Entity) groupEntities[i]).type == 8 || ((Entity) groupEntities[i]).type == 19) {
                ((Entity) groupEntities[i]).inView = false;
            }
        }
        for (int i = 0; i < Effects.count; i++) {
            if (!((Entity) Effects.items[i]).removed) {
                int found = 0;
                // Type 36 effects stay in the visible list even outside the active area.
                if (!isActive(Effects.items[i]) && ((Entity) Effects.items[i]).type != 36) {
                    ((Entity) Effects.items[i]).inView = false;
                } else {
                    for (int j = 0; j < count; j++) {
                        if (visibleEntities[j] == Effects.items[i]) {
                            found = 1;
                        }
                    }
                    if (found == 0) {
                        insertSorted(visibleEntities, Effects.items[i], count);
                        count++;
                        ((Entity) Effects.items[i]).inView = true;
                    }
                }
            }
        }
        visibleCount = count;
    }

    private static final boolean isActive(Entity entity) {
        return intersects(entity, activeRect);
    }

    private static final boolean isOnScreen(Entity entity) {
        return intersects(entity, screenRect);
    }

    private static final boolean intersects(Entity entity, int[] rect) {
        boundsRect[0] = (entity.bounds == null ? 0 : entity.bounds[0]) + entity.posX;
        boundsRect[1] = (entity.bounds == null ? 0 : entity.bounds[1]) + entity.posY;
        boundsRect[2] = (entity.bounds == null ? 0 : entity.bounds[2]) + entity.posX;
        boundsRect[3] = (entity.bounds == null ? 0 : entity.bounds[3]) + entity.posY;
        boolean hit = false;
        if (entity.getParts() == null) {
            if (entity.hasAnchor()) {
                int[] anchor = entity.anchor;
                int[] anchorRect = new int[4];
                // A 2x2 box around the anchor point, moved by the view offset, also counts as a
                // hit.
                anchorRect[0] = anchor[1] - 1 + viewOffsetX;
                anchorRect[1] = anchor[2] - 1 + viewOffsetY;
                anchorRect[2] = anchor[1] + 1 + viewOffsetX;
                anchorRect[3] = anchor[2] + 1 + viewOffsetY;
                hit = rectsOverlap(rect, boundsRect) || rectsOverlap(anchorRect, rect);
            } else {
                hit = rectsOverlap(rect, boundsRect);
            }
        } else {
            int count = 0;
            // Type 8 and type 19 in state 3 test every part. Other type 19 entities test only
            // partCount[0] parts; other types test none, so they never hit.
            if (entity.type != 8 && (entity.type != 19 || entity.state != 3)) {
                if (entity.type == 19) {
                    if (((EntityGroup) entity).partCount == null) {
                        ((EntityGroup) entity).partCount = new int[1];
                    }
                    count = ((EntityGroup) entity).partCount[0];
                }
            } else {
                count = entity.getParts().length;
            }
            // Parts are taken in pairs, so only every second part is tested. j % 2 adds x to the
            // left and right edges and y to the top and bottom.
            for (int i = 0; i < count; i += 2) {
                for (int j = 0; j < 4; j++) {
                    boundsRect[j] = entity.bounds[j] + entity.getParts()[i][j % 2];
                }
                if (hit = rectsOverlap(rect, boundsRect)) {
                    return hit;
                }
            }
        }
        return hit;
    }

    public static final void sortAllEntities() {
        sortEntities(allEntities, 0, allEntities.length - 1);
    }

    // Inserts the entity into the first count slots, keeping them sorted by depth.
    public static final void insertSorted(Entity[] entities, Entity entity, int count) {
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
}
