import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

public class CombatTest {
    static final int GRAB = 10, RANGED = 11, BOSS = 12, SPARE = 15, KEY_0 = 48;

    @Test
    public void aimShootReloadAndTheThreeEnemyClasses() throws Exception {
        Game.toMainMenu(false);
        Game.newGame();
        Object grab = Game.actor(GRAB), ranged = Game.actor(RANGED), boss = Game.actor(BOSS);

        // Line of sight: above the wall (rows 9..12), facing the grab enemy at (150, 150) below
        // it, the player targets nothing and the enemy does not come.
        Game.placeAndWait(150, 60);
        Game.press(Game.DOWN);
        Game.frames(10);
        assertNull(Game.get("GameEngine", "targetActor"));
        assertEquals(150 << 8, Game.intField(grab, "posX"));
        assertEquals(150 << 8, Game.intField(grab, "posY"));

        // Grab class at (150, 150), 40 pixels right of the player and in sight (the ranged enemy
        // is put in the closed room meanwhile, to keep out of it): it is targeted, and while the
        // player aims the marker climbs markerSpeed pixels a frame from markerStartY to
        // markerMinY, then starts again.
        move(ranged, 40, 150);
        Game.placeAndWait(110, 150);
        Game.press(Game.RIGHT);
        assertTrue(Game.waitFor(() -> aiming(grab)));
        int start = Game.num("markerStartY"), speed = Game.num("markerSpeed");
        assertTrue(speed > 0);
        for (int y = start; y >= Game.num("markerMinY"); y -= speed) {
            int at = y;
            assertTrue(Game.waitFor(() -> Game.num("markerY") == at));
        }
        assertTrue(Game.waitFor(() -> Game.num("markerY") == start));
        // Fired below the hit window: a miss, label 41, no damage, one round spent.
        assertTrue(Game.waitFor(() -> aiming(grab) && Game.num("markerY") >= start - speed));
        Game.press(Game.FIRE);
        assertEquals(41, Game.num("labelTextId"));
        assertEquals(20, attrs(grab)[4]);
        assertEquals(9, Game.stat("clipAmmo"));
        // It grabs the player (held, the meter drops); three presses of fire break free and knock
        // it back.
        assertTrue(Game.waitFor(() -> Game.stat("playerAction") == 8));
        assertTrue(Game.meter() < 100);
        for (int k = 0; k < 3; k++) {
            Game.press(Game.FIRE);
        }
        assertTrue(Game.waitFor(() -> attrs(grab)[0] == 7 || attrs(grab)[0] == 13));
        // Fired inside the perfect part of the window: a hit, label 42, 35 damage kills it.
        assertTrue(Game.waitFor(() -> aiming(grab) && Game.num("markerY") <= Game.num("perfectZoneBottom")
                && Game.num("markerY") >= Game.num("perfectZoneTop") + speed));
        Game.press(Game.FIRE);
        assertEquals(42, Game.num("labelTextId"));
        assertEquals(20 - 35, attrs(grab)[4]);
        assertTrue(Game.waitFor(() -> bool(grab, "inactive")));
        // It drops the healing charge it holds (its last attribute, 1): the spare pickup (slot 15,
        // in the wall) becomes one where it fell, and walking onto it adds a charge.
        Object drop = Game.actor(SPARE);
        assertEquals(1, attrs(drop)[3]);
        assertEquals(Game.intField(grab, "posX"), Game.intField(drop, "posX"));
        assertEquals(Game.intField(grab, "posY"), Game.intField(drop, "posY"));
        Game.placeAndWait(Game.intField(drop, "posX") >> 8, Game.intField(drop, "posY") >> 8);
        assertEquals(4, Game.stat("healCharges"));
        // Reloading (key 0) fills the clip to 10 from the reserve of 20.
        assertEquals(8, Game.stat("clipAmmo"));
        Game.press(KEY_0);
        assertEquals(10, Game.stat("clipAmmo"));
        assertEquals(18, Game.stat("ammo"));

        // The boss 186 pixels right of the player, in sight along the bottom row and still in
        // the actor window, is past the targeting range of about 178 pixels (its squared
        // distance outgrows an int): facing down, the player targets nothing.
        Game.press(Game.DOWN);
        Game.placeAndWait(136, 176);
        move(boss, 322, 176);
        Game.frames(2);
        assertNull(Game.get("GameEngine", "targetActor"));
        move(boss, 320, 150);

        // Ranged class, back at (120, 176): a player standing still 60 pixels above it is shot at
        // from afar and hit.
        move(ranged, 120, 176);
        Game.placeAndWait(120, 116);
        int meter = Game.meter();
        assertTrue(Game.waitFor(() -> attrs(ranged)[0] == 29));
        assertTrue(Math.abs(Game.intField(ranged, "posY") - (116 << 8)) > 48 << 8);
        assertTrue(Game.waitFor(() -> Game.meter() == meter - 10));

        // Boss class (from (320, 150); it may have come closer): its bar shows 40 hit points as
        // 40 * 110 / 150 = 29 pixels. The player faces it from 40 pixels to its right.
        Game.placeAndWait((Game.intField(boss, "posX") >> 8) + 40, Game.intField(boss, "posY") >> 8);
        Game.press(Game.LEFT);
        assertTrue(bar(29));
        // It blocks a hit while it attacks...
        assertTrue(Game.waitFor(() -> aiming(boss) && attrs(boss)[0] == 20 && inHitZone()));
        Game.press(Game.FIRE);
        assertEquals(25, attrs(boss)[0]);
        assertEquals(40, attrs(boss)[4]);
        // ...and takes it while it recovers from its lunge; the bar shrinks.
        assertTrue(Game.waitFor(() -> aiming(boss) && attrs(boss)[0] == 19 && inHitZone()));
        Game.press(Game.FIRE);
        int hp = attrs(boss)[4];
        assertTrue(hp == 30 || hp == 5);
        assertTrue(bar(Math.max(3, hp * 110 / 150)));
    }

    private static boolean inHitZone() throws Exception {
        int y = Game.num("markerY");
        return y >= Game.num("hitZoneTop") + Game.num("markerSpeed") && y <= Game.num("hitZoneBottom");
    }

    /** The player aims (action 2 or 3) at this actor. */
    private static boolean aiming(Object actor) throws Exception {
        int action = Game.stat("playerAction");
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

    private static boolean bool(Object actor, String name) throws Exception {
        return Game.field(actor, name).getBoolean(actor);
    }

    private static int[] attrs(Object actor) throws Exception {
        return (int[]) Game.field(actor, "attrs").get(actor);
    }

    /** Puts an enemy at pixel (x, y), as setup. */
    private static void move(Object actor, int x, int y) throws Exception {
        Game.field(actor, "posX").setInt(actor, x << 8);
        Game.field(actor, "posY").setInt(actor, y << 8);
    }
}
