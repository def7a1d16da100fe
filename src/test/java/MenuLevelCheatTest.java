import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

public class MenuLevelCheatTest {
    @Test
    public void theMenuCheatThenADigitOneToSevenLoadsThatLevel() throws Exception {
        Game.toMainMenu(false);
        cheat();
        // 8 is no level: the cheat is dropped and the menu stays
        tap('8');
        assertFalse(armed());
        assertEquals(3, Game.num("currentScreen"));
        cheat();
        tap('3');
        assertEquals(2, Game.num("currentLevel"));
        assertTrue(Game.waitFor(() -> Game.num("currentScreen") == 98 && ((Boolean) Game.get("GameEngine", "loadDone")).booleanValue()));
        tap(Game.FIRE);
        assertTrue(Game.waitFor(() -> Game.num("currentScreen") == 6 && ((byte[]) Game.get("GameEngine", "stateBytes"))[0] == 0));
        assertEquals(2, Game.num("currentLevel"));
    }

    /** Cheat 0: star, pound, 7, 3, 8, 3. */
    private static void cheat() throws Exception {
        for (char key : "*#7383".toCharArray()) {
            tap(key);
        }
        assertTrue(armed());
    }

    private static boolean armed() throws Exception {
        return ((Boolean) Game.get("GameEngine", "levelSelectCheat")).booleanValue();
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
