/*
 * Plays sounds through one SoundPlayer slot. Each play call tears down the player in slot 0, then
 * loads and starts the requested sound, but only while GameScreen.soundOn is set. After
 * initSounds, indices 0 and 1 map to sound ids 1 and 2.
 */
package com.obmebex;

public final class SoundManager
{
    public static boolean enabled = false;
    private static int[] soundIds = new int[2];
    private static SoundPlayer[] players = new SoundPlayer[2];
    private SoundManager()
    {
    }

    public static final synchronized void initSounds()
    {
        soundIds[0] = 1;
        soundIds[1] = 2;
        try
        {
            SoundPlayer.init(1);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void play(int index, int loopCount)
    {
        try
        {
            if(GameScreen.soundOn)
            {
                try
                {
                    // Closing and releasing the old player before loading keeps only one player
                    // alive. Errors here are swallowed so a broken old player cannot block the new
                    // sound.
                    if(players[0] != null)
                    {
                        players[0].stop();
                        players[0].close();
                        SoundPlayer.release(0);
                    }
                }
                catch(Exception ignored)
                {
                }

                // index must be 0 or 1; any other value throws, is caught below, and nothing
                // plays.
                players[0] = SoundPlayer.load(soundIds[index]);
                // The loopCount argument is used as the loop count; playLoop passes -1, which in
                // MMAPI loops without end.
                players[0].setLoopCount(loopCount);
                players[0].start();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void playLoop(int index, int volume)
    {
        play(index, -1);
    }

    public static void stop()
    {
        enabled = false;
        try
        {
            if(players[0] != null)
            {
                players[0].stop();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public static boolean isPlaying()
    {
        try
        {
            // Any exception, such as an empty slot, counts as not playing.
            if(SoundPlayer.getState(0) == 2)
            {
                return true;
            }
        }
        catch(Exception ignored)
        {
        }

        return false;
    }
}
