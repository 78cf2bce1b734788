import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;

@RunWith(PhoneRunner.class)
public class ExitTest {
    @Test
    public void exitAsksAndYesEndsTheLoopAndDestroysTheMidlet() throws Exception {
        LotrCanvas c = Phone.menu();
        Phone.tap(LotrCanvas.KEY_NUM2);
        Phone.tap(LotrCanvas.KEY_NUM5);
        assertEquals(LotrCanvas.CONFIRM_SCREEN, LotrCanvas.state);
        assertEquals(25, c.pendingAction);
        Phone.frames(1);
        Phone.tap(Phone.RIGHT_SOFT);
        assertEquals(LotrCanvas.MAIN_MENU, LotrCanvas.state);
        Phone.tap(LotrCanvas.KEY_NUM5);
        Phone.tap(LotrCanvas.KEY_NUM5);
        assertEquals(0, LotrCanvas.state);
        for (int i = 0; i < 200 && MIDletBridge.getMIDletContext(CMIDlet.instance) != null; i++) {
            Thread.sleep(10);
        }
        assertNull(MIDletBridge.getMIDletContext(CMIDlet.instance));
    }
}
