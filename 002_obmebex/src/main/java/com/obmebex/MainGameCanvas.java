/*
 * Runs the application's screens as a state machine driven by frames. Each render call applies any
 * pending state change, chooses the next state from timers or menu events, paints the current
 * state and frees what the state being left held. It then draws the softkeys and the intro text
 * line and checks for a pause request. The state and nextState fields are shared by render and
 * applyNextState, with -1 in nextState meaning no change; entry work happens in applyNextState and
 * exit work in render. Key presses come in through onKeyPressed and are sampled once per frame
 * into prevKeyCode and prevMappedKey, which the softkey and intro checks read. Static helpers load
 * images, the label table for a language and the list of language codes from resources, and the
 * font and text panel are built when the first logo state ends.
 */
package com.obmebex;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainGameCanvas extends BaseCanvas {
   /**
    * Set last in the constructor; render does nothing while it is false, so no frame runs before
    * the first state has been entered.
    */
   private static boolean ready;
   /**
    * Current screen state; the start-up screens follow the chain 1, 11, 0, then 6 or 7, then 7,
    * then 5 and finally the menu state 4, from which the game state 2 is entered.
    */
   private static int state;
   /**
    * State to enter on the next applyNextState call, or -1 for none; render overwrites it every
    * frame with the value its transition switch picks.
    */
   private static int nextState;
   /**
    * State that was active when the pause menu opened; the resume event returns to the game only
    * when this is 2.
    */
   private static int previousState;
   public static int screenWidth;
   public static int screenHeight;
   public static int lastScreenHeight;
   public static int prevKeyCode;
   /**
    * prevMappedKey holds a mapped key for exactly one frame, because render clears mappedKey right
    * after copying it here.
    */
   public static int prevMappedKey;
   private static int keyCode;
   /**
    * Written only while keyPending is true, so it holds the first key pressed after the last state
    * change or resetKeyState call.
    */
   private static int mappedKey;
   private static boolean keyPending;
   public static int spareCounter;
   /**
    * Frames spent in the current state, used by the timed logo states; reset on entering states 0,
    * 1, 5 and 11.
    */
   private static int stateFrames;
   public static int frameCount;
   private static Image splashImage;
   private static Image logoImage;
   public static BitmapFont fontMap;
   private static Image softkeyImage;
   /**
    * Width of one cell of the softkey strip, which holds four cells side by side.
    */
   public static int softkeyWidth;
   public static int softkeyHeight;
   /**
    * Cell index into the softkey strip, or -1 when that side has no softkey.
    */
   private static int leftSoftkey;
   private static int rightSoftkey;
   private static int savedLeftSoftkey;
   private static int savedRightSoftkey;
   /**
    * 0 when the WAP-LINK property is absent, 1 when it equals no in any letter case, 2 when it
    * holds another value, which baseUrl then stores.
    */
   public static int wapLinkMode;
   public static String baseUrl;
   private static boolean languageDetected;
   private static boolean pausePending;
   public static boolean paused;
   private static ObmeBex midlet;
   static boolean gameStarted;
   public static boolean keyReceived;
   public static boolean optionFlag;
   /**
    * Source x of the softkey cell drawn in the last frame, or -1 when none was drawn; the softkey
    * press checks require it.
    */
   private static int leftSoftkeyX;
   private static int rightSoftkeyX;
   public static ListPanel textPanel;
   private GameCanvas gameScreen;
   public static int lastCommand;
   /**
    * Set by pause and resume while the menu is shown after a game has started; render then resets
    * the scene once, at the end of its next frame.
    */
   private static boolean resetPending;
   private static int scrollOffsetX;
   private static int scrollOffsetY;
   public static int[][][] frameSequences;
   public static String languageCode;
   public static boolean musicOn;
   public static boolean demoMode;
   public static boolean[] languageEnabled;
   public static int[] languageStates;
   public static int[] languageFlags;
   public static int[][] labelStatus;
   public static String[][] labelText;
   public static String lastError;
   public static int hudMode;
   public static String[] labels;
   private static Vector langLines;
   private static int langLineCount;
   public static String[] languageCodes;
   /**
    * The intro line shows while this is true; introStage is 1 while it shows and becomes 2 once
    * the key in introTarget has been pressed.
    */
   private static boolean introActive;
   private static boolean introFramed;
   private static boolean introBlinks;
   private static boolean introScrolls;
   private static int introLabel;
   private static int lastIntroLabel;
   private static int introTarget;
   private static int introStage;
   /**
    * Pixels the scrolling text has moved left; it wraps to 0 once the text has crossed the clip
    * width plus its own width, scrollRange.
    */
   private static int scrollPos;
   private static int scrollRange;
   public static int[] shuffleOrder;
   public static int[] shuffleWeights;

   /**
    * Order matters: nextState 1 is applied at once, so state already holds the logo state and its
    * image is loaded before ready lets render run.
    */
   public MainGameCanvas(ObmeBex app) {
      super(app);
      midlet = app;
      com.obmebex.ResourceLoader.init(0);
      DrawUtils.initSeeds();
      pausePending = false;
      paused = false;
      canvas.setFullScreenMode(true);
      this.updateScreenSize();
      // No softkeys are shown during the logo states.
      setSoftkeys(-1, -1);
      prevKeyCode = 0;
      prevMappedKey = 0;
      keyPending = false;
      keyCode = 0;
      mappedKey = 0;
      musicOn = false;
      nextState = 1;
      stateFrames = 0;
      this.applyNextState();
      ready = true;
   }

   public static void setDisplayMode() {
      canvas.setMode(70, 1);
   }

   /**
    * Flushes and also requests the pause menu, which render opens on the next frame spent in the
    * game state.
    */
   public static void flushDisplay() {
      canvas.flush();
      pausePending = true;
   }

   /**
    * The same flush, without requesting a pause.
    */
   public static void clearDisplay() {
      canvas.flush();
   }

   public final void updateScreenSize() {
      screenWidth = canvas.getWidth();
      screenHeight = canvas.getHeight();
   }

   /**
    * Reads the WAP-LINK application property; any exception becomes a null result, which
    * initResources treats as an absent property.
    */
   private static String getWapLink() {
      try {
         return midlet.getAppProperty("WAP-LINK");
      } catch (Exception e) {
         (new StringBuffer()).append("getGMG ").append(e.toString()).toString();
         return null;
      }
   }

   /**
    * Joins name and version as the name, a line break, V and the version; an absent property shows
    * up as the text null, while an exception gives the fixed fallback string.
    */
   public static String getAppInfo() {
      try {
         String name = midlet.getAppProperty("MIDlet-Name");
         String version = midlet.getAppProperty("MIDlet-Version");
         return (new StringBuffer()).append(name).append("\n").append("V").append(version).toString();
      } catch (Exception e) {
         return "00.00.00";
      }
   }

   public static boolean openUrl(String url) {
      try {
         midlet.platformRequest((new StringBuffer()).append("http://").append(url).toString());
         midlet.exitApp();
      } catch (Exception e) {
         (new StringBuffer()).append("goToMidp2Link ").append(e.toString()).toString();
         midlet.exitApp();
      }

      return true;
   }

   /**
    * Stores the raw key and, for the first press since keyPending was set, also the mapped key;
    * the digit keys 2, 4, 5, 6 and 8 are turned into negative codes in both.
    */
   public final void onKeyPressed(int key) {
      keyCode = key;
      keyReceived = true;
      if (keyPending) {
         mappedKey = key;
         keyPending = false;
         // number keys act as a directional pad
         switch(key) {
         case 50:
            mappedKey = -1;
            break;
         case 52:
            mappedKey = -3;
            break;
         case 53:
            mappedKey = -5;
            break;
         case 54:
            mappedKey = -4;
            break;
         case 56:
            mappedKey = -2;
         }
      }

      // keyCode gets the same digit mapping on every press, whatever keyPending holds; any other
      // key is kept unchanged.
      switch(key) {
      case 50:
         keyCode = -1;
         return;
      case 52:
         keyCode = -3;
         return;
      case 53:
         keyCode = -5;
         break;
      case 54:
         keyCode = -4;
         return;
      case 56:
         keyCode = -2;
         return;
      default:
      }

   }

   public final void onShow() {
   }

   /**
    * Clears the current key and arms keyPending, so the next press is also captured in mappedKey.
    */
   public final void resetKeyState() {
      keyReceived = false;
      keyCode = 0;
      keyPending = true;
   }

   public final void onHide() {
   }

   public static void clearKeyReceived() {
      keyReceived = false;
   }

   public final void onDestroy() {
   }

   public final void onFocusGained() {
   }

   /**
    * Acts only while the menu is shown after a game has started; the scene reset is deferred to
    * the end of the next render rather than done here.
    */
   public final void onPauseGame() {
      if (state == 4 && gameStarted) {
         resetPending = true;
         scrollOffsetX = 0;
         scrollOffsetY = 0;
      }

   }

   /**
    * Also sets pausePending, so the pause menu opens on the next frame if the game state is
    * running.
    */
   public final void onResumeGame() {
      SceneManager.resetScene();
      if (state == 4 && gameStarted) {
         resetPending = true;
         scrollOffsetX = 0;
         scrollOffsetY = 0;
      }

      pausePending = true;
   }

   /**
    * Runs one frame in this order: sample keys, apply the pending state, choose the next state,
    * paint, release the state being left, draw softkeys, draw the intro line, check for a pause
    * and count the frame.
    */
   public final void render(Graphics gfx) {
      if (ready) {
         screenWidth = canvas.getWidth();
         lastScreenHeight = screenHeight = canvas.getHeight();
         // Keys are taken before applyNextState because it zeroes prevMappedKey; on a frame that
         // changes state, no key press is seen.
         prevMappedKey = mappedKey;
         prevKeyCode = keyCode;
         mappedKey = 0;
         this.applyNextState();
         int next;
         switch(state) {
         case 0:
            // Example: after 56 frames, screen 6 is chosen, or screen 7 directly when
            // detectLanguage returned true.
            next = stateFrames >= 56 ? (languageDetected ? 7 : 6) : -1;
            break;
         case 1:
            next = stateFrames >= 2 ? 11 : -1;
            break;
         case 2:
            // The game screen decides where to go next through handleBack.
            next = this.gameScreen.handleBack();
            break;
         case 3:
            next = 1;
            break;
         case 4:
            int event;
            // Each MenuScreen event number selects an action; -1 means there was no event this
            // frame.
            if ((event = MenuScreen.pollEvent()) != -1) {
               pausePending = false;
               switch(event) {
               case 100:
                  lastCommand = 100;
                  // Cursor entry 1 opens menu 13 and stays in the menu; any other entry resets
                  // GameData and starts a new game through state 2.
                  if (MenuScreen.cursorIndex == 1) {
                     MenuScreen.busy = true;
                     MenuScreen.initScreen(13);
                     MenuScreen.enterMenu(13);
                     next = 4;
                  } else {
                     GameData.reset();
                     DrawUtils.runGc();
                     next = 2;
                  }
                  break;
               case 101:
                  lastCommand = 101;
                  // Sets the option values to their start and enters state 2, whose entry starts a
                  // game.
                  Options.mode = 10;
                  GameData.selectedIndex = 0;
                  Options.cursor = 0;
                  Options.value = 0;
                  DrawUtils.runGc();
                  next = 2;
                  break;
               case 102:
                  // Leaves a running game: stopGame is called directly because state stays 4, and
                  // the release step below has no case for 4.
                  paused = false;
                  nextState = 2;
                  MenuScreen.busy = false;
                  MenuScreen.initScreen(1);
                  MenuScreen.enterMenu(1);
                  GameData.resetProgress();
                  this.stopGame();
                  next = 2;
                  break;
               default:
                  next = -1;
                  break;
               case 131:
                  midlet.exitApp();
                  next = -1;
                  break;
               case 133:
                  // Resume from the pause menu: paused stays true, so applyNextState skips
                  // startGame and the existing game screen continues with the saved softkeys
                  // restored.
                  paused = true;
                  if (previousState == 2) {
                     nextState = 2;
                     state = 2;
                     restoreSoftkeys();
                     next = 2;
                  } else {
                     next = -1;
                  }
                  break;
               case 134:
                  paused = false;
                  nextState = 4;
                  // state is set to 2 so that the release step below calls stopGame for the
                  // running game; busy keeps applyNextState from replacing the statistics menu
                  // with menu 0.
                  state = 2;
                  MenuScreen.busy = true;
                  MenuScreen.initScreen(1);
                  MenuScreen.enterMenu(1);
                  MenuScreen.showStatistics();
                  next = 4;
                  break;
               case 136:
                  // Back to the menu; here stopGame is called directly and state stays 4.
                  paused = false;
                  nextState = 4;
                  state = 4;
                  this.stopGame();
                  next = 4;
                  break;
               case 137:
                  GameData.reset();
                  Options.apply();
                  next = 2;
               }
            } else {
               next = -1;
            }
            break;
         case 5:
            // Left only after the intro key has ended the intro, in the check near the end of this
            // method.
            next = introStage == 2 ? 4 : -1;
            break;
         case 6:
            next = MenuScreen.pollEvent() != -1 ? 7 : -1;
            break;
         case 7:
            next = MenuScreen.pollEvent() != -1 ? 5 : -1;
            break;
         case 8:
            next = -1;
            break;
         case 11:
            // stateFrames grows by two per frame in this state, once in its paint case and once at
            // the end of render, so this test passes after 29 frames.
            next = stateFrames > 56 ? 0 : -1;
            break;
         default:
            next = -1;
         }

         nextState = next;
         switch(state) {
         case 1:
            DrawUtils.setColor(gfx, 0);
            DrawUtils.fillStripe(gfx, 0, 0, canvas.getWidth(), canvas.getHeight());
            DrawUtils.drawImageHalfCentered(gfx, logoImage, canvas.getWidth(), canvas.getHeight());
            break;
         case 2:
            this.gameScreen.paint(gfx);
            break;
         case 4:
            MenuScreen.paint(gfx);
            break;
         case 5:
            gfx.setColor(0);
            gfx.fillRect(0, 0, screenWidth, screenHeight);
            DrawUtils.drawImage(gfx, splashImage, (screenWidth - DrawUtils.imageWidth(splashImage)) / 2, (screenHeight - DrawUtils.imageHeight(splashImage)) / 2);
            // The top bar sits 1% of the height below the top edge, e.g. y 2 on a 220 pixel
            // screen.
            int topY = screenHeight / 100;
            DrawUtils.drawImageCenteredX(gfx, MenuScreen.topBarImage, screenWidth, topY);
            break;
         case 6:
            MenuScreen.paint(gfx);
            break;
         case 7:
            MenuScreen.paint(gfx);
            break;
         case 11:
            DrawUtils.setColor(gfx, 0);
            DrawUtils.fillStripe(gfx, 0, 0, canvas.getWidth(), canvas.getHeight());
            DrawUtils.drawImageHalfCentered(gfx, logoImage, canvas.getWidth(), canvas.getHeight());
            ++stateFrames;
         }

         // release the resources of the state being left
         if (nextState != -1) {
            // While paused, nothing is released and the game screen gets one GameCanvas.update
            // call instead.
            if (paused) {
               if (this.gameScreen != null) {
                  GameCanvas.update();
               }
            } else {
               switch(state) {
               case 0:
                  logoImage = null;
                  break;
               case 1:
                  // Leaving the first logo state is where fonts, labels, softkeys and the textPanel
                  // get loaded. Every later state depends on them.
                  this.initResources();
                  MenuScreen.initScreen(6);
                  break;
               case 2:
                  this.stopGame();
                  break;
               case 5:
                  splashImage = null;
                  break;
               case 6:
                  LanguageManager.reload();
                  break;
               case 7:
                  setSoftkeys(-1, -1);
                  break;
               case 11:
                  logoImage = null;
                  stateFrames = 0;
                  break;
               case 12:
                  this.stopGame();
                  break;
               default:
                  break;
               }

               // Runs after every release step when not paused.
               DrawUtils.runGc();
            }
         }

         // Softkeys are never drawn in logo states 0 and 1; their x values are recomputed every
         // other frame, so a side cleared with setSoftkeys disappears on the next frame.
         if (state != 1 && state != 0) {
            leftSoftkeyX = -1;
            rightSoftkeyX = -1;
            if (leftSoftkey != -1 || rightSoftkey != -1) {
               if (leftSoftkey != -1) {
                  // Source x in the strip is the cell index times the cell width, e.g. index 2
                  // with 16 pixel cells reads from x 32.
                  leftSoftkeyX = leftSoftkey * softkeyWidth;
               }

               if (rightSoftkey != -1) {
                  rightSoftkeyX = rightSoftkey * softkeyWidth;
               }

               // Both cells sit 2 pixels above the bottom edge; the left softkey's cell is drawn
               // at the right edge and the right softkey's cell at x 2.
               int keyY = screenHeight - softkeyHeight - 2;
               int keyX = screenWidth - softkeyWidth - 2;
               if (leftSoftkeyX != -1) {
                  DrawUtils.drawImageRegion(gfx, softkeyImage, keyX, keyY, leftSoftkeyX, 0, softkeyWidth, softkeyHeight);
               }

               if (rightSoftkeyX != -1) {
                  DrawUtils.drawImageRegion(gfx, softkeyImage, 2, keyY, rightSoftkeyX, 0, softkeyWidth, softkeyHeight);
               }
            }
         }

         if (state != 2) {
            // Outside the game state, the scene is marked inactive on every frame.
            SceneManager.active = false;
         }

         // The intro line is drawn only in states 2, 5 and 10 while introActive; introBlinks turns
         // on font blinking for this draw only.
         if ((state == 2 || state == 5 || state == 10) && introActive) {
            if (introBlinks) {
               fontMap.blinkEnabled = true;
            }

            if (introScrolls) {
               // scrolling text inside a bar at the bottom of the screen
               int halfWidth = screenWidth / 2 - (softkeyWidth + 20 + 4);
               int barWidth = DrawUtils.imageWidth(MenuScreen.bottomBarImage);
               int barHeight = DrawUtils.imageHeight(MenuScreen.bottomBarImage);
               if (halfWidth > barWidth - 40) {
                  halfWidth = barWidth - 40;
               }

               int barX = screenWidth / 2 - halfWidth;
               int barY = screenHeight - fontMap.lineHeight - 2 - 48;
               // The bar is built from the left halfWidth pixels of the image and its right
               // halfWidth pixels, so it can be narrower than the image.
               DrawUtils.drawImageRegion(gfx, MenuScreen.bottomBarImage, barX, barY, 0, 0, halfWidth, barHeight);
               DrawUtils.drawImageRegion(gfx, MenuScreen.bottomBarImage, barX + halfWidth, barY, barWidth - halfWidth, 0, halfWidth, barHeight);
               DrawUtils.saveClip(gfx);
               // The clip keeps the moving text inside the bar and is restored right after the
               // text is drawn.
               DrawUtils.setClipRect(gfx, barX, barY, halfWidth << 1, barHeight);
               // The text starts at the bar's right edge and moves 2 pixels left per frame.
               fontMap.drawStringAt(gfx, introLabel, barX + (halfWidth << 1) - scrollPos, barY, false);
               DrawUtils.restoreClip(gfx);
               scrollPos += 2;
               // With halfWidth 48 and text 100 pixels wide, the scroll restarts once scrollPos
               // exceeds 196, when the text has fully left the bar.
               if (scrollPos > (halfWidth << 1) + scrollRange) {
                  scrollPos = 0;
               }
            } else {
               fontMap.drawStringById(gfx, introLabel, 0, screenHeight - fontMap.lineHeight, screenWidth, screenHeight, introFramed);
            }

            fontMap.blinkEnabled = false;
            // When prevMappedKey equals introTarget (-5, as set on entering state 5), introStage
            // becomes 2 and state 5 then moves to the menu.
            if (introTarget != 0 && prevMappedKey == introTarget) {
               introStage = 2;
               introActive = false;
            }
         }

         if (state == 2) {
            boolean pauseRequested = false;
            // pausePending is set by flushDisplay and onResumeGame, so the game also drops into
            // the pause menu after a resume, not only on the right softkey.
            if (isRightSoftkeyPressed() || pausePending) {
               pauseRequested = true;
            }

            // The pause menu is entered directly, bypassing applyNextState: the game screen is
            // kept, its softkeys are saved for restoreSoftkeys and nextState is cleared, so no
            // transition is applied on the next frame.
            if (pauseRequested) {
               savedLeftSoftkey = leftSoftkey;
               savedRightSoftkey = rightSoftkey;
               previousState = state;
               nextState = -1;
               state = 4;
               MenuScreen.initScreen(10);
               MenuScreen.enterMenu(10);
               paused = true;
               SceneManager.resetScene();
               pausePending = false;
            }
         }

         ++stateFrames;
         ++frameCount;
         // The scene reset requested by pause or resume happens here, after the frame has been
         // drawn.
         if (resetPending) {
            resetPending = false;
            SceneManager.setScene(0, -1);
         }

      }
   }

   /**
    * Nothing happens while paused or when nextState is -1. Each case does the entry work of the
    * new state; then state is switched, all key values are cleared and keyPending is armed, so a
    * press from the old state does not reach the new one.
    */
   private void applyNextState() {
      if (paused) {
         return;
      }

      if (nextState == -1) {
         return;
      }

      DrawUtils.runGc();
      switch(nextState) {
      case 0:
         stateFrames = 0;
         break;
      case 1:
         logoImage = loadImage("/logo.png");
         stateFrames = 0;
         break;
      case 2:
         this.startGame();
         break;
      default:
         break;
      case 4:
         gameStarted = true;
         // Callers that already opened their own menu set busy, so the default menu 0 opens only
         // when it is false; the flag is cleared either way.
         if (!MenuScreen.busy) {
            MenuScreen.initScreen(0);
            MenuScreen.enterMenu(0);
         }

         MenuScreen.busy = false;
         break;
      case 5:
         splashImage = loadImage("/splash.png");
         MenuScreen.topBarImage = DrawUtils.loadImage(4, 4);
         stateFrames = 0;
         // The scroll position is kept when the same label is shown again and is reset only when
         // the label changes.
         if (30 != lastIntroLabel) {
            scrollPos = 0;
            introLabel = 30;
            lastIntroLabel = 30;
         }

         // The pixel width of the label text, used by the scroll wrap in render.
         scrollRange = fontMap.measureText(getLabel(introLabel).toCharArray());
         introTarget = -5;
         // The false assignments are overwritten just below. The values that take effect are
         // introFramed and introBlinks on, and introScrolls off.
         introFramed = false;
         introBlinks = false;
         introScrolls = false;
         introFramed = true;
         introBlinks = true;
         introActive = true;
         introStage = 1;
         setSoftkeys(-1, -1);
         break;
      case 6:
         MenuScreen.initScreen(6);
         MenuScreen.enterMenu(6);
         setSoftkeys(0, -1);
         break;
      case 7:
         MenuScreen.initScreen(7);
         MenuScreen.enterMenu(7);
         setSoftkeys(0, -1);
         break;
      case 11:
         stateFrames = 0;
         MenuScreen.initScreen(6);
         break;
      case 12:
         this.startGame();
      }

      state = nextState;
      nextState = -1;
      prevKeyCode = 0;
      prevMappedKey = 0;
      keyCode = 0;
      mappedKey = 0;
      keyPending = true;
      DrawUtils.runGc();
   }

   /**
    * A press counts only if that softkey was drawn in the last frame and its code reached
    * prevMappedKey, which holds it for one frame; the left side checks -7 and the right side -6.
    */
   public static boolean isLeftSoftkeyPressed() {
      return leftSoftkeyX != -1 && prevMappedKey == -7;
   }

   public static boolean isRightSoftkeyPressed() {
      return rightSoftkeyX != -1 && prevMappedKey == -6;
   }

   public final void onSuspend() {
   }

   /**
    * Creates a fresh game screen sized to the current screen. Clearing pausePending keeps an old
    * request from opening the pause menu at once, and gameStarted stays false until state 4 is
    * entered.
    */
   private void startGame() {
      DrawUtils.runGc();
      this.gameScreen = new GameCanvas();
      this.gameScreen.resetState(screenWidth, screenHeight);
      this.gameScreen.startGame();
      pausePending = false;
      gameStarted = false;
   }

   /**
    * Expects a game screen to exist; the reference is dropped so the collector can reclaim it.
    */
   private void stopGame() {
      this.gameScreen.release();
      this.gameScreen = null;
      DrawUtils.runGc();
   }

   /**
    * Returns null when the image cannot be created, so callers receive null rather than an
    * exception.
    */
   public static Image loadImage(String path) {
      try {
         return Image.createImage(path);
      } catch (Exception e) {
         (new StringBuffer()).append("loadPng ").append(e.toString()).toString();
         return null;
      }
   }

   public static void onIdle() {
   }

   public static void setSoftkeys(int left, int right) {
      leftSoftkey = left;
      rightSoftkey = right;
   }

   /**
    * Restores the pair saved when the pause menu opened.
    */
   static void restoreSoftkeys() {
      leftSoftkey = savedLeftSoftkey;
      rightSoftkey = savedRightSoftkey;
   }

   /**
    * Reads the labels for a language code from the resource /LG_ followed by the code. The old
    * labels are cleared first, so after a failed read labels is null or holds null entries, and
    * languageCode keeps the previous code.
    */
   public static void loadLabelLanguage(String code) {
      if (labels != null) {
         int count = labels.length;

         for(int i = 0; i < count; ++i) {
            labels[i] = null;
         }

         labels = null;
      }

      try {
         InputStream stream = ResourceLoader.openResource((new StringBuffer()).append("/LG_").append(code).toString());
         DataInputStream input = new DataInputStream(stream);
         // The count is a two-byte big-endian value, e.g. bytes 0x01 0x02 give 258 labels.
         int count = (input.read() & 255) << 8 | input.read() & 255;
         labels = new String[count];

         for(int i = 0; i < count; ++i) {
            labels[i] = readString(input);
         }

         input.close();
         languageCode = code;
         LanguageManager.reload();
      } catch (Exception e) {
         (new StringBuffer()).append("initLabelLanguage ").append(e.toString()).toString();
      }

   }

   /**
    * Reads a two-byte big-endian length, then one byte per character with no character decoding;
    * at the end of the stream each read gives -1, which becomes char 0xFFFF. Any exception gives
    * an empty string.
    */
   private static String readString(DataInputStream input) {
      try {
         StringBuffer buffer = new StringBuffer(256);
         int length = (input.read() & 255) << 8 | input.read() & 255;

         for(int i = 0; i < length; ++i) {
            buffer.append((char)input.read());
         }

         return new String(buffer);
      } catch (Exception e) {
         (new StringBuffer()).append("customReadString ").append(e.toString()).toString();
         return new String("");
      }
   }

   /**
    * An index out of range or a null table gives the text .?. instead of an exception; a slot left
    * null by a failed load is returned as null.
    */
   public static String getLabel(int index) {
      try {
         return labels[index];
      } catch (Exception e) {
         (new StringBuffer()).append("readLabel ").append(e.toString()).toString();
         return ".?.";
      }
   }

   /**
    * Splits /lang.ini into non-empty lines, with CR and LF as separators, so EN CR LF FR LF gives
    * two codes. Reading stops at a zero byte or at the end of the stream, and text after the last
    * line break is not stored.
    */
   private static void loadLanguageFile() {
      try {
         langLines = new Vector();
         InputStream stream = ResourceLoader.openResource("/lang.ini");
         StringBuffer buffer = new StringBuffer();

         int read;
         while((read = stream.read()) > 0) {
            if (read != 13 && read != 10) {
               buffer.append((char)read);
            } else if (buffer.length() != 0) {
               langLines.addElement(buffer.toString());
               buffer.delete(0, buffer.length());
            }
         }

         stream.close();
         languageCodes = new String[langLineCount = langLines.size()];

         for(int i = 0; i < langLineCount; ++i) {
            languageCodes[i] = new String((String)langLines.elementAt(i));
         }
      } catch (Exception e) {
         (new StringBuffer()).append("initFileLanguage ").append(e.toString()).toString();
         // After a failure the count is 1 although languageCodes may be null or hold no entry.
         langLineCount = 1;
      }

   }

   public static void resetIntro() {
      introActive = false;
      introStage = 0;
      introLabel = 0;
      // -1 makes the next entry into state 5 restart the scroll from 0.
      lastIntroLabel = -1;
      scrollPos = 0;
   }

   /**
    * Called when leaving state 1. Because of the outer catch, a failure in any step skips
    * everything after it, including the font and textPanel.
    */
   private void initResources() {
      try {
         languageDetected = false;
         languageCode = "EN";
         musicOn = false;
         demoMode = false;
         languageStates[0] = 1;
         languageStates[1] = 1;
         languageStates[2] = 1;
         languageFlags[0] = 1;
         languageFlags[1] = 1;
         languageFlags[2] = 1;
         languageEnabled[0] = true;
         languageEnabled[1] = true;
         languageEnabled[2] = true;

         // Fills the 3 by 5 tables allocated in the static block with status 0 and placeholder
         // text.
         for(int i = 0; i < 3; ++i) {
            for(int j = 0; j < 5; ++j) {
               labelStatus[i][j] = 0;
               labelText[i][j] = new String("........");
            }
         }

         languageDetected = LanguageManager.detectLanguage();
         GameData.reset();
         gameStarted = false;
         SceneManager.initScene();
         String wapLink = null;

         try {
            DrawUtils.runGc();
            wapLink = getWapLink();
         } catch (Exception e) {
            (new StringBuffer()).append("loadGmg ").append(e.toString()).toString();
         }

         if (wapLink != null) {
            if (wapLink.toLowerCase().equals("no")) {
               wapLinkMode = 1;
               baseUrl = new String("http://");
            } else {
               wapLinkMode = 2;
               baseUrl = new String(wapLink);
            }
         } else {
            wapLinkMode = 0;
            baseUrl = new String("http://");
         }

         MenuScreen.resetMenuData(wapLinkMode > 0);
         loadLanguageFile();
         loadLabelLanguage(languageCode);
         // A quarter of the strip width, e.g. a 64 pixel strip gives 16 pixel cells.
         softkeyWidth = DrawUtils.imageWidth(softkeyImage = loadImage("/softkey.png")) / 4;
         softkeyHeight = DrawUtils.imageHeight(softkeyImage);
         BitmapFont font = fontMap = new BitmapFont();
         String fontPath = "/font.bin";

         try {
            InputStream stream = ResourceLoader.openResource(fontPath);
            DataInputStream input = new DataInputStream(stream);
            font.loadFont(input);
            input.close();
            // Images the font data did not supply are loaded separately; the symbol image is also
            // split into four cells.
            if (font.frameImage == null) {
               font.frameImage = DrawUtils.loadImage(5, 4);
            }

            if (font.symbolImage == null) {
               font.symbolImage = loadImage("/softkey_help.png");
            }

            font.symbolWidth = DrawUtils.imageWidth(font.symbolImage) / 4;
            font.symbolHeight = DrawUtils.imageHeight(font.symbolImage);
            // indexOf gives -1 for any of these characters that the charset lacks.
            font.escapeChar = font.charset.indexOf("[");
            font.symbolCode1 = font.charset.indexOf("1");
            font.symbolCode2 = font.charset.indexOf("2");
            font.symbolCode3 = font.charset.indexOf("3");
            font.symbolCode4 = font.charset.indexOf("4");
            font.symbolCode5 = font.charset.indexOf("5");
         } catch (Exception e) {
            // A font load failure is kept in lastError while the rest of the setup continues.
            lastError = (new StringBuffer()).append("loadFontMap ").append(e.toString()).toString();
         }

         ListPanel panel = textPanel = new ListPanel();
         // Only slot 10 of the panel images is filled here.
         panel.images = new Image[11];
         panel.images[10] = DrawUtils.loadImage(3, 4);
         panel.borderColor = 4210752;
         panel.fillColor = 10526880;
         textPanel.visible = false;
      } catch (Exception e) {
         (new StringBuffer()).append("resetAll ").append(e.toString()).toString();
      }

   }

   /**
    * Builds a permutation of 0 to 24 with 25 swaps of randomly chosen pairs, after setting both
    * generator seeds to fixed values; a pair may pick the same slot twice, which leaves the order
    * unchanged for that step. Every weight starts at 100.
    */
   public static void initShuffleTables(int unused) {
      DrawUtils.seedA = 5678;
      DrawUtils.seedB = 1234;
      shuffleOrder = new int[25];
      shuffleWeights = new int[25];

      for(int i = 0; i < 25; ++i) {
         shuffleOrder[i] = i;
      }

      for(int i = 0; i < 25; ++i) {
         shuffleWeights[i] = 100;
      }

      int last = shuffleOrder.length - 1;

      // shuffle by swapping random pairs
      for(int i = 0; i < 25; ++i) {
         int first = DrawUtils.nextRandom(0, last);
         int second = DrawUtils.nextRandom(0, last);
         int swap = shuffleOrder[first];
         shuffleOrder[first] = shuffleOrder[second];
         shuffleOrder[second] = swap;
      }

   }

   static {
      ready = false;
      stateFrames = 0;
      splashImage = null;
      logoImage = null;
      softkeyImage = null;
      keyReceived = false;
      optionFlag = false;
      leftSoftkeyX = -1;
      rightSoftkeyX = -1;
      // Three groups of four sequences with eight entries each; within a group, the sequences
      // differ only in their last entry.
      frameSequences = new int[][][]{{{15, 11, 0, 24, 4, 17, 27, 32}, {15, 11, 0, 24, 4, 17, 27, 33}, {15, 11, 0, 24, 4, 17, 27, 34}, {15, 11, 0, 24, 4, 17, 27, 35}}, {{15, 11, 0, 24, 4, 17, 27, 32}, {15, 11, 0, 24, 4, 17, 27, 33}, {15, 11, 0, 24, 4, 17, 27, 34}, {15, 11, 0, 24, 4, 17, 27, 35}}, {{15, 11, 0, 24, 4, 17, 27, 32}, {15, 11, 0, 24, 4, 17, 27, 33}, {15, 11, 0, 24, 4, 17, 27, 34}, {15, 11, 0, 24, 4, 17, 27, 35}}};
      // Sized to match the loops in initResources: 3 entries, and tables of 3 by 5.
      languageEnabled = new boolean[3];
      languageStates = new int[3];
      languageFlags = new int[3];
      labelStatus = new int[3][5];
      labelText = new String[3][5];
      hudMode = 0;
      labels = null;
      introActive = false;
   }
}
