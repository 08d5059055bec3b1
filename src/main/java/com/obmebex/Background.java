/*
 * Loads the selected level's image as a backdrop, keeps it in a static field and draws it centred
 * behind menu and dialog cards, or fills the screen with black while no backdrop is loaded.
 * generateBackground must run before paintBackground for the image to appear. paintOverlay draws
 * the wide header image and two copies of a side image on top.
 */
package com.obmebex;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Generated background frame backdrop for menu/dialog cards.
public final class Background {
    private static Image backgroundImage = null;

    public static Image generateBackground() {
        Utils.collectGarbage();
        Image tempImage = null;
        try {
            tempImage = backgroundImage = GameView.getLevelImage(LevelState.selectedLevel);
        } catch (Exception e) {
            // If loading throws, the error is recorded and null is returned, and the backdrop
            // stored earlier stays in place.
            GameScreen.lastError = new StringBuffer().append("Background.generateImage ").append(e.toString()).toString();
        }
        Utils.collectGarbage();
        return tempImage;
    }

    public static final void paintBackground(Graphics graphics) {
        if (Background.backgroundImage != null) {
            MenuScreen.paintTiledBar(graphics);
            int startX = LevelState.offsetX;
            int imgW = Utils.imageWidth(Background.backgroundImage);
            int imgH = Utils.imageHeight(Background.backgroundImage);
            // This centres the image in a 0x160-wide span that starts at offsetX.
            int drawX = startX + (0x160 - imgW >> 1);
            int drawY;
            if (GameView.wideImage != null) {
                int headerH = GameView.wideImage.getHeight();
                // Because + binds tighter than >>, this is (two thirds of the header height +
                // 0x1a0 - imgH) / 2. A header of 60 and an image of 300 give (40 + 116) >> 1 = 78,
                // which is 20 below the 58 used when there is no header.
                drawY = (headerH << 1) / 3 + (0x1a0 - imgH) >> 1;
            } else {
                drawY = 0x1a0 - imgH >> 1;
            }
            Utils.drawImageTopLeft(graphics, Background.backgroundImage, drawX, drawY);
            return;
        }
        Utils.setColorRGB(LevelState.screenGraphics, 0, 0, 0);
        Utils.setClip(graphics, 0, 0, Clock.width, Clock.height);
        Utils.fillBand(graphics, 0, 0, Clock.width, Clock.height);
    }

    public static final void paintOverlay(Graphics graphics) {
        Utils.setClip(graphics, 0, 0, Clock.width, Clock.height);
        int frameX = LevelState.offsetX;
        int topOffset = 0;
        int frameW;
        if (GameView.wideImage != null) {
            frameW = Utils.imageWidth(GameView.wideImage);
            if (frameW > 0x160) {
                // A header wider than the 0x160 span is centred on the whole screen width instead.
                frameX = GameScreen.screenWidth - frameW >> 1;
            }
        }
        if (GameView.wideImage != null) {
            topOffset = Utils.imageHeight(GameView.wideImage);
        }
        int sideW = Utils.imageWidth(GameView.wideAltImage);
        Utils.drawImageTopLeft(graphics, GameView.wideImage, frameX, 0);
        Utils.drawImageTopLeft(graphics, GameView.wideAltImage, frameX, topOffset);
        // This copy sits so that its right edge meets the end of the 0x160 span, mirroring the
        // left copy.
        Utils.drawImageTopLeft(graphics, GameView.wideAltImage, frameX + 0x160 - sideW, topOffset);
    }
}
