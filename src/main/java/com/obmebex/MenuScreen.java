/*
 * Runs a menu system driven by integer rows: loadMenuTable copies the built-in table into
 * menuItems, and it must run before enterMenu, update or paint read from it. enterMenu resets
 * selection and starts the items sliding in. update runs each frame: it moves items, applies key
 * input, and once the items have slid back out it acts on the chosen action id. Ids below 100
 * enter another menu and push the current one on a small stack; ids 100 to 199 are returned to the
 * caller; 200 and above open a panel, link or gallery screen, which popMenuStack closes on the
 * right key. paint draws the background bar, title, footer, the special screen and the items, and
 * records item bounds so a pointer can select and tap them.
 */
package com.obmebex;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Menu screen dispatcher
public final class MenuScreen {

    // Menu table: each entry = [itemCount, headerStringId, labelId1..N, actionId1..N]
    private static int[][] menuItems;
    /**
     * Same as row 0 of menuTable without its second item, so label 6 and action 202 are absent.
     * loadMenuTable puts this row in place of menuItems[0] when called with false.
     */
    private static int[][] fallbackMenu = new int[][] {
        {6, -1, 7, 9, 32, 24, 15, 10, 14, 3, 8, 9, 200, 4}
    };
    /**
     * Each row holds the item count, a header message id or -1, then count label ids, then count
     * action ids, so the action for item i is at count + 2 + i. Example row 4 {2, 14, 18, 17, 131,
     * 0}: two items under header 14; item 0 returns 131 to the caller, and item 1 enters menu 0.
     * An action of -1 runs the toggle or language handling in update instead.
     */
    private static int[][] menuTable = new int[][] {
        {7, -1, 7, 6, 9, 32, 24, 15, 10, 14, 202, 3, 8, 9, 200, 4},  // 0: Main menu
        {2, -1, 13, 11, 100, 100},
        {},
        {2, -1, 19, 16, -1, 5},
        {2, 14, 18, 17, 131, 0},
        {5, -1, 0, 1, 2, 3, 4, -1, -1, -1, -1, -1},
        {5, -1, 0, 1, 2, 3, 4, 121, 121, 121, 121, 121},
        {2, -1, 19, 20, 122, 122},
        {2, -1, 35, 31, 203, 203},
        {2, -1, 133, 134, 204, 204},
        {5, -1, 25, 26, 9, 32, 23, 133, 102, 3, 8, 12},
        {2, 14, 18, 17, 134, 10},
        {2, 14, 18, 17, 136, 10},
        {2, 14, 18, 17, 137, 0},
        {3, -1, 132, 8, 137, 1, 101, 205}
    };

    // Resources
    static Image titleImage = null;
    /**
     * Loaded once by initScreen; paint draws it as the border of the gallery panel and as the
     * source of the arrow regions.
     */
    static Image frameImage = null;
    private static Image linkImage = null;
    private static Image cursorImage = null;

    // Navigation state
    static int selectedIndex = 0;
    /**
     * Selection at the moment a special screen opened; screens 203 and 204 use it to pick their
     * text or score rows after selectedIndex has moved on.
     */
    private static int savedSelection = 0;
    /**
     * Menu whose table row drives input and item painting; currentScreen differs from it while a
     * 200-range screen is shown.
     */
    private static int menuId = 0;
    /**
     * True while items slide off after a choice or back press; input is ignored until enterMenu
     * clears it.
     */
    private static boolean actionPending = false;
    /**
     * Set once an item's offset reaches the screen width during the slide-out; update then acts on
     * pendingAction.
     */
    private static boolean exitDone = false;
    /**
     * Set as soon as any item's offset reaches 0, and only after that are keys read.
     */
    private static boolean itemsSettled = false;
    private static int itemCount = 0;
    /**
     * Action id chosen by select or popped by back; initScreen also stores its screen id here. The
     * back key only works while it is nonzero.
     */
    private static int pendingAction = 0;

    // Current screen
    static int currentScreen = 0;

    // Layout
    private static int contentTop = 0;
    private static int labelOffset = 0;
    /**
     * Horizontal offset of each item from itemMargin, negative while it is off to the left; with
     * ten slots, a row may hold at most ten items.
     */
    private static int[] itemOffsets = new int[10]; // animation offsets for shifting items
    /**
     * Menu ids to return to on back; pushes stop at 15 entries, so a deeper path loses its oldest
     * returns.
     */
    private static int[] menuStack = new int[16];
    private static int stackSize = 0;
    /**
     * Five ints per item; slots 1 to 4 hold x, y, width and height of the drawn label, and slot 0
     * is not written.
     */
    private static int[] itemBounds = new int[50]; // 10 items * 5 values each
    /**
     * Read once when the class loads, so both values follow the screen width at that time; with a
     * width of 240, the spacing is 240 and the margin 30.
     */
    private static int itemSpacing = GameScreen.screenWidth;
    private static int itemMargin = GameScreen.screenWidth / 8;
    public static boolean forceRefresh = false;

    // Text screen
    private static char[] textLines;

    // Menu bar paint
    private static boolean showTitle = true;
    private static Image footerImage;
    private static Image patternImage;
    private static Image patternAltImage;
    private static Image barImage;
    /**
     * Codes for one repeat of the top bar: -1 is patternImage mirrored, 0 is patternAltImage, 1 is
     * patternImage, 2 is barImage.
     */
    private static int[] patternLayout = {0, -1, 2, 1, 0, 0};

    // Gallery pages
    private static int scrollX = 0;
    private static int previewX = 0;
    private static int previewY = 0;
    private static int previewWidth = 0;
    private static int previewHeight = 0;
    /**
     * Index of the gallery page shown, kept between 0 and pageCount by update.
     */
    private static int pageNumber = 0;
    /**
     * Last valid page index, not the number of pages.
     */
    private static int pageCount = 0;
    /**
     * Image of the current gallery page; setting it to null makes paint load the page for
     * pageNumber on the next frame.
     */
    private static Image pagePreview = null;
    /**
     * Number of unlocked five-page steps, from Progress.maxLevel / 6.
     */
    private static int pageScale = 0;

    // ---- enterMenu ----
    public static void enterMenu(int menu) {
        // Every menu entry starts on the first item with the slide-in not yet begun, so a previous
        // menu's pending exit cannot carry over.
        selectedIndex = 0;
        savedSelection = 0;
        actionPending = false;
        exitDone = false;
        itemsSettled = false;
        menuId = menu;
        // menuItems must already be filled by loadMenuTable, and the row must be non-empty.
        itemCount = menuItems[menu][0];

        // Initialize item offsets for animation
        for (int i = 0; i < itemCount; i++) {
            // Items start off to the left, each one screen width further than the one above, so
            // they arrive one after another. With a width of 240 and margin 30, item 0 starts at
            // -270 and item 1 at -510.
            itemOffsets[i] = -(GameScreen.screenWidth + itemMargin + i * itemSpacing);
        }
        // Clearing any 200-range id here keeps update's special-screen switch from catching the
        // new menu.
        currentScreen = menu;

        // Set soft key indices
        if (menu == 0) {
            // The main menu is the root, so the back stack is emptied and the game is unpaused.
            stackSize = 0;
            GameScreen.paused = false;
            GameScreen.setSoftKeyIndices(0, -1);
            // Music is started only if not already playing, so returning to the main menu does not
            // restart the track.
            if (!MusicPlayer.isPlaying()) {
                MusicPlayer.playAsync(0, -1);
            }
            GameScreen.needsReload = true;
        } else if (menu == 10) {
            GameScreen.setSoftKeyIndices(0, -1);
        } else {
            GameScreen.setSoftKeyIndices(0, 1);
        }
        // Dropping the old pointer position keeps a stale touch from selecting an item in the new
        // menu.
        GameScreen.resetPointer();
    }

    // ---- loadMenuTable ----
    public static void loadMenuTable(boolean useFallback) {
        // Rows are copied rather than shared, so replacing menuItems[0] below leaves menuTable
        // unchanged for a later call.
        int rows = menuTable.length;
        menuItems = new int[rows][];
        for (int r = 0; r < rows; r++) {
            int cols = menuTable[r].length;
            menuItems[r] = new int[cols];
            System.arraycopy(menuTable[r], 0, menuItems[r], 0, cols);
        }
        // A false argument swaps in the fallback main menu; true keeps the full row 0.
        if (!useFallback) {
            int cols = fallbackMenu[0].length;
            menuItems[0] = null;
            menuItems[0] = new int[cols];
            System.arraycopy(fallbackMenu[0], 0, menuItems[0], 0, cols);
        }
    }

    // ---- initScreen ----
    public static void initScreen(int screenId) {
        // pendingAction is set too, so the back key is usable from the first menu.
        currentScreen = screenId;
        pendingAction = screenId;
        // Each image is loaded only when null, so repeated calls cost nothing; update's clearing
        // of titleImage is undone here.
        if (titleImage == null) {
            titleImage = Utils.loadImage(14, 4);
        }
        if (frameImage == null) {
            frameImage = Utils.loadImage(15, 4);
        }
        if (cursorImage == null) {
            cursorImage = Utils.loadImage(18, 4);
        }
        GameScreen.resetPointer();
    }

    // ---- update ----
    public static int update() {
        // Special screen handling
        switch (currentScreen) {
            case 1:
                // While Progress.hasSavedState is false, menu 1 gives 100 to the caller every frame and
                // runs no menu logic.
                if (!Progress.hasSavedState) return 100;
                break;
            // While a special screen is shown, menu logic is skipped; popMenuStack waits for the
            // right key to return to menuId.
            case 200: popMenuStack(); return -1;
            case 201: popMenuStack(); return -1;
            case 202: popMenuStack(); return -1;
            case 203:
                // These flags are cleared on every frame the screen is shown, not only on leaving.
                LevelState.dialogOpen = false;
                LevelState.confirmed = false;
                popMenuStack(); return -1;
            case 204: popMenuStack(); return -1;
            case 205:
                // Page turns need either an unlocked step or the ending; -3 goes back and -4
                // forward, each stopping at 0 or pageCount and dropping the cached image.
                if (pageScale != 0 || Progress.endingSeen != 0) {
                    if (GameScreen.previousAction == -3 && pageNumber > 0) {
                        pageNumber--;
                        pagePreview = null;
                    }
                    if (GameScreen.previousAction == -4 && pageNumber < pageCount) {
                        pageNumber++;
                        pagePreview = null;
                    }
                }
                popMenuStack(); return -1;
        }

        // Animate items
        for (int i = 0; i < itemCount; i++) {
            if (!actionPending) {
                if (itemOffsets[i] < 0) {
                    // Slide-in multiplies the offset by 8/20 each frame, with truncation toward
                    // zero: -270 becomes -108, -43, -17, -6, -2, then 0.
                    itemOffsets[i] = (itemOffsets[i] << 3) / 20;
                } else {
                    itemOffsets[i] = 0;
                    // Any item reaching 0 enables input, even while later items are still sliding
                    // in.
                    itemsSettled = true;
                }
            } else if (Utils.abs(itemOffsets[i]) < GameScreen.screenWidth) {
                // Slide-out multiplies by four from -1: -4, -16, -64, -256; at a width of 240 the
                // last value ends the exit.
                itemOffsets[i] = (itemOffsets[i] << 5) / 8;
            } else {
                exitDone = true;
            }
        }

        // Input is read only when nothing is pending and the items have arrived.
        if (!exitDone) {
            if (!actionPending && itemsSettled) {
                // Handle keyboard
                if (GameScreen.isLeftKeyPressed()) {
                    // The left soft key counts as a select.
                    GameScreen.previousAction = -5; // select
                }

                switch (GameScreen.previousAction) {
                    case -5: // Select
                        // A select is only taken with a touch or a held key; otherwise the -5 is
                        // ignored.
                        if (GameScreen.touchActive || GameScreen.keyHeld) {
                            // Example: the main menu has 7 items, so selecting item 1 reads index
                            // 7 + 2 + 1 = 10, action 202.
                            pendingAction = menuItems[menuId][itemCount + 2 + selectedIndex];
                            if (pendingAction != -1) {
                                // Animate items off-screen
                                actionPending = true;
                                for (int i = 0; i < itemCount; i++) {
                                    itemOffsets[i] = -1;
                                }
                                // Only menu ids 1 to 99 push the current menu; 0 is the root and
                                // ids of 100 and above are not menus.
                                if (pendingAction < 100 && pendingAction != 0) {
                                    if (stackSize < 15) {
                                        menuStack[stackSize] = menuId;
                                        stackSize++;
                                    }
                                }
                                if (menuId == 5) {
                                    GameScreen.loadLanguage(GameScreen.langEntries[selectedIndex]);
                                }
                            } else {
                                // No action - handle toggle for settings
                                if (menuId == 3) {
                                    // Item 0 of menu 3 flips music; turning it off also stops
                                    // playback, while turning it on only sets the flag.
                                    switch (selectedIndex) {
                                        case 0: // sound
                                            if (GameScreen.musicOn) {
                                                GameScreen.musicOn = false;
                                                MusicPlayer.stopAll();
                                            } else {
                                                GameScreen.musicOn = true;
                                            }
                                            break;
                                    }
                                } else if (menuId == 5) {
                                    GameScreen.loadLanguage(GameScreen.langEntries[selectedIndex]);
                                }
                            }
                        }
                        break;
                    case -2: // Down
                        if (selectedIndex < itemCount - 1) selectedIndex++;
                        // With bonus mode or no frame limit, item 1 of menu 10 is hidden by paint,
                        // so the cursor skips it: from 0, down goes to 2.
                        if (menuId == 10 && (LevelState.bonusMode || !GameScreen.frameLimited)) {
                            if (selectedIndex == 1 && selectedIndex < itemCount - 1) {
                                selectedIndex++;
                            }
                        }
                        break;
                    case -1: // Up
                        if (selectedIndex > 0) selectedIndex--;
                        if (menuId == 10 && (LevelState.bonusMode || !GameScreen.frameLimited)) {
                            // The upward skip mirrors the downward one: from 2, up lands on 1 and
                            // moves again to 0.
                            if (selectedIndex == 1 && selectedIndex > 0) {
                                selectedIndex--;
                            }
                        }
                        break;
                }
            }
        } else {
            // Items animated off screen - navigate
            if (pendingAction >= 100) {
                // Ids 100 to 199 leave the menu and are handed to the caller; menus 6 and 7 apply
                // the selected language or music setting first.
                if (pendingAction < 200) {
                    // Action handled by the caller
                    if (menuId == 6) {
                        GameScreen.loadLanguage(GameScreen.langEntries[selectedIndex]);
                    } else if (menuId == 7) {
                        // In menu 7, item 0 turns music on and any other item turns it off.
                        if (selectedIndex == 0) {
                            GameScreen.musicOn = true;
                        } else {
                            GameScreen.musicOn = false;
                        }
                    }
                    // The title image is released on leaving; initScreen loads it again when null.
                    titleImage = null;
                    return pendingAction;
                }
                // Navigate to new screen
                currentScreen = pendingAction;
                exitDone = false;
                // Kept so 203 and 204 can tell which item opened them.
                savedSelection = selectedIndex;

                switch (currentScreen) {
                    case 200:
                        BitmapFont.clearRegions();
                        // The panel takes 80% of the width, centred, from contentTop down to 4
                        // pixels above the soft-key bar; with a width of 240 it is 192 wide at x
                        // 24. contentTop is the value stored by the last paint.
                        int panelW = GameScreen.screenWidth * 80 / 100;
                        int panelH = GameScreen.screenHeight - contentTop - GameScreen.softKeyImageHeight - 4;
                        GameScreen.panel.setExtent(panelW, panelH);
                        GameScreen.panel.setPosition((GameScreen.screenWidth - panelW) / 2, contentTop);
                        String text = GameScreen.getAppTitle();
                        // The text is the app title, a blank line, then message 22, wrapped to the
                        // panel width.
                        char[] textChars = GameScreen.fontMap.encode(text + "\n\n");
                        textChars = Utils.concat(textChars, GameScreen.getLabel(22).toCharArray());
                        GameScreen.fontMap.wrapText(textChars, panelW);
                        GameScreen.panel.visible = true;
                        GameScreen.setSoftKeyIndices(-1, 1);
                        break;

                    case 202: // Web link
                        // Music stops here, and popMenuStack sets needsReload back on return.
                        GameScreen.needsReload = false;
                        MusicPlayer.stopAll();
                        // In gmgMode 1, the link image is shown with only the right soft key;
                        // otherwise both soft keys are shown.
                        if (GameScreen.gmgMode == 1) {
                            linkImage = GameScreen.loadImage("/NoWapLink1.png");
                            GameScreen.setSoftKeyIndices(-1, 1);
                        } else {
                            linkImage = GameScreen.loadImage("/WapLink1.png");
                            GameScreen.setSoftKeyIndices(0, 1);
                        }
                        break;

                    case 203:
                        BitmapFont.scrollSpeed = 0;
                        BitmapFont.scrollOffset = 0;
                        panelW = GameScreen.screenWidth * 80 / 100;
                        panelH = GameScreen.screenHeight - contentTop - GameScreen.softKeyImageHeight - 4;
                        GameScreen.panel.setExtent(panelW, panelH);
                        GameScreen.panel.setPosition((GameScreen.screenWidth - panelW) / 2, contentTop);
                        GameScreen.panel.visible = true;
                        BitmapFont.clearRegions();
                        // Item 1 of the opening menu shows message 33; any other item shows 34.
                        int textId = (savedSelection == 1) ? 33 : 34;
                        GameScreen.fontMap.wrapText(GameScreen.getLabel(textId).toCharArray(), panelW);
                        GameScreen.setSoftKeyIndices(-1, 1);
                        break;

                    case 204:
                        buildTextPage();
                        break;

                    case 205: // Gallery
                        // Every 6 items collected unlock one page step. pageCount is the last
                        // valid index: pageScale * 5 - 1, so pageScale 2 allows pages 0..9.
                        // Progress.endingSeen != 0 unlocks all pages 0..24, the full set of image cases
                        // in paint.
                        pageScale = Progress.maxLevel / 6;
                        // Worked example for a 240x320 screen, contentTop 40 and footer 10:
                        // galleryH = 230 + 20 + 32 = 282 and gH = 276, which is too short, so gH
                        // becomes 316 with no title; it is then clamped to 282, and gY = (320 -
                        // 282) / 2 = 19.
                        int galleryH = 230 + (GameScreen.panel.getFooterHeight() << 1) + GameScreen.screenHeight * 10 / 100;
                        int galleryW = 230 + GameScreen.panel.getFrameWidth() + GameScreen.screenWidth * 10 / 100;
                        int gW = GameScreen.screenWidth * 80 / 100;
                        if (gW > galleryW) gW = galleryW;
                        int gH = GameScreen.screenHeight - contentTop - 4;
                        // If the panel cannot fit below the title, the title area is given up.
                        // showTitle = false also stops paint from drawing the title until
                        // popMenuStack sets it back to true.
                        if (gH < galleryH) {
                            gH += contentTop;
                            showTitle = false;
                        }
                        if (gH > galleryH) gH = galleryH;
                        int gY;
                        if (showTitle) {
                            gY = contentTop + (GameScreen.screenHeight - contentTop - gH) / 2;
                        } else {
                            gY = (GameScreen.screenHeight - gH) / 2;
                        }
                        GameScreen.panel.setExtent(gW, gH);
                        GameScreen.panel.setPosition((GameScreen.screenWidth - gW) / 2, gY);
                        GameScreen.panel.visible = true;
                        BitmapFont.scrollSpeed = 0;
                        BitmapFont.scrollOffset = 0;
                        BitmapFont.clearRegions();
                        scrollX = 0;
                        pageNumber = 0;
                        // With pageScale 2 this gives 9, so pages 0 to 9; with pageScale 0 it is
                        // -1, and only the placeholder is painted.
                        pageCount = pageScale * 5 - 1;
                        previewWidth = gW;
                        previewHeight = gH;
                        previewX = (GameScreen.screenWidth - gW) / 2;
                        previewY = gY;
                        pagePreview = null;
                        if (Progress.endingSeen != 0) {
                            pageCount = 24;
                        }
                        GameScreen.setSoftKeyIndices(-1, 1);
                        break;
                }
            } else {
                // Navigate to different top-level menu
                enterMenu(pendingAction);
            }
        }

        // Back navigation
        if (itemsSettled && !actionPending) {
            // Menus 6 and 7 ignore the right key, so a choice must be made there.
            if (menuId == 7 || menuId == 6) {
                if (GameScreen.isRightKeyPressed()) {
                    // no back navigation from these menus
                }
            } else if (pendingAction != 0 && GameScreen.isRightKeyPressed()) {
                // Back pops the saved menu id, or 0 when the stack is empty, and leaves through
                // the same slide-out; when it finishes, enterMenu receives that id. Reaching a
                // menu through action 0 or an empty pop leaves pendingAction 0, which turns back
                // off until another item is chosen.
                pendingAction = popMenuStackValue();
                actionPending = true;
                for (int i = 0; i < itemCount; i++) {
                    itemOffsets[i] = -1;
                }
            }
        }
        return -1;
    }

    // ---- paint ----
    public static void paint(Graphics g) {
        int screenW = GameScreen.screenWidth;
        int screenH = GameScreen.screenHeight;
        // The title sits 1% of the screen height below the top, and the content begins that far
        // below it.
        int titleSpacing = screenH / 100;
        int titleH = Utils.imageHeight(titleImage) + titleSpacing;
        int paintY = 0;

        // The link screen gets only the plain fill, with no bar, footer or title, but its content
        // still starts below the title height.
        if (currentScreen == 202) {
            Utils.fillRectWithColor(g, 0, 0, screenW, screenH, 0x2e0000);
            paintY = titleH;
        } else {
            // Clear background
            Utils.setClip(g, 0, 0, screenW, screenH);
            Utils.fillRectWithColor(g, 0, 0, screenW, screenH, 0x2e0000);
            paintTiledBar(g);

            if (currentScreen != 205) {
                // Footer
                if (footerImage == null) {
                    // Loaded once and reused; it is drawn at x 182 with its bottom on the screen's
                    // bottom edge.
                    footerImage = GameView.getLevelImage(0);
                }
                Utils.drawImageTopLeft(g, footerImage, 182, GameScreen.screenHeight - footerImage.getHeight());
            }

            if (showTitle) {
                paintY += titleH;
                Utils.drawImageTopCenter(g, titleImage, screenW, titleSpacing);
            }
        }

        // Stored for update, so panel layouts made there use the title height from the last
        // painted frame.
        contentTop = paintY;
        int contentH = GameScreen.screenHeight - contentTop - 38;
        BitmapFont fm = GameScreen.fontMap;
        // Lines are spaced at 120% of the font height.
        int lineH = fm.lineHeight * 120 / 100;
        // Centres itemCount + 1 lines in the area above the bottom 38 pixels. With contentH 240,
        // lineH 20 and 5 items, startY = contentTop + 60, and item i is drawn one line lower at
        // startY + 20 * (i + 1).
        int startY = contentTop + (contentH - (itemCount+1) * lineH) / 2;
        boolean paintItems = true;

        switch (currentScreen) {
            case 200:
            case 203:
            case 204:
                GameScreen.panel.paint(g, false, false);
                break;

            case 202: // Web link
            {
                Utils.drawImageCentered(g, linkImage, screenW, screenH);
                // In gmgMode 2, the left key on this screen starts an async task with homeUrl; it
                // is checked during painting.
                if (GameScreen.gmgMode==2 && GameScreen.isLeftKeyPressed()) {
                    GameScreen.startAsyncTask(GameScreen.homeUrl);
                }
                break;
            }

            case 205: // Gallery
            {
                paintItems = false;
                // A value from 0 to 3 that moves the arrows inward by up to 3 pixels, changing
                // each frame.
                int galleryTimer = GameScreen.totalFrames & 3;
                // The cursor image holds the left arrow in its left half and the right arrow in
                // its right half.
                int arrowW = Utils.imageWidth(cursorImage) / 2;
                int arrowH = Utils.imageHeight(cursorImage);
                int panelX = GameScreen.panel.x;
                int panelY = GameScreen.panel.y;
                int panelW = GameScreen.panel.width;
                int panelH = GameScreen.panel.height;
                int footerH = GameScreen.panel.getFooterHeight();
                GameScreen.panel.paint(g, false, false);

                // With no unlocked step and endingSeen not equal to 1, one placeholder image is
                // centred in the gallery area with no arrows or page count.
                if (pageScale == 0 && Progress.endingSeen != 1) {
                    // Single placeholder image
                    if (pagePreview == null) {
                        pagePreview = Utils.loadImage(17, 4);
                    }
                    int imgW = Utils.imageWidth(pagePreview);
                    int imgH = Utils.imageHeight(pagePreview);
                    int imgX = previewX + (previewWidth - imgW) / 2;
                    int imgY = previewY + (previewHeight - imgH) / 2;
                    Utils.drawImageTopLeft(g, pagePreview, imgX, imgY);
                } else {
                    // Each page index maps to its own image, loaded once and kept until a page
                    // turn clears it.
                    if (pagePreview == null) {
                        switch (pageNumber) {
                            case 0: pagePreview = Utils.loadImage(52, 21); break;
                            case 1: pagePreview = Utils.loadImage(53, 21); break;
                            case 2: pagePreview = Utils.loadImage(54, 21); break;
                            case 3: pagePreview = Utils.loadImage(55, 21); break;
                            case 4: pagePreview = Utils.loadImage(56, 21); break;
                            case 5: pagePreview = Utils.loadImage(57, 22); break;
                            case 6: pagePreview = Utils.loadImage(58, 22); break;
                            case 7: pagePreview = Utils.loadImage(59, 22); break;
                            case 8: pagePreview = Utils.loadImage(60, 22); break;
                            case 9: pagePreview = Utils.loadImage(61, 22); break;
                            case 10: pagePreview = Utils.loadImage(62, 23); break;
                            case 11: pagePreview = Utils.loadImage(63, 23); break;
                            case 12: pagePreview = Utils.loadImage(64, 23); break;
                            case 13: pagePreview = Utils.loadImage(65, 23); break;
                            case 14: pagePreview = Utils.loadImage(66, 23); break;
                            case 15: pagePreview = Utils.loadImage(67, 24); break;
                            case 16: pagePreview = Utils.loadImage(68, 24); break;
                            case 17: pagePreview = Utils.loadImage(69, 24); break;
                            case 18: pagePreview = Utils.loadImage(70, 24); break;
                            case 19: pagePreview = Utils.loadImage(71, 24); break;
                            case 20: pagePreview = Utils.loadImage(72, 25); break;
                            case 21: pagePreview = Utils.loadImage(73, 25); break;
                            case 22: pagePreview = Utils.loadImage(74, 25); break;
                            case 23: pagePreview = Utils.loadImage(75, 25); break;
                            case 24: pagePreview = Utils.loadImage(76, 25); break;
                        }
                    }
                    if (pagePreview != null) {
                        GameScreen.panel.getFooterHeight();
                        int imgW = Utils.imageWidth(pagePreview);
                        int imgH = Utils.imageHeight(pagePreview);
                        int imgX = previewX + (previewWidth - imgW) / 2;
                        int imgY = previewY + (previewHeight - imgH) / 2;
                        // Clipping keeps the picture inside the frame: half the frame width in
                        // from each side, and one footer height in from top and bottom.
                        Utils.setClip(g, GameScreen.panel.x + GameScreen.panel.getFrameWidth() / 2,
                                    GameScreen.panel.y + GameScreen.panel.getFooterHeight(),
                                    GameScreen.panel.width - GameScreen.panel.getFrameWidth(),
                                    GameScreen.panel.height - (GameScreen.panel.getFooterHeight() << 1));
                        Utils.drawImageTopLeft(g, pagePreview, 0 + imgX, imgY);
                        Utils.setClip(g, 0, 0, screenW, screenH);
                    }

                    int arrowY = panelY + panelH / 2;
                    int leftArrowX = panelX + galleryTimer - GameScreen.panel.getFrameWidth() / 2;
                    int rightArrowX = panelX + panelW - arrowW - galleryTimer;
                    int pageTxtY = panelY + panelH - (footerH << 1);

                    // An arrow is drawn only where a further page exists in that direction.
                    if (pageNumber != 0) {
                        Utils.drawImageRegion(g, cursorImage, leftArrowX, arrowY, 0, 0, arrowW, arrowH);
                    }
                    if (pageNumber != pageCount) {
                        Utils.drawImageRegion(g, cursorImage, rightArrowX, arrowY, arrowW, 0, arrowW, arrowH);
                    }
                    // Shown one-based, so page 0 of pageCount 9 reads "1/10".
                    String pageStr = (pageNumber + 1) + "/" + (pageCount + 1);
                    fm.drawCharsCentered(g, fm.encode(pageStr), panelX, pageTxtY, panelW, true);
                }
                break;
            }
        }

        if (paintItems) {
            int shiftUp = 0;
            // Header id -1 means no header; otherwise it is drawn centred at contentTop.
            boolean hasTitle = menuItems[menuId][1] != -1;
            if (hasTitle) {
                fm.drawMessageCentered(g, menuItems[menuId][1], 0, contentTop, screenW, 1, false);
            }

            for (int i = 0; i < itemCount; i++) {
                // When menu 10 hides item 1, every later item is drawn one line higher to close
                // the gap: item 2 goes to startY + 2 * lineH instead of 3 * lineH.
                if (menuId == 10 && (LevelState.bonusMode || !GameScreen.frameLimited)) {
                    if (i > 0) {
                        shiftUp = 1;
                        if (i == 1) continue;
                    }
                }

                labelOffset = 0;
                // In menu 3 the sound item shows the next label id when music is off, so label 19
                // becomes 20.
                if (menuId == 3) {
                    switch (i) {
                        case 0: // sound toggle
                            if (!GameScreen.musicOn) labelOffset = 1;
                            break;
                    }
                }

                // itemOffsets[i] moves the label horizontally, which produces the slide.
                if (shiftUp != 0) {
                    fm.drawMessage(g, menuItems[menuId][i + 2] + labelOffset,
                                 itemMargin + itemOffsets[i], startY + lineH * i, selectedIndex == i);
                } else {
                    fm.drawMessage(g, menuItems[menuId][i + 2] + labelOffset,
                                 itemMargin + itemOffsets[i], startY + lineH * (i + 1), selectedIndex == i);
                }

                // Touch hit detection
                itemBounds[i * 5 + 1] = fm.drawX;
                // The font reports where it last drew, and these values serve as this item's hit
                // box.
                itemBounds[i * 5 + 2] = fm.drawY;
                itemBounds[i * 5 + 3] = fm.totalWidth;
                itemBounds[i * 5 + 4] = fm.frameHeight;

                int bx = itemBounds[i*5+1], by = itemBounds[i*5+2];
                int bw = itemBounds[i*5+3], bh = itemBounds[i*5+4];
                // Bounds are inclusive on every edge.
                boolean hit = GameScreen.pointerX >= bx && GameScreen.pointerX <= bx + bw &&
                              GameScreen.pointerY >= by && GameScreen.pointerY <= by + bh;
                int newHit = hit ? i : -1;
                // A pointer over an item selects it; a tap there also sets action -5 and is
                // consumed, so it is not taken twice.
                if (newHit != -1) selectedIndex = newHit;
                if (newHit != -1 && GameScreen.isTapped()) {
                    GameScreen.action = -5;
                    GameScreen.clearTap();
                }
            }
        }
    }

    // ---- buildTextPage ----
    private static void buildTextPage() {
        // Same panel layout as screens 200 and 203.
        int panelW = GameScreen.screenWidth * 80 / 100;
        int panelH = GameScreen.screenHeight - contentTop - GameScreen.softKeyImageHeight - 4;
        GameScreen.panel.setExtent(panelW, panelH);
        GameScreen.panel.setPosition((GameScreen.screenWidth - panelW) / 2, contentTop);
        GameScreen.panel.visible = true;
        BitmapFont.scrollSpeed = 0;
        BitmapFont.scrollOffset = 0;
        BitmapFont.clearRegions();
        // Message 21, then a line break, then three scores, each set off by newlines.
        textLines = GameScreen.getLabel(21).toCharArray();
        textLines = BitmapFont.concat(textLines, GameScreen.fontMap.encode("\n"));

        // Display scores
        if (savedSelection != 1) {
            // Item 1 of the opening menu lists scores 3 to 5; any other item lists 0 to 2.
            for (int i = 0; i < 3; i++) {
                textLines = BitmapFont.concat(textLines,
                    GameScreen.fontMap.encode("\n" + Progress.highScores[i] + "\n"));
            }
        } else {
            for (int i = 3; i < 6; i++) {
                textLines = BitmapFont.concat(textLines,
                    GameScreen.fontMap.encode("\n" + Progress.highScores[i] + "\n"));
            }
        }
        GameScreen.fontMap.wrapText(textLines, panelW);
        GameScreen.setSoftKeyIndices(-1, 1);
    }

    // ---- popMenuStack ----
    private static void popMenuStack() {
        // Nothing happens until the right key; each screen then releases what it set up.
        if (GameScreen.isRightKeyPressed()) {
            switch (currentScreen) {
                case 200:
                    BitmapFont.clearRegions();
                    break;
                case 202: // Web link
                    linkImage = null;
                    GameScreen.needsReload = true;
                    break;
                case 203:
                    BitmapFont.clearRegions();
                    break;
                case 204:
                    BitmapFont.clearRegions();
                    textLines = null;
                    break;
                case 205: // Gallery
                    pagePreview = null;
                    // The gallery may have hidden the title, so it is turned back on here.
                    showTitle = true;
                    break;
            }
            // The screen returns to menuId, and the menu restarts from its first item with a fresh
            // slide-in; the menu stack is not touched.
            currentScreen = menuId;
            enterMenu(currentScreen);
        }
    }

    // ---- paintTiledBar ----
    public static void paintTiledBar(Graphics g) {
        // The bar image is loaded once; if it already spans the screen width, it alone is drawn at
        // the top left.
        if (barImage == null) {
            barImage = Utils.loadImage(19, 4);
        }
        int srcW = Utils.imageWidth(barImage);

        if (srcW >= GameScreen.screenWidth) {
            Utils.drawImageTopLeft(g, barImage, 0, 0);
            return;
        }

        if (patternImage == null) patternImage = Utils.loadImage(20, 4);
        if (patternAltImage == null) patternAltImage = Utils.loadImage(21, 4);

        int pw = Utils.imageWidth(patternImage);
        int paw = Utils.imageWidth(patternAltImage);
        // One repeat of patternLayout is three alt widths, two pattern widths and one bar width.
        int totalW = 0;
        for (int i = 0; i < patternLayout.length; i++) {
            switch (patternLayout[i]) {
                case -1: totalW += pw; break;
                case 0: totalW += paw; break;
                case 1: totalW += pw; break;
                case 2: totalW += srcW; break;
            }
        }
        // Example: a width of 240 and a repeat of 100 give 2 full repeats and 40 left over, so 3
        // repeats are drawn.
        int repeats = GameScreen.screenWidth / totalW;
        int leftOver = GameScreen.screenWidth % totalW;
        int xPos = 0;
        boolean isLast = false;
        int numTiles = repeats + (leftOver > 0 ? 1 : 0);

        for (int t = 0; t < numTiles; t++) {
            // In the extra repeat, pieces are drawn until their widths reach the leftover; the
            // last piece may run past the screen edge.
            if (t == numTiles - 1 && leftOver > 0) isLast = true;
            for (int p = 0; p < patternLayout.length; p++) {
                switch (patternLayout[p]) {
                    case -1:
                        Utils.drawImageMirrored(g, patternImage, xPos, 0, 2);
                        xPos += pw;
                        if (isLast) leftOver -= pw;
                        break;
                    case 0:
                        Utils.drawImageTopLeft(g, patternAltImage, xPos, 0);
                        xPos += paw;
                        if (isLast) leftOver -= paw;
                        break;
                    case 1:
                        Utils.drawImageTopLeft(g, patternImage, xPos, 0);
                        xPos += pw;
                        if (isLast) leftOver -= pw;
                        break;
                    case 2:
                        Utils.drawImageTopLeft(g, barImage, xPos, 0);
                        xPos += srcW;
                        if (isLast) leftOver -= srcW;
                        break;
                }
                if (isLast && leftOver <= 0) break;
            }
        }
    }

    // ---- popMenuStackValue ----
    public static int popMenuStackValue() {
        // Removes and returns the most recent menu id; an empty stack returns 0, the main menu.
        if (stackSize > 0) {
            int top = menuStack[stackSize - 1];
            stackSize--;
            return top;
        }
        return 0;
    }
}
