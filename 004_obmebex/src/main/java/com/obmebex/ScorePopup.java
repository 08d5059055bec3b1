/*
 * Keeps up to ten rising number popups in parallel arrays, where a lifetime of 0 marks a free
 * slot. spawn() fills the first free slot with a life of 10. drawAll() draws each live popup and,
 * outside menus, moves it up one pixel and shortens its life, so it lasts 10 non-menu frames.
 * Digits come from a sheet of 11 stacked glyphs, and drawPaddedValue() animates a counter toward
 * its target.
 */
package com.obmebex;

import javax.microedition.lcdui.Graphics;

public final class ScorePopup {
    private static int[] xPositions;
    private static int[] yPositions;
    private static String[] texts;
    private static int[] lifetimes;
    
    static {
        ScorePopup.xPositions = new int[10];
        ScorePopup.yPositions = new int[10];
        ScorePopup.texts = new String[10];
        ScorePopup.lifetimes = new int[10];
    }
    
    public static void reset() {
        ScorePopup.xPositions = new int[10];
        ScorePopup.yPositions = new int[10];
        ScorePopup.texts = new String[10];
        ScorePopup.lifetimes = new int[10];
    }
    
    /**
     * When all ten slots are busy, the popup is dropped.
     */
    public static void spawn(final String s, final int x, final int y) {
        for (int i = 0; i < ScorePopup.lifetimes.length; ++i) {
            if (ScorePopup.lifetimes[i] == 0) {
                ScorePopup.lifetimes[i] = 10;
                ScorePopup.xPositions[i] = x;
                ScorePopup.yPositions[i] = y;
                ScorePopup.texts[i] = s;
                return;
            }
        }
    }
    
    public static void drawAll() {
        for (int i = 0; i < ScorePopup.lifetimes.length; ++i) {
            if (ScorePopup.lifetimes[i] > 0) {
                final Graphics graphics = Canvas.graphics;
                // drawDigits() draws from the right, so x moves right by half of 9 pixels per
                // character; "2000" moves it 18. The width difference term is 0.
                drawDigits(ScorePopup.texts[i], ScorePopup.xPositions[i] + ScorePopup.texts[i].length() * 9 / 2 + (SystemUtil.screenWidth - SystemUtil.screenWidth) / 2, ScorePopup.yPositions[i]);
                if (!GameState.inMenu) {
                    --ScorePopup.yPositions[i];
                    --ScorePopup.lifetimes[i];
                }
            }
        }
    }
    
    // Draws the digits right to left, starting at x.
    private static void drawDigits(final String s, int x, final int y) {
        final int imageWidth = GfxUtil.imageWidth(SpriteSheets.digitSheet);
        final int digitHeight = GfxUtil.imageHeight(SpriteSheets.digitSheet) / 11;
        for (int i = 0; i < s.length(); ++i) {
            // Subtracting '0' turns a digit character into its glyph row.
            final int digit = s.charAt(s.length() - i - 1) - 48;
            SpriteRenderer.drawSprite(SpriteSheets.digitSheet, x, y, 0, digit * digitHeight, imageWidth, digitHeight);
            // Each digit goes imageWidth - 6 further left, so neighbouring glyphs overlap by 6
            // pixels.
            x -= imageWidth;
            x += 6;
        }
    }
    
    /**
     * Returns the stepped value for the caller to keep; each call closes a fifth of the gap, at
     * least 1, so 0 toward 23 becomes 4. The value is zero-padded to digits characters and drawn
     * at y 15.
     */
    public static int drawPaddedValue(final Graphics graphics, final int target, int value, final int digits, final int x, final int y) {
        if (value < target && !GameState.inMenu) {
            int step;
            if ((step = (target - value) / 5) == 0) {
                step = 1;
            }
            value += step;
        }
        String s;
        for (s = new StringBuffer().append("").append(value).toString(); s.length() < digits; s = new StringBuffer().append("0").append(s).toString()) {}
        drawDigits(s, x, 15);
        return value;
    }
}
