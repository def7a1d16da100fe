import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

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
        press(Game.UP); // sound on
        press(Game.FIRE);
        press(Game.FIRE);
        press(Game.FIRE); // New game, three intro pages
        for (int page = 0; page < 3; page++) {
            press(Game.SOFT_LEFT);
        }
        assertTrue(Game.waitFor(() -> Game.num("currentScreen") == 98 && ((Boolean) Game.get("GameEngine", "loadDone")).booleanValue()));
        press(Game.FIRE);
        assertTrue(Game.waitFor(() -> Game.num("currentScreen") == 6 && state() == 0));
        // the heal pickup plays sound 4
        place(125, 40);
        key("keyPressed", Game.RIGHT);
        assertTrue(Game.waitFor(() -> Game.num("currentSound") == 4 && Game.get("GameEngine", "musicPlayer") != null));
        key("keyReleased", Game.RIGHT);

        // another screen comes to the front: hideNotify
        Display display = Display.getDisplay((MIDlet) Game.get("GloftMASS", "instance"));
        Displayable canvas = (Displayable) Game.get("GloftMASS", "game");
        display.setCurrent(new Form("call"));
        assertTrue(Game.waitFor(() -> (Game.num("runFlags") & 2) != 0));
        assertEquals(11, state());
        assertEquals(4, Game.num("pendingSound"));
        assertEquals(null, Game.get("GameEngine", "musicPlayer"));
        long time = ((Long) Game.get("GameEngine", "gameTime")).longValue();
        Game.frames(5);
        assertEquals(time, ((Long) Game.get("GameEngine", "gameTime")).longValue());

        // back to the game: showNotify opens the pause menu, the sound waits for Resume
        display.setCurrent(canvas);
        assertTrue(Game.waitFor(() -> (Game.num("runFlags") & 2) == 0 && state() == 1));
        assertEquals(7, Game.num("menuId"));
        assertEquals(null, Game.get("GameEngine", "musicPlayer"));
        press(Game.FIRE);
        assertEquals(0, state());
        assertEquals(4, Game.num("currentSound"));
        assertTrue(Game.get("GameEngine", "musicPlayer") != null);
    }

    private static int state() throws Exception {
        return ((byte[]) Game.get("GameEngine", "stateBytes"))[0];
    }

    /** Puts the player at pixel (x, y) and the camera on it. */
    private static void place(int x, int y) throws Exception {
        Object player = Game.get("GameObject", "player");
        field(player, "posX").setInt(player, x << 8);
        field(player, "posY").setInt(player, y << 8);
        Game.call("GameEngine", "centerCameraOn", new Class[] {player.getClass()}, new Object[] {player});
    }

    private static Field field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static int intField(Object o, String name) throws Exception {
        return field(o, name).getInt(o);
    }

    /** Frames drawn: the loop's tickCount also rises while a slow paint (a sound starting) holds the frame back. */
    private static void frames(int n) throws Exception {
        int start = Game.num("paintCount");
        assertTrue(Game.waitFor(() -> Game.num("paintCount") - start >= n));
    }

    /** Game.press through a method handle: Method.invoke inflates after 15 calls and fails in the MIDlet loader. */
    private static void press(int code) throws Exception {
        key("keyPressed", code);
        frames(2);
        key("keyReleased", code);
        frames(2);
    }

    private static void key(String event, int code) throws Exception {
        Object canvas = Game.get("GloftMASS", "game");
        Method m = canvas.getClass().getDeclaredMethod(event, new Class[] {int.class});
        m.setAccessible(true);
        try {
            MethodHandles.lookup().unreflect(m).invoke(canvas, code);
        } catch (Throwable t) {
            throw new Exception(t);
        }
    }
}
