import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/**
 * The rules a player's turn rests on: what equipping and discarding cost, the equip slot choice,
 * two actions a turn, and the next turn's delay and draw.
 */
public class CardRulesTest {
    /** Card 16: an equip card (equip 2, move 0, discard 3) costing 2. */
    private static final int ARMOUR = 16;

    private MidletHost host;

    @After
    public void stop() throws Exception {
        host.stop();
    }

    @Test
    public void equipDiscardAndTheNextTurn() throws Exception {
        host = MidletHost.start();
        // Every card in the deck is the armour card, so each hand holds one to equip or discard.
        int[] deck = new int[30];
        for (int i = 0; i < deck.length; i++) {
            deck[i] = ARMOUR;
        }
        MissionPlay play = MissionPlay.newGame(host, deck);
        Object hud = MidletHost.get(play.scene(), "hud");
        assertEquals(2, play.item(ARMOUR, "cost"));

        // equip: the slot choice wraps both ways; the card goes to slot 1 and costs 2
        play.play(2);
        play.waitWorld(9, 3000);
        assertEquals(477, MidletHost.get(hud, "titleKey"));
        play.step(MidletHost.RIGHT);
        assertEquals(1, play.player("selectedSlot"));
        play.step(MidletHost.RIGHT);
        assertEquals(0, play.player("selectedSlot"));
        play.step(MidletHost.LEFT);
        assertEquals(1, play.player("selectedSlot"));
        play.step(MidletHost.FIRE);
        play.waitWorld(7, 3000);
        assertArrayEquals(new int[] {-1, ARMOUR}, (int[]) MidletHost.get(play.player(), "slotItems"));
        // The delay equals the card's cost of 2; one of the turn's two actions is used.
        assertEquals(2, play.player("delay"));
        assertEquals(1, play.player("turnPhase"));
        // The hand shrinks by the equipped card.
        assertEquals(5, play.pile("selected").size());

        // a second one: slot 1 is taken (its own title); Back leaves it, nothing spent
        play.play(2);
        play.waitWorld(9, 3000);
        play.step(MidletHost.RIGHT);
        // Gives the slot move time to update the title before it is read.
        Thread.sleep(100);
        assertEquals(478, MidletHost.get(hud, "titleKey"));
        play.step(MidletHost.LEFT_SOFT);
        play.waitWorld(7, 3000);
        assertEquals(2, play.player("delay"));
        assertEquals(1, play.player("turnPhase"));

        // discard: 3 more delay, the second action of the turn, so the turn menu follows
        play.play(3);
        play.waitWorld(10, 3000);
        play.step(MidletHost.FIRE);
        play.waitWorld(15, 3000);
        // 2 from the equip plus 3 for the discard.
        assertEquals(5, play.player("delay"));
        assertEquals(0, play.player("turnPhase"));
        assertEquals(4, play.pile("selected").size());
        assertEquals(5, MidletHost.get(play.scene(), "delaySpent"));

        // end turn (actions used, so no extra delay): the delay runs out, two cards are drawn
        play.step(MidletHost.FIRE);
        // A long timeout, because the delay of 5 runs down before the next turn starts.
        play.waitWorld(7, 15000);
        assertEquals(0, play.player("delay"));
        assertEquals(2, play.player("turnPhase"));
        // 4 cards left plus the 2 drawn.
        assertEquals(6, play.pile("selected").size());
        assertEquals(5, MidletHost.get(play.scene(), "delaySpent"));
        // The equipped card stays in slot 1 across turns.
        assertArrayEquals(new int[] {-1, ARMOUR}, (int[]) MidletHost.get(play.player(), "slotItems"));
    }
}
