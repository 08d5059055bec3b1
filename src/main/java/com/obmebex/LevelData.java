/*
 * Holds the table of 30 levels (map points, state flags) and their per-level data, loads the
 * per-level values from levels.set, and builds the text shown for levels from fontMap string ids.
 * levelStates carries two flags per level: the value 2 is cleared by isLocked and set by
 * setCompleted, and the value 1 is reported by isUnlocked. setCompleted keeps levelStates,
 * Progress.levelStats and Progress.highestLevel in step, and the unlock-cost methods read stars
 * from Progress. updateHud and updateLevelLabels publish their strings into GameStateMachine and
 * ResultPanel.
 */
package com.obmebex;

public final class LevelData {
  public static String[] levelNames;
  public static byte[][] levelFlags;
  public static short[][] levelPoints;
  public static short[] levelXs;
  public static short[] levelYs;
  public static int[] levelStates;
  public static int highestUnlocked;
  public static boolean bonusFlag;
  public static boolean dataLoaded;
  /**
   * Last HUD strings built by updateHud; they are also copied to GameStateMachine each time.
   */
  private static String hudTitle;
  private static String hudSubtitle;
  
  public LevelData() {
  }
  
  public static void loadLevels() {
    GameSetup.openFile("levels.set");
    // The header byte picks the layout: values above 64 mean 60 offsets follow instead of 51, and
    // after taking off 64 the rest is the count of header bytes to skip.
    int offsetCount = 51;
    byte format = GameSetup.readByte();
    try {
      // Pauses the loading thread for one second before reading on; an interrupt is ignored.
      Thread.sleep(1000L);
    }
    catch(Exception ex) {
    }
    if(format > 64) {
      format -= 64;
      offsetCount = 60;
    }
    GameSetup.skipBytes(format);
    final int[] offsets = new int[offsetCount];
    // Only the first 50 offsets are used below; the rest are read just to move past them.
    for(int i = 0; i < offsetCount; ++i) {
      offsets[i] = GameSetup.readUnsignedShort();
    }
    LevelData.levelPoints = new short[50][];
    LevelData.levelFlags = new byte[50][];
    int position = 0;
    for(int j = 0; j < 50; ++j) {
      // Skips are relative. After block j the read position is offsets[j] + 24, so the next skip is
      // offsets[j+1] - offsets[j], which lands 12 bytes past its offset.
      GameSetup.skipBytes(offsets[j] - position + 12);
      position = offsets[j] + 12 + 12;
      LevelData.levelPoints[j] = new short[3];
      LevelData.levelFlags[j] = new byte[3];
      for(int k = 0; k < 3; ++k) {
        // Each of the three entries is two unsigned shorts, 12 bytes per block in all; the flag
        // keeps only its low 8 bits.
        LevelData.levelFlags[j][k] = (byte)GameSetup.readUnsignedShort();
        LevelData.levelPoints[j][k] = (short)GameSetup.readUnsignedShort();
        if(LevelData.levelFlags[j][k] < 2) {
          // For flags below 2 the value keeps bits 7 to 15 only; 1280 becomes 1280 & 0xFF80 =
          // 1280, shifted right 7 gives 10.
          LevelData.levelPoints[j][k] = (short)((LevelData.levelPoints[j][k] & 0xFF80) >> 7);
        }
      }
    }
    (ResultPanel.labels = new String[3])[0] = GameScreen.fontMap.decode(110);
    ResultPanel.labels[1] = GameScreen.fontMap.decode(111);
    ResultPanel.labels[2] = GameScreen.fontMap.decode(112);
  }
  
  /**
   * Marking done adds 2 at most once, because a level already clear of isLocked returns early;
   * clearing likewise subtracts 2 only from a completed level, and levels past the table are
   * ignored.
   */
  public static void setCompleted(final int level, final boolean completed) {
    if(level >= LevelData.levelStates.length) {
      return;
    }
    if(completed) {
      if(!isLocked(level)) {
        return;
      }
      LevelData.levelStates[level] += 2;
      if(Progress.levelStats[level] >> 8 == 0) {
        // A high part of 0 becomes -1, which drawPanel draws with sprite 0 or 1.
        Progress.levelStats[level] = -256;
      }
      if(level > Progress.highestLevel) {
        Progress.highestLevel = level;
      }
    }
    else {
      if(isLocked(level)) {
        return;
      }
      --Progress.highestLevel;
      LevelData.levelStates[level] -= 2;
      Progress.levelStats[level] = 0;
    }
  }
  
  public static boolean isUnlocked(final int level) {
    if(level < 0) {
      return false;
    }
    if(LevelData.levelStates[level] != 1 && LevelData.levelStates[level] != 3) {
      return false;
    }
    return true;
  }
  
  public static boolean canAffordLevel(final int level) {
    Progress.getPageSize();
    // Returns false once the star count reaches 14 times the level's group number counted from 1;
    // for level 7 that is 28 stars.
    if(Progress.countStars() >= 14 * (level / 6 + 1)) {
      return false;
    }
    return true;
  }
  
  public static int nextUnlockCost(int level) {
    Progress.getPageSize();
    // Starts at the first level of the group and stops at level 29, at a level isLocked reports
    // true, or at a level in state 3 whose stats high part is -1.
    for(level = level / 6 * 6; level < 29 && (!isUnlocked(level) || Progress.levelStats[level] >> 8 != -1) && !isLocked(level); ++level) {
    }
    // For input 8 the scan starts at 6; if level 6 has state 0 it stops there and returns 28, and
    // if all of 6 to 11 pass it reaches 12 and returns 42.
    return 14 * (level / 6 + 1);
  }
  
  public static boolean isLocked(final int level) {
    if(level >= LevelData.levelStates.length) {
      return true;
    }
    // Only states 2 and 3 count as not locked; unknown values are treated as locked.
    switch(LevelData.levelStates[level]) {
      case 0:
      case 1: {
        return true;
      }
      case 2:
      case 3: {
        return false;
      }
      default: {
        return true;
      }
    }
  }
  
  public static void updateHud(int n) {
    if(LevelData.bonusFlag) {
      String s = GameScreen.fontMap.decode(99);
      final int index;
      if((index = s.indexOf("*GEM*")) < 0) {
        LevelData.hudTitle = s;
      }
      else {
        // The count is the group's star quota (page size times group number from 1) minus stars
        // already held.
        n = Progress.getPageSize() * (n / 6 + 1) - Progress.countStars();
        // The character just before "*GEM*" is dropped too, so "Need *GEM* more" with count 12
        // becomes "Need 12  more".
        s = new StringBuffer().append(s.substring(0, index - 1)).append(" ").append(n).append(" ").append(s.substring(index + 5)).toString();
        LevelData.hudTitle = s;
      }
      LevelData.hudSubtitle = LevelData.hudTitle;
      GameStateMachine.titleText = LevelData.hudTitle;
      GameStateMachine.subtitleText = LevelData.hudSubtitle;
    }
    else {
      final int[] titleIds = { 43, 46, 49, 51, 53, -2 };
      // Values above 3 select the -2 entry, which switches to ids 115 to 119 chosen by n % 5; for
      // n = 7 that gives 117 and subtitle 122.
      final int titleIndex = (n > 3) ? 5 : n;
      int titleId;
      if(LevelState.slotBalls[1] == 0) {
        titleId = 100;
      }
      else {
        titleId = titleIds[titleIndex];
      }
      if(titleId < 0) {
        LevelData.hudTitle = GameScreen.fontMap.decode(115 + n % 5);
      }
      else {
        LevelData.hudTitle = GameScreen.fontMap.decode(titleId);
      }
      LevelData.hudSubtitle = GameScreen.fontMap.decode(120 + n % 5);
      GameStateMachine.titleText = LevelData.hudTitle;
      GameStateMachine.subtitleText = LevelData.hudSubtitle;
    }
  }
  
  public static String[] loadMenuLabels() {
    final String[] labels = new String[4];
    labels[0] = GameScreen.fontMap.decode(99);
    labels[1] = GameScreen.fontMap.decode(100);
    labels[2] = GameScreen.fontMap.decode(101);
    labels[3] = GameScreen.fontMap.decode(102);
    return labels;
  }
  
  public static void updateLevelLabels(final int level) {
    final String[] menuLabels = loadMenuLabels();
    loadLevelNames();
    // Groups of six levels share a name, so level / 6 must stay below 5.
    ResultPanel.lines[0] = LevelData.levelNames[level / 6];
    // Level 13 is group 3, position 2, giving the label followed by " 3-2".
    ResultPanel.lines[1] = new StringBuffer().append(menuLabels[3]).append(" ").append(1 + level / 6).append("-").append(1 + level % 6).toString();
    ResultPanel.lines[2] = "";
  }
  
  public static void loadLevelNames() {
    (LevelData.levelNames = new String[5])[0] = GameScreen.fontMap.decode(105);
    LevelData.levelNames[1] = GameScreen.fontMap.decode(106);
    LevelData.levelNames[2] = GameScreen.fontMap.decode(107);
    LevelData.levelNames[3] = GameScreen.fontMap.decode(108);
    LevelData.levelNames[4] = GameScreen.fontMap.decode(109);
  }
  
  static {
    // Map points for the 30 levels relative to the panel origin, used by drawPanel to place
    // markers.
    LevelData.levelXs = new short[] { 34, 37, 47, 60, 67, 75, 87, 98, 109, 122, 137, 141, 140, 131, 119, 105, 92, 77, 61, 64, 74, 87, 100, 120, 127, 134, 134, 124, 111, 105 };
    LevelData.levelYs = new short[] { 236, 250, 261, 254, 243, 227, 211, 202, 194, 189, 184, 168, 153, 142, 137, 138, 143, 142, 124, 110, 101, 98, 104, 100, 82, 69, 56, 47, 41, 24 };
    // Every sixth level (indices 5, 11, 17, 23, 29) starts in state 1, the rest in 0.
    LevelData.levelStates = new int[] { 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1 };
    LevelData.dataLoaded = false;
  }
}
