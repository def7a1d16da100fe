/*
 * Opens help, menu 4, and turns its four pages with the arrows, which wrap, checking at each step
 * the page index and that the font laid out text 71 plus page to its end; the right soft key
 * returns to menu 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuHelpTest {
    @Test
    public void helpPagesThroughItsFourTextsWithTheArrows() throws Exception {
        Game.toMainMenu(false);
        Game.select(6);
        Game.press(Game.FIRE);
        assertEquals(4, Game.num("menuId"));
        // the page counter shows stateBytes[1] + 1 + menuPage of 4
        assertEquals(0, ((byte[]) Game.get("GameEngine", "stateBytes"))[1]);
        assertPage(0);
        Game.press(Game.RIGHT);
        assertPage(1);
        Game.press(Game.LEFT);
        Game.press(Game.LEFT);
        // Two lefts from page 1 pass page 0 and wrap to page 3.
        assertPage(3);
        Game.press(Game.RIGHT);
        assertPage(0);
        Game.press(Game.SOFT_RIGHT);
        assertEquals(2, Game.num("menuId"));
    }

    /** The page number, and the drawn text is that page's, 71 + page (the four differ in length). */
    private static void assertPage(int page) throws Exception {
        assertEquals(page, Game.num("menuPage"));
        String text = (String) Game.call("GameEngine", "getString", new Class[] {byte[].class, int.class},
                new Object[] {Game.get("GameEngine", "menuText"), new Integer(71 + page)});
        int lines = ((Number) Game.get("BitmapFont", "lineCount")).intValue();
        // The last line's break offset is where the laid-out text ends, so it equals the full
        // text's length.
        assertEquals(text.length(), ((int[]) Game.get("BitmapFont", "lineBreaks"))[lines - 1]);
    }
}
