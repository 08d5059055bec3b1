/*
 * Runs the menu system and its side panels through a per-frame update and paint pair. update reads
 * keys and slides the current menu's items in or out through per-item offsets. When a slide-out
 * finishes, update opens the next menu, hands an action code back to the caller, or sets up a text
 * panel, a link image or a paged gallery, and paint draws whatever state update left. Menu rows
 * come from menuData, which loadTemplates must fill before any menu opens, and a small history
 * stack supplies the menu for each back step. paintBackground tiles a strip across the top and
 * does not depend on the menu state.
 */
package com.obmebex;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu screen: sliding menu lists, text panels and a paged image gallery.
 * Each menu is a row in an int table holding its labels and actions.
 */
public final class MenuScreen {

    /** Working copy of the menu table, built by {@link #loadTemplates}. */
    private static int[][] menuData;

    /** Replacement for menu 0, used when loadTemplates gets false. */
    private static int[][] fallbackMenuData = {
        {6, -1, 7, 9, 32, 24, 15, 10, 14, 3, 8, 9, 200, 4}
    };

    /**
     * Static menu definition data. Each row: item count, title text id (-1 for none),
     * one label id per item, then one action per item. Actions below 100 open that menu,
     * 100-199 are returned from update(), 200 and above open a panel, -1 opens nothing.
     */
    private static int[][] menuTemplates = {
        {7, -1, 7, 6, 9, 32, 24, 15, 10, 14, 202, 3, 8, 9, 200, 4},
        {2, -1, 13, 11, 100, 100},
        new int[0],
        {1, -1, 15, 5},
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
        {3, -1, 132, 8, 137, 1, 101, 205},
    };

    // Menu screen state
    static int selectedIndex;
    /**
     * Copy of selectedIndex taken when a panel opens; the 203 and 204 panels use it to choose
     * between two texts.
     */
    private static int lastSelection;
    /**
     * Row of menuData being shown. It stays unchanged while a panel (200-205) is up, which is how
     * confirmSelection knows which menu to reopen.
     */
    private static int currentMenu;
    /**
     * True from the start of a slide-out until openMenu clears it; while true, the animation grows
     * offsets instead of shrinking them and keys are ignored.
     */
    private static boolean transitioning;
    /**
     * Set once an item has slid far enough out; update then acts on pendingAction instead of
     * reading keys.
     */
    private static boolean transitionDone;
    /**
     * Set when an item offset reaches 0 during the slide-in; key handling and the back check wait
     * for it.
     */
    private static boolean itemsArrived;
    /**
     * Copied from element 0 of the current row; it bounds the selection and indexes itemOffsets,
     * which has room for 10.
     */
    private static int itemCount;
    /**
     * Holds the chosen item's action, a menu popped from history, or the value given to
     * initScreen. After a slide-out it decides what opens next, and while a menu is shown a
     * nonzero value enables the back check at the end of update.
     */
    private static int pendingAction;

    /**
     * Written by paint every frame (header image height plus margin, or 0 while the header is
     * hidden) and read by update when it sizes panels, so paint must have run once before a panel
     * is set up.
     */
    private static int headerHeight;
    /**
     * Holds a menu row number (matching currentMenu), a panel code from 200 to 205, or the value
     * given to initScreen; update and paint both switch on it.
     */
    private static int screenState;

    /** Per-item slide-in offsets. */
    private static int[] itemOffsets = new int[10];

    /** History stack of menus to go back to; holds at most 15 entries. */
    private static int[] menuHistory = new int[16];
    /**
     * Number of valid entries in menuHistory; pushes stop at 15 and openMenu(0) resets it to 0.
     */
    private static int historyDepth = 0;
    /**
     * Extra starting distance per item for the slide-in, so each item starts one more screen width
     * to the left. It is read once, when the class initializes, so later changes to Screen.width
     * are not picked up.
     */
    private static int itemStep = Screen.width;
    /**
     * Left inset of every item, 1/32 of the width at class initialization; a width of 240 gives 7.
     */
    private static int itemLeftMargin = Screen.width / 32;
    /**
     * Text built by showStatsText for the 204 panel; confirmSelection drops it when that panel
     * closes.
     */
    private static char[] textBuffer;
    /**
     * Added to an item's label id in paint; a value of 1 shows the next id for the music item of
     * menu 3 while music is off.
     */
    private static int iconOffset;

    /** When false the header is hidden so the gallery panel can use its space. */
    private static boolean headerVisible = true;

    // Gallery state
    private static int pageScroll;
    /**
     * Rectangle the gallery page image is centered in, set to the gallery panel bounds when panel
     * 205 opens.
     */
    private static int imageX, imageY, imageWidth, imageHeight;
    /**
     * Current gallery page, counted from 0. The left and right keys change it in update, and paint
     * uses it to pick the sprite.
     */
    private static int pageIndex;
    /**
     * Highest page index allowed; it is -1 when pageGroups is 0 and hardMode is not set.
     */
    private static int maxPageIndex;
    /**
     * Stars.totalItems / 6, taken when the gallery opens; 20 items give 3. When it is 0 and
     * hardMode is not 1, paint shows one fixed sprite instead of pages.
     */
    private static int pageGroups;

    /**
     * Loaded lazily by initScreen. update sets headerImage to null when it returns an action code,
     * so the next initScreen loads it again.
     */
    static Image headerImage = null, footerImage = null;
    /**
     * linkImage is set only while the 202 panel is up. pageImage caches the current gallery sprite
     * and is set to null on each page change so paint reloads it. arrowImage holds both page
     * arrows side by side.
     */
    private static Image linkImage = null, pageImage, arrowImage = null;

    // Background tiles
    private static Image barImage;
    /**
     * Loaded only when the bar sprite is narrower than the screen.
     */
    private static Image brickTile;
    private static Image stripeTile;
    /** Tile order: 2 = bar, 1 = brick, -1 = brick drawn with flag 2, 0 = stripe. */
    private static int[] tilePattern = {0, -1, 2, 1, 0, 0};

    public static boolean animated = false;

    /**
     * Copies each template row into a new menuData array, so menuData never shares row arrays with
     * menuTemplates. With firstTime false, row 0 is replaced by the fallback row, which has 6
     * items instead of 7: the item with label 6 and action 202 is dropped, and the other labels
     * and actions keep their order.
     */
    public static void loadTemplates(boolean firstTime) {
        int rowCount = menuTemplates.length;
        menuData = new int[rowCount][];
        for (int i = 0; i < rowCount; i++) {
            int len = menuTemplates[i].length;
            menuData[i] = new int[len];
            System.arraycopy(menuTemplates[i], 0, menuData[i], 0, len);
        }
        if (!firstTime) {
            int len = fallbackMenuData[0].length;
            menuData[0] = null;
            menuData[0] = new int[len];
            System.arraycopy(fallbackMenuData[0], 0, menuData[0], 0, len);
        }
    }

    /**
     * Sets both screenState and pendingAction to the given value, loads the header, footer and
     * arrow sprites if they are not loaded yet, and refreshes the screen; it does not call
     * openMenu itself.
     */
    public static void initScreen(int state) {
        screenState = state;
        pendingAction = state;
        if (headerImage == null) {
            headerImage = GfxUtil.loadSprite(2, 4);
        }
        if (footerImage == null) {
            footerImage = GfxUtil.loadSprite(3, 4);
        }
        if (arrowImage == null) {
            arrowImage = GfxUtil.loadSprite(5, 4);
        }
        Screen.refresh();
    }

    /**
     * Called once per frame; it returns -1 to stay on this screen or an action code of 100 or more
     * for the caller. Panel states are handled first and return before any menu code runs.
     * Otherwise the method animates the items, reads keys while they rest, acts on pendingAction
     * once a slide-out ends, and then checks for a back step.
     */
    public static int update() {
        switch (screenState) {
            // While Stars.cleared is false, state 1 keeps returning 100; once it is set, the
            // normal menu handling runs.
            case 1:
                if (!Stars.cleared) {
                    return 100;
                }
                break;
            // Each text panel only waits for confirmSelection to close it. These states skip the
            // item animation, so the items keep their slid-out offsets while a panel is shown.
            case 200:
                confirmSelection();
                return -1;
            case 201:
                confirmSelection();
                return -1;
            case 202:
                confirmSelection();
                return -1;
            // Clears the two player flags on every frame that panel 203 stays open.
            case 203:
                Player.armed = false;
                Player.dashing = false;
                confirmSelection();
                return -1;
            case 204:
                confirmSelection();
                return -1;
            case 205:
                // Paging needs at least one page group or hardMode set. Setting pageImage to null
                // makes paint load the new page's sprite on its next call.
                if (pageGroups != 0 || Stars.hardMode != 0) {
                    if (Screen.lastKey == -3 && pageIndex > 0) {
                        pageIndex--;
                        pageImage = null;
                    }
                    if (Screen.lastKey == -4 && pageIndex < maxPageIndex) {
                        pageIndex++;
                        pageImage = null;
                    }
                }
                confirmSelection();
                return -1;
            default:
                break;
        }
        // Animate menu items sliding in/out
        for (int i = 0; i < itemCount; i++) {
            // Slide-in shrinks each negative offset to 8/20 of itself per frame, with Java
            // division truncating toward zero: for width 240 and margin 7, item 0 goes -247, -98,
            // -39, -15, -6, -2, 0, and the frame after that sets itemsArrived. Slide-out starts
            // every item at -1 and multiplies it by 4 each frame (-1, -4, -16, -64, -256). The
            // offset stops growing once GfxUtil.absOffset of it is no longer below Screen.width,
            // and then transitionDone is set.
            if (!transitioning) {
                if (itemOffsets[i] < 0) {
                    itemOffsets[i] = (itemOffsets[i] << 3) / 20;
                } else {
                    itemOffsets[i] = 0;
                    itemsArrived = true;
                }
            } else {
                if (GfxUtil.absOffset(itemOffsets[i]) < Screen.width) {
                    itemOffsets[i] = (itemOffsets[i] << 5) / 8;
                } else {
                    transitionDone = true;
                }
            }
        }
        // Keys are read only while nothing slides and the items have arrived. Screen.actionPressed
        // is mapped onto key code -5, so both inputs select the item.
        if (!transitionDone) {
            if (!transitioning && itemsArrived) {
                if (Screen.actionPressed()) {
                    Screen.lastKey = -5;
                }
                switch (Screen.lastKey) {
                    case -5:
                        if (Screen.keyArmed) {
                            // Actions follow the labels in a row, so the action of item k is at
                            // index 2 + itemCount + k. For menu 1 (count 2), item 0 reads index 4,
                            // which holds 100.
                            pendingAction = menuData[currentMenu][selectedIndex + 2 + itemCount];
                            // An action of -1 starts no slide; some menus react in place instead.
                            if (pendingAction != -1) {
                                transitioning = true;
                                for (int i = 0; i < itemCount; i++) {
                                    itemOffsets[i] = -1;
                                }
                                // Only menu targets other than 0 are pushed, because opening row 0
                                // clears the history anyway. Pushes past 15 entries are not
                                // recorded.
                                if (pendingAction < 100 && pendingAction != 0) {
                                    if (historyDepth < 15) {
                                        menuHistory[historyDepth] = currentMenu;
                                        historyDepth++;
                                    }
                                }
                                if (currentMenu == 5) {
                                    Screen.runAction(Screen.actions[selectedIndex]);
                                }
                            } else if (currentMenu == 3) {
                                // Item 0 of menu 3 toggles music in place; SaveData.toggleMusic is
                                // called only when music is switched off.
                                switch (selectedIndex) {
                                    case 0:
                                        if (Screen.musicOn) {
                                            Screen.musicOn = false;
                                            SaveData.toggleMusic();
                                        } else {
                                            Screen.musicOn = true;
                                        }
                                        break;
                                }
                            } else if (currentMenu == 5) {
                                // Menu 5 items have action -1 in the template, so each runs its
                                // Screen.actions entry without leaving the menu.
                                Screen.runAction(Screen.actions[selectedIndex]);
                            }
                        }
                        break;
                    // Moving down stops at the last item. On menu 10 with Player.unlocked set or
                    // Screen.altLayout not set, item 1 is hidden, so landing on it moves one step
                    // further: from 0 the selection goes to 2.
                    case -2:
                        if (selectedIndex < itemCount - 1) {
                            selectedIndex++;
                        }
                        if (currentMenu == 10 && (Player.unlocked
                                || !Screen.altLayout)) {
                            if (selectedIndex == 1 && selectedIndex < itemCount - 1) {
                                selectedIndex++;
                            }
                        }
                        break;
                    // Moving up works the same way: from 2 the selection lands on 1 and moves on
                    // to 0.
                    case -1:
                        if (selectedIndex > 0) {
                            selectedIndex--;
                        }
                        if (currentMenu == 10 && (Player.unlocked
                                || !Screen.altLayout)) {
                            if (selectedIndex == 1 && selectedIndex > 0) {
                                selectedIndex--;
                            }
                        }
                        break;
                }
            }
        } else if (pendingAction >= 100) {
            // After a finished slide-out, pendingAction decides what happens: 200 and above open a
            // panel below, and lower values open that menu further down.
            if (pendingAction < 200) {
                // Actions 100-199 are handed back to the caller
                if (currentMenu == 6) {
                    Screen.runAction(Screen.actions[selectedIndex]);
                } else if (currentMenu == 7) {
                    if (selectedIndex == 0) {
                        Screen.musicOn = true;
                    } else {
                        Screen.musicOn = false;
                    }
                }
                // Before returning, menu 6 ran the item's Screen.actions entry and menu 7 turned
                // music on for item 0 and off otherwise. transitionDone stays set here, so later
                // calls in this state come back to this branch.
                headerImage = null;
                return pendingAction;
            }
            // The panel code becomes the screen state, and the chosen item is kept in
            // lastSelection for the panel texts.
            screenState = pendingAction;
            transitionDone = false;
            lastSelection = selectedIndex;
            switch (screenState) {
                case 200: {
                    // Summary text panel
                    Screen.textStyle.reset();
                    // The panel is 80% of the width, centered, and fills the height between header
                    // and footer; at width 240 it is 192 wide at x 24.
                    int panelW = Screen.width * 80 / 100;
                    int panelH = Screen.height - headerHeight - Screen.footerHeight - 2;
                    Screen.panel.setSize(panelW, panelH);
                    Screen.panel.setPosition((Screen.width - panelW) / 2, headerHeight);
                    String summary = Screen.buildSummary();
                    // The wrapped summary with two newlines gets string 22 appended as plain
                    // characters, and the whole buffer is laid out at the panel width.
                    char[] summaryText = Screen.textStyle.wrap("" + summary + "\n\n");
                    summaryText = GfxUtil.concat(summaryText, Screen.getString(22).toCharArray());
                    Screen.textStyle.drawText(summaryText, panelW);
                    Screen.panel.framed = true;
                    Screen.go(-1, 1);
                    break;
                }
                case 202:
                    // The link panel marks the screen not ready and calls SaveData.toggleMusic;
                    // confirmSelection later sets ready again and drops the image. Screen.platform
                    // chooses the image file and the first Screen.go argument.
                    Screen.ready = false;
                    SaveData.toggleMusic();
                    if (Screen.platform == 1) {
                        linkImage = Screen.loadImage("/NoWapLink1.png");
                        Screen.go(-1, 1);
                        break;
                    } else {
                        linkImage = Screen.loadImage("/WapLink1.png");
                        Screen.go(0, 1);
                        break;
                    }
                case 203: {
                    // Text chosen by the last selection
                    Screen.textStyle.cursorX = 0;
                    Screen.textStyle.cursorY = 0;
                    int panelW = Screen.width * 80 / 100;
                    int panelH = Screen.height - headerHeight - Screen.footerHeight - 2;
                    Screen.panel.setSize(panelW, panelH);
                    Screen.panel.setPosition((Screen.width - panelW) / 2, headerHeight);
                    Screen.panel.framed = true;
                    Screen.textStyle.reset();
                    // Item 1 of the menu shows string 0x21, and any other item shows 0x22.
                    int textId = lastSelection == 1 ? 0x21 : 0x22;
                    Screen.textStyle.drawText(Screen.getString(textId).toCharArray(), panelW);
                    Screen.go(-1, 1);
                    break;
                }
                case 204:
                    showStatsText();
                    break;
                case 205: {
                    // Paged image gallery
                    pageGroups = Stars.totalItems / 6;
                    int maxH = 82 + (Screen.textStyle.lineHeight << 1) + Screen.height * 10 / 100;
                    int maxW = 86 + Screen.width * 10 / 100;
                    int panelW = Screen.width * 80 / 100;
                    if (panelW > maxW) {
                        panelW = maxW;
                    }
                    int panelH = Screen.height - headerHeight - 2;
                    // On a 128-high screen with lineHeight 12 and a 30-pixel header, maxH is 118
                    // but only 96 fits. Adding the header's 30 pixels gives 126, which is clamped
                    // to 118, and the panel is centered on the full height at y 5.
                    if (panelH < maxH) {
                        // Too little room below the header: use its space as well
                        panelH += headerHeight;
                        headerVisible = false;
                    }
                    if (panelH > maxH) {
                        panelH = maxH;
                    }
                    // headerVisible stays false until confirmSelection closes the gallery, and
                    // paint reports a headerHeight of 0 until then.
                    int panelY = headerVisible
                            ? headerHeight + (Screen.height - headerHeight - panelH) / 2
                            : (Screen.height - panelH) / 2;
                    Screen.panel.setSize(panelW, panelH);
                    Screen.panel.setPosition((Screen.width - panelW) / 2, panelY);
                    Screen.panel.framed = true;
                    Screen.textStyle.cursorX = 0;
                    Screen.textStyle.cursorY = 0;
                    Screen.textStyle.reset();
                    pageScroll = 0;
                    pageIndex = 0;
                    // Five pages are allowed per unit of pageGroups. For example, pageGroups 3 gives
                    // pages 0-14. With hardMode set, all 25 pages (0-24) are allowed, which
                    // matches the sprite cases in paint.
                    maxPageIndex = pageGroups * 5 - 1;
                    imageWidth = panelW;
                    imageHeight = panelH;
                    imageX = (Screen.width - panelW) / 2;
                    imageY = panelY;
                    pageImage = null;
                    // This override runs after the pageGroups limit, so it applies even when
                    // pageGroups is 0.
                    if (Stars.hardMode != 0) {
                        maxPageIndex = 24;
                    }
                    Screen.go(-1, 1);
                    break;
                }
            }
        } else {
            // Any other pending value is a menu row: the chosen target, 0 for the root, or the
            // entry popped by the back check.
            openMenu(pendingAction);
        }
        // Back step: once the items have arrived and nothing slides, a nonzero pendingAction and a
        // true Screen.canAdvance pop the previous menu (0 when the history is empty) and start a
        // slide-out that opens it. A menu opened through a slide-out leaves pendingAction equal to
        // its own number, so menu 0 reached that way does not trigger this.
        if (itemsArrived && !transitioning) {
            if (currentMenu != 7 && currentMenu != 6) {
                if (pendingAction != 0 && Screen.canAdvance()) {
                    pendingAction = popHistory();
                    transitioning = true;
                    for (int i = 0; i < itemCount; i++) {
                        itemOffsets[i] = -1;
                    }
                }
            } else {
                // Polled, but these menus are not left this way
                Screen.canAdvance();
            }
        }
        return -1;
    }

    /**
     * Draws the frame for the current screenState and recomputes headerHeight for update's panel
     * layout. In state 202 on platform 2 it also switches screens when the action key is pressed.
     */
    public static void paint(Graphics g) {
        // Draw background and header
        int margin = Screen.height / 100;
        // The margin is 1% of the height. The header height includes it even in state 202, where
        // the header itself is not drawn.
        int headerH = GfxUtil.imageHeight(headerImage) + margin;
        if (screenState != 202) {
            GfxUtil.fillRect(g, 0, 0, Screen.width, Screen.height);
            GfxUtil.fillRect(g, 0, 0, Screen.width, Screen.height, 0x2E0000);
            if (headerVisible) {
                GfxUtil.drawFooter(g, headerImage, Screen.width, margin);
                headerHeight = headerH;
            } else {
                headerHeight = 0;
            }
        } else {
            GfxUtil.fillRect(g, 0, 0, Screen.width, Screen.height, 0x2E0000);
            headerHeight = headerH;
        }
        // The list area leaves 14 pixels free at the bottom. Rows are 120% of the line height, or
        // 85% on menu 0.
        int contentHeight = Screen.height - headerHeight - 14;
        int textH = Screen.textStyle.lineHeight;
        int rowH = textH * 120 / 100;
        if (currentMenu == 0) {
            rowH = textH * 85 / 100;
        }
        // The block of itemCount + 1 rows, whose first row is the title slot, is centered in the
        // content area. With height 320, headerHeight 40, line height 16 and two items, rows are
        // 19 high and listTop is 40 + (266 - 57) / 2 = 144.
        int listTop = headerHeight + (contentHeight - (itemCount + 1) * rowH) / 2;
        // This stays true for the text panels and the link image, so the menu items are still
        // drawn after them, at the slid-out offsets they keep in those states.
        boolean paintItems = true;
        switch (screenState) {
            case 200:
                // Summary text panel
                Screen.panel.draw(g, false, false);
                break;
            case 202:
                // Link image
                GfxUtil.drawBackground(g, linkImage, Screen.width, Screen.height);
                // On platform 2 the action key leaves the link image from here by going to
                // Screen.pendingScreen.
                if (Screen.platform == 2 && Screen.actionPressed()) {
                    Screen.go(Screen.pendingScreen);
                }
                break;
            case 203:
                Screen.panel.draw(g, false, false);
                break;
            case 204:
                // Scores text
                Screen.panel.draw(g, false, false);
                break;
            case 205: {
                // Gallery with page arrows
                int arrowInset = Screen.flags & 0x03;
                int arrowW = GfxUtil.imageWidth(arrowImage) / 2;
                int arrowH = GfxUtil.imageHeight(arrowImage);
                int panelX = Screen.panel.x;
                int panelY = Screen.panel.y;
                int panelW = Screen.panel.width;
                int panelH = Screen.panel.height;
                int lineH = Screen.textStyle.lineHeight;
                Screen.panel.draw(g, false, false);
                // With no page groups and hardMode other than 1, one sprite is centered in the
                // gallery area, with no arrows and no page count.
                if (pageGroups == 0 && Stars.hardMode != 1) {
                    if (pageImage == null) {
                        pageImage = GfxUtil.loadSprite(4, 4);
                    }
                    int imgW = GfxUtil.imageWidth(pageImage);
                    int imgH = GfxUtil.imageHeight(pageImage);
                    GfxUtil.drawImage(g, pageImage, imageX + (imageWidth - imgW) / 2,
                            imageY + (imageHeight - imgH) / 2);
                } else {
                    // Page k loads sprite 0x24 + k with second argument 0x15 + k / 5, so each run
                    // of five pages shares that argument; page 7 loads 0x2B with 0x16. A page with
                    // no case leaves pageImage null, and the check below then skips the draw.
                    if (pageImage == null) {
                        switch (pageIndex) {
                            case 0: pageImage = GfxUtil.loadSprite(0x24, 0x15); break;
                            case 1: pageImage = GfxUtil.loadSprite(0x25, 0x15); break;
                            case 2: pageImage = GfxUtil.loadSprite(0x26, 0x15); break;
                            case 3: pageImage = GfxUtil.loadSprite(0x27, 0x15); break;
                            case 4: pageImage = GfxUtil.loadSprite(0x28, 0x15); break;
                            case 5: pageImage = GfxUtil.loadSprite(0x29, 0x16); break;
                            case 6: pageImage = GfxUtil.loadSprite(0x2A, 0x16); break;
                            case 7: pageImage = GfxUtil.loadSprite(0x2B, 0x16); break;
                            case 8: pageImage = GfxUtil.loadSprite(0x2C, 0x16); break;
                            case 9: pageImage = GfxUtil.loadSprite(0x2D, 0x16); break;
                            case 10: pageImage = GfxUtil.loadSprite(0x2E, 0x17); break;
                            case 11: pageImage = GfxUtil.loadSprite(0x2F, 0x17); break;
                            case 12: pageImage = GfxUtil.loadSprite(0x30, 0x17); break;
                            case 13: pageImage = GfxUtil.loadSprite(0x31, 0x17); break;
                            case 14: pageImage = GfxUtil.loadSprite(0x32, 0x17); break;
                            case 15: pageImage = GfxUtil.loadSprite(0x33, 0x18); break;
                            case 16: pageImage = GfxUtil.loadSprite(0x34, 0x18); break;
                            case 17: pageImage = GfxUtil.loadSprite(0x35, 0x18); break;
                            case 18: pageImage = GfxUtil.loadSprite(0x36, 0x18); break;
                            case 19: pageImage = GfxUtil.loadSprite(0x37, 0x18); break;
                            case 20: pageImage = GfxUtil.loadSprite(0x38, 0x19); break;
                            case 21: pageImage = GfxUtil.loadSprite(0x39, 0x19); break;
                            case 22: pageImage = GfxUtil.loadSprite(0x3A, 0x19); break;
                            case 23: pageImage = GfxUtil.loadSprite(0x3B, 0x19); break;
                            case 24: pageImage = GfxUtil.loadSprite(0x3C, 0x19); break;
                        }
                    }
                    if (pageImage != null) {
                        int imgW = GfxUtil.imageWidth(pageImage);
                        int imgH = GfxUtil.imageHeight(pageImage);
                        // The clip keeps the image inside the panel, 2 pixels in at the sides and
                        // one line height in at the top and bottom, which leaves the bottom band
                        // free for the page count; the clip is reset to the full screen right
                        // after.
                        GfxUtil.setClip(g,
                            Screen.panel.x + 2, Screen.panel.y + Screen.textStyle.lineHeight,
                            Screen.panel.width - 4,
                            Screen.panel.height - (Screen.textStyle.lineHeight << 1));
                        int drawX = 0 + (imageX + (imageWidth - imgW) / 2);
                        int drawY = imageY + (imageHeight - imgH) / 2;
                        GfxUtil.drawImage(g, pageImage, drawX, drawY);
                        GfxUtil.setClip(g, 0, 0, Screen.width, Screen.height);
                    }
                    // Each arrow is drawn at the panel's vertical middle, and only where another
                    // page exists in its direction. The page count sits two line heights above the
                    // panel bottom and is 1-based, so page 0 of maximum 14 reads 1/15.
                    int panelCenterY = panelY + panelH / 2;
                    int navLeftX = panelX + arrowInset - 2;
                    int navRightX = panelX + panelW - arrowW - arrowInset;
                    int navY = panelY + panelH - (lineH << 1);
                    // Left arrow
                    if (pageIndex != 0) {
                        GfxUtil.drawRegion(g, arrowImage, navLeftX, panelCenterY, 0, 0, arrowW, arrowH);
                    }
                    // Right arrow
                    if (pageIndex != maxPageIndex) {
                        GfxUtil.drawRegion(g, arrowImage, navRightX, panelCenterY, arrowW, 0, arrowW, arrowH);
                    }
                    // Page indicator text
                    Screen.textStyle.drawLabel(g,
                            Screen.textStyle.wrap("" + (pageIndex + 1) + "/" + (maxPageIndex + 1)),
                            panelX, navY, panelW, true);
                }
                paintItems = false;
                break;
            }
        }
        if (paintItems) {
            // Draw menu items
            int rowShift = 0;
            // A title id other than -1 is drawn in the first row, right under the header.
            if (menuData[currentMenu][1] != -1) {
                Screen.textStyle.drawRow(g, menuData[currentMenu][1], 0, headerHeight, Screen.width, 1, false);
            }
            for (int i = 0; i < itemCount; i++) {
                // On menu 10 with item 1 hidden, item 1 is skipped and later items use row i
                // instead of i + 1, closing the gap: item 0 is in row 1, item 2 in row 2 and item
                // 3 in row 3.
                if (currentMenu == 10 && (Player.unlocked || !Screen.altLayout) && i > 0) {
                    rowShift = 1;
                    if (i == 1) {
                        continue;
                    }
                }
                iconOffset = 0;
                // While music is off, menu 3's first item shows the next label id.
                if (currentMenu == 3) {
                    switch (i) {
                        case 0:
                            if (!Screen.musicOn) {
                                iconOffset = 1;
                            }
                            break;
                    }
                }
                if (rowShift != 0) {
                    Screen.textStyle.drawItem(g, menuData[currentMenu][i + 2] + iconOffset,
                            itemLeftMargin + itemOffsets[i],
                            listTop + rowH * i, selectedIndex == i);
                } else {
                    Screen.textStyle.drawItem(g, menuData[currentMenu][i + 2] + iconOffset,
                            itemLeftMargin + itemOffsets[i],
                            listTop + rowH * (i + 1), selectedIndex == i);
                }
            }
        }
    }

    /**
     * Fills the 204 panel with string 0x15, a blank line and three scores separated by blank
     * lines. It shows Stars.scores 0-2 unless item 1 was chosen, in which case it shows 3-5. The
     * panel has the same size and place as the other text panels.
     */
    private static void showStatsText() {
        int panelW = Screen.width * 80 / 100;
        int panelH = Screen.height - headerHeight - Screen.footerHeight - 2;
        Screen.panel.setSize(panelW, panelH);
        Screen.panel.setPosition((Screen.width - panelW) / 2, headerHeight);
        Screen.panel.framed = true;
        Screen.textStyle.cursorX = 0;
        Screen.textStyle.cursorY = 0;
        Screen.textStyle.reset();
        textBuffer = Screen.getString(0x15).toCharArray();
        textBuffer = TextStyle.concat(textBuffer, Screen.textStyle.wrap("\n"));
        int j;
        if (lastSelection != 1) {
            for (j = 0; j < 3; j++) {
                textBuffer = TextStyle.concat(textBuffer,
                        Screen.textStyle.wrap("\n" + Stars.scores[j] + "\n"));
            }
        } else {
            for (j = 3; j < 6; j++) {
                textBuffer = TextStyle.concat(textBuffer,
                        Screen.textStyle.wrap("\n" + Stars.scores[j] + "\n"));
            }
        }
        Screen.textStyle.drawText(textBuffer, panelW);
        Screen.go(-1, 1);
    }

    /**
     * Closes a panel once Screen.canAdvance reports true. It releases what that panel used, then
     * reopens currentMenu, which is still the menu the panel came from, with the selection reset
     * and the items sliding in again.
     */
    private static void confirmSelection() {
        if (Screen.canAdvance()) {
            switch (screenState) {
                case 200:
                    Screen.textStyle.reset();
                    break;
                case 202:
                    linkImage = null;
                    Screen.ready = true;
                    break;
                case 203:
                    Screen.textStyle.reset();
                    break;
                case 204:
                    Screen.textStyle.reset();
                    textBuffer = null;
                    break;
                case 205:
                    pageImage = null;
                    // Showing the header again makes the next paint report its height.
                    headerVisible = true;
                    break;
            }
            screenState = currentMenu;
            openMenu(screenState);
        }
    }

    /**
     * Shows row menuId: resets the selection and animation flags, reads the item count from
     * element 0, and places item i at -(width + margin + i * width) so the items arrive one after
     * another; with width 240 and margin 7, item 1 starts at -487. pendingAction is left as it is.
     * Row 0 also clears the history, calls SaveData.resetProgress and saveState, and sets
     * Screen.ready; rows 0 and 10 pass -1 as the second Screen.go argument, all others 1.
     */
    private static void openMenu(int menuId) {
        selectedIndex = 0;
        lastSelection = 0;
        transitioning = false;
        transitionDone = false;
        itemsArrived = false;
        currentMenu = menuId;
        itemCount = menuData[menuId][0];
        for (int i = 0; i < itemCount; i++) {
            itemOffsets[i] = -(Screen.width + itemLeftMargin + i * itemStep);
        }
        screenState = menuId;
        if (menuId == 0) {
            historyDepth = 0;
            Screen.interactive = false;
            Screen.go(0, -1);
            SaveData.resetProgress();
            SaveData.saveState();
            Screen.ready = true;
        } else if (menuId == 10) {
            Screen.go(0, -1);
        } else {
            Screen.go(0, 1);
        }
        Screen.refresh();
    }

    /**
     * Draws the bar sprite alone if it is at least as wide as the screen. Otherwise tilePattern is
     * repeated until the width is covered; the pattern holds three stripes, two bricks and one
     * bar, so it is 3 * stripeW + 2 * brickW + barW wide.
     */
    public static void paintBackground(Graphics g) {
        if (barImage == null) {
            barImage = GfxUtil.loadSprite(6, 4);
        }
        int barW = GfxUtil.imageWidth(barImage);
        if (barW >= Screen.width) {
            GfxUtil.drawImage(g, barImage, 0, 0);
            return;
        }
        if (brickTile == null) {
            brickTile = GfxUtil.loadSprite(7, 4);
        }
        if (stripeTile == null) {
            stripeTile = GfxUtil.loadSprite(8, 4);
        }
        // Calculate total pattern width
        int brickW = GfxUtil.imageWidth(brickTile);
        int stripeW = GfxUtil.imageWidth(stripeTile);
        int totalPatternWidth = 0;
        for (int i = 0; i < tilePattern.length; i++) {
            switch (tilePattern[i]) {
                case -1:
                case 1:
                    totalPatternWidth += brickW;
                    break;
                case 0:
                    totalPatternWidth += stripeW;
                    break;
                case 2:
                    totalPatternWidth += barW;
                    break;
            }
        }
        // Draw tiled pattern
        int fullRepeats = Screen.width / totalPatternWidth;
        int remainder = Screen.width % totalPatternWidth;
        int totalTiles = fullRepeats + (remainder > 0 ? 1 : 0);
        int xPos = 0;
        boolean lastPartial = false;
        int remainingWidth = remainder;
        for (int t = 0; t < totalTiles; t++) {
            if (t == totalTiles - 1 && remainder > 0) {
                lastPartial = true;
            }
            for (int p = 0; p < tilePattern.length; p++) {
                switch (tilePattern[p]) {
                    case -1:
                        GfxUtil.drawImage(g, brickTile, xPos, 0, 2);
                        xPos += brickW;
                        if (lastPartial) remainingWidth -= brickW;
                        break;
                    case 0:
                        GfxUtil.drawImage(g, stripeTile, xPos, 0);
                        xPos += stripeW;
                        if (lastPartial) remainingWidth -= stripeW;
                        break;
                    case 1:
                        GfxUtil.drawImage(g, brickTile, xPos, 0);
                        xPos += brickW;
                        if (lastPartial) remainingWidth -= brickW;
                        break;
                    case 2:
                        GfxUtil.drawImage(g, barImage, xPos, 0);
                        xPos += barW;
                        if (lastPartial) remainingWidth -= barW;
                        break;
                }
                // Only the last, partial repeat stops early
                if (lastPartial && remainingWidth <= 0) {
                    break;
                }
            }
        }
    }

    /**
     * Removes and returns the most recent entry, or returns 0, the root menu, when the history is
     * empty.
     */
    public static int popHistory() {
        if (historyDepth > 0) {
            int prev = menuHistory[historyDepth - 1];
            historyDepth--;
            return prev;
        }
        return 0;
    }
}
