package com.obmebex;

import java.util.TimerTask;

/**
 * One tick of the frame timer: while the canvas is shown, it repaints it and waits for the paint,
 * so each tick is one frame of the game.
 */
final class FrameTask extends TimerTask {
   private final GameCanvas canvas;

   FrameTask(GameCanvas canvas) {
      this.canvas = canvas;
   }

   public final void run() {
      if(GameCanvas.isVisible(this.canvas)) {
         this.canvas.repaint();
         this.canvas.serviceRepaints();
      }
   }
}
