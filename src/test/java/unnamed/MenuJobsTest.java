/*
 * Walks the menus the way a player would, with key codes sent through GameCanvas, and checks their
 * state numbers. Main menu rows are states 1-5, a mode's options rows 11-17, and screens opened
 * from them have states such as 41, 61 and 71. Each test begins with home or openMode, because
 * they all share one running MIDlet and test order is not fixed.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 1-3 and 10-13: loading, the menus, highscore tables, help, credits and sound. */
public class MenuJobsTest {
    @BeforeClass
    public static void startMidlet() {
        start();
    }

    @Test
    public void loadsEverythingAndOpensTheMainMenuByItself() {
        GameScreen g = game();
        // Loading has run all of its steps (17) and moved to the main menu by itself.
        assertEquals(17, getInt(g, "loadStep"));
        assertTrue((Boolean) get(g, "loaded"));
        assertEquals(1, GameCanvas.screen);
        assertTrue(GameCanvas.instance.isShown());
        assertEquals(176, GameCanvas.screenWidth);
        assertEquals(220, GameCanvas.screenHeight);
        assertEquals("Kill all", GameData.textBlocks[0][0]);
        assertEquals(6, GameData.textBlocks[5].length);
        for (int mode = 0; mode < 4; mode++)
            assertEquals(7, GameData.loadHighscoreNames(mode).length);
    }

    @Test
    public void mainMenuMovesAndWrapsWithSoundWhileTheBoardAnimates() {
        home();
        while (MenuScreen.state != 1) press(-1);
        int mark = err.length();
        // Moving up from row 1 wraps to row 5; 56 moves down and wraps back to 1, and -2 followed
        // by 50 lands on 1 again.
        press(-1);
        assertEquals(5, MenuScreen.state);
        press(56);
        assertEquals(1, MenuScreen.state);
        press(-2);
        press(50);
        assertEquals(1, MenuScreen.state);
        frames(2);
        // Each of the four moves queues one menu sound.
        assertEquals(4, sounds(mark, MENU));
        short before = viruses()[1][0];
        frames(10);
        // Virus 1 moves on the menu's board, so the board runs while the menu is shown.
        assertNotEquals(before, viruses()[1][0]);
        press(-2);
        press(53);
        assertEquals(11, MenuScreen.state);
        // Main menu row 2 opens the options of difficulty 2, whose first row is state 11.
        assertEquals(2, getInt(menu(), "difficulty"));
    }

    @Test
    public void optionsScreenHasSevenWrappingRowsAndStepsBack() {
        openMode(1);
        assertEquals(11, MenuScreen.state);
        assertEquals(1, getInt(menu(), "difficulty"));
        for (int i = 0; i < 6; i++) press(-2);
        assertEquals(17, MenuScreen.state);
        press(-2);
        assertEquals(11, MenuScreen.state);
        // -1010 steps back to the main menu row of difficulty 1, which is row 4.
        press(-1010);
        assertEquals(4, MenuScreen.state);
        openMode(3);
        press(-1);
        press(53);
        // Going up from row 11 wraps to the last row, 17, and firing there returns to main menu
        // row 3 for difficulty 3.
        assertEquals("the last row leads back to the mode's main menu row", 3, MenuScreen.state);
    }

    @Test
    public void highscoreTableComesFromTheRecordStore() {
        openMode(4);
        press(-2);
        press(53);
        assertEquals(61, MenuScreen.state);
        assertArrayEquals(GameData.loadHighscoreScores(3), (int[]) get(menu(), "scores"));
        // Kill all's default table lists times that grow row by row, since lower times rank first.
        assertArrayEquals(new int[] {70, 80, 90, 100, 120, 140, 160}, (int[]) get(menu(), "scores"));
        assertEquals("Carlo", GameData.textBlocks[6][0]);
        press(53);
        assertEquals(12, MenuScreen.state);
    }

    @Test
    public void helpShowsTheModesPageAndFireReturns() {
        openMode(3);
        press(-2);
        press(-2);
        press(53);
        assertEquals("screen 4 holds the help of difficulty 3", 41, MenuScreen.state);
        press(-2);
        assertEquals(41, MenuScreen.state);
        // Down does not move within help; 35 returns to row 13.
        press(35);
        assertEquals(13, MenuScreen.state);
    }

    @Test
    public void creditsPagesWrapBothWaysAndFireReturns() {
        openMode(2);
        while (MenuScreen.state != 16) press(-2);
        press(53);
        assertEquals(71, MenuScreen.state);
        MenuScreen m = menu();
        m.creditPage = 0;
        press(-4);
        assertEquals(1, m.creditPage);
        press(50);
        press(52);
        // Starting from page 1, keys 50 and then 52 land on the last page, and 56 goes on from
        // there to page 0, so paging wraps at both ends.
        assertEquals(GameData.credits.length - 1, m.creditPage);
        press(56);
        assertEquals(0, m.creditPage);
        press(42);
        assertEquals(16, MenuScreen.state);
    }

    @Test
    public void soundSwitchesOffAndOnAndVolumeSetsTheGain() {
        openMode(1);
        press(-2);
        press(-2);
        press(-2);
        assertEquals(14, MenuScreen.state);
        // Fire on row 14 switches sound off, and the next two moves play nothing. -4 on the same
        // row switches it back on, as the sound lines after it show.
        press(53);
        int mark = err.length();
        press(-2);
        press(-1);
        frames(2);
        assertEquals("sound is off", 0, sounds(mark, MENU));
        press(-4);
        press(-2);
        assertEquals(15, MenuScreen.state);
        press(53);
        press(-1);
        frames(2);
        // The gain is the volume level times 255 over 9; level 4 gives 1020 / 9 = 113, and level 1
        // later gives 255 / 9 = 28.
        assertTrue(err.substring(mark).contains("sound: 7 bytes, gain " + 4 * 255 / 9));
        press(-2);
        for (int i = 0; i < 4; i++) press(-3);
        frames(2);
        mark = err.length();
        press(-1);
        frames(2);
        // A sound queued at volume 0 is kept, then played at gain 28 once the level goes up to 1.
        assertFalse("at volume 0 the queued sound waits", err.substring(mark).contains("sound:"));
        press(-2);
        press(-4);
        frames(2);
        assertTrue(err.substring(mark).contains("sound: 7 bytes, gain 28"));
        for (int i = 0; i < 8; i++) press(53);
        // Each fire on row 15 raises the level by one up to 9, and the next fire wraps it to 0.
        assertEquals(9, getInt(menu(), "volumeLevel"));
        press(53);
        assertEquals(0, getInt(menu(), "volumeLevel"));
        press(-4);
        press(-4);
        press(-4);
        assertEquals(3, getInt(menu(), "volumeLevel"));
    }
}
