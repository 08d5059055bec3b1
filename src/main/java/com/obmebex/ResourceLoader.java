/*
 * Locates numbered entries inside packed data resources and returns them as images or raw bytes,
 * or null on any failure. Each lookup builds a throwaway loader whose constructor opens the data
 * file. The file comes straight from the jar, or after setMode from a per-file byte cache filled
 * on first use. The constructor then walks the file's offset table and leaves its reader at the
 * entry's length prefix, which the callers read before the payload.
 */
package com.obmebex;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceLoader
{
    private static int mode = 1;
    private DataInputStream reader = null;
    private static byte[][] resourceCache = null;
    private static boolean cacheReady = false;
    private ResourceLoader(int id, int fileIndex)
    {
        try
        {
            int size = 0;

            if(mode == 0) // memory
            {
                if((resourceCache != null) && (resourceCache[fileIndex] == null))
                {
                    // The cached copy starts after the 35-byte header (4-byte int, 1 byte, 30
                    // skipped), so both modes reach the offset table at the same point.
                    DataInputStream tempReader = new DataInputStream(openResource("/res/data" + (fileIndex == 0 ? "" : fileIndex + "") + ".res"));

                    size = tempReader.readInt();
                    resourceCache[fileIndex] = new byte[size];

                    tempReader.readByte();
                    tempReader.skipBytes(30);
                    tempReader.readFully(resourceCache[fileIndex]);
                    tempReader.close();
                }

                if(reader != null)
                {
                    reader.close();
                }

                reader = new DataInputStream(new ByteArrayInputStream(resourceCache[fileIndex]));
            }
            else if(mode == 1) // file
            {
                if(reader != null)
                {
                    reader.close();
                }

                reader = new DataInputStream(openResource("/res/data" + (fileIndex == 0 ? "" : fileIndex + "") + ".res"));
                reader.readInt();
                reader.skipBytes(31);
            }

            // The table begins with the first id it covers. skip is the number of 4-byte entries
            // that come before this id's entry.
            int skip = id - reader.readInt();

            if(skip < 0)
            {
                return;
            }

            reader.skipBytes(skip << 2);
            // Entries hold absolute file offsets; 35 is the header and (skip + 2) * 4 is what was
            // read since it. Example: base 3, id 5, stored offset 100 gives 100 - 16 - 35 = 49,
            // moving the reader from 51 to 100.
            size = reader.readInt() - (skip + 2 << 2) - 4 - 1 - 2 - 4 - 4 - 20;
            reader.skipBytes(size);
        }
        catch(Exception ignored)
        {
        }
    }

    public static void setMode(int value)
    {
        mode = 0;

        if(!cacheReady)
        {
            // Fifty slots, so fileIndex must stay below 50 in memory mode.
            resourceCache = new byte[50][];

            for(int index = 0; index < 50; index++)
            {
                resourceCache[index] = null;
            }

            cacheReady = true;
        }
    }

    public static Image loadImage(int id, int fileIndex)
    {
        try
        {
            ResourceLoader loader = new ResourceLoader(id, fileIndex);
            int length = loader.reader.readInt();
            byte[] buffer = new byte[length];

            loader.reader.readFully(buffer);
            loader.reader.close();
            return Image.createImage(buffer, 0, buffer.length);
        }
        catch(Exception e)
        {
            return null;
        }
    }

    public static InputStream openResource(String path)
    {
        // The leading slash resolves the path from the jar root; a missing resource gives null.
        return new Object().getClass().getResourceAsStream(path);
    }

    public static byte[] loadBytes(int id)
    {
        return readBytes(id, 0);
    }

    private static byte[] readBytes(int id, int fileIndex)
    {
        try
        {
            ResourceLoader loader = new ResourceLoader(id, 0);
            int length = loader.reader.readInt();
            byte[] buffer = new byte[length];

            loader.reader.readFully(buffer);
            loader.reader.close();
            return buffer;
        }
        catch(Exception ignored)
        {
            return null;
        }
    }
}
