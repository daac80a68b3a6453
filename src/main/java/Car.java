/*
 * Simulates one race car in fixed point: a 16-step heading with sine and cosine scaled by 256,
 * velocity in position units per frame, checkpoint tracking, damage and boosts, plus a driver for
 * computer cars (controlType 1). Inputs arrive through accelerate, brake and steer; computer cars
 * make those calls themselves inside updateTrackState. Each update steps the checkpoint index,
 * calls updateTrackState to rebuild the engine curve and progress, then turns the input flags into
 * a velocity change and moves. collide and collideWithWall adjust the car between updates and
 * leave state that the next update consumes. segmentCount and the static checkpoint arrays must be
 * filled before reset, and reset must run before update.
 */
import javax.microedition.lcdui.Graphics;

public class Car {

    private static final int[] skidOffsetX = { 11, 6, 5, 3, 0, 1, 3, 5, 11, 19, 20, 22, 23, 21, 17, 16 };
    private static final int[] skidOffsetY = { 21, 20, 18, 16, 12, 9, 4, 2, 1, 2, 4, 7, 10, 15, 18, 20 };
    private static final int[] smokeOffsetX = { 7, 17, 12, 5, 15 };
    private static final int[] smokeOffsetY = { 7, 9, 11, 13, 18 };
    public static final byte[] signTable = { -6, -6, -6, 6, 6, 6, 6, -6 };
    /**
     * Indexed [other car's controlType][this car's controlType] when weighting the impact this car
     * takes: a hit from a player car weighs 16, a hit from a computer car weighs 8 on a player car
     * and 7 on a computer car.
     */
    public static final int[][] massFactors = { { 16, 16 }, { 8, 7 } };
    /**
     * Indexed by controlType: after a turn, the number of further same-direction steer calls that
     * must pass before the next turn, so a held direction turns a player car on every third call
     * and a computer car on every second.
     */
    public static final int[] resetDelays = { 2, 1 };
    /**
     * Cosine and sine of angle times 22.5 degrees, scaled by 256. The forward vector for a heading
     * is (sin, -cos), so angle 0 points toward negative y and angle 4 toward positive x; raising
     * angle turns clockwise on a y-down screen.
     */
    public static final int[] cosTable = { 256, 237, 181, 98, 0, -98, -181, -237, -256, -237, -181, -98, 0, 98, 181, 237 };
    public static final int[] sinTable = { 0, 98, 181, 237, 256, 237, 181, 98, 0, -98, -181, -237, -256, -237, -181, -98 };
    public static final int[][] tuningTable = { { 3, 3, 3 }, { 3, 4, 1 }, { 4, 2, 2 }, { 5, 1, 2 }, { 1, 5, 4 }, { 2, 4, 2 } };
    private static final int[] frontHitFactors = { 2, 2, 2, 2, 2, 2 };
    private static final int[] sideHitFactors = { 16, 16, 16, 16, 16, 16 };
    private static final int[] rearHitFactors = { 12, 12, 12, 12, 12, 12 };
    /**
     * Per car type, rising speed thresholds: findIndex locates the speed's slot and
     * interpolateForward turns the gap to the next entry into this frame's acceleration, so the
     * last entry acts as top speed, 83 for type 0 and 89 for type 3.
     */
    private static final int[][] engineCurves = { { 0, 10, 19, 27, 34, 41, 47, 53, 59, 64, 69, 74, 78, 80, 82, 83 }, { 0, 12, 23, 33, 42, 50, 57, 63, 68, 72, 75, 78, 81, 83 }, { 0, 8, 15, 22, 28, 34, 40, 45, 50, 55, 59, 63, 67, 71, 75, 78, 81, 83, 85, 86, 87 }, { 0, 12, 17, 22, 27, 32, 37, 42, 46, 50, 54, 58, 61, 64, 67, 70, 73, 76, 78, 80, 82, 84, 85, 86, 87, 88, 89 }, { 0, 14, 27, 39, 50, 58, 65, 71, 75, 78 }, { 0, 12, 23, 33, 42, 50, 57, 63, 69, 74, 78, 81 } };
    /**
     * Same scheme for driving backward, topping out at 26.
     */
    private static final int[][] reverseCurves = { { 0, 8, 14, 19, 23, 26 }, { 0, 8, 14, 19, 23, 26 }, { 0, 8, 14, 19, 23, 26 }, { 0, 8, 14, 19, 23, 26 }, { 0, 8, 14, 19, 23, 26 }, { 0, 8, 14, 19, 23, 26 } };
    /**
     * Drag, read with interpolateBackward, applied when neither throttle, reverse nor brake is
     * active.
     */
    private static final int[][] coastCurves = { { 0, 2, 4, 6 }, { 0, 2, 4, 6 }, { 0, 2, 4, 6 }, { 0, 2, 4, 6 }, { 0, 2, 4, 6 }, { 0, 2, 4, 6 } };
    /**
     * Drag while braking; the steep last step gives 15 per frame at any speed of 20 or more.
     */
    private static final int[][] brakeCurves = { { 0, 2, 5, 20 }, { 0, 2, 5, 20 }, { 0, 2, 5, 20 }, { 0, 2, 5, 20 }, { 0, 2, 5, 20 }, { 0, 2, 5, 20 } };
    /**
     * Damage each car type takes before it is out of the race; hits raise damage, pickups repair
     * it.
     */
    private static final int[] maxDamages = { 1800, 1200, 1500, 1500, 2100, 1500 };
    /**
     * Multiplies the impact the other car takes in collide, so heavier types deal more damage.
     */
    private static final int[] masses = { 16, 12, 14, 14, 18, 14 };
    /**
     * Impulse along the heading given by tryBoost, and also the height of the ramp added to the
     * top of the engine curve while boostPower lasts.
     */
    private static final int[] boostForces = { 120, 120, 120, 120, 120, 120 };
    /**
     * Frames boostPower stays active, counted down in updateTrackState; tryBoost needs the timer
     * back at zero.
     */
    private static final int[] boostCooldowns = { 8, 8, 8, 8, 8, 8 };
    /**
     * Out of 64: a computer car turning above speed 70 keeps this share of its velocity.
     */
    private static final int[] gripFactors = { 63, 63, 63, 62, 64, 63 };
    /**
     * Indexed by difficulty, not car type: added as a ramp to the top of a computer car's engine
     * curve, so difficulty must stay within 0..5.
     */
    private static final int[] trafficDelays = { 8, 9, 8, 9, 7, 7 };
    /**
     * Number of checkpoint lines in the static arrays; checkpoint indices wrap at this value.
     */
    public static int segmentCount;
    /**
     * These keep the array references RaceGame held when Car was initialised; RaceGame must fill
     * those arrays in place, not replace them.
     */
    private static int[] segmentX1 = RaceGame.checkpointX1;
    private static int[] segmentY1 = RaceGame.checkpointY1;
    private static int[] segmentX2 = RaceGame.checkpointX2;
    private static int[] segmentY2 = RaceGame.checkpointY2;
    private static int[] segmentDirX1 = RaceGame.checkpointDirX1;
    private static int[] segmentDirY1 = RaceGame.checkpointDirY1;
    private static int[] segmentDirX2 = RaceGame.checkpointDirX2;
    private static int[] segmentDirY2 = RaceGame.checkpointDirY2;
    private static int[] segmentLengths = RaceGame.checkpointLengths;
    private static int[] segmentOffsets = RaceGame.checkpointDistances;
    private RaceGame game;
    public int carId;
    public int controlType;
    public int carType;
    /**
     * Working copy of the engine curve, rebuilt from engineCurves every frame with boost and
     * computer speed-ups added to its top entries.
     */
    public int[] currentCurve;
    public int[] reverseCurve;
    public int[] coastCurve;
    public int[] brakeCurve;
    public int curveLength;
    public int maxDamage;
    public int mass;
    public int damage;
    /**
     * Drains by 50 per frame in update; while above zero it delays health warnings and holds
     * hitFlash.
     */
    public int recentDamage;
    /**
     * Next damage value at which a player car's quarter event fires.
     */
    public int damageMilestone;
    public int prevX;
    public int prevY;
    /**
     * posX >> 4 is both the coordinate passed to tileAt and the value draw scales by 3/2.
     */
    public int posX;
    public int posY;
    public int angle;
    public boolean inCorner;
    private boolean accelerating;
    private boolean reversing;
    private boolean braking;
    private int steerDirection;
    private int steerCount;
    private int steerThreshold;
    public int prevVelX;
    public int prevVelY;
    public int velX;
    public int velY;
    public int speed;
    /**
     * Top entry of the unboosted engine curve; feeds the computer car's look-ahead distance.
     */
    public int maxCurveValue;
    public int targetX;
    public int targetY;
    /**
     * Vector from the car to its steering target, set each frame for computer cars;
     * collideWithWall uses it to tell whether a wall hit came while heading toward the target.
     */
    public int aimX;
    public int aimY;
    /**
     * Point across a checkpoint line, in 32nds from its first end to its second, that a computer
     * car aims at: 16 is the middle, 5 and 27 the sides used to pass.
     */
    public int lookBlend;
    /**
     * Place across the corridor between the current segment's two edge lines, in 32nds: near 0 at
     * the first edge, near 32 at the second.
     */
    public int lateralPosition;
    public Car closeCar;
    public int segmentIndex;
    public int collisionSide;
    /**
     * Set on both cars by collide so the mirrored call does not resolve the same contact twice;
     * cleared in update.
     */
    private Car collidedWith;
    /**
     * Set when the car hit a wall while moving toward its aim point; a computer car then steers
     * back and clears it once inside both edge lines.
     */
    private boolean slipping;
    public int lastPlace;
    public int place;
    private int placeDelay;
    public int lapCount;
    /**
     * Set when the car rewinds across checkpoint 0, so the next forward crossing of that line
     * restores the index without counting a lap.
     */
    public boolean wrapped;
    /**
     * Distance covered in the race, laps times trackLength plus the place within the current
     * segment; the leader's value is compared with it to speed up trailing computer cars.
     */
    public int trackProgress;
    public int difficulty;
    public boolean finished;
    public int points;
    public int tournamentRank;
    public int cameraOffsetX;
    public int cameraOffsetY;
    public int boostCount;
    public int boostPower;
    public int boostTimer;
    private int smokeIndex = 0;
    private int[] laneOrder = { 0, 1, 2, 3, 4 };
    private int stuckFrames;
    private int warningFrames;
    /**
     * Frames of hit highlight; set to 12 by a hit and counted down only once recentDamage has
     * drained.
     */
    public int hitFlash;
    public static CarSprite[] sprites = new CarSprite[6];

    /**
     * currentCurve gets its own array because updateTrackState rewrites it each frame; the
     * reverse, coast and brake fields refer to the shared static rows, so writing into them would
     * change every car of that type.
     */
    public Car( RaceGame gameRef, int id, int type )
    {
        game = gameRef;
        carId = id;
        carType = type;
        curveLength = engineCurves[ carType ].length;
        currentCurve = new int[ curveLength ];
        reverseCurve = reverseCurves[ carType ];
        coastCurve = coastCurves[ carType ];
        brakeCurve = brakeCurves[ carType ];
        mass = masses[ carType ];
    }

    /**
     * Places the car at a position and heading with no damage and three boosts; segmentCount and
     * difficulty must already be set, since both seed state here.
     */
    public void reset( int x, int y, int angle0 )
    {
        maxDamage = maxDamages[ carType ];
        recentDamage = 0;
        damage = 0;
        damageMilestone = maxDamage >> 2;
        prevX = x;
        posX = x;
        prevY = y;
        posY = y;
        angle = angle0;
        inCorner = false;
        braking = false;
        reversing = false;
        accelerating = false;
        steerDirection = 1;
        steerThreshold = 0;
        steerCount = 0;
        prevVelX = 0;
        velX = 0;
        prevVelY = 0;
        velY = 0;
        speed = 0;
        maxCurveValue = engineCurves[ carType ][ curveLength - 1 ];
        lookBlend = 16;
        closeCar = null;
        // Starting on the last segment means the first crossing of checkpoint 0 wraps the index
        // and lifts lapCount from -1 to 0.
        segmentIndex = segmentCount - 1;
        collisionSide = -1;
        collidedWith = null;
        slipping = false;
        // The starting place is taken from difficulty.
        lastPlace = difficulty;
        place = lastPlace;
        placeDelay = 2;
        // -1 marks a car that has not crossed checkpoint 0 yet; until then update never steps the
        // index backward.
        lapCount = -1;
        wrapped = false;
        trackProgress = 0;
        cameraOffsetY = 0;
        cameraOffsetX = 0;
        boostCount = 3;
        boostPower = 0;
        boostTimer = 0;
        smokeIndex = 0;
        game.shuffle( laneOrder, 20 );
        warningFrames = 0;
        stuckFrames = 0;
        finished = false;
    }

    public void accelerate()
    {
        accelerating = true;
        braking = false;
        reversing = false;
    }

    /**
     * For a player car, the first call while accelerating only lifts the throttle; a later call
     * brakes, and updateReversing may then switch to reverse.
     */
    public void brake()
    {
        if ( ( controlType == 0 ) && accelerating )
        {
            accelerating = false;
            return;
        }
        reversing = false;
        accelerating = false;
        braking = true;
        updateReversing();
    }

    /**
     * Tests, axis by axis, that the velocity has no component along the forward vector (sin,
     * -cos), which holds when stopped or rolling backward; at rest both tests pass because each
     * allows zero. Then a player car switches to reverse and any car stops braking.
     */
    public void updateReversing()
    {
        boolean cond1 = ( ( velX >= 0 ) && ( sinTable[ angle ] <= 0 ) ) || ( ( velX <= 0 ) && ( sinTable[ angle ] >= 0 ) );
        boolean cond2 = ( ( velY >= 0 ) && ( cosTable[ angle ] >= 0 ) ) || ( ( velY <= 0 ) && ( cosTable[ angle ] <= 0 ) );
        if ( cond1 && cond2 )
        {
            if ( controlType == 0 )
                reversing = true;
            braking = false;
        }
    }

    /**
     * dir 0 turns left, 2 right, 1 holds straight. The first call in a new direction only arms it,
     * the second turns, and later turns wait for resetDelays more calls; any other direction,
     * including 1, restarts the count.
     */
    public void steer( int dir )
    {
        // Mirrors the input while reversing, so the steering feels the same driving backward.
        if ( reversing )
            dir = 2 - dir;
        if ( ( dir == steerDirection ) && ( steerDirection != 1 ) )
            steerCount++;
        else
        {
            steerCount = 0;
            steerThreshold = 0;
            steerDirection = dir;
        }
        if ( ( steerDirection != 1 ) && ( steerCount > steerThreshold ) )
        {
            steerThreshold = resetDelays[ controlType ];
            steerCount = 0;
            turn( dir, speed > 70 );
        }
    }

    /**
     * Steps the heading by 22.5 degrees and rotates the velocity by about the same angle with
     * factors 237/256 and 98/256; free, true above speed 70, selects the sliding or grip-loss
     * variants below.
     */
    private void turn( int dir, boolean free )
    {
        int nx;
        int ny;
        if ( dir == 0 )
        {
            angle--;
            nx = ( ( ( velX * 237 ) + ( velY * 98 ) ) >> 8 );
            ny = ( ( ( velY * 237 ) - ( velX * 97 ) ) >> 8 );
        }
        else
        {
            angle++;
            nx = ( ( ( velX * 237 ) - ( velY * 97 ) ) >> 8 );
            ny = ( ( ( velY * 237 ) + ( velX * 98 ) ) >> 8 );
        }
        // A fast player car keeps three quarters of its old velocity and one quarter of the
        // rotated one, so motion lags the heading and the car slides until update's lateral grip
        // pulls it round.
        if ( ( controlType == 0 ) && free )
        {
            velX = ( ( ( nx << 2 ) + ( velX * 12 ) ) >> 4 );
            velY = ( ( ( ny << 2 ) + ( velY * 12 ) ) >> 4 );
        }
        else
        {
            velX = nx;
            velY = ny;
            // A fast computer car follows the heading fully but loses velocity by gripFactors out
            // of 64.
            if ( ( controlType == 1 ) && free )
            {
                velX = ( ( velX * gripFactors[ carType ] ) >> 6 );
                velY = ( ( velY * gripFactors[ carType ] ) >> 6 );
            }
        }
        if ( angle < 0 )
            angle = 15;
        if ( angle >= 16 )
            angle = 0;
    }

    /**
     * prevX and prevY keep the start of this move; collide and collideWithWall back the car up
     * along the line from prev to pos.
     */
    private void move()
    {
        prevX = posX;
        prevY = posY;
        posX += velX;
        posY += velY;
    }

    /**
     * Needs a charge left and the last boost's timer run out. At angle 4, sin 256, velX gains 120.
     * While boostPower stays set, the engine curve is raised, collide weights the damage this car
     * deals by 1.5, and a player car takes no damage.
     */
    public boolean tryBoost()
    {
        boolean boosted = false;
        if ( ( boostCount > 0 ) && ( boostTimer == 0 ) )
        {
            boostPower = boostForces[ carType ];
            boostTimer = boostCooldowns[ carType ];
            velX += ( ( sinTable[ angle ] * boostPower ) >> 8 );
            velY -= ( ( cosTable[ angle ] * boostPower ) >> 8 );
            boostCount--;
            boosted = true;
        }
        return boosted;
    }

    /**
     * Debounces race position: a new place is shown once it has been reported on three consecutive
     * calls, so place 3 followed by reports 2, 2, 2 shows 2 on the third. immediate sets the place
     * at once and marks the car finished.
     */
    public void setPlace( int newPlace, boolean immediate )
    {
        if ( immediate )
        {
            finished = true;
            place = newPlace;
        }
        else if ( newPlace != lastPlace )
        {
            placeDelay = 2;
        }
        else if ( newPlace != place )
        {
            placeDelay--;
            if ( placeDelay <= 0 )
            {
                place = newPlace;
                placeDelay = 2;
            }
        }
        lastPlace = newPlace;
    }

    // Sign of the cross product tells on which side of checkpoint line i the car is.
    public int segmentSide( int i )
    {
        // Index segmentCount, the line after the last, wraps to checkpoint 0.
        if ( i >= segmentCount )
            i = 0;
        int x1 = segmentX1[ i ];
        int y1 = segmentY1[ i ];
        int dx = segmentX2[ i ] - x1;
        return ( ( segmentY2[ i ] - y1 ) * ( posX - x1 ) ) - ( dx * ( posY - y1 ) );
    }

    // Pushes overlapping cars apart, exchanges momentum and applies damage to both.
    public boolean collide( Car j )
    {
        boolean hasImpact = false;
        int otherX = j.posX;
        int otherY = j.posY;
        int dist = RaceGame.approxDistance( otherX - this.posX, otherY - this.posY );
        // 192 is the contact distance between car centres; beyond it nothing happens.
        if ( dist < 192 )
        {
            // Already resolved this frame from the other car's side.
            if ( j == collidedWith )
                return false;
            int prevOtherX = j.prevX;
            int prevOtherY = j.prevY;
            int prevDist = RaceGame.approxDistance( prevOtherX - this.prevX, prevOtherY - this.prevY );
            // Keeps the divisor in the next line non-zero when the distance did not change.
            if ( prevDist == dist )
                prevDist++;
            // ratio is the share of this frame's move to keep, out of 256, backing both cars up to
            // about contact distance with 32/256 extra. Example: dist 160, prevDist 200: (32 << 8)
            // / 40 = 204, plus 32 is 236, so ratio 20 keeps 20/256 of each move.
            int ratio = 256 - ( ( ( 192 - dist ) << 8 ) / ( prevDist - dist ) + 32 );
            this.posX = this.prevX + ( ( ( this.posX - this.prevX ) * ratio ) >> 8 );
            this.posY = this.prevY + ( ( ( this.posY - this.prevY ) * ratio ) >> 8 );
            int otherPrevX = prevOtherX + ( ( ( otherX - prevOtherX ) * ratio ) >> 8 );
            int otherPrevY = prevOtherY + ( ( ( otherY - prevOtherY ) * ratio ) >> 8 );
            // Contact point halfway between the backed-up cars; dxA, dyA and dxB, dyB point from
            // each car to it.
            int midX = ( this.posX + otherPrevX ) >> 1;
            int midY = ( this.posY + otherPrevY ) >> 1;
            int otherVelX = j.velX;
            int otherVelY = j.velY;
            int dxA = midX - this.posX;
            int dyA = midY - this.posY;
            int dxB = midX - otherPrevX;
            int dyB = midY - otherPrevY;
            // Both cars' pre-impact velocities projected onto their offsets to the contact point,
            // measuring how hard they close in; clamping at zero leaves cars that are parting
            // undamaged.
            int dot = ( ( dxA * this.velX ) + ( dyA * this.velY ) ) + ( ( dxB * otherVelX ) + ( dyB * otherVelY ) );
            if ( dot < 0 )
                dot = 0;
            // Each car keeps a quarter of its own velocity and takes half the other's, so 40
            // against 0 leaves 10 and gives 20; then each is pushed away from the contact point by
            // a sixth of its offset to it.
            j.velX = ( ( ( otherVelX * 8 ) + ( this.velX * 16 ) ) >> 5 );
            j.velY = ( ( ( otherVelY * 8 ) + ( this.velY * 16 ) ) >> 5 );
            this.velX = ( ( ( this.velX * 8 ) + ( otherVelX * 16 ) ) >> 5 );
            this.velY = ( ( ( this.velY * 8 ) + ( otherVelY * 16 ) ) >> 5 );
            this.velX -= ( ( dxA * 16 ) / 96 );
            this.velY -= ( ( dyA * 16 ) / 96 );
            j.velX -= ( ( dxB * 16 ) / 96 );
            j.velY -= ( ( dyB * 16 ) / 96 );
            // j was backed up only in local variables until here.
            j.posX = otherPrevX;
            j.posY = otherPrevY;
            this.collidedWith = j;
            j.collidedWith = this;
            hasImpact = true;
            // The impact on this car grows with the other car's mass and the massFactors weight
            // for the pair; impactB likewise grows with this car's mass.
            int impactA = dot * massFactors[ j.controlType ][ controlType ] * j.mass;
            int impactB = dot * massFactors[ controlType ][ j.controlType ] * mass;
            // Forward component, times 256, of the direction to the contact point. The limit is
            // sin 45° times 96, half the contact distance: contacts more than about 45° toward the
            // front use frontHitFactors, toward the rear rearHitFactors, side contacts
            // sideHitFactors.
            int dirA = ( ( sinTable[ angle ] * dxA ) - ( cosTable[ angle ] * dyA ) );
            int dirB = ( ( sinTable[ j.angle ] * dxB ) - ( cosTable[ j.angle ] * dyB ) );
            int scaleA;
            if ( dirA > ( sinTable[ 2 ] * 96 ) )
                scaleA = impactA * frontHitFactors[ carType ];
            else if ( dirA < ( sinTable[ 14 ] * 96 ) )
                scaleA = impactA * rearHitFactors[ carType ];
            else
                scaleA = impactA * sideHitFactors[ carType ];
            int scaleB;
            if ( dirB > ( sinTable[ 2 ] * 96 ) )
                scaleB = impactB * frontHitFactors[ carType ];
            else if ( dirB < ( sinTable[ 14 ] * 96 ) )
                scaleB = impactB * rearHitFactors[ carType ];
            else
                scaleB = impactB * sideHitFactors[ carType ];
            // Damage is the weighted impact divided by 9600, then by 8.
            int forceA = scaleA / 9600;
            int forceB = scaleB / 9600;
            int damageA = forceA >> 3;
            int damageB = forceB >> 3;
            // A boosting car deals one and a half times the damage: 20 becomes 30.
            if ( boostPower > 0 )
                damageB = ( ( damageB * 48 ) >> 5 );
            if ( j.boostPower > 0 )
                damageA = ( ( damageA * 48 ) >> 5 );
            takeDamage( damageA, j );
            j.takeDamage( damageB, this );
        }
        return hasImpact;
    }

    /**
     * Adds the hit to damage and recentDamage and starts the hit flash; zero or negative amounts
     * change nothing but the milestone check.
     */
    public void takeDamage( int add, Car other )
    {
        // A player car with an active boost ignores the hit and raises event 3.
        if ( ( controlType == 0 ) && ( boostPower > 0 ) )
        {
            game.onEvent( this, 3 );
            add = 0;
        }
        // The gain is capped so damage never passes maxDamage; event 1 fires only on the call
        // that reaches the cap.
        if ( damage < maxDamage && add > 0 )
        {
            if ( damage + add >= maxDamage )
            {
                game.onEvent( this, 1 );
                if ( other.controlType == 0 )
                {
                    other.applyPickup( 0, 0 );
                }
                add = maxDamage - damage;
            }
            damage += add;
            recentDamage += add;
            hitFlash = 12;
        }
        // Milestones fall every quarter of maxDamage, for 1800 at 450, 900, 1350 and 1800. Only one
        // step is taken per call, so a large gain catches up over later calls.
        if ( ( controlType == 0 ) && ( damage >= damageMilestone ) )
        {
            damageMilestone += ( maxDamage >> 2 );
            game.onEvent( this, 2 );
        }
    }

    /**
     * type 0 adds boost charges, capped at five; type 1 repairs damage; other types are ignored.
     */
    public void applyPickup( int type, int amount )
    {
        switch ( type )
        {
            case 0:
                boostCount += amount;
                if ( boostCount > 5 )
                    boostCount = 5;
                break;
            case 1:
            {
                int fullDamage = maxDamages[ carType ];
                // Removes amount sixteenths of maxDamage: amount 4 at 1800 removes 450.
                damage -= ( amount * fullDamage ) >> 4;
                if ( damage < 0 )
                    damage = 0;
                // Clearing recentDamage makes the health warnings in update use the damage as it
                // now stands.
                recentDamage = 0;
            }
            break;
        }
    }

    /**
     * If bit 128 of the flags of the tile under the car is set, picks the tile face entered from
     * the direction of the last move, pushes the car back out, records the face in collisionSide
     * for the next update, and returns true.
     */
    public boolean collideWithWall()
    {
        // A stationary car is left where it is and reports no hit.
        if ( ( velX == 0 ) && ( velY == 0 ) )
            return false;
        boolean hit = false;
        int cellX = posX >> 4;
        int cellY = posY >> 4;
        int flags = game.tileAt( cellX, cellY );
        if ( ( flags & 128 ) != 0 )
        {
            int dx = posX - prevX;
            int dy = posY - prevY;
            int fx = cellX & 15;
            int fy = cellY & 15;
            // Faces 0 and 2 are resolved in y and faces 1 and 3 in x; the move's quadrant allows
            // two faces, and comparing fx * dy with fy * dx picks one.
            int side;
            if ( dx > 0 )
            {
                if ( dy > 0 )
                {
                    if ( fx * dy < fy * dx )
                        side = 3;
                    else
                        side = 0;
                }
                else
                {
                    fy -= 16;
                    if ( fx * dy < fy * dx )
                        side = 2;
                    else
                        side = 3;
                }
            } else {
                fx -= 16;
                if ( dy > 0 )
                {
                    if ( fx * dy < fy * dx )
                        side = 0;
                    else
                        side = 1;
                }
                else {
                    fy -= 16;
                    if ( fx * dy < fy * dx )
                        side = 1;
                    else
                        side = 2;
                }
            }
            switch ( side )
            {
                case 0:
                {
                    // A zero move component becomes 1 or -1 to avoid dividing by zero; the other
                    // coordinate is pulled back toward prev by ratio.
                    if ( dy == 0 )
                        dy = 1;
                    int ratio = 256 - ( ( fy << 12 ) / dy + 32 );
                    posX = ( prevX + ( ( ( posX - prevX ) * ratio ) >> 8 ) );
                    posY -= ( fy + 1 ) << 4;
                    break;
                }
                case 1:
                {
                    if ( dx == 0 )
                        dx = -1;
                    int ratio = 256 - ( ( fx << 12 ) / dx + 32 );
                    posY = ( prevY + ( ( ( posY - prevY ) * ratio ) >> 8 ) );
                    posX -= ( fx - 1 ) << 4;
                    break;
                }
                case 2:
                {
                    if ( dy == 0 )
                        dy = -1;
                    int ratio = 256 - ( ( fy << 12 ) / dy + 32 );
                    posX = ( prevX + ( ( ( posX - prevX ) * ratio ) >> 8 ) );
                    posY -= ( fy - 1 ) << 4;
                    break;
                }
                case 3:
                {
                    if ( dx == 0 )
                        dx = 1;
                    int ratio = 256 - ( ( fx << 12 ) / dx + 32 );
                    posY = ( prevY + ( ( ( posY - prevY ) * ratio ) >> 8 ) );
                    posX -= ( fx + 1 ) << 4;
                    break;
                }
            }
            // slipping is set only when the hit came while moving toward the aim point; a tile
            // whose flags are -1 still blocks but never sets it.
            if ( ( ( dx * aimX ) + ( dy * aimY ) ) > 0 )
            {
                if ( flags != -1 )
                    this.slipping = true;
            }
            hit = true;
            // Odd sides make update zero velX, even sides velY.
            collisionSide = side;
        }
        return hit;
    }

    /**
     * Scans from the end for the last entry at or below value, returning -1 if value is below the
     * first entry; curves start at 0, so a speed of 0 or more finds a slot. Example: {0, 2, 4, 6}
     * with 5 gives 2.
     */
    public int findIndex( int[] arr, int value )
    {
        for ( int index = arr.length; --index >= 0; )
        {
            if ( value >= arr[ index ] )
                return index;
        }
        return -1;
    }

    /**
     * Turns a speed in slot index of a rising curve into this frame's acceleration: the next gap,
     * blended toward the gap after it by how far value is into the slot. In the last two slots it
     * returns the top entry minus speed, zero or negative at or above the top, so speed settles
     * there.
     */
    public int interpolateForward( int[] arr, int index, int value )
    {
        int interpolatedValue;
        int delta1;
        int delta2;
        int i;
        if ( index < 0 )
            index = 0;
        int curveLengthForward = arr.length - index;
        if ( curveLengthForward == 1 )
        {
            interpolatedValue = arr[ index ] - speed;
        }
        else if ( curveLengthForward == 2 )
        {
            interpolatedValue = arr[ index + 1 ] - speed;
        }
        else
        {
            // Example, type 0 curve at speed 15: slot 1, gaps 9 and 8, i = (5 << 8) / 9 = 142,
            // result (9 * 114 + 8 * 142) >> 8 = 8.
            delta1 = arr[ index + 1 ] - arr[ index ];
            delta2 = arr[ index + 2 ] - arr[ index + 1 ];
            i = ( ( value - arr[ index ] ) << 8 ) / delta1;
            interpolatedValue = ( ( ( ( delta1 * ( 256 - i ) ) + ( delta2 * i ) ) >> 8 ) );
        }
        return interpolatedValue;
    }

    /**
     * Gives drag for a speed in slot index: in slot 0 the drag equals the speed, so a slow car
     * stops in one frame; in the last slot, the final gap; elsewhere the gap below blended toward
     * the gap above. With {0, 2, 5, 20}: speed 1 gives 1, speed 10 gives (3 * 171 + 15 * 85) >> 8
     * = 6, speed 30 gives 15.
     */
    public int interpolateBackward( int[] arr, int index, int value )
    {
        int interpolatedValue;
        int delta1;
        int delta2;
        int i;
        int curveLengthBackward = arr.length - index;
        if ( curveLengthBackward == 1 )
        {
            interpolatedValue = arr[ index ] - arr[ index - 1 ];
        }
        else if ( curveLengthBackward == arr.length )
        {
            interpolatedValue = value;
        }
        else
        {
            delta1 = arr[ index + 1 ] - arr[ index ];
            delta2 = arr[ index ] - arr[ index - 1 ];
            i = ( ( value - arr[ index ] ) << 8 ) / delta1;
            interpolatedValue = ( ( ( ( ( delta2 * ( 256 - i ) ) + ( delta1 * i ) ) >> 8 ) ) );
        }
        return interpolatedValue;
    }

    /**
     * Advances one frame. The checkpoint step comes first so updateTrackState measures from the
     * right segment, and a computer car's input calls made there set the flags read below.
     */
    public void update()
    {
        // Crossing the next line moves on one segment; wrapping past the last counts a lap unless
        // the car is only undoing a rewind or has finished.
        if ( segmentSide( segmentIndex + 1 ) >= 0 )
        {
            segmentIndex++;
            if ( segmentIndex >= segmentCount )
            {
                segmentIndex = 0;
                if ( wrapped )
                {
                    wrapped = false;
                }
                else if ( !finished )
                {
                    lapCount++;
                    game.onEvent( this, 0 );
                    applyPickup( 0, 0 );
                }
            }
        }
        else if ( lapCount >= 0 && segmentSide( segmentIndex ) < 0 )
        {
            // Behind the current line once racing: step back one segment.
            segmentIndex--;
            if ( segmentIndex < 0 )
            {
                segmentIndex = segmentCount - 1;
                wrapped = true;
            }
        }
        updateTrackState();
        // Stops motion through the wall face the last collideWithWall reported; each report is
        // used once.
        if ( collisionSide >= 0 )
        {
            if ( ( collisionSide & 1 ) > 0 )
                velX = 0;
            else
                velY = 0;
            collisionSide = -1;
        }
        collidedWith = null;
        // recentDamage drains 50 per frame; hitFlash counts down only once it is empty.
        if ( recentDamage > 0 )
        {
            if ( 50 > recentDamage )
            {
                recentDamage = 0;
            }
            else
            {
                recentDamage -= 50;
            }
        }
        else if ( hitFlash > 0 )
        {
            hitFlash--;
        }
        prevVelX = velX;
        prevVelY = velY;
        int baseX = 0;
        int baseY = 0;
        int cos = cosTable[ angle ];
        int sin = sinTable[ angle ];
        // Split velocity into forward and lateral parts relative to the heading.
        int fwd = ( velX * sin ) - ( velY * cos );
        int fwdX = ( fwd * sin ) >> 16;
        int fwdY = ( fwd * -cos ) >> 16;
        speed = RaceGame.approxDistance( fwdX, fwdY );
        int latX = velX - fwdX;
        int latY = velY - fwdY;
        int latSpeed = RaceGame.approxDistance( latX, latY );
        // Lateral speed above 12 counts as cornering, which limits grip, disables the brake branch
        // and leaves skid marks.
        inCorner = latSpeed > 12;
        int dvx;
        int dvy;
        // Below 12 the whole sideways velocity is cancelled; from 12 to 60 only 3 units per frame
        // are removed, so the car slides; above 60 the excess is turned from sideways into forward
        // speed, so lateral 80 moves 20 units into the heading.
        if ( inCorner )
        {
            if ( latSpeed > 60 )
            {
                int extra = latSpeed - 60;
                dvx = baseX + ( ( ( ( sin * extra ) >> 8 ) - ( ( latX * extra ) / latSpeed ) ) );
                dvy = baseY - ( ( ( ( cos * extra ) >> 8 ) + ( ( latY * extra ) / latSpeed ) ) );
            }
            else
            {
                dvx = baseX - ( ( latX * 3 ) / latSpeed );
                dvy = baseY - ( ( latY * 3 ) / latSpeed );
            }
        }
        else
        {
            dvx = baseX - latX;
            dvy = baseY - latY;
        }
        if ( accelerating )
        {
            int offset;
            int idx;
            // Moving backward, throttle uses the fixed push of the curve's second entry; moving
            // forward, it reads the speed's slot.
            if ( fwd <= 0 )
            {
                offset = currentCurve[ 1 ];
            }
            else
            {
                idx = findIndex( currentCurve, speed );
                offset = interpolateForward( currentCurve, idx, speed );
            }
            dvx += ( ( sin * offset ) >> 8 );
            dvy -= ( ( cos * offset ) >> 8 );
        }
        else if ( reversing )
        {
            int offset;
            // Mirror of the throttle case for driving backward.
            if ( fwd > 0 )
            {
                offset = reverseCurve[ 1 ];
            }
            else
            {
                int idx = findIndex( reverseCurve, speed );
                offset = interpolateForward( reverseCurve, idx, speed );
            }
            dvx -= ( ( sin * offset ) >> 8 );
            dvy += ( ( cos * offset ) >> 8 );
        }
        else if ( braking && !( inCorner ) )
        {
            if ( ( ( velX > 0 ) && ( prevVelX < 0 ) ) || ( ( velX < 0 ) && ( prevVelX > 0 ) ) )
                velX = 0;
            if ( ( ( velY > 0 ) && ( prevVelY < 0 ) ) || ( ( velY < 0 ) && ( prevVelY > 0 ) ) )
                velY = 0;
            speed = RaceGame.approxDistance( velX, velY );
            if ( speed > 0 )
            {
                int idx = findIndex( brakeCurve, speed );
                int drag = interpolateBackward( brakeCurve, idx, speed );
                // Drag acts against the velocity, drag units per frame spread over the axes by
                // velocity over speed.
                dvx -= ( ( velX * drag ) / speed );
                dvy -= ( ( velY * drag ) / speed );
            }
            // A player car may switch to reverse once braking has stopped it.
            if ( ( controlType == 0 ) )
                updateReversing();
        }
        else
        {
            speed = RaceGame.approxDistance( velX, velY );
            if ( speed > 0 )
            {
                int drag;
                // While cornering, coast drag is the fixed second entry.
                if ( inCorner )
                {
                    drag = coastCurve[ 1 ];
                }
                else
                {
                    int idx = findIndex( coastCurve, speed );
                    drag = interpolateBackward( coastCurve, idx, speed );
                }
                dvx -= ( ( velX * drag ) / speed );
                dvy -= ( ( velY * drag ) / speed );
            }
        }
        velX += dvx;
        velY += dvy;
        speed = RaceGame.approxDistance( velX, velY );
        move();
        // A computer car's flags last one frame, since updateTrackState sets them afresh; a player
        // car's persist until its next input call.
        if ( controlType != 0 )
        {
            braking = false;
            reversing = false;
            accelerating = false;
        }
        if ( inCorner )
        {
            stuckFrames++;
            // While cornering, a skid mark every 6 frames; if the game spawns none, it retries on
            // the next frame.
            if ( ( stuckFrames >= 6 ) && ( spawnEffect( 0 ) != null ) )
                stuckFrames = 0;
        }
        else
        {
            stuckFrames = 0;
        }
        // Room left below maxDamage in quarters, with recentDamage added so recent hits delay
        // warnings. Example: maxDamage 1800, damage 1500, no recent damage: 300*4/1800 = 0, warnLevel
        // 3; at 1000 it is 1, at 500 it is 2; lower values warn not at all.
        int healthQuarters = ( ( ( ( ( maxDamage + recentDamage ) - damage ) * 4 ) ) / maxDamage );
        int warnLevel = -1;
        switch ( healthQuarters )
        {
            case 0:
                warnLevel = 3;
                break;
            case 1:
                warnLevel = 2;
                break;
            case 2:
                warnLevel = 1;
                break;
        }
        // warnLevel rises from 1 to 3 as health falls; a warning effect is spawned after more than
        // 4 frames at a level, and the counter keeps growing until one spawns.
        if ( warnLevel >= 0 )
        {
            warningFrames++;
            boolean warn;
            if ( warnLevel == 3 )
                warn = warningFrames > 4;
            else
                warn = warningFrames > 4;
            if ( warn && ( spawnEffect( warnLevel ) != null ) )
                warningFrames = 0;
        }
        else
        {
            warningFrames = 0;
        }
    }

    /**
     * skidOffset needs an entry for each of the 16 headings; smokeOffset entries are used in
     * turn, five per cycle.
     */
    private Effect spawnEffect( int kind )
    {
        // Offsets are relative to a base of -12, -14 from the car; the result is null when the
        // game spawns nothing.
        Effect effect;
        int baseX = -12;
        int baseY = -14;
        if ( kind == 0 )
        {
            int x = baseX + skidOffsetX[ angle ];
            int y = baseY + skidOffsetY[ angle ];
            // A skid mark is tied to the car at spawn; smoke is attached afterwards, and only if
            // one was created.
            effect = game.spawnEffect( kind, x, y, this );
        }
        else
        {
            int x = baseX + smokeOffsetX[ smokeIndex ];
            int y = baseY + smokeOffsetY[ smokeIndex ];
            smokeIndex++;
            if ( smokeIndex >= 5 )
                smokeIndex = 0;
            effect = game.spawnEffect( kind, x, y, null );
            if ( effect != null )
                effect.attach( this );
        }
        return effect;
    }

    /**
     * Rebuilds the engine curve with boost, counts the boost down, updates trackProgress and
     * lateralPosition, and for a computer car chooses a target point and calls steer, brake or
     * accelerate.
     */
    private void updateTrackState()
    {
        // Restoring the base curve stops earlier frames' speed-ups from piling up.
        System.arraycopy( engineCurves[ carType ], 0, currentCurve, 0, curveLength );
        if ( ( boostTimer > 0 ) && ( --boostTimer == 0 ) )
            boostPower = 0;
        // Adds a ramp to the top entries: boostPower 120 on a 16-entry curve adds 120 to the last,
        // 119 to the one before, down to 105 on the first.
        for ( int i = curveLength, boost = boostPower; --i >= 0 && boost > 0; --boost )
            currentCurve[ i ] += boost;
        maxCurveValue = engineCurves[ carType ][ curveLength - 1 ];
        int ax = segmentX1[ segmentIndex ];
        int ay = segmentY1[ segmentIndex ];
        int bx = segmentX2[ segmentIndex ];
        int by = segmentY2[ segmentIndex ];
        int nextIdx = segmentIndex + 1;
        if ( nextIdx >= segmentCount )
            nextIdx = 0;
        int nx1 = segmentX1[ nextIdx ];
        int ny1 = segmentY1[ nextIdx ];
        int nx2 = segmentX2[ nextIdx ];
        int ny2 = segmentY2[ nextIdx ];
        int midX = posX - ( ( nx2 + nx1 ) >> 1 );
        int midY = posY - ( ( ny2 + ny1 ) >> 1 );
        int segLen = segmentLengths[ segmentIndex ];
        // lenOffset grows from 0 toward segLen as the car nears the midpoint of the next line:
        // segLen 400 at distance 150 gives 250, and it is 0 when farther than segLen.
        int lenOffset = segLen - RaceGame.approxDistance( midX, midY );
        if ( lenOffset < 0 )
            lenOffset = 0;
        // Before the first crossing lapCount is -1, so progress sits one trackLength below zero.
        trackProgress = ( ( game.trackLength * lapCount ) + segmentOffsets[ segmentIndex ] + lenOffset ) - segLen;
        int dirX1 = segmentDirX1[ segmentIndex ];
        int dirY1 = segmentDirY1[ segmentIndex ];
        int dirX2 = segmentDirX2[ segmentIndex ];
        int dirY2 = segmentDirY2[ segmentIndex ];
        int relX = posX - ax;
        int relY = posY - ay;
        int relX2 = posX - nx2;
        int relY2 = posY - ny2;
        // Cross products give distances to the segment's two edge lines; their ratio times 32
        // places the car across the corridor, so 10 from the first edge and 30 from the second
        // gives 8.
        lateralPosition = ( relY * dirX1 - relX * dirY1 ) << 5;
        lateralPosition /= ( relY * dirX1 + relX2 * dirY2 - ( relX * dirY1 + relY2 * dirX2 ) );
        // Computer-driven cars pick a target point ahead and steer towards it.
        if ( ( controlType == 1 ) )
        {
            // At the damage cap a computer car gets no input and coasts under drag.
            if ( damage >= maxDamage )
                return;
            // Default target: lookBlend 32nds along the next checkpoint line.
            int blendX = nx1 + ( ( ( nx2 - nx1 ) * lookBlend ) >> 5 );
            int blendY = ny1 + ( ( ( ny2 - ny1 ) * lookBlend ) >> 5 );
            int extraX = 0;
            int cosVal = cosTable[ angle ];
            int sinVal = sinTable[ angle ];
            boolean inRange = false;
            boolean brakeNow = false;
            int mode = game.raceMode;
            // With a car within 1500, it counts as on the first side (lateralPosition up to 10),
            // the second (22 or more) or central. This car aims for the far side when it already
            // leans that way, or for its own side against a central car; otherwise lookBlend stays
            // 16.
            closeCar = game.findNearbyCar( this, 1500, 0 );
            lookBlend = 16;
            if ( closeCar != null )
            {
                int lb = 16;
                if ( ( closeCar.lateralPosition <= 10 ) )
                    lb = 5;
                else if ( ( closeCar.lateralPosition >= 22 ) )
                    lb = 27;
                switch ( lb )
                {
                    case 5:
                        if ( lateralPosition > 16 )
                            lookBlend = 27;
                        break;
                    case 16:
                        if ( lateralPosition < 16 )
                            lookBlend = 5;
                        else
                            lookBlend = 27;
                        break;
                    case 27:
                        if ( ( lateralPosition < 16 ) )
                            lookBlend = 5;
                        break;
                }
            }
            // Speed-up added as a ramp like boost: a track value, 5 while passing outside race
            // mode 1, the difficulty term, and outside mode 1 a catch-up of gap * 182 >> 16, so
            // 3600 behind the leader adds 9.
            int extraDelay = ( inRange ? 1 : 0 ) + game.getTrackValue();
            if ( ( lookBlend != 16 ) && ( mode != 1 ) )
                extraDelay += 5;
            extraDelay += trafficDelays[ difficulty ];
            if ( mode != 1 )
            {
                int gap = game.carsByPlace[ 0 ].trackProgress - trackProgress;
                if ( gap > 0 )
                    extraDelay += ( gap * 182 ) >> 16;
            }
            for ( int i = curveLength, delay = extraDelay; --i >= 0 && delay > 0; --delay )
                currentCurve[ i ] += delay;
            maxCurveValue = engineCurves[ carType ][ curveLength - 1 ];
            // Recovery after a wall hit: the target runs from the middle of the current line
            // toward the next target as lenOffset grows. brakeNow here only marks a target as
            // chosen; it is recomputed from the target angle further down.
            if ( slipping )
            {
                int baseTX = ax + ( ( ( bx - ax ) * 16 ) >> 5 );
                int baseTY = ay + ( ( ( by - ay ) * 16 ) >> 5 );
                int segLen2 = segmentLengths[ segmentIndex ];
                targetX = ( baseTX + ( ( ( blendX - baseTX ) * lenOffset ) / segLen2 ) );
                targetY = ( baseTY + ( ( ( blendY - baseTY ) * lenOffset ) / segLen2 ) );
                brakeNow = true;
            }
            if ( !brakeNow || slipping )
            {
                int crossA = relY * dirX1 - relX * dirY1;
                // Outside either edge line: head for the next line's target, with throttle only
                // within 45 degrees of it, as extraX is cos 45.
                if ( ( crossA < 0 ) && !brakeNow )
                {
                    targetX = blendX;
                    targetY = blendY;
                    extraX = cosTable[ 2 ];
                    brakeNow = true;
                }
                int crossB = relX2 * dirY2 - relY2 * dirX2;
                if ( ( crossB < 0 ) && !brakeNow )
                {
                    targetX = blendX;
                    targetY = blendY;
                    extraX = cosTable[ 2 ];
                    brakeNow = true;
                }
                if ( slipping && ( crossA > 0 ) && ( crossB > 0 ) )
                    slipping = false;
            }
            // Same test for the position three frames ahead, with a 22.5-degree throttle cone.
            if ( !brakeNow )
            {
                int aheadX = posX + ( 3 * velX );
                int aheadY = posY + ( 3 * velY );
                if ( ( ( aheadY - ay ) * dirX1 - ( aheadX - ax ) * dirY1 ) < 0 )
                {
                    targetX = blendX;
                    targetY = blendY;
                    extraX = cosTable[ 1 ];
                    brakeNow = true;
                }
                if ( ( ( aheadX - nx2 ) * dirY2 - ( aheadY - ny2 ) * dirX2 ) < 0 )
                {
                    targetX = blendX;
                    targetY = blendY;
                    extraX = cosTable[ 1 ];
                    brakeNow = true;
                }
            }
            if ( !brakeNow )
            {
                // Look-ahead grows with speed and top speed and counts from the start of the
                // current segment, hence lenOffset; walking the checkpoint chain, the target goes
                // on the segment where it runs out, between the two lines' lookBlend points. Speed
                // 50, top 83, lenOffset 100 gives 682.
                int look = ( 5 * speed ) + ( 4 * maxCurveValue ) + lenOffset;
                for ( int zi = segmentIndex; look > 0; zi++ )
                {
                    if ( zi >= segmentCount )
                        zi = 0;
                    int segL = segmentLengths[ zi ];
                    if ( look < segL )
                    {
                        int sx1 = segmentX1[ zi ];
                        int sy1 = segmentY1[ zi ];
                        int sx2 = segmentX2[ zi ];
                        int sy2 = segmentY2[ zi ];
                        int bx1 = sx1 + ( ( ( sx2 - sx1 ) * lookBlend ) >> 5 );
                        int by1 = sy1 + ( ( ( sy2 - sy1 ) * lookBlend ) >> 5 );
                        int ni = zi + 1;
                        if ( ni >= segmentCount )
                            ni = 0;
                        int nsx1 = segmentX1[ ni ];
                        int nsy1 = segmentY1[ ni ];
                        int nsx2 = segmentX2[ ni ];
                        int nsy2 = segmentY2[ ni ];
                        int bx2 = nsx1 + ( ( ( nsx2 - nsx1 ) * lookBlend ) >> 5 );
                        int by2 = nsy1 + ( ( ( nsy2 - nsy1 ) * lookBlend ) >> 5 );
                        targetX = ( bx1 + ( ( ( bx2 - bx1 ) * look ) / segL ) );
                        targetY = ( by1 + ( ( ( by2 - by1 ) * look ) / segL ) );
                        look = 0;
                        // Setting look to 0 ends the walk once the target is set.
                        continue;
                    }
                    look -= segL;
                }
            }
            int tdx = targetX - posX;
            aimX = tdx;
            int tdy = targetY - posY;
            aimY = tdy;
            int dist = RaceGame.approxDistance( tdx, tdy );
            // cross is 256 times the target distance times the cosine of the angle between heading
            // and target, so comparing it with dist times a table cosine tests that angle.
            int cross = ( sinVal * tdx ) - ( cosVal * tdy );
            boolean left = cross < ( dist * cosTable[ 1 ] );
            boolean right = cross < ( dist * extraX );
            brakeNow = cross < ( dist * cosTable[ 4 ] );
            // More than 22.5 degrees off: steer toward the target, left (0) when it lies left of
            // the heading.
            if ( left )
            {
                if ( ( ( cosVal * tdx ) + ( sinVal * tdy ) ) < 0 )
                    steer( 0 );
                else
                    steer( 2 );
            }
            // More than 90 degrees off, as cos 90 is 0: brake and skip the throttle.
            if ( brakeNow )
            {
                brake();
                return;
            }
            // Throttle only inside the cone set by extraX.
            if ( !right )
            {
                accelerate();
            }
        }
    }

    /**
     * Draws the sprite for the heading at posX >> 4 scaled by 3/2, so posX 1600 draws at x 150.
     */
    public void draw( Graphics g )
    {
        int x = ( posX >> 4 );
        int y = ( posY >> 4 );
        sprites[ carType ].draw( g, x * 3 >> 1, y * 3 >> 1, angle );
    }
}
