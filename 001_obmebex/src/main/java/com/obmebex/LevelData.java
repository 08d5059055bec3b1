/*
 * Holds the level-select data: 30 map node coordinates, a state code for each level, and
 * flag/score triples read from "levels.set". States 0 and 1 count as locked and 2 and 3 as
 * unlocked, while the odd values 1 and 3 sit at every sixth index (5, 11, ...) in the initial
 * table. setLevelState moves a state by 2, which toggles locked/unlocked and keeps that odd
 * marker, and mirrors the change in SaveData.levelStats and SaveData.highestLevel. The title and
 * label helpers fill GameFlow and MenuText strings from GameScreen.fontMap ids and treat every six
 * levels as one page.
 */
package com.obmebex;

public final class LevelData {

  public static short[][] levelScores;
  public static byte[][] levelFlags;
  public static boolean initialized = false;

  public static short[] nodeX =
      { 34, 37, 47, 60, 67, 75, 87, 98, 109, 122, 137, 141, 140, 131, 119, 105, 92, 77, 61, 64, 74,
          87, 100, 120, 127, 134, 134, 124, 111, 105 };

  public static short[] nodeY = {

      236, 250, 261, 254, 243, 227, 211, 202, 194, 189, 184, 168, 153, 142, 137, 138, 143, 142, 124,
      110, 101, 98, 104, 100, 82, 69, 56, 47, 41, 24

  };


  public static int[] levelStates =

  { 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1 };

  public static int currentLevel;

  public static String[] mapLabels;
  public static boolean useCustomTitle;
  private static String titleText;
  private static String subtitleText;

  public static void loadLevels() {
    DataFileReader.openFile("levels.set");

    // The offset table holds 51 entries by default or 60 in the extended form, but only the first
    // 50 offsets are used below.
    int entryCount = 51;
    byte headerSize = DataFileReader.readByte();

    try {
      Thread.sleep(1000L);
    } catch (Exception ignored) {
    }

    // A header size above 64 marks the extended table with 60 entries.
    if (headerSize > 64) {
      headerSize = (byte) (headerSize - 64);
      entryCount = 60;
    }

    // Skips the rest of the header so that the next read starts at the offset table.
    DataFileReader.skipBytes(headerSize);

    int[] offsets = new int[entryCount];

    for (int idx = 0; idx < entryCount; idx++)
      offsets[idx] = DataFileReader.readUnsignedShort();

    levelScores = new short[50][];
    levelFlags = new byte[50][];

    int lastOffset = 0;

    for (int idx = 0; idx < 50; idx++) {
      // Each record is 12 skipped bytes followed by three flag/score pairs of unsigned shorts (12
      // bytes); lastOffset is where the cursor sits after the previous record. Example: offsets 0
      // then 40 skip 12 bytes, read up to 24, then skip 40 - 24 + 12 = 28 bytes. Offsets must be
      // ascending and at least 24 apart to keep the skip count non-negative.
      DataFileReader.skipBytes(offsets[idx] - lastOffset + 12);
      lastOffset = offsets[idx] + 12 + 12;

      levelScores[idx] = new short[3];
      levelFlags[idx] = new byte[3];

      for (int slot = 0; slot < 3; slot++) {
        levelFlags[idx][slot] = (byte) DataFileReader.readUnsignedShort();
        levelScores[idx][slot] = (short) DataFileReader.readUnsignedShort();

        // For flag values below 2, only bits 7..15 of the raw score are kept, shifted down: a raw
        // 896 (0x0380) becomes 7.
        if (levelFlags[idx][slot] < 2)
          levelScores[idx][slot] = (short) ((levelScores[idx][slot] & 65408) >> 7);
      }
    }

    // These strings come from GameScreen.fontMap, so the font map must be loaded before this
    // method runs.
    MenuText.labels = new String[3];
    MenuText.labels[0] = GameScreen.fontMap.getString(112);
    MenuText.labels[1] = GameScreen.fontMap.getString(113);
    MenuText.labels[2] = GameScreen.fontMap.getString(114);
  }

  public static void setLevelState(int levelIndex, boolean isUnlock) {
    if (levelIndex >= levelStates.length)
      return;

    if (isUnlock) {
      // Only a locked level (state 0 or 1) is unlocked, so repeated calls never push a state past
      // 3.
      if (!isLevelLocked(levelIndex))
        return;

      levelStates[levelIndex] += 2;

      // -256 sets the high byte to -1 and clears the low flag bits, but only when the high byte
      // was 0, so existing progress is kept.
      if (SaveData.levelStats[levelIndex] >> 8 == 0)
        SaveData.levelStats[levelIndex] = -256;

      if (levelIndex > SaveData.highestLevel)
        SaveData.highestLevel = levelIndex;

      return;
    }

    if (isLevelLocked(levelIndex))
      return;

    SaveData.highestLevel--;
    // Turns state 2 back into 0 and state 3 back into 1, and the stats for the level are cleared.
    levelStates[levelIndex] -= 2;
    SaveData.levelStats[levelIndex] = 0;
  }

  public static boolean isLevelOpen(int levelIndex) {
    if (levelIndex < 0)
      return false;

    if (levelStates[levelIndex] != 1 && levelStates[levelIndex] != 3)
      return false;

    return true;
  }

  public static boolean lacksStarsForPage(int levelIndex) {
    int pageSize = SaveData.getPageSize();
    // Returns true while fewer stars are held than the page needs. Example: levelIndex 7 is page 1 and
    // needs 14 * 2 = 28 stars.
    return SaveData.countStars() >= 14 * (1 + levelIndex / 6) ? false : true;
  }

  /**
   * Starts at the first level of the page that holds levelIndex and walks forward past levels that
   * are locked and not an odd-state level whose stats high byte is -1, stopping at 29. The cost is
   * 14 stars per page up to the stop level: for levelIndex 7, if level 6 is unlocked the result is
   * 14 * 2 = 28.
   */
  public static int getPageCost(int levelIndex) {
    int pageSize = SaveData.getPageSize();
    int idx = 6 * (levelIndex / 6);

    while (idx < 29 && (!isLevelOpen(idx) || SaveData.levelStats[idx] >> 8 != -1) && !isLevelLocked(idx)) {
      idx++;
    }

    return 14 * (idx / 6 + 1);
  }

  /**
   * Indices past the table and any state outside 0..3 are treated as locked.
   */
  public static boolean isLevelLocked(int levelIndex) {
    if (levelIndex >= levelStates.length)
      return true;

    switch (levelStates[levelIndex]) {
      case 0:
      case 1:
        return true;

      case 2:
      case 3:
        return false;
    }

    return true;
  }

  public static void updateTitle(int levelIndex) {
    String template;

    if (useCustomTitle) {
      template = GameScreen.fontMap.getString(101);

      // The marker is five characters long; the character just before it is dropped and the star
      // count is inserted with a space on each side.
      int markerPos = template.indexOf("*GEM*");

      if (markerPos < 0) {
        titleText = template;
      } else {
        // Example: levelIndex 7 with 20 stars held gives 14 * 2 - 20 = 8.
        int starsNeeded = SaveData.getPageSize() * (1 + levelIndex / 6) - SaveData.countStars();
        titleText = new StringBuffer().append(template.substring(0, markerPos - 1)).append(" ").append(starsNeeded)
            .append(" ").append(template.substring(markerPos + 5)).toString();
      }

      subtitleText = titleText;
      GameFlow.titleText = titleText;
      GameFlow.subtitleText = subtitleText;
      return;
    }

    int[] titleIds = { 45, 48, 51, 53, 55, -2 };
    // Any levelIndex above 3 maps to the -2 entry, which chooses a string from the range 117..121 instead.
    int idx = levelIndex > 3 ? 5 : levelIndex;

    int textId;

    // An empty ammo[1] overrides the table and always selects string 102.
    if (GameState.ammo[1] == 0) {
      textId = 102;
    } else {
      textId = titleIds[idx];
    }

    if (textId < 0) {
      // levelIndex % 5 keeps the id within 117..121, so a larger levelIndex wraps around.
      titleText = GameScreen.fontMap.getString(117 + levelIndex % 5);
    } else {
      titleText = GameScreen.fontMap.getString(textId);
    }

    // The subtitle cycles through ids 122..126 by levelIndex % 5.
    subtitleText = GameScreen.fontMap.getString(122 + levelIndex % 5);
    GameFlow.titleText = titleText;
    GameFlow.subtitleText = subtitleText;
  }

  public static String[] loadMenuTexts() {
    String[] strings = new String[4];
    strings[0] = GameScreen.fontMap.getString(101);
    strings[1] = GameScreen.fontMap.getString(102);
    strings[2] = GameScreen.fontMap.getString(103);
    strings[3] = GameScreen.fontMap.getString(104);
    return strings;
  }

  public static void updateLevelLabels(int levelIndex) {
    String[] menuTexts = loadMenuTexts();
    loadMapLabels();
    // mapLabels has five entries, so levelIndex must be below 30; example: levelIndex 13 gives
    // label 2 and the text "<menuTexts[3]> 3-2".
    MenuText.infoLines[0] = mapLabels[levelIndex / 6];

    MenuText.infoLines[1] =
        new StringBuffer().append(menuTexts[3]).append(" ").append(1 + levelIndex / 6).append("-")
            .append(1 + levelIndex % 6).toString();

    MenuText.infoLines[2] = "";
  }

  public static void loadMapLabels() {
    mapLabels = new String[5];
    mapLabels[0] = GameScreen.fontMap.getString(107);
    mapLabels[1] = GameScreen.fontMap.getString(108);
    mapLabels[2] = GameScreen.fontMap.getString(109);
    mapLabels[3] = GameScreen.fontMap.getString(110);
    mapLabels[4] = GameScreen.fontMap.getString(111);
  }
}
