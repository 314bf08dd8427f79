/*
 * Stand-in for the phone's Nokia UI API, which no package registry serves. Images and pixel
 * drawing go through the emulator's own: its mutable images are opaque, so the colour an image
 * is created with loses its alpha, and only the 4444 ARGB format without flips or rotation is
 * drawn.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Creates images and gives the pixel drawing of a Graphics.
 */
public class DirectUtils {
    private DirectUtils() {
    }

    /**
     * Creates a mutable image filled with one colour.
     * 
     * @param width width of the image
     * @param height height of the image
     * @param argb fill colour
     * @return the image
     */
    public static Image createImage(int width, int height, int argb) {
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        g.setColor(argb & 0xffffff);
        g.fillRect(0, 0, width, height);
        return image;
    }

    /**
     * Gives the pixel drawing of a Graphics.
     * 
     * @param g graphics to draw on
     * @return pixel drawing on g
     */
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawPixels(short[] pixels, boolean transparency, int offset,
                    int scanlength, int x, int y, int width, int height, int manipulation,
                    int format) {
                int[] rgb = new int[width * height];
                for (int row = 0; row < height; row++)
                    for (int col = 0; col < width; col++) {
                        int p = pixels[offset + row * scanlength + col];
                        // Each 4-bit channel c becomes c * 0x11: 0xF80C gives 0xFF8800CC.
                        rgb[row * width + col] = ((p >> 12 & 15) * 0x11) << 24
                                | ((p >> 8 & 15) * 0x11) << 16 | ((p >> 4 & 15) * 0x11) << 8
                                | (p & 15) * 0x11;
                    }
                g.drawRGB(rgb, 0, width, x, y, width, height, transparency);
            }
        };
    }
}
