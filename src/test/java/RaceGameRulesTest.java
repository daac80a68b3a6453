/*
 * Exercises RaceGame's scoring and storage rules directly: finishLap with given lap times and car
 * places, onEvent for lap and destruction events, updateRace's ordering, and saveProgress with
 * loadProgress. All tests share one game with its loop stopped, so loadTrack resets it before each
 * test: cars[0] is the player, trackIndex is -1 and track 6 is loaded. Tests set fields through
 * the driver, call the game's methods by name and read the results back; the arrays fetched are
 * the game's own, so writes to them change the game.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * RaceGame's rules for records, tournaments, races and the stored progress, in a game whose loop
 * is stopped so the test steps it.
 */
public class RaceGameRulesTest {
    private static GameDriver driver;
    private static RaceGame game;

    @BeforeClass
    public static void startGame() throws Exception {
        driver = GameDriver.startStopped();
        game = driver.game;
    }

    @Before
    public void loadTrack() throws Exception {
        // Tests may change the player, so it is set back to cars[0] every time.
        game.player = game.cars[0];
        // -1 marks a single race; tournamentRace sets 0 instead.
        driver.set("trackIndex", -1);
        driver.set("currentTrack", 6);
        driver.call("loadTrack", 6);
    }

    private void finishWith(int minutes, int seconds, int millis) throws Exception {
        driver.set("lapMinutes", minutes);
        driver.set("lapSeconds", seconds);
        // The third value goes into lapCentis as given, for example 999 in the record test.
        driver.set("lapCentis", millis);
        driver.call("finishLap");
    }

    /**
     * Sets each car's place: the player's is given, the others fill the rest in order.
     */
    private void placeCars(int playerPlace) {
        int place = 0;
        for (Car car : game.cars) {
            // The others skip the player's place: with playerPlace 1 and the player at cars[0],
            // cars[0] gets 1, cars[1] gets 0 and cars[2] gets 2.
            if (place == playerPlace) {
                place++;
            }
            car.setPlace(car == game.player ? playerPlace : place++, true);
        }
    }

    @Test
    public void aSingleRaceKeepsOnlyABetterTimeAndPlace() throws Exception {
        int[] times = (int[]) driver.get("trackTimes");
        int[] places = (int[]) driver.get("trackPlace");
        // trackTimes holds minutes, seconds and millis per track, so track 6 uses indices 18 to
        // 20: the stored best is 1:05.0 and the best place is 2.
        times[18] = 1;
        times[19] = 5;
        times[20] = 0;
        places[6] = 2;

        placeCars(3);
        // 1:04.999 beats 1:05.0 and becomes the record, while place 3 is worse than 2, so the
        // stored place stays.
        finishWith(1, 4, 999);
        assertTrue((Boolean) driver.get("newTimeRecord"));
        assertArrayEquals(new int[]{1, 4, 999}, new int[]{times[18], times[19], times[20]});
        assertEquals(2, places[6]);
        // Finishing a single race goes to result mode 21.
        assertEquals(21, driver.mode());

        placeCars(1);
        finishWith(1, 5, 0);
        assertFalse((Boolean) driver.get("newTimeRecord"));
        // A slower 1:05.0 leaves the 1:04.999 record in place, but place 1 improves the stored
        // place.
        assertEquals(4, times[19]);
        assertEquals(1, places[6]);
    }

    /**
     * Makes the race the given one of a new tournament with no track unlocked and no points yet.
     */
    private void tournamentRace(int lapIndex) throws Exception {
        // trackIndex 0 marks a tournament; unlockedTracks and every car's points start at zero.
        driver.set("trackIndex", 0);
        driver.set("lapIndex", lapIndex);
        driver.set("lapCount", 12);
        driver.set("unlockedTracks", 0);
        for (Car car : game.cars) {
            car.points = 0;
        }
    }

    @Test
    public void aTournamentRaceGivesPointsRanksTheCarsAndUnlocksTheNextTrack() throws Exception {
        tournamentRace(0);
        placeCars(1);
        finishWith(1, 0, 0);
        // Second place scores 6 and first scores 10; placeCars made cars[1] first, so it leads the
        // ranking.
        assertEquals(6, game.player.points);
        assertSame(game.cars[1], game.ranking[0]);
        assertEquals(10, game.ranking[0].points);
        assertSame(game.player, game.ranking[1]);
        assertEquals(1, game.player.tournamentRank);
        // Second place keeps the tournament going and unlocks one track.
        assertFalse((Boolean) driver.get("raceOver"));
        assertEquals(1, driver.get("unlockedTracks"));
    }

    @Test
    public void theTournamentRanksThePlayerFirstOnEqualPoints() throws Exception {
        tournamentRace(1);
        game.player = game.cars[5];
        // cars[0] starts with 4 points and second place adds 6, giving 10, the same as the
        // player's 10 for first.
        game.cars[0].points = 4;

        placeCars(0);
        finishWith(1, 0, 0);
        assertEquals(10, game.cars[0].points);
        assertEquals(10, game.player.points);
        // On equal points the player ranks ahead.
        assertSame(game.player, game.ranking[0]);
        assertSame(game.cars[0], game.ranking[1]);
    }

    @Test
    public void fourthPlaceEndsTheTournamentWithoutUnlocking() throws Exception {
        tournamentRace(0);
        placeCars(3);
        finishWith(1, 0, 0);
        // Fourth place, index 3, ends the tournament and unlocks nothing.
        assertTrue((Boolean) driver.get("raceOver"));
        assertEquals(0, driver.get("unlockedTracks"));
    }

    @Test
    public void anEliminationRaceHasNoLapsAndEndsWhenThePlayerIsDestroyed() throws Exception {
        driver.call("loadTrack", 8);
        // Mode 0 is set by hand so that events are handled as in a running race.
        driver.set("mode", 0);
        assertEquals(1, game.raceMode);

        game.player.lapCount = game.totalLaps;
        // Event 0 with a full lap count does not finish the player here, because this race mode
        // ignores laps.
        game.onEvent(game.player, 0);
        assertFalse(game.player.finished);
        assertEquals(0, driver.mode());

        // Event 1 finishes the player, ends the race and moves the game to mode 2.
        game.onEvent(game.player, 1);
        assertTrue(game.player.finished);
        assertTrue((Boolean) driver.get("raceOver"));
        assertEquals(2, driver.mode());
    }

    @Test
    public void aFinishedCarKeepsItsPlaceInTheRanking() throws Exception {
        driver.set("mode", 0);
        Car car = game.cars[4];
        car.lapCount = game.totalLaps;
        game.onEvent(car, 0);
        assertTrue(car.finished);
        // A full lap count plus event 0 finishes the car and counts it in finishCount.
        assertEquals(1, game.finishCount);

        driver.call("updateRace");
        // updateRace puts the finished car at carsByPlace[0].
        assertSame(car, game.carsByPlace[0]);
    }

    @Test
    public void theProgressIsSavedAndLoadedWhole() throws Exception {
        int[] times = (int[]) driver.get("trackTimes");
        String[] names = (String[]) driver.get("names");
        times[7] = 42;
        names[12] = "ABC";
        driver.set("unlockedTracks", 5);
        driver.set("trackIndex", 0);
        driver.set("lapIndex", 3);
        game.cars[2].points = 17;
        game.soundEnabled = false;
        // Every field changed here is written by saveProgress, which returns true when it
        // succeeds.
        assertTrue(game.saveProgress());

        times[7] = 0;
        names[12] = "";
        driver.set("unlockedTracks", 0);
        driver.set("lapIndex", 0);
        game.cars[2].points = 0;
        game.soundEnabled = true;
        // The assertions below read the arrays fetched earlier, so they pass only if loadProgress
        // writes into those same arrays.
        assertTrue(game.loadProgress());

        assertEquals(42, times[7]);
        assertEquals("ABC", names[12]);
        assertEquals(5, driver.get("unlockedTracks"));
        assertEquals(3, driver.get("lapIndex"));
        assertEquals(17, game.cars[2].points);
        assertFalse(game.soundEnabled);
    }
}
