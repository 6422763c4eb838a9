import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * Job 6: playing a mission (Game state 17). The level loads, cards move the player and are paid
 * for, reaching the goal wins and unlocks the next mission, a mission's score and unlock notice
 * (Game state 5) show, and a lost mission offers the retry.
 */
public class MissionTest {
    /** Card 1: a weapon (use 1, move 0, discard 3) costing 3, reach 4. */
    private static final int WEAPON = 1;

    private MidletHost host;

    /**
     * Each test starts its own host, so the emulator is stopped after every test, passed or
     * failed.
     */
    @After
    public void stop() throws Exception {
        host.stop();
    }

    /**
     * A deck of count copies of WEAPON, so every draw is the same card and the hand is known in
     * advance.
     */
    private static int[] weapons(int count) {
        int[] deck = new int[count];
        for (int i = 0; i < count; i++) {
            deck[i] = WEAPON;
        }
        return deck;
    }

    /** Moves the script's next goal (and the steps before it) onto the given cell. */
    private static void goalAt(MissionPlay play, int col, int row) throws Exception {
        // The script array is changed in place, so the running world sees the moved cells at once.
        int[][] script = (int[][]) play.host.field("GameWorld", "activeScript");
        // Starts at the step the world is on, leaving passed steps as they were; a -1 in column 0
        // ends the script.
        for (int i = play.world("scriptStep"); i < script.length && script[i][0] != -1; i++) {
            script[i][0] = col;
            script[i][1] = row;
            script[i][2] = col;
            script[i][3] = row;
            // Column 4 equal to 5 marks the goal; stopping after it keeps the later steps on their
            // own cells.
            if (script[i][4] == 5) {
                break;
            }
        }
    }

    /** A step to the right, which wins the level: the next level starts. */
    private static void stepToNextLevel(MissionPlay play, int next) throws Exception {
        play.play(0);
        play.waitWorld(13, 3000);
        // One step right adds 2 to the row (3 to 5 in the tutorial), so the goal must lie two rows
        // on.
        play.step(MidletHost.RIGHT);
        untilLevel(play, next);
    }

    /** Skips the messages of a won level until the next level starts. */
    private static void untilLevel(MissionPlay play, int next) throws Exception {
        // Twenty seconds at most, so a level stuck between messages fails with its state instead
        // of hanging.
        long end = System.currentTimeMillis() + 20000;
        while (((Integer) play.host.field("GameWorld", "levelIndex")).intValue() != next) {
            assertTrue("the won level hangs in state " + play.world("currentState"), System.currentTimeMillis() < end);
            // Only state 1 is answered with a key here; any other state is just polled until it
            // moves on.
            if (play.world("currentState") == 1) {
                play.step(MidletHost.LEFT_SOFT);
            }
            Thread.sleep(50);
        }
    }

    @Test
    public void tutorialIsPlayedAndWon() throws Exception {
        host = MidletHost.start();
        MissionPlay play = MissionPlay.newGame(host, weapons(30));
        assertEquals(0, host.field("GameWorld", "levelIndex"));
        // The hand starts with six cards drawn from the thirty.
        assertEquals(6, play.pile("selected").size());
        assertEquals(21, play.player("col"));
        assertEquals(3, play.player("row"));

        // no enemy within reach: a message, nothing spent
        play.play(1);
        play.waitWorld(24, 3000);
        play.step(MidletHost.FIRE);
        play.waitWorld(7, 3000);
        assertEquals(0, play.player("delay"));
        assertEquals(2, play.player("turnPhase"));
        assertEquals(6, play.pile("selected").size());

        // the card as a move: three steps, one taken, then paid for
        play.play(0);
        play.waitWorld(13, 3000);
        assertEquals(3, play.player("stepsLeft"));
        play.step(MidletHost.RIGHT);
        play.waitWorld(13, 3000);
        // Row 3 to 5: one step covers two cells.
        assertEquals(5, play.player("row"));
        // The first FIRE ends the move, the second pays for the card.
        play.step(MidletHost.FIRE);
        play.waitWorld(14, 3000);
        play.step(MidletHost.FIRE);
        play.waitWorld(7, 3000);
        // The delay grows by the card's cost of 3, and the card leaves the hand for the reserve.
        assertEquals(3, play.player("delay"));
        assertEquals(1, play.player("turnPhase"));
        assertEquals(5, play.pile("selected").size());
        assertEquals(1, play.pile("reserve").size());

        // the goal one cell further on: the tutorial is won and the next one starts
        goalAt(play, 21, 7);
        stepToNextLevel(play, 1);
        assertEquals(1, host.field("Game", "unlockedMissions"));
        play.toFirstTurn();
        assertEquals(1, MidletHost.get(host.game, "missionId"));
        // The next mission starts from 21, 3 again with no delay and a full hand of six.
        assertEquals(21, play.player("col"));
        assertEquals(3, play.player("row"));
        assertEquals(0, play.player("delay"));
        assertEquals(6, play.pile("selected").size());
    }

    /**
     * From a fresh start with progress as a save holds it (missions up to this one open, so the
     * extras offer continue) to the first card choice of that mission.
     */
    private MissionPlay continueAt(int mission) throws Exception {
        host = MidletHost.start();
        MissionPlay play = new MissionPlay(host);
        host.toMainMenu();
        // Progress is set before the submenu opens, so it lists continue as its second entry.
        host.setField("Game", "unlockedMissions", new Integer(mission));
        play.setDeck(weapons(30));
        // DOWN and FIRE open the game item; DOWN and FIRE again pick continue, which plays the
        // last unlocked mission.
        host.tap(MidletHost.DOWN);
        host.tap(MidletHost.FIRE);
        host.tap(MidletHost.DOWN);
        host.tap(MidletHost.FIRE);
        play.toFirstTurn();
        return play;
    }

    @Test
    public void eachLevelChangeLoadsTheNewLevel() throws Exception {
        MissionPlay play = continueAt(4);
        // mission 4 is won with every guard down, mission 5 on its goal
        assertEquals(4, host.field("GameWorld", "levelIndex"));
        Object[] monsters = (Object[]) host.field("GameWorld", "monsters");
        for (int i = 0; i < monsters.length; i++) {
            MidletHost.set(monsters[i], "alive", Boolean.FALSE);
        }
        // With no guard left, one card played without a step is enough for the win.
        play.play(0);
        untilLevel(play, 5);
        play.toFirstTurn();
        // the second change in one session: mission 6 has a camera (mesh 18) and images 75 and 78
        goalAt(play, play.player("col"), play.player("row") + 2);
        stepToNextLevel(play, 6);
        play.toFirstTurn();
        assertEquals(6, MidletHost.get(host.game, "missionId"));
        Object[] images = (Object[]) host.field("Game", "images");
        assertNotNull(images[75]);
        assertNotNull(images[78]);
        assertNotNull(host.field("Monster", "mineType"));
    }

    @Test
    public void missionScoreUnlockNoticeAndSave() throws Exception {
        MissionPlay play = continueAt(6);
        assertEquals(6, host.field("GameWorld", "levelIndex"));
        // Funds start at 0, so whatever they hold at the score is the mission's reward alone.
        assertEquals(0, host.field("Game", "funds"));

        goalAt(play, play.player("col"), play.player("row") + 2);
        play.play(0);
        play.waitWorld(13, 3000);
        play.step(MidletHost.RIGHT);
        long end = System.currentTimeMillis() + 20000;
        // Waits for the score screen (state 18), skipping messages in state 1 on the way.
        while (play.world("currentState") != 18) {
            assertTrue("no score, state " + play.world("currentState"), System.currentTimeMillis() < end);
            if (play.world("currentState") == 1) {
                play.step(MidletHost.LEFT_SOFT);
            }
            Thread.sleep(50);
        }
        // no kills, no alarm, nothing spent: the mission's own 5000
        assertEquals(5000, host.field("Game", "funds"));
        play.step(MidletHost.LEFT_SOFT);
        play.waitWorld(25, 3000);
        // From here FIRE leads on to Game state 5, the unlock notice.
        play.step(MidletHost.FIRE);
        host.waitForState(5, 5000);
        // Winning mission 6 opens mission 7.
        assertEquals(7, host.field("Game", "unlockedMissions"));
        String[] strings = (String[]) host.field("Game", "strings");
        // The expected text is built from the string table, so it holds whichever language is
        // loaded.
        assertEquals(strings[33] + "|" + strings[493] + " 1|" + strings[34] + "|" + strings[493] + " 1",
                host.field("Game", "unlockMessage"));
        host.tap(MidletHost.RIGHT_SOFT);
        host.waitForState(4, 5000);
        // The host is stopped only once the main menu shows, so a fresh start can read the saved
        // record.
        host.stop();

        host = MidletHost.restart();
        host.waitForState(1, 10000);
        // Both values come from the record, showing the win is saved with no trip through the
        // options.
        assertEquals(7, host.field("Game", "unlockedMissions"));
        assertEquals(5000, host.field("Game", "funds"));
    }

    @Test
    public void spottedMissionIsLostAndRetried() throws Exception {
        host = MidletHost.start();
        MissionPlay play = MissionPlay.newGame(host, weapons(8));
        play.play(0);
        play.waitWorld(13, 3000);
        play.step(MidletHost.RIGHT);
        play.waitWorld(13, 3000);
        // the tutorial is lost once a guard is alerted
        Object[] monsters = (Object[]) host.field("GameWorld", "monsters");
        // Setting attacking on the first guard is enough to lose the tutorial.
        MidletHost.set(monsters[0], "attacking", Boolean.TRUE);
        // World state 4 is the lost mission; the game itself stays in state 17.
        play.waitWorld(4, 5000);
        assertEquals(17, host.state());

        // Back retries: the level is loaded again from its start
        play.step(MidletHost.LEFT_SOFT);
        play.toFirstTurn();
        assertEquals(0, host.field("GameWorld", "levelIndex"));
        assertEquals(21, play.player("col"));
        assertEquals(3, play.player("row"));
        // Hit points back at 500 show the player was rebuilt from the level's start.
        assertEquals(500, play.player("hitPoints"));
        monsters = (Object[]) host.field("GameWorld", "monsters");
        assertFalse(((Boolean) MidletHost.get(monsters[0], "attacking")).booleanValue());
        assertEquals(6, play.pile("selected").size());
    }
}
