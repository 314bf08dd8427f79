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
     * Never read.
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

    // a total above this enters the hi-score table: the lowest entry of a full table, else 0
    public long hiScoreThreshold;

    // Options
    // 0: sound
    // 1: vibration
    // 2: light
    public static boolean[] options = { true, true, true };

    // Sound
    public SoundPlayer sound;

    // Back from Options, Help and Hi-Scores goes to the Main Menu, else to the in-game menu
    public boolean backToMainMenu;

    // letters in a name
    public byte nameSize = 6;

    // max entries in the hi-score table
    public byte maxHiScores = 10;

    /**
     * Holds nameSize bytes. addHiScore puts this very array into the hi-score table rather than a
     * copy, so the two share contents until syncRecords replaces playerName.
     */
    public byte[] playerName;

    // names in the hi-score table
    public byte[][] hiScoreNames;

    // scores in the hi-score table
    public long[] hiScores;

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
            // Allocated before syncRecords, which replaces it with the stored name or sets it to
            // null when no record exists.
            playerName = new byte[nameSize];

            // sync records
            syncRecords(true);

            // load sound
            sound = new SoundPlayer();

            // default
            newHiScore = false;
            hiScoreThreshold = 0;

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
        gameCanvas.menuShown = true;
        state = 1;
        gameCanvas.repaintAll = true;
    }

    /**
     * Shows the in-game menu.
     */
    public void showGameMenu() {
        gameCanvas.savedFlash = 0;
        backToMainMenu = false;
        gameCanvas.setScreen((byte) 2);
        gameCanvas.menuShown = true;
        state = 5;
        gameCanvas.repaintAll = true;
    }

    /**
     * Shows Options.
     */
    public void showOptions() {
        gameCanvas.savedSelection = gameCanvas.menuSelected;
        gameCanvas.keepMenuPosition = true;
        gameCanvas.setScreen((byte) 6);
        gameCanvas.menuShown = true;
        state = 3;
        gameCanvas.repaintAll = true;
    }

    /**
     * Shows Help.
     */
    public void showHelp() {
        gameCanvas.savedSelection = gameCanvas.menuSelected;
        gameCanvas.keepMenuPosition = true;
        gameCanvas.setScreen((byte) 4);
        gameCanvas.menuShown = true;
        state = 4;
        gameCanvas.repaintAll = true;
    }

    /**
     * Shows About.
     */
    public void showAbout() {
        gameCanvas.savedSelection = gameCanvas.menuSelected;
        gameCanvas.keepMenuPosition = true;
        gameCanvas.setScreen((byte) 3);
        gameCanvas.menuShown = true;
        state = 4;
        gameCanvas.repaintAll = true;
    }

    /**
     * Inserts the player's name and total score into the hi-score table,
     * keeping it sorted by score and at most maxHiScores long.
     */
    public void addHiScore() {
        // With no table yet it starts with the single current entry, and hiScoreThreshold is 0.
        if (hiScores != null) {
            long[] scrs = hiScores;
            byte[][] names = hiScoreNames;
            boolean inserted = false;
            int index = -1;

            // The table grows by one slot. The new entry goes ahead of the first old score that is
            // not strictly greater, so a tie lands in front of the existing equal scores.
            hiScores = new long[scrs.length + 1];
            hiScoreNames = new byte[names.length + 1][];

            for (int i = 0; i < hiScoreNames.length; i++) {
                // Example: old scores 90, 50, 20 with totalScore 50 give 90, 50 (new), 50, 20.
                if (index + 1 < scrs.length
                        && (scrs[index + 1] > PuzzleCanvas.totalScore || inserted)) {
                    index++;
                    hiScores[i] = scrs[index];
                    hiScoreNames[i] = names[index];
                    // After the loop, hiScoreThreshold holds the score in the last slot.
                    hiScoreThreshold = scrs[index];
                } else {
                    inserted = true;
                    hiScores[i] = PuzzleCanvas.totalScore;
                    hiScoreNames[i] = playerName;
                    hiScoreThreshold = PuzzleCanvas.totalScore;
                }
            }
            // Below maxHiScores hiScoreThreshold is 0. Otherwise it keeps the last slot's score,
            // which is the entry the trim below removes when the table grew past maxHiScores.
            if (hiScoreNames.length < maxHiScores)
                hiScoreThreshold = 0;

            // remove lower scores
            if (hiScores.length > maxHiScores) {
                // Keeps the first maxHiScores entries, which are the highest scores because the
                // table is sorted descending.
                scrs = hiScores;
                names = hiScoreNames;

                hiScores = new long[maxHiScores];
                hiScoreNames = new byte[maxHiScores][];

                for (int i = 0; i < maxHiScores; i++) {
                    hiScores[i] = scrs[i];
                    hiScoreNames[i] = names[i];
                }
            }
        } else {
            hiScoreThreshold = 0;
            hiScores = new long[1];
            hiScoreNames = new byte[1][];
            // Stores the playerName array itself, not a copy.
            hiScoreNames[0] = playerName;
            hiScores[0] = PuzzleCanvas.totalScore;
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
            gameCanvas.savedSelection = gameCanvas.menuSelected;
            gameCanvas.keepMenuPosition = true;
        }
        gameCanvas.returnToMenu = newHiScore;
        if (newHiScore) {
            // A new hi-score adds the current entry to the table and writes everything back;
            // otherwise the stored state is reloaded.
            addHiScore();
            syncRecords(false);
            gameCanvas.setScreen((byte) 5);
            gameCanvas.menuShown = true;
            state = 4;
        } else {
            syncRecords(true);
            gameCanvas.setScreen((byte) 8);
            gameCanvas.menuShown = true;
            state = 4;
        }
        gameCanvas.repaintAll = true;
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
        gameCanvas.savedSelection = gameCanvas.menuSelected;
        if (!firstStart) {
            gameCanvas.keepMenuPosition = true;
        } else {
            gameCanvas.keepMenuPosition = false;
            gameCanvas.savedSelection = 0;
            gameCanvas.rotationCount = 0;
        }
        if (!firstStart) {
            syncRecords(true);
        }
        gameCanvas.setScreen((byte) 7);
        gameCanvas.menuShown = true;
        state = 17;
        gameCanvas.repaintAll = true;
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
            // Record layout: bytes 0-2 hold the three options as 1 or 0, bytes 3-4
            // hiScoreThreshold little-endian, byte 5 the entry count, then nameSize bytes of
            // playerName. Each entry follows as nameSize name bytes plus a 2-byte little-endian
            // score. With
            // nameSize 6 and maxHiScores 10 a full record is 6 + 6 + 8 * 10 = 92 bytes.
            RecordStore recordStore = RecordStore.openRecordStore("Robuzzle",
                    true);
            if (load) {
                int num = recordStore.getNumRecords();
                if (num != 0) {
                    freshStart = false;
                    // Sized for a full table of maxHiScores entries; only the header and
                    // playerName are taken from this read.
                    byte[] record = new byte[6 + nameSize
                            + (nameSize + 2) * maxHiScores];
                    recordStore.getRecord(num, record, 0);
                    options[0] = record[0] == 1;
                    options[1] = record[1] == 1;
                    options[2] = record[2] == 1;
                    hiScoreThreshold = readShort(record[3], record[4]);
                    int entryCount = record[5];
                    playerName = new byte[nameSize];
                    for (byte i = 0; i < nameSize; i++)
                        playerName[i] = record[i + 6];
                    record = null;
                    if (entryCount != 0) {
                        // The second read is sized exactly for entryCount entries, and the table
                        // is parsed from it.
                        record = new byte[6 + nameSize
                                + (nameSize + 2) * entryCount];
                        recordStore.getRecord(num, record, 0);
                        hiScoreNames = new byte[entryCount][nameSize];
                        hiScores = new long[entryCount];
                        int index = 6 + nameSize;
                        for (byte i = 0; i < entryCount; i++) {
                            for (byte j = 0; j < nameSize; j++) {
                                hiScoreNames[i][j] = record[index];
                                index++;
                            }
                            hiScores[i] = readShort(record[index],
                                    record[index + 1]);
                            index++;
                            index++;
                        }
                        record = null;
                        System.gc();
                    }
                } else {
                    // With no record this is a fresh start, and playerName is left null.
                    playerName = null;
                    freshStart = true;
                }
            } else {
                byte[] record;

                if (hiScores != null)
                    record = new byte[6 + nameSize
                            + (nameSize + 2) * hiScores.length];
                else
                    record = new byte[6 + nameSize];
                int index = 6 + nameSize;
                record[0] = (byte) (options[0] ? 1 : 0);
                record[1] = (byte) (options[1] ? 1 : 0);
                record[2] = (byte) (options[2] ? 1 : 0);

                // Only the low 16 bits of hiScoreThreshold are kept. For example, 70000 is saved as
                // 70000 - 65536 = 4464.
                record[3] = (byte) ((hiScoreThreshold) & 0xFF);
                record[4] = (byte) (hiScoreThreshold >> 8);

                if (hiScores != null)
                    record[5] = (byte) hiScores.length;
                else
                    record[5] = 0;
                for (byte i = 0; i < nameSize; i++)
                    record[i + 6] = playerName[i];
                if (hiScores != null) {
                    for (byte i = 0; i < hiScores.length; i++) {
                        for (byte j = 0; j < nameSize; j++) {
                            record[index] = hiScoreNames[i][j];
                            index++;
                        }
                        record[index] = (byte) ((hiScores[i]) & 0xFF);
                        index++;
                        record[index] = (byte) (hiScores[i] >> 8);
                        index++;
                    }
                }
                // A single existing record is overwritten in place. With no records, or more than
                // one, a new record is appended.
                if (recordStore.getNumRecords() == 1)
                    recordStore.setRecord(1, record, 0,
                            record.length);
                else
                    recordStore.addRecord(record, 0, record.length);
            }
            recordStore.closeRecordStore();
        } catch (Exception ex) {
        }
    }
}
