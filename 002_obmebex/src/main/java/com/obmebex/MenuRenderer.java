/*
 * Draws the level-select panel onto the shared GameProgress graphics: a filled background, the
 * centred panel image and title, one marker sprite per level, and optionally softkey buttons and
 * bonus icons for a chosen level. drawPanel reads level states from LevelData and scores from
 * GameRecords, and stores the panel origin in the public panelX and panelY fields. While the panel
 * image is not loaded yet, a call only loads resources and draws a spinner, so callers must call
 * again on a later frame to get the panel.
 */
package com.obmebex;

import javax.microedition.lcdui.Graphics;

public final class MenuRenderer {
  public static int panelX;
  public static int panelY;
  /**
   * Title position relative to the panel origin; the slide branch sets these back to the same
   * values as the static initializer.
   */
  private static int titleOffsetX;
  private static int titleOffsetY;
  static {
    MenuRenderer.titleOffsetX = -7;
    MenuRenderer.titleOffsetY = 190;
    final short[] bobOffsets = { 1, 2, 3, 2, 1, 0 };
  }
  
  public MenuRenderer() {
  }
  
  /**
   * A negative maxLevel is a slide-in step scaled as a percentage of the screen size. Otherwise,
   * markers are drawn for levels below maxLevel, and for selectedLevel >= 0 the buttons for level selectedLevel are drawn.
   */
  public static void drawPanel(int maxLevel, final int selectedLevel) {
    MainGameCanvas.optionFlag = false;
    // On this path nothing from the panel is drawn on this frame; the image is only usable on the
    // next call.
    if(Resources.panelImage == null) {
      Resources.load();
      DrawUtils.setClipRect(GameProgress.graphics, 0, 0, MainGameCanvas.screenWidth, MainGameCanvas.screenHeight);
      GameCanvas.drawSpinner(GameProgress.graphics);
      return;
    }
    int panelHeight = 101;
    if(Resources.panelImage != null) {
      panelHeight = Resources.panelImage.getHeight();
      // Subtraction binds tighter than the shift, so this is (screenWidth - width) / 2; for
      // example width 161 on a 240-wide screen gives 79 >> 1 = 39.
      MenuRenderer.panelX = MainGameCanvas.screenWidth - Resources.panelImage.getWidth() >> 1;
    }
    else {
      MenuRenderer.panelX = MainGameCanvas.screenWidth - 161 >> 1;
    }
    MenuRenderer.panelY = MainGameCanvas.screenHeight - panelHeight >> 1;
    // When the panel's bottom, less 9 pixels, would pass the screen edge, the origin is pinned
    // instead; for example height 250 on a 220-high screen gives panelY -15, -15 + 241 = 226 >
    // 220, so panelY becomes 15.
    if(MenuRenderer.panelY + (panelHeight - 9) > MainGameCanvas.screenHeight) {
      MenuRenderer.panelY = MainGameCanvas.screenHeight - 205;
    }
    DrawUtils.setColor(GameProgress.graphics, 3014656);
    DrawUtils.fillStripe(GameProgress.graphics, 0, 0, MainGameCanvas.screenWidth, MainGameCanvas.screenHeight);
    // A negative value slides the panel in from off-screen.
    if(maxLevel < 0) {
      final int slide = maxLevel;
      // Because slide is negative the panel moves right and up by that percentage; slide -20 on a
      // 240 by 320 screen moves it 48 pixels right and 64 up.
      final int slideX = MenuRenderer.panelX - slide * MainGameCanvas.screenWidth / 100;
      final int slideY = MenuRenderer.panelY + slide * MainGameCanvas.screenHeight / 100;
      final Graphics graphics = GameProgress.graphics;
      if(Resources.panelImage == null) {
        Resources.panelImage = Resources.createPanel(37, 18);
      }
      DrawUtils.drawImage(GameProgress.graphics, Resources.panelImage, slideX, slideY);
      MenuRenderer.titleOffsetX = -7;
      MenuRenderer.titleOffsetY = 190;
      // The title moves twice the slide over 300, so two thirds as far as the panel; slide -30 on
      // a 240-wide screen moves it 48 pixels right.
      Resources.drawTitle(GameProgress.graphics, MenuRenderer.panelX + MenuRenderer.titleOffsetX - (slide << 1) * MainGameCanvas.screenWidth / 300, MenuRenderer.panelY + MenuRenderer.titleOffsetY + (slide << 1) * MainGameCanvas.screenHeight / 300);
      return;
    }
    final Graphics graphics = GameProgress.graphics;
    DrawUtils.drawImage(GameProgress.graphics, Resources.panelImage, MenuRenderer.panelX, MenuRenderer.panelY);
    Resources.drawTitle(GameProgress.graphics, MenuRenderer.panelX + MenuRenderer.titleOffsetX, MenuRenderer.panelY + MenuRenderer.titleOffsetY);
    // Half sprite sizes let each marker be centred on its level point rather than hung from its
    // top-left corner.
    final int halfW0 = DrawUtils.imageWidth(Resources.spriteImages[0]) >> 1;
    final int halfH0 = DrawUtils.imageHeight(Resources.spriteImages[0]) >> 1;
    final int halfW1 = DrawUtils.imageWidth(Resources.spriteImages[1]) >> 1;
    final int halfH1 = DrawUtils.imageHeight(Resources.spriteImages[1]) >> 1;
    final int halfW2 = DrawUtils.imageWidth(Resources.spriteImages[2]) >> 1;
    final int halfH2 = DrawUtils.imageHeight(Resources.spriteImages[2]) >> 1;
    final int halfW3 = DrawUtils.imageWidth(Resources.spriteImages[3]) >> 1;
    final int halfH3 = DrawUtils.imageHeight(Resources.spriteImages[3]) >> 1;
    final int halfW4 = DrawUtils.imageWidth(Resources.spriteImages[4]) >> 1;
    final int halfH4 = DrawUtils.imageHeight(Resources.spriteImages[4]) >> 1;
    int i;
    // Only levels below maxLevel are considered here, and levels whose state is 0 or 1 (isLocked)
    // get no marker at all.
    for(i = 0; i < LevelData.levelStates.length && i < maxLevel; ++i) {
      final int markerX = LevelData.levelXs[i] + MenuRenderer.panelX;
      final int markerY = LevelData.levelYs[i] + MenuRenderer.panelY;
      if(!LevelData.isLocked(i)) {
        // A record whose high part is -1 picks sprite 1 or 0, any other record sprite 3 or 2; the
        // odd states (isUnlocked, so here state 3) take the higher sprite of each pair.
        if(GameRecords.levelRecords[i] >> 8 == -1) {
          if(LevelData.isUnlocked(i)) {
            DrawUtils.drawImage(GameProgress.graphics, Resources.spriteImages[1], markerX - halfW1, markerY - halfH1);
          }
          else {
            DrawUtils.drawImage(GameProgress.graphics, Resources.spriteImages[0], markerX - halfW0, markerY - halfH0);
          }
        }
        else if(LevelData.isUnlocked(i)) {
          DrawUtils.drawImage(GameProgress.graphics, Resources.spriteImages[3], markerX - halfW3, markerY - halfH3);
        }
        else {
          DrawUtils.drawImage(GameProgress.graphics, Resources.spriteImages[2], markerX - halfW2, markerY - halfH2);
        }
      }
    }
    // Resumes at the first level the marker loop skipped and marks only the last level of each
    // group of six; with maxLevel 8 those are levels 11, 17, 23 and 29.
    while(i < LevelData.levelStates.length) {
      if(i % 6 == 5) {
        final int markerX = LevelData.levelXs[i] + MenuRenderer.panelX;
        final int markerY = LevelData.levelYs[i] + MenuRenderer.panelY;
        DrawUtils.drawImage(GameProgress.graphics, Resources.spriteImages[4], markerX - halfW4, markerY - halfH4);
      }
      ++i;
    }
    // The clip is widened to the full screen so the buttons drawn below are not cut off by an
    // earlier clip.
    DrawUtils.setClipRect(GameProgress.graphics, 0, 0, MainGameCanvas.screenWidth, MainGameCanvas.screenHeight);
    if(selectedLevel >= 0) {
      int softkeyX = MainGameCanvas.screenWidth - 54;
      int softkeyY;
      if((softkeyY = MainGameCanvas.screenHeight - 50) < 174) {
        softkeyX = MainGameCanvas.screenWidth - 54;
      }
      softkeyX -= MainGameCanvas.softkeyWidth / 2;
      // maxLevel is no longer needed, so it holds the lowest top edge at which the cursor image
      // still fits on screen, and softkeyY is clamped to it.
      maxLevel = MainGameCanvas.screenHeight - DrawUtils.imageHeight(Resources.cursorImage);
      if(softkeyY > maxLevel) {
        softkeyY = maxLevel;
      }
      // Bonus levels draw button 0, plus button 2 once the level's record has a positive high
      // part.
      if(GameField.isBonusLevel) {
        Resources.drawButton(GameProgress.graphics, softkeyX, softkeyY, 0);
        if(GameRecords.levelRecords[selectedLevel] >> 8 > 0) {
          Resources.drawButton(GameProgress.graphics, softkeyX, softkeyY, 2);
        }
      }
      else {
        Resources.drawButton(GameProgress.graphics, softkeyX, softkeyY, 1);
        // The strip holds three equal frames side by side; frame j is cut from x = j * frameW and
        // drawn when the record has a positive result under bonusMasks[j].
        final int frameW = Resources.bonusStrip.getWidth() / 3;
        final int height = Resources.bonusStrip.getHeight();
        for(int j = 0; j < 3; ++j) {
          if((GameRecords.levelRecords[selectedLevel] & GameProgress.bonusMasks[j]) > 0) {
            DrawUtils.drawImageRegion(GameProgress.graphics, Resources.bonusStrip, softkeyX + FontTables.bonusOffsetX[j], softkeyY + FontTables.bonusOffsetY[j], j * frameW, 0, frameW, height);
          }
        }
      }
    }
  }
  
  public static void resetPanel() {
  }
}
