import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

public class MenuSoundTest {
    @Test
    public void yesAtTheSoundQuestionTurnsSoundOnAndPlaysTheMenuMusic() throws Exception {
        Game.start();
        // the question (menu 0) opens on No
        assertTrue(Game.waitFor(() -> Game.num("currentScreen") == 3 && Game.num("menuId") == 0 && Game.num("menuItem") == 1));
        tap(Game.UP);
        tap(Game.FIRE);
        assertTrue(((Boolean) Game.get("GameEngine", "soundEnabled")).booleanValue());
        assertEquals(1, Game.num("menuId"));
        // the title screen asked for sound 0 and has a player for it
        assertEquals(0, Game.num("currentSound"));
        assertNotNull(Game.get("GameEngine", "musicPlayer"));
        tap(Game.FIRE);
        assertEquals(2, Game.num("menuId"));
        assertTrue(((Boolean) Game.get("GameEngine", "soundEnabled")).booleanValue());
        // The answer No, which turns sound off, is checked where MenuOptionsTest starts.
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
