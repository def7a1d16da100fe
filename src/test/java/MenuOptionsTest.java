import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MenuOptionsTest {
    @Test
    public void soundTogglesAndHoldsAndResetClearsTheSavedGameOnlyWhenConfirmed() throws Exception {
        Game.toMainMenu(false);
        // the answer No at the sound question turned sound off, and nothing was asked to play
        assertFalse(sound());
        assertEquals(-1, Game.num("currentSound"));
        // a new game saves at the level's start
        Game.newGame();
        Game.toMenuFromPlay();

        Game.select(5);
        Game.press(Game.FIRE);
        assertEquals(3, Game.num("menuId"));
        assertEquals(9, Game.num("menuItem"));
        Game.press(Game.FIRE);
        assertTrue(sound());
        // turning sound on plays sound 3 as its confirmation
        assertEquals(3, Game.num("currentSound"));
        assertNotNull(Game.get("GameEngine", "musicPlayer"));
        Game.press(Game.FIRE);
        assertFalse(sound());
        assertNull(Game.get("GameEngine", "musicPlayer"));
        // back in the main menu the choice holds: no menu music
        Game.press(Game.SOFT_RIGHT);
        assertEquals(2, Game.num("menuId"));
        Game.frames(3);
        assertFalse(sound());
        assertNull(Game.get("GameEngine", "musicPlayer"));

        Game.select(5);
        Game.press(Game.FIRE);
        Game.select(10);
        Game.press(Game.FIRE);
        // Reset asks first (menu 13) and opens on No, which keeps the saved game
        assertEquals(13, Game.num("menuId"));
        assertEquals(27, Game.num("menuItem"));
        Game.press(Game.FIRE);
        assertEquals(3, Game.num("menuId"));
        assertEquals(1, record()[6]);
        Game.select(10);
        Game.press(Game.FIRE);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        assertEquals(3, Game.num("menuId"));
        assertFalse(((Boolean) Game.get("GameEngine", "hasSavedGame")).booleanValue());
        assertEquals(0, record()[6]);
        assertEquals(0, record()[4]);
        Game.press(Game.SOFT_RIGHT);
        // Continue is no longer offered
        assertEquals(2, ((int[][]) Game.get("GameEngine", "menuItems"))[3][3]);
    }

    private static boolean sound() throws Exception {
        return ((Boolean) Game.get("GameEngine", "soundEnabled")).booleanValue();
    }

    /** The stored record: byte 4 the level, byte 6 the saved-game flag. */
    private static byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("heros", false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }
}
