/*
 * Runs a puzzle game on a 7 × 7 board together with its menu, name-entry and hi-score screens, all
 * on one full-screen canvas. A thread started by startThread loops in run, sleeping 100 ms per
 * game step, and picks one branch per pass from a chain of flags: the blast animation, the intro,
 * the menu screens served by handleInput and drawScreen, or a game step. A game step handles the
 * last key, lights matching 2 × 2 squares in updateGroups, drops stones and advances per-cell
 * timers in tickCells. paint checks the same flags in the same order to decide what to draw, and
 * the key callbacks only record the key for run. Board state lives in six parallel per-cell arrays
 * that rotations move together and saveGame stores through serialize, while screen changes go
 * through the static robuzzle object.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public class PuzzleCanvas extends FullCanvas implements Runnable {

    /**
     * hideNotify sets it and showNotify clears it; while it is set, run's loop skips every other
     * branch, so nothing updates or repaints.
     */
    public volatile boolean paused; // used to signal to the main thread to pause

    /**
     * Screen size in pixels for all layout here; the rightmost stone column starts at x 86 and its
     * 8-pixel stones end at 93, inside the 96-pixel width.
     */
    public static byte screenWidth = 96;
    public static byte screenHeight = 65;
    /**
     * The board is gridCols × gridRows cells, 7 × 7 = 49; gridRows copies gridCols when the field
     * is initialised, and saveSize, the cell arrays and every board loop follow from these two.
     */
    public byte gridCols = 7;
    public byte gridRows = gridCols;
    /**
     * Left edge of the board in pixels. Cell (x, y) is drawn at boardOffsetX + x × (tileSize + 1)
     * + 1 across and y × (tileSizeY + 1) + 1 down, a 9-pixel pitch, so cell (2, 3) lands at 50,
     * 28.
     */
    byte boardOffsetX = 31;
    byte boardOffsetY = 0;
    byte tileGap = 12;
    byte tileSize = 8;
    byte tileSizeY = 8;
    /**
     * Byte size of one saved game: a 19-byte header plus 13 bytes per cell, 19 + 13 × 49 = 656
     * here. serialize, deserialize and loadGame's buffer all use it, so the header and cell
     * layouts must keep these sizes.
     */
    int saveSize = 19 + 13 * gridCols * gridRows;

    private Thread gameThread;
    private boolean running;
    /**
     * Key code of the most recent press or repeat; only the latest is kept, so a second press
     * before run handles the first replaces it.
     */
    private int lastKey;
    private static Sprite stonesSprite = null;
    private static Sprite cursorSprite = null;
    public static Sprite logoSprite = null;
    public static Sprite spareSprite = null;
    private Random random;
    private byte level;
    private byte colorCount;
    /**
     * Number of occupied cells. spawnStone adds one per stone, and clearCell removes one when a
     * stone burns out or a rock vanishes. At 49 the next spawn ends the game, and animate and run
     * compare it with half and 70 % of the board to choose the robot.
     */
    private byte filledCount;
    private int clearedStones;
    /**
     * Set by setLevelParams from level 21 on; only then can randomStone return ROCK.
     */
    private boolean withRocks;
    /**
     * Top-left cell of the 2 × 2 block the player rotates. handleKey keeps both coordinates in
     * 0..5, the grid size minus two, so the +1 neighbours used by the rotations and by paint stay
     * inside the arrays.
     */
    private byte cursorCol;
    private byte cursorRow;
    /**
     * Set by keyPressed and keyRepeated on the event thread and cleared by run's handlers; it is
     * volatile so the game thread sees the change.
     */
    public volatile boolean keyPending;
    public static Robuzzle robuzzle;
    public static boolean inGame;
    /**
     * The game has ended; run goes back to the menus, through the hi-score table when the total
     * is high enough.
     */
    public static boolean gameEnded = true;
    /**
     * Steps between the four-stone drops; setLevelParams picks it per level and run reloads
     * dropTimer from it after each drop.
     */
    public short levelTime;
    public static int totalScore = 0;
    /**
     * run returns as soon as this is set, ending the game thread; it is checked at the top of
     * every pass and right after handleInput.
     */
    public volatile boolean quitRequested;
    public static Sprite bgSprite;
    public boolean introActive;
    public boolean introHold;
    public byte introCountdown;
    public byte introDelay = 30; //3 seconds
    public byte flashCounter;
    public byte flashDelay = 60;  //6 seconds
    public static Sprite evilRobotSprite = null;
    public static Sprite robot1Sprite = null;
    public static Sprite robot2Sprite = null;
    /**
     * Frame sequences: each entry is a sprite frame index, and animate steps through one list with
     * frameIndex, wrapping to 0 at the list's end. robot1Frames and robot2Frames play on
     * robot1Sprite, robot3Frames on robot2Sprite, evilRobotFrames on evilRobotSprite.
     */
    public byte[] robot1Frames = new byte[]{0, 1, 2, 4};
    public byte[] robot2Frames = new byte[]{0, 1, 2, 3, 2, 3, 4};
    public byte[] robot3Frames = new byte[]{0, 1, 2, 3, 2};
    public byte[] evilRobotFrames = new byte[]{0, 1, 2, 1, 3, 4, 5, 6, 5, 7, 8, 4, 1, 2, 1};
    public byte frameIndex;
    public boolean animRobot1;
    public boolean animRobot2;
    public boolean animRobot3;
    public boolean animRobot4;
    public byte frameTimer;
    public byte frameDelay = 1;
    /**
     * Every on-screen label is picked by index: menuItems holds indices into this array, and
     * handleInput compares menu choices by the same numbers. Entry 28 is the name alphabet. A name
     * is stored as indices into it, and index 0 is the space, so an all-zero name prints as
     * blanks.
     */
    public String[] texts = {/*0*/"New game", /*1*/"Load game", /*2*/"Hi-Scores",
            /*3*/"Options", /*4*/"Help",
            /*5*/"About", /*6*/"Quit",
            /*7*/"Save game", /*8*/"Vibration",
            /*9*/"Light", /*10*/"Sound",
            /*11*/"Resume", /*12*/"Copyright 2003",
            /*13*/"",
            /*14*/"Version 1.1.4", /*15*/"Developed by",
            /*16*/"Tallbrook Studio", /*17*/"[4]",
            /*18*/"[6]", /*19*/"[2]",
            /*20*/"[8]", /*21*/"[FIRE], [5]",
            /*22*/"Score: ", /*23*/"it's",
            /*24*/"", /*25*/"Sound",
            /*26*/"Vibration", /*27*/"Light",
            /*28*/" ABCDEFGHIJKLMNOPQRSTUVWXYZ<", /*29*/"Change name",
            /*30*/"by Brightfield", /*31*/"re",
            /*32*/"[1],[3],[7],[9]", /*33*/"[LEFT",
            /*34*/"AIM OF THE GAME", /*35*/"Try to achieve",
            /*36*/"the highest score", /*37*/"by making as",
            /*38*/"many playstones", /*39*/"as possible",
            /*40*/"dissappear.", /*41*/"Identical stones",
            /*42*/"will dissappear", /*43*/"if you group them",
            /*44*/"in a square of", /*45*/"four or more.",
            /*46*/"The more stones", /*47*/"you connect, the",
            /*48*/"higher your score", /*49*/"will be. Move the",
            /*50*/"stones by", /*51*/"rotating them.",
            /*52*/"You can also use", /*53*/"vanishing stones",
            /*54*/"to ignite other", /*55*/"groups of",
            /*56*/"identical stones.", /*57*/"Rocks can not",
            /*58*/"be moved once", /*59*/"they have fully",
            /*60*/"appeared.", /*61*/"End game",
            /*62*/"www.brightfield.example", /*63*/"GAME CONTROLS",
            /*64*/"-----------------", /*65*/"SUFTBUTTON],[0]",
            /*66*/"[RIGHT", /*67*/"SOFTBUTTON]",
            /*68*/"-> Move left", /*69*/"-> Move right",
            /*70*/"-> Move up", /*71*/"-> Move down",
            /*72*/"-> Move diagonally", /*73*/"-> Rotate",
            /*74*/"clockwise", /*75*/"-> Rotate",
            /*76*/"anti-clockwise", /*77*/"-> Pause/Menu",
            /*78*/""
    };
    /**
     * Rows of the current screen as indices into texts, rebuilt by setScreen; on the main and
     * in-game menus rotateMenu cycles them so the chosen label sits in the middle row.
     */
    public byte[] menuItems;

    /**
     * For each row, [0] is the x and [1] the base y in pixels, and scrollY is added when drawing.
     * On the hi-score screen it is null when no scores exist, which drawHiScores shows as Empty.
     */
    public int[][] menuPositions;

    /**
     * Chosen row, counted 0..menuItems.length - 1 and wrapping except on Options. On the rotating
     * menus it counts labels from the first entry rather than screen rows, and handleInput maps it
     * to an action.
     */
    public byte menuSelected;
    /**
     * Scroll animation counter: handleInput sets it to 6 and drawScreen counts it down, moving 2
     * pixels per repaint; while it is non-zero handleInput ignores keys. On the name screen it is
     * instead the pixel shift of the letter strip, between -6 and 6.
     */
    public byte scrollOffset;
    /**
     * Pixel shift added to every row's y; a negative value moves the list up.
     */
    public int scrollY;
    public boolean scrollDown;
    /**
     * Rows are shown only in the band from topY 33 to bottomY 53; drawScreen clips or paints over
     * everything outside it.
     */
    public byte topY = 33;
    public byte bottomY = 53;
    public byte menuStartY = 4;
    public byte lineSpacing = 10;
    /**
     * Which screen drawScreen and handleInput serve: 1 main menu, 2 in-game menu, 3 About, 4 Help,
     * 5 the score screen titled Hi-Scores, 6 Options, 7 name entry, 8 the hi-score table. Screens
     * 1 and 2 rotate their labels, and 3 to 6 scroll their rows.
     */
    public byte screenState;
    public byte footerMargin = 7;
    public byte labelY = 22;
    public byte titleY = 21;
    /**
     * Index into texts[28] of the letter under the name cursor; setScreen(7) starts it at 10.
     */
    public byte textCursor;
    /**
     * Letters entered so far into robuzzle.playerName, and also the index where the next letter
     * goes.
     */
    public byte nameLength;
    public byte nameX = 50;
    public byte nameY = 42;
    public byte nameCharY = 42;
    public byte labelX = 5;
    public byte labelYAlt = 42;
    public byte labelX2 = 5;
    public byte labelY2 = 42;
    public byte textX = 8;
    /**
     * Letters on the name strip show only while blinkCounter is below half of blinkPeriod, that is
     * 4. run advances it only once it is non-zero, and repaints at counts 1 and 5.
     */
    public byte blinkCounter;
    public byte blinkPeriod = 8;
    public byte bonusCount = 0;
    /**
     * Top of the 10-pixel row that holds the letter strip; setScreen(7) sets it to 32.
     */
    public byte nameBoxY = 0;
    /**
     * Hi-score scroll requests: while one is set, drawHiScores moves the table 2 pixels per
     * repaint and clears the request at the list's end.
     */
    public boolean scrollUpPending;
    public boolean scrollDownPending;
    /**
     * Rows drawn per repaint on screens 3 to 6, starting at firstVisibleIndex.
     */
    public byte visibleItems = 4;
    /**
     * Steps left for the Game saved message. handleInput starts it at savedFlashTime (30), and
     * run's menu branch counts it down once per 100 ms pass, so the message shows for about 3
     * seconds.
     */
    public int savedFlash;
    public int savedFlashTime = 30;
    public boolean returnToMenu;
    /**
     * Requests one full repaint of a menu screen, with background, logo and title. run clears it
     * after serving it, and later repaints redraw only the band that changes.
     */
    public boolean repaintAll;
    /**
     * Width in pixels of one letter slot on the name strip. The strip is clipped to 4 slots, 48
     * pixels from nameClipX 24, and one cursor move slides it 12 pixels.
     */
    public byte charWidthUnit = 12;
    /**
     * Name held when name entry opened; null means there was none, which hides Cancel and makes
     * its key do nothing.
     */
    public byte[] previousName;
    public byte savedName;
    public byte nameClipX = 24;
    public boolean scrolling = false;
    /**
     * Net rotateMenu shift of the current rotating menu, for example +3 after a fresh
     * setScreen(2); when keepMenuPosition is set, setScreen replays it to rebuild the same order.
     */
    public byte rotationCount;
    public byte savedSelection;
    /**
     * When set, setScreen(1) or setScreen(2) restores savedSelection and replays rotationCount
     * instead of starting at the first item; starting a game or choosing End game clears it.
     */
    public boolean keepMenuPosition;
    /**
     * The robot animations of setRobotAnimation: the board at most half full, a stone just
     * cleared (robotLoops loops), more than half full, and more than 70 % full (the evil robot).
     */
    public byte robotNormal = 1;
    public byte robotCleared = 2;
    public byte robotHalfFull = 3;
    public byte robotNearlyFull = 4;
    /**
     * Loops of the cleared-stone animation still to play; animate counts it down each time
     * robot2Frames wraps and picks the next animation at 0.
     */
    public byte robotLoopsLeft;
    public byte robotLoops = 3;
    /**
     * Draws totalScore as digits. Like the other static sprites, it is loaded once and shared by
     * later canvases.
     */
    public static NumberSprite fontSprite;
    /**
     * A menu or name screen is shown instead of the board, and run serves it.
     */
    public boolean menuShown;
    /**
     * Set together with bombAnimating or explodingStones by startBomb or startExplosion. While it
     * is set, run does nothing but 10 ms blast steps, so board timers, drops and keys wait, and
     * paint shows paintBoard once explosions exists.
     */
    public boolean animating = false;
    public boolean bombAnimating = false;
    public boolean explodingStones = false;
    public Sprite megabombSprite;
    public Sprite bombSprite;
    public Sprite timeStopSprite;
    public Sprite explosionSprite;
    /**
     * Running blast flashes, one row per cleared cell: [0] column, [1] row, [2] current sprite
     * frame, [3] steps until the next frame. Each change replaces the array with a longer or
     * shorter copy, and it is null before the first cell of a blast is cleared.
     */
    public byte[][] explosions = null;
    public Sprite timeLineSprite;
    public Sprite logoMenuSprite;
    /**
     * Type of the last special placed. run sets it to -1 before each burst, so the first of the
     * four specials is random and the next three copy it.
     */
    public short lastStone;
    public boolean clockwise;
    /**
     * Out of the 101 outcomes of randomInt(101), the number that make randomStone return the
     * rarest colour on the board.
     */
    public byte rarestChance = 60;
    /**
     * Number of ordinary stones placed on a fresh board.
     */
    public byte minStones = 10;
    /**
     * The durations below are counts of game steps, and run sleeps 100 ms per step, so 10 steps
     * make a second. These field initialisers read this value, so it must stay declared above
     * them.
     */
    public byte stepsPerSecond = 10;
    public short gameOverTimer;
    /**
     * 40 steps, about 4 seconds of Game Over before run ends the game.
     */
    public short gameOverCountdown = (short) (4 * stepsPerSecond);
    // stone types are bit flags, the top bit marks the blink phase
    public short EMPTY = 0;
    public short STONE1 = 1;
    public short STONE2 = 2;
    public short STONE4 = 4;
    public short STONE8 = 8;
    public short STONE16 = 16;
    public short STONE32 = 32;
    public short ROCK = 64;
    public short BOMB = 128;
    public short STONE256 = 256;
    public short STONE512 = 512;
    public short STONE1024 = 1024;
    /**
     * 1023 has every bit from 1 through 512 set. It therefore ANDs non-zero with each colour and
     * with ROCK, BOMB, STONE256 and STONE512, so it joins any of their squares, but it never
     * matches STONE1024.
     */
    public short WILDCARD = 1023;
    /**
     * Cell states in stoneStates. ACTIVE is an expired special blinking before it turns into an
     * ordinary stone, IDLE is at rest, and BURNING is part of a lit group removed when its delay
     * runs out. GLOW is a new rock that can still be rotated, RISING a rock blinking before it
     * vanishes, and SHAKE a new stone blinking in.
     */
    public byte STATE_ACTIVE = 1;
    public byte STATE_IDLE = 2;
    public byte STATE_BURNING = 3;
    public byte STATE_GLOW = 4;
    public byte STATE_RISING = 5;
    public byte STATE_SHAKE = 6;
    /**
     * 20 steps: how long a new ordinary stone shakes before it settles.
     */
    public short fallDelay = (short) (2 * stepsPerSecond);
    /**
     * 600 steps: how long a rock stays fixed between its glow and its rise; clearCell reloads it
     * when the glow ends.
     */
    public int glowTime = 60 * stepsPerSecond;
    /**
     * 200 steps that an unused special waits before tickCells arms it.
     */
    public int bombTime = 20 * stepsPerSecond;
    public int shortFallDelay = 2 * stepsPerSecond;
    /**
     * 30 steps that a lit group burns before its stones are cleared.
     */
    public short explodeDelay = (short) (3 * stepsPerSecond);
    /**
     * 100 steps that an armed special blinks before it turns into an ordinary stone.
     */
    public short explodeTimer = (short) (10 * stepsPerSecond);
    /**
     * 100 steps of glow for a new rock, and 100 steps of rising before it vanishes.
     */
    public short rockTimer = (short) (10 * stepsPerSecond);
    public short rockFallTimer = (short) (10 * stepsPerSecond);
    /**
     * Special bursts repeat every specialInterval plus randomInt(specialJitter) steps, that is 200
     * to 299.
     */
    public short specialInterval = (short) (20 * stepsPerSecond);
    public short specialJitter = (short) (10 * stepsPerSecond);
    /**
     * Blink period in steps: 1 × 10 / 4 is 2 in integer maths, so blinking cells toggle every 2
     * steps and each delay shrinks by 2 per toggle.
     */
    public short shortDelay = (short) (1 * stepsPerSecond / 4);
    /**
     * 300 steps, about 30 seconds: when levelTimer runs out the level rises regardless of clears.
     */
    public short levelTimerMax = (short) (30 * stepsPerSecond);
    /**
     * 400 steps during which no stones or specials drop.
     */
    public short timeStopTime = (short) (40 * stepsPerSecond);
    public byte stonesPerLevel = 20;
    public byte flashTimer;
    /**
     * The Level banner stays for 10 game paints.
     */
    public byte levelBannerTime = (byte) (1 * stepsPerSecond);
    /**
     * A rotation slides for tileSize / 2 = 4 steps, with the stones moving 2 pixels each step and
     * 8 in all, before the cells swap.
     */
    public byte slideSteps = (byte) (tileSize >> 1);
    /**
     * Top-left cell of the last finished rotation, or -10 for none. updateGroups lights only
     * squares within one cell of it and then resets it.
     */
    public byte[] lastRotation;
    public byte slideOffset;
    public byte slideStep;
    /**
     * The cursor sprite changes frame once every animDelay + 1 = 4 game paints.
     */
    public byte animDelay = 3;
    public byte animCounter;
    /**
     * Set by startTimeStop and cleared when timeStopTimer runs out; while it is set, run skips
     * both the stone drops and the special bursts.
     */
    public boolean timeStopActive;
    public short timeStopTimer;
    /**
     * Per-cell state in parallel arrays indexed [column][row]: stoneGrid holds the type, with bit
     * 0x8000 as the blink phase. stoneTimers counts steps to the next blink and stoneDelays the
     * steps left of the current phase. stoneGroup holds the colour a lit cell spreads to, and
     * glowTimers the countdown for rocks and specials. Rotations move all six together, and the
     * save holds every one except stoneGroup.
     */
    public int[][] stoneDelays;
    public short[][] stoneTimers;
    public short[][] stoneGrid;
    public short[][] stoneGroup;
    public byte[][] stoneStates;
    public int[][] glowTimers;
    public short dropTimer;
    public short levelTimer;
    public short clearedThisLevel;
    public short specialTimer;
    /**
     * Blast steps until the next ring is cleared. It starts at 1 and reloads to ringInterval (10),
     * and 0 means no more rings.
     */
    public byte ringTimer;
    public byte ringInterval = 10;
    /**
     * A flash advances one sprite frame every 5 blast steps.
     */
    public byte explosionFrameSteps = 5;
    private byte marginLeft;
    private byte marginTop;
    private byte marginRight;
    private byte marginBottom;
    /**
     * Top-left cell of the square that set off the blast; the rings are measured from it.
     */
    public byte explosionX;
    public byte explosionY;
    /**
     * Graphics of the paint in progress. paint stores it first, and drawScreen, drawHiScores and
     * drawExplosions draw through it, so they may run only inside paint.
     */
    public static Graphics screen;
    /**
     * Scratch result of cellSprite; 22 means nothing is drawn.
     */
    byte cellType;
    byte lastCellType;
    /**
     * Paint counter for the Game Over and Level banners. Reloaded to flashDuration (6), it makes
     * the text yellow while above 3 and cyan at 3 or below, so the colour flips every 3 paints.
     */
    public byte blinkFlag = 0;
    public byte flashDuration = 6;
    /**
     * Whether a saved game exists; setScreen(1) offers Load game only when it is set.
     */
    public boolean hasSave;
    /**
     * Set once a save is loaded or written in this session; deleteSave removes the store only
     * then, so a save is deleted when the game that used it fills up.
     */
    public boolean saveDirty = false;

    /**
     * Called when the canvas leaves the screen. The run loop idles, and a game in progress ends
     * with robuzzle.showGameMenu.
     */
    protected void hideNotify() {
        this.paused = true;
        if (inGame) {
            // menuShown routes both run and paint to the menu screens.
            menuShown = true;
            robuzzle.showGameMenu();
        }
    }

    /**
     * Clearing paused lets run continue from where it stopped.
     */
    protected void showNotify() {
        this.paused = false;
    }


    /**
     * Returns the first row drawn on screens 3 to 6. Options always starts at 0; otherwise rows
     * are skipped while their y plus scrollY is at or above topY - 2 × lineSpacing, which is 13.
     * On Help with scrollY -40 the first rows sit at -5, 5 and 15, so it returns 2.
     */
    public byte firstVisibleIndex() {
        if (screenState == 6) return 0;
        byte startIndex;
        for (startIndex = 0; startIndex < menuItems.length && menuPositions[startIndex][1] + scrollY <= topY - lineSpacing * 2; ++startIndex) ;
        return startIndex;
    }

    /**
     * Draws the table of robuzzle.hiScoreNames and hiScores inside the topY..bottomY band, with a
     * 2-pixel scrollbar at the right edge. It also advances any pending scroll by 2 pixels per
     * call, and run repaints once per pass while scrollOffset is non-zero.
     */
    public void drawHiScores() {
        // The title is drawn white 1 pixel up-left, then black 1 pixel down-right, then green in
        // place, which gives it an outline; every title here repeats this.
        screen.setColor(255, 255, 255);
        screen.drawString("Hi-Scores", (screenWidth >> 1) - 1, titleY - 1, 17);
        screen.setColor(0, 0, 0);
        screen.drawString("Hi-Scores", (screenWidth >> 1) + 1, titleY + 1, 17);
        screen.setColor(0, 190, 0);
        screen.drawString("Hi-Scores", screenWidth >> 1, titleY, 17);
        logoMenuSprite.draw();
        screen.setColor(255, 255, 255);
        screen.drawString("Back", screenWidth - 25, screenHeight - footerMargin - 2, 20);
        screen.setColor(98, 231, 255);

        if (menuPositions == null) {
            screen.setColor(255, 255, 255);
            screen.drawString("Empty", screenWidth >> 1, topY + 5, 17);
            return;
        }
        // clamp is how far the list can scroll and current is how far the last row still reaches
        // past bottomY, both counting one font height. At scrollY 0 the two are equal, because the
        // first row sits at topY, so top is 0. As current falls to 0, top grows to 15, the band
        // height 20 less the 5-pixel thumb.
        int clamp = (menuPositions[menuPositions.length - 1][1] - menuPositions[0][1]) - (bottomY - topY) + screen.getFont().getHeight();
        int current = ((scrollY + menuPositions[menuPositions.length - 1][1]) - bottomY) + screen.getFont().getHeight();

        if (clamp != 0) {
            byte top = (byte) ((((bottomY - topY) - 5) * (clamp - current)) / clamp);

            // A negative current means the list is scrolled past its end, so the thumb is pinned
            // at the bottom. A negative top happens when scrollY is positive, so the thumb is
            // pinned at the top. A clamp of 0 also puts it at the top.
            if (current < 0 || top < 0) {
                if (current < 0) {
                    screen.setColor(98, 231, 255);
                    screen.fillRect(screenWidth - 2, topY, 2, bottomY - topY);
                    screen.setColor(127, 127, 127);
                    screen.fillRect(screenWidth - 2, bottomY - 5, 2, 5);
                } else {
                    screen.setColor(98, 231, 255);
                    screen.fillRect(screenWidth - 2, topY, 2, bottomY - topY);
                    screen.setColor(127, 127, 127);
                    screen.fillRect(screenWidth - 2, topY, 2, 5);
                }
            } else {

                screen.setColor(98, 231, 255);
                screen.fillRect(screenWidth - 2, topY, 2, bottomY - topY);
                screen.setColor(127, 127, 127);
                screen.fillRect(screenWidth - 2, topY + top, 2, 5);
            }
        } else {
            screen.setColor(98, 231, 255);
            screen.fillRect(screenWidth - 2, topY, 2, bottomY - topY);
            screen.setColor(127, 127, 127);
            screen.fillRect(screenWidth - 2, topY, 2, 5);
        }
        screen.setClip(0, topY, screenWidth, bottomY - topY);
        // A scroll toward the top adds 2 to scrollY per repaint until scrollY turns positive, then
        // stops and zeroes scrollOffset; from scrollY 0 that is a single step to 2.
        if (scrollDownPending) {
            if (menuPositions[0][1] + scrollY > menuPositions[0][1]) {
                scrollDownPending = false;
                scrollOffset = 0;
            } else {
                scrollY += 2;
                scrollOffset -= 2;
            }
        }
        // A scroll toward the end subtracts 2 per repaint while the last row's top is below
        // bottomY or less than one font height above it, and stops once the row has risen higher.
        if (scrollUpPending) {
            if (bottomY - (menuPositions[menuPositions.length - 1][1] + scrollY) <= screen.getFont().getHeight() || bottomY - (menuPositions[menuPositions.length - 1][1] + scrollY + screen.getFont().getHeight()) <= 0) {
                scrollY -= 2;
                scrollOffset -= 2;
            } else {
                scrollUpPending = false;
                scrollOffset = 0;
            }
        }
        screen.setColor(0xe0e0e0);
        for (byte entry = 0; entry < menuPositions.length; entry++) {
            textX = 0;
            for (int letter = 0; letter < robuzzle.nameSize; letter++) {
                // Each name is robuzzle.nameSize indices into texts[28], drawn one character at a
                // time with textX advancing by each character's width.
                screen.drawString("" + texts[28].charAt(robuzzle.hiScoreNames[entry][letter]), menuPositions[entry][0] + textX, menuPositions[entry][1] + scrollY, 20);
                textX += screen.getFont().charWidth(texts[28].charAt(robuzzle.hiScoreNames[entry][letter]));
            }
            // The score follows the name 10 pixels after its last character.
            screen.drawString("" + robuzzle.hiScores[entry], menuPositions[entry][0] + textX + 10, menuPositions[entry][1] + scrollY, 20);
        }
        screen.setClip(0, 0, screenWidth, screenHeight);
        screen.setColor(255, 255, 255);
        screen.drawString("Back", screenWidth - 25, screenHeight - footerMargin - 2, 20);
    }

    /**
     * Draws every non-game screen. On menus 1, 2 and 7 the background, logo and title are drawn
     * only when repaintAll is set, which run does for one full repaint. Other repaints redraw only
     * the changing band.
     */
    public void drawScreen() {
        // Every screen uses the small bold proportional font, and the font-height and
        // character-width measurements below assume it.
        screen.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        // Screens 1, 2 and 7 clear the whole screen only on a full repaint; their other repaints
        // clear only the band they redraw below.
        if (repaintAll || screenState != 7 && screenState != 2 && screenState != 1) {
            screen.setColor(0, 9, 141);
            screen.fillRect(0, 0, screenWidth, screenHeight);
            screen.setColor(98, 231, 255);
        }
        if (screenState == 7) {
            if (repaintAll) {
                logoMenuSprite.draw();
                screen.setColor(255, 255, 255);
                screen.drawString("Input Name", (screenWidth >> 1) - 1, titleY - 1, 17);
                screen.setColor(0, 0, 0);
                screen.drawString("Input Name", (screenWidth >> 1) + 1, titleY + 1, 17);
                screen.setColor(0, 190, 0);
                screen.drawString("Input Name", screenWidth >> 1, titleY, 17);
            }

            // Each repaint of a moving strip shifts scrollOffset by 2; at ±6, half a slot, the
            // sign flips and textCursor moves one letter. A left move from rest runs 2, 4, 6, then
            // -6 with the cursor one lower, then -4, -2, 0, so the letters glide 12 pixels and the
            // strip stops on the new letter.
            if (scrollOffset != 0 || scrolling) {
                scrolling = false;
                if (scrollDown) {
                    scrollOffset++;
                    scrollOffset++;
                } else {
                    scrollOffset--;
                    scrollOffset--;
                }
                if (Math.abs(scrollOffset) == (charWidthUnit >> 1)) {
                    scrollOffset = (byte) (-scrollOffset);
                    if (scrollDown) {
                        if (textCursor > 0)
                            textCursor--;
                    } else if (textCursor < texts[28].length() - 1)
                        textCursor++;
                }
            }

            // The strip row is wiped and redrawn on every repaint, and it is all that changes
            // between full repaints.
            screen.setColor(0, 9, 141);
            screen.fillRect(0, nameBoxY, screenWidth, 10);

            screen.setColor(98, 231, 255);
            screen.setClip(nameClipX, nameBoxY, charWidthUnit * 4, 10);
            Font fo = screen.getFont();

            // Five letters, the cursor letter and two on each side, are centred in 12-pixel slots
            // and shifted by scrollOffset. The clip shows only the middle of the strip, and
            // indices past either end of the alphabet are skipped.
            for (int i2 = -2; i2 < 3; i2++) {
                if ((textCursor + i2) < texts[28].length() && (textCursor + i2) > -1 && blinkCounter < (blinkPeriod >> 1))
                    screen.drawChar(texts[28].charAt(textCursor + i2), nameClipX + (2 + i2) * charWidthUnit - 5 + scrollOffset + ((charWidthUnit - fo.charWidth(texts[28].charAt(textCursor + i2))) >> 1), nameBoxY, 20);
            }

            // At rest, the cursor letter is drawn again in white over the centre slot.
            if (blinkCounter < (blinkPeriod >> 1) && scrollOffset == 0) {
                screen.setColor(255, 255, 255);
                screen.drawChar(texts[28].charAt(textCursor), nameClipX + (2) * charWidthUnit - 5 + scrollOffset + ((charWidthUnit - fo.charWidth(texts[28].charAt(textCursor))) >> 1), nameBoxY, 20);
                screen.setColor(98, 231, 255);
            }
            screen.setClip(0, 0, screenWidth, screenHeight);

            // Until the first letter is typed, the old name is shown beside Name:, at the same
            // place where the new name appears once it has letters.
            if (previousName != null && repaintAll && nameLength == 0) {
                textX = 0;
                screen.drawString("Name:", labelX, labelYAlt, 20);
                for (int letter = 0; letter < robuzzle.nameSize; letter++) {
                    screen.drawChar(texts[28].charAt(previousName[letter]), nameX + textX, nameY, 20);
                    textX += screen.getFont().charWidth(texts[28].charAt(previousName[letter]));
                }
            }

            // The typed name and the soft-key labels change only on a key, so they are drawn on
            // full repaints only; handleInput requests one whenever a letter is added or removed.
            if (repaintAll) {
                screen.drawString("Name:", labelX2, labelY2, 20);
                textX = 0;
                for (int letter = 0; letter < nameLength; letter++) {
                    screen.drawString("" + texts[28].charAt(robuzzle.playerName[letter]), nameX + textX, nameCharY, 20);
                    textX += screen.getFont().charWidth(texts[28].charAt(robuzzle.playerName[letter]));
                }
                screen.setColor(255, 255, 255);

                if (nameLength != 0) {
                    screen.drawString("OK", 2, screenHeight - footerMargin - 2, 20);
                }
                if (previousName != null)
                    screen.drawString("Cancel", screenWidth - screen.getFont().stringWidth("Cancel") - 2, screenHeight - footerMargin - 2, 20);
            }
        } else if (screenState == 8) {
            drawHiScores();
        } else if (screenState > 2) {

            // A non-zero scrollOffset means a scroll is running: each repaint decrements it and
            // moves the rows 2 pixels, up to 12 pixels per key. Going down, the scroll stops once
            // the last row's top is above y 45; going up, it stops once scrollY is above -4.
            if (scrollOffset > 0) {
                scrollOffset--;
                if (scrollDown) {
                    if (bottomY - (menuPositions[menuPositions.length - 1][1] + scrollY + 1) > footerMargin && bottomY - (menuPositions[menuPositions.length - 1][1] + scrollY) > 0) {
                        scrollOffset = 0;
                        keyPending = false;
                    } else {
                        scrollY -= 2;
                    }
                } else {
                    if (menuPositions[0][1] + scrollY + 4 > menuPositions[0][1]) {
                        scrollOffset = 0;
                        keyPending = false;
                    } else {
                        scrollY += 2;
                    }
                }
                // Screen 5 never scrolls: scrollY is forced back to 0.
                if (screenState == 5)
                    scrollY = 0;
            }
            byte first = firstVisibleIndex();
            for (byte row = first; row < first + visibleItems && row < menuItems.length; row++) {
                if (screenState == 6) {
                    if (row == menuSelected) {
                        screen.setColor(255, 255, 255);
                        // Options rows append On or Off from Robuzzle.options, which is indexed by
                        // row, and the selected row is drawn white.
                        screen.drawString("" + texts[menuItems[row]] + (Robuzzle.options[row] ? " On" : " Off"), menuPositions[row][0], menuPositions[row][1] + scrollY, 20);
                        screen.setColor(98, 231, 255);
                    } else {
                        screen.drawString("" + texts[menuItems[row]] + (Robuzzle.options[row] ? " On" : " Off"), menuPositions[row][0], menuPositions[row][1] + scrollY, 20);
                    }
                } else if (menuItems[row] == 22) {
                    screen.drawString(texts[menuItems[row]], menuPositions[row][0], menuPositions[row][1] + scrollY, 20);
                    screen.drawString(" " + totalScore, menuPositions[row + 1][0], menuPositions[row + 1][1] + scrollY, 20);
                } else {
                    screen.drawString(texts[menuItems[row]], menuPositions[row][0], menuPositions[row][1] + scrollY, 20);
                }
            }

            // Rows are drawn without a clip, so the areas above topY and below bottomY are
            // repainted with the background to hide rows that stick out, and the logo and title
            // are then drawn on top.
            screen.setColor(0, 9, 141);
            screen.fillRect(0, 0, screenWidth, topY);
            screen.fillRect(0, bottomY, screenWidth, screenHeight - bottomY);
            logoMenuSprite.draw();
            screen.setColor(0, 190, 0);
            if (screenState == 4) {
                screen.setColor(255, 255, 255);
                screen.drawString("Help", (screenWidth >> 1) - 1, titleY - 1, 17);
                screen.setColor(0, 0, 0);
                screen.drawString("Help", (screenWidth >> 1) + 1, titleY + 1, 17);
                screen.setColor(0, 190, 0);
                screen.drawString("Help", screenWidth >> 1, titleY, 17);

                // Help scrollbar, as in drawHiScores but without the font height: 51 rows give
                // clamp 500 - 20 = 480 and current scrollY + 482. At scrollY 0, top is 15 × -2 /
                // 480, which truncates to 0; at scrollY -240 it is 15 × 238 / 480 = 7, about
                // halfway down.
                int clamp = menuPositions[menuPositions.length - 1][1] - menuPositions[0][1] - (bottomY - topY);
                int current = (scrollY + menuPositions[menuPositions.length - 1][1]) - bottomY;

                byte top = (byte) ((((bottomY - topY) - 5) * (clamp - current)) / clamp);
                screen.setColor(98, 231, 255);


                screen.fillRect(screenWidth - 2, topY, 2, bottomY - topY);

                screen.setColor(127, 127, 127);
                screen.fillRect(screenWidth - 2, topY + top, 2, 5);


            }
            if (screenState == 3) {
                screen.setColor(255, 255, 255);
                screen.drawString("About", (screenWidth >> 1) - 1, titleY - 1, 17);
                screen.setColor(0, 0, 0);
                screen.drawString("About", (screenWidth >> 1) + 1, titleY + 1, 17);
                screen.setColor(0, 190, 0);
                screen.drawString("About", screenWidth >> 1, titleY, 17);
            }
            if (screenState == 5) {
                screen.setColor(255, 255, 255);
                screen.drawString("Hi-Scores", (screenWidth >> 1) - 1, titleY - 1, 17);
                screen.setColor(0, 0, 0);
                screen.drawString("Hi-Scores", (screenWidth >> 1) + 1, titleY + 1, 17);
                screen.setColor(0, 190, 0);
                screen.drawString("Hi-Scores", screenWidth >> 1, titleY, 17);
            }
            if (screenState == 6) {
                screen.setColor(255, 255, 255);
                screen.drawString("Options", (screenWidth >> 1) - 1, titleY - 1, 17);
                screen.setColor(0, 0, 0);
                screen.drawString("Options", (screenWidth >> 1) + 1, titleY + 1, 17);
                screen.setColor(0, 190, 0);
                screen.drawString("Options", screenWidth >> 1, titleY, 17);
                screen.setColor(255, 255, 255);
                screen.drawString("Change", 4, screenHeight - footerMargin - 2, 20);
            }

            screen.setColor(255, 255, 255);
            // Screen 5 is left with OK on the left soft key and the other screens with Back on the
            // right, matching the keys handleInput accepts.
            if (screenState != 5)
                screen.drawString("Back", screenWidth - 25, screenHeight - footerMargin - 2, 20);
            else
                screen.drawString("OK", 2, screenHeight - footerMargin - 2, 20);

        } else {
            // On screens 1 and 2 a scroll moves the rows 2 pixels on each of six repaints. Then
            // scrollY snaps back to 0 and rotateMenu shifts the labels one place, so the positions
            // themselves never change.
            if (scrollOffset > 0) {
                if (scrollDown)
                    scrollY -= 2;
                else
                    scrollY += 2;

                scrollOffset--;
                if (scrollOffset == 0) {

                    scrollY = 0;
                    rotateMenu(scrollDown);
                }
            }
            screen.setClip(0, topY, screenWidth, bottomY - topY);
            screen.setColor(0, 9, 141);
            screen.fillRect(0, topY, screenWidth, bottomY - topY);
            screen.setColor(98, 231, 255);
            for (int i = 0; i < menuItems.length; ++i) {
                // The middle row, index length / 2, holds the chosen label and is drawn white when
                // no scroll is running.
                if (i == (menuItems.length >> 1) && scrollOffset == 0 && screenState < 3) {
                    screen.setColor(255, 255, 255);
                    screen.drawString(texts[menuItems[i]], menuPositions[i][0], menuPositions[i][1] + scrollY, 20);
                    screen.setColor(98, 231, 255);
                } else {
                    screen.drawString(texts[menuItems[i]], menuPositions[i][0], menuPositions[i][1] + scrollY, 20);
                }
            }
            screen.setClip(0, 0, screenWidth, screenHeight);
            if (repaintAll) logoMenuSprite.draw();
            if (repaintAll) {


                if (screenState == 1) {
                    screen.setColor(255, 255, 255);
                    screen.drawString("Main Menu", (screenWidth >> 1) - 1, titleY - 1, 17);
                    screen.setColor(0, 0, 0);
                    screen.drawString("Main Menu", (screenWidth >> 1) + 1, titleY + 1, 17);
                    screen.setColor(0, 190, 0);
                    screen.drawString("Main Menu", screenWidth >> 1, titleY, 17);
                }
                if (screenState == 2) {
                    screen.setColor(255, 255, 255);
                    screen.drawString("In-game menu", (screenWidth >> 1) - 1, titleY - 1, 17);
                    screen.setColor(0, 0, 0);
                    screen.drawString("In-game menu", (screenWidth >> 1) + 1, titleY + 1, 17);
                    screen.setColor(0, 190, 0);
                    screen.drawString("In-game menu", screenWidth >> 1, titleY, 17);
                }
                screen.setColor(255, 255, 255);
                screen.drawString("Select", 4, screenHeight - footerMargin - 2, 20);
            }

            // While savedFlash counts down, Game saved is drawn in red with an outline over the
            // middle of the menu.
            if (savedFlash != 0) {
                screen.setColor(255, 255, 255);
                screen.drawString("Game saved", (screenWidth >> 1) - 1, (screenHeight >> 1) - 1, 17);
                screen.setColor(0, 0, 0);
                screen.drawString("Game saved", (screenWidth >> 1) + 1, (screenHeight >> 1) + 1, 17);
                screen.setColor(255, 0, 0);
                screen.drawString("Game saved", (screenWidth >> 1), screenHeight >> 1, 17);
            }

        }
    }


    /**
     * Builds menuItems and menuPositions for a screen and resets its scroll. On screens 1 and 2 it
     * also rotates the labels so the chosen item lands in the middle row, the one drawScreen
     * highlights.
     */
    public void setScreen(byte screenId) {
        scrollY = 0;
        screenState = screenId;
        // The key that opened this screen is dropped so it is not handled again.
        keyPending = false;
        // Main menu with a save: 8 rows, texts 0 to 6 plus Change name (29), 10 pixels apart from
        // y -6, with the last row at 64.
        if (screenId == 1) {
            if (hasSave) {
                menuStartY = 4;
                menuItems = new byte[8];
                menuPositions = new int[menuItems.length][2];
                byte cnt = 0;

                while (cnt < menuItems.length - 1) {
                    menuPositions[cnt][0] = 15;
                    menuPositions[cnt][1] = menuStartY + (cnt - 1) * lineSpacing;
                    menuItems[cnt] = (byte) (cnt);
                    ++cnt;

                }
                menuPositions[menuItems.length - 1][0] = 15;
                menuPositions[menuItems.length - 1][1] = menuStartY + (menuItems.length - 2) * lineSpacing;
                menuItems[menuItems.length - 1] = 29;
            } else {
                // Without a save, the rows start 10 pixels lower, at y 4, and there are 7. Row 0
                // is reset to New game after the cnt + 1 fill, which leaves texts 0 and 2 to 6, so
                // Load game is missing.
                menuStartY = 14;
                menuItems = new byte[7];
                menuPositions = new int[menuItems.length][2];
                byte cnt = 0;

                while (cnt < menuItems.length - 1) {
                    menuPositions[cnt][0] = 15;
                    menuPositions[cnt][1] = menuStartY + (cnt - 1) * lineSpacing;
                    menuItems[cnt] = (byte) (cnt + 1);
                    ++cnt;

                }
                menuItems[0] = 0;
                menuPositions[menuItems.length - 1][0] = 15;
                menuPositions[menuItems.length - 1][1] = menuStartY + (menuItems.length - 2) * lineSpacing;
                menuItems[menuItems.length - 1] = 29;
            }
            menuSelected = 0;
            // A fresh entry rotates the list so New game reaches the middle row. With a save, four
            // rotateMenu(false) calls turn 0,1,2,3,4,5,6,29 into 4,5,6,29,0,1,2,3, putting item 0
            // at index 4; without one, three calls put it at index 3.
            if (!keepMenuPosition) {
                rotationCount = 0;
                menuSelected = 0;
                byte count = 0;
                while (count < (hasSave ? 4 : 3)) {
                    rotateMenu(false);
                    ++count;
                }
            } else {
                // When returning from a sub-screen, the stored shift is replayed: rotationCount -2
                // means two rotateMenu(true) calls. savedSelection restores the selection.
                menuSelected = savedSelection;
                byte c = rotationCount;
                rotationCount = 0;
                byte count2 = 0;
                while (count2 < Math.abs(c)) {
                    rotateMenu(c < 0);
                    ++count2;
                }

            }
        } else if (screenId == 2) {
            // In-game menu of six labels: Resume, Save game, Options, Help, Hi-Scores, End game.
            // Rows 1 to 5 get y 14 to 54, and row 0 keeps (0, 0), outside the band.
            menuStartY = 14;
            menuItems = new byte[6];
            menuPositions = new int[menuItems.length][2];
            byte cnt = 1;

            while (cnt < menuItems.length) {
                menuPositions[cnt][0] = 15;
                menuPositions[cnt][1] = menuStartY + (cnt - 1) * lineSpacing;
                ++cnt;

            }
            menuItems[0] = 11;
            menuItems[1] = 7;
            menuItems[2] = 3;
            menuItems[3] = 4;
            menuItems[4] = 2;
            menuItems[5] = 61;
            menuSelected = 0;
            if (!keepMenuPosition) {
                rotationCount = 0;
                menuSelected = 0;
                byte count = 0;
                // Three rotations give 4, 2, 61, 11, 7, 3, which puts Resume at the middle index
                // 3.
                while (count < 3) {
                    rotateMenu(false);
                    ++count;
                }
            } else {
                menuSelected = savedSelection;
                byte c = rotationCount;
                rotationCount = 0;
                byte count2 = 0;
                while (count2 < Math.abs(c)) {
                    rotateMenu(c < 0);
                    ++count2;
                }
            }
        } else if (screenId == 3) {
            // About: six rows from y 35, 10 pixels apart; only visibleItems (4) are drawn at a
            // time, and the rest are reached by scrolling.
            menuItems = new byte[6];

            menuPositions = new int[menuItems.length][2];
            byte cnt = 0;

            while (cnt < menuItems.length) {
                menuPositions[cnt][0] = 5;
                menuPositions[cnt][1] = topY + cnt * lineSpacing + 2;
                ++cnt;

            }
            menuItems[0] = 12;
            menuItems[1] = 30;
            menuItems[2] = 62;
            menuItems[3] = 14;
            menuItems[4] = 15;
            menuItems[5] = 16;
            menuSelected = 0;
        } else if (screenId == 4) {
            // Help: 51 rows from y 35 to 535, holding a header, the key list, then the rules text.
            menuItems = new byte[51];

            menuPositions = new int[menuItems.length][2];
            byte cnt = 0;

            while (cnt < menuItems.length) {
                menuPositions[cnt][0] = 1;
                menuPositions[cnt][1] = topY + cnt * lineSpacing + 2;
                ++cnt;

            }
            menuItems[0] = 63;
            menuItems[1] = 64;
            menuItems[2] = 17;
            menuItems[3] = 68;
            menuItems[4] = 18;
            menuItems[5] = 69;
            menuItems[6] = 32;
            menuItems[7] = 72;
            menuItems[8] = 19;
            menuItems[9] = 70;
            menuItems[10] = 20;
            menuItems[11] = 71;
            menuItems[12] = 21;
            menuItems[13] = 73;
            menuItems[14] = 74;
            menuItems[15] = 33;
            menuItems[16] = 65;
            menuItems[17] = 75;
            menuItems[18] = 76;
            menuItems[19] = 66;
            menuItems[20] = 67;
            menuItems[21] = 77;
            menuItems[22] = 78;
            menuItems[23] = 34;
            menuItems[24] = 64;
            menuItems[25] = 35;
            menuItems[26] = 36;
            menuItems[27] = 37;
            menuItems[28] = 38;
            menuItems[29] = 39;
            menuItems[30] = 40;
            menuItems[31] = 41;
            menuItems[32] = 42;
            menuItems[33] = 43;
            menuItems[34] = 44;
            menuItems[35] = 45;
            menuItems[36] = 46;
            menuItems[37] = 47;
            menuItems[38] = 48;
            menuItems[39] = 49;
            menuItems[40] = 50;
            menuItems[41] = 51;
            menuItems[42] = 52;
            menuItems[43] = 53;
            menuItems[44] = 54;
            menuItems[45] = 55;
            menuItems[46] = 56;
            menuItems[47] = 57;
            menuItems[48] = 58;
            menuItems[49] = 59;
            menuItems[50] = 60;
            menuSelected = 0;
        } else if (screenId == 5) {
            // Score screen: an empty row, the Score label and an empty row at y 23, 33 and 43;
            // drawScreen prints the total in the third row's place.
            menuItems = new byte[3];

            menuPositions = new int[menuItems.length][2];
            byte cnt = 0;

            while (cnt < menuItems.length) {
                menuPositions[cnt][0] = 10;
                menuPositions[cnt][1] = topY + cnt * lineSpacing + 2 - 12;
                ++cnt;

            }
            menuItems[0] = 24;
            menuItems[1] = 22;
            menuItems[2] = 24;
            menuSelected = 0;
        } else if (screenId == 6) {
            // Options: three rows at y 35, 45 and 55, one per Robuzzle.options entry.
            menuItems = new byte[3];

            menuPositions = new int[menuItems.length][2];
            byte cnt = 0;
            while (cnt < menuItems.length) {
                menuPositions[cnt][0] = 5;
                menuPositions[cnt][1] = topY + cnt * lineSpacing + 2;
                ++cnt;

            }
            menuItems[0] = 25;
            menuItems[1] = 26;
            menuItems[2] = 27;
            menuSelected = 0;

        } else if (screenId == 7) {
            // Name entry opens with the cursor on alphabet index 10, an empty name and the strip
            // at rest.
            scrolling = false;
            screenState = 7;
            textCursor = 10;
            nameLength = 0;
            blinkCounter = 0;
            scrollOffset = 0;
            nameBoxY = 32;
            // The previous name stays in previousName so Cancel can restore it. A new zero-filled
            // array collects the new name.
            previousName = robuzzle.playerName;
            robuzzle.playerName = new byte[robuzzle.nameSize];

        } else if (screenId == 8) {
            // One row per stored score, 10 pixels apart from topY; with no scores, menuPositions
            // stays null.
            scrollOffset = 0;
            screenState = 8;
            scrollDownPending = false;
            scrollUpPending = false;
            menuPositions = null;
            if (robuzzle.hiScores != null) {
                menuPositions = new int[robuzzle.hiScores.length][2];
                byte cnt = 0;
                while (cnt < menuPositions.length) {
                    menuPositions[cnt][0] = 10;
                    menuPositions[cnt][1] = topY + cnt * lineSpacing;
                    ++cnt;

                }
            }
        }
    }

    /**
     * Starts a new game: zero total, fresh board, ten stones. inGame and gameEnded must be set
     * after initBoard, because initBoard leaves them in menu mode.
     */
    public void startGame() {
        // The total restarts at zero, and running lets paint draw the board.
        totalScore = 0;
        menuShown = false;
        clearedThisLevel = 0;
        frameIndex = 0;
        setRobotAnimation(robotNormal);
        running = true;
        // resetBoard must come first, because it allocates the cell arrays that initBoard's
        // spawnStone calls fill.
        resetBoard();
        initBoard();
        inGame = true;
        // With the Light option on, the backlight is set to full level 100.
        if (Robuzzle.options[2])
            DeviceControl.setLights(0, 100);
        gameEnded = false;
    }

    /**
     * Handles the last key on menu and name screens; run calls it while menuShown is set. -1 and -2
     * are the FullCanvas up and down arrows, -6 and -7 the left and right soft keys.
     */
    public void handleInput() {

        // On the About screen (3) keyPending is left set, so run calls handleInput and repaints on
        // every pass; on every other screen the key is consumed here.
        if (screenState == 3 && keyPending == true) {
            keyPending = true;
        } else {
            keyPending = false;
        }
        // Keys are ignored while a scroll runs, and since keyPending has already been cleared,
        // such a key is dropped.
        if (scrollOffset != 0) return;

        // Hi-score table: -1 asks for a scroll toward the top and -2 toward the end, each only
        // when scores exist; -7 goes back to the main or in-game menu according to
        // robuzzle.backToMainMenu.
        if (screenState == 8) {
            if (lastKey == -1 && robuzzle.hiScores != null) {
                scrollDownPending = true;
                scrollOffset = 6;
            } else {
                scrollOffset = 0;
                scrollDownPending = false;
            }


            if (lastKey == -2 && robuzzle.hiScores != null) {
                scrollUpPending = true;
                scrollOffset = 6;
            } else {
                scrollOffset = 0;
                scrollUpPending = false;
            }

            if (lastKey == -7) {
                if (robuzzle.backToMainMenu) robuzzle.showMainMenu();
                else robuzzle.showGameMenu();
            }
        } else if (screenState == 7) {


            // OK requires at least one letter, and the new name is synced through
            // robuzzle.syncRecords before leaving. Cancel puts the previous name back and syncs
            // that instead.
            if (lastKey == -6 && nameLength != 0) {
                blinkCounter = 0;
                robuzzle.syncRecords(false);
                if (robuzzle.backToMainMenu) robuzzle.showMainMenu();
                else robuzzle.showGameMenu();
            }
            if (lastKey == -7 && previousName != null) {
                robuzzle.playerName = previousName;
                robuzzle.syncRecords(false);
                if (robuzzle.backToMainMenu) robuzzle.showMainMenu();
                else robuzzle.showGameMenu();
            }
            // Left moves use 4, 1, 7 and *. No scroll starts at textCursor 1 or below, so the
            // cursor never reaches index 0. Setting scrolling starts the strip animation in
            // drawScreen, which changes textCursor halfway through.
            if (lastKey == KEY_NUM4 || lastKey == KEY_NUM1 || lastKey == KEY_NUM7 || lastKey == KEY_STAR) {
                scrollDown = true;
                if (textCursor <= 1) scrollOffset = 0;
                else {
                    scrollOffset = 0;
                    scrolling = true;
                }
            }
            // Right moves use 6, 3, 9 and #, and they stop once the cursor is on the last index.
            if (lastKey == KEY_NUM6 || lastKey == KEY_NUM3 || lastKey == KEY_NUM9 || lastKey == KEY_POUND) {
                scrollDown = false;
                if (textCursor >= (texts[28].length() - 1)) scrollOffset = 0;
                else {
                    scrollOffset = 0;
                    scrolling = true;
                }
            }
            // Select keys add the cursor letter while the name has room. On the backspace letter
            // they remove the last letter, even when the name is full.
            if ((lastKey == KEY_NUM5 || lastKey == KEY_NUM2 || lastKey == KEY_NUM8 || lastKey == KEY_NUM0 || lastKey == -10) && (nameLength < robuzzle.nameSize || textCursor == (texts[28].length() - 1))) {
                repaintAll = true;
                // the last character of the alphabet acts as backspace
                if (textCursor == (texts[28].length() - 1)) {
                    if (nameLength > 0) {
                        nameLength--;
                        robuzzle.playerName[nameLength] = (byte) 0;
                    }
                } else {
                    robuzzle.playerName[nameLength] = (byte) textCursor;
                    nameLength++;
                }
            }
        }
        else {
            // On screens 1 to 6, -2 moves the selection down and -1 up, wrapping except on
            // Options, and both start a six-repaint scroll. On the rotating menus scrollY restarts
            // from 0, because drawScreen rotates the labels when that scroll ends.
            if (lastKey == -2) {
                if (menuSelected < menuItems.length - 1) ++menuSelected;
                else if (screenState != 6) menuSelected = 0;
                scrollDown = true;
                scrollOffset = 6;
                if (screenState < 3)
                    scrollY = 0;
            } else if (lastKey == -1) {
                if (menuSelected > 0) --menuSelected;
                else if (screenState != 6) menuSelected = (byte) (menuItems.length - 1);
                scrollOffset = 6;
                if (screenState < 3)
                    scrollY = 0;

                scrollDown = false;
            } else {
                // Any other key acts according to robuzzle.state: 1 runs the main-menu entry, 3
                // handles the Options keys, 4 handles the Back or OK key of the other screens, and
                // 5 runs the in-game menu entry.
                switch (robuzzle.state) {
                    case 1: {
                        if (lastKey == -6) {
                            byte item = menuSelected;
                            // without a save the "Load game" entry is missing
                            if (!hasSave && menuSelected > 0) {
                                item = (byte) (menuSelected + 1);
                            }

                            switch (item) {
                                case 0: {
                                    keepMenuPosition = false;
                                    // robuzzle.state becomes 10 before startGame builds the new
                                    // board.
                                    inGame = true;
                                    menuShown = false;
                                    robuzzle.state = 10;
                                    startGame();
                                    System.gc();
                                    break;
                                }
                                case 1: {
                                    keepMenuPosition = false;
                                    // startGame allocates the board before the load. deserialize
                                    // then fills those arrays and overwrites the zeroed
                                    // totalScore.
                                    startGame();
                                    loadGame();
                                    inGame = true;
                                    menuShown = false;
                                    break;
                                }
                                case 2: {
                                    robuzzle.showHiScores();
                                    break;
                                }
                                case 3: {
                                    robuzzle.showOptions();
                                    break;
                                }
                                case 4: {
                                    robuzzle.showHelp();
                                    break;
                                }
                                case 5: {
                                    robuzzle.showAbout();
                                    break;
                                }
                                case 6: {
                                    // Quit clears the display's current screen before calling
                                    // Robuzzle.exit.
                                    Display.getDisplay(robuzzle).setCurrent(null);
                                    Robuzzle.exit();
                                    break;
                                }
                                case 7: {
                                    robuzzle.showNameEntry(false);
                                    break;
                                }
                                default: {

                                    break;
                                }
                            }
                        }
                        break;
                    }
                    case 3: {
                        if (lastKey == -7) {
                            // On leaving Options the backlight follows the Light option
                            // (options[2]).
                            if (Robuzzle.options[2]) {
                                DeviceControl.setLights(0, 100);
                            } else {
                                DeviceControl.setLights(0, 0);
                            }
                            robuzzle.syncRecords(false);
                            if (robuzzle.backToMainMenu) {
                                robuzzle.showMainMenu();
                            } else {
                                robuzzle.showGameMenu();
                            }
                        }
                        if (lastKey == -6) {
                            // options is indexed by Options row: 0 Sound, 1 Vibration, 2 Light.
                            Robuzzle.options[menuSelected] = !Robuzzle.options[menuSelected];
                        }
                        break;
                    }
                    case 4: {
                        // Back leaves these screens, except screen 5, which is left with the left
                        // soft key (OK); both paths reset returnToMenu and robuzzle.newHiScore
                        // first.
                        if (lastKey == -7 && screenState != 5) {
                            returnToMenu = false;
                            robuzzle.newHiScore = false;
                            if (robuzzle.backToMainMenu) {
                                robuzzle.showMainMenu();
                            } else {
                                robuzzle.showGameMenu();
                            }
                        }
                        if (lastKey == -6 && screenState == 5) {
                            returnToMenu = false;
                            robuzzle.newHiScore = false;
                            if (robuzzle.backToMainMenu) {
                                robuzzle.showMainMenu();
                            } else {
                                robuzzle.showGameMenu();
                            }
                        }
                        break;
                    }
                    case 5: {

                        if (lastKey == -6) {
                            switch (menuSelected) {
                                // Resume: clearing menuShown hands run back to the game branch
                                // with the board as it was left.
                                case 0: {
                                    keepMenuPosition = false;
                                    System.gc();
                                    menuShown = false;
                                    inGame = true;
                                    break;
                                }
                                case 1: {
                                    // Save writes the board, then starts the Game saved message.
                                    saveGame();
                                    savedFlash = savedFlashTime;
                                    break;
                                }
                                case 2: {
                                    robuzzle.showOptions();
                                    break;
                                }
                                case 3: {
                                    robuzzle.showHelp();
                                    break;
                                }
                                case 4: {
                                    robuzzle.showHiScores();
                                    break;
                                }
                                case 5: {
                                    // End game goes to the main menu and drops the stored menu
                                    // position.
                                    keepMenuPosition = false;
                                    robuzzle.showMainMenu();
                                    break;
                                }
                                default: {

                                    break;
                                }
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Cycles menuItems by one place while the positions stay fixed, so the labels move through the
     * rows. down=true moves the first item to the end and counts -1; false moves the last item to
     * the front and counts +1. rotationCount is the net shift setScreen replays.
     */
    public void rotateMenu(boolean down) {
        byte cnt;
        byte selectedItem;
        // Example with items a, b, c, d: down gives b, c, d, a and rotationCount -1, while the
        // other direction gives d, a, b, c and +1.
        if (down) {
            --rotationCount;
            selectedItem = menuItems[0];
            cnt = 0;
            while (cnt < menuItems.length - 1) {
                menuItems[cnt] = menuItems[cnt + 1];
                ++cnt;
            }
            menuItems[menuItems.length - 1] = selectedItem;

        } else {
            ++rotationCount;
            selectedItem = menuItems[menuItems.length - 1];
            cnt = (byte) (menuItems.length - 2);
            while (cnt > -1) {
                menuItems[cnt + 1] = menuItems[cnt];
                --cnt;
            }
            menuItems[0] = selectedItem;

        }
    }

    /**
     * Draws the robot for the current state, or during the time stop the time-stop panel with a
     * line shrinking with timeStopTimer. frameIndex advances on every frameDelay+1 calls, so every
     * second paint.
     */
    public void animate() {
        if (timeStopTimer > 0) {
            timeStopSprite.draw();

            int savedWidth = timeLineSprite.frameWidth;
            // Scales the frame width for this draw only. timeStopTimer 200 of timeStopTime 400
            // draws half the line, 13 px of a 26-px frame. The saved width is restored so later
            // draws keep the full size.
            timeLineSprite.frameWidth = ((timeLineSprite.frameWidth * timeStopTimer) / timeStopTime);
            timeLineSprite.draw();
            timeLineSprite.frameWidth = savedWidth;
            return;
        }
        // frameTimer reloads to frameDelay (1) after each advance, so frameIndex moves on every
        // second call.
        if (frameTimer <= 0) {
            frameTimer = frameDelay;
            frameIndex++;
        } else frameTimer--;
        if (animRobot1) {
            if (frameIndex >= robot1Frames.length)
                frameIndex = 0;
            robot1Sprite.setFrame(robot1Frames[frameIndex]);
            robot1Sprite.draw();
        } else if (animRobot2) {
            if (frameIndex >= robot2Frames.length) {
                frameIndex = 0;
                robotLoopsLeft--;
                // After robotLoops (3) plays, the next animation is chosen by fill. With 49 cells,
                // 24 stones or fewer gives the normal robot, more than 34 the evil robot, and
                // anything between the half-full robot.
                if (robotLoopsLeft == 0) {
                    if (filledCount <= ((gridCols * gridRows) * 5) / 10)
                        setRobotAnimation(robotNormal);
                    else if (filledCount > ((gridCols * gridRows) * 7) / 10)
                        setRobotAnimation(robotNearlyFull);
                    else setRobotAnimation(robotHalfFull);
                }
            }
            robot1Sprite.setFrame(robot2Frames[frameIndex]);
            robot1Sprite.draw();
        } else if (animRobot4) {
            if (frameIndex >= evilRobotFrames.length)
                frameIndex = 0;
            evilRobotSprite.setFrame(evilRobotFrames[frameIndex]);
            evilRobotSprite.draw();
        } else if (animRobot3) {
            if (frameIndex >= robot3Frames.length)
                frameIndex = 0;
            robot2Sprite.setFrame(robot3Frames[frameIndex]);
            robot2Sprite.draw();
        }
    }

    /**
     * Selects one of four robot animations. The frame counter restarts only when the animation
     * changes, so repeated calls keep it running. robotCleared always reloads robotLoopsLeft to
     * robotLoops.
     */
    public void setRobotAnimation(byte animation) {
        if (animation == robotNormal) {

            if (!animRobot1) {
                frameTimer = frameDelay;
                frameIndex = 0;
            }
            animRobot1 = true;
            animRobot2 = false;
            animRobot3 = false;
            animRobot4 = false;

        }
        if (animation == robotCleared) {
            if (!animRobot2) {
                frameIndex = 0;
                frameTimer = frameDelay;
            }
            animRobot2 = true;
            animRobot1 = false;
            animRobot3 = false;
            animRobot4 = false;
            robotLoopsLeft = robotLoops;
        }
        if (animation == robotHalfFull) {
            if (!animRobot3) {
                frameIndex = 0;
                frameTimer = frameDelay;
            }
            animRobot4 = false;
            animRobot2 = false;
            animRobot3 = true;
            animRobot1 = false;
        }
        if (animation == robotNearlyFull) {
            if (!animRobot4) {
                frameIndex = 0;
                frameTimer = frameDelay;
            }
            animRobot4 = true;
            animRobot2 = false;
            animRobot3 = false;
            animRobot1 = false;
        }
    }

    /**
     * Static sprites load once and are shared by later canvases; the per-canvas sprites load every
     * time. fromMenu keeps totalScore and loads the save over the fresh board. menuShown starts
     * true, so run enters the screen branch once the intro ends.
     */
    public PuzzleCanvas(boolean fromMenu) {
        // Sprites used only by this canvas are reloaded each time; the static ones below are
        // loaded on first use and then shared.
        timeLineSprite = new Sprite("time_line.png", 26, 1, true);
        timeLineSprite.setOffset(2, 35);
        megabombSprite = new Sprite("megabomb.png", 26, 1, true);
        bombSprite = new Sprite("bomb.png", 26, 1, true);
        timeStopSprite = new Sprite("timestop.png", 26, 1, true);
        explosionSprite = new Sprite("expl.png", 8, 1, true);
        logoMenuSprite = new Sprite("logo_menu.png", 96, 1, true);
        megabombSprite.setOffset(1, 1);
        bombSprite.setOffset(1, 1);
        timeStopSprite.setOffset(1, 1);
        // A canvas not built from the menu zeroes the total; one built from the menu keeps it, and
        // loadGame then overwrites it with the saved total when a record exists.
        if (!fromMenu)
            totalScore = 0;
        menuShown = true;
        clearedThisLevel = 0;
        if (fontSprite == null)
            fontSprite = new NumberSprite("font4x7.png", 6, 0, 5, 22, screenHeight - 11, 1);
        if (robot1Sprite == null)
            robot1Sprite = new Sprite("robot1.png", 26, 1, true);
        if (robot2Sprite == null)
            robot2Sprite = new Sprite("robot2.png", 26, 1, true);
        if (evilRobotSprite == null)
            evilRobotSprite = new Sprite("evil_robot.png", 26, 1, true);
        robot1Sprite.setOffset(1, 1);
        robot2Sprite.setOffset(1, 1);
        evilRobotSprite.setOffset(1, 1);
        frameIndex = 0;
        setRobotAnimation(robotNormal);
        if (logoSprite == null)
            logoSprite = new Sprite("logo.png", 96, 1, true);

        // The intro shows the logo for introDelay (30) steps. running stays false, so paint draws
        // no board until a game starts.
        introActive = false;
        introHold = false;
        inGame = false;
        introCountdown = introDelay;

        introActive = true;
        introHold = false;
        this.running = false;

        this.quitRequested = false;

        if (bgSprite == null)
            bgSprite = new Sprite("bg.png", 96, 1, true);
        bgSprite.setOffset(0, 0);
        bgSprite.setFrame(0);

        if (stonesSprite == null)
            stonesSprite = new Sprite("stones.png", tileSize, 1, true);
        random = new Random();
        if (cursorSprite == null)
            cursorSprite = new Sprite("cursor.png", (tileSize << 1) + 3, 1, true);
        // The board is built before loadGame, because deserialize writes into the arrays that
        // resetBoard allocates.
        resetBoard();
        initBoard();
        if (fromMenu)
            loadGame();

        // With the Light option on, the backlight is set to full level 100.
        if (Robuzzle.options[2])
            DeviceControl.setLights(0, 100);
    }



    /**
     * Resets the cursor and the per-game count, then places minStones (10) ordinary falling
     * stones. A lastRotation of -10 means no rotation yet.
     */
    private void initBoard() {
        keyPending = false;
        cursorCol = 0;
        cursorRow = 0;
        inGame = false;
        gameEnded = true;
        // The counts are zeroed before any stone is placed, because spawnStone adds to filledCount
        // for each one.
        filledCount = 0;
        clearedStones = 0;
        lastRotation = new byte[2];
        lastRotation[0] = -10; // no recent rotation
        lastRotation[1] = -10;
        byte s = 0;
        while (s < minStones) {
            spawnStone(false);
            s++;
        }
    }

    public void startThread() {
        // hasSave is read before the thread starts, so the first main menu shows or hides Load
        // game correctly.
        hasSave = hasSave();
        keepMenuPosition = false;
        // run's last branch sends the player to the menus whenever gameEnded is set and no earlier
        // branch applies, so it is cleared before the thread starts.
        gameEnded = false;
        gameThread = new Thread(this);
        gameThread.start();
        this.running = true;
    }

    /**
     * Places one stone in a random empty cell. special=true drops a special (BOMB, STONE256,
     * STONE512 or WILDCARD); otherwise an ordinary stone or rock shakes in. A full board ends the
     * game instead. It plays a sound and vibrates, then starts a 40-step game-over countdown. It
     * also deletes a save loaded or written this session.
     */
    public void spawnStone(boolean special) {
        // The full-board check comes first, so filledCount never passes 49. Sound 1 and a
        // vibration play, and gameOverTimer starts the end, which run counts down over 40 steps.
        if (filledCount >= (gridCols * gridRows)) {

            robuzzle.sound.playSound(1, 255);

            robuzzle.sound.vibrate(100, 1000L);
            gameOverTimer = gameOverCountdown;

            deleteSave();
            return;
        }
        filledCount++;
        int x = randomInt(gridCols);
        int z = randomInt(gridRows);
        int tries = 0;
        // Random probes retry until a free cell turns up; after more than 49 misses, a scan in
        // column order takes the first free cell instead.
        while (stoneGrid[x][z] != EMPTY) {
            x = randomInt(gridCols);
            z = randomInt(gridRows);
            tries++;
            // fall back to a linear search for a free cell
            if (tries > (gridCols * gridRows)) {
                boolean found = false;
                outer:
                for (int x1 = 0; x1 < gridCols; x1++)
                    for (int x2 = 0; x2 < gridRows; x2++)
                        if (stoneGrid[x1][x2] == EMPTY) {
                            found = true;
                            x = x1;
                            z = x2;
                            break outer;
                        }
                if (found) break;
            }
        }

        // A special first gets a random type, then copies lastStone when an earlier special of the
        // same burst set it, so a burst is four of one kind.
        stoneGrid[x][z] = randomStone(special);
        if (special)
            if (lastStone > 0)
                stoneGrid[x][z] = lastStone;
        // An ordinary stone shakes in for fallDelay (20) steps, blinking every 2, before clearCell
        // settles it.
        if (!special) {
            stoneDelays[x][z] = fallDelay;
            stoneTimers[x][z] = shortDelay;
            stoneStates[x][z] = STATE_SHAKE;
        }

        // A rock glows instead: it blinks for rockTimer (100) steps while it can still be rotated,
        // then clearCell reloads glowTime and it sits fixed for 600 steps. When glowTimers then
        // expires, tickCells makes it rise, and 100 steps later clearCell removes it.
        if (stoneGrid[x][z] == ROCK) {
            stoneTimers[x][z] = shortDelay;
            stoneDelays[x][z] = rockTimer;
            stoneStates[x][z] = STATE_GLOW;
            glowTimers[x][z] = glowTime;
        }
        // Specials skip the shake and keep the cell's state; after bombTime (200) steps unused,
        // tickCells arms them.
        if (special) {
            glowTimers[x][z] = bombTime;
            lastStone = stoneGrid[x][z];
        }


    }

    /**
     * Turns the 2 × 2 block at the cursor one place counter-clockwise: top-right moves to
     * top-left, top-left to bottom-left, bottom-left to bottom-right and bottom-right to
     * top-right. It is called twice per move: the first call starts the slide, and run calls it
     * again on the last slide step to do the swap.
     */
    private void rotateCounterClockwise() {
        // A rock blocks the turn once its glow has ended, unless it is rising; a glowing or rising
        // rock moves like a stone.
        if ((stoneGrid[cursorCol][cursorRow] == ROCK && (stoneStates[cursorCol][cursorRow] != STATE_GLOW && stoneStates[cursorCol][cursorRow] != STATE_RISING)) ||
                (stoneGrid[cursorCol + 1][cursorRow] == ROCK && (stoneStates[cursorCol + 1][cursorRow] != STATE_GLOW && stoneStates[cursorCol + 1][cursorRow] != STATE_RISING)) ||
                (stoneGrid[cursorCol][cursorRow + 1] == ROCK && (stoneStates[cursorCol][cursorRow + 1] != STATE_GLOW && stoneStates[cursorCol][cursorRow + 1] != STATE_RISING)) ||
                (stoneGrid[cursorCol + 1][cursorRow + 1] == ROCK && (stoneStates[cursorCol + 1][cursorRow + 1] != STATE_GLOW && stoneStates[cursorCol + 1][cursorRow + 1] != STATE_RISING))) {
            return;
        }
        // A block of four empty cells is not turned.
        if (stoneGrid[cursorCol][cursorRow] == EMPTY && stoneGrid[cursorCol + 1][cursorRow] == EMPTY && stoneGrid[cursorCol][cursorRow + 1] == EMPTY && stoneGrid[cursorCol + 1][cursorRow + 1] == EMPTY) {
            return;
        }
        // first call starts the slide animation, the swap happens when it ends
        if (slideStep == 0) {
            slideStep = slideSteps;
            slideOffset = 0;
            clockwise = false;
            return;
        }

        // All six arrays turn in the same pattern, so each stone keeps its state, group and
        // timers.
        short bb = stoneGrid[cursorCol][cursorRow];
        stoneGrid[cursorCol][cursorRow] = stoneGrid[cursorCol + 1][cursorRow];
        stoneGrid[cursorCol + 1][cursorRow] = stoneGrid[cursorCol + 1][cursorRow + 1];
        stoneGrid[cursorCol + 1][cursorRow + 1] = stoneGrid[cursorCol][cursorRow + 1];
        stoneGrid[cursorCol][cursorRow + 1] = bb;
        byte bs = stoneStates[cursorCol][cursorRow];
        stoneStates[cursorCol][cursorRow] = stoneStates[cursorCol + 1][cursorRow];
        stoneStates[cursorCol + 1][cursorRow] = stoneStates[cursorCol + 1][cursorRow + 1];
        stoneStates[cursorCol + 1][cursorRow + 1] = stoneStates[cursorCol][cursorRow + 1];
        stoneStates[cursorCol][cursorRow + 1] = bs;

        bb = stoneGroup[cursorCol][cursorRow];
        stoneGroup[cursorCol][cursorRow] = stoneGroup[cursorCol + 1][cursorRow];
        stoneGroup[cursorCol + 1][cursorRow] = stoneGroup[cursorCol + 1][cursorRow + 1];
        stoneGroup[cursorCol + 1][cursorRow + 1] = stoneGroup[cursorCol][cursorRow + 1];
        stoneGroup[cursorCol][cursorRow + 1] = bb;

        int gg = glowTimers[cursorCol][cursorRow];
        glowTimers[cursorCol][cursorRow] = glowTimers[cursorCol + 1][cursorRow];
        glowTimers[cursorCol + 1][cursorRow] = glowTimers[cursorCol + 1][cursorRow + 1];
        glowTimers[cursorCol + 1][cursorRow + 1] = glowTimers[cursorCol][cursorRow + 1];
        glowTimers[cursorCol][cursorRow + 1] = gg;

        bb = stoneTimers[cursorCol][cursorRow];
        stoneTimers[cursorCol][cursorRow] = stoneTimers[cursorCol + 1][cursorRow];
        stoneTimers[cursorCol + 1][cursorRow] = stoneTimers[cursorCol + 1][cursorRow + 1];
        stoneTimers[cursorCol + 1][cursorRow + 1] = stoneTimers[cursorCol][cursorRow + 1];
        stoneTimers[cursorCol][cursorRow + 1] = bb;

        gg = stoneDelays[cursorCol][cursorRow];
        stoneDelays[cursorCol][cursorRow] = stoneDelays[cursorCol + 1][cursorRow];
        stoneDelays[cursorCol + 1][cursorRow] = stoneDelays[cursorCol + 1][cursorRow + 1];
        stoneDelays[cursorCol + 1][cursorRow + 1] = stoneDelays[cursorCol][cursorRow + 1];
        stoneDelays[cursorCol][cursorRow + 1] = gg;
        // Recording the block lets the next updateGroups light only squares that overlap it.
        lastRotation[0] = cursorCol;
        lastRotation[1] = cursorRow;

    }

    /**
     * Mirror of rotateCounterClockwise: top-left moves to top-right, top-right to bottom-right,
     * bottom-right to bottom-left and bottom-left to top-left, with the same rock and empty-block
     * checks and the same two-call slide.
     */
    private void rotateClockwise() {
        if ((stoneGrid[cursorCol][cursorRow] == ROCK && (stoneStates[cursorCol][cursorRow] != STATE_GLOW && stoneStates[cursorCol][cursorRow] != STATE_RISING)) ||
                (stoneGrid[cursorCol + 1][cursorRow] == ROCK && (stoneStates[cursorCol + 1][cursorRow] != STATE_GLOW && stoneStates[cursorCol + 1][cursorRow] != STATE_RISING)) ||
                (stoneGrid[cursorCol][cursorRow + 1] == ROCK && (stoneStates[cursorCol][cursorRow + 1] != STATE_GLOW && stoneStates[cursorCol][cursorRow + 1] != STATE_RISING)) ||
                (stoneGrid[cursorCol + 1][cursorRow + 1] == ROCK && (stoneStates[cursorCol + 1][cursorRow + 1] != STATE_GLOW && stoneStates[cursorCol + 1][cursorRow + 1] != STATE_RISING))) {
            return;
        }
        if (stoneGrid[cursorCol][cursorRow] == EMPTY && stoneGrid[cursorCol + 1][cursorRow] == EMPTY && stoneGrid[cursorCol][cursorRow + 1] == EMPTY && stoneGrid[cursorCol + 1][cursorRow + 1] == EMPTY) {
            return;
        }
        if (slideStep == 0) {
            slideStep = slideSteps;
            slideOffset = 0;
            clockwise = true;
            return;
        }

        short bb = stoneGrid[cursorCol][cursorRow];
        stoneGrid[cursorCol][cursorRow] = stoneGrid[cursorCol][cursorRow + 1];
        stoneGrid[cursorCol][cursorRow + 1] = stoneGrid[cursorCol + 1][cursorRow + 1];
        stoneGrid[cursorCol + 1][cursorRow + 1] = stoneGrid[cursorCol + 1][cursorRow];
        stoneGrid[cursorCol + 1][cursorRow] = bb;
        byte bs = stoneStates[cursorCol][cursorRow];
        stoneStates[cursorCol][cursorRow] = stoneStates[cursorCol][cursorRow + 1];
        stoneStates[cursorCol][cursorRow + 1] = stoneStates[cursorCol + 1][cursorRow + 1];
        stoneStates[cursorCol + 1][cursorRow + 1] = stoneStates[cursorCol + 1][cursorRow];
        stoneStates[cursorCol + 1][cursorRow] = bs;

        bb = stoneGroup[cursorCol][cursorRow];
        stoneGroup[cursorCol][cursorRow] = stoneGroup[cursorCol][cursorRow + 1];
        stoneGroup[cursorCol][cursorRow + 1] = stoneGroup[cursorCol + 1][cursorRow + 1];
        stoneGroup[cursorCol + 1][cursorRow + 1] = stoneGroup[cursorCol + 1][cursorRow];
        stoneGroup[cursorCol + 1][cursorRow] = bb;

        int gg = glowTimers[cursorCol][cursorRow];
        glowTimers[cursorCol][cursorRow] = glowTimers[cursorCol][cursorRow + 1];
        glowTimers[cursorCol][cursorRow + 1] = glowTimers[cursorCol + 1][cursorRow + 1];
        glowTimers[cursorCol + 1][cursorRow + 1] = glowTimers[cursorCol + 1][cursorRow];
        glowTimers[cursorCol + 1][cursorRow] = gg;

        bb = stoneTimers[cursorCol][cursorRow];
        stoneTimers[cursorCol][cursorRow] = stoneTimers[cursorCol][cursorRow + 1];
        stoneTimers[cursorCol][cursorRow + 1] = stoneTimers[cursorCol + 1][cursorRow + 1];
        stoneTimers[cursorCol + 1][cursorRow + 1] = stoneTimers[cursorCol + 1][cursorRow];
        stoneTimers[cursorCol + 1][cursorRow] = bb;

        gg = stoneDelays[cursorCol][cursorRow];
        stoneDelays[cursorCol][cursorRow] = stoneDelays[cursorCol][cursorRow + 1];
        stoneDelays[cursorCol][cursorRow + 1] = stoneDelays[cursorCol + 1][cursorRow + 1];
        stoneDelays[cursorCol + 1][cursorRow + 1] = stoneDelays[cursorCol + 1][cursorRow];
        stoneDelays[cursorCol + 1][cursorRow] = gg;

        lastRotation[0] = cursorCol;
        lastRotation[1] = cursorRow;

    }

    /**
     * Puts the level machinery back to level 1 and allocates fresh, empty cell arrays. Every
     * method that touches cells depends on these arrays, so this must run before initBoard or
     * loadGame.
     */
    public void resetBoard() {
        animCounter = 0;
        slideStep = 0;
        flashTimer = 0;
        timeStopActive = false;
        timeStopTimer = 0;
        level = 1;
        specialTimer = 0;
        // setLevelParams also sets flashTimer, overriding the 0 above, so a fresh board shows the
        // Level 1 banner.
        setLevelParams();
        dropTimer = 2;
        levelTimer = levelTimerMax;
        // New arrays are allocated on each call, so a reset board shares nothing with the previous
        // game.
        stoneDelays = new int[gridCols][gridRows];
        stoneTimers = new short[gridCols][gridRows];
        stoneGrid = new short[gridCols][gridRows];
        stoneGroup = new short[gridCols][gridRows];
        stoneStates = new byte[gridCols][gridRows];
        glowTimers = new int[gridCols][gridRows];
        byte x = 0;
        while (x < gridCols) {
            byte y = 0;
            while (y < gridRows) {
                stoneDelays[x][y] = 0;
                stoneTimers[x][y] = 0;
                stoneStates[x][y] = STATE_IDLE;
                stoneGrid[x][y] = EMPTY;
                glowTimers[x][y] = 0;
                y++;
            }
            x++;
        }
    }

    /**
     * Returns the blink bit of the first burning cell found, column by column: 0x8000 when that
     * cell is in its set phase, otherwise 0, and 0 when nothing burns.
     */
    public short computeBurnFlag() {
        for (byte x = 0; x < gridCols; x++)
            for (byte y = 0; y < gridRows; y++)
                if (stoneStates[x][y] == STATE_BURNING)
                    return (short) ((stoneGrid[x][y] & 0x7fff) == stoneGrid[x][y] ? 0 : 0x8000);
        return 0;
    }

    /**
     * Flood fill from a burning cell. Each 4-neighbour that is not burning and shares a type bit
     * with this cell's stoneGroup takes this cell's timers, burning state and blink bit, then
     * spreads in turn. Empty cells are 0 and never join. Each joining cell is marked burning
     * before the recursion, so no cell is entered twice. For example, a burning group 4 takes a
     * neighbouring 4 or a wildcard, but not an 8.
     */
    public void spreadGroup(short x, short y) {
        if (x >= gridCols || y >= gridRows)
            return;

        //right
        if (x + 1 < gridCols && stoneStates[x + 1][y] != STATE_BURNING && (((stoneGrid[x + 1][y] & stoneGroup[x][y]) & 0x7fff) != 0)) {
            stoneDelays[x + 1][y] = stoneDelays[x][y];
            stoneTimers[x + 1][y] = stoneTimers[x][y];
            stoneStates[x + 1][y] = stoneStates[x][y];
            // A joining stone's group is its own type, while a wildcard inherits the group, so it
            // passes on only that colour.
            if ((stoneGrid[x + 1][y] & 0x7fff) != WILDCARD)
                stoneGroup[x + 1][y] = stoneGrid[x + 1][y];
            else
                stoneGroup[x + 1][y] = stoneGroup[x][y];
            if ((stoneGrid[x][y] & 0x8000) != 0)
                stoneGrid[x + 1][y] |= 0x8000;
            else
                stoneGrid[x + 1][y] &= 0x7fff;
            spreadGroup((short) (x + 1), y);
        }
        //down
        if (y + 1 < gridRows && stoneStates[x][y + 1] != STATE_BURNING && (((stoneGrid[x][y + 1] & stoneGroup[x][y]) & 0x7fff) != 0)) {
            stoneDelays[x][y + 1] = stoneDelays[x][y];
            stoneTimers[x][y + 1] = stoneTimers[x][y];
            stoneStates[x][y + 1] = stoneStates[x][y];
            if ((stoneGrid[x][y + 1] & 0x7fff) != WILDCARD)
                stoneGroup[x][y + 1] = stoneGrid[x][y + 1];
            else
                stoneGroup[x][y + 1] = stoneGroup[x][y];
            if ((stoneGrid[x][y] & 0x8000) != 0)
                stoneGrid[x][y + 1] |= 0x8000;
            else
                stoneGrid[x][y + 1] &= 0x7fff;
            spreadGroup(x, (short) (y + 1));
        }
        //left
        if (x - 1 > -1 && stoneStates[x - 1][y] != STATE_BURNING && (((stoneGrid[x - 1][y] & stoneGroup[x][y]) & 0x7fff) != 0)) {
            stoneDelays[x - 1][y] = stoneDelays[x][y];
            stoneTimers[x - 1][y] = stoneTimers[x][y];
            stoneStates[x - 1][y] = stoneStates[x][y];
            if ((stoneGrid[x - 1][y] & 0x7fff) != WILDCARD)
                stoneGroup[x - 1][y] = stoneGrid[x - 1][y];
            else
                stoneGroup[x - 1][y] = stoneGroup[x][y];
            if ((stoneGrid[x][y] & 0x8000) != 0)
                stoneGrid[x - 1][y] |= 0x8000;
            else
                stoneGrid[x - 1][y] &= 0x7fff;
            spreadGroup((short) (x - 1), y);
        }
        //up
        if (y - 1 > -1 && stoneStates[x][y - 1] != STATE_BURNING && (((stoneGrid[x][y - 1] & stoneGroup[x][y]) & 0x7fff) != 0)) {
            stoneDelays[x][y - 1] = stoneDelays[x][y];
            stoneTimers[x][y - 1] = stoneTimers[x][y];
            stoneStates[x][y - 1] = stoneStates[x][y];
            if ((stoneGrid[x][y] & 0x8000) != 0)
                stoneGrid[x][y - 1] |= 0x8000;
            else
                stoneGrid[x][y - 1] &= 0x7fff;
            if ((stoneGrid[x][y - 1] & 0x7fff) != WILDCARD)
                stoneGroup[x][y - 1] = stoneGrid[x][y - 1];
            else
                stoneGroup[x][y - 1] = stoneGroup[x][y];
            spreadGroup(x, (short) (y - 1));
        }
    }

    /**
     * Freezes drops and special bursts for timeStopTime (400) steps; meanwhile animate shows the
     * time-stop panel with a shrinking line.
     */
    public void startTimeStop() {
        timeStopActive = true;
        timeStopTimer = timeStopTime;
    }

    /**
     * Blink timer of the first burning cell in column order, or shortDelay when none burns.
     */
    public short getBurnTimer() {
        for (byte x = 0; x < gridCols; x++)
            for (byte y = 0; y < gridRows; y++)
                if (stoneStates[x][y] == STATE_BURNING)
                    return stoneTimers[x][y];

        return shortDelay;
    }

    /**
     * Runs once per game step. It scans every 2 × 2 square by its top-left cell and records the
     * colour of each matching square in stoneGroup. It lights squares near the last rotation,
     * starting bombs, blasts or the time stop when they hold those specials, and spreads fire from
     * burning cells through spreadGroup.
     */
    public void updateGroups() {
        for (short x = 0; x < gridCols; x++) {
            for (short y = 0; y < gridRows; y++) {
                // A square matches when the AND of its four types, with the blink bit removed, is
                // non-zero: four of one colour, or one colour with wildcards. 4, 4, 1023, 4 gives
                // 4, while 4, 4, 8, 4 gives 0.
                if (x + 1 < gridCols && y + 1 < gridRows
                        && ((stoneGrid[x][y] & stoneGrid[x + 1][y] & stoneGrid[x][y + 1] & stoneGrid[x + 1][y + 1]) & 0x7fff) != 0) {
                    // A square that touches fire is not lit again here; if its own top-left cell
                    // burns, the fire spreads from there instead.
                    if (stoneStates[x][y] == STATE_BURNING || stoneStates[x + 1][y] == STATE_BURNING || stoneStates[x + 1][y + 1] == STATE_BURNING || stoneStates[x][y + 1] == STATE_BURNING) {
                        if (stoneStates[x][y] == STATE_BURNING)
                            spreadGroup(x, y);
                        continue;
                    }
                    // Group colours are recorded for every matching square, even far from the last
                    // rotation, so fire can follow them later.
                    short value = groupValue(x, y);
                    stoneGroup[x][y] = value;
                    stoneGroup[x + 1][y] = value;
                    stoneGroup[x][y + 1] = value;
                    stoneGroup[x + 1][y + 1] = value;
                    // only squares touched by the last rotation are cleared
                    if (Math.abs(x - lastRotation[0]) > 1 || Math.abs(y - lastRotation[1]) > 1)
                        continue;
                    // A special in the square starts its effect, except when a wildcard is also
                    // present; then the square is skipped and neither lights nor triggers.
                    if ((stoneGrid[x][y] & 0x7fff) == BOMB || (stoneGrid[x + 1][y] & 0x7fff) == BOMB || (stoneGrid[x][y + 1] & 0x7fff) == BOMB || (stoneGrid[x + 1][y + 1] & 0x7fff) == BOMB) {
                        if ((stoneGrid[x][y] & 0x7fff) == WILDCARD || (stoneGrid[x + 1][y] & 0x7fff) == WILDCARD || (stoneGrid[x][y + 1] & 0x7fff) == WILDCARD || (stoneGrid[x + 1][y + 1] & 0x7fff) == WILDCARD)
                            continue;
                        startBomb(x, y);
                    }
                    if ((stoneGrid[x][y] & 0x7fff) == STONE512 || (stoneGrid[x + 1][y] & 0x7fff) == STONE512 || (stoneGrid[x][y + 1] & 0x7fff) == STONE512 || (stoneGrid[x + 1][y + 1] & 0x7fff) == STONE512) {
                        if ((stoneGrid[x][y] & 0x7fff) == WILDCARD || (stoneGrid[x + 1][y] & 0x7fff) == WILDCARD || (stoneGrid[x][y + 1] & 0x7fff) == WILDCARD || (stoneGrid[x + 1][y + 1] & 0x7fff) == WILDCARD)
                            continue;
                        startExplosion(x, y);
                    }
                    if ((stoneGrid[x][y] & 0x7fff) == STONE256 || (stoneGrid[x + 1][y] & 0x7fff) == STONE256 || (stoneGrid[x][y + 1] & 0x7fff) == STONE256 || (stoneGrid[x + 1][y + 1] & 0x7fff) == STONE256) {
                        if ((stoneGrid[x][y] & 0x7fff) == WILDCARD || (stoneGrid[x + 1][y] & 0x7fff) == WILDCARD || (stoneGrid[x][y + 1] & 0x7fff) == WILDCARD || (stoneGrid[x + 1][y + 1] & 0x7fff) == WILDCARD)
                            continue;
                        startTimeStop();
                    }
                    // Sound 2 plays once for each square lit.
                    robuzzle.sound.playSound(2, 255);

                    // Each cell takes the timer and blink bit of a cell that is already burning,
                    // so all fire flashes in step. The state is set last so getBurnTimer and
                    // computeBurnFlag read an older burning cell, not this one. With none burning
                    // they give shortDelay and no blink bit.
                    if (stoneStates[x][y] != STATE_BURNING) {
                        stoneDelays[x][y] = explodeDelay;
                        stoneTimers[x][y] = getBurnTimer();
                        stoneGrid[x][y] &= 0x7fff;
                        stoneGrid[x][y] |= computeBurnFlag();
                        stoneStates[x][y] = STATE_BURNING;
                    }
                    if (stoneStates[x + 1][y] != STATE_BURNING) {
                        stoneDelays[x + 1][y] = explodeDelay;
                        stoneTimers[x + 1][y] = getBurnTimer();
                        stoneGrid[x + 1][y] &= 0x7fff;
                        stoneGrid[x + 1][y] |= computeBurnFlag();
                        stoneStates[x + 1][y] = STATE_BURNING;
                    }
                    if (stoneStates[x][y + 1] != STATE_BURNING) {
                        stoneDelays[x][y + 1] = explodeDelay;
                        stoneTimers[x][y + 1] = getBurnTimer();
                        stoneGrid[x][y + 1] &= 0x7fff;
                        stoneGrid[x][y + 1] |= computeBurnFlag();
                        stoneStates[x][y + 1] = STATE_BURNING;
                    }
                    if (stoneStates[x + 1][y + 1] != STATE_BURNING) {
                        stoneDelays[x + 1][y + 1] = explodeDelay;
                        stoneTimers[x + 1][y + 1] = getBurnTimer();
                        stoneGrid[x + 1][y + 1] &= 0x7fff;
                        stoneGrid[x + 1][y + 1] |= computeBurnFlag();
                        stoneStates[x + 1][y + 1] = STATE_BURNING;
                    }
                }
                if (stoneStates[x][y] == STATE_BURNING)
                    spreadGroup(x, y);
            }
        }
        // With lastRotation at (2,3), squares with top-left x 1..3 and y 2..4 were eligible: the
        // nine that overlap the rotated block. -10 lies more than 1 away from every cell, so
        // nothing new is lit until the next rotation.
        lastRotation[0] = -10;
        lastRotation[1] = -10;
    }

    /**
     * Colour of a matching square: the first non-wildcard type among top-left, top-right,
     * bottom-left and bottom-right, with the blink bit removed, or WILDCARD when all four are
     * wildcards. 1023, 8, 8, 8 gives 8.
     */
    public short groupValue(short x, short y) {
        if ((stoneGrid[x][y] & 0x7fff) != WILDCARD) return (short) (stoneGrid[x][y] & 0x7fff);
        if ((stoneGrid[x + 1][y] & 0x7fff) != WILDCARD) return (short) (stoneGrid[x + 1][y] & 0x7fff);
        if ((stoneGrid[x][y + 1] & 0x7fff) != WILDCARD) return (short) (stoneGrid[x][y + 1] & 0x7fff);
        if ((stoneGrid[x + 1][y + 1] & 0x7fff) != WILDCARD) return (short) (stoneGrid[x + 1][y + 1] & 0x7fff);
        return WILDCARD;
    }

    /**
     * Returns the colour with the fewest stones on the board among the first colorCount colours.
     */
    public short pickStoneType() {
        int totalStones = 0;
        byte[] counts = {0, 0, 0, 0, 0, 0};
        for (byte x = 0; x < gridCols; x++) {
            for (int y = 0; y < gridRows; y++) {
                // Only exact values count, so stones whose blink bit is set, which are negative as
                // shorts, are skipped in this count.
                switch (stoneGrid[x][y]) {
                    case 1:
                        counts[0]++;
                        break;
                    case 2:
                        counts[1]++;
                        break;
                    case 4:
                        counts[2]++;
                        break;
                    case 8:
                        counts[3]++;
                        break;
                    case 16:
                        counts[4]++;
                        break;
                    case 32:
                        counts[5]++;
                        break;
                    default:
                        break;
                }
            }
        }
        byte rarestType = 0;
        byte rarest = counts[0];
        // A later colour replaces the pick when it has fewer stones, and on a tie it does so half
        // the time. With counts 3, 1, 1, 5 and four colours, the second colour always beats the
        // first, the third takes over half the time and the fourth never does, giving STONE2 or
        // STONE4.
        for (byte type = 1; type < colorCount; type++) {
            if (randomInt(2) == 1) {
                if (counts[type] < rarest) {
                    rarest = counts[type];
                    rarestType = type;
                }
            } else if (counts[type] <= rarest) {
                rarest = counts[type];
                rarestType = type;
            }
        }
        return (short) (1 << rarestType);
    }

    /**
     * For specials, randomInt(4) gives 0..2 for 128 << t (BOMB, STONE256 or STONE512) and 3 for
     * WILDCARD, each 1 in 4. For ordinary stones, 60 of the 101 outcomes of randomInt(101) take
     * the rarest colour. Otherwise a colour is picked evenly among colorCount, and when
     * withRocks is set ROCK is one more equal outcome.
     */
    public short randomStone(boolean special) {
        if (special) {
            int t = randomInt(4);
            if (t == 3) return WILDCARD;
            return (short) (128 << t);
        } else {
            if (randomInt(100 + 1) < rarestChance) {
                return pickStoneType();
            }
        }

        int stoneCount;
        // With rocks on and six colours, randomInt(7) returns 6 for ROCK, one draw in seven.
        if (withRocks) {
            stoneCount = randomInt(colorCount + 1);
            if (stoneCount == colorCount) {
                return ROCK;
            }
        } else {
            stoneCount = randomInt(colorCount);
        }
        return (short) (1 << stoneCount);
    }

    /**
     * Ends a cell's timed phase according to its state and always leaves it IDLE. BURNING removes
     * and counts the stone, ACTIVE turns an armed special into a random ordinary stone, RISING
     * removes a rock, GLOW fixes a rock for glowTime and SHAKE settles a new stone. Callers force
     * a removal by setting BURNING first.
     */
    public void clearCell(byte x, byte y) {
        if (stoneStates[x][y] == STATE_BURNING) {
            setRobotAnimation(robotCleared);
            // clearedStones counts stones cleared since initBoard, or as restored by loadGame, and
            // selects the addScore bracket.
            clearedStones++;
            stoneTimers[x][y] = 0;
            stoneDelays[x][y] = 0;
            // Stones removed by a blast count in clearedStones and clearedThisLevel but add nothing
            // to totalScore.
            if (!bombAnimating && !explodingStones) {
                addScore();
            }
            stoneGrid[x][y] = EMPTY;
            filledCount--;
            glowTimers[x][y] = 0;
            clearedThisLevel++;
        }
        if (stoneStates[x][y] == STATE_ACTIVE) {
            stoneGrid[x][y] = randomStone(false);
            glowTimers[x][y] = 0;
        }
        if (stoneStates[x][y] == STATE_RISING) {
            stoneGrid[x][y] = EMPTY;
            filledCount--;
            glowTimers[x][y] = 0;
        }
        if (stoneStates[x][y] == STATE_GLOW) {
            // The blink bit is cleared so the rock is drawn solid while it is fixed.
            stoneGrid[x][y] = (short) (stoneGrid[x][y] & 0x7fff);
            glowTimers[x][y] = glowTime;
        }
        if (stoneStates[x][y] == STATE_SHAKE) {
            stoneTimers[x][y] = 0;
            stoneDelays[x][y] = 0;
            stoneGrid[x][y] &= 0x7fff;
        }
        stoneStates[x][y] = STATE_IDLE;
    }

    /**
     * Advances the per-cell timers by one game step. A running stoneTimers counts to 0, then
     * either starts the next blink interval, shrinking stoneDelays by shortDelay and toggling the
     * blink bit, or ends the phase through clearCell once no delay is left. glowTimers expire
     * separately.
     */
    public void tickCells() {
        byte x = 0;
        while (x < gridCols) {
            byte y = 0;
            while (y < gridRows) {
                if (stoneTimers[x][y] != 0) {
                    stoneTimers[x][y] -= 1;
                    if (stoneTimers[x][y] == 0) {
                        // For a burning cell with explodeDelay 30, intervals of 2 steps cut the
                        // delay to 28, 26 and down to 2, and the fifteenth interval clears the
                        // cell, 30 steps after it was lit.
                        if (stoneDelays[x][y] - shortDelay > 0) {
                            stoneDelays[x][y] -= shortDelay;
                            stoneTimers[x][y] = shortDelay;
                            // toggle the blink bit
                            if ((stoneGrid[x][y] & 0x8000) != 0) stoneGrid[x][y] &= 0x7fff;
                            else stoneGrid[x][y] |= 0x8000;
                        } else {
                            clearCell(x, y);
                            // The state and both counters are zeroed whatever clearCell did.
                            stoneStates[x][y] = STATE_IDLE;
                            stoneDelays[x][y] = 0;
                            stoneTimers[x][y] = 0;
                        }
                    }
                }
                if (glowTimers[x][y] != 0) {
                    glowTimers[x][y] -= 1;
                    if (glowTimers[x][y] == 0) {
                        // An unused special arms: it blinks for explodeTimer (100) steps in
                        // ACTIVE, then clearCell swaps in an ordinary stone.
                        if ((stoneGrid[x][y] & 0x7fff) >= BOMB) {
                            stoneDelays[x][y] = explodeTimer;
                            stoneTimers[x][y] = shortDelay;
                            stoneStates[x][y] = STATE_ACTIVE;
                        }
                        // A rock's fixed time is over: it blinks for rockFallTimer (100) steps
                        // while RISING, then vanishes.
                        if ((stoneGrid[x][y] & 0x7fff) == ROCK) {
                            stoneDelays[x][y] = rockFallTimer;
                            stoneTimers[x][y] = shortDelay;
                            stoneStates[x][y] = STATE_RISING;
                        }
                        // STONE1024 also passes the >= BOMB test above, so it starts its own blink
                        // and also lights every STONE1024 cell whose blink bit is clear.
                        if ((stoneGrid[x][y] & 0x7fff) == STONE1024) {
                            igniteStone1024();
                        }
                    }
                }
                y++;
            }
            x++;
        }
    }

    /**
     * Main loop. The branches are tried in a fixed order and each ends with continue: blast
     * animation, intro logo, intro hold, menu screens (menuShown), then the running game. A flag
     * that selects an earlier branch starves the later ones; for example the board timers stop
     * while animating is set.
     */
    public void run() {
        for (; ; ) {
            if (quitRequested) {
                return;
            }
            // While paused, the loop keeps passing here without sleeping until showNotify clears
            // the flag.
            if (paused) {
                continue;
            }
            // Blast steps run every 10 ms, ten times as often as game steps, and paint draws
            // paintBoard once explosions exist.
            if (animating) {
                try {
                    Thread.sleep(10);
                } catch (Exception e) {
                }
                serviceRepaints();
                repaint();
                updateExplosions();
                continue;
            }
            // The intro shows the logo for introDelay (30) passes of 100 ms. A key skips it, and
            // both paths lead to robuzzle.showMainMenu, the key path only when no game is running.
            if (this.introActive) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                }
                if (this.keyPending) {
                    this.keyPending = false;
                    this.introActive = false;
                    if (!inGame)
                        robuzzle.showMainMenu();

                    continue;
                }
                --introCountdown;
                if (introCountdown == 0) {
                    this.introActive = false;
                    flashCounter = flashDelay;
                    introHold = true;
                    robuzzle.showMainMenu();
                    this.introActive = false;
                    this.introHold = false;
                    flashCounter = 0;
                }
                repaint();
                continue;
            }
            // The hold after the intro ends on a key or when flashCounter reaches 0, and both lead
            // to the main menu.
            if (this.introHold) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                }
                if (this.keyPending) {
                    this.keyPending = false;
                    if (!inGame)
                        robuzzle.showMainMenu();
                    this.introHold = false;
                    flashCounter = 0;

                    continue;
                }
                --flashCounter;
                if (flashCounter == 0) {
                    this.introHold = false;
                    if (!inGame)
                        robuzzle.showMainMenu();
                }
                repaint();
                serviceRepaints();
                continue;
            }
            // Menu screens repaint only when something changes: the Game saved message, a
            // full-repaint request, a key, a running scroll, or the blink of the name strip.
            if (menuShown) {

                if (savedFlash != 0) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }

                    --savedFlash;
                    if (savedFlash == 0) {
                        // When the message ends, repaintAll forces one full repaint.
                        repaintAll = true;
                    }
                }
                if (repaintAll) {
                    repaint();
                    serviceRepaints();
                    this.repaintAll = false;
                }
                if (keyPending) {
                    handleInput();
                    // Quit ends the loop here: the host no longer serves repaints.
                    if (quitRequested)
                        return;
                    repaint();
                    serviceRepaints();
                }
                if (scrollOffset != 0) {
                    repaint();
                    serviceRepaints();
                }
                if (blinkCounter != 0) {
                    ++blinkCounter;
                    if (blinkCounter == 1) {
                        repaint();
                        serviceRepaints();

                    }
                    if (blinkCounter == (blinkPeriod >> 1) + 1) {
                        repaint();
                        serviceRepaints();

                    }
                }
                continue;
            }
            if (inGame) {
                // Game Over shows for gameOverTimer steps; at 0 the game stops, and the next pass
                // takes the gameEnded branch.
                if (gameOverTimer > 0) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }
                    gameOverTimer--;
                    if (gameOverTimer == 0) {
                        inGame = false;
                        gameEnded = true;
                        keepMenuPosition = false;

                    }
                    serviceRepaints();
                    repaint();
                    continue;
                }
                // Every other pass of the running game is one step of 100 ms.
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                }

                // A rotation slides for four steps, with the stones moving 2 pixels each, and the
                // swap happens on the last step. The step ends early, so groups, drops, level and
                // cell timers all wait until the slide is done.
                if (slideStep != 0) {
                    slideOffset += 2;
                    repaint();
                    serviceRepaints();
                    if (slideStep == 1) {
                        if (clockwise) rotateClockwise();
                        else rotateCounterClockwise();
                    }
                    slideStep--;
                    continue;
                }
                // The robot turns half-full above 24 stones and evil above 34; the change back is
                // made by animate after a cleared-stone animation.
                if (filledCount > ((gridCols * gridRows) * 5) / 10 && animRobot1)
                    setRobotAnimation(robotHalfFull);
                if (filledCount > ((gridCols * gridRows) * 7) / 10 && (animRobot1 || animRobot3))
                    setRobotAnimation(robotNearlyFull);

                // A rotation key only starts a slide here; the swap sets lastRotation, which the
                // updateGroups of a later step then uses.
                if (keyPending) {
                    handleKey();
                }
                updateGroups();
                // timeStopTimer counts down every step, and at 0 drops and bursts resume.
                if (timeStopTimer != 0) {
                    timeStopTimer--;
                    if (timeStopTimer == 0) {
                        timeStopActive = false;
                    }
                }
                // Four new stones drop every levelTime steps, but not while the time stop runs.
                // After resetBoard dropTimer is 2, so the first drop comes on the second step.
                if (dropTimer != 0 && !timeStopActive) {
                    dropTimer--;
                    if (dropTimer == 0) {
                        byte s3 = 0;
                        while (s3 < 4) {
                            spawnStone(false);
                            ++s3;
                        }
                        dropTimer = levelTime;

                    }
                }
                // clearedThisLevel counts cleared stones. Every stonesPerLevel (20) of them raises
                // the level, and the surplus is carried over.
                if (clearedThisLevel >= stonesPerLevel) {
                    clearedThisLevel -= stonesPerLevel;
                    level++;
                    setLevelParams();
                    levelTimer = levelTimerMax;
                }
                // Independently of clears, levelTimer raises the level after levelTimerMax (300)
                // steps and resets the clear count. Sound 3 plays on the first step after each
                // reload, at 299.
                if (levelTimer != 0) {
                    levelTimer--;
                    if (levelTimer == levelTimerMax - 1)
                        robuzzle.sound.playSound(3, 255);
                    if (levelTimer == 0) {
                        level++;
                        setLevelParams();
                        levelTimer = levelTimerMax;
                        clearedThisLevel = 0;
                    }
                }
                // Every 200 to 299 steps (specialInterval plus random jitter) four identical
                // specials drop, unless the board already holds one (hasSpecialStone). This
                // countdown also pauses during the time stop.
                if (specialTimer != 0 && !timeStopActive) {
                    specialTimer--;
                    if (specialTimer == 0) {
                        specialTimer = (short) (specialInterval + randomInt(specialJitter));
                        lastStone = -1;
                        if (!hasSpecialStone()) {
                            byte s3 = 0;
                            while (s3 < 4) {
                                spawnStone(true);
                                ++s3;
                            }
                        }
                    }
                }
                // Cell timers tick last, after this step's spawns and lighting.
                tickCells();
            }
            if (gameEnded) {
                // A total above robuzzle.hiScoreThreshold replaces it and is synced before
                // robuzzle.showHiScores. Otherwise robuzzle.showMainMenu is called.
                if (totalScore > robuzzle.hiScoreThreshold) {
                    robuzzle.newHiScore = true;
                    robuzzle.hiScoreThreshold = totalScore;
                    robuzzle.syncRecords(false);
                    robuzzle.showHiScores();
                    robuzzle.backToMainMenu = true;
                    continue;
                }
                robuzzle.showMainMenu();
                continue;
            }

            // Reached after each game step, and when no flag applies; paint then draws the board.
            repaint();
            serviceRepaints();
        }

    }

    /**
     * Removes the save only when it was loaded or written in this session, and clears hasSave so
     * the next main menu omits Load game; a failed delete is ignored.
     */
    public void deleteSave() {
        if (saveDirty) {
            saveDirty = false;
            hasSave = false;
            try {
                RecordStore.deleteRecordStore("save");
            } catch (Exception e) {

            }

        }
    }

    /**
     * Maps a cell to a frame of the stones sprite: 0 to 5 for the six colours, 6 rock, 7 STONE512,
     * 8 bomb, 9 STONE256, 10 wildcard. The plain tests match only when the blink bit is clear;
     * with it set the result stays 22, so blinking cells flash off and on. Shaking cells instead
     * use the alternate frames 11 to 21 in their set phase.
     */
    public byte cellSprite(byte x, byte y) {
        // 22 means nothing to draw
        cellType = 22;
        if (stoneGrid[x][y] == EMPTY) cellType = 22;
        if (stoneGrid[x][y] == STONE1) cellType = 0;
        if (stoneGrid[x][y] == STONE2) cellType = 1;
        if (stoneGrid[x][y] == STONE4) cellType = 2;
        if (stoneGrid[x][y] == STONE8) cellType = 3;
        if (stoneGrid[x][y] == STONE16) cellType = 4;
        if (stoneGrid[x][y] == STONE32) cellType = 5;
        if (stoneGrid[x][y] == ROCK) cellType = 6;
        if (stoneGrid[x][y] == BOMB) cellType = 8;
        if (stoneGrid[x][y] == STONE512) cellType = 7;
        if (stoneGrid[x][y] == STONE256) cellType = 9;
        if (stoneGrid[x][y] == WILDCARD) cellType = 10;
        if (stoneStates[x][y] == STATE_SHAKE && cellType == 22) {
            if ((stoneGrid[x][y] & 0x7fff) == EMPTY) cellType = 22;
            if ((stoneGrid[x][y] & 0x7fff) == STONE1) cellType = 11;
            if ((stoneGrid[x][y] & 0x7fff) == STONE2) cellType = 12;
            if ((stoneGrid[x][y] & 0x7fff) == STONE4) cellType = 13;
            if ((stoneGrid[x][y] & 0x7fff) == STONE8) cellType = 14;
            if ((stoneGrid[x][y] & 0x7fff) == STONE16) cellType = 15;
            if ((stoneGrid[x][y] & 0x7fff) == STONE32) cellType = 16;
            if ((stoneGrid[x][y] & 0x7fff) == ROCK) cellType = 17;
            if ((stoneGrid[x][y] & 0x7fff) == BOMB) cellType = 19;
            if ((stoneGrid[x][y] & 0x7fff) == STONE512) cellType = 18;
            if ((stoneGrid[x][y] & 0x7fff) == STONE256) cellType = 20;
            if ((stoneGrid[x][y] & 0x7fff) == WILDCARD) cellType = 21;
        }
        return cellType;
    }

    /**
     * Draws each running flash at its cell, using the same pixel formula as the stones.
     */
    public void drawExplosions() {
        for (int i = 0; i < explosions.length; i++) {
            explosionSprite.setFrame(explosions[i][2]);
            explosionSprite.setOffset(boardOffsetX + explosions[i][0] * (tileSize + 1) + 1,
                    explosions[i][1] * (tileSizeY + 1) + 1);
            explosionSprite.draw();
        }
    }

    /**
     * Board drawn during a blast: background, score and stones, leaving out the four slide cells
     * while a slide runs, then the flashes and the panel for the kind of blast. No cursor or robot
     * is drawn.
     */
    public void paintBoard() {
        bgSprite.draw();
        fontSprite.setValue(totalScore);
        fontSprite.draw();
        for (byte x = 0; x < gridCols; x++) {
            for (byte y = 0; y < gridRows; y++) {
                if (slideStep == 0 || ((x != cursorCol || y != cursorRow) && (x != cursorCol || y != cursorRow + 1)
                        && (x != cursorCol + 1 || y != cursorRow) && (x != cursorCol + 1 || y != cursorRow + 1))) {
                    cellType = cellSprite(x, y);
                    if (cellType != 22) {
                        stonesSprite.setFrame(cellType);
                        stonesSprite.setOffset(boardOffsetX + x * (tileSize + 1) + 1,
                                y * (tileSizeY + 1) + 1);
                        stonesSprite.draw();
                    }
                }
            }
        }
        if (bombAnimating) {
            drawExplosions();
            megabombSprite.draw();
        } else if (explodingStones) {
            drawExplosions();
            bombSprite.draw();
        } else {
            timeStopSprite.draw();
        }
    }

    /**
     * One blast step. Each explosion entry advances a frame every explosionFrameSteps (5) steps and
     * is dropped after the last sprite column; when the last entry goes the animation ends. Every
     * ringInterval (10) steps the next ring is cleared.
     */
    public void updateExplosions() {
        if (bombAnimating) {
            if (explosions != null) {
                for (int i = 0; i < explosions.length; i++) {
                    // Each flash counts down its step counter and advances a frame at 0. A flash
                    // past the last sprite column is removed by copying the others into an array
                    // one shorter; when it is the only one left, the blast ends instead and run
                    // returns to the game.
                    explosions[i][3]--;
                    if (explosions[i][3] == 0) {
                        explosions[i][3] = explosionFrameSteps;
                        explosions[i][2]++;
                        if (explosions[i][2] == explosionSprite.columns) {
                            if (explosions.length - 1 != 0) {
                                byte[][] explosionsTemp = explosions;
                                explosions = new byte[explosionsTemp.length - 1][4];
                                for (int j = 0; j < i; j++) {
                                    explosions[j][0] = explosionsTemp[j][0];
                                    explosions[j][1] = explosionsTemp[j][1];
                                    explosions[j][2] = explosionsTemp[j][2];
                                    explosions[j][3] = explosionsTemp[j][3];
                                }
                                for (int j = i + 1; j < explosionsTemp.length; j++) {
                                    explosions[j - 1][0] = explosionsTemp[j][0];
                                    explosions[j - 1][1] = explosionsTemp[j][1];
                                    explosions[j - 1][2] = explosionsTemp[j][2];
                                    explosions[j - 1][3] = explosionsTemp[j][3];
                                }
                                explosionsTemp = null;
                            } else {
                                serviceRepaints();
                                bombAnimating = false;
                                animating = false;
                            }
                        }
                    }
                }
            }
            if (ringTimer > 0) {
                ringTimer--;
                if (ringTimer == 0) {
                    ringTimer = ringInterval;
                    // find the smallest ring around the blast that still holds stones
                    boolean found = false;
                    byte s;
                    // Ring s is the 2s × 2s square whose top-left lies s - 1 cells up and left of
                    // explosionX, explosionY. With the blast at (3, 3), s 1 covers columns and
                    // rows 3 to 4, s 2 covers 2 to 5 and s 3 covers 1 to 6. The bomb tries s up to
                    // 6, enough to cover the board from any start, and since inner rings are
                    // already empty, each pass clears the next layer out.
                    for (s = 1; s < gridCols; s++) {
                        for (byte i = 0; i < s * 2; i++) {
                            for (byte j = 0; j < s * 2; j++) {
                                int x = explosionX - s + 1 + i;
                                int y = explosionY - s + 1 + j;
                                if (x > -1 && x < gridCols && y > -1 && y < gridRows && (stoneGrid[x][y] & 0x7fff) != EMPTY) {
                                    found = true;
                                    break;
                                }
                            }
                            if (found) break;
                        }
                        if (found) break;
                    }
                    // When no stone is left in reach, ringTimer 0 stops further rings, and the
                    // animation ends once the last flash finishes.
                    if (!found) {
                        ringTimer = 0;
                        return;
                    }
                    for (byte i = 0; i < s * 2; i++) {
                        for (byte j = 0; j < s * 2; j++) {
                            int x = explosionX - s + 1 + i;
                            int y = explosionY - s + 1 + j;
                            if (x > -1 && x < gridCols && y > -1 && y < gridRows && (stoneGrid[x][y] & 0x7fff) != EMPTY) {
                                // The state is forced to BURNING so clearCell removes the stone
                                // and counts it.
                                stoneStates[x][y] = STATE_BURNING;
                                clearCell((byte) x, (byte) y);
                                if (explosions != null) {
                                    byte[][] explosionsTemp = explosions;
                                    // Each cleared cell appends a flash that starts at frame 0.
                                    explosions = new byte[explosionsTemp.length + 1][4];
                                    for (byte k = 0; k < explosionsTemp.length; k++) {
                                        explosions[k][0] = explosionsTemp[k][0];
                                        explosions[k][1] = explosionsTemp[k][1];
                                        explosions[k][2] = explosionsTemp[k][2];
                                        explosions[k][3] = explosionsTemp[k][3];
                                    }
                                    explosions[explosionsTemp.length][0] = (byte) x;
                                    explosions[explosionsTemp.length][1] = (byte) y;
                                    explosions[explosionsTemp.length][2] = 0;
                                    explosions[explosionsTemp.length][3] = explosionFrameSteps;
                                } else {
                                    explosions = new byte[1][4];
                                    explosions[0][0] = (byte) x;
                                    explosions[0][1] = (byte) y;
                                    explosions[0][2] = 0;
                                    explosions[0][3] = explosionFrameSteps;
                                }
                            }
                        }
                    }
                    return;
                }
            }
            return;
        }
        if (explodingStones) {
            if (explosions != null) {
                for (int i = 0; i < explosions.length; i++) {
                    explosions[i][3]--;
                    if (explosions[i][3] == 0) {
                        explosions[i][3] = explosionFrameSteps;
                        explosions[i][2]++;
                        if (explosions[i][2] == explosionSprite.columns) {
                            if (explosions.length - 1 != 0) {
                                byte[][] explosionsTemp = explosions;
                                explosions = new byte[explosionsTemp.length - 1][4];
                                for (int j = 0; j < i; j++) {
                                    explosions[j][0] = explosionsTemp[j][0];
                                    explosions[j][1] = explosionsTemp[j][1];
                                    explosions[j][2] = explosionsTemp[j][2];
                                    explosions[j][3] = explosionsTemp[j][3];
                                }
                                for (int j = i + 1; j < explosionsTemp.length; j++) {
                                    explosions[j - 1][0] = explosionsTemp[j][0];
                                    explosions[j - 1][1] = explosionsTemp[j][1];
                                    explosions[j - 1][2] = explosionsTemp[j][2];
                                    explosions[j - 1][3] = explosionsTemp[j][3];
                                }
                                explosionsTemp = null;
                            } else {
                                serviceRepaints();
                                explodingStones = false;
                                animating = false;
                            }
                        }
                    }
                }
            }
            if (ringTimer > 0) {
                ringTimer--;
                if (ringTimer == 0) {
                    ringTimer = ringInterval;
                    boolean found = false;
                    byte s;
                    // The short blast tries only rings 1 and 2, so it reaches at most the 4 × 4
                    // cells around the lit square.
                    for (s = 1; s < 3; s++) {
                        for (byte i = 0; i < s * 2; i++) {
                            for (byte j = 0; j < s * 2; j++) {
                                int x = explosionX - s + 1 + i;
                                int y = explosionY - s + 1 + j;
                                if (x > -1 && x < gridCols && y > -1 && y < gridRows && (stoneGrid[x][y] & 0x7fff) != EMPTY) {
                                    found = true;
                                    break;
                                }
                            }
                            if (found) break;
                        }
                        if (found) break;
                    }
                    if (!found) {
                        ringTimer = 0;
                        return;
                    }
                    for (byte i = 0; i < s * 2; i++) {
                        for (byte j = 0; j < s * 2; j++) {
                            int x = explosionX - s + 1 + i;
                            int y = explosionY - s + 1 + j;
                            if (x > -1 && x < gridCols && y > -1 && y < gridRows && (stoneGrid[x][y] & 0x7fff) != EMPTY) {
                                stoneStates[x][y] = STATE_BURNING;
                                clearCell((byte) x, (byte) y);

                                if (explosions != null) {
                                    byte[][] explosionsTemp = explosions;
                                    explosions = new byte[explosionsTemp.length + 1][4];
                                    for (byte k = 0; k < explosionsTemp.length; k++) {
                                        explosions[k][0] = explosionsTemp[k][0];
                                        explosions[k][1] = explosionsTemp[k][1];
                                        explosions[k][2] = explosionsTemp[k][2];
                                        explosions[k][3] = explosionsTemp[k][3];
                                    }
                                    explosions[explosionsTemp.length][0] = (byte) x;
                                    explosions[explosionsTemp.length][1] = (byte) y;
                                    explosions[explosionsTemp.length][2] = 0;
                                    explosions[explosionsTemp.length][3] = explosionFrameSteps;
                                } else {
                                    explosions = new byte[1][4];
                                    explosions[0][0] = (byte) x;
                                    explosions[0][1] = (byte) y;
                                    explosions[0][2] = 0;
                                    explosions[0][3] = explosionFrameSteps;
                                }
                            }
                        }
                    }
                    return;
                }
            }
            return;
        }
    }

    /**
     * Draws according to the same flags run checks, in the same order. The game path draws the
     * background, robot or time-stop panel, score, stones, sliding stones and cursor, then Game
     * Over or the Level banner on top.
     */
    public void paint(Graphics gc) {
        screen = gc;

        if (animating && explosions != null) {
            paintBoard();
            return;
        } else if (introActive) {
            logoSprite.draw();
            return;
        } else if (introHold) {
            return;
        } else if (menuShown) {
            drawScreen();
            return;
        } else if (!running) {
            return;
        }
        bgSprite.draw();
        if (inGame) {
            animate();
            fontSprite.setValue(totalScore);
            fontSprite.draw();
            for (byte x = 0; x < gridCols; x++) {
                for (byte y = 0; y < gridRows; y++) {
                    // stones under a running rotation are drawn by drawSlidingStones
                    if (slideStep == 0 || ((x != cursorCol || y != cursorRow) && (x != cursorCol || y != cursorRow + 1)
                            && (x != cursorCol + 1 || y != cursorRow) && (x != cursorCol + 1 || y != cursorRow + 1))) {
                        cellType = cellSprite(x, y);
                        if (cellType != 22) {
                            stonesSprite.setFrame(cellType);
                            stonesSprite.setOffset(boardOffsetX + x * (tileSize + 1) + 1,
                                    y * (tileSizeY + 1) + 1);
                            stonesSprite.draw();
                        }
                    }
                }
            }
            if (slideStep != 0) {
                drawSlidingStones();
            }
            // The cursor switches between frames 0 and 1 every animDelay + 1 paints.
            if (animCounter == 0) {
                animCounter = animDelay;
                if (cursorSprite.frame == 0) {
                    cursorSprite.setFrame(1);
                } else
                    cursorSprite.setFrame(0);
            } else {
                animCounter--;
            }

            // The cursor frame is 19 pixels wide, 2 × 9 + 1, and is drawn at the block's cell
            // origin without the 1-pixel stone inset, so it outlines the 2 × 2 block.
            cursorSprite.setOffset(boardOffsetX + cursorCol * (tileSize + 1),
                    cursorRow * (tileSizeY + 1));
            cursorSprite.draw();

            gc.setColor(0, 0, 0);
            // Game Over is drawn in black at four 1-pixel offsets, then in the blinking colour on
            // top, and the method returns early so the Level banner is not drawn.
            if (gameOverTimer > 0) {
                gc.setClip(0, 0, screenWidth, screenHeight);
                gc.drawString("Game Over", (screenWidth >> 1) - 1, screenHeight * 1 / 3, 17);
                gc.drawString("Game Over", (screenWidth >> 1) + 1, screenHeight * 1 / 3, 17);
                gc.drawString("Game Over", (screenWidth >> 1), screenHeight * 1 / 3 - 1, 17);
                gc.drawString("Game Over", (screenWidth >> 1), screenHeight * 1 / 3 + 1, 17);

                if (blinkFlag == 0) {
                    blinkFlag = flashDuration;
                    gc.setColor(255, 255, 0);
                } else {
                    if (blinkFlag > (flashDuration >> 1)) {
                        gc.setColor(255, 255, 0);
                    } else {
                        gc.setColor(0, 255, 255);
                    }
                    blinkFlag--;
                }
                gc.drawString("Game Over", (screenWidth >> 1), screenHeight * 1 / 3, 17);
                return;
            }

            if (flashTimer > 0) {
                flashTimer--;
                // Resets the origin to the screen's top-left before drawing the banner.
                gc.translate(-gc.getTranslateX(), -gc.getTranslateY());
                gc.setColor(0, 0, 0);
                gc.drawString("Level " + level, (screenWidth >> 1) - 1, screenHeight * 1 / 3, 17);
                gc.drawString("Level " + level, (screenWidth >> 1) + 1, screenHeight * 1 / 3, 17);
                gc.drawString("Level " + level, (screenWidth >> 1), screenHeight * 1 / 3 - 1, 17);
                gc.drawString("Level " + level, (screenWidth >> 1), screenHeight * 1 / 3 + 1, 17);
                if (blinkFlag == 0) {
                    blinkFlag = flashDuration;
                    gc.setColor(255, 255, 0);
                } else {
                    if (blinkFlag > (flashDuration >> 1)) {
                        gc.setColor(255, 255, 0);
                    } else {
                        gc.setColor(0, 255, 255);
                    }
                    blinkFlag--;
                }
                gc.setClip(0, 0, screenWidth, screenHeight);

                gc.drawString("Level " + level, (screenWidth >> 1), screenHeight * 1 / 3, 17);

            }
        }

    }

    /**
     * Draws the four block stones shifted by slideOffset toward their targets: clockwise, the
     * top-left moves right, top-right down, bottom-right left and bottom-left up, and
     * counter-clockwise the reverse. The cells are not swapped yet, so each stone is read from its
     * old place.
     */
    public void drawSlidingStones() {
        cellType = cellSprite(cursorCol, cursorRow);
        if (cellType != 22) {
            stonesSprite.setFrame(cellType);
            if (clockwise)
                stonesSprite.setOffset(boardOffsetX + cursorCol * (tileSize + 1) + 1 + slideOffset,
                        boardOffsetY + cursorRow * (tileSizeY + 1) + 1);
            else
                stonesSprite.setOffset(boardOffsetX + cursorCol * (tileSize + 1) + 1,
                        boardOffsetY + cursorRow * (tileSizeY + 1) + 1 + slideOffset);
            stonesSprite.draw();
        }
        cellType = cellSprite((byte) (cursorCol + 1), cursorRow);
        if (cellType != 22) {
            stonesSprite.setFrame(cellType);
            if (clockwise)
                stonesSprite.setOffset(boardOffsetX + (cursorCol + 1) * (tileSize + 1) + 1,
                        boardOffsetY + cursorRow * (tileSizeY + 1) + 1 + slideOffset);
            else
                stonesSprite.setOffset(boardOffsetX + (cursorCol + 1) * (tileSize + 1) + 1 - slideOffset,
                        boardOffsetY + cursorRow * (tileSizeY + 1) + 1);
            stonesSprite.draw();
        }
        cellType = cellSprite((byte) (cursorCol + 1), (byte) (cursorRow + 1));
        if (cellType != 22) {
            stonesSprite.setFrame(cellType);
            if (clockwise) stonesSprite.setOffset(boardOffsetX + (cursorCol + 1) * (tileSize + 1) + 1 - slideOffset,
                    boardOffsetY + (cursorRow + 1) * (tileSizeY + 1) + 1);
            else
                stonesSprite.setOffset(boardOffsetX + (cursorCol + 1) * (tileSize + 1) + 1,
                        boardOffsetY + (cursorRow + 1) * (tileSizeY + 1) + 1 - slideOffset);
            stonesSprite.draw();
        }
        cellType = cellSprite(cursorCol, (byte) (cursorRow + 1));
        if (cellType != 22) {
            stonesSprite.setFrame(cellType);
            if (clockwise) stonesSprite.setOffset(boardOffsetX + cursorCol * (tileSize + 1) + 1,
                    boardOffsetY + (cursorRow + 1) * (tileSizeY + 1) + 1 - slideOffset);
            else
                stonesSprite.setOffset(boardOffsetX + cursorCol * (tileSize + 1) + 1 + slideOffset,
                        boardOffsetY + (cursorRow + 1) * (tileSizeY + 1) + 1);
            stonesSprite.draw();
        }
    }

    /**
     * randomInt()
     *
     * @param maxValue the maximum value that can be returned
     * @return a randomly chosen int between 0 (inclusive) and maxvalue (exclusive)
     */
    private int randomInt(int maxValue) {
        // nextInt can be negative, so the remainder lies between -(maxValue - 1) and maxValue - 1,
        // and abs folds it into 0..maxValue - 1. maxValue must be positive, because 0 throws
        // ArithmeticException.
        return (Math.abs(random.nextInt() % maxValue));
    }

    /**
     * Same as randomInt with a long bound; the draw still comes from a single 32-bit nextInt.
     */
    private long randomLong(long maxValue) {
        return (Math.abs(random.nextInt() % maxValue));
    }

    /**
     * keyPressed() override
     *
     * @param keyCode the code of the key
     */
    protected void keyPressed(int keyCode) {
        // Runs on the event thread and only records the key; run acts on it at its next pass.
        keyPending = true;
        lastKey = keyCode;
    }

    /**
     * keyReleased() override
     *
     * @param keyCode the code of the key
     */
    protected void keyReleased(int keyCode) {
    }

    /**
     * keyRepeated() override
     *
     * @param keyCode the code of the key
     */
    protected void keyRepeated(int keyCode) {
        // Held keys repeat the same way, so a held direction keeps moving the cursor.
        keyPending = true;
        lastKey = keyCode;
    }

    /**
     * Handles the last key during the game.
     */
    private void handleKey() {
        keyPending = false;

        switch (lastKey) {
            // The right soft key opens the in-game menu, and menuShown switches run and paint to
            // the menu screens.
            case -7: {
                menuShown = true;
                robuzzle.showGameMenu();
                break;
            }
            // The left soft key and 0 call rotateCounterClockwise, and 5 calls rotateClockwise.
            case -6:
            case KEY_NUM0: {
                rotateCounterClockwise();
                break;
            }
            // Moves keep cursorCol and cursorRow in 0..5 so the 2 × 2 block stays on the board.
            // Diagonals test each axis on its own, so at an edge only the free axis moves.
            case KEY_NUM1: {
                if (cursorRow > 0) cursorRow--;
                if (cursorCol > 0) cursorCol--;
                break;
            }
            case KEY_NUM2: {
                if (cursorRow > 0) cursorRow--;
                break;
            }
            case KEY_NUM3: {
                if (cursorRow > 0) cursorRow--;
                if (cursorCol < gridCols - 2) cursorCol++;
                break;
            }
            case KEY_NUM4: {
                if (cursorCol > 0) cursorCol--;
                break;
            }
            case KEY_NUM5: {
                rotateClockwise();
                break;
            }
            case KEY_NUM6: {
                if (cursorCol < gridCols - 2) cursorCol++;
                break;
            }
            case KEY_NUM7: {
                if (cursorCol > 0) cursorCol--;
                if (cursorRow < gridRows - 2) cursorRow++;
                break;
            }
            case KEY_NUM8: {
                if (cursorRow < gridRows - 2) cursorRow++;
                break;
            }
            case KEY_NUM9: {
                if (cursorRow < gridRows - 2) cursorRow++;
                if (cursorCol < gridCols - 2) cursorCol++;
                break;
            }
            default:
                break;
        }
        keyPending = false;
    }

    /**
     * Sets per-level difficulty: levelTime is the number of steps between four-stone drops,
     * colorCount the number of colours, and withRocks adds rocks. Levels 1-5: 80 steps, 4
     * colours; 6-10: 70, 5; 11-15: 60, 6; 16-20: 50; 21-25: 40 with rocks; 26-30: 30; 31-35: 20;
     * 36-45: 10; 46-49: 5. Level 50 and up match no range and keep the previous values. It also
     * starts the 10-paint level banner.
     */
    public void setLevelParams() {
        // The banner restarts on every call, including resets and loads.
        flashTimer = levelBannerTime;
        if (level > 0 && level < 6) {
            levelTime = (short) (8 * stepsPerSecond);
            colorCount = 4;
            withRocks = false;
            return;
        }
        if (level > 5 && level < 11) {
            levelTime = (short) (7 * stepsPerSecond);
            colorCount = 5;
            withRocks = false;
            return;
        }
        if (level > 10 && level < 16) {
            // specialTimer 2 switches on the special-stone bursts; once running, run reloads it
            // itself.
            if (level == 11) specialTimer = 2;
            levelTime = (short) (6 * stepsPerSecond);
            colorCount = 6;
            withRocks = false;
            return;
        }
        if (level > 15 && level < 21) {
            levelTime = (short) (5 * stepsPerSecond);
            colorCount = 6;
            withRocks = false;
            return;
        }
        if (level > 20 && level < 26) {
            levelTime = (short) (4 * stepsPerSecond);
            colorCount = 6;
            withRocks = true;
            return;
        }
        if (level > 25 && level < 31) {
            levelTime = (short) (3 * stepsPerSecond);
            colorCount = 6;
            withRocks = true;
            return;
        }
        if (level > 30 && level < 36) {
            levelTime = (short) (2 * stepsPerSecond);
            colorCount = 6;
            withRocks = true;
            return;
        }
        if (level > 35 && level < 46) {
            levelTime = (short) stepsPerSecond;
            colorCount = 6;
            withRocks = true;
            return;
        }
        if (level > 45 && level < 50) {
            levelTime = (short) (stepsPerSecond >> 1);
            colorCount = 6;
            withRocks = true;
            return;
        }
    }

    /**
     * Each cell holding exactly STONE1024 is set burning and cleared at once by clearCell, so it
     * counts as a cleared stone.
     */
    private void igniteStone1024() {
        byte x = 0;
        while (x < gridCols) {
            byte y = 0;
            while (y < gridRows) {
                if (stoneGrid[x][y] == STONE1024) {
                    stoneStates[x][y] = STATE_BURNING;
                    clearCell(x, y);
                }
                y++;
            }
            x++;
        }
    }

    /**
     * Short-range blast at the square's top-left cell. ringTimer 1 clears the first ring on the
     * first blast step.
     */
    private void startExplosion(int x, int y) {
        explodingStones = true;
        animating = true;
        explosionX = (byte) x;
        explosionY = (byte) y;
        ringTimer = 1;
        // Starting from null, the first cell cleared by this blast creates a fresh flash array.
        explosions = null;
    }

    /**
     * Board-wide blast at the square's top-left cell. ringTimer 1 clears the first ring on the
     * first blast step.
     */
    private void startBomb(int x, int y) {
        bombAnimating = true;
        animating = true;
        explosionX = (byte) x;
        explosionY = (byte) y;
        ringTimer = 1;
        explosions = null;
    }

    /**
     * Points for one cleared stone, by how many have been cleared so far: the 1st to 3rd give
     * nothing, the 4th to 6th 5 each, the 7th and 8th 10, the 9th and 10th 15, the 11th to 14th
     * 20, the 15th to 20th 30, the 21st to 30th 40, then 60 each. The first ten stones total 3 × 5
     * + 2 × 10 + 2 × 15 = 65.
     */
    private void addScore() {
        if (clearedStones > 3 && clearedStones < 7) {
            totalScore += 5;
        }
        else if (clearedStones > 6 && clearedStones < 9) {
            totalScore += 10;
        }
        else if (clearedStones > 8 && clearedStones < 11) {
            totalScore += 15;
        }
        else if (clearedStones > 10 && clearedStones < 15) {
            totalScore += 20;
        }
        else if (clearedStones > 14 && clearedStones < 21) {
            totalScore += 30;
        }
        else if (clearedStones > 20 && clearedStones < 31) {
            totalScore += 40;
        }
        else if (clearedStones > 30) {
            totalScore += 60;
        }

    }

    public boolean hasSave() {
        boolean result = false;
        try {
            // Opening with create true makes an empty store when none exists, so a missing store
            // reads as no records; any failure also counts as no save.
            RecordStore store = RecordStore.openRecordStore("save", true);
            if (store.getNumRecords() != 0) result = true;
            store.closeRecordStore();
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Reads the saved record into the current board and refreshes the level settings. It returns
     * false when the store is empty or reading fails. saveDirty is set either way, and the board
     * arrays must already exist.
     */
    public boolean loadGame() {
        saveDirty = true;
        boolean ok = false;
        try {
            RecordStore store = RecordStore.openRecordStore("save", true);
            int numRecords = store.getNumRecords();
            if (numRecords != 0) {
                byte[] levelData = new byte[saveSize];
                // Reads the record whose ID equals the record count; saveGame keeps a single
                // record, and record IDs start at 1, so this is record 1.
                store.getRecord(numRecords, levelData, 0);
                deserialize(levelData);
                levelData = null;
                ok = true;
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
        if (ok) {
            // levelTime, colorCount and withRocks are not saved; setLevelParams derives them again
            // from the loaded level.
            setLevelParams();
            return true;
        }
        return false;
    }

    /**
     * Writes the board as one record and marks it through saveDirty, so it is deleted when this
     * game fills up; errors are ignored.
     */
    public void saveGame() {
        saveDirty = true;
        hasSave = true;
        try {
            RecordStore store = RecordStore.openRecordStore("save", true);
            int numRecords = store.getNumRecords();
            byte[] levelData = serialize();
            // With exactly one record it is overwritten; otherwise a record is added, which in a
            // new store gets ID 1.
            if (numRecords == 1) {
                store.setRecord(1, levelData, 0, saveSize);
            } else {
                store.addRecord(levelData, 0, saveSize);
            }
            levelData = null;
            store.closeRecordStore();
            hasSave = true;
        } catch (Exception e) {
        }

    }

    /**
     * Big-endian layout. Header: dropTimer, levelTimer, specialTimer and timeStopTimer (2 bytes
     * each), totalScore (4), level and filledCount (1 each), clearedStones (4), timeStopActive (1),
     * 19 bytes in all. Then for each cell, column by column: stoneGrid (2), glowTimers (4),
     * stoneTimers (2), stoneDelays (4), stoneStates (1), 13 bytes. deserialize must read in the
     * same order.
     */
    private byte[] serialize() {
        // stoneGroup is not part of the save.
        byte[] result = new byte[saveSize];
        int i = 0;

        // Shorts are split into high and low bytes: dropTimer 80 becomes 0, 80, and totalScore
        // 1000 becomes 0, 0, 3, 232.
        result[i] = (byte) (dropTimer >> 8); i++;
        result[i] = (byte) (dropTimer & 0xff); i++;
        result[i] = (byte) (levelTimer >> 8); i++;
        result[i] = (byte) (levelTimer & 0xff); i++;
        result[i] = (byte) (specialTimer >> 8); i++;
        result[i] = (byte) (specialTimer & 0xff); i++;
        result[i] = (byte) (timeStopTimer >> 8); i++;
        result[i] = (byte) (timeStopTimer & 0xff); i++;
        result[i] = (byte) ((totalScore >> 24) & 0xff); i++;
        result[i] = (byte) ((totalScore >> 16) & 0xff); i++;
        result[i] = (byte) ((totalScore >> 8) & 0xff); i++;
        result[i] = (byte) (totalScore & 0xff); i++;
        result[i] = level; i++;
        result[i] = filledCount; i++;
        result[i] = (byte) ((clearedStones >> 24) & 0xff); i++;
        result[i] = (byte) ((clearedStones >> 16) & 0xff); i++;
        result[i] = (byte) ((clearedStones >> 8) & 0xff); i++;
        result[i] = (byte) (clearedStones & 0xff); i++;
        if (timeStopActive) result[i] = 1; else result[i] = 0;
        i++;

        for (int x = 0; x < gridCols; x++)
            for (int y = 0; y < gridRows; y++) {
                // stoneGrid is written with its blink bit, which lands in the high byte as 0x80.
                result[i] = (byte) (stoneGrid[x][y] >> 8); i++;
                result[i] = (byte) (stoneGrid[x][y] & 0xff); i++;
                result[i] = (byte) ((glowTimers[x][y] >> 24) & 0xff); i++;
                result[i] = (byte) ((glowTimers[x][y] >> 16) & 0xff); i++;
                result[i] = (byte) ((glowTimers[x][y] >> 8) & 0xff); i++;
                result[i] = (byte) (glowTimers[x][y] & 0xff); i++;
                result[i] = (byte) (stoneTimers[x][y] >> 8); i++;
                result[i] = (byte) (stoneTimers[x][y] & 0xff); i++;
                result[i] = (byte) ((stoneDelays[x][y] >> 24) & 0xff); i++;
                result[i] = (byte) ((stoneDelays[x][y] >> 16) & 0xff); i++;
                result[i] = (byte) ((stoneDelays[x][y] >> 8) & 0xff); i++;
                result[i] = (byte) (stoneDelays[x][y] & 0xff); i++;
                result[i] = stoneStates[x][y]; i++;
            }
        return result;
    }

    public boolean hasSpecialStone() {
        for (int x = 0; x < gridCols; x++)
            for (int y = 0; y < gridRows; y++)
                if ((stoneGrid[x][y] & 0x7fff) > 65)
                    return true;
        return false;
    }

    /**
     * Reads the fields in serialize's order into the current arrays, which must already be
     * gridCols × gridRows.
     */
    private void deserialize(byte[] levelData) {
        int i = 0;

        dropTimer = 0;
        // Each byte is masked with 0xff before shifting so its sign does not spill into higher
        // bits; the compound |= narrows back to short, which restores a set blink bit as a
        // negative value.
        dropTimer |= (levelData[i] & 0xff) << 8;
        i++;
        dropTimer |= levelData[i] & 0xff;
        i++;
        levelTimer = 0;
        levelTimer |= (levelData[i] & 0xff) << 8;
        i++;
        levelTimer |= levelData[i] & 0xff;
        i++;
        specialTimer = 0;
        specialTimer |= (levelData[i] & 0xff) << 8;
        i++;
        specialTimer |= levelData[i] & 0xff;
        i++;
        timeStopTimer = 0;
        timeStopTimer |= (levelData[i] & 0xff) << 8;
        i++;
        timeStopTimer |= levelData[i] & 0xff;
        i++;
        totalScore = (levelData[i] & 0xff) << 24;
        i++;
        totalScore |= (levelData[i] & 0xff) << 16;
        i++;
        totalScore |= (levelData[i] & 0xff) << 8;
        i++;
        totalScore |= levelData[i] & 0xff;
        i++;
        // level and filledCount are read back as single signed bytes, the way serialize wrote
        // them.
        level = levelData[i];
        i++;
        filledCount = levelData[i];
        i++;
        clearedStones = (levelData[i] & 0xff) << 24;
        i++;
        clearedStones |= (levelData[i] & 0xff) << 16;
        i++;
        clearedStones |= (levelData[i] & 0xff) << 8;
        i++;
        clearedStones |= levelData[i] & 0xff;
        i++;
        if (levelData[i] == 1) timeStopActive = true; else timeStopActive = false;
        i++;
        for (int x = 0; x < gridCols; x++)
            for (int y = 0; y < gridRows; y++) {
                stoneGrid[x][y] = 0;
                stoneGrid[x][y] |= (levelData[i] & 0xff) << 8;
                i++;
                stoneGrid[x][y] |= levelData[i] & 0xff;
                i++;

                glowTimers[x][y] = (levelData[i] & 0xff) << 24;
                i++;
                glowTimers[x][y] |= (levelData[i] & 0xff) << 16;
                i++;
                glowTimers[x][y] |= (levelData[i] & 0xff) << 8;
                i++;
                glowTimers[x][y] |= levelData[i] & 0xff;
                i++;
                stoneTimers[x][y] = 0;
                stoneTimers[x][y] |= (levelData[i] & 0xff) << 8;
                i++;
                stoneTimers[x][y] |= levelData[i] & 0xff;
                i++;
                stoneDelays[x][y] = (levelData[i] & 0xff) << 24;
                i++;
                stoneDelays[x][y] |= (levelData[i] & 0xff) << 16;
                i++;
                stoneDelays[x][y] |= (levelData[i] & 0xff) << 8;
                i++;
                stoneDelays[x][y] |= levelData[i] & 0xff;
                i++;
                stoneStates[x][y] = levelData[i];
                i++;
            }
    }

}
