/*
 * Runs one all-static enemy sprite as a state machine. init resets it, update advances it on each
 * call using the clock, render queues its sprite, and tryHit tests a bullet point against it. The
 * states are 0 spawning, 1 resting, 2 gliding, 3 entering and 4 stunned. While resting and gliding
 * it fires shots, and before each glide it can write a cell into GameState.cells[0]. updateCells
 * is a separate timed routine that clears cells failing a liveness test.
 */
package com.obmebex;

public final class Camera {
	private static int phaseDuration = 2000; // phase duration in ms
	private static int direction; // sprite direction 0-3
	private static int turnState; // 0=left, 1=right, 2=neutral
	private static int turnOffset; // animation offset
	public static int lives; // number of lives remaining
	public static int posX; // current X position
	public static int posY; // current Y position
	private static int startX; // interpolation start X
	private static int startY; // interpolation start Y
	private static int targetX; // interpolation target X
	private static int targetY; // interpolation target Y
	private static int state; // 0=spawning, 1=active, 2=moving, 3=entering, 4=hit animation
	private static short cellValue; // value of cell deposited during movement
	private static short shotType; // shot pattern index, 0=no shot
	public static boolean active; // camera is alive/visible
	public static long nextActionTime; // scheduled time for next action
	private static long nextShotTime; // when next enemy shot can fire
	private static long shotInterval; // ms between shots
	private static long startTime; // time the camera became active, for scoring
	public static boolean gameOver; // set when the last life is about to be lost
	private static byte[] levelCellTable; // per-difficulty cell value, 0=none
	private static byte[] levelShotTable; // per-difficulty shot type
	private static short[][] shotPatterns; // enemy shot spawn patterns
	private static int countdown; // entering-effect remaining frames
	private static int frameCounter; // entering-effect frame counter for the wave
	private static int[] frameIndexTable; // animation frame index per turn state+direction

	static {
		// Both tables are indexed by GameState.difficulty, so it must be 0..4; difficulties 0 and
		// 1 deposit no cell and fire no shots.
		levelCellTable = new byte[] { 0, 0, 1, 1, 1 };
		levelShotTable = new byte[] { 0, 1, 1, 2, 2 };
		// Indexed by shotType; entry 0 is never read because update only fires when shotType > 0.
		shotPatterns = new short[][] {
				new short[0],
				new short[] { 20, 13, 14, 18 },
				new short[] { 17, 12, 19, 15, 18 }
		};
		// Indexed by turnState * 4 + direction (3 turn states × 4 directions = 12); each value
		// picks a sprite cell in a two-column sheet.
		frameIndexTable = new int[] { 4, 5, 4, 5, 0, 1, 0, 1, 4, 2, 3, 1 };
	}

	/**
	 * Initialize camera for the current level.
	 * @param fullReset true to also apply the difficulty-dependent settings
	 */
	public static void init(final boolean fullReset) {
		Camera.gameOver = false;
		Camera.lives = 5;
		Camera.direction = 0;
		Camera.state = 0;
		Camera.turnState = 0;
		Camera.active = true;
		Camera.shotType = 0;
		Camera.cellValue = 1;
		Camera.phaseDuration = 2000;
		Camera.startTime = 0L;
		if (fullReset) {
			// In both branches the spawn wait is pushed 100 s ahead.
			Camera.nextActionTime = Clock.currentTime() + 100000L;
			// Example: difficulty 4 gives 1200 ms glides and 1100 ms between shots; difficulty 0
			// gives 2000 and 2300.
			Camera.phaseDuration = 1000 + (5 - GameState.difficulty) * 200;
			Camera.shotInterval = 800 + (5 - GameState.difficulty) * 300;
			Camera.shotType = Camera.levelShotTable[GameState.difficulty];
			Camera.cellValue = Camera.levelCellTable[GameState.difficulty];
		} else {
			Camera.nextActionTime = Clock.currentTime() + 100000L;
		}
	}

	/**
	 * Check if a bullet hits the camera. Returns true if hit detected.
	 * Powered-up balls destroy the camera and lose a life.
	 */
	public static boolean tryHit(final int x, final int y) {
		// Entering and stunned sprites cannot be hit.
		if (!Camera.active || Camera.state == 3 || Camera.state == 4) {
			return false;
		}
		// The hit box reaches a third of a tile each way, and a parked spawning sprite (state 0)
		// is excluded.
		if (Math.abs(x - Camera.posX) < Resources.tileColumnWidth / 3
				&& Math.abs(y - Camera.posY) < Resources.tileRowHeight / 3 && Camera.state != 0) {
			if (GameState.powerUp) {
				// A power-up hit only stuns for 2 s; the life is taken when the stun ends in
				// update, but gameOver is raised now if that will be the last one.
				Camera.state = 4;
				Camera.nextActionTime = Clock.currentTime() + 2000L;
				if (Camera.lives <= 1) {
					Camera.gameOver = true;
				}
			} else {
				// Points fall with time since the first resting frame. Example: 2000 ms elapsed
				// gives 12000 / 300 = 40, awarding 2000; the floor of 10 awards 500.
				long pts = (14000L - (Clock.currentTime() - Camera.startTime)) / 300L;
				if (pts < 10L) pts = 10L;
				if (pts <= 100L) {
					Player.panelValue += (int)(pts * 50L);
					FloatingText.addPopup(new StringBuffer().append("").append((int)(pts * 50L)).toString(), x, y);
				}
				// Once inactive, update and render return at once.
				Camera.active = false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Update camera movement, shooting, and state machine.
	 */
	public static void update() {
		try {
			if (!Camera.active) {
				return;
			}
			final long curTime = Clock.currentTime();
			// Shots come only while resting or gliding, at most one per shotInterval; a random
			// entry of the chosen pattern is passed to EnemyPool.spawn.
			if (Camera.shotType > 0 && (Camera.state == 1 || Camera.state == 2) && Camera.nextShotTime < curTime) {
				Camera.nextShotTime = curTime + Camera.shotInterval;
				EnemyPool.spawn(Camera.posX, Camera.posY,
						Camera.shotPatterns[Camera.shotType][Clock.randomValue() % Camera.shotPatterns[Camera.shotType].length]);
			}
			int newDirection = Camera.direction;
			if (Camera.state == 0) {
				// Parked one tile left of the origin while waiting.
				Camera.posX = -Resources.tileColumnWidth;
				if (Camera.nextActionTime < curTime) {
					// When the game cannot start yet, the check is retried about 100 s later.
					if (!GameState.canStart()) {
						Camera.nextActionTime = curTime + 99999L;
					} else {
						Camera.countdown = 20;
						Camera.frameCounter = 0;
						Camera.state = 3;
						Camera.turnOffset = 0;
						Camera.turnState = 2;
						Camera.posX = (127 - Resources.tileColumnWidth / 2) / 2;
						Camera.posY = Clock.screenHeight / 3;
						// Target equals position so no glide is pending on entry.
						Camera.targetX = Camera.posX;
						Camera.targetY = Camera.posY;
					}
				}
			} else if (Camera.state == 1) {
				if (Camera.startTime == 0L) {
					Camera.startTime = curTime;
				}
				if (Camera.nextActionTime < curTime) {
					// The grid is 11×9 with origin (8,19) and 10×9 px cells. Example: pos (48,46)
					// gives column 4, row 3+1=4, index 48. Only empty cells are filled, and that
					// column is flagged.
					if (Camera.cellValue > 0) {
						final int column = (Camera.posX - 8) / 10;
						final int row = (Camera.posY - 19) / 9 + 1;
						if (column >= 0 && column < 11 && row >= 0 && row < 9) {
							if (GameState.cells[0][row * 11 + column] == 0) {
								GameState.cells[0][row * 11 + column] = Camera.cellValue;
								GameState.cellFlags[column] = true;
							}
						}
					}
					// nextActionTime now holds the glide start time, which state 2 subtracts from
					// the current time.
					Camera.nextActionTime = curTime;
					Camera.startX = Camera.posX;
					Camera.startY = Camera.posY;
					Camera.targetX = 8 + Resources.tileColumnWidth / 2
							+ Clock.randomValue() % (111 - Resources.tileColumnWidth);
					Camera.targetY = 19 + Resources.tileRowHeight / 2
							+ Clock.randomValue() % 72;
				}
				// animFrame cycles 0..7 every 200 ms; turnOffset is latched only while turnState
				// is 0 or 1, so direction counts on from the frame the turn began.
				final int animFrame = (int)(Clock.currentTime() / 200L % 8L);
				if (Camera.turnState == 0) {
					Camera.turnOffset = -animFrame;
				}
				if (Camera.turnState == 1) {
					Camera.turnOffset = 4 - animFrame;
				}
				newDirection = Camera.turnOffset + animFrame;
				if (newDirection < 0) {
					newDirection += 8;
				}
				if (newDirection >= 8) {
					newDirection -= 8;
				}
				// Folds 4..7 back onto 3..0, so 5 becomes 2, giving a back-and-forth sweep.
				if (newDirection >= 4) {
					newDirection = 7 - newDirection;
				}
				// Reset so the offset is latched only once per turn.
				Camera.turnState = 2;
				// The glide starts only once the sprite faces its target: direction 3 for
				// rightward, 0 for leftward.
				if (Camera.targetX > Camera.posX && Camera.direction == 3) {
					Camera.state = 2;
				}
				if (Camera.targetX < Camera.posX && Camera.direction == 0) {
					Camera.state = 2;
				}
			} else if (Camera.state == 2) {
				int elapsed;
				// Clamping makes the final step land exactly on the target. Example: 1400 ms glide
				// from x 10 to 80, 700 ms in gives 10 + 70*700/1400 = 45.
				if ((elapsed = (int)(curTime - Camera.nextActionTime)) > Camera.phaseDuration) {
					elapsed = Camera.phaseDuration;
				}
				Camera.posX = Camera.startX + (Camera.targetX - Camera.startX) * elapsed / Camera.phaseDuration;
				Camera.posY = Camera.startY + (Camera.targetY - Camera.startY) * elapsed / Camera.phaseDuration;
				if (Camera.posX == Camera.targetX && Camera.posY == Camera.targetY) {
					Camera.state = 1;
					// Rests 500 ms plus five times a random value.
					Camera.nextActionTime = curTime + 500L + Clock.randomValue() * 5;
				}
				// The turn side is chosen once per glide and is used by the next resting phase.
				if (Camera.turnState == 2) {
					if (Camera.posX > Camera.targetX) {
						Camera.turnState = 0;
					} else {
						Camera.turnState = 1;
					}
				}
				newDirection = (int)(Clock.currentTime() / 100L % 4L);
			} else if (Camera.state == 3) {
				// countdown holds at 20 until frameCounter passes 80 (41 calls at +2), then drops
				// by one per call; the call after it reaches 0 switches to resting.
				if (Camera.countdown <= 0) {
					Camera.state = 1;
					// The entry sounds and timer start only for stages 0 and 1 while the layout is
					// visible.
					if (GameState.stage < 2 && !Player.pendingDraw && Layout.visible) {
						if (GameState.stage == 0) {
							Sound.play(7, 1);
						} else {
							Sound.play(10, 1);
						}
						Player.startTimer(0);
						Sound.setMode(1792);
						Sound.flush();
						Sound.setControl(1284);
					}
				}
				Camera.frameCounter += 2;
				if (Camera.frameCounter > 80 && Camera.countdown > 0) {
					--Camera.countdown;
				}
			} else if (Camera.state == 4) {
				// Shots stay postponed for the whole stun.
				Camera.nextShotTime = curTime + Camera.shotInterval;
				if (Camera.nextActionTime < curTime) {
					Camera.state = 1;
					// A life is taken only when the stun expires; reaching 0 deactivates the
					// sprite.
					if (Camera.lives > 0) {
						--Camera.lives;
					}
					if (Camera.lives == 0) {
						Camera.active = false;
					}
				}
				newDirection = (int)(Clock.currentTime() / 100L % 2L);
			}
			Camera.direction = newDirection;
		} catch (Exception ex) {
			// Errors are reported through Screen.errorMessage rather than thrown, and direction
			// keeps its previous value.
			Screen.errorMessage = new StringBuffer().append("genie ").append(ex.toString()).toString();
		}
	}

	/**
	 * Render camera sprite at current position and animation frame.
	 */
	public static void render() {
		if (!Camera.active) {
			return;
		}
		final int animState = (Camera.turnState << 2) + Camera.direction;
		final int frameIdx = Camera.frameIndexTable[animState];
		// Even frame indices use the left column; index / 2 picks the row.
		final int srcX = frameIdx % 2 * Resources.tileColumnWidth;
		final int srcY = frameIdx / 2 * Resources.tileRowHeight;
		final int drawY = Camera.posY - 12;
		switch (Camera.state) {
		case 1:
		case 2:
		case 4:
			DrawQueue.queueImageRegion(Resources.tileSheet, Camera.posX - 13, drawY, srcX, srcY,
					Resources.tileColumnWidth, Resources.tileRowHeight);
			break;
		case 3:
			final int correction = 0;
			for (int row = 0; row < Resources.tileRowHeight; ++row) {
				// While entering, each sprite row is drawn as a 1-px strip shifted by countdown *
				// (wave value - 10) / 20; the shift shrinks to zero as countdown runs down, and
				// frameCounter scrolls the wave.
				final int rowX = Camera.posX - Resources.tileColumnWidth / 2
						+ Camera.countdown
								* (Player.waveTable[(Camera.frameCounter + row)
										% Player.waveTable.length] - 10) / 20;
				DrawQueue.queueImageRegion(Resources.tileSheet, rowX + correction, drawY + row,
						srcX, srcY + row, Resources.tileColumnWidth, 1);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Periodically scan for dead cells and clean them up.
	 */
	public static void updateCells() {
		// cleanupDeadline 0 marks the first call. This call only sets the deadline.
		if (Player.cleanupDeadline == 0L) {
			// The first call only sets a 15 s deadline, and on stage 0 while visible it also plays
			// a sound, clears the screen and resets the clock.
			if (GameState.stage == 0 && !Player.pendingDraw && Layout.visible) {
				Sound.play(35, 1);
				Sound.flush();
				Sound.setControl(1283);
				Sound.setMode(1792);
				DrawQueue.queueRect(0, 0, Clock.screenWidth, Clock.screenHeight);
				Player.timerActive = false;
				Player.timerRunning = true;
				Clock.init(false);
			}
			Player.cleanupDeadline = Clock.currentTime() + 15000L;
			return;
		}
		if (Player.cleanupDeadline < Clock.currentTime()) {
			// After the deadline, every call scans 154 entries (14 rows of 11), tests the low 5
			// bits of each positive cell, and marks dead ones with -2.
			for (int i = 0; i < 154; ++i) {
				if (GameState.cells[0][i] > 0 && !GameState.isCellAlive(GameState.cells[0][i] & 0x1F)) {
					GameState.setCell(-2, i);
				}
			}
			// The bonus and star count drop by one on each call after the deadline until the bonus
			// is spent.
			if (Player.bonusValue > 0) {
				--Player.bonusValue;
				--Stars.count;
			}
		}
	}
}
