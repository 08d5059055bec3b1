/*
 * Runs a timed cursor sequence and draws the cursor. update steps through phases 1 to 4: it pauses
 * the clock and aims at the screen centre, starts the cursor at Music's position, and then moves
 * it linearly to the centre over totalDuration. While it moves, the cursor bounces along the first
 * half of LevelState.waveTable, and a cue item is spawned every stepInterval until ten have
 * spawned. draw paints the cursor each frame. In phase 4, when EasingTable.bonusIndex was 4, it
 * also reveals up to four surrounding frames, one per second, until the player answers. reset must
 * run before a new sequence, and it leaves phase at 1.
 */
package com.obmebex;

public final class Options {
  /**
   * The x offsets are the first four entries and the y offsets the last four, so index i gives the
   * directions up, right, down and left for i from 0 to 3.
   */
  private static int[] dirOffsets;
  private static boolean hintActive;
  public static boolean ready;
  public static boolean cueShown;
  // Set by reset() so that the first hint frame restarts the hint timer.
  private static boolean restartHintTimer;
  private static int hintCount;
  private static long hintStartTime;
  private static long lastStepTime;
  private static long nowTime;
  private static int totalDuration;
  private static int stepInterval;
  private static int phase;
  private static int stepCount;
  private static boolean bounceDone;
  private static int targetX;
  private static int targetY;
  private static int currentX;
  private static int currentY;
  private static int startX;
  private static int startY;
  private static int bounceOffset;
  private static int centerX;
  private static int centerY;
  static {
    Options.dirOffsets = new int[] { 0, 1, 0, -1, -1, 0, 1, 0 };
    Options.hintActive = false;
  }
  
  /**
   * Called once per frame. It returns true only after ten cues have spawned and no hint is
   * running.
   */
  public static boolean update() {
    if(Options.phase == 1) {
      if(EasingTable.bonusIndex == 4) {
        Options.hintActive = true;
      }
      Options.targetX = Clock.width / 2;
      Options.targetY = Clock.height / 2;
      // The clock stays paused through phase 2, so game time does not advance while the start
      // position is taken.
      Clock.setPaused(true);
      Options.phase = 2;
    }
    else if(Options.phase == 2) {
      Options.centerX = Music.posX + (Clock.width - Clock.width) / 2;
      Options.centerY = Music.posY;
      Options.currentX = Options.centerX;
      Options.currentY = Options.centerY;
      Options.startX = Options.currentX;
      Options.startY = Options.currentY;
      Options.ready = true;
      Options.phase = 3;
    }
    else if(Options.phase == 3) {
      // On the first phase 3 frame the clock is unpaused and the first cue is spawned. Both timers
      // then start from this moment.
      if(Options.stepCount <= 0) {
        Clock.setPaused(false);
        drawCue();
        ++Options.stepCount;
        Options.lastStepTime = (Options.hintStartTime = Clock.nowMillis());
      }
      if(Options.currentX != Options.targetX || Options.currentY != Options.targetY) {
        int elapsed;
        // elapsed is clamped to totalDuration, so the last frame lands exactly on the target and
        // the movement check stops being true.
        if((elapsed = (int)((Options.nowTime = Clock.nowMillis()) - Options.hintStartTime)) > Options.totalDuration) {
          elapsed = Options.totalDuration;
        }
        if(Options.currentX != Options.targetX) {
          // Linear interpolation: with startX 40, targetX 88 and elapsed 1000 of 2000, this gives
          // 40 + 48 * 1000 / 2000 = 64.
          Options.currentX = Options.startX + (Options.targetX - Options.startX) * elapsed / Options.totalDuration;
        }
        if(!Options.bounceDone) {
          // Indexes only the first half of the bounce table across the full duration. With a
          // 30-entry table and elapsed = 1000 of 2000, this gives 15 / 2 = 7.
          Options.bounceOffset = LevelState.waveTable.length * elapsed / Options.totalDuration;
          Options.bounceOffset /= 2;
        }
        if(Options.currentY != Options.targetY) {
          Options.currentY = Options.startY + (Options.targetY - Options.startY) * elapsed / Options.totalDuration;
        }
      }
      // A cue spawns once more than stepInterval has passed since the last one. With the defaults,
      // the tenth cue comes after at least nine gaps of 300 ms.
      if((Options.nowTime = Clock.nowMillis()) - Options.lastStepTime > Options.stepInterval && Options.stepCount != 10) {
        drawCue();
        ++Options.stepCount;
        Options.lastStepTime = Options.nowTime;
      }
      // Because the offset reaches half the table length only when elapsed equals totalDuration,
      // the bounce ends with the movement. It then resets to 0 so that later draws read the
      // table's first entry.
      if(Options.bounceOffset >= LevelState.waveTable.length / 2) {
        Options.bounceOffset = 0;
        Options.bounceDone = true;
      }
      if(Options.stepCount == 10) {
        Options.phase = 4;
      }
    }
    // When a hint is active, update keeps returning false in phase 4 until draw clears hintActive.
    if(Options.phase == 4 && !Options.hintActive) {
      return true;
    }
    return false;
  }
  
  /**
   * The cue is placed at the cursor's drawn position, including the bounce lift. Only the first
   * call passes 9 to spawnItem; every later call passes 1.
   */
  private static void drawCue() {
    final int currentX = Options.currentX;
    final int y = Options.currentY - 22 - (LevelState.waveTable[Options.bounceOffset] - 15);
    if(Options.cueShown) {
      Settings.spawnItem(currentX, y, 1);
    }
    else {
      Settings.spawnItem(currentX, y, 9);
      Options.cueShown = true;
    }
  }
  
  public static void reset() {
    Options.phase = 1;
    Options.stepCount = 0;
    Options.bounceDone = false;
    Options.ready = false;
    Options.totalDuration = 2000;
    Options.stepInterval = 300;
    Options.bounceOffset = 0;
    Options.currentX = 0;
    Options.currentY = 0;
    Options.targetX = 0;
    Options.targetY = 0;
    Options.startX = 0;
    Options.startY = 0;
    Options.lastStepTime = 0L;
    Options.restartHintTimer = true;
    Options.hintCount = 0;
  }
  
  public static void draw() {
    // The image holds three frames side by side. Source x is twice the frame width, so the third
    // frame is drawn, centred on currentX and lifted by the same bounce as the cue.
    final int imageWidth = Utils.imageWidth(GameView.progressImage) / 3;
    final int x = Options.currentX - imageWidth / 2;
    final int y = Options.currentY - 22 - (LevelState.waveTable[Options.bounceOffset] - 15);
    // The hint runs only after the sequence has finished and while LevelState.itemsFalling is 0,
    // so its timer does not advance while items fall.
    if(Options.hintActive && Options.phase == 4 && LevelState.itemsFalling == 0) {
      Options.nowTime = Clock.nowMillis();
      if(Options.restartHintTimer) {
        Options.hintStartTime = Options.nowTime;
        Options.restartHintTimer = false;
      }
      final int imageWidth2 = Utils.imageWidth(GameView.progressImage) / 3;
      final int hintX = Options.currentX - imageWidth2 / 2;
      final int hintY = Options.currentY - 22 - (LevelState.waveTable[Options.bounceOffset] - 15);
      // At most four copies are drawn, even though hintCount goes up to 5. Each copy is 21 pixels
      // to the side of the cursor or 22 pixels above or below it.
      for(int i = 0; i < 4; ++i) {
        if(i < Options.hintCount) {
          Background2.addImageRegion(GameView.progressImage, hintX + Options.dirOffsets[i] * 21, hintY + Options.dirOffsets[i + 4] * 22, imageWidth2 << 1, 0, imageWidth2, Utils.imageHeight(GameView.progressImage));
        }
      }
      // One more copy appears each second. The fifth second adds none but marks the hint as
      // complete.
      if(Options.nowTime > Options.hintStartTime + 1000L && Options.hintCount < 5) {
        ++Options.hintCount;
        Options.hintStartTime = Options.nowTime;
      }
      // Once complete, the soft keys are set to -1, and the hint ends when
      // GameScreen.previousAction equals -5.
      if(Options.hintCount >= 5) {
        GameScreen.setSoftKeyIndices(-1, -1);
        if(GameScreen.previousAction == -5) {
          Options.hintActive = false;
        }
      }
    }
    Background2.addImageRegion(GameView.progressImage, x, y, imageWidth << 1, 0, imageWidth, Utils.imageHeight(GameView.progressImage));
  }
}
