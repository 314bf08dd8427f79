import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.junit.Assert;
import org.microemu.app.Headless;

/**
 * The game as the phone runs it: MicroEmulator's headless host starts the real MIDlet, its
 * canvas and its thread once per test JVM. Keys go in through keyPressed; results are read from
 * the canvas, the MIDlet and the record stores.
 */
public class Phone {
    static Robuzzle midlet;
    static PuzzleCanvas canvas;

    /**
     * Starts the MIDlet on a fresh memory record store, once, and returns its canvas.
     */
    static synchronized PuzzleCanvas start() {
        if (midlet != null)
            return canvas;
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Robuzzle" });
        waitFor("the game canvas", () -> PuzzleCanvas.robuzzle != null
                && get(PuzzleCanvas.robuzzle, "gameCanvas") != null);
        midlet = PuzzleCanvas.robuzzle;
        canvas = (PuzzleCanvas) get(midlet, "gameCanvas");
        return canvas;
    }

    /**
     * Starts the game if needed and brings it to the Main Menu, entering a name on a fresh start.
     */
    static void mainMenu() {
        start();
        waitFor("the first screen after the intro", () -> !canvas.introActive && canvas.menuShown
                && (canvas.screenState == 7 || canvas.screenState == 1));
        if (canvas.screenState == 7) {
            press(PuzzleCanvas.KEY_NUM5);
            waitFor("a letter", () -> canvas.nameLength == 1);
            press(-6);
        }
        waitScreen(1, 1);
    }

    /**
     * Waits until a menu screen is built and drawn, with no key or slide pending.
     */
    static void waitScreen(int screen, int state) {
        waitFor("screen " + screen, () -> canvas.menuShown && canvas.screenState == screen
                && midlet.state == state && !canvas.repaintAll && !canvas.keyPending
                && canvas.scrollOffset == 0);
    }

    /**
     * Presses a key and waits until the game thread has taken it.
     */
    static void press(int key) {
        waitFor("the previous key", () -> !canvas.keyPending);
        canvas.keyPressed(key);
        waitFor("key " + key, () -> !canvas.keyPending);
    }

    /**
     * The label in the selected (middle) row of the main or in-game menu.
     */
    static String selected() {
        return canvas.texts[canvas.menuItems[canvas.menuItems.length >> 1]];
    }

    /**
     * Moves the main or in-game menu one row up (-1) or down (-2) and waits for the slide to end.
     */
    static void move(int key) {
        String before = selected();
        press(key);
        waitFor("the menu slide", () -> !before.equals(selected()) && canvas.scrollOffset == 0);
    }

    /**
     * Moves down the main or in-game menu to the label and selects it.
     */
    static void choose(String label) {
        for (int i = 0; i < canvas.menuItems.length && !label.equals(selected()); i++)
            move(-2);
        Assert.assertEquals(label, selected());
        press(-6);
    }

    /**
     * From a running game: opens the in-game menu, so the game thread leaves the board alone.
     */
    static void inGameMenu() {
        press(-7);
        waitScreen(2, 5);
    }

    /**
     * From the in-game menu: resumes the game.
     */
    static void resume() {
        choose("Resume");
        waitFor("the game", () -> PuzzleCanvas.inGame && !canvas.menuShown);
    }

    /**
     * Fills the board with a checkerboard of two colours, which holds no square, all settled.
     */
    static void fill(PuzzleCanvas c) {
        c.resetBoard();
        for (int x = 0; x < c.gridCols; x++)
            for (int y = 0; y < c.gridRows; y++)
                c.stoneGrid[x][y] = (x + y) % 2 == 0 ? c.STONE1 : c.STONE2;
        set(c, "filledCount", (byte) (c.gridCols * c.gridRows));
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                Assert.fail("timed out waiting for " + what);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static Object get(Object target, String name) {
        try {
            return field(target, name).get(target);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target, name).set(target, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static Object call(Object target, String name, Object... args) {
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    private static Field field(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
