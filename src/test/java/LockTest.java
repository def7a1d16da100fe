import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LockTest {
    static final int LOCK = 7;

    @Test
    public void theLockStaysShutWithoutAKeyAndOpensWithOne() throws Exception {
        Game.toMainMenu(false);
        Game.newGame();
        Object lock = ((Object[]) Game.get("GameEngine", "actors"))[LOCK];
        // Walking down into the gap (x 176..191, from y 72) that the lock fills, with no key.
        Object text = Game.call("GameEngine", "getString", new Class[] {byte[].class, int.class},
                new Object[] {Game.get("GameEngine", "gameText"), new Integer(2)});
        place(184, 56);
        walk(Game.DOWN, () -> text.equals(((String[]) Game.get("GameEngine", "messages"))[4]));
        hold(Game.FIRE, 2);
        hold(Game.DOWN, 8);
        assertTrue(pixelY(player()) < 72);
        assertEquals(0, num(lock, "animId"));

        // The key in the closed room at (48, 116), then back to the lock: it opens, the key is
        // spent, and the player walks through the gap into the lower area.
        place(48, 106);
        walk(Game.DOWN, () -> ((Number) Game.get("GameObject", "shieldCount")).intValue() == 1);
        place(184, 56);
        walk(Game.DOWN, () -> pixelY(player()) > 104);
        assertEquals(1, num(lock, "animId"));
        assertEquals(0, ((Number) Game.get("GameObject", "shieldCount")).intValue());
    }

    private static Object player() throws Exception {
        return Game.get("GameObject", "player");
    }

    private static int num(Object actor, String name) throws Exception {
        java.lang.reflect.Field f = actor.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(actor);
    }

    private static int pixelY(Object actor) throws Exception {
        return num(actor, "posY") >> 8;
    }

    /** Holds a key, as the emulator's display delivers key events, until the condition holds. */
    private static void walk(int key, Game.Condition until) throws Exception {
        org.microemu.DisplayAccess display = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        assertTrue(Game.waitFor(until));
        display.keyReleased(key);
        Game.frames(2);
    }

    /** Holds a key for some frames, as the emulator's display delivers key events. */
    private static void hold(int key, int frames) throws Exception {
        org.microemu.DisplayAccess display = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        Game.frames(frames);
        display.keyReleased(key);
        Game.frames(2);
    }

    /** Puts the player at pixel (x, y) and centres the camera on it, as a door does. */
    private static void place(int x, int y) throws Exception {
        Object player = player();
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
