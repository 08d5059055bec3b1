package com.obmebex;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Static utility functions for drawing, clipping, random numbers and memory.
public final class Utils {
    static int seedA;
    static int seedB;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int savedClipX;
    private static int savedClipY;
    private static int savedClipWidth;
    private static int savedClipHeight;

    // Unused lookup tables.
    static {
        int[] stepsByTen = {10, 1, 20, 2, 30, 3, 40, 4, 50, 5, 100, 6};
        int[] stepsByTwenty = {20, 1, 40, 2, 60, 3, 80, 4, 100, 5};
        int[] chanceSteps = {166, 1, 332, 2, 498, 3, 664, 4, 830, 5, 996, 6, 998, 7, 999, 8, 1000, 9};
        int[] easeCurve = {0, 44, 88, 128, 165, 196, 222, 241, 252, 256};
        int[] packedCurve = {4096, 0, 23596683, 11, 44240175, 65581, 62000104, 196705, 77073080, 524456, 89524636, 983293,
                99682453, 1769823, 107480993, 2752971, 113247936, 4194880, 116983280, 5964474, 118949171, 8192825,
                119211141, 10879928, 117965800, 14156856, 115278681, 17958068, 111477465, 22480171, 106496614, 27592090,
                100663808, 33555968, 93979045, 40240729, 86704471, 47777445, 78905618, 56166111, 70779096, 65537800,
                62390438, 75826971, 54067325, 87230231, 45744219, 99616505, 37748800, 113247936, 30081066, 127993448,
                23003163, 143984113, 16580623, 161219926, 11010056, 179831960, 6356995, 199754674, 2949121, 221184675,
                720896, 243990888};
    }

    // Seed the pseudo-random number generator.
    public static void seedRandom() {
        seedA = 1234; seedB = 5678;
        Random random = new Random();
        seedA = Math.abs(random.nextInt()) % 1111 + 1234;
        seedB = Math.abs(random.nextInt()) % 3333 + 5678;
    }

    // Generate a pseudo-random number from 0 to the second argument inclusive; the first argument is ignored.
    public static int nextRandom(int unused, int max) {
        seedA += seedB;
        seedA += seedB >> 2;
        seedB ^= seedA;
        seedB += seedA >> 1;
        int rand = seedA % (max + 1);
        if (rand < 0) {
            rand = -rand;
        }
        return rand;
    }

    // Set the graphics clipping region.
    public static void setClip(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    // Save the current graphics clipping region.
    public static void saveClip(Graphics graphics) {
        clipX = graphics.getClipX();
        clipY = graphics.getClipY();
        clipWidth = graphics.getClipWidth();
        clipHeight = graphics.getClipHeight();
    }

    // Restore a previously saved graphics clipping region.
    public static void restoreClip(Graphics graphics) {
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    // Save a secondary clipping region.
    public static void saveSecondClip(Graphics graphics) {
        savedClipX = graphics.getClipX();
        savedClipY = graphics.getClipY();
        savedClipWidth = graphics.getClipWidth();
        savedClipHeight = graphics.getClipHeight();
    }

    // Restore the secondary clipping region.
    public static void restoreSecondClip(Graphics graphics) {
        graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    // Return image width, or 1 if image is null.
    public static int imageWidth(Image image) {
        if (image == null) {
            return 1;
        }
        return image.getWidth();
    }

    // Return image height, or 1 if image is null.
    public static int imageHeight(Image image) {
        if (image == null) {
            return 1;
        }
        return image.getHeight();
    }

    // Draw an image anchored at the top-left corner.
    public static void drawImageTopLeft(Graphics graphics, Image image, int x, int y) {
        if (image != null) {
            Renderer.drawRegion(graphics, image, 0, 0, image.getWidth(), image.getHeight(), 0, x, y, 20);
        }
    }

    // Draw an image mirrored horizontally at the given x along the top edge; the y argument is ignored.
    public static void drawImageMirrored(Graphics graphics, Image image, int x, int y, int unused) {
        if (image != null) {
            Renderer.drawRegion(graphics, image, 0, 0, image.getWidth(), image.getHeight(), 2, x, 0, 20);
        }
    }

    // Draw an image centered horizontally and vertically.
    public static void drawImageCentered(Graphics graphics, Image image, int width, int height) {
        if (image != null) {
            Renderer.drawRegion(graphics, image, 0, 0, image.getWidth(), image.getHeight(), 0, width >> 1, height >> 1, 3);
        }
    }

    // Draw an image centered horizontally, anchored at top.
    public static void drawImageTopCenter(Graphics graphics, Image image, int width, int y) {
        if (image != null) {
            Renderer.drawRegion(graphics, image, 0, 0, image.getWidth(), image.getHeight(), 0, width >> 1, y, 17);
        }
    }

    // Draw a sub-region of an image at the given position.
    public static void drawImageRegion(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int srcWidth, int srcHeight) {
        try {
            if (image != null) {
                Renderer.drawRegion(graphics, image, srcX, srcY, srcWidth, srcHeight, 0, x, y, 20);
            }
        } catch (Exception ex) {
            GameScreen.lastError = new StringBuffer().append("Utils.DrawRegion ").append(ex.toString()).toString();
        }
    }

    // Set drawing color from a packed RGB value.
    public static void setColor(Graphics graphics, int color) {
        if (graphics == null) return;
        Renderer.setColor(graphics, (color >> 16) & 255, (color >> 8) & 255, color & 255);
    }

    // Set drawing color from individual RGB components.
    public static void setColorRGB(Graphics graphics, int red, int green, int blue) {
        if (graphics == null) return;
        Renderer.setColor(graphics, red, green, blue);
    }

    // Fill a horizontal band of the screen.
    public static void fillBand(Graphics graphics, int x, int y, int width, int height) {
        graphics.fillRect(0, y, width, height);
    }

    // Set a color and fill a rectangle in one call.
    public static void fillRectWithColor(Graphics graphics, int x, int y, int width, int height, int color) {
        if (graphics == null) return;
        setColor(graphics, color);
        graphics.fillRect(x, y, width, height);
    }

    // Draw a line between two points.
    public static void drawLine(Graphics graphics, int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    // Approximate Euclidean distance using the alpha-max-plus-beta-min algorithm.
    public static int approxDistance(int dx, int dy) {
        int max, min, tmp;
        if (dx < 0) dx = -dx;
        if (dy < 0) dy = -dy;
        if (dx < dy) {
            min = dx; max = dy;
        } else {
            min = dy; max = dx;
        }
        tmp = min + (min >> 1);
        return max - (max >> 5) - (max >> 7) + (tmp >> 2) + (tmp >> 6);
    }

    // Return the absolute value.
    public static int abs(int value) {
        return (value < 0) ? -value : value;
    }

    // Concatenate two char arrays.
    public static char[] concat(char[] a, char[] b) {
        char[] result = new char[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    // Check if the current pointer is within the given rectangle.
    public static boolean isPointerInRect(int left, int right, int top, int bottom) {
        int px = GameScreen.pointerX;
        int py = GameScreen.pointerY;
        if (px >= left && px <= right && py >= top && py <= bottom) {
            return true;
        }
        return false;
    }

    // Attempt to load an image from cache, with GC retry loop.
    private static Image tryLoadImage(int resId, int fileIndex) {
        Image image = ResourceLoader.loadImage(resId, fileIndex);
        for (int retry = 0; retry < 10 && image == null; retry++) {
            try {
                if (image == null) {
                    collectGarbage();
                    image = ResourceLoader.loadImage(resId, fileIndex);
                }
            } catch (Exception e) { }
        }
        return image;
    }

    // Load an image by resource ID and data file index.
    public static Image loadImage(int resId, int fileIndex) {
        return tryLoadImage(resId, fileIndex);
    }

    // Suggest a garbage collection run.
    public static void collectGarbage() {
        System.currentTimeMillis();
        try {
            System.gc();
        } catch (Exception e) {
            System.out.println("Unable to clean memory.");
        }
    }
}
