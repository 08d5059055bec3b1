/*
 * Paints a cell menu onto Player.graphics: a background centred on screen, a label, then an icon
 * at each Level cell position offset by the menu origin. lit is how many leading cells count as
 * open, and cur is the selected cell, or negative for none. A negative lit instead draws only the
 * background and label, shifted by that percentage of the screen. If no background is loaded, the
 * call reloads resources, draws a backdrop and returns, so the menu only appears on a later call.
 */
package com.obmebex;

public final class MenuRenderer 
{
	public static int menuX;
	public static int menuY;
	private static int labelOffsetX = -5;
	private static int labelOffsetY = 125;
	private static short[] bobs = new short[]{1,2,3,2,1,0};
	
	public static void drawMenu(int lit, int cur)
	{
		Screen.redraw = false;
		if (Resources.menuBg == null)
		{
			Resources.reload();
			GfxUtil.clearRect(Player.graphics, 0, 0, Screen.width, Screen.height);
			
			Sprites.drawBackdrop(Player.graphics);
			return;
		}
		int bgHeight = 75;
		if (Resources.menuBg != null) bgHeight = Resources.menuBg.getHeight(); 
		if (Resources.menuBg != null) menuX = (Screen.width - Resources.menuBg.getWidth()) >> 1; else menuX = (Screen.width - 117) >> 1;  
		// Centred vertically; if the background would run past the bottom, menuY is set 135 above
		// the bottom edge.
		menuY = (Screen.height - bgHeight) >> 1; 
		if (menuY + (bgHeight-6) > Screen.height) { menuY = Screen.height; menuY = Screen.height - 135; }
		GfxUtil.setColor(Player.graphics, 0x2E0000);
		GfxUtil.fillRect(Player.graphics, 0, 0, Screen.width,Screen.height);
		if (lit < 0)
		{ 
			int pct = lit;
			// Example: lit -10 on a 176x208 screen moves the background 17 pixels right and 20 up.
			int drawX = menuX - (pct * Screen.width / 100);
			int drawY = menuY + (pct * Screen.height / 100);
			if (Resources.menuBg == null) Resources.menuBg = Resources.makeImage(35,18);
			GfxUtil.drawImage(Player.graphics, Resources.menuBg, drawX, drawY);
			labelOffsetX = -5;
			labelOffsetY = 125;
			// The label moves by two thirds of the background's offset, since pct is doubled and
			// divided by 300.
			Resources.drawLabel(Player.graphics, menuX + labelOffsetX - (pct << 1) * Screen.width / 300, menuY + labelOffsetY + (pct << 1) * Screen.height / 300);
			return;
		}
			
		GfxUtil.drawImage(Player.graphics, Resources.menuBg, menuX, menuY);
		Resources.drawLabel(Player.graphics, menuX + labelOffsetX, menuY + labelOffsetY);
		int iw; int ih;
		iw = GfxUtil.imageWidth(Resources.menuIcons[0])>>1;
		ih = GfxUtil.imageHeight(Resources.menuIcons[0])>>1; 
		int iw2 = GfxUtil.imageWidth(Resources.menuIcons[1])>>1;
		int ih2 = GfxUtil.imageHeight(Resources.menuIcons[1])>>1;
		int iw3 = GfxUtil.imageWidth(Resources.menuIcons[2])>>1;
		int ih3 = GfxUtil.imageHeight(Resources.menuIcons[2])>>1;
		int iw4 = GfxUtil.imageWidth(Resources.menuIcons[3])>>1;
		int ih4 = GfxUtil.imageHeight(Resources.menuIcons[3])>>1;
		int iw5 = GfxUtil.imageWidth(Resources.menuIcons[4])>>1;
		int ih5 = GfxUtil.imageHeight(Resources.menuIcons[4])>>1;
		int idx = 0;
		// Open cells that are not covered get an icon; a high part of cellFlags equal to -1 picks
		// icon 0 or 1, any other value icon 2 or 3, special cells taking the odd one.
		for ( ; idx < Level.cells.length && idx < lit; idx++)
		{
			int cellX = Level.cellX[idx];
			int cellY = Level.cellY[idx];
			cellX += menuX;
			cellY += menuY;
			if (!Level.isCovered(idx))
			{
				int prevFlag = (Stars.cellFlags[idx] >> 8);

				if (prevFlag == -1)
				{
					if (Level.isSpecial(idx))
						GfxUtil.drawImage(Player.graphics, Resources.menuIcons[1], cellX-iw2, cellY-ih2);
					else
						GfxUtil.drawImage(Player.graphics, Resources.menuIcons[0], cellX-iw, cellY-ih);
				}
				else if (Level.isSpecial(idx))
					GfxUtil.drawImage(Player.graphics, Resources.menuIcons[3], cellX-iw4, cellY-ih4);
				else
					GfxUtil.drawImage(Player.graphics, Resources.menuIcons[2], cellX-iw3, cellY-ih3);
			}
		}
		// The remaining cells draw only at indexes 5, 11, 17 and so on, with icon 4.
		for (  ; idx < Level.cells.length; idx++)
		{
			if (idx % 6 == 5)
			{
				int cellX = Level.cellX[idx];
				int cellY = Level.cellY[idx];
				cellX += menuX;
				cellY += menuY;
				GfxUtil.drawImage(Player.graphics, Resources.menuIcons[4], cellX-iw5, cellY-ih5);
			}
		}

		// The clip is reset to the full screen before the selection frame is drawn.
		GfxUtil.setClip(Player.graphics, 0, 0, Screen.width, Screen.height);
		if (cur >= 0)
		{
			int tx = Screen.width - 39;
			int ty = Screen.height - 33; 
			if ((ty) < 115)
			tx = Screen.width - 39;
			int x = tx - (Screen.labelWidth/2);
			// Compact mode draws frame 0 and overlays frame 2 when the selected cell's high flag
			// part is positive; otherwise it draws frame 1 plus per-bit icons.
			if (GameState.compactMode)
			{
				int y = Screen.height - GfxUtil.imageHeight(Resources.hitImage);
				if (ty > y) ty = y;
				Resources.drawFrame(Player.graphics, x, ty, 0);
				if ((Stars.cellFlags[cur] >> 8) > 0) Resources.drawFrame(Player.graphics, x, ty, 2);
				return;
			}
			else
			{
				int y = Screen.height - GfxUtil.imageHeight(Resources.hitImage);
				if (ty > y) ty = y;
				Resources.drawFrame(Player.graphics, x, ty, 1);
				int sw = (Resources.iconStrip.getWidth() / 3);
				int sh = (Resources.iconStrip.getHeight());
				for (int i = 0; i < 3; i++)
				{
					// Each of the three iconStrip cells shows when its bit from Player.iconBits is
					// set in the selected cell's flags.
					if (((Stars.cellFlags[cur] & (Player.iconBits[i])) > 0) )
					{
						GfxUtil.drawImageRegion(Player.graphics, Resources.iconStrip, 
							x + Offsets.iconX[i], 
							ty + Offsets.iconY[i], 
							(i*sw), 0, sw, sh);
					}
				}
			}
		}
	}
	public static void clearMenu() 
	{
	}
}
