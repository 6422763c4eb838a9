import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/** Job 11: settings, progress, gold and deck survive a restart of the emulator (the RMS record). */
public class SaveTest {
    private MidletHost host;

    @After
    public void stop() throws Exception {
        host.stop();
    }

    private Object item(int index) throws Exception {
        return ((Object[]) host.field("ItemTable", "items"))[index];
    }

    /** The card ids of the deck, sorted (the record keeps them by card, not in draw order). */
    private int[] deck() throws Exception {
        Vector cards = (Vector) MidletHost.get(host.field("Game", "deck"), "available");
        int[] ids = new int[cards.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ((Integer) cards.elementAt(i)).intValue();
        }
        java.util.Arrays.sort(ids);
        return ids;
    }

    @Test
    public void progressGoldAndDeckSurviveARestart() throws Exception {
        host = MidletHost.start();
        host.toMainMenu();
        // These values are only in memory; Back from the options below writes them to the record.
        host.setField("Game", "funds", 1234);
        host.setField("Game", "unlockedMissions", 4);
        host.setField("Game", "weaponCount", 1);
        host.setField("Game", "unlockedPacks", 2);
        ((Vector[]) host.field("Game", "collectedPickups"))[0].setElementAt(Integer.valueOf(1), 0);
        ((Vector[]) host.field("Game", "collectedPickups"))[0].addElement(Integer.valueOf(5));
        MidletHost.set(item(3), "owned", Boolean.TRUE);
        MidletHost.set(item(3), "copies", 2);
        Object queue = host.field("Game", "deck");
        // the deck is full (30): one card out, as the deck editor takes it out, makes room
        Vector cards = (Vector) MidletHost.get(queue, "available");
        Object out = item(((Integer) cards.firstElement()).intValue());
        // The card's deckCount drops with it, keeping the counts in step with the list.
        MidletHost.set(out, "deckCount", ((Integer) MidletHost.get(out, "deckCount")).intValue() - 1);
        cards.removeElementAt(0);
        // Adding card 3 gives item 3 a deckCount of 1, checked after the restart.
        queue.getClass().getMethod("acquire", int.class).invoke(queue, 3);
        // Taken before the restart to compare with the deck read back.
        int[] deck = deck();
        // options: difficulty 2, saved by Back
        host.tap(MidletHost.DOWN, 4);
        host.tap(MidletHost.FIRE);
        host.waitForState(7, 5000);
        host.tap(MidletHost.FIRE);
        // One step down is the second difficulty, 2.
        host.tap(MidletHost.DOWN);
        host.tap(MidletHost.FIRE);
        host.tap(MidletHost.LEFT_SOFT);
        host.waitForState(4, 5000);
        // Stopping and restarting makes every value below come from the record.
        host.stop();

        host = MidletHost.restart();
        host.waitForState(1, 10000);
        assertEquals(2, host.field("Game", "difficulty"));
        assertEquals(1234, host.field("Game", "funds"));
        assertEquals(4, host.field("Game", "unlockedMissions"));
        assertEquals(1, host.field("Game", "weaponCount"));
        assertEquals(2, host.field("Game", "unlockedPacks"));
        assertEquals("[1, 5]", ((Vector[]) host.field("Game", "collectedPickups"))[0].toString());
        assertArrayEquals(deck, deck());
        assertEquals(Boolean.TRUE, MidletHost.get(item(3), "owned"));
        assertEquals(2, MidletHost.get(item(3), "copies"));
        assertEquals(1, MidletHost.get(item(3), "deckCount"));
        // with a save there is no way back to the language screen; continue is offered
        host.tap(MidletHost.FIRE);
        host.waitForState(2, 3000);
        host.tap(MidletHost.LEFT_SOFT);
        host.tap(MidletHost.FIRE);
        host.waitForState(4, 10000);
        host.tap(MidletHost.DOWN);
        host.tap(MidletHost.FIRE);
        assertArrayEquals(new int[] {19, 20}, (int[]) host.field("Game", "subMenuItemIds"));
    }

    /** The deck editor reads the record again; a pickup collected after that must reach the next save. */
    @Test
    public void unitListsKeepTheirCountAfterTheRecordIsReadAgain() throws Exception {
        host = MidletHost.start();
        host.toMainMenu();
        Vector list = ((Vector[]) host.field("Game", "collectedPickups"))[0];
        list.addElement(Integer.valueOf(7));
        list.setElementAt(Integer.valueOf(1), 0);
        // saveGame writes the record directly, without the options screen.
        host.call("Game", "saveGame");
        host.stop();

        host = MidletHost.restart();
        host.toMainMenu();
        host.tap(MidletHost.DOWN, 2);
        host.tap(MidletHost.FIRE);
        host.tap(MidletHost.FIRE);
        // State 14 is the deck editor, which reads the record again.
        host.waitForState(14, 5000);
        // Fetched again after the editor read the record, rather than reusing the old list.
        list = ((Vector[]) host.field("Game", "collectedPickups"))[0];
        assertEquals("[1, 7]", list.toString());
        // a pickup as GameWorld records it: the value, then the count at the level's end
        list.addElement(Integer.valueOf(9));
        list.setElementAt(Integer.valueOf(2), 0);
        host.call("Game", "saveGame");
        host.stop();

        host = MidletHost.restart();
        host.waitForState(1, 10000);
        // Count 2 with both values: the list read by the editor kept its count, so the later save
        // holds 7 and 9.
        assertEquals("[2, 7, 9]", ((Vector[]) host.field("Game", "collectedPickups"))[0].toString());
    }
}
