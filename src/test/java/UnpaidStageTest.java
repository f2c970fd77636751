import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Fresh stores, the billing stand-in unpaid: the requests fail and grant nothing. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UnpaidStageTest {

    /**
     * The tests share one game, and name order runs the gate test first, so the shop test starts
     * from the play state it leaves.
     */
    @BeforeClass
    public static void play() throws Exception {
        Emulator.newGame();
    }

    static int money() throws Exception {
        // The first purse slot holds the player's money.
        return ((int[]) Emulator.get(Emulator.get("player"), "purse"))[0];
    }

    /**
     * Dumps every store's name and records in id order, so any record written or changed between
     * two calls changes the string.
     */
    static String stores() throws Exception {
        StringBuilder s = new StringBuilder();
        for (String name : RecordStore.listRecordStores()) {
            RecordStore r = RecordStore.openRecordStore(name, false);
            s.append(name);
            for (int id = 1; id < r.getNextRecordID(); id++) {
                s.append(Arrays.toString(r.getRecord(id)));
            }
            r.closeRecordStore();
        }
        return s.toString();
    }

    /** Confirm at the gate asks for stage 0; the send fails, and closing leaves stage, room and money. */
    @Test
    public void gateAsksForStage0() throws Exception {
        int money = money();
        Emulator.sendAtGate();
        // The unpaid stub answers at once, so the failure result is already set when the send
        // returns.
        assertEquals("failure result", 3, Emulator.get("requestState"));
        Emulator.pressOn(-5, () -> Emulator.get("requestState"), 5000);
        assertTrue("back to play", Emulator.pressOn(-7, 5000) && Emulator.waitFor(7, 0, 2000));
        // A second of play passes before stage, room and money are read, so a grant that came late
        // would still show up.
        Thread.sleep(1000);
        assertEquals("stage", 0, Emulator.get("stage"));
        assertEquals("room", 1, Emulator.get("room"));
        assertEquals(money, money());
        // Slot 3 of a stage's data is its bought mark.
        assertEquals("not bought", 0, ((int[][]) Emulator.get("stageData"))[0][3]);
    }

    /**
     * In play, the pause menu's Shop opens the stage-5 request (not paid); the send fails,
     * confirm closes the result, back returns to play; * and # stay closed; nothing is granted.
     */
    @Test
    public void shopRequestFailsUnpaid() throws Exception {
        int money = money();
        String saved = stores();

        // 42 and 35 are the MIDP key codes for * and #.
        Emulator.press(42);
        Emulator.press(35);
        assertTrue("* and # stay closed", Emulator.waitFor(7, 0, 100));

        assertTrue("pause menu", Emulator.pressOn(-6, 5000) && Emulator.waitFor(7, 2, 2000));
        Emulator.press(-2); // the menu opens on its fifth row; Shop is the seventh
        Emulator.press(-2);
        // Checks that the row under the cursor holds id 33, the Shop entry.
        assertEquals("Shop", 33, ((byte[]) Emulator.get("pauseMenuEntries"))[((byte[][][]) Emulator.get("menuSelections"))[0][0][0]]);
        assertTrue("request screen", Emulator.pressOn(-5, 5000) && Emulator.waitFor(4, 28, 2000));
        assertEquals(5, Emulator.get("stageIndex"));
        assertEquals(1, Emulator.get("stageRemaining"));
        Emulator.send();
        assertEquals("failure result", 3, Emulator.get("requestState"));
        Emulator.pressOn(-5, () -> Emulator.get("requestState"), 5000);
        assertEquals("result closed", 0, Emulator.get("requestState"));
        assertFalse((Boolean) Emulator.get("requestActive"));
        // Closing the result leaves the request screen open until back is pressed.
        assertTrue(Emulator.waitFor(4, 28, 100));
        assertTrue("back to play", Emulator.pressOn(-7, 5000) && Emulator.waitFor(7, 0, 2000));
        assertFalse((Boolean) Emulator.get("locked"));

        assertEquals(money, money());
        assertEquals(0, ((int[][]) Emulator.get("stageData"))[5][3]);
        // The whole store dump must match, so a failed request may write no record at all.
        assertEquals("no store written", saved, stores());
    }
}
