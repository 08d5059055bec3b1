package com.obmebex;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
    private int charSpacing = -3;
    public int lineHeight = 0;

    private short[][] glyphRects = null;

    private Image fontImage;
    Image frameImage;
    Image symbolImage;

    public boolean flashOn;
    public static char[][] lines;

    public static int lineIndex;
    public static int regionIndex;
    public String charset;
    public int symbolSpan;
    public int symbolHeight;
    public int tagStart;
    public int tagSymbol1;
    public int tagSymbol2;
    public int tagSymbol3;
    public int tagSymbol4;
    public int tagSymbol5;

    void load(DataInputStream stream)
    {
        if(stream == null)
        {
            return;
        }

        try
        {
            charset = stream.readUTF();
            lineHeight = stream.readShort();
            short count = stream.readShort();

            glyphRects = new short[count][4];

            for(int index = 0; index < count; index++)
            {
                glyphRects[index][0] = stream.readShort();
                glyphRects[index][1] = stream.readShort();
                glyphRects[index][2] = stream.readShort();
                glyphRects[index][3] = stream.readShort();
            }

            short length;
            byte[] imageBytes = new byte[length = stream.readShort()];

            stream.readFully(imageBytes, 0, length);
            fontImage = Image.createImage(imageBytes, 0, imageBytes.length);
            flashOn = false;
        }
        catch(Exception e)
        {
            GameScreen.fontError = new StringBuffer().append("loadFontMap ").append(e.toString()).toString();
        }
    }

    public final void drawChars(Graphics graphics, char[] chars, int x, int y, boolean framed)
    {
        int charIndex = 0;
        int glyphCount = chars.length;
        int halfFrameWidth = measureWidth(chars) / 2 + 20;

        if(framed)
        {
            int imageWidth = DrawUtils.getImageWidth(frameImage);
            int imageHeight = DrawUtils.getImageHeight(frameImage);

            DrawUtils.drawImageRegion(graphics, frameImage, x - 20, y + (lineHeight >> 1) - (imageHeight >> 1) + 2, 0, 0, halfFrameWidth, imageHeight);
            DrawUtils.drawImageRegion(graphics, frameImage, x + halfFrameWidth - 20, y + (lineHeight >> 1) - (imageHeight >> 1) + 2, imageWidth - halfFrameWidth, 0, halfFrameWidth, imageHeight);
        }

        // when flashing, the text is hidden for half of every 8 frames
        if(((GameScreen.frameCounter & 0x7) <= 3) || (!flashOn))
        {
            char ch;
            char tag;

            for(int index = 0; index < glyphCount; index++)
            {
                if((ch = chars[charIndex]) == tagStart)
                {
                    ++charIndex;

                    // a tag character selects one of the symbol images
                    if((tag = chars[charIndex]) == tagSymbol1)
                    {
                        DrawUtils.drawImageRegion(graphics, symbolImage, x, y + lineHeight / 2 - symbolHeight / 2, 0, 0, symbolSpan, symbolHeight);
                        x += symbolSpan + charSpacing;
                        ++charIndex;
                        ++index;
                    }
                    else if(tag == tagSymbol2)
                    {
                        DrawUtils.drawImageRegion(graphics, symbolImage, x, y + lineHeight / 2 - symbolHeight / 2, symbolSpan, 0, symbolSpan, symbolHeight);
                        x += symbolSpan + charSpacing;
                        ++charIndex;
                        ++index;
                    }
                    else if(tag == tagSymbol3)
                    {
                        DrawUtils.drawImageRegion(graphics, symbolImage, x, y + lineHeight / 2 - symbolHeight / 2, symbolSpan << 1, 0, symbolSpan, symbolHeight);
                        x += symbolSpan + charSpacing;
                        ++charIndex;
                        ++index;
                    }
                    else if(tag == tagSymbol4)
                    {
                        DrawUtils.drawImageRegion(graphics, symbolImage, x, y + lineHeight / 2 - symbolHeight / 2, symbolSpan * 3, 0, symbolSpan, symbolHeight);
                        x += symbolSpan + charSpacing;
                        ++charIndex;
                        ++index;
                    }
                    else if(tag == tagSymbol5)
                    {
                        DrawUtils.drawImageRegion(graphics, symbolImage, x, y + lineHeight / 2 - symbolHeight / 2, symbolSpan << 2, 0, symbolSpan, symbolHeight);
                        x += symbolSpan + charSpacing;
                        ++charIndex;
                        ++index;
                    }
                    else
                    {
                        DrawUtils.drawImageRegion(graphics, fontImage, x, y, glyphRects[ch][0] & 0xffff, glyphRects[ch][1] & 0xffff, glyphRects[ch][2] & 0xffff, glyphRects[ch][3] & 0xffff);
                        x += glyphRects[ch][2] + charSpacing;
                    }
                }
                else
                {
                    DrawUtils.drawImageRegion(graphics, fontImage, x, y, glyphRects[ch][0] & 0xffff, glyphRects[ch][1] & 0xffff, glyphRects[ch][2] & 0xffff, glyphRects[ch][3] & 0xffff);
                    x += glyphRects[ch][2] + charSpacing;
                    ++charIndex;
                }
            }
        }
    }

    public final void drawCharsCentered(Graphics g, char[] ch, int x, int y, int width, boolean framed)
    {
        drawChars(g, ch, x + (width - measureWidth(ch)) / 2, y, framed);
    }

    public final void drawTextIdCentered(Graphics g, int stringId, int x, int y, int maxWidth, int unused, boolean framed)
    {
        char[] ch = GameScreen.getLabel(stringId).toCharArray();

        drawChars(g, ch, x + (maxWidth - measureWidth(ch)) / 2, y, framed);
    }

    public final void drawTextId(Graphics g, int stringId, int x, int y, boolean framed)
    {
        drawChars(g, GameScreen.getLabel(stringId).toCharArray(), x, y, framed);
    }

    public final int measureWidth(char[] str)
    {
        int width = 0;

        for(char c : str)
        {
            width += glyphRects[c][2] + charSpacing;
        }

        return width - charSpacing;
    }

    public final int glyphAdvance(int ch)
    {
        return glyphRects[ch][2] + charSpacing;
    }

    public static void clearLines()
    {
        if(lines != null)
        {
            int length = lines.length;

            for(int index = 0; index < length; index++)
            {
                lines[index] = null;
            }

            lines = null;
        }
    }

    public final void wrapText(char[] source, int maxWidth)
    {
        try
        {
            if(lines != null)
            {
                return;
            }

            if(source == null)
            {
                lines = new char[1][];

                return;
            }

            int pass = 0;
            int length = source.length;

            // first pass counts the lines, second pass copies them
            while(pass < 2)
            {
                int lineStart = 0;
                boolean earlyBreak = false;
                int currentWidth = 0;
                int lineCount = 0;
                int delimiterIndex = -1;
                int index = 0;

                for(; index < length; index++)
                {
                    char ch = source[index];

                    if(ch == '\u0000')
                    {
                        delimiterIndex = index;
                    }

                    if(ch == '\u0001')
                    {
                        earlyBreak = true;
                    }

                    int advance = glyphAdvance(ch);

                    if(earlyBreak)
                    {
                        currentWidth = maxWidth;
                        delimiterIndex = -1;
                    }

                    currentWidth += advance;

                    if(currentWidth + advance < maxWidth - advance - 1)
                    {
                        continue;
                    }

                    if(delimiterIndex != -1)
                    {
                        if(pass == 1)
                        {
                            lines[lineCount] = new char[delimiterIndex - lineStart];

                            for(int copyIndex = 0; copyIndex < delimiterIndex - lineStart; copyIndex++)
                            {
                                lines[lineCount][copyIndex] = source[lineStart + copyIndex];
                            }

                            ++lineCount;
                        }
                        else
                        {
                            ++lineCount;
                        }

                        lineStart = delimiterIndex + 1;
                        index = delimiterIndex;
                        delimiterIndex = -1;
                    }
                    else
                    {
                        if(pass == 1)
                        {
                            lines[lineCount] = new char[index - lineStart];

                            for(int copyIndex = 0; copyIndex < index - lineStart; copyIndex++)
                            {
                                lines[lineCount][copyIndex] = source[lineStart + copyIndex];
                            }

                            ++lineCount;
                        }
                        else
                        {
                            ++lineCount;
                        }

                        if(earlyBreak)
                        {
                            earlyBreak = false;
                            lineStart = index + 1;
                        }
                        else
                        {
                            lineStart = index;
                        }
                    }

                    currentWidth = 0;
                }

                if(lineStart < index)
                {
                    if(pass == 1)
                    {
                        lines[lineCount] = new char[index - lineStart];

                        for(int copyIndex = 0; copyIndex < index - lineStart; copyIndex++)
                        {
                            lines[lineCount][copyIndex] = source[lineStart + copyIndex];
                        }

                        ++lineCount;
                    }
                    else
                    {
                        ++lineCount;
                    }
                }

                ++pass;

                if(pass == 1)
                {
                    lines = new char[lineCount][];
                    lineIndex = 0;
                    regionIndex = 0;
                }
            }
        }
        catch(Exception e)
        {
            GameScreen.fontError = new StringBuffer().append("createStringRegion ").append(e.toString()).toString();
        }
    }

    public final char[] encode(String text)
    {
        int length;
        char[] result = new char[length = text.length()];
        int index = 0;
        int charValue;

        for(; index < length; index++)
        {
            if((charValue = charset.indexOf(text.substring(index, index + 1))) == -1)
            {
                break;
            }

            result[index] = (char) charValue;
        }

        return result;
    }

    public final String decode(int stringId)
    {
        char[] chars = GameScreen.getLabel(stringId).toCharArray();
        StringBuffer buffer = new StringBuffer();

        for(char ch : chars)
        {
            buffer.append(charset.substring(ch, ch + 1));
        }

        return buffer.toString();
    }

    public static char[] concat(char[] first, char[] second)
    {
        int firstLength = first.length;
        int secondLength = second.length;
        char[] result = new char[firstLength + secondLength];

        System.arraycopy(first, 0, result, 0, firstLength);
        System.arraycopy(second, 0, result, firstLength, secondLength);
        return result;
    }
}
