/*
 * Drives the running game through the Game test helper: it reaches play with sound on, starts a
 * sound, then hides and reshows the canvas by switching the Display's current screen. The checks
 * read engine fields by name, so renaming or repurposing those fields breaks the test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

public class AppPauseTest {
    @Test
    public void hidingPausesAndStopsTheSoundShowingResumesIntoThePauseMenu() throws Exception {
        Game.start();
        assertTrue(Game.waitFor(() -> Game.num("currentScreen") == 3 && Game.num("menuId") == 0));
        Game.press(Game.UP); // sound on
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE); // New game, three intro pages
        for (int page = 0; page < 3; page++) {
            Game.press(Game.SOFT_LEFT);
        }
        Game.untilPlaying();
        // the heal pickup plays sound 4
        Game.place(125, 40);
        Game.key("keyPressed", Game.RIGHT);
        // Waiting until the sound plays means the later null musicPlayer shows that hiding stopped
        // a live player, not that none was ever made.
        assertTrue(Game.waitFor(() -> Game.num("currentSound") == 4 && Game.get("GameEngine", "musicPlayer") != null));
        Game.key("keyReleased", Game.RIGHT);

        // another screen comes to the front: hideNotify
        Display display = Display.getDisplay((MIDlet) Game.get("GloftMASS", "instance"));
        Displayable canvas = (Displayable) Game.get("GloftMASS", "game");
        display.setCurrent(new Form("call"));
        // The 2 bit of runFlags marks the hidden state; pendingSound keeps sound 4 so it can
        // restart later.
        assertTrue(Game.waitFor(() -> (Game.num("runFlags") & 2) != 0));
        assertEquals(11, Game.state());
        assertEquals(4, Game.num("pendingSound"));
        assertEquals(null, Game.get("GameEngine", "musicPlayer"));
        long time = ((Long) Game.get("GameEngine", "gameTime")).longValue();
        // the loop runs on without painting
        int ticks = Game.num("tickCount");
        // Five more ticks with gameTime unchanged shows the loop keeps ticking while game time
        // stands still.
        assertTrue(Game.waitFor(() -> Game.num("tickCount") >= ticks + 5));
        assertEquals(time, ((Long) Game.get("GameEngine", "gameTime")).longValue());

        // back to the game: showNotify opens the pause menu, the sound waits for Resume
        display.setCurrent(canvas);
        assertTrue(Game.waitFor(() -> (Game.num("runFlags") & 2) == 0 && Game.state() == 1));
        assertEquals(7, Game.num("menuId"));
        assertEquals(null, Game.get("GameEngine", "musicPlayer"));
        // FIRE on menu 7 returns to state 0, and only then is the remembered sound played again.
        Game.press(Game.FIRE);
        assertEquals(0, Game.state());
        assertEquals(4, Game.num("currentSound"));
        assertTrue(Game.get("GameEngine", "musicPlayer") != null);
    }
}
