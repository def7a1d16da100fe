import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GloftMASS in MicroEmulator's headless mode inside the test's JVM, as the README's
 * headless start does, presses keys through its running canvas and reads its static state by
 * reflection (its classes live in the emulator's MIDlet class loader).
 */
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static ClassLoader loader;

    static void start() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--propertiesjad", "GloftMASS.jad",
                "--appclasspath", "target/classes", "--resizableDevice", "128", "160", "GloftMASS"});
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    static Field field(String owner, String name) throws Exception {
        Field f = loader.loadClass(owner).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String owner, String name) throws Exception {
        return field(owner, name).get(null);
    }

    static int num(String name) throws Exception {
        return ((Number) get("GameEngine", name)).intValue();
    }

    static void set(String owner, String name, Object value) throws Exception {
        field(owner, name).set(null, value);
    }

    static Object call(String owner, String name, Class[] types, Object[] args) throws Exception {
        Method m = loader.loadClass(owner).getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    /** Waits for the engine to run n more frames. */
    static void frames(int n) throws Exception {
        int start = num("tickCount");
        long end = System.currentTimeMillis() + 20000 + n * 200L;
        while (num("tickCount") - start < n) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the frame loop stopped");
            }
            Thread.sleep(10);
        }
    }

    /** A key press and release on the canvas, as the emulator sends them, then a few frames. */
    static void press(int keyCode) throws Exception {
        key("keyPressed", keyCode);
        frames(2);
        key("keyReleased", keyCode);
        frames(2);
    }

    static void key(String event, int keyCode) throws Exception {
        Object canvas = get("GloftMASS", "game");
        Method m = canvas.getClass().getDeclaredMethod(event, new Class[] {int.class});
        m.setAccessible(true);
        m.invoke(canvas, new Object[] {new Integer(keyCode)});
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits up to 30 seconds for the condition; false if it never held. */
    static boolean waitFor(Condition c) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            if (c.holds()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
