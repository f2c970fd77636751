import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Combat rules run through the game's own methods on the running screen (from the loading screen on). */
public class CombatRulesTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        // State 1 with any overlay is the loading screen; the role assets below are loaded only
        // once it is reached.
        assertTrue("loading", Emulator.waitFor(1, -1, 10000));
        Emulator.call(Emulator.screen, "loadRoleAssets", 0);
        Emulator.call(Emulator.screen, "loadRoleAssets", 1);
        Emulator.call(Emulator.screen, "loadRoleAssets", 26);
    }

    /**
     * Boxed as a Byte because reflection widens values but never narrows them, so an Integer would
     * not set a byte field.
     */
    static final Object KIND0 = (byte) 0;

    static Object spawn(int type, int x, int level) throws Exception {
        // The (byte) cast is needed for the same reason: Method.invoke will not narrow a boxed int
        // to a byte parameter.
        return Emulator.call(Emulator.screen, "spawnActor", type, (byte) 0, x, 20, 0, 260, 240, 260, level);
    }

    /**
     * Returns the actor's own array, so writes through it change the actor.
     */
    static int[] ints(Object o, String name) throws Exception {
        return (int[]) Emulator.get(o, name);
    }

    /** A fresh level-1 hero with 300 HP and defence 10 as the screen's player. */
    static Object hero() throws Exception {
        Object h = spawn(0, 0, 0);
        ints(h, "health")[0] = ints(h, "health")[1] = 300;
        ints(h, "defense")[1] = 10;
        ints(h, "level")[0] = 1;
        Emulator.field(h, "kind").set(h, KIND0);
        // Kills and experience go to the screen's player, so each test's hero is registered here.
        Emulator.set("player", h);
        return h;
    }

    /** Stats are base + level * step + level^2 / divisor from the type's statTable row; bosses use bossHealth. */
    @Test
    public void statsScaleWithLevel() throws Exception {
        // Arguments are base, step, divisor and level: 100 + 3 * 5 + 9 / 4 = 117, with the square
        // divided by integer division.
        assertEquals(117, Emulator.call(Emulator.screen, "statAtLevel", 100, 5, 4, 3));
        Object m = spawn(1, 100, 3);
        assertEquals(60 + 3 * 20 + 9, ints(m, "health")[1]);
        assertEquals(15 + 3 * 2 + 9 / 4, ints(m, "attack")[1]);
        assertEquals(10 + 3 + 9 / 4, ints(m, "defense")[1]);
        assertEquals(40 + 3 * 10 + 9, ints(m, "reward")[1]);
        Object b = spawn(11, 100, 2);
        // The boss's 400 comes from bossHealth, not from the level formula.
        assertEquals(400, ints(b, "health")[0]);
        assertEquals(10 + 20 + 40, ints(b, "reward")[1]);
    }

    /**
     * A hit does attack * 50 / defence - 50 (+-10%), a critical one (1 in 10, marked in toggles[12])
     * 150% of it; the kill gives the reward as experience and a level.
     */
    @Test
    public void damageKillsAndGivesExperience() throws Exception {
        Object h = hero();
        Object m = spawn(1, 100, 1); // health 81, defence 11, reward 51
        ((short[]) Emulator.get("gameVars"))[5] = 0;
        // Attack 40 against defence 11: 40 * 50 / 11 = 181, minus 50 gives 131 before the +-10%
        // spread.
        Emulator.call(Emulator.screen, "applyDamage", m, 40, 1, 0, 0);
        int dealt = ((short[]) Emulator.get(m, "params"))[4];
        // A critical hit would be 131 * 150 / 100 = 196; toggles[12] tells which one to expect.
        int hit = ((boolean[]) Emulator.get(m, "toggles"))[12] ? 131 * 150 / 100 : 131;
        // For 131 the accepted range is 117 to 144.
        assertTrue("damage " + dealt, dealt >= hit * 90 / 100 && dealt <= hit * 110 / 100);
        // Any hit in that range exceeds the 81 HP, and health stops at 0.
        assertEquals(0, ints(m, "health")[0]);
        assertEquals(2, ints(h, "level")[0]);
        assertEquals(0, ints(h, "reward")[0]);
        // The reward of 51 exactly meets level 1's need, so nothing carries over; level 2 needs 2
        // + 30 + 80 = 112.
        assertEquals(2 + 30 + 2 * 2 * 20, ints(h, "reward")[1]);
    }

    /** Level 1 needs 30 + 1 + 20 = 51 experience; 50 is not enough, one more raises the level. */
    @Test
    public void levelUpThreshold() throws Exception {
        Object h = hero();
        Emulator.call(Emulator.screen, "gainExperience", h, 50);
        assertEquals(1, ints(h, "level")[0]);
        assertEquals(50, ints(h, "reward")[0]);
        Emulator.call(Emulator.screen, "gainExperience", h, 1);
        assertEquals(2, ints(h, "level")[0]);
        assertEquals(1, ints(h, "level")[2]);
        assertEquals(310, ints(h, "health")[1]);
        assertEquals(310, ints(h, "health")[0]);
    }

    /** Monster script 0: face the hero, speed 3, walk 60 px toward him, then wait for arrival. */
    @Test
    public void monsterScriptSteps() throws Exception {
        Object h = hero();
        Object m = spawn(1, 100, 1);
        Emulator.call(Emulator.screen, "setScript", m, 0, 0);
        Emulator.field(m, "restartRequested").set(m, true);
        Emulator.call(Emulator.screen, "runScript", m, h);
        assertEquals(2, ((Number) Emulator.get(m, "dir")).intValue());
        assertEquals(3, ((byte[]) Emulator.get(m, "speeds"))[0]);
        // The monster starts at x 100, so 60 px toward the hero at 0 puts its target at 40.
        assertEquals(40, ints(m, "waypoint")[2]);
        assertEquals(1, ((byte[]) Emulator.get(m, "poseIds"))[0]);
        assertEquals(10, Emulator.get(m, "scriptPos"));
        Emulator.call(Emulator.screen, "runScript", m, h);
        // No movement runs between the two calls, so the script stays on its waiting step.
        assertEquals("waits until it arrives", 10, Emulator.get(m, "scriptPos"));
    }

    /**
     * The new game's weapon slot adds its stat (50), scaled by its level (100% at 4, 25% at 1), to
     * the hero's attack of 20; its three gems add 10 each to their bonuses.
     */
    @Test
    public void slotStatsAddToAttack() throws Exception {
        Emulator.call(Emulator.screen, "initNewGame");
        Object h = Emulator.get("player");
        Emulator.call(Emulator.screen, "updatePlayerStats");
        assertEquals(20 + 50, ints(h, "attack")[1]);
        int[] bonuses = (int[]) Emulator.get("bonuses");
        assertEquals("damage cut, life steal, drops", "10, 10, 10", bonuses[3] + ", " + bonuses[5] + ", " + bonuses[8]);
        ((byte[][]) Emulator.get("slotData"))[0][2] = 1;
        Emulator.call(Emulator.screen, "selectPlayerSlot", 0);
        Emulator.call(Emulator.screen, "updatePlayerStats");
        assertEquals(20 + 50 / 4, ints(h, "attack")[1]);
        java.util.Arrays.fill(bonuses, 0); // the other tests' damage has no gems
    }

    /**
     * A killed boss's death pose (script 10) makes its drops on the trigger frame (hold 0), from its
     * dropTables row; with all the weight on its first drop, one drop is weapon 31, and walking over
     * it adds a weapon slot of type 0 with its stat.
     */
    @Test
    public void bossDeathPoseTriggerMakesDrops() throws Exception {
        Emulator.call(Emulator.screen, "loadRoleAssets", 11);
        Emulator.call(Emulator.screen, "loadRoleAssets", 28);
        Object h = hero();
        Object b = spawn(11, 100, 1);
        Emulator.call(Emulator.screen, "setScript", b, 10, 0);
        Emulator.call(Emulator.screen, "setAnimation", b, 4, 1);
        ((short[]) Emulator.get("gameVars"))[45] = 0;
        byte[][] table = ((byte[][][]) Emulator.get("dropTables"))[11];
        table[1][0] = 0;
        table[2] = new byte[]{100, 0, 0, 0, 0};
        Object[][] loot = (Object[][]) Emulator.get(b, "children");
        int frame = 0;
        // framePosition is read before each update, so frame holds the frame whose update made the
        // drops; at most ten updates run.
        for (int i = 0; i < 10 && loot[0] == null; i++) {
            frame = (Integer) Emulator.get(b, "framePosition");
            Emulator.call(Emulator.screen, "updateAnimation", b);
        }
        assertTrue("drops made", loot[0] != null && loot[0].length > 0);
        assertEquals("on frame 1", 1, frame);
        assertEquals("the first drop is the weapon", 31, Emulator.get(loot[0][0], "carriedItem"));
        for (int i = 1; i < loot[0].length; i++) {
            assertEquals("one weapon, then the second drop", 4, Emulator.get(loot[0][i], "carriedItem"));
        }
        // The pickup replaces ownedItems with a longer array, so the old length is kept here and
        // the array is read again below.
        int slots = ((byte[]) Emulator.get("ownedItems")).length;
        Object weapon = loot[0][0];
        // Standing the hero on the weapon's position is what lets collectDrops take it.
        Emulator.field(h, "posX").set(h, Emulator.get(weapon, "posX"));
        Emulator.field(h, "posY").set(h, Emulator.get(weapon, "posY"));
        Emulator.call(Emulator.screen, "collectDrops", b);
        assertEquals("taken", null, loot[0][0]);
        byte[] owned = (byte[]) Emulator.get("ownedItems");
        assertEquals("a weapon slot added", slots + 1, owned.length);
        int slot = owned[slots];
        assertEquals("of type 0", 0, ((byte[][]) Emulator.get("slotData"))[slot][1]);
        assertTrue("with its stat", ((int[]) Emulator.get("slotStats"))[slot] > 0);
    }

    /** Contact damage is cut to 30%; at 0 HP the hero slows down, fades and reaches game over (7/19). */
    @Test
    public void heroDeathLeadsToGameOver() throws Exception {
        Object h = hero();
        ((short[]) Emulator.get("gameVars"))[5] = 0;
        // Defence 10: 40 * 50 / 10 - 50 = 150, cut to 30% gives 45, so 40 to 49 are accepted.
        Emulator.call(Emulator.screen, "applyDamage", h, 40, 0, 0, 1);
        int dealt = 300 - ints(h, "health")[0];
        assertTrue("contact damage " + dealt, dealt >= 45 * 90 / 100 && dealt <= 45 * 110 / 100);
        // With 5 HP left, the next contact hit of at least 40 takes health to 0.
        ints(h, "health")[0] = 5;
        Emulator.call(Emulator.screen, "applyDamage", h, 40, 0, 0, 1);
        assertEquals(0, ints(h, "health")[0]);
        Emulator.call(Emulator.screen, "updateDeath");
        // The first updateDeath call slows the game to a frame delay of 300.
        assertEquals(300, Emulator.get("frameDelay"));
        // At most 20 further calls to reach state 7.
        for (int i = 0; i < 20 && Emulator.state() != 7; i++) {
            Emulator.call(Emulator.screen, "updateDeath");
        }
        assertEquals(7, Emulator.state());
        assertEquals(19, Emulator.flags());
        assertEquals(80, Emulator.get("frameDelay"));
        assertEquals(255, ((int[]) Emulator.get("fadeOverlay"))[0]);
    }
}
