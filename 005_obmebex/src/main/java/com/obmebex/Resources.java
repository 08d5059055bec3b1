/*
 * Loads and holds the game's shared images and turns grouped text ids into strings. Images come
 * from GfxUtil, mostly only while their field is still null, so repeated calls reuse them;
 * loadImageSet fills the play images and derives the tile size from tileSheet. setCellStyle
 * chooses an offset into cellSheet that drawCell then applies to every brick kind. Text lookups
 * share a cursor: getText selects a group, getCurrentText and nextText walk through it, and
 * loadCoreImages must first build textStarts.
 */
package com.obmebex;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Resources {
    public static Image cursorImage;
    public static Image iconImage;
    public static Image smokeImage;
    public static Image gemImage;
    public static Image bombImage;
    public static Image starImage;
    public static Image flagImage;
    public static Image paddleSheet;
    public static Image progressImage;
    public static Image crateImage;
    public static Image badgeImage;
    public static Image borderImage;
    public static Image highlightImage;
    public static Image selectorImage;
    public static Image ballImage;
    public static Image altBallImage;
    public static Image targetImage;
    public static Image rockImage;
    private static Image titleImage;
    public static Image panelImage = null;
    public static Image[] animationFrames;
    public static Image wheelImage;
    public static Image pipeImage;
    public static Image glowImage;
    public static Image lampImage;
    public static Image tileSheet;
    /**
     * Set by loadImageSet to half of tileSheet's width; tileRowHeight is a third of its height.
     */
    public static int tileColumnWidth;
    public static int tileRowHeight;
    public static Image bulletImage;
    /**
     * Added to a cell kind in drawCell; set by setCellStyle.
     */
    private static int cellOffset = 0;
    public static Image cellSheet;
    /**
     * Cursor into textIds: textStart is the first index of the selected group and textIndex the
     * position within it.
     */
    private static int textStart = 0;
    private static int textIndex = 0;
    /**
     * Built once by loadCoreImages: one entry per -1 in textIds, each holding the index where that
     * group begins.
     */
    private static int[] textStarts = null;
    // text ids grouped in runs, each run ended by -1
    private static int[] textIds = new int[]{
        36, 37, -1, 38, 39, -1, 40, -1, 41, 42,
        -1, -1, 43, -1, 44, -1, 45, -1, 46, -1,
        47, -1, 48, -1, 49, -1, 50, -1, 51, -1,
        52, -1, 53, -1, 54, -1, -1, 55, -1, 56,
        -1, 57, 58, 59, -1, 60, 61, 61, -1, 63,
        -1, 64, -1, -1, 83, -1, 84, -1, 85, -1,
        86, -1, 87, -1, 88, -1, 89, -1, 90, -1,
        91, -1, 131, -1, 98, -1, 99, 100, 101, 102,
        -1, 103, 104, -1, -1, 105, 106, 107, 108, 109,
        -1, 110, 111, 112, -1, 113, 114, -1, -1, -1,
        -1, 60, -1, 61, -1, 61, -1
    };
    /**
     * Set with panelFailTime when a panel load fails, so memory is reclaimed at most once per 10
     * seconds of repeated failures.
     */
    private static boolean panelLoadFailed = false;
    private static long panelFailTime = 0L;

    public static void loadCoreImages() {
        int pos;
        // The first entries 36, 37, -1, 38, 39, -1 give starts 0 and 3; a -1 right after another,
        // as at index 11, starts a group whose first entry is that -1.
        if (Resources.textStarts == null) {
            int groupCount = 0;
            for (pos = 0; pos < Resources.textIds.length; ++pos) {
                if (Resources.textIds[pos] >= 0) continue;
                ++groupCount;
            }
            Resources.textStarts = new int[groupCount];
            int group = 0;
            pos = 0;
            while (group < groupCount) {
                Resources.textStarts[group++] = pos;
                while (Resources.textIds[pos++] >= 0) {
                }
            }
        }
        ballImage = GfxUtil.loadImage(19, 10);
        altBallImage = GfxUtil.loadImage(17, 10);
        Resources.loadGlowImage();
        lampImage = GfxUtil.loadImage(15, 10);
        cursorImage = GfxUtil.loadImage(20, 10);
        // Stores half of the cursor height, so the cursor image must load before this line.
        Layout.cursorHalfHeight = Resources.cursorImage.getHeight() >> 1;
    }

    /**
     * Mode 0 loads only image set 9 or 12 and returns true for them, false for any other id. Any
     * other mode loads every missing play image and returns true.
     */
    public static boolean loadImageSet(int id, int mode) {
        if (mode == 0) {
            switch (id) {
                case 9: {
                    Resources.loadGlowImage();
                    return true;
                }
                case 12: {
                    Resources.bulletImage = GfxUtil.loadImage(18, 10);
                    return true;
                }
            }
            return false;
        }
        if (Resources.selectorImage == null) {
            Resources.selectorImage = GfxUtil.loadImage(26, 12);
        }
        if (Resources.highlightImage == null) {
            Resources.highlightImage = GfxUtil.loadImage(27, 12);
        }
        if (Resources.crateImage == null) {
            Resources.crateImage = GfxUtil.loadImage(28, 12);
        }
        if (Resources.targetImage == null) {
            Resources.targetImage = GfxUtil.loadImage(29, 12);
        }
        if (Resources.flagImage == null) {
            Resources.flagImage = GfxUtil.loadImage(30, 12);
        }
        if (Resources.paddleSheet == null) {
            Resources.paddleSheet = GfxUtil.loadImage(31, 12);
        }
        if (Resources.progressImage == null) {
            Resources.progressImage = GfxUtil.loadImage(32, 12);
        }
        if (Resources.tileSheet == null) {
            Resources.tileSheet = GfxUtil.loadImage(33, 12);
        }
        if (Resources.rockImage == null) {
            Resources.rockImage = GfxUtil.loadImage(34, 12);
        }
        Resources.loadGlowImage();
        if (bulletImage == null) {
            bulletImage = GfxUtil.loadImage(18, 10);
        }
        // tileSheet holds 2 columns and 3 rows of tiles; a 40 by 60 sheet gives 20 by 20 tiles. It
        // must be loaded before these lines.
        Resources.tileColumnWidth = Resources.tileSheet.getWidth() / 2;
        Resources.tileRowHeight = Resources.tileSheet.getHeight() / 3;
        return true;
    }

    public static void loadHudImages() {
        if (panelImage == null) {
            panelImage = Resources.loadPanelImage(35, 18);
        }
        if (titleImage == null) {
            titleImage = GfxUtil.loadImage(22, 10);
        }
        titleImage.getHeight();
        titleImage.getWidth();
    }

    public static void loadSceneImages() {
        Resources.loadHudImages();
        if (starImage == null) {
            starImage = GfxUtil.loadImage(9, 10);
        }
        if (animationFrames == null) {
            Resources.animationFrames = new Image[5];
            Resources.animationFrames[0] = GfxUtil.loadImage(10, 10);
            Resources.animationFrames[1] = GfxUtil.loadImage(11, 10);
            Resources.animationFrames[2] = GfxUtil.loadImage(12, 10);
            Resources.animationFrames[3] = GfxUtil.loadImage(13, 10);
            Resources.animationFrames[4] = GfxUtil.loadImage(14, 10);
        }
        if (wheelImage == null) {
            wheelImage = GfxUtil.loadImage(21, 10);
        }
        if (pipeImage == null) {
            pipeImage = GfxUtil.loadImage(23, 10);
        }
    }

    private static void loadGlowImage() {
        if (glowImage == null) {
            glowImage = GfxUtil.loadImage(16, 10);
        }
    }

    /**
     * Styles 0 to 4 shift cell kinds by 0, 8, 14, 20 and 20; any other style keeps the previous
     * offset. The cell sheet is reloaded on every call and the cell size is an eighth of its width
     * and a quarter of its height.
     */
    public static void setCellStyle(int style) {
        switch (style) {
            case 0: {
                Resources.cellOffset = 0;
                break;
            }
            case 1: {
                Resources.cellOffset = 8;
                break;
            }
            case 2: {
                Resources.cellOffset = 14;
                break;
            }
            case 3: {
                Resources.cellOffset = 20;
                break;
            }
            case 4: {
                Resources.cellOffset = 20;
            }
        }
        Resources.cellSheet = GfxUtil.loadImage(25, 11);
        Player.cellWidth = Resources.cellSheet.getWidth() / 8;
        Player.cellHeight = Resources.cellSheet.getHeight() / 4;
    }

    public static void drawCell(Graphics graphics, int kind, int x, int y) {
        // the sheet holds 8 cells per row
        int index = Resources.cellOffset + kind;
        int srcX = (index - 1 & 63) % 8 * Player.cellWidth;
        int srcY = (index - 1 & 63) / 8 * Player.cellHeight;
        GfxUtil.drawRegion(graphics, Resources.cellSheet, x, y, srcX, srcY, Player.cellWidth, Player.cellHeight);
    }

    public static void drawTitle(Graphics graphics, int x, int y) {
        GfxUtil.drawImage(graphics, titleImage, x, y);
    }

    /**
     * Effect 1 draws three filled black circles of 19 px in a triangle, effect 2 the pipe image,
     * and any other value draws nothing.
     */
    public static void drawEffect(Graphics graphics, int x, int y, int effect) {
        switch (effect) {
            case 1: {
                graphics.setColor(0);
                graphics.fillArc(x + 9, y, 19, 19, 0, 360);
                graphics.fillArc(x, y + 15, 19, 19, 0, 360);
                graphics.fillArc(x + 19, y + 15, 19, 19, 0, 360);
                break;
            }
            case 2: {
                GfxUtil.drawImage(graphics, pipeImage, x, y);
            }
        }
    }

    public static String getText(int id, int variant) {
        // An id at or past the group count returns a diagnostic string and leaves the cursor
        // unchanged.
        if (id >= Resources.textStarts.length) {
            return new StringBuffer().append("texte hors range id:").append(id).toString();
        }
        Resources.textStart = Resources.textStarts[id];
        Resources.textIndex = 0;
        return Resources.getCurrentText();
    }

    public static String getCurrentText() {
        int textId = Resources.textIds[Resources.textIndex + Resources.textStart];
        return Common.texts.getString(textId);
    }

    /**
     * Returns null at the group's -1 end marker without moving the cursor; otherwise it advances
     * one entry and returns that text.
     */
    public static String nextText() {
        int next = Resources.textStart + Resources.textIndex + 1;
        if (Resources.textIds[next] < 0) {
            return null;
        }
        return Common.texts.getString(Resources.textIds[++Resources.textIndex + Resources.textStart]);
    }

    public static Image loadPanelImage(int resourceId, int packId) {
        Image image = GfxUtil.loadImage(35, 18);
        // On the first failure memory is reclaimed and the time recorded; later failures within 10
        // seconds do nothing, after that the flag is cleared so the next failure reclaims again.
        // Any successful load clears the flag.
        if (image == null) {
            long now = System.currentTimeMillis();
            if (panelLoadFailed) {
                if (now - panelFailTime > 10000L) {
                    panelLoadFailed = false;
                }
            } else {
                GfxUtil.reclaimMemory();
                panelLoadFailed = true;
                panelFailTime = now;
            }
        } else {
            panelLoadFailed = false;
        }
        return image;
    }

    /**
     * Each call loads the image again, since nothing is cached here; indexes 5, 11, 17 and 23,
     * negative ones and those above 28 return null.
     */
    public static Image getSpriteByIndex(int index) {
        Image image = null;
        switch (index) {
            case 0: {
                image = GfxUtil.loadImage(36, 21);
                break;
            }
            case 1: {
                image = GfxUtil.loadImage(37, 21);
                break;
            }
            case 2: {
                image = GfxUtil.loadImage(38, 21);
                break;
            }
            case 3: {
                image = GfxUtil.loadImage(39, 21);
                break;
            }
            case 4: {
                image = GfxUtil.loadImage(40, 21);
                break;
            }
            case 6: {
                image = GfxUtil.loadImage(41, 22);
                break;
            }
            case 7: {
                image = GfxUtil.loadImage(42, 22);
                break;
            }
            case 8: {
                image = GfxUtil.loadImage(43, 22);
                break;
            }
            case 9: {
                image = GfxUtil.loadImage(44, 22);
                break;
            }
            case 10: {
                image = GfxUtil.loadImage(45, 22);
                break;
            }
            case 12: {
                image = GfxUtil.loadImage(46, 23);
                break;
            }
            case 13: {
                image = GfxUtil.loadImage(47, 23);
                break;
            }
            case 14: {
                image = GfxUtil.loadImage(48, 23);
                break;
            }
            case 15: {
                image = GfxUtil.loadImage(49, 23);
                break;
            }
            case 16: {
                image = GfxUtil.loadImage(50, 23);
                break;
            }
            case 18: {
                image = GfxUtil.loadImage(51, 24);
                break;
            }
            case 19: {
                image = GfxUtil.loadImage(52, 24);
                break;
            }
            case 20: {
                image = GfxUtil.loadImage(53, 24);
                break;
            }
            case 21: {
                image = GfxUtil.loadImage(54, 24);
                break;
            }
            case 22: {
                image = GfxUtil.loadImage(55, 24);
                break;
            }
            case 24: {
                image = GfxUtil.loadImage(56, 25);
                break;
            }
            case 25: {
                image = GfxUtil.loadImage(57, 25);
                break;
            }
            case 26: {
                image = GfxUtil.loadImage(58, 25);
                break;
            }
            case 27: {
                image = GfxUtil.loadImage(59, 25);
                break;
            }
            case 28: {
                image = GfxUtil.loadImage(60, 25);
            }
        }
        return image;
    }
}
