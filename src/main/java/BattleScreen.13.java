import game.Actor;
import game.ActorConfig;
import game.Creature;
import game.DataReader;
import game.GameUtils;
import game.Unit;
import game.Updatable;

import javax.microedition.lcdui.Image;

public class BattleScreen extends BaseScreen implements Updatable {

    public int[] offsets = {0, 0};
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
        if (flags[0] != 0 || (hudValues[0] != 0 && hudFlags[hudValues[0]][3] <= 43)) {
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
                if (enemies2[i].children != null) {
                    for (j = 0; j < enemies2[i].children.length; j++) {
                        if (enemies2[i].children[j] != null) {
                            for (k = 0; k < enemies2[i].children[j].length; k++) {
                                if (enemies2[i].children[j][k] != null)
                                    advanceFrame(enemies2[i].children[j][k].matrix[0], enemies2[i].children[j][k]);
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
            f = actionData[flags[0]][flags[1]].length - 1;
            if (++flags[3] >= actionData[flags[0]][flags[1]][flags[2]][0]) {
                if (++flags[2] > f - 1) {
                    // A loop limit of 0 never ends the animation, so it wraps back to frame 0
                    // forever. With a positive limit, it stops and starts the follow-up action.
                    if (actionData[flags[0]][flags[1]][f][0] > 0 && ++flags[4] >= actionData[flags[0]][flags[1]][f][0]) {
                        flags[4] = 0;
                        flags[8] = 0;
                        if (gameVars[32] == 1)
                            gameVars[32] = 0;
                        if (flags[10] >= 0) {
                            setSpriteFields(flags, flags[10], flags[5], flags[6], flags[7], flags[0], 1, 1, -1, 0, 0);
                        }
                    }
                    flags[2] = 0;
                }
                flags[3] = 0;
            }
            // A frame whose duration is 0 acts as an event marker for the animation that reaches
            // it.
            if (actionData[flags[0]][flags[1]][flags[2]][0] == 0) {
                if (flags[0] == 26 && flags[1] == 10) {
                    gameVars[1] = 1;
                } else if (flags[0] == 27) {
                    if (flags[1] == 5) {
                        gameVars[47] = 1;
                        gameVars[68] = 5;
                        clearOverlay();
                        setupSprite(camera, 7, 4, gameVars[13], gameVars[14], 1, 27, 1, 1, -1, 0, 0);
                    }
                } else if (flags[0] == 28) {
                    // The bow result applies only to animations 23 to 25 of set 28, and only
                    // outside flag state 19.
                    if (this.flags[0] != 19 && gameVars[58] == 0 && flags[1] >= 23 && flags[1] <= 25) {
                        useItem(gameVars[69]);
                        gameVars[79] = gameVars[69];
                        gameVars[61] = 0;
                        setupSprite(bowSprite, 7, 77, 0, 0, 1, 26, 1, 1, -1, 1, 1);
                        switch (gameVars[69]) {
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

                    } else if (this.flags[0] != 19 && gameVars[58] == 0 && flags[1] == 26) {
                        useItem(gameVars[75]);
                        gameVars[79] = gameVars[75];
                        gameVars[76] = 0;
                        setupSprite(bowSprite, 7, 77, 0, 0, 1, 26, 1, 1, -1, 1, 1);
                        if (gameVars[75] == 6)
                            queueEvent(97);
                    }
                } else if (flags[0] == 0) {
                    if (flags[1] == 31) {
                        setupSprite(player, 19, 30, player.posX, player.posY, player.dir, 0, 1, 0, 31, 0, 1);
                        paused = true;
                        offsets[1] = 16777215;
                        gameVars[70] = 256;
                        nextArea = sounds[mapLinks[stage][gameVars[50]][gameVars[48] + 1][2]];
                    }
                } else if (flags[0] == 39 && flags[1] == 0) {
                    if (state[0] == 7) {
                        paused = false;
                        locked = false;
                        setState(state, 7);
                        setFlags(this.flags, 0);
                        clearOverlay();
                        setupSprite(bowSprite, 9, 0, gameVars[13], gameVars[14], 1, 39, 1, 0, -1, 0, 0);
                        if (titleValues[17] == 0) {
                            titleValues[17] = 1;
                            queueEvent(53);
                        }
                    } else if (state[0] == 4) {
                        gameVars[73] = 1;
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
            // Points to the right search entries 0..23 and compare against entry k+1, so trigTable
            // needs at least 25 rows.
            for (int k = 0; k < 24; k++) {
                if (q == trigTable[k][1]) {
                    get = k;
                    break;
                } else if (q > trigTable[k][1] && q < trigTable[k + 1][1]) {
                    get = k;
                    break;
                }
            }
        } else if (c == 1) {
            // Points to the left search entries 6..18, where the sines in the table are expected
            // to decrease. If nothing matches, the result is -1.
            for (int k = 6; k <= 18; k++) {
                if (q == trigTable[k][1]) {
                    get = k;
                    break;
                } else if (q < trigTable[k][1] && q > trigTable[k + 1][1]) {
                    get = k;
                    break;
                }
            }
        }
        return get;
    }

    private int[] randomPointIn(int[] unit) {
        int[] pos = {0, 0};
        // Offsets move x right but y up, since screen y grows downward.
        if (unit[2] > 0)
            pos[0] = unit[0] + randomInt(unit[2]);
        else
            pos[0] = unit[0];
        if (unit[3] > 0)
            pos[1] = unit[1] - randomInt(unit[3]);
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
        DataReader r = new DataReader(saveStoreName);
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
        gameVars[34] = data[0];
        r.close();
        r = null;
        int b = 1;
        for (int i = 0; i < tmp.length; i++) {
            for (int j = 0; j < temp.length; j++)
                temp[j] = data[b++];
            tmp[i] = (int) GameUtils.bytesToLong(temp);
        }
        int a = 0;
        stage = tmp[a++];
        room = tmp[a++];
        // These are columns 0 and 6 of stageEvents, in the same order as packColumn writes them.
        a = unpackColumn(tmp, a, stageEvents, 0);
        a = unpackColumn(tmp, a, stageEvents, 6);
        a = unpackGrid(tmp, a, slotData);
        for (int i = 0; i < slotValues.length; i++)
            slotValues[i] = tmp[a++];
        for (int i = 0; i < slotStats.length; i++)
            slotStats[i] = tmp[a++];
        for (int i = 0; i < titleValues.length; i++)
            titleValues[i] = tmp[a++];
        // A value that was padded with -1 on save ends the array here, so the restored array can
        // be shorter than the count. The offset still moves on by the full count.
        ownedItems = readBytes(tmp, a, maxItems);
        a += maxItems;
        inventory = readBytes(tmp, a, countB);
        a += countB;
        learned = readBytes(tmp, a, countC);
        a += countC;
        for (int i = 0; i < bestTimes.length; i++)
            bestTimes[i] = tmp[a++];
        // Position slots are read into startPos, not straight into the player. The player is
        // created at that position just below, and the fields after this are applied to the new
        // actor.
        startPos[0] = tmp[a++];
        startPos[1] = tmp[a++];
        player = (ActorConfig) spawnActor(0, (byte) 1, startPos[0], startPos[1], 0, mapHeight, mapWidth, mapHeight, 1);
        player.level[0] = tmp[a++];
        player.defense[0] = tmp[a++];
        player.attack[0] = tmp[a++];
        player.team = (byte) tmp[a++];
        player.slotLevel = (byte) tmp[a++];
        player.kind = (byte) tmp[a++];
        player.health[1] = tmp[a++];
        player.mana[1] = tmp[a++];
        player.reward[0] = tmp[a++];
        player.startPos[0] = tmp[a++];
        camera2[0] = tmp[a++];
        camera2[1] = tmp[a++];
        player.dir = (byte) tmp[a++];
        a = unpackItems(tmp, a, eventTable);
        a = unpackGrid(tmp, a, stageMarks);
        for (int i = 0; i < mapGrid.length; i++) {
            for (int k = 0; k < mapGrid[i].length; k++)
                mapGrid[i][k] = (byte) tmp[a++];
        }
        // Only rows 99 to 129 of hudFlags are saved, and only their column 0.
        for (int i = 99; i <= 129; i++)
            hudFlags[i][0] = (byte) tmp[a++];
        for (int i = 0; i < upgrades.length; i++)
            upgrades[i][0] = (short) (byte) tmp[a++];
        for (int i = 0; i < cursorPos.length; i++)
            cursorPos[i] = tmp[a++];
        for (int i = 0; i < jumpFlag.length; i++)
            jumpFlag[i] = tmp[a++];
        for (int i = 0; i < clearedFlags.length; i++) {
            for (int k = 0; k < clearedFlags[i].length; k++)
                clearedFlags[i][k] = (byte) tmp[a++];
        }
        for (int i = 0; i < unlocks.length; i++)
            unlocks[i] = (byte) tmp[a++];
        for (int i = 0; i < unlockedLevels2.length; i++)
            unlockedLevels2[i] = (byte) tmp[a++];
        a = unpackFrames(tmp, a, itemTable);
        // The working hp and attack start equal to the saved base values. The experience target
        // comes from the restored level, not from the record.
        player.health[0] = player.health[1];
        player.mana[0] = player.mana[1];
        player.reward[1] = experienceNeeded(player.level[0]);
    }

    private void saveGame() {
        int[] tmp = new int[1081];
        byte[] temp = new byte[4];
        byte[] data = new byte[(tmp.length * 4) + 1];
        int a = 0;
        // A header of 1 marks a real save. loadGame exposes this byte in gameVars[34].
        data[0] = 1;
        tmp[a++] = stage;
        tmp[a++] = room;
        a = packColumn(tmp, a, stageEvents, 0);
        a = packColumn(tmp, a, stageEvents, 6);
        a = packGrid(tmp, a, slotData);
        for (int i = 0; i < slotValues.length; i++)
            tmp[a++] = slotValues[i];
        for (int i = 0; i < slotStats.length; i++)
            tmp[a++] = slotStats[i];
        for (int i = 0; i < titleValues.length; i++)
            tmp[a++] = titleValues[i];
        a = writeBytes(tmp, a, maxItems, ownedItems);
        a = writeBytes(tmp, a, countB, inventory);
        a = writeBytes(tmp, a, countC, learned);
        for (int i = 0; i < bestTimes.length; i++)
            tmp[a++] = bestTimes[i];
        // The current position is saved here and comes back as startPos on load.
        tmp[a++] = player.posX;
        tmp[a++] = player.posY;
        tmp[a++] = player.level[0];
        tmp[a++] = player.defense[0];
        tmp[a++] = player.attack[0];
        tmp[a++] = player.team;
        tmp[a++] = player.slotLevel;
        tmp[a++] = player.kind;
        tmp[a++] = player.health[1];
        tmp[a++] = player.mana[1];
        tmp[a++] = player.reward[0];
        tmp[a++] = player.startPos[0];
        tmp[a++] = camera2[0];
        tmp[a++] = camera2[1];
        tmp[a++] = player.dir;
        a = packItems(tmp, a, eventTable);
        a = packGrid(tmp, a, stageMarks);
        for (int i = 0; i < mapGrid.length; i++) {
            for (int k = 0; k < mapGrid[i].length; k++)
                tmp[a++] = mapGrid[i][k];
        }
        for (int i = 99; i <= 129; i++)
            tmp[a++] = hudFlags[i][0];
        for (int i = 0; i < upgrades.length; i++)
            tmp[a++] = upgrades[i][0];
        for (int i = 0; i < cursorPos.length; i++)
            tmp[a++] = cursorPos[i];
        for (int i = 0; i < jumpFlag.length; i++)
            tmp[a++] = jumpFlag[i];
        for (int i = 0; i < clearedFlags.length; i++) {
            for (int k = 0; k < clearedFlags[i].length; k++)
                tmp[a++] = clearedFlags[i][k];
        }
        for (int i = 0; i < unlocks.length; i++)
            tmp[a++] = unlocks[i];
        for (int i = 0; i < unlockedLevels2.length; i++)
            tmp[a++] = unlockedLevels2[i];
        // This is the last block, so its returned offset is not needed. Every slot it does not
        // fill stays 0 in the record.
        packFrames(tmp, a, itemTable);
        int b = 1;
        data[0] = 1;
        for (int i = 0; i < tmp.length; i++) {
            temp = GameUtils.intToBytes(tmp[i], 4);
            for (int j = 0; j < temp.length; j++)
                data[b++] = temp[j];
        }
        DataReader r = new DataReader(saveStoreName);
        if (r.getNumRecords() == 0) {
            r.addRecord(data, 0, data.length);
        } else {
            // Only record 1 is ever used, and it is overwritten in place.
            r.setRecord(1, data, 0, data.length);
        }
        r.close();
        r = null;
        player.health[0] = player.health[1];
        player.mana[0] = player.mana[1];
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
                        updateAnimation(items[i]);
                    int[] box = getBounds(items[i]);
                    int[] playerBox = getBounds((Unit) player);
                    if (items[i].frameSet == 29) {
                        if (gameVars[35] == 0) {
                            // A result below 3000 counts as near. The same limit is used in the
                            // enemy checks.
                            if (rectOverlap(box[0], box[1], box[2], box[3], playerBox[0], playerBox[1], playerBox[2], playerBox[3], 4) < 3000) {
                                // gameVars[86] latches the trigger so it fires once per approach. It
                                // is cleared only after the player moves out of range.
                                if (gameVars[86] == 0 && player.startPos[0] >= 100) {
                                    clearOverlay();
                                    setupSprite(camera, 7, 4, gameVars[13], gameVars[14], 1, 27, 1, 1, -1, 0, 0);
                                    resetCellFlags();
                                    cancelQueued();
                                    locked = true;
                                    gameVars[35] = 1;
                                    setFlags(flags, 14);
                                    gameVars[86] = 1;
                                    phase = 2;
                                }
                            } else {
                                gameVars[86] = 0;
                            }
                        }
                    } else if (items[i].frameSet == 30) {
                        if (rectOverlap(box[0], box[1], box[2], box[3], playerBox[0], playerBox[1], playerBox[2], playerBox[3], 4) < 3000) {
                            // The first visit also queues event 54. Later visits only restart the
                            // effect, and only once per approach through gameVars[36].
                            if (titleValues[16] == 0) {
                                gameVars[36] = 1;
                                gameVars[37] = 1;
                                setAnimation(items[i], 1, 0);
                                setupSprite(items[i], 0, 0, player.posX, player.posY + 60, 1, 32, 1, 1, -1, 1, 0);
                                queueEvent(54);
                            } else if (gameVars[36] == 0) {
                                gameVars[36] = 1;
                                gameVars[37] = 1;
                                setAnimation(items[i], 1, 0);
                                setupSprite(items[i], 0, 0, player.posX, player.posY + 60, 1, 32, 1, 1, -1, 1, 0);
                            }
                        } else {
                            gameVars[36] = 0;
                            gameVars[37] = 0;
                            setAnimation(items[i], 0, 0);
                            setupSprite(items[i], 0, 0, player.posX, player.posY + 60, 1, 32, 1, 0, -1, 1, 0);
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
                        updateAnimation(effects[i]);
                    }
                }
            }
        }
    }

    private void checkEnemies() {
        if (enemies != null) {
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i] != null && enemies[i].mode == 0)
                    updateAnimation(enemies[i]);
            }
            // Animations are advanced for all enemies first, so the early return below does not
            // skip any enemy's animation.
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i] != null) {
                    int[] box = getBounds(enemies[i]);
                    int[] playerBox = getBounds((Unit) player);
                    // gameVars[49] records that one enemy is already engaged. Only one enemy can be
                    // close at a time, and it is matched by its flags.
                    if (gameVars[49] == 0) {
                        if (rectOverlap(box[0], box[1], box[2], box[3], playerBox[0], playerBox[1], playerBox[2], playerBox[3], 4) < 3000) {
                            nearbyEnemy[0] = enemies[i].flags;
                            gameVars[49] = 1;
                            gameVars[48] = (short) i;
                            setupSprite(enemies[i], 0, 0, player.posX, player.posY + 60, 1, 32, 1, 1, -1, 1, 0);
                            setupSprite(enemies[i], 1, 0, enemies[i].posX + 23, enemies[i].posY, 2, 38, 1, 1, 1, 0, 1);
                            // Stops at the first enemy in range, so the lower index wins when
                            // several are close.
                            return;
                        }
                    } else {
                        if (nearbyEnemy[0] == enemies[i].flags) {
                            if (rectOverlap(box[0], box[1], box[2], box[3], playerBox[0], playerBox[1], playerBox[2], playerBox[3], 4) >= 3000) {
                                gameVars[49] = 0;
                                setupSprite(enemies[i], 0, 0, player.posX, player.posY + 60, 1, 32, 1, 0, -1, 1, 0);
                                setupSprite(enemies[i], 1, 2, enemies[i].posX + 23, enemies[i].posY, 2, 38, 1, 1, 3, 0, 1);
                            }
                        }
                    }
                }
            }
        }
    }
}
