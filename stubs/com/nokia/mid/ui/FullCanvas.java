/*
 * Stand-in for the phone's Nokia UI API, which no package registry serves: a plain Canvas in
 * full-screen mode, so the emulator hands the soft keys to keyPressed as -6 and -7.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * A canvas that covers the whole screen, soft keys included.
 */
public abstract class FullCanvas extends Canvas {
    /**
     * Creates the canvas in full-screen mode.
     */
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
