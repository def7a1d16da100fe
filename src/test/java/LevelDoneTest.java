import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelDoneTest {
    @Test
    public void exitTriggerAndScriptCommand203ShowTheTextThenLoadTheNextLevelBehindAHint() throws Exception {
        Game.toMainMenu(false);
        Game.newGame();
        // next to the exit trigger (slot 14, type 6, effect 1), then walk in
        Game.place(334, 40);
        Game.key("keyPressed", Game.RIGHT);
        assertTrue(Game.waitFor(() -> Game.num("gameMode") == 2));
        Game.key("keyReleased", Game.RIGHT);
        nextLevelBehindHint(1);

        // command 203 run by a script: the boss's death starts group 43, whose message waits
        // for a key before its next key runs command 203
        Game.call("GameEngine", "startCutscene", new Class[] {int.class}, new Object[] {new Integer(43)});
        Game.frames(3);
        Game.press(Game.FIRE);
        assertTrue(Game.waitFor(() -> ((boolean[]) Game.get("GameEngine", "flags"))[10]));
        nextLevelBehindHint(2);
    }

    /** Game text 1 shows, then the hint page waits for a key, and the next level loads. */
    private static void nextLevelBehindHint(int level) throws Exception {
        Object gameText = Game.get("GameEngine", "gameText");
        assertEquals(Game.call("GameEngine", "getString", new Class[] {byte[].class, int.class}, new Object[] {gameText, 1}),
                ((String[]) Game.get("GameEngine", "messages"))[4]);
        assertTrue(Game.waitFor(() -> Game.state() == 20));
        assertEquals(level, Game.num("currentLevel"));
        assertTrue(((Boolean) Game.get("GameEngine", "showHint")).booleanValue());
        Game.frames(5);
        assertEquals(20, Game.state());
        Game.press(Game.FIRE);
        Game.untilPlaying();
        assertEquals(level, Game.num("currentLevel"));
        assertEquals(0, Game.num("gameMode"));
        assertEquals(24, Game.intField(Game.player(), "posX") >> 8);
    }
}
