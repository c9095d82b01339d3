/*
 * Each test drives a real game in the emulator through Phone, setting the columns, the crane row
 * and the hanging pair directly in StackGame's static fields. It then drops the pair and checks
 * the columns, score and counters that result. Tests that start play end with quitGame, so the
 * next test's mainMenu finds the game at its main menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The rules that play rests on, each through a game started from the main menu. */
public class RulesTest {
    /**
     * Cell ids of the wild block and the bomb, hung on the crane like any colour.
     */
    private static final int WILD = 9, BOMB = 10;

    @Test
    public void wildBlockCompletesARunButDoesNotJoinTwoColours() throws Exception {
        Phone.play(new int[] {0, 0}, new int[] {1, 2});
        StackGame.craneRow = 1; // between the two cells of each column
        // In column 0 the wild block sits between two cells of colour 0 and completes a run of
        // three worth 3 points; in column 1 it sits between colours 1 and 2 and stays.
        Phone.drop(WILD, WILD);
        assertArrayEquals(new int[0], Phone.cells(0));
        assertArrayEquals(new int[] {1, WILD, 2}, Phone.cells(1));
        assertEquals(3, StackGame.score);
        Phone.column(0, 0, 0);
        StackGame.craneRow = 2; // on top of them
        // Placed on top this time, it again completes column 0's run, bringing the score to 3 + 3.
        Phone.drop(WILD, 3);
        assertArrayEquals(new int[0], Phone.cells(0));
        assertEquals(6, StackGame.score);
        Phone.quitGame();
    }

    @Test
    public void bombClearsTwoCellsAboveAndBelowIt() throws Exception {
        Phone.play(new int[] {0, 1, 2, 3, 0, 1, 2}, new int[0]);
        StackGame.craneRow = 3;
        // The bomb lands between 2 and 3 and takes 1 and 2 below it and 3 and 0 above it. That is
        // five cells with itself, so 0, 1, 2 remain, the score is 5, and a level's 50 blocks drop
        // to 45.
        Phone.drop(BOMB, 3);
        assertArrayEquals(new int[] {0, 1, 2}, Phone.cells(0));
        assertArrayEquals(new int[] {3}, Phone.cells(1));
        assertEquals(5, StackGame.score);
        assertEquals(45, StackGame.blocksLeft);
        Phone.quitGame();
    }

    @Test
    public void longerRunsAndChainsMultiplyThePoints() throws Exception {
        Phone.play(new int[] {0, 0, 0}, new int[0]);
        // Points are cells times multiplier: 4 * 2 here, 5 * 3 next, then 3 for the first run of
        // the last drop and 3 * 4 for its second.
        Phone.drop(0, 1);
        assertEquals("a run of four counts twice", 8, StackGame.score);
        Phone.column(0, 2, 2, 2, 2);
        Phone.column(1);
        Phone.drop(2, 1);
        assertEquals("a run of five counts three times", 8 + 15, StackGame.score);
        Phone.column(0, 0, 0);
        Phone.column(1, 1, 1);
        Phone.drop(0, 1);
        assertEquals("the second run of one drop counts four times", 8 + 15 + 3 + 12, StackGame.score);
        Phone.quitGame();
    }

    @Test
    public void runningOutOfTimeDropsThePair() throws Exception {
        Phone.play(new int[0], new int[0]);
        StackGame.nextCells[0] = 0;
        StackGame.nextCells[1] = 1;
        // A nearly spent timer makes the game drop the pair by itself; the last check shows the
        // timer wound back to near the full dropDelay.
        StackGame.dropTimer = 80;
        Phone.waitFor(() -> Phone.cells(0).length == 1, "the forced drop");
        assertArrayEquals(new int[] {0}, Phone.cells(0));
        assertArrayEquals(new int[] {1}, Phone.cells(1));
        assertTrue(StackGame.dropTimer > StackGame.dropDelay - 1000);
        Phone.quitGame();
    }

    @Test
    public void fullColumnCostsALifeAndTheLastLifeEndsTheGame() throws Exception {
        int[] eleven = {0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0};
        Phone.play(eleven, new int[0]);
        // Eleven alternating cells hold no run, so the pair's cell on top overfills column 0 and
        // costs a life.
        Phone.drop(2, 2);
        Phone.waitForState(Phone.LIFE_LOST);
        assertEquals(2, StackGame.lives);
        assertTrue(Phone.screen().contains("you lost a life"));
        Phone.press(Phone.SELECT);
        Phone.waitForState(Phone.GAME);
        assertArrayEquals(new int[0], Phone.cells(0));

        StackGame.lives = 1;
        Phone.column(0, eleven);
        Phone.drop(2, 2);
        Phone.waitForState(Phone.GAME_OVER);
        assertEquals(0, StackGame.lives);
        assertTrue(Phone.screen().contains("game over"));
        Phone.press(Phone.SELECT);
        Phone.waitForState(Phone.MAIN_MENU);
    }

    @Test
    public void clearingTheLevelGivesTheNextOneMoreSpeedAndColours() throws Exception {
        Phone.winLevel(4);
        assertTrue(Phone.screen().contains("level complete"));
        Phone.press(Phone.SELECT);
        Phone.waitForState(Phone.LEVEL_START);
        assertEquals(5, StackGame.level);
        // The delay shrinks by 300 per level, to 5500 at level 5.
        assertEquals(7000 - 5 * 300, StackGame.dropDelay);
        assertEquals(50, StackGame.blocksLeft);

        Phone.press(Phone.SELECT);
        Phone.waitForState(Phone.GAME);
        boolean[] seen = new boolean[11];
        // Emptying both columns before each drop keeps anything from piling up; each new pair on
        // the crane is recorded, for up to 60 drops or until colour 4 turns up.
        for (int drops = 0; drops < 60 && !seen[4]; drops++) {
            Phone.column(0);
            Phone.column(1);
            Phone.drop();
            seen[StackGame.nextCells[0]] = seen[StackGame.nextCells[1]] = true;
        }
        assertTrue("a fifth colour from level 5", seen[4]);
        assertEquals("no sixth colour yet", "[false, false, false, false]", Arrays.toString(Arrays.copyOfRange(seen, 5, 9)));
        Phone.quitGame();
    }

    @Test
    public void settingsRecordReadsBackAfterItIsFirstWritten() throws Exception {
        Phone.mainMenu();
        // With no settings store, the first options visit writes a fresh record from the values in
        // memory.
        RecordStore.deleteRecordStore("A");
        StackGame.unlockedPictures = 2;
        for (int load = 0; load < 2; load++) { // the first writes the record, the second reads it back
            Phone.choose(Phone.OPTIONS_ENTRY);
            Phone.waitForState(Phone.OPTIONS);
            Phone.press(Phone.SOFT_LEFT);
            Phone.waitForState(Phone.MAIN_MENU);
        }
        // These come from the second visit, which loads the record the first one wrote.
        assertEquals(2, StackGame.unlockedPictures);
        assertEquals(25, StackGame.sfxVolume);
        assertEquals(50, StackGame.musicVolume);
    }
}
