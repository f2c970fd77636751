import game.Actor;
import game.ActorConfig;
import game.Creature;
import game.Unit;
import game.Updatable;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class BattleScreen extends BaseScreen implements Updatable {
    public ActorConfig player;
    Creature[] enemies2;

    short[][][] collisionLayers; // 实际会在loadMap()中分配

    short[][] tiles2;
    short[][] tileFlags;
    short[][] layoutData;
    public int[][] grid;   // loadMap() 中初始化
    short[][] shapeData;
    
    protected int[][] layerData;
    protected static int[][] cellData;

    public ShopCanvas host;
    
    public int[] camera2;
    protected Image[][] images;  // 每个角色的精灵图
    int[] buffer;

    // 解析地图资源文件 map_{mapId}.mid，读取各层数据
    protected void loadMap(int mapId) {
        byte layerCount = 0;
        int mapCols = 0;
        int mapRows = 0;
        byte[] buf = new byte[4];
        
        // These totals cap how many layers of each type can be stored: three of type 1, three of
        // type 2, one of type 4 and one of type 5. An extra layer of a type throws, and the catch
        // below stops the load.
        int tile1Total = 3, overlayTotal = 3, sprite5Total = 1;
        // Each index starts at -1 and is pre-incremented when its layer starts, so the first layer
        // of a type lands in slot 0.
        byte collisionIdx = -1;
        int tile2Total = 1;
        byte tile1Idx = -1, tile2Idx = -1;
        byte overlayIdx = -1;
        byte sprite5Idx = -1;
        
        try {
            String mapPath = "/data/map/map_" + mapId + ".mid";
            java.io.InputStream resource = "".getClass().getResourceAsStream(mapPath);
            java.io.DataInputStream data = new java.io.DataInputStream(resource);
            data.skip(6); // 跳过文件头
            
            int len = data.readByte();
            byte[] readBuf = new byte[len];
            
            data.read(readBuf);
            layerCount = (byte) readValue(readBuf);
            data.read(readBuf);
            mapCols = (int) readValue(readBuf);
            data.read(readBuf);
            mapRows = (int) readValue(readBuf);
            // The pixel size comes from the tile count, for example 20 columns * 16 px gives
            // mapWidth 320.
            mapWidth = mapCols * tileWidth;
            mapHeight = mapRows * tileHeight;
            
            layoutData = new short[tile1Total][];
            grid = new int[tile1Total][2];
            // Collision is a dense column-by-row grid rather than a list of triples. Every type-3
            // layer writes into this same single grid.
            collisionLayers = new short[1][mapCols][mapRows];
            tiles2 = new short[tile2Total][];
            layerData = new int[tile2Total][2];
            tileFlags = new short[overlayTotal][];
            cellData = new int[overlayTotal][2];
            shapeData = new short[sprite5Total][];
            
            // Actor ids restart from 0 for each map load, so ids are only unique within one map.
            Actor.nextId = 0;
            mapReset();
            
            // This reads from the raw stream, not from data. Both share the same position because
            // the DataInputStream wraps resource.
            resource.read(readBuf);
            readValue(readBuf);
            short next = (short) readValue(readBuf);
            
            for (int l = 0; l < layerCount; l++) {
                // A value below -1 marks the start of a layer. Otherwise this iteration reads
                // nothing and still counts against layerCount.
                if (next < -1) {
                    int layerType = data.readByte();
                    short dataIdx = 0;
                    
                    resource.read(buf);
                    // The entry count is read through the fixed 4-byte buf, while ids and
                    // coordinates use the header-defined width.
                    int rowCount = (int) readValue(buf);

                    resource.read(readBuf);
                    next = (short) readValue(readBuf);
                    // 按层类型分配该层数组，每个图块占 3 个 short
                    switch (layerType) {
                        case 1:
                            // Each entry takes three shorts (column, row, value), so 10 entries
                            // need 30 slots.
                            layoutData[++tile1Idx] = new short[rowCount * 3];
                            break;
                        case 2:
                            tileFlags[++overlayIdx] = new short[rowCount * 3];
                            break;
                        case 3:
                            collisionIdx++;
                            break;
                        case 4:
                            tiles2[++tile2Idx] = new short[rowCount * 3];
                            break;
                        case 5:
                            shapeData[++sprite5Idx] = new short[rowCount * 3];
                            break;
                        default:
                            break;
                    }
                    // next 非负：后续为图块数据（列、行、值）
                    while (next >= 0) {
                    	int xCol = next;
                        resource.read(readBuf);
                        int yRow = (short) readValue(readBuf);
                        switch (layerType) {
                            // Type-0 and unknown layers still consume the 4-byte value, which
                            // keeps the stream aligned for the next marker.
                            case 0:
                                resource.read(buf);
                                break;
                            case 1:
                                layoutData[tile1Idx][dataIdx++] = (short) xCol;
                                layoutData[tile1Idx][dataIdx++] = (short) yRow;
                                resource.read(buf);
                                layoutData[tile1Idx][dataIdx++] = (short) readValue(buf);
                                break;
                            case 2:
                                tileFlags[overlayIdx][dataIdx++] = (short) xCol;
                                tileFlags[overlayIdx][dataIdx++] = (short) yRow;
                                resource.read(buf);
                                tileFlags[overlayIdx][dataIdx++] = (short) readValue(buf);
                                break;
                            case 3:
                                resource.read(buf);
                                // xCol and yRow must lie within mapCols and mapRows. Otherwise
                                // this throws and aborts the rest of the load.
                                collisionLayers[0][xCol][yRow] = (short) readValue(buf);
                                break;
                            case 4:
                                resource.read(buf);
                                tiles2[tile2Idx][dataIdx++] = (short) xCol;
                                tiles2[tile2Idx][dataIdx++] = (short) yRow;
                                tiles2[tile2Idx][dataIdx++] = (short) readValue(buf);
                                break;
                            case 5:
                                resource.read(buf);
                                shapeData[sprite5Idx][dataIdx++] = (short) xCol;
                                shapeData[sprite5Idx][dataIdx++] = (short) yRow;
                                shapeData[sprite5Idx][dataIdx++] = (short) readValue(buf);
                                break;
                            default:
                                resource.read(buf);
                                break;
                        }
                        
                        resource.read(readBuf);
                        next = (short) readValue(readBuf);
                    }
                }
            }

            resource.close();
            resource = null;
        } catch (Exception e) {
        }
    }

    // 按需加载角色的模块、帧、碰撞、攻击和动作数据
    private void loadRoleAssets(int index) {
        String prefix = "/data/animate/role_";
        int roleId = roleIds[index];
        try {
            InputStream stream;
            if (keyRepeat[index].length == 0) {
                stream = openResource(prefix + roleId + "_module.mid");
                keyRepeat[index] = readRecordList(stream);
                if (stream != null) { stream.close(); stream = null; }
            }
            if (keyState[index].length == 0) {
                stream = openResource(prefix + roleId + "_frame.mid");
                keyState[index] = readFrameList(stream);
                if (stream != null) { stream.close(); stream = null; }
            }
            if (frameBounds[index].length == 0) {
                stream = openResource(prefix + roleId + "_colli.mid");
                frameBounds[index] = readRecordList(stream);
                if (stream != null) { stream.close(); stream = null; }
            }
            if (altFrameBounds[index].length == 0) {
                stream = openResource(prefix + roleId + "_att.mid");
                altFrameBounds[index] = readRecordList(stream);
                if (stream != null) { stream.close(); stream = null; }
            }
            if (actionData[index].length == 0) {
                stream = openResource(prefix + roleId + "_action.mid");
                actionData[index] = readFrameList(stream);
                if (stream != null) { stream.close(); stream = null; }
            }
        } catch (Exception e) {
            return;
        }
    }

    public void drawEntity(int[] sprite, int x, int y, int zOrder) {
        // sprite[8] is the visibility value set by setSpriteFields. Zero or below skips drawing.
        if (sprite[8] > 0) {
            host.drawEntity(sprite, x, y, 1, 
            		images, keyRepeat,
                    keyState, actionData, camera2[0] + gameVars[19], camera2[1] + gameVars[20]);
        }
    }

    private void setupSprite(Unit menu, int index, int idx, int dir, int frame, int anim, int active, int pivot, int index2, int speed, int flags, int phase) {
        setSpriteFields(menu.matrix[index], idx, dir, frame, anim, active, pivot, index2, speed, flags, phase);
    }

    /**
     * Copies animation state into the sprite's int array. A phase of 0 or more overwrites the
     * first value of the last row of that action, which serves as the action's end marker and
     * affects every sprite sharing this action.
     */
    private void setSpriteFields(int[] sprite, int idx, int dir, int frame, int anim, int active, int pivot, int index2, int speed, int flags, int phase) {
        int count = actionData[active][idx].length;
        sprite[0] = active;
        sprite[1] = idx;
        sprite[2] = 0;
        sprite[8] = index2;
        sprite[4] = 0;
        sprite[5] = dir;
        sprite[6] = frame;
        sprite[7] = anim;
        sprite[9] = pivot;
        sprite[10] = speed;
        sprite[11] = flags;
        if (phase >= 0) {
            actionData[active][idx][count - 1][0] = (short) phase;
        }
    }

    // 更新角色命中盒的位置与动画帧
    private void updateHitboxes(Actor actor, int x, int y) {
        int hits = 0;
        int hitIndex = -1;
        int hitCount = 0;
        boolean moved = false;
        int tempA = 0;
        int tempB = 0;
        if (actor.frameData == null) {
            return;
        }
        for (int part = 0; part < actor.frameData.length; part++) {
            if (actor.frameData[part] == null) {
                continue;
            }
            for (int hit = 0; hit < actor.frameData[part].length; hit++) {
                int[] box = actor.frameData[part][hit];

                if (actor.frameSet == 0) {
                    // Range uses Manhattan distance from the origin. For example, a move of 30 in
                    // x and 40 in y counts as 70. A type-7 box that still has a next stage
                    // (box[12] > -1) chains into that stage instead of being retired.
                    if (box[0] > 0 && abs(box[3] - box[1]) + abs(box[4] - box[2]) > abs(Actor.animations[actor.state][weaponTable[part][7]][4])){
                        if (box[7] == 7 && box[12] > -1) {
                            box[6] = 0;
                            box[7] = box[13];
                            actionData[box[11]][box[7]][actionData[box[11]][box[7]].length - 1][0] = (short) box[14];
                            box[13] = Actor.animations[actor.state][box[12]][9];
                            box[14] = Actor.animations[actor.state][box[12]][10];
                            box[12] = Actor.animations[actor.state][box[12]][8];
                        } else {
                            box[0] = 0;
                            // counts[part] tracks how many boxes of this part are live. Every
                            // deactivation decrements it exactly once.
                            actor.frameCounters[part]--;
                        }
                    }
                } else if (actor.state == 12) {
                    // Actors with animId 12 are limited only by vertical travel greater than 160.
                    if (box[0] > 0 && abs(box[4] - box[2]) > abs(160)) {
                        box[0] = 0;
                        actor.frameCounters[part]--;
                    }
                } else if (actor.frameSet >= 1 && actor.frameSet <= 19 && box[0] > 0 && abs(box[3] - box[1]) + abs(box[4] - box[2]) > abs(Actor.animations[actor.state][part][4])) {
                    box[0] = 0;
                    actor.frameCounters[part]--;
                }

                if (box[0] == 1) {
                    switch (actor.state) {
                        case 0:
                            moved = true;
                            switch (weaponTable[part][7]) {
                                case 0:
                                case 1:
                                case 2:
                                    // The speed grows each frame, so the steps are 2, 6, 10 and so
                                    // on, multiplied by the direction sign.
                                    box[3] += (2 + box[10]) * Updatable.FACING_SIGN[box[5]];
                                    box[10] += 4;
                                    // The box is dropped once it is 480 or more away horizontally
                                    // in either direction.
                                    if (!(box[3] < box[1] + 480) || !(box[3] > box[1] - 480)) {
                                        box[0] = 0;
                                        actor.frameCounters[part]--;
                                    }
                                    break;

                                case 3:
                                case 9:
                                case 12:
                                    if (box[7] == 7) {
                                        tempA = actor.frameData[part][hit][9];
                                        // trigTable holds fixed-point factors scaled by 65536, as
                                        // the shift by 16 shows. For example, a speed of 8 times
                                        // 32768, shifted right by 16, gives 4.
                                        box[3] += (Actor.animations[actor.state][part][1] + box[10]) * trigTable[tempA][0] >> 16;
                                        box[4] += (Actor.animations[actor.state][part][2] + box[10]) * trigTable[tempA][1] >> 16;
                                        box[10] += 6;
                                    }
                                    break;
                            }
                            break;

                        case 11:
                            moved = true;
                            switch (part) {
                                case 0:
                                    box[3] += Actor.animations[actor.state][part][1] * Updatable.FACING_SIGN[box[5]];
                                    box[4] += Actor.animations[actor.state][part][2] * Updatable.FACING_SIGN[box[5]];
                                    break;

                                case 1:
                                case 2:
                                    tempA = actor.frameData[part][hit][9];
                                    box[3] += Actor.animations[actor.state][part][1] * trigTable[tempA][0] >> 16;
                                    box[4] += Actor.animations[actor.state][part][2] * trigTable[tempA][1] >> 16;
                                    break;
                            }
                            break;

                        case 12:
                            moved = true;
                            tempA = actor.frameData[part][hit][9];
                            box[3] += Actor.animations[actor.state][part][1] * trigTable[tempA][0] >> 16;
                            box[4] += Actor.animations[actor.state][part][2] * trigTable[tempA][1] >> 16;
                            break;

                        case 13:
                            moved = true;
                            switch (part) {
                                case 0:
                                    box[3] += (Actor.animations[actor.state][part][1] + box[10]) * Updatable.FACING_SIGN[box[5]];
                                    box[10] += 8;
                                    break;
                            }
                            break;

                        case 15:
                            moved = true;
                            switch (part) {
                                case 0:
                                case 1:
                                case 2:
                                    tempA = actor.frameData[part][hit][9];
                                    box[3] += (Actor.animations[actor.state][part][1] + box[10]) * trigTable[tempA][0] >> 16;
                                    box[4] += (Actor.animations[actor.state][part][2] + box[10]) * trigTable[tempA][1] >> 16;
                                    box[10] += 0;
                                    break;
                            }
                            break;
                    }
                }

                // -------- 推进命中盒动画帧 --------
                if (moved == true && box[0] == 1) {
                    // The last row of each action is its end marker rather than a frame, so the
                    // last playable frame is at length - 2.
                    int lastFrame = actionData[box[11]][box[7]].length - 2;
                    // box[0] = 是否激活，box[6] = 帧序号，box[7] = 动作序号，box[8] = 帧计时，box[9] = 方向角序号，box[11] = 角色序号
                    // box[12] = 下一段的状态序号，box[13] = 下一段的动作序号，box[14] = 下一段动作的结束标记
                    if (box[8] < actionData[box[11]][box[7]][box[6]][0] - 1) {
                        box[8]++;
                    } else {
                        box[8] = 0;
                        if (box[6] < lastFrame) {
                            box[6]++;
                            if (actionData[box[11]][box[7]][box[6]][0] == 0 && actor.state == 13) {
                                // For animId 13, a zero-duration frame checks whether params[33]
                                // plus the reach crosses params[27] in the facing direction. If it
                                // does, the actor is flagged and params[27] and params[28] are
                                // moved to the reach point.
                                if ((box[5] == 1 && gameVars[33] + Actor.animations[actor.state][part][4] >= gameVars[27]) || (box[5] == 2 && gameVars[33] - Actor.animations[actor.state][part][4] <= gameVars[27])) {
                                    actor.pendingShot = true;
                                    actor.kind = 1;
                                    gameVars[27] = (short) (box[1] + Actor.animations[actor.state][part][1] * Updatable.FACING_SIGN[box[5]]);
                                    gameVars[28] = (short) box[2];
                                }
                            }
                        } else if (actionData[box[11]][box[7]][lastFrame + 1][0] == 0) {
                            box[6] = 0;
                        } else {
                            if (box[12] > -1) {
                                box[6] = 0;
                                box[7] = box[13];
                                if (actor.state == 15) {
                                    box[11] = 26;
                                }
                                // The new action takes its end marker from box[14], and the
                                // next-stage fields are then read from stateTable. box[12] is read
                                // last because the lookups above depend on its old value.
                                actionData[box[11]][box[7]][actionData[box[11]][box[7]].length - 1][0] = (short) box[14];
                                box[13] = Actor.animations[actor.state][box[12]][9];
                                box[14] = Actor.animations[actor.state][box[12]][10];
                                box[12] = Actor.animations[actor.state][box[12]][8];

                                if (box[11] == 26 && box[7] == 7) {
                                    int[] enemyPos = pickRandomEnemyPos();
                                    if (enemyPos == null) {
                                        // With no target available, the default angle index is 0
                                        // for team 1 and 12 otherwise.
                                        box[9] = (player.dir == 1) ? ((12 * 0 + 0)) : ((12 * 1 + 0));
                                    } else {
                                        // The aim point is 20 below the enemy's stored position.
                                        box[9] = angleIndex(box[1], box[2], enemyPos[0], enemyPos[1] + 20);
                                    }
                                    box[10] = 2;
                                    // The angle index is wrapped into the range of trigTable, for
                                    // example -1 becomes length - 1.
                                    if (box[9] < 0) {
                                        box[9] = box[9] + trigTable.length;
                                    }
                                    if (box[9] >= trigTable.length) {
                                        box[9] = box[9] - trigTable.length;
                                    }
                                }
                            } else {
                                box[0] = 0;
                                actor.frameCounters[part]--;
                            }
                        }
                    }
                }
            }
        }
    }

    // 随机取一个可被命中的敌人坐标，没有则返回 null
    private int[] pickRandomEnemyPos() {
        int count = 0;
        int lifeCount = 0;
        int activeCount = 0;
        int[][] posList = (int[][]) null;

		if (enemies2 != null && enemies2.length > 0) {
		    for (int i = 0; i < enemies2.length; i++) {
                if (enemies2[i].active && !enemies2[i].toggles[0]) {
                    int w = frameBounds[enemies2[i].frameSet][enemies2[i].frameIndex[0]][2] - frameBounds[enemies2[i].frameSet][enemies2[i].frameIndex[0]][0];
                    int h = frameBounds[enemies2[i].frameSet][enemies2[i].frameIndex[0]][3] - frameBounds[enemies2[i].frameSet][enemies2[i].frameIndex[0]][1];
                    if (w == 0 || h == 0) {
                        continue;
                    }
                    activeCount++;
                }
            }
            posList = new int[activeCount][2];
            int fill = 0;
            for (int i = 0; i < enemies2.length; i++) {
                if (!enemies2[i].active || enemies2[i].toggles[0]) {
                    continue;
                }
                int w = frameBounds[enemies2[i].frameSet][enemies2[i].frameIndex[0]][2] - frameBounds[enemies2[i].frameSet][enemies2[i].frameIndex[0]][0];
                int h = frameBounds[enemies2[i].frameSet][enemies2[i].frameIndex[0]][3] - frameBounds[enemies2[i].frameSet][enemies2[i].frameIndex[0]][1];
                if (w == 0 || h == 0) {
                    continue;
                }
                posList[fill][0] = enemies2[i].posX;
                posList[fill][1] = enemies2[i].posY;
                fill++;
            }
        }

        if (posList == null || posList.length <= 0) {
            return null;
        }
        // A null or empty enemy list returns null, so callers must handle that case.
        return posList[randomInt(posList.length)];
    }

    // 根据攻击方类型对目标进行攻击判定
    private void checkHits(Actor actor) {
		if (actor.frameSet == 0) {
            if (enemies2 != null) {
                for (int i = 0; i < enemies2.length; i++) {
                    // 怪物处于状态 9（11-19 类为 10）时不受攻击
                    if ((enemies2[i].frameSet >= 1 && enemies2[i].frameSet <= 10 && enemies2[i].link[0] != 9) || (enemies2[i].frameSet >= 11 && enemies2[i].frameSet <= 19 && enemies2[i].link[0] != 10)) {
                        applyAttack(2, actor, enemies2[i]);
                        applyAttack(1, actor, enemies2[i]);
                    }
                }
            }
        } else if (actor.frameSet == 4 && actor.link[0] == 9) {
            if (player.link[0] != 15) {
                applyAttack(5, actor, player);
            }
            if (enemies2 != null) {
                for (int i = 0; i < enemies2.length; i++) {
                    if ((enemies2[i].frameSet >= 1 && enemies2[i].frameSet <= 10 && enemies2[i].link[0] != 9) || (enemies2[i].frameSet >= 11 && enemies2[i].frameSet <= 19 && enemies2[i].link[0] != 10 && enemies2[i].link[0] != 11)) {
                        applyAttack(5, actor, enemies2[i]);
                    }
                }
            }
        } else if (actor.frameSet >= 1 && actor.frameSet <= 19 && player.link[0] != 15) {
		    // 角色状态 15 时不受攻击
            if ((actor.frameSet >= 1 && actor.frameSet <= 10 && actor.link[0] != 9) || (actor.frameSet >= 11 && actor.frameSet <= 19 && actor.link[0] != 10 && actor.link[0] != 11)) {
                // 怪物处于状态 9（11-19 类为 10、11）时不发起攻击
                if (actor.frameData != null) {
                    // Attack type 2 is only tried when the actor has hitboxes, while types 1 and 0
                    // are always tried.
                    applyAttack(2, actor, player);
                }
                applyAttack(1, actor, player);
                applyAttack(0, actor, player);
            }
        }
    }

    // 绘制激活的命中盒动画
    private void drawHitboxes(Actor actor, int x, int y) {
        if (actor.frameData == null) {
            return;
        }
        int flags = 0;
        if (actor.frameData.length > 0) {
            for (int part = 0; part < actor.frameData.length; part++) {
                for (int hit = 0; hit < actor.frameData[part].length; hit++) {
                    int[] box = actor.frameData[part][hit];
                    if (box[0] == 1) {
                        flags = 16711680;

                        if (box[0] == 1) {
                            // The frame id is the second value of the current action row. Drawing
                            // is offset 30 upward and uses the box's direction for flipping.
                            host.drawFrames(images[box[11]], keyState[box[11]][actionData[box[11]][box[7]][box[6]][1]], box[3] + 0,
                                    box[4] - 30, 1,
                                    keyRepeat[box[11]], (byte) box[5], camera2[0] + gameVars[19], camera2[1] + gameVars[20], box[11]);

                        }
                    }
                }
            }
        }
    }
}
