import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.FileRecordStoreManager;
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
 * Runs GameMidlet inside MicroEmulator 2.0.4 in the test JVM, without a window
 * (the set-up of org.microemu.app.Headless). Each start loads the game's classes
 * anew through MicroEmulator's MIDlet class loader, so GameScreen's statics start
 * fresh; read them with get(). Key codes are those of MicroEmulator's default device.
 */
public class Emulator {
    /**
     * The same codes MakeData's keyCode writes into the key table.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5,
            SOFT1 = -6, SOFT2 = -7, CLEAR = -8, STAR = '*', POUND = '#'; // digits: '0'..'9'

    static {
        // Static initializers run in order, so the property is set before the fields below are
        // created.
        System.setProperty("java.awt.headless", "true");
    }

    private static final NoUiDisplayComponent screen = new NoUiDisplayComponent();
    private static final EmulatorContext context = new EmulatorContext() {
        private final InputMethod inputMethod = new J2SEInputMethod();
        private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        private final FontManager fontManager = new J2SEFontManager();
        public DisplayComponent getDisplayComponent() { return screen; }
        public InputMethod getDeviceInputMethod() { return inputMethod; }
        public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
        public FontManager getDeviceFontManager() { return fontManager; }
        // Resources come through the MIDlet's class, so its class loader finds them.
        public InputStream getResourceAsStream(String name) {
            return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
        }
        public boolean platformRequest(String url) { return false; }
    };
    private static Common common;
    private static MIDlet midlet;
    private static Thread game;

    /** Starts GameMidlet (startApp) with the properties of droplitz.jad; record stores go to rmsDir. */
    public static MIDlet start(final File rmsDir) {
        // Made once and reused; the record store folder is replaced on every start.
        if (common == null) common = new Common(context);
        common.setRecordStoreManager(new FileRecordStoreManager() {
            protected File getSuiteFolder() { return rmsDir; }
        });
        common.initParams(new ArrayList<String>(Arrays.asList(
                "GameMidlet", "--propertiesjad", new File("droplitz.jad").getAbsolutePath())),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
        common.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        if (midlet == null || !midlet.getClass().getName().equals("GameMidlet")) {
            throw new IllegalStateException("GameMidlet did not start (see MicroEmulator's log)");
        }
        try {
            // Kept for stop(), which joins it after the MIDlet has ended.
            game = (Thread) get("gameThread");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return midlet;
    }

    public static void press(int keyCode) { display().keyPressed(keyCode); }

    public static void release(int keyCode) { display().keyReleased(keyCode); }

    /** Press, then release. */
    public static void key(int keyCode) { press(keyCode); release(keyCode); }

    public static void sleep(long ms) throws InterruptedException { Thread.sleep(ms); }

    /** Waits until the canvas has handled every key event and repaint queued so far (or the MIDlet ended). */
    public static void sync() throws InterruptedException {
        if (destroyed()) return;
        final CountDownLatch done = new CountDownLatch(1);
        try {
            Display.getDisplay(midlet).callSerially(new Runnable() {
                public void run() { done.countDown(); }
            });
        } catch (NullPointerException e) { // the MIDlet ended meanwhile
            // Rethrown unless the MIDlet has ended.
            if (destroyed()) return;
            throw e;
        }
        // 100 waits of 50 ms: after about 5 s the event thread counts as stuck.
        for (int i = 0; !done.await(50, TimeUnit.MILLISECONDS); i++) {
            if (destroyed()) return;
            if (i == 100) throw new IllegalStateException("event thread stuck");
        }
    }

    /** True once the MIDlet has ended (notifyDestroyed or stop()). */
    public static boolean destroyed() {
        return MIDletBridge.getMIDletContext(midlet) == null;
    }

    /** Value of a (private) static field of the running game's GameScreen class. */
    public static Object get(String field) throws Exception {
        // Each start has its own GameScreen class, which only the MIDlet's class loader gives.
        Field f = midlet.getClass().getClassLoader().loadClass("GameScreen").getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    /** The whole screen (176x220 in full-screen mode) as the canvas paints it now. */
    public static BufferedImage screen() throws InterruptedException {
        // Repaint and sync first so the image holds every queued paint; the copy does not change
        // with later paints.
        display().repaint();
        sync();
        java.awt.Image img = ((J2SEMutableImage) screen.getDisplayImage()).getImage();
        BufferedImage copy = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_RGB);
        Graphics g = copy.getGraphics();
        g.drawImage(img, 0, 0, null);
        g.dispose();
        return copy;
    }

    /**
     * Stops the game as MicroEmulator closes a MIDlet: destroyApp(true) unless it has ended already,
     * then waits for the game thread; a thread still blocked (e.g. in serviceRepaints, whose event
     * queue is gone, or in waitForFrame spinning on paintReady, while a round still loads) is interrupted
     * and let past its paint wait, as often as it blocks again, as MicroEmulator does after its 5 s grace period.
     */
    public static void stop() throws Exception {
        if (midlet == null) return;
        if (!destroyed()) MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        // 500 ms for a clean exit before forcing one.
        game.join(500);
        Field paintReady = midlet.getClass().getClassLoader().loadClass("GameScreen").getDeclaredField("paintReady");
        paintReady.setAccessible(true);
        for (long end = System.currentTimeMillis() + 10000; game.isAlive() && System.currentTimeMillis() < end; game.join(20)) {
            // Set before each interrupt, since the thread may block on its next paint wait again.
            paintReady.set(null, Boolean.TRUE);
            game.interrupt();
        }
        // After 10 s the stack trace shows where it hangs.
        if (game.isAlive()) throw new IllegalStateException("game thread did not end: " + Arrays.toString(game.getStackTrace()));
        // A second stop() then does nothing.
        midlet = null;
    }

    /** An empty folder target/rms/NAME for a test's record stores. */
    public static File rms(String name) {
        File dir = new File("target/rms/" + name);
        dir.mkdirs();
        // Only files directly inside are deleted; a non-empty subfolder stays.
        for (File f : dir.listFiles()) f.delete();
        return dir;
    }

    /** Calls a (private) static method of the running game's GameScreen (ints, booleans and Strings as arguments). */
    public static Object call(String method, Object... args) throws Exception {
        for (java.lang.reflect.Method m : midlet.getClass().getClassLoader().loadClass("GameScreen").getDeclaredMethods()) {
            // The first method with this name and argument count is called; overloads of equal
            // arity are not told apart.
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                try { // a method handle: Method.invoke's generated accessor (after 15 calls) cannot load in the MIDlet class loader
                    return java.lang.invoke.MethodHandles.lookup().unreflect(m).invokeWithArguments(args);
                } catch (Exception | Error e) {
                    throw e;
                } catch (Throwable t) {
                    throw new RuntimeException(t);
                }
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** The menu screen on top of the game's screen stack (-1 when none). */
    public static int menu() throws Exception {
        int top = (Integer) get("menuTop");
        // -1 also before the session has started, whatever menuTop holds.
        return top >= 0 && (Boolean) get("sessionStarted") ? ((int[]) get("menuStack"))[top] : -1;
    }

    /** The menu item stored on the focused node (-1 when the focus is on no item, or on no node while a menu is built). */
    public static int focusedItem() throws Exception {
        Object node = get("focusedNode");
        return (Boolean) call("hasNode", node) ? (Integer) call("getSecondary", node, 1) : -1;
    }

    /** Byte k of the options record ("ropt") as the game holds it. */
    public static int option(int k) throws Exception {
        // The byte is signed, so values above 127 come back negative.
        return ((byte[]) get("flags"))[k];
    }

    /**
     * Starts the game with its record stores in rmsDir, answers the start-up sound question (left soft key = Yes,
     * right = No) and leaves the title for the main menu.
     */
    public static void boot(File rmsDir, boolean sound) throws Exception {
        start(rmsDir);
        answer(sound ? SOFT1 : SOFT2);
        waitFor("menuInitialized", Boolean.TRUE, 10000); // the title takes keys
        keys(SOFT1);
        waitFor("onTitleScreen", Boolean.FALSE, 10000);
        // Up to 10 s for menu 0 with item 1 focused.
        for (long end = System.currentTimeMillis() + 10000; menu() != 0 || focusedItem() != 1; sleep(20)) { // the main menu is built
            if (System.currentTimeMillis() > end) throw new AssertionError("no main menu: menu " + menu());
        }
    }

    /** Once a menu takes keys, moves the focus down to the menu item and selects it. */
    public static void pick(int item) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; focusedItem() == -1; sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no menu takes keys: menu " + menu());
        }
        // At most 12 steps down; the focus is checked again after.
        for (int i = 0; i < 12 && focusedItem() != item; i++) keys(DOWN);
        if (focusedItem() != item) throw new AssertionError("menu " + menu() + ": focus on " + focusedItem() + ", not " + item);
        keys(SELECT);
    }

    /** Answers the open Yes/No box (SOFT1 Yes, SOFT2 No) once it takes keys, and waits until it has closed or the game ended. */
    public static void answer(int key) throws Exception {
        waitFor("confirmOpen", Boolean.TRUE, 10000);
        // All four waits must pass, in this order, before the key is sent.
        frames(2); // the frame that opened the box has ended
        waitFor("dialogShown", Boolean.FALSE, 10000); // the box takes keys once the loop has passed processEvents
        waitFor("titleDone", Boolean.FALSE, 10000); // and once its paint has cleared showNotify's "leave the title" flag
        keys(key);
        for (long end = System.currentTimeMillis() + 10000; !destroyed() && (Boolean) get("confirmOpen"); sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the box did not close");
        }
    }

    /** Waits until the game's static field has the value, or fails after ms. */
    public static void waitFor(String field, Object value, long ms) throws Exception {
        // equals compares boxed values, so pass the field's own type, e.g. Boolean.TRUE or an
        // Integer.
        for (long end = System.currentTimeMillis() + ms; !value.equals(get(field)); sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError(field + " is " + get(field) + ", not " + value);
        }
    }

    /** Waits until the round just picked has loaded: initLevel sets the "game in progress" mark (ropt[13]) last. */
    public static void begun() throws Exception {
        waitFor("gameRunning", Boolean.TRUE, 10000);
        // Up to 30 s after gameRunning for the round to load.
        for (long end = System.currentTimeMillis() + 30000; option(13) != 1; sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the round did not load");
        }
    }

    /** Pauses the round with the right soft key; the game thread leaves the round alone until resume(). */
    public static void pause() throws Exception {
        keys(SOFT2);
        waitFor("gameRunning", Boolean.FALSE, 10000);
        // Menu 2 is the pause menu.
        if (menu() != 2) throw new AssertionError("no pause menu: menu " + menu());
    }

    /** Resume: the pause menu's first item, focused when it opens. */
    public static void resume() throws Exception {
        keys(SELECT);
        waitFor("gameRunning", Boolean.TRUE, 10000);
    }

    /** Lays a tile (type, rotation) in a cell, as setupGrid does. */
    private static void lay(int index, int type, int rotation) throws Exception {
        Object tile = ((Object[]) get("actors"))[index];
        // type*18 + rotation*3 is the step-0 entry of the /b0 sprite table; e.g. type 2, rotation
        // 4 gives 48.
        for (String[] f : new String[][] {{"type", "" + type}, {"rotation", "" + rotation}, {"frame", "" + (type * 18 + rotation * 3)}}) {
            Field field = tile.getClass().getDeclaredField(f[0]);
            field.setAccessible(true);
            field.setInt(tile, Integer.parseInt(f[1]));
        }
    }

    /**
     * Before play begins (nothing links, no drop falls), pauses the round and lays a board while the game thread
     * leaves it alone: upright straight pipes, which link no dropper to an exit, but the {cell, type, rotation} given.
     * The first points' banner counts as given, so no mode message follows them and stops the round.
     */
    public static void layBoard(int... tiles) throws Exception {
        pause();
        if ((Integer) get("gamePhase") >= 7) throw new AssertionError("play began before the board was laid");
        // Cells 5..24: rows 1..4 of five columns.
        for (int i = 5; i < 25; i++) lay(i, 0, 0);
        for (int i = 0; i < tiles.length; i += 3) lay(tiles[i], tiles[i + 1], tiles[i + 2]);
        // Set directly on the player object, so no banner follows the first points.
        Field banner = get("player").getClass().getDeclaredField("bonusAwarded");
        banner.setAccessible(true);
        banner.setBoolean(get("player"), true);
        resume();
    }

    /** A call interrupts the game: the phone hides the canvas (hideNotify) and shows it again (showNotify). */
    public static void interrupt() throws Exception {
        final Object canvas = display().getCurrent();
        // Runs on the event thread, where these calls arrive on a device.
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                try {
                    canvas.getClass().getMethod("hideNotify").invoke(canvas);
                    canvas.getClass().getMethod("showNotify").invoke(canvas);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        sync();
    }

    /**
     * Presses keys one after another, each once the game has handled the one before: the canvas has queued it,
     * the game thread has taken its key queue (processKeyQueue empties it) and has begun two more frames.
     */
    public static void keys(int... codes) throws Exception {
        for (int code : codes) {
            key(code);
            sync();
            // Up to 20 s for the game thread to empty its key queue.
            for (long end = System.currentTimeMillis() + 20000; !destroyed() && (Integer) get("queuedKeyCount") > 0; sleep(5)) {
                if (System.currentTimeMillis() > end) throw new AssertionError("the game did not take the key " + code);
            }
            frames(2);
        }
    }

    /** Waits until the game thread has begun n more frames (its frame count has changed n times), or the game ended. */
    public static void frames(int n) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // A change seen between 5 ms polls may span more than one frame, so at least n frames
        // pass.
        for (int frame = (Integer) get("timer"), changes = 0; changes < n && !destroyed(); sleep(5)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the game thread begins no frame");
            int now = (Integer) get("timer");
            if (now != frame) changes++;
            frame = now;
        }
    }

    private static DisplayAccess display() {
        // Looked up each call, for the MIDlet now running.
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }
}
