package com.obmebex;

/**
 * 定时图案播放器。
 * Timed pattern playback that toggles board cell flags.
 */
public final class MusicPlayer {
  private static long lastTime;
  public static short index;
  private static short[] data;
  /**
   * Picks the clock used by tick. It is true for the game timer and false for wall-clock time.
   */
  private static boolean useRealClock = true;
  public static short[] scoreTable;
  public static short[] patternTable;
  public static short[] defaultData = new short[]{
      511, 1023, 0, 1535, 512, 2047, 1024, 2559, 1536, 3071,
      2048, 3583, 2560, 4095, 3072, 4607, 3584, 5119, 4096, 5631, 4608, 5120, -32318
  };

  static {
    short[] firstSequence = new short[]{56, 5176, -32738, 4112, 4096, 3600, 3584, 3088, 3072, 2576, 2560, 2064, 2048, 28, 1552, 1536,
        1040, 1024, 528, 512, 1056, 1024, 1600, 56, 1536, 2176, 5232, 2048, 2816, 2560, 3200, 5344, 3072, 3648,
        3584, 4128, 5232, 4096, 4624, 4608, 5240, 5176, -32738, 0, 5120};
    short[] secondSequence = new short[]{4624, 2576, 528, -32618, 238, 596, 254, 766, 1148, 1262, 1604, 124, 1278, 1774, 2116, 0, 636,
        1790, 2302, 2684, 512, 1148, 2798, 3140, 1024, 1660, 2814, 3326, 3708, 1536, 2172, 3822, 4164, 2048,
        2684, 3838, 4334, 4692, 2560, 3196, 4350, 4862, 5244, 3072, 3708, 5374, 3584, 4220, 4096, 4732, 4608,
        5244, 5120, -32368};
    short[] thirdSequence = new short[]{518, 1030, 2182, 2758, 3206, 4102, 4614, 2726, 2710, 2702, 2178, 2688, 3210, 2048, 3200, 3728,
        2560, 3712, 4262, 3072, 4230, 4806, 3584, 4774, 5248, 4758, 4750, 4226, 4738, 5256, 4224, 4752, 5248,
        4256, 4736, 3776, 4224, 5120, 3136, 3712, 2592, 3200, 4608, 2064, 2560, 1544, 2048, 514, 1026, 512,
        1024, 1536, 2064, 2048, 2720, 4096, 2688, 3264, 3200, 2176, 3584, 2048, 2560, 3072, -32568};
  }

  public static void play(short[] pattern, boolean useTimer) {
    // An empty pattern falls back to defaultData. A null pattern throws.
    if (pattern.length <= 0) {
      pattern = defaultData;
    }

    data = pattern;
    index = 0;
    if (useTimer) {
      lastTime = GameTimer.getElapsedTime();
    } else {
      lastTime = System.currentTimeMillis();
    }

    useRealClock = useTimer;
  }

  public static void tick() {
    long now;
    if (useRealClock) {
      now = GameTimer.getElapsedTime();
    } else {
      now = System.currentTimeMillis();
    }

    if (now < lastTime) {
      return;
    }
    short entry = data[index];
    // High bit set: the entry is a delay in units of 10 ms.
    if ((entry & 32768) >> 15 != 0) {
      lastTime = now + (data[index] & 32767) * 10;
    } else if (useRealClock) {
      entry = data[index];
      int counter = 0;
      // Bits 9 to 12 select the column, and the low 9 bits are per-step flags. Steps 9 to 13 read
      // bits above bit 8, which are masked off, so they always clear.
      int column = entry >> 9 & 15;

      for(short step = 0; step < 14; ++step) {
        // Cells are laid out column + step * 11, so every column repeats with a stride of 11.
        int cellIndex = column + step * 11;
        int bit = (entry & 511) >> step & 1;
        bit = bit == 1 ? 1 : 0;

        for(short row = 0; row < 4; ++row) {
          if (Board.cells[row][cellIndex] != 0) {
            if (bit != 0) {
              // Sets or clears flag 64 only on non-empty cells and leaves the other bits as they
              // are.
              Board.cells[row][cellIndex] |= 64;
            } else {
              Board.cells[row][cellIndex] &= -65;
            }

            Board.dirty[column] = true;
          }
        }
      }
    } else {
      entry = data[index];
      int counter = 0;
      int column = entry >> 9 & 15;

      for(short step = 0; step < 14; ++step) {
        int bit = (entry & 511) >> step & 1;
        bit = bit == 1 ? 1 : 0;
        if (bit != 0) {
          int cellIndex = column + step * 11;

          // Copies rows from sourceCells until it reaches the first empty source cell in that
          // column.
          for(short row = 0; row < Board.sourceCells.length && Board.sourceCells[row][cellIndex] != 0; ++row) {
            Board.cells[row][cellIndex] = Board.sourceCells[row][cellIndex];
            Board.dirty[column] = true;
          }
        }
      }
    }

    ++index;
    // The pattern loops forever, starting again at entry 0.
    if (index >= data.length) {
      index = 0;
    }

  }
}
