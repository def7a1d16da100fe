/*
 * Shows that Continue is skipped while no game is saved, then saves at the sign in level 0, walks
 * on, goes back to the menu and continues, expecting the player's x as it was at the save.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

public class MenuContinueTest {
    @Test
    public void continueIsOfferedOnlyWithASaveAndLoadsTheSavedLevelAndState() throws Exception {
        Game.toMainMenu(false);
        // no saved game: Continue is hidden and the selection steps over it
        Game.press(Game.DOWN);
        // Down from the first item skips item 3; after the save the same press stops on 3.
        assertEquals(4, Game.num("menuItem"));
        Game.press(Game.UP);
        Game.newGame();

        // walks right to the save sign, closing the cutscene's message on the way, and saves there
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // Right is held frame by frame for up to 100 frames until gameMode is 7, the save box; a
        // waiting message holds the player still, so fire closes it first.
        for (int k = 0; k < 100 && Game.num("gameMode") != 7; k++) {
            if (((Boolean) Game.get("GameEngine", "messageWaiting")).booleanValue()) {
                Game.press(Game.FIRE);
            }
            display.keyPressed(Game.RIGHT);
            Game.frames(1);
        }
        display.keyReleased(Game.RIGHT);
        assertEquals(7, Game.num("gameMode"));
        Game.press(Game.FIRE);
        int savedX = playerX();
        Game.press(Game.FIRE);
        // then walks on
        display.keyPressed(Game.RIGHT);
        Game.frames(5);
        display.keyReleased(Game.RIGHT);
        Game.frames(2);
        // Walking on after the save gives the final check its point: without a restore, x would
        // stay larger.
        assertTrue(playerX() > savedX);

        Game.toMenuFromPlay();
        Game.press(Game.DOWN);
        assertEquals(3, Game.num("menuItem"));
        Game.press(Game.FIRE);
        assertTrue(Game.waitFor(() -> Game.num("currentScreen") == 98 && ((Boolean) Game.get("GameEngine", "loadDone")).booleanValue()));
        Game.press(Game.FIRE);
        assertTrue(Game.waitFor(() -> Game.num("currentScreen") == 6 && ((byte[]) Game.get("GameEngine", "stateBytes"))[0] == 0));
        assertEquals(0, Game.num("currentLevel"));
        assertEquals(savedX, playerX());
    }

    /**
     * Raw posX, not shifted by 8 to pixels, so the comparison is exact.
     */
    private static int playerX() throws Exception {
        Field posX = Game.loader.loadClass("GameObject").getDeclaredField("posX");
        posX.setAccessible(true);
        return posX.getInt(Game.player());
    }
}
