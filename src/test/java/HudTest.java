import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

public class HudTest {
    // A point inside the box each HUD part clears before it draws itself.
    static final int[] ICON = {109, 8}, METER = {40, 1}, KEYS = {4, 8}, STANCE = {3, 148}, CLIP = {26, 155},
            HEALS = {112, 148};
    static final int[][] PARTS = {ICON, METER, KEYS, STANCE, CLIP, HEALS};
    static final int MARK = 0xff00ff;

    @Test
    public void eachPartIsRedrawnWhenItsValueChanges() throws Exception {
        Game.toMainMenu(false);
        Game.newGame();
        // The stance gauge fills for 30 frames at the start, redrawing the bottom bar each frame.
        assertTrue(Game.waitFor(() -> Game.stat("focus") == 30));
        Game.frames(2);

        // Healing charges: walking onto the healing pickup at (136, 40) redraws only their box.
        Game.placeAndWait(128, 40);
        markAll();
        Game.walk(Game.RIGHT, () -> Game.stat("healCharges") == 4);
        assertTrue(Game.waitFor(() -> !marked(HEALS)));
        for (int[] part : new int[][] {ICON, METER, KEYS, STANCE, CLIP}) {
            assertTrue(marked(part));
        }
        // Reserve: the ammo pickup at (152, 40) adds 15.
        markAll();
        Game.walk(Game.RIGHT, () -> Game.stat("ammo") == 35);
        assertTrue(Game.waitFor(() -> !marked(CLIP)));
        assertTrue(marked(HEALS));
        // Clip: aim, then shoot once.
        markAll();
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals(9, Game.stat("clipAmmo"));
        assertTrue(Game.waitFor(() -> !marked(CLIP)));
        // Meter: the boss at (320, 150) lunges at a player 40 pixels away.
        Game.placeAndWait(280, 150);
        markAll();
        assertTrue(Game.waitFor(() -> Game.meter() < 100));
        assertTrue(Game.waitFor(() -> !marked(METER)));
        // Keys: the key in the closed room at (48, 116); its icon then shows in the key box.
        Game.placeAndWait(48, 106);
        markAll();
        Game.walk(Game.DOWN, () -> Game.stat("keyCount") == 1);
        assertTrue(Game.waitFor(() -> !marked(KEYS)));
        assertEquals(0x40fcf8, color(8, 8));
        // Level title: the door at (312, 8) leads to level 2, titled "Area B"; its load redraws
        // the whole HUD.
        Game.placeAndWait(318, 28);
        markAll();
        // (loadDone stays true from the last load until the loading screen starts.)
        Game.walk(Game.UP, () -> Game.num("currentScreen") == 98 && !((Boolean) Game.get("GameEngine", "loadDone")));
        Game.untilPlaying();
        Object menuText = Game.get("GameEngine", "menuText");
        assertEquals(Game.call("GameEngine", "getString", new Class[] {byte[].class, int.class},
                new Object[] {menuText, new Integer(44)}), Game.get("GameEngine", "levelTitle"));
        Game.frames(2);
        for (int[] part : PARTS) {
            assertFalse(marked(part));
        }
    }

    private static BufferedImage screen() throws Exception {
        Object image = org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        return (BufferedImage) image.getClass().getMethod("getImage").invoke(image);
    }

    private static int color(int x, int y) throws Exception {
        return screen().getRGB(x, y) & 0xffffff;
    }

    /** Paints a mark over every part; a part that is redrawn paints over its mark. */
    private static void markAll() throws Exception {
        for (int[] part : PARTS) {
            screen().setRGB(part[0], part[1], MARK);
        }
    }

    private static boolean marked(int[] part) throws Exception {
        return color(part[0], part[1]) == MARK;
    }
}
