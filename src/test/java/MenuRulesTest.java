import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules of the menus: sorted list edits, shop prices and the event queue. */
public class MenuRulesTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        // the sound prompt waits for a key, so the loop leaves the tables alone
        Emulator.waitFor(21, -1, 10000);
    }

    static Object call(String name, Object... args) throws Exception {
        return Emulator.call(Emulator.screen, name, args);
    }

    /** Items go in by the rank of their id, once; removal takes out the first match only. */
    @Test
    public void modifyBytesKeepsRankOrder() throws Exception {
        byte[] list = {3, 6};
        list = (byte[]) call("modifyBytes", list, 5, 1, 0);
        assertArrayEquals(new byte[]{3, 5, 6}, list);
        list = (byte[]) call("modifyBytes", list, 14, 1, 0);
        list = (byte[]) call("modifyBytes", list, 4, 1, 0);
        assertArrayEquals(new byte[]{3, 4, 5, 6, 14}, list);
        // Adding an id already present returns the same array, not a copy.
        assertSame(list, call("modifyBytes", list, 5, 1, 0));
        assertArrayEquals(new byte[]{3, 4, 6, 14}, (byte[]) call("modifyBytes", list, 5, 0, 0));
        // Removing an absent id also returns the same array.
        assertSame(list, call("modifyBytes", list, 7, 0, 0));
        // An empty list takes its first item.
        assertArrayEquals(new byte[]{8}, (byte[]) call("modifyBytes", new byte[0], 8, 1, 0));
    }

    /** A new weapon takes the first free slot and sits by its type; removal frees the slot. */
    @Test
    public void modifyListFillsAndFreesSlots() throws Exception {
        byte[][] slots = (byte[][]) Emulator.get("slotData");
        slots[0][0] = 1;
        slots[0][1] = 5;
        // Slot 1 is the first free one, and type 2 sorts before slot 0's type 5, so it goes first;
        // gameVars[78] holds the slot taken.
        byte[] party = (byte[]) call("modifyList", new byte[]{0}, slots, 1, 2);
        assertArrayEquals(new byte[]{1, 0}, party);
        assertEquals(1, Emulator.var(12));
        assertEquals(1, Emulator.var(78));
        assertEquals(1, slots[1][0]);
        assertEquals(2, slots[1][1]);
        // Type 7 sorts after type 5, so slot 2 goes last.
        party = (byte[]) call("modifyList", party, slots, 1, 7);
        assertArrayEquals(new byte[]{1, 0, 2}, party);
        byte[] full = new byte[30];
        // A 30-entry list counts as full: the same array comes back and gameVars[78] is set to -1.
        assertSame(full, call("modifyList", full, slots, 1, 9));
        assertEquals(-1, Emulator.var(78));
        // Removing slot 1 also marks it free in slotData.
        party = (byte[]) call("modifyList", party, slots, 0, 1);
        assertArrayEquals(new byte[]{0, 2}, party);
        assertEquals(0, slots[1][0]);
    }

    /** Stackables cost price times count; 9..13 rise with every purchase; stage 5 paid halves all. */
    @Test
    public void costOfCountsAndPurchases() throws Exception {
        int[][] stageData = (int[][]) Emulator.get("stageData");
        int[] counts = (int[]) Emulator.get("purchaseCounts");
        stageData[5][2] = 1;
        stageData[5][3] = 0;
        assertEquals(3 * 150, call("costOf", (byte) 4, 3));
        // Item 9 costs 1000 whatever the count.
        assertEquals(1000, call("costOf", (byte) 9, 5));
        counts[11] = 2;
        // Each earlier purchase adds 200: 1000 + 2 * 200 = 1400.
        assertEquals(1000 + 2 * 200, call("costOf", (byte) 9, 1));
        counts[11] = 0;
        stageData[5][3] = 1;
        // 450 halved is 225.
        assertEquals(3 * 150 / 2, call("costOf", (byte) 4, 3));
        stageData[5][3] = 0;
    }

    /** One tick short of the sixth recharge, the next tick recharges it and queues event 121 (its upgrade still locked). */
    @Test
    public void sixthRechargeQueuesEvent121() throws Exception {
        ((byte[][]) Emulator.get("eventDefinitions"))[121][0] = 1;
        ((short[][]) Emulator.get("upgrades"))[23][0] = 0;
        Emulator.set("eventQueue", new int[0]);
        // 44999 is one tick short; the running game loop advances it, so the test only waits.
        // Index 2 keeps its current value.
        int[] recharge = {5, 44999, ((int[]) Emulator.get("rechargeTimer"))[2]};
        Emulator.set("rechargeTimer", recharge);
        // Waits up to about 2 s for the running loop.
        for (int i = 0; i < 100 && recharge[0] < 6; i++) {
            Thread.sleep(20);
        }
        assertEquals(6, recharge[0]);
        assertArrayEquals(new int[]{121}, (int[]) Emulator.get("eventQueue"));
        assertEquals(1, ((short[][]) Emulator.get("upgrades"))[23][0]);
    }

    /** Events queue by priority, a used-up event never queues, and the front one starts first. */
    @Test
    public void eventQueueRunsByPriority() throws Exception {
        byte[][] events = (byte[][]) Emulator.get("eventDefinitions");
        Emulator.set("eventQueue", new int[0]);
        events[10][0] = -1;
        events[58][0] = 2;
        events[130][0] = -1;
        // 0 marks event 54 used up, so it never queues.
        events[54][0] = 0;
        call("queueEvent", 10);
        call("queueEvent", 130);
        call("queueEvent", 58);
        call("queueEvent", 54);
        // A second queueEvent of 130 does not add it twice.
        call("queueEvent", 130);
        // The order follows priority, not the order of the calls.
        assertArrayEquals(new int[]{58, 130, 10}, (int[]) Emulator.get("eventQueue"));
        call("processQueue");
        assertEquals(58, ((int[]) Emulator.get("activeEvent"))[0]);
        // Starting event 58 lowered its count from 2 to 1.
        assertEquals(1, events[58][0]);
        assertArrayEquals(new int[]{130, 10}, (int[]) Emulator.get("eventQueue"));
        // a prompt of priority below 42 is not overlapped
        call("processQueue");
        assertEquals(58, ((int[]) Emulator.get("activeEvent"))[0]);
        // With 130 used up and no active event, the next processQueue skips 130 and starts 10.
        events[130][0] = 0;
        ((int[]) Emulator.get("activeEvent"))[0] = 0;
        call("processQueue");
        assertEquals(10, ((int[]) Emulator.get("activeEvent"))[0]);
        assertEquals(0, ((int[]) Emulator.get("eventQueue")).length);
    }
}
