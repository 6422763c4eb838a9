/*
 * Goes through the exit prompt (state 16) twice from the main menu: Back answers No and returns to
 * state 4, and FIRE answers Yes and ends the MIDlet. A restart then reads back a funds value set
 * beforehand, which shows that Yes saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 12: Back at the main menu asks; No returns, Yes saves and ends the MIDlet. */
public class ExitTest {
    private MidletHost host;

    @After
    public void stop() throws Exception {
        host.stop();
    }

    @Test
    public void yesSavesAndEndsTheMidlet() throws Exception {
        host = MidletHost.start();
        host.toMainMenu();
        // 777 is a marker value that can only come back after the restart if it was saved.
        host.setField("Game", "funds", 777);

        host.tap(MidletHost.LEFT_SOFT);
        host.waitForState(16, 3000);
        host.paint();
        host.tap(MidletHost.LEFT_SOFT);
        host.waitForState(4, 3000);
        host.tap(MidletHost.LEFT_SOFT);
        host.waitForState(16, 3000);
        host.tap(MidletHost.FIRE);
        // Waits up to 100 × 20 ms = 2 s for the emulator to drop this MIDlet as the current one.
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == host.midlet; i++) {
            Thread.sleep(20);
        }
        assertNotSame(host.midlet, MIDletBridge.getCurrentMIDlet());

        host = MidletHost.restart();
        // Reaching state 1 means the new MIDlet has loaded its save.
        host.waitForState(1, 10000);
        assertEquals(777, host.field("Game", "funds"));
    }
}
