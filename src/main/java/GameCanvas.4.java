import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    public static final int[] accentColor = {91, 91, 221};
    public static GameCanvas instance;
    public boolean exitRequested = false;
    public static Random random = null;
    public static boolean paused;
    public int redrawFrames;
    public static int gameMode = 8;
    public static BallPlayer world;
    public static int moveX;
    public static int moveY;
    public static int keysHeld;
    public static int keysReleased;
    public static boolean animating;
    public static boolean cutsceneActive = false;
    public static boolean enemiesDestroyed;
    public static boolean keyCountActive;
    public static int lastKey;
    public static int countedKeys;
    public static int keyPressCount;
    public static int frameCount;
    public static int cameraX;
    public static int cameraY;
    public static Sprite menuSprite;
    public static Sprite cursorSprite;
    public static Sprite[] slotSprites = new Sprite[3];
    public static int menuOption;
    public static long startTime;
    public static int controlMode = 0;
    public static int[] palette;
    public static boolean vibrationOn = true;
    public static boolean firstLaunch = true;
    public static int frameRate = 30;
    public static boolean bonusUnlocked;
    public static boolean collisionEnabled;
    public static boolean soundReady;
    public static int currentLevel;
    public static Image logoImage = null;
    public static Image splashImage = null;
    public static Image[][] menuBackgrounds = (Image[][]) null;
    public static int textScroll;
    public static int textLines;
    public static long[] bubbleStartTimes = new long[3];
    public static boolean[] bubbleActive = new boolean[3];
    public static int animFrame;
    public static boolean[] collected;
    public static boolean flashing;
    public static int loadStep;
    public static boolean redrawNeeded;
    public static short[] glyphIndex;
    public static int[][] collisionMap;
    public String statusText = "";
    public static long lastKeyPressTime;
    public static boolean softKeyTapped;
    public static boolean ignoreNextShow;
    public static final int[] sineTable;
    public int lastSubScreen;
    public int lastMenuScreen;
    public int lastGameMode;
    public static int subScreen;
    public static int levelPage;
    public static int menuSelection;
    public static int menuScreen;
    public static final byte[][] labelLayout;
    public static int[] labelTextIds;
    public static boolean savedMusicOn;
    public static boolean savedSoundOn;
    public static boolean savedVibrationOn;
    public static int selectedLevel;
    public static int scoreTotal;
    public static int unlockProgress;
    public static int pauseTimer;
    public static int bonusCount;
    public static int livesLeft;
    public static int selectedLevelIndex;
    public static boolean soundOn;
    public static boolean musicOn;
    public static Player musicPlayer;
    public static long musicStartMs;
    public static int soundEffectId;
    public static int musicId;
    public static int pausedMusicId;
    public static boolean resumeMusic;
    public static byte[][] texts;
    private static int overlayState;
    public static int levelCount;
    public static int[] levelScores;
    public static int[] levelRanks;

    public static final int getTileTypeAt(int map, int x, int y) {
        return getTileType(map, getTileIndex(map, x, y));
    }

    // tile data bits 10..13
    public static final int getTileShape(int map, int tile) {
        return (getTileData(map, tile) & 0x3c00) >> 10;
    }

    // tile data bits 22..27
    public static final int getTileType(int map, int tile) {
        return (getTileData(map, tile) & 0xfc00000) >> 22;
    }

    // tile data bits 6..9
    public static final int getTileVariant(int map, int tile) {
        return (getTileData(map, tile) & 0x3c0) >> 6;
    }

    // tile data bit 29
    public static final boolean isTileSolid(int map, int tile) {
        if ((getTileData(map, tile) & 0x20000000) >> 29 > 0) {
            return true;
        }
        return false;
    }

    // tile data bit 28 of the tile at the given position
    public static final boolean isTileHazardAt(int map, int x, int y) {
        if ((getTileData(map, getTileIndex(map, x, y)) & 0x10000000) != 0) {
            return true;
        }
        return false;
    }

    public final void readMoveInput() {
        // Each direction mask joins a direction bit with a digit bit: 4100 is up or 2, 8448 down
        // or 8, 1040 left or 4, 2112 right or 6. Later checks win, so holding up and down together
        // moves down.
        if (isKeyHeld(4100)) {
            moveY = -256;
        }
        if (isKeyHeld(8448)) {
            moveY = 256;
        }
        if (isKeyHeld(1040)) {
            moveX = -256;
        }
        if (isKeyHeld(2112)) {
            moveX = 256;
        }
        // diagonals: 181 is about 256 / sqrt(2)
        if (isKeyHeld(2) && controlMode == 0) {
            moveX = -181;
            moveY = -181;
        }
        if (isKeyHeld(8) && controlMode == 0) {
            moveX = 181;
            moveY = -181;
        }
        if (isKeyHeld(128) && controlMode == 0) {
            moveX = -181;
            moveY = 181;
        }
        if (isKeyHeld(512) && controlMode == 0) {
            moveX = 181;
            moveY = 181;
        }
        // '#' sets the action timer to 30, about one second at the default frame rate of 30.
        if (isKeyHeld(262144)) {
            world.actionTimer = 30;
        }
    }

    public static final void startKeyCount(int keys) {
        keyCountActive = true;
        countedKeys = keys;
        keyPressCount = 0;
    }

    /**
     * True if any bit of the mask is held, so a combined mask such as 4100 matches either key.
     */
    public static final boolean isKeyHeld(int key) {
        if ((keysHeld & key) != 0) {
            return true;
        }
        return false;
    }

    public static final void clearKeys() {
        keysHeld = 0;
        keysReleased = 0;
    }

    public final void keyPressed(int keyCode) {
        lastKeyPressTime = System.currentTimeMillis();
        if (animating) {
            return;
        }
        int button = keyCodeToButton(keyCode);
        if (cutsceneActive) {
            // During a cutscene only the two soft key bits get through; every other key maps to 0
            // and has no effect.
            button = maskSoftKeys(button);
        }
        lastKey = button;
        // Only keys in the countedKeys mask raise keyPressCount, and only after startKeyCount has
        // armed it.
        if (keyCountActive && (countedKeys & button) != 0) {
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
        if (keyCode == -6 && System.currentTimeMillis() - lastKeyPressTime < 100L) {
            softKeyTapped = true;
            return;
        }
        if (animating) {
            return;
        }
        int button = keyCodeToButton(keyCode);
        if (cutsceneActive) {
            button = maskSoftKeys(button);
        }
        keysReleased |= button;
        // Clears every bit in keysReleased from keysHeld, not only this button, so a bit released
        // earlier and still in keysReleased stays cleared until clearKeys runs.
        keysHeld &= ~keysReleased;
        handleCodeKey(button);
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
        int ret = 0;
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
                ret = 4096;
                break;
            case 2:
                ret = 1024;
                break;
            case 5:
                ret = 2048;
                break;
            case 6:
                ret = 8192;
                break;
            default:
                break;
        }
        return ret;
    }

    // the first call only marks the request, the second one quits
    public final void requestExit() {
        // Nothing else clears exitRequested here, so every call after the first ends the MIDlet.
        if (!this.exitRequested) {
            this.exitRequested = true;
            return;
        }
        ((MIDlet) GloftTRMA.instance).notifyDestroyed();
    }

    public final void hideNotify() {
        // statusText is reset once it exceeds 20 characters, so the " h" and " s" markers cannot
        // grow without bound.
        if (this.statusText.length() > 20) {
            this.statusText = "";
        }

        this.statusText = new StringBuffer().append(this.statusText).append(" h").toString();

        // A hide within 800 ms of musicStartMs is treated as caused by starting playback, so the
        // game is not paused and the matching showNotify is skipped through ignoreNextShow.
        if (System.currentTimeMillis() - musicStartMs < 800L) {
            ignoreNextShow = true;
            return;
        }
        paused = true;
        // The music id is kept in pausedMusicId and resumeMusic is set only if it was still
        // playing, so the player can be stopped and released here.
        if (musicId >= 0) {
            pausedMusicId = musicId;
            if (isSoundPlaying(musicId)) {
                resumeMusic = true;
            }
            stopSound(musicId);
            releaseSound(musicId);
        }
    }

    public final void showNotify() {
        if (this.statusText.length() > 20) {
            this.statusText = "";
        }
        this.statusText = new StringBuffer().append(this.statusText).append(" s").toString();
        if (ignoreNextShow) {
            ignoreNextShow = false;
            return;
        }
        redrawNeeded = true;

        // Two frames are redrawn after returning to view, but only one in mode 5.
        redrawFrames = 2;
        if (gameMode == 5) {
            redrawFrames = 1;
        }
        // In modes 2, 15, 25 and 26 returning to view forces full screen and puts the selection on
        // entry 2, unless the screen is flashing.
        if ((gameMode == 2 || gameMode == 15 || gameMode == 25 || gameMode == 26) && !flashing) {
            setFullScreen(true);
            menuSelection = 2;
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

    public static final int randomRange(int i, int j) {
        // Gives a value from i to j inclusive. Math.abs of Integer.MIN_VALUE stays negative, which
        // can give a value below i.
        return Math.abs(random.nextInt()) % (j - i + 1) + i;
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
            return sineTable[10];
        } else {
            int i = angle / 9;
            angle %= 9;
            int j = sineTable[i + 1];
            int k = sineTable[i];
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
        if (lastSubScreen != subScreen || lastMenuScreen != menuScreen || lastGameMode != gameMode) {
            lastSubScreen = subScreen;
            lastMenuScreen = menuScreen;
            lastGameMode = gameMode;
            redrawNeeded = true;
        }
    }

    /**
     * Only one key is reported per call, checked in this order, so up beats down and a direction
     * beats confirm.
     */
    public static final int pollNavKey(int count) {
        if (isKeyHeld(4100)) {
            menuSelection--;
            // Wraps the selection at both ends: from 0 going up it becomes count - 1. count must
            // be positive or the modulo throws.
            menuSelection = menuSelection < 0 ? count - 1 : menuSelection % count;
            redrawNeeded = true;
            return 4100;
        }
        if (isKeyHeld(8448)) {
            menuSelection++;
            menuSelection = menuSelection < 0 ? count - 1 : menuSelection % count;
            redrawNeeded = true;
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
                updateHelpScreen();
                break;
            case 4:
                updateAboutScreen();
                break;
            case 5:
                // 268435455 covers the low 28 bits, so any mapped key leaves the splash screen.
                if (isKeyHeld(268435455)) {
                    splashImage = null;
                    loadMenuBackground(1);
                    System.gc();
                    setMenuScreen(0);
                }
                break;
            case 7:
                updateOptionsMenu();
                break;
            case 8:
                updatePauseMenu();
                break;
            default:
                break;
        }
        // Music is updated on every menu frame except in these modes.
        if (gameMode != 6 && gameMode != 14 && gameMode != 2 && gameMode != 15 && gameMode != 25 && gameMode != 26 && gameMode != 7) {
            updateSound(musicId);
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
                paintHelpScreen(graphics);
                return;
            case 4:
                paintAboutScreen(graphics);
                return;
            case 5:
                graphics.drawImage(menuBackgrounds[0][getResourceVariant(34)], 0, 0, 20);
                graphics.drawImage(menuBackgrounds[1][getResourceVariant(34)], 0, menuBackgrounds[0][0].getHeight(), 20);
                // The vertical position uses the splash width rather than its height, so the image
                // is centred as if it were square.
                drawImage(graphics, splashImage, (240 - splashImage.getWidth()) / 2, (320 - splashImage.getWidth()) / 2 + 10, 20);
                paintSoftKeyLabel(graphics, 0, 83);
                return;
            case 7:
                paintOptionsMenu(graphics);
                return;
            case 8:
                if (gameMode != 7 && overlayState != 102) {
                    paintGameScene(graphics);
                } else {
                    paintLevel(graphics, cameraX, cameraY);
                    paintHud(graphics, 0);
                }
                paintPauseOverlay(graphics, overlayState);
                break;
            default:
                break;
        }
    }

    public final void drawLabelEntry(Graphics g, int x, int y, int textId, int align, int width, int style) {
        int labelY = y;
        String text = decodeText(texts[textId]);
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
        String text = decodeText(texts[textId]);
        if (textId == 5) {
            style = 2;
        }
        drawText(g, text, 0, x, labelY + 3, 1, 1, 30, false, 1, style);
    }

    // draws three labels of a row; each takes six layout bytes: x, y, align, width, index shift, style
    public final void drawLabelCarousel(Graphics g, int row, int offset, int x, int y) {
        for (int i = 0; i < 3; i++) {
            int labelX = x + labelLayout[row][6 * i + 0];
            int labelY = y + labelLayout[row][6 * i + 1];
            byte align = labelLayout[row][6 * i + 2];
            byte width = labelLayout[row][6 * i + 3];
            byte shift = labelLayout[row][6 * i + 4];
            byte style = labelLayout[row][6 * i + 5];
            int shifted = offset + shift;
            // Indices wrap over the nine entries in labelTextIds, but a negative sum always maps
            // to 8 whatever its value.
            int index = shifted < 0 ? 8 : shifted % 9;
            // The text id 8 entry is highlighted with style 5 once unlocked, or otherwise skipped
            // by stepping away from the centre: forward right of it, back on the left.
            if (labelTextIds[index] == 8) {
                if (bonusUnlocked) {
                    style = 5;
                } else if (i > 0) {
                    index++;
                } else {
                    index--;
                }
            }
            // On first launch the text id 4 entry is skipped the same way. The step is not
            // wrapped, so it relies on the layout keeping the index inside 0..8.
            if (firstLaunch && labelTextIds[index] == 4) {
                if (i > 0) {
                    index++;
                } else {
                    index--;
                }
            }
            drawLabelEntry(g, labelX, labelY, labelTextIds[index], align, width, style);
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
            setResourceVariant(34, variant);
        } catch (Exception e1) {
            // loading failures are ignored
        }
    }

    public final void drawLevelList(Graphics g, int column, int selectedRow, int x, int y) {
        int style = 0;
        for (int row = 0; row < 4; row++) {
            int levelIndex = levelPage * 4 + row;
            int textId = 32 + levelIndex;
            // Rows stop at the last level, so the final page may show fewer than four.
            if (levelIndex + 1 > levelCount) {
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
            if (row == selectedRow && levelIndex + 1 <= levelCount) {
                style = 1;
            }
            // levels 4 and 7 stay locked until enough progress is made
            if (levelIndex + 1 == 4 && unlockProgress < 3 || levelIndex + 1 == 7 && unlockProgress < 6) {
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
            if (levelScores[levelIndex] >= 0) {
                drawFrame(g, 0, levelRanks[levelIndex], 185, rowY);
            }
        }
        slotSprites[0].setActive(false);
    }

    public final void updateControlsMenu() {
        switch (pollNavKey(3)) {
            case 49184:
                controlMode = menuSelection;
                saveSettings();
                if (firstLaunch) {
                    saveProgress();
                }
                // falls through: confirming also leaves the screen
            case 65536:
                if (gameMode == 7) {
                    setMenuScreen(3);
                } else {
                    setMenuScreen(0);
                    menuSelection = 3;
                }
                break;
            default:
                break;
        }
        if (menuScreen == 0) {
            menuSprite.setAnimation(1);
        }
    }

    public final void updateOptionsMenu() {
        int key;
        switch (key = pollNavKey(3)) {
            case 1040:
            case 2112:
                switch (menuSelection) {
                    case 0:
                        musicOn = !musicOn;
                        break;
                    case 1:
                        soundOn = !soundOn;
                        break;
                    case 2:
                        // In mode 7, when isOptionLocked holds, vibration is forced on rather than
                        // toggled.
                        if (gameMode == 7 && isOptionLocked()) {
                            vibrationOn = true;
                        } else {
                            vibrationOn = !vibrationOn;
                        }
                        if (!vibrationOn) {
                            stopVibration();
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 49184:
                saveSettings();
                if (firstLaunch) {
                    saveProgress();
                }
                // falls through: confirming also leaves the screen
            case 65536:
                // cancelling restores the previous settings
                if (key == 65536) {
                    soundOn = savedSoundOn;
                    musicOn = savedMusicOn;
                    vibrationOn = savedVibrationOn;
                }
                if (gameMode == 7) {
                    setMenuScreen(3);
                } else {
                    setMenuScreen(0);
                    menuSelection = 5;
                }
                // Turning music or sound off takes effect as the menu closes by updating that
                // channel.
                if (!musicOn) {
                    updateSound(musicId);
                }
                if (!soundOn) {
                    updateSound(soundEffectId);
                }
                break;
            default:
                break;
        }
        if (menuScreen == 0) {
            menuSprite.setAnimation(1);
        }
    }

    public final void updateLevelSelect() {
        int pageCount;
        // With 4 levels per page, 9 levels give (9 - 1) / 4 + 1 = 3 pages. The count is capped at
        // 3 pages.
        if ((pageCount = (levelCount - 1) / 4 + 1) > 3) {
            pageCount = 3;
        }
        int rowCount;
        // Rows on the current page: 9 levels on page 2 leave 1 row. A full count or an exact
        // multiple of 4 gives 4.
        if ((rowCount = levelCount - levelPage * 4) > 4 || rowCount == 0) {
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
                    menuSelection = 0;
                    return;
                }
                break;
            case 49184:
                if (levelPage * 4 + menuSelection + 1 <= levelCount) {
                    selectedLevelIndex = levelPage * 4 + menuSelection;
                    selectedLevel = selectedLevelIndex + 1;
                    // Levels 4 and 7 cannot start before unlockProgress reaches 3 and 6, the same
                    // rule that greys them in the list.
                    if (selectedLevel == 4 && unlockProgress < 3 || selectedLevel == 7 && unlockProgress < 6) {
                        return;
                    }
                    // The first launch starts the game in mode 24 rather than 10.
                    if (firstLaunch) {
                        startGame(24);
                        return;
                    }
                    startGame(10);
                    return;
                }
                break;
            case 65536:
                {
                    subScreen = 0;
                    levelPage = 0;
                    setMenuScreen(0);
                    menuSprite.setAnimation(1);
                    break;
                }
            default:
                break;
        }
    }
}
