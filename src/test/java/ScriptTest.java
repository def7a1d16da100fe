import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScriptTest {
    @Test
    public void triggersStartCutscenesWhoseMessagesWaitCameraAndActorKeysMoveAndSkipEndsThem() throws Exception {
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

        // Its second key starts group 3 looping in the background (command 205, 2): the patrol
        // prop (slot 18), bound to it, steps from x 248 to 280 over 40 frames, back, and again.
        Object patrol = Game.actor(18);
        for (int at : new int[] {280, 264, 248, 264, 280}) {
            assertTrue(Game.waitFor(() -> Game.intField(patrol, "posX") >> 8 == at));
        }

        // The trigger across the key room at (8, 150) (slot 19) starts group 2: its message
        // waits while the camera stands at its first key (0, 64); once closed, the camera glides
        // towards its second key (256, 64), 50 frames on, and back to the first by frame 100. Skip
        // ends the cutscene within the press, the camera at its last key.
        Game.placeAndWait(56, 140);
        Game.walk(Game.DOWN, () -> waiting());
        assertEquals(3, Game.num("gameMode"));
        assertEquals(0, Game.num("cameraX"));
        assertEquals(-64 << 8, Game.num("cameraY"));
        Game.press(Game.FIRE);
        Game.frames(4);
        assertTrue(Game.num("cameraX") < 0 && Game.num("cameraX") > -256 << 8);
        Game.press(Game.SOFT_RIGHT);
        assertEquals(0, Game.num("gameMode"));
        assertEquals(0, Game.num("cameraX"));

        // A message of 25 lines, more than the font's first 20 line ends, is laid out whole, as
        // the message box measures it.
        StringBuilder lines = new StringBuilder("line");
        for (int k = 1; k < 25; k++) {
            lines.append("|line");
        }
        Object font = Game.get("GameEngine", "font");
        java.lang.reflect.Method wrap = font.getClass().getDeclaredMethod("drawWrapped",
                Game.loader.loadClass("javax.microedition.lcdui.Graphics"), String.class, int.class, int.class,
                int.class, int.class, int.class, int.class, int.class, int.class, boolean.class);
        wrap.setAccessible(true);
        assertEquals(25, wrap.invoke(font, null, lines.toString(), 0, 0, 100, -1, -1, -1, 20, 3, true));
    }

    private static boolean waiting() throws Exception {
        return ((Boolean) Game.get("GameEngine", "messageWaiting")).booleanValue();
    }

    private static int posX() throws Exception {
        return Game.intField(Game.player(), "posX");
    }
}
