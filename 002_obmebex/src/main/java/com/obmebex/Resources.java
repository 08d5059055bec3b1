/*
 * Loads and holds the game's images as static fields and maps text ids to font strings. Most
 * loaders fill a field only while it is null, so repeated calls reuse images. loadCommonImages,
 * loadForMode case 12, configureTiles and getBlockImage load fresh on each call. loadCommonImages
 * also builds stringIndexOffsets from textIndexTable. getText, currentText and nextText then walk
 * one text's string ids with a shared cursor, so getText must come first and walks of different
 * texts cannot interleave. drawTile relies on the frame base and tile size that configureTiles
 * sets.
 */
package com.obmebex;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Resources {
    public static Image dialogImage;
    public static Image titleImage;
    public static Image logoImage;
    public static Image menuImage;
    public static Image arrowImage;
    public static Image backgroundImage;
    public static Image hudIcons;
    public static Image paddleSheet;
    public static Image boostImage;
    public static Image layerImage;
    public static Image panelImage;
    public static Image cursorImage;
    public static Image effectImage;
    public static Image markedTile;
    public static Image ballImage;
    public static Image ballAltImage;
    public static Image bouncingIcon;
    public static Image sparkImage;
    private static Image fieldImage;
    public static Image placeholderImage = null;
    public static Image[] frameImages;
    public static Image frameOverlay;
    public static Image shadowImage;
    public static Image overlayImage;
    public static Image barBackground;
    public static Image cursorSheet;
    /**
     * Size of one cursor frame, set by loadForMode. The cursor sheet is split 2 across and 3 down.
     */
    public static int cursorFrameWidth;
    public static int cursorFrameHeight;
    public static Image modeImage;
    /**
     * First tile frame for the current size, added to each 1-based tile id in drawTile.
     */
    private static int tileFrameBase;
    public static Image tileSheetScaled;
    private static int textBaseIndex;
    /**
     * Position within the current text, counted from textBaseIndex. getText resets it, and
     * nextText advances it.
     */
    private static int textCursor;
    /**
     * Start index in textIndexTable of each text, built once by loadCommonImages.
     */
    private static int[] stringIndexOffsets = null;
    // string ids grouped into texts, each text terminated by -1
    private static int[] textIndexTable = {36, 37, -1, 38, 39, -1, 40, -1, 41, 42, -1, -1, 43, -1, 44, -1, 45, -1, 46, -1, 47, -1,
            48, -1, 49, -1, 50, -1, 51, -1, 52, -1, 53, -1, 54, -1, -1, 55, -1, 56, -1, 57, 58, 59, -1, 60, 61, 61, -1,
            63, -1, 64, -1, -1, 83, -1, 84, -1, 85, -1, 86, -1, 87, -1, 88, -1, 89, -1, 90, -1, 91, -1, 131, -1, 98, -1,
            99, 100, 101, 102, -1, 103, 104, -1, -1, 105, 106, 107, 108, 109, -1, 110, 111, 112, -1, 113, 114, -1, -1,
            -1, -1, 60, -1, 61, -1, 61, -1};
    /**
     * Throttle state for loadImageWithRetry's garbage collection.
     */
    private static boolean gcRun;
    private static long lastGcTime;

    public static void loadCommonImages() {
        // textCount is the number of -1 terminators. Each text starts just past the previous
        // terminator: the table's start 36, 37, -1, 38, 39, -1, 40, -1 gives offsets 0, 3 and 6.
        // Two -1 entries in a row make a text with no strings.
        if (stringIndexOffsets == null) {
            int textCount = 0;

            for (int index = 0; index < textIndexTable.length; ++index) {
                if (textIndexTable[index] < 0) {
                    ++textCount;
                }
            }

            stringIndexOffsets = new int[textCount];
            int text = 0;
            int position = 0;

            while (text < textCount) {
                stringIndexOffsets[text++] = position;

                // The empty loop stops one past the terminator, which is where the next text
                // begins.
                while (textIndexTable[position++] >= 0) {
                }
            }
        }

        ballImage = DrawUtils.loadImage(21, 10);
        ballAltImage = DrawUtils.loadImage(19, 10);
        loadOverlayImage();
        barBackground = DrawUtils.loadImage(17, 10);
        // DialogState.counter starts at half the dialog image's height.
        DialogState.counter = (dialogImage = DrawUtils.loadImage(22, 10)).getHeight() >> 1;
    }

    /**
     * Mode 0 loads one image for id 9 or 12 and returns false for any other id. Every other mode
     * loads the whole play set and returns true.
     */
    public static boolean loadForMode(int id, int mode) {
        if (mode == 0) {
            switch (id) {
                case 9:
                    loadOverlayImage();
                    break;
                case 12:
                    modeImage = DrawUtils.loadImage(20, 10);
                    break;
                default:
                    return false;
            }

            return true;
        }

        if (markedTile == null) {
            markedTile = DrawUtils.loadImage(28, 12);
        }

        if (effectImage == null) {
            effectImage = DrawUtils.loadImage(29, 12);
        }

        if (layerImage == null) {
            layerImage = DrawUtils.loadImage(30, 12);
        }

        if (bouncingIcon == null) {
            bouncingIcon = DrawUtils.loadImage(31, 12);
        }

        if (hudIcons == null) {
            hudIcons = DrawUtils.loadImage(32, 12);
        }

        if (paddleSheet == null) {
            paddleSheet = DrawUtils.loadImage(33, 12);
        }

        if (boostImage == null) {
            boostImage = DrawUtils.loadImage(34, 12);
        }

        if (cursorSheet == null) {
            cursorSheet = DrawUtils.loadImage(35, 12);
        }

        if (sparkImage == null) {
            sparkImage = DrawUtils.loadImage(36, 12);
        }

        loadOverlayImage();
        if (modeImage == null) {
            modeImage = DrawUtils.loadImage(20, 10);
        }

        // cursorSheet is loaded above if needed, so the frame size can be read here.
        cursorFrameWidth = cursorSheet.getWidth() / 2;
        cursorFrameHeight = cursorSheet.getHeight() / 3;
        return true;
    }

    public static void loadFontImages() {
        if (placeholderImage == null) {
            placeholderImage = loadImageWithRetry(37, 18);
        }

        if (fieldImage == null) {
            fieldImage = DrawUtils.loadImage(24, 10);
        }

        fieldImage.getHeight();
        fieldImage.getWidth();
    }

    public static void loadAllImages() {
        loadFontImages();
        if (backgroundImage == null) {
            backgroundImage = DrawUtils.loadImage(11, 10);
        }

        if (frameImages == null) {
            (frameImages = new Image[5])[0] = DrawUtils.loadImage(12, 10);
            frameImages[1] = DrawUtils.loadImage(13, 10);
            frameImages[2] = DrawUtils.loadImage(14, 10);
            frameImages[3] = DrawUtils.loadImage(15, 10);
            frameImages[4] = DrawUtils.loadImage(16, 10);
        }

        if (frameOverlay == null) {
            frameOverlay = DrawUtils.loadImage(23, 10);
        }

        if (shadowImage == null) {
            shadowImage = DrawUtils.loadImage(25, 10);
        }
    }

    private static void loadOverlayImage() {
        if (overlayImage == null) {
            overlayImage = DrawUtils.loadImage(18, 10);
        }
    }

    /**
     * Sizes 0 to 4 choose the first tile frame, and any other size keeps the previous offset. The
     * sheet is reloaded on every call. tileWidth and tileHeight then hold one tile's width and
     * height, which drawTile reads.
     */
    public static void configureTiles(int size) {
        switch (size) {
            case 0:
                tileFrameBase = 0;
                break;
            case 1:
                tileFrameBase = 8;
                break;
            case 2:
                tileFrameBase = 14;
                break;
            case 3:
                tileFrameBase = 20;
                break;
            case 4:
                tileFrameBase = 20;
                break;
            default:
                break;
        }

        // the tile sheet holds 8 columns and 4 rows of tiles
        GameProgress.tileWidth = (tileSheetScaled = DrawUtils.loadImage(27, 11)).getWidth() / 8;
        GameProgress.tileHeight = tileSheetScaled.getHeight() / 4;
    }

    public static void drawTile(Graphics graphics, int id, int x, int y) {
        // Base 8 and id 3 give frame 10, so source column 10 & 7 = 2 and row 10 >> 3 = 1. The
        // sheet has 8 tiles per row.
        int frame = (tileFrameBase + id - 1) & 0x3f;
        int srcX = (frame & 7) * GameProgress.tileWidth;
        int srcY = (frame >> 3) * GameProgress.tileHeight;
        DrawUtils.drawImageRegion(graphics, tileSheetScaled, x, y, srcX, srcY, GameProgress.tileWidth, GameProgress.tileHeight);
    }

    public static void drawField(Graphics graphics, int x, int y) {
        DrawUtils.drawImage(graphics, fieldImage, x, y);
    }

    /**
     * Type 1 fills three black discs of 26 pixels, one centred on top and two overlapping below.
     * Type 2 draws shadowImage. Other types draw nothing.
     */
    public static void drawEffect(Graphics graphics, int x, int y, int type) {
        switch (type) {
            case 1:
                graphics.setColor(0);
                graphics.fillArc(x + 14, y, 26, 26, 0, 360);
                graphics.fillArc(x + 1, y + 21, 26, 26, 0, 360);
                graphics.fillArc(x + 27, y + 21, 26, 26, 0, 360);
                return;
            case 2:
                DrawUtils.drawImage(graphics, shadowImage, x, y);
                break;
            default:
                break;
        }
    }

    public static String getText(int id, int state) {
        // An id past the table returns a readable error text instead of throwing.
        if (id >= stringIndexOffsets.length) {
            return new StringBuffer().append("texte hors range id:").append(id).toString();
        }
        textBaseIndex = stringIndexOffsets[id];
        textCursor = 0;
        return currentText();
    }

    public static String currentText() {
        int stringId = textIndexTable[textCursor + textBaseIndex];
        return MainGameCanvas.fontMap.getString(stringId);
    }

    public static String nextText() {
        // At a terminator this returns null without moving the cursor, so further calls keep
        // returning null.
        int position = textBaseIndex + textCursor + 1;
        if (textIndexTable[position] < 0) {
            return null;
        }
        return MainGameCanvas.fontMap.getString(textIndexTable[++textCursor + textBaseIndex]);
    }

    public static Image loadImageWithRetry(int id, int group) {
        Image image;
        // After a failed load, DrawUtils.runGc runs and gcRun is set. Later failures skip gc until
        // 10 seconds have passed. The first failure after that only clears gcRun, and the one
        // after runs gc again. A successful load clears gcRun at once. Failure returns null.
        if ((image = DrawUtils.loadImage(37, 18)) == null) {
            // on failure free memory once, then wait before trying that again
            long now = System.currentTimeMillis();
            if (gcRun) {
                if (now - lastGcTime > 10000L) {
                    gcRun = false;
                }
            } else {
                DrawUtils.runGc();
                gcRun = true;
                lastGcTime = now;
            }
        } else {
            gcRun = false;
        }

        return image;
    }

    /**
     * Types come in groups of five (0 to 4, 6 to 10, 12 to 16, 18 to 22, 24 to 28), each from its
     * own group 21 to 25, with ids 38 to 62 in order. Types 5, 11, 17 and 23, and those outside 0
     * to 28, return null.
     */
    public static Image getBlockImage(int type) {
        Image image = null;
        switch (type) {
            case 0:
                image = DrawUtils.loadImage(38, 21);
                break;
            case 1:
                image = DrawUtils.loadImage(39, 21);
                break;
            case 2:
                image = DrawUtils.loadImage(40, 21);
                break;
            case 3:
                image = DrawUtils.loadImage(41, 21);
                break;
            case 4:
                image = DrawUtils.loadImage(42, 21);
                break;
            case 6:
                image = DrawUtils.loadImage(43, 22);
                break;
            case 7:
                image = DrawUtils.loadImage(44, 22);
                break;
            case 8:
                image = DrawUtils.loadImage(45, 22);
                break;
            case 9:
                image = DrawUtils.loadImage(46, 22);
                break;
            case 10:
                image = DrawUtils.loadImage(47, 22);
                break;
            case 12:
                image = DrawUtils.loadImage(48, 23);
                break;
            case 13:
                image = DrawUtils.loadImage(49, 23);
                break;
            case 14:
                image = DrawUtils.loadImage(50, 23);
                break;
            case 15:
                image = DrawUtils.loadImage(51, 23);
                break;
            case 16:
                image = DrawUtils.loadImage(52, 23);
                break;
            case 18:
                image = DrawUtils.loadImage(53, 24);
                break;
            case 19:
                image = DrawUtils.loadImage(54, 24);
                break;
            case 20:
                image = DrawUtils.loadImage(55, 24);
                break;
            case 21:
                image = DrawUtils.loadImage(56, 24);
                break;
            case 22:
                image = DrawUtils.loadImage(57, 24);
                break;
            case 24:
                image = DrawUtils.loadImage(58, 25);
                break;
            case 25:
                image = DrawUtils.loadImage(59, 25);
                break;
            case 26:
                image = DrawUtils.loadImage(60, 25);
                break;
            case 27:
                image = DrawUtils.loadImage(61, 25);
                break;
            case 28:
                image = DrawUtils.loadImage(62, 25);
                break;
            default:
                break;
        }

        return image;
    }
}
