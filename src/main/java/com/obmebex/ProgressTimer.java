/*
 * Plays a looping pattern of 16-bit steps that either wait or rewrite cells in EasingTable's
 * layered grid. setTimer installs a pattern, resets the step and picks the clock; tick, called
 * repeatedly, runs steps until a delay step pushes lastTime into the future. Because data has no
 * initial value, tick must not run before setTimer. Every change made to a cell marks its column
 * in EasingTable.dirtyColumns.
 */
package com.obmebex;

public final class ProgressTimer {
  public static short[] defaultPattern;
  public static short stepIndex;
  public static short[] appearPattern;
  public static short[] levelPattern;
  private static long lastTime;
  private static short[] data;
  private static boolean useGameClock = true;
  static {
    // defaultPattern and the three local arrays are fixed data; the locals are built and then
    // discarded when the initializer ends.
    ProgressTimer.defaultPattern = new short[] { 511, 1023, 0, 1535, 512, 2047, 1024, 2559, 1536, 3071, 2048, 3583, 2560, 4095, 3072, 4607, 3584, 5119, 4096, 5631, 4608, 5120, -32318 };
    ProgressTimer.stepIndex = 0;
    final short[] tileData = { 56, 5176, -32738, 4112, 4096, 3600, 3584, 3088, 3072, 2576, 2560, 2064, 2048, 28, 1552, 1536, 1040, 1024, 528, 512, 1056, 1024, 1600, 56, 1536, 2176, 5232, 2048, 2816, 2560, 3200, 5344, 3072, 3648, 3584, 4128, 5232, 4096, 4624, 4608, 5240, 5176, -32738, 0, 5120 };
    final short[] rowData = { 4624, 2576, 528, -32618, 238, 596, 254, 766, 1148, 1262, 1604, 124, 1278, 1774, 2116, 0, 636, 1790, 2302, 2684, 512, 1148, 2798, 3140, 1024, 1660, 2814, 3326, 3708, 1536, 2172, 3822, 4164, 2048, 2684, 3838, 4334, 4692, 2560, 3196, 4350, 4862, 5244, 3072, 3708, 5374, 3584, 4220, 4096, 4732, 4608, 5244, 5120, -32368 };
    final short[] edgeData = { 518, 1030, 2182, 2758, 3206, 4102, 4614, 2726, 2710, 2702, 2178, 2688, 3210, 2048, 3200, 3728, 2560, 3712, 4262, 3072, 4230, 4806, 3584, 4774, 5248, 4758, 4750, 4226, 4738, 5256, 4224, 4752, 5248, 4256, 4736, 3776, 4224, 5120, 3136, 3712, 2592, 3200, 4608, 2064, 2560, 1544, 2048, 514, 1026, 512, 1024, 1536, 2064, 2048, 2720, 4096, 2688, 3264, 3200, 2176, 3584, 2048, 2560, 3072, -32568 };
  }
  
  /**
   * setTimer starts a pattern; tick plays its next step when due.
   */
  public static void setTimer(short[] pattern, boolean useTimer) {
    // An empty pattern falls back to defaultPattern. A null pattern throws.
    if (pattern.length <= 0) {
      pattern = defaultPattern;
    }

    data = pattern;
    stepIndex = 0;
    if (useTimer) {
      // The start time comes from the same clock that tick will read, so the comparison in tick
      // stays consistent.
      lastTime = Clock.nowMillis();
    } else {
      lastTime = System.currentTimeMillis();
    }

    useGameClock = useTimer;
  }
  
  public static void tick() {
    long now;
    if (useGameClock) {
      now = Clock.nowMillis();
    } else {
      now = System.currentTimeMillis();
    }

    // Only delay steps move lastTime forward, so consecutive non-delay steps run on consecutive
    // ticks.
    if (now < lastTime) {
      return;
    }
    short entry = data[stepIndex];
    // High bit set: the entry is a delay in units of 10 ms.
    if ((entry & 32768) >> 15 != 0) {
      // For example an entry of 0x8032 waits 50 * 10 = 500 ms before the next step runs.
      lastTime = now + (data[stepIndex] & 32767) * 10;
    } else if (useGameClock) {
      entry = data[stepIndex];
      int counter = 0;
      // Bits 9 to 12 give the grid column and the low 9 bits a row mask; 0x0405 gives column 2
      // with steps 0 and 2, so cells 2 and 24 in an 11-wide grid.
      int column = entry >> 9 & 15;

      for(short step = 0; step < 14; ++step) {
        int cellIndex = column + step * 11;
        // Steps 9 to 13 shift past the 9-bit mask and always read 0, so in this branch those cells
        // lose flag 64.
        int bit = (entry & 511) >> step & 1;
        bit = bit == 1 ? 1 : 0;

        for(short row = 0; row < 4; ++row) {
          // Empty cells are left as they are; non-empty cells on all four layers get flag 64 set
          // or cleared by the mask bit.
          if (EasingTable.cellLayers[row][cellIndex] != 0) {
            if (bit != 0) {
              EasingTable.cellLayers[row][cellIndex] |= 64;
            } else {
              EasingTable.cellLayers[row][cellIndex] &= -65;
            }

            EasingTable.dirtyColumns[column] = true;
          }
        }
      }
    } else {
      entry = data[stepIndex];
      int counter = 0;
      int column = entry >> 9 & 15;

      for(short step = 0; step < 14; ++step) {
        int bit = (entry & 511) >> step & 1;
        bit = bit == 1 ? 1 : 0;
        if (bit != 0) {
          int cellIndex = column + step * 11;

          // Copies rows from nextLayers until it reaches the first empty source cell in that
          // column.
          for(short row = 0; row < EasingTable.nextLayers.length && EasingTable.nextLayers[row][cellIndex] != 0; ++row) {
            EasingTable.cellLayers[row][cellIndex] = EasingTable.nextLayers[row][cellIndex];
            EasingTable.dirtyColumns[column] = true;
          }
        }
      }
    }

    // Delay steps advance too, and the index wraps to 0 so the pattern repeats.
    ++stepIndex;
    if (stepIndex >= data.length) {
      stepIndex = 0;
    }

  }
}
