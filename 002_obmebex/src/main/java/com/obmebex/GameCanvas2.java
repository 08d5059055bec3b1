/*
 * A full-screen canvas that hands painting and device events to a BaseCanvas and runs a redraw
 * timer. If the platform does not double-buffer, it renders into its own off-screen image and then
 * copies it to the screen, and it rebuilds that image when the size changes. Each key or pointer
 * event first notifies Input and then calls one BaseCanvas method. startLoop must run for periodic
 * redraws, and stopLoop cancels them.
 */
package com.obmebex;

import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that forwards painting and input events to the game.
 */
public final class GameCanvas2 extends FullCanvas {
  private BaseCanvas game;
  private boolean visible = false;
  private boolean ready;
  private Timer frameTimer;
  private Timer idleTimer;
  private TimerTask frameTask;
  private TimerTask idleTask;
  private int frameDelay;

  private int frameStep;
  private Image backBuffer;
  private Graphics backGraphics;
  /**
   * The first paint after construction draws nothing.
   */
  private boolean skipFirstPaint = true;
  public static int lastKey = 0;
  public static int lastAction = 0;
  public static int touchCount = 0;
  public static int frameNumber = 0;

  static {
    String[] keyChars = new String[] {
        " +\n0", ".,-?!'@:;/\\()\"1{}_%", "abc\u00E7\u00E0\u00E2\u00E1\u00E4\u00E62",
        "def\u00E9\u00E8\u00EA\u00EB3", "ghi\u00EE\u00EF\u00ED4", "jkl5", "mno\u00F4\u00F3\u00F6\u00F16",
        "pqrs\u00DF7", "tuv\u00F9\u00FB\u00FA\u00FC8", "wxyz9"};
  }

  public GameCanvas2(BaseCanvas game) {
    // The buffer exists only without platform double buffering; sizeChanged relies on it being
    // non-null in exactly that case.
    if (!isDoubleBuffered()) {
      this.backBuffer = Image.createImage(getWidth(), getHeight());
      this.backGraphics = this.backBuffer.getGraphics();
    }

    this.game = game;
  }

  public final void paint(Graphics graphics) {
    if (this.skipFirstPaint) {
      // The very first paint call is skipped.
      this.skipFirstPaint = false;
      return;
    }

    if (this.isDoubleBuffered()) {
      this.game.render(graphics);
    } else {
      this.game.render(this.backGraphics);
      // Anchor 20 is TOP | LEFT, and manipulation 0 draws the image untransformed.
      DirectUtils
          .getDirectGraphics(graphics)
          .drawImage(this.backBuffer, 0, 0, 20, 0);
    }
    // Input.endFrame runs after each rendered frame on both paths.
    Input.endFrame();
  }

  protected final void keyPressed(int keyCode) {
    Input.keyPressed();
    try {
      // Exceptions from the key handler are swallowed so they do not leave the event callback.
      this.game.onKeyPressed(keyCode);
    } catch (Exception ex) {
    }
  }

  protected final void keyRepeated(int keyCode) {
    Input.keyRepeated();
    this.game.onShow();
  }

  protected final void keyReleased(int keyCode) {
    Input.keyReleased();
    try {
      this.game.resetKeyState();
    } catch (Exception ex) {
    }
  }

  protected final void pointerPressed(int x, int y) {
    Input.pointerPressed();
    this.game.onHide();
  }

  protected final void pointerReleased(int x, int y) {
    Input.pointerReleased();
    this.game.onDestroy();
  }

  protected final void pointerDragged(int x, int y) {
    Input.pointerDragged();
    this.game.onFocusGained();
  }

  protected final void hideNotify() {
    try {
      this.game.onResumeGame();
      this.visible = false;
    } catch (Exception ex) {
    }
  }

  protected final void showNotify() {
    try {
      this.visible = true;
      this.game.onPauseGame();
    } catch (Exception ex) {
    }
  }

  protected final void sizeChanged(int width, int height) {
    // The buffer is rebuilt only when one is in use; the game is told of the new size either way.
    if (this.backBuffer != null) {
      this.backBuffer = Image.createImage(width, height);
      this.backGraphics = this.backBuffer.getGraphics();
    }
    this.game.updateScreenSize();
  }

  public final void setFullScreenMode(boolean fullScreen) {
    super.setFullScreenMode(fullScreen);
  }

  /**
   * The timer repeats every 70 ms starting at once, whatever the arguments. A running loop is
   * stopped first so that only one RedrawTask is scheduled.
   */
  public final void startLoop(int refreshMs, int idleMs) {
    if (this.frameTask != null) {
      this.stopLoop();
    }

    this.frameStep = 1;
    this.frameDelay = 70;
    this.visible = true;
    this.ready = false;
    this.frameTask = new RedrawTask(this);
    this.frameTimer = new Timer();
    this.frameTimer.schedule(this.frameTask, 0L, 70L);
  }

  /**
   * Cancels the timer and the task and clears visible and ready, so startLoop can be called again.
   */
  public final void stopLoop() {
    if (this.frameTimer != null) {
      this.frameTimer.cancel();
    }

    if (this.frameTask != null) {
      this.frameTask.cancel();
    }

    if (this.idleTask != null) {
      this.idleTask = null;
    }

    this.visible = false;
    this.ready = false;
    this.idleTimer = null;
    this.frameTimer = null;
    this.idleTimer = null;
  }

  public final int getHeight() {
    return super.getHeight();
  }
}
