/*
 * Keeps the program's shared images in static fields, loading each through Utils.loadImage, mostly
 * on first use, and reusing it afterwards; it also draws single frames cut from sprite sheets.
 * loadCoreImages also builds stringOffsets, the index that getMessage, getCurrentText and nextText
 * use to walk the text ids in stringTable through a cursor they share. Calls need an order:
 * loadCoreImages before getMessage, loadSecondaryImages before drawPulse, selectTileset before
 * drawTile, and loadSet with a nonzero param before frameWidth and frameHeight are read.
 * getLevelImage and loadLoadingImage load a fresh image on each call instead of caching it.
 */
package com.obmebex;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameView  {

   public static Image barImage;
   public static Image buttonImage;
   public static Image spriteSheet;
   public static Image hitImage;
   public static Image coinImage;
   public static Image hudImage;
   public static Image paddleImage;
   public static Image pickupImage;
   public static Image digitsImage;
   public static Image tileImage;
   public static Image spriteImage;
   public static Image glowImage;
   public static Image bulletImage;
   public static Image arrowImage;
   public static Image dotImage;
   public static Image sparkImage;
   public static Image burstImage;
   private static Image numbersImage;
   private static int numbersHeight;
   private static int numbersFrameWidth;
   public static Image loadingImage = null;
   public static Image[] animationFrames;
   public static Image shadowImage;
   public static Image progressImage;
   public static Image backgroundImage;
   public static Image gridImage;
   public static Image characterImage;
   /**
    * Size of one cell of characterImage, set only by loadSet with a nonzero param;
    * LevelState.drawFrame uses it to center bursts.
    */
   public static int frameWidth;
   public static int frameHeight;
   public static Image overlayImage;
   public static Image panelImage;
   /**
    * First tileset frame for normal and for highlighted tiles, chosen by selectTileset; drawTile
    * adds the tile index to one of them.
    */
   private static int baseFrame;
   private static int highlightFrame;
   public static Image tilesetImage;
   public static Image wideImage;
   public static Image wideAltImage;
   public static Image wheelImage;
   public static Image wheelHighlight;
   public static Image frameA;
   public static Image frameB;
   public static Image frameC;
   public static Image pad;
   public static Image ui;
   public static Image overlay;
   public static Image image;

   /**
    * Frame order for drawPulse: the three frames of numbersImage played forward and then back, so
    * the motion reverses without showing an end frame twice in a row.
    */
   private static int[] animationCycle = { 0, 1, 2, 1 };

   /**
    * Cursor shared by getMessage, getCurrentText and nextText: the start of the current entry in
    * stringTable and the position inside that entry.
    */
   private static int currentStringIndex;
   private static int currentStringOffset;
   /**
    * Start index in stringTable of each entry, built once by loadCoreImages and null until then.
    */
   private static int[] stringOffsets = null;
   // text ids grouped into entries, each entry terminated by -1
   private static int[] stringTable = {
         0x24, 0x25, 0xffffffff, 0x26,
         0x27, 0xffffffff, 0x28, 0xffffffff, 0x29, 0x2a, 0xffffffff, 0xffffffff, 0x2b,
         0xffffffff, 0x2c, 0xffffffff, 0x2d, 0xffffffff, 0x2e, 0xffffffff, 0x2f, 0xffffffff, 0x30, 0xffffffff, 0x31, 0xffffffff,
         0x32, 0xffffffff, 0x33, 0xffffffff, 0x34, 0xffffffff, 0x35, 0xffffffff, 0x36, 0xffffffff, 0xffffffff, 0x37,
         0xffffffff, 0x38, 0xffffffff, 0x39, 0x3a, 0x3b, 0xffffffff, 0x3c, 0x3d, 0x3d, 0xffffffff, 0x3f, 0xffffffff, 0x40,
         0xffffffff, 0xffffffff, 0x53, 0xffffffff, 0x54, 0xffffffff, 0x55, 0xffffffff, 0x56, 0xffffffff, 0x57, 0xffffffff, 0x58,
         0xffffffff, 0x59, 0xffffffff, 0x5a, 0xffffffff, 0x5b, 0xffffffff, 0x83, 0xffffffff, 0x62, 0xffffffff, 0x63, 0x64, 0x65,
         0x66, 0xffffffff, 0x67, 0x68, 0xffffffff, 0xffffffff, 0x69, 0x6a, 0x6b, 0x6c, 0x6d, 0xffffffff, 0x6e, 0x6f, 0x70,
         0xffffffff, 0x71, 0x72, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0x3c, 0xffffffff, 0x3d, 0xffffffff, 0x3d,
         0xffffffff
   };
   /**
    * wasLoading and loadStartTime limit how often loadLoadingImage triggers garbage collection
    * after a failed load.
    */
   private static boolean wasLoading;
   private static long loadStartTime;

   public static void loadCoreImages() {
      int i;
      // Built only once. 0xffffffff is -1 as an int and every other id is positive, so counting
      // the negative values counts the entries.
      if (stringOffsets == null) {
         int markerCount = 0;
         i = 0;
         while (i < stringTable.length) {
            if (stringTable[i] < 0) {
               markerCount++;
            }
            i++;
         }

         stringOffsets = new int[markerCount];
         // Each pass records where an entry starts, then steps past its closing marker. For the
         // table's start 0x24, 0x25, -1, 0x26, 0x27, -1, 0x28, -1 the offsets are 0, 3, 6; an
         // entry made of a marker alone starts on that marker. The table must end with a marker,
         // or the inner scan would run past its end.
         int markerIndex = i = 0;
         while (i < markerCount) {
            stringOffsets[i++] = markerIndex;
            while (stringTable[markerIndex++] >= 0) {
            }
         }

      }
      arrowImage = Utils.loadImage(0x20, 0xa);
      dotImage = Utils.loadImage(0x1e, 0xa);

      loadBackground();
      gridImage = Utils.loadImage(0x1c, 0xa);
      // DialogBox.timer gets half the height of barImage; for example, a height of 20 gives 10.
      DialogBox.timer  = (barImage = Utils.loadImage(0x21, 0xa)).getHeight() >> 1;
   }

   /**
    * With param 0, only sets 9 and 12 load anything and report true; any other set returns false
    * with nothing loaded. Any nonzero param ignores set, reloads both wide images on every call,
    * loads the rest only where still null, and returns true.
    */
   public static boolean loadSet(int set, int param) {
      if (param == 0) {
         switch (set) {
            case 9:
               loadBackground();
               break;
            case 12:
               panelImage = Utils.loadImage(0x1f, 0xa);
               break;
            default:
               return false;
         }
         return true;
      }

      wideImage = Utils.loadImage(0x4e, 0x14);
      wideAltImage = Utils.loadImage(0x4f, 0x14);
      if (bulletImage == null) {
         bulletImage = Utils.loadImage(0x2a, 0xc);
      }

      if (glowImage == null) {
         glowImage = Utils.loadImage(0x2b, 0xc);
      }

      if (digitsImage == null) {
         digitsImage = Utils.loadImage(0x2c, 0xc);
      }

      if (sparkImage == null) {
         sparkImage = Utils.loadImage(0x2d, 0xc);
      }

      if (hudImage == null) {
         hudImage = Utils.loadImage(0x2e, 0xc);
      }

      if (paddleImage == null) {
         paddleImage = Utils.loadImage(0x2f, 0xc);
      }

      if (pickupImage == null) {
         pickupImage = Utils.loadImage(0x30, 0xc);
      }

      if (characterImage == null) {
         characterImage = Utils.loadImage(0x31, 0xc);
      }

      if (burstImage == null) {
         burstImage = Utils.loadImage(0x32, 0xc);
      }

      loadBackground();
      if (hitImage == null) {
         hitImage = Utils.loadImage(0x28, 0xa);
      }

      if (panelImage == null) {
         panelImage = Utils.loadImage(0x1f, 0xa);
      }
      // The character image is a grid of 3 columns by 4 rows. This line relies on characterImage having
      // loaded.
      frameWidth = characterImage.getWidth() / 3;
      // With the line above, a 96 by 128 sheet gives cells of 32 by 32.
      frameHeight = characterImage.getHeight() / 4;
      return true;
   }

   public static void loadSecondaryImages() {
      if (loadingImage == null) {
         loadingImage = Utils.loadImage(0x33, 0x12);
      }

      if (numbersImage == null) {
         numbersImage = Utils.loadImage(0x23, 0xa);
      }
      // Measured on every call, even when numbersImage was already loaded. The sheet holds three
      // frames side by side, so a 60 pixel wide image gives 20 pixel frames for drawPulse.
      numbersHeight = numbersImage.getHeight();
      numbersFrameWidth = numbersImage.getWidth() / 3;

      if (overlayImage == null) {
         overlayImage = Utils.loadImage(0x27, 0xa);
      }

      if (coinImage == null) {
         coinImage = Utils.loadImage(0x16, 0xa);
      }

      // The array is created and filled in one pass, and only when it is missing.
      if (animationFrames == null) {
         animationFrames = new Image[5];
         animationFrames[0] = Utils.loadImage(0x17, 0xa);
         animationFrames[1] = Utils.loadImage(0x18, 0xa);
         animationFrames[2] = Utils.loadImage(0x19, 0xa);
         animationFrames[3] = Utils.loadImage(0x1a, 0xa);
         animationFrames[4] = Utils.loadImage(0x1b, 0xa);
      }

      if (shadowImage == null) {
         shadowImage = Utils.loadImage(0x22, 0xa);
      }

      if (progressImage == null) {
         progressImage = Utils.loadImage(0x24, 0xa);
      }

   }

   /**
    * First frame of the loading screen: loads the two wheel images drawn on the later frames.
    */
   public static void drawIntro() {
      wheelImage = Utils.loadImage(0x10, 0x4);
      wheelHighlight = Utils.loadImage(0x0, 0x0);
   }

   /**
    * Loads one step per call; returns false once there is no step left. The param is not used.
    */
   public static boolean hasFrame(int step, int param) {
      // Only step 0 does work: it loads spriteSheet once and still reports true on later calls
      // with step 0.
      if (step != 0) {
         return false;
      }

      if (spriteSheet == null) {
         spriteSheet = Utils.loadImage(0x25, 0xa);
      }
      return true;
   }

   /**
    * Shared by loadCoreImages and both paths of loadSet; the null check makes repeat calls free.
    */
   private static void loadBackground() {
      if (backgroundImage == null) {
         backgroundImage = Utils.loadImage(0x1d, 0xa);
      }

   }

   /**
    * Chooses the frame ranges for a tileset number and reloads the tileset sheet, an 8 by 8 grid
    * of 64 frames, on every call. Sets 3 and 4 use the same ranges, and any other number keeps the
    * previous ranges. The cell size is written into LevelState; for example, a 256 by 176 sheet
    * gives 32 by 22.
    */
   public static void selectTileset(int set) {
      Image sprite;
      switch (set) {
         case 0:
            baseFrame = 0;
            highlightFrame = 32;
            break;
         case 1:
            baseFrame = 8;
            highlightFrame = 39;
            break;
         case 2:
            baseFrame = 14;
            highlightFrame = 45;
            break;
         case 3:
            baseFrame = 20;
            highlightFrame = 51;
            break;
         case 4:
            baseFrame = 20;
            highlightFrame = 51;
            break;
         default:
            break;
      }
      tilesetImage = Utils.loadImage(0x29, 0xb);
      sprite = tilesetImage;
      LevelState.cellWidth = sprite.getWidth() / 8;
      LevelState.cellHeight = sprite.getHeight() / 8;
   }

   public static void drawTile(Graphics g, int tileIndex, int screenX, int screenY, boolean isActive) {
      // tileIndex counts from 1, so index 1 is the first frame of the range. Example: after
      // selectTileset(1), an active tile 3 gives 39 + 3 - 1 = 41.
      int frame = (isActive ? highlightFrame : baseFrame) + tileIndex - 1;

      // Masking wraps the frame into 0 to 63, so an out-of-range sum still lands inside the 8 by 8
      // sheet.
      frame &= 0x3f;

      // Frame 41 sits in column 41 & 7 = 1 and row 41 >> 3 = 5; the source rectangle is that cell
      // scaled by the cell size from selectTileset.
      int col = frame & 7;
      int row = frame >> 3;
      Utils.drawImageRegion(g, tilesetImage, screenX, screenY, col * LevelState.cellWidth, row * LevelState.cellHeight,
            LevelState.cellWidth, LevelState.cellHeight);
   }

   public static void drawPulse(Graphics g, int screenX, int screenY) {
      // Each step of animationCycle lasts 100 ms and the whole cycle 400 ms. At 1234 ms the step
      // is 12 % 4 = 0, giving frame 0; at 1350 ms it is 13 % 4 = 1, giving frame 1.
      int frame = animationCycle[(int) (System.currentTimeMillis() / 100 % animationCycle.length)];

      Utils.drawImageRegion(g,numbersImage, screenX, screenY, frame * numbersFrameWidth,  0, numbersFrameWidth,numbersHeight);
   }

   public static void drawProgressStep(Graphics g, int screenX, int screenY, int step) {
      // progressImage holds three frames side by side and step picks one of them; the sizes are
      // measured on each call rather than cached.
      int frameWidth = Utils.imageWidth(progressImage) / 3;
      int frameHeight = Utils.imageHeight(progressImage);
      Utils.drawImageRegion(g, progressImage, screenX, screenY, frameWidth * step, 0, frameWidth, frameHeight);
   }

   /**
    * Points the shared cursor at the start of entry index and returns its first text, and nextText
    * then walks the rest. An index past the last entry returns a text holding the index instead of
    * doing a lookup.
    */
   public static String getMessage(int index, int channel) {
      if (index >= stringOffsets.length) {
         return new StringBuffer("texte hors range id:").append(index).toString();
      } else {
         currentStringIndex = stringOffsets[index];
         currentStringOffset = 0;
         return getCurrentText();
      }
   }

   public static String getCurrentText() {
      // Reads the id under the cursor and hands it to GameScreen.fontMap for the text, leaving the
      // cursor unchanged.
      int textId = stringTable[currentStringOffset + currentStringIndex];
      return GameScreen.fontMap.decode(textId);
   }

   public static String nextText() {
      // Looks one id ahead without moving. A marker ends the entry, so nextText returns null and
      // keeps returning null on later calls. For entry 0 (0x24, 0x25), getMessage gives the text
      // for 0x24, the first nextText the text for 0x25, and the second null.
      int i = currentStringIndex + currentStringOffset + 1;
      if (stringTable[i] < 0)
         return null;
      int textId = stringTable[++currentStringOffset + currentStringIndex];
      return GameScreen.fontMap.decode(textId);
   }

   public static Image loadLoadingImage(int resourceId, int assetId) {
      // A successful load resets the throttle. The first failure runs Utils.collectGarbage and
      // notes the time, and failures within the next 10 seconds skip it. The first failure after
      // that only clears the flag, so the one after it collects again. Example: failures at 0,
      // 5000 and 10001 ms collect once, then clear the flag, and a fourth failure collects.
      Image image = Utils.loadImage(0x33, 0x12);
      if (image != null) {
         wasLoading = false;
      } else {
         long currentTime = System.currentTimeMillis();
         if (wasLoading) {
            if (currentTime - loadStartTime > 10000L) {
               wasLoading = false;
            }
         } else {
            Utils.collectGarbage();
            wasLoading = true;
            loadStartTime = currentTime;
         }
      }
      return image;
   }

   /**
    * Levels come in groups of five: 0-4, 6-10, 12-16, 18-22 and 24-28, each group with its own
    * second argument and consecutive first arguments. Any other level, including 5, 11, 17, 23 and
    * anything outside 0-28, returns null, so callers must handle null.
    */
   public static Image getLevelImage(int level) {
      Image image = null;
      switch (level) {
         case 0:
            image = Utils.loadImage(0x34, 0x15);
            break;
         case 1:
            image = Utils.loadImage(0x35, 0x15);
            break;
         case 2:
            image = Utils.loadImage(0x36, 0x15);
            break;
         case 3:
            image = Utils.loadImage(0x37, 0x15);
            break;
         case 4:
            image = Utils.loadImage(0x38, 0x15);
            break;
         case 6:
            image = Utils.loadImage(0x39, 0x16);
            break;
         case 7:
            image = Utils.loadImage(0x3a, 0x16);
            break;
         case 8:
            image = Utils.loadImage(0x3b, 0x16);
            break;
         case 9:
            image = Utils.loadImage(0x3c, 0x16);
            break;
         case 10:
            image = Utils.loadImage(0x3d, 0x16);
            break;
         case 12:
            image = Utils.loadImage(0x3e, 0x17);
            break;
         case 13:
            image = Utils.loadImage(0x3f, 0x17);
            break;
         case 14:
            image = Utils.loadImage(0x40, 0x17);
            break;
         case 15:
            image = Utils.loadImage(0x41, 0x17);
            break;
         case 16:
            image = Utils.loadImage(0x42, 0x17);
            break;
         case 18:
            image = Utils.loadImage(0x43, 0x18);
            break;
         case 19:
            image = Utils.loadImage(0x44, 0x18);
            break;
         case 20:
            image = Utils.loadImage(0x45, 0x18);
            break;
         case 21:
            image = Utils.loadImage(0x46, 0x18);
            break;
         case 22:
            image = Utils.loadImage(0x47, 0x18);
            break;
         case 24:
            image = Utils.loadImage(0x48, 0x19);
            break;
         case 25:
            image = Utils.loadImage(0x49, 0x19);
            break;
         case 26:
            image = Utils.loadImage(0x4a, 0x19);
            break;
         case 27:
            image = Utils.loadImage(0x4b, 0x19);
            break;
         case 28:
            image = Utils.loadImage(0x4c, 0x19);
            break;
         default:
            break;
      }
      return image;
   }
}
