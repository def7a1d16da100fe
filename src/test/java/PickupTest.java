import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PickupTest {
    static final int POUND = 35;

    @Test
    public void pickupsAddAChargeFifteenRoundsAndAKeyAndAChargeHeals() throws Exception {
        Game.toMainMenu(false);
        Game.newGame();
        // A new game starts with 3 charges, 10 in the clip, 20 in reserve and no key.
        assertEquals(3, stat("healCharges"));
        // The healing pickup (slot 4) at (136, 40), then the ammo pickup (slot 5) at (152, 40).
        place(128, 40);
        walk(Game.RIGHT, () -> stat("healCharges") == 4);
        assertTrue(inactive(4));
        walk(Game.RIGHT, () -> stat("ammo") == 35);
        assertEquals(10, stat("health"));
        assertTrue(inactive(5));
        // The key (slot 6) in the closed room at (48, 116).
        place(48, 106);
        walk(Game.DOWN, () -> stat("shieldCount") == 1);
        assertTrue(inactive(6));

        // With the meter full, pound spends nothing.
        hold(POUND, 2);
        assertEquals(4, stat("healCharges"));
        // The boss at (320, 150) lunges at a player 40 pixels away and takes 10 off the meter.
        place(280, 150);
        assertTrue(Game.waitFor(() -> meter() == 90));
        // Away from it, pound spends a charge: 90 + 40 stops at 100.
        place(200, 24);
        hold(POUND, 2);
        assertEquals(3, stat("healCharges"));
        assertEquals(100, meter());
    }

    private static int meter() throws Exception {
        return ((int[]) Game.get("GameEngine", "values"))[9];
    }

    private static int stat(String name) throws Exception {
        return ((Number) Game.get("GameObject", name)).intValue();
    }

    private static boolean inactive(int slot) throws Exception {
        Object actor = ((Object[]) Game.get("GameEngine", "actors"))[slot];
        java.lang.reflect.Field f = actor.getClass().getDeclaredField("inactive");
        f.setAccessible(true);
        return f.getBoolean(actor);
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
