/*
 * Draws image regions through the shared graphics and keeps a list of the screen rectangles
 * covered, stored as four shorts each (x, y, width, height). graphics must be set before
 * drawAndRecord. clearRects starts a new list by resetting the count.
 */
package com.obmebex;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 矩形绘制批处理工具。
 * Draws image regions and records the drawn rectangles, clipped to the current clip.
 */
public final class RectBatch {
  public static Graphics graphics;
  /**
   * Room for 130 rectangles. Once full, drawing continues but nothing more is recorded.
   */
  private static short[] rects = new short[520];
  private static int rectCount;

  public static void drawAndRecord(Image image, int x, int y, int srcX, int srcY, int w, int h) {
    DrawUtils.drawImageRegion(graphics, image, x, y, srcX, srcY, w, h);
    if (rectCount >= 520) {
      return;
    }
    int right = x + w;
    int bottom = y + h;
    // Clips the recorded rectangle to the current clip. With clip x 0, a draw at x -10 and width
    // 50 is recorded as x 0 and width 40.
    if (graphics.getClipX() > x) {
      x = graphics.getClipX();
    }

    if (graphics.getClipY() > y) {
      y = graphics.getClipY();
    }

    if (graphics.getClipX() + graphics.getClipWidth() < right) {
      right = graphics.getClipX() + graphics.getClipWidth();
    }

    if (graphics.getClipY() + graphics.getClipHeight() < bottom) {
      bottom = graphics.getClipY() + graphics.getClipHeight();
    }

    rects[rectCount] = (short)x;
    rects[rectCount + 1] = (short)y;
    rects[rectCount + 2] = (short)(right - x);
    rects[rectCount + 3] = (short)(bottom - y);
    rectCount += 4;
  }

  public static void clearRects() {
    rectCount = 0;
  }

  public static void addRect(int x, int y, int w, int h) {
    if (rectCount >= 520) {
      return;
    }
    rects[rectCount] = 0;
    rects[rectCount + 1] = (short)y;
    rects[rectCount + 2] = (short)w;
    rects[rectCount + 3] = (short)h;
    rectCount += 4;
  }
}
