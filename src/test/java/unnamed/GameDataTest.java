/*
 * Checks GameData and SoundPlayer rules directly, without playing: multi-tap text entry through
 * handleKey, name capitalizing and time formatting, highscore record stores, a missing sound file,
 * and binary frame tables. Emulator.start runs the MIDlet at most once per JVM, so GameData's
 * static state is shared with every other test in that JVM.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on: multi-tap name entry, names and times, highscore storage, frame tables. */
public class GameDataTest {
    @BeforeClass
    public static void startMidlet() {
        start();
    }

    /**
     * Every key passed here must leave entry open; handleKey returns true only for a key that
     * finishes it, as -10 and -6 show below.
     */
    private static void type(int... keys) {
        for (int key : keys) assertFalse(GameData.handleKey(key));
    }

    @Test
    public void multiTapCyclesCommitsErasesAndFinishes() {
        GameData.startInput(8);
        // Key 50 cycles through five entries: five presses give ä and a sixth wraps back to a. A
        // different key, 51, commits the pending a and starts d.
        type(50, 50, 50, 50, 50);
        assertEquals("\u00e4", GameData.getTypedText());
        type(50);
        assertEquals("a key's letters wrap", "a", GameData.getTypedText());
        type(51);
        assertEquals("another key commits", "ad", GameData.getTypedText());
        type(-7);
        assertEquals("erase drops the pending letter", "a", GameData.getTypedText());
        type(-1009);
        assertEquals("erase removes a committed letter", "", GameData.getTypedText());
        // After -1, key 52 starts a pending g; with no key for over a second it commits by itself.
        type(-1, 52);
        sleep(1200);
        assertTrue("a pause of 1 s commits", GameData.isLetterCommitted());
        type(52);
        assertEquals("gg", GameData.getTypedText());
        // Twelve alternating presses would add twelve letters, but input was started with a limit
        // of 8, so only pwpwpw fit after gg.
        for (int i = 0; i < 12; i++) type(i % 2 == 0 ? 55 : 57);
        assertEquals(8, GameData.getTypedText().length());
        assertTrue(GameData.handleKey(-10));
        assertFalse(GameData.isActive());
        assertEquals("ggpwpwpw", GameData.getTypedText());
        GameData.startInput(8);
        type(56);
        assertTrue(GameData.handleKey(-6));
        assertEquals("a finish key keeps the pending letter", "t", GameData.getTypedText());
        GameData.clearTyped();
    }

    @Test
    public void namesAreCapitalizedAndTimesFormatted() {
        assertEquals("IVO", GameData.capitalizeName("ivo"));
        assertEquals("", GameData.capitalizeName(""));
        assertEquals("Big.Red Dog", GameData.capitalizeName("big.red dog"));
        assertEquals("02:05", GameData.formatTime(125));
        assertEquals("00:00", GameData.formatTime(0));
        assertEquals("100:00", GameData.formatTime(6000));
    }

    @Test
    public void highscoresRoundTripAndDefaultsOnlyFillAMissingStore() throws Exception {
        // Mode 0 keeps its table in the stores shoot and shooth; with both gone,
        // initHighscoreTable writes the defaults.
        RecordStore.deleteRecordStore("shooth");
        RecordStore.deleteRecordStore("shoot");
        assertTrue(GameData.initHighscoreTable(0));
        assertEquals("Ivo", GameData.loadHighscoreNames(0)[0]);
        assertArrayEquals(new int[] {3000, 2500, 2000, 1500, 1000, 750, 500}, GameData.loadHighscoreScores(0));

        // The names include a dot, a space and a non-ASCII letter, and the scores include 65535
        // and 0, so the round trip covers those values.
        String[] names = {"Ann", "Bob.Dee", "C", "Dora", "Ed", "Fl\u00f6", "Gil Hal"};
        int[] scores = {65535, 900, 800, 700, 600, 500, 0};
        assertTrue(GameData.saveHighscore("shoot", names, scores));
        assertTrue(GameData.initHighscoreTable(0));
        assertArrayEquals(names, GameData.loadHighscoreNames(0));
        assertArrayEquals(scores, GameData.loadHighscoreScores(0));
    }

    @Test
    public void aMissingSoundIsReportedAndSkipped() {
        int mark = err.length();
        // The second path names no resource; construction reports it on System.err and carries on,
        // and queuing and playing that slot must not throw.
        SoundPlayer player = new SoundPlayer(new String[] {"/shoot.mid", "/none.mid", "/energy.mid", "/menu.mid"});
        assertTrue(err.substring(mark).contains("/none.mid could not be opened"));
        SoundPlayer.queueSound(1);
        player.playQueued();
    }

    @Test
    public void frameTablesReadAsLittleEndianRowsOfSix() {
        short[][] shoot = GameData.readShortTable("/shoot.bin");
        assertEquals(7, shoot.length);
        assertArrayEquals(new short[] {0, 0, 0, 0, 60, 60}, shoot[0]);
        short[][] explosion = GameData.readShortTable("/explosion0.bin");
        assertEquals(8, explosion.length);
        assertArrayEquals(new short[] {4, -6, 0, 0, 64, 64}, explosion[7]);
    }
}
