package game;

/**
 * 演员资源描述
 */
public class ActorConfig extends Actor {

    public int[] startPos = {0, 0};
    public static byte[] offsets = {1, -1};
    public int[] path = null;

    public ActorConfig() {
        // These assign each field to itself and change nothing.
        attributes = attributes;
        kind = kind;
    }
}
