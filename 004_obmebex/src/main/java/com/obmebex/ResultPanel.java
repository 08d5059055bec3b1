/*
 * Draws the result screen into GameState.backGraphics: up to two title lines, then three rows,
 * each with an optional bar, an icon, a count and an optional limit. Along the way it sets a bit
 * in Stats.stars[slotIndex] for each row whose count reached its limit. When Player.hidden is set,
 * it draws a centred title image instead of the rows.
 */
package com.obmebex;

public final class ResultPanel {
    public static int slotIndex;
    public static int levelIndex;
    public static int columnCount;
    public static int rowHeight;
    public static int screenHeight;
    public static int rowSpacing;
    public static int rowOffset;
    public static int rowStart;
    public static String[] labels;
    public static String titleText;
    public static int[] valueCounts;
    public static int[] valueLimits;
    public static int[] panelSlots;
    public static String[] rowLabels;
    public static int frameCounter;
    
    static {
        ResultPanel.valueCounts = new int[3];
        ResultPanel.valueLimits = new int[3];
        ResultPanel.panelSlots = new int[4];
        ResultPanel.rowLabels = new String[3];
        ResultPanel.frameCounter = 0;
    }
    
    /**
     * titles needs two entries and the other arrays need three. When counts is null, limits are
     * shown as the counts, every row is drawn as met, and no star bits are set.
     */
    public static void drawResultRows(final String[] titles, final byte[] icons, final short[] limits, final int[] counts, final boolean showLimits) {
        final int titleWidth = GfxUtil.imageWidth(SpriteSheets.titleImage) / 3;
        final TextLayout fontMap = UiContext.fontMap;
        final int lineStep = fontMap.lineHeight + 2;
        final int blockHeight = lineStep * 3 - 2;
        // Centres a 220-pixel block; a 240-wide screen gives a left edge of 10.
        final int left = SystemUtil.screenWidth - 220 >> 1;
        int rowStep = 101;
        int top = blockHeight;
        // Rows are 101 apart (303 in total), or 81 apart (243) when that is too tall; if that is
        // still too tall, top moves up so the last row ends at viewHeight. For example, viewHeight
        // 300 and blockHeight 50 give 353 > 300, so rows are 81 apart, and 293 fits, so top stays
        // 50.
        if (blockHeight + 303 > Display.viewHeight) {
            rowStep = 81;
            if (blockHeight + 243 > Display.viewHeight) {
                top = Display.viewHeight - 243;
            }
        }
        int rowY = top;
        int margin = top - Display.viewHeight;
        int textY = UiContext.fontMap.lineHeight;
        // Title text starts one line down only when margin is 176 or more; otherwise it starts at
        // 0.
        if (margin < 176) {
            textY = 0;
        }
        for (int i = 0; i < 2; ++i) {
            // A title of "?" is skipped and takes no space.
            if (!titles[i].equals("?")) {
                UiContext.fontMap.drawText(GameState.backGraphics, UiContext.fontMap.textId(titles[i]), 0, textY, UiContext.screenWidth, false);
                textY += lineStep;
            }
        }
        for (int j = 0; j < 3; ++j) {
            if (counts != null && counts[j] >= limits[j]) {
                // Bit j marks row j; with rows 0 and 2 met, 0b101 is ORed in. Bits are only added
                // here, never cleared.
                Stats.stars[ResultPanel.slotIndex] |= (short)(1 << j);
            }
        }
        final String[] countTexts = new String[3];
        int max = 3;
        for (int k = 0; k < 3; ++k) {
            if (counts == null) {
                countTexts[k] = new StringBuffer().append(" x ").append(limits[k]).toString();
            }
            else {
                countTexts[k] = new StringBuffer().append(" x ").append(counts[k]).toString();
            }
            if (Player.hidden) {
                countTexts[k] = "?";
            }
            if (countTexts[k].length() > max) {
                max = countTexts[k].length();
            }
        }
        if (Player.hidden) {
            final int titleX = SystemUtil.screenWidth - titleWidth >> 1;
            final int titleY = textY + (Display.viewHeight - textY - SpriteSheets.titleImage.getHeight() >> 1);
            SpriteSheets.drawTitle(GameState.backGraphics, titleX, titleY, 0);
            // A set bit at position 8 or above adds the second title overlay.
            if (Stats.stars[ResultPanel.slotIndex] >> 8 > 0) {
                SpriteSheets.drawTitle(GameState.backGraphics, titleX, titleY, 2);
            }
            return;
        }
        // The icon strip holds four icons side by side, and the bar sheet holds three, one per
        // row.
        final int iconWidth = SpriteSheets.iconStrip.getWidth() >> 2;
        final int height = SpriteSheets.iconStrip.getHeight();
        final int barWidth = SpriteSheets.barSheet.getWidth() / 3;
        final int barHeight = SpriteSheets.barSheet.getHeight();
        for (int l = 0; l < 3; ++l) {
            // The bar and the "=" appear only for rows that are met.
            if (counts == null || counts[l] >= limits[l]) {
                GfxUtil.drawRegion(GameState.backGraphics, SpriteSheets.barSheet, left - 2, rowY + 2, l * barWidth, 0, barWidth, barHeight);
                UiContext.fontMap.drawText(GameState.backGraphics, UiContext.fontMap.textId("="), left + 60, rowY + 26, false);
            }
            final String countText = countTexts[l];
            String limitText = null;
            if (showLimits) {
                limitText = new StringBuffer().append("(").append(limits[l]).append(")").toString();
            }
            GfxUtil.drawRegion(GameState.backGraphics, SpriteSheets.iconStrip, left + height + 28, rowY + 6, icons[l] * iconWidth, 0, iconWidth, height);
            final TextLayout textLayout = UiContext.fontMap;
            textLayout.drawText(GameState.backGraphics, textLayout.textId(countText), left + 156, rowY, false);
            if (limitText != null) {
                final TextLayout textLayout2 = UiContext.fontMap;
                textLayout2.drawText(GameState.backGraphics, textLayout2.textId(limitText), left + 172, rowY + (textLayout2.lineHeight << 1) / 3, false);
            }
            rowY += rowStep;
        }
    }
}
