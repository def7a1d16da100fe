import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

public class MenuContinueTest {
    @Test
    public void continueIsOfferedOnlyWithASaveAndLoadsTheSavedLevelAndState() throws Exception {
        Game.toMainMenu(false);
        // no saved game: Continue is hidden and the selection steps over it
        tap(Game.DOWN);
        assertEquals(4, Game.num("menuItem"));
        tap(Game.UP);
        Game.newGame();

        // walks right to the save sign, closing the cutscene's message on the way, and saves there
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        for (int k = 0; k < 100 && Game.num("gameMode") != 7; k++) {
            if (((Boolean) Game.get("GameEngine", "messageWaiting")).booleanValue()) {
                tap(Game.FIRE);
            }
            display.keyPressed(Game.RIGHT);
            paints(1);
        }
        display.keyReleased(Game.RIGHT);
        assertEquals(7, Game.num("gameMode"));
        tap(Game.FIRE);
        int savedX = playerX();
        tap(Game.FIRE);
        // then walks on
        display.keyPressed(Game.RIGHT);
        paints(5);
        display.keyReleased(Game.RIGHT);
        paints(2);
        assertTrue(playerX() > savedX);

        toMenuFromPlay();
        tap(Game.DOWN);
        assertEquals(3, Game.num("menuItem"));
        tap(Game.FIRE);
        assertTrue(Game.waitFor(() -> Game.num("currentScreen") == 98 && ((Boolean) Game.get("GameEngine", "loadDone")).booleanValue()));
        tap(Game.FIRE);
        assertTrue(Game.waitFor(() -> Game.num("currentScreen") == 6 && ((byte[]) Game.get("GameEngine", "stateBytes"))[0] == 0));
        assertEquals(0, Game.num("currentLevel"));
        assertEquals(savedX, playerX());
    }

    private static int playerX() throws Exception {
        Field posX = Game.loader.loadClass("GameObject").getDeclaredField("posX");
        posX.setAccessible(true);
        return posX.getInt(Game.get("GameObject", "player"));
    }

    /** From play: the pause menu's Main menu, confirmed. */
    private static void toMenuFromPlay() throws Exception {
        tap(Game.SOFT_LEFT);
        for (int k = 0; k < 8 && Game.num("menuItem") != 16; k++) {
            tap(Game.DOWN);
        }
        tap(Game.FIRE);
        tap(Game.UP);
        tap(Game.FIRE);
        assertTrue(Game.waitFor(() -> Game.num("currentScreen") == 3 && Game.num("menuId") == 2));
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
