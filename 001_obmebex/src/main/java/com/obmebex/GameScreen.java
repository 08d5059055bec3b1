/*
 * Drives a MIDP game canvas as a numbered state machine. Once initialized, each paint call first
 * applies the state chosen on the previous frame. It then asks the current state's screen for the
 * next state and draws it. When a change was chosen, it runs the leave step for the old state. It
 * ends by drawing the softkey icons, an optional text dialog and, in play, a check for the pause
 * menu. Key events arrive through handleKey, which fills keyCode and a one-shot pendingKey that
 * paint copies into currentKey and prevKey at the start of each frame. All state is static, so
 * other screen classes read and write it directly, while startup loading of labels, font, softkey
 * art and preferences runs in resetAll.
 */
package com.obmebex;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends AbstractScreen {
   /**
    * Stays false until the constructor has finished, so paint draws nothing before the first state
    * is set up.
    */
   private static boolean initialized = false;
   /**
    * Number of the state being run and drawn: 1 and 11 show the logo, 0 waits, 6 and 7 are menu
    * screens, 5 shows the splash dialog, 4 is the menu run by MenuScreen2 and 2 is play run by a
    * MenuScreen instance.
    */
   private static int gameState;
   /**
    * State to enter at the start of the next paint, or -1 to stay; paint sets it from the current
    * state's result and applyPendingState consumes it.
    */
   private static int nextState;
   /**
    * State that opened the pause menu; action 133 returns to play only when it is 2.
    */
   private static int prevState;
   public static int screenWidth;
   public static int screenHeight;
   public static int lastHeight;
   /**
    * Newest key seen by handleKey, copied from keyCode each frame and kept until another key
    * arrives or the state changes.
    */
   public static int currentKey;
   /**
    * Key taken from pendingKey at the start of a frame; pendingKey is cleared right after, so a
    * press shows here on one frame only.
    */
   public static int prevKey;
   private static int keyCode;
   private static int pendingKey;
   /**
    * While true the next key is also stored in pendingKey; show() and every state change set it,
    * and the first key clears it.
    */
   private static boolean keyPending;
   public static int tickCount;
   /**
    * Frames spent in the current state, reset on entering states 0, 1, 5 and 11 and read by the
    * logo and wait states for their timeouts.
    */
   private static int stateTimer = 0;
   public static int frameCounter;
   private static Image splashImage = null;
   private static Image logoImage = null;
   public static BitmapFont fontMap;
   private static Image softkeyImage = null;
   /**
    * Width of one icon in softkey.png, which holds four icons side by side; for example a
    * 96-pixel-wide image gives 24.
    */
   public static int softkeyWidth;
   public static int softkeyHeight;
   /**
    * Icon index drawn for each softkey, or -1 for none; the left index is drawn at the bottom
    * right corner and the right index at the bottom left.
    */
   private static int leftKeyIndex;
   private static int rightKeyIndex;
   /**
    * Copies of the softkey indices taken when play opens the pause menu, put back by
    * restoreSoftkeyIndices.
    */
   private static int savedLeftIndex;
   private static int savedRightIndex;
   /**
    * 0 when the WAP-LINK property is absent, 1 when it reads "no" in any case, 2 when it holds
    * anything else, which is then kept in httpUrl.
    */
   public static int gmgMode;
   public static String httpUrl;
   /**
    * Result of RmsPrefs.load in resetAll; decides whether state 0 goes on to state 7 or to state
    * 6.
    */
   private static boolean prefsLoaded;
   /**
    * Set by suspend and suspendGame; during play it opens the pause menu on the next frame, and it
    * is cleared there, by any menu action or by enterGame.
    */
   private static boolean interrupted;
   /**
    * While true, applyPendingState does nothing and leaving a state pauses the MenuScreen instead
    * of running the per-state cleanup.
    */
   public static boolean paused;
   private static ObmeBex app;
   /**
    * True once state 4 is entered and false after enterGame or resetAll; tick and suspend use it
    * to request the looping sound again.
    */
   static boolean menuMusicOn;
   public static boolean keyReceived = false;
   public static boolean inputLocked = false;
   /**
    * Source x of the icon drawn for each softkey this frame, or -1 when none is drawn, so the held
    * checks ignore a softkey whose icon is hidden.
    */
   private static int leftKeyIconX = -1;
   private static int rightKeyIconX = -1;
   public static ScrollPanel textPanel;
   /**
    * Play screen, created by enterGame and released by exitGame; null outside play.
    */
   private MenuScreen menu;
   public static int lastAction;
   private static boolean musicRestartPending;
   private static int scrollX;
   private static int scrollY;
   public static int[][][] slotTable = new int[][][]{
   	{{15,11,0,24,4,17,27,32},{15,11,0,24,4,17,27,33},{15,11,0,24,4,17,27,34},{15,11,0,24,4,17,27,35}},
   	{{15,11,0,24,4,17,27,32},{15,11,0,24,4,17,27,33},{15,11,0,24,4,17,27,34},{15,11,0,24,4,17,27,35}},
   	{{15,11,0,24,4,17,27,32},{15,11,0,24,4,17,27,33},{15,11,0,24,4,17,27,34},{15,11,0,24,4,17,27,35}}
   };
   public static String languageCode;
   public static boolean soundOn;
   public static boolean vibrateOn;
   public static boolean[] slotEnabled = new boolean[3];
   public static int[] slotLevel = new int[3];
   public static int[] slotCount = new int[3];
   public static int[][] slotValue = new int[3][5];
   public static String[][] slotText = new String[3][5];
   public static String fontError;
   public static int sceneId;
   public static int sceneSub;
   public static int halfWidth;
   public static String[] labels;
   /**
    * Non-empty lines of lang.ini, gathered here first and then copied into langLinesArr.
    */
   private static Vector langLines;
   private static int langCount;
   public static String[] langLinesArr;
   private static boolean dialogOpen;
   private static boolean dialogFramed;
   private static boolean dialogHighlight;
   private static boolean dialogHasTitle;
   private static int dialogLabelId;
   private static int dialogLastLabelId;
   /**
    * Key code that closes the dialog when it arrives as prevKey; 0 disables closing by key.
    */
   private static int dialogAutoClose;
   /**
    * 0 after resetDialog, 1 while the splash dialog is shown, 2 once it was closed by key, which
    * lets state 5 move on to state 4.
    */
   private static int dialogPhase;
   /**
    * Pixels the ticker text has moved left; grows by 2 per frame and wraps after the banner width
    * plus scrollWrap, the text's pixel width.
    */
   private static int scrollCounter;
   private static int scrollWrap;
   public static int[] shuffleOrder;
   public static int[] shuffleWeight;
   
   static {
      sceneId = 0;
      sceneSub = 0;
      halfWidth = 0;
      labels = null;
      dialogOpen = false;
   }

   public GameScreen(ObmeBex midlet) {
      super(midlet);
      app = midlet;
      ResourceLoader.setMode(0);
      DrawUtils.initSeed();
      interrupted = false;
      paused = false;
      AbstractScreen.view.setFullScreenMode(true);
      screenWidth = AbstractScreen.view.getWidth();
      screenHeight = AbstractScreen.view.getHeight();
      setSoftkeyIndices(-1, -1);
      currentKey = 0;
      prevKey = 0;
      keyPending = false;
      keyCode = 0;
      pendingKey = 0;
      soundOn = false;
      // State 1 is applied right here, so /logo.png is loaded before the first paint; paused was
      // cleared above because applyPendingState returns early while it is set.
      nextState = 1;
      stateTimer = 0;
      this.applyPendingState();
      initialized = true;
   }

   public static void playEffect() {
      AbstractScreen.view.startEffect(70, 1);
   }

   /**
    * Besides stopping the effect, marks the game interrupted, which opens the pause menu on the
    * next frame of play.
    */
   public static void suspendGame() {
      AbstractScreen.view.stopEffect();
      interrupted = true;
   }

   public static void stopEffect() {
      AbstractScreen.view.stopEffect();
   }

   public final void reset() {
      screenWidth = AbstractScreen.view.getWidth();
      screenHeight = AbstractScreen.view.getHeight();
   }

   /**
    * Returns null when reading the property throws; MIDP's getAppProperty also returns null when
    * the property is absent.
    */
   private static String getWapLink() {
      try {
         return app.getAppProperty("WAP-LINK");
      } catch (Exception e) {
         StringBuffer message = new StringBuffer();
         message.append("getGMG ").append(e.toString());
         message.toString(); 
         return null;
      }
   }

   /**
    * Builds name and version on two lines, for example name Game and version 1.2 give
    * "Game\nV1.2"; if reading throws it returns "00.00.00".
    */
   public static String getAppTitle() {
      try {
         String name = app.getAppProperty("MIDlet-Name");
         String version = app.getAppProperty("MIDlet-Version");
         StringBuffer title = new StringBuffer();
         return title.append(name).append("\n").append("V").append(version).toString();
      } catch (Exception e) {
         return "00.00.00";
      }
   }

   public static boolean openLink(String host) {
      try {
         StringBuffer url = new StringBuffer();
         url.append("http://").append(host);
         app.platformRequest(url.toString());
         app.quit();
      } catch (Exception e) {
         StringBuffer message = new StringBuffer();
         message.append("goToMidp2Link ").append(e.toString());
         message.toString(); 
         app.quit();
      }

      return true;
   }

   /**
    * keyCode always takes the newest key, while pendingKey takes it only while keyPending is set;
    * digit and letter keys are translated to negative direction and fire codes before paint reads
    * them.
    */
   public final void handleKey(int key) {
      keyCode = key;
      keyReceived = true;
      if(keyPending) {
         pendingKey = key;
         keyPending = false;
         // numeric keypad 2/4/5/6/8 act as directions and fire
         switch(key) {
         case 50:
            pendingKey = -1;
            break;
         case 52:
            pendingKey = -3;
            break;
         case 53:
            pendingKey = -5;
            break;
         case 54:
            pendingKey = -4;
            break;
         case 56:
            pendingKey = -2;
            break;
         default:
            break;
         }
      }

      // keyCode is translated on every press, unlike pendingKey above, which is only translated
      // for the first key after arming.
      switch(key) {
      case 50:
         keyCode = -1;
         break;
      case 52:
         keyCode = -3;
         break;
      case 53:
         keyCode = -5;
         break;
      case 54:
         keyCode = -4;
         break;
      case 56:
         keyCode = -2;
         break;
      default:
         break;
      }

      // letter keys t/f/g/h/b of a QWERTY keypad act the same way
      switch(key) {
      // Letter keys set pendingKey even when keyPending is false, so every such press reaches
      // prevKey.
      case 98:
         pendingKey = -2;
         keyCode = -2;
         return;
      case 102:
         pendingKey = -3;
         keyCode = -3;
         return;
      case 103:
         pendingKey = -5;
         keyCode = -5;
         break;
      case 104:
         pendingKey = -4;
         keyCode = -4;
         return;
      case 116:
         pendingKey = -1;
         keyCode = -1;
         return;
      default:
         break;
      }
   }

   public final void init() {
   }

   /**
    * Clears the last key and arms keyPending so the next press is also delivered to prevKey.
    */
   public final void show() {
      keyReceived = false;
      keyCode = 0;
      keyPending = true;
   }

   public final void hide() {
   }

   public static void clearKeyReceived() {
      keyReceived = false;
   }

   public final void pause() {
   }

   public final void resume() {
   }

   /**
    * While the state-4 menu runs with menuMusicOn, each tick asks paint to restart the looping
    * sound on its next frame.
    */
   public final void tick() {
      if(gameState == 4 && menuMusicOn) {
         musicRestartPending = true;
         scrollX = 0;
         scrollY = 0;
      }

   }

   /**
    * Stops sound and sets interrupted; in state 4 the looping sound is requested again for the
    * next frame, and in state 2 the next frame opens the pause menu.
    */
   public final void suspend() {
      SoundManager.stop();
      if(gameState == 4 && menuMusicOn) {
         musicRestartPending = true;
         scrollX = 0;
         scrollY = 0;
      }

      interrupted = true;
   }

   public final void paint(Graphics g) {
      if(!initialized) {
         return;
      }
      screenWidth = AbstractScreen.view.getWidth();
      lastHeight = screenHeight = AbstractScreen.view.getHeight();
      // The one-shot key is consumed here: prevKey gets it for this frame and pendingKey is
      // cleared, while currentKey keeps the newest key until it changes.
      prevKey = pendingKey;
      currentKey = keyCode;
      pendingKey = 0;
      // Applies the state chosen on the previous frame before anything is decided or drawn, so a
      // new state's setup runs before its first update.
      this.applyPendingState();
      int next;
      // Each case sets next to the state to enter on the next frame, or -1 to stay; the labelled
      // break lets menu actions leave the nested switch at once.
      states:
      switch(gameState) {
      case 0:
         // stateTimer gains one per frame from 0, so the 57th frame reads 56 and picks 7 when
         // preferences were loaded, else 6.
         next = stateTimer >= 56 ? (prefsLoaded ? 7 : 6) : -1;
         break;
      case 1:
         // Shows the logo for two frames, then hands over to state 11; leaving state 1 runs
         // resetAll, so loading happens while the logo is on screen.
         next = stateTimer >= 2 ? 11 : -1;
         break;
      case 2:
         next = this.menu.update();
         break;
      case 3:
         next = 1;
         break;
      case 4: {
         // A result of -1 means no choice was made this frame.
         int action = MenuScreen2.updateMenu();
         if(action != -1) {
            interrupted = false;
            switch(action) {
            case 100:
               lastAction = 100;
               // Entry 1 of this action opens submenu 13 and stays in state 4; MenuScreen2.loaded
               // keeps applyPendingState from switching back to screen 0 when state 4 is
               // re-entered.
               if(MenuScreen2.selectedIndex == 1) {
                  MenuScreen2.loaded = true;
                  MenuScreen2.setScreen(13);
                  MenuScreen2.enterMenu(13);
                  next = 4;
                  break states;
               }

               // Other entries continue: saved progress is loaded and play is entered on the next
               // frame.
               SaveData.loadProgress();
               DrawUtils.collectGarbage();
               next = 2;
               break states;
            case 101:
               lastAction = 101;
               // A new game resets totalScore to 10 and zeroes stage, score and play time before the
               // game screen is built.
               GameState.totalScore = 10;
               SaveData.playTime = 0;
               GameState.stage = 0;
               GameState.score = 0;
               DrawUtils.collectGarbage();
               next = 2;
               break states;
            case 102:
               // Saves progress, disposes the running play screen and enters state 2 again, so
               // enterGame builds a fresh MenuScreen.
               paused = false;
               nextState = 2;
               MenuScreen2.loaded = false;
               MenuScreen2.setScreen(1);
               MenuScreen2.enterMenu(1);
               SaveData.saveProgress();
               this.exitGame();
               next = 2;
               break states;
            case 131:
               // After quit, next is still set to -1 below.
               app.quit();
               break;
            case 133:
               // Returns from the pause menu to play; paused stays true, so applyPendingState
               // skips enterGame, the existing MenuScreen continues and the softkeys saved when
               // pausing come back.
               paused = true;
               if(prevState == 2) {
                  nextState = 2;
                  gameState = 2;
                  restoreSoftkeyIndices();
                  next = 2;
                  break states;
               }
               break;
            case 134:
               // gameState is set to 2 so that the leave step below runs exitGame for the paused
               // play screen; state 4 is then re-entered with loaded set, keeping menu screen 1
               // after popMenu.
               paused = false;
               nextState = 4;
               gameState = 2;
               MenuScreen2.loaded = true;
               MenuScreen2.setScreen(1);
               MenuScreen2.enterMenu(1);
               MenuScreen2.popMenu();
               next = 4;
               break states;
            case 136:
               // Disposes the play screen here and stays in the menu, since state 4 has no leave
               // step.
               paused = false;
               nextState = 4;
               gameState = 4;
               this.exitGame();
               next = 4;
               break states;
            case 137:
               // Loads progress, lets GameState.checkReset adjust it and enters play.
               SaveData.loadProgress();
               GameState.checkReset();
               next = 2;
               break states;
            default:
               break;
            }
         }
         next = -1;
         break;
      }
      case 5:
         // The splash dialog moves on to the menu once a fire press has set dialogPhase to 2.
         next = dialogPhase == 2 ? 4 : -1;
         break;
      case 6:
         // Any result from these menus ends them: state 6 leads to 7 and state 7 to 5.
         next = MenuScreen2.updateMenu() != -1 ? 7 : -1;
         break;
      case 7:
         next = MenuScreen2.updateMenu() != -1 ? 5 : -1;
         break;
      case 8:
         next = -1;
         break;
      case 11:
         // State 11 gains two per frame, one in its drawing and one at the end of paint, so from 0
         // it passes 56 on the 30th frame and then moves to state 0.
         next = stateTimer > 56 ? 0 : -1;
         break;
      default:
         next = -1;
         break;
      }

      nextState = next;
      switch(gameState) {
      // State 1 draws the logo on black and then falls into the empty cases.
      case 1:
         DrawUtils.setColor(g, 0);
         DrawUtils.fillRect(g, 0, 0, AbstractScreen.view.getWidth(), AbstractScreen.view.getHeight());
         DrawUtils.drawImageCenter(g, logoImage, AbstractScreen.view.getWidth(), AbstractScreen.view.getHeight());
      case 0:
      default:
         break;
      case 2:
         this.menu.paint(g);
         break;
      case 4:
         MenuScreen2.paintMenu(g);
         break;
      case 5:
         g.setColor(0);
         g.fillRect(0, 0, screenWidth, screenHeight);
         // Centers the splash; on a 240 by 320 screen a 200 by 100 image is drawn at (20, 110).
         int x = (screenWidth - DrawUtils.getImageWidth(splashImage)) / 2;
         int y = (screenHeight - DrawUtils.getImageHeight(splashImage)) / 2;
         DrawUtils.drawImage(g, splashImage, x, y);
         break;
      case 6:
         MenuScreen2.paintMenu(g);
         break;
      case 7:
         MenuScreen2.paintMenu(g);
         break;
      case 11:
         DrawUtils.setColor(g, 0);
         DrawUtils.fillRect(g, 0, 0, AbstractScreen.view.getWidth(), AbstractScreen.view.getHeight());
         DrawUtils.drawImageCenter(g, logoImage, AbstractScreen.view.getWidth(), AbstractScreen.view.getHeight());
         ++stateTimer;
      }

      // leave the state that was just drawn
      if(nextState != -1) {
         // While paused, leaving only pauses the play screen, if one exists, in place of the
         // per-state cleanup below.
         if(paused) {
            if(this.menu != null) {
               MenuScreen.pauseGame();
            }
         } else {
            switch(gameState) {
            case 0:
               logoImage = null;
               break;
            case 1:
               // Loads preferences, sounds, labels, font and softkey art once the first logo has
               // been shown.
               this.resetAll();
               MenuScreen2.setScreen(6);
               break;
            case 2:
               this.exitGame();
               break;
            case 5:
               splashImage = null;
               break;
            case 6:
               // Preferences are saved when state 6 is left.
               RmsPrefs.save();
               break;
            case 7:
               setSoftkeyIndices(-1, -1);
               break;
            case 11:
               logoImage = null;
               stateTimer = 0;
               break;
            case 12:
               this.exitGame();
            }
         }
      }

      // The clip is reset to the whole screen size reported above.
      DrawUtils.setClip(g, 0, 0, screenWidth, screenHeight);
      // Softkeys are not drawn in states 0 and 1; icon x values are recomputed every frame from
      // the indices.
      if(gameState != 1 && gameState != 0) {
         leftKeyIconX = -1;
         rightKeyIconX = -1;
         if(leftKeyIndex != -1 || rightKeyIndex != -1) {
            if(leftKeyIndex != -1) {
               // Each index selects an icon from the strip: with softkeyWidth 24, index 2 starts
               // at source x 48.
               leftKeyIconX = leftKeyIndex * softkeyWidth;
            }

            if(rightKeyIndex != -1) {
               rightKeyIconX = rightKeyIndex * softkeyWidth;
            }

            // Both icons sit 2 pixels from the bottom and from their side edge; a 24 by 20 icon on
            // a 240 by 320 screen is drawn at y 298, the left-index icon at x 214.
            int keyY = screenHeight - softkeyHeight - 2;
            int keyX = screenWidth - softkeyWidth - 2;
            if(leftKeyIconX != -1) {
               DrawUtils.drawImageRegion(g, softkeyImage, keyX, keyY, leftKeyIconX, 0, softkeyWidth, softkeyHeight);
            }

            if(rightKeyIconX != -1) {
               DrawUtils.drawImageRegion(g, softkeyImage, 2, keyY, rightKeyIconX, 0, softkeyWidth, softkeyHeight);
            }
         }
      }

      // Sound is switched off in every state but play.
      if(gameState != 2) {
         SoundManager.enabled = false;
      }

      // The dialog is drawn over states 2, 5 and 10 only.
      if(gameState == 2 || gameState == 5 || gameState == 10) {
         if(dialogOpen) {
            if(dialogHighlight) {
               fontMap.flashOn = true;
            }

            if(dialogHasTitle) {
               // Half the banner width leaves room for a softkey icon plus 24 pixels on each side,
               // capped at 40 less than the banner image width; width 240 and softkeyWidth 24 give
               // 72, so the banner spans x 48 to 192.
               int halfBanner = screenWidth / 2 - (softkeyWidth + 20 + 4);
               int bannerWidth = DrawUtils.getImageWidth(MenuScreen2.bannerImage);
               int bannerHeight = DrawUtils.getImageHeight(MenuScreen2.bannerImage);
               if(halfBanner > bannerWidth - 40) {
                  halfBanner = bannerWidth - 40;
               }

               int bannerX = screenWidth / 2 - halfBanner;
               int bannerY = screenHeight - fontMap.lineHeight - 2 - 48;
               // The left half comes from the start of the banner image and the right half from
               // its end, so both ends of the art show at any width.
               DrawUtils.drawImageRegion(g, MenuScreen2.bannerImage, bannerX, bannerY, 0, 0, halfBanner, bannerHeight);
               DrawUtils.drawImageRegion(g, MenuScreen2.bannerImage, bannerX + halfBanner, bannerY, bannerWidth - halfBanner, 0, halfBanner, bannerHeight);
               DrawUtils.saveClip(g);
               DrawUtils.setClip(g, bannerX, bannerY, halfBanner << 1, bannerHeight);
               // scrolling ticker text inside the banner
               fontMap.drawTextId(g, dialogLabelId, bannerX + (halfBanner << 1) - scrollCounter, bannerY, false);
               DrawUtils.restoreClip(g);
               // The text enters at the banner's right edge and wraps once it has moved the banner
               // width plus its own width, that is after it has fully left on the left.
               scrollCounter += 2;
               if(scrollCounter > (halfBanner << 1) + scrollWrap) {
                  scrollCounter = 0;
               }
            } else {
               // Without a title the label is centered in the bottom text line, framed when
               // dialogFramed is set.
               fontMap.drawTextIdCentered(g, dialogLabelId, 0, screenHeight - fontMap.lineHeight, screenWidth, screenHeight, dialogFramed);
            }

            fontMap.flashOn = false;
            // Only a one-frame press equal to dialogAutoClose closes the dialog; for the splash
            // this is -5, the fire code produced by keys 5 and g.
            if(dialogAutoClose != 0 && prevKey == dialogAutoClose) {
               dialogPhase = 2;
               dialogOpen = false;
            }
         }
      }

      if(gameState == 2) {
         boolean openPauseMenu = false;
         // interrupted is set by suspend, so returning from an interruption during play opens the
         // pause menu like the right softkey does.
         if(isSoftkeyRightHeld() || interrupted) {
            openPauseMenu = true;
         }

         if(openPauseMenu) {
            // The pause menu is entered directly, without applyPendingState, and the current
            // softkey indices are kept for the return.
            savedLeftIndex = leftKeyIndex;
            savedRightIndex = rightKeyIndex;
            prevState = gameState;
            nextState = -1;
            gameState = 4;
            MenuScreen2.setScreen(10);
            MenuScreen2.enterMenu(10);
            // Blocks applyPendingState until a menu action sets paused back to false.
            paused = true;
            SoundManager.stop();
            interrupted = false;
         }
      }

      // Counters advance after drawing, so a state's first frame sees stateTimer 0.
      ++stateTimer;
      ++frameCounter;
      // musicRestartPending is set by tick or suspend while state 4 is active, restarting the looping
      // sound once on the next frame.
      if(musicRestartPending) {
         musicRestartPending = false;
         SoundManager.playLoop(0, -1);
      }
   }

   /**
    * Runs the setup for nextState unless paused or -1, then makes it current and clears all key
    * values, arming keyPending so the first key in the new state is delivered.
    */
   private void applyPendingState() {
      if(paused) {
         return;
      }
      if(nextState == -1) {
         return;
      }
      switch(nextState) {
      case 0:
         stateTimer = 0;
         break;
      case 1:
         // loadImage leaves logoImage null when the resource cannot be read.
         logoImage = loadImage("/logo.png");
         stateTimer = 0;
         break;
      case 2:
         this.enterGame();
         break;
      case 4:
         // Unless a caller set MenuScreen2.loaded to keep its screen, the menu starts at screen 0;
         // the flag is consumed here.
         menuMusicOn = true;
         if(!MenuScreen2.loaded) {
            MenuScreen2.setScreen(0);
            MenuScreen2.enterMenu(0);
         }

         MenuScreen2.loaded = false;
         break;
      case 5:
         splashImage = loadImage("/splash.png");
         MenuScreen2.headerImage = null;
         stateTimer = 0;
         // Label 30 is shown; the ticker offset restarts only when it differs from the label last
         // shown, and scrollWrap holds its pixel width.
         int labelId = 30;
         if(labelId != dialogLastLabelId) {
            scrollCounter = 0;
            dialogLabelId = labelId;
            dialogLastLabelId = labelId;
         }

         scrollWrap = fontMap.measureWidth(getLabel(dialogLabelId).toCharArray());
         // The dialog closes on the fire code -5, after which dialogPhase 2 lets state 5 go on to
         // state 4.
         dialogAutoClose = -5;
         dialogFramed = false;
         dialogHighlight = false;
         dialogHasTitle = false;
         dialogFramed = true;
         dialogHighlight = true;
         dialogOpen = true;
         dialogPhase = 1;
         setSoftkeyIndices(-1, -1);
         break;
      case 6:
         MenuScreen2.setScreen(6);
         MenuScreen2.enterMenu(6);
         // Menu screens 6 and 7 show softkey icon 0 on the left index only.
         setSoftkeyIndices(0, -1);
         break;
      case 7:
         MenuScreen2.setScreen(7);
         MenuScreen2.enterMenu(7);
         setSoftkeyIndices(0, -1);
         break;
      case 11:
         stateTimer = 0;
         MenuScreen2.setScreen(6);
         break;
      case 12:
         this.enterGame();
         break;
      default:
         break;
      }

      // States 3 and 8 have no setup and become current as they are.
      gameState = nextState;
      nextState = -1;
      currentKey = 0;
      prevKey = 0;
      keyCode = 0;
      pendingKey = 0;
      keyPending = true;
   }

   /**
    * True only on a frame whose one-shot key is -7 while a left-index icon is drawn.
    */
   public static boolean isSoftkeyLeftHeld() {
      boolean held;
      if(leftKeyIconX != -1) {
         held = prevKey == -7;
      } else {
         held = false;
      }

      if(held) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * True only on a frame whose one-shot key is -6 while a right-index icon is drawn.
    */
   public static boolean isSoftkeyRightHeld() {
      boolean held;
      if(rightKeyIconX != -1) {
         held = prevKey == -6;
      } else {
         held = false;
      }

      if(held) {
         return true;
      } else {
         return false;
      }
   }

   public final void dispose() {
   }

   /**
    * Builds a new play screen for the current size after setting halfWidth, for example 120 on a
    * 240-wide screen, and clears interrupted and menuMusicOn.
    */
   private void enterGame() {
      DrawUtils.collectGarbage();
      halfWidth = screenWidth >> 1;
      this.menu = new MenuScreen();
      this.menu.setSize(screenWidth, screenHeight);
      this.menu.init();
      interrupted = false;
      menuMusicOn = false;
   }

   /**
    * Disposes the play screen and drops the reference, so it needs menu to be set when called.
    */
   private void exitGame() {
      this.menu.dispose();
      this.menu = null;
      DrawUtils.collectGarbage();
   }

   /**
    * Returns null instead of throwing when the image cannot be created.
    */
   public static Image loadImage(String path) {
      Image image;
      try {
         image = Image.createImage(path);
         return image;
      } catch (Exception e) {
         StringBuffer message = new StringBuffer();
         message.append("loadPng ").append(e.toString());
         message.toString(); 
         image = null;
         return image;
      }
   }

   public static void refresh() {
   }

   public static void setSoftkeyIndices(int left, int right) {
      leftKeyIndex = left;
      rightKeyIndex = right;
   }

   static void restoreSoftkeyIndices() {
      leftKeyIndex = savedLeftIndex;
      rightKeyIndex = savedRightIndex;
   }

   /**
    * Replaces labels with the file /LG_<code>; on success the code is kept in languageCode and
    * preferences are saved, while an exception leaves both unchanged.
    */
   public static void loadLanguage(String code) {
      if(labels != null) {
         int count = labels.length;

         for(int i = 0; i < count; ++i) {
            labels[i] = null;
         }

         labels = null;
      }

      try {
         InputStream stream = ResourceLoader.openResource("/LG_" + code);
         DataInputStream in = new DataInputStream(stream);
         // label count is a big-endian 16-bit value
         int count = (in.read() & 255) << 8 | in.read() & 255;
         // For example the bytes 01 2C give 300 labels.
         labels = new String[count];

         for(int i = 0; i < count; ++i) {
            labels[i] = readLabelString(in);
         }

         in.close();
         languageCode = code;
         RmsPrefs.save();
      } catch (Exception e) {
         StringBuffer message = new StringBuffer();
         message.append("initLabelLanguage ").append(e.toString());
         message.toString(); 
      }

   }

   /**
    * Reads a big-endian 16-bit length and then that many bytes, each taken as one char, so only
    * character codes 0 to 255 can be stored; on an exception it returns an empty string.
    */
   private static String readLabelString(DataInputStream in) {
      try {
         StringBuffer buffer = new StringBuffer(256);
         int len = (in.read() & 255) << 8 | in.read() & 255;
         for(int i = 0; i < len; ++i) {
            buffer.append((char)in.read());
         }

         return new String(buffer);
      } catch (Exception e) {
         StringBuffer message = new StringBuffer();
         message.append("customReadString ").append(e.toString());
         message.toString(); 
         return new String("");
      }
   }

   /**
    * Returns the label for id, or ".?." when labels is null or id is out of range.
    */
   public static String getLabel(int id) {
      String label;
      try {
         label = labels[id];
      } catch (Exception e) {
         StringBuffer message = new StringBuffer();
         message.append("readLabel ").append(e.toString());
         message.toString(); 
         label = ".?.";
      }

      return label;
   }

   /**
    * Reads /lang.ini byte by byte until a 0 byte or end of stream, splitting on CR and LF and
    * skipping empty lines; text after the last line break is not stored, and on an exception
    * langCount is set to 1.
    */
   private static void loadLanguageFile() {
      try {
         langLines = new Vector();
         InputStream stream = ResourceLoader.openResource("/lang.ini");
         StringBuffer buffer = new StringBuffer();

         int read;
         while((read = stream.read()) > 0) {
            if(read != 13 && read != 10) {
               buffer.append((char)read);
            } else if(buffer.length() != 0) {
               langLines.addElement(buffer.toString());
               buffer.delete(0, buffer.length());
            }
         }

         stream.close();
         langCount = langLines.size();
         langLinesArr = new String[langCount];

         for(int i = 0; i < langCount; ++i) {
            langLinesArr[i] = new String((String)langLines.elementAt(i));
         }

      } catch (Exception e) {
         StringBuffer message = new StringBuffer();
         message.append("initFileLanguage ").append(e.toString());
         message.toString(); 
         langCount = 1;
      }
   }

   /**
    * Closes the dialog and sets dialogLastLabelId to -1 so the next dialog restarts its ticker.
    */
   public static void resetDialog() {
      dialogOpen = false;
      dialogPhase = 0;
      dialogLabelId = 0;
      dialogLastLabelId = -1;
      scrollCounter = 0;
   }

   /**
    * Sets defaults for language, sound, vibration and the three slots, then loads preferences,
    * progress, sounds, the WAP link, menus, labels, softkeys, font and panel art in that order;
    * font errors are kept in fontError and loading goes on, while any other exception ends it
    * early.
    */
   private void resetAll() {
      try {
         prefsLoaded = false;
         languageCode = "EN";
         soundOn = false;
         vibrateOn = false;
         slotLevel[0] = 1;
         slotLevel[1] = 1;
         slotLevel[2] = 1;
         slotCount[0] = 1;
         slotCount[1] = 1;
         slotCount[2] = 1;
         slotEnabled[0] = true;
         slotEnabled[1] = true;
         slotEnabled[2] = true;

         for(int slot = 0; slot < 3; ++slot) {
            for(int i = 0; i < 5; ++i) {
               slotValue[slot][i] = 0;
               slotText[slot][i] = new String("........");
            }
         }

         prefsLoaded = RmsPrefs.load();
         SaveData.loadProgress();
         menuMusicOn = false;
         SoundManager.initSounds();
         String link = null;

         try {
            DrawUtils.collectGarbage();
            link = getWapLink();
         } catch (Exception e) {
            StringBuffer message = new StringBuffer();
            message.append("loadGmg ").append(e.toString());
            message.toString(); 
         }

         if(link != null) {
            if(link.toLowerCase().equals("no")) {
               gmgMode = 1;
               httpUrl = new String("http://");
            } else {
               gmgMode = 2;
               httpUrl = new String(link);
            }
         } else {
            gmgMode = 0;
            httpUrl = new String("http://");
         }

         boolean hasLink;
         // hasLink is true whenever the property exists, even when it says no.
         if(gmgMode > 0) {
            hasLink = true;
         } else {
            hasLink = false;
         }

         MenuScreen2.loadMenus(hasLink);
         loadLanguageFile();
         loadLanguage(languageCode);
         softkeyImage = loadImage("/softkey.png");
         softkeyWidth = DrawUtils.getImageWidth(softkeyImage) / 4;
         softkeyHeight = DrawUtils.getImageHeight(softkeyImage);
         fontMap = new BitmapFont();
         BitmapFont font = fontMap;
         String fontPath = "/font.bin";

         try {
            InputStream stream = ResourceLoader.openResource(fontPath);
            DataInputStream in = new DataInputStream(stream);
            font.load(in);
            in.close();
            // Frame and symbol images from the font file are kept; only missing ones are loaded
            // here.
            if(font.frameImage == null) {
               font.frameImage = DrawUtils.loadImage(14, 4);
            }

            if(font.symbolImage == null) {
               font.symbolImage = loadImage("/softkey_help.png");
            }

            // The symbol image holds five equal cells; the tag indices locate '[' and the digits 1
            // to 5 in the font charset, or -1 when absent.
            font.symbolSpan = DrawUtils.getImageWidth(font.symbolImage) / 5;
            font.symbolHeight = DrawUtils.getImageHeight(font.symbolImage);
            font.tagStart = font.charset.indexOf("[");
            font.tagSymbol1 = font.charset.indexOf("1");
            font.tagSymbol2 = font.charset.indexOf("2");
            font.tagSymbol3 = font.charset.indexOf("3");
            font.tagSymbol4 = font.charset.indexOf("4");
            font.tagSymbol5 = font.charset.indexOf("5");
         } catch (Exception e) {
            StringBuffer message = new StringBuffer();
            message.append("loadFontMap ").append(e.toString());
            fontError = message.toString();
         }

         ScrollPanel panel = new ScrollPanel();
         textPanel = panel;
         panel.images = new Image[11];
         panel.images[0] = DrawUtils.loadImage(3, 4);
         panel.images[1] = DrawUtils.loadImage(4, 4);
         panel.images[2] = DrawUtils.loadImage(5, 4);
         panel.images[3] = DrawUtils.loadImage(6, 4);
         panel.images[4] = DrawUtils.loadImage(7, 4);
         panel.images[5] = DrawUtils.loadImage(8, 4);
         panel.images[6] = DrawUtils.loadImage(9, 4);
         panel.images[7] = DrawUtils.loadImage(10, 4);
         // Image 8 is a copy of resource 11 passed through ScrollPanel.tintImage with 64.
         panel.images[8] = ScrollPanel.tintImage(DrawUtils.loadImage(11, 4), 64);
         panel.images[10] = DrawUtils.loadImage(12, 4);
         panel = textPanel;
         panel.visible = false;
      } catch (Exception e) {
         StringBuffer message = new StringBuffer();
         message.append("resetAll ").append(e.toString());
         message.toString(); 
      }

   }

   /**
    * Resets the generator seeds to fixed values, fills shuffleOrder with 0 to 24 and every weight
    * with 100, then performs 25 swaps of two random positions, where a swap may pick the same
    * position twice.
    */
   public static void initShuffle(int numItems) {
      DrawUtils.seedA = 5678;
      DrawUtils.seedB = 1234;
      shuffleOrder = new int[25];
      shuffleWeight = new int[25];

      int i;
      for(i = 0; i < 25; ++i) {
         shuffleOrder[i] = i;
      }

      for(i = 0; i < 25; ++i) {
         shuffleWeight[i] = 100;
      }

      int last = shuffleOrder.length - 1;
      for(int swap = 0; swap < 25; ++swap) {
         int first = DrawUtils.nextRandom(0, last);
         int second = DrawUtils.nextRandom(0, last);
         int temp = shuffleOrder[first];
         shuffleOrder[first] = shuffleOrder[second];
         shuffleOrder[second] = temp;
      }
   }
}
