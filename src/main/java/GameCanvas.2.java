import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable{
    public static final int[] palette = {91,91,221};
    public static GameCanvas instance;
    public boolean exitRequested = false;
    public static boolean paused;
    public int currentLevel ;
    public static int gameMode = 8;
    public static BallPlayer world;
    public static int bonusCount;
    public static int frameCounter;
    public static int nextState;
    public static int bonusCounter;
    public static boolean enemiesDestroyed;
    public static boolean redrawNeeded;
    public static int animFrame2;
    public static int cameraY2;
    public static int cameraX;
    public static int cameraY;
    public static Sprite playerSprite;
    public static Sprite cursorSprite;
    public static Sprite[] slotSprites = new Sprite[3];
    public static int energy;
    public static long bonusTimeMs;
    public static int difficulty = 0;
    public static boolean battleActive;
    public static int[] focusPath;
    public static int[] cellFlags;
    public static boolean audioReady = true;
    public static int frameRate = 30;
    public static boolean bossDefeated2;
    public static boolean animating2;
    public static boolean loadingFlagB;
    public static int[] ammoCounts = new int[3];
    public static int[] heroMaxStats = new int[3];
    public static int animTick;
    public static Image logoImage = null;
    public static Image[][] spriteSheets = (Image[][]) null;
    public static int animationTick;  
    public static boolean initialized;
    public static boolean gameOver2;
    public static int fadeTimer;
    public static long[] bubbleStartTimes = new long[3];
    public static int[] bubbleX = new int[3];
    public static int[] bubbleY = new int[3];
    public static int[] bubbleTargetX = new int[3];
    public static int[] bubbleTargetY = new int[3];
    public static boolean[] bubbleActive = new boolean[3];
    public static int[] bubbleFrames = new int[3];
    public static final int[] bubbleStartX = new int[]{0, 0, 0};
    public static final int[] bubbleStartY = new int[]{0, 0, 0};
    public static final int[] bubbleEndX = new int[]{0, 50, 50};
    public static final int[] bubbleEndY = new int[]{-30, 0, 0};
    public static int[] bubbleTimers;
    public static int[] dialogStates;
    public static int bannerOffset;
    public static int[] dialogBaseY;
    public static int[] dialogTextIds;
    public static boolean[] dialogWaitInput;
    public static boolean[] collected;
    public static boolean flashing;
    public static int enemyCount2;
    public static final int[] ANIM_IDS;
    public static boolean debugOverlay;
    public static int[] bubbleStates;
    public static int cursorX;
    public static int comboBonus;
    public static short[] glyphIndex;
    public static byte[][] fontData;
    public static byte[][][] frameCommands;
    public static byte[][][] tileData;
    public static byte[][] animFrameCounts;
    public static byte[][] animationOffsets;
    public static int offsetX;
    public static int offsetY;
    public static int[][] animFrames;
    public static int[][] collisionMap; 
    public static int animTickA;
    public int boxX;
    public static int battleState;
    public static int battleTicks;
    public static int coins;
    public static int bombCount;
    public static int lastScreen;
    public static boolean firstRun;
    public static int animFrame;
    public static DataInputStream dataStream;
    public static int loadState;
    public static Sprite[] bulletSprites;
    public static int bulletCount;
    public static int ammo3;
    public static boolean cutsceneEnded;
    public static int cycleLength;
    public static Player[] soundPlayers;
    public static Player musicPlayer;
    public static int heroState;
    public static byte[][] resourceBlobs;
    public static boolean musicPaused;

    public final void updateHero() {
		// The hero reacts only once world's first two coordinates match cellFlags, which means it
		// has arrived on the target cell.
		if (world.moveDy[0] == cellFlags[0] && world.moveDy[1] == cellFlags[1]) {
			world.setAngle(0, 45);
			// An odd cycleLength or the pause menu ends the level instead of starting the battle;
			// state 28 is used from the pause menu and 12 otherwise, and each waits for the world
			// animation to finish.
			if ((cycleLength & 1) != 0 || isInPauseMenu()) {
				if (isInPauseMenu()) {
					if (heroState != 8) playSound(8);

					if (((Sprite) world).animationEnded) {
						GameCanvas.changeState(28);
						
						coins = 0;
						return;
					}
				} else {
					GameCanvas.setFocusPoint(new int[2]);

					if (heroState != 8) playSound(8);

					if (((Sprite) world).animationEnded) GameCanvas.changeState(12);
				}
				return;
			} else {
				if (focusPath == null) {
					focusPath = new int[3];
					focusPath[0] = world.moveDy[0];
					focusPath[1] = world.moveDy[1];
					// The third coordinate is lifted by 256 above the hero, so effects are aimed
					// at a point above world's position rather than at it.
					focusPath[2] = world.moveDy[2] + 256;
					animationTick = 4;
				}

				if (battleActive) {
					// ammoCounts and heroMaxStats are filled only once, when all three counts are
					// zero; ammoCounts keeps the values restored on game over, so they must be
					// captured before the drain below begins.
					if (ammoCounts[0] == 0
							&& ammoCounts[1] == 0
							&& ammoCounts[2] == 0) {
						playSound(8);
						ammoCounts[0] = world.ammo;
						ammoCounts[1] = world.idleCounter;
						ammoCounts[2] = world.jumpCounter;
						heroMaxStats[0] = world.ammo;
						heroMaxStats[1] = world.idleCounter;
						heroMaxStats[2] = world.jumpCounter;
					}

					if (animTick == 0) {
						// Resources drain in fixed priority, ammo then idleCounter then
						// jumpCounter, two units per frame, clamped at zero; for example, ammo 3
						// goes 3, 1, 0.
						if (world.ammo > 0) {

							spawnEffect( focusPath, playerSprite.moveDy, 2, 0, 0, false);
							setSpeech(1);
							world.ammo -= 2;
							if (world.ammo < 0)
								world.ammo = 0;
						} else if (world.idleCounter > 0) {
							spawnEffect( focusPath, playerSprite.moveDy, 2, 1, 0, false);
							setSpeech(2);
							world.idleCounter -= 2;
							if (world.idleCounter < 0)
								world.idleCounter = 0;
						} else if (world.jumpCounter > 0) {
							spawnEffect(focusPath, playerSprite.moveDy, 7, 0, 0, false);
							setSpeech(3);
							world.jumpCounter -= 2;
							if (world.jumpCounter < 0)
								world.jumpCounter = 0;
						}	
						
					}
					
					
					// The modulus of 1 always yields 0, so animTick returns to 0 after each pass
					// and one resource is drained every frame of the battle.
					animTick = (animTick + 1) % 1;
				}
			}
		}

		// Fires only when nothing was captured and every counter is empty, and not for type 3 or
		// 0, which keeps the death sprite from being spawned again once the type has moved on.
		if ((heroMaxStats[0] <= 0 && heroMaxStats[1] <= 0 && heroMaxStats[2] <= 0)
				&& world.ammo <= 0 && world.idleCounter <= 0 && world.jumpCounter <= 0 && ((Sprite) playerSprite).type != 3 && ((Sprite) playerSprite).type != 0) {
			playerSprite.setAnimState(2);
			createSprite(playerSprite.moveDy, 31, 2);
		}

		if (playerSprite != null && ((Sprite) playerSprite).animationEnded && ((Sprite) playerSprite).type == 3) {
			GameCanvas.initialized = true;
		}

		// Restores the counters captured at battle start, so a lost battle costs no resources.
		if (GameCanvas.gameOver2) {
			GameCanvas.stopSound(8);
			world.ammo = ammoCounts[0];
			world.idleCounter = ammoCounts[1];
			world.jumpCounter = ammoCounts[2];
			GameCanvas.changeState(12);
		}

	} 
    
    public final void paint(Graphics graphics) {
		// currentLevel 2 suppresses all drawing for the frame.
		if(currentLevel == 2) return;
		 
		// The clip is reset to the full 240x320 screen each frame, because the drawing helpers may
		// narrow it.
		graphics.setClip(0, 0, 240, 320);
		switch (GameCanvas.gameMode) {
		case 5:
			GameCanvas.clearScreen(graphics);
			GameCanvas.drawSprite(graphics, GameCanvas.logoImage, 120, 160, 3);
			
			GameCanvas.paintTitle(graphics);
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
			this.paintEntities(graphics);
			this.drawTilesAround(graphics, world);
			GameCanvas.setLevelFlagIcons(-1, 3);

			if (GameCanvas.flashing) GameCanvas.paintHorizontalLines(graphics, 0);

			this.drawOverlay(graphics);
			GameCanvas.drawObjects(graphics, 0);
			GameCanvas.drawOverlayLayer(graphics);

			if ((GameCanvas.cycleLength & 2) != 0) GameCanvas.drawTimer(graphics);

			GameCanvas.drawBubbles(graphics);
			GameCanvas.drawBubblesStep(graphics);
			break;
		case 32:
			GameCanvas.drawMap(graphics, GameCanvas.cameraX, GameCanvas.cameraY);

			GameCanvas.drawObjects(graphics, 2);
			this.paintEntities(graphics);
			GameCanvas.drawObjects(graphics, 0);
			GameCanvas.drawBubbles(graphics);
			GameCanvas.drawBubblesStep(graphics);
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
			// Once cutsceneEnded is set, exactly one blank frame is drawn and the flag is cleared.
			if (GameCanvas.cutsceneEnded) {
				GameCanvas.clearScreen(graphics);
				GameCanvas.cutsceneEnded = false;
				return;
			}
			GameCanvas.drawMap(graphics, GameCanvas.cameraX, GameCanvas.cameraY);

			// paintEntities may move bullet sprites vertically while drawing this mode, so their y
			// values are saved and put back afterwards and the next frame starts from unchanged
			// positions.
			final int[] savedY = new int[GameCanvas.bulletCount];

			for (int k = 0; k < GameCanvas.bulletCount; ++k) {
				savedY[k] = GameCanvas.bulletSprites[k].y;
			}			
			this.paintEntities(graphics);

			for (int k = 0; k < GameCanvas.bulletCount; ++k) {
				GameCanvas.bulletSprites[k].y = savedY[k];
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
			
			this.drawScreen(graphics);
			GameCanvas.drawObjects(graphics, 0);
			break;
		case 7:
			this.drawScreen(graphics);
			break;
		case 3:
			GameCanvas.drawMap(graphics, GameCanvas.cameraX, GameCanvas.cameraY);
			this.paintEntities(graphics);
			GameCanvas.drawObjects(graphics, 0);
			GameCanvas.drawBubbles(graphics);
			GameCanvas.drawBubblesStep(graphics);
			this.drawOverlay(graphics);
			break;
		case 15:
			if (GameCanvas.cutsceneEnded) {
				GameCanvas.clearScreen(graphics);
				GameCanvas.cutsceneEnded = false;
				return;
			}
			GameCanvas.drawMap(graphics, GameCanvas.cameraX, GameCanvas.cameraY);
			this.paintEntities(graphics);
			GameCanvas.drawBubbles(graphics);

			// The cursor is pinned to the screen centre, 120,160 past the camera origin.
			GameCanvas.cursorSprite.screenX = GameCanvas.cameraX + 120;
			GameCanvas.cursorSprite.screenY = GameCanvas.cameraY + 160;

			GameCanvas.setLevelFlag(0, 0);

			if (!isInPauseMenu()) GameCanvas.cursorSprite.paint(graphics);
			break;
		case 9:
		case 21:
			// Loading work runs once; setting loadState to 5 keeps it from repeating on later
			// frames unless currentLevel is positive.
			if (this.currentLevel > 0 || GameCanvas.loadState == 0) {
				if (GameCanvas.firstRun) {
					GameCanvas.resetGameState();
					System.gc();

					if (GameCanvas.spriteSheets == null) {
						this.reloadImages(1);
					}
					GameCanvas.paintBackground(graphics);
				} else {
					graphics.setColor(16358956);
					graphics.fillRect(0, 0, 240, 320);
					GameCanvas.paintSplash(graphics);
				}
				GameCanvas.loadState = 5;
			}
			GameCanvas.paintCredits(graphics);
			
			GameCanvas.paintBadge(graphics, GameCanvas.bombCount);
			break;
		case 30:
			GameCanvas.paintMenu(graphics);
		}

		// Selection and debug overlays are drawn after every mode, so they always sit on top.
		GameCanvas.drawSelection(graphics);
		this.drawDebugOverlay(graphics);
	}
    public static final void drawTimer(final Graphics graphics) {
		int spriteFrame = 0;
		int font = 1;
		if (GameCanvas.gameMode == 2 ) ++GameCanvas.fadeTimer;
		// When 10 seconds or less remain, font alternates between 1 and 2 each frame to make the
		// timer blink, and the tile switches to frame set 1.
		if (GameCanvas.bonusTimeMs / 1000L <= 10L) {
			++GameCanvas.animFrame;
			font += GameCanvas.animFrame % 2;
			spriteFrame = 1;
		}
		// fadeTimer is wrapped to the cell count of the chosen frame set, because that set can be
		// shorter than the one used before.
		GameCanvas.fadeTimer %= GameCanvas.getCellCount(23, spriteFrame);
		GameCanvas.drawTileRegion(graphics, 23, 12, 14, GameCanvas.getCellId(23, spriteFrame, GameCanvas.fadeTimer));
		GameCanvas.drawText(graphics, String.valueOf(GameCanvas.bonusTimeMs / 1000L), 0, 26, 22, 4, 1, 30, false, 0, font);
	}
    
    /**
     * Returns true once the bubble has finished its slide.
     */
    public static final boolean drawBubble(final Graphics graphics, final int slot, final int startX, final int startY, final int endX, final int endY, final int steps) {
		final boolean ended = stepBubble(slot, startX, startY, endX, endY, steps, bubbleTargetX, bubbleTargetY, bubbleX, bubbleY, bubbleFrames, bubbleActive);
		drawStatusLine(graphics, slot, bubbleX[slot], bubbleY[slot]);
		return ended;
	}
    
    /**
     * The first call only sets up the slot and draws at the start. Each later call advances by a
     * per-step delta until timers passes steps. Integer division truncates: a move from 0 to 50
     * over 7 steps gives 7 per step and stops at 49, not 50.
     */
    public static final boolean stepBubble(final int slot, final int startX, final int startY, final int endX, final int endY, final int steps, final int[] deltaX, final int[] deltaY, final int[] posX, final int[] posY, final int[] timers,	final boolean[] active) {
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
			final String ammoText = star + world.ammo;
			int font = 1;
			// At zero seconds the ammo line blinks; on even animFrame the icon is skipped as well
			// as the font being changed.
			if (bonusTimeMs / 1000L <= 0L && (cycleLength & 2) != 0) {
				font += animFrame % 2;
			}

			drawText(graphics, ammoText, 0, 236 + baseX, 22 + baseY, 8, 1, 30, false, 0, font);
			if (bonusTimeMs / 1000L <= 0L && animFrame % 2 == 0 && (cycleLength & 2) != 0) {
				return;
			}
			setLevelFlag(2, 0);
			// The icon sits to the left of the right-aligned text, 17 pixels per character plus
			// 10; "*12" puts it at 240-51-10 = 179.
			drawTileRegion(graphics, 1, 240 - ammoText.length() * 17 - 10 + baseX, 13 + baseY, ((Sprite) slotSprites[slot]).x);
			break;
		case 1:
			final String idleText = star + world.idleCounter;

			drawText(graphics, idleText, 0, 236 + baseX, 44 + baseY, 8, 1, 30, false, 0, 1);

			setLevelFlag(2, 1);

			drawTileRegion(graphics, 1, 240 - idleText.length() * 17 - 10 + baseX, 34 + baseY, ((Sprite) slotSprites[slot]).x);
			break;
		case 2:
			final String jumpText = star + world.jumpCounter;
			
			drawText(graphics, jumpText, 0, 236 + baseX, 66 + baseY, 8, 1, 30, false, 0, 1);
			
			setLevelFlag(2, 2);
			
			drawTileRegion(graphics, 1, 240 - jumpText.length() * 17 - 10 + baseX, 57 + baseY, ((Sprite) slotSprites[slot]).x);
			break;
		}
		// The slot sprite flag is cleared after every draw, so it has to be set again before each
		// frame that needs it.
		slotSprites[slot].setFlag(false);
	}
    public static final void drawStatus(final Graphics graphics, final int slot, final int count, final int x, final int y) {
		final String s = "*" + count;
		setLevelFlag(2, 0);

		drawTileRegion(graphics, 1, x, y, ((Sprite) slotSprites[slot]).x);
		
		drawText(graphics, s, 0, x + 9, y + 8, 4, 1, 30, false, 1, 0);
	}
    public static final void drawBubbles(final Graphics graphics) {
		for (int slot = 0; slot < 3; ++slot) {
			drawSpeech(graphics, slot);
		}
	}
   
    public static final void drawSpeech(final Graphics graphics, final int slot) {
		// Bubble states: 0 shown and idle, 2 sliding out, 1 hidden, 3 sliding back. After 5
		// seconds idle, a slot slides out; slot 0 does so only while bonus time remains and the
		// mode is not 3.
		switch (bubbleStates[slot]) {
		case 0:
			if (slot == 0) {
				if (System.currentTimeMillis() - bubbleStartTimes[slot] > 5000L)
				{
					if (bonusTimeMs / 1000L > 0L && GameCanvas.gameMode != 3) {
						bubbleStates[slot] = 2;
					} else {
						bubbleStates[slot] = 0;
					}
				}	
			} else if (System.currentTimeMillis() - bubbleStartTimes[slot] > 5000L) {
				bubbleStates[slot] = 2;
			}

			drawStatusLine(graphics, slot, 0, 0);
			break;
		case 2:
			if (drawBubble(graphics, slot, bubbleStartX[slot], bubbleStartY[slot], bubbleEndX[slot], bubbleEndY[slot], 7)) bubbleStates[slot] = 1;

			break;
		case 3:
			if (drawBubble(graphics, slot, bubbleEndX[slot], bubbleEndY[slot], bubbleStartX[slot], bubbleStartY[slot], 7)) {
				bubbleStates[slot] = 0;
				// The idle timer restarts only when a slide-back finishes, so the 5 second wait
				// counts from when the bubble is back in place.
				bubbleStartTimes[slot] = System.currentTimeMillis();
			}
		}
	}
    
    public static final void drawDialogLine(final Graphics graphics, final int i, final int index, final int x, final int y) {
		final String dialog = decodeUtf8(GameCanvas.resourceBlobs[index]);

		final int lines = countLines(dialog, 0, 0, true);
		// Slot 0 places its text below y. Other slots move up by the line count so the last line
		// stays anchored; 3 lines gives y-49.
		final int textY = (i == 0) ? (y + 20 + 3) : (y - (lines - 1) * 20 - 9);

		if (i == 0) drawFrame(graphics, x, y);
		else drawFrame(graphics, x, y - 230);
		
		drawText(graphics, decodeUtf8(resourceBlobs[index]), 0, 120, textY, 1, lines, 30, true, 1, 0);
	}
    
    public static final void setDialog(final int index, final boolean waitInput, final int slot) {
		// Re-showing the same text that is showing or about to show and does not wait for input is
		// ignored, so the timer is not restarted.
		if (dialogTextIds[slot] == index && !dialogWaitInput[slot]
				&& (dialogStates[slot] == 0 || dialogStates[slot] == 3)) {
			return;
		}
		dialogTextIds[slot] = index;
		setSpeech((slot == 0) ? 0 : 4);
		dialogWaitInput[slot] = waitInput;
		collected[slot] = false;
		musicPaused = false;
	}
    
    public static final void showDialog(final int index, final boolean waitInput, final boolean withSecond) {
		if (!audioReady) return;
		setDialog(index, waitInput, 0);
		if (withSecond) {
			// Text 57 is always what the second slot shows.
			setDialog(57, waitInput, 1);
		}
	}
    
    public static final void resetBubbles() {
		dialogStates[0] = 2;
		// Slot 1 is left alone when it is already hidden.
		if (dialogStates[1] != 1) dialogStates[1] = 2;
	}
    
    public static final void drawBubblesStep(final Graphics graphics) {
		for (int i = 0; i < 2; ++i) {
			// Dialog states: 3 start, which arms a 30-frame timer; 0 visible; 2 closing; 1 hidden.
			if (dialogStates[i] == 1) continue;

			int y = 0;
			int height = 0;
			final int moveY = 20;

			if (dialogTextIds[i] >= 0
					&& dialogTextIds[i] < GameCanvas.resourceBlobs.length) {
				height = countLines(decodeUtf8(resourceBlobs[dialogTextIds[i]]), 0, 0, true);

				height = height * moveY + 8;
			}
			switch (dialogStates[i]) {
			case 0:
				// When the timer runs out, a line waiting for input closes; otherwise it stays on
				// screen and only musicPaused is set.
				if (--bubbleTimers[i] <= 0) {
					if (dialogWaitInput[i])
						dialogStates[i] = 2;
					else
						musicPaused = true;
				}
				y = dialogBaseY[i];

				if (i == 0) y += -height;
				else y += height;

				drawDialogLine(graphics, i, dialogTextIds[i], bannerOffset, y);

				break;
			case 2:
				dialogStates[i] = 1;
				musicPaused = true;
				break;
			case 3:
				dialogStates[i] = 0;
				bubbleTimers[i] = 30;
				break;
			}
		}
	}

    public static final void setOverlay(final boolean enabled, final int textId) {
		enemyCount2 = textId;
		flashing = enabled;
	}
    
    public final void drawOverlay(final Graphics graphics) {
		if (!GameCanvas.flashing) {
			return;
		}
		drawDialogCentered(graphics, GameCanvas.enemyCount2);
		setLevelFlagIcons(2, 1);
	}
    
    public static final void drawDialogCentered(final Graphics graphics, final int index) {
		drawDialogBox(graphics, index, 120, 160);
	}
    
    public static final void drawDialogBox(final Graphics graphics, final int index, final int centerX, final int centerY) {
		final String dialog = decodeUtf8(resourceBlobs[index]);
		final int lineHeight = 20;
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
    public final void drawMenu(final Graphics graphics) {
		drawMap(graphics, cameraX, cameraY);
		 
		paintHorizontalLines(graphics, 0);
	} 
    public final void drawMenuItems(final Graphics graphics) {
		int x = 80;
		int y = 0;

		if (debugOverlay) {
			drawMenu(graphics);
			debugOverlay = false;
		}
		drawCenteredText(graphics, decodeUtf8(resourceBlobs[16]));

		// Six items, 31 pixels apart, with an extra 15-pixel gap before the last item; the item
		// matching coins is highlighted.
		for (int i = 0; i < 6; ++i) {
			final int highlight = (coins == i) ? 1 : 0;
			drawText(graphics, decodeUtf8(resourceBlobs[ANIM_IDS[i]]), 0, 120, x - 1, 1, 1, 30, false, 1, highlight);

			x += 31;
			if (i == 4) x += 15;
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
    public final void drawBattle(final Graphics graphics) {
		paintBackground(graphics);
		
		switch (battleState) {
		case 0:
			drawCharacter(graphics, 0, coins, 120, 180);

			if (coins == 4 && !bossDefeated2) {
				drawOverlay2(graphics);

				return;
			}
			break;
		case 1:
			drawCharacter(graphics, 1 + battleTicks / 2, coins, 120, 180);

			++battleTicks;

			if (consumeHitCount()) {
				battleState = 0;
			}
			break;
		case 2:
			drawCharacter(graphics, 3 + battleTicks / 2, coins, 120, 180);
			++battleTicks;
			if (consumeHitCount()) {
				battleState = 0;
				return;
			}
			break;
		}
	}
    public static final void setSpeech(final int slot) {
		switch (slot) {
		case 0:
			dialogStates[0] = 3;
			return;
		case 4:
			dialogStates[1] = 3;
			return;
		case 1:
		case 2:
		case 3:
			// Slots 1-3 map to bubbles 0-2. A bubble is sent back only when it is out or sliding
			// out, so a bubble already idle or returning keeps its timing.
			if (GameCanvas.bubbleStates[slot - 1] != 3 && GameCanvas.bubbleStates[slot - 1] != 0) {
				GameCanvas.bubbleStates[slot - 1] = 3;
			}
		default:
		}
	}
    public final int readAnimation(final DataInputStream in, final int index) throws Exception {
		int size = 0;

		glyphIndex[index] = (short) in.readUnsignedShort();

		for (int k = 0; k < 4; ++k) {
			animationOffsets[index][k] = in.readByte();
		}
		final int blockCount = in.readUnsignedShort();

		fontData[index] = new byte[blockCount * 4];
		// size counts the bytes that read actually returned, which may be fewer than requested;
		// the two glyph bytes and four offset bytes are not all counted.
		size += 4 + in.read(fontData[index], 0, blockCount * 4);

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
			size += in.read(frameCommands[index][k], 0, commandCount * 4);
		}
		final int rectCount = in.readUnsignedShort();

		size += 2;
		animFrameCounts[index] = new byte[rectCount];
		tileData[index] = new byte[rectCount][];

		for (int k = 0; k < rectCount; ++k) {
			final int briefRect = in.readUnsignedByte();
			final int briefRectSize = in.readUnsignedByte();

			size += 2;
			animFrameCounts[index][k] = (byte) briefRectSize;
			tileData[index][k] = new byte[briefRectSize * 2];
			in.read(tileData[index][k]);

			// size adds only 1 for each rect's tile bytes, so the total does not equal the bytes
			// consumed.
			++size;
		}
		return size;
	}

    public final int loadLevelData2() throws Exception {
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/a.bin"));
		
		setDataStream(in);
		loadLevelData();

		final short animCount = readShortValue();
		int total = 2;

		glyphIndex = new short[animCount];
		fontData = new byte[animCount][];
		frameCommands = new byte[animCount][][];
		tileData = new byte[animCount][][];
		animFrameCounts = new byte[animCount][];
		animationOffsets = new byte[animCount][4];

		for (int i = 0; i < animCount; ++i) {
			new StringBuffer().append("+++++load level uesed animation data ID = ").append(i).toString();
			// Each record starts with a short value that is skipped.
			readShortValue();

			total += 2;
			total += readAnimation(GameCanvas.dataStream, i);

			new StringBuffer().append("load level uesed animation data ID = ").append(i).toString();
			new StringBuffer().append("-----load level uesed animation data ID = ").append(i).toString();
		}

		// The stream is cleared only after every animation has been read, because readAnimation
		// reads from the shared dataStream.
		setDataStream((DataInputStream) null);
		releaseLevelData();

		return total;
	}
    
}
