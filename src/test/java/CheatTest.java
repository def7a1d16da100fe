import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

public class CheatTest {
    @Test
    public void cheatsInPlayWalkThroughWallsTakeNoDamageGiveGameOverAndEndTheLevel() throws Exception {
        Game.toMainMenu(false);
        Game.newGame();
        // 3 (* # 7 9 5 2): walls do not stop the player; down from the hall into the wall below
        type(55, 57, 53, 50);
        assertTrue(toggle(3));
        place(24, 64);
        key("keyPressed", Game.DOWN);
        assertTrue(Game.waitFor(() -> intField(Game.get("GameObject", "player"), "posY") >> 8 >= 80));
        key("keyReleased", Game.DOWN);

        // 4 (* # 6 4 5 4): enemy hits leave the meter full
        type(54, 52, 53, 52);
        assertTrue(toggle(4));
        place(138, 150);
        // the grab enemy takes hold (chaseId) and keeps hitting
        assertTrue(Game.waitFor(() -> ((Number) Game.get("GameObject", "chaseId")).intValue() >= 0));
        frames(20);
        assertEquals(100, ((int[]) Game.get("GameEngine", "values"))[9]);

        // 2 (* # 6 4 2 2): game over, then page 37
        type(54, 52, 50, 50);
        assertEquals(2, Game.num("gameMode"));
        assertTrue(((boolean[]) Game.get("GameEngine", "flags"))[11]);
        assertTrue(Game.waitFor(() -> state() == 4));
        assertEquals(37, ((int[]) Game.get("GameEngine", "values"))[69]);
        press(Game.SOFT_LEFT);
        assertTrue(Game.waitFor(() -> Game.num("currentScreen") == 98 && ((Boolean) Game.get("GameEngine", "loadDone")).booleanValue()));
        press(Game.FIRE);
        assertTrue(Game.waitFor(() -> Game.num("currentScreen") == 6 && state() == 0));

        // 1 (* # 4 4 7 6): the level ends
        type(52, 52, 55, 54);
        assertTrue(((boolean[]) Game.get("GameEngine", "flags"))[10]);
        assertTrue(Game.waitFor(() -> state() == 20));
        assertEquals(1, Game.num("currentLevel"));
    }

    /** Star, pound, then the digits. */
    private static void type(int... digits) throws Exception {
        press(42);
        press(35);
        for (int d : digits) {
            press(d);
        }
    }

    private static boolean toggle(int cheat) throws Exception {
        return ((boolean[]) Game.get("GameEngine", "cheatToggles"))[cheat];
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
