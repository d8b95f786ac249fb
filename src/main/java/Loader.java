import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class Loader implements Runnable
{
	private boolean ready = false;
	int soundIndex = -1;
	static boolean running = false;
	static int requestedSound = -1;
	static int playingSound = -1;
	static int loopCount = 1;

	static byte[][] soundData;

	private static Player player;
	private static int[] soundTypes = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

	private static boolean loadSound(int index)
	{
		try
		{
			// A negative index or an empty slot fails before any player is created.
			if (index < 0 || soundData[index] == null)
				return false;

			ByteArrayInputStream stream = new ByteArrayInputStream(soundData[index]);

			switch (soundTypes[index])
			{
				case 0:
					player = Manager.createPlayer(stream, "audio/midi");
					break;

				case 1:
					player = Manager.createPlayer(stream, "audio/wav");
					break;

				default:
					break;
			}

			player.realize();

			player.prefetch();

			return true;
		} catch (Exception e)
		{
			// A player that fails to realize or prefetch is never marked playing, so no stop
			// would close it.
			if (player != null)
				player.close();
			player = null;
			return false;
		}
	}

	public static void stopSound()
	{
		try
		{
			// With nothing marked as playing, the early return leaves the player reference as it
			// is.
			if (playingSound == -1)
				return;

			playingSound = -1;

			if (player == null)
				return;

			player.close();
		} catch (Exception e)
		{
		}

		// Reached whether close succeeded or threw, so the reference is dropped either way.
		player = null;
	}

	public final void run()
	{
		running = true;

		while (running)
		{
			try
			{
				// -1 means no pending request; the loop then only yields and polls again.
				if (requestedSound != -1)
				{
					// Taken and cleared before loading, so a request posted meanwhile waits for
					// the next pass, and a sound that fails to load or start is dropped, not
					// retried.
					soundIndex = requestedSound;
					requestedSound = -1;
					stopSound();
					if (loadSound(soundIndex))
					{
						playingSound = soundIndex;

						// Set before start, so the count applies to this newly loaded sound.
						player.setLoopCount(loopCount);

						if (player != null)
							player.start();
					}
				} else
					Thread.yield();

			} catch (Exception e)
			{

			}
		}
	}
}
