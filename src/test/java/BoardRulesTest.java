/*
 * Drives the board rules by writing stoneGrid, stoneStates and the timer arrays straight into a
 * canvas and then calling updateGroups, tickCells, spawnStone and setLevelParams, or private
 * methods through Phone's reflection helpers. JUnit makes a new instance for each test, so each
 * test gets its own canvas, but PuzzleCanvas.totalScore is static and shared with every other test
 * in the JVM. For that reason, score checks compare a before and after value. Tests that need an
 * empty board call resetBoard first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The board rules, on a canvas of its own whose thread is not started, while the MIDlet's own
 * canvas waits on Input Name.
 */
public class BoardRulesTest {
    /**
     * Built with false, so per the class note no game thread runs, and every change of state here
     * comes from the test's own calls.
     */
    private final PuzzleCanvas c = new PuzzleCanvas(false);

    @BeforeClass
    public static void phone() {
        // Waiting on screen 7, state 17 (Input Name) leaves the MIDlet's canvas idle while these
        // tests change static fields such as totalScore.
        Phone.start();
        Phone.waitScreen(7, 17);
    }

    /**
     * Fills the 2x2 block whose top-left cell is (x, y): a top-left, b top-right, d bottom-left, e
     * bottom-right. It also records (x, y) as the last rotation, since the first test shows
     * updateGroups only fires a square near lastRotation.
     */
    private void square(int x, int y, short a, short b, short d, short e) {
        c.stoneGrid[x][y] = a;
        c.stoneGrid[x + 1][y] = b;
        c.stoneGrid[x][y + 1] = d;
        c.stoneGrid[x + 1][y + 1] = e;
        c.lastRotation[0] = (byte) x;
        c.lastRotation[1] = (byte) y;
    }

    private int count(String field) {
        // Reads a private field of any numeric type through reflection and widens it to int.
        return ((Number) Phone.get(c, field)).intValue();
    }

    @Test
    public void squareNearTheLastRotationBurnsSpreadsAndClears() {
        c.resetBoard();
        // The STONE4 square fills (2,2) to (3,3). A STONE4 at (4,2) touches it at (3,2), and a
        // STONE8 at (2,4) touches (2,3) but is of another kind. That makes 6 stones, the
        // filledCount set below.
        square(2, 2, c.STONE4, c.STONE4, c.STONE4, c.STONE4);
        c.stoneGrid[4][2] = c.STONE4;
        c.stoneGrid[2][4] = c.STONE8;
        Phone.set(c, "filledCount", (byte) 6);
        // A rotation far off the board keeps the square from firing.
        c.lastRotation[0] = -10;
        c.updateGroups();
        assertEquals("no rotation, no fire", c.STATE_IDLE, c.stoneStates[2][2]);

        // Places the rotation at (3,2), the square's top-right cell, so this time the square
        // burns.
        c.lastRotation[0] = 3;
        c.lastRotation[1] = 2;
        c.updateGroups();
        assertEquals(c.STATE_BURNING, c.stoneStates[3][3]);
        assertEquals("spreads to a touching stone of its kind", c.STATE_BURNING, c.stoneStates[4][2]);
        assertEquals(c.STATE_IDLE, c.stoneStates[2][4]);

        // totalScore is static, so only the change is checked.
        int before = PuzzleCanvas.totalScore;
        // 100 ticks are enough here for the burning stones to clear.
        for (int i = 0; i < 100; i++)
            c.tickCells();
        assertEquals(c.EMPTY, c.stoneGrid[4][2]);
        assertEquals(c.STONE8, c.stoneGrid[2][4]);
        // 6 stones minus the 5 burned (the square and the STONE4 it spread to) leaves only the
        // STONE8.
        assertEquals(1, count("filledCount"));
        // Per the brackets in the next test, on this new canvas stones one to three score 0 and
        // stones four and five score 5 each, so 10 in all.
        assertEquals("stones 4 and 5 score 5 each", before + 10, PuzzleCanvas.totalScore);
    }

    @Test
    public void addScoreFollowsItsBrackets() {
        // Each pair is a clearedStones value and the points one addScore call then adds. For
        // example, 3 adds 0, 4 adds 5, 7 adds 10, and 31 adds 60.
        int[][] points = { { 3, 0 }, { 4, 5 }, { 7, 10 }, { 9, 15 }, { 11, 20 }, { 15, 30 },
                { 21, 40 }, { 31, 60 } };
        for (int i = 0; i < points.length; i++) {
            Phone.set(c, "clearedStones", points[i][0]);
            int before = PuzzleCanvas.totalScore;
            Phone.call(c, "addScore");
            assertEquals("stone " + points[i][0], points[i][1], PuzzleCanvas.totalScore - before);
        }
    }

    @Test
    public void wildcardsAndSpecialSquares() {
        c.resetBoard();
        // A wildcard in a square of three STONE8 still completes it. stoneGroup then records
        // STONE8 as the square's kind.
        square(0, 0, c.WILDCARD, c.STONE8, c.STONE8, c.STONE8);
        c.updateGroups();
        assertEquals(c.STATE_BURNING, c.stoneStates[0][0]);
        assertEquals(c.STONE8, c.stoneGroup[0][0]);

        // A second canvas keeps this mixed square apart from c's board.
        PuzzleCanvas d = new PuzzleCanvas(false);
        d.resetBoard();
        d.stoneGrid[0][0] = d.BOMB;
        d.stoneGrid[1][0] = d.BOMB;
        d.stoneGrid[0][1] = d.BOMB;
        d.stoneGrid[1][1] = d.WILDCARD;
        d.lastRotation[0] = 0;
        d.lastRotation[1] = 0;
        d.updateGroups();
        assertFalse("a special with a wildcard is left as it is", d.animating);
        assertEquals(d.STATE_IDLE, d.stoneStates[0][0]);

        c.resetBoard();
        // Four STONE256 start the time stop, with its timer loaded to the full timeStopTime.
        square(4, 4, c.STONE256, c.STONE256, c.STONE256, c.STONE256);
        c.updateGroups();
        assertTrue("time stop", c.timeStopActive);
        assertEquals(c.timeStopTime, c.timeStopTimer);

        // c is not reset here. Each square() call moves lastRotation onto the new square, so only
        // that square is judged.
        square(0, 0, c.STONE512, c.STONE512, c.STONE512, c.STONE512);
        c.updateGroups();
        assertTrue("short-range blast", c.explodingStones && c.animating);
        square(2, 0, c.BOMB, c.BOMB, c.BOMB, c.BOMB);
        c.updateGroups();
        assertTrue("board-wide blast", c.bombAnimating);
    }

    @Test
    public void unusedSpecialTurnsIntoAPlainStone() {
        c.resetBoard();
        // A lone special whose glow timer is about to run out.
        c.stoneGrid[3][3] = c.BOMB;
        c.glowTimers[3][3] = 1;
        c.tickCells();
        assertEquals(c.STATE_ACTIVE, c.stoneStates[3][3]);
        // After 200 more ticks the special has become a value above 0 and below ROCK, a plain
        // stone as the test name says.
        for (int i = 0; i < 200; i++)
            c.tickCells();
        assertTrue(c.stoneGrid[3][3] > 0 && c.stoneGrid[3][3] < c.ROCK);
    }

    @Test
    public void settledRockBlocksARotationAndAGlowingOneDoesNot() {
        c.resetBoard();
        // The rock sits top-left in the square at the cursor. While settled, it keeps
        // rotateCounterClockwise from starting a slide, so slideStep stays 0.
        square(0, 0, c.ROCK, c.STONE1, c.STONE2, c.STONE4);
        Phone.call(c, "rotateCounterClockwise");
        assertEquals(0, c.slideStep);

        // Once the rock is glowing, the same call starts a slide at slideSteps.
        c.stoneStates[0][0] = c.STATE_GLOW;
        Phone.call(c, "rotateCounterClockwise");
        assertEquals(c.slideSteps, c.slideStep);
        Phone.call(c, "rotateCounterClockwise");
        // After the second call the stones have turned counter-clockwise: STONE1 moved from
        // top-right to top-left, and the rock moved from top-left to bottom-left, taking its GLOW
        // state with it.
        assertEquals(c.STONE1, c.stoneGrid[0][0]);
        assertEquals(c.ROCK, c.stoneGrid[0][1]);
        assertEquals(c.STATE_GLOW, c.stoneStates[0][1]);
    }

    @Test
    public void spawnStoneFillsTheLastCellThenEndsTheGame() {
        // fill covers all 49 cells, so emptying (5,6) leaves 48, which is the filledCount set
        // here.
        Phone.fill(c);
        c.stoneGrid[5][6] = c.EMPTY;
        Phone.set(c, "filledCount", (byte) 48);
        c.spawnStone(false);
        assertTrue(c.stoneGrid[5][6] != c.EMPTY);
        assertEquals(c.STATE_SHAKE, c.stoneStates[5][6]);
        // With a cell still free, the spawn fills it and does not start the game-over countdown.
        assertEquals(0, c.gameOverTimer);

        // Both flags are set so the next check can see that the game-over path deletes the save.
        c.saveDirty = true;
        c.hasSave = true;
        // The board is now full, so this spawn starts the countdown.
        c.spawnStone(false);
        assertEquals(c.gameOverCountdown, c.gameOverTimer);
        assertFalse("the save is deleted", c.hasSave);
    }

    @Test
    public void levelParameters() {
        // Each row holds a level, its levelTime and its colorCount. Rocks come from level 21 on,
        // and only level 11 sets specialTimer to 2.
        int[][] levels = { { 1, 80, 4 }, { 6, 70, 5 }, { 11, 60, 6 }, { 21, 40, 6 }, { 49, 5, 6 } };
        for (int i = 0; i < levels.length; i++) {
            Phone.set(c, "level", (byte) levels[i][0]);
            // specialTimer is cleared each time so the level-11 check sees only what
            // setLevelParams wrote.
            c.specialTimer = 0;
            c.setLevelParams();
            assertEquals("level " + levels[i][0], levels[i][1], c.levelTime);
            assertEquals(levels[i][2], count("colorCount"));
            assertEquals(levels[i][0] >= 21, Phone.get(c, "withRocks"));
            assertEquals(levels[i][0] == 11 ? 2 : 0, c.specialTimer);
        }
        // Level 50 is past the last row of the table, so it must keep level 49's values.
        Phone.set(c, "level", (byte) 50);
        c.setLevelParams();
        assertEquals("level 50 keeps the last values", 5, c.levelTime);
    }

    @Test
    public void serializeRoundTripKeepsTheBlinkBit() {
        // The 0x8000 bit is the blink bit named in the test, set on top of STONE4.
        c.stoneGrid[3][3] = (short) (c.STONE4 | 0x8000);
        // 70000 does not fit in 16 bits, so the round trip also checks that the wider glow-timer
        // values survive.
        c.glowTimers[6][0] = 70000;
        c.stoneDelays[1][2] = c.rockTimer;
        c.stoneTimers[1][2] = 2;
        c.stoneStates[1][2] = c.STATE_GLOW;
        c.specialTimer = 250;
        c.timeStopActive = true;
        PuzzleCanvas.totalScore = 123456;
        Phone.set(c, "level", (byte) 12);
        // The save has a fixed size, saveSize.
        byte[] data = (byte[]) Phone.call(c, "serialize");
        assertEquals(c.saveSize, data.length);

        PuzzleCanvas d = new PuzzleCanvas(false);
        // A byte[] is not an Object[], so the varargs call passes data as deserialize's one
        // argument.
        Phone.call(d, "deserialize", data);
        assertArrayEquals(c.stoneGrid, d.stoneGrid);
        assertArrayEquals(c.glowTimers, d.glowTimers);
        assertArrayEquals(c.stoneDelays, d.stoneDelays);
        assertArrayEquals(c.stoneTimers, d.stoneTimers);
        assertArrayEquals(c.stoneStates, d.stoneStates);
        assertEquals(250, d.specialTimer);
        assertTrue(d.timeStopActive);
        assertEquals(123456, PuzzleCanvas.totalScore);
        assertEquals(12, ((Byte) Phone.get(d, "level")).intValue());
    }
}
