/*
 * Static front for background music, which all plays through slot 0 of players. playAsync and
 * stopAll hand the work to short-lived threads, which reach the shared arrays through getPlayers
 * and getTrackIds. busy is raised by callers after requesting a start and cleared by stopAll.
 */
package com.obmebex;

public final class MusicPlayer
{
    private static int[] trackIds = new int[2];
    public static boolean busy = false;
    private static SoundPlayer[] players = new SoundPlayer[2];

    private MusicPlayer()
    {
    }

    public synchronized static void initPlayers()
    {
        trackIds[0] = 1;
        trackIds[1] = 2;

        try
        {
        	SoundPlayer.init(1);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void playAsync(int track, int loops)
    {
        new PlayTrackThread(track, loops).start();
    }

    public static void playDelayed(int track, int loops)
    {
        try
        {
            Thread.sleep(3000);
        }
        catch (InterruptedException e)
        {
        }

        playAsync(track, -1);
    }

    public static void stopAll()
    {
        busy = false;
        new StopTrackThread().start();
    }

    public static boolean isPlaying()
    {
        try
        {
            // Status 2 of slot 0 counts as playing; any failure reads as not playing.
            return SoundPlayer.getStatus(0) == 2;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    static SoundPlayer[] getPlayers()
    {
        return players;
    }

    static int[] getTrackIds()
    {
        return trackIds;
    }
}
