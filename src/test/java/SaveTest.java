/*
 * Checks saving and loading through the file record store across emulator restarts. A temporary
 * user home is set once for the class, so the save written in a_ outlives the stop and restart
 * that follow. b_ then finds that save, and c_ works in the new game b_ starts, which is why the
 * tests run in name order. toTitle brings each start to the title menu, record reads the saved
 * bytes with the game's own reader, and walk moves the hero by holding a key.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Save, restart in the same file record store, Continue; New game over a save. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {

    @BeforeClass
    public static void home() throws Exception {
        // Set before the first start, so every start with the file record store shares this empty
        // home and finds only the saves made here.
        File home = Files.createTempDirectory("save").toFile();
        System.setProperty("user.home", home.getPath());
    }

    /** Starts (again) with the file record store and waits for the title menu (4/1). */
    static void toTitle() throws Exception {
        Emulator.start("--rms", "file");
        long end = System.currentTimeMillis() + 20000;
        while (!(Emulator.state() == 4 && Emulator.flags() == 1) && System.currentTimeMillis() < end) {
            // State 21 is the sound prompt; -6 is pressed each time it shows, until the title menu
            // (4/1) appears or 20 s pass.
            if (Emulator.state() == 21) {
                Emulator.press(-6);
            }
            Thread.sleep(50);
        }
        assertTrue("title menu", Emulator.waitFor(4, 1, 100));
        assertTrue("the title takes keys once its animation has armed it", Emulator.waitVar(73, 1, 5000));
    }

    static byte[] record() throws Exception {
        // game.DataReader is loaded through the screen's class loader, where the game classes
        // live, rather than the test's own.
        Class c = Class.forName("game.DataReader", true, Emulator.screen.getClass().getClassLoader());
        return (byte[]) Emulator.call(c.getConstructor(String.class).newInstance("save"), "getRecord", 1);
    }

    static int[] ints(Object o, String name) throws Exception {
        return (int[]) Emulator.get(o, name);
    }

    /** Holds LEFT or RIGHT until the room changes to room (or the save point's panel opens). */
    static void walk(int key, int room) throws Exception {
        DisplayAccess d = MIDletBridge.getMIDletAccess(Emulator.midlet).getDisplayAccess();
        d.keyPressed(key);
        // Polls up to 10 s (500 × 20 ms); with room -1, which never matches, the walk ends only
        // when the save point's panel (flags 14) opens.
        for (int i = 0; i < 500 && (Integer) Emulator.get("room") != room && Emulator.flags() != 14; i++) {
            Thread.sleep(20);
        }
        d.keyReleased(key);
        assertTrue(Emulator.waitFor(7, -1, 3000));
        Thread.sleep(300);
    }

    @Test
    public void a_continueRestoresTheSaveAfterARestart() throws Exception {
        toTitle();
        assertTrue("no save yet", Emulator.var(34) <= 0);
        Emulator.play();
        Object player = Emulator.get("player");
        // no foes or item finds in these rooms yet: level, experience, items and a cleared flag by hand
        ints(player, "level")[0] = 3;
        ints(player, "reward")[0] = 40;
        ints(player, "health")[1] = 300;
        Emulator.set("inventory", new byte[] {3, 4});
        ((byte[][]) Emulator.get("clearedFlags"))[13][1] = 1;
        // visits room 1, comes back and walks left onto the save point (left of the start)
        walk(-4, 1);
        walk(-3, 0);
        walk(-3, -1);
        assertEquals("save point panel", 14, Emulator.flags());
        // Select takes the panel's paid choice; the save step then runs until phase reaches 1,
        // waited for up to 5 s.
        Emulator.pressOn(-5, () -> Emulator.get("phase"), 5000);
        for (int i = 0; i < 50 && ((Number) Emulator.get("phase")).intValue() != 1; i++) {
            Thread.sleep(100);
        }
        assertEquals(4325, record().length);
        // Byte 0 of record 1 marks a stored game: 1 after saving here, -1 once b_ blanks it.
        assertEquals("saved", 1, record()[0]);
        int x = (Integer) Emulator.get(player, "posX");
        Emulator.press(-7);
        Emulator.stop();

        toTitle();
        assertEquals("a save is found", 1, Emulator.var(34));
        assertTrue("play", Emulator.pressOn(-5, 5000) && Emulator.waitFor(7, 0, 10000));
        player = Emulator.get("player");
        assertEquals(0, Emulator.get("stage"));
        assertEquals(0, Emulator.get("room"));
        assertEquals(x, Emulator.get(player, "posX"));
        assertEquals(3, ints(player, "level")[0]);
        assertEquals(40, ints(player, "reward")[0]);
        // Health equals the maximum of 300 set before saving because the paid save point healed
        // the hero, and 900 is what was left after its 100.
        assertEquals(300, ints(player, "health")[0]);
        assertEquals("paid 100", 900, ints(player, "purse")[0]);
        assertArrayEquals(new byte[] {3, 4}, (byte[]) Emulator.get("inventory"));
        assertArrayEquals(new byte[] {1, 1}, ((byte[][]) Emulator.get("stageMarks"))[0]);
        assertEquals(1, ((byte[][]) Emulator.get("clearedFlags"))[13][1]);
        Emulator.stop();
    }

    @Test
    public void b_newGameOverASaveAsksThenBlanksIt() throws Exception {
        toTitle();
        assertEquals(1, Emulator.var(34));
        // Moves the title cursor one row up to the entry that is then confirmed; watching the row
        // lets pressOn return once the cursor has moved.
        Emulator.pressOn(-1, TitleMenuTest::row, 5000);
        Emulator.pressOn(-5, () -> Emulator.get("phase"), 5000);
        assertEquals("asks first", 4, Emulator.state());
        assertEquals(1, record()[0]);
        // With a save present, confirming only asks first; the left soft key accepts, and only
        // then is the record overwritten with a blank of the same 4325 bytes.
        assertTrue(Emulator.pressOn(-6, 5000) && Emulator.waitFor(2, -1, 2000));
        byte[] blank = record();
        assertEquals(4325, blank.length);
        assertEquals(-1, blank[0]);
    }

    /** A paid reward's saveState (stages 7..10) patches the blocks where loadGame reads them. */
    @Test
    public void c_saveStatePatchesTheBlocksLoadGameReads() throws Exception {
        // Runs in the new game b_ started, once its story screen (4/18) shows.
        assertTrue("story", Emulator.waitFor(4, 18, 15000));
        byte[][] slots = (byte[][]) Emulator.get("slotData");
        int[] values = (int[]) Emulator.get("slotValues");
        slots[0][1] = 2;
        values[2] = 33;
        ((byte[]) Emulator.get("unlocks"))[9] = 1;
        Emulator.set("stageIndex", 7);
        // With stageIndex 7, saveState writes the changed slot, value and unlock into the save;
        // clearing two of them before loadGame makes the restore visible.
        Emulator.call(Emulator.screen, "saveState");
        slots[0][1] = 0;
        values[2] = 0;
        Emulator.call(Emulator.screen, "loadGame");
        assertEquals(2, ((byte[][]) Emulator.get("slotData"))[0][1]);
        assertEquals(33, ((int[]) Emulator.get("slotValues"))[2]);
        assertEquals(1, ((byte[]) Emulator.get("unlocks"))[9]);
    }
}
