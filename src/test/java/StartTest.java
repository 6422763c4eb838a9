/*
 * Starts the MIDlet, taps Fire through states 1 and 2, waits for state 3 to reach state 4 by
 * itself, then checks the string table, finished loading and the menu's item and label ids.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** Job 1: loading, language, sound on/off, splash, main menu. */
public class StartTest {
    private MidletHost host;

    @After
    public void stop() throws Exception {
        host.stop();
    }

    @Test
    public void startReachesTheMainMenu() throws Exception {
        host = MidletHost.start();
        host.waitForState(1, 10000);
        String[] strings = (String[]) host.field("Game", "strings");
        assertEquals(569, strings.length);
        assertEquals("PLAY", strings[23]);
        host.paint();
        host.tap(MidletHost.FIRE);
        host.waitForState(2, 3000);
        host.paint();
        host.tap(MidletHost.FIRE);
        host.waitForState(3, 3000);
        // No key is tapped here, so state 4 must follow state 3 without input, within ten seconds.
        host.waitForState(4, 10000);
        host.paint();
        assertEquals(host.field("Game", "loadTotal"), host.field("Game", "loadProgress"));
        int[] items = (int[]) host.field("Game", "menuItemIds");
        // The label ids match the item ids in order, so item 1 shows strings[23], "PLAY" as
        // checked above.
        assertArrayEquals(new int[] {1, 5, 6, 7, 8, 9}, items);
        assertArrayEquals(new int[] {23, 27, 28, 29, 30, 31}, (int[]) host.field("Game", "menuLabelIds"));
    }
}
