/*
 * Runs the game's screens as a state machine keyed by integer ids, advanced once per frame through
 * runTransitions. A change of the requested id in state first runs exit work for the shown id in
 * lastState, then entry work for the new id. Entry work may change state again through popState or
 * a direct assignment, so several entries can run in one call. updateScreen then does that frame's
 * drawing and input for lastState. Return ids wait on stateStack: a message, summary or count
 * screen pops the next one when it finishes. All fields are static and shared with the game, board
 * and message classes.
 */
package com.obmebex;

import java.util.Stack;

import javax.microedition.lcdui.Image;

// GameFlow - core game flow state machine
public final class GameFlow {

    /**
     * Horizontal map offset, drawn negated. In 0x702 it drops by one pixel per frame until it
     * reaches slideTarget.
     */
    private static int slideOffset;
    /**
     * Value at which the 0x702 slide stops. runIntroTick sets it to 40 or 0.
     */
    private static int slideTarget;
    /**
     * Selects the branch taken in runIntroTick and when the 0x702 slide ends. Leaving 0x702 adds
     * one, so each pass through that state moves to the next phase.
     */
    private static int slidePhase;
    /**
     * Picks what is drawn behind a 0x700 message: 0 is the plain level map, 1 is the game board
     * with a bottom panel strip redrawn, 2 is the map shifted by slideOffset.
     */
    private static int subMode;
    /**
     * Height in pixels of the bottom strip marked for redraw behind subMode 1 messages, and again
     * when such a message closes.
     */
    private static int panelHeight;
    /**
     * Only clamped here, to at most 49, when level select is prepared.
     */
    private static int fadeCounter;
    /**
     * Wall-clock millisecond time after which level select reveals one more map node. Reveals are
     * spaced 200 ms apart.
     */
    private static long nextRevealTime;
    /**
     * Level under the level-select cursor. It is kept within the level table and moved only onto
     * unlocked levels.
     */
    private static int levelIndex;
    /**
     * drawCountScreen returns its negation, so the count screen keeps running while this stays
     * false. The count screen and 0x704 entries both reset it.
     */
    private static boolean dialogDone;
    /**
     * Horizontal centre for the bubble on the count screen, set to half the screen width on entry.
     */
    private static short bubbleCenterX;
    /**
     * Cleared on each count-screen entry.
     */
    private static boolean scoreShown;
    private static boolean finished;
    private static boolean pageComplete;
    /**
     * Last value returned by MessageBox.draw on the count screen. Entry presets it to 1.
     */
    private static int lastResult;
    /**
     * Set on each round start and cleared once an item has been gained. While it is set, the
     * single-tile auto-fire is suppressed, and so is the "stepCount is 0" clause that ends a
     * round.
     */
    private static boolean waitingForContinue;

    /**
     * Value the animated count restarts from when the count screen is entered. prepareCount zeroes
     * it.
     */
    private static int countStart;
    /**
     * Number shown on the count screen. It climbs toward SaveData.playTime in timed steps.
     */
    private static int displayedCount;
    /**
     * Elapsed-time stamp of the last count step. It limits steps to one per 20 ms of game time.
     */
    private static long lastCountTime;
    /**
     * Elapsed time read on the latest count-screen frame that still had counting left to do.
     */
    private static long currentTime;
    /**
     * Decimal text of displayedCount, rebuilt every count-screen frame.
     */
    private static String countText;

    /**
     * Level whose info screen 0x705 shows. It is copied from GameState.pageIndex on entering
     * 0x704.
     */
    public static int selectedLevel;
    /**
     * Slot that fire on the 0x705 screen tries to start with. It is reset to 1 on entry, and only
     * 1 or 2 is accepted.
     */
    private static int selectedSlot;
    /**
     * Filled by LevelData.updateTitle for the level info screen. An empty title is replaced with
     * short placeholder strings, but a null one is left as it is.
     */
    public static String titleText;
    public static String subtitleText;
    // Intro text ids for each bonus stage
    private static final int[] bonusMessageIds = {23, 26, 28, 30, 32};
    /**
     * Set through prepareCount. A negative value stops the count screen from drawing its bubble
     * and frames.
     */
    private static int highlightIndex;

    /**
     * Only some ids have names. Others appear as literals in hex or decimal: 1280, 1281 and 1282
     * are 0x500, 0x501 and 0x502; 770 is 0x302; 1793 to 1798 are 0x701 to 0x706.
     */
    private static final int STATE_GAME_INIT = 0x400;
    private static final int STATE_GAME_RUNNING = 0x401;
    private static final int STATE_TIMER = 0x503;
    private static final int STATE_BONUS_TIMER = 0x504;
    private static final int STATE_MESSAGE = 0x700;
    private static final int STATE_SUMMARY = 0x800;
    private static final int STATE_COUNT_SCREEN = 0x801;

    /**
     * Id whose per-frame work currently runs, or -1 before the first transition. runTransitions
     * compares it with state to detect a change.
     */
    public static int lastState;
    /**
     * Requested id. Assigning it only takes effect at the next runTransitions call, which runs the
     * exit and entry work.
     */
    private static int state;
    /**
     * Raw java.util.Stack of Integer return ids. popState on an empty stack throws
     * EmptyStackException.
     */
    public static Stack stateStack;
    /**
     * Set true when fire is pressed on the 0x500, 0x501 or 0x502 text screens.
     */
    public static boolean inputLocked;

    /**
     * Tests the requested state, not the shown one. It returns false for the seven gameplay,
     * message, summary and count ids and true for every other id, such as the menu ids 0x701 to
     * 0x705 and the end screens 0x500 to 0x502.
     */
    public static boolean isRunning() {
        return state != STATE_MESSAGE && state != STATE_BONUS_TIMER &&
               state != STATE_TIMER && state != STATE_GAME_RUNNING &&
               state != STATE_GAME_INIT && state != STATE_SUMMARY &&
               state != STATE_COUNT_SCREEN;
    }

    /**
     * True only while the requested state is the running-round id 0x401.
     */
    public static boolean isAwaitingInput() {
        return state == STATE_GAME_RUNNING;
    }

    static {
        // Because lastState starts at -1 and state at 0x502, the first runTransitions call finds a
        // change and runs the 0x502 entry, which builds the end text.
        slideOffset = 0;
        slideTarget = 0;
        slidePhase = 0;
        subMode = 0;
        panelHeight = 150;
        fadeCounter = 0;
        nextRevealTime = 0L;
        levelIndex = 0;
        dialogDone = false;
        selectedSlot = 1;
        highlightIndex = 0;
        lastState = -1;
        inputLocked = false;
        stateStack = new Stack();
        state = 0x502;
    }


    // updateScreen
    private static void updateScreen() {
        // Per-frame handler chosen by lastState. Any new state it sets is only applied at the next
        // runTransitions. Several cases just forward for one frame: 0x301 to 0x701, 0x302 and
        // 0x303 to round setup after stopping sound, 0x400 to 0x401, 0x701 to 0x702 and 0x704 to
        // 0x705.
        switch(lastState) {
            case -1: return;
            case 0x301: state = 0x701; return;
            case 0x302: SoundManager.stop(); state = STATE_GAME_INIT; return;
            // Same as 0x302 but also collects garbage before round setup.
            case 0x303: DrawUtils.collectGarbage(); SoundManager.stop(); state = STATE_GAME_INIT; return;
            case STATE_GAME_INIT: state = STATE_GAME_RUNNING; return;
            case STATE_GAME_RUNNING: {
                // Keeps the ammo entry of the active slot, indexed by RenderState.screenWidth,
                // equal to lives plus items on every running frame.
                GameState.ammo[RenderState.screenWidth] = (short)(GameState.lifeCount + GameState.itemCount);
                int h = GameAssets.wideImage.getWidth();
                // Auto-fires only when exactly one tile is left and nothing is blocking input, and
                // never in a bonus round.
                if(GameState.tileCount == 1 && !waitingForContinue && !Player.inputBlocked && !Board.bonusRound)
                    Player.fire();
                if(waitingForContinue && GameState.itemCount > 0)
                    waitingForContinue = false;
                GameState.layerSpacing = 11;
                // The round ends when lives and items are both zero, or when stepCount is 0 (board
                // full, set at the bottom of this case) while not waiting for an item. Either way,
                // no pending advances or busy work may remain.
                if((GameState.itemCount == 0 && GameState.lifeCount == 0 || GameState.stepCount == 0 && !waitingForContinue) && GameState.pendingAdvances == 0 && GameState.busyCount == 0) {
                    SoundManager.play(0, -1);
                    Board.dirty = false;
                    // Lives are capped at 14 before being written back to the slot.
                    if(GameState.lifeCount > 14) GameState.lifeCount = 14;
                    GameState.ammo[RenderState.screenWidth] = (short)(GameState.lifeCount + GameState.itemCount);
                    // Out of lives and items. Except in quick play, one of texts 45 to 47 is shown
                    // over the board, and the total score is stored as SaveData.playTime.
                    if(GameState.itemCount == 0 && GameState.lifeCount == 0) {
                        MessageBox.textReady = false;
                        // In quick play the game skips the message and goes straight to 0x500.
                        if(GameState.quickPlay) {
                            state = 0x500;
                            return;
                        }
                        // The message pops to the id pushed next: game over 0x501 when slots 1 and
                        // 2 are both empty, otherwise level select 0x701.
                        enterSubState(45 + GameTimer.nextSeededInt() % 3, 1);
                        state = STATE_MESSAGE;
                        SaveData.playTime = GameState.totalScore;
                        if(GameState.ammo[1] + GameState.ammo[2] == 0) { pushState(0x501); return; }
                        pushState(0x701);
                        break;
                    }
                    // Quick play sets isLoading so the board-full prompt is skipped and the round
                    // is settled this frame.
                    if(GameState.quickPlay) GameState.isLoading = true;
                    // Shows the board-full prompt once, since menuOpen guards it. Text 21 is used
                    // for slot 1 and text 20 otherwise, and the round timer is halted while the
                    // prompt is up.
                    if(GameState.stepCount > 0 && !GameState.isLoading && !GameState.menuOpen && MessageBox.enabled) {
                        if(RenderState.screenWidth == 1)
                            MessageBox.show(GameAssets.getText(21, 0));
                        else
                            MessageBox.show(GameAssets.getText(20, 0));
                        MessageBox.hasFrame = true;
                        GameState.menuOpen = true;
                        GameState.timerHalted = true;
                    }
                    // A return of 0 from MessageBox.draw counts as the prompt being answered. That
                    // sets isLoading, so the settle step below runs, and restarts the timer.
                    if(MessageBox.draw() == 0) {
                        GameState.isLoading = true;
                        GameState.timerHalted = false;
                    }
                    RectBatch.addRect(0, GameTimer.screenHeight - MessageBox.halfBoxHeight, GameTimer.screenWidth, MessageBox.halfBoxHeight);
                    // Fire (-5) while the prompt shows enqueues message kind 4 with no text.
                    if(GameScreen.prevKey == -5) {
                        MessageBox.hasFrame = true;
                        MessageBox.enqueue(4, null);
                    }
                    // Settles the round by folding remaining items into lives, capped at 14, and
                    // saving the result to the slot and SaveData.difficulty. Example: 10 lives and
                    // 7 items give 17, stored as 14.
                    if(GameState.stepCount == 0 || GameState.isLoading) {
                        SoundManager.play(0, -1);
                        GameState.lifeCount += GameState.itemCount;
                        GameState.itemCount = 0;
                        if(GameState.lifeCount > 14) GameState.lifeCount = 14;
                        GameState.ammo[RenderState.screenWidth] = GameState.lifeCount;
                        SaveData.difficulty = GameState.lifeCount;
                        // Quick play adds the round score to the total. It starts another quick
                        // round (0x302) while lives remain, otherwise it goes to the 0x500 result
                        // screen.
                        if(GameState.quickPlay) {
                            GameState.totalScore += GameState.score;
                            state = GameState.lifeCount != 0 ? 0x302 : 0x500;
                            break;
                        }
                        // Bonus round: the star record keeps the highest playerY + 1 reached, and
                        // the round score is added to the total.
                        if(Board.bonusRound) {
                            if(GameState.playerY + 1 > SaveData.starCount)
                                SaveData.starCount = GameState.playerY + 1;
                            GameState.totalScore += GameState.score;
                            prepareCount(0, GameState.totalScore, 0, 0);
                            // The bonus round of stage 4 ends with text 33 and then the 0x502 end
                            // screen.
                            if(Board.stage == 4 && Board.bonusRound) {
                                enterSubState(33, 0);
                                MessageBox.hasFrame = true;
                                state = STATE_MESSAGE;
                                pushState(0x502);
                                break;
                            }
                            // Other bonus rounds show text 25. The stack then pops in reverse push
                            // order: count screen, summary, then level select 0x703.
                            enterSubState(25, 0);
                            MessageBox.hasFrame = true;
                            GameScreen.resetDialog();
                            state = STATE_MESSAGE;
                            pushState(0x703);
                            pushState(STATE_SUMMARY);
                            pushState(STATE_COUNT_SCREEN);
                            break;
                        }
                        // Bonus rounds left above, so this goes to game over only when no lives
                        // remain and slots 1 and 2 are both empty.
                        if((Board.bonusRound && GameState.stepCount > 0 || GameState.lifeCount == 0) && GameState.ammo[1] + GameState.ammo[2] == 0) {
                            state = 0x501;
                            break;
                        }
                        // The summary shows first, then the count screen and level select follow
                        // as the stack pops. The summary entry pops straight on when stepCount is
                        // above 0.
                        state = STATE_SUMMARY;
                        pushState(0x703);
                        pushState(STATE_COUNT_SCREEN);
                        break;
                    }
                } else if(!GameState.timerHalted) {
                    // While pageIndex is zero or more, the board plays its opening moves, and fire
                    // calls tryMove(true) first. When tryMove(false) reports none left, pageIndex
                    // becomes -1 and play starts: music plays, a 500 ms grace begins, and outside
                    // bonus rounds the player deadline is 20 s away.
                    if(GameState.pageIndex >= 0) {
                        if(GameScreen.prevKey == -5)
                            Board.tryMove(true);
                        if(!Board.tryMove(false)) {
                            GameState.pageIndex = -1;
                            MusicPlayer.play(MusicPlayer.playPattern, true);
                            GameState.lastTick = GameTimer.getElapsedTime() + 500L;
                            Player.deadline = GameTimer.getElapsedTime();
                            if(!Board.bonusRound) Player.deadline += 20000L;
                            GameState.pendingTouch = true;
                        }
                        RectBatch.addRect(0, GameTimer.screenHeight - MessageBox.halfBoxHeight, GameTimer.screenWidth, MessageBox.halfBoxHeight);
                    } else {
                        // Costs a life to advance the board. With fire this needs the 500 ms grace
                        // to be over; without fire it needs timeLimit more to pass. It also needs
                        // no items held. The && order means Board.advance runs only when the other
                        // tests pass.
                        if(GameScreen.prevKey == -5) {
                            if(GameState.lifeCount > 0 && GameState.itemCount == 0 && GameState.lastTick < GameTimer.getElapsedTime() && Board.advance())
                                GameState.lifeCount--;
                        } else if(GameState.lifeCount > 0 && GameState.itemCount == 0 && GameState.lastTick + GameState.timeLimit < GameTimer.getElapsedTime() && Board.advance())
                            GameState.lifeCount--;
                        // The hint counter is reset to 25 and decremented before the test, so one
                        // pending advance runs every 26 frames. The hint ends once no advances are
                        // pending.
                        if(GameState.hintShown && --GameState.hintTimer < 0) {
                            GameState.hintTimer = 25;
                            if(GameState.pendingAdvances > 0) {
                                GameState.pendingAdvances--;
                                Board.advance();
                            } else {
                                GameState.hintShown = false;
                            }
                        }
                        // Passes the held left, right and down key flags (-3, -4, -2) and the fire
                        // press (-5) to the board.
                        Board.update(GameScreen.currentKey == -3, GameScreen.currentKey == -4, GameScreen.currentKey == -2, GameScreen.prevKey == -5);
                    }
                    Player.update();
                }
                GameState.paint();
                // stepCount is 0 once the board is full. The end check at the top of this case
                // reads it on the next frame.
                GameState.stepCount = Board.isFull() ? 0 : 1;
                if(!GameState.timerHalted) GameState.tickCount++;
                return;
            }
            // Quick-play result screen. It draws the text built on entry. Fire hides the slot and
            // sets inputLocked but does not change state here.
            case 0x500: {
                DrawUtils.setColor(RenderState.graphics, 0x2E0000);
                DrawUtils.fillRect(RenderState.graphics, 0, 0, GameTimer.screenWidth, GameTimer.screenHeight);
                MapRenderer.drawBackground(GameState.backGraphics, 165, 40);
                GameScreen.textPanel.paint(GameTimer.graphics, false, true);
                if(GameScreen.prevKey == -5) { GameScreen.slotPaused = false; GameScreen.slotEnabled[0] = false; GameFlow.inputLocked = true; }
                return;
            }
            // drawGameOver's return value is ignored, so leaving game over depends on the flags it
            // sets.
            case 0x501: {
                drawGameOver();
                return;
            }
            // End screen, drawn like 0x500 with a hint image centred about two thirds down. Fire
            // also marks the save as completed.
            case 0x502: {
                DrawUtils.setColor(RenderState.graphics, 0x2E0000);
                DrawUtils.fillRect(RenderState.graphics, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                MapRenderer.drawBackground(GameState.backGraphics, 165, 40);
                GameAssets.drawHint(RenderState.graphics, (GameScreen.screenWidth - 35) / 2, 2 * GameScreen.screenHeight / 3 - 14);
                GameScreen.textPanel.paint(GameTimer.graphics, false, true);
                if(GameScreen.prevKey == -5) {
                    SaveData.completed = 1;
                    GameScreen.slotPaused = false;
                    GameScreen.slotEnabled[0] = false;
                    GameFlow.inputLocked = true;
                }
                return;
            }
            // Leaves at once when the message box is disabled. Otherwise it draws the subMode
            // backdrop and the box. Fire on a box that reports nonzero loads the next text, and
            // the message pops to its return id only when nextText returns null.
            case STATE_MESSAGE: {
                boolean keepShowing = true;
                if(!MessageBox.enabled) {
                    keepShowing = false;
                    MessageBox.textReady = false;
                } else {
                    boolean textLeft = true;
                    switch(subMode) {
                    case 0:
                        MapRenderer.drawLevelMap(0, -1);
                        break;

                    case 1:
                        RectBatch.addRect(0, GameTimer.screenHeight - panelHeight, GameTimer.screenWidth - GameAssets.wideImage.getWidth(), panelHeight);
                        GameState.paint();
                        break;

                    case 2:
                        MapRenderer.drawLevelMap(-slideOffset, -1);
                        break;
                    }
                    if(MessageBox.draw() != 0) {
                        String text;
                        if(GameScreen.prevKey == -5) {
                            text = GameAssets.nextText();
                            MessageBox.progress = 0;
                            MessageBox.show(text);
                            if(text == null)
                                textLeft = false;
                        }
                    } else {
                        textLeft = true;
                    }
                    keepShowing = textLeft;
                }
                if(!keepShowing)
                    popState();
                return;
            }
            case 0x701: state = 0x702; return;
            // Slides the map one pixel per frame until slideOffset reaches slideTarget, then acts
            // on slidePhase. Example with music disabled: the entry sets 100 to 40, and the slide
            // takes 60 frames. Phase 0 then shows text 1 and returns here, where phase 1 sets 40
            // to 0. After that slide, level select starts from level 0.
            case 0x702: {
                if(slideOffset <= slideTarget) {
                    switch(slidePhase) {
                    case 0:
                        enterSubState(1, 2);
                        pushState(0x702);
                        state = STATE_MESSAGE;
                        MessageBox.enabled = true;
                        break;

                    case 1:
                        LevelData.currentLevel = 0;
                        state = 0x703;
                        GameState.waitingInput = false;
                        levelIndex = 0;
                        break;

                    case 2:
                        state = 0x703;
                        GameState.waitingInput = false;
                        break;
                    }
                } else {
                    MapRenderer.drawLevelMap(-slideOffset, -1);
                    slideOffset--;
                }
                return;
            }
            // Level select. Right or up (-4, -1) moves to the next unlocked level; left or down
            // (-3, -2) moves to the previous one. Index 5, 11, 17 and so on (index % 6 == 5) is a
            // bonus level.
            case 0x703: {
                boolean stayInMenu = false;
                if(!SoundManager.isPlaying())
                    SoundManager.play(0, -1);
                if(GameScreen.prevKey == -4 || GameScreen.prevKey == -1) {
                    GameScreen.tickCount = 0;
                    if(!LevelData.isLevelLocked(levelIndex + 1))
                        levelIndex++;
                    // Clamps the cursor to the last entry, then steps back one if that entry is
                    // locked.
                    if(levelIndex > LevelData.levelStates.length - 1)
                        levelIndex = LevelData.levelStates.length - 1;
                    if(LevelData.isLevelLocked(levelIndex))
                        levelIndex--;
                    if(levelIndex % 6 == 5)
                        Board.bonusRound = true;
                }
                if(GameScreen.prevKey == -3 || GameScreen.prevKey == -2) {
                    GameScreen.tickCount = 0;
                    if(levelIndex > 0 && !LevelData.isLevelLocked(levelIndex - 1))
                        levelIndex--;
                }
                if(GameScreen.prevKey == -5) {
                    DrawUtils.setClip(RenderState.graphics, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                    GameScreen.tickCount = 0;
                    // Fire commits the cursor level unless it is past level 0, open, and its star
                    // byte is not -1, in which case the menu stays. A stats value of -256 has a
                    // high byte of -1.
                    if(levelIndex > 0 && LevelData.isLevelOpen(levelIndex) && SaveData.levelStats[levelIndex] >> 8 != -1) {
                        stayInMenu = true;
                    } else {
                        GameState.playerY = levelIndex;
                        MapRenderer.drawLevelMap(LevelData.currentLevel, -1);
                    }
                } else {
                    MapRenderer.drawLevelMap(LevelData.currentLevel, levelIndex);
                    int stars = SaveData.countStars();
                    int cost = LevelData.getPageCost(levelIndex);
                    GameScreen.fontMap.drawCharsCentered(RenderState.graphics, GameScreen.fontMap.encode("" + stars + "/" + cost), 30, 2, true);
                    DrawUtils.drawImage(RenderState.graphics, GameAssets.textStartIndices, 2, 4);
                    // Reveals one more node every 200 ms until currentLevel passes
                    // SaveData.highestLevel by one. Example: highestLevel 3 reveals nodes 1 to 4
                    // over about 800 ms.
                    if(LevelData.currentLevel <= SaveData.highestLevel && nextRevealTime < System.currentTimeMillis()) {
                        LevelData.currentLevel++;
                        nextRevealTime = System.currentTimeMillis() + 200L;
                    }
                    // The reveal never lags behind the cursor.
                    if(levelIndex > LevelData.currentLevel)
                        LevelData.currentLevel = levelIndex;
                    int cursorHeight = GameAssets.cursorImage.getHeight();
                    int cursorY = LevelData.nodeY[levelIndex] - (cursorHeight >> 1) + MapRenderer.mapY;
                    int frameWidth = GameAssets.cursorImage.getWidth() >> 2;
                    // The cursor strip holds four frames side by side. Millis / 100 & 3 cycles
                    // through them every 400 ms.
                    int frame = (int)(System.currentTimeMillis() / 100L & 3L);
                    DrawUtils.drawImageRegion(RenderState.graphics, GameAssets.cursorImage, LevelData.nodeX[levelIndex] - (cursorHeight >> 1) + MapRenderer.mapX, cursorY, frameWidth * frame, 0, frameWidth, cursorHeight);
                    if(levelIndex % 6 == 5)
                        Board.bonusRound = true;
                    else
                        Board.bonusRound = false;
                    stayInMenu = true;
                }
                // Only a committed fire leaves this screen. Exiting copies levelIndex into
                // pageIndex and playerY.
                if(!stayInMenu) {
                    state = 0x704;
                }
                return;
            }
            case 0x704: state = 0x705; DrawUtils.collectGarbage(); return;
            // Level info screen. It redraws the result panel for selectedLevel from the labels
            // built on entry to 0x704, each frame.
            case 0x705: {
                int level = GameFlow.selectedLevel;
                LevelData.updateLevelLabels(level);
                DrawUtils.setColor(RenderState.graphics, 0x2E0000);
                DrawUtils.setClip(RenderState.graphics, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                DrawUtils.fillRect(RenderState.graphics, 0, 0, GameTimer.screenWidth, GameTimer.screenHeight);
                MapRenderer.drawBackground(RenderState.graphics, 125, 40);
                ResultPanel.index = level;
                ResultPanel.draw(ResultPanel.texts, LevelData.levelFlags[level], LevelData.levelScores[level], null, false);
                DrawUtils.setClip(RenderState.graphics, 0, 0, GameTimer.screenWidth, GameTimer.screenHeight);
                MessageBox.draw();
                int bottom = GameTimer.screenHeight;
                MessageBox.hasFrame = GameState.ammo[MessageBox.activeKind] > 0;
                MessageBox.hasFrame = !LevelData.useCustomTitle;
                // When the text is ready and the level has no custom title, fire with a stocked
                // slot 1 or 2 starts the round. The slot's ammo becomes the life count and the
                // slot is emptied, then the flow goes to 0x303 and round setup.
                if(MessageBox.textReady && !LevelData.useCustomTitle)
                    switch(GameScreen.prevKey) {
                    case -5: 
                        if(GameFlow.selectedSlot > 0 && GameFlow.selectedSlot <= 2 && GameState.ammo[GameFlow.selectedSlot] > 0) {
                            RenderState.screenWidth = GameFlow.selectedSlot;
                            GameState.playerY = GameState.pageIndex;
                            GameState.lifeCount = GameState.ammo[RenderState.screenWidth];
                            GameState.ammo[RenderState.screenWidth] = 0;
                            state = 0x303;
                            GameScreen.setSoftkeyIndices(-1, 2);
                            return;
                        }
                        break;
                    }
                // The left softkey returns to level select.
                if(GameScreen.isSoftkeyLeftHeld()) {
                    GameScreen.setSoftkeyIndices(-1, 2);
                    state = 0x703;
                }
                return;
            }
            // When drawSummary returns false, progress is saved and a return id is popped.
            // drawSummary may already have set state or popped once, and this pop replaces that.
            case STATE_SUMMARY: if(!drawSummary()) { SaveData.saveProgress(); popState(); }
                return;
            // The count screen pops to its return id once drawCountScreen reports it is finished.
            case STATE_COUNT_SCREEN: if(!drawCountScreen()) { popState(); }
                return;
        }
    }
    

    // runTransitions
    public static void runTransitions() {
        // Exit work runs for lastState only on the first pass, since lastState is then set to -1.
        // Entry work repeats while an entry changes state. For example, 0x503 pops at once, so the
        // popped id's entry also runs in this same call. The last id reached becomes lastState.
        if(GameFlow.state != lastState) {
            int prev;
            do {
                prev = GameFlow.state;
                switch(lastState) {
                case 0x500: GameScreen.textPanel.visible = false; break;
                case 0x501: GameScreen.textPanel.visible = false; break;
                // Leaving the end screen also reopens the menu and restarts the round timer.
                case 0x502: GameScreen.textPanel.visible = false; GameState.menuOpen = false; GameState.timerHalted = false; break;
                case STATE_MESSAGE: 
                    MessageBox.reset();
                    // Closing a message shown over the board redraws the bottom panel strip.
                    if(subMode == 1)
                        RectBatch.addRect(0, GameTimer.screenHeight - panelHeight, GameTimer.screenWidth, panelHeight);
                    break;

                case 0x702: slidePhase++; break;
                // The chosen level becomes both the board page and playerY for the round.
                case 0x703: GameState.pageIndex = GameState.playerY = levelIndex; break;
                case 0x705: {
                    // The slot used for the round follows the message box's active kind, where
                    // kind 0 means slot 1. The back buffer is then cleared to black.
                    if(MessageBox.activeKind == 0)
                        RenderState.screenWidth = 1;
                    else
                        RenderState.screenWidth = MessageBox.activeKind;
                    DrawUtils.setColor(GameState.backGraphics, 0);
                    DrawUtils.setClip(GameState.backGraphics, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                    DrawUtils.fillRect(GameState.backGraphics, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                    DrawUtils.collectGarbage();
                    break;
                }
                case STATE_SUMMARY: {
                    MessageBox.ready = true;
                    MessageBox.reset();
                    // Stores 0 when the board was not filled outside a bonus round, otherwise the
                    // number of goals passed.
                    if(GameState.stepCount > 0 && !Board.bonusRound)
                        RenderState.screenHeight = 0;
                    else
                        RenderState.screenHeight = ResultPanel.passed;
                    break;
                }
                case STATE_COUNT_SCREEN: MessageBox.ready = true; break;
                }
                lastState = -1;
                switch(GameFlow.state) {
                // New session. It loads assets, seeds the timer from the clock, and unlocks levels
                // 0 up to SaveData.highestLevel. With musicEnabled set, slots 1 and 2 and the
                // total come from the save, and an empty pair resets the game state. Otherwise
                // slot 1 gets 10 and slot 2 gets 0. Slot 0 is set to 10 in both cases.
                case 0x301: 
                    GameState.quickPlay = false;
                    GameAssets.loadCommonImages();
                    DataFileReader.init();
                    GameTimer.setSeed((int)System.currentTimeMillis());
                    LevelData.loadLevels();
                    GameState.frameTime = System.currentTimeMillis();
                    GameState.startTime = System.currentTimeMillis();
                    GameTimer.start(0L);
                    DrawUtils.setClip(RenderState.graphics, 0, 0, GameTimer.screenWidth, GameTimer.screenHeight);
                    for(int j = 0; j <= SaveData.highestLevel; j++)
                        LevelData.setLevelState(j, true);
                    GameState.pressedLast = false;
                    GameState.playerX = 0;
                    GameState.playerY = 0;
                    if(!GameState.initialized)
                        GameState.initGame();
                    GameState.score = 0;
                    if(SaveData.musicEnabled) {
                        GameState.ammo[0] = 10;
                        GameState.ammo[1] = (short)SaveData.difficulty;
                        GameState.ammo[2] = (short)SaveData.mode;
                        GameState.totalScore = SaveData.playTime;
                        if(GameState.ammo[1] == 0 && GameState.ammo[2] == 0)
                            GameState.resetState(false);
                        SaveData.musicEnabled = true;
                    } else {
                        GameState.totalScore = 0;
                        GameState.ammo[0] = 10;
                        GameState.ammo[1] = 10;
                        GameState.ammo[2] = 0;
                    }
                    break;

                case 770: 
                    GameState.quickPlay = true;
                    SpriteManager.reset();
                    // Quick play picks slot 1 or 2 at random.
                    RenderState.screenWidth = 1 + GameTimer.nextSeededInt() % 2;
                    GameTimer.start(0L);
                    DrawUtils.setClip(RenderState.graphics, 0, 0, GameTimer.screenWidth, GameTimer.screenHeight);
                    // Quick play picks a random page below SaveData.maxLevel, using 1 when
                    // maxLevel is 0 so the modulo never divides by zero. Pages whose number plus
                    // one is a multiple of 10 are moved back one, e.g. 9 becomes 8 and 19 becomes
                    // 18.
                    GameState.pageIndex = GameTimer.nextSeededInt() % (SaveData.maxLevel != 0 ? SaveData.maxLevel : 1);
                    if((GameState.pageIndex + 1) % 10 == 0)
                        GameState.pageIndex--;
                    GameState.initGame();
                    break;

                // Round setup. It lays out the board for pageIndex, resets counters, sprites and
                // effects, and allocates a new 209 by 169 front buffer. It then waits for the
                // first item, with lastTick 150 s ahead. stepCount ends at 0, and
                // waitingForContinue keeps that from ending the round.
                case STATE_GAME_INIT: 
                    MessageBox.progress = 0;
                    MoveAnimator.textReady = false;
                    Board.pendingLabel = null;
                    Board.layout(11, 210, 283, GameState.pageIndex);
                    Board.reset();
                    Hud.reset();
                    EffectPool.initPool();
                    EffectPool.initCells();
                    GameState.highlightCount = 0;
                    GameState.hitCount = 0;
                    GameState.score = GameState.quickPlay ? GameState.totalScore : 0;
                    MoveAnimator.initSeed();
                    MusicPlayer.scoreTotal = 0;
                    GameState.elapsedTime = 0L;
                    GameState.bonus = 0;
                    GameState.stepCount = 1;
                    GameState.itemCount = 0;
                    GameState.scoreDisplay = 0;
                    Board.dirty = false;
                    SpriteManager.objectType = new int[20];
                    SpriteManager.powerupActive[0] = false;
                    SaveData.coinCount = 0;
                    SaveData.pickupCount = 0;
                    GameState.levelNumber = 0;
                    GameState.isDone = false;
                    GameState.menuOpen = false;
                    GameState.isLoading = false;
                    GameState.busyCount = 0;
                    DrawUtils.setClip(RenderState.graphics, 0, 0, GameTimer.screenWidth, GameTimer.screenHeight);
                    SpriteManager.initSprites();
                    RectBatch.clearRects();
                    GameAssets.frontBufferImage = Image.createImage(209, 169);
                    GameState.frontGraphics = GameAssets.frontBufferImage.getGraphics();
                    DrawUtils.drawImage(GameState.frontGraphics, null, -16, 0);
                    GameState.overlayShown = false;
                    waitingForContinue = true;
                    GameState.lastTick = GameTimer.getElapsedTime() + 150000L;
                    GameState.stepCount = 0;
                    Board.waitingFlag = false;
                    GameState.hintIndex = -1;
                    GameState.hasMessage = true;
                    GameState.scoreDisplay = GameState.score;
                    RectBatch.addRect(0, 0, GameTimer.screenWidth, GameTimer.screenHeight);
                    // A bonus round first shows that stage's intro text over the board, then
                    // returns to 0x401. Since state changes here, the message entry runs in this
                    // same call.
                    if(Board.bonusRound) {
                        enterSubState(bonusMessageIds[Board.stage], 1);
                        state = STATE_MESSAGE;
                        pushState(STATE_GAME_RUNNING);
                        RectBatch.addRect(0, 0, GameTimer.screenWidth, GameTimer.screenHeight);
                    }
                    MusicPlayer.play(MusicPlayer.patternTable, false);
                    // The 3 s timer starts and the timer is unhalted whether or not a bonus intro
                    // was queued.
                    GameState.startTimer(3000);
                    GameState.timerHalted = false;
                    break;

                // The round music (sound 1) starts only if nothing is playing.
                case STATE_GAME_RUNNING: 
                    GameState.isLoading = false;
                    GameState.isDone = false;
                    if(!SoundManager.isPlaying())
                        SoundManager.play(1, -1);
                    break;

                // Quick-play result. The round score is added to playTime before the high-score
                // insert, because += runs inside the call. The text reads label 132, a newline,
                // label 128, the total and label 129. It is wrapped to the screen width minus 64
                // (e.g. 176 on a 240 screen), centred with a 32 px margin, and both softkeys are
                // hidden.
                case 1280: 
                    SaveData.insertHighScore(SaveData.playTime += GameState.score, 1);
                    int quickPlayWidth = GameTimer.screenWidth - 64;
                    GameScreen.fontMap.clearLines();
                    char[] quickPlayText = DrawUtils.concat(GameScreen.getLabel(132).toCharArray(), GameScreen.fontMap.encode("\n"));
                    quickPlayText = DrawUtils.concat(quickPlayText, GameScreen.getLabel(128).toCharArray());
                    quickPlayText = DrawUtils.concat(quickPlayText, GameScreen.fontMap.encode(" " + SaveData.playTime + " "));
                    quickPlayText = DrawUtils.concat(quickPlayText, GameScreen.getLabel(129).toCharArray());
                    GameScreen.fontMap.wrapText(quickPlayText, quickPlayWidth);
                    GameScreen.textPanel.setSize(quickPlayWidth, GameTimer.screenHeight - 64);
                    GameScreen.textPanel.setCenter(32, 32);
                    GameScreen.textPanel.visible = true;
                    GameScreen.setSoftkeyIndices(-1, -1);
                    break;

                // Game over. It builds the same text as 0x500 but records the score with flag 0.
                // The text is built before playTime is cleared and the state reset and saved, so
                // the final total still shows.
                case 1281: 
                    GameState.textLoaded = false;
                    SaveData.insertHighScore(SaveData.playTime += GameState.score, 0);
                    int gameOverWidth = GameTimer.screenWidth - 64;
                    GameScreen.fontMap.clearLines();
                    char[] gameOverText = DrawUtils.concat(GameScreen.getLabel(132).toCharArray(), GameScreen.fontMap.encode("\n"));
                    gameOverText = DrawUtils.concat(gameOverText, GameScreen.getLabel(128).toCharArray());
                    gameOverText = DrawUtils.concat(gameOverText, GameScreen.fontMap.encode(" " + SaveData.playTime + " "));
                    gameOverText = DrawUtils.concat(gameOverText, GameScreen.getLabel(129).toCharArray());
                    GameScreen.fontMap.wrapText(gameOverText, gameOverWidth);
                    SaveData.playTime = 0;
                    GameState.resetState(true);
                    SaveData.saveProgress();
                    GameScreen.textPanel.setSize(gameOverWidth, GameTimer.screenHeight - 64);
                    GameScreen.textPanel.setCenter(32, 32);
                    GameScreen.textPanel.visible = true;
                    GameScreen.setSoftkeyIndices(-1, -1);
                    break;

                // End screen. It joins labels 127 to 131 around the total, then resets game state
                // without the flag used by game over.
                case 1282: 
                    slideOffset = 0;
                    DrawUtils.setColor(RenderState.graphics, 0x2E0000);
                    DrawUtils.setClip(RenderState.graphics, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                    int endingWidth = GameTimer.screenWidth - 64;
                    GameScreen.fontMap.clearLines();
                    char[] endingText = DrawUtils.concat(GameScreen.getLabel(127).toCharArray(), GameScreen.fontMap.encode("\n\n"));
                    endingText = DrawUtils.concat(endingText, GameScreen.getLabel(128).toCharArray());
                    endingText = DrawUtils.concat(endingText, GameScreen.fontMap.encode(" " + SaveData.playTime + " "));
                    endingText = DrawUtils.concat(endingText, GameScreen.getLabel(129).toCharArray());
                    endingText = DrawUtils.concat(endingText, GameScreen.fontMap.encode("\n\n"));
                    endingText = DrawUtils.concat(endingText, GameScreen.getLabel(130).toCharArray());
                    endingText = DrawUtils.concat(endingText, GameScreen.fontMap.encode("\n\n"));
                    endingText = DrawUtils.concat(endingText, GameScreen.getLabel(131).toCharArray());
                    GameScreen.fontMap.wrapText(endingText, endingWidth);
                    GameScreen.textPanel.setSize(endingWidth, GameScreen.screenHeight - 64);
                    GameScreen.textPanel.setCenter(32, 32);
                    GameScreen.textPanel.visible = true;
                    GameState.resetState(false);
                    GameScreen.setSoftkeyIndices(-1, -1);
                    break;

                // Transient. It arms a 3 s wall-clock deadline and a 15 s game-time one, halts and
                // pauses the timer, and pops straight to the return id in this same call.
                case STATE_TIMER: 
                    GameState.elapsedTime = GameTimer.getElapsedTime() + 15000L;
                    GameState.timerRunning = true;
                    GameState.timerDeadline = System.currentTimeMillis() + 3000L;
                    GameState.timerHalted = true;
                    GameTimer.setPaused(true);
                    popState();
                    break;

                // Like 0x503, but it marks the bottom 93 px for redraw and sets no game-time
                // deadline.
                case STATE_BONUS_TIMER: 
                    RectBatch.addRect(0, GameTimer.screenHeight - 93, 240, 93);
                    GameState.timerRunning = true;
                    GameState.timerDeadline = System.currentTimeMillis() + 3000L;
                    GameState.timerHalted = true;
                    GameTimer.setPaused(true);
                    popState();
                    break;

                // Pauses the game timer for an enabled message unless GameTimer reports it
                // running.
                case STATE_MESSAGE: 
                    if(MessageBox.enabled && !GameTimer.isRunning())
                        GameTimer.setPaused(true);
                    break;

                case 1793: 
                    prepareLevelSelect();
                    break;

                // Runs on every entry to 0x702, including the return from its intro message, so
                // each phase gets its own slide targets.
                case 1794: 
                    runIntroTick();
                    break;

                // The cursor starts on the last played level, and the first node reveal waits 200
                // ms.
                case 1795: 
                    nextRevealTime = System.currentTimeMillis() + 200L;
                    levelIndex = GameState.playerY;
                    break;

                // Builds the level info texts. The second line is menu text 3 with world and stage
                // from selectedLevel / 10 + 1 and selectedLevel % 10 + 1, e.g. level 23 gives 3-4.
                // A custom title is used only for open levels that LevelData marks special.
                case 1796: 
                    selectedLevel = GameState.pageIndex;
                    LevelData.useCustomTitle = false;
                    if(LevelData.isLevelOpen(selectedLevel) && LevelData.isLevelSpecial(selectedLevel))
                        LevelData.useCustomTitle = true;
                    String[] menuTexts = LevelData.loadMenuTexts();
                    selectedSlot = 1;
                    LevelData.updateTitle(selectedLevel);
                    if(titleText != null && titleText.length() == 0) {
                        titleText = "P ";
                        subtitleText = "H ";
                    }
                    MessageBox.reset();
                    MessageBox.show(titleText);
                    LevelData.loadMapLabels();
                    ResultPanel.texts[0] = LevelData.mapLabels[selectedLevel / 10];
                    ResultPanel.texts[1] = menuTexts[3] + " " + (1 + selectedLevel / 10) + "-" + (1 + selectedLevel % 10);
                    ResultPanel.texts[2] = "";
                    dialogDone = false;
                    break;

                // Rebuilds the game state and shows softkeys 3 and 2 before the info screen is
                // drawn.
                case 1797: 
                    SpriteManager.reset();
                    GameState.initGame();
                    MessageBox.progress = 0;
                    GameScreen.setSoftkeyIndices(3, 2);
                    break;

                case 1798: 
                    runIntroTick();
                    break;

                case STATE_SUMMARY: 
                    drawSummaryInit();
                    break;

                // Restarts the count animation from countStart and resets the screen's flags. In a
                // bonus round the message box is marked not ready.
                case STATE_COUNT_SCREEN: 
                    dialogDone = false;
                    pageComplete = false;
                    displayedCount = countStart;
                    lastCountTime = GameTimer.getElapsedTime();
                    currentTime = 0L;
                    scoreShown = false;
                    lastResult = 1;
                    int slot = RenderState.screenWidth;
                    if(Board.bonusRound)
                        MessageBox.ready = false;
                    finished = false;
                    bubbleCenterX = (short)(GameTimer.screenWidth / 2);
                    GameScreen.setSoftkeyIndices(0, 2);
                    break;
                }
            } while(prev != GameFlow.state);
            lastState = GameFlow.state;
        }
        // Runs every call, with or without a transition, so the shown state draws once per frame.
        GameFlow.updateScreen();
    }
    


    /**
     * Only requests the id. The change happens at the next runTransitions.
     */
    public static void setState(int newState) { GameFlow.state = newState; }

    /**
     * The id becomes the requested state when a finishing message, summary or count screen pops
     * it.
     */
    public static void pushState(int id) { stateStack.push(new Integer(id)); }

    /**
     * Pushes the shown id, lastState, so a later pop returns to the current screen.
     */
    public static void pushCurrentState() { stateStack.push(new Integer(lastState)); }

    /**
     * Sets only the requested id. Exit and entry work follow at the next transition check.
     */
    private static void popState() { state = ((Integer)stateStack.pop()).intValue(); }

    /**
     * Stores the backdrop mode and shows the given text. The caller must still set state to 0x700
     * for the message to appear.
     */
    public static void enterSubState(int textId, int subMode) {
        GameFlow.subMode = subMode;
        MessageBox.show(GameAssets.getText(textId, 0));
    }

    //
    // STATE 0x501 - Game over screen
    //
    private static boolean drawGameOver() {
        // Draws the game-over text. Fire relocks levels 1 to 29 and reopens only the level at
        // SaveData.starCount. That level's stats are set to -256, a star byte of -1 with all goal
        // bits cleared, and the cursor goes back to 0. Any exception is stored as text in
        // GameScreen.fontError and ends the wait.
        boolean waiting = true;
        DrawUtils.setColor(RenderState.graphics, 0x2E0000);
        DrawUtils.fillRect(RenderState.graphics, 0, 0, GameTimer.screenWidth, GameTimer.screenHeight);
        MapRenderer.drawBackground(GameState.backGraphics, 165, 40);
        GameScreen.textPanel.paint(GameTimer.graphics, false, true);
        try {
            if(GameScreen.prevKey == -5) {
                GameScreen.slotPaused = false;
                GameScreen.slotEnabled[0] = false;
                inputLocked = true;
                for(int j = 1; j < 30; j++) LevelData.setLevelState(j, false);
                int level = SaveData.starCount;

                // A star count of 30 or more maps to the last stats index, and a negative one to
                // 0.
                if(level >= 30) level = SaveData.levelStats.length - 1;
                level = Math.max(0, level);

                SaveData.levelStats[level] = -256;
                levelIndex = 0;
                LevelData.setLevelState(level, true);
                waiting = false;
            }
        } catch(Exception exception) {
            GameScreen.fontError = "tick " + exception.toString();
            waiting = false;
        }
        return waiting;
    }



    //
    // STATE 0x701 - Prepare level select
    //
    private static void prepareLevelSelect() {
        // Entry for 0x701. Node coordinates are scaled once: x by 240/240, so unchanged, and y by
        // 320/350, e.g. 175 becomes 160. Level 0 is always unlocked.
        GameAssets.loadGameImages();
        if(fadeCounter >= 50) fadeCounter = 49;
        if(!LevelData.initialized) {
            for(int i = 0; i < LevelData.nodeX.length; i++) {
                LevelData.nodeX[i] = (short)(240 * LevelData.nodeX[i] / 240);
                LevelData.nodeY[i] = (short)(320 * LevelData.nodeY[i] / 350);
            }
            LevelData.initialized = true;
        }
        DrawUtils.setClip(RenderState.graphics, 0, 0, GameTimer.screenWidth, GameTimer.screenHeight);
        DrawUtils.setColorRgb(RenderState.graphics, 0, 0, 0);
        if(LevelData.isLevelLocked(0)) LevelData.setLevelState(0, true);
        // Without musicEnabled, phase 0 is chosen and the offsets are left for runIntroTick to
        // set.
        if(!SaveData.musicEnabled) {
            slidePhase = 0;
            return;
        }
        // Otherwise the slide is skipped with both offsets at 0. Phase 1 resets the revealed level
        // count; phase 2 keeps it.
        if(GameState.waitingInput) slidePhase = 1;
        else slidePhase = 2;
        slideOffset = 0; slideTarget = 0;
    }

    /**
     * Sets the slide for the current phase. Phase 0 starts at 100, or 40 when musicEnabled, and
     * stops at 40. Phase 1 sets musicEnabled, saves, and slides to 0. Phase 2 jumps straight to
     * the target.
     */
    private static void runIntroTick() {
        switch(slidePhase) {
        case 0:
            if(!SaveData.musicEnabled) slideOffset = 100;
            else slideOffset = 40;
            slideTarget = 40;
            break;
        case 1:
            SaveData.musicEnabled = true;
            SaveData.saveProgress();
            slideTarget = 0;
            break;
        case 2:
            slideOffset = slideTarget;
            break;
        }
        MessageBox.hasFrame = true;
    }

    // Resets the score counter and sets the index used to highlight the result
    private static void prepareCount(int kind, int total, int highlight, int remaining) {
        // countStart is read only when the count screen is entered, so this must run before that
        // entry.
        countStart = 0;
        GameFlow.highlightIndex = highlight;
    }

    /**
     * Count screen. It animates the total and draws the result bubble, returning false on fire or
     * a held left softkey. Every step after at least 20 ms adds 123 and then 5% of the remaining
     * gap, and the result is clamped at the target. Example with a target of 10000: 0, 616, 1202.
     */
    private static boolean drawCountScreen() {
        DrawUtils.setColor(RenderState.graphics, 0x2E0000);
        DrawUtils.setClip(RenderState.graphics, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        DrawUtils.fillRect(RenderState.graphics, 0, 0, GameTimer.screenWidth, GameTimer.screenHeight);
        MapRenderer.drawBackground(RenderState.graphics, 125, 40);
        GameTimer.setPaused(false);
        ResultPanel.labels[1] = GameScreen.fontMap.getCharsFor(113);
        if(displayedCount < SaveData.playTime) {
            currentTime = GameTimer.getElapsedTime();
            if(currentTime - lastCountTime > 20L) {
                lastCountTime = currentTime;
                displayedCount += 123;
                displayedCount += (SaveData.playTime - displayedCount) * 5 / 100;
                if(displayedCount > SaveData.playTime) displayedCount = SaveData.playTime;
            }
            if(displayedCount == SaveData.playTime) {
                pageComplete = true;
                lastCountTime = GameTimer.getElapsedTime();
            }
        }
        // Centres a 275-pixel layout vertically. A 320-pixel screen gives 45 + 22 = 67.
        int textY = 45 + (GameTimer.screenHeight - 275) / 2;
        int lineStep = GameScreen.fontMap.lineHeight + 2;
        GameScreen.fontMap.drawCharsCenteredIn(GameState.backGraphics, GameScreen.fontMap.encode(ResultPanel.labels[1]), 0, textY, GameScreen.screenWidth, false);
        textY += lineStep + 4;
        countText = Integer.toString(displayedCount);
        GameScreen.fontMap.drawCharsCenteredIn(GameState.backGraphics, GameScreen.fontMap.encode(countText), 0, textY, GameScreen.screenWidth, false);
        if(highlightIndex >= 0)
            if(Board.bonusRound) {
                int wheelWidth = DrawUtils.getImageWidth(GameAssets.wheelImage) / 3;
                int bubbleX = bubbleCenterX - (wheelWidth >> 1);
                // Shift binds looser than subtraction, so this is (screenHeight - 275) >> 1.
                int bubbleY = 120 + (GameScreen.screenHeight - 275 >> 1);
                GameAssets.drawBubble(GameState.backGraphics, bubbleX, bubbleY, 0);
                // In a bonus round, bubble 2 is added when that level's star byte is positive.
                // Other rounds draw bubble 1 and up to three frame icons, one for each goal bit
                // set in the level's stats.
                if(SaveData.levelStats[highlightIndex] >> 8 > 0)
                    GameAssets.drawBubble(GameState.backGraphics, bubbleX, bubbleY, 2);
            } else {
                int wheelWidth = DrawUtils.getImageWidth(GameAssets.wheelImage) / 3;
                int bubbleX = bubbleCenterX - (wheelWidth >> 1);
                int bubbleY = 120 + (GameTimer.screenHeight - 275) / 2;
                GameAssets.drawBubble(GameState.backGraphics, bubbleX, bubbleY, 1);
                if(highlightIndex >= 0) {
                    int frameWidth = GameAssets.frameImage.getWidth() / 3;
                    int frameHeight = GameAssets.frameImage.getHeight();
                    for(int n = 0; n < 3; n++)
                        if((SaveData.levelStats[ResultPanel.index] & GameState.powerValues[n]) > 0)
                            DrawUtils.drawImageRegion(GameState.backGraphics, GameAssets.frameImage, bubbleX + LookupTables.pageSpans[n], bubbleY + LookupTables.pageOffsets[n], n * frameWidth, 0, frameWidth, frameHeight);
                }
            }
        if(GameScreen.prevKey == -5 || GameScreen.isSoftkeyLeftHeld()) {
            GameScreen.setSoftkeyIndices(-1, 2);
            return false;
        }
        lastResult = MessageBox.draw();
        if(MessageBox.activeKind != 0) {
            int kind = MessageBox.activeKind;
            if(MessageBox.textReady && GameState.ammo[kind] > 0) {
                // Ammo icons are laid out in 8.8 fixed point across five icon widths. The spacing
                // shrinks as ammo grows but never exceeds one icon width. An empty slot draws
                // no row.
                int rowWidth = GameAssets.itemImage.getWidth() * 5 << 8;
                // Slot 2's row is right-aligned; any other slot starts at x = 1.
                int iconX = kind != 2 ? 1 : GameTimer.screenWidth - (rowWidth >> 8);
                int iconY = MessageBox.boxY - GameAssets.itemImage.getHeight();
                int offset = 0;
                // Example with 16-pixel icons: the row is 80 << 8. Ten items give a step of 2048,
                // or 8 px. Three items give 6826, clamped to 4096, or 16 px. The guard above keeps
                // the divisor non-zero.
                int step = rowWidth / GameState.ammo[MessageBox.activeKind];
                int maxStep = GameAssets.itemImage.getWidth() << 8;
                if(step > maxStep) step = maxStep;
                for(int n = 0; n < GameState.ammo[MessageBox.activeKind]; n++) {
                    DrawUtils.drawImage(RenderState.graphics, GameAssets.itemImage, iconX + (offset >> 8), iconY + 4);
                    offset += step;
                }
            }
        }
        // Stays on screen until dialogDone is set.
        return !dialogDone;
    }

    /**
     * Summary entry. It frees round images, adds the round score to the total and caps lives at
     * 14. textLoaded is set when the total reaches any of the three score thresholds.
     */
    private static void drawSummaryInit() {
        GameScreen.textPanel.visible = false;
        GameAssets.digitImages = null;
        GameAssets.wideImage = null;
        GameAssets.wideAltImage = null;
        GameState.totalScore += GameState.score;
        if(GameState.lifeCount > 14) GameState.lifeCount = 14;
        GameState.ammo[RenderState.screenWidth] = GameState.lifeCount;
        GameState.textLoaded = false;
        for(int j = 0; j < 3; j++) GameState.textLoaded |= SaveData.scoreThresholds[j] <= GameState.totalScore;
        ResultPanel.levelIdx = Board.levelId;
        ResultPanel.valueA = GameState.highlightCount;
        ResultPanel.valueB = SaveData.coinCount;
        ResultPanel.valueC = SaveData.pickupCount;
        ResultPanel.valueD = GameState.score;
        ResultPanel.panelX = (GameTimer.screenWidth - 224) / 2;
        ResultPanel.panelY = (GameTimer.screenHeight - 275) / 2;
        ResultPanel.texts[0] = ResultPanel.labels[0];
        ResultPanel.texts[1] = "" + ResultPanel.valueD;
        ResultPanel.targets[0] = ResultPanel.targets[1] = ResultPanel.targets[2] = 0;
        ResultPanel.shown[0] = ResultPanel.shown[1] = ResultPanel.shown[2] = 0;
        ResultPanel.values[0] = ResultPanel.valueA;
        ResultPanel.values[1] = ResultPanel.valueB;
        ResultPanel.values[2] = ResultPanel.valueC;
        ResultPanel.values[3] = ResultPanel.valueD;
        // Each of the three goals takes one of four values, chosen by the level's flag: 0
        // highlights, 1 coins, 2 pickups, 3 score. Flags {3,1,0} give targets {score, coins,
        // highlights}.
        for(int k = 0; k < 4; k++)
            for(int l = 0; l < 3; l++)
                if(LevelData.levelFlags[ResultPanel.levelIdx][l] == k) ResultPanel.targets[l] = ResultPanel.values[k];

        MessageBox.reset();
        ResultPanel.passed = 0;
        // Counts the goals whose target meets the level's required score.
        for(int i = 0; i < 3; i++)
            if(ResultPanel.targets[i] >= LevelData.levelScores[ResultPanel.levelIdx][i]) ResultPanel.passed++;

        int stars = ResultPanel.passed;
        int unlocks = stars;
        // Only a better star count is saved. It goes in the high byte of the stats and the low
        // goal-bit byte is kept. That many later locked levels are unlocked, or only the
        // difference when stars were saved before: old 1 and new 3 unlock two. The scan stops at
        // an open level whose star byte is -1.
        if(SaveData.levelStats[GameState.playerY] >> 8 < stars) {
            if(SaveData.levelStats[GameState.playerY] >> 8 > 0) unlocks = stars - (SaveData.levelStats[GameState.playerY] >> 8);
            SaveData.levelStats[GameState.playerY] = (short)((stars << 8) + (SaveData.levelStats[GameState.playerY] & 0xff));
            for(int next = GameState.playerY + 1; next < LevelData.levelStates.length; next++) {
                if(unlocks > 0 && LevelData.isLevelLocked(next)) {
                    LevelData.setLevelState(next, true);
                    SaveData.highestLevel = next;
                    unlocks--;
                }
                if(LevelData.isLevelOpen(next) && SaveData.levelStats[next] >> 8 == -1) break;
            }
        }
        ResultPanel.hint = GameAssets.getText(22, 0);
        DrawUtils.setColor(GameState.backGraphics, 0x2E0000);
        DrawUtils.setClip(GameState.backGraphics, 0, 0, GameTimer.screenWidth, GameTimer.screenHeight);
        DrawUtils.fillRect(GameState.backGraphics, 0, 0, GameTimer.screenWidth, GameTimer.screenHeight);
        // A round that did not fill the board, or a bonus round, skips the summary straight to the
        // next stacked id.
        if(GameState.stepCount > 0 || Board.bonusRound)
            popState();
        MessageBox.ready = false;
        SaveData.saveProgress();
        MessageBox.textReady = true;
        if(GameScreen.textPanel.visible)
            GameScreen.setSoftkeyIndices(-1, 2);
        else
            GameScreen.setSoftkeyIndices(0, 2);
    }

    /**
     * Per-frame summary. Bonus rounds return false at once. Each shown value moves a fifteenth of
     * its remaining gap per frame, at least 1: 0 toward 300 gives 20, then 38. When nothing is
     * moving and the box is idle, hint text 22 is shown.
     */
    private static boolean drawSummary() {
        if(GameScreen.textPanel.visible)
            GameScreen.setSoftkeyIndices(-1, 2);
        else
            GameScreen.setSoftkeyIndices(0, 2);
        if(Board.bonusRound) return false;
        DrawUtils.setColor(RenderState.graphics, 0x2E0000);
        DrawUtils.setClip(RenderState.graphics, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        DrawUtils.fillRect(RenderState.graphics, 0, 0, GameTimer.screenWidth, GameTimer.screenHeight);
        MapRenderer.drawBackground(RenderState.graphics, 125, 40);
        ResultPanel.texts[0] = GameScreen.fontMap.getCharsFor(112);
        ResultPanel.texts[1] = "" + ResultPanel.valueD;
        ResultPanel.draw(ResultPanel.texts, LevelData.levelFlags[ResultPanel.levelIdx], LevelData.levelScores[ResultPanel.levelIdx], ResultPanel.shown, true);
        int moving = 0;
        for(int k = 0; k < 3; k++) {
            if(ResultPanel.targets[k] <= ResultPanel.shown[k]) continue;
            int step;
            if((step = (ResultPanel.targets[k] - ResultPanel.shown[k]) / 15) <= 0) step = 1;
            ResultPanel.shown[k] += step;
            moving++;
        }
        if(moving == 0 && MessageBox.pending == MessageBox.activeKind && MessageBox.enabled) {
            MessageBox.hasFrame = true;
            MessageBox.show(ResultPanel.hint);
        }
        MessageBox.draw();
        // Fire sets goal bit 0, 1 or 2 in the level's stats for each goal met. A full board
        // outside quick play then goes to the count screen with the pass count as highlight index;
        // anything else pops.
        if(GameScreen.prevKey == -5) {
            for(int l = 0; l < 3; l++)
                if(ResultPanel.targets != null && ResultPanel.targets[l] >= LevelData.levelScores[ResultPanel.levelIdx][l])
                    SaveData.levelStats[ResultPanel.index] = (short)(SaveData.levelStats[ResultPanel.index] | 1 << l);

            if(GameState.stepCount == 0 && !GameState.quickPlay) {
                prepareCount(0, SaveData.playTime, ResultPanel.passed, GameState.lifeCount);
                state = STATE_COUNT_SCREEN;
            } else {
                popState();
            }
            return false;
        } else {
            return true;
        }
    }
}
