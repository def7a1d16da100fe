import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

public class LevelDoneTest {
    @Test
    public void exitTriggerAndScriptCommand203ShowTheTextThenLoadTheNextLevelBehindAHint() throws Exception {
        Game.toMainMenu(false);
        Game.newGame();
        // next to the exit trigger (slot 14, type 6, effect 1), then walk in
        place(334, 40);
        key("keyPressed", Game.RIGHT);
        assertTrue(Game.waitFor(() -> Game.num("gameMode") == 2));
        key("keyReleased", Game.RIGHT);
        nextLevelBehindHint(1);

        // command 203 run by a script: the level's cutscene trigger group 1 has only a message
        // (opcode 100, text 3); its loaded bytes are turned into opcode 38, runCommand(203, 0)
        byte[] script = (byte[]) Game.get("GameEngine", "scriptData");
        for (int k = 0; k < script.length - 2; k++) {
            if (script[k] == 100 && script[k + 1] == 3 && script[k + 2] == 0) {
                script[k] = 38;
                script[k + 1] = (byte) 203;
                break;
            }
        }
        key("keyPressed", Game.RIGHT);
        assertTrue(Game.waitFor(() -> ((boolean[]) Game.get("GameEngine", "flags"))[10]));
        key("keyReleased", Game.RIGHT);
        nextLevelBehindHint(2);
    }

    /** Game text 1 shows, then the hint page waits for a key, and the next level loads. */
    private static void nextLevelBehindHint(int level) throws Exception {
        Object gameText = Game.get("GameEngine", "gameText");
        assertEquals(Game.call("GameEngine", "getString", new Class[] {byte[].class, int.class}, new Object[] {gameText, 1}),
                ((String[]) Game.get("GameEngine", "messages"))[4]);
        assertTrue(Game.waitFor(() -> state() == 20));
        assertEquals(level, Game.num("currentLevel"));
        assertTrue(((Boolean) Game.get("GameEngine", "showHint")).booleanValue());
        frames(5);
        assertEquals(20, state());
        press(Game.FIRE);
        assertTrue(Game.waitFor(() -> Game.num("currentScreen") == 98 && ((Boolean) Game.get("GameEngine", "loadDone")).booleanValue()));
        press(Game.FIRE);
        assertTrue(Game.waitFor(() -> Game.num("currentScreen") == 6 && state() == 0));
        assertEquals(level, Game.num("currentLevel"));
        assertEquals(0, Game.num("gameMode"));
        assertEquals(24, intField(Game.get("GameObject", "player"), "posX") >> 8);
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
