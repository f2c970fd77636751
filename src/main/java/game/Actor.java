package game;

import javax.microedition.lcdui.Image;

/**
 * 演员：脚本、战斗属性与移动数据
 */
public class Actor extends Unit {

    /**
     * Per sprite (Unit state) a list of attack rows: [0] shots per fire, [1]/[2] x/y speed, [4]
     * range, [6] maximum live boxes, [8]/[9]/[10] next row, action and end marker. Only the
     * player's sprite 0 has a row (two live boxes); the other sprites start with no rows.
     */
    public static short[][][] shotPatterns = new short[41][0][];

    static {
        // Only [6] is set, so the player's sprite 0 allows two live boxes at once. Every other
        // field of the row is 0.
        shotPatterns[0] = new short[][]{{0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0}};
    }
    /**
     * Reset to 0 at every map load.
     */
    public static int nextId = 0;

    /**
     * This selects the scriptData group: 0 for the player, 1 and 2 for monsters, 11 for the boss.
     */
    public int baseType = 0;
    public byte tag = 0;
    public int action = 0;
    public int frame = 0;
    public int frameTimer = 0;
    public int animIndex = 0;
    /**
     * -1 while idle.
     */
    public short targetIndex = -1;
    /**
     * [0] dead, [4] airborne, [5] grounded, [6] double jump, [9] knock-back, [10] hit landed,
     * [11] may deal damage, [12] critical, [13] was hit, [14] diagonal jump, [15] hard landing,
     * [16] down, [17] pickup latch.
     */
    public boolean[] toggles = new boolean[18];
    /**
     * [0]/[1] hit cooldown counter and length, [4] last damage, [5]/[6]/[8] effect-row cycles,
     * [9] boss attack percent.
     */
    public short[] params = new short[10];
    /**
     * Projectile and hit boxes: [row][box][15].
     */
    public int[][][] shotBoxes = null;
    public byte[] shotBoxCounts = null;
    /**
     * Drops and child units, one group per row.
     */
    public Actor[][] children = null;
    /**
     * [0] current, [1] maximum, [2] previous.
     */
    public int[] level = new int[3];
    /**
     * [0] current, [1] maximum, [2] maximum before the last level-up.
     */
    public int[] health = new int[3];
    /**
     * [0] base, [1] effective, [2] previous.
     */
    public int[] attack = new int[3];
    public int[] defense = new int[3];
    /**
     * The player's [0] experience and [1] experience needed; a creature's [1] experience given.
     */
    public int[] reward = new int[2];
    public boolean controllable = false;
    public boolean hostile = false;
    /**
     * Damage is only applied to an activated actor; a state-5 trigger sets it once.
     */
    public boolean activated = false;
    /**
     * [0] current AI state, [1] previous.
     */
    public int[] aiState = new int[2];
    /**
     * Absolute x, y, width and height of the area the actor may walk in.
     */
    public int[] patrolBox = new int[4];
    /**
     * 1/2 vertical, 4 left, 8 right.
     */
    public int moveBits = 0;
    /**
     * [0] current step, [1] base step.
     */
    public byte[] speeds = new byte[2];
    /**
     * {x0, y0, x1, y1} of the current scripted move.
     */
    public int[] waypoint = new int[4];
    /**
     * Position in the current script; -1 once it has ended.
     */
    public int scriptPos = 0;
    public int waitCounter = 0;
    public int startX = 0;
    public int startY = 0;
    public int drawX = 0;
    public int drawY = 0;
    public int prevX = 0;
    public int prevY = 0;
    public int lastMotion = 0;
    public int speedY = 0;
    public int gravity = 0;
    public int fallLimit = 0;
    public int targetX = 0;
    public int targetY = 0;
    public int baseX = 0;
    public int lastY = 0;
    public int landState = 0;
    public int[] heights = new int[2];
    public byte variant = 0;
    public int verticalPos = 0;
    public int verticalLimit = 0;
    public int[] attributes = null;
    /**
     * Pictures given by setImage.
     */
    public Image[] images = null;

    /**
     * A new actor is in play at once: nothing else ever sets active, and damage needs activated,
     * so both start true. A state-5 trigger creature must clear activated itself to wait for the
     * player. Creatures are drawn only when visible, which spawnActor sets for the hero alone.
     */
    public Actor() {
        // All three flags must start true. Nothing else sets active, damage checks activated, and
        // the hero is drawn only when visible.
        active = true;
        activated = true;
        visible = true;
    }

    /**
     * Places the actor and moves every position copy along with it, so the vertical and
     * horizontal movers do not pull it back to its old place.
     */
    public static void setPosition(Actor a, int x, int y) {
        a.posX = x;
        a.posY = y;
        // The target and base values are reset too. Otherwise the movers would steer the actor
        // back toward where it was before.
        a.targetX = x;
        a.targetY = y;
        a.baseX = x;
        a.lastY = y;
        // The draw and previous positions are reset as well, so no value from the old place is
        // left after the move.
        a.drawX = x;
        a.drawY = y;
        a.prevX = x;
        a.prevY = y;
    }

    /**
     * Fills a waypoint array with a move from (x0, y0) to (x1, y1).
     */
    public static void startMotion(int[] path, int x0, int y0, int x1, int y1) {
        // path must hold at least four ints. Any slot past [3] is left as it was.
        path[0] = x0;
        path[1] = y0;
        path[2] = x1;
        path[3] = y1;
    }

    /**
     * Loads a movement row: [0] vertical speed (y-up, positive rises), [1] gravity added each
     * tick, [2] the speed at which the fall stops accelerating. For example {20, -5, -40} rises
     * at 20 and falls no faster than 40.
     */
    public void applySpeeds(int[] row) {
        // row needs at least three entries. The values are copied, so later changes to the row do
        // not reach the actor. With {20, -5, -40} the speed is 0 after 4 ticks and reaches -40
        // after 12.
        speedY = row[0];
        gravity = row[1];
        fallLimit = row[2];
    }

    public void setImage(Image[] images) {
        // The array itself is kept, not a copy, so later writes to it show up in the actor.
        this.images = images;
    }
}
