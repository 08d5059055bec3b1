package com.obmebex;

public final class LevelTransition {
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
    LevelTransition.dirOffsets = new int[] { 0, 1, 0, -1, -1, 0, 1, 0 };
    LevelTransition.hintActive = false;
  }
  
  /**
   * Advances one phase per call: 1 picks the screen centre as target, 2 snaps the start to the
   * cursor, 3 animates, 4 finishes. Returns true only in phase 4 once no hint is pending.
   */
  public static boolean update() {
    if(LevelTransition.phase == 1) {
      // Bonus index 4 makes the transition hold in phase 4 until the hint sequence in draw() is
      // dismissed.
      if(GameField.bonusIndex == 4) {
        LevelTransition.hintActive = true;
      }
      LevelTransition.targetX = Device.width / 2;
      LevelTransition.targetY = Device.height / 2;
      // Paused from phase 1 until the first step of phase 3, so the snap to the start position
      // happens while paused.
      Device.setPaused(true);
      LevelTransition.phase = 2;
    }
    else if(LevelTransition.phase == 2) {
      LevelTransition.centerX = CursorPosition.baseX + (Device.width - Device.width) / 2;
      LevelTransition.centerY = CursorPosition.baseY;
      LevelTransition.currentX = LevelTransition.centerX;
      LevelTransition.currentY = LevelTransition.centerY;
      LevelTransition.startX = LevelTransition.currentX;
      LevelTransition.startY = LevelTransition.currentY;
      LevelTransition.ready = true;
      if(LevelTransition.currentX > LevelTransition.targetX) {
        final int currentX = LevelTransition.currentX;
        final int targetX = LevelTransition.targetX;
      }
      else if(LevelTransition.currentX < LevelTransition.targetX) {
        final int currentX2 = LevelTransition.targetX;
        final int currentX3 = LevelTransition.currentX;
      }
      if(LevelTransition.currentY > LevelTransition.targetY) {
        final int currentY = LevelTransition.currentY;
        final int targetY = LevelTransition.targetY;
      }
      else if(LevelTransition.currentY < LevelTransition.targetY) {
        final int currentY2 = LevelTransition.targetY;
        final int currentY3 = LevelTransition.currentY;
      }
      LevelTransition.phase = 3;
    }
    else if(LevelTransition.phase == 3) {
      // First frame of phase 3: unpauses, plays the first cue and starts both timers from the same
      // instant, so elapsed time counts from here.
      if(LevelTransition.stepCount <= 0) {
        Device.setPaused(false);
        drawCue();
        ++LevelTransition.stepCount;
        LevelTransition.lastStepTime = (LevelTransition.hintStartTime = Device.getTime());
      }
      if(LevelTransition.currentX != LevelTransition.targetX || LevelTransition.currentY != LevelTransition.targetY) {
        int n;
        // Elapsed time is clamped to totalDuration, so the interpolation stops exactly on the
        // target. With 2000 ms and 1000 ms elapsed, x moves halfway from startX to targetX.
        if((n = (int)((LevelTransition.nowTime = Device.getTime()) - LevelTransition.hintStartTime)) > LevelTransition.totalDuration) {
          n = LevelTransition.totalDuration;
        }
        if(LevelTransition.currentX != LevelTransition.targetX) {
          LevelTransition.currentX = LevelTransition.startX + (LevelTransition.targetX - LevelTransition.startX) * n / LevelTransition.totalDuration;
        }
        if(!LevelTransition.bounceDone) {
          // Indexes only the first half of the bounce table across the full duration. With a
          // 30-entry table and n = 1000 of 2000, this gives 15 / 2 = 7.
          LevelTransition.bounceOffset = GameProgress.bounceTable.length * n / LevelTransition.totalDuration;
          LevelTransition.bounceOffset /= 2;
        }
        if(LevelTransition.currentY != LevelTransition.targetY) {
          LevelTransition.currentY = LevelTransition.startY + (LevelTransition.targetY - LevelTransition.startY) * n / LevelTransition.totalDuration;
        }
      }
      // A cue plays every stepInterval ms, up to 10 in total; phase 4 begins on the tenth,
      // independent of whether the movement has finished.
      if((LevelTransition.nowTime = Device.getTime()) - LevelTransition.lastStepTime > LevelTransition.stepInterval && LevelTransition.stepCount != 10) {
        drawCue();
        ++LevelTransition.stepCount;
        LevelTransition.lastStepTime = LevelTransition.nowTime;
      }
      // Once the bounce reaches half the table it snaps back to 0 and stops updating, which keeps
      // the drawCue and draw index within range.
      if(LevelTransition.bounceOffset >= GameProgress.bounceTable.length / 2) {
        LevelTransition.bounceOffset = 0;
        LevelTransition.bounceDone = true;
      }
      if(LevelTransition.stepCount == 10) {
        LevelTransition.phase = 4;
      }
    }
    for(int i = 0; i < GameField.columnCount; ++i) {
      final int[] enemyState = GameField.enemyState;
    }
    if(LevelTransition.phase == 4 && !LevelTransition.hintActive) {
      return true;
    }
    return false;
  }
  
  /**
   * The cue is placed at the cursor's drawn position, including the bounce lift. Only the first
   * call passes 9 to playCue; every later call passes 1.
   */
  private static void drawCue() {
    final int currentX = LevelTransition.currentX;
    final int y = LevelTransition.currentY - 22 - (GameProgress.bounceTable[LevelTransition.bounceOffset] - 15);
    if(LevelTransition.cueShown) {
      Music.playCue(currentX, y, 1);
    }
    else {
      Music.playCue(currentX, y, 9);
      LevelTransition.cueShown = true;
    }
  }
  
  /**
   * Must run before the first update(). A totalDuration of 0 would make the division in phase 3
   * throw.
   */
  public static void reset() {
    LevelTransition.phase = 1;
    LevelTransition.stepCount = 0;
    LevelTransition.bounceDone = false;
    LevelTransition.ready = false;
    LevelTransition.totalDuration = 2000;
    LevelTransition.stepInterval = 300;
    LevelTransition.bounceOffset = 0;
    LevelTransition.currentX = 0;
    LevelTransition.currentY = 0;
    LevelTransition.targetX = 0;
    LevelTransition.targetY = 0;
    LevelTransition.startX = 0;
    LevelTransition.startY = 0;
    LevelTransition.lastStepTime = 0L;
    LevelTransition.restartHintTimer = true;
    LevelTransition.hintCount = 0;
  }
  
  /**
   * The hint starts only after the transition has reached phase 4 with nothing pending. Its timer
   * starts on the first such frame, then adds one direction marker per second.
   */
  public static void draw() {
    final int imageWidth = DrawUtils.imageWidth(Resources.cursorImage);
    final int n = LevelTransition.currentX - imageWidth / 2;
    final int n2 = LevelTransition.currentY - 22 - (GameProgress.bounceTable[LevelTransition.bounceOffset] - 15);
    if(LevelTransition.hintActive && LevelTransition.phase == 4 && GameProgress.pending == 0) {
      LevelTransition.nowTime = Device.getTime();
      if(LevelTransition.restartHintTimer) {
        LevelTransition.hintStartTime = LevelTransition.nowTime;
        LevelTransition.restartHintTimer = false;
      }
      final int imageWidth2 = DrawUtils.imageWidth(Resources.cursorImage);
      final int n3 = LevelTransition.currentX - imageWidth2 / 2;
      final int n4 = LevelTransition.currentY - 22 - (GameProgress.bounceTable[LevelTransition.bounceOffset] - 15);
      // dirOffsets holds x deltas in entries 0-3 and y deltas in 4-7, giving down, right, up and
      // left. Steps of 21 and 22 pixels place each marker one cursor cell away.
      for(int i = 0; i < 4; ++i) {
        if(i < LevelTransition.hintCount) {
          DirtyRegions.addImageRect(Resources.cursorImage, n3 + LevelTransition.dirOffsets[i] * 21, n4 + LevelTransition.dirOffsets[i + 4] * 22);
        }
      }
      // hintCount may reach 5, one past the four markers. The extra second is a pause before the
      // softkeys are cleared and a -5 key closes the hint.
      if(LevelTransition.nowTime > LevelTransition.hintStartTime + 1000L && LevelTransition.hintCount < 5) {
        ++LevelTransition.hintCount;
        LevelTransition.hintStartTime = LevelTransition.nowTime;
      }
      if(LevelTransition.hintCount >= 5) {
        MainGameCanvas.setSoftkeys(-1, -1);
        if(MainGameCanvas.prevMappedKey == -5) {
          LevelTransition.hintActive = false;
        }
      }
    }
    DirtyRegions.addImageRect(Resources.cursorImage, n, n2);
  }
}
