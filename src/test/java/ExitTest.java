/*
 * Checks the main menu's exit entry with the loop held. One UP from the first item reaches it and
 * FIRE asks first. The right soft key declines back to the menu, and a second FIRE pair answers
 * yes, leaving state 0.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;

@RunWith(PhoneRunner.class)
public class ExitTest {
    @Test
    public void exitAsksAndYesEndsTheLoopAndDestroysTheMidlet() throws Exception {
        LotrCanvas c = Phone.menu();
        Phone.tap(Phone.UP);
        Phone.tap(Phone.FIRE);
        assertEquals(LotrCanvas.CONFIRM_SCREEN, LotrCanvas.state);
        assertEquals(25, c.pendingAction);
        Phone.frames(1);
        Phone.tap(Phone.RIGHT_SOFT);
        assertEquals(LotrCanvas.MAIN_MENU, LotrCanvas.state);
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.FIRE);
        assertEquals(0, LotrCanvas.state);
        // The MIDlet is destroyed off the test thread, so this polls its context for up to two
        // seconds before the final check.
        for (int i = 0; i < 200 && MIDletBridge.getMIDletContext(CMIDlet.instance) != null; i++) {
            Thread.sleep(10);
        }
        assertNull(MIDletBridge.getMIDletContext(CMIDlet.instance));
    }
}
