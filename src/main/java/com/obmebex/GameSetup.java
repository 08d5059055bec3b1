/*
 * Sequential reader over one resource at a time, held in a static stream. openFile must succeed
 * before the read and skip calls, and close drops the stream so the next file can be opened. Each
 * read method swallows its exception and returns -1. A signed -1 from readShort or readByte
 * therefore cannot be told apart from a read failure.
 */
package com.obmebex;

import java.io.DataInputStream;
import java.io.InputStream;

public final class GameSetup
{
    private static DataInputStream stream = null;
    private static int headerValue = -1;
    private static int flags = 0x0000;

    public static void init()
    {
    }

    public static boolean openFile(String fileName)
    {
        // A false result means no new stream was set up; any previous stream stays in place.
        if(fileName == null)
        {
            return false;
        }

        InputStream in = null;

        try
        {
            if((in = ResourceLoader.openResource("/" + fileName)) == null)
            {
                return false;
            }

            stream = new DataInputStream(in);
        }
        catch(Exception e)
        {
            new StringBuffer().append("PMFile.openFile(): Error! File ").append(fileName).append(" not found in jar.").toString();

            e.printStackTrace();

            try
            {
                while(true)
                {
                    Thread.sleep(100L);
                }
            }
            catch(Exception ignored)
            {
            }
        }

        return true;
    }

    public static void skipBytes(int count)
    {
        try
        {
            // skip may consume fewer bytes than asked, so the loop subtracts what was actually
            // skipped and repeats until count reaches zero.
            for(; count > 0; count -= stream.skip(count))
            {
            }
        }
        catch(Exception ignored)
        {
        }
    }

    public static int readUnsignedShort()
    {
        try
        {
            // Real values run from 0 to 65535, so -1 here only ever signals failure.
            return stream.readUnsignedShort();
        }
        catch(Exception e)
        {
            return -1;
        }
    }

    public static short readShort()
    {
        try
        {
            return stream.readShort();
        }
        catch(Exception e)
        {
            return -1;
        }
    }

    public static int readUnsignedByte()
    {
        try
        {
            return stream.readUnsignedByte();
        }
        catch(Exception e)
        {
            return -1;
        }
    }

    public static byte readByte()
    {
        try
        {
            return stream.readByte();
        }
        catch(Exception e)
        {
            return -1;
        }
    }

    public static void close()
    {
        try
        {
            stream.close();
        }
        catch(Exception ignored)
        {
        }

        stream = null;
    }
}
