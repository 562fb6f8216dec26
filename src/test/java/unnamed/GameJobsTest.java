/*
 * Plays each of the four modes through the emulator, reaching into GameScreen and MenuScreen
 * fields by reflection to shorten timers, place viruses and read scores. Each test starts from
 * wherever the previous one left the shared MIDlet, so play goes home first, and tests that end a
 * game call leaveGameOver to return to the table. A virus is a short row: v[0] and v[1] are
 * positions times 32, v[2] its type, v[5] its state and v[12] the points it shows.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 4-9: the four game modes, playing, game over and the highscore entry. */
public class GameJobsTest {
    /**
     * Points per virus type, indexed by v[2].
     */
    private static final int[] POINTS = {50, 75, 45, 25, 55, 60};

    @BeforeClass
    public static void startMidlet() {
        start();
    }

    @Test
    public void shootModeBonusVirusHomesInAndBoostsKills() {
        GameScreen g = play(1);
        // The world is five screens wide, rounded down to whole 32-pixel tiles: 5 * 176 = 880, 880
        // / 32 = 27, 27 * 32 = 864.
        assertEquals(5 * 176 / 32 * 32, getInt(g, "worldWidth"));
        waitFor(() -> getInt(g, "timer") >= 1, 2500);
        set(g, "timer", 10);
        // With the timer pushed to 10, virus 0 comes out as the bonus virus, which sets
        // scoreBonus.
        waitFor(() -> viruses()[0][5] == 0, 2500);
        assertTrue((Boolean) get(g, "scoreBonus"));
        short[] bonus = viruses()[0];
        aim(1);
        bonus[3] = 0;
        // The crosshair's x in the same fixed point as v[0]: (100 + 176 / 2 - 25) << 5 = 163 * 32
        // = 5216.
        int player = (100 + GameCanvas.screenWidth / 2 - 25) << 5;
        int far = Math.abs(bonus[0] - player);
        press(53);
        frames(3);
        assertTrue("the bonus virus homes in", Math.abs(bonus[0] - player) < far);
        short[] v = viruses()[1];
        waitFor(() -> v[5] != 0, 3000);
        // While the bonus is out, a kill shows its type's points plus 50.
        assertEquals("a kill while the bonus is out", POINTS[v[2]] + 10 * 5, v[12]);
        ready();
        aim(0);
        int score = getInt(g, "score");
        press(53);
        waitFor(() -> bonus[5] != 0, 3000);
        // Killing the bonus virus adds only its base 50 and clears scoreBonus without ending the
        // game.
        assertEquals(score + POINTS[0], getInt(g, "score"));
        assertFalse((Boolean) get(g, "scoreBonus"));
        assertFalse((Boolean) get(g, "gameOver"));
    }

    @Test
    public void shootModeEndsTwoSecondsAfterTheBonusVirusRunsOut() {
        GameScreen g = play(1);
        set(g, "timer", 10);
        waitFor(() -> (Boolean) get(g, "gameOver"), 10000);
        press(-6);
        // Fire and soft keys are ignored once gameOver is set, so the screen stays on the game.
        assertEquals("keys are ignored after game over", 0, GameCanvas.screen);
        // the game ends on the third or fourth whole second after game over
        waitFor(() -> GameCanvas.screen == 1, 8000);
        assertFalse(g.isRunning());
        leaveGameOver();
    }

    @Test
    public void twoMinutesCountsDownWarnsAndEndsAtZero() {
        GameScreen g = play(2);
        // Two minutes counts down from 120; at 10 seconds left one sound of the energy sound's
        // length plays as a warning.
        waitFor(() -> getInt(g, "timer") == 119, 2500);
        int mark = err.length();
        set(g, "timer", 11);
        waitFor(() -> getInt(g, "timer") == 10, 2500);
        frames(2);
        assertEquals(1, sounds(mark, ENERGY));
        set(g, "timer", 1);
        waitFor(() -> GameCanvas.screen == 1, 4000);
        waitFor(() -> MenuScreen.state == 102, 1000);
        // A score of 0 places nowhere, so the menu goes to state 102 rather than 101.
        assertEquals("a score that beats nothing", 0, g.getScoreValue());
        leaveGameOver();
    }

    @Test
    public void everyModeSpendsOneOfTwentyShotsAndEndsWhenTheLastMisses() {
        GameScreen g = play(3);
        assertEquals(20, getInt(g, "remaining"));
        aim(1);
        press(53);
        assertEquals(19, getInt(g, "remaining"));
        short[] v = viruses()[1];
        waitFor(() -> v[5] == 2, 4000);
        assertTrue(getInt(g, "score") > 0);
        clearView();
        ready();
        set(g, "energy", 128);
        // Two fires before a paint spend only one shot: remaining drops once to 18, and energy
        // stays at least 128 - 32 = 96.
        g.handleKey(53);
        g.handleKey(53);
        assertEquals("a second fire before the next paint fires nothing", 18, getInt(g, "remaining"));
        assertTrue(getInt(g, "energy") >= 96);
        set(g, "remaining", 1);
        clearView();
        ready();
        press(53);
        assertEquals(0, getInt(g, "remaining"));
        // The last shot leaves the game on screen until its miss is settled; only then does the
        // menu come back.
        assertEquals(0, GameCanvas.screen);
        waitFor(() -> GameCanvas.screen == 1, 4000);
        leaveGameOver();
    }

    @Test
    public void killAllKeepsKilledVirusesGoneAndRanksLowerTimesFirst() {
        GameScreen g = play(4);
        assertEquals(20, getInt(g, "remaining"));
        waitFor(() -> getInt(g, "timer") >= 1, 2500);
        aim(1);
        press(53);
        waitFor(() -> getInt(g, "remaining") == 19, 3000);
        short[][] viruses = viruses();
        // In Kill all a hit virus reaches state 3 and is still 3 ten frames later; in the other
        // modes it goes back to 0.
        waitFor(() -> viruses[1][5] == 3, 8000);
        frames(10);
        assertEquals(3, viruses[1][5]);
        for (int i = 3; i < viruses.length; i++) viruses[i][5] = 3;
        ready();
        aim(2);
        set(g, "timer", 95);
        press(53);
        waitFor(() -> GameCanvas.screen == 1, 4000);
        waitFor(() -> MenuScreen.state == 101, 1000);
        assertEquals(3, getInt(menu(), "newEntryIndex"));
        int[] scores = (int[]) get(menu(), "scores");
        assertTrue(scores[3] >= 95 && scores[3] < 100);
        assertEquals(100, scores[4]);
        leaveGameOver();
    }

    @Test
    public void playingScrollsWrapsFiresAndPauses() {
        GameScreen g = play(2);
        aim(1);
        // Key 51 moves the view right and up: cameraX grows and cameraY shrinks.
        hold(51, 500);
        frames(15);
        assertTrue(getInt(g, "cameraX") > 100);
        assertTrue(getInt(g, "cameraY") < 100);
        int width = getInt(g, "worldWidth");
        set(g, "cameraX", width - 2);
        hold(-4, 300);
        frames(15);
        assertTrue("the world wraps", getInt(g, "cameraX") < width / 2);

        aim(1);
        short[] v = viruses()[1];
        int mark = err.length();
        press(53);
        // The bound 128 - 32 + 4 means that, starting from at most 128, the shot cost 32 and fewer
        // than 4 units came back since.
        assertTrue(getInt(g, "energy") < 128 - 32 + 4);
        // State 1 credits the score, state 2 shows the points in v[12], and the virus then comes
        // back as 0.
        waitFor(() -> v[5] == 1, 3000);
        assertEquals(POINTS[v[2]], getInt(g, "score"));
        frames(2);
        assertEquals(1, sounds(mark, SHOOT));
        assertEquals(1, sounds(mark, EXPLODE));
        waitFor(() -> v[5] == 2, 3000);
        assertEquals(POINTS[v[2]], v[12]);
        waitFor(() -> v[5] == 0, 6000);

        ready();
        set(g, "energy", 10);
        mark = err.length();
        press(53);
        frames(2);
        // With energy below 32, fire plays the energy sound and fires nothing.
        assertEquals(1, sounds(mark, ENERGY));
        assertEquals(0, sounds(mark, SHOOT));

        // The right soft key pauses into the mode's options row 11 and keeps the game running;
        // fire there resumes with the score unchanged.
        press(-7);
        assertEquals(1, GameCanvas.screen);
        assertEquals(11, MenuScreen.state);
        assertTrue(g.isRunning());
        int score = getInt(g, "score");
        press(53);
        assertEquals(0, GameCanvas.screen);
        assertEquals(score, getInt(g, "score"));
        home();
        assertFalse(g.isRunning());
    }

    @Test
    public void newHighscoreTakesATypedNameAndIsSaved() {
        GameScreen g = play(2);
        set(g, "score", 3000);
        set(g, "timer", 0);
        waitFor(() -> MenuScreen.state == 101, 3000);
        // Keys are ignored while the game over display runs; after a second, fire opens name entry
        // (state 62).
        press(53);
        assertEquals("keys wait for the game over display", 101, MenuScreen.state);
        pressAfterOneSecond(53);
        assertEquals(62, MenuScreen.state);
        assertTrue(GameData.isActive());
        // Two presses of 50 give b and three of 54 give o; -6 finishes and keeps the pending o,
        // and the name is stored as BO.
        for (int key : new int[] {50, 50, 54, 54, 54}) press(key);
        press(-6);
        waitFor(() -> MenuScreen.state == 65, 2000);
        assertEquals("BO", GameData.loadHighscoreNames(1)[0]);
        assertEquals(3000, GameData.loadHighscoreScores(1)[0]);
        assertEquals(2500, GameData.loadHighscoreScores(1)[1]);
    }

    @Test
    public void aModeWhoseTableIsLostStillEndsItsGameAndShowsNoRows() throws Exception {
        // Mode 1 keeps its table in 2 minutes and 2 minutesh. With one store gone, a 3000 score
        // reaches state 102 instead of an entry, and painting the table must not throw.
        RecordStore.deleteRecordStore("2 minutesh");
        GameScreen g = play(2);
        set(g, "score", 3000);
        set(g, "timer", 0);
        waitFor(() -> MenuScreen.state == 102, 3000);
        leaveGameOver();
        menu().paint(Image.createImage(176, 220).getGraphics());
        RecordStore.deleteRecordStore("2 minutesh");
        RecordStore.deleteRecordStore("2 minutes");
        assertTrue(GameData.initHighscoreTable(1));
    }

    @Test
    public void tiedScoreRanksBelowAndAnEmptyNameKeepsTheStoredTable() {
        int[] stored = GameData.loadHighscoreScores(1);
        GameScreen g = play(2);
        set(g, "score", stored[2]);
        set(g, "timer", 0);
        waitFor(() -> MenuScreen.state == 101, 3000);
        // A tie goes in below the stored score, at index 3. With no name typed, the stored table
        // and the menu's scores stay as they were.
        assertEquals(3, getInt(menu(), "newEntryIndex"));
        int[] scores = (int[]) get(menu(), "scores");
        assertEquals(stored[2], scores[2]);
        assertEquals(stored[2], scores[3]);
        assertEquals(stored[3], scores[4]);
        leaveGameOver();
        assertArrayEquals(stored, GameData.loadHighscoreScores(1));
        assertArrayEquals(stored, (int[]) get(menu(), "scores"));
    }
}
