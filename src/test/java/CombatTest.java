import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

public class CombatTest {
    static final int GRAB = 10, RANGED = 11, BOSS = 12, KEY_0 = 48;

    @Test
    public void aimShootReloadAndTheThreeEnemyClasses() throws Exception {
        Game.toMainMenu(false);
        Game.newGame();
        Object grab = actor(GRAB), ranged = actor(RANGED), boss = actor(BOSS);

        // Line of sight: above the wall (rows 9..12), facing the grab enemy at (150, 150) below
        // it, the player targets nothing and the enemy does not come.
        place(150, 60);
        press(Game.DOWN);
        Game.frames(10);
        assertNull(Game.get("GameEngine", "targetActor"));
        assertEquals(150 << 8, num(grab, "posX"));
        assertEquals(150 << 8, num(grab, "posY"));

        // Ranged class: from 60 pixels above the ranged enemy (120, 176), where a pillar hides the
        // grab enemy, a player standing still is shot at from afar and hit.
        place(132, 116);
        assertTrue(Game.waitFor(() -> attrs(ranged)[0] == 29));
        assertTrue(Math.abs(num(ranged, "posY") - (116 << 8)) > 48 << 8);
        assertTrue(Game.waitFor(() -> meter() == 90));
        // Once it has closed in and struck (rage), its fixed window (-9, 2) lets shots through
        // between its blows: two hits of 10 kill it. Each shot spends a round of the clip.
        for (int hit = 0; hit < 2; hit++) {
            int hp = attrs(ranged)[4];
            assertTrue(Game.waitFor(() -> num("GameObject", "rage") != 0 && aiming(ranged)
                    && (attrs(ranged)[0] == 0 || attrs(ranged)[0] == 16 || attrs(ranged)[0] == 28)
                    && Game.num("markerY") <= 0 && Game.num("markerY") >= -6));
            press(Game.FIRE);
            assertEquals(hp - 10, attrs(ranged)[4]);
        }
        assertTrue(Game.waitFor(() -> bool(ranged, "inactive")));
        int clip = num("GameObject", "health");
        assertTrue(clip <= 8);

        // Grab class at (150, 150), 40 pixels right of the player and in sight: it is targeted,
        // and while the player aims the marker climbs markerSpeed pixels a frame from
        // markerStartY to markerMinY, then starts again.
        place(110, 150);
        press(Game.RIGHT);
        assertTrue(Game.waitFor(() -> aiming(grab)));
        int start = Game.num("markerStartY"), speed = Game.num("markerSpeed");
        assertTrue(speed > 0);
        for (int y = start; y >= Game.num("markerMinY"); y -= speed) {
            int at = y;
            assertTrue(Game.waitFor(() -> Game.num("markerY") == at));
        }
        assertTrue(Game.waitFor(() -> Game.num("markerY") == start));
        // Fired below the hit window: a miss, label 41, no damage, one round spent.
        assertTrue(Game.waitFor(() -> Game.num("markerY") >= start - 2 && aiming(grab)));
        press(Game.FIRE);
        assertEquals(41, Game.num("labelTextId"));
        assertEquals(20, attrs(grab)[4]);
        assertEquals(clip - 1, num("GameObject", "health"));
        // It grabs the player (held, the meter drops); three presses of fire break free and knock
        // it back.
        assertTrue(Game.waitFor(() -> num("GameObject", "playerAction") == 8));
        int held = meter();
        assertTrue(held < 90);
        for (int k = 0; k < 3; k++) {
            press(Game.FIRE);
        }
        assertTrue(Game.waitFor(() -> attrs(grab)[0] == 7 || attrs(grab)[0] == 13));
        // Fired inside the perfect part of the window: a hit, label 42, 35 damage kills it.
        assertTrue(Game.waitFor(() -> aiming(grab) && Game.num("markerY") <= Game.num("perfectZoneBottom")
                && Game.num("markerY") >= Game.num("perfectZoneTop") + 2));
        press(Game.FIRE);
        assertEquals(42, Game.num("labelTextId"));
        assertEquals(20 - 35, attrs(grab)[4]);
        assertTrue(Game.waitFor(() -> bool(grab, "inactive")));
        // Reloading (key 0) fills the clip to 10 from the reserve of 20.
        clip = num("GameObject", "health");
        press(KEY_0);
        assertEquals(10, num("GameObject", "health"));
        assertEquals(20 - (10 - clip), num("GameObject", "ammo"));

        // Boss class (from (320, 150), it may have come closer): its bar shows 40 hit points as
        // 40 * 110 / 150 = 29 pixels. The player faces it from 40 pixels to its right.
        place((num(boss, "posX") >> 8) + 40, num(boss, "posY") >> 8);
        press(Game.LEFT);
        assertTrue(bar(29));
        // It blocks a hit while it attacks...
        assertTrue(Game.waitFor(() -> aiming(boss) && attrs(boss)[0] == 20 && inHitZone()));
        press(Game.FIRE);
        assertEquals(25, attrs(boss)[0]);
        assertEquals(40, attrs(boss)[4]);
        // ...and takes it while it recovers from its lunge; the bar shrinks.
        assertTrue(Game.waitFor(() -> aiming(boss) && attrs(boss)[0] == 19 && inHitZone()));
        press(Game.FIRE);
        int hp = attrs(boss)[4];
        assertTrue(hp == 30 || hp == 5);
        assertTrue(bar(Math.max(3, hp * 110 / 150)));
    }

    /** A key press and release as the emulator's display delivers them. */
    private static void press(int key) throws Exception {
        org.microemu.DisplayAccess display = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        Game.frames(2);
        display.keyReleased(key);
        Game.frames(2);
    }

    private static boolean inHitZone() throws Exception {
        int y = Game.num("markerY");
        return y >= Game.num("hitZoneTop") + 2 && y <= Game.num("hitZoneBottom");
    }

    /** The player aims (action 2 or 3) at this actor. */
    private static boolean aiming(Object actor) throws Exception {
        int action = num("GameObject", "playerAction");
        return Game.get("GameEngine", "targetActor") == actor && (action == 2 || action == 3);
    }

    /** The boss's health bar, drawn at (9, 23), is this many pixels wide. */
    private static boolean bar(int width) throws Exception {
        return Game.waitFor(() -> {
            Object image = org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
            BufferedImage screen = (BufferedImage) image.getClass().getMethod("getImage").invoke(image);
            return (screen.getRGB(9 + width - 1, 24) & 0xffffff) == 0xdd0022
                    && (screen.getRGB(9 + width, 24) & 0xffffff) != 0xdd0022;
        });
    }

    private static int meter() throws Exception {
        return ((int[]) Game.get("GameEngine", "values"))[9];
    }

    private static int num(String owner, String name) throws Exception {
        return ((Number) Game.get(owner, name)).intValue();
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

    private static boolean bool(Object actor, String name) throws Exception {
        return ((Boolean) value(actor, name)).booleanValue();
    }

    private static int[] attrs(Object actor) throws Exception {
        return (int[]) value(actor, "attrs");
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
