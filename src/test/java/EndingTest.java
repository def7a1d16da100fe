import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

public class EndingTest {
    @Test
    public void finishingTheLastLevelShowsPages56To53Then45ThenTheMainMenu() throws Exception {
        Game.toMainMenu(false);
        for (int k : new int[] {42, 35, 55, 51, 56, 51, 55}) {
            press(k); // level select cheat, then level 7
        }
        assertTrue(Game.waitFor(() -> Game.num("currentScreen") == 98 && ((Boolean) Game.get("GameEngine", "loadDone")).booleanValue()));
        press(Game.FIRE);
        assertTrue(Game.waitFor(() -> Game.num("currentScreen") == 6 && state() == 0));
        assertEquals(6, Game.num("currentLevel"));

        place(334, 40);
        key("keyPressed", Game.RIGHT);
        assertTrue(Game.waitFor(() -> state() == 31));
        key("keyReleased", Game.RIGHT);
        // drawEnding shows menu text 53 + stateBytes[11]
        for (int page = 3; page >= 0; page--) {
            assertEquals(page, ((byte[]) Game.get("GameEngine", "stateBytes"))[11]);
            press(Game.SOFT_LEFT);
        }
        assertTrue(Game.waitFor(() -> state() == 4));
        assertEquals(45, ((int[]) Game.get("GameEngine", "values"))[69]);
        // progress is cleared
        assertEquals(0, Game.num("currentLevel"));
        assertFalse(((Boolean) Game.get("GameEngine", "hasSavedGame")).booleanValue());
        // with the promotion there, the right soft key (No) goes to the main menu, without Continue
        press(Game.SOFT_RIGHT);
        assertTrue(Game.waitFor(() -> Game.num("currentScreen") == 3 && Game.num("menuId") == 2));
        frames(2);
        assertEquals(6, Game.num("visibleItemCount"));
    }

    private static int state() throws Exception {
        return ((byte[]) Game.get("GameEngine", "stateBytes"))[0];
    }

    /** Puts the player at pixel (x, y) and the camera on it. */
    private static void place(int x, int y) throws Exception {
        Object player = Game.get("GameObject", "player");
        field(player, "posX").setInt(player, x << 8);
        field(player, "posY").setInt(player, y << 8);
        Game.call("GameEngine", "centerCameraOn", new Class[] {player.getClass()}, new Object[] {player});
    }

    private static Field field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static int intField(Object o, String name) throws Exception {
        return field(o, name).getInt(o);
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
