/*
 * Starts the game and records each distinct screen in order of first sight, sampling every 5 ms
 * for up to 30 seconds until the sound question shows, and expects splash, loading and menu. Then
 * it checks text 12 and that two fires reach the main menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class MenuLoadTest {
    @Test
    public void splashLoadsTheDataThenAsksForSoundAndReachesTheMainMenu() throws Exception {
        Game.start();
        List screens = new ArrayList();
        long end = System.currentTimeMillis() + 30000;
        // A screen shown for under 5 ms could be missed between samples.
        while (!(Game.num("currentScreen") == 3 && Game.num("menuId") == 0) && System.currentTimeMillis() < end) {
            Integer screen = new Integer(Game.num("currentScreen"));
            if (!screens.contains(screen)) {
                screens.add(screen);
            }
            Thread.sleep(5);
        }
        // The loop ends before recording its last screen, so that screen is added here.
        screens.add(new Integer(Game.num("currentScreen")));
        // splash, loading, then the menu's sound question
        assertArrayEquals(new Object[] {new Integer(2), new Integer(98), new Integer(3)}, screens.toArray());
        Object menuText = Game.get("GameEngine", "menuText");
        assertEquals("New game", Game.call("GameEngine", "getString", new Class[] {byte[].class, int.class},
                new Object[] {menuText, new Integer(12)}));

        Game.press(Game.FIRE);
        assertEquals(1, Game.num("menuId"));
        Game.press(Game.FIRE);
        assertEquals(2, Game.num("menuId"));
        // The frames let the menu draw before its layout values are read.
        Game.frames(2);
        // the main menu's items, less Continue with no saved game, and the selection bar drawn
        assertEquals(6, Game.num("visibleItemCount"));
        assertTrue(Game.num("selectedItemY") > 0);
    }
}
