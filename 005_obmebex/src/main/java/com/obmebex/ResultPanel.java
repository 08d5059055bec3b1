/*
 * Draws a stats panel on Player.graphics: up to two header lines, then three rows, each with an
 * optional icon, a bar cell, a value and optionally a target in brackets. When past results are
 * given, each row whose value meets its target sets bit j in the selected cell's Stars.cellFlags,
 * so drawing also records progress. In compact mode the rows are replaced by a frame image.
 */
package com.obmebex;

public final class ResultPanel 
{
	public static String[] labels;
	public static int selectedIndex;
	public static int panelX;
	public static int panelY;
	public static int lineHeight;
	public static int panelHeight;
	public static int columnX;
	public static int columnY;
	public static int rowCount;
	public static String title;
	
	public static int[] thresholds = new int[3];
	public static int[] values = new int[3];
	public static int[] bonuses = new int[4];
	public static String[] captions = new String[3];
	public static int shown =0;
	/**
	 * labels must hold at least two entries and barCells, targets and past, when past is not null, at
	 * least three; "?" labels are skipped.
	 */
	public static void drawStatRows(String[] labels, byte[] barCells, short[] targets, int[] past, boolean showTargets)
	{
		int iw = GfxUtil.imageWidth(Resources.hitImage);
		int topRow = (Screen.textStyle.lineSpacing * 2);

		int y = topRow;
		// The rows need about 75 pixels, so their start is pulled up to end at Layout.bottomY.
		if (y + 75 > (Layout.bottomY) && y + 75 > (Layout.bottomY)) 
		y = (Layout.bottomY) - 75;
		int dy = y - (Layout.bottomY);
		int h = Screen.textStyle.lineSpacing;
		int textY = Screen.textStyle.lineSpacing;
		// Header text starts at the top unless the rows begin at least 35 below Layout.bottomY.
		if (dy < 35) textY = 0;
		for (int i = 0; i < 2; i++)
		{
			if (!labels[i].equals("?")) 
			{
				Screen.textStyle.drawTextAligned(Player.graphics, Screen.textStyle.measureText(labels[i]), 0, textY, Screen.width, false); 
				textY += h;
			}
		}
		for (int j = 0; j < 3; j++) 
		{ 
			// Bits are only ever set here; e.g. past {5,2,9} against targets {5,3,8} sets bits 0
			// and 2.
			if (past != null && past[j] >= targets[j]) Stars.cellFlags[ResultPanel.selectedIndex] |= (1 << (j)); 
		}
		
		String[] valueTexts = new String[3];
		int maxSize = 3;
		for (int k = 0; k < 3; k++)
		{
			// Without past results each row shows its target instead of a result.
			if (past == null) valueTexts[k] = " * "+targets[k]; else valueTexts[k] = " * "+past[k];
			if (GameState.compactMode) valueTexts[k] = "?";
			if (valueTexts[k].length() > maxSize) maxSize = valueTexts[k].length();
		}
		int x = 28;
		if (GameState.compactMode)
		{
			x = (Clock.width-iw)>>1;
			int frameY = ((Layout.bottomY ) - y + Resources.hitImage.getHeight())>>1;
			Resources.drawFrame(Player.graphics, x, frameY, 0);
			if ((Stars.cellFlags[selectedIndex] >> 8) > 0) Resources.drawFrame(Player.graphics, x, frameY, 2);
		}
		else
		{
			// The bar strip has 4 cells; barCells[j] picks which one and must be 0..3.
			int sw = (Resources.barStrip.getWidth() >> 2);
			int sh = (Resources.barStrip.getHeight()); 
			int sw2 = (Resources.iconStrip.getWidth() / 3);
			int sh2 = (Resources.iconStrip.getHeight());
			for (int j = 0; j < 3; j++)
			{
				// draw icon when the target was reached
				if (past == null || past[j] >= targets[j])
				{
					GfxUtil.drawImageRegion(Player.graphics, Resources.iconStrip, x, y, sw2*j, 0, sw2, sh2);
					Screen.textStyle.drawTextAt(Player.graphics, Screen.textStyle.measureText(" = "), x+15, y+5, false);
				}
				String valueText = valueTexts[j];
				String targetText = null; 
				if (showTargets) targetText = "("+targets[j]+")";
				
				byte barCell = barCells[j]; 
				
				// The bar cell sits 11 pixels plus one cell width right of x, the value at x+44
				// and the target one line lower at x+49; rows are 25 pixels apart.
				GfxUtil.drawImageRegion(Player.graphics, Resources.barStrip, 11+sw+x, y, sw*barCell, 0, sw, sh);
				Screen.textStyle.drawTextAt(Player.graphics, Screen.textStyle.measureText(valueText), x+44, y, false);
				if (targetText != null) Screen.textStyle.drawTextAt(Player.graphics, Screen.textStyle.measureText(targetText), x+49, y+Screen.textStyle.lineSpacing, false);
				y += 25;
			}
		}
	}
}
