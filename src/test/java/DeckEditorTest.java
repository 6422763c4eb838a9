import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/** Job 9: the deck editor (store item 21, Game state 14): copies per card, auto-build, upgrade. */
public class DeckEditorTest {
    private MidletHost host;

    @After
    public void stop() throws Exception {
        host.stop();
    }

    private Object item(int index) throws Exception {
        return ((Object[]) host.field("ItemTable", "items"))[index];
    }

    private int itemInt(int index, String column) throws Exception {
        return ((Integer) MidletHost.get(item(index), column)).intValue();
    }

    private int deckSize() throws Exception {
        return ((Vector) MidletHost.get(host.field("Game", "deck"), "available")).size();
    }

    private int state(Object panel) throws Exception {
        return ((Integer) MidletHost.get(panel, "state")).intValue();
    }

    private int total(Object panel) throws Exception {
        int[] counts = (int[]) MidletHost.get(panel, "counts");
        int total = 0;
        for (int i = 0; i < counts.length; i++) {
            total += counts[i];
        }
        return total;
    }

    @Test
    public void upgradesACardEditsTheDeckAndAutoBuilds() throws Exception {
        host = CardShopTest.openStore(0, 14);
        Object panel = MidletHost.get(host.game, "deckEditor");
        // State 5 is the first-visit message (key 552); FIRE goes on to the three slots in state
        // 0.
        assertEquals(5, state(panel));
        assertEquals(552, ((Integer) MidletHost.get(panel, "messageKey")).intValue());
        host.tap(MidletHost.FIRE);
        assertEquals(0, state(panel));

        // upgrade (third slot): without gold nothing happens; with 70 gold one copy of card 0
        // (cost 50, all four in the deck) becomes card 22, its family card
        host.tap(MidletHost.LEFT);
        host.tap(MidletHost.FIRE);
        assertEquals(3, state(panel));
        assertEquals(0, ((int[]) MidletHost.get(panel, "visibleIds"))[0]);
        host.paint();
        // Without gold this FIRE stays in state 3 and leaves all four copies of card 0.
        host.tap(MidletHost.FIRE);
        assertEquals(3, state(panel));
        assertEquals(4, itemInt(0, "copies"));
        host.setField("Game", "funds", new Integer(70));
        host.tap(MidletHost.FIRE);
        assertEquals(4, state(panel));
        assertEquals(503, ((Integer) MidletHost.get(panel, "messageKey")).intValue());
        // 70 - 50 = 20 gold left.
        assertEquals(20, ((Integer) host.field("Game", "funds")).intValue());
        assertEquals(3, itemInt(0, "copies"));
        // The upgraded copy leaves the deck too: 4 - 1 = 3.
        assertEquals(3, itemInt(0, "deckCount"));
        assertEquals(1, itemInt(22, "copies"));
        assertTrue(((Boolean) MidletHost.get(item(22), "owned")).booleanValue());
        host.tap(MidletHost.FIRE);
        assertEquals(3, state(panel));
        host.tap(MidletHost.LEFT_SOFT);
        assertEquals(0, state(panel));

        // opened again, the editor reads the saved deck: 29 cards, three of card 0
        host.tap(MidletHost.LEFT_SOFT);
        host.waitForState(4, 5000);
        CardShopTest.fromMainMenu(host, 0, 14);
        panel = MidletHost.get(host.game, "deckEditor");
        assertEquals(0, state(panel));
        assertEquals(29, deckSize());

        // copies per card (first slot): card 0 has 3 of its 3 copies in, one more is refused
        host.tap(MidletHost.FIRE);
        assertEquals(1, state(panel));
        assertEquals(29, total(panel));
        host.paint();
        // Card 0 already has all 3 of its copies in, so RIGHT changes neither the count nor the
        // deck.
        host.tap(MidletHost.RIGHT);
        assertEquals(3, itemInt(0, "deckCount"));
        assertEquals(29, deckSize());
        // take cards out down to the least the deck may hold (10); one more is refused
        int[] ids = (int[]) MidletHost.get(panel, "itemIds");
        // Each row is emptied with LEFT while the total is over 10. The loop moves down only past
        // rows with nothing in them, so it stops on a row that still holds copies once the total
        // is 10. Running out of rows would throw on ids[row].
        int row = 0;
        while (total(panel) > 10 || itemInt(ids[row], "deckCount") == 0) {
            if (itemInt(ids[row], "deckCount") > 0 && total(panel) > 10) {
                host.tap(MidletHost.LEFT);
            } else {
                host.tap(MidletHost.DOWN);
                row++;
            }
        }
        assertEquals(row, ((Integer) MidletHost.get(panel, "selectedRow")).intValue());
        int left = itemInt(ids[row], "deckCount");
        // At the floor of 10 this LEFT is refused, so the row keeps left copies.
        host.tap(MidletHost.LEFT);
        assertEquals(10, total(panel));
        assertEquals(10, deckSize());
        assertEquals(left, itemInt(ids[row], "deckCount"));
        // one copy back in
        host.tap(MidletHost.RIGHT);
        // The deck vector follows each edit at once, not only on confirm.
        assertEquals(11, deckSize());
        assertEquals(left + 1, itemInt(ids[row], "deckCount"));
        // select, confirm: saved, back to the three slots
        host.tap(MidletHost.FIRE);
        // Confirming saves and shows message 485; FIRE returns to the slots.
        assertEquals(4, state(panel));
        assertEquals(485, ((Integer) MidletHost.get(panel, "messageKey")).intValue());
        host.tap(MidletHost.FIRE);
        assertEquals(0, state(panel));

        // auto-build (second slot) fills the deck to 30 within each card's limits
        host.tap(MidletHost.RIGHT);
        host.tap(MidletHost.FIRE);
        assertEquals(2, state(panel));
        host.tap(MidletHost.FIRE);
        assertEquals(0, state(panel));
        assertEquals(30, deckSize());
        int sum = 0;
        // The table has 25 cards; the built deck never exceeds a card's maxCount or its copies.
        for (int i = 0; i < 25; i++) {
            int inDeck = itemInt(i, "deckCount");
            assertTrue(inDeck <= itemInt(i, "maxCount") && inDeck <= itemInt(i, "copies"));
            sum += inDeck;
        }
        assertEquals(30, sum);
    }

    /** A copy goes in only while the deck is under 30, the card under its most and copies are spare. */
    @Test
    public void deckLimits() throws Exception {
        host = CardShopTest.openStore(0, 14);
        Object panel = MidletHost.get(host.game, "deckEditor");
        // Dismisses the first-visit message.
        host.tap(MidletHost.FIRE);
        // card 0: 4 of at most 4 in the deck, 6 copies; card 17 (last row): 1 of 2, 2 copies
        MidletHost.set(item(0), "copies", new Integer(6));
        // The deck is full at 30, so the RIGHT below on card 17 is refused even though it is under
        // its most.
        host.tap(MidletHost.FIRE);
        assertEquals(30, total(panel));
        // UP from the first row wraps to the last.
        host.tap(MidletHost.UP);
        assertEquals(17, ((int[]) MidletHost.get(panel, "itemIds"))[((Integer) MidletHost.get(panel, "selectedRow")).intValue()]);
        host.tap(MidletHost.RIGHT);
        assertEquals(1, itemInt(17, "deckCount"));
        // Two down from the last row wraps past row 0 to row 1; taking a copy out there makes
        // room.
        host.tap(MidletHost.DOWN, 2);
        host.tap(MidletHost.LEFT);
        assertEquals(29, deckSize());
        host.tap(MidletHost.UP);
        // Card 0 is at its most of 4; 6 copies do not let a fifth in.
        host.tap(MidletHost.RIGHT);
        assertEquals(4, itemInt(0, "deckCount"));
        assertEquals(29, deckSize());
        host.tap(MidletHost.UP);
        host.tap(MidletHost.RIGHT);
        assertEquals(2, itemInt(17, "deckCount"));
        assertEquals(30, deckSize());
        assertEquals(30, total(panel));

        // auto-build keeps each card at its most too, also with more copies than that
        MidletHost.set(item(1), "copies", new Integer(9));
        // Confirm and dismiss the saved message, then move to the auto-build slot.
        host.tap(MidletHost.FIRE);
        host.tap(MidletHost.FIRE);
        host.tap(MidletHost.RIGHT);
        // Built three times over, and card 1 has 9 copies, more than its most.
        for (int build = 0; build < 3; build++) {
            host.tap(MidletHost.FIRE);
            assertEquals(2, state(panel));
            host.tap(MidletHost.FIRE);
            assertEquals(30, deckSize());
            for (int i = 0; i < 25; i++) {
                assertTrue("card " + i, itemInt(i, "deckCount") <= itemInt(i, "maxCount"));
            }
        }
        // cards that fill only 27 places (card 14 down to 2 copies): auto-build stops at 27
        MidletHost.set(item(14), "copies", new Integer(2));
        // The cursor is still on auto-build: open it (state 2), then confirm.
        host.tap(MidletHost.FIRE);
        host.tap(MidletHost.FIRE);
        assertEquals(0, state(panel));
        assertEquals(27, deckSize());
    }
}
