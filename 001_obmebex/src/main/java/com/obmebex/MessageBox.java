package com.obmebex;

public final class MessageBox {
   public static int halfBoxHeight = 0;
   public static boolean enabled = true;
   private static boolean isLiteral = false;
   private static boolean savedLiteral = false;
   private static String text;
   public static int activeKind = 0;
   public static int pending = 0;
   public static boolean textReady = false;
   public static int progress = 0;
   public static int boxY = 100;
   private static int boxHeight = 100;
   public static boolean ready = false;
   public static boolean hasFrame = false;
   private static int[] xOffsets = new int[]{-77, 320, -74};
   private static int[] panelXOffsets = new int[]{62, 102, 62};

   public static void reset() {
      text = null;
      activeKind = 0;
      pending = 0;
      textReady = false;
      progress = 0;
      isLiteral = false;
      savedLiteral = false;
   }

   public static void show(String message) {
      FontMap.lineIndex = 0;
      FontMap.regionIndex = 0;
      int kind = 0;
      if (message == null) {
         kind = 4;
      } else if (message.length() > 1) {
         char prefix = message.charAt(0);
         kind = 3;
         if (prefix == 'P') {
            kind = 1;
         } else if (prefix == 'H') {
            kind = 2;
         }

         message = message.substring(1);
      }

      enqueue(kind, message);
   }

   public static void enqueue(int kind, String message) {
      if (pending != 0 || kind == 4 && activeKind == 0) {
         return;
      }

      pending = kind;
      if (message != null && message.charAt(0) == '$') {
         text = message.substring(1);
         isLiteral = true;
      } else {
         text = message;
         isLiteral = false;
      }

      textReady = false;
   }

   public static int draw() {
      boxHeight = GameAssets.logoImage.getHeight();
      boxY = GameScreen.screenHeight - boxHeight;
      if (activeKind == 0 && pending == 0) {
         return 0;
      }

      if (activeKind != 0 && pending != 0) {
         progress -= 2;
         if (progress <= 0) {
            activeKind = 0;
            progress = 0;
            if (pending == 4) {
               pending = 0;
               return 0;
            }
         }
      }

      textReady = progress == 19;
      if (activeKind == 0 && pending != 0) {
         if (progress < 19) {
            progress += 2;
            if (progress > 19) {
               progress = 19;
            }
         } else {
            activeKind = pending;
            savedLiteral = isLiteral;
            isLiteral = false;
            pending = 0;
         }
      }

      boolean literal = savedLiteral;
      int kind = activeKind;
      if (activeKind == 0) {
         kind = pending;
         literal = isLiteral;
      }

      DrawUtils.setClip(GameTimer.graphics, 0, 0, GameTimer.screenWidth, GameTimer.screenHeight);
      int targetX = 0;
      if (kind == 2) {
         targetX = 230;
      }

      int drawY = GameScreen.screenHeight - GameAssets.logoImage.getHeight();
      int slot = kind - 1;
      if (textReady) {
         if (text == null) {
            return 1;
         }

         if (text.length() == 0) {
            return 1;
         }

         if (GameFlow.lastState == 1797) {
            LevelData.updateTitle(GameFlow.selectedLevel);
            if (activeKind == 2) {
               text = GameFlow.subtitleText;
            } else {
               text = GameFlow.titleText;
            }
         } else {
            text = GameAssets.getCurrentText();
         }

         text = text.substring(1);
         if (text != null && text.charAt(0) == '$') {
            text = text.substring(1);
         }

         FontMap.clearLines();
         FontMap font = GameScreen.fontMap;
         char[] chars = GameScreen.fontMap.encode(text);
         int maxWidth = 150;
         try {
            if (FontMap.lines == null) {
               if (chars == null) {
                  FontMap.lines = new char[1][];
               } else {
                  int pass = 0;
                  int length = chars.length;
                  // the first pass counts the wrapped lines, the second one copies them
                  while (pass < 2) {
                     int forcedBreak = -1;
                     int lastBreak = -1;
                     int lineStart = 0;
                     int lineWidth = 0;
                     int pos = 0;
                     int lineCount = 0;
                     for (; pos < length; pos++) {
                        char ch = chars[pos];
                        if (ch == '\0') {
                           lastBreak = pos;
                        }

                        if (ch == '\u0001') {
                           forcedBreak = 1;
                        }

                        int charWidth = font.charWidth(ch);
                        if (forcedBreak == 1) {
                           lineWidth = maxWidth;
                           lastBreak = -1;
                        }

                        if ((lineWidth += charWidth) + charWidth >= maxWidth - charWidth - 1) {
                           if (lastBreak != -1) {
                              if (pass == 1) {
                                 FontMap.lines[lineCount] = new char[lastBreak - lineStart];
                                 for (int copy = 0; copy < lastBreak - lineStart; copy++) {
                                    FontMap.lines[lineCount][copy] = chars[lineStart + copy];
                                 }
                              }

                              lineCount++;
                              pos = lineStart = lastBreak + 1;
                              lastBreak = -1;
                           } else {
                              if (pass == 1) {
                                 FontMap.lines[lineCount] = new char[pos - lineStart];
                                 for (int copy = 0; copy < pos - lineStart; copy++) {
                                    FontMap.lines[lineCount][copy] = chars[lineStart + copy];
                                 }
                              }

                              lineCount++;
                              if (forcedBreak == 1) {
                                 forcedBreak = -1;
                                 lineStart = pos + 1;
                              } else {
                                 lineStart = pos;
                              }
                           }

                           lineWidth = 0;
                        }
                     }

                     if (lineStart < pos) {
                        if (pass == 1) {
                           FontMap.lines[lineCount] = new char[pos - lineStart];
                           for (int copy = 0; copy < pos - lineStart; copy++) {
                              FontMap.lines[lineCount][copy] = chars[lineStart + copy];
                           }
                        }

                        lineCount++;
                     }

                     if (++pass == 1) {
                        FontMap.lines = new char[lineCount][];
                     }
                  }
               }
            }
         } catch (Exception e) {
            GameScreen.errorText = new StringBuffer().append("createStringRegionBB ").append(e.toString()).toString();
         }

         GameScreen.textPanel.visible = true;
         GameScreen.textPanel.setCenter(panelXOffsets[slot] + (activeKind == 2 ? -16 : 16), boxY);
         GameScreen.textPanel.setSize(150, boxHeight - 20);
         GameScreen.textPanel.paint(GameTimer.graphics, false, hasFrame);
      }

      int halfWidth = GameAssets.logoImage.getWidth() >> 1;
      int startX;
      int offsetX;
      if (slot != 0) {
         startX = xOffsets[slot];
         offsetX = Board.sineTable[progress] * (targetX - startX) / 100;
         DrawUtils.drawImageRegion(GameState.backGraphics, GameAssets.logoImage, startX + offsetX, drawY, halfWidth, literal ? GameAssets.logoImage.getHeight() >> 1 : 0, halfWidth, boxHeight);
      } else {
         startX = xOffsets[slot];
         offsetX = Board.sineTable[progress] * (targetX - startX) / 100;
         DrawUtils.drawImageRegion(GameState.backGraphics, GameAssets.logoImage, startX + offsetX, drawY, 0, literal ? GameAssets.logoImage.getHeight() >> 1 : 0, halfWidth, boxHeight);
      }

      return 1;
   }
}
