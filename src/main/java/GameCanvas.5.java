import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas
extends Canvas
implements Runnable {
    public static final int[] highlightColor = {91, 91, 221};
    public static GameCanvas instance;
    public static boolean running;
    public static int gameMode = 8;
    public static int savedScreen;
    public static World world;
    public static int frameCounter;
    public static int nextState;
    public static boolean cutsceneActive = false;
    public static boolean savedCutsceneActive;
    public static boolean redrawNeeded;
    public static int tickCount;
    public static int subState;
    public static int stateParam;
    public static int level;
    public static int viewX;
    public static int viewY;
    public static Sprite bossSprite;
    public static Sprite effectSprite;
    public static Sprite[] slotSprites = new Sprite[3];
    public static int energy;
    public static long elapsedMs;
    public static long bonusTimeMs;
    public static int difficulty = 0;
    public static boolean audioReady = true;
    public static boolean firstRun = true;
    public static boolean hasSave;
    public static int frameRate = 30;
    public static boolean buttonPressed;
    public static boolean collisionEnabled;
    public static boolean continueEnabled;
    public static boolean returnToMenu;
    public static int retryCount;
    public static Image[][] spriteSheets = (Image[][]) null;
    public static int animationTick;
    public static int fadeTimer;
    public static int bannerOffset;
    public static boolean[] dialogFlags;
    public static int enemyCount;
    public static int cursorX;
    public static int comboBonus;
    public static Image[][] tileImages;
    public static byte[][] fontData;
    public static int offsetX;
    public static int offsetY;
    public static int[][] collisionMap;
    public static int menuTransition;
    public static int column;
    public static int hitCount;
    public static int battleState;
    public static int currentLevel;
    private static boolean savedCameraFlag;
    public static int iconFrame;
    public static final int[] mainMenuTextIds;
    public static final int[] settingsTextIds;
    public static final int[] optionTextIds;
    public static int blinkPhase;
    public static int[] starOffsets;
    public static boolean overlayMode;
    public static final int[] slideOffsets;
    public static int timeRowStep;
    public static int ammoRowStep;
    public static int jumpRowStep;
    public static int penaltyRowStep;
    public static int totalRowStep;
    public static int footerStep;
    public static int timeScore;
    public static int ammoScore;
    public static int jumpScore;
    public static int bonusScore;
    public static int penaltyScore;
    public static int totalScore;
    public static int rank;
    public static int totalIdleCount;
    public static int scrollSpeed;
    public static boolean continueAfterText;
    public static int leftIcon;
    public static int rightIcon;
    public static int animFrame;
    public static String scrollText;
    public static int loadProgress;
    public static int loadStep;
    public static int loadTotal;
    public static int menuFrame;
    public static int pauseTick;
    public static int checkpoint;
    public static boolean doubleJump;
    public static boolean musicEnabled;
    public static Player player;
    public static int currentMusic;
    public static int pendingMusic;
    public static boolean musicStopped;
    public static final int emptyStarGlyph;
    public static final int fullStarGlyph;
    public static byte[][] resourceBlobs;
    public static int bestLevel;
    public static int lastPlayedLevel;
    public static int levelCount;
    public static int[] bestScores;
    public static int[] bestRanks;
    public static int[] bestAmmo;
    public static int[] bestIdleCounts;

    public final void handleFireKey() {
        switch (GameCanvas.readKey(2)) {
            case 49184: {
                // Row 1 cannot be chosen while continue is disabled, and paintMainMenu draws that
                // row in style 2.
                if (!continueEnabled && battleState == 1) {
                    return;
                }
                // Keeps the chosen row in level so that returning through menu row 6 can restore
                // it.
                level = battleState;
                GameCanvas.saveSettings();
                if (GameCanvas.firstRun) {
                    GameCanvas.resetProgress();
                }
                // When this screen was opened from menu row 6, confirming goes back to the main
                // menu at row 6 instead of starting level 1.
                if (returnToMenu) {
                    GameCanvas.openMenu(0);
                    battleState = 6;
                } else {
                    checkpoint = 0;
                    GameCanvas.currentLevel = 1;
                    GameCanvas.changeState(24);
                }
                returnToMenu = false;
                return;
            }
            case 65536: {
                menuTransition = 0;
                GameCanvas.openMenu(0);
                if (returnToMenu) {
                    battleState = 6;
                } else {
                    battleState = 0;
                }
                returnToMenu = false;
            }
        }
    }

    public final void handleNavKey() {
        cutsceneActive = false;
        switch (GameCanvas.readKey(6)) {
            case 49184: {
                switch (battleState) {
                    case 0: {
                        resumeFromPause();
                        break;
                    }
                    case 1: {
                        GameCanvas.openMenu(1);
                        battleState = difficulty;
                        break;
                    }
                    case 2: {
                        GameCanvas.openMenu(7);
                        battleState = 0;
                        break;
                    }
                    case 3: {
                        GameCanvas.showTextScreen(81);
                        break;
                    }
                    case 4: {
                        GameCanvas.showTextScreen(80);
                        break;
                    }
                    case 5: {
                        GameCanvas.showTextScreen(79);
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
        battleState = 0;
        GameCanvas.resetKeys();
        // The state is restored before the camera and cutscene flags, mirroring the order used in
        // pauseGame.
        GameCanvas.changeState(savedScreen);
        Camera.frameRecords = savedCameraFlag;
        cutsceneActive = savedCutsceneActive;
        // Levels 4 and 7 always restart sound 11. Other levels only replay the pending track if
        // the music had stopped. The pending track is then cleared to -1 so it is not played
        // twice.
        if (GameCanvas.currentLevel == 4 || GameCanvas.currentLevel == 7) {
            GameCanvas.playSound(11);
        } else {
            if (pendingMusic >= 0 && musicStopped) {
                GameCanvas.playSound(pendingMusic);
                pendingMusic = -1;
            }
        }
    }

    /**
     * Saves the camera flag, the current screen and the cutscene flag so that resumeFromPause can
     * restore them. Passing true forces the pause without the key and leaves the music playing.
     */
    private static boolean pauseGame(boolean bl) {
        // The values must be saved before changeState(7), because after that gameMode already
        // holds the pause state.
        if (GameCanvas.isKeyHeld(32768) || bl) {
            savedCameraFlag = Camera.frameRecords;
            savedScreen = GameCanvas.gameMode;
            GameCanvas.changeState(7);
            GameCanvas.openMenu(3);
            GameCanvas.resetKeys();
            savedCutsceneActive = cutsceneActive;
            cutsceneActive = false;
            if (!bl) {
                GameCanvas.stopSound(currentMusic);
            }
            return true;
        }
        return false;
    }

    public final void processKeyRepeat() {
        switch (menuTransition) {
            default: {
                return;
            }
            case 0: 
        }
        this.handleMenuKey();
    }

    public final void handleMenuKey() {
        int key = GameCanvas.readKey(9);
        switch (key) {
            case 4100: 
            case 8448: {
                // rows that are not available are skipped
                if (firstRun && battleState == 1 || !buttonPressed && battleState == 4) {
                    if (key == 8448) {
                        ++battleState;
                    } else {
                        --battleState;
                    }
                }
                // Records the scroll direction: 1 for down and 2 for up. processKeyRepeat only
                // reads keys again once this is back at 0.
                menuTransition = key == 8448 ? 1 : 2;
                return;
            }
            case 49184: {
                switch (battleState) {
                    case 0: {
                        if (!firstRun) {
                            GameCanvas.showTextScreen(82);
                            return;
                        }
                        GameCanvas.openMenu(4);
                        battleState = 0;
                        return;
                    }
                    case 8: {
                        GameCanvas.showTextScreen(79);
                        return;
                    }
                    case 7: {
                        GameCanvas.changeState(14);
                        GameCanvas.resetKeys();
                        return;
                    }
                    case 6: {
                        GameCanvas.openMenu(4);
                        battleState = level;
                        returnToMenu = true;
                        return;
                    }
                    case 5: {
                        GameCanvas.openMenu(7);
                        battleState = 0;
                        return;
                    }
                    case 4: {
                        GameCanvas.changeState(30);
                        return;
                    }
                    case 3: {
                        GameCanvas.openMenu(1);
                        battleState = difficulty;
                        return;
                    }
                    case 2: {
                        battleState = 0;
                        audioReady = true;
                        GameCanvas.goToLevel(13);
                        hasSave = true;
                        return;
                    }
                    case 1: {
                        GameCanvas.openMenu(2);
                        // Levels are shown 4 per column. Example: lastPlayedLevel 6 gives column
                        // 1, row 1. lastPlayedLevel must be at least 1.
                        column = (lastPlayedLevel - 1) / 4;
                        battleState = (lastPlayedLevel - 1) % 4;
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
        this.drawSlotGrid(graphics, column, battleState, 120, 160);
        this.drawScroller(graphics, column);
        // Each row is 30 pixels apart starting at y 160, so the marker follows battleState.
        GameCanvas.drawSpriteFrame(graphics, 0, 25, 160 + battleState * 30 + 7, ((Sprite)bossSprite).x);
        this.drawMenuRowsFocus();
    }

    public final void paintLevelIcon(Graphics graphics, int x, int y) {
        int style = 0;
        switch (column) {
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
        GameCanvas.drawText(graphics, GameCanvas.decodeUtf8(resourceBlobs[24 + column]), 0, x, y, 1, 1, 30, true, 1, style);
    }

    public final void drawScroller(Graphics graphics, int page) {
        if (bestLevel > 4) {
            // The frame index is wrapped before use, so it stays within this page's cell count
            // even if the page changes.
            iconFrame %= GameCanvas.getCellCount(30, page + 0);
            GameCanvas.drawTile(graphics, 30, page + 0, iconFrame++, 120, 104, column);
        }
        this.paintLevelIcon(graphics, 120, 110);
    }

    public final void paintMainMenu(Graphics graphics) {
        GameCanvas.paintBackground(graphics);
        if (!returnToMenu) {
            GameCanvas.drawText(graphics, GameCanvas.decodeUtf8(resourceBlobs[0]), 0, 120, 120, 1, 1, 30, false, 0, 0);
        }
        int y = 160;
        int row = 0;
        while (row < 2) {
            // The selected row is drawn in style 1. Row 1 is drawn in style 2 while continue is
            // unavailable.
            int style = battleState != row ? 0 : 1;
            if (!continueEnabled && row == 1) {
                style = 2;
            }
            GameCanvas.drawText(graphics, GameCanvas.decodeUtf8(resourceBlobs[mainMenuTextIds[row]]), 0, 120, y, 1, 1, 30, false, 1, style);
            y += 30;
            ++row;
        }
        this.drawMenuRowsFocus();
        GameCanvas.drawSpriteFrame(graphics, 0, 30, 160 + battleState * 30, ((Sprite)bossSprite).x);
    }

    public final void paintSettingsMenu(Graphics graphics) {
        if (GameCanvas.gameMode == 7) {
            this.drawMenu(graphics);
            GameCanvas.drawCenteredText(graphics, GameCanvas.decodeUtf8(resourceBlobs[6]));
        } else {
            GameCanvas.paintBackground(graphics);
        }
        int y = 110;
        int row = 0;
        while (row < 3) {
            int style = battleState != row ? 0 : 1;
            GameCanvas.drawText(graphics, GameCanvas.decodeUtf8(resourceBlobs[settingsTextIds[row]]), 0, 120, y, 1, 1, 30, false, 1, style);
            y += 30;
            ++row;
        }
        this.drawMenuRowsFocus();
        GameCanvas.drawSpriteFrame(graphics, 0, 30, 110 + battleState * 30, ((Sprite)bossSprite).x);
        effectSprite.setAnimation(battleState + 5);
        effectSprite.update(false);
        GameCanvas.setLevelFlag(0, 0);
        GameCanvas.drawSpriteFrame(graphics, 28, 120, 245, ((Sprite)effectSprite).x);
        GameCanvas.drawSpriteFrame(graphics, 0, 120, 255, ((Sprite)bossSprite).x);
    }

    public final void paintHighScores(Graphics graphics) {
        if (GameCanvas.gameMode == 7) {
            this.drawMenu(graphics);
            GameCanvas.drawCenteredText(graphics, GameCanvas.decodeUtf8(resourceBlobs[7]));
        } else {
            GameCanvas.paintBackground(graphics);
        }
        int y = 140;
        GameCanvas.drawSpriteFrame(graphics, 0, 25, 140 + battleState * 30, ((Sprite)bossSprite).x);
        int row = 0;
        while (row < 3) {
            int style = battleState != row ? 0 : 1;
            // In the pause menu, the option with text id 78 is drawn in style 2.
            if (GameCanvas.gameMode == 7 && GameCanvas.isInPauseMenu() && optionTextIds[row] == 78) {
                style = 2;
            }
            String value = "";
            switch (row) {
                case 0: {
                    value = musicEnabled ? GameCanvas.decodeUtf8(resourceBlobs[22]) : GameCanvas.decodeUtf8(resourceBlobs[23]);
                    break;
                }
                case 1: {
                    value = doubleJump ? GameCanvas.decodeUtf8(resourceBlobs[22]) : GameCanvas.decodeUtf8(resourceBlobs[23]);
                    break;
                }
                case 2: {
                    value = audioReady ? GameCanvas.decodeUtf8(resourceBlobs[22]) : GameCanvas.decodeUtf8(resourceBlobs[23]);
                }
            }
            GameCanvas.drawOptionValue(graphics, value, 180, y, 1, style, battleState == row);
            String label = GameCanvas.decodeUtf8(resourceBlobs[optionTextIds[row]]);
            GameCanvas.drawText(graphics, label, 0, 50, y, 4, 1, 30, false, 1, style);
            y += 30;
            ++row;
        }
        this.drawMenuRowsFocus();
    }

    public static final void drawOptionValue(Graphics graphics, String string, int x, int y, int font, int style, boolean selected) {
        GameCanvas.drawText(graphics, string, 0, x, y, 1, 1, 30, false, font, style);
        ++blinkPhase;
        blinkPhase %= 4;
        if (selected) {
            // arrows on both sides of the selected value
            int width = string.length() * 17;
            if (font == 1) {
                width = width * 2 / 3;
            }
            GameCanvas.drawTile(graphics, 3, 8, 0, x - width / 2 - 10 - blinkPhase, y - 5, 0);
            GameCanvas.drawTile(graphics, 3, 7, 0, x + width / 2 + 10 + blinkPhase, y - 5, 0);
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
                int glyph = star <= filled ? fullStarGlyph : emptyStarGlyph;
                GameCanvas.setLevelFlag(0, 0);
                GameCanvas.drawGlyphImage(graphics, glyph, x, y, style, 3);
                ++star;
                starX += 8;
            }
            graphics.setColor(0xFF0000);
            GameCanvas.drawText(graphics, GameCanvas.decodeUtf8(resourceBlobs[27]), 0, textX, textY, 1, 1, 30, false, 1, 0);
        }
    }

    public static final void paintTitle(Graphics graphics) {
        GameCanvas.drawProgressStars(graphics, 120, 274, 292);
    }

    public static final void paintCredits(Graphics graphics) {
        if (overlayMode) {
            GameCanvas.drawProgressStars(graphics, 120, 316, 272);
        } else {
            GameCanvas.drawProgressStars(graphics, 120, 20, 290);
        }
    }

    public final void paintSplash(Graphics graphics) {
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

    public final void paintBadge(Graphics graphics, int page) {
        if (GameCanvas.gameMode == 9) {
            int textId;
            if (page != 1) {
                if (overlayMode) {
                    textId = 44 + page - 2;
                    GameCanvas.drawDialogBox(graphics, textId, 120, 172);
                } else {
                    textId = 44 + page - 2;
                    GameCanvas.drawDialogBox(graphics, textId, 120, 172);
                }
            } else if (!overlayMode) {
                GameCanvas.drawBanner(graphics, 120, 160);
            } else {
                GameCanvas.drawBanner(graphics, 120, 175);
                GameCanvas.drawTile(graphics, 0, 41, 0, 120, 180, 0);
            }
        } else if (GameCanvas.gameMode == 21) {
            if (overlayMode) {
                GameCanvas.drawDialogBox(graphics, 56, 120, 172);
            } else {
                GameCanvas.drawDialogBox(graphics, 56, 120, 172);
            }
        }
    }

    public static final void drawBanner(Graphics graphics, int x, int y) {
        GameCanvas.drawTile(graphics, 28, 5 + difficulty, 0, x, y, 0);
    }

    public static final void drawCircleBadge(Graphics graphics, int x, int y, boolean withCircle) {
        GameCanvas.drawBar(graphics, 200, x, y, 0xFFE87B, false);
        if (withCircle) {
            // A 33-pixel circle centred on y, fixed at x 9, behind the row icon.
            graphics.fillArc(9, y - 16, 33, 33, 90, 360);
        }
    }

    public static final void paintTimeRow(Graphics graphics, int x, int y) {
        String string;
        // Example: 125,000 ms shows "2 : 05". Seconds below 10 get a leading zero.
        int seconds = (int)(elapsedMs / 1000L) % 60;
        if (seconds < 10) {
            string = new StringBuffer().append(elapsedMs / 1000L / 60L).append(" : 0").append(seconds).toString();
        } else {
            string = new StringBuffer().append(elapsedMs / 1000L / 60L).append(" : ").append(seconds).toString();
        }
        if (!overlayMode) {
            GameCanvas.drawCircleBadge(graphics, x, y, true);
        }
        GameCanvas.drawGlyphImage(graphics, 0, 14, y + 10, 0, 36);
        GameCanvas.drawText(graphics, string, 0, 42, y + 6, 4, 1, 30, false, 1, 0);
        GameCanvas.drawText(graphics, String.valueOf(timeScore), 0, 225, y + 6, 8, 1, 30, false, 1, 0);
    }

    public static final void paintStarRow(Graphics graphics, int x, int y, int slot) {
        if (!overlayMode) {
            GameCanvas.drawCircleBadge(graphics, x, y, true);
        }
        GameCanvas.setLevelFlag(2, slot);
        GameCanvas.drawSpriteFrame(graphics, 1, 22, y, ((Sprite)slotSprites[slot]).x);
        GameCanvas.drawText(graphics, String.valueOf(slot == 0 ? world.ammo : world.jumpCounter), 0, 42, y + 6, 4, 1, 30, false, 1, 0);
        GameCanvas.drawText(graphics, slot == 0 ? "*100" : "*300", 0, 155, y + 6, 8, 1, 30, false, 1, 0);
        GameCanvas.drawText(graphics, String.valueOf(slot == 0 ? ammoScore : jumpScore), 0, 225, y + 6, 8, 1, 30, false, 1, 0);
        slotSprites[slot].update(false);
    }

    public static final void paintBonusRow(Graphics graphics, int x, int y) {
        if (!overlayMode) {
            GameCanvas.drawCircleBadge(graphics, x, y, false);
        }
        GameCanvas.drawText(graphics, GameCanvas.decodeUtf8(resourceBlobs[31]), 0, 20, y + 6, 4, 1, 30, false, 1, 0);
        GameCanvas.drawText(graphics, new StringBuffer().append(world.gameMode).append("*-500").toString(), 0, 170, y + 6, 8, 1, 30, false, 1, 0);
        GameCanvas.drawText(graphics, String.valueOf(penaltyScore), 0, 225, y + 6, 8, 1, 30, false, 1, 0);
    }

    public static final void paintMissRow(Graphics graphics, int x, int y) {
        if (!overlayMode) {
            GameCanvas.drawCircleBadge(graphics, x, y, false);
        }
        GameCanvas.drawText(graphics, GameCanvas.decodeUtf8(resourceBlobs[29]), 0, 20, y + 6, 4, 1, 30, false, 1, 0);
        GameCanvas.drawText(graphics, String.valueOf(totalScore), 0, 225, y + 6, 8, 1, 30, false, 1, 0);
    }

    public final void paintResults(Graphics graphics) {
        // The footer slides up as footerStep grows. It starts 50 pixels below its resting place
        // and reaches offset 0 when footerStep equals slideOffsets.length.
        int slide = (slideOffsets.length - footerStep) * 50 / slideOffsets.length;
        if (overlayMode) {
            if (spriteSheets == null) {
                GameCanvas.loadSpriteSheets(1);
            }
            GameCanvas.paintBackground(graphics);
            GameCanvas.drawText(graphics, GameCanvas.decodeUtf8(resourceBlobs[120]), 0, 120, 105, 1, 1, 30, false, 1, 1);
            GameCanvas.drawText(graphics, new StringBuffer().append(GameCanvas.decodeUtf8(resourceBlobs[32 + GameCanvas.currentLevel - 1])).append(" ").append(GameCanvas.decodeUtf8(resourceBlobs[19])).toString(), 0, 120, 119, 1, 1, 30, false, 1, 1);
            GameCanvas.paintTimeRow(graphics, slideOffsets[timeRowStep], 130);
            GameCanvas.paintStarRow(graphics, slideOffsets[ammoRowStep], 157, 0);
            GameCanvas.paintStarRow(graphics, slideOffsets[jumpRowStep], 184, 2);
            GameCanvas.paintBonusRow(graphics, slideOffsets[penaltyRowStep], 211);
            GameCanvas.paintMissRow(graphics, slideOffsets[totalRowStep], 238);
        } else {
            graphics.setColor(0xF99E2C);
            graphics.fillRect(0, 0, 240, 320);
            GameCanvas.drawTile(graphics, 3, 0, 0, 120, 160, 0);
            GameCanvas.drawFrame(graphics, 5, -200);
            GameCanvas.drawFrame(graphics, 5, 280 + slide);
            GameCanvas.drawText(graphics, new StringBuffer().append(GameCanvas.decodeUtf8(resourceBlobs[32 + GameCanvas.currentLevel - 1])).append(" ").append(GameCanvas.decodeUtf8(resourceBlobs[19])).toString(), 0, 120, 105, 1, 1, 30, false, 0, 1);
            GameCanvas.paintTimeRow(graphics, slideOffsets[timeRowStep], 130);
            GameCanvas.paintStarRow(graphics, slideOffsets[ammoRowStep], 157, 0);
            GameCanvas.paintStarRow(graphics, slideOffsets[jumpRowStep], 184, 2);
            GameCanvas.paintBonusRow(graphics, slideOffsets[penaltyRowStep], 211);
            GameCanvas.paintMissRow(graphics, slideOffsets[totalRowStep], 238);
        }
        // each row starts sliding in once the first row has moved far enough
        if (timeRowStep < slideOffsets.length - 1) {
            ++timeRowStep;
        }
        if (ammoRowStep < slideOffsets.length - 1 && timeRowStep >= 2) {
            ++ammoRowStep;
        }
        if (jumpRowStep < slideOffsets.length - 1 && timeRowStep >= 3) {
            ++jumpRowStep;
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
        GameCanvas.drawText(graphics, GameCanvas.decodeUtf8(resourceBlobs[30]), 0, 15, 297 + slide, 4, 1, 30, false, 1, 1);
        // The rank text is read at 114 + rank - 1, so rank must be in 1 to 4, as computeScore
        // always sets it.
        GameCanvas.drawText(graphics, GameCanvas.decodeUtf8(resourceBlobs[114 + rank - 1]), 0, 225, 297 + slide, 8, 1, 30, false, 0, 5);
        // The blinking prompt only appears once the footer has fully slid into place.
        if (slide == 0) {
            this.paintBlink(graphics, 1, 12);
        }
    }

    public static final void computeScore() {
        // Rank depends on how much ammo is left compared with energy, with thresholds at 80%, 60%
        // and 40%. Example: with energy 50, ammo 41 gives rank 4 (above 40), and ammo 40 gives
        // rank 3. The comparisons are strict, so a value equal to a threshold falls into the lower
        // rank.
        if (GameCanvas.world.ammo > GameCanvas.energy * 8 / 10) {
            rank = 4;
        } else if (GameCanvas.world.ammo > GameCanvas.energy * 6 / 10) {
            rank = 3;
        } else if (GameCanvas.world.ammo > GameCanvas.energy * 4 / 10) {
            rank = 2;
        } else {
            rank = 1;
        }
        // The best-value arrays are indexed by currentLevel - 1, so currentLevel must be 1 or
        // more. Each array only ever goes up.
        if (bestRanks[GameCanvas.currentLevel - 1] < rank) {
            bestRanks[GameCanvas.currentLevel - 1] = rank;
        }
        // Only whole seconds of bonus time count, at 10 points each. Example: 12,900 ms becomes 12
        // s, worth 120 points.
        timeScore = (int)(GameCanvas.bonusTimeMs / 1000L) * 10;
        ammoScore = GameCanvas.world.ammo * 100;
        jumpScore = GameCanvas.world.jumpCounter * 300;
        // world.gameMode is used here as a penalty count worth -500 each. paintBonusRow shows the
        // same value as "N*-500".
        penaltyScore = GameCanvas.world.gameMode * -500;
        totalScore = timeScore + ammoScore + jumpScore + GameCanvas.bonusScore + penaltyScore;
        // Penalties can push the sum below zero, so the total is clamped at 0 before it is
        // compared with the best score.
        if (totalScore < 0) {
            totalScore = 0;
        }
        if (bestScores[GameCanvas.currentLevel - 1] < totalScore) {
            bestScores[GameCanvas.currentLevel - 1] = totalScore;
        }
        if (bestAmmo[GameCanvas.currentLevel - 1] < GameCanvas.world.ammo) {
            bestAmmo[GameCanvas.currentLevel - 1] = GameCanvas.world.ammo;
        }
        if (bestIdleCounts[GameCanvas.currentLevel - 1] < GameCanvas.world.idleCounter) {
            bestIdleCounts[GameCanvas.currentLevel - 1] = GameCanvas.world.idleCounter;
        }
        totalIdleCount = 0;
        int n = 0;
        // The idle total is recomputed from the per-level bests each time, so a level that is
        // replayed is never counted twice.
        while (n < levelCount) {
            totalIdleCount += bestIdleCounts[n];
            ++n;
        }
        // The next level is unlocked only when this level was the furthest one reached. Finishing
        // it from the pause-menu path never unlocks anything.
        if (!GameCanvas.isInPauseMenu() && bestLevel < GameCanvas.currentLevel + 1) {
            ++bestLevel;
        }
    }

    public static final void handleMenuSelect() {
        if (GameCanvas.isKeyHeld(65536)) {
            if (continueAfterText) {
                GameCanvas.changeState(34);
            } else {
                GameCanvas.changeState(6);
                GameCanvas.openMenu(0);
                GameCanvas.battleState = 7;
                GameCanvas.nextState = 0;
            }
        } else if (GameCanvas.isKeyHeld(8448)) {
            // These cycles run in opposite directions. Down moves through 1, 2, 3, 4, 1. Up
            // applies (s+3)%4, which goes 4, 3, 2, 1, 0, and from 0 it goes to 3. Speed 0 stops
            // the scroll, so the two keys do not use the same range.
            scrollSpeed = scrollSpeed % 4 + 1;
        } else if (GameCanvas.isKeyHeld(4100)) {
            scrollSpeed = (scrollSpeed + 3) % 4;
        }
        GameCanvas.resetKeys();
    }

    public static final void paintScrollingText(Graphics graphics) {
        GameCanvas.clearScreen(graphics);
        int lines = GameCanvas.countLines(scrollText, 0, 30, true);
        GameCanvas.drawText(graphics, scrollText, 0, 120, 320 - animFrame, 1, lines, 30, true, 1, 0);
        animFrame += scrollSpeed;
        // The text starts at the bottom edge (y = 320) and moves up. It wraps once it has risen a
        // further 20 pixels for each line, meaning the whole block has passed the top.
        if (animFrame - 320 >= lines * 20) {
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
        GameCanvas.drawTextPage(graphics, 101);
        GameCanvas.setIcons(-1, 4);
    }

    public static final void drawCenteredText(Graphics graphics, String string) {
        GameCanvas.drawText(graphics, string, 0, 120, 25, 1, 1, 30, false, 0, 0);
    }

    public static final void setIcons(int right, int left) {
        leftIcon = left;
        rightIcon = right;
    }

    public static final void paintIcons(Graphics graphics) {
        if (leftIcon != -1) {
            GameCanvas.drawTile(graphics, 3, 3 + leftIcon, 0, 18, 310, 0);
        }
        if (rightIcon != -1) {
            GameCanvas.drawTile(graphics, 3, 3 + rightIcon, 0, 222, 310, 0);
        }
    }

    public static final void clearScreen(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
    }

    public static final void paintBackground(Graphics graphics) {
        if (spriteSheets != null) {
            graphics.drawImage(spriteSheets[0][GameCanvas.getLevelFlag(34)], 0, 0, 20);
            // The second sheet is placed directly under the first, using the height of the first
            // sheet's frame 0. All frames of sheet 0 are assumed to share that height.
            graphics.drawImage(spriteSheets[1][GameCanvas.getLevelFlag(34)], 0, spriteSheets[0][0].getHeight(), 20);
        } else {
            GameCanvas.clearScreen(graphics);
        }
    }

    public static final void clearImages() {
        spriteSheets = null;
    }

    public static final void paintHorizontalLines(Graphics graphics, int color) {
        graphics.setColor(color);
        int y = 0;
        while (y <= 320) {
            graphics.drawLine(0, y, 240, y);
            y += 3;
        }
    }

    public final void paintBlink(Graphics graphics, int style, int textId) {
        ++animFrame;
        animFrame %= 60;
        // animFrame wraps at 60, and the text stays hidden while animFrame % 20 is below 10. The
        // text is therefore shown for 10 frames out of every 20. This same counter also drives
        // paintScrollingText.
        if (animFrame % 20 < 10) {
            return;
        }
        GameCanvas.drawText(graphics, GameCanvas.decodeUtf8(resourceBlobs[textId]), 0, 120, 316, 1, 1, 30, false, 1, style);
    }

    public static final boolean consumeHitCount() {
        // Returns true once for every 4 or more hits, then starts the count again. Any hits above
        // 4 are dropped rather than carried over.
        if (hitCount >= 4) {
            hitCount = 0;
            return true;
        }
        return false;
    }
}
