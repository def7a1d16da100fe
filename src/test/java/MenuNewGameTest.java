import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuNewGameTest {
    @Test
    public void newGamePagesTheIntroLoadsWithAHintAndPlaysAndAsksFirstOverASave() throws Exception {
        Game.toMainMenu(false);
        Game.press(Game.FIRE);
        // no saved game: the intro (menu 6) at once, its pages 46-48 turned by the left soft key
        assertEquals(6, Game.num("menuId"));
        for (int page = 0; page < 3; page++) {
            assertEquals(page, Game.num("menuPage"));
            assertEquals(Game.text(46 + page).length(), Game.drawnLength());
            Game.press(Game.SOFT_LEFT);
        }
        assertEquals(98, Game.num("currentScreen"));
        assertTrue(Game.waitFor(() -> ((Boolean) Game.get("GameEngine", "loadDone")).booleanValue()));
        // the loading screen shows one of the hints 49-52 and waits for a key
        int hint = Game.num("hintStringId");
        assertTrue(hint >= 49 && hint <= 52);
        assertEquals(Game.text(hint).length(), Game.drawnLength());
        Game.frames(3);
        assertEquals(98, Game.num("currentScreen"));
        Game.press(Game.FIRE);
        assertTrue(Game.waitFor(() -> Game.num("currentScreen") == 6 && ((byte[]) Game.get("GameEngine", "stateBytes"))[0] == 0));
        assertEquals(0, Game.num("currentLevel"));
        // the level's start saved the game
        assertTrue(saved());

        Game.toMenuFromPlay();
        Game.press(Game.FIRE);
        // with a saved game, New game asks first (menu 11), opening on No, which keeps the save
        assertEquals(11, Game.num("menuId"));
        assertEquals(23, Game.num("menuItem"));
        Game.press(Game.FIRE);
        assertEquals(2, Game.num("menuId"));
        assertTrue(saved());
        Game.press(Game.FIRE);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        assertEquals(6, Game.num("menuId"));
        assertEquals(0, Game.num("menuPage"));
        assertFalse(saved());
    }

    private static boolean saved() throws Exception {
        return ((Boolean) Game.get("GameEngine", "hasSavedGame")).booleanValue();
    }
}
