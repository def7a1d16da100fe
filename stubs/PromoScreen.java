/*
 * Stand-in for the maker's cross-promotion (ad) module, which is not part of this program. It
 * says a promotion is there, so the main menu offers its item and screen 7 runs, and it shows
 * only the text it was given; select or back closes it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

final class PromoScreen {
    static Canvas canvas;
    static int width;
    static int height;
    static String text = "";

    static void init(MIDlet midlet, Canvas c, int w, int h) {
        canvas = c;
        width = w;
        height = h;
    }

    static boolean isAvailable() {
        return true;
    }

    static int getVariant() {
        return 0;
    }

    static void setText(String s, int mode) {
        text = s;
    }

    /**
     * Returns true when the screen is done: on select (25) or back (26).
     */
    static boolean handleKey(int code) {
        return code == 25 || code == 26;
    }

    static void paint(Graphics g) {
        g.setClip(0, 0, width, height);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setColor(0xffffff);
        g.drawString(text, width / 2, height / 2, Graphics.TOP | Graphics.HCENTER);
    }
}
