/*
 * Runs the game in MicroEmulator for tests. start launches Main headless, polls until the new
 * MIDlet shows a RaceGame, then waits for a menu (mode 60) or the info screen (mode 61). press
 * sends key events straight to the canvas and waits on its ticks counter until the game loop has
 * handled them; the menu and race helpers build on press and on mode, which is read by reflection.
 * get, set and call reach private fields and methods of RaceGame and BaseCanvas, so tests with a
 * stopped loop can step the game themselves.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet Main headless in MicroEmulator and presses keys on its canvas.
 */
class GameDriver {
    /**
     * -6 and -7 are the codes keyBit takes as soft keys; the others reach the game through
     * getGameAction.
     */
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;

    final Main midlet;
    final RaceGame game;
    final RecordStoreManager records;

    private GameDriver(Main midlet, RaceGame game, RecordStoreManager records) {
        this.midlet = midlet;
        this.game = game;
        this.records = records;
    }

    /**
     * Starts the MIDlet with an in-memory record store, or with the given one (a restart keeps
     * the store of the run before), and waits for the main menu or the storage warning.
     */
    static GameDriver start(RecordStoreManager records) throws Exception {
        // The MIDlet current before launch, so the wait below accepts only a new one.
        Object before = MIDletBridge.getCurrentMIDlet();
        // Uses a memory record store and the system class loader, so the casts to Main and
        // RaceGame below match the test's own classes.
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "Main"});
        Common emulator = (Common) MIDletBridge.getMicroEmulator();
        if (records != null) {
            // Replacing the manager keeps an earlier run's saved records for a restart.
            emulator.setRecordStoreManager(records);
        }
        Object midlet;
        long end = System.currentTimeMillis() + 5000;
        // Polls every 20 ms, for up to 5 s, until a new Main exists and its display shows the
        // RaceGame.
        while ((midlet = MIDletBridge.getCurrentMIDlet()) == before || !(midlet instanceof Main)
                || !(Display.getDisplay((Main) midlet).getCurrent() instanceof RaceGame)) {
            if (System.currentTimeMillis() > end) {
                fail("the MIDlet did not start");
            }
            Thread.sleep(20);
        }
        GameDriver driver = new GameDriver((Main) midlet,
                (RaceGame) Display.getDisplay((Main) midlet).getCurrent(), emulator.getRecordStoreManager());
        // Waits up to 12 s for the first menu or the info screen, and returns anyway when time
        // runs out.
        driver.waitFor(() -> driver.mode() == 60 || driver.mode() == 61, 12000);
        return driver;
    }

    static GameDriver start() throws Exception {
        return start(null);
    }

    /**
     * Starts the game, then stops its loop so that a test steps it.
     */
    static GameDriver startStopped() throws Exception {
        GameDriver driver = start();
        driver.stop();
        return driver;
    }

    /**
     * Stops the game as the MIDlet's end does, and waits for its thread to end.
     */
    void stop() throws Exception {
        // Read before destroyApp so the thread can still be joined after the stop; join waits at
        // most 2 s.
        Thread thread = (Thread) get("timerThread");
        midlet.destroyApp(true);
        if (thread != null) {
            thread.join(2000);
        }
    }

    /**
     * Presses and releases each key, then waits for two frames to start, so that the game has
     * handled it.
     */
    void press(int... keyCodes) throws Exception {
        for (int keyCode : keyCodes) {
            int ticks = (Integer) get("ticks");
            game.keyPressed(keyCode);
            game.keyReleased(keyCode);
            // Waiting for two more ticks rather than one makes sure a whole frame began after the
            // key was queued, since the first tick may come from a frame already running.
            waitFor(() -> (Integer) get("ticks") >= ticks + 2, 2000);
        }
    }

    void type(String keys) throws Exception {
        for (char key : keys.toCharArray()) {
            // Each character is its own key code; for example, '*' is 42, which keyBit maps to bit
            // 17.
            press(key);
        }
    }

    int mode() {
        return (Integer) get("mode");
    }

    void waitMode(int mode, long millis) throws Exception {
        waitFor(() -> mode() == mode, millis);
        assertEquals(mode, mode());
    }

    /**
     * Waits for a menu of the given type.
     */
    void waitMenu(int menuType) throws Exception {
        waitFor(() -> mode() == 60 && game.menuType == menuType, 3000);
        assertEquals(60, mode());
        assertEquals(menuType, game.menuType);
    }

    /**
     * Waits for the info screen of the given type, closes it and waits for the menu it returns to.
     */
    void closeInfo(int infoType, int menuType) throws Exception {
        waitMode(61, 5000);
        assertEquals(infoType, game.infoType);
        press(SOFT_RIGHT);
        waitMenu(menuType);
    }

    /**
     * Checks every 50 ms. When time runs out it returns without failing, so callers assert the
     * state themselves, as waitMode does.
     */
    void waitFor(Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                return;
            }
            Thread.sleep(50);
        }
    }

    /**
     * Chooses item of the menu shown: moves the cursor down from the top, then soft-left.
     */
    void choose(int item) throws Exception {
        // Moving up stops at item 0, so a wrapping menu never wraps here.
        while (game.menuCursor > 0) {
            press(UP);
        }
        for (int i = 0; i < item; i++) {
            press(DOWN);
        }
        assertEquals(item, game.menuCursor);
        press(SOFT_LEFT);
    }

    /**
     * From the track screen or the tournament screen: soft-left through the car screen, then
     * waits for the race to run.
     */
    void startRace() throws Exception {
        // Presses soft-left while the game is in modes 10 to 13, until mode 1 is reached; then
        // mode 0 is awaited for up to 5 s.
        while (mode() != 1) {
            if (mode() != 10 && mode() != 11 && mode() != 12 && mode() != 13) {
                fail("not on the way to a race: mode " + mode());
            }
            press(SOFT_LEFT);
        }
        waitMode(0, 5000);
    }

    Object get(String name) {
        try {
            return field(name).get(game);
        } catch (ReflectiveOperationException e) {
            // Reflection failures become assertion errors, so get can be called inside lambdas
            // without checked exceptions.
            throw new AssertionError(e);
        }
    }

    void set(String name, Object value) throws Exception {
        field(name).set(game, value);
    }

    /**
     * A field of RaceGame or of BaseCanvas.
     */
    private static Field field(String name) throws NoSuchFieldException {
        Field field;
        try {
            // Looks in RaceGame's own fields first, then in BaseCanvas's; setAccessible reaches
            // private ones.
            field = RaceGame.class.getDeclaredField(name);
        } catch (NoSuchFieldException e) {
            field = BaseCanvas.class.getDeclaredField(name);
        }
        field.setAccessible(true);
        return field;
    }

    Object call(String name, Object... args) throws Exception {
        // Takes the first declared method with that name and argument count. Arguments arrive
        // boxed, and invoke unboxes them, so 0 fills an int parameter.
        for (Method method : RaceGame.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(game, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Starts the score server replacement on a loopback port and waits for it to listen.
     */
    static Process startScoreServer(int port) throws Exception {
        // Runs stubs/ScoreServer.java with the test's own Java launcher in source-file mode,
        // merging its error output into its output.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/ScoreServer.java", Integer.toString(port)).redirectErrorStream(true).start();
        // Blocks until the server prints its first line, which is taken as the sign that it
        // listens.
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        return server;
    }

    /**
     * Lambdas passed to waitFor implement this; holds is polled until it returns true.
     */
    interface Condition {
        boolean holds();
    }
}
