import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

public class MenuOptionsTest {
    @Test
    public void soundTogglesAndHoldsAndResetClearsTheSavedGameOnlyWhenConfirmed() throws Exception {
        Game.toMainMenu(false);
        // the answer No at the sound question turned sound off, and nothing was asked to play
        assertFalse(sound());
        assertEquals(-1, Game.num("currentSound"));
        // a new game saves at the level's start
        Game.newGame();
        toMenuFromPlay();

        select(5);
        tap(Game.FIRE);
        assertEquals(3, Game.num("menuId"));
        assertEquals(9, Game.num("menuItem"));
        tap(Game.FIRE);
        assertTrue(sound());
        // turning sound on plays sound 3 as its confirmation
        assertEquals(3, Game.num("currentSound"));
        assertNotNull(Game.get("GameEngine", "musicPlayer"));
        tap(Game.FIRE);
        assertFalse(sound());
        assertNull(Game.get("GameEngine", "musicPlayer"));
        // back in the main menu the choice holds: no menu music
        tap(Game.SOFT_RIGHT);
        assertEquals(2, Game.num("menuId"));
        paints(3);
        assertFalse(sound());
        assertNull(Game.get("GameEngine", "musicPlayer"));

        select(5);
        tap(Game.FIRE);
        select(10);
        tap(Game.FIRE);
        // Reset asks first (menu 13) and opens on No, which keeps the saved game
        assertEquals(13, Game.num("menuId"));
        assertEquals(27, Game.num("menuItem"));
        tap(Game.FIRE);
        assertEquals(3, Game.num("menuId"));
        assertEquals(1, record()[6]);
        select(10);
        tap(Game.FIRE);
        tap(Game.UP);
        tap(Game.FIRE);
        assertEquals(3, Game.num("menuId"));
        assertFalse(((Boolean) Game.get("GameEngine", "hasSavedGame")).booleanValue());
        assertEquals(0, record()[6]);
        assertEquals(0, record()[4]);
        tap(Game.SOFT_RIGHT);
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

    /** From play: the pause menu's Main menu, confirmed. */
    private static void toMenuFromPlay() throws Exception {
        tap(Game.SOFT_LEFT);
        select(16);
        tap(Game.FIRE);
        tap(Game.UP);
        tap(Game.FIRE);
        assertTrue(Game.waitFor(() -> Game.num("currentScreen") == 3 && Game.num("menuId") == 2));
    }

    private static void select(int item) throws Exception {
        for (int k = 0; k < 8 && Game.num("menuItem") != item; k++) {
            tap(Game.DOWN);
        }
        assertEquals(item, Game.num("menuItem"));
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
