import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A new game, area 2's monsters placed in the first room, the hero's attacks kill one and he levels up. */
public class CombatPlayTest {

    static int[] ints(Object o, String name) throws Exception {
        return (int[]) Emulator.get(o, name);
    }

    @Test
    public void monsterApproachesDiesAndGivesExperience() throws Exception {
        Emulator.newGame();
        Object hero = Emulator.get("player");
        assertEquals(1, ints(hero, "level")[0]);
        assertEquals(0, ints(hero, "reward")[0]);

        // the monsters of area 2's second room, spawned here by the game's room loader
        Emulator.set("stage", 1);
        Emulator.set("room", 1);
        Emulator.call(Emulator.screen, "loadMonsters");
        Emulator.set("room", 0);
        Emulator.set("stage", 0);
        Object monster = ((Object[]) Emulator.get("enemies2"))[0];
        assertEquals(81, ints(monster, "health")[0]);
        int start = (Integer) Emulator.get(monster, "posX");
        long end = System.currentTimeMillis() + 8000;
        while ((Integer) Emulator.get(monster, "posX") > 110 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue("approaches from " + start, (Integer) Emulator.get(monster, "posX") <= 110);

        end = System.currentTimeMillis() + 8000;
        while (ints(monster, "health")[0] > 0 && System.currentTimeMillis() < end) {
            Emulator.press(-5);
        }
        assertEquals("killed", 0, ints(monster, "health")[0]);
        assertTrue("damage number shown", ((short[]) Emulator.get(monster, "params"))[4] > 0);
        assertEquals("level gained", 2, ints(hero, "level")[0]);
        assertEquals("51 experience, all spent on level 2", 0, ints(hero, "reward")[0]);
        assertTrue("level-up panel", Emulator.waitFor(7, 24, 3000));
        Emulator.press(48);
        assertTrue("upgrade choice", Emulator.waitFor(4, 29, 3000));
    }
}
