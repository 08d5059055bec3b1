/*
 * Drives the play screen. enterGame queues the next state machine state and enters a loading
 * phase, where paint shows an intro and then a row of four wheel icons until GameView.hasFrame
 * reports no frame; after that every paint advances GameStateMachine. exitGame and checkReturn
 * store the current slot's ball count, capped at 15, and save progress outside bonus mode. The
 * static update queues a full-screen background fill and starts one of two music tracks. state is
 * 0 before enterGame (nothing drawn), 1 while loading and 2 while playing.
 */
package com.obmebex;

import javax.microedition.lcdui.Graphics;

public final class GameScreen2 {
    private int frame;
    private int state;

    /**
     * Set when processStateChange throws; while set, state 2 does nothing until the previous
     * action is 6002.
     */
    private boolean errorShown = false;
    /**
     * Static, so the highlight keeps cycling across instances and calls.
     */
    private static int flipCounter = 0;

    public final void resetState(int width, int height) {
        this.state = 0;
    }

    public final void enterGame() {
        this.frame = 0;
        this.state = 1;

        // Menu selection 101 picks pending state 770, any other 769.
        if (GameScreen.menuSelection == 101) {
            GameStateMachine.setPendingState(770);
        } else {
            GameStateMachine.setPendingState(769);
        }

        GameScreen.resetScroll();
        GameScreen.setSoftKeyIndices(0, 2);
    }

    public final void exitGame() {
        // Bonus mode never touches saved balls; a total of zero keeps the slot's earlier value,
        // and a total of 20 is stored as 15.
        if (!LevelState.bonusMode) {
            int total;
            if ((total = LevelState.ballsLeft + LevelState.ballsInPlay) > 0) {
                LevelState.slotBalls[Display2.currentSlot] = (short) total;
                if (LevelState.slotBalls[Display2.currentSlot] > 15) {
                    LevelState.slotBalls[Display2.currentSlot] = 15;
                }
            }

            Progress.saveProgress();
        }

        // Drops the view's images so they can be garbage collected once the screen is left.
        LevelState.clearCachedPanel();
        GameView.frameA = null;
        GameView.frameB = null;
        GameView.frameC = null;
        GameView.wheelImage = null;
        GameView.wheelHighlight = null;
        GameView.pad = null;
        GameView.ui = null;
        GameView.overlay = null;
        GameView.image = null;
        GameScreen.resetScroll();
    }

    /**
     * Consumes resultShown once: saves the ball count (even zero, unlike exitGame), clears busy so
     * update may start music again, and returns 4; otherwise returns -1.
     */
    public final int checkReturn() {
        if (GameStateMachine.resultShown) {
            MusicPlayer.busy = false;
            GameStateMachine.resultShown = false;
            if (!LevelState.bonusMode) {
                LevelState.slotBalls[Display2.currentSlot] = (short) (LevelState.ballsLeft + LevelState.ballsInPlay);
                if (LevelState.slotBalls[Display2.currentSlot] > 15) {
                    LevelState.slotBalls[Display2.currentSlot] = 15;
                }

                Progress.saveProgress();
            }

            return 4;
        } else {
            return -1;
        }
    }

    public static void update() {
        GameScreen.reserved();
        Background2.addFillRect(0, 0, Clock.width, Clock.height);
        // busy keeps a new PlayTrackThread from being started on every call before the player
        // reports playing; track 0 is checked first, so when both tests hold only it starts.
        if (GameStateMachine.isRunning() && !MusicPlayer.busy && !MusicPlayer.isPlaying()) {
            MusicPlayer.playAsync(0, -1);
            MusicPlayer.busy = true;
        }

        if (GameStateMachine.isInGameplay() && !MusicPlayer.busy && !MusicPlayer.isPlaying()) {
            MusicPlayer.playAsync(1, -1);
            MusicPlayer.busy = true;
        }

        LevelState.showTimedMessage(3000);
    }

    public final void paint(Graphics gfx) {
        try {
            Display2.graphics = gfx;
            LevelState.screenGraphics = gfx;
            Clock.graphics = gfx;
            Background2.graphics = gfx;
            Clock.width = GameScreen.screenWidth;
            Clock.height = GameScreen.screenHeight;
            switch (this.state) {
                case 1:
                    Utils.setClip(gfx, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                    Utils.fillRectWithColor(gfx, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 3014656);
                    // The first loading frame draws the intro; later frames draw four wheel icons
                    // right-aligned at the bottom, one highlighted in turn.
                    if (this.frame == 0) {
                        GameView.drawIntro();
                    } else {
                        int wheelWidth = GameView.wheelImage.getWidth();
                        int wheelX = Clock.width - wheelWidth * 4;
                        int wheelY = Clock.height - wheelWidth - 6;
                        // Cycles 0, 1, 2, 3 on successive paints, choosing the highlighted icon.
                        int highlighted = flipCounter++ & 3;

                        for (int i = 0; i < 4; ++i) {
                            if (highlighted == i) {
                                Utils.drawImageTopLeft(gfx, GameView.wheelHighlight, wheelX, wheelY);
                            } else {
                                Utils.drawImageTopLeft(gfx, GameView.wheelImage, wheelX, wheelY);
                            }

                            wheelX += wheelWidth;
                        }

                        // frame-1 is checked because frame 0 went to the intro; once no frame is
                        // reported, play starts and the first soft key index is set to -1.
                        if (!GameView.hasFrame(this.frame - 1, 0)) {
                            this.state = 2;
                            GameScreen.setSoftKeyIndices(-1, 2);
                        }
                    }

                    ++this.frame;
                    return;
                case 2:
                    if (this.errorShown) {
                        if (GameScreen.previousAction == 6002) {
                            this.errorShown = false;
                        }

                        return;
                    }

                    try
                    {
                        GameStateMachine.processStateChange();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        GameScreen.lastError = "game_a.paint_play " + e.toString();
                        this.errorShown = true;
                    }

                    return;
                default:
                    return;
            }

        } catch (Exception e) {

        }
    }
}
