import java.awt.Graphics2D;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/** MicroEmulator 2.0.1 run headless in this JVM, with MainMidlet started in it and keys sent as the phone sends them. */
final class Phone {
    /**
     * Raw key codes handed to the display as they are, so they must match the codes the game
     * compares against.
     */
    static final int SOFT_LEFT = -21, SOFT_RIGHT = -22, UP = -1, DOWN = -2, RIGHT = -4, SELECT = -5;
    // StackGame's screens and its empty cell.
    static final int SPLASH = 1, SPLASH_SECOND = 2, MAIN_MENU = 3, GAME = 5, LEVEL_COMPLETE = 6, OPTIONS = 8,
            INSTRUCTIONS = 11, LIFE_LOST = 12, LEVEL_START = 13, GAME_OVER = 15, LOADING = 16, PAUSE = 17, SOUND_PROMPT = 19,
            GALLERY = 20, EMPTY = -1979;
    // Main and pause menu entries.
    static final int NEW_GAME = 1, GALLERY_ENTRY = 2, INSTRUCTIONS_ENTRY = 3, OPTIONS_ENTRY = 4, SCORES = 5, EXIT = 6,
            RESTART = 1, SAVE_AND_QUIT = 3;

    /**
     * Set once and shared by every test in the JVM; all tests drive the same MIDlet instance.
     */
    private static DisplayAccess display;

    /** Starts the emulator and the MIDlet once per JVM; the game is left at its sound prompt. */
    static synchronized StackGame start() throws Exception {
        if (display == null) {
            // The display component ignores repaint requests and has no image, so nothing is
            // shown. Screen text is read through screen() instead.
            EmulatorContext context = new EmulatorContext() {
                final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                final FontManager fonts = new J2SEFontManager();
                final InputMethod input = new J2SEInputMethod();
                final DisplayComponent component = new DisplayComponent() {
                    public void addDisplayRepaintListener(DisplayRepaintListener l) {}
                    public void removeDisplayRepaintListener(DisplayRepaintListener l) {}
                    public MutableImage getDisplayImage() { return null; }
                    public void repaintRequest(int x, int y, int w, int h) {}
                };
                public DisplayComponent getDisplayComponent() { return component; }
                public InputMethod getDeviceInputMethod() { return input; }
                public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
                public FontManager getDeviceFontManager() { return fonts; }
            };
            Common common = new Common(context);
            // Record stores are kept in memory, so each JVM run starts with none.
            List<String> params = new ArrayList<>(List.of("--rms", "memory"));
            common.initDevice(params, new DeviceEntry("Default", null, "org/microemu/device/default/device.xml", true, false));
            common.startMidlet(MainMidlet.class, null);
            display = MIDletBridge.getMIDletAccess(MainMidlet.instance).getDisplayAccess();
            // Start is asynchronous; this waits until the MIDlet has made its canvas current.
            waitFor(() -> MainMidlet.screen != null && display.getCurrent() == MainMidlet.screen, "the game on screen");
        }
        return MainMidlet.screen;
    }

    static Object current() {
        return display.getCurrent();
    }

    /** A key pressed and released, as a menu takes it. */
    static void press(int key) {
        display.keyPressed(key);
        // Released at once. Play reads keys over several frames, so play uses hold() instead.
        display.keyReleased(key);
    }

    /** A key held over a few frames of play, as play takes it. */
    static void hold(int key) throws InterruptedException {
        display.keyPressed(key);
        // 200 ms spans several frames of the game loop.
        Thread.sleep(200);
        display.keyReleased(key);
    }

    /** A key the MIDlet goes away on: its release reaches no one. */
    static void pressLast(int key) {
        // No release is sent, because the MIDlet is destroyed on this key.
        display.keyPressed(key);
    }

    static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
        // Gives up after 15 s, polling every 10 ms.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    /**
     * The game at its main menu: the sound prompt answered (sound off) and the splash screens cut short;
     * after a failed test, the game's own way back from the scores brings it there.
     */
    static StackGame mainMenu() throws Exception {
        StackGame game = start();
        int state = StackGame.screenState;
        if (state == SOUND_PROMPT) {
            press(SOFT_RIGHT);
        } else if (current() != game || state != MAIN_MENU && state != SPLASH && state != SPLASH_SECOND && state != LOADING) {
            game.backToMenu();
        }
        waitFor(() -> {
            // Zeroing the timer on every poll cuts the splash and loading screens short.
            StackGame.stateTimer = 0;
            return StackGame.screenState == MAIN_MENU;
        }, "the main menu");
        return game;
    }

    /** Moves down a menu to the entry. */
    static void moveTo(int entry) {
        // At most 8 presses, so an entry that is never reached does not loop forever.
        for (int i = 0; i < 8 && StackGame.menuSelection != entry; i++) {
            press(DOWN);
        }
    }

    static void choose(int entry) {
        moveTo(entry);
        press(SELECT);
    }

    static void waitForState(int state) throws InterruptedException {
        waitFor(() -> StackGame.screenState == state, "screen " + state);
    }

    /** A new game, left at its level-start popup. */
    static StackGame newGame() throws Exception {
        StackGame game = mainMenu();
        choose(NEW_GAME);
        waitForState(LEVEL_START);
        return game;
    }

    /** A new game with the columns given, in play. */
    static StackGame play(int[] left, int[] right) throws Exception {
        StackGame game = newGame();
        column(0, left);
        column(1, right);
        press(SELECT);
        waitForState(GAME);
        return game;
    }

    /** Plays a level out from the level given: its last three blocks vanish. */
    static void winLevel(int level) throws Exception {
        play(new int[] {0, 0}, new int[0]);
        StackGame.level = level;
        StackGame.blocksLeft = 3;
        drop(0, 1);
        waitForState(LEVEL_COMPLETE);
    }

    /** From the level start or play, through the pause menu's save and quit to the main menu. */
    static void quitGame() throws InterruptedException {
        if (StackGame.screenState == LEVEL_START) {
            press(SELECT);
            waitForState(GAME);
        }
        press(SOFT_LEFT);
        waitForState(PAUSE);
        choose(SAVE_AND_QUIT);
        waitForState(MAIN_MENU);
    }

    /** Sets a column from the bottom up. */
    static void column(int side, int... cells) {
        int[] column = StackGame.fieldCellIds[side];
        // Cleared to EMPTY first, so cells left over from an earlier, longer column do not remain.
        Arrays.fill(column, EMPTY);
        System.arraycopy(cells, 0, column, 0, cells.length);
    }

    /** A column's cells from the bottom up. */
    static int[] cells(int side) {
        return Arrays.stream(StackGame.fieldCellIds[side]).filter(c -> c != EMPTY).toArray();
    }

    /** Hangs the pair on the crane (none given: the pair already there), drops it with 5 and waits for the columns to settle. */
    static void drop(int... pair) throws InterruptedException {
        if (pair.length == 2) {
            StackGame.nextCells[0] = pair[0];
            StackGame.nextCells[1] = pair[1];
        }
        // 5 is held until the drop animation starts, so the frame loop is sure to see it.
        display.keyPressed(Canvas.KEY_NUM5);
        waitFor(() -> StackGame.dropAnimTimer > 0, "the drop");
        display.keyReleased(Canvas.KEY_NUM5);
        // Also ends when play leaves the GAME screen, for example after a lost life or a completed
        // level.
        waitFor(() -> StackGame.screenState != GAME || StackGame.dropAnimTimer <= 0 && StackGame.fieldSettled, "the columns to settle");
    }

    /** The texts the current screen draws, one a line (a character drawn alone has its own line). */
    static String screen() {
        J2SEMutableImage image = new J2SEMutableImage(176, 220);
        StringBuilder text = new StringBuilder();
        J2SEDisplayGraphics g = new J2SEDisplayGraphics((Graphics2D) image.getImage().getGraphics(), image) {
            public void drawString(String s, int x, int y, int anchor) {
                text.append(s).append('\n');
                super.drawString(s, x, y, anchor);
            }
        };
        g.setClip(0, 0, 176, 220);
        display.paint(g);
        return text.toString();
    }

    /** A record store's records, in the order it enumerates them. */
    static List<DataInputStream> records(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        List<DataInputStream> records = new ArrayList<>();
        // The order is whatever the store enumerates; callers rely on it for record "B".
        RecordEnumeration e = store.enumerateRecords(null, null, false);
        while (e.hasNextElement()) {
            records.add(new DataInputStream(new ByteArrayInputStream(e.nextRecord())));
        }
        store.closeRecordStore();
        return records;
    }
}
