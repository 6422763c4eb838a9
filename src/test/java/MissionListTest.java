/*
 * Drives the play submenu through key presses on a freshly started game and reads Game's and
 * GameWorld's static fields to check each step. Each test starts its own host, reaches the main
 * menu and sets Game's unlock counters by reflection before Fire builds the submenu. It then
 * checks the submenu ids, the list ids and the loaded level. The @After method stops the game loop
 * so the next test starts clean.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * Job 5: the play submenu (main menu item 1): random mission (15), weapon and armor mission lists
 * (16, 17) and the item list (18); choosing an entry starts that mission (Game state 17).
 */
public class MissionListTest {
    private MidletHost host;

    @After
    public void stop() throws Exception {
        host.stop();
    }

    @Test
    public void armorListStartsTheChosenMission() throws Exception {
        host = MidletHost.start();
        host.toMainMenu();
        // The counters are set before Fire opens the submenu, so the lists built from them hold
        // exactly two and three entries, as {6, 7} and {6, 7, 8} show.
        host.setField("Game", "weaponCount", 2);
        host.setField("Game", "armorCount", 3);
        host.tap(MidletHost.FIRE);
        assertArrayEquals(new int[] {15, 16, 17}, (int[]) host.field("Game", "subMenuItemIds"));
        host.tap(MidletHost.DOWN);
        host.tap(MidletHost.FIRE);
        host.waitForState(6, 3000);
        assertArrayEquals(new int[] {6, 7}, (int[]) host.field("Game", "menuItemIds"));
        // Left soft goes back to the main menu, so the next Fire reopens the submenu and two Down
        // presses reach its third entry.
        host.tap(MidletHost.LEFT_SOFT);
        host.waitForState(4, 3000);

        host.tap(MidletHost.FIRE);
        host.tap(MidletHost.DOWN, 2);
        host.tap(MidletHost.FIRE);
        host.waitForState(6, 3000);
        assertArrayEquals(new int[] {6, 7, 8}, (int[]) host.field("Game", "menuItemIds"));
        // The returned image is not checked; the call only makes the list screen's drawing code
        // run once without throwing.
        host.paint();
        host.tap(MidletHost.UP);
        host.tap(MidletHost.FIRE);
        host.waitForState(17, 10000);
        assertEquals(8, host.field("GameWorld", "levelIndex"));
        assertEquals(44, host.field("GameWorld", "gridWidth"));
    }

    @Test
    public void randomMissionIsAnUnlockedOne() throws Exception {
        host = MidletHost.start();
        host.toMainMenu();
        // With the counter at 9, the random pick is checked to fall in 6 to 9 inclusive, and
        // Game.missionId must equal the level that was loaded.
        host.setField("Game", "unlockedMissions", 9);
        host.tap(MidletHost.FIRE);
        assertArrayEquals(new int[] {15}, (int[]) host.field("Game", "subMenuItemIds"));
        host.tap(MidletHost.FIRE);
        host.waitForState(17, 10000);
        int level = ((Integer) host.field("GameWorld", "levelIndex")).intValue();
        assertTrue("level " + level, level >= 6 && level <= 9);
        assertEquals(level, MidletHost.get(host.game, "missionId"));
    }

    @Test
    public void itemListPlaysItsOwnLevel() throws Exception {
        host = MidletHost.start();
        host.toMainMenu();
        // This flag adds entry 18 to the submenu, and one Up from the first entry lands on it, the
        // last one.
        host.setField("Game", "advancedUnlocked", Boolean.TRUE);
        host.setField("Game", "itemCount", 2);
        host.tap(MidletHost.FIRE);
        assertArrayEquals(new int[] {15, 16, 17, 18}, (int[]) host.field("Game", "subMenuItemIds"));
        host.tap(MidletHost.UP);
        host.tap(MidletHost.FIRE);
        host.waitForState(6, 3000);
        assertArrayEquals(new int[] {0, 1}, (int[]) host.field("Game", "menuItemIds"));
        assertArrayEquals(new int[] {548, 551}, (int[]) host.field("Game", "menuLabelIds"));
        host.tap(MidletHost.DOWN);
        host.tap(MidletHost.FIRE);
        host.waitForState(17, 10000);
        assertEquals(14, host.field("GameWorld", "levelIndex"));
        assertEquals(24, host.field("GameWorld", "gridWidth"));
    }
}
