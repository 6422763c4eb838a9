import java.util.Vector;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Plays a mission in the headless host: keys for the game screen (state 17) and the mission's
 * fields (Game.gameWorld, GameWorld.player). The game screen runs a frame every 10 ms or so and
 * most of its handlers act on a key for as long as it is held, so step() holds a key for exactly
 * one GameWorld.update, as a quick press on a phone does, once the 3D scene is still.
 */
final class MissionPlay {
    final MidletHost host;

    MissionPlay(MidletHost host) {
        this.host = host;
    }

    /**
     * From a fresh start to the first card choice of mission 0 (main menu, extras, new game),
     * with a deck of the given cards in place of the default one.
     */
    static MissionPlay newGame(MidletHost host, int[] deck) throws Exception {
        MissionPlay play = new MissionPlay(host);
        host.toMainMenu();
        play.setDeck(deck);
        // Extras, then new game, from the main menu.
        host.tap(MidletHost.DOWN);
        host.tap(MidletHost.FIRE);
        host.tap(MidletHost.FIRE);
        play.toFirstTurn();
        return play;
    }

    /** A deck as the deck editor leaves it: Game.deck holding these cards. */
    void setDeck(int[] cards) throws Exception {
        // Cards go straight into the draw pile, not through acquire, so no card's deckCount in the
        // card table changes.
        Object deck = host.type("Inventory").getConstructor(int.class, boolean.class)
                .newInstance(new Integer(30), Boolean.FALSE);
        Vector pool = (Vector) MidletHost.get(deck, "available");
        for (int i = 0; i < cards.length; i++) {
            pool.addElement(new Integer(cards[i]));
        }
        host.setField("Game", "deck", deck);
    }

    /** Waits for the mission screen, skips the opening messages (Back) and waits for the cards. */
    void toFirstTurn() throws Exception {
        host.waitForState(17, 20000);
        long end = System.currentTimeMillis() + 20000;
        // The opening messages are skipped with Back in states 1 and 27, for at most 20 s.
        while (world("currentState") != 7) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("mission state " + world("currentState"));
            }
            if (world("currentState") == 1 || world("currentState") == 27) {
                step(MidletHost.LEFT_SOFT);
            }
            Thread.sleep(50);
        }
        // The first card choice also needs nextState at 7 and the player still.
        waitWorld(7, 1000);
    }

    Object scene() throws Exception {
        return host.field("Game", "gameWorld");
    }

    int world(String name) throws Exception {
        return ((Integer) MidletHost.get(scene(), name)).intValue();
    }

    Object player() throws Exception {
        return host.field("GameWorld", "player");
    }

    int player(String name) throws Exception {
        return ((Integer) MidletHost.get(player(), name)).intValue();
    }

    Object hand() throws Exception {
        return MidletHost.get(player(), "deck");
    }

    Vector pile(String name) throws Exception {
        return (Vector) MidletHost.get(hand(), name);
    }

    int card() throws Exception {
        return ((Integer) hand().getClass().getMethod("current").invoke(hand())).intValue();
    }

    /** A field of the card table row of a card. */
    int item(int card, String name) throws Exception {
        Object[] items = (Object[]) host.field("ItemTable", "items");
        return ((Integer) MidletHost.get(items[card], name)).intValue();
    }

    /** Holds the key for exactly one GameWorld.update: pressed between two updates, released after the next. */
    void step(int keyCode) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(host.midlet).getDisplayAccess();
        // A key held while the scene is busy is not seen, so the scene must be still first.
        settle();
        nextUpdate();
        display.keyPressed(keyCode);
        nextUpdate();
        display.keyReleased(keyCode);
        // A short wait after the release before the next key.
        Thread.sleep(60);
    }

    void step(int keyCode, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            step(keyCode);
        }
    }

    /**
     * Waits (2 s at most) until the 3D scene has been still for two updates: GameWorld.update
     * skips most states while GameScene is busy, and a key held then is not seen.
     */
    private void settle() throws Exception {
        Object scene = host.field("Game", "gameScene");
        long end = System.currentTimeMillis() + 2000;
        int still = 0;
        // Counts updates in a row with the scene still; after 2 s the key goes in regardless.
        while (still < 2 && System.currentTimeMillis() < end) {
            nextUpdate();
            if (((Boolean) MidletHost.get(scene, "busy")).booleanValue()) {
                still = 0;
            } else {
                still++;
            }
        }
    }

    private void nextUpdate() throws Exception {
        // animFrame advances once per update; 3 s with no change fails the test with the mission's
        // state.
        int frame = world("animFrame");
        long end = System.currentTimeMillis() + 3000;
        while (world("animFrame") == frame) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("mission hangs in state " + world("currentState"));
            }
            Thread.sleep(1);
        }
    }

    /** Waits until the mission has settled in the state (GameWorld.currentState and nextState). */
    void waitWorld(int wanted, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        // A transition is still under way while nextState differs or the player is animating.
        while (world("currentState") != wanted || world("nextState") != wanted
                || ((Boolean) MidletHost.get(player(), "animating")).booleanValue()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("mission state " + world("currentState") + ", expected " + wanted);
            }
            Thread.sleep(10);
        }
        Thread.sleep(100);
    }

    /** Right on the hand until the wanted card is the current one. */
    void pick(int wanted) throws Exception {
        // At most six Right presses, one per card of a full hand; failing lists the hand.
        for (int i = 0; i < 6 && card() != wanted; i++) {
            step(MidletHost.RIGHT);
        }
        if (card() != wanted) {
            throw new AssertionError("card " + wanted + " not in the hand " + pile("selected"));
        }
    }

    /** Down the current card's action list (use 1, move 0, equip 2, discard 3) and fire. */
    void play(int action) throws Exception {
        int[] actions = (int[]) host.field("MenuScreen", "selectorIds");
        int i = 0;
        // An action missing from the list runs the index off the end and throws
        // ArrayIndexOutOfBoundsException.
        while (actions[i] != action) {
            i++;
        }
        // Down presses counted from the first entry of the list.
        step(MidletHost.DOWN, i);
        step(MidletHost.FIRE);
    }
}
