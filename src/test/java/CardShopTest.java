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
        host.waitForState(1, 10000);
        host.tap(MidletHost.FIRE);
        host.waitForState(2, 3000);
        host.tap(MidletHost.FIRE);
        host.waitForState(4, 15000);
        fromMainMenu(host, entry, wantedState);
        return host;
    }

    /** Main menu: the third item (the store), then the entry of its submenu. */
    static void fromMainMenu(MidletHost host, int entry, int wantedState) throws Exception {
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
        Object panel = MidletHost.get(host.game, "shopPanel");
        // the one-time intro, then the two columns
        assertEquals(6, mode(panel));
        assertEquals(553, ((Integer) MidletHost.get(panel, "stage")).intValue());
        host.tap(MidletHost.FIRE);
        assertEquals(0, mode(panel));

        // buy column, packs: a pack of category 0 costs 1200 and takes one from its stock of 10
        host.setField("Game", "funds", new Integer(1250));
        host.tap(MidletHost.FIRE);
        assertEquals(1, mode(panel));
        host.tap(MidletHost.FIRE);
        assertEquals(3, mode(panel));
        int[] before = new int[25];
        for (int i = 0; i < 25; i++) {
            before[i] = copies(i);
        }
        host.tap(MidletHost.FIRE);
        assertTrue(((Boolean) MidletHost.get(panel, "hasMessage")).booleanValue());
        assertEquals(50, funds());
        assertEquals(9, ((int[]) host.field("Game", "unitCounts"))[0]);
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
        assertEquals(3, got);
        host.tap(MidletHost.FIRE);
        assertFalse(((Boolean) MidletHost.get(panel, "hasMessage")).booleanValue());
        // a second pack with 50 gold: the too-little-gold message, nothing taken
        host.tap(MidletHost.FIRE);
        assertEquals(5, mode(panel));
        assertEquals(541, ((Integer) MidletHost.get(panel, "stage")).intValue());
        assertEquals(50, funds());
        host.tap(MidletHost.FIRE);
        assertEquals(3, mode(panel));

        // single cards: the first offered card at its full price
        host.tap(MidletHost.LEFT_SOFT);
        assertEquals(1, mode(panel));
        host.tap(MidletHost.RIGHT);
        host.tap(MidletHost.FIRE);
        assertEquals(4, mode(panel));
        int[] offered = (int[]) host.field("Game", "discardedSlots");
        int card = offered[0];
        int price = ((Integer) MidletHost.get(item(card), "price")).intValue();
        host.setField("Game", "funds", new Integer(price + 7));
        int had = copies(card);
        host.tap(MidletHost.FIRE);
        assertEquals(7, funds());
        assertEquals(had + 1, copies(card));
        assertEquals(-1, offered[0]);

        // sell: back to the columns, the owned list, one spare copy of the bought card
        host.tap(MidletHost.LEFT_SOFT);
        host.tap(MidletHost.LEFT_SOFT);
        assertEquals(0, mode(panel));
        host.tap(MidletHost.RIGHT);
        host.tap(MidletHost.FIRE);
        assertEquals(2, mode(panel));
        int[] list = (int[]) MidletHost.get(panel, "activeIndices");
        int row = 0;
        while (list[row] != card) {
            host.tap(MidletHost.DOWN);
            row++;
        }
        assertEquals(row, ((Integer) MidletHost.get(panel, "selectedIndex")).intValue());
        host.tap(MidletHost.FIRE);
        assertEquals(515, ((Integer) MidletHost.get(panel, "stage")).intValue());
        host.tap(MidletHost.FIRE);
        assertEquals(2, mode(panel));
        assertEquals(had, copies(card));
        assertEquals(7 + price / 10, funds());

        // the purchases are in the save record the next start reads
        host.tap(MidletHost.LEFT_SOFT);
        host.tap(MidletHost.LEFT_SOFT);
        host.waitForState(4, 5000);
        host.stop();
        host = MidletHost.restart();
        host.waitForState(1, 10000);
        assertEquals(7 + price / 10, funds());
        assertEquals(had, copies(card));
    }
}
