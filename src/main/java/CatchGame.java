/*
 * Runs three mini-games inside one menu-driven program on a 240×320 screen: a catch game (gameMode
 * 0), a lane game (1) and a gate game (2). update reads the keys and calls handleInput, which
 * moves the static gameState between screens. paintScreen then draws whatever gameState names.
 * setupState must follow every change of gameState: it resets soft keys and menu layout, and on
 * entering gameplay it loads the level through loadLevel and seeds that mode's counters. Several
 * paint methods also change gameState, such as paintHud, paintGameplay, paintLoading and
 * paintCharacterMenu, so drawing is part of the game's control flow. persist saves and restores
 * unlockedLevels, levelIds and bestScores in a fixed order.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class CatchGame extends GameBase {

    /** Indexes of the text that will be written in the selected language. */
    static final int STR_ON = 29;
    /**
     * STR_ON and STR_OFF are string-table indexes, chosen by soundOn and appended after the sound
     * item in the main menu and in the pause menu.
     */
    static final int STR_OFF = 30;

    /** Game state constants. */
    private static final int STATE_SPLASH = 0;
    private static final int STATE_SOUND_QUESTION = 1;
    private static final int STATE_TITLE = 2;
    private static final int STATE_MAIN_MENU = 3;
    private static final int STATE_GAME_SELECT = 4;
    private static final int STATE_HELP_MENU = 5;
    private static final int STATE_MODE_INFO = 6;
    private static final int STATE_HIGHSCORES = 7;
    /**
     * Value 8 has no named state, and states 19, 21, 27 and 33 appear only as bare literals.
     * paintHud sets 19 when a catch round ends by time, and updateGame sets 21 when the lane
     * player reaches the right edge. paintScreen draws 27 and 33 as text screens.
     */
    private static final int STATE_ABOUT = 9;
    private static final int STATE_CREDITS = 10;
    private static final int STATE_EXIT_QUESTION = 11;
    private static final int STATE_PAUSE_MENU = 12;
    /**
     * STATE_GAMEPLAY is the only state in which update leaves the keys unconsumed after
     * handleInput, so held direction keys keep reading as down from frame to frame.
     */
    private static final int STATE_GAMEPLAY = 15;
    private static final int STATE_GET_NAME = 16;
    private static final int STATE_CHARACTER_MENU = 40;
    private static final int STATE_CHARACTER_INFO = 41;
    private static final int STATE_LOADING = 42;
    private static final int STATE_CONGRATULATIONS = 36;
    private static final int STATE_CATCH_LOST = 20;
    private static final int STATE_LANE_LOST = 22;
    private static final int STATE_SCORES_QUESTION = 25;
    private static final int STATE_GATE_WON = 23;
    private static final int STATE_GATE_LOST = 24;

    /**
     * Created in the start event. stopSound and playSound always pass 0 as the first argument of
     * stop and play, so only one sound plays at a time.
     */
    private static Menu soundPlayer;

    /** Fonts used in the text rendering. */
    private Font fontRegular;
    /**
     * Not created in the start event: loadLevel creates it for each mode, and freeLevel clears it
     * for modes 1 and 2. It is only set once a level has been loaded.
     */
    private Font timerFont;
    private Font fontBold;
    private Font fontHighlight;
    private Font fontTitle;

    /** Scroll bar image used in the scrolling texts. */
    public Image cursorImage;
    /**
     * paintLoading loads the one mode-information background for gameMode 0, 1 or 2 on its first
     * frame. Selecting on the mode information screen clears all three.
     */
    public Image modeBackgroundA;
    public Image modeBackgroundB;
    public Image modeBackgroundC;

    /** Arrow image used in the scrolling texts. */
    public Image arrowImage;

    /** Lock image drawn over the games that are not unlocked yet. */
    public Image lockImage;

    /** Images used in the game selection screen. */
    public Image[] characterImages;

    /** 2D TextRenderer.*/
    private TextRenderer textRenderer;

    /** Table with one string for each language. */
    private StringTable stringTable;

    /**
     * Single generator behind randomRange, and through it behind uniqueRandom and every random
     * choice in the games.
     */
    public static Random random;
    /**
     * The sound question sets it, and the main menu and pause menu toggle it. playSound does
     * nothing while it is false.
     */
    public static boolean soundOn;

    /** Game states variables. */
    public static int gameState = STATE_SPLASH;
    /**
     * paintSplash increments this twice per call, so its thresholds of 30 and 60 are passed on the
     * 16th and 31st frames.
     */
    public static int splashTimer;

    /**
     * Both soft keys hold string-table indexes that paintSoftKeys draws. -1 hides a key, and
     * setupState resets both to -1 before each state sets its own.
     */
    public static int leftSoftKey;
    public static int rightSoftKey;
    /**
     * titleIndex is a string index drawn by the text, high-score and character-information
     * screens, with -1 meaning no title. textY is the vertical position that state uses for its
     * main text.
     */
    public static int titleIndex;
    public static int textY;
    public static int menuTextIndex;
    public static int unusedMenuIndex;
    public static int menuPage;
    /**
     * Menus show one item at a time from the string range menuFirstIndex..menuLastIndex.
     * menuSelection is the offset into that range, so menuFirstIndex + menuSelection gives the
     * string to draw. For example, the main menu uses 14..19, so offsets run 0..5.
     */
    public static int menuFirstIndex;
    public static int menuLastIndex;
    public static int menuTextY;
    public static int menuItemHeight;
    /**
     * Left and right wrap menuSelection between 0 and menuLastIndex - menuFirstIndex. The
     * game-select screen wraps it between 0 and levelCount - 1 instead.
     */
    public static int menuSelection;

    /** Game mode (0 = catch game, 1 = lane game, 2 = gate game).*/
    public static int gameMode;

    /** Total number of levels included. */
    public static int levelCount;

    /** Array with the ids of all games included. */
    public static int[] levelIds;

    public static Image logoImage;
    public static Image introImage;

    /** Hit rectangles used for the collision detection. */
    private static HitRect[] playerRects;
    private static HitRect[] hazardRects;
    /**
     * Set from getFrameDelta at the start of each update. The lane and gate games pass it to
     * animate, and the gate game divides by it in its idle timeout.
     */
    public static int frameDelta;

    /** Game variables. */
    public static Vector items;
    /**
     * paintPlayer flips this when turn animation 2 ends, and updateGame reads it to choose between
     * turning and stepping.
     */
    public int lane = 1;  // 1 = facing right, 2 = facing left
    public int moveStep = 15; //how fast character move left right
    public int minX = -30; //when character reach the left end
    /**
     * Steps are taken only while x is above minX or below maxX, so a single step can end past the
     * limit. For example, a right step from 139 lands at 154. updateGame then pulls a left-facing
     * player at maxX - 20 or beyond back to maxX - 30.
     */
    public int maxX =  140;//when character reach the right end
    /**
     * Set only when a catch round runs out of time, as coinCount * 1000. State 19 shows it.
     */
    public int score = 0;

    /** Spawn delays used while the catch game goes on. */
    public final int spawnDelaySlow;
    public final int spawnDelayMedium;
    public final int spawnDelayFast;

    /**
     * The number of updates a walker must wait off screen (walkTimer > spawnDelay) before entering
     * again. paintHud lowers it from 50 to 25 after one minute of play and to 8 from 1:30.
     */
    public int spawnDelay;//time between drop up and down
    /**
     * Added to a falling item's x when the hand's first hit layer catches it, unless the item is
     * still in its fall animation 1.
     */
    public int catchOffsetX;
    /**
     * Three drop points as {x, y}. A walker stops when it reaches slotPositions[target][0], and
     * spawnItem creates the item at that slot's coordinates.
     */
    public int[ ][ ] slotPositions;
    public final int slotCount;
    /**
     * Counts items that touched goalSprite during the round. The final score is this count times
     * 1000.
     */
    public int coinCount;
    /**
     * Each miss covers one quarter of the progress bar in red, and the fourth miss loses the
     * round. It grows when an item's landing animation 2 ends and when a bonus effect ends.
     */
    public int missCount;

    /** Game images and background sprites.*/
    public Image stageBackground;
    public Image titleImage;
    public Image progressBarImage;
    public Sprite player;
    public Sprite goalSprite;
    public Sprite handSprite;
    public Sprite effectSprite;
    public Sprite bonusSprite;
    /**
     * bonusActive and effectActive keep bonusSprite and effectSprite drawing until their animation
     * finishes. paintCatchGame then clears the flag.
     */
    public boolean bonusActive;
    public boolean effectActive;
    /**
     * Set during the intro of every mode. updateGame ignores movement while it is set, paintHud
     * freezes the clock, and paintScreen overlays paintIntro. paintIntro clears it when the
     * countdown ends.
     */
    public boolean paused;
    /**
     * Set while the intro title panel is shown. fadeTimer does not advance until fire or the left
     * soft key clears it in updateGame.
     */
    public boolean titleShowing;

    public Sprite leftWalker;
    public Sprite rightWalker;
    /**
     * A slot 0..2 picked at random every update while the walker waits, or -1 after its item has
     * dropped, so it does not stop again during the same pass.
     */
    public int leftTarget;
    public int rightTarget;
    public int leftSlotUnused;
    public int rightSlotUnused;
    /**
     * One counter shared by both walkers: each waiting walker increments it, so with both waiting
     * it grows by two per update. The first to enter resets it for both.
     */
    public int walkTimer;

    /**
     * y of the intro title image. It starts at -75 for each level and slides down in paintIntro.
     */
    public static int introY = -75;
    /**
     * String index of the intro message: 42 for the catch game, 43 for the lane game and 44 for
     * the gate game. freeLevel sets it to -1 for the catch game.
     */
    public static int messageIndex = -1;
    /**
     * Counts frames after the title is dismissed: frames 0–19 show the countdown, 20–24 show
     * goImage, and the game starts on the frame after 25.
     */
    public static int fadeTimer = 0;
    /**
     * Written by collides on a hit: the index of the second sprite's hit layer that overlapped.
     * paintCatchGame uses it to tell the hand's layer 0 from layer 1.
     */
    public static int collisionIndex = 0;
    /**
     * The catch game's clock, advanced by paintHud. startTime and currentTime are the millisecond
     * marks it compares.
     */
    public int elapsedMinutes;
    public int elapsedSeconds;
    public long startTime;
    public long currentTime;

    /** State of the unique random numbers. */
    public static int usedMask;
    /**
     * usedMask has bit n - min set for each value uniqueRandom has already returned, and usedCount
     * counts those bits. A 32-bit mask limits the useful range to 32 values.
     */
    public static int usedCount;

    /**
     * The character chosen in the character menu, 0 or 1. It selects player frames, and in the
     * lane and gate games many animation indexes are offset by it, as in 0 + variant or 14 +
     * variant.
     */
    public static int variant;
    /**
     * Frames left in the lane and gate games. It starts at 2400 and is decremented once per
     * gameplay update, and it is shown as timeLeft / 20 seconds, so 2400 reads 02:00.
     */
    public static int timeLeft;
    /**
     * Set to 54 when the gate game starts.
     */
    public static int stageHeight;

    // ============================================================================
    // GATE GAME
    // ============================================================================
    public Image selectorImage;

    /**
     * Top-left corner of the gate selector. Each key press moves it 32 pixels, and at an edge it
     * is pinned there.
     */
    public static int selectorX;
    public static int selectorY;
    /**
     * Where the selector sat when it locked onto a gate. Grab animation 21 is centred on it, using
     * half the selector size.
     */
    public static int anchorX;
    public static int anchorY;
    /**
     * Gate index recorded at lock time. The cursor's follow-up animation is 2 + 2 * anchorIndex (3
     * + 2 * anchorIndex for variant 1), and the grab's is 16 + anchorIndex.
     */
    public static int anchorIndex;
    /**
     * Copied from hitRects[1] during the selection scan in updateGame.
     */
    public static int lastX;
    public static int lastY;
    /**
     * True while the selector is locked onto gate selectedIndex. Moving the selector, the drop key
     * or the idle timeout clears it.
     */
    public static boolean selected;
    /**
     * Taken from selectorImage in setupState. The height is half the image height because the
     * image holds two stacked rows, and dragState picks the row.
     */
    public static int selectorWidth;
    public static int selectorHeight;

    /**
     * Also picks which half of selectorImage drawClipped shows: row 0 while free, row 1 while
     * locked.
     */
    public static int dragState;// 0=NORMAL , 1 = GRAB
    /**
     * Counts frames toward speedLevel * 250 / frameDelta. At speedLevel 2 with frameDelta 50 that
     * limit is 10, after which an unlocked selection is cleared.
     */
    public static int idleCounter;
    /**
     * Gates currently opened. A gate opens only while this is below speedLevel, so more gates can
     * be open at once as time runs down.
     */
    public static int activeCount ;
    /**
     * Gates currently in their moving cycle. A new one starts only while this is below 1, so at
     * most one starts per frame through that check.
     */
    public static int activeMoveCount ;
    /**
     * Grows each time grab animation 21 starts on a locked gate. Reaching 40 wins the gate game in
     * paintGameplay, and the count is shown at the top right.
     */
    public static int escapedCount;
    /**
     * Grows when a marker finishes animation 3 while the cursor is not in its drop animation.
     * paintGameplay turns it into the meter length, so 30 damage empties the meter and loses.
     */
    public static int damageCount;
    /**
     * Ranges from 1 to 5 as timeLeft falls. It caps activeCount, scales the idle timeout and
     * narrows the random rolls that start gate movement.
     */
    public static int speedLevel ;

    /**
     * Index 0..4 of the locked gate, or -1 when nothing is selected.
     */
    public static int selectedIndex = -1;

    public FrameSet meterSprites;
    public FrameSet backdropSprites;
    public Sprite cursorSprite;
    public Sprite grabSprite;
    public Sprite trailSprite;
    public Sprite[] gateSprites;
    public Sprite[] gateMarkers;
    /**
     * Reused rectangle for the selector, created when the gate game starts and re-bounded before
     * each hit test.
     */
    public static HitRect selectorRect;
    /**
     * Scratch array of 100 rectangles that getAllHitRects fills during the gate selection scan. It
     * is created once in the start event.
     */
    public static HitRect[] hitRects;

    // ============================================================================
    // LANE CHARGE GAME
    // ============================================================================
    public static int[] slotTimers;
    /**
     * slotTimers holds the lane game's four bar levels, clamped to 0..12 when drawn. slotIntervals
     * holds how often each bar drops: a bar drops by one on frames where timeLeft % interval == 0.
     * Six entries are allocated, but the game logic reads only 0..3.
     */
    public static int[] slotIntervals;
    /**
     * The bar that fire raises, 0..3, moved by left and right and drawn as a marker frame above
     * that bar.
     */
    public static int columnIndex;
    /**
     * 0 while the contest is undecided, 1 while the player is pushed forward to the right, 2 while
     * the player is pushed back to the left.
     */
    public static int laneState;

    public Image countdownImage;
    public Image goImage;
    public Image buttonIcons;
    public Image timerBackground;
    public FrameSet barSprites;
    public Sprite playerSprite;
    public FrameSet laneBackground;
    /**
     * Sum of push bonuses, each timeLeft / 40 or at least 1. It raises the time threshold in the
     * rule that speeds up draining.
     */
    public static int bonusTotal;
    /**
     * Updates without fire, capped at 50. At 50 every bar drains on every frame until fire is
     * pressed again.
     */
    public static int idleTicks;
    /**
     * loadLevel loads resources only when this is 2 and increments it on every call. setupState
     * sets it back to 2 right after its own loadLevel call, so a second call in between loads
     * nothing.
     */
    public static int loadStep = 2;

    /**
     * Menu, title and result screen images. They are static and loaded lazily by the painters, and
     * freeMenuImages or handleInput clears them when leaving those screens.
     */
    public static Image groundImage;
    public static Image skyImage;
    public static Image bottomImage;
    public static Image titleBackImage;
    public static Image titleLogoImage;
    public static Image characterImageB;
    public static Image characterImageA;
    public static Image midImage;
    public static Image panelImage;
    public static Image panelCornerImage;
    public static Image congratsImageB;
    public static Image congratsImageA;
    public static Image menuBackImage;
    public static Image trophyImage;

    /**
     * Font index used by the pause menu and loading text. paintMainMenu sets it to 3 on every
     * draw.
     */
    public int fontIndex;
    public static Image frameImage;

    /**
     * Set when left or right moves the main-menu selection.
     */
    public static boolean moveLatched = false;
    public int characterX;
    public int characterY;
    public int lockX;
    public int lockY;
    /**
     * While set, the title screen hides the left soft key label.
     */
    public boolean hideLeftKey;
    /**
     * While set, up and down on the character information screen reset scrollOffset instead of
     * scrolling.
     */
    public boolean holdMode;
    /**
     * Set by select in the character menu. paintCharacterMenu then counts confirmTicks to 5 before
     * switching to the character information screen.
     */
    public boolean confirmPending;
    public int confirmTicks;

    /**
     * The displayed name. nameBuffer is the four-character working copy edited in STATE_GET_NAME,
     * and playerName is refreshed from it after each change.
     */
    public static String playerName = "ANON";
    public static StringBuffer nameBuffer = new StringBuffer("AAAA");
    /**
     * Position 0..3 of the letter being edited. left and right move it and load that letter into
     * currentLetter.
     */
    public static int nameCursor;
    /**
     * Incremented every name-entry frame. The cursor underline is drawn only on even values, so it
     * blinks every other frame.
     */
    public static int blinkTicks;
    /**
     * Up and down cycle A..Z, then a space, then back round, writing the result into nameBuffer at
     * nameCursor.
     */
    public static char currentLetter = 'A';

    /**
     * Frames spent on the loading screen, starting at 1. Phase 1 loads the mode image, and after
     * phase 5 the mode information screen follows.
     */
    public int loadPhase;
    /**
     * Set by select in the main and pause menus. paintMainMenu or paintPauseMenu acts on the
     * selected item in the following paint.
     */
    public static boolean actionPending = false;
    public static boolean unusedFlagA = false;
    public static boolean unusedFlagB = false;
    public static boolean unusedFlagC = false;
    /**
     * Reset by setupState. Outside the main menu and character information screens, scrolling
     * waits until it reaches 10, so a key still held from the previous screen does not scroll new
     * text.
     */
    public int startupTicks;
    /**
     * The lane player's left edge when play starts, captured on the first unpaused frame. 0 means
     * not yet captured, and setupState sets it back to 0.
     */
    public static int targetX;
    /**
     * paintScrollText sets scrollRange, listLength and visibleCount from the last text it wrapped.
     * scrollOffset is the number of lines scrolled away, and scrollPosition is the y where the
     * text is drawn.
     */
    public static int scrollRange;
    public static int scrollOffset;
    public static int scrollPosition;
    public static int listLength;
    public static int visibleCount;
    /**
     * cursorX is the scroll-bar cursor's x. cursorOffset is its distance below the text top, and
     * cursorRange is how far it can travel.
     */
    public int cursorX;
    public int cursorOffset;
    public int cursorRange;

    /** Sound managment variables. */
    public static int soundId = -1;
    /**
     * Time in milliseconds when playSound last started a sound.
     */
    public static long lastSoundTime = 0L;

    /**
     * Number of unlocked levels.
     */
    public static int unlockedLevels;

    /**
     * Array with the best record of each level.
     */
    public static int[] bestScores = new int[3];

    /**
     * Catch main constructor.
     */
    public CatchGame(MIDlet midlet) {
        super(midlet);
        // The final spawn delays must be assigned here. spawnDelay starts at the same 50 as
        // spawnDelaySlow, and resetCatchGame and freeLevel set it back to 50.
        spawnDelaySlow = 50;
        spawnDelayMedium = 25;
        spawnDelayFast = 8;
        spawnDelay = 50;
        catchOffsetX = 58;
        // Three drop points at y 70. The x values are where the walkers stop and where items
        // appear.
        slotPositions = new int[][]{
                {46, 70},
                {97, 70},
                {152, 70}};
        slotCount = 3;
        coinCount = 0;
        missCount = 0;
        stageBackground = null;
        titleImage = null;
        progressBarImage = null;
        bonusActive = false;
        effectActive = false;
        paused = false;
        titleShowing = true;
        leftTarget = -1;
        rightTarget = -1;
        leftSlotUnused = -1;
        rightSlotUnused = -1;
        walkTimer = 0;
        elapsedMinutes = 0;
        elapsedSeconds = 0;
        startTime = 0L;
        currentTime = 0L;
        // Fixed spot where paintGameSelect draws the lock over games that are not yet unlocked.
        lockX = 110;
        lockY = 90;
        loadPhase = 1;
        // The scroll-bar cursor sits at x 225. For the second character, paintScrollText subtracts
        // 189, placing it at 36 on the left side.
        cursorX = 225;
        cursorOffset = 0;
        cursorRange = 0;
    }

    /**
     * Handles the events sent by the base class.
     */
    public void handleEvent(int event) {
        // Start event. Load the resources used all over the game.
        if (event == 0)
        {
            // Base frame time of 100 ms, with 1000 ms as the maximum. setupState restores these on
            // every state change, while lane and gate gameplay switch to 50 and 500.
            setFrameTime(100);
            setMaxFrameTime(1000);

            // Create the sound player and load its sounds.
            soundPlayer = new OptionMenu(this, 9);
            // Sound indexes used by playSound: 1 for the title screen, 6 for the lane game, 7 for
            // the gate game and 8 for the catch game.
            soundPlayer.addSound(0, 2066, -1, 0);
            soundPlayer.addSound(1, 2067, -1, 0);
            soundPlayer.addSound(2, 2068, -1, 0);
            soundPlayer.addSound(3, 2069, 1, 0);
            soundPlayer.addSound(4, 2070, 1, 0);
            soundPlayer.addSound(5, 2071, 1, 0);
            soundPlayer.addSound(6, 2072, -1, 0);
            soundPlayer.addSound(7, 2073, -1, 0);
            soundPlayer.addSound(8, 2074, -1, 0);
            // Enabled once here. playSound enables it again before each play.
            soundPlayer.setEnabled(true);

            // Create the fonts.
            fontRegular = Font.create(Assets.loadFrames(1025));
            // drawText and paintWrappedText select these fonts by index: 1 regular, 3 bold, 4
            // title and 5 highlight. Any other index draws nothing in drawText.
            fontBold = Font.create(Assets.loadFrames(2053));
            fontTitle = Font.create(Assets.loadFrames(2054));
            fontHighlight = Font.create(Assets.loadFrames(2052));

            // Create the collision detection rectangles.
            playerRects = HitRect.createArray(null, 25);
            // collides refills these shared arrays for each layer instead of allocating, and it
            // shifts their rectangles in place.
            hazardRects = HitRect.createArray(null, 5);
            // Used only by the gate game's selection scan, which fills it through getAllHitRects.
            hitRects = HitRect.createArray(null, 100);

            // Create the Vector object used to store the game entities.
            items = new Vector(0, 0);

            // Create the TextRenderer object.
            textRenderer = new TextRenderer(this);
            // Load the table with one string for each language.
            stringTable = new StringTable(2075);

            // Load the images used in the splash and menu screens.
            logoImage = Assets.getImage(1032);
            introImage = Assets.getImage(1027);
            cursorImage = Assets.getImage(1044);
            lockImage = Assets.getImage(1037);

            // The three game-select pictures are loaded in setupState when that screen opens and
            // cleared when a game is started from the mode information screen.
            characterImages = new Image[3];

            // Get a random-number provider.
            random = new Random();

            // Include the three games.
            levelCount = 0;
            // Three games, so levelIds and the game-select menu hold three entries.
            levelCount++;
            levelCount++;
            levelCount++;

            // Create the vector with the level identifiers.
            levelIds = new int[levelCount];

            // Load the saved game.
            persist(0);
            // levelIds must exist before persist(0), which reads levelCount ids into it. This loop
            // then overwrites them with 23, 24 and 25, the ids handleInput maps to game modes 0, 1
            // and 2. Each pass writes three entries, so levelCount must stay a multiple of three.
            int i = 0;
            while (i < levelCount) {
                levelIds[i++] = 23;
                levelIds[i++] = 24;
                levelIds[i++] = 25;
            }
        }
        // Event 1. Stop the sound and pause a running game.
        else if (event == 1) {
            // Event 1 always stops the music, but only moves to the pause menu when a round is in
            // play and its intro has finished, since paused is set during the intro.
            stopSound();
            // The scroll and confirm state is cleared so the pause menu starts from its first item
            // with no pending action.
            if (gameState == STATE_GAMEPLAY && !paused) {
                scrollOffset = 0;
                scrollPosition = 0;
                cursorOffset = 0;
                actionPending = false;
                confirmPending = false;
                confirmTicks = 0;
                gameState = STATE_PAUSE_MENU;
                setupState();
            }
        }
        else if (event != 2)
        {
            // Event 5. Play the music of the current screen again.
            if (event == 5)
            {
                // Music is restored only for the title screen and for gameplay past the intro.
                // Other screens stay silent.
                switch (gameState)
                {
                    case STATE_TITLE:
                        playSound(1);
                        break;

                    case STATE_GAMEPLAY:
                        if (!paused) {
                            switch (gameMode) {
                                case 0:
                                    playSound(8);
                                    break;
                                case 1:
                                    playSound(6);
                                    break;
                                case 2:
                                    playSound(7);
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;

                    default:
                        break;
                }
            }
            // Event 3. Save the game.
            else if (event == 3) {
                // Event 3 saves unlockedLevels, levelIds and bestScores through persist(1).
                persist(1);
            }
        }
        // Every event, including 2, which has no local handling, is passed on to the base class
        // after the local work.
        super.handleEvent(event);
    }

    /** Update method. Reads the keys, scrolls the texts and processes the input. */
    public void update() {
        // Update the frame time.
        frameDelta = getFrameDelta();

        // Get the pressed key.
        pollKeys();

        // Character information: up and down scroll one line at a time. scrollOffset counts lines
        // hidden above, and scrollPosition moves the text by one line height in the opposite
        // direction. Down stops once no lines remain below: with listLength 10 and visibleCount 4,
        // scrollOffset stops at 6.
        if (gameState == STATE_CHARACTER_INFO) {
            if (holdMode) {
                if (isDown()) {
                    scrollOffset = 0;
                }
                else if (isUp()) {
                    scrollOffset = 0;
                }
            }
            else if (isDown()) {
                if (listLength > visibleCount + scrollOffset) {
                    scrollOffset++;
                    scrollPosition -= textRenderer.getLineHeight();
                }
            }
            else if (isUp() && scrollOffset > 0) {
                scrollOffset--;
                scrollPosition += textRenderer.getLineHeight();
            }
        }
        else if (gameState == STATE_MAIN_MENU) {
            // In the main menu, up and down only reset the scroll while a selection is pending.
            if (actionPending) {
                if (isDown()) {
                    scrollOffset = 0;
                    cursorOffset = 0;
                }
                else if (isUp()) {
                    scrollOffset = 0;
                    cursorOffset = 0;
                }
            }
            else if (gameState != STATE_MAIN_MENU) {
                if (isDown()) {
                    if (listLength > visibleCount + scrollOffset) {
                        scrollOffset++;
                        scrollPosition -= textRenderer.getLineHeight();
                    }
                }
                else if (isUp() && scrollOffset > 0) {
                    scrollOffset--;
                    scrollPosition += textRenderer.getLineHeight();
                }
            }
        }
        else {
            // Other states count up to 10 frames after setupState clears startupTicks before
            // scrolling, so a held key from the previous screen does not scroll the new text.
            if (startupTicks < 10) {
                startupTicks++;
            }
            // Same limit as above: scrolling down stops when listLength equals visibleCount +
            // scrollOffset.
            if (isDown() && startupTicks >= 10) {
                if (listLength > visibleCount + scrollOffset) {
                    scrollOffset++;
                    scrollPosition -= textRenderer.getLineHeight();
                }
            }
            else if (isUp() && startupTicks >= 10 && scrollOffset > 0) {
                scrollOffset--;
                scrollPosition += textRenderer.getLineHeight();
            }
        }

        // Process the input data.
        handleInput();

        // Consume the keys in all the screens but the gameplay.
        if (gameState != STATE_GAMEPLAY) {
            // Outside gameplay each press is handled once. During play, keys stay down for
            // continuous movement, and updateGame consumes them itself where a press must act only
            // once.
            consumeKeys();
        }
    }

    /** Draws the start animation and the title message of a level. */
    public void paintIntro(Graphics graphics) {

        // fadeTimer counts frames only after the title panel has been dismissed.
        if (!titleShowing) {
            fadeTimer++;
        }

        // Countdown: fadeTimer / 7 picks which third of countdownImage shows through a window one
        // third of its width. With a 90 pixel strip the window is 30 wide at x 105, and fadeTimer
        // 7 shifts the image 30 left to show the second third.
        if (fadeTimer < 10 && !titleShowing) {
            // Only one third of the countdown strip is visible.
            graphics.setClip(120 - countdownImage.getWidth() / 6, 135, countdownImage.getWidth() / 3,
                    countdownImage.getHeight());
            graphics.drawImage(countdownImage, 120 - countdownImage.getWidth() / 6 - (countdownImage.getWidth() / 3) * (fadeTimer / 7),
                    135, 20);
            // The clip has to reset to the entire canvas at once.
            graphics.setClip(0, 0, 240, 320);
        } else if (fadeTimer < 20 && !titleShowing) {
            // Frames 10 to 19 reuse the same window. fadeTimer / 7 is 1 for frames 10–13 and 2 for
            // frames 14–19, so the third cell appears from frame 14.
            graphics.setClip(120 - countdownImage.getWidth() / 6, 135, countdownImage.getWidth() / 3,
                    countdownImage.getHeight());
            graphics.drawImage(countdownImage, 120 - countdownImage.getWidth() / 6 - (countdownImage.getWidth() / 3) * (fadeTimer / 7),
                    135, 20);
            graphics.setClip(0, 0, 240, 320);
        } else if (fadeTimer < 25 && !titleShowing) {
            // Frames 20 to 24 show goImage centred horizontally at y 135. At exactly 25 nothing is
            // drawn.
            graphics.drawImage(goImage, 120 - goImage.getWidth() / 2, 135, 20);
        }
        // Start the game and its music.
        else if (fadeTimer > 25) {
            // From frame 26, paused is cleared, so updateGame and the HUD clock start. fadeTimer
            // goes back to 0, and the mode's music starts. paintIntro is not called again because
            // paintScreen calls it only while paused.
            paused = false;
            fadeTimer = 0;
            switch (gameMode) {
                case 0:
                    playSound(8);
                    break;
                case 1:
                    playSound(6);
                    break;
                case 2:
                    playSound(7);
                    break;
                default:
                    break;
            }
        }
        // The title image slides down 5 pixels a frame from -75 and reaches 35 after 22 frames.
        if (titleShowing) {
            graphics.drawImage(titleImage, 10, introY, 20);
            // The <= test lets it step once more, so the image settles at 40.
            if (introY <= 35) {
                introY += 5;
            }
            // The message and Ok button appear from the frame introY reaches 35 and stay while the
            // title is shown.
            if (introY >= 35) {
                paintScrollText(graphics, messageIndex, 55, 140, 96);
                graphics.setColor(0x660066);
                graphics.fillRoundRect(110, 300, 25, 40, 10, 10);
                drawText(graphics, "Ok", 115, 305, 20, 1);
            }
        }
    }

    /**
     * Returns a random number whithin the specified range.
     */
    public int randomRange(int min, int max) {
        // nextInt() % span lies in -(span-1)..span-1, and Math.abs folds it into 0..span-1 before
        // min is added. For example, min 1 and max 2 give span 2 and results 1 or 2. max must be
        // at least min: a span of 0 throws ArithmeticException.
        return Math.abs(random.nextInt() % (max + 1 - min)) + min;
    }

    /** Collision detection method for two sprites. */
    public static boolean collides(Sprite sprite, Sprite other) {
        boolean isCollision = false;

        // Compares every rectangle of every hit layer of sprite with every rectangle of every
        // layer of other. It returns at the first overlap, leaving the index of other's layer in
        // collisionIndex.
        int layerCount = sprite.getHitLayerCount();
        for (int i = 0; i < layerCount; i++) {
            // getHitRects returns rectangles relative to the sprite, which are shifted here to
            // screen coordinates in place. Because the arrays are static and reused, the method
            // must not be nested with another call.
            int rectCount = sprite.getHitRects(playerRects, i);
            for (int j = 0; j < rectCount; j++) {
                // Move the rectangle to where the sprite is on the screen.
                HitRect playerRect = playerRects[j];
                playerRect.x += sprite.screenX;
                playerRect.y += sprite.screenY;

                int otherLayerCount = other.getHitLayerCount();
                for (int k = 0; k < otherLayerCount; k++) {
                    // other's rectangles are fetched again for each rectangle of sprite, so each
                    // in-place shift starts from freshly returned values.
                    int otherRectCount = other.getHitRects(hazardRects, k);
                    for (int l = 0; l < otherRectCount; l++) {
                        HitRect hazardRect = hazardRects[l];
                        hazardRect.x += other.screenX;
                        hazardRect.y += other.screenY;

                        // Run the collision detection.
                        if (hazardRect.intersects(playerRect)) {
                            // Only the layer of the second sprite is recorded. Callers that need
                            // it must pass the hand or target as other.
                            collisionIndex = k;
                            return true;
                        }
                    }
                }
            }
        }
        // Reached only when no pair of rectangles overlapped.
        return isCollision;
    }

    /** Drops a new item from the given slot. */
    public void spawnItem(int slot) {
        // The item kind is random in 0..4 and is handed to FallingItem along with the slot's drop
        // point. slot must be 0..2.
        int kind = randomRange(0, 4);
        items.addElement(new FallingItem(this,
                slotPositions[slot][0],
                slotPositions[slot][1],
                kind));
    }

    // This method simulates the movement and behavior of characters on both sides of the playing field.
    public void updateWalkers() {

        // ===== LEFT WALKER =====
        if (leftWalker.getAnimation() == 1) {
            // Left walker states: animation 1 waits off screen and picks a random target each
            // update. 4 walks right and 2 walks left, 8 pixels per update. 0 is a lead-in that
            // becomes 3, and 3 drops an item and then leaves in a random direction. Walking off
            // either side returns the walker to 1.
            walkTimer++;
            leftWalker.animate(40);
            leftTarget = randomRange(0, 2);
            // A walker left of the screen (x < 0) enters walking right, and one past 240 enters
            // walking left. Either needs walkTimer above spawnDelay, and the timer is then reset.
            if (leftWalker.getX() < 0 && leftWalker.getAnimation() == 1 && walkTimer > spawnDelay) {
                walkTimer = 0;
                leftWalker.setAnimation(4);
            }
            if (leftWalker.getX() > 240 && leftWalker.getAnimation() == 1 && walkTimer > spawnDelay) {
                walkTimer = 0;
                leftWalker.setAnimation(2);
            }
        }
        if (leftWalker.getAnimation() == 4) {
            leftWalker.animate(40);
            leftWalker.setX(leftWalker.getX() + 8);
            // The walker drops only when it reaches its target slot, the other walker is not
            // dropping (animation 3), and fewer than three items are falling.
            if (leftTarget != -1 && leftWalker.getX() >= slotPositions[leftTarget][0] && rightWalker.getAnimation() != 3
                    && items.size() < 3) {
                // The lead-in animation 0 is used only for slot 0, when an item is already falling
                // and the player stands right of x 80. Otherwise the drop starts at once.
                if (items.size() >= 1 && player.getX() > 80 && leftTarget == 0) {
                    leftWalker.setAnimation(0);
                } else {
                    leftWalker.setAnimation(3);
                }
            }
            // Passing 260 ends the pass without a drop, and the walker waits again.
            if (leftWalker.getX() >= 260) {
                leftWalker.setAnimation(1);
            }
        }
        // Animation 0 plays once, then the drop animation 3 starts.
        if (leftWalker.getAnimation() == 0 && !leftWalker.animate(40)) {
            leftWalker.setAnimation(3);
        }
        // Walking left mirrors walking right, with the same drop conditions. Passing -50 returns
        // the walker to waiting.
        if (leftWalker.getAnimation() == 2) {
            leftWalker.animate(40);
            leftWalker.setX(leftWalker.getX() - 8);
            if (leftTarget != -1 && leftWalker.getX() <= slotPositions[leftTarget][0] && rightWalker.getAnimation() != 3
                    && items.size() < 3) {
                if (items.size() >= 1 && player.getX() > 80 && leftTarget == 0) {
                    leftWalker.setAnimation(0);
                } else {
                    leftWalker.setAnimation(3);
                }
            }
            if (leftWalker.getX() <= -50) {
                leftWalker.setAnimation(1);
            }
        }
        // animate returns whether the drop animation is still running.
        if (leftWalker.getAnimation() == 3) {
            boolean onSpringA = leftWalker.animate(40);
            // An item is spawned on each update where the drop animation shows frame 0.
            if (leftWalker.getFrameIndex() == 0) {
                spawnItem(leftTarget);
            }
            if (!onSpringA) {
                // When the drop ends, the target is cleared so the walker does not stop again this
                // pass, and it leaves left (2) or right (4) at random.
                leftTarget = -1;
                switch (randomRange(1, 2)) {
                    case 1:
                        leftWalker.setAnimation(2);
                        break;
                    case 2:
                        leftWalker.setAnimation(4);
                        break;
                    default:
                        break;
                }
            }
        }
        // ===== RIGHT WALKER =====
        if (rightWalker.getAnimation() == 1) {
            // The right walker follows the same states with rightTarget. It increments the same
            // shared walkTimer and waits for the left walker's drop to end before dropping.
            rightWalker.animate(40);
            walkTimer++;
            rightTarget = randomRange(0, 2);
            if (rightWalker.getX() < 0 && rightWalker.getAnimation() == 1 && walkTimer > spawnDelay) {
                walkTimer = 0;
                rightWalker.setAnimation(4);
            }
            if (rightWalker.getX() > 240 && rightWalker.getAnimation() == 1 && walkTimer > spawnDelay) {
                walkTimer = 0;
                rightWalker.setAnimation(2);
            }
        }
        if (rightWalker.getAnimation() == 4) {
            rightWalker.animate(40);
            rightWalker.setX(rightWalker.getX() + 8);
            if (rightTarget != -1 && rightWalker.getX() >= slotPositions[rightTarget][0] && leftWalker.getAnimation() != 3
                    && items.size() < 3) {
                if (items.size() >= 1 && player.getX() > 80 && rightTarget == 0) {
                    rightWalker.setAnimation(0);
                } else {
                    rightWalker.setAnimation(3);
                }
            }
            if (rightWalker.getX() >= 260) {
                rightWalker.setAnimation(1);
            }
        }
        if (rightWalker.getAnimation() == 2) {
            rightWalker.animate(40);
            rightWalker.setX(rightWalker.getX() - 8);
            if (rightTarget != -1 && rightWalker.getX() <= slotPositions[rightTarget][0] && leftWalker.getAnimation() != 3
                    && items.size() < 3) {
                if (items.size() >= 1 && player.getX() > 80 && rightTarget == 0) {
                    rightWalker.setAnimation(0);
                } else {
                    rightWalker.setAnimation(3);
                }
            }
            if (rightWalker.getX() <= -50) {
                rightWalker.setAnimation(1);
            }
        }
        if (rightWalker.getAnimation() == 0 && !rightWalker.animate(40)) {
            rightWalker.setAnimation(3);
        }
        if (rightWalker.getAnimation() == 3) {
            boolean onSpringB = rightWalker.animate(40);
            if (rightWalker.getFrameIndex() == 0) {
                spawnItem(rightTarget);
            }
            if (!onSpringB) {
                rightTarget = -1;
                switch (randomRange(1, 2)) {
                    case 1:
                        rightWalker.setAnimation(2);
                        break;
                    case 2:
                        rightWalker.setAnimation(4);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /** This method draws the walker sprites.  */
    public void paintWalkers(Graphics graphics) {
        // animate runs here as well as in updateWalkers, so during play each walker animation
        // advances twice per frame.
        leftWalker.animate(40);
        rightWalker.animate(40);
        leftWalker.paint(graphics);
        rightWalker.paint(graphics);
    }

    /** This method updates the player's animation and draws it to the screen.*/
    public void paintPlayer(Graphics graphics) {
        // When the turn animation ends the player faces the other side.
        if (player.getAnimation() == 2 && !player.animate(40)) {
            // When turn animation 2 ends, the player faces the other way: facing left rests in
            // animation 4, facing right in animation 1.
            if (lane == 1) {
                lane = 2;
                player.setAnimation(4);
            }
            else {
                player.setAnimation(1);
                lane = 1;
            }
        }
        // Animations 0 and 3 are single step animations to the right and left. When they end, the
        // player returns to resting animation 1 or 4.
        if (player.getAnimation() == 0 && !player.animate(40)) {
            player.setAnimation(1);
        }
        if (player.getAnimation() == 3 && !player.animate(40)) {
            player.setAnimation(4);
        }
        // Paint the player.
        player.paint(graphics);
        graphics.setColor(0x00FF00);
    }

    /** Catch game method. Update and draw the different canvas elements. */
    public void paintCatchGame(Graphics graphics) {
        // 1. Draw a white background.
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, 240, 320);
        // 2. Draw the stage.
        graphics.drawImage(stageBackground, 0, 0, 20);
        // The hand is drawn first and the walkers next. Items follow in the loop, and the player
        // is drawn after them so it covers them.
        paintHand(graphics);
        paintWalkers(graphics);
        // 3. Handle each falling entity.
        for (int i = 0; i < items.size(); i++) {
            FallingItem entity = (FallingItem) items.elementAt(i);
            // Frames 6 and 7 of an item clear its caught flag, so the hand can catch that item
            // again.
            if (entity.sprite.getFrameIndex() == 6 || entity.sprite.getFrameIndex() == 7) {
                entity.caught = false;
            }

            // Each item is tested against the hand with the hand as the second sprite, so
            // collisionIndex tells which hand layer was hit. The test is skipped for an item
            // already caught.
            if (collides(entity.sprite, handSprite) && !entity.caught) {//hand collides with coin
                //check what part of hand
                if (collisionIndex == 0) {
                    // A catch on hand layer 0 shifts the item right by catchOffsetX, unless it was
                    // still falling (animation 1), and switches it to animation 0.
                    if (entity.sprite.getAnimation() != 1) {
                        entity.sprite.setX(entity.sprite.getX() + catchOffsetX);
                    }
                    entity.sprite.setAnimation(0);
                    entity.caught = true;
                }
                // A hit on hand layer 1 only plays the hand's reaction: animation 1 when facing
                // right and 2 when facing left.
                if (collisionIndex == 1) {
                    if (lane == 1) {
                        handSprite.setAnimation(1);
                    } else {
                        handSprite.setAnimation(2);
                    }
                }
            }

            // An item touching the player outside animation 0 is taken out of the list and starts
            // the bonus effect at the player's point 0. Its sprite switches to landing animation 2
            // at its own point 0, moved 40 pixels up.
            if (collides(entity.sprite, player) && entity.sprite.getAnimation() != 0) {
                // Decrementing i keeps the loop from skipping the element that moved into this
                // index. removeElement returns false if the item is already gone, so a second
                // removal in the same pass does not shift i again.
                if (items.removeElement(entity))
                    i--;
                bonusActive = true;
                bonusSprite.setAnimation(0);
                bonusSprite.setX(player.getX() + player.getFrame().getPointX(0));
                bonusSprite.setY(player.getY() + player.getFrame().getPointY(0));
                // The sprite is moved by its frame's point 0 before the animation switch, so the
                // landing animation starts where that point was.
                int xBit = entity.sprite.getX() + entity.sprite.getFrame().getPointX(0);
                int yBit = entity.sprite.getY() + entity.sprite.getFrame().getPointY(0);
                entity.sprite.setAnimation(2);
                entity.sprite.setX(xBit);
                entity.sprite.setY(yBit - 40);
            }
            // An item touching the goal scores a coin and starts the effect near the goal frame's
            // point 0, 22 pixels right and 10 pixels up.
            if (collides(entity.sprite, goalSprite)) {
                if (items.removeElement(entity))
                    i--;
                coinCount++;
                effectActive = true;
                effectSprite.setAnimation(0);
                effectSprite.setX(goalSprite.getFrame().getPointX(0) + 22);
                effectSprite.setY(goalSprite.getFrame().getPointY(0) - 10);
            }
            // Animation 1 is the fall. Once below y 280 the item is pinned to 280 and switches to
            // landing animation 2.
            if (entity.sprite.getAnimation() == 1 && entity.sprite.getY() > 280) {
                entity.sprite.setAnimation(2);
                entity.sprite.setY(280);
            }
            // A falling item drops 15 pixels per frame.
            if (entity.sprite.getAnimation() == 1) {
                entity.sprite.setY(entity.sprite.getY() + 15);
            }
            // Animation 3 plays once, then the fall begins.
            if (entity.sprite.getAnimation() == 3 && !entity.sprite.animate(40)) {
                entity.sprite.setAnimation(1);
            }
            if (entity.sprite.getAnimation() == 2) {
                entity.sprite.getX();
                entity.sprite.getFrame().getPointX(0);
                entity.sprite.getY();
                entity.sprite.getFrame().getPointY(0);
                // When the landing animation ends, the item leaves the list and counts as a miss.
                if (!entity.sprite.animate(40)) {
                    if (items.removeElement(entity))
                        i--;
                    missCount++;
                }
            }
            // Caught animation 0 plays out, then the item switches to landing animation 2 at its
            // point 0.
            if (entity.sprite.getAnimation() == 0) {
                if (!entity.sprite.animate(40)) {
                    int xBit = entity.sprite.getX() + entity.sprite.getFrame().getPointX(0);
                    int yBit = entity.sprite.getY() + entity.sprite.getFrame().getPointY(0);
                    entity.sprite.setAnimation(2);
                    entity.sprite.setX(xBit);
                    entity.sprite.setY(yBit);
                }
            }
            else if (entity.sprite.getAnimation() != 2 && entity.sprite.getAnimation() != 3) {
                // Items in any other animation move by their own step.
                entity.move();
            }
            entity.paint(graphics);
        }

        //Display player - to avoid overlapping
        paintPlayer(graphics);

        // Display goal
        goalSprite.paint(graphics);

        // Display success effect
        if (effectActive) {
            // The goal effect is animated before it is painted, and drawing stops once it has
            // finished.
            if (!effectSprite.animate(40)) {
                effectActive = false;
            }
            effectSprite.paint(graphics);
        }

        // Display bonus effect
        if (bonusActive) {
            // The bonus effect follows the player, 20 pixels above the player frame's point 0.
            bonusSprite.setX(player.getX() + player.getFrame().getPointX(0));
            bonusSprite.setY(player.getY() + player.getFrame().getPointY(0) - 20);
            bonusSprite.paint(graphics);
            // The end of the bonus effect also counts as a miss.
            if (!bonusSprite.animate(40)) {
                bonusActive = false;
                missCount++;
            }
        }

        // 4. Draw the timer, score and progress bar at the top of the screen.
        paintHud(graphics);
    }

    /** Draws the hand sprite onto the screen at a position relative to the player's current position.*/
    public void paintHand(Graphics graphics) {
        //hand position compared to player
        handSprite.setX(player.getX() + 24);
        // The hand is positioned from the player's current x and point 0 and painted before
        // paintPlayer advances the player this frame.
        handSprite.setY(player.getY() + player.getFrame().getPointY(0) + 21);
        handSprite.paint(graphics);
        // Hand reactions 1 and 2 each play once and return the hand to resting animation 0.
        if (handSprite.getAnimation() == 1 && !handSprite.animate(40)) {
            handSprite.setAnimation(0);
        }
        if (handSprite.getAnimation() == 2 && !handSprite.animate(40)) {
            handSprite.setAnimation(0);
        }
    }

    /** Draws a part of an image. */
    public static void drawClipped(Graphics graphics, int destX, int destY, Image srcImage, int clipX, int clipY, int width, int height) {
        // Draws the width by height part of srcImage that starts at clipX, clipY, placed at
        // destX, destY. For example, clipX 68 with 34 pixel cells shows the third cell. The
        // clip is then reset to the full 240 by 320 screen, so any clip set by the caller is lost.
        graphics.setClip(destX, destY, width, height);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the top-left of the shifted image lands at
        // destX - clipX.
        graphics.drawImage(srcImage, destX - clipX, destY - clipY, 20);
        graphics.setClip(0, 0, 240, 320);
    }

    // Displays and manages the player's timer, coin count, miss count, and progress bar, updating the game state as
    // needed.
    public void paintHud(Graphics graphics) {
        //timer function
        if (!paused) {
            // The clock advances only while not paused. While paused, the HUD shows a fixed 02:00.
            currentTime = System.currentTimeMillis();
            if (elapsedSeconds > 59) {
                elapsedMinutes++;
                elapsedSeconds = 0;
            }
            // elapsedSeconds grows by at most one per frame, when more than 1000 ms have passed
            // since startTime, and startTime then restarts from the current time.
            if (currentTime - startTime > 1000L) {
                elapsedSeconds++;
                startTime = System.currentTimeMillis();
            }
            //drop and catch speed - reduced after 1 minute
            if (elapsedMinutes >= 1) {
                // During the second minute, walkers re-enter after 25 updates. From 1:30 they
                // re-enter after 8.
                if (elapsedSeconds < 30)
                    spawnDelay = 25;
                else
                    spawnDelay = 8;
            }
            // Remaining time is 120 seconds minus the elapsed time. At 1:15 elapsed, 120 - 75 =
            // 45, giving minsLeft 0 and secsLeft 45, shown as 00:45.
            int secsLeft = (120 - elapsedMinutes * 60 - elapsedSeconds) % 60;
            int minsLeft = (120 - elapsedMinutes * 60 - elapsedSeconds) / 60;

            // minsLeft is at most 2, so a single leading 0 gives two digits, and seconds under 10
            // get their own leading 0.
            timerFont.drawString(graphics, "0" + minsLeft + ":" + (secsLeft < 10 ? "0" : "") + secsLeft,
                    105, 11, 20);
            drawText(graphics, " " + coinCount, 193, 10, 17, 1);
        }
        else {
            // The paused view still shows the coin count.
            timerFont.drawString(graphics, "02:00", 105, 11, 20);
            drawText(graphics, " " + coinCount, 193, 10, 17, 1);
        }
        // Draw the progress bar for the player.
        graphics.setColor(0x00FF00);
        // Three layers make the bar: green across the image width, then red over missCount
        // quarters, then the frame image on top. For example, with a 100-pixel image, two misses
        // paint 50 pixels red.
        graphics.fillRect(40, 8, progressBarImage.getWidth(), 14);
        graphics.setColor(0xFF0000);
        // Integer division: a 101-pixel image gives 25-pixel quarters.
        int progressWidth = progressBarImage.getWidth() / 4;
        graphics.fillRect(40, 8, missCount * progressWidth, 14);
        graphics.drawImage(progressBarImage, 40, 8, 20);

        // Four misses end the round: level resources are freed, the music stops and the loss
        // screen follows.
        if (missCount >= 4) {
            freeLevel();
            gameState = STATE_CATCH_LOST;
            stopSound();
            setupState();
        }
        //60 second gone
        if (elapsedMinutes >= 1 && elapsedSeconds >= 59) {
            // The round ends at 1:59 elapsed, when the clock reads 00:01. The score is coinCount *
            // 1000, so 7 coins give 7000, and it replaces bestScores[0] only if higher.
            score = coinCount * 1000;
            if (score > bestScores[gameMode]) {
                bestScores[gameMode] = score;
            }
            freeLevel();
            gameState = 19;
            stopSound();
            setupState();
        }
    }

    /** Forgets the numbers already returned by uniqueRandom. */
    public void resetUniqueRandom() {
        // Clears both the bit mask and its count, so every value in the range may be returned
        // again.
        usedCount = 0;
        usedMask = 0;
    }

    /** Returns a random number within the range that was not returned since the last reset. */
    public int uniqueRandom(int min, int max)
    {
        int n;
        do
        {
            // The reset happens when 32 values, the width of the mask, or the whole range have
            // been used, so a free value always remains. For range 0..4 this returns the five
            // values in random order before repeating.
            if (usedCount >= 32 || usedCount >= max - min + 1) resetUniqueRandom();
            n = randomRange(min, max);
        }
        while ((usedMask & 1 << (n - min)) != 0);
        // n - min must be below 32 for the mask to work, so the range is limited to 32 values.
        usedMask |= 1 << (n - min);
        usedCount++;
        return n;
    }

    /** Gameplay update of the current game mode. */
    public void updateGame() {

        // Keys are polled again here, as well as once earlier in update.
        pollKeys();

        // Each direction counts as pressed if either the standard key or its alternate code is
        // down. See the *Any methods.
        boolean up = isUp() || isUpAny();
        boolean down = isDown() || isDownAny();
        boolean left = isLeft() || isLeftAny();
        boolean right = isRight() || isRightAny();
        boolean fire = isFire() || isFireAny();
        boolean confirmKey = isLeftSoftKey();

        // Fire or the left soft key dismisses the intro title in any mode, which lets paintIntro
        // start the countdown.
        if (fire || confirmKey) {
            titleShowing = false;
        }

        switch (gameMode)
        {
        //catch game
        case 0:
            // Before any movement, a right-facing player past the left edge is set to -10.
            if (lane == 1 && player.getX() < 0) {
                player.setX(-10);
            }
            // A left-facing player at maxX - 20 or beyond is set back to maxX - 30, which is 110.
            if (lane == 2 && player.getX() >= maxX - 20) {
                player.setX(maxX - 30);
            }
            if (!paused) //can move around
            {
                // The walkers and the player move only after the intro, while not paused.
                updateWalkers();
                // Left while facing right only starts the turn. Movement comes on later frames,
                // once the player faces left: a left step (animation 3) moves 15 pixels while x is
                // above minX.
                if (left) {
                    if (lane == 1 && player.getAnimation() != 2) {
                        player.setAnimation(2);
                    }
                    else {
                        if (player.getAnimation() == 4) {
                            player.setAnimation(3);
                        }
                        if (player.getX() > minX) {
                            player.setX(player.getX() - moveStep);
                        }
                    }
                }
                else if (player.getAnimation() != 2 && lane == 2) {
                    // With no left key, a left-facing player who is not turning rests in animation
                    // 4.
                    player.setAnimation(4);
                }
                // Right mirrors left. Each break ends the catch-game case, so the resting reset
                // below is skipped for that frame.
                if (right) {
                    if (lane == 2 && player.getAnimation() != 2) {
                        player.setAnimation(2);
                        break;
                    }
                    if (player.getAnimation() == 1) {
                        player.setAnimation(0);
                    }
                    if (player.getX() < maxX) {
                        player.setX(player.getX() + moveStep);
                    }
                    break;
                }
                // With neither right nor a turn in progress, a right-facing player rests in
                // animation 1.
                if (player.getAnimation() != 2 && lane == 1) {
                    player.setAnimation(1);
                }
            }
            break;
        // lane game
        case 1: {
            // During the intro the lane game does nothing.
            if (paused) {
                return;
            }
            HitRect playerBounds = new HitRect();
            // targetX 0 marks the first unpaused frame: frame times drop to 50/500 ms and the
            // player's starting left edge is recorded for the speed-up rule below.
            if (targetX == 0) {
                setFrameTime(50);
                setMaxFrameTime(500);
                playerSprite.getBounds(playerBounds);
                targetX = playerBounds.x;
                log(new StringBuffer("10 aiPullX ").append(targetX).toString());
            }
            // waiting is true while the player's current animation is still playing. Once it ends,
            // the player returns to idle 0 + variant.
            boolean waiting = playerSprite.animate(frameDelta);
            if (playerSprite.getAnimation() != 0 + variant && !waiting) {
                playerSprite.setAnimation(0 + variant);
            }
            // timeLeft counts down one per frame. At 0, a player who is not idle decides the
            // result: right of x 120 pushes forward (1), otherwise back (2).
            if (timeLeft > 0) {
                timeLeft--;
            }
            else {
                timeLeft = 0;
                if (playerSprite.getAnimation() != 0 + variant) {
                    if (playerSprite.screenX > 120) {
                        laneState = 1;
                    }
                    else {
                        laneState = 2;
                    }
                }
            }
            // For the first 20 frames (timeLeft above 2380), nothing past this point runs unless
            // fire, left or right is pressed.
            if (timeLeft > 2380 && !fire && !left && !right) {
                return;
            }
            // slotChance counts bars at 8 or above, and goodChance counts bars at 4 or below, over
            // bars 0..3 only.
            int slotChance = 0;
            int goodChance = 0;
            for (int i = 0; i <= 3; i++) {
                if (slotTimers[i] >= 8) {
                    slotChance++;
                }
                if (slotTimers[i] <= 4) {
                    goodChance++;
                }
            }
            // Empty the slots from time to time.
            for (int i = 0; i <= 3; i++) {
                // A bar drops by one on frames where timeLeft is a multiple of its interval:
                // interval 25 drops it every 25 frames, and interval 1 every frame. A bar already
                // at 0 sets laneState to 2 unless the player is already pushing forward (1).
                if (timeLeft % slotIntervals[i] == 0) {
                    if (slotTimers[i] > 0) {
                        slotTimers[i]--;
                    }
                    else {
                        slotTimers[i] = 0;
                        if (laneState != 1) {
                            laneState = 2;
                        }
                    }
                }
            }
            // With any bar at 4 or below, and the player not pushed forward, animation 2 + variant
            // plays when the player is idle or the previous animation has ended.
            if (laneState != 1 && goodChance > 0 && (playerSprite.getAnimation() == 0 + variant || !waiting)) {
                playerSprite.setAnimation(2 + variant);
            }
            if (left) {
                // Left and right move the selected bar within 0..3 and consume the key, so one
                // press moves one bar.
                if (columnIndex > 0) {
                    columnIndex--;
                }
                consumeKeys();
            }
            if (right) {
                if (columnIndex < 3) {
                    columnIndex++;
                }
                consumeKeys();
            }
            // idleTicks counts frames without fire, up to 50.
            if (!fire && idleTicks < 50) {
                idleTicks++;
            }
            if (fire && laneState != 2) {
                // Fire raises the selected bar by one only between 1 and 11. An empty bar cannot
                // be refilled this way, and the level never passes 12.
                if (slotTimers[columnIndex] > 0 && slotTimers[columnIndex] < 12) {
                    slotTimers[columnIndex]++;
                }
                // && binds tighter than ||, so the push animation plays when at least three bars
                // are high and the player is idle, or whenever the previous animation has ended.
                if (slotChance >= 3 && playerSprite.getAnimation() == 0 + variant || !waiting) {
                    playerSprite.setAnimation(4 + variant);
                    // The bonus is timeLeft / 40, or 1 once 40 or fewer frames remain. For
                    // example, a push at 2000 frames left adds 50.
                    bonusTotal += timeLeft > 40 ? timeLeft / 40 : 1;
                }
                idleTicks = 0;
                consumeKeys();
            }
            if (laneState != 2) {
                // More high bars means shorter intervals and faster draining: three high bars give
                // 30/25/20/15 for bars 3/2/0/1, and four give 27/22/17/12.
                switch (slotChance) {
                    case 3:
                        slotIntervals[3] = 30;
                        slotIntervals[2] = 25;
                        slotIntervals[0] = 20;
                        slotIntervals[1] = 15;
                        break;
                    case 4:
                        slotIntervals[3] = 27;
                        slotIntervals[2] = 22;
                        slotIntervals[0] = 17;
                        slotIntervals[1] = 12;
                        break;
                    default:
                        // Otherwise each bar's interval depends on its own level and on its
                        // partner bar (3 with 0, 2 with 1). For example, bar 3 above 6 drains
                        // every 27 frames if bar 0 is above 8, else every 35, and at 6 or below
                        // only every 75.
                        if (slotTimers[3] > 6) {
                            slotIntervals[3] = slotTimers[0] > 8 ? 27 : 35;
                        }
                        else {
                            slotIntervals[3] = 75;
                        }
                        if (slotTimers[2] > 6) {
                            slotIntervals[2] = slotTimers[1] > 8 ? 22 : 30;
                        }
                        else {
                            slotIntervals[2] = 70;
                        }
                        if (slotTimers[0] > 6) {
                            slotIntervals[0] = slotTimers[3] > 8 ? 17 : 25;
                        }
                        else {
                            slotIntervals[0] = 65;
                        }
                        if (slotTimers[1] > 6) {
                            slotIntervals[1] = slotTimers[2] > 8 ? 12 : 20;
                        }
                        else {
                            slotIntervals[1] = 60;
                        }
                        break;
                }
                // After 50 frames without fire, every bar drains each frame.
                if (idleTicks == 50) {
                    slotIntervals[3] = 1;
                    slotIntervals[2] = 1;
                    slotIntervals[0] = 1;
                    slotIntervals[1] = 1;
                }
                // Recount the chances
                int fullCount = 0;
                int lowCount = 0;
                for (int i = 0; i <= 3; i++) {
                    if (slotTimers[i] >= 8) {
                        fullCount++;
                    }
                    if (slotTimers[i] <= 4) {
                        lowCount++;
                    }
                }
                playerSprite.getBounds(playerBounds);
                // && binds tighter than ||. Draining speeds up if idle for more than 10 frames
                // with at most one low bar, or if timeLeft exceeds bonusTotal plus a random
                // 100..250 while the player is right of targetX and has a low bar or more than one
                // high bar.
                if (idleTicks > 10 && lowCount <= 1 ||
                        timeLeft > bonusTotal + randomRange(100, 250) &&
                        (lowCount >= 1 || fullCount > 1) && playerBounds.x > targetX) {
                    if (slotTimers[3] > 3) {
                        slotIntervals[3] = slotTimers[0] > 8 ? 15 : 20;
                    }
                    if (slotTimers[2] > 3) {
                        slotIntervals[2] = slotTimers[1] > 8 ? 10 : 15;
                    }
                    if (slotTimers[0] > 6) {
                        slotIntervals[0] = slotTimers[3] > 8 ? 2 : 5;
                    }
                    if (slotTimers[1] > 2) {
                        slotIntervals[1] = slotTimers[2] > 8 ? 1 : 3;
                    }
                }
            }
            else {
                // While the player is pushed back (laneState 2), every bar drains each frame.
                slotIntervals[3] = 1;
                slotIntervals[2] = 1;
                slotIntervals[0] = 1;
                slotIntervals[1] = 1;
            }
            playerSprite.getBounds(playerBounds);
            // Once pushed forward, or with the left edge past 90, the player moves 10 pixels right
            // per frame and laneState becomes 1.
            if (laneState == 1 || playerBounds.x > 90) {
                if (playerBounds.x >= 240) {
                    // Reaching 240 wins with score 100 + timeLeft * 100: 1200 frames left gives
                    // 120100. It is kept as bestScores[1] if higher, before state 21 and normal
                    // frame times.
                    if (100 + timeLeft * 100 > bestScores[gameMode]) {
                        bestScores[gameMode] = 100 + timeLeft * 100;
                    }
                    freeLevel();
                    gameState = 21;
                    setupState();
                    setFrameTime(100);
                    setMaxFrameTime(1000);
                    return;
                }
                playerSprite.setX(playerSprite.getX() + 10);
                laneState = 1;
                if (playerSprite.getAnimation() == 0 + variant || !waiting) {
                    playerSprite.setAnimation(4 + variant);
                }
            }
            // Otherwise, while not pushed back and with the right edge still at 90 or beyond, the
            // frame ends here.
            if (laneState != 2 && playerBounds.x + playerBounds.width >= 90) {
                break;
            }
            // When pushed back, or with the right edge below 90, the player moves 10 pixels left
            // per frame. The game is lost once the right edge goes below 0.
            if (playerBounds.x + playerBounds.width < 0) {
                freeLevel();
                gameState = STATE_LANE_LOST;
                setupState();
                setFrameTime(100);
                setMaxFrameTime(1000);
                return;
            }
            playerSprite.setX(playerSprite.getX() - 10);
            laneState = 2;
            break;
        }
        //gate game
        case 2:
            // While frameDelta is not 50, the 50/500 ms frame times are requested again.
            if (frameDelta != 50) {
                setFrameTime(50);
                setMaxFrameTime(500);
            }
            if (paused) {
                return;
            }
            // Gate play continues only while time remains. The first frame that finds timeLeft at
            // 0 skips to the loss below.
            if (timeLeft > 0) {
                timeLeft--;
                // speedLevel rises as time falls: above 1800 it is 1, 1201..1800 gives 2,
                // 801..1200 gives 3, 601..800 gives 4, and below that 5.
                if (timeLeft > 1800)
                    speedLevel = 1;
                else if (timeLeft > 1200)
                    speedLevel = 2;
                else if (timeLeft > 800)
                    speedLevel = 3;
                else if (timeLeft > 600)
                    speedLevel = 4;
                else
                    speedLevel = 5;
                // The selector moves only while the cursor rests in idle animation 14 + variant.
                // Each press moves 32 pixels, or pins the selector to an edge already reached, and
                // drops any lock.
                if (cursorSprite.getAnimation() == 14 + variant) {
                    if (left) {
                        if (selectorX > 0)
                            selectorX -= 32;
                        else
                            selectorX = 0;
                        dragState = 0;
                    } else if (right) {
                        if (selectorX < 240 - selectorWidth)
                            selectorX += 32;
                        else
                            selectorX = 240 - selectorWidth;
                        dragState = 0;
                    } else if (up) {
                        if (selectorY > 0)
                            selectorY -= 32;
                        else
                            selectorY = 0;
                        dragState = 0;
                    } else if (down) {
                        if (selectorY < 320 - selectorHeight)
                            selectorY += 32;
                        else
                            selectorY = 320 - selectorHeight;
                        dragState = 0;
                    }
                }
                // With nothing locked, idleCounter runs up to speedLevel * 250 / frameDelta (10 at
                // level 2 with frameDelta 50). The selection is then cleared and counting
                // restarts.
                if (dragState == 0 && idleCounter++ > speedLevel * 250 / frameDelta) {
                    selectedIndex = -1;
                    selected = false;
                    dragState = 0;
                    idleCounter = 0;
                }
                // The same counter clears a nonzero activeMoveCount. When both conditions are
                // evaluated in one frame, idleCounter advances twice.
                if (activeMoveCount != 0 && idleCounter++ > speedLevel * 250 / frameDelta) {
                    activeMoveCount = 0;
                }
                // All gates and markers are animated once at the start of the frame. blocks[i] and
                // markers[i] record whether each animation is still running, and the per-gate
                // logic below reads those flags.
                boolean[] blocks = new boolean[5];
                boolean[] markers = new boolean[5];
                blocks[4] = gateSprites[4].animate(frameDelta);
                blocks[0] = gateSprites[0].animate(frameDelta);
                blocks[1] = gateSprites[1].animate(frameDelta);
                blocks[3] = gateSprites[3].animate(frameDelta);
                blocks[2] = gateSprites[2].animate(frameDelta);
                markers[4] = gateMarkers[4].animate(frameDelta);
                markers[0] = gateMarkers[0].animate(frameDelta);
                markers[1] = gateMarkers[1].animate(frameDelta);
                markers[3] = gateMarkers[3].animate(frameDelta);
                markers[2] = gateMarkers[2].animate(frameDelta);
                boolean cursorAnimating = cursorSprite.animate(frameDelta);
                boolean grabAnimating = grabSprite.animate(frameDelta);
                // The trail effect returns to animation 22, treated as the resting animation for
                // the grab and trail sprites.
                if (!trailSprite.animate(frameDelta)) {
                    trailSprite.setAnimation(22);
                }
                if (!grabAnimating) {
                    // When the grab effect ends with a gate still locked, escapedCount grows and
                    // grab animation 21 starts at the centre of the anchor.
                    if (selectedIndex != -1 && dragState == 1 && grabSprite.getAnimation() != 22 && grabSprite.getAnimation() != 21) {
                        escapedCount++;
                        grabSprite.setAnimation(21);
                        grabSprite.setX(anchorX + selectorWidth / 2);
                        grabSprite.setY(anchorY + selectorHeight / 2);
                    } else {
                        // When animation 21 ends, the locked gate is sent back to the animation
                        // setupState starts it in. activeCount drops, the lock is cleared, and the
                        // frame ends.
                        if (grabSprite.getAnimation() == 21) {
                            switch (selectedIndex) {
                                case 0:
                                    if (gateSprites[selectedIndex].getAnimation() != 2) {
                                        if (gateSprites[selectedIndex].getAnimation() == 0) {
                                            activeMoveCount--;
                                            gateMarkers[selectedIndex].setAnimation(5);
                                        }
                                        gateSprites[selectedIndex].setAnimation(2);
                                        activeCount--;
                                        selectedIndex = -1;
                                        selected = false;
                                        dragState = 0;
                                        return;
                                    }
                                    break;
                                case 1:
                                    if (gateSprites[selectedIndex].getAnimation() != 5 - variant && gateSprites[selectedIndex].getAnimation() != 1 - variant) {
                                        if (gateSprites[selectedIndex].getAnimation() == 1 - variant) {
                                            activeMoveCount--;
                                            gateMarkers[selectedIndex].setAnimation(10);
                                        }
                                        gateSprites[selectedIndex].setAnimation(5 - variant);
                                        activeCount--;
                                        selectedIndex = -1;
                                        selected = false;
                                        dragState = 0;
                                        return;
                                    }
                                    break;
                                case 2:
                                    if (gateSprites[selectedIndex].getAnimation() != 1 && gateSprites[selectedIndex].getAnimation() != 2) {
                                        if (gateSprites[selectedIndex].getAnimation() == 2) {
                                            activeMoveCount--;
                                            gateMarkers[selectedIndex].setAnimation(5);
                                        }
                                        gateSprites[selectedIndex].setAnimation(1);
                                        activeCount--;
                                        selectedIndex = -1;
                                        selected = false;
                                        dragState = 0;
                                        return;
                                    }
                                    break;
                                case 3:
                                    if (gateSprites[selectedIndex].getAnimation() != 1 && gateSprites[selectedIndex].getAnimation() != 0) {
                                        if (gateSprites[selectedIndex].getAnimation() == 0) {
                                            activeMoveCount--;
                                            gateMarkers[selectedIndex].setAnimation(5);
                                        }
                                        gateSprites[selectedIndex].setAnimation(1);
                                        activeCount--;
                                        selectedIndex = -1;
                                        selected = false;
                                        dragState = 0;
                                        return;
                                    }
                                    break;
                                case 4:
                                    if (gateSprites[selectedIndex].getAnimation() != 1 && gateSprites[selectedIndex].getAnimation() != 0) {
                                        if (gateSprites[selectedIndex].getAnimation() == 0) {
                                            activeMoveCount--;
                                            gateMarkers[selectedIndex].setAnimation(5);
                                        }
                                        gateSprites[selectedIndex].setAnimation(1);
                                        activeCount--;
                                        selectedIndex = -1;
                                        selected = false;
                                        dragState = 0;
                                        return;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        grabSprite.setAnimation(22);
                    }
                }
                // For variant 0, each finished cursor animation picks the next one. 0 leads to the
                // anchor-based grab and cursor animations. From idle 14, fire starts 0 if a gate
                // is locked and the grab is resting, and the drop key starts 12 and releases the
                // lock. Any other finished animation returns to 14 and clears the anchor and
                // selection.
                if (variant == 0) {
                    if (!cursorAnimating) {
                        switch (cursorSprite.getAnimation()) {
                            case 0:
                                grabSprite.setX(0);
                                grabSprite.setY(0);
                                grabSprite.setAnimation(16 + anchorIndex);
                                cursorSprite.setAnimation(2 + 2 * anchorIndex);
                                break;
                            case 14:
                                // Fire is consumed whether or not it starts animation 0, so one
                                // press acts only once.
                                if (fire) {
                                    if (grabSprite.getAnimation() == 22 && dragState == 1) {
                                        cursorSprite.setAnimation(0);
                                    }
                                    consumeKeys();
                                }
                                if (isDropKey()) {
                                    dragState = 0;
                                    selected = false;
                                    cursorSprite.setAnimation(12);
                                    consumeKeys();
                                }
                                break;
                            default:
                                cursorSprite.setAnimation(14);
                                anchorX = -1;
                                anchorY = -1;
                                anchorIndex = -1;
                                selectedIndex = -1;
                                selected = false;
                                dragState = 0;
                                break;
                        }
                    }
                } else if (!cursorAnimating) {
                    // Variant 1 follows the same cycle with cursor animations 1, 3 + 2 *
                    // anchorIndex, 15 and 13.
                    switch (cursorSprite.getAnimation()) {
                        case 1:
                            grabSprite.setX(0);
                            grabSprite.setY(0);
                            grabSprite.setAnimation(16 + anchorIndex);
                            cursorSprite.setAnimation(3 + 2 * anchorIndex);
                            break;
                        case 15:
                            if (fire) {
                                if (grabSprite.getAnimation() >= 22 && dragState == 1) {
                                    cursorSprite.setAnimation(1);
                                }
                                consumeKeys();
                            }
                            if (isDropKey()) {
                                dragState = 0;
                                selected = false;
                                cursorSprite.setAnimation(13);
                                consumeKeys();
                            }
                            break;
                        default:
                            cursorSprite.setAnimation(15);
                            anchorX = -1;
                            anchorY = -1;
                            anchorIndex = -1;
                            selectedIndex = -1;
                            selected = false;
                            dragState = 0;
                            break;
                    }
                }
                // Each gate has its own case, and every path in it ends in continue or return, so
                // control never falls through into the next gate's case.
                for (int i = 0; i < 5; i++) {
                    switch (i) {
                        case 0:
                            // When a marker finishes animation 3, the cursor's animation decides
                            // the outcome. In drop animation 12 + variant the marker plays 4,
                            // which paintGameplay draws above the cursor. Otherwise the trail
                            // effect appears 30 pixels right of the cursor frame's origin and
                            // damageCount grows. Both paths end at resting animation 5.
                            if (!markers[0]) {
                                if (gateMarkers[0].getAnimation() == 4) {
                                    gateMarkers[0].setAnimation(5);
                                } else if (gateMarkers[0].getAnimation() == 3) {
                                    if (cursorSprite.getAnimation() == 12 + variant) {
                                        gateMarkers[0].setAnimation(4);
                                    } else {
                                        trailSprite.setAnimation(21);
                                        trailSprite.setX(cursorSprite.getFrame().originX + 30);
                                        trailSprite.setY(cursorSprite.getFrame().originY);
                                        damageCount++;
                                        gateMarkers[0].setAnimation(5);
                                    }
                                }
                            }
                            // Gate 0 cycles 2 → 1 → 0 → 2. Moving from 2 to 1 counts as opening,
                            // and moving from 1 to 0 starts marker 3. When 0 ends, both counts
                            // drop, any lock on it is released, and the frame ends.
                            switch (gateSprites[i].getAnimation()) {
                                case 0:
                                    if (!blocks[i]) {
                                        activeMoveCount--;
                                        gateSprites[i].setAnimation(2);
                                        activeCount--;
                                        if (i == selectedIndex) {
                                            selectedIndex = -1;
                                            selected = false;
                                            dragState = 0;
                                        }
                                        return;
                                    }
                                    continue;
                                case 1:
                                    // The roll hits one value of randomRange(0, 4 * (12 -
                                    // speedLevel)): 1 in 45 at speedLevel 1 and 1 in 29 at 5. It
                                    // also needs no other gate moving and the marker at rest.
                                    if (!blocks[i] && randomRange(0, 4 * (12 - speedLevel)) == 2 * (12 - speedLevel) && activeMoveCount < 1 && gateMarkers[i].getAnimation() == 5) {
                                        gateSprites[i].setAnimation(0);
                                        gateMarkers[i].setAnimation(3);
                                        activeMoveCount++;
                                    }
                                    continue;
                                case 2:
                                    // Opening needs fewer open gates than speedLevel, and
                                    // uniqueRandom(0, 4) must name this gate. That call is reached
                                    // only when the earlier conditions hold.
                                    if (activeCount < speedLevel && !blocks[i] && i == uniqueRandom(0, 4)) {
                                        gateSprites[i].setAnimation(1);
                                        activeCount++;
                                    }
                                    continue;
                                default:
                                    continue;
                            }
                        // Gate 1's marker uses 7 - variant, 9 - variant and 10 instead of 3, 4 and
                        // 5. Its gate cycle depends on variant: 5 → 3 → 1 → 5 for variant 0 and 4
                        // → 2 → 0 → 4 for variant 1.
                        case 1:
                            if (!markers[1]) {
                                if (gateMarkers[1].getAnimation() == 9 - variant) {
                                    gateMarkers[1].setAnimation(10);
                                } else if (gateMarkers[1].getAnimation() == 7 - variant) {
                                    if (cursorSprite.getAnimation() == 12 + variant) {
                                        gateMarkers[1].setAnimation(9 - variant);
                                    } else {
                                        trailSprite.setAnimation(21);
                                        trailSprite.setX(cursorSprite.getFrame().originX + 30);
                                        trailSprite.setY(cursorSprite.getFrame().originY);
                                        damageCount++;
                                        gateMarkers[1].setAnimation(10);
                                    }
                                }
                            }
                            // For variant 0, every path of this switch ends in continue or return,
                            // so the switch below handles only variant 1.
                            if (variant == 0) {
                                switch (gateSprites[i].getAnimation()) {
                                    case 1:
                                        if (!blocks[i]) {
                                            activeMoveCount--;
                                            gateSprites[i].setAnimation(5);
                                            activeCount--;
                                            if (i == selectedIndex) {
                                                selectedIndex = -1;
                                                selected = false;
                                                dragState = 0;
                                            }
                                            return;
                                        }
                                        continue;
                                    case 3:
                                        if (!blocks[i] && randomRange(0, 4 * (12 - speedLevel)) == 2 * (12 - speedLevel) && activeMoveCount < 1
                                                && gateMarkers[i].getAnimation() == 10) {
                                            gateSprites[i].setAnimation(1);
                                            gateMarkers[i].setAnimation(7);
                                            activeMoveCount++;
                                        }
                                        continue;
                                    case 5:
                                        if (activeCount < speedLevel && !blocks[i] && i == uniqueRandom(0, 4)) {
                                            gateSprites[i].setAnimation(3);
                                            activeCount++;
                                        }
                                        continue;
                                    default:
                                        continue;
                                }
                            }
                            // Variant 1 cycle for gate 1, with marker 6 at the moving step and the
                            // same 1-in-4 * (12 - speedLevel) + 1 roll.
                            switch (gateSprites[i].getAnimation()) {
                                case 0:
                                    if (!blocks[i]) {
                                        activeMoveCount--;
                                        gateSprites[i].setAnimation(4);
                                        activeCount--;
                                        if (i == selectedIndex) {
                                            selectedIndex = -1;
                                            selected = false;
                                            dragState = 0;
                                        }
                                        return;
                                    }
                                    continue;
                                case 2:
                                    if (!blocks[i] && randomRange(0, 4 * (12 - speedLevel)) == 2 * (12 - speedLevel) && activeMoveCount < 1
                                            && gateMarkers[i].getAnimation() == 10) {
                                        gateSprites[i].setAnimation(0);
                                        gateMarkers[i].setAnimation(6);
                                        activeMoveCount++;
                                    }
                                    continue;
                                case 4:
                                    if (activeCount < speedLevel && !blocks[i] && i == uniqueRandom(0, 4)) {
                                        gateSprites[i].setAnimation(2);
                                        activeCount++;
                                    }
                                    continue;
                                default:
                                    continue;
                            }
                        // Gate 2 cycles 1 → 0 → 2 → 1. Its roll covers 10 * (12 - speedLevel) + 1
                        // values, which is 111 at speedLevel 1, so it starts moving less often
                        // than gate 0.
                        case 2:
                            if (!markers[2]) {
                                if (gateMarkers[2].getAnimation() == 4) {
                                    gateMarkers[2].setAnimation(5);
                                } else if (gateMarkers[2].getAnimation() == 3) {
                                    if (cursorSprite.getAnimation() == 12 + variant) {
                                        gateMarkers[2].setAnimation(4);
                                    } else {
                                        trailSprite.setAnimation(21);
                                        trailSprite.setX(cursorSprite.getFrame().originX + 30);
                                        trailSprite.setY(cursorSprite.getFrame().originY);
                                        damageCount++;
                                        gateMarkers[2].setAnimation(5);
                                    }
                                }
                            }
                            // For gate 2, state 0 is the opened state waiting for the roll, and
                            // state 2 is the moving one.
                            switch (gateSprites[i].getAnimation()) {
                                case 0:
                                    if (!blocks[i] && randomRange(0, 10 * (12 - speedLevel)) == 5 * (12 - speedLevel) && activeMoveCount < 1
                                            && gateMarkers[i].getAnimation() == 5) {
                                        gateSprites[i].setAnimation(2);
                                        gateMarkers[i].setAnimation(3);
                                        activeMoveCount++;
                                    }
                                    continue;
                                case 1:
                                    if (activeCount < speedLevel && !blocks[i] && i == uniqueRandom(0, 4)) {
                                        gateSprites[i].setAnimation(0);
                                        activeCount++;
                                    }
                                    continue;
                                case 2:
                                    if (!blocks[i]) {
                                        activeMoveCount--;
                                        gateSprites[i].setAnimation(1);
                                        activeCount--;
                                        if (i == selectedIndex) {
                                            selectedIndex = -1;
                                            selected = false;
                                            dragState = 0;
                                        }
                                        return;
                                    }
                                    continue;
                                default:
                                    continue;
                            }
                        // Gate 3 cycles 1 → 2 → 0 → 1. Its roll covers 9 * (12 - speedLevel) + 1
                        // values.
                        case 3:
                            if (!markers[3]) {
                                if (gateMarkers[3].getAnimation() == 4) {
                                    gateMarkers[3].setAnimation(5);
                                } else if (gateMarkers[3].getAnimation() == 3) {
                                    if (cursorSprite.getAnimation() == 12 + variant) {
                                        gateMarkers[3].setAnimation(4);
                                    } else {
                                        trailSprite.setAnimation(21);
                                        trailSprite.setX(cursorSprite.getFrame().originX + 30);
                                        trailSprite.setY(cursorSprite.getFrame().originY);
                                        damageCount++;
                                        gateMarkers[3].setAnimation(5);
                                    }
                                }
                            }
                            // For gate 3, state 2 waits for the roll and state 0 is the moving
                            // one.
                            switch (gateSprites[i].getAnimation()) {
                                case 0:
                                    if (!blocks[i]) {
                                        activeMoveCount--;
                                        gateSprites[i].setAnimation(1);
                                        activeCount--;
                                        if (i == selectedIndex) {
                                            selectedIndex = -1;
                                            selected = false;
                                            dragState = 0;
                                        }
                                        return;
                                    }
                                    continue;
                                case 1:
                                    if (activeCount < speedLevel && !blocks[i] && i == uniqueRandom(0, 4)) {
                                        gateSprites[i].setAnimation(2);
                                        activeCount++;
                                    }
                                    continue;
                                case 2:
                                    if (!blocks[i] && randomRange(0, 9 * (12 - speedLevel)) == 4 * (12 - speedLevel) && activeMoveCount < 1 && gateMarkers[i].getAnimation() == 5) {
                                        gateSprites[i].setAnimation(0);
                                        gateMarkers[i].setAnimation(3);
                                        activeMoveCount++;
                                    }
                                    continue;
                                default:
                                    continue;
                            }
                        // Gate 4 follows gate 3's cycle, with a roll over 8 * (12 - speedLevel) +
                        // 1 values.
                        case 4:
                            if (!markers[4]) {
                                if (gateMarkers[4].getAnimation() == 4) {
                                    gateMarkers[4].setAnimation(5);
                                } else if (gateMarkers[4].getAnimation() == 3) {
                                    if (cursorSprite.getAnimation() == 12 + variant) {
                                        gateMarkers[4].setAnimation(4);
                                    } else {
                                        trailSprite.setAnimation(21);
                                        trailSprite.setX(cursorSprite.getFrame().originX + 30);
                                        trailSprite.setY(cursorSprite.getFrame().originY);
                                        damageCount++;
                                        gateMarkers[4].setAnimation(5);
                                    }
                                }
                            }
                            // Same handling as gate 3: state 0 ends the move and releases any lock
                            // on this gate.
                            switch (gateSprites[i].getAnimation()) {
                                case 0:
                                    if (!blocks[i]) {
                                        activeMoveCount--;
                                        gateSprites[i].setAnimation(1);
                                        activeCount--;
                                        if (i == selectedIndex) {
                                            selectedIndex = -1;
                                            selected = false;
                                            dragState = 0;
                                        }
                                        return;
                                    }
                                    continue;
                                case 1:
                                    if (activeCount < speedLevel && !blocks[i] && i == uniqueRandom(0, 4)) {
                                        gateSprites[i].setAnimation(2);
                                        activeCount++;
                                    }
                                    continue;
                                case 2:
                                    if (!blocks[i] && randomRange(0, 8 * (12 - speedLevel)) == 4 * (12 - speedLevel) && activeMoveCount < 1 && gateMarkers[i].getAnimation() == 5) {
                                        gateSprites[i].setAnimation(0);
                                        gateMarkers[i].setAnimation(3);
                                        activeMoveCount++;
                                    }
                                    continue;
                                default:
                                    continue;
                            }
                        default:
                            break;
                    }
                }

                // While the cursor plays its drop animation 12 + variant, no gate can be selected.
                if (cursorSprite.getAnimation() == 12 + variant) {
                    selectedIndex = -1;
                    selected = false;
                    dragState = 0;
                    return;
                }

                // Select the gate under the selector.
                for (int j = 4; j >= 0; j--) {
                    // Gates are scanned from 4 down to 0, each through two passes. The selector
                    // locks onto the first gate whose hit rectangles overlap it.
                    selectorRect.setBounds(selectorX, selectorY, selectorWidth, selectorHeight);
                    int passes = 2;
                    for (int cnt = 0; cnt < passes; cnt++) {
                        // getAllHitRects refills the shared hitRects array and returns how many
                        // rectangles it wrote. A gate reporting none while selected loses the
                        // lock.
                        int rectCount = gateSprites[j].getAllHitRects(hitRects);
                        if (rectCount != 0) {
                            for (int i = 0; i < rectCount; i++) {
                                HitRect hit = hitRects[i];
                                lastX = hitRects[passes - 1].x;
                                lastY = hitRects[passes - 1].y;
                                if (hit.intersects(selectorRect)) {
                                    // Overlapping the gate that is already locked ends the frame
                                    // without changes.
                                    if (selected && selectedIndex == j) {
                                        return;
                                    }
                                    selectedIndex = -1;
                                    selected = false;
                                    dragState = 0;
                                    if (!selected) {
                                        // On a new lock, the selector is recentred on hitRects[1]
                                        // of that gate. A rectangle at x 100 and width 40 with a
                                        // 32-pixel selector gives x 104. The selector then records
                                        // the anchor and consumes the keys.
                                        selectorX = hitRects[passes - 1].x + hitRects[passes - 1].width / 2 - selectorWidth / 2;
                                        selectorY = hitRects[passes - 1].y + hitRects[passes - 1].height / 2 - selectorHeight / 2;
                                        selectorRect.setBounds(selectorX, selectorY, selectorWidth, selectorHeight);
                                        selected = true;
                                        dragState = 1;
                                        selectedIndex = j;
                                        anchorX = selectorX;
                                        anchorY = selectorY;
                                        anchorIndex = selectedIndex;
                                        consumeKeys();
                                    }
                                }
                            }
                        } else if (j == selectedIndex) {
                            selectedIndex = -1;
                            selected = false;
                            dragState = 0;
                        }
                    }
                }
                break;
            }
            System.out.println(" in else ");
            // Running out of time loses the gate game. A win needs 40 escapes first, which
            // paintGameplay checks.
            timeLeft = 0;
            freeLevel();
            gameState = STATE_GATE_LOST;
            setupState();
            setFrameTime(100);
            setMaxFrameTime(1000);
            return;
        default:
            break;
        }
    }

    /** Loads the resources of the current game mode. */
    public void loadLevel() {
        // Only loadStep 2 loads anything. Each mode's branch also resets its intro: title at -75,
        // fadeTimer 0, paused and titleShowing set, and message 42, 43 or 44.
        switch (gameMode) {

            // Catch Game.
            case 0:
                switch (loadStep) {
                    case 2:
                        //Show title
                        introY = -75;
                        fadeTimer = 0;
                        // resetCatchGame clears paused, so the flags that follow set it again for
                        // the intro.
                        resetCatchGame();
                        messageIndex = 42;
                        paused = true;
                        titleShowing = true;
                        goImage = Assets.getImage(5126);

                        // Stage images survive retries until freeLevel clears them at the end of a
                        // round.
                        if (stageBackground == null) {
                            stageBackground = Assets.getImage(1047);
                        }
                        if (progressBarImage == null) {
                            progressBarImage = Assets.getImage(1048);
                        }
                        if (titleImage == null) {
                            titleImage = Assets.getImage(2063);
                        }

                        //select character
                        if (variant == 0) {
                            // The chosen character's frames become the player sprite. Either
                            // character starts facing right in animation 1 at 10, 232.
                            Frame[] f = Assets.loadFrames(20482);
                            FrameSet sfs = Assets.loadFrameSet(20480);
                            sfs.setFrames(f);
                            player = new Sprite();
                            player.setFrameSet(sfs);
                            player.setAnimation(1);
                            player.setX(10);
                            player.setY(232);
                        }
                        else
                        {
                            Frame[] f = Assets.loadFrames(20483);
                            FrameSet sfs = Assets.loadFrameSet(20481);
                            sfs.setFrames(f);
                            player = new Sprite();
                            player.setFrameSet(sfs);
                            player.setAnimation(1);
                            player.setX(10);
                            player.setY(232);
                        }
                        //hand sprite
                        Frame[] f = Assets.loadFrames(29697);
                        FrameSet sfs = Assets.loadFrameSet(29696);
                        sfs.setFrames(f);
                        handSprite = new Sprite();
                        handSprite.setFrameSet(sfs);
                        handSprite.setAnimation(0);
                        handSprite.setX(10);
                        handSprite.setY(20);

                        // Frames are loaded separately and attached to their frame set before the
                        // set is handed to a sprite. The effect, bonus and goal sprites below
                        // follow the same pattern.
                        countdownImage = Assets.getImage(5128);

                        // Coin effect
                        Frame[] f2 = Assets.loadFrames(4097);
                        FrameSet sfs2 = Assets.loadFrameSet(4096);
                        sfs2.setFrames(f2);
                        effectSprite = new Sprite();
                        effectSprite.setFrameSet(sfs2);
                        effectSprite.setAnimation(0);
                        effectSprite.setX(0);
                        effectSprite.setY(0);

                        //bonus effect
                        Frame[] f3 = Assets.loadFrames(26625);
                        FrameSet sfs3 = Assets.loadFrameSet(26624);
                        sfs3.setFrames(f3);
                        bonusSprite = new Sprite();
                        bonusSprite.setFrameSet(sfs3);
                        bonusSprite.setAnimation(0);
                        bonusSprite.setX(10);
                        bonusSprite.setY(20);

                        //goal sprite coindrop
                        Frame[] f4 = Assets.loadFrames(28673);
                        FrameSet sfs4 = Assets.loadFrameSet(28672);
                        sfs4.setFrames(f4);
                        goalSprite = new Sprite();
                        goalSprite.setFrameSet(sfs4);
                        goalSprite.setAnimation(0);
                        goalSprite.setX(0);
                        goalSprite.setY(0);

                        //left walker
                        Frame[] f5 = Assets.loadFrames(2050);
                        FrameSet sfs5 = Assets.loadFrameSet(2048);
                        sfs5.setFrames(f5);
                        leftWalker = new Sprite();
                        leftWalker.setFrameSet(sfs5);
                        leftWalker.setAnimation(1);
                        // Walkers start off screen in waiting animation 1, so they enter only
                        // after walkTimer exceeds spawnDelay.
                        leftWalker.setX(-50);
                        leftWalker.setY(52);

                        //right walker
                        Frame[] f6 = Assets.loadFrames(2051);
                        FrameSet sfs6 = Assets.loadFrameSet(2049);
                        sfs6.setFrames(f6);
                        rightWalker = new Sprite();
                        rightWalker.setFrameSet(sfs6);
                        rightWalker.setAnimation(1);
                        // The right walker starts at x 250, past 240, so its first entry is always
                        // walking left.
                        rightWalker.setX(250);
                        rightWalker.setY(46);
                        //font
                        timerFont = Font.create(Assets.loadFrames(1024));
                        break;

                    default:
                        break;
                }
                break;
            // Lane game.
            case 1:
                switch (loadStep) {
                    case 2:
                        if (titleImage == null) {
                            titleImage = Assets.getImage(2063);
                        }
                        // These are loaded every time, unlike titleImage, which is loaded only
                        // when missing.
                        goImage = Assets.getImage(5126);
                        countdownImage = Assets.getImage(5128);

                        introY = -75;
                        fadeTimer = 0;
                        messageIndex = 43;
                        paused = true;
                        titleShowing = true;

                        timerFont = Font.create(Assets.loadFrames(1024));
                        Frame[] f7 = Assets.loadFrames(5125);
                        laneBackground = Assets.loadFrameSet(5122);
                        laneBackground.setFrames(f7);

                        Frame[] f8 = Assets.loadFrames(5124);
                        FrameSet sfs8 = Assets.loadFrameSet(5121);
                        sfs8.setFrames(f8);
                        // setupState gives the lane player its animation and position when
                        // gameplay starts.
                        playerSprite = new Sprite();
                        playerSprite.setFrameSet(sfs8);

                        Frame[] f9 = Assets.loadFrames(5123);
                        barSprites = Assets.loadFrameSet(5120);
                        barSprites.setFrames(f9);

                        buttonIcons = Assets.getImage(2059);

                        // timer background
                        timerBackground = Assets.getImage(2064);
                        break;

                    default:
                        break;
                }
                break;
            // Gate game.
            case 2:
                switch (loadStep) {
                    case 2:
                        if (titleImage == null) {
                            titleImage = Assets.getImage(2063);
                        }
                        goImage = Assets.getImage(5126);
                        countdownImage = Assets.getImage(5128);

                        introY = -75;
                        fadeTimer = 0;
                        messageIndex = 44;
                        paused = true;
                        titleShowing = true;

                        timerFont = Font.create(Assets.loadFrames(1024));

                        // The selector image holds two rows, which setupState uses to size
                        // selectorWidth and selectorHeight.
                        selectorImage = Assets.getImage(6160);

                        Frame[] f10 = Assets.loadFrames(6152);
                        backdropSprites = Assets.loadFrameSet(6144);
                        backdropSprites.setFrames(f10);

                        Frame[] f11 = Assets.loadFrames(6153);
                        meterSprites = Assets.loadFrameSet(6145);
                        meterSprites.setFrames(f11);

                        Frame[] f12 = Assets.loadFrames(6158);
                        FrameSet sfs12 = Assets.loadFrameSet(6150);
                        sfs12.setFrames(f12);

                        // The cursor, grab and trail sprites share one frame set and differ only
                        // in the animations they play.
                        cursorSprite = new Sprite();
                        cursorSprite.setFrameSet(sfs12);
                        grabSprite = new Sprite();
                        grabSprite.setFrameSet(sfs12);
                        trailSprite = new Sprite();
                        trailSprite.setFrameSet(sfs12);

                        // Each gate sprite shares its frame set with its marker sprite at the same
                        // index.
                        gateSprites = new Sprite[5];
                        gateMarkers = new Sprite[5];

                        Frame[] f13 = Assets.loadFrames(6157);
                        FrameSet sfs13 = Assets.loadFrameSet(6149);
                        sfs13.setFrames(f13);
                        gateSprites[0] = new Sprite();
                        gateSprites[0].setFrameSet(sfs13);
                        gateMarkers[0] = new Sprite();
                        gateMarkers[0].setFrameSet(sfs13);

                        Frame[] f14 = Assets.loadFrames(6159);
                        FrameSet sfs14 = Assets.loadFrameSet(6151);
                        sfs14.setFrames(f14);
                        gateSprites[1] = new Sprite();
                        gateSprites[1].setFrameSet(sfs14);
                        gateMarkers[1] = new Sprite();
                        gateMarkers[1].setFrameSet(sfs14);

                        Frame[] f15 = Assets.loadFrames(6154);
                        FrameSet sfs15 = Assets.loadFrameSet(6146);
                        sfs15.setFrames(f15);
                        gateSprites[2] = new Sprite();
                        gateSprites[2].setFrameSet(sfs15);
                        gateMarkers[2] = new Sprite();
                        gateMarkers[2].setFrameSet(sfs15);

                        Frame[] f16 = Assets.loadFrames(6155);
                        FrameSet sfs16 = Assets.loadFrameSet(6147);
                        sfs16.setFrames(f16);
                        gateSprites[3] = new Sprite();
                        gateSprites[3].setFrameSet(sfs16);
                        gateMarkers[3] = new Sprite();
                        gateMarkers[3].setFrameSet(sfs16);

                        Frame[] f17 = Assets.loadFrames(6156);
                        FrameSet sfs17 = Assets.loadFrameSet(6148);
                        sfs17.setFrames(f17);
                        gateSprites[4] = new Sprite();
                        gateSprites[4].setFrameSet(sfs17);
                        gateMarkers[4] = new Sprite();
                        gateMarkers[4].setFrameSet(sfs17);
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }

        // Incremented on every call, whether anything loaded or not.
        loadStep++;

        // Free the system's memory.
        Assets.freeMemory();
    }

    /**
     * Free the images of the menu screens.
     */
    public void freeMenuImages() {
        // frameImage is not cleared here. The painters reload the other images the next time they
        // need them.
        groundImage = null;
        skyImage = null;
        bottomImage = null;
        midImage = null;
        panelImage = null;
        panelCornerImage = null;
        menuBackImage = null;
        titleBackImage = null;
        titleLogoImage = null;
        characterImageB = null;
        characterImageA = null;
    }

    /**
     * This method draws the menu background.
     */
    public final void paintMenuBackground(Graphics g) {
        // Each image is loaded the first time it is needed after being cleared, so screens can
        // release them freely.
        if (groundImage == null) {
            groundImage = Assets.getImage(1046);
        }
        if (skyImage == null) {
            skyImage = Assets.getImage(1041);
        }
        if (bottomImage == null) {
            bottomImage = Assets.getImage(1040);
        }
        if (frameImage == null) {
            frameImage = Assets.getImage(1039);
        }
        if (midImage == null) {
            midImage = Assets.getImage(1050);
        }
        if (panelImage == null) {
            panelImage = Assets.getImage(1026);
        }
        if (panelCornerImage == null) {
            panelCornerImage = Assets.getImage(1043);
        }

        g.setColor(0xDCD6C5);
        g.fillRect(0, 0, 240, 320);
        // The main menu and the character screens replace the middle strip with frameImage, at y
        // 125 for the character menu and 91 otherwise.
        if (gameState != STATE_MAIN_MENU && gameState != STATE_CHARACTER_MENU && gameState != STATE_CHARACTER_INFO) {
            g.drawImage(skyImage, 0, 0, 20);
            g.drawImage(midImage, 0, 46, 20);
            g.drawImage(groundImage, 0, 200, 20);
            g.drawImage(bottomImage, 0, 296, 20);
        } else {
            g.drawImage(skyImage, 0, 0, 20);
            if (gameState == STATE_CHARACTER_MENU) {
                g.drawImage(frameImage, 0, 125, 20);
            }
            else {
                g.drawImage(frameImage, 0, 91, 20);
            }
            g.drawImage(groundImage, 0, 200, 20);
            g.drawImage(bottomImage, 0, 296, 20);
        }
    }

    /** Draw the splash screens over a white background. */
    public void paintSplash(Graphics graphics) {
        // Draw the solid background.
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, 240, 320);
        // Anchor 17 is Graphics.TOP | Graphics.HCENTER for drawImage.
        graphics.drawImage(introImage, 120 - introImage.getWidth() / 20, 160 -
                introImage.getHeight() / 2, 17);
        // The timer is incremented twice per call. The logo replaces the intro picture from the
        // 16th frame, and after the 31st frame both images are released and the sound question
        // follows.
        splashTimer++;
        if (splashTimer > 30) {
            // Draw the solid background.
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, 240, 320);
            graphics.drawImage(logoImage, 120 - logoImage.getWidth() / 20, 160 - logoImage.getHeight() / 2, 17);
        }

        splashTimer++;
        if (splashTimer > 60) {
            logoImage = null;
            introImage = null;
            splashTimer = 0;
            gameState = STATE_SOUND_QUESTION;
            setupState();
        }
    }

    /** Draw the text screens. */
    public void paintTextScreen(Graphics graphics)
    {
        // Draw the menu background image.
        paintMenuBackground(graphics);
        if (titleIndex != -1) {
            // Strings 0 and 1 (the sound and exit questions) wrap at 75 pixels in the bold
            // font. Other titles wrap at 240 pixels in the title font.
            if (titleIndex != 0 && titleIndex != 1) {
                paintWrappedText(graphics, stringTable.get(titleIndex), 240, 120, textY, 17, 4);
            }
            else {
                paintWrappedText(graphics, stringTable.get(titleIndex), 75, 120, textY, 17, 3);
            }
        }

        switch (gameState)
        {
            // menuTextIndex records which string the help, about and credits screens scroll.
            case STATE_HELP_MENU:
                menuTextIndex = 36;
                paintScrollText(graphics, 36, 95, 120, 96);
                break;

            case STATE_ABOUT:
                menuTextIndex = 35;
                paintScrollText(graphics, 35, 95, 120, 96);
                break;

            case STATE_CREDITS:
                menuTextIndex = 34;
                paintScrollText(graphics, 34, 95, 120, 96);
                break;

            default:
                break;
        }

        paintSoftKeys(graphics);
    }

    //pause menu
    public void paintPauseMenu(Graphics graphics) {
        if (panelImage == null) {
            panelImage = Assets.getImage(1026);
        }
        if (panelCornerImage == null) {
            panelCornerImage = Assets.getImage(1043);
        }

        graphics.setColor(0xDCD6C5);
        // The pause panel is drawn over whatever is already on screen, with the two halves of
        // panelImage at its sides.
        graphics.fillRoundRect(34, 49, 177, 106, 10, 10);
        drawClipped(graphics, 185, 88, panelImage, 17, 0, 17, 29);
        drawClipped(graphics, 35, 88, panelImage, 0, 0, 17, 29);
        drawText(graphics, "PAUSE", 120, menuTextY - 40, 17, fontIndex);
        // Only the selected item of strings 26 and 27 is drawn. Item 27 is the sound toggle and
        // gets the on or off label.
        if (menuFirstIndex + menuSelection == 27) {
            drawText(graphics, stringTable.get(menuFirstIndex + menuSelection) + " "
                        + stringTable.get(soundOn ? STR_ON : STR_OFF),
                        120, menuTextY, 17, fontIndex);
        }
        else {
            drawText(graphics, stringTable.get(menuFirstIndex + menuSelection), 120,
                    menuTextY, 17, fontIndex);
        }
        // Item 26 resumes play without calling setupState, so the level and its counters stay as
        // they were. Item 27 flips soundOn and clears the pending flag.
        if (actionPending) {
            switch (menuSelection + 26) {
                // Resume the game.
                case 26:
                    // gameState is changed before playSound because playSound does nothing while
                    // in the pause menu.
                    gameState = STATE_GAMEPLAY;
                    leftSoftKey = -1;
                    rightSoftKey = 5;
                    switch (gameMode) {
                        case 0:
                            playSound(8);
                            break;
                        case 1:
                            playSound(6);
                            break;
                        case 2:
                            playSound(7);
                            break;
                        default:
                            break;
                    }
                    break;
                case 27:
                    soundOn = !soundOn;
                    actionPending = false;
                    break;
                default:
                    break;
            }
        }
        // The bottom bar with Ok and Menu labels is drawn directly, not through paintSoftKeys.
        graphics.setColor(0x660066);
        graphics.fillRoundRect(2, 300, 238, 40, 10, 10);
        drawText(graphics, "Ok", 5, 305, 20, 1);
        drawText(graphics, "Menu", 205, 305, 20, 1);
    }

    /** Draw the Main menu method. */
    public void paintMainMenu(Graphics graphics) {
        if (panelImage == null) {
            panelImage = Assets.getImage(1026);
        }
        if (panelCornerImage == null) {
            panelCornerImage = Assets.getImage(1043);
        }
        paintMenuBackground(graphics);
        drawClipped(graphics, 185, 88, panelImage,
                17, 0, 17, 29);
        drawClipped(graphics, 35, 88, panelImage,
                0, 0, 17, 29);

        // Only the selected item of strings 14 to 19 is drawn. Item 15 is the sound toggle and
        // gets the on or off label.
        fontIndex = 3;
        if (menuFirstIndex + menuSelection == 15) {
            drawText(graphics, stringTable.get(menuFirstIndex + menuSelection) + " "
                        + stringTable.get(soundOn ? STR_ON : STR_OFF),
                        120, menuTextY, 17, fontIndex);
        }
        else {
            drawText(graphics, stringTable.get(menuFirstIndex + menuSelection), 120,
                    menuTextY, 17, fontIndex);
        }
        if (actionPending) {
            if (gameState == STATE_PAUSE_MENU) {
                fontIndex = 3;
                if (menuFirstIndex + menuSelection == 27) {
                    drawText(graphics, stringTable.get(menuFirstIndex + menuSelection) + " "
                                + stringTable.get(soundOn ? STR_ON : STR_OFF),
                                120, menuTextY, 17, fontIndex);
                }
                else {
                    drawText(graphics, stringTable.get(menuFirstIndex + menuSelection), 120,
                            menuTextY, 17, fontIndex);
                }
            }
            else if (gameState == STATE_MAIN_MENU) {
                fontIndex = 3;
                if (menuFirstIndex + menuSelection == 15) {
                    drawText(graphics, stringTable.get(menuFirstIndex + menuSelection) + " "
                                + stringTable.get(soundOn ? STR_ON : STR_OFF),
                                120, menuTextY, 17, fontIndex);
                }
                else {
                    drawText(graphics, stringTable.get(menuFirstIndex + menuSelection), 120,
                            menuTextY, 17, fontIndex);
                }
            }
            // menuSelection + 14 is the string index of the chosen item: 14 opens help, 15 toggles
            // sound, 16 high scores, 17 credits, 18 about and 19 the exit question.
            switch (menuSelection + 14) {
                case 14:
                    gameState = STATE_HELP_MENU;
                    setupState();
                    break;

                case 15:
                    soundOn = !soundOn;
                    actionPending = false;
                    break;

                case 16:
                    gameState = STATE_HIGHSCORES;
                    setupState();
                    break;

                case 17:
                    gameState = STATE_CREDITS;
                    setupState();
                    break;

                case 18:
                    gameState = STATE_ABOUT;
                    setupState();
                    break;

                case 19:
                    gameState = STATE_EXIT_QUESTION;
                    setupState();
                    break;

                default:
                    break;
            }
        }
        paintSoftKeys(graphics);
    }

    /** Draw the game select menu method. Draw the screen with the three games included as menu options.*/
    public void paintGameSelect(Graphics graphics) {
        paintMenuBackground(graphics);
        if (menuBackImage == null) {
            menuBackImage = Assets.getImage(1031);
        }
        graphics.drawImage(menuBackImage, 82, 79, 20);
        drawClipped(graphics, 180, 93, panelImage,
                17, 0, 17, 29);
        drawClipped(graphics, 44, 93, panelImage,
                0, 0, 17, 29);

        int font = 4;
        // Only the selected game is drawn, with its title string taken from levelIds.
        if (levelCount > 0) {
            for (int i = 0; i < levelCount; i++) {
                if (i == menuSelection) {
                    drawText(graphics, stringTable.get(levelIds[menuSelection]), 120,
                            menuTextY, 17, font);
                    switch (menuSelection)
                    {
                        case 0:
                            characterX = 95;
                            characterY = 81;
                            graphics.drawImage(characterImages[i], characterX, characterY, 20);
                            paintScrollText(graphics, 39, 140, 175, 95);
                            break;
                        case 1:
                            characterX = 86;
                            characterY = 84;
                            graphics.drawImage(characterImages[i], characterX, characterY, 20);
                            // Games 1 and 2 show the lock while unlockedLevels is below 2 and 3.
                            // handleInput refuses to start a game with the same rule.
                            if (unlockedLevels < 2) {
                                graphics.drawImage(lockImage, lockX, lockY, 20);
                            }
                            paintScrollText(graphics, 40, 140, 175, 95);
                            break;
                        case 2:
                            characterX = 94;
                            characterY = 94;
                            graphics.drawImage(characterImages[i], characterX, characterY, 20);
                            if (unlockedLevels < 3) {
                                graphics.drawImage(lockImage, lockX, lockY, 20);
                            }
                            paintScrollText(graphics, 41, 140, 175, 95);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        else {
            drawText(graphics, "NO GAMES INCLUDED", 120, 160, 17, 1);
        }
        paintSoftKeys(graphics);
    }

    /** Draw the information of the games play mode */
    public void paintModeInfo(Graphics graphics) {
        // Shows the background that paintLoading loaded for the chosen mode.
        if (gameMode == 0) {
            graphics.drawImage(modeBackgroundA, 0, 0, 20);
        }
        else if (gameMode == 1) {
            graphics.drawImage(modeBackgroundB, 0, 0, 20);
        }
        else if (gameMode == 2) {
            graphics.drawImage(modeBackgroundC, 0, 0, 20);
        }
        paintSoftKeys(graphics);
    }

    /** Draw the title screen. */
    public void paintTitle(Graphics graphics) {
        // Loads lazily like paintMenuBackground. handleInput clears these images when leaving the
        // title screen.
        if (titleBackImage == null) {
            titleBackImage = Assets.getImage(1049);
        }
        if (titleLogoImage == null) {
            titleLogoImage = Assets.getImage(1029);
        }
        if (groundImage == null) {
            groundImage = Assets.getImage(1046);
        }
        if (bottomImage == null) {
            bottomImage = Assets.getImage(1040);
        }
        graphics.setColor(0xDCD6C5);
        graphics.fillRect(0, 0, 240, 320);
        graphics.drawImage(titleBackImage, 60, 24, 20);
        graphics.drawImage(titleLogoImage, 38, 42, 20);
        graphics.drawImage(groundImage, 0, 90, 20);
        graphics.drawImage(bottomImage, 0, 296, 20);
        paintSoftKeys(graphics);
    }

    /** Draw the character selection menu.*/
    public void paintCharacterMenu(Graphics g) {
        paintMenuBackground(g);
        drawClipped(g, 170, 125, panelImage,
                17, 0, 17, 29);
        drawClipped(g, 43, 125, panelImage,
                0, 0, 17, 29);

        paintWrappedText(g, "SELECT CHARACTER", 120, 120, textY - 45, 17, 3);

        // After select, the name is drawn a second time for five frames while confirmTicks counts
        // up. The screen then moves to character information.
        drawText(g, stringTable.get(menuFirstIndex + menuSelection), 120, textY, 17, 3);
        if (confirmPending && confirmTicks < 5) {
            drawText(g, stringTable.get(menuFirstIndex + menuSelection), 120,
                    textY, 17, 3);
            confirmTicks++;
        }
        if (confirmTicks >= 5) {
            gameState = STATE_CHARACTER_INFO;
            setupState();
        }
        paintSoftKeys(g);
    }

    /** Draw the information of the selected character.*/
    public void paintCharacterInfo(Graphics g) {
        g.setColor(0xDCD6C5);
        g.fillRect(0, 0, 240, 320);
        if (characterImageB == null) {
            characterImageB = Assets.getImage(1035);
        }
        if (characterImageA == null) {
            characterImageA = Assets.getImage(1033);
        }

        // skyImage and midImage are not loaded here. They are already loaded from
        // paintMenuBackground on the character menu, which always comes first.
        g.drawImage(skyImage, 0, 0, 20);
        g.drawImage(midImage, 0, 46, 20);
        g.drawImage(midImage, 0, 86, 20);

        paintWrappedText(g, stringTable.get(titleIndex), 240, 120, textY, 17, 4);

        // The first character's picture is on the left with string 37, and the second's is on the
        // right with string 38.
        if (variant == 0) {
            g.drawImage(characterImageA, 0, 87, 20);
            paintScrollText(g, 37, 90, 100, 190);
        }
        else if (variant == 1) {
            g.drawImage(characterImageB, 150, 87, 20);
            paintScrollText(g, 38, 90, 100, 190);
        }
        g.drawImage(bottomImage, 0, 296, 20);
        paintSoftKeys(g);
    }

    /** Draw the Score menu method. */
    public void paintHighscores(Graphics g) {
        paintMenuBackground(g);
        // One row per best score, 40 pixels apart. Game names are drawn at y 90, 130 and 170, with
        // each score 15 pixels lower, so levelIds needs at least as many entries as bestScores.
        for (int i = 0; i < bestScores.length; i++) {
            drawText(g, "" + bestScores[i], 120, 95 + i * 40 + 10, 17, 5);
            drawText(g, "" + stringTable.get(levelIds[i]), 120, 80 + i * 40 + 10, 17, 4);
        }
        if (titleIndex != -1) {
            drawText(g, stringTable.get(titleIndex),
                    120, textY + 10, 17, 4);
        }
        paintSoftKeys(g);
    }

    /** Draw the Name entering method. */
    public void paintNameEntry(Graphics g) {
        blinkTicks++;
        // The box is sized to the text WWWW, and the name stays four characters because nameBuffer
        // always has four.
        int nameWidth = fontRegular.stringWidth("WWWW");
        int nameTextHeight = fontRegular.stringHeight("WWWW");
        paintMenuBackground(g);
        drawText(g, playerName, 120 - nameWidth / 2, 160 - nameTextHeight / 2, 20, 1);
        g.setColor(0xffffff);
        g.drawRect(120 - nameWidth / 2 - 2, 160 - nameTextHeight / 2 - 3,
                nameWidth + 4, nameTextHeight + 7);
        // The red underline sits under the letter at nameCursor, drawn on even ticks only.
        if (blinkTicks % 2 == 0) {
            g.setColor(0xff0000);
            g.fillRect(120 - nameWidth / 2 + fontRegular.substringWidth(playerName, 0, nameCursor),
                    160 + nameTextHeight / 2 + 1, fontRegular.substringWidth(playerName, nameCursor, 1), 3);
        }
        paintSoftKeys(g);
    }

    /** Draw the gameplay screen of the current game mode. */
    public void paintGameplay(Graphics g) {
        switch (gameMode) {

            case 0:
                paintCatchGame(g);
                break;

            case 1: {
                laneBackground.paintFrame(g, 0, 0, 0, 0);
                // Bars are clamped into 0..12 before drawing, and a negative bar also forces
                // laneState 2.
                for (int i = 0; i <= 3; i++) {
                    if (slotTimers[i] < 0) {
                        slotTimers[i] = 0;
                        laneState = 2;
                    }
                    if (slotTimers[i] > 12) {
                        slotTimers[i] = 12;
                    }
                    // Each bar has 13 frames, one per level, so bar i uses frame slotTimers[i] +
                    // 13 * i and is placed 58 pixels further right than the bar before.
                    barSprites.paintFrame(g, slotTimers[i] + i * 13, 0 + i * 58, 0, 0);
                }
                // Frame 52, past the four bars' frames, marks the selected column.
                barSprites.paintFrame(g, 52, 0 + columnIndex * 58, 0, 0);
                playerSprite.paint(g);
                // timeLeft / 20 gives seconds: 2400 gives 120, shown as 02:00, and 1390 gives 69,
                // shown as 01:09.
                int displayTime = timeLeft / 20;
                int minutes = displayTime / 60;
                int sec = displayTime % 60;
                g.drawImage(timerBackground, 3, 3, 20);
                paintWrappedText(g, "0" + minutes + ":" + (sec < 10 ? "0" : "") + sec, 60, 30, 22, 24, 5);
                // The button icons are 34-pixel cells of buttonIcons. For variant 1 the fourth
                // slot is overdrawn with the cell at 102.
                drawClipped(g, 17, 274, buttonIcons, 34, 0, 34, 34);
                drawClipped(g, 75, 274, buttonIcons, 0, 0, 34, 34);
                drawClipped(g, 133, 274, buttonIcons, 68, 0, 34, 34);
                drawClipped(g, 191, 274, buttonIcons, 136, 0, 34, 34);
                if (variant == 1) {
                    drawClipped(g, 191, 274, buttonIcons, 102, 0, 34, 34);
                }
                break;
            }
            case 2: {
                g.setColor(0x000000);
                g.fillRect(0, 0, 240, 320);

                backdropSprites.paintFrame(g, 0, 0, 0, 0);

                // Gates and markers are drawn in the fixed order 4, 0, 1, 3, 2.
                gateSprites[4].paint(g);
                gateSprites[0].paint(g);
                gateSprites[1].paint(g);
                gateSprites[3].paint(g);
                gateSprites[2].paint(g);

                // Markers in their end animation, 4 or 9 - variant for gate 1, are skipped here
                // and drawn after the cursor sprites so they appear above them.
                if (gateMarkers[4].getAnimation() != 4)
                    gateMarkers[4].paint(g);
                if (gateMarkers[0].getAnimation() != 4)
                    gateMarkers[0].paint(g);
                if (gateMarkers[1].getAnimation() != 9 - variant)
                    gateMarkers[1].paint(g);
                if (gateMarkers[3].getAnimation() != 4)
                    gateMarkers[3].paint(g);
                if (gateMarkers[2].getAnimation() != 4)
                    gateMarkers[2].paint(g);

                // dragState chooses the selector image row: the top half while free and the bottom
                // half while locked.
                drawClipped(g, selectorX, selectorY, selectorImage, 0, selectorHeight * dragState, selectorWidth, selectorHeight);

                grabSprite.paint(g);
                cursorSprite.paint(g);
                trailSprite.paint(g);

                if (gateMarkers[4].getAnimation() == 4)
                    gateMarkers[4].paint(g);
                if (gateMarkers[0].getAnimation() == 4)
                    gateMarkers[0].paint(g);
                if (gateMarkers[1].getAnimation() == 9 - variant)
                    gateMarkers[1].paint(g);
                if (gateMarkers[3].getAnimation() == 4)
                    gateMarkers[3].paint(g);
                if (gateMarkers[2].getAnimation() == 4)
                    gateMarkers[2].paint(g);

                // The meter is 54 minus damageCount * 9 / 5, using integer division: 5 damage
                // gives 45, and 30 damage gives 0, which loses.
                int num = 54 - damageCount * 9 / 5;
                meterSprites.paintFrame(g, variant, 0, 0, 0);
                for (int i = 0; i < num; i++) {
                    meterSprites.paintFrame(g, trailSprite.getAnimation() != 22 ? 3 : 2, 38 + i, 5, 0);
                }
                int displayTime = timeLeft / 20;
                int minutes = displayTime / 60;
                int sec = displayTime % 60;

                timerFont.drawString(g, "0" + minutes + ":" + (sec < 10 ? "0" : "") + sec, 110, 5, 20);
                timerFont.drawString(g, "" + escapedCount, 180, 5, 20);

                // The win is checked before the loss. The score uses the time left, as in the lane
                // game.
                if (escapedCount >= 40) {
                    // Keep the higher score
                    if (100 + timeLeft * 100 > bestScores[gameMode]) {
                        bestScores[gameMode] = 100 + timeLeft * 100;
                    }
                    freeLevel();
                    gameState = STATE_GATE_WON;
                    setupState();
                    setFrameTime(100);
                    setMaxFrameTime(1000);
                    break;
                }
                if (num <= 0) {
                    freeLevel();
                    gameState = STATE_GATE_LOST;
                    setupState();
                    setFrameTime(100);
                    setMaxFrameTime(1000);
                }
                break;
            }
            default:
                break;
        }
        g.setColor(0x00ff00);
        // A small green triangle is drawn at the bottom right of every mode's play screen.
        for (int i = 0; i < 5; i++) {
            g.drawLine(230 - (5 - i), 310 + i, 230 + (5 - i), 310 + i);
        }
    }

    /** Draw the soft keys text on the bottom of the screen. */
    public final void paintSoftKeys(Graphics g) {
        // Soft key labels are string table indexes, and -1 hides a key. The title screen also
        // hides the left key while hideLeftKey is set.
        g.setColor(0x000000);
        if (leftSoftKey != -1)
            if (gameState == STATE_TITLE) {
                if (!hideLeftKey)
                    drawText(g, stringTable.get(leftSoftKey), 5, 302,
                            20, 1);
            }
            else
                drawText(g, stringTable.get(leftSoftKey), 5, 302, 20, 1);
        // The right soft key is right-aligned at x 235 using anchor 24.
        if (rightSoftKey != -1)
            drawText(g, stringTable.get(rightSoftKey), 235, 302, 24, 1);
    }

    /** Draw the loading screen. Loads the mode information image of the selected game. */
    public void paintLoading(Graphics g) {
        // Draw the menu background image.
        paintMenuBackground(g);
        drawText(g, "LOADING", 120, 120, 17, fontIndex);

        // Each mode's information image is loaded on the first loading frame only.
        switch (gameMode) {
            case 0:
                switch (loadPhase) {
                    case 1:
                        if (modeBackgroundA == null) {
                            modeBackgroundA = Assets.getImage(4100);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (loadPhase) {
                    case 1:
                        if (modeBackgroundB == null) {
                            modeBackgroundB = Assets.getImage(4101);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (loadPhase) {
                    case 1:
                        if (modeBackgroundC == null) {
                            modeBackgroundC = Assets.getImage(4099);
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // loadPhase counts frames from 1. After 5 frames, the mode information screen
        // (STATE_MODE_INFO) follows.
        loadPhase++;
        if (loadPhase > 5) {
            gameState = STATE_MODE_INFO;
        }
        // setupState runs on every loading frame, restoring frame times and soft keys. On the
        // frame that switches to the mode information screen, it also frees the menu images.
        setupState();
    }

    /** Draw the screen of the current state. */
    public void paintScreen(Graphics graphics) {
        // This dispatch only draws, but several of the painters it calls change gameState
        // themselves.
        switch (gameState) {

            case STATE_SPLASH:
                paintSplash(graphics);
                break;

            case STATE_SOUND_QUESTION:
            case STATE_HELP_MENU:
            case STATE_ABOUT:
            case STATE_CREDITS:
            case STATE_EXIT_QUESTION:
            case STATE_SCORES_QUESTION:
            case 27:
            case 33:
                paintTextScreen(graphics);
                break;

            case STATE_TITLE:
                paintTitle(graphics);
                break;

            case STATE_MAIN_MENU:
                paintMainMenu(graphics);
                break;

            case STATE_GAME_SELECT:
                paintGameSelect(graphics);
                break;

            case STATE_MODE_INFO:
                paintModeInfo(graphics);
                break;

            case STATE_HIGHSCORES:
                paintHighscores(graphics);
                break;

            case STATE_PAUSE_MENU:
                paintPauseMenu(graphics);
                break;

            case STATE_GAMEPLAY:
                paintGameplay(graphics);
                // During the intro, the title or countdown is drawn over the gameplay frame.
                if (paused) {
                    paintIntro(graphics);
                }
                break;

            case STATE_GET_NAME:
                paintNameEntry(graphics);
                break;

            // Catch game won. Both characters show the same text and the score set by paintHud.
            case 19:
                paintMenuBackground(graphics);
                if (variant == 0) {
                    paintWrappedText(graphics, "LEVEL COMPLETED", 120, 125, textY - 20 - 50, 17, 4);
                    paintWrappedText(graphics, "SCORE: " + score, 120, 120, textY + 30 - 50, 17, 3);
                }
                else if (variant == 1) {
                    paintWrappedText(graphics, "LEVEL COMPLETED", 120, 125, textY - 20 - 50, 17, 4);
                    paintWrappedText(graphics, "SCORE: " + score, 120, 120, textY + 30 - 50, 17, 3);
                }
                paintSoftKeys(graphics);
                break;

            case STATE_CATCH_LOST:
            case STATE_LANE_LOST:
            case STATE_GATE_LOST:
                paintMenuBackground(graphics);
                paintWrappedText(graphics, "YOU LOST", 240, 120, textY, 17, 4);
                paintWrappedText(graphics, "RETRY?", 240, 120, textY + 30, 17, 3);
                paintSoftKeys(graphics);
                break;

            // Lane game won. The score shown is 100 + timeLeft * 100, using the time left at the
            // finish.
            case 21:
                paintMenuBackground(graphics);
                if (variant == 0) {
                    paintWrappedText(graphics, "LEVEL COMPLETED", 120, 125, textY - 20 - 50, 17, 4);
                    paintWrappedText(graphics, "SCORE: " + (100 + timeLeft * 100), 120, 120, textY + 30 - 50, 17, 3);
                }
                else if (variant == 1) {
                    paintWrappedText(graphics, "LEVEL COMPLETED", 120, 125, textY - 20 - 50, 17, 4);
                    paintWrappedText(graphics, "SCORE: " + (100 + timeLeft * 100), 120, 120, textY + 30 - 50, 17, 3);
                }
                paintSoftKeys(graphics);
                break;

            // Gate game won, with the same score formula as the lane game.
            case STATE_GATE_WON:
                paintMenuBackground(graphics);
                if (variant == 0) {
                    paintWrappedText(graphics, "LEVEL COMPLETED", 120, 125, textY - 20 - 50, 17, 4);
                    paintWrappedText(graphics, "SCORE: " + (100 + timeLeft * 100), 120, 120, textY + 30 - 50, 17, 3);
                }
                else if (variant == 1) {
                    paintWrappedText(graphics, "LEVEL COMPLETED", 120, 125, textY - 20 - 50, 17, 4);
                    paintWrappedText(graphics, "SCORE: " + (100 + timeLeft * 100), 120, 120, textY + 30 - 50, 17, 3);
                }
                paintSoftKeys(graphics);
                break;

            case STATE_CONGRATULATIONS:
                graphics.setColor(0xDCD6C5);
                graphics.fillRect(0, 0, 240, 320);
                // The congratulations images are loaded here on demand and freed when the screen
                // is left.
                if (skyImage == null) {
                    skyImage = Assets.getImage(1041);
                }
                if (bottomImage == null) {
                    bottomImage = Assets.getImage(1040);
                }
                if (frameImage == null) {
                    frameImage = Assets.getImage(1039);
                }
                if (trophyImage == null) {
                    trophyImage = Assets.getImage(1045);
                }
                if (congratsImageB == null) {
                    congratsImageB = Assets.getImage(1036);
                }
                if (congratsImageA == null) {
                    congratsImageA = Assets.getImage(1034);
                }
                graphics.drawImage(skyImage, 0, 0, 20);
                graphics.drawImage(bottomImage, 0, 296, 20);
                graphics.drawImage(trophyImage, 27, 205, 20);
                graphics.drawImage(frameImage, 0, 242, 20);
                graphics.drawImage(frameImage, 0, 261, 20);
                if (variant == 0) {
                    graphics.drawImage(congratsImageA, 27, 80, 20);
                }
                else {
                    graphics.drawImage(congratsImageB, 27, 80, 20);
                }
                paintWrappedText(graphics, "CONGRATULATIONS", 240,
                        120, textY, 17, 4);
                paintSoftKeys(graphics);
                break;

            case STATE_CHARACTER_MENU:
                paintCharacterMenu(graphics);
                break;

            case STATE_CHARACTER_INFO:
                paintCharacterInfo(graphics);
                break;

            case STATE_LOADING:
                paintLoading(graphics);
                break;

            default:
                break;
        }
    }

    /** Initialize the catch game variables. */
    public void resetCatchGame() {
        // Resets the catch round's counters and positions. It also clears paused, so callers that
        // want the intro set paused again afterwards.
        items = null;
        items = new Vector(0, 0);
        lane = 1;
        moveStep = 15;
        minX = -30;
        maxX = 140;
        spawnDelay = 50;
        coinCount = 0;
        missCount = 0;
        leftTarget = -1;
        rightTarget = -1;
        leftSlotUnused = -1;
        rightSlotUnused = -1;
        walkTimer = 0;
        bonusActive = false;
        effectActive = false;
        paused = false;
        elapsedSeconds = 0;
        elapsedMinutes = 0;
        introY = -75;
        messageIndex = 42;
        fadeTimer = 0;
    }

    /** Free the memory on stage ending. */
    public void freeLevel() {
        // Mode 0 drops its sprites and images and resets its round variables. Modes 1 and 2 only
        // drop resources, since setupState seeds their counters when play starts again.
        switch (gameMode) {
            case 0:
                items = null;
                items = new Vector(0, 0);
                lane = 1;
                moveStep = 15;
                minX = -30;
                maxX = 140;
                spawnDelay = 50;
                missCount = 0;
                // Free the images that will not be used anymore.
                stageBackground = null;
                titleImage = null;
                progressBarImage = null;
                player = null;
                handSprite = null;
                effectSprite = null;
                bonusSprite = null;
                goalSprite = null;
                leftWalker = null;
                rightWalker = null;
                leftTarget = -1;
                rightTarget = -1;
                leftSlotUnused = -1;
                rightSlotUnused = -1;
                walkTimer = 0;
                bonusActive = false;
                effectActive = false;
                paused = false;
                elapsedSeconds = 0;
                elapsedMinutes = 0;
                introY = -75;
                messageIndex = -1;
                fadeTimer = 0;
                break;

            case 1:
                timerFont = null;
                countdownImage = null;
                goImage = null;
                laneBackground = null;
                playerSprite = null;
                barSprites = null;
                buttonIcons = null;
                timerBackground = null;
                break;

            case 2:
                timerFont = null;
                selectorImage = null;
                backdropSprites = null;
                meterSprites = null;
                cursorSprite = null;
                grabSprite = null;
                trailSprite = null;
                gateSprites = null;
                gateMarkers = null;
                break;

            default:
                break;
        }
    }

    /** Process the keys depending on the current state. */
    public void handleInput() {
        // Select is the left soft key or fire, and back is the right soft key.
        boolean selectKey = isLeftSoftKey() || isFire();
        boolean backKey = isRightSoftKey();
        boolean upKey = isUp();
        boolean downKey = isDown();
        boolean leftKey = isLeft();
        boolean rightKey = isRight();

        switch (gameState) {
            case STATE_SOUND_QUESTION:
                // Select starts with sound on and back with sound off; both lead to the title
                // screen.
                if (selectKey) {
                    soundOn = true;
                    gameState = STATE_TITLE;
                    setupState();
                    break;
                }
                if (backKey) {
                    soundOn = false;
                    gameState = STATE_TITLE;
                    setupState();
                }
                break;

            case STATE_TITLE:
                // Leaving the title releases its images. The main menu reloads ground and bottom
                // through paintMenuBackground.
                if (selectKey) {
                    titleBackImage = null;
                    titleLogoImage = null;
                    groundImage = null;
                    bottomImage = null;
                    gameState = STATE_MAIN_MENU;
                    setupState();
                }
                break;

            case STATE_MAIN_MENU:
                // Left and right wrap through the items: from 0, left goes to menuLastIndex -
                // menuFirstIndex, which is 5 for strings 14..19.
                cursorOffset = 0;
                if (leftKey && !actionPending) {
                    moveLatched = true;
                    if (menuSelection > 0) {
                        menuSelection--;
                        break;
                    }
                    menuSelection = menuLastIndex - menuFirstIndex;
                    break;
                }
                if (rightKey && !actionPending) {
                    moveLatched = true;
                    if (menuSelection < menuLastIndex - menuFirstIndex) {
                        menuSelection++;
                        break;
                    }
                    menuSelection = 0;
                    break;
                }
                // Select only marks the item as pending. paintMainMenu acts on it in the next
                // paint.
                if (selectKey) {
                    scrollOffset = 0;
                    scrollPosition = 0;
                    actionPending = true;
                }
                break;

            case STATE_GAME_SELECT:
                // Selection wraps between 0 and levelCount - 1.
                if (leftKey) {
                    if (menuSelection > 0) {
                        menuSelection--;
                        break;
                    }
                    menuSelection = levelCount - 1;
                    break;
                }
                if (rightKey) {
                    if (menuSelection < levelCount - 1) {
                        menuSelection++;
                        break;
                    }
                    menuSelection = 0;
                    break;
                }
                if (selectKey) {
                    if (levelCount <= 0) {
                        break;
                    }
                    // Locked games ignore select: with unlockedLevels 1, only menuSelection 0
                    // starts.
                    if (menuSelection > unlockedLevels - 1) {
                        return;
                    }
                    // Level ids map to modes: 23 is 0, 24 is 1 and 25 is 2. Loading begins with
                    // loadPhase 1.
                    switch (levelIds[menuSelection]) {
                        case 23:
                            gameMode = 0;
                            break;
                        case 24:
                            gameMode = 1;
                            break;
                        case 25:
                            gameMode = 2;
                            break;
                        default:
                            break;
                    }
                    loadPhase = 1;
                    gameState = STATE_LOADING;
                    setupState();
                    break;
                }
                if (backKey) {
                    scrollOffset = 0;
                    scrollPosition = 0;
                    cursorOffset = 0;
                    actionPending = false;
                    confirmPending = false;
                    confirmTicks = 0;
                    gameState = STATE_MAIN_MENU;
                    setupState();
                }
                break;

            case STATE_HELP_MENU:
                if (backKey) {
                    cursorOffset = 0;
                    scrollOffset = 0;
                    scrollPosition = 0;
                    actionPending = false;
                    gameState = STATE_MAIN_MENU;
                    setupState();
                }
                // Select on the help screen leads to the character menu, so a character is chosen
                // before a game.
                if (selectKey) {
                    cursorOffset = 0;
                    scrollOffset = 0;
                    scrollPosition = 0;
                    gameState = STATE_CHARACTER_MENU;
                    setupState();
                }
                break;

            case STATE_MODE_INFO:
                // Select releases every menu image and then loads the level.
                if (selectKey) {
                    characterImages[0] = null;
                    characterImages[1] = null;
                    characterImages[2] = null;
                    modeBackgroundA = null;
                    modeBackgroundB = null;
                    modeBackgroundC = null;
                    scrollOffset = 0;
                    scrollPosition = 0;
                    cursorOffset = 0;
                    actionPending = false;
                    confirmPending = false;
                    confirmTicks = 0;
                    groundImage = null;
                    skyImage = null;
                    bottomImage = null;
                    // loadLevel runs here and again inside setupState. The second call finds
                    // loadStep past 2 and loads nothing.
                    loadLevel();
                    gameState = STATE_GAMEPLAY;
                    setupState();
                }
                if (backKey) {
                    scrollOffset = 0;
                    scrollPosition = 0;
                    cursorOffset = 0;
                    actionPending = false;
                    confirmPending = false;
                    confirmTicks = 0;
                    gameState = STATE_GAME_SELECT;
                    setupState();
                }
                break;

            case STATE_HIGHSCORES:
                if (backKey) {
                    scrollOffset = 0;
                    scrollPosition = 0;
                    cursorOffset = 0;
                    actionPending = false;
                    confirmPending = false;
                    confirmTicks = 0;
                    gameState = STATE_MAIN_MENU;
                    setupState();
                }
                break;

            case STATE_ABOUT:
                if (backKey) {
                    cursorOffset = 0;
                    scrollOffset = 0;
                    scrollPosition = 0;
                    actionPending = false;
                    gameState = STATE_MAIN_MENU;
                    setupState();
                }
                break;

            case STATE_CREDITS:
                if (backKey) {
                    cursorOffset = 0;
                    scrollOffset = 0;
                    scrollPosition = 0;
                    actionPending = false;
                    gameState = STATE_MAIN_MENU;
                    setupState();
                }
                break;

            case STATE_EXIT_QUESTION:
                // Select saves progress before performAction(3).
                if (selectKey) {
                    persist(1);
                    performAction(3);
                    break;
                }
                if (backKey) {
                    actionPending = false;
                    gameState = STATE_MAIN_MENU;
                    setupState();
                }
                break;

            case STATE_PAUSE_MENU:
                // Left and right cycle between the two pause items, 26 and 27.
                if (leftKey && !actionPending) {
                    actionPending = false;
                    if (menuSelection > 0) {
                        menuSelection--;
                    } else {
                        menuSelection = menuLastIndex - menuFirstIndex;
                    }
                } else if (rightKey && !actionPending) {
                    actionPending = false;
                    if (menuSelection < menuLastIndex - menuFirstIndex) {
                        menuSelection++;
                    } else {
                        menuSelection = 0;
                    }
                }
                if (selectKey) {
                    actionPending = true;
                }
                // Back abandons the round: normal frame times return, the level is freed, and the
                // main menu follows.
                if (backKey) {
                    scrollOffset = 0;
                    scrollPosition = 0;
                    cursorOffset = 0;
                    actionPending = false;
                    confirmPending = false;
                    confirmTicks = 0;
                    setFrameTime(100);
                    setMaxFrameTime(1000);
                    actionPending = false;
                    freeLevel();
                    gameState = STATE_MAIN_MENU;
                    setupState();
                }
                break;

            case STATE_GAMEPLAY:
                // Gameplay input goes through updateGame. Back then pauses, except during the
                // intro.
                updateGame();
                if (backKey && !paused) {
                    actionPending = false;
                    gameState = STATE_PAUSE_MENU;
                    setupState();
                }
                break;

            case STATE_GET_NAME:
                // Up cycles A to Z, then a space, then A. Down runs the same cycle in reverse.
                if (upKey) {
                    if (currentLetter == ' ') {
                        currentLetter = 'A';
                    } else if (currentLetter < 'Z') {
                        currentLetter++;
                    } else {
                        currentLetter = ' ';
                    }
                    nameBuffer.setCharAt(nameCursor, currentLetter);
                    playerName = nameBuffer.toString();
                    consumeKeys();
                }
                if (downKey) {
                    if (currentLetter == ' ') {
                        currentLetter = 'Z';
                    } else if (currentLetter > 'A') {
                        currentLetter--;
                    } else {
                        currentLetter = ' ';
                    }
                    nameBuffer.setCharAt(nameCursor, currentLetter);
                    playerName = nameBuffer.toString();
                    consumeKeys();
                }
                // left and right move within the four positions and load that position's letter as
                // the one being edited.
                if (leftKey && nameCursor > 0) {
                    nameCursor--;
                    currentLetter = nameBuffer.charAt(nameCursor);
                }
                if (rightKey && nameCursor < 3) {
                    nameCursor++;
                    currentLetter = nameBuffer.charAt(nameCursor);
                }
                // Select keeps the name and returns to the main menu.
                if (selectKey) {
                    actionPending = false;
                    playerName = nameBuffer.toString();
                    gameState = STATE_MAIN_MENU;
                    setupState();
                }
                break;

            // Catch game completed. Go on with the lane game.
            case 19:
                // Catch game won: the lane game is unlocked, and loading of the lane game starts
                // straight away.
                if (selectKey) {
                    // Winning again does not raise unlockedLevels past 2.
                    if (unlockedLevels < 2) {
                        unlockedLevels++;
                    }
                    gameMode = 1;
                    loadPhase = 1;
                    gameState = STATE_LOADING;
                    setupState();
                }
                break;

            case STATE_CATCH_LOST:
                // Retry loads the level through loadLevel, so setupState's own call loads nothing.
                // resetCatchGame clears paused, so the intro flags are set again after it.
                if (selectKey) {
                    freeMenuImages();
                    loadLevel();
                    gameState = STATE_GAMEPLAY;
                    setupState();
                    resetCatchGame();
                    introY = -75;
                    fadeTimer = 0;
                    messageIndex = 42;
                    paused = true;
                    titleShowing = true;
                }
                if (backKey) {
                    scrollOffset = 0;
                    scrollPosition = 0;
                    cursorOffset = 0;
                    actionPending = false;
                    confirmPending = false;
                    confirmTicks = 0;
                    gameState = STATE_MAIN_MENU;
                    setupState();
                }
                break;

            // Lane game completed. Go on with the gate game.
            case 21:
                // The lane game win unlocks the gate game, up to 3, and starts loading it.
                if (selectKey) {
                    if (unlockedLevels < 3) {
                        unlockedLevels++;
                    }
                    gameMode = 2;
                    loadPhase = 1;
                    gameState = STATE_LOADING;
                    setupState();
                }
                break;

            case STATE_LANE_LOST:
                // Retry: setupState seeds the lane game's bars and timer again, and the intro
                // flags are set after it.
                if (selectKey) {
                    freeMenuImages();
                    loadLevel();
                    gameState = STATE_GAMEPLAY;
                    setupState();
                    introY = -75;
                    fadeTimer = 0;
                    messageIndex = 43;
                    paused = true;
                    titleShowing = true;
                }
                if (backKey) {
                    scrollOffset = 0;
                    scrollPosition = 0;
                    cursorOffset = 0;
                    actionPending = false;
                    confirmPending = false;
                    confirmTicks = 0;
                    gameState = STATE_MAIN_MENU;
                    setupState();
                }
                break;

            case STATE_GATE_WON:
                if (selectKey) {
                    // The gate game win leads to the congratulations screen.
                    gameState = STATE_CONGRATULATIONS;
                    setupState();
                }
                break;

            case STATE_GATE_LOST:
                if (selectKey) {
                    freeMenuImages();
                    loadLevel();
                    gameState = STATE_GAMEPLAY;
                    setupState();
                    introY = -75;
                    fadeTimer = 0;
                    messageIndex = 44;
                    paused = true;
                    titleShowing = true;
                }
                if (backKey) {
                    scrollOffset = 0;
                    scrollPosition = 0;
                    cursorOffset = 0;
                    actionPending = false;
                    confirmPending = false;
                    confirmTicks = 0;
                    gameState = STATE_MAIN_MENU;
                    setupState();
                }
                break;

            case STATE_SCORES_QUESTION:
                if (selectKey) {
                    gameState = STATE_HIGHSCORES;
                    setupState();
                    break;
                }
                if (backKey) {
                    gameState = STATE_MAIN_MENU;
                    setupState();
                }
                break;

            case STATE_CONGRATULATIONS:
                if (selectKey) {
                    scrollOffset = 0;
                    scrollPosition = 0;
                    actionPending = false;
                    congratsImageB = null;
                    congratsImageA = null;
                    trophyImage = null;
                    gameState = STATE_HIGHSCORES;
                    setupState();
                }
                break;

            case STATE_CHARACTER_MENU:
                // Left and right flip variant and move menuSelection between the two names,
                // strings 32 and 33, so both always change together.
                if (leftKey && !confirmPending) {
                    scrollOffset = 0;
                    scrollPosition = 0;
                    cursorOffset = 0;
                    variant = 1 - variant;
                    if (menuSelection > 0) {
                        menuSelection--;
                    } else {
                        menuSelection = menuLastIndex - menuFirstIndex;
                    }
                } else if (rightKey && !confirmPending) {
                    scrollOffset = 0;
                    scrollPosition = 0;
                    cursorOffset = 0;
                    variant = 1 - variant;
                    if (menuSelection < menuLastIndex - menuFirstIndex) {
                        menuSelection++;
                    } else {
                        menuSelection = 0;
                    }
                }
                // Select starts the five-frame confirmation counted in paintCharacterMenu.
                if (selectKey) {
                    scrollOffset = 0;
                    scrollPosition = 0;
                    confirmPending = true;
                }
                if (backKey) {
                    scrollOffset = 0;
                    scrollPosition = 0;
                    cursorOffset = 0;
                    actionPending = false;
                    confirmPending = false;
                    confirmTicks = 0;
                    gameState = STATE_MAIN_MENU;
                    setupState();
                }
                break;

            case STATE_CHARACTER_INFO:
                // Select continues to game selection and releases the character pictures.
                if (selectKey) {
                    scrollOffset = 0;
                    scrollPosition = 0;
                    cursorOffset = 0;
                    actionPending = false;
                    characterImageA = null;
                    characterImageB = null;
                    gameState = STATE_GAME_SELECT;
                    setupState();
                }
                if (backKey) {
                    scrollOffset = 0;
                    scrollPosition = 0;
                    cursorOffset = 0;
                    actionPending = false;
                    confirmPending = false;
                    confirmTicks = 0;
                    gameState = STATE_CHARACTER_MENU;
                    setupState();
                }
                break;

            default:
                break;
        }
    }

    /** Clear the current screen and setup a new one depending on the current
     * game state. */
    public void setupState() {
        // Every state change restores 100/1000 ms frame times, clears soft keys, titles and menu
        // layout, stops the sound and restarts startupTicks. The switch below sets what the new
        // state needs.
        setFrameTime(100);
        setMaxFrameTime(1000);

        // Remove any active softkey and menu setup.
        leftSoftKey = -1;
        rightSoftKey = -1;
        titleIndex = -1;
        textY = -1;
        menuTextIndex = -1;
        unusedMenuIndex = -1;
        menuPage = 0;
        menuFirstIndex = -1;
        menuLastIndex = -1;
        menuTextY = -1;
        menuItemHeight = -1;
        stopSound();
        startupTicks = 0;

        // Initialize some variables depending on the current state.
        switch (gameState)
        {
            case STATE_SOUND_QUESTION:
                leftSoftKey = 12;
                rightSoftKey = 13;
                titleIndex = 0;
                textY = 110;
                break;

            // Only the title screen starts music from here.
            case STATE_TITLE:
                leftSoftKey = 6;
                rightSoftKey = -1;
                playSound(1);
                break;

            // Main menu.
            case STATE_MAIN_MENU:
                leftSoftKey = 3;
                rightSoftKey = -1;
                menuFirstIndex = 14;
                menuLastIndex = 19;
                menuTextY = 95;
                menuItemHeight = 25;
                menuSelection = 0;
                break;

            // Game selection menu.
            case STATE_GAME_SELECT:
                // Game selection loads its three pictures only when they are missing, and
                // menuLastIndex is levelCount.
                if (characterImages[0] == null) {
                    characterImages[0] = Assets.getImage(2056);
                }
                if (characterImages[1] == null) {
                    characterImages[1] = Assets.getImage(2065);
                }
                if (characterImages[2] == null) {
                    characterImages[2] = Assets.getImage(2057);
                }
                leftSoftKey = 3;
                rightSoftKey = 4;
                menuFirstIndex = 0;
                menuLastIndex = levelCount;
                menuTextY = 61;
                menuItemHeight = 25;
                menuSelection = 0;
                break;

            case STATE_HELP_MENU:
                leftSoftKey = 6;
                rightSoftKey = 10;
                titleIndex = 21;
                textY = 65;
                menuSelection = 0;
                break;

            // The mode information screen releases the menu images.
            case STATE_MODE_INFO:
                freeMenuImages();
                leftSoftKey = 6;
                rightSoftKey = 10;
                break;

            case STATE_HIGHSCORES:
                leftSoftKey = -1;
                rightSoftKey = 10;
                titleIndex = 16;
                textY = 44;
                menuSelection = 0;
                break;

            case STATE_ABOUT:
                leftSoftKey = -1;
                rightSoftKey = 10;
                titleIndex = 18;
                textY = 65;
                menuSelection = 0;
                break;

            case STATE_CREDITS:
                leftSoftKey = -1;
                rightSoftKey = 10;
                titleIndex = 17;
                textY = 65;
                menuSelection = 0;
                break;

            case STATE_EXIT_QUESTION:
                leftSoftKey = 12;
                rightSoftKey = 13;
                titleIndex = 1;
                textY = 110;
                break;

            // Pause menu.
            case STATE_PAUSE_MENU:
                leftSoftKey = 3;
                rightSoftKey = 4;
                menuFirstIndex = 26;
                menuLastIndex = 27;
                menuTextY = 95;
                menuItemHeight = 25;
                menuSelection = 0;
                break;

            case STATE_GAMEPLAY:
                // The level is loaded before the mode's counters are seeded, because the seeding
                // below uses playerSprite, selectorImage and the gate sprites.
                loadLevel();
                // loadStep goes back to 2 so the next start or retry can load again.
                loadStep = 2;
                switch (gameMode) {
                    case 1:
                        setFrameTime(50);
                        setMaxFrameTime(500);
                        timeLeft = 2400;
                        laneState = 0;
                        columnIndex = 0;
                        // The bars start at 8, 4, 10 and 12 for bars 0 to 3, draining every 15,
                        // 10, 20 and 25 frames.
                        slotTimers = new int[6];
                        slotTimers[5] = 12;
                        slotTimers[4] = 12;
                        slotTimers[3] = 12;
                        slotTimers[2] = 10;
                        slotTimers[0] = 8;
                        slotTimers[1] = 4;
                        slotIntervals = new int[6];
                        slotIntervals[5] = 10;
                        slotIntervals[4] = 10;
                        slotIntervals[3] = 25;
                        slotIntervals[2] = 20;
                        slotIntervals[0] = 15;
                        slotIntervals[1] = 10;
                        // The lane player starts idle at 120, 260, and targetX 0 makes updateGame
                        // record the start position again.
                        playerSprite.setAnimation(0 + variant);
                        playerSprite.setFrameIndex(0);
                        playerSprite.setX(120);
                        playerSprite.setY(260);
                        bonusTotal = 0;
                        idleTicks = 0;
                        targetX = 0;
                        return;
                    case 2:
                        setFrameTime(50);
                        setMaxFrameTime(500);
                        // Returning here skips the break, so the soft keys stay hidden during
                        // play.
                        stageHeight = 54;
                        idleCounter = 0;
                        speedLevel = 1;
                        escapedCount = 0;
                        damageCount = 0;
                        activeMoveCount = 0;
                        activeCount = 0;
                        selected = false;
                        // The selector image holds two rows, so the height is half the image. The
                        // selector starts centred: a width of 32 gives x 104.
                        selectorWidth = selectorImage.getWidth();
                        selectorHeight = selectorImage.getHeight() / 2;
                        selectorX = 120 - selectorWidth / 2;
                        selectorY = 160 - selectorHeight / 2;
                        dragState = 0;
                        selectedIndex = -1;
                        lastX = 0;
                        lastY = 0;
                        anchorX = -1;
                        anchorY = -1;
                        anchorIndex = -1;
                        // Each gate starts in the animation the game later returns it to, and each
                        // marker at rest (5, or 10 for gate 1).
                        cursorSprite.setAnimation(14 + variant);
                        grabSprite.setAnimation(22);
                        trailSprite.setAnimation(22);
                        gateSprites[4].setAnimation(1);
                        gateSprites[0].setAnimation(2);
                        gateSprites[1].setAnimation(5 - variant);
                        gateSprites[3].setAnimation(1);
                        gateSprites[2].setAnimation(1);
                        gateMarkers[4].setAnimation(5);
                        gateMarkers[0].setAnimation(5);
                        gateMarkers[1].setAnimation(10);
                        gateMarkers[3].setAnimation(5);
                        gateMarkers[2].setAnimation(5);
                        selectorRect = new HitRect();
                        activeCount = 0;
                        // 2400 frames at the 50 ms frame time set above, shown as 02:00.
                        timeLeft = 2400;
                        return;
                    default:
                        return;
                }

            case STATE_GET_NAME:
                leftSoftKey = 6;
                rightSoftKey = -1;
                break;

            case 19:
                leftSoftKey = 6;
                rightSoftKey = -1;
                textY = 160;
                break;

            case STATE_CATCH_LOST:
                leftSoftKey = 12;
                rightSoftKey = 13;
                textY = 120;
                break;

            case 21:
                leftSoftKey = 6;
                rightSoftKey = -1;
                textY = 160;
                break;

            case STATE_LANE_LOST:
                leftSoftKey = 12;
                rightSoftKey = 13;
                textY = 120;
                break;

            case STATE_GATE_WON:
                leftSoftKey = 6;
                rightSoftKey = -1;
                textY = 160;
                break;

            case STATE_GATE_LOST:
                leftSoftKey = 12;
                rightSoftKey = 13;
                textY = 120;
                break;

            case STATE_SCORES_QUESTION:
                leftSoftKey = 12;
                rightSoftKey = 13;
                titleIndex = 2;
                textY = 160;
                break;

            case STATE_CONGRATULATIONS:
                textY = 252;
                leftSoftKey = 6;
                rightSoftKey = -1;
                break;

            // Character selection menu.
            case STATE_CHARACTER_MENU:
                leftSoftKey = 3;
                rightSoftKey = 4;
                menuFirstIndex = 32;
                menuLastIndex = 33;
                textY = 129;
                menuSelection = 0;
                // The menu starts on the first character, matching variant 0.
                variant = 0;
                break;

            case STATE_CHARACTER_INFO:
                // The title string is the chosen character's name, 32 or 33.
                if (variant == 0) {
                    titleIndex = 32;
                }
                else if (variant == 1) {
                    titleIndex = 33;
                }
                leftSoftKey = 6;
                rightSoftKey = 10;
                textY = 65;
                break;

            default:
                break;
        }
    }

    /** Consumes the keys pressed so far. */
    public void consumeKeys() {
        resetKeys();
    }

    /****************************** Key methods ******************************/

    public boolean isUpAny() {
        // Each *Any method accepts either a second key code or the standard direction or fire
        // code. updateGame ORs them with the plain checks.
        if (!isKeyDown((byte)18) &&
                !isKeyDown((byte)UP)) {
            return false;
        }
        return true;
    }

    public boolean isLeftAny() {
        if (!isKeyDown((byte)20) &&
                !isKeyDown((byte)LEFT)) {
            return false;
        }
        return true;
    }

    public boolean isFireAny() {
        if (!isKeyDown((byte)21) &&
                !isKeyDown((byte)FIRE)) {
            return false;
        }
        return true;
    }

    public boolean isRightAny() {
        if (!isKeyDown((byte)22) &&
                !isKeyDown((byte)RIGHT)) {
            return false;
        }
        return true;
    }

    public boolean isDownAny() {
        if (!isKeyDown((byte)24) &&
                !isKeyDown((byte)DOWN)) {
            return false;
        }
        return true;
    }

    /**
     * The gate game uses this key to start the cursor's drop animation.
     */
    public boolean isDropKey() {
        return isKeyDown((byte)16);
    }

    public boolean isUp() {
        return isKeyDown((byte)UP);
    }

    public boolean isDown() {
        return isKeyDown((byte)DOWN);
    }

    public boolean isLeft() {
        return isKeyDown((byte)LEFT);
    }

    public boolean isRight() {
        return isKeyDown((byte)RIGHT);
    }

    /**
     * The soft keys are read by fixed key codes.
     */
    public boolean isLeftSoftKey() {
        return isKeyDown((byte)27);
    }

    public boolean isRightSoftKey() {
        return isKeyDown((byte)29);
    }

    public boolean isFire() {
        return isKeyDown((byte)FIRE);
    }

    public boolean isKey4() {
        return isKeyDown((byte)4);
    }

    /** Draws a scrolling text of the string table inside the given area. */
    public void paintScrollText(Graphics g, int stringIndex, int y, int width, int height) {
        if (arrowImage == null) {
            arrowImage = Assets.getImage(1042);
        }
        // The help, credits, about, character information and game select screens use the
        // highlight font. Other callers, such as the intro message, use the regular font.
        if (gameState != STATE_HELP_MENU && gameState != STATE_CREDITS && gameState != STATE_ABOUT
                && gameState != STATE_CHARACTER_INFO && gameState != STATE_GAME_SELECT) {
            textRenderer.setText(fontRegular, stringTable.get(stringIndex), width);
        }
        else {
            textRenderer.setText(fontHighlight, stringTable.get(stringIndex), width);
        }
        // At scroll offset 0, the text top is reset to two pixels below y, so each screen starting
        // with offset 0 draws from the top.
        if (scrollOffset == 0) {
            scrollPosition = y + 2;
        }
        // The clip height is rounded down to whole lines: a height of 96 with 14-pixel lines gives
        // 6 lines, or 84 pixels.
        int clipH = height / textRenderer.getLineHeight() * textRenderer.getLineHeight();
        pollKeys();
        // The scroll cursor travels the area height minus its own height, in proportion to
        // scrollOffset. With range 80, 10 lines and 4 visible, offset 3 gives 3 * 80 / 6 = 40.
        cursorRange = height - cursorImage.getHeight();
        if (listLength - visibleCount != 0) {
            cursorOffset = scrollOffset * cursorRange / (listLength - visibleCount);
        }
        // On the character information screen, the arrows and cursor sit on the side opposite the
        // character's picture.
        if (gameState == STATE_CHARACTER_INFO) {
            if (variant == 0) {
                g.drawImage(arrowImage, 214, 94, 24);
                g.drawImage(arrowImage, 214, 174, 24);
                g.drawImage(cursorImage, cursorX, y + cursorOffset, 24);
            }
            if (variant == 1) {
                g.drawImage(arrowImage, 25, 89, 24);
                g.drawImage(arrowImage, 25, 174, 24);
                g.drawImage(cursorImage, cursorX - 189, y + cursorOffset, 24);
            }
        }
        else if (gameState == STATE_HELP_MENU || gameState == STATE_CREDITS || gameState == STATE_ABOUT) {
            g.drawImage(arrowImage, 214, 94, 24);
            g.drawImage(cursorImage, cursorX, y + cursorOffset, 24);
        }
        // Text outside the clipped band of whole lines is hidden while drawing.
        g.setClip(0, y, 240, clipH);
        if (gameState == STATE_CHARACTER_INFO) {
            if (menuSelection == 0) {
                textRenderer.paint(g, 120 - textRenderer.getTextWidth() / 2 + 25, scrollPosition, 20);
            }
            else if (menuSelection == 1) {
                textRenderer.paint(g, 120 - textRenderer.getTextWidth() / 2 - 20, scrollPosition, 20);
            }
        }
        else if (paused) {
            // While paused, the intro message is centred on x 135 rather than 120.
            textRenderer.paint(g, 240 - textRenderer.getTextWidth() / 2 - 105, scrollPosition, 17);
        }
        else {
            textRenderer.paint(g, 120 - textRenderer.getTextWidth() / 2, scrollPosition, 17);
        }

        g.setClip(0, 0, 240, 320);
        // The line counts are stored for the next update's scroll limits, so scrolling uses the
        // text wrapped in the previous frame.
        scrollRange = textRenderer.getLineHeight() * textRenderer.getLineCount();
        listLength = textRenderer.getLineCount();
        visibleCount = height / textRenderer.getLineHeight();
    }

    /** Draws a wrapped text with the selected font. */
    public void paintWrappedText(Graphics graphics, String string, int wrapWidth, int x,
                      int y, int anchor, int fontIndex) {
        // The font indexes match drawText: 1 regular, 3 bold, 4 title and 5 highlight.
        switch (fontIndex) {
            case 1:
                textRenderer.setText(fontRegular, string, wrapWidth);
                break;

            case 3:
                textRenderer.setText(fontBold, string, wrapWidth);
                break;

            case 4:
                textRenderer.setText(fontTitle, string, wrapWidth);
                break;

            case 5:
                textRenderer.setText(fontHighlight, string, wrapWidth);
                break;

            default:
                break;
        }
        // With anchor 17, x is the centre, so the wrapped text is shifted left by half its width.
        // Other anchors use x as given.
        textRenderer.paint(graphics, anchor == 17 ?
                x - textRenderer.getTextWidth() / 2 : x,
                y, anchor);
    }

    /**
     * Draw a string with the selected font.
     */
    public void drawText(Graphics g, String string, int x, int y, int anchor, int font) {
        // Any font index other than 1, 3, 4 or 5 draws nothing.
        switch (font) {
            case 1:
                fontRegular.drawString(g, string, x, y, anchor);
                break;

            case 3:
                fontBold.drawString(g, string, x, y, anchor);
                break;

            case 4:
                fontTitle.drawString(g, string, x, y, anchor);
                break;

            case 5:
                fontHighlight.drawString(g, string, x, y, anchor);
                break;

            default:
                break;
        }
    }

    /** Debug output. Does nothing. */
    public void log(String msg) {
    }

    // ----------------------------------------------------------------
    // Music and sound methods.
    // ----------------------------------------------------------------

    /**
     * Stop the active sound.
     **/
    public void stopSound() {
        // soundId returns to -1 whenever the sound stops.
        soundPlayer.stop(0);
        soundId = -1;
    }

    /**
     * Play a sound.
     **/
    public void playSound(int soundNum) {
        // No sound is played in the pause menu.
        if (gameState == STATE_PAUSE_MENU) {
            return;
        }
        // The current sound is stopped first, so only one plays at a time.
        if (soundOn) {
            stopSound();
            soundPlayer.setEnabled(true);
            soundPlayer.play(0, soundNum);
            lastSoundTime = System.currentTimeMillis();
        }
    }

    /****************************** Managers methods *************************/

    /**
     * Loads (0) or saves (1) the game.
     */
    public void persist(int mode) {
        // The record holds unlockedLevels, then levelCount level ids, then every best score, read
        // and written in that order, so load and save must keep the same order.
        if (mode == 0) {
            GameBase.recordIn = loadRecord(0);
            GameBase.recordInPos = 0;
            // With no saved record, unlockedLevels starts at 1, so only the first game can be
            // chosen.
            if (GameBase.recordIn != null) {
                // Load the unlocked levels.
                unlockedLevels = GameBase.readInt();

                // Load the level ids.
                for (int i = 0; i < levelCount;) {
                    levelIds[i++] = GameBase.readInt();
                }
                // Load the high score of each level.
                for (byte i = 0; i < bestScores.length; i++) {
                    bestScores[i] = GameBase.readInt();
                }
            }
            else {
                // No saved game yet.
                unlockedLevels = 1;
            }
            // Clear the workspace.
            GameBase.recordIn = null;
        }
        else if (mode == 1) {
            // A fresh 256-byte buffer is filled from position 0 and then written as record 0.
            GameBase.recordOut = new byte[256];
            GameBase.recordOutPos = 0;
            // Store the unlocked levels.
            GameBase.writeInt(unlockedLevels);
            // Store the level ids.
            for (int i = 0; i < levelCount;) {
                GameBase.writeInt(levelIds[i++]);
            }
            // Store the high score of each level.
            for (byte i = 0; i < bestScores.length; i++) {
                GameBase.writeInt(bestScores[i]);
            }
            saveRecord(0, GameBase.recordOut);
            // Free the workspace.
            GameBase.recordOut = null;
        }
    }
}
