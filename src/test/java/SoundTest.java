import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest {
    // Sounds: 0 menu music, 1 game over, 2 hit, 3 shot and sound-on, 4 pickup, 5 grab.
    static final int BOSS = 12, SOFT_LEFT = -6, STAR = 42, POUND = 35;

    @Test
    public void eachEventPlaysItsSoundWhenSoundIsOnAndNoneWhenOff() throws Exception {
        // Sound on at the question: the menu music starts.
        Game.start();
        assertTrue(Game.waitFor(() -> Game.num("currentScreen") == 3 && Game.num("menuId") == 0));
        press(Game.UP);
        press(Game.FIRE);
        assertPlays(0);
        press(Game.FIRE);
        assertEquals(2, Game.num("menuId"));
        Game.newGame();

        // Sound off in the pause menu (its second item): the ammo pickup at (152, 40) builds no
        // player.
        toggleSound();
        assertNull(player());
        place(144, 40);
        walk(Game.RIGHT, () -> ((Number) Game.get("GameObject", "ammo")).intValue() == 35);
        assertNull(player());
        // Sound on again: the toggle confirms with sound 3.
        toggleSound();
        assertPlays(3);

        // Pickup: the healing pickup at (136, 40).
        place(128, 40);
        walk(Game.RIGHT, () -> ((Number) Game.get("GameObject", "healCharges")).intValue() == 4);
        assertPlays(4);
        // Grab: the grab enemy at (150, 150) takes hold of the player 40 pixels away.
        place(110, 150);
        assertPlays(5);
        // Shot and hit: at the boss, from 40 pixels to its right, a shot below the window
        // misses and one in its perfect part hits.
        place((num(actor(BOSS), "posX") >> 8) + 40, num(actor(BOSS), "posY") >> 8);
        for (int k = 0; k < 6 && num("playerAction") == 8; k++) {
            press(Game.FIRE); // breaks free of the grab
        }
        press(Game.LEFT);
        assertTrue(Game.waitFor(() -> ready() && Game.num("markerY") >= Game.num("markerStartY") - 2));
        press(Game.FIRE);
        assertPlays(3);
        assertTrue(Game.waitFor(() -> ready() && Game.num("markerY") <= Game.num("perfectZoneBottom")
                && Game.num("markerY") >= Game.num("perfectZoneTop") + 2));
        press(Game.FIRE);
        assertPlays(2);
        // Game over (the cheat star, pound, 6, 4, 2, 2).
        for (int key : new int[] {STAR, POUND, 54, 52, 50, 50}) {
            press(key);
        }
        assertPlays(1);
    }

    /**
     * The engine asked for this sound and built a new player for it from its bytes, as MIDI since
     * they start "MThd" (the emulator opens no audio line, so nothing is heard).
     */
    private static void assertPlays(int sound) throws Exception {
        Object before = last;
        assertTrue("sound " + sound, Game.waitFor(() -> Game.num("currentSound") == sound
                && player() != null && player() != before));
        last = player();
        assertEquals("MThd", new String(((byte[][]) Game.get("GameEngine", "soundData"))[sound], 0, 4, "US-ASCII"));
        assertEquals("audio/midi", ((Player) last).getContentType());
    }

    static Object last;

    private static Object player() throws Exception {
        return Game.get("GameEngine", "musicPlayer");
    }

    /** Pause menu, its Sound item, then back to play. */
    private static void toggleSound() throws Exception {
        press(SOFT_LEFT);
        press(Game.DOWN);
        press(Game.FIRE);
        press(Game.SOFT_RIGHT);
    }

    /** Aiming at the boss, which is not about to strike. */
    private static boolean ready() throws Exception {
        Object boss = actor(BOSS);
        int behavior = ((int[]) value(boss, "attrs"))[0];
        return Game.get("GameEngine", "targetActor") == boss && (num("playerAction") == 2 || num("playerAction") == 3)
                && (behavior == 0 || behavior == 16 || behavior == 19);
    }

    private static int num(String name) throws Exception {
        return ((Number) Game.get("GameObject", name)).intValue();
    }

    private static Object actor(int slot) throws Exception {
        return ((Object[]) Game.get("GameEngine", "actors"))[slot];
    }

    private static Object value(Object actor, String name) throws Exception {
        java.lang.reflect.Field f = actor.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(actor);
    }

    private static int num(Object actor, String name) throws Exception {
        return ((Integer) value(actor, name)).intValue();
    }

    /** Waits for n frames to be drawn; a frame that starts a sound takes longer than a tick. */
    private static void paints(int n) throws Exception {
        int start = Game.num("paintCount");
        assertTrue(Game.waitFor(() -> Game.num("paintCount") - start >= n));
    }

    private static void press(int key) throws Exception {
        hold(key, 2);
    }

    /** Holds a key, as the emulator's display delivers key events, until the condition holds. */
    private static void walk(int key, Game.Condition until) throws Exception {
        org.microemu.DisplayAccess display = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        assertTrue(Game.waitFor(until));
        display.keyReleased(key);
        paints(2);
    }

    /** Holds a key for some drawn frames, as the emulator's display delivers key events. */
    private static void hold(int key, int frames) throws Exception {
        org.microemu.DisplayAccess display = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        paints(frames);
        display.keyReleased(key);
        paints(2);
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
        paints(6);
    }
}
