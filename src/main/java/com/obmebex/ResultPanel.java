/*
 * Draws a three-goal result or objective panel onto LevelState.screenGraphics and records which
 * goals were met. drawRows lays out up to two title lines, then three rows, each with an optional
 * badge, an icon, a count and optionally the target in brackets. When values is null, the targets
 * are shown as counts and every row gets a badge. Otherwise a row shows its badge, and its bit is
 * set in Progress.levelStats[currentLevel], only when its value reaches its target. In a bonus
 * round only progress steps are drawn.
 */
package com.obmebex;

public final class ResultPanel {
   public static int[] actual = new int[3];
   public static String[] labels;
   public static int currentLevel;
   public static int bestCombo;
   public static int bricksBroken;
   public static int coins;
   public static int offsetX;
   public static int resultLevel;
   public static int score;
   public static int starCount;
   public static int[] displayed = new int[3];
   public static int[] resultValues = new int[4];
   public static String title;
   public static String[] lines = new String[3];
   public static int offsetY = 0;

   /**
    * titles needs at least two entries; icons, targets and any given values need at least three.
    */
   public static void drawRows(String[] titles, byte[] icons, short[] targets, int[] values, boolean showTargets) {
      int stepWidth = Utils.imageWidth(GameView.progressImage) / 3;
      int lineStep = GameScreen.fontMap.lineHeight + 2;
      int blockHeight = lineStep * 3 - 2;
      // The 160 pixel wide block is centred horizontally.
      int left = Clock.width - 160 >> 1;
      int rowStep = 59;
      int rowTop = blockHeight;
      // Rows are 59 pixels apart unless three rows would pass DialogBox.bottomY; then they are 47
      // apart, and if even that overflows, the rows are pulled up to end at bottomY. With a 14
      // pixel line height, blockHeight is 46, so a bottomY of 200 gives rowStep 47 and rowTop 46.
      if(blockHeight + 59 + 59 + 59 > DialogBox.bottomY) {
         rowStep = 47;
         if(blockHeight + 47 + 47 + 47 > DialogBox.bottomY) {
            rowTop = DialogBox.bottomY - 47 - 47 - 47;
         }
      }

      int rowY = rowTop;
      int titleY = GameScreen.fontMap.lineHeight;
      // Titles start at y 0 unless rowTop lies at least 103 pixels below bottomY.
      if(rowTop - DialogBox.bottomY < 103) {
         titleY = 0;
      }

      for(int index = 0; index < 2; ++index) {
         // A title of "?" is skipped and takes no line.
         if(!titles[index].equals("?")) {
            GameScreen.fontMap.drawCharsCentered(LevelState.screenGraphics, GameScreen.fontMap.encode(titles[index]), 0, titleY, GameScreen.screenWidth, false);
            titleY += lineStep;
         }
      }

      for(int index = 0; index < 3; ++index) {
         if(values != null && values[index] >= targets[index]) {
            // This method only sets goal bits, so a goal recorded earlier stays set.
            Progress.levelStats[currentLevel] |= (short)(1 << index);
         }
      }

      String[] texts = new String[3];
      int maxLength = 3;

      for(int index = 0; index < 3; ++index) {
         if(values == null) {
            texts[index] = (new StringBuffer()).append(" x ").append(targets[index]).toString();
         } else {
            texts[index] = (new StringBuffer()).append(" x ").append(values[index]).toString();
         }

         // In a bonus round every count reads "?".
         if(EasingTable.bonusRound) {
            texts[index] = "?";
         }

         if(texts[index].length() > maxLength) {
            maxLength = texts[index].length();
         }
      }

      if(EasingTable.bonusRound) {
         int stepX = Clock.width - stepWidth >> 1;
         int stepY = titleY + (DialogBox.bottomY - titleY - GameView.progressImage.getHeight() >> 1);
         GameView.drawProgressStep(LevelState.screenGraphics, stepX, stepY, 0);
         // The second progress step is drawn over the first when any stats bit from 8 upward is
         // set.
         if(Progress.levelStats[currentLevel] >> 8 > 0) {
            GameView.drawProgressStep(LevelState.screenGraphics, stepX, stepY, 2);
         }
         return;
      }

      // gridImage holds four icons side by side, and backgroundImage holds three badges, one per
      // row index.
      int iconWidth = GameView.gridImage.getWidth() >> 2;
      int iconHeight = GameView.gridImage.getHeight();
      int badgeWidth = GameView.backgroundImage.getWidth() / 3;
      int badgeHeight = GameView.backgroundImage.getHeight();

      for(int row = 0; row < 3; ++row) {
         if(values == null || values[row] >= targets[row]) {
            Utils.drawImageRegion(LevelState.screenGraphics, GameView.backgroundImage, left - 2, rowY + 2, row * badgeWidth, 0, badgeWidth, badgeHeight);
            GameScreen.fontMap.drawChars(LevelState.screenGraphics, GameScreen.fontMap.encode("="), left + 43, rowY + 15, false);
         }

         String countText = texts[row];
         String targetText = null;
         if(showTargets) {
            targetText = (new StringBuffer()).append("(").append(targets[row]).append(")").toString();
         }

         byte icon = icons[row];
         Utils.drawImageRegion(LevelState.screenGraphics, GameView.gridImage, left + iconHeight + 20, rowY + 3, icon * iconWidth, 0, iconWidth, iconHeight);
         GameScreen.fontMap.drawChars(LevelState.screenGraphics, GameScreen.fontMap.encode(countText), left + 113, rowY, false);
         if(targetText != null) {
            // The bracketed target sits 12 pixels right of the count and two thirds of a line
            // lower.
            GameScreen.fontMap.drawChars(LevelState.screenGraphics, GameScreen.fontMap.encode(targetText), left + 125, rowY + GameScreen.fontMap.lineHeight * 2 / 3, false);
         }

         rowY += rowStep;
      }

   }
}
