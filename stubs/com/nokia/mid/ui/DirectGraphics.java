/*
 * Stand-in for the phone's Nokia UI API, which no package registry serves: the pixel drawing
 * that the game calls, for DirectUtils to hand out.
 */
package com.nokia.mid.ui;

/**
 * Drawing of raw pixel data on a Graphics.
 */
public interface DirectGraphics {
    /**
     * 16-bit pixels with 4 bits each of alpha, red, green and blue.
     */
    int TYPE_USHORT_4444_ARGB = 4444;

    /**
     * Draws a block of 16-bit pixels.
     * 
     * @param pixels pixel data
     * @param transparency true to honour the alpha of each pixel
     * @param offset index of the first pixel
     * @param scanlength pixels from one line to the next in the data
     * @param x left of the block
     * @param y top of the block
     * @param width width of the block
     * @param height height of the block
     * @param manipulation flip and rotation, 0 for none
     * @param format pixel format, TYPE_USHORT_4444_ARGB
     */
    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x,
            int y, int width, int height, int manipulation, int format);
}
