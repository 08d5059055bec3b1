/*
 * Thread that stops the player in music slot 0, if any, without closing or releasing it.
 */
package com.obmebex;

final class StopTrackThread extends Thread
{
    public final void run()
    {
        try
        {
            if (MusicPlayer.getPlayers()[0] != null) MusicPlayer.getPlayers()[0].stopPlayback();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
