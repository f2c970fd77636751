import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class UnpaidStageTest {

    /** Shop key '0' opens the stage-1 request; the unpaid send fails, nothing is granted or saved. */
    @Test
    public void requestFailsUnpaid() throws Exception {
        Emulator.start();
        assertTrue(Emulator.waitFor(21, -1, 8000));
        // the shop screen before play: a player of its own (the new-game reset needs loaded roles)
        Emulator.set("player", Emulator.screen.getClass().getClassLoader().loadClass("game.ActorConfig").newInstance());
        Emulator.call(Emulator.screen, "setState", Emulator.get("state"), 4);
        Emulator.call(Emulator.screen, "setFlags", Emulator.get("flags"), 12);
        Emulator.press(48);
        assertTrue("request screen", Emulator.waitFor(4, 28, 2000));
        assertEquals(1, Emulator.get("stageIndex"));
        assertEquals(1, Emulator.get("stageRemaining"));
        Emulator.press(-2);
        assertEquals("down pairs stage 1 with 2", 2, Emulator.get("stageIndex"));
        Emulator.press(-1);
        Emulator.press(-6);
        assertEquals("failure result", 3, Emulator.get("requestState"));
        int[] money = (int[]) Emulator.get(Emulator.get("player"), "startPos");
        assertEquals(0, money[0]);
        assertEquals(0, ((int[][]) Emulator.get("stageData"))[1][3]);
        // the start-up load wrote the stage store's defaults (all zero); no progress was saved
        assertEquals("[stage]", java.util.Arrays.toString(RecordStore.listRecordStores()));
        assertEquals(0, RecordStore.openRecordStore("stage", false).getRecord(1)[7]);
        Emulator.press(-5);
        assertEquals("result closed", 0, Emulator.get("requestState"));
        assertFalse((Boolean) Emulator.get("requestActive"));
        Emulator.press(-7);
        assertTrue("back to the shop", Emulator.waitFor(4, 12, 2000));
    }
}
