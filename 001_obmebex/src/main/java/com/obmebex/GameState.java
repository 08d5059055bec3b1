/*
 * Holds the game's shared static state and draws one play-screen frame into backGraphics. initGame
 * builds the item trail buffers, powerups and level data, then sets initialized. paint runs each
 * frame and draws in order, so later parts cover earlier ones: background, shrinking tile grid,
 * panel, layered board, EffectPool cells, items with trails, text message and side meters.
 * startTimer and paint share timerRunning, timerHalted and timerDeadline to run a countdown that
 * keeps GameTimer paused. resetState and checkReset clear progress in SaveData and LevelData and
 * save it.
 */
package com.obmebex;

import java.util.Stack;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState {
   public static long frameTime;
   public static int offsetX;
   public static int offsetY;
   public static boolean wasPressed;
   public static long lastTick;
   public static int score;
   public static int input;
   public static long startTime;
   public static int scoreDisplay;
   public static int pageIndex;
   public static int wheelCellHeight;
   public static Graphics frontGraphics;
   public static Graphics backGraphics;
   public static long nextDeadline;
   public static int itemCount;
   public static int hintIndex;
   public static long elapsedTime;
   public static boolean initialized;
   public static boolean paused;
   public static byte[] waveTable;
   public static int combo;
   public static int mouseX;
   public static int wheelCellWidth;
   public static boolean timerRunning;
   public static boolean timerHalted;
   public static long timerDeadline;
   public static int bonus;
   public static int tickCount;
   public static int tileCount;
   /**
    * Ten items by six past positions each, filled by initGame; a zero entry marks an unused trail
    * point.
    */
   public static int[][] trailX;
   public static int[][] trailY;
   private static int[] outerGreenTable;
   private static int[] blueTable;
   private static int[] greenTable;
   public static boolean pressed;
   public static int totalScore;
   public static short lifeCount;
   public static boolean hintShown;
   public static int cursorRow;
   public static boolean panelBump;
   public static int animFrame;
   private static int panelX;
   private static int panelWidth;
   private static int panelSrcX;
   public static boolean quickPlay;
   private static Image scratchImage;
   public static int layerSpacing;
   public static int redBar;
   public static int moveCount;
   public static int bonusCount;
   public static short[] ammo;
   public static final short[] powerValues;
   public static int timeLimit;
   public static boolean forceRedraw;

   /**
    * Sets timerHalted, which also freezes EffectPool frames, and pauses GameTimer. paint undoes
    * both only when a running countdown expires; with millis <= 0 no countdown starts, so nothing
    * here clears them.
    */
   public static void startTimer(int millis) {
      timerHalted = true;
      if (millis > 0) {
         timerRunning = true;
         timerDeadline = System.currentTimeMillis() + millis;
      } else {
         timerRunning = false;
      }

      GameTimer.setPaused(true);
   }

   public static void resetState(boolean rewindLevel) {
      ammo[0] = 10;
      ammo[1] = 10;
      ammo[2] = 0;
      score = 0;
      totalScore = 0;
      pageIndex = 0;
      SaveData.difficulty = 10;
      SaveData.playTime = 0;
      SaveData.tutorialDone = false;
      GameFlow.stateStack = new Stack<>();
      if (rewindLevel) {
         int level;
         // Rewinds to the last multiple of ten, but never more than two levels back: highestLevel
         // 27 gives 20, which is below 25, so 25 is used; highestLevel 21 keeps 20.
         if ((level = SaveData.highestLevel / 10 * 10) < SaveData.highestLevel - 2) {
            level = SaveData.highestLevel - 2;
         }

         // Every level from the rewind point on loses its stats, and any state of 2 or more drops
         // by 2.
         for(int index = level; index < SaveData.levelStats.length; ++index) {
            SaveData.levelStats[index] = 0;
            if (LevelData.levelStates[index] >= 2) {
               LevelData.levelStates[index] -= 2;
            }
         }

         LevelData.setLevelState(level, true);
         SaveData.highestLevel = level;
         LevelData.currentLevel = level;
         SaveData.saveProgress();
      }
   }

   /**
    * Runs only after the tutorial flag is set. resetState clears that flag, so a second call does
    * nothing until it is set again.
    */
   public static void checkReset() {
      if (!SaveData.tutorialDone) {
         return;
      }
      resetState(false);
      for(int index = 0; index < 3; ++index) {
         SaveData.highScores[index] = 0;
      }

      SaveData.highestLevel = 0;

      for(int index = 0; index < SaveData.levelStats.length; ++index) {
         SaveData.levelStats[index] = 0;
      }

      for(int index = 0; index < LevelData.levelStates.length; ++index) {
         if (LevelData.levelStates[index] >= 2) {
            LevelData.levelStates[index] -= 2;
         }
      }

      SaveData.saveProgress();
   }

   public static void setWheelFrames(int level) {
      GameAssets.setWheelFrames(level);
   }

   /**
    * Each of the ten trails holds six positions, matching the six entries of outerGreenTable used
    * when drawing.
    */
   public static void initGame() {
      trailX = new int[10][];
      trailY = new int[10][];

      for(int index = 0; index < 10; ++index) {
         trailX[index] = new int[6];
         trailY[index] = new int[6];
      }

      SpriteManager.initPowerups();
      RectBatch.addRect(0, 0, GameTimer.screenWidth, GameTimer.screenHeight);
      LevelData.loadLevels();
      Board.sineTable = new byte[]{0, 2, 5, 10, 15, 21, 28, 35, 43, 50, 58, 66, 73, 80, 85, 90, 94, 97, 99, 100, 99, 97, 94, 90, 85, 80, 73, 66, 58, 50, 43, 35, 28, 21, 15, 10, 5, 2};
      initialized = true;
   }

   public static void paint() {
      // The panel source strip defaults to 64 px at x 84. Powerup 6 takes priority with 84 px at x
      // 0; otherwise powerup 16 gives 42 px at x 148.
      panelSrcX = 84;
      panelX = 0;
      panelWidth = 64;
      if (SpriteManager.powerupActive[6]) {
         panelWidth = 84;
         panelSrcX = 0;
      } else if (SpriteManager.powerupActive[16]) {
         panelWidth = 42;
         panelSrcX = 148;
      }

      cursorRow = 0;
      if (lifeCount > 14) {
         lifeCount = 14;
      }

      DrawUtils.setClip(backGraphics, 0, 0, GameTimer.screenWidth, GameTimer.screenHeight);
      Background.drawBackground(backGraphics);
      if (!Board.animating) {
         int remaining = 0;

         // Counts occupied cells whose kind is not blocked. The count is used only when
         // forceRedraw is set; otherwise it is replaced by totalCount, which makes firstTile 25
         // and leaves every weight unchanged.
         for(int layer = 0; layer < Board.layers.length; ++layer) {
            for(int cell = 0; cell < 154; ++cell) {
               if (Board.cells[layer][cell] > 0 && !Board.isBlocked(Board.cells[layer][cell] & 31)) {
                  ++remaining;
               }
            }
         }

         if (!forceRedraw) {
            remaining = Board.totalCount;
         }

         try {
            // With 10 of 50 remaining, firstTile is 5, so tiles 5 to 24 lose a third of their
            // weight per frame: 100, 67, 45, 30 and so on. Below 3, the integer third is 0 and
            // shrinking stops.
            int firstTile = remaining * 25 / (Board.totalCount != 0 ? Board.totalCount : 1);

            for(int tile = firstTile; tile < 25; ++tile) {
               if (GameScreen.shuffleWeight[tile] > 0) {
                  GameScreen.shuffleWeight[tile] -= GameScreen.shuffleWeight[tile] / 3;
               }
            }

            if (scratchImage == null) {
               scratchImage = DrawUtils.loadImage(76, 26);
            }

            int tileWidth = DrawUtils.getImageWidth(scratchImage);
            int tileHeight = DrawUtils.getImageHeight(scratchImage);

            // Tiles form a 5-by-5 grid: order / 5 picks the column and order % 5 the row. Each
            // tile copies a centred crop of weight percent of the image and skips drawing once the
            // weight is 8 or less.
            for(int tile = 0; tile < 25; ++tile) {
               int order = GameScreen.shuffleOrder[tile];
               int cellLeft = tileWidth * (order / 5);
               int cellTop = tileHeight * (order % 5);
               int weight = GameScreen.shuffleWeight[tile];
               int width = tileWidth * weight / 100;
               int height = tileHeight * weight / 100;
               int insetX = (tileWidth - width) / 2;
               int insetY = (tileHeight - height) / 2;
               if (weight > 8) {
                  DrawUtils.drawImageRegion(backGraphics, scratchImage, cellLeft + 0 + insetX, cellTop + insetY, insetX, insetY, width, height);
               }
            }
         } catch (Exception e) {
         }
      }

      Board.getBoardLeft();
      int baseY = 9 + Board.getBoardTop();
      if (Board.animating && MoveAnimator.started) {
         MoveAnimator.draw();
      }

      int panelDrawX = 16 + Board.getBoardLeft() - panelWidth / 2;
      int panelDrawY = 9 + Board.getBoardTop();
      if (Board.shakeTime > 0) {
         // For non-negative elapsed time, % 3 - 1 jitters the panel by -1, 0 or +1 pixels on each
         // axis while shaking.
         panelDrawX += GameTimer.elapsedTime() % 3 - 1;
         panelDrawY += GameTimer.elapsedTime() % 3 - 1;
      }

      if (panelBump) {
         panelDrawY += 4;
         panelBump = false;
      }

      if (SpriteManager.powerupActive[8] && (input & 3) == 3) {
         DrawUtils.setColorRgb(backGraphics, 255, 255, 255);
         DrawUtils.drawLine(backGraphics, 16, panelDrawY + 5, 226, panelDrawY + 5);
      }

      DrawUtils.drawImageRegion(backGraphics, GameAssets.panelSheet, panelDrawX, panelDrawY, panelSrcX, 0, panelWidth, 28);
      if (Board.bonusTimer > 50) {
         int frame;
         // The icon sheet holds three frames side by side; frame 2 shows only when bonusTimer
         // reaches 400 and input bit 1 is set.
         if (Board.bonusTimer >= 400 && (input & 2) > 0) {
            frame = 2;
         } else {
            frame = 1;
         }

         if (frame >= 0) {
            int frameWidth = GameAssets.soundIconImage.getWidth() / 3;
            int frameHeight = GameAssets.soundIconImage.getHeight();
            frameHeight += 3;
            DrawUtils.drawImageRegion(backGraphics, GameAssets.soundIconImage, panelDrawX + (panelWidth - frameWidth) / 2, panelDrawY + (28 - frameHeight), frame * frameWidth, 0, frameWidth, frameHeight);
         }
      }

      DrawUtils.setClip(backGraphics, 0, 0, GameTimer.screenWidth, GameTimer.screenHeight);
      if (SpriteManager.powerupActive[4]) {
         int sideX = panelDrawX - 8;
         int sideY = panelDrawY - 9;
         // Bit 0 of animFrame lifts the left side piece by 7 px; bit 1 lifts the right one by 14
         // px.
         DrawUtils.drawImageRegion(backGraphics, GameAssets.panelSheet, sideX, sideY + (animFrame & 1) * 7, 190, 0, 15, 28);
         DrawUtils.drawImageRegion(backGraphics, GameAssets.panelSheet, sideX + panelWidth, sideY + (animFrame & 2) * 7, 190, 0, 15, 28);
      }

      animFrame = 0;
      tileCount = 0;

      // Rebuilds columnCounts and tileCount from scratch each frame, counting only tiles whose
      // kind is not blocked.
      for(int column = 0; column < 11; ++column) {
         Board.columnCounts[column] = 0;
         int tileX = 16 + column * 19;
         int rowY = 9;

         for(int row = 0; row < 14; ++row) {
            int index = row * 11 + column;
            int tileY = rowY;

            for(int layer = 0; layer < 4; ++layer) {
               short value = Board.cells[layer][index];
               // The low five bits give the tile kind. Bit 5 swaps in the button frame, bits 6 and
               // 7 set the drawWheel flag, and bit 14 adds a button overlay.
               int kind = value & 31;
               if (kind > 0) {
                  if (!Board.isBlocked(kind)) {
                     ++Board.columnCounts[column];
                  }

                  if ((value & 32) > 0) {
                     DrawUtils.drawImage(backGraphics, GameAssets.buttonFrameImage, tileX, tileY);
                  } else {
                     GameAssets.drawWheel(backGraphics, kind, tileX, tileY, (value & 192) != 0);
                  }

                  if ((value & 0x4000) > 0) {
                     DrawUtils.drawImage(backGraphics, GameAssets.buttonImage, tileX, tileY);
                  }
               }

               // Each higher layer is drawn layerSpacing pixels further up.
               tileY -= layerSpacing;
            }

            rowY += 16;
         }

         Board.columnDirty[column] = false;
         tileCount += Board.columnCounts[column];
      }

      EffectPool.drawCells();

      for(int flash = 0; flash < 10; ++flash) {
         if (Board.flashX[flash] > 0) {
            // Only flashes with a positive x are shown, converted from board units to pixels by
            // dividing by cellWidth.
            DrawUtils.drawImageRegion(backGraphics, GameAssets.panelSheet, 16 + Board.flashX[flash] / Board.cellWidth - 4 + (GameTimer.screenWidth - GameTimer.screenWidth) / 2, 9 + Board.flashY[flash] / Board.cellHeight - 5, 205, 0, 9, 10);
         }
      }

      itemCount = 0;

      for(int item = 0; item < 9; ++item) {
         if (Board.itemKinds[item] != 0) {
            ++itemCount;
            // Item positions are in board units; dividing by the cell size gives pixels, and -7
            // centres the sprite.
            int itemDrawX = 16 + Board.itemX[item] / Board.cellWidth - 7;
            int itemDrawY = 9 + Board.itemY[item] / Board.cellHeight - 7;
            // On contact with the player, the item spawns an effect at the player's centre and
            // reverses both velocities. A kind-2 item becomes kind 1 with its vertical speed
            // halved, so its trail stops being drawn.
            if (Player.contains(itemDrawX, itemDrawY)) {
               EffectPool.spawnEffect(Player.x - GameAssets.spriteFrameWidth / 2, Player.y - GameAssets.spriteFrameHeight / 2);
               Board.velX[item] = -Board.velX[item];
               Board.velY[item] = -Board.velY[item];
               if (Board.itemKinds[item] == 2) {
                  Board.itemKinds[item] = 1;
                  Board.velY[item] /= 2;
               }
            }

            if (Board.itemKinds[item] == 2) {
               DrawUtils.setColorRgb(backGraphics, 255, 255, 255);

               // Six outer circles shrink from 16 to 11 px while their green fades; four inner
               // circles then shrink from 9 to 6 px.
               for(int step = 0; step < outerGreenTable.length; ++step) {
                  DrawUtils.setColorRgb(backGraphics, 255, outerGreenTable[step], 0);
                  if (trailX[item][step] != 0) {
                     int size = 16 - step;
                     backGraphics.fillArc(trailX[item][step], trailY[item][step], size, size, 0, 360);
                  }
               }

               for(int step = 0; step < greenTable.length; ++step) {
                  DrawUtils.setColorRgb(backGraphics, 255, greenTable[step], blueTable[step]);
                  if (trailX[item][step] != 0) {
                     int size = 9 - step;
                     backGraphics.fillArc(trailX[item][step], trailY[item][step], size, size, 0, 360);
                  }
               }

               // shift the trail positions back by one
               for(int step = 4; step >= 0; --step) {
                  // Copying from the end backwards keeps each older position from being
                  // overwritten before it moves; index 5's old value is dropped.
                  trailX[item][step + 1] = trailX[item][step];
                  trailY[item][step + 1] = trailY[item][step];
               }

               trailX[item][0] = itemDrawX;
               trailY[item][0] = itemDrawY;
            }

            // Powerup 13 hides items unless input bit 3 is set. Powerup 18 swaps the sprite when
            // input bit 0 is clear.
            if (!SpriteManager.powerupActive[13] || (input & 8) > 0) {
               if (SpriteManager.powerupActive[18] && (input & 1) <= 0) {
                  DrawUtils.drawImage(backGraphics, GameAssets.menuIconImage, itemDrawX, itemDrawY);
               } else {
                  DrawUtils.drawImage(backGraphics, GameAssets.itemImage, itemDrawX, itemDrawY);
               }
            }

            int gridX = (Board.itemX[item] - Board.gridOriginX) / Board.gridStep;
            int gridY = (Board.itemY[item] - Board.gridOriginX) / Board.gridStep;

            for(int column = gridX; column < gridX + 2 && column < 11; ++column) {
               for(int row = gridY; row < gridY + 4 && row < 14; ++row) {
                  int index = row * 11 + column;

                  // Redraws the upper layers of the cells the item overlaps, stopping at the first
                  // empty layer, so stacked tiles stay in front of it.
                  for(int layer = 1; layer < 4 && Board.cells[layer][index] != 0; ++layer) {
                     GameAssets.drawWheel(backGraphics, Board.cells[layer][index] & 31, 16 + column * 19 - layer * 0, 9 + (row << 4) - layerSpacing * layer, false);
                  }
               }
            }

            DrawUtils.setClip(backGraphics, 0, 0, GameTimer.screenWidth, GameTimer.screenHeight);
         }
      }

      // Shows a waiting item and a moving pointer only when no items are in play, lives remain and
      // startTime has passed. A sineTable value of 0 puts the pointer 30 px left of centre and 100
      // puts it 30 px right; vertically, 100 raises it 30 px.
      if (itemCount == 0 && lifeCount > 0 && startTime < GameTimer.getElapsedTime() && Board.isAwaitingInput()) {
         DrawUtils.drawImage(backGraphics, GameAssets.itemImage, 16 + Board.getBoardLeft() - 7, baseY - 14);
         DrawUtils.drawImage(backGraphics, GameAssets.pointerImage, 16 + Board.getBoardLeft() - 5 + 12 * (Board.sineTable[(int)(GameTimer.getElapsedTime() / 100L % Board.sineTable.length)] / 2 - 25) / 10, baseY - 5 - 5 - 12 * (Board.sineTable[(int)(GameTimer.getElapsedTime() / 50L % Board.sineTable.length)] / 4) / 10);
      }

      EffectPool.drawEffects();
      // Stores the count that updateObjects returns; powerup slot 0 is then forced active every
      // frame.
      tickCount = SpriteManager.updateObjects();
      SpriteManager.powerupActive[0] = true;
      Painter.drawIcons();
      Player.update();
      String message = null;
      if (Board.showHint && itemCount > 0) {
         message = GameScreen.fontMap.decode(106);
      }

      // Later sources win: a hint index overrides the item hint, and a running countdown overrides
      // both.
      if (hintIndex >= 0) {
         message = GameScreen.fontMap.decode(67 + hintIndex - 1);
      }

      boolean counting;
      if (!timerRunning) {
         counting = false;
      } else {
         long now = System.currentTimeMillis();
         // This expiry check is the only place the countdown ends. It releases timerHalted and
         // unpauses GameTimer.
         if (timerDeadline <= now) {
            timerRunning = false;
            timerHalted = false;
            GameTimer.setPaused(false);
            counting = false;
         } else {
            counting = true;
         }
      }

      if (counting) {
         StringBuffer buffer = new StringBuffer().append("");
         int remainingMillis;
         if (timerRunning) {
            long now = System.currentTimeMillis();
            remainingMillis = (int)(timerDeadline - now);
         } else {
            remainingMillis = 0;
         }

         // Shows whole seconds rounded up: 2500 ms left shows 3, 999 ms shows 1.
         message = buffer.append(1 + remainingMillis / 1000).toString();
      }

      if (message != null) {
         if (nextDeadline < GameTimer.getElapsedTime()) {
            // The hint index clears once its deadline passes, but the message already chosen is
            // still drawn this frame.
            hintIndex = -1;
         }

         // Bit 8 of the clock flips every 256 ms, blinking the message; the text is centred in a
         // 240 px width.
         if ((System.currentTimeMillis() & 256L) > 0L) {
            backGraphics.setClip(0, 0, GameTimer.screenWidth, GameTimer.screenHeight);
            char[] chars = GameScreen.fontMap.encode(message);
            int textX = (240 - GameScreen.fontMap.measureWidth(chars)) / 2;
            int textY = (GameTimer.screenHeight - 8) / 2;
            GameScreen.fontMap.drawChars(backGraphics, chars, textX + 0, textY, false);
         }
      }

      int overlayX = GameScreen.screenWidth - GameAssets.wideImage.getWidth();
      DrawUtils.drawImage(backGraphics, GameAssets.wideImage, overlayX, 0);
      DrawUtils.drawImage(backGraphics, GameAssets.wideAltImage, overlayX, GameAssets.wideImage.getHeight());
      Background.drawOverlay(backGraphics);
      DrawUtils.setClip(backGraphics, 0, 0, GameTimer.screenWidth, GameTimer.screenHeight);
      Painter.drawMeter(backGraphics, lifeCount, lifeCount, 1, 290, 7);
      // drawMeter's return value is stored in scoreDisplay and passed back in next frame.
      scoreDisplay = Painter.drawMeter(backGraphics, score, scoreDisplay, 7, 300, 40);
      DrawUtils.setClip(backGraphics, 0, 0, GameTimer.screenWidth, GameTimer.screenHeight);
      Painter.drawMeter(backGraphics, bonus, bonus, 2, 280, 70);
   }

   public static void dispose() {
      // Dropping the image makes the next paint reload it through the null check.
      scratchImage = null;
   }

   public static void pauseGame() {
      GameTimer.getElapsedTime();
   }

   static {
      int[] offsets = new int[]{0, -15, 0, 15};
      ammo = new short[3];
      powerValues = new short[]{1, 2, 4};
      timeLimit = 3000;
      initialized = false;
      waveTable = new byte[]{15, 17, 18, 20, 21, 22, 24, 25, 26, 27, 28, 29, 29, 30, 30, 30, 30, 30, 29, 29, 28, 27, 26, 25,
              24, 23, 21, 20, 18, 17, 15, 14, 12, 11, 9, 8, 6, 5, 4, 3, 2, 1, 1, 0, 0, 0, 0, 0, 1, 1, 2, 3, 4, 5, 6,
              7, 9, 10, 12, 13};
      timerHalted = false;
      // The table lengths set the trail circle counts: six outer steps, four inner ones.
      outerGreenTable = new int[]{128, 108, 78, 48, 19, 0};
      blueTable = new int[]{255, 0, 0, 0};
      greenTable = new int[]{255, 255, 192, 128};
      cursorRow = 0;
      forceRedraw = false;
      scratchImage = null;
   }
}
