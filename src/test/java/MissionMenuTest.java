import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Job 7: the in-mission menu (speed, sound and vibration toggles, end turn, quit through its
 * confirm) and the pause menu (Game state 19) the game shows when the MIDlet is paused.
 */
public class MissionMenuTest {
    private MidletHost host;

    @After
    public void stop() throws Exception {
        host.stop();
    }

    private boolean flag(String className, String name) throws Exception {
        return ((Boolean) host.field(className, name)).booleanValue();
    }

    /** The HUD takes keys once its menu has been drawn (MenuScreen.finished cleared by paint). */
    private void waitMenu(MissionPlay play) throws Exception {
        play.waitWorld(15, 3000);
        Object hud = MidletHost.get(play.scene(), "hud");
        long end = System.currentTimeMillis() + 3000;
        while (((Boolean) MidletHost.get(hud, "finished")).booleanValue() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
    }

    /** The host pauses the MIDlet, as the emulator does when its window is iconified, and resumes it. */
    private void pauseAndResume() throws Exception {
        // Through the host's MIDlet access, the same calls the emulator makes on iconify and
        // restore.
        MIDletBridge.getMIDletAccess(host.midlet).pauseApp();
        Thread.sleep(100);
        MIDletBridge.getMIDletAccess(host.midlet).startApp();
        host.waitForState(19, 5000);
    }

    @Test
    public void missionMenuAndPauseMenu() throws Exception {
        host = MidletHost.start();
        // Eight copies of card 1 as the deck.
        MissionPlay play = MissionPlay.newGame(host, new int[] {1, 1, 1, 1, 1, 1, 1, 1});
        Object scene = play.scene();
        Object hud = MidletHost.get(scene, "hud");

        play.step(MidletHost.LEFT_SOFT);
        waitMenu(play);
        assertArrayEquals(new int[] {1, 2, 3, 4, 5}, (int[]) host.field("MenuScreen", "optionIds"));
        // speed
        int speed = ((Integer) host.field("Game", "difficulty")).intValue();
        // Speed cycles through 1, 2, 3: 3 % 3 + 1 = 1.
        play.step(MidletHost.DOWN, 3);
        play.step(MidletHost.FIRE);
        assertEquals(speed % 3 + 1, host.field("Game", "difficulty"));
        // options: music, sound effects, vibration, each toggled once, then back
        boolean music = flag("AudioPlayer", "effectsEnabled");
        boolean effects = flag("AudioPlayer", "musicEnabled");
        boolean vibration = flag("Game", "vibrationEnabled");
        // One entry up, the options submenu.
        play.step(MidletHost.UP);
        play.step(MidletHost.FIRE);
        assertArrayEquals(new int[] {6, 7, 8}, (int[]) host.field("MenuScreen", "subIds"));
        play.step(MidletHost.FIRE);
        play.step(MidletHost.DOWN);
        play.step(MidletHost.FIRE);
        play.step(MidletHost.DOWN);
        play.step(MidletHost.FIRE);
        assertEquals(!music, flag("AudioPlayer", "effectsEnabled"));
        assertEquals(!effects, flag("AudioPlayer", "musicEnabled"));
        assertEquals(!vibration, flag("Game", "vibrationEnabled"));
        play.step(MidletHost.LEFT_SOFT);
        assertFalse(((Boolean) MidletHost.get(hud, "inSubmenu")).booleanValue());
        // Back closes the submenu and leaves the mission in state 15.
        assertEquals(15, play.world("currentState"));

        // quit, then Back at its question: the mission goes on
        play.step(MidletHost.DOWN, 2);
        play.step(MidletHost.FIRE);
        // State 25 is the quit question.
        play.waitWorld(25, 3000);
        play.step(MidletHost.LEFT_SOFT);
        waitMenu(play);
        // Still on the game screen: the mission was not left.
        assertEquals(17, host.state());

        // end turn with both actions unused: 4 more delay, the enemies move, the next turn comes
        play.step(MidletHost.FIRE);
        play.waitWorld(7, 15000);
        assertEquals(4, MidletHost.get(scene, "delaySpent"));
        assertEquals(2, play.player("turnPhase"));
        assertEquals(0, play.player("delay"));
        // The hand is refilled to six for the new turn.
        assertEquals(6, play.pile("selected").size());

        // the MIDlet loses the display: the pause menu; Back resumes the same mission
        pauseAndResume();
        // The pause menu's entries.
        assertArrayEquals(new int[] {25, 26, 27, 28}, (int[]) host.field("Game", "menuItemIds"));
        host.tap(MidletHost.LEFT_SOFT);
        host.waitForState(17, 5000);
        assertSame(scene, play.scene());
        play.waitWorld(7, 3000);

        // paused again: quit, Back at the exit confirm, quit and confirm: the main menu
        pauseAndResume();
        // The fourth pause entry, quit; Game state 16 is the exit confirm.
        host.tap(MidletHost.DOWN, 3);
        host.tap(MidletHost.FIRE);
        host.waitForState(16, 5000);
        host.tap(MidletHost.LEFT_SOFT);
        host.waitForState(19, 5000);
        assertSame(scene, play.scene());
        host.tap(MidletHost.FIRE);
        host.waitForState(16, 5000);
        host.tap(MidletHost.FIRE);
        host.waitForState(4, 10000);
        // Quitting clears Game.gameWorld.
        assertNull(play.scene());
    }
}
