/*
 * Runs the game's menu system. The rows of menuData list each menu's items and where each item
 * leads. enterMenu resets the cursor and places the items off the left edge; update, called once
 * per frame, slides the items in, reads keys, records back history and slides the items out once a
 * choice is made. Targets below 100 open another menu, targets from 100 to 199 are returned to the
 * caller, and targets of 200 and up open a text or image screen that is handled here. paint and
 * update share static state, so resetMenuData must run before any menu is entered, and paint sets
 * contentTop, which update's panel layouts read.
 */
package com.obmebex;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {
    private static final int[][] defaultMenuData = {
        { 6, -1, 7, 9, 32, 24, 15, 10, 14, 3, 8, 9, 200, 4 }
    };
    /**
     * Templates indexed by menu id. A target of -1 acts in place without leaving the menu, and 0
     * leads back to the root. Row 0 here has one more item than the default root row, label 6
     * leading to screen 202. Row 2 has no entries at all.
     */
    private static final int[][] menuTemplates = {
        { 7, -1, 7, 6, 9, 32, 24, 15, 10, 14, 202, 3, 8, 9, 200, 4 },
        { 2, -1, 13, 11, 100, 100 },
        new int[0],
        { 2, -1, 19, 16, -1, 5 },
        { 2, 14, 18, 17, 131, 0 },
        { 5, -1, 0, 1, 2, 3, 4, -1, -1, -1, -1, -1 },
        { 5, -1, 0, 1, 2, 3, 4, 121, 121, 121, 121, 121 },
        { 2, -1, 19, 20, 122, 122 },
        { 2, -1, 35, 31, 203, 203 },
        { 2, -1, 133, 134, 204, 204 },
        { 5, -1, 25, 26, 9, 32, 23, 133, 102, 3, 8, 12 },
        { 2, 14, 18, 17, 134, 10 },
        { 2, 14, 18, 17, 136, 10 },
        { 2, 14, 18, 17, 137, 0 },
        { 3, -1, 132, 8, 137, 1, 101, 205 }
    };
    // Row layout: item count, title label (-1 for none), item labels, then the target of each item
    private static int[][] menuData;
    /**
     * Loaded lazily by initScreen; update clears it when it returns a target to the caller, so the
     * next initScreen loads it again.
     */
    static Image topBarImage = null;
    static Image bottomBarImage = null;
    private static Image linkImage = null;
    /**
     * Holds two arrow frames side by side; the 205 screen draws its left half for the left arrow
     * and its right half for the right arrow.
     */
    private static Image iconImage = null;
    /**
     * Index of the highlighted item, from 0 to itemCount - 1; enterMenu resets it to 0, so
     * returning to a menu always highlights its first item.
     */
    static int cursorIndex = 0;
    /**
     * Cursor position saved when a 200+ screen opens; screens 203 and 204 use it to pick which
     * text or statistics to show.
     */
    private static int savedCursor = 0;
    /**
     * Row of menuData currently shown; it stays set while a 200+ screen is open, so goBack can
     * return to it.
     */
    private static int menuId = 0;
    /**
     * Set once a choice has started the slide-out; it blocks key handling and the back key until
     * the next enterMenu.
     */
    private static boolean actionPending = false;
    private static boolean slideOutDone = false;
    private static boolean slideInDone = false;
    private static int itemCount = 0;
    /**
     * Target chosen from the current row, or the value given to initScreen; update branches on its
     * range after the slide-out.
     */
    private static int nextState = 0;
    /**
     * Equals menuId while a menu is shown, or holds 200 to 205 while one of those screens is open;
     * update and paint both branch on it.
     */
    private static int screenId = 0;
    /**
     * Written by paint as the bottom of the top bar plus a margin, or 0 when the top bar is
     * hidden; panel layouts in update and showStatistics read the value left by the last paint.
     */
    private static int contentTop = 0;
    /**
     * Added to an item's label id, so an item can show the label next to its base label.
     */
    private static int checkboxOffset = 0;
    /**
     * One horizontal slide offset per item, so a menu row may hold at most 10 items.
     */
    private static int[] itemOffsets = new int[10];
    /**
     * Menus to return to on the back key; only the first 15 slots are ever written, because pushes
     * stop at depth 15.
     */
    private static int[] historyStack = new int[16];
    private static int historyDepth = 0;
    /**
     * Both values are read from the canvas once, when this class is first initialized, so the
     * screen width must already be set by then. For example, a width of 240 gives a left margin of
     * 30.
     */
    private static int itemSpacing = MainGameCanvas.screenWidth;
    private static int itemMarginLeft = MainGameCanvas.screenWidth / 8;
    public static boolean busy = false;
    private static char[] pageText = null;
    /**
     * Cleared only by the 205 screen when its panel must also cover the top bar; paint then skips
     * the top bar, and goBack sets it true again.
     */
    private static boolean centerLayout = true;
    private static Image spacerImage = null;
    private static Image separatorImage = null;
    private static Image fillerImage = null;
    /**
     * Codes for one tile of the backdrop strip: 0 is the separator, 1 and -1 are the spacer (-1
     * drawn through drawImageRight), and 2 is the filler.
     */
    private static int[] tilePattern = { 0, -1, 2, 1, 0, 0 };
    private static int scrollOffset = 0;
    private static int listX = 0;
    private static int listY = 0;
    private static int listWidth = 0;
    private static int listHeight = 0;
    /**
     * Current page of the 205 screen, from 0 to maxPageIndex; setting pageImage to null makes
     * paint load the image for the new page.
     */
    private static int pageIndex = 0;
    private static int maxPageIndex = 0;
    private static Image pageImage = null;
    /**
     * Number of page groups on the 205 screen, set from the coin count divided by 6; each group
     * adds five pages.
     */
    private static int pageTotal = 0;

    /**
     * Items start past the left edge, each one a screen width further out than the one before, so
     * they arrive one after another. For example, with a width of 240 and a margin of 30, item 0
     * starts at -270 and item 1 at -510.
     */
    public static void enterMenu(int id) {
        cursorIndex = 0;
        savedCursor = 0;
        actionPending = false;
        slideOutDone = false;
        slideInDone = false;
        menuId = id;
        // Takes the item count from the row's first entry, so menuData must already have been
        // built by resetMenuData.
        itemCount = menuData[menuId][0];

        for (int i = 0; i < itemCount; i++) {
            itemOffsets[i] = -(MainGameCanvas.screenWidth + itemMarginLeft + i * itemSpacing);
        }

        screenId = menuId;
        // Entering the root clears the back history, unpauses the game, and starts sound 0 when
        // nothing is playing. Menus 0 and 10 pass -1 as the second softkey, while every other menu
        // passes 1.
        if (menuId == 0) {
            historyDepth = 0;
            MainGameCanvas.paused = false;
            MainGameCanvas.setSoftkeys(0, -1);
            if (!SoundPlayer.isPlaying()) {
                SoundPlayer.play(0, -1);
            }

            MainGameCanvas.gameStarted = true;
        } else if (menuId == 10) {
            MainGameCanvas.setSoftkeys(0, -1);
        } else {
            MainGameCanvas.setSoftkeys(0, 1);
        }

        // Clears the received-key flag, so the select case in update waits for a new key press in
        // this menu.
        MainGameCanvas.clearKeyReceived();
    }

    /**
     * Rebuilds menuData from copies of the templates so later edits never change the templates.
     * Unless showLink is set, row 0 is replaced by the shorter default root menu.
     */
    public static void resetMenuData(boolean showLink) {
        int length;
        menuData = new int[length = menuTemplates.length][];

        for (int i = 0; i < length; i++) {
            int rowLength;
            menuData[i] = new int[rowLength = menuTemplates[i].length];
            System.arraycopy(menuTemplates[i], 0, menuData[i], 0, rowLength);
        }

        if (!showLink) {
            int rowLength = defaultMenuData[0].length;
            menuData[0] = null;
            menuData[0] = new int[rowLength];
            System.arraycopy(defaultMenuData[0], 0, menuData[0], 0, rowLength);
        }
    }

    /**
     * Sets screenId and nextState, but neither menuId nor itemCount. The three images are loaded
     * only when they are still null.
     */
    public static void initScreen(int targetScreen) {
        screenId = targetScreen;
        nextState = targetScreen;
        if (topBarImage == null) {
            topBarImage = DrawUtils.loadImage(4, 4);
        }

        if (bottomBarImage == null) {
            bottomBarImage = DrawUtils.loadImage(5, 4);
        }

        if (iconImage == null) {
            iconImage = DrawUtils.loadImage(7, 4);
        }

        MainGameCanvas.clearKeyReceived();
    }

    /**
     * Returns -1 while the menu stays on screen, or a target from 100 to 199 when the caller
     * should take over. Menu 1 returns 100 at once when no records are available, before any
     * animation.
     */
    public static int update() {
        switch (screenId) {
        case 1:
            if (!GameRecords.available) {
                return 100;
            }
            break;
        // Screens 200 to 205 only wait for the back key through goBack.
        case 200:
            goBack();
            return -1;
        case 201:
            goBack();
            return -1;
        case 202:
            goBack();
            return -1;
        case 203:
            // While screen 203 is shown, it clears both game flags on every frame.
            GameState.enabled = false;
            GameState.soundEnabled = false;
            goBack();
            return -1;
        case 204:
            goBack();
            return -1;
        case 205:
            // Paging is allowed only when there are coin pages or the records mode is not 0. Key
            // -3 moves one page back and -4 one page forward, within 0 and maxPageIndex.
            if (pageTotal != 0 || GameRecords.mode != 0) {
                if (MainGameCanvas.prevMappedKey == -3 && pageIndex > 0) {
                    --pageIndex;
                    pageImage = null;
                }

                if (MainGameCanvas.prevMappedKey == -4 && pageIndex < maxPageIndex) {
                    ++pageIndex;
                    pageImage = null;
                }
            }

            goBack();
            return -1;
        default:
            break;
        }

        // Slide the items in; once an entry is chosen, slide them out until they leave the screen
        for (int i = 0; i < itemCount; i++) {
            if (!actionPending) {
                if (itemOffsets[i] < 0) {
                    // Sliding in keeps 8/20 of the offset on each frame, with integer division
                    // rounding toward zero: -270 becomes -108, then -43, -17, -6, -2 and 0. On the
                    // frame after an item reaches 0, slideInDone is set, so key handling starts as
                    // soon as any one item has arrived.
                    itemOffsets[i] = (itemOffsets[i] << 3) / 20;
                } else {
                    itemOffsets[i] = 0;
                    slideInDone = true;
                }
            } else if (DrawUtils.abs(itemOffsets[i]) < MainGameCanvas.screenWidth) {
                // Sliding out multiplies the offset by 4 on each frame, starting from -1. With a
                // width of 240, it goes -1, -4, -16, -64, -256, and the last value ends the slide.
                itemOffsets[i] = (itemOffsets[i] << 5) / 8;
            } else {
                // slideOutDone turns true as soon as any one item has left the screen, so the
                // target is acted on without waiting for the rest.
                slideOutDone = true;
            }
        }

        if (!slideOutDone) {
            if (!actionPending && slideInDone) {
                // The left softkey counts as the select key.
                if (MainGameCanvas.isLeftSoftkeyPressed()) {
                    MainGameCanvas.prevMappedKey = -5;
                }

                switch(MainGameCanvas.prevMappedKey) {
                case -5:
                    if (MainGameCanvas.keyReceived) {
                        // The targets follow the labels, so the target of the highlighted item is
                        // at itemCount + 2 + cursorIndex. For example, on the 6-item default root
                        // with the cursor at 4, the index is 12, which holds 200.
                        nextState = menuData[menuId][itemCount + 2 + cursorIndex];
                        if (nextState == -1) {
                            // A -1 target acts without leaving the menu: item 0 of menu 3 toggles
                            // music, stopping the player when music is turned off, and menu 5
                            // switches the label language to the highlighted entry.
                            if (menuId == 3) {
                                switch(cursorIndex) {
                                case 0:
                                    if (MainGameCanvas.musicOn) {
                                        MainGameCanvas.musicOn = false;
                                        SoundPlayer.stop();
                                    } else {
                                        MainGameCanvas.musicOn = true;
                                    }
                                    break;
                                default:
                                    break;
                                }
                            } else if (menuId == 5) {
                                MainGameCanvas.loadLabelLanguage(MainGameCanvas.languageCodes[cursorIndex]);
                            }
                        } else {
                            actionPending = true;

                            // Setting every offset to -1 starts the slide-out from just left of
                            // rest. actionPending stops further keys until the slide-out is done.
                            for (int i = 0; i < itemCount; ++i) {
                                itemOffsets[i] = -1;
                            }

                            // Only menus from 1 to 99 record the current menu for the back key;
                            // going to the root or to a 100+ target records nothing, and pushes
                            // beyond depth 15 are dropped.
                            if (nextState < 100 && nextState != 0) {
                                int previousMenu = menuId;
                                if (historyDepth < 15) {
                                    historyStack[historyDepth] = previousMenu;
                                    ++historyDepth;
                                }
                            }

                            if (menuId == 5) {
                                MainGameCanvas.loadLabelLanguage(MainGameCanvas.languageCodes[cursorIndex]);
                            }
                        }
                    }
                    break;
                case -2:
                    if (cursorIndex < itemCount - 1) {
                        ++cursorIndex;
                    }

                    // On menu 10, item 1 is hidden under the same condition paint uses, so moving
                    // down onto it skips to item 2, provided item 2 exists.
                    if (menuId != 10 || !GameState.helpShown && MainGameCanvas.optionFlag || cursorIndex != 1 || cursorIndex >= itemCount - 1) {
                        break;
                    }

                    ++cursorIndex;
                    break;
                case -1:
                    if (cursorIndex > 0) {
                        --cursorIndex;
                    }

                    // On the same hidden item, moving up skips to item 0.
                    if (menuId != 10 || !GameState.helpShown && MainGameCanvas.optionFlag || cursorIndex != 1 || cursorIndex <= 0) {
                        break;
                    }

                    --cursorIndex;
                    break;
                default:
                    break;
                }
            }
        } else if (nextState < 100) {
            enterMenu(nextState);
        } else if (nextState < 200) {
            // Before the caller takes over, menu 6 applies the highlighted language and menu 7
            // sets music from the cursor: item 0 turns it on and any other item turns it off.
            if (menuId == 6) {
                MainGameCanvas.loadLabelLanguage(MainGameCanvas.languageCodes[cursorIndex]);
            } else if (menuId == 7) {
                if (cursorIndex == 0) {
                    MainGameCanvas.musicOn = true;
                } else {
                    MainGameCanvas.musicOn = false;
                }
            }

            topBarImage = null;
            return nextState;
        } else {
            // slideOutDone is cleared so the next frame runs the screen's own case, while
            // actionPending stays set, so the menu's back handling below stays off until goBack
            // re-enters the menu.
            screenId = nextState;
            slideOutDone = false;
            savedCursor = cursorIndex;
            switch(screenId) {
            case 200: {
                MainGameCanvas.fontMap.clearWrapCache();
                // The panel takes 80% of the width and is centered. For example, a width of 240
                // gives a panel 192 wide at x = 24. It runs from contentTop down to 4 pixels above
                // the softkey bar. The text is the app info, a blank line, then label 22.
                int panelWidth = MainGameCanvas.screenWidth * 80 / 100;
                int panelHeight = MainGameCanvas.screenHeight - contentTop - MainGameCanvas.softkeyHeight - 4;
                MainGameCanvas.textPanel.setSize(panelWidth, panelHeight);
                MainGameCanvas.textPanel.setPosition((MainGameCanvas.screenWidth - panelWidth) / 2, contentTop);
                String appInfo = MainGameCanvas.getAppInfo();
                char[] infoText = MainGameCanvas.fontMap.toCharIndices("" + appInfo + "\n\n");
                char[] fullText = DrawUtils.concatChars(infoText, MainGameCanvas.getLabel(22).toCharArray());
                MainGameCanvas.fontMap.wrapText(fullText, panelWidth);
                MainGameCanvas.textPanel.visible = true;
                MainGameCanvas.setSoftkeys(-1, 1);
                break;
            }
            case 202:
                // Stops the sound player. Link mode 1 shows the no-link image and passes -1 as the
                // first softkey; any other mode shows the link image with softkey 0.
                MainGameCanvas.gameStarted = false;
                SoundPlayer.stop();
                if (MainGameCanvas.wapLinkMode == 1) {
                    linkImage = MainGameCanvas.loadImage("/NoWapLink1.png");
                    MainGameCanvas.setSoftkeys(-1, 1);
                } else {
                    linkImage = MainGameCanvas.loadImage("/WapLink1.png");
                    MainGameCanvas.setSoftkeys(0, 1);
                }
                break;
            case 203: {
                MainGameCanvas.fontMap.wrapOffset = 0;
                MainGameCanvas.fontMap.wrapCursor = 0;
                int panelWidth = MainGameCanvas.screenWidth * 80 / 100;
                int panelHeight = MainGameCanvas.screenHeight - contentTop - MainGameCanvas.softkeyHeight - 4;
                MainGameCanvas.textPanel.setSize(panelWidth, panelHeight);
                MainGameCanvas.textPanel.setPosition((MainGameCanvas.screenWidth - panelWidth) / 2, contentTop);
                MainGameCanvas.textPanel.visible = true;
                MainGameCanvas.fontMap.clearWrapCache();
                // Menu 8's two items both lead here, so the saved cursor chooses between labels 33
                // and 34.
                int labelId = savedCursor == 1 ? 33 : 34;

                MainGameCanvas.fontMap.wrapText(MainGameCanvas.getLabel(labelId).toCharArray(), panelWidth);
                MainGameCanvas.setSoftkeys(-1, 1);
                break;
            }
            case 204:
                showStatistics();
                break;
            case 205: {
                pageTotal = GameRecords.coins / 6;
                // Limits the panel size. For example, on a 240x320 screen with a line height of 12
                // and contentTop at 40: maxHeight is 82 + 24 + 32 = 138 and maxWidth is 86 + 24 =
                // 110, so the panel is 110 wide. Its height of 276 is cut to 138, and it is
                // centered below the bar at y = 40 + (280 - 138) / 2 = 111.
                int maxHeight = 82 + (MainGameCanvas.fontMap.lineHeight << 1) + MainGameCanvas.screenHeight * 10 / 100;
                int maxWidth = 86 + MainGameCanvas.screenWidth * 10 / 100;
                int panelWidth;
                if ((panelWidth = MainGameCanvas.screenWidth * 80 / 100) > maxWidth) {
                    panelWidth = maxWidth;
                }

                int panelHeight;
                // Without room below the top bar the panel may cover it
                if ((panelHeight = MainGameCanvas.screenHeight - contentTop - 4) < maxHeight) {
                    panelHeight += contentTop;
                    centerLayout = false;
                }

                if (panelHeight > maxHeight) {
                    panelHeight = maxHeight;
                }

                int panelY;
                if (centerLayout) {
                    panelY = contentTop + (MainGameCanvas.screenHeight - contentTop - panelHeight) / 2;
                } else {
                    panelY = (MainGameCanvas.screenHeight - panelHeight) / 2;
                }

                MainGameCanvas.textPanel.setSize(panelWidth, panelHeight);
                MainGameCanvas.textPanel.setPosition((MainGameCanvas.screenWidth - panelWidth) / 2, panelY);
                MainGameCanvas.textPanel.visible = true;
                MainGameCanvas.fontMap.wrapOffset = 0;
                MainGameCanvas.fontMap.wrapCursor = 0;
                MainGameCanvas.fontMap.clearWrapCache();
                scrollOffset = 0;
                pageIndex = 0;
                // Each coin group gives five pages. For example, 13 coins give pageTotal 2 and
                // pages 0 to 9. With no groups in mode 0, this gives -1, and update does not allow
                // paging then. Any mode other than 0 allows all 25 pages.
                maxPageIndex = pageTotal * 5 - 1;
                listWidth = panelWidth;
                listHeight = panelHeight;
                listX = (MainGameCanvas.screenWidth - panelWidth) / 2;
                listY = panelY;
                pageImage = null;
                if (GameRecords.mode != 0) {
                    maxPageIndex = 24;
                }

                MainGameCanvas.setSoftkeys(-1, 1);
                break;
            }
            default:
                break;
            }
        }

        // The back key works only on a settled menu and only while nextState is not 0. It pops the
        // previous menu, which is 0 when the history is empty, and slides out towards it.
        if (slideInDone && !actionPending) {
            if (menuId != 7 && menuId != 6) {
                if (nextState != 0 && MainGameCanvas.isRightSoftkeyPressed()) {
                    nextState = popHistory();
                    actionPending = true;

                    for (int i = 0; i < itemCount; ++i) {
                        itemOffsets[i] = -1;
                    }
                }
            } else {
                // Menus 6 and 7 ignore the back key
                MainGameCanvas.isRightSoftkeyPressed();
            }
        }

        return -1;
    }

    public static void paint(Graphics g) {
        // The margin is 1% of the screen height. The top bar is drawn only while centerLayout
        // holds, and screen 202 never draws it, although contentTop still leaves room below its
        // height.
        int margin = MainGameCanvas.screenHeight / 100;
        int barBottom = DrawUtils.imageHeight(topBarImage) + margin;
        int top;
        if (screenId == 202) {
            DrawUtils.fillBackground(g, 0, 0, MainGameCanvas.screenWidth, MainGameCanvas.screenHeight, 3014656);
            top = barBottom;
        } else {
            DrawUtils.setClipRect(g, 0, 0, MainGameCanvas.screenWidth, MainGameCanvas.screenHeight);
            DrawUtils.fillBackground(g, 0, 0, MainGameCanvas.screenWidth, MainGameCanvas.screenHeight, 3014656);
            if (!centerLayout) {
                top = 0;
            } else {
                DrawUtils.drawImageCenteredX(g, topBarImage, MainGameCanvas.screenWidth, margin);
                top = barBottom;
            }
        }

        contentTop = top;
        // lineStep is 90% of a line, for example 10 for a line height of 12. listTop centers
        // itemCount + 1 steps in the area below contentTop, and items start one step below it. For
        // example, with 3 items, contentTop at 40 and a height of 320, listTop is 40 + (261 - 40)
        // / 2 = 150.
        int listAreaHeight = MainGameCanvas.screenHeight - contentTop - 19;
        int lineStep = MainGameCanvas.fontMap.lineHeight * 90 / 100;
        int listTop = contentTop + (listAreaHeight - (itemCount + 1) * lineStep) / 2;
        boolean drawItems = true;
        switch(screenId) {
        case 200:
            MainGameCanvas.textPanel.paintPanel(g, false, false);
            break;
        case 202:
            DrawUtils.drawImageHalfCentered(g, linkImage, MainGameCanvas.screenWidth, MainGameCanvas.screenHeight);
            // On screen 202 the left softkey is read while painting and opens the link only in
            // link mode 2.
            if (MainGameCanvas.wapLinkMode == 2 && MainGameCanvas.isLeftSoftkeyPressed()) {
                MainGameCanvas.openUrl(MainGameCanvas.baseUrl);
            }
            break;
        case 203:
            MainGameCanvas.textPanel.paintPanel(g, false, false);
            break;
        case 204:
            MainGameCanvas.textPanel.paintPanel(g, false, false);
            break;
        case 205: {
            // Cycles from 0 to 3 with the frame count, so both arrows move a few pixels.
            int arrowShift = MainGameCanvas.frameCount & 3;
            int arrowWidth = DrawUtils.imageWidth(iconImage) / 2;
            int arrowHeight = DrawUtils.imageHeight(iconImage);
            int panelLeft = MainGameCanvas.textPanel.left;
            int panelTop = MainGameCanvas.textPanel.top;
            int panelWidth = MainGameCanvas.textPanel.width;
            int panelHeight = MainGameCanvas.textPanel.height;
            int lineHeight = MainGameCanvas.fontMap.lineHeight;
            MainGameCanvas.textPanel.paintPanel(g, false, false);
            // With no coin pages and a mode other than 1, a single image is centered in the panel,
            // with no arrows and no counter.
            if (pageTotal == 0 && GameRecords.mode != 1) {
                if (pageImage == null) {
                    pageImage = DrawUtils.loadImage(6, 4);
                }

                int imageWidth = DrawUtils.imageWidth(pageImage);
                int imageHeight = DrawUtils.imageHeight(pageImage);
                DrawUtils.drawImage(g, pageImage, listX + (listWidth - imageWidth) / 2, listY + (listHeight - imageHeight) / 2);
            } else {
                if (pageImage == null) {
                    // Page n loads image 38 + n from group 21 + n / 5, for example page 12 loads
                    // image 50 from group 23. Pages outside 0 to 24 load nothing.
                    switch(pageIndex) {
                    case 0:
                        pageImage = DrawUtils.loadImage(38, 21);
                        break;
                    case 1:
                        pageImage = DrawUtils.loadImage(39, 21);
                        break;
                    case 2:
                        pageImage = DrawUtils.loadImage(40, 21);
                        break;
                    case 3:
                        pageImage = DrawUtils.loadImage(41, 21);
                        break;
                    case 4:
                        pageImage = DrawUtils.loadImage(42, 21);
                        break;
                    case 5:
                        pageImage = DrawUtils.loadImage(43, 22);
                        break;
                    case 6:
                        pageImage = DrawUtils.loadImage(44, 22);
                        break;
                    case 7:
                        pageImage = DrawUtils.loadImage(45, 22);
                        break;
                    case 8:
                        pageImage = DrawUtils.loadImage(46, 22);
                        break;
                    case 9:
                        pageImage = DrawUtils.loadImage(47, 22);
                        break;
                    case 10:
                        pageImage = DrawUtils.loadImage(48, 23);
                        break;
                    case 11:
                        pageImage = DrawUtils.loadImage(49, 23);
                        break;
                    case 12:
                        pageImage = DrawUtils.loadImage(50, 23);
                        break;
                    case 13:
                        pageImage = DrawUtils.loadImage(51, 23);
                        break;
                    case 14:
                        pageImage = DrawUtils.loadImage(52, 23);
                        break;
                    case 15:
                        pageImage = DrawUtils.loadImage(53, 24);
                        break;
                    case 16:
                        pageImage = DrawUtils.loadImage(54, 24);
                        break;
                    case 17:
                        pageImage = DrawUtils.loadImage(55, 24);
                        break;
                    case 18:
                        pageImage = DrawUtils.loadImage(56, 24);
                        break;
                    case 19:
                        pageImage = DrawUtils.loadImage(57, 24);
                        break;
                    case 20:
                        pageImage = DrawUtils.loadImage(58, 25);
                        break;
                    case 21:
                        pageImage = DrawUtils.loadImage(59, 25);
                        break;
                    case 22:
                        pageImage = DrawUtils.loadImage(60, 25);
                        break;
                    case 23:
                        pageImage = DrawUtils.loadImage(61, 25);
                        break;
                    case 24:
                        pageImage = DrawUtils.loadImage(62, 25);
                        break;
                    default:
                        break;
                    }
                }

                if (pageImage != null) {
                    int imageWidth = DrawUtils.imageWidth(pageImage);
                    int imageHeight = DrawUtils.imageHeight(pageImage);
                    // The clip keeps the page image 2 pixels inside each side of the panel and one
                    // line inside its top and bottom; it is then widened back to the full screen.
                    DrawUtils.setClipRect(g, MainGameCanvas.textPanel.left + 2, MainGameCanvas.textPanel.top + MainGameCanvas.fontMap.lineHeight, MainGameCanvas.textPanel.width - 4, MainGameCanvas.textPanel.height - (MainGameCanvas.fontMap.lineHeight << 1));
                    DrawUtils.drawImage(g, pageImage, 0 + (listX + (listWidth - imageWidth) / 2), listY + (listHeight - imageHeight) / 2);
                    DrawUtils.setClipRect(g, 0, 0, MainGameCanvas.screenWidth, MainGameCanvas.screenHeight);
                }

                int arrowY = panelTop + panelHeight / 2;
                int leftArrowX = panelLeft + arrowShift - 2;
                int rightArrowX = panelLeft + panelWidth - arrowHeight - arrowShift;
                int counterY = panelTop + panelHeight - (lineHeight << 1);
                // The left arrow is hidden on the first page and the right arrow on the last. The
                // counter shows pages counted from 1, for example 3/10.
                if (pageIndex != 0) {
                    DrawUtils.drawImageRegion(g, iconImage, leftArrowX, arrowY, 0, 0, arrowWidth, arrowHeight);
                }

                if (pageIndex != maxPageIndex) {
                    DrawUtils.drawImageRegion(g, iconImage, rightArrowX, arrowY, arrowWidth, 0, arrowWidth, arrowHeight);
                }

                MainGameCanvas.fontMap.drawTextCentered(g, MainGameCanvas.fontMap.toCharIndices("" + (pageIndex + 1) + "/" + (maxPageIndex + 1)), panelLeft, counterY, panelWidth, true);
            }

            // Only screen 205 hides the menu title and items; the other screens are drawn before
            // them.
            drawItems = false;
            break;
        }
        default:
            break;
        }

        if (drawItems) {
            boolean shiftUp = false;
            if (menuData[menuId][1] != -1) {
                MainGameCanvas.fontMap.drawStringById(g, menuData[menuId][1], 0, contentTop, MainGameCanvas.screenWidth, 1, false);
            }

            for (int item = 0; item < itemCount; ++item) {
                // On menu 10 the second entry can be hidden; the rest move up into its place
                if (menuId == 10 && (GameState.helpShown || !MainGameCanvas.optionFlag) && item > 0) {
                    shiftUp = true;
                    if (item == 1) {
                        continue;
                    }
                }

                checkboxOffset = 0;
                if (menuId == 3) {
                    switch(item) {
                    case 0:
                        if (!MainGameCanvas.musicOn) {
                            // On menu 3 the first entry shows the label after its base label when
                            // musicOn is off, so the two labels must be adjacent.
                            checkboxOffset = 1;
                        }
                        break;
                    default:
                        break;
                    }
                }

                // Once item 1 of menu 10 is skipped, each later item is drawn one step higher,
                // which closes the gap: item 2 takes the place item 1 would have had.
                if (shiftUp) {
                    MainGameCanvas.fontMap.drawStringAt(g, menuData[menuId][item + 2] + checkboxOffset, itemMarginLeft + itemOffsets[item], listTop + lineStep * item, cursorIndex == item);
                } else {
                    MainGameCanvas.fontMap.drawStringAt(g, menuData[menuId][item + 2] + checkboxOffset, itemMarginLeft + itemOffsets[item], listTop + lineStep * (item + 1), cursorIndex == item);
                }
            }
        }

    }

    /**
     * Uses the same panel layout as screen 200 and resets the wrap position. The text is label 21,
     * a line break, then three values from GameRecords.statValues, each between line breaks. Menu
     * 9's item 1 shows values 3 to 5; any other item shows values 0 to 2.
     */
    private static void showStatistics() {
        int panelWidth = MainGameCanvas.screenWidth * 80 / 100;
        int panelHeight = MainGameCanvas.screenHeight - contentTop - MainGameCanvas.softkeyHeight - 4;

        MainGameCanvas.textPanel.setSize(panelWidth, panelHeight);
        MainGameCanvas.textPanel.setPosition((MainGameCanvas.screenWidth - panelWidth) / 2, contentTop);
        MainGameCanvas.textPanel.visible = true;
        MainGameCanvas.fontMap.wrapOffset = 0;
        MainGameCanvas.fontMap.wrapCursor = 0;
        MainGameCanvas.fontMap.clearWrapCache();
        pageText = MainGameCanvas.getLabel(21).toCharArray();
        pageText = MainGameCanvas.fontMap.concat(pageText, MainGameCanvas.fontMap.toCharIndices("\n"));
        if (savedCursor != 1) {
            for (int i = 0; i < 3; ++i) {
                pageText = MainGameCanvas.fontMap.concat(pageText, MainGameCanvas.fontMap.toCharIndices(new StringBuffer().append("\n").append(GameRecords.statValues[i]).append("\n").toString()));
            }
        } else {
            for (int i = 3; i < 6; ++i) {
                pageText = MainGameCanvas.fontMap.concat(pageText, MainGameCanvas.fontMap.toCharIndices(new StringBuffer().append("\n").append(GameRecords.statValues[i]).append("\n").toString()));
            }
        }

        MainGameCanvas.fontMap.wrapText(pageText, panelWidth);
        MainGameCanvas.setSoftkeys(-1, 1);
    }

    /**
     * Acts only on the right softkey. Each screen frees what it cached: wrapped text, the link
     * image or the page image. Screen 202 also sets gameStarted again, and screen 205 brings back
     * the top bar. The menu that opened the screen is then re-entered with its cursor back at 0.
     */
    private static void goBack() {
        if (MainGameCanvas.isRightSoftkeyPressed()) {
            switch(screenId) {
            case 200:
                MainGameCanvas.fontMap.clearWrapCache();
                break;
            case 202:
                linkImage = null;
                MainGameCanvas.gameStarted = true;
                break;
            case 203:
                MainGameCanvas.fontMap.clearWrapCache();
                break;
            case 204:
                MainGameCanvas.fontMap.clearWrapCache();
                pageText = null;
                break;
            case 205:
                pageImage = null;
                centerLayout = true;
                break;
            default:
                break;
            }

            screenId = menuId;
            enterMenu(screenId);
        }

    }

    /**
     * Draws a strip at the top of the screen. When the filler image alone is at least as wide as
     * the screen, it is drawn once; otherwise the pattern of images is repeated across the screen.
     */
    public static void paintBackdrop(Graphics g) {
        int fillerWidth = 0;
        int spacerWidth = 0;
        int separatorWidth = 0;
        int count = 0;
        int remainder = 0;
        int width = 0;
        if (fillerImage == null) {
            fillerImage = DrawUtils.loadImage(8, 4);
        }

        fillerWidth = DrawUtils.imageWidth(fillerImage);
        if (fillerWidth >= MainGameCanvas.screenWidth) {
            DrawUtils.drawImage(g, fillerImage, 0, 0);
        } else {
            if (spacerImage == null) {
                spacerImage = DrawUtils.loadImage(9, 4);
            }

            if (separatorImage == null) {
                separatorImage = DrawUtils.loadImage(10, 4);
            }

            spacerWidth = DrawUtils.imageWidth(spacerImage);
            separatorWidth = DrawUtils.imageWidth(separatorImage);

            // The width of one pattern is three separators, two spacers and one filler.
            for (int i = 0; i < tilePattern.length; ++i) {
                switch(tilePattern[i]) {
                case -1:
                    width += spacerWidth;
                    break;
                case 0:
                    width += separatorWidth;
                    break;
                case 1:
                    width += spacerWidth;
                    break;
                case 2:
                    width += fillerWidth;
                    break;
                default:
                    break;
                }
            }

            // The count rounds up. For example, with a separator of 4, a spacer of 10 and a filler
            // of 40, the pattern is 72 wide, and a width of 240 gives 3 full passes, a remainder
            // of 24 and a count of 4.
            int repeats = MainGameCanvas.screenWidth / width;
            remainder = MainGameCanvas.screenWidth % width;
            count = repeats + (remainder > 0 ? 1 : 0);
            int xPos = 0;
            boolean lastPass = false;

            for (int j = 0; j < count; ++j) {
                if (j == count - 1 && remainder > 0) {
                    lastPass = true;
                }

                for (int k = 0; k < tilePattern.length; ++k) {
                    switch(tilePattern[k]) {
                    case -1:
                        DrawUtils.drawImageRight(g, spacerImage, xPos, 0, 2);
                        xPos += spacerWidth;
                        if (lastPass) {
                            remainder -= spacerWidth;
                        }
                        break;
                    case 0:
                        DrawUtils.drawImage(g, separatorImage, xPos, 0);
                        xPos += separatorWidth;
                        if (lastPass) {
                            remainder -= separatorWidth;
                        }
                        break;
                    case 1:
                        DrawUtils.drawImage(g, spacerImage, xPos, 0);
                        xPos += spacerWidth;
                        if (lastPass) {
                            remainder -= spacerWidth;
                        }
                        break;
                    case 2:
                        DrawUtils.drawImage(g, fillerImage, xPos, 0);
                        xPos += fillerWidth;
                        if (lastPass) {
                            remainder -= fillerWidth;
                        }
                        break;
                    default:
                        break;
                    }

                    // On the last pass, pieces are drawn only until they cover the remainder. In
                    // the example, the separator leaves 20, the spacer 10 and the filler -30, so
                    // that pass stops after three pieces, at x = 256.
                    if (lastPass && remainder <= 0) {
                        break;
                    }
                }
            }
        }

    }

    /**
     * Pops the history as a stack, last in first out. When the stack is empty, it returns 0, which
     * is the root menu.
     */
    public static int popHistory() {
        if (historyDepth > 0) {
            int result = historyStack[historyDepth - 1];
            --historyDepth;
            return result;
        } else {
            return 0;
        }
    }
}
