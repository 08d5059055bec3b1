/*
 * Effects keeps two fixed pools of short animations: one slot per cell of an 11 by 14 grid (154
 * slots, index row * 11 + column) and 20 free sparks. Each animation draws its frame from a sheet
 * split into 2 columns and 4 rows. It advances only when bit 0 of GameView.inputKeys is set and
 * GameView.inMenu is false. The matching init method must run before any mark, spawn or draw call,
 * because the arrays are only allocated there.
 */
package com.obmebex;

public final class Effects {
	private static int[] cellFrames;
	private static int[] cellTimers;
	
	public static void initCells() {
		Effects.cellFrames = new int[154];
		Effects.cellTimers = new int[154];
	}
	
	public static void markCell(final int column, final int row, final int timer) {
		// For example, column 3 and row 2 give index 25. There is no bounds check, so out-of-grid
		// values hit the wrong slot or throw.
		final int index = row * 11 + column;
		Effects.cellFrames[index] = 0;
		Effects.cellTimers[index] = timer;
	}
	
	public static void drawCells() {
		GfxUtil.setClip(Screen.graphics, 0, 0, SystemUtil.width, SystemUtil.height);
		for (int col = 0; col < 11; ++col) {
			for (int row = 0; row < 14; ++row) {
				final int index = row * 11 + col;
				if (Effects.cellTimers[index] > 0) {
					final int x = 32 + col * 37;
					final int y = 76 + row * 28;
					if (Effects.cellFrames[index] < 8) {
						final int frame = Effects.cellFrames[index];
						final int frameWidth = Assets.cellSheet.getWidth() >> 1;
						final int frameHeight = Assets.cellSheet.getHeight() >> 2;
						Blitter.drawRegion(Assets.cellSheet, x - 9 - 9, y + 10 + 3, (frame & 0x1) * frameWidth, (frame >> 1) * frameHeight, frameWidth, frameHeight);
					}
					if ((GameView.inputKeys & 0x1) == 0x1 && !GameView.inMenu) {
						++Effects.cellFrames[index];
					}
					// Only frames 0 to 7 are drawn, but the slot stays busy until the frame passes
					// both 8 and timer * 6. With timer 2, it clears when the frame reaches 13.
					if (Effects.cellFrames[index] > 8 && Effects.cellFrames[index] > Effects.cellTimers[index] * 6) {
						Effects.cellFrames[index] = 0;
						Effects.cellTimers[index] = 0;
					}
				}
			}
		}
	}
	
	private static int[] sparkFrames;
	private static int[] sparkX;
	private static int[] sparkY;
	
	public static void initSparks() {
		Effects.sparkFrames = new int[20];
		Effects.sparkX = new int[20];
		Effects.sparkY = new int[20];
	}
	
	public static void spawnSpark(final int x, final int y) {
		for (int i = 0; i < 20; ++i) {
			// A frame of 0 marks a free slot. When all 20 are busy, the spark is silently dropped.
			if (Effects.sparkFrames[i] == 0) {
				Effects.sparkFrames[i] = 1;
				Effects.sparkX[i] = x;
				Effects.sparkY[i] = y;
				return;
			}
		}
	}
	
	public static void spawnSparkAtCell(final int cell) {
		// Cell 25 is column 3 and row 2, so x = 32 + 111 - 30 = 113 and y = 76 + 56 - 38 = 94.
		spawnSpark(32 + cell % 11 * 37 - 15 - 15, 76 + cell / 11 * 28 - 10 - 28);
	}
	
	public static void drawSparks() {
		final int frameWidth = Assets.sparkSheet.getWidth() >> 1;
		final int frameHeight = Assets.sparkSheet.getHeight() >> 2;
		for (int i = 0; i < Effects.sparkFrames.length; ++i) {
			if (Effects.sparkFrames[i] > 0) {
				Blitter.drawRegion(Assets.sparkSheet, Effects.sparkX[i], Effects.sparkY[i], (Effects.sparkFrames[i] & 0x1) * frameWidth, (Effects.sparkFrames[i] >> 1) * frameHeight, frameWidth, frameHeight);
				if ((GameView.inputKeys & 0x1) == 0x1 && !GameView.inMenu) {
					++Effects.sparkFrames[i];
				}
				// Frames 1 to 7 are shown, and reaching 8 frees the slot.
				if (Effects.sparkFrames[i] > 7) {
					Effects.sparkFrames[i] = 0;
				}
			}
		}
	}
}
