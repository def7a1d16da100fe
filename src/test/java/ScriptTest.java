import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScriptTest {
    @Test
    public void aTriggerStartsItsCutsceneWhoseMessageWaitsCameraKeysMoveAndSkipEndsIt() throws Exception {
        Game.toMainMenu(false);
        Game.newGame();
        // Walking right from the start into the trigger at (56, 8) (slot 1) starts script group 1
        // as a cutscene (mode 3), with Skip on the right soft key.
        Game.key("keyPressed", Game.RIGHT);
        assertTrue(Game.waitFor(() -> Game.num("gameMode") == 3));
        assertTrue(((boolean[]) Game.get("GameEngine", "scriptActive"))[0]);
        // Its script shows game text 3 and waits for a key: frames pass, the cutscene holds and
        // the player does not move though right is still held.
        assertTrue(Game.waitFor(() -> waiting()));
        Object text = Game.call("GameEngine", "getString", new Class[] {byte[].class, int.class},
                new Object[] {Game.get("GameEngine", "gameText"), new Integer(3)});
        assertEquals(text, ((String[]) Game.get("GameEngine", "messages"))[4]);
        int x = posX();
        Game.frames(20);
        assertTrue(waiting() && Game.num("gameMode") == 3 && posX() == x);
        assertEquals(31, Game.num("rightSoftKey"));
        Game.key("keyReleased", Game.RIGHT);
        // Fire closes the message, and the finished cutscene gives play back.
        Game.press(Game.FIRE);
        assertTrue(Game.waitFor(() -> Game.num("gameMode") == 0));
        assertFalse(waiting());

        // On level 2 (through the door at (312, 8)) the same trigger runs the cutscene again. The
        // data has no camera keys and no key after the message, so the loaded script stands in
        // for one: its only key moves to frame 40 and becomes a camera jump to (200, 60) (opcode
        // 11). With the player put in the trigger, Skip, pressed at once, runs the script to its end
        // within the press: the camera jumps and play is back, where the cutscene would otherwise
        // last 40 frames.
        place(318, 28);
        Game.key("keyPressed", Game.UP);
        assertTrue(Game.waitFor(() -> Game.num("currentScreen") == 98
                && !((Boolean) Game.get("GameEngine", "loadDone")).booleanValue()));
        Game.key("keyReleased", Game.UP);
        Game.untilPlaying();
        byte[] script = (byte[]) Game.get("GameEngine", "scriptData");
        int key = ((short[]) Game.get("GameEngine", "scriptOffsets"))[0] + 4;
        byte[] jump = {40, 0, 1, 11, (byte) 200, 0, 60, 0};
        System.arraycopy(jump, 0, script, key, jump.length);
        Game.place(60, 40);
        assertTrue(Game.waitFor(() -> Game.num("gameMode") == 3));
        Game.press(Game.SOFT_RIGHT);
        assertEquals(0, Game.num("gameMode"));
        assertFalse(((boolean[]) Game.get("GameEngine", "scriptActive"))[0]);
        assertEquals(-200 << 8, Game.num("targetCameraX"));
        assertEquals(-60 << 8, Game.num("targetCameraY"));
    }

    private static boolean waiting() throws Exception {
        return ((Boolean) Game.get("GameEngine", "messageWaiting")).booleanValue();
    }

    private static int posX() throws Exception {
        return Game.intField(Game.get("GameObject", "player"), "posX");
    }

    private static void place(int x, int y) throws Exception {
        Game.place(x, y);
        Game.frames(6);
    }
}
