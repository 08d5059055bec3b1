/*
 * Holds the game's shared play state in static fields and draws each play frame onto
 * screenGraphics, which is not assigned in this class. render paints the background, the revealed
 * picture pieces, the paddle with its charge bar and cannons, the brick grid, shots, balls with
 * flame trails, the resting ball and its aim marker, then the message line and the top counters.
 * While drawing it also recounts live balls and breakable bricks. activateEffect arms a countdown
 * that render later ends by clearing effectActive and notifying Clock. initGameData must run
 * before render, which indexes trailX and trailY and reads GameState.bounceTable.
 */
package com.obmebex;

import java.util.Stack;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Player {
    /**
     * Set together with countdownEnd by activateEffect; render clears it once the current time
     * reaches countdownEnd.
     */
    public static boolean countdownActive;
    public static long countdownEnd;
    public static boolean pauseRequested;
    public static boolean muted;
    public static Graphics screenGraphics;
    public static int timeoutMillis = 3000;
    public static int totalCount;
    /**
     * Vertical pixel shift between stacked brick layers: each higher layer is drawn this much
     * further up.
     */
    public static int layerOffset;
    /**
     * Recounted from scratch in every render as the number of ball slots whose state is non-zero.
     */
    public static int ballCount;
    public static int shownScore;
    /**
     * The counter value drawn last frame; render passes it back to FloatingText.drawCounter and
     * stores the returned value, so the score display can move towards panelValue over several
     * frames.
     */
    public static int panelValue;
    public static int pendingCount;
    public static int scrollOffset;
    public static boolean redrawEnabled;
    public static boolean paddleBump;
    public static long launchTime;
    /**
     * Reset to 10, 10 and 0 by resetLevel.
     */
    public static short[] inventory = new short[3];
    public static final short[] bitMasks = {1, 2, 4};
    public static boolean soundOn = true;
    public static long lastTick;
    public static int pendingY;
    public static int cellWidth;
    public static int cellHeight;
    public static int comboCount;
    public static boolean initialized;
    public static byte[] waveTable;
    public static long startTime;
    public static int blinkCounter;
    public static boolean showHints;
    public static int levelIndex;
    public static int bestScore;
    public static int bonusTimer;
    public static boolean effectActive;
    public static int itemsFalling;
    /**
     * Sum over the 11 columns of the breakable bricks counted while the grid is drawn.
     */
    public static int remainingBricks;
    public static long bonusEnd;
    /**
     * Per-ball history of the last six screen positions, ten rows of six, used for the flame
     * trail; slot 0 is the newest, and an x of 0 marks an empty slot that is skipped.
     */
    public static int[][] trailX;
    public static int[][] trailY;
    /**
     * Green components of the outer trail circles, one per history step; there are six, matching
     * the six trail slots.
     */
    private static int[] flameGreens;
    private static int[] coreBlues;
    /**
     * Green and blue components of the inner trail circles; only the four newest history steps get
     * one.
     */
    private static int[] coreGreens;
    public static int targetScore;
    public static int stageNumber;
    /**
     * Clamped to at most 14 at the start of every render.
     */
    public static short lives;
    /**
     * While messageId is 0 or more, render shows the message and sets messageId to -1 after this
     * time passes on Clock.now().
     */
    public static long messageUntil;
    public static int messageId;
    public static boolean vibrateOn;
    /**
     * Bit 0 lowers the left cannon by 3 px and bit 1 lowers the right one by 6 px; render clears
     * it after drawing, so a recoil shows for one frame.
     */
    public static int cannonRecoil;
    /**
     * Chosen at the start of each render from EnemyPool flags 6 and 16, together with the paddle's
     * source x in paddleSheet.
     */
    private static int paddleWidth;
    public static int frameCounter;
    private static int paddleSrcX;
    private static int paddleSrcY;
    /**
     * When false, render treats every brick as remaining, so no picture piece shrinks.
     */
    public static boolean trackBrickProgress;
    /**
     * Loaded lazily by render and dropped by releasePicture, so the next render loads it again.
     */
    private static Image picture;
    public static boolean levelCleared;
    public static int x;
    public static int y;
    public static boolean gameOver;
    public static boolean bonusShown;
    public static boolean exitRequested;
    public static boolean saveRequested;
    public static boolean menuOpen;

    static {
        int[] offsets = {0, -15, 0, 15};
        initialized = false;
        waveTable = new byte[]{15, 17, 18, 20, 21, 22, 24, 25, 26, 27, 28, 29, 29, 30, 30, 30, 30, 30, 29, 29, 28, 27,
                26, 25, 24, 23, 21, 20, 18, 17, 15, 14, 12, 11, 9, 8, 6, 5, 4, 3, 2, 1, 1, 0, 0, 0, 0, 0, 1, 1, 2, 3, 4,
                5, 6, 7, 9, 10, 12, 13};
        effectActive = false;
        flameGreens = new int[]{128, 108, 78, 48, 19, 0};
        coreBlues = new int[]{255, 0, 0, 0};
        coreGreens = new int[]{255, 255, 192, 128};
        frameCounter = 0;
        trackBrickProgress = false;
        picture = null;
    }

    /**
     * Turns the effect on; a positive duration arms a countdown that render ends once countdownEnd
     * passes, while zero or less leaves no countdown for render to stop.
     */
    public static void activateEffect(int millis) {
        effectActive = true;
        if (millis > 0) {
            countdownActive = true;
            countdownEnd = System.currentTimeMillis() + millis;
        } else {
            countdownActive = false;
        }
        Clock.setEffectActive(true);
    }

    /**
     * Resets the per-level counters and history. With rewind true it also rewinds to a start level and
     * saves. For example, level 27 gives 20, which is raised to 25 because the rewind is at most
     * two levels; level 21 gives 20.
     */
    public static void resetLevel(boolean rewind) {
        inventory[0] = 10;
        inventory[1] = 10;
        inventory[2] = 0;
        panelValue = 0;
        pendingCount = 0;
        comboCount = 0;
        Progress.energy = 10;
        Progress.bonus = 0;
        Progress.inGame = false;
        // Replaces the history with a new empty stack, discarding every earlier entry.
        History.entries = new Stack();
        if (rewind) {
            int firstLevel = 10 * (Progress.level / 10);
            if (firstLevel < Progress.level - 2) {
                firstLevel = Progress.level - 2;
            }
            // Clears the marks of every level from firstLevel to the end; flags of 2 or more lose
            // 2, while flags 0 and 1 are kept.
            for (int i = firstLevel; i < Progress.levelMarks.length; ++i) {
                Progress.levelMarks[i] = 0;
                if (LevelInfo.levelFlags[i] < 2) continue;
                LevelInfo.levelFlags[i] -= 2;
            }
            // The start level is loaded before Progress.level and the selection are moved to it,
            // and only then is progress saved.
            LevelInfo.load(firstLevel, true);
            Progress.level = firstLevel;
            LevelInfo.selectedLevel = firstLevel;
            Progress.save();
        }
    }

    public static void clearBoard() {
        // The check must come before resetLevel, which sets Progress.inGame to false, so a second
        // call in a row does nothing.
        if (!Progress.inGame) {
            return;
        }
        Player.resetLevel(false);
        for (int i = 0; i < 3; ++i) {
            Progress.records[i] = 0;
        }
        Progress.level = 0;
        // Unlike resetLevel's rewind, this clears marks and lowers flags of 2 or more by 2 for
        // every level, and sends the level back to 0.
        for (int i = 0; i < Progress.levelMarks.length; ++i) {
            Progress.levelMarks[i] = 0;
        }
        for (int i = 0; i < LevelInfo.levelFlags.length; ++i) {
            if (LevelInfo.levelFlags[i] < 2) continue;
            LevelInfo.levelFlags[i] -= 2;
        }
        Progress.save();
    }

    public static void setSpriteStyle(int style) {
        Resources.setCellStyle(style);
    }

    public static void initGameData() {
        // Ten balls by six steps; render uses ball slots 0 to 8 and shifts trail entries up to
        // index 5.
        trailX = new int[10][];
        trailY = new int[10][];
        for (int i = 0; i < 10; ++i) {
            trailX[i] = new int[6];
            trailY[i] = new int[6];
        }
        EnemyPool.initFlags();
        DrawQueue.queueRect(0, 0, Clock.screenWidth, Clock.screenHeight);
        LevelInfo.init();
        // Sampled by render over time to move the aim marker beside the resting ball.
        GameState.bounceTable = new byte[]{0, 2, 5, 10, 15, 21, 28, 35, 43, 50, 58, 66, 73, 80, 85, 90, 94, 97, 99, 100, 99, 97, 94, 90, 85, 80, 73, 66, 58, 50, 43, 35, 28, 21, 15, 10, 5, 2};
        Player.initialized = true;
    }

    public static void render() {
        Player.paddleSrcX = 46;
        Player.paddleSrcY = 0;
        Player.paddleWidth = 38;
        // Flag 6 selects the 46 px wide paddle at source x 0, otherwise flag 16 the 22 px one at
        // 84, else the 38 px one at 46.
        if (EnemyPool.flags[6]) {
            Player.paddleWidth = 46;
            Player.paddleSrcX = 0;
        } else if (EnemyPool.flags[16]) {
            Player.paddleWidth = 22;
            Player.paddleSrcX = 84;
        }
        Player.frameCounter = 0;
        if (Player.lives > 14) {
            Player.lives = 14;
        }
        GfxUtil.setClip(Player.screenGraphics, 0, 0, Clock.screenWidth, Clock.screenHeight);
        Scenery.drawBackground(Player.screenGraphics);
        if (!GameState.sceneActive) {
            // Counts bricks with a positive value that are not indestructible across every layer
            // of the 154 cells, an 11 by 14 grid.
            int remaining = 0;
            for (int layer = 0; layer < GameState.layerIds.length; ++layer) {
                for (int cell = 0; cell < 154; ++cell) {
                    if (GameState.bricks[layer][cell] <= 0 || GameState.isIndestructible(GameState.bricks[layer][cell] & 0x1f)) continue;
                    ++remaining;
                }
            }
            if (!Player.trackBrickProgress) {
                remaining = GameState.brickTotal;
            }
            try {
                // pieces beyond the share of remaining bricks shrink away
                int firstHidden = remaining * 25 / (GameState.brickTotal != 0 ? GameState.brickTotal : 1);
                for (int piece = firstHidden; piece < 25; ++piece) {
                    if (Common.pieceScale[piece] > 0) {
                        Common.pieceScale[piece] -= Common.pieceScale[piece] / 3;
                    }
                }
                if (Player.picture == null) {
                    Player.picture = GfxUtil.loadImage(61, 26);
                }
                int pieceWidth = GfxUtil.imageWidth(picture);
                int pieceHeight = GfxUtil.imageHeight(picture);
                // The picture is cut into 25 pieces in a 5 by 5 grid; pieceOrder maps each piece
                // to a slot whose column is slot / 5 and row slot % 5. A scaled piece stays
                // centred in its cell: width 20 at scale 50 gives 10 px drawn with an inset of 5,
                // and pieces at scale 8 or less are not drawn.
                for (int piece = 0; piece < 25; ++piece) {
                    int slot = Common.pieceOrder[piece];
                    int column = slot / 5;
                    int row = slot % 5;
                    int left = pieceWidth * column;
                    int top = pieceHeight * row;
                    int scale = Common.pieceScale[piece];
                    int scaledWidth = pieceWidth * scale / 100;
                    int scaledHeight = pieceHeight * scale / 100;
                    int insetX = (pieceWidth - scaledWidth) / 2;
                    int insetY = (pieceHeight - scaledHeight) / 2;
                    if (scale <= 8) continue;
                    GfxUtil.drawRegion(Player.screenGraphics, picture, left + insetX, top + insetY, insetX, insetY, scaledWidth, scaledHeight);
                }
            }
            catch (Exception exception) {
            }
        }
        GameState.paddleX();
        int restY = 19 + GameState.paddleY();
        if (GameState.sceneActive && GameScene.ready) {
            GameScene.draw();
        }
        // The board origin is x 8, y 19, and the paddle sprite is centred on paddleX.
        int paddleLeft = 8 + GameState.paddleX() - Player.paddleWidth / 2;
        int paddleTop = 19 + GameState.paddleY();
        if (GameState.shakeTime > 0) {
            paddleLeft += Clock.random() % 3 - 1;
            paddleTop += Clock.random() % 3 - 1;
        }
        // A bump lowers the paddle by 2 px for this frame only.
        if (Player.paddleBump) {
            paddleTop += 2;
            Player.paddleBump = false;
        }
        // Flag 8 draws a white line across the board at the paddle when the two low bits of
        // blinkCounter are both set, one step in four.
        if (EnemyPool.flags[8] && (Player.blinkCounter & 3) == 3) {
            GfxUtil.setColor(Player.screenGraphics, 255, 255, 255);
            GfxUtil.drawLine(Player.screenGraphics, 8, paddleTop + 2, 119, paddleTop + 2);
        }
        GfxUtil.drawRegion(Player.screenGraphics, Resources.paddleSheet, paddleLeft, paddleTop, Player.paddleSrcX, 0, Player.paddleWidth, 17);
        // Above a charge of 50 frame 1 of the three-frame progress image is shown; from 400 it
        // switches to frame 2 whenever bit 1 of blinkCounter is set. The frame is centred on the
        // paddle and bottom-aligned with its 17 px height.
        if (GameState.charge > 50) {
            int frame;
            if (GameState.charge >= 400 && (Player.blinkCounter & 2) > 0) {
                frame = 2;
            } else {
                frame = 1;
            }
            if (frame >= 0) {
                int frameWidth = Resources.progressImage.getWidth() / 3;
                int frameHeight = Resources.progressImage.getHeight();
                GfxUtil.drawRegion(Player.screenGraphics, Resources.progressImage, paddleLeft + (Player.paddleWidth - frameWidth) / 2, paddleTop + (17 - frameHeight), frame * frameWidth, 0, frameWidth, frameHeight);
            }
        }
        GfxUtil.setClip(Player.screenGraphics, 0, 0, Clock.screenWidth, Clock.screenHeight);
        if (EnemyPool.flags[4]) {
            int cannonX = paddleLeft - 4;
            int cannonY = paddleTop - 4;
            // The right cannon sits paddleWidth pixels to the right of the left one, both 4 px
            // left of and above the paddle.
            GfxUtil.drawRegion(Player.screenGraphics, Resources.paddleSheet, cannonX, cannonY + (Player.cannonRecoil & 1) * 3, 106, 2, 9, 15);
            GfxUtil.drawRegion(Player.screenGraphics, Resources.paddleSheet, cannonX + Player.paddleWidth, cannonY + (Player.cannonRecoil & 2) * 3, 106, 2, 9, 15);
        }
        Player.cannonRecoil = 0;
        Player.remainingBricks = 0;
        // Cells are 10 px wide and 9 px high from (8, 19), indexed row * 11 + column; row 2,
        // column 3 is cell 25 at (38, 37). Breakable bricks are counted per column into
        // columnBricks, and columnChanged is cleared for every column.
        for (int column = 0; column < 11; ++column) {
            GameState.columnBricks[column] = 0;
            int cellX = 8 + column * 10;
            int rowY = 19;
            for (int row = 0; row < 14; ++row) {
                int cell = row * 11 + column;
                int layerY = rowY;
                for (int layer = 0; layer < 4; ++layer) {
                    // bits 0-4: brick kind, 0x20: drawn with the selector image, 0x4000: highlight overlay
                    short brick = GameState.bricks[layer][cell];
                    int kind = brick & 0x1f;
                    if (kind > 0) {
                        if (!GameState.isIndestructible(kind)) {
                            GameState.columnBricks[column]++;
                        }
                        if ((brick & 0x20) > 0) {
                            GfxUtil.drawImage(Player.screenGraphics, Resources.selectorImage, cellX, layerY);
                        } else {
                            Resources.drawCell(Player.screenGraphics, kind, cellX, layerY);
                        }
                        if ((brick & 0x4000) > 0) {
                            GfxUtil.drawImage(Player.screenGraphics, Resources.highlightImage, cellX, layerY);
                        }
                    }
                    layerY -= Player.layerOffset;
                }
                rowY += 9;
            }
            GameState.columnChanged[column] = false;
            Player.remainingBricks += GameState.columnBricks[column];
        }
        Particles.update();
        // Ten shot slots; an x of 0 or less marks an empty one. Positions are divided by scaleX
        // and scaleY to get pixels.
        for (int shot = 0; shot < 10; ++shot) {
            if (GameState.shotX[shot] <= 0) continue;
            GfxUtil.drawRegion(Player.screenGraphics, Resources.paddleSheet, 8 + GameState.shotX[shot] / GameState.scaleX - 2 + (Clock.screenWidth - Clock.screenWidth) / 2, 19 + GameState.shotY[shot] / GameState.scaleY - 3, 115, 0, 4, 6);
        }
        Player.ballCount = 0;
        for (int ball = 0; ball < 9; ++ball) {
            if (GameState.ballState[ball] == 0) continue;
            Player.ballCount++;
            int ballLeft = 8 + GameState.ballX[ball] / GameState.scaleX - 3;
            int ballTop = 19 + GameState.ballY[ball] / GameState.scaleY - 3;
            // A camera hit spawns particles and reverses both velocity components; a flaming ball,
            // state 2, drops to state 1 and its vertical speed is halved.
            if (Camera.tryHit(ballLeft, ballTop)) {
                Particles.spawn(Camera.posX - Resources.tileColumnWidth / 2, Camera.posY - Resources.tileRowHeight / 2);
                GameState.ballDx[ball] = -GameState.ballDx[ball];
                GameState.ballDy[ball] = -GameState.ballDy[ball];
                if (GameState.ballState[ball] == 2) {
                    GameState.ballState[ball] = 1;
                    GameState.ballDy[ball] /= 2;
                }
            }
            // The stored positions are drawn before the current one is added, so the trail follows
            // one frame behind. Outer circles shrink from 8 px to 3 px and inner ones from 4 px to
            // 1 px, then history moves up one slot, dropping index 5.
            if (GameState.ballState[ball] == 2) {
                // flame trail from the last positions
                GfxUtil.setColor(Player.screenGraphics, 255, 255, 255);
                for (int step = 0; step < Player.flameGreens.length; ++step) {
                    GfxUtil.setColor(Player.screenGraphics, 255, Player.flameGreens[step], 0);
                    if (Player.trailX[ball][step] == 0) continue;
                    int size = 8 - step;
                    Player.screenGraphics.fillArc(Player.trailX[ball][step], Player.trailY[ball][step], size, size, 0, 360);
                }
                for (int step = 0; step < Player.coreGreens.length; ++step) {
                    GfxUtil.setColor(Player.screenGraphics, 255, Player.coreGreens[step], Player.coreBlues[step]);
                    if (Player.trailX[ball][step] == 0) continue;
                    int size = 4 - step;
                    Player.screenGraphics.fillArc(Player.trailX[ball][step], Player.trailY[ball][step], size, size, 0, 360);
                }
                for (int step = 4; step >= 0; --step) {
                    Player.trailX[ball][step + 1] = Player.trailX[ball][step];
                    Player.trailY[ball][step + 1] = Player.trailY[ball][step];
                }
                Player.trailX[ball][0] = ballLeft;
                Player.trailY[ball][0] = ballTop;
            }
            // With flag 13 the ball is drawn only while bit 3 of blinkCounter is set; with flag 18
            // the other ball image is used on frames where bit 0 is clear.
            if (!EnemyPool.flags[13] || (Player.blinkCounter & 8) > 0) {
                if (EnemyPool.flags[18] && (Player.blinkCounter & 1) <= 0) {
                    GfxUtil.drawImage(Player.screenGraphics, Resources.altBallImage, ballLeft, ballTop);
                } else {
                    GfxUtil.drawImage(Player.screenGraphics, Resources.ballImage, ballLeft, ballTop);
                }
            }
            // redraw the upper brick layers covering the ball
            int firstColumn = (GameState.ballX[ball] - GameState.gridOrigin) / GameState.cellSize;
            int firstRow = (GameState.ballY[ball] - GameState.gridOrigin) / GameState.cellSize;
            for (int column = firstColumn; column < firstColumn + 2 && column < 11; ++column) {
                for (int row = firstRow; row < firstRow + 4 && row < 14; ++row) {
                    int cell = row * 11 + column;
                    for (int layer = 1; layer < 4 && GameState.bricks[layer][cell] != 0; ++layer) {
                        Resources.drawCell(Player.screenGraphics, GameState.bricks[layer][cell] & 0x1f, 8 + column * 10 - layer * 0, 19 + row * 9 - Player.layerOffset * layer);
                    }
                }
            }
            GfxUtil.setClip(Player.screenGraphics, 0, 0, Clock.screenWidth, Clock.screenHeight);
        }
        // With no ball in play, lives left, launchTime passed and a ball ready, a ball rests on
        // the paddle and the aim marker moves by samples of bounceTable taken every 100 ms for x
        // and every 50 ms for y.
        if (Player.ballCount == 0 && Player.lives > 0 && Player.launchTime < Clock.now() && GameState.ballReady()) {
            GfxUtil.drawImage(Player.screenGraphics, Resources.ballImage, 8 + GameState.paddleX() - 4, restY - 8);
            GfxUtil.drawImage(Player.screenGraphics, Resources.targetImage, 8 + GameState.paddleX() - 5 + 6 * (GameState.bounceTable[(int)(Clock.now() / 100L % GameState.bounceTable.length)] / 2 - 25) / 10, restY - 5 - 5 - 6 * (GameState.bounceTable[(int)(Clock.now() / 50L % GameState.bounceTable.length)] / 4) / 10);
        }
        Particles.render();
        Player.itemsFalling = EnemyPool.updateSprites();
        EnemyPool.flags[0] = true;
        FloatingText.drawAll();
        Camera.render();
        // Later choices override earlier ones: a running countdown beats a message, and a message
        // beats the hint.
        String text = null;
        if (GameState.showHint && Player.ballCount > 0) {
            text = Common.texts.getString(104);
        }
        if (Player.messageId >= 0) {
            // Message ids count from 1, so id 1 shows text 65.
            text = Common.texts.getString(65 + Player.messageId - 1);
        }
        boolean counting;
        if (!Player.countdownActive) {
            counting = false;
        } else {
            long now = System.currentTimeMillis();
            if (Player.countdownEnd <= now) {
                Player.countdownActive = false;
                Player.effectActive = false;
                Clock.setEffectActive(false);
                counting = false;
            } else {
                counting = true;
            }
        }
        if (counting) {
            StringBuffer stringBuffer = new StringBuffer().append("");
            int millisLeft;
            if (!Player.countdownActive) {
                millisLeft = 0;
            } else {
                long now = System.currentTimeMillis();
                millisLeft = (int)(Player.countdownEnd - now);
            }
            // Shows whole seconds counted upwards: 2500 ms left shows 3 and 999 ms shows 1.
            text = stringBuffer.append(1 + millisLeft / 1000).toString();
        }
        if (text != null) {
            // An expired message is still drawn this frame; it is cleared only for the next one.
            if (Player.messageUntil < Clock.now()) {
                Player.messageId = -1;
            }
            // Bit 0x100 of the time makes the text blink, visible for 256 ms then hidden for 256
            // ms.
            if ((System.currentTimeMillis() & 0x100L) > 0L) {
                Player.screenGraphics.setClip(0, 0, Clock.screenWidth, Clock.screenHeight);
                char[] chars = Common.texts.toChars(text);
                // Centred within a 128 px width and half the screen height minus the 8 px text
                // height.
                int textX = (128 - Common.texts.textWidth(chars)) / 2;
                int textY = (Clock.screenHeight - 8) / 2;
                Common.texts.drawText(Player.screenGraphics, chars, textX, textY, false);
            }
        }
        Scenery.drawForeground(Player.screenGraphics);
        GfxUtil.setClip(Player.screenGraphics, 0, 0, Clock.screenWidth, Clock.screenHeight);
        FloatingText.drawCounter(Player.screenGraphics, Player.lives, Player.lives, 1, 33, 3);
        Player.shownScore = FloatingText.drawCounter(Player.screenGraphics, Player.panelValue, Player.shownScore, 7, 76, 3);
        GfxUtil.setClip(Player.screenGraphics, 0, 0, Clock.screenWidth, Clock.screenHeight);
        // Only the top sixth of the flag image is queued.
        DrawQueue.queueImageRegion(Resources.flagImage, 88, 3, 0, 0, Resources.flagImage.getWidth(), Resources.flagImage.getHeight() / 6);
        FloatingText.drawCounter(Player.screenGraphics, Player.stageNumber, Player.stageNumber, 2, 101, 3);
    }

    public static void releasePicture() {
        Player.picture = null;
    }

    public static void refreshClock() {
        Clock.now();
    }
}
