import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The rules the mission's 3D view rests on: FrameCursor playing a sheet's sequence (forward,
 * backward, once or looping) and ViewCamera gliding to a point in equal steps.
 */
public class SceneRulesTest {
    private MidletHost host;

    @Before
    public void start() throws Exception {
        host = MidletHost.start();
        // Every test starts its own MIDlet and waits up to 10 s for state 1 before reaching into
        // its classes.
        host.waitForState(1, 10000);
    }

    @After
    public void stop() throws Exception {
        host.stop();
    }

    /**
     * Calls a public method through a method handle: a reflective call repeated often enough is
     * compiled into a class that the MIDlet class loader cannot define.
     */
    private static Object run(Object target, String name, Object... args) throws Throwable {
        Method[] methods = target.getClass().getMethods();
        for (int i = 0; i < methods.length; i++) {
            // Matches on name and argument count only, so the first public overload with that
            // count is called, whatever its parameter types.
            if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
                // The arguments arrive boxed; invokeWithArguments converts them to the parameter
                // types, so an Integer reaches an int parameter.
                return MethodHandles.publicLookup().unreflect(methods[i]).bindTo(target).invokeWithArguments(args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static boolean active(Object cursor) throws Throwable {
        return ((Boolean) run(cursor, "isActive")).booleanValue();
    }

    @Test
    public void sequencesPlayBackwardsOnceOrLooping() throws Throwable {
        Object sheet = host.type("MeshLoader").newInstance();
        run(sheet, "load", "/snake.bin");
        // getFrameCount answers a short, which comes back boxed as a Short.
        int frames = ((Short) run(sheet, "getFrameCount", new Integer(0))).intValue();
        assertTrue(frames > 1);
        Object cursor = host.type("FrameCursor").getConstructor(host.type("MeshLoader")).newInstance(sheet);

        // backwards: from the last frame down to the first, then it stops there
        run(cursor, "startReversed", new Integer(0), new Integer(0));
        // A reversed start sits on the last frame and each advance goes down one. The advance
        // taken on frame 0 stops the cursor there.
        for (int frame = frames - 1; frame >= 0; frame--) {
            assertEquals(frame, ((Integer) run(cursor, "getPosition")).intValue());
            run(cursor, "advance");
        }
        assertFalse(active(cursor));
        assertEquals(0, ((Integer) run(cursor, "getPosition")).intValue());

        // not looping: once through; looping: back to the first frame
        run(cursor, "startSequence", new Integer(0), Boolean.FALSE);
        for (int i = 0; i < frames; i++) {
            run(cursor, "advance");
        }
        // Without looping, advancing once per frame plays the sequence once and leaves the cursor
        // inactive.
        assertFalse(active(cursor));
        run(cursor, "startSequence", new Integer(0), Boolean.TRUE);
        for (int i = 0; i < frames; i++) {
            run(cursor, "advance");
        }
        // With looping, the same number of advances wraps to frame 0 and the cursor stays active.
        assertTrue(active(cursor));
        assertEquals(0, ((Integer) run(cursor, "getPosition")).intValue());
    }

    @Test
    public void cameraGlidesOverTheWholeDistance() throws Throwable {
        Object camera = host.type("ViewCamera").getConstructor(int.class, int.class)
                .newInstance(new Integer(176), new Integer(208));
        run(camera, "placeCamera", new Integer(0), new Integer(540), new Integer(0));
        // 800 across and 40 down: 800 units in steps of 20
        run(camera, "moveTo", new Integer(800), new Integer(500), new Integer(0));
        // 800 units at 20 per step make 40 steps. y goes from 540 to 500, which is 40 over 40
        // steps, so 1 per step. Both stored steps carry the opposite sign to the move.
        assertEquals(40, ((Integer) MidletHost.get(camera, "stepCount")).intValue());
        assertEquals(-20f, ((Float) MidletHost.get(camera, "stepX")).floatValue(), 0.5f);
        assertEquals(1f, ((Float) MidletHost.get(camera, "stepY")).floatValue(), 0.1f);
    }
}
