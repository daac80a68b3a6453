/*
 * Tests Car on RaceGame's first track. One headless game is started for the whole class with its
 * loop stopped, and each test reloads track 0 through GameDriver.call, then places cars by hand
 * and steps them with update, steer, collide and takeDamage. Checkpoints, pickups and tiles come
 * from RaceGame's static tables, so the tests follow the track data.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Car's rules on the first track, in a game whose loop is stopped so the test steps it.
 */
public class CarTest {
    private static GameDriver driver;
    private static RaceGame game;
    private Car player;

    @BeforeClass
    public static void startGame() throws Exception {
        driver = GameDriver.startStopped();
        game = driver.game;
    }

    @Before
    public void loadTrack() throws Exception {
        driver.call("loadTrack", 0);
        player = game.player;
    }

    private static int middle(int[] a, int[] b, int i) {
        return (a[i] + b[i]) >> 1;
    }

    /**
     * Places the car still, a quarter of the way from line i towards the next.
     */
    private static void placeAfter(Car car, int i, int sign) {
        // Puts the car a quarter of the way from line i's midpoint towards the next line's
        // midpoint; sign -1 puts it the same distance back, before line i. prevX and prevY equal
        // the position, so the car has not moved.
        int next = (i + 1) % Car.segmentCount;
        int x = middle(RaceGame.checkpointX1, RaceGame.checkpointX2, i);
        int y = middle(RaceGame.checkpointY1, RaceGame.checkpointY2, i);
        car.posX = car.prevX = x + sign * ((middle(RaceGame.checkpointX1, RaceGame.checkpointX2, next) - x) >> 2);
        car.posY = car.prevY = y + sign * ((middle(RaceGame.checkpointY1, RaceGame.checkpointY2, next) - y) >> 2);
        car.velX = 0;
        car.velY = 0;
    }

    @Test
    public void crossingTheLinesInOrderCountsLapsButBackingOverTheStartDoesNot() {
        int count = Car.segmentCount;
        assertEquals(count - 1, player.segmentIndex);
        assertEquals(-1, player.lapCount);

        for (int i = 0; i < count; i++) {
            placeAfter(player, i, 1);
            player.update();
            assertEquals(i, player.segmentIndex);
        }
        assertEquals(0, player.lapCount);
        placeAfter(player, 0, 1);
        player.update();
        assertEquals(1, player.lapCount);

        placeAfter(player, 0, -1);
        player.update();
        assertEquals(count - 1, player.segmentIndex);
        placeAfter(player, 0, 1);
        player.update();
        assertEquals(0, player.segmentIndex);
        assertEquals(1, player.lapCount);
    }

    @Test
    public void aWallStopsTheCarOutsideIt() {
        player.reset(320, 2000, 12);
        // Heading into a wall: after one update, the car's tile has bit 128 set. tileAt takes
        // positions >> 4, so 256 is tile 16.
        player.velX = -128;
        player.update();
        assertTrue((game.tileAt(player.posX >> 4, player.posY >> 4) & 128) != 0);

        assertTrue(player.collideWithWall());
        assertTrue(player.posX >= 256);
        player.update();
        // One update after the wall pushed it out, its x velocity is 0 and it no longer collides.
        assertEquals(0, player.velX);
        assertFalse(player.collideWithWall());
    }

    private static void place(Car car, int y, int velY, int angle) {
        car.reset(640, y, angle);
        // prevY is set one step behind, so the previous position matches velY.
        car.prevY = y - velY;
        car.velY = velY;
    }

    @Test
    public void carsClosingInPushApartAndDamageEachOtherOncePerFrame() {
        Car a = game.cars[1];
        Car b = game.cars[2];
        // a moves up (-40) and b moves down (+40), starting 150 units apart, so they close in. A
        // second collide in the same frame returns false.
        place(a, 2000, -40, 0);
        place(b, 1850, 40, 8);

        assertTrue(b.collide(a));
        assertTrue(a.damage > 0);
        assertTrue(b.damage > 0);
        assertTrue(a.velY > 0);
        assertTrue(b.velY < 0);
        assertFalse(b.collide(a));
    }

    @Test
    public void carsMovingApartTakeNoDamage() {
        Car a = game.cars[1];
        Car b = game.cars[2];
        // Same places with the velocities swapped, so the cars overlap but move apart: collide
        // still reports true, and neither takes damage.
        place(a, 2000, 40, 0);
        place(b, 1850, -40, 8);

        assertTrue(b.collide(a));
        assertEquals(0, a.damage);
        assertEquals(0, b.damage);
    }

    @Test
    public void damageStepsShakeTheScreenAndSplashDecalsAndTheLimitDestroysTheCar() throws Exception {
        Car other = game.cars[1];
        // A quarter of maxDamage on the player sets shakeTimer to 5 and adds decals. Full damage
        // on another car finishes it in place 5, leaves 5 active cars and makes one smoke.
        player.takeDamage(player.maxDamage / 4, other);
        assertEquals(5, driver.get("shakeTimer"));
        assertTrue((Integer) driver.get("decalCount") > 0);

        other.takeDamage(other.maxDamage, player);
        assertTrue(other.finished);
        assertEquals(5, other.place);
        assertEquals(5, driver.get("activeCars"));
        assertEquals(1, driver.get("smokeCount"));
    }

    @Test
    public void boostKicksAlongTheHeadingWhileChargesLastAndTheTimerAllows() {
        player.reset(640, 2000, 0);
        assertTrue(player.tryBoost());
        // Heading 0 kicks velY to -120 and drops the charge count to 2. A second boost right after
        // is refused until eight updates pass.
        assertEquals(-120, player.velY);
        assertEquals(2, player.boostCount);
        assertFalse(player.tryBoost());

        for (int i = 0; i < 8; i++) {
            player.update();
        }
        assertTrue(player.tryBoost());
        player.boostCount = 0;
        // With no charges left, the boost is refused even though the timer allows it.
        player.boostTimer = 0;
        assertFalse(player.tryBoost());
    }

    @Test
    public void pickupsOnTheTrackAddABoostChargeOrRepair() throws Exception {
        int[] pickups = RaceGame.pickups;
        // On the first pickup, a boost pickup raises 1 charge to 2 and is removed. The second
        // reset reads pickups[1] and pickups[2] again, and the pickup there then repairs 1800 * 4
        // / 16 = 450 of 1000 damage.
        player.reset(pickups[1], pickups[2], 0);
        player.boostCount = 1;
        driver.call("updateRace");
        assertEquals(2, player.boostCount);
        assertEquals(1, game.pickupCount);

        player.reset(pickups[1], pickups[2], 0);
        player.damage = 1000;
        driver.call("updateRace");
        assertEquals(1000 - 1800 * 4 / 16, player.damage);
        assertEquals(0, game.pickupCount);
    }

    @Test
    public void steeringTurnsOnTheSecondCallThenEveryThird() {
        player.reset(640, 2000, 0);
        // The first call doesn't turn and the second does; after that, a turn comes every third
        // call. Turning from 0 with argument 0 wraps to 15.
        player.steer(0);
        assertEquals(0, player.angle);
        player.steer(0);
        assertEquals(15, player.angle);
        player.steer(0);
        player.steer(0);
        assertEquals(15, player.angle);
        player.steer(0);
        assertEquals(14, player.angle);

        // Calls with other arguments turn the other way: steer(1), steer(2), steer(2) take the
        // angle from 14 back to 15.
        player.steer(1);
        player.steer(2);
        player.steer(2);
        assertEquals(15, player.angle);
    }

    @Test
    public void brakingAtAStandstillReversesWithSteeringSwapped() {
        player.reset(640, 2000, 0);
        player.brake();
        player.update();
        // Heading 0 moves towards negative y, as the boost test shows, so velY above 0 after
        // braking from a standstill means the car reverses.
        assertTrue(player.velY > 0);

        player.steer(0);
        player.steer(0);
        // Reversing swaps the steering: two steer(0) calls now give 1 instead of 15.
        assertEquals(1, player.angle);
    }
}
