import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class UnpaidStageTest {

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

    /**
     * In play, the pause menu's Shop opens the stage-5 request (not paid); the send fails,
     * confirm closes the result, back returns to play; * and # stay closed; nothing is granted.
     */
    @Test
    public void shopRequestFailsUnpaid() throws Exception {
        Emulator.newGame();
        int money = ((int[]) Emulator.get(Emulator.get("player"), "startPos"))[0];
        String saved = stores();

        Emulator.press(42);
        Emulator.press(35);
        assertTrue("* and # stay closed", Emulator.waitFor(7, 0, 100));

        Emulator.press(-6);
        assertTrue("pause menu", Emulator.waitFor(7, 2, 2000));
        Emulator.press(-2); // the menu opens on its fifth row; Shop is the seventh
        Emulator.press(-2);
        assertEquals("Shop", 33, ((byte[]) Emulator.get("noticeText"))[((byte[][][]) Emulator.get("cellFlags"))[0][0][0]]);
        Emulator.press(-5);
        assertTrue("request screen", Emulator.waitFor(4, 28, 2000));
        assertEquals(5, Emulator.get("stageIndex"));
        assertEquals(1, Emulator.get("stageRemaining"));
        Emulator.press(-6);
        assertEquals("failure result", 3, Emulator.get("requestState"));
        Emulator.press(-5);
        assertEquals("result closed", 0, Emulator.get("requestState"));
        assertFalse((Boolean) Emulator.get("requestActive"));
        assertTrue(Emulator.waitFor(4, 28, 100));
        Emulator.press(-7);
        assertTrue("back to play", Emulator.waitFor(7, 0, 2000));
        assertFalse((Boolean) Emulator.get("locked"));

        assertEquals(money, ((int[]) Emulator.get(Emulator.get("player"), "startPos"))[0]);
        assertEquals(0, ((int[][]) Emulator.get("stageData"))[5][3]);
        assertEquals("no store written", saved, stores());
    }
}
