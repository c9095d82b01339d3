/*
 * Walks the game in the emulator as a player would, one feature per test, with the names fixing
 * the order. The tests share one game and its record stores. job01 leaves a settings record with
 * sound on, job08 and job09 read and rewrite the score table, and every job before job10 ends back
 * at the main menu. job10 has to come last because after it no MIDlet is left for Phone to drive.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

/** One test a job, run in order: the last one exits the MIDlet (surefire runs this class after RulesTest). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StackMeTest {

    @Test
    public void job01SoundPromptLeadsThroughSplashAndLoadingToTheMainMenu() throws Exception {
        Phone.mainMenu();
        RecordStore store = RecordStore.openRecordStore("A", false);
        byte[] soundOff = {0, 0, 0, 0, 0, 25, 0, 50, 1}; // the settings record with sound and music off
        // Record 1 of store "A" is the settings record; overwriting it lets the test see the
        // prompt's answer saved back.
        store.setRecord(1, soundOff, 0, soundOff.length);
        store.closeRecordStore();
        StackGame.screenState = Phone.SOUND_PROMPT; // where every start begins
        assertTrue(Phone.screen().contains("Enable sound?"));
        // The left soft key answers the prompt with sound on, as the reads below confirm.
        Phone.press(Phone.SOFT_LEFT);
        for (int state : new int[] {Phone.SPLASH, Phone.SPLASH_SECOND, Phone.LOADING}) {
            Phone.waitForState(state);
            // Zeroing the timer cuts each splash screen and the loading screen short.
            StackGame.stateTimer = 0;
        }
        Phone.waitForState(Phone.MAIN_MENU);
        DataInputStream settings = Phone.records("A").get(0);
        // After the leading int come the sound flag, a byte and then the music flag.
        settings.readInt();
        assertTrue("sound saved on", settings.readBoolean());
        settings.readByte();
        assertTrue("music saved on", settings.readBoolean());
        String menu = Phone.screen();
        for (String entry : new String[] {"new game", "gallery", "instructions", "options", "top scores", "exit"}) {
            assertTrue(entry, menu.contains(entry));
        }
    }

    @Test
    public void job02DroppedBlocksLandInBothColumnsAndThreeAlikeVanish() throws Exception {
        Phone.mainMenu();
        Phone.moveTo(Phone.NEW_GAME);
        Phone.press(Canvas.KEY_NUM5); // the press that chooses does not also pass the popup
        assertTrue(Phone.screen().contains("get ready! press 5"));
        Phone.press(Phone.SELECT);
        Phone.waitForState(Phone.GAME);
        // The crane's starting row puts each new cell under the earlier ones, which is why column
        // 1 reads 2, 1 from the bottom.
        Phone.drop(0, 1);
        Phone.drop(0, 2);
        assertArrayEquals(new int[] {0, 0}, Phone.cells(0));
        assertArrayEquals(new int[] {2, 1}, Phone.cells(1));
        // The third 0 makes a run of three: 3 points and 50 - 3 = 47 blocks left.
        Phone.drop(0, 3);
        assertArrayEquals(new int[0], Phone.cells(0));
        assertArrayEquals(new int[] {3, 2, 1}, Phone.cells(1));
        assertEquals(3, StackGame.score);
        assertEquals(47, StackGame.blocksLeft);
        Phone.quitGame();
    }

    @Test
    public void job03PauseMenuResumesRestartsAndSavesAndQuits() throws Exception {
        Phone.play(new int[0], new int[0]);
        Phone.drop(0, 1);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForState(Phone.PAUSE);
        assertTrue(Phone.screen().contains("save and quit"));
        // Held for several frames so the resuming press has time to drop a pair too; the unchanged
        // column shows it does not.
        Phone.hold(Canvas.KEY_NUM5); // resumes without dropping a pair with the same press
        assertEquals(Phone.GAME, StackGame.screenState);
        assertArrayEquals(new int[] {0}, Phone.cells(0));
        // The right soft key pauses as well.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForState(Phone.PAUSE);
        Phone.choose(Phone.RESTART);
        Phone.waitForState(Phone.LEVEL_START);
        assertArrayEquals(new int[0], Phone.cells(0));
        Phone.quitGame();
        // Save and quit leaves a saved game, which makes the main menu offer continue.
        assertTrue(StackGame.hasSavedGame);
        assertTrue(Phone.screen().contains("continue"));
    }

    @Test
    public void job04ContinueBringsBackTheSavedGame() throws Exception {
        Phone.newGame();
        StackGame.level = 3;
        StackGame.score = 120;
        StackGame.lives = 2;
        Phone.column(0, 1, 2);
        Phone.column(1, 3);
        Phone.quitGame();
        // Wiping the score and column in memory after the save shows that the values checked below
        // come from the saved game.
        StackGame.score = 0;
        Phone.column(0);
        assertEquals(0, StackGame.menuSelection); // the main menu comes back on "continue"
        Phone.press(Phone.SELECT);
        Phone.waitForState(Phone.LEVEL_START);
        assertEquals(3, StackGame.level);
        assertEquals(120, StackGame.score);
        assertEquals(2, StackGame.lives);
        // 7000 - 900 = 6100.
        assertEquals("level 3's speed", 7000 - 3 * 300, StackGame.dropDelay);
        assertArrayEquals(new int[] {1, 2}, Phone.cells(0));
        assertArrayEquals(new int[] {3}, Phone.cells(1));
        Phone.quitGame();
    }

    @Test
    public void job05GalleryIsLockedUntilTheSecondLevelIsWon() throws Exception {
        Phone.mainMenu();
        StackGame.unlockedPictures = 0;
        Phone.choose(Phone.GALLERY_ENTRY);
        Phone.waitForState(Phone.GALLERY);
        assertTrue(Phone.screen().contains("no pictures won yet"));
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForState(Phone.MAIN_MENU);

        Phone.winLevel(1);
        // Winning level 1 unlocks the first picture and stores the count as the settings record's
        // leading int.
        assertEquals(1, StackGame.unlockedPictures);
        assertEquals(1, Phone.records("A").get(0).readInt());
        Phone.press(Phone.SELECT); // the picture alone
        Phone.press(Phone.SELECT);
        Phone.waitForState(Phone.LEVEL_START);
        Phone.quitGame();

        Phone.choose(Phone.GALLERY_ENTRY);
        Phone.waitForState(Phone.GALLERY);
        String gallery = Phone.screen();
        assertTrue(gallery.contains("1/1"));
        assertFalse(gallery.contains("no pictures won yet"));
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForState(Phone.MAIN_MENU);
    }

    @Test
    public void job06InstructionsArePagedWithUpAndDown() throws Exception {
        Phone.mainMenu();
        Phone.choose(Phone.INSTRUCTIONS_ENTRY);
        Phone.waitForState(Phone.INSTRUCTIONS);
        StackGame game = MainMidlet.screen;
        int pages = game.instructionPages;
        assertTrue(pages > 1);
        // Word counts are compared so the paged lines neither lose nor add words of the text in
        // ins.d, wherever the lines break.
        try (InputStream in = StackMeTest.class.getResourceAsStream("/ins.d")) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertEquals(text.split("\\s+").length, String.join(" ", game.instructionLines).trim().split("\\s+").length);
        }
        assertTrue(Phone.screen().contains("1/" + pages));
        for (int page = 1; page < pages; page++) {
            Phone.press(Phone.DOWN);
            assertEquals(page, game.instructionPage);
        }
        // DOWN on the last page stays there.
        Phone.press(Phone.DOWN);
        assertEquals(pages - 1, game.instructionPage);
        assertTrue(Phone.screen().contains(pages + "/" + pages));
        Phone.press(Phone.UP);
        assertEquals(pages - 2, game.instructionPage);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForState(Phone.MAIN_MENU);
    }

    @Test
    public void job07OptionsKeptWithTheRightSoftKeyAndDroppedWithTheLeft() throws Exception {
        Phone.mainMenu();
        boolean vibration = StackGame.vibrationEnabled;
        Phone.choose(Phone.OPTIONS_ENTRY);
        Phone.waitForState(Phone.OPTIONS);
        // Presses down until option 0, the vibration line, is selected, giving up after five
        // presses.
        for (int i = 0; i < 5 && StackGame.optionIndex != 0; i++) {
            Phone.press(Phone.DOWN);
        }
        assertTrue(Phone.screen().contains("vibration"));
        // RIGHT flips vibration, and the right soft key keeps the change and saves it to the
        // settings record.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForState(Phone.MAIN_MENU);
        assertEquals(!vibration, savedVibration());

        Phone.choose(Phone.OPTIONS_ENTRY);
        Phone.waitForState(Phone.OPTIONS);
        Phone.press(Phone.RIGHT);
        assertEquals(vibration, StackGame.vibrationEnabled);
        // The left soft key throws away the second flip: the flag in memory and the saved value
        // still show the first change.
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForState(Phone.MAIN_MENU);
        assertEquals(!vibration, StackGame.vibrationEnabled);
        assertEquals(!vibration, savedVibration());
    }

    private static boolean savedVibration() throws Exception {
        DataInputStream settings = Phone.records("A").get(0);
        // The vibration flag follows the first eight bytes.
        settings.skipBytes(8);
        return settings.readBoolean();
    }

    @Test
    public void job08TopScoresShowsTheFiveBestFirstAndBackReturns() throws Exception {
        StackGame game = Phone.mainMenu();
        Phone.choose(Phone.SCORES);
        // The scores show on the Menu canvas rather than on the game's own screen.
        Phone.waitFor(() -> Phone.current() instanceof Menu, "the scores");
        List<String> lines = List.of(Phone.screen().split("\n"));
        int last = -1;
        for (int i = 0; i < 5; i++) {
            // screen() gives one line per drawn string, so each row's score is the line after its
            // rank and name.
            int row = lines.indexOf((i + 1) + ". " + game.scoreNames.elementAt(i));
            assertTrue("row " + i + " below the one before", row > last);
            assertEquals(game.scoreValues.elementAt(i).toString(), lines.get(row + 1));
            last = row;
        }
        assertEquals("20000", lines.get(lines.indexOf("1. stacker") + 1));
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(() -> Phone.current() == game && StackGame.screenState == Phone.MAIN_MENU, "the main menu");
        // Back leaves the main menu selection on the scores entry.
        assertEquals(Phone.SCORES, StackGame.menuSelection);
    }

    @Test
    public void job09NameEntryForAScoreThatBeatsTheFifth() throws Exception {
        StackGame game = endGameWith(1500);
        Phone.waitFor(() -> Phone.current() instanceof Menu, "the name entry");
        assertTrue(Phone.screen().contains("enter your name"));
        // Two presses of 2 give b and three of 6 give o, since each repeat moves the open letter
        // on.
        for (int key : new int[] {Canvas.KEY_NUM2, Canvas.KEY_NUM2, Canvas.KEY_NUM6, Canvas.KEY_NUM6, Canvas.KEY_NUM6}) {
            Phone.press(key);
        }
        // Each slot's letter is drawn alone, so b and o appear as lines of their own.
        assertTrue(Phone.screen().contains("\nb\no\n"));
        Phone.press(Phone.SOFT_RIGHT);
        List<String> table = List.of(Phone.screen().split("\n"));
        // 1500 beats only the lowest of the five, so it takes rank 5, and the old fifth, stacker
        // with 1000, leaves both the table and the store.
        assertEquals("1500", table.get(table.indexOf("5. bo") + 1));
        List<String> stored = new ArrayList<>();
        for (DataInputStream record : Phone.records("B")) {
            stored.add(record.readUTF() + " " + record.readInt());
        }
        assertEquals(5, stored.size());
        assertTrue(stored.contains("bo 1500"));
        assertFalse(stored.contains("stacker 1000"));
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(() -> Phone.current() == game && StackGame.screenState == Phone.MAIN_MENU, "the main menu");

        // A score of 10 does not beat the fifth, so the game over leads straight back to the main
        // menu with no name entry.
        endGameWith(10);
        Phone.waitFor(() -> StackGame.screenState == Phone.MAIN_MENU, "the main menu");
        assertSame(game, Phone.current());
    }

    /** Plays the last life out with the score given and answers the game over. */
    private static StackGame endGameWith(int score) throws Exception {
        // Eleven alternating cells on the left, so the next pair overfills that column; with one
        // life left, that ends the game at the score set.
        StackGame game = Phone.play(new int[] {0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0}, new int[0]);
        StackGame.score = score;
        StackGame.lives = 1;
        Phone.drop(2, 2);
        Phone.waitForState(Phone.GAME_OVER);
        Phone.press(Phone.SELECT);
        return game;
    }

    @Test
    public void job10ExitDestroysTheMidletAndStopsTheMusic() throws Exception {
        StackGame game = Phone.mainMenu();
        List<String> calls = new ArrayList<>();
        // A proxy Player records the name of each method called on it, returning 0 from methods
        // that return int and null from the rest.
        Player music = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] {Player.class},
                (proxy, method, args) -> {
                    calls.add(method.getName());
                    return method.getReturnType() == int.class ? 0 : null;
                });
        // Set into the game's private bgPlayer field so that exiting acts on the proxy.
        Field player = StackGame.class.getDeclaredField("bgPlayer");
        player.setAccessible(true);
        player.set(game, music);
        Phone.moveTo(Phone.EXIT);
        // The MIDlet is destroyed on this press, so no release is sent.
        Phone.pressLast(Phone.SELECT);
        Phone.waitFor(() -> MainMidlet.instance == null, "the MIDlet destroyed");
        assertTrue(calls.contains("stop") && calls.contains("close"));
        // Exit also clears the field once the player is stopped and closed.
        assertNull(player.get(game));
        assertTrue("the emulator's launcher is back", MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }
}
