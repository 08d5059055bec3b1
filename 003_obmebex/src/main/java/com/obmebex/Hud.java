package com.obmebex;

import javax.microedition.lcdui.Graphics;

public final class Hud {

  public static int mapX;
  public static int mapY;
  private static int nodeOffsetX = -10;
  private static int nodeOffsetY = 250;
  private static short[] animFrames = { 1, 2, 3, 2, 1, 0 };
  private static short[][] tileGrid =

      { { 0, 0, 0, 0, 0, 0, 0, 0, 5, 0 }, { 3, 0, 0, 6, 0, 0, 0, 0, 0, 0 },
          { 0, 0, 0, 0, 0, 0, 0, 2, 0, 0 }, { 0, 0, 4, 0, 0, 0, 0, 0, 1, 0 },
          { 1, 0, 0, 0, 0, 0, 5, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
          { 0, 6, 0, 0, 2, 0, 0, 0, 3, 0 }, { 0, 0, 0, 3, 0, 0, 0, 6, 0, 0 },
          { 2, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 5, 0, 0, 1, 0, 4, 0, 0, 0 } };

  private static long lastFrameTime = 0L;
  private static int animFrame;
  private static int lastScrollX;
  private static int lastScrollY;
  private static int scrollCounterX;
  private static int scrollCounterY;

  public static void drawLevelMap(int revealCount, int selectedIndex) {
    GameScreen.inputLocked = false;

    // 147 and 221 are used as the map image's height and width until it is loaded.
    int h = 147;

    if (GameAssets.fontImage != null) {
      h = GameAssets.fontImage.getHeight();
      mapX = (GameScreen.screenWidth - GameAssets.fontImage.getWidth()) >> 1;
    } else {
      mapX = (GameScreen.screenWidth - 221) >> 1;
    }

    mapY = (GameScreen.screenHeight - h) >> 1;

    // If the map's bottom (less 13) would fall below the screen, the map is pinned 250 pixels
    // above the bottom edge.
    if (mapY + h - 13 > GameScreen.screenHeight) {
      int screenH = GameScreen.screenHeight;
      int oldY = mapY;
      mapY = GameScreen.screenHeight - 250;
    }

    DrawUtils.setClip(GameState.backGraphics, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    DrawUtils.setColor(GameState.backGraphics, 3014656);
    DrawUtils.fillRect(GameState.backGraphics, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

    // A negative revealCount is the slide-in step: the map is drawn offset in proportion to it,
    // and the level nodes are skipped.
    if (revealCount < 0) {
      int slide = revealCount;

      int slideX = mapX - slide * GameScreen.screenWidth / 100;
      int slideY = mapY + slide * GameScreen.screenHeight / 100;

      drawBackground(GameState.backGraphics, slideX, slideY);

      if (GameAssets.fontImage == null)
        GameAssets.fontImage = GameAssets.loadFontImageOrWait(48, 18);

      DrawUtils.drawImage(GameState.backGraphics, GameAssets.fontImage, slideX, slideY);

      nodeOffsetX = -10;
      nodeOffsetY = 250;

      // The gauge moves at two thirds of the map's rate; for example slide -30 on a 240-wide
      // screen gives 48 px against the map's 72 px.
      GameAssets.drawAnimatedGauge(GameState.backGraphics, mapX + nodeOffsetX - (slide << 1) * GameScreen.screenWidth
          / 300, mapY + nodeOffsetY + (slide << 1) * GameScreen.screenHeight / 300);

      return;
    }

    drawBackground(GameState.backGraphics, mapX, mapY);
    // This assumes the sliding branch has already loaded fontImage.
    DrawUtils.drawImage(GameState.backGraphics, GameAssets.fontImage, mapX, mapY);
    GameAssets.drawAnimatedGauge(GameState.backGraphics, mapX + nodeOffsetX, mapY + nodeOffsetY);

    int w0g = DrawUtils.getImageWidth(GameAssets.digitImages[0]) >> 1;
    int h0g = DrawUtils.getImageHeight(GameAssets.digitImages[0]) >> 1;
    int w1g = DrawUtils.getImageWidth(GameAssets.digitImages[1]) >> 1;
    int h1g = DrawUtils.getImageHeight(GameAssets.digitImages[1]) >> 1;
    int w2g = DrawUtils.getImageWidth(GameAssets.digitImages[2]) >> 1;
    int h2g = DrawUtils.getImageHeight(GameAssets.digitImages[2]) >> 1;
    int w3g = DrawUtils.getImageWidth(GameAssets.digitImages[3]) >> 1;
    int h3g = DrawUtils.getImageHeight(GameAssets.digitImages[3]) >> 1;
    int w4g = DrawUtils.getImageWidth(GameAssets.digitImages[4]) >> 1;
    int h4g = DrawUtils.getImageHeight(GameAssets.digitImages[4]) >> 1;

    int idx;
    // Only the first revealCount nodes are drawn, and locked nodes among them stay hidden. A high
    // byte of -1 selects digit images 0 and 1, others select 2 and 3.
    for (idx = 0; idx < LevelData.levelStates.length && idx < revealCount; idx++) {
      int cx = LevelData.nodeX[idx] + mapX;
      int cy = LevelData.nodeY[idx] + mapY;

      if (LevelData.isLevelLocked(idx))
        continue;

      if (SaveData.levelStats[idx] >> 8 == -1) {
        if (LevelData.isLevelOpen(idx)) {
          DrawUtils.drawImage(GameState.backGraphics, GameAssets.digitImages[1], cx - w1g, cy - h1g);
        } else {
          DrawUtils.drawImage(GameState.backGraphics, GameAssets.digitImages[0], cx - w0g, cy - h0g);
        }
      } else if (LevelData.isLevelOpen(idx)) {
        DrawUtils.drawImage(GameState.backGraphics, GameAssets.digitImages[3], cx - w3g, cy - h3g);
      } else {
        DrawUtils.drawImage(GameState.backGraphics, GameAssets.digitImages[2], cx - w2g, cy - h2g);
      }
    }

    // Past the revealed range, only the last node of each six-level page (indexes 5, 11, 17...)
    // gets marker image 4.
    for (; idx < LevelData.levelStates.length; idx++) {
      if (idx % 6 != 5)
        continue;

      int cx = LevelData.nodeX[idx] + mapX;
      int cy = LevelData.nodeY[idx] + mapY;
      DrawUtils.drawImage(GameState.backGraphics, GameAssets.digitImages[4], cx - w4g, cy - h4g);
    }

    DrawUtils.setClip(GameState.backGraphics, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

    if (selectedIndex < 0)
      return;

    int bubbleX = GameScreen.screenWidth - 75;
    int bubbleY = GameScreen.screenHeight - 67;

    if (bubbleY < 230) {
      bubbleX = GameScreen.screenWidth - 75;
    }

    int drawX = bubbleX - (GameScreen.softkeyWidth / 2);
    int maxY = GameScreen.screenHeight - DrawUtils.getImageHeight(GameAssets.bubbleImage);

    if (bubbleY > maxY)
      bubbleY = maxY;

    if (Board.compactMode) {
      GameAssets.drawBubble(GameState.backGraphics, drawX, bubbleY, 0);

      if (SaveData.levelStats[selectedIndex] >> 8 > 0)
        GameAssets.drawBubble(GameState.backGraphics, drawX, bubbleY, 2);

      return;
    }

    GameAssets.drawBubble(GameState.backGraphics, drawX, bubbleY, 1);

    int partW = GameAssets.frameImage.getWidth() / 3;
    int frameH = GameAssets.frameImage.getHeight();

    for (int part = 0; part < 3; part++) {
      // Each bubble part is drawn only when the level's stats share a bit with the matching power
      // value.
      if ((SaveData.levelStats[selectedIndex] & GameState.powerValues[part]) <= 0)
        continue;

      // The frame image is a strip of three equal parts, cut by column.
      DrawUtils.drawImageRegion(GameState.backGraphics, GameAssets.frameImage, drawX + LookupTables.pageSpans[part],
          bubbleY + LookupTables.pageOffsets[part], part * partW, 0, partW, frameH);
    }
  }

  public static void drawBackground(Graphics g, int x, int y) {
    if (GameAssets.hintImage == null)
      return;

    long now = System.currentTimeMillis();

    int tileW = GameAssets.hintImage.getWidth() >> 1;
    int tileH = GameAssets.hintImage.getHeight() >> 1;

    int tilesX = GameScreen.screenWidth / tileW + 2;
    int tilesY = GameScreen.screenHeight / tileH + 2;

    // The animation steps at most once every 250 ms, no matter how often it is drawn.
    if (now - lastFrameTime > 250L) {
      lastFrameTime = now;
      animFrame = (animFrame + 1) % animFrames.length;
    }

    // Folds the offset into (-tileH, 0], so drawing starts one tile above the visible area. Java's
    // % keeps the sign of x and y.
    y = (y - tileH) % tileH;
    x = (x - tileW) % tileW;

    // When the scroll offset wraps around, shift the tile pattern by one cell.
    if (y < lastScrollY && --scrollCounterY < 0)
      scrollCounterY = 9;

    lastScrollY = y;

    // The tests differ (y going down, x going up), so the shift follows the pattern one way on
    // each axis.
    if (x > lastScrollX && --scrollCounterX < 0)
      scrollCounterX = 9;

    lastScrollX = x;

    for (int row = 0; row < tilesY; row++) {
      int drawX = x - tileW;
      int tileRow = (row + scrollCounterY) % 10;

      for (int col = 0; col <= tilesX; col++) {
        // Java's % can be negative, so 10 is added to bring the column back into 0..9.
        int tileCol = (col - scrollCounterX) % 10;

        if (tileCol < 0)
          tileCol += 10;

        short tileType = tileGrid[tileRow][tileCol];

        if (tileType != 0) {
          // Each tile type starts at a different phase of the shared 6-step cycle. The frame picks
          // a quadrant of the 2x2 image: bit 0 is the column and bit 1 is the row.
          int frameIdx = (animFrame + tileType - 1) % animFrames.length;
          int frame = animFrames[frameIdx];

          DrawUtils.drawImageRegion(g,
              GameAssets.hintImage,
              drawX, y,
              (frame & 1) * tileW,
              (frame >> 1) * tileH,
              tileW, tileH);
        }

        drawX += tileW;
      }

      y += tileH;
    }
  }

}
