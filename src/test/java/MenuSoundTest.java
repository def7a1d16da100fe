import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuSoundTest {
    @Test
    public void yesAtTheSoundQuestionTurnsSoundOnAndPlaysTheMenuMusic() throws Exception {
        Game.start();
        // the question (menu 0) opens on No
        assertTrue(Game.waitFor(() -> Game.num("currentScreen") == 3 && Game.num("menuId") == 0 && Game.num("menuItem") == 1));
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        assertTrue(((Boolean) Game.get("GameEngine", "soundEnabled")).booleanValue());
        assertEquals(1, Game.num("menuId"));
        // the title screen asked for sound 0 and has a player for it
        assertEquals(0, Game.num("currentSound"));
        assertNotNull(Game.get("GameEngine", "musicPlayer"));
        Game.press(Game.FIRE);
        assertEquals(2, Game.num("menuId"));
        assertTrue(((Boolean) Game.get("GameEngine", "soundEnabled")).booleanValue());
        // The answer No, which turns sound off, is checked where MenuOptionsTest starts.
    }
}
