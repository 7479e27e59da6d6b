/*
 * Runs a small phone game on one canvas: update reads keys, scrolls the current text and passes
 * control to handleInput, and paintScreen draws, both choosing their work by screenState. Screens
 * change mostly through enterState, but drawing methods change screens too: drawIntro ends the
 * splash, drawLoading walks the loader, drawLevelSelect and drawCharacterSelect act after a short
 * blink, and drawHud and drawGame end rounds. A level is loaded one loadAssets step per painted
 * frame, run by updateState and drawGame in state 15, and released by resetState when it is won or
 * abandoned; a loss keeps its assets so a retry goes straight back to state 15. Unlock progress
 * and best scores are kept in record 0 by persistData, read on command 0 and written on command 3
 * and when select is pressed in state 11.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Screen state machine for the menus and three mini games. screenState selects what update
 * handles and what paintScreen draws, and levelIndex 0, 1 or 2 selects the game. Most state is static
 * and shared, so a value set for one screen stays until a later screen overwrites it. The screen
 * is treated as 176 by 204 pixels, and every temporary clip is reset to that size.
 */
final public class ArcadeCanvas extends GameBase {

    /**
     * Filled in drawIntro with sounds 0 to 8. playSound chooses one of them by that number, and
     * both playSound and stopSound pass 0 as the first argument to play and stop.
     */
    private static Menu soundPlayer;
    /**
     * smallFont, labelFont, accentFont and bodyFont are created when state 1 is entered.
     * drawTextAt and drawLabel select them with font ids 1, 3, 4 and 5 in that order, and any
     * other id draws nothing.
     */
    private Font smallFont;
    /**
     * clockFont is created by a loadAssets step of the chosen level and draws the level-0 and
     * level-2 clocks; resetState drops it when level 1 or 2 ends.
     */
    private Font clockFont;
    private Font labelFont;
    private Font bodyFont;
    private Font accentFont;
    /**
     * Scroll marker drawn by drawScrollText. Its height also limits how far the marker travels,
     * since scrollMax is the window height minus this height.
     */
    public Image shadowImage;
    /**
     * Loaded on each entry to state 4 and drawn at (pointerX, pointerY) over the selected game's
     * description while that game is still locked.
     */
    public Image pointerImage;
    /**
     * One renderer is shared by drawScrollText and drawLabel. Each call replaces its text through
     * setText, so getLineHeight, getTextWidth and getLineCount, which update also reads for
     * scrolling, describe the most recent call.
     */
    private TextRenderer textRenderer;
    /**
     * Source of every menu entry, soft-key label and scrolling text, each fetched by its index
     * with get.
     */
    private StringTable stringTable;
    /**
     * Created on command 0; the random choices of the levels all go through randomRange, which
     * reads it.
     */
    public static Random random;
    /**
     * screenState selects the branch in paintScreen, handleInput and enterState. Changing it through
     * enterState resets soft keys, text and menu bounds along with it; some paths set it directly
     * to keep the current level running.
     */
    public static int screenState = 0, introFrame, leftSoftKey, rightSoftKey, centerMessage, textY;
    /**
     * menuBase and menuEnd are the string-table indexes of the first and last menu entry, and
     * selectedIndex is the offset from menuBase, so the shown entry is menuBase + selectedIndex.
     * In state 3 the range 14 to 19 lets selectedIndex run 0 to 5 and wrap at either end. gameIds
     * holds each game's title index.
     */
    public static int menuBase, menuEnd, menuY, selectedIndex, levelIndex, gameCount , gameIds[];
    /**
     * Set true by select and false by back in state 1, and toggled from the menus; playSound does
     * nothing while it is false.
     */
    public static boolean musicOn;
    /**
     * Both splash images are set to null when drawIntro finishes.
     */
    public static Image introLogo, splashImage;
    /**
     * Scratch buffers of 25 and 5 rectangles created on command 0; checkCollision fills hitPointsA
     * with rectangles of its first sprite and hitPointsB with those of its second.
     */
    private static HitRect hitPointsA[];
    private static HitRect hitPointsB[];
    /**
     * Frame delta from getFrameDelta, refreshed at the start of each update. Most sprites animate
     * by it, and level 2 divides its hold limit by it.
     */
    public static int frameTicks;
    public final static int splashLogo = 1028;
    /**
     * Falling items of level 0 in creation order. drawPlaying walks and removes them, and
     * updateHands starts a new drop only while fewer than 3 are present.
     */
    public static Vector spawned;
    /**
     * 1 or 2; drawPlayer flips it when animation 2 ends. updateState uses it to choose the x limit
     * and which direction key starts the next animation 2, and drawPlaying uses it to choose the
     * catcher's reaction.
     */
    public int playerMode = 1;
    /**
     * Pixels the player moves per level-0 update; resetPlayfield, which loading step 1 runs, sets
     * it to 8 before play.
     */
    public int moveSpeed = 4;
    /**
     * minY and maxY are the lower and upper limits of the player's x coordinate in updateState;
     * maxY also sets the mode-2 clamp at maxY - 20.
     */
    public int minY = -15;
    public int maxY = 100;
    public int score = 0;
    /**
     * Number of updates an idle walker waits before walking in. drawHud lowers it from 50 to 30 in
     * the second minute and to 20 after 90 seconds.
     */
    public int spawnDelay = 50;
    /**
     * Pixels an item is pushed right when it bounces off the catcher, unless it is in falling
     * animation 1.
     */
    public int catchOffset = 40;
    /**
     * Three drop points as {x, y}. Walkers stop at the x of the point picked by leftTarget or
     * rightTarget, and spawnItem creates the item at that point.
     */
    public int spawnPoints[][] = {{31, 58}, {79, 58}, {112, 58}};
    public int catchCount = 0;
    /**
     * catchCount counts items that reach handSprite and gives the score. missCount counts items
     * whose animation 2 ends and hits on the player, and four misses lose the round.
     */
    public int missCount = 0;
    public Image backgroundImage = null;
    public Image progressImage = null;
    public Sprite playerSprite;
    public Sprite handSprite;
    public Sprite dropSprite;
    public Sprite burstSprite;
    public Sprite emblemSprite;
    /**
     * burstShown keeps emblemSprite playing over the player after a hit, and effectShown keeps
     * burstSprite playing at the hand after a catch; each clears when its animation ends.
     */
    public boolean burstShown = false;
    public boolean effectShown = false;
    /**
     * While true, paintScreen overlays drawPanel and the level logic is skipped: level 0 leaves
     * the walkers and movement alone, and levels 1 and 2 return early.
     */
    public boolean paused = false;
    /**
     * True while the info panel waits for the player. updateState clears it on jump or select,
     * which starts the countdown in drawPanel; loading and every retry set it back to true.
     */
    public boolean introDone = true;
    public Sprite leftWalker;
    public Sprite rightWalker;
    /**
     * Index 0 to 2 into spawnPoints, or -1 when no drop is pending; an idle walker picks a new one
     * on every update.
     */
    public int leftTarget = -1;
    public int rightTarget = -1;
    /**
     * Shared by both walkers: each idle walker increments it, so with both idle it rises by 2 per
     * update, and the first walker to start walking zeroes it.
     */
    public int walkTimer = 0;
    /**
     * panelY is the info panel's top edge and moves 5 px per paint: from -75 it reaches 35 after
     * 22 paints, when the text and the Ok bar appear, and it comes to rest at 40. panelTarget is
     * the string index of the panel text, 42, 43 or 44 by level.
     */
    public static int panelY = -75;
    public static int panelTarget = -1;
    /**
     * panelTimer counts countdown paints in drawPanel; loading and each retry reset panelY and
     * panelTimer.
     */
    public static int panelTimer = 0;
    /**
     * Hit layer of the second sprite that matched in the last successful checkCollision.
     */
    public static int hitIndex = 0;
    /**
     * Level 0 clock: seconds advances when more than 1000 ms have passed since lastTick and rolls
     * into minutes after 59.
     */
    public int minutes = 0, seconds = 0;
    public long lastTick = 0, nowTick = 0;
    /**
     * usedMask and usedCount track pickUniqueIndex results. characterIndex is the chosen
     * character, 0 or 1, and offsets many animation numbers. timeLeft counts updates down from
     * 2400 in levels 1 and 2.
     */
    public static int usedMask, usedCount, characterIndex, timeLeft;
    public Image fieldImage;
    /**
     * ballX, ballY is the top-left of the level-2 box, moved in 32 px steps. grabX, grabY and
     * grabIndex record where and on which slot it last locked, -1 for none, and held is true while
     * it is locked on a slot.
     */
    public static int ballX, ballY, grabX, grabY, grabIndex;
    public static boolean held;
    /**
     * ballW and ballH are the box size taken from fieldImage, and holdState 1 means the box is
     * locked. activeCount counts active slots and is capped by difficulty; a new special animation
     * starts only while activeSpecial is below 1. hitsScored wins at 40 and missedCount shortens
     * the bar.
     */
    public static int ballW, ballH, holdState, holdTimer, activeCount, activeSpecial, hitsScored, missedCount, difficulty;
    /**
     * Index of the slot the level-2 box is locked on, or -1.
     */
    public static int grabbedSlot = -1;
    public FrameSet dataSprites, fieldSprites;
    public Sprite mainActor, handActor, auxActor, slotSprites[], slotEffects[];
    /**
     * grabBox is the box's rectangle for the overlap test; slotBoxes is a 100-entry buffer that
     * getAllHitRects fills for one slot at a time.
     */
    public static HitRect grabBox, slotBoxes[];
    /**
     * Level 1 data: slotHeat is each slot's heat from 0 to 12, slotRate the number of updates
     * between heat losses, and selectedSlot the slot the player heats. phase is 0 at the start, 1
     * while the cursor advances towards a win and 2 while it retreats towards a loss.
     */
    public static int slotHeat[], slotRate[], selectedSlot, phase;
    public Image loseImage, cueImage, hudImage, clockImage;
    public FrameSet numberSprite;
    public Sprite cursorSprite;
    public FrameSet frameSprite;
    /**
     * reward adds up the jump bonuses of level 1 and is compared with timeLeft; idleTicks counts
     * updates without jump and stops at 50.
     */
    public static int reward, idleTicks, loadingCounter = 2;
    public Sprite titleSprite, tintSprite, panelSprite, resultSprite, creditSprite;
    public int textAlign;
    /**
     * Paints of the highlighted menu entry after select; the menu action runs when it reaches 5.
     */
    public int blinkCount = 0;
    public int pointerX = 82, pointerY = 59;
    /**
     * Each holds the last animate result of its sprite, so true means that animation is still
     * playing.
     */
    public boolean titleDone, panelDone, selectDone, selectPressed;
    public int blinkFrame;
    /**
     * nameBuffer holds four editable characters and playerName its latest copy; nameCursor, 0 to
     * 3, is the edited position and nameChar the character there.
     */
    public static String playerName = "ANON";
    public static StringBuffer nameBuffer = new StringBuffer("AAAA");
    public static int nameCursor;
    public static int nameTick;
    public static char nameChar = 'A';
    public boolean showHands = true;
    /**
     * Next loading step. drawLoading calls loadAssets with it once per paint and leaves for state
     * 6 after step 20.
     */
    public int loadStep = 1;
    /**
     * Set by select on a menu entry. While it is true the menu arrows are ignored and
     * drawLevelSelect blinks the entry.
     */
    public static boolean inputLocked = false;
    public int introTicks;
    /**
     * aiPullX keeps the cursor's starting left edge in level 1 and is 0 until the first update
     * records it. dragOffset counts the text lines scrolled.
     */
    public static int aiPullX, dragOffset;
    /**
     * scrollTarget is the y at which drawScrollText paints the text.
     */
    public static int scrollTarget, contentHeight, viewHeight;
    /**
     * x of the scroll marker's right edge; drawScrollText draws the marker with anchor 0x18,
     * Graphics.TOP | Graphics.RIGHT.
     */
    public int listX = 176 - 6;
    /**
     * scrollY is the marker's offset below the window top and scrollMax its largest value.
     */
    public int scrollY = 5, scrollMax = 0;
    /**
     * Number of games playable from the game list, starting at 1. Wins in states 19 and 21 raise
     * it to at most 2 and 3.
     */
    public static int unlockedCount;
    /**
     * Best score per level, indexed by levelIndex. It is read from the record and raised only on
     * wins.
     */
    public static int bestScores[] = new int[3];

    public ArcadeCanvas(MIDlet midlet) {
        super(midlet);
    }

    /**
     * Command 0 builds shared buffers and splash images and loads the saved data; the other
     * commands stop or restart the music of the current screen, or save. Local handling runs
     * before super.handleEvent for every command.
     */
    @Override
    public final void handleEvent(int cmd) {
        if (cmd == 0) {
            // Default frame time and maximum, which enterState also restores; levels 1 and 2 lower
            // them while playing.
            setFrameTime(100);
            setMaxFrameTime(1000);
            hitPointsA = HitRect.createArray(null, 25);
            hitPointsB = HitRect.createArray(null, 5);
            // slotBoxes needs room for every hit rectangle that getAllHitRects returns for one
            // level-2 slot.
            slotBoxes = HitRect.createArray(null, 100);
            spawned = new Vector(0, 0);
            textRenderer = new TextRenderer(this);
            stringTable = new StringTable(2072 + 2);
            introLogo = Assets.getImage(splashLogo);
            splashImage = Assets.getImage(1026);
            shadowImage = Assets.getImage(1031);
            random = new Random();
            // gameCount ends at 3, one per level, matching the three entries of bestScores.
            gameCount = 0;
            gameCount++;
            gameCount++;
            gameCount++;
            gameIds = new int[gameCount];
            // persistData(0) reads gameCount ids into gameIds, so the array must exist first; the
            // loop below then writes 23, 24 and 25 over whatever was read.
            persistData(0);
            int i=0;
            // Fills three entries per pass, so gameCount must be a multiple of 3. handleInput maps
            // ids 23, 24 and 25 to levelIndex 0, 1 and 2.
            while(i<gameCount){
                gameIds[i++]=23;
                gameIds[i++]=24;
                gameIds[i++]=25;
            }
        } else if (cmd == 1) {
            stopSound();
            // Only a running, unpaused game leaves for the in-game menu (state 12); otherwise the
            // command only stops the sound.
            if (screenState == 15 && !paused) {
                dragOffset = 0;
                scrollTarget = 0;
                scrollY = 0;
                inputLocked = false;
                selectPressed = false;
                blinkFrame = 0;
                blinkCount = 0;
                screenState = 12;
                enterState();
            }
        } else if (cmd == 2) {
            switch (screenState) {
                case 15:
                    if (!paused) {
                        switch (levelIndex) {
                        }
                    }
                    break;
            }
        } else if (cmd == 5) {
            // Restarts the music of the screen: sound 8, 6 or 7 by level during play, 1 in state 2,
            // and 2 on the result screens.
            switch (screenState) {
                case 2:
                    playSound(1);
                    break;
                case 15:
                if (!paused) {
                    switch (levelIndex) {
                        case 0:
                            playSound(8);
                            break;
                        case 1:
                           playSound(6);
                            break;
                         case 2:
                            playSound(7);
                            break;
                    }
                }
                break;
                case 19:
                case 21:
                case 23:
                    playSound(2);
                    break;
            }
        } else if (cmd == 3) {
            // Saves unlockedCount, the game ids and bestScores to record 0.
            persistData(1);
        }
        super.handleEvent(cmd);
    }

    /**
     * One logic tick: takes the frame delta, reads the keys, scrolls the current text by the arrow
     * keys, then hands the same key state to handleInput for screenState.
     */
    public final void update() {
        // Takes the measured time since the previous tick once, so that every animation step in
        // this tick uses the same value.
        frameTicks = getFrameDelta();
        // handleInput and the scroll code below both test the key state read here.
        pollKeys();
        // panelDone holds the last panelSprite.animate result. While it is true the arrows only
        // reset dragOffset; scrolling starts once the panel animation has stopped, which is also
        // when drawCharacterPick shows the text.
        if (screenState == 41) {
            if (panelDone) {
                if (isGameRight()) {
                    dragOffset = 0;
                } else if (isGameLeft()) {
                    dragOffset = 0;
                }
            } else if (isGameRight()) {
                // dragOffset counts text lines scrolled, and scrollTarget moves one line height
                // per step the opposite way. contentHeight and viewHeight are line counts from the
                // last drawScrollText call, so with 12 lines and a 5-line view dragOffset stops at 7.
                if (contentHeight > viewHeight + dragOffset) {
                    dragOffset++;
                    scrollTarget -= textRenderer.getLineHeight();
                }
            } else if (isGameLeft() && dragOffset > 0) {
                dragOffset--;
                scrollTarget += textRenderer.getLineHeight();
            }
        } else if (screenState == 3) {
            if (inputLocked && blinkCount < 5) {
                if (isGameRight()) {
                    dragOffset = 0;
                    scrollY = 0;
                } else if (isGameLeft()) {
                    dragOffset = 0;
                    scrollY = 0;
                }
            } else if (blinkCount >= 5 && screenState != 3) {
                if (isGameRight()) {
                    if (contentHeight > viewHeight + dragOffset) {
                        dragOffset++;
                        scrollTarget -= textRenderer.getLineHeight();
                    }
                } else if (isGameLeft() && dragOffset > 0) {
                    dragOffset--;
                    scrollTarget += textRenderer.getLineHeight();
                }
            }
        } else {
            // Elsewhere the arrows scroll only once introTicks reaches 10. enterState zeroes it,
            // so scrolling starts on the tenth update after a screen change.
            if (introTicks < 10) {
                introTicks++;
            }
            if (isGameRight() && introTicks >= 10) {
                if (contentHeight > viewHeight + dragOffset) {
                    dragOffset++;
                    scrollTarget -= textRenderer.getLineHeight();
                }
            } else if (isGameLeft() && introTicks >= 10 && dragOffset > 0) {
                dragOffset--;
                scrollTarget += textRenderer.getLineHeight();
            }
        }
        // Menus and play react to the same keys after the scrolling above.
        handleInput();
        // Every state but 15 drops its keys after the update; gameplay keeps held keys.
        if (screenState != 15) {
            requestRepaint();
        }
    }

    /**
     * Pause overlay of the three levels, drawn by paintScreen while paused. With introDone true it
     * slides in an info panel and waits; once updateState clears introDone, panelTimer counts
     * paints through a three-step animation and a cue image, then unpauses the level and restarts
     * its music.
     */
    private void drawPanel(Graphics g) {
        // panelTimer advances only during the countdown, not while the info panel is up.
        if (!introDone) {
            panelTimer++;
        }
        if (panelTimer < 10 && !introDone) {
            // loseImage is treated as three equal columns. The clip shows one column and
            // panelTimer / 7 picks the offset, so panelTimer 7 gives offset 1 and shifts the image
            // left by one column width.
            g.setClip(88 - loseImage.getWidth() / 6, 90, loseImage.getWidth() / 3, loseImage.getHeight());
            g.drawImage(loseImage, 88 - loseImage.getWidth() / 6 - ((loseImage.getWidth() / 3) * (panelTimer / 7)), 90, 0x14);
            g.setClip(0, 0, 176, 204);
        } else if (panelTimer < 20 && !introDone) {
            g.setClip(88 - loseImage.getWidth() / 6, 90, loseImage.getWidth() / 3, loseImage.getHeight());
            g.drawImage(loseImage, 88 - loseImage.getWidth() / 6 - ((loseImage.getWidth() / 3) * (panelTimer / 7)), 90, 0x14);
            g.setClip(0, 0, 176, 204);
        } else if (panelTimer < 25 && !introDone) {
            g.drawImage(cueImage, 88 - cueImage.getWidth() / 2, 90, 0x14);
        } else if (panelTimer > 25) {
            // Once paused is false, paintScreen stops calling drawPanel; panelTimer is zeroed for the
            // next pause.
            paused = false;
            panelTimer = 0;
            // Same music choice as handleEvent makes for command 5.
            switch (levelIndex) {
                case 0:
                    playSound(8);
                    break;
                case 1:
                    playSound(6);
                    break;
                case 2:
                    playSound(7);
                    break;
            }
        }
        // The info panel is a rounded rectangle whose top starts at panelY -75 and moves down 5 px
        // per paint; its text and the Ok bar appear once panelY reaches 35, and the panel stops at
        // 40.
        if (introDone) {
            g.setColor(0x660066);
            g.fillRoundRect(10, panelY, 150, 68, 20, 20);
            if (panelY <= 35) {
                panelY += 5;
            }
            if (panelY >= 35) {
                drawScrollText(g, panelTarget, 55, 140, 96);
                g.setColor(0x660066);
                g.fillRoundRect(2, 184, 174, 40, 10, 10);
                drawTextAt(g, "Ok", 5, 189, 20, 1);
            }
        }
    }

    /**
     * Returns a value from a to b inclusive, with b not below a. The remainder of nextInt by the
     * range size b + 1 - a lies between -(size - 1) and size - 1, and its absolute value between 0
     * and size - 1; for randomRange(100, 250) the size is 151 and the result runs 100 to 250.
     */
    private static int randomRange(int a, int b) {
        int v = Math.abs(random.nextInt() % ((b + 1) - a)) + a;
        return v;
    }

    /**
     * Tests every hit rectangle of a against every hit rectangle of b, both shifted from frame to
     * screen coordinates by screenX and screenY, and returns true at the first overlap. The
     * scratch arrays made on command 0 hold 25 and 5 entries.
     */
    private static boolean checkCollision(Sprite a, Sprite b) {
        int framesA = a.getHitLayerCount();
        for (int i = 0; i < framesA; i++) {
            int rectsA = a.getHitRects(hitPointsA, i);
            for (int j = 0; j < rectsA; j++) {
                HitRect rectA = hitPointsA[j];
                rectA.x += a.screenX;
                rectA.y += a.screenY;
                int framesB = b.getHitLayerCount();
                for (int k = 0; k < framesB; k++) {
                    int rectsB = b.getHitRects(hitPointsB, k);
                    for (int l = 0; l < rectsB; l++) {
                        HitRect rectB = hitPointsB[l];
                        rectB.x += b.screenX;
                        rectB.y += b.screenY;
                        if (rectB.intersects(rectA)) {
                            // hitIndex keeps the layer of b that matched. It is written only on a
                            // hit, and drawPlaying reads it only after a true result.
                            hitIndex = k;
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Adds a FallingItem of random type 0 to 4 at drop point targetIndex, which must be 0, 1 or 2;
     * the walkers pass their current target.
     */
    private void spawnItem(int targetIndex) {
        int type = randomRange(0, 4);
        int i = targetIndex;
        spawned.addElement(new FallingItem(this, spawnPoints[i][0], spawnPoints[i][1], type));
    }

    /**
     * Moves the two walkers through their animations: 1 waits off screen, 4 walks right and 2
     * walks left by 4 px, 0 leads into 3, and 3 drops items, then walks on in a random direction.
     * The blocks run in order, so a walker switched to 3 in a walking block also runs the drop
     * block in the same update.
     */
    private void updateHands() {
        if (leftWalker.getAnimation() == 1) {
            walkTimer++;
            leftWalker.animate(40);
            leftTarget = randomRange(0, 2);
            // A walker waiting left of the screen, at x below 0, walks in to the right once
            // walkTimer passes spawnDelay; one waiting right of 176 walks in to the left.
            if (leftWalker.getX() < 0 && leftWalker.getAnimation() == 1 && walkTimer > spawnDelay) {
                walkTimer = 0;
                leftWalker.setAnimation(4);
            }
            if (leftWalker.getX() > 176 && leftWalker.getAnimation() == 1 && walkTimer > spawnDelay) {
                walkTimer = 0;
                leftWalker.setAnimation(2);
            }
        }
        if (leftWalker.getAnimation() == 4) {
            leftWalker.animate(40);
            leftWalker.setX(leftWalker.getX() + 4);
            // A drop starts on reaching the target's x while the other walker is not dropping and
            // fewer than 3 items exist. Lead-in 0 replaces 3 for drop point 0 when items are
            // already falling and the player is right of x 58.
            if (leftTarget != -1 && leftWalker.getX() >= spawnPoints[leftTarget][0] && rightWalker.getAnimation() != 3 && spawned.size() < 3) {
                if (spawned.size() >= 1 && playerSprite.getX() > 58 && leftTarget == 0) {
                    leftWalker.setAnimation(0);
                } else {
                    leftWalker.setAnimation(3);
                }
            }
            // At x 196 the walker is off screen and waits again.
            if (leftWalker.getX() >= 196) {
                leftWalker.setAnimation(1);
            }
        }
        // Lead-in 0 hands over to the drop animation when it ends.
        if (leftWalker.getAnimation() == 0) {
            if (!leftWalker.animate(40)) {
                leftWalker.setAnimation(3);
            }
        }
        if (leftWalker.getAnimation() == 2) {
            leftWalker.animate(40);
            leftWalker.setX(leftWalker.getX() - 4);
            if (leftTarget != -1 && leftWalker.getX() <= spawnPoints[leftTarget][0] && rightWalker.getAnimation() != 3 && spawned.size() < 3) {
                if (spawned.size() >= 1 && playerSprite.getX() > 58 && leftTarget == 0) {
                    leftWalker.setAnimation(0);
                } else {
                    leftWalker.setAnimation(3);
                }
            }
            // The left walker waits again from x -30; the right walker uses -50.
            if (leftWalker.getX() <= -30) {
                leftWalker.setAnimation(1);
            }
        }
        if (leftWalker.getAnimation() == 3) {
            boolean inAction = leftWalker.animate(40);
            // spawnItem runs on every update while the drop animation is on frame 0.
            if (leftWalker.getFrameIndex() == 0) {
                spawnItem(leftTarget);
            }
            // When the drop ends the target is cleared, so the walker cannot drop again before it
            // waits, and it walks on left or right with equal chance.
            if (!inAction) {
                leftTarget = -1;
                int r = randomRange(1, 2);
                switch (r) {
                    case 1:
                        leftWalker.setAnimation(2);
                        break;
                    case 2:
                        leftWalker.setAnimation(4);
                        break;
                }
            }
        }
        // The right walker follows the same rules with rightTarget and an exit at -50.
        if (rightWalker.getAnimation() == 1) {
            rightWalker.animate(40);
            walkTimer++;
            rightTarget = randomRange(0, 2);
            if (rightWalker.getX() < 0 && rightWalker.getAnimation() == 1 && walkTimer > spawnDelay) {
                walkTimer = 0;
                rightWalker.setAnimation(4);
            }
            if (rightWalker.getX() > 176 && rightWalker.getAnimation() == 1 && walkTimer > spawnDelay) {
                walkTimer = 0;
                rightWalker.setAnimation(2);
            }
        }
        if (rightWalker.getAnimation() == 4) {
            rightWalker.animate(40);
            rightWalker.setX(rightWalker.getX() + 4);
            if (rightTarget != -1 && rightWalker.getX() >= spawnPoints[rightTarget][0] && leftWalker.getAnimation() != 3 && spawned.size() < 3) {
                if (spawned.size() >= 1 && playerSprite.getX() > 58 && rightTarget == 0) {
                    rightWalker.setAnimation(0);
                } else {
                    rightWalker.setAnimation(3);
                }
            }
            if (rightWalker.getX() >= 196) {
                rightWalker.setAnimation(1);
            }
        }
        if (rightWalker.getAnimation() == 2) {
            rightWalker.animate(40);
            rightWalker.setX(rightWalker.getX() - 4);
            if (rightTarget != -1 && rightWalker.getX() <= spawnPoints[rightTarget][0] && leftWalker.getAnimation() != 3 && spawned.size() < 3) {
                if (spawned.size() >= 1 && playerSprite.getX() > 58 && rightTarget == 0) {
                    rightWalker.setAnimation(0);
                } else {
                    rightWalker.setAnimation(3);
                }
            }
            if (rightWalker.getX() <= -50) {
                rightWalker.setAnimation(1);
            }
        }
        if (rightWalker.getAnimation() == 0) {
            if (!rightWalker.animate(40)) {
                rightWalker.setAnimation(3);
            }
        }
        if (rightWalker.getAnimation() == 3) {
            boolean inAction = rightWalker.animate(40);
            if (rightWalker.getFrameIndex() == 0) {
                spawnItem(rightTarget);
            }
            if (!inAction) {
                rightTarget = -1;
                int r = randomRange(1, 2);
                switch (r) {
                    case 1:
                        rightWalker.setAnimation(2);
                        break;
                    case 2:
                        rightWalker.setAnimation(4);
                        break;
                }
            }
        }
    }

    /**
     * Advances both walkers' animations once more after updateHands, then paints them.
     */
    private void drawHands(Graphics g) {
        leftWalker.animate(40);
        rightWalker.animate(40);
        leftWalker.paint(g);
        rightWalker.paint(g);
    }

    /**
     * Advances only the player's one-shot animations and chains each finished one to the next:
     * when 2 ends playerMode flips and the sprite lands on 4 for mode 2 or 1 for mode 1, 0 returns
     * to 1, and 3 returns to 4. Animations 1 and 4 are painted without being advanced here.
     */
    private void drawPlayer(Graphics g) {
        boolean playerInAction;
        if (playerSprite.getAnimation() == 2 && (!(playerInAction = playerSprite.animate(40)))) {
            if (playerMode == 1) {
                playerMode = 2;
                playerSprite.setAnimation(4);
            } else {
                playerSprite.setAnimation(1);
                playerMode = 1;
            }}
        if (playerSprite.getAnimation() == 0 && (!(playerInAction = playerSprite.animate(40)))) {
            playerSprite.setAnimation(1);
        }
        if (playerSprite.getAnimation() == 3 && (!(playerInAction = playerSprite.animate(40)))) {
            playerSprite.setAnimation(4);
        }
        playerSprite.paint(g);
        g.setColor(0, 0xff, 0);
    }

    /**
     * Runs and paints one frame of level 0: background, catcher, walkers, each falling item with
     * its collisions and movement, then the player, the hand, the catch and hit effects and the
     * HUD, which may end the round. Items move in this paint pass, so their speed follows the
     * paint rate.
     */
    private void drawPlaying(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(backgroundImage, 0, 0, 0x14);
        drawCatcher(g);
        drawHands(g);
        // Removing an item lowers i so the next item is not skipped. removeElement returns false
        // once the item is gone, so i drops only once per item even when several checks below
        // match it.
        for (int i = 0; i < spawned.size(); i++) {
            FallingItem item = (FallingItem) spawned.elementAt(i);
            // Frames 6 and 7 clear caught, so the item can bounce off the catcher again later.
            if (item.sprite.getFrameIndex() == 6 || item.sprite.getFrameIndex() == 7) {
                item.caught = false;
            }
            // Group 0 of dropSprite bounces the item: unless it is falling it is pushed
            // catchOffset (40) px right, and caught stops it bouncing again on the next frame.
            // Group 1 only plays the catcher's reaction for the player's facing.
            if (checkCollision(item.sprite, dropSprite) && !item.caught) {
                if (hitIndex == 0) {
                    if (item.sprite.getAnimation() != 1) {
                        item.sprite.setX(item.sprite.getX() + catchOffset);
                    }
                    item.sprite.setAnimation(0);
                    item.caught = true;
                }
                if (hitIndex == 1) {
                    if (playerMode == 1) {
                        dropSprite.setAnimation(1);
                    } else {
                        dropSprite.setAnimation(2); 
                    }
                }
            }
            // A falling item that touches the player, unless it is bouncing in animation 0, is
            // removed and switched to animation 2 at its frame's point 0, 20 px higher. The emblem
            // over the player then counts a miss when it ends.
            if (checkCollision(item.sprite, playerSprite) && item.sprite.getAnimation() != 0) {
                if (spawned.removeElement(item)) {
                    i--;
                }
                burstShown = true;
                emblemSprite.setAnimation(0);
                emblemSprite.setX(playerSprite.getX() + playerSprite.getFrame().getPointX(0));
                emblemSprite.setY(playerSprite.getY() + playerSprite.getFrame().getPointY(0));
                int nx = item.sprite.getX() + item.sprite.getFrame().getPointX(0);
                int ny = item.sprite.getY() + item.sprite.getFrame().getPointY(0);
                item.sprite.setAnimation(2);
                item.sprite.setX(nx);
                item.sprite.setY(ny - 20);
            }
            // An item reaching handSprite is removed and counted as caught; burstSprite plays at
            // the hand frame's point 0 moved 22 px right and 10 px up.
            if (checkCollision(item.sprite, handSprite)) {
                if (spawned.removeElement(item)) {
                    i--;
                }
                catchCount++;
                effectShown = true;
                burstSprite.setAnimation(0);
                burstSprite.setX(handSprite.getFrame().getPointX(0) + 22);
                burstSprite.setY(handSprite.getFrame().getPointY(0) - 10);
            }
            // Items in animation 1 fall 5 px per frame; below y 164 they switch to animation 2 at
            // y 184.
            if (item.sprite.getAnimation() == 1 && item.sprite.getY() > 164) {
                item.sprite.setAnimation(2);
                item.sprite.setY(184);
            }
            if (item.sprite.getAnimation() == 1) {
                item.sprite.setY(item.sprite.getY() + 5);
            }
            boolean itemInAction;
            if (item.sprite.getAnimation() == 3 && (!(itemInAction = item.sprite.animate(40)))) {
                item.sprite.setAnimation(1);
            }
            // When animation 2 ends, the item is removed and counts as a miss.
            if (item.sprite.getAnimation() == 2) {
                item.sprite.getFrame();
                item.sprite.getFrame();
                if (!(itemInAction = item.sprite.animate(40))) {
                    if (spawned.removeElement(item)) {
                        i--;
                    }
                    missCount++;
                }
            }
            // When the bounce ends, the item switches to animation 2 at its frame's point 0 and
            // counts as a miss unless it reaches handSprite first.
            if (item.sprite.getAnimation() == 0) {
                if (!(itemInAction = item.sprite.animate(40))) {
                    int nx = item.sprite.getX() + item.sprite.getFrame().getPointX(0);
                    int ny = item.sprite.getY() + item.sprite.getFrame().getPointY(0);
                    item.sprite.setAnimation(2);
                    item.sprite.setX(nx);
                    item.sprite.setY(ny);
                }
            } else {
                // Items in animations other than 0, 2 and 3, such as falling animation 1, also get
                // move in addition to the 5 px drop above.
                if (item.sprite.getAnimation() != 2 && item.sprite.getAnimation() != 3) {
                    item.move();
                }
            }
            item.paint(g);
        }
        // The player, the hand and the effects are painted after the items so they stay on top.
        drawPlayer(g);
        handSprite.paint(g);
        boolean effectActive;
        if (effectShown) {
            if (!(effectActive = burstSprite.animate(40))) {
                effectShown = false;
            }
            burstSprite.paint(g);
        }
        if (burstShown) {
            emblemSprite.setX(playerSprite.getX() + playerSprite.getFrame().getPointX(0));
            emblemSprite.setY(playerSprite.getY() + playerSprite.getFrame().getPointY(0) - 10);
            emblemSprite.paint(g);
            boolean emblemActive;
            if (!(emblemActive = emblemSprite.animate(40))) {
                burstShown = false;
                missCount++;
            }
        }
        drawHud(g);
    }

    /**
     * dropSprite follows the player: x is the player's x + 19 and y is the player frame's point
     * 0 + 16, so a player at x 10 puts it at x 29. Reaction animations 1 and 2 return to 0 when they
     * finish.
     */
    private void drawCatcher(Graphics g) {
        dropSprite.setX(playerSprite.getX() + 24 - 5);
        dropSprite.setY(playerSprite.getY() + playerSprite.getFrame().getPointY(0) + 21 - 5);
        dropSprite.paint(g);
        boolean catcherInAction;
        if (dropSprite.getAnimation() == 1 && (!(catcherInAction = dropSprite.animate(40)))) {
            dropSprite.setAnimation(0);
        }
        if (dropSprite.getAnimation() == 2 && (!(catcherInAction = dropSprite.animate(40)))) {
            dropSprite.setAnimation(0);
        }
    }

    /**
     * Shows the sw by sh region of img that starts at (sx, sy) at (dx, dy) by clipping to the
     * target rectangle and offsetting the whole image; with sx 48 and sw 24 the third 24-pixel
     * column appears. The clip is then reset to the full screen.
     */
    private static void drawClipped(Graphics g, int dx, int dy, Image img, int sx, int sy, int sw, int sh) {
        g.setClip(dx, dy, sw, sh);
        g.drawImage(img, dx - sx, dy - sy, 0x14);
        g.setClip(0, 0, 176, 204);
    }

    /**
     * Advances the level-0 clock, adjusts spawnDelay, draws the time, the catch count and the miss
     * bar, and ends the round on four misses or at 1:59 elapsed.
     */
    private void drawHud(Graphics g) {
        if (!paused) {
            // The clock is checked once per paint, and the time does not advance while paused.
            nowTick = System.currentTimeMillis();
            if (seconds > 59) {
                minutes++;
                seconds = 0;
            }
            if (nowTick - lastTick > 1000L) {
                seconds++;
                lastTick = System.currentTimeMillis();
            }
            if (minutes >= 1) {
                if (seconds < 30) {
                    spawnDelay = 30;
                } else {
                    spawnDelay = 20;
                }
            }
            // The shown time counts down from 120 s: at 1 minute 15 seconds 45 s remain and show
            // as 00:45, and at the start 120 gives 02:00.
            int s = (120 - minutes * 60 - seconds) % 60;
            int m = (120 - minutes * 60 - seconds) / 60;
            clockFont.drawString(g, new StringBuffer("0").append(m).append(":").append(s < 10 ? "0" : "").append(s).toString(), 73, 6, 20);
            drawTextAt(g, new StringBuffer(" ").append(catchCount).toString(), 140, 6, 17, 1);
        } else {
            clockFont.drawString(g, "02:00", 73, 6, 20);
            drawTextAt(g, new StringBuffer(" ").append(catchCount).toString(), 140, 6, 17, 1);
        }
        // The bar is green across progressImage and red over missCount quarters of its width: with
        // a width of 80 each miss covers 20 px, and 4 misses fill it.
        g.setColor(0, 255, 0);
        g.fillRect(33, 7, progressImage.getWidth(), progressImage.getHeight());
        g.setColor(0xFF0000);
        int w = progressImage.getWidth() / 4;
        g.fillRect(33, 7, missCount * w, progressImage.getHeight());
        g.drawImage(progressImage, 33, 7, 0x14);
        // loadResultSprite must run before enterState, which sets resultSprite's animation for
        // state 20. The level's sprites are kept for a retry.
        if (missCount >= 4) {
            loadResultSprite();
            screenState = 20;
            stopSound();
            enterState();
        }
        // Each catch scores 1000. drawHud is the last call in drawPlaying, so no further drawing
        // this frame uses the sprites that resetState nulls, and resetState also clears paused, so
        // paintScreen skips drawPanel. loadPanelSprite must come before enterState, which sets
        // panelSprite's animation for state 19.
        if (minutes >= 1 && seconds >= 59) {
            // The round ends at 1 minute 59 seconds, when 00:01 is shown; 12 catches give 12000.
            score = catchCount * 1000;
            if (score > bestScores[levelIndex]) {
                bestScores[levelIndex] = score;
            }
            resetState();
            loadPanelSprite();
            screenState = 19;
            stopSound();
            enterState();
        }
    }

    /**
     * Starts a new round of pickUniqueIndex values.
     */
    private static void resetSlots() {
        usedCount = 0;
        usedMask = 0;
    }

    // Random value in [a, b] that has not been returned since the last reset
    private int pickUniqueIndex(int a, int b) {
        while (true) {
            // usedMask has one bit per value, bit v - a, so at most 32 values can be tracked. Once
            // every value of the range has been returned, or 32 have, the mask is cleared before
            // the next draw; with (0, 4), after five distinct results the next call starts afresh.
            // Draws repeat until an unmarked value comes up.
            if (usedCount >= 32 || usedCount >= b - a + 1) {
                resetSlots();
            }
            int v = randomRange(a, b);
            if ((usedMask & (1 << (v - a))) == 0) {
                usedMask |= (1 << (v - a));
                usedCount++;
                return v;
            }
        }
    }

    /**
     * Runs one update of the current level in state 15: level 0 moves the player and the walkers,
     * level 1 updates the slot heats and the cursor, and level 2 moves the box, runs the actors
     * and slots and tests the grab. Levels 1 and 2 can end the round here.
     */
    private void updateState() {
        pollKeys();
        // Each flag reads two sources: gameLeft is key UP or 18, gameRight DOWN or 24, gameUp LEFT
        // or 20, gameDown RIGHT or 22, and jump FIRE or 21.
        boolean gameLeft = isGameLeft() || isUpPressed();
        boolean gameRight = isGameRight() || isActionPressed();
        boolean gameUp = isGameUp() || isDownPressed();
        boolean gameDown = isGameDown() || isRightPressed();
        boolean jump = isFirePressed() || isLeftPressed();
        boolean pause = isSelectPressed();
        // The first jump or select dismisses the info panel and starts drawPanel's countdown.
        if (jump || pause) {
            introDone = false;
        }
        switch (levelIndex) {
            case 0:
                // Mode 1 keeps x at 0 or more; in mode 2 any x of 80 (maxY - 20) or more is set
                // back to 80.
                if (playerMode == 1 && playerSprite.getX() < 0) {
                    playerSprite.setX(0);
                }
                if (playerMode == 2 && playerSprite.getX() >= maxY - 20) {
                    playerSprite.setX(maxY - 30 + 10);
                }
                if (!paused) {
                    updateHands();
                    // gameUp in mode 1 starts animation 2, which flips the mode when it ends;
                    // otherwise it moves the player left and switches 4 to 3. The bound is tested
                    // before the step, so with moveSpeed 8 from x 10 the player goes to 2, -6, -14
                    // and -22, then stops.
                    if (gameUp) {
                        if (playerMode == 1 && playerSprite.getAnimation() != 2) {
                            playerSprite.setAnimation(2);
                        } else {
                            if (playerSprite.getAnimation() == 4) {
                                playerSprite.setAnimation(3);
                            }
                            if (playerSprite.getX() > minY) {
                                playerSprite.setX(playerSprite.getX() - moveSpeed);
                            }
                        }
                    } else if (playerSprite.getAnimation() != 2 && playerMode == 2) {
                        playerSprite.setAnimation(4);
                    }
                    // gameDown in mode 2 starts animation 2 and ends the update; otherwise it
                    // moves the player right by moveSpeed while x is below maxY (100) and switches
                    // 1 to 0.
                    if (gameDown) {
                        if (playerMode == 2 && playerSprite.getAnimation() != 2) {
                            playerSprite.setAnimation(2);
                            return;
                        }
                        if (playerSprite.getAnimation() == 1) {
                            playerSprite.setAnimation(0);
                        }
                        if (playerSprite.getX() < maxY) {
                            playerSprite.setX(playerSprite.getX() + moveSpeed);
                            return;
                        }
                        break;
                    }
                    // Without gameDown, a mode-1 player not in animation 2 returns to animation 1.
                    if (playerSprite.getAnimation() != 2 && playerMode == 1) {
                        playerSprite.setAnimation(1);
                        return;
                    }
                }
                break;
            // Level 1: four slots lose heat over time and jump adds heat to the selected one. The
            // cursor advances 10 px per update towards x 176, which wins, or retreats past the
            // left edge, which loses; the heats, timeLeft and reward decide which.
            case 1: {
                if (paused) {
                    return;
                }
                // bounds is refilled from cursorSprite each time it is read.
                HitRect bounds = new HitRect();
                // aiPullX of 0 marks the first update of the round, since enterState zeroes it.
                // The frame time and max frame time are lowered, and the cursor's starting left edge is
                // kept for the check further down. If that edge is itself 0, this block runs again
                // on the next update.
                if (aiPullX == 0) {
                    setFrameTime(10);
                    setMaxFrameTime(100);
                    cursorSprite.getBounds(bounds);
                    aiPullX = bounds.x;
                }
                // When a cursor animation other than the idle one, 0 + characterIndex, ends, the
                // cursor goes back to idle.
                boolean cursorActive = cursorSprite.animate(frameTicks);
                if (cursorSprite.getAnimation() != 0 + characterIndex && !cursorActive) {
                    cursorSprite.setAnimation(0 + characterIndex);
                }
                // At timeLeft 0 a busy cursor right of x 88 starts advancing and one at 88 or left
                // starts retreating.
                if (timeLeft > 0) {
                    timeLeft--;
                } else {
                    timeLeft = 0;
                    if (cursorSprite.getAnimation() != 0 + characterIndex) {
                        if (cursorSprite.screenX > 88) {
                            phase = 1;
                        } else {
                            phase = 2;
                        }
                    }
                }
                // For the first 19 updates of a round, timeLeft 2399 down to 2381, nothing below
                // runs unless jump, gameUp or gameDown is held.
                if (timeLeft > 2380 && !jump && !gameUp && !gameDown) {
                    return;
                }
                // Counted before decay and input: hot slots have heat 8 or more, cold ones 4 or
                // less.
                int hotCount = 0;
                int coldCount = 0;
                for (int slot = 0; slot <= 3; slot++) {
                    if (slotHeat[slot] >= 8) {
                        hotCount++;
                    }
                    if (slotHeat[slot] <= 4) {
                        coldCount++;
                    }
                }
                // A slot loses 1 heat on updates where timeLeft is a multiple of its rate, so rate
                // 15 means every 15th update. A slot already at 0 sends the cursor back unless it
                // is advancing.
                for (int slot = 0; slot <= 3; slot++) {
                    if (timeLeft % slotRate[slot] == 0) {
                        if (slotHeat[slot] > 0) {
                            slotHeat[slot]--;
                        } else {
                            slotHeat[slot] = 0;
                            if (phase != 1) {
                                phase = 2;
                            }
                        }
                    }
                }
                // While any slot is cold and the cursor is idle or finished, it plays animation 2
                // + characterIndex.
                if (phase != 1 && coldCount > 0 && (cursorSprite.getAnimation() == 0 + characterIndex || !cursorActive)) {
                    cursorSprite.setAnimation(2 + characterIndex);
                }
                if (gameUp) {
                    if (selectedSlot > 0) {
                        selectedSlot--;
                    }
                    requestRepaint();
                }
                if (gameDown) {
                    if (selectedSlot < 3) {
                        selectedSlot++;
                    }
                    requestRepaint();
                }
                // idleTicks stops at 50, the value that sets all rates to 1 below.
                if (!jump && idleTicks < 50) {
                    idleTicks++;
                }
                // jump adds 1 to the selected slot only when its heat is 1 to 11, so a slot at 0
                // stays at 0 and 12 is the top.
                if (jump && phase != 2) {
                    if (slotHeat[selectedSlot] > 0 && slotHeat[selectedSlot] < 12) {
                        slotHeat[selectedSlot]++;
                    }
                    // && binds tighter than ||, so a finished cursor animation alone also
                    // qualifies. Each qualifying jump plays 4 + characterIndex and adds timeLeft /
                    // 40 to reward, or 1 once timeLeft is 40 or less; at timeLeft 2000 it adds 50.
                    if (hotCount >= 3 && cursorSprite.getAnimation() == 0 + characterIndex || !cursorActive) {
                        cursorSprite.setAnimation(4 + characterIndex);
                        reward += timeLeft > 40 ? timeLeft / 40 : 1;
                    }
                    idleTicks = 0;
                    requestRepaint();
                }
                // With 3 hot slots the rates become 30, 25, 20 and 15 for slots 3, 2, 0 and 1, and
                // with 4 hot slots 27, 22, 17 and 12. Otherwise each slot above 6 gets a fast
                // rate, faster when its partner (3 with 0, 2 with 1) is above 8, and slots at 6 or
                // below get 75, 70, 65 or 60; slotHeat[3] 7 with slotHeat[0] 9 gives slotRate[3]
                // 27.
                if (phase != 2) {
                    switch (hotCount - 1) {
                        case 2:
                            slotRate[3] = 30;
                            slotRate[2] = 25;
                            slotRate[0] = 20;
                            slotRate[1] = 15;
                            break;
                        case 3:
                            slotRate[3] = 27;
                            slotRate[2] = 22;
                            slotRate[0] = 17;
                            slotRate[1] = 12;
                            break;
                        default:
                            if (slotHeat[3] > 6) {
                                slotRate[3] = slotHeat[0] > 8 ? 27 : 35;
                            } else {
                                slotRate[3] = 75;
                            }
                            if (slotHeat[2] > 6) {
                                slotRate[2] = slotHeat[1] > 8 ? 22 : 30;
                            } else {
                                slotRate[2] = 70;
                            }
                            if (slotHeat[0] > 6) {
                                slotRate[0] = slotHeat[3] > 8 ? 17 : 25;
                            } else {
                                slotRate[0] = 65;
                            }
                            if (slotHeat[1] > 6) {
                                slotRate[1] = slotHeat[2] > 8 ? 12 : 20;
                                break;
                            }
                            slotRate[1] = 60;
                            break;
                    }
                    // After 50 updates without jump every slot loses 1 heat per update, so a slot
                    // at 8 empties in 8 updates.
                    if (idleTicks == 50) {
                        slotRate[3] = 1;
                        slotRate[2] = 1;
                        slotRate[0] = 1;
                        slotRate[1] = 1;
                    }
                    // Counted again because jump may have changed the heats.
                    int hot = 0;
                    int cold = 0;
                    for (int slot = 0; slot <= 3; slot++) {
                        if (slotHeat[slot] >= 8) {
                            hot++;
                        }
                        if (slotHeat[slot] <= 4) {
                            cold++;
                        }
                    }
                    cursorSprite.getBounds(bounds);
                    // Reads as (idleTicks above 10 with at most one cold slot) or (timeLeft above
                    // reward plus a random 100 to 250, with a cold slot or two hot ones, and the
                    // cursor right of its start). Either way warm slots get faster rates, down to
                    // 1 for slot 1 when slot 2 is above 8.
                    if (idleTicks > 10 && cold <= 1 || timeLeft > reward + randomRange(100, 250) && (cold >= 1 || hot > 1) && bounds.x > aiPullX) {
                        if (slotHeat[3] > 3) {
                            slotRate[3] = slotHeat[0] > 8 ? 15 : 20;
                        }
                        if (slotHeat[2] > 3) {
                            slotRate[2] = slotHeat[1] > 8 ? 10 : 15;
                        }
                        if (slotHeat[0] > 6) {
                            slotRate[0] = slotHeat[3] > 8 ? 2 : 5;
                        }
                        if (slotHeat[1] > 2) {
                            slotRate[1] = slotHeat[2] > 8 ? 1 : 3;
                        }
                    }
                } else {
                    // While the cursor retreats every slot loses 1 heat per update.
                    slotRate[3] = 1;
                    slotRate[2] = 1;
                    slotRate[0] = 1;
                    slotRate[1] = 1;
                }
                cursorSprite.getBounds(bounds);
                // The cursor advances once phase is 1 or its left edge is past x 58, and the round
                // is won when that edge reaches 176.
                if (phase == 1 || bounds.x > 58) {
                    if (bounds.x >= 176) {
                        // The score is 100 + timeLeft * 100, so finishing at timeLeft 600 gives
                        // 60100. timeLeft is left as it is, so the state-21 screen shows the same
                        // sum.
                        if (100 + timeLeft * 100 > bestScores[levelIndex]) {
                            bestScores[levelIndex] = 100 + timeLeft * 100;
                        }
                        // resetState drops the level-1 sprites and images, so the update returns
                        // right after the state change.
                        resetState();
                        loadPanelSprite();
                        screenState = 21;
                        enterState();
                        setFrameTime(100);
                        setMaxFrameTime(1000);
                        return;
                    }
                    // At 10 px per update a cursor whose left edge is at 60 needs 12 steps to
                    // reach 176.
                    cursorSprite.setX(cursorSprite.getX() + 10);
                    phase = 1;
                    if (cursorSprite.getAnimation() == 0 + characterIndex || !cursorActive) {
                        cursorSprite.setAnimation(4 + characterIndex);
                    }
                }
                // A cursor that is not retreating and whose right edge is still at 58 or more
                // stays where it is.
                if (phase != 2 && bounds.x + bounds.width >= 58) {
                    break;
                }
                // Once the right edge is left of 0 the round is lost; the level's assets are kept
                // so state 22 can restart it.
                if (bounds.x + bounds.width < 0) {
                    loadResultSprite();
                    screenState = 22;
                    enterState();
                    setFrameTime(100);
                    setMaxFrameTime(1000);
                    return;
                }
                cursorSprite.setX(cursorSprite.getX() - 10);
                phase = 2;
                break;
            }
            case 2:
                // The shorter frame time and max frame time are applied on every update unless the
                // measured delta, frameTicks, is exactly 50.
                if (frameTicks != 50) {
                    setFrameTime(10);
                    setMaxFrameTime(100);
                }
                if (paused){return;}
                // difficulty follows timeLeft: above 1800 it is 1, above 1200 2, above 800 3,
                // above 600 4, otherwise 5, so timeLeft 1000 gives 3. It caps activeCount and
                // raises the chance of special animations.
                if (timeLeft > 0) {
                    timeLeft--;
                    if (timeLeft > 1800) {
                        difficulty = 1;
                    } else if (timeLeft > 1200) {
                        difficulty = 2;
                    } else if (timeLeft > 800) {
                        difficulty = 3;
                    } else if (timeLeft > 600) {
                        difficulty = 4;
                    } else {
                        difficulty = 5;
                    }
                    // The box moves only while mainActor is idle (14 + characterIndex). gameUp and
                    // gameDown move it 32 px in x, gameLeft and gameRight 32 px in y, and a press
                    // at or past an edge puts it on that edge; any move releases the lock.
                    if (mainActor.getAnimation() == 14 + characterIndex) {
                        if (gameUp) {
                            if (ballX > 0) {
                                ballX -= 32;
                            } else {
                                ballX = 0;
                            }
                            holdState = 0;
                        } else if (gameDown) {
                            if (ballX < 176 - ballW) {
                                ballX += 32;
                            } else {
                                ballX = 176 - ballW;
                            }
                            holdState = 0;
                        } else if (gameLeft) {
                            if (ballY > 0) {
                                ballY -= 32;
                            } else {
                                ballY = 0;
                            }
                            holdState = 0;
                        } else if (gameRight) {
                            if (ballY < 204 - ballH) {
                                ballY += 32;
                            } else {
                                ballY = 204 - ballH;
                            }
                            holdState = 0;
                        }
                    }
                    // holdTimer rises only while the box is unlocked, and past difficulty * 250 /
                    // frameTicks the grab is cleared: with difficulty 2 and frameTicks 10 that
                    // limit is 50. The special check below increments the same counter.
                    if (holdState == 0 && holdTimer++ > difficulty * 250 / frameTicks) {
                        grabbedSlot = -1;
                        held = false;
                        holdState = 0;
                        holdTimer = 0;
                    }
                    if (activeSpecial != 0 && holdTimer++ > difficulty * 250 / frameTicks) {
                        activeSpecial = 0;
                    }
                    boolean[] slotActive = new boolean[5];
                    boolean[] effectActive = new boolean[5];
                    // Each animate result is used below as "animation still playing".
                    slotActive[4] = slotSprites[4].animate(frameTicks);
                    slotActive[0] = slotSprites[0].animate(frameTicks);
                    slotActive[1] = slotSprites[1].animate(frameTicks);
                    slotActive[3] = slotSprites[3].animate(frameTicks);
                    slotActive[2] = slotSprites[2].animate(frameTicks);
                    effectActive[4] = slotEffects[4].animate(frameTicks);
                    effectActive[0] = slotEffects[0].animate(frameTicks);
                    effectActive[1] = slotEffects[1].animate(frameTicks);
                    effectActive[3] = slotEffects[3].animate(frameTicks);
                    effectActive[2] = slotEffects[2].animate(frameTicks);
                    boolean actorActive = mainActor.animate(frameTicks);
                    boolean handActive = handActor.animate(frameTicks);
                    // auxActor returns to resting animation 22 when any other animation of it
                    // ends.
                    if (!auxActor.animate(frameTicks)) {
                        auxActor.setAnimation(22);
                    }
                    // A hit comes about like this: jump on an idle actor starts the swing, its end
                    // starts handActor's reach 16 + grabIndex, and when the reach ends with the
                    // box still locked hitsScored rises and handActor plays 21 at the box centre.
                    // When 21 ends, the grabbed slot is retired below.
                    if (!handActive) {
                        if (grabbedSlot != -1 && holdState == 1 && handActor.getAnimation() != 22 && handActor.getAnimation() != 21) {
                            hitsScored++;
                            handActor.setAnimation(21);
                            handActor.setX(grabX + ballW / 2);
                            handActor.setY(grabY + ballH / 2);
                        } else {
                            // A slot is retired only from its active animation, and slot 0 also
                            // from its special animation 0, which then lowers activeSpecial and
                            // resets the effect. Retiring lowers activeCount, clears the grab and
                            // ends the update.
                            if (handActor.getAnimation() == 21) {
                                switch (grabbedSlot) {
                                    case 0:
                                        if (slotSprites[grabbedSlot].getAnimation() != 2) {
                                            if (slotSprites[grabbedSlot].getAnimation() == 0) {
                                                activeSpecial--;
                                                slotEffects[grabbedSlot].setAnimation(5);
                                            }
                                            slotSprites[grabbedSlot].setAnimation(2);
                                            activeCount--;
                                            grabbedSlot = -1;
                                            held = false;
                                            holdState = 0;
                                            return;
                                        }
                                        break;
                                    case 1:
                                        if (slotSprites[grabbedSlot].getAnimation() != 5 - characterIndex && slotSprites[grabbedSlot].getAnimation() != 1 - characterIndex) {
                                            if (slotSprites[grabbedSlot].getAnimation() == 1 - characterIndex) {
                                                activeSpecial--;
                                                slotEffects[grabbedSlot].setAnimation(10);
                                            }
                                            slotSprites[grabbedSlot].setAnimation(5 - characterIndex);
                                            activeCount--;
                                            grabbedSlot = -1;
                                            held = false;
                                            holdState = 0;
                                            return;
                                        }
                                        break;
                                    case 2:
                                        if (slotSprites[grabbedSlot].getAnimation() != 1 && slotSprites[grabbedSlot].getAnimation() != 2) {
                                            if (slotSprites[grabbedSlot].getAnimation() == 2) {
                                                activeSpecial--;
                                                slotEffects[grabbedSlot].setAnimation(5);
                                            }
                                            slotSprites[grabbedSlot].setAnimation(1);
                                            activeCount--;
                                            grabbedSlot = -1;
                                            held = false;
                                            holdState = 0;
                                            return;
                                        }
                                        break;
                                    case 3:
                                        if (slotSprites[grabbedSlot].getAnimation() != 1 && slotSprites[grabbedSlot].getAnimation() != 0) {
                                            if (slotSprites[grabbedSlot].getAnimation() == 0) {
                                                activeSpecial--;
                                                slotEffects[grabbedSlot].setAnimation(5);
                                            }
                                            slotSprites[grabbedSlot].setAnimation(1);
                                            activeCount--;
                                            grabbedSlot = -1;
                                            held = false;
                                            holdState = 0;
                                            return;
                                        }
                                        break;
                                    case 4:
                                        if (slotSprites[grabbedSlot].getAnimation() != 1 && slotSprites[grabbedSlot].getAnimation() != 0) {
                                            if (slotSprites[grabbedSlot].getAnimation() == 0) {
                                                activeSpecial--;
                                                slotEffects[grabbedSlot].setAnimation(5);
                                            }
                                            slotSprites[grabbedSlot].setAnimation(1);
                                            activeCount--;
                                            grabbedSlot = -1;
                                            held = false;
                                            holdState = 0;
                                            return;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // A finished hand animation that scored nothing and retired nothing
                            // rests at 22.
                            handActor.setAnimation(22);
                        }
                    }
                    // Character 0 uses swing 0, idle 14 and pose 12, and character 1 uses 1, 15
                    // and 13. When the swing ends, handActor plays 16 + grabIndex and mainActor
                    // its reach 2 + 2 * grabIndex, or 3 + 2 * grabIndex for character 1.
                    if (characterIndex == 0) {
                        if (!actorActive) {
                            switch (mainActor.getAnimation()) {
                                case 0:
                                    handActor.setX(0);
                                    handActor.setY(0);
                                    handActor.setAnimation(16 + grabIndex);
                                    mainActor.setAnimation(2 + 2 * grabIndex);
                                    break;
                                // In idle, jump starts the swing only when the hand rests and the
                                // box is locked; the special key starts the pose and releases the
                                // lock.
                                case 14:
                                    if (jump) {
                                        if (handActor.getAnimation() == 22 && holdState == 1) {
                                            mainActor.setAnimation(0);
                                        }
                                        requestRepaint();
                                    }
                                    if (isSpecialPressed()) {
                                        holdState = 0;
                                        held = false;
                                        mainActor.setAnimation(12);
                                        requestRepaint();
                                    }
                                    break;
                                // Any other finished animation, such as the reach or the pose,
                                // returns to idle and clears the grab.
                                default:
                                    mainActor.setAnimation(14);
                                    grabX = -1;
                                    grabY = -1;
                                    grabIndex = -1;
                                    grabbedSlot = -1;
                                    held = false;
                                    holdState = 0;
                                    break;
                            }
                        }
                    } else if (!actorActive) {
                        switch (mainActor.getAnimation()) {
                            case 1:
                                handActor.setX(0);
                                handActor.setY(0);
                                handActor.setAnimation(16 + grabIndex);
                                mainActor.setAnimation(3 + 2 * grabIndex);
                                break;
                            case 15:
                                if (jump) {
                                    if (handActor.getAnimation() >= 22 && holdState == 1) {
                                        mainActor.setAnimation(1);
                                    }
                                    requestRepaint();
                                }
                                if (isSpecialPressed()) {
                                    holdState = 0;
                                    held = false;
                                    mainActor.setAnimation(13);
                                    requestRepaint();
                                }
                                break;
                            default:
                                mainActor.setAnimation(15);
                                grabX = -1;
                                grabY = -1;
                                grabIndex = -1;
                                grabbedSlot = -1;
                                held = false;
                                holdState = 0;
                                break;
                        }
                    }
                    // Each slot first settles its effect, then steps its own animation cycle.
                    // Every branch ends in continue or return, so control never falls into the
                    // next case, and a return ends the whole update, skipping the later slots and
                    // the grab test.
                    for (int slot = 0; slot < 5; slot++) {
                        switch (slot) {
                            case 0:
                                // Effect 3 is a warning. When it ends with mainActor in its pose
                                // (12 + characterIndex) it becomes 4 and then rests at 5;
                                // otherwise auxActor plays 21 beside mainActor, missedCount rises
                                // and the effect rests at 5.
                                if (!effectActive[0]) {
                                    if (slotEffects[0].getAnimation() == 4) {
                                        slotEffects[0].setAnimation(5);
                                    } else if (slotEffects[0].getAnimation() == 3) {
                                        if (mainActor.getAnimation() == 12 + characterIndex) {
                                            slotEffects[0].setAnimation(4);
                                        } else {
                                            auxActor.setAnimation(21);
                                            auxActor.setX(mainActor.getFrame().originX + 30);
                                            auxActor.setY(mainActor.getFrame().originY);
                                            missedCount++;
                                            slotEffects[0].setAnimation(5);
                                        }
                                    }
                                }
                                // Slot 0 cycles through inactive 2, active 1 and special 0; when 0
                                // ends the slot returns to 2 and its counts drop.
                                switch (slotSprites[slot].getAnimation()) {
                                    case 0:
                                        if (!slotActive[slot]) {
                                            activeSpecial--;
                                            slotSprites[slot].setAnimation(2);
                                            activeCount--;
                                            if (slot == grabbedSlot) {
                                                grabbedSlot = -1;
                                                held = false;
                                                holdState = 0;
                                            }
                                            return;
                                        }
                                        continue;
                                    case 1:
                                        // The chance is one value out of 4 * (12 - difficulty) +
                                        // 1, so 1 in 45 at difficulty 1 and 1 in 29 at difficulty
                                        // 5, and only one slot can be special at a time.
                                        if (!slotActive[slot] && randomRange(0, 4 * (12 - difficulty)) == 2 * (12 - difficulty) && activeSpecial < 1 && slotEffects[slot].getAnimation() == 5) {
                                            slotSprites[slot].setAnimation(0);
                                            slotEffects[slot].setAnimation(3);
                                            activeSpecial++;
                                        }
                                        continue;
                                    case 2:
                                        // pickUniqueIndex uses up one value of its current round
                                        // on every call, matching or not, and the slot activates
                                        // only when the value equals its own index.
                                        if (activeCount < difficulty && !slotActive[slot] && slot == pickUniqueIndex(0, 4)) {
                                            slotSprites[slot].setAnimation(1);
                                            activeCount++;
                                        }
                                        continue;
                                    default:
                                        continue;
                                }
                            case 1:
                                // Slot 1's effects shift with the character: warning 7 -
                                // characterIndex, answered 9 - characterIndex, rest 10.
                                if (!effectActive[1]) {
                                    if (slotEffects[1].getAnimation() == 9 - characterIndex) {
                                        slotEffects[1].setAnimation(10);
                                    } else if (slotEffects[1].getAnimation() == 7 - characterIndex) {
                                        if (mainActor.getAnimation() == 12 + characterIndex) {
                                            slotEffects[1].setAnimation(9 - characterIndex);
                                        } else {
                                            auxActor.setAnimation(21);
                                            auxActor.setX(mainActor.getFrame().originX + 30);
                                            auxActor.setY(mainActor.getFrame().originY);
                                            missedCount++;
                                            slotEffects[1].setAnimation(10);
                                        }
                                    }
                                }
                                // Every branch of this switch ends in continue or return, so the
                                // second switch runs only for characterIndex 1. Character 0 cycles
                                // inactive 5, active 3 and special 1; character 1 cycles inactive
                                // 4, active 2 and special 0.
                                if (characterIndex == 0) {
                                    switch (slotSprites[slot].getAnimation()) {
                                        case 1:
                                            if (!slotActive[slot]) {
                                                activeSpecial--;
                                                slotSprites[slot].setAnimation(5);
                                                activeCount--;
                                                if (slot == grabbedSlot) {
                                                    grabbedSlot = -1;
                                                    held = false;
                                                    holdState = 0;
                                                }
                                                return;
                                            }
                                            continue;
                                        case 3:
                                            if (!slotActive[slot] && randomRange(0, 4 * (12 - difficulty)) == 2 * (12 - difficulty) && activeSpecial < 1
                                                    && slotEffects[slot].getAnimation() == 10) {
                                                slotSprites[slot].setAnimation(1);
                                                slotEffects[slot].setAnimation(7);
                                                activeSpecial++;
                                            }
                                            continue;
                                        case 5:
                                            if (activeCount < difficulty && !slotActive[slot] && slot == pickUniqueIndex(0, 4)) {
                                                slotSprites[slot].setAnimation(3);
                                                activeCount++;
                                            }
                                            continue;
                                        default:
                                            continue;
                                    }
                                }
                                switch (slotSprites[slot].getAnimation()) {
                                    case 0:
                                        if (!slotActive[slot]) {
                                            activeSpecial--;
                                            slotSprites[slot].setAnimation(4);
                                            activeCount--;
                                            if (slot == grabbedSlot) {
                                                grabbedSlot = -1;
                                                held = false;
                                                holdState = 0;
                                            }
                                            return;
                                        }
                                        continue;
                                    case 2:
                                        if (!slotActive[slot] && randomRange(0, 4 * (12 - difficulty)) == 2 * (12 - difficulty) && activeSpecial < 1 && slotEffects[slot].getAnimation() == 10) {
                                            slotSprites[slot].setAnimation(0);
                                            slotEffects[slot].setAnimation(6);
                                            activeSpecial++;
                                        }
                                        continue;
                                    case 4:
                                        if (activeCount < difficulty && !slotActive[slot] && slot == pickUniqueIndex(0, 4)) {
                                            slotSprites[slot].setAnimation(2);
                                            activeCount++;
                                        }
                                        continue;
                                    default:
                                        continue;
                                }
                            case 2:
                                if (!effectActive[2]) {
                                    if (slotEffects[2].getAnimation() == 4) {
                                        slotEffects[2].setAnimation(5);
                                    } else if (slotEffects[2].getAnimation() == 3) {
                                        if (mainActor.getAnimation() == 12 + characterIndex) {
                                            slotEffects[2].setAnimation(4);
                                        } else {
                                            auxActor.setAnimation(21);
                                            auxActor.setX(mainActor.getFrame().originX + 30);
                                            auxActor.setY(mainActor.getFrame().originY);
                                            missedCount++;
                                            slotEffects[2].setAnimation(5);
                                        }
                                    }
                                }
                                // Slot 2 cycles inactive 1, active 0 and special 2, with a special
                                // chance of 1 in 10 * (12 - difficulty) + 1, which is 111 at
                                // difficulty 1.
                                switch (slotSprites[slot].getAnimation()) {
                                    case 0:
                                        if (!slotActive[slot] && randomRange(0, 10 * (12 - difficulty)) == 5 * (12 - difficulty) && activeSpecial < 1 && slotEffects[slot].getAnimation() == 5) {
                                            slotSprites[slot].setAnimation(2);
                                            slotEffects[slot].setAnimation(3);
                                            activeSpecial++;
                                        }
                                        continue;
                                    case 1:
                                        if (activeCount < difficulty && !slotActive[slot] && slot == pickUniqueIndex(0, 4)) {
                                            slotSprites[slot].setAnimation(0);
                                            activeCount++;
                                        }
                                        continue;
                                    case 2:
                                        if (!slotActive[slot]) {
                                            activeSpecial--;
                                            slotSprites[slot].setAnimation(1);
                                            activeCount--;
                                            if (slot == grabbedSlot) {
                                                grabbedSlot = -1;
                                                held = false;
                                                holdState = 0;
                                            }
                                            return;
                                        }
                                        continue;
                                    default:
                                        continue;
                                }
                            case 3:
                                if (!effectActive[3]) {
                                    if (slotEffects[3].getAnimation() == 4) {
                                        slotEffects[3].setAnimation(5);
                                    } else if (slotEffects[3].getAnimation() == 3) {
                                        if (mainActor.getAnimation() == 12 + characterIndex) {
                                            slotEffects[3].setAnimation(4);
                                        } else {
                                            auxActor.setAnimation(21);
                                            auxActor.setX(mainActor.getFrame().originX + 30);
                                            auxActor.setY(mainActor.getFrame().originY);
                                            missedCount++;
                                            slotEffects[3].setAnimation(5);
                                        }
                                    }
                                }
                                // Slot 3 cycles inactive 1, active 2 and special 0, with a special
                                // chance of 1 in 9 * (12 - difficulty) + 1.
                                switch (slotSprites[slot].getAnimation()) {
                                    case 0:
                                        if (!slotActive[slot]) {
                                            activeSpecial--;
                                            slotSprites[slot].setAnimation(1);
                                            activeCount--;
                                            if (slot == grabbedSlot) {
                                                grabbedSlot = -1;
                                                held = false;
                                                holdState = 0;
                                            }
                                            return;
                                        }
                                        continue;
                                    case 1:
                                        if (activeCount < difficulty && !slotActive[slot] && slot == pickUniqueIndex(0, 4)) {
                                            slotSprites[slot].setAnimation(2);
                                            activeCount++;
                                        }
                                        continue;
                                    case 2:
                                        if (!slotActive[slot] && randomRange(0, 9 * (12 - difficulty)) == 4 * (12 - difficulty) && activeSpecial < 1 && slotEffects[slot].getAnimation() == 5) {
                                            slotSprites[slot].setAnimation(0);
                                            slotEffects[slot].setAnimation(3);
                                            activeSpecial++;
                                        }
                                        continue;
                                    default:
                                        continue;
                                }
                            case 4:
                                if (!effectActive[4]) {
                                    if (slotEffects[4].getAnimation() == 4) {
                                        slotEffects[4].setAnimation(5);
                                    } else if (slotEffects[4].getAnimation() == 3) {
                                        if (mainActor.getAnimation() == 12 + characterIndex) {
                                            slotEffects[4].setAnimation(4);
                                        } else {
                                            auxActor.setAnimation(21);
                                            auxActor.setX(mainActor.getFrame().originX + 30);
                                            auxActor.setY(mainActor.getFrame().originY);
                                            missedCount++;
                                            slotEffects[4].setAnimation(5);
                                        }
                                    }
                                }
                                // Slot 4 follows slot 3's cycle with a chance of 1 in 8 * (12 -
                                // difficulty) + 1.
                                switch (slotSprites[slot].getAnimation()) {
                                    case 0:
                                        if (!slotActive[slot]) {
                                            activeSpecial--;
                                            slotSprites[slot].setAnimation(1);
                                            activeCount--;
                                            if (slot == grabbedSlot) {
                                                grabbedSlot = -1;
                                                held = false;
                                                holdState = 0;
                                            }
                                            return;
                                        }
                                        continue;
                                    case 1:
                                        if (activeCount < difficulty && !slotActive[slot] && slot == pickUniqueIndex(0, 4)) {
                                            slotSprites[slot].setAnimation(2);
                                            activeCount++;
                                        }
                                        continue;
                                    case 2:
                                        if (!slotActive[slot] && randomRange(0, 8 * (12 - difficulty)) == 4 * (12 - difficulty) && activeSpecial < 1 && slotEffects[slot].getAnimation() == 5) {
                                            slotSprites[slot].setAnimation(0);
                                            slotEffects[slot].setAnimation(3);
                                            activeSpecial++;
                                        }
                                        continue;
                                    default:
                                        continue;
                                }
                            default:
                                break;
                        }
                    }
                    // While mainActor holds its pose no grab is possible; the lock is cleared and
                    // the update ends.
                    if (mainActor.getAnimation() == 12 + characterIndex) {
                        grabbedSlot = -1;
                        held = false;
                        holdState = 0;
                        return;
                    }
                    // Slots are tested from 4 down to 0 against the box rectangle. On an overlap
                    // with a slot not already held, the box is centred on that slot's second hit
                    // rectangle, slotBoxes[1], locked, and its position and slot are stored for
                    // the hand animations; a locked slot that returns no rectangles releases the
                    // box.
                    for (int slot = 4; slot >= 0; slot--) {
                        grabBox.setBounds(ballX, ballY, ballW, ballH);
                        for (int pass = 0; pass < 2; pass++) {
                            int boxCount;
                            // getAllHitRects returns the number of rectangles it wrote into
                            // slotBoxes.
                            if ((boxCount = slotSprites[slot].getAllHitRects(slotBoxes)) != 0) {
                                for (int box = 0; box < boxCount; box++) {
                                    if (slotBoxes[box].intersects(grabBox)) {
                                        // Already locked on this slot: nothing changes.
                                        if (held && grabbedSlot == slot) {
                                            return;
                                        }
                                        grabbedSlot = -1;
                                        held = false;
                                        holdState = 0;
                                        if (!held) {
                                            ballX = slotBoxes[1].x + slotBoxes[1].width / 2 - ballW / 2;
                                            ballY = slotBoxes[1].y + slotBoxes[1].height / 2 - ballH / 2;
                                            grabBox.setBounds(ballX, ballY, ballW, ballH);
                                            held = true;
                                            holdState = 1;
                                            grabbedSlot = slot;
                                            grabX = ballX;
                                            grabY = ballY;
                                            grabIndex = grabbedSlot;
                                            requestRepaint();
                                        }
                                    }
                                }
                            } else if (slot == grabbedSlot) {
                                grabbedSlot = -1;
                                held = false;
                                holdState = 0;
                            }
                        }
                    }
                    return;
                }
                // timeLeft has run out, so the round is lost; the assets stay for a retry from
                // state 24.
                timeLeft = 0;
                loadResultSprite();
                screenState = 24;
                enterState();
                setFrameTime(100);
                setMaxFrameTime(1000);
                return;
        }
    }

    /**
     * Runs step loadStep of the chosen level's loader, one step per call from drawLoading: level 0
     * uses steps 1 to 10, level 1 steps 1 to 5 and level 2 steps 1 to 9, and other steps load
     * nothing. Each level sets its panel fields so play opens paused with the info panel, and
     * Assets.freeMemory runs after every step.
     */
    private void loadAssets() {
        System.out.println(" In loadingggggggggg " + levelIndex + " loadingCounter==> " + loadingCounter);
        switch (levelIndex) {
            case 0:
                switch (loadStep) {
                    case 1:
                        System.out.println(" has to load 22222222222222");
                        // Level 0 first clears its play values, then sets the panel fields and
                        // loads the cue image for drawPanel.
                        panelY = -75;
                        panelTimer = 0;
                        resetPlayfield();
                        panelTarget = 42;
                        paused = true;
                        introDone = true;
                        cueImage = Assets.getImage(1536 + 3590);
                        break;
                    case 2:
                        // The level-0 images are loaded only when resetState has cleared them, so
                        // they are kept between plays.
                        if (backgroundImage == null) {
                            backgroundImage = Assets.getImage(8 + 1024);
                        }
                        if (progressImage == null) {
                            progressImage = Assets.getImage(9 + 1024);
                        }
                        break;
                    case 3:
                        // The player's frame data depends on characterIndex.
                        Frame[] playerFrames = Assets.loadFrames(characterIndex == 0? 20482: 20483);
                        FrameSet playerSet = Assets.loadFrameSet(characterIndex == 0? 20480: 20481);
                        playerSet.setFrames(playerFrames);
                        playerSprite = new Sprite();
                        playerSprite.setFrameSet(playerSet);
                        playerSprite.setAnimation(1);
                        // The player starts at (10, 146) in idle animation 1.
                        playerSprite.setX(0 + 10);
                        playerSprite.setY(146);
                        break;
                    case 4:
                        Frame[] dropFrames = Assets.loadFrames(24577 + 5120);
                        FrameSet dropSet = Assets.loadFrameSet(24576 + 5120);
                        dropSet.setFrames(dropFrames);
                        dropSprite = new Sprite();
                        dropSprite.setFrameSet(dropSet);
                        dropSprite.setAnimation(0);
                        dropSprite.setX(0 + 10);
                        dropSprite.setY(10 + 10);
                        // loseImage is the three-column image drawPanel animates.
                        loseImage = Assets.getImage(3592 + 1536);
                        break;
                    case 5:
                        Frame[] burstFrames = Assets.loadFrames(0 + 4097);
                        FrameSet burstSet = Assets.loadFrameSet(0 + 4096);
                        burstSet.setFrames(burstFrames);
                        burstSprite = new Sprite();
                        burstSprite.setFrameSet(burstSet);
                        burstSprite.setAnimation(0);
                        burstSprite.setX(0);
                        burstSprite.setY(0);
                        break;
                    case 6:
                        Frame[] iconFrames = Assets.loadFrames(24577 + 2048);
                        FrameSet iconSet = Assets.loadFrameSet(24576 + 2048);
                        iconSet.setFrames(iconFrames);
                        emblemSprite = new Sprite();
                        emblemSprite.setFrameSet(iconSet);
                        emblemSprite.setAnimation(0);
                        emblemSprite.setX(0 + 10);
                        emblemSprite.setY(10 + 10);
                        break;
                    case 7:
                        Frame[] handFrames = Assets.loadFrames(24577 + 4096);
                        FrameSet handSet = Assets.loadFrameSet(24576 + 4096);
                        handSet.setFrames(handFrames);
                        handSprite = new Sprite();
                        handSprite.setFrameSet(handSet);
                        handSprite.setAnimation(0);
                        handSprite.setX(0);
                        handSprite.setY(0);
                        break;
                    case 8:
                        Frame[] leftWalkerFrames = Assets.loadFrames(2048 + 3);
                        FrameSet leftWalkerSet = Assets.loadFrameSet(2048 + 0);
                        leftWalkerSet.setFrames(leftWalkerFrames);
                        leftWalker = new Sprite();
                        leftWalker.setFrameSet(leftWalkerSet);
                        leftWalker.setAnimation(1);
                        // leftWalker waits at x -30 and rightWalker at 186, so updateHands sends
                        // them in from the left and from the right.
                        leftWalker.setX(-30);
                        leftWalker.setY(56 + 1);
                        break;
                    case 9:
                        Frame[] rightWalkerFrames = Assets.loadFrames(2048 + 4);
                        FrameSet rightWalkerSet = Assets.loadFrameSet(2048 + 1);
                        rightWalkerSet.setFrames(rightWalkerFrames);
                        rightWalker = new Sprite();
                        rightWalker.setFrameSet(rightWalkerSet);
                        rightWalker.setAnimation(1);
                        rightWalker.setX(186);
                        rightWalker.setY(57 + 1);
                        break;
                    case 10:
                        clockFont = Font.create(Assets.loadFrames(1024));
                        break;
                }
                break;
            case 1:
                switch (loadStep) {
                    case 1:
                        System.out.println(" has to load 3333333333333");
                        cueImage = Assets.getImage(6 + 5120);
                        loseImage = Assets.getImage(8 + 5120);
                        break;
                    case 2:
                        panelY = -75;
                        panelTimer = 0;
                        panelTarget = 43;
                        paused = true;
                        introDone = true;
                        clockFont = Font.create(Assets.loadFrames(1024));
                        break;
                    case 3:
                        Frame[] frameFrames = Assets.loadFrames(5125);
                        FrameSet frameSet = Assets.loadFrameSet(5122);
                        // frameSprite and numberSprite are frame sets that drawGame paints frame
                        // by frame.
                        frameSprite = frameSet;
                        frameSprite.setFrames(frameFrames);
                        break;
                    case 4:
                        Frame[] cursorFrames = Assets.loadFrames(5124);
                        FrameSet cursorSet = Assets.loadFrameSet(5121);
                        cursorSet.setFrames(cursorFrames);
                        cursorSprite = new Sprite();
                        cursorSprite.setFrameSet(cursorSet);
                        break;
                    case 5:
                        Frame[] numberFrames = Assets.loadFrames(5123);
                        FrameSet numberSet = Assets.loadFrameSet(5120);
                        numberSprite = numberSet;
                        numberSprite.setFrames(numberFrames);
                        hudImage = Assets.getImage(0xb + 2048);
                        clockImage = Assets.getImage(0x10 + 2048);
                        break;
                }
                break;
            case 2:
                switch (loadStep) {
                    case 1:
                        System.out.println(" has to load 11111111");
                        cueImage = Assets.getImage(6 + 5120);
                        loseImage = Assets.getImage(8 + 5120);
                        break;
                    case 2:
                        panelY = -75;
                        panelTimer = 0;
                        panelTarget = 44;
                        paused = true;
                        introDone = true;
                        clockFont = Font.create(Assets.loadFrames(1024));
                        fieldImage = Assets.getImage(0x10 + 6144);
                        break;
                    case 3:
                        Frame[] fieldFrames = Assets.loadFrames(6152);
                        fieldSprites = Assets.loadFrameSet(6144);
                        fieldSprites.setFrames(fieldFrames);
                        Frame[] dataFrames = Assets.loadFrames(6153);
                        dataSprites = Assets.loadFrameSet(6145);
                        dataSprites.setFrames(dataFrames);
                        break;
                    case 4:
                        Frame[] actorFrames = Assets.loadFrames(6158);
                        FrameSet actorSet = Assets.loadFrameSet(6150);
                        actorSet.setFrames(actorFrames);
                        mainActor = new Sprite();
                        mainActor.setFrameSet(actorSet);
                        // mainActor, handActor and auxActor share one frame set but each keeps its
                        // own animation and position.
                        handActor = new Sprite();
                        handActor.setFrameSet(actorSet);
                        auxActor = new Sprite();
                        auxActor.setFrameSet(actorSet);
                        break;
                    case 5:
                        // Step 5 creates both arrays, so it must precede steps 6 to 9, which fill
                        // slots 1 to 4; each slot's sprite and effect share one frame set.
                        slotSprites = new Sprite[5];
                        slotEffects = new Sprite[5];
                        Frame[] slotFrames = Assets.loadFrames(5 + 6152);
                        FrameSet slotSet = Assets.loadFrameSet(5 + 6144);
                        slotSet.setFrames(slotFrames);
                        slotSprites[0] = new Sprite();
                        slotSprites[0].setFrameSet(slotSet);
                        slotEffects[0] = new Sprite();
                        slotEffects[0].setFrameSet(slotSet);
                        break;
                    case 6:
                        Frame[] slotFrames2 = Assets.loadFrames(7 + 6152);
                        FrameSet slotSet2 = Assets.loadFrameSet(7 + 6144);
                        slotSet2.setFrames(slotFrames2);
                        slotSprites[1] = new Sprite();
                        slotSprites[1].setFrameSet(slotSet2);
                        slotEffects[1] = new Sprite();
                        slotEffects[1].setFrameSet(slotSet2);
                        break;
                    case 7:
                        Frame[] slotFrames3 = Assets.loadFrames(2 + 6152);
                        FrameSet slotSet3 = Assets.loadFrameSet(2 + 6144);
                        slotSet3.setFrames(slotFrames3);
                        slotSprites[2] = new Sprite();
                        slotSprites[2].setFrameSet(slotSet3);
                        slotEffects[2] = new Sprite();
                        slotEffects[2].setFrameSet(slotSet3);
                        break;
                    case 8:
                        Frame[] slotFrames4 = Assets.loadFrames(3 + 6152);
                        FrameSet slotSet4 = Assets.loadFrameSet(3 + 6144);
                        slotSet4.setFrames(slotFrames4);
                        slotSprites[3] = new Sprite();
                        slotSprites[3].setFrameSet(slotSet4);
                        slotEffects[3] = new Sprite();
                        slotEffects[3].setFrameSet(slotSet4);
                        break;
                    case 9:
                        Frame[] slotFrames5 = Assets.loadFrames(4 + 6152);
                        FrameSet slotSet5 = Assets.loadFrameSet(4 + 6144);
                        slotSet5.setFrames(slotFrames5);
                        slotSprites[4] = new Sprite();
                        slotSprites[4].setFrameSet(slotSet5);
                        slotEffects[4] = new Sprite();
                        slotEffects[4].setFrameSet(slotSet5);
                        break;
                }
                break;
        }
        Assets.freeMemory();
    }

    /**
     * The three clear methods drop a sprite reference. panelSprite is rebuilt by loadPanelSprite,
     * which loads only while the field is null; resultSprite and creditSprite are rebuilt by their
     * load methods, which build a new sprite on every call.
     */
    private void clearPanelSprite() {
        panelSprite = null;
    }

    private void clearResultSprite() {
        resultSprite = null;
    }

    private void clearCreditSprite() {
        creditSprite = null;
    }

    /**
     * titleSprite and tintSprite share one frame set but keep separate animations; tintSprite
     * starts at 3.
     */
    private void loadTitleSprites() {
        Frame[] titleFrames = Assets.loadFrames(2048 + 5);
        FrameSet titleSet = Assets.loadFrameSet(2048 + 2);
        titleSet.setFrames(titleFrames);
        titleSprite = new Sprite();
        titleSprite.setFrameSet(titleSet);
        titleSprite.setAnimation(0);
        tintSprite = new Sprite();
        tintSprite.setFrameSet(titleSet);
        tintSprite.setAnimation(3);
    }

    /**
     * Keeps an existing panelSprite, so callers can call it on every return to the menus;
     * animation 2 is set only when the sprite is built.
     */
    private void loadPanelSprite() {
        if (panelSprite == null) {
            Frame[] panelFrames = Assets.loadFrames(3076);
            FrameSet panelSet = Assets.loadFrameSet(3073);
            panelSet.setFrames(panelFrames);
            panelSprite = new Sprite();
            panelSprite.setFrameSet(panelSet);
            panelSprite.setAnimation(2);
        }
    }

    /**
     * Builds a new result sprite on every call.
     */
    private void loadResultSprite() {
        Frame[] resultFrames = Assets.loadFrames(3077);
        FrameSet resultSet = Assets.loadFrameSet(3074);
        resultSet.setFrames(resultFrames);
        resultSprite = new Sprite();
        resultSprite.setFrameSet(resultSet);
        resultSprite.setAnimation(0);
    }

    /**
     * Built when state 23 is left; enterState for state 36 then picks animation 1 or 0 by
     * character.
     */
    private void loadCreditSprite() {
        Frame[] creditFrames = Assets.loadFrames(3075);
        FrameSet creditSet = Assets.loadFrameSet(3072);
        creditSet.setFrames(creditFrames);
        creditSprite = new Sprite();
        creditSprite.setFrameSet(creditSet);
        creditSprite.setAnimation(1);
    }

    /**
     * Fills the whole screen with the menu background colour.
     */
    private static void clearScreen(Graphics g) {
        g.setColor(0xdcd6c5);
        g.fillRect(0, 0, 176, 204);
    }

    /**
     * introFrame rises by 2 per call. Calls 1 to 8 show the splash; call 9 draws the logo and, in
     * the same call, builds the sound player and enters state 1.
     */
    private void drawIntro(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, 176, 204);
        g.drawImage(splashImage, 88 - splashImage.getWidth() / 20, 102 - splashImage.getHeight() / 2, 0x11);
        introFrame++;
        if (introFrame > 15) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, 176, 204);
            g.drawImage(introLogo, 88 - introLogo.getWidth() / 20, 102 - introLogo.getHeight() / 2, 0x11);
        }
        introFrame++;
        if (introFrame > 16) {
            // soundPlayer is created here; stopSound, which enterState and handleEvent call, needs
            // it to exist.
            soundPlayer = new OptionMenu(this, 9);
            soundPlayer.addSound(0, 0x811, -1, 0);
            soundPlayer.addSound(1, 2066, -1, 0);
            soundPlayer.addSound(2, 2067, -1, 0);
            soundPlayer.addSound(3, 2068, 1, 0);
            soundPlayer.addSound(4, 2069, 1, 0);
            soundPlayer.addSound(5, 2070, 1, 0);
            soundPlayer.addSound(6, 2071, -1, 0);
            soundPlayer.addSound(7, 2072, -1, 0);
            soundPlayer.addSound(8, 2073, -1, 0);
            soundPlayer.setEnabled(true);
            // Both sprites must exist before enterState for state 1, which sets tintSprite's
            // animation.
            loadTitleSprites();
            loadPanelSprite();
            introLogo = null;
            splashImage = null;
            introFrame = 0;
            screenState = 1;
            enterState();
        }
    }

    /**
     * Draws the title-style screens: states 1 and 11 on tintSprite, the others on panelSprite,
     * then the centred message and, for states 5, 9 and 10, their scrolling text. Messages 0 and 1
     * use labelFont wrapped at 75 px at textY; other messages use accentFont at y 27.
     */
    private void drawTitle(Graphics g) {
        clearScreen(g);
        if (screenState == 1 || screenState == 11 || screenState == 42) {
            tintSprite.animate(frameTicks);
            tintSprite.paint(g);
        } else {
            panelSprite.animate(frameTicks);
            panelSprite.paint(g);
        }
        if (centerMessage != -1) {
            if (centerMessage == 0 || centerMessage == 1) {
                drawLabel(g, stringTable.get(centerMessage), 75, 88, textY, 17, 3);
            } else {
                drawLabel(g, stringTable.get(centerMessage), 176, 88, 27, 17, 4);
            }
        }
        switch (screenState) {
            case 5:
                drawScrollText(g, 36, 62, 120, 96);
                break;
            case 9:
                drawScrollText(g, 35, 62, 120, 96);
                break;
            case 10:
                drawScrollText(g, 34, 62, 120, 96);
                break;
        }
        drawSoftKeys(g);
    }

    /**
     * Draws the main menu (state 3) and the in-game menu (state 12) one entry at a time. After
     * select it shows the entry highlighted in accentFont for 5 paints, then acts on menuBase +
     * selectedIndex. Entries 15 and 27 carry the music word, string 29 or 30.
     */
    private void drawLevelSelect(Graphics g) {
        clearScreen(g);
        // The entry is drawn only once tintSprite's animation has ended, so it is hidden while an
        // arrow animation plays.
        boolean inAction = tintSprite.animate(frameTicks);
        tintSprite.paint(g);
        if (!inAction) {
            textAlign = 3;
            if (screenState == 12) {
                if ((menuBase + selectedIndex) == 27) {
                    drawTextAt(g, new StringBuffer(String.valueOf(stringTable.get(menuBase + selectedIndex))).append(" ").append(stringTable.get(musicOn ? 29 : 30)).toString(), 88, 58, 17, textAlign);
                } else {
                    drawTextAt(g, stringTable.get(menuBase + selectedIndex), 88, 58, 17, textAlign);
                }
            } else {
                if ((menuBase + selectedIndex) == 15) {
                    drawTextAt(g, new StringBuffer(String.valueOf(stringTable.get(menuBase + selectedIndex))).append(" ").append(stringTable.get(musicOn ? 29 : 30)).toString(), 88, menuY, 17, textAlign);
                } else {
                    drawTextAt(g, stringTable.get(menuBase + selectedIndex), 88, menuY, 17, textAlign);
                }
            }
        }
        if (inputLocked && blinkCount < 5) {
            if (screenState == 12) {
                tintSprite.setAnimation(3);
                tintSprite.paint(g);
                textAlign = 4;
                if ((menuBase + selectedIndex) == 27) {
                    drawTextAt(g, new StringBuffer(String.valueOf(stringTable.get(menuBase + selectedIndex))).append(" ").append(stringTable.get(musicOn ? 29 : 30)).toString(), 88, menuY, 17, textAlign);
                } else {
                    drawTextAt(g, stringTable.get(menuBase + selectedIndex), 88, menuY, 17, textAlign);
                }
            } else if (screenState == 3) {
                tintSprite.setAnimation(3);
                tintSprite.paint(g);
                textAlign = 4;
                if ((menuBase + selectedIndex) == 15) {
                    drawTextAt(g, new StringBuffer(String.valueOf(stringTable.get(menuBase + selectedIndex))).append(" ").append(stringTable.get(musicOn ? 29 : 30)).toString(), 88, menuY, 17, textAlign);
                } else {
                    drawTextAt(g, stringTable.get(menuBase + selectedIndex), 88, menuY, 17, textAlign);
                }
            }
            // blinkCount advances per paint, and the action runs on the paint that brings it to 5.
            blinkCount++;
            if (blinkCount >= 5 && screenState == 3) {
                // Entry 14 goes to state 5, 16 to 7, 17 to 10, 18 to 9 and 19 to 11; entry 15
                // toggles musicOn and unlocks the menu without leaving it.
                switch ((0 + 14) + selectedIndex) {
                    case 14:
                        screenState = 5;
                        enterState();
                        break;
                    case 15:
                        musicOn = !musicOn;
                        inputLocked = false;
                        blinkCount = 0;
                        break;
                    case 16:
                        screenState = 7;
                        enterState();
                        break;
                    case 17:
                        tintSprite.setAnimation(4);
                        screenState = 10;
                        enterState();
                        break;
                    case 18:
                        tintSprite.setAnimation(4);
                        screenState = 9;
                        enterState();
                        break;
                    case 19:
                        tintSprite.setAnimation(4);
                        screenState = 11;
                        enterState();
                        break;
                }
            } else if (blinkCount >= 5 && screenState == 12) {
                // Entry 26 resumes play and entry 27 toggles musicOn.
                switch ((0 + 26) + selectedIndex) {
                    case 26:
                        // Resuming sets screenState without enterState, so the level's timers,
                        // sprites and counters carry on and the soft keys are set by hand.
                        // screenState must be 15 before playSound, which does nothing in state 12.
                        screenState = 15;
                        leftSoftKey = -1;
                        rightSoftKey = 5;
                        switch (levelIndex) {
                            case 0:
                                playSound(8);
                                break;
                            case 1:
                                playSound(6);
                                break;
                            case 2:
                                playSound(7);
                                break;
                        }
                        break;
                    case 27:
                        musicOn = !musicOn;
                        inputLocked = false;
                        blinkCount = 0;
                        break;
                }
            }
        }
        drawSoftKeys(g);
    }

    /**
     * Shows the selected game's title and description. Games not yet unlocked get pointerImage
     * drawn over them, and with no games a fixed message is shown instead.
     */
    private void drawGameSelect(Graphics g) {
        clearScreen(g);
        panelSprite.animate(frameTicks);
        panelSprite.paint(g);       
        if (gameCount > 0) {
            for (int i = 0; i < gameCount; i++) {
                if (i == selectedIndex) {
                    drawTextAt(g, stringTable.get(gameIds[selectedIndex]), 88, 42, 17, 3);
                    switch (selectedIndex) {
                        case 0:
                            drawScrollText(g, 39, 90, 160, 83);
                            break;
                        case 1:
                            drawScrollText(g, 40, 90, 160, 83);
                            // Game 1 stays locked until unlockedCount reaches 2, and game 2 until
                            // it reaches 3.
                            if (unlockedCount < 2) {
                                g.drawImage(pointerImage, pointerX, pointerY, 0x14);
                            }
                            break;
                         case 2:
                            drawScrollText(g, 41, 90, 160, 83);
                            if (unlockedCount < 3) {
                                g.drawImage(pointerImage, pointerX, pointerY, 0x14);
                            }
                            break;
                    }
                }
            }
        } else {
            drawTextAt(g, "NO GAMES INCLUDED", 88, 102, 17, 1);
        }     
        drawSoftKeys(g);
    }

    /**
     * State 6, shown after loading: the level's intro text 45, 46 or 47 by levelIndex, framed by
     * two pink bars.
     */
    private void drawBackdrop(Graphics g) {
        if (levelIndex == 0) {
            g.setColor(0xe6ddc5);
            g.fillRect(0, 0, 176, 204);
            drawScrollText(g, 45, 40, 140, 100);
        } else {
            if (levelIndex == 1) {
                g.setColor(0xe6ddc5);
                g.fillRect(0, 0, 176, 204);
                drawScrollText(g, 46, 40, 140, 100);
            } else if (levelIndex == 2) {
                g.setColor(0xe6ddc5);
                g.fillRect(0, 0, 176, 204);
                drawScrollText(g, 47, 40, 140, 100);
            }
        }
        g.setColor(0xED62AC);
        g.fillRoundRect(2, 189, 174, 40, 10, 10);
        g.fillRoundRect(0, -20, 176, 40, 10, 10);
        drawSoftKeys(g);
    }

    /**
     * titleDone keeps the last titleSprite.animate result for drawSoftKeys.
     */
    private void drawOptions(Graphics g) {
        clearScreen(g);
        titleDone = titleSprite.animate(frameTicks);
        titleSprite.paint(g);
        drawSoftKeys(g);
    }

    /**
     * State 40: shows the entry for the character being chosen once panelSprite's animation stops;
     * after select it shows the entry highlighted for 5 paints, then enters state 41.
     */
    private void drawCharacterSelect(Graphics g) {
        clearScreen(g);
        selectDone = panelSprite.animate(frameTicks);
        panelSprite.paint(g);       
        drawLabel(g, "SELECT CHARACTER", 146, 88, textY - 22, 17, 4);
        if (!selectDone) {
            drawTextAt(g, stringTable.get(menuBase + selectedIndex), 88, textY + 15, 17, 3);
        }
        if (selectPressed && blinkFrame < 5) {
            panelSprite.setAnimation(8);
            panelSprite.paint(g);
            drawTextAt(g, stringTable.get(menuBase + selectedIndex), 88, textY + 15, 17, 4);
            blinkFrame++;
        }
        // blinkFrame stays at 5 until a back path zeroes it; back from state 41 does so before
        // state 40 runs again.
        if (blinkFrame >= 5) {
            screenState = 41;
            enterState();
        }
        drawSoftKeys(g);
    }

    /**
     * State 41: once panelSprite's animation stops, shows the character's name from centerMessage
     * and its description text 37 or 38, which update scrolls.
     */
    private void drawCharacterPick(Graphics g) {
        clearScreen(g);
        panelDone = panelSprite.animate(frameTicks);
        panelSprite.paint(g);
        if (!panelDone) {
            drawLabel(g, stringTable.get(centerMessage), 146, 88, 27, 17, 4);
            if (characterIndex == 0) {
                drawScrollText(g, 37, 44, 75, 145);
            } else {
                if (characterIndex == 1) {
                    drawScrollText(g, 38, 44, 75, 145);
                }
            }
        }
        drawSoftKeys(g);
    }

    /**
     * State 7: once tintSprite stops, lists each game title with its best score in rows 40 px
     * apart: game i's title at y 70 + 40i and its score at 85 + 40i, so game 2 uses 150 and 165.
     */
    private void drawScores(Graphics g) {
        clearScreen(g);
        boolean tintActive = tintSprite.animate(frameTicks);
        tintSprite.paint(g);
        if (!tintActive) {
            for (int i = 0; i < bestScores.length; i++) {
                drawTextAt(g, new StringBuffer().append(bestScores[i]).toString(), 88, 85 + (i * 40), 17, 5);
                drawTextAt(g, new StringBuffer().append(stringTable.get(gameIds[i])).toString(), 88, 70 + (i * 40), 17, 3);
            }
        }
        if (centerMessage != -1) {
            drawTextAt(g, stringTable.get(centerMessage), 88, 30, 17, 4);
        }
        drawSoftKeys(g);
    }

    /**
     * State 16: playerName in a box sized for four W characters, with a red bar under character
     * nameCursor on every second paint.
     */
    private void drawNameEntry(Graphics g) {
        nameTick++;
        int w = smallFont.stringWidth("WWWW");
        int h = smallFont.stringHeight("WWWW");
        clearScreen(g);
        drawTextAt(g, playerName, 88 - w / 2, 102 - h / 2, 20, 1);
        g.setColor(0xffffff);
        g.drawRect(88 - w / 2 - 2, 102 - h / 2 - 3, w + 4, h + 7);
        // The first substringWidth gives the x offset of the cursor character and the second its
        // width.
        if (nameTick % 2 == 0) {
            g.setColor(0xff0000);
            g.fillRect(88 - w / 2 + smallFont.substringWidth(playerName, 0, nameCursor), 102 + h / 2 + 1, smallFont.substringWidth(playerName, nameCursor, 1), 3);
        }
        drawSoftKeys(g);
    }

    /**
     * Draws the running level: level 0 through drawPlaying, level 1 from slotHeat, the cursor and
     * timeLeft, level 2 from its slot, effect and actor sprites. Level 2's win and loss checks run
     * here, not in updateState. A small marker is drawn at the bottom right for every level.
     */
    private void drawGame(Graphics g) {
        clearScreen(g);
        switch (levelIndex) {
            case 0:
                drawPlaying(g);
                break;
            case 1:
                frameSprite.paintFrame(g, 0, 0, 0, 0);
                // Heats are clamped to 0 to 12 before drawing, and a negative heat also sends the
                // cursor back.
                for (int i = 0; i <= 3; i++) {
                    if (slotHeat[i] < 0) {
                        slotHeat[i] = 0;
                        phase = 2;
                    }
                    if (slotHeat[i] > 12) {
                        slotHeat[i] = 12;
                    }
                    // numberSprite has 13 frames per slot, one per heat, and the slots are 44 px
                    // apart: slot 2 at heat 7 draws frame 33 at x 88, and frame 52 marks the
                    // selected slot.
                    numberSprite.paintFrame(g, slotHeat[i] + (i * 13), 0 + (i * 44), 0, 0);
                }
                numberSprite.paintFrame(g, 13 * 4, 0 + selectedSlot * 44, 0, 0);
                if (showHands) {
                    cursorSprite.paint(g);
                }
                // timeLeft / 20 gives whole seconds, so 2400 shows 02:00 and 1190 shows 00:59.
                int total = timeLeft / 20;
                int minutes = total / 60;
                int seconds = total % 60;
                g.drawImage(clockImage, 3, 3, 0x14);
                drawLabel(g, new StringBuffer("0").append(minutes).append(":").append(seconds < 10 ? "0" : "").append(seconds).toString(), 60, 30, 22, 24, 5);
                // Each icon is a 24 px column of hudImage copied by drawClipped; character 1 gets
                // the column at 72 in the last place.
                drawClipped(g, 12, 173, hudImage, 24, 0, 24, 24);
                drawClipped(g, 56, 175, hudImage, 0, 0, 24, 24);
                drawClipped(g, 100, 175, hudImage, 48, 0, 24, 24);
                drawClipped(g, 143, 175, hudImage, 96, 0, 24, 24);
                if (characterIndex == 1) {
                    drawClipped(g, 143, 175, hudImage, 72, 0, 24, 24);
                }
                break;
            case 2:
                g.setColor(0);
                g.fillRect(0, 0, 176, 204);
                fieldSprites.paintFrame(g, 0, 0, 0, 0);
                slotSprites[4].paint(g);
                slotSprites[0].paint(g);
                slotSprites[1].paint(g);
                slotSprites[2].paint(g);
                slotSprites[3].paint(g);
                // Effects not in their answered animation (4, or 9 - characterIndex for slot 1)
                // are drawn beneath the box and actors; answered ones are drawn over them further
                // down.
                if (slotEffects[4].getAnimation() != 4) {
                    slotEffects[4].paint(g);
                }
                if (slotEffects[0].getAnimation() != 4) {
                    slotEffects[0].paint(g);
                }
                if (slotEffects[1].getAnimation() != 9 - characterIndex) {
                    slotEffects[1].paint(g);
                }
                if (slotEffects[2].getAnimation() != 4) {
                    slotEffects[2].paint(g);
                }
                if (slotEffects[3].getAnimation() != 4) {
                    slotEffects[3].paint(g);
                }
                // fieldImage stacks two boxes of height ballH; holdState 0 shows the upper one and
                // 1 the lower.
                drawClipped(g, ballX, ballY, fieldImage, 0, ballH * holdState, ballW, ballH);
                handActor.paint(g);
                mainActor.paint(g);
                auxActor.paint(g);
                if (slotEffects[4].getAnimation() == 4) {
                    slotEffects[4].paint(g);
                }
                if (slotEffects[0].getAnimation() == 4) {
                    slotEffects[0].paint(g);
                }
                if (slotEffects[1].getAnimation() == 9 - characterIndex) {
                    slotEffects[1].paint(g);
                }
                if (slotEffects[2].getAnimation() == 4) {
                    slotEffects[2].paint(g);
                }
                if (slotEffects[3].getAnimation() == 4) {
                    slotEffects[3].paint(g);
                }
                // The bar loses its 47 segments over 40 misses: 20 misses leave 47 - 23 = 24, and
                // 40 leave 0, which loses the round.
                int remaining = 47 - missedCount * 47 / 40;
                dataSprites.paintFrame(g, characterIndex, 0, 0, 0);
                for (int k = 0; k < remaining; k++) {
                    // Segments use frame 3 while auxActor is not resting at 22, and frame 2
                    // otherwise.
                    dataSprites.paintFrame(g, auxActor.getAnimation() != 22 ? 3 : 2, 29 + k, 4, 0);
                }
                int t2 = timeLeft / 20;
                int mins2 = t2 / 60;
                int secs2 = t2 % 60;
                clockFont.drawString(g, new StringBuffer("0").append(mins2).append(":").append(secs2 < 10 ? "0" : "").append(secs2).toString(), 85, 4, 20);
                clockFont.drawString(g, new StringBuffer().append(hitsScored).toString(), 150, 4, 20);
                // 40 hits win, scored as 100 + timeLeft * 100 as in level 1.
                if (hitsScored >= 40) {
                    if (100 + timeLeft * 100 > bestScores[levelIndex]) {
                        bestScores[levelIndex] = 100 + timeLeft * 100;
                    }
                    resetState();
                    loadPanelSprite();
                    screenState = 23;
                    enterState();
                    setFrameTime(100);
                    setMaxFrameTime(1000);
                } else if (remaining <= 0) {
                    loadResultSprite();
                    screenState = 24;
                    enterState();
                    setFrameTime(100);
                    setMaxFrameTime(1000);
                }
                break;
        }
        g.setColor(65280);
        // A 5-row triangle centred on x 166: row 0 spans 161 to 171 at y 199 and row 4 spans 165
        // to 167.
        int y = 199;
        for (int cj = 0; cj < 5; cj++) {
            g.drawLine(166 - (5 - cj), y + cj, 166 + (5 - cj), y + cj);
        }
    }

    /**
     * Draws the left key label at the bottom left and the right one at the bottom right from the
     * string indexes enterState set; -1 hides a key.
     */
    private void drawSoftKeys(Graphics g) {
        g.setColor(0);
        if (leftSoftKey != -1) {
            // In state 2 a bar sits behind the keys: black while titleSprite is still animating
            // and pink once titleDone turns false.
            if (screenState == 2) {
                if (!titleDone) {
                    g.setColor(195, 35, 136);
                }
                g.fillRoundRect(2, 189, 174, 40, 10, 10);
            }
            drawTextAt(g, stringTable.get(leftSoftKey), 5, 192, 20, 1);
        }
        if (rightSoftKey != -1) {
            drawTextAt(g, stringTable.get(rightSoftKey), 171, 192, 24, 1);
        }
    }

    /**
     * Draws the loading banner and runs one loadAssets step per frame, then moves to state 6 after
     * step 20. enterState runs on every frame, resetting soft keys, frame time and max frame time
     * each time.
     */
    private void drawLoading(Graphics g) {
        clearScreen(g);
        tintSprite.animate(frameTicks);
        tintSprite.paint(g);
        g.setColor(0xdcd6c5);
        g.fillRect(0, 34, 176, 60);
        g.setColor(0xffffff);
        g.fillRect(0, 50, 176, 30);
        drawTextAt(g, "LOADING", 88, 58, 17, textAlign);
        switch (levelIndex) {
            case 0:
                loadAssets();
                break;
            case 1:
                loadAssets();
                break;
            case 2:
                loadAssets();
                break;
        }
        // The step on which loadStep becomes 21 switches to state 6, so loading takes 20 paints
        // for every level.
        loadStep++;
        if (loadStep > 20) {
            screenState = 6;
        }
        enterState();
    }

    /**
     * Picks the drawing for screenState. Most branches return after drawing their own soft keys;
     * the loss screens (20, 22, 24) and the credits (36) break to the shared drawSoftKeys call at
     * the end.
     */
    @Override
    public final void paintScreen(Graphics g) {
        switch (screenState) {
            case 0:
                drawIntro(g);
                return;
            case 1:
            case 5:
            case 9:
            case 10:
            case 11:
            case 25:
            case 27:
            case 33:
                drawTitle(g);
                return;
            case 2:
                drawOptions(g);
                return;
            case 3:
            case 12:
                drawLevelSelect(g);
                return;
            case 4:
                drawGameSelect(g);
                return;
            case 15:
                drawGame(g);
                // The pause overlay is drawn over the level while paused.
                if (paused) {
                    drawPanel(g);
                }
                return;
            // Level 0 win screen: shows the catch score once panelSprite's animation ends.
            case 19:
                clearScreen(g);
                panelDone = panelSprite.animate(frameTicks);
                panelSprite.paint(g);
                if (!panelDone) {
                    if (characterIndex == 0) {
                        drawLabel(g, "LEVEL UP", 88, 88, textY - 20, 17, 4);
                        drawLabel(g, new StringBuffer("SCORE: ").append(score).toString(), 88, 88, textY + 30, 17, 3);
                    } else {
                        if (characterIndex == 1) {
                            drawLabel(g, "LEVEL UP", 88, 88, textY - 20, 17, 4);
                            drawLabel(g, new StringBuffer("SCORE: ").append(score).toString(), 88, 88, textY + 30, 17, 3);
                        }
                    }
                }
                drawSoftKeys(g);
                return;
            // Loss screens of levels 0, 1 and 2.
            case 20:
            case 22:
            case 24:
                clearScreen(g);
                resultSprite.animate(frameTicks);
                resultSprite.paint(g);
                drawLabel(g, "YOU LOST", 176, 88, textY, 17, 4);
                drawLabel(g, "RETRY?", 176, 88, textY + 30, 17, 3);
                break;
            // Wins of levels 1 and 2 show 100 + timeLeft * 100, since timeLeft is kept after the
            // round.
            case 21:
                clearScreen(g);
                panelDone = panelSprite.animate(frameTicks);
                panelSprite.paint(g);
                if (!panelDone) {
                    if (characterIndex == 0) {
                        drawLabel(g, "LEVEL UP", 88, 88, textY - 20, 17, 4);
                        drawLabel(g, new StringBuffer("SCORE: ").append(100 + timeLeft * 100).toString(), 88, 88, textY + 30, 17, 3);
                    } else {
                        if (characterIndex == 1) {
                            drawLabel(g, "LEVEL UP", 88, 88, textY - 20, 17, 4);
                            drawLabel(g, new StringBuffer("SCORE: ").append(100 + timeLeft * 100).toString(), 88, 88, textY + 30, 17, 3);
                        }
                    }
                }
                drawSoftKeys(g);
                return;
            case 23:
                clearScreen(g);
                panelDone = panelSprite.animate(frameTicks);
                panelSprite.paint(g);
                if (!panelDone) {
                    if (characterIndex == 0) {
                        drawLabel(g, "LEVEL UP", 88, 88, textY - 20, 17, 4);
                        drawLabel(g, new StringBuffer("SCORE: ").append(100 + timeLeft * 100).toString(), 88, 88, textY + 30, 17, 3);
                    } else {
                        if (characterIndex == 1) {
                            drawLabel(g, "LEVEL UP", 88, 88, textY - 20, 17, 4);
                            drawLabel(g, new StringBuffer("SCORE: ").append(100 + timeLeft * 100).toString(), 88, 88, textY + 30, 17, 3);
                        }
                    }
                }
                drawSoftKeys(g);
                return;
            case 36:
                clearScreen(g);
                boolean creditActive = creditSprite.animate(frameTicks);
                creditSprite.paint(g);
                if (!creditActive) {
                    drawLabel(g, "CONGRATULATIONS", 176, 88, 170, 17, 5);
                }
                break;
            case 40:
                drawCharacterSelect(g);
                return;
            case 41:
                drawCharacterPick(g);
                return;
            case 7:
                drawScores(g);
                return;
            case 16:
                drawNameEntry(g);
                return;
            case 6:
                drawBackdrop(g);
                return;
            case 42:
                drawLoading(g);
                return;
            default:
                return;
        }
        drawSoftKeys(g);
    }

    /**
     * Clears level 0's play values for a fresh round while keeping its sprites; loading step 1 and
     * the retry from state 20 use it. It sets paused false, so callers set the panel fields after
     * it.
     */
    private void resetPlayfield() {
        spawned = null;
        spawned = new Vector(0, 0);
        playerMode = 1;
        moveSpeed = 8;
        minY = -15;
        maxY = 100;
        spawnDelay = 50;
        catchCount = 0;
        missCount = 0;
        leftTarget = -1;
        rightTarget = -1;
        walkTimer = 0;
        burstShown = false;
        effectShown = false;
        paused = false;
        minutes = 0;
        seconds = 0;
        panelY = -75;
        panelTarget = 42;
        panelTimer = 0;
    }

    /**
     * Releases the assets of levelIndex after a win or when the level is left; level 0 also clears
     * its play values. That level must go through loading again before the next play.
     */
    private void resetState() {
        switch (levelIndex) {
            case 0:
                spawned = null;
                spawned = new Vector(0, 0);
                playerMode = 1;
                moveSpeed = 8;
                minY = -15;
                maxY = 100;
                spawnDelay = 50;
                missCount = 0;
                backgroundImage = null;
                progressImage = null;
                playerSprite = null;
                dropSprite = null;
                burstSprite = null;
                emblemSprite = null;
                handSprite = null;
                leftWalker = null;
                rightWalker = null;
                leftTarget = -1;
                rightTarget = -1;
                walkTimer = 0;
                burstShown = false;
                effectShown = false;
                paused = false;
                minutes = 0;
                seconds = 0;
                panelY = -75;
                panelTarget = -1;
                panelTimer = 0;
                break;
            case 1:
                clockFont = null;
                loseImage = null;
                cueImage = null;
                frameSprite = null;
                cursorSprite = null;
                numberSprite = null;
                hudImage = null;
                clockImage = null;
                break;
            case 2:
                clockFont = null;
                fieldImage = null;
                fieldSprites = null;
                dataSprites = null;
                mainActor = null;
                handActor = null;
                auxActor = null;
                slotSprites = null;
                slotEffects = null;
                break;
        }
    }

    /**
     * Acts on the keys for screenState and, during play, runs updateState. Paths that leave a text
     * or menu screen zero the scroll and blink fields so the next screen starts unscrolled and
     * unlocked.
     */
    private void handleInput() {
        boolean select;
        // select is true for the select or fire key.
        if (isSelectPressed() || isFirePressed()) {
            select = true;
        } else {
            select = false;
        }
        boolean back = isBackPressed();
        boolean left = isGameLeft();
        boolean right = isGameRight();
        boolean up = isGameUp();
        boolean down = isGameDown();
        switch (screenState) {
            case 1:
                // Select turns music on and back turns it off; both go to state 2.
                if (select) {
                    tintSprite.setAnimation(4);
                    musicOn = true;
                    screenState = 2;
                    enterState();
                } else if (back) {
                    tintSprite.setAnimation(4);
                    musicOn = false;
                    screenState = 2;
                    enterState();
                }
                break;
            case 2:
                // Select works only once titleSprite has finished; the sprite is advanced here as
                // well as in drawOptions.
                boolean titleActive = titleSprite.animate(frameTicks);
                if (!titleActive && select) {
                    screenState = 3;
                    enterState();
                }
                break;
            case 3:
                scrollY = 0;
                // Entries wrap: up from 0 goes to menuEnd - menuBase, which is 5 here, and down
                // from 5 goes to 0; the arrows play tintSprite animations 2 and 1.
                if (up && !inputLocked) {
                    tintSprite.setAnimation(2);
                    if (selectedIndex > 0) {
                        selectedIndex--;
                    } else {
                        selectedIndex = menuEnd - menuBase;
                    }
                } else if (down && !inputLocked) {
                    tintSprite.setAnimation(1);
                    if (selectedIndex < menuEnd - menuBase) {
                        selectedIndex++;
                    } else {
                        selectedIndex = 0;
                    }
                } else if (select) {
                    dragOffset = 0;
                    scrollTarget = 0;
                    inputLocked = true;
                }
                break;
            case 4:
                // Up plays panelSprite animation 5 and down 4 when the panel shows 3, 4 or 5, and
                // the selection wraps over gameCount.
                if (up) {
                    if (panelSprite.getAnimation() == 3) {
                        panelSprite.setAnimation(5);
                    } else {
                        if (panelSprite.getAnimation() == 5) {
                            panelSprite.setAnimation(5);
                        } else {
                            if (panelSprite.getAnimation() == 4) {
                                panelSprite.setAnimation(5);
                            }
                        }
                    }
                    if (selectedIndex > 0) {
                        selectedIndex--;
                    } else {
                        selectedIndex = gameCount - 1;
                    }
                } else if (down) {
                    if (panelSprite.getAnimation() == 3) {
                        panelSprite.setAnimation(4);
                    } else {
                        if (panelSprite.getAnimation() == 5) {
                            panelSprite.setAnimation(4);
                        } else {
                            if (panelSprite.getAnimation() == 4) {
                                panelSprite.setAnimation(4);
                            }
                        }
                    }
                    if (selectedIndex < gameCount - 1) {
                        selectedIndex++;
                    } else {
                        selectedIndex = 0;
                    }
                } else if (select) {
                    if (gameCount > 0) {
                        // Locked games do nothing: with unlockedCount 2, indexes 0 and 1 start and
                        // 2 is ignored.
                        if (selectedIndex > unlockedCount - 1) {
                            return;
                        }
                        // Title ids map to levels, and loading then starts at step 1 in state 42.
                        switch (gameIds[selectedIndex]) {
                            case 23:
                                levelIndex = 0;
                                break;
                            case 24:
                                levelIndex = 1;
                                break;
                            case 25:
                                levelIndex = 2;
                                break;
                        }
                        loadStep = 1;
                        screenState = 42;
                        enterState();
                        break;
                    }
                } else if (back) {
                    dragOffset = 0;
                    scrollTarget = 0;
                    scrollY = 0;
                    inputLocked = false;
                    selectPressed = false;
                    blinkFrame = 0;
                    blinkCount = 0;
                    screenState = 3;
                    enterState();
                }
                break;
            case 5:
                if (back) {
                    scrollY = 0;
                    dragOffset = 0;
                    scrollTarget = 0;
                    inputLocked = false;
                    blinkCount = 0;
                    screenState = 3;
                    enterState();
                }
                if (select) {
                    scrollY = 0;
                    dragOffset = 0;
                    scrollTarget = 0;
                    screenState = 40;
                    enterState();
                }
                break;
            case 6:
                // Select starts play and releases the panel sprite.
                if (select) {
                    clearPanelSprite();
                    dragOffset = 0;
                    scrollTarget = 0;
                    scrollY = 0;
                    inputLocked = false;
                    selectPressed = false;
                    blinkFrame = 0;
                    blinkCount = 0;
                    screenState = 15;
                    enterState();
                }
                // Back discards the loaded level and returns to the game list.
                if (back) {
                    dragOffset = 0;
                    scrollTarget = 0;
                    scrollY = 0;
                    inputLocked = false;
                    selectPressed = false;
                    blinkFrame = 0;
                    blinkCount = 0;
                    resetState();
                    loadPanelSprite();
                    screenState = 4;
                    enterState();
                }
                break;
            case 7:
                if (back) {
                    dragOffset = 0;
                    scrollTarget = 0;
                    scrollY = 0;
                    inputLocked = false;
                    selectPressed = false;
                    blinkFrame = 0;
                    blinkCount = 0;
                    screenState = 3;
                    enterState();
                }
                break;
            case 9:
                if (back) {
                    scrollY = 0;
                    dragOffset = 0;
                    scrollTarget = 0;
                    inputLocked = false;
                    blinkCount = 0;
                    screenState = 3;
                    enterState();
                }
                break;
            case 10:
                if (back) {
                    scrollY = 0;
                    dragOffset = 0;
                    scrollTarget = 0;
                    inputLocked = false;
                    blinkCount = 0;
                    screenState = 3;
                    enterState();
                }
                break;
            case 11:
                // Select saves progress and passes 3 to performAction; back returns to the main
                // menu.
                if (select) {
                    persistData(1);
                    performAction(3);
                } else if (back) {
                    inputLocked = false;
                    blinkCount = 0;
                    screenState = 3;
                    enterState();
                }
                break;
            case 12:
                // Entries 0 and 1 of the in-game menu wrap like the main menu, and select starts
                // the blink handled in drawLevelSelect.
                if (up && !inputLocked) {
                    inputLocked = false;
                    blinkCount = 0;
                    tintSprite.setAnimation(2);
                    if (selectedIndex > 0) {
                        selectedIndex--;
                    } else {
                        selectedIndex = menuEnd - menuBase;
                    }
                } else if (down && !inputLocked) {
                    inputLocked = false;
                    blinkCount = 0;
                    tintSprite.setAnimation(1);
                    if (selectedIndex < menuEnd - menuBase) {
                        selectedIndex++;
                    } else {
                        selectedIndex = 0;
                    }
                }
                if (select) {
                    inputLocked = true;
                }
                if (back) {
                    dragOffset = 0;
                    scrollTarget = 0;
                    scrollY = 0;
                    inputLocked = false;
                    selectPressed = false;
                    blinkFrame = 0;
                    blinkCount = 0;
                    // Back abandons the level: its assets are released, the default frame time
                    // restored and the main menu entered.
                    resetState();
                    setFrameTime(100);
                    setMaxFrameTime(1000);
                    inputLocked = false;
                    loadPanelSprite();
                    blinkCount = 0;
                    screenState = 3;
                    enterState();
                }
                break;
            case 15:
                // Back opens the in-game menu only when the level is not paused.
                updateState();
                if (back && !paused) {
                    inputLocked = false;
                    blinkCount = 0;
                    screenState = 12;
                    enterState();
                }
                break;
            case 16:
                // Left steps the character forward from A to Z, then to space and back to A; right
                // steps backward from Z to A, then to space and back to Z. So 'Z' with left gives
                // ' ', and ' ' with right gives 'Z'.
                if (left) {
                    if (nameChar == ' ') {
                        nameChar = 'A';
                    } else if (nameChar < 'Z') {
                        nameChar = (char) (nameChar + 1);
                    } else {
                        nameChar = ' ';
                    }
                    nameBuffer.setCharAt(nameCursor, nameChar);
                    playerName = nameBuffer.toString();
                    requestRepaint();
                }
                if (right) {
                    if (nameChar == ' ') {
                        nameChar = 'Z';
                    } else if (nameChar > 'A') {
                        nameChar = (char) (nameChar - 1);
                    } else {
                        nameChar = ' ';
                    }
                    nameBuffer.setCharAt(nameCursor, nameChar);
                    playerName = nameBuffer.toString();
                    requestRepaint();
                }
                // Up and down move the cursor within 0 to 3 and pick up the character already
                // there.
                if (up && nameCursor > 0) {
                    nameCursor--;
                    nameChar = nameBuffer.charAt(nameCursor);
                }
                if (down && nameCursor < 3) {
                    nameCursor++;
                    nameChar = nameBuffer.charAt(nameCursor);
                }
                if (select) {
                    inputLocked = false;
                    blinkCount = 0;
                    playerName = nameBuffer.toString();
                    screenState = 3;
                    enterState();
                }
                break;
            case 19:
                if (select) {
                    // A win unlocks the next game and loads the next level directly: state 19
                    // unlocks the second game and leads to level 1, state 21 the third and level 2.
                    if (unlockedCount < 2) {
                        unlockedCount++;
                    }
                    clearPanelSprite();
                    levelIndex = 1;
                    loadStep = 1;
                    screenState = 42;
                    enterState();
                }
                break;
            case 20:
                if (select) {
                    // Retry of level 0: enterState for state 15 sets nothing for level 0,
                    // resetPlayfield clears the round, and the panel fields that follow reopen the
                    // info panel, replacing the paused false set by resetPlayfield.
                    clearResultSprite();
                    screenState = 15;
                    enterState();
                    resetPlayfield();
                    panelY = -75;
                    panelTimer = 0;
                    panelTarget = 42;
                    paused = true;
                    introDone = true;
                }
                if (back) {
                    dragOffset = 0;
                    scrollTarget = 0;
                    scrollY = 0;
                    inputLocked = false;
                    selectPressed = false;
                    blinkFrame = 0;
                    blinkCount = 0;
                    clearResultSprite();
                    loadPanelSprite();
                    screenState = 3;
                    enterState();
                }
                break;
            case 21:
                if (select) {
                    if (unlockedCount < 3) {
                        unlockedCount++;
                    }
                    clearPanelSprite();
                    levelIndex = 2;
                    loadStep = 1;
                    screenState = 42;
                    enterState();
                }
                break;
            case 22:
                // Retry of level 1: enterState for state 15 resets the heats, rates, cursor and
                // timeLeft, and the panel reopens with text 43.
                if (select) {
                    clearResultSprite();
                    screenState = 15;
                    enterState();
                    panelY = -75;
                    panelTimer = 0;
                    panelTarget = 43;
                    paused = true;
                    introDone = true;
                }
                if (back) {
                    clearResultSprite();
                    loadPanelSprite();
                    dragOffset = 0;
                    scrollTarget = 0;
                    scrollY = 0;
                    inputLocked = false;
                    selectPressed = false;
                    blinkFrame = 0;
                    blinkCount = 0;
                    screenState = 3;
                    enterState();
                }
                break;
            case 23:
                if (select) {
                    // The level-2 win leads to the credits and from there to the scores.
                    clearPanelSprite();
                    loadCreditSprite();
                    screenState = 36;
                    enterState();
                }
                break;
            case 24:
                if (select) {
                    // Retry of level 2: enterState for state 15 resets the box, actors, slots and
                    // timeLeft, and the panel reopens with text 44.
                    clearResultSprite();
                    screenState = 15;
                    enterState();
                    panelY = -75;
                    panelTimer = 0;
                    panelTarget = 44;
                    paused = true;
                    introDone = true;
                }
                if (back) {
                    clearResultSprite();
                    loadPanelSprite();
                    dragOffset = 0;
                    scrollTarget = 0;
                    scrollY = 0;
                    inputLocked = false;
                    selectPressed = false;
                    blinkFrame = 0;
                    blinkCount = 0;
                    screenState = 3;
                    enterState();
                }
                break;
            case 25:
                if (select) {
                    screenState = 7;
                    enterState();
                } else if (back) {
                    screenState = 3;
                    enterState();
                }
                break;
            case 36:
                if (select) {
                    clearCreditSprite();
                    loadPanelSprite();
                    dragOffset = 0;
                    scrollTarget = 0;
                    inputLocked = false;
                    blinkCount = 0;
                    screenState = 7;
                    enterState();
                }
                break;
            case 40:
                // With two entries, each arrow flips characterIndex and moves selectedIndex across
                // 0 and 1 together; enterState 40 starts both at 0, so they stay equal. Arrows are
                // ignored once select has been pressed.
                if (up && !selectPressed) {
                    dragOffset = 0;
                    scrollTarget = 0;
                    scrollY = 0;
                    characterIndex = 1 - characterIndex;
                    panelSprite.setAnimation(10);
                    if (selectedIndex > 0) {
                        selectedIndex--;
                    } else {
                        selectedIndex = menuEnd - menuBase;
                    }
                } else if (down && !selectPressed) {
                    dragOffset = 0;
                    scrollTarget = 0;
                    scrollY = 0;
                    characterIndex = 1 - characterIndex;
                    panelSprite.setAnimation(9);
                    if (selectedIndex < menuEnd - menuBase) {
                        selectedIndex++;
                    } else {
                        selectedIndex = 0;
                    }
                }
                // Select starts the 5-paint highlight in drawCharacterSelect.
                if (select) {
                    dragOffset = 0;
                    scrollTarget = 0;
                    selectPressed = true;
                }
                if (back) {
                    dragOffset = 0;
                    scrollTarget = 0;
                    scrollY = 0;
                    inputLocked = false;
                    selectPressed = false;
                    blinkFrame = 0;
                    blinkCount = 0;
                    screenState = 3;
                    enterState();
                }
                break;
            case 41:
                // Select continues to the game list; back returns to state 40, whose enterState
                // resets the choice to character 0.
                if (select) {
                    dragOffset = 0;
                    scrollTarget = 0;
                    scrollY = 0;
                    inputLocked = false;
                    blinkCount = 0;
                    screenState = 4;
                    enterState();
                }
                if (back) {
                    dragOffset = 0;
                    scrollTarget = 0;
                    scrollY = 0;
                    inputLocked = false;
                    selectPressed = false;
                    blinkFrame = 0;
                    blinkCount = 0;
                    screenState = 40;
                    enterState();
                }
                break;
        }
    }

    /**
     * Resets frame time and max frame time, soft keys, text and menu bounds and stops the sound,
     * then applies the setup for the new screenState. Zeroing introTicks restarts the scroll delay
     * in update.
     */
    private void enterState() {
        setFrameTime(100);
        setMaxFrameTime(1000);
        leftSoftKey = -1;
        rightSoftKey = -1;
        centerMessage = -1;
        textY = -1;
        menuBase = -1;
        menuEnd = -1;
        menuY = -1;
        stopSound();
        introTicks = 0;
        switch (screenState) {
            case 1:
                // The menu fonts are created on every entry to state 1, and all text drawing
                // relies on them.
                smallFont = Font.create(Assets.loadFrames(1025));
                labelFont = Font.create(Assets.loadFrames(2048 + 7));
                accentFont = Font.create(Assets.loadFrames(2048 + 8));
                bodyFont = Font.create(Assets.loadFrames(2048 + 6));
                tintSprite.setAnimation(4);
                leftSoftKey = 12;
                rightSoftKey = 13;
                centerMessage = 0;
                textY = 52;
                break;
            case 2:
                leftSoftKey = 6;
                rightSoftKey = -1;
                playSound(1);
                break;
            case 3:
                tintSprite.setAnimation(3);
                leftSoftKey = 3;
                rightSoftKey = -1;
                menuBase = 14;
                menuEnd = 19;
                menuY = 58;
                selectedIndex = 0;
                break;
            case 4:
                // pointerImage is reloaded on each entry.
                pointerImage = Assets.getImage(1029);
                panelSprite.setAnimation(3);
                leftSoftKey = 3;
                rightSoftKey = 4;
                menuBase = 0;
                menuEnd = gameCount;
                menuY = 30;
                selectedIndex = 0;
                break;
            case 5:
                panelSprite.setAnimation(2);
                leftSoftKey = 6;
                rightSoftKey = 10;
                centerMessage = 21;
                textY = 30;
                selectedIndex = 0;
                break;
            case 6:
                leftSoftKey = 6;
                rightSoftKey = 10;
                textY = 5;
                break;
            case 7:
                tintSprite.setAnimation(4);
                leftSoftKey = -1;
                rightSoftKey = 10;
                centerMessage = 16;
                textY = 5;
                selectedIndex = 0;
                break;
            case 9:
                panelSprite.setAnimation(2);
                leftSoftKey = -1;
                rightSoftKey = 10;
                centerMessage = 18;
                textY = 5;
                selectedIndex = 0;
                break;
            case 10:
                panelSprite.setAnimation(2);
                leftSoftKey = -1;
                rightSoftKey = 10;
                centerMessage = 17;
                textY = 5;
                selectedIndex = 0;
                break;
            case 11:
                leftSoftKey = 12;
                rightSoftKey = 13;
                centerMessage = 1;
                textY = 52;
                break;
            case 12:
                tintSprite.setAnimation(3);
                leftSoftKey = 3;
                rightSoftKey = 4;
                menuBase = 26;
                menuEnd = 27;
                menuY = 58;
                selectedIndex = 0;
                break;
            case 15:
                loadingCounter = 2;
                switch (levelIndex) {
                    case 1:
                        // Level 1 runs at frame time 50 until its first update lowers it to 10;
                        // timeLeft 2400 gives the 02:00 clock.
                        setFrameTime(50);
                        setMaxFrameTime(500);
                        timeLeft = 2400;
                        phase = 0;
                        selectedSlot = 0;
                        // Slots 0 to 3 start at heats 8, 4, 10 and 12 and lose heat every 15, 10,
                        // 20 and 25 updates; slot 1 starts cold.
                        slotHeat = new int[6];
                        slotHeat[5] = 12;
                        slotHeat[4] = 12;
                        slotHeat[3] = 12;
                        slotHeat[2] = 10;
                        slotHeat[0] = 8;
                        slotHeat[1] = 4;
                        slotRate = new int[6];
                        slotRate[5] = 10;
                        slotRate[4] = 10;
                        slotRate[3] = 25;
                        slotRate[2] = 20;
                        slotRate[0] = 15;
                        slotRate[1] = 10;
                        // The cursor starts idle at (88, 161), and aiPullX 0 makes the first
                        // update record its left edge.
                        cursorSprite.setAnimation(0 + characterIndex);
                        cursorSprite.setFrameIndex(0);
                        cursorSprite.setX(88);
                        cursorSprite.setY(161);
                        reward = 0;
                        idleTicks = 0;
                        aiPullX = 0;
                        break;
                    case 2:
                        setFrameTime(10);
                        setMaxFrameTime(100);
                        holdTimer = 0;
                        difficulty = 1;
                        hitsScored = 0;
                        missedCount = 0;
                        activeSpecial = 0;
                        activeCount = 0;
                        held = false;
                        // The box takes fieldImage's width and half its height and starts centred
                        // at (88, 102).
                        ballW = fieldImage.getWidth();
                        ballH = fieldImage.getHeight() / 2;
                        ballX = 88 - ballW / 2;
                        ballY = 102 - ballH / 2;
                        holdState = 0;
                        grabbedSlot = -1;
                        grabX = -1;
                        grabY = -1;
                        grabIndex = -1;
                        // The actors start idle or resting, and every slot starts in its inactive
                        // animation with its effect at rest.
                        mainActor.setAnimation(14 + characterIndex);
                        handActor.setAnimation(22);
                        auxActor.setAnimation(22);
                        slotSprites[4].setAnimation(1);
                        slotSprites[0].setAnimation(2);
                        slotSprites[1].setAnimation(5 - characterIndex);
                        slotSprites[3].setAnimation(1);
                        slotSprites[2].setAnimation(1);
                        slotEffects[4].setAnimation(5);
                        slotEffects[0].setAnimation(5);
                        slotEffects[1].setAnimation(10);
                        slotEffects[3].setAnimation(5);
                        slotEffects[2].setAnimation(5);
                        grabBox = new HitRect();
                        activeCount = 0;
                        timeLeft = 2400;
                        break;
                }
                break;
            case 16:
                leftSoftKey = 6;
                rightSoftKey = -1;
                break;
            case 19:
                // Win screens use panel animation 6 for character 0 and 7 for character 1; textY
                // 102 puts the labels at 82 and 132.
                if (characterIndex == 0) {
                    panelSprite.setAnimation(6);
                } else {
                    if (characterIndex == 1) {
                        panelSprite.setAnimation(7);
                    }
                }
                leftSoftKey = 6;
                rightSoftKey = -1;
                textY = 102;
                break;
            case 20:
                // resultSprite must exist before this state is entered, so callers load it first.
                resultSprite.setAnimation(0);
                leftSoftKey = 12;
                rightSoftKey = 13;
                textY = 62;
                break;
            case 21:
                if (characterIndex == 0) {
                    panelSprite.setAnimation(6);
                } else {
                    if (characterIndex == 1) {
                        panelSprite.setAnimation(7);
                    }
                }
                leftSoftKey = 6;
                rightSoftKey = -1;
                textY = 102;
                break;
            case 22:
                resultSprite.setAnimation(0);
                leftSoftKey = 12;
                rightSoftKey = 13;
                textY = 62;
                break;
            case 23:
                if (characterIndex == 0) {
                    panelSprite.setAnimation(6);
                } else {
                    if (characterIndex == 1) {
                        panelSprite.setAnimation(7);
                    }
                }
                leftSoftKey = 6;
                rightSoftKey = -1;
                textY = 102;
                break;
            case 24:
                resultSprite.setAnimation(0);
                leftSoftKey = 12;
                rightSoftKey = 13;
                textY = 62;
                break;
            case 25:
                leftSoftKey = 12;
                rightSoftKey = 13;
                centerMessage = 2;
                textY = 102;
                break;
            case 36:
                if (characterIndex == 0) {
                    creditSprite.setAnimation(1);
                } else {
                    if (characterIndex == 1) {
                        creditSprite.setAnimation(0);
                    }
                }
                textY = 252;
                leftSoftKey = 6;
                rightSoftKey = -1;
                break;
            case 40:
                panelSprite.setAnimation(8);
                leftSoftKey = 3;
                rightSoftKey = 4;
                menuBase = 32;
                menuEnd = 33;
                textY = 57;
                selectedIndex = 0;
                // characterIndex and selectedIndex both start at 0 and move together in
                // handleInput.
                characterIndex = 0;
                break;
            case 41:
                // The panel animation chosen here also decides where drawScrollText puts the
                // marker: animation 1 at listX, animation 0 at listX - 148.
                if (characterIndex == 0) {
                    centerMessage = 32;
                    panelSprite.setAnimation(1);
                } else {
                    if (characterIndex == 1) {
                        centerMessage = 33;
                        panelSprite.setAnimation(0);
                    }
                }
                leftSoftKey = 6;
                rightSoftKey = 10;
                textY = 33;
                break;
        }
    }

    /** Drops the keys read so far. */
    private void requestRepaint() {
        resetKeys();
    }

    /**
     * Each reader tests one or two key codes with isKeyDown; updateState combines them with the
     * isGame readers into its direction flags.
     */
    private boolean isUpPressed() {
        if (!isKeyDown((byte) 18) && !isKeyDown((byte) UP)) {
            return false;
        } else {
            return true;
        }
    }

    private boolean isDownPressed() {
        if (!isKeyDown((byte) 20) && !isKeyDown((byte) LEFT)) {
            return false;
        } else {
            return true;
        }
    }

    private boolean isLeftPressed() {
        if (!isKeyDown((byte) 21) && !isKeyDown((byte) FIRE)) {
            return false;
        } else {
            return true;
        }
    }

    private boolean isRightPressed() {
        if (!isKeyDown((byte) 22) && !isKeyDown((byte) RIGHT)) {
            return false;
        } else {
            return true;
        }
    }

    private boolean isActionPressed() {
        if (!isKeyDown((byte) 24) && !isKeyDown((byte) DOWN)) {
            return false;
        } else {
            return true;
        }
    }

    private boolean isSpecialPressed() {
        return isKeyDown((byte) 16);
    }

    private boolean isGameLeft() {
        return isKeyDown((byte) UP);
    }

    private boolean isGameRight() {
        return isKeyDown((byte) DOWN);
    }

    private boolean isGameUp() {
        return isKeyDown((byte) LEFT);
    }

    private boolean isGameDown() {
        return isKeyDown((byte) RIGHT);
    }

    private boolean isSelectPressed() {
        return isKeyDown((byte) 27);
    }

    private boolean isBackPressed() {
        return isKeyDown((byte) 29);
    }

    private boolean isFirePressed() {
        return isKeyDown((byte) FIRE);
    }

    /**
     * Draws string textIndex in a scrolling window that starts at startY and is visibleHeight
     * tall. In some states the shadowImage scroll marker is drawn at the right edge. The text's
     * line count and the window's line count are left in contentHeight and viewHeight for the next
     * update.
     */
    private void drawScrollText(Graphics g, int textIndex, int startY, int visibleWidth, int visibleHeight) {
        // Text screens (states 4, 5, 6, 9, 10 and 41) use bodyFont and the others, such as the
        // pause panel, smallFont; the text wraps at visibleWidth.
        if (screenState == 6 || screenState == 5 || screenState == 10 || screenState == 9 || screenState == 41 || screenState == 4) {
            textRenderer.setText(bodyFont, stringTable.get(textIndex), visibleWidth);
        } else {
            textRenderer.setText(smallFont, stringTable.get(textIndex), visibleWidth);
        }
        // Unscrolled text starts 2 px below the window top; update moves scrollTarget from
        // there.
        if (dragOffset == 0) {
            scrollTarget = startY + 2;
        }
        // The clip covers whole lines only: with a 96 px window and 14 px lines, 6 lines fit and
        // the clip is 84 px tall.
        int clipHeight = (visibleHeight / textRenderer.getLineHeight()) * textRenderer.getLineHeight();
        pollKeys();
        // The marker can move the window height minus its own height.
        scrollMax = visibleHeight - shadowImage.getHeight();
        // contentHeight and viewHeight still hold the previous call's counts here. The marker
        // moves in proportion to the lines scrolled: with scrollMax 80, 12 lines in a 6-line
        // window and dragOffset 3, scrollY is 3 * 80 / 6 = 40; the test skips the division when
        // the two counts are equal.
        if (contentHeight - viewHeight != 0) {
            scrollY = dragOffset * scrollMax / (contentHeight - viewHeight);
        }
        if (screenState == 41) {
            if (panelSprite.getAnimation() == 1) {
                if (!panelDone) {
                    g.drawImage(shadowImage, listX, startY + scrollY, 0x18);
                }
            } else {
                if (panelSprite.getAnimation() == 0) {
                    if (!panelDone) {
                        g.drawImage(shadowImage, listX - 148, startY + scrollY, 0x18);
                    }
                }
            }
        } else if (screenState == 5 || screenState == 10 || screenState == 9) {
            g.drawImage(shadowImage, listX, startY + scrollY, 0x18);
        }
        // The clip starts at the window top, so text scrolled above startY is hidden; it is reset
        // to the full screen afterwards.
        g.setClip(0, startY, 176, clipHeight);
        // In state 41 the text is centred and painted with anchor 20; elsewhere anchor 17 is used,
        // and the pause panel places it 2 px left of centre.
        if (screenState == 41) {
            if (selectedIndex == 0) {
                textRenderer.paint(g, 88 - textRenderer.getTextWidth() / 2, scrollTarget, 20);
            } else {
                if (selectedIndex == 1) {
                    textRenderer.paint(g, 88 - textRenderer.getTextWidth() / 2, scrollTarget, 20);
                }
            }
        } else {
            if (paused) {
                textRenderer.paint(g, 176 - textRenderer.getTextWidth() / 2 - 90, scrollTarget, 17);
            } else {
                textRenderer.paint(g, 88 - textRenderer.getTextWidth() / 2, scrollTarget, 17);
            }
        }
        g.setClip(0, 0, 176, 204);
        contentHeight = textRenderer.getLineCount();
        viewHeight = visibleHeight / textRenderer.getLineHeight();
    }

    /**
     * Draws one line with the font picked by fontId, the same ids drawLabel uses; x, y and anchor
     * go straight to the font.
     */
    private void drawTextAt(Graphics g, String text, int x, int y, int anchor, int fontId) {
        switch (fontId) {
            case 1:
                smallFont.drawString(g, text, x, y, anchor);
                break;
            case 3:
                labelFont.drawString(g, text, x, y, anchor);
                break;
            case 4:
                accentFont.drawString(g, text, x, y, anchor);
                break;
            case 5:
                bodyFont.drawString(g, text, x, y, anchor);
                break;
        }
    }

    /**
     * Lays text out in textRenderer, wrapped at measureWidth, and paints it. With anchor 17, x is
     * taken as the centre and moved left by half the text width. This replaces the renderer's
     * text, so a later drawScrollText in the same paint sets it again.
     */
    private void drawLabel(Graphics g, String text, int measureWidth, int x, int y, int anchor, int fontId) {
        switch (fontId) {
            case 1:
                textRenderer.setText(smallFont, text, measureWidth);
                break;
            case 3:
                textRenderer.setText(labelFont, text, measureWidth);
                break;
            case 4:
                textRenderer.setText(accentFont, text, measureWidth);
                break;
            case 5:
                textRenderer.setText(bodyFont, text, measureWidth);
                break;
        }
        // With x 88 and a text 60 px wide, drawing starts at 58.
        int drawX = anchor == 17 ? x - textRenderer.getTextWidth() / 2 : x;
        textRenderer.paint(g, drawX, y, anchor);
    }

    /**
     * Needs soundPlayer, which is created in drawIntro.
     */
    private static void stopSound() {
        soundPlayer.stop(0);
    }

    /**
     * Plays sound soundNum after stopping the current one, only while musicOn and outside state
     * 12, re-enabling the player first.
     */
    private void playSound(int soundNum) {
        if (screenState == 12) {
            return;
        }
        if (musicOn) {
            stopSound();
            soundPlayer.setEnabled(true);
            soundPlayer.play(0, soundNum);
        }
    }

    // 0 loads the saved progress and best scores, 1 stores them
    private void persistData(int mode) {
        // Values are read in the order mode 1 writes them: unlockedCount, then gameCount game ids,
        // then one best score per level.
        if (mode == 0) {
            recordIn = loadRecord(0);
            recordInPos = 0;
            if (recordIn != null) {
                unlockedCount = readInt();
                int i=0;
                while(i<gameCount){
                    gameIds[i++]=readInt();
                }
                for (int j = 0; j < bestScores.length; j++) {
                    bestScores[j] = readInt();
                }
            } else {
                // Without a saved record only the first game is unlocked.
                unlockedCount = 1;
            }
            recordIn = null;
            return;
        } else {
            if (mode == 1) {
                // The record is built in a 256-byte buffer and saved as record 0.
                recordOut = new byte[256];
                recordOutPos = 0;
                writeInt(unlockedCount);
                int i = 0;
                while (i < gameCount) {
                    writeInt(gameIds[i++]);
                }
                for (int j = 0; j < bestScores.length; j++) {
                    writeInt(bestScores[j]);
                }
                saveRecord(0, recordOut);
                recordOut = null;
            }
        }
    }
}
