import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

public class MenuNewGameTest {
    @Test
    public void newGamePagesTheIntroLoadsWithAHintAndPlaysAndAsksFirstOverASave() throws Exception {
        Game.toMainMenu(false);
        tap(Game.FIRE);
        // no saved game: the intro (menu 6) at once, its pages 46-48 turned by the left soft key
        assertEquals(6, Game.num("menuId"));
        for (int page = 0; page < 3; page++) {
            assertEquals(page, Game.num("menuPage"));
            assertEquals(text(46 + page).length(), drawnLength());
            tap(Game.SOFT_LEFT);
        }
        assertEquals(98, Game.num("currentScreen"));
        assertTrue(Game.waitFor(() -> ((Boolean) Game.get("GameEngine", "loadDone")).booleanValue()));
        // the loading screen shows one of the hints 49-52 and waits for a key
        int hint = Game.num("hintStringId");
        assertTrue(hint >= 49 && hint <= 52);
        assertEquals(text(hint).length(), drawnLength());
        paints(3);
        assertEquals(98, Game.num("currentScreen"));
        tap(Game.FIRE);
        assertTrue(Game.waitFor(() -> Game.num("currentScreen") == 6 && ((byte[]) Game.get("GameEngine", "stateBytes"))[0] == 0));
        assertEquals(0, Game.num("currentLevel"));
        // the level's start saved the game
        assertTrue(saved());

        toMenuFromPlay();
        tap(Game.FIRE);
        // with a saved game, New game asks first (menu 11), opening on No, which keeps the save
        assertEquals(11, Game.num("menuId"));
        assertEquals(23, Game.num("menuItem"));
        tap(Game.FIRE);
        assertEquals(2, Game.num("menuId"));
        assertTrue(saved());
        tap(Game.FIRE);
        tap(Game.UP);
        tap(Game.FIRE);
        assertEquals(6, Game.num("menuId"));
        assertEquals(0, Game.num("menuPage"));
        assertFalse(saved());
    }

    private static boolean saved() throws Exception {
        return ((Boolean) Game.get("GameEngine", "hasSavedGame")).booleanValue();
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

    /** From play: the pause menu's Main menu, confirmed. */
    private static void toMenuFromPlay() throws Exception {
        tap(Game.SOFT_LEFT);
        for (int k = 0; k < 8 && Game.num("menuItem") != 16; k++) {
            tap(Game.DOWN);
        }
        tap(Game.FIRE);
        tap(Game.UP);
        tap(Game.FIRE);
        assertTrue(Game.waitFor(() -> Game.num("currentScreen") == 3 && Game.num("menuId") == 2));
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
