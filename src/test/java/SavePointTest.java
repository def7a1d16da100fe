import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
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
            Game.press(k); // level select cheat, then level 2
        }
        Game.untilPlaying();
        assertEquals(1, Game.num("currentLevel"));

        // walk right: past the cutscene message, into the save trigger
        Game.key("keyPressed", Game.RIGHT);
        assertTrue(Game.waitFor(() -> ((Boolean) Game.get("GameEngine", "messageWaiting")).booleanValue()));
        Game.key("keyReleased", Game.RIGHT);
        Game.press(Game.FIRE);
        Game.key("keyPressed", Game.RIGHT);
        assertTrue(Game.waitFor(() -> Game.num("gameMode") == 7));
        Game.key("keyReleased", Game.RIGHT);
        assertEquals(0, Game.num("pauseSelection"));
        assertEquals("Save", ((String[]) Game.get("GameEngine", "messages"))[1]);
        int savedX = Game.intField(Game.player(), "posX");

        Game.press(Game.FIRE);
        // store "heros": level at byte 4, the save flag at 6, the player's record first after the header
        byte[] record = record();
        assertEquals(1, record[4]);
        assertEquals(1, record[6]);
        assertEquals(savedX, (record[47] & 0xff) << 24 | (record[48] & 0xff) << 16 | (record[49] & 0xff) << 8 | record[50] & 0xff);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(0, Game.num("gameMode"));

        // take the heal pickup after saving
        Game.key("keyPressed", Game.RIGHT);
        Object heal = Game.actor(4);
        assertTrue(Game.waitFor(() -> ((Boolean) Game.field(heal, "inactive").get(heal)).booleanValue()));
        Game.key("keyReleased", Game.RIGHT);
        // the save trigger re-arms: walking back into it opens the box again, on Back
        Game.walk(Game.LEFT, () -> Game.num("gameMode") == 7);
        Game.press(Game.FIRE);
        assertEquals(0, Game.num("gameMode"));

        // pause menu: Main menu, Yes; then Continue
        Game.toMenuFromPlay();
        continueAndCheck(savedX);

        // Exit game, Yes: the MIDlet ends; start it again
        Game.press(Game.SOFT_LEFT);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.press(Game.UP);
        Game.key("keyPressed", Game.FIRE);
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
        Game.press(Game.DOWN);
        assertEquals(3, Game.num("menuItem"));
        Game.press(Game.FIRE);
        Game.untilPlaying();
        assertEquals(1, Game.num("currentLevel"));
        assertEquals(savedX, Game.intField(Game.player(), "posX"));
        assertFalse(((Boolean) Game.field(Game.actor(4), "inactive").get(Game.actor(4))).booleanValue());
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
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals(2, Game.num("menuId"));
    }
}
