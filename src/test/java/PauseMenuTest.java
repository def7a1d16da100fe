/*
 * Starts a new game and drives the pause menu, menu 7, through each item: Resume, the sound
 * toggle, Help, Main menu and Exit game. The last two ask first, opening on No. Each item is
 * reached by counting presses from where menu 7 stands, so the item order matters.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseMenuTest {
    @Test
    public void pauseMenuResumesTogglesSoundShowsHelpAndConfirmsMainMenuAndExit() throws Exception {
        Game.toMainMenu(false);
        Game.newGame();
        // Resume
        openPause();
        Game.press(Game.FIRE);
        assertEquals(0, Game.state());
        // Sound on/off
        openPause();
        // Sound starts off because No was answered at the sound question, so this press turns it
        // on.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertTrue(((Boolean) Game.get("GameEngine", "soundEnabled")).booleanValue());
        assertEquals(3, Game.num("currentSound"));
        // Help, and back
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(8, Game.num("menuId"));
        Game.press(Game.SOFT_RIGHT);
        assertEquals(7, Game.num("menuId"));
        // Main menu asks first (menu 10, on No); No goes back, Yes leaves
        Game.press(Game.UP);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        assertEquals(10, Game.num("menuId"));
        Game.press(Game.FIRE);
        assertEquals(7, Game.num("menuId"));
        Game.press(Game.UP);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        // In a confirmation, up moves from No to Yes.
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        assertTrue(Game.waitFor(() -> Game.num("currentScreen") == 3 && Game.num("menuId") == 2));

        // Continue, then Exit game asks first (menu 12, on No); Yes ends the MIDlet
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.untilPlaying();
        openPause();
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        assertEquals(12, Game.num("menuId"));
        Game.press(Game.FIRE);
        assertEquals(7, Game.num("menuId"));
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.press(Game.UP);
        // Game.key is used instead of press, as the MIDlet stops on this key.
        Game.key("keyPressed", Game.FIRE);
        assertTrue(Game.waitFor(() -> Game.get("GloftMASS", "game") == null));
        assertEquals(0, Game.num("runFlags") & 1);
    }

    /** The left soft key in play opens menu 7 on Resume. */
    private static void openPause() throws Exception {
        Game.press(Game.SOFT_LEFT);
        assertEquals(1, Game.state());
        assertEquals(7, Game.num("menuId"));
        assertEquals(13, Game.num("menuItem"));
    }
}
