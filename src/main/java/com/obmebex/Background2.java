/*
 * Draws images through Utils onto the shared Graphics and records the screen area each draw
 * covers, as four shorts per rectangle in a fixed array. Each recorded area is intersected with
 * the current clip rectangle first. clearRects empties the list, and addFillRect records an area
 * without drawing anything. The graphics field must be set before either add method is called,
 * because both draw with it and read its clip.
 */
package com.obmebex;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Background2 {
  public static Graphics graphics;
  // Four shorts per rectangle: x, y, width, height.
  private static short[] rects;
  private static int rectCount;
  static {
    // 520 shorts hold 130 rectangles of four values each.
    Background2.rects = new short[520];
  }
  
  // Draws the image and records its bounds, clipped to the current clip area.
  public static void addImageRect(final Image image, final int x, final int y) {
    Utils.drawImageTopLeft(Background2.graphics, image, x, y);
    // The image is drawn before this check, so once the array is full later images still appear
    // but their areas are no longer recorded.
    if(Background2.rectCount >= 520) {
      return;
    }
    // The bounds are intersected with the clip. For example, a 40 by 30 image at x -10, y 5 under
    // a clip of 0, 0, 176, 208 gives left 0, top 5, right 30 and bottom 35, which is recorded as
    // 0, 5, 30, 30.
    int right = x + image.getWidth();
    int bottom = y + image.getHeight();
    final int left = (Background2.graphics.getClipX() > x) ? Background2.graphics.getClipX() : x;
    final int top = (Background2.graphics.getClipY() > y) ? Background2.graphics.getClipY() : y;
    if(Background2.graphics.getClipX() + Background2.graphics.getClipWidth() < right) {
      right = Background2.graphics.getClipX() + Background2.graphics.getClipWidth();
    }
    if(Background2.graphics.getClipY() + Background2.graphics.getClipHeight() < bottom) {
      bottom = Background2.graphics.getClipY() + Background2.graphics.getClipHeight();
    }
    Background2.rects[Background2.rectCount] = (short)left;
    Background2.rects[Background2.rectCount + 1] = (short)top;
    Background2.rects[Background2.rectCount + 2] = (short)(right - left);
    Background2.rects[Background2.rectCount + 3] = (short)(bottom - top);
    // rectCount advances by four, so it always points at the x slot of the next free rectangle.
    Background2.rectCount += 4;
  }
  
  public static void addImageRegion(final Image image, final int x, final int y, final int srcX, final int srcY, final int width, final int height) {
    Utils.drawImageRegion(Background2.graphics, image, x, y, srcX, srcY, width, height);
    if(Background2.rectCount >= 520) {
      return;
    }
    // The area recorded is the region's width by height size at the destination, not the size of the
    // source image.
    int right = x + width;
    int bottom = y + height;
    final int left = (Background2.graphics.getClipX() > x) ? Background2.graphics.getClipX() : x;
    final int top = (Background2.graphics.getClipY() > y) ? Background2.graphics.getClipY() : y;
    if(Background2.graphics.getClipX() + Background2.graphics.getClipWidth() < right) {
      right = Background2.graphics.getClipX() + Background2.graphics.getClipWidth();
    }
    if(Background2.graphics.getClipY() + Background2.graphics.getClipHeight() < bottom) {
      bottom = Background2.graphics.getClipY() + Background2.graphics.getClipHeight();
    }
    Background2.rects[Background2.rectCount] = (short)left;
    Background2.rects[Background2.rectCount + 1] = (short)top;
    Background2.rects[Background2.rectCount + 2] = (short)(right - left);
    Background2.rects[Background2.rectCount + 3] = (short)(bottom - top);
    Background2.rectCount += 4;
  }
  
  /**
   * Only the count is reset; the old values stay in the array until later adds overwrite them.
   */
  public static void clearRects() {
    Background2.rectCount = 0;
  }
  
  /**
   * Records an area without drawing it and without intersecting it with the clip, and it is
   * dropped once the array is full.
   */
  public static void addFillRect(final int x, final int y, final int width, final int height) {
    if(Background2.rectCount >= 520) {
      return;
    }
    Background2.rects[Background2.rectCount] = 0;
    Background2.rects[Background2.rectCount + 1] = (short)y;
    Background2.rects[Background2.rectCount + 2] = (short)width;
    Background2.rects[Background2.rectCount + 3] = (short)height;
    Background2.rectCount += 4;
  }
}
