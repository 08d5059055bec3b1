package com.obmebex;

/**
 * While set, a pointer drag gives no swipe keys.
 */
final class TouchGuard {
   static boolean dragBlocked = false;
}
