import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Save, restart in the same file record store, Continue; New game over a save. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {

    @BeforeClass
    public static void home() throws Exception {
        File home = Files.createTempDirectory("save").toFile();
        System.setProperty("user.home", home.getPath());
    }

    /** Starts (again) with the file record store and waits for the title menu (4/1). */
    static void toTitle() throws Exception {
        Emulator.start("--rms", "file");
        long end = System.currentTimeMillis() + 20000;
        while (!(Emulator.state() == 4 && Emulator.flags() == 1) && System.currentTimeMillis() < end) {
            if (Emulator.state() == 21) {
                Emulator.press(-6);
            }
            Thread.sleep(50);
        }
        assertTrue("title menu", Emulator.waitFor(4, 1, 100));
    }

    static byte[] record() throws Exception {
        Class c = Class.forName("game.DataReader", true, Emulator.screen.getClass().getClassLoader());
        return (byte[]) Emulator.call(c.getConstructor(String.class).newInstance("save"), "getRecord", 1);
    }

    @Test
    public void a_continueRestoresTheSaveAfterARestart() throws Exception {
        toTitle();
        assertTrue("no save yet", Emulator.var(34) <= 0);
        // No room can be played yet: the player comes from a load of the blank record, then the
        // save point's saveGame and a paid reward's saveState (stage 7) write the record.
        Emulator.call(Emulator.screen, "loadGame");
        Object player = Emulator.get("player");
        Emulator.set("stage", 3);
        ((int[]) Emulator.get(player, "level"))[0] = 5;
        ((int[]) Emulator.get(player, "startPos"))[0] = 777;
        Emulator.set("inventory", new byte[] {3, 4});
        ((byte[][]) Emulator.get("slotData"))[0][1] = 2;
        Emulator.call(Emulator.screen, "saveGame");
        Emulator.set("stageIndex", 7);
        ((int[]) Emulator.get("slotValues"))[2] = 33;
        ((byte[][]) Emulator.get("clearedFlags"))[13][1] = 1;
        ((byte[]) Emulator.get("unlocks"))[9] = 1;
        Emulator.call(Emulator.screen, "saveState");
        assertEquals(4325, record().length);
        Emulator.stop();

        toTitle();
        assertEquals("a save is found", 1, Emulator.var(34));
        Emulator.press(-5);
        long end = System.currentTimeMillis() + 10000;
        while (((int[]) Emulator.get("counters2"))[2] < 21 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        player = Emulator.get("player");
        assertEquals(3, Emulator.get("stage"));
        assertEquals(0, Emulator.get("room"));
        assertEquals(5, ((int[]) Emulator.get(player, "level"))[0]);
        assertEquals(777, ((int[]) Emulator.get(player, "startPos"))[0]);
        assertArrayEquals(new byte[] {3, 4}, (byte[]) Emulator.get("inventory"));
        // saveState's blocks land where loadGame reads them
        assertEquals(2, ((byte[][]) Emulator.get("slotData"))[0][1]);
        assertEquals(33, ((int[]) Emulator.get("slotValues"))[2]);
        assertEquals(1, ((byte[][]) Emulator.get("clearedFlags"))[13][1]);
        assertEquals(1, ((byte[]) Emulator.get("unlocks"))[9]);
        Emulator.stop();
    }

    @Test
    public void b_newGameOverASaveAsksThenBlanksIt() throws Exception {
        toTitle();
        assertEquals(1, Emulator.var(34));
        Emulator.press(-1);
        Emulator.press(-5);
        assertEquals("asks first", 4, Emulator.state());
        assertEquals(1, record()[0]);
        Emulator.press(-6);
        assertTrue(Emulator.waitFor(2, -1, 2000));
        byte[] blank = record();
        assertEquals(4325, blank.length);
        assertEquals(-1, blank[0]);
    }
}
