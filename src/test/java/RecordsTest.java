/*
 * Exercises the MIDlet's record handling. syncRecords(false) writes the options, the threshold,
 * the name and the score table, and syncRecords(true) reads them back. addHiScore enters
 * totalScore under playerName. The tests use the shared MIDlet while its canvas waits on Input
 * Name, so they change its fields and the static totalScore directly.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The score table and the settings record of the MIDlet, while its canvas waits on Input Name.
 */
public class RecordsTest {
    private final Robuzzle m = Phone.midlet;

    @BeforeClass
    public static void phone() {
        Phone.start();
        Phone.waitScreen(7, 17);
    }

    @Test
    public void recordRoundTrip() {
        // Writes one value of each kind, including a two-entry table and a six-byte name.
        Robuzzle.options = new boolean[] { true, false, true };
        m.hiScoreThreshold = 456;
        m.playerName = new byte[] { 1, 2, 3, 0, 0, 0 };
        m.hiScores = new long[] { 60000, 7 };
        m.hiScoreNames = new byte[][] { { 4, 5, 6, 7, 8, 9 }, { 27, 0, 0, 0, 0, 0 } };
        m.syncRecords(false);

        // Every field is overwritten or cleared first, so the values checked afterwards must come
        // from the store.
        Robuzzle.options = new boolean[] { false, false, false };
        m.hiScoreThreshold = 0;
        m.playerName = null;
        m.hiScores = null;
        m.hiScoreNames = null;
        m.syncRecords(true);
        assertArrayEquals(new boolean[] { true, false, true }, Robuzzle.options);
        assertEquals(456, m.hiScoreThreshold);
        assertArrayEquals(new byte[] { 1, 2, 3, 0, 0, 0 }, m.playerName);
        assertArrayEquals(new long[] { 60000, 7 }, m.hiScores);
        assertArrayEquals(new byte[][] { { 4, 5, 6, 7, 8, 9 }, { 27, 0, 0, 0, 0, 0 } }, m.hiScoreNames);
    }

    @Test
    public void addHiScoreKeepsOrderPutsTiesFirstAndTrimsToTen() {
        m.hiScores = null;
        m.hiScoreNames = null;
        // Eleven totals are offered. The first ten fill the table, and the eleventh, 5, is lower
        // than all of them.
        int[] totals = { 50, 90, 50, 10, 70, 60, 40, 30, 20, 80, 5 };
        byte[][] names = new byte[totals.length][];
        for (int i = 0; i < totals.length; i++) {
            names[i] = new byte[] { (byte) (i + 1), 0, 0, 0, 0, 0 };
            m.playerName = names[i];
            PuzzleCanvas.totalScore = totals[i];
            m.addHiScore();
            if (i == 2) {
                // After 50, 90 and 50, the second 50 sits before the first one.
                assertArrayEquals(new long[] { 90, 50, 50 }, m.hiScores);
                assertSame("a tie goes in front", names[2], m.hiScoreNames[1]);
                assertEquals("below ten entries anyone enters", 0, m.hiScoreThreshold);
            }
        }
        assertArrayEquals(new long[] { 90, 80, 70, 60, 50, 50, 40, 30, 20, 10 }, m.hiScores);
        // The last of the ten places holds total 10, entered by name index 3.
        assertSame(names[3], m.hiScoreNames[9]);
        assertEquals(5, m.hiScoreThreshold);
    }
}
