import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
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
        if (!waitFor(() -> num("currentScreen") == 6 && state() == 0)) {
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

    /**
     * Calls a static method through a method handle: Method.invoke switches to generated
     * accessors after 15 calls, which the MIDlet class loader cannot load.
     */
    static Object call(String owner, String name, Class[] types, Object[] args) throws Exception {
        Method m = loader.loadClass(owner).getDeclaredMethod(name, types);
        m.setAccessible(true);
        try {
            return MethodHandles.lookup().unreflect(m).invokeWithArguments(args);
        } catch (Exception e) {
            throw e;
        } catch (Throwable t) {
            throw new Exception(t);
        }
    }

    static Field field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static int intField(Object o, String name) throws Exception {
        return field(o, name).getInt(o);
    }

    /** The game screen's sub-state, stateBytes[0]. */
    static int state() throws Exception {
        return ((byte[]) get("GameEngine", "stateBytes"))[0];
    }

    /** Puts the player at pixel (x, y) and the camera on it. */
    static void place(int x, int y) throws Exception {
        Object player = player();
        field(player, "posX").setInt(player, x << 8);
        field(player, "posY").setInt(player, y << 8);
        call("GameEngine", "centerCameraOn", new Class[] {player.getClass()}, new Object[] {player});
    }

    /** Puts the player at pixel (x, y), as place does, and lets six frames pass. */
    static void placeAndWait(int x, int y) throws Exception {
        place(x, y);
        frames(6);
    }

    static Object player() throws Exception {
        return get("GameObject", "player");
    }

    static Object actor(int slot) throws Exception {
        return ((Object[]) get("GameEngine", "actors"))[slot];
    }

    /** A static int of GameObject, such as healCharges. */
    static int stat(String name) throws Exception {
        return ((Number) get("GameObject", name)).intValue();
    }

    /** The meter, values[9]. */
    static int meter() throws Exception {
        return ((int[]) get("GameEngine", "values"))[9];
    }

    /** Waits for the engine to draw n more frames (each paint runs one logic frame). */
    static void frames(int n) throws Exception {
        int end = num("paintCount") + n;
        if (!waitFor(() -> num("paintCount") >= end)) {
            throw new AssertionError("the frame loop stopped");
        }
    }

    /**
     * A key press and release through the emulator's display queue, as the window sends keys,
     * each followed by two drawn frames (a frame that creates a sound player takes a while).
     */
    static void press(int keyCode) throws Exception {
        key("keyPressed", keyCode);
        frames(2);
        key("keyReleased", keyCode);
        frames(2);
    }

    static void key(String event, int keyCode) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        if (event.equals("keyPressed")) {
            display.keyPressed(keyCode);
        } else {
            display.keyReleased(keyCode);
        }
    }

    /** Holds a key until the condition holds. */
    static void walk(int keyCode, Condition until) throws Exception {
        key("keyPressed", keyCode);
        if (!waitFor(until)) {
            throw new AssertionError("walked without the outcome");
        }
        key("keyReleased", keyCode);
        frames(2);
    }

    /** Moves the menu selection down to item (an index into menuItems). */
    static void select(int item) throws Exception {
        for (int k = 0; k < 8 && num("menuItem") != item; k++) {
            press(DOWN);
        }
        if (num("menuItem") != item) {
            throw new AssertionError("no menu item " + item);
        }
    }

    /** From play: the pause menu's Main menu, confirmed. */
    static void toMenuFromPlay() throws Exception {
        press(SOFT_LEFT);
        select(16);
        press(FIRE);
        press(UP);
        press(FIRE);
        if (!waitFor(() -> num("currentScreen") == 3 && num("menuId") == 2)) {
            throw new AssertionError("not at the main menu");
        }
    }

    static String text(int id) throws Exception {
        return (String) call("GameEngine", "getString", new Class[] {byte[].class, int.class},
                new Object[] {get("GameEngine", "menuText"), new Integer(id)});
    }

    /** Length of the text the font last laid out in lines (the end of its last line). */
    static int drawnLength() throws Exception {
        int lines = ((Number) get("BitmapFont", "lineCount")).intValue();
        return ((int[]) get("BitmapFont", "lineBreaks"))[lines - 1];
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
