/*
 * Simulates up to 20 falling items, coins and power-ups, in parallel arrays where itemType 0 marks
 * a free slot. spawnItem places an item in the first free slot with a random upward throw.
 * updateItems, called once per frame, expires timed effects, moves, bounces and draws every item,
 * and applies any item caught by the paddle. Caught power-ups set itemActive and itemExpiry for
 * their kind, which reset clears along with paddle speed and bonus state. initArrays must run
 * before reset or updateItems, since it allocates itemActive and itemExpiry.
 */
package com.obmebex;

public final class Settings {
   public static boolean[] itemActive;
   private static long[] itemExpiry;
   /**
    * Effect length in ms per power-up kind; on a catch, itemExpiry is set to the current time plus
    * this value.
    */
   private static int[] itemDuration = new int[]{9999999, 9999999, 12000, 15000, 8000, 9999999, 9999999, 9999999, 9999999, 9999999, 2000, 9999999, 9999999, 8000, 9999999, 5000, 9999999, 15000, 10000};
   /**
    * Sheet cell for item types 21 and up, indexed by type - 21; the sheet is nine cells wide and
    * two tall.
    */
   private static int[] spriteIndex = new int[]{1, 6, 8, 3, 4, 5, 7, 0, 2, 16, 11, 13, 17, 9, 15, 10, 12, 14};
   private static int[] itemVx = new int[20];
   private static int[] itemVy = new int[20];
   /**
    * Positions are stored in quarter pixels.
    */
   private static int[] itemX = new int[20];
   private static int[] itemY = new int[20];
   public static int[] itemType = new int[20];
   private static int[] itemAge = new int[20];

   public static void initArrays() {
      itemActive = new boolean[19];
      itemExpiry = new long[19];
   }

   /**
    * If all 20 slots are busy, the item is not spawned.
    */
   public static void spawnItem(int x, int y, int type) {
      for(int slot = 0; slot < 20; ++slot) {
         if(itemType[slot] == 0) {
            itemX[slot] = x << 2;
            itemY[slot] = y << 2;
            // Velocities are in hundredths of a quarter pixel per update. With randomValue() % 5
            // equal to 2, itemVy = 150 * -12 * 146 / 100 + 1 = -2627, a rise of 26 quarter pixels
            // on the first update.
            itemVy[slot] = 150 * (-10 - Clock.randomValue() % 5) * 146 / 100 + 1;
            itemVx[slot] = 150 * (Clock.randomValue() % 10 - 5) * 146 / 100;
            itemType[slot] = type;
            // power-up types are stored shifted by 18
            if(itemType[slot] > 1) {
               itemType[slot] += 18;
            }

            itemAge[slot] = 0;
            break;
         }
      }

   }

   public static void reset() {
      for(int index = 0; index < itemActive.length; ++index) {
         itemActive[index] = false;
         itemExpiry[index] = 0L;
      }

      EasingTable.paddleSpeed = 2;
      LevelState.extraBalls = 0;
      LevelState.bonusActive = false;
   }

   public static int updateItems() {
      int count = 0;
      long now = Clock.nowMillis();

      for(int index = 0; index < itemActive.length; ++index) {
         // Effects whose time has passed are switched off before items are processed.
         if(itemActive[index] && now > itemExpiry[index]) {
            itemActive[index] = false;
         }
      }

      int panelWidth = Utils.imageWidth(GameView.panelImage) / 9;
      int panelHeight = Utils.imageHeight(GameView.panelImage) >> 1;
      int hudWidth = Utils.imageWidth(GameView.hudImage);
      int hudHeight = Utils.imageHeight(GameView.hudImage) / 6;

      for(int slot = 0; slot < 20; ++slot) {
         // The return value counts live items whose type is below 28.
         if(itemType[slot] > 0) {
            if(itemType[slot] < 28) {
               ++count;
            }

            int frame = itemType[slot];
            // Coin types 1..6 use frames 0..5 of the six-row hudImage strip; higher types are
            // drawn from the panel sheet.
            if(itemType[slot] <= 10) {
               --frame;
            }

            int x = itemX[slot] >> 2;
            int y = itemY[slot] >> 2;
            int offsetX = LevelState.offsetX;
            // Hitting either side wall clamps x and reverses the horizontal speed.
            if(x < 23 + offsetX) {
               itemVx[slot] = -itemVx[slot];
               x = offsetX + 23;
            }

            if(x > 329 - panelWidth + offsetX) {
               x = 329 - panelWidth + offsetX;
               itemVx[slot] = -itemVx[slot];
            }

            // While a message is shown, items freeze but are still drawn and can still be caught.
            if(!LevelState.messageVisible) {
               itemX[slot] += itemVx[slot] / 100;
               if(itemVy[slot] < -3503) {
                  itemY[slot] -= 34;
               } else {
                  itemY[slot] += itemVy[slot] / 100;
               }
            }

            // With bit 0 of powerFlags set, a fast-falling item loses 219 of horizontal speed per
            // update.
            if(itemVy[slot] > 1972 && (LevelState.powerFlags & 1) == 1 && !LevelState.messageVisible) {
               if(itemVx[slot] > 0) {
                  itemVx[slot] -= 219;
               }

               if(itemVx[slot] < 0) {
                  itemVx[slot] += 219;
               }
            }

            // Gravity adds 220 per update and stops once the speed is 2191 or more. The speed
            // therefore never exceeds 2410, a fall of 24 quarter pixels per update.
            if(itemVy[slot] < 2191) {
               itemVy[slot] += 220;
            }

            if(frame < 7) {
               Background2.addImageRegion(GameView.hudImage, x, y, 0, frame * hudHeight, hudWidth, hudHeight);
            } else {
               int sprite = spriteIndex[itemType[slot] - 21];
               Background2.addImageRegion(GameView.panelImage, x, y, sprite % 9 * panelWidth, sprite / 9 * panelHeight, panelWidth, panelHeight);
            }

            // Catch test: the item box, panelWidth wide and panelHeight tall, must overlap the
            // paddle's row band and its span centred on getPaddleX.
            if(y + panelHeight > 56 + EasingTable.getPaddleRow() && y < 56 + EasingTable.getPaddleRow() + EasingTable.getPaddleHeight() && x < 23 + EasingTable.getPaddleX() + EasingTable.getPaddleSpan() / 2 && x + panelWidth > 23 + EasingTable.getPaddleX() - EasingTable.getPaddleSpan() / 2) {
               if(itemType[slot] >= 20) {
                  LevelState.messageIndex = itemType[slot] - 20;
                  LevelState.hintUntil = now + 1500L;
                  // For example, kind 4 stays active for 8000 ms, after which the loop at the top
                  // clears it.
                  itemExpiry[LevelState.messageIndex] = now + itemDuration[LevelState.messageIndex];
                  int kind = itemType[slot] - 20;
                  itemActive[kind] = true;
                  switch(kind) {
                  case 1:
                     // Instant kinds act once and clear their own active flag straight away.
                     itemActive[1] = false;
                     if(EasingTable.paddleSpeed < 4) {
                        ++EasingTable.paddleSpeed;
                     }
                     break;
                  case 3:
                     LevelState.tick();
                     break;
                  case 4:
                     EasingTable.nextShotTime = Clock.nowMillis();
                     break;
                  case 5:
                     itemActive[5] = false;
                     EasingTable.decreaseBallSpeed();
                     break;
                  case 6:
                  case 16:
                     // Kinds 6 and 16 cancel each other: catching one while the other is active
                     // clears both.
                     if(itemActive[16] && itemActive[6]) {
                        itemActive[16] = false;
                        itemActive[6] = false;
                     }
                     break;
                  case 7:
                     ++LevelState.ballsLeft;
                     ++LevelState.slotBalls[Display2.currentSlot];
                     itemActive[7] = false;
                     break;
                  case 9:
                     LevelState.bonusActive = true;
                     LevelState.blinkTimer = 30;
                     LevelState.extraBalls = 5;
                     itemActive[9] = false;
                     break;
                  case 11:
                     itemActive[11] = false;
                     if(EasingTable.paddleSpeed > 0) {
                        --EasingTable.paddleSpeed;
                     }
                     break;
                  case 12:
                     itemActive[12] = false;
                     EasingTable.increaseBallSpeed();
                     break;
                  case 14:
                     itemActive[14] = false;
                     LevelState.coins -= 4;
                     if(LevelState.coins < 0) {
                        LevelState.coins = 0;
                     }
                  default:
                     break;
                  }

                  // A caught power-up frees its slot.
                  itemType[slot] = 0;
               } else if(itemType[slot] < 20) {
                  // A caught coin scores 100, adds a coin to both counters and frees its slot.
                  Sprites.spawnText("100", x, y);
                  LevelState.score += 100;
                  ++LevelState.coins;
                  ++Progress.coinCount;
                  itemType[slot] = 0;
               }
            }

            // Items that fall below the screen are freed.
            if(y > Clock.height) {
               itemType[slot] = 0;
            }

            // animate coin frames 1..6
            if(itemType[slot] != 0 && itemType[slot] < 10 && !LevelState.messageVisible) {
               ++itemType[slot];
               if(itemType[slot] > 6) {
                  itemType[slot] = 1;
               }
            }
         }
      }

      return count;
   }
}
