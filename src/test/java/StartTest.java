/*
 * Follows one MIDlet from its first start on an empty record store to Quit. Each test goes on from
 * the state the test before it left, so the order set by NAME_ASCENDING (a_ to d_) is needed. The
 * first test only passes if no other test has started the phone earlier in the same JVM, since it
 * checks the intro and its length. The name tests move a letter carousel and then read the stored
 * name back with syncRecords(true).
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One MIDlet from its start on a fresh record store to Quit, in order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    /**
     * Phone.canvas is set only once Phone.start has run, so it is read on each use.
     */
    private static PuzzleCanvas c() {
        return Phone.canvas;
    }

    /**
     * Moves the letter carousel with a key and waits until it rests on the letter.
     */
    private static void carousel(int key, int cursor) {
        Phone.press(key);
        // The carousel has settled when the cursor is on the letter and no slide or scroll is
        // left.
        Phone.waitFor("letter " + cursor, () -> c().textCursor == cursor && c().scrollOffset == 0
                && !c().scrolling);
    }

    private static void addLetter(int length) {
        Phone.press(PuzzleCanvas.KEY_NUM5);
        Phone.waitFor("name length " + length, () -> c().nameLength == length);
    }

    @Test
    public void a_introThenInputNameOnFreshStore() {
        long start = System.currentTimeMillis();
        Phone.start();
        assertTrue(c().introActive);
        Phone.waitScreen(7, 17);
        // The intro lasts at least 2.5 s before Input Name appears.
        assertTrue(System.currentTimeMillis() - start >= 2500);
        assertNull("a fresh store has no name to go back to", c().previousName);
    }

    @Test
    public void b_nameIsEnteredAndStored() {
        // Key 4 moves the carousel back to letter 9 and key 5 adds it. Key 6 then moves on to
        // letter 10, and key 8 also adds a letter.
        carousel(PuzzleCanvas.KEY_NUM4, 9);
        addLetter(1);
        carousel(PuzzleCanvas.KEY_NUM6, 10);
        Phone.press(PuzzleCanvas.KEY_NUM8);
        Phone.waitFor("two letters", () -> c().nameLength == 2);
        Phone.press(-6);
        Phone.waitScreen(1, 1);

        Phone.midlet.playerName = null;
        Phone.midlet.syncRecords(true);
        assertFalse(Phone.midlet.freshStart);
        // The name is stored as six bytes, with unused places left 0.
        assertArrayEquals(new byte[] { 9, 10, 0, 0, 0, 0 }, Phone.midlet.playerName);
    }

    @Test
    public void c_okNeedsALetterBackspaceDeletesCancelRestores() {
        Phone.choose("Change name");
        Phone.waitScreen(7, 17);
        // The name that Cancel goes back to is the stored one, 9 and 10.
        assertArrayEquals(new byte[] { 9, 10, 0, 0, 0, 0 }, c().previousName);

        // OK is pressed while the name is still empty, so the screen stays on Input Name.
        Phone.press(-6);
        addLetter(1);
        assertEquals("OK without a letter stays", 7, c().screenState);

        // Moves to the carousel's last position. Adding there removes the letter just entered, so
        // the length drops back to 0.
        for (int cursor = 11; cursor < c().texts[28].length(); cursor++)
            carousel(PuzzleCanvas.KEY_NUM6, cursor);
        addLetter(0);
        assertEquals(0, Phone.midlet.playerName[0]);

        // Cancel goes back to the Main Menu, and the stored name stays 9 and 10.
        Phone.press(-7);
        Phone.waitScreen(1, 1);
        Phone.midlet.playerName = null;
        Phone.midlet.syncRecords(true);
        assertArrayEquals(new byte[] { 9, 10, 0, 0, 0, 0 }, Phone.midlet.playerName);
    }

    @Test
    public void d_quitEndsTheMidletAndItsThread() throws Exception {
        // The thread is taken before Quit because Quit clears gameCanvas.
        Thread thread = (Thread) Phone.get(c(), "gameThread");
        Phone.choose("Quit");
        thread.join(5000);
        assertFalse(thread.isAlive());
        assertNull(Phone.get(Phone.midlet, "gameCanvas"));
    }
}
