import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The running game, for tests run by PhoneRunner. hold() hides the app once the logo is up, as
 * the phone does, which holds the game's loop; the test then steps the frames itself, one frame
 * being what the loop does: a paint, and frameCount on by one.
 */
public class Phone {
    /**
     * The number keys the game reads, named for what they do.
     */
    public static final int UP = LotrCanvas.KEY_NUM2, DOWN = LotrCanvas.KEY_NUM8, LEFT = LotrCanvas.KEY_NUM4,
            RIGHT = LotrCanvas.KEY_NUM6, FIRE = LotrCanvas.KEY_NUM5, HIDE = LotrCanvas.KEY_NUM0;
    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;
    /**
     * PhoneRunner waits until the canvas is current, so this cast finds it.
     */
    public static LotrCanvas canvas = (LotrCanvas) Display.getDisplay(CMIDlet.instance).getCurrent();
    /**
     * The same size as the emulated screen, so pixel() reads what the game drew.
     */
    public static Image screen = Image.createImage(128, 128);
    static Graphics g = screen.getGraphics();

    /**
     * Set once per JVM, which PhoneRunner makes one per test class.
     */
    static boolean held;

    public static LotrCanvas hold() throws InterruptedException {
        if (!held) {
            while (LotrCanvas.frameCount == 0) Thread.sleep(5);
            canvas.hideNotify();
            // Gives the loop time to reach its hold, so the loop and the test never paint at once.
            Thread.sleep(200);
            held = true;
        }
        return canvas;
    }

    public static void frames(int n) {
        for (int i = 0; i < n; i++) {
            canvas.paint(g);
            LotrCanvas.frameCount++;
        }
    }

    /** The main menu, as showMainMenu leaves it and its first frame draws it, the loop held. */
    public static LotrCanvas menu() throws InterruptedException {
        hold();
        canvas.showMainMenu();
        frames(1);
        return canvas;
    }

    /** Frames until the sprite is in the state, 200 at the most. */
    public static void until(Sprite s, int state) {
        for (int i = 0; i < 200 && s.state != state; i++) frames(1);
        org.junit.Assert.assertEquals(state, s.state);
    }

    public static void tap(int key) {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
    }

    /** Starts level n from the main menu as its level list does, skipping the intro. */
    public static Level level(int n) {
        canvas.showMainMenu();
        frames(1);
        // Closes the menu before the game starts.
        canvas.menuId = -1;
        canvas.startGame(n);
        // The left soft key skips the intro. Two frames take the game through LEVEL_INTRO into
        // play.
        tap(LEFT_SOFT);
        frames(2);
        return LotrCanvas.level;
    }

    /** The screen's pixel at x, y, as the last frame drew it. */
    public static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte, so results compare as plain RGB.
        return rgb[0] & 0xffffff;
    }

    /** Waits until the rock is due to fall (800 ms and its delay after it was last set). */
    public static void awaitRock(Level level) throws InterruptedException {
        while (System.currentTimeMillis() - level.spawnTime[0] < 800 + level.spawnDelay[0]) Thread.sleep(10);
    }

    /** Puts the player at x, standing one pixel above the floor at y + 1, the camera on it. */
    public static PlayerSprite put(int x, int y) {
        Level level = LotrCanvas.level;
        level.player.x = x;
        level.player.y = y;
        // Clears whatever the player was doing, so the put never lands mid-jump or mid-climb.
        level.player.setState(0, 0);
        // The camera follows the move at once, so culling and the next frame see the player at its
        // new spot.
        level.updateCamera(true);
        return level.player;
    }
}
