/*
 * MIDlet entry point. It keeps a static reference to itself, starts a new LotrCanvas both as a
 * thread and as the displayed screen, and only reports pause and destroy.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet {
    public static CMIDlet instance;

    public CMIDlet() {
        instance = this;
    }

    public void startApp() {
        LotrCanvas canvas = new LotrCanvas();
        new Thread(canvas).start();
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void pauseApp() {
        notifyPaused();
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
