/*
 * Simulates up to 20 falling items in fixed slots, draws them, and applies their effect when they
 * touch the paddle. spawn fills the first free slot with an upward, sideways velocity. updateItems
 * runs once per frame: it expires timed effects, moves and bounces each item, queues its sprite
 * into DirtyRegions and checks paddle contact. Types below 20 are point items worth 100 points and
 * one ball. Types 20 and up are power-ups whose index, type - 20, selects itemActive, itemExpiry
 * and itemDurations. allocate must run before resetState or updateItems.
 */
package com.obmebex;

public final class Music {
  public static boolean[] itemActive;
  private static long[] itemExpiry;
  /**
   * Active time in milliseconds for each caught item, indexed by slotType - 20. It has 19 entries,
   * the same count as itemActive and itemExpiry.
   */
  private static int[] itemDurations = {
      9999999, 9999999, 12000, 15000, 8000, 9999999,
      9999999, 9999999, 9999999, 9999999, 2000, 9999999,
      9999999, 8000, 9999999, 5000, 9999999, 15000, 10000
  };
  /**
   * Sheet frame for each power-up, indexed by slotType - 21; iconY holds 9 frames per row.
   */
  private static int[] itemSprites = {1, 6, 8, 3, 4, 5, 7, 0, 2, 16, 11, 13, 17, 9, 15, 10, 12, 14};
  /**
   * Each frame adds velocity / 100 to the quarter-pixel position.
   */
  private static int[] velocityX = new int[20];
  private static int[] velocityY = new int[20];
  // Positions are kept in quarter-pixel units.
  private static int[] posX = new int[20];
  private static int[] posY = new int[20];
  /**
   * 0 marks a free slot.
   */
  public static int[] slotType = new int[20];
  private static int[] hitCount = new int[20];

  public static void allocate() {
    itemActive = new boolean[19];
    itemExpiry = new long[19];
  }

  public static void spawn(int x, int y, int type) {
    for (int slot = 0; slot < 20; slot++) {
      if (slotType[slot] == 0) {
        posX[slot] = x << 2;
        posY[slot] = y << 2;

        // 150 * 76 / 100 is exactly 114, so velocityY is always a multiple of 114. With random values
        // 0..4 it starts between -1596 and -1140, which is upward.
        velocityY[slot] = 150 * (-10 - Device.random() % 5) * 76 / 100;
        // 150 * (r - 5) * 73 / 100: r = 0 gives -547 and r = 9 gives 438.
        velocityX[slot] = 150 * ((Device.random() % 10) - 5) * 73 / 100;

        slotType[slot] = type;
        // Spawn type 1 stays a point item, and 2 and up become power-ups; for example, pattern
        // value 13 becomes 31, which is itemActive index 11.
        if (slotType[slot] > 1) {
          slotType[slot] += 18;
        }

        hitCount[slot] = 0;
        // Only the first free slot is filled; if all 20 are busy, the item is dropped.
        break;
      }
    }
  }

  public static void resetState() {
    for (int i = 0; i < itemActive.length; i++) {
      itemActive[i] = false;
      itemExpiry[i] = 0;
    }

    GameField.difficulty = 2;
    GameProgress.offsetX = 0;
    GameProgress.paused = false;
  }

  /**
   * Returns how many live slots have a type below 28.
   */
  public static int updateItems() {
    int activeCount = 0;
    long now = Device.time();

    for (int i = 0; i < itemActive.length; i++) {
      if (itemActive[i] && now > itemExpiry[i]) {
        itemActive[i] = false;
      }
    }

    // iconY is a 9x2 grid of power-up frames, and iconG stacks 6 point-item frames vertically.
    int itemW = DrawUtils.imageWidth(Resources.iconY) / 9;
    int itemH = DrawUtils.imageHeight(Resources.iconY) >> 1;
    int iconW = DrawUtils.imageWidth(Resources.iconG);
    int iconH = DrawUtils.imageHeight(Resources.iconG) / 6;

    for (int slot = 0; slot < 20; slot++) {
      if (slotType[slot] <= 0) {
        continue;
      }
      if (slotType[slot] < 28) {
        activeCount++;
      }

      int type = slotType[slot];
      if (slotType[slot] <= 10) {
        type--;
      }

      int x = posX[slot] >> 2;
      int y = posY[slot] >> 2;

      // Side walls at 11 and 164 - itemW flip velocityX.
      if (x < 11) {
        velocityX[slot] = -velocityX[slot];
        x = 11;
      }
      if (x > 164 - itemW) {
        x = 164 - itemW;
        velocityX[slot] = -velocityX[slot];
      }

      if (!GameProgress.timerRunning) {
        posX[slot] = posX[slot] + (velocityX[slot] / 100);
        // Upward speed beyond -1824 is limited to 18 quarter-pixels per frame.
        if (velocityY[slot] < -1824) {
          posY[slot] = posY[slot] - 18;
        } else {
          posY[slot] = posY[slot] + (velocityY[slot] / 100);
        }
      }

      // While falling faster than 1026, on odd flashCount frames, horizontal speed moves 109
      // toward zero.
      if ((velocityY[slot] > 1026 & (GameProgress.flashCount & 1) == 1)
          & !GameProgress.timerRunning) {
        if (velocityX[slot] > 0) {
          velocityX[slot] -= 109;
        }
        if (velocityX[slot] < 0) {
          velocityX[slot] += +109;
        }
      }

      // Gravity is applied even while the timer runs. With steps of 114, velocityY stops at exactly
      // 1140, which is a fall of 11 quarter-pixels per frame.
      if (velocityY[slot] < 1140) {
        velocityY[slot] += 114;
      }

      if (type < 7) {
        DirtyRegions.addImageRegion(Resources.iconG, x, y, 0, type * iconH, iconW, iconH);
      } else {
        int sprite = itemSprites[slotType[slot] - 21];
        DirtyRegions.addImageRegion(Resources.iconY, x, y, sprite % 9 * itemW, sprite / 9 * itemH, itemW, itemH);
      }

      // Contact means overlapping the paddle rows vertically (from 28 + getPaddleRow, spanning
      // getMaxRow) and its span horizontally, centred on 11 + getPaddleColumn.
      if (y + itemH > 28 + GameField.getPaddleRow() &&
          y < 28 + GameField.getPaddleRow() + GameField.getMaxRow()) {
        if (x < 11 + GameField.getPaddleColumn() + GameField.getPaddleSpan() / 2 &&
            x + itemW > 11 + GameField.getPaddleColumn() - GameField.getPaddleSpan() / 2) {
          if (slotType[slot] >= 20) {
            GameProgress.selectedIndex = slotType[slot] - 20;
            GameProgress.itemMessageUntil = now + 1500;
            // Expiry is set before the switch. Cases that clear their own flag act only once; the
            // others stay active until updateItems expires them.
            itemExpiry[GameProgress.selectedIndex] = now + itemDurations[GameProgress.selectedIndex];

            int item;
            itemActive[item = slotType[slot] - 20] = true;

            switch (item) {
              case 1:
                itemActive[1] = false;
                if (GameField.difficulty < 4) {
                  GameField.difficulty++;
                }
                break;

              case 3:
                GameProgress.updateTimer();
                break;

              case 4:
                GameField.nextEnemyTime = Device.time();
                break;

              case 5:
                itemActive[5] = false;
                GameField.decreaseEnemySpeed();
                break;

              case 16:
              case 6:
                // Items 6 and 16 cancel each other when both are active.
                if (itemActive[16] && itemActive[6]) {
                  itemActive[16] = itemActive[6] = false;
                }
                break;

              case 7:
                GameProgress.health++;
                GameProgress.rowMarkers[Phase.currentIndex]++;
                itemActive[7] = false;
                break;

              case 9:
                GameProgress.paused = true;
                GameProgress.speed = 30;
                GameProgress.offsetX = 5;
                itemActive[9] = false;
                break;

              case 11:
                itemActive[11] = false;
                if (GameField.difficulty > 0) {
                  GameField.difficulty--;
                }
                break;

              case 12:
                itemActive[12] = false;
                GameField.increaseEnemySpeed();
                break;

              case 14:
                itemActive[14] = false;
                if ((GameProgress.ballsLeft -= 4) < 0) {
                  GameProgress.ballsLeft = 0;
                }
                break;
            }
            slotType[slot] = 0;
          } else if (slotType[slot] < 20) {
            // Point item: 100 points and one more ball, kept in step with GameRecords.count.
            Sprites.add("100",
              x,
              y);
            GameProgress.lives += 100;
            GameProgress.ballsLeft++;
            GameRecords.count++;
            slotType[slot] = 0;
          }
        }
      }
      // An item that falls below the screen frees its slot.
      if (y > Device.height) {
        slotType[slot] = 0;
      }
      if (slotType[slot] != 0) {
        // Point items below type 10 cycle through types 1..6 each frame as animation, unless the
        // timer is running.
        if ((slotType[slot] < 10) & !GameProgress.timerRunning) {
          if (++slotType[slot] > 6) {
            slotType[slot] = 1;
          }
        }
      }
    }
    return activeCount;
  }
}
