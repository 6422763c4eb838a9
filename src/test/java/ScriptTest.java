import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * Job 6, a mission's script (GameWorld.scriptTriggered and runScriptStep over the level's script
 * rows): mission 11 opens with its camera pans, waits and messages; on the goal a message runs,
 * then the step that swaps the level's guards for six others and makes "all of them down" the
 * way to win; walking about meanwhile ends nothing; with the six down the mission is won and its
 * score shown.
 */
public class ScriptTest {
    private MidletHost host;

    @After
    public void stop() throws Exception {
        host.stop();
    }

    /** Waits for the world state, taking each message on the way with Back. */
    private static void through(MissionPlay play, int wanted, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        // Both the current and the next state must match, so a change that is still pending does
        // not end the wait.
        while (play.world("currentState") != wanted || play.world("nextState") != wanted) {
            assertTrue("state " + play.world("currentState") + ", expected " + wanted, System.currentTimeMillis() < end);
            // In states 1 and 27 the left soft key (Back) is pressed, taking the message shown so
            // the script goes on.
            if (play.world("currentState") == 1 || play.world("currentState") == 27) {
                play.step(MidletHost.LEFT_SOFT);
            }
            Thread.sleep(20);
        }
    }

    @Test
    public void theGoalSwapsTheGuardsAndTheirFallWinsTheMission() throws Exception {
        host = MidletHost.start();
        MissionPlay play = EnemyTurnTest.toMission(host, 11, 1);
        int[][] script = (int[][]) host.field("GameWorld", "activeScript");
        // the opening steps ran: message, pan, wait, pan back, status; the goal's message is next
        assertEquals(6, play.world("scriptStep"));
        assertEquals(0, script[6][4]);
        assertEquals(27, script[6][0]);
        Object[] first = (Object[]) host.field("GameWorld", "monsters");
        assertEquals(1, EnemyTurnTest.get(first[0], "type"));
        byte[][] cells = (byte[][]) host.field("GameWorld", "blockFlags");
        // Bit 16 of this cell is set now and is cleared by the swap step, as checked below.
        assertEquals(16, cells[17][7] & 16);

        // one step onto the goal (27,17)
        EnemyTurnTest.place(play, 27, 15);
        play.play(0);
        play.waitWorld(13, 3000);
        play.step(MidletHost.RIGHT);
        through(play, 7, 20000);
        Object[] guards = (Object[]) host.field("GameWorld", "monsters");
        assertEquals(6, guards.length);
        // Each post is {tileY, tileX}, in the order the guards are stored.
        int[][] posts = {{27, 25}, {23, 29}, {17, 15}, {19, 33}, {13, 27}, {37, 17}};
        for (int i = 0; i < guards.length; i++) {
            assertEquals(3, EnemyTurnTest.get(guards[i], "type"));
            assertEquals(posts[i][0], EnemyTurnTest.get(guards[i], "tileY"));
            assertEquals(posts[i][1], EnemyTurnTest.get(guards[i], "tileX"));
        }
        assertEquals(0, cells[17][7] & 16);
        assertEquals(2, script[0][0]);

        // walking about ends nothing while they stand
        play.play(0);
        play.waitWorld(13, 3000);
        play.step(MidletHost.RIGHT);
        play.waitWorld(13, 3000);
        play.step(MidletHost.FIRE);
        play.waitWorld(14, 3000);
        play.step(MidletHost.FIRE);
        play.waitWorld(7, 3000);
        // Game state 17 still holds after the turn: moving about neither won nor lost the mission.
        assertEquals(17, host.state());

        // all six down (as blows would leave them): the next turn takes them off and the mission is won
        for (int i = 0; i < guards.length; i++) {
            // Hit points are zeroed directly rather than fought down.
            MidletHost.set(guards[i], "hitPoints", new Integer(0));
        }
        play.step(MidletHost.LEFT_SOFT);
        play.waitWorld(15, 3000);
        Object hud = MidletHost.get(play.scene(), "hud");
        long end = System.currentTimeMillis() + 3000;
        // FIRE waits until the hud's finished flag clears, for at most 3 s.
        while (EnemyTurnTest.flag(hud, "finished") && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        play.step(MidletHost.FIRE);
        // Messages shown on the way to state 18 are taken with Back, for up to 30 s.
        through(play, 18, 30000);
        // All six guards count as kills, and none of them is alive.
        assertEquals(6, MidletHost.get(play.scene(), "kills"));
        for (int i = 0; i < guards.length; i++) {
            assertTrue(!EnemyTurnTest.flag(guards[i], "alive"));
        }
    }
}
