/*
 * Tests a box against the tile grid and against other units' frame boxes, and moves units out of
 * what they hit. scanPath walks probe points across the box for one of the direction bits 1, 2, 4
 * or 8 and maps each tile through tileKinds. It hands slope tiles to tryStep, and the other tile
 * kinds to rectOverlap and applyPush. computeContact and resolveContact do the same for one unit
 * against another, building boxes from per-frame body boxes with getBounds. Results are codes
 * built on 1000 for overlap, 2000 for touching and 3000 for no contact. The remaining methods read
 * 2x3 transform matrices from short arrays, compose them and sort their 2x2 part into eight
 * orientations.
 */
package game;

/**
 * 地块碰撞检测与移动
 */
public class TileMover extends MapBase implements Updatable {

    /**
     * Maps a tile code (tile >> 3) to its collision kind; the table is read at code + 1, so code
     * -1 gives kind -1, which scanPath matches to no case.
     */
    protected static byte[] tileKinds = {-1, 0, 1, 2, 3, 4, 5, 6, 7};

    /**
     * Tile size in pixels; scanPath uses it to snap probes to tiles, to count tiles per edge and
     * to step and clamp the cursor.
     */
    public int tileWidth = 20;
    public int tileHeight = 20;
    /**
     * Map extent in pixels: scanPath reads the grid only for probes with 0 <= tileLeft < mapWidth
     * and 0 <= tileBottom < mapHeight, so probes off the map count as empty.
     */
    public int mapWidth;
    public int mapHeight;
    public int viewWidth = 280;
    public int viewHeight = 320;
    public int offsetX = 0;
    public int offsetY = 0;
    public int scrollX = 0;
    public int scrollY = 0;
    public int cursorX = 0;
    public int cursorY = 0;
    public int tileX = 0;
    public int tileY = 0;
    public int frameCount = 0;

    /**
     * Returns 1000 plus the kind of the first tile that blocks the box (x, y, w, h) moving in
     * direction 1, 2, 4 or 8, or 3000 if none does. When push is true and unit is non-null, a hit
     * on a non-slope tile also moves the unit out through applyPush. The first hit ends the scan,
     * so at most one tile is resolved per call.
     */
    protected int scanPath(Unit unit, int x, int y, int w, int h, short[][] tiles, int direction, boolean push) {
        int columns = 2;
        int rows = 2;
        // These locals shadow the cursorX and cursorY fields, which the scan leaves untouched; any
        // other direction keeps the start (x, y) and the default counts of 2.
        int cursorX = x;
        int cursorY = y;
        switch (direction) {
            case 1:
                // Tile count spanned by the width, rounded up: w 45 gives 2 + 1 = 3; the inner
                // loop runs col 0..columns inclusive, one more probe than tiles so the far edge is
                // also sampled.
                columns = w / tileWidth + (w % tileWidth != 0 ? 1 : 0);
                cursorX = x;
                cursorY = y;
                rows = h / tileHeight + (h % tileHeight != 0 ? 1 : 0);
                break;
            case 2:
                columns = w / tileWidth + (w % tileWidth != 0 ? 1 : 0);
                cursorX = x;
                // Direction 2 starts on the row at y - h + 1, the opposite edge from direction 1.
                cursorY = y - h + 1;
                rows = h / tileHeight + (h % tileHeight != 0 ? 1 : 0);
                break;
            case 4:
                // For the horizontal directions the roles swap: the inner loop walks along the
                // height and the outer loop steps across the width, so columns counts height
                // tiles.
                columns = h / tileHeight + (h % tileHeight != 0 ? 1 : 0);
                cursorX = x;
                cursorY = y;
                rows = w / tileWidth + (w % tileWidth != 0 ? 1 : 0);
                break;
            case 8:
                columns = h / tileHeight + (h % tileHeight != 0 ? 1 : 0);
                // Direction 8 starts on the column at x + w - 1, the opposite side from direction
                // 4.
                cursorX = x + w - 1;
                cursorY = y;
                rows = w / tileWidth + (w % tileWidth != 0 ? 1 : 0);
                break;
        }
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col <= columns; col++) {
                // Snaps the probe to the left edge of its 20-pixel tile column; tileBottom is taken to
                // the bottom row of the tile, e.g. cursorY 45 gives 45 + (20 - 5 - 1) = 59.
                int tileLeft = cursorX - cursorX % tileWidth;
                int tileBottom = cursorY + (tileHeight - cursorY % tileHeight - 1);
                if (tileLeft >= 0 && tileLeft < mapWidth && tileBottom >= 0 && tileBottom < mapHeight) {
                    // The grid is indexed [column][row]. Tile values -8..-1 shift to code -1 and
                    // so map to kind -1.
                    int code = tiles[tileLeft / tileWidth][tileBottom / tileHeight] >> 3;
                    byte kind = tileKinds[code + 1];
                    switch (kind) {
                        // Kind 0 blocks from every direction, but only on a true overlap (1000),
                        // not on mere touching.
                        case 0:
                            if (rectOverlap(x, y, w, h, tileLeft, tileBottom, tileWidth, tileHeight, direction) == 1000) {
                                if (push && null != unit) applyPush(unit, rectCorners(x, y, w, h), rectCorners(tileLeft, tileBottom, tileWidth, tileHeight), direction);
                                return kind + 1000;
                            }
                            break;
                        // Kinds 1 and 2 are slopes with rise and run of equal size. Kind 1 starts
                        // at the tile's first row, tileBottom - tileHeight + 1, and kind 2 starts
                        // at tileBottom with the opposite sign. tryStep moves any non-null unit it
                        // is given, whatever push says.
                        case 1:
                            if (tryStep(unit, x, y, w, h, tileLeft, tileBottom - tileHeight + 1, 1000, 1000, tileWidth, 0, direction))
                                return kind + 1000;
                            break;
                        case 2:
                            if (tryStep(unit, x, y, w, h, tileLeft, tileBottom, -1000, 1000, tileWidth, 0, direction))
                                return kind + 1000;
                            break;
                        // Kind 3 stops only direction 2. It tests a one-pixel strip at the box's y
                        // - h edge against a two-pixel strip at tileBottom - tileHeight, and
                        // touching also counts as a hit (< 3000).
                        case 3:
                            if (direction == 2 && rectOverlap(x, y - h, w, 1, tileLeft, tileBottom - tileHeight, tileWidth, 2, direction) < 3000) {
                                if (push && null != unit) applyPush(unit, rectCorners(x, y - h, w, 1), rectCorners(tileLeft, tileBottom - tileHeight, tileWidth, 1), direction);
                                return kind + 1000;
                            }
                            break;
                        // Kind 4 does the same for direction 1, testing the whole box against a
                        // two-pixel strip at tileBottom.
                        case 4:
                            if (direction == 1 && rectOverlap(x, y, w, h, tileLeft, tileBottom, tileWidth, 2, direction) < 3000) {
                                if (push && null != unit) applyPush(unit, rectCorners(x, y, w, h), rectCorners(tileLeft, tileBottom, tileWidth, 1), direction);
                                return kind + 1000;
                            }
                            break;
                        // Kind 5 blocks only the horizontal directions 4 and 8. Kind 6 blocks only
                        // direction 8 and kind 7 only direction 4, so a box can pass through those
                        // two the other way.
                        case 5:
                            if ((direction == 4 || direction == 8) && rectOverlap(x, y, w, h, tileLeft, tileBottom, tileWidth, tileHeight, direction) == 1000) {
                                if (push && null != unit) applyPush(unit, rectCorners(x, y, w, h), rectCorners(tileLeft, tileBottom, tileWidth, tileHeight), direction);
                                return kind + 1000;
                            }
                            break;
                        case 6:
                            if (direction == 8 && rectOverlap(x, y, w, h, tileLeft, tileBottom, tileWidth, tileHeight, direction) == 1000) {
                                if (push && null != unit) applyPush(unit, rectCorners(x, y, w, h), rectCorners(tileLeft, tileBottom, tileWidth, tileHeight), direction);
                                return kind + 1000;
                            }
                            break;
                        case 7:
                            if (direction == 4 && rectOverlap(x, y, w, h, tileLeft, tileBottom, tileWidth, tileHeight, direction) == 1000) {
                                if (push && null != unit) applyPush(unit, rectCorners(x, y, w, h), rectCorners(tileLeft, tileBottom, tileWidth, tileHeight), direction);
                                return kind + 1000;
                            }
                            break;
                    }
                }
                // Each probe steps one tile along the edge, clamped to x + w (or y - h), so the
                // last probe lands exactly on the far edge. With x 0 and w 45, probes fall at 0,
                // 20, 40 and 45.
                switch (direction) {
                    case 1:
                    case 2:
                        cursorX += tileWidth;
                        if (cursorX > x + w) cursorX = x + w;
                        break;
                    case 4:
                    case 8:
                        cursorY -= tileHeight;
                        if (cursorY < y - h) cursorY = y - h;
                        break;
                }
            }
            // For directions 1, 2 and 4, between rows the cursor moves one tile across and the
            // walking coordinate goes back to the edge's start.
            switch (direction) {
                case 1:
                    cursorY -= tileHeight;
                    if (cursorY < y - h) cursorY = y - h;
                    cursorX = x;
                    break;
                case 2:
                    cursorY += tileHeight;
                    if (cursorY > y + h) cursorY = y + h;
                    cursorX = x;
                    break;
                case 3:
                    cursorX += tileWidth;
                    if (cursorX > x + w) cursorX = x + w;
                    cursorY = y;
                    break;
                case 4:
                    cursorX -= tileWidth;
                    if (cursorX < x - w) cursorX = x - w;
                    cursorY = y;
                    break;
            }
        }
        return 3000;
    }

    /**
     * Builds a 9-slot record: [0..3] is the unit's body box, [4..7] the target's, and [8] is the
     * rectOverlap code plus targetUnit.frameSet + 500. It returns null unless [8] falls in
     * 1000..2999. With frameSet 3, an overlap gives 1503, a touch 2503, and no contact 3503, which
     * is null. From frameSet 500 up, even a touch reaches 3000.
     */
    public int[] computeContact(Unit unit, int boxMode, Unit targetUnit, int action, int direction) {
        int[] contact = new int[9];
        int noContact = 3000;
        int[] unitRect = getBounds(unit);
        for (int i = 0; i < unitRect.length; i++) {
            contact[i] = unitRect[i];
        }
        int[] targetRect = getBounds(targetUnit);
        for (int i = 0; i < targetRect.length; i++) {
            contact[i + 4] = targetRect[i];
        }
        // boxMode 2 shrinks the unit box to a zero-height line at y minus its height, so only that
        // edge is tested; rectOverlap still runs because the width is non-zero.
        switch (boxMode) {
            case 2:
                contact[1] -= contact[3];
                contact[3] = 0;
                break;
        }
        // Every action value takes the default branch.
        switch (action) {
            default:
                contact[8] = rectOverlap(contact[0], contact[1], contact[2], contact[3], contact[4], contact[5], contact[6], contact[7], direction) + targetUnit.frameSet + 500;
                if (contact[8] < 1000 || contact[8] >= 3000) {
                    return null;
                }
                return contact;
        }
    }

    /**
     * Returns {x, y, width, height} of the unit's body box for frame frameIndex[0] of its
     * frameSet, computed from two corner offsets in frameBodyBoxes. Any dir other than 1 mirrors
     * the box about posX. For offsets 2 and 12 at posX 100, dir 1 gives x 102 and the other dir
     * gives x 88, both 10 wide.
     */
    protected int[] getBounds(Unit unit) {
        int[] bounds = new int[4];
        int frameSetId = unit.frameSet;
        short frameIdx = unit.frameIndex[0];
        bounds[0] = unit.posX + (unit.dir == 1 ? frameBodyBoxes[frameSetId][frameIdx][0] : -frameBodyBoxes[frameSetId][frameIdx][2]);
        bounds[1] = unit.posY - frameBodyBoxes[frameSetId][frameIdx][1];
        bounds[2] = frameBodyBoxes[frameSetId][frameIdx][2] - frameBodyBoxes[frameSetId][frameIdx][0];
        bounds[3] = frameBodyBoxes[frameSetId][frameIdx][3] - frameBodyBoxes[frameSetId][frameIdx][1];
        return bounds;
    }

    /**
     * Same computation and mirroring as getBounds, reading frameAttackBoxes instead of
     * frameBodyBoxes.
     */
    protected int[] getAttackBounds(Unit unit) {
        int[] bounds = new int[4];
        int frameSetId = unit.frameSet;
        short frameIdx = unit.frameIndex[0];
        bounds[0] = unit.posX + (unit.dir == 1 ? frameAttackBoxes[frameSetId][frameIdx][0] : -frameAttackBoxes[frameSetId][frameIdx][2]);
        bounds[1] = unit.posY - frameAttackBoxes[frameSetId][frameIdx][1];
        bounds[2] = frameAttackBoxes[frameSetId][frameIdx][2] - frameAttackBoxes[frameSetId][frameIdx][0];
        bounds[3] = frameAttackBoxes[frameSetId][frameIdx][3] - frameAttackBoxes[frameSetId][frameIdx][1];
        return bounds;
    }

    /**
     * Resolves a box against a straight slope starting at (stepStartX, stepStartY), with rise
     * stepH over run stepW across span pixels. The sign of stepW picks which corner of rectCorners
     * follows the line: index 2 for a positive run, index 3 for a negative one. On contact it
     * returns true and, for a non-null unit, shifts posY (or posX at the slope's ends). Only
     * tileType 0 is handled, with move directions 2 and 8 for stepW > 0 and 2 and 4 for stepW < 0;
     * all other cases return false.
     */
    protected boolean tryStep(Unit unit, int x, int y, int w, int h, int stepStartX, int stepStartY, int stepW, int stepH, int span, int tileType, int direcetion) {
        int[] d = rectCorners(x, y, w, h);
        // A direction of 0 falls back to the unit's anim value.
        int moveDir = direcetion == 0 ? unit.anim : direcetion;
        int corner = 0;
        int distAxis = 0;
        switch (tileType) {
            case 0:
                if (stepW > 0) {
                    corner = 2;
                    switch (moveDir) {
                        case 2:
                            if (d[corner * 2] < stepStartX + span && d[corner * 2] >= stepStartX) {
                                // Worked case with stepW = stepH = 1000, stepStartX 40 and
                                // stepStartY 40: a corner at x 50 is caught when its y is at most
                                // 40 + 10 + 2 = 52. A corner at y 45 makes posY grow by 10 - 5 + 2
                                // = 7.
                                if (d[corner * 2 + 1] <= 2 + stepStartY + (d[corner * 2] - stepStartX) * stepH / stepW) {
                                    if (null != unit) unit.posY += (d[corner * 2] - stepStartX) * stepH / stepW - (d[corner * 2 + 1] - stepStartY) + 2;
                                    return true;
                                }
                            } else if (pointInside(stepStartX + span - 1, stepStartY + span * stepH / stepW, d)) {
                                if (null != unit) unit.posY += (stepStartY + span * stepH / stepW) - d[5] + 1;
                                return true;
                            }
                            break;
                        case 8:
                            if (d[corner * 2 + 1] < stepStartY + span * stepH / stepW && d[corner * 2 + 1] >= stepStartY) {
                                if (d[corner * 2] >= 1 + stepStartX + (d[corner * 2 + 1] - stepStartY) * stepW / stepH) {
                                    if (null != unit) unit.posY += (d[corner * 2] - stepStartX) * stepH / stepW - (d[corner * 2 + 1] - stepStartY);
                                    return true;
                                }
                            } else if (pointInside(stepStartX, stepStartY, d)) {
                                if (null != unit) unit.posX -= d[4] - stepStartX + 1;
                                return true;
                            }
                            break;
                    }
                } else if (stepW < 0) {
                    // For a negative run, corner 3 is used and every division is by -stepW, so the
                    // divisors stay positive.
                    corner = 3;
                    switch (moveDir) {
                        case 2:
                            if (d[corner * 2] < stepStartX + span && d[corner * 2] > stepStartX) {
                                if (d[corner * 2 + 1] <= 2 + stepStartY - (d[corner * 2] - stepStartX) * stepH / -stepW) {
                                    if (null != unit) unit.posY += (stepStartY - d[corner * 2 + 1]) - (d[corner * 2] - stepStartX) * stepH / -stepW + 2;
                                    return true;
                                }
                            } else if (pointInside(stepStartX, stepStartY, d)) {
                                if (null != unit) unit.posY += stepStartY - d[5] + 2;
                                return true;
                            }
                            break;
                        case 4:
                            if (d[corner * 2 + 1] < stepStartY && d[corner * 2 + 1] >= stepStartY - span * stepH / -stepW) {
                                if (d[corner * 2] <= stepStartX + (stepStartY - d[corner * 2 + 1]) * -stepW / stepH) {
                                    if (null != unit) unit.posY += stepStartY - d[corner * 2 + 1] - (d[corner * 2] - stepStartX) * -stepH / stepW;
                                    return true;
                                }
                            } else if (pointInside(stepStartX + span - 1, stepStartY - span * stepH / -stepW, d)) {
                                if (null != unit) unit.posX += (stepStartX + span - 1) - d[6] + 1;
                                return true;
                            }
                            break;
                    }
                }
                break;
        }
        return false;
    }

    /**
     * Inclusive test of (x, y) against a corner array, taking [0]..[2] as the x range and [5]..[3]
     * as the y range, the same indices rectOverlap uses.
     */
    protected boolean pointInside(int x, int y, int[] rect) {
        if (x >= rect[0] && x <= rect[2] && y >= rect[5] && y <= rect[3]) return true;
        return false;
    }

    /**
     * Returns 1000 when the boxes overlap, 2000 when they only touch one pixel apart on the side
     * given by the direction dir, and 3000 otherwise; either box being empty on both axes always
     * gives 3000.
     */
    protected int rectOverlap(int aX, int aY, int aW, int aH, int bX, int bY, int bW, int bH, int dir) {
        int[] d0 = rectCorners(aX, aY, aW, aH);
        int[] d1 = rectCorners(bX, bY, bW, bH);
        if (aW == 0 && aH == 0 || bW == 0 && bH == 0) return 3000;
        // A corner of either box lying in the other, edges included, counts as overlap, so boxes
        // sharing only an edge line give 1000, not 2000.
        for (int i = 0; i < 4; i++) {
            if (d0[i * 2] >= d1[0] && d0[i * 2] <= d1[2] && d0[i * 2 + 1] <= d1[3] && d0[i * 2 + 1] >= d1[5]) {
                return 1000;
            } else if (d1[i * 2] >= d0[0] && d1[i * 2] <= d0[2] && d1[i * 2 + 1] <= d0[3] && d1[i * 2 + 1] >= d0[5]) {
                return 1000;
            }
        }
        // Catches the cross case where no corner lies inside the other box: b fits within a's x
        // range while reaching past both ends of a's y range, or the reverse.
        if (d1[0] >= d0[0] && d1[2] <= d0[2] && d1[1] >= d0[3] && d1[7] <= d0[5]) return 1000;
        if (d0[0] >= d1[0] && d0[2] <= d1[2] && d0[1] >= d1[3] && d0[7] <= d1[5]) return 1000;
        // Touch test: the edge of a on the side given by dir must sit exactly one pixel short of
        // b's facing edge, and the two ranges on the other axis must share a value. For example,
        // dir 1 with d0[1] 39, d1[5] 40 and x ranges 0..20 and 10..30 gives 2000.
        switch (dir) {
            case 1:
                if (d0[1] == d1[5] - 1) if (d0[0] >= d1[0] && d0[0] <= d1[2] || d0[2] >= d1[0] && d0[2] <= d1[2] || d1[0] >= d0[0] && d1[0] <= d0[2] || d1[2] >= d0[0] && d1[2] <= d0[2])
                    return 2000;
                break;
            case 2:
                if (d0[5] == d1[1] + 1) if (d0[0] >= d1[0] && d0[0] <= d1[2] || d0[2] >= d1[0] && d0[2] <= d1[2] || d1[0] >= d0[0] && d1[0] <= d0[2] || d1[2] >= d0[0] && d1[2] <= d0[2])
                    return 2000;
                break;
            case 4:
                if (d0[0] == d1[2] + 1) if (d0[1] <= d1[1] && d0[1] >= d1[7] || d0[7] <= d1[1] && d0[7] >= d1[7] || d1[1] <= d0[1] && d1[1] >= d0[7] || d1[7] <= d0[1] && d1[7] >= d0[7])
                    return 2000;
                break;
            case 8:
                if (d0[2] == d1[0] - 1) if (d1[1] <= d0[1] && d1[1] >= d0[7] || d1[7] <= d0[1] && d1[7] >= d0[7] || d0[1] <= d1[1] && d0[1] >= d1[7] || d0[7] <= d1[1] && d0[7] >= d1[7])
                    return 2000;
                break;
        }
        return 3000;
    }

    /**
     * Returns -1 if either unit is null. Otherwise it returns 1000 + other.frameSet + 500 on
     * overlap, 2000 + other.frameSet + 500 on touch, and 3000 otherwise. Mode 2 tests only the
     * unit's top line and accepts an overlap only for direction 2; an overlap in another direction
     * falls through to 3000. Other modes use the full body box for any direction. A push, if asked
     * for, happens only on overlap.
     */
    protected int resolveContact(Unit unit, Unit other, int direction, int mode, boolean push) {
        Object temp = null;
        if (null == unit) return -1;
        if (null == other) return -1;
        switch (mode) {
            case 2:
                int[] d = computeContact(unit, 2, other, 3, direction);
                // The else binds to the inner if, so it runs when d is non-null and d[8] is not in
                // the overlap range.
                if (d != null) if (d[8] >= 1000 && d[8] < 2000) {
                    if (direction == 2) {
                        if (push) applyPush(unit, rectCorners(d[0], d[1], d[2], d[3]), rectCorners(d[4], d[5], d[6], d[7]), direction);
                        return 1000 + other.frameSet + 500;
                    }
                } else if (d[8] >= 2000 && d[8] < 3000) return 2000 + other.frameSet + 500;
                break;
            default:
                int[] e = computeContact(unit, 1, other, 1, direction);
                if (e != null) {
                    if (e[8] >= 1000 && e[8] < 2000) {
                        if (push) applyPush(unit, rectCorners(e[0], e[1], e[2], e[3]), rectCorners(e[4], e[5], e[6], e[7]), direction);
                        return 1000 + other.frameSet + 500;
                    } else if (e[8] >= 2000 && e[8] < 3000) return 2000 + other.frameSet + 500;
                }
                break;
        }
        return 3000;
    }

    /**
     * Moves the unit out of boxCorners along the direction bit d, lowest bit first, so only one axis is
     * corrected per call; unitCorners must be the unit's own corners.
     */
    protected void applyPush(Unit ru, int[] unitCorners, int[] boxCorners, int d) {//unitCorners: corners of ru
        // With d 1, unitCorners[1] 45 and boxCorners[5] 40, posY drops by 45 - 40 + 1 = 6. Bit 2
        // adds 2 to the gap instead of 1.
        if ((d & 1) == 1) ru.posY -= unitCorners[1] - boxCorners[5] + 1;
        else if ((d & 2) == 2) ru.posY += boxCorners[1] - unitCorners[5] + 2;
        else if ((d & 4) == 4) ru.posX += boxCorners[2] - unitCorners[0] + 1;
        else if ((d & 8) == 8) ru.posX -= unitCorners[2] - boxCorners[0] + 1;
    }

    /**
     * Copies e[1..6] into rows {e1, e2, e3} and {e4, e5, e6} and skips e[0]. A null array or one
     * shorter than 7 throws inside the try, so the method returns null.
     */
    public int[][] parseMatrix(short[] e) {
        int[][] d = new int[2][3];
        try {
            d[0][0] = e[1];
            d[0][1] = e[2];
            d[0][2] = e[3];
            d[1][0] = e[4];
            d[1][1] = e[5];
            d[1][2] = e[6];
            return d;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Takes a[3], a[4] as a row vector times the 2x2 part of b's matrix. applyDelta then adds the
     * product to the translation (e3, e6) only on the axes it picks for the matrix's orientation.
     * For example, matrix {-1, 0; 0, 1} with translation (30, 0) is orientation 4, so a[3] 10
     * gives f = -10 and a result of (20, 0).
     */
    public int[] transformPoint(short[] a, short[] b) {
        int[] mo = new int[2];//offset
        int[][] c = parseMatrix(b);
        int d = a[3];
        int e = a[4];
        int f = d * c[0][0] + e * c[1][0];
        int g = d * c[0][1] + e * c[1][1];
        int orient = directionIndex(c);
        mo[0] = c[0][2];
        mo[1] = c[1][2];
        mo = applyDelta(mo, orient, f, g);
        return mo;
    }

    /**
     * Changes and returns ma itself, not a copy. Orientations 1 and 3 subtract on one axis, 2 and
     * 5 add on both, and 4 and 6 add on one. 0, 7 and -1 leave the offset unchanged.
     */
    public int[] applyDelta(int[] ma, int d, int dx, int dy) {
        int[] mo = ma;//offset
        switch (d) {
            case 1:
                mo[0] -= dx;
                break;
            case 2:
                mo[0] += dx;
                mo[1] += dy;
                break;
            case 3:
                mo[1] -= dy;
                break;
            case 4:
                mo[0] += dx;
                break;
            case 5:
                mo[0] += dx;
                mo[1] += dy;
                break;
            case 6:
                mo[1] += dy;
                break;
        }
        return mo;
    }

    /**
     * Multiplies row vector b by the 2x2 part of a, ignoring the translation; absolute true
     * returns the magnitudes.
     */
    public int[] multiplyVector(int[][] a, int[] b, boolean absolute) {
        int[] mo = new int[2];//offset
        mo[0] = b[0] * a[0][0] + b[1] * a[1][0];
        mo[1] = b[0] * a[0][1] + b[1] * a[1][1];
        if (absolute) {
            mo[0] = Math.abs(mo[0]);
            mo[1] = Math.abs(mo[1]);
        }
        return mo;
    }

    /**
     * Composes two 2x3 affine matrices as a times b, with an implied bottom row (0, 0, 1). The
     * result applies b first, then a, so b's translation is transformed by a before a's
     * translation is added. For example, translations (5, 0) and (0, 3) with identity parts give
     * (5, 3).
     */
    public int[][] multiplyMatrix(int[][] a, int[][] b) {
        int[][] c = new int[2][3];
        c[0][0] = a[0][0] * b[0][0] + a[0][1] * b[1][0];
        c[0][1] = a[0][0] * b[0][1] + a[0][1] * b[1][1];
        c[0][2] = a[0][0] * b[0][2] + a[0][1] * b[1][2] + a[0][2];
        c[1][0] = a[1][0] * b[0][0] + a[1][1] * b[1][0];
        c[1][1] = a[1][0] * b[0][1] + a[1][1] * b[1][1];
        c[1][2] = a[1][0] * b[0][2] + a[1][1] * b[1][2] + a[1][2];
        return c;
    }

    /**
     * Same product as multiplyVector, on a[3], a[4] and the matrix parsed from b, but the flag is
     * inverted: signed false gives magnitudes.
     */
    public int[] multiplyVectorShort(short[] a, short[] b, boolean signed) {
        int[] mo = new int[2];//offset
        int[][] c = parseMatrix(b);
        int e = a[3];
        int f = a[4];
        mo[0] = e * c[0][0] + f * c[1][0];
        mo[1] = e * c[0][1] + f * c[1][1];
        if (!signed) {
            mo[0] = Math.abs(mo[0]);
            mo[1] = Math.abs(mo[1]);
        }
        return mo;
    }

    /**
     * Names the eight 2x2 parts that have one entry of ±1 per row and column and zeros elsewhere.
     * Indexes 0 to 3 have determinant 1 (the identity and quarter-turn rotations) and 4 to 7 have
     * determinant -1 (mirrorings). Null or any other matrix, scaled ones included, gives -1, and
     * the translation column is never read.
     */
    public int directionIndex(int[][] a) {
        if (a == null) return -1;
        switch (a[0][0]) {
            case -1:
                if (a[0][1] == 0 && a[1][0] == 0 && a[1][1] == 1) return 4;
                if (a[0][1] == 0 && a[1][0] == 0 && a[1][1] == -1) return 2;
                break;
            case 0:
                if (a[0][1] == -1 && a[1][0] == 1 && a[1][1] == 0) return 1;
                if (a[0][1] == 1 && a[1][0] == -1 && a[1][1] == 0) return 3;
                if (a[0][1] == 1 && a[1][0] == 1 && a[1][1] == 0) return 7;
                if (a[0][1] == -1 && a[1][0] == -1 && a[1][1] == 0) return 5;
                break;
            case 1:
                if (a[0][1] == 0 && a[1][0] == 0 && a[1][1] == 1) return 0;
                if (a[0][1] == 0 && a[1][0] == 0 && a[1][1] == -1) return 6;
                break;
        }
        return -1;
    }
}
