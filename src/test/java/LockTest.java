import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LockTest {
    static final int LOCK = 7;

    @Test
    public void theLockStaysShutWithoutAKeyAndOpensWithOne() throws Exception {
        Game.toMainMenu(false);
        Game.newGame();
        Object lock = Game.actor(LOCK);
        // Walking down into the gap (x 176..191, from y 72) that the lock fills, with no key.
        Object text = Game.call("GameEngine", "getString", new Class[] {byte[].class, int.class},
                new Object[] {Game.get("GameEngine", "gameText"), new Integer(2)});
        Game.placeAndWait(184, 56);
        Game.walk(Game.DOWN, () -> text.equals(((String[]) Game.get("GameEngine", "messages"))[4]));
        Game.press(Game.FIRE);
        Game.key("keyPressed", Game.DOWN);
        Game.frames(8);
        Game.key("keyReleased", Game.DOWN);
        assertTrue(pixelY(Game.player()) < 72);
        assertEquals(0, Game.intField(lock, "animId"));

        // The key in the closed room at (48, 116), then back to the lock: it opens, the key is
        // spent, and the player walks through the gap into the lower area.
        Game.placeAndWait(48, 106);
        Game.walk(Game.DOWN, () -> Game.stat("keyCount") == 1);
        Game.placeAndWait(184, 56);
        Game.walk(Game.DOWN, () -> pixelY(Game.player()) > 104);
        assertEquals(1, Game.intField(lock, "animId"));
        assertEquals(0, Game.stat("keyCount"));
    }

    private static int pixelY(Object actor) throws Exception {
        return Game.intField(actor, "posY") >> 8;
    }
}
