/*
 * Follows a game from the menu through a level: the intro scroll and its skip, dying on each
 * difficulty, the in-game menu with its paused time, and finishing levels with saved scores and
 * progress. Helpers build level one with its gate opened past the checkpoint, kill the player and
 * wait out the respawn, or drop the player on the exit. Each test drives the canvas through Phone,
 * stepping the frames itself while the game loop is held.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class LevelFlowTest {
    @Test
    public void newGameScrollsTheIntroThenShowsCargandoAndPlaysLevelOne() throws Exception {
        LotrCanvas c = Phone.menu();
        Phone.tap(Phone.FIRE);
        assertEquals(LotrCanvas.LEVEL_LOAD_SCREEN, LotrCanvas.state);
        assertEquals(0, LotrCanvas.levelIndex);
        Phone.frames(1);
        // One frame after the load screen opens, the intro text sits at scrollPos -111.
        assertEquals(-111, c.scrollPos);
        // A frame drawn with DOWN held moves scrollPos from -111 to -108, and one with UP held
        // moves it from -108 to -110, so each key is pressed before the frame and released after
        // it.
        c.keyPressed(Phone.DOWN);
        Phone.frames(1);
        c.keyReleased(Phone.DOWN);
        assertEquals(-108, c.scrollPos);
        c.keyPressed(Phone.UP);
        Phone.frames(1);
        c.keyReleased(Phone.UP);
        assertEquals(-110, c.scrollPos);
        Phone.tap(Phone.DOWN);
        // The intro ends by itself once scrolled far enough; the 1000-frame bound only keeps a
        // stuck scroll from hanging the test.
        for (int i = 0; i < 1000 && LotrCanvas.state == LotrCanvas.LEVEL_LOAD_SCREEN; i++) Phone.frames(1);
        assertEquals(LotrCanvas.LEVEL_INTRO, LotrCanvas.state);
        assertTrue(c.scrollPos >= c.scrollLimit - 35);
        // LEVEL_INTRO lasts a single frame before play starts.
        Phone.frames(1);
        assertEquals(LotrCanvas.GAME_UPDATE, LotrCanvas.state);
        PlayerSprite player = LotrCanvas.level.player;
        Phone.frames(1);
        c.keyPressed(Phone.RIGHT);
        Phone.frames(10);
        assertTrue(player.x > 84);
    }

    @Test
    public void theLeftSoftKeySkipsTheIntro() throws Exception {
        Phone.menu();
        Phone.tap(Phone.FIRE);
        Phone.frames(1);
        Phone.tap(Phone.LEFT_SOFT);
        Phone.frames(1);
        assertEquals(LotrCanvas.LEVEL_INTRO, LotrCanvas.state);
    }

    /**
     * Normal respawns at the checkpoint touched at 484,167 and adds one miss. It leaves the opened
     * gate (actors[8] in 13) and zone entry 2*4+2 = 10 as the lever left them.
     */
    @Test
    public void deathOnNormalRespawnsAtTheCheckpointCountingTheMissAndKeepingGatesOpen() throws Exception {
        Phone.hold();
        LotrCanvas.difficulty = LotrCanvas.MODE_NORMAL;
        Level level = openGateAfterCheckpoint();
        die(level);
        assertEquals(484, level.player.x);
        assertEquals(167, level.player.y);
        assertEquals(1, level.player.missCount);
        assertEquals(13, level.actors[8].state);
        assertEquals(0, level.zones[2 * 4 + 2]);
    }

    /**
     * Expert restarts at x 76 and counts no miss. It puts the gate back to 6 and zone entry 10
     * back to 168, the values before the lever was pulled.
     */
    @Test
    public void deathOnExpertStartsTheLevelOver() throws Exception {
        Phone.hold();
        LotrCanvas.difficulty = LotrCanvas.MODE_EXPERT;
        Level level = openGateAfterCheckpoint();
        die(level);
        assertEquals(76, level.player.x);
        assertEquals(0, level.player.missCount);
        assertEquals(6, level.actors[8].state);
        assertEquals(168, level.zones[2 * 4 + 2]);
    }

    /**
     * Stands the player on the checkpoint at 484 for a frame so it is recorded, then by the lever
     * at 828, where UP pulls it. The wait ends when the player is back in state 0, by which time
     * the gate must be in 13.
     */
    static Level openGateAfterCheckpoint() {
        Level level = Phone.level(0);
        PlayerSprite player = Phone.put(484, 167);
        Phone.frames(1);
        Phone.put(828, 167);
        Phone.frames(1);
        Phone.tap(Phone.UP);
        for (int i = 0; i < 100 && player.state != 0; i++) Phone.frames(1);
        assertEquals(13, level.actors[8].state);
        return level;
    }

    /**
     * Waits while the player stays in 12 after die(), 100 frames at most; health back at 2 shows
     * the respawn ran.
     */
    static void die(Level level) {
        level.player.die();
        for (int i = 0; i < 100 && level.player.state == 12; i++) Phone.frames(1);
        assertEquals(2, level.player.health);
    }

    /**
     * In menu 2, cursor 1 toggles sound, 2 vibration and 3 opens help. Cursor 4 asks before
     * leaving and 5 before restarting. The right soft key from help returns straight to play with
     * menuId -1, the menu closed.
     */
    @Test
    public void inGameMenuResumesTogglesShowsHelpAndAsksBeforeLeavingOrRestarting() throws Exception {
        LotrCanvas c = Phone.hold();
        LotrCanvas.difficulty = LotrCanvas.MODE_NORMAL;
        Level level = Phone.level(0);
        PlayerSprite player = Phone.put(300, 167);
        Phone.tap(Phone.LEFT_SOFT);
        assertEquals(2, c.menuId);
        // Three frames with menu 2 open leave the player at 300, so the game does not move while
        // the menu is up.
        Phone.frames(3);
        assertEquals(300, player.x);
        boolean sound = LotrCanvas.soundOn;
        c.cursor = 1;
        Phone.tap(Phone.FIRE);
        assertEquals(!sound, LotrCanvas.soundOn);
        c.cursor = 2;
        boolean vibration = LotrCanvas.vibrationOn;
        Phone.tap(Phone.FIRE);
        assertEquals(!vibration, LotrCanvas.vibrationOn);
        c.cursor = 3;
        Phone.tap(Phone.FIRE);
        assertEquals(LotrCanvas.HELP_SCREEN, LotrCanvas.state);
        Phone.frames(1);
        Phone.tap(Phone.RIGHT_SOFT);
        assertEquals(LotrCanvas.GAME_UPDATE, LotrCanvas.state);
        assertEquals(-1, c.menuId);

        Phone.tap(Phone.LEFT_SOFT);
        c.cursor = 4;
        Phone.tap(Phone.FIRE);
        assertEquals(LotrCanvas.CONFIRM_SCREEN, LotrCanvas.state);
        Phone.frames(1);
        Phone.tap(Phone.RIGHT_SOFT);
        assertEquals(LotrCanvas.GAME_UPDATE, LotrCanvas.state);

        Phone.tap(Phone.LEFT_SOFT);
        c.cursor = 5;
        Phone.tap(Phone.FIRE);
        // 27 is the pending action the restart question carries; FIRE answers yes and the level
        // starts over with the player at 76.
        assertEquals(27, c.pendingAction);
        Phone.tap(Phone.FIRE);
        assertEquals(LotrCanvas.GAME_UPDATE, LotrCanvas.state);
        assertEquals(76, player.x);

        Phone.tap(Phone.LEFT_SOFT);
        c.cursor = 4;
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.FIRE);
        // Confirmed leaving returns to MAIN_MENU and clears the level reference.
        assertEquals(LotrCanvas.MAIN_MENU, LotrCanvas.state);
        assertNull(LotrCanvas.level);
    }

    /**
     * Real time spent in the menu and in its help is added to pausedTime. 300 ms in the menu, then
     * 300 ms more in help, gives at least 600. showNotify then reopens menu 2.
     */
    @Test
    public void timeInTheInGameMenuAndItsHelpIsNotCountedAndHidingOpensTheMenu() throws Exception {
        LotrCanvas c = Phone.hold();
        Level level = Phone.level(0);
        Phone.tap(Phone.LEFT_SOFT);
        Thread.sleep(300);
        Phone.tap(Phone.FIRE);
        assertEquals(-1, c.menuId);
        assertTrue(level.pausedTime >= 300);
        Phone.tap(Phone.LEFT_SOFT);
        c.cursor = 3;
        Phone.tap(Phone.FIRE);
        Thread.sleep(300);
        Phone.tap(Phone.RIGHT_SOFT);
        assertTrue(level.pausedTime >= 600);
        c.showNotify();
        assertEquals(2, c.menuId);
        // hideNotify and the sleep put the phone back in the held state that hold() made.
        c.hideNotify();
        Thread.sleep(100);
    }

    /**
     * Reaching the exit shows LEVEL_COMPLETE_SCREEN and raises normalProgress to 1. Zeroing the
     * statics and calling loadConfig shows that both the best score and the progress were written
     * to the record store. The left soft key then loads level index 1.
     */
    @Test
    public void theExitShowsTheResultsSavesBestScoreAndProgressAndGoesOnToTheNextIntro() throws Exception {
        LotrCanvas c = Phone.hold();
        LotrCanvas.difficulty = LotrCanvas.MODE_NORMAL;
        LotrCanvas.normalProgress = 0;
        LotrCanvas.bestScores[0] = 0;
        Level level = reachExit(0);
        assertEquals(LotrCanvas.LEVEL_COMPLETE_SCREEN, LotrCanvas.state);
        assertEquals(1, LotrCanvas.normalProgress);
        Phone.frames(1);
        int best = LotrCanvas.bestScores[0];
        assertTrue(best > 8000);
        LotrCanvas.normalProgress = 0;
        LotrCanvas.bestScores[0] = 0;
        LotrCanvas.loadConfig();
        assertEquals(1, LotrCanvas.normalProgress);
        assertEquals(best, LotrCanvas.bestScores[0]);
        Phone.tap(Phone.LEFT_SOFT);
        assertEquals(LotrCanvas.LEVEL_LOAD_SCREEN, LotrCanvas.state);
        assertEquals(1, LotrCanvas.levelIndex);
    }

    /**
     * Finishing the sixth level (index 5) on expert sets expertProgress to 5. The left soft key
     * shows state 10 and raises normalProgress to 5, which lists all six levels on normal, since
     * the list holds progress plus one. FIRE then returns to main menu 0.
     */
    @Test
    public void afterLevelSixOnExpertComeTheCongratulationsThenTheMenuWithEveryLevelOnNormal() throws Exception {
        LotrCanvas c = Phone.hold();
        LotrCanvas.difficulty = LotrCanvas.MODE_EXPERT;
        LotrCanvas.normalProgress = 0;
        reachExit(5);
        assertEquals(5, LotrCanvas.expertProgress);
        Phone.frames(1);
        Phone.tap(Phone.LEFT_SOFT);
        assertEquals(10, LotrCanvas.state);
        assertEquals(5, LotrCanvas.normalProgress);
        Phone.frames(1);
        Phone.tap(Phone.FIRE);
        assertEquals(LotrCanvas.MAIN_MENU, LotrCanvas.state);
        assertEquals(0, c.menuId);
    }

    /**
     * 948,167 is the exit spot in the levels used here. At most three frames are stepped, stopping
     * once the state leaves GAME_UPDATE.
     */
    static Level reachExit(int n) {
        Level level = Phone.level(n);
        Phone.put(948, 167);
        for (int i = 0; i < 3 && LotrCanvas.state == LotrCanvas.GAME_UPDATE; i++) Phone.frames(1);
        return level;
    }
}
