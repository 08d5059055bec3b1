/*
 * Bridges the MIDP canvas to a GameHost: paint, key, pointer, show/hide and resize callbacks are
 * forwarded to the host, and each input callback first notifies Input. Painting goes straight to
 * the screen when the platform double-buffers, and otherwise through an offscreen image that is
 * copied to the screen afterwards. startGameLoop drives frames by scheduling a FrameTask on a
 * fresh Timer. The static package accessors expose the visible flag, frame delay, step size and
 * host to other package code. showNotify and startGameLoop set the visible flag, and hideNotify
 * and stopGameLoop clear it.
 */
package com.obmebex;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends javax.microedition.lcdui.game.GameCanvas {
   private GameHost game;
   private boolean visible = false;
   private boolean touchActive;
   private Timer frameTimer;
   private Timer spareTimer;
   private TimerTask frameTask;
   private TimerTask spareTask;
   private int frameDelay;
   private int stepSize;
   private Image backBuffer;
   private Graphics backGraphics;
   /**
    * The first paint request after construction draws nothing and only clears this flag.
    */
   private boolean skipFirstPaint = true;
   public static int tapCount = 0;
   public static int scrollOffset = 0;
   public static int cursorPos = 0;
   public static int selectedIndex = 0;
   /**
    * Entry n lists the characters for digit key n and ends with the digit itself; entry 0 also
    * holds space, plus and newline.
    */
   private static final String[] keyChars = new String[]{" +\n0", ".,-?!\'@:;/\\()\"1{}_%", "abc\u00e7\u00e0\u00e2\u00e1\u00e4\u00e62", "def\u00e9\u00e8\u00ea\u00eb3", "ghi\u00ee\u00ef\u00ed4", "jkl5", "mno\u00f4\u00f3\u00f6\u00f16", "pqrs\u00df7", "tuv\u00f9\u00fb\u00fa\u00fc8", "wxyz9"};

   public GameCanvas(GameHost host) {
      // Passing false keeps key events delivered to keyPressed, keyRepeated and keyReleased
      // instead of suppressing them.
      super(false);
      // The offscreen buffer exists only when the platform does not double-buffer, and sizeChanged
      // uses a non-null backBuffer to tell which mode is in use.
      if(!this.isDoubleBuffered()) {
         this.backBuffer = Image.createImage(this.getWidth(), this.getHeight());
         this.backGraphics = this.backBuffer.getGraphics();
      }

      this.game = host;
   }

   public final void paint(Graphics graphics) {
      if(this.skipFirstPaint) {
         this.skipFirstPaint = false;
      } else {
         if(this.isDoubleBuffered()) {
            this.game.paint(graphics);
         } else {
            this.game.paint(this.backGraphics);
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the buffer's top-left corner lands on
            // the canvas origin.
            graphics.drawImage(this.backBuffer, 0, 0, 20);
         }

         Input.onPaint();
      }
   }

   protected final void keyPressed(int keyCode) {
      Input.onKeyPress();

      // Any exception from the host's key handling is caught and discarded, so it never reaches
      // the platform's event dispatch; keyRepeated and the pointer callbacks have no such guard.
      try {
         this.game.onKeyPressed(keyCode);
      } catch (Exception e) {
      }

   }

   protected final void keyRepeated(int keyCode) {
      Input.onKeyRepeat();
      this.game.onKeyRepeated();
   }

   protected final void keyReleased(int keyCode) {
      Input.onKeyRelease();

      try {
         this.game.onKeyReleased();
      } catch (Exception e) {
      }

   }

   protected final void pointerPressed(int x, int y) {
      Input.onPointerDown();
      this.game.onPointerPressed(x, y);
   }

   protected final void pointerReleased(int x, int y) {
      Input.onPointerUp();
      this.game.onPointerReleased();
   }

   protected final void pointerDragged(int x, int y) {
      Input.onPointerDrag();
      this.game.onPointerDragged(x, y);
   }

   protected final void hideNotify() {
      // visible is cleared only after onHide returns normally; if onHide throws, visible stays
      // true.
      try {
         this.game.onHide();
         this.visible = false;
      } catch (Exception e) {
      }

   }

   protected final void showNotify() {
      try {
         // visible is set before onShow runs, so it is true even when onShow throws.
         this.visible = true;
         this.game.onShow();
      } catch (Exception e) {
      }

   }

   protected final void sizeChanged(int width, int height) {
      if(this.backBuffer != null) {
         this.backBuffer = Image.createImage(width, height);
         this.backGraphics = this.backBuffer.getGraphics();
      }
      this.game.onSizeChanged();
   }

   public final void setFullScreenMode(boolean fullScreen) {
      super.setFullScreenMode(fullScreen);
   }

   /**
    * Any running loop is stopped first so only one timer is active. The period is fixed at 70 ms
    * and stepSize at 1, whatever interval and step are passed.
    */
   public final void startGameLoop(int interval, int step) {
      if(this.frameTask != null) {
         this.stopGameLoop();
      }

      this.stepSize = 1;
      this.frameDelay = 70;
      this.visible = true;
      this.touchActive = false;
      this.frameTask = new FrameTask(this);
      this.frameTimer = new Timer();
      // With a delay of 0 the first frame runs at once; Timer.schedule then runs each later frame
      // about 70 ms after the previous run, using fixed-delay timing.
      this.frameTimer.schedule(this.frameTask, 0L, 70L);
   }

   public final void stopGameLoop() {
      if(this.frameTimer != null) {
         this.frameTimer.cancel();
      }

      if(this.frameTask != null) {
         this.frameTask.cancel();
      }

      this.spareTask = null;
      this.visible = false;
      this.touchActive = false;
      this.spareTimer = null;
      this.frameTimer = null;
      this.spareTimer = null;
   }

   public final int getHeight() {
      return super.getHeight();
   }

   /**
    * These static accessors take the canvas as an argument so other package code can read its
    * private state.
    */
   static boolean isVisible(GameCanvas canvas) {
      return canvas.visible;
   }

   static int getStepSize(GameCanvas canvas) {
      return canvas.stepSize;
   }

   static int getFrameDelay(GameCanvas canvas) {
      return canvas.frameDelay;
   }

   /**
    * Returns its argument unchanged.
    */
   static long toMillis(long value) {
      return value;
   }

   static GameHost getGame(GameCanvas canvas) {
      return canvas.game;
   }

   static boolean isTouchActive(GameCanvas canvas) {
      return false;
   }
}
