import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Job 10: code entry (store item 23, Game state 15): a code from the card table unlocks its card. */
public class CodeEntryTest {
    private MidletHost host;
    private Object panel;

    @After
    public void stop() throws Exception {
        host.stop();
    }

    private Object item(int index) throws Exception {
        return ((Object[]) host.field("ItemTable", "items"))[index];
    }

    private int copies(int index) throws Exception {
        return ((Integer) MidletHost.get(item(index), "copies")).intValue();
    }

    private int panelInt(String name) throws Exception {
        return ((Integer) MidletHost.get(panel, name)).intValue();
    }

    private void open() throws Exception {
        host = CardShopTest.openStore(2, 15);
        panel = MidletHost.get(host.game, "nameEntryPanel");
        // the one-time intro
        assertEquals(2, panelInt("mode"));
        assertEquals(554, panelInt("titleIndex"));
        host.tap(MidletHost.FIRE);
        assertEquals(0, panelInt("mode"));
    }

    /**
     * Presses down (forward through A..Z, '-') until the letter under the cursor is `wanted`, as a
     * user does watching the screen, then moves right.
     */
    private void letter(char wanted) throws Exception {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ-";
        char[] letters = (char[]) MidletHost.get(panel, "letters");
        int cursor = panelInt("cursor");
        // At most 30 taps, so a letter that never shows up ends the loop instead of hanging the
        // test; the asserts after enter then fail.
        for (int i = 0; i < 30 && letters[cursor] != wanted; i++) {
            // The direction depends only on the wanted letter: A to M (index below 13) are reached
            // with DOWN, N to Z and '-' with UP.
            host.tap(alphabet.indexOf(wanted) < 13 ? MidletHost.DOWN : MidletHost.UP);
        }
        host.tap(MidletHost.RIGHT);
    }

    private void enter(String code) throws Exception {
        for (int i = 0; i < code.length(); i++) {
            letter(code.charAt(i));
        }
    }

    @Test
    public void aWrongCodeShowsItsMessageAndCodesUnlockTheirCards() throws Exception {
        open();
        // AAAAAA is no code
        host.tap(MidletHost.FIRE);
        assertEquals(1, panelInt("mode"));
        assertEquals(556, panelInt("titleIndex"));
        // -1 means no card matched; mode 1 shows the message at title 556 until FIRE.
        assertEquals(-1, panelInt("selectedItem"));
        host.paint();
        host.tap(MidletHost.FIRE);
        assertEquals(0, panelInt("mode"));

        enter("BRAVO-");
        assertEquals("BRAVO-", new String((char[]) MidletHost.get(panel, "letters")));
        assertFalse(((Boolean) MidletHost.get(item(23), "owned")).booleanValue());
        host.tap(MidletHost.FIRE);
        assertEquals(0, panelInt("mode"));
        assertEquals(23, panelInt("selectedItem"));
        assertTrue(((Boolean) MidletHost.get(item(23), "owned")).booleanValue());
        assertEquals(1, copies(23));
        // A match resets every letter to A, so the next enter starts from A in each place.
        assertEquals("AAAAAA", new String((char[]) MidletHost.get(panel, "letters")));
        host.paint();

        enter("DELTA-");
        host.tap(MidletHost.FIRE);
        assertEquals(24, panelInt("selectedItem"));
        assertEquals(1, copies(24));

        // leaving saves: the next start has both cards
        host.tap(MidletHost.LEFT_SOFT);
        // Leaving the store to the main menu (state 4) is what saves; restart then reads that
        // save.
        host.waitForState(4, 5000);
        host.stop();
        host = MidletHost.restart();
        host.waitForState(1, 10000);
        assertTrue(((Boolean) MidletHost.get(item(23), "owned")).booleanValue());
        assertEquals(1, copies(24));
    }

    /** The code is the letters up to the first '-', and must equal a code of the table exactly. */
    @Test
    public void codeMatching() throws Exception {
        open();
        // ALPHAB has no '-', so all six letters form the code; ALP-HA gives ALP and -ALPHA gives
        // an empty code, and neither is in the table. ALPHA- appears twice so that the count of
        // copies can be checked.
        String[] entered = {"ALPHAB", "ALP-HA", "-ALPHA", "ALPHA-", "ALPHA-"};
        int[] item = {-1, -1, -1, 22, 22};
        for (int i = 0; i < entered.length; i++) {
            // Setting the letters directly skips the cursor walk in enter.
            MidletHost.set(panel, "letters", entered[i].toCharArray());
            host.tap(MidletHost.FIRE);
            assertEquals(entered[i], item[i], panelInt("selectedItem"));
            // Mode 1 is the wrong-code message and mode 0 is back to entry; a message needs one
            // FIRE to dismiss.
            assertEquals(entered[i], item[i] == -1 ? 1 : 0, panelInt("mode"));
            if (item[i] == -1) {
                host.tap(MidletHost.FIRE);
            }
        }
        // each entry of the code adds a copy
        assertEquals(2, copies(22));
    }
}
