/**
 * Draws numbers from a strip of digit frames at a set location.
 */
public class NumberSprite extends Sprite {
    private int mode;

    private int maxValue;

    private int spacing;

    private int[] digits;

    private int digitCount;

    private int value;

    /**
     * Creates new number sprite
     * 
     * @param filename digit image resource
     * @param length number of digits
     * @param valueOrMax maximum value in mode 2, otherwise the initial value
     * @param spacing spacing between digits
     * @param x x offset
     * @param y y offset
     * @param mode mode
     */
    public NumberSprite(String filename, int length, int valueOrMax, int spacing,
            int x, int y, int mode) {
        // Digit strip with frames 4 pixels wide and a draw flag of 1.
        super(filename, 4, 1, true);
        init(length, valueOrMax, spacing, x, y, mode);
    }

    /**
     * Initialize number sprite with predefined digits
     * 
     * @param length number of digits
     * @param valueOrMax maximum value in mode 2, otherwise the initial value
     * @param spacing spacing between digits
     * @param x x offset
     * @param y y offset
     * @param mode mode
     */
    private void init(int length, int valueOrMax, int spacing, int x, int y,
            int mode) {
        // set vars
        digitCount = length;
        // digits must exist before setValue below fills it.
        digits = new int[digitCount];
        this.spacing = spacing;
        this.mode = mode;

        // Mode 2 takes valueOrMax as maxValue and leaves value at 0. Other modes set value to it
        // and maxValue to 10^(digitCount - 1) - 1, e.g. 999 for 4 digits.
        if (mode == 2)
            maxValue = valueOrMax;
        else {
            setValue(valueOrMax);
            maxValue = 1;
            for (int i = 1; i < digitCount; i++)
                maxValue *= 10;
            maxValue--;
        }

        // initialize offset
        super.setOffset(x, y);
    }

    /**
     * Change the value
     * 
     * @param val value
     */
    public void setValue(int val) {
        value = val;
        updateDigits();
    }

    /**
     * Get the value
     */
    public int getValue() {
        return value;
    }

    /**
     * Get max value
     */
    public int getMaxValue() {
        return maxValue;
    }

    /**
     * Computes the digit frames for the current value.
     */
    private void updateDigits() {
        // Slot 0 holds the sign and slots 1 on the digits. A value with digitCount digits or
        // more throws on the first write and is swallowed. The old frames then remain, apart from
        // slot 0.
        try {
            // a temp var
            int value2 = value;

            // is negative?
            if (value2 < 0) {
                value2 = -value2;
                digits[0] = 12;
            } else
                digits[0] = 0;

            int digs = countDigits(value2);

            // recompute digits
            for (int i = digs - 1; i >= 0; i--) {
                // Frames are digit + 1, keeping frame 0 for padding: 307 gives frames 4, 1, 8 in
                // slots 1 to 3.
                digits[i + 1] = 1 + value2 % 10;
                value2 /= 10;
            }
            // pad with zeroes
            for (int i = digs + 1; i < digitCount; i++) {
                digits[i] = 0;
            }
        } catch (Exception ex) {
        }
    }
    
    private int countDigits(int value2) {
        int digs = 0;
        if (value2 < 0) {
            value2 = -value2;
            digs++;
        }
        // The do-while counts 0 as one digit, and a negative value adds one more: -45 counts as 3.
        do {
            value2 /= 10;
            digs++;
        } while (value2 != 0);
        return digs;
    }

    /**
     * Draws the value as number sprite at the predefined location.
     */
    public void draw() {
        int oa = offsetX, i = digitCount, m = 0;

        if (mode != 2) {
            i = countDigits(value);
            m = digits[0] == 0 ? 1 : 0;
        }
        
        // Mode 1 right-aligns: 3 digits with spacing 5 at offsetX 100 start at 90 and end at 100.
        if (mode == 1)
            offsetX = oa - (i - 1) * spacing;

        do {
            super.setFrame(digits[m]);
            super.draw();
            offsetX += spacing;
            m++;
        } while (--i != 0);

        // Frame-0 cells fill the positions the value does not use, starting digitCount - 1
        // spacings left of the saved offset. For example, digitCount 5 with value 42 draws three,
        // and a value with digitCount digits or more draws none.
        offsetX = oa - (digitCount - 1) * spacing;

        i = digitCount - countDigits(value);
        while (i-- > 0) {
            super.setFrame(0);
            super.draw();
            offsetX += spacing;
        }
            
        // Restores the offset so repeated draws start from the same place.
        offsetX = oa;
    }
}
