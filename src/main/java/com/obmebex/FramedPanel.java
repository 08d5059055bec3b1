/*
 * Draws a popup panel from a set of frame images, then scrolls and draws the shared text lines in
 * BitmapFont.regions inside it. An optional blinking prompt doubles as a pointer target. Callers
 * size and place the panel with setExtent and setPosition, which add the frame around the given
 * content size, before paint runs each frame. paint caches the interior rectangle for the text. It
 * drives scrolling through the static BitmapFont.scrollSpeed and scrollOffset, and it asks
 * GameScreen.panel to draw the scroll arrows through paintIndicators.
 */
package com.obmebex;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Popup panel with decorative frame, scrollable text content, pointer-friendly options.
public final class FramedPanel {
    /**
     * Index 8 is the interior tile. Indices 0 and 4 are tiled along the top and bottom, and 6 and
     * 2 down the left and right. Indices 7, 1, 3 and 5 are the corners, clockwise from top-left.
     * Index 10 is an arrow sheet.
     */
    Image[] images;
    int x;
    public int y;
    int width;
    public int height;
    public boolean visible;
    private int innerX;
    private int innerY;
    private int innerWidth;
    private int innerHeight;

    // Copy of the image with every pixel at a fixed quarter alpha; the alpha argument is ignored.
    public static Image withTransparency(Image image, int alpha) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] pixels = new int[w * h];
        image.getRGB(pixels, 0, w, 0, 0, w, h);
        // The top byte of this constant is the new alpha value for every pixel.
        alpha = 1073741824;
        for (int i = 0; i < pixels.length; i++) {
            // The pixel's own alpha is replaced, so fully transparent pixels also come out at this
            // alpha.
            pixels[i] = (pixels[i] & 16777215) | alpha;
        }
        return Image.createRGBImage(pixels, w, h, true);
    }

    public final void setPosition(int x, int y) {
        // Only half the frame width is subtracted. With side edges 10 wide, setPosition(120, y)
        // gives x = 110, so the interior starts exactly at 120.
        this.x = x - (this.getFrameWidth() / 2);
        this.y = y;
    }

    public final void setExtent(int width, int height) {
        // The given width is the content width. For example, 200 plus side edges of 10 + 10 gives
        // 220.
        this.width = width + this.getFrameWidth();
        this.height = height;
    }

    public final int getFrameWidth() {
        return Utils.imageWidth(this.images[6]) + Utils.imageWidth(this.images[2]);
    }

    public final int getFooterHeight() {
        return Utils.imageHeight(this.images[4]);
    }

    // Render the popup panel including frame decorations, text content, and hit-tests.
    public final void paint(Graphics graphics, boolean unused, boolean withPrompt) {
        int j;

        if (!this.visible) {
            return;
        }
        int left,
        destX,
        clipW,
        i,
        clipH,
        tx,
        ty;
        Utils.saveSecondClip(graphics);

        left = this.x;
        destX = this.y;
        clipW = this.width;
        clipH = this.height;
        i = this.width;
        tx = this.height;
        // Clipping to the interior keeps the last fill tiles from spilling over the borders.
        Utils.setClip(graphics, this.x + this.images[6].getWidth(), this.y + this.images[0].getHeight(), (this.width - this.images[6].getWidth()) - this.images[2].getWidth(), (this.height - this.images[0].getHeight()) - this.images[4].getHeight());

        for (ty = this.images[6].getWidth(); ty < this.width - this.images[2].getWidth(); ty += this.images[8].getWidth()) {
            for (int tileY = this.images[0].getHeight(); tileY < this.height - this.images[4].getHeight(); tileY += this.images[8].getHeight()) {
                graphics.drawImage(this.images[8], this.x + ty, this.y + tileY, 0);
            }

        }

        // The interior rectangle is stored because the text section below reuses these variable
        // names for other values.
        this.innerX = this.x + this.images[6].getWidth();
        this.innerY = this.y + this.images[0].getHeight();
        this.innerWidth = (this.width - this.images[6].getWidth()) - this.images[2].getWidth();
        this.innerHeight = (this.height - this.images[0].getHeight()) - this.images[4].getHeight();

        // This clip stops one right-edge width short, so top and bottom tiles never cover the
        // right border column. The loop below can overshoot the width, and the clip trims the
        // excess.
        Utils.setClip(graphics, left, destX, i - this.images[2].getWidth(), tx);
        ty = this.images[6].getWidth();
        while (ty <= this.width) {
            graphics.drawImage(this.images[0], ty + this.x, 0 + this.y, 0);
            graphics.drawImage(this.images[4], ty + this.x, (this.height - this.images[4].getHeight()) + this.y, 0);

            ty += this.images[4].getWidth();
        }

        // Side tiles run from below the top-left corner and are clipped above the bottom edge row.
        Utils.setClip(graphics, left, destX, clipW, clipH - this.images[4].getHeight());
        ty = this.images[7].getHeight();
        while (ty <= this.height - this.images[5].getHeight()) {
            graphics.drawImage(this.images[6], 0 + this.x, ty + this.y, 0);

            graphics.drawImage(this.images[2], (this.width - this.images[2].getWidth()) + this.x, ty + this.y, 0);
            ty += this.images[2].getHeight();
        }

        Utils.setClip(graphics, left, destX, clipW, tx);

        // Corners are drawn last with the full clip so they cover the ends of the edge tiles.
        graphics.drawImage(this.images[1], (this.width - this.images[1].getWidth()) + this.x, 0 + this.y, 0);
        graphics.drawImage(this.images[3], (this.width - this.images[3].getWidth()) + this.x, (this.height - this.images[3].getHeight()) + this.y, 0);
        graphics.drawImage(this.images[5], 0 + this.x, (this.height - this.images[5].getHeight()) + this.y, 0);
        graphics.drawImage(this.images[7], 0 + this.x, 0 + this.y, 0);
        Utils.restoreSecondClip(graphics);

        BitmapFont bitmapFont = GameScreen.fontMap;
        left = this.innerX;
        destX = this.innerY;
        j = this.innerWidth;
        clipH = this.innerHeight;
        if (BitmapFont.regions != null) {
            int lineCount = BitmapFont.regions.length;
            int lineHeight = bitmapFont.lineHeight;
            int contentHeight = lineHeight * lineCount;
            int scrollRange;
            // Scrolling happens only when the lines are taller than the interior. Each key press
            // adds or removes 128 from a speed capped at ±1024, and a drag sets the speed to
            // deltaY × 128.
            if ((scrollRange = contentHeight - clipH) > 0) {
                if (GameScreen.previousKeyCode == -2) {
                    if (BitmapFont.scrollSpeed < 1024) {
                        BitmapFont.scrollSpeed += 128;
                    }
                } else
                if (GameScreen.previousKeyCode == -1) {
                    if (BitmapFont.scrollSpeed > -1024) {
                        BitmapFont.scrollSpeed -= 128;
                    }
                } else
                if (GameScreen.deltaY != 0) {
                    BitmapFont.scrollSpeed = GameScreen.deltaY << 7;
                }
            } else {
                // Text fits: center it vertically and reset scrolling.
                destX += (clipH - contentHeight) / 2;
                BitmapFont.scrollSpeed = 0;
                BitmapFont.scrollOffset = 0;
            }
            if (scrollRange > 0) {
                // Speed is in 1/256 pixel units and decays by 64 each paint. For example, 1024
                // moves 4 pixels and then drops to 960, which moves 3 pixels on the next paint.
                BitmapFont.scrollOffset += BitmapFont.scrollSpeed >> 8;
                if (BitmapFont.scrollSpeed > 0) {
                    BitmapFont.scrollSpeed -= 64;
                } else if (BitmapFont.scrollSpeed < 0) {
                    BitmapFont.scrollSpeed += 64;
                } else {
                    BitmapFont.scrollSpeed = 0;
                }
                // At either end of the range the offset is pinned and the motion stops.
                if (BitmapFont.scrollOffset < 0) {
                    BitmapFont.scrollOffset = 0;
                    BitmapFont.scrollSpeed = 0;
                } else if (BitmapFont.scrollOffset > scrollRange) {
                    BitmapFont.scrollOffset = scrollRange;
                    BitmapFont.scrollSpeed = 0;
                }
                // At the top only the down arrow shows, in between both arrows show, and at the
                // bottom only the up arrow shows.
                if (BitmapFont.scrollOffset == 0) {
                    GameScreen.panel.paintIndicators(graphics, false, true);
                } else if (BitmapFont.scrollOffset > 0 && BitmapFont.scrollOffset < scrollRange) {
                    GameScreen.panel.paintIndicators(graphics, true, true);
                } else {
                    GameScreen.panel.paintIndicators(graphics, true, false);
                }
            }
            Utils.saveSecondClip(graphics);
            Utils.setClip(graphics, left, destX, j, clipH);
            for (int line = 0; line < lineCount; line++) {
                if ((tx = destX + line * lineHeight - BitmapFont.scrollOffset) > destX - lineHeight && tx < destX + clipH) {
                    bitmapFont.drawCharsCentered(graphics, BitmapFont.regions[line], left, tx, j, false);
                }
            }

            Utils.restoreSecondClip(graphics);
        }
        if (withPrompt) {
            bitmapFont = GameScreen.fontMap;

            destX = this.x + (this.width >> 1) - (Clock.width >> 1);
            clipW = GameScreen.canvasHeight - bitmapFont.lineHeight;

            ty = clipW - GameScreen.softKeyBarHeight;

            // Blinking is switched on only for this message and then reset, so other text drawn
            // with the shared font stays steady.
            bitmapFont.blinking = true;
            bitmapFont.drawMessageCentered(graphics, 30, destX, ty, GameScreen.screenWidth, GameScreen.screenHeight, true);
            bitmapFont.blinking = false;

            // The lock is cleared on every paint and set again only while the pointer is over the
            // prompt.
            GameScreen.inputLocked = false;

            // The hit box is 130% as wide and 150% as tall as the drawn text, centred on it. For
            // example, text 100 wide gives a box 130 wide that starts 15 to the left.
            tx = bitmapFont.totalWidth * 130 / 100;
            int hitHeight = bitmapFont.frameHeight * 150 / 100;

            left = bitmapFont.drawX - ((tx - bitmapFont.totalWidth) / 2);

            j = bitmapFont.drawY - ((hitHeight - bitmapFont.frameHeight) / 2);
            clipW = tx + left;
            clipH = hitHeight + j;
            // The right edge is kept 4 pixels short of the soft-key area, and the bottom edge is
            // kept on screen.
            if (clipW > GameScreen.screenWidth - GameScreen.softKeyWidth - 4) {
                clipW = GameScreen.screenWidth - GameScreen.softKeyWidth - 4;
            }
            if (clipH > GameScreen.screenHeight) {
                clipH = GameScreen.screenHeight;
            }
            if (Utils.isPointerInRect(left, clipW, j, clipH)) {
                // A pointer over the prompt records action -5 and locks input.
                GameScreen.previousAction = -5;
                GameScreen.inputLocked = true;
            }
        }
    }

    // Draw scroll indicator arrows at the top and/or bottom of the popup panel.
    public final void paintIndicators(Graphics graphics, boolean showUp, boolean showDown) {
        if (!this.visible) {
            return;
        }
        if (this.images == null) {
            return;
        }
        int arrowWidth = Utils.imageWidth(this.images[10]);
        int halfHeight = Utils.imageHeight(this.images[10]) / 2;
        // Arrows sit 18 pixels to the right of where the bottom-right corner image begins, at half
        // the bottom-edge height below the panel top.
        int arrowX = (this.x + this.width) - Utils.imageWidth(this.images[3]) + 18;
        int arrowY = this.y + (this.images[4].getHeight() >> 1);
        int downArrowY = arrowY + halfHeight;
        if (showUp) {
            // The upper half of image 10 is the up arrow. The lower half is drawn directly beneath
            // it as the down arrow.
            Utils.drawImageRegion(graphics, this.images[10], arrowX, arrowY, 0, 0, arrowWidth, halfHeight);
        }
        if (showDown) {
            Utils.drawImageRegion(graphics, this.images[10], arrowX, downArrowY, 0, halfHeight, arrowWidth, halfHeight);
        }
    }
}
