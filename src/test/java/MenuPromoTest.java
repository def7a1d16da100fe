/*
 * Checks that main-menu item 4 carries text 15 with its badge shown. A pixel on the badge's row
 * must take exactly two colours over 12 frames, one of them red. Opening the item must reach
 * screen 7, and the right soft key must return to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;

public class MenuPromoTest {
    @Test
    public void thePromotionItemShowsWithABlinkingBadgeAndOpensItsScreenAndComesBack() throws Exception {
        Game.toMainMenu(false);
        // the stand-in says a promotion is there (variant 0: text 15)
        int[] item = ((int[][]) Game.get("GameEngine", "menuItems"))[4];
        assertEquals(1, item[3]);
        assertEquals(15, item[0]);
        assertTrue(((Boolean) Game.get("GameEngine", "showNewBadge")).booleanValue());
        // the red badge at the item's row is drawn on some frames and not on others
        int y = Game.num("newBadgeY") - 2;
        MutableImage screen = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        Set colours = new HashSet();
        for (int k = 0; k < 12; k++) {
            int[] pixel = new int[1];
            // read between two frames, on the display's event thread
            MIDletBridge.getMIDletAccess().getDisplayAccess().getDisplay().callSerially(() -> {
                screen.getRGB(pixel, 0, 1, 100, y, 1, 1);
                // Alpha is masked off so the red badge compares as 0xff0000.
                colours.add(new Integer(pixel[0] & 0xffffff));
            });
            Game.frames(1);
        }
        assertTrue(colours.contains(new Integer(0xff0000)));
        // Two colours means the pixel switches between the badge and one other colour.
        assertEquals(2, colours.size());

        Game.press(Game.DOWN);
        // Continue, item 3, is hidden with no save, so one down from the first item reaches 4.
        assertEquals(4, Game.num("menuItem"));
        Game.press(Game.FIRE);
        assertTrue(Game.waitFor(() -> Game.num("currentScreen") == 7));
        Game.press(Game.SOFT_RIGHT);
        assertTrue(Game.waitFor(() -> Game.num("currentScreen") == 3));
        assertEquals(2, Game.num("menuId"));
    }
}
