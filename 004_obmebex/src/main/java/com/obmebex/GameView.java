/*
 * GameView holds the game's shared static state and builds each frame on backGraphics. drawFrame
 * works in a fixed order: the top panel and its fading tile grid, the field cells by column, row
 * and layer, then cell effects and pops. After those come the balls with their hit tests and
 * trails, then sparks, sprites, popups, the centred message or countdown, and last the HUD
 * counters. startTimer opens a menu countdown that drawFrame ends once it expires. resetGame and
 * restartLevel clear the board counters and level flags before refreshing the board.
 */
package com.obmebex;

import java.util.Stack;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameView {
	public static Graphics frontGraphics;
	public static Graphics backGraphics;
	public static int inputKeys;
	public static long frameStart;
	public static long timerDeadline;
	public static int hintDuration;
	public static boolean soundOn;
	public static boolean vibrate;
	public static boolean bonusActive;
	public static long lastTickTime;
	public static int aliveCount;
	public static int ballsInPlay;
	public static int layerOffset;
	public static short lives;
	public static int fallingCount;
	public static int score;
	public static int scoreDisplay;
	public static long nextSpawnTime;
	private static int panelFrameX;
	private static int panelSlideX;
	public static int panelWidth;
	public static int levelIndex;
	public static byte[] lineHeights;
	public static int frameOffset;
	public static int gold;
	public static int shield;
	public static int bonusCount;
	public static int coins;
	public static boolean countdownActive;
	public static long countdownEnd;
	public static boolean inMenu;
	public static int tempX;
	public static int tempY;
	public static int cursorY;
	public static int cursorX;
	public static int wave;
	public static long messageUntil;
	public static int messageId;
	public static boolean ready;
	public static int[][] trailX;
	public static int[][] trailY;
	public static boolean unlocking;
	public static int animPhase;
	public static boolean pendingShake;
	public static boolean soundPending;
	public static int levelCount;
	public static int reviveLevel;
	public static int menuIndex;
	public static int comboCount;
	public static boolean busy;

	/**
	 * A duration of zero or less enters menu mode with no countdown. drawFrame only leaves menu
	 * mode when a positive countdown runs out.
	 */
	public static void startTimer(final int duration) {
		GameView.inMenu = true;
		if (duration > 0) {
			GameView.countdownActive = true;
			GameView.countdownEnd = System.currentTimeMillis() + duration;
		}
		else {
			GameView.countdownActive = false;
		}
		SystemUtil.setBusy(true);
	}

	/**
	 * Cooldowns, gold, shield, bonus count, row limit and turn count are always reset, and
	 * canRestart is set to false. Board rows are only rewound when rewind is true.
	 */
	public static void resetGame(final boolean rewind) {
		GameView.slotCooldown[0] = 10;
		GameView.slotCooldown[1] = 10;
		GameView.slotCooldown[2] = 0;
		GameView.gold = 0;
		GameView.shield = 0;
		GameView.bonusCount = 0;
		Board.rowLimit = 10;
		Board.turnCount = 0;
		Board.canRestart = false;
		Script.history = new Stack<Integer>();
		if (rewind) {
			int startRow;
			// The rewind goes to the start of the current block of ten rows, but never more than
			// two rows back. Row 17 gives 10, which is below 15, so it uses 15. Row 11 gives 10,
			// which is not below 9, so it uses 10.
			if ((startRow = Board.currentRow / 10 * 10) < Board.currentRow - 2) {
				startRow = Board.currentRow - 2;
			}
			for (int i = startRow; i < Board.counters.length; ++i) {
				Board.counters[i] = 0;
				// Flags of 2 or more lose 2 on every row from the start row onward. Lower flags
				// are kept.
				if (LevelData.levelFlags[i] >= 2) {
					LevelData.levelFlags[i] -= 2;
				}
			}
			// Progress is saved for the start row before currentRow and currentLevel move there
			// and the board refreshes.
			LevelData.setProgress(startRow, true);
			Board.currentRow = startRow;
			LevelData.currentLevel = startRow;
			Board.refresh();
		}
	}

	public static void restartLevel() {
		// resetGame clears canRestart, so a second call does nothing until canRestart is set
		// again.
		if (!Board.canRestart) {
			return;
		}
		resetGame(false);
		for (int i = 0; i < 3; ++i) {
			Board.scoreCounts[i] = 0;
		}
		// Unlike the rewind in resetGame, this clears every row and flag from row 0.
		Board.currentRow = 0;
		for (int j = 0; j < Board.counters.length; ++j) {
			Board.counters[j] = 0;
		}
		for (int k = 0; k < LevelData.levelFlags.length; ++k) {
			if (LevelData.levelFlags[k] >= 2) {
				LevelData.levelFlags[k] -= 2;
			}
		}
		Board.refresh();
	}

	public static void initGame() {
		// Each trail keeps 6 past positions. Only the first 9 trails are used by the ball loop.
		GameView.trailX = new int[10][];
		GameView.trailY = new int[10][];
		for (int i = 0; i < 10; ++i) {
			GameView.trailX[i] = new int[6];
			GameView.trailY[i] = new int[6];
		}
		SpritePool.allocate();
		Blitter.setClip(0, 0, SystemUtil.width, SystemUtil.height);
		LevelData.init();
		// The 38 entries rise from 0 to 100 and back, giving a percentage curve. drawFrame uses it
		// for the waiting flash, and MessageBox uses it for its slide-in.
		Field.wobbleTable = new byte[] { 0, 2, 5, 10, 15, 21, 28, 35, 43, 50, 58, 66, 73, 80, 85, 90, 94, 97, 99, 100, 99, 97, 94, 90, 85, 80, 73, 66, 58, 50, 43, 35, 28, 21, 15, 10, 5, 2 };
		GameView.initialized = true;
	}

	public static void loadStage(final int chapterIndex) {
		Assets.loadStage(chapterIndex);
	}

	public static void drawFrame() {
		// These are the default source x and width in the sheet for the top panel. Flag 6 takes
		// priority over flag 16 when choosing another region.
		GameView.panelFrameX = 180 - 14;
		GameView.panelSlideX = 0;
		GameView.panelWidth = 140 - 14;
		if (SpritePool.activeFlags[6]) {
			GameView.panelFrameX = 0;
			GameView.panelWidth = 180 - 14;
		}
		else if (SpritePool.activeFlags[16]) {
			GameView.panelFrameX = 292;
			GameView.panelWidth = 100 - 14;
		}
		GameView.frameOffset = 0;
		// Lives are capped at 14 before drawing.
		if (GameView.lives > 14) {
			GameView.lives = 14;
		}
		GfxUtil.setClip(GameView.backGraphics, 0, 0, SystemUtil.width, SystemUtil.height);
		Overlay.begin(GameView.backGraphics);
		final Graphics g = GameView.backGraphics;
		// The share of non-solid cells left is scaled to 0 to 25. Tiles from that index on lose a
		// third of their weight each frame. When not unlocking, remaining equals totalCount, so
		// the result is 25 and nothing fades.
		if (!Field.clearing) {
			int remaining = 0;
			for (int i = 0; i < Field.layers.length; ++i) {
				for (int j = 0; j < 154; ++j) {
					if (Field.cells[i][j] > 0 && !Field.isSolid(Field.cells[i][j] & 0x1F)) {
						++remaining;
					}
				}
			}
			if (!GameView.unlocking) {
				remaining = Field.totalCount;
			}
			try {
				// A totalCount of 0 falls back to a divisor of 1. Any exception skips the rest of
				// the tile pass.
				remaining = remaining * 25 / ((Field.totalCount != 0) ? Field.totalCount : 1);
				for (int k = remaining; k < 25; ++k) {
					if (GameCanvas.shuffleWeights[k] > 0) {
						// A weight of 9 becomes 6. Below 3, weight / 3 is 0, so decay stops there,
						// and tiles are only drawn while their weight is above 8.
						GameCanvas.shuffleWeights[k] -= GameCanvas.shuffleWeights[k] / 3;
					}
				}
				if (GameView.tileImage == null) {
					GameView.tileImage = GfxUtil.createImage(77, 26);
				}
				final int width = GfxUtil.widthOf(GameView.tileImage);
				final int height = GfxUtil.heightOf(GameView.tileImage);
				for (int l = 0; l < 25; ++l) {
					final int tile = GameCanvas.shuffleOrder[l];
					// Tile numbers run down columns of 5. For example, tile 7 is column 1, row 2.
					final int tileColumn = tile / 5;
					final int tileRow = tile % 5;
					final int tileX = width * tileColumn;
					final int tileY = height * tileRow;
					final int weight = GameCanvas.shuffleWeights[l];
					final int scaledWidth = width * weight / 100;
					final int scaledHeight = height * weight / 100;
					// The scaled region stays centred. A weight of 50 on width 77 gives a scaled
					// width of 38 and an inset of 19.
					final int insetX = (width - scaledWidth) / 2;
					final int insetY = (height - scaledHeight) / 2;
					if (weight > 8) {
						GfxUtil.drawRegion(g, GameView.tileImage, tileX + 0 + insetX, tileY + insetY, insetX, insetY, scaledWidth, scaledHeight);
					}
				}
			}
			catch (Exception ex) {}
		}
		Field.fieldX();
		final int fieldTop = 96 + Field.fieldY();
		if (Field.clearing && Banner.active) {
			Banner.refresh();
		}
		int panelLeft = 32 + Field.fieldX() - GameView.panelWidth / 2;
		int panelTop = 96 + Field.fieldY();
		if (Field.shakeLevel > 0) {
			panelLeft += SystemUtil.randomInt() % 3 - 1;
			panelTop += SystemUtil.randomInt() % 3 - 1;
		}
		// A pending shake drops the panel 11 pixels for one frame and is then consumed.
		if (GameView.pendingShake) {
			panelTop += 11;
			GameView.pendingShake = false;
		}
		if (SpritePool.activeFlags[8] && (GameView.inputKeys & 0x3) == 0x3) {
			GfxUtil.setColor(GameView.backGraphics, 255, 255, 255);
			GfxUtil.drawLine(GameView.backGraphics, 32, panelTop + 13, 452, panelTop + 13);
		}
		GfxUtil.drawRegion(GameView.backGraphics, Assets.sheet, panelLeft, panelTop, GameView.panelFrameX, 0, GameView.panelWidth, 41 + 15);
		if (Field.flashTimer > 50) {
			int flashFrame;
			// Frame 2 is chosen only when flashTimer is at least 400 and bit 1 of inputKeys is
			// set. Otherwise frame 1 is used.
			if (Field.flashTimer < 400 || (GameView.inputKeys & 0x2) <= 0) {
				flashFrame = 1;
			}
			else {
				flashFrame = 2;
			}
			if (flashFrame >= 0) {
				final int frameWidth = Assets.bannerImage.getWidth() / 3;
				final int frameHeight = Assets.bannerImage.getHeight() + 3 + 2;
				GfxUtil.drawRegion(GameView.backGraphics, Assets.bannerImage, panelLeft + (GameView.panelWidth - frameWidth) / 2, panelTop + (56 - frameHeight), flashFrame * frameWidth, 0, frameWidth, frameHeight);
			}
		}
		GfxUtil.setClip(GameView.backGraphics, 0, 0, SystemUtil.width, SystemUtil.height);
		if (SpritePool.activeFlags[4]) {
			final int wingX = panelLeft - 20 + 4;
			final int wingY = panelTop - 23;
			// Bit 0 of animPhase lowers the left wing by 14 pixels. Bit 1 (value 2) lowers the
			// right wing by 36 pixels.
			GfxUtil.drawRegion(GameView.backGraphics, Assets.sheet, wingX, wingY + (GameView.animPhase & 0x1) * 14, 378, 0, 30, 56);
			GfxUtil.drawRegion(GameView.backGraphics, Assets.sheet, wingX + GameView.panelWidth, wingY + (GameView.animPhase & 0x2) * 18, 378, 0, 30, 56);
		}
		// animPhase only lasts one frame, and aliveCount is rebuilt below as the sum of the
		// per-column counts.
		GameView.animPhase = 0;
		GameView.aliveCount = 0;
		for (int column = 0; column < 11; ++column) {
			Field.columnCounts[column] = 0;
			final int cellX = 32 + column * 37 + 6;
			int rowY = 76 - 8 + 30;
			for (int row = 0; row < 14; ++row) {
				final int index = row * 11 + column;
				int cellY = rowY;
				for (int layer = 0; layer < 4; ++layer) {
					final short cell;
					final int kind;
					// The low 5 bits hold the kind, and a kind of 0 means an empty cell. Bit 0x20
					// draws blockImage instead of the sprite, either bit of 0xC0 sets drawSprite's
					// flag, and 0x4000 adds the overlay.
					if ((kind = ((cell = Field.cells[layer][index]) & 0x1F)) > 0) {
						if (!Field.isSolid(kind)) {
							++Field.columnCounts[column];
						}
						if ((cell & 0x20) > 0) {
							GfxUtil.drawImage(GameView.backGraphics, Assets.blockImage, cellX, cellY);
						}
						else {
							Assets.drawSprite(GameView.backGraphics, kind, cellX, cellY, (cell & 0xC0) != 0x0);
						}
						if ((cell & 0x4000) > 0) {
							GfxUtil.drawImage(GameView.backGraphics, Assets.overlayImage, cellX, cellY);
						}
					}
					// Each higher layer is drawn layerOffset pixels further up.
					cellY -= GameView.layerOffset;
				}
				rowY += 28;
			}
			// columnDone is cleared for every column each frame.
			Field.columnDone[column] = false;
			GameView.aliveCount += Field.columnCounts[column];
		}
		Effects.drawCells();
		for (int pop = 0; pop < 10; ++pop) {
			// A popX of 0 marks an unused pop slot. Field coordinates are divided by scaleX and
			// scaleY to get pixels.
			if (Field.popX[pop] > 0) {
				GfxUtil.drawRegion(GameView.backGraphics, Assets.sheet, 32 + Field.popX[pop] / Field.scaleX - 9 + (SystemUtil.width - SystemUtil.width) / 2, 96 + Field.popY[pop] / Field.scaleY - 10, 408, 0, 18, 20);
			}
		}
		GameView.ballsInPlay = 0;
		// Only slots 0 to 8 are drawn as balls, so at most 9 count toward ballsInPlay.
		for (int ball = 0; ball < 9; ++ball) {
			if (Field.enemyState[ball] != 0) {
				++GameView.ballsInPlay;
				final int ballLeft = 32 + Field.enemyX[ball] / Field.scaleX - 14;
				final int ballTop = 96 + Field.enemyY[ball] / Field.scaleY - 18;
				// A hit reverses the ball's direction. State 2 drops to 1 and halves its vertical
				// speed.
				if (GameLogic.tryHit(ballLeft, ballTop)) {
					Effects.spawnSpark(GameLogic.targetX - Assets.cursorWidth / 2, GameLogic.targetY - Assets.cursorHeight / 2);
					Field.velX[ball] = -Field.velX[ball];
					Field.velY[ball] = -Field.velY[ball];
					if (Field.enemyState[ball] == 2) {
						Field.enemyState[ball] = 1;
						Field.velY[ball] /= 2;
					}
				}
				// State 2 balls draw a fading trail from their saved positions. The outer pass
				// uses 6 circles shrinking from 32 to 27 pixels. The inner pass uses 4 circles
				// from 18 to 15 pixels, drawn on top. An x of 0 marks an unfilled history entry.
				if (Field.enemyState[ball] == 2) {
					GfxUtil.setColor(GameView.backGraphics, 255, 255, 255);
					for (int step = 0; step < GameView.outerGreenTrail.length; ++step) {
						GfxUtil.setColor(GameView.backGraphics, 255, GameView.outerGreenTrail[step], 0);
						if (GameView.trailX[ball][step] != 0) {
							final int size = 32 - step;
							GameView.backGraphics.fillArc(GameView.trailX[ball][step], GameView.trailY[ball][step], size, size, 0, 360);
						}
					}
					for (int step = 0; step < GameView.greenTrail.length; ++step) {
						GfxUtil.setColor(GameView.backGraphics, 255, GameView.greenTrail[step], GameView.colorTrail[step]);
						if (GameView.trailX[ball][step] != 0) {
							final int size = 18 - step;
							GameView.backGraphics.fillArc(GameView.trailX[ball][step], GameView.trailY[ball][step], size, size, 0, 360);
						}
					}
					// The shift runs from newest to oldest so no entry is overwritten before it is
					// copied. The sixth entry is dropped, and slot 0 gets the current position.
					for (int step = 4; step >= 0; --step) {
						GameView.trailX[ball][step + 1] = GameView.trailX[ball][step];
						GameView.trailY[ball][step + 1] = GameView.trailY[ball][step];
					}
					GameView.trailX[ball][0] = ballLeft;
					GameView.trailY[ball][0] = ballTop;
				}
				// The target image is skipped when flag 13 is set and input bit 0x8 is clear. Flag
				// 18 with input bit 0 clear switches to the alternate image.
				if (!SpritePool.activeFlags[13] || (GameView.inputKeys & 0x8) > 0) {
					if (SpritePool.activeFlags[18] && (GameView.inputKeys & 0x1) <= 0) {
						GfxUtil.drawImage(GameView.backGraphics, Assets.altTargetImage, ballLeft, ballTop);
					}
					else {
						GfxUtil.drawImage(GameView.backGraphics, Assets.targetImage, ballLeft, ballTop);
					}
				}
				// Redraw the blocks stacked in front of the ball.
				final int firstColumn = (Field.enemyX[ball] - Field.originX) / Field.cellSize;
				final int firstRow = (Field.enemyY[ball] - Field.originX) / Field.rowHeight;
				// At most 2 columns by 4 rows are redrawn, using layers 1 to 3 and stopping at the
				// first empty layer.
				for (int column = firstColumn; column < firstColumn + 2 && column < 11; ++column) {
					for (int row = firstRow; row < firstRow + 4 && row < 14; ++row) {
						final int index = row * 11 + column;
						for (int layer = 1; layer < 4; ++layer) {
							if (Field.cells[layer][index] == 0) {
								break;
							}
							Assets.drawSprite(GameView.backGraphics, Field.cells[layer][index] & 0x1F, 38 + column * 37 - layer * 0, 98 + row * 28 - GameView.layerOffset * layer, false);
						}
					}
				}
				GfxUtil.setClip(GameView.backGraphics, 0, 0, SystemUtil.width, SystemUtil.height);
			}
		}
		// With no ball in play, lives left, the spawn time passed and targets present, a waiting
		// ball is drawn with a wobbling flash. A table value of 100 gives 100 / 2 - 25 = 25, so
		// the x offset is 8 * 3 * 25 / 10 = 60. A value of 0 gives -60.
		if (GameView.ballsInPlay == 0 && GameView.lives > 0 && GameView.nextSpawnTime < SystemUtil.nowMillis() && Field.hasTargets()) {
			GfxUtil.drawImage(GameView.backGraphics, Assets.targetImage, 32 + Field.fieldX() - 13, fieldTop - 27);
			GfxUtil.drawImage(GameView.backGraphics, Assets.flashImage, 32 + Field.fieldX() - 5 + 8 * 3 * (Field.wobbleTable[(int)(SystemUtil.nowMillis() / 100L % Field.wobbleTable.length)] / 2 - 25) / 10, fieldTop - 5 - 5 - 31 * (Field.wobbleTable[(int)(SystemUtil.nowMillis() / 50L % Field.wobbleTable.length)] / 4) / 10);
		}
		Effects.drawSparks();
		// fallingCount comes from the sprite update, after which flag 0 is set for later frames.
		GameView.fallingCount = SpritePool.updateAll();
		SpritePool.activeFlags[0] = true;
		ScorePopup.drawAll();
		GameLogic.draw();
		// A countdown replaces a message id, which in turn replaces the warning text. messageId n
		// maps to string 64 + n.
		String message = null;
		if (Field.warningActive && GameView.ballsInPlay > 0) {
			message = GameCanvas.fontMap.getString(104);
		}
		if (GameView.messageId >= 0) {
			message = GameCanvas.fontMap.getString(65 + GameView.messageId - 1);
		}
		boolean countdownShown;
		if (!GameView.countdownActive) {
			countdownShown = false;
		}
		else {
			final long now = System.currentTimeMillis();
			if (GameView.countdownEnd <= now) {
				GameView.countdownActive = false;
				GameView.inMenu = false;
				SystemUtil.setBusy(false);
				countdownShown = false;
			}
			else {
				countdownShown = true;
			}
		}
		if (countdownShown) {
			int remainingMillis;
			if (!GameView.countdownActive) {
				remainingMillis = 0;
			}
			else {
				final long now = System.currentTimeMillis();
				remainingMillis = (int)(GameView.countdownEnd - now);
			}
			// With 2500 ms left, this shows "3", so the display never reads 0.
			message = "" + (1 + remainingMillis / 1000);
		}
		if (message != null) {
			// The message id is dropped once messageUntil has passed, but the text is still drawn
			// this frame.
			if (GameView.messageUntil < SystemUtil.nowMillis()) {
				GameView.messageId = -1;
			}
			// Bit 8 of the clock makes the text blink, about 256 ms on and 256 ms off.
			if ((System.currentTimeMillis() & 0x100L) > 0L) {
				GameView.backGraphics.setClip(0, 0, SystemUtil.width, SystemUtil.height);
				final char[] wrap = GameCanvas.fontMap.wrap(message);
				final int textX = (480 - GameCanvas.fontMap.measure(wrap)) / 2;
				final int textY = (SystemUtil.height - 8) / 2;
				GameCanvas.fontMap.draw(GameView.backGraphics, wrap, textX + 0, textY, false);
			}
		}
		Overlay.end(GameView.backGraphics);
		GfxUtil.setClip(GameView.backGraphics, 0, 0, SystemUtil.width, SystemUtil.height);
		// Lives are shown with 1 digit, gold with 7 and coins with 2. Gold passes scoreDisplay as
		// its current value and stores the returned value back for the next frame.
		ScorePopup.drawPaddedValue(GameView.backGraphics, GameView.lives, GameView.lives, 1, 146 - 22, 15);
		GameView.scoreDisplay = ScorePopup.drawPaddedValue(GameView.backGraphics, GameView.gold, GameView.scoreDisplay, 7, 302 - 22, 15);
		GfxUtil.setClip(GameView.backGraphics, 0, 0, SystemUtil.width, SystemUtil.height);
		// Only the top sixth of the bottom bar image is drawn.
		Blitter.drawRegion(Assets.bottomBar, 334, 13, 0, 0, Assets.bottomBar.getWidth(), Assets.bottomBar.getHeight() / 6);
		ScorePopup.drawPaddedValue(GameView.backGraphics, GameView.coins, GameView.coins, 2, 377, 15);
	}

	/**
	 * The trail colour tables keep red at 255. Their lengths set how many trail circles each pass
	 * draws.
	 */
	private static int[] outerGreenTrail = { 128, 108, 78, 48, 19, 0 };

	private static int[] colorTrail = { 255, 0, 0, 0 };

	private static int[] greenTrail = { 255, 255, 192, 128 };

	/**
	 * resetGame sets these to 10, 10 and 0.
	 */
	public static short[] slotCooldown = new short[3];

	public static final short[] powerLevels = { 1, 2, 4 };

	public static boolean musicOn = true;

	/**
	 * drawFrame creates the 77 by 26 image on first use. clearCache drops it so it is made again.
	 */
	private static Image tileImage = null;

	public static boolean dirty;

	public static boolean repaintNeeded;

	public static boolean initialized = false;

	public static boolean animating;

	public static boolean paused;

	public static boolean quitRequested;

	public static void clearCache() {
		GameView.tileImage = null;
	}

	public static void pollClock() {
		// The returned time is discarded.
		SystemUtil.nowMillis();
	}

	static {
		GameView.hintDuration = 3000;
		GameView.lineHeights = new byte[] { 15, 17, 18, 20, 21, 22, 24, 25, 26, 27, 28, 29, 29, 30, 30, 30, 30, 30, 29, 29, 28, 27, 26, 25,
				24, 23, 21, 20, 18, 17, 15, 14, 12, 11, 9, 8, 6, 5, 4, 3, 2, 1, 1, 0, 0, 0, 0, 0, 1, 1, 2, 3, 4, 5, 6,
				7, 9, 10, 12, 13 };
		GameView.inMenu = false;
		GameView.frameOffset = 0;
		GameView.unlocking = false;
	}
}
