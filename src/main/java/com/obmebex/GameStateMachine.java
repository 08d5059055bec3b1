/*
 * Runs the game's screen flow as a state machine keyed by integer codes. processStateChange is
 * called once per frame: it runs the exit action of the current state and the enter action of the
 * pending one, then runCurrentState draws and handles input for whichever state is current. Enter
 * actions may themselves change pendingState, so several states can be entered in one call, and
 * only the last becomes current. A Stack of Integer codes holds the states to return to, and the
 * dialog, tally, count-up and transient states end by popping it, so the follow-up state must be
 * pushed before switching. The states share data through static fields of other classes such as
 * LevelState, Progress, DialogBox and EasingTable, reading and writing them in turn across map
 * selection, level info, gameplay, result tally, score count-up and the end screens.
 */
package com.obmebex;

import java.util.Stack;

import javax.microedition.lcdui.Image;

public final class GameStateMachine {
    /**
     * -1 means no state. processStateChange runs no exit action for it, and the switch in
     * runCurrentState does nothing for it.
     */
    public static int currentState = -1;
    /**
     * Target state for the next processStateChange. runCurrentState and the enter actions write
     * it, and a change takes effect only on the next call. Because it starts at 1282, the first
     * call enters that state unless setPendingState runs earlier.
     */
    private static int pendingState = 1282;
    /**
     * Return path of Integer state codes, last in first out. Code that pushes several states gets
     * them back in reverse order, so pushing 1795, 2048 and 2049 yields 2049 first and 1795 last.
     */
    public static Stack stateStack = new Stack();
    /**
     * Set true when a result or ending screen (1280, 1281, 1282) is left by confirm input; nothing
     * in this class sets it back to false.
     */
    public static boolean resultShown = false;
    /**
     * Backdrop choice for dialog state 1792, set by showMessage: 0 draws the map, 1 draws the
     * level frame with a cleared band of hudHeight rows at the bottom, and 2 draws the map shifted
     * by scrollOffset.
     */
    private static int messageArg;
    private static int hudHeight = 220;
    private static int introTicks;
    private static int levelIndex;
    /**
     * Map scroll position for the loading sequence in 1794. It counts down by one per frame until
     * it reaches scrollTarget.
     */
    private static int scrollOffset;
    private static int scrollTarget;
    /**
     * Step of the loading sequence. initLoadingScreen chooses it, and it rises by one each time
     * state 1794 is left.
     */
    private static int subStep = 0;
    /**
     * Earliest System time at which the map reveals one more level, so reveals are spaced 200 ms
     * apart.
     */
    private static long nextRevealTime;
    /**
     * Checked by drawScoreCountUp. This class only assigns false to it, so the count-up ends
     * through confirm input.
     */
    private static boolean selectionDone;
    /**
     * Copy of LevelState.selectedLevel, taken on entering 1796 and read by the level info screen
     * 1797.
     */
    public static int selectedLevel;
    /**
     * Slot whose balls are taken when 1797 is confirmed; entering 1796 sets it to 1.
     */
    private static int slotChoice = 1;
    public static String titleText;
    public static String subtitleText;
    private static int cursor;
    private static int popupIndex;
    private static boolean countingDone;
    /**
     * Score shown by the count-up in 2049. It climbs toward Progress.bonusTotal.
     */
    private static int displayedScore;
    private static String scoreText;
    /**
     * Clock time of the last count-up step; steps are at least 20 ms apart.
     */
    private static long countUpTime;
    private static long nowTime;
    private static boolean finished;
    private static int lastValue;
    private static boolean confirmed;
    private static short centerX;
    /**
     * True from level setup until the first ball is in play. While it is set, gameplay keeps
     * running even with levelPhase 0.
     */
    private static boolean justStarted;
    /**
     * Pointer x that the paddle is steered toward during gameplay. Entering 1025 sets it to screen
     * center plus half the board width.
     */
    private static int targetPosition;

    /**
     * Returns true unless the pending state is one of seven codes: dialog, level setup, gameplay,
     * the two transient message states, result tally and count-up. It tests pendingState, so a
     * change requested this frame counts before that state is entered.
     */
    public static boolean isRunning() {
        return pendingState != 1792 && pendingState != 1284 && pendingState != 1283 && pendingState != 1025 && pendingState != 1024 && pendingState != 2048 && pendingState != 2049;
    }

    /**
     * True only when gameplay (1025) is the pending state.
     */
    public static boolean isInGameplay() {
        return pendingState == 1025;
    }

    /**
     * Per-frame body of the current state: it draws the state, reads input from GameScreen, and
     * sets pendingState or pops the stack to move on. processStateChange has already applied any
     * pending change before this runs, so a change set here is entered on the next frame.
     */
    private static void runCurrentState() {
        switch (currentState) {
            case -1:
                break;
            // Startup state: it hands straight over to the loading screen.
            case 769:
                pendingState = 1793;
                break;
            // Both 770 and 771 stop the music and lead to level setup 1024. 771 is reached by
            // confirming a slot on the level info screen, and it also collects garbage first.
            case 770:
                MusicPlayer.stopAll();
                pendingState = 1024;
                break;
            case 771:
                Utils.collectGarbage();
                MusicPlayer.stopAll();
                pendingState = 1024;
                break;
            // Level setup finished without an intro dialog, so gameplay starts next frame.
            case 1024:
                pendingState = 1025;
                break;
            case 1025: {
                // The current slot's count is kept equal to the balls still waiting plus the balls
                // in play, refreshed every frame.
                LevelState.slotBalls[Display2.currentSlot] = (short)(LevelState.ballsLeft + LevelState.ballsInPlay);
                boolean touched = GameScreen.isTapped();
                // The music timer is updated only when totalCount is 1, after a ball has been in
                // play, while Music is inactive and outside bonus rounds.
                if (LevelState.totalCount == 1 && !justStarted && !Music.active && !EasingTable.bonusRound) {
                    Music.updateTimer();
                }
                // justStarted ends once a ball is in play. From then on the round ends when no
                // balls remain or levelPhase is 0, unless extra balls or falling items are still
                // pending.
                if (justStarted && LevelState.ballsInPlay > 0) {
                    justStarted = false;
                }
                LevelState.rowHeight = 17;
                // The round continues while balls remain and the level is not clear (or has just
                // started), or while extra balls or falling items are pending. Example:
                // ballsInPlay 0, ballsLeft 2 and levelPhase 1 keep playing; levelPhase 0 with no
                // extra balls or falling items takes the round-end branch.
                if ((LevelState.ballsInPlay != 0 || LevelState.ballsLeft != 0) && (LevelState.levelPhase != 0 || justStarted) || LevelState.extraBalls != 0 || LevelState.itemsFalling != 0) {
                    if (!LevelState.messageVisible) {
                        // selectedLevel >= 0 marks the intro animation. Confirm input calls
                        // applyLayers(true). Once applyLayers(false) reports nothing left,
                        // selectedLevel is set to -1, so later frames take the play branch.
                        if (LevelState.selectedLevel >= 0) {
                            if (GameScreen.previousAction == -5 || touched) {
                                EasingTable.applyLayers(true);
                            }
                            if (!EasingTable.applyLayers(false)) {
                                LevelState.selectedLevel = -1;
                                ProgressTimer.setTimer(ProgressTimer.levelPattern, true);
                                // The first ball can be launched 500 ms after the intro. The music
                                // deadline is set 20 s out, except in bonus rounds, where it is
                                // the current time.
                                LevelState.nextSpawnTime = Clock.nowMillis() + 500L;
                                Music.nextTime = Clock.nowMillis();
                                if (!EasingTable.bonusRound) {
                                    Music.nextTime += 20000L;
                                }
                                LevelState.timerActive = true;
                            }
                            // Redraws the bottom band, whose height is DialogBox.timer.
                            Background2.addFillRect(0, Clock.height - DialogBox.timer, Clock.width, DialogBox.timer);
                        } else {
                            if (GameScreen.previousAction == -5 || touched) {
                                // A score point is spent only when nothing is pending, the
                                // deadline has passed and EasingTable.launchBall succeeds. Without
                                // input, the wait is longer by defaultTimeout.
                                if (LevelState.ballsLeft > 0 && LevelState.ballsInPlay == 0 && LevelState.nextSpawnTime < Clock.nowMillis() && EasingTable.launchBall()) {
                                    --LevelState.ballsLeft;
                                }
                            } else if (LevelState.ballsLeft > 0 && LevelState.ballsInPlay == 0 && LevelState.nextSpawnTime + LevelState.defaultTimeout < Clock.nowMillis() && EasingTable.launchBall()) {
                                --LevelState.ballsLeft;
                            }
                            // While bonusActive is set, blinkTimer counts down each frame and is
                            // reset to 25, so one extra ball is launched every 26 frames. When
                            // extraBalls reaches 0, bonusActive is turned off.
                            if (LevelState.bonusActive && --LevelState.blinkTimer < 0) {
                                LevelState.blinkTimer = 25;
                                if (LevelState.extraBalls > 0) {
                                    --LevelState.extraBalls;
                                    EasingTable.launchBall();
                                } else {
                                    LevelState.bonusActive = false;
                                }
                            }
                            // keyPressed follows previousKeyCode, while the launch checks above
                            // follow previousAction.
                            boolean keyPressed = GameScreen.previousKeyCode == -5 || touched;
                            boolean left = false;
                            boolean right = false;
                            // Key codes -3 and -4 steer left and right. A held key takes priority
                            // over touch steering.
                            if (GameScreen.previousKeyCode == -3) {
                                left = true;
                            } else if (GameScreen.previousKeyCode == -4) {
                                right = true;
                            }
                            if (!left && !right && GameScreen.touchActive) {
                                if (GameScreen.touchActive) {
                                    targetPosition = GameScreen.pointerX;
                                }
                                // With item 10 active, holdTicks running or a pointer event
                                // pending, the target is taken from the paddle instead of the
                                // pointer, and the pending flag is consumed.
                                if (Settings.itemActive[10] || EasingTable.holdTicks > 0 || EasingTable.pointerPending) {
                                    targetPosition = EasingTable.getPaddleX();
                                    EasingTable.pointerPending = false;
                                }
                                // Compares the pointer target with the paddle's screen x. The sign
                                // of the difference chooses the direction.
                                int delta = targetPosition - (LevelState.offsetX + 23 + EasingTable.getPaddleX());
                                // Example: a pointer at 200 with offsetX 10 and paddle x 150 gives
                                // 200 - 183 = 17, so the paddle moves right.
                                if (delta < 0) {
                                    left = true;
                                } else if (delta > 0) {
                                    right = true;
                                }
                                int distance = delta > 0 ? delta : -delta;
                                // ignore small offsets so the pointer does not jitter around the target
                                if (distance < 8) {
                                    right = false;
                                    left = false;
                                }
                            }
                            // Fire is key code -5 or -2, and keyPressed also counts a tap.
                            EasingTable.update(left, right, GameScreen.previousKeyCode == -5 || GameScreen.previousKeyCode == -2, keyPressed);
                        }
                        // Music advances on every frame without a visible message, including intro
                        // frames.
                        Music.update();
                    }
                } else {
                    // Round-end branch, reached when balls run out or the level is clear. Balls
                    // are capped at 14 before being stored back in the slot.
                    MusicPlayer.playAsync(0, -1);
                    EasingTable.roundOver = false;
                    if (LevelState.ballsLeft > 14) {
                        LevelState.ballsLeft = 14;
                    }
                    LevelState.slotBalls[Display2.currentSlot] = (short)(LevelState.ballsLeft + LevelState.ballsInPlay);
                    // Out of balls: in bonus mode the run ends on 1280. Otherwise a message with a
                    // random offset is shown over the level frame, and the run total is saved in
                    // bonusTotal.
                    if (LevelState.ballsInPlay == 0 && LevelState.ballsLeft == 0) {
                        DialogBox.isFullyShown = false;
                        if (LevelState.bonusMode) {
                            pendingState = 1280;
                            return;
                        }
                        showMessage(45 + Clock.randomValue() % 3, 1);
                        pendingState = 1792;
                        Progress.bonusTotal = LevelState.totalScore;
                        // With slots 1 and 2 empty the run ends on the failure screen, which adds
                        // this level's score. Otherwise the loading screen follows once the dialog
                        // closes.
                        if (LevelState.slotBalls[1] + LevelState.slotBalls[2] == 0) {
                            pushState(1281);
                            return;
                        }
                        pushState(1793);
                        return;
                    }
                    if (LevelState.bonusMode) {
                        LevelState.levelDone = true;
                    }
                    // Shows one message per level before a level with bricks left ends: id 21 when
                    // slot 1 is current, 20 otherwise. messageVisible then stops gameplay updates
                    // until the dialog finishes.
                    if (LevelState.levelPhase > 0 && !LevelState.levelDone && !LevelState.messageShown && DialogBox.enabled) {
                        if (Display2.currentSlot == 1) {
                            DialogBox.showMessage(GameView.getMessage(21, 0));
                        } else {
                            DialogBox.showMessage(GameView.getMessage(20, 0));
                        }
                        DialogBox.shadow = true;
                        LevelState.messageShown = true;
                        LevelState.messageVisible = true;
                    }
                    // updateAndDraw returning 0 ends the level and lets frames update again.
                    if (DialogBox.updateAndDraw() == 0) {
                        LevelState.levelDone = true;
                        LevelState.messageVisible = false;
                    }
                    Background2.addFillRect(0, Clock.height - DialogBox.timer, Clock.width, DialogBox.timer);
                    // Confirm input begins message type 4 with the shadow on.
                    if (GameScreen.previousAction == -5 || touched) {
                        DialogBox.shadow = true;
                        DialogBox.beginMessage(4, null);
                    }
                    // Level finished, either cleared or ended by the dialog. Balls in play return
                    // to ballsLeft, capped at 14, and the count is saved both in the slot and in
                    // Progress.slot1Balls.
                    if (LevelState.levelPhase == 0 || LevelState.levelDone) {
                        MusicPlayer.playAsync(0, -1);
                        LevelState.ballsLeft += LevelState.ballsInPlay;
                        LevelState.ballsInPlay = 0;
                        if (LevelState.ballsLeft > 14) {
                            LevelState.ballsLeft = 14;
                        }
                        LevelState.slotBalls[Display2.currentSlot] = LevelState.ballsLeft;
                        Progress.slot1Balls = LevelState.ballsLeft;
                        // Bonus mode chains random levels: with balls left it enters 770 for
                        // another level, otherwise 1280 shows the final total.
                        if (LevelState.bonusMode) {
                            LevelState.totalScore += LevelState.score;
                            pendingState = LevelState.ballsLeft == 0 ? 1280 : 770;
                            return;
                        }
                        // Bonus rounds move the checkpoint past the last level and add this
                        // level's score to the total. The bonus at index 4 leads through message
                        // 33 to the ending 1282. Other bonus rounds show message 25 and then pop
                        // 2049, 2048 and 1795, in that order.
                        if (EasingTable.bonusRound) {
                            if (LevelState.lastLevel + 1 > Progress.checkpoint) {
                                Progress.checkpoint = LevelState.lastLevel + 1;
                            }
                            LevelState.totalScore += LevelState.score;
                            resetPopup(0, LevelState.totalScore, 0, 0);
                            if (EasingTable.bonusIndex == 4 && EasingTable.bonusRound) {
                                showMessage(33, 0);
                                DialogBox.shadow = true;
                                pendingState = 1792;
                                pushState(1282);
                                return;
                            }
                            showMessage(25, 0);
                            DialogBox.shadow = true;
                            GameScreen.resetScroll();
                            pendingState = 1792;
                            pushState(1795);
                            pushState(2048);
                            pushState(2049);
                            return;
                        }
                        // Reached only outside bonus rounds, so this goes to 1281 when no balls
                        // are left and slots 1 and 2 are empty. Otherwise the tally 2048 is
                        // entered first; its enter action pops straight to 2049 when levelPhase is
                        // above 0. The map 1795 comes last.
                        if ((EasingTable.bonusRound && LevelState.levelPhase > 0 || LevelState.ballsLeft == 0) && LevelState.slotBalls[1] + LevelState.slotBalls[2] == 0) {
                            pendingState = 1281;
                            return;
                        }
                        pendingState = 2048;
                        pushState(1795);
                        pushState(2049);
                        return;
                    }
                }
                // Draws the level, then recomputes levelPhase. It becomes 0 once EasingTable
                // reports the level clear, and the round check above reads that next frame.
                LevelState.drawFrame();
                LevelState.levelPhase = EasingTable.isLevelClear() ? 0 : 1;
                if (!LevelState.messageVisible) {
                    LevelState.tickCounter++;
                }
                break;
            }
            // Bonus mode end screen. The text panel set up on entering 1280 stays until confirm
            // input sets resultShown; this state never changes pendingState itself.
            case 1280:
                Utils.setColor(Display2.graphics, 3014656);
                Utils.fillBand(Display2.graphics, 0, 0, Clock.width, Clock.height);
                Hud.drawTileBackground(LevelState.screenGraphics, 240, 59);
                GameScreen.panel.paint(Clock.graphics, false, true);
                if (GameScreen.isLeftKeyPressed() || GameScreen.previousAction == -5) {
                    GameScreen.paused = false;
                    GameScreen.slotUnlocked[0] = false;
                    resultShown = true;
                }
                break;
            case 1281:
                drawFailureScreen();
                break;
            // Ending screen. It matches 1280 but draws a pulse below center, and confirming also
            // records Progress.endingSeen.
            case 1282:
                Utils.setColor(Display2.graphics, 3014656);
                Utils.fillBand(Display2.graphics, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                Hud.drawTileBackground(LevelState.screenGraphics, 240, 59);
                GameView.drawPulse(Display2.graphics, (GameScreen.screenWidth - 51) / 2, 2 * GameScreen.screenHeight / 3 - 20);
                GameScreen.panel.paint(Clock.graphics, false, true);
                if (GameScreen.isLeftKeyPressed() || GameScreen.previousAction == -5) {
                    Progress.endingSeen = 1;
                    GameScreen.paused = false;
                    GameScreen.slotUnlocked[0] = false;
                    resultShown = true;
                }
                break;
            // Dialog state. It draws the backdrop chosen by messageArg and returns while
            // updateAndDraw yields 0. On confirm, where the left soft key counts as -5, it shows
            // the next text from GameView.nextText. When that text is null, or the dialog is
            // disabled, it pops to the state pushed before it.
            case 1792:
                if (!DialogBox.enabled) {
                    DialogBox.isFullyShown = false;
                } else {
                    switch (messageArg) {
                        case 0: {
                            Hud.drawMap(0, -1);
                            break;
                        }
                        case 1: {
                            Background2.addFillRect(0, Clock.height - hudHeight, Clock.width, hudHeight);
                            LevelState.drawFrame();
                            break;
                        }
                        case 2: {
                            Hud.drawMap(-scrollOffset, -1);
                            break;
                        }
                    }
                    if (DialogBox.updateAndDraw() == 0) return;
                    if (GameScreen.isLeftKeyPressed()) {
                        GameScreen.previousAction = -5;
                    }
                    if (GameScreen.previousAction != -5) return;
                    String message = GameView.nextText();
                    DialogBox.revealStep = 0;
                    DialogBox.showMessage(message);
                    if (message != null) return;
                }
                popState();
                break;
            case 1793:
                pendingState = 1794;
                break;
            // Loading sequence: the map scrolls down to scrollTarget by one per frame, then
            // subStep decides what follows. Step 0 shows message 1 and pushes 1794 so the dialog
            // returns here. Leaving raises subStep to 1, and re-entering saves progress and
            // scrolls on to 0. Example without a save: scrolling from 100 to 40 takes 60 frames.
            case 1794:
                if (scrollOffset <= scrollTarget) {
                    switch (subStep) {
                        case 0: {
                            showMessage(1, 2);
                            pushState(1794);
                            pendingState = 1792;
                            DialogBox.enabled = true;
                            break;
                        }
                        case 1: {
                            LevelData.highestUnlocked = 0;
                            pendingState = 1795;
                            LevelState.wasLevelStart = false;
                            levelIndex = 0;
                            break;
                        }
                        case 2: {
                            pendingState = 1795;
                            LevelState.wasLevelStart = false;
                            break;
                        }
                    }
                } else {
                    Hud.drawMap(-scrollOffset, -1);
                    --scrollOffset;
                }
                break;
            // Map select. Right (-4, -1 or a debug build) moves to the next open level, and left
            // (-3, -2 or demo mode) moves to the previous one. Each level with index % 6 == 5 is a
            // bonus round.
            case 1795: {
                boolean drawOnly;
                if (!MusicPlayer.isPlaying()) {
                    MusicPlayer.playAsync(0, -1);
                }
                if (GameScreen.isDebugBuild() || GameScreen.previousAction == -4 || GameScreen.previousAction == -1) {
                    GameScreen.frameCount = 0;
                    // Moves forward only if the next level is open, clamps to the last level, and
                    // steps back if the result is locked.
                    if (!LevelData.isLocked(levelIndex + 1)) {
                        ++levelIndex;
                    }
                    if (levelIndex > LevelData.levelStates.length - 1) {
                        levelIndex = LevelData.levelStates.length - 1;
                    }
                    if (LevelData.isLocked(levelIndex)) {
                        --levelIndex;
                    }
                    if (levelIndex % 6 == 5) {
                        EasingTable.bonusRound = true;
                    }
                }
                if (GameScreen.isDemoMode() || GameScreen.previousAction == -3 || GameScreen.previousAction == -2) {
                    GameScreen.frameCount = 0;
                    if (levelIndex > 0 && !LevelData.isLocked(levelIndex - 1)) {
                        --levelIndex;
                    }
                }
                // Without confirm, the map is drawn with the star count against the cost of the
                // next unlock and the animated marker, and the state stays.
                if (!GameScreen.isLeftKeyPressed() && GameScreen.previousAction != -5) {
                    Hud.drawMap(LevelData.highestUnlocked, levelIndex);
                    int starCount = Progress.countStars();
                    int total = LevelData.nextUnlockCost(levelIndex);
                    // Example: 12 stars and a cost of 15 draw "12/15" at (42, 2), next to the coin
                    // image.
                    GameScreen.fontMap.drawChars(Display2.graphics, GameScreen.fontMap.encode(new StringBuffer().append("").append(starCount).append("/").append(total).toString()), 42, 2, true);
                    Utils.drawImageTopLeft(Display2.graphics, GameView.coinImage, 2, 4);
                    // Reveals one more map level every 200 ms, until highestUnlocked passes
                    // Progress.highestLevel by one.
                    if (LevelData.highestUnlocked <= Progress.highestLevel && nextRevealTime < System.currentTimeMillis()) {
                        LevelData.highestUnlocked++;
                        nextRevealTime = System.currentTimeMillis() + 200L;
                    }
                    if (levelIndex > LevelData.highestUnlocked) {
                        LevelData.highestUnlocked = levelIndex;
                    }
                    int spriteSize = GameView.spriteSheet.getHeight();
                    // The marker is centered on the level's map point, using the sheet height for
                    // both offsets, then shifted by the map origin.
                    int posY = LevelData.levelYs[levelIndex] - (spriteSize >> 1) + Hud.mapY;
                    int frameW = GameView.spriteSheet.getWidth() >> 2;
                    // The sheet holds four frames side by side that change every 100 ms. At 1350
                    // ms the frame is 13 & 3 = 1.
                    int frameIdx = (int)(System.currentTimeMillis() / 100L & 3L);
                    int posX = LevelData.levelXs[levelIndex] - (spriteSize >> 1) + Hud.mapX;
                    Utils.drawImageRegion(Display2.graphics, GameView.spriteSheet, posX, posY, frameW * frameIdx, 0, frameW, spriteSize);
                    if (levelIndex % 6 == 5) {
                        EasingTable.bonusRound = true;
                    } else {
                        EasingTable.bonusRound = false;
                    }
                    drawOnly = true;
                } else {
                    Utils.setClip(Display2.graphics, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                    GameScreen.frameCount = 0;
                    // On confirm, the first level, a level that is not unlocked, or one whose star
                    // field is -1 (-256 >> 8) continues to 1796. Any other level stays on the map.
                    if (levelIndex <= 0 || !LevelData.isUnlocked(levelIndex) || Progress.levelStats[levelIndex] >> 8 == -1) {
                        LevelState.lastLevel = levelIndex;
                        Hud.drawMap(LevelData.highestUnlocked, -1);
                        drawOnly = false;
                    } else {
                        drawOnly = true;
                    }
                }
                if (!drawOnly) {
                    pendingState = 1796;
                }
                break;
            }
            // 1796 only collects garbage; its enter action has already prepared the level info.
            case 1796:
                pendingState = 1797;
                Utils.collectGarbage();
                break;
            // Level info. It draws the level's goals and targets. When bonusFlag is false and the
            // dialog is fully shown, confirm starts the level with the chosen slot; the left soft
            // key returns to the map.
            case 1797: {
                int level = selectedLevel;
                LevelData.updateLevelLabels(level);
                Utils.setColor(Display2.graphics, 3014656);
                Utils.setClip(Display2.graphics, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                Utils.fillBand(Display2.graphics, 0, 0, Clock.width, Clock.height);
                Hud.drawTileBackground(Display2.graphics, 182, 59);
                ResultPanel.currentLevel = level;
                ResultPanel.drawRows(ResultPanel.lines, LevelData.levelFlags[level], LevelData.levelPoints[level], null, false);
                Utils.setClip(Display2.graphics, 0, 0, Clock.width, Clock.height);
                DialogBox.updateAndDraw();
                DialogBox.shadow = LevelState.slotBalls[DialogBox.activeType] > 0;
                DialogBox.shadow = !LevelData.bonusFlag;
                if (DialogBox.isFullyShown && !LevelData.bonusFlag) {
                    switch (GameScreen.previousAction) {
                        case -5: {
                            // Only slots 1 and 2 with a positive score can be chosen. That score
                            // moves into ballsLeft and the slot is emptied.
                            if (slotChoice > 0 && slotChoice <= 2 && LevelState.slotBalls[slotChoice] > 0) {
                                Display2.currentSlot = slotChoice;
                                LevelState.lastLevel = LevelState.selectedLevel;
                                LevelState.ballsLeft = LevelState.slotBalls[Display2.currentSlot];
                                LevelState.slotBalls[Display2.currentSlot] = 0;
                                pendingState = 771;
                                return;
                            }
                            break;
                        }
                    }
                }
                if (GameScreen.isLeftKeyPressed()) {
                    GameScreen.setSoftKeyIndices(0, 2);
                    pendingState = 1795;
                }
                break;
            }
            // Star tally. drawStarTally returns true while it is showing; once it returns false,
            // progress is saved and the stack is popped.
            case 2048:
                if (drawStarTally()) break;
                Progress.saveProgress();
                popState();
                break;
            // Count-up state; it pops when drawScoreCountUp reports it is done.
            case 2049:
                if (drawScoreCountUp()) break;
                popState();
                break;
        }
    }

    /**
     * Requests a state change, which is applied at the next processStateChange.
     */
    public static void setPendingState(int state) {
        pendingState = state;
    }

    /**
     * Records a state to return to; a later pop makes it pending.
     */
    public static void pushState(int state) {
        stateStack.push(new Integer(state));
    }

    /**
     * Saves the current state so a later pop returns to it. The transient states 1283 and 1284 pop
     * as soon as they are entered.
     */
    public static void pushCurrentState() {
        stateStack.push(new Integer(currentState));
    }

    /**
     * Makes the top of the stack pending. Stack.pop throws EmptyStackException when nothing is
     * stacked, so every path into a popping state must push its return state first.
     */
    private static void popState() {
        pendingState = (Integer)stateStack.pop();
    }

    /**
     * Per-frame entry point. An exit action runs only for the state that was current. States
     * chained within this call get no exit action, because currentState is -1 after the first
     * pass.
     */
    public static void processStateChange() {
        if (pendingState != currentState) {
            // leave the old state and enter new ones until an enter action stops changing the pending state
            do {
                // Remembered so the loop can tell whether the enter action below moved to another
                // state.
                int enteredState = pendingState;
                if (currentState != -1) {
                    switch (currentState) {
                        case 1792: {
                            DialogBox.reset();
                            if (messageArg != 1) break;
                            Background2.addFillRect(0, Clock.height - hudHeight, Clock.width, hudHeight);
                            break;
                        }
                        case 1280: {
                            GameScreen.panel.visible = false;
                            break;
                        }
                        case 1282: {
                            GameScreen.panel.visible = false;
                            LevelState.messageShown = false;
                            LevelState.messageVisible = false;
                            break;
                        }
                        case 1281: {
                            GameScreen.panel.visible = false;
                            break;
                        }
                        // Counts how often the loading state is left; the enter action and the
                        // loading frame read the new step.
                        case 1794: {
                            ++subStep;
                            break;
                        }
                        case 1797: {
                            // activeType 0 maps to slot 1; types 1 and 2 pick that slot.
                            if (DialogBox.activeType == 0) {
                                Display2.currentSlot = 1;
                            } else {
                                Display2.currentSlot = DialogBox.activeType;
                            }
                            Utils.setColor(LevelState.screenGraphics, 0);
                            Utils.setClip(LevelState.screenGraphics, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                            Utils.fillBand(LevelState.screenGraphics, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                            Utils.collectGarbage();
                            break;
                        }
                        case 1795: {
                            // The map choice becomes both the selected level and the last level for
                            // the level entered next.
                            LevelState.selectedLevel = LevelState.lastLevel = levelIndex;
                            break;
                        }
                        case 2048: {
                            DialogBox.waiting = true;
                            DialogBox.reset();
                            // screenMode becomes 0 for a level that was not cleared outside bonus
                            // rounds; otherwise it becomes the stars earned.
                            if (LevelState.levelPhase > 0 && !EasingTable.bonusRound) {
                                Display2.screenMode = 0;
                            } else {
                                Display2.screenMode = ResultPanel.starCount;
                            }
                            break;
                        }
                        case 2049: {
                            DialogBox.waiting = true;
                            break;
                        }
                    }
                    // Cleared so that a state entered by redirection in the next pass gets no exit
                    // action.
                    currentState = -1;
                    GameScreen.debugMode = false;
                }
                // Enter actions. Any enter action that changes pendingState or pops causes one
                // more pass.
                switch (pendingState) {
                    // New game: loads data, seeds the clock from system time and marks levels 0 up
                    // to Progress.highestLevel as completed. A saved state restores slots 1 and 2
                    // and the total, and the game is reset if both slots are empty. Without a
                    // save, the slots start at 10, 10 and 0.
                    case 769: {
                        LevelState.bonusMode = false;
                        GameView.loadCoreImages();
                        GameSetup.init();
                        Clock.setSeed((int) System.currentTimeMillis());
                        LevelData.loadLevels();
                        LevelState.startTime = System.currentTimeMillis();
                        LevelState.lastUpdateTime = System.currentTimeMillis();
                        Clock.setElapsed(0L);
                        Utils.setClip(Display2.graphics, 0, 0, Clock.width, Clock.height);
                        for (int i = 0; i <= Progress.highestLevel; i++) {
                            LevelData.setCompleted(i, true);
                        }
                        LevelState.runFinished = false;
                        LevelState.levelsCleared = 0;
                        LevelState.lastLevel = 0;
                        if (!LevelState.initialized) {
                            LevelState.initGame();
                        }
                        LevelState.score = 0;
                        if (Progress.hasSavedState) {
                            LevelState.slotBalls[0] = 10;
                            LevelState.slotBalls[1] = (short) Progress.slot1Balls;
                            LevelState.slotBalls[2] = (short) Progress.slot2Balls;
                            LevelState.totalScore = Progress.bonusTotal;
                            if (LevelState.slotBalls[1] == 0 && LevelState.slotBalls[2] == 0) {
                                LevelState.resetGame(false);
                            }
                            Progress.hasSavedState = true;
                            break;
                        }
                        LevelState.totalScore = 0;
                        LevelState.slotBalls[0] = 10;
                        LevelState.slotBalls[1] = 10;
                        LevelState.slotBalls[2] = 0;
                        break;
                    }
                    case 1793: {
                        initLoadingScreen();
                        break;
                    }
                    case 1794: {
                        advanceLoadingSubStep();
                        break;
                    }
                    // Bonus mode end: adds the last level's score to bonusTotal, files it in high
                    // score table 1 and lays out the panel with 32-unit margins. For example, a
                    // width of 352 wraps the text at 288.
                    case 1280: {
                        Progress.insertHighScore(Progress.bonusTotal += LevelState.score, 1);
                        int textWidth = Clock.width - 64;
                        BitmapFont.clearRegions();
                        char[] text = Utils.concat(GameScreen.getLabel(130).toCharArray(), GameScreen.fontMap.encode("\n"));
                        text = Utils.concat(Utils.concat(text, GameScreen.getLabel(126).toCharArray()), GameScreen.fontMap.encode(new StringBuffer().append(" ").append(Progress.bonusTotal).append(" ").toString()));
                        text = Utils.concat(text, GameScreen.getLabel(127).toCharArray());
                        GameScreen.fontMap.wrapText(text, textWidth);
                        GameScreen.panel.setExtent(textWidth, Clock.height - 64);
                        GameScreen.panel.setPosition(32, 32);
                        GameScreen.panel.visible = true;
                        GameScreen.setSoftKeyIndices(-1, -1);
                        break;
                    }
                    // Level setup: loads the board for selectedLevel, resets counters and creates
                    // a 297x276 image as LevelState.backBuffer. In bonus mode the score carries
                    // the run total over.
                    case 1024: {
                        DialogBox.revealStep = 0;
                        Options.cueShown = false;
                        EasingTable.bulletX = null;
                        EasingTable.loadLevel(11, 306, 414, LevelState.selectedLevel);
                        EasingTable.resetGrid();
                        Sprites.initArrays();
                        EffectManager.initBursts();
                        EffectManager.initHitEffects();
                        LevelState.bricksBroken = 0;
                        LevelState.holdCount = 0;
                        LevelState.score = LevelState.bonusMode ? LevelState.totalScore : 0;
                        Options.reset();
                        ProgressTimer.stepIndex = 0;
                        LevelState.hintUntil = 0L;
                        LevelState.coins = 0;
                        LevelState.levelPhase = 1;
                        LevelState.ballsInPlay = 0;
                        LevelState.displayedScore = 0;
                        EasingTable.roundOver = false;
                        Settings.itemType = new int[20];
                        Settings.itemActive[0] = false;
                        Progress.coinCount = 0;
                        Progress.bestCombo = 0;
                        LevelState.spawnCount = 0;
                        LevelState.shakeActive = false;
                        LevelState.messageShown = false;
                        LevelState.levelDone = false;
                        LevelState.itemsFalling = 0;
                        Utils.setClip(Display2.graphics, 0, 0, Clock.width, Clock.height);
                        Settings.initArrays();
                        Background2.clearRects();
                        GameView.spriteImage = Image.createImage(297, 276);
                        LevelState.backBuffer = GameView.spriteImage.getGraphics();
                        Utils.drawImageTopLeft(LevelState.backBuffer, null, -27, 0);
                        LevelState.tutorialShown = false;
                        justStarted = true;
                        // Holds the first launch 150 s away; the end of the gameplay intro resets
                        // it to 500 ms from then.
                        LevelState.nextSpawnTime = Clock.nowMillis() + 150000L;
                        LevelState.levelPhase = 0;
                        EasingTable.cellsCleared = false;
                        LevelState.messageIndex = -1;
                        LevelState.controlsEnabled = true;
                        LevelState.displayedScore = LevelState.score;
                        Background2.addFillRect(0, 0, Clock.width, Clock.height);
                        // Bonus rounds first play an intro dialog over the level frame and then
                        // pop to gameplay 1025, so the 1024 frame never runs.
                        if (EasingTable.bonusRound) {
                            // Indexed by bonusIndex, which must be 0 to 4.
                            int[] introMessages = new int[]{23, 26, 28, 30, 32};
                            showMessage(introMessages[EasingTable.bonusIndex], 1);
                            pendingState = 1792;
                            pushState(1025);
                            Background2.addFillRect(0, 0, Clock.width, Clock.height);
                        }
                        ProgressTimer.setTimer(ProgressTimer.appearPattern, false);
                        LevelState.showTimedMessage(3000);
                        LevelState.messageVisible = false;
                        GameScreen.setSoftKeyIndices(-1, 2);
                        break;
                    }
                    // Gameplay entry: starts music track 1 unless music is already playing, and
                    // aims the paddle at screen center plus half the board width. Example: width
                    // 352 and board 200 give 276.
                    case 1025: {
                        LevelState.levelDone = false;
                        LevelState.shakeActive = false;
                        if (!MusicPlayer.isPlaying()) {
                            MusicPlayer.playAsync(1, -1);
                        }
                        targetPosition = (GameScreen.screenWidth >> 1) + (LevelState.boardWidth >> 1);
                        break;
                    }
                    // Bonus mode level: picks slot 1 or 2 at random and a random level below
                    // maxLevel, or 0 when maxLevel is 0. A level whose number plus one is a
                    // multiple of 10 is moved back one, so 9 becomes 8 and 19 becomes 18.
                    case 770: {
                        LevelState.bonusMode = true;
                        GameView.loadCoreImages();
                        LevelState.initGame();
                        Settings.reset();
                        Display2.currentSlot = 1 + Clock.randomValue() % 2;
                        Clock.setElapsed(0L);
                        Utils.setClip(Display2.graphics, 0, 0, Clock.width, Clock.height);
                        LevelState.selectedLevel = Clock.randomValue() % (Progress.maxLevel != 0 ? Progress.maxLevel : 1);
                        if ((LevelState.selectedLevel + 1) % 10 == 0) {
                            --LevelState.selectedLevel;
                        }
                        break;
                    }
                    // Transient state: starts a 3 s timed message, pauses the clock and pops at
                    // once, so the caller must push the state to resume. 1283 also sets a 15 s
                    // hint deadline.
                    case 1283: {
                        LevelState.hintUntil = Clock.nowMillis() + 15000L;
                        LevelState.timedMessageActive = true;
                        LevelState.timedMessageDeadline = System.currentTimeMillis() + 3000L;
                        LevelState.messageVisible = true;
                        Clock.setPaused(true);
                        popState();
                        break;
                    }
                    case 1284: {
                        Background2.addFillRect(0, Clock.height - 136, 350, 136);
                        LevelState.timedMessageActive = true;
                        LevelState.timedMessageDeadline = System.currentTimeMillis() + 3000L;
                        LevelState.messageVisible = true;
                        Clock.setPaused(true);
                        popState();
                        break;
                    }
                    // Ending: builds the end text with the run total and calls resetGame with
                    // false.
                    case 1282: {
                        scrollOffset = 0;
                        Utils.setColor(Display2.graphics, 3014656);
                        Utils.setClip(Display2.graphics, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                        int textWidth = Clock.width - 64;
                        BitmapFont.clearRegions();
                        char[] text = Utils.concat(GameScreen.getLabel(125).toCharArray(), GameScreen.fontMap.encode("\n\n"));
                        text = Utils.concat(Utils.concat(text, GameScreen.getLabel(126).toCharArray()), GameScreen.fontMap.encode(new StringBuffer().append(" ").append(Progress.bonusTotal).append(" ").toString()));
                        text = Utils.concat(Utils.concat(text, GameScreen.getLabel(127).toCharArray()), GameScreen.fontMap.encode("\n\n"));
                        text = Utils.concat(Utils.concat(text, GameScreen.getLabel(128).toCharArray()), GameScreen.fontMap.encode("\n\n"));
                        text = Utils.concat(text, GameScreen.getLabel(129).toCharArray());
                        GameScreen.fontMap.wrapText(text, textWidth);
                        GameScreen.panel.setExtent(textWidth, GameScreen.screenHeight - 64);
                        GameScreen.panel.setPosition(32, 32);
                        GameScreen.panel.visible = true;
                        LevelState.resetGame(false);
                        GameScreen.setSoftKeyIndices(-1, -1);
                        break;
                    }
                    // Run failed: adds the level score to bonusTotal and files it in high score
                    // table 0. The text is built before bonusTotal is cleared, so it still shows
                    // the total. The game is then reset with true and progress is saved.
                    case 1281: {
                        LevelState.showHint = false;
                        Progress.insertHighScore(Progress.bonusTotal += LevelState.score, 0);
                        int textWidth = Clock.width - 64;
                        BitmapFont.clearRegions();
                        char[] text = Utils.concat(GameScreen.getLabel(130).toCharArray(), GameScreen.fontMap.encode("\n"));
                        text = Utils.concat(Utils.concat(text, GameScreen.getLabel(126).toCharArray()), GameScreen.fontMap.encode(new StringBuffer().append(" ").append(Progress.bonusTotal).append(" ").toString()));
                        text = Utils.concat(text, GameScreen.getLabel(127).toCharArray());
                        GameScreen.fontMap.wrapText(text, textWidth);
                        Progress.bonusTotal = 0;
                        LevelState.resetGame(true);
                        Progress.saveProgress();
                        GameScreen.panel.setExtent(textWidth, Clock.height - 64);
                        GameScreen.panel.setPosition(32, 32);
                        GameScreen.panel.visible = true;
                        GameScreen.setSoftKeyIndices(-1, -1);
                        break;
                    }
                    // Pauses the game clock while an enabled dialog is up; the count-up screen
                    // unpauses it.
                    case 1792: {
                        if (DialogBox.enabled && !Clock.isPaused()) {
                            Clock.setPaused(true);
                        }
                        break;
                    }
                    // Map entry starts the cursor at the last level played and the reveal timer
                    // 200 ms out.
                    case 1795: {
                        nextRevealTime = System.currentTimeMillis() + 200L;
                        levelIndex = LevelState.lastLevel;
                        GameScreen.setSoftKeyIndices(0, 2);
                        break;
                    }
                    case 1796: {
                        selectedLevel = LevelState.selectedLevel;
                        LevelData.bonusFlag = false;
                        if (LevelData.isUnlocked(selectedLevel) && LevelData.canAffordLevel(selectedLevel)) {
                            LevelData.bonusFlag = true;
                        }
                        String[] levelLabels = LevelData.loadMenuLabels();
                        slotChoice = 1;
                        LevelData.updateHud(selectedLevel);
                        if (titleText != null && titleText.length() == 0) {
                            titleText = "P ";
                            subtitleText = "H ";
                        }
                        DialogBox.reset();
                        DialogBox.showMessage(titleText);
                        LevelData.loadLevelNames();
                        ResultPanel.lines[0] = LevelData.levelNames[selectedLevel / 10];
                        ResultPanel.lines[1] = new StringBuffer().append(levelLabels[3]).append(" ").append(1 + selectedLevel / 10).append("-").append(1 + selectedLevel % 10).toString();
                        ResultPanel.lines[2] = "";
                        selectionDone = false;
                        break;
                    }
                    case 1797: {
                        Settings.reset();
                        LevelState.initGame();
                        DialogBox.revealStep = 0;
                        GameScreen.setSoftKeyIndices(3, 2);
                        break;
                    }
                    // 1798 reuses the loading step logic but has no per-frame case.
                    case 1798: {
                        advanceLoadingSubStep();
                        break;
                    }
                    case 2048: {
                        computeLevelResult();
                        break;
                    }
                    // Count-up entry: starts displayedScore at cursor, which resetPopup sets to 0,
                    // and centers the progress icon horizontally.
                    case 2049: {
                        selectionDone = false;
                        countingDone = false;
                        displayedScore = cursor;
                        countUpTime = Clock.nowMillis();
                        nowTime = 0L;
                        finished = false;
                        lastValue = 1;
                        if (EasingTable.bonusRound) {
                            DialogBox.waiting = false;
                        }
                        confirmed = false;
                        centerX = (short)(Clock.width / 2);
                        GameScreen.setSoftKeyIndices(0, 2);
                        break;
                    }
                }
                if (enteredState == pendingState) break;
            } while (true);
            currentState = pendingState;
        }
        GameStateMachine.runCurrentState();
    }

    /**
     * Shows message messageId and records arg as the backdrop for dialog state 1792; the caller
     * sets pendingState to 1792 itself.
     */
    public static void showMessage(int messageId, int arg) {
        messageArg = arg;
        DialogBox.showMessage(GameView.getMessage(messageId, 0));
    }

    /**
     * Draws the failure panel and returns true while waiting for confirm. Confirm clears
     * completion for levels 1 to 29, then reopens the checkpoint level with its star field set to
     * -1, so confirming it on the map continues to level info. Example: checkpoint 12 sets
     * levelStats[12] to -256, and a checkpoint of 30 or more uses the last entry. Any exception is
     * stored in GameScreen.lastError with a "tick " prefix.
     */
    private static boolean drawFailureScreen() {
        Utils.setColor(Display2.graphics, 3014656);
        Utils.fillBand(Display2.graphics, 0, 0, Clock.width, Clock.height);
        Hud.drawTileBackground(LevelState.screenGraphics, 240, 59);
        GameScreen.panel.paint(Clock.graphics, false, true);
        try {
            if (!GameScreen.isLeftKeyPressed()) {
                if (GameScreen.previousAction != -5) return true;
            }
            GameScreen.paused = false;
            GameScreen.slotUnlocked[0] = false;
            resultShown = true;
            for (int i = 1; i < 30; ++i) {
                LevelData.setCompleted(i, false);
            }
            int lastReached = Progress.checkpoint;
            if (lastReached >= 30) {
                lastReached = Progress.levelStats.length - 1;
            }
            int restartLevel = Math.max(0, lastReached);
            Progress.levelStats[restartLevel] = -256;
            levelIndex = 0;
            LevelData.setCompleted(restartLevel, true);
            return false;
        }
        catch (Exception exception) {
            GameScreen.lastError = new StringBuffer().append("tick ").append(exception.toString()).toString();
            return false;
        }
    }

    /**
     * Loading screen setup: loads secondary images, scales the map once, makes sure level 0 is
     * open and picks the first loading step. That step is 0 without a saved state; otherwise it is
     * 1 after a level start and 2 if not, with scrolling turned off.
     */
    private static void initLoadingScreen() {
        GameView.loadSecondaryImages();
        if (introTicks >= 50) {
            introTicks = 49;
        }
        if (!LevelData.dataLoaded) {
            // scale map positions from the 240x320 layout to the 352x416 screen
            for (int i = 0; i < LevelData.levelXs.length; ++i) {
                // Example: x 120 becomes 176, and y 160 becomes 208.
                LevelData.levelXs[i] = (short)(352 * LevelData.levelXs[i] / 240);
                LevelData.levelYs[i] = (short)(416 * LevelData.levelYs[i] / 320);
            }
            LevelData.dataLoaded = true;
        }
        Utils.setClip(Display2.graphics, 0, 0, Clock.width, Clock.height);
        Utils.setColorRGB(Display2.graphics, 0, 0, 0);
        if (LevelData.isLocked(0)) {
            LevelData.setCompleted(0, true);
        }
        if (!Progress.hasSavedState) {
            subStep = 0;
            return;
        }
        if (LevelState.wasLevelStart) {
            subStep = 1;
        } else {
            subStep = 2;
        }
        scrollOffset = 0;
        scrollTarget = 0;
    }

    /**
     * Sets scroll bounds for the loading step. Step 0 scrolls from 100 (no save) or 40 down to 40.
     * Step 1 saves progress with hasSavedState on and scrolls to 0. Step 2 jumps straight to the
     * target.
     */
    private static void advanceLoadingSubStep() {
        switch (subStep) {
            case 0: {
                if (!Progress.hasSavedState) {
                    scrollOffset = 100;
                } else {
                    scrollOffset = 40;
                }
                scrollTarget = 40;
                break;
            }
            case 1: {
                Progress.hasSavedState = true;
                Progress.saveProgress();
                scrollTarget = 0;
                break;
            }
            case 2: {
                scrollOffset = scrollTarget;
                break;
            }
        }
        DialogBox.shadow = true;
    }

    /**
     * Sets only cursor and popupIndex. Cursor 0 makes the count-up start from zero, and popupIndex
     * picks the icon drawn under the score; a negative value draws none.
     */
    private static void resetPopup(int start, int total, int popup, int score) {
        cursor = 0;
        popupIndex = popup;
    }

    /**
     * Count-up screen: returns true while it is shown and false once confirm input arrives. The
     * count moves at most once every 20 ms.
     */
    private static boolean drawScoreCountUp() {
        Utils.setColor(Display2.graphics, 3014656);
        Utils.setClip(Display2.graphics, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        Utils.fillBand(Display2.graphics, 0, 0, Clock.width, Clock.height);
        Hud.drawTileBackground(Display2.graphics, 182, 59);
        Clock.setPaused(false);
        ResultPanel.labels[1] = GameScreen.fontMap.decode(111);
        if (displayedScore < Progress.bonusTotal) {
            nowTime = Clock.nowMillis();
            if (nowTime - countUpTime > 20L) {
                countUpTime = nowTime;
                // Each step adds 123 and then 5% of what remains, clamped at the total. Example: a
                // total of 10000 counted from 0 gives 123, then 123 + 9877*5/100 = 616.
                displayedScore += 123;
                displayedScore += (Progress.bonusTotal - displayedScore) * 5 / 100;
                if (displayedScore > Progress.bonusTotal) {
                    displayedScore = Progress.bonusTotal;
                }
            }
            if (displayedScore == Progress.bonusTotal) {
                countingDone = true;
                countUpTime = Clock.nowMillis();
            }
        }
        // The vertical layout is centered against a 402-unit design height, so with height 416 the
        // text starts at 73.
        int textY = 66 + (Clock.height - 402) / 2;
        int lineStep = GameScreen.fontMap.lineHeight + 2;
        GameScreen.fontMap.drawCharsCentered(LevelState.screenGraphics, GameScreen.fontMap.encode(ResultPanel.labels[1]), 0, textY, GameScreen.screenWidth, false);
        textY += lineStep + 4;
        scoreText = Integer.toString(displayedScore);
        GameScreen.fontMap.drawCharsCentered(LevelState.screenGraphics, GameScreen.fontMap.encode(scoreText), 0, textY, GameScreen.screenWidth, false);
        if (popupIndex >= 0) {
            // Bonus rounds draw icon step 0, overlaid with step 2 when the level at popupIndex has
            // stars. Other levels draw step 1 with each earned star of currentLevel at offsets
            // from CodeTables.
            if (EasingTable.bonusRound) {
                int slotWidth = Utils.imageWidth(GameView.progressImage) / 3;
                int slotX = centerX - (slotWidth >> 1);
                int slotY = 176 + (GameScreen.screenHeight - 402 >> 1);
                GameView.drawProgressStep(LevelState.screenGraphics, slotX, slotY, 0);
                if (Progress.levelStats[popupIndex] >> 8 > 0) {
                    GameView.drawProgressStep(LevelState.screenGraphics, slotX, slotY, 2);
                }
            } else {
                int slotWidth = Utils.imageWidth(GameView.progressImage) / 3;
                int slotX = centerX - (slotWidth >> 1);
                int slotY = 176 + (Clock.height - 402) / 2;
                GameView.drawProgressStep(LevelState.screenGraphics, slotX, slotY, 1);
                if (popupIndex >= 0) {
                    int starWidth = GameView.backgroundImage.getWidth() / 3;
                    int starHeight = GameView.backgroundImage.getHeight();
                    for (int i = 0; i < 3; ++i) {
                        if ((Progress.levelStats[ResultPanel.currentLevel] & LevelState.starBits[i]) <= 0) continue;
                        Utils.drawImageRegion(LevelState.screenGraphics, GameView.backgroundImage, slotX + CodeTables.codesA[i], slotY + CodeTables.codesB[i], i * starWidth, 0, starWidth, starHeight);
                    }
                }
            }
        }
        // Confirm ends the count-up before the dialog draws this frame.
        if (GameScreen.previousAction == -5 || GameScreen.isLeftKeyPressed()) {
            GameScreen.setSoftKeyIndices(0, 2);
            return false;
        }
        lastValue = DialogBox.updateAndDraw();
        // Draws one bar per ball of the active slot along its side: side 2 near the right edge,
        // other sides one arrow width from the left.
        if (DialogBox.activeType != 0) {
            int side = DialogBox.activeType;
            if (DialogBox.isFullyShown && LevelState.slotBalls[DialogBox.activeType] > 0) {
                // Spacing is in 8.8 fixed point: five arrow widths spread over the balls, never
                // more than one width apart. Example: an arrow 10 wide with 3 balls gives 12800/3,
                // capped to 2560, so bars are 10 apart; 20 balls give 640, so offsets 0, 2, 5, 7.
                int spread = GameView.arrowImage.getWidth() * 5 << 8;
                int barY = DialogBox.bottomY - GameView.arrowImage.getHeight();
                int offset = 0;
                // An empty slot draws no bars.
                int step = spread / LevelState.slotBalls[DialogBox.activeType];
                int maxStep = GameView.arrowImage.getWidth() << 8;
                if (step > maxStep) {
                    step = maxStep;
                }
                int drawn = 0;
                while (drawn < LevelState.slotBalls[DialogBox.activeType]) {
                    int barX = side == 2 ? Clock.width - (GameView.arrowImage.getWidth() << 1) : GameView.arrowImage.getWidth();
                    Utils.drawImageTopLeft(Display2.graphics, GameView.arrowImage, barX, barY + 4 + (offset >> 8));
                    ++drawn;
                    offset += step;
                }
            }
        }
        if (!selectionDone) return true;
        return false;
    }

    /**
     * Scores the finished level for the tally. It adds the score to the run total, stores the
     * balls in the current slot, fills ResultPanel and counts stars by comparing each goal with
     * its target.
     */
    private static void computeLevelResult() {
        GameScreen.panel.visible = false;
        GameView.overlayImage = null;
        LevelState.totalScore += LevelState.score;
        if (LevelState.ballsLeft > 14) {
            LevelState.ballsLeft = 14;
        }
        LevelState.slotBalls[Display2.currentSlot] = LevelState.ballsLeft;
        LevelState.showHint = false;
        for (int i = 0; i < 3; ++i) {
            // showHint becomes true when the total reaches any of the top three high scores.
            LevelState.showHint |= Progress.highScores[i] <= LevelState.totalScore;
        }
        ResultPanel.resultLevel = EasingTable.levelNumber;
        ResultPanel.bricksBroken = LevelState.bricksBroken;
        ResultPanel.coins = Progress.coinCount;
        ResultPanel.bestCombo = Progress.bestCombo;
        ResultPanel.score = LevelState.score;
        ResultPanel.offsetX = (Clock.width - 327) / 2;
        ResultPanel.offsetY = (Clock.height - 402) / 2;
        ResultPanel.lines[0] = ResultPanel.labels[0];
        ResultPanel.lines[1] = new StringBuffer().append("").append(ResultPanel.score).toString();
        ResultPanel.actual[2] = ResultPanel.actual[1] = ResultPanel.actual[0] = 0;
        ResultPanel.displayed[2] = ResultPanel.displayed[1] = ResultPanel.displayed[0] = 0;
        ResultPanel.resultValues[0] = ResultPanel.bricksBroken;
        ResultPanel.resultValues[1] = ResultPanel.coins;
        ResultPanel.resultValues[2] = ResultPanel.bestCombo;
        ResultPanel.resultValues[3] = ResultPanel.score;
        // levelFlags picks which result each goal j measures: 0 bricks, 1 coins, 2 best combo, 3
        // score. Example: flags {3, 0, 2} give actual = {score, bricks, combo}.
        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < 3; ++j) {
                if (LevelData.levelFlags[ResultPanel.resultLevel][j] != i) continue;
                ResultPanel.actual[j] = ResultPanel.resultValues[i];
            }
        }
        DialogBox.reset();
        ResultPanel.starCount = 0;
        // One star for each goal whose value reaches its levelPoints target.
        for (int i = 0; i < 3; ++i) {
            if (ResultPanel.actual[i] < LevelData.levelPoints[ResultPanel.resultLevel][i]) continue;
            ++ResultPanel.starCount;
        }
        int starCount = ResultPanel.starCount;
        int toUnlock = starCount;
        // Only a better star count is stored and unlocks levels. The number unlocked is the new
        // star count, or just the gain if the level already had stars. Example: 1 star before and
        // 3 now unlock up to 2 locked levels after lastLevel.
        if (Progress.levelStats[LevelState.lastLevel] >> 8 < starCount) {
            if (Progress.levelStats[LevelState.lastLevel] >> 8 > 0) {
                toUnlock = starCount - (Progress.levelStats[LevelState.lastLevel] >> 8);
            }
            // the high byte keeps the star count, the low byte the per-star flags
            Progress.levelStats[LevelState.lastLevel] = (short)((starCount << 8) + (Progress.levelStats[LevelState.lastLevel] & 255));
            // Unlocks locked levels in order, raising Progress.highestLevel, and stops at an
            // unlocked level whose star field is -1.
            for (int j = LevelState.lastLevel + 1; j < LevelData.levelStates.length; ++j) {
                if (toUnlock > 0 && LevelData.isLocked(j)) {
                    LevelData.setCompleted(j, true);
                    Progress.highestLevel = j;
                    --toUnlock;
                }
                if (!LevelData.isUnlocked(j) || Progress.levelStats[j] >> 8 != -1) continue;
                break;
            }
        }
        ResultPanel.title = GameView.getMessage(22, 0);
        Utils.setColor(LevelState.screenGraphics, 3014656);
        Utils.setClip(LevelState.screenGraphics, 0, 0, Clock.width, Clock.height);
        Utils.fillBand(LevelState.screenGraphics, 0, 0, Clock.width, Clock.height);
        // Levels not cleared, and bonus rounds, skip the tally by popping to the next pushed
        // state.
        if (LevelState.levelPhase > 0 || EasingTable.bonusRound) {
            popState();
        }
        DialogBox.waiting = false;
        Progress.saveProgress();
        DialogBox.isFullyShown = true;
        if (GameScreen.panel.visible) {
            GameScreen.setSoftKeyIndices(-1, 2);
        } else {
            GameScreen.setSoftKeyIndices(0, 2);
        }
    }

    /**
     * Star tally: returns true while showing and false when done. In bonus rounds it returns false
     * at once, so state 2048 saves and pops straight away.
     */
    private static boolean drawStarTally() {
        if (GameScreen.panel.visible) {
            GameScreen.setSoftKeyIndices(-1, 2);
        } else {
            GameScreen.setSoftKeyIndices(0, 2);
        }
        if (EasingTable.bonusRound) {
            return false;
        }
        Utils.setColor(Display2.graphics, 3014656);
        Utils.setClip(Display2.graphics, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        Utils.fillBand(Display2.graphics, 0, 0, Clock.width, Clock.height);
        Hud.drawTileBackground(Display2.graphics, 182, 59);
        ResultPanel.lines[0] = GameScreen.fontMap.decode(110);
        ResultPanel.lines[1] = new StringBuffer().append("").append(ResultPanel.score).toString();
        ResultPanel.drawRows(ResultPanel.lines, LevelData.levelFlags[ResultPanel.resultLevel], LevelData.levelPoints[ResultPanel.resultLevel], ResultPanel.displayed, true);
        int animating = 0;
        // Each goal's shown value climbs by a fifteenth of the gap, at least 1. Example: counting
        // from 0 toward 300 gives 20, then 38.
        for (int i = 0; i < 3; ++i) {
            if (ResultPanel.actual[i] > ResultPanel.displayed[i]) {
                int step = (ResultPanel.actual[i] - ResultPanel.displayed[i]) / 15;
                if (step <= 0) {
                    step = 1;
                }
                ResultPanel.displayed[i] += step;
                ++animating;
            }
        }
        // The title dialog appears once all counters have caught up.
        if (animating == 0 && DialogBox.pendingType == DialogBox.activeType && DialogBox.enabled) {
            DialogBox.shadow = true;
            DialogBox.showMessage(ResultPanel.title);
        }
        DialogBox.updateAndDraw();
        // Confirm records a flag bit (1 << i) for each met goal in the low byte of currentLevel's
        // stats. It then pops when the level was not cleared or in bonus mode, and otherwise moves
        // to the count-up.
        if (GameScreen.isLeftKeyPressed() || GameScreen.previousAction == -5) {
            for (int i = 0; i < 3; ++i) {
                if (ResultPanel.actual == null) continue;
                if (ResultPanel.actual[i] < LevelData.levelPoints[ResultPanel.resultLevel][i]) continue;
                Progress.levelStats[ResultPanel.currentLevel] |= (short)(1 << i);
            }
            if (LevelState.levelPhase != 0 || LevelState.bonusMode) {
                popState();
            } else {
                resetPopup(0, Progress.bonusTotal, ResultPanel.starCount, LevelState.ballsLeft);
                pendingState = 2049;
            }
            return false;
        }
        return true;
    }
}
