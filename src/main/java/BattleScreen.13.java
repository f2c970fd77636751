import game.Actor;
import game.ActorConfig;
import game.Creature;
import game.DataReader;
import game.GameUtils;
import game.Unit;
import game.Updatable;

import javax.microedition.lcdui.Image;

public class BattleScreen extends BaseScreen implements Updatable {

    public int[] fadeColor = {0, 0};
    public boolean locked = false;
    public byte phase = 0;
    public ActorConfig player;
    int[] state;
    Creature[] enemies2;
    Unit[] enemies;
    Unit camera;
    Unit[] items;
    Unit[] effects;
    Unit bowSprite;
    Actor[] bullets;
    int[] switchVars;
    Unit bonusSprite;
    Actor[] decor;
    Unit specialSprite;
    public byte[] flags;
    public int[] camera2;
    protected static int startPos[] = new int[2];
    protected Image[][] images;

    private void drawSprites() {
        int i = 0, k = 0;
        if (state[0] == 4 && flags[0] == 1) {
            if (specialSprite != null) {
                for (i = 0; i < specialSprite.matrix.length; i++)
                    advanceFrame(specialSprite.matrix[i], specialSprite);
            }
        }
        // The camera sprite also animates while the active unit's type is 43 or lower.
        if (flags[0] != 0 || (activeIndex[0] != 0 && unitTable[activeIndex[0]][3] <= 43)) {
            if (camera != null && images[26] != null) {
                for (i = 0; i < camera.matrix.length; i++)
                    advanceFrame(camera.matrix[i], camera);
            }
        }
        if (bowSprite != null && images[26] != null) {
            for (i = 0; i < bowSprite.matrix.length; i++)
                advanceFrame(bowSprite.matrix[i], bowSprite);
        }
        if (bonusSprite != null) {
            for (i = 0; i < bonusSprite.matrix.length; i++)
                advanceFrame(bonusSprite.matrix[i], bonusSprite);
        }
        if (items != null) {
            for (i = 0; i < items.length; i++) {
                for (k = 0; k < items[i].matrix.length; k++)
                    advanceFrame(items[i].matrix[k], items[i]);
            }
        }
        if (enemies != null) {
            for (i = 0; i < enemies.length; i++) {
                for (k = 0; k < enemies[i].matrix.length; k++)
                    advanceFrame(enemies[i].matrix[k], enemies[i]);
            }
        }
    }

    private void animateSprites() {
        int i = 0, k = 0, j = 0;
        if (player != null && images[player.frameSet] != null) {
            for (i = 0; i < player.matrix.length; i++)
                advanceFrame(player.matrix[i], player);
        }
        if (enemies2 != null) {
            for (i = 0; i < enemies2.length; i++) {
                if (enemies2[i] != null && enemies2[i].matrix != null) {
                    for (k = 0; k < enemies2[i].matrix.length; k++)
                        advanceFrame(enemies2[i].matrix[k], enemies2[i]);
                }
                // This dereferences enemies2[i] without the null check used just above, so every
                // slot must be filled.
                if (enemies2[i].groups != null) {
                    for (j = 0; j < enemies2[i].groups.length; j++) {
                        if (enemies2[i].groups[j] != null) {
                            for (k = 0; k < enemies2[i].groups[j].length; k++) {
                                if (enemies2[i].groups[j][k] != null)
                                    advanceFrame(enemies2[i].groups[j][k].matrix[0], enemies2[i].groups[j][k]);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The parameter flags shadows the field of the same name, and this.flags refers to the
     * screen's field. The slots are: 0 and 1 select the script, 2 is the frame, 3 is the tick
     * inside the frame, 4 counts loops, 8 marks the animation as running, and 10 holds a follow-up
     * action, where a negative value means none.
     */
    private void advanceFrame(int[] flags, Unit sprite) {
        int f = 0;
        if (flags[8] > 0) {
            // f is the index of the last script entry. Its [0] is the loop limit, not a frame
            // duration.
            f = script[flags[0]][flags[1]].length - 1;
            if (++flags[3] >= script[flags[0]][flags[1]][flags[2]][0]) {
                if (++flags[2] > f - 1) {
                    // A loop limit of 0 never ends the animation, so it wraps back to frame 0
                    // forever. With a positive limit, it stops and starts the follow-up action.
                    if (script[flags[0]][flags[1]][f][0] > 0 && ++flags[4] >= script[flags[0]][flags[1]][f][0]) {
                        flags[4] = 0;
                        flags[8] = 0;
                        if (vars[32] == 1)
                            vars[32] = 0;
                        if (flags[10] >= 0) {
                            startAction(flags, flags[10], flags[5], flags[6], flags[7], flags[0], 1, 1, -1, 0, 0);
                        }
                    }
                    flags[2] = 0;
                }
                flags[3] = 0;
            }
            // A frame whose duration is 0 acts as an event marker for the animation that reaches
            // it.
            if (script[flags[0]][flags[1]][flags[2]][0] == 0) {
                if (flags[0] == 26 && flags[1] == 10) {
                    vars[1] = 1;
                } else if (flags[0] == 27) {
                    if (flags[1] == 5) {
                        vars[47] = 1;
                        vars[68] = 5;
                        clearTransition();
                        addEffect(camera, 7, 4, vars[13], vars[14], 1, 27, 1, 1, -1, 0, 0);
                    }
                } else if (flags[0] == 28) {
                    // The bow result applies only to animations 23 to 25 of set 28, and only
                    // outside flag state 19.
                    if (this.flags[0] != 19 && vars[58] == 0 && flags[1] >= 23 && flags[1] <= 25) {
                        setStat(vars[69]);
                        vars[79] = vars[69];
                        vars[61] = 0;
                        addEffect(bowSprite, 7, 77, 0, 0, 1, 26, 1, 1, -1, 1, 1);
                        switch (vars[69]) {
                            case 3:
                                queueEvent(94);
                                break;
                            case 4:
                                queueEvent(95);
                                break;
                            case 5:
                                queueEvent(96);
                                break;
                        }

                    } else if (this.flags[0] != 19 && vars[58] == 0 && flags[1] == 26) {
                        setStat(vars[75]);
                        vars[79] = vars[75];
                        vars[76] = 0;
                        addEffect(bowSprite, 7, 77, 0, 0, 1, 26, 1, 1, -1, 1, 1);
                        if (vars[75] == 6)
                            queueEvent(97);
                    }
                } else if (flags[0] == 0) {
                    if (flags[1] == 31) {
                        addEffect(player, 19, 30, player.posX, player.posY, player.dir, 0, 1, 0, 31, 0, 1);
                        ready = true;
                        fadeColor[1] = 16777215;
                        vars[70] = 256;
                        currentSound = sounds[levels[stage][vars[50]][vars[48] + 1][2]];
                    }
                } else if (flags[0] == 39 && flags[1] == 0) {
                    if (state[0] == 7) {
                        ready = false;
                        locked = false;
                        setState(state, 7);
                        setFlagBytes(this.flags, 0);
                        clearTransition();
                        addEffect(bowSprite, 9, 0, vars[13], vars[14], 1, 39, 1, 0, -1, 0, 0);
                        if (events[17] == 0) {
                            events[17] = 1;
                            queueEvent(53);
                        }
                    } else if (state[0] == 4) {
                        vars[73] = 1;
                    }
                }
            }
        }
    }

    private int angleIndex(int x1, int y1, int x2, int y2) {
        int c = 0, get = -1;
        if (x2 >= x1)
            c = 0;
        else
            c = 1;
        int x = x2 - x1;
        int y = y2 - y1;
        int z = GameUtils.sqrt(x * x + y * y);
        // q is the sine of the angle scaled by 65536. For example, (0,0) to (3,4) gives 4 * 65536
        // / 5 = 52428.
        int q = y * GameUtils.pow(2, 16) / z;
        if (c == 0) {
            // Points to the right search entries 0..23 and compare against entry k+1, so angles
            // needs at least 25 rows.
            for (int k = 0; k < 24; k++) {
                if (q == angles[k][1]) {
                    get = k;
                    break;
                } else if (q > angles[k][1] && q < angles[k + 1][1]) {
                    get = k;
                    break;
                }
            }
        } else if (c == 1) {
            // Points to the left search entries 6..18, where the sines in the table are expected
            // to decrease. If nothing matches, the result is -1.
            for (int k = 6; k <= 18; k++) {
                if (q == angles[k][1]) {
                    get = k;
                    break;
                } else if (q < angles[k][1] && q > angles[k + 1][1]) {
                    get = k;
                    break;
                }
            }
        }
        return get;
    }

    private int[] offsetPosition(int[] unit) {
        int[] pos = {0, 0};
        // Offsets move x right but y up, since screen y grows downward.
        if (unit[2] > 0)
            pos[0] = unit[0] + getOffset(unit[2]);
        else
            pos[0] = unit[0];
        if (unit[3] > 0)
            pos[1] = unit[1] - getOffset(unit[3]);
        else
            pos[1] = unit[1];
        return pos;
    }

    private void loadGame() {
        player = null;
        // The save is a flat array of 1081 ints, each stored as 4 bytes after one header byte, so
        // the record is 1 + 1081 * 4 = 4325 bytes long. Every read below must keep exactly the
        // order and the counts used by saveGame.
        int[] tmp = new int[1081];
        int len = 1 + (tmp.length * 4);
        byte[] data = new byte[len];
        byte[] temp = new byte[4];
        DataReader r = new DataReader(storeName);
        // An empty store gets a blank record whose header byte is 0xff. A record of any other
        // length is replaced by a blank one, so an old or short save is dropped rather than read
        // out of bounds.
        if (r.getNumRecords() == 0) {
            data[0] = (byte) 0xff;
            r.addRecord(data, 0, data.length);
        } else {
            data = r.getRecord(1);
            if (data.length != len) {
                data = new byte[len];
                data[0] = (byte) 0xff;
                r.setRecord(1, data, 0, data.length);
            }
        }
        // This holds the header byte: 1 after a save, and -1 (0xff as a signed byte) for a blank
        // record.
        vars[34] = data[0];
        r.close();
        r = null;
        int b = 1;
        for (int i = 0; i < tmp.length; i++) {
            for (int j = 0; j < temp.length; j++)
                temp[j] = data[b++];
            tmp[i] = (int) GameUtils.fromBytes(temp);
        }
        int a = 0;
        stage = tmp[a++];
        chapter = tmp[a++];
        // These are columns 0 and 6 of sizeTable, in the same order as packColumn writes them.
        a = unpackColumn(tmp, a, sizeTable, 0);
        a = unpackColumn(tmp, a, sizeTable, 6);
        a = unpackGrid(tmp, a, mapTiles);
        for (int i = 0; i < stats.length; i++)
            stats[i] = tmp[a++];
        for (int i = 0; i < counters.length; i++)
            counters[i] = tmp[a++];
        for (int i = 0; i < events.length; i++)
            events[i] = tmp[a++];
        // A value that was padded with -1 on save ends the array here, so the restored array can
        // be shorter than the count. The offset still moves on by the full count.
        itemData = readBytes(tmp, a, unitCount);
        a += unitCount;
        dataB = readBytes(tmp, a, countB);
        a += countB;
        dataC = readBytes(tmp, a, countC);
        a += countC;
        for (int i = 0; i < extraStats.length; i++)
            extraStats[i] = tmp[a++];
        // Position slots are read into startPos, not straight into the player. The player is
        // created at that position just below, and the fields after this are applied to the new
        // actor.
        startPos[0] = tmp[a++];
        startPos[1] = tmp[a++];
        player = (ActorConfig) createActor(0, (byte) 1, startPos[0], startPos[1], 0, dataDummy, dataDummy2, dataDummy, 1);
        player.level[0] = tmp[a++];
        player.maxLevel[0] = tmp[a++];
        player.attack[0] = tmp[a++];
        player.defense = (byte) tmp[a++];
        player.luck = (byte) tmp[a++];
        player.agility = (byte) tmp[a++];
        player.baseHp[1] = tmp[a++];
        player.baseAttack[1] = tmp[a++];
        player.hpVal[0] = tmp[a++];
        player.startPos[0] = tmp[a++];
        camera2[0] = tmp[a++];
        camera2[1] = tmp[a++];
        player.dir = (byte) tmp[a++];
        a = unpackItems(tmp, a, itemTable);
        a = unpackGrid(tmp, a, progressTable);
        for (int i = 0; i < mapGrid.length; i++) {
            for (int k = 0; k < mapGrid[i].length; k++)
                mapGrid[i][k] = (byte) tmp[a++];
        }
        // Only rows 99 to 129 of unitTable are saved, and only their column 0.
        for (int i = 99; i <= 129; i++)
            unitTable[i][0] = (byte) tmp[a++];
        for (int i = 0; i < shorts.length; i++)
            shorts[i][0] = (short) (byte) tmp[a++];
        for (int i = 0; i < intTable.length; i++)
            intTable[i] = tmp[a++];
        for (int i = 0; i < intTable2.length; i++)
            intTable2[i] = tmp[a++];
        for (int i = 0; i < gridBytes.length; i++) {
            for (int k = 0; k < gridBytes[i].length; k++)
                gridBytes[i][k] = (byte) tmp[a++];
        }
        for (int i = 0; i < bytesO.length; i++)
            bytesO[i] = (byte) tmp[a++];
        for (int i = 0; i < bytesH.length; i++)
            bytesH[i] = (byte) tmp[a++];
        a = unpackFrames(tmp, a, frames4d);
        // The working hp and attack start equal to the saved base values. The experience target
        // comes from the restored level, not from the record.
        player.baseHp[0] = player.baseHp[1];
        player.baseAttack[0] = player.baseAttack[1];
        player.hpVal[1] = experienceNeeded(player.level[0]);
    }

    private void saveGame() {
        int[] tmp = new int[1081];
        byte[] temp = new byte[4];
        byte[] data = new byte[(tmp.length * 4) + 1];
        int a = 0;
        // A header of 1 marks a real save. loadGame exposes this byte in vars[34].
        data[0] = 1;
        tmp[a++] = stage;
        tmp[a++] = chapter;
        a = packColumn(tmp, a, sizeTable, 0);
        a = packColumn(tmp, a, sizeTable, 6);
        a = packGrid(tmp, a, mapTiles);
        for (int i = 0; i < stats.length; i++)
            tmp[a++] = stats[i];
        for (int i = 0; i < counters.length; i++)
            tmp[a++] = counters[i];
        for (int i = 0; i < events.length; i++)
            tmp[a++] = events[i];
        a = writeBytes(tmp, a, unitCount, itemData);
        a = writeBytes(tmp, a, countB, dataB);
        a = writeBytes(tmp, a, countC, dataC);
        for (int i = 0; i < extraStats.length; i++)
            tmp[a++] = extraStats[i];
        // The current position is saved here and comes back as startPos on load.
        tmp[a++] = player.posX;
        tmp[a++] = player.posY;
        tmp[a++] = player.level[0];
        tmp[a++] = player.maxLevel[0];
        tmp[a++] = player.attack[0];
        tmp[a++] = player.defense;
        tmp[a++] = player.luck;
        tmp[a++] = player.agility;
        tmp[a++] = player.baseHp[1];
        tmp[a++] = player.baseAttack[1];
        tmp[a++] = player.hpVal[0];
        tmp[a++] = player.startPos[0];
        tmp[a++] = camera2[0];
        tmp[a++] = camera2[1];
        tmp[a++] = player.dir;
        a = packItems(tmp, a, itemTable);
        a = packGrid(tmp, a, progressTable);
        for (int i = 0; i < mapGrid.length; i++) {
            for (int k = 0; k < mapGrid[i].length; k++)
                tmp[a++] = mapGrid[i][k];
        }
        for (int i = 99; i <= 129; i++)
            tmp[a++] = unitTable[i][0];
        for (int i = 0; i < shorts.length; i++)
            tmp[a++] = shorts[i][0];
        for (int i = 0; i < intTable.length; i++)
            tmp[a++] = intTable[i];
        for (int i = 0; i < intTable2.length; i++)
            tmp[a++] = intTable2[i];
        for (int i = 0; i < gridBytes.length; i++) {
            for (int k = 0; k < gridBytes[i].length; k++)
                tmp[a++] = gridBytes[i][k];
        }
        for (int i = 0; i < bytesO.length; i++)
            tmp[a++] = bytesO[i];
        for (int i = 0; i < bytesH.length; i++)
            tmp[a++] = bytesH[i];
        // This is the last block, so its returned offset is not needed. Every slot it does not
        // fill stays 0 in the record.
        packFrames(tmp, a, frames4d);
        int b = 1;
        data[0] = 1;
        for (int i = 0; i < tmp.length; i++) {
            temp = GameUtils.toBytes(tmp[i], 4);
            for (int j = 0; j < temp.length; j++)
                data[b++] = temp[j];
        }
        DataReader r = new DataReader(storeName);
        if (r.getNumRecords() == 0) {
            r.addRecord(data, 0, data.length);
        } else {
            // Only record 1 is ever used, and it is overwritten in place.
            r.setRecord(1, data, 0, data.length);
        }
        r.close();
        r = null;
        player.baseHp[0] = player.baseHp[1];
        player.baseAttack[0] = player.baseAttack[1];
    }

    // Copies up to count values; a negative value ends the array early.
    private byte[] readBytes(int[] source, int c, int count) {
        byte[] data = new byte[count], dest = new byte[count];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) source[c++];
            if (data[i] < 0) {
                dest = new byte[i];
                break;
            }
        }
        for (int i = 0; i < dest.length; i++)
            dest[i] = data[i];
        return dest;
    }

    // Writes count values, padding past the end of source with -1.
    private int writeBytes(int[] dest, int c, int count, byte[] source) {
        for (int i = 0; i < count; i++) {
            if (i < source.length)
                dest[c++] = source[i];
            else
                dest[c++] = -1;
        }
        return c;
    }

    /**
     * Stores column d of every row, and skips empty groups.
     */
    private int packColumn(int[] a, int b, byte[][][] c, int d) {
        for (int i = 0; i < c.length; i++) {
            if (c[i].length > 0) {
                for (int j = 0; j < c[i].length; j++)
                    a[b++] = c[i][j][d];
            }
        }
        return b;
    }

    private int unpackColumn(int[] a, int b, byte[][][] c, int d) {
        for (int i = 0; i < c.length; i++) {
            if (c[i].length > 0) {
                for (int j = 0; j < c[i].length; j++)
                    c[i][j][d] = (byte) a[b++];
            }
        }
        return b;
    }

    private int packItems(int[] a, int b, byte[][][] c) {
        // Only items 11 to 19 are saved, using entry [1][0] of each.
        for (int i = 11; i <= 19; i++)
            a[b++] = c[i][1][0];
        return b;
    }

    private int unpackItems(int[] a, int b, byte[][][] c) {
        for (int i = 11; i <= 19; i++)
            c[i][1][0] = (byte) a[b++];
        return b;
    }

    private int packGrid(int[] a, int b, byte[][] c) {
        for (int i = 0; i < c.length; i++) {
            for (int j = 0; j < c[i].length; j++)
                a[b++] = c[i][j];
        }
        return b;
    }

    private int unpackGrid(int[] a, int b, byte[][] c) {
        for (int i = 0; i < c.length; i++) {
            for (int j = 0; j < c[i].length; j++)
                c[i][j] = (byte) a[b++];
        }
        return b;
    }

    /**
     * Frame 0 of each animation is skipped, and only element 3 of each later frame is stored.
     */
    private int packFrames(int[] a, int b, byte[][][][] c) {
        int k = 0, l = b;
        for (int i = 0; i < c.length; i++) {
            if (c[i].length > 0) {
                for (int j = 0; j < c[i].length; j++) {
                    for (k = 1; k < c[i][j].length; k++) {
                        a[l++] = c[i][j][k][3];
                    }
                }
            }
        }
        return l;
    }

    private int unpackFrames(int[] a, int b, byte[][][][] c) {
        int k = 0, l = b;
        for (int i = 0; i < c.length; i++) {
            if (c[i].length > 0) {
                for (int j = 0; j < c[i].length; j++) {
                    for (k = 1; k < c[i][j].length; k++) {
                        c[i][j][k][3] = (byte) a[l++];
                    }
                }
            }
        }
        return l;
    }

    private void checkTriggers() {
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                if (items[i] != null) {
                    if (items[i].mode == 0)
                        advanceAnimation(items[i]);
                    int[] box = boundsOf(items[i]);
                    int[] playerBox = boundsOf((Unit) player);
                    if (items[i].frameSet == 29) {
                        if (vars[35] == 0) {
                            // A result below 3000 counts as near. The same limit is used in the
                            // enemy checks.
                            if (intersectRect(box[0], box[1], box[2], box[3], playerBox[0], playerBox[1], playerBox[2], playerBox[3], 4) < 3000) {
                                // vars[86] latches the trigger so it fires once per approach. It
                                // is cleared only after the player moves out of range.
                                if (vars[86] == 0 && player.startPos[0] >= 100) {
                                    clearTransition();
                                    addEffect(camera, 7, 4, vars[13], vars[14], 1, 27, 1, 1, -1, 0, 0);
                                    clearBuffer();
                                    cancelQueued();
                                    locked = true;
                                    vars[35] = 1;
                                    setFlagBytes(flags, 14);
                                    vars[86] = 1;
                                    phase = 2;
                                }
                            } else {
                                vars[86] = 0;
                            }
                        }
                    } else if (items[i].frameSet == 30) {
                        if (intersectRect(box[0], box[1], box[2], box[3], playerBox[0], playerBox[1], playerBox[2], playerBox[3], 4) < 3000) {
                            // The first visit also queues event 54. Later visits only restart the
                            // effect, and only once per approach through vars[36].
                            if (events[16] == 0) {
                                vars[36] = 1;
                                vars[37] = 1;
                                setAnimation(items[i], 1, 0);
                                addEffect(items[i], 0, 0, player.posX, player.posY + 60, 1, 32, 1, 1, -1, 1, 0);
                                queueEvent(54);
                            } else if (vars[36] == 0) {
                                vars[36] = 1;
                                vars[37] = 1;
                                setAnimation(items[i], 1, 0);
                                addEffect(items[i], 0, 0, player.posX, player.posY + 60, 1, 32, 1, 1, -1, 1, 0);
                            }
                        } else {
                            vars[36] = 0;
                            vars[37] = 0;
                            setAnimation(items[i], 0, 0);
                            addEffect(items[i], 0, 0, player.posX, player.posY + 60, 1, 32, 1, 0, -1, 1, 0);
                        }
                    }
                }
            }
        }
    }

    private void moveFloaters() {
        if (effects != null) {
            if (effects.length > 0) {
                for (int i = 0; i < effects.length; i++) {
                    // Only one bound is corrected per tick because of the else-if chain. A floater
                    // off both axes wraps over two ticks.
                    if (effects[i].mode == 0) {
                        effects[i].posX += effects[i].sizes[0];
                        // Floaters always drift down 2 per tick, while the x step comes from each
                        // floater's sizes[0].
                        effects[i].posY += 2;
                        // wrap around the visible area
                        if (effects[i].posX <= camera2[0] - 10) {
                            effects[i].posX = camera2[0] + 240 + 10;
                        } else if (effects[i].posX >= camera2[0] + 240 + 10) {
                            effects[i].posX = camera2[0] - 10;
                        } else if (effects[i].posY >= camera2[1] + 260 + 10) {
                            effects[i].posY = camera2[1] - 10;
                        } else if (effects[i].posY <= camera2[1] - 10) {
                            effects[i].posY = camera2[1] + 260 + 10;
                        }
                        advanceAnimation(effects[i]);
                    }
                }
            }
        }
    }

    private void checkEnemies() {
        if (enemies != null) {
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i] != null && enemies[i].mode == 0)
                    advanceAnimation(enemies[i]);
            }
            // Animations are advanced for all enemies first, so the early return below does not
            // skip any enemy's animation.
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i] != null) {
                    int[] box = boundsOf(enemies[i]);
                    int[] playerBox = boundsOf((Unit) player);
                    // vars[49] records that one enemy is already engaged. Only one enemy can be
                    // close at a time, and it is matched by its flags.
                    if (vars[49] == 0) {
                        if (intersectRect(box[0], box[1], box[2], box[3], playerBox[0], playerBox[1], playerBox[2], playerBox[3], 4) < 3000) {
                            nearbyEnemy[0] = enemies[i].flags;
                            vars[49] = 1;
                            vars[48] = (short) i;
                            addEffect(enemies[i], 0, 0, player.posX, player.posY + 60, 1, 32, 1, 1, -1, 1, 0);
                            addEffect(enemies[i], 1, 0, enemies[i].posX + 23, enemies[i].posY, 2, 38, 1, 1, 1, 0, 1);
                            // Stops at the first enemy in range, so the lower index wins when
                            // several are close.
                            return;
                        }
                    } else {
                        if (nearbyEnemy[0] == enemies[i].flags) {
                            if (intersectRect(box[0], box[1], box[2], box[3], playerBox[0], playerBox[1], playerBox[2], playerBox[3], 4) >= 3000) {
                                vars[49] = 0;
                                addEffect(enemies[i], 0, 0, player.posX, player.posY + 60, 1, 32, 1, 0, -1, 1, 0);
                                addEffect(enemies[i], 1, 2, enemies[i].posX + 23, enemies[i].posY, 2, 38, 1, 1, 3, 0, 1);
                            }
                        }
                    }
                }
            }
        }
    }
}
