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
        Game.select(8);
        Game.press(Game.FIRE);
        // menu 9 opens on No
        assertEquals(9, Game.num("menuId"));
        assertEquals(19, Game.num("menuItem"));
        Game.press(Game.FIRE);
        assertEquals(2, Game.num("menuId"));
        Game.select(8);
        Game.press(Game.FIRE);
        Game.press(Game.UP);
        // Yes ends the frame loop, so no frames follow this press
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Game.FIRE);
        // destroyApp dropped the engine and notifyDestroyed handed the emulator to its launcher
        assertTrue(Game.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet));
        assertEquals(0, Game.num("runFlags") & 1);
        assertNull(Game.get("GloftMASS", "game"));
    }
}
