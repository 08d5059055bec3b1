/*
 * Thread that replaces the player in music slot 0 with a new one for one track and starts it,
 * doing nothing when music is off.
 */
package com.obmebex;

final class PlayTrackThread extends Thread
{
    private final int trackIndex;
    private final int loopCount;

    PlayTrackThread(int trackIndex, int loopCount)
    {
        this.trackIndex = trackIndex;
        this.loopCount = loopCount;
    }

    public final void run()
    {
        try
        {
            if (GameScreen.musicOn)
            {
                try
                {
                    // The old player is stopped, closed and released; errors here are ignored so
                    // they can't keep the new track from loading.
                    if (MusicPlayer.getPlayers()[0] != null)
                    {
                        MusicPlayer.getPlayers()[0].stopPlayback();
                        MusicPlayer.getPlayers()[0].close();
                        SoundPlayer.release(0);
                    }
                }
                catch (Exception ignore)
                {

                }

                // trackIndex 0 or 1 is mapped to a sound id through MusicPlayer's table.
                MusicPlayer.getPlayers()[0] = SoundPlayer.create((MusicPlayer.getTrackIds()[this.trackIndex]));
                MusicPlayer.getPlayers()[0].setLoopCount(this.loopCount);

                // retry until playback starts, at most ten times
                for (int tries = 0; tries < 10; tries++)
                {
                    try
                    {
                        MusicPlayer.getPlayers()[0].play();
                        break;
                    }
                    catch (Exception ignore)
                    {

                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
