/*
 * Stand-in for the phone's Nokia UI API, which no package registry serves.
 */
package com.nokia.mid.sound;

/**
 * Receives the state changes of a Sound.
 */
public interface SoundListener {
    /**
     * Called when a sound changes state.
     * 
     * @param sound the sound whose state changed
     * @param event the new state, such as Sound.SOUND_STOPPED
     */
    void soundStateChanged(Sound sound, int event);
}
