package game;

/**
 * 单位属性描述
 */
public class Unit implements Updatable {
    /**
     * Index into the frame bound tables in TileMover, and also added into the contact codes it
     * returns.
     */
    public int frameSet = 0;
    public int count = 0;
    public int state = 0;
    public byte portalId = 0;
    public int[] driftSpeeds = {4, 4};
    public int carriedItem = -1;
    public int phase = 0;
    /**
     * Element 0 selects the frame whose box getBounds reads.
     */
    public short[] frameIndex = {0, 0};
    public boolean active = false;
    public byte[] poseIds = new byte[2];
    public int framePosition = 0;
    public byte layer = 0;
    public byte[] bounds = {0, 0};
    public boolean visible = false;
    public int lastTarget = -1;
    public int[] cache = new int[2];
    public int posX;
    public int posY;
    public int velX;
    public int velY;
    public int accum;
    public int timer;
    public int hitW;
    public int hitH;
    /**
     * A value of 1 keeps the frame box as is; any other value mirrors it horizontally.
     */
    public byte dir = 1;
    /**
     * Used by tryStep as the direction when it is given 0.
     */
    public short anim = 0;
    public short animStep = 0;
    public byte weaponSlot = 1;
    public short diagonalJumpBits = 0;
    public int[][] matrix = null;
    public byte kind = -1;
    public boolean restartRequested = false;
    public int hp = 0;
    public byte[] scriptIds = {-1, -1};
    public int score = 0;
    public int rank = 0;
    public byte mode = 0;
    /**
     * Set when the current pose has played all its loops; cleared on a pose change.
     */
    public boolean animationFinished = false;
    /**
     * Raised on a trigger frame and consumed by the shot spawner.
     */
    public boolean pendingShot = false;
    /**
     * Ticks spent inside the current frame.
     */
    public int frameTick = 0;
    public int loopCount = 0;
    public int hitCount = 0;
    /**
     * Frame at which a dying creature's animation is cut off (set by script opcode -54); -1: none,
     * the death script plays out.
     */
    public int stopFrame = -1;
    /**
     * [0] frame delay counter, [1] frame delay.
     */
    public int[] timers = new int[2];
}
