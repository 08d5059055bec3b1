/*
 * Runs two separate sprite animations drawn through RectBatch. The first is a per-cell grid of 11
 * columns by 14 rows, indexed row * 11 + column. The second is a pool of 20 free-floating effect
 * slots. Frames in both advance only while bit 0 of GameState.input is set and
 * GameState.timerHalted is false. initCells and initPool must run before the matching spawn or
 * draw calls, because the arrays start null.
 */
package com.obmebex;

public final class EffectPool {
   private static int[] cellFrames = null;
   private static int[] cellValues = null;
   private static int[] slotFrames = null;
   private static int[] slotX = null;
   private static int[] slotY = null;

   public static void initCells() {
      cellFrames = new int[154];
      cellValues = new int[154];
   }

   public static void spawnCell(int column, int row, int value) {
      int index = row * 11 + column;
      cellFrames[index] = 0;
      cellValues[index] = value;
   }

   public static void drawCells() {
      DrawUtils.setClip(RenderState.graphics, 0, 0, GameTimer.screenWidth, GameTimer.screenHeight);

      for(int column = 0; column < 11; ++column) {
         for(int row = 0; row < 14; ++row) {
            int index = row * 11 + column;
            if (cellValues[index] > 0) {
               int x = 16 + column * 19;
               int y = 0 + (row << 4);
               // Frames 0 to 7 map onto a 2-by-4 sheet: frame & 1 picks the column and frame >> 1
               // the row. Frame 8 and later leave the cell invisible until it expires.
               if (cellFrames[index] < 8) {
                  int frame = cellFrames[index];
                  int frameWidth = GameAssets.cellEffectImage.getWidth() >> 1;
                  int frameHeight = GameAssets.cellEffectImage.getHeight() >> 2;
                  RectBatch.drawAndRecord(GameAssets.cellEffectImage, x - 9, y + 5, (frame & 1) * frameWidth, (frame >> 1) * frameHeight, frameWidth, frameHeight);
               }

               if ((GameState.input & 1) == 1 && !GameState.timerHalted) {
                  ++cellFrames[index];
               }

               // A cell clears only after passing both 8 and value * 6; value 1 clears at frame 9,
               // value 2 at frame 13.
               if (cellFrames[index] > 8 && cellFrames[index] > cellValues[index] * 6) {
                  cellFrames[index] = 0;
                  cellValues[index] = 0;
               }
            }
         }
      }

   }

   public static void initPool() {
      slotFrames = new int[20];
      slotX = new int[20];
      slotY = new int[20];
   }

   /**
    * Takes the first idle slot (frame 0) and starts it at frame 1; with all 20 slots busy the
    * effect is dropped.
    */
   public static void spawnEffect(int x, int y) {
      for(int slot = 0; slot < 20; ++slot) {
         if (slotFrames[slot] == 0) {
            slotFrames[slot] = 1;
            slotX[slot] = x;
            slotY[slot] = y;
            break;
         }
      }

   }

   public static void spawnAtIndex(int index) {
      // Converts a cell index to pixels: index 23 is column 1, row 2, giving x = 20 and y = 17.
      spawnEffect(16 + index % 11 * 19 - 15, 0 + (index / 11 << 4) - 15);
   }

   public static void drawEffects() {
      int frameWidth = GameAssets.scoreIconImage.getWidth() >> 1;
      int frameHeight = GameAssets.scoreIconImage.getHeight() >> 2;

      for(int slot = 0; slot < slotFrames.length; ++slot) {
         if (slotFrames[slot] > 0) {
            RectBatch.drawAndRecord(GameAssets.scoreIconImage, slotX[slot], slotY[slot], (slotFrames[slot] & 1) * frameWidth, (slotFrames[slot] >> 1) * frameHeight, frameWidth, frameHeight);
            if ((GameState.input & 1) == 1 && !GameState.timerHalted) {
               ++slotFrames[slot];
            }

            // Slots play frames 1 to 7 and then return to 0, which frees them for spawnEffect.
            if (slotFrames[slot] > 7) {
               slotFrames[slot] = 0;
            }
         }
      }

   }
}
