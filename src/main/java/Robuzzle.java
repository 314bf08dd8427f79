import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Main Controller MIDlet for the game.
 */
public class Robuzzle extends MIDlet {
    /**
     * Not touched by any method in this class.
     */
    private List levelList = null;
    private Form helpForm = null;

    // custom canvas
    private PuzzleCanvas gameCanvas;

    private int pendingNull;

    private Command backCommand;

    // Game state
    public byte state;

    // singleton instance
    private static Robuzzle instance;

    // does the finished game enter the hi-score table?
    public boolean newHiScore;

    // total score
    public long score;

    // Setting
    // 0: sound
    // 1: vibration
    public static boolean[] soundFlags = { true, true, true };

    // Sound
    public SoundPlayer sound;

    // Back from Options, Help and Hi-Scores goes to the Main Menu, else to the in-game menu
    public boolean backToMainMenu;

    // size of the level
    public byte levelSize = 6;

    // max entries in the score table
    public byte maxLevels = 10;

    /**
     * Holds levelSize bytes. growLevels puts this very array into the score table rather than a
     * copy, so the two share contents until syncRecords replaces currentLevel.
     */
    public byte[] currentLevel;

    // list of level grids
    public byte[][] levelGrids;

    // list of scores
    public long[] levelScores;

    // no saved record found
    public boolean freshStart;

    /**
     * Destroys the application
     */
    public void destroyApp(boolean unconditional) {
        // gameCanvas can already be null when destroyApp runs a second time, so the quit flag is
        // only raised when a canvas exists.
        if (gameCanvas != null)
            gameCanvas.quitRequested = true;
        gameCanvas = null;
    }

    /**
     * Pauses the application
     */
    protected void pauseApp() {
        gameCanvas.paused = true;
        notifyPaused();
    }

    /**
     * Starts or resumes the application
     */
    public void startApp() {
        // startApp also runs on every resume. The instance check limits setup to the first call,
        // so later calls only clear paused.
        if (instance == null) {
            // Allocated before syncRecords, which replaces it with the stored level or sets it to
            // null when no record exists.
            currentLevel = new byte[levelSize];

            // sync records
            syncRecords(true);

            // load sound
            sound = new SoundPlayer();

            // default
            newHiScore = false;
            score = 0;

            // back command
            backCommand = new Command("Back", Command.BACK, 1);

            // The static fields are set before the canvas is constructed, so both references are
            // in place when PuzzleCanvas is built.
            instance = this;
            PuzzleCanvas.robuzzle = this;
            gameCanvas = new PuzzleCanvas(false);
            gameCanvas.startThread();
            Display.getDisplay(this).setCurrent(gameCanvas);
        }
        gameCanvas.paused = false;
    }

    /**
     * Exits the MIDlet
     */
    public static void exit() {
        // Order: destroyApp raises the canvas quit flag, then notifyDestroyed ends the MIDlet.
        // Clearing instance last means a later startApp would run the full setup again.
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    /**
     * Shows the Main Menu; on a fresh start Input Name comes first.
     */
    public void showMainMenu() {
        gameCanvas.saveDirty = false;
        // On a fresh start the name is entered first, once. Clearing freshStart sends later calls
        // to the Main Menu.
        if (freshStart) {
            backToMainMenu = true;
            showNameEntry(true);
            freshStart = false;
            return;
        }
        backToMainMenu = true;
        gameCanvas.setScreen((byte) 1);
        gameCanvas.gameOver = true;
        state = 1;
        gameCanvas.nameEntry = true;
    }

    /**
     * Shows the in-game menu.
     */
    public void showGameMenu() {
        gameCanvas.savedFlash = 0;
        backToMainMenu = false;
        gameCanvas.setScreen((byte) 2);
        gameCanvas.gameOver = true;
        state = 5;
        gameCanvas.nameEntry = true;
    }

    /**
     * Shows Options.
     */
    public void showOptions() {
        gameCanvas.savedRotation = gameCanvas.menuSelected;
        gameCanvas.loadedFromSave = true;
        gameCanvas.setScreen((byte) 6);
        gameCanvas.gameOver = true;
        state = 3;
        gameCanvas.nameEntry = true;
    }

    /**
     * Shows Help.
     */
    public void showHelp() {
        gameCanvas.savedRotation = gameCanvas.menuSelected;
        gameCanvas.loadedFromSave = true;
        gameCanvas.setScreen((byte) 4);
        gameCanvas.gameOver = true;
        state = 4;
        gameCanvas.nameEntry = true;
    }

    /**
     * Shows About.
     */
    public void showAbout() {
        gameCanvas.savedRotation = gameCanvas.menuSelected;
        gameCanvas.loadedFromSave = true;
        gameCanvas.setScreen((byte) 3);
        gameCanvas.gameOver = true;
        state = 4;
        gameCanvas.nameEntry = true;
    }

    /**
     * Inserts the current level and total score into the score table,
     * keeping it sorted by score and at most maxLevels long.
     */
    public void growLevels() {
        // With no table yet it starts with the single current entry, and score is 0.
        if (levelScores != null) {
            long[] scrs = levelScores;
            byte[][] grids = levelGrids;
            boolean inserted = false;
            int index = -1;

            // The table grows by one slot. The new entry goes ahead of the first old score that is
            // not strictly greater, so a tie lands in front of the existing equal scores.
            levelScores = new long[scrs.length + 1];
            levelGrids = new byte[grids.length + 1][];

            for (int i = 0; i < levelGrids.length; i++) {
                // Example: old scores 90, 50, 20 with totalScore 50 give 90, 50 (new), 50, 20.
                if (index + 1 < scrs.length
                        && (scrs[index + 1] > PuzzleCanvas.totalScore || inserted)) {
                    index++;
                    levelScores[i] = scrs[index];
                    levelGrids[i] = grids[index];
                    // After the loop, score holds the score in the last slot.
                    score = scrs[index];
                } else {
                    inserted = true;
                    levelScores[i] = PuzzleCanvas.totalScore;
                    levelGrids[i] = currentLevel;
                    score = PuzzleCanvas.totalScore;
                }
            }
            // Below maxLevels score is reported as 0. Otherwise it keeps the last slot's score,
            // which is the entry the trim below removes when the table grew past maxLevels.
            if (levelGrids.length < maxLevels)
                score = 0;

            // remove lower scores
            if (levelScores.length > maxLevels) {
                // Keeps the first maxLevels entries, which are the highest scores because the
                // table is sorted descending.
                scrs = levelScores;
                grids = levelGrids;

                levelScores = new long[maxLevels];
                levelGrids = new byte[maxLevels][];

                for (int i = 0; i < maxLevels; i++) {
                    levelScores[i] = scrs[i];
                    levelGrids[i] = grids[i];
                }
            }
        } else {
            score = 0;
            levelScores = new long[1];
            levelGrids = new byte[1][];
            // Stores the currentLevel array itself, not a copy.
            levelGrids[0] = currentLevel;
            levelScores[0] = PuzzleCanvas.totalScore;
        }
    }

    /**
     * Shows the hi-score list, or with a new hi-score enters it into the table and shows the
     * score screen.
     */
    public void showHiScores() {
        // The menu selection is remembered only on the reload path. returnToMenu simply follows
        // newHiScore.
        if (!newHiScore) {
            gameCanvas.savedRotation = gameCanvas.menuSelected;
            gameCanvas.loadedFromSave = true;
        }
        gameCanvas.returnToMenu = newHiScore;
        if (newHiScore) {
            // A new hi-score adds the current entry to the table and writes everything back;
            // otherwise the stored state is reloaded.
            growLevels();
            syncRecords(false);
            gameCanvas.setScreen((byte) 5);
            gameCanvas.gameOver = true;
            state = 4;
        } else {
            syncRecords(true);
            gameCanvas.setScreen((byte) 8);
            gameCanvas.gameOver = true;
            state = 4;
        }
        gameCanvas.nameEntry = true;
    }

    /**
     * Switches Canvas and takes care of memory cleanup.
     */
    public void switchCanvas(boolean load) {
        // The old canvas gets its quit flag and loses its reference before System.gc, so its
        // memory can be reclaimed before the replacement is allocated.
        if (gameCanvas != null)
            gameCanvas.quitRequested = true;
        gameCanvas = null;
        System.gc();
        gameCanvas = new PuzzleCanvas(load);
        levelList = null;
        state = 10;
        Display.getDisplay(this).setCurrent(gameCanvas);
        gameCanvas.startThread();
        System.gc();
    }

    /**
     * Shows Input Name. firstStart clears the saved menu position. Otherwise (Change name) the
     * menu selection is kept and the records are reloaded from the store.
     */
    public void showNameEntry(boolean firstStart) {
        gameCanvas.savedRotation = gameCanvas.menuSelected;
        if (!firstStart) {
            gameCanvas.loadedFromSave = true;
        } else {
            gameCanvas.loadedFromSave = false;
            gameCanvas.savedRotation = 0;
            gameCanvas.rotationCount = 0;
        }
        if (!firstStart) {
            syncRecords(true);
        }
        gameCanvas.setScreen((byte) 7);
        gameCanvas.gameOver = true;
        state = 17;
        gameCanvas.nameEntry = true;
    }

    /**
     * Little-endian unsigned 16-bit: b1 is the low byte and b2 the high byte, giving 0..65535.
     * Example: b1 = (byte)0xC8 and b2 = 1 give 200 + 256 = 456.
     */
    private int readShort(byte b1, byte b2) {
        int a = 0, b = 0;
        if (b1 < 0)
            a = (b1 & 0x7F) + 128;
        else
            a = b1;
        if (b2 < 0)
            b = (b2 & 0xFF) << 8;
        else
            b = b2 << 8;
        return a | b;
    }

    /**
     * Syncs the relevant record between memory and database
     * 
     * @param load true to load from the record store, false to save to it
     */
    public void syncRecords(boolean load) {
        // Any exception from opening through closing the store is swallowed, so a failed load can
        // leave fields partly updated.
        try {
            // Record layout: bytes 0-2 hold the three soundFlags as 1 or 0, bytes 3-4 the score
            // little-endian, byte 5 the entry count, then levelSize bytes of currentLevel. Each
            // entry follows as levelSize grid bytes plus a 2-byte little-endian score. With
            // levelSize 6 and maxLevels 10 a full record is 6 + 6 + 8 * 10 = 92 bytes.
            RecordStore recordStore = RecordStore.openRecordStore("Robuzzle",
                    true);
            if (load) {
                int num = recordStore.getNumRecords();
                if (num != 0) {
                    freshStart = false;
                    // Sized for a full table of maxLevels entries; only the header and
                    // currentLevel are taken from this read.
                    byte[] levelBytes = new byte[6 + levelSize
                            + (levelSize + 2) * maxLevels];
                    recordStore.getRecord(num, levelBytes, 0);
                    soundFlags[0] = levelBytes[0] == 1;
                    soundFlags[1] = levelBytes[1] == 1;
                    soundFlags[2] = levelBytes[2] == 1;
                    score = readShort(levelBytes[3], levelBytes[4]);
                    int levelCount = levelBytes[5];
                    currentLevel = new byte[levelSize];
                    for (byte i = 0; i < levelSize; i++)
                        currentLevel[i] = levelBytes[i + 6];
                    levelBytes = null;
                    if (levelCount != 0) {
                        // The second read is sized exactly for levelCount entries, and the table
                        // is parsed from it.
                        levelBytes = new byte[6 + levelSize
                                + (levelSize + 2) * levelCount];
                        recordStore.getRecord(num, levelBytes, 0);
                        levelGrids = new byte[levelCount][levelSize];
                        levelScores = new long[levelCount];
                        int index = 6 + levelSize;
                        for (byte i = 0; i < levelCount; i++) {
                            for (byte j = 0; j < levelSize; j++) {
                                levelGrids[i][j] = levelBytes[index];
                                index++;
                            }
                            levelScores[i] = readShort(levelBytes[index],
                                    levelBytes[index + 1]);
                            index++;
                            index++;
                        }
                        levelBytes = null;
                        System.gc();
                    }
                } else {
                    // With no record this is a fresh start, and currentLevel is left null.
                    currentLevel = null;
                    freshStart = true;
                }
            } else {
                byte[] levelBytes;

                if (levelScores != null)
                    levelBytes = new byte[6 + levelSize
                            + (levelSize + 2) * levelScores.length];
                else
                    levelBytes = new byte[6 + levelSize];
                int index = 6 + levelSize;
                levelBytes[0] = (byte) (soundFlags[0] ? 1 : 0);
                levelBytes[1] = (byte) (soundFlags[1] ? 1 : 0);
                levelBytes[2] = (byte) (soundFlags[2] ? 1 : 0);

                // Only the low 16 bits of score are kept. For example, 70000 is saved as 70000 -
                // 65536 = 4464.
                levelBytes[3] = (byte) ((score) & 0xFF);
                levelBytes[4] = (byte) (score >> 8);

                if (levelScores != null)
                    levelBytes[5] = (byte) levelScores.length;
                else
                    levelBytes[5] = 0;
                for (byte i = 0; i < levelSize; i++)
                    levelBytes[i + 6] = currentLevel[i];
                if (levelScores != null) {
                    for (byte i = 0; i < levelScores.length; i++) {
                        for (byte j = 0; j < levelSize; j++) {
                            levelBytes[index] = levelGrids[i][j];
                            index++;
                        }
                        levelBytes[index] = (byte) ((levelScores[i]) & 0xFF);
                        index++;
                        levelBytes[index] = (byte) (levelScores[i] >> 8);
                        index++;
                    }
                }
                // A single existing record is overwritten in place. With no records, or more than
                // one, a new record is appended.
                if (recordStore.getNumRecords() == 1)
                    recordStore.setRecord(1, levelBytes, 0,
                            levelBytes.length);
                else
                    recordStore.addRecord(levelBytes, 0, levelBytes.length);
            }
            recordStore.closeRecordStore();
        } catch (Exception ex) {
        }
    }
}
