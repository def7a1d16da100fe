/*
 * Twice brings the game to game over by leaving the player beside the grab enemy until the meter
 * empties, checking the death text and page 37 each time, then takes each exit: the left soft key
 * reloads the level start, the right soft key returns to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameOverTest {
    @Test
    public void meterEmptiedByEnemyHitsShowsDeathThenPage37ReloadsOrLeaves() throws Exception {
        Game.toMainMenu(false);
        Game.newGame();
        dieNextToTheGrabEnemy();
        // left soft key: the saved game (the level start) loads again
        Game.press(Game.SOFT_LEFT);
        Game.untilPlaying();
        assertEquals(0, Game.num("gameMode"));
        assertEquals(100, Game.meter());
        // The reload puts the player back at the level's start x of 24.
        assertEquals(24, Game.intField(Game.player(), "posX") >> 8);

        dieNextToTheGrabEnemy();
        // right soft key: the main menu
        Game.press(Game.SOFT_RIGHT);
        assertTrue(Game.waitFor(() -> Game.num("currentScreen") == 3 && Game.num("menuId") == 2));
    }

    private static void dieNextToTheGrabEnemy() throws Exception {
        // Nothing else is done after placing, so the enemy's hits alone drain the meter to 0.
        Game.place(138, 150);
        assertTrue(Game.waitFor(() -> Game.num("gameMode") == 2));
        assertEquals(0, Game.meter());
        Object gameText = Game.get("GameEngine", "gameText");
        assertEquals(Game.call("GameEngine", "getString", new Class[] {byte[].class, int.class}, new Object[] {gameText, 0}),
                ((String[]) Game.get("GameEngine", "messages"))[4]);
        assertTrue(Game.waitFor(() -> Game.state() == 4));
        assertEquals(37, ((int[]) Game.get("GameEngine", "values"))[69]);
    }
}
