import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

public class GameOverTest {
    @Test
    public void meterEmptiedByEnemyHitsShowsDeathThenPage37ReloadsOrLeaves() throws Exception {
        Game.toMainMenu(false);
        Game.newGame();
        dieNextToTheGrabEnemy();
        // left soft key: the saved game (the level start) loads again
        press(Game.SOFT_LEFT);
        assertTrue(Game.waitFor(() -> Game.num("currentScreen") == 98 && ((Boolean) Game.get("GameEngine", "loadDone")).booleanValue()));
        press(Game.FIRE);
        assertTrue(Game.waitFor(() -> Game.num("currentScreen") == 6 && state() == 0));
        assertEquals(0, Game.num("gameMode"));
        assertEquals(100, ((int[]) Game.get("GameEngine", "values"))[9]);
        assertEquals(24, intField(Game.get("GameObject", "player"), "posX") >> 8);

        dieNextToTheGrabEnemy();
        // right soft key: the main menu
        press(Game.SOFT_RIGHT);
        assertTrue(Game.waitFor(() -> Game.num("currentScreen") == 3 && Game.num("menuId") == 2));
    }

    private static void dieNextToTheGrabEnemy() throws Exception {
        place(138, 150);
        assertTrue(Game.waitFor(() -> Game.num("gameMode") == 2));
        assertEquals(0, ((int[]) Game.get("GameEngine", "values"))[9]);
        Object gameText = Game.get("GameEngine", "gameText");
        assertEquals(Game.call("GameEngine", "getString", new Class[] {byte[].class, int.class}, new Object[] {gameText, 0}),
                ((String[]) Game.get("GameEngine", "messages"))[4]);
        assertTrue(Game.waitFor(() -> state() == 4));
        assertEquals(37, ((int[]) Game.get("GameEngine", "values"))[69]);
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
