import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts GloftMCAG headless in MicroEmulator, through its own instrumenting class loader, with the
 * JAD of the project; presses keys and reads the game's static fields. One per test JVM.
 */
public final class Emulator {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    public final List<String> platformRequests = new ArrayList<String>();
    private final NoUiDisplayComponent display = new NoUiDisplayComponent();
    public MIDlet midlet;
    private Common common;

    public static Emulator start() throws Exception {
        Emulator e = new Emulator();
        e.launch();
        return e;
    }

    private void launch() throws Exception {
        // Set before any AWT class is touched, so the device and fonts come up without a display.
        System.setProperty("java.awt.headless", "true");
        EmulatorContext ctx = new EmulatorContext() {
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return display;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                // Resolves through the MIDlet's class, so the generated .pak files are read from
                // the game's class loader.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                platformRequests.add(url);
                // In MIDP, false means the MIDlet need not exit, so the game keeps running and the
                // URL is only recorded.
                return false;
            }
        };
        common = new Common(ctx);
        // Record stores live in memory: restart() keeps them, and a new JVM starts with none.
        List<String> params = new ArrayList<String>(Arrays.asList("--rms", "memory", "--resizableDevice", "240", "320",
                "GloftMCAG", "--propertiesjad", new File("src/main/jad/GloftMCAG.jad").getAbsolutePath()));
        common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
        common.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    /** Ends the game through its own exit (state -1) and starts it again, record stores kept. */
    public void restart() throws Exception {
        set("AssetPak", "state", Byte.valueOf((byte) -1));
        // Gives the game's loop 500 ms to see state -1 and stop before a new instance starts.
        Thread.sleep(500);
        common.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    public void set(String cls, String field, Object value) throws Exception {
        // The MIDlet's class loader holds its own copies of the game classes, so statics must be
        // reached through it. A byte field needs a Byte value, not an Integer.
        midlet.getClass().getClassLoader().loadClass(cls).getField(field).set(null, value);
    }

    /** Presses and releases a key, then lets the game run the given number of frames. */
    public void key(int code, int frames) throws InterruptedException {
        press(code);
        // Held for 150 ms so the game sees the press. Each frame then counts as 70 ms, so
        // key(FIRE, 6) takes 570 ms.
        Thread.sleep(150);
        release(code);
        Thread.sleep(70L * frames);
    }

    public void press(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
    }

    public void release(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
    }

    public void key(int code) throws InterruptedException {
        key(code, 3);
    }

    /** Reads a static field of a game class as the MIDlet's class loader sees it. */
    public Object get(String cls, String field) throws Exception {
        return midlet.getClass().getClassLoader().loadClass(cls).getField(field).get(null);
    }

    /** Reads any field of an object of the game. */
    public static Object field(Object o, String name) throws Exception {
        // getDeclaredField finds only fields declared in the object's own class, not inherited
        // ones.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Reads a field of the game canvas (GloftMCAG.game), static or not. */
    public Object canvas(String field) throws Exception {
        Object game = get("GloftMCAG", "game");
        // getField reaches only public fields, static or instance.
        return game.getClass().getField(field).get(game);
    }

    /** From the main menu, moves the cursor down to item 1..10 and selects it. */
    public void menu(int item) throws Exception {
        Thread.sleep(300);
        // At most 10 presses; if the item is not reached, FIRE is pressed anyway.
        for (int i = 0; i < 10 && ((Integer) canvas("cursor")) + ((Integer) canvas("cursorOffset")) != item; i++) {
            key(DOWN, 1);
        }
        key(FIRE, 6);
    }

    /** Answers the sound question (row 0 yes, 1 no), passes the title and waits for the main menu. */
    public boolean toMenu(boolean sound) throws Exception {
        if (!await(1, 20000)) {
            return false;
        }
        Thread.sleep(300);
        if (!sound) {
            // DOWN moves to row 1, which declines sound.
            key(DOWN, 1);
        }
        key(FIRE);
        // The result is not checked, so a time-out here still goes on to the next FIRE.
        await(65, 5000);
        Thread.sleep(300);
        key(FIRE);
        return await(6, 5000);
    }

    public int state() throws Exception {
        return ((Number) get("AssetPak", "state")).intValue();
    }

    /** Waits until the state is reached; false on time-out. */
    public boolean await(int state, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (state() == state) {
                return true;
            }
            // Polls every 20 ms; a state held for less time than that can be missed.
            Thread.sleep(20);
        }
        return false;
    }

    public BufferedImage screen() {
        return (BufferedImage) ((J2SEMutableImage) display.getDisplayImage()).getImage();
    }

    public void save(String name) throws Exception {
        new File("target").mkdirs();
        ImageIO.write(screen(), "png", new File("target/" + name + ".png"));
    }
}
