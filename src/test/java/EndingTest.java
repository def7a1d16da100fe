import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EndingTest {
    @Test
    public void finishingTheLastLevelShowsPages56To53Then45ThenTheMainMenu() throws Exception {
        Game.toMainMenu(false);
        for (int k : new int[] {42, 35, 55, 51, 56, 51, 55}) {
            Game.press(k); // level select cheat, then level 7
        }
        Game.untilPlaying();
        assertEquals(6, Game.num("currentLevel"));

        Game.place(334, 40);
        Game.key("keyPressed", Game.RIGHT);
        assertTrue(Game.waitFor(() -> Game.state() == 31));
        Game.key("keyReleased", Game.RIGHT);
        // drawEnding shows menu text 53 + stateBytes[11]
        for (int page = 3; page >= 0; page--) {
            assertEquals(page, ((byte[]) Game.get("GameEngine", "stateBytes"))[11]);
            Game.press(Game.SOFT_LEFT);
        }
        assertTrue(Game.waitFor(() -> Game.state() == 4));
        assertEquals(45, ((int[]) Game.get("GameEngine", "values"))[69]);
        // progress is cleared
        assertEquals(0, Game.num("currentLevel"));
        assertFalse(((Boolean) Game.get("GameEngine", "hasSavedGame")).booleanValue());
        // with the promotion there, the right soft key (No) goes to the main menu, without Continue
        Game.press(Game.SOFT_RIGHT);
        assertTrue(Game.waitFor(() -> Game.num("currentScreen") == 3 && Game.num("menuId") == 2));
        Game.frames(2);
        assertEquals(6, Game.num("visibleItemCount"));
    }
}
