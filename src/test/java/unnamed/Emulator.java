package unnamed;

import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per test JVM in MicroEmulator's headless runtime, as the emulator starts
 * it, and drives it with key codes through GameCanvas, which is what the emulator calls.
 */
final class Emulator {
    /** Everything written to System.err since the start, where the Sound stand-in reports. */
    static final StringBuffer err = new StringBuffer();
    static final int SHOOT = 4, EXPLODE = 5, ENERGY = 6, MENU = 7; // sound lengths in bytes
    private static final int[] MODE_ROW = {0, 4, 2, 3, 1};
    private static boolean started;

    static synchronized void start() {
        if (started) return;
        started = true;
        System.setProperty("java.awt.headless", "true");
        final PrintStream realErr = System.err;
        System.setErr(new PrintStream(new OutputStream() {
            public void write(int b) {
                write(new byte[] {(byte) b}, 0, 1);
            }

            public void write(byte[] b, int off, int len) {
                err.append(new String(b, off, len));
                realErr.write(b, off, len);
            }
        }, true));
        // With --appclassloader system, the MIDlet's own threads are plain threads, which don't
        // see the MIDlet context of the thread that created them; the loading thread that
        // GameScreen starts in the MIDlet's constructor then fails to load images until startApp
        // has run. An inheritable context lets it load them, whichever thread comes first.
        set(MIDletBridge.class, "threadMIDletContexts", new InheritableThreadLocal<Object>());
        Thread host = new Thread(() -> Headless.main(new String[] {"--appclassloader", "system", "pack.KillerVirus"}));
        host.setDaemon(true);
        host.start();
        waitFor(() -> GameCanvas.screen == 1, 30000);
    }

    static void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            sleep(10);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the loop has run n more passes. */
    static void frames(int n) {
        final int target = GameCanvas.frameCount + n;
        waitFor(() -> GameCanvas.frameCount >= target, 5000);
    }

    static void press(int key) {
        hold(key, 0);
    }

    static void hold(int key, long millis) {
        GameCanvas.instance.keyPressed(key);
        sleep(millis);
        GameCanvas.instance.keyReleased(key);
        frames(2);
    }

    static void pressAfterOneSecond(int key) {
        sleep(1100);
        press(key);
    }

    /** Lets the game over display run out, then goes on to the table, typing no name. */
    static void leaveGameOver() {
        waitFor(() -> MenuScreen.state == 101 || MenuScreen.state == 102, 5000);
        pressAfterOneSecond(53);
        if (MenuScreen.state == 62) press(-6);
        waitFor(() -> MenuScreen.state == 65, 2000);
    }

    /** Waits until a new shot can be fired. */
    static void ready() {
        waitFor(() -> !(Boolean) get(game(), "shooting") && getInt(game(), "energy") >= 32, 5000);
    }

    static GameScreen game() {
        return (GameScreen) get(GameCanvas.instance, "game");
    }

    static MenuScreen menu() {
        return (MenuScreen) get(GameCanvas.instance, "menu");
    }

    static Object get(Object owner, String name) {
        try {
            return field(owner, name).get(owner);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static int getInt(Object owner, String name) {
        return ((Number) get(owner, name)).intValue();
    }

    static void set(Object owner, String name, Object value) {
        try {
            field(owner, name).set(owner, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Object owner, String name) {
        try {
            Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    /** Brings the MIDlet back to the main menu with its keys: pause a game, then step back. */
    static void home() {
        for (int i = 0; i < 20 && !(GameCanvas.screen == 1 && MenuScreen.state < 10); i++)
            press(GameCanvas.screen == 0 ? -6 : -1010);
        if (MenuScreen.state >= 10) throw new AssertionError("not back in the main menu");
    }

    /** From the main menu, opens the options screen of a difficulty (1-4). */
    static void openMode(int difficulty) {
        home();
        while (MenuScreen.state != MODE_ROW[difficulty])
            press(-2);
        press(53);
    }

    static GameScreen play(int difficulty) {
        openMode(difficulty);
        press(53);
        waitFor(() -> GameCanvas.screen == 0, 2000);
        return game();
    }

    static short[][] viruses() {
        return (short[][]) get(game(), "viruses");
    }

    /** Keeps the view still and puts virus i, alive, under the crosshair, alone. */
    static void aim(int i) {
        GameScreen g = game();
        set(g, "scrollX", 0);
        set(g, "scrollY", 0);
        set(g, "cameraX", 100);
        set(g, "cameraY", 100);
        clearView();
        short[] v = viruses()[i];
        short[] frame = g.virusFrames[v[2]][0];
        v[3] = 0;
        v[5] = 0;
        v[0] = (short) ((100 + GameCanvas.screenWidth / 2 - frame[0] - frame[4] / 2) << 5);
        v[1] = (short) ((100 + GameCanvas.screenHeight / 2 - frame[1] - frame[5] / 2) << 5);
    }

    /** Sends every virus far away from a view at 100, 100. */
    static void clearView() {
        for (short[] v : viruses()) {
            v[0] = (short) (600 << 5);
            v[1] = (short) (600 << 5);
        }
    }

    static int sounds(int mark, int bytes) {
        String text = err.substring(mark);
        String line = "sound: " + bytes + " bytes";
        int count = 0;
        for (int i = text.indexOf(line); i >= 0; i = text.indexOf(line, i + 1)) count++;
        return count;
    }

    private Emulator() {
    }
}
