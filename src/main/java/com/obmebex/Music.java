/*
 * Runs one roaming character as a state machine kept entirely in static fields. State 0 waits
 * offscreen, 3 appears with a wavy line-by-line effect during a countdown, 1 idles and picks a new
 * destination, 2 glides linearly towards it, and 4 is a stun after a hit. reset sets speed, attack
 * rate, attack kind and the cell value it drops from EasingTable.bonusIndex; update advances the
 * state once per call, draw queues the current frame through Background2, and tryHit tests a tap
 * against the position. While idling or moving it throws items through Settings.spawnItem, and
 * when choosing a destination it may write into EasingTable's board cells.
 */
package com.obmebex;

public final class Music {
   private static int moveDuration;
   private static int frame;
   private static int facing;
   private static int frameOffset;
   public static int posX;
   public static int posY;
   private static int startX;
   private static int startY;
   private static int destX;
   private static int destY;
   private static int state;
   public static int lives;
   private static short placeValue;
   private static short kind;
   public static boolean active;
   public static long nextTime;
   private static long nextAttack;
   private static long attackInterval;
   private static long startTime;
   public static boolean finished;
   private static byte[] placeTable;
   private static byte[] kindTable;
   private static short[][] attackPatterns;
   private static int countdown;
   private static int countdownTicks;
   private static int[] spriteMap;

   public static void reset(boolean useDifficulty) {
      finished = false;
      lives = 5;
      frame = 0;
      state = 0;
      facing = 0;
      active = true;
      kind = 0;
      placeValue = 1;
      moveDuration = 2000;
      startTime = 0L;
      if(useDifficulty) {
         nextTime = Clock.nowMillis() + 100000L;
         // A higher bonusIndex gives faster movement and more frequent attacks. For bonusIndex 2,
         // moveDuration is 1000 + 3 * 200 = 1600 ms and attackInterval is 800 + 3 * 300 = 1700 ms.
         moveDuration = 1000 + (5 - EasingTable.bonusIndex) * 200;
         attackInterval = 800 + (5 - EasingTable.bonusIndex) * 300;
         // kindTable and placeTable have five entries, so bonusIndex must lie in 0..4 here.
         kind = kindTable[EasingTable.bonusIndex];
         placeValue = placeTable[EasingTable.bonusIndex];
      } else {
         nextTime = Clock.nowMillis() + 100000L;
      }

   }

   public static boolean tryHit(int x, int y) {
      // Hits are ignored while inactive, appearing (state 3) or already stunned (state 4); state 0
      // is excluded by the distance test below.
      if(!active || state == 3 || state == 4) {
         return false;
      } else if(Math.abs(x - posX) < GameView.frameWidth / 3 && Math.abs(y - posY) < GameView.frameHeight / 3 && state != 0) {
         // In a bonus round a hit stuns instead of scoring. finished is set when this hit will
         // cost the last life, which update removes when the 2 s stun ends.
         if(EasingTable.bonusRound) {
            state = 4;
            nextTime = Clock.nowMillis() + 2000L;
            if(lives <= 1) {
               finished = true;
            }
         } else {
            long bonus;
            // bonus drops by one per 300 ms since startTime, with a floor of 10. A hit 5000 ms
            // after startTime gives (14000 - 5000) / 300 = 30, worth 1500 points; any hit after
            // about 11 s gives 10, worth 500.
            if((bonus = (14000L - (Clock.nowMillis() - startTime)) / 300L) < 10L) {
               bonus = 10L;
            }

            if(bonus <= 100L) {
               LevelState.score = (int)(LevelState.score + bonus * 50L);
               Sprites.spawnText((new StringBuffer()).append("").append((int)(bonus * 50L)).toString(), x, y);
            }

            // Outside the bonus round a single hit removes the character until the next reset.
            active = false;
         }

         return true;
      } else {
         return false;
      }
   }

   public static void update() {
      try {
         if(!active) {
            return;
         }

         long now = Clock.nowMillis();
         // Only kinds 1 and 2 attack, and only while idling or moving. The item type comes from
         // attackPatterns[kind], picked by randomValue() modulo the row length.
         if(kind > 0 && (state == 1 || state == 2) && nextAttack < now) {
            nextAttack = now + attackInterval;
            Settings.spawnItem(posX, posY, attackPatterns[kind][Clock.randomValue() % attackPatterns[kind].length]);
         }

         // the new frame is stored at the end; checks on "frame" below see the previous one
         int currentFrame = frame;
         if(state == 0) {
            // Held one frame width left of the origin, so it stays offscreen while waiting.
            posX = -GameView.frameWidth;
            if(nextTime < now) {
               // With no cells left, the next check is pushed about 100 s ahead instead of
               // appearing.
               if(!EasingTable.hasRemainingCells()) {
                  nextTime = now + 99999L;
               } else {
                  countdown = 20;
                  countdownTicks = 0;
                  state = 3;
                  frameOffset = 0;
                  facing = 2;
                  // Appears centred in a 350 pixel span, a third of the way down the screen, with
                  // its destination set to that position.
                  posX = (350 - GameView.frameWidth / 2) / 2;
                  posY = Clock.height / 3;
                  destX = posX;
                  destY = posY;
               }
            }
         } else if(state == 1) {
            // startTime is taken on the first idle update after a reset, and tryHit measures the
            // score bonus from it.
            if(startTime == 0L) {
               startTime = now;
            }

            if(nextTime < now) {
               // A non-zero placeValue is written into the empty layer-0 cell under the character.
               // Columns are 27 pixels wide from x 23, and rows are 22 pixels tall from y 56,
               // shifted down one. For posX 104 and posY 100 this gives column 3, row 3 and index
               // 36. Java division truncates toward zero, so positions up to 26 pixels left of x
               // 23 still give column 0.
               if(placeValue > 0) {
                  int column = (posX - 23) / 27;
                  int row = (posY - 56) / 22;
                  ++row;
                  if(column >= 0 && column < 11 && row >= 0 && row < 9 && EasingTable.cellLayers[0][row * 11 + column] == 0) {
                     EasingTable.cellLayers[0][row * 11 + column] = placeValue;
                     EasingTable.dirtyColumns[column] = true;
                  }
               }

               // nextTime now marks the start of the glide that state 2 interpolates over.
               nextTime = now;
               startX = posX;
               startY = posY;
               // destX is offset from x 23 by half a frame plus randomValue() modulo (306 -
               // frameWidth). destY is offset from y 56 by half a frame plus randomValue() modulo
               // 211.
               destX = 23 + GameView.frameWidth / 2 + Clock.randomValue() % (306 - GameView.frameWidth);
               destY = 56 + GameView.frameHeight / 2 + Clock.randomValue() % 211;
            }

            // phase cycles 0..7 every 200 ms. While facing is 0 or 1, frameOffset makes the fold
            // below give frame 0 or 3. Once facing is 2 the offset is frozen, and frames run
            // 0,1,2,3,3,2,1,0 from there.
            int phase = (int)(Clock.nowMillis() / 200L % 8L);
            if(facing == 0) {
               frameOffset = -phase;
            }

            if(facing == 1) {
               frameOffset = 4 - phase;
            }

            currentFrame = phase + frameOffset;
            if(currentFrame < 0) {
               currentFrame += 8;
            }

            if(currentFrame >= 8) {
               currentFrame -= 8;
            }

            if(currentFrame >= 4) {
               currentFrame = 7 - currentFrame;
            }

            facing = 2;
            // A glide starts only once the previous frame faces the destination: frame 3 for a
            // target to the right, frame 0 for one to the left. Until then, while nextTime is
            // past, each update in a later millisecond picks a new destination and may place
            // another cell.
            if(destX > posX && frame == 3) {
               state = 2;
            }

            if(destX < posX && frame == 0) {
               state = 2;
            }
         } else if(state == 2) {
            // elapsed counts from the moment the destination was chosen and is capped at
            // moveDuration, so the position ends exactly on the destination.
            int elapsed = (int)(now - nextTime);
            if(elapsed > moveDuration) {
               elapsed = moveDuration;
            }

            // Linear interpolation: with startX 100, destX 300, moveDuration 2000 and elapsed 500,
            // posX = 100 + 200 * 500 / 2000 = 150.
            posX = startX + (destX - startX) * elapsed / moveDuration;
            posY = startY + (destY - startY) * elapsed / moveDuration;
            if(posX == destX && posY == destY) {
               state = 1;
               // After arriving, it idles for at least 500 ms plus five times randomValue() before
               // choosing again.
               nextTime = now + 500L + Clock.randomValue() * 5;
            }

            // facing is chosen on the first moving update of each glide: 0 when heading left, 1
            // otherwise. State 1 sets it back to 2.
            if(facing == 2) {
               if(posX > destX) {
                  facing = 0;
               } else {
                  facing = 1;
               }
            }

            currentFrame = (int)(Clock.nowMillis() / 100L % 4L);
         } else if(state == 3) {
            // countdownTicks grows by 2 per update, and countdown drops by one per update only
            // once the ticks pass 80. From 20 and 0, countdown reaches 0 on update 60, and the
            // character turns idle on update 61.
            if(countdown <= 0) {
               state = 1;
               // On levels 0 and 1, outside bonus mode and with dialogs enabled, the end of the
               // countdown also shows a message and pushes states on GameStateMachine.
               if(EasingTable.levelNumber < 2 && !LevelState.bonusMode && DialogBox.enabled) {
                  if(EasingTable.levelNumber == 0) {
                     GameStateMachine.showMessage(7, 1);
                  } else {
                     GameStateMachine.showMessage(10, 1);
                  }

                  LevelState.showTimedMessage(0);
                  GameStateMachine.setPendingState(1792);
                  GameStateMachine.pushCurrentState();
                  GameStateMachine.pushState(1284);
               }
            }

            countdownTicks += 2;
            if(countdownTicks > 80 && countdown > 0) {
               --countdown;
            }
         } else if(state == 4) {
            // nextAttack keeps moving forward during the stun, so the next item comes at least
            // attackInterval after the stun ends.
            nextAttack = now + attackInterval;
            if(nextTime < now) {
               state = 1;
               // Each stun costs one life when it ends, and reaching 0 lives removes the
               // character.
               if(lives > 0) {
                  --lives;
               }

               if(lives == 0) {
                  active = false;
               }
            }

            currentFrame = (int)(Clock.nowMillis() / 100L % 2L);
         }

         frame = currentFrame;
      } catch (Exception e) {
         // A failure ends only this update; its text is kept in lastError.
         GameScreen.lastError = (new StringBuffer()).append("genie ").append(e.toString()).toString();
      }
   }

   public static void draw() {
      if(active) {
         // spriteMap holds four frames for each facing 0..2, and the sheet is three frames wide.
         // For facing 1 and frame 2, the slot is 6 and the sprite is 2, so the source is column 2,
         // row 0.
         int spriteSlot = (facing << 2) + frame;
         int sprite = spriteMap[spriteSlot];
         int sourceX = sprite % 3 * GameView.frameWidth;
         int sourceY = sprite / 3 * GameView.frameHeight;
         int drawY = posY - 37;
         int offsetX = LevelState.offsetX;
         switch(state) {
         case 1:
         case 2:
         case 4:
            Background2.addImageRegion(GameView.characterImage, posX - 36 + offsetX, drawY, sourceX, sourceY, GameView.frameWidth, GameView.frameHeight);
            break;
         case 3:
            // each line is shifted sideways by the wave table while appearing
            for(int line = 0; line < GameView.frameHeight; ++line) {
               Math.max(countdownTicks - line >> 1, 1);
               // Each one-pixel row is shifted by countdown * (wave - 10) / 20, so the ripple
               // shrinks to nothing as countdown reaches 0.
               int lineX = posX - GameView.frameWidth / 2 + countdown * (LevelState.waveTable[(countdownTicks + line) % LevelState.waveTable.length] - 10) / 20;
               Background2.addImageRegion(GameView.characterImage, offsetX + lineX, drawY + line, sourceX, sourceY + line, GameView.frameWidth, 1);
            }
            break;
         default:
            break;
         }

      }
   }

   /**
    * The first call sets a 15 s deadline and shows a message in mode 0. Every call after the
    * deadline sets unlocked filled cells to -2 and removes one turn and one pickup while coins
    * is positive.
    */
   public static void updateTimer() {
      // A zero deadline means the timer has not started yet.
      if(LevelState.timerDeadline == 0L) {
         if(EasingTable.levelNumber == 0 && !LevelState.bonusMode && DialogBox.enabled) {
            GameStateMachine.showMessage(35, 1);
            GameStateMachine.pushCurrentState();
            GameStateMachine.pushState(1283);
            GameStateMachine.setPendingState(1792);
            Background2.addFillRect(0, 0, Clock.width, Clock.height);
            LevelState.timedMessageActive = false;
            LevelState.messageVisible = true;
            Clock.setPaused(false);
         }

         LevelState.timerDeadline = Clock.nowMillis() + 15000L;
      } else if(LevelState.timerDeadline < Clock.nowMillis()) {
         for(int cell = 0; cell < 154; ++cell) {
            // The low five bits of a cell give the type tested by isMatchedType; only positive
            // cells are considered.
            if(EasingTable.cellLayers[0][cell] > 0 && !EasingTable.isMatchedType(EasingTable.cellLayers[0][cell] & 31)) {
               EasingTable.revealCell(-2, cell);
            }
         }

         if(LevelState.coins > 0) {
            --LevelState.coins;
            --Progress.coinCount;
         }
      }

   }

   static {
      moveDuration = 2000;
      // reset indexes placeTable and kindTable by EasingTable.bonusIndex. attackPatterns is
      // indexed by kind, and its empty row belongs to kind 0, which never attacks.
      placeTable = new byte[]{0, 0, 1, 1, 1};
      kindTable = new byte[]{0, 1, 1, 2, 2};
      attackPatterns = new short[][]{new short[0], {20, 13, 14, 18}, {17, 12, 19, 15, 18}};
      // Four entries for each facing value, in the order 0, 1, 2.
      spriteMap = new int[]{6, 7, 8, 9, 0, 1, 2, 3, 6, 4, 5, 3};
   }
}
