/*
 * Keeps the player's saved progress in static fields and stores it in RmsStorage as a single
 * 256-byte record named "FRWB2R". loadProgress and saveProgress read and write the same order of
 * big-endian values: eight 2-byte name characters, three ints, 30 level ints, six setting ints,
 * six high scores and four more ints, 212 bytes in total. Each levelStats entry holds a value in
 * its high byte and three flag bits in its lowest bits, and countStars adds up the set flag bits.
 */
package com.obmebex;

public final class Progress {

  public static short[] levelStats = new short[30];
  private static String playerName;
  public static int coinCount;
  public static int bestCombo;
  public static int checkpoint = 0;
  public static int bonusTotal;
  public static int[] highScores = new int[6];
  public static int highestLevel;
  public static int slot1Balls;
  public static int slot2Balls;
  private static boolean musicEnabled;
  private static int soundVolume;
  public static boolean hasSavedState;
  public static int endingSeen;
  public static int maxLevel;

  public static void reset(int unused) {
    levelStats = new short[30];
    playerName = "";
    coinCount = 0;
    bestCombo = 0;
    highestLevel = -1;

    for (int i = 0; i < levelStats.length; i++) {
      levelStats[i] = 0;
    }

    musicEnabled = true;
    soundVolume = 5;
    Clock.running = true;
    DialogBox.enabled = true;
    slot1Balls = 5;
    slot2Balls = 5;
    hasSavedState = false;
    checkpoint = 0;
    endingSeen = 0;
    maxLevel = 0;
  }

  public static boolean loadProgress() {
    // A missing record is created empty and counts as success, leaving every field at its current
    // value, normally the values from reset.
    if (!RmsStorage.exists("FRWB2R")) {
      RmsStorage.create("FRWB2R", 256);
      return true;
    } else {
      byte[] ba = RmsStorage.read("FRWB2R");

      if (ba == null) {
        return false;
      }

      int index = 0;

      int i;

      int value;
      for (i = 0; i < 8; ++i) {
        // Name characters are appended to the current playerName, so it should start empty; zero
        // characters are skipped as padding.
        value = (char)(ba[index] << 8 | ba[index + 1] & 255);
        if (value != 0) {
          playerName = new StringBuffer().append(playerName).append((char)value).toString();
        }

        index += 2;
      }

      coinCount = readInt(index, ba);
      index += 4;
      highestLevel = readInt(index, ba);
      index += 4;
      bonusTotal = readInt(index, ba);
      index += 4;

      // Each level entry keeps its high byte and the low three flag bits.
      for (i = 0; i < 30; ++i) {
        // Bits 8..15 and the low three bits are kept, while bits 3..7 are cleared. Example: a
        // stored -251 (0xFF05) gives high -1, which restores 0xFF05 as -251.
        value = readInt(index, ba);
        short high = (short)(value >> 8);
        levelStats[i] = 0;
        levelStats[i] = (short)(high << 8);
        levelStats[i] |= (short)(value & 7);
        index += 4;
      }

      musicEnabled = readInt(index, ba) == 1;
      index += 4;
      soundVolume = readInt(index, ba);
      index += 4;
      Clock.running = readInt(index, ba) == 1;
      index += 4;
      DialogBox.enabled = readInt(index, ba) == 1;
      index += 4;
      slot1Balls = readInt(index, ba);
      index += 4;
      slot2Balls = readInt(index, ba);
      index += 4;

      for (i = 0; i < 6; ++i) {
        highScores[i] = readInt(index, ba);
        index += 4;
      }

      hasSavedState = readInt(index, ba) != 0;
      index += 4;
      checkpoint = readInt(index, ba);
      index += 4;
      endingSeen = readInt(index, ba);
      index += 4;
      maxLevel = readInt(index, ba);

      return true;
    }
  }

  /**
   * Each table holds three descending scores starting at tableIndex * 3; a score equal to an
   * existing one goes in front of it. Example: [500, 300, 100] with 300 becomes [500, 300, 300],
   * and 100 drops out.
   */
  public static void insertHighScore(int score, int tableIndex) {
    if (score <= 0) {
      return;
    }

    int base = tableIndex * 3;

    for (int i = base; i < base + 3; i += 1) {
      if (highScores[i] <= score) {
        LevelState.showHint = true;

        for (int j = base + 2; j > i; j -= 1) {
          highScores[j] = highScores[j - 1];
        }

        highScores[i] = score;
        return;
      }
    }
  }

  public static void saveProgress() {
    // Saving only happens once loadProgress has created the record.
    if (!RmsStorage.exists("FRWB2R")) {
      return;
    }

    // The ball counts and the bonus total are taken from LevelState right before writing, and
    // maxLevel keeps the highest value highestLevel has ever reached.
    slot1Balls = LevelState.slotBalls[1];
    slot2Balls = 0;
    bonusTotal = LevelState.totalScore;

    if (highestLevel > maxLevel) {
      maxLevel = highestLevel;
    }

    try {
      byte[] ba = new byte[256];
      int index = 0;

      int i;

      for (i = 0; i < 8; ++i) {
        if (i < playerName.length()) {
          index += writeShort(playerName.charAt(i), index, ba);
        } else {
          index += writeShort(0, index, ba);
        }
      }

      index += writeInt(coinCount, index, ba);
      index += writeInt(highestLevel, index, ba);
      index += writeInt(bonusTotal, index, ba);

      for (i = 0; i < levelStats.length; ++i) {
        // A short is sign-extended to four bytes here, so negative entries read back through
        // readInt unchanged.
        index += writeInt(levelStats[i], index, ba);
      }

      index += writeInt(musicEnabled ? 1 : 0, index, ba);
      index += writeInt(soundVolume, index, ba);
      index += writeInt(Clock.running ? 1 : 0, index, ba);
      index += writeInt(DialogBox.enabled ? 1 : 0, index, ba);
      index += writeInt(slot1Balls, index, ba);
      index += writeInt(slot2Balls, index, ba);

      for (i = 0; i < 6; ++i) {
        index += writeInt(highScores[i], index, ba);
      }

      index += writeInt(hasSavedState ? 1 : 0, index, ba);
      index += writeInt(checkpoint, index, ba);
      index += writeInt(endingSeen, index, ba);
      index += writeInt(maxLevel, index, ba);
      RmsStorage.write("FRWB2R", ba);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private static int readInt(int index, byte[] ba) {
    return
        (ba[index] & 255) << 24 | (ba[index + 1] & 255) << 16 | (ba[index + 2] & 255) << 8 | (ba[
            index + 3] & 255);
  }

  private static int writeShort(int value, int index, byte[] ba) {
    ba[index] = (byte)(255 & value >> 8);
    ba[index + 1] = (byte)(255 & value);

    return 2;
  }

  private static int writeInt(int value, int index, byte[] ba) {
    ba[index] = (byte)(255 & value >> 24);
    ba[index + 1] = (byte)(255 & value >> 16);
    ba[index + 2] = (byte)(255 & value >> 8);
    ba[index + 3] = (byte)(255 & value);

    return 4;
  }

  public static int countStars() {
    int i = 0;
    // Number of set bits for each value of the three flag bits.
    int[] bitCounts = new int[]{0, 1, 1, 2, 1, 2, 2, 3};

    for (int j = 0; j < levelStats.length; j++) {
      // The low three bits index the table: a value of 5 (binary 101) adds 2 stars.
      i += bitCounts[levelStats[j] & 7];
    }

    return i;
  }

  public static int getPageSize() {
    // LevelData charges 14 stars per page of six levels.
    return 14;
  }

}
