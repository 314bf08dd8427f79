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
        Robuzzle.soundFlags = new boolean[] { true, false, true };
        m.score = 456;
        m.currentLevel = new byte[] { 1, 2, 3, 0, 0, 0 };
        m.levelScores = new long[] { 60000, 7 };
        m.levelGrids = new byte[][] { { 4, 5, 6, 7, 8, 9 }, { 27, 0, 0, 0, 0, 0 } };
        m.syncRecords(false);

        Robuzzle.soundFlags = new boolean[] { false, false, false };
        m.score = 0;
        m.currentLevel = null;
        m.levelScores = null;
        m.levelGrids = null;
        m.syncRecords(true);
        assertArrayEquals(new boolean[] { true, false, true }, Robuzzle.soundFlags);
        assertEquals(456, m.score);
        assertArrayEquals(new byte[] { 1, 2, 3, 0, 0, 0 }, m.currentLevel);
        assertArrayEquals(new long[] { 60000, 7 }, m.levelScores);
        assertArrayEquals(new byte[][] { { 4, 5, 6, 7, 8, 9 }, { 27, 0, 0, 0, 0, 0 } }, m.levelGrids);
    }

    @Test
    public void growLevelsKeepsOrderPutsTiesFirstAndTrimsToTen() {
        m.levelScores = null;
        m.levelGrids = null;
        int[] totals = { 50, 90, 50, 10, 70, 60, 40, 30, 20, 80, 5 };
        byte[][] names = new byte[totals.length][];
        for (int i = 0; i < totals.length; i++) {
            names[i] = new byte[] { (byte) (i + 1), 0, 0, 0, 0, 0 };
            m.currentLevel = names[i];
            PuzzleCanvas.totalScore = totals[i];
            m.growLevels();
            if (i == 2) {
                assertArrayEquals(new long[] { 90, 50, 50 }, m.levelScores);
                assertSame("a tie goes in front", names[2], m.levelGrids[1]);
                assertEquals("below ten entries anyone enters", 0, m.score);
            }
        }
        assertArrayEquals(new long[] { 90, 80, 70, 60, 50, 50, 40, 30, 20, 10 }, m.levelScores);
        assertSame(names[3], m.levelGrids[9]);
        assertEquals(5, m.score);
    }
}
