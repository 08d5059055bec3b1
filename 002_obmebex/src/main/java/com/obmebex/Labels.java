/*
 * Draws a result panel onto GameProgress.canvasGraphics: up to two name lines and three counter
 * rows. It also records in GameRecords which of the three limits were reached. drawRows fits the
 * block above DialogState.listY and shortens the row spacing when space is tight. On a bonus level
 * it draws an effect image instead of the rows.
 */
package com.obmebex;

public final class Labels {
  public static String[] labels;
  public static int currentIndex;
  public static int maxLength;
  public static int pageCount;
  public static int offsetY;
  public static int rowCount;
  public static int lastKey;
  public static int lastValue;
  public static int selectedRow;
  public static String title;

  public static int[] thresholds = new int[3];
  public static int[] counts = new int[3];
  public static int[] rowX = new int[4];

  public static String[] rowLabels = new String[3];
  public static int layoutIndex = 0;

  public static void drawRows(
      String[] names,
      byte[] barCells,
      short[] limits,
      int[] values,
      boolean showLimits) {
    int width = DrawUtils.imageWidth(Resources.iconU);
    int rowStep = MainGameCanvas.fontMap.lineHeight - 2;

    // Rows start three text lines down; a lineHeight of 14 gives a rowStep of 12 and a top of 34.
    // If three 30 px rows would pass listY, rows drop to 24 px, and if 72 px still does not fit,
    // the block is moved up to end at listY.
    int top = rowStep * 3 - 2;
    int left = (Device.width - 80) >> 1;
    int rowHeight = 30;
    int startY = top;
    if (top + 90 > DialogState.listY) {
      rowHeight = 24;

      if (top + 72 > DialogState.listY) {
        startY = DialogState.listY - 72;
      }
    }

    int y = startY;
    int overflow = startY - DialogState.listY;
    int labelY = MainGameCanvas.fontMap.lineHeight;
    // The name lines start at the top unless startY is at least 53 pixels below listY.
    if (overflow < 53) {
      labelY = 0;
    }

    for (int i = 0; i < 2; i++) {
      // A "?" name is skipped and takes no line.
      if (!names[i].equals("?")) {
        MainGameCanvas.fontMap
            .drawTextCentered(
                    GameProgress.canvasGraphics,
                    MainGameCanvas.fontMap.toCharIndices(
                            names[i]),
                    0,
                    labelY,
                    MainGameCanvas.screenWidth,
                    false);
        labelY += rowStep;
      }
    }

    // Each reached limit sets bit i of the current record. For example, values {5, 0, 9} against
    // limits {5, 3, 8} OR in 5. Bits are only added here, and null values record nothing.
    for (int i = 0; i < 3; i++) {
      if (values != null &&
          values[i] >= limits[i]) {
        GameRecords.records[Labels.currentIndex] |= (short)(1 << i);
      }
    }

    String[] texts = new String[3];
    int maxLen = 3;
    for (int i = 0; i < 3; i++) {
      // Without values the limit itself is shown.
      if (values == null) {
        texts[i] = " x " + limits[i];
      } else {
        texts[i] = " x " + values[i];
      }

      if (GameField.isBonusLevel) {
        texts[i] = "?";
      }
      if (texts[i].length() > maxLen) {
        maxLen = texts[i].length();
      }
    }

    if (GameField.isBonusLevel) {
      int textX = (Device.width - width) >> 1;
      int textY = labelY + ((DialogState.listY - labelY - Resources.iconU.getHeight()) >> 1);
      Resources.drawEffect(GameProgress.canvasGraphics, textX, textY, 0);

      // Effect 2 is added when the record holds anything in bits 8 and up.
      if (GameRecords.records[Labels.currentIndex] >> 8 > 0) {
        Resources.drawEffect(GameProgress.canvasGraphics, textX, textY, 2);
      }

      return;
    }

    // barBackground holds four cells side by side and iconV three, so barCells entries must be
    // 0..3.
    int barCellW = Resources.barBackground.getWidth() >> 2;
    int barH = Resources.barBackground.getHeight();
    int frameW = Resources.iconV.getWidth() / 3;
    int frameH = Resources.iconV.getHeight();

    for (int idx = 0; idx < 3; idx++) {
      // Every reached row, or every row when values is null, gets its icon frame and an "=".
      if (values == null || values[idx] >= limits[idx]) {
        DrawUtils.drawImageRegion(
          GameProgress.canvasGraphics,
          Resources.iconV,
          left - 2,
          y + 2,
          idx * frameW,
          0,
          frameW,
          frameH);
        MainGameCanvas.fontMap
            .drawText(
                    GameProgress.canvasGraphics,
                    MainGameCanvas.fontMap.toCharIndices(
                            "="),
                    left + 21,
                    y + 7,
                    false);
      }

      String text = texts[idx];
      String subText = null;

      if (showLimits) {
        // The limit in parentheses is drawn two thirds of a line below the main text.
        subText = "(" + limits[idx] + ")";
      }

      byte barCell = barCells[idx];

      DrawUtils.drawImageRegion(
        GameProgress.canvasGraphics,
        Resources.barBackground,
          left + barH + 10,
          y + 1,
          barCell * barCellW,
          0,
          barCellW,
          barH);
      MainGameCanvas.fontMap
          .drawText(
                  GameProgress.canvasGraphics,
                  MainGameCanvas.fontMap.toCharIndices(
                          text),
              left + 56,
              y,
              false);

      if (subText != null) {
        MainGameCanvas.fontMap
            .drawText(
                    GameProgress.canvasGraphics,
                    MainGameCanvas.fontMap.toCharIndices(
                            subText),
                left + 62,
                y + (MainGameCanvas.fontMap.lineHeight << 1) / 3,
                false);
      }

      y += rowHeight;
    }
  }
}
