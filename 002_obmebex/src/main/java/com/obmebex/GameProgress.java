/*
 * Holds the game's shared session state as static fields and draws one frame of the play screen
 * from it. startTimer and the timer branch of render manage a countdown through timerActive,
 * timerDeadline and Clock.setRunning. resetState and resetIfReady clear score and progress in
 * GameData and LevelData, then save. initBoard must run before render, because render reads the
 * trail arrays it allocates and the GameField.waveTable it fills. render draws onto canvasGraphics
 * in this order: picture, paddle, tile layers, bullets, balls, hint, message, then HUD counters.
 * It also rebuilds counters that other code reads afterwards.
 */
package com.obmebex;

import java.util.Stack;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameProgress {
    public static boolean timerActive;
    public static long timerDeadline;
    public static boolean running;
    public static boolean paused;
    public static Graphics canvasGraphics;
    public static int speed = 3000;
    public static int level;
    /**
     * Vertical pixel step between stacked tile layers. Each higher layer is drawn this much
     * further up.
     */
    public static int layerOffsetY;
    /**
     * Number of balls with a nonzero enemyState, recounted by every render. Zero enables the serve
     * hint.
     */
    public static int visibleCount;
    public static int shownScore;
    public static int score;
    public static int combo;
    public static int bonus;
    public static boolean vibrating;
    public static boolean paddleBounce;
    public static long invulnerableUntil;
    /**
     * resetState sets these to 10, 10 and 0.
     */
    public static short[] levelVariants = new short[3];
    public static final short[] levelMultipliers = {1, 2, 4};
    public static boolean soundOn = true;
    public static long startTime;
    public static int tickCount;
    public static int tileWidth;
    public static int tileHeight;
    public static int multiplier;
    public static boolean initialized;
    public static byte[] sineTable;
    public static long shakeTime;
    /**
     * render only reads this. Its low bits act as blink phases for the white line, boost frame,
     * ball flashing and alternate ball image.
     */
    public static int flashCount;
    public static boolean wasPressed;
    public static int offsetX;
    public static int offsetY;
    public static int extraCount;
    public static boolean timerRunning;
    public static int progress;
    /**
     * Sum of GameField.columnCounters after render, so it counts only unmatched blocks.
     */
    public static int remainingBlocks;
    public static long revealDeadline;
    /**
     * Per-ball history of past screen positions for the trail, allocated by initBoard. Entry 0 is
     * the newest, and a zero x marks an entry never filled.
     */
    public static int[][] trailX;
    public static int[][] trailY;
    /**
     * glowGreens has six steps, so all six trail entries get a glow. coreGreens and coreBlues are
     * read in pairs by index, so their lengths must match. Only the four newest entries get a
     * core.
     */
    private static int[] glowGreens;
    private static int[] coreBlues;
    private static int[] coreGreens;
    public static int shotCount;
    public static int topCount;
    /**
     * render clamps this to 14 before drawing it on the HUD.
     */
    public static short ballsLeft;
    public static long itemMessageUntil;
    /**
     * While this is 0 or more, render shows string 64 + selectedIndex. Once itemMessageUntil has
     * passed, render sets it back to -1.
     */
    public static int selectedIndex;
    public static boolean dirty;
    /**
     * render reads bit 0 and bit 1 as the side pieces' vertical offsets (0 or 5, and 0 or 10
     * pixels), then zeroes it.
     */
    public static int scrollY;
    private static int paddleWidth;
    public static int cursorIndex;
    private static int paddleSrcX;
    private static int tiltX;
    /**
     * While false, render counts every blank as remaining. With a nonzero blankCount the shrink
     * loop then starts at piece 25 and no piece shrinks.
     */
    public static boolean hasRecord;
    /**
     * Loaded on first use by render and dropped by clearCache, so the next frame reloads it.
     */
    private static Image pictureImage;
    public static boolean menuOpen;
    public static int posX;
    public static int posY;
    public static boolean gameOver;
    public static boolean levelComplete;
    public static boolean bonusActive;
    public static boolean soundPending;
    public static boolean exitRequested;

    static {
        int[] offsets = {0, -15, 0, 15};
        initialized = false;
        sineTable = new byte[]{15, 17, 18, 20, 21, 22, 24, 25, 26, 27, 28, 29, 29, 30, 30, 30, 30, 30, 29, 29, 28, 27, 26, 25, 24, 23, 21, 20, 18, 17, 15, 14, 12, 11, 9, 8, 6, 5, 4, 3, 2, 1, 1, 0, 0, 0, 0, 0, 1, 1, 2, 3, 4, 5, 6, 7, 9, 10, 12, 13};
        timerRunning = false;
        glowGreens = new int[]{128, 108, 78, 48, 19, 0};
        coreBlues = new int[]{255, 0, 0, 0};
        coreGreens = new int[]{255, 255, 192, 128};
        cursorIndex = 0;
        hasRecord = false;
        pictureImage = null;
    }

    /**
     * A duration of zero or less still sets timerRunning and starts Clock, but leaves timerActive
     * false, so render shows no countdown.
     */
    public static void startTimer(int durationMillis) {
        timerRunning = true;
        if (durationMillis > 0) {
            timerActive = true;
            timerDeadline = System.currentTimeMillis() + durationMillis;
        } else {
            timerActive = false;
        }

        Clock.setRunning(true);
    }

    /**
     * Restores the run's start values and empties GameFlow's state stack. With rewind it also
     * moves saved progress back and saves it.
     */
    public static void resetState(boolean rewind) {
        levelVariants[0] = 10;
        levelVariants[1] = 10;
        levelVariants[2] = 0;
        score = 0;
        combo = 0;
        multiplier = 0;
        GameData.credits = 10;
        GameData.bonusCount = 0;
        GameData.dirty = false;
        GameFlow.stateStack = new Stack<>();
        if (rewind) {
            // restart from the start of the current group of ten, but at most two levels back
            int startLevel;
            // For savedLevel 23, 20 is below 21, so play resumes at 21. For savedLevel 21, 20 is
            // not below 19, so it resumes at 20.
            if ((startLevel = 10 * (GameData.savedLevel / 10)) < GameData.savedLevel - 2) {
                startLevel = GameData.savedLevel - 2;
            }

            // From startLevel to the end, this clears each record and drops 2 from each state of 2
            // or more, which leaves states 0 and 1 as they are. levelStates must be at least as
            // long as records.
            for (int index = startLevel; index < GameData.records.length; ++index) {
                GameData.records[index] = 0;
                if (LevelData.levelStates[index] >= 2) {
                    LevelData.levelStates[index] -= 2;
                }
            }

            LevelData.setLevelCompleted(startLevel, true);
            GameData.savedLevel = startLevel;
            LevelData.currentLevel = startLevel;
            GameData.save();
        }
    }

    /**
     * Acts only when GameData.dirty is set. resetState(false) clears that flag, so a second call
     * does nothing until the flag is set again.
     */
    public static void resetIfReady() {
        if (!GameData.dirty) {
            return;
        }
        resetState(false);

        // The loop wipes all saved progress: the first three record totals, the saved level, every
        // record, and the 2 added to each level state.
        for (int index = 0; index < 3; ++index) {
            GameData.recordTotals[index] = 0;
        }

        GameData.savedLevel = 0;

        for (int index = 0; index < GameData.records.length; ++index) {
            GameData.records[index] = 0;
        }

        for (int index = 0; index < LevelData.levelStates.length; ++index) {
            if (LevelData.levelStates[index] >= 2) {
                LevelData.levelStates[index] -= 2;
            }
        }

        GameData.save();
    }

    /**
     * configureTiles picks the tile frame base and reloads the tile sheet.
     */
    public static void setSpriteSize(int size) {
        Resources.configureTiles(size);
    }

    /**
     * Ten trail rows cover the nine balls that render walks. Six entries per row match the six
     * glowGreens steps and the shift in render, which writes up to index 5.
     */
    public static void initBoard() {
        trailX = new int[10][];
        trailY = new int[10][];

        for (int index = 0; index < 10; ++index) {
            trailX[index] = new int[6];
            trailY[index] = new int[6];
        }

        Input.reset();
        // Queues a redraw of the whole screen.
        DirtyRegions.addFillRect(0, 0, Clock.width, Clock.height);
        LevelData.loadLevels();
        // render indexes this table by time modulo its length, so the hint's bobbing loops without
        // bounds checks.
        GameField.waveTable = new byte[]{0, 2, 5, 10, 15, 21, 28, 35, 43, 50, 58, 66, 73, 80, 85, 90, 94, 97, 99, 100, 99, 97, 94, 90, 85, 80, 73, 66, 58, 50, 43, 35, 28, 21, 15, 10, 5, 2};
        initialized = true;
    }

    /**
     * Besides drawing, this updates state. It rebuilds columnCounters, remainingBlocks and
     * visibleCount, clamps ballsLeft to 14, consumes paddleBounce and reverses balls touched by
     * the cursor. canvasGraphics must be set before the call.
     */
    public static void render() {
        // paddleWidth is used below as the paddle's drawn width, and paddleSrcX as its source x in
        // paddleSheet. Key 6 wins when both keys are held.
        paddleSrcX = 62;
        tiltX = 0;
        paddleWidth = 48;
        if (Input.keys[6]) {
            paddleWidth = 62;
            paddleSrcX = 0;
        } else if (Input.keys[16]) {
            paddleWidth = 32;
            paddleSrcX = 110;
        }

        // Reset every frame before the balls are processed.
        cursorIndex = 0;
        if (ballsLeft > 14) {
            ballsLeft = 14;
        }

        DrawUtils.setClipRect(canvasGraphics, 0, 0, Clock.width, Clock.height);
        SplashScreen.paintBackground(canvasGraphics);
        Graphics graphics = canvasGraphics;
        if (!GameField.isBonusLevel) {
            // Counts cells in all layers that hold a block whose low five bits name an unmatched
            // type.
            int remaining = 0;
            for (int layer = 0; layer < GameField.nextLayers.length; ++layer) {
                for (int cell = 0; cell < 154; ++cell) {
                    if (GameField.cellLayers[layer][cell] > 0 && !GameField.isMatchedType(GameField.cellLayers[layer][cell] & 0x1f)) {
                        remaining++;
                    }
                }
            }

            if (!hasRecord) {
                remaining = GameField.blankCount;
            }

            try {
                // shrink the picture pieces that are already uncovered
                for (int piece = remaining * 25 / (GameField.blankCount != 0 ? GameField.blankCount : 1); piece < 25; ++piece) {
                    if (MainGameCanvas.shuffleWeights[piece] > 0) {
                        // A weight of 100 becomes 67, then 45. Below 3 the third rounds to 0, so
                        // the weight stops falling.
                        MainGameCanvas.shuffleWeights[piece] -= MainGameCanvas.shuffleWeights[piece] / 3;
                    }
                }

                if (pictureImage == null) {
                    pictureImage = DrawUtils.loadImage(63, 26);
                }

                int pieceWidth = DrawUtils.imageWidth(pictureImage);
                int pieceHeight = DrawUtils.imageHeight(pictureImage);

                for (int piece = 0; piece < 25; ++piece) {
                    // A slot names a cell of the 5 by 5 picture grid, with slot / 5 as column and
                    // slot % 5 as row.
                    int slot = MainGameCanvas.shuffleOrder[piece];
                    int column = slot / 5;
                    int row = slot % 5;
                    int srcX = pieceWidth * column;
                    int srcY = pieceHeight * row;
                    int scale = MainGameCanvas.shuffleWeights[piece];
                    // scale is a percentage. At 50, a piece is drawn at half size with a quarter
                    // of its width as inset on each side.
                    int scaledWidth = pieceWidth * scale / 100;
                    int scaledHeight = pieceHeight * scale / 100;
                    int insetX = (pieceWidth - scaledWidth) / 2;
                    int insetY = (pieceHeight - scaledHeight) / 2;
                    // Pieces at weight 8 or less are no longer drawn.
                    if (scale > 8) {
                        DrawUtils.drawImageRegion(graphics, pictureImage, srcX + 0 + insetX, srcY + insetY, insetX, insetY, scaledWidth, scaledHeight);
                    }
                }
            } catch (Exception ignored) {
            }
        }

        GameField.getPaddleColumn();
        int paddleBaseY = 28 + GameField.getPaddleRow();
        if (GameField.isBonusLevel && BonusEffects.enabled) {
            BonusEffects.run();
        }

        // 11 and 28 are the board's screen origin, used for every field coordinate below.
        // Subtracting half of paddleWidth centres the paddle on its column.
        int paddleX = 11 + GameField.getPaddleColumn() - paddleWidth / 2;
        int paddleY = 28 + GameField.getPaddleRow();
        // For a non-negative random value, randomInt() % 3 - 1 jitters each axis by -1, 0 or 1.
        if (GameField.shakeFrames > 0) {
            paddleX += Clock.randomInt() % 3 - 1;
            paddleY += Clock.randomInt() % 3 - 1;
        }

        // The paddle is drawn 3 pixels lower for exactly one frame, because the flag is consumed
        // here.
        if (paddleBounce) {
            paddleY += 3;
            paddleBounce = false;
        }

        // Both low bits of flashCount must be set, so the line shows on one flashCount value in
        // four. The span from 11 to 164 covers the 11 columns of 14 pixels.
        if (Input.keys[8] && (flashCount & 3) == 3) {
            DrawUtils.setColorRgb(canvasGraphics, 255, 255, 255);
            DrawUtils.drawLine(canvasGraphics, 11, paddleY + 3, 164, paddleY + 3);
        }

        DrawUtils.drawImageRegion(canvasGraphics, Resources.paddleSheet, paddleX, paddleY, paddleSrcX, 0, paddleWidth, 21);
        // Above 50 the boost shows frame 1. At 400 or more it alternates with frame 2 while bit 1
        // of flashCount is set. boostImage holds three frames side by side.
        if (GameField.boostMeter > 50) {
            int frame;
            if (GameField.boostMeter >= 400 && (flashCount & 2) > 0) {
                frame = 2;
            } else {
                frame = 1;
            }

            if (frame >= 0) {
                int frameWidth = Resources.boostImage.getWidth() / 3;
                int height = Resources.boostImage.getHeight();
                height++;
                // The frame is centred on the paddle's width and sits on the paddle's 21-pixel
                // height.
                DrawUtils.drawImageRegion(canvasGraphics, Resources.boostImage, paddleX + (paddleWidth - frameWidth) / 2, paddleY + (21 - height), frame * frameWidth, 0, frameWidth, height);
            }
        }

        DrawUtils.setClipRect(canvasGraphics, 0, 0, Clock.width, Clock.height);
        // While key 4 is held, two 11-pixel side pieces from sheet x 142 are drawn 5 pixels
        // outside the left edge and 5 pixels inside the right edge.
        if (Input.keys[4]) {
            int sideX = paddleX - 5;
            int sideY = paddleY - 6;
            DrawUtils.drawImageRegion(canvasGraphics, Resources.paddleSheet, sideX, sideY + (scrollY & 1) * 5, 142, 0, 11, 21);
            DrawUtils.drawImageRegion(canvasGraphics, Resources.paddleSheet, sideX + paddleWidth, sideY + (scrollY & 2) * 5, 142, 0, 11, 21);
        }

        scrollY = 0;
        remainingBlocks = 0;

        // Rebuilds each column's count of unmatched blocks while drawing. Columns are 14 pixels
        // apart from x 11, and rows 12 pixels apart from y 29, over the 11 by 14 grid of 154
        // cells.
        for (int column = 0; column < 11; ++column) {
            GameField.columnCounters[column] = 0;
            int x = 11 + column * 14;
            int rowY = 29;

            for (int row = 0; row < 14; ++row) {
                int cell = row * 11 + column;
                int y = rowY;

                for (int layer = 0; layer < 4; ++layer) {
                    short value;
                    int type;
                    // Low five bits are the tile type. Bit 0x20 swaps in markedTile, and bit
                    // 0x4000 adds effectImage on top.
                    if ((type = (value = GameField.cellLayers[layer][cell]) & 0x1f) > 0) {
                        if (!GameField.isMatchedType(type)) {
                            GameField.columnCounters[column]++;
                        }

                        if ((value & 0x20) > 0) {
                            DrawUtils.drawImage(canvasGraphics, Resources.markedTile, x, y);
                        } else {
                            Resources.drawTile(canvasGraphics, type, x, y);
                        }

                        if ((value & 0x4000) > 0) {
                            DrawUtils.drawImage(canvasGraphics, Resources.effectImage, x, y);
                        }
                    }

                    // Each higher layer is drawn layerOffsetY pixels further up.
                    y -= layerOffsetY;
                }

                rowY += 12;
            }

            // The column has just been redrawn in full, so its dirty flag is cleared.
            GameField.dirtyColumns[column] = false;
            remainingBlocks += GameField.columnCounters[column];
        }

        EffectPool.hookIdle();

        // A positive bulletX marks a live bullet. Dividing by xScale and yScale turns field units
        // into pixels, and 3 and 4 centre the 6 by 8 sprite taken from sheet x 153.
        for (int bullet = 0; bullet < 10; ++bullet) {
            if (GameField.bulletX[bullet] > 0) {
                DrawUtils.drawImageRegion(canvasGraphics, Resources.paddleSheet, 11 + GameField.bulletX[bullet] / GameField.xScale - 3 + (Clock.width - Clock.width) / 2, 28 + GameField.bulletY[bullet] / GameField.yScale - 4, 153, 0, 6, 8);
            }
        }

        visibleCount = 0;

        // enemyState 0 means no ball. Only state 2 draws the trail.
        for (int ball = 0; ball < 9; ++ball) {
            if (GameField.enemyState[ball] != 0) {
                visibleCount++;
                int ballX = 11 + GameField.enemyX[ball] / GameField.xScale - 5;
                int ballY = 28 + GameField.enemyY[ball] / GameField.yScale - 5;
                // A cursor hit reverses both velocity parts. A state-2 ball then drops to state 1
                // with its vertical speed halved: velY 8 becomes -8, then -4.
                if (CursorPosition.hits(ballX, ballY)) {
                    EffectPool.spawnAt(CursorPosition.cursorX - Resources.cursorFrameWidth / 2, CursorPosition.cursorY - Resources.cursorFrameHeight / 2);
                    GameField.enemyVelX[ball] = -GameField.enemyVelX[ball];
                    GameField.enemyVelY[ball] = -GameField.enemyVelY[ball];
                    if (GameField.enemyState[ball] == 2) {
                        GameField.enemyState[ball] = 1;
                        GameField.enemyVelY[ball] /= 2;
                    }
                }

                if (GameField.enemyState[ball] == 2) {
                    // burning trail: outer glow, inner core, then shift the trail history
                    DrawUtils.setColorRgb(canvasGraphics, 255, 255, 255);

                    // glowGreens supplies the green component, and disc size falls from 11 to 6. A
                    // zero x marks an unused trail entry, so it is skipped.
                    for (int step = 0; step < glowGreens.length; ++step) {
                        DrawUtils.setColorRgb(canvasGraphics, 255, glowGreens[step], 0);
                        if (trailX[ball][step] != 0) {
                            int size = 11 - step;
                            canvasGraphics.fillArc(trailX[ball][step], trailY[ball][step], size, size, 0, 360);
                        }
                    }

                    for (int step = 0; step < coreGreens.length; ++step) {
                        DrawUtils.setColorRgb(canvasGraphics, 255, coreGreens[step], coreBlues[step]);
                        if (trailX[ball][step] != 0) {
                            int size = 6 - step;
                            canvasGraphics.fillArc(trailX[ball][step], trailY[ball][step], size, size, 0, 360);
                        }
                    }

                    // Shifting from index 4 down moves each entry one slot older without
                    // overwriting the next one. Entry 5 falls off, and the new position goes into
                    // entry 0 after drawing, so the trail lags one frame.
                    for (int step = 4; step >= 0; --step) {
                        trailX[ball][step + 1] = trailX[ball][step];
                        trailY[ball][step + 1] = trailY[ball][step];
                    }

                    trailX[ball][0] = ballX;
                    trailY[ball][0] = ballY;
                }

                // With key 13 held, the ball shows only while bit 3 of flashCount is set. With key
                // 18 held, the alternate image shows on even flashCount values.
                if (!Input.keys[13] || (flashCount & 8) > 0) {
                    if (Input.keys[18] && (flashCount & 1) <= 0) {
                        DrawUtils.drawImage(canvasGraphics, Resources.ballAltImage, ballX, ballY);
                    } else {
                        DrawUtils.drawImage(canvasGraphics, Resources.ballImage, ballX, ballY);
                    }
                }

                // redraw the upper tile layers that cover the ball
                int startColumn = (GameField.enemyX[ball] - GameField.halfWidth) / GameField.colWidth;
                int startRow = (GameField.enemyY[ball] - GameField.halfWidth) / GameField.colWidth;

                for (int column = startColumn; column < startColumn + 2 && column < 11; ++column) {
                    for (int row = startRow; row < startRow + 4 && row < 14; ++row) {
                        int cell = row * 11 + column;

                        // The layer walk stops at the first empty layer above the base.
                        for (int layer = 1; layer < 4 && GameField.cellLayers[layer][cell] != 0; ++layer) {
                            Resources.drawTile(canvasGraphics, GameField.cellLayers[layer][cell] & 0x1f, 11 + column * 14 - layer * 0, 29 + row * 12 - layerOffsetY * layer);
                        }
                    }
                }

                DrawUtils.setClipRect(canvasGraphics, 0, 0, Clock.width, Clock.height);
            }
        }

        // The hint shows only with no ball in play, at least one ballsLeft, invulnerability over
        // and cells remaining.
        if (visibleCount == 0 && ballsLeft > 0 && invulnerableUntil < Clock.now() && GameField.hasRemainingCells()) {
            DrawUtils.drawImage(canvasGraphics, Resources.ballImage, 11 + GameField.getPaddleColumn() - 5, paddleBaseY - 10);
            // waveTable is read every 100 ms for x and every 50 ms for y, so the icon sways
            // sideways and bounces above the waiting ball.
            DrawUtils.drawImage(canvasGraphics, Resources.bouncingIcon, 11 + GameField.getPaddleColumn() - 5 + 8 * (GameField.waveTable[(int) (Clock.now() / 100L % GameField.waveTable.length)] / 2 - 25) / 10,
                    paddleBaseY - 5 - 5 - 9 * (GameField.waveTable[(int) (Clock.now() / 50L % GameField.waveTable.length)] / 4) / 10);
        }

        EffectPool.drawAll();
        progress = Input.readKey();
        Input.keys[0] = true;
        Sprites.drawAll();
        CursorPosition.draw();
        // Later assignments win. The countdown replaces the item text, which replaces string 104.
        String message = null;
        if (GameField.cellsCleared && visibleCount > 0) {
            message = MainGameCanvas.fontMap.getString(104);
        }

        if (selectedIndex >= 0) {
            message = MainGameCanvas.fontMap.getString(65 + selectedIndex - 1);
        }

        int timerShown;
        // When the deadline has passed, both timer flags clear and Clock stops in the same frame,
        // so no countdown is drawn.
        if (!timerActive) {
            timerShown = 0;
        } else {
            long now = System.currentTimeMillis();
            if (timerDeadline <= now) {
                timerActive = false;
                timerRunning = false;
                Clock.setRunning(false);
                timerShown = 0;
            } else {
                timerShown = 1;
            }
        }

        if (timerShown != 0) {
            StringBuffer buffer = new StringBuffer().append("");
            int remainingMillis;
            if (!timerActive) {
                remainingMillis = 0;
            } else {
                long now = System.currentTimeMillis();
                remainingMillis = (int) (timerDeadline - now);
            }

            // Shows 1 plus whole seconds left: 2500 ms shows 3, and 999 ms shows 1.
            message = buffer.append(1 + remainingMillis / 1000).toString();
        }

        if (message != null) {
            // selectedIndex resets only on frames that have a message to show.
            if (itemMessageUntil < Clock.now()) {
                selectedIndex = -1;
            }

            // blink the message
            if ((System.currentTimeMillis() & 0x100L) > 0L) {
                canvasGraphics.setClip(0, 0, Clock.width, Clock.height);
                char[] chars = MainGameCanvas.fontMap.toChars(message);
                // The text is centred in a 176-pixel width and vertically for an 8-pixel line
                // height.
                int textX = (176 - MainGameCanvas.fontMap.measureWidth(chars)) / 2;
                int textY = (Clock.height - 8) / 2;
                MainGameCanvas.fontMap.drawText(canvasGraphics, chars, textX + 0, textY, false);
            }
        }

        SplashScreen.paintFrame(canvasGraphics);
        DrawUtils.setClipRect(canvasGraphics, 0, 0, Clock.width, Clock.height);
        Sprites.drawCounter(canvasGraphics, ballsLeft, ballsLeft, 1, 46, 5);
        // drawCounter's return is stored back, so the next frame passes the value it last drew.
        shownScore = Sprites.drawCounter(canvasGraphics, score, shownScore, 7, 105, 5);
        DrawUtils.setClipRect(canvasGraphics, 0, 0, Clock.width, Clock.height);
        // Adds the top sixth of hudIcons at 120, 5 to the dirty regions.
        DirtyRegions.addImageRegion(Resources.hudIcons, 120, 5, 0, 0, Resources.hudIcons.getWidth(), Resources.hudIcons.getHeight() / 6);
        Sprites.drawCounter(canvasGraphics, topCount, topCount, 2, 138, 5);
    }

    public static void clearCache() {
        // Forces render to reload the picture on its next frame.
        pictureImage = null;
    }

    public static void updateTimer() {
        Clock.now();
    }
}
