import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class SavePointTest {
    @Test
    public void saveBoxWritesTheRecordAndContinueRestoresItAlsoAfterARestart() throws Exception {
        // the window start's file record store, in a home of its own
        File home = Files.createTempDirectory("home").toFile();
        System.setProperty("user.home", home.getPath());
        toMainMenu();
        for (int k : new int[] {42, 35, 55, 51, 56, 51, 50}) {
            press(k); // level select cheat, then level 2
        }
        untilPlaying();
        assertEquals(1, Game.num("currentLevel"));

        // walk right: past the cutscene message, into the save trigger
        key("keyPressed", Game.RIGHT);
        assertTrue(Game.waitFor(() -> ((Boolean) Game.get("GameEngine", "messageWaiting")).booleanValue()));
        key("keyReleased", Game.RIGHT);
        press(Game.FIRE);
        key("keyPressed", Game.RIGHT);
        assertTrue(Game.waitFor(() -> Game.num("gameMode") == 7));
        key("keyReleased", Game.RIGHT);
        assertEquals(0, Game.num("pauseSelection"));
        assertEquals("Save", ((String[]) Game.get("GameEngine", "messages"))[1]);
        int savedX = intField(player(), "posX");

        press(Game.FIRE);
        // store "heros": level at byte 4, the save flag at 6, the player's record first after the header
        byte[] record = record();
        assertEquals(1, record[4]);
        assertEquals(1, record[6]);
        assertEquals(savedX, (record[47] & 0xff) << 24 | (record[48] & 0xff) << 16 | (record[49] & 0xff) << 8 | record[50] & 0xff);
        press(Game.DOWN);
        press(Game.FIRE);
        assertEquals(0, Game.num("gameMode"));

        // take the heal pickup after saving
        key("keyPressed", Game.RIGHT);
        assertTrue(Game.waitFor(() -> ((Boolean) field(actor(4), "inactive").get(actor(4))).booleanValue()));
        key("keyReleased", Game.RIGHT);

        // pause menu: Main menu, Yes; then Continue
        press(Game.SOFT_LEFT);
        press(Game.UP);
        press(Game.UP);
        press(Game.FIRE);
        press(Game.UP);
        press(Game.FIRE);
        assertTrue(Game.waitFor(() -> Game.num("currentScreen") == 3 && Game.num("menuId") == 2));
        continueAndCheck(savedX);

        // Exit game, Yes: the MIDlet ends; start it again
        press(Game.SOFT_LEFT);
        press(Game.UP);
        press(Game.FIRE);
        press(Game.UP);
        key("keyPressed", Game.FIRE);
        assertTrue(Game.waitFor(() -> Game.get("GloftMASS", "game") == null));
        ClassLoader first = Game.loader;
        toMainMenu();
        assertTrue(Game.loader != first); // a fresh class loader: all static state starts over
        assertEquals(1, Game.num("currentLevel"));
        continueAndCheck(savedX);
        Files.walk(home.toPath()).sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
    }

    /** From the main menu: Continue, then the level, the player and the pickup as saved. */
    private static void continueAndCheck(int savedX) throws Exception {
        press(Game.DOWN);
        assertEquals(3, Game.num("menuItem"));
        press(Game.FIRE);
        untilPlaying();
        assertEquals(1, Game.num("currentLevel"));
        assertEquals(savedX, intField(player(), "posX"));
        assertFalse(((Boolean) field(actor(4), "inactive").get(actor(4))).booleanValue());
    }

    private static byte[] record() throws Exception {
        Class store = Game.loader.loadClass("javax.microedition.rms.RecordStore");
        Object rs = store.getMethod("openRecordStore", String.class, boolean.class).invoke(null, "heros", false);
        try {
            return (byte[]) store.getMethod("getRecord", int.class).invoke(rs, 1);
        } finally {
            store.getMethod("closeRecordStore").invoke(rs);
        }
    }

    private static void toMainMenu() throws Exception {
        Headless.main(new String[] {"--rms", "file", "--propertiesjad", "GloftMASS.jad",
                "--appclasspath", "target/classes", "--resizableDevice", "128", "160", "GloftMASS"});
        Game.loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        assertTrue(Game.waitFor(() -> Game.num("currentScreen") == 3 && Game.num("menuId") == 0));
        press(Game.FIRE);
        press(Game.FIRE);
        assertEquals(2, Game.num("menuId"));
    }

    private static void untilPlaying() throws Exception {
        assertTrue(Game.waitFor(() -> Game.num("currentScreen") == 98 && ((Boolean) Game.get("GameEngine", "loadDone")).booleanValue()));
        press(Game.FIRE);
        assertTrue(Game.waitFor(() -> Game.num("currentScreen") == 6 && ((byte[]) Game.get("GameEngine", "stateBytes"))[0] == 0));
    }

    private static Object player() throws Exception {
        return Game.get("GameObject", "player");
    }

    private static Object actor(int slot) throws Exception {
        return ((Object[]) Game.get("GameEngine", "actors"))[slot];
    }

    private static Field field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static int intField(Object o, String name) throws Exception {
        return field(o, name).getInt(o);
    }

    /** Frames drawn: the loop's tickCount also rises while a slow paint (a sound starting) holds the frame back. */
    private static void frames(int n) throws Exception {
        int start = Game.num("paintCount");
        assertTrue(Game.waitFor(() -> Game.num("paintCount") - start >= n));
    }

    /** Game.press through a method handle: Method.invoke inflates after 15 calls and fails in the MIDlet loader. */
    private static void press(int code) throws Exception {
        key("keyPressed", code);
        frames(2);
        key("keyReleased", code);
        frames(2);
    }

    private static void key(String event, int code) throws Exception {
        Object canvas = Game.get("GloftMASS", "game");
        Method m = canvas.getClass().getDeclaredMethod(event, new Class[] {int.class});
        m.setAccessible(true);
        try {
            MethodHandles.lookup().unreflect(m).invoke(canvas, code);
        } catch (Throwable t) {
            throw new Exception(t);
        }
    }
}
