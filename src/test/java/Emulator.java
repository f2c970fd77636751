import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs GameMIDlet in MicroEmulator's headless runtime, which loads the game through its own MIDlet
 * class loader; the test reads the game's fields and calls its methods by reflection and presses
 * keys through the display, as the emulator's keypad does.
 */
public class Emulator {

    public static MIDlet midlet;
    public static Object canvas;
    public static Object screen;

    public static void start(String... extra) throws Exception {
        // The caller's arguments go first; the device size and the MIDlet class name come last.
        String[] args = new String[extra.length + 4];
        System.arraycopy(extra, 0, args, 0, extra.length);
        args[extra.length] = "--resizableDevice";
        args[extra.length + 1] = "240";
        args[extra.length + 2] = "320";
        args[extra.length + 3] = "GameMIDlet";
        // Kept so that a restart waits for a new MIDlet, not the previous one still known to the
        // bridge.
        MIDlet old = midlet;
        // Cleared so the loop below waits for the new canvas.
        canvas = null;
        Headless.main(args);
        long end = System.currentTimeMillis() + 10000;
        while (canvas == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            midlet = MIDletBridge.getCurrentMIDlet();
            canvas = midlet == null || midlet == old ? null : Display.getDisplay(midlet).getCurrent();
        }
        // If no canvas appeared within 10 s, canvas is null and this call fails with a
        // NullPointerException.
        screen = get(canvas, "screen");
    }

    /**
     * Ends the running MIDlet as the emulator's exit does, so that start() can run it again; with
     * "--rms", "file" the record stores stay in user.home's .microemulator folder.
     */
    public static void stop() throws Exception {
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        // Gives destroyApp's shutdown time to finish before start() is called again.
        Thread.sleep(500);
    }

    static Field field(Object o, String name) throws Exception {
        // getDeclaredField sees only one class's own fields, private ones included, so the class
        // chain is walked.
        for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        // Public interface fields are not on the superclass chain; getField finds them or throws
        // NoSuchFieldException.
        return o.getClass().getField(name);
    }

    public static Object get(Object o, String name) throws Exception {
        return field(o, name).get(o);
    }

    public static Object get(String name) throws Exception {
        return get(screen, name);
    }

    public static void set(String name, Object value) throws Exception {
        field(screen, name).set(screen, value);
    }

    public static Object call(Object o, String name, Object... args) throws Exception {
        // Matched by name and argument count only, and the first match wins, so same-arity
        // overloads are not told apart.
        for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    // Boxed arguments are only widened, so callers pass (byte) for byte
                    // parameters; an exception thrown by the game method comes wrapped in
                    // InvocationTargetException.
                    return m.invoke(o, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    public static int state() throws Exception {
        return ((int[]) get("state"))[0];
    }

    public static int flags() throws Exception {
        return ((byte[]) get("flags"))[0];
    }

    public static int var(int i) throws Exception {
        return ((short[]) get("gameVars"))[i];
    }

    /** Waits until the screen shows state s with overlay f (f < 0: any), at most ms. */
    public static boolean waitFor(int s, int f, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (state() == s && (f < 0 || flags() == f)) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** Starts the MIDlet and plays as a player to the first room: sound on, New game, story skipped. */
    public static void newGame() throws Exception {
        start();
        if (!waitFor(21, -1, 15000)) throw new AssertionError("sound prompt");
        if (!pressOn(-5, 10000) || !waitFor(4, 1, 15000)) throw new AssertionError("title");
        if (!waitVar(73, 1, 10000)) throw new AssertionError("title armed by its animation");
        play();
    }

    /** From the title, armed on its first entry: confirm to the story, 0 skips it into play. */
    public static void play() throws Exception {
        if (!pressOn(-5, 15000) || !waitFor(4, 18, 15000)) throw new AssertionError("story");
        // 48 is the key code of the 0 key.
        if (!pressOn(48, 10000) || !waitFor(7, 0, 5000)) throw new AssertionError("play");
        Thread.sleep(500);
    }

    /** Waits until gameVars[i] holds v, at most ms. */
    public static boolean waitVar(int i, int v, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // Checked before the deadline, so a value already held returns true at once.
        while (var(i) != v) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
        }
        return true;
    }

    /**
     * Presses key k, and again while what probe reads is still what it read before (a busy game
     * thread misses a press it never sees held), at most ms; true once it has changed.
     */
    public static boolean pressOn(int k, Callable<Object> probe, long ms) throws Exception {
        // Read once; the probe must not return null, since equals is called on it.
        Object before = probe.call();
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            press(k);
            // After each press, watches for up to a second before pressing again.
            for (long t = System.currentTimeMillis() + 1000; System.currentTimeMillis() < t; Thread.sleep(20)) {
                if (!before.equals(probe.call())) return true;
            }
        }
        return false;
    }

    /** Presses key k until the screen's state or overlay changes, at most ms. */
    public static boolean pressOn(int k, long ms) throws Exception {
        // State and overlay combined into one number: state 4 with overlay 1 reads 4001.
        return pressOn(k, () -> state() * 1000 + flags(), ms);
    }

    /** On the stage request screen, the left soft key sends the request: pressed until it answers. */
    public static void send() throws Exception {
        pressOn(-6, () -> get("requestState"), 5000);
    }

    /**
     * Walks (from area 1's first room) to the gate in its second room, confirms there, which asks
     * for stage 0, and sends the request.
     */
    public static void sendAtGate() throws Exception {
        if ((Integer) get("room") == 0) {
            walkTo(1000, 0);
            if (!waitFor(7, 0, 3000)) throw new AssertionError("second room");
        }
        walkTo(100, 1);
        // gameVars[49] reads 1 only when the hero stands at the gate.
        if (var(49) != 1) throw new AssertionError("at the gate");
        if (!pressOn(-5, 5000) || !waitFor(4, 28, 2000)) throw new AssertionError("the gate's request");
        if (!Integer.valueOf(0).equals(get("stageIndex"))) throw new AssertionError("stage 0 asked for");
        send();
    }

    /** Holds LEFT or RIGHT until the hero passes x (or the room changes), then lets go. */
    public static void walkTo(int x, int room) throws Exception {
        DisplayAccess d = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        Object hero = get("player");
        // -4 walks toward larger x and -3 toward smaller, as the loop condition below expects.
        int key = (Integer) get(hero, "posX") < x ? -4 : -3;
        d.keyPressed(key);
        long end = System.currentTimeMillis() + 10000;
        while ((key == -4 ? (Integer) get(hero, "posX") < x : (Integer) get(hero, "posX") > x)
                && (Integer) get("room") == room && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // Released even on timeout or a room change, so no key stays held into the next step.
        d.keyReleased(key);
        Thread.sleep(300);
    }

    /** Holds key k down for a few ticks, then lets it go. */
    public static void press(int k) throws Exception {
        DisplayAccess d = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        d.keyPressed(k);
        // Held 250 ms so the game loop sees the key down at least once.
        Thread.sleep(250);
        d.keyReleased(k);
        Thread.sleep(150);
    }
}
