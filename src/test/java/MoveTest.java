import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MoveTest {
    @Test
    public void wallsBlockAndTheCameraLooksAheadButNotTowardAWall() throws Exception {
        Game.toMainMenu(false);
        Game.newGame();
        // From the start (24, 40), walking left ends against the map's left wall (tiles 0..7).
        Game.walk(Game.LEFT, () -> pixel("posX") == 12);
        assertEquals(12, pixel("posX"));

        // Next to a pillar (x 224..239) on its left, with the camera centred on the player: the
        // pillar blocks the steps right, and the camera does not look ahead toward it. The patrol
        // prop on screen (slot 18) has a first attribute of 1: it blocks only by its bounds.
        Object patrol = Game.actor(18);
        ((int[]) Game.field(patrol, "attrs").get(patrol))[0] = 1;
        Game.placeAndWait(220, 24);
        int targetX = Game.num("targetCameraX");
        Game.walk(Game.RIGHT, () -> action() == 1);
        assertEquals(220, pixel("posX"));
        assertEquals(targetX, Game.num("targetCameraX"));

        // Walking left in the open, the camera follows and looks 8 pixels ahead: while the player
        // walks, the camera aims to show it at x 72, 8 pixels right of the centre.
        Game.key("keyPressed", Game.LEFT);
        assertTrue(Game.waitFor(() -> pixel("posX") < 216
                && (Game.intField(Game.player(), "posX") + Game.num("targetCameraX")) >> 8 == 72));
        Game.key("keyReleased", Game.LEFT);
        Game.frames(6);
        assertTrue(Math.abs(Game.num("cameraX") - Game.num("targetCameraX")) < 256);

        // Above a wall (rows 9..12 from y 72): the first press turns, the steps down are blocked,
        // and the look-ahead does not move down either.
        Game.placeAndWait(150, 68);
        int targetY = Game.num("targetCameraY");
        Game.walk(Game.DOWN, () -> action() == 1);
        assertEquals(68, pixel("posY"));
        assertEquals(targetY, Game.num("targetCameraY"));
    }

    /** The player's action: 1 while it steps, even when the step is blocked. */
    private static int action() throws Exception {
        return Game.stat("playerAction");
    }

    private static int pixel(String name) throws Exception {
        return Game.intField(Game.player(), name) >> 8;
    }
}
