/*
 * Holds game-wide state in static fields shared with the rest of the program and draws one frame
 * of play with drawFrame. drawFrame paints into screenGraphics in layers: a black clear, the
 * background, a 5 by 5 block panel whose blocks shrink as fewer cells remain, the panel drawn at
 * getPaddleX, an 11 by 14 grid of four stacked tile layers, shots, balls with trails, a hint, a
 * message or countdown, and the HUD numbers. initGame must run first, since it allocates the trail
 * arrays that drawFrame writes into. showTimedMessage pauses Clock and drawFrame resumes it when
 * the deadline passes, while resetGame and restartLevel roll back progress through Progress and
 * LevelData and save it.
 */
package com.obmebex;

import java.util.Stack;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Level state and per-frame rendering of the play field and HUD.
 */
public final class LevelState {
    public static boolean timedMessageActive;
    public static long timedMessageDeadline;
    public static boolean paused;
    public static boolean soundEnabled;
    public static Graphics backBuffer;

    /**
     * A positive timeout shows a message that drawFrame ends after that many milliseconds,
     * counting down the seconds. Zero or less leaves the message up with Clock paused, because
     * drawFrame only resumes Clock in the timed case.
     */
    public static void showTimedMessage(int timeoutMillis) {
        messageVisible = true;
        if (timeoutMillis > 0) {
            timedMessageActive = true;
            timedMessageDeadline = System.currentTimeMillis() + timeoutMillis;
        } else {
            timedMessageActive = false;
        }
        Clock.setPaused(true);
    }

    public static boolean wasPaused;

   public static Graphics screenGraphics;
   public static int defaultTimeout = 3000;
   public static int selectedIndex;
   public static int rowHeight;
   public static int ballsInPlay;
   public static int displayedScore;
   public static int score;
   public static int totalScore;
   public static int bonusCount;
   public static short[] slotBalls = new short[3];
   public static final short starBits[]= {1,2,4};
   public static boolean bonusMode =true;
   public static long startTime;
   public static int tickCounter;
   public static int cellWidth;
   public static int cellHeight;
   public static int selectedLevel;
   public static boolean initialized;
   /**
    * This 60-entry table is separate from EasingTable.waveTable, which is the table drawFrame
    * reads for the hint motion.
    */
   public static byte[] waveTable = new byte[] {
      15, 17, 18, 20, 21, 22, 24, 25, 26, 27, 28, 29, 29, 30, 30, 30, 30,
      30, 29, 29, 28, 27, 26, 25, 24, 23, 21, 20, 18, 17, 15, 14, 12, 11,
      9, 8, 6, 5, 4, 3, 2, 1, 1, 0, 0, 0, 0, 0, 1, 1, 2, 3, 4, 5, 6, 7, 9, 10,
      12, 13};
   public static long lastUpdateTime;
   public static int powerFlags;
   public static boolean bonusActive;
   public static int blinkTimer;
   public static int extraBalls;
   public static int shotsFired;
   public static boolean messageVisible;

   /**
    * Resets scores, balls, the level cursor and the state stack. A soft reset also rolls progress
    * back: cursorBase is the larger of highestLevel rounded down to a multiple of 10 and
    * highestLevel - 2, so 23 gives max(20, 21) = 21 and 21 gives max(20, 19) = 20.
    */
   public static void resetGame(boolean softReset) {
      slotBalls[0] = 0xa;
      slotBalls[1] = 0xa;
      slotBalls[2] = 0;
      score = 0;
      totalScore = 0;
      selectedLevel = 0;
      Progress.slot1Balls = 10;
      Progress.bonusTotal = 0;
      Progress.hasSavedState = false;
      GameStateMachine.stateStack = new Stack<>();
      
      if (softReset) {
         int minCursorBase = 10 * (Progress.highestLevel / 10);

         int cursorBase = minCursorBase >= Progress.highestLevel - 2 ? minCursorBase : Progress.highestLevel - 2;

         // Every level from cursorBase on loses its stats, and a level state of 2 or more drops by
         // 2. The cursor level is then marked completed and becomes the highest reached before the
         // save.
         for (int i = cursorBase; i < Progress.levelStats.length; i++) {
            Progress.levelStats[i] = 0;
            if (LevelData.levelStates[i] >= 2) {
               LevelData.levelStates[i] -= 2;
            }
         }

        LevelData.setCompleted(cursorBase,  true);
         Progress.highestLevel = cursorBase;
         LevelData.highestUnlocked = cursorBase;
         Progress.saveProgress();
      }
   }

   public static void restartLevel() {
      // resetGame clears hasSavedState, so only the first call after a save does the wipe of high
      // scores, highest level, all stats and the raised level states, then saves.
      if (!Progress.hasSavedState) {
         return;
      }
      resetGame(false);
      for (int i = 0; i < 3; i++) {
         Progress.highScores[i] = 0;
      }
      Progress.highestLevel = 0;
      for (int i = 0; i < Progress.levelStats.length; i++) {
         Progress.levelStats[i] = 0;
      }
         for (int i = 0; i < LevelData.levelStates.length; i++) {
            if (LevelData.levelStates[i] >= 2) {
               LevelData.levelStates[i] -= 2;
            }
         }
         Progress.saveProgress();
      }

   /**
    * Besides picking frames, GameView.selectTileset writes cellWidth and cellHeight here.
    */
   public static void setSpriteSet(int set) {
      GameView.selectTileset(set);
   }

   public static int itemsFalling;
   public static int totalCount;

   /**
    * Allocates ten 6-slot position histories for ball trails and sets up items, the background
    * fill and the levels. It also installs a 38-entry EasingTable.waveTable that rises from 0 to
    * 100 and back, which drawFrame uses to move the hint.
    */
   public static void initGame() {
      trailX = new int[0xa][];
      trailY = new int[0xa][];
      int i = 0;
      while (i < 0xa) {
         trailX[i] = new int[6];
         trailY[i] = new int[6];
         i++;
      }

      Settings.initArrays();
      Background2.addFillRect(0, 0, Clock.width, Clock.height);
      LevelData.loadLevels();
      EasingTable.waveTable = new byte[] { 0, 2, 5, 10, 15, 21, 28, 35, 43, 50, 58, 66, 73, 80, 85, 90, 94, 97, 99, 100, 99, 97, 94, 90,
            85, 80, 73, 66, 58, 50, 43, 35, 28, 21, 15, 10, 5, 2 };

      initialized = true;
   }
   public static long timerDeadline;
   public static int[][] trailX;
   public static int[][] trailY;
   public static int panelWidth;
   public static boolean soundPlaying;
   /**
    * Color ramps for the trail: six red levels for the outer circles and four green/blue pairs for
    * the inner ones, where index 0 is the newest position.
    */
   private static int[] trailReds = new int[] { 128, 108, 78, 48, 19, 0 };
   private static int[] trailBlues = new int[] { 0xff, 0, 0, 0 };
   private static int[] trailGreens = new int[] { 0xff, 0xff, 0xc0, 0x80 };
   public static int offsetX = 0;
   public static int bestScore;
   private static int sourceX;
   private static int sourceY;
   public static int coins;
   public static short ballsLeft;
   public static long hintUntil;
   public static int messageIndex;
   public static int gunFired;

   static {
      int[] offsets = new int[] { 0, -15, 0, 15 };
   }

   /**
    * When false, drawFrame swaps the cell count for EasingTable.blankCount, so a nonzero
    * blankCount gives a full share and no block shrinks further.
    */
   public static boolean useCachedCount = false;
   public static boolean hasVerticalOffset;
   public static long nextSpawnTime;
   public static void drawFrame() {
      // Picks the panel's source rectangle in paddleImage: 93 wide from x 122 by default, 122 wide
      // from x 0 with item 6, or 61 wide from x 215 with item 16. Item 6 wins when both are
      // active.
      int circleWidth = 122;
      sourceX = circleWidth;
      sourceY = 0;
      panelWidth = 93;
      if (Settings.itemActive[6]) {
         panelWidth = circleWidth;
         sourceX = 0;
      } else if (Settings.itemActive[0x10]) {
         panelWidth = 61;
         sourceX = 0xd7;
      }
      offsetX = 0;
      // Centers the 352 pixel wide field, so a 400 wide screen gives offsetX 24; drawing is then
      // clipped to the band between the margins.
      offsetX = (GameScreen.screenWidth - 0x160) / 2;

      // Caps ballsLeft at 14 before anything reads it this frame.
      if (ballsLeft > 14) {
         ballsLeft = 14;
      }
      Utils. setClip(screenGraphics, 0, 0, Clock.width, Clock.height);
      Utils. fillRectWithColor(screenGraphics, 0, 0, Clock.width, Clock.height, 0);
      Utils. setClip(screenGraphics, offsetX, 0, Clock.width - (offsetX + offsetX), Clock.height);
      Background. paintBackground(screenGraphics);
      Graphics g = screenGraphics;
      if (!EasingTable.bonusRound) {
         int remaining = 0;
         // Counts occupied cells that are not of a matched type, over every layer of the 154 cells
         // (11 columns by 14 rows).
         for (int i = 0; i < EasingTable.nextLayers.length; i++) {
            for (int j = 0; j < 0x9a; j++) {
               if (EasingTable.cellLayers[i][j] > 0 && !EasingTable. isMatchedType(EasingTable.cellLayers[i][j] & 31)) {
                  remaining++;
               }
            }
         }
         remaining = useCachedCount ? remaining : EasingTable.blankCount;
         int filled = 0;
         try {
            // filled is the remaining share in 25ths, so 30 of 120 cells gives 6 and blocks 6 to
            // 24 shrink. A zero blankCount is replaced by 1 to avoid dividing by zero.
            filled = remaining * 25 / (EasingTable.blankCount != 0 ? EasingTable.blankCount : 1);
            // blocks past the completed share shrink to two thirds each frame
            for (int i = filled; i < 25; i++) {
               // With integer shrinking, 100 becomes 67, 45, 30, 20, 14, 10 and then 7, so the
               // block stops being drawn after seven frames. Small weights stop changing once
               // weight / 3 is 0.
               if (GameScreen.randomWeights[i] > 0) {
                  GameScreen.randomWeights[i] -= GameScreen.randomWeights[i] / 3;
               }
            }
            // Loaded on the first frame that needs it and kept until clearCachedPanel drops it.
            if (cachedPanel == null) {
               cachedPanel = Utils.loadImage(0x4d, 0x1a);
            }
            int blkW = Utils.imageWidth(cachedPanel);
            int blkH = Utils.imageHeight(cachedPanel);
            int labelX = 0;
            int labelY = 0;
            for (int i = 0; i < 25; i++) {
               //the position in the random array
               int pos = GameScreen.randomOrder[i];
               // Block positions come from a 5 by 5 grid, so pos 13 is column 2, row 3.
               int posX = pos / 5;
               int posY = pos % 5;
               int imgX = blkW * posX;
               int imgY = blkH * posY;
               // scaled block size
               int scale = GameScreen.randomWeights[i];
               int newW = blkW * scale / 100;
               int newH = blkH * scale / 100;
               // calculate the area to draw
               int xOffset = (blkW - newW) / 2;
               int yOffset = (blkH - newH) / 2;
               if (scale > 8) {
                  Utils.drawImageRegion(g,cachedPanel, offsetX + imgX + xOffset, imgY + yOffset, xOffset, yOffset, newW, newH);
               }
            }
         } catch (Exception e) {

         }

      }
      EasingTable.getPaddleX();
      int hintY = 56 + EasingTable.getPaddleRow();
      if (EasingTable.bonusRound && Options.ready) {
         Options.draw();
      }
      // circle panel follows the current scroll position
      int panelX = offsetX + 23 + EasingTable.getPaddleX() - panelWidth / 2;
      int panelY = 56 + EasingTable.getPaddleRow();

      // While shake is positive, each coordinate moves by randomValue() % 3 - 1, which is -1, 0 or
      // 1 for a non-negative random value.
      if (EasingTable.shake > 0) {
         panelX += Clock.randomValue() % 3 - 1;
         panelY += Clock.randomValue() % 3 - 1;
      }

      // The 6 pixel drop lasts one frame, since the flag is cleared here.
      if (hasVerticalOffset) {
         panelY += 6;
         hasVerticalOffset = false;
      }

      // With item 8 and both low bits of powerFlags set, a white line spans the 306 pixel wide
      // play area 8 pixels below the panel's top.
      if (Settings.itemActive[8] && (powerFlags & 3) == 3) {
         Utils.  setColorRGB(screenGraphics,255,255,255);

         Utils.drawLine(screenGraphics, offsetX + 23, panelY + 8, offsetX + 23 + 306, panelY + 8);
      }
      Utils.drawImageRegion(screenGraphics,GameView. paddleImage, panelX, panelY, sourceX, 0, panelWidth, 41);
      // Above 50, the meter shows pickup frame 1 over the panel; from 400 with bit 1 of powerFlags
      // set, it shows frame 2. The frame is centered horizontally and sits 3 pixels above the
      // bottom of the 41 pixel panel.
      if (EasingTable.boostMeter > 50) {
         int flagIndex;
         if (EasingTable.boostMeter >= 400 && (powerFlags & 2) > 0) {
            flagIndex = 2;
         } else {
            flagIndex = 1;
         }
         if (flagIndex >= 0) {
            int powerW = GameView.pickupImage.getWidth() / 3;
            int powerH = GameView.pickupImage.getHeight();
            Utils.drawImageRegion(screenGraphics,GameView.pickupImage, panelX + (panelWidth - powerW) / 2,
                  panelY + (41 - powerH - 3), flagIndex * powerW, 0, powerW, powerH);
         }
      }

      // The clip is widened before the side pieces so they can reach past the field margins.
      Utils.setClip(screenGraphics, 0, 0, Clock.width, Clock.height);
      if (Settings.itemActive[4]) {
         // Each side piece sits 14 pixels up and drops when its bit in gunFired is set: bit 0
         // moves the left piece down 10, and bit 1 moves the right piece down 2 * 11 = 22.
         Utils.drawImageRegion(screenGraphics,GameView. paddleImage, panelX - 11,  panelY - 14 + (gunFired & 1) * 10, 276, 0, 23, 41);
         Utils.drawImageRegion(screenGraphics,GameView. paddleImage, panelX - 11 + panelWidth,  panelY - 14 + (gunFired & 2) * 11, 276, 0, 23, 41);
      }

      // gunFired and the counts are rebuilt on every frame.
      gunFired = 0;
      totalCount = 0;
      for (int i = 0; i < 0xb; i++) {
         EasingTable.columnCounts[i] = 0;

         // Columns are 27 pixels apart and rows 22. Each higher layer of a cell is drawn rowHeight
         // pixels above the one below, and the cell index is row * 11 + column.
         int imgX = 23 + i * 27 + 4;
         int screenX = imgX + offsetX;
         int currentY = 57;
         for (int row = 0; row < 14; row++) {
            int idx = row * 11 + i;
            int baseY = currentY;
            for (int layer = 0; layer < 4; layer++) {
                short cell = EasingTable.cellLayers[layer][idx];
                // Cell bits: the low 5 hold the tile id, 0x20 draws bulletImage instead of a tile,
                // any bit of 0xc0 picks the highlighted frame range, and 0x4000 adds glowImage on
                // top.
                int tileId = cell & 0x1f;
                if (tileId > 0) {
                    if (!EasingTable.isMatchedType(tileId)) {
                        EasingTable.columnCounts[ i]++;
                    }
                    if ((cell & 0x20) > 0) {
                        Utils.drawImageTopLeft(screenGraphics,GameView. bulletImage, screenX, baseY);
                    } else {
                        boolean isCurrentTarget = (cell & 0xc0) != 0;
                        GameView.drawTile(screenGraphics, tileId, screenX, baseY,  isCurrentTarget);
                    }
                    if ((cell & 0x4000) > 0) {
                        Utils.drawImageTopLeft(screenGraphics,GameView. glowImage, screenX, baseY);
                    }
                }
                baseY -= rowHeight;
            }
            currentY += 0x16;
         }
        // Marks the column as redrawn and adds its count of unmatched cells to totalCount.
        EasingTable.dirtyColumns[ i] = false;
         totalCount += EasingTable.columnCounts[ i];
      }
      EffectManager.drawHits();
      for (int h = 0; h < 10; h++) {
         // A shot slot is in use while its x is positive. Field coordinates are divided by xScale
         // and yScale to get pixels, and -6 and -7 center the 13 by 15 frame taken from x 299 of
         // paddleImage.
         if (EasingTable.bulletX[h] > 0) {
            int effectX = 23 + EasingTable.bulletX[h] / EasingTable.xScale - 6 + offsetX;
            int effectY = 56 + EasingTable.bulletY[h] / EasingTable.yScale - 7;
            Utils.drawImageRegion(screenGraphics,GameView. paddleImage, effectX, effectY, 0x12b, 0, 13, 15);
         }
      }

      ballsInPlay = 0;
      for (int i = 0; i < 9;  i++) {
         if (EasingTable.ballState[ i] != 0) {
            ballsInPlay++;
            // posX and posY leave out offsetX, which is added only when drawing, so the trail
            // history holds field-relative x.
            int posX = 23 + EasingTable.ballX[ i] / EasingTable.xScale - 10;
            int posY = 56 + EasingTable.ballY[ i] / EasingTable.yScale - 11;

            // On a hit, the burst is centered using GameView.frameWidth and frameHeight, which
            // loadSet must already have set. Both velocities reverse, and a ball in state 2 falls
            // back to state 1 with its vertical speed halved.
            if (Music. tryHit(posX, posY)) {
               EffectManager.addBurst(Music.posX - GameView.frameWidth / 2, Music.posY - GameView.frameHeight / 2);
               EasingTable.ballVelX[ i] = -EasingTable.ballVelX[ i];
               EasingTable.ballVelY[ i] = -EasingTable.ballVelY[ i];
               if (EasingTable.ballState[ i] == 2) {
                  EasingTable.ballState[ i] = 1;
                  EasingTable.ballVelY[ i] /= 2;
               }
            }

            int tileFrame;
            // State 2 draws a trail from the last six positions: outer circles sized 23 down to 18
            // in red shades, and inner ones sized 13 down to 10 in the green/blue shades. Slots
            // with x 0 are skipped, so a new trail grows over its first frames. The history then
            // shifts one slot older and the current position goes into slot 0.
            if (EasingTable.ballState[ i] == 2) {
               Utils.setColorRGB(screenGraphics,255,255,255);
               for (int t = 0; t < trailReds.length; t++) {
                  Utils. setColorRGB(screenGraphics,255,trailReds[t],0);
                  if (trailX[ i][t] != 0) {
                     int radius = 23 - t;
                     screenGraphics.fillArc(offsetX + trailX[ i][t], trailY[ i][t], radius, radius, 0, 360);
                  }
               }
               for (int t = 0; t < trailGreens.length; t++) {
                  Utils. setColorRGB(screenGraphics,255,trailGreens[t],trailBlues[t]);
                  if (trailX[ i][t] != 0) {
                     int radius = 13 - t;
                     screenGraphics.fillArc(offsetX + trailX[ i][t], trailY[ i][t], radius, radius, 0, 360);
                  }
               }
               for (int t = 4; t >= 0;  t--) {
                  trailX[ i][ t + 1] = trailX[ i][ t];
                  trailY[ i][ t + 1] = trailY[ i][ t];
               }
               trailX[ i][0] = posX;
               trailY[ i][0] = posY;
            }
             // With item 13 and bit 3 of powerFlags clear, no sprite is drawn. Otherwise item 18
             // with bit 0 clear uses dotImage, and every other case uses arrowImage.
             if (Settings.itemActive[13] &&  (powerFlags & 8) <= 0) {
             } else if (Settings.itemActive[18] && (powerFlags & 1) <= 0) {
               Utils.drawImageTopLeft(screenGraphics,GameView. dotImage, posX + offsetX, posY);
             } else {
               Utils.drawImageTopLeft(screenGraphics,GameView. arrowImage, posX + offsetX, posY);
             }

            // redraw the upper tile layers covering the sprite
            int startCol = (EasingTable.ballX[ i] - EasingTable.halfWidth) / EasingTable.colWidth;
            int startRow = (EasingTable.ballY[ i] - EasingTable.halfWidth) / EasingTable.rowHeight;
            // The sprite can overlap 2 columns and 4 rows starting from the cell under its
            // top-left corner. Layers 1 to 3 there are redrawn with normal frames up to the first
            // empty layer, while layer 0 stays under the sprite.
            for (int c = startCol; c < startCol + 2 && c < 11; c++) {
               for (int r = startRow; r < startRow + 4 && r < 14; r++) {
                  int idx = r * 11 + c;
                  for (int layer = 1; layer < 4; layer++) {
                     if (EasingTable.cellLayers[layer][idx] == 0) {
                        break;
                     }
                     tileFrame = EasingTable.cellLayers[layer][idx] & 31;
                     int drawX = offsetX + 23 + 4 + c * 27;
                     GameView.drawTile(screenGraphics, tileFrame, drawX - layer * 0, 57 + r * 22 - rowHeight * layer, false);
                  }
               }
            }
             Utils.setClip(screenGraphics,0,0, Clock.width, Clock.height);
         }
      }
      // The hint appears only with no active sprite, ballsLeft left and the spawn time passed.
      if (ballsInPlay == 0 && ballsLeft > 0 && nextSpawnTime < Clock.nowMillis()) {
         // The arrow marks getPaddleX. With the table from initGame, the spark moves one step
         // every 100 ms horizontally, where 17 * (w / 2 - 25) / 10 spans -42 to 42 pixels. It
         // moves one step every 50 ms vertically, up to 18 * 25 / 10 = 45 pixels up.
         if (EasingTable.hasRemainingCells()) {
            Utils. drawImageTopLeft(screenGraphics,GameView. arrowImage, offsetX + 23 + EasingTable.getPaddleX() - 10,  hintY - 20);
            Utils. drawImageTopLeft(screenGraphics,GameView. sparkImage, offsetX + 23 + EasingTable.getPaddleX() - 5
                  + 17 * (EasingTable.waveTable[(int) (Clock.nowMillis() / 100 % EasingTable.waveTable.length)] / 2 - 25) / 10,
                  hintY - 5 - 5
                        - 18 * (EasingTable.waveTable[(int) (Clock.nowMillis() / 50 % EasingTable.waveTable.length)] / 4) / 10);
         }
      }
      EffectManager.drawBursts();
      itemsFalling = Settings.updateItems();

      // Item 0 is switched on every frame, after the item update.
      Settings.itemActive[0] = true;
      Sprites.updateTexts();

      Music.draw();

      // Later choices override earlier ones. First comes text 0x68 when cells are cleared with
      // balls in play, then message id 0x41 + messageIndex - 1 (index 1 gives 0x41), then the
      // countdown.
      String msgText = null;
      if (EasingTable.cellsCleared && ballsInPlay > 0) {
         msgText = GameScreen.fontMap.decode(0x68);
      }

      if (messageIndex >= 0) {
         msgText = GameScreen.fontMap.decode(0x41 + messageIndex - 1);
      }

       boolean showClock = false;
       // When the deadline passes, the message ends, messageVisible clears and Clock resumes,
       // undoing showTimedMessage.
       if (timedMessageActive) {
           long now = System.currentTimeMillis();
           if (timedMessageDeadline <= now) {
               timedMessageActive = false;
               messageVisible = false;
               Clock.setPaused(false);
           } else {
               showClock = true;
           }
       }

      if (showClock) {
         int remainingMillis;
         if (!timedMessageActive) {
            remainingMillis = 0;
         } else {
            remainingMillis = (int) (timedMessageDeadline - System.currentTimeMillis());
         }
         // Seconds are rounded up, so 2500 ms left shows 3 and 999 ms shows 1.
         msgText = new StringBuffer().append("").append(1 + remainingMillis / 1000).toString();
      }

      if (msgText != null) {
         // Once hintUntil has passed, messageIndex goes back to -1, which ends that message from
         // the next frame; this frame still draws it.
         if (hintUntil < Clock.nowMillis()) {
            messageIndex = -1;
         }
         // Blinks because bit 0x100 of the clock is set for 256 ms out of every 512, so the text
         // is drawn half the time, centered in the 352 pixel field.
         if ((System.currentTimeMillis() & 0x100) > 0) {
            screenGraphics.setClip(0, 0, Clock.width, Clock.height);
            char[] msgChars = GameScreen.fontMap.encode(msgText);
            int fontW = GameScreen.fontMap.measureChars(msgChars);
            int msgX = (0x160 - fontW) / 2;
            int msgY = (Clock.height - 8) / 2;

            GameScreen.fontMap.drawChars(screenGraphics, msgChars, msgX + offsetX, msgY, false);
         }
      }
      Background.paintOverlay(screenGraphics);
      Utils .setClip(screenGraphics,0,0, Clock.width, Clock.height);

      final int numRight = offsetX;
      // ballsLeft is passed as both the value and the shown value. The score call passes the
      // previous displayedScore and keeps the returned value for the next frame.
      Sprites.drawPaddedNumber(screenGraphics,  ballsLeft,  ballsLeft,  1, numRight + 94, 11);
      displayedScore =Sprites.drawPaddedNumber(screenGraphics,  score,  displayedScore,  7, numRight + 209, 11);

      Utils. setClip(screenGraphics,0,0, Clock.width, Clock.height);
      // Only the top sixth of hudImage is queued through Background2, and coins is drawn beside
      // it.
      Background2.addImageRegion(GameView.hudImage, numRight + 0xf6, 10, 0, 0, GameView.hudImage.getWidth(),
            GameView.hudImage.getHeight() / 6);
      Sprites.drawPaddedNumber(screenGraphics,coins,coins,2,numRight + 0x115, 10);
   }

   private static Image cachedPanel = null;

   public static boolean levelCleared;
   public static int comboCount2;
   public static int comboTimer;
   public static boolean gameOver;
   public static boolean levelStarted;
   public static boolean bonusShown;
   public static boolean tutorialShown;
   public static boolean hudVisible;
   public static boolean started = true;
   public static boolean confirmed;
   public static boolean showHint;
   public static boolean messageShown;
   public static boolean shakeActive;
   public static boolean controlsEnabled;
   public static int spawnCount;
   public static boolean levelDone;
   public static int levelPhase;
   public static boolean dialogOpen;
   public static boolean timerActive;
   public static boolean wasLevelStart;
   public static boolean runFinished;
   public static int levelsCleared;
   public static int lastLevel;
   public static int bricksBroken;
   public static int holdCount;
   public static int boardWidth;

   /**
    * The next drawFrame reloads the panel image.
    */
   public static void clearCachedPanel() {
      cachedPanel = null;
   }

   public static void tick() {
         Clock.nowMillis();
   }

}
