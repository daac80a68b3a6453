/*
 * Runs a small top-down car racing game on a 176x208 canvas: one game thread in run() paces frames
 * with timeFrame, reads keys with handleInput and then advances whatever the current integer mode
 * needs, while paint draws the screen chosen by the same mode. Race data comes from loadTrack,
 * which fills the tile map, obstacles, checkpoint lines and pickups. updateRace moves, collides
 * and ranks the cars. The cars report finish, destruction and hits back through onEvent, which
 * ends the race. finishLap then scores it, updates records and tournament standings, and stores
 * everything through saveProgress. The menus, info screens, name entry and score-table upload are
 * all modes in the same loop, and setScreen and showMenu are the only ways the mode changes.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RaceGame extends BaseCanvas
        implements Runnable, CommandListener {
    /**
     * Maps a score-table cursor (levelIndex in modes 30 and 31) to a track number. The order is
     * the identity over the 12 tracks, so uploadScore sends table n+1 for track n and
     * clampSelection wraps at 12.
     */
    private final static byte[] levelOrder = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
    private static String statusText = null;
    /**
     * Splash images shown in turn by loadNextAsset stage 0. With one entry, splashIndex reaches 1
     * after the first image and loading moves on.
     */
    private static final String[] logoPaths = {"/logo_136x145-32c.png"};
    /**
     * Display time in milliseconds for each splash. The run loop subtracts each frame's measured
     * time from splashTimer and skips input and mode logic until it drops to zero or below.
     */
    private static final int[] splashDelays = {5000};
    private static final int[] splashBackgrounds = {0xff2e2e2e};

    /**
     * Handed to setKeyMap in the constructor. How its rows are read is decided by BaseCanvas.
     */
    private static final int[][] keyTable =
            {
                    {4, 512, 1, 512},
                    {8, 1, 1, 512},
                    {2, 1, 1, 16},
                    {1, 2, 1, 16}
            };

    /**
     * Fill color of the loading-bar screen, used in mode 90 once loadIndex has left the splash
     * stage.
     */
    private static final int splashBackground = splashBackgrounds[0];

    // display states
    private static final int STATE_GAME_RUNNING = 0;
    /**
     * Mode 1 counts 3 down to the start; paint draws the current countdown frame only while
     * countdownTick is true.
     */
    private static final int STATE_COUNTDOWN = 1;
    /**
     * Mode 2 keeps updateRace running after the player finishes, until the timer set in onEvent
     * runs out and finishLap is called.
     */
    private static final int STATE_FINISH = 2;

    // colors
    private static final int[] menuColors = {0xff000000, 0xff404040};
    /**
     * Checker colors drawCheckerBackground uses instead of menuColors on the score-table, upload,
     * name-entry and message screens.
     */
    private static final int[] selectedColors = {0xff780000, 0xff847000};
    /**
     * Indexed by remaining health times 4 divided by maximum, which gives 0 to 4. Index 4 is
     * reached only at full health. Example: maximum 100 with 60 left gives 240 / 100 = 2.
     */
    private static final int[] healthColors = {
            0xffbd0000, 0x00ff7000, 0xffffff00, 0xff00a000, 0xff00a000
    };

    /**
     * digit characters for text input (in order)
     */
    private static final char[] digitChars = {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '-'
    };

    /**
     * the keys for letter input
     */
    private static final char[][] letterKeys = {
            {'A', 'B', 'C'},
            {'D', 'E', 'F'},
            {'G', 'H', 'I'},
            {'J', 'K', 'L'},
            {'M', 'N', 'O'},
            {'P', 'Q', 'R', 'S'},
            {'T', 'U', 'V'},
            {'W', 'X', 'Y', 'Z'}
    };

    /**
     * the key codes for letter input
     */
    private static final int[] letterCodes = {
            524292, 524296, 524304, 524320, 524352, 524416, 524544, 524800
    };

    /**
     * the keys for digit input
     */
    private static final char[][] digitKeys = {
            {'0'},
            {'1'},
            {'2'},
            {'3'},
            {'4'},
            {'5'},
            {'6'},
            {'7'},
            {'8'},
            {'9'},
    };

    /**
     * the key codes for digit input
     */
    private static final int[] digitCodes = {
            524289, 524290, 524292, 524296, 524304, 524320, 524352, 524416, 524544, 524800
    };

    /**
     * Maps a soft-key icon id (0 to 5, as chosen in setScreen and showSoftKeyIcon) to the
     * buttonSprite frame drawn in the bottom corners by paint.
     */
    private static final int[] softKeyIcons = {
            3,
            3,
            -1,
            6,
            4,
            2
    };
    private static final int[] deltaX = {
            -6, -6, -7, -7, -7, -6
    };
    private static final int[] deltaY = {
            4, 4, 6, 1, 2, 1
    };
    private static final int[] turnSteps = {
            1, 1, 1, 2, 2, 1
    };

    /**
     * Each row is a tournament's track sequence, indexed by trackIndex and stepped by lapIndex.
     * Only row 0 exists, so trackIndex is 0 or -1. clampSelection also uses row 0 to list
     * single-race tracks in unlock order.
     */
    private static byte[][] trackOrders =
            {
                    {6, 10, 0, 8, 4, 1, 2, 5, 7, 3, 9, 11}
            };

    /**
     * Per-track race mode copied to raceMode. With 1, onEvent ignores finish-line crossings and
     * the last car left wins, the HUD hides the lap counter, and finishLap awards no points and
     * keeps no best place.
     */
    private static final int[] trackModes =
            {
                    0, 0, 0, 0, 0, 1, 0, 0, 1, 0, 0, 1
            };

    /**
     * Laps per track, copied to totalLaps by loadTrack. A car finishes when its lapCount reaches
     * this value.
     */
    private static byte[] trackLaps =
            {
                    4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4
            };

    /**
     * Per-track value returned by getTrackValue for the track now loaded.
     */
    private static int[] trackValues =
            {
                    -6, -1, -2, -3, -7, -6, -2, -10, -7, -4, -2, -3
            };

    /**
     * Read backwards by updateRace: shakeTimer is decremented before indexing, so a shake started
     * at 5 plays entries 4 down to 0, one per frame, and then the offset returns to zero.
     */
    private static final int[] shakeXSteps =
            {2, -1, 2, -2, 1};
    private static final int[] shakeYSteps =
            {1, 0, -2, 2, -1};

    // points given for each finishing place
    private static final int[] rankPoints =
            {10, 6, 4, 2, 1, 0};

    /**
     * Left null, so loadTrack keeps the raw tile ids from the file and only adds the 0x80 flag.
     */
    private static final byte[] charMap = null;

    /**
     * Frame sequence for each of the four effect types, given to effectTweens[type]. spawnEffect
     * starts a new effect at a random frame of its sequence.
     */
    private static final byte[][] effectFrames =
    {
            {0, 1, 2},
            {3, 4, 5},
            {6, 7, 8},
            {9, 10, 11}
    };

    /**
     * Milliseconds per frame for each effect type's tween.
     */
    private static final int[] effectFrameDelays =
            {100, 100, 100, 100};
    /**
     * Lifetime in milliseconds passed to Effect.init for each effect type.
     */
    private static final int[] effectLifetimes =
            {500, 500, 500, 500};

    /**
     * Horizontal drift per particle phase. The 14 entries match random(14) and the wrap at 14 in
     * updateParticles, so a particle stepping through the phases sways right, back and left.
     */
    private static final int[] wobbleOffsets =
            {1, 2, 4, 2, 1, 0, 0, -1, -2, -4, -2, -1, 0, 0};

    /**
     * Particle colors, indexed by the fourth short of each particle (0 to 3).
     */
    private static final int[] particleColors =
    {
            0xfff99b8f, 0xfff9f38f,
            0xff8fe9f9, 0xff8ff9aa
    };

    /**
     * Null map and flip tables are assigned to every car sprite in loadNextAsset stage 3.
     */
    private static final byte[] carFrameMap = null;
    private static final boolean[] carFrameFlips = null;

    // digit frames shown for an empty time
    private static final int[] scoreDigits = {11, 10, 11, 11, 10, 11, 11, 11};

    /**
     * Needed at the end of run() to call notifyDestroyed, and by the quit dialog to call
     * destroyApp.
     */
    private Main midlet;
    private Display display;

    // screen mode
    private int mode;
    /**
     * Stage counter for loadNextAsset. It stays at 0 through the splash stage and grows by one per
     * successful step. A step that throws keeps its number and is tried again next frame.
     */
    private int loadIndex;
    /**
     * Milliseconds of splash display left. While it is positive, run() skips input handling and
     * all mode logic.
     */
    private int splashTimer;
    private Thread timerThread;
    private boolean running;
    /**
     * Frames since start. Its lowest bit makes onEvent add one or two decals per hit.
     */
    private int ticks = 0;
    /**
     * Set in updateLoading when neither loading nor saving the record works. saveProgress then
     * returns false without writing.
     */
    private boolean storeDisabled = false;
    /**
     * Measured length of the last frame in milliseconds, including the sleep in timeFrame. Timers,
     * tweens and effects advance by it.
     */
    private int totalTime;
    private int frameTime;
    /**
     * Millisecond countdown shared by the start countdown (mode 1) and the after-finish wait (mode
     * 2).
     */
    private int timer;
    /**
     * Stays false until the end of the first loop pass, so update() is skipped on the very first
     * iteration.
     */
    private boolean frameStarted;
    /**
     * Repaint counters: paint redraws the static part of most screens only while one of them is
     * positive and decrements both each paint. setScreen adds 2, and clampSelection and
     * scrollBackground set hintTimer to 2.
     */
    private int messageTimer;
    private int hintTimer;
    /**
     * Index of the splash being shown; -1 before the first one is loaded.
     */
    private int splashIndex = -1;
    /**
     * Cleared while loadNextAsset swaps splash images, so paint never draws a splash image that is
     * being replaced.
     */
    private boolean splashReady;
    /**
     * Set by the last loading stage. updateLoading then leaves mode 90.
     */
    private boolean assetsLoaded = false;

    /**
     * stream for loading resources sequentially
     */
    private DataInputStream dataIn;
    /**
     * Frame of iconSprite drawn by drawIcon: the selected car on the car screen, or the tournament
     * winner's car id in modes 24 and 25.
     */
    private int selectedIndex = -1;

    // menus
    private ImageFont menuFont;
    private String[] menuStrings;
    private String[] miscStrings;
    private String[] trackNames;
    private String[] carNames;
    /**
     * Layout buffer filled by measureText and prepareInfo. Modes 31 and 63 read entry 0 as the
     * text height to center the message box.
     */
    private int[] menuData = new int[256];
    private String menuTitle;
    /**
     * Adds the back soft key in mode 60. handleCommand closes the menu on cancel only when it is
     * set.
     */
    private boolean menuBackOption;
    /**
     * Title drawn above the info frame in mode 61, chosen in showInfo.
     */
    private String infoString;

    private Command[] softKeys = new Command[6];
    private int[] softIcons = {-1, -1};
    /**
     * Soft-key icon ids shown in the left and right corners, -1 for none. showSoftKeyIcon and
     * hideSoftKeyIcon decide which slot an id uses.
     */
    private int softIconLeft = -1;
    private int softIconRight = -1;
    /**
     * Checker offset, kept between -36 and 36 by scrollBackground. bgState is the color index of
     * the top-left square and flips at every wrap, so the pattern stays continuous.
     */
    private int bgOffsetX;
    private int bgOffsetY;
    private int bgState;

    // text input
    private MultiTapInput nameInput;
    /**
     * Both inputs are built in loadNextAsset stage 8. compositionInput points at whichever one
     * mode 62 is editing, so typing, drawing and backspace need no branch.
     */
    private MultiTapInput mobileInput;
    private MultiTapInput compositionInput;
    /**
     * 0 while the name is entered and 1 while the phone number is entered. Confirming in mode 62
     * moves from 0 to 1, and from 1 to the confirmation menu.
     */
    private int inputMode;
    private String inputTitle;

    // variables for list paint
    private String choiceString;
    /**
     * Dialog type of the last showMessage call. When the message is confirmed in mode 63, this
     * decides whether the table view, the main menu or name entry comes next.
     */
    private int menuChoice;
    /**
     * Whether the message shows an OK soft key. Progress messages (types 0 and 1) have none.
     */
    private boolean messageHasOk;
    /**
     * Row count, labels (miscStrings indices) and right-hand values that paint fills in before
     * calling drawLineList. A null value draws only the label.
     */
    private int entryLength;
    private int[] entryIcons = new int[3];
    private String[] entryValues = new String[3];
    /**
     * Top-left of the 168x168 race view in map pixels. setCamera clamps it to the min and max
     * fields, which loadTrack derives from the map size.
     */
    private int viewportX;
    private int viewportY;
    private int viewportXMax;
    private int viewportXMin;
    private int viewportYMin;
    private int viewportYMax;

    // countdown
    private int countdown;
    /**
     * False while the 300 ms pause between numbers runs and true while a number is shown.
     */
    private boolean countdownTick;
    /**
     * Frames of screen shake left. onEvent sets it to 5, and updateRace turns it into the pixel
     * offsets below.
     */
    private int shakeTimer;
    private int shakeXOffset;
    private int shakeYOffset;

    // variables for particle animation
    private short[] particles = new short[240];

    /**
     * Difficulty values handed to the five computer cars after startRace shuffles them. The player
     * always gets 5.
     */
    private int[] carOrder = {0, 1, 2, 3, 4};

    // tournament records
    private int[] bestTrackRank = new int[1];

    /**
     * Best tournament points per tournament, replaced only by a strictly higher total.
     */
    private int[] bestTrackPoints = new int[1];

    /**
     * Best tournament total time per tournament as three ints: minutes, seconds and a third field
     * that carries into seconds at 1000. All zero means no record.
     */
    private int[] bestTrackTimes = new int[3];

    // single track records
    private int[] trackPlace = new int[12];
    /**
     * Best lap record per track, three ints each, laid out like bestTrackTimes. trackPlace holds
     * the best place per track, with -1 for none.
     */
    private int[] trackTimes = new int[36];
    /**
     * Number of tournament tracks that may be picked for a single race. finishLap raises it as the
     * tournament advances, and the single-race list in clampSelection wraps at it.
     */
    private int unlockedTracks;
    /**
     * Set after a successful upload and kept in the saved record.
     */
    private boolean hasRecord;

    // high score table
    private int[] tableTimes;
    /**
     * Per-track server score from the last upload, -1 until one arrives. tableTimes holds 5
     * entries of 3 ints per track (12 x 5 x 3 = 180), and names holds the 5 matching names per
     * track.
     */
    private int[] scores;
    private String[] names;
    /**
     * timeRecorded marks a new local lap record not yet sent. trackCompleted marks tracks whose
     * online table has been downloaded, which paint needs before it lists entries.
     */
    private boolean[] timeRecorded;
    private boolean[] trackCompleted;

    // play status
    private int levelIndex;
    /**
     * Index into trackOrders, or -1 when no tournament is in progress.
     */
    private int trackIndex;
    /**
     * Position in the current track sequence: the tournament stage, or the single-race selection
     * in mode 11.
     */
    private int lapIndex;
    /**
     * the total finished time minute
     */
    public int totalMinutes;
    /**
     * the total finished time second
     */
    public int totalSeconds;
    /**
     * the total finished time in milliseconds
     */
    public int totalCentiseconds;
    /**
     * Number of entries in the current tournament's track sequence. advanceLap shows the final
     * results once lapIndex reaches it.
     */
    private int lapCount;

    /**
     * the tournament ranking
     */
    public Car[] ranking = new Car[6];
    /**
     * Flags set by finishLap and read by paint in modes 21 and 23. raceOver is also set when the
     * player is destroyed or finishes a tournament race below third, which ends the tournament.
     */
    private boolean newTotalTimeRecord;
    private boolean newRankingRecord;
    private boolean raceOver;

    /**
     * Car chosen on the car screen, 0 to 5 with wrap-around in clampSelection. startRace makes
     * cars[selectedCar] the player.
     */
    private int selectedCar;

    /**
     * the player's car
     */
    public Car player;
    /**
     * the car currently viewed by camera
     */
    public Car viewedCar;
    /**
     * holds a reference to all cars
     */
    public Car[] cars = new Car[6];

    /**
     * carCount is how many cars update and draw. activeCars counts the cars not destroyed and is
     * shown as the field size in the HUD.
     */
    private int carCount;
    private int activeCars;
    /**
     * Track number used for data lookups and for loadTrack.
     */
    private int currentTrack;

    /**
     * Race clock, advanced by a fixed 109 ms per race frame in updateRace rather than by measured
     * time.
     */
    private int minutes;
    private int seconds;
    private int millis;

    /**
     * Race clock copied when the player finishes. This is the time finishLap records and paint
     * shows, and it is zeroed when the race ends in elimination.
     */
    private int lapMinutes;
    private int lapSeconds;
    private int lapCentis;

    /**
     * Cars by current place. updateRace rebuilds it each frame, and loadTrack seeds it by grid
     * slot.
     */
    public Car[] carsByPlace = new Car[6];
    /**
     * number of cars that crossed the finish line
     */
    public int finishCount;
    /**
     * the lowest place still free for eliminated cars
     */
    public int nextPlace;
    /**
     * helper flags for retrieving place ranking of cars
     */
    public boolean[] carHandled = new boolean[6];
    /**
     * Set by finishLap when this race beat the stored lap time or the stored best place for the
     * track.
     */
    private boolean newTimeRecord;
    private boolean newScoreRecord;

    /**
     * Pool of 20 effects. The first gameEffectCount entries are live. Finished ones are swapped
     * behind the live range so their objects can be reused by spawnEffect without allocation.
     */
    private Effect[] gameEffects = new Effect[20];
    private int gameEffectCount;

    /**
     * Pool of 6 smoke effects, paired by index with smokeTweens. updateRace swaps both arrays
     * together, so an effect keeps its tween.
     */
    private Effect[] smokeEffects = new Effect[6];
    private int smokeCount;

    /**
     * Screen overlays, three ints each (image index, x, y in view pixels), at most 4. decalEdges
     * is a shuffled permutation of 0 to 3, so each decal sticks to a different view edge.
     */
    private int decalCount;
    private int[] decals = new int[12];
    private int[] decalEdges = new int[4];

    /**
     * Race rules for the loaded track (see trackModes). totalLaps is the lap count that finishes a
     * car.
     */
    public int raceMode;
    public int totalLaps;
    /**
     * the length of the track
     */
    public int trackLength;
    /**
     * Map size in tiles. tileMap holds one byte per tile, row by row, with bit 0x80 set for ids of
     * 28 and above.
     */
    private int mapWidth;
    private int mapHeight;
    private byte[] tileMap = new byte[1024];
    /**
     * Three ints per obstacle: x and y in map pixels (file byte times 24) and a type that selects
     * a 24x24 cell of obstaclesImage. With 120 ints, at most 40 obstacles fit.
     */
    private int obstacleCount;
    private int[] obstacles = new int[120];
    /**
     * the count of checkpoints in the track
     */
    public int checkpointCount;
    /**
     * Endpoints of each checkpoint line in track units (file byte shifted left by 6). Checkpoint 0
     * is the start line used by placeCars.
     */
    public static int[] checkpointX1 = new int[50];
    public static int[] checkpointY1 = new int[50];
    public static int[] checkpointX2 = new int[50];
    public static int[] checkpointY2 = new int[50];
    /**
     * Unit vectors scaled by 256 from each endpoint of a checkpoint toward the matching endpoint
     * of the next one. The last checkpoint points back to checkpoint 0.
     */
    public static int[] checkpointDirX1 = new int[50];
    public static int[] checkpointDirY1 = new int[50];
    public static int[] checkpointDirX2 = new int[50];
    public static int[] checkpointDirY2 = new int[50];
    /**
     * length of each checkpoint section
     */
    public static int[] checkpointLengths = new int[50];
    /**
     * summed distance up to each checkpoint
     */
    public static int[] checkpointDistances = new int[50];
    /**
     * the bonus objects in this level (type, x, y)
     */
    public int pickupCount;
    /**
     * Three ints per pickup: type, x and y in track units. 24 ints hold at most 8 pickups.
     * Collected ones are removed by moving the last entry into their slot.
     */
    public static int[] pickups = new int[24];
    /**
     * the direction the cars face at the start
     */
    private int facingDir;
    /**
     * Six start-grid positions in track units, written by placeCars. loadTrack puts each car on
     * the slot given by its difficulty.
     */
    private int[] wheelX = new int[6];
    private int[] wheelY = new int[6];

    private Image splashImage;
    private Image tilesImage;
    private Image obstaclesImage;

    private Image[] decalImages = new Image[3];
    private Image trophyImage;

    private Image fallbackImage;
    private Image barImage;

    private CarSprite pauseSprite;
    private CarSprite bigSmokeSprite;
    private CarSprite smokeSprite;
    private CarSprite pickupSprite;
    private CarSprite iconSprite;
    private CarSprite numberSprite;
    private CarSprite digitSprite;
    private CarSprite hudSprite;
    private CarSprite buttonSprite;
    private CarSprite wheelSprite;
    private CarSprite menuCarSprite;

    // various sprite animation tweens
    private FrameSequencer[] effectTweens = new FrameSequencer[4];
    private FrameSequencer[] smokeTweens = new FrameSequencer[6];
    private FrameSequencer hudTween;
    private FrameSequencer menuTween;

    /**
     * Creates a new instance of the GameCanvas
     */
    public RaceGame(Main midlet, Display display) {
        // The field copy of the midlet comes after super(midlet) because this class calls
        // notifyDestroyed and destroyApp on it directly.
        super(midlet);
        this.midlet = midlet;
        this.display = display;
        setKeyMap(keyTable);
        // Mode 90 makes the first frames run updateLoading and paint the splash or the loading
        // bar.
        mode = 90;
    }

    /**
     * the Thread's entry point for the game thread.
     * Runs the game logic loop, which updates the state of the game,
     * checks the input and updates the screen.
     */
    public void run() {
        // The loop runs until stop() clears running. One pass is one frame of roughly 100 ms,
        // paced by timeFrame.
        running = true;
        while (running) {
            ticks++;
            // Skipped on the first pass only, since frameStarted is set just below.
            if (frameStarted) {
                update();
            }
            frameStarted = true;
            // After this call, totalTime holds the real frame length. Every timer below subtracts
            // it, so game speed in menus follows wall time.
            timeFrame(100);
            updateTimers(totalTime);

            // splash still shown
            if (splashTimer > 0) {
                // The splash stays up whatever keys are pressed, because input is handled only
                // after this check.
                splashTimer -= totalTime;
                continue;
            }

            handleInput();
            // Menu modes end with continue and never reach updateRace. Only modes 0 and 2 break
            // out of the switch and run a race frame, so the cars keep moving after the player
            // finishes.
            switch (mode) {
                case STATE_GAME_RUNNING:
                    break;

                case STATE_COUNTDOWN:
                    // Countdown trace: timer starts at 300. When it goes below zero with
                    // countdownTick false, a sound plays, the number is shown and 700 ms are
                    // added. The next expiry hides it, decrements countdown and adds 300. Each
                    // number takes 1000 ms.
                    timer -= totalTime;

                    if (timer < 0) {
                        if (countdownTick) {
                            countdown--;

                            // car may move!
                            if (countdown < 0) {
                                // After the number 0 has been shown, countdown drops to -1, and
                                // the player's car gets its first acceleration as the race mode
                                // begins.
                                player.accelerate();
                                setScreen(STATE_GAME_RUNNING);
                                continue;
                            }
                            countdownTick = false;
                            timer += 300;
                            continue;
                        }

                        // The number 0 gets its own sound, distinct from the tick for 3, 2 and 1.
                        if (countdown == 0) {
                            playSound(2, 1);
                        } else {
                            playSound(-1, 1);
                        }

                        countdownTick = true;
                        timer += 700;
                    }
                    continue;

                case STATE_FINISH:
                    // give the other cars time to finish
                    if (timer > 0) {
                        // The 3000 ms wait set in onEvent counts down while updateRace still runs,
                        // so other cars can finish and take places before finishLap reads them.
                        timer -= totalTime;

                        if (timer <= 0) {
                            finishLap();
                            continue;
                        }
                    }
                    break;

                // Car select animates the turning car and scrolls the background, but has no race
                // logic.
                case 10:
                    menuTween.advance(totalTime);
                    scrollBackground();
                    continue;

                case 11:
                case 12:
                case 13:
                case 21:
                case 22:
                case 23:
                case 24:
                case 30:
                case 60:
                case 63:
                    scrollBackground();
                    continue;

                // Podium screen: the winner animation, the falling particles and the background
                // all advance.
                case 25:
                    menuTween.advance(totalTime);
                    updateParticles();
                    scrollBackground();
                    continue;

                // The upload walks the tables one per frame so the message stays painted between
                // blocking requests. startNameEntry sets levelIndex to -2, so the first pass only
                // reaches -1 and draws the message; uploads start on the second pass.
                case 31:
                    // upload one table per frame
                    levelIndex++;
                    if (levelIndex >= levelOrder.length) {
                        saveProgress();
                        showMessage(2, true);
                        continue;
                    }
                    // A failed upload still saves the tables fetched so far and then shows info
                    // screen 5, which leaves mode 31 and stops the walk.
                    if (levelIndex >= 0) {
                        showMessage(1, false);
                        boolean uploaded;
                        try {
                            uploaded = uploadScore(levelIndex);
                        } catch (NumberFormatException e) {
                            // a field that is no number, e.g. an error page
                            uploaded = false;
                        }
                        if (!uploaded) {
                            saveProgress();
                            showInfo(5);
                        }
                    }
                    continue;

                case 61:
                    // The soft-key icon 5 on the info screens follows a held key.
                    if ((heldKeys() & 2) > 0) {
                        showSoftKeyIcon(5);
                    } else {
                        hideSoftKeyIcon(5);
                    }
                    scrollBackground();
                    continue;

                case 62:
                    // Lets the multi-tap input commit a pending character after its timeout even
                    // when no key is pressed.
                    compositionInput.tickTimeout(totalTime);
                    scrollBackground();
                    continue;

                case 90:
                    updateLoading();
                    continue;

                default:
                    continue;
            }
            // Reached only from modes 0 and 2, after the mode switch.
            updateRace();
        }
        // Runs once the loop ends after stop(), closing the application from the game thread.
        midlet.notifyDestroyed();
    }

    /**
     * Paces the loop to a target frame length. If the last frame took 30 of 100 ms, it sleeps 70
     * ms. If it took 80, the 20 ms left are not more than wait >> 2 (25), so it only yields.
     * totalTime is measured again after the sleep, so it covers the whole frame. On the first call
     * it is set to wait.
     */
    private void timeFrame(int wait) {
        long time = System.currentTimeMillis();

        if (lastFrameTime == 0L) {
            totalTime = wait;
        } else {
            totalTime = (int) (time - lastFrameTime);
        }
        // the time we can spare
        int waitTime = wait - totalTime;
        // Below this much spare time a sleep is skipped, since short sleeps on slow frames would
        // only add lag.
        int minTime = wait >> 2;
        frameTime = totalTime;

        if (waitTime > minTime) {
            try {
                Thread.sleep(waitTime);
            } catch (Exception e) {
            }
        } else {
            Thread.yield();
        }

        time = System.currentTimeMillis();
        if (lastFrameTime > 0L) {
            totalTime = (int) (time - lastFrameTime);
        }
        lastFrameTime = time;
    }

    /**
     * Runs one loading step per frame so paint can update the bar between steps. When the last
     * step is done, it reads the saved progress once and then leaves mode 90.
     */
    private void updateLoading() {
        loadNextAsset();

        // all resources loaded?
        if (assetsLoaded) {
            // With no readable record, a save is tried to create one. If that fails too, saving is
            // switched off and the user is warned with info screen 3 instead of getting the main
            // menu.
            if (!loadProgress() && !saveProgress()) {
                storeDisabled = true;
            }

            // save possible?
            if (storeDisabled) {
                // no -> warn user
                showInfo(3);
            } else {
                showMenu(0);
            }
        }
    }

    /**
     * Wraps the selection that a left or right key has just changed and derives what paint shows
     * from it. Example: selectedCar at -1 becomes 5. Mode 11 wraps lapIndex within the unlocked
     * tracks, and mode 30 wraps levelIndex over all 12 tables.
     */
    private void clampSelection() {
        switch (mode) {
            case 10:
                if (selectedCar < 0) {
                    selectedCar = 5;
                } else if (selectedCar >= 6) {
                    selectedCar = 0;
                }

                // The sprite and the icon frame follow the selection, so the car screen shows the
                // chosen car at once.
                menuCarSprite = Car.sprites[selectedCar];
                setSelectedIndex(selectedCar);
                break;

            case 11: {
                byte[] track = trackOrders[0];

                // With unlockedTracks at 3, lapIndex runs 0 to 2, and the track comes from
                // trackOrders[0] at that position.
                if (lapIndex < 0) {
                    lapIndex = unlockedTracks - 1;
                } else if (lapIndex >= unlockedTracks) {
                    lapIndex = 0;
                }

                currentTrack = track[lapIndex];
                break;
            }

            case 30:
                if (levelIndex < 0) {
                    levelIndex = 11;
                } else if (levelIndex >= 12) {
                    levelIndex = 0;
                }

                currentTrack = levelOrder[levelIndex];
                break;
        }

        // Forces two repaints of the static screen content for the new selection.
        hintTimer = 2;
    }

    private void setSelectedIndex(int selected) {
        this.selectedIndex = selected;
    }

    /**
     * Begins a single race or a tournament with the chosen car. Assigning difficulties before
     * loadTrack matters, because loadTrack puts each car on the grid slot equal to its difficulty.
     */
    private void startRace() {
        player = cars[selectedCar];
        // Twenty random swaps of the five difficulty values 0 to 4, so the computer cars get a
        // different grid order each time.
        shuffle(carOrder, 20);

        // order ai difficulty
        int k = 6;
        int j = 0;

        // Walks the cars from 5 down to 0. The player takes 5, the last grid slot, and each other
        // car takes the next shuffled value. Points and tournament ranks are cleared for a fresh
        // start.
        while (--k >= 0) {
            Car car = cars[k];

            if (car == player) {
                car.difficulty = 5;
            } else {
                car.difficulty = carOrder[j++];
            }

            // reset points
            car.points = 0;
            car.tournamentRank = -1;
        }

        totalCentiseconds = 0;
        totalSeconds = 0;
        totalMinutes = 0;

        // A tournament first shows the intro for its first track (mode 13), and the track is
        // loaded when that screen is confirmed. A single race loads at once and goes straight to
        // the countdown.
        if (trackIndex >= 0) {
            byte[] track = trackOrders[trackIndex];
            lapIndex = 0;
            lapCount = track.length;
            currentTrack = track[lapIndex];
            setScreen(13);
        } else {
            loadTrack(currentTrack);
            setScreen(STATE_COUNTDOWN);
        }
    }

    /**
     * Resumes a tournament from saved state. Every car's tournamentRank must be a distinct value
     * from 0 to 5, as finishLap and loadProgress leave them, because it is used directly as the
     * ranking index.
     */
    private void prepareRace() {
        lapCount = trackOrders[trackIndex].length;

        player = cars[selectedCar];
        setSelectedIndex(selectedCar);

        // rebuild ranking from the stored standings
        int k = 6;

        while (--k >= 0) {
            // Rebuilds ranking from the stored ranks, so the standings screen (mode 22) can be
            // drawn before any new race.
            ranking[cars[k].tournamentRank] = cars[k];
        }
        setScreen(22);
    }

    /**
     * Moves to the next tournament track's intro, or to the final results (mode 23) after the last
     * one. Example: with 12 tracks, lapIndex 11 becomes 12 and mode 23 follows.
     */
    private void advanceLap() {
        lapIndex++;

        if (lapIndex >= lapCount) {
            setScreen(23);
        } else {
            currentTrack = trackOrders[trackIndex][lapIndex];
            setScreen(13);
        }
    }

    /**
     * Ends the current screen chain. The tournament is dropped (trackIndex -1) when lapIndex is
     * outside the sequence or the player was knocked out. Otherwise it stays saved, so the main
     * menu can offer to continue it.
     */
    private void finishTrack() {
        if (lapIndex < 0 || lapIndex >= lapCount || raceOver) {
            trackIndex = -1;
        }

        saveProgress();
        showMenu(0);
    }

    /**
     * Switches the screen mode. Modes: 0 to 2 race, 10 car select, 11 single-track select, 12
     * tournament records, 13 track intro, 21 race result, 22 standings, 23 tournament result, 24
     * podium names, 25 podium animation, 30 online table, 31 upload, 60 menu, 61 info, 62 text
     * input, 63 message, 90 loading. It also picks the soft-key icons for the mode.
     */
    private void setScreen(int display) {
        mode = display;
        // Two more paints with the static content, so the new screen is fully drawn even if one
        // paint comes before the mode change is seen.
        messageTimer += 2;

        // update soft key list
        int[] keys = {-1, -1};
        int index = 0;

        // At most two icons are set. setSoftKeyIcons then puts ids 0, 1 and 5 on the left and 2, 3
        // and 4 on the right.
        switch (mode) {
            case 0:
                keys[index++] = 2;
                break;

            case 10:
            case 11:
                keys[index++] = 4;
                keys[index++] = 0;
                break;

            case 12:
                keys[index++] = 4;
                keys[index++] = 1;
                break;

            case 24:
            case 25:
                // Modes 24 and 25 show the winner's car as the icon and then fall through to share
                // the single confirm key of the result screens.
                setSelectedIndex(ranking[0].carId);
            case 13:
            case 21:
            case 22:
            case 23:
                keys[index++] = 1;
                break;

            case 30:
            case 61:
                keys[index++] = 4;
                break;

            case 60:
                // Entering a menu silences any sound still playing from the race.
                stopSound();
                keys[index++] = 0;

                if (menuBackOption) {
                    keys[index++] = 4;
                }
                break;

            case 62:
                keys[index++] = 1;
                keys[index++] = 3;
                break;

            case 63:
                if (messageHasOk) {
                    keys[index++] = 1;
                }
                break;
        }

        setSoftKeyIcons(keys);
        refresh();
    }

    /**
     * Moves the checker background 2 px left and 1 px up per frame. When an offset wraps by a full
     * 36 px square, bgState flips. Example: x at -34 moves to -36 and is reset to 0 with the other
     * color on top, so the pattern looks unbroken.
     */
    private void scrollBackground() {
        bgOffsetX -= 2;
        bgOffsetY -= 1;

        if (bgOffsetX <= -36) {
            bgOffsetX += 36;
            bgState = 1 - bgState;
        }

        if (bgOffsetY <= -36) {
            bgOffsetY += 36;
            bgState = 1 - bgState;
        }

        if (bgOffsetX >= 36) {
            bgOffsetX -= 36;
            bgState = 1 - bgState;
        }

        if (bgOffsetY >= 36) {
            bgOffsetY -= 36;
            bgState = 1 - bgState;
        }

        // The background moves every frame, so the whole screen must be repainted. The hint timer
        // is refreshed here for that.
        hintTimer = 2;
        this.hudTween.advance(totalTime);
    }

    /**
     * handles in-game (scrolling, car movement)
     */
    private void updateRace() {
        // increase time
        millis += 109;

        // Trace: ten frames add 1090 ms, giving one second with 90 ms carried over. Seconds roll
        // into minutes at 60.
        if (millis >= 1000) {
            millis -= 1000;
            seconds++;

            if (seconds == 60) {
                seconds = 0;
                minutes++;
            }
        }

        // update cars
        int k = carCount;

        // Each car moves on its own first. Pickups, collisions and places below all use the new
        // positions.
        while (--k >= 0) {
            cars[k].update();
        }

        // check for pickups
        k = pickupCount;
        int ofs = 0;

        // Only the player can collect pickups. Each pickup takes three ints, and ofs walks them as
        // type, x, y.
        while (--k >= 0) {
            int i = ofs;
            int t = pickups[ofs++];

            int dx = pickups[ofs++] - player.posX;
            int dy = pickups[ofs++] - player.posY;

            // The collect radius is 192 track units, measured with the same octagonal
            // approximation used everywhere in this class.
            int dist = approxDistance(dx, dy);

            if (dist < 192) {
                // apply pickup effect
                int p;

                // Type 1 is applied with amount 4, every other type with amount 1.
                if (t == 1) {
                    p = 4;
                } else {
                    p = 1;
                }
                player.applyPickup(t, p);

                // remove pickup (copy last to current position)
                pickupCount--;
                // The last pickup is copied over the collected slot so the live pickups stay
                // packed at the front. The loop has already passed this slot, so the moved pickup
                // is next tested on the following frame.
                int last = pickupCount * 3;
                pickups[i++] = pickups[last++];
                pickups[i++] = pickups[last++];
                pickups[i++] = pickups[last++];

                playSound(-1, 1);
            }
        }

        // check collisions with walls and other cars
        boolean collided = true;
        boolean hitPlayer = false;

        // The whole set of checks starts over after any wall or car contact, since a push can
        // create new overlaps. It ends only after a pass with no contact.
        while (collided) {
            collided = false;
            k = carCount;

            // Each car is first tested against the walls, then against every car with a higher
            // index, so each pair is tested once per pass.
            while (--k >= 0) {
                Car car = cars[k];

                // hit wall?
                collided = car.collideWithWall();
                if (collided) {
                    break;
                }

                int j = carCount;
                while (--j > k) {
                    Car opponent = cars[j];

                    collided = opponent.collide(car);
                    if (!collided) {
                        continue;
                    }
                    if (opponent == player) {
                        hitPlayer = true;
                    }
                    break;
                }

                if (collided) {
                    if (car == player) {
                        hitPlayer = true;
                    }
                    break;
                }
            }
        }

        // A single crash sound per frame, only while the player is still racing.
        if (hitPlayer && !player.finished) {
            playSound(-1, 1);
        }

        // build car ranking
        k = 6;
        // The six cars are placed one by one. carHandled marks those already given a place.
        while (--k >= 0) {
            carHandled[k] = false;
        }

        // For place p, a finished car whose stored place is p always wins, even over an unfinished
        // car picked earlier in the scan. Otherwise the unfinished car with the most trackProgress
        // takes p. Example: two cars finished as 0 and 1, so the leader on the track is shown
        // third.
        for (int p = 0; p < 6; p++) {
            Car highCar = null;

            k = 6;
            while (--k >= 0) {
                Car car = cars[k];

                if (carHandled[k]) {
                    continue;
                }

                if (!car.finished) {
                    // no -> use car with highest progress
                    if (highCar != null
                            && car.trackProgress <= highCar.trackProgress) {
                        continue;
                    }
                    highCar = car;
                    continue;
                }

                // finished cars keep their place
                if (car.place == p) {
                    highCar = car;
                    break;
                }
            }

            // Unfinished cars get their place updated each frame. Finished cars keep the place set
            // when they crossed the line or were destroyed.
            carsByPlace[p] = highCar;
            carHandled[highCar.carId] = true;
            if (!highCar.finished) {
                highCar.setPlace(p, false);
            }
        }

        // scroll the screen
        if (mode == 0) {
            // The camera follows only in mode 0, so after the player finishes the view stays where
            // it was.
            followCar(viewedCar);
        }

        // update smoke effects
        k = 0;
        // When a smoke animation completes a cycle, its effect and tween are swapped with the last
        // live pair. k is not advanced, so the pair moved into slot k is checked in the same pass.
        while (k < smokeCount) {
            FrameSequencer seq = smokeTweens[k];
            seq.advance(totalTime);

            // shift effect to back when its animation ended
            if (seq.cycles > 0) {
                Effect effect = smokeEffects[k];
                smokeCount--;
                smokeEffects[k] = smokeEffects[smokeCount];
                smokeEffects[smokeCount] = effect;

                smokeTweens[k] = smokeTweens[smokeCount];
                smokeTweens[smokeCount] = seq;
                continue;
            }
            // Advanced only when nothing was removed, so no live entry is skipped.
            k++;
        }

        // update tweens
        k = 4;
        // Shared tweens for the effect types keep running even when no effect of that type is
        // live, so new effects join an animation already in progress.
        while (--k >= 0) {
            effectTweens[k].advance(totalTime);
        }

        // update Effects
        k = 0;
        // Same swap-to-end removal as for smoke, driven by the effect's own update result.
        while (k < gameEffectCount) {
            Effect effect = gameEffects[k];

            if (effect.update(totalTime)) {
                // finished -> shift Effect to back
                gameEffectCount--;
                gameEffects[k] = gameEffects[gameEffectCount];
                gameEffects[gameEffectCount] = effect;
                continue;
            }
            k++;
        }

        // update shake timer
        if (shakeTimer > 0) {
            // Decrementing before the lookup keeps the index within 0 to 4 for a timer started at
            // 5.
            shakeTimer--;
            shakeXOffset = shakeXSteps[shakeTimer];
            shakeYOffset = shakeYSteps[shakeTimer];
        } else {
            shakeYOffset = 0;
            shakeXOffset = 0;
        }
    }

    /**
     * Track value from trackValues for the track now loaded.
     */
    public int getTrackValue() {
        return trackValues[currentTrack];
    }

    /**
     * Race mode of the track now loaded (see trackModes).
     */
    public int getTrackMode() {
        return trackModes[currentTrack];
    }

    /**
     * Returns the nearest car that is in given distance range of given car.
     */
    public Car findNearbyCar(Car car1, int distToNext, int distToPrevious) {
        // Distances are measured along the track as differences of trackProgress. The loops below
        // bring them into the range from -trackLength to trackLength.
        int x1 = car1.trackProgress;

        Car nearestCar = null;
        int nearestDist = 0;

        int k = carCount;
        while (--k >= 0) {
            Car car2 = cars[k];

            if (car1 == car2) {
                continue;
            }

            // get car dist with car1 being the base
            int dist;
            // Only removes whole track lengths beyond the range. Example: with trackLength 1000
            // and a difference of 2300, the result is 300.
            for (dist = car2.trackProgress - x1; dist > trackLength; dist -= trackLength) {
            }
            for (; dist < -trackLength; dist += trackLength) {
            }

            // A car qualifies when its distance is below distToNext ahead and above
            // -distToPrevious behind. Among those, the smallest signed distance is kept, so a car
            // behind is preferred over one ahead.
            if (dist < distToNext
                    && dist > -distToPrevious
                    && (nearestCar == null || nearestDist > dist)) {
                nearestCar = car2;
                nearestDist = dist;
            }
        }

        return nearestCar;
    }

    /**
     * Returns the tile type at the given x,y coordinate of the map.
     */
    public int tileAt(int posX, int y) {
        // Both coordinates are shifted right by 4 to get the column and row. Anything outside the
        // map returns -1, so callers can treat it as off-track. The value still carries the 0x80
        // flag set by loadTrack.
        int u = posX >> 4;
        int v = y >> 4;

        if (u >= 0 && u < mapWidth && v >= 0 && v < mapHeight) {
            return tileMap[mapWidth * v + u];
        }
        return -1;
    }

    /**
     * Called when the GameCanvas object is added to the display
     */
    public void start() {
        // Starts the game thread only once. Later calls do nothing while timerThread is set.
        if (timerThread == null) {
            timerThread = new Thread(this);
            timerThread.start();
        }
    }

    /**
     * Called when the GameCanvas object is removed from the display
     */
    public void stop() {
        // Clearing running lets the current loop pass finish, after which run() calls
        // notifyDestroyed.
        stopSound();
        running = false;
        timerThread = null;
    }

    /**
     * Called when the GameCanvas object becomes invisible to the user.
     */
    public void hideNotify() {
        // auto pause
        if (mode == 0) {
            // A race that loses the screen goes to the pause menu, so it does not keep running
            // unseen.
            showMenu(1);
        }

        messageTimer += 2;
    }

    /**
     * Loading state machine, one stage per call. Stage 0 shows the splashes, 1 reads the texts, 2
     * the tile images, 3, 5 and 6 the car, effect and decal images from one stream, 7 the
     * interface images, and 8 builds cars, tables, inputs and effect pools. Stage 4 has no case
     * and only advances.
     */
    private void loadNextAsset() {
        try {
            switch (loadIndex) {
                // splashes
                case 0:
                    // Cleared first so paint does not draw a splash while its image is null.
                    splashReady = false;
                    splashIndex++;
                    splashImage = null;

                    collectGarbage();
                    // load shared resources
                    if (splashIndex == 0) {
                        // Sounds, the font and the short texts are loaded before the first splash,
                        // because the loading screen needs the font and miscStrings[30].
                        loadSounds("/s.raw", 3);
                        menuFont = new ImageFont("/font_11x16.cf");
                        miscStrings = loadStrings("/misc.bin");
                    }

                    // all splashes shown?
                    if (splashIndex >= 1) {
                        // Resets the counters behind the loading bar once the splashes are done.
                        // The stage number is raised here and not at the end, because this case
                        // returns early.
                        loadOffset = 0;
                        loadedBytes = 0;
                        loadIndex++;
                    } else {
                        // load next splash
                        splashImage = Image.createImage(logoPaths[splashIndex]);
                        // The run loop holds everything for this long while the splash is painted.
                        splashTimer = splashDelays[splashIndex];
                    }
                    splashReady = true;
                    return;

                case 1:
                    menuStrings = loadStrings("/menu.bin");
                    trackNames = loadStrings("/tracks.bin");
                    carNames = loadStrings("/tanks.bin");
                    break;

                case 2:
                    // load tile images
                    dataIn = openStream("/tiles.bin");
                    // Tiles and obstacles are two images read in that order from the same stream.
                    tilesImage = readImage(dataIn);
                    obstaclesImage = readImage(dataIn);
                    dataIn.close();
                    dataIn = null;

                    collectGarbage();
                    break;

                case 3: {
                    // load cars
                    dataIn = openStream("/res.bin");

                    // Stage 3 opens the resource stream and leaves it open. Stages 5 and 6 read on
                    // from the same position, so stages 3, 5 and 6 must run in order, and the
                    // stream is only closed in stage 6.
                    for (int k = 0; k < 6; k++) {
                        Image image = readImage(dataIn);
                        CarSprite sprite = Car.sprites[k] = new CarSprite(image, 24, 24, 2);
                        sprite.offsetX = -12;
                        sprite.offsetY = -14;
                        sprite.frameMap = carFrameMap;
                        sprite.frameFlips = carFrameFlips;
                    }
                    break;
                }

                case 5: {
                    // load sprites
                    Image image = readImage(dataIn);
                    // Offsets center the big smoke sprite on its position. The pickup sprite is
                    // anchored near its bottom instead.
                    bigSmokeSprite = new CarSprite(image, 38, 38, 0);
                    bigSmokeSprite.offsetX = -19;
                    bigSmokeSprite.offsetY = -19;

                    Image smokeImage = readImage(dataIn);
                    smokeSprite = new CarSprite(smokeImage, 18, 18, 2);
                    smokeSprite.offsetX = -9;
                    smokeSprite.offsetY = -9;

                    Image pickupImage = readImage(dataIn);
                    pickupSprite = new CarSprite(pickupImage, 20, 28, 1);
                    pickupSprite.offsetX = -10;
                    pickupSprite.offsetY = -24;
                    break;
                }

                case 6: {
                    // load decals
                    int j = 3;
                    // The decals are read in reverse index order, 2 down to 0, matching the order
                    // in the stream.
                    while (--j >= 0) {
                        decalImages[j] = readImage(dataIn);
                    }

                    dataIn.close();
                    dataIn = null;
                    collectGarbage();
                    break;
                }

                case 7: {
                    // load UI gfx
                    dataIn = openStream("/ui.bin");
                    // All interface images come from one stream in a fixed order: pause numbers,
                    // icons, place numbers, buttons, wheel, trophy, digits, HUD symbols, health
                    // bar.
                    Image pauseImage = readImage(dataIn);
                    pauseSprite = new CarSprite(pauseImage, 30, 30, 0);
                    pauseSprite.offsetX = -15;
                    pauseSprite.offsetY = -15;

                    Image itemsImage = readImage(dataIn);
                    iconSprite = new CarSprite(itemsImage, 48, 48, 1);
                    iconSprite.offsetX = -24;

                    Image numbersImage = readImage(dataIn);
                    numberSprite = new CarSprite(numbersImage, 16, 16, 0);
                    numberSprite.offsetX = -8;

                    Image buttonsImage = readImage(dataIn);
                    buttonSprite = new CarSprite(buttonsImage, 15, 15, 0);

                    Image wheelImage = readImage(dataIn);
                    wheelSprite = new CarSprite(wheelImage, 18, 18, 2);

                    trophyImage = readImage(dataIn);

                    Image digitsImage = readImage(dataIn);
                    digitSprite = new CarSprite(digitsImage, 6, 9, 4);

                    Image hudImage = readImage(dataIn);
                    hudSprite = new CarSprite(hudImage, 12, 12, 3);

                    barImage = readImage(dataIn);

                    dataIn.close();
                    dataIn = null;
                    collectGarbage();
                    break;
                }

                case 8: {
                    // init cars
                    int carIndex = 6;
                    // Each car gets its index as both of its numeric constructor values. The
                    // player is cars[0] until a car is chosen.
                    while (--carIndex >= 0) {
                        Car car = new Car(this, carIndex, carIndex);
                        cars[carIndex] = car;
                    }

                    player = cars[0];

                    // init score tables
                    tableTimes = new int[180];
                    // The tables are sized for 12 tracks: 5 names each, 5 x 3 time ints each, one
                    // score each. Empty names and a score of -1 mean no data yet.
                    names = new String[60];
                    scores = new int[12];

                    trackCompleted = new boolean[12];
                    timeRecorded = new boolean[12];

                    int t = 60;
                    while (--t >= 0) {
                        names[t] = "";
                    }
                    t = 12;
                    while (--t >= 0) {
                        scores[t] = -1;
                    }

                    // init text inputs
                    nameInput = new MultiTapInput(
                            letterKeys, letterCodes, 1000, 10);
                    // Names take up to 10 letters from eight multi-tap keys. Phone numbers take up
                    // to 12 digits, one per key. Both commit a pending key after 1000 ms.
                    mobileInput = new MultiTapInput(digitKeys, digitCodes, 1000, 12);

                    // init record arrays
                    int i = 0;
                    for (int j = 0; j < 1; j++) {
                        bestTrackRank[j] = -1;
                        bestTrackPoints[j] = 0;

                        int k = 3;
                        while (--k >= 0) {
                            bestTrackTimes[i] = 0;
                            i++;
                        }
                    }
                    i = 0;
                    for (int j = 0; j < 12; j++) {
                        trackPlace[j] = -1;
                        int k = 3;
                        while (--k >= 0) {
                            trackTimes[i] = 0;
                            i++;
                        }
                    }

                    // No tournament until the saved progress says otherwise.
                    trackIndex = -1;

                    // sprite and effect objects
                    menuTween = new FrameSequencer();
                    // Sixteen frames at 100 ms for the turning car on the car screen and the
                    // winner on the podium.
                    menuTween.setFrameCount(16, 100);

                    // The pools are filled with objects up front, so no effect is allocated during
                    // a race.
                    int k = 20;
                    while (--k >= 0) {
                        gameEffects[k] = new Effect();
                    }

                    k = 4;
                    while (--k >= 0) {
                        (effectTweens[k] = new FrameSequencer()).setFrames(effectFrames[k],
                                effectFrameDelays[k]);
                    }

                    k = 6;
                    while (--k >= 0) {
                        smokeEffects[k] = new Effect();
                        smokeTweens[k] = new FrameSequencer();
                    }

                    hudTween = new FrameSequencer();
                    hudTween.setFrameCount(3, 300);
                    // This flag makes updateLoading read the progress and leave mode 90 on the
                    // same frame.
                    assetsLoaded = true;
                    break;
                }

                default:
                    break;
            }
            // Not reached when a step throws, so the same stage is tried again next frame.
            loadIndex++;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadTrack(int track) {
        // Resets the race state and loads one track from its level file. All six cars race and
        // none is destroyed at the start. Any read error is printed, and the race setup after the
        // try block still runs.
        trackLength = 0;
        carCount = 6;
        activeCars = 6;

        try {
            collectGarbage();

            // Four tracks per file, four entries per track (map, obstacles, checkpoints, pickups).
            // Example: track 6 reads file index 1 and skips 8 entries to reach its map.
            int fileIndex = track >> 2;
            int sectionIndex = (track & 3) * 4;

            dataIn = openStream("/lvs" + fileIndex + ".raw");
            skipEntries(dataIn, sectionIndex);

            // load map
            int size = dataIn.readInt() - 2;
            // The map entry's length counts the two size bytes, so size is the number of tile
            // bytes that follow. It must not exceed the 1024-byte tileMap.
            mapWidth = dataIn.read();
            mapHeight = dataIn.read();
            readBytes(dataIn, tileMap, 0, size);
            // Marks ids of 28 and above with bit 0x80. drawTrack masks it off with 0x7f for
            // drawing, while tileAt returns it as part of the value.
            for (int i = size; --i >= 0;) {
                byte id = tileMap[i];
                boolean flipped = id >= 28;

                if (charMap != null) {
                    tileMap[i] = charMap[id];
                }

                if (flipped) {
                    tileMap[i] |= 0x80;
                }
            }

            // load obstacles
            int n = dataIn.readInt();
            // The obstacle entry's length includes the count byte, so the loop reads (n - 1) / 3
            // triples. Positions are multiplied by 24 to get map pixels.
            obstacleCount = dataIn.read();

            int k = 0;

            for (int i = 1; i < n; i += 3) {
                obstacles[k++] = dataIn.readByte() * 24;
                obstacles[k++] = dataIn.readByte() * 24;
                obstacles[k++] = dataIn.readByte();
            }

            // load checkpoints
            dataIn.readInt();
            // Car code reads the checkpoint count through Car.segmentCount.
            checkpointCount = dataIn.read();
            Car.segmentCount = checkpointCount;

            for (int i = 0; i < checkpointCount; i++) {
                // skip type
                dataIn.read();

                // Each record is a type byte, which is skipped, then four coordinates shifted left
                // by 6 into track units. Example: byte 10 becomes 640.
                int x1 = (dataIn.read() & 0xff) << 6;
                int y1 = (dataIn.read() & 0xff) << 6;
                int x2 = (dataIn.read() & 0xff) << 6;
                int y2 = (dataIn.read() & 0xff) << 6;

                checkpointX1[i] = x1;
                checkpointY1[i] = y1;
                checkpointX2[i] = x2;
                checkpointY2[i] = y2;

                // start line
                if (i == 0) {
                    // The first checkpoint is the start line, and the grid is laid out from it.
                    placeCars(x1, y1, x2 - x1, y2 - y1);
                }
            }

            // The a-variables hold the checkpoint after the one being processed. The loop runs
            // from checkpointCount down, and its first pass, with checkpoint 0, only seeds them,
            // so the last checkpoint is paired with checkpoint 0.
            int ax1 = 0;
            int ay1 = 0;
            int ax2 = 0;
            int ay2 = 0;

            for (int i = checkpointCount + 1; --i >= 0;) {
                // wrap around to the first checkpoint
                int k2 = (i >= checkpointCount) ? 0 : i;
                int x1 = checkpointX1[k2];
                int x2 = checkpointX2[k2];
                int y1 = checkpointY1[k2];
                int y2 = checkpointY2[k2];

                // The section length runs from this checkpoint's midpoint to the next one's.
                // Example: midpoints 640 apart on x and 0 on y give a length of 640.
                if (i < checkpointCount) {
                    int cx1 = (ax1 + ax2) >> 1;
                    int cy1 = (ay1 + ay2) >> 1;
                    int cx2 = (x1 + x2) >> 1;
                    int cy2 = (y1 + y2) >> 1;

                    int len = approxDistance(cx1 - cx2, cy1 - cy2);
                    checkpointLengths[i] = len;

                    // set up directions
                    int dx1 = ax1 - x1;
                    int dy1 = ay1 - y1;
                    // Divides by the approximate distance and scales by 256. Example: dx1 640 and
                    // dy1 0 give (640 << 8) / 640 = 256. Two checkpoints with the same endpoint
                    // would give a zero divisor, which the surrounding catch would stop.
                    int dist1 = approxDistance(dx1, dy1);
                    checkpointDirX1[i] = (dx1 << 8) / dist1;
                    checkpointDirY1[i] = (dy1 << 8) / dist1;

                    int dx2 = ax2 - x2;
                    int dy2 = ay2 - y2;
                    int dist2 = approxDistance(dx2, dy2);

                    checkpointDirX2[i] = (dx2 << 8) / dist2;
                    checkpointDirY2[i] = (dy2 << 8) / dist2;
                }

                ax1 = x1;
                ay1 = y1;
                ax2 = x2;
                ay2 = y2;
            }

            // set up distances
            for (int i = 0; i < checkpointCount; i++) {
                // Running sums make checkpointDistances[i] the distance from the start to the end
                // of section i. Example: lengths 300 and 500 give 300 and 800, and trackLength
                // ends as the sum.
                trackLength += checkpointLengths[i];
                checkpointDistances[i] = trackLength;
            }

            // load bonus data
            int count = dataIn.readInt();
            // The stored count is the number of ints to fill, three per pickup. pickupCount counts
            // the pickups themselves.
            pickupCount = 0;

            for (int i = 0; i < count;) {
                pickups[i++] = dataIn.readByte();
                // Pickup coordinates are file bytes in 4-pixel steps, offset to the pickup's
                // anchor and shifted left by 4 into track units. Example: x byte 5 gives ((20 +
                // 10) << 4) = 480, and y uses 24 as its offset.
                pickups[i++] =
                        (((dataIn.read() & 0xff) << 2) + 10) << 4;
                pickups[i++] =
                        (((dataIn.read() & 0xff) << 2) + 24) << 4;
                pickupCount++;
            }

            dataIn.close();
            dataIn = null;
        } catch (Exception e) {
            System.out.println("ERROR LOADING TRACK:");
            e.printStackTrace();
        }

        // init gameplay
        raceMode = trackModes[track];
        // Laps and rules come from the per-track tables even when loading failed.
        totalLaps = trackLaps[track];

        millis = 0;
        seconds = 0;
        minutes = 0;

        // A new race always starts with the tournament still open. finishLap and onEvent decide
        // whether this race ends it.
        raceOver = false;
        int c = 6;

        // The player gets control type 0. Every other car gets 1, which is also what drawCarHealth
        // needs to show a health bar.
        while (--c >= 0) {
            Car car = cars[c];

            // no health bar for the player
            if (car == player) {
                car.controlType = 0;
                continue;
            }
            car.controlType = 1;
        }

        int slot = 6;
        while (--slot >= 0) {
            Car car = cars[slot];
            int d = car.difficulty;

            // The grid slot comes from difficulty, so after finishLap sets difficulty to the last
            // finishing place, the next tournament race starts in that order.
            car.reset(wheelX[d], wheelY[d], facingDir);
            carsByPlace[d] = car;
        }

        // nextPlace starts at the number of active cars, so the first car destroyed gets place 5,
        // the last one.
        finishCount = 0;
        nextPlace = activeCars;

        // Matches the first countdown phase: 300 ms pause, then the number 3.
        countdown = 3;
        countdownTick = false;
        timer = 300;

        shakeXOffset = shakeYOffset;
        shakeTimer = shakeXOffset;

        // reset camera
        viewportYMin = 0;
        // The view is 168 pixels wide and high and a tile is 24, so the camera may move up to the
        // map width in pixels minus 168.
        viewportXMin = 0;

        viewportXMax = mapWidth * 24 - 168;
        viewportYMax = mapHeight * 24 - 168;
        // The camera starts on the player and jumps straight to the car's position before the
        // first frame.
        viewedCar = player;
        followCar(viewedCar);

        smokeCount = 0;
        gameEffectCount = 0;
        decalCount = 0;

        // reset decal pool indices
        int i = 4;
        // Each race starts with no decals and a new random order of screen edges for them.
        while (--i >= 0) {
            decalEdges[i] = i;
        }

        shuffle(decalEdges, 20);
    }

    /**
     * Builds six grid slots behind a start line running from (x, y) by (dx, dy). A horizontal line
     * puts the cars in rows 512 units apart, with two staggered slots per row. A vertical line
     * does the same turned by 90 degrees. facingDir gets 0, 8, 12 or 4 depending on the line's
     * direction.
     */
    private void placeCars(int x, int y, int dx, int dy) {
        int sbx = 0;
        int scx = 0;
        int scy = 0;
        int sby = 0;
        int tby = 0;
        int tbx = 0;

        // Only the sign of the line's direction matters. A line with dy 0 and positive dx faces
        // direction 0, with negative dx direction 8. Otherwise dy below 0 gives 12 and above 0
        // gives 4.
        if (dy == 0) {
            if (dx > 0) {
                scx = 512;
                scy = 256;
                tby = 256;
                facingDir = 0;
            } else {
                scx = -512;
                scy = -256;
                tby = -256;
                facingDir = 8;
            }
        } else if (dy < 0) {
            sbx = 512;
            sby = 256;
            tbx = 256;
            facingDir = 12;
        } else {
            sbx = -512;
            sby = -256;
            tbx = -256;
            facingDir = 4;
        }

        // The grid starts at the line's midpoint, moved back by the row offset for the line's
        // orientation.
        int cx = x + tbx + (dx >> 1);
        int cy = y + tby + (dy >> 1);

        int p = 0;
        int n = 3;

        // Three rows of two. The second slot of a row is shifted sideways and back, so no car
        // starts directly behind another.
        while (--n >= 0) {
            wheelX[p] = cx + scy;
            wheelY[p++] = cy + sby;
            wheelX[p] = cx + tbx - scy;
            wheelY[p++] = cy + tby - sby;

            cx += sbx;
            cy += scx;
        }
    }

    private void finishLap() {
        // store car points
        if (raceMode == 0) {
            // In normal races every car that was not destroyed gets points for its place. Example:
            // second place gets 6. Each car's difficulty becomes its place, which sets its grid
            // slot next race.
            int k = 6;
            while (--k >= 0) {
                Car car = cars[k];
                int p = car.place;

                // Places at or after nextPlace belong to destroyed cars and score nothing.
                if (p < nextPlace) {
                    car.points += rankPoints[p];
                }
                car.difficulty = p;
            }
        }

        // nextLap equals lapCount only after the last track of a tournament, which is when the
        // tournament records are checked below.
        int nextLap = lapIndex + 1;

        // A player knocked out gets a zero time, which formatTime shows as empty.
        if (raceOver) {
            // reset lap time
            lapCentis = 0;
            lapSeconds = 0;
            lapMinutes = 0;
        } else {
            // build total time
            totalMinutes += lapMinutes;
            // The total adds minutes, seconds and the third field separately, then carries, so any
            // overflow from adding lap parts is normalized below.
            totalSeconds += lapSeconds;
            totalCentiseconds += lapCentis;

            while (lapCentis >= 1000) {
                lapCentis -= 1000;
                lapSeconds++;
            }

            while (lapSeconds >= 60) {
                lapSeconds -= 1000;
                lapMinutes++;
            }

            while (totalCentiseconds >= 1000) {
                totalCentiseconds -= 1000;
                totalSeconds++;
            }

            while (totalSeconds >= 60) {
                totalSeconds -= 60;
                totalMinutes++;
            }

            // compare to track record
            newTimeRecord = false;
            // Compares against the stored lap record: minutes first, then seconds, then the third
            // field. An all-zero record always loses. Example: stored 1:05 and 300, new 1:05 and
            // 250 is a record.
            int i = currentTrack * 3;

            int m = trackTimes[i];
            int s = trackTimes[i + 1];
            int cs = trackTimes[i + 2];

            if (m == 0 && s == 0 && cs == 0) {
                newTimeRecord = true;
            } else if (lapMinutes < m) {
                newTimeRecord = true;
            } else if (lapMinutes == m) {
                if (lapSeconds < s) {
                    newTimeRecord = true;
                } else if (lapSeconds == s) {
                    newTimeRecord = lapCentis < cs;
                }
            }

            // A new record is also flagged for the next score upload.
            if (newTimeRecord) {
                trackTimes[i] = lapMinutes;
                trackTimes[i + 1] = lapSeconds;
                trackTimes[i + 2] = lapCentis;

                timeRecorded[currentTrack] = true;
            }

            // better place now?
            if (raceMode != 1) {
                // Lower place values are better. A stored -1 means the track has no place yet, and
                // any place replaces it.
                newScoreRecord = false;

                int p = trackPlace[currentTrack];

                if (player.place < p || p < 0) {
                    trackPlace[currentTrack] = player.place;
                    newScoreRecord = true;
                }
            }

            // rebuild tournament ranking
            int k = 6;
            // Selection sort by points. On equal points the player wins, and otherwise the car
            // with the lower index does. The result is stored both in ranking and in each car's
            // tournamentRank.
            while (--k >= 0) {
                cars[k].tournamentRank = -1;
            }

            for (int p = 0; p < 6; p++) {
                Car topCar = null;
                for (int j = 0; j < 6; j++) {
                    Car car = cars[j];

                    if (car.tournamentRank < 0
                            && (topCar == null
                            || topCar.points < car.points
                            || topCar.points == car.points && car == player)) {
                        topCar = car;
                    }
                }

                ranking[p] = topCar;
                topCar.tournamentRank = p;
            }

            // compare to tournament time
            newTotalTimeRecord = false;
            // ti is read only when the record flag is set, and that requires a tournament, so the
            // value -3 when trackIndex is -1 is never used as an index.
            int ti = trackIndex * 3;

            if (trackIndex >= 0 && nextLap >= lapCount) {
                int tm = bestTrackTimes[ti];
                int ts = bestTrackTimes[ti + 1];
                int tcs = bestTrackTimes[ti + 2];

                if (tm == 0 && ts == 0 && tcs == 0) {
                    newTotalTimeRecord = true;
                } else if (totalMinutes < tm) {
                    newTotalTimeRecord = true;
                } else if (totalMinutes == tm) {
                    if (totalSeconds < ts) {
                        newTotalTimeRecord = true;
                    } else if (totalSeconds == ts) {
                        newTotalTimeRecord = totalCentiseconds < tcs;
                    }
                }
            }

            if (newTotalTimeRecord) {
                bestTrackTimes[ti] = totalMinutes;
                bestTrackTimes[ti + 1] = totalSeconds;
                bestTrackTimes[ti + 2] = totalCentiseconds;
            }

            // tournament ranking record?
            int rankRecord = 0;
            // Rank and points records count only at the end of a tournament, with the same -1
            // convention as the track place.
            if (trackIndex >= 0 && nextLap >= lapCount) {
                int p = bestTrackRank[trackIndex];

                if (player.tournamentRank < p || p < 0) {
                    bestTrackRank[trackIndex] = player.tournamentRank;
                    rankRecord = 1;
                }
            }

            // tournament points record?
            int pointsRecord = 0;

            if (trackIndex >= 0 && nextLap >= lapCount) {
                int points = bestTrackPoints[trackIndex];
                if (player.points > points) {
                    bestTrackPoints[trackIndex] = player.points;
                    pointsRecord = 1;
                }
            }

            // One combined flag for the result screen: either record is reported the same way.
            newRankingRecord = rankRecord != 0
                    || pointsRecord != 0;
        }

        if (trackIndex >= 0) {
            // In normal tournament races, finishing fourth or worse (place 3 or above) ends the
            // tournament.
            if (!raceOver && raceMode == 0) {
                raceOver = player.place >= 3;
            }

            // unlock the next track
            if (!raceOver && trackIndex == 0 && unlockedTracks == lapIndex) {
                // Finishing stage n of the first tournament without being knocked out unlocks one
                // more single-race track. Example: after the first stage unlockedTracks goes from
                // 0 to 1.
                unlockedTracks++;
            }
        }

        // Progress is stored before the result screen, so the result survives if the application
        // is closed there.
        saveProgress();
        setScreen(21);
    }

    private void followCar(Car car) {
        // The view leads the car in its direction of travel. Velocity is clamped to the car's
        // maxCurveValue and scaled to at most 60 pixels of offset.
        int carX = car.velX;
        int carY = car.velY;

        int max = car.maxCurveValue;

        if (carX < -max) {
            carX = -max;
        } else if (carX > max) {
            carX = max;
        }

        if (carY < -max) {
            carY = -max;
        }

        if (carY > max) {
            carY = max;
        }

        int offsetX = carX * 60 / max;
        int offsetY = carY * 60 / max;

        // smooth with the previous offset
        offsetX = (offsetX << 1) + (car.cameraOffsetX * 30);
        offsetY = (offsetY << 1) + (car.cameraOffsetY * 30);

        // The blend is (2 x target + 30 x previous) / 32, rounded away from zero on both signs.
        // Example: target 60 with previous 0 gives 120 / 32, rounded to 4, so the view eases
        // toward the lead point and any nonzero target moves it by at least one pixel.
        int shiftX;
        if (offsetX < 0) {
            shiftX = offsetX >> 5;
        } else {
            shiftX = -(-offsetX >> 5);
        }

        int shiftY;
        if (offsetY < 0) {
            shiftY = offsetY >> 5;
        } else {
            shiftY = -(-offsetY >> 5);
        }

        // The smoothed offset is kept per car and becomes the previous value next frame.
        car.cameraOffsetX = shiftX;
        car.cameraOffsetY = shiftY;

        // center to screen
        shiftX -= 84;
        shiftY -= 84;

        // Car position times 3 and shifted right by 5 gives screen pixels. Subtracting 84, half
        // the 168-pixel view, centers the car before the lead offset is applied.
        setCamera(shiftX + ((car.posX * 3) >> 5), shiftY + ((car.posY * 3) >> 5));
    }

    /**
     * Clamps a wanted view origin into the map limits from loadTrack, so the view never shows
     * beyond the map edges.
     */
    private void setCamera(int carX, int y) {
        viewportX = carX < viewportXMin ? viewportXMin : carX > viewportXMax ? viewportXMax : carX;
        viewportY = y < viewportYMin ? viewportYMin : y > viewportYMax ? viewportYMax : y;
    }

    /**
     * Renders the current frame of the game into the canvas buffer
     */
    protected void paint(Graphics g) {
        // Each paint starts with the full-screen clip, because the drawing helpers leave small
        // clips set.
        g.setClip(0, 0, 176, 208);

        // The first switch draws the race and the screens of modes 10 to 90. Modes 30, 31, 62 and
        // 63 are drawn in the second switch below, and the soft keys for every mode come last.
        switch (mode) {
            case 0:
            case 1:
            case 2:
                drawTrack(g);
                // The countdown number is drawn only in its 700 ms shown phase. The pause sprite
                // frame equals the number.
                if (mode == 1 && countdownTick) {
                    pauseSprite.draw(g, 88, 104, countdown);
                }
                drawHud(g);
                break;

            case 10:
                // car select
                if (hintTimer > 0 || messageTimer > 0) {
                    // The static parts of the car screen are redrawn only while a timer asks for
                    // it. The turning car below is drawn every paint.
                    drawCheckerBackground(g);

                    menuFont.drawString(g, miscStrings[0], 88, 10, Graphics.TOP | Graphics.HCENTER);

                    // Three label rows with no values. The rating marks are drawn separately,
                    // right-aligned against the returned row position.
                    entryIcons[0] = 1;
                    entryIcons[1] = 2;
                    entryIcons[2] = 3;
                    entryValues[2] = entryValues[1] = entryValues[0] = null;
                    entryLength = 3;
                    int y = drawLineList(g, 0, 0);

                    // Each of the three values in the car's tuning row is a count of trophy marks,
                    // drawn from x 166 leftward 13 pixels apart, one row 17 pixels high per value.
                    int[] tuning = Car.tuningTable[selectedCar];

                    for (int i = 0; i < 3; i++) {
                        int n = tuning[i];
                        int x = 166;

                        while (--n >= 0) {
                            x -= 12;
                            g.drawImage(trophyImage, x, y, Graphics.TOP | Graphics.LEFT);
                            x--;
                        }
                        y += 17;
                    }

                    // draw car name
                    menuFont.drawString(g, carNames[selectedCar],
                            65, 93, Graphics.TOP | Graphics.HCENTER);
                }

                // draw car frame
                drawFrame(g, 112, 50, 32, 32);
                // The car frame and the turning car are redrawn every paint, so the animation runs
                // even when the rest of the screen is not redrawn.
                menuCarSprite.draw(g, 128, 68, menuTween.frame);
                menuTween.start();

                // The icon and arrows belong to the static part and are skipped when no timer is
                // set.
                if (hintTimer <= 0 && messageTimer <= 0) {
                    break;
                }
                drawIcon(g, 65, 42);
                drawSoftKeyBar(g, 58, 5);
                break;

            case 11:
            case 13: {
                if (hintTimer == 0 && messageTimer == 0) {
                    break;
                }
                int s;

                // The title comes from a different miscStrings entry for single-race selection,
                // for the first tournament, and for any other.
                if (mode == 11) {
                    s = 4;
                } else if (trackIndex == 0) {
                    s = 23;
                } else {
                    s = 24;
                }
                drawCheckerBackground(g);

                menuFont.drawString(g, miscStrings[s], 88, 10, Graphics.TOP | Graphics.HCENTER);

                if (mode == 13) {
                    String i = formatPlaceholder(miscStrings[26],
                            "%number%", lapIndex + 1);
                    menuFont.drawString(g, i, 88, 29, Graphics.TOP | Graphics.HCENTER);
                    // On the tournament intro, the stage line takes extra space, so the track name
                    // and mode line are drawn 5 pixels lower. The translation is undone after
                    // them.
                    g.translate(0, 5);
                }
                menuFont.drawString(g, trackNames[currentTrack],
                        88, 70, Graphics.TOP | Graphics.HCENTER);

                if (trackModes[currentTrack] == 1) {
                    menuFont.drawString(g, miscStrings[14],
                            88, 89, Graphics.TOP | Graphics.HCENTER);
                }

                if (mode == 13) {
                    g.translate(0, -5);
                }

                // display result data
                entryIcons[0] = 5;
                // Shows the track's best place and best lap time. Tracks with rules mode 1 skip
                // the place row by starting the list at entry 1, and the list is lowered by 8
                // pixels.
                entryIcons[1] = 7;
                int ti = currentTrack * 3;
                entryValues[0] = getPlaceText(trackPlace[currentTrack]);
                entryValues[1] = formatTime(trackTimes[ti],
                        trackTimes[ti + 1], trackTimes[ti + 2]);
                entryLength = 2;

                if (trackModes[currentTrack] == 1) {
                    drawLineList(g, -8, 1);
                } else {
                    drawLineList(g, 0, 0);
                }

                // The left and right arrows appear only when there is more than one track to pick
                // from.
                if (mode == 11 && unlockedTracks > 1) {
                    drawSoftKeyBar(g, 71, 5);
                }
                break;
            }

            case 12: {
                if (hintTimer == 0 && messageTimer == 0) {
                    break;
                }
                int s;

                if (trackIndex == 0) {
                    s = 23;
                } else {
                    s = 24;
                }
                drawCheckerBackground(g);
                menuFont.drawString(g, miscStrings[s], 88, 15, Graphics.TOP | Graphics.HCENTER);

                entryIcons[0] = 5;
                entryIcons[1] = 6;
                entryIcons[2] = 7;
                int ti = trackIndex * 3;
                // Tournament records are indexed by trackIndex, three time ints per tournament.
                entryValues[0] = getPlaceText(bestTrackRank[trackIndex]);
                entryValues[1] = Integer.toString(bestTrackPoints[trackIndex]);
                entryValues[2] = formatTime(bestTrackTimes[ti],
                        bestTrackTimes[ti + 1], bestTrackTimes[ti + 2]);
                entryLength = 3;

                drawLineList(g, 0, 0);

                // show medal
                int rank = bestTrackRank[trackIndex];
                // A place is shown as a place-number frame, and an empty place as a text.
                if (rank >= 0) {
                    numberSprite.draw(g, 88, 64, rank);
                } else {
                    menuFont.drawString(g, miscStrings[25],
                            88, 64, Graphics.TOP | Graphics.HCENTER);
                }
                break;
            }

            case 21: {
                if (hintTimer == 0 && messageTimer == 0) {
                    break;
                }
                drawCheckerBackground(g);
                menuFont.drawString(g, miscStrings[20], 88, 10, Graphics.TOP | Graphics.HCENTER);

                entryIcons[0] = 15;
                entryIcons[1] = 16;
                entryValues[0] = getPlaceText(player.place);
                entryValues[1] = formatTime(lapMinutes, lapSeconds, lapCentis);
                entryLength = 2;

                if (trackModes[currentTrack] == 1) {
                    drawLineList(g, -8, 1);
                } else {
                    drawLineList(g, 0, 0);
                }

                // Being knocked out of the tournament takes priority over the new-lap-record line.
                int s = -1;

                if (raceOver) {
                    s = 34;
                } else if (newTimeRecord) {
                    s = 19;
                }

                if (s >= 0) {
                    menuFont.drawString(g, miscStrings[s],
                            88, 105, Graphics.TOP | Graphics.HCENTER);
                }
                drawIcon(g, 88, 52);
                break;
            }

            case 22: {
                if (hintTimer == 0 && messageTimer == 0) {
                    break;
                }
                drawCheckerBackground(g);

                String title;
                if (trackIndex == 0) {
                    title = miscStrings[23];
                } else {
                    title = miscStrings[24];
                }
                // Header such as "title  3/12": the stage number is lapIndex + 1 of lapCount.
                String header = title + "  " + (lapIndex + 1) + "/" + lapCount;
                menuFont.drawString(g, header, 88, 10, Graphics.TOP | Graphics.HCENTER);

                // tournament standings
                int i = 0;
                // All six cars in ranking order, 19 pixels apart, with points right-aligned.
                int y = 41;
                while (i < 6) {
                    Car car = ranking[i];
                    menuFont.drawString(g, carNames[car.carId],
                            5, y, Graphics.TOP | Graphics.LEFT);
                    menuFont.drawString(g, car.points + " " + miscStrings[27],
                            171, y, Graphics.TOP | Graphics.RIGHT);
                    i++;
                    y += 19;
                }
                break;
            }

            case 23: {
                if (hintTimer == 0 && messageTimer == 0) {
                    break;
                }
                int s;

                if (trackIndex == 0) {
                    s = 21;
                } else {
                    s = 22;
                }
                drawCheckerBackground(g);
                menuFont.drawString(g, miscStrings[s], 88, 10, Graphics.TOP | Graphics.HCENTER);

                entryIcons[0] = 15;
                entryIcons[1] = 17;
                entryIcons[2] = 16;
                entryValues[0] = getPlaceText(player.tournamentRank);
                entryValues[1] = Integer.toString(player.points);
                entryValues[2] = formatTime(totalMinutes, totalSeconds,
                        totalCentiseconds);
                entryLength = 3;

                drawLineList(g, 0, 0);

                s = -1;
                // When both flags are set, the total-time record text wins, because it is assigned
                // last.
                if (newRankingRecord) {
                    s = 18;
                }
                if (newTotalTimeRecord) {
                    s = 19;
                }
                if (s >= 0) {
                    menuFont.drawString(g, miscStrings[s], 88, 94, Graphics.TOP | Graphics.HCENTER);
                }
                drawIcon(g, 88, 42);
                break;
            }

            case 24: {
                if (hintTimer == 0 && messageTimer == 0) {
                    break;
                }
                int s;

                if (trackIndex == 0) {
                    s = 21;
                } else {
                    s = 22;
                }
                drawCheckerBackground(g);
                menuFont.drawString(g, miscStrings[s], 88, 10, Graphics.TOP | Graphics.HCENTER);
                menuFont.drawString(g, miscStrings[33], 88, 92, Graphics.TOP | Graphics.HCENTER);
                // First, second and third are placed on the podium rows with place numbers beside
                // the names.
                menuFont.drawString(g, carNames[ranking[0].carId],
                        34, 130, Graphics.TOP | Graphics.LEFT);
                menuFont.drawString(g, carNames[ranking[1].carId],
                        142, 148, Graphics.TOP | Graphics.RIGHT);
                menuFont.drawString(g, carNames[ranking[2].carId],
                        34, 166, Graphics.TOP | Graphics.LEFT);
                numberSprite.draw(g, 23, 130, 0);
                numberSprite.draw(g, 153, 148, 1);
                numberSprite.draw(g, 23, 166, 2);
                drawIcon(g, 88, 42);
                break;
            }

            case 25: {
                int s;
                if (trackIndex == 0) {
                    s = 21;
                } else {
                    s = 22;
                }
                drawCheckerBackground(g);
                menuFont.drawString(g, miscStrings[s], 88, 10, Graphics.TOP | Graphics.HCENTER);
                menuFont.drawString(g, miscStrings[33], 88, 92, Graphics.TOP | Graphics.HCENTER);

                // draw the podium cars
                Car.sprites[ranking[0].carId].draw(g, 88, 150, menuTween.frame);
                // The winner turns using the menu tween, while second and third show a fixed
                // frame.
                Car.sprites[ranking[1].carId].draw(g, 40, 150, 10);
                Car.sprites[ranking[2].carId].draw(g, 136, 150, 10);

                menuTween.start();

                drawIcon(g, 88, 42);
                // The icon sprite may leave a clip, and the particles must reach the whole screen.
                g.setClip(0, 0, 176, 208);
                drawParticles(g);
                break;
            }

            case 60: {
                // The subtraction binds before the shift, so this centers the menu: (176 - width)
                // / 2.
                int menuX = 176 - menuWidth >> 1;
                int menuY = 208 - menuHeight >> 1;

                // The frame is 25 pixels wider than the menu on each side, leaving room for the
                // markers.
                if (hintTimer > 0 || messageTimer > 0) {
                    int frameX = menuX - 25;
                    int frameY = menuY - 3;
                    int frameW = menuWidth + 50;
                    int frameH = menuHeight + 6;
                    drawCheckerBackground(g);
                    drawFrame(g, frameX, frameY, frameW, frameH);

                    if (menuTitle != null) {
                        menuFont.drawString(g, menuTitle,
                                88, frameY - 20, Graphics.TOP | Graphics.HCENTER);
                    }
                    drawMenu(g, menuX, menuY, Graphics.HCENTER);
                }

                // animated markers beside the selected item
                int[] coords = getItemBounds(menuCursor, Graphics.HCENTER);
                // Markers 18 pixels square sit 22 pixels left of the selected item and 4 pixels
                // right of it, using the item bounds from getItemBounds.
                int x0 = menuX + coords[0] - 22;
                int x1 = menuX + coords[0] + coords[2] + 4;
                int sy = menuY + coords[1] - 1;

                // Each marker is a yellow square with a turning wheel frame on top, clipped to the
                // square.
                g.setColor(0xffffd800);
                g.setClip(x0, sy, 18, 18);
                g.fillRect(x0, sy, 18, 18);
                wheelSprite.draw(g, x0, sy, hudTween.frame);

                g.setClip(x1, sy, 18, 18);
                g.fillRect(x1, sy, 18, 18);
                wheelSprite.draw(g, x1, sy, hudTween.frame);

                // The tween is advanced by the run loop in menu modes through scrollBackground.
                hudTween.start();
                break;
            }

            case 61:
                if (hintTimer == 0 && messageTimer == 0) {
                    break;
                }
                drawCheckerBackground(g);
                drawFrame(g, 3, 24, 170, 170);
                menuFont.drawString(g, infoString, 88, 5, Graphics.TOP | Graphics.HCENTER);
                drawTrackFrame(g, 6, 27, 164, 164);
                break;

            case 90:
                // Nothing is drawn until the first splash is loaded and marked ready.
                if (splashIndex >= 0 && splashReady) {
                    // draw splash
                    if (loadIndex == 0) {
                        // During the splash stage the image is centered on its own background
                        // color.
                        g.setColor(splashBackgrounds[splashIndex]);
                        g.fillRect(0, 0, 176, 208);

                        int x = (176 - splashImage.getWidth()) >> 1;
                        int y = (208 - splashImage.getHeight()) >> 1;

                        g.drawImage(splashImage, x, y, Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                    g.setColor(splashBackground);
                    g.fillRect(0, 0, 176, 208);

                    // draw loader
                    int wStatus = 120 * loadedBytes / 30690;

                    // The bar is 120 pixels at most: loadedBytes is scaled against a fixed total.
                    g.setColor(0xffffffff);
                    g.drawRect(26, 158, 123, 15);

                    g.setColor(0xffff0000);
                    g.fillRect(28, 160, wStatus, 12);

                    menuFont.drawString(g, miscStrings[30],
                            88, 80, Graphics.TOP | Graphics.HCENTER);
                }
                break;

            default:
                break;
        }

        // Screens drawn after the first switch: the table view, the upload and message boxes, and
        // text input.
        switch (mode) {
            case 30: {
                if (hintTimer == 0 && messageTimer == 0) {
                    break;
                }
                drawCheckerBackground(g);

                menuFont.drawString(g, trackNames[currentTrack],
                        88, 10, Graphics.TOP | Graphics.HCENTER);

                // Until the table for this track has been downloaded, a notice is shown instead of
                // names.
                if (!trackCompleted[currentTrack]) {
                    menuFont.drawString(g, miscStrings[38],
                            88, 88, Graphics.TOP | Graphics.HCENTER);
                } else {
                    // display online ranking
                    int index = currentTrack * 5;
                    // Five entries from the track's block: names at currentTrack x 5, times at
                    // three ints per entry.
                    int i = 5;
                    int ti = index * 3;
                    int y = 34;

                    while (--i >= 0) {
                        final String name = names[index];
                        final String time = formatTime(
                                tableTimes[ti++], tableTimes[ti++],
                                tableTimes[ti++]);
                        menuFont.drawString(g, name, 5, y, Graphics.TOP | Graphics.LEFT);
                        menuFont.drawString(g, time, 171, y, Graphics.TOP | Graphics.RIGHT);

                        index++;
                        y += 16;
                    }
                }

                // display current score
                int score = scores[currentTrack];
                // The server score row shows "-" while scores holds -1 for this track.
                entryIcons[0] = 37;
                entryValues[0] = (score < 0) ? "-" : Integer.toString(score);
                entryLength = 1;

                drawLineList(g, 0, 0);
                drawSoftKeyBar(g, 11, 3);
                break;
            }

            case 31:
            case 63: {
                drawCheckerBackground(g);

                // The box height is the measured text height from menuData[0] plus 20 pixels,
                // centered on the screen's vertical middle (104).
                int warningMsgH = menuData[0];
                int warningMsgY = 104 - (warningMsgH >> 1);

                drawFrame(g, 15, warningMsgY - 10, 146, warningMsgH + 20);
                setTextArea(25, warningMsgY, 126, warningMsgH, 0);
                drawText(g, menuFont, choiceString, null, menuData, 0);
                break;
            }

            case 62: {
                drawCheckerBackground(g);
                menuFont.drawString(g, inputTitle, 88, 52, Graphics.TOP | Graphics.HCENTER);

                // draw text
                final String str = compositionInput.getText();
                // The text box holds the composing string, with a one-pixel cursor line under it.
                drawFrame(g, 37, 104, 102, 24);
                menuFont.drawString(g, str, 40, 107, Graphics.TOP | Graphics.LEFT);

                // draw cursor
                g.setColor(0xffffffff);

                // While the anchor is behind the text length, the last character is still being
                // multi-tapped, so its width is underlined. Otherwise a 5-pixel underline marks
                // the next free slot, but only while the input has room.
                final int i = compositionInput.getAnchor();
                int l = str.length();
                int xp = 40 + menuFont.stringWidth(str);

                if (i < l) {
                    char ch = str.charAt(l - 1);
                    int cw = menuFont.charWidth(ch);
                    g.fillRect(xp - cw, 124, cw, 1);
                } else if (i < compositionInput.getCapacity()) {
                    g.fillRect(xp, 124, 5, 1);
                }
                break;
            }

            default:
                break;
        }

        // draw soft key icons
        g.setClip(0, 0, 176, 208);

        // Soft-key icons are drawn last so they stay above every screen. Frames come from
        // softKeyIcons.
        int k0 = softIconLeft;
        int k1 = softIconRight;

        if (k0 >= 0) {
            buttonSprite.draw(g, 1, 192, softKeyIcons[k0]);
        }

        if (k1 >= 0) {
            buttonSprite.draw(g, 160, 192, softKeyIcons[k1]);
        }

        // Each paint uses up one unit of each repaint timer. Screens that check them stop
        // redrawing their static parts after the units from setScreen are spent.
        if (messageTimer > 0) {
            messageTimer--;
        }

        if (hintTimer > 0) {
            hintTimer--;
        }
    }

    private void drawHud(Graphics g) {
        // Place and lap are shown from one, and the lap is clamped to 1 through totalLaps. The lap
        // value goes past totalLaps after the finish.
        int r = viewedCar.place + 1;
        int lap = viewedCar.lapCount + 1;

        if (lap <= 0) {
            lap = 1;
        } else if (lap > totalLaps) {
            lap = totalLaps;
        }

        // draw place
        hudSprite.draw(g, 13, 4, 2);
        // Place and field size are drawn as single digit frames with a separator between them.
        drawSeparatedValue(g, 27, 5, r, activeCars);

        // draw race time
        hudSprite.draw(g, 54, 4, 0);
        drawScore(g, 68, 5, minutes, seconds, millis);

        // draw laps
        if (trackModes[currentTrack] != 1) {
            // The lap counter is hidden for rules mode 1, which has no lap limit.
            hudSprite.draw(g, 129, 4, 1);
            drawSeparatedValue(g, 143, 5, lap, totalLaps);
        }

        hudSprite.draw(g, 4, 192, 3);
        hudSprite.draw(g, 121, 192, 4);

        g.setClip(0, 0, 176, 208);
        g.setColor(0xffffffff);

        g.drawRect(18, 191, 39, 12);
        g.drawRect(135, 191, 27, 12);
        g.drawRect(89, 191, 23, 12);

        g.drawImage(barImage, 66, 193, Graphics.TOP | Graphics.LEFT);

        // Health left is the maximum plus recentDamage minus damage. Example: maximum 100, damage
        // 50, recentDamage 10 gives 60, color index 60 x 4 / 100 = 2 and a bar 36 x 60 / 100 = 21
        // pixels wide.
        int maxDamage = viewedCar.maxDamage;
        int i = maxDamage + viewedCar.recentDamage - viewedCar.damage;
        int level = (i * 4) / maxDamage;
        int width = (36 * i) / maxDamage;

        g.setColor(healthColors[level]);
        g.fillRect(20, 193, width, 9);
        g.setColor(0xff00a000);
        // One 4-pixel block per available boost, 5 pixels apart.
        int n = player.boostCount;

        int sx = 137;

        while (--n >= 0) {
            g.fillRect(sx, 193, 4, 9);
            sx += 5;
        }

        // display speed
        int v = player.speed;
        // Speed is clamped to 120 and shown on a 0 to 200 scale with three digits. Example: speed
        // 60 shows 100.
        if (v > 120) {
            v = 120;
        }

        drawNumber(g, 91, 193, (v * 200) / 120, 100, true);
    }

    /**
     * Draws the selectedIndex frame of the 48-pixel icon sprite centered on x, or the fallback
     * image clipped to 48x48 when the sprite is not loaded.
     */
    private void drawIcon(Graphics g, int x, int y) {
        if (iconSprite != null) {
            iconSprite.draw(g, x, y, selectedIndex);
        } else if (fallbackImage != null) {
            x -= 24;
            g.setClip(x, y, 48, 48);
            g.drawImage(fallbackImage, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Paints the track view to the screen
     */
    private void drawTrack(Graphics g) {
        // The race view sits 4 pixels from the left and 20 from the top, moved by the shake
        // offset. Everything below draws inside this translation until the border step.
        g.translate(shakeXOffset + 4, shakeYOffset + 20);

        // draw tile map
        int blockX = viewportX / 24;
        int blockY = viewportY / 24;
        // The view origin is split into the first tile and a pixel offset inside it. Example:
        // viewportX 50 gives tile column 2 and offset -2.
        int offsetX = -(viewportX % 24);
        int offsetY = -(viewportY % 24);

        // Tile index of the top-left visible tile in the row-major tileMap.
        int ti = blockX + mapWidth * blockY;
        // 168 / 24 = 7 full tiles fit in each direction, and one more is needed when the first
        // tile is only partly visible.
        int cols = 7;
        int rows = 7;

        // partially visible tiles need an extra column/row
        if (offsetX < 0) {
            cols++;
        }

        if (offsetY < 0) {
            rows++;
        }

        int m = cols * rows;
        // Skip that moves the index from the end of one drawn row to the start of the next.
        int s = mapWidth - cols;

        g.setClip(0, 0, 168, 168);

        int px = offsetX;
        int py = offsetY;

        // Tiles are drawn left to right and top to bottom. A new row starts when the pixel x
        // reaches the view width.
        for (int i = 0; i < m; i++) {
            // The flip bit is masked off. The id's high bits choose the column in tilesImage and
            // its low 3 bits the row. Example: id 19 is column 2, row 3, a source cell at (48,
            // 72).
            int tileType = tileMap[ti] & 0x7f;
            int cbx = tileType >> 3;
            int cby = tileType & 7;

            int dx = cbx * 24;
            int dy = cby * 24;
            g.setClip(px, py, 24, 24);
            // Each tile is drawn by clipping to its 24x24 cell and drawing the whole sheet moved
            // so the wanted cell lands there.
            g.drawImage(tilesImage, px - dx, py - dy, Graphics.TOP | Graphics.LEFT);

            // next horizontal tile
            px += 24;
            ti++;

            if (px >= 168) {
                ti += s;
                px = offsetX;
                py += 24;
            }
        }

        // From here on, drawing uses map pixels, so sprites can be placed at their own positions.
        g.translate(-viewportX, -viewportY);

        int k = carCount;
        while (--k >= 0) {
            cars[k].draw(g);
        }

        // draw pickups
        k = pickupCount;
        int n = 0;
        while (--k >= 0) {
            int type = pickups[n++];
            // Pickups are stored in track units: shift right by 4 and then scale by 3/2 to get map
            // pixels.
            int rawx = pickups[n++] >> 4;
            int rawy = pickups[n++] >> 4;

            pickupSprite.draw(g, (rawx * 3) >> 1, (rawy * 3) >> 1, type);
        }

        // draw Effects
        k = gameEffectCount;
        while (--k >= 0) {
            gameEffects[k].draw(g);
        }

        k = smokeCount;
        while (--k >= 0) {
            smokeEffects[k].draw(g);
        }

        // draw visible obstacles
        int extendx0 = viewportX - 24;
        int extendy0 = viewportY - 24;
        int extendx1 = viewportX + 168;
        int extendy1 = viewportY + 168;

        k = obstacleCount;
        n = 0;
        while (--k >= 0) {
            int rawx = obstacles[n++];
            int rawy = obstacles[n++];
            int type = obstacles[n++];

            // Obstacles are drawn only inside the view plus one tile on the left and top, so tiles
            // partly in view are still drawn.
            if (rawx >= extendx0 && rawx <= extendx1
                    && rawy >= extendy0 && rawy <= extendy1) {
                int cbx = type >> 3;
                int cby = type & 7;

                int dx = cbx * 24;
                int dy = cby * 24;

                g.setClip(rawx, rawy, 24, 24);
                g.drawImage(obstaclesImage, rawx - dx, rawy - dy, Graphics.TOP | Graphics.LEFT);
            }
        }

        // draw car healths
        g.setClip(viewportX, viewportY, 168, 168);

        // Health bars are clipped to the view in map pixels, so a car at the edge does not draw
        // into the border.
        k = carCount;
        while (--k >= 0) {
            drawCarHealth(g, cars[k]);
        }

        // draw decals
        g.translate(viewportX, viewportY);
        // Decals are placed in view pixels, so the view translation is taken back first.
        g.setClip(0, 0, 168, 168);

        k = decalCount;
        n = 0;
        while (--k >= 0) {
            int iconIndex = decals[n++];
            int textureX = decals[n++];
            int textureY = decals[n++];
            g.drawImage(decalImages[iconIndex], textureX, textureY, Graphics.TOP | Graphics.LEFT);
        }

        // draw border
        g.translate(-(shakeXOffset + 4), -(shakeYOffset + 20));
        // Back in screen pixels, black margins cover everything outside the race view.
        g.setClip(0, 0, 176, 208);
        g.setColor(0xff000000);

        int top = 20;
        int bottom = 20;
        int left = 4;
        int right = 4;

        // The margin on the side the view has moved toward grows by the shake offset, so the strip
        // the shifted view leaves open is blacked out.
        if (shakeTimer > 0) {
            if (shakeXOffset < 0) {
                right -= shakeXOffset;
            } else if (shakeXOffset > 0) {
                left += shakeXOffset;
            }
            if (shakeYOffset < 0) {
                bottom -= shakeYOffset;
            } else if (shakeYOffset > 0) {
                top += shakeYOffset;
            }
        }

        if (top > 0) {
            g.fillRect(0, 0, 176, top);
        }

        if (bottom > 0) {
            g.fillRect(0, 208 - bottom, 176, bottom);
        }

        if (left > 0) {
            g.fillRect(0, top, left, 208 - (top + bottom));
        }

        if (right > 0) {
            g.fillRect(176 - right, top, right, 208 - (top + bottom));
        }
    }

    /**
     * Paints the health bar below a car
     */
    private void drawCarHealth(Graphics g, Car p) {
        // Bars are shown only for computer-controlled cars, and only while hitFlash is positive
        // after a hit.
        if (p.controlType != 1 || p.hitFlash <= 0) {
            return;
        }

        int healthLevel = p.maxDamage;
        // Remaining health computed as in the HUD. A car with nothing left gets no bar.
        int l = healthLevel + p.recentDamage - p.damage;

        if (l <= 0) {
            return;
        }

        // Color index 0 to 4, the same scale as the HUD bar.
        healthLevel = (l * 4) / healthLevel;

        // Track units shifted right by 4 and scaled by 3/2 give map pixels, matching how pickups
        // are drawn.
        int u = p.posX >> 4;
        int v = p.posY >> 4;

        // get car screen coordinates
        int rx = (u * 3) >> 1;
        int ry = (v * 3) >> 1;

        // The bar is 20 pixels wide at full health, starting 10 pixels left of the car and 10
        // pixels below it, with a one-pixel black outline.
        rx -= 10;
        ry += 10;

        int width = (20 * l) / p.maxDamage;

        g.setColor(0xff000000);
        g.fillRect(rx - 1, ry - 1, 22, 5);

        g.setColor(healthColors[healthLevel]);
        g.fillRect(rx, ry, width, 3);
    }

    /**
     * Draw line box with item list
     */
    public int drawLineList(Graphics g, int offsetY, int startIndex) {
        // Draws the rows from startIndex to entryLength in a framed box anchored near the bottom
        // of the screen.
        int numLines = entryLength - startIndex;
        // Each row is 16 pixels with one-pixel gaps, plus 6 pixels of padding. Example: 2 rows
        // give 32 + 1 + 6 = 39, so with offsetY 0 the box starts at 208 - 60 = 148.
        int height = numLines * 16 + (numLines - 1) * 1 + 6;
        int y = 208 + offsetY - (21 + height);

        drawFrame(g, 5, y, 166, height);
        // Text starts 3 pixels inside the frame.
        y += 3;

        int textY = y;

        for (int i = startIndex; i < entryLength; i++) {
            if (entryIcons[i] >= 0) {
                menuFont.drawString(g, miscStrings[entryIcons[i]],
                        10, textY, Graphics.TOP | Graphics.LEFT);
            }

            if (entryValues[i] != null) {
                menuFont.drawString(g, entryValues[i], 166, textY, Graphics.TOP | Graphics.RIGHT);
            }
            textY += 17;
        }

        // Returns the y of the first text row so callers can place extra content on the rows.
        return y;
    }

    /**
     * Adds an Effect to the game scene.
     *
     * @param car if not null, the position is relative to this car
     */
    public Effect spawnEffect(
            int effectType, int x, int y, Car car) {
        // With a car given, x and y are offsets from that car's position in map pixels.
        if (car != null) {
            x += ((car.posX * 3) >> 5);
            y += ((car.posY * 3) >> 5);
        }

        Effect e = null;

        // With all 20 pooled effects live, nothing is spawned and null is returned. Callers must
        // handle that.
        if (gameEffectCount < 20) {
            // get next unused effect
            e = gameEffects[gameEffectCount++];
            FrameSequencer seq = effectTweens[effectType];
            // A random start frame keeps several effects of one type from animating in step.
            int i = BaseCanvas.random(seq.frameCount);

            e.init(smokeSprite, seq,
                    i, effectLifetimes[effectType]);

            e.setPosition(x, y);
        }

        return e;
    }

    /**
     * Starts a big smoke cloud from the pool at map pixel (x, y). It returns null when all 6 are
     * live. The cloud ends when its 4-frame, 100 ms animation completes one cycle, which
     * updateRace checks.
     */
    public Effect spawnSmoke(int x, int y) {
        Effect e = null;

        if (smokeCount < 6) {
            e = smokeEffects[smokeCount];
            FrameSequencer f = smokeTweens[smokeCount];

            f.setFrameCount(4, 100);
            e.init(bigSmokeSprite, f, 0, 0);

            e.setPosition(x, y);

            smokeCount++;
        }

        return e;
    }

    /**
     * Draw the left and right arrow buttons
     */
    public void drawSoftKeyBar(Graphics g, int y, int buttonX) {
        // The right arrow mirrors the left one, using the 15-pixel button width.
        buttonSprite.draw(g, buttonX, y, 0);
        buttonSprite.draw(g, 176 - (buttonX + 15),
                y, 1);
    }

    /**
     * Fills the screen with 36-pixel squares in alternating colors, starting at the scroll offset.
     * Every row starts with the other color, so the pattern is a checkerboard.
     */
    private void drawCheckerBackground(Graphics g) {
        int[] colors = menuColors;

        // Red colors are used for the score-table, upload, text-input and message screens, for
        // menus 7 to 9, and for info screens 4 and 5.
        if ((mode >= 30 && mode < 40)
                || (mode == 60
                && (menuType == 7
                || menuType == 8
                || menuType == 9))
                || (mode == 61
                && (infoType == 5
                || infoType == 4))
                || mode == 62
                || mode == 63) {
            colors = selectedColors;
        }

        int state = bgState;
        int y = bgOffsetY;

        // The offsets run from -36 to 36, and drawing continues until the screen edge, so the
        // screen is always covered.
        while (y < 208) {
            int color = state;

            int x = bgOffsetX;
            while (x < 176) {
                g.setColor(colors[color]);
                g.fillRect(x, y, 36, 36);

                color = 1 - color;
                x += 36;
            }

            state = 1 - state;
            y += 36;
        }
    }

    /**
     * Draws a filled yellow box with red corners and edges and a black outline one pixel further
     * out. The corners are cut by two pixels, so the box looks rounded.
     */
    private static void drawFrame(Graphics g, int x, int y, int width,
                                  int height) {
        g.setColor(0xffffd800);
        g.fillRect(x, y, width, height);

        // draw edges
        g.setColor(0xffbb0000);

        g.fillRect(x, y, 2, 1);
        g.fillRect(x, y, 1, 2);

        g.fillRect(x + width - 2, y, 2, 1);
        g.fillRect(x + width - 1, y, 1, 2);

        g.fillRect(x, y + height - 1, 2, 1);
        g.fillRect(x, y + height - 2, 1, 2);

        g.fillRect(x + width - 2, y + height - 1, 2, 1);
        g.fillRect(x + width - 1, y + height - 2, 1, 2);

        // The red edge lines run one pixel outside the fill, leaving the 2-pixel corners to the
        // corner strokes above.
        g.fillRect(x + 2, y - 1, width - 4, 1);
        g.fillRect(x + 2, y + height, width - 4, 1);

        g.fillRect(x - 1, y + 2, 1, height - 4);
        g.fillRect(x + width, y + 2, 1, height - 4);

        // draw shadow
        g.setColor(0xff000000);

        // top left corner
        g.fillRect(x, y - 1, 2, 1);
        g.fillRect(x - 1, y, 1, 2);

        // top right corner
        g.fillRect(x + width - 2, y - 1, 2, 1);
        g.fillRect(x + width, y, 1, 2);

        // bottom left corner
        g.fillRect(x, y + height, 2, 1);
        g.fillRect(x - 1, y + height - 2, 1, 2);

        // bottom right corner
        g.fillRect(x + width - 2, y + height, 2, 1);
        g.fillRect(x + width, y + height - 2, 1, 2);

        // top border
        g.fillRect(x + 2, y - 2, width - 4, 1);

        // bottom border
        g.fillRect(x + 2, y + height + 1, width - 4, 1);

        // left border
        g.fillRect(x - 2, y + 2, 1, height - 4);

        // right border
        g.fillRect(x + width + 1, y + 2, 1, height - 4);
    }

    /**
     * Formats a time as minutes, two-digit seconds and a three-digit third field, separated by
     * colons. Example: (1, 5, 30) gives "1:05:030". All zeros gives "-:--:---" as the empty value.
     */
    private static String formatTime(
            int minutes, int seconds, int centiSeconds) {
        StringBuffer rec = new StringBuffer();

        // empty time?
        boolean empty;
        empty = minutes == 0 && seconds == 0 && centiSeconds == 0;

        if (empty) {
            rec.append('-');
        } else {
            rec.append(minutes);
        }
        rec.append(':');

        if (empty) {
            rec.append("--");
        } else {
            if (seconds < 10) {
                rec.append("0");
            }
            rec.append(seconds);
        }
        rec.append(':');

        if (empty) {
            rec.append("---");
        } else {
            // Pads the third field to three digits. Example: 7 gets two zeros, giving "007".
            if (centiSeconds < 100) {
                rec.append("0");
            }
            if (centiSeconds < 10) {
                rec.append("0");
            }
            rec.append(centiSeconds);
        }

        return rec.toString();
    }

    /**
     * Place 0 maps to miscStrings[8], and the following places map to the following entries.
     * Negative places mean none and give "-".
     */
    private String getPlaceText(int place) {
        String text;

        if (place < 0) {
            text = "-";
        } else {
            text = miscStrings[8 + place];
        }

        return text;
    }

    /**
     * Draw number value with image font, starting at the given divisor
     */
    public int drawNumber(
            Graphics g, int x, int y,
            int value, int divisor, boolean fillZeros) {
        // Writes the digits of value from the divisor down, using digit frames with one pixel
        // between digits, and returns the x after the last digit.
        int i = divisor;

        int k = 0;
        int m = 0;

        // Each digit is found by subtracting the current divisor while possible. Example: 205 with
        // divisor 100 gives 2, 0, 5. A value of 10 or more times the divisor would pick frames
        // above 9.
        while (i > 0) {
            // count current digit
            if (value >= i) {
                k++;
                value -= i;
                continue;
            }

            // draw digit when not leading zero
            if (k > 0 || fillZeros || value == 0) {
                // A digit is drawn once an earlier one was drawn, when fillZeros is set, or when
                // value has reached zero. Example: 7 with divisor 100 without fill draws only "7".
                // 50 draws "5" and then "0", because value is zero after the 5.
                if (m > 0) {
                    x++;
                }

                digitSprite.draw(g, x, y, k);
                x += digitSprite.frameWidth;
                m++;
            }
            // Divisors go down by a factor of ten until 1 is done.
            i /= 10;

            k = 0;
        }

        return x;
    }

    /**
     * Draw time in format m:ss:mmm
     */
    public void drawScore(Graphics g, int x, int y,
                          int minutes, int seconds, int centiSeconds) {
        // --- draw empty time ---
        if (minutes == 0 && seconds == 0 && centiSeconds == 0) {
            // Frame 10 is the separator and frame 11 the empty digit. Each empty digit gets one
            // more pixel of space, matching the digit gap of drawNumber.
            for (int i = 0; i < scoreDigits.length; i++) {
                int ch = scoreDigits[i];
                digitSprite.draw(g, x, y, ch);
                x += digitSprite.frameWidth;

                if (ch == 11) {
                    x++;
                }
            }

            return;
        }

        // Minutes without padding, then separator, two-digit seconds, separator and three-digit
        // third field.
        x = drawNumber(g, x, y, minutes, 1, false) + 1;
        digitSprite.draw(g, x, y, 10);

        x = drawNumber(g,
                x + digitSprite.frameWidth, y, seconds, 10, true) + 1;
        digitSprite.draw(g, x, y, 10);

        drawNumber(g,
                x + digitSprite.frameWidth, y, centiSeconds, 100, true);
    }

    /**
     * Draws single frames, so only values 0 to 9 show as one digit. Frame 12 is the separator
     * between them.
     */
    public void drawSeparatedValue(
            Graphics g, int x, int y, int p1, int p2) {
        digitSprite.draw(g, x, y, p1);
        x += digitSprite.frameWidth + 1;

        digitSprite.draw(g, x, y, 12);
        x += digitSprite.frameWidth;

        digitSprite.draw(g, x, y, p2);
    }

    /**
     * Shows information screen
     */
    public void showInfo(int choiceType) {
        // Picks the info text and title for an info type and lays out the text with prepareInfo.
        // Types 0 and 1 share one text. Types 4 and 5 share a title.
        String text = null;

        switch (choiceType) {
            case 0:
            case 1:
                text = miscStrings[28];
                infoString = menuStrings[3];
                break;

            case 2:
                text = miscStrings[32];
                infoString = menuStrings[10];
                break;

            case 3:
                text = miscStrings[29];
                infoString = miscStrings[31];
                break;
        }

        switch (choiceType) {
            case 4:
                text = miscStrings[39];
                infoString = menuStrings[19];
                break;

            case 5:
                text = miscStrings[40];
                infoString = menuStrings[19];
                break;
        }

        // The text is laid out 164 pixels wide before the mode changes, so paint finds it ready.
        prepareInfo(choiceType, text, menuData, menuFont,
                null, 164, 10);
        setScreen(61);
    }

    /**
     * Prepares a message box and optionally shows it
     */
    public void showMessage(int dialogType, boolean show) {
        // Sets the message text, measures it 126 pixels wide into menuData and records the type.
        // With show false only the layout is done, which lets the upload mode draw it without
        // leaving mode 31.
        messageHasOk = true;

        switch (dialogType) {
            case 0:
                choiceString = miscStrings[41];
                messageHasOk = false;
                break;

            case 1:
                choiceString = miscStrings[42];
                messageHasOk = false;
                break;

            case 2:
                choiceString = miscStrings[43];
                break;

            case 3:
                choiceString = miscStrings[44];
                break;

            case 4:
                choiceString = miscStrings[45];
                break;
        }

        measureText(menuFont, choiceString, null, 126, menuData);

        // The confirm key in mode 63 acts on this type later.
        menuChoice = dialogType;

        if (show) {
            setScreen(63);
        }
    }

    /**
     * Sets up and shows a menu of the given type
     */
    public void showMenu(int menuType) {
        // Builds a menu from menuStrings indices, sets its title and back option, and enters mode
        // 60. Every type from 0 to 9 must set choices, or the length read below fails.
        int[] choices = null;
        menuTitle = null;
        menuBackOption = false;
        int offset;
        // The sound item shows one of two labels, chosen by whether soundVolume is above zero.
        if (soundVolume > 0) {
            offset = 8;
        } else {
            offset = 9;
        }

        // Types 0 to 6 are the main, pause, options, quit, race-type, continue-tournament and
        // leave-race menus. Types 7 to 9 belong to the score-table chain.
        switch (menuType) {
            // main menu
            case 0:
                choices = new int[]{2, 3, 19, 4, 5};
                break;

            // pause menu
            case 1:
                choices = new int[]{13, 3, offset, 16};
                menuTitle = menuStrings[18];
                break;

            case 2:
                choices = new int[]{offset, 10};
                menuTitle = menuStrings[4];
                menuBackOption = true;
                break;

            // quit dialog
            case 3:
                choices = new int[]{0, 1};
                menuTitle = menuStrings[6];
                break;

            case 4:
                choices = new int[]{11, 12};
                menuTitle = menuStrings[2];
                menuBackOption = true;
                break;

            case 5:
                choices = new int[]{13, 14};
                menuTitle = menuStrings[13]
                        + " "
                        + menuStrings[11]
                        + "?";
                menuBackOption = true;
                break;

            case 6:
                choices = new int[]{0, 1};
                menuTitle = menuStrings[17];
                break;
        }

        switch (menuType) {
            case 7:
                choices = new int[]{20, 21};
                menuTitle = menuStrings[19];
                menuBackOption = true;
                break;

            case 8:
            case 9:
                choices = new int[]{0, 1};
                menuTitle = menuStrings[22];
                break;
        }

        int l = choices.length;
        String[] choiceStrings = new String[l];

        for (int i = l; --i >= 0;) {
            choiceStrings[i] = menuStrings[choices[i]];
        }
        // setupMenu gets the type as its menu state, which handleCommand later receives to know
        // which menu a selection came from.
        setupMenu(menuType, choiceStrings, menuFont, 1, true);

        setScreen(60);
    }

    public void onTouch(int x, int y) {
    }

    /**
     * Handles command events of the menus
     */
    public void handleCommand(int commandValue, int menuState, int value) {
        // Command 3 acts on the menu state. In the pause menu it finishes the race at once. From
        // the options menu it unlocks all tracks and sets every stored best place to first. In the
        // main menu it finishes the race just like the pause menu.
        if (commandValue == 3) {
            switch (menuState) {
                case 0:
                    break;

                case 1:
                    lapCount = 1;
                    break;

                case 2: {
                    // unlock all tracks
                    unlockedTracks = 12;

                    int i = 12;
                    while (--i >= 0) {
                        trackPlace[i] = 0;
                    }
                    return;
                }

                default:
                    return;
            }

            // finish the race at once
            closeMenu();
            setScreen(0);
            // Setting the player's laps to totalLaps and sending event 0 makes onEvent treat the
            // player as crossing the finish line.
            player.lapCount = totalLaps;
            onEvent(player, 0);
        } else if (commandValue != 0
                && commandValue != 4
                && commandValue != 5) {
            // Command 2 goes back from menus that have a previous screen, with the cursor set on
            // the item that opened them.
            if (commandValue == 2) {
                if (menuBackOption) {
                    closeMenu();
                }

                switch (menuState) {
                    case 2:
                        showMenu(0);
                        menuCursor = 3;
                        break;

                    case 4:
                    case 5:
                        showMenu(0);
                        break;

                    case 7:
                        showMenu(0);
                        menuCursor = 2;
                        break;
                }
            } else if (commandValue == 6) {
                // Command 6 rebuilds the current menu or jumps between related menus, keeping the
                // cursor where the last selection was.
                switch (menuState) {
                    case 0:
                        showMenu(0);
                        menuCursor = 1;
                        break;

                    case 1:
                        showMenu(1);
                        menuCursor = 1;
                        break;

                    case 2:
                        showMenu(2);
                        menuCursor = 1;
                        break;

                    case 3:
                        showMenu(0);
                        break;

                    case 4:
                        showMenu(7);
                        break;

                    case 5:
                        showMenu(7);
                        break;
                }
            } else if (commandValue == 1) {
                // Command 1 is a selection. The menu is closed first, and the chosen item then
                // opens the next screen.
                closeMenu();

                switch (menuState) {
                    // main menu
                    case 0: {
                        // With a tournament in progress, the first main-menu item asks whether to
                        // continue it. Without one, it offers the race-type menu once single-race
                        // tracks are unlocked, and otherwise opens the tournament directly.
                        int inTournament = trackIndex >= 0 ? 1 : 0;

                        switch (value) {
                            case 0:
                                // tournament in progress?
                                if (inTournament != 0) {
                                    showMenu(5);
                                    break;
                                }

                                if (unlockedTracks > 0) {
                                    showMenu(4);
                                    break;
                                }

                                trackIndex = 0;
                                setScreen(12);
                                break;

                            case 1:
                                showInfo(0);
                                break;

                            case 2:
                                showInfo(4);
                                break;

                            case 3:
                                showMenu(2);
                                break;

                            case 4:
                                showMenu(3);
                                break;
                        }
                        break;
                    }

                    // pause menu
                    case 1:
                        switch (value) {
                            case 0:
                                setScreen(0);
                                break;

                            case 1:
                                showInfo(1);
                                break;

                            case 2:
                                // Flips the volume between 0 and 255 and toggles the enabled flag.
                                // The menu is rebuilt so the sound item shows the new label.
                                soundVolume = 255 - soundVolume;
                                soundEnabled = !soundEnabled;

                                showMenu(1);
                                menuCursor = 2;
                                break;

                            case 3:
                                showMenu(6);
                                break;
                        }
                        break;

                    case 2:
                        switch (value) {
                            case 0:
                                soundVolume = 255 - soundVolume;
                                soundEnabled = !soundEnabled;
                                showMenu(2);
                                break;

                            case 1:
                                showInfo(2);
                                break;
                        }
                        break;

                    // quit dialog
                    case 3:
                        switch (value) {
                            case 0:
                                // Quitting goes through the midlet's destroyApp.
                                midlet.destroyApp(true);
                                break;

                            case 1:
                                showMenu(0);
                                break;
                        }
                        break;

                    // race type menu
                    case 4:
                        switch (value) {
                            // tournament
                            case 0:
                                // Tournament: the records screen (mode 12) comes before the car
                                // choice.
                                trackIndex = 0;
                                setScreen(12);
                                break;

                            // single race
                            case 1:
                                // Single race: start at the first unlocked track and let
                                // clampSelection set currentTrack for it.
                                trackIndex = -1;
                                lapIndex = 0;
                                setScreen(11);
                                clampSelection();
                                break;
                        }
                        break;

                    // continue tournament?
                    case 5:
                        switch (value) {
                            case 0:
                                // Continue: the saved standings are restored and the standings
                                // screen shown.
                                prepareRace();
                                break;

                            case 1:
                                // Not continuing drops the tournament, saves, and then shows the
                                // race-type menu on top of the main menu that finishTrack set up.
                                trackIndex = -1;
                                finishTrack();
                                showMenu(4);
                                break;
                        }
                        break;

                    // leave race?
                    case 6:
                        switch (value) {
                            case 0:
                                // Leaving a race steps lapIndex back. The tournament then stays
                                // open unless this was its first stage, and continuing it later
                                // replays the abandoned track, because advanceLap adds the step
                                // again.
                                lapIndex--;
                                finishTrack();
                                break;

                            case 1:
                                showMenu(1);
                                menuCursor = 3;
                                break;
                        }
                        break;
                }

                // The score-table chain: menu 7 either asks about name entry (menu 9) or goes
                // straight to entering a name.
                switch (menuState) {
                    case 7:
                        switch (value) {
                            case 0:
                                // Both inputs are cleared before the question, so a skipped entry
                                // uploads empty fields.
                                nameInput.reset();
                                mobileInput.reset();
                                showMenu(9);
                                break;

                            case 1:
                                // Name entry starts with the name input in mode 62 and goes on to
                                // the phone number on confirm.
                                compositionInput = nameInput;
                                compositionInput.reset();

                                inputTitle = miscStrings[35];
                                inputMode = 0;

                                setScreen(62);
                                break;
                        }
                        break;

                    case 8:
                        switch (value) {
                            case 0:
                                // Confirming the entry starts the upload walk.
                                startNameEntry();
                                break;

                            case 1:
                                showMenu(7);
                                break;
                        }
                        break;

                    case 9:
                        switch (value) {
                            case 0:
                                startNameEntry();
                                break;

                            case 1:
                                // Skipping the entry shows the stored tables from the first track
                                // without uploading.
                                levelIndex = 0;
                                setScreen(30);
                                clampSelection();
                                break;
                        }
                        break;
                }
            }
        } else {
            // Other command values only ask for two repaints.
            hintTimer = 2;
        }
    }

    protected void handleInput() {
        // steer player's car
        if (mode == 0) {
            // Steering is read from the held-key state every frame during a race, not from key
            // events, so holding a direction keeps turning. With neither key group held, the car
            // steers straight (value 1).
            if ((keyState & 0x101010) > 0) {
                player.steer(0);
            } else if ((keyState & 0x102040) > 0) {
                player.steer(2);
            } else {
                player.steer(1);
            }
        }

        int code;

        // Key codes are taken from the queue until it is empty, and each is handled by the mode
        // current at that moment.
        while ((code = nextKey()) != 0) {
            // In the loading mode any key only silences sound.
            if (mode >= 90) {
                stopSound();
            } else {
                switch (mode) {
                    case 0:
                        // Race keys: one code tries a boost and plays a sound when it works, one
                        // opens the pause menu, and one accelerates or another brakes.
                        if (code == 1114144) {
                            if (player.tryBoost()) {
                                playSound(-1, 1);
                            }
                        } else if (code == 1081344) {
                            messageTimer++;
                            showMenu(1);
                        }

                        if (code == 1049604) {
                            player.accelerate();
                            break;
                        }
                        if (code == 1050880) {
                            player.brake();
                        }
                        break;

                    case 10:
                        // Left and right codes change the car and wrap through clampSelection.
                        // Either of the two confirm codes starts the race, and the back code
                        // returns to the track screen for the current race type.
                        if (code == 1052688) {
                            selectedCar--;
                            clampSelection();
                            break;
                        }
                        if (code == 1056832) {
                            selectedCar++;
                            clampSelection();
                            break;
                        }
                        if (code != 1064960 && code != 1114144) {
                            if (code == 1081344) {
                                if (trackIndex < 0) {
                                    setScreen(11);
                                    break;
                                }
                                setScreen(12);
                            }
                            break;
                        }
                        startRace();
                        break;

                    case 11:
                        // Same keys as the car screen, stepping through the unlocked tracks.
                        // Confirm opens car select with the first car selected.
                        if (code == 1052688) {
                            lapIndex--;
                            clampSelection();
                            break;
                        }
                        if (code == 1056832) {
                            lapIndex++;
                            clampSelection();
                            break;
                        }
                        // Back returns to the race-type menu with the single-race item selected.
                        if (code != 1064960 && code != 1114144) {
                            if (code == 1081344) {
                                showMenu(4);
                                this.menuCursor = 1;
                            }
                            break;
                        }
                        setScreen(10);
                        selectedCar = 0;
                        clampSelection();
                        break;

                    case 12:
                        // Confirm on the tournament records goes to car select. Back drops the
                        // tournament choice and returns to the race-type or main menu.
                        if (code == 1064960) {
                            setScreen(10);
                            selectedCar = 0;
                            clampSelection();
                            break;
                        }
                        if (code == 1081344) {
                            trackIndex = -1;

                            if (unlockedTracks > 0) {
                                showMenu(4);
                                break;
                            }
                            showMenu(0);
                        }
                        break;

                    case 13:
                        if (code == 1064960) {
                            // Confirming the track intro loads the track and starts the countdown.
                            loadTrack(currentTrack);
                            setScreen(STATE_COUNTDOWN);
                        }
                        break;

                    case 21:
                        if (code == 1064960) {
                            // After a tournament race that did not end the tournament, the
                            // standings follow. Otherwise the result screen ends the chain.
                            if (trackIndex >= 0 && !raceOver) {
                                setScreen(22);
                                break;
                            }
                            finishTrack();
                        }
                        break;

                    case 22:
                        if (code == 1064960) {
                            // Confirming the standings moves to the next track or to the final
                            // results.
                            advanceLap();
                        }
                        break;

                    case 23:
                        if (code == 1064960) {
                            setScreen(24);
                        }
                        break;

                    case 24:
                        if (code == 1064960) {
                            // on the podium?
                            if (player.tournamentRank <= 2) {
                                // Only a podium finish (rank 0 to 2) gets the particle animation
                                // and a sound. Otherwise the main menu follows.
                                fillParticles();
                                playSound(0, 0);
                                setScreen(25);
                                break;
                            }
                            showMenu(0);
                        }
                        break;

                    case 25:
                        if (code == 1064960) {
                            finishTrack();
                        }
                        break;

                    default:
                        break;
                }
            }

            // This switch runs after the first one for the same key. It handles the table view,
            // text input and message modes.
            switch (mode) {
                case 30:
                    if (code == 1052688) {
                        levelIndex--;
                        clampSelection();
                    } else if (code == 1056832) {
                        levelIndex++;
                        clampSelection();
                    } else if (code == 1081344) {
                        showMenu(7);
                    }
                    break;

                case 62:
                    // Confirm in text entry: an empty name shows message 4, whose OK returns to
                    // entry. A name moves on to the phone number, and a phone number opens the
                    // confirmation menu.
                    if (code == 1064960) {
                        switch (inputMode) {
                            case 0:
                                // name entered?
                                if (compositionInput.getLength() == 0) {
                                    showMessage(4, true);
                                    break;
                                }

                                // enter phone number
                                compositionInput = mobileInput;
                                // The phone input is cleared each time its step is entered, so an
                                // earlier number is not reused.
                                compositionInput.reset();
                                inputMode = 1;
                                inputTitle = miscStrings[36];

                                setScreen(62);
                                break;

                            case 1:
                                showMenu(8);
                                break;
                        }
                    } else if (code == 1081344) {
                        // The back code deletes a character, and any other code goes to the
                        // multi-tap input.
                        compositionInput.backspace();
                    } else {
                        compositionInput.typeKey(code);
                    }
                    break;

                case 63:
                    if (code == 1064960) {
                        // Confirm on a message goes on according to its type: type 2 opens the
                        // tables, type 3 the main menu, type 4 back to text entry. Types 0 and 1
                        // have no OK.
                        switch (menuChoice) {
                            case 2:
                                levelIndex = 0;
                                setScreen(30);
                                clampSelection();
                                break;

                            case 3:
                                showMenu(0);
                                this.menuCursor = 2;
                                break;

                            case 4:
                                setScreen(62);
                                break;
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Sets up the upload walk: levelIndex -2 gives one frame for painting the progress message
     * before the first upload in mode 31.
     */
    private void startNameEntry() {
        levelIndex = -2;
        showMessage(0, false);

        // upload the scores
        setScreen(31);
    }

    /**
     * Uploads a track record to the server and reads the online table.
     *
     * @return true if upload was successful, false else
     */
    private boolean uploadScore(int levelIndex) {
        // Sends the local record for one table and reads back the server score and the top five
        // entries. It blocks the game thread until the reply arrives. It returns false when there
        // is no reply or any field is missing. A non-numeric field throws NumberFormatException to
        // the caller.
        byte trackId = levelOrder[levelIndex];

        // the table number sent to the server
        int table = levelIndex + 1;

        String serverRequest = "http://scores.example/?%name%&%score%&%table%&%mobile%&%hash%";

        String name = nameInput.getText();
        String mobile = mobileInput.getText();
        // A record is sent only when a new lap time is waiting and a name was entered. Otherwise
        // zeros are sent and only the table is read.
        boolean levelComplete = timeRecorded[trackId];

        if (name.equals("")) {
            levelComplete = false;
        }

        int score;
        if (levelComplete) {
            if (mobile.equals("")) {
                mobile = "0";
            }

            int k = trackId * 3;
            // The time is turned into a single score where faster is higher: 999999 minus minutes
            // x 60000, seconds x 1000 and the third field. Example: 1:05 and 300 gives 65300 and a
            // score of 934699.
            score = 999999 - (trackTimes[k++] * 60000 + trackTimes[k++] * 1000 + trackTimes[k++]);
        } else {
            name = "0";
            mobile = "0";
            score = 0;
        }

        serverRequest = replacePlaceholder(serverRequest, "%name%", name);
        serverRequest = formatPlaceholder(serverRequest, "%score%", score);
        serverRequest = formatPlaceholder(serverRequest, "%table%", table);
        serverRequest = replacePlaceholder(serverRequest, "%mobile%", mobile);
        // The last field is the String.hashCode of name, score, table and phone joined in that
        // order.
        serverRequest = replacePlaceholder(serverRequest,
                "%hash%", Integer.toString((name + score + table + mobile).hashCode()));

        String field = HttpFetcher.fetchUrl(serverRequest);

        if (field == null) {
            return false;
        }

        StringBuffer reply = new StringBuffer(field);

        // read server score
        field = readField(reply, '&');

        // The reply is '&'-separated: the server score, then five name and score pairs.
        if (field == null) {
            return false;
        }

        // The server score is stored only for a track whose record was sent.
        if (levelComplete) {
            scores[trackId] = Integer.parseInt(field);
        }

        // read the top five entries
        int k = 5;
        // Names start at trackId x 5 and times at three ints per entry, the layout paint reads in
        // mode 30.
        int i = trackId * 5;
        int ti = i * 3;

        while (--k >= 0) {
            field = readField(reply, '&');

            if (field == null) {
                return false;
            }
            names[i] = field;

            field = readField(reply, '&');

            if (field == null) {
                return false;
            }
            // Reverses the score encoding and splits the milliseconds by repeated subtraction.
            // Example: 934699 gives 65300, which is 65 seconds and 300, then 1 minute and 5
            // seconds.
            int data = 999999 - Integer.parseInt(field);

            int secs = 0;
            int mins = 0;

            for (; data >= 1000; data -= 1000) {
                secs++;
            }

            for (; secs >= 60; secs -= 60) {
                mins++;
            }

            tableTimes[ti++] = mins;
            tableTimes[ti++] = secs;
            tableTimes[ti++] = data;

            i++;
        }

        // The sent record is no longer pending, and the track's table now counts as downloaded.
        if (levelComplete) {
            timeRecorded[trackId] = false;
        }
        trackCompleted[trackId] = true;

        hasRecord = true;

        return true;
    }

    /**
     * Reads the next separated field from a StringBuffer and removes it.
     */
    private String readField(StringBuffer buffer, char sep) {
        // Cuts the text before the first separator from the front of the buffer and removes the
        // separator too. Example: "12&ab" returns "12" and leaves "ab". Without a separator the
        // whole rest is returned. An empty buffer returns null, which callers read as a missing
        // field.
        String field = null;
        int length = buffer.length();

        if (length > 0) {
            int i;
            for (i = 0; i < length && buffer.charAt(i) != sep; i++) {
            }

            field = buffer.toString().substring(0, i);

            if (i < length) {
                i++;
            }
            buffer.delete(0, i);
        }

        return field;
    }

    /**
     * Calculates approximated distance.
     */
    public static int approxDistance(int p1, int p2) {
        // Approximates the length of (p1, p2) as the larger magnitude plus 5/16 of the smaller.
        // Example: (30, 40) gives 40 + 150 / 16 = 49, where the exact length is 50.
        if (p1 < 0) {
            p1 = -p1;
        }

        if (p2 < 0) {
            p2 = -p2;
        }

        if (p2 < p1) {
            int h = p1;
            p1 = p2;
            p2 = h;
        }
        return p2 + ((5 * p1) >> 4);
    }

    /**
     * Reads the stored progress.
     */
    public boolean loadProgress() {
        // Reads record 0 field by field in exactly the order saveProgress writes it. Any change to
        // one method must be made to the other.
        boolean done = false;
        // A missing record gives null and a false result, which makes updateLoading try to create
        // one.
        byte[] data = loadRecord(0);

        if (data != null) {
            ByteArrayInputStream byteIn =
                    new ByteArrayInputStream(data);
            DataInputStream dataIn = new DataInputStream(byteIn);

            try {
                // If reading fails partway, the method returns false, and the fields read before
                // the failure keep their new values.
                soundVolume = dataIn.readInt();
                soundEnabled = dataIn.readBoolean();

                int i = 0;
                for (int j = 0; j < 1; j++) {
                    bestTrackRank[j] = dataIn.readInt();
                    bestTrackPoints[j] = dataIn.readInt();

                    int k = 3;
                    while (--k >= 0) {
                        bestTrackTimes[i] = dataIn.readInt();
                        i++;
                    }
                }

                i = 0;
                for (int j = 0; j < 12; j++) {
                    trackPlace[j] = dataIn.readInt();
                    int k = 3;
                    while (--k >= 0) {
                        trackTimes[i] = dataIn.readInt();
                        i++;
                    }
                }

                unlockedTracks = dataIn.readInt();
                hasRecord = dataIn.readBoolean();

                // online tables
                i = 0;
                // Each name is stored as 10 chars padded with zero chars. n counts the non-zero
                // chars, so a name is cut at its length when padding only follows it.
                int j = 0;
                for (int k = 0; k < 12; k++) {
                    int v = 5;
                    while (--v >= 0) {
                        char[] data2 = new char[10];
                        int n = 0;

                        for (int q = 0; q < 10; q++) {
                            if ((data2[q] = dataIn.readChar()) != '\0') {
                                n++;
                            }
                        }
                        names[i] = new String(data2, 0, n);

                        int u = 3;
                        while (--u >= 0) {
                            tableTimes[j] = dataIn.readInt();
                            j++;
                        }
                        i++;
                    }

                    scores[k] = dataIn.readInt();
                    timeRecorded[k] = dataIn.readBoolean();
                    trackCompleted[k] = dataIn.readBoolean();
                }

                // The open tournament, its stage and total time, the chosen car and every car's
                // rank, points and difficulty are restored, so prepareRace can continue the
                // tournament.
                trackIndex = dataIn.readInt();
                lapIndex = dataIn.readInt();

                totalMinutes = dataIn.readInt();
                totalSeconds = dataIn.readInt();
                totalCentiseconds = dataIn.readInt();

                selectedCar = dataIn.readInt();

                // Cars are read from index 5 down to 0, the same order saveProgress writes them.
                j = 6;
                while (--j >= 0) {
                    Car p = cars[j];

                    p.tournamentRank = dataIn.readInt();
                    p.points = dataIn.readInt();
                    p.difficulty = dataIn.readInt();
                }

                dataIn.close();
                done = true;
            } catch (Exception e) {
            }
        }

        return done;
    }

    /**
     * Saves the progress
     */
    public boolean saveProgress() {
        // Writes all settings, records, downloaded tables and tournament state into record 0. The
        // field order defines the record layout that loadProgress reads back.
        if (storeDisabled) {
            return false;
        }

        byte[] data = null;

        ByteArrayOutputStream byteOut =
                new ByteArrayOutputStream();
        DataOutputStream dataOut =
                new DataOutputStream(byteOut);

        try {
            dataOut.writeInt(soundVolume);
            dataOut.writeBoolean(soundEnabled);

            int i = 0;
            for (int j = 0; j < 1; j++) {
                dataOut.writeInt(bestTrackRank[j]);
                dataOut.writeInt(bestTrackPoints[j]);

                int k = 3;
                while (--k >= 0) {
                    dataOut.writeInt(bestTrackTimes[i]);
                    i++;
                }
            }

            i = 0;
            for (int j = 0; j < 12; j++) {
                dataOut.writeInt(trackPlace[j]);

                int k = 3;
                while (--k >= 0) {
                    dataOut.writeInt(trackTimes[i]);
                    i++;
                }
            }

            dataOut.writeInt(unlockedTracks);
            dataOut.writeBoolean(hasRecord);

            // online tables
            int j = 0;
            i = 0;

            for (int k = 0; k < 12; k++) {
                int v = 5;
                while (--v >= 0) {
                    // Names longer than 10 chars are cut, and shorter ones are padded with zero
                    // chars, so every table entry has a fixed size.
                    char[] data2 = names[j].toCharArray();

                    for (int q = 0; q < 10; q++) {
                        if (q < data2.length) {
                            dataOut.writeChar(data2[q]);
                        } else {
                            dataOut.writeChar(0);
                        }
                    }

                    int u = 3;
                    while (--u >= 0) {
                        dataOut.writeInt(tableTimes[i]);
                        i++;
                    }
                    j++;
                }

                dataOut.writeInt(scores[k]);
                dataOut.writeBoolean(timeRecorded[k]);
                dataOut.writeBoolean(trackCompleted[k]);
            }

            dataOut.writeInt(trackIndex);
            dataOut.writeInt(lapIndex);

            dataOut.writeInt(totalMinutes);
            dataOut.writeInt(totalSeconds);
            dataOut.writeInt(totalCentiseconds);
            // The current player's car id is stored where loadProgress restores selectedCar.
            dataOut.writeInt(player.carId);

            j = 6;

            while (--j >= 0) {
                final Car p = cars[j];

                dataOut.writeInt(p.tournamentRank);
                dataOut.writeInt(p.points);
                dataOut.writeInt(p.difficulty);
            }

            // The byte array is taken before the stream is closed.
            data = byteOut.toByteArray();
            dataOut.close();
        } catch (Exception e) {
        }

        // The result is whatever saveRecord reports, so a failing store leads to storeDisabled
        // during loading.
        return saveRecord(0, data);
    }

    /**
     * Places 60 particles at random on the screen, each with a random phase from 0 to 13 and a
     * color from 0 to 3, four shorts per particle.
     */
    private void fillParticles() {
        int k = 0;

        int n = 60;
        while (--n >= 0) {
            particles[k++] = (short) random(176);
            particles[k++] = (short) random(208);
            particles[k++] = (short) random(14);
            particles[k++] = (short) random(4);
        }
    }

    /**
     * Moves each particle down one pixel per frame and sways it sideways by the wobble table. A
     * particle that leaves the bottom reappears at the top with a new x and color.
     */
    private void updateParticles() {
        int k = 0;

        int n = 60;
        while (--n >= 0) {
            int px = particles[k];
            int py = particles[k + 1];
            int ts = particles[k + 2];

            // In three of four frames the phase jumps to a random value. Otherwise it steps on and
            // wraps at 14, so the sway is partly random.
            if (random(256) >= 64) {
                ts = random(14);
            } else {
                ts++;
                if (ts >= 14) {
                    ts = 0;
                }
            }

            // The x position wraps around the screen width.
            px += wobbleOffsets[ts];
            py++;

            // wrap horizontally
            if (px < 0) {
                px += 176;
            } else if (px >= 176) {
                px -= 176;
            }

            // reached bottom?
            if (py >= 208) {
                // Subtracting the screen height keeps any overshoot, so a particle at 208 restarts
                // at 0.
                px = random(176);
                py -= 208;

                particles[k + 3] = (short) random(4);
            }

            particles[k++] = (short) px;
            particles[k++] = (short) py;
            particles[k++] = (short) ts;

            // Skips the color slot, so k points at the next particle.
            k++;
        }
    }

    /**
     * Draws each particle as a rectangle of 1 to 3 pixels per side, sized at random each paint, so
     * the particles flicker.
     */
    private void drawParticles(Graphics g) {
        int k = 0;

        int n = 60;
        while (--n >= 0) {
            short px = particles[k++];
            short py = particles[k++];
            // Moves past the stored phase to the color slot, index 3 of the particle.
            short type = particles[++k];

            int color = particleColors[type];
            int w = random(3);
            int h = random(3);

            g.setColor(color);
            g.fillRect(px, py, w + 1, h + 1);

            k++;
        }
    }

    /**
     * Handles race events reported by the cars
     * (0: finish line, 1: car destroyed, 2: decals and shake, 3: shake)
     */
    public void onEvent(Car car, int type) {
        // Handles a car event. For the player's finish or destruction, it freezes the race time
        // and switches to the finish wait.
        boolean finish = false;

        switch (type) {
            case 0:
                // In normal races a car that completes its last lap gets the next finish place, in
                // crossing order.
                if (raceMode != 1 && car.lapCount == totalLaps) {
                    car.setPlace(finishCount++, true);

                    if (car == player) {
                        finish = true;
                        playSound(1, 1);
                    }
                }
                break;

            case 1:
                spawnSmoke(
                        (car.posX * 3) >> 5,
                        (car.posY * 3) >> 5);

                playSound(-1, 1);

                // A destroyed car loses its slot in the field and takes the lowest free place.
                // Example: the first destroyed of six gets place 5. Cars that already finished are
                // not moved.
                if (!car.finished) {
                    activeCars--;
                    car.setPlace(--nextPlace, true);

                    if (car == player) {
                        finish = true;
                        raceOver = true;
                        break;
                    }

                    // last car standing wins
                    if (raceMode == 1 && activeCars <= 1) {
                        // In rules mode 1, when only one car is left after a destruction, the
                        // player gets first place, and the race ends.
                        playSound(1, 1);
                        player.setPlace(0, true);
                        finish = true;
                    }
                }
                break;

            case 2:
                // One or two decals per event, by the frame counter's lowest bit, until 4 are on
                // screen.
                for (int spawnCount = 1 + (ticks & 1);
                     spawnCount > 0 && decalCount < 4; spawnCount--) {
                    // Each decal uses the next edge from the shuffled list, so no two decals share
                    // an edge.
                    int edge = decalEdges[decalCount];

                    int imageIndex = random(3);
                    Image image = decalImages[imageIndex];

                    // A random spot that keeps the image inside the 168-pixel view. The edge case
                    // below then fixes one coordinate to that edge.
                    int textureX = random(168 - image.getWidth());
                    int textureY = random(168 - image.getHeight());

                    // stick the decal to one screen edge
                    switch (edge) {
                        case 0:
                            textureY = 0;
                            break;

                        case 1:
                            textureX = 168 - image.getWidth();
                            break;

                        case 2:
                            textureY = 168 - image.getHeight();
                            break;

                        case 3:
                            textureX = 0;
                            break;
                    }

                    int offset = decalCount * 3;
                    decals[offset++] = imageIndex;
                    decals[offset++] = textureX;
                    decals[offset++] = textureY;
                    decalCount++;
                }
                // no break, shake too

            case 3:
                // Both the decal event and the shake event start a five-frame shake.
                shakeTimer = 5;
                break;
        }

        if (finish) {
            // The player's car gets the same control type as the computer cars once the race is
            // over for it.
            player.controlType = 1;

            // The race clock at this moment becomes the time finishLap records.
            lapMinutes = minutes;
            lapSeconds = seconds;
            lapCentis = millis;

            // The race keeps running in the finish mode for 3000 ms before finishLap is called.
            setScreen(STATE_FINISH);

            // give the other cars time to finish
            timer = 3000;
        }
    }

    protected void keyPressed(int keyCode) {
        super.keyPressed(keyCode);
    }

    /**
     * Rebuilds both corner icons from a two-entry list, with -1 for an empty entry. Entries are
     * applied from index 1 down to 0, so if both fall in the same corner, the first entry wins.
     */
    private void setSoftKeyIcons(int[] icons) {
        softIconLeft = -1;
        softIconRight = -1;

        int k = 2;

        // Both corners are cleared first, so icons of the previous screen never stay.
        while (--k >= 0) {
            int iconIndex = icons[k];

            if (iconIndex < 0) {
                continue;
            }
            showSoftKeyIcon(iconIndex);
        }
    }

    /**
     * Switches an icon ON
     */
    private void showSoftKeyIcon(int iconIndex) {
        // Ids 0, 1 and 5 go to the left corner, ids 2, 3 and 4 to the right. Any other id is
        // ignored.
        switch (iconIndex) {
            case 0:
            case 1:
            case 5:
                softIconLeft = iconIndex;
                break;

            case 2:
            case 3:
            case 4:
                softIconRight = iconIndex;
                break;
        }
    }

    /**
     * Switches an icon OFF
     */
    private void hideSoftKeyIcon(int iconIndex) {
        // Clears the corner that the id would use, whichever icon is shown there at the time.
        switch (iconIndex) {
            case 0:
            case 1:
            case 5:
                softIconLeft = -1;
                break;

            case 2:
            case 3:
            case 4:
                softIconRight = -1;
                break;
        }
    }

    public void commandAction(Command command, Displayable form) {
    }

}
