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

    /** Starts the game and answers the sound question, then leaves the title for the main menu. */
    static void toMainMenu(boolean sound) throws Exception {
        start();
        if (!waitFor(() -> num("currentScreen") == 3 && num("menuId") == 0)) {
            throw new AssertionError("no sound question");
        }
        // the question opens on its second item, No
        if (sound) {
            press(UP);
        }
        press(FIRE);
        press(FIRE);
        if (num("menuId") != 2) {
            throw new AssertionError("not at the main menu");
        }
    }

    /** From the main menu: New game, the three intro pages, the loading hint, then play. */
    static void newGame() throws Exception {
        press(FIRE);
        for (int page = 0; page < 3; page++) {
            press(SOFT_LEFT);
        }
        untilPlaying();
    }

    /** Waits out a loading screen, answers its hint with a key, and waits for play. */
    static void untilPlaying() throws Exception {
        if (!waitFor(() -> num("currentScreen") == 98 && ((Boolean) get("GameEngine", "loadDone")).booleanValue())) {
            throw new AssertionError("loading did not finish");
        }
        press(FIRE);
        if (!waitFor(() -> num("currentScreen") == 6 && ((byte[]) get("GameEngine", "stateBytes"))[0] == 0)) {
            throw new AssertionError("not playing");
        }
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
