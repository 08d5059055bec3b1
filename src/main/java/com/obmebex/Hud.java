/*
 * Draws the world-map level select: a solid background, an animated tile layer, the map image, a
 * pulse marker, an icon for each level, and a bubble for the chosen level. A negative revealCount
 * slides the map in from off-screen and loads the map image when it is missing, while revealCount
 * of zero or more draws the map at rest with the first revealCount level icons. drawTileBackground
 * keeps its frame timer and scroll counters in static fields shared between calls, so the tile
 * pattern shifts as the origin it is given moves from frame to frame.
 */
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

  public static void drawMap(int revealCount, int selectedIndex) {
    GameScreen.frameLimited = false;

    // Without the map image, a size of 221 by 147 is used for centring.
    int h = 147;

    if (GameView.loadingImage != null) {
      h = GameView.loadingImage.getHeight();
      mapX = (GameScreen.screenWidth - GameView.loadingImage.getWidth()) >> 1;
    } else {
      mapX = (GameScreen.screenWidth - 221) >> 1;
    }

    mapY = (GameScreen.screenHeight - h) >> 1;

    // When the map bottom, less 13 pixels, falls below the screen, the map top is pinned 250
    // pixels above the screen bottom.
    if (mapY + h - 13 > GameScreen.screenHeight) {
      mapY = GameScreen.screenHeight - 250;
    }

    Utils.setClip(LevelState.screenGraphics, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    Utils.setColor(LevelState.screenGraphics, 3014656);
    Utils.fillBand(LevelState.screenGraphics, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

    if (revealCount < 0) {
      int slide = revealCount;

      // slide runs from negative values up to 0; for slide -50 on a 240-pixel-wide screen the map
      // is drawn 120 pixels right of mapX and half a screen height higher.
      int slideX = mapX - slide * GameScreen.screenWidth / 100;
      int slideY = mapY + slide * GameScreen.screenHeight / 100;

      drawTileBackground(LevelState.screenGraphics, slideX, slideY);

      if (GameView.loadingImage == null)
        GameView.loadingImage = GameView.loadLoadingImage(48, 18);

      Utils.drawImageTopLeft(LevelState.screenGraphics, GameView.loadingImage, slideX, slideY);

      nodeOffsetX = -10;
      nodeOffsetY = 250;

      // The pulse moves slide * size / 150, two thirds of the map's offset: slide -30 on a
      // 240-pixel screen shifts the map by 72 and the pulse by 48.
      GameView.drawPulse(LevelState.screenGraphics, mapX + nodeOffsetX - (slide << 1) * GameScreen.screenWidth
          / 300, mapY + nodeOffsetY + (slide << 1) * GameScreen.screenHeight / 300);

      return;
    }

    drawTileBackground(LevelState.screenGraphics, mapX, mapY);
    // This assumes the sliding branch has already loaded loadingImage.
    Utils.drawImageTopLeft(LevelState.screenGraphics, GameView.loadingImage, mapX, mapY);
    GameView.drawPulse(LevelState.screenGraphics, mapX + nodeOffsetX, mapY + nodeOffsetY);

    // Half sizes of the five icon frames, used to centre each icon on its node.
    int w0g = Utils.imageWidth(GameView.animationFrames[0]) >> 1;
    int h0g = Utils.imageHeight(GameView.animationFrames[0]) >> 1;
    int w1g = Utils.imageWidth(GameView.animationFrames[1]) >> 1;
    int h1g = Utils.imageHeight(GameView.animationFrames[1]) >> 1;
    int w2g = Utils.imageWidth(GameView.animationFrames[2]) >> 1;
    int h2g = Utils.imageHeight(GameView.animationFrames[2]) >> 1;
    int w3g = Utils.imageWidth(GameView.animationFrames[3]) >> 1;
    int h3g = Utils.imageHeight(GameView.animationFrames[3]) >> 1;
    int w4g = Utils.imageWidth(GameView.animationFrames[4]) >> 1;
    int h4g = Utils.imageHeight(GameView.animationFrames[4]) >> 1;

    int idx;
    for (idx = 0; idx < LevelData.levelStates.length && idx < revealCount; idx++) {
      int cx = LevelData.levelXs[idx] + mapX;
      int cy = LevelData.levelYs[idx] + mapY;

      if (LevelData.isLocked(idx))
        continue;

      // A stats high byte of -1 selects frames 0 or 1, any other value frames 2 or 3; the odd
      // frame of each pair is used when the level passes the isUnlocked check.
      if (Progress.levelStats[idx] >> 8 == -1) {
        if (LevelData.isUnlocked(idx)) {
          Utils.drawImageTopLeft(LevelState.screenGraphics, GameView.animationFrames[1], cx - w1g, cy - h1g);
        } else {
          Utils.drawImageTopLeft(LevelState.screenGraphics, GameView.animationFrames[0], cx - w0g, cy - h0g);
        }
      } else if (LevelData.isUnlocked(idx)) {
        Utils.drawImageTopLeft(LevelState.screenGraphics, GameView.animationFrames[3], cx - w3g, cy - h3g);
      } else {
        Utils.drawImageTopLeft(LevelState.screenGraphics, GameView.animationFrames[2], cx - w2g, cy - h2g);
      }
    }

    // Levels not yet revealed get an icon only at indices 5, 11, 17 and so on, drawn with frame 4.
    for (; idx < LevelData.levelStates.length; idx++) {
      if (idx % 6 != 5)
        continue;

      int cx = LevelData.levelXs[idx] + mapX;
      int cy = LevelData.levelYs[idx] + mapY;
      Utils.drawImageTopLeft(LevelState.screenGraphics, GameView.animationFrames[4], cx - w4g, cy - h4g);
    }

    Utils.setClip(LevelState.screenGraphics, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

    if (selectedIndex < 0)
      return;

    // The bubble sits 75 pixels from the right and 67 from the bottom, moved up as needed so that
    // progressImage fits on screen.
    int bubbleX = GameScreen.screenWidth - 75;
    int bubbleY = GameScreen.screenHeight - 67;

    if (bubbleY < 230) {
      bubbleX = GameScreen.screenWidth - 75;
    }

    int drawX = bubbleX - (GameScreen.softKeyWidth / 2);
    int maxY = GameScreen.screenHeight - Utils.imageHeight(GameView.progressImage);

    if (bubbleY > maxY)
      bubbleY = maxY;

    // In a bonus round the bubble shows step 0, plus step 2 when the level's high byte is
    // positive, and no star parts.
    if (EasingTable.bonusRound) {
      GameView.drawProgressStep(LevelState.screenGraphics, drawX, bubbleY, 0);

      if (Progress.levelStats[selectedIndex] >> 8 > 0)
        GameView.drawProgressStep(LevelState.screenGraphics, drawX, bubbleY, 2);

      return;
    }

    GameView.drawProgressStep(LevelState.screenGraphics, drawX, bubbleY, 1);

    // backgroundImage holds three equal parts side by side; part p is drawn when the level's stats
    // share a bit with starBits[p], placed at offsets codesA[p] and codesB[p].
    int partW = GameView.backgroundImage.getWidth() / 3;
    int frameH = GameView.backgroundImage.getHeight();

    for (int part = 0; part < 3; part++) {
      if ((Progress.levelStats[selectedIndex] & LevelState.starBits[part]) <= 0)
        continue;

      Utils.drawImageRegion(LevelState.screenGraphics, GameView.backgroundImage, drawX + CodeTables.codesA[part],
          bubbleY + CodeTables.codesB[part], part * partW, 0, partW, frameH);
    }
  }

  public static void drawTileBackground(Graphics g, int x, int y) {
    if (GameView.overlayImage == null)
      return;

    long now = System.currentTimeMillis();

    // The overlay is a 2 by 2 sheet: bit 0 of a frame number picks the column and bit 1 the row,
    // so frame 3 reads from (tileW, tileH).
    int tileW = GameView.overlayImage.getWidth() >> 1;
    int tileH = GameView.overlayImage.getHeight() >> 1;

    // Two extra tiles in each direction cover the partial tiles at the edges.
    int tilesX = GameScreen.screenWidth / tileW + 2;
    int tilesY = GameScreen.screenHeight / tileH + 2;

    // The shared animation advances one step every 250 ms through the six entries of animFrames.
    if (now - lastFrameTime > 250L) {
      lastFrameTime = now;
      animFrame = (animFrame + 1) % animFrames.length;
    }

    // Folds y into [-tileH, 0), so the first row starts at most one tile above the visible area;
    // the columns start one tile further left (drawX = x - tileW). Java's % keeps the sign of x.
    y = y % tileH - tileH;
    x = (x - tileW) % tileW;

    // When the scroll offset wraps around, shift the tile pattern by one cell.
    if (y < lastScrollY && --scrollCounterY < 0)
      scrollCounterY = 9;

    lastScrollY = y;

    if (x > lastScrollX && --scrollCounterX < 0)
      scrollCounterX = 9;

    lastScrollX = x;

    for (int row = 0; row < tilesY; row++) {
      int drawX = x - tileW;
      // tileGrid is a 10 by 10 pattern repeated across the screen; scrollCounterY and
      // scrollCounterX rotate which row and column come first.
      int tileRow = (row + scrollCounterY) % 10;

      for (int col = 0; col <= tilesX; col++) {
        int tileCol = (col - scrollCounterX) % 10;

        // Java's % can yield a negative result here, so 10 is added to keep the column in 0..9.
        if (tileCol < 0)
          tileCol += 10;

        short tileType = tileGrid[tileRow][tileCol];

        if (tileType != 0) {
          // The tile type shifts the animation phase: type 3 at step 4 uses entry (4 + 2) % 6 = 0,
          // which is frame 1.
          int frameIdx = (animFrame + tileType - 1) % animFrames.length;
          int frame = animFrames[frameIdx];

          Utils.drawImageRegion(g,
              GameView.overlayImage,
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
