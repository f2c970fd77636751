package game;

/**
 * 地图基础数据：角色帧的碰撞框与攻击框
 */
public class MapBase {

    /**
     * Body box {x1, y1, x2, y2} per role and frame, from role_R_colli.mid. Every role entry starts
     * zero-length, which the role loader reads as "not loaded yet".
     */
    protected short[][][] frameBodyBoxes = new short[41][0][];
    /**
     * Attack box {x1, y1, x2, y2} per role and frame, from role_R_att.mid; same start value as
     * frameBodyBoxes.
     */
    protected short[][][] frameAttackBoxes = new short[41][0][];

    public MapBase() {
    }

    /**
     * Returns the four corners of a y-up box whose top-left is (x, y): left-top, right-top,
     * right-bottom, left-bottom, as x, y pairs. Right and bottom are inclusive, so a box 20 wide
     * at x 40 has its right edge at 59, and one 20 high at y 59 has its bottom at 40.
     */
    protected int[] rectCorners(int x, int y, int w, int h) {
        // The -1 keeps the right edge inside the box, so a box 1 wide has right equal to x.
        int right = x + w - 1;
        // y grows upward, so the bottom lies below the top. A box 1 high has bottom equal to y.
        int bottom = y - h + 1;
        return new int[]{x, y, right, y, right, bottom, x, bottom};
    }
}
