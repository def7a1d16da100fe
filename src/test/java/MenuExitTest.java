import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

public class MenuExitTest {
    @Test
    public void exitAsksFirstThenNoReturnsAndYesEndsTheMidlet() throws Exception {
        Game.toMainMenu(false);
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        select(8);
        tap(Game.FIRE);
        // menu 9 opens on No
        assertEquals(9, Game.num("menuId"));
        assertEquals(19, Game.num("menuItem"));
        tap(Game.FIRE);
        assertEquals(2, Game.num("menuId"));
        select(8);
        tap(Game.FIRE);
        tap(Game.UP);
        // Yes ends the frame loop, so no frames follow this press
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Game.FIRE);
        // destroyApp dropped the engine and notifyDestroyed handed the emulator to its launcher
        assertTrue(Game.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet));
        assertEquals(0, Game.num("runFlags") & 1);
        assertNull(Game.get("GloftMASS", "game"));
    }

    private static void select(int item) throws Exception {
        for (int k = 0; k < 8 && Game.num("menuItem") != item; k++) {
            tap(Game.DOWN);
        }
        assertEquals(item, Game.num("menuItem"));
    }

    /**
     * A key press and release through the emulator's display queue, as the window sends keys,
     * each followed by two drawn frames (a frame that creates a sound player takes a while).
     */
    private static void tap(int key) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        paints(2);
        display.keyReleased(key);
        paints(2);
    }

    private static void paints(int n) throws Exception {
        int end = Game.num("paintCount") + n;
        assertTrue(Game.waitFor(() -> Game.num("paintCount") >= end));
    }
}
