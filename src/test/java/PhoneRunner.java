import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs a test class on a phone: MicroEmulator's headless emulator (in-memory record store, a
 * 128x128 screen) starts CMIDlet through its MIDlet class loader, as it starts any MIDlet, so the
 * game reads its files as on a phone. The test class is loaded again by that loader, so it sees
 * the running game; that loader keeps its own copy of JUnit too, so the tests are found by the
 * name of their annotation. Surefire gives each test class a fresh JVM, and so a fresh phone.
 */
public class PhoneRunner extends BlockJUnit4ClassRunner {
    public PhoneRunner(Class<?> test) throws Exception {
        super(boot(test));
    }

    static Class<?> boot(Class<?> test) throws Exception {
        // The directory of the compiled tests, given to the MIDlet's loader as its class path.
        String tests = new File(test.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        Headless.main(new String[] { "--quiet", "--appclassloader", "delegating", "--appclasspath", tests,
                "--resizableDevice", "128", "128", "CMIDlet" });
        // the phone makes the canvas current on its event thread, after the MIDlet has started
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        // Waits up to 5 s (1000 × 5 ms) for the canvas. Phone reads the canvas in its static init.
        for (int i = 0; i < 1000 && display.getCurrent() == null; i++) Thread.sleep(5);
        // Loading the class through the MIDlet's loader ties its statics to the running game's
        // classes.
        return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(test.getName());
    }

    /**
     * Only public methods are found, as getMethods returns only those.
     */
    protected List<FrameworkMethod> computeTestMethods() {
        List<FrameworkMethod> tests = new ArrayList<FrameworkMethod>();
        for (Method m : getTestClass().getJavaClass().getMethods()) {
            for (Annotation a : m.getAnnotations()) {
                // The org.junit.Test seen here is another loader's class, so it is matched by
                // name, not by identity.
                if (a.annotationType().getName().equals("org.junit.Test")) tests.add(new FrameworkMethod(m));
            }
        }
        return tests;
    }
}
