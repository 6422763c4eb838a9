/*
 * Plays sound resources through one MMAPI Player shared by two channels, 0 for effects and 1 for
 * music, each gated by its static enabled flag. play builds the resource path from the track index
 * plus the extension chosen by the constructor, creates the player, then calls itself again to
 * realize, prefetch and start it. stop releases the player, so the next play builds a new one.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class AudioPlayer implements GameResources
{
	private static AudioPlayer current = null;
	public static boolean effectsEnabled = false;
	public static boolean musicEnabled = false;
	private static int currentTrack = -1;
	private String mimeType = "";
	private String fileExtension = "";
	private Player player = null;

	public AudioPlayer(String mime)
	{
		current  = this;
		mimeType = mime;
		// Any other mime type leaves the extension empty, so the resource path is the table entry
		// alone.
		if (mime.equals("audio/x-wav")) { fileExtension = ".wav"; }
		else if (mime.equals("audio/midi")) { fileExtension = ".mid"; }
		else if (mime.equals("audio/amr")) { fileExtension = ".amr"; }
	}

	public final void play(int channel, int track, int repeat)
	{
		if ( (effectsEnabled && channel == 0) || (musicEnabled && channel == 1) ) {
			// Both channels share one player, so asking for a different track on either channel
			// stops whatever is playing.
			if (track != currentTrack) { stop(); }
			if (player == null) {
				currentTrack = track;
				if (track != currentTrack) { currentTrack = track; }

				try {
					player = Manager.createPlayer(current.getClass().getResourceAsStream(soundEventPaths[track] + fileExtension), mimeType);
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (player == null) return; //player could not be created
				// On this second pass the track matches, so nothing is stopped and the start block
				// below runs.
				play(channel, track, repeat); //play again now that the player is created
				return;
			}
			try {
				// A player that is already started is left alone, so asking again for the playing
				// track does not restart it.
				if (player.getState() != Player.STARTED) {
					player.realize();
					player.prefetch();
					if (repeat != 0) player.setLoopCount(repeat);
					player.setMediaTime(0L);
					player.start();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public final void stop()
	{
		try {
			if (player != null) {
				player.stop();
				player.deallocate();
				player.close();
				player = null;
				Painter.collectGarbage();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void toggleEffects()
	{
		if (effectsEnabled) {
			stop();
			effectsEnabled = false;
		} else {
			effectsEnabled = true;
		}
	}

	public final void toggleMusic()
	{
		if (musicEnabled) {
			stop();
			musicEnabled = false;
		} else {
			musicEnabled = true;
		}
	}

}
