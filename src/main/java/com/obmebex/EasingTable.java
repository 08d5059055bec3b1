/*
 * Runs a brick-breaking playfield. loadLevel reads one level from levels.set into nextLayers and
 * resets the ball, paddle and queue state. applyLayers copies those layers into the live
 * cellLayers grid, and update advances one frame of paddle, bullets and up to eleven balls in four
 * sub-steps. Positions are fixed-point numbers; xScale and yScale turn them into screen pixels,
 * and the grid is 11 columns wide with 154 cells per layer. Every hit goes through revealCell,
 * which scores, breaks or changes the cell; area cells pass through a flash queue, then a timed
 * removal queue that calls revealCell again, and each broken cell starts a timer after which upper
 * layers drop down. All state is static and shared, and loadLevel must run before update,
 * launchBall or the speed methods because it allocates the arrays they use.
 */
package com.obmebex;

public final class EasingTable {

    /**
     * Counts the cell values loaded by loadLevel whose bits 3..7 are all zero.
     */
    public static int blankCount;

    /**
     * Paddle half-widths in fixed-point units, normal in the middle with a narrow and a wide
     * choice 3300 units to either side; update copies one of them into paddleHalf every frame.
     */
    private static int[] paddleOffsets;

    private static int ballSize;

    public static int bonusIndex;

    public static int colWidth;

    private static int comboCount;

    /**
     * Clock time in ms before which the gun item will not fire; each shot sets it 400 ms ahead.
     */
    public static long nextShotTime;

    public static int paddleSpeed;
    /**
     * Set to 11 by loadLevel; every per-ball array has this length.
     */
    public static int ballSlots;
    /**
     * Per-ball speed step, 2 at launch and kept within 0..5 by the speed methods; a paddle bounce
     * scales the new velocity by (8 + step) / 10 when the step is not 2.
     */
    private static int[] ballSpeedLevel;

    /**
     * Per-ball state: 0 is a free slot, 1 a moving ball, 2 a boosted ball after a charged paddle
     * hit; walls, the ceiling and matched cells turn state 2 back into 1.
     */
    public static int[] ballState;

    public static int[] ballX;

    public static int[] ballVelX;

    private static int offsetY;

    /**
     * Type of the last broken cell; breaking another cell of the same type grows comboCount, and
     * any other type resets it.
     */
    private static int lastCellType;

    public static int levelNumber;

    public static boolean roundOver;

    public static int[] ballY;

    public static int chargeLock;

    /**
     * Per-ball mode: 1 while the ball rides on the paddle, 0 in free flight.
     */
    private static int[] ballMode;

    /**
     * Per-ball position from before the last move; while a ball is held in mode 1 the same arrays
     * hold its offset from the paddle instead.
     */
    private static int[] ballPrevX;

    private static int[] ballPrevY;

    public static int bulletY[];

    /**
     * Bullet x in fixed-point units; 0 marks a free slot, so a bullet is live only while its x is
     * positive.
     */
    public static int bulletX[];

    private static int paddleHeight;

    private static int paddleVelocity;

    private static int paddleHalf;

    /**
     * Paddle centre x in fixed-point units; 36666 / 247 puts it near screen x 148 at level start.
     */
    private static int paddleX;

    private static int paddleY;

    public static int halfWidth;

    public static int yScale;

    public static int xScale;

    public static int boostMeter;

    public static int rowHeight;

    /**
     * One flag per grid column, set whenever a cell in that column changes.
     */
    public static boolean dirtyColumns[];

    /**
     * Flag bits per cell type, read from levels.set and indexed by the low five bits of a cell:
     * bit 0 together with bits 3..7 (a type number) drives isMatchedType and revealCell, and bit 1
     * selects area clearing.
     */
    private static short[] cellTypes;

    public static int ballVelY[];

    /**
     * Live grid indexed [layer][row * 11 + col], 154 cells (14 rows of 11) per layer; the low five
     * bits of a value are its type, 0x20 is the flash bit, and bits 8..12 go to spawnItem.
     */
    public static short cellLayers[][];

    /**
     * 50 upward speeds laid across the paddle, peaking at 100 in the middle; a paddle hit doubles
     * the chosen entry to get the new vertical speed.
     */
    private static byte[] arcTable;

    public static boolean bonusRound;

    /**
     * Tileset of the last loaded level, reused when level id 50 is loaded.
     */
    private static int savedTileset;

    /**
     * Alternates between 0 and 1, so gun shots leave from the left and the right paddle edge in
     * turn.
     */
    private static int sideToggle = 0;

    /**
     * Maps a level number 0..29 to the id used for the levels.set lookup and the level file name.
     */
    private static int[] levelIds = {
        0, 1, 2, 3, 7, 9, 8, 10, 14, 15, 
        17, 19, 18, 20, 22, 23, 25, 29, 28, 30, 
        33, 34, 35, 39, 40, 42, 43, 45, 47, 49
    };

    /**
     * Up to 30 drop timers, each with a column and a row; a timer counts down once per update, and
     * 0 marks a free slot.
     */
    private static int[] pendingColumns = new int[30];

    private static int[] pendingRows = new int[30];
    private static int[] pendingTimers = new int[30];

    /**
     * Delay in ms before the first reveal, used when a cell enters a removal queue that was idle.
     */
    private static int mergeDelay = 1000;

    /**
     * Ring buffer of 20 cells waiting to flash; a -1 always sits at queueHead, so the reader at
     * queueTail stops there.
     */
    private static short[] pendingCells;

    /**
     * Value handed on to the removal queue for each slot: -1 for the struck cell, -2 for its
     * neighbours, and 0 passes nothing on.
     */
    private static short[] pendingValues;

    private static int queueTail;
    private static int queueHead;

    /**
     * Clock time of the next flash step; the large starting value keeps the flash queue idle until
     * enqueueCell restarts it.
     */
    private static long nextFlashTime = 99999999L;

    /**
     * 0 when the next flash step sets the flash bit, 1 when it clears the bit and advances the
     * queue.
     */
    private static int flashPhase;

    /**
     * ms the flash bit stays on; cycleDelay is the pause before the next queued cell.
     */
    private static int holdDelay = 60;

    private static int cycleDelay = 40;

    /**
     * Ring buffer of 25 cells waiting for revealCell, with -1 after the last entry; removedValues
     * holds the ballIdx passed along with each cell.
     */
    private static short removedCells[];

    private static short removedValues[];

    private static int removedHead;

    private static int removedTail;

    /**
     * Clock time of the next reveal from removedCells; set 9999999 ms ahead while that queue is
     * empty.
     */
    private static long nextRemoveTime = 99999999L;
    private static int removeDelay = 300;

    /**
     * Column, row, cell index and type of the four cells probed around each ball: above, left,
     * right and below.
     */
    private static int probeX[] = new int[4];

    private static int probeY[] = new int[4];

    private static int probeIndex[] = new int[4];

    private static int probeType[] = new int[4];

    /**
     * 38 values rising from 0 to 100 and back, sampled by clock time for launch speeds and the
     * paddle bob.
     */
    public static byte[] waveTable = {
        0, 2, 5, 10, 15, 21, 28, 35, 43, 50, 
        58, 66, 73, 80, 85, 90, 94, 97, 99, 100, 
        99, 97, 94, 90, 85, 80, 73, 66, 58, 50, 
        43, 35, 28, 21, 15, 10, 5, 2
    };

    /**
     * Set when hasRemainingCells finds nothing left; a ball that then touches the paddle is taken
     * off the field.
     */
    public static boolean cellsCleared;

    // Paddle shake frames; above 0 the paddle is drawn with a 1 px jitter.
    public static int shake;

    // Touch steering: while either is set, the touch target is taken from the paddle position.
    public static int holdTicks;

    public static boolean pointerPending;

    /**
     * Replaces the live grid with four empty layers and marks every column dirty; dirtyColumns
     * must already exist, which the first loadLevel call ensures.
     */
    public static void resetGrid()
    {
        cellLayers = new short[4][];
        for(int layer = 0; layer < 4; layer++)
            cellLayers[layer] = new short[154];

        for(int col = 0; col < dirtyColumns.length; col++)
            dirtyColumns[col] = true;
    }

    /**
     * Copies nextLayers into cellLayers and marks the changed columns. With all false it stops at
     * the first difference and returns true; it returns false only when nothing changed.
     */
    public static boolean applyLayers(boolean all)
    {
        ProgressTimer.tick();
        // Walks every layer of nextLayers but only rows 0..8 (cells 0..98), so rows 9..13 never
        // reach cellLayers here; cellLayers needs at least as many layers.
        for(int layer = 0; layer < nextLayers.length; layer++)
            for(int row = 0; row < 9; row++)
                for(int col = 0; col < 11; col++)
                    if(cellLayers[layer][row * 11 + col] != nextLayers[layer][row * 11 + col])
                    {
                        cellLayers[layer][row * 11 + col] = nextLayers[layer][row * 11 + col];
                        dirtyColumns[col] = true;
                        if(!all)
                            return true;
                    }

        // With all true the result is true even when nothing differed, so only a call with all
        // false reports whether anything changed.
        if(all)
            return true;
        else
            return false;
    }

    public static boolean hasRemainingCells()
    {
        // In a bonus round the Music fields alone decide the answer, and the grid is not scanned.
        if(bonusRound)
        {
            if(Music.lives > 0 && !Music.finished)
                return true;
            else
                return false;
        }
        // While Music.active is set, the level counts as unfinished whatever the grid holds.
        if(Music.active)
            return true;
        // Only layers 0 and 1 are scanned; a cell counts when its value is positive and
        // isMatchedType rejects its type, so matched cells never hold the level open.
        for(int layer = 0; layer < 2; layer++)
        {
            int cell = 0;
            do
            {
                if(cell >= 154)
                    break;
                if(cellLayers[layer][cell] > 0 && !isMatchedType(cellLayers[layer][cell] & 0x1f))
                    return true;
                cell++;
            } while(true);
        }

        return false;
    }

    public static boolean isLevelClear()
    {
        // A level is clear only when no cells remain and every ball slot is free.
        if(hasRemainingCells())
            return false;
        for(int idx = 0; idx < ballSlots; idx++)
            if(ballState[idx] != 0)
                return false;

        // In a bonus round with balls left or in play, Options.update() gives the answer.
        if(bonusRound)
            if(LevelState.ballsLeft != 0 || LevelState.ballsInPlay != 0)
                return Options.update();
            else
                return true;
        else
            return true;
    }

    /**
     * Only the last argument is used: it picks the levelIds entry and the level number.
     */
    public static void loadLevel(int i, int j, int k, int level)
    {
        GameScreen.frameLimited = true;
        // Bullets, column flags, column counts and paddle widths are allocated on the first load
        // only and reused after that.
        if(bulletX == null)
        {
            bulletX = new int[10];
            bulletY = new int[10];
            dirtyColumns = new boolean[11];
            columnCounts = new int[11];
            paddleOffsets = new int[3];
            paddleOffsets[0] = 6966;
            paddleOffsets[1] = 10266;
            paddleOffsets[2] = 13566;
        }
        paddleSpeed = 2;
        LevelState.messageIndex = 0;
        if(arcTable == null)
            arcTable = (new byte[] {
                45, 48, 52, 56, 60, 63, 66, 70, 73, 76, 
                78, 81, 84, 86, 88, 90, 92, 93, 95, 96, 
                97, 98, 99, 99, 99, 100, 99, 99, 99, 98, 
                97, 96, 95, 93, 92, 90, 88, 86, 84, 81, 
                78, 76, 73, 70, 66, 63, 60, 56, 52, 48
            });
        ballSlots = 11;
        lastCellType = 0;
        comboCount = 0;
        int levelNum = level;
        int levelId = levelIds[level];
        // Every per-ball array is reallocated, so any ball from the previous level is gone.
        ballPrevX = new int[ballSlots];
        ballPrevY = new int[ballSlots];
        ballX = new int[ballSlots];
        ballY = new int[ballSlots];
        ballMode = new int[ballSlots];
        ballSpeedLevel = new int[ballSlots];
        ballVelX = new int[ballSlots];
        ballVelY = new int[ballSlots];
        ballState = new int[ballSlots];
        boostMeter = 0;
        chargeLock = 0;
        GameSetup.openFile("levels.set");
        // levels.set starts with a type count byte followed by that many unsigned type bytes;
        // cellTypes[0] stays 0, so type 0 has no flags, and later loads skip the block.
        if(cellTypes == null)
        {
            byte typeCount;
            cellTypes = new short[(typeCount = GameSetup.readByte()) + 1];
            for(int idx = 1; idx <= typeCount; idx++)
                cellTypes[idx] = (short)GameSetup.readUnsignedByte();

        } else
        {
            GameSetup.skipBytes(GameSetup.readByte());
        }
        // Skips levelId two-byte entries and reads this level's entry, then skips the (50 -
        // levelId) entries after it plus the byte count that entry gives, which lands on the level
        // header; precedence makes the next shift act on (50 - levelId).
        GameSetup.skipBytes(levelId << 1);
        GameSetup.skipBytes((50 - levelId << 1) + GameSetup.readUnsignedShort());
        int tileset;
        // Level id 50 ignores its own tileset byte and keeps the previous tileset.
        if(levelId == 50)
        {
            GameSetup.readByte();
            tileset = savedTileset;
        } else
        {
            tileset = GameSetup.readByte();
        }
        savedTileset = tileset;
        // After the tileset the header holds one ignored byte, the layer count, the block count,
        // one ignored byte, the bonus flag and 21 ignored bytes.
        GameSetup.readByte();
        byte layerCount = GameSetup.readByte();
        short blockCount = GameSetup.readShort();
        GameSetup.readByte();
        byte bonusFlag = GameSetup.readByte();
        GameSetup.skipBytes(21);
        // Both grids get layerCount layers of 154 cells; cellLayers starts empty, and the level
        // reaches it only through applyLayers.
        cellLayers = new short[layerCount][];
        for(int layer = 0; layer < layerCount; layer++)
            cellLayers[layer] = new short[154];

        nextLayers = new short[layerCount][];
        for(int layer = 0; layer < layerCount; layer++)
            nextLayers[layer] = new short[154];

        blankCount = 0;
        // Each block names a column, a row and a count of stacked values, which fill layers 0
        // upward at that cell; a count must not exceed layerCount.
        for(int block = 0; block < blockCount; block++)
        {
            byte col = GameSetup.readByte();
            byte row = GameSetup.readByte();
            byte count = GameSetup.readByte();
            for(byte layer = 0; layer < count; layer++)
            {
                short cell;
                // Bit 0x40 marks a cell value that continues in a second byte
                if(((cell = (short)GameSetup.readUnsignedByte()) & 0x40) > 0)
                    cell = (short)((cell - 64) + (GameSetup.readUnsignedByte() << 8));
                nextLayers[layer][row * 11 + col] = cell;
                if((cell & 0xf8) == 0)
                    blankCount++;
            }
        }

        GameSetup.close();
        for(int col = 0; col < dirtyColumns.length; col++)
            dirtyColumns[col] = true;

        bonusRound = false;
        // Every sixth level (numbers 5, 11, 17 and so on) is a bonus round, with bonusIndex 0, 1,
        // 2 taken from levelNum / 6.
        if((levelNum + 1) % 6 == 0)
        {
            bonusRound = true;
            bonusIndex = levelNum / 6;
        }
        if(levelId == 30)
            bonusRound = false;
        GameView.spriteImage = null;
        GameView.loadSet(0, 1);
        Utils.collectGarbage();
        Background.generateBackground();
        Utils.collectGarbage();
        LevelState.setSpriteSet(tileset);
        // A zero bonus flag switches Music off; otherwise Music.reset is told whether this is a
        // bonus round.
        if(bonusFlag == 0)
            Music.active = false;
        else
            Music.reset(bonusRound);
        // If the level file is missing, ProgressTimer.defaultPattern is used instead.
        if(!GameSetup.openFile((new StringBuffer()).append("level").append(levelId + 1).append(".hlb").toString()))
        {
            ProgressTimer.levelPattern = ProgressTimer.defaultPattern;
        } else
        {
            // A pattern file holds a count of shorts, one ignored short, then the shorts
            // themselves.
            short length = GameSetup.readShort();
            GameSetup.readShort();
            ProgressTimer.levelPattern = new short[length];
            for(int idx = 0; idx < length; idx++)
                ProgressTimer.levelPattern[idx] = GameSetup.readShort();

        }
        // Picks one of 20 appear files from Clock.randomValue() and falls back to defaultPattern
        // when that file cannot be opened.
        if(!GameSetup.openFile((new StringBuffer()).append("appear").append(Clock.randomValue() % 20).append(".hlb").toString()))
        {
            ProgressTimer.appearPattern = ProgressTimer.defaultPattern;
        } else
        {
            short length = GameSetup.readShort();
            GameSetup.readShort();
            ProgressTimer.appearPattern = new short[length];
            for(int idx = 0; idx < length; idx++)
                ProgressTimer.appearPattern[idx] = GameSetup.readShort();

        }
        levelNumber = levelNum;
        GameScreen.shuffleTable(25);
        LevelState.started = false;
        // A column is 6666 units, about 27 px at xScale 247, and a row is 5500 units, 22 px at
        // yScale 250; these match the 27 and 22 px steps used in revealCell.
        colWidth = 6666;
        rowHeight = 5500;
        xScale = 247;
        yScale = 250;
        yScale = 250;
        offsetY = 0 * yScale;
        paddleHalf = paddleOffsets[1];
        paddleHeight = 8250;
        ballSize = 2750;
        // Half of the 2750-unit ball size, i.e. 1375 units.
        halfWidth = ballSize >> 1;
        paddleX = 36666;
        // The paddle starts at screen row 317, and update eases it toward paddleTargetY from
        // there.
        paddleY = 317 * yScale;
        paddleVelocity = 0;
        // Both queues start empty, with -1 in the slot their readers look at first.
        pendingCells = new short[20];
        pendingValues = new short[pendingCells.length];
        pendingCells[0] = -1;
        queueHead = 0;
        queueTail = 0;
        removedCells = new short[25];
        removedValues = new short[removedCells.length];
        removedCells[0] = -1;
        removedValues[0] = -1;
        removedHead = 0;
        removedTail = 0;
    }

    /**
     * Raises each live ball's speed by 10%, truncated toward zero (200 becomes 220), up to step 5,
     * so a ball at the launch step 2 can take three raises.
     */
    public static void increaseBallSpeed()
    {
        for(int idx = 0; idx < ballSlots; idx++)
            if(ballState[idx] != 0 && ballSpeedLevel[idx] < 5)
            {
                ballVelX[idx] = ballVelX[idx] * 11 / 10;
                ballVelY[idx] = ballVelY[idx] * 11 / 10;
                ballSpeedLevel[idx]++;
            }

    }

    /**
     * Lowers each live ball's speed by 10% (220 becomes 198) down to step 0, which is two steps
     * below launch.
     */
    public static void decreaseBallSpeed()
    {
        for(int idx = 0; idx < ballSlots; idx++)
            if(ballState[idx] != 0 && ballSpeedLevel[idx] > 0)
            {
                ballVelX[idx] = ballVelX[idx] * 9 / 10;
                ballVelY[idx] = ballVelY[idx] * 9 / 10;
                ballSpeedLevel[idx]--;
            }

    }

    /**
     * Puts a new ball on the paddle in the first free slot; the result is false when no cells
     * remain or all slots are busy.
     */
    public static boolean launchBall()
    {
        int available = 0;
        if(!hasRemainingCells())
            return false;
        do
        {
            if(available >= ballSlots)
                break;
            if(ballState[available] == 0)
            {
                ballState[available] = 1;
                ballX[available] = paddleX;
                // The ball starts with its lower edge resting on the paddle top.
                ballY[available] = paddleY + offsetY - halfWidth;
                ballMode[available] = 0;
                ballSpeedLevel[available] = 2;
                // Horizontal speed is waveTable[(ms / 100) % 38] * 4 - 200, so -200..200; vertical
                // speed is -2 times a second sample and at least 60 upward, e.g. a sample of 0
                // gives 0, raised to -60, and a sample of 100 gives -200.
                ballVelX[available] = (waveTable[(int)((Clock.nowMillis() / 100L) % waveTable.length)] * 4) - 200;
                ballVelY[available] = -waveTable[(int)((Clock.nowMillis() / 50L) % waveTable.length)] * 2;
                if(ballVelY[available] > -60)
                    ballVelY[available] = -60;
                LevelState.timerActive = false;
                return true;
            }
            available++;
        } while(true);
        return false;
    }

    /**
     * After 20 updates the timer lets upper layers drop into this cell; when all 30 timers are
     * busy no drop is scheduled.
     */
    private static void scheduleRemoval(int cellIdx)
    {
        int col = cellIdx % 11;
        int row = cellIdx / 11;
        for(int slot = 0; slot < 30; slot++)
            if(pendingTimers[slot] == 0)
            {
                pendingTimers[slot] = 20;
                pendingColumns[slot] = col;
                pendingRows[slot] = row;
                return;
            }

    }

    /**
     * Each call is one frame: paddle height and item effects, drop timers, the flash and removal
     * queues, then four sub-steps of charge, bullets, paddle and balls.
     */
    public static void update(boolean left, boolean right, boolean charge, boolean release)
    {
        cellsCleared = !hasRemainingCells();
        long now = Clock.nowMillis();
        int targetY = paddleTargetY;
        // Limits the target so the paddle, plus 56 px and half the paddle image height, stays on
        // screen.
        int span = 56 + (GameView.paddleImage.getHeight() >> 1);
        if(targetY + span > GameScreen.screenHeight)
            targetY = GameScreen.screenHeight - span;
        int targetPos = targetY * yScale;
        // Item 17 lifts the target by up to 7600 units (about 30 px), following waveTable.
        if(Settings.itemActive[17])
            targetPos -= 76 * waveTable[(int)((now / 50L) % waveTable.length)];
        // The paddle closes 30% of the remaining gap each frame, e.g. a 1000-unit gap shrinks by
        // 300.
        paddleY += ((targetPos - paddleY) * 3) / 10;
        // Item 15 swaps left and right; item 10 then blocks steering and stops the paddle.
        if(Settings.itemActive[15])
        {
            boolean swap = left;
            left = right;
            right = swap;
        }
        if(Settings.itemActive[10])
        {
            left = false;
            right = false;
            paddleVelocity = 0;
        }
        // The width is chosen again every frame: item 6 gives the wide paddle, otherwise item 16
        // the narrow one, otherwise the normal one.
        paddleHalf = paddleOffsets[1];
        if(Settings.itemActive[6])
            paddleHalf = paddleOffsets[2];
        else
        if(Settings.itemActive[16])
            paddleHalf = paddleOffsets[0];
        // Charging stops steering, and this runs before charge may be cleared below, so holding
        // charge stops the paddle even when charging is not allowed.
        if(charge)
        {
            right = false;
            left = false;
            paddleVelocity = 0;
        }
        if(LevelState.ballsInPlay == 0)
            charge = false;
        if(!Settings.itemActive[0] && Display2.screenMode == 2)
            charge = false;
        // When a timer runs out, upper layers drop into the emptied cell
        for(int idx = 0; idx < 30; idx++)
            if(pendingTimers[idx] > 0 && --pendingTimers[idx] == 0)
            {
                int pIdx = (pendingRows[idx] * 11) + pendingColumns[idx];
                int moved = 0;
                // Walks layers 0..2 from the bottom up, so values in layers 1 and 2 over an empty
                // layer 0 end up in layers 0 and 1 with moved = 2; cellLayers needs at least four
                // layers here.
                for(int layer = 0; layer < 3; layer++)
                    if(cellLayers[layer][pIdx] == 0 && cellLayers[layer + 1][pIdx] != 0)
                    {
                        cellLayers[layer][pIdx] = cellLayers[layer + 1][pIdx];
                        cellLayers[layer + 1][pIdx] = 0;
                        dirtyColumns[pendingColumns[idx]] = true;
                        moved++;
                    }

                if(moved > 0)
                {
                    EffectManager.addHit(pendingColumns[idx], pendingRows[idx], moved);
                }
            }

        // Queued cells flash on and off, then move on to the removal queue
        long tick;
        if((tick = Clock.nowMillis()) > nextFlashTime)
            if(flashPhase == 0)
            {
                if(pendingCells[queueTail] == -1)
                {
                    nextFlashTime = tick + 9999999L;
                } else
                {
                    if(cellLayers[0][pendingCells[queueTail]] != 0)
                    {
                        // Area types (flag bit 1) get only the 0x20 flash bit; other types also
                        // get 0x4000.
                        if((cellTypes[cellLayers[0][pendingCells[queueTail]] & 0x1f] & 2) > 0)
                            cellLayers[0][pendingCells[queueTail]] |= 0x20;
                        else
                            cellLayers[0][pendingCells[queueTail]] |= 0x4020;
                        dirtyColumns[pendingCells[queueTail] % 11] = true;
                    }
                    nextFlashTime = tick + holdDelay;
                    flashPhase = 1;
                }
            } else
            {
                if(pendingCells[queueTail] != -1)
                {
                    // Clears only the 0x20 bit; a 0x4000 bit set earlier stays.
                    cellLayers[0][pendingCells[queueTail]] = (short)(cellLayers[0][pendingCells[queueTail]] & 0xffffffdf);
                    dirtyColumns[pendingCells[queueTail] % 11] = true;
                    if(pendingValues[queueTail] != 0)
                    {
                        short value = pendingValues[queueTail];
                        short pos = pendingCells[queueTail];

                        // Only a cell that still has a type and is not already in the removal
                        // queue is added.
                        if((cellLayers[0][pos] & 0x1f) != 0)
                        {
                            boolean queued = false;
                            for(int idx = 0; idx < 25; idx++)
                                if(removedCells[idx] == pos)
                                {
                                    queued = true;
                                    break;
                                }

                            if(!queued)
                            {
                                removedCells[removedHead] = pos;
                                removedValues[removedHead] = value;
                                removedHead++;
                                if(removedHead >= removedCells.length)
                                    removedHead = 0;
                                removedCells[removedHead] = -1;
                                removedValues[removedHead] = -1;
                                long nowTick;
                                // Restarts the reveal timer at mergeDelay only when the queue was
                                // idle, i.e. its next time was more than 10 s away; a running
                                // schedule stands.
                                if((nowTick = Clock.nowMillis()) + 10000L < nextRemoveTime)
                                    nextRemoveTime = nowTick + mergeDelay;
                            }
                        }
                    }
                    pendingCells[queueTail] = -1;
                    pendingValues[queueTail] = 0;
                }
                queueTail++;
                if(queueTail >= pendingCells.length)
                    queueTail = 0;
                nextFlashTime = tick + cycleDelay;
                flashPhase = 0;
            }
        // Removal queue reveals one cell per interval
        long nowTick;
        if((nowTick = Clock.nowMillis()) > nextRemoveTime)
        {
            if(removedCells[removedTail] != -1)
            {
                revealCell(removedValues[removedTail], removedCells[removedTail]);
                removedCells[removedTail] = -1;
                removedValues[removedTail] = -1;
                removedTail++;
                if(removedTail >= removedCells.length)
                    removedTail = 0;
                nextRemoveTime = nowTick + removeDelay;
            } else
            {
                nextRemoveTime = nowTick + 9999999L;
            }
        }
        ProgressTimer.tick();
        boolean fired = false;
        // Four sub-steps per frame; each one moves the paddle by its velocity and each ball by
        // three times its velocity.
        for(int sub = 0; sub < 4; sub++)
        {
            // A negative chargeLock blocks charging and counts back up by 4 each sub-step;
            // while charging, boostMeter gains 36 and tops out at 1000.
            if(charge && chargeLock >= 0)
            {
                boostMeter += 36;
                chargeLock = 0;
                if(boostMeter > 1000)
                {
                    chargeLock = 4;
                    boostMeter = 1000;
                }
            } else
            {
                if(chargeLock < 0)
                    chargeLock += 4;
                else
                    chargeLock = 0;
                // Not charging drains 56 per sub-step, 224 per frame, down to 0.
                if((boostMeter -= 56) < 0)
                    boostMeter = 0;
            }
            for(int bullet = 0; bullet < 10; bullet++)
                if(bulletX[bullet] > 0)
                {
                    int row;
                    // Only rows 0..12 are tested; a bullet that meets a typed cell is freed and
                    // passes ballIdx -2 to revealCell.
                    if((row = bulletY[bullet] / rowHeight) < 13)
                    {
                        int cellIdx = (row * 11) + bulletX[bullet] / colWidth;
                        if((cellLayers[0][cellIdx] & 0x1f) > 0)
                        {
                            bulletX[bullet] = 0;
                            revealCell(-2, cellIdx);
                        }
                    }
                    // A bullet climbs a quarter row (1375 units) per sub-step and is freed once
                    // above the top.
                    bulletY[bullet] -= rowHeight / 4;
                    if(bulletY[bullet] < 0)
                        bulletX[bullet] = 0;
                } else
                if(Settings.itemActive[4] && !fired && nextShotTime < Clock.nowMillis())
                {
                    LevelState.gunFired = sideToggle + 1;
                    fired = true;
                    bulletX[bullet] = (paddleX - paddleHalf) + ((sideToggle << 1) * paddleHalf);
                    bulletY[bullet] = paddleY;
                    nextShotTime = Clock.nowMillis() + 400L;
                    sideToggle ^= 1;
                }
            // Holding both directions leaves the velocity as it is; holding neither halves it each
            // sub-step.
            if(!left || !right)
                if(left)
                {
                    if(paddleVelocity > 43)
                        paddleVelocity -= 73;
                    // With paddleSpeed 2 each sub-step adds -(36 * 73 / 100) = -26, capped at
                    // -(1500 * 73 / 100) = -1095; reversing first brakes by 73.
                    if((paddleVelocity -= ((10 + 13 * paddleSpeed) * 73) / 100) < (((-500 + -500 * paddleSpeed) * 73) / 100))
                        paddleVelocity = (((-500 + -500 * paddleSpeed) * 73) / 100);
                } else
                if(right)
                {
                    if(paddleVelocity < -43)
                        paddleVelocity += 73;
                    if((paddleVelocity += ((10 + 13 * paddleSpeed) * 73) / 100) > (((500 + 500 * paddleSpeed) * 73) / 100))
                        paddleVelocity = (((500 + 500 * paddleSpeed) * 73) / 100);
                } else
                {
                    paddleVelocity = (paddleVelocity * 50) / 100;
                }
            // Keeps the paddle between 2000 and 71811 units, stopping it at either wall.
            if((paddleX += paddleVelocity) - paddleHalf < 2000)
            {
                paddleX = 2000 + paddleHalf;
                paddleVelocity = 0;
            }
            if(paddleX + paddleHalf > 71833)
            {
                paddleX = (73333 - paddleHalf - 22) - 1500;
                paddleVelocity = 0;
            }
            for(int ball = 0; ball < ballSlots; ball++)
            {
                if(ballState[ball] == 0)
                    continue;
                // Mode 1 is a ball held on the paddle: it keeps its offset from the paddle and is
                // released once the hold key is up or release is set.
                if(ballMode[ball] == 1)
                {
                    ballX[ball] = paddleX + ballPrevX[ball];
                    ballY[ball] = paddleY + ballPrevY[ball];
                    if(Settings.itemActive[2] && !release)
                        continue;
                    ballMode[ball] = 0;
                }
                ballPrevX[ball] = ballX[ball];
                ballPrevY[ball] = ballY[ball];
                if(Settings.itemActive[18])
                    ballVelX[ball] += (Clock.randomValue() % 32) - 16;
                // A zero speed on either axis becomes 1, so neither axis stays at zero.
                if(ballVelX[ball] == 0)
                    ballVelX[ball] = 1;
                if(ballVelY[ball] == 0)
                    ballVelY[ball] = 1;
                ballX[ball] += 3 * ballVelX[ball];
                ballY[ball] += 3 * ballVelY[ball];
                // Walls at 2000 and 71833 reflect x only when the ball is moving into them, and
                // the ceiling at 1500 reflects y; a boosted ball hitting either goes back to state
                // 1 with half its vertical speed.
                if((ballX[ball] - halfWidth < 2000 && ballVelX[ball] < 0) || (ballX[ball] + halfWidth > 71833 && ballVelX[ball] > 0))
                {
                    ballVelX[ball] = -ballVelX[ball];
                    if(ballState[ball] == 2)
                    {
                        ballVelY[ball] /= 2;
                        ballState[ball] = 1;
                    }
                }
                if(ballY[ball] < 1500)
                {
                    ballY[ball] = 1500;
                    ballVelY[ball] = -ballVelY[ball];
                    if(ballState[ball] == 2)
                    {
                        ballVelY[ball] /= 2;
                        ballState[ball] = 1;
                    }
                }
                // The ball's lower edge is below the paddle top, so a paddle hit or a miss is
                // possible.
                if(ballY[ball] + halfWidth > paddleY + offsetY)
                {
                    int x;
                    if((x = ballX[ball]) < paddleX + paddleHalf && x > paddleX - paddleHalf && ballVelY[ball] > 0)
                    {
                        if(ballY[ball] - halfWidth < paddleY + offsetY)
                        {
                            // The index runs 1..49 across the paddle; with paddleHalf 10266, a hit
                            // 5133 units right of centre gives 256650 / 20532 = 12, plus 25 is 37,
                            // and arcTable[37] = 93 gives vertical -186.
                            int arc = ((x - paddleX) * arcTable.length) / (paddleHalf + paddleHalf) + arcTable.length / 2;
                            ballVelY[ball] = -(arcTable[arc] << 1);
                            // The same hit gives 4 * (256650 / 10266) = 4 * 25 = 100 horizontally,
                            // and a hit at the centre gives 0.
                            ballVelX[ball] = 4 * (((x - paddleX) * arcTable.length) / paddleHalf);
                            if(ballSpeedLevel[ball] != 2)
                            {
                                // For example, step 5 scales both speeds by 13/10 and step 0 by
                                // 8/10.
                                ballVelY[ball] = (ballVelY[ball] * (8 + ballSpeedLevel[ball])) / 10;
                                ballVelX[ball] = (ballVelX[ball] * (8 + ballSpeedLevel[ball])) / 10;
                            }
                            // With no cells left the ball is retired and ballsLeft grows;
                            // otherwise item 2 holds it on the paddle at its current offset, or a
                            // meter above 990 doubles its upward speed, boosts it, clears its
                            // trail and switches item 0 off.
                            if(cellsCleared)
                            {
                                ballState[ball] = 0;
                                LevelState.ballsLeft++;
                            } else
                            if(Settings.itemActive[2])
                            {
                                ballMode[ball] = 1;
                                ballPrevX[ball] = ballX[ball] - paddleX;
                                ballPrevY[ball] = ballY[ball] - paddleY;
                            } else
                            if(boostMeter > 990)
                            {
                                ballVelY[ball] <<= 1;
                                ballState[ball] = 2;
                                for(int frame = 0; frame < 6; frame++)
                                {
                                    LevelState.trailX[ball][frame] = 0;
                                    LevelState.trailY[ball][frame] = 0;
                                }

                                Settings.itemActive[0] = false;
                            }
                            LevelState.hasVerticalOffset = true;
                            // Any paddle hit empties the boost meter.
                            boostMeter = 0;
                        } else
                        if(ballY[ball] - halfWidth < paddleY + offsetY + paddleHeight && ((ballVelX[ball] > 0 && x < paddleX) || (ballVelX[ball] < 0 && x > paddleX)))
                            ballVelX[ball] = -ballVelX[ball];
                    } else
                    if(Settings.itemActive[8] && ballVelY[ball] > 0)
                    {
                        ballVelY[ball] = -ballVelY[ball];
                        Settings.itemActive[8] = false;
                    }
                }
                int hitCell = -1;
                int bounceHits;

                if(ballState[ball] > 0)
                {
                    // Probe the cells above, left, right and below the ball
                    probeX[0] = ballX[ball] / colWidth;
                    probeY[0] = (ballY[ball] - halfWidth) / rowHeight;
                    probeX[1] = (ballX[ball] - halfWidth) / colWidth;
                    probeY[1] = ballY[ball] / rowHeight;
                    probeX[2] = (ballX[ball] + halfWidth) / colWidth;
                    probeY[2] = probeY[1];
                    probeX[3] = probeX[0];
                    probeY[3] = (ballY[ball] + halfWidth) / rowHeight;
                    bounceHits = 0;
                    for(int probe = 0; probe < 4; probe++)
                    {
                        // The index is computed for every probe, but a probe outside 13 rows or 11
                        // columns counts as empty.
                        probeIndex[probe] = (probeY[probe] * 11) + probeX[probe];
                        if(probeY[probe] < 13 && probeX[probe] < 11)
                        {
                            probeType[probe] = cellLayers[0][probeIndex[probe]] & 0x1f;
                            if(probeType[probe] > 0)
                            {
                                bounceHits++;
                                hitCell = probeIndex[probe];
                            }
                        } else
                        {
                            probeType[probe] = 0;
                        }
                    }

                    // A boosted ball keeps going through breakable cells and bounces only off
                    // types that isMatchedType accepts.
                    if(bounceHits > 0)
                        if(ballState[ball] != 2 || isMatchedType(cellLayers[0][hitCell] & 0x1f))
                        {
                            // A random nudge of ±1 on one axis, before the reflection.
                            if((Clock.randomValue() & 1) > 0)
                            {
                                if((Clock.randomValue() & 1) > 0)
                                    ballVelY[ball]--;
                                else
                                    ballVelY[ball]++;
                            } else
                            if((Clock.randomValue() & 1) > 0)
                                ballVelX[ball]--;
                            else
                                ballVelX[ball]++;
                            // A cell above reflects upward motion and a cell below downward
                            // motion; the left and right probes do the same for x.
                            if(probeType[0] > 0 && ballVelY[ball] < 0)
                                ballVelY[ball] = -ballVelY[ball];
                            else
                            if(probeType[3] > 0 && ballVelY[ball] > 0)
                                ballVelY[ball] = -ballVelY[ball];
                            if(probeType[1] > 0 && ballVelX[ball] < 0)
                                ballVelX[ball] = -ballVelX[ball];
                            else
                            if(probeType[2] > 0 && ballVelX[ball] > 0)
                                ballVelX[ball] = -ballVelX[ball];
                        }
                }
                // hitCell is the last probe that found a cell; cellsCleared is refreshed before
                // revealCell may break it.
                if(hitCell >= 0 && cellLayers[0][hitCell] > 0)
                {
                    cellsCleared = !hasRemainingCells();
                    revealCell(ball, hitCell);
                }
                // Below 89375 units (357.5 px) the ball is lost.
                if(ballY[ball] > 89375)
                {
                    ballState[ball] = 0;
                    int active;
                    // Setting active to 100 ends the scan, so it stays under 100 only when no ball
                    // is live; then items and the combo reset and the next spawn is set 1.5 s
                    // ahead.
                    for(active = 0; active < ballSlots; active++)
                        if(ballState[active] != 0)
                            active = 100;

                    if(active < 100)
                    {
                        Settings.reset();
                        lastCellType = 0;
                        LevelState.nextSpawnTime = Clock.nowMillis() + 1500L;
                    }
                }
            }

        }

    }

    /**
     * A type is matched when flag bit 0 is set and bits 3..7 name the type itself; e.g. type 5
     * with flags 0x29 (5 << 3 | 1) is matched.
     */
    public static boolean isMatchedType(int i)
    {
        if((cellTypes[i] & 1) > 0 && (cellTypes[i] & 0xf8) >> 3 == i)
            return true;
        else
            return false;
    }

    /**
     * Returns true only when the cell is broken; a cell with no type returns false at once.
     */
    public static boolean revealCell(int ballIdx, int cellIdx)
    {
        boolean revealed = false;
        int type;
        if((type = cellLayers[0][cellIdx] & 0x1f) == 0)
            return false;
        int cellType = type;
        // A type with flag bit 0 whose bits 3..7 name another type is changed by a normal ball
        // hit; e.g. type 5 with flags 0x31 becomes type 6 in the cell's low five bits.
        boolean reveal = (cellTypes[cellType] & 1) > 0 && (cellTypes[cellType] & 0xf8) >> 3 != cellType;
        if(reveal && ballIdx >= 0 && ballState[ballIdx] != 2)
        {
            cellLayers[0][cellIdx] &= 0xffe0;
            cellLayers[0][cellIdx] += (cellTypes[type] >> 3) & 0x1f;
            dirtyColumns[cellIdx % 11] = true;
        } else
        if((cellTypes[type] & 1) != 0 && ((ballIdx >= 0 && (ballIdx < 0 || ballState[ballIdx] != 2)) || isMatchedType(type)))
        {
            if(ballIdx >= 0 && ballState[ballIdx] == 2)
            {
                ballState[ballIdx] = 1;
                ballVelY[ballIdx] /= 2;
            }
        } else
        {
            // A boosted ball or an indirect hit (negative ballIdx) scores 100; a normal ball hit
            // scores 50.
            if(ballIdx >= 0 && ballState[ballIdx] != 2)
                LevelState.score += 50;
            else
                LevelState.score += 100;
            // An area type queues itself for flashing with -1 and each typed, non-matched
            // neighbour in its 3x3 block with -2; ballIdx -1, the value a queued cell comes back
            // with, skips this, so a cell does not queue itself again.
            if((cellTypes[type] & 2) > 0 && (ballIdx != -1 || (ballIdx >= 0 && ballState[ballIdx] != 2)))
            {
                short col = (short)(cellIdx % 11);
                int loCol = -1;
                int hiCol = 1;
                // Edge columns narrow the column range so neighbours do not wrap onto the next or
                // the previous row.
                if(col == 0)
                    loCol = 0;
                if(col == 10)
                    hiCol = 0;
                enqueueCell((short)cellIdx, (short)-1);
                int cleared = 0;
                for(short dRow = -1; dRow <= 1; dRow++)
                {
                    for(short dCol = (short)loCol; dCol <= hiCol; dCol++)
                    {
                        short nb;
                        // The bound nb < 154 keeps the row inside the 154-cell layer; the
                        // col + dCol < 11 test keeps the column in range.
                        if((nb = (short)(cellIdx + dRow * 11 + dCol)) >= 0 && nb < 154 && (cellLayers[0][nb] & 0x1f) > 0 && !isMatchedType(cellLayers[0][nb] & 0x1f) && col + dCol < 11 && nb != cellIdx)
                        {
                            enqueueCell(nb, (short)-2);
                            cleared++;
                        }
                    }
                }
                int count = cleared;
                long now;
                // Brings the reveal timer forward to count * removeDelay, e.g. 4 neighbours give
                // 1200 ms, unless it is already sooner.
                if((now = Clock.nowMillis()) + (count * removeDelay) < nextRemoveTime)
                    nextRemoveTime = now + (count * removeDelay);
            }
            // Breaks the cell now for indirect hits, non-area types and boosted balls; a normal
            // ball hitting an area type leaves that cell to the queues.
            if(ballIdx < 0 || (cellTypes[type] & 2) == 0 || (ballIdx >= 0 && ballState[ballIdx] == 2))
            {
                if((cellLayers[0][cellIdx] & 0x1f00) > 0)
                {
                    // Bits 8..12 of the cell hold a burst count; the screen position is column *
                    // 27 + 15 and row * 22.
                    Settings.spawnItem(15 + (cellIdx % 11) * 27, 22 * (cellIdx / 11), (cellLayers[0][cellIdx] & 0x1f00) >> 8);
                }
                cellLayers[0][cellIdx] = 0;
                LevelState.bricksBroken++;
                // The second break of a type in a row sets comboCount to 1 for 10 extra points,
                // the third to 2 for 20, and a new best is saved in Progress.bestCombo.
                if(lastCellType == type)
                {
                    int cellCopy = cellIdx;
                    if(++comboCount > Progress.bestCombo)
                        Progress.bestCombo = comboCount;
                    LevelState.score += 10 * comboCount;
                    int cx = cellCopy % 11;
                    int cy = cellCopy / 11;
                    // The text is ":" plus the combo count, drawn at x 23 + col * 27 + 13 and y 57
                    // + row * 22.
                    Sprites.spawnText((new StringBuffer()).append(":").append(comboCount).toString(), 23 + (cx * 27) + 13, 57 + (cy * 22));
                } else
                {
                    lastCellType = type;
                    comboCount = 0;
                }
                // Starts the drop timer so upper layers fall into the emptied cell.
                scheduleRemoval(cellIdx);
                EffectManager.addBurstForCell(cellIdx);
                revealed = true;
                dirtyColumns[cellIdx % 11] = true;
            }
        }
        return revealed;
    }

    /**
     * Ignores a cell already in any of the 20 slots; otherwise writes at the head and moves the -1
     * marker one slot on.
     */
    private static void enqueueCell(short cell, short value)
    {
        for(int idx = 0; idx < 20; idx++)
            if(pendingCells[idx] == cell)
                return;

        pendingCells[queueHead] = cell;
        pendingValues[queueHead] = value;
        queueHead++;
        if(queueHead >= pendingCells.length)
            queueHead = 0;
        pendingCells[queueHead] = -1;
        pendingValues[queueHead] = 0;
        long now;
        // Restarts the flash timer at holdDelay only when the queue was idle, i.e. its next step
        // was more than 10 s away.
        if((now = Clock.nowMillis()) + 10000L < nextFlashTime)
            nextFlashTime = now + holdDelay;
    }

    /**
     * Level layers waiting for applyLayers, filled by loadLevel.
     */
    public static short nextLayers[][];

    /**
     * Screen row the paddle eases toward in update.
     */
    private static int paddleTargetY = 269;

    /**
     * Eleven entries, one per column, allocated on the first loadLevel call.
     */
    public static int columnCounts[];

    /**
     * Paddle centre in screen pixels, e.g. 36666 / 247 = 148.
     */
    public static int getPaddleX()
    {
        return paddleX / xScale;
    }

    public static int getPaddleRow()
    {
        return paddleY / yScale;
    }

    /**
     * Full paddle width in pixels, e.g. 2 * 10266 / 247 = 83.
     */
    public static int getPaddleSpan()
    {
        return (paddleHalf + paddleHalf) / xScale;
    }

    /**
     * Paddle height in pixels, 8250 / 250 = 33.
     */
    public static int getPaddleHeight()
    {
        return paddleHeight / yScale;
    }
}
