/*
 * Runs the game's single canvas: a frame-driven state machine that paint advances, plus key and
 * touch handlers that feed it input through shared static fields. Each paint applies the change
 * queued by the previous frame, asks the current state for its next state, and draws that state
 * into an off-screen buffer. It then overlays soft keys, a scrolling or boxed label and the
 * on-screen pad, and copies the buffer to the screen. Key and pointer callbacks only record codes,
 * coordinates and tap timing; paint turns them into the prevMappedKey and prevRawKey snapshots
 * that screens read. Start-up passes through the logo states, which load settings, language text,
 * fonts, icons and the pad, then through menus and the splash into state 2, from which a pause
 * menu in state 4 can be opened.
 */
package com.obmebex;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends AppScreen {

    /**
     * Set last in the constructor; paint draws nothing until it is true.
     */
    private static boolean initialized = false;

    /**
     * Time of the previous paint, or -1 before the first one; a gap of 4000 ms or more between
     * paints requests the pause menu.
     */
    public static long lastActivityTime = -1L;

    /**
     * State whose logic and drawing run in paint: 1 and 11 show the logo, 0 waits, 6 and 7 show
     * menus, 5 is the splash, 4 the system menu and 2 the menu screen.
     */
    private static int screenState;

    /**
     * Queued change, or -1 for none; paint sets it from the current state's result and
     * applyPendingState applies it at the start of the next paint.
     */
    private static int nextState;

    /**
     * State that was current when the pause menu was opened; choice 133 returns there only if it
     * was 2.
     */
    private static int previousState;

    /**
     * screenHeight is the canvas height less padHeight, the strip at the bottom used by the
     * on-screen pad; fullHeight keeps the whole canvas height.
     */
    public static int screenWidth;

    public static int screenHeight;

    public static int fullHeight;

    public static int padHeight;

    /**
     * Element 0 is a leading value set to 1 by loadVirtualPad, followed by five ints per region:
     * x, y, width, height and key code, with y measured from the top of the pad strip.
     */
    private static int[] padRegions = null;

    /**
     * Colour of the upper half of the pad strip; paint resets it to its default after drawing, so
     * a value picked in state 2 shows on the next frame.
     */
    private static int fillColor;

    private static int fillMode;

    /**
     * Snapshots taken near the start of each paint, before mappedKey is cleared: prevMappedKey
     * carries a press for a single frame, while prevRawKey keeps the code for as long as the key
     * is held.
     */
    public static int prevRawKey;

    public static int prevMappedKey;

    /**
     * Written by the key and pointer handlers and read only through the prev snapshots.
     */
    private static int rawKey;

    private static int mappedKey;

    /**
     * True after a key release or a state change; only then does a press set mappedKey, so each
     * press yields a single mappedKey event.
     */
    private static boolean keyPending;

    public static int pendingCount;

    /**
     * Frame counter that several states use as a timer; reset to 0 on entering states 0, 1, 5 and
     * 11.
     */
    private static int stateFrames = 0;

    public static int tickCount;

    private static Image splashImage = null;

    private static Image logoImage = null;

    private static Image backBuffer = null;

    /**
     * Shown instead of the game while the canvas is wider than it is tall.
     */
    private Image warningImage = null;

    private static boolean landscape = false;

    private static Image padImage = null;

    public static FontMap fontMap;

    /**
     * Holds four soft-key frames side by side; softKeyWidth is a quarter of its width.
     */
    private static Image softKeyImage = null;

    public static int softKeyWidth;

    public static int softKeyHeight;

    /**
     * Frame index into softKeyImage for each soft key, or -1 to hide that key.
     */
    private static int leftSoftKey;

    private static int rightSoftKey;

    /**
     * Soft-key frames saved when the pause menu opens and put back by restoreSoftKeys.
     */
    private static int savedLeftKey;

    private static int savedRightKey;

    public static int gmgMode;

    public static String gmgUrl;

    private static boolean hasRecord;

    /**
     * Asks the next paint in state 2 to open the pause menu; set by forceRepaint, pauseGame and a
     * long gap between frames.
     */
    private static boolean pauseRequested;

    /**
     * While true, applyPendingState does nothing and a queued change resumes the menu screen
     * instead of releasing the old state's resources.
     */
    public static boolean suspended;

    public static boolean touchActive;

    static ObmeBex midlet;

    static boolean pendingReset;

    /**
     * Centre and touch radius of each drawn soft key; paint sets all of them to -1 each frame
     * before drawing, so a hidden key cannot be hit.
     */
    static boolean moveLocked;

    private static int leftKeyX;

    private static int leftKeyY;

    private static int leftKeyRadius;

    private static int rightKeyX;

    private static int rightKeyY;

    private static int rightKeyRadius;

    public static boolean hasFocus;

    /**
     * Axis locks for swipes: once one axis fires, the other is blocked until clearInput clears
     * both flags.
     */
    private static boolean horizontalSwipe = false;

    private static boolean verticalSwipe = false;

    public static boolean keyHeld = false;

    public static boolean touchHeld = false;

    /**
     * X offset of each soft key's frame in softKeyImage, or -1 when that key is not drawn; the hit
     * tests check it first.
     */
    private static int leftKeyFrameX = -1;

    private static int rightKeyFrameX = -1;

    public static IconSet iconSet;

    private MenuScreen menuScreen;

    public static int menuChoice;

    private static boolean restartMusic;

    private static int resetX;

    private static int resetY;

    /**
     * Indexed as [group][row][entry]; the three groups hold the same four rows, which differ only
     * in their last entry.
     */
    public static int[][][] sequenceTable = {
        {
            {15, 11, 0, 24, 4, 17, 27, 32},
            {15, 11, 0, 24, 4, 17, 27, 33},
            {15, 11, 0, 24, 4, 17, 27, 34},
            {15, 11, 0, 24, 4, 17, 27, 35}
        },
        {
            {15, 11, 0, 24, 4, 17, 27, 32},
            {15, 11, 0, 24, 4, 17, 27, 33},
            {15, 11, 0, 24, 4, 17, 27, 34},
            {15, 11, 0, 24, 4, 17, 27, 35}
        },
        {
            {15, 11, 0, 24, 4, 17, 27, 32},
            {15, 11, 0, 24, 4, 17, 27, 33},
            {15, 11, 0, 24, 4, 17, 27, 34},
            {15, 11, 0, 24, 4, 17, 27, 35}
    }
    };

    public static String languageCode;

    public static boolean optionFlag;

    public static boolean extraFlag;

    /**
     * Three slots, each with five scores and names; initGame fills defaults before Settings.load
     * runs.
     */
    public static boolean[] slotEnabled = new boolean[3];

    public static int[] slotValue = new int[3];

    public static int[] slotCount = new int[3];

    public static int[][] slotScores = new int[3][5];

    public static String[][] slotNames = new String[3][5];

    public static String loadError;

    /**
     * Last pointer position written to moveHistory, so repeated presses at one spot are recorded
     * once.
     */
    private static int lastMouseX = 0;

    private static int lastMouseY = 0;

    /**
     * 2048 acts as an off-screen position that is far from any soft-key centre on screens smaller
     * than 2048 pixels.
     */
    public static int mouseX = 0;

    public static int mouseY = 0;

    /**
     * Step since the previous drag event; it decides whether a drag reads as vertical.
     */
    public static int dragDy = 0;

    private static int dragDx = 0;

    /**
     * Tap detection state: tapToggle says whether the next press starts a pair, and the times hold
     * the pair's presses.
     */
    private static boolean tapToggle = false;

    private static boolean tapDetected = false;

    private static long firstTapTime = 0L;

    private static long secondTapTime = 0L;

    private static long nowMillis = 0L;

    private static long lastPressTime = 0L;

    /**
     * Point a swipe is measured from; each axis moves to the pointer whenever that axis crosses
     * the step threshold.
     */
    public static int anchorX = 0;

    private static int anchorY = 0;

    private static int deltaY = 0;

    private static int deltaX = 0;

    private static boolean dragLocked = false;

    private static boolean dragFlag = false;

    /**
     * Ring of 16 x,y pairs of pointer press positions; historyIndex names the next pair to
     * overwrite.
     */
    private static int[] moveHistory = new int[32];

    private static int historyIndex = 0;

    public static String[] labels;
    static {
        labels = null;
    }

    /**
     * Non-empty lines of the language list file; langEntries holds copies of them and langCount
     * their number.
     */
    private static Vector langLines;

    private static int langCount;

    public static String[] langEntries;

    /**
     * Splash label state: splashActive enables the label overlay, splashTicker picks scrolling
     * over a box, and splashPhase 2 ends the splash.
     */
    private static boolean splashActive = false;

    private static boolean splashBlink;

    private static boolean splashHighlight;

    private static boolean splashTicker;

    private static int labelId;

    private static int lastLabelId;

    private static int skipKey;

    /**
     * Pixels the ticker text has moved; with labelWidth it decides when the scroll starts over.
     */
    private static int splashPhase;

    private static int tickerOffset;

    private static int labelWidth;

    /**
     * A permutation of 0 to 24 and a weight for each entry, built by shuffleTable.
     */
    public static int[] shuffleOrder;

    public static int[] shuffleWeights;

    /**
     * Builds the canvas and, through applyPendingState with nextState 1, enters the logo state
     * before any paint; initialized is set last so paint ignores calls made during construction.
     */
    public GameCanvas(ObmeBex midlet) {
        super(midlet);
        GameCanvas.midlet = midlet;
        Resources.init(1);
        Util.init();
        pauseRequested = false;
        suspended = false;
        // Width and height are read only after full-screen mode is set, so they measure the
        // full-screen area.
        canvas.setFullScreenMode(false);
        canvas.setFullScreenMode(true);
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();
        this.warningImage = loadImage("/warning_landscape.png");
        setSoftKeys(-1, -1);
        // Pointer fields start at the off-screen sentinel so no soft key counts as touched before
        // the first press.
        mouseX = 2048;
        mouseY = 2048;
        dragDy = 0;
        dragDx = 0;
        dragLocked = false;
        dragFlag = false;
        anchorX = 2048;
        anchorY = 2048;
        deltaY = 0;
        deltaX = 0;
        lastMouseX = 0;
        lastMouseY = 0;
        prevRawKey = 0;
        prevMappedKey = 0;
        keyPending = false;
        rawKey = 0;
        mappedKey = 0;
        optionFlag = false;
        nextState = 1;
        stateFrames = 0;
        applyPendingState();
        lastActivityTime = -1L;
        initialized = true;
    }

    /**
     * Re-reads the size after a resize in the same way as the constructor.
     */
    public final void onResize() {
        canvas.setFullScreenMode(false);
        canvas.setFullScreenMode(true);
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();
        canvas.schedule(70, 1);
    }

    /**
     * Repaints and also asks state 2 to open the pause menu.
     */
    public static void forceRepaint() {
        canvas.refresh();
        pauseRequested = true;
    }

    public static void repaintCanvas() {
        canvas.refresh();
    }

    /**
     * Landscape is width greater than height; sound stops on entering it, and the pad strip is
     * taken off the usable height.
     */
    public final void updateLayout() {
        screenWidth = canvas.getWidth();
        fullHeight = screenHeight = canvas.getHeight();
        if (screenWidth > screenHeight) {
            landscape = true;
            Sound.stopAll();
        } else {
            landscape = false;
        }
        screenHeight -= padHeight;
    }

    /**
     * Gives null when the property read throws, which initGame treats the same as an absent
     * property.
     */
    private static String readWapLink() {
        try {
            return midlet.getAppProperty("WAP-LINK");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds the name, a line break, then V and the version; a null property is appended as the
     * text null, and an exception gives the fixed fallback.
     */
    public static String getAppTitle() {
        try {
            String name = midlet.getAppProperty("MIDlet-Name");
            String version = midlet.getAppProperty("MIDlet-Version");
            return new StringBuffer().append(name).append("\n").append("V").append(version).toString();
        } catch (Exception e) {
            return "00.00.00";
        }
    }

    /**
     * Starts the request on its own thread and returns true without waiting for it.
     */
    public static boolean startRequest(String url) {
        new RequestThread(url).start();
        return true;
    }

    /**
     * Records a key press: rawKey is set on every press, mappedKey only when keyPending allows it.
     * The number keys in the switches below are replaced by the same game codes in both fields.
     */
    public final void onKeyPressed(int key) {
        rawKey = key;
        keyHeld = true;
        if (keyPending) {
            mappedKey = key;
            keyPending = false;
            // number keys 2/4/5/6/8 act as directions and fire
            switch (key) {
                case 50:
                    mappedKey = 5991;
                    break;
                case 52:
                    mappedKey = 5993;
                    break;
                case 53:
                    mappedKey = -5;
                    break;
                case 54:
                    mappedKey = 5994;
                    break;
                case 56:
                    mappedKey = 5992;
                    break;
                default:
                    break;
            }
        }
        // rawKey gets the same translation as mappedKey, pending or not.
        switch (key) {
            case 50:
                rawKey = 5991;
                break;
            case 52:
                rawKey = 5993;
                break;
            case 53:
                rawKey = -5;
                break;
            case 54:
                rawKey = 5994;
                break;
            case 56:
                rawKey = 5992;
                break;
            default:
                break;
        }
        // In landscape every key field is cleared, so no state sees input while the warning is
        // shown.
        if (landscape) {
            prevMappedKey = 0;
            prevRawKey = 0;
            mappedKey = 0;
            rawKey = 0;
        }
    }

    public final void onHide() {
    }

    /**
     * Clearing rawKey ends the held state, and keyPending lets the next press produce a new
     * mappedKey.
     */
    public final void onKeyReleased() {
        keyHeld = false;
        rawKey = 0;
        keyPending = true;
        mappedKey = 0;
    }

    /**
     * Records a press: the pointer position, a hit on a pad region, tap timing and the press
     * history.
     */
    public final void onPointerPressed(int x, int y) {
        touchActive = true;
        mouseX = x;
        mouseY = y;
        anchorX = x;
        anchorY = y;
        // A press on the pad sets both key fields to that region's code; a press outside every
        // region clears them.
        if (padRegions != null) {
            // each pad region: x, y, width, height, key code
            int count = (padRegions.length - 1) / 5;
            int padTop = canvas.getHeight() - padHeight;
            int index = 1;
            mappedKey = 0;
            rawKey = 0;
            // The first region containing the pointer wins, checked in stored order.
            for (int region = 0; region < count; region++) {
                int left = 0 + padRegions[index];
                int top = padTop + padRegions[index + 1];
                if (Util.pointerIn(left, left + padRegions[index + 2], top, top + padRegions[index + 3])) {
                    mappedKey = padRegions[index + 4];
                    rawKey = padRegions[index + 4];
                    break;
                }
                index += 5;
            }
        }
        nowMillis = System.currentTimeMillis();
        // lastPressTime moves only when more than 450 ms have passed, so a burst of quick presses
        // keeps its first time. Presses at 1000 and 1200 ms give a gap of 200, under 300, and set
        // tapDetected; presses at 1000 and 1350 ms give 350, so no tap.
        if (Util.abs((int) (lastPressTime - nowMillis)) > 450) {
            tapToggle = true;
            lastPressTime = nowMillis;
        }
        // two presses within 300 ms count as a tap
        if (tapToggle) {
            firstTapTime = nowMillis;
            tapToggle = false;
        } else {
            secondTapTime = nowMillis;
            tapToggle = true;
            if ((nowMillis = Util.abs((int) (secondTapTime - firstTapTime))) < 300L) {
                tapDetected = true;
            }
        }
        // The ring keeps 16 positions; historyIndex wraps with & 15, so the 17th new position
        // overwrites the first.
        if (lastMouseX != mouseX || lastMouseY != mouseY) {
            lastMouseX = mouseX;
            lastMouseY = mouseY;
            moveHistory[historyIndex << 1] = mouseX;
            moveHistory[(historyIndex << 1) + 1] = mouseY;
            historyIndex = ++historyIndex & 15;
        }
    }

    /**
     * Moves the pointer back to the off-screen sentinel and drops any drag and tap, so later hit
     * tests and isTapped fail.
     */
    public static void resetPointer() {
        keyHeld = false;
        mouseX = 2048;
        mouseY = 2048;
        dragDy = 0;
        dragDx = 0;
        dragLocked = false;
        dragFlag = false;
        tapDetected = false;
        touchActive = false;
    }

    /**
     * Clears pointer, swipe locks and both key fields, unlike resetPointer which leaves the key
     * fields and swipe locks alone.
     */
    public final void clearInput() {
        touchActive = false;
        resetPointer();
        verticalSwipe = false;
        horizontalSwipe = false;
        mappedKey = 0;
        rawKey = 0;
        dragLocked = false;
        dragFlag = false;
    }

    /**
     * Turns drags into direction codes in mappedKey, one code each time the pointer moves a step
     * (24 pixels, or 10 on layout 203) away from the anchor.
     */
    public final void onPointerDragged(int x, int y) {
        // The step is taken before the input lock check; while the lock holds mouseX is not
        // updated, so the step grows from the last accepted position.
        dragDx = mouseX - x;
        dragDy = mouseY - y;
        if (Scene.inputLocked) {
            return;
        }
        mouseX = x;
        mouseY = y;
        deltaX = anchorX - x;
        deltaY = anchorY - y;
        int dx = deltaX;
        int dy = deltaY;
        int distanceX = Util.abs(dx);
        int distanceY = Util.abs(dy);
        int directionX = dx > 0 ? 1 : -1;
        int directionY = dy > 0 ? 1 : -1;
        boolean vertical = false;
        // The axis comes from this event's step, not from the total distance from the anchor.
        if (Math.abs(dragDy) > Math.abs(dragDx)) {
            vertical = true;
        }
        int stepsX;
        int stepsY;
        if (MenuSystem.layoutId == 203) {
            stepsX = distanceX / 10;
            stepsY = distanceY / 10;
        } else {
            stepsX = distanceX / 24;
            stepsY = distanceY / 24;
        }
        // Example: anchorX 100 and x 70 give deltaX 30, one step with direction 1, so mappedKey
        // becomes 5994 and the anchor moves to 70; a move from 100 to 130 gives 5993 instead.
        if (stepsX > 0 && directionX == -1) {
            if (!vertical && !verticalSwipe) {
                mappedKey = 5993;
                horizontalSwipe = true;
                // A swipe ends touchActive, except in state 2 when the swipe's anchor lies below
                // the top quarter of the screen.
                if (screenState != 2 || anchorY <= screenHeight >> 2) {
                    touchActive = false;
                }
            }
            anchorX = x;
        } else if (stepsX > 0 && directionX == 1) {
            if (!vertical && !verticalSwipe) {
                mappedKey = 5994;
                horizontalSwipe = true;
                if (screenState != 2 || anchorY <= screenHeight >> 2) {
                    touchActive = false;
                }
            }
            anchorX = x;
        }
        // Moving down gives 5992 and moving up gives 5991; the anchor's y moves even when the axis
        // lock stops the code from being set.
        if (stepsY > 0 && directionY == -1) {
            if (vertical && !horizontalSwipe) {
                mappedKey = 5992;
                verticalSwipe = true;
                if (screenState != 2 || anchorY <= screenHeight >> 2) {
                    touchActive = false;
                }
            }
            anchorY = y;
            return;
        }
        if (stepsY > 0 && directionY == 1) {
            if (vertical && !horizontalSwipe) {
                mappedKey = 5991;
                verticalSwipe = true;
                if (screenState != 2 || anchorY <= screenHeight >> 2) {
                    touchActive = false;
                }
            }
            anchorY = y;
        }
    }

    /**
     * Re-reads the size; while the system menu is open with a reset pending, it asks the next
     * paint to restart music.
     */
    public final void refreshSize() {
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight() - padHeight;
        if (screenState == 4 && pendingReset) {
            restartMusic = true;
            resetX = 0;
            resetY = 0;
        }
    }

    /**
     * Stops sound, marks music for a restart in the same case as refreshSize, and asks state 2 to
     * open the pause menu.
     */
    public final void pauseGame() {
        Sound.stopAll();
        if (screenState == 4 && pendingReset) {
            restartMusic = true;
            resetX = 0;
            resetY = 0;
        }
        pauseRequested = true;
    }

    /**
     * Runs one frame. The order matters: the queued state is applied first, the current state then
     * picks the next one and draws, then come the cleanup for a change, soft keys, the label
     * overlay, the pad strip and the pause check. The back buffer is copied to the screen last,
     * with pad highlights drawn over it.
     */
    public final void paint(Graphics graphics) {
        if (!initialized) {
            return;
        }
        screenWidth = canvas.getWidth();
        fullHeight = screenHeight = canvas.getHeight();
        screenHeight -= padHeight;
        if (screenWidth > fullHeight) {
            landscape = true;
        } else {
            landscape = false;
        }
        // In landscape only the warning is drawn, and pauseGame makes state 2 open the pause menu
        // once the screen is upright again.
        if (landscape) {
            int width = canvas.getWidth();
            int height = canvas.getHeight();
            Util.setClip(graphics, 0, 0, width, height);
            Util.fillColoredRect(graphics, 0, 0, width, height, 0);
            Util.drawCentered(graphics, warningImage, screenWidth, screenHeight);
            pauseGame();
            return;
        }
        Graphics screen = graphics;
        // Created once, at the canvas size seen on the first upright paint.
        if (backBuffer == null) {
            backBuffer = Image.createImage(canvas.getWidth(), canvas.getHeight());
        }
        if (backBuffer != null) {
            graphics = backBuffer.getGraphics();
        }
        // mappedKey is cleared after its copy, so each press reaches screens for a single frame.
        prevMappedKey = mappedKey;
        prevRawKey = rawKey;
        mappedKey = 0;
        applyPendingState();
        int next;
        update: switch (screenState) {
            case 0:
                // Waits 56 frames, then shows menu 7 if Settings.load reported a saved record, or
                // menu 6 otherwise.
                next = stateFrames >= 56 ? hasRecord ? 7 : 6 : -1;
                break;
            case 1:
                // Entered with stateFrames 0, the logo shows for frames 0, 1 and 2; the third
                // frame picks state 11.
                next = stateFrames >= 2 ? 11 : -1;
                break;
            case 2:
                // The menu screen returns its own next state, or -1 to stay.
                next = menuScreen.update();
                break;
            case 3:
                next = 1;
                break;
            case 4: {
                int choice;
                if ((choice = MenuSystem.poll()) != -1) {
                    pauseRequested = false;
                    switch (choice) {
                        // With MenuSystem.mode 1 the system menu stays open showing menu 13;
                        // otherwise game data is reset and the menu screen starts again.
                        case 100:
                            menuChoice = 100;
                            if (MenuSystem.mode == 1) {
                                MenuSystem.keepOpen = true;
                                MenuSystem.prepare(13);
                                MenuSystem.open(13);
                                next = 4;
                                break update;
                            }
                            GameData.reset();
                            Util.cleanup();
                            next = 2;
                            break update;
                        // Restarts from stage 0 with 10 lives and zero score and bonus.
                        case 101:
                            menuChoice = 101;
                            Progress.lives = 10;
                            GameData.stage = 0;
                            Progress.score = 0;
                            Progress.bonus = 0;
                            Util.cleanup();
                            next = 2;
                            break update;
                        // Restores game data and drops the current menu screen, so applying state
                        // 2 builds a new one.
                        case 102:
                            suspended = false;
                            nextState = 2;
                            MenuSystem.keepOpen = false;
                            MenuSystem.prepare(1);
                            MenuSystem.open(1);
                            GameData.restore();
                            stopMenu();
                            next = 2;
                            break update;
                        // Quitting falls through to next = -1 below.
                        case 131:
                            midlet.quit();
                            break;
                        // Going back to state 2 while suspended means applyPendingState skips
                        // startMenu, and the change at the end of paint resumes the existing menu
                        // screen. From any other state the choice does nothing more.
                        case 133:
                            suspended = true;
                            if (previousState == 2) {
                                nextState = 2;
                                screenState = 2;
                                restoreSoftKeys();
                                next = 2;
                                break update;
                            }
                            break;
                        // screenState is set to 2 but state 4 is queued with keepOpen set, so this
                        // frame's cleanup stops the menu screen and the next paint keeps menu 1
                        // open.
                        case 134:
                            suspended = false;
                            nextState = 4;
                            screenState = 2;
                            MenuSystem.keepOpen = true;
                            MenuSystem.prepare(1);
                            MenuSystem.open(1);
                            MenuSystem.reset();
                            next = 4;
                            break update;
                        // Stops the menu screen and stays on the system menu.
                        case 136:
                            suspended = false;
                            nextState = 4;
                            screenState = 4;
                            stopMenu();
                            next = 4;
                            break update;
                        // Resets both game data and progress, then restarts the menu screen.
                        case 137:
                            GameData.reset();
                            Progress.reset();
                            next = 2;
                            break update;
                        default:
                            break;
                    }
                }
                // Reached when no choice is ready or a choice leads nowhere.
                next = -1;
                break;
            }
            case 5:
                // A tap, or the splash skip that sets phase 2, leads to the system menu.
                next = isTapped() ? 4 : splashPhase == 2 ? 4 : -1;
                break;
            case 6:
                next = MenuSystem.poll() != -1 ? 7 : -1;
                break;
            case 7:
                next = MenuSystem.poll() != -1 ? 5 : -1;
                break;
            case 8:
                next = -1;
                break;
            // stateFrames also rises in the drawing step below, so it grows by 2 per frame here:
            // from 0 it passes 56 on the 30th frame of this state.
            case 11:
                next = stateFrames > 56 ? 0 : -1;
                break;
            default:
                next = -1;
                break;
        }
        nextState = next;
        switch (screenState) {
            case 1:
                Util.setColor(graphics, 0);
                Util.fillRect(graphics, 0, 0, canvas.getWidth(), canvas.getHeight());
                Util.drawCentered(graphics, logoImage, canvas.getWidth(), canvas.getHeight());
                break;
            case 2:
                menuScreen.draw(graphics);
                break;
            case 4:
                MenuSystem.draw(graphics);
                break;
            case 5: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                Util.drawImage(graphics, splashImage, (screenWidth - Util.imageWidth(splashImage)) / 2,
                        (screenHeight - Util.imageHeight(splashImage)) / 2);
                int margin = screenHeight / 100;
                Util.drawAnchored(graphics, MenuSystem.progressImage, screenWidth, margin);
                break;
            }
            case 6:
                MenuSystem.draw(graphics);
                break;
            case 7:
                MenuSystem.draw(graphics);
                break;
            case 11:
                Util.setColor(graphics, 0);
                Util.fillRect(graphics, 0, 0, canvas.getWidth(), canvas.getHeight());
                Util.drawCentered(graphics, logoImage, canvas.getWidth(), canvas.getHeight());
                stateFrames++;
                break;
            default:
                break;
        }
        // Cleanup runs only on a change and uses screenState, which is still the state being left.
        if (nextState != -1) {
            tapDetected = false;
            tapToggle = true;
            resetPointer();
            if (suspended) {
                if (menuScreen != null) {
                    MenuScreen.resume();
                }
            } else {
                // release what the state being left used
                switch (screenState) {
                    case 0:
                        logoImage = null;
                        break;
                    case 1:
                        // Leaving the first logo state runs all one-time loading and prepares menu
                        // 6.
                        initGame();
                        MenuSystem.prepare(6);
                        break;
                    case 2:
                        stopMenu();
                        break;
                    case 5:
                        splashImage = null;
                        break;
                    case 6:
                        Settings.save();
                        break;
                    case 7:
                        setSoftKeys(-1, -1);
                        break;
                    case 11:
                        logoImage = null;
                        stateFrames = 0;
                        break;
                    case 12:
                        stopMenu();
                        break;
                    default:
                        break;
                }
            }
        }
        // The logo and wait states show no soft keys; elsewhere both are redrawn from leftSoftKey
        // and rightSoftKey each frame.
        if (screenState != 1 && screenState != 0) {
            leftKeyX = -1;
            leftKeyY = -1;
            leftKeyRadius = -1;
            rightKeyX = -1;
            rightKeyY = -1;
            rightKeyRadius = -1;
            leftKeyFrameX = -1;
            rightKeyFrameX = -1;
            if (leftSoftKey != -1 || rightSoftKey != -1) {
                if (leftSoftKey != -1) {
                    leftKeyFrameX = leftSoftKey * softKeyWidth;
                }
                if (rightSoftKey != -1) {
                    rightKeyFrameX = rightSoftKey * softKeyWidth;
                }
                // Example: screenWidth 240, screenHeight 280 and a 40 by 30 frame give keyTop 248
                // and keyRight 196; the left key is drawn at the right edge with centre (216,
                // 263), and the right key at x 4 with centre (24, 263).
                int keyTop = screenHeight - softKeyHeight - 2;
                int keyRight = screenWidth - softKeyWidth - 4;
                if (leftKeyFrameX != -1) {
                    Util.drawRegion(graphics, softKeyImage, keyRight, keyTop, leftKeyFrameX, 0, softKeyWidth, softKeyHeight);
                    leftKeyX = keyRight + softKeyWidth / 2;
                    leftKeyY = keyTop + softKeyHeight / 2;
                    leftKeyRadius = 32;
                }
                if (rightKeyFrameX != -1) {
                    Util.drawRegion(graphics, softKeyImage, 4, keyTop, rightKeyFrameX, 0, softKeyWidth, softKeyHeight);
                    rightKeyX = 4 + softKeyWidth / 2;
                    rightKeyY = keyTop + softKeyHeight / 2;
                    rightKeyRadius = 32;
                }
            }
        }
        // Sound.enabled is cleared in every state but 2.
        if (screenState != 2) {
            Sound.enabled = false;
        }
        // The label overlay is drawn only in states 2, 5 and 10 while splashActive is set.
        if (screenState == 2 || screenState == 5 || screenState == 10) {
            if (splashActive) {
                if (splashHighlight) {
                    fontMap.highlight = true;
                }
                if (splashTicker) {
                    // Example: width 240 and softKeyWidth 40 give a half width of 120 - 68 = 52,
                    // capped at the banner width less 40; the banner then spans x 68 to 172.
                    int halfWidth = screenWidth / 2 - (softKeyWidth + 20 + 8);
                    int bannerWidth = Util.imageWidth(MenuSystem.bannerImage);
                    int bannerHeight = Util.imageHeight(MenuSystem.bannerImage);
                    if (halfWidth > bannerWidth - 40) {
                        halfWidth = bannerWidth - 40;
                    }
                    int left = screenWidth / 2 - halfWidth;
                    int top = screenHeight - fontMap.lineHeight - 2 - 48;
                    Util.drawRegion(graphics, MenuSystem.bannerImage, left, top, 0, 0, halfWidth, bannerHeight);
                    // The banner's left and right ends are drawn side by side, so a wide banner is
                    // cut down to the needed width.
                    Util.drawRegion(graphics, MenuSystem.bannerImage, left + halfWidth, top, bannerWidth - halfWidth, 0, halfWidth, bannerHeight);
                    Util.saveClip(graphics);
                    Util.setClip(graphics, left, top, halfWidth << 1, bannerHeight);
                    fontMap.drawLabel(graphics, labelId, left + (halfWidth << 1) - tickerOffset, top, false);
                    Util.restoreClip(graphics);
                    // scroll the text across the banner and start over once it has left
                    if ((tickerOffset += 2) > (halfWidth << 1) + labelWidth) {
                        tickerOffset = 0;
                    }
                } else {
                    fontMap.drawLabelBox(graphics, labelId, 0, screenHeight - fontMap.lineHeight, screenWidth, screenHeight, splashBlink);
                }
                fontMap.highlight = false;
                // Pressing skipKey (-5, fire) on the splash sets phase 2, which
                // state 5 reads as a move to state 4.
                if (skipKey != 0 && prevMappedKey == skipKey) {
                    splashPhase = 2;
                    splashActive = false;
                }
            }
        }
        // The pad strip sits below screenHeight: its upper half uses fillColor, its lower half
        // black, and padImage is drawn over both.
        if (screenState != 1 && screenState != 0 && screenState != 11) {
            Util.setClip(graphics, 0, 0, screenWidth, fullHeight);
            int padTop = fullHeight - padHeight;
            int halfPad = padHeight >> 1;
            Util.setColor(graphics, fillColor);
            Util.fillRect(graphics, 0, padTop, screenWidth, halfPad);
            Util.setColor(graphics, 0);
            Util.fillRect(graphics, 0, padTop + halfPad, screenWidth, halfPad);
            Util.drawImage(graphics, padImage, 0, padTop);
        }
        // The default is set after the strip is drawn, so the state 2 override below shows on the
        // next frame.
        fillColor = 2851265;
        fillMode = 0;
        // Only state 2 can open the pause menu, and it does so directly rather than through
        // nextState.
        if (screenState == 2) {
            if (Device.model == 1025) {
                fillColor = 0;
            }
            boolean openMenu = false;
            // On model 1025 the right soft key needs a tap within its radius, or key -6; elsewhere
            // isRightKeyHit accepts key -6 or any pointer position inside the radius.
            if (Device.model == 1025) {
                if ((rightKeyFrameX != -1 && Util.distance(rightKeyX - mouseX, rightKeyY - mouseY) <= rightKeyRadius && isTapped())
                        || pauseRequested || prevMappedKey == 6002 || prevMappedKey == -6) {
                    openMenu = true;
                }
            } else if (isRightKeyHit() || pauseRequested || prevMappedKey == 6002) {
                openMenu = true;
            }
            // The switch bypasses applyPendingState, so menu 10 opens instead of menu 0, and
            // suspended keeps the menu screen alive for choice 133.
            if (openMenu) {
                savedLeftKey = leftSoftKey;
                savedRightKey = rightSoftKey;
                previousState = screenState;
                nextState = -1;
                screenState = 4;
                MenuSystem.prepare(10);
                MenuSystem.open(10);
                suspended = true;
                Sound.stopAll();
                pauseRequested = false;
                tapDetected = false;
                tapToggle = true;
                resetPointer();
            }
        }
        // Counted after the change check, so a new state starts with stateFrames at 1 unless
        // applyPendingState resets it.
        stateFrames++;
        tickCount++;
        // a long gap between frames means the game was interrupted
        if (lastActivityTime != -1L && System.currentTimeMillis() - lastActivityTime >= 4000L) {
            pauseRequested = true;
        }
        lastActivityTime = System.currentTimeMillis();
        // Set by pauseGame or refreshSize while a reset is pending, and handled once here.
        if (restartMusic) {
            restartMusic = false;
            Sound.play(0, -1);
        }
        if (backBuffer != null) {
            Util.drawImage(screen, backBuffer, 0, 0);
        }
        // The highlight is drawn on the screen, not the back buffer, so it lasts only one frame.
        if (screen != null && padRegions != null) {
            int count = (padRegions.length - 1) / 5;
            int padTop = screenHeight;
            int index = 1;
            for (int region = 0; region < count; region++) {
                int left = 0 + padRegions[index];
                int top = padTop + padRegions[index + 1];
                int width = padRegions[index + 2];
                int height = padRegions[index + 3];
                if (Util.pointerIn(left, left + width, top, top + height) && touchActive) {
                    Util.fillColoredRect(screen, left, top, width, height, 16509400);
                }
                index += 5;
            }
        }
        // Any tap left unused this frame is dropped so it cannot act on a later frame.
        clearTap();
    }

    /**
     * Applies nextState: resets pointer and tap input, loads or prepares what the new state needs,
     * then clears every key field and sets keyPending so the new state starts with no input
     * carried over.
     */
    private synchronized void applyPendingState() {
        // While suspended, queued changes are not applied here.
        if (suspended) {
            return;
        }
        if (nextState == -1) {
            return;
        }
        tapDetected = false;
        tapToggle = true;
        resetPointer();
        switch (nextState) {
            case 0:
                stateFrames = 0;
                break;
            case 1:
                logoImage = loadImage("/logo.png");
                stateFrames = 0;
                break;
            case 2:
                startMenu();
                break;
            // State 4 opens menu 0 unless a caller set keepOpen to keep the menu it already
            // opened; keepOpen is cleared either way.
            case 4:
                pendingReset = true;
                if (!MenuSystem.keepOpen) {
                    MenuSystem.prepare(0);
                    MenuSystem.open(0);
                }
                MenuSystem.keepOpen = false;
                break;
            case 5:
                // Loads the splash image and progress image, then sets up the label overlay with
                // fire (-5) as the skip key and no soft keys.
                splashImage = loadImage("/splash.png");
                MenuSystem.progressImage = Util.loadPackedImage(14, 4);
                stateFrames = 0;
                // The label id and ticker offset are reset only when the label changes from
                // the last one shown, so coming back to the splash keeps the ticker where it was.
                if (30 != lastLabelId) {
                    tickerOffset = 0;
                    labelId = 30;
                    lastLabelId = 30;
                }
                labelWidth = fontMap.textWidth(getLabel(labelId).toCharArray());
                skipKey = -5;
                splashBlink = false;
                splashHighlight = false;
                splashTicker = false;
                splashBlink = true;
                splashHighlight = true;
                splashActive = true;
                splashPhase = 1;
                setSoftKeys(-1, -1);
                break;
            case 6:
                MenuSystem.prepare(6);
                MenuSystem.open(6);
                setSoftKeys(0, -1);
                break;
            case 7:
                MenuSystem.prepare(7);
                MenuSystem.open(7);
                setSoftKeys(0, -1);
                break;
            case 11:
                stateFrames = 0;
                MenuSystem.prepare(6);
                break;
            case 12:
                startMenu();
                break;
            default:
                break;
        }
        // nextState returns to -1, so a change is applied only once.
        screenState = nextState;
        nextState = -1;
        prevRawKey = 0;
        prevMappedKey = 0;
        rawKey = 0;
        mappedKey = 0;
        keyPending = true;
    }

    /**
     * True when the left key is drawn and either key -7 was pressed this frame or the pointer lies
     * within its radius of the key's centre.
     */
    public static boolean isLeftKeyHit() {
        if (leftKeyFrameX != -1) {
            if (prevMappedKey == -7) {
                return true;
            }
            if (Util.distance(leftKeyX - mouseX, leftKeyY - mouseY) <= leftKeyRadius) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same test as isLeftKeyHit for the right key, with key -6.
     */
    public static boolean isRightKeyHit() {
        if (rightKeyFrameX != -1) {
            if (prevMappedKey == -6) {
                return true;
            }
            if (Util.distance(rightKeyX - mouseX, rightKeyY - mouseY) <= rightKeyRadius) {
                return true;
            }
        }
        return false;
    }

    /**
     * True from a fast double press until clearTap runs at the end of paint.
     */
    public static boolean isTapped() {
        if (tapDetected) {
            return true;
        }
        return false;
    }

    /**
     * Resets every tap time, but only when a tap was detected, so a half-finished pair survives.
     */
    public static void clearTap() {
        if (tapDetected) {
            tapDetected = false;
            tapToggle = true;
            firstTapTime = 0L;
            secondTapTime = 0L;
            nowMillis = 0L;
            lastPressTime = 0L;
        }
    }

    /**
     * Always false.
     */
    public static boolean isLocked() {
        return false;
    }

    public static boolean isMuted() {
        return false;
    }

    public final void onShow() {
    }

    /**
     * Builds a new menu screen sized to the area above the pad, centres the swipe anchor and
     * clears any pause or reset request.
     */
    private void startMenu() {
        Util.cleanup();
        anchorX = screenWidth >> 1;
        menuScreen = new MenuScreen();
        menuScreen.setSize(screenWidth, screenHeight);
        menuScreen.init();
        pauseRequested = false;
        pendingReset = false;
    }

    /**
     * Destroys the current menu screen and clears the reference, so later code must build a new
     * one through startMenu.
     */
    private void stopMenu() {
        menuScreen.destroy();
        menuScreen = null;
        Util.cleanup();
    }

    /**
     * Gives null instead of throwing when the image cannot be created.
     */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    public static void releaseResources() {
    }

    public static void setSoftKeys(int left, int right) {
        leftSoftKey = left;
        rightSoftKey = right;
    }

    /**
     * Puts back the frames saved when the pause menu opened.
     */
    static void restoreSoftKeys() {
        leftSoftKey = savedLeftKey;
        rightSoftKey = savedRightKey;
    }

    /**
     * Drops the old labels, then reads a big-endian 16-bit count followed by that many strings. On
     * any failure languageCode and the saved settings stay unchanged, and labels may be null,
     * which makes getLabel return its fallback.
     */
    public static void loadLanguage(String code) {
        if (labels != null) {
            int length = labels.length;
            for (int i = 0; i < length; i++) {
                labels[i] = null;
            }
            labels = null;
        }

        try {
            InputStream stream = Resources.open(new StringBuffer().append("/LG_").append(code).toString());
            DataInputStream input = new DataInputStream(stream);
            // For example the bytes 0x01 0x02 give (1 << 8) | 2 = 258 labels.
            int count = (input.read() & 0xff) << 8 | input.read() & 0xff;
            labels = new String[count];
            for (int i = 0; i < count; i++) {
                labels[i] = readString(input);
            }
            input.close();
            languageCode = code;
            Settings.save();
        } catch (Exception e) {
        }
    }

    /**
     * Reads a big-endian 16-bit length, then one byte per character, so each character is a value
     * from 0 to 255; an exception gives an empty string.
     */
    private static String readString(DataInputStream input) {
        try {
            StringBuffer buffer = new StringBuffer(256);
            int length = (input.read() & 0xff) << 8 | input.read() & 0xff;
            for (int i = 0; i < length; i++) {
                buffer.append((char) input.read());
            }
            return new String(buffer);
        } catch (Exception e) {
            return new String("");
        }
    }

    /**
     * A missing array or out-of-range index gives the fallback text instead of an exception.
     */
    public static String getLabel(int index) {
        try {
            return labels[index];
        } catch (Exception e) {
            return ".?.";
        }
    }

    /**
     * Splits the list file into lines on CR and LF, skipping empty lines, so a CR LF pair ends a
     * single line; for example EN CR LF FR gives two entries.
     */
    private static void loadLangFile() {
        try {
            langLines = new Vector();
            InputStream stream = Resources.open("/lang.ini");
            StringBuffer buffer = new StringBuffer();
            int read;
            // The loop stops at end of stream (-1) and also at a zero byte. A final line with no
            // trailing line break is added after the loop.
            while ((read = stream.read()) > 0) {
                if (read != 13 && read != 10) {
                    buffer.append((char) read);
                    continue;
                }
                if (buffer.length() != 0) {
                    langLines.addElement(buffer.toString());
                    buffer.delete(0, buffer.length());
                }
            }
            if (buffer.length() != 0) {
                langLines.addElement(buffer.toString());
            }
            stream.close();
            langEntries = new String[langCount = langLines.size()];
            for (int i = 0; i < langCount; i++) {
                langEntries[i] = new String((String) langLines.elementAt(i));
            }
        } catch (Exception e) {
            // On failure langCount is 1 and langEntries keeps its old value.
            langCount = 1;
        }
    }

    /**
     * lastLabelId -1 makes the next splash entry restart the ticker from offset 0.
     */
    public static void resetSplash() {
        splashActive = false;
        splashPhase = 0;
        labelId = 0;
        lastLabelId = -1;
        tickerOffset = 0;
    }

    /**
     * Reads the pad from a resource block: a one-byte region count, then for each region four
     * unsigned 16-bit values and a 32-bit key code, then the pad image. Fields change only when
     * every read succeeds; otherwise it returns false and the pad stays off.
     */
    private static boolean loadVirtualPad() {
        int[] regions;
        try {
            byte[] data = Resources.readBlock(3, 1);
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            DataInputStream input = new DataInputStream(stream);
            int count = input.readByte() & 0xff;
            int position = 0;
            regions = new int[count * 5 + 1];
            regions[position++] = 1;
            // key codes stored in the pad data and the codes the game uses for them
            int[] padCodes = {-8, -6, 6002, -2, -3, -4, -1, -5, 6001, -7, 6004, 6003};
            int[] gameCodes = {-9, -6, 6002, 5992, 5993, 5994, 5991, -5, 6001, -7, 6004, 6003};
            for (int region = 0; region < count; region++) {
                regions[position++] = input.readShort() & 0xffff;
                regions[position++] = input.readShort() & 0xffff;
                regions[position++] = input.readShort() & 0xffff;
                regions[position++] = input.readShort() & 0xffff;
                int code = input.readInt();
                // Codes found in padCodes become the entry at the same index of gameCodes, for
                // example -2 becomes 5992; any other code is kept as stored.
                for (int i = 0; i < padCodes.length; i++) {
                    if (code == padCodes[i]) {
                        code = gameCodes[i];
                        break;
                    }
                }
                regions[position++] = code;
            }
            padImage = Image.createImage(input);
            input.close();
        } catch (Exception e) {
            return false;
        }
        padHeight = padImage.getHeight();
        padRegions = regions;
        return true;
    }

    /**
     * One-time loading run when the first logo state ends. A single try covers all steps, so a
     * failure skips the rest without notice, except the font, whose failure is recorded in
     * loadError while loading goes on.
     */
    private void initGame() {
        try {
            hasRecord = false;
            languageCode = "EN";
            optionFlag = false;
            extraFlag = false;
            slotValue[0] = 1;
            slotValue[1] = 1;
            slotValue[2] = 1;
            slotCount[0] = 1;
            slotCount[1] = 1;
            slotCount[2] = 1;
            slotEnabled[0] = true;
            slotEnabled[1] = true;
            slotEnabled[2] = true;
            for (int slot = 0; slot < 3; slot++) {
                for (int entry = 0; entry < 5; entry++) {
                    slotScores[slot][entry] = 0;
                    slotNames[slot][entry] = new String("........");
                }
            }
            // Runs after the defaults are written, so anything it assigns replaces them; its
            // result decides between menu 7 and menu 6 in state 0.
            hasRecord = Settings.load();
            GameData.reset();
            pendingReset = false;
            // The usable height shrinks by the pad image's height only when the pad loads.
            if (loadVirtualPad()) {
                padHeight = padImage.getHeight();
                fullHeight = screenHeight;
                screenHeight -= padHeight;
            }
            Sound.init();

            String link = null;
            try {
                Util.cleanup();
                link = readWapLink();
            } catch (Exception e) {
            }
            // No property gives gmgMode 0, the value no in any letter case gives 1, and any other
            // value gives 2 with that value as the URL.
            if (link != null) {
                if (link.toLowerCase().equals("no")) {
                    gmgMode = 1;
                    gmgUrl = new String("http://");
                } else {
                    gmgMode = 2;
                    gmgUrl = new String(link);
                }
            } else {
                gmgMode = 0;
                gmgUrl = new String("http://");
            }

            // Modes 1 and 2 both turn the link on.
            MenuSystem.setLinkEnabled(gmgMode > 0);
            loadLangFile();
            loadLanguage(languageCode);
            // setSoftKeys picks one of these four frames; for example a 160-pixel image gives
            // 40-pixel frames.
            softKeyWidth = Util.imageWidth(softKeyImage = loadImage("/softkey.png")) / 4;
            softKeyHeight = Util.imageHeight(softKeyImage);

            FontMap font = fontMap = new FontMap();
            String fontPath = "/font.bin";
            try {
                InputStream stream = Resources.open(fontPath);
                DataInputStream input = new DataInputStream(stream);
                font.load(input);
                input.close();
                // Images missing from the font data are filled from separate resources; the help
                // image holds five icons side by side.
                if (font.glyphImage == null) {
                    font.glyphImage = Util.loadPackedImage(15, 4);
                }
                if (font.helpImage == null) {
                    font.helpImage = loadImage("/softkey_help.png");
                }
                font.helpIconWidth = Util.imageWidth(font.helpImage) / 5;
                font.helpIconHeight = Util.imageHeight(font.helpImage);
                // Each index is -1 when charMap lacks that character.
                font.bracketIndex = font.charMap.indexOf("[");
                font.oneIndex = font.charMap.indexOf("1");
                font.twoIndex = font.charMap.indexOf("2");
                font.threeIndex = font.charMap.indexOf("3");
                font.fourIndex = font.charMap.indexOf("4");
                font.fiveIndex = font.charMap.indexOf("5");
            } catch (Exception e) {
                loadError = new StringBuffer().append("loadFontMap ").append(e.toString()).toString();
            }

            // Slots 0 to 8 and 10 are filled, slot 9 stays null, and slot 8 is passed through
            // IconSet.withAlpha with 64.
            IconSet icons = new IconSet();
            iconSet = icons;
            icons.images = new Image[11];
            icons.images[0] = Util.loadPackedImage(4, 4);
            icons.images[1] = Util.loadPackedImage(5, 4);
            icons.images[2] = Util.loadPackedImage(6, 4);
            icons.images[3] = Util.loadPackedImage(7, 4);
            icons.images[4] = Util.loadPackedImage(8, 4);
            icons.images[5] = Util.loadPackedImage(9, 4);
            icons.images[6] = Util.loadPackedImage(10, 4);
            icons.images[7] = Util.loadPackedImage(11, 4);
            icons.images[8] = IconSet.withAlpha(Util.loadPackedImage(12, 4), 64);
            icons.images[10] = Util.loadPackedImage(13, 4);
            iconSet.visible = false;
        } catch (Exception exception) {
        }
    }

    /**
     * Sets the random seed and salt to fixed values, fills the order with 0 to 24 and every weight
     * with 100, then makes 25 random swaps; since only swaps are made, the order remains a
     * permutation of 0 to 24.
     */
    public static void shuffleTable(int unused) {
        Util.randomSeed = 5678;
        Util.randomSalt = 1234;
        shuffleOrder = new int[25];
        shuffleWeights = new int[25];

        for (int i = 0; i < 25; i++) {
            shuffleOrder[i] = i;
        }

        for (int i = 0; i < 25; i++) {
            shuffleWeights[i] = 100;
        }

        int last = shuffleOrder.length - 1;
        for (int swap = 0; swap < 25; swap++) {
            int first = Util.randomInt(0, last);
            int second = Util.randomInt(0, last);
            int temp = shuffleOrder[first];
            shuffleOrder[first] = shuffleOrder[second];
            shuffleOrder[second] = temp;
        }
    }
}
