/*
 * Waits out the logo screen, checks that it lasted at least 1.5 s from the canvas's startTime,
 * then checks that main menu 0 shows with its music playing.
 */
import static org.junit.Assert.*;

import com.nokia.mid.sound.Sound;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class StartTest {
    @Test
    public void logoThenMainMenuWithMusicAfterOneAndAHalfSeconds() throws Exception {
        LotrCanvas canvas = Phone.canvas;
        while (LotrCanvas.state == LotrCanvas.LOGO_SCREEN) Thread.sleep(5);
        assertTrue(System.currentTimeMillis() - canvas.startTime >= 1500);
        assertEquals(LotrCanvas.MAIN_MENU, LotrCanvas.state);
        assertEquals(0, canvas.menuId);
        // the game's thread makes the Sound after it has set the state
        for (int i = 0; i < 200 && (LotrCanvas.sfx == null || LotrCanvas.sfx.getState() != Sound.SOUND_PLAYING); i++)
            Thread.sleep(5);
        // The loop gives up after 200 polls of 5 ms, about one second, so a missing Sound fails
        // here.
        assertEquals(Sound.SOUND_PLAYING, LotrCanvas.sfx.getState());
    }
}
