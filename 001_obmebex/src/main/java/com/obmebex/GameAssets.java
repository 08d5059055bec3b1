/*
 * Loads and caches the game's shared images and keeps a table of text ids, so other screens can
 * draw wheel, gauge and bubble frames and read multi-line texts. loadCommonImages must run before
 * getText, because it builds textStartIndices from textTable on its first call. getText positions
 * one shared cursor (textOffset, textIndex), and getCurrentText and nextText read from that
 * cursor. Most loaders fill a static field only while it is null. The wheel and sprite loaders
 * also derive cell sizes from image dimensions, which the draw helpers then use to cut regions out
 * of sheets.
 */
package com.obmebex;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 通用资源加载与文本管理。
 * Shared asset loading, text helpers, and small rendering utilities.
 */
public final class GameAssets {
  private static final int LOADING_IMAGE_TIMEOUT = 10000;
  public static Image logoImage;
  public static Image panelImage;
  public static Image cursorImage;
  public static Image cellEffectImage;
  public static Image tileImage;
  public static Image hudIconImage;
  public static Image panelSheet;
  public static Image soundIconImage;
  public static Image musicIconImage;
  public static Image arrowImage;
  public static Image frontBufferImage;
  public static Image buttonImage;
  public static Image buttonFrameImage;
  public static Image itemImage;
  public static Image loadingImage;
  public static Image menuIconImage;
  public static Image scoreIconImage;
  /**
   * Horizontal strip of three equal frames; the width of one frame is kept in gaugeFrameWidth.
   */
  private static Image gaugeImage;
  private static int gaugeHeight;
  private static int gaugeFrameWidth;
  public static Image fontImage = null;
  public static Image[] digitImages;
  public static Image meterImage;
  public static Image bubbleImage;
  public static Image frameImage;
  public static Image headerImage;
  public static Image spriteSheet;
  public static int spriteFrameWidth;
  public static int spriteFrameHeight;
  public static Image hintImage;
  public static Image infoImage;
  /**
   * First cell of the wheel sequence drawn when drawWheel gets alternate false; endFrame is used
   * when it gets true.
   */
  private static int startFrame;
  private static int endFrame;
  public static Image wheelImage;
  /**
   * Ping-pong order of the three gauge frames: 0,1,2,1, then it repeats.
   */
  private static int[] frameIndexTable = new int[]{0, 1, 2, 1};
  private static int textOffset;
  private static int textIndex;
  /**
   * Built once from textTable; entry n holds the table position where text n's run of ids starts.
   */
  private static int[] textStartIndices = null;
  /**
   * Ids grouped into runs that each end with -1. A doubled -1 makes an empty entry whose start
   * position is the terminator itself.
   */
  private static int[] textTable = new int[]{
      38, 39, -1,
      40, 41, -1,
      42, -1,
      43, 44, -1, -1,
      45, -1,
      46, -1,
      47, -1,
      48, -1,
      49, -1,
      50, -1,
      51, -1,
      52, -1,
      53, -1,
      54, -1,
      55, -1,
      56, -1, -1,
      57, -1,
      58, -1,
      59, 60, 61, -1,
      62, 63, 63, -1,
      65, -1,
      66, -1, -1,
      85, -1,
      86, -1,
      87, -1,
      88, -1,
      89, -1,
      90, -1,
      91, -1,
      92, -1,
      93, -1,
      133, -1,
      100, -1,
      101, 102, 103, 104, -1,
      105, 106, -1, -1,
      107, 108, 109, 110, 111, -1,
      112, 113, 114, -1,
      115, 116, -1, -1, -1, -1,
      62, -1,
      63, -1,
      63, -1
  };
  /**
   * Set after a failed font load has triggered a garbage collection; no further collection happens
   * until LOADING_IMAGE_TIMEOUT ms after fontLoadStart.
   */
  private static boolean fontLoadBusy;
  private static long fontLoadStart;

  /**
   * Text index build runs only once, but the item, loading, header and logo images are reloaded on
   * every call because those loads have no null check.
   */
  public static void loadCommonImages() {
    if (textStartIndices == null) {
      int count = 0;

      for(int index = 0; index < textTable.length; ++index) {
        if (textTable[index] < 0) {
          count++;
        }
      }

      textStartIndices = new int[count];
      int entry = 0;
      int pos = 0;

      // Each text entry is a run of ids ended by -1; record where each run starts.
      while (entry < count) {
        textStartIndices[entry++] = pos;
        while(textTable[pos++] >= 0) {
        }
      }
    }

    itemImage = DrawUtils.loadImage(30, 10);
    loadingImage = DrawUtils.loadImage(28, 10);
    loadFrameImage();
    headerImage = DrawUtils.loadImage(26, 10);
    logoImage = DrawUtils.loadImage(31, 10);
    // The message box takes half the logo height, so the logo must load before this line.
    MessageBox.halfBoxHeight = logoImage.getHeight() >> 1;
  }

  /**
   * With stage 0, loads only the image for screenId 9 or 12 and returns false for any other id.
   * Any other stage fills every still-null menu image and always returns true.
   */
  public static boolean loadImageSet(int screenId, int stage) {
    if (stage == 0) {
      switch(screenId) {
        case 9:
          loadFrameImage();
          return true;
        case 12:
          infoImage = DrawUtils.loadImage(29, 10);
          return true;
        default:
          return false;
      }
    } else {
      if (buttonFrameImage == null) {
        buttonFrameImage = DrawUtils.loadImage(39, 12);
      }

      if (buttonImage == null) {
        buttonImage = DrawUtils.loadImage(40, 12);
      }

      if (musicIconImage == null) {
        musicIconImage = DrawUtils.loadImage(41, 12);
      }

      if (menuIconImage == null) {
        menuIconImage = DrawUtils.loadImage(42, 12);
      }

      if (hudIconImage == null) {
        hudIconImage = DrawUtils.loadImage(43, 12);
      }

      if (panelSheet == null) {
        panelSheet = DrawUtils.loadImage(44, 12);
      }

      if (soundIconImage == null) {
        soundIconImage = DrawUtils.loadImage(45, 12);
      }

      if (spriteSheet == null) {
        spriteSheet = DrawUtils.loadImage(46, 12);
      }

      if (scoreIconImage == null) {
        scoreIconImage = DrawUtils.loadImage(47, 12);
      }

      loadFrameImage();
      if (cellEffectImage == null) {
        cellEffectImage = DrawUtils.loadImage(37, 10);
      }

      if (infoImage == null) {
        infoImage = DrawUtils.loadImage(29, 10);
      }

      // The sprite sheet is a 3-column by 4-row grid; this needs spriteSheet loaded by the line
      // above.
      spriteFrameWidth = spriteSheet.getWidth() / 3;
      spriteFrameHeight = spriteSheet.getHeight() / 4;
      return true;
    }
  }

  public static void loadGameImages() {
    if (fontImage == null) {
      fontImage = DrawUtils.loadImage(48, 18);
    }

    if (gaugeImage == null) {
      gaugeImage = DrawUtils.loadImage(33, 10);
    }

    // Recomputed on every call, even when the gauge image is already cached.
    gaugeHeight = gaugeImage.getHeight();
    gaugeFrameWidth = gaugeImage.getWidth() / 3;
    if (hintImage == null) {
      hintImage = DrawUtils.loadImage(36, 10);
    }

    if (tileImage == null) {
      tileImage = DrawUtils.loadImage(20, 10);
    }

    if (digitImages == null) {
      digitImages = new Image[5];
      digitImages[0] = DrawUtils.loadImage(21, 10);
      digitImages[1] = DrawUtils.loadImage(22, 10);
      digitImages[2] = DrawUtils.loadImage(23, 10);
      digitImages[3] = DrawUtils.loadImage(24, 10);
      digitImages[4] = DrawUtils.loadImage(25, 10);
    }

    if (meterImage == null) {
      meterImage = DrawUtils.loadImage(32, 10);
    }

    if (bubbleImage == null) {
      bubbleImage = DrawUtils.loadImage(34, 10);
    }
  }

  private static void loadFrameImage() {
    if (frameImage == null) {
      frameImage = DrawUtils.loadImage(27, 10);
    }
  }

  /**
   * Levels 3 and 4 share one range. Any other level keeps the previous start and end frames. The
   * wheel image is reloaded on every call and is treated as an 8x8 grid of cells.
   */
  public static void setWheelFrames(int level) {
    switch(level) {
      case 0:
        startFrame = 0;
        endFrame = 32;
        break;
      case 1:
        startFrame = 8;
        endFrame = 39;
        break;
      case 2:
        startFrame = 14;
        endFrame = 45;
        break;
      case 3:
        startFrame = 20;
        endFrame = 51;
        break;
      case 4:
        startFrame = 20;
        endFrame = 51;
        break;
    }

    wheelImage = DrawUtils.loadImage(38, 11);
    GameState.wheelCellWidth = wheelImage.getWidth() / 8;
    GameState.wheelCellHeight = wheelImage.getHeight() / 8;
  }

  public static void drawWheel(Graphics g, int frame, int x, int y, boolean alternate) {
    int base = alternate ? endFrame : startFrame;
    // The addition binds before &, so the cell wraps into 0..63. Example: startFrame 8 and frame 1
    // give cell 8, which is column 0 and row 1.
    int cell = base + frame - 1 & 63;
    int srcX = (cell & 7) * GameState.wheelCellWidth;
    int srcY = (cell >> 3) * GameState.wheelCellHeight;
    DrawUtils.drawImageRegion(g, wheelImage, x, y, srcX, srcY, GameState.wheelCellWidth, GameState.wheelCellHeight);
  }

  public static void drawAnimatedGauge(Graphics g, int x, int y) {
    // The frame changes every 100 ms. At 1234 ms, 12 % 4 = 0 gives frame 0; at 1300 ms, 13 % 4 = 1
    // gives frame 1.
    int frame = frameIndexTable[(int)(System.currentTimeMillis() / 100L % frameIndexTable.length)];
    DrawUtils.drawImageRegion(g, gaugeImage, x, y, frame * gaugeFrameWidth, 0, gaugeFrameWidth, gaugeHeight);
  }

  /**
   * The bubble sheet has three icons side by side, and iconIndex 0..2 picks the column.
   */
  public static void drawBubble(Graphics g, int x, int y, int iconIndex) {
    int w = DrawUtils.getImageWidth(bubbleImage) / 3;
    int h = DrawUtils.getImageHeight(bubbleImage);
    DrawUtils.drawImageRegion(g, bubbleImage, x, y, w * iconIndex, 0, w, h);
  }

  /**
   * Resets the shared cursor to text id's first line. A later getText call moves the cursor away
   * from any text being read with nextText.
   */
  public static String getText(int id, int mode) {
    if (id > textStartIndices.length) {
      return "texte hors range id:" + id;
    }
    textOffset = textStartIndices[id];
    textIndex = 0;
    return getCurrentText();
  }

  public static String getCurrentText() {
    int id = textTable[textIndex + textOffset];
    return GameScreen.fontMap.getString(id);
  }

  /**
   * Looks ahead one slot and returns null at the -1 terminator without moving. For text 0 the
   * calls return id 38, then 39, then null.
   */
  public static String nextText() {
    int idx = textOffset + textIndex + 1;
    if (textTable[idx] < 0) {
      return null;
    }
    ++textIndex;
    int id = textTable[textIndex + textOffset];
    return GameScreen.fontMap.getString(id);
  }

  /**
   * Tries a fresh load each call and returns the result only; the static fontImage field is not
   * assigned here.
   */
  public static Image loadFontImageOrWait(int id, int mode) {
    Image fontImage = DrawUtils.loadImage(48, 18);
    // While the image fails to load, collect garbage at most once per timeout window.
    if (fontImage == null) {
      long currentTime = System.currentTimeMillis();
      if (fontLoadBusy) {
        if (currentTime - fontLoadStart > LOADING_IMAGE_TIMEOUT) {
          fontLoadBusy = false;
        }
      } else {
        DrawUtils.collectGarbage();
        fontLoadBusy = true;
        fontLoadStart = currentTime;
      }
    } else {
      fontLoadBusy = false;
    }
    return fontImage;
  }

  /**
   * Types come in blocks of five, each block using its own second load argument (21 to 25). Types
   * 5, 11, 17, 23 and 29, and any value outside 0..28, return null.
   */
  public static Image getCharImage(int type) {
    Image image = null;
    switch(type) {
      case 0:
        image = DrawUtils.loadImage(51, 21);
        break;
      case 1:
        image = DrawUtils.loadImage(52, 21);
        break;
      case 2:
        image = DrawUtils.loadImage(53, 21);
        break;
      case 3:
        image = DrawUtils.loadImage(54, 21);
        break;
      case 4:
        image = DrawUtils.loadImage(55, 21);
        break;
      case 5:
      case 11:
      case 17:
      case 23:
      case 29:
      default:
        break;
      case 6:
        image = DrawUtils.loadImage(56, 22);
        break;
      case 7:
        image = DrawUtils.loadImage(57, 22);
        break;
      case 8:
        image = DrawUtils.loadImage(58, 22);
        break;
      case 9:
        image = DrawUtils.loadImage(59, 22);
        break;
      case 10:
        image = DrawUtils.loadImage(60, 22);
        break;
      case 12:
        image = DrawUtils.loadImage(61, 23);
        break;
      case 13:
        image = DrawUtils.loadImage(62, 23);
        break;
      case 14:
        image = DrawUtils.loadImage(63, 23);
        break;
      case 15:
        image = DrawUtils.loadImage(64, 23);
        break;
      case 16:
        image = DrawUtils.loadImage(65, 23);
        break;
      case 18:
        image = DrawUtils.loadImage(66, 24);
        break;
      case 19:
        image = DrawUtils.loadImage(67, 24);
        break;
      case 20:
        image = DrawUtils.loadImage(68, 24);
        break;
      case 21:
        image = DrawUtils.loadImage(69, 24);
        break;
      case 22:
        image = DrawUtils.loadImage(70, 24);
        break;
      case 24:
        image = DrawUtils.loadImage(71, 25);
        break;
      case 25:
        image = DrawUtils.loadImage(72, 25);
        break;
      case 26:
        image = DrawUtils.loadImage(73, 25);
        break;
      case 27:
        image = DrawUtils.loadImage(74, 25);
        break;
      case 28:
        image = DrawUtils.loadImage(75, 25);
    }

    return image;
  }
}
