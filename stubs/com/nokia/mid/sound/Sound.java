/*
 * Stand-in for the phone's Nokia UI API, which no package registry serves. The emulator has no
 * tone speaker: play prints one line of what it was given and, on its own thread, reports
 * SOUND_STOPPED to the listener once the tone's time has passed, counted as MS_PER_BYTE for each
 * byte of tone data and loop.
 */
package com.nokia.mid.sound;

/**
 * One tone sequence that can be played, stopped and replaced.
 */
public class Sound {
    /**
     * Tone sequence data format.
     */
    public static final int FORMAT_TONE = 1;

    /**
     * State reported when playback has ended or was stopped.
     */
    public static final int SOUND_STOPPED = 1;

    /**
     * Playing time given to each byte of tone data.
     */
    static final int MS_PER_BYTE = 10;

    private byte[] data;

    private int gain = 255;

    private SoundListener listener;

    /**
     * Counts the plays; a play whose number is no longer current has been stopped.
     */
    private int plays;

    private boolean playing;

    /**
     * Creates a sound from tone data.
     * 
     * @param data tone data
     * @param type data format, FORMAT_TONE
     */
    public Sound(byte[] data, int type) {
        init(data, type);
    }

    /**
     * Replaces the tone data.
     * 
     * @param data tone data
     * @param type data format, FORMAT_TONE
     */
    public synchronized void init(byte[] data, int type) {
        this.data = data;
    }

    /**
     * Sets the volume.
     * 
     * @param gain from 0 to 255
     */
    public synchronized void setGain(int gain) {
        this.gain = gain;
    }

    /**
     * Sets the listener told of state changes.
     */
    public synchronized void setSoundListener(SoundListener listener) {
        this.listener = listener;
    }

    /**
     * Starts playing; SOUND_STOPPED follows on another thread when the tone's time has passed.
     * 
     * @param loop how many times the tone is played
     */
    public synchronized void play(int loop) {
        final int play = ++plays;
        final long time = (long) (data == null ? 0 : data.length) * loop * MS_PER_BYTE;
        playing = true;
        System.out.println("Sound: tone of " + (data == null ? 0 : data.length) + " bytes, gain "
                + gain);
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(time);
                } catch (InterruptedException e) {
                }
                finish(play);
            }
        }.start();
    }

    /**
     * Stops playing and reports SOUND_STOPPED.
     */
    public void stop() {
        int play;
        synchronized (this) {
            play = plays;
        }
        finish(play);
    }

    /**
     * Releases the sound; a running play ends without a report.
     */
    public synchronized void release() {
        plays++;
        playing = false;
    }

    /**
     * Ends the given play if it is still current and tells the listener, outside the lock.
     */
    private void finish(int play) {
        SoundListener target;
        synchronized (this) {
            if (play != plays || !playing)
                return;
            plays++;
            playing = false;
            target = listener;
        }
        if (target != null)
            target.soundStateChanged(this, SOUND_STOPPED);
    }
}
