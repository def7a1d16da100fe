/*
 * Runs the MIDlet lifecycle and holds the MIDlet, its Display and one GameEngine in static fields:
 * the first start builds and starts the engine, later starts show and resume it, and pause and
 * destroy go to it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftMASS extends MIDlet
{
    public static GloftMASS instance;
    public static GameEngine game = null;
    public static Display display = null;
    
    public GloftMASS()
    {
        System.gc();
        GloftMASS.instance = this;
    }
    
    public final void startApp() {
        if (GloftMASS.display == null) {
            GloftMASS.display = Display.getDisplay(this);
        }
        // A null game means first launch, so a later startApp after pauseApp takes the resume
        // branch.
        if (GloftMASS.game == null) {
            GloftMASS.game = new GameEngine();
            GameEngine.start();
        }
        else {
            GloftMASS.display.setCurrent(GloftMASS.game);
            GameEngine.resumeApp();
        }
    }
    
    public final void pauseApp() {
        if (GloftMASS.game != null) {
            GameEngine.pauseApp();
        }
    }
    
    public final void destroyApp(final boolean unconditional) {
        if (GloftMASS.game != null) {
            // Clearing game before notifyDestroyed means pauseApp no longer calls into the engine.
            GloftMASS.game = null;
        }
        this.notifyDestroyed();
    }
}
