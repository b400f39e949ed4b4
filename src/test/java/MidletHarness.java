import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.JadProperties;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * In-process, display-less MicroEmulator host for JUnit tests
 * (same setup as org.microemu.app.Headless, but MIDlet classes come from the
 * test classpath and the MIDlet instance is created by the test).
 */
public final class MidletHarness {

    /** Key codes MicroEmulator's default/resizable device delivers to Canvas.keyPressed. */
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5,
            UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    /** Common subclass: lets us set the JAD and intercept notifyDestroyed. */
    static final class TestCommon extends Common {
        volatile boolean destroyedNotified;
        TestCommon(EmulatorContext ctx) { super(ctx); }
        void setJad(JadProperties p) { this.jad = p; }
        public void notifyDestroyed(MIDletContext ctx) {
            // Default would destroyApp() and then start the built-in Launcher MIDlet
            // (or System.exit with --quit). In tests just record it.
            destroyedNotified = true;
        }
    }

    private static TestCommon common;
    private static NoUiDisplayComponent displayComponent;

    private MidletHarness() {}

    /** Boot the emulator once per JVM. jad may be null. */
    public static synchronized void boot(InputStream jad, int width, int height) throws IOException {
        if (common == null) {
            System.setProperty("java.awt.headless", "true");
            displayComponent = new NoUiDisplayComponent();
            EmulatorContext ctx = new EmulatorContext() {
                private final InputMethod inputMethod = new J2SEInputMethod();
                private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                private final FontManager fontManager = new J2SEFontManager();
                public DisplayComponent getDisplayComponent() { return displayComponent; }
                public InputMethod getDeviceInputMethod() { return inputMethod; }
                public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
                public FontManager getDeviceFontManager() { return fontManager; }
                public InputStream getResourceAsStream(String name) {
                    return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
                }
                public boolean platformRequest(String url) { return false; }
            };
            common = new TestCommon(ctx);
            List<String> params = new ArrayList<String>(Arrays.asList(
                    "--rms", "memory",
                    "--resizableDevice", String.valueOf(width), String.valueOf(height)));
            common.initParams(params,
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                    J2SEDevice.class);
        }
        JadProperties props = new JadProperties();
        if (jad != null) {
            try { props.read(jad); } finally { jad.close(); }
        }
        common.setJad(props);
        Launcher.setSuiteName(props.getSuiteName()); // used as RMS folder name by FileRecordStoreManager
        common.setRecordStoreManager(new MemoryRecordStoreManager()); // fresh, empty RMS
        common.destroyedNotified = false;
    }

    /** Create and start a MIDlet the way Common.startMidlet does. */
    public static <T extends MIDlet> T start(Class<T> midletClass) throws Exception {
        MIDletContext context = new MIDletContext();
        MIDletBridge.setThreadMIDletContext(context);
        try {
            MIDletBridge.getRecordStoreManager().init(MIDletBridge.getMicroEmulator());
            T midlet = midletClass.newInstance();          // MIDlet() registers itself in 'context'
            context.getMIDletAccess().startApp();          // sets current MIDlet, calls startApp()
            sync();                                        // let Display.setCurrent() etc. happen
            return midlet;
        } finally {
            MIDletBridge.setThreadMIDletContext(null);
        }
    }

    public static void destroy(MIDlet midlet) throws Exception {
        MIDletAccess ma = MIDletBridge.getMIDletAccess(midlet);
        if (ma != null) ma.destroyApp(true);
    }

    public static boolean notifyDestroyedCalled() { return common.destroyedNotified; }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Displayable current() { return display().getCurrent(); }

    /** Deliver a key press+release to the current Displayable and wait until handled. */
    public static void key(int keyCode) throws InterruptedException {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        sync();
        // The next frame reads the key: wait for the game loop to pass it (it may be busy, for
        // example creating a sound's player, or stopped while paused).
        int tick = AppTHQpuqu.tickCount;
        for (int wait = 0; wait < 40 && AppTHQpuqu.tickCount < tick + 2; wait++) {
            Thread.sleep(25);
        }
    }

    /** Run r on MicroEmulator's "event-thread" (where paint/key/showNotify run) and wait for it. */
    public static void runOnEventThread(final Runnable r) throws InterruptedException {
        final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        display().getDisplay().callSerially(new Runnable() {
            public void run() { try { r.run(); } finally { done.countDown(); } }
        });
        if (!done.await(10, java.util.concurrent.TimeUnit.SECONDS)) {
            throw new IllegalStateException("MicroEmulator event thread did not respond");
        }
    }

    /** Wait until all events queued so far (setCurrent, keys, repaints) are processed. */
    public static void sync() throws InterruptedException {
        runOnEventThread(new Runnable() { public void run() {} });
    }

    /** Repaint synchronously into the off-screen device image and return a copy. */
    public static BufferedImage screenshot() throws InterruptedException {
        final DeviceDisplay dd = DeviceFactory.getDevice().getDeviceDisplay();
        runOnEventThread(new Runnable() {
            public void run() { displayComponent.repaintRequest(0, 0, dd.getFullWidth(), dd.getFullHeight()); }
        });
        J2SEMutableImage img = (J2SEMutableImage) displayComponent.getDisplayImage();
        BufferedImage src = (BufferedImage) img.getImage();
        BufferedImage copy = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(src, 0, 0, null);
        return copy;
    }

    /** Presses a key the given number of times, letting the game's next frame read each press. */
    public static void press(int keyCode, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            key(keyCode);
            Thread.sleep(150);
        }
    }

    /** Waits up to 15 s for the game to open a screen, and checks that it did. */
    public static void waitFor(int screen) throws InterruptedException {
        for (int wait = 0; wait < 300 && AppTHQpuqu.currentScreen != screen; wait++) {
            Thread.sleep(50);
        }
        org.junit.Assert.assertEquals(screen, AppTHQpuqu.currentScreen);
    }

    /** Boots with the shipped descriptor, English chosen in an earlier run, and starts the game. */
    public static AppTHQpuqu startGame() throws Exception {
        boot(new FileInputStream("AppTHQpuqu.jad"), 176, 208);
        RecordStore store = RecordStore.openRecordStore("puqula", true);
        store.addRecord(new byte[] { 0 }, 0, 1);
        store.closeRecordStore();
        return start(AppTHQpuqu.class);
    }

    /** Lets the splash count as shown and waits for the loader and loading screen to open screen. */
    public static void skipSplashUntil(int screen) throws InterruptedException {
        AppTHQpuqu.timeStart -= 12000;
        for (int wait = 0; wait < 150 && AppTHQpuqu.currentScreen != screen; wait++) {
            Thread.sleep(100);
        }
    }

    /** Makes a new class 2 hero of the given level with its class's stats, as the hero's choice does. */
    public static void newHero(int level) {
        synchronized (AppTHQpuqu.lock) {
            AppTHQpuqu.openLinks = new byte[4][3];
            AppTHQpuqu.newPlayerState();
            AppTHQpuqu.player.init("Ayla", (byte) 2, true, (byte) level);
            AppTHQpuqu.resetHeroStats();
        }
    }

    /**
     * Makes a level 7 hero and loads a battle without hints (gameMode 1) against a level 3 bandit
     * (kind 4); the class's stat 5 lets the hero open it (action 54).
     */
    public static void startBattle() {
        newHero(7);
        synchronized (AppTHQpuqu.lock) {
            AppTHQpuqu.setUpEnemy((byte) 4, (byte) 3, false);
            AppTHQpuqu.gameMode = 1;
            AppTHQpuqu.navigate(42);
        }
    }

    /** Saves the hero as a game in play and loads it, so that Continue opens the map with it. */
    public static void saveGame() {
        synchronized (AppTHQpuqu.lock) {
            AppTHQpuqu.hasHero = true;
            AppTHQpuqu.saveRecord("puqugf");
            AppTHQpuqu.loadRecord("puqugf");
        }
    }

    /**
     * Starts the game with a saved level 1 hero who has visited places 0 and 1 and knows the given
     * spells, and continues it to the map, whose keys are read once it has settled.
     */
    public static AppTHQpuqu continueWithHero(long spells) throws Exception {
        AppTHQpuqu midlet = startGame();
        skipSplashUntil(4);
        newHero(1);
        AppTHQpuqu.player.visitedLocations = 3;
        AppTHQpuqu.player.spellBook = spells;
        saveGame();
        pressOnMap(SOFT_LEFT, 1);
        for (int row = 0; row < 9 && AppTHQpuqu.getMenuItem(AppTHQpuqu.getCurrentChoice()) != 29; row++) {
            pressOnMap(DOWN, 1);
        }
        pressOnMap(FIRE, 1);
        waitFor(16);
        Thread.sleep(1500);
        return midlet;
    }

    /** Presses a key the given number of times on the map, which reads a key only every few frames. */
    public static void pressOnMap(int keyCode, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            key(keyCode);
            Thread.sleep(450);
        }
    }

    /** Reads a waiting hint (screen 78) or the battle's rewards (80) by their OK. */
    public static void readOk() {
        synchronized (AppTHQpuqu.lock) {
            if (AppTHQpuqu.currentScreen == 78 || AppTHQpuqu.currentScreen == 80) {
                AppTHQpuqu.runCommand(0);
            }
        }
    }

    /**
     * Waits up to 60 s for the hero's turn on the board, reading what waits behind OK, then lets
     * change alter the battle and ends the move (route 148) under the game's lock; false if the
     * turn did not come.
     */
    public static boolean endHeroMove(Runnable change) throws InterruptedException {
        for (int wait = 0; wait < 600; wait++, Thread.sleep(100)) {
            readOk();
            synchronized (AppTHQpuqu.lock) {
                if (AppTHQpuqu.currentScreen == 60 && AppTHQpuqu.turnState == 0) {
                    change.run();
                    AppTHQpuqu.navigate(148);
                    return true;
                }
            }
        }
        return false;
    }

    /** Reads what waits behind OK until the game opens screen, for up to 30 s, and checks that it did. */
    public static void readOkUntil(int screen) throws InterruptedException {
        for (int wait = 0; wait < 300 && AppTHQpuqu.currentScreen != screen; wait++, Thread.sleep(100)) {
            readOk();
        }
        org.junit.Assert.assertEquals(screen, AppTHQpuqu.currentScreen);
    }
}
