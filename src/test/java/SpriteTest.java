import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sprites drawn on an image of their own, while the MIDlet's canvas is paused on Input Name.
 */
public class SpriteTest {
    private final Image image = Image.createImage(PuzzleCanvas.screenWidth,
            PuzzleCanvas.screenHeight);

    @BeforeClass
    public static void phone() throws Exception {
        Phone.start();
        Phone.waitScreen(7, 17);
        Phone.canvas.paused = true;
        Thread.sleep(200);
    }

    private int[] drawn(Sprite sprite) {
        Graphics g = image.getGraphics();
        g.setColor(0xffffff);
        g.fillRect(0, 0, PuzzleCanvas.screenWidth, PuzzleCanvas.screenHeight);
        PuzzleCanvas.screen = g;
        sprite.draw();
        int[] row = new int[PuzzleCanvas.screenWidth];
        image.getRGB(row, 0, row.length, 0, 0, row.length, 1);
        for (int i = 0; i < row.length; i++)
            row[i] &= 0xffffff;
        return row;
    }

    @Test
    public void paletteSpriteDrawsItsDecodedPixels() {
        // 2-bit pixels 1, 0, 0, 1 (byte 0x41) of the palette 0: green, 1: red.
        int[] row = drawn(new Sprite("palette.bin", 1));
        assertEquals(0xff0000, row[0]);
        assertEquals(0x00ff00, row[1]);
        assertEquals(0x00ff00, row[2]);
        assertEquals(0xff0000, row[3]);
    }

    @Test(timeout = 10000)
    public void numberSpriteDrawsTheMinusSignAndStopsAtItsDigits() {
        // Mode 1 right-aligns at x 22 with spacing 5: the minus (frame 12) at 17, the 5 (frame 6)
        // at 22; 307 as frames 4, 1 and 8 at 12, 17 and 22.
        int[] row = drawn(new NumberSprite("font4x7.png", 6, -5, 5, 22, 0, 1));
        assertEquals(0xc80000, row[17]);
        assertEquals(0xa5a5a5, row[22]);
        row = drawn(new NumberSprite("font4x7.png", 6, 307, 5, 22, 0, 1));
        assertEquals(0x838383, row[12]);
        assertEquals(0x505050, row[17]);
        assertEquals(0xc7c7c7, row[22]);

        // Mode 2 with three digits for its two slots draws no padding and returns.
        NumberSprite wide = new NumberSprite("font4x7.png", 2, 99, 5, 0, 0, 2);
        wide.setValue(123);
        drawn(wide);
    }
}
