/*
 * Steps the emulated game from its start screen (state 1) through state 2 and the main menu (state
 * 4) into options (state 7). Each setting's choice list is opened with FIRE, moved with DOWN and
 * taken with FIRE, and the stored field is then checked. Back saves, and the record's first two
 * ints are read from readSaveRecord.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.After;
import org.junit.Test;

/** Job 2: the options screen (main menu item 8) sets difficulty, music, effects, vibration, language; Back saves. */
public class OptionsTest {
    private MidletHost host;

    @After
    public void stop() throws Exception {
        host.stop();
    }

    @Test
    public void optionsAreSetAndSavedOnBack() throws Exception {
        host = MidletHost.start();
        host.waitForState(1, 10000);
        host.tap(MidletHost.FIRE);
        host.waitForState(2, 3000);
        host.tap(MidletHost.UP);
        host.tap(MidletHost.FIRE);
        host.waitForState(4, 10000);
        // Four steps down reach the options item.
        host.tap(MidletHost.DOWN, 4);
        host.tap(MidletHost.FIRE);
        host.waitForState(7, 5000);
        host.paint();

        // difficulty: third choice
        host.tap(MidletHost.FIRE);
        // Two steps down give the third choice, which is stored as difficulty 3.
        host.tap(MidletHost.DOWN, 2);
        host.tap(MidletHost.FIRE);
        assertEquals(3, host.field("Game", "difficulty"));
        // music: open the choices, then Back leaves it as it was
        host.tap(MidletHost.DOWN);
        host.tap(MidletHost.FIRE);
        assertTrue((Boolean) MidletHost.get(host.game, "subMenuOpen"));
        host.tap(MidletHost.LEFT_SOFT);
        assertFalse((Boolean) MidletHost.get(host.game, "subMenuOpen"));
        assertEquals(7, host.state());
        // Back closed the list without changing the setting, so music stays on.
        assertEquals(Boolean.TRUE, host.field("AudioPlayer", "musicEnabled"));
        // sound effects off
        host.tap(MidletHost.DOWN);
        host.tap(MidletHost.FIRE);
        host.tap(MidletHost.DOWN);
        host.tap(MidletHost.FIRE);
        assertEquals(Boolean.FALSE, host.field("AudioPlayer", "effectsEnabled"));
        // vibration off
        host.tap(MidletHost.DOWN);
        host.tap(MidletHost.FIRE);
        host.tap(MidletHost.DOWN);
        host.tap(MidletHost.FIRE);
        assertEquals(Boolean.FALSE, host.field("Game", "vibrationEnabled"));
        // language: the third one, and its string table is read again
        Object strings = host.field("Game", "strings");
        host.tap(MidletHost.DOWN);
        host.tap(MidletHost.FIRE);
        host.tap(MidletHost.DOWN, 2);
        host.tap(MidletHost.FIRE);
        // The third language is stored as index 2, counted from zero, unlike difficulty above.
        assertEquals(2, host.field("Game", "languageIndex"));
        assertNotSame(strings, host.field("Game", "strings"));
        host.paint();

        host.tap(MidletHost.LEFT_SOFT);
        host.waitForState(4, 5000);
        DataInputStream record = new DataInputStream(new ByteArrayInputStream((byte[]) host.call("Game", "readSaveRecord")));
        // The first two big-endian ints are 2 and 3, the language and difficulty values chosen
        // above.
        assertEquals(2, record.readInt());
        assertEquals(3, record.readInt());
    }
}
