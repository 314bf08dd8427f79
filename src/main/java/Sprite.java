import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Class to render sprites
 */
public class Sprite {
    private int step;

    /**
     * Sprite whose image draw uses. A sprite loaded from a file is its own parent, and derived
     * sprites share the parent's image.
     */
    private Sprite parent;

    private short[] pixels = null;

    public Image image;

    public int frames = 1;

    public int frame;

    public int columns;

    public int offsetX = 0;

    public int offsetY = 0;

    public int frameWidth, frameHeight;

    public int lineWidth;

    public int currentIndex;

    /**
     * Acts as a draw flag: draw does nothing while it is 0.
     */
    public int visible = 1;

    public int flip = 0;

    /**
     * Shared read buffers. readByte, readShortValue and readUnsignedShort decode what the last
     * read left here, so each call must directly follow its read. Being static, they are shared by
     * every Sprite.
     */
    private static byte[] byteBuf = new byte[2];

    private static byte[] oneByte = new byte[1];

    public static boolean loaded;

    /**
     * Create new sprite based on sprite file and frame dimension
     * 
     * @param filename filename
     * @param frameSize frame size
     * @param visible draw flag, nothing is drawn when 0
     */
    public Sprite(String filename, int frameSize, int visible, boolean dummy) {
        try {
            image = Image.createImage("/" + filename);
        } catch (Exception e) {
        }
        frameWidth = frameSize;
        // Frames sit side by side in one strip, each the full image height. columns is image width
        // / frameSize, e.g. 40 / 4 = 10.
        frameHeight = image.getHeight();
        this.visible = visible;
        parent = this;
        columns = image.getWidth() / frameSize;
        setFrame(0);
    }

    /**
     * Create a new sprite sharing the image and dimensions of another sprite
     * 
     * @param src sprite to reference
     * @param visible draw flag, nothing is drawn when 0
     */
    public Sprite(Sprite src, int visible, int index, boolean dummy) {
        parent = src;
        frameWidth = parent.frameWidth;
        frameHeight = parent.frameHeight;
        frames = parent.frames;
        this.visible = visible;
        columns = parent.columns;
        lineWidth = parent.lineWidth;
        setFrame(0);
    }

    /**
     * Create a new sprite with custom frame
     * 
     * @param sprite sprite to reference
     * @param w width
     * @param h height
     */
    public Sprite(Sprite sprite, int w, int h) {
        // set width & height
        frameWidth = w;
        frameHeight = h;
        parent = sprite;
        frames = sprite.frames;
        setFrame(0);
        columns = parent.columns;
        lineWidth = parent.lineWidth;
    }
    
    /**
     * Create a new sprite with custom frame
     * 
     * @param sprite sprite to reference
     * @param w width
     * @param h height
     * @param visible draw flag, nothing is drawn when 0
     */
    public Sprite(Sprite sprite, int w, int h, int visible) {
        this(sprite, w, h);
        this.visible = visible;
    }

    /**
     * Create new sprite from a palette-based sprite resource
     * 
     * @param filename resource name
     * @param visible draw flag, nothing is drawn when 0
     */
    public Sprite(String filename, int visible) {
        int i;
        try {
            // load palette and pixel data
            // Layout: depth byte, palette count byte, that many 2-byte little-endian colours, then
            // frameWidth, frameHeight, a 2-byte pixel count per line (lineWidth), columns, a 2-byte
            // data length and the packed pixel bytes.
            InputStream iis = getClass().getResourceAsStream(filename);
            iis.read(oneByte);
            byte depth = readByte();
            iis.read(oneByte);
            // The count is read signed, so a count above 127 makes the palette size negative and
            // the allocation throws into the catch below.
            int paletteSize = readByte();
            short[] palette = new short[paletteSize];
            for (i = 0; i < paletteSize; i++) {
                iis.read(byteBuf);
                palette[i] = readShortValue();
            }
            iis.read(oneByte);
            frameWidth = toUnsigned(readByte());
            iis.read(oneByte);
            frameHeight = toUnsigned(readByte());
            iis.read(byteBuf);
            lineWidth = readUnsignedShort();
            iis.read(oneByte);
            columns = toUnsigned(readByte());
            iis.read(byteBuf);
            int length = readUnsignedShort();
            byte temp[] = new byte[length];
            iis.read(temp);
            // Bytes per line; e.g. length 96 over frameHeight 8 gives 12.
            int scanLine = length / frameHeight;
            // pixels holds lineWidth values per line, one line after another.
            pixels = new short[lineWidth * frameHeight];
            int j, k, x;
            for (j = 0; j < frameHeight; j++) {
                // Depths other than 4 and 16 decode nothing, and pixels stays all 0.
                if (depth == 4) {
                    // four 2-bit palette indices per byte
                    for (k = 0; k < lineWidth >> 2; k++) {
                        // Only lineWidth / 4 whole bytes are decoded per line, so when lineWidth is
                        // not divisible by 4 the trailing pixels stay 0.
                        int val = toUnsigned(temp[j * scanLine + k]);
                        for (x = 0; x < 4; x++) {
                            // Most significant pair first: byte 0xE4 unpacks to indices 3, 2, 1,
                            // 0.
                            pixels[j * lineWidth + (k << 2) + x] =
                                    palette[(val >> (6 - 2 * x)) & 3];
                        }
                    }
                } else if (depth == 16) {
                    // two 4-bit palette indices per byte
                    for (k = 0; k < lineWidth >> 1; k++) {
                        int val = toUnsigned(temp[j * scanLine + k]);
                        for (x = 0; x < 2; x++) {
                            // High nibble first: byte 0x5A gives indices 5 then 10.
                            pixels[j * lineWidth + (k << 1) + x] =
                                    palette[(val >> (4 - 4 * x)) & 0x0F];
                        }
                    }
                }
            }
            // The decoded lines become the image that draw uses, lineWidth pixels wide.
            image = DirectUtils.createImage(lineWidth, frameHeight, 0);
            DirectUtils.getDirectGraphics(image.getGraphics()).drawPixels(pixels, true, 0,
                    lineWidth, 0, 0, lineWidth, frameHeight, 0,
                    DirectGraphics.TYPE_USHORT_4444_ARGB);
            temp = null;
            iis.close();
            iis = null;
        } catch (Exception e) {
        }
        // Runs after the catch, so it applies even when reading failed partway.
        parent = this;

        currentIndex = 0;
        frames = 1;
        setFrame(0);
        this.visible = visible;
        System.gc();
    }

    /**
     * Create a new sprite based on given parent sprite
     * 
     * @param sprite sprite to reference
     * @param visible draw flag, nothing is drawn when 0
     */
    public Sprite(Sprite sprite, int visible) {
        this(sprite, sprite.frameWidth, sprite.frameHeight);
        this.visible = visible;
    }

    /**
     * Set the animation frame
     * 
     * @param frame frame
     */
    public void setFrame(int frame) {
        this.frame = frame;
        // currentIndex is the frame's x within the strip: frame 3 at width 8 starts at 24.
        currentIndex = this.frame * frameWidth;
    }

    /**
     * Advance frame
     * 
     * @param increm interval
     * @return frame
     */
    public int advance(int increm) {
        // No wrap and no bound check against frames; callers must keep frame in range.
        frame += increm;
        currentIndex = this.frame * frameWidth;
        return frame;
    }

    /**
     * Forward frame
     * 
     * @return frame
     */
    public int nextFrame() {
        return advance(1);
    }

    /**
     * Previous frame
     * 
     * @return frame
     */
    public int prevFrame() {
        return advance(-1);
    }

    /**
     * Sets source index
     * 
     * @param curr source index
     */
    public void setCurrentIndex(int curr) {
        currentIndex = curr;
    }

    /**
     * Gets current source index
     * 
     * @return current source index
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Sets offset
     */
    public void setOffset(int offsetX, int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    /**
     * Draw the sprite
     */
    public void draw() {
        if (visible != 0) {
            // Graphics translation is cumulative, so subtracting the current translation makes it
            // absolute. The image origin lands at offsetX - frame * frameWidth, which puts the
            // clipped frame at offsetX. Example: offsetX 50, frame 2 and width 10 give origin 30
            // and clip 20..30, shown at 50..60.
            PuzzleCanvas.screen.translate(
                    offsetX - PuzzleCanvas.screen.getTranslateX()
                            - frame * frameWidth, offsetY
                            - PuzzleCanvas.screen.getTranslateY());
            PuzzleCanvas.screen.setClip(frame * frameWidth, 0, frameWidth,
                    frameHeight);
            PuzzleCanvas.screen.drawImage(parent.image, 0, 0, 0);
            // Clip goes back to the full screen and translation to 0,0, whatever they were before
            // the call.
            PuzzleCanvas.screen.setClip(0, 0, PuzzleCanvas.screenWidth,
                    PuzzleCanvas.screenHeight);
            PuzzleCanvas.screen.translate(
                    -PuzzleCanvas.screen.getTranslateX(),
                    -PuzzleCanvas.screen.getTranslateY());

        }
    }

    private byte readByte() {
        return oneByte[0];
    }

    /**
     * Little-endian 16-bit: bytes 0x34, 0x12 give 0x1234. The short cast keeps only 16 bits, so a
     * high byte of 0x80 or more yields a negative value.
     */
    private short readShortValue() {
        short a = 0;
        if (byteBuf[0] < 0)
            a = (short) ((byteBuf[0] & 0x7F) + 128);
        else
            a = byteBuf[0];
        return (short) (a | (byteBuf[1] << 8));
    }

    /**
     * Little-endian unsigned: bytes 0xFF, 0x01 give 255 + 256 = 511.
     */
    private int readUnsignedShort() {
        int a = 0, b = 0;
        if (byteBuf[0] < 0)
            a = (byteBuf[0] & 0x7F) + 128;
        else
            a = byteBuf[0];
        if (byteBuf[1] < 0)
            b = (byteBuf[1] & 0xFF) << 8;
        else
            b = byteBuf[1] << 8;
        return a | b;
    }

    /**
     * Returns the byte as 0..255; for example, -1 gives 255.
     */
    private int toUnsigned(byte b) {
        if (b < 0)
            return (b & 0x7F) + 128;
        return b;
    }
}
