/*
 * Runs a short effect that carries a bubble from the player's position to the screen centre. It
 * spawns puff sprites along the way and can then show a timed ring of bubbles. reset must run
 * first to set phase 1; update then moves the phases forward (1 pause and centre, 2 capture start,
 * 3 move and puff, 4 done) once per call. draw renders from the curX, curY and wobbleIndex that
 * update leaves behind. The static fields are the only state, so only one effect runs at a time.
 */
package com.obmebex;

/**
 * 移动判定表现动画。
 * Short-lived movement effect with local state and sprite spawn.
 */
public final class MoveAnimator {
  /**
   * First four values are x directions, last four are y directions, paired by index: up, right,
   * down, left.
   */
  private static int[] directionOffsets = new int[]{0, 1, 0, -1, -1, 0, 1, 0};
  private static int phase;
  private static int stepCount;
  public static boolean started;
  private static boolean wobbleDone;
  private static int duration;
  private static int stepInterval;
  private static int wobbleIndex;
  private static int centerX;
  private static int centerY;
  private static int curX;
  private static int curY;
  private static int startX;
  private static int startY;
  private static boolean initialized;
  private static int offsetY;
  private static int offsetX;
  private static long startTime;
  private static long lastStep;
  private static long now;
  public static boolean firstPuffSpawned;
  private static int bubbleCount;
  /**
   * Set when update starts while Board.state is 4. It keeps update returning false and lets draw
   * show the bubble ring; draw clears it once the ring is full and prevKey is -5.
   */
  private static boolean ended = false;

  /**
   * Returns true only once phase 4 is reached and ended is false. Every other call returns false.
   */
  public static boolean update() {
    if (phase == 1) {
      if (Board.state == 4) {
        ended = true;
      }

      centerX = GameTimer.screenWidth / 2;
      centerY = GameTimer.screenHeight / 2;
      GameTimer.setPaused(true);
      phase = 2;
    } else if (phase == 2) {
      offsetX = Player.x + (GameTimer.screenWidth - GameTimer.screenWidth) / 2;
      offsetY = Player.y;
      curX = offsetX;
      curY = offsetY;
      startX = curX;
      startY = curY;
      started = true;
      if (curX > centerX) {
        ;
      } else if (curX < centerX) {
        ;
      }

      if (curY > centerY) {
        ;
      } else if (curY < centerY) {
        ;
      }

      phase = 3;
    } else if (phase == 3) {
      // The first phase-3 pass unpauses the timer, spawns the first puff and starts both timers.
      if (stepCount <= 0) {
        GameTimer.setPaused(false);
        playPuff();
        ++stepCount;
        startTime = GameTimer.getElapsedTime();
        lastStep = startTime;
      }

      if (curX != centerX || curY != centerY) {
        now = GameTimer.getElapsedTime();
        int elapsed = (int)(now - startTime);
        if (elapsed > duration) {
          elapsed = duration;
        }

        if (curX != centerX) {
          // Linear interpolation with elapsed capped at duration. With startX 40, centerX 120 and
          // elapsed 500 of 2000: 40 + 80*500/2000 = 60.
          curX = startX + (centerX - startX) * elapsed / duration;
        }

        if (!wobbleDone) {
          // Sweeps only the first half of waveTable over the move. At the half mark the index
          // returns to 0 and stays there.
          wobbleIndex = GameState.waveTable.length * elapsed / duration;
          wobbleIndex /= 2;
        }

        if (curY != centerY) {
          curY = startY + (centerY - startY) * elapsed / duration;
        }
      }

      now = GameTimer.getElapsedTime();
      // A puff spawns after more than stepInterval ms since the last one, up to 10 puffs in all;
      // the tenth moves the effect to phase 4.
      if (now - lastStep > stepInterval && stepCount != 10) {
        playPuff();
        ++stepCount;
        lastStep = now;
      }

      if (wobbleIndex >= GameState.waveTable.length / 2) {
        wobbleIndex = 0;
        wobbleDone = true;
      }

      if (stepCount == 10) {
        phase = 4;
      }
    }

    for(int row = 0; row < Board.rowCount; ++row) {
      int[] values = Board.rowValues;
    }

    return phase != 4 || ended ? false : true;
  }

  private static void playPuff() {
    int x = curX;
    // Uses the same vertical offset as draw, so puffs appear where the bubble is drawn.
    int y = curY - 30 - (GameState.waveTable[wobbleIndex] - 15);
    // Spawns type 9 only on the first puff since firstPuffSpawned was last cleared, and type 1 after
    // that. reset does not clear this flag.
    if (firstPuffSpawned) {
      SpriteManager.spawnObject(x, y, 1);
    } else {
      SpriteManager.spawnObject(x, y, 9);
      firstPuffSpawned = true;
    }

  }

  /**
   * Leaves ended and firstPuffSpawned untouched, so their values carry over into the next run.
   */
  public static void reset() {
    phase = 1;
    stepCount = 0;
    wobbleDone = false;
    started = false;
    duration = 2000;
    stepInterval = 300;
    wobbleIndex = 0;
    curY = 0;
    curX = 0;
    startY = 0;
    startX = 0;
    centerY = 0;
    lastStep = 0L;
    centerX = 0;
    initialized = true;
    bubbleCount = 0;
  }

  /**
   * Always draws the centre bubble from the sheet's third column (srcX = 2 * width) at the bubble
   * position set by update.
   */
  public static void draw() {
    int width = DrawUtils.getImageWidth(GameAssets.bubbleImage) / 3;
    int centeredX = curX - width / 2;
    int bubbleY = curY - 30 - (GameState.waveTable[wobbleIndex] - 15);

    if (ended && phase == 4 && GameState.tickCount == 0) {
      now = GameTimer.getElapsedTime();
      // The first ring frame after reset stamps startTime, so the one-second bubble timer starts
      // from that frame.
      if (initialized) {
        startTime = now;
        initialized = false;
      }

      int cachedWidth = DrawUtils.getImageWidth(GameAssets.bubbleImage) / 3;
      int cachedX = curX - cachedWidth / 2;
      int cachedY = curY - 30 - (GameState.waveTable[wobbleIndex] - 15);
      int direction = 0;

      // Draws one bubble 30 px out in each of the first min(bubbleCount, 4) directions.
      while (direction < 4) {
        if (direction < bubbleCount) {
          int spriteWidth = DrawUtils.getImageWidth(GameAssets.bubbleImage) / 3;
          int spriteHeight = DrawUtils.getImageHeight(GameAssets.bubbleImage);
          int offsetX = directionOffsets[direction] * 30;
          int offsetY = directionOffsets[direction + 4] * 30;
          RectBatch.drawAndRecord(GameAssets.bubbleImage, cachedX + offsetX, cachedY + offsetY, spriteWidth << 1, 0, spriteWidth, spriteHeight);
        }

        ++direction;
      }

      // Adds one bubble per second up to 5, so the fifth second ends the ring without drawing a
      // fifth bubble.
      if (now > startTime + 1000L && bubbleCount < 5) {
        ++bubbleCount;
        startTime = now;
      }

      if (bubbleCount >= 5) {
        GameScreen.setSoftkeyIndices(-1, -1);
        if (GameScreen.prevKey == -5) {
          ended = false;
        }
      }
    }

    width = DrawUtils.getImageWidth(GameAssets.bubbleImage) / 3;
    int height = DrawUtils.getImageHeight(GameAssets.bubbleImage);
    RectBatch.drawAndRecord(GameAssets.bubbleImage, centeredX, bubbleY, width << 1, 0, width, height);
  }
}
