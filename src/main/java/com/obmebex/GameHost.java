/*
 * Base for the game's main object: its constructor records the MIDlet, builds a GameCanvas bound
 * to this instance and makes that canvas current on the MIDlet's display. Subclasses implement the
 * input, visibility, size and paint callbacks.
 */
package com.obmebex;

import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameHost {
    private static MIDlet midlet;
    public static GameCanvas canvas;
    private static int[] words = null;

    public abstract void onKeyPressed(int key);

    public abstract void onKeyRepeated();

    public abstract void onKeyReleased();

    public abstract void onPointerPressed(int x, int y);

    public abstract void onPointerReleased();

    public abstract void onPointerDragged(int x, int y);

    public abstract void onShow();

    public abstract void onHide();

    public abstract void onSizeChanged();

    public abstract void paint(Graphics g);

    public abstract void onResize();

    /**
     * On first call skips a 4-byte header and reads 16 big-endian ints, e.g. bytes 01 02 03 04
     * give 0x01020304; & 255 keeps negative bytes from sign-extending. Any failure leaves all 16
     * at zero and is not retried, and index must be 0 to 15.
     */
    public static int getWord(int index) {
        if (words == null) {
            DataInputStream is = null;
            words = new int[16];

            try {
                is = new DataInputStream(ResourceLoader.openResource("/res/wrdat.res"));
                is.skipBytes(4);
                byte[] bytes = new byte[4];

                int wordIndex;
                for (wordIndex = 0; wordIndex < words.length; ++wordIndex) {
                    for (int byteIndex = 0; byteIndex < 4; ++byteIndex) bytes[byteIndex] = is.readByte();

                    words[wordIndex] = ((bytes[0] & 255) << 24) + ((bytes[1] & 255) << 16) + ((bytes[2] & 255) << 8) + (bytes[3] & 255);
                }
            } catch (Exception e) {
                for (int i = 0; i < words.length; ++i) words[i] = 0;
            } finally {
                if (is != null)
                    try {
                        is.close();
                    } catch (Exception ignored) {
                    }

            }
        }

        return words[index];
    }

    public GameHost(MIDlet midlet) {
        GameHost.midlet = midlet;
        GameCanvas canvas = new GameCanvas(this);
        GameHost.canvas = canvas;
        Display.getDisplay(GameHost.midlet).setCurrent(canvas);
    }
}
