package com.obmebex;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Records the screen areas drawn this frame. rectCount counts shorts rather than rectangles, so
 * the 520 cap allows 130 rectangles.
 */
public final class Background2 {
  public static Graphics graphics;
  // Four shorts per rectangle: x, y, width, height.
  private static short[] rects;
  private static int rectCount;
  static {
    Background2.rects = new short[520];
  }
  
  // Draws the image and records its bounds, clipped to the current clip area.
  public static void addImageRect(final Image image, final int n, final int n2) {
    Utils.drawImageTopLeft(Background2.graphics, image, n, n2);
    // The image is drawn even when the list is full; only its rectangle is dropped.
    if(Background2.rectCount >= 520) {
      return;
    }
    int n3 = n + image.getWidth();
    int n4 = n2 + image.getHeight();
    // Intersects the image bounds with the clip. If they don't overlap, the stored width or height
    // comes out zero or negative.
    final int n5 = (Background2.graphics.getClipX() > n) ? Background2.graphics.getClipX() : n;
    final int n6 = (Background2.graphics.getClipY() > n2) ? Background2.graphics.getClipY() : n2;
    if(Background2.graphics.getClipX() + Background2.graphics.getClipWidth() < n3) {
      n3 = Background2.graphics.getClipX() + Background2.graphics.getClipWidth();
    }
    if(Background2.graphics.getClipY() + Background2.graphics.getClipHeight() < n4) {
      n4 = Background2.graphics.getClipY() + Background2.graphics.getClipHeight();
    }
    Background2.rects[Background2.rectCount] = (short)n5;
    Background2.rects[Background2.rectCount + 1] = (short)n6;
    Background2.rects[Background2.rectCount + 2] = (short)(n3 - n5);
    Background2.rects[Background2.rectCount + 3] = (short)(n4 - n6);
    Background2.rectCount += 4;
  }
  
  public static void addImageRegion(final Image image, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
    Utils.drawImageRegion(Background2.graphics, image, n, n2, n3, n4, n5, n6);
    if(Background2.rectCount >= 520) {
      return;
    }
    // The area recorded is the region's n5 by n6 size at the destination, not the size of the
    // source image.
    int n7 = n + n5;
    int n8 = n2 + n6;
    final int n9 = (Background2.graphics.getClipX() > n) ? Background2.graphics.getClipX() : n;
    final int n10 = (Background2.graphics.getClipY() > n2) ? Background2.graphics.getClipY() : n2;
    if(Background2.graphics.getClipX() + Background2.graphics.getClipWidth() < n7) {
      n7 = Background2.graphics.getClipX() + Background2.graphics.getClipWidth();
    }
    if(Background2.graphics.getClipY() + Background2.graphics.getClipHeight() < n8) {
      n8 = Background2.graphics.getClipY() + Background2.graphics.getClipHeight();
    }
    Background2.rects[Background2.rectCount] = (short)n9;
    Background2.rects[Background2.rectCount + 1] = (short)n10;
    Background2.rects[Background2.rectCount + 2] = (short)(n7 - n9);
    Background2.rects[Background2.rectCount + 3] = (short)(n8 - n10);
    Background2.rectCount += 4;
  }
  
  public static void clearRects() {
    Background2.rectCount = 0;
  }
  
  /**
   * No drawing happens here; the rectangle is recorded as given, without clipping, and its x is
   * stored as 0.
   */
  public static void addFillRect(final int n, final int n2, final int n3, final int n4) {
    if(Background2.rectCount >= 520) {
      return;
    }
    Background2.rects[Background2.rectCount] = 0;
    Background2.rects[Background2.rectCount + 1] = (short)n2;
    Background2.rects[Background2.rectCount + 2] = (short)n3;
    Background2.rects[Background2.rectCount + 3] = (short)n4;
    Background2.rectCount += 4;
  }
}
