import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The deck (Inventory) a mission draws from: draw pile, hand of at most six, discards, reshuffle. */
public class InventoryTest {
    private MidletHost host;
    private Object deck;

    @Before
    public void start() throws Exception {
        host = MidletHost.start();
        host.waitForState(1, 10000);
    }

    @After
    public void stop() throws Exception {
        host.stop();
    }

    /**
     * Picks the deck's public method by name and argument count only, so the arguments must
     * already be boxed, and of two public overloads with the same count whichever getMethods lists
     * first is called.
     */
    private Object run(String name, Object... args) throws Exception {
        Method[] methods = deck.getClass().getMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
                return methods[i].invoke(deck, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private Vector pile(String name) throws Exception {
        return (Vector) MidletHost.get(deck, name);
    }

    private int current() throws Exception {
        return ((Integer) run("current")).intValue();
    }

    /** Counts of each card over hand, draw pile and discards: no card lost, none made. */
    private int[] census() throws Exception {
        // One slot per card id, so every card in the piles must be below 25.
        int[] counts = new int[25];
        String[] piles = {"selected", "available", "reserve"};
        for (int p = 0; p < piles.length; p++) {
            Vector v = pile(piles[p]);
            for (int i = 0; i < v.size(); i++) {
                counts[((Integer) v.elementAt(i)).intValue()]++;
            }
        }
        return counts;
    }

    private Object newDeck(int capacity, boolean unlimited, int[] cards) throws Exception {
        deck = host.type("Inventory").getConstructor(int.class, boolean.class)
                .newInstance(new Integer(capacity), Boolean.valueOf(unlimited));
        for (int i = 0; i < cards.length; i++) {
            run("acquire", new Integer(cards[i]));
        }
        return deck;
    }

    @Test
    public void drawsInOrderKeepsSixAndRefillsFromTheDiscards() throws Exception {
        // the player's deck counts its copies on the card; reset gives them back
        Object item = ((Object[]) host.field("ItemTable", "items"))[3];
        // Read first, so the check holds whatever count the shared card table already carries.
        int before = ((Integer) MidletHost.get(item, "deckCount")).intValue();
        // A limited deck: acquiring two copies of card 3 raises that card's count by exactly 2.
        newDeck(30, false, new int[] {3, 3});
        assertEquals(before + 2, ((Integer) MidletHost.get(item, "deckCount")).intValue());
        run("reset");
        assertEquals(0, ((Integer) MidletHost.get(item, "deckCount")).intValue());
        assertEquals(0, pile("available").size());

        // Replaces the reset deck; the census is taken before any draw, as the reference for every
        // later one.
        newDeck(30, true, new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9});
        int[] all = census();
        // No cursor until the first advance.
        assertEquals(-1, current());
        run("fillSelected", new Integer(6));
        assertEquals(6, ((Integer) run("count")).intValue());
        for (int i = 0; i < 6; i++) {
            assertEquals(new Integer(i), pile("selected").elementAt(i));
        }
        // a full hand draws no more
        run("fillSelected", new Integer(2));
        assertEquals(6, ((Integer) run("count")).intValue());
        // Ten cards less the six in hand leaves 4 in the pile.
        assertEquals(4, pile("available").size());
        // the cursor: first card, back wraps to the last
        run("advance");
        assertEquals(0, current());
        run("retreat");
        // Back from card 0 wraps to index 5, the last of six.
        assertEquals(5, current());
        // playing the last card leaves the cursor on the new last one; the card is discarded
        run("removeCurrent");
        assertEquals(4, current());
        assertEquals(1, pile("reserve").size());
        // Each play takes the last card and steps the cursor down: 3, 2, 1, 0, leaving card 0
        // alone in the hand and five discards.
        for (int i = 0; i < 4; i++) {
            run("removeCurrent");
        }
        assertEquals(1, ((Integer) run("count")).intValue());
        assertEquals(0, current());
        // five more: the four left in the pile, then one of the five discards, shuffled back in
        run("fillSelected", new Integer(5));
        assertEquals(6, ((Integer) run("count")).intValue());
        // Slots 1 to 4 hold cards 6 to 9: the pile is emptied in order before the discards are
        // shuffled in.
        for (int i = 1; i < 5; i++) {
            assertEquals(new Integer(5 + i), pile("selected").elementAt(i));
        }
        assertEquals(4, pile("available").size());
        assertEquals(0, pile("reserve").size());
        // Compared as strings so a failure prints both whole arrays.
        assertEquals(java.util.Arrays.toString(all), java.util.Arrays.toString(census()));
        // with nothing in the hand there is no current card
        for (int i = 0; i < 6; i++) {
            run("removeCurrent");
        }
        assertEquals(-1, current());
        assertEquals(java.util.Arrays.toString(all), java.util.Arrays.toString(census()));
    }

    @Test
    public void shortDeckDrawsWhatItHasAndNoCursorRemovesNothing() throws Exception {
        newDeck(30, true, new int[] {0, 1, 2});
        run("fillSelected", new Integer(6));
        assertEquals(3, ((Integer) run("count")).intValue());
        assertEquals(0, pile("available").size());
        // no card chosen yet: nothing is played
        run("removeCurrent");
        assertEquals(3, ((Integer) run("count")).intValue());
        assertEquals(0, pile("reserve").size());
    }

    @Test
    public void reshuffleAndRedrawKeepEveryCard() throws Exception {
        // Card 0 twice, so the census also checks that duplicates keep their count.
        newDeck(30, true, new int[] {0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10});
        int[] all = census();
        run("fillSelected", new Integer(6));
        run("advance");
        run("removeCurrent");
        run("removeCurrent");
        // the redraw card: the whole hand (up to six) goes to the discards, six are drawn
        run("rebalance", new Integer(6), new Integer(6));
        assertEquals(6, ((Integer) run("count")).intValue());
        assertEquals(java.util.Arrays.toString(all), java.util.Arrays.toString(census()));
        // the end of a mission: hand, pile and discards make the whole deck again, in the pile
        run("reshuffle");
        assertEquals(0, ((Integer) run("count")).intValue());
        assertEquals(0, pile("reserve").size());
        // All twelve cards, both copies of card 0 among them.
        assertEquals(12, pile("available").size());
        assertEquals(java.util.Arrays.toString(all), java.util.Arrays.toString(census()));
        // and a shuffle changes the order (twenty tries never giving the same order as before)
        String order = pile("available").toString();
        boolean moved = false;
        // Twenty tries make a false failure from a shuffle repeating the old order very unlikely.
        for (int i = 0; i < 20 && !moved; i++) {
            run("reshuffle");
            moved = !pile("available").toString().equals(order);
        }
        assertEquals(true, moved);
    }
}
