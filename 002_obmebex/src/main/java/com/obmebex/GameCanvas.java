/*
 * Runs a canvas through three phases held in state: resetState sets it idle, startGame switches to
 * loading and picks the first GameFlow state, and paint loads resources one step per frame before
 * handing each later frame to GameFlow's state machine. The paint path publishes the current
 * Graphics and screen size to shared static holders before drawing. release and handleBack copy
 * the current level's theme plus bonus into GameProgress.levelStars, capped at 15, and save
 * records. drawSpinner animates through a static counter shared by all instances.
 */
package com.obmebex;

import javax.microedition.lcdui.Graphics;

public final class GameCanvas {

    /**
     * 0 draws nothing, 1 runs the loading steps, 2 runs the game state machine.
     */
    private int state;

    /**
     * Frame 0 of loading calls Resources.load; frame n then passes n - 1 to Resources.advance, so
     * advance sees steps 0, 1, 2, and so on.
     */
    private int frameCount;

    /**
     * While true, paint skips the state machine entirely, so a thrown error does not repeat every
     * frame.
     */
    private boolean hasError = false;

    private static int spinIndex = 0;

    public final void resetState(int width, int height) {
        // Only state is reset; frameCount and hasError keep their values until startGame or paint
        // changes them.
        this.state = 0;
    }

    public final void startGame() {
        this.frameCount = 0;
        this.state = 1;

        // Command 101 starts the demo flow; any other last command starts the normal initial
        // state.
        if (MainGameCanvas.lastCommand == 101) {
            GameFlow.setState(GameFlow.STATE_DEMO_BEGIN);
        } else {
            GameFlow.setState(GameFlow.STATE_APPLET_INIT);
        }

        MainGameCanvas.resetIntro();
        MainGameCanvas.setSoftkeys(-1, 2);
    }

    // Stores a positive level score (capped at 15) unless the score is locked,
    // saves progress and releases the loaded images.
    public final void release() {
        int score;
        if (!GameProgress.scoreLocked) {
            // Only a positive sum is stored, so a zero or negative total keeps the earlier value;
            // theme 10 plus bonus 8 gives 18, stored as 15.
            if ((score = GameProgress.theme + GameProgress.bonus) > 0) {
                GameProgress.levelStars[Screen.currentLevel] = (short) score;
                if (GameProgress.levelStars[Screen.currentLevel] > 15) {
                    GameProgress.levelStars[Screen.currentLevel] = 15;
                }
            }

            GameRecords.save();
        }

        // Runs even when the score is locked, unlike the records save above.
        GameProgress.save();

        Resources.backBuffer = null;
        Resources.titleImage = null;
        Resources.menuImage = null;
        Resources.spinnerImage = null;
        Resources.spinnerHighlight = null;
        Resources.fontImage = null;
        Resources.helpImage = null;
        Resources.hudImage = null;
        Resources.background = null;

        MainGameCanvas.resetIntro();
    }

    // If input is pending, clears it, stores the level score (capped at 15)
    // unless locked, and returns 4; otherwise returns -1.
    public final int handleBack() {
        if (GameFlow.inputPending) {
            SoundPlayer.isMoving = false;
            GameFlow.inputPending = false;
            if (!GameProgress.scoreLocked) {
                // Unlike release, the sum is stored even when it is zero or negative.
                GameProgress.levelStars[Screen.currentLevel] = (short) (GameProgress.theme + GameProgress.bonus);
                if (GameProgress.levelStars[Screen.currentLevel] > 15) {
                    GameProgress.levelStars[Screen.currentLevel] = 15;
                }
                GameRecords.record(GameProgress.selectedIndex, 0);
                GameRecords.save();
            }
            return 4;
        }
        return -1;
    }

    // Marks the full screen for repaint, starts a sound move when idle or in
    // gameplay with nothing already moving, then advances the progress timer.
    public static void update() {
        MainGameCanvas.onHide();
        DirtyRegions.addFillRect(0, 0, Device.width, Device.height);

        if (GameFlow.isIdleState() && !SoundPlayer.isMoving && !SoundPlayer.hasPendingMove()) {
            SoundPlayer.move(0, -1);
            SoundPlayer.isMoving = true;
        }

        // If the idle branch just ran it set isMoving, so this branch cannot also start a move in
        // the same call.
        if (GameFlow.isGameplay() && !SoundPlayer.isMoving && !SoundPlayer.hasPendingMove()) {
            SoundPlayer.move(1, -1);
            SoundPlayer.isMoving = true;
        }

        GameProgress.tick(3000);
    }

    public final void paint(Graphics graphics) {
        try {
            // Each frame hands this Graphics to the shared drawing helpers so their output goes to
            // the current frame.
            Screen.graphics = graphics;
            GameProgress.gameGraphics = graphics;
            Device.graphics = graphics;
            DirtyRegions.graphics = graphics;

            Device.width = MainGameCanvas.screenWidth;
            Device.height = MainGameCanvas.screenHeight;

            switch (this.state) {
                case 0:
                default:
                    return;

                case 1:
                    // Loading screen: resources are loaded step by step, one per frame.
                    DrawUtils.fillBackground(graphics, 0, 0, MainGameCanvas.screenWidth, MainGameCanvas.screenHeight);

                    DrawUtils.fillBackground(graphics, 0, 0, MainGameCanvas.screenWidth, MainGameCanvas.screenHeight, 3014656);

                    if (this.frameCount == 0) {
                        Resources.load();
                    } else {
                        drawSpinner(graphics);

                        // A false result means loading is finished, so the next frame runs the
                        // game.
                        if (!Resources.advance(this.frameCount - 1, 0)) {
                            this.state = 2;
                            MainGameCanvas.setSoftkeys(-1, 2);
                        }
                    }

                    ++this.frameCount;
                    break;

                case 2:
                    if (this.hasError) {
                        // Key -12 clears the error, but this frame still skips the state machine
                        // because of the break.
                        if (MainGameCanvas.prevMappedKey == -12) {
                            this.hasError = false;
                        }
                        break;
                    }

                    try {
                        GameFlow.runStateMachine();
                    } catch (Exception paintError) {
                        paintError.printStackTrace();
                        // Keeps the failure text so it can be read elsewhere after the stack
                        // trace.
                        MainGameCanvas.lastError = (new StringBuffer().append("game_a.paint_play ")).append(paintError.toString()).toString();
                        this.hasError = true;
                    }
                    break;
            }
        } catch (Exception paintError) {
        }
    }

    // Draws the rotating loading spinner in the bottom-right corner. Cycles through
    // 4 segments, drawing the highlighted frame for the active segment and the normal
    // frame for the others; spinIndex advances each call to animate the spin.
    public static void drawSpinner(Graphics graphics) {
        int width = Resources.spinnerImage.getWidth();
        // Four segments of the image's width end flush with the right edge; width 10 on a 240-wide
        // screen gives x = 200, then 210, 220, 230.
        int x = Device.width - (width << 2);
        // Offset uses the image width, not its height; with width 10 and height 320, y is 304.
        int y = Device.height - width - 6;
        // Masking keeps the phase in 0 to 3 even after the counter overflows to negative values.
        int phase = spinIndex++ & 3;

        for (int i = 0; i < 4; i++) {
            if (phase == i) {
                DrawUtils.drawImage(graphics, Resources.spinnerHighlight, x, y);
            } else {
                DrawUtils.drawImage(graphics, Resources.spinnerImage, x, y);
            }
            x += width;
        }
    }
}
