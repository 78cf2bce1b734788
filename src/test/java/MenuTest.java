/*
 * Checks the main menu and its submenus through key taps on the held canvas. It covers cursor
 * wrap, selecting and going back, the level list for each difficulty, options saved to the
 * lotr-conf record store, clearing best scores behind a question, and the info and help screens.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class MenuTest {
    @Test
    public void cursorWrapsFireOrLeftSoftKeySelectsRightSoftKeyGoesBack() throws Exception {
        // The main menu has six items, so UP from 0 wraps to 5 and DOWN from 5 back to 0. The left
        // soft key selects like FIRE. Going back with the right soft key restores menu 0 with the
        // cursor on the item that opened the submenu, first 1 and then 2.
        LotrCanvas c = Phone.menu();
        Phone.tap(Phone.UP);
        assertEquals(5, c.cursor);
        Phone.tap(Phone.DOWN);
        assertEquals(0, c.cursor);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.FIRE);
        assertEquals(1, c.menuId);
        Phone.frames(1);
        Phone.tap(Phone.RIGHT_SOFT);
        assertEquals(0, c.menuId);
        assertEquals(1, c.cursor);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.LEFT_SOFT);
        assertEquals(3, c.menuId);
        Phone.frames(1);
        Phone.tap(Phone.RIGHT_SOFT);
        assertEquals(0, c.menuId);
        assertEquals(2, c.cursor);
        assertEquals(LotrCanvas.MAIN_MENU, LotrCanvas.state);
    }

    /**
     * The list has one entry more than the chosen difficulty's progress: expert 0 gives 1, normal
     * 2 gives 3. The cursor starts on the last entry. Choosing it loads level index 2, the left
     * soft key skips the intro, and two frames later play runs.
     */
    @Test
    public void continueListsTheLevelsUnlockedForTheDifficultyAndStartsTheChosenOne() throws Exception {
        LotrCanvas c = Phone.menu();
        LotrCanvas.normalProgress = 2;
        LotrCanvas.expertProgress = 0;
        LotrCanvas.difficulty = LotrCanvas.MODE_EXPERT;
        c.cursor = 1;
        Phone.tap(Phone.FIRE);
        assertEquals(1, c.itemCount);
        Phone.tap(Phone.RIGHT_SOFT);
        LotrCanvas.difficulty = LotrCanvas.MODE_NORMAL;
        Phone.tap(Phone.FIRE);
        assertEquals(3, c.itemCount);
        assertEquals(2, c.cursor);
        Phone.frames(1);
        Phone.tap(Phone.FIRE);
        assertEquals(LotrCanvas.LEVEL_LOAD_SCREEN, LotrCanvas.state);
        assertEquals(2, LotrCanvas.levelIndex);
        Phone.tap(Phone.LEFT_SOFT);
        Phone.frames(2);
        assertEquals(LotrCanvas.GAME_UPDATE, LotrCanvas.state);
        assertEquals(167, LotrCanvas.level.player.y);
    }

    /**
     * Menu 3 is the options list; the three FIRE taps change difficulty, sound and vibration, and
     * its text ids are rebuilt. After the statics are reset, loadConfig brings back expert with
     * both sounds off, and the store holds a single record.
     */
    @Test
    public void optionsAreSavedAndReadBackAtTheNextStart() throws Exception {
        LotrCanvas c = Phone.menu();
        c.cursor = 2;
        Phone.tap(Phone.FIRE);
        assertEquals(3, c.menuId);
        Phone.tap(Phone.UP);
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.FIRE);
        Phone.frames(1);
        assertArrayEquals(new int[] { 10, 12, 14, 20 }, c.menuItems[3]);
        LotrCanvas.difficulty = LotrCanvas.MODE_NORMAL;
        LotrCanvas.soundOn = true;
        LotrCanvas.vibrationOn = true;
        LotrCanvas.loadConfig();
        assertEquals(LotrCanvas.MODE_EXPERT, LotrCanvas.difficulty);
        assertFalse(LotrCanvas.soundOn);
        assertFalse(LotrCanvas.vibrationOn);
        RecordStore store = RecordStore.openRecordStore("lotr-conf", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
    }

    /**
     * Six scores are saved first so there is something to clear. Answering no with the right soft
     * key returns to MAIN_MENU with the scores kept. The next two FIRE taps reach the question
     * again and answer yes, after which the stored scores all read back as zero.
     */
    @Test
    public void clearRecordsAsksAndYesSetsEveryBestScoreToZeroAndSaves() throws Exception {
        LotrCanvas c = Phone.menu();
        LotrCanvas.bestScores = new int[] { 9000, 8000, 7000, 6000, 5000, 4000 };
        LotrCanvas.saveConfig();
        c.cursor = 2;
        Phone.tap(Phone.FIRE);
        c.cursor = 3;
        Phone.tap(Phone.FIRE);
        assertEquals(LotrCanvas.CONFIRM_SCREEN, LotrCanvas.state);
        Phone.frames(1);
        Phone.tap(Phone.RIGHT_SOFT);
        assertEquals(LotrCanvas.MAIN_MENU, LotrCanvas.state);
        assertEquals(9000, LotrCanvas.bestScores[0]);
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.FIRE);
        assertEquals(LotrCanvas.MAIN_MENU, LotrCanvas.state);
        LotrCanvas.bestScores = new int[] { 1, 1, 1, 1, 1, 1 };
        LotrCanvas.loadConfig();
        assertArrayEquals(new int[6], LotrCanvas.bestScores);
    }

    /**
     * Item 4 opens state 3. DOWN moves scrollPos from 0 to 72, and UP moves it from 72 back to 0.
     */
    @Test
    public void infoScrollsWithTwoAndEightAndTheRightSoftKeyLeavesIt() throws Exception {
        LotrCanvas c = Phone.menu();
        c.cursor = 4;
        Phone.tap(Phone.FIRE);
        assertEquals(3, LotrCanvas.state);
        Phone.frames(1);
        Phone.tap(Phone.DOWN);
        assertEquals(72, c.scrollPos);
        Phone.frames(1);
        Phone.tap(Phone.UP);
        assertEquals(0, c.scrollPos);
        Phone.tap(Phone.RIGHT_SOFT);
        assertEquals(LotrCanvas.MAIN_MENU, LotrCanvas.state);
        assertEquals(0, c.menuId);
    }

    /**
     * Help opened from the main menu returns to menu 0, where the same screen opened from the
     * in-game menu returns to play.
     */
    @Test
    public void helpFromTheMainMenuGoesBackToTheMenu() throws Exception {
        LotrCanvas c = Phone.menu();
        c.cursor = 3;
        Phone.tap(Phone.FIRE);
        assertEquals(LotrCanvas.HELP_SCREEN, LotrCanvas.state);
        Phone.frames(1);
        Phone.tap(Phone.RIGHT_SOFT);
        assertEquals(LotrCanvas.MAIN_MENU, LotrCanvas.state);
        assertEquals(0, c.menuId);
    }
}
