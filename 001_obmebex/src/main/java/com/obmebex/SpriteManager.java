/*
 * Moves up to 20 falling pickups, kept in parallel arrays, and tracks 19 timed power-up flags.
 * spawnObject fills the first slot whose type is 0, and updateObjects, run once per frame, expires
 * power-ups, moves, bounces and draws every live object, then applies it when it overlaps the
 * Board rectangle. Objects below type 20 award 100 points and a coin; types 20 and up are
 * power-ups with index type - 20, and each has an expiry time from powerupDurations. initPowerups
 * must run first, since resetPowerups and updateObjects use the arrays it allocates.
 */
package com.obmebex;

public final class SpriteManager {

  public static boolean[] powerupActive;
  private static long[] powerupExpiry;

  private static int[] powerupDurations =

      { 9999999, 9999999, 12000, 15000, 8000, 9999999, 9999999, 9999999, 9999999, 9999999, 2000,
          9999999, 9999999, 8000, 9999999, 5000, 9999999, 15000, 10000

      };

  private static int[] spriteIndexMap = { 1, 6, -2, 3, 4, 5, 7, 0, 2, 16, 11, 13, 17, 9, 15, 10, 12, 14 };
  private static int[] velocityX = new int[20];
  private static int[] velocityY = new int[20];
  private static int[] posX = new int[20];
  private static int[] posY = new int[20];
  public static int[] objectType = new int[20];
  private static int[] hitTimers = new int[20];

  public static void initPowerups() {
    powerupActive = new boolean[19];
    powerupExpiry = new long[19];
  }

  /**
   * When all 20 slots are busy the spawn is silently dropped.
   */
  public static void spawnObject(int x, int y, int type) {
    for (int i = 0; i < 20; i++) {
      if (objectType[i] == 0) {
        // Positions are kept in quarter-pixel units.
        posX[i] = x << 2;
        posY[i] = y << 2;
        // For a non-negative random value the start speed is 1500..2100 upward and -750..600
        // sideways, in hundredths of a quarter pixel per frame.
        velocityY[i] = 150 * (-10 - GameTimer.nextSeededInt() % 5);
        velocityX[i] = 150 * ((GameTimer.nextSeededInt() % 10) - 5);
        objectType[i] = type;

        if (objectType[i] > 1) {
          // Type 1 stays as is, while larger types move into the power-up range: type 2 becomes 20
          // (power-up 0) and type 3 becomes 21.
          objectType[i] += 18;
        }

        hitTimers[i] = 0;
        return;
      }
    }
  }

  public static void resetPowerups() {
    for (int i = 0; i < powerupActive.length; i++) {
      powerupActive[i] = false;
      powerupExpiry[i] = 0L;
    }

    Board.bulletLevel = 2;
    GameState.timerDeadline = 0;
    GameState.pressed = false;
  }

  public static int updateObjects() {
    int activeCount = 0;
    long now = GameTimer.getElapsedTime();

    for (int k = 0; k < powerupActive.length; k++) {
      if (powerupActive[k] && now > powerupExpiry[k]) {
        powerupActive[k] = false;
      }
    }

    // infoImage is a grid of 9 columns and 2 rows of frames; hudIconImage is a single column split
    // into 6 slots.
    int spriteW = DrawUtils.getImageWidth(GameAssets.infoImage) / 9;
    int spriteH = DrawUtils.getImageHeight(GameAssets.infoImage) >> 1;
    int hudW = DrawUtils.getImageWidth(GameAssets.hudIconImage);
    int hudSlotH = DrawUtils.getImageHeight(GameAssets.hudIconImage) / 6;

    for (int i = 0; i < 20; i++) {
      if (objectType[i] <= 0) {
        continue;
      }

      // Only types below 28 count toward the returned number of active objects.
      if (objectType[i] < 28) {
        activeCount++;
      }

      int kind = objectType[i];

      // Types 1..10 are shifted down by one; kinds below 7 use a row of hudIconImage, and other
      // kinds use frame spriteIndexMap[type - 21] of infoImage, where frame 13 is column 4 of row
      // 1.
      if (objectType[i] <= 10) {
        kind--;
      }

      int x = posX[i] >> 2;
      int y = posY[i] >> 2;

      // Keeps x within 16..226 - spriteW and reverses the horizontal speed at either edge.
      if (x < 16) {
        velocityX[i] = -velocityX[i];
        x = 16;
      }

      if (x > 226 - spriteW) {
        x = 226 - spriteW;
        velocityX[i] = -velocityX[i];
      }

      if (!GameState.timerHalted) {
        posX[i] += velocityX[i] / 100;

        // Upward speed faster than 2400 is capped at 24 quarter pixels per frame; otherwise a
        // speed of -1500 moves the object up 15 quarter pixels.
        if (velocityY[i] < -2400) {
          posY[i] -= 24;
        } else {
          posY[i] += velocityY[i] / 100;
        }
      }

      // While falling faster than 1350 with input bit 0 held, the horizontal speed shrinks by 150
      // toward zero; speeds are multiples of 150, so it stops at exactly 0.
      if (velocityY[i] > 1350 && (GameState.input & 1) == 1 && !GameState.timerHalted) {

        if (velocityX[i] > 0) {
          velocityX[i] -= 150;
        }

        if (velocityX[i] < 0) {
          velocityX[i] += 150;
        }
      }

      // Gravity adds 150 per frame up to 1500, so a -1500 start reaches full falling speed after
      // 20 frames.
      if (velocityY[i] < 1500) {
        velocityY[i] += 150;
      }

      if (kind < 7) {
        RectBatch.drawAndRecord(GameAssets.hudIconImage, x, y, 0, kind * hudSlotH, hudW, hudSlotH);
      } else {
        int frame = spriteIndexMap[objectType[i] - 21];
        RectBatch.drawAndRecord(GameAssets.infoImage, x, y, frame % 9 * spriteW, frame / 9 * spriteH, spriteW,
            spriteH);
      }

      boolean collectNow = false;

      // The overlap test uses the Board rectangle shifted by 16 in x and 9 in y.
      if (y + spriteH > 9 + Board.getTop() && y < 9 + (Board.getTop() + Board.getHeight())

          && x < 16 + (Board.getCenterX() + Board.getWidth() / 2)

          && x + spriteW > 16 + (Board.getCenterX() - Board.getWidth() / 2)) {
        collectNow = true;
      }

      if (collectNow) {
        if (objectType[i] >= 20) {
          GameState.hintIndex = objectType[i] - 20;
          GameState.nextDeadline = now + 1500L;
          powerupExpiry[GameState.hintIndex] = now + powerupDurations[GameState.hintIndex];

          int powerIdx = objectType[i] - 20;
          powerupActive[powerIdx] = true;

          // One-shot effects clear their own flag at once, so only timed power-ups stay active
          // until their expiry.
          switch (powerIdx) {
            case 1:
              powerupActive[1] = false;

              if (Board.bulletLevel < 4) {
                Board.bulletLevel++;
              }
              break;

            case 3:
              GameState.updateTimer();
              break;

            case 4:
              Board.timeStamp = GameTimer.getElapsedTime();
              break;

            case 5:
              powerupActive[5] = false;
              Board.resetBoard();
              break;

            case 6:
            case 16:
              // Power-ups 6 and 16 cancel each other out when both are active.
              if (powerupActive[16] && powerupActive[6]) {
                powerupActive[16] = false;
                powerupActive[6] = false;
              }
              break;

            case 7:
              GameState.lifeCount++;
              GameState.ammo[RenderState.screenWidth]++;
              powerupActive[7] = false;
              break;

            case 9:
              GameState.pressed = true;
              GameState.playerX = 30;
              GameState.timerDeadline = 5;
              powerupActive[9] = false;
              break;

            case 11:
              powerupActive[11] = false;

              if (Board.bulletLevel > 0) {
                Board.bulletLevel--;
              }
              break;

            case 12:
              powerupActive[12] = false;
              Board.stepBoard();
              break;

            case 14:
              powerupActive[14] = false;

              if ((GameState.bonus -= 4) < 0) {
                GameState.bonus = 0;
              }
              break;

            case 2:
            case 8:
            case 10:
            case 13:
          }

          objectType[i] = 0;
        } else if (objectType[i] < 20) {
          ScorePopup.show("100", x, y);
          GameState.score += 100;
          GameState.bonus++;
          SaveData.coinCount++;
          objectType[i] = 0;
        }
      }

      // Objects that fall below the screen free their slot.
      if (y > GameTimer.screenHeight) {
        objectType[i] = 0;
      }

      // Types 1..9 step once per unhalted frame and wrap from 7 back to 1, so each item loops
      // through animation types 1..6.
      if (objectType[i] == 0 || objectType[i] >= 10 || GameState.timerHalted) {
        continue;
      }

      objectType[i]++;

      if (objectType[i] > 6) {
        objectType[i] = 1;
      }
    }

    return activeCount;
  }

}
