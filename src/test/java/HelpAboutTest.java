/*
 * Opens help from the main menu and checks topic switching and paging, then checks the about
 * screen's credit pages. A second test checks that help opened from the pause menu goes back to
 * pause (state 19) and then to the mission (17). Two entries of the shared strings table are
 * replaced by long text, so that paging has pages to move through.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Job 3: help (main menu item 7, pause menu item 25) with two topics and pages, and about (item 9). */
public class HelpAboutTest {
    /**
     * Thirty '|'-separated lines, long enough to span several pages.
     */
    private static final String LONG_TEXT = "LINE|LINE|LINE|LINE|LINE|LINE|LINE|LINE|LINE|LINE|LINE|LINE|LINE|LINE|LINE|LINE|LINE|LINE|LINE|LINE|LINE|LINE|LINE|LINE|LINE|LINE|LINE|LINE|LINE|LINE";

    private MidletHost host;

    @After
    public void stop() throws Exception {
        host.stop();
    }

    @Test
    public void helpTopicsPagesAndAbout() throws Exception {
        host = MidletHost.start();
        host.toMainMenu();
        String[] strings = (String[]) host.field("Game", "strings");
        // The table is changed in place, so help and about split the new text into pages when they
        // open; the credits check shows that one of these entries feeds the about text.
        strings[540] = LONG_TEXT;
        strings[560] = LONG_TEXT;

        host.tap(MidletHost.DOWN, 3);
        host.tap(MidletHost.FIRE);
        host.waitForState(8, 5000);
        assertEquals(1, ((String[]) MidletHost.get(host.game, "helpPages")).length);
        // LEFT moves to topic 1, whose long text makes 3 pages, while topic 0 has 1.
        host.tap(MidletHost.LEFT);
        assertEquals(1, MidletHost.get(host.game, "topicIndex"));
        String[] pages = (String[]) MidletHost.get(host.game, "helpPages");
        assertEquals(3, pages.length);
        // UP on page 0 stays at 0, and three DOWNs stop at page 2, so paging clamps rather than
        // wraps.
        host.tap(MidletHost.UP);
        assertEquals(0, MidletHost.get(host.game, "helpPage"));
        host.tap(MidletHost.DOWN, 3);
        assertEquals(2, MidletHost.get(host.game, "helpPage"));
        host.paint();
        // Changing topic also resets the page to 0.
        host.tap(MidletHost.RIGHT);
        assertEquals(0, MidletHost.get(host.game, "topicIndex"));
        assertEquals(0, MidletHost.get(host.game, "helpPage"));
        host.tap(MidletHost.LEFT_SOFT);
        host.waitForState(4, 5000);

        host.tap(MidletHost.DOWN, 5);
        host.tap(MidletHost.FIRE);
        host.waitForState(9, 5000);
        String[] credits = (String[]) MidletHost.get(host.game, "creditLines");
        assertTrue(credits[0], credits[0].startsWith("TACTICS|V1.0.0|LINE|"));
        assertEquals(2, credits.length);
        // With two credit pages, two DOWNs stop at index 1.
        host.tap(MidletHost.DOWN, 2);
        assertEquals(1, MidletHost.get(host.game, "creditIndex"));
        host.paint();
        host.tap(MidletHost.LEFT_SOFT);
        host.waitForState(4, 5000);
    }

    @Test
    public void helpFromThePauseMenuReturnsThere() throws Exception {
        host = MidletHost.start();
        host.toMainMenu();
        host.tap(MidletHost.DOWN);
        host.tap(MidletHost.FIRE);
        host.tap(MidletHost.FIRE);
        host.waitForState(17, 10000);
        host.pauseMission();
        // The first pause-menu entry opens help.
        host.tap(MidletHost.FIRE);
        host.waitForState(8, 3000);
        host.paint();
        // Back from help goes to the pause menu (19), not the main menu (4).
        host.tap(MidletHost.LEFT_SOFT);
        host.waitForState(19, 3000);
        host.tap(MidletHost.LEFT_SOFT);
        host.waitForState(17, 3000);
    }
}
