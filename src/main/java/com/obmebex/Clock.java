package com.obmebex;

import javax.microedition.lcdui.Graphics;

/**
 * The screen's size and Graphics, the game clock, which stops while paused, and the seeded random
 * numbers of the game.
 */
public final class Clock {
   public static int width;
   public static int height;
   public static Graphics graphics;
   /** Saved with the progress record. */
   public static boolean running = true;
   private static long elapsed;
   private static long startedAt = System.currentTimeMillis();
   private static boolean paused;
   private static int seed;

   /** Game time in milliseconds. */
   public static long nowMillis() {
      return paused ? elapsed : elapsed + System.currentTimeMillis() - startedAt;
   }

   public static void setElapsed(long millis) {
      elapsed = millis;
      startedAt = System.currentTimeMillis();
   }

   public static void setPaused(boolean pause) {
      if(pause != paused) {
         setElapsed(nowMillis());
         paused = pause;
      }
   }

   public static boolean isPaused() {
      return paused;
   }

   public static void setSeed(int value) {
      seed = value;
   }

   /** The next number of the seeded sequence, never negative. */
   public static int randomValue() {
      seed = seed * 1103515245 + 12345;
      return seed >>> 1;
   }
}
