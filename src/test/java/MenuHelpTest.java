import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

public class MenuHelpTest {
    @Test
    public void helpPagesThroughItsFourTextsWithTheArrows() throws Exception {
        Game.toMainMenu(false);
        select(6);
        tap(Game.FIRE);
        assertEquals(4, Game.num("menuId"));
        // the page counter shows stateBytes[1] + 1 + menuPage of 4
        assertEquals(0, ((byte[]) Game.get("GameEngine", "stateBytes"))[1]);
        assertPage(0);
        tap(Game.RIGHT);
        assertPage(1);
        tap(Game.LEFT);
        tap(Game.LEFT);
        assertPage(3);
        tap(Game.RIGHT);
        assertPage(0);
        tap(Game.SOFT_RIGHT);
        assertEquals(2, Game.num("menuId"));
    }

    /** The page number, and the drawn text is that page's, 71 + page (the four differ in length). */
    private static void assertPage(int page) throws Exception {
        assertEquals(page, Game.num("menuPage"));
        String text = (String) Game.call("GameEngine", "getString", new Class[] {byte[].class, int.class},
                new Object[] {Game.get("GameEngine", "menuText"), new Integer(71 + page)});
        int lines = ((Number) Game.get("BitmapFont", "lineCount")).intValue();
        assertEquals(text.length(), ((int[]) Game.get("BitmapFont", "lineBreaks"))[lines - 1]);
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
