import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Job 8: the card shop (store item 22, Game state 13): packs, single cards, selling. */
public class CardShopTest {
    private MidletHost host;

    @After
    public void stop() throws Exception {
        host.stop();
    }

    /** From the start command to the store submenu entry `entry` (0 deck editor, 1 card shop, 2 code entry). */
    static MidletHost openStore(int entry, int wantedState) throws Exception {
        MidletHost host = MidletHost.start();
        host.toMainMenu();
        fromMainMenu(host, entry, wantedState);
        return host;
    }

    /** Main menu: the third item (the store), then the entry of its submenu. */
    static void fromMainMenu(MidletHost host, int entry, int wantedState) throws Exception {
        // From the first main menu item, two steps down reach the store.
        host.tap(MidletHost.DOWN, 2);
        host.tap(MidletHost.FIRE);
        host.tap(MidletHost.DOWN, entry);
        host.tap(MidletHost.FIRE);
        host.waitForState(wantedState, 10000);
    }

    private Object item(int index) throws Exception {
        return ((Object[]) host.field("ItemTable", "items"))[index];
    }

    private int copies(int index) throws Exception {
        return ((Integer) MidletHost.get(item(index), "copies")).intValue();
    }

    private int funds() throws Exception {
        return ((Integer) host.field("Game", "funds")).intValue();
    }

    private int mode(Object panel) throws Exception {
        return ((Integer) MidletHost.get(panel, "mode")).intValue();
    }

    @Test
    public void buysAPackAndACardAndSellsASpareCard() throws Exception {
        host = openStore(1, 13);
        Object panel = MidletHost.get(host.game, "cardShop");
        // the one-time intro, then the two columns
        assertEquals(6, mode(panel));
        assertEquals(553, ((Integer) MidletHost.get(panel, "messageKey")).intValue());
        host.tap(MidletHost.FIRE);
        assertEquals(0, mode(panel));

        // buy column, packs: a pack of category 0 costs 1200 and takes one from its stock of 10
        host.setField("Game", "funds", new Integer(1250));
        host.tap(MidletHost.FIRE);
        assertEquals(1, mode(panel));
        host.tap(MidletHost.FIRE);
        assertEquals(3, mode(panel));
        // Copies of all 25 cards are taken before the purchase, to see which ones the pack added.
        int[] before = new int[25];
        for (int i = 0; i < 25; i++) {
            before[i] = copies(i);
        }
        host.tap(MidletHost.FIRE);
        assertTrue(((Boolean) MidletHost.get(panel, "hasMessage")).booleanValue());
        assertEquals(50, funds());
        assertEquals(9, ((int[]) host.field("Game", "packStock"))[0]);
        int got = 0;
        for (int i = 0; i < 25; i++) {
            int gained = copies(i) - before[i];
            if (gained != 0) {
                assertEquals(1, gained);
                assertEquals(0, ((Integer) MidletHost.get(item(i), "pack")).intValue());
                assertTrue(((Boolean) MidletHost.get(item(i), "owned")).booleanValue());
                got++;
            }
        }
        // Three cards each gained exactly one copy, so a pack holds no duplicates.
        assertEquals(3, got);
        host.paint();
        host.tap(MidletHost.FIRE);
        assertFalse(((Boolean) MidletHost.get(panel, "hasMessage")).booleanValue());
        // a second pack with 50 gold: the too-little-gold message, nothing taken
        host.tap(MidletHost.FIRE);
        // 50 is below 1200: mode 5 shows message 541 and takes nothing.
        assertEquals(5, mode(panel));
        assertEquals(541, ((Integer) MidletHost.get(panel, "messageKey")).intValue());
        assertEquals(50, funds());
        host.tap(MidletHost.FIRE);
        assertEquals(3, mode(panel));

        // single cards: the first offered card at its full price
        host.tap(MidletHost.LEFT_SOFT);
        assertEquals(1, mode(panel));
        host.tap(MidletHost.RIGHT);
        host.tap(MidletHost.FIRE);
        assertEquals(4, mode(panel));
        int[] offered = (int[]) host.field("Game", "cardOffers");
        int card = offered[0];
        int price = ((Integer) MidletHost.get(item(card), "price")).intValue();
        // Topping up to price + 7 proves that exactly the price was charged.
        host.setField("Game", "funds", new Integer(price + 7));
        int had = copies(card);
        host.tap(MidletHost.FIRE);
        assertEquals(7, funds());
        assertEquals(had + 1, copies(card));
        // The bought offer slot becomes -1.
        assertEquals(-1, offered[0]);
        host.paint();

        // sell: back to the columns, the owned list, one spare copy of the bought card
        host.tap(MidletHost.LEFT_SOFT);
        host.tap(MidletHost.LEFT_SOFT);
        assertEquals(0, mode(panel));
        host.tap(MidletHost.RIGHT);
        host.tap(MidletHost.FIRE);
        assertEquals(2, mode(panel));
        int[] list = (int[]) MidletHost.get(panel, "activeIndices");
        int row = 0;
        // activeIndices holds card numbers in row order; DOWN is pressed until the bought card is
        // selected.
        while (list[row] != card) {
            host.tap(MidletHost.DOWN);
            row++;
        }
        assertEquals(row, ((Integer) MidletHost.get(panel, "selectedIndex")).intValue());
        host.paint();
        host.tap(MidletHost.FIRE);
        assertEquals(515, ((Integer) MidletHost.get(panel, "messageKey")).intValue());
        host.tap(MidletHost.FIRE);
        assertEquals(2, mode(panel));
        assertEquals(had, copies(card));
        // The sale pays a tenth of the price, rounded down: a price of 200 would give 20, for 27
        // in all.
        assertEquals(7 + price / 10, funds());

        // the purchases are in the save record the next start reads
        host.tap(MidletHost.LEFT_SOFT);
        host.tap(MidletHost.LEFT_SOFT);
        // Leaving the store returns to state 4 before the host stops.
        host.waitForState(4, 5000);
        host.stop();
        host = MidletHost.restart();
        host.waitForState(1, 10000);
        // The same funds and copies after a restart show they came from the saved record.
        assertEquals(7 + price / 10, funds());
        assertEquals(had, copies(card));
    }

    private int itemInt(int index, String column) throws Exception {
        return ((Integer) MidletHost.get(item(index), column)).intValue();
    }

    /** Each pack at its own price and stock; the offer; selling only spare copies, a tenth each. */
    @Test
    public void pricesStockAndOffers() throws Exception {
        host = openStore(1, 13);
        Object panel = MidletHost.get(host.game, "cardShop");
        host.tap(MidletHost.FIRE);
        int[] stock = (int[]) host.field("Game", "packStock");
        host.setField("Game", "funds", new Integer(5000));
        // Two unlocked packs open categories 0 and 1, which is why the offer's pack is below 2.
        host.setField("Game", "unlockedPacks", new Integer(2));
        // A stock of 1 lets a single purchase sell the pack out.
        stock[1] = 1;
        host.tap(MidletHost.FIRE);
        // the single cards on offer: three different cards of one open pack
        int[] offered = (int[]) host.field("Game", "cardOffers");
        int pack = itemInt(offered[0], "pack");
        assertTrue(pack < 2);
        for (int i = 0; i < 3; i++) {
            assertEquals(pack, itemInt(offered[i], "pack"));
            assertTrue(((Boolean) MidletHost.get(item(offered[i]), "inPacks")).booleanValue());
            assertTrue(offered[i] != offered[(i + 1) % 3]);
        }

        // the second pack costs 900 and holds three different cards of that pack
        host.tap(MidletHost.FIRE);
        host.tap(MidletHost.RIGHT);
        assertEquals(1, ((Integer) MidletHost.get(panel, "focusCategory")).intValue());
        int[] before = new int[25];
        for (int i = 0; i < 25; i++) {
            before[i] = copies(i);
        }
        host.tap(MidletHost.FIRE);
        // 5000 minus the 900 pack.
        assertEquals(4100, funds());
        assertEquals(0, stock[1]);
        // Buying from pack 1 leaves pack 0's stock at 10.
        assertEquals(10, stock[0]);
        int got = 0;
        for (int i = 0; i < 25; i++) {
            if (copies(i) != before[i]) {
                assertEquals(before[i] + 1, copies(i));
                assertEquals(1, itemInt(i, "pack"));
                got++;
            }
        }
        assertEquals(3, got);
        host.tap(MidletHost.FIRE);
        // sold out: nothing more, however much gold
        host.tap(MidletHost.FIRE);
        // With the pack sold out, no message appears, the mode stays 3 and no gold is taken.
        assertFalse(((Boolean) MidletHost.get(panel, "hasMessage")).booleanValue());
        assertEquals(3, mode(panel));
        assertEquals(4100, funds());

        // a card bought from the offer is gone from it: a second press buys nothing
        host.tap(MidletHost.LEFT_SOFT);
        host.tap(MidletHost.RIGHT);
        host.tap(MidletHost.FIRE);
        assertEquals(4, mode(panel));
        int card = offered[0];
        host.tap(MidletHost.FIRE);
        // The second FIRE buys nothing, so funds drop only by one price.
        host.tap(MidletHost.FIRE);
        assertEquals(4100 - itemInt(card, "price"), funds());
        assertEquals(-1, offered[0]);

        // selling: card 0 has 4 in the deck; with 6 copies two can go, for a tenth of 100 each
        host.setField("Game", "funds", new Integer(0));
        MidletHost.set(item(0), "copies", new Integer(6));
        host.tap(MidletHost.LEFT_SOFT);
        host.tap(MidletHost.LEFT_SOFT);
        host.tap(MidletHost.RIGHT);
        host.tap(MidletHost.FIRE);
        assertEquals(2, mode(panel));
        assertEquals(0, ((int[]) MidletHost.get(panel, "activeIndices"))[0]);
        host.tap(MidletHost.RIGHT, 2);
        // The amount reaches 2, the number of spare copies: 6 owned minus 4 in the deck.
        assertEquals(2, ((Integer) MidletHost.get(panel, "amount")).intValue());
        host.tap(MidletHost.FIRE);
        host.tap(MidletHost.FIRE);
        assertEquals(4, copies(0));
        assertEquals(4, itemInt(0, "deckCount"));
        // Two copies at a tenth of 100 each: 0 + 20.
        assertEquals(20, funds());
        // the cards left are all in the deck: nothing to sell
        host.tap(MidletHost.FIRE);
        // No spare copy is left, so FIRE sells nothing and the mode stays 2.
        assertEquals(2, mode(panel));
        assertEquals(4, copies(0));
        assertEquals(20, funds());
    }
}
