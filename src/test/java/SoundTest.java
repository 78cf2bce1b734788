/*
 * Checks that sound effects start the stub Sound only while sound is on, and that vibrate lasts at
 * least 100 ms when vibration is on and under 50 ms when off.
 */
import static org.junit.Assert.*;

import com.nokia.mid.sound.Sound;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class SoundTest {
    @Test
    public void effectsPlayThroughTheDeviceSoundOnlyWhileSoundIsOn() throws Exception {
        LotrCanvas c = Phone.menu();
        Level level = Phone.level(0);
        level.player.takeDamage(0, 1);
        assertEquals(Sound.SOUND_PLAYING, LotrCanvas.sfx.getState());
        Phone.tap(Phone.LEFT_SOFT);
        // Menu item 1 is the one whose FIRE toggles sound, as the assertions after each tap show.
        c.cursor = 1;
        Phone.tap(Phone.FIRE);
        assertFalse(LotrCanvas.soundOn);
        assertNotEquals(Sound.SOUND_PLAYING, LotrCanvas.sfx.getState());
        Phone.tap(Phone.FIRE);
        assertEquals(Sound.SOUND_PLAYING, LotrCanvas.sfx.getState());
        // The third FIRE turns sound off again, so playSound(3) must leave the Sound not playing.
        Phone.tap(Phone.FIRE);
        LotrCanvas.playSound(3);
        assertNotEquals(Sound.SOUND_PLAYING, LotrCanvas.sfx.getState());
    }

    @Test
    public void theVibratorPulsesOnlyWhileVibrationIsOn() throws Exception {
        LotrCanvas.vibrationOn = true;
        long start = System.currentTimeMillis();
        LotrCanvas.vibrate();
        // Only the timing shows a pulse, since the stub DeviceControl does nothing.
        assertTrue(System.currentTimeMillis() - start >= 100);
        LotrCanvas.vibrationOn = false;
        start = System.currentTimeMillis();
        LotrCanvas.vibrate();
        assertTrue(System.currentTimeMillis() - start < 50);
    }
}
