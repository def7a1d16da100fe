import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LockTest {
    static final int LOCK = 7;

    @Test
    public void theLockStaysShutWithoutAKeyAndOpensWithOne() throws Exception {
        Game.toMainMenu(false);
        Game.newGame();
        Object lock = ((Object[]) Game.get("GameEngine", "actors"))[LOCK];
        // Walking down into the gap (x 176..191, from y 72) that the lock fills, with no key.
        Object text = Game.call("GameEngine", "getString", new Class[] {byte[].class, int.class},
                new Object[] {Game.get("GameEngine", "gameText"), new Integer(2)});
        place(184, 56);
        Game.walk(Game.DOWN, () -> text.equals(((String[]) Game.get("GameEngine", "messages"))[4]));
        Game.press(Game.FIRE);
        Game.key("keyPressed", Game.DOWN);
        Game.frames(8);
        Game.key("keyReleased", Game.DOWN);
        assertTrue(pixelY(player()) < 72);
        assertEquals(0, Game.intField(lock, "animId"));

        // The key in the closed room at (48, 116), then back to the lock: it opens, the key is
        // spent, and the player walks through the gap into the lower area.
        place(48, 106);
        Game.walk(Game.DOWN, () -> ((Number) Game.get("GameObject", "shieldCount")).intValue() == 1);
        place(184, 56);
        Game.walk(Game.DOWN, () -> pixelY(player()) > 104);
        assertEquals(1, Game.intField(lock, "animId"));
        assertEquals(0, ((Number) Game.get("GameObject", "shieldCount")).intValue());
    }

    private static Object player() throws Exception {
        return Game.get("GameObject", "player");
    }

    private static int pixelY(Object actor) throws Exception {
        return Game.intField(actor, "posY") >> 8;
    }

    private static void place(int x, int y) throws Exception {
        Game.place(x, y);
        Game.frames(6);
    }
}
