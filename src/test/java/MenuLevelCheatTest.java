/*
 * Enters the six-key cheat on the main menu and checks that the digit 8 drops it, leaving the menu
 * as it was, while the digit 3 selects currentLevel 2 and loads it into play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuLevelCheatTest {
    @Test
    public void theMenuCheatThenADigitOneToSevenLoadsThatLevel() throws Exception {
        Game.toMainMenu(false);
        cheat();
        // 8 is no level: the cheat is dropped and the menu stays
        Game.press('8');
        assertFalse(armed());
        assertEquals(3, Game.num("currentScreen"));
        cheat();
        // Digits count from one: key 3 gives currentLevel 2.
        Game.press('3');
        assertEquals(2, Game.num("currentLevel"));
        assertTrue(Game.waitFor(() -> Game.num("currentScreen") == 98 && ((Boolean) Game.get("GameEngine", "loadDone")).booleanValue()));
        Game.press(Game.FIRE);
        assertTrue(Game.waitFor(() -> Game.num("currentScreen") == 6 && ((byte[]) Game.get("GameEngine", "stateBytes"))[0] == 0));
        assertEquals(2, Game.num("currentLevel"));
    }

    /** Cheat 0: star, pound, 7, 3, 8, 3. */
    private static void cheat() throws Exception {
        // Each character's code is the key code pressed, as '*' is 42.
        for (char key : "*#7383".toCharArray()) {
            Game.press(key);
        }
        // The cheat is re-entered on each call, since a rejected digit clears it.
        assertTrue(armed());
    }

    private static boolean armed() throws Exception {
        return ((Boolean) Game.get("GameEngine", "levelSelectCheat")).booleanValue();
    }
}
