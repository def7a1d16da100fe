import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DoorTest {
    @Test
    public void doorsMoveThePlayerWithinTheMapOrToAnotherLevel() throws Exception {
        Game.toMainMenu(false);
        Game.newGame();
        // From the start (24, 40), walking down onto the pad at (16, 56) (slot 8): it puts the
        // player in the closed room at (40, 136) and re-centres the camera at once (the player's
        // feet at screen y 70), where following would take several frames.
        Game.key("keyPressed", Game.DOWN);
        assertTrue(Game.waitFor(() -> pixel("posY") >= 136));
        int cameraY = Game.num("cameraY") >> 8;
        Game.key("keyReleased", Game.DOWN);
        assertEquals(40, pixel("posX"));
        assertTrue(pixel("posY") <= 140);
        assertTrue("camera y " + cameraY, Math.abs(cameraY + 136 - 70) <= 8);

        // The cooldown: the doors at (160, 8) and (256, 8) (slots 16, 17) open on fire and each
        // puts the player on the other. Fire at once on the arrival door does nothing until the
        // 12-frame cooldown has run out, so the player does not bounce straight back.
        Game.placeAndWait(168, 14);
        coolDown();
        Game.press(Game.FIRE);
        assertEquals(264, pixel("posX"));
        Game.press(Game.FIRE);
        assertEquals(264, pixel("posX"));
        coolDown();
        Game.press(Game.FIRE);
        assertEquals(168, pixel("posX"));

        // The door at (312, 8) (slot 13) loads level 2 and puts the player at (40, 40).
        Game.placeAndWait(318, 28);
        Game.key("keyPressed", Game.UP);
        // (loadDone stays true from the last load until the loading screen starts.)
        assertTrue(Game.waitFor(() -> Game.num("currentScreen") == 98
                && !((Boolean) Game.get("GameEngine", "loadDone")).booleanValue()));
        Game.key("keyReleased", Game.UP);
        Game.untilPlaying();
        assertEquals(2, Game.num("currentLevel"));
        assertEquals(40, pixel("posX"));
        assertEquals(40, pixel("posY"));
    }

    /** Waits for the door cooldown (timers[1], in ticks) to run out. */
    private static void coolDown() throws Exception {
        long end = ((long[]) Game.get("GameEngine", "timers"))[1];
        assertTrue(Game.waitFor(() -> Game.num("tickCount") > end));
    }

    private static int pixel(String name) throws Exception {
        return Game.intField(Game.player(), name) >> 8;
    }
}
