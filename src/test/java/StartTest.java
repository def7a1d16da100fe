import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import org.junit.Test;

public class StartTest {
    @Test
    public void startAppRunsTheFrameLoopOnTheSplash() throws Exception {
        Game.start();
        assertTrue(Game.waitFor(() -> Game.num("currentScreen") == 2));
        // the loop paints frame after frame
        Game.frames(5);
        assertTrue(Game.get("GloftMASS", "game") != null);

        // A sprite frame of 64 x 64 pixels, past 2048, gets its image. The sprite (little-endian):
        // magic 991, flags 0x01000001, one 64 x 64 frame, one RGB565 palette of one colour
        // (green), pixel format 10225 and 66 bytes of runs of at most 127 pixels, frame flag 1.
        byte[] head = {(byte) 223, 3, 1, 0, 0, 1, 1, 0, 64, 64, 5, 101, 1, 1, (byte) 0xe0, 7, (byte) 0xf1, 39, 66, 0};
        byte[] data = new byte[head.length + 67];
        System.arraycopy(head, 0, data, 0, head.length);
        for (int k = 0; k < 32; k++) {
            data[head.length + 2 * k] = (byte) 255;
        }
        data[head.length + 64] = (byte) (128 + 4096 - 32 * 127);
        data[data.length - 1] = 1;
        Constructor<?> make = Game.loader.loadClass("BitmapFont").getDeclaredConstructor(byte[].class, int.class);
        make.setAccessible(true);
        Object sprite = make.newInstance(data, 0);
        Method cache = sprite.getClass().getMethod("cacheFrames", int.class, int.class, int.class, int.class);
        cache.setAccessible(true);
        cache.invoke(sprite, 0, 0, -1, -1);
        Object image = ((Object[][][]) Game.field(sprite, "imageCache").get(sprite))[0][0][0];
        assertEquals(64, Game.loader.loadClass("javax.microedition.lcdui.Image").getMethod("getHeight").invoke(image));
    }
}
