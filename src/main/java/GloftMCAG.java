import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Entry point MIDlet.
 * 
 * <p>This MIDlet is responsible for:</p>
 * <ul>
 *   <li>Creating the main game canvas</li>
 *   <li>Setting the current display</li>
 *   <li>Starting the game thread</li>
 *   <li>Handling app lifecycle (start, pause, destroy)</li>
 * </ul>
 * 
 * @see AssetPak
 */
public final class GloftMCAG extends MIDlet {

    /** Reference to this MIDlet instance for global access */
    public static GloftMCAG instance;
    
    /** The main game canvas */
    public static AssetPak game = null;
    
    /** Reference to the display manager for this MIDlet */
    public static Display display = null;
    
    public static final long _id = -1L;

    /**
     * Constructor - stores a reference to this MIDlet instance.
     * Called by the MIDP runtime when the MIDlet is loaded.
     */
    public GloftMCAG() {
        instance = this;
    }

    /**
     * Called when the MIDlet is started or resumed.
     * On first start, creates the game canvas and starts the game thread.
     * On resume from pause, calls the canvas resume() method.
     */
    public void startApp() {
        // startApp also runs on every resume, so the display is fetched only once and then reused.
        if (display == null) {
            display = Display.getDisplay(this);
        }
        // A null game marks the first start. A resume must not build a second canvas or start a
        // second game thread.
        if (game == null) {
            game = new AssetPak();
            // The canvas is made current before its thread starts running.
            display.setCurrent(game);
            // Start the game logic thread
            Thread gameThread = new Thread(game);
            gameThread.start();
        } else {
            game.resume();
        }
    }

    /**
     * Called when the MIDlet is paused.
     * Notifies the canvas that the MIDlet is paused.
     */
    public void pauseApp() {
        game.pause();
    }

    /**
     * Called when the MIDlet is being destroyed.
     * Notifies the canvas, then the application manager.
     * 
     * @param unconditional true if destruction is mandatory, false if voluntary
     */
    public void destroyApp(boolean unconditional) {
        if (game != null) {
            game.onIdle();
        }
        // The runtime is told the MIDlet is destroyed even when no canvas was ever created.
        notifyDestroyed();
    }
}
