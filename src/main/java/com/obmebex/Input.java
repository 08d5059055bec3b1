package com.obmebex;

/**
 * Hooks that GameCanvas calls around each paint and input event. The game reads its input in
 * GameScreen, so nothing is kept here.
 */
final class Input {
   static void onPaint() {
   }

   static void onKeyPress() {
   }

   static void onKeyRepeat() {
   }

   static void onKeyRelease() {
   }

   static void onPointerDown() {
   }

   static void onPointerUp() {
   }

   static void onPointerDrag() {
   }
}
