/*
 * Manages two pools. Twenty falling drops are held in parallel arrays, where type 0 marks a free
 * slot, and nineteen timed effects are held as flags with expiry times indexed by effect id.
 * spawn() launches a drop upward with a random sideways speed. updateAll(), run once per frame,
 * expires effects, moves drops under gravity in fixed point (positions times 4, velocities in
 * hundredths), draws them and checks each against the player box. allocate() creates the effect
 * arrays, so it must run before reset() or updateAll().
 */
package com.obmebex;

public final class SpritePool {
    public static boolean[] activeFlags;
    private static long[] expiryTimes;
    /**
     * Lifetime in ms per effect id; 9999999 keeps an effect on until code clears it.
     */
    private static int[] durations;
    /**
     * Indexed by type - 21 and giving a frame in the nine-column item sheet.
     */
    private static int[] typeFrameMap;
    private static int[] velocityX;
    private static int[] velocityY;
    /**
     * Positions in quarter pixels.
     */
    private static int[] posX;
    private static int[] posY;
    /**
     * 0 is free; 1..6 cycle as animation frames; 20 and above are pickups whose effect id is type
     * - 20.
     */
    public static int[] types;
    private static int[] phases;

    static {
        durations = new int[]{ 9999999, 9999999, 12000, 15000, 8000, 9999999, 9999999, 9999999, 9999999, 9999999, 2000, 9999999, 9999999, 8000, 9999999, 5000, 9999999, 15000, 10000 };
        typeFrameMap = new int[] { 1, 6, 8, 3, 4, 5, 7, 0, 2, 16, 11, 13, 17, 9, 15, 10, 12, 14 };
        velocityX = new int[20];
        velocityY = new int[20];
        posX = new int[20];
        posY = new int[20];
        types = new int[20];
        phases = new int[20];
    }
    
    public static void allocate() {
        SpritePool.activeFlags = new boolean[19];
        SpritePool.expiryTimes = new long[19];
    }
    
    public static void spawn(final int x, final int y, final int type) {
        for (int i = 0; i < 20; ++i) {
            if (SpritePool.types[i] == 0) {
                SpritePool.posX[i] = x << 2;
                SpritePool.posY[i] = y << 2;
                // With random remainders 2 and 8, velocityY is 150 * -12 * 250 / 100 + 1 = -4499
                // and velocityX is 150 * 3 * 200 / 100 = 900, so velocityX is always a multiple of
                // 300.
                SpritePool.velocityY[i] = 150 * (-10 - SystemUtil.randomInt() % 5) * 250 / 100 + 1;
                SpritePool.velocityX[i] = 150 * (SystemUtil.randomInt() % 10 - 5) * 200 / 100;
                SpritePool.types[i] = type;
                // Types above 1 move up by 18 into the pickup range, so pattern values 12..20
                // become 30..38; type 1 stays and animates.
                if (SpritePool.types[i] > 1) {
                    SpritePool.types[i] += 18;
                }
                SpritePool.phases[i] = 0;
                // If no slot is free, no drop is made.
                return;
            }
        }
    }
    
    /**
     * Clears all effects and resets ammo and the bonus row state; drops in flight are kept.
     */
    public static void reset() {
        for (int i = 0; i < SpritePool.activeFlags.length; ++i) {
            SpritePool.activeFlags[i] = false;
            SpritePool.expiryTimes[i] = 0L;
        }
        Player.ammo = 2;
        GameState.spawnRow = 0;
        GameState.bonusActive = false;
    }
    
    /**
     * Returns the number of live drops with a type below 28.
     */
    public static int updateAll() {
        int activeCount = 0;
        final long currentTime = SystemUtil.currentTime();
        for (int i = 0; i < SpritePool.activeFlags.length; ++i) {
            if (SpritePool.activeFlags[i] && currentTime > SpritePool.expiryTimes[i]) {
                SpritePool.activeFlags[i] = false;
            }
        }
        // The item sheet is 9 by 2 frames, and the type sheet is one column of 6.
        final int itemWidth = GfxUtil.imageWidth(SpriteSheets.itemSheet) / 9;
        final int itemHeight = GfxUtil.imageHeight(SpriteSheets.itemSheet) >> 1;
        final int imageWidth = GfxUtil.imageWidth(SpriteSheets.typeSheet);
        final int typeHeight = GfxUtil.imageHeight(SpriteSheets.typeSheet) / 6;
        for (int j = 0; j < 20; ++j) {
            if (SpritePool.types[j] > 0) {
                if (SpritePool.types[j] < 28) {
                    ++activeCount;
                }
                int frame = SpritePool.types[j];
                // Animated types 1..6 become type-sheet frames 0..5; higher types use the item
                // sheet.
                if (SpritePool.types[j] <= 10) {
                    --frame;
                }
                int x = SpritePool.posX[j] >> 2;
                int y = SpritePool.posY[j] >> 2;
                // Drops bounce off x 32 and 452 - itemWidth by reversing velocityX.
                if (x < 32) {
                    SpritePool.velocityX[j] = -SpritePool.velocityX[j];
                    x = 32;
                }
                if (x > 452 - itemWidth) {
                    x = 452 - itemWidth;
                    SpritePool.velocityX[j] = -SpritePool.velocityX[j];
                }
                // In menus, positions freeze, but gravity below still changes velocityY.
                if (!GameState.inMenu) {
                    SpritePool.posX[j] += SpritePool.velocityX[j] / 100;
                    if (SpritePool.velocityY[j] < -5999) {
                        SpritePool.posY[j] -= 59;
                    }
                    else {
                        // Velocity in hundredths of a quarter pixel: -4499 moves 44 quarter
                        // pixels, about 11 pixels up.
                        SpritePool.posY[j] += SpritePool.velocityY[j] / 100;
                    }
                }
                // While falling fast with input bit 0 held, sideways speed shrinks by 300 toward
                // zero and stops at exactly 0 because it is a multiple of 300.
                if (SpritePool.velocityY[j] > 3376 && (GameState.inputKeys & 0x1) == 0x1 && !GameState.inMenu) {
                    if (SpritePool.velocityX[j] > 0) {
                        SpritePool.velocityX[j] -= 300;
                    }
                    if (SpritePool.velocityX[j] < 0) {
                        SpritePool.velocityX[j] += 300;
                    }
                }
                // Gravity adds 376 per frame until speed reaches 3751, so the top speed is at most
                // 4126.
                if (SpritePool.velocityY[j] < 3751) {
                    SpritePool.velocityY[j] += 376;
                }
                if (frame < 7) {
                    SpriteRenderer.drawSprite(SpriteSheets.typeSheet, x, y, 0, frame * typeHeight, imageWidth, typeHeight);
                }
                else {
                    final int frameIndex = SpritePool.typeFrameMap[SpritePool.types[j] - 21];
                    SpriteRenderer.drawSprite(SpriteSheets.itemSheet, x, y, frameIndex % 9 * itemWidth, frameIndex / 9 * itemHeight, itemWidth, itemHeight);
                }
                // Overlap test against the player box, offset by (32, 96), the same origin
                // GameLogic uses for the grid.
                if (y + itemHeight > 96 + Player.playerTop() && y < 96 + Player.playerTop() + Player.playerHeight() && x < 32 + Player.playerX() + Player.playerWidth() / 2 && x + itemWidth > 32 + Player.playerX() - Player.playerWidth() / 2) {
                    if (SpritePool.types[j] >= 20) {
                        // The message id is the effect id, shown for 1500 ms; the effect turns on
                        // with its duration from durations.
                        GameState.messageId = SpritePool.types[j] - 20;
                        GameState.messageUntil = currentTime + 1500L;
                        SpritePool.expiryTimes[GameState.messageId] = currentTime + SpritePool.durations[GameState.messageId];
                        SpritePool.activeFlags[SpritePool.types[j] - 20] = true;
                        switch (SpritePool.types[j] - 20) {
                            case 1: {
                                // Effects that clear their own flag act once at pickup: this one
                                // adds ammo up to 4.
                                SpritePool.activeFlags[1] = false;
                                if (Player.ammo < 4) {
                                    ++Player.ammo;
                                    break;
                                }
                                break;
                            }
                            case 3: {
                                GameState.updateTimer();
                                break;
                            }
                            case 4: {
                                Player.lastPowerTime = SystemUtil.currentTime();
                                break;
                            }
                            case 11: {
                                SpritePool.activeFlags[11] = false;
                                if (Player.ammo > 0) {
                                    --Player.ammo;
                                    break;
                                }
                                break;
                            }
                            case 9: {
                                GameState.bonusActive = true;
                                GameState.targetRow = 30;
                                GameState.spawnRow = 5;
                                SpritePool.activeFlags[9] = false;
                                break;
                            }
                            case 7: {
                                ++GameState.lives;
                                ++GameState.slotCooldown[Canvas.activeSlot];
                                SpritePool.activeFlags[7] = false;
                                break;
                            }
                            case 12: {
                                SpritePool.activeFlags[12] = false;
                                Player.triggerBomb();
                                break;
                            }
                            case 14: {
                                SpritePool.activeFlags[14] = false;
                                // Costs 4 coins, never going below 0.
                                GameState.coins -= 4;
                                if (GameState.coins < 0) {
                                    GameState.coins = 0;
                                    break;
                                }
                                break;
                            }
                            case 6:
                            case 16: {
                                // Effects 6 and 16 cancel each other when both are on.
                                if (SpritePool.activeFlags[16] && SpritePool.activeFlags[6]) {
                                    SpritePool.activeFlags[16] = false;
                                    SpritePool.activeFlags[6] = false;
                                }
                                break;
                            }
                            case 5: {
                                SpritePool.activeFlags[5] = false;
                                Player.clearStatus();
                                break;
                            }
                        }
                        // A collected pickup frees its slot.
                        SpritePool.types[j] = 0;
                    }
                    else if (SpritePool.types[j] < 20) {
                        // Any other caught drop pays 100 gold and adds a coin and a kill.
                        ScorePopup.spawn("100", x, y);
                        GameState.gold += 100;
                        ++GameState.coins;
                        ++Stats.enemyKills;
                        SpritePool.types[j] = 0;
                    }
                }
                // Drops below the screen are freed.
                if (y > SystemUtil.screenHeight) {
                    SpritePool.types[j] = 0;
                }
                // Animated drops step through types 1..6, outside menus only.
                if (SpritePool.types[j] != 0 && SpritePool.types[j] < 10 && !GameState.inMenu) {
                    ++SpritePool.types[j];
                    if (SpritePool.types[j] > 6) {
                        SpritePool.types[j] = 1;
                    }
                }
            }
        }
        return activeCount;
    }
}
