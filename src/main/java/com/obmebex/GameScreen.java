/*
 * Drives the game canvas. Key presses, virtual-pad hits, taps and swipes are turned into shared
 * static action codes. Each paint runs one frame of a screen state machine: it reads those codes,
 * draws the current screen, the soft keys, a scrolling message and the bottom pad bar, then picks
 * a next screen. A chosen screen is entered at the start of the following paint through
 * applyPendingScreen, while exit work for the old state runs at the end of the frame that chose
 * it. The constructor enters state 1 first, and leaving state 1 calls initialize, which loads the
 * preferences, labels, pad layout, font and panel images that later states use.
 */
package com.obmebex;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameHost {
    /**
     * Keeps paint from running until the constructor has entered the first screen state.
     */
    private static boolean initialized = false;
    /**
     * Number of the screen state that paint updates and draws; the pause and resume paths in paint
     * also write it directly.
     */
    private static int screenState;
    /**
     * Pending screen state, with -1 meaning none. applyPendingScreen consumes it, but leaves it
     * untouched while paused.
     */
    private static int nextScreen;
    /**
     * State that was active when the pause menu opened. Result 133 in state 4 returns to the game
     * only when this is 2.
     */
    private static int previousScreen;
    public static int screenWidth;
    public static int screenHeight;
    public static int canvasHeight;
    /**
     * Height of the virtual pad image, subtracted from the canvas height to give screenHeight. It
     * stays zero until loadVirtualPad succeeds.
     */
    public static int softKeyBarHeight;
    /**
     * Entry 0 is a header, followed by five ints per region: x, y offset from the top of the pad
     * bar, width, height, and the action code a press there produces. Null when the pad fails to
     * load, which turns off pad hit-testing and highlighting.
     */
    private static int[] virtualPadRegions = null;
    private static int backgroundColor;
    private static int backgroundOffset;
    /**
     * previousKeyCode and previousAction are copies of keyCode and action taken at the start of
     * each portrait paint. Screen logic reads them during that frame while action itself is
     * cleared.
     */
    public static int previousKeyCode;
    public static int previousAction;
    private static int keyCode;
    /**
     * Latest input code: a remapped number key, a pad region code, or a swipe direction from
     * onPointerDragged.
     */
    static int action;
    /**
     * When true, the next key press also becomes the action. Key release and every screen change
     * set it again.
     */
    private static boolean actionPending;
    public static int frameCount;
    private static int screenTimer = 0;
    public static int totalFrames;
    private static Image splashImage = null;
    private static Image logoImage = null;
    private Image warningImage = null;
    private static boolean landscape = false;
    private static Image virtualPadImage = null;
    public static BitmapFont fontMap;
    private static Image softKeyImage = null;
    public static int softKeyWidth;
    public static int softKeyImageHeight;
    /**
     * Column of softkey.png drawn for each soft key, or -1 to hide it. The saved copies let
     * restoreSoftKeys bring them back when play resumes from the pause menu.
     */
    private static int softKeyLeftIndex;
    private static int softKeyRightIndex;
    private static int savedLeftIndex;
    private static int savedRightIndex;
    public static int gmgMode;
    public static String homeUrl;
    private static boolean hasSavedPrefs;
    private static boolean pauseRequested;
    public static boolean paused;
    public static boolean touchActive;
    static ObmeBex game;
    static boolean needsReload;
    static boolean inputLocked;
    /**
     * Centre and hit radius of each drawn soft key. They are reset to -1 on every paint outside
     * states 0 and 1 and filled in only for keys actually drawn.
     */
    private static int leftKeyX;
    private static int leftKeyY;
    private static int leftKeyRadius;
    private static int rightKeyX;
    private static int rightKeyY;
    private static int rightKeyRadius;
    public static boolean debugMode;
    private static boolean swipedHorizontally = false;
    private static boolean swipedVertically = false;
    public static boolean keyHeld = false;
    public static boolean frameLimited = false;
    /**
     * Source x of the soft-key frame inside softkey.png, or -1 when the key is hidden.
     * isLeftKeyPressed and isRightKeyPressed check this first, so a hidden key never reports a
     * press.
     */
    private static int leftKeyIconX = -1;
    private static int rightKeyIconX = -1;
    public static FramedPanel panel;
    private GameScreen2 playScreen;
    public static int menuSelection;
    /**
     * Set by onShow and onHide while the menu is up with needsReload; the end of the next paint
     * starts music and clears it.
     */
    private static boolean musicRestartPending;
    private static int touchStartX;
    private static int touchStartY;
    /**
     * Three groups of four rows with eight ints each. Within a group the rows differ only in their
     * last entry.
     */
    public static int[][][] levelLayouts = {
        {{0x0f, 0x0b, 0, 0x18, 0x04, 0x11, 0x1b, 0x20}, {0x0f, 0x0b, 0, 0x18, 0x04, 0x11, 0x1b, 0x21}, {0x0f, 0x0b, 0, 0x18, 0x04, 0x11, 0x1b, 0x22}, {0x0f, 0x0b, 0, 0x18, 0x04, 0x11, 0x1b, 0x23}},
        {{0x0f, 0x0b, 0, 0x18, 0x04, 0x11, 0x1b, 0x20}, {0x0f, 0x0b, 0, 0x18, 0x04, 0x11, 0x1b, 0x21}, {0x0f, 0x0b, 0, 0x18, 0x04, 0x11, 0x1b, 0x22}, {0x0f, 0x0b, 0, 0x18, 0x04, 0x11, 0x1b, 0x23}},
        {{0x0f, 0x0b, 0, 0x18, 0x04, 0x11, 0x1b, 0x20}, {0x0f, 0x0b, 0, 0x18, 0x04, 0x11, 0x1b, 0x21}, {0x0f, 0x0b, 0, 0x18, 0x04, 0x11, 0x1b, 0x22}, {0x0f, 0x0b, 0, 0x18, 0x04, 0x11, 0x1b, 0x23}},
    };
    public static String languageCode;
    public static boolean musicOn;
    public static boolean soundOn;
    /**
     * Three save slots with five stats and names each. initialize fills in defaults before
     * PrefStore.loadPref can overwrite them.
     */
    public static boolean[] slotUnlocked = new boolean[3];
    public static int[] slotLevel = new int[3];
    public static int[] slotScore = new int[3];
    public static int[][] slotStats = new int[3][5];
    public static String[][] slotNames = new String[3][5];
    public static String lastError;
    private static int lastPointerX = 0;
    private static int lastPointerY = 0;
    /**
     * Last pointer position. 2048 is parked here after release so the soft-key distance tests
     * fail.
     */
    public static int pointerX = 0;
    public static int pointerY = 0;
    public static int deltaY = 0;
    private static int deltaX = 0;
    private static boolean touchReady = false;
    private static boolean tapDetected = false;
    /**
     * Tap timing state used by onPointerPressed. clearTap zeroes all four once a tap has been
     * reported.
     */
    private static long firstTapTime = 0L;
    private static long secondTapTime = 0L;
    private static long nowTime = 0L;
    private static long lastTapTime = 0L;
    public static int prevPointerX = 0;
    private static int prevPointerY = 0;
    private static int dragDy = 0;
    private static int dragDx = 0;
    private static boolean dragging = false;
    private static boolean longPress = false;
    /**
     * Ring buffer of 16 x,y pairs. historyIndex wraps with the mask 0xf and moves only when a
     * press lands on a new position.
     */
    private static int[] pointerHistory = new int[32];
    private static int historyIndex = 0;
    public static String[] labels = null;
    private static Vector langLines;
    private static int langCount;
    public static String[] langEntries;
    private static boolean splashActive = false;
    /**
     * The message fields drive the text drawn in states 2, 5 and 10 while splashActive is true.
     * scrollTarget is the action code that dismisses the message and sets scrollState to 2.
     * scrollRange is the message width in pixels, and scrollPos is the current scroll offset.
     */
    private static boolean messageFramed;
    private static boolean messageBlinks;
    private static boolean scrollDual;
    private static int messageId;
    private static int lastMessageId;
    private static int scrollTarget;
    private static int scrollState;
    private static int scrollPos;
    private static int scrollRange;
    /**
     * Filled by shuffleTable: randomOrder holds a permutation of 0..24 and randomWeights holds 25
     * entries of 100.
     */
    public static int[] randomOrder;
    public static int[] randomWeights;

    /**
     * Switches the canvas to full-screen mode, reads its size and resets all input state. Setting
     * nextScreen to 1 and applying it before initialized becomes true means the first paint
     * already runs state 1 with the logo loaded.
     */
    public GameScreen(ObmeBex game) {
        super(game);
        GameScreen.game = game;
        ResourceLoader.setMode(0);
        Utils.seedRandom();
        pauseRequested = false;
        paused = false;
        GameHost.canvas.setFullScreenMode(true);
        screenWidth = GameHost.canvas.getWidth();
        screenHeight = GameHost.canvas.getHeight();
        this.warningImage = loadImage("/warning_landscape.png");
        setSoftKeyIndices(-1, -1);
        // 2048 lies far outside any screen, so the 24-pixel soft-key distance tests stay false
        // until a real press.
        pointerX = 2048;
        pointerY = 2048;
        deltaY = 0;
        deltaX = 0;
        dragging = false;
        longPress = false;
        prevPointerX = 2048;
        prevPointerY = 2048;
        dragDy = 0;
        dragDx = 0;
        lastPointerX = 0;
        lastPointerY = 0;
        previousKeyCode = 0;
        previousAction = 0;
        actionPending = false;
        keyCode = 0;
        action = 0;
        musicOn = false;
        nextScreen = 1;
        screenTimer = 0;
        
        applyPendingScreen();
        initialized = true;
    }

    /**
     * Restarts the canvas game loop. pauseGame stops it and raises pauseRequested, which the game
     * state turns into the pause menu on the next frame that runs.
     */
    public static void startLoop() {
        GameHost.canvas.startGameLoop(70, 1);
    }

    public static void pauseGame() {
        GameHost.canvas.stopGameLoop();
        pauseRequested = true;
    }

    public static void stopLoop() {
        GameHost.canvas.stopGameLoop();
    }

    /**
     * Rotating to landscape stops all music. canvasHeight keeps the full height, while
     * screenHeight excludes the pad bar.
     */
    public final void onSizeChanged() {
        screenWidth = GameHost.canvas.getWidth();
        screenHeight = GameHost.canvas.getHeight();
        canvasHeight = screenHeight;
        if (screenWidth > screenHeight) {
            landscape = true;
            MusicPlayer.stopAll();
        } else {
            landscape = false;
        }
        screenHeight -= softKeyBarHeight;
    }

    /**
     * Any exception while reading the WAP-LINK property yields null, which initialize treats as
     * gmgMode 0.
     */
    private static String getWapLink() {
        try {
            return game.getAppProperty("WAP-LINK");
        } catch (Exception e) {
            new StringBuffer().append("getGMG ").append(e.toString()).toString();
        }
        return null;
    }

    /**
     * Builds two lines, the MIDlet name and then "V" followed by the version. Any exception
     * returns the fixed placeholder instead.
     */
    public static String getAppTitle() {
        try {
            String name = game.getAppProperty("MIDlet-Name");
            String version = game.getAppProperty("MIDlet-Version");
            return new StringBuffer().append(name).append("\n").append("V").append(version).toString();
        } catch (Exception e) {
            return "00.00.00";
        }
    }

    /**
     * Hands url to a new OpenLinkThread and returns true at once, before the thread has done
     * anything.
     */
    public static boolean startAsyncTask(String url) {
        new OpenLinkThread(url).start();
        return true;
    }

    /**
     * Number keys 2, 4, 5, 6 and 8 (key codes 0x32 to 0x38) are remapped to -1, -3, -5, -4 and -2,
     * the same codes the swipe handler and pad regions produce. For example, 0x36 becomes -4.
     * Other keys pass through unchanged.
     */
    public final void onKeyPressed(int key) {
        keyCode = key;
        keyHeld = true;
        // Only the first key after actionPending is set becomes the action; later keys update
        // keyCode but not action until onKeyReleased or a screen change rearms it.
        if (actionPending) {
            action = key;
            actionPending = false;
            switch (action) {
                case 0x32:
                    action = -1;
                    break;
                case 0x34:
                    action = -3;
                    break;
                case 0x35:
                    action = -5;
                    break;
                case 0x36:
                    action = -4;
                    break;
                case 0x38:
                    action = -2;
                    break;
            }
        }
        // keyCode always follows the latest key with the same remapping, whether or not action was
        // taken.
        switch (keyCode) {
            case 0x32:
                keyCode = -1;
                break;
            case 0x34:
                keyCode = -3;
                break;
            case 0x35:
                keyCode = -5;
                break;
            case 0x36:
                keyCode = -4;
                break;
            case 0x38:
                keyCode = -2;
                break;
        }
        // In landscape all four codes are zeroed, so keys do nothing while the rotate warning is
        // shown.
        if (landscape) {
            previousAction = 0;
            previousKeyCode = 0;
            action = 0;
            keyCode = 0;
        }
    }

    public final void onKeyRepeated() {
    }

    /**
     * Clears the held key and sets actionPending again, so the next press becomes an action.
     */
    public final void onKeyReleased() {
        keyHeld = false;
        keyCode = 0;
        actionPending = true;
        action = 0;
    }

    /**
     * Records the press position, hit-tests the virtual pad, updates the double-tap timing, and
     * appends the position to pointerHistory.
     */
    public final void onPointerPressed(int x, int y) {
        touchActive = true;
        pointerX = x;
        pointerY = y;
        prevPointerX = pointerX;
        prevPointerY = pointerY;
        if (virtualPadRegions != null) {
            // With an 11-int table, count is (11 - 1) / 5 = 2, and off visits 1 and then 6. The
            // first region that contains the pointer sets both action and keyCode; a press outside
            // every region leaves them at 0.
            int count = (virtualPadRegions.length - 1) / 5;
            // Region y values are relative to the top of the pad bar, which sits softKeyBarHeight
            // above the canvas bottom.
            int baseY = GameHost.canvas.getHeight() - softKeyBarHeight;
            int off = 1;
            action = 0;
            keyCode = 0;
            for (int i = 0; i < count; i++) {
                int regionX = 0 + virtualPadRegions[off];
                int regionY = baseY + virtualPadRegions[off + 1];
                if (Utils.isPointerInRect(regionX, regionX + virtualPadRegions[off + 2], regionY, regionY + virtualPadRegions[off + 3])) {
                    action = virtualPadRegions[off + 4];
                    keyCode = virtualPadRegions[off + 4];
                    break;
                }
                off += 5;
            }
        }
        // a second press within 300 ms of the first counts as a tap
        nowTime = System.currentTimeMillis();
        // lastTapTime moves only when more than 450 ms have passed, which starts a new sequence.
        // Example: a press at time t after a long gap becomes the first tap; a press at t+200
        // finds touchReady false, records secondTapTime, and sets tapDetected because 200 < 300.
        if (Utils.abs((int) (lastTapTime - nowTime)) > 450) {
            touchReady = true;
            lastTapTime = nowTime;
        }
        if (touchReady) {
            firstTapTime = nowTime;
            touchReady = false;
        } else {
            secondTapTime = nowTime;
            touchReady = true;
            if ((nowTime = Utils.abs((int) (secondTapTime - firstTapTime))) < 300L) {
                tapDetected = true;
            }
        }
        // Repeated presses on the same spot are not added to the history.
        if (lastPointerX != pointerX || lastPointerY != pointerY) {
            lastPointerX = pointerX;
            lastPointerY = pointerY;
            pointerHistory[historyIndex << 1] = pointerX;
            pointerHistory[(historyIndex << 1) + 1] = pointerY;
            historyIndex = (historyIndex + 1) & 0xf;
        }
    }

    /**
     * Parks the pointer at 2048 and clears drag, long-press, tap and touch flags. Screen changes
     * call it so input does not carry over into the new screen.
     */
    public static void resetPointer() {
        keyHeld = false;
        pointerX = 2048;
        pointerY = 2048;
        deltaY = 0;
        deltaX = 0;
        dragging = false;
        longPress = false;
        tapDetected = false;
        touchActive = false;
    }

    /**
     * Also clears both swipe-axis locks and the action, so the next drag can choose either axis.
     */
    public final void onPointerReleased() {
        touchActive = false;
        resetPointer();
        swipedVertically = false;
        swipedHorizontally = false;
        action = 0;
        keyCode = 0;
        dragging = false;
        longPress = false;
    }

    /**
     * Turns drags into swipe actions: -3 for rightward movement, -4 for leftward, -1 for upward
     * and -2 for downward. An axis fires only once its movement since the reference point passes a
     * threshold.
     */
    public final void onPointerDragged(int x, int y) {
        // deltaX and deltaY are measured against the previous pointer position before the
        // dragBlocked check, so they always reflect the last move. isMostlyVertical compares only
        // that last move.
        deltaX = pointerX - x;
        deltaY = pointerY - y;
        if (TouchGuard.dragBlocked) {
            return;
        }
        pointerX = x;
        pointerY = y;
        dragDx = prevPointerX - pointerX;
        dragDy = prevPointerY - pointerY;
        int dx = dragDx;
        int dy = dragDy;
        int absDx = Utils.abs(dx);
        int absDy = Utils.abs(dy);
        int signX = dx > 0 ? 1 : -1;
        int signY = dy > 0 ? 1 : -1;
        int isMostlyVertical = Math.abs(deltaY) > Math.abs(deltaX) ? 1 : 0;
        int stepX;
        int stepY;
        // Threshold is 10 pixels on menu 203 and 24 pixels elsewhere. Example: prevPointerX 100
        // and a drag to 130 give dragDx -30, and 30 / 24 = 1, so action -3 fires and prevPointerX
        // becomes 130. A drag to only 120 gives 20 / 24 = 0, so nothing changes and the movement
        // keeps adding up.
        if (MenuScreen.currentScreen == 203) {
            stepX = absDx / 10;
            stepY = absDy / 10;
        } else {
            stepX = absDx / 24;
            stepY = absDy / 24;
        }
        if (stepX > 0 && signX == -1) {
            // Once a swipe has locked to one axis it stays there until onPointerReleased clears the flags, so
            // a curving drag cannot switch between horizontal and vertical.
            if (isMostlyVertical == 0 && !swipedVertically) {
                action = -3;
                swipedHorizontally = true;
                // Outside state 2, a swipe clears touchActive. In state 2 it is cleared only when
                // the reference y is in the top quarter; with screenHeight 320 that means
                // prevPointerY at most 80.
                if (screenState != 2 || prevPointerY <= (screenHeight >> 2)) {
                    touchActive = false;
                }
            }
            prevPointerX = pointerX;
        } else if (stepX > 0 && signX == 1) {
            if (isMostlyVertical == 0 && !swipedVertically) {
                action = -4;
                swipedHorizontally = true;
                if (screenState != 2 || prevPointerY <= (screenHeight >> 2)) {
                    touchActive = false;
                }
            }
            prevPointerX = pointerX;
        }
        if (stepY > 0 && signY == -1) {
            if (isMostlyVertical != 0 && !swipedHorizontally) {
                action = -2;
                swipedVertically = true;
                if (screenState != 2 || prevPointerY <= (screenHeight >> 2)) {
                    touchActive = false;
                }
            }
            prevPointerY = pointerY;
        } else if (stepY > 0 && signY == 1) {
            if (isMostlyVertical != 0 && !swipedHorizontally) {
                action = -1;
                swipedVertically = true;
                if (screenState != 2 || prevPointerY <= (screenHeight >> 2)) {
                    touchActive = false;
                }
            }
            prevPointerY = pointerY;
        }
    }

    /**
     * Refreshes the size when the canvas returns. On the menu with needsReload set, it queues a
     * music restart for the end of the next paint.
     */
    public final void onShow() {
        screenWidth = GameHost.canvas.getWidth();
        screenHeight = GameHost.canvas.getHeight() - softKeyBarHeight;
        if (screenState == 4 && needsReload) {
            musicRestartPending = true;
            touchStartX = 0;
            touchStartY = 0;
        }
    }

    /**
     * Stops music and raises pauseRequested, which on the game screen opens the pause menu on the
     * next paint.
     */
    public final void onHide() {
        MusicPlayer.stopAll();
        // Same music-restart rule as onShow, so returning to the menu restarts music even though
        // it was stopped just above.
        if (screenState == 4 && needsReload) {
            musicRestartPending = true;
            touchStartX = 0;
            touchStartY = 0;
        }
        pauseRequested = true;
    }

    /**
     * Runs one frame in this order: size and orientation, input snapshot, applying the pending
     * screen, state logic, drawing, exit work for a state being left, then overlays, pause
     * detection, counters, pad highlight and tap clearing.
     */
    public final void paint(Graphics g) {
        if (!initialized) {return;}
        
        // Size is read again every frame, so screenHeight always excludes the current pad bar
        // height.
        screenWidth = GameHost.canvas.getWidth();
        screenHeight = GameHost.canvas.getHeight();
        canvasHeight = screenHeight;
        screenHeight -= softKeyBarHeight;
        if (screenWidth > canvasHeight) {
            landscape = true;
        } else {
            landscape = false;
        }
        // Landscape shows only the rotate warning and pauses the game through onHide; screen
        // logic is skipped until portrait returns.
        if (landscape) {
            {
                int x = 0;
                int y = 0;
                int clipW = GameHost.canvas.getWidth();
                int clipH = GameHost.canvas.getHeight();
                Utils.setClip(g, x, y, clipW, clipH);
                Utils.fillRectWithColor(g, x, y, clipW, clipH, 0);
            }
            Utils.drawImageCentered(g, this.warningImage, screenWidth, screenHeight);
            onHide();
            return;
        }
        // Screen logic reads the snapshot. Clearing action makes a swipe or pad press count for
        // only one frame unless the input sets it again.
        previousAction = action;
        previousKeyCode = keyCode;
        action = 0;
        applyPendingScreen();
        // Each case sets nextScreen to the state to enter next, or to -1 to stay.
        switch (screenState) {
            // After 56 frames, goes to state 7 when saved preferences were found and to state 6
            // otherwise.
            case 0:
                int ns_logo = -1;
                if (screenTimer >= 56) {
                    ns_logo = hasSavedPrefs ? 7 : 6;
                }
                nextScreen = ns_logo;
                break;
            // applyPendingScreen sets screenTimer to 0 and the end of paint adds 1, so the third
            // frame sees 2 and chooses state 11.
            case 1:
                nextScreen = (screenTimer >= 2 ? 11 : -1);
                break;
            // checkReturn gives the screen to switch to, or -1 to keep playing.
            case 2:
                int interactionResult = this.playScreen.checkReturn();
                if (interactionResult != -1) {
                    nextScreen = interactionResult;
                } else {
                    nextScreen = -1;
                }
                break;
            case 3:
                nextScreen = 1;
                break;
            // MenuScreen.update returns a menu result or -1. After the switch, ns replaces
            // nextScreen, so any nextScreen value written inside a case is replaced by ns.
            case 4:
                int ns = -1;
                int screenResult = -1;
                int pollResult = MenuScreen.update();
                if (pollResult != -1) {
                    screenResult = pollResult;
                    ns = -1;
                    pauseRequested = false;
                    switch (screenResult) {
                        // Menu item 1 opens menu 13 and sets forceRefresh, so applyPendingScreen
                        // keeps that menu instead of resetting to menu 0. Any other item loads
                        // progress and starts the game.
                        case 100:
                            menuSelection = screenResult;
                            if (MenuScreen.selectedIndex == 1) {
                                MenuScreen.forceRefresh = true;
                                MenuScreen.initScreen(13);
                                MenuScreen.enterMenu(13);
                                ns = 4;
                            } else {
                                Progress.loadProgress();
                                Utils.collectGarbage();
                                ns = 2;
                            }
                            break;
                        // Starts a new game with 10 balls and zeroed score, bonus and last level.
                        case 101:
                            menuSelection = screenResult;
                            LevelState.ballsLeft = 10;
                            Progress.bonusTotal = 0;
                            LevelState.lastLevel = 0;
                            LevelState.score = 0;
                            Utils.collectGarbage();
                            ns = 2;
                            break;
                        // Enters menu 1, saves progress and releases the current play screen, then
                        // starts a fresh game through applyPendingScreen on the next frame.
                        case 102:
                            paused = false;
                            nextScreen = 2;
                            MenuScreen.forceRefresh = false;
                            MenuScreen.initScreen(1);
                            MenuScreen.enterMenu(1);
                            Progress.saveProgress();
                            endGame();
                            ns = 2;
                            break;
                        case 131:
                            game.quit();
                            // ns stays -1
                            break;
                        // Resumes play. applyPendingScreen returns early while paused, so the
                        // state is switched here directly and the existing playScreen is kept
                        // rather than rebuilt by startGame.
                        case 133:
                            paused = true;
                            if (previousScreen == 2) {
                                nextScreen = 2;
                                screenState = 2;
                                restoreSoftKeys();
                                ns = nextScreen;
                            }
                            break;
                        // With screenState set to 2 and paused cleared, the exit work below runs
                        // endGame for state 2. The next frame then enters state 4 with
                        // forceRefresh, which keeps menu 1 as entered here.
                        case 134:
                            paused = false;
                            nextScreen = 4;
                            screenState = 2;
                            MenuScreen.forceRefresh = true;
                            MenuScreen.initScreen(1);
                            MenuScreen.enterMenu(1);
                            MenuScreen.popMenuStackValue();
                            ns = nextScreen;
                            break;
                        // Ends the game here and stays on the menu. forceRefresh is not set, so
                        // the next frame resets the menu to menu 0.
                        case 136:
                            paused = false;
                            nextScreen = 4;
                            screenState = 4;
                            endGame();
                            ns = nextScreen;
                            break;
                        // Reloads progress and restarts the level in place with ns 2. No exit work
                        // runs, because the state being left is 4.
                        case 137:
                            Progress.loadProgress();
                            LevelState.restartLevel();
                            ns = 2;
                            break;
                        default:
                            // unknown return -> ns stays -1
                            break;
                    }
                }
                nextScreen = ns;
                break;
            // Leaves for the menu on a double tap, or once the message has been dismissed with its
            // scrollTarget action.
            case 5:
                boolean touched = isTapped();
                int ns5 = -1;
                if (touched) {
                    ns5 = 4;
                }
                if (scrollState == 2) {
                    ns5 = 4;
                }
                nextScreen = ns5;
                break;
            case 6:
                int pollResult6 = MenuScreen.update();
                nextScreen = (pollResult6 != -1 ? 7 : -1);
                break;
            case 7:
                int pollResult7 = MenuScreen.update();
                nextScreen = (pollResult7 != -1 ? 5 : -1);
                break;
            case 8:
                nextScreen = -1;
                break;
            // screenTimer rises twice per frame in state 11, once in the draw switch and once at
            // the end of paint. The test first passes at 58, on the 30th frame.
            case 11:
                nextScreen = (screenTimer > 56 ? 0 : -1);
                break;
            default:
                nextScreen = -1;
                break;
        }
        // States 0 and 3 draw nothing here.
        switch (screenState) {
            case 1:
                Utils.setColor(g, 0);
                Utils.fillBand(g, 0, 0, GameHost.canvas.getWidth(), GameHost.canvas.getHeight());
                Utils.drawImageCentered(g, logoImage, GameHost.canvas.getWidth(), GameHost.canvas.getHeight());
                break;
            case 2:
                this.playScreen.paint(g);
                break;
            case 4:
                MenuScreen.paint(g);
                break;
            case 5:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                int centerX = (screenWidth - Utils.imageWidth(splashImage)) / 2;
                int centerY = (screenHeight - Utils.imageHeight(splashImage)) / 2;
                Utils.drawImageTopLeft(g, splashImage, centerX, centerY);
                int textTopY = screenHeight / 100;
                Utils.drawImageTopCenter(g, MenuScreen.titleImage, screenWidth, textTopY);
                break;
            case 6:
                MenuScreen.paint(g);
                break;
            case 7:
                MenuScreen.paint(g);
                break;
            case 11:
                Utils.setColor(g, 0);
                Utils.fillBand(g, 0, 0, GameHost.canvas.getWidth(), GameHost.canvas.getHeight());
                Utils.drawImageCentered(g, logoImage, GameHost.canvas.getWidth(), GameHost.canvas.getHeight());
                screenTimer++;
                break;
        }
        // Exit work runs at the end of the frame that chose the next state and is keyed on the
        // state being left. While paused it only calls GameScreen2.update, and state cleanup such
        // as endGame is skipped.
        if (nextScreen != -1) {
            tapDetected = false;
            touchReady = true;
            resetPointer();
            if (paused) {
                if (this.playScreen != null) {
                    GameScreen2.update();
                }
            } else {
                switch (screenState) {
                    case 0:
                        logoImage = null;
                        break;
                    // Leaving the logo calls initialize, so all resources load during this frame.
                    case 1:
                        initialize();
                        MenuScreen.initScreen(6);
                        break;
                    case 2:
                        endGame();
                        break;
                    case 5:
                        splashImage = null;
                        break;
                    case 6:
                        PrefStore.savePref();
                        break;
                    case 7:
                        setSoftKeyIndices(-1, -1);
                        break;
                    case 11:
                        logoImage = null;
                        screenTimer = 0;
                        break;
                    case 12:
                        endGame();
                        break;
                }
            }
        }
        // Soft keys are drawn at the bottom of the play area. Example: screenWidth 240 and
        // softKeyWidth 30 give iconX 208, so the left-index key is hit-tested as a 24-pixel circle
        // around x 223.
        if (screenState != 1 && screenState != 0) {
            leftKeyX = -1;
            leftKeyY = -1;
            leftKeyRadius = -1;
            rightKeyX = -1;
            rightKeyY = -1;
            rightKeyRadius = -1;
            leftKeyIconX = -1;
            rightKeyIconX = -1;
            if (softKeyLeftIndex != -1 || softKeyRightIndex != -1) {
                if (softKeyLeftIndex != -1) {
                    leftKeyIconX = softKeyLeftIndex * softKeyWidth;
                }
                if (softKeyRightIndex != -1) {
                    rightKeyIconX = softKeyRightIndex * softKeyWidth;
                }
                int iconY = screenHeight - softKeyImageHeight - 2;
                int iconX = screenWidth - softKeyWidth - 2;
                if (leftKeyIconX != -1) {
                    // The left-index frame is drawn at the right edge and the right-index frame at
                    // x 2.
                    Utils.drawImageRegion(g, softKeyImage, iconX, iconY, leftKeyIconX, 0, softKeyWidth, softKeyImageHeight);
                    leftKeyX = iconX + softKeyWidth / 2;
                    leftKeyY = iconY + softKeyImageHeight / 2;
                    leftKeyRadius = 24;
                }
                if (rightKeyIconX != -1) {
                    Utils.drawImageRegion(g, softKeyImage, 2, iconY, rightKeyIconX, 0, softKeyWidth, softKeyImageHeight);
                    rightKeyX = 2 + softKeyWidth / 2;
                    rightKeyY = iconY + softKeyImageHeight / 2;
                    rightKeyRadius = 24;
                }
            }
        }
        if (screenState != 2) {
            MusicPlayer.busy = false;
        }
        // splashActive is set on entering state 5 and cleared by dismissal or resetScroll.
        if (screenState == 2 || screenState == 5 || screenState == 10) {
            if (splashActive) {
                if (messageBlinks) {
                    fontMap.blinking = true;
                }
                if (scrollDual) {
                    // Example: screenWidth 240 and softKeyWidth 30 give frameW = 120 - 54 = 66,
                    // which is then capped at the frame image width minus 40. The two drawn parts,
                    // one from each end of the image, together make a 132-pixel frame starting at
                    // x 54.
                    int halfWidth = screenWidth / 2;
                    int frameW = halfWidth - (softKeyWidth + 0x14 + 4);
                    int imgW = Utils.imageWidth(MenuScreen.frameImage);
                    int imgH = Utils.imageHeight(MenuScreen.frameImage);
                    if(frameW > imgW - 40)
                    {
                        frameW = imgW - 40;
                    }
                    int frameX = halfWidth - frameW;
                    int frameY = screenHeight - fontMap.lineHeight - 2 - 48;
                    Utils.drawImageRegion(g, MenuScreen.frameImage, frameX, frameY, 0, 0, frameW, imgH);
                    Utils.drawImageRegion(g, MenuScreen.frameImage, frameX + frameW, frameY, imgW - frameW, 0, frameW, imgH);
                    
                    Utils.saveSecondClip(g);
                    int clipW = frameW << 1;
                    Utils.setClip(g, frameX, frameY, clipW, imgH);
                    // the message scrolls from right to left inside the frame
                    fontMap.drawMessage(g, messageId, frameX + clipW - scrollPos, frameY, false);
                    Utils.restoreSecondClip(g);
                    scrollPos += 2;
                    // With frameW 66 and scrollRange 150, the position wraps once it passes 282,
                    // which is when the text start has moved 150 pixels left of frameX, so the
                    // whole text has left the frame.
                    if (scrollPos > (frameW << 1) + scrollRange) {
                        scrollPos = 0;
                    }
                } else {
                    fontMap.drawMessageCentered(g, messageId, 0, screenHeight - fontMap.lineHeight, screenWidth, screenHeight, messageFramed);
                }
                fontMap.blinking = false;
                // The action in scrollTarget dismisses the message; for state 5 that is -5, from
                // key 5 or a pad region with code -5.
                if (scrollTarget != 0 && previousAction == scrollTarget) {
                    scrollState = 2;
                    splashActive = false;
                }
            }
        }
        // Fills the pad bar with backgroundColor in the upper half and black in the lower half,
        // then draws the pad image over it. The colour used is the one chosen at the end of the
        // previous frame.
        if (screenState != 1 && screenState != 0 && screenState != 11) {
            int topX = 0;
            int topY = 0;

            Utils.setClip(g, topX, topY, screenWidth, canvasHeight);
            int height = canvasHeight - softKeyBarHeight;
            int halfBar = softKeyBarHeight >> 1;
            int startY = height;
            int startW = screenWidth;
            Utils.setColor(g, backgroundColor);
            Utils.fillBand(g, topX, startY, startW, halfBar);
            topX = 0;
            startY += halfBar;
            startW = screenWidth;
            Utils.setColor(g, 0);
            Utils.fillBand(g, topX, startY, startW, halfBar);
            Utils.drawImageTopLeft(g, virtualPadImage, 0, height);
        }
        // Each frame resets the bar colour and uses 0 while GameStateMachine is in state 1025.
        backgroundColor = 2851265;
        backgroundOffset = 0;
        // In state 1025 the right soft key opens the pause menu only with a double tap on it, or
        // with pauseRequested, action 6002 or -6. In other states, isRightKeyPressed,
        // pauseRequested or 6002 are enough.
        if (screenState == 2) {
            if (GameStateMachine.currentState == 1025) {
                backgroundColor = 0;
            }
            boolean opened = false;
            if (GameStateMachine.currentState == 1025) {
                boolean tapped = false;
                if (rightKeyIconX != -1 && Utils.approxDistance(rightKeyX - pointerX, rightKeyY - pointerY) <= rightKeyRadius) {
                    tapped = isTapped();
                }
                if (tapped || pauseRequested || previousAction == 6002 || previousAction == -6) {
                    opened = true;
                }
            } else if (isRightKeyPressed() || pauseRequested || previousAction == 6002) {
                opened = true;
            }
            // Saves the soft keys and switches straight to menu 10 while paused, so
            // applyPendingScreen leaves playScreen alone until a menu result resumes or ends play.
            if (opened) {
                savedLeftIndex = softKeyLeftIndex;
                savedRightIndex = softKeyRightIndex;
                previousScreen = screenState;
                nextScreen = -1;
                screenState = 4;
                MenuScreen.initScreen(10);
                MenuScreen.enterMenu(10);
                paused = true;
                MusicPlayer.stopAll();
                pauseRequested = false;
                tapDetected = false;
                touchReady = true;
                resetPointer();
            }
        }
        // screenTimer times the logo and intro states; totalFrames only grows.
        screenTimer++;
        totalFrames++;
        if (musicRestartPending) {
            musicRestartPending = false;
            MusicPlayer.playDelayed(0, -1);
        }
        // Highlights the pressed pad region while the touch is active. y starts at screenHeight,
        // which matches baseY in onPointerPressed.
        if (g != null && virtualPadRegions != null) {
            int offsetX = 0;
            int offsetY = screenHeight;
            int count = (virtualPadRegions.length - 1) / 5;
            int off = 1;
            for (int i = 0; i < count; i++) {
                int x = offsetX + virtualPadRegions[off];
                int y = offsetY + virtualPadRegions[off + 1];
                int width = virtualPadRegions[off + 2];
                int height = virtualPadRegions[off + 3];
                int x2 = x + width;
                int y2 = y + height;
                if (Utils.isPointerInRect(x, x2, y, y2) && touchActive) {
                    Utils.fillRectWithColor(g, x, y, width, height, 16509400);
                }
                off += 5;
            }
        }
        // A tap reported by onPointerPressed is therefore visible to exactly one paint.
        clearTap();
    }

    /**
     * Enters nextScreen: runs its setup, commits screenState, clears input and sets actionPending
     * again. It does nothing while paused or when nothing is pending.
     */
    private void applyPendingScreen() {
        if (paused) {
            return;
        }
        if (nextScreen == -1) {
            return;
        }
        tapDetected = false;
        touchReady = true;
        resetPointer();
        switch (nextScreen) {
            case 0:
                screenTimer = 0;
                break;
            case 1:
                logoImage = loadImage("/logo.png");
                screenTimer = 0;
                break;
            case 2:
                startGame();
                break;
            // needsReload marks a menu entered from the normal flow. A caller that set
            // forceRefresh keeps the menu it already entered, and the flag is cleared here so it
            // applies only once.
            case 4:
                needsReload = true;
                if (!MenuScreen.forceRefresh) {
                    MenuScreen.initScreen(0);
                    MenuScreen.enterMenu(0);
                }
                MenuScreen.forceRefresh = false;
                break;
            // Loads the splash and title images and sets up the message label 30. Key or pad
            // action -5 dismisses it, and the dismissal moves state 5 to the menu.
            case 5:
                splashImage = loadImage("/splash.png");
                MenuScreen.titleImage = Utils.loadImage(14, 4);
                screenTimer = 0;
                // The scroll is restarted only when the message changes; resetScroll sets
                // lastMessageId to -1 to force a restart.
                if (30 != lastMessageId) {
                    scrollPos = 0;
                    messageId = 30;
                    lastMessageId = 30;
                }
                scrollRange = fontMap.measureChars(getLabel(messageId).toCharArray());
                scrollTarget = -5;
                messageFramed = false;
                messageBlinks = false;
                scrollDual = false;
                // The earlier false assignments are overridden here; the message is centred, shown
                // and marked blinking.
                messageFramed = true;
                messageBlinks = true;
                splashActive = true;
                scrollState = 1;
                setSoftKeyIndices(-1, -1);
                break;
            case 6:
                MenuScreen.initScreen(6);
                MenuScreen.enterMenu(6);
                setSoftKeyIndices(0, -1);
                break;
            case 7:
                MenuScreen.initScreen(7);
                MenuScreen.enterMenu(7);
                setSoftKeyIndices(0, -1);
                break;
            case 11:
                screenTimer = 0;
                MenuScreen.initScreen(6);
                break;
            case 12:
                startGame();
                break;
        }
        // Input is cleared and actionPending set again so no keystroke from the old screen acts on
        // the new one.
        screenState = nextScreen;
        nextScreen = -1;
        previousAction = 0;
        previousKeyCode = 0;
        keyCode = 0;
        action = 0;
        actionPending = true;
    }

    /**
     * True when the left key is shown this frame and either action -7 was seen or the pointer lies
     * within 24 pixels of its centre by Utils.approxDistance.
     */
    public static boolean isLeftKeyPressed() {
        if (leftKeyIconX != -1) {
            if (previousAction == -7) {
                return true;
            }
            if (Utils.approxDistance(leftKeyX - pointerX, leftKeyY - pointerY) <= leftKeyRadius) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same test for the right key, with action -6.
     */
    public static boolean isRightKeyPressed() {
        if (rightKeyIconX != -1) {
            if (previousAction == -6) {
                return true;
            }
            if (Utils.approxDistance(rightKeyX - pointerX, rightKeyY - pointerY) <= rightKeyRadius) {
                return true;
            }
        }
        return false;
    }

    public static boolean isTapped() {
        if (tapDetected) {
            return true;
        }
        return false;
    }

    /**
     * Resets all tap timing only after a tap has been reported, so a half-finished sequence
     * survives across frames.
     */
    public static void clearTap() {
        if (tapDetected) {
            tapDetected = false;
            touchReady = true;
            firstTapTime = 0L;
            secondTapTime = 0L;
            nowTime = 0L;
            lastTapTime = 0L;
        }
    }

    public static boolean isDemoMode() {
        return false;
    }

    public static boolean isDebugBuild() {
        return false;
    }

    public final void onResize() {
    }

    /**
     * Builds a fresh GameScreen2 sized to the current play area. Clearing needsReload means onShow
     * and onHide do not queue menu music during play.
     */
    private void startGame() {
        Utils.collectGarbage();
        prevPointerX = screenWidth >> 1;
        playScreen = new GameScreen2();
        playScreen.resetState(screenWidth, screenHeight);
        playScreen.enterGame();
        pauseRequested = false;
        needsReload = false;
    }

    /**
     * The playScreen must be non-null here; it is released and garbage collected after exitGame.
     */
    private void endGame() {
        playScreen.exitGame();
        playScreen = null;
        Utils.collectGarbage();
    }

    /**
     * Returns null when the resource cannot be loaded; the exception is otherwise ignored.
     */
    public static Image loadImage(String path) {
        Image img = null;
        try {
            img = Image.createImage(path);
        } catch (Exception e) {
            new StringBuffer().append("loadPng ").append(e.toString()).toString();
        }
        return img;
    }

    public static void reserved() {
    }

    /**
     * Passing -1 hides a key; other values select a frame column of softkey.png.
     */
    public static void setSoftKeyIndices(int left, int right) {
        softKeyLeftIndex = left;
        softKeyRightIndex = right;
    }

    static void restoreSoftKeys() {
        softKeyLeftIndex = savedLeftIndex;
        softKeyRightIndex = savedRightIndex;
    }

    /**
     * Drops the old labels first, then reads /LG_ followed by lang: a two-byte big-endian count
     * and then that many strings. For example, bytes 00 02 give two labels. Success stores lang in
     * languageCode and saves preferences; on failure labels stays null.
     */
    public static void loadLanguage(String lang) {
        int len;
        int i;
        if (labels != null) {
            len = labels.length;
            for (i = 0; i < len; i++) {
                labels[i] = null;
            }
            labels = null;
        }
        try {
            InputStream inputStream = ResourceLoader.openResource(new StringBuffer().append("/LG_").append(lang).toString());
            DataInputStream dataInputStream = new DataInputStream(inputStream);
            int hi = dataInputStream.read() & 0xff;
            int lo = dataInputStream.read() & 0xff;
            int count = (hi << 8) | lo;
            labels = new String[count];
            for (i = 0; i < count; i++) {
                labels[i] = readUtf(dataInputStream);
            }
            dataInputStream.close();
            languageCode = lang;
            PrefStore.savePref();
        } catch (Exception e) {
            new StringBuffer().append("initLabelLanguage ").append(e.toString()).toString();
        }
    }

    /**
     * Reads a two-byte big-endian length, then one byte per char, so each byte becomes a char
     * value from 0 to 255. Any exception returns an empty string.
     */
    private static String readUtf(DataInputStream dataInputStream) {
        try {
            StringBuffer sb = new StringBuffer(256);
            int hi = dataInputStream.read() & 0xff;
            int lo = dataInputStream.read() & 0xff;
            int length = (hi << 8) | lo;
            for (int i = 0; i < length; i++) {
                sb.append((char) dataInputStream.read());
            }
            return new String(sb);
        } catch (Exception e) {
            new StringBuffer().append("customReadString ").append(e.toString()).toString();
            return new String("");
        }
    }

    /**
     * A null labels array or an index out of range gives ".?." instead of an exception.
     */
    public static String getLabel(int index) {
        String text;
        try {
            text = labels[index];
        } catch (Exception e) {
            new StringBuffer().append("readLabel ").append(e.toString()).toString();
            text = ".?.";
        }
        return text;
    }

    /**
     * Splits /lang.ini into lines stored in langEntries. On failure langCount is set to 1 and
     * langEntries is not replaced.
     */
    private static void loadLanguageFile() {
        try {
            langLines = new Vector();
            InputStream inputStream = ResourceLoader.openResource("/lang.ini");
            StringBuffer sb = new StringBuffer();
            int c;
            // Reading stops at end of stream and also at a zero byte; blank lines are skipped.
            while ((c = inputStream.read()) > 0) {
                // A CR LF pair gives a single line, because the second break finds the buffer
                // empty.
                if (c == 13 || c == 10) {
                    if (sb.length() != 0) {
                        langLines.addElement(sb.toString());
                        sb.delete(0, sb.length());
                    }
                } else {
                    sb.append((char) c);
                }
            }
            if (sb.length() != 0) {
                langLines.addElement(sb.toString());
            }
            inputStream.close();
            langCount = langLines.size();
            langEntries = new String[langCount];
            for (int i = 0; i < langCount; i++) {
                langEntries[i] = new String((String) langLines.elementAt(i));
            }
        } catch (Exception e) {
            new StringBuffer().append("initFileLanguage ").append(e.toString()).toString();
            langCount = 1;
        }
    }

    /**
     * Hides the message. The -1 makes the next state 5 entry restart the scroll from position 0.
     */
    public static void resetScroll() {
        splashActive = false;
        scrollState = 0;
        messageId = 0;
        lastMessageId = -1;
        scrollPos = 0;
    }

    /**
     * Reads resource 3: a count byte, then per region four unsigned shorts and an int code, then
     * an image for the rest of the stream. It returns false on any exception, leaving the previous
     * pad and bar height in place.
     */
    private static boolean loadVirtualPad() {
        int[] padData;
        try {
            byte[] data = ResourceLoader.loadBytes(3);
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            int count = dataInputStream.readByte() & 0xFF;
            int idx = 0;
            padData = new int[(count * 5) + 1];
            // Header entry; both readers of the table skip it by starting at offset 1.
            padData[idx++] = 1;
            {
                // Only -8 changes, becoming 6000. The other listed codes map to themselves, and
                // unlisted codes pass through unchanged.
                int[] mapFrom = {
                    -8, -6, 6002, -2, -3, -4,
                    -1, -5, 6001, -7, 6004, 6003
                };
                int[] mapTo = {
                    6000, -6, 6002, -2, -3, -4,
                    -1, -5, 6001, -7, 6004, 6003
                };
                for (int i = 0; i < count; i++) {
                    padData[idx++] = dataInputStream.readShort() & 0xFFFF;
                    padData[idx++] = dataInputStream.readShort() & 0xFFFF;
                    padData[idx++] = dataInputStream.readShort() & 0xFFFF;
                    padData[idx++] = dataInputStream.readShort() & 0xFFFF;
                    int code = dataInputStream.readInt();
                    for (int j = 0; j < mapFrom.length; j++) {
                        if (code == mapFrom[j]) {
                            code = mapTo[j];
                            break;
                        }
                    }
                    padData[idx++] = code;
                }
            }
            virtualPadImage = Image.createImage(dataInputStream);
            dataInputStream.close();
        } catch (Exception e) {
            new StringBuffer().append("loadVPad ").append(e.toString()).toString();
            return false;
        }
        // Fields are assigned only after every read succeeded, so a partial table is never
        // installed.
        softKeyBarHeight = virtualPadImage.getHeight();
        virtualPadRegions = padData;
        return true;
    }

    /**
     * Loads everything the menus and game need, in order. An exception anywhere outside the font
     * block skips the remaining steps.
     */
    private void initialize() {
        try {
            hasSavedPrefs = false;
            languageCode = "EN";
            musicOn = false;
            soundOn = false;
            {
                for (int d = 0; d < 3; d++)
                {
                    slotLevel[d] = 1;
                    slotScore[d] = 1;
                    slotUnlocked[d] = true;
                    
                    for (int j = 0; j < 5; j++)
                    {
                        slotStats[d][j] = 0;
                        slotNames[d][j] = new String("........");
                    }
                }
            }
            // PrefStore.loadPref may overwrite these defaults. Its result decides whether state 0
            // goes to state 7 or state 6.
            hasSavedPrefs = PrefStore.loadPref();
            Progress.loadProgress();

            needsReload = false;

            // Shrinks the play area by the pad bar, keeping the full height in canvasHeight.
            if (loadVirtualPad()) {
                softKeyBarHeight = virtualPadImage.getHeight();

                canvasHeight = screenHeight;
                screenHeight -= softKeyBarHeight;
            }
            MusicPlayer.initPlayers();

            String wapLink = null;
                    try {

                        Utils.collectGarbage();
                        wapLink = getWapLink();
                    } catch (Exception e) {
                        new StringBuffer().append("loadGmg ").append(e.toString()).toString();
                    }

                    // gmgMode is 0 without the property, 1 when it equals "no" ignoring case, and
                    // 2 otherwise, with homeUrl set to the property value. Menus receive whether
                    // it is above 0.
                    if (wapLink != null) {
                        if (wapLink.toLowerCase().equals("no")) {
                            gmgMode = 1;
                            homeUrl = new String("http://");
                        } else {
                            gmgMode = 2;
                            homeUrl = new String(wapLink);
                        }
                    } else {
                        gmgMode = 0;
                        homeUrl = new String("http://");
                    }

            MenuScreen.loadMenuTable(gmgMode > 0);

            loadLanguageFile();
            // Runs after PrefStore.loadPref, so a language saved in preferences replaces the EN
            // default.
            loadLanguage(languageCode);

            softKeyImage = loadImage("/softkey.png");
            // softkey.png holds four frames side by side, which setSoftKeyIndices selects by
            // column.
            softKeyWidth = Utils.imageWidth(softKeyImage) / 4;
            softKeyImageHeight = Utils.imageHeight(softKeyImage);

            fontMap = new BitmapFont();
            BitmapFont font = fontMap;
            // The font has its own catch, so a font failure records lastError and panel setup
            // still runs.
            try {
                    InputStream is = ResourceLoader.openResource("/font.bin");
                    DataInputStream dis = new DataInputStream(is);
                    font.loadFont(dis);
                    dis.close();
                    if (font.frameImage == null) {
                        font.frameImage = Utils.loadImage(15, 4);
                    }
                    if (font.iconImage == null) {
                        font.iconImage = loadImage("/softkey_help.png");
                    }
                    Image helpImg = font.iconImage;
                    // The help icon image holds five icons side by side, matched to the charset
                    // positions of the characters 1 to 5 below.
                    font.iconWidth = (Utils.imageWidth(helpImg) / 5);
                    font.iconHeight = Utils.imageHeight(helpImg);
                    font.escapeChar = font.charset.indexOf("[");
                    font.iconChar0 = font.charset.indexOf("1");
                    font.iconChar1 = font.charset.indexOf("2");
                    font.iconChar2 = font.charset.indexOf("3");
                    font.iconChar3 = font.charset.indexOf("4");
                    font.iconChar4 = font.charset.indexOf("5");
                } catch (Exception ex) {
                    lastError = new StringBuffer().append("loadFontMap ").append(ex.toString()).toString();
                }

           panel = new FramedPanel();
           panel.images = new Image[11];
           panel.images[0] = Utils.loadImage(4, 4);
           panel.images[1] = Utils.loadImage(5, 4);
           panel.images[2] = Utils.loadImage(6, 4);
           panel.images[3] = Utils.loadImage(7, 4);
           panel.images[4] = Utils.loadImage(8, 4);
           panel.images[5] = Utils.loadImage(9, 4);
           panel.images[6] = Utils.loadImage(10, 4);
           panel.images[7] = Utils.loadImage(11, 4);
           // This panel image is passed through FramedPanel.withTransparency with 64.
           panel.images[8] = FramedPanel.withTransparency(Utils.loadImage(12, 4), 64);
           panel.images[10] = Utils.loadImage(13, 4);
           panel.visible = false; 
        } catch (Exception e) {
            new StringBuffer().append("resetAll ").append(e.toString()).toString();
        }
    }

    /**
     * Resets Utils.seedA and seedB before drawing, so each call starts the 25 random swaps of the
     * identity order from the same seed state. Swaps pick both indices with Utils.nextRandom(0,
     * 24), and a swap of an index with itself leaves the order unchanged.
     */
    public static void shuffleTable(int tableId) {
        Utils.seedA = 0x162E;
        Utils.seedB = 0x04D2;
        randomOrder = new int[25];
        randomWeights = new int[25];
        for (int i = 0; i < 25; i++) {
            randomOrder[i] = i;
        }
        for (int i = 0; i < 25; i++) {
            randomWeights[i] = 100;
        }
        int size = randomOrder.length;
        for (int i = 0; i < 25; i++) {
            int idxA = Utils.nextRandom(0, size - 1);
            int idxB = Utils.nextRandom(0, size - 1);
            int tmp = randomOrder[idxA];
            randomOrder[idxA] = randomOrder[idxB];
            randomOrder[idxB] = tmp;
        }
    }
}
