import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** New game, walking through a room exit, and the gate to the next area, in one run. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {

    static Object player() throws Exception {
        return Emulator.get("player");
    }

    static int pos(String axis) throws Exception {
        return (Integer) Emulator.get(player(), axis);
    }

    /** Holds LEFT or RIGHT until the hero passes x (or the room changes), then lets go. */
    static void walkTo(int x, int room) throws Exception {
        DisplayAccess d = MIDletBridge.getMIDletAccess(Emulator.midlet).getDisplayAccess();
        int key = pos("posX") < x ? -4 : -3;
        d.keyPressed(key);
        long end = System.currentTimeMillis() + 10000;
        while ((key == -4 ? pos("posX") < x : pos("posX") > x) && (Integer) Emulator.get("room") == room
                && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        d.keyReleased(key);
        Thread.sleep(300);
    }

    @Test
    public void a_newGameWalksJumpsAndChangesRoom() throws Exception {
        Emulator.start();
        assertTrue("sound prompt", Emulator.waitFor(21, -1, 15000));
        Emulator.press(-5);
        assertTrue("title", Emulator.waitFor(4, 1, 5000));
        Thread.sleep(300);
        Emulator.press(-5);
        assertTrue("story", Emulator.waitFor(4, 18, 15000));
        Thread.sleep(300); // the story's music loads first
        Emulator.press(48);
        assertTrue("play", Emulator.waitFor(7, 0, 3000));
        Thread.sleep(800);
        assertEquals("stage", 0, Emulator.get("stage"));
        assertEquals("room", 0, Emulator.get("room"));
        assertEquals("on the floor", 20, pos("posY"));
        assertEquals("camera clamped at the left", 0, ((int[]) Emulator.get("camera2"))[0]);

        Emulator.press(-1);
        assertTrue("jumps", pos("posY") > 40);
        Thread.sleep(1500);
        assertEquals("lands", 20, pos("posY"));

        walkTo(1000, 0);
        assertTrue("room change", Emulator.waitFor(7, 0, 3000));
        assertEquals("next room", 1, Emulator.get("room"));
        assertEquals("entered at the left edge", 14, pos("posX"));
        assertEquals("camera of the one-screen room", 0, ((int[]) Emulator.get("camera2"))[0]);
    }

    @Test
    public void b_gateLeadsToTheNextArea() throws Exception {
        walkTo(100, 1);
        assertEquals("at the gate", 1, Emulator.var(49));
        Emulator.press(-5);
        Thread.sleep(1000);
        Emulator.press(48);
        Thread.sleep(1500);
        Emulator.press(-5);
        Thread.sleep(1000);
        Emulator.press(48);
        Thread.sleep(1000);
        Emulator.press(-5);
        assertTrue("area change", Emulator.waitFor(26, -1, 5000));
        assertTrue("play", Emulator.waitFor(7, 0, 3000));
        Thread.sleep(1000);
        assertEquals("stage", 1, Emulator.get("stage"));
        assertEquals("room", 0, Emulator.get("room"));
        assertEquals("entry tile x", 40, pos("posX"));
        assertEquals("on the floor", 20, pos("posY"));
    }

    @Test
    public void c_mapLoaderReadsLayers() throws Exception {
        Emulator.call(Emulator.screen, "loadMap", 1);
        assertEquals(240, Emulator.get("mapWidth"));
        assertEquals(260, Emulator.get("mapHeight"));
        short[][] coll = ((short[][][]) Emulator.get("collisionLayers"))[0];
        assertEquals("solid floor", 0, coll[11][0]);
        assertEquals("one-way platform", 3 << 3, coll[4][3]);
        assertEquals("empty cell", -1, coll[4][4]);
        assertEquals("ground tiles as triples", 12 * 3 + 3 * 3, ((short[][]) Emulator.get("tileFlags"))[1].length);
    }
}
