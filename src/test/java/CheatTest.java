import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheatTest {
    @Test
    public void cheatsInPlayWalkThroughWallsTakeNoDamageGiveGameOverAndEndTheLevel() throws Exception {
        Game.toMainMenu(false);
        Game.newGame();
        // 3 (* # 7 9 5 2): walls do not stop the player; down from the hall into the wall below
        type(55, 57, 53, 50);
        assertTrue(toggle(3));
        Game.place(24, 64);
        Game.key("keyPressed", Game.DOWN);
        assertTrue(Game.waitFor(() -> Game.intField(Game.player(), "posY") >> 8 >= 80));
        Game.key("keyReleased", Game.DOWN);

        // 4 (* # 6 4 5 4): enemy hits leave the meter full
        type(54, 52, 53, 52);
        assertTrue(toggle(4));
        Game.place(138, 150);
        // the grab enemy takes hold (chaseId) and keeps hitting
        assertTrue(Game.waitFor(() -> Game.stat("chaseId") >= 0));
        Game.frames(20);
        assertEquals(100, Game.meter());

        // 2 (* # 6 4 2 2): game over, then page 37
        type(54, 52, 50, 50);
        assertEquals(2, Game.num("gameMode"));
        assertTrue(((boolean[]) Game.get("GameEngine", "flags"))[11]);
        assertTrue(Game.waitFor(() -> Game.state() == 4));
        assertEquals(37, ((int[]) Game.get("GameEngine", "values"))[69]);
        Game.press(Game.SOFT_LEFT);
        Game.untilPlaying();

        // 1 (* # 4 4 7 6): the level ends
        type(52, 52, 55, 54);
        assertTrue(((boolean[]) Game.get("GameEngine", "flags"))[10]);
        assertTrue(Game.waitFor(() -> Game.state() == 20));
        assertEquals(1, Game.num("currentLevel"));
    }

    /** Star, pound, then the digits. */
    private static void type(int... digits) throws Exception {
        Game.press(42);
        Game.press(35);
        for (int d : digits) {
            Game.press(d);
        }
    }

    private static boolean toggle(int cheat) throws Exception {
        return ((boolean[]) Game.get("GameEngine", "cheatToggles"))[cheat];
    }
}
