/*
 * Base for the game's screens: its constructor stores the MIDlet and a new GameCanvas bound to the
 * screen as shared static state, then makes that canvas current. Subclasses supply the lifecycle,
 * tick, paint, back and key hooks. A static lookup reads sixteen integers from a resource once and
 * serves them by index.
 */
package com.obmebex;

import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class AbstractScreen
{
    private static int[] table = null;
    public static GameCanvas view;
    private static MIDlet midlet;

    /**
     * Loads the table on the first call only; later calls just index it. Valid indices are 0 to
     * 15; anything else throws ArrayIndexOutOfBoundsException.
     */
    public static int lookup(int index)
    {
        if(table == null)
        {
            DataInputStream stream = null;

            table = new int[16];

            int tableIndex = 0;

            try
            {
                stream = new DataInputStream(ResourceLoader.openResource("/res/wrdat.res"));
                stream.skipBytes(4);

                byte[] bytes = new byte[4];

                for(tableIndex = 0; tableIndex < table.length; tableIndex++)
                {
                    for(int byteIndex = 0; byteIndex < 4; byteIndex++)
                    {
                        bytes[byteIndex] = stream.readByte();
                    }

                    // Big-endian assembly: bytes 0x00 0x00 0x01 0x02 give 256 + 2 = 258. The 0xff
                    // masks keep negative bytes from sign-extending.
                    table[tableIndex] = ((bytes[0] & 0xff) << 24) + ((bytes[1] & 0xff) << 16) + ((bytes[2] & 0xff) << 8) + (bytes[3] & 0xff);
                }
            }
            catch(Exception e)
            {
                // Any read failure, even after some entries were filled, leaves the whole table
                // zero. It is not retried, because table is no longer null.
                for(tableIndex = 0; tableIndex < table.length; tableIndex++)
                {
                    table[tableIndex] = 0;
                }
            }
            finally
            {
                if(stream != null)
                {
                    try
                    {
                        stream.close();
                    }
                    catch(Exception ignored)
                    {
                    }
                }
            }
        }

        return table[index];
    }

    public AbstractScreen(MIDlet midlet)
    {
        AbstractScreen.midlet = midlet;
        view = new GameCanvas(this);
        Display.getDisplay(AbstractScreen.midlet).setCurrent(view);
    }

    public abstract void init();

    public abstract void show();

    public abstract void hide();

    public abstract void pause();

    public abstract void resume();

    public abstract void tick();

    public abstract void reset();

    public abstract void dispose();

    public abstract void paint(Graphics g);

    public abstract void onBack();

    public abstract void handleKey(int keyCode);
}
