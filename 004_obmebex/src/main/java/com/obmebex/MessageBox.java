package com.obmebex;

public final class MessageBox {
    public static int mode;
    public static int pendingMode;
    private static String text = null;
    private static boolean emphasized = false;
    private static boolean wasEmphasized = false;
    public static boolean textDone = false;

    public static boolean ready = false;

    public static int panelY = 100;
    private static int panelHeight = 100;

    private static int[] slideFrom = { -MessageBox.panelHeight - 54, 480, -24 - 124 };

    private static int[] textX = { 140 - 16, 60 - 16, 140 - 16 };

    public static int anim = 0;

    public static int tick = 0;

    public static boolean visible = true;

    public static boolean autoAdvance = false;

    public static void reset() {
        MessageBox.text = null;
        MessageBox.mode = 0;
        MessageBox.pendingMode = 0;
        MessageBox.textDone = false;
        MessageBox.anim = 0;
        MessageBox.emphasized = false;
        MessageBox.wasEmphasized = false;
    }

    public static void show(final String s) {
        GameCanvas.fontMap.offsetX = 0;
        GameCanvas.fontMap.offsetY = 0;
        String message = s;
        int pendingMode = 0;
        if (message == null) {
            pendingMode = 4;
        }
        else if (message.length() > 1) {
            final char prefix;
            pendingMode = (((prefix = message.charAt(0)) == 'P') ? 1 : ((prefix == 'H') ? 2 : 3));
            message = message.substring(1);
        }
        enqueue(pendingMode, message);
    }

    public static void enqueue(final int pendingMode, final String text) {
        if (MessageBox.pendingMode != 0) {
            return;
        }
        if (pendingMode == 4 && MessageBox.mode == 0) {
            return;
        }
        MessageBox.pendingMode = pendingMode;
        if (text != null && text.startsWith("$")) {
            MessageBox.text = text.substring(1);
            MessageBox.emphasized = true;
        }
        else {
            MessageBox.text = text;
            MessageBox.emphasized = false;
        }
        MessageBox.textDone = false;
    }

    public static int render() {
        MessageBox.panelHeight = Assets.boxImage.getHeight();
        MessageBox.panelY = GameCanvas.screenHeight - MessageBox.panelHeight;
        if (MessageBox.mode != 0 || MessageBox.pendingMode != 0) {
            if (MessageBox.mode != 0 && MessageBox.pendingMode != 0 && (MessageBox.anim -= 2) <= 0) {
                MessageBox.mode = 0;
                MessageBox.anim = 0;
                if (MessageBox.pendingMode == 4) {
                    MessageBox.pendingMode = 0;
                    return 0;
                }
            }
            MessageBox.textDone = (MessageBox.anim == 19);
            if (MessageBox.mode == 0 && MessageBox.pendingMode != 0) {
                if (MessageBox.anim < 19) {
                    if ((MessageBox.anim += 2) > 19) {
                        MessageBox.anim = 19;
                    }
                }
                else {
                    MessageBox.mode = MessageBox.pendingMode;
                    MessageBox.wasEmphasized = MessageBox.emphasized;
                    MessageBox.emphasized = false;
                    MessageBox.pendingMode = 0;
                }
            }
            boolean wasEmphasized = MessageBox.wasEmphasized;
            int shownMode;
            if ((shownMode = MessageBox.mode) == 0) {
                shownMode = MessageBox.pendingMode;
                wasEmphasized = MessageBox.emphasized;
            }
            GfxUtil.setClip(SystemUtil.screenGraphics, 0, 0, SystemUtil.width, SystemUtil.height);
            final int targetX = ((shownMode == 2) ? 150 : 0) * 200 / 100;
            int boxY;
            if ((boxY = GameCanvas.screenHeight - Assets.boxImage.getHeight()) < MessageBox.panelY) {
                boxY = MessageBox.panelY;
            }
            final int slot = shownMode - 1;
            if (MessageBox.textDone) {
                if (MessageBox.text == null) {
                    return 1;
                }
                if (MessageBox.text.length() == 0) {
                    return 1;
                }
                if (Script.chapterId == 1797) {
                    LevelData.loadLevel(Script.levelId);
                    if (MessageBox.mode == 2) {
                        MessageBox.text = Script.altText;
                    }
                    else {
                        MessageBox.text = Script.mainText;
                    }
                }
                else {
                    MessageBox.text = Assets.loadText();
                }
                if ((MessageBox.text = MessageBox.text.substring(1)) != null && MessageBox.text.startsWith("$")) {
                    MessageBox.text = MessageBox.text.substring(1);
                }
                TextLayout.clear();
                final TextLayout textLayout = GameCanvas.fontMap;
                final char[] chars = GameCanvas.fontMap.wrap(MessageBox.text);
                final int maxWidth = 300;
                try {
                    if (TextLayout.lines == null) {
                        if (chars == null) {
                            TextLayout.lines = new char[1][];
                        }
                        else {
                            // First pass counts the lines, second pass copies them.
                            int pass = 0;
                            final int length = chars.length;
                            while (pass < 2) {
                                boolean lineFeed = false;
                                int lastSpace = -1;
                                int lineStart = 0;
                                int lineWidth = 0;
                                int pos = 0;
                                int lineCount = 0;
                                for (; pos < length; ++pos) {
                                    final char c;
                                    if ((c = chars[pos]) == 0) {
                                        lastSpace = pos;
                                    }
                                    if (c == '\u0001') {
                                        lineFeed = true;
                                    }
                                    final int charWidth = textLayout.charWidth(c);
                                    if (lineFeed) {
                                        lineWidth = maxWidth;
                                        lastSpace = -1;
                                    }
                                    if ((lineWidth += charWidth) + charWidth >= maxWidth - charWidth - 1) {
                                        if (lastSpace != -1) {
                                            if (pass == 1) {
                                                TextLayout.lines[lineCount] = new char[lastSpace - lineStart];
                                                for (int j = 0; j < lastSpace - lineStart; ++j) {
                                                    TextLayout.lines[lineCount][j] = chars[lineStart + j];
                                                }
                                                ++lineCount;
                                            }
                                            else {
                                                ++lineCount;
                                            }
                                            pos = (lineStart = lastSpace + 1);
                                            lastSpace = -1;
                                        }
                                        else {
                                            if (pass == 1) {
                                                TextLayout.lines[lineCount] = new char[pos - lineStart];
                                                for (int k = 0; k < pos - lineStart; ++k) {
                                                    TextLayout.lines[lineCount][k] = chars[lineStart + k];
                                                }
                                                ++lineCount;
                                            }
                                            else {
                                                ++lineCount;
                                            }
                                            if (lineFeed) {
                                                lineFeed = false;
                                                lineStart = pos + 1;
                                            }
                                            else {
                                                lineStart = pos;
                                            }
                                        }
                                        lineWidth = 0;
                                    }
                                }
                                if (lineStart < pos) {
                                    if (pass == 1) {
                                        TextLayout.lines[lineCount] = new char[pos - lineStart];
                                        for (int l = 0; l < pos - lineStart; ++l) {
                                            TextLayout.lines[lineCount][l] = chars[lineStart + l];
                                        }
                                        ++lineCount;
                                    }
                                    else {
                                        ++lineCount;
                                    }
                                }
                                ++pass;
                                if (pass == 1) {
                                    TextLayout.lines = new char[lineCount][];
                                }
                            }
                        }
                    }
                }
                catch (Exception ex) {
                    GameCanvas.errorMessage = "createStringRegionBB " + ex.toString();
                }
                GameCanvas.iconSet.autoWrap = true;
                GameCanvas.iconSet.setPosition(MessageBox.textX[slot] + ((MessageBox.mode == 2) ? -32 : 32), MessageBox.panelY);
                GameCanvas.iconSet.setSize(300, MessageBox.panelHeight - 51);
                GameCanvas.iconSet.draw(SystemUtil.screenGraphics, false, MessageBox.autoAdvance);
            }
            final int frameWidth;
            final int frameX = (frameWidth = Assets.boxImage.getWidth() >> 1) * ((slot == 0) ? 0 : 1);
            int frameY;
            if (wasEmphasized) {
                frameY = Assets.boxImage.getHeight() >> 1;
            }
            else {
                frameY = 0;
            }
            final int boxX = MessageBox.slideFrom[slot] + Field.wobbleTable[MessageBox.anim] * (targetX - MessageBox.slideFrom[slot]) / 100;
            GfxUtil.drawRegion(GameView.backGraphics, Assets.boxImage, boxX, boxY, frameX, frameY, frameWidth, MessageBox.panelHeight);
            return 1;
        }
        return 0;
    }
}
