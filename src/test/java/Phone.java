import java.io.InputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * The phone in tests: a MicroEmulator device with no window and record stores in memory (kept
 * across MIDlet restarts in one test), and the game's canvas driven a frame at a time, as its run
 * loop drives it, with a frame every 66 ms of game time.
 */
public class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static Graphics g;
    static Game game;
    private static RecordStoreManager stores;

    /**
     * Each call builds a new device but keeps the record store while a MicroEmulator is set;
     * runChild clears it per test, so saves survive a reboot only within one test.
     */
    static void device() {
        final DeviceDisplay display = new J2SEDeviceDisplay(null);
        final FontManager fonts = new J2SEFontManager();
        final InputMethod input = new J2SEInputMethod();
        J2SEDevice device = new J2SEDevice();
        device.init(new EmulatorContext() {
            public DisplayComponent getDisplayComponent() { return null; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return Phone.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        });
        DeviceFactory.setDevice(device);
        if (MIDletBridge.getMicroEmulator() == null) {
            stores = new MemoryRecordStoreManager();
            MIDletBridge.setMicroEmulator(new MicroEmulator() {
                public RecordStoreManager getRecordStoreManager() { return stores; }
                public Launcher getLauncher() { return null; }
                public String getAppProperty(String key) { return null; }
                public InputStream getResourceAsStream(String name) { return null; }
                public void notifyDestroyed(MIDletContext context) { }
                public void destroyMIDletContext(MIDletContext context) { }
                public int checkPermission(String permission) { return 1; }
                public boolean platformRequest(String url) { return false; }
            });
        }
        // The canvas paints each frame into this 240 by 320 off-screen image.
        g = Image.createImage(240, 320).getGraphics();
    }

    // Starts the MIDlet's canvas and runs it to the sound prompt, in at most 300 frames.
    static void boot() throws Exception {
        device();
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        GLoftMMN midlet = new GLoftMMN();
        game = new Game();
        GLoftMMN.game = game;
        set(game, "busy", Boolean.TRUE);
        // State 3 is the sound prompt; the assert fails the test if 300 frames never reach it.
        for (int i = 0; i < 300 && Game.state != 3; i++) {
            frame();
        }
        org.junit.Assert.assertEquals(3, Game.state);
    }

    static void set(Object on, String name, Object value) throws Exception {
        Field f = Game.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(on, value);
    }

    static void frame() throws Exception {
        set(null, "lastStamp", Long.valueOf(System.currentTimeMillis() - 66));
        game.paint(g);
    }

    static void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    // A key pressed for one frame and released, then a frame to take the release in.
    static void press(int... keys) throws Exception {
        for (int key : keys) {
            game.keyPressed(key);
            frame();
            game.keyReleased(key);
            frames(2);
        }
    }

    // From the sound prompt to the main menu.
    static void toMenu() throws Exception {
        press(SOFT_RIGHT, FIRE);
        frames(2);
    }

    // Picks row n of the menu on screen.
    static void choose(int row) throws Exception {
        for (int i = 0; i < row; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    // Runs frames until the game is in that state and play mode (-2: any mode), past any
    // scripted sequence, at most 300.
    static void until(int state, int mode) throws Exception {
        // Otherwise the mode must match with no switch pending and introState not 1, the scripted
        // sequence.
        for (int i = 0; i < 300 && (Game.state != state || mode != -2 && (Game.mode != mode || Game.nextMode != -1 || Game.introState == 1)); i++) {
            frame();
        }
    }

    // Dismisses the messages on screen.
    static void readMessages() throws Exception {
        frames(6);
        // Six frames let the first message show; then FIRE until the queue is empty and mode 17 is
        // gone, at most 30 presses.
        for (int i = 0; i < 30 && (Unit.messageQueue.size() > 0 || Game.mode == 17); i++) {
            press(FIRE);
            frames(4);
        }
    }

    // A new game with the look as it comes, from boot to the first location, messages read.
    static void newGame() throws Exception {
        boot();
        toMenu();
        startNewGame();
        intro();
        readMessages();
    }

    // From the main menu through the character's creation and the intro choice, into the intro.
    static void startNewGame() throws Exception {
        choose(0);
        // Waits for state 17 before the creation keys, and for play mode 67 before FIRE, DOWN,
        // FIRE.
        until(17, -2);
        frames(2);
        press(SOFT_LEFT, LEFT, FIRE);
        until(8, 67);
        press(FIRE, DOWN, FIRE);
    }

    // Holds a key for n frames.
    static void hold(int key, int n) throws Exception {
        game.keyPressed(key);
        frames(n);
        game.keyReleased(key);
        frames(2);
    }

    // From the intro choice through the intro's place, its messages read, to the first location.
    static void intro() throws Exception {
        // FIRE dismisses messages in mode 17 on the way; location 1 is home, the first location.
        for (int i = 0; i < 300 && Game.location != 1; i++) {
            if (Game.mode == 17) {
                press(FIRE);
            } else {
                frame();
            }
        }
        until(8, 0);
    }
}
