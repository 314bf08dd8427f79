/*
 * Opens each screen behind the Main Menu on the shared canvas and goes back with key -7. The
 * @Before brings the game to the Main Menu first, so a test may leave on a key press without
 * waiting. The score-table and options tests write the record store and then restore it, so other
 * tests find an empty table and all options on.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The screens behind the Main Menu; each test starts and ends on the Main Menu.
 */
public class MenuScreensTest {
    private final PuzzleCanvas c = Phone.start();

    @Before
    public void mainMenu() {
        Phone.mainMenu();
    }

    @Test
    public void mainMenuSlidesAndSelectsTheMiddleRow() {
        for (int i = 0; i < c.menuItems.length; i++)
            assertTrue("no Load game without a save", c.menuItems[i] != 1);
        while (!"New game".equals(Phone.selected()))
            Phone.move(-1);
        assertEquals(0, c.menuSelected);
        Phone.move(-2);
        assertEquals("Hi-Scores", Phone.selected());
        assertEquals(1, c.menuSelected);
        Phone.move(-1);
        assertEquals("New game", Phone.selected());
        Phone.move(-1);
        // One row above New game, the ring wraps to the last item, Change name.
        assertEquals("the wrap", "Change name", Phone.selected());
        assertEquals(c.menuItems.length - 1, c.menuSelected);
        // Selecting Change name opens Input Name. Key -7 leaves it again, and the next @Before
        // waits for the Main Menu.
        Phone.press(-6);
        Phone.waitScreen(7, 17);
        Phone.press(-7);
    }

    @Test
    public void hiScoreListShowsEmptyThenScrollsTheTable() {
        Phone.choose("Hi-Scores");
        Phone.waitScreen(8, 4);
        // An empty table builds no rows, so menuPositions is null.
        assertNull("Empty", c.menuPositions);
        Phone.press(-7);
        Phone.waitScreen(1, 1);

        Phone.midlet.hiScores = new long[10];
        Phone.midlet.hiScoreNames = new byte[10][];
        for (int i = 0; i < 10; i++) {
            // Scores 100 down to 91, each with a one-letter name, are written to the store by
            // syncRecords(false).
            Phone.midlet.hiScores[i] = 100 - i;
            Phone.midlet.hiScoreNames[i] = new byte[] { (byte) (i + 1), 0, 0, 0, 0, 0 };
        }
        Phone.midlet.syncRecords(false);
        // Cleared in memory so the screen must load the table from the store. hiScores[9] equal to
        // 91 shows that it did.
        Phone.midlet.hiScores = null;
        Phone.choose("Hi-Scores");
        Phone.waitScreen(8, 4);
        assertEquals(10, c.menuPositions.length);
        assertEquals(91, Phone.midlet.hiScores[9]);
        Phone.press(-2);
        Phone.waitFor("the scroll", () -> c.scrollY < 0 && c.scrollOffset == 0);
        Phone.press(-7);
        // Writes an empty table back so later tests start without scores.
        Phone.midlet.hiScores = null;
        Phone.midlet.hiScoreNames = null;
        Phone.midlet.syncRecords(false);
    }

    @Test
    public void optionsToggleAndAreStored() {
        Phone.choose("Options");
        Phone.waitScreen(6, 3);
        // Key -6 on the first row switches Sound off, and key -2 moves to Vibration.
        Phone.press(-6);
        Phone.waitFor("Sound off", () -> !Robuzzle.options[0]);
        Phone.press(-2);
        Phone.waitFor("Vibration row", () -> c.menuSelected == 1 && c.scrollOffset == 0);
        Phone.press(-6);
        Phone.waitFor("Vibration off", () -> !Robuzzle.options[1]);
        Phone.press(-7);
        Phone.waitScreen(1, 1);

        // The in-memory options are overwritten before reading back, so the false, false, true
        // result can only come from the stored record.
        Robuzzle.options = new boolean[] { true, true, true };
        Phone.midlet.syncRecords(true);
        assertArrayEquals(new boolean[] { false, false, true }, Robuzzle.options);
        // Stores all options on again for the other tests.
        Robuzzle.options = new boolean[] { true, true, true };
        Phone.midlet.syncRecords(false);
    }

    @Test
    public void helpScrollsItsText() {
        Phone.choose("Help");
        Phone.waitScreen(4, 4);
        assertEquals("GAME CONTROLS", c.texts[c.menuItems[0]]);
        // Key -2 scrolls the text down. The wait ends once the view has moved and the slide has
        // stopped.
        Phone.press(-2);
        Phone.waitFor("the scroll", () -> c.scrollY < 0 && c.scrollOffset == 0);
        Phone.press(-7);
    }

    @Test
    public void aboutShowsCopyrightMakerAndVersion() {
        Phone.choose("About");
        Phone.waitScreen(3, 4);
        assertEquals("Copyright 2003", c.texts[c.menuItems[0]]);
        assertEquals("Version 1.1.4", c.texts[c.menuItems[3]]);
        Phone.press(-7);
    }
}
