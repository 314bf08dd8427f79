/*
 * Plays real games on the MIDlet's own canvas, with its game thread running, and reaches every
 * state through the same keys and menus a player uses. Before each test, New game is chosen and
 * the test waits until play is under way. Most tests finish through endGame. The two that fill the
 * board instead wait for the game to end by itself and return to the Main Menu. The tests share
 * one canvas and the static fields inGame, gameEnded and totalScore, so each test sets the values
 * it checks.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Games played from the Main Menu; each test starts and ends on the Main Menu. The board is set
 * only while the in-game menu holds the game thread.
 */
public class GameTest {
    /**
     * Phone.start returns the same canvas on every call, so all these tests drive one canvas and
     * one thread.
     */
    private final PuzzleCanvas c = Phone.start();

    @Before
    public void newGame() {
        Phone.mainMenu();
        Phone.choose("New game");
        Phone.waitFor("the game", () -> PuzzleCanvas.inGame && !c.menuShown && !PuzzleCanvas.gameEnded);
    }

    private int stones() {
        // Counts the occupied cells. It reads the board while the game thread may be changing it.
        int n = 0;
        for (int x = 0; x < c.gridCols; x++)
            for (int y = 0; y < c.gridRows; y++)
                if (c.stoneGrid[x][y] != c.EMPTY)
                    n++;
        return n;
    }

    private void endGame() {
        // Opens the in-game menu, picks End game and waits for the Main Menu (screen 1, state 1).
        Phone.inGameMenu();
        Phone.choose("End game");
        Phone.waitScreen(1, 1);
    }

    @Test
    public void newGameDropsStonesAtItsPaceAndRotationScores() {
        // A new game's first drop places 14 stones.
        Phone.waitFor("the first drop", () -> stones() == 14);
        assertEquals(14, ((Byte) Phone.get(c, "filledCount")).intValue());
        short timer = c.levelTimer;
        long start = System.currentTimeMillis();
        Phone.waitFor("ten steps", () -> c.levelTimer <= timer - 10);
        // Ten steps of 100 ms would take 1000 ms. The bound is 800 because the snapshot of
        // levelTimer may come late in a step.
        assertTrue("a step takes 100 ms", System.currentTimeMillis() - start >= 800);

        Phone.press(PuzzleCanvas.KEY_NUM6);
        Phone.waitFor("cursor right", () -> (Byte) Phone.get(c, "cursorCol") == 1);
        Phone.press(PuzzleCanvas.KEY_NUM4);
        Phone.waitFor("cursor left", () -> (Byte) Phone.get(c, "cursorCol") == 0);

        Phone.inGameMenu();
        c.resetBoard();
        // The 2x2 block at the cursor holds 1, 2 / 4, 4, and column 2 holds two STONE4. A
        // counter-clockwise turn gives 2, 4 / 1, 4, which puts STONE4 at (1,0) and (1,1) and so
        // builds a STONE4 square over columns 1 and 2.
        c.stoneGrid[0][0] = c.STONE1;
        c.stoneGrid[1][0] = c.STONE2;
        c.stoneGrid[0][1] = c.STONE4;
        c.stoneGrid[1][1] = c.STONE4;
        c.stoneGrid[2][0] = c.STONE4;
        c.stoneGrid[2][1] = c.STONE4;
        Phone.set(c, "filledCount", (byte) 6);
        // Set to 19 so that clearing this square advances to level 2. The wait below uses that
        // level change as its sign that the burn has finished.
        c.clearedThisLevel = 19;
        int before = PuzzleCanvas.totalScore;
        Phone.resume();
        // Key -6 rotates the block at the cursor, which was put back at (0,0) above.
        Phone.press(-6);
        Phone.waitFor("the square to burn out", () -> (Byte) Phone.get(c, "level") == 2);
        assertEquals(c.STONE2, c.stoneGrid[0][0]);
        assertEquals(c.STONE1, c.stoneGrid[0][1]);
        assertTrue(PuzzleCanvas.totalScore >= before + 5);
        Phone.waitFor("the score drawn", () -> PuzzleCanvas.fontSprite.getValue() == PuzzleCanvas.totalScore);
        endGame();
    }

    @Test
    public void level11DropsFourSpecialsAndABombSquareClearsTheBoard() {
        Phone.inGameMenu();
        c.resetBoard();
        Phone.set(c, "filledCount", (byte) 0);
        // Level 10 with 20 stones cleared is meant to move on to level 11. Per the level table,
        // level 11 sets the special timer, which brings the burst of specials awaited below.
        Phone.set(c, "level", (byte) 10);
        c.clearedThisLevel = 20;
        Phone.resume();
        Phone.waitFor("a burst of specials", () -> c.hasSpecialStone() && stones() >= 4);
        Phone.inGameMenu();
        int specials = 0;
        short kind = 0;
        for (int x = 0; x < c.gridCols; x++)
            for (int y = 0; y < c.gridRows; y++)
                if ((c.stoneGrid[x][y] & 0x7fff) >= c.BOMB) {
                    assertTrue(kind == 0 || kind == c.stoneGrid[x][y]);
                    kind = c.stoneGrid[x][y];
                    specials++;
                }
        assertEquals(4, specials);

        c.resetBoard();
        for (int i = 0; i < 4; i++)
            c.stoneGrid[i / 2][i % 2] = c.BOMB;
        c.stoneGrid[6][6] = c.STONE1;
        c.stoneGrid[3][5] = c.STONE2;
        Phone.set(c, "filledCount", (byte) 6);
        Phone.set(c, "cursorCol", (byte) 0);
        Phone.set(c, "cursorRow", (byte) 0);
        // Zeroed so the blast can be shown to add no points.
        PuzzleCanvas.totalScore = 0;
        int cleared = (Integer) Phone.get(c, "clearedStones");
        Phone.resume();
        Phone.press(-6);
        Phone.waitFor("the blast", () -> c.bombAnimating);
        Phone.waitFor("the blast to end", () -> !c.animating);
        // At least the four bombs and the two plain stones must be cleared.
        assertTrue((Integer) Phone.get(c, "clearedStones") >= cleared + 6);
        assertEquals("blasted stones score nothing", 0, PuzzleCanvas.totalScore);
        endGame();
    }

    @Test
    public void fullBoardEndsTheGameAndEntersTheHiScoreTable() {
        Phone.inGameMenu();
        // The checkerboard has no square and no free cell. With dropTimer at 1, the next drop
        // comes at once and ends the game.
        Phone.fill(c);
        c.dropTimer = 1;
        // 500 is enough to enter the empty score table as its first entry.
        PuzzleCanvas.totalScore = 500;
        Phone.resume();
        Phone.waitFor("Game Over", () -> c.gameOverTimer > 0);
        assertTrue("the evil robot", c.animRobot4);
        Phone.waitScreen(5, 4);
        assertEquals(500, Phone.midlet.hiScores[0]);
        assertArrayEquals(Phone.midlet.playerName, Phone.midlet.hiScoreNames[0]);
        Phone.press(-6);
        Phone.waitScreen(1, 1);
        // Clearing the array and reading the store back shows that the entry was written to the
        // record store.
        Phone.midlet.hiScores = null;
        Phone.midlet.syncRecords(true);
        assertEquals(500, Phone.midlet.hiScores[0]);
    }

    @Test
    public void inGameMenuOffersItsItemsAndResumes() {
        Phone.inGameMenu();
        String[] items = { "Resume", "Save game", "Options", "Help", "Hi-Scores", "End game" };
        // The menu rows form a ring read from the middle row. menuItems[middle] is the selected
        // Resume, and the other items follow modulo the item count.
        int middle = c.menuItems.length >> 1;
        for (int i = 0; i < items.length; i++)
            assertEquals(items[i], c.texts[c.menuItems[(middle + i) % items.length]]);
        Phone.resume();
        // Hiding and showing the canvas, as a phone does for an interruption, brings the game back
        // on the in-game menu (screen 2, state 5).
        c.hideNotify();
        c.showNotify();
        Phone.waitScreen(2, 5);
        Phone.resume();
        endGame();
    }

    @Test
    public void savedGameLoadsBackAndIsDeletedWhenItEnds() {
        Phone.inGameMenu();
        Phone.fill(c);
        c.stoneGrid[3][3] = c.EMPTY;
        Phone.set(c, "filledCount", (byte) 48);
        Phone.set(c, "level", (byte) 7);
        c.dropTimer = 50;
        PuzzleCanvas.totalScore = 1234;
        // Each row is cloned because a clone of the outer array would share its rows with
        // stoneGrid.
        short[][] board = new short[7][];
        for (int x = 0; x < 7; x++)
            board[x] = (short[]) c.stoneGrid[x].clone();
        Phone.choose("Save game");
        Phone.waitFor("Game saved", () -> c.savedFlash > 0);
        Phone.waitFor("the message to end", () -> c.savedFlash == 0);
        Phone.choose("End game");
        Phone.waitScreen(1, 1);
        // Now that a save exists, the Main Menu has 8 items, one of them Load game.
        assertEquals(8, c.menuItems.length);

        Phone.choose("Load game");
        Phone.waitFor("the loaded game", () -> PuzzleCanvas.inGame && !c.menuShown);
        Phone.inGameMenu();
        assertArrayEquals(board, c.stoneGrid);
        assertEquals(1234, PuzzleCanvas.totalScore);
        assertEquals(7, ((Byte) Phone.get(c, "level")).intValue());

        Phone.fill(c);
        c.dropTimer = 1;
        // With a full board and a score of 0, the game ends on its next drop and goes straight
        // back to the Main Menu. The test then checks that the save is gone.
        PuzzleCanvas.totalScore = 0;
        Phone.resume();
        Phone.waitScreen(1, 1);
        assertFalse(c.hasSave());
    }
}
