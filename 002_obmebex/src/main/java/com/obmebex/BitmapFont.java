package com.obmebex;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Class used to create and use a bit mapped font.
 * 
 */
public final class BitmapFont
{
	//---------------------------------------------------------------------------
	//
	// FIELDS
	//
	//---------------------------------------------------------------------------
	
	private int         				letterSpacing     		= -3;    	// Pixel gap between characters
	/**
	 * Also sets the vertical centering point for symbols and frames.
	 */
	public int          				lineHeight        		= 0;    	// Height of one text line in pixels
	private short[][]   				glyphRects        		= null;    	// Stores source X, Y, W, H for each glyph in the font image
	/**
	 * Compared with text elements, which are charset indices.
	 */
	public int          				escapeChar        		= 0; 		// Char that must precede any imported symbol
	public boolean      				blinkEnabled;              		   	// If true, the whole text blinks
	
	/** Codes following escapeChar that select a symbol from symbolImage */
	public int 							symbolCode1        		= 0, 
								        symbolCode2        		= 0,
								        symbolCode3        		= 0,
								        symbolCode4        		= 0,
								        symbolCode5        		= 0;
	
	private Image                 		fontImage;      						// Image holding all glyphs
	Image             					symbolImage;                   			// Image containing substitute symbols (patches)
	Image               	       		frameImage;                     		// Label/box background frame image
	
	/** Pixel width of one symbol in symbolImage */
	public int                     		symbolWidth              		= 0,	
			 						    // Pixel height of the symbols in symbolImage
	                                    symbolHeight             		= 0;
	
	/**
	 * Static, so every font instance shares one wrapped text.
	 */
	public static char[][] 				wrappedLines;							// Array of substrings
	public static int                 	wrapOffset, 							// Reset to 0 whenever text is wrapped
	                                    wrapCursor;  							// Reset to 0 whenever text is wrapped
	
	public String 						charset;  								// Ordered glyph alphabet string
    
    
    
    

	/**
	 * Loads a font definition from a binary data stream.
	 *
	 * @param dataInputStream - Input stream containing font data (charset, glyph metrics, image, etc.)
	 */
	void loadFont(DataInputStream dataInputStream)
	{
		// No valid stream is provided
		if(dataInputStream == null)
		    return;
		
		// Any read or decode error is stored in lastError, and the fields read up to that point
		// keep the values already loaded.
		try
        {
		    // Read character set string
		    // Contains list of supported characters in fixed order
            charset = dataInputStream.readUTF();
            
            // Read total font height
            lineHeight = dataInputStream.readShort();
            
            // Read number of glyph rectangles (one per character)
            short numGlyphs = dataInputStream.readShort();
            
            // Allocate array of glyph definitions (x, y, width, height for each)
            glyphRects = new short[numGlyphs][4];

            // Read all glyph metrics from the stream
            for(int i = 0; i < numGlyphs; i++)
            {
                // Load rectangle coordinates for this glyph in fontImage
                glyphRects[i][0] = dataInputStream.readShort();     // Glyph X coordinate in fontImage
                // Values read as signed shorts; the drawing code masks them with 0xffff to get
                // them back unsigned, up to 65535.
                glyphRects[i][1] = dataInputStream.readShort();     // Glyph Y coordinate in fontImage
                glyphRects[i][2] = dataInputStream.readShort();     // Glyph width
                glyphRects[i][3] = dataInputStream.readShort();     // Glyph height
            }
            
            // Read length of raw image data
            short numBytes = dataInputStream.readShort();
            
            // Buffer to hold encoded image bytes
            byte[] pixelArray = new byte[numBytes];
            
            // Read raw bytes of the image
            dataInputStream.readFully(pixelArray, 0, numBytes);
            
            // Decode byte array into a MIDP Image object
            fontImage = Image.createImage(pixelArray, 0, pixelArray.length);
            
            // Font loaded successfully, blinking is off by default
            blinkEnabled = false;
        }
        catch(Exception e)
        {
        	// blinkEnabled is not reset on failure.
        	MainGameCanvas.lastError="loadFontMap "+e.toString();	
        }
	}
	
	/**
	 * Draws text to the screen using the built-in bitmap font or imported symbols, 
	 * optionally with a background frame and blinking effect.
	 * Supports custom escape characters for special symbol glyphs.
	 * 
	 * @param graphics 		- Graphics context for drawing
	 * @param text    		- Array of character indices representing the text
	 * @param x       		- Starting x-coordinate (pixels)
	 * @param y       		- Starting y-coordinate (pixels)
	 * @param drawFrame 	- True to draw a frame image around the text
	 */
	public final void drawText(Graphics graphics, char[] text, int x, int y, boolean drawFrame)
	{
	    int charIndex       = 0;                            				 		// Index of the next character to read
	    int iterations      = text.length;                  				 		// Number of characters to render	    
	    // The width is measured once, over every char, so escape sequences are measured as glyphs
	    // and not as symbols.
	    int textWidthPx     	= measureText(text);   							// Get text width in pixels
	    // The frame is drawn as two pieces, each boxWidthPx wide: the left edge of frameImage and
	    // its right edge placed after it. A 100 px text gives a 70 px box, so the frame covers 140
	    // px starting 20 px left of x.
	    int boxWidthPx     	= (textWidthPx / 2) + 20;

	    // Draw frame image around text if requested
	    if(drawFrame)
	    {
	    	// Get frame image dimensions
	        int frameW = DrawUtils.imageWidth(frameImage);        	        
	        // The frame is centered on the text line's vertical middle.
	        int frameH = DrawUtils.imageHeight(frameImage);

	        // Draw left half of frame
	        DrawUtils.drawImageRegion(graphics,frameImage, x-20, 
                						  y + (lineHeight >> 1) - (frameH >> 1), 
                						  0, 0, 
                						  boxWidthPx, frameH);
            
            // Draw right half of frame, adjusting for box width
            DrawUtils.drawImageRegion(graphics,frameImage, 
            						  x + boxWidthPx - 20, 
            						  y + (lineHeight >> 1) - (frameH >> 1), 
            						  frameW - boxWidthPx, 
            						  0, 
            						  boxWidthPx, 
            						  frameH);
	    }
	    else
	    {
	    	// Frame height if frame is not drawn (not used further)
	        int frameH         		= lineHeight;
	    }

	    // When blinking is enabled, the text is hidden on half of the frames
	    if((MainGameCanvas.frameCount & 0x07) <= 3 || blinkEnabled == false)
	    {
	        // Loop through each character to render
	        for(int i = 0; i < iterations; i++) 
	        {
	            // Each char is an index into glyphRects, as made by toCharIndices, not a Unicode
	            // value; a value of numGlyphs or more throws.
	            char currentChar = text[charIndex];  // Get current character index

	            // Check for escape character to handle special symbols
	            if(currentChar == escapeChar)
	            {
	                // An escape char as the last element makes this read run past the end of the
	                // array and throw.
	                ++charIndex;  								// Advance to next character (symbol code)
	                char symbolCode = text[charIndex];  // Get symbol code

	                // Determine which symbol to draw based on symbol code
	                if(symbolCode == symbolCode1)
	                {
	                    // Draw symbol at position
	                    DrawUtils.drawImageRegion(graphics,
	                        symbolImage, 
	                        x, 
	                        y + ((lineHeight / 2) - (symbolHeight / 2)), 
	                        0, 
	                        0, 
	                        symbolWidth, 
	                        symbolHeight);

	                    // Update x-position for next character
	                    x += symbolWidth + letterSpacing;
	                    ++charIndex;  																// Skip symbol code character
	                    // Together with the loop's own increment, this moves i past both the
	                    // escape char and its code, so i stays level with charIndex.
	                    ++i;																		// The escape sequence counts as two characters
	                }
	                else if(symbolCode == symbolCode2)
	                {
	                    // Draw another symbol variant
	                    DrawUtils.drawImageRegion(graphics, symbolImage, x, y + (lineHeight / 2 - symbolHeight / 2), symbolWidth, 0, symbolWidth, symbolHeight);
	                    x += symbolWidth + letterSpacing;
	                    ++charIndex;
	                    ++i;
	                }
	                else if(symbolCode == symbolCode3)
	                {
	                    // Draw third symbol variant
	                    DrawUtils.drawImageRegion(graphics, symbolImage, x, y + (lineHeight / 2 - symbolHeight / 2), symbolWidth << 1, 0, symbolWidth, symbolHeight);
	                    x += symbolWidth + letterSpacing;
	                    ++charIndex;
	                    ++i;
	                }
	                else if(symbolCode == symbolCode4)
	                {
	                    // Draw fourth symbol variant
	                    DrawUtils.drawImageRegion(graphics, symbolImage, x, y + (lineHeight / 2 - symbolHeight / 2), symbolWidth * 3, 0, symbolWidth, symbolHeight);
	                    x += symbolWidth + letterSpacing;
	                    ++charIndex;
	                    ++i;
	                }
	                else if(symbolCode == symbolCode5)
	                {
	                    // Draw fifth symbol variant
	                    DrawUtils.drawImageRegion(graphics, symbolImage, x, y + (lineHeight / 2 - symbolHeight / 2), symbolWidth << 2, 0, symbolWidth, symbolHeight);
	                    x += symbolWidth + letterSpacing;
	                    ++charIndex;
	                    ++i;
	                }
	                else
	                {
	                    // If not a symbol, draw the escape character as a regular glyph
	                    DrawUtils.drawImageRegion(graphics,
	                        fontImage, 
	                        x, 
	                        y, 
	                        glyphRects[currentChar][0] & 0xffff,
	                        glyphRects[currentChar][1] & 0xffff,
	                        glyphRects[currentChar][2] & 0xffff,
	                        glyphRects[currentChar][3] & 0xffff);
	                    // In this branch charIndex is already on the code character, so the code
	                    // is drawn as a normal glyph on the next pass, and i is not advanced an
	                    // extra step.
	                    x += glyphRects[currentChar][2] + letterSpacing;
	                }
	            }
	            else
	            {
	                // Draw regular character glyph
	                DrawUtils.drawImageRegion(graphics,
	                    fontImage, x, y,
	                    glyphRects[currentChar][0] & 0xffff,
	                    glyphRects[currentChar][1] & 0xffff,
	                    glyphRects[currentChar][2] & 0xffff, 
	                    glyphRects[currentChar][3] & 0xffff);
	                x += glyphRects[currentChar][2] + letterSpacing;
	                ++charIndex;

	            }
	        }
	    }
	}
	
	/**
	 * Draws text centered horizontally within a box defined by boxWidth,
	 * optionally drawing a background frame.
	 * 
	 * @param graphics 		- Graphics context for drawing
	 * @param text    		- Array of character indices
	 * @param x       		- Left starting x-coordinate
	 * @param y       		- Top starting y-coordinate
	 * @param boxWidth  	- Width of the centering box in pixels
	 * @param drawFrame 	- True to draw a frame image around the text
	 */
	public final void drawTextCentered(Graphics graphics, char[] text, int x, int y, int boxWidth, boolean drawFrame)
	{
	    // Adjust starting x to center the text inside the box
	    drawText(graphics, text, (x + (boxWidth - measureText(text)) / 2), y, drawFrame);
	}
	
	/**
	 * Draws a string identified by key at the given coordinates,
	 * optionally framed.
	 * 
	 * @param graphics 			- Graphics context
	 * @param key  				- Index of the string in the language pack
	 * @param x        			- Left starting x-coordinate
	 * @param y        			- Top starting y-coordinate
	 * @param drawFrame 		- True to draw a frame image around the text
	 */
	public final void drawStringAt(Graphics graphics, int key, int x, int y, boolean drawFrame)
	{
	    // Draw string by index at specified position
	    drawText(graphics, MainGameCanvas.getLabel(key).toCharArray(), x, y, drawFrame);
	}
	
	/**
	 * Draws a string identified by key horizontally centered within
	 * boxWidth, with optional frame.
	 * 
	 * @param graphics        - Graphics context
	 * @param key             - Index of the string
	 * @param x            	  - Left starting x-coordinate
	 * @param y            	  - Top starting y-coordinate
	 * @param boxWidth   	  - Width of the centering box in pixels
	 * @param boxHeight   	  - Height of the box in pixels (not used)
	 * @param drawFrame 	  - True to draw a frame image around the text
	 */
	public final void drawStringById(Graphics graphics, int key, int x, int y, int boxWidth, int boxHeight, boolean drawFrame)
	{
		// Retrieve char array of string by index
	    char[] text = MainGameCanvas.getLabel(key).toCharArray();
	    
	    // Draw string centered in box
	    drawText(graphics, text, (x + (boxWidth - measureText(text)) / 2), y, drawFrame);
	}
	
	/**
	 * Measures the pixel width of the given text string using current font metrics.
	 * 
	 * @param text Array of character indices representing the text
	 * @return Total pixel width of the text
	 */
	public final int measureText(char[] text)
	{
	    int width = 0;
	    // Sum widths of all characters and letter spacing
	    for(char ch : text)
	    {
	        // The char value itself is used as the glyph index, so every element, escape chars
	        // included, must be below numGlyphs.
	        width += glyphRects[ch][2] + letterSpacing;
	    }
	    // Remove letter spacing after last character
	    return width - letterSpacing;
	}
	
	/**
	 * Returns the advance width for a single glyph including letter spacing,
	 * used for measuring and wrapping text.
	 * 
	 * @param glyphIndex Index of the glyph in the font
	 * @return Advance width in pixels
	 */
	public final int getGlyphAdvance(int glyphIndex)
	{
	    // With the default letterSpacing of -3, each glyph overlaps the one before it by 3 px; a
	    // glyph 8 px wide advances the pen by 5.
	    return glyphRects[glyphIndex][2] + letterSpacing;
	}
	
	/**
	 * Clears the cached wrapped lines to free memory.
	 */
	public static void clearWrapCache()
	{
	    // Callers must clear this cache before wrapping new text, since wrapText returns at once
	    // while wrappedLines is set.
	    if(wrappedLines != null)
	    {
	        for(int i = 0, n = wrappedLines.length; i < n; ++i)
	        {
	            wrappedLines[i] = null;
	        }
	        wrappedLines = null;
	    }
	}
	
	/**
	 * Splits the token indices into lines that fit maxWidth, preferring
	 * to break at delimiter tokens.
	 * A token of value 0 marks a possible break position,
	 * a token of value 1 forces a line break.
	 * 
	 * @param tokenIndices    	- Array of token character indices
	 * @param maxWidth 			- Maximum width for wrapping in pixels
	 */
	public final void wrapText(char[] tokenIndices, int maxWidth)
	{
	    int charCount = 0, lineStart = 0;
	    int lineWidth = 0;
	    int lineNumber = 0;

	    // Any failure, such as a token with no glyph rectangle, is recorded in lastError and
	    // leaves wrappedLines as it was at that moment, possibly allocated but only partly filled.
	    try
	    {
	        // Return if already wrapped
	        if(wrappedLines != null)
	            return;

	        // If input is null, create a single empty line slot
	        if(tokenIndices == null)
	        {
	            // A null input gives one slot whose entry is null, not an empty line.
	            wrappedLines = new char[1][];
	            return;
	        }

	        // Two passes over the text
	        // 0: Count lines, 1: Line split
	        for(int pass = 0, length = tokenIndices.length; pass < 2;)
	        {
	            // Reset variables for line splitting
	            charCount = 0;
	            lineWidth = 0;
	            lineNumber = 0;
	            lineStart = 0;
	            int lineBreakIndex = -1;
	            int lineBreak = -1;

	            // Step through each token index
	            for(charCount = 0; charCount < length; ++charCount)
	            {
	            	char tokenChar;
	                // Remember the last possible break position
	                if((tokenChar = tokenIndices[charCount]) == '\0')
	                    lineBreakIndex = charCount;

	                if(tokenChar == '\001')
	                    lineBreak = 1;

	                // Get glyph advance
	                int advance = getGlyphAdvance(tokenChar);

	                // If forced line break is found, split here
	                if(lineBreak == 1)
	                {
	                    // A forced break sets the width to maxWidth so the overflow test below
	                    // fires on this same token and the line is split here.
	                    lineWidth = maxWidth;
	                    lineBreakIndex = -1;
	                }

	                // Accumulate line width
	                lineWidth += advance;

	                // Check if line width exceeds maxWidth, then split the line
	                if(lineWidth + advance >= (maxWidth - advance) - 1)
	                {
	                    // If a break position is found, split the line there
	                    if(lineBreakIndex != -1)
	                    {
	                        if(pass == 1)
	                        {
	                            // The break token at lineBreakIndex is not copied; the next line
	                            // begins just after it.
	                            wrappedLines[lineNumber] = new char[lineBreakIndex - lineStart];

	                            // Copy tokens for the line to wrappedLines
	                            for(int k = 0; k < lineBreakIndex - lineStart; ++k)
	                            {
	                                wrappedLines[lineNumber][k] = tokenIndices[lineStart + k];
	                            }
	                            ++lineNumber;
	                        }
	                        else
	                            ++lineNumber;

	                        // Update line start to the new position after break
	                        lineStart = lineBreakIndex + 1;
	                        // The loop's ++charCount runs after this, so scanning resumes at lineStart.
	                        charCount = lineStart - 1;
	                        lineBreakIndex = -1; // Reset break index
	                    }
	                    else
	                    {
	                        // If no break position, split when exceeding width
	                        if(pass == 1)
	                        {
	                            wrappedLines[lineNumber] = new char[charCount - lineStart];

	                            // Copy tokens to wrappedLines
	                            for(int k = 0; k < charCount - lineStart; ++k)
	                            {
	                                wrappedLines[lineNumber][k] = tokenIndices[lineStart + k];
	                            }

	                            ++lineNumber;
	                        }
	                        else
	                            ++lineNumber;

	                        // If forced line break was found, skip it
	                        if(lineBreak == 1)
	                        {
	                            lineBreak = -1;
	                            // The forced-break token itself is left out of both lines: the
	                            // line before ends just before it and the next one starts just
	                            // after it.
	                            lineStart = charCount + 1;
	                        }
	                        else
	                            lineStart = charCount;
	                    }

	                    // Reset line width for the new line
	                    lineWidth = 0;
	                }
	            }

	            // If there's leftover text, create a new line
	            if(lineStart < charCount)
	            {
	                // Text after the last split becomes the final line; an empty input makes no
	                // lines at all, so wrappedLines ends up with length 0.
	                if(pass == 1)
	                {
	                    wrappedLines[lineNumber] = new char[charCount - lineStart];

	                    // Copy remaining tokens into wrappedLines
	                    for(int k = 0; k < charCount - lineStart; ++k)
	                    {
	                        wrappedLines[lineNumber][k] = tokenIndices[lineStart + k];
	                    }

	                    ++lineNumber;
	                }
	                else
	                    ++lineNumber;
	            }

	            // After counting pass (0) and splitting pass (1), move to next step
	            pass++;

	            // After counting, allocate the array for wrappedLines
	            if(pass == 1)
	            {
	                // The counting pass sizes the array and the splitting pass fills it, so both
	                // passes must take the same splits or the second pass writes past the end.
	                wrappedLines = new char[lineNumber][];

	                // Reset offset and wrap cursor
	                wrapOffset = 0;
	                wrapCursor = 0;
	            }
	        }
	    }
	    catch(Exception e)
	    {
	        MainGameCanvas.lastError = "createStringRegion " + e.toString();
	    }
	}
	
	/**
	 * Converts a string into an array of character indices corresponding
	 * to the font's character set.
	 * 
	 * @return char[] array of indices for each character
	 */
	public final char[] toCharIndices(String text)
	{
	    // Positions after the first character missing from charset stay 0, which is the index of
	    // charset's first character.
	    char[] indices = new char[text.length()];
	    for(int i = 0, index; i < indices.length; i++)
	    {
	        // Find index of character in charset, stop at the first unknown character
	        index = charset.indexOf(text.substring(i, i + 1));

	        if(index != -1)
	            indices[i] = (char)index;
	        else
	            break;
	    }
	    return indices;
	}
	
	/**
	 * Converts an integer language key (index of string in the language pack) 
	 * into a String by decoding the stored character indices 
	 * using the font's character set.
	 *
	 * @param key The string key.   				 
	 * @return The decoded String
	 */
	public final String decodeString(int key)
	{
		// Returns the string at the given key.
	    char[] tokens = MainGameCanvas.getLabel(key).toCharArray();
	    
	    // Build the output string
	    StringBuffer buffer = new StringBuffer();
	    
	    // Translate each char into corresponding substring in charset
	    for(char c : tokens)
	    {
	        // Each element must be a valid charset index, or substring throws.
	        buffer.append(charset.substring(c, c+1));
	    }

	    // Return the decoded string
	    return buffer.toString();
	}
	
	/** Concatenates two character arrays into one 
	 * 
	 * @param first  char array to the left of new combined array
	 * @param second char array to the right of new combined array
	 * 
	 * @return Combined character array
	 * */
	public static char[] concat(char[] first, char[] second)
	{
        // Either array being null makes this throw.
        int firstLen = first.length;
        int secondLen = second.length;
        
        char[] result = new char[firstLen + secondLen];

        System.arraycopy(first, 0, result, 0, firstLen);
        System.arraycopy(second, 0, result, firstLen, secondLen);

        return result;
    }
}
