/*
 * Plays one continuous game across five tests that JUnit runs in name order. A new game walks,
 * jumps and leaves its first room; the paid gate then leads to stage 1, two monsters and a boss
 * are fought there, and last the map loader is read directly. Each test starts from the room and
 * state the previous one left. The helpers read game fields by reflection through Emulator, and
 * events and settled let each key go in only after the text before it is showing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** New game, a room exit, the paid gate to the next area and a fight there, in one run. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {

    static Object player() throws Exception {
        return Emulator.get("player");
    }

    static int pos(String axis) throws Exception {
        return (Integer) Emulator.get(player(), axis);
    }

    static int[] ints(Object o, String name) throws Exception {
        return (int[]) Emulator.get(o, name);
    }

    /** The event whose text or panel shows in play (0: none) and the events queued behind it. */
    static Object events() throws Exception {
        // The string changes whenever the shown event or the queue changes, for example from "0
        // []" when nothing is up, which gives pressOn a value to watch.
        return ((int[]) Emulator.get("activeEvent"))[0] + " " + Arrays.toString((int[]) Emulator.get("eventQueue"));
    }

    /** Waits until no event is queued (and, with none, none shows), at most 15 s. */
    static boolean settled(boolean none) throws Exception {
        // The sleep sits in the update clause, so the first check runs at once and later ones
        // every 20 ms until the 15 s deadline.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            if (((int[]) Emulator.get("eventQueue")).length == 0 && (!none || ((int[]) Emulator.get("activeEvent"))[0] == 0)) {
                return true;
            }
        }
        return false;
    }

    static void gateTexts(int... keys) throws Exception {
        for (int key : keys) {
            // settled(false) waits only for the queue to drain, since the text just brought up is
            // meant to stay shown.
            assertTrue("gate text on key " + key, Emulator.pressOn(key, NewGameTest::events, 5000));
            assertTrue("shown", settled(false));
        }
    }

    @Test
    public void a_newGameWalksJumpsAndChangesRoom() throws Exception {
        Emulator.newGame();
        Thread.sleep(300);
        assertEquals("stage", 0, Emulator.get("stage"));
        assertEquals("room", 0, Emulator.get("room"));
        assertEquals("on the floor", 20, pos("posY"));
        assertEquals("camera clamped at the left", 0, ((int[]) Emulator.get("cameraPosition"))[0]);

        // posY rises from the floor value 20 to above 40 in a jump, so a larger posY is higher up.
        assertTrue("jumps", Emulator.pressOn(-1, () -> pos("posY") > 40, 3000));
        Thread.sleep(1500);
        assertEquals("lands", 20, pos("posY"));

        // Walks toward x 1000, past the right edge of room 0, so the room changes and the hero
        // reappears at x 14 in room 1.
        Emulator.walkTo(1000, 0);
        assertTrue("room change", Emulator.waitFor(7, 0, 3000));
        assertEquals("next room", 1, Emulator.get("room"));
        assertEquals("entered at the left edge", 14, pos("posX"));
        assertEquals("camera of the one-screen room", 0, ((int[]) Emulator.get("cameraPosition"))[0]);
    }

    /** Behind the purchase check: the gate asks for stage 0, which paid opens it and leads to area 2. */
    @Test
    public void b_paidGateLeadsToTheNextArea() throws Exception {
        Emulator.call(Emulator.get("smsPayment"), "setPaid", true);
        Emulator.sendAtGate();
        assertEquals("paid", 2, Emulator.get("requestState"));
        assertEquals("stage 0 bought", 1, ((int[][]) Emulator.get("stageData"))[0][3]);
        assertTrue("back to play", Emulator.pressOn(-5, 5000) && Emulator.waitFor(7, 0, 2000));
        // the gate's texts, each key once the text before it shows (a timed popup holds the queue):
        // it opens (56) at the end of its animation, then the way through is offered (133, 136)
        assertTrue("no text up", settled(true));
        gateTexts(-5, 48);
        // Row of clearedFlags for the portal the hero stands by; its first byte turns 1 once the
        // gate has opened, and the loop polls it for up to 10 s.
        byte[] gate = ((byte[][]) Emulator.get("clearedFlags"))[((int[]) Emulator.get("nearbyPortal"))[0]];
        for (long end = System.currentTimeMillis() + 10000; gate[0] == 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        assertEquals("the gate opened", 1, gate[0]);
        // After the opening, three more keys step through the texts that offer the way through,
        // which ends in the area change to stage 1.
        gateTexts(-5, 48, -5);
        assertTrue("area change", Emulator.waitFor(26, -1, 5000));
        assertTrue("play", Emulator.waitFor(7, 0, 3000));
        Thread.sleep(1000);
        assertEquals("stage", 1, Emulator.get("stage"));
        assertEquals("room", 0, Emulator.get("room"));
        assertEquals("entry tile x", 40, pos("posX"));
        assertEquals("on the floor", 20, pos("posY"));
    }

    /**
     * In area 2's second room the monsters come at the hero; his attacks kill them, the first
     * levels him up, and their bodies neither hit him nor are hit; he walks over their drops.
     */
    @Test
    public void c_monstersApproachDieAndLieStill() throws Exception {
        Emulator.walkTo(1000, 0);
        assertTrue(Emulator.waitFor(7, 0, 3000));
        assertEquals("second room", 1, Emulator.get("room"));
        Object hero = player();
        assertEquals(1, ints(hero, "level")[0]);
        assertEquals(0, ints(hero, "reward")[0]);
        Object[] monsters = (Object[]) Emulator.get("roomCreatures");
        Object monster = monsters[0];
        byte[][][] drops = (byte[][][]) Emulator.get("dropTables");
        drops[1][2][0] = drops[2][2][0] = 100; // every drop of monsters 1 and 2 is item 1: 10 gold
        // Purse taken before any kill, so the final check counts only the gold from drops.
        int gold = ints(hero, "purse")[0];
        assertEquals(81, ints(monster, "health")[0]);
        int start = (Integer) Emulator.get(monster, "posX");
        long end = System.currentTimeMillis() + 8000;
        // Waits up to 8 s for the monster, which is to the right, to come within 50 px of the
        // hero; the message reports where it began.
        while ((Integer) Emulator.get(monster, "posX") > pos("posX") + 50 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue("approaches from " + start, (Integer) Emulator.get(monster, "posX") <= pos("posX") + 50);

        end = System.currentTimeMillis() + 8000;
        // Presses the attack key back to back, without sleeping, until the monster's health
        // reaches 0 or 8 s pass.
        while (ints(monster, "health")[0] > 0 && System.currentTimeMillis() < end) {
            Emulator.press(-5);
        }
        assertEquals("killed", 0, ints(monster, "health")[0]);
        assertTrue("damage number shown", ((short[]) Emulator.get(monster, "params"))[4] > 0);
        assertEquals("level gained", 2, ints(hero, "level")[0]);
        assertEquals("51 experience, all spent on level 2", 0, ints(hero, "reward")[0]);
        // The level-up panel has to be closed and the upgrade chooser left before the hero can
        // fight the second monster.
        assertTrue("level-up panel", Emulator.waitFor(7, 24, 3000));
        assertTrue(Emulator.pressOn(48, 5000));
        assertTrue("upgrade choice", Emulator.waitFor(4, 29, 3000));
        // Watching phase lets pressOn return once the chooser reacts; its result goes unchecked
        // because the next line verifies the way back to play.
        Emulator.pressOn(-7, () -> Emulator.get("phase"), 5000); // leave the chooser
        assertTrue("back to play", Emulator.pressOn(-5, 5000) && Emulator.waitFor(7, 0, 2000));

        end = System.currentTimeMillis() + 10000;
        while (ints(monsters[1], "health")[0] > 0 && System.currentTimeMillis() < end) {
            Emulator.press(-5);
        }
        assertEquals("second killed", 0, ints(monsters[1], "health")[0]);
        Thread.sleep(1000);
        // Midpoint of the two bodies' x positions, for example 300 and 340 give 320, so the hero
        // overlaps both at once.
        int between = ((Integer) Emulator.get(monster, "posX") + (Integer) Emulator.get(monsters[1], "posX")) / 2;
        hero.getClass().getField("posX").setInt(hero, between); // standing on the bodies
        Thread.sleep(300);
        // Health is sampled after a 300 ms settle and compared 3 s later, so any contact damage
        // from the bodies would show as a drop.
        int health = ints(hero, "health")[0];
        Thread.sleep(3000);
        assertEquals("the bodies do no harm", health, ints(hero, "health")[0]);

        int count = 0;
        for (Object m : monsters) {
            // children[0] holds each monster's drops; walking onto one picks it up and nulls its
            // slot, so afterwards the list must equal one of all nulls of the same length.
            Object[] loot = ((Object[][]) Emulator.get(m, "children"))[0];
            assertTrue("drops made", loot != null);
            for (Object drop : loot) {
                if (drop != null) Emulator.walkTo((Integer) Emulator.get(drop, "posX"), 1);
            }
            assertEquals("each walked over", Arrays.asList(new Object[loot.length]), Arrays.asList(loot));
            // The count is of slots, so the purse check also requires every slot to have held a
            // 10-gold drop: two monsters with three slots each must add 60.
            count += loot.length;
        }
        assertEquals("10 gold a drop", gold + 10 * count, ints(hero, "purse")[0]);
    }

    /** In area 2's third room the boss walks up to the hero and strikes; he kills it, and it drops loot. */
    @Test
    public void d_bossStrikesAndDrops() throws Exception {
        Emulator.walkTo(1000, 1);
        assertTrue(Emulator.waitFor(7, 0, 3000));
        assertEquals("boss room", 2, Emulator.get("room"));
        // The boss room opens on the boss's panel, which the 0 key (code 48) closes before the
        // fight.
        assertTrue("the boss's panel", Emulator.waitFor(7, 25, 3000));
        assertTrue("closed with 0", Emulator.pressOn(48, 5000) && Emulator.waitFor(7, 0, 2000));
        Object hero = player();
        Object boss = ((Object[]) Emulator.get("roomCreatures"))[0];
        assertEquals(11, Emulator.get(boss, "frameSet"));
        int health = ints(hero, "health")[0];
        long end = System.currentTimeMillis() + 15000;
        // The hero stands still for up to 15 s; the boss has to walk up and land a blow on its
        // own.
        while (ints(hero, "health")[0] == health && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue("the boss's blow lands", ints(hero, "health")[0] < health);

        end = System.currentTimeMillis() + 20000;
        while (ints(boss, "health")[0] > 0 && System.currentTimeMillis() < end) {
            Emulator.press(-5);
        }
        assertEquals("boss killed", 0, ints(boss, "health")[0]);
        Object[][] loot = (Object[][]) Emulator.get(boss, "children");
        // loot is the boss's children array, read again each round; its first entry stays null
        // until the death pose has played and the drops exist, for up to 5 s.
        for (end = System.currentTimeMillis() + 5000; loot[0] == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        assertTrue("its death pose drops loot", loot[0] != null && loot[0].length > 0);
    }

    @Test
    public void e_mapLoaderReadsLayers() throws Exception {
        // Loads map 1 directly through the screen, outside play. The map is 240 × 260; in
        // collision layer 0, 0 is solid, 3 << 3 (24) is a one-way platform and -1 is empty. Ground
        // layer 1 holds 15 tiles as triples, 45 shorts.
        Emulator.call(Emulator.screen, "loadMap", 1);
        assertEquals(240, Emulator.get("mapWidth"));
        assertEquals(260, Emulator.get("mapHeight"));
        short[][] coll = ((short[][][]) Emulator.get("collisionLayers"))[0];
        assertEquals("solid floor", 0, coll[11][0]);
        assertEquals("one-way platform", 3 << 3, coll[4][3]);
        assertEquals("empty cell", -1, coll[4][4]);
        assertEquals("ground tiles as triples", 12 * 3 + 3 * 3, ((short[][]) Emulator.get("groundLayers"))[1].length);
    }
}
