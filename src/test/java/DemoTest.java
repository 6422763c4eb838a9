import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Job 13: a JAD with ms-demoMode / ms-demoUrl or ms-upSell / ms-upSellUrl switches on the demo or
 * upsell menus, the demo notice, the demo end and the buy link (MIDlet.platformRequest).
 */
public class DemoTest {
    /** The URLs the host was asked to open (it reports each request as a message). */
    private static final Vector requests = new Vector();

    static {
        // The emulator reports each platformRequest as a message; the text after "URL:" is the
        // address. The listener is static so it is added once per class load.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                if (text != null && text.indexOf("handle the following URL") != -1) {
                    requests.addElement(text.substring(text.indexOf("URL:") + 4).trim());
                }
            }
        });
    }

    private MidletHost host;

    @Before
    public void forgetRequests() {
        // Each test counts only its own requests.
        requests.removeAllElements();
    }

    @After
    public void stop() throws Exception {
        host.stop();
    }

    private void waitForRequests(int count) throws Exception {
        // Waits up to 100 x 20 ms = 2 s.
        for (int i = 0; i < 100 && requests.size() < count; i++) {
            Thread.sleep(20);
        }
        assertEquals(count, requests.size());
    }

    @Test
    public void demoMenuNoticeEndAndBuyLink() throws Exception {
        host = MidletHost.start("ms-demoMode: 2", "ms-demoUrl: http://example.com/buy");
        host.toMainMenu();
        // With ms-demoMode 2, the menu gets entries 2 and 3 instead of the full game's 1, 4 and 5
        // seen with upsell.
        assertArrayEquals(new int[] {2, 3, 6, 7, 8, 9}, (int[]) host.field("Game", "menuItemIds"));

        // buy: a prompt first (up and down wait), then the link; Back closes the prompt
        host.tap(MidletHost.FIRE);
        assertFalse((Boolean) MidletHost.get(host.game, "promptDismissed"));
        host.paint();
        host.tap(MidletHost.DOWN);
        // While the prompt is open, DOWN does not move the cursor.
        assertEquals(0, MidletHost.get(host.game, "cursorIndex"));
        host.tap(MidletHost.FIRE);
        waitForRequests(1);
        assertEquals("http://example.com/buy", requests.elementAt(0));
        host.tap(MidletHost.LEFT_SOFT);
        assertTrue((Boolean) MidletHost.get(host.game, "promptDismissed"));
        // Back from the prompt leaves the main menu in state 4.
        assertEquals(4, host.state());

        // play: the demo notice, then the mission
        host.tap(MidletHost.DOWN);
        host.tap(MidletHost.FIRE);
        host.waitForState(12, 3000);
        host.paint();
        host.tap(MidletHost.FIRE);
        host.waitForState(17, 10000);

        // quitting from the pause menu ends the demo: its screen offers the link again
        host.pauseMission();
        host.tap(MidletHost.UP);
        host.tap(MidletHost.FIRE);
        host.waitForState(16, 3000);
        host.tap(MidletHost.FIRE);
        host.waitForState(21, 5000);
        // its soft keys are drawn from image 41, which only the game still holds here
        assertNotNull(((Object[]) host.field("Game", "images"))[41]);
        host.paint();
        host.tap(MidletHost.RIGHT_SOFT);
        // The demo-end screen's right soft key asks for the buy link a second time.
        waitForRequests(2);
        host.tap(MidletHost.LEFT_SOFT);
        host.waitForState(4, 5000);
        // leaving the demo end releases the game
        assertNull(host.field("Game", "gameWorld"));
    }

    @Test
    public void upsellLevelOneShowsTheBuyInfo() throws Exception {
        host = MidletHost.start("ms-upSell: 1", "ms-upSellUrl: http://example.com/full");
        host.toMainMenu();
        assertArrayEquals(new int[] {1, 4, 5, 6, 7, 8, 9}, (int[]) host.field("Game", "menuItemIds"));
        host.tap(MidletHost.DOWN);
        host.tap(MidletHost.FIRE);
        host.waitForState(10, 3000);
        host.paint();
        host.tap(MidletHost.LEFT_SOFT);
        host.waitForState(4, 3000);
        // Upsell level 1 shows the buy info (state 10) and never asks for the link.
        assertEquals(0, requests.size());
    }
}
