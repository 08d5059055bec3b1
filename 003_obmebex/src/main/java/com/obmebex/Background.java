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
            backgroundImage = ResourceImages.load(Screen.backgroundName);
        } catch (Exception e) {
            GameScreen.fontError = new StringBuffer().append("Background.generateImage ").append(e.toString()).toString();
        }
        Utils.collectGarbage();
        return tempImage;
    }

    public static final void paintBackground(Graphics graphics) {
        if (Background.backgroundImage != null) {
            MenuScreen.paintTiledBar(graphics);
            int startX = Screen.x;
            int imgW = Utils.imageWidth(Background.backgroundImage);
            int imgH = Utils.imageHeight(Background.backgroundImage);
            int drawX = startX + (0x160 - imgW >> 1);
            int drawY;
            if (ResourceImages.headerImage != null) {
                int headerH = ResourceImages.headerImage.getHeight();
                drawY = (headerH << 1) / 3 + (0x1a0 - imgH) >> 1;
            } else {
                drawY = 0x1a0 - imgH >> 1;
            }
            Utils.drawImageTopLeft(graphics, Background.backgroundImage, drawX, drawY);
            return;
        }
        Utils.setColorRGB(Screen.screenGraphics, 0, 0, 0);
        Utils.setClip(graphics, 0, 0, Clock.width, Clock.height);
        Utils.fillBand(graphics, 0, 0, Clock.width, Clock.height);
    }

    public static final void paintOverlay(Graphics graphics) {
        Utils.setClip(graphics, 0, 0, Clock.width, Clock.height);
        int frameX = Screen.x;
        int topOffset = 0;
        int frameW;
        if (ResourceImages.headerImage != null) {
            frameW = Utils.imageWidth(ResourceImages.headerImage);
            if (frameW > 0x160) {
                frameX = GameScreen.screenWidth - frameW >> 1;
            }
        }
        if (ResourceImages.headerImage != null) {
            topOffset = Utils.imageHeight(ResourceImages.headerImage);
        }
        int sideH = Utils.imageHeight(ResourceImages.sideImage);
        int sideW = Utils.imageWidth(ResourceImages.sideImage);
        Utils.drawImageTopLeft(graphics, ResourceImages.headerImage, frameX, 0);
        Utils.drawImageTopLeft(graphics, ResourceImages.sideImage, frameX, topOffset);
        Utils.drawImageTopLeft(graphics, ResourceImages.sideImage, frameX + 0x160 - sideW, topOffset);
    }
}
