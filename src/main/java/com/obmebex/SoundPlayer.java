package com.obmebex;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

/**
 * Container for an audio or video track
 */
public final class SoundPlayer implements Runnable, PlayerListener
{
	/**
	 * Only the track at trackIndex shows or clears the shared videoControl.
	 */
	private static Vector tracks = new Vector();
	private static int trackIndex = -1;
	private static boolean muted		 = false;
	private static boolean visible		 = true;

	// Player instance
	private Player player;

	private static VideoControl videoControl;

	// Parameters
	private String mediaUrl = null;
	private byte[] mediaData = null;
	private InputStream mediaStream = null;
	private String contentType = null;

	// Status
	private int playState = 0;

	// Datas
	private long mediaTime		= 0;
	private int loopCount		= 1;
	private int volume			= 100;

	// Flags
	private boolean closed	   = false;

	// Retry Count
	private static int retryCount = 0;

	// Misc
	private Exception loadError = null;
	private boolean restartPending = false;

	// Static fields
	private static int slot = 0;
	private static int previousIndex = -1;
	private static int activeSlot = -1;
	private static int maxVolume = 50;
	private static boolean prepared = false;

	/**
	 * Does nothing.
	 */
	static void reset()
	{
	}

	/**
	 * Empty the track table.
	 * 
	 * @param count
	 *			The expected number of tracks.
	 */
	static void init(int count)
	{
		tracks = new Vector(count);
		trackIndex = -1;
		prepared = true;
		reset();
	}

	/**
	 * Load sound id from the resource pack as a MIDI track and add it to the track table.
	 * 
	 * @param id
	 * @return The loaded track; its state is -1 if loading failed.
	 */
	static SoundPlayer create(int id)
	{
		SoundPlayer track = new SoundPlayer();
		track.mediaData = ResourceLoader.loadBytes(id);
		track.contentType = "audio/midi";
		tracks.addElement(track);
		trackIndex = tracks.indexOf(track);
		track.run();
		return track;
	}

	/**
	 * Close the track in the given slot and remove it from the track table.
	 * 
	 * @param index
	 * @throws Exception
	 */
	static void release(int index) throws Exception
	{
		SoundPlayer track = (SoundPlayer) tracks.elementAt(index);
		tracks.removeElementAt(index);
		if (index == trackIndex)
		{
			trackIndex = -1;
			videoControl = null;
		}
		track.close();
	}

	/**
	 * Return the state of the track in the given slot (2 = started).
	 * 
	 * @param index
	 * @return The track state.
	 */
	static int getStatus(int index)
	{
		return ((SoundPlayer) tracks.elementAt(index)).playState;
	}

	/**
	 * Release the player.
	 * 
	 * @throws Exception
	 */
	void close() throws Exception
	{
		stopPlayback();
		if (player != null)
		{
			player.deallocate();
			player.removePlayerListener(this);
			player.close();
			player = null;
		}
		playState = 0;
		closed = true;
	}

	/**
	 * Play the track from time 0. A track that failed to load is not played.
	 * 
	 * @throws Exception
	 */
	void play() throws Exception
	{
		if (playState == 0)
			run();
		if (playState == -1)
			return;

		if (playState == 2) // started
			stopPlayback();

		if ((playState == 1) || (playState == 3))
		{
			setLoopCount(loopCount);
			if (player.getState() != Player.UNREALIZED)
				player.setMediaTime(0);
			player.start();
			waitForState(Player.STARTED);
			playState = 2; // started
		}
	}

	/**
	 * Handle player events.
	 * 
	 * @param player_
	 * @param event
	 * @param eventData
	 */
	public final void playerUpdate(Player player_, String event, Object eventData)
	{
		// Events from any other player are ignored.
		if (player_ != player)
			return;

		try
		{
			if (PlayerListener.END_OF_MEDIA.equals(event))
			{
				mediaTime = 0;
				// A single-play track returns to realized (1) at end of media.
				if (loopCount == 1)
				{
					playState = 1;
				}
			} 
			else if (event.equals(PlayerListener.DEVICE_UNAVAILABLE))
			{
				if (playState == 2)
				{
					stopPlayback();
					// stopPlayback() clears restartPending, so the flag must be set after it.
					restartPending = true;
				} 
			} 
			else if (event.equals(PlayerListener.DEVICE_AVAILABLE))
			{ 
				if (getPlayerState() == Player.REALIZED)
				{
					player.prefetch();
					waitForState(Player.PREFETCHED);
				} 
				if (restartPending)
				{
					// run() ends in state -1 with loadError set when loading fails, so the throw
					// below follows.
					if (playState == 0)
					{
						playState = 0;
						run();
					} 
					if (playState == -1 && loadError != null)
						throw loadError;

					if (playState == 2) // started
						stopPlayback();

					if ((playState == 1) || (playState == 3))
					{ // realized or
						// prefetched
						try
						{
							if (tracks.indexOf(this) == trackIndex && videoControl != null)
								videoControl.setVisible(visible);
							// The loop count is applied before start, while the player is not yet
							// started.
							setLoopCount(loopCount);
							long time = 0;
							// A restart always plays from time 0.
							if (player.getState() != Player.UNREALIZED)
								player.setMediaTime(time);
							player.start();
							waitForState(Player.STARTED);
							playState = 2; // started
						} 
						catch (Exception e)
						{
							throw new Exception("[Track " + tracks.indexOf(this) + "] Play error : " + e.getMessage());
						}
					} 
					restartPending = false;
				} 
			} 
			else if (PlayerListener.DURATION_UPDATED.equals(event))
			{
				long duration = ((Long) eventData).longValue();
				return;
			} 
			else if (PlayerListener.ERROR.equals(event))
			{
				// After release the player is null, and playState 0 marks it as unloaded.
				stopPlayback();
				if (playState != -1 &&  playState != 0)
				{
					stopPlayback();
					try
					{
						player.deallocate();
						player.removePlayerListener(this);
						player.close();
						player = null;
						if (tracks.indexOf(this) == trackIndex)
							videoControl = null;
						playState = 0;
					} 
					catch (Exception e)
					{
						throw new Exception("[Track " + tracks.indexOf(this) + "] Release error : " + e.getMessage());
					}
				} 
			}
		} 
		catch (Exception e)
		{
			String str = new StringBuffer().append("MADMedia::playerUpdate: ").append(e.getMessage()).toString();
		}
	}

	/**
	 * Load media from mediaData. A failure records a load error.
	 */
	public final void run()
	{
		loadError = null;
		try
		{
			player = Manager.createPlayer(new ByteArrayInputStream(mediaData), contentType);
			player.addPlayerListener(this);
			player.realize();
			player.prefetch();
			playState = 3; // prefetched
		}
		catch (Exception e)
		{
			loadError = new Exception("Load error : " + e.getMessage());
			playState = -1;
		}
	}

	/**
	 * Wait for the player state to be reached.
	 * 
	 * @param targetState
	 * @throws Exception
	 */
	private void waitForState(final int targetState) throws Exception
	{
		// Polls once a second for up to 3,000,000 ms (50 minutes), blocking the calling thread.
		long TIMEOUT_MS = 3000000;
		long endTime = System.currentTimeMillis() + TIMEOUT_MS;

		final int maxSleepPerLoopIteration = 1000; 
		// Poll interval in ms.

		while (getPlayerState() != targetState && System.currentTimeMillis() <= endTime)
		{

			try
			{
				Thread.sleep(maxSleepPerLoopIteration);
			} catch (Exception e)
			{
				// An interrupted sleep ends the wait early. It still throws if the state was not
				// reached.
				break;
			}
		} 

		if (getPlayerState() != targetState)
		{
			throw new Exception("Waiting for state - Timeout");
		}
	}

	/**
	 * Return the player state.
	 * 
	 * @return The player state.
	 */
	private int getPlayerState()
	{
		return player.getState();
	}

	/**
	 * Stop playback.
	 * 
	 * @throws Exception
	 */
	void stopPlayback() throws Exception
	{
		// Acts only when started or prefetched, and leaves the track realized.
		if (playState == 2 	// started
				|| playState == 3)
		{ 	// prefetched
			mediaTime = 0;
			try
			{
				player.stop();
				if (tracks.indexOf(this) == trackIndex)
					if (videoControl != null)
						videoControl.setVisible(false);
				playState = 1;	// realized
			} 
			catch (Exception e)
			{
				throw new Exception("[Track " + tracks.indexOf(this) + "] Stop error : " + e.getMessage());
			}
		}
		// This runs even when nothing was playing.
		restartPending = false;
	}

	/**
	 * Define the number of plays to loop.
	 * 
	 * @param loop
	 *			The number of plays to loop. A value of 0 is treated as 1.
	 * @throws Exception
	 */
	void setLoopCount(int loop) throws Exception
	{
		try
		{
			if (loop == 0)
				loop = 1;
			loopCount = loop;
			// Player.setLoopCount throws on a started player, and state 0 has no player.
			if (playState != 2 && playState != 0 ) {player.setLoopCount(loopCount);}
		}
		catch (Exception e)
		{
			throw new Exception("[Track " + tracks.indexOf(this) + "] " + e.getMessage());
		}
	}
}
