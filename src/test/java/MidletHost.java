import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs GameMidlet in MicroEmulator's headless host, the way the emulator loads it (its MIDlet
 * class loader, its resources, its record stores under the test home), presses keys on the
 * canvas and reads the game's fields. Each test class runs in a JVM of its own (see the pom).
 */
public final class MidletHost {
    /** Digit keys and soft keys as Game maps them: 2 up, 8 down, 4 left, 6 right, 5 fire. */
    public static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53;
    /**
     * Soft keys use negative key codes.
     */
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /**
     * The JAD file and the emulator's record stores are both written under user.home.
     */
    private static final File HOME = new File(System.getProperty("user.home"));

    public final MIDlet midlet;
    public final Object game;
    private final ClassLoader loader;

    private MidletHost(MIDlet midlet) throws Exception {
        this.midlet = midlet;
        this.loader = midlet.getClass().getClassLoader();
        // The MIDlet's canvas field holds the Game object whose fields the tests read.
        this.game = get(midlet, "canvas");
    }

    /** Starts the game with no saved record and the given JAD properties ("key: value"). */
    public static MidletHost start(String... jadProperties) throws Exception {
        // Removing .microemulator removes the record stores, so the game starts with no saved
        // record.
        deleteTree(new File(HOME, ".microemulator"));
        return restart(jadProperties);
    }

    /** Starts the game again, keeping the record store of the last run. */
    public static MidletHost restart(String... jadProperties) throws Exception {
        File jad = new File(HOME, "game.jad");
        HOME.mkdirs();
        FileWriter out = new FileWriter(jad);
        // The emulator needs these three attributes to accept the JAD; extra properties follow,
        // one per line.
        out.write("MIDlet-Name: Tactics\nMIDlet-Version: 1.0.0\nMIDlet-Vendor: Tactics developers\n");
        for (int i = 0; i < jadProperties.length; i++) {
            out.write(jadProperties[i] + "\n");
        }
        out.close();
        // Remembered so that a restart in the same JVM waits for the new MIDlet, not the one
        // already running.
        final MIDlet before = MIDletBridge.getCurrentMIDlet();
        final String[] args = {"--rms", "file", "--appclasspath", new File("target/classes").getAbsolutePath(),
                "GameMidlet", "--propertiesjad", jad.getAbsolutePath()};
        // Headless.main does not return while the emulator runs, so it gets a thread of its own.
        new Thread(new Runnable() {
            public void run() {
                Headless.main(args);
            }
        }).start();
        // 200 polls of 50 ms: ten seconds for the MIDlet to start.
        for (int i = 0; i < 200; i++) {
            MIDlet current = MIDletBridge.getCurrentMIDlet();
            // A non-null canvas means the game has built its Game object and keys can go to it.
            if (current != null && current != before && current.getClass().getName().equals("GameMidlet")
                    && get(current, "canvas") != null) {
                return new MidletHost(current);
            }
            Thread.sleep(50);
        }
        throw new IllegalStateException("GameMidlet did not start");
    }

    /** Stops the game loop and ends the MIDlet, as the host does when the emulator closes. */
    public void stop() throws Exception {
        set(game, "running", Boolean.FALSE);
        Thread.sleep(100);
    }

    /**
     * Presses the key and holds it until the game loop has started a new frame and run its update,
     * then releases it. Menu screens run a frame about every 60 ms and the host queues its key
     * events, so a fixed hold of that length is sometimes missed. Here the canvas gets the press
     * at once (as the host's event thread would hand it over) and keeps it for one frame.
     */
    public void tap(int keyCode) throws Exception {
        // Canvas declares these protected; invoking them on game dispatches to Game's own
        // overrides.
        Method pressed = javax.microedition.lcdui.Canvas.class.getDeclaredMethod("keyPressed", int.class);
        Method released = javax.microedition.lcdui.Canvas.class.getDeclaredMethod("keyReleased", int.class);
        pressed.setAccessible(true);
        released.setAccessible(true);
        // press between two updates, so no update that is under way clears it unseen
        nextFrame();
        pressed.invoke(game, new Object[] {new Integer(keyCode)});
        nextFrame();
        released.invoke(game, new Object[] {new Integer(keyCode)});
        Thread.sleep(100);
    }

    /** Waits until the game loop starts its next frame, and a little more for its update to run. */
    private void nextFrame() throws Exception {
        // frameStartTime changes once per frame; after 2 s the wait gives up and the key goes in
        // regardless.
        Object frame = get(game, "frameStartTime");
        long end = System.currentTimeMillis() + 2000;
        while (get(game, "frameStartTime").equals(frame) && System.currentTimeMillis() < end) {
            Thread.sleep(2);
        }
        Thread.sleep(20);
    }

    public void tap(int keyCode, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            tap(keyCode);
        }
    }

    /** From a fresh start through the language and sound screens (first entries) to the main menu. */
    public void toMainMenu() throws Exception {
        waitForState(1, 10000);
        tap(FIRE);
        waitForState(2, 3000);
        tap(FIRE);
        waitForState(4, 15000);
    }

    /**
     * From a mission's opening (Game state 17) to the pause menu: fire skips the opening messages
     * until the scene waits in mode 2, where the right soft key pauses.
     */
    public void pauseMission() throws Exception {
        Object scene = field("Game", "gameWorld");
        // At most twenty Fire presses, so a scene that never reaches mode 2 does not hang the
        // test.
        for (int i = 0; i < 20 && ((Integer) scene.getClass().getMethod("getMode").invoke(scene)).intValue() != 2; i++) {
            tap(FIRE);
        }
        tap(RIGHT_SOFT);
        waitForState(19, 3000);
    }

    /** Game's screen state (PROJECT.md lists them). */
    public int state() throws Exception {
        return ((Integer) get(game, "state")).intValue();
    }

    /** Waits until Game reaches the state; fails the test after the timeout. */
    public void waitForState(int wanted, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (state() != wanted) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + state() + ", expected " + wanted);
            }
            Thread.sleep(20);
        }
        // A short wait after the state is reached, so the screen's first update has run before the
        // next key.
        Thread.sleep(100);
    }

    /** Draws the current screen into a new 176x208 image, as the host's repaint does. */
    public Image paint() {
        // The game's screen size.
        Image image = Image.createImage(176, 208);
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().paint(image.getGraphics());
        return image;
    }

    /** A class of the game as the MIDlet loads it. */
    public Class type(String name) throws ClassNotFoundException {
        // Loaded through the MIDlet's class loader; the same class loaded by the test's own loader
        // would have separate static fields.
        return Class.forName(name, true, loader);
    }

    /** A static field of a game class. */
    public Object field(String className, String name) throws Exception {
        return find(type(className), name).get(null);
    }

    public void setField(String className, String name, Object value) throws Exception {
        find(type(className), name).set(null, value);
    }

    public Object call(String className, String name, Object... args) throws Exception {
        // Declared methods only, none inherited, invoked as static; the first with the right
        // argument count is used.
        Method[] methods = type(className).getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
                methods[i].setAccessible(true);
                return methods[i].invoke(null, args);
            }
        }
        throw new NoSuchMethodException(className + "." + name);
    }

    /** A field of a game object. */
    public static Object get(Object target, String name) throws Exception {
        return find(target.getClass(), name).get(target);
    }

    public static void set(Object target, String name, Object value) throws Exception {
        find(target.getClass(), name).set(target, value);
    }

    private static Field find(Class type, String name) throws NoSuchFieldException {
        // Walks up the superclasses, so fields declared in a parent are found; a field in a
        // subclass hides one of the same name above it.
        for (Class c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(type.getName() + "." + name);
    }

    private static void deleteTree(File file) throws IOException {
        // listFiles gives null for a missing file or a plain file; a failed delete is ignored.
        File[] children = file.listFiles();
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                deleteTree(children[i]);
            }
        }
        file.delete();
    }
}
