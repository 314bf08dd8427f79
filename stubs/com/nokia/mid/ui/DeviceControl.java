/*
 * Stand-in for the phone's Nokia UI API, which no package registry serves. The emulator has no
 * backlight and no vibrator, so each call prints one line of what it was told.
 */
package com.nokia.mid.ui;

/**
 * The device's backlight and vibrator.
 */
public class DeviceControl {
    private DeviceControl() {
    }

    /**
     * Sets a light.
     * 
     * @param num light number, 0 for the display backlight
     * @param level brightness from 0 (off) to 100
     */
    public static void setLights(int num, int level) {
        System.out.println("DeviceControl: light " + num + " set to " + level);
    }

    /**
     * Starts the vibrator.
     * 
     * @param freq frequency from 0 to 100
     * @param duration time in milliseconds
     */
    public static void startVibra(int freq, long duration) {
        System.out.println("DeviceControl: vibra at " + freq + " for " + duration + " ms");
    }
}
