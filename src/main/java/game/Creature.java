package game;

/**
 * 怪物：碰撞框、视野框与阶段
 */
public class Creature extends Actor {

    public boolean solid = false;
    /**
     * Body box relative to the creature: x offset, y offset (top), width and height. The player
     * touching it fires the state-5 trigger.
     */
    public int[] bodyBox = new int[4];
    /**
     * Sight box, same layout as bodyBox: the player inside it makes the creature attack.
     */
    public int[] sightBox = new int[4];
    public boolean interruptible = false;

    /**
     * Writes x, y, w and h into the first four slots of box.
     */
    public static void setBox(int[] box, int x, int y, int w, int h) {
        // box needs at least four slots. Any slot past [3] is left as it was.
        box[0] = x;
        box[1] = y;
        box[2] = w;
        box[3] = h;
    }

    /**
     * Starts script v from its first step, keeping the current script id as the previous one in
     * scriptIds[1].
     */
    public static void startScript(Creature c, byte scriptId) {
        // The old id is saved before it is overwritten. Swapping these two lines would lose it.
        c.scriptIds[1] = c.scriptIds[0];
        c.scriptIds[0] = scriptId;
        c.scriptPos = 0;
        c.restartRequested = true;
    }
}
