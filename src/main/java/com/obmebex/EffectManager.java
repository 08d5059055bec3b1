/*
 * Keeps two short sprite animations for the playfield: per-cell hit flashes on an 11-column by
 * 14-row grid, and a pool of up to 20 freely placed bursts. Each init method must run before the
 * matching add or draw calls, since the arrays start null. The draw methods hand the current frame
 * of a 2-by-4 sprite sheet to Background2.addImageRegion. They advance frames only while bit 0 of
 * LevelState.powerFlags is set and no message is visible, so the animations freeze otherwise.
 */
package com.obmebex;

public final class EffectManager {
    /**
     * Frame counter per cell, indexed row * 11 + col.
     */
    private static int[] hitFrame = null;
    /**
     * Non-zero strength marks a cell as active; larger values keep it occupied longer after its
     * visible frames.
     */
    private static int[] hitStrength = null;
    /**
     * Zero marks a free slot; live bursts hold frames 1 to 7.
     */
    private static int[] burstFrame = null;
    private static int[] burstX = null;
    private static int[] burstY = null;

    public static void initHitEffects() {
        hitFrame = new int[154]; // 14 rows * 11 columns
        hitStrength = new int[154];
    }

    public static void addHit(int col, int row, int strength) {
        // Re-hitting a live cell restarts its animation from frame 0.
        int idx = row * 11 + col;
        hitFrame[idx] = 0;
        hitStrength[idx] = strength;
    }

    public static void drawHits() {
        Utils.setClip(Display2.graphics, 0, 0, Clock.width, Clock.height);
        
        for (int col = 0; col < 11; ++col) {
            for (int row = 0; row < 14; ++row) {
                int idx = row * 11 + col;
                if (hitStrength[idx] > 0) {
                    int centerX = 23 + col * 27 + LevelState.offsetX;
                    // Equal to 55 + row * 22, the same cell centre addBurstForCell uses; hit x
                    // follows offsetX live rather than storing it.
                    int centerY = 41 + row * 22 + 14;
                    
                    if (hitFrame[idx] < 8) {
                        // Frame f is read from column f & 1 and row f >> 1 of the sheet, so frame
                        // 5 is column 1, row 2.
                        int frame = hitFrame[idx];
                        int width = GameView.hitImage.getWidth() >> 1;
                        int height = GameView.hitImage.getHeight() >> 2;
                        Background2.addImageRegion(
                                GameView.hitImage, 
                                centerX - 13, 
                                centerY + 8, 
                                (frame & 1) * width, 
                                (frame >> 1) * height, 
                                width, 
                                height
                        );
                    }
                    
                    if ((LevelState.powerFlags & 1) == 1 && !LevelState.messageVisible) {
                        hitFrame[idx]++;
                    }
                    
                    // Frames 8 and up are not drawn but keep the cell occupied; strength 1 clears
                    // at frame 9, strength 3 at frame 19.
                    if (hitFrame[idx] > 8 && hitFrame[idx] > hitStrength[idx] * 6) {
                        hitFrame[idx] = 0;
                        hitStrength[idx] = 0;
                    }
                }
            }
        }
    }

    // Burst Effect System
    public static void initBursts() {
        burstFrame = new int[20];
        burstX = new int[20];
        burstY = new int[20];
    }

    public static void addBurst(int x, int y) {
        // Takes the first free slot; when all 20 are busy, the burst is dropped.
        for (int i = 0; i < 20; ++i) {
            if (burstFrame[i] == 0) {
                burstFrame[i] = 1;
                // The scroll offset is captured now, so the burst stays where it started if
                // offsetX later changes.
                burstX[i] = x + LevelState.offsetX;
                burstY[i] = y;
                return;
            }
        }
    }

    public static void addBurstForCell(int idx) {
        int col = idx % 11;
        int row = idx / 11;
        int cx = 23 + col * 27;
        int cy = 55 + row * 22;
        // For idx 25 (column 3, row 2) the centre is (104, 99), so the burst goes at (83, 77).
        addBurst(cx - 21, cy - 22);
    }

    public static void drawBursts() {
        int width = GameView.burstImage.getWidth() >> 1;
        int height = GameView.burstImage.getHeight() >> 2;
        
        for (int i = 0; i < burstFrame.length; ++i) {
            if (burstFrame[i] > 0) {
                Background2.addImageRegion(
                        GameView.burstImage, 
                        burstX[i], 
                        burstY[i], 
                        (burstFrame[i] & 1) * width, 
                        (burstFrame[i] >> 1) * height, 
                        width, 
                        height
                );
                
                if ((LevelState.powerFlags & 1) == 1 && !LevelState.messageVisible) {
                    burstFrame[i]++;
                }
                
                // Frame 8 resets before it can be drawn, and because bursts start at 1, frame 0 of
                // the sheet is never shown.
                if (burstFrame[i] > 7) {
                    burstFrame[i] = 0;
                }
            }
        }
    }
}
