import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScriptTest {
    @Test
    public void aTriggerStartsItsCutsceneWhoseMessageWaitsAndSkipEndsIt() throws Exception {
        Game.toMainMenu(false);
        Game.newGame();
        org.microemu.DisplayAccess display = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
        // Walking right from the start into the trigger at (56, 8) (slot 1) starts script group 1
        // as a cutscene (mode 3), with Skip on the right soft key.
        display.keyPressed(Game.RIGHT);
        assertTrue(Game.waitFor(() -> Game.num("gameMode") == 3));
        assertTrue(((boolean[]) Game.get("GameEngine", "scriptActive"))[0]);
        // Its script shows game text 3 and waits for a key: frames pass, the cutscene holds and
        // the player does not move though right is still held.
        assertTrue(Game.waitFor(() -> waiting()));
        Object text = Game.call("GameEngine", "getString", new Class[] {byte[].class, int.class},
                new Object[] {Game.get("GameEngine", "gameText"), new Integer(3)});
        assertEquals(text, ((String[]) Game.get("GameEngine", "messages"))[4]);
        int x = posX();
        Game.frames(20);
        assertTrue(waiting() && Game.num("gameMode") == 3 && posX() == x);
        assertEquals(31, Game.num("rightSoftKey"));
        display.keyReleased(Game.RIGHT);
        // Fire closes the message, and the finished cutscene gives play back.
        press(Game.FIRE);
        assertTrue(Game.waitFor(() -> Game.num("gameMode") == 0));
        assertFalse(waiting());

        // On level 2 (through the door at (312, 8)) the same trigger runs the cutscene again; the
        // Skip soft key ends it, message and all, in one press.
        place(318, 28);
        display.keyPressed(Game.UP);
        assertTrue(Game.waitFor(() -> Game.num("currentScreen") == 98 && !((Boolean) Game.get("GameEngine", "loadDone"))));
        display.keyReleased(Game.UP);
        Game.untilPlaying();
        display.keyPressed(Game.RIGHT);
        assertTrue(Game.waitFor(() -> waiting()));
        display.keyReleased(Game.RIGHT);
        press(Game.SOFT_RIGHT);
        assertTrue(Game.waitFor(() -> Game.num("gameMode") == 0));
        assertFalse(waiting());
        assertFalse(((boolean[]) Game.get("GameEngine", "scriptActive"))[0]);
    }

    private static boolean waiting() throws Exception {
        return ((Boolean) Game.get("GameEngine", "messageWaiting")).booleanValue();
    }

    private static int posX() throws Exception {
        Object player = Game.get("GameObject", "player");
        java.lang.reflect.Field f = player.getClass().getDeclaredField("posX");
        f.setAccessible(true);
        return f.getInt(player);
    }

    /** A key press and release as the emulator's display delivers them. */
    private static void press(int key) throws Exception {
        org.microemu.DisplayAccess display = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        Game.frames(2);
        display.keyReleased(key);
        Game.frames(2);
    }

    /** Puts the player at pixel (x, y) and centres the camera on it, as a door does. */
    private static void place(int x, int y) throws Exception {
        Object player = Game.get("GameObject", "player");
        Class type = player.getClass();
        java.lang.reflect.Field f = type.getDeclaredField("posX");
        f.setAccessible(true);
        f.set(player, new Integer(x << 8));
        f = type.getDeclaredField("posY");
        f.setAccessible(true);
        f.set(player, new Integer(y << 8));
        Game.call("GameEngine", "centerCameraOn", new Class[] {type}, new Object[] {player});
        Game.frames(6);
    }
}
