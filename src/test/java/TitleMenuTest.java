/*
 * Starts the emulated MIDlet once in the class setup and reaches the title menu past the sound
 * prompt, then one test opens Help, Sound, About and Exit in turn. open steps with -2 until row
 * points at the wanted id in titleMenuEntries, then confirms. Each screen is left with -7 before
 * the next open, so every open starts on the title menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Start-up chain to the title menu, then its Help, Sound, About and Exit entries. */
public class TitleMenuTest {

    @BeforeClass
    public static void toTitle() throws Exception {
        Emulator.start();
        assertTrue("sound prompt", Emulator.waitFor(21, -1, 8000));
        assertTrue("title menu", Emulator.pressOn(-7, 5000) && Emulator.waitFor(4, 1, 3000));
        long end = System.currentTimeMillis() + 3000;
        // Polls every 20 ms for up to 3 seconds; the assert below reports a timeout.
        while (Emulator.var(73) != 1 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals("title armed by its animation", 1, Emulator.var(73));
    }

    /** Moves the cursor to the entry with id entry, confirms it and returns. */
    static void open(int entry) throws Exception {
        byte[] names = (byte[]) Emulator.get("titleMenuEntries");
        // The i bound allows at most one press per entry, so an absent id ends the walk and the
        // assert below fails instead of looping forever.
        for (int i = 0; i < names.length && names[row()] != entry; i++) {
            Emulator.press(-2);
        }
        assertEquals(entry, names[row()]);
        // each entry opens a screen of its own but Exit, which ends the loop
        Emulator.pressOn(-5, () -> entry == 7 ? Emulator.get(Emulator.canvas, "running") : Emulator.state() * 1000 + Emulator.flags(), 3000);
    }

    /**
     * Reads the current tab and that tab's step, and returns the first byte of that selection
     * cell, which open uses as an index into titleMenuEntries.
     */
    static int row() throws Exception {
        byte[][][] cells = (byte[][][]) Emulator.get("menuSelections");
        byte[] steps = (byte[]) Emulator.get("tabSteps");
        byte tab = (Byte) Emulator.get("currentTab");
        return cells[tab][steps[tab]][0];
    }

    @Test
    public void helpSoundAboutAndExit() throws Exception {
        open(2);
        assertTrue("help", Emulator.waitFor(4, 4, 2000));
        assertEquals(3, Emulator.var(67));
        Emulator.press(-4);
        assertEquals("next page", 1, Emulator.var(66));
        Emulator.press(-3);
        assertEquals("previous page", 0, Emulator.var(66));
        assertTrue("back from help", Emulator.pressOn(-7, 5000) && Emulator.waitFor(4, 1, 2000));

        open(6);
        assertTrue("sound", Emulator.waitFor(4, 3, 2000));
        // Loaded through the screen's class loader, so this is the static array the running game
        // reads; index 1 flips with -4 and back with -3.
        boolean[] muted = (boolean[]) Class.forName("game.Battle", true, Emulator.screen.getClass().getClassLoader())
                .getField("muted").get(null);
        Emulator.press(-4);
        assertTrue("music off", muted[1]);
        Emulator.press(-3);
        assertFalse("music on", muted[1]);
        assertTrue("back from sound", Emulator.pressOn(-7, 5000) && Emulator.waitFor(4, 1, 2000));

        open(3);
        assertTrue("about", Emulator.waitFor(4, 5, 2000));
        assertTrue("back from about", Emulator.pressOn(-7, 5000) && Emulator.waitFor(4, 1, 2000));

        open(7);
        Thread.sleep(300);
        assertFalse("exit ends the loop", (Boolean) Emulator.get(Emulator.canvas, "running"));
    }
}
