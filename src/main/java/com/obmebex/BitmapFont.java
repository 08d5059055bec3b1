/*
 * Renders text with a bitmap font whose glyph rectangles and sheet image are read by loadFont.
 * Text is held as arrays of glyph indices into charset rather than Unicode chars, and encode and
 * decode convert between the two forms. measureChars sums advance widths, and drawChars blits each
 * glyph, turns escape pairs into icons from a separate strip and can draw a frame behind the text.
 * wrapText splits index text into the static regions lines, which stay cached until clearRegions
 * runs. frameImage, iconImage and the icon fields are not assigned in this class and must be set
 * before framed or icon text is drawn.
 */
package com.obmebex;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    private Image fontImage;
    /**
     * One row per glyph index, filled by loadFont with four shorts; drawChars passes them as the
     * sheet rectangle, and element 2 is also the advance width.
     */
    private short[][] glyphs;
    /**
     * Added to every glyph advance, so neighbouring glyphs overlap by 3 pixels.
     */
    private int spacing = -3;
    /**
     * frameHeight, drawX, drawY and totalWidth record the bounds of the last drawChars call.
     */
    public int frameHeight;
    public int drawY;
    public int lineHeight = 0;
    public String charset;
    /**
     * Five icon codes that, after escapeChar, select columns 0 to 4 of iconImage.
     */
    public int iconChar0;
    public int iconChar1;
    public int iconChar2;
    public int iconChar3;
    public int iconChar4;
    /**
     * Wrapped lines from wrapText, shared by every font; null means nothing is wrapped yet.
     */
    public static char[][] regions = null;
    /**
     * Size of one icon column in iconImage.
     */
    public int iconWidth;
    public int iconHeight;
    public int totalWidth;
    /**
     * Glyph index that starts a two-char icon sequence in drawChars.
     */
    public int escapeChar;
    public int drawX;
    /**
     * Both are reset to 0 each time wrapText allocates a new regions array.
     */
    public static int scrollOffset = 0;
    public static int scrollSpeed = 0;
    /**
     * When true, drawChars draws nothing in half of the frames; loadFont clears it.
     */
    public boolean blinking;
    Image iconImage;
    Image frameImage;

    /**
     * Reads, in order, the UTF charset, line height, glyph count, four shorts per glyph, then a
     * short byte count and that many image bytes for Image.createImage. A null stream leaves the
     * font unchanged; a read or decode failure is caught and its text stored in
     * GameScreen.lastError, which can leave the charset set but no image.
     */
    void loadFont(DataInputStream in) {
        if (in != null) {
            try {
                this.charset = in.readUTF();
                this.lineHeight = in.readShort();
                int glyphCount = in.readShort();
                this.glyphs = new short[glyphCount][4];

                int i;
                for (i = 0; i < glyphCount; ++i) {
                    this.glyphs[i][0] = in.readShort();
                    this.glyphs[i][1] = in.readShort();
                    this.glyphs[i][2] = in.readShort();
                    this.glyphs[i][3] = in.readShort();
                }

                byte[] imageData = new byte[i = in.readShort()];
                in.readFully(imageData, 0, i);
                this.fontImage = Image.createImage(imageData, 0, imageData.length);
                this.blinking = false;
            } catch (Exception e) {
                GameScreen.lastError = "loadFontMap " + e.toString();
            }
        }

    }

    /**
     * Draws chars, which are glyph indices, left to right from x, each advancing x by its width
     * plus spacing. Every char must be a valid index into glyphs, and an escape char must be
     * followed by another char.
     */
    public final void drawChars(Graphics g, char[] chars, int x, int y, boolean framed) {
        int pos = 0;
        int length = chars.length;
        int width = this.measureChars(chars);
        // The frame is cut into two halves of this width, each 20 px wider than half the text; for
        // width 100 this is 70, so the halves cover x-20 to x+120.
        int halfFrame = width / 2 + 20;
        if (framed) {
            int frameWidth = Utils.imageWidth(this.frameImage);
            int frameH = Utils.imageHeight(this.frameImage);
            // The left half takes the frame's left edge and the right half below takes its right
            // edge, so the frame fits the text while keeping both ends; both are centred on the
            // line and pushed 2 px down.
            Utils.drawImageRegion(g, this.frameImage, x - 20, y + (this.lineHeight >> 1) - (frameH >> 1) + 2, 0, 0, halfFrame, frameH);
            Utils.drawImageRegion(g, this.frameImage, x + halfFrame - 20, y + (this.lineHeight >> 1) - (frameH >> 1) + 2, frameWidth - halfFrame, 0, halfFrame, frameH);
            this.frameHeight = frameH;
        } else {
            this.frameHeight = this.lineHeight;
        }

        // Bounds include 20 px of margin on each side whether or not a frame was drawn: width 100
        // gives drawX x-20 and totalWidth 139.
        this.drawX = x - 20;
        this.drawY = y;
        this.totalWidth = width + 20 + 20 - 1;
        // blinking text is drawn only in the first half of every 8 frames
        if ((GameScreen.totalFrames & 7) <= 3 || !this.blinking) {
            for (int i = 0; i < length; ++i) {
                int ch;
                if ((ch = chars[pos]) == this.escapeChar) {
                    char icon;
                    // Icon k is taken from column k*iconWidth of the strip; pos and i both move
                    // past the code, so the escape pair counts as two of the length chars.
                    if ((icon = chars[++pos]) == this.iconChar0) {
                        Utils.drawImageRegion(g, this.iconImage, x, y + this.lineHeight / 2 - this.iconHeight / 2, 0, 0, this.iconWidth, this.iconHeight);
                        x += this.iconWidth + this.spacing;
                        ++pos;
                        ++i;
                    } else if (icon == this.iconChar1) {
                        Utils.drawImageRegion(g, this.iconImage, x, y + this.lineHeight / 2 - this.iconHeight / 2, this.iconWidth, 0, this.iconWidth, this.iconHeight);
                        x += this.iconWidth + this.spacing;
                        ++pos;
                        ++i;
                    } else if (icon == this.iconChar2) {
                        Utils.drawImageRegion(g, this.iconImage, x, y + this.lineHeight / 2 - this.iconHeight / 2, this.iconWidth << 1, 0, this.iconWidth, this.iconHeight);
                        x += this.iconWidth + this.spacing;
                        ++pos;
                        ++i;
                    } else if (icon == this.iconChar3) {
                        Utils.drawImageRegion(g, this.iconImage, x, y + this.lineHeight / 2 - this.iconHeight / 2, this.iconWidth * 3, 0, this.iconWidth, this.iconHeight);
                        x += this.iconWidth + this.spacing;
                        ++pos;
                        ++i;
                    } else if (icon == this.iconChar4) {
                        Utils.drawImageRegion(g, this.iconImage, x, y + this.lineHeight / 2 - this.iconHeight / 2, this.iconWidth << 2, 0, this.iconWidth, this.iconHeight);
                        x += this.iconWidth + this.spacing;
                        ++pos;
                        ++i;
                    } else {
                        // Not an icon code: pos already points past the escape, so only the escape
                        // glyph is drawn here and the following char is handled on the next
                        // iteration.
                        Utils.drawImageRegion(g, this.fontImage, x, y, this.glyphs[ch][0] & '\uffff', this.glyphs[ch][1] & '\uffff', this.glyphs[ch][2] & '\uffff', this.glyphs[ch][3] & '\uffff');
                        x += this.glyphs[ch][2] + this.spacing;
                    }
                } else {
                    // The rectangle values are masked to 0..65535 because they were stored as
                    // signed shorts.
                    Utils.drawImageRegion(g, this.fontImage, x, y, this.glyphs[ch][0] & '\uffff', this.glyphs[ch][1] & '\uffff', this.glyphs[ch][2] & '\uffff', this.glyphs[ch][3] & '\uffff');
                    x += this.glyphs[ch][2] + this.spacing;
                    ++pos;
                }
            }
        }

    }

    /**
     * Centres the text in a box of the given width starting at x: width 120 and text 80 wide start
     * it at x+20, and text wider than the box starts left of x.
     */
    public final void drawCharsCentered(Graphics g, char[] chars, int x, int y, int width, boolean framed) {
        this.drawChars(g, chars, x + (width - this.measureChars(chars)) / 2, y, framed);
    }

    /**
     * Same centring for the label with this id, whose chars are already glyph indices.
     */
    public final void drawMessageCentered(Graphics gfx, int id, int x, int y, int width, int height, boolean framed) {
        char[] chars = GameScreen.getLabel(id).toCharArray();
        int totalWidth = measureChars(chars);
        this.drawChars(gfx, chars, x + (width - totalWidth) / 2, y, framed);
    }

    public final void drawMessage(Graphics gfx, int id, int x, int y, boolean framed)
    {
        this.drawChars(gfx, GameScreen.getLabel(id).toCharArray(), x, y, framed);
    }

    /**
     * Sums each glyph's width plus spacing, then subtracts one spacing so no trailing step is
     * counted: widths 10 and 8 give 7+5+3 = 15. Escape and icon codes are measured as ordinary
     * glyphs, and an empty array gives 3.
     */
    public final int measureChars(char[] chars)
    {
        int totalWidth = 0;

        for (char ch : chars) {
            totalWidth = totalWidth + (this.glyphs[ch][2] + this.spacing);
        }

        return totalWidth - this.spacing;
    }

    /**
     * Advance of one glyph including spacing, as used by wrapText for each char.
     */
    public final int measureChar(int index) {
        return this.glyphs[index][2] + this.spacing;
    }

    /**
     * Drops the cached lines so the next wrapText call builds them again.
     */
    public static void clearRegions() {
        if (regions != null) {
            int count = regions.length;

            for (int i = 0; i < count; ++i) {
                regions[i] = null;
            }

            regions = null;
        }

    }

    /**
     * Builds regions only while it is null, so an earlier result is kept whatever text or maxWidth
     * is passed. Glyph index 0 marks a break point and index 1 forces a new line; a null text
     * gives one null line.
     */
    public final void wrapText(char[] text, int maxWidth) {
        try {
            if (regions != null) {
                return;
            }

            if (text == null) {
                regions = new char[1][];
                return;
            }

            int lineStart = 0;
            int lineCount = 0;
            int lastSpace = -1;
            char[] chars = (text);
            int length = chars.length;
            int lineWidth = 0;
            int newLine = -1;

            // the first pass counts the lines, the second one copies them
            for (int pass = 0; pass < 2;) {
                lineWidth = 0;
                lineStart = 0;
                lineCount = 0;
                lastSpace = -1;
                newLine = -1;

                int pos;
                for (pos = 0; pos < length; ++pos) {
                    char ch;
                    if ((ch = chars[pos]) == 0) {
                        lastSpace = pos;
                    }

                    if (ch == 1) {
                        newLine = 1;
                    }

                    int charWidth = this.measureChar(ch);
                    // A forced break sets the width to the maximum so the overflow test always
                    // fires, and clears the break point so the line ends at the newline itself.
                    if (newLine == 1) {
                        lineWidth = maxWidth;
                        lastSpace = -1;
                    }

                    // Adds the char's advance, then breaks once that width plus twice the advance
                    // plus one reaches maxWidth: with maxWidth 100 and advance 7, a line breaks
                    // when its width reaches 85.
                    if (charWidth + (lineWidth += charWidth) >= maxWidth - charWidth - 1) {
                        int k;
                        // Break at the last break point: the line runs from lineStart up to, but
                        // not including, it.
                        if (lastSpace != -1) {
                            if (pass == 1) {
                                regions[lineCount] = new char[lastSpace - lineStart];

                                for (k = 0; k < lastSpace - lineStart; ++k) {
                                    regions[lineCount][k] = chars[k + lineStart];
                                }

                                ++lineCount;
                            } else {
                                ++lineCount;
                            }

                            // Wrapping restarts just past the break char, which is dropped from
                            // both lines.
                            lineStart = (pos = lastSpace) + 1;
                            lastSpace = -1;
                        } else {
                            // No break point: the line ends before the current char, which starts
                            // the next line, except that after a newline the newline char itself
                            // is skipped.
                            if (pass == 1) {
                                regions[lineCount] = new char[pos - lineStart];

                                for (k = 0; k < pos - lineStart; ++k) {
                                    regions[lineCount][k] = chars[k + lineStart];
                                }

                                ++lineCount;
                            } else {
                                ++lineCount;
                            }

                            if (newLine == 1) {
                                lineStart = pos + 1;
                                newLine = -1;
                            } else {
                                lineStart = pos;
                            }
                        }

                        lineWidth = 0;
                    }
                }

                // Chars left after the last break form the final line.
                if (lineStart < pos) {
                    if (pass == 1) {
                        regions[lineCount] = new char[pos - lineStart];

                        for (int k = 0; k < pos - lineStart; ++k) {
                            regions[lineCount][k] = chars[k + lineStart];
                        }

                        ++lineCount;
                    } else {
                        ++lineCount;
                    }
                }

                ++pass;
                // After the counting pass, exactly that many rows are allocated; the copying pass
                // repeats the same steps and so fills each one.
                if (pass == 1) {
                    regions = new char[lineCount][];
                    scrollOffset = 0;
                    scrollSpeed = 0;
                }
            }
        } catch (Exception e) {
            GameScreen.lastError = "createStringRegion " + e.toString();
        }

    }

    /**
     * Maps each char of text to its position in charset, stopping at the first char not found
     * there, which leaves that slot and the rest as index 0.
     */
    public final char[] encode(String text)
    {
        char[] chars = new char[text.length()];
        int index;

        for (int i = 0; i < chars.length && (index = this.charset.indexOf(text.substring(i, i + 1))) != -1; ++i) {
            chars[i] = (char) index;
        }

        return chars;
    }

    /**
     * Turns the label with this id, stored as charset indices, back into readable text; every
     * index must be below charset.length().
     */
    public final String decode(int idx)
    {
        char[] chars = GameScreen.getLabel(idx).toCharArray();
        StringBuffer buffer = new StringBuffer();

        for (char ch : chars) {
            buffer.append(this.charset.substring(ch, ch + 1));
        }

        return buffer.toString();
    }

    /**
     * Returns a new array holding first then second.
     */
    public static char[] concat(char[] first, char[] second) {
        int firstLength = first.length;
        int secondLength = second.length;
        char[] result = new char[firstLength + secondLength];
        System.arraycopy(first, 0, result, 0, firstLength);
        System.arraycopy(second, 0, result, firstLength, secondLength);
        return result;
    }
}
