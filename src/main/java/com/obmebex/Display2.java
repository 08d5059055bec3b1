package com.obmebex;

import javax.microedition.lcdui.Graphics;

/**
 * 渲染共享状态。
 * Shared rendering handles and screen dimensions.
 */
public final class Display2 {
  /**
   * Shared graphics handle and screen size.
   */
  public static Graphics graphics;
  public static int currentSlot;
  public static int screenMode;
}
