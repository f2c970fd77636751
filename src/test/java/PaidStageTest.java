import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class PaidStageTest {

    static int[][] stageData() throws Exception {
        return (int[][]) Emulator.get("stageData");
    }

    /** Stage progress as saved in the stage store: one int per stage. */
    static int saved(int stage) throws Exception {
        // Record 1 of the stage store. Stage n is the big-endian int at bytes 4n..4n+3; stage 5,
        // for example, is read from bytes 20..23.
        byte[] r = RecordStore.openRecordStore("stage", false).getRecord(1);
        return new java.io.DataInputStream(new java.io.ByteArrayInputStream(r, stage * 4, 4)).readInt();
    }

    /** Opens the pause menu in play by its key and confirms its entry (row of pauseMenuEntries). */
    static void pauseEntry(int row) throws Exception {
        assertTrue("pause menu", Emulator.pressOn(-6, 5000) && Emulator.waitFor(7, 2, 2000));
        // Each -2 moves down one row from row 4, so row 6 takes two presses. The row is asserted
        // before confirming.
        for (int i = 4; i < row; i++) { // the menu opens on row 4
            Emulator.press(-2);
        }
        assertEquals(row, ((byte[][][]) Emulator.get("menuSelections"))[0][0][0]);
        Emulator.pressOn(-5, 5000);
    }

    /**
     * With the stand-in set to pay: stage 5 opens the shop, stage 1 pays money, stage 6 takes two
     * steps, stage 7 grants its NPC's weapon, stage 0 (asked for at the gate) pays money and opens
     * the secret pages; the progress and the save are written to both stores.
     */
    @Test
    public void paidStagesGrantAndSave() throws Exception {
        // A fresh game, so the stage and save stores start from new-game progress.
        Emulator.newGame();
        ClassLoader game = Emulator.screen.getClass().getClassLoader();
        int[] money = (int[]) Emulator.get(Emulator.get("player"), "purse");
        int start = money[0];
        Emulator.call(Emulator.get("smsPayment"), "setPaid", true);
        ((int[]) Emulator.get("itemCounts"))[3] = 1; // a potion held: the shop opens on its list

        pauseEntry(6); // 33 shop: stage 5 is not paid yet
        assertTrue("stage 5 request", Emulator.waitFor(4, 28, 2000));
        assertEquals(5, Emulator.get("stageIndex"));
        Emulator.send();
        assertEquals("done", 2, Emulator.get("requestState"));
        assertEquals(1, stageData()[5][3]);
        assertEquals(1, saved(5));
        // Paying a stage also writes the 4325-byte save record.
        assertEquals(4325, RecordStore.openRecordStore("save", false).getRecord(1).length);
        assertTrue("stage-5 shop", Emulator.pressOn(-5, 5000) && Emulator.waitFor(4, 12, 2000));

        // stage 1 from the shop: 10000 money, repeatable
        assertTrue(Emulator.pressOn(48, 5000) && Emulator.waitFor(4, 28, 2000));
        Emulator.press(-2);
        // Stage indices 1 and 2 share a row, so -1 is needed to reach stage 1.
        assertEquals("down pairs stage 1 with 2", 2, Emulator.get("stageIndex"));
        Emulator.press(-1);
        assertEquals(1, Emulator.get("stageIndex"));
        Emulator.send();
        assertEquals(start + 10000, money[0]);
        // A repeatable stage resets its progress to 0 after paying. The 10000 can be earned again.
        assertEquals("repeatable starts over", 0, stageData()[1][3]);
        assertTrue("back in the shop", Emulator.pressOn(-5, 5000) && Emulator.waitFor(4, 12, 2000));

        // Opened directly rather than from a menu. requestState 4 means one step is done with one
        // step remaining.
        Emulator.call(Emulator.screen, "startStage", 6); // two steps: the first leaves one
        Emulator.send();
        assertEquals("step done", 4, Emulator.get("requestState"));
        assertEquals(1, Emulator.get("stageRemaining"));
        Emulator.send();
        assertEquals(2, Emulator.get("requestState"));
        assertEquals(2, saved(6));
        // the play loop lives on through notice 111 (money >= 10000), role 32's pose 100
        assertTrue("stage 6 closes to play", Emulator.pressOn(-5, 5000) && Emulator.waitFor(7, 0, 2000));

        // a stage-7 NPC in room 0 carrying weapon 31 at 50 %, beside the new game's one-weapon party
        ((byte[][][][]) Emulator.get("itemTable"))[0] = new byte[][][] {{{0}, {1, 1, 31, 0, 7, 0, 50, 0, 0, 0}}};
        // Array.newInstance needs the Actor class from the game's own class loader. The class on
        // the test classpath would not match the field's type.
        Emulator.set("decor", java.lang.reflect.Array.newInstance(game.loadClass("game.Actor"), 1));
        Object player = Emulator.get("player");
        Emulator.call(Emulator.screen, "startStage", 7); // as triggerEvents opens it
        Emulator.send();
        assertEquals(2, Emulator.get("requestState"));
        assertEquals("NPC done", 1, ((byte[][][][]) Emulator.get("itemTable"))[0][0][1][3]);
        assertEquals("weapon granted", 2, ((byte[]) Emulator.get("ownedItems")).length);
        // var 78 is the slot that received the granted weapon, which the player then holds.
        int slot = Emulator.var(78);
        assertEquals(4, ((byte[][]) Emulator.get("slotData"))[slot][2]);
        assertEquals(slot, ((Number) Emulator.get(player, "weaponSlot")).intValue());
        assertTrue("stage 7 closes to play", Emulator.pressOn(-5, 5000) && Emulator.waitFor(7, 0, 2000));

        Emulator.sendAtGate();
        // 10000 from stage 1 plus 5000 from stage 0 gives start + 15000.
        assertEquals(start + 15000, ((int[]) Emulator.get(Emulator.get("player"), "purse"))[0]);
        assertEquals(1, saved(0));
        assertTrue("stage 0 closes to play", Emulator.pressOn(-5, 5000) && Emulator.waitFor(7, 0, 2000));
        pauseEntry(5); // 31 pages, open now that stage 0 is paid
        assertTrue("secret pages", Emulator.waitFor(4, 30, 2000));
        Emulator.press(-5);
        // var 67 counts the pages. After -4, var 66 is the second page, index 1.
        assertEquals("two pages", 2, Emulator.var(67));
        Emulator.press(-4);
        assertEquals(1, Emulator.var(66));
        assertEquals("Secret page 2", ((String[][]) Emulator.get("stringTable"))[0][1]);
        Emulator.press(-7); // the page view back to its list
        Emulator.press(-7);
        assertTrue("pages close to play", Emulator.waitFor(7, 0, 2000));
    }
}
