import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class MenuAboutTest {
    @Test
    public void aboutPagesThroughItsTextsWithTheVersionInPlaceOfXXX() throws Exception {
        // GloftMASS.jad with a version of another length than X.X.X, so the drawn page tells them apart
        Path jad = Paths.get("target", "about-test.jad");
        Files.write(jad, new String(Files.readAllBytes(Paths.get("GloftMASS.jad")), "UTF-8")
                .replace("MIDlet-Version: 1.0.0", "MIDlet-Version: 2.10.7").getBytes("UTF-8"));
        Headless.main(new String[] {"--rms", "memory", "--propertiesjad", jad.toString(), "--appclasspath", "target/classes",
                "--resizableDevice", "128", "160", "GloftMASS"});
        Game.loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        assertTrue(Game.waitFor(() -> Game.num("currentScreen") == 3 && Game.num("menuId") == 0 && Game.num("menuItem") == 1));
        tap(Game.FIRE);
        tap(Game.FIRE);
        select(7);
        tap(Game.FIRE);
        assertEquals(5, Game.num("menuId"));
        assertEquals(0, Game.num("menuPage"));
        assertEquals(text(58).replace("X.X.X", "2.10.7").length(), drawnLength());
        // thirteen pages, 58-70: left from the first wraps to the last
        tap(Game.LEFT);
        assertEquals(12, Game.num("menuPage"));
        assertEquals(text(70).length(), drawnLength());
        tap(Game.RIGHT);
        assertEquals(0, Game.num("menuPage"));
        tap(Game.SOFT_RIGHT);
        assertEquals(2, Game.num("menuId"));
    }

    private static String text(int id) throws Exception {
        return (String) Game.call("GameEngine", "getString", new Class[] {byte[].class, int.class},
                new Object[] {Game.get("GameEngine", "menuText"), new Integer(id)});
    }

    /** Length of the text the font last laid out in lines (the end of its last line). */
    private static int drawnLength() throws Exception {
        int lines = ((Number) Game.get("BitmapFont", "lineCount")).intValue();
        return ((int[]) Game.get("BitmapFont", "lineBreaks"))[lines - 1];
    }

    private static void select(int item) throws Exception {
        for (int k = 0; k < 8 && Game.num("menuItem") != item; k++) {
            tap(Game.DOWN);
        }
        assertEquals(item, Game.num("menuItem"));
    }

    /**
     * A key press and release through the emulator's display queue, as the window sends keys,
     * each followed by two drawn frames (a frame that creates a sound player takes a while).
     */
    private static void tap(int key) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        paints(2);
        display.keyReleased(key);
        paints(2);
    }

    private static void paints(int n) throws Exception {
        int end = Game.num("paintCount") + n;
        assertTrue(Game.waitFor(() -> Game.num("paintCount") >= end));
    }
}
