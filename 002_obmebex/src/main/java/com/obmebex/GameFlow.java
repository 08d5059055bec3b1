/*
 * Runs the game's screens as a state machine kept entirely in static fields. runStateMachine is
 * called once per frame: when currentState differs from lastState it runs the exit step of
 * lastState and then the entry step of the new state. It repeats the entry step while an entry
 * step moves currentState again, and then calls update for the per-frame work of the state that
 * was entered. Screens that must come back somewhere use stateStack: the caller pushes the return
 * state, and popState restores it when a dialog, result or score screen finishes. Scores, life
 * slots, level records and dialog state are shared through GameProgress, GameRecords, DialogState,
 * LevelData and Labels.
 */
package com.obmebex;

import java.util.Stack;

// Game state machine: each state has an entry step (runStateMachine) and a per-frame step (update)
public final class GameFlow {
	/**
	 * lastState holds this value before any state has been entered and briefly after an exit step;
	 * update returns at once for it.
	 */
	public static final int STATE_NONE = -1;

	// Start-up and demo
	static final int STATE_APPLET_INIT = 0x301;
	static final int STATE_DEMO_BEGIN = 0x302;
	static final int STATE_LEVEL_START = 0x303;

	// Game
	public static final int STATE_GAME_BEGIN = 0x400;
	public static final int STATE_GAME_RUN = 0x401;

	// End screens and timed messages
	static final int STATE_DEMO_OVER = 0x500;
	static final int STATE_GAME_OVER = 0x501;
	static final int STATE_GAME_COMPLETE = 0x502;
	static final int STATE_READY_TIMED = 0x503;
	static final int STATE_READY_BEGIN = 0x504;

	// Dialog and level select
	static final int STATE_DIALOG = 0x700;
	static final int STATE_MAP_INIT = 0x701;
	static final int STATE_MAP_SCROLL = 0x702;
	static final int STATE_LEVEL_SELECT = 0x703;
	static final int STATE_LEVEL_INFO_INIT = 0x704;
	static final int STATE_LEVEL_INFO = 0x705;
	static final int STATE_MAP_SCROLL_ALT = 0x706;

	// Results
	static final int STATE_RESULTS = 0x800;
	static final int STATE_SCORE_COUNT = 0x801;

	/**
	 * The state whose entry step ran last. update dispatches on this value, not on currentState,
	 * so a state set during update starts on the next runStateMachine call.
	 */
	public static int lastState = STATE_NONE;

	/**
	 * Starting value; the first runStateMachine call enters the game-complete screen with no exit
	 * step, because lastState is still STATE_NONE.
	 */
	private static int currentState = STATE_GAME_COMPLETE;

	/**
	 * Holds boxed Integer states to return to. Each pushed value is consumed by one popState, and
	 * popping an empty java.util.Stack throws EmptyStackException, so every state that pops needs
	 * a matching push first.
	 */
	public static Stack stateStack = new Stack();
	/**
	 * Set to true when an end screen or the game-over screen is confirmed with key code -5;
	 * nothing in this class clears it.
	 */
	public static boolean inputPending = false;

	/**
	 * True for every state except dialog, the two ready states, game begin and run, results and
	 * score count. It reads currentState, which can already differ from the state update is
	 * running.
	 */
	public static boolean isIdleState() {
		return currentState != STATE_DIALOG
				&& currentState != STATE_READY_BEGIN
				&& currentState != STATE_READY_TIMED
				&& currentState != STATE_GAME_RUN
				&& currentState != STATE_GAME_BEGIN
				&& currentState != STATE_RESULTS
				&& currentState != STATE_SCORE_COUNT;
	}

	public static boolean isGameplay() {
		return currentState == STATE_GAME_RUN;
	}

	// Which backdrop the dialog state redraws
	private static int subState;
	/**
	 * Height in pixels of the bottom strip that dialog substate 1 marks for redraw each frame and
	 * once more when the dialog is left.
	 */
	private static int barHeight = 114;

	/**
	 * Clamped to at most 49 each time the level map is prepared.
	 */
	private static int animFrame;
	/**
	 * Map index under the level-select cursor; copied into GameProgress.nextLevel and cursorCol
	 * when LEVEL_SELECT is left.
	 */
	private static int levelCursor;

	// Level select map scroll state
	private static int scrollOffset;
	/**
	 * The map panel scrolls up one pixel per frame until scrollOffset is no longer above this
	 * value.
	 */
	private static int scrollTarget;
	/**
	 * Picks the branch MAP_SCROLL takes once scrolling stops: 0 shows the opening dialog, 1 resets
	 * the revealed level count, 2 goes straight to level select. It is incremented each time
	 * MAP_SCROLL is left, so returning from the opening dialog moves 0 to 1.
	 */
	private static int subStep = 0;
	/**
	 * Millisecond time after which the map reveals one more unlocked level; pushed 200 ms ahead on
	 * each step.
	 */
	private static long nextAdvanceTime;
	/**
	 * Cleared on entering level info and score count; tickScoreCount keeps its screen running
	 * while it is false.
	 */
	private static boolean active;
	public static int selectedLevel;
	/**
	 * Life slot used when starting a level from the info screen; reset to 1 on entering
	 * LEVEL_INFO_INIT and accepted only when it is 1 or 2.
	 */
	private static int selectedSlot = 1;

	// Dialog texts shown on the level info screen
	public static String playerLabel;
	public static String opponentLabel;

	/**
	 * Start value for the counted score; setStageTarget resets it to 0.
	 */
	private static int selectedStage;
	/**
	 * Level record index whose icons the score screen draws; icons are drawn only when it is not
	 * negative.
	 */
	private static int stageTarget;
	private static boolean countDone;
	/**
	 * Score shown on the score screen; it climbs toward GameRecords.totalScore in timed steps.
	 */
	private static int displayedScore;
	private static String scoreText;
	/**
	 * Time of the last counting step; steps happen only when more than 20 ms have passed.
	 */
	private static long lastScoreTick;
	private static long currentScoreTick;
	private static boolean resultPending;
	/**
	 * Last return value of DialogState.updateAndDraw on the score screen.
	 */
	private static int remainingCount;
	private static boolean done;
	/**
	 * Horizontal centre used to place the score-screen icon, half of Device.width.
	 */
	private static short centerX;
	/**
	 * True from game begin until pendingDelta first goes above zero. While it is set, a clear
	 * field (phaseFlag 0) does not end the round and autoplay does not advance the bonus.
	 */
	private static boolean warmingUp;

	/**
	 * Per-frame work of lastState. Several cases only set currentState to chain into the next
	 * state, which runStateMachine enters on its next call.
	 */
	private static void update() {
		switch (lastState) {
		case STATE_NONE:
			return;

		case STATE_APPLET_INIT:
			currentState = STATE_MAP_INIT;
			return;

		case STATE_DEMO_BEGIN:
			SoundPlayer.stopTrack();
			currentState = STATE_GAME_BEGIN;
			return;

		case STATE_LEVEL_START:
			DrawUtils.runGc();
			SoundPlayer.stopTrack();
			currentState = STATE_GAME_BEGIN;
			return;

		case STATE_GAME_BEGIN:
			currentState = STATE_GAME_RUN;
			return;

		case STATE_GAME_RUN:
			// Keeps the active life slot equal to score plus pending delta every frame, truncated
			// to a short.
			GameProgress.slotValues[Screen.activeSlot] = (short) (GameProgress.scoreValue + GameProgress.pendingDelta);

			// With autoplay set to 1, advances the bonus each frame on a normal level once warm-up
			// is over and no bonus is pending.
			if (GameProgress.autoPlay == 1 && !warmingUp && !CursorPosition.bonusPending && !GameField.isBonusLevel) {
				CursorPosition.advanceBonus();
			}

			if (warmingUp && GameProgress.pendingDelta > 0) {
				warmingUp = false;
			}

			GameProgress.frameTimer = 8;

			// Leads to the end-of-round path when score and pending delta are both zero, or when
			// the field is clear after warm-up, but only while lockCount and holdCount are both
			// zero. Otherwise play goes on unless busy.
			if ((GameProgress.pendingDelta == 0 && GameProgress.scoreValue == 0
					|| GameProgress.phaseFlag == 0 && !warmingUp)
					&& GameProgress.lockCount == 0
					&& GameProgress.holdCount == 0) {
				// The round is over or the field is clear
				SoundPlayer.startTrack(0, -1);
				GameField.moving = false;

				// Score is capped at 14 before it goes back into the active slot.
				if (GameProgress.scoreValue > 14) {
					GameProgress.scoreValue = 14;
				}
				GameProgress.slotValues[Screen.activeSlot] = (short) (GameProgress.scoreValue + GameProgress.pendingDelta);

				// Nothing is left to play, so the round is lost: a demo ends, a real game shows a
				// loss dialog and returns to the map or ends the game.
				if (GameProgress.pendingDelta == 0 && GameProgress.scoreValue == 0) {
					DialogState.showingText = false;
					if (GameProgress.demoMode) {
						currentState = STATE_DEMO_OVER;
						return;
					}

					// Picks one of dialogs 45, 46 or 47 at random; randomInt() may be negative,
					// so its sign bit is masked off.
					startDialog(45 + (Device.randomInt() & 0x7fffffff) % 3, 1);
					currentState = STATE_DIALOG;
					// Banks the round into the record total before the dialog.
					GameRecords.totalScore = GameProgress.scoreBase + GameProgress.scoreStep;
					// Slots 1 and 2 empty mean no further tries remain, so the dialog leads to game over
					// instead of back to the map.
					if (GameProgress.slotValues[1] + GameProgress.slotValues[2] == 0) {
						pushState(STATE_GAME_OVER);
						return;
					}
					pushState(STATE_MAP_INIT);
					return;
				}

				// In demo mode the hint dialog below is skipped by treating the round as already
				// ended.
				if (GameProgress.demoMode) {
					GameProgress.roundEnded = true;
				}

				// Shows the hint text once per round, text 21 for slot 1 and text 20 otherwise,
				// and sets busy so normal play pauses while the dialog runs.
				if (GameProgress.phaseFlag > 0 && !GameProgress.roundEnded && !GameProgress.hintShown
						&& DialogState.active) {
					if (Screen.activeSlot == 1) {
						DialogState.show(Resources.getText(21, 0));
					} else {
						DialogState.show(Resources.getText(20, 0));
					}
					DialogState.hasMore = true;
					GameProgress.hintShown = true;
					GameProgress.busy = true;
				}

				// A zero return is taken as the dialog being done, which releases busy and lets
				// the round be finished below.
				if (DialogState.updateAndDraw() == 0) {
					GameProgress.roundEnded = true;
					GameProgress.busy = false;
				}

				DirtyRegions.addFillRect(0, Device.height - DialogState.boxHeight, Device.width, DialogState.boxHeight);

				// Key code -5 flags more dialog text and sets dialog entry 4 to null.
				if (MainGameCanvas.prevMappedKey == -5) {
					DialogState.hasMore = true;
					DialogState.setEntry(4, null);
				}

				// Closes the round: folds the pending delta into the score, caps it at 14, stores
				// it in the active slot and in GameRecords.savedValue.
				if (GameProgress.phaseFlag == 0 || GameProgress.roundEnded) {
					SoundPlayer.startTrack(0, -1);
					GameProgress.scoreValue += GameProgress.pendingDelta;
					GameProgress.pendingDelta = 0;
					if (GameProgress.scoreValue > 14) {
						GameProgress.scoreValue = 14;
					}
					GameProgress.slotValues[Screen.activeSlot] = GameProgress.scoreValue;
					GameRecords.savedValue = GameProgress.scoreValue;

					if (GameProgress.demoMode) {
						GameProgress.scoreBase += GameProgress.scoreStep;
						// A demo with no score left ends; otherwise another demo round begins with
						// a fresh random level.
						currentState = GameProgress.scoreValue == 0 ? STATE_DEMO_OVER : STATE_DEMO_BEGIN;
						return;
					}

					// A finished bonus level records the highest level reached and banks the
					// score. Because the stack is last in, first out, the pushes run the score
					// count first, then results, then level select, all after dialog 25.
					if (GameField.isBonusLevel) {
						if (GameProgress.cursorCol + 1 > GameRecords.highestLevel) {
							GameRecords.highestLevel = GameProgress.cursorCol + 1;
						}
						GameProgress.scoreBase += GameProgress.scoreStep;
						setStageTarget(0, GameProgress.scoreBase, 0, 0);

						// The last bonus level ends the game
						if (GameField.bonusIndex == 4 && GameField.isBonusLevel) {
							startDialog(33, 0);
							DialogState.hasMore = true;
							currentState = STATE_DIALOG;
							pushState(STATE_GAME_COMPLETE);
							return;
						}

						startDialog(25, 0);
						DialogState.hasMore = true;
						MainGameCanvas.clearKeys();
						currentState = STATE_DIALOG;
						pushState(STATE_LEVEL_SELECT);
						pushState(STATE_RESULTS);
						pushState(STATE_SCORE_COUNT);
						return;
					}

					// Reached only on a normal level, so the game ends when no score is left and
					// slots 1 and 2 are both empty.
					if ((GameField.isBonusLevel && GameProgress.phaseFlag > 0 || GameProgress.scoreValue == 0)
							&& GameProgress.slotValues[1] + GameProgress.slotValues[2] == 0) {
						currentState = STATE_GAME_OVER;
						return;
					}

					// Results come first; the pushed SCORE_COUNT and LEVEL_SELECT are taken off
					// the stack as those screens finish.
					currentState = STATE_RESULTS;
					pushState(STATE_LEVEL_SELECT);
					pushState(STATE_SCORE_COUNT);
					return;
				}
			} else if (!GameProgress.busy) {
				if (GameProgress.nextLevel >= 0) {
					// Level intro still running
					if (MainGameCanvas.prevMappedKey == -5) {
						// Key code -5 adds an applyLayers(true) call before the regular
						// applyLayers(false) step.
						GameField.applyLayers(true);
					}

					// When applyLayers(false) returns false the intro is over: nextLevel is
					// cleared, spawning may start after 500 ms, the bonus deadline is set to now
					// (20 s later on a normal level), and keys are locked.
					if (!GameField.applyLayers(false)) {
						GameProgress.nextLevel = -1;

						PixelTables.resetState();
						GameProgress.deadline = Device.nowMillis() + 500L;
						CursorPosition.bonusDeadline = Device.nowMillis();

						if (!GameField.isBonusLevel) {
							CursorPosition.bonusDeadline = CursorPosition.bonusDeadline + 20000L;
						}

						GameProgress.keyLocked = true;
					}

					DirtyRegions.addFillRect(0, Device.height - DialogState.boxHeight, Device.width, DialogState.boxHeight);
				} else {
					// With key code -5, an enemy spawns as soon as the deadline passes; otherwise
					// only after the extra slack milliseconds. Each spawn that succeeds uses up
					// one score point, and spawning waits while a pending delta exists.
					if (MainGameCanvas.prevMappedKey == -5) {
						if (GameProgress.scoreValue > 0 && GameProgress.pendingDelta == 0
								&& GameProgress.deadline < Device.nowMillis()) {
							if (GameField.spawnEnemy()) {
								GameProgress.scoreValue--;
							}
						}
					} else if (GameProgress.scoreValue > 0 && GameProgress.pendingDelta == 0
							&& GameProgress.deadline + GameProgress.slack < Device.nowMillis()) {
						if (GameField.spawnEnemy()) {
							GameProgress.scoreValue--;
						}
					}

					// Countdown timer: reset to 25 and fired when it drops below zero, so one lock
					// is released with a spawn every 26 frames until none remain.
					if (GameProgress.countingDown) {
						if (--GameProgress.countdownTicks < 0) {
							GameProgress.countdownTicks = 25;
							if (GameProgress.lockCount > 0) {
								GameProgress.lockCount--;
								GameField.spawnEnemy();
							} else {
								GameProgress.countingDown = false;
							}
						}
					}

					// Maps key codes -3, -4 and -2 and mapped key -5 to the four field inputs.
					boolean moveRight = MainGameCanvas.prevKeyCode == -3;
					boolean moveLeft = MainGameCanvas.prevKeyCode == -4;
					boolean moveUp = MainGameCanvas.prevKeyCode == -2;
					boolean reveal = MainGameCanvas.prevMappedKey == -5;
					GameField.update(moveRight, moveLeft, moveUp, reveal);
				}

				// Runs on every frame that is not busy, in both the intro and the play branch.
				CursorPosition.resetBonus();
			}

			GameProgress.tickProgress();
			// Recomputed every run frame; 0 means the field is clear, and the end-of-round check
			// reads it on the next frame.
			GameProgress.phaseFlag = GameField.isLevelClear() ? 0 : 1;

			// Counts only frames in which play was not held by a dialog.
			if (!GameProgress.busy) {
				GameProgress.frames++;
			}
			return;

		// Repaints the dark backdrop and the message panel each frame. Key code -5 releases pause
		// and raises inputPending; the state itself is not changed here.
		case STATE_DEMO_OVER: {
			DrawUtils.setColor(Screen.surface, 0x2e0000);
			DrawUtils.fillRect(Screen.surface, 0, 0, Device.width, Device.height);
			MenuRenderer.resetPanel();
			MainGameCanvas.textPanel.paintPanel(Device.canvasGraphics, false, true);

			if (MainGameCanvas.prevMappedKey == -5) {
				MainGameCanvas.paused = false;
				MainGameCanvas.languageEnabled[0] = false;
				inputPending = true;
			}
			return;
		}

		case STATE_GAME_OVER:
			// The return value is not used; confirming only sets the flags and resets the
			// progress.
			tickGameOver();
			return;

		case STATE_GAME_COMPLETE: {
			DrawUtils.setColor(Screen.surface, 0x2e0000);
			DrawUtils.fillRect(Screen.surface, 0, 0, MainGameCanvas.screenWidth, MainGameCanvas.screenHeight);
			MenuRenderer.resetPanel();

			// Title imagery
			Resources.drawTitle(Screen.surface, (MainGameCanvas.screenWidth - 25) / 2,
					2 * MainGameCanvas.screenHeight / 3 - 10);

			MainGameCanvas.textPanel.paintPanel(Device.canvasGraphics, false, true);

			if (MainGameCanvas.prevMappedKey == -5) {
				// Same confirm handling as the demo-over screen, with GameRecords.menuFlag also
				// set to 1.
				GameRecords.menuFlag = 1;
				MainGameCanvas.paused = false;
				MainGameCanvas.languageEnabled[0] = false;
				inputPending = true;
			}
			return;
		}

		// subState picks the backdrop: 0 draws the panel at the origin, 1 marks the bottom bar and
		// keeps game progress ticking, 2 draws the map panel at the scroll offset. When a page is
		// done and key code -5 arrives, the next pending text is shown, and a null text ends the
		// dialog.
		case STATE_DIALOG: {
			boolean dialogRunning = true;

			if (!DialogState.active) {
				DialogState.showingText = false;
				dialogRunning = false;
			} else {
				switch (subState) {
				case 0:
					MenuRenderer.drawPanel(0, -1);
					break;
				case 1:
					DirtyRegions.addFillRect(0, Device.height - barHeight, Device.width, barHeight);
					GameProgress.tickProgress();
					break;
				case 2:
					MenuRenderer.drawPanel(-scrollOffset, -1);
					break;
				default:
					break;
				}

				if (DialogState.updateAndDraw() != 0) {
					if (MainGameCanvas.prevMappedKey == -5) {
						String next = Resources.getPendingText();
						DialogState.phase = 0;
						DialogState.show(next);
						dialogRunning = next != null;
					}
				}
			}

			if (!dialogRunning) {
				// Returns to the state pushed before the dialog started; every path into
				// STATE_DIALOG pushes one first.
				popState();
				return;
			}
			return;
		}

		case STATE_MAP_INIT:
			currentState = STATE_MAP_SCROLL;
			return;

		// Scrolls one pixel per frame; for example, a first run starts at offset 100 with target
		// 40 and takes 60 frames. Case 0 pushes MAP_SCROLL so the dialog returns here. Leaving for
		// the dialog raises subStep to 1, and re-entry then scrolls from 40 down to 0.
		case STATE_MAP_SCROLL:
			if (scrollOffset <= scrollTarget) {
				switch (subStep) {
				case 0:
					startDialog(1, 2);
					pushState(STATE_MAP_SCROLL);
					currentState = STATE_DIALOG;
					DialogState.active = true;
					break;

				case 1:
					LevelData.levelCount = 0;
					currentState = STATE_LEVEL_SELECT;
					GameProgress.fastMode = false;
					levelCursor = 0;
					break;

				case 2:
					currentState = STATE_LEVEL_SELECT;
					GameProgress.fastMode = false;
					break;

				default:
					break;
				}
			} else {
				MenuRenderer.drawPanel(-scrollOffset, -1);
				--scrollOffset;
			}
			return;

		case STATE_LEVEL_SELECT:
			// False from tickLevelSelect moves on to the level info screen.
			if (!tickLevelSelect()) {
				currentState = STATE_LEVEL_INFO_INIT;
				return;
			}
			return;

		case STATE_LEVEL_INFO_INIT:
			currentState = STATE_LEVEL_INFO;
			DrawUtils.runGc();
			return;

		// Draws the level card each frame. Key code -5 with slot 1 or 2 holding lives moves that
		// slot's value into scoreValue, empties the slot and starts the level; the left softkey
		// returns to the map.
		case STATE_LEVEL_INFO: {
			int level = selectedLevel;

			LevelData.updateLevelLabels(level);

			DrawUtils.setColor(Screen.surface, 0x2e0000);
			DrawUtils.setClipRect(Screen.surface, 0, 0, MainGameCanvas.screenWidth, MainGameCanvas.screenHeight);

			DrawUtils.fillRect(Screen.surface, 0, 0, Device.width, Device.height);
			MenuRenderer.resetPanel();

			Labels.labelIndex = level;
			Labels.drawLabels(Labels.labelText, LevelData.levelFlags[level],
					LevelData.levelPoints[level], null, false);

			DrawUtils.setClipRect(Screen.surface, 0, 0, Device.width, Device.height);

			DialogState.updateAndDraw();
			DialogState.hasMore = GameProgress.slotValues[DialogState.activeType] > 0;
			DialogState.hasMore = !LevelData.showLabels;

			if (DialogState.showingText && !LevelData.showLabels) {
				switch (MainGameCanvas.prevMappedKey) {
				case -5:
					if (selectedSlot > 0 && selectedSlot <= 2) {
						if (GameProgress.slotValues[selectedSlot] > 0) {
							Screen.activeSlot = selectedSlot;
							GameProgress.cursorCol = GameProgress.nextLevel;
							GameProgress.scoreValue = GameProgress.slotValues[Screen.activeSlot];
							GameProgress.slotValues[Screen.activeSlot] = 0;
							currentState = STATE_LEVEL_START;
							MainGameCanvas.setSoftkeys(-1, 2);
							return;
						}
					}
					break;

				default:
					break;
				}
			}

			if (MainGameCanvas.isLeftSoftkeyPressed()) {
				MainGameCanvas.setSoftkeys(-1, 2);
				currentState = STATE_LEVEL_SELECT;
			}
			return;
		}

		// Results screen for normal levels; bonus levels skip straight to saving and popping.
		case STATE_RESULTS: {
			ListPanel menu = MainGameCanvas.textPanel;
			if (menu.visible) {
				MainGameCanvas.setSoftkeys(-1, 2);
			} else {
				MainGameCanvas.setSoftkeys(0, 2);
			}

			boolean running;
			if (!GameField.isBonusLevel) {
				DrawUtils.setColor(Screen.surface, 0x2e0000);
				DrawUtils.setClipRect(Screen.surface, 0, 0, MainGameCanvas.screenWidth, MainGameCanvas.screenHeight);

				DrawUtils.fillRect(Screen.surface, 0, 0, Device.width, Device.height);
				MenuRenderer.resetPanel();

				Labels.labelText[0] = MainGameCanvas.fontMap.decodeString(110);
				Labels.labelText[1] = "" + Labels.scoreDisplay;

				Labels.drawLabels(Labels.labelText, LevelData.levelFlags[Labels.levelIndex],
						LevelData.levelPoints[Labels.levelIndex], Labels.labelValues, true);

				// Count the shown values up towards their targets
				int active = 0;
				// Each shown value climbs by a fifteenth of its remaining gap, at least 1. For
				// example, with target 300 it reads 20, then 38, and slows near the end.
				for (int i = 0; i < 3; i++) {
					if (Labels.targetValues[i] > Labels.labelValues[i]) {
						int step = (Labels.targetValues[i] - Labels.labelValues[i]) / 15;
						if (step <= 0) {
							step = 1;
						}
						Labels.labelValues[i] += step;
						active++;
					}
				}

				// Once all three values have reached their targets, the level's title text is
				// shown in the dialog.
				if (active == 0 && DialogState.counter == DialogState.activeType
						&& DialogState.active) {
					DialogState.hasMore = true;
					DialogState.show(Labels.titleText);
				}

				DialogState.updateAndDraw();

				if (MainGameCanvas.prevMappedKey == -5) {
					// Sets bit i of the level record for each row whose value meets the level's
					// point threshold.
					for (int i = 0; i < 3; i++) {
						if (Labels.targetValues != null
								&& Labels.targetValues[i] >= LevelData.levelPoints[Labels.levelIndex][i]) {
							GameRecords.levelRecords[Labels.labelIndex] |= 1 << i;
						}
					}

					// Records are saved and the stack is popped below in both branches; the else
					// branch pops once here as well, so that frame takes two stack entries.
					if (GameProgress.phaseFlag == 0 && !GameProgress.demoMode) {
						setStageTarget(0, GameRecords.totalScore, Labels.matchCount, GameProgress.scoreValue);
						currentState = STATE_SCORE_COUNT;
					} else {
						popState();
					}

					running = false;
				} else {
					running = true;
				}
			} else {
				running = false;
			}

			if (!running) {
				GameRecords.saveRecords();
				popState();
				return;
			}
			return;
		}

		case STATE_SCORE_COUNT:
			// The score screen pops back to the stacked state once tickScoreCount returns false.
			if (!tickScoreCount()) {
				popState();
			}
			return;

		default:
			return;
		}
	}

	/**
	 * The new state is entered on the next runStateMachine call, with its exit and entry steps.
	 */
	public static void setState(int state) {
		currentState = state;
	}

	public static void pushState(int state) {
		stateStack.push(new Integer(state));
	}

	/**
	 * Pushes lastState, the state actually running, which can differ from currentState within a
	 * frame.
	 */
	public static void pushCurrentState() {
		stateStack.push(new Integer(lastState));
	}

	/**
	 * Throws EmptyStackException when nothing was pushed.
	 */
	private static void popState() {
		currentState = ((Integer) stateStack.pop()).intValue();
	}

	/**
	 * The exit step runs for lastState on the first loop pass only, because lastState is set to
	 * STATE_NONE after it. Entry steps that change currentState make the loop enter that state too
	 * within the same call. For example, GAME_BEGIN on a bonus level switches to DIALOG and pushes
	 * GAME_RUN, so DIALOG is entered right away. update then runs for the final state.
	 */
	public static void runStateMachine() {
		if (currentState != lastState) {
			int state;
			do {
				state = currentState;

				if (lastState != STATE_NONE) {
					// Leave the previous state
					switch (lastState) {
					// Hides the message panel that the end screens showed.
					case STATE_DEMO_OVER:
					case STATE_GAME_OVER:
						MainGameCanvas.textPanel.visible = false;
						break;

					case STATE_GAME_COMPLETE:
						MainGameCanvas.textPanel.visible = false;
						// Clears the hint and busy flags so the next round starts with play
						// active.
						GameProgress.hintShown = false;
						GameProgress.busy = false;
						break;

					case STATE_DIALOG:
						DialogState.reset();
						// In substate 1 the bottom bar is marked for redraw once more so the
						// dialog box is painted over.
						if (subState == 1) {
							DirtyRegions.addFillRect(0, Device.height - barHeight, Device.width, barHeight);
						}
						break;

					case STATE_MAP_SCROLL:
						// Moves the map sequence on to its next step; see subStep.
						subStep++;
						break;

					case STATE_LEVEL_SELECT:
						// The chosen map index becomes both the level to load and the cursor
						// column.
						GameProgress.nextLevel = GameProgress.cursorCol = levelCursor;
						break;

					case STATE_LEVEL_INFO: {
						// Dialog type 0 maps to slot 1, and any other type is used as the slot
						// number. The play surface is then cleared to black.
						if (DialogState.activeType == 0) {
							Screen.activeSlot = 1;
						} else {
							Screen.activeSlot = DialogState.activeType;
						}

						DrawUtils.setColor(GameProgress.graphics, 0);
						DrawUtils.setClipRect(GameProgress.graphics, 0, 0, MainGameCanvas.screenWidth, MainGameCanvas.screenHeight);
						DrawUtils.fillRect(GameProgress.graphics, 0, 0, MainGameCanvas.screenWidth, MainGameCanvas.screenHeight);

						DrawUtils.runGc();
						break;
					}

					case STATE_RESULTS:
						DialogState.finished = true;
						DialogState.reset();
						// On a normal level that was not cleared activeIndex is 0; otherwise it is
						// the number of rows that met their targets.
						if (GameProgress.phaseFlag > 0 && !GameField.isBonusLevel) {
							Screen.activeIndex = 0;
						} else {
							Screen.activeIndex = Labels.matchCount;
						}
						break;

					case STATE_SCORE_COUNT:
						DialogState.finished = true;
						break;

					default:
						break;
					}

					lastState = STATE_NONE;
				}

				// Enter the new state
				switch (currentState) {
				// Resets the screen, loads sound and levels, and seeds the device random source
				// with the time in milliseconds, truncated to an int. Levels 0 through unlockedMax
				// are marked completed.
				case STATE_APPLET_INIT:
					GameProgress.demoMode = false;
					Resources.resetScreen();
					Sound.load();
					Device.seedTime((int) System.currentTimeMillis());
					LevelData.loadLevels();
					GameProgress.diffStartA = System.currentTimeMillis();
					GameProgress.diffStartB = System.currentTimeMillis();
					Device.resetTimer(0L);
					DrawUtils.setClipRect(Screen.surface, 0, 0, Device.width, Device.height);

					for (int i = 0; i <= GameRecords.unlockedMax; i++) {
						LevelData.setLevelCompleted(i, true);
					}

					GameProgress.lockedInput = false;
					GameProgress.cursorRow = 0;
					GameProgress.cursorCol = 0;

					if (!GameProgress.loaded) {
						GameProgress.initLevelState();
					}

					GameProgress.scoreStep = 0;

					// With a save, slot 0 gets 10, slots 1 and 2 come from the saved values, and
					// the banked score is restored. Without a save, slots hold 10, 10 and 0 and
					// the bank starts at zero.
					if (GameRecords.hasSave) {
						GameProgress.slotValues[0] = 0xa;
						GameProgress.slotValues[1] = (short) GameRecords.savedValue;
						GameProgress.slotValues[2] = (short) GameRecords.savedRight;
						GameProgress.scoreBase = GameRecords.totalScore;

						if (GameProgress.slotValues[1] == 0 && GameProgress.slotValues[2] == 0) {
							GameProgress.setPaused(false);
						}

						GameRecords.hasSave = true;
					} else {
						GameProgress.scoreBase = 0;
						GameProgress.slotValues[0] = 0xa;
						GameProgress.slotValues[1] = 0xa;
						GameProgress.slotValues[2] = 0;
					}
					break;

				case STATE_DEMO_BEGIN: {
					GameProgress.demoMode = true;
					Music.reset();
					// Slot 1 or 2 at random; the sign bit is masked off, since randomInt() may be negative.
					Screen.activeSlot = 1 + (Device.randomInt() & 0x7fffffff) % 2;
					Device.resetTimer(0L);
					DrawUtils.setClipRect(Screen.surface, 0, 0, Device.width, Device.height);

					// Pick a random level, skipping the last of each group of ten
					int poolSize = GameRecords.levelCount != 0 ? GameRecords.levelCount : 1;
					GameProgress.nextLevel = (Device.randomInt() & 0x7fffffff) % poolSize;

					if ((GameProgress.nextLevel + 1) % 10 == 0) {
						--GameProgress.nextLevel;
					}

					GameProgress.initLevelState();
					break;
				}

				// Starts music track 1 only if nothing is playing already.
				case STATE_GAME_RUN:
					GameProgress.roundEnded = false;
					GameProgress.skipFlag = false;
					if (!SoundPlayer.isTrackPlaying()) {
						SoundPlayer.startTrack(1, -1);
					}
					break;

				// Loads the level given by nextLevel and resets the field, sprites, effects,
				// timers, hint and score state for a new round. In demo mode scoreStep carries on
				// from scoreBase; otherwise it starts at zero.
				case STATE_GAME_BEGIN:
					Resources.imageA = null;
					DialogState.phase = 0;
					LevelTransition.cueShown = false;
					GameField.bulletX = null;
					GameField.loadLevel(0xb, 153, 215, GameProgress.nextLevel);
					GameField.resetGrid();
					Sprites.reset();
					EffectPool.init();
					EffectPool.hookStart();
					GameProgress.paddleSeed = 0;
					GameProgress.hintIndex = 0;
					GameProgress.scoreStep = GameProgress.demoMode ? GameProgress.scoreBase : 0;
					LevelTransition.reset();
					PixelTables.rowTable = 0;
					GameProgress.timer = 0L;
					GameProgress.hintTimer = 0;
					GameProgress.phaseFlag = 1;
					GameProgress.pendingDelta = 0;
					GameProgress.stepAccum = 0;
					GameField.moving = false;
					Music.trackPlayed = new int[0x14];
					Music.trackOrder[0] = false;
					GameRecords.recordCount = 0;
					GameRecords.recordIndex = 0;
					GameProgress.bonusCount = 0;
					GameProgress.skipFlag = false;
					GameProgress.hintShown = false;
					GameProgress.roundEnded = false;
					GameProgress.holdCount = 0;

					DrawUtils.setClipRect(Screen.surface, 0, 0, Device.width, Device.height);
					Music.stop();
					DirtyRegions.clearRects();

					DrawUtils.fillBackground(null, 0, 0, 154, 120, 0);
					DrawUtils.fillBackground(null, 0, 0, 154, 120, 0);

					GameProgress.wasHeld = false;
					// warmingUp together with phaseFlag 0 keeps the clear-field check from ending
					// the round before the first frame has recomputed phaseFlag.
					warmingUp = true;
					// A long deadline while the intro runs; the intro end replaces it with now
					// plus 500 ms.
					GameProgress.deadline = Device.nowMillis() + 150000L;
					GameProgress.phaseFlag = 0;
					GameField.cellsCleared = false;
					GameProgress.lastSlot = -1;
					GameProgress.trackFlag = true;
					GameProgress.stepAccum = GameProgress.scoreStep;
					DirtyRegions.addFillRect(0, 0, Device.width, Device.height);

					if (GameField.isBonusLevel) {
						// Bonus levels open with their own dialog
						int[] bonusDialogs = { 0x17, 0x1a, 0x1c, 0x1e, 0x20 };
						// bonusIndex must lie in 0 to 4, since the table has five entries and any
						// other index throws ArrayIndexOutOfBoundsException.
						startDialog(bonusDialogs[GameField.bonusIndex], 1);

						currentState = STATE_DIALOG;
						pushState(STATE_GAME_RUN);
						DirtyRegions.addFillRect(0, 0, Device.width, Device.height);
					}

					PixelTables.resetState();
					GameProgress.setTimer(3000);
					GameProgress.busy = false;
					break;

				case STATE_DEMO_OVER: {
					// Banks scoreStep into the record total and records it with mode 1. The
					// message is label 130, a newline, label 126, the total, and label 127,
					// wrapped to the screen width less 64 and shown in a panel inset by 32.
					GameRecords.setScore(GameRecords.totalScore += GameProgress.scoreStep, 1);
					int width = Device.width - 64;
					MainGameCanvas.fontMap.clearWrapCache();
					char[] msg = DrawUtils.concatChars(
							DrawUtils.concatChars(
									DrawUtils.concatChars(
											DrawUtils.concatChars(
													MainGameCanvas.getLabel(130).toCharArray(),
													MainGameCanvas.fontMap.toCharIndices("\n")),
											MainGameCanvas.getLabel(126).toCharArray()),
									MainGameCanvas.fontMap.toCharIndices(" " + GameRecords.totalScore + " ")),
							MainGameCanvas.getLabel(127).toCharArray());

					MainGameCanvas.fontMap.wrapText(msg, width);
					MainGameCanvas.textPanel.setSize(width, Device.height - 64);
					MainGameCanvas.textPanel.setPosition(32, 32);
					ListPanel menu = MainGameCanvas.textPanel;

					menu.visible = true;
					MainGameCanvas.setSoftkeys(-1, -1);
					break;
				}

				case STATE_GAME_OVER: {
					GameProgress.hasPending = false;
					// Records the total with mode 0. The message is built before totalScore is
					// cleared, so it still shows the final score; progress is then paused and
					// saved.
					GameRecords.setScore(GameRecords.totalScore += GameProgress.scoreStep, 0);
					int width = Device.width - 64;
					MainGameCanvas.fontMap.clearWrapCache();
					char[] msg = DrawUtils.concatChars(
							DrawUtils.concatChars(
									DrawUtils.concatChars(
											DrawUtils.concatChars(
													MainGameCanvas.getLabel(130).toCharArray(),
													MainGameCanvas.fontMap.toCharIndices("\n")),
											MainGameCanvas.getLabel(126).toCharArray()),
									MainGameCanvas.fontMap.toCharIndices(" " + GameRecords.totalScore + " ")),
							MainGameCanvas.getLabel(127).toCharArray());

					MainGameCanvas.fontMap.wrapText(msg, width);
					GameRecords.totalScore = 0;
					GameProgress.setPaused(true);
					GameRecords.saveRecords();

					MainGameCanvas.textPanel.setSize(width, Device.height - 64);
					MainGameCanvas.textPanel.setPosition(32, 32);
					ListPanel menu2 = MainGameCanvas.textPanel;
					menu2.visible = true;
					MainGameCanvas.setSoftkeys(-1, -1);
					break;
				}

				case STATE_GAME_COMPLETE: {
					scrollOffset = 0;
					DrawUtils.setColor(Screen.surface, 0x2e0000);
					DrawUtils.setClipRect(Screen.surface, 0, 0, MainGameCanvas.screenWidth, MainGameCanvas.screenHeight);
					int width = Device.width - 64;
					MainGameCanvas.fontMap.clearWrapCache();
					// Labels 125 to 129 with the score after label 126, separated by blank lines;
					// sized from MainGameCanvas screen dimensions instead of Device.
					char[] msg = DrawUtils.concatChars(
							DrawUtils.concatChars(
									DrawUtils.concatChars(
											DrawUtils.concatChars(
													DrawUtils.concatChars(
															DrawUtils.concatChars(
																	DrawUtils.concatChars(
																			DrawUtils.concatChars(
																					MainGameCanvas.getLabel(125).toCharArray(),
																					MainGameCanvas.fontMap.toCharIndices("\n\n")),
																			MainGameCanvas.getLabel(126).toCharArray()),
																	MainGameCanvas.fontMap.toCharIndices(" " + GameRecords.totalScore
																			+ " ")),
															MainGameCanvas.getLabel(127).toCharArray()),
													MainGameCanvas.fontMap.toCharIndices("\n\n")),
											MainGameCanvas.getLabel(128).toCharArray()),
									MainGameCanvas.fontMap.toCharIndices("\n\n")),
							MainGameCanvas.getLabel(129).toCharArray());

					MainGameCanvas.fontMap.wrapText(msg, width);
					MainGameCanvas.textPanel.setSize(width, MainGameCanvas.screenHeight - 64);
					MainGameCanvas.textPanel.setPosition(32, 32);
					ListPanel menu3 = MainGameCanvas.textPanel;
					menu3.visible = true;
					GameProgress.setPaused(false);
					MainGameCanvas.setSoftkeys(-1, -1);
					break;
				}

				// One-shot state: it sets a 15 s game timer, a 3 s intro timer and busy, then pops
				// right away, so the loop enters the stacked state in the same call. A return
				// state must be pushed before entering it.
				case STATE_READY_TIMED:
					GameProgress.timer = Device.nowMillis() + 15000L;
					GameProgress.introFlag = true;
					GameProgress.introTimer = System.currentTimeMillis() + 3000L;
					GameProgress.busy = true;
					Device.setFlag(true);
					popState();
					break;

				// Same one-shot pop as the timed variant, without the game timer, after marking a
				// 175 by 70 strip at the bottom for redraw.
				case STATE_READY_BEGIN:
					DirtyRegions.addFillRect(0, Device.height - 70, 175, 70);
					GameProgress.introFlag = true;
					GameProgress.introTimer = System.currentTimeMillis() + 3000L;
					GameProgress.busy = true;
					Device.setFlag(true);
					popState();
					break;

				case STATE_DIALOG:
					if (DialogState.active && !Device.getFlag()) {
						Device.setFlag(true);
					}
					break;

				case STATE_MAP_INIT:
					prepareLevelSelect();
					break;

				case STATE_MAP_SCROLL:
					setScrollTarget();
					break;

				case STATE_LEVEL_SELECT:
					// First reveal step happens 200 ms after entry; the cursor starts on the
					// current column.
					nextAdvanceTime = System.currentTimeMillis() + 200L;
					levelCursor = GameProgress.cursorCol;
					break;

				case STATE_LEVEL_INFO_INIT: {
					selectedLevel = GameProgress.nextLevel;
					LevelData.showLabels = false;

					// Level labels are shown only when the level is unlocked and can be afforded.
					if (LevelData.isUnlocked(selectedLevel) && LevelData.canAffordLevel(selectedLevel)) {
						LevelData.showLabels = true;
					}

					String[] modeText = LevelData.loadMenuLabels();
					selectedSlot = 1;
					LevelData.updateHud(selectedLevel);

					// An empty (non-null) player label falls back to the short defaults.
					if (playerLabel != null && playerLabel.length() == 0) {
						playerLabel = "P ";
						opponentLabel = "H ";
					}

					DialogState.reset();
					DialogState.show(playerLabel);
					LevelData.loadLevelNames();
					Labels.labelText[0] = LevelData.levelNames[selectedLevel / 10];
					// Example: level 23 gives group 3, position 4, shown as the mode text followed
					// by 3-4.
					Labels.labelText[1] = modeText[3] + " " + (1 + selectedLevel / 10) + "-" + (1 + selectedLevel % 10);
					Labels.labelText[2] = "";
					active = false;
					break;
				}

				case STATE_LEVEL_INFO:
					Music.reset();
					GameProgress.initLevelState();
					DialogState.phase = 0;
					MainGameCanvas.setSoftkeys(3, 2);
					break;

				case STATE_MAP_SCROLL_ALT:
					setScrollTarget();
					break;

				case STATE_RESULTS:
					initResultScreen();
					break;

				// Resets the counting state; the count starts from selectedStage, which
				// setStageTarget left at 0.
				case STATE_SCORE_COUNT:
					active = false;
					countDone = false;
					displayedScore = selectedStage;
					lastScoreTick = Device.nowMillis();
					currentScoreTick = 0L;
					resultPending = false;
					remainingCount = 1;
					if (GameField.isBonusLevel) {
						DialogState.finished = false;
					}
					done = false;
					centerX = (short) (Device.width / 2);
					MainGameCanvas.setSoftkeys(0, 2);
					break;

				default:
					break;
				}
			} while (state != currentState);

			lastState = currentState;
		}

		update();
	}

	/**
	 * Only sets the backdrop substate and shows the text. The caller must switch to STATE_DIALOG
	 * and push the state to return to, since the dialog ends with popState.
	 */
	public static void startDialog(int dialogId, int subStateValue) {
		subState = subStateValue;
		DialogState.show(Resources.getText(dialogId, 0));
	}

	// Game over screen; on confirm resets the level progress.
	// Returns false once confirmed
	private static boolean tickGameOver() {
		DrawUtils.setColor(Screen.surface, 0x2e0000);
		DrawUtils.fillRect(Screen.surface, 0, 0, Device.width, Device.height);
		MenuRenderer.resetPanel();
		MainGameCanvas.textPanel.paintPanel(Device.canvasGraphics, false, true);

		try {
			if (MainGameCanvas.prevMappedKey != -5) {
				return true;
			}
			MainGameCanvas.paused = false;
			MainGameCanvas.languageEnabled[0] = false;
			inputPending = true;
			// Marks levels 1 to 29 as not completed; level 0 keeps its state.
			for (int i = 1; i < 30; i++) {
				LevelData.setLevelCompleted(i, false);
			}

			// Highest level reached, capped to the last record index once it reaches 30 and raised
			// to 0 if negative.
			int cap = GameRecords.highestLevel;
			if (cap >= 30) {
				cap = GameRecords.levelRecords.length - 1;
			}

			int level = Math.max(0, cap);
			// The short value 0xff00 makes record >> 8 read -1, the value that the map and result
			// checks compare against.
			GameRecords.levelRecords[level] = (short) 0xff00;
			levelCursor = 0;
			LevelData.setLevelCompleted(level, true);
			return false;
		} catch (Exception e) {
			MainGameCanvas.lastError = "tick " + e.toString();
			return false;
		}
	}

	private static void prepareLevelSelect() {
		Resources.update();
		// 0x32 is 50, so animFrame is capped at 49.
		if (animFrame >= 0x32) {
			animFrame = 0x31;
		}

		// Scale the map positions to the screen once
		if (!LevelData.dataLoaded) {
			// Rescales map positions from a 240 by 320 layout to 176 by 220; for example, x 120
			// becomes 88 and y 160 becomes 110. The dataLoaded flag keeps repeated visits from
			// scaling twice.
			for (int i = 0; i < LevelData.levelXs.length; i++) {
				LevelData.levelXs[i] = (short) (176 * LevelData.levelXs[i] / 240);
				LevelData.levelYs[i] = (short) (220 * LevelData.levelYs[i] / 320);
			}
			LevelData.dataLoaded = true;
		}

		DrawUtils.setClipRect(Screen.surface, 0, 0, Device.width, Device.height);
		DrawUtils.setColorRgb(Screen.surface, 0, 0, 0);

		if (LevelData.isLocked(0)) {
			LevelData.setLevelCompleted(0, true);
		}

		// Without a save the opening dialog branch is taken and the scroll values are left for
		// setScrollTarget. With a save, fast mode picks branch 1 and anything else picks branch 2,
		// both with no scroll.
		if (!GameRecords.hasSave) {
			subStep = 0;
			return;
		}

		if (GameProgress.fastMode) {
			subStep = 1;
		} else {
			subStep = 2;
		}

		scrollOffset = 0;
		scrollTarget = 0;
	}

	/**
	 * Sets up the scroll for the current subStep. In step 0 the offset starts at 100 without a
	 * save (60 frames of scroll) or at 40 with one (none). Step 1 records that a save exists,
	 * writes it, and scrolls back to 0. Step 2 snaps to the target.
	 */
	private static void setScrollTarget() {
		switch (subStep) {
		case 0:
			if (!GameRecords.hasSave) {
				scrollOffset = 100;
			} else {
				scrollOffset = 40;
			}
			scrollTarget = 40;
			break;

		case 1:
			GameRecords.hasSave = true;
			GameRecords.saveRecords();
			scrollTarget = 0;
			break;

		case 2:
			scrollOffset = scrollTarget;
			break;

		default:
			break;
		}

		DialogState.hasMore = true;
	}

	// Level select map: moves the cursor and draws the map.
	// Returns false when a playable level has been chosen
	private static boolean tickLevelSelect() {
		if (!SoundPlayer.isTrackPlaying()) {
			SoundPlayer.startTrack(0, -1);
		}

		try {
			// Sleeps 100 ms per call, which keeps the map loop under ten frames a second; an
			// interruption is only recorded in lastError.
			Thread.sleep(100L);
			Thread.yield();
		} catch (Exception e) {
			MainGameCanvas.lastError = "stateLevelSelectMap_Tick " + e.toString();
		}

		// Key codes -4 or -1 move forward onto the next level if it is unlocked. The cursor is
		// clamped to the last level and steps back if it landed on a locked one.
		if (MainGameCanvas.prevMappedKey == -4 || MainGameCanvas.prevMappedKey == -1) {
			MainGameCanvas.animFrame = 0;

			if (!LevelData.isLocked(levelCursor + 1)) {
				levelCursor++;
			}
			if (levelCursor > LevelData.levelStates.length - 1) {
				levelCursor = LevelData.levelStates.length - 1;
			}
			if (LevelData.isLocked(levelCursor)) {
				levelCursor--;
			}

			if (levelCursor % 6 == 5) {
				GameField.isBonusLevel = true;
			}
		}
		// Key codes -3 or -2 move back, but not below 0 and not onto a locked level.
		if (MainGameCanvas.prevMappedKey == -3 || MainGameCanvas.prevMappedKey == -2) {
			MainGameCanvas.animFrame = 0;
			if (levelCursor > 0 && !LevelData.isLocked(levelCursor - 1)) {
				levelCursor--;
			}
		}

		if (MainGameCanvas.prevMappedKey == -5) {
			DrawUtils.setClipRect(Screen.surface, 0, 0, MainGameCanvas.screenWidth, MainGameCanvas.screenHeight);
			MainGameCanvas.animFrame = 0;

			// Key code -5 keeps the map running for an unlocked level above 0 whose record high
			// byte is not -1. Level 0, a locked level, or a record reading -1 returns false and
			// leads to level info.
			if (levelCursor > 0 && LevelData.isUnlocked(levelCursor)
					&& GameRecords.levelRecords[levelCursor] >> 8 != -1) {
				return true;
			} else {
				GameProgress.cursorCol = levelCursor;
				MenuRenderer.drawPanel(LevelData.levelCount, -1);
				return false;
			}
		}

		MenuRenderer.drawPanel(LevelData.levelCount, levelCursor);

		int recordTotal = GameRecords.getRecordCount();
		int levelLimit = LevelData.nextUnlockCost(levelCursor);

		// Shows the record count over the cost of the next unlock, beside the star icon.
		MainGameCanvas.fontMap.drawText(Screen.surface, MainGameCanvas.fontMap.toCharIndices("" + recordTotal + "/" + levelLimit), 22,
				2, true);

		DrawUtils.drawImage(Screen.surface, Resources.starIcon, 2, 4);

		// Reveal the unlocked levels one by one
		if (LevelData.levelCount <= GameRecords.unlockedMax && nextAdvanceTime < System.currentTimeMillis()) {
			LevelData.levelCount++;
			nextAdvanceTime = System.currentTimeMillis() + 200L;
		}
		if (levelCursor > LevelData.levelCount) {
			LevelData.levelCount = levelCursor;
		}

		int cursorSize = Resources.headImage.getHeight();

		// Blinking cursor
		int phase = (int) (System.currentTimeMillis() / 100L & 3L);
		switch (phase) {
		case 0:
			DrawUtils.drawImage(Screen.surface, Resources.headImage,
					LevelData.levelXs[levelCursor] - (cursorSize >> 1) + MenuRenderer.panelX,
					LevelData.levelYs[levelCursor] - (cursorSize >> 1) + MenuRenderer.panelY);
			break;
		default:
			break;
		}

		// Every sixth map index, such as 5, 11 and 17, is treated as a bonus level.
		if (levelCursor % 6 == 5) {
			GameField.isBonusLevel = true;
		} else {
			GameField.isBonusLevel = false;
		}
		return true;
	}

	/**
	 * Keeps only idx as the record index for the score screen and restarts the count at 0.
	 */
	private static void setStageTarget(int unused1, int unused2, int idx, int unused3) {
		selectedStage = 0;
		stageTarget = idx;
	}

	// Returns false when the score screen is left
	private static boolean tickScoreCount() {
		DrawUtils.setColor(Screen.surface, 0x2e0000);
		DrawUtils.setClipRect(Screen.surface, 0, 0, MainGameCanvas.screenWidth, MainGameCanvas.screenHeight);
		DrawUtils.fillRect(Screen.surface, 0, 0, Device.width, Device.height);
		MenuRenderer.resetPanel();

		Device.setFlag(false);
		Labels.labelTexts[1] = MainGameCanvas.fontMap.decodeString(111);

		// At most once every 20 ms the shown score gains 123 plus 5 percent of the remaining gap,
		// clamped to the total. Example: total 1000 from 0 gives 123, then 123 + 877 * 5 / 100 =
		// 166.
		if (displayedScore < GameRecords.totalScore) {
			currentScoreTick = Device.nowMillis();
			if (currentScoreTick - lastScoreTick > 20L) {
				lastScoreTick = currentScoreTick;
				displayedScore += 123;
				displayedScore = displayedScore + (GameRecords.totalScore - displayedScore) * 5 / 100;

				if (displayedScore > GameRecords.totalScore) {
					displayedScore = GameRecords.totalScore;
				}
			}

			if (displayedScore == GameRecords.totalScore) {
				countDone = true;
				lastScoreTick = Device.nowMillis();
			}
		}

		// Centres a 209-pixel-tall layout vertically; on a 220-pixel screen the title sits at y
		// 39.
		int textY = 34 + (Device.height - 209) / 2;
		int lineH = MainGameCanvas.fontMap.lineHeight + 2;

		MainGameCanvas.fontMap.drawTextAligned(GameProgress.graphics, MainGameCanvas.fontMap.toCharIndices(Labels.labelTexts[1]), 0, textY,
				MainGameCanvas.screenWidth, false);

		int scoreY = textY + (lineH + 4);
		scoreText = Integer.toString(displayedScore);

		MainGameCanvas.fontMap.drawTextAligned(GameProgress.graphics, MainGameCanvas.fontMap.toCharIndices(scoreText), 0, scoreY,
				MainGameCanvas.screenWidth, false);

		if (stageTarget >= 0) {
			// Bonus levels draw icon frame 0, plus frame 2 when the record's high byte is
			// positive. Normal levels draw frame 1 and each star whose mask bit is set in the
			// record, cut from one third of barImage.
			if (GameField.isBonusLevel) {
				int iconW = DrawUtils.imageWidth(Resources.iconImage);
				int iconX = centerX - (iconW >> 1);
				int iconY = 91 + (MainGameCanvas.screenHeight - 209 >> 1);

				Resources.drawIcon(GameProgress.graphics, iconX, iconY, 0);

				if (GameRecords.levelRecords[stageTarget] >> 8 > 0) {
					Resources.drawIcon(GameProgress.graphics, iconX, iconY, 2);
				}
			} else {
				int iconW = DrawUtils.imageWidth(Resources.iconImage);
				int iconX = centerX - (iconW >> 1);
				int iconY = 91 + (Device.height - 209) / 2;

				Resources.drawIcon(GameProgress.graphics, iconX, iconY, 1);

				if (stageTarget >= 0) {
					int starW = Resources.barImage.getWidth() / 3;
					int starH = Resources.barImage.getHeight();

					for (int i = 0; i < 3; i++) {
						if ((GameRecords.levelRecords[Labels.labelIndex] & GameProgress.bonusMasks[i]) > 0) {
							DrawUtils.drawImageRegion(GameProgress.graphics, Resources.barImage,
									iconX + StarLayout.offsetsA[i], iconY + StarLayout.offsetsB[i], i * starW, 0,
									starW, starH);
						}
					}
				}
			}
		}

		// Key code -5 or the left softkey leaves the score screen.
		if (MainGameCanvas.prevMappedKey == -5 || MainGameCanvas.isLeftSoftkeyPressed()) {
			MainGameCanvas.setSoftkeys(-1, 2);
			return false;
		}

		remainingCount = DialogState.updateAndDraw();

		if (DialogState.activeType != 0) {
			int barType = DialogState.activeType;

			if (DialogState.showingText) {
				// Row of remaining lives, squeezed into five icon widths (8.8 fixed point)
				int fillWidth = Resources.cursorImage.getWidth() * 5 << 8;
				int barX;
				if (barType == 2) {
					// Slot 2 is drawn against the right edge and other slots at x 1.
					barX = Device.width - (fillWidth >> 8);
				} else {
					barX = 1;
				}

				int barY = DialogState.listY - Resources.cursorImage.getHeight();
				int subPx = 0;
				int stepPx = fillWidth / GameProgress.slotValues[DialogState.activeType];
				int maxStep = Resources.cursorImage.getWidth() << 8;

				if (stepPx > maxStep) {
					stepPx = maxStep;
				}

				for (int i = 0; i < GameProgress.slotValues[DialogState.activeType]; i++) {
					DrawUtils.drawImage(Screen.surface, Resources.cursorImage, barX + (subPx >> 8), barY + 4);
					subPx += stepPx;
				}
			}
		}

		if (!active) {
			return true;
		}
		return false;
	}

	/**
	 * Entry step of the results screen: banks scoreStep into scoreBase, caps the score at 14 and
	 * stores it in the active slot. It also sets hasPending when any star target is within the
	 * banked score.
	 */
	private static void initResultScreen() {
		ListPanel menu = MainGameCanvas.textPanel;
		menu.visible = false;

		Resources.imageA = null;
		Resources.imageB = null;
		Resources.imageC = null;
		Resources.imageD = null;

		GameProgress.scoreBase += GameProgress.scoreStep;

		if (GameProgress.scoreValue > 14) {
			GameProgress.scoreValue = 14;
		}

		GameProgress.slotValues[Screen.activeSlot] = GameProgress.scoreValue;
		GameProgress.hasPending = false;

		for (int i = 0; i < 3; i++) {
			GameProgress.hasPending |= GameRecords.starTargets[i] <= GameProgress.scoreBase;
		}

		Labels.levelIndex = GameField.levelSeed;
		Labels.rowSeed = GameProgress.paddleSeed;
		Labels.recordTotal = GameRecords.recordCount;
		Labels.recordIdx = GameRecords.recordIndex;
		Labels.scoreDisplay = GameProgress.scoreStep;
		Labels.panelX = (Device.width - 163) / 2;
		Labels.panelY = (Device.height - 209) / 2;

		Labels.labelText[0] = Labels.labelTexts[0];
		Labels.labelText[1] = "" + Labels.scoreDisplay;

		Labels.targetValues[2] = Labels.targetValues[1] = Labels.targetValues[0] = 0;
		Labels.labelValues[2] = Labels.labelValues[1] = Labels.labelValues[0] = 0;

		// Source values indexed 0 to 3: row seed, record count, record index and score.
		Labels.valueCache[0] = Labels.rowSeed;
		Labels.valueCache[1] = Labels.recordTotal;
		Labels.valueCache[2] = Labels.recordIdx;
		Labels.valueCache[3] = Labels.scoreDisplay;

		// Each of the three rows shows the value its level flag selects
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 3; j++) {
				if (LevelData.levelFlags[Labels.levelIndex][j] == i) {
					Labels.targetValues[j] = Labels.valueCache[i];
				}
			}
		}

		DialogState.reset();
		Labels.matchCount = 0;

		// matchCount is how many of the three rows reach the level's point threshold.
		for (int i = 0; i < 3; i++) {
			if (Labels.targetValues[i] >= LevelData.levelPoints[Labels.levelIndex][i]) {
				Labels.matchCount++;
			}
		}

		int stars = Labels.matchCount;
		int unlocks = stars;

		// Store the new star count and unlock one level per newly earned star
		if (GameRecords.levelRecords[GameProgress.cursorCol] >> 8 < stars) {
			if (GameRecords.levelRecords[GameProgress.cursorCol] >> 8 > 0) {
				int existing = GameRecords.levelRecords[GameProgress.cursorCol] >> 8;
				unlocks = stars - existing;
			}

			GameRecords.levelRecords[GameProgress.cursorCol] = (short) ((stars << 8)
					+ (GameRecords.levelRecords[GameProgress.cursorCol] & 0xff));

			// Unlocks the next locked levels while unlocks remain, raising unlockedMax. It stops
			// at the first unlocked level whose record high byte is -1.
			for (int i = GameProgress.cursorCol + 1; i < LevelData.levelStates.length; i++) {
				if (unlocks > 0 && LevelData.isLocked(i)) {
					LevelData.setLevelCompleted(i, true);
					GameRecords.unlockedMax = i;
					unlocks--;
				}

				if (LevelData.isUnlocked(i) && GameRecords.levelRecords[i] >> 8 == -1) {
					break;
				}
			}
		}

		Labels.titleText = Resources.getText(22, 0);
		DrawUtils.setColor(GameProgress.graphics, 0x2e0000);
		DrawUtils.setClipRect(GameProgress.graphics, 0, 0, Device.width, Device.height);
		DrawUtils.fillRect(GameProgress.graphics, 0, 0, Device.width, Device.height);

		// An uncleared normal level or a bonus level pops here during entry, so runStateMachine
		// moves on to the stacked state before the results update runs.
		if (GameProgress.phaseFlag > 0 || GameField.isBonusLevel) {
			popState();
		}

		DialogState.finished = false;
		GameRecords.saveRecords();
		DialogState.showingText = true;

		ListPanel menu2 = MainGameCanvas.textPanel;
		if (menu2.visible) {
			MainGameCanvas.setSoftkeys(-1, 2);
		} else {
			MainGameCanvas.setSoftkeys(0, 2);
		}
	}
}
