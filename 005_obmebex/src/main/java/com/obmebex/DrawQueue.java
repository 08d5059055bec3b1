/*
 * Draws images and records, for each draw, the screen area it covered, so a later pass can work
 * from a list of changed rectangles. Each record is four shorts in quads: x, y, width and height,
 * clamped to the current clip of the shared graphics field. That field must be set before any
 * queue call. clear empties the list, and once 520 shorts (130 records) are stored, new areas are
 * dropped.
 */
package com.obmebex;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Dirty rectangle management
public final class DrawQueue
{
	public static Graphics graphics;
	/**
	 * Flat record buffer; quadCount always stays a multiple of four and indexes the next free
	 * slot.
	 */
	private static short[] quads = new short[520];
	private static int quadCount;
	public static void queueImage(Image img, int x, int y)
	{
		// The draw happens before the capacity test, so a full queue still draws and only loses
		// the record.
		GfxUtil.drawImage(graphics, img, x, y);
		if (quadCount >= 520) return;
		int x1 = x+img.getWidth();
		int y1 = y+img.getHeight();
		// clamp to clip area
		if (graphics.getClipX() > x) x = graphics.getClipX();
		if (graphics.getClipY() > y) y = graphics.getClipY();
		
		if (graphics.getClipX()+graphics.getClipWidth() < x1) x1 = graphics.getClipX()+graphics.getClipWidth();
		if (graphics.getClipY()+graphics.getClipHeight() < y1) y1 = graphics.getClipY()+graphics.getClipHeight();
		
		// add to queue
		quads[quadCount] = (short)x;
		quads[quadCount+1] = (short)y;
		quads[quadCount+2] = (short)(x1 - x);
		quads[quadCount+3] = (short)(y1 - y);
		quadCount += 4;
	}
	public static void queueImageRegion(Image img, int x, int y, int x0, int y0, int w, int h)
	{
		GfxUtil.drawImageRegion(graphics, img, x, y, x0, y0, w, h);
		if (quadCount >= 520) return;
		int x1 = x+w;
		int y1 = y+h;
		// clamp to clip area
		if (graphics.getClipX() > x) x = graphics.getClipX();
		if (graphics.getClipY() > y) y = graphics.getClipY();
		
		if (graphics.getClipX()+graphics.getClipWidth() < x1) x1 = graphics.getClipX()+graphics.getClipWidth();
		if (graphics.getClipY()+graphics.getClipHeight() < y1) y1 = graphics.getClipY()+graphics.getClipHeight();
		
		// add to queue
		quads[quadCount] = (short)x;
		quads[quadCount+1] = (short)y;
		quads[quadCount+2] = (short)(x1 - x);
		quads[quadCount+3] = (short)(y1 - y);
		quadCount += 4;
	}
	public static void clear() 
	{
		quadCount = 0;
	}
	public static void queueRect(int x, int y, int w, int h) {
		if (quadCount >= 520) return;
		// This record has a different layout, 0, y, w, h; x is not stored.
		quads[quadCount] = 0;
		quads[quadCount+1] = (short)y;
		quads[quadCount+2] = (short)w;
		quads[quadCount+3] = (short)h;
		quadCount += 4;
	}
}
