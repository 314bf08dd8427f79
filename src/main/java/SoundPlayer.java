import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DeviceControl;

import java.io.InputStream;

/**
 * This class loads tone sounds from resource files and plays them by
 * priority. Additionally, it controls vibration.
 */
public class SoundPlayer implements SoundListener {
    /**
     * 0 while a sound plays, 1 once the listener reports it stopped.
     */
    private volatile int playing = 1;

    private Sound player = null;

    private volatile int priority = 0;

    static int SOUND_COUNT = 4;

    static byte[][] soundData = new byte[SOUND_COUNT][];

    int[] soundLengths = { 51, 35, 40, 53 };

    byte[] soundPriorities = { 3, 5, 4, 4 };

    /**
     * Stops the playback
     */
    public void stopAndRelease() {
        player.stop();
        player.release();
    }

    /**
     * Lets the application know the sound has stopped
     */
    public void soundStateChanged(Sound sound, int event) {
        // Events from any other Sound object are ignored.
        if (sound == player) {
            if (event == Sound.SOUND_STOPPED) {
                setPlaying(1);
                priority = 0;
            }
        }
    }

    /**
     * Changes current sound state
     * 
     * @param state sound state
     */
    private synchronized void setPlaying(int state) {
        playing = state;
    }

    /**
     * Stops the current sound
     */
    public void stopSound() {
        player.stop();
        // playing is left for the listener to reset, but priority drops so any sound may start
        // next.
        priority = 0;
    }

    /**
     * Play the given sound
     */
    public void playSound(int soundEffect, int volume) {
        // A sound starts only if its priority is strictly higher than the current one. Priority 4
        // is ignored while priority 5 plays, and equal priorities never interrupt each other;
        // priority returns to 0 when playback stops.
        if (soundPriorities[soundEffect] > priority && Robuzzle.options[0]) {
            try {
                // A single Sound object is reused, so a playing tone is stopped before init.
                if (playing == 0)
                    player.stop();
                player.init(soundData[soundEffect], Sound.FORMAT_TONE);
                player.setGain(volume);
                player.setSoundListener(this);
                player.play(1);
                setPlaying(0);
                priority = soundPriorities[soundEffect];
            } catch (Exception e) {
            }
        }
    }

    /**
     * Vibrates the device given frequency and millisecond duration.
     * 
     * @param frequency frequency
     * @param duration duration
     */
    void vibrate(int frequency, long duration) {
        if (Robuzzle.options[1])
            try {
                DeviceControl.startVibra(frequency, duration);
            } catch (Exception error) {
            }
    }

    /**
     * Load the sounds
     */
    public void loadSounds() {
        try {
            for (int i = 0; i < SOUND_COUNT; i++) {
                System.gc();
                InputStream data = this.getClass().getResourceAsStream("/" + (i + 1));
                // Resources /1 to /4 are each read in one call into buffers of the lengths in
                // soundLengths. An exception ends the loop and later entries stay null.
                soundData[i] = new byte[soundLengths[i]];
                data.read(soundData[i]);
                data.close();
            }
        } catch (Exception error) {
        }
    }

    public SoundPlayer() {
        loadSounds();
        // Needs soundData[0], so loadSounds must run first.
        player = new Sound(soundData[0], Sound.FORMAT_TONE);
        player.setSoundListener(this);
        priority = 0;
    }
}
