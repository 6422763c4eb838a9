import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

/**
 * Job 14: music (channel 1) and effects (channel 0) are asked of the host's player as the sound
 * screen and the options set them. The tracks are silent placeholders.
 */
public class AudioTest {
    private MidletHost host;

    @After
    public void stop() throws Exception {
        host.stop();
    }

    private Player player() throws Exception {
        // The player field inside Game.soundPlayer. It is null while nothing has been asked to
        // play.
        return (Player) MidletHost.get(host.field("Game", "soundPlayer"), "player");
    }

    private void assertPlaying(int track) throws Exception {
        assertEquals(track, host.field("AudioPlayer", "currentTrack"));
        assertEquals(Player.STARTED, player().getState());
    }

    @Test
    public void channelsFollowTheSettings() throws Exception {
        host = MidletHost.start();
        host.waitForState(1, 10000);
        host.tap(MidletHost.FIRE);
        host.waitForState(2, 3000);
        host.tap(MidletHost.UP);
        host.tap(MidletHost.FIRE);
        host.waitForState(4, 10000);
        // Menu music is track 0, started once state 4 is reached with sound on.
        assertPlaying(0);

        // options: the confirm effect replaces the menu music
        host.tap(MidletHost.DOWN, 4);
        host.tap(MidletHost.FIRE);
        host.waitForState(7, 5000);
        assertPlaying(12);
        // effects off (the list still opened with its effect)
        host.tap(MidletHost.DOWN, 2);
        host.tap(MidletHost.FIRE);
        host.tap(MidletHost.DOWN);
        host.tap(MidletHost.FIRE);
        assertEquals(Boolean.FALSE, host.field("AudioPlayer", "effectsEnabled"));
        // music off stops the player; with effects off, opening a list asks for nothing
        host.tap(MidletHost.UP);
        host.tap(MidletHost.FIRE);
        host.tap(MidletHost.DOWN);
        host.tap(MidletHost.FIRE);
        // Turning music off leaves no player at all, not just a stopped one.
        assertNull(player());
        host.tap(MidletHost.FIRE);
        // Checked again after a list opens, because with effects also off no confirm effect is
        // asked for.
        assertNull(player());
        host.tap(MidletHost.LEFT_SOFT);
        // music on again: the menu music starts at once
        host.tap(MidletHost.FIRE);
        host.tap(MidletHost.FIRE);
        // Music back on restarts track 0 without leaving the options.
        assertPlaying(0);
    }

    @Test
    public void soundOffAtStartAsksForNothing() throws Exception {
        host = MidletHost.start();
        host.toMainMenu();
        host.tap(MidletHost.FIRE);
        // Sound is off from the start here, so the FIRE that would play the confirm effect leaves
        // the player null.
        assertNull(player());
    }
}
