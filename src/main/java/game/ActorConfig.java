package game;

/**
 * 演员资源描述
 */
public class ActorConfig extends Actor {

    public int[] purse = {0, 0};
    public static byte[] offsets = {1, -1};
    public int[] path = null;

    public ActorConfig() {
        // The player starts with weapon kind 0, the kind of unit slot 0 that a new game selects.
        attributes = attributes;
        kind = 0;
    }

    /**
     * [0] current, [1] maximum, [2] previous.
     */
    public int[] mana = new int[3];
    /**
     * Level 1..4 of the selected unit slot.
     */
    public byte slotLevel = 0;
    public int[] stamina = new int[2];
    public int[] playerMode = new int[2];

    /**
     * Starts script v from its first step, keeping the current script id as the previous one in
     * scriptIds[1]. A new player starts with no script (-1), and only scripts 0 and up run.
     */
    public static void startScript(ActorConfig a, byte scriptId) {
        a.scriptIds[1] = a.scriptIds[0];
        a.scriptIds[0] = scriptId;
        a.scriptPos = 0;
        a.restartRequested = true;
    }
}
