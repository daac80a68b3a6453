import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.After;
import org.junit.Test;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * One test for each job of the game, through the MIDlet Main run headless.
 */
public class JobsTest {
    private GameDriver driver;
    private RaceGame game;

    @After
    public void stopGame() throws Exception {
        if (driver != null) {
            driver.stop();
        }
    }

    private void start() throws Exception {
        driver = GameDriver.start();
        game = driver.game;
    }

    private void restart() throws Exception {
        driver.stop();
        driver = GameDriver.start(driver.records);
        game = driver.game;
    }

    @Test
    public void startShowsSplashThenLoadsToTheMainMenu() throws Exception {
        long begin = System.currentTimeMillis();
        start();
        assertTrue(System.currentTimeMillis() - begin >= 5000);
        driver.waitMenu(0);
        assertEquals(0, game.menuCursor);
        assertEquals(5 * 17 - 1, game.menuHeight);
        assertTrue(game.loadedBytes > 0);
    }

    @Test
    public void startWithoutRecordStoreShowsTheStorageWarning() throws Exception {
        driver = GameDriver.start(new MemoryRecordStoreManager() {
            public RecordStore openRecordStore(String name, boolean create) {
                throw new SecurityException("no record store");
            }
        });
        game = driver.game;
        driver.waitMode(61, 1000);
        assertEquals(3, game.infoType);

        driver.press(GameDriver.SOFT_RIGHT);
        driver.waitMenu(0);
    }

    @Test
    public void menusMoveTheCursorChooseAndGoBack() throws Exception {
        start();
        driver.press(GameDriver.DOWN);
        assertEquals(1, game.menuCursor);
        driver.press(GameDriver.UP, GameDriver.UP);
        assertEquals(4, game.menuCursor);
        assertEquals(-1, driver.get("softIconRight"));

        driver.press(GameDriver.UP);
        driver.press(GameDriver.FIRE);
        driver.waitMenu(2);
        assertEquals(4, driver.get("softIconRight"));

        driver.press(GameDriver.SOFT_RIGHT);
        driver.waitMenu(0);
        assertEquals(3, game.menuCursor);
    }

    @Test
    public void infoScreensScrollAndReturnToTheirMenu() throws Exception {
        start();
        driver.choose(1);
        driver.waitMode(61, 1000);
        assertEquals(0, game.infoType);

        driver.press(GameDriver.DOWN, GameDriver.DOWN);
        assertEquals(20, driver.get("infoScroll"));
        driver.press(GameDriver.UP);
        assertEquals(10, driver.get("infoScroll"));

        driver.press(GameDriver.SOFT_RIGHT);
        driver.waitMenu(0);
        assertEquals(1, game.menuCursor);

        driver.choose(3);
        driver.waitMenu(2);
        driver.choose(1);
        driver.waitMode(61, 1000);
        assertEquals(2, game.infoType);
        driver.press(GameDriver.DOWN);
        assertEquals(0, driver.get("infoScroll"));
        driver.press(GameDriver.SOFT_RIGHT);
        driver.waitMenu(2);
        assertEquals(1, game.menuCursor);
    }

    private String[] menuItems() {
        return (String[]) driver.get("menuItems");
    }

    @Test
    public void soundTogglesFromOptionsAndPauseAndIsSaved() throws Exception {
        start();
        assertTrue(game.soundEnabled);
        driver.choose(3);
        driver.waitMenu(2);
        assertEquals("Sound on", menuItems()[0]);
        driver.choose(0);
        driver.waitMenu(2);
        assertEquals("Sound off", menuItems()[0]);
        assertFalse(game.soundEnabled);
        assertEquals(0, game.soundVolume);

        driver.press(GameDriver.SOFT_RIGHT);
        startSingleRace(0);
        driver.press(GameDriver.SOFT_RIGHT);
        driver.waitMenu(1);
        assertEquals("Sound off", menuItems()[2]);
        driver.choose(2);
        driver.waitMenu(1);
        assertEquals(2, game.menuCursor);
        assertEquals("Sound on", menuItems()[2]);
        assertTrue(game.soundEnabled);
        driver.choose(2);
        driver.waitMenu(1);
        assertFalse(game.soundEnabled);

        driver.choose(3);
        driver.waitMenu(6);
        driver.choose(0);
        driver.waitMenu(0);
        restart();
        assertFalse(game.soundEnabled);
        assertEquals(0, game.soundVolume);
    }

    @Test
    public void exitAsksAndYesClosesTheMidlet() throws Exception {
        start();
        driver.choose(4);
        driver.waitMenu(3);
        driver.choose(1);
        driver.waitMenu(0);

        Thread thread = (Thread) driver.get("timerThread");
        driver.choose(4);
        driver.waitMenu(3);
        driver.choose(0);
        thread.join(2000);
        assertFalse(thread.isAlive());
        assertNull(driver.get("timerThread"));
    }

    /**
     * From the main menu: unlocks all tracks by cheat, then Play, Single race, the track that is
     * steps to the right, the first car, and waits for the race to run.
     */
    private void startSingleRace(int steps) throws Exception {
        driver.type("*#7");
        driver.choose(0);
        driver.waitMenu(4);
        driver.choose(1);
        driver.waitMode(11, 1000);
        for (int i = 0; i < steps; i++) {
            driver.press(GameDriver.RIGHT);
        }
        driver.press(GameDriver.SOFT_LEFT);
        driver.waitMode(10, 1000);
        driver.startRace();
    }

    @Test
    public void singleRaceRunsFromTrackAndCarScreensToItsResult() throws Exception {
        start();
        driver.type("*#7");
        driver.choose(0);
        driver.waitMenu(4);
        driver.choose(1);
        driver.waitMode(11, 1000);
        driver.press(GameDriver.LEFT);
        assertEquals(11, driver.get("lapIndex"));
        assertEquals(11, driver.get("currentTrack"));
        driver.press(GameDriver.RIGHT, GameDriver.RIGHT);
        assertEquals(10, driver.get("currentTrack"));

        driver.press(GameDriver.SOFT_LEFT);
        driver.waitMode(10, 1000);
        driver.press(GameDriver.RIGHT);
        assertEquals(1, driver.get("selectedCar"));
        driver.press(GameDriver.SOFT_RIGHT);
        driver.waitMode(11, 1000);
        driver.press(GameDriver.SOFT_LEFT, GameDriver.RIGHT, GameDriver.FIRE);
        driver.waitMode(1, 1000);
        driver.waitMode(0, 5000);
        assertSame(game.interactedCars[1], game.player);
        assertEquals(4, game.totalLaps);
        assertEquals(6, driver.get("carCount"));

        Thread.sleep(500);
        driver.type("*#1");
        driver.waitMode(2, 1000);
        driver.waitMode(21, 5000);
        assertEquals(0, game.player.inputSmoothed);
        assertTrue((Boolean) driver.get("newTimeRecord"));
        int[] times = (int[]) driver.get("trackTimes");
        assertTrue(times[31] > 0 || times[32] > 0);

        driver.press(GameDriver.SOFT_LEFT);
        driver.waitMenu(0);
    }
}
