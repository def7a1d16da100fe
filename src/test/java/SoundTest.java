import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest {
    // Sounds: 0 menu music, 1 game over, 2 hit, 3 shot and sound-on, 4 pickup, 5 grab.
    static final int BOSS = 12, STAR = 42, POUND = 35;

    @Test
    public void eachEventPlaysItsSoundWhenSoundIsOnAndNoneWhenOff() throws Exception {
        // Sound on at the question: the menu music starts.
        Game.start();
        assertTrue(Game.waitFor(() -> Game.num("currentScreen") == 3 && Game.num("menuId") == 0));
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        assertPlays(0);
        Game.press(Game.FIRE);
        assertEquals(2, Game.num("menuId"));
        Game.newGame();

        // Sound off in the pause menu (its second item): the ammo pickup at (152, 40) builds no
        // player.
        toggleSound();
        assertNull(player());
        Game.placeAndWait(144, 40);
        Game.walk(Game.RIGHT, () -> Game.stat("ammo") == 35);
        assertNull(player());
        // Sound on again: the toggle confirms with sound 3.
        toggleSound();
        assertPlays(3);

        // Pickup: the healing pickup at (136, 40).
        Game.placeAndWait(128, 40);
        Game.walk(Game.RIGHT, () -> Game.stat("healCharges") == 4);
        assertPlays(4);
        // Grab: the grab enemy at (150, 150) takes hold of the player 40 pixels away.
        Game.placeAndWait(110, 150);
        assertPlays(5);
        // Shot and hit: at the boss, from 40 pixels to its right, a shot below the window
        // misses and one in its perfect part hits.
        Object boss = Game.actor(BOSS);
        Game.placeAndWait((Game.intField(boss, "posX") >> 8) + 40, Game.intField(boss, "posY") >> 8);
        for (int k = 0; k < 6 && num("playerAction") == 8; k++) {
            Game.press(Game.FIRE); // breaks free of the grab
        }
        Game.press(Game.LEFT);
        assertTrue(Game.waitFor(() -> ready() && Game.num("markerY") >= Game.num("markerStartY") - 2));
        Game.press(Game.FIRE);
        assertPlays(3);
        assertTrue(Game.waitFor(() -> ready() && Game.num("markerY") <= Game.num("perfectZoneBottom")
                && Game.num("markerY") >= Game.num("perfectZoneTop") + 2));
        Game.press(Game.FIRE);
        assertPlays(2);
        // Game over (the cheat star, pound, 6, 4, 2, 2).
        for (int key : new int[] {STAR, POUND, 54, 52, 50, 50}) {
            Game.press(key);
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
        Game.press(Game.SOFT_LEFT);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.press(Game.SOFT_RIGHT);
    }

    /** Aiming at the boss, which is not about to strike. */
    private static boolean ready() throws Exception {
        Object boss = Game.actor(BOSS);
        int behavior = ((int[]) Game.field(boss, "attrs").get(boss))[0];
        return Game.get("GameEngine", "targetActor") == boss && (num("playerAction") == 2 || num("playerAction") == 3)
                && (behavior == 0 || behavior == 16 || behavior == 19);
    }

    private static int num(String name) throws Exception {
        return ((Number) Game.get("GameObject", name)).intValue();
    }
}
