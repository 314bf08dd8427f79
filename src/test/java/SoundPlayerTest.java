/*
 * Drives a SoundPlayer of its own and reads its private priority and its player's data through
 * Phone's reflection helpers. Each sound index has its own priority, and a sound replaces the
 * playing one only with a higher priority. The Sound and Vibration options live in the static
 * Robuzzle.options, which the @After turns back on for later tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Test;

/**
 * SoundPlayer plays the tone resources by priority and only with the Sound option on.
 */
public class SoundPlayerTest {
    private final SoundPlayer sound = new SoundPlayer();

    private int priority() {
        return (Integer) Phone.get(sound, "priority");
    }

    private Object playing() {
        return Phone.get(Phone.get(sound, "player"), "data");
    }

    @After
    public void optionsOn() {
        Robuzzle.options[0] = true;
        Robuzzle.options[1] = true;
    }

    @Test
    public void higherPriorityInterruptsAndStopFreesThePlayer() {
        assertEquals(53, SoundPlayer.soundData[3].length);
        // Sounds 0, 3 and 1 give priorities 3, 4 and 5. Sound 2 has the same priority as sound 3,
        // so it does not replace sound 3.
        sound.playSound(0, 255);
        assertEquals(3, priority());
        sound.playSound(3, 255);
        assertEquals(4, priority());
        sound.playSound(2, 255);
        assertSame("an equal priority does not interrupt", SoundPlayer.soundData[3], playing());
        sound.playSound(1, 255);
        assertEquals(5, priority());
        // When the tone ends, priority drops to 0, and sound 2 can then play.
        Phone.waitFor("the tone to end", () -> priority() == 0);
        sound.playSound(2, 255);
        assertSame(SoundPlayer.soundData[2], playing());
    }

    @Test
    public void soundOptionOffPlaysNothing() {
        Robuzzle.options[0] = false;
        sound.playSound(1, 255);
        assertEquals(0, priority());
    }

    @Test
    public void vibrationOptionGatesTheVibrator() {
        PrintStream out = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        // The emulator reports the vibrator on standard output. Capturing that output shows that
        // only the call made with Vibration on reaches the device.
        System.setOut(new PrintStream(seen));
        try {
            Robuzzle.options[1] = false;
            sound.vibrate(100, 1000L);
            Robuzzle.options[1] = true;
            sound.vibrate(50, 200L);
        } finally {
            System.setOut(out);
        }
        assertEquals("DeviceControl: vibra at 50 for 200 ms", seen.toString().trim());
    }
}
