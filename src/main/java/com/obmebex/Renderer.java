/*
 * Static pass-throughs that hand an image-region draw or an RGB color straight to the given MIDP
 * Graphics, with no checks or state of their own.
 */
package com.obmebex;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The MIDP drawing calls that Utils goes through.
 */
final class Renderer {
   static void drawRegion(Graphics graphics, Image image, int srcX, int srcY, int srcWidth, int srcHeight, int transform, int x, int y, int anchor) {
      graphics.drawRegion(image, srcX, srcY, srcWidth, srcHeight, transform, x, y, anchor);
   }

   static void setColor(Graphics graphics, int red, int green, int blue) {
      graphics.setColor(red, green, blue);
   }
}
