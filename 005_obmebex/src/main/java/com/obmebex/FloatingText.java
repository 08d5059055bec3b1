/*
 * Keeps up to ten numeric popups, each drifting up one pixel per unfrozen frame for ten frames,
 * and draws digit strings from a vertical strip of eleven glyphs through DrawQueue. drawCounter
 * uses the same digit drawing for a zero-padded counter.
 */
package com.obmebex;

import javax.microedition.lcdui.Graphics;

public final class FloatingText
{
	private static int[] xs = new int[10];
	private static int[] ys = new int[10];
	private static String[] texts = new String[10];
	private static int[] timers = new int[10];
	public static void reset()
	{
		xs = new int[10];
		ys = new int[10];
		texts = new String[10];
		timers = new int[10];
	}
	// add some scrolling text
	public static void addPopup(String s, int x, int y)
	{
		// When all ten slots are busy, the popup is dropped.
		for (int i = 0; i < timers.length; i++)
		{
			if (timers[i] == 0)	
			{
				timers[i] = 10;
				xs[i] = x;
				ys[i] = y;
				texts[i] = s;
				break;
			}
		}
	}
	// draw all popup/scrolling text
	public static void drawAll()
	{
		for (int i = 0; i < timers.length; i++)
		{
			if (timers[i] > 0)	
			{
				int W = 9;
				
					// x is moved right by half the text width at 9 pixels per character, because
					// drawDigits draws leftward from its x.
					drawDigits(texts[i] , ((xs[i]+((W *texts[i].length())/2))+(0+(Clock.width-Clock.width)/2)), ys[i]);
					if (!Player.frozen) { ys[i]--; timers[i]--;}
			}
		}
	}
	private static void drawDigits(String digits, int x, int y)
	{
		int w = GfxUtil.imageWidth(Resources.digitSheet);
		int h = GfxUtil.imageHeight(Resources.digitSheet)/11;
		
		for (int k = 0; k < digits.length(); k++)
		{
			// Characters are read from the last one, each step moving left by glyph width minus
			// one. Digits '0' to '9' map to strip rows 0 to 9.
			int n = digits.charAt(digits.length()-k-1)-48;
			DrawQueue.queueImageRegion(Resources.digitSheet, x,y,0,h*n,w,h);
			x -= w;
			x += 1;
		}
	}
	public static int drawCounter(Graphics g, int target, int shown, int len, int x, int y)
	{
		// Displayed value eases toward target by a fifth of the gap, at least 1, per call; it never
		// counts down.
		if (shown < target && !Player.frozen) { int delta = (target - shown)/5; if (delta == 0) delta = 1; shown += delta; }
		String text = ""+shown;
		// Example: shown 42 with len 5 is drawn as 00042.
		while (text.length() < len){ text = "0" + text;}
		drawDigits(text, x, 3);
		return shown;
	}
}
