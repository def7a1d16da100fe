import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startAppRunsTheFrameLoopOnTheSplash() throws Exception {
        Game.start();
        assertTrue(Game.waitFor(() -> Game.num("currentScreen") == 2));
        // the loop paints frame after frame
        Game.frames(5);
        assertTrue(Game.get("GloftMASS", "game") != null);
    }
}
