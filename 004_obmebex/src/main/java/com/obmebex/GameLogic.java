/*
 * Runs one target that the player tries to hit, with all state held in static fields shared by
 * every method. start() resets lives and timing and, when asked, sets the glide time, fire
 * cooldown, drop pattern and grid mark from Player.difficulty; update() then advances the state
 * machine on each call using SystemUtil.currentTime(), and draw() renders the frame that update()
 * chose. While the target turns or glides it throws drops into SpritePool, and when it stops it
 * may write a mark into Player.grid. tryHit() tests a point against the target, and tickTimers()
 * separately arms and runs the GameState.timerDeadline countdown.
 */
package com.obmebex;

/**
 * Drives one moving target through these states: 0 waits off screen, 3 enters with a wave effect,
 * 1 turns and picks a destination, 2 glides to it, and 4 is the pause after a hit while
 * Player.hidden.
 */
public final class GameLogic {

    /**
     * Length of each glide in ms; state 2 divides by it, so it must stay positive. With difficulty
     * 3, start() gives 1000 + 2 * 200 = 1400.
     */
    private static int moveDelay;
    /**
     * Facing within one row of frameMap, 0..3; update() writes it back once per call and draw()
     * reads it.
     */
    private static int direction;
    /**
     * Side of the last move, 0 or 1, or 2 while not yet known; it selects the frameMap row and the
     * phase the turn starts from in state 1.
     */
    private static int previousDirection;
    /**
     * Set on the first state-1 tick after a glide so that phase plus offset starts at 0 after a
     * move of side 0 and at 4 after a move of side 1.
     */
    private static int phaseOffset;
    /**
     * Target centre in screen pixels; tryHit() tests against it and drops spawn from it.
     */
    public static int targetX;
    public static int targetY;
    /**
     * Endpoints of the current glide, which state 2 interpolates between.
     */
    private static int startX;
    private static int startY;
    private static int destX;
    private static int destY;
    /**
     * Current state, as listed in the class comment.
     */
    private static int state;
    public static int lives;
    /**
     * Value written into an empty Player.grid cell when the target stops; 0 turns marking off.
     */
    private static short cellMark;
    /**
     * Row of patternTable used for drops; row 0 is empty, and the check in update() also turns
     * firing off for it.
     */
    private static short patternIndex;
    public static boolean running;
    /**
     * Deadline whose meaning depends on state: when to enter in state 0, when to leave a stop in
     * state 1, the glide origin in state 2, and the end of the pause in state 4.
     */
    public static long nextTime;
    private static long nextFireTime;
    private static long cooldown;
    /**
     * Time of the first stop after start(); 0 until then.
     */
    private static long startTime;
    public static boolean gameOver;
    /**
     * Both tables are indexed by Player.difficulty, so it must be 0..4.
     */
    private static byte[] cellMarkTable;
    private static byte[] patternIndexTable;
    private static short[][] patternTable;
    /**
     * Horizontal strength of the entry wave, counted down from 20 to 0.
     */
    private static int waveAmplitude;
    private static int animTick;
    /**
     * Three rows of four frames, one row per previousDirection value 0..2, indexed by
     * previousDirection * 4 + direction.
     */
    private static int[] frameMap;
    
    static {
        GameLogic.moveDelay = 2000;
        GameLogic.cellMarkTable = new byte[] { 0, 0, 1, 1, 1 };
        GameLogic.patternIndexTable = new byte[] { 0, 1, 1, 2, 2 };
        GameLogic.patternTable = new short[][] { new short[0], { 20, 13, 14, 18 }, { 17, 12, 19, 15, 18 } };
        GameLogic.waveAmplitude = 0;
        GameLogic.animTick = 0;
        GameLogic.frameMap = new int[] { 6, 7, 8, 9, 0, 1, 2, 3, 6, 4, 5, 3 };
    }

    /**
     * With useDifficulty false, patternIndex stays 0, so no drops are thrown, but cellMark stays
     * 1. With difficulty 4, the other branch gives moveDelay 1200, cooldown 1100, patternIndex 2
     * and cellMark 1.
     */
    public static void start(final boolean useDifficulty) {
        GameLogic.gameOver = false;
        GameLogic.lives = 5;
        GameLogic.direction = 0;
        GameLogic.state = 0;
        GameLogic.previousDirection = 0;
        GameLogic.running = true;
        GameLogic.patternIndex = 0;
        GameLogic.cellMark = 1;
        GameLogic.moveDelay = 2000;
        GameLogic.startTime = 0L;
        if (useDifficulty) {
            // Both branches keep the target off screen for 100000 ms before state 0 tries to
            // enter.
            GameLogic.nextTime = SystemUtil.currentTime() + 100000L;
            GameLogic.moveDelay = 1000 + (5 - Player.difficulty) * 200;
            GameLogic.cooldown = 800 + (5 - Player.difficulty) * 300;
            GameLogic.patternIndex = GameLogic.patternIndexTable[Player.difficulty];
            GameLogic.cellMark = GameLogic.cellMarkTable[Player.difficulty];
        }
        else {
            GameLogic.nextTime = SystemUtil.currentTime() + 100000L;
        }
    }
    
    public static boolean tryHit(final int x, final int y) {
        // Hits during entry or the penalty, or while waiting off screen, never register.
        if (!GameLogic.running || GameLogic.state == 3 || GameLogic.state == 4) {
            return false;
        }
        // The hit window is a third of the sprite size on each side of the centre; with
        // spriteWidth 60, |dx| must be under 20.
        if (Math.abs(x - GameLogic.targetX) < SpriteSheets.spriteWidth / 3 && Math.abs(y - GameLogic.targetY) < SpriteSheets.spriteHeight / 3 && GameLogic.state != 0) {
            if (Player.hidden) {
                GameLogic.state = 4;
                GameLogic.nextTime = SystemUtil.currentTime() + 2000L;
                // The life is only taken when state 4 ends in update(), so the game is already
                // over once this hit uses the last life.
                if (GameLogic.lives <= 1) {
                    GameLogic.gameOver = true;
                }
            }
            else {
                // The bonus falls by 1 per 300 ms after the first stop. A hit 2000 ms in gives
                // (14000 - 2000) / 300 = 40, paying 2000 gold; the floor of 10 still pays 500 for
                // late hits.
                long bonus = (14000L - (SystemUtil.currentTime() - GameLogic.startTime)) / 300L;
                if (bonus < 10L) {
                    bonus = 10L;
                }
                if (bonus <= 100L) {
                    GameState.gold += (int)(bonus * 50L);
                    ScorePopup.spawn(new StringBuffer().append("").append((int)(bonus * 50L)).toString(), x, y);
                }
                // update() and draw() return at once until the next start().
                GameLogic.running = false;
            }
            return true;
        }
        return false;
    }
    
    public static void update() {
        try {
            if (!GameLogic.running) {
                return;
            }
            final long currentTime = SystemUtil.currentTime();
            // Drops are thrown only while the target turns or glides, at most once per cooldown,
            // each picking a random type from the pattern row.
            if (GameLogic.patternIndex > 0 && (GameLogic.state == 1 || GameLogic.state == 2) && GameLogic.nextFireTime < currentTime) {
                GameLogic.nextFireTime = currentTime + GameLogic.cooldown;
                SpritePool.spawn(GameLogic.targetX, GameLogic.targetY, GameLogic.patternTable[GameLogic.patternIndex][SystemUtil.randomInt() % GameLogic.patternTable[GameLogic.patternIndex].length]);
            }
            // The branches for states 0 and 3 leave this copy unchanged, so the facing from before
            // is written back at the end.
            int direction = GameLogic.direction;
            if (GameLogic.state == 0) {
                GameLogic.targetX = -SpriteSheets.spriteWidth;
                if (GameLogic.nextTime < currentTime) {
                    // If the player cannot start yet, entry is retried about 100 s later.
                    if (!Player.canStart()) {
                        GameLogic.nextTime = currentTime + 99999L;
                    }
                    else {
                        GameLogic.waveAmplitude = 20;
                        GameLogic.animTick = 0;
                        GameLogic.state = 3;
                        GameLogic.phaseOffset = 0;
                        GameLogic.previousDirection = 2;
                        // Enters near the middle of a 480-wide field; spriteWidth 60 gives (480 -
                        // 30) / 2 = 225.
                        GameLogic.targetX = (480 - SpriteSheets.spriteWidth / 2) / 2;
                        GameLogic.targetY = SystemUtil.screenHeight / 3;
                        // The destination equals the position so that no stale glide is left over
                        // when state 1 is reached.
                        GameLogic.destX = GameLogic.targetX;
                        GameLogic.destY = GameLogic.targetY;
                    }
                }
            }
            else if (GameLogic.state == 1) {
                // Set only once per start(), so the hit bonus is timed from the first arrival, not
                // from each stop.
                if (GameLogic.startTime == 0L) {
                    GameLogic.startTime = currentTime;
                }
                if (GameLogic.nextTime < currentTime) {
                    if (GameLogic.cellMark > 0) {
                        // Maps the position to an 11 by 9 grid of 37 by 28 pixel cells starting at
                        // (32, 96), one row lower. For example, (180, 200) gives column 148 / 37 =
                        // 4 and row 104 / 28 + 1 = 4, which is cell 48.
                        final int column = (GameLogic.targetX - 32) / 37;
                        int row = (GameLogic.targetY - 96) / 28;
                        ++row;
                        if (column >= 0 && column < 11 && row >= 0 && row < 9 && Player.grid[0][row * 11 + column] == 0) {
                            Player.grid[0][row * 11 + column] = GameLogic.cellMark;
                            Player.revealed[column] = true;
                        }
                    }
                    // Until the facing check below moves to state 2, this block runs again on each
                    // later tick and picks a new destination, so the glide starts from the last
                    // tick of the turn.
                    GameLogic.nextTime = currentTime;
                    GameLogic.startX = GameLogic.targetX;
                    GameLogic.startY = GameLogic.targetY;
                    // x lies in 32 + w/2 up to 32 + w/2 + 419 - w; with w 60 that is 62..421. y
                    // adds 0..360 to 96 + h/2.
                    GameLogic.destX = 32 + SpriteSheets.spriteWidth / 2 + SystemUtil.randomInt() % (420 - SpriteSheets.spriteWidth);
                    GameLogic.destY = 96 + SpriteSheets.spriteHeight / 2 + SystemUtil.randomInt() % 361;
                }
                // The turn cycles 8 phases, one per 200. phaseOffset offsets the phase so the turn
                // starts from the last move's side, and phases 4..7 fold back onto 3..0.
                final int phase = (int)(SystemUtil.currentTime() / 200L % 8L);
                // After this tick previousDirection is 2, so the offset is fixed once per stop.
                // For example, with side 1 and phase 6 the offset is -2; at phase 7 direction is
                // 5, which folds to 2.
                if (GameLogic.previousDirection == 0) {
                    GameLogic.phaseOffset = -phase;
                }
                if (GameLogic.previousDirection == 1) {
                    GameLogic.phaseOffset = 4 - phase;
                }
                direction = phase + GameLogic.phaseOffset;
                if (direction < 0) {
                    direction += 8;
                }
                if (direction >= 8) {
                    direction -= 8;
                }
                if (direction >= 4) {
                    direction = 7 - direction;
                }
                GameLogic.previousDirection = 2;
                // The glide starts only when the facing from the previous tick points toward the
                // destination: 3 for moving right, 0 for moving left. An equal x matches neither
                // test.
                if (GameLogic.destX > GameLogic.targetX && GameLogic.direction == 3) {
                    GameLogic.state = 2;
                }
                if (GameLogic.destX < GameLogic.targetX && GameLogic.direction == 0) {
                    GameLogic.state = 2;
                }
            }
            else if (GameLogic.state == 2) {
                // Elapsed time is clamped to moveDelay so the last step lands exactly on the
                // destination. For example, from 100 to 380 with moveDelay 1400 and 700 ms
                // elapsed, x is 100 + 280 * 700 / 1400 = 240.
                int elapsed = (int)(currentTime - GameLogic.nextTime);
                if (elapsed > GameLogic.moveDelay) {
                    elapsed = GameLogic.moveDelay;
                }
                GameLogic.targetX = GameLogic.startX + (GameLogic.destX - GameLogic.startX) * elapsed / GameLogic.moveDelay;
                GameLogic.targetY = GameLogic.startY + (GameLogic.destY - GameLogic.startY) * elapsed / GameLogic.moveDelay;
                if (GameLogic.targetX == GameLogic.destX && GameLogic.targetY == GameLogic.destY) {
                    GameLogic.state = 1;
                    // After arriving, the target stays still for 500 ms plus five times a random
                    // value.
                    GameLogic.nextTime = currentTime + 500L + SystemUtil.randomInt() * 5;
                }
                // Records the side of the move on the first glide tick, because state 1 reset it
                // to 2.
                if (GameLogic.previousDirection == 2) {
                    if (GameLogic.targetX > GameLogic.destX) {
                        GameLogic.previousDirection = 0;
                    }
                    else {
                        GameLogic.previousDirection = 1;
                    }
                }
                // Steps through the four walk frames, one every 100 ms.
                direction = (int)(SystemUtil.currentTime() / 100L % 4L);
            }
            else if (GameLogic.state == 3) {
                // Entry ends one call after the wave reaches 0; on levels below 2, outside
                // fastMode and when Display.canPlay is set, a tone plays and a timer starts.
                if (GameLogic.waveAmplitude <= 0) {
                    GameLogic.state = 1;
                    if (Player.level < 2 && !GameState.fastMode) {
                        if (Display.canPlay) {
                            if (Player.level == 0) {
                                Sound.playTone(7, 1);
                            }
                            else {
                                Sound.playTone(10, 1);
                            }
                            GameState.startTimer(0);
                            Sound.setChannel(1792);
                            Sound.flush();
                            Sound.setMode(1284);
                        }
                    }
                }
                // The wave holds for 40 calls (animTick up to 80), then loses 1 per call, so entry
                // lasts about 61 calls.
                GameLogic.animTick += 2;
                if (GameLogic.animTick > 80 && GameLogic.waveAmplitude > 0) {
                    --GameLogic.waveAmplitude;
                }
            }
            else if (GameLogic.state == 4) {
                // Keeps pushing the fire time ahead, so the first drop after the pause waits a
                // full cooldown.
                GameLogic.nextFireTime = currentTime + GameLogic.cooldown;
                if (GameLogic.nextTime < currentTime) {
                    GameLogic.state = 1;
                    // The life is taken here, when the pause ends; reaching 0 stops the target.
                    if (GameLogic.lives > 0) {
                        --GameLogic.lives;
                    }
                    if (GameLogic.lives == 0) {
                        GameLogic.running = false;
                    }
                }
                // Alternates between facings 0 and 1 every 100 ms during the pause.
                direction = (int)(SystemUtil.currentTime() / 100L % 2L);
            }
            GameLogic.direction = direction;
        }
        catch (Exception ex) {
            // Any exception is turned into text in UiContext.loadError instead of being thrown;
            // the facing is then not written back.
            UiContext.loadError = new StringBuffer().append("genie ").append(ex.toString()).toString();
        }
    }
    
    public static void draw() {
        if (!GameLogic.running) {
            return;
        }
        // For example, side 1 and direction 2 give slot 6, which is frame 2 in the three-column
        // sheet, so srcX is 2 * spriteWidth and srcY is 0.
        final int frameSlot = (GameLogic.previousDirection << 2) + GameLogic.direction;
        final int frame = GameLogic.frameMap[frameSlot];
        final int srcX = frame % 3 * SpriteSheets.spriteWidth;
        final int srcY = frame / 3 * SpriteSheets.spriteHeight;
        // The frame is drawn 63 pixels above the centre; state 0 falls to default and draws
        // nothing.
        final int drawY = GameLogic.targetY - 63;
        switch (GameLogic.state) {
            case 1:
            case 2:
            case 4: {
                SpriteRenderer.drawSprite(SpriteSheets.targetSheet, GameLogic.targetX - 50, drawY, srcX, srcY, SpriteSheets.spriteWidth, SpriteSheets.spriteHeight);
                break;
            }
            case 3: {
                // Draws the sprite line by line, each shifted along the sine table.
                for (int i = 0; i < SpriteSheets.spriteWidth; ++i) {
                    // The offset scales with waveAmplitude, so the rows line up once it reaches 0.
                    final int rowX = GameLogic.targetX - SpriteSheets.spriteWidth / 2 + GameLogic.waveAmplitude * (GameState.sineTable[(GameLogic.animTick + i) % GameState.sineTable.length] - 10) / 20;
                    // Each call copies one pixel row, so the loop draws spriteWidth rows.
                    SpriteRenderer.drawSprite(SpriteSheets.targetSheet, rowX + 0, drawY + i, srcX, srcY + i, SpriteSheets.spriteWidth, 1);
                }
                return;
            }
            default:
                break;
        }
    }
    
    /**
     * A timerDeadline of 0 means not armed. The first call arms a deadline 15000 ahead and, on
     * level 0, plays the intro sound and opens the menu. Once past, the deadline is not re-armed
     * here, so the decay below repeats on every call.
     */
    public static void tickTimers() {
        if (GameState.timerDeadline == 0L) {
            if (Player.level == 0 && !GameState.fastMode && Display.canPlay) {
                Sound.playTone(35, 1);
                Sound.flush();
                Sound.setMode(1283);
                Sound.setChannel(1792);
                SpriteRenderer.clearArea(0, 0, SystemUtil.screenWidth, SystemUtil.screenHeight);
                GameState.countdownActive = false;
                GameState.inMenu = true;
                SystemUtil.setPaused(false);
            }
            GameState.timerDeadline = SystemUtil.currentTime() + 15000L;
        }
        else if (GameState.timerDeadline < SystemUtil.currentTime()) {
            // Scans all 154 cells; any marked cell whose low five bits do not pass
            // Player.isUnlocked is adjusted by -2 on each call past the deadline.
            for (int i = 0; i < 154; ++i) {
                if (Player.grid[0][i] > 0 && !Player.isUnlocked(Player.grid[0][i] & 31)) {
                    Player.adjust(-2, i);
                }
            }
            // coins and enemyKills drop together while coins is positive.
            if (GameState.coins > 0) {
                --GameState.coins;
                --Stats.enemyKills;
            }
        }
    }
}
