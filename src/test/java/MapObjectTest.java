import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * Job 6, the objects of a mission (MapObject and GameWorld): placed mines and what sets them off,
 * a barrel blown up by a grenade, and a door that shuts the view until someone stands in it.
 */
public class MapObjectTest {
    /** Card 6 (index 5): a mine (use 1, move 0, discard 3), power 50, cost 3. */
    private static final int MINE = 5;
    /** Card 5 (index 4): a grenade thrown at a corner in front (use 1, move 0, discard 3), power 20. */
    private static final int GRENADE = 4;

    private MidletHost host;

    @After
    public void stop() throws Exception {
        host.stop();
    }

    private Object[] objects() throws Exception {
        return (Object[]) host.field("GameWorld", "mapObjects");
    }

    /** Uses the current card: its use action, then Fire on the screen that follows. */
    private void useCard(MissionPlay play) throws Exception {
        // Action 1 is use; state 8 is the screen it opens, and Fire confirms there.
        play.play(1);
        play.waitWorld(8, 3000);
        play.step(MidletHost.FIRE);
    }

    @Test
    public void minesTakeTheFourSceneSlotsAndAFifthIsRefused() throws Exception {
        host = MidletHost.start();
        MissionPlay play = EnemyTurnTest.toMission(host, 6, MINE);
        Object scene = host.field("Game", "gameScene");
        Object[] actors = (Object[]) MidletHost.get(scene, "interactables");
        // The level's first object holds scene slot 4 before any mine is placed; the same
        // reference must be there at the end.
        Object marker = actors[4];
        assertNotNull(marker);

        // four mines at the start: slots 1 to 4 of the mission, slots 0 to 3 of the scene
        for (int i = 1; i <= 4; i++) {
            useCard(play);
            // A second use in a turn leaves the mission in state 15, not back in 7; the turn is
            // ended after the second mine so the third and fourth can be placed.
            if (i == 2) {
                play.waitWorld(15, 3000);
                EnemyTurnTest.endTurn(play, false);
            } else {
                play.waitWorld(i == 4 ? 15 : 7, 3000);
            }
            // Mission slot i holds the mine, and its state records scene slot i - 1.
            Object mine = objects()[i];
            assertEquals(26, EnemyTurnTest.get(mine, "typeCode"));
            assertEquals(i - 1, EnemyTurnTest.get(mine, "state"));
            assertNotNull(actors[i - 1]);
        }
        // the level's first object keeps its own scene slot
        assertSame(marker, actors[4]);
        assertEquals(4, EnemyTurnTest.get(objects()[5], "state"));

        // a fifth has no free slot: nothing is placed, the four stay
        EnemyTurnTest.endTurn(play, false);
        // A copy of the array, so the references from before the fifth use can be compared with
        // assertSame.
        Object[] before = (Object[]) objects().clone();
        useCard(play);
        play.waitWorld(7, 3000);
        for (int i = 1; i <= 4; i++) {
            assertSame(before[i], objects()[i]);
        }
    }

    @Test
    public void aPickupIsTakenOnceAndNotPlacedAgain() throws Exception {
        host = MidletHost.start();
        MissionPlay play = EnemyTurnTest.toMission(host, 6, 1);
        Object pickup = objects()[11];
        assertEquals(32, EnemyTurnTest.get(pickup, "typeCode"));
        assertEquals(23, EnemyTurnTest.get(pickup, "tileX"));
        assertEquals(1, EnemyTurnTest.get(pickup, "tileY"));

        // one step west onto it: taken (its spot's item and slot recorded), the walk stops there
        EnemyTurnTest.place(play, 23, 3);
        play.play(0);
        play.waitWorld(13, 3000);
        play.step(MidletHost.LEFT);
        play.waitWorld(13, 3000);
        assertEquals(1, play.player("row"));
        assertFalse(EnemyTurnTest.flag(pickup, "visible"));
        // The taken item is recorded in the scene, and its spot in Game.collectedPickups, which
        // outlives the scene.
        assertEquals("[99]", MidletHost.get(play.scene(), "collectedItems").toString());
        java.util.Vector taken = ((java.util.Vector[]) host.field("Game", "collectedPickups"))[0];
        assertEquals("[0, 0]", taken.toString());
        assertTrue(EnemyTurnTest.flag(play.player(), "attacking"));

        // quit from the in-mission menu and come back: the taken one is not placed again
        play.step(MidletHost.FIRE);
        play.waitWorld(14, 3000);
        play.step(MidletHost.FIRE);
        play.waitWorld(7, 3000);
        play.step(MidletHost.LEFT_SOFT);
        play.waitWorld(15, 3000);
        Object hud = MidletHost.get(play.scene(), "hud");
        // Keys are dropped until the HUD menu has been drawn and has cleared finished.
        long end = System.currentTimeMillis() + 3000;
        while (EnemyTurnTest.flag(hud, "finished") && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        play.step(MidletHost.DOWN, 4);
        play.step(MidletHost.FIRE);
        play.waitWorld(25, 3000);
        play.step(MidletHost.FIRE);
        // Back at the main menu the same mission is started again; collectedPickups still holds
        // the taken spot.
        host.waitForState(4, 10000);
        host.tap(MidletHost.DOWN);
        host.tap(MidletHost.FIRE);
        host.tap(MidletHost.DOWN);
        host.tap(MidletHost.FIRE);
        play.toFirstTurn();
        // Only slot 11 stays empty; the pickups in slots 12 and 13 are placed as before.
        assertEquals(null, objects()[11]);
        assertEquals(32, EnemyTurnTest.get(objects()[12], "typeCode"));
        assertEquals(32, EnemyTurnTest.get(objects()[13], "typeCode"));
    }

    @Test
    public void aGrenadeSetsOffABarrel() throws Exception {
        host = MidletHost.start();
        MissionPlay play = EnemyTurnTest.toMission(host, 10, GRENADE);
        Object[] objects = objects();
        Object barrel = objects[5];
        assertEquals(92, EnemyTurnTest.get(barrel, "typeCode"));
        assertEquals(11, EnemyTurnTest.get(barrel, "tileX"));
        assertEquals(9, EnemyTurnTest.get(barrel, "tileY"));

        // facing east, two cells from the barrel: the first corner in front is (11,7)
        EnemyTurnTest.place(play, 11, 5);
        MidletHost.set(play.player(), "facing", new Integer(8));
        play.play(1);
        play.waitWorld(12, 3000);
        // The path is kept as x, y pairs; the first pair is the first corner.
        int[] corners = (int[]) MidletHost.get(play.scene(), "pathCoords");
        assertEquals(11, corners[0]);
        assertEquals(7, corners[1]);
        play.step(MidletHost.FIRE);
        // Ten seconds, to let the throw and the blast finish.
        play.waitWorld(7, 10000);

        // the grenade hit the player (20) and the barrel next to it, which blew; the others stand
        assertEquals(480, play.player("hitPoints"));
        assertFalse(EnemyTurnTest.flag(barrel, "visible"));
        assertFalse(EnemyTurnTest.flag(barrel, "active"));
        // Barrels 6 to 12 are still active: the blast did not chain on to them.
        for (int i = 6; i <= 12; i++) {
            assertEquals(92, EnemyTurnTest.get(objects[i], "typeCode"));
            assertTrue(EnemyTurnTest.flag(objects[i], "active"));
        }
    }

    @Test
    public void aGuardWalkingOntoAMineInViewSetsItOff() throws Exception {
        host = MidletHost.start();
        MissionPlay play = EnemyTurnTest.toMission(host, 6, MINE);
        Object guard = ((Object[]) host.field("GameWorld", "monsters"))[3];
        // guard 3 waits a turn at (11,5), then walks north through (9,5) to (7,5)
        EnemyTurnTest.place(play, 9, 5);
        useCard(play);
        play.waitWorld(7, 3000);
        Object mine = objects()[1];

        // walk three cells east, then face the mine: a placed object counts while in view
        play.play(0);
        play.waitWorld(13, 3000);
        play.step(MidletHost.RIGHT, 3);
        play.waitWorld(13, 3000);
        assertEquals(11, play.player("row"));
        assertFalse(EnemyTurnTest.flag(mine, "visible"));
        play.step(MidletHost.FIRE);
        play.waitWorld(14, 3000);
        play.step(MidletHost.LEFT);
        play.step(MidletHost.FIRE);
        play.waitWorld(15, 3000);
        assertTrue(EnemyTurnTest.flag(mine, "visible"));

        int rounds = 0;
        // The guard starts with 200 hit points; rounds are ended until it takes damage, four at
        // most.
        while (EnemyTurnTest.get(guard, "hitPoints") == 200) {
            assertTrue("the guard did not reach the mine in 4 rounds", ++rounds <= 4);
            EnemyTurnTest.endTurn(play, false);
        }
        // the mine's 50 hit the guard, which was thrown off the cell; the mine is gone
        assertEquals(150, EnemyTurnTest.get(guard, "hitPoints"));
        // Thrown off means the guard no longer stands at tileX 5, tileY 9.
        assertTrue(EnemyTurnTest.get(guard, "tileY") != 9 || EnemyTurnTest.get(guard, "tileX") != 5);
        assertFalse(EnemyTurnTest.flag(mine, "visible"));
        // The mine did not touch the player: still the full 500.
        assertEquals(500, play.player("hitPoints"));
    }
}
