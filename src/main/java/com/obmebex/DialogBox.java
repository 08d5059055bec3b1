/*
 * Runs a single slide-in message bar at the bottom of the screen. showMessage takes a type code
 * from the first character and passes it to beginMessage, which queues it in pendingType.
 * updateAndDraw is called once per frame: it slides any active message out, slides the pending one
 * in, then promotes it to activeType. All state is static and shared, so only one message can wait
 * at a time. Once the bar is fully revealed, the text is fetched again, wrapped into
 * BitmapFont.regions and painted in a panel beside the sliding sprite.
 */
package com.obmebex;

public final class DialogBox {
    public static int timer = 0;
    public static boolean waiting;
    public static boolean enabled = true;

    // Animation states for the message bar slide transitions
    private static boolean flipped;      // text was prefixed with '$': use the lower half of the dialog image
    private static boolean savedFlipped; // flipped state of the active message
    private static String currentText;
    public static int activeType;        // currently displayed state
    public static int pendingType;       // next state to transition to
    public static boolean isFullyShown;  // is the message bar at max reveal stage?
    public static int revealStep;        // step of the reveal (0 to 19)

    /**
     * Passed to the panel's paint call as its shadow flag.
     */
    public static boolean shadow;

    /**
     * Recomputed on every updateAndDraw from the screen height and half the bar image height; the
     * 100 holds only until the first call.
     */
    public static int bottomY = 100;
    private static int boxHeight = 100;

    // Start X of the slide per message type
    private static int[] slideStart = new int[]{-112, 350, -108};
    // Text box X per message type
    private static int[] slideOffsets = new int[]{90, 32, 90};

    /**
     * Returns to the idle state with nothing active or queued; bottomY, boxHeight and shadow keep
     * their values.
     */
    public static void reset() {
        currentText = null;
        activeType = 0;
        pendingType = 0;
        isFullyShown = false;
        revealStep = 0;
        flipped = false;
        savedFlipped = false;
    }

    public static void showMessage(String str) {
        // Text scrolling in BitmapFont restarts on every request, even one that beginMessage then
        // ignores.
        BitmapFont.scrollOffset = 0;
        BitmapFont.scrollSpeed = 0;
        int type = 0;
        
        // A null string becomes type 4, which slides out the active message without showing a new
        // one.
        if (str == null) {
            type = 4;
        } else if (str.length() > 1) {
            char first = str.charAt(0);
            type = 3;
            if (first == 80) {
                type = 1;
            } else if (first == 72) {
                type = 2;
            }
            str = str.substring(1);
        }
        
        beginMessage(type, str);
    }

    public static void beginMessage(int type, String text) {
        // Only one request can be queued: anything arriving while pendingType is set is dropped,
        // and a dismissal (type 4) is ignored when nothing is on screen.
        if (pendingType != 0 || (type == 4 && activeType == 0)) {
            return;
        }
        pendingType = type;
        // A leading '$' is stripped and recorded in flipped, which picks the lower half of the bar
        // image until the message is promoted.
        if (text != null && text.charAt(0) == '$') {
            currentText = text.substring(1);
            flipped = true;
        } else {
            currentText = text;
            flipped = false;
        }
        isFullyShown = false;
    }

    public static int updateAndDraw() {
        // The bar image holds two stacked variants, so one box is half its height; recomputing
        // each frame keeps bottomY in step with the screen height.
        boxHeight = GameView.barImage.getHeight() >> 1;
        bottomY = GameScreen.screenHeight - boxHeight;

        // Idle: nothing is drawn and the call returns 0.
        if (activeType == 0 && pendingType == 0) {
            return 0;
        }
        
        // Slide out the active message while another one waits
        if (activeType != 0 && pendingType != 0) {
            // Slides out two steps per call: from 19 it takes ten calls (17, 15, ..., 1, -1) to
            // reach zero, and only then can the pending message start sliding in.
            revealStep -= 2;
            if (revealStep <= 0) {
                activeType = 0;
                revealStep = 0;
                // A dismissal has nothing to show, so it is consumed here and the bar stays
                // hidden.
                if (pendingType == 4) {
                    pendingType = 0;
                    return 0;
                }
            }
        }
        
        // Computed before this call advances revealStep, so the text appears on the call after the
        // slide reaches 19.
        isFullyShown = (revealStep == 19);
        
        // Show pending type
        if (activeType == 0 && pendingType != 0) {
            // From 0 the steps are 2, 4, ..., 18 and then 19 after clamping, so ten calls reach
            // full reveal; the following call promotes the message and moves its flipped flag into
            // savedFlipped.
            if (revealStep < 19) {
                revealStep += 2;
                if (revealStep > 19) {
                    revealStep = 19;
                }
            } else {
                // Fully revealed
                activeType = pendingType;
                savedFlipped = flipped;
                flipped = false;
                pendingType = 0;
            }
        }
        
        // While a message is only pending, its own type and flipped flag drive the sprite; once it
        // is active, the saved values do.
        boolean useFlipped = savedFlipped;
        int typeIdx = activeType;
        if (typeIdx == 0) {
            typeIdx = pendingType;
            useFlipped = flipped;
        }

        Utils.setClip(Clock.graphics, 0, 0, Clock.width, Clock.height);
        
        // Type 2 slides to x = 150 * 146 / 100 = 219; types 1 and 3 slide to x = 0.
        int targetX = (typeIdx == 2 ? 150 : 0) * 146 / 100;
        
        // Clamped so the sprite never sits above bottomY.
        int drawY = GameScreen.screenHeight - GameView.barImage.getHeight();
        if (drawY < bottomY) {
            drawY = bottomY;
        }
        
        // Maps types 1 to 3 onto indices 0 to 2 of slideStart and slideOffsets.
        int idx = typeIdx - 1;
        
        if (isFullyShown) {
            // With no text the call returns early, skipping both the panel and the sprite.
            if (currentText == null) {
                return 1;
            }
            if (currentText.length() == 0) {
                return 1;
            }
            
            // Fetch the text again from its source
            if (GameStateMachine.currentState == 1797) {
                LevelData.updateHud(GameStateMachine.selectedLevel);
                if (activeType == 2) {
                    currentText = GameStateMachine.subtitleText;
                } else {
                    currentText = GameStateMachine.titleText;
                }
            } else {
                currentText = GameView.getCurrentText();
            }
            
            // Drop the leading marker character, then an optional '$'
            currentText = currentText.substring(1);
            if (currentText != null && currentText.charAt(0) == '$') {
                currentText = currentText.substring(1);
            }
            
            BitmapFont.clearRegions();
            BitmapFont map = GameScreen.fontMap;
            // Wrap width in pixels, matching the panel width set below.
            int maxWidth = 219;
            char[] chunk = map.encode(currentText);
            
            // Wrap the text into lines: the first pass counts them, the second fills them
            try {
                // Wrapping runs only when no regions exist yet.
                if (BitmapFont.regions == null) {
                    if (chunk == null) {
                        // A null encoding gives a single null row.
                        BitmapFont.regions = new char[1][];
                    } else {
                        int pass = 0;
                        // Pass 0 only counts rows in rowIdx, and regions is then sized from that
                        // count; pass 1 repeats the same walk and copies each row's characters.
                        for (int length = chunk.length; pass < 2; pass++) {
                            boolean newLine = false;
                            int breakIdx = -1;
                            int lineStart = 0;
                            int width = 0;
                            int rowIdx = 0;
                            
                            for (int i = 0; i < length; i++) {
                                char char_i = chunk[i];
                                // Code 0 marks a place where a line may break; code 1 forces a
                                // line break.
                                if (char_i == 0) {
                                    breakIdx = i;
                                }
                                if (char_i == 1) {
                                    newLine = true;
                                }
                                int charWidth = map.measureChar(char_i);
                                if (newLine) {
                                    // Setting width to the limit makes the overflow test below
                                    // fire on this character.
                                    width = maxWidth;
                                    breakIdx = -1;
                                }
                                
                                width += charWidth;
                                // Breaks once width plus twice the character width reaches 218;
                                // with 6-pixel characters that is when width reaches 206.
                                if (width + charWidth >= maxWidth - charWidth - 1) {
                                    // With a break point, the row ends just before it and the
                                    // break character is dropped; rewinding i to breakIdx makes
                                    // the loop resume right after it.
                                    if (breakIdx != -1) {
                                        if (pass == 1) {
                                            BitmapFont.regions[rowIdx] = new char[breakIdx - lineStart];
                                            for (int k = 0; k < breakIdx - lineStart; k++) {
                                                BitmapFont.regions[rowIdx][k] = chunk[lineStart + k];
                                            }
                                            rowIdx++;
                                        } else {
                                            rowIdx++;
                                        }
                                        lineStart = breakIdx + 1;
                                        i = breakIdx;
                                        breakIdx = -1;
                                    } else {
                                        // Without a break point, the row ends just before
                                        // character i, which starts the next row unless it is the
                                        // forced-break code, which is skipped.
                                        if (pass == 1) {
                                            BitmapFont.regions[rowIdx] = new char[i - lineStart];
                                            for (int k = 0; k < i - lineStart; k++) {
                                                BitmapFont.regions[rowIdx][k] = chunk[lineStart + k];
                                            }
                                            rowIdx++;
                                        } else {
                                            rowIdx++;
                                        }
                                        if (newLine) {
                                            newLine = false;
                                            lineStart = i + 1;
                                        } else {
                                            lineStart = i;
                                        }
                                    }
                                    width = 0;
                                }
                            }
                            
                            // Whatever remains after the last break becomes the final row.
                            if (lineStart < length) {
                                if (pass == 1) {
                                    BitmapFont.regions[rowIdx] = new char[length - lineStart];
                                    for (int k = 0; k < length - lineStart; k++) {
                                        BitmapFont.regions[rowIdx][k] = chunk[lineStart + k];
                                    }
                                    rowIdx++;
                                } else {
                                    rowIdx++;
                                }
                            }
                            
                            // True only at the end of pass 0.
                            if (pass + 1 == 1) {
                                BitmapFont.regions = new char[rowIdx][];
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // A wrapping failure is recorded in lastError instead of stopping the draw.
                GameScreen.lastError = new StringBuffer().append("createStringRegionBB ").append(e.toString()).toString();
            }
            
            // Draw the text box
            GameScreen.panel.visible = true;
            // Panel x is the per-type offset plus 23, or minus 23 for type 2: 113 for types 1 and
            // 3, and 9 for type 2.
            GameScreen.panel.setPosition(slideOffsets[idx] + (activeType == 2 ? -23 : 23), bottomY);
            // 219 wide to match the wrap width, and 15 pixels shorter than one box.
            GameScreen.panel.setExtent(219, boxHeight - 15);
            GameScreen.panel.paint(Clock.graphics, false, shadow);
        }
        
        // Draw the dialog sprite sliding in along the easing table
        int halfWidth = GameView.barImage.getWidth() >> 1;
        // Type 1 uses the left half of the bar image and types 2 and 3 the right half; textureY
        // picks the upper or lower half.
        int u = idx == 0 ? 0 : halfWidth;
        int textureY = useFlipped ? GameView.barImage.getHeight() >> 1 : 0;
        // waveTable entries act as a percent of the distance from slideStart to targetX; for type
        // 2, an entry of 50 gives 350 + 50 * (219 - 350) / 100 = 285.
        int easeX = slideStart[idx] + EasingTable.waveTable[revealStep] * (targetX - slideStart[idx]) / 100;
        
        Utils.drawImageRegion(LevelState.screenGraphics, GameView.barImage, easeX, drawY, u, textureY, halfWidth, boxHeight);
        
        // 1 means the bar was drawn this frame.
        return 1;
    }
}
