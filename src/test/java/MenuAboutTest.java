/*
 * Starts the game headless on a JAD copy whose MIDlet-Version is 2.10.7, answers the first two
 * menus and opens menu 5, checking that each page draws its whole text with X.X.X replaced. The
 * new version is one character longer than X.X.X, so a page left unreplaced would draw a different
 * length and fail.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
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
        // Menu 0 opens with item 1 selected; the two fires below pass it and menu 1 to reach the
        // main menu.
        assertTrue(Game.waitFor(() -> Game.num("currentScreen") == 3 && Game.num("menuId") == 0 && Game.num("menuItem") == 1));
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.select(7);
        Game.press(Game.FIRE);
        assertEquals(5, Game.num("menuId"));
        assertEquals(0, Game.num("menuPage"));
        // The expected length is text 58's length plus one, from swapping five characters for six.
        assertEquals(Game.text(58).replace("X.X.X", "2.10.7").length(), Game.drawnLength());
        // thirteen pages, 58-70: left from the first wraps to the last
        Game.press(Game.LEFT);
        assertEquals(12, Game.num("menuPage"));
        assertEquals(Game.text(70).length(), Game.drawnLength());
        Game.press(Game.RIGHT);
        assertEquals(0, Game.num("menuPage"));
        Game.press(Game.SOFT_RIGHT);
        assertEquals(2, Game.num("menuId"));
    }
}
