import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * Job 6, the enemies' side of a mission: after the player ends a turn, each guard takes its own
 * turn (GameWorld state 20 driving Monster.updateTurn and update) and the turn comes back to the
 * player. Mission 6: guard 0 waits a turn on its post, then walks its patrol leg east; a player
 * standing on that line is seen, chased and hit, and the hit raises the alarm; guard 3 patrols
 * its own leg; the camera (kind 9) never moves.
 */
public class EnemyTurnTest {
    private MidletHost host;

    @After
    public void stop() throws Exception {
        host.stop();
    }

    static int get(Object target, String name) throws Exception {
        return ((Integer) MidletHost.get(target, name)).intValue();
    }

    static boolean flag(Object target, String name) throws Exception {
        return ((Boolean) MidletHost.get(target, name)).booleanValue();
    }

    /** From a fresh start to the first turn of a mission (continue, with missions up to it open). */
    static MissionPlay toMission(MidletHost host, int mission, int card) throws Exception {
        MissionPlay play = new MissionPlay(host);
        host.toMainMenu();
        // Opens every mission up to the given one, so continue reaches it.
        host.setField("Game", "unlockedMissions", new Integer(mission));
        if (mission > 6) {
            // as a save past mission 6 holds it: its win opened the first mission of each list
            host.setField("Game", "weaponCount", new Integer(1));
            host.setField("Game", "armorCount", new Integer(1));
        }
        // Thirty copies of one card, so every card drawn is the same.
        int[] deck = new int[30];
        for (int i = 0; i < deck.length; i++) {
            deck[i] = card;
        }
        play.setDeck(deck);
        // DOWN, FIRE, DOWN, FIRE chooses continue and then the mission on the main menu.
        host.tap(MidletHost.DOWN);
        host.tap(MidletHost.FIRE);
        host.tap(MidletHost.DOWN);
        host.tap(MidletHost.FIRE);
        play.toFirstTurn();
        return play;
    }

    /** Puts the player on a cell, in the mission and in the 3D scene, as a walk there would. */
    static void place(MissionPlay play, int col, int row) throws Exception {
        MidletHost host = play.host;
        Object player = play.player();
        MidletHost.set(player, "col", new Integer(col));
        MidletHost.set(player, "row", new Integer(row));
        // The row drives X and the column drives Y. For example, col 17 and row 9 give posX 180
        // and posY 340.
        MidletHost.set(player, "posX", new Integer(row * 20));
        MidletHost.set(player, "posY", new Integer(col * 20));
        Integer level = (Integer) host.field("GameWorld", "levelIndex");
        Object actor = MidletHost.get(host.field("Game", "gameScene"), "player");
        // The scene actor uses grid cells of 80 units from GameScene.toGridX and toGridY for the
        // level, not the mission's 20.
        MidletHost.set(actor, "x", new Integer(((Integer) host.call("GameScene", "toGridX", new Integer(row), level)).intValue() * 80));
        MidletHost.set(actor, "y", new Integer(((Integer) host.call("GameScene", "toGridY", new Integer(col), level)).intValue() * 80));
    }

    /**
     * Ends the player's turn from the in-mission menu (Back, then its first entry) and waits for
     * the player's next turn; with backInEnemyTurn, Back is pressed once while a guard acts.
     */
    static void endTurn(MissionPlay play, boolean backInEnemyTurn) throws Exception {
        play.step(MidletHost.LEFT_SOFT);
        // State 15 is the in-mission menu. The first FIRE waits up to 3 s for the hud's finished
        // flag to clear.
        play.waitWorld(15, 3000);
        Object hud = MidletHost.get(play.scene(), "hud");
        long end = System.currentTimeMillis() + 3000;
        while (flag(hud, "finished") && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        play.step(MidletHost.FIRE);
        end = System.currentTimeMillis() + 30000;
        // The turn is back only when both currentState and nextState are 7. The 30 s limit makes a
        // stuck enemy turn fail with its state and guard.
        while (play.world("currentState") != 7 || play.world("nextState") != 7) {
            assertTrue("the enemies' turn hangs in state " + play.world("currentState") + ", guard "
                    + play.world("activeActorIndex"), System.currentTimeMillis() < end);
            // Back is pressed only once, the first time state 20 is seen.
            if (backInEnemyTurn && play.world("currentState") == 20) {
                play.step(MidletHost.LEFT_SOFT);
                backInEnemyTurn = false;
            }
            Thread.sleep(20);
        }
    }

    @Test
    public void theCameraSeesAStepIntoItsViewAndCallsTheGuardsNearIt() throws Exception {
        host = MidletHost.start();
        MissionPlay play = toMission(host, 6, 1);
        Object[] guards = (Object[]) host.field("GameWorld", "monsters");
        // the camera at (13,17) looks south
        assertEquals(9, get(guards[4], "type"));
        assertEquals(4, get(guards[4], "facing"));
        place(play, 17, 9);
        play.play(0);
        play.waitWorld(13, 3000);

        // a step that stays out of its view: nothing
        play.step(MidletHost.RIGHT);
        play.waitWorld(13, 3000);
        // One RIGHT step moves the player two rows, from 9 to 11.
        assertEquals(11, play.player("row"));
        assertFalse(flag(guards[4], "attacking"));
        assertEquals(0, host.field("GameWorld", "alarmCount"));

        // a step into it: the alarm, and the guards within 12 cells of the camera come
        play.step(MidletHost.RIGHT);
        play.waitWorld(13, 3000);
        assertEquals(13, play.player("row"));
        assertTrue(flag(guards[4], "attacking"));
        assertEquals(1, host.field("GameWorld", "alarmCount"));
        // The camera's alarm sets a cooldown of 100.
        assertEquals(100, host.field("GameWorld", "alertCooldown"));
        // Only guard 2 is within 12 cells of the camera; guards 0, 1 and 3 stay put.
        assertTrue(flag(guards[2], "attacking"));
        assertFalse(flag(guards[1], "attacking"));
        assertFalse(flag(guards[3], "attacking"));
        assertFalse(flag(guards[0], "attacking"));
    }

    @Test
    public void guardsPatrolSeeChaseAndHit() throws Exception {
        host = MidletHost.start();
        MissionPlay play = toMission(host, 6, 1);
        Object[] guards = (Object[]) host.field("GameWorld", "monsters");
        assertEquals(9, get(guards[4], "type"));
        assertEquals(23, get(guards[0], "tileY"));
        assertEquals(5, get(guards[0], "tileX"));
        assertEquals(11, get(guards[3], "tileY"));

        // first round, the player out of sight: guard 0 keeps its post, the turn comes back
        int speed = ((Integer) host.field("Game", "difficulty")).intValue();
        endTurn(play, true);
        // Back pressed during a guard's turn changes Game.difficulty.
        assertTrue(((Integer) host.field("Game", "difficulty")).intValue() != speed);
        assertEquals(5, get(guards[0], "tileX"));
        assertFalse(flag(guards[0], "attacking"));
        assertEquals(500, play.player("hitPoints"));

        // the player on guard 0's patrol line, eight cells east of it
        place(play, 23, 13);
        int rounds = 0;
        while (play.player("hitPoints") == 500) {
            // Fails after 8 rounds without a hit.
            assertTrue("no guard hit the player in 8 rounds", ++rounds <= 8);
            endTurn(play, false);
        }
        assertTrue(flag(guards[0], "attacking"));
        // The guard has closed in to under 8 cells of the player.
        assertTrue(((Integer) host.call("GameWorld", "distance", new Integer(get(guards[0], "tileY")),
                new Integer(get(guards[0], "tileX")), new Integer(23), new Integer(13))).intValue() < 8);
        assertTrue(((Integer) host.field("GameWorld", "alarmCount")).intValue() > 0);
        // guard 3 walked its own leg from (11,5) toward (7,5); the camera stayed
        assertTrue(get(guards[3], "tileY") < 11);
        assertEquals(5, get(guards[3], "tileX"));
        assertEquals(13, get(guards[4], "tileY"));
        assertEquals(17, get(guards[4], "tileX"));
    }
}
