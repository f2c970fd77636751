import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.FixMethodOrder;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** The menus of play, driven by keys: pause menu, map, status tabs, shop and the save point. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayMenusTest {

    static Object player;

    @BeforeClass
    public static void play() throws Exception {
        Emulator.newGame();
        Thread.sleep(1500);
        player = Emulator.get("player");
    }

    static int[] ints(Object o, String name) throws Exception {
        return (int[]) Emulator.get(o, name);
    }

    static int money() throws Exception {
        return ints(player, "purse")[0];
    }

    /**
     * Sets posX directly rather than walking. The 400 ms lets the game notice any trigger at the
     * new place.
     */
    static void walkTo(int x) throws Exception {
        player.getClass().getField("posX").setInt(player, x);
        Thread.sleep(400);
    }

    /** Left soft key pauses; the cursor starts on Map, which opens the map; back returns to play. */
    @Test
    public void a_pauseMenuOpensTheMap() throws Exception {
        assertTrue(Emulator.pressOn(-6, 5000) && Emulator.waitFor(7, 2, 2000));
        // Play is locked while the pause menu is up and unlocked again once play resumes.
        assertEquals(true, Emulator.get("locked"));
        // Down then up returns the cursor to Map, where it opened, which also checks that the
        // cursor moves.
        Emulator.press(-2);
        Emulator.press(-1);
        assertTrue(Emulator.pressOn(-5, 5000) && Emulator.waitFor(7, 13, 2000));
        assertTrue(Emulator.pressOn(-7, 5000) && Emulator.waitFor(7, 0, 2000));
        assertEquals(false, Emulator.get("locked"));
    }

    /** 0 opens the map on the hero's cell; the cursor moves right and left, then 0 closes it. */
    @Test
    public void b_mapCursorMoves() throws Exception {
        assertTrue(Emulator.pressOn(48, 5000) && Emulator.waitFor(7, 13, 2000));
        // var 17 is the map cursor's x.
        int x = Emulator.var(17);
        Emulator.press(-4);
        int right = Emulator.var(17);
        assertTrue(right > x);
        Emulator.press(-3);
        assertTrue(Emulator.var(17) < right);
        assertTrue(Emulator.pressOn(48, 5000) && Emulator.waitFor(7, 0, 2000));
    }

    /**
     * Right soft key opens the status tabs; on the third tab the Tonic on the bottom row is used up
     * (the row goes back to the Herb and the shop's list drops it), then the last herb heals and
     * goes, and the emptied tab still takes keys.
     */
    @Test
    public void c_statusTabsUseAnItem() throws Exception {
        int[] health = ints(player, "health");
        int[] counts = (int[]) Emulator.get("itemCounts");
        // above a quarter, where play would use a herb by itself; a herb and a tonic, one each
        health[0] = 150;
        counts[3] = 1;
        // Grants one item 7, the Tonic, whose count counts[7] must reach 0.
        Emulator.call(Emulator.screen, "applyReward", 7, 1, 0);
        assertTrue(Emulator.pressOn(-7, 5000) && Emulator.waitFor(4, 11, 2000));
        // Two presses of -4 move from the first tab to the third, tab index 2.
        Emulator.press(-4);
        Emulator.press(-4);
        assertEquals(2, ((Number) Emulator.get("currentTab")).intValue());
        Emulator.press(-2);
        Emulator.press(-5);
        Emulator.press(-5);
        assertEquals(0, counts[7]);
        Emulator.press(-5);
        assertEquals(0, ((byte[][][]) Emulator.get("menuSelections"))[2][0][0]);
        for (byte id : (byte[]) Emulator.get("itemIds")) {
            assertTrue(id != 7);
        }
        Emulator.press(-5);
        Emulator.press(-5);
        // The last herb raised health from 150 to 250.
        assertEquals(250, health[0]);
        assertEquals(0, counts[3]);
        assertEquals(0, ((byte[]) Emulator.get("inventory")).length);
        Emulator.press(-5);
        // 5 on the emptied list is refused, and the game goes on
        Emulator.press(-5);
        assertTrue(Emulator.pressOn(-7, 5000) && Emulator.waitFor(7, 0, 2000));
    }

    /** The save point's panel needs 100 money; its paid choice heals and takes 100. */
    @Test
    public void d_savePointCharges() throws Exception {
        Object point = ((Object[]) Emulator.get("roomNpcs"))[0];
        int x = point.getClass().getField("posX").getInt(point);
        // 99 is one short of the 100 the panel needs, so flags must stay 0.
        ints(player, "purse")[0] = 99;
        walkTo(x);
        Thread.sleep(500);
        assertEquals(0, Emulator.flags());
        // Stepping 200 away and back makes the point trigger again with 150 money and 1 health.
        walkTo(x + 200);
        ints(player, "purse")[0] = 150;
        ints(player, "health")[0] = 1;
        walkTo(x);
        assertTrue(Emulator.waitFor(7, 14, 2000));
        Emulator.pressOn(-5, PlayMenusTest::money, 5000);
        // 150 - 100 = 50, and health is restored to its maximum, health[1].
        assertEquals(50, money());
        assertEquals(ints(player, "health")[1], ints(player, "health")[0]);
        // the save step (phase 0) runs by itself, then back closes the panel
        for (int i = 0; i < 50 && ((Number) Emulator.get("phase")).intValue() != 1; i++) {
            Thread.sleep(100);
        }
        assertTrue(Emulator.pressOn(-7, 5000) && Emulator.waitFor(7, 0, 2000));
        walkTo(x + 200);
    }
    /** The shop keeper's text leads into the shop: buying 2 herbs costs money, selling one pays, too little money refuses. */
    @Test
    public void e_shopKeeperBuysAndSells() throws Exception {
        // the shop keeper stands in the next room
        DisplayAccess d = MIDletBridge.getMIDletAccess(Emulator.midlet).getDisplayAccess();
        // The key is held down and released by hand so the hero walks until the room changes. This
        // takes at most 500 × 20 ms = 10 s.
        d.keyPressed(-4);
        for (int i = 0; i < 500 && (Integer) Emulator.get("room") == 0; i++) {
            Thread.sleep(20);
        }
        d.keyReleased(-4);
        assertTrue(Emulator.waitFor(7, 0, 3000));
        Thread.sleep(500);
        Object keeper = ((Object[]) Emulator.get("roomNpcs"))[0];
        walkTo(keeper.getClass().getField("posX").getInt(keeper));
        // a timed popup of the room change may still be up: cut it short, then the greeting runs
        ((short[]) Emulator.get("gameVars"))[38] = 1;
        for (int i = 0; i < 50 && ((int[]) Emulator.get("activeEvent"))[0] != 54; i++) {
            Thread.sleep(100);
        }
        assertEquals(54, ((int[]) Emulator.get("activeEvent"))[0]);
        // the greeting's two pages turn with the left soft key
        for (int i = 0; i < 10 && Emulator.state() != 4; i++) {
            Emulator.press(-6);
            Thread.sleep(300);
        }
        assertTrue("shop", Emulator.waitFor(4, 12, 3000));
        int[] counts = (int[]) Emulator.get("itemCounts");
        ints(player, "purse")[0] = 1000;
        int herbs = counts[3];
        Emulator.press(-5);
        Emulator.press(-4);
        // var 8 is the quantity to buy: 2 after one -4.
        assertEquals(2, Emulator.var(8));
        Emulator.press(-5);
        // purse[1] holds the shown price, which must equal costOf(3, 2).
        int price = ints(player, "purse")[1];
        assertEquals(Emulator.call(Emulator.screen, "costOf", (byte) 3, 2), price);
        Emulator.press(-5);
        assertEquals(1000 - price, money());
        assertEquals(herbs + 2, counts[3]);
        Emulator.press(-5);
        // sell tab: one herb for half its price
        Emulator.press(-4);
        assertEquals(1, ((Number) Emulator.get("currentTab")).intValue());
        Emulator.press(-5);
        Emulator.press(-5);
        Emulator.press(-5);
        // The sale pays 25, half a herb's price, so a herb costs 50.
        assertEquals(1000 - price + 25, money());
        assertEquals(herbs + 1, counts[3]);
        Emulator.press(-5);
        // not enough money: refused, nothing changes; confirming then offers the paid money stage
        Emulator.press(-3);
        ints(player, "purse")[0] = 10;
        Emulator.press(-5);
        // tabSteps 3 is the refused step. Money and herbs stay unchanged.
        assertEquals(3, ((byte[]) Emulator.get("tabSteps"))[0]);
        assertEquals(1, ((Number) Emulator.get("phase")).intValue());
        assertEquals(10, money());
        assertEquals(herbs + 1, counts[3]);
        assertTrue(Emulator.pressOn(-5, 5000) && Emulator.waitFor(4, 28, 2000));
        assertEquals(1, Emulator.get("stageIndex"));
    }

}
