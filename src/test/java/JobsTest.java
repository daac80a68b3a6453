/*
 * Drives the whole game through its MIDlet with simulated keys, one test per feature: menus, info
 * screens, sound, exit, single, elimination and tournament races, pausing, online scores and cheat
 * codes. Each test starts a fresh game through GameDriver, and stopGame stops it afterwards.
 * restart stops the game and starts it again on the same records, so saved progress can be
 * checked. Tests press keys and choose menu items, wait until the game reaches an expected mode or
 * menu number, and read its fields by name through the driver. Two online tests bind port 80 on
 * loopback, where the game's score requests reach a server here.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.util.MemoryRecordStoreManager;

import com.sun.net.httpserver.HttpServer;

/**
 * One test for each job of the game, through the MIDlet Main run headless.
 */
public class JobsTest {
    /**
     * Set by start or restart; it stays null if a test fails before starting, which stopGame
     * checks.
     */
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
        // Passes the old driver's records, so the new game reads what the previous one saved.
        driver = GameDriver.start(driver.records);
        game = driver.game;
    }

    @Test
    public void startShowsSplashThenLoadsToTheMainMenu() throws Exception {
        long begin = System.currentTimeMillis();
        start();
        // The start call itself takes at least five seconds while the splash is held before
        // loading.
        assertTrue(System.currentTimeMillis() - begin >= 5000);
        driver.waitMenu(0);
        assertEquals(0, game.menuCursor);
        // 5 * 17 - 1 = 84 for the main menu's five items.
        assertEquals(5 * 17 - 1, game.menuHeight);
        assertTrue(game.loadedBytes > 0);
    }

    @Test
    public void startWithoutRecordStoreShowsTheStorageWarning() throws Exception {
        // A record store manager that refuses every store, so the game cannot open its records and
        // shows a warning instead.
        driver = GameDriver.start(new MemoryRecordStoreManager() {
            public RecordStore openRecordStore(String name, boolean create) {
                throw new SecurityException("no record store");
            }
        });
        game = driver.game;
        driver.closeInfo(3, 0);
    }

    @Test
    public void menusMoveTheCursorChooseAndGoBack() throws Exception {
        start();
        driver.press(GameDriver.DOWN);
        assertEquals(1, game.menuCursor);
        // From item 1, two UP presses reach 0 and then wrap to the last item, 4.
        driver.press(GameDriver.UP, GameDriver.UP);
        assertEquals(4, game.menuCursor);
        // The main menu has no right soft icon; the options menu opened below shows icon 4, and
        // its SOFT_RIGHT goes back.
        assertEquals(-1, driver.get("softIconRight"));

        driver.press(GameDriver.UP);
        driver.press(GameDriver.FIRE);
        driver.waitMenu(2);
        assertEquals(4, driver.get("softIconRight"));

        driver.press(GameDriver.SOFT_RIGHT);
        driver.waitMenu(0);
        // Going back restores the main menu with the cursor on the item that opened the submenu,
        // 3.
        assertEquals(3, game.menuCursor);
    }

    @Test
    public void infoScreensScrollAndReturnToTheirMenu() throws Exception {
        start();
        driver.choose(1);
        // Item 1 of the main menu opens info type 0 in mode 61.
        driver.waitMode(61, 1000);
        assertEquals(0, game.infoType);

        driver.press(GameDriver.DOWN, GameDriver.DOWN);
        // Each DOWN scrolls by ten: two presses give 20, and one UP returns to 10.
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
        driver.press(GameDriver.DOWN);
        // The info screen opened from the options menu does not move on DOWN, unlike the first
        // one.
        assertEquals(0, driver.get("infoScroll"));
        driver.closeInfo(2, 2);
        // Leaving it returns to the options menu with the cursor still on item 1.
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
        // Item 0 of the options menu shows the current setting; choosing it flips the setting and
        // relabels the item in place.
        assertEquals("Sound on", menuItems()[0]);
        driver.choose(0);
        driver.waitMenu(2);
        assertEquals("Sound off", menuItems()[0]);
        assertFalse(game.soundEnabled);
        // Turning sound off also sets the volume to 0.
        assertEquals(0, game.soundVolume);

        driver.press(GameDriver.SOFT_RIGHT);
        // The first SOFT_RIGHT leaves the options menu, so the race starts from the main menu.
        startSingleRace(0);
        // During a race SOFT_RIGHT opens pause menu 1, whose item 2 is the same sound toggle.
        driver.press(GameDriver.SOFT_RIGHT);
        driver.waitMenu(1);
        assertEquals("Sound off", menuItems()[2]);
        driver.choose(2);
        driver.waitMenu(1);
        // Toggling keeps the pause menu open with the cursor on the toggle.
        assertEquals(2, game.menuCursor);
        assertEquals("Sound on", menuItems()[2]);
        assertTrue(game.soundEnabled);
        driver.choose(2);
        driver.waitMenu(1);
        assertFalse(game.soundEnabled);

        // Item 3 asks for confirmation in menu 6, and item 0 there leaves the race for the main
        // menu.
        driver.choose(3);
        driver.waitMenu(6);
        driver.choose(0);
        driver.waitMenu(0);
        restart();
        // Sound off and volume 0 survive the restart, so the toggle is saved to the records.
        assertFalse(game.soundEnabled);
        assertEquals(0, game.soundVolume);
    }

    @Test
    public void exitAsksAndYesClosesTheMidlet() throws Exception {
        start();
        driver.choose(4);
        driver.waitMenu(3);
        // No, item 1, returns to the main menu without quitting.
        driver.choose(1);
        driver.waitMenu(0);

        // Taken before choosing Yes, since the field is cleared once the loop ends.
        Thread thread = (Thread) driver.get("timerThread");
        driver.choose(4);
        driver.waitMenu(3);
        driver.choose(0);
        // Yes must end the timer thread within two seconds and clear the game's reference to it.
        thread.join(2000);
        assertFalse(thread.isAlive());
        assertNull(driver.get("timerThread"));
    }

    /**
     * From the main menu: unlocks all tracks by cheat, then Play and Single race to the track
     * screen.
     */
    private void openTrackScreen() throws Exception {
        // Typed on the main menu; the cheat test shows that this sets unlockedTracks to 12.
        driver.type("*#7");
        driver.choose(0);
        driver.waitMenu(4);
        driver.choose(1);
        // Play leads to menu 4, whose item 1 opens the track screen in mode 11.
        driver.waitMode(11, 1000);
    }

    /**
     * From the main menu: the track screen, the track that is steps to the right, the first car,
     * and waits for the race to run.
     */
    private void startSingleRace(int steps) throws Exception {
        openTrackScreen();
        for (int i = 0; i < steps; i++) {
            driver.press(GameDriver.RIGHT);
        }
        // SOFT_LEFT accepts the track and moves to car choice in mode 10.
        driver.press(GameDriver.SOFT_LEFT);
        driver.waitMode(10, 1000);
        driver.startRace();
    }

    @Test
    public void singleRaceRunsFromTrackAndCarScreensToItsResult() throws Exception {
        start();
        openTrackScreen();
        driver.press(GameDriver.LEFT);
        // From the first entry LEFT wraps to position 11; lapIndex is the screen's position and
        // currentTrack the track shown there.
        assertEquals(11, driver.get("lapIndex"));
        assertEquals(11, driver.get("currentTrack"));
        driver.press(GameDriver.RIGHT, GameDriver.RIGHT);
        // Two steps right show track 10, so currentTrack is not simply the position.
        assertEquals(10, driver.get("currentTrack"));

        driver.press(GameDriver.SOFT_LEFT);
        driver.waitMode(10, 1000);
        driver.press(GameDriver.RIGHT);
        assertEquals(1, driver.get("selectedCar"));
        // SOFT_RIGHT goes back from the car screen to the track screen.
        driver.press(GameDriver.SOFT_RIGHT);
        driver.waitMode(11, 1000);
        // Back to the car screen, one step right, then FIRE; the race passes through mode 1 and
        // then runs in mode 0 within five seconds.
        driver.press(GameDriver.SOFT_LEFT, GameDriver.RIGHT, GameDriver.FIRE);
        driver.waitMode(1, 1000);
        driver.waitMode(0, 5000);
        // The chosen car, cars[1], becomes the player.
        assertSame(game.cars[1], game.player);
        assertEquals(4, game.totalLaps);
        assertEquals(6, driver.get("carCount"));

        // Lets the race run briefly before the finish cheat.
        Thread.sleep(500);
        // "*#1" completes the player's laps at once, ending the race in mode 2 and showing its
        // result in mode 21.
        driver.type("*#1");
        driver.waitMode(2, 1000);
        driver.waitMode(21, 5000);
        assertEquals(0, game.player.place);
        assertTrue((Boolean) driver.get("newTimeRecord"));
        int[] times = (int[]) driver.get("trackTimes");
        // trackTimes holds three ints per track, so track 10's best time sits at indices 30 to 32;
        // its seconds or millis must now be set.
        assertTrue(times[31] > 0 || times[32] > 0);

        driver.press(GameDriver.SOFT_LEFT);
        driver.waitMenu(0);
    }

    @Test
    public void drivingAcceleratesBoostsSteersBrakesAndReverses() throws Exception {
        start();
        startSingleRace(0);
        Car player = game.player;
        // Waits up to three seconds for the speed to pass 20 with no key pressed.
        driver.waitFor(() -> player.speed > 20, 3000);
        assertTrue(player.speed > 20);

        driver.press(GameDriver.FIRE);
        // One FIRE press uses a boost and leaves boostCount at 2.
        assertEquals(2, player.boostCount);

        driver.press(GameDriver.DOWN, GameDriver.DOWN);
        // The velocity projected on (sin, -cos) of the car's angle turns negative once braking has
        // given way to reversing.
        driver.waitFor(() -> player.velX * Car.sinTable[player.angle] - player.velY * Car.cosTable[player.angle] < 0, 8000);
        assertTrue(player.velX * Car.sinTable[player.angle] - player.velY * Car.cosTable[player.angle] < 0);

        int angle = player.angle;
        // keyPressed and keyReleased are called directly, so LEFT stays held for 700 ms instead of
        // being a single press.
        game.keyPressed(GameDriver.LEFT);
        Thread.sleep(700);
        game.keyReleased(GameDriver.LEFT);
        assertNotEquals(angle, player.angle);
    }

    @Test
    public void eliminationRaceIsWonByTheLastCarRunning() throws Exception {
        start();
        // Three steps right from the first track reach track 8, whose race mode is 1.
        startSingleRace(3);
        assertEquals(8, driver.get("currentTrack"));
        assertEquals(1, game.raceMode);

        for (Car car : game.cars) {
            if (car != game.player) {
                // Deals each rival its full maxDamage, credited to the player, which leaves the
                // player as the only car running.
                car.takeDamage(car.maxDamage, game.player);
            }
        }
        driver.waitMode(2, 1000);
        assertEquals(1, driver.get("activeCars"));
        driver.waitMode(21, 5000);
        assertEquals(0, game.player.place);
    }

    /**
     * From the main menu: Play into the tournament, the first car, the first race running.
     */
    private void startTournament() throws Exception {
        driver.choose(0);
        // With no tournament saved, Play goes straight to mode 12 rather than the continue menu 5
        // seen after a restart.
        driver.waitMode(12, 1000);
        driver.startRace();
    }

    @Test
    public void tournamentRunsToThePodiumAndUnlocksATrack() throws Exception {
        start();
        startTournament();
        assertEquals(6, driver.get("currentTrack"));
        // The tournament starts on track 6 with lapCount 12.
        assertEquals(12, driver.get("lapCount"));

        // "*#3" finishes the race with the player first, which is worth 10 points.
        driver.type("*#3");
        driver.waitMode(21, 5000);
        assertEquals(10, game.player.points);
        driver.press(GameDriver.SOFT_LEFT);
        // The result in mode 21 is followed by the ranking and then modes 23 to 25 before the main
        // menu.
        driver.waitMode(22, 1000);
        assertSame(game.player, game.ranking[0]);
        driver.press(GameDriver.SOFT_LEFT);
        driver.waitMode(23, 1000);
        assertTrue((Boolean) driver.get("newTotalTimeRecord"));
        driver.press(GameDriver.SOFT_LEFT);
        driver.waitMode(24, 1000);
        driver.press(GameDriver.SOFT_LEFT);
        driver.waitMode(25, 1000);
        driver.press(GameDriver.SOFT_LEFT);
        driver.waitMenu(0);

        // The tournament's best rank and points are stored for its first entry, one track is
        // unlocked, and trackIndex is back to -1.
        assertEquals(0, ((int[]) driver.get("bestTrackRank"))[0]);
        assertEquals(10, ((int[]) driver.get("bestTrackPoints"))[0]);
        assertEquals(1, driver.get("unlockedTracks"));
        assertEquals(-1, driver.get("trackIndex"));
    }

    @Test
    public void tournamentInProgressContinuesAfterARestartOrIsAbandoned() throws Exception {
        start();
        startTournament();
        driver.type("*#1");
        driver.waitMode(21, 5000);
        driver.press(GameDriver.SOFT_LEFT);
        driver.waitMode(22, 1000);
        driver.press(GameDriver.SOFT_LEFT);
        // After the result and the ranking, the game reaches mode 13 with the tournament saved.
        driver.waitMode(13, 1000);

        restart();
        driver.choose(0);
        // A saved tournament makes Play open menu 5, whose item 0 continues at the ranking with
        // the earlier 10 points.
        driver.waitMenu(5);
        driver.choose(0);
        driver.waitMode(22, 1000);
        assertEquals(10, game.player.points);
        driver.press(GameDriver.SOFT_LEFT);
        driver.waitMode(13, 1000);
        assertEquals(1, driver.get("lapIndex"));
        // The second race is position 1, on track 10.
        assertEquals(10, driver.get("currentTrack"));

        restart();
        driver.choose(0);
        driver.waitMenu(5);
        // Item 1 abandons the saved tournament; Play then goes on to menu 4 with trackIndex reset
        // to -1.
        driver.choose(1);
        driver.waitMenu(4);
        assertEquals(-1, driver.get("trackIndex"));
    }

    @Test
    public void pauseMenuOpensFromTheKeyAndWhenHidden() throws Exception {
        start();
        startSingleRace(0);
        driver.press(GameDriver.SOFT_RIGHT);
        driver.waitMenu(1);
        driver.choose(0);
        driver.waitMode(0, 1000);

        Display display = Display.getDisplay(driver.midlet);
        // Showing another displayable hides the canvas, and the game opens its pause menu on its
        // own.
        display.setCurrent(new Form("other"));
        driver.waitMenu(1);
        // Gives the display back to the game so the next key presses reach it.
        display.setCurrent(game);

        driver.choose(1);
        // Item 1 of the pause menu opens an info screen, and closing it returns to the pause menu
        // with the cursor on item 1.
        driver.closeInfo(1, 1);
        assertEquals(1, game.menuCursor);

        driver.choose(3);
        driver.waitMenu(6);
        // No in confirmation menu 6 returns to the pause menu at item 3; the second time, Yes
        // leaves for the main menu.
        driver.choose(1);
        driver.waitMenu(1);
        assertEquals(3, game.menuCursor);
        driver.choose(3);
        driver.waitMenu(6);
        driver.choose(0);
        driver.waitMenu(0);
    }

    /**
     * From the main menu: Online scores, past its notice, to the online menu.
     */
    private void openOnlineMenu() throws Exception {
        driver.choose(2);
        driver.closeInfo(4, 7);
    }

    @Test
    public void onlineScoresSubmitsTheRecordsAndShowsTheTables() throws Exception {
        // The game's score requests reach port 80 here, so the server binds it; it is destroyed in
        // finally so later tests can bind the port again.
        Process server = GameDriver.startScoreServer(80);
        try {
            start();
            startSingleRace(0);
            // A finished single race gives the player a record to submit.
            driver.type("*#1");
            driver.waitMode(21, 5000);
            driver.press(GameDriver.SOFT_LEFT);
            driver.waitMenu(0);

            openOnlineMenu();
            // Item 1 of the online menu starts name entry in mode 62, with mode 63 shown between
            // its steps.
            driver.choose(1);
            driver.waitMode(62, 1000);
            driver.press(GameDriver.SOFT_LEFT);
            driver.waitMode(63, 1000);
            driver.press(GameDriver.SOFT_LEFT);
            driver.waitMode(62, 1000);
            // Entry is multi-tap: 2, then 3 three times, SOFT_RIGHT to drop the last char, then a
            // one-second pause so the next 3s start a new char; the stored name ends up AE.
            driver.type("2333");
            driver.press(GameDriver.SOFT_RIGHT);
            Thread.sleep(1000);
            driver.type("33");
            driver.press(GameDriver.SOFT_LEFT);
            // A second field is typed and confirmed, which leads to menu 8.
            driver.type("0551");
            driver.press(GameDriver.SOFT_LEFT);
            driver.waitMenu(8);
            driver.choose(0);
            driver.waitMode(63, 5000);
            // The exchange must finish within five seconds and leave menuChoice at 2.
            assertEquals(2, driver.get("menuChoice"));
            driver.press(GameDriver.SOFT_LEFT);
            driver.waitMode(30, 1000);

            String[] names = (String[]) driver.get("names");
            // The downloaded tables hold the entered name at entry 30, entry 31 empty, and a score
            // of 1 at index 6.
            assertEquals("AE", names[30]);
            assertEquals("", names[31]);
            assertEquals(1, ((int[]) driver.get("scores"))[6]);
            driver.press(GameDriver.LEFT);
            // LEFT in the tables view wraps from the first track to 11, as on the track screen.
            assertEquals(11, driver.get("currentTrack"));

            driver.press(GameDriver.SOFT_RIGHT);
            driver.waitMenu(7);
            driver.choose(0);
            driver.waitMenu(9);
            driver.choose(0);
            driver.waitMode(63, 5000);

            restart();
            // The name entered online is saved with the records and survives the restart.
            assertEquals("AE", ((String[]) driver.get("names"))[30]);
        } finally {
            server.destroy();
            server.waitFor(5, TimeUnit.SECONDS);
        }
    }

    @Test
    public void onlineScoresWithoutServerOrWithAnErrorPageShowTheFailureNotice() throws Exception {
        start();
        openOnlineMenu();
        // Item 0 of the online menu, then item 0 of menu 9, fetches the scores; with nothing on
        // port 80 the failure notice follows.
        driver.choose(0);
        driver.waitMenu(9);
        driver.choose(0);
        driver.closeInfo(5, 7);

        // A loopback server on port 80 answers every path with status 200 and an HTML page instead
        // of score data.
        HttpServer errorPage = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        errorPage.createContext("/", exchange -> {
            byte[] page = "<html>Service unavailable &ndash; try again &hellip;</html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        errorPage.start();
        try {
            driver.choose(0);
            driver.waitMenu(9);
            driver.choose(0);
            // Status 200 alone is not enough: a body that is not score data gives the same failure
            // notice.
            driver.closeInfo(5, 7);
        } finally {
            // Stopped with no delay so that port 80 is free for later tests.
            errorPage.stop(0);
        }

        driver.choose(0);
        driver.waitMenu(9);
        // Item 1 of menu 9 still opens the tables view in mode 30 after both failures.
        driver.choose(1);
        driver.waitMode(30, 1000);
    }

    @Test
    public void progressSurvivesARestart() throws Exception {
        start();
        startTournament();
        Thread.sleep(500);
        driver.type("*#3");
        driver.waitMode(21, 5000);
        driver.press(GameDriver.SOFT_LEFT, GameDriver.SOFT_LEFT, GameDriver.SOFT_LEFT);
        driver.waitMode(24, 1000);
        driver.press(GameDriver.SOFT_LEFT, GameDriver.SOFT_LEFT);
        driver.waitMenu(0);
        // Copied so that the comparison after the restart is against the values as they are now.
        int[] times = ((int[]) driver.get("trackTimes")).clone();
        int[] totalTimes = ((int[]) driver.get("bestTrackTimes")).clone();

        restart();
        assertEquals(0, ((int[]) driver.get("trackPlace"))[6]);
        assertArrayEquals(times, (int[]) driver.get("trackTimes"));
        // Track 6 keeps its time at indices 18 to 20; its seconds or millis must be set.
        assertTrue(times[19] > 0 || times[20] > 0);
        assertArrayEquals(totalTimes, (int[]) driver.get("bestTrackTimes"));
        assertEquals(0, ((int[]) driver.get("bestTrackRank"))[0]);
        assertEquals(10, ((int[]) driver.get("bestTrackPoints"))[0]);
        assertEquals(1, driver.get("unlockedTracks"));
    }

    @Test
    public void cheatCodesUnlockTracksAndFinishTheRace() throws Exception {
        start();
        assertEquals(0, driver.get("unlockedTracks"));
        openTrackScreen();
        // Typing "*#7" on the way to the track screen unlocks all 12 tracks.
        assertEquals(12, driver.get("unlockedTracks"));
        driver.startRace();

        driver.type("*#1");
        driver.waitMode(2, 1000);
        // "*#1" sets the player's lapCount to the race's totalLaps, which ends the race in mode 2.
        assertEquals(game.totalLaps, game.player.lapCount);
    }
}
