/*
 * Drives one cursor figure through a small state machine kept in static fields: state 0 waits off
 * screen, 3 plays an intro wobble, 1 idles and picks a new target, 2 glides in a straight line to
 * it, and 4 is a short recoil after a hit. init must run first to set lives, timings and the
 * level's item pattern. After that, update advances the state once per frame, draw queues the
 * sprite into DirtyRegions, and tryHit tests a point against it. In states 1 and 2 it spawns items
 * through Music.spawn now and then, and in state 1 it can write cellMark into
 * GameField.cellLayers.
 */
package com.obmebex;

public final class CursorPosition {
  /**
   * init resets this to 2000, or to a value scaled by GameField.bonusIndex.
   */
  private static int moveDuration = 2000; // for movement between points
  /**
   * Column within the current facing row of spriteFrames, 0..3, stored at the end of update.
   */
  private static int direction;
  /**
   * Row of spriteFrames: 0 and 1 are the two glide sides, and 2 is the neutral row set on entering
   * state 3 and after each idle frame.
   */
  private static int facing;
  private static int facingOffset;

  public static int cursorX;
  public static int cursorY;
  private static int startX;
  private static int startY;
  private static int targetX;
  private static int targetY;
  private static int state;
  public static int lives;
  /**
   * Value written into an empty cell under the cursor when an idle wait ends; 0 turns this off.
   */
  private static short cellMark;
  /**
   * Row of patternTable used for spawning; 0 means no items are spawned.
   */
  private static short pattern;
  public static boolean active;
  /**
   * In states 0, 1 and 4 this is the end of the current wait, and in state 2 it is the time the
   * glide started.
   */
  public static long stateDeadline;
  private static long nextShotTime;
  private static long shotInterval;
  private static long startTime;
  public static boolean gameOver;
  /**
   * Both per-level tables are indexed by GameField.bonusIndex, so that index must be 0..4.
   */
  private static byte[] levelCodes = {0,0,1,1,1};
  private static byte[] levelPatterns = {0,1,1,2,2};
  /**
   * Item types passed to Music.spawn. Row 0 is empty and is not read, because spawning needs
   * pattern > 0.
   */
  private static short[][] patternTable = {
    {},
    {20, 13, 14, 18},
    {17, 12, 19, 15, 18}
  };
  private static int waitFrames;
  private static int waitCounter;
  /**
   * Three rows of four frame numbers, indexed by facing * 4 + direction. Each frame is a cell in a
   * two-column sprite sheet.
   */
  private static int[] spriteFrames = {4, 5, 4, 5, 0, 1, 0, 1, 4, 2, 3, 1};

  /**
   * With useDifficulty the timings scale with bonusIndex. For example, bonusIndex 0 gives a 2000
   * ms glide and 2300 ms between items, and bonusIndex 4 gives 1200 ms and 1100 ms. Clearing
   * startTime lets state 1 record its first idle time afresh.
   */
  public static void init(boolean useDifficulty) {
    gameOver = false;
    lives = 5;
    direction = 0;
    state = 0;
    facing = 0;
    active = true;
    pattern = 0;
    cellMark = 1;
    moveDuration = 2000;
    startTime = 0;
    if (useDifficulty) {
      stateDeadline = Device.time() + 100000;
      moveDuration = 1000 + (5 - GameField.bonusIndex) * 200;
      shotInterval = 800 + (5 - GameField.bonusIndex) * 300;
      pattern = levelPatterns[GameField.bonusIndex];
      cellMark = levelCodes[GameField.bonusIndex];
    } else {
      stateDeadline = Device.time() + 100000;
    }
  }

  /**
   * Returns true only for a hit that counts. The point must be within a third of the frame size of
   * the cursor, and the cursor must be in state 1 or 2.
   */
  public static boolean tryHit(int x, int y) {
    if (!active || state == 3 || state == 4) {
      return false;
    } else if (Math.abs(x - cursorX) < Resources.cursorFrameWidth / 3 &&
      Math.abs(y - cursorY) < Resources.cursorFrameHeight / 3) {
      if (state == 0) {
        return false;
      } else {
        if (GameField.isBonusLevel) {
          // On a bonus level a hit starts a 2 s recoil. The life itself is taken in update when
          // the recoil ends, but gameOver is set now if this is the last life.
          state = 4;
          stateDeadline = Device.time() + 2000;
          if (lives <= 1) {
            gameOver = true;
          }
        } else {
          // The reward shrinks with time since the first idle frame. After 2000 ms, (14000 - 2000)
          // / 300 = 40, which awards 2000 points; from 14000 ms on, the value is raised to 10,
          // which awards 500.
          long remaining = (14000 - (Device.time() - startTime)) / 300;
          if (remaining < 10) {
            remaining = 10;
          }
          if (remaining <= 100) {
            GameProgress.lives = (int)(GameProgress.lives + remaining * 50);
            Sprites.add(
              "" + (int)(remaining * 50),
              x,
              y);
          }
          // A scored hit on a normal level deactivates the cursor, so update and draw return at
          // once from then on.
          active = false;
        }

        return true;
      }
    } else {
      return false;
    }
  }

  /**
   * Any exception thrown during the frame is caught, and its text is stored in
   * MainGameCanvas.lastError.
   */
  public static void update() {
    try {
      if (!active) {
        return;
      }

      long now = Device.time();
      // While idling or gliding, a random item from this level's pattern is spawned every
      // shotInterval ms. State 4 keeps pushing nextShotTime forward, so no item comes right after
      // a recoil.
      if (pattern > 0 && (state == 1 || state == 2) && nextShotTime < now) {
        nextShotTime = now + shotInterval;
        Music.spawn(cursorX, cursorY, patternTable[pattern][Device.random() % patternTable[pattern].length]);
      }

      // dir starts as the old direction, so states 0 and 3 keep the last frame.
      int dir = CursorPosition.direction;
      if (state == 0) {
        cursorX = -Resources.cursorFrameWidth;
        if (stateDeadline < now) {
          // With no cells left, the wait is extended by 99999 ms instead of starting the intro.
          if (!GameField.hasRemainingCells()) {
            stateDeadline = now + 99999;
          } else {
            waitFrames = 20;
            waitCounter = 0;
            state = 3;
            facingOffset = 0;
            facing = 2;
            // The intro position is used as the target too, so nothing moves before the first
            // glide.
            cursorX = (175 - Resources.cursorFrameWidth / 2) / 2;
            cursorY = Device.height / 3;
            targetX = cursorX;
            targetY = cursorY;
          }
        }
      } else if (state == 1) {
        if (startTime == 0) {
          startTime = now;
        }

        if (stateDeadline < now) {
          if (CursorPosition.cellMark > 0) {
            // Maps the cursor to a grid cell of 14x12 pixels offset by (11, 28), then moves one
            // row down. For example, (39, 52) gives tileX 2 and tileY 2 + 1 = 3, which is index
            // 35.
            int tileX = (cursorX - 11) / 14;
            int tileY = (cursorY - 28) / 12;
            tileY++;

            if (tileX >= 0 && tileX < 11 && tileY >= 0 && tileY < 9 && GameField.cellLayers[0][tileY * 11 + tileX] == 0) {
              GameField.cellLayers[0][tileY * 11 + tileX] = CursorPosition.cellMark;
              GameField.dirtyColumns[tileX] = true;
            }
          }

          // stateDeadline becomes the glide start time used by state 2, and a new random target is
          // picked inside the play area.
          stateDeadline = now;
          startX = cursorX;
          startY = cursorY;
          targetX = 11 + Resources.cursorFrameWidth / 2 + Device.random() % (153 - Resources.cursorFrameWidth);
          targetY = 28 + Resources.cursorFrameHeight / 2 + Device.random() % 109;
        }

        // angle cycles 0..7 every 200 ms. On the first idle frame after a glide, facingOffset is
        // fixed so dir starts at 0 (facing 0) or at 4, folded to 3 (facing 1). Later frames keep
        // that offset because facing is then 2. Values 4..7 fold back onto 3..0.
        int angle = (int)(Device.time() / 200L % 8L);
        if (facing == 0) {
          facingOffset = -angle;
        }

        if (facing == 1) {
          facingOffset = 4 - angle;
        }

        if ((dir = angle + facingOffset) < 0) {
          dir += 8;
        }

        if (dir >= 8) {
          dir -= 8;
        }

        if (dir >= 4) {
          dir = 7 - dir;
        }

        facing = 2;
        // The glide starts only once the previous frame's direction points the right way: 3 for a
        // target to the right, 0 for one to the left. Until then the cursor keeps turning.
        if (targetX > cursorX && direction == 3) {
          state = 2;
        }

        if (targetX < cursorX && direction == 0) {
          state = 2;
        }
      } else if (state == 2) {
        int elapsed;
        // Linear interpolation from the glide start. With moveDuration 2000, 500 ms in, a start of
        // 20 and a target of 100 give 20 + 80 * 500 / 2000 = 40. Clamping elapsed makes the last
        // frame land exactly on the target.
        if ((elapsed = (int)(now - stateDeadline)) > moveDuration) {
          elapsed = moveDuration;
        }

        cursorX = startX + (targetX - startX) * elapsed / moveDuration;
        cursorY = startY + (targetY - startY) * elapsed / moveDuration;
        if (cursorX == targetX && cursorY == targetY) {
          state = 1;
          // Back to idle, with a wait of 500 ms plus a random multiple of 5 ms.
          stateDeadline = now + 500 + Device.random() * 5;
        }

        // Facing 2 means the side for this glide is not chosen yet. Moving left picks row 0,
        // otherwise row 1.
        if (facing == 2) {
          if (cursorX > targetX) {
            facing = 0;
          } else {
            facing = 1;
          }
        }

        dir = (int)(Device.time() / 100L % 4L);
      } else if (state == 3) {
        // waitCounter rises by 2 per frame. Once it passes 80, waitFrames counts down from 20, so
        // the intro lasts about 60 frames and its wobble shrinks to nothing.
        if (waitFrames <= 0) {
          state = 1;
          // On levelSeed 0 or 1, with soundOn off and autoScroll on, this opens dialog 7 or 10 and
          // sets up GameFlow's state stack so play resumes after it.
          if (GameField.levelSeed < 2 && !GameProgress.soundOn &&
              DialogState.autoScroll) {
            if (GameField.levelSeed == 0) {
              GameFlow.startDialog(7, 1);
            } else {
              GameFlow.startDialog(10, 1);
            }

            GameProgress.startTimer(0);
            GameFlow.setState(GameFlow.STATE_DIALOG);
            GameFlow.pushCurrentState();
            GameFlow.pushState(GameFlow.STATE_READY_BEGIN);
          }
        }

        if ((waitCounter += 2) > 80 && waitFrames > 0) {
          waitFrames--;
        }
      } else if (state == 4) {
        // The recoil holds off items. When the 2 s wait set by tryHit passes, one life is taken,
        // and the cursor is deactivated at 0 lives.
        nextShotTime = now + shotInterval;
        if (stateDeadline < now) {
          state = 1;
          if (lives > 0) {
            lives--;
          }

          if (lives == 0) {
            active = false;
          }
        }

        dir = (int)(Device.time() / 100L % 2L);
      }

      CursorPosition.direction = dir;
      return;
    } catch (Exception ex) {
      MainGameCanvas.lastError = "genie " + ex.toString();
    }
  }

  /**
   * Nothing is drawn in state 0. Frame n sits at column n % 2 and row n / 2 of the sheet; for
   * example, frame 5 is column 1, row 2.
   */
  public static void draw() {
    if (!active) {
      return;
    }

    int index = (facing << 2) + direction;
    int frame;
    int srcX = (frame = spriteFrames[index]) %
      2 * Resources.cursorFrameWidth;
    int srcY = frame /
      2 * Resources.cursorFrameHeight;
    int drawY = cursorY - 19;
    switch (state) {
      case 1:
      case 2:
      case 4:
        DirtyRegions.addImageRegion(Resources.iconX, cursorX - 18, drawY, srcX, srcY, Resources.cursorFrameWidth, Resources.cursorFrameHeight);
        break;

      case 3:
        // During the intro the sprite is drawn one pixel row at a time. Each row is shifted by
        // waitFrames * (sine - 10) / 20, so the wave flattens as waitFrames reaches 0.
        for (int i = 0; i < Resources.cursorFrameWidth; i++) {
          int x = cursorX -
            Resources.cursorFrameWidth /
              2 + waitFrames *
            (GameProgress.sineTable[(waitCounter + i) %
                GameProgress.sineTable.length] -
            10) /
            20;
          DirtyRegions.addImageRegion(Resources.iconX, x + 0, drawY + i, srcX, srcY + i, Resources.cursorFrameWidth, 1);
        }
    }
  }

  /**
   * The first call sets a 15 s deadline. After it passes, every call reveals the unmatched cells
   * of all 154 and lowers ballsLeft, keeping GameRecords.count in step.
   */
  public static void tickTimers() {
    if (GameProgress.revealDeadline == 0) {
      // Only on levelSeed 0, with soundOn off and autoScroll on, a dialog is shown before the
      // countdown and the whole screen is marked dirty.
      if (GameField.levelSeed == 0 && !GameProgress.soundOn &&
          DialogState.autoScroll) {
        GameFlow.startDialog(35, 1);
        GameFlow.pushCurrentState();
        GameFlow.pushState(GameFlow.STATE_READY_TIMED);
        GameFlow.setState(GameFlow.STATE_DIALOG);
        DirtyRegions.addFillRect(0, 0, Device.width, Device.height);
        GameProgress.timerActive = false;
        GameProgress.timerRunning = true;
        Device.reset(false);
      }

      GameProgress.revealDeadline = Device.time() + 15000;
    } else if (GameProgress.revealDeadline < Device.time()) {
      for (int i = 0; i < 154; i++) {
        if (GameField.cellLayers[0][i] > 0 &&
            !GameField.isMatchedType(GameField.cellLayers[0][i] & 0x1f)) {
          GameField.revealCell(-2, i);
        }
      }

      if (GameProgress.ballsLeft > 0) {
        GameProgress.ballsLeft--;
        GameRecords.count--;
      }
    }
  }
}
