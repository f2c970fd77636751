import java.lang.reflect.Field;
import java.lang.reflect.Method;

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
        String[] args = new String[extra.length + 4];
        System.arraycopy(extra, 0, args, 0, extra.length);
        args[extra.length] = "--resizableDevice";
        args[extra.length + 1] = "240";
        args[extra.length + 2] = "320";
        args[extra.length + 3] = "GameMIDlet";
        MIDlet old = midlet;
        canvas = null;
        Headless.main(args);
        long end = System.currentTimeMillis() + 10000;
        while (canvas == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            midlet = MIDletBridge.getCurrentMIDlet();
            canvas = midlet == null || midlet == old ? null : Display.getDisplay(midlet).getCurrent();
        }
        screen = get(canvas, "screen");
    }

    /**
     * Ends the running MIDlet as the emulator's exit does, so that start() can run it again; with
     * "--rms", "file" the record stores stay in user.home's .microemulator folder.
     */
    public static void stop() throws Exception {
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        Thread.sleep(500);
    }

    static Field field(Object o, String name) throws Exception {
        for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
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
        for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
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
        press(-5);
        if (!waitFor(4, 1, 5000)) throw new AssertionError("title");
        Thread.sleep(300);
        press(-5);
        if (!waitFor(4, 18, 15000)) throw new AssertionError("story");
        Thread.sleep(300); // the story's music loads first
        press(48);
        if (!waitFor(7, 0, 3000)) throw new AssertionError("play");
        Thread.sleep(500);
    }

    /** Holds key k down for a few ticks, then lets it go. */
    public static void press(int k) throws Exception {
        DisplayAccess d = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        d.keyPressed(k);
        Thread.sleep(250);
        d.keyReleased(k);
        Thread.sleep(150);
    }
}
