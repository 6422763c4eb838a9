/*
 * Drives the emulated game by key taps from the main menu into the new game / continue submenu and
 * checks which submenu items appear, which level state 17 loads and what happens to
 * unlockedMissions. Each test starts its own host, and the @After method stops it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Job 4: new game and continue (main menu item 5, submenu 19 / 20), with the confirmation when progress exists. */
public class NewGameTest {
    private MidletHost host;

    @After
    public void stop() throws Exception {
        host.stop();
    }

    @Test
    public void newGameStartsMissionZero() throws Exception {
        host = MidletHost.start();
        host.toMainMenu();
        host.tap(MidletHost.DOWN);
        host.tap(MidletHost.FIRE);
        // With no progress, the submenu offers only item 19.
        assertArrayEquals(new int[] {19}, (int[]) host.field("Game", "subMenuItemIds"));
        host.tap(MidletHost.FIRE);
        host.waitForState(17, 10000);
        assertEquals(0, host.field("GameWorld", "levelIndex"));
    }

    @Test
    public void progressOffersContinueAndAsksBeforeANewGame() throws Exception {
        host = MidletHost.start();
        host.toMainMenu();
        host.setField("Game", "unlockedMissions", 3);
        host.tap(MidletHost.DOWN);
        host.tap(MidletHost.FIRE);
        // With unlockedMissions set to 3, the submenu also lists item 20.
        assertArrayEquals(new int[] {19, 20}, (int[]) host.field("Game", "subMenuItemIds"));

        // new game asks first; up and down wait, Back leaves the progress alone
        host.tap(MidletHost.FIRE);
        // The confirmation turns menuEnabled off, so the DOWN below leaves subCursorIndex at 0.
        assertFalse((Boolean) MidletHost.get(host.game, "menuEnabled"));
        host.paint();
        host.tap(MidletHost.DOWN);
        assertEquals(0, MidletHost.get(host.game, "subCursorIndex"));
        host.tap(MidletHost.LEFT_SOFT);
        assertTrue((Boolean) MidletHost.get(host.game, "menuEnabled"));
        assertEquals(4, host.state());
        assertEquals(3, host.field("Game", "unlockedMissions"));

        // continue plays the last unlocked mission
        host.tap(MidletHost.FIRE);
        host.tap(MidletHost.DOWN);
        host.tap(MidletHost.FIRE);
        host.waitForState(17, 10000);
        // Continue loads levelIndex 3, the value just put into unlockedMissions.
        assertEquals(3, host.field("GameWorld", "levelIndex"));
        // Leaves the running mission through the pause menu (state 16) and returns to the main
        // menu, state 4.
        host.pauseMission();
        host.tap(MidletHost.UP);
        host.tap(MidletHost.FIRE);
        host.waitForState(16, 3000);
        host.tap(MidletHost.FIRE);
        host.waitForState(4, 10000);

        // confirmed new game wipes the progress and starts mission 0
        host.tap(MidletHost.DOWN);
        // DOWN and FIRE open the submenu, the next FIRE picks new game, and the last FIRE confirms
        // it.
        host.tap(MidletHost.FIRE);
        host.tap(MidletHost.FIRE);
        host.tap(MidletHost.FIRE);
        host.waitForState(17, 10000);
        assertEquals(0, host.field("Game", "unlockedMissions"));
        assertEquals(0, host.field("GameWorld", "levelIndex"));
    }
}
