import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

public class StanceTest {
    static final int STAR = 42;
    // The stance icon at (5, 145), the first clip slot at (24, 144), the stance 1 gauge at y 150.
    static final int[] ICON = {10, 148}, SLOT = {26, 147}, GAUGE = {30, 150};

    @Test
    public void starTogglesTheStanceAndTheHudShowsIt() throws Exception {
        Game.toMainMenu(false);
        Game.newGame();
        assertEquals(0, stance());
        assertTrue(shows(ICON, 0x60a0f8) && shows(SLOT, 0xf8e040));

        // Stance 1: its icon, and the gauge in place of the clip.
        Game.press(STAR);
        assertEquals(1, stance());
        assertTrue(shows(ICON, 0xf89030) && shows(GAUGE, 0x7e93ff) && shows(SLOT, 0x003471));

        Game.press(STAR);
        assertEquals(0, stance());
        assertTrue(shows(ICON, 0x60a0f8) && shows(SLOT, 0xf8e040));
    }

    private static int stance() throws Exception {
        return Game.stat("stance");
    }

    /** Waits for the screen to show this colour at the point. */
    private static boolean shows(int[] point, int rgb) throws Exception {
        return Game.waitFor(() -> {
            Object image = org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
            BufferedImage screen = (BufferedImage) image.getClass().getMethod("getImage").invoke(image);
            return (screen.getRGB(point[0], point[1]) & 0xffffff) == rgb;
        });
    }
}
