/*
 * Shows up to ten floating number texts, each rising one pixel per update for ten updates, and
 * draws numbers from a digit-strip image through Background2. drawPaddedNumber eases a displayed
 * counter towards a target and returns the new shown value. The caller keeps that value and passes
 * it back on the next frame.
 */
package com.obmebex;

import javax.microedition.lcdui.Graphics;

public final class Sprites {
   private static int[] textX = new int[10];
   private static int[] textY = new int[10];
   private static String[] textStrings = new String[10];
   private static int[] textLife = new int[10];

   public static void initArrays() {
      textX = new int[10];
      textY = new int[10];
      textStrings = new String[10];
      textLife = new int[10];
   }

   /**
    * When all ten slots are busy, the text is not shown.
    */
   public static void spawnText(String text, int x, int y) {
      x += LevelState.offsetX;

      for(int slot = 0; slot < textLife.length; ++slot) {
         if(textLife[slot] == 0) {
            // Lifetime in updates; the slot becomes free again when it reaches 0.
            textLife[slot] = 10;
            textX[slot] = x;
            textY[slot] = y;
            textStrings[slot] = text;
            break;
         }
      }

   }

   public static void updateTexts() {
      for(int slot = 0; slot < textLife.length; ++slot) {
         if(textLife[slot] > 0) {
            // Digits are drawn right to left from rightX, so adding half of nine pixels per
            // character roughly centres the text: "500" ends 13 pixels right of its spawn x.
            int rightX = textX[slot] + (textStrings[slot]).length() * 9 / 2 + (Clock.width - Clock.width) / 2;
            drawDigits(textStrings[slot], rightX, textY[slot]);
            // While a message is shown, texts stay drawn but neither rise nor age.
            if(!LevelState.messageVisible) {
               --textY[slot];
               --textLife[slot];
            }
         }
      }

   }

   // draws the digits right to left, starting at x
   private static void drawDigits(String digits, int x, int y) {
      // digitsImage is a vertical strip of 11 equal glyphs, and characters are expected to be
      // '0'..'9'.
      int digitWidth = Utils.imageWidth(GameView.digitsImage);
      int digitHeight = Utils.imageHeight(GameView.digitsImage) / 11;

      for(int index = 0; index < digits.length(); ++index) {
         // Subtracting 48, the code of '0', turns each character into its row in the strip.
         int digit = digits.charAt(digits.length() - index - 1) - 48;
         Background2.addImageRegion(GameView.digitsImage, x, y, 0, digitHeight * digit, digitWidth, digitHeight);
         // Each next digit starts digitWidth - 3 pixels further left, so neighbouring digits
         // overlap by 3 pixels.
         x -= digitWidth;
         x += 3;
      }

   }

   public static int drawPaddedNumber(Graphics graphics, int target, int shown, int minDigits, int x, int y) {
      if(shown < target && !LevelState.messageVisible) {
         // The counter closes a fifth of the gap per frame, at least 1. Counting from 0 towards
         // 1000 shows 200, then 360, and the counter never moves down.
         int step = (target - shown) / 5;
         if(step == 0) {
            step = 1;
         }

         shown += step;
      }

      String text;
      // Leading zeros pad the text to minDigits, so 42 with five digits becomes "00042".
      for(text = (new StringBuffer()).append("").append(shown).toString(); text.length() < minDigits; text = (new StringBuffer()).append("0").append(text).toString()) {
         ;
      }

      drawDigits(text, x, y);
      return shown;
   }
}
