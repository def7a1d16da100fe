import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;

import org.junit.Test;

public class PauseMenuTest {
    @Test
    public void pauseMenuResumesTogglesSoundShowsHelpAndConfirmsMainMenuAndExit() throws Exception {
        Game.toMainMenu(false);
        Game.newGame();
        // Resume
        openPause();
        press(Game.FIRE);
        assertEquals(0, state());
        // Sound on/off
        openPause();
        press(Game.DOWN);
        press(Game.FIRE);
        assertTrue(((Boolean) Game.get("GameEngine", "soundEnabled")).booleanValue());
        assertEquals(3, Game.num("currentSound"));
        // Help, and back
        press(Game.DOWN);
        press(Game.FIRE);
        assertEquals(8, Game.num("menuId"));
        press(Game.SOFT_RIGHT);
        assertEquals(7, Game.num("menuId"));
        // Main menu asks first (menu 10, on No); No goes back, Yes leaves
        press(Game.UP);
        press(Game.UP);
        press(Game.FIRE);
        assertEquals(10, Game.num("menuId"));
        press(Game.FIRE);
        assertEquals(7, Game.num("menuId"));
        press(Game.UP);
        press(Game.UP);
        press(Game.FIRE);
        press(Game.UP);
        press(Game.FIRE);
        assertTrue(Game.waitFor(() -> Game.num("currentScreen") == 3 && Game.num("menuId") == 2));

        // Continue, then Exit game asks first (menu 12, on No); Yes ends the MIDlet
        press(Game.DOWN);
        press(Game.FIRE);
        assertTrue(Game.waitFor(() -> Game.num("currentScreen") == 98 && ((Boolean) Game.get("GameEngine", "loadDone")).booleanValue()));
        press(Game.FIRE);
        assertTrue(Game.waitFor(() -> Game.num("currentScreen") == 6 && state() == 0));
        openPause();
        press(Game.UP);
        press(Game.FIRE);
        assertEquals(12, Game.num("menuId"));
        press(Game.FIRE);
        assertEquals(7, Game.num("menuId"));
        press(Game.UP);
        press(Game.FIRE);
        press(Game.UP);
        key("keyPressed", Game.FIRE);
        assertTrue(Game.waitFor(() -> Game.get("GloftMASS", "game") == null));
        assertEquals(0, Game.num("runFlags") & 1);
    }

    /** The left soft key in play opens menu 7 on Resume. */
    private static void openPause() throws Exception {
        press(Game.SOFT_LEFT);
        assertEquals(1, state());
        assertEquals(7, Game.num("menuId"));
        assertEquals(13, Game.num("menuItem"));
    }

    private static int state() throws Exception {
        return ((byte[]) Game.get("GameEngine", "stateBytes"))[0];
    }

    /** Frames drawn: the loop's tickCount also rises while a slow paint (a sound starting) holds the frame back. */
    private static void frames(int n) throws Exception {
        int start = Game.num("paintCount");
        assertTrue(Game.waitFor(() -> Game.num("paintCount") - start >= n));
    }

    /** Game.press through a method handle: Method.invoke inflates after 15 calls and fails in the MIDlet loader. */
    private static void press(int code) throws Exception {
        key("keyPressed", code);
        frames(2);
        key("keyReleased", code);
        frames(2);
    }

    private static void key(String event, int code) throws Exception {
        Object canvas = Game.get("GloftMASS", "game");
        Method m = canvas.getClass().getDeclaredMethod(event, new Class[] {int.class});
        m.setAccessible(true);
        try {
            MethodHandles.lookup().unreflect(m).invoke(canvas, code);
        } catch (Throwable t) {
            throw new Exception(t);
        }
    }
}
