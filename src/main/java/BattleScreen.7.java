import game.Constants;
import game.Entity;
import game.Player;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public class BattleScreen extends BaseScreen implements Constants {
    public byte[] sceneIds;
    boolean stateFlag;
    boolean readyFlag;
    int[] stageIds;
    public int[] keyStates;
    public long startTime;
    public Player player;
    public boolean eventPrepared = false;
    public int[] counters = new int[5];
    public byte[][][] stageFlags = new byte[5][5][3];
    protected Image[][] roleImages;
    protected Image[][] sceneImages;
    int[] spawnPoint, areaBox;
    int[][] musicIds;
    Entity effectSource;
    protected static int[] moveBounds = new int[4];
    Entity sceneEntity;

    private void updateAnimation(Entity entity) {
        if (entity == null) {
            return;
        }
        int role = entity.roleId;
        // The last row of each action's frame table holds the loop count, not a frame, so the
        // final playable frame index is length - 2; with 6 rows, frames 0..4 play and row 5 is the
        // count.
        int lastFrame = animFrames[role][entity.actionIds[0]].length - 2;
        // frameTimer[0] counts up to the delay in frameTimer[1]; only when it reaches that delay
        // does the frame tick advance, so a delay of 0 advances on every call.
        if (entity.frameTimer[0] < entity.frameTimer[1]) {
            entity.frameTimer[0]++;
        }
        if (entity.frameTimer[0] >= entity.frameTimer[1]) {
            entity.frameTimer[0] = 0;
            // Column 0 of a frame row is how many ticks the frame is held; a hold of 0 or -1 is
            // reached on the first tick and marks a frame that fires an event before advancing.
            if (++entity.frameTick >= animFrames[role][entity.actionIds[0]][entity.frameIndex][0]) {
                if (entity.frameIndex < lastFrame) {
                    // A hold of 0 marks a trigger frame: the role and action decide which effect,
                    // mode change or flag it sets before the index moves on.
                    if (animFrames[role][entity.actionIds[0]][entity.frameIndex][0] == 0) {
                        if (entity.roleId == 0) {
                            if (entity.actionIds[0] == 18 || entity.actionIds[0] == 22 || entity.actionIds[0] == 26) {
                                entity.actionDone = true;
                            }
                            if (entity.actionIds[0] >= 15 && entity.actionIds[0] <= 26) {
                                areaBox = bodyArea(entity);
                                // Spawns as many effects as column 5 of the player's stats for the
                                // current mode, each at a random point inside the body box; effect
                                // ids cycle through 20..29.
                                for (int n = 0; n < roleStats[player.mode][5]; n++) {
                                    player.effectCycles[8] = cycleValue(player.effectCycles[8], 1, 20, 29);
                                    spawnPoint = randomPointIn(areaBox);
                                    spawnEffect(entity, player.effectCycles[8], roleStats[player.mode][10], spawnPoint[0],
                                            spawnPoint[1], player.facing, 0, 1, 1, -1, 0, 1);
                                }
                            }
                        } else if (entity.roleId >= 11 && entity.roleId <= 19) {
                            if (entity.link[0] == 10) {
                                // One offset is picked at random and added to 45, giving effect
                                // ids 61 or 62, with 61 twice as likely.
                                byte[] effectOffsets = {17, 17, 17, 17, 16, 16};
                                ((game.Fighter) entity).effectCycles[5] = cycleValue(((game.Fighter) entity).effectCycles[5],
                                        1, 14, 21);
                                areaBox = attackArea(entity);
                                gameVars[89] = cycleValue(gameVars[89], 1, 22, 25);
                                spawnEffect(effectSource, gameVars[89], 45 + randomPick(effectOffsets),
                                        areaBox[0] + (areaBox[2] >> 1), areaBox[1] - (areaBox[3] >> 1), 1, 26, 1, 1, -1,
                                        0, 1);
                                // Only starts the countdown in gameVars[55] when none is running,
                                // so repeated trigger frames do not restart it.
                                if (gameVars[55] == 0) {
                                    gameVars[1] = 1;
                                    gameVars[55] = 25;
                                }
                                gameVars[21] = 4;
                                changeState((game.Actor) entity, 0);
                            } else if (entity.aiType != 12) {
                                if (entity.aiType == 11) {
                                    if (entity.actionIds[0] == 6) {
                                        entity.actionDone = true;
                                        entity.mode = 3;
                                    } else if (entity.actionIds[0] == 7) {
                                        spawnEffect(entity, 0, 8, entity.posX, entity.posY, entity.facing, entity.roleId, 1, 1, -1, 0, 1);
                                    } else if (entity.actionIds[0] == 9) {
                                        spawnEffect(entity, 1, 10, entity.posX, entity.posY, entity.facing, entity.roleId, 1, 1, -1, 0, 1);
                                    } else if (entity.actionIds[0] == 11) {
                                        spawnEffect(entity, 2, 12, entity.posX, entity.posY, entity.facing, entity.roleId, 1, 1, -1, 0, 1);
                                    } else if (entity.actionIds[0] == 15) {
                                        spawnEffect(entity, 3, 14, entity.posX, entity.posY, entity.facing, entity.roleId, 1, 1, -1, 0, 1);
                                        entity.actionDone = true;
                                        entity.mode = 0;
                                    }
                                } else if (entity.aiType == 13) {
                                    if (entity.actionIds[0] == 2) {
                                        gameVars[21] = 4;
                                    } else if (entity.actionIds[0] != 3 && entity.actionIds[0] != 4) {
                                        if (entity.actionIds[0] == 6) {
                                            entity.actionDone = true;
                                            entity.mode = 1;
                                            // Stores a point 28 pixels ahead of the entity in its
                                            // facing direction; the cast keeps it in the short
                                            // range used by gameVars.
                                            gameVars[27] = (short) (entity.posX + 28 * Constants.FACING_SIGN[entity.facing]);
                                            gameVars[28] = (short) entity.posY;
                                            gameVars[33] = gameVars[27];
                                            gameVars[21] = 7;
                                        }
                                    } else {
                                        entity.actionDone = true;
                                        entity.mode = 0;
                                    }
                                } else if (entity.aiType != 14 && entity.aiType == 15) {
                                    if (entity.actionIds[0] == 9) {
                                        entity.actionDone = true;
                                        if (entity.link[0] == 8) {
                                            entity.mode = 3;
                                        } else if (entity.link[0] != 4 && entity.link[0] != 6) {
                                            if (entity.link[0] == 9) {
                                                entity.mode = 5;
                                            }
                                        } else {
                                            entity.mode = 4;
                                        }
                                    } else if (entity.actionIds[0] == 5) {
                                        entity.actionDone = true;
                                        entity.mode = 0;
                                    } else if (entity.actionIds[0] == 6) {
                                        entity.actionDone = true;
                                        entity.mode = 0;
                                    } else if (entity.actionIds[0] == 7) {
                                        entity.actionDone = true;
                                        entity.mode = 2;
                                    } else if (entity.actionIds[0] == 3) {
                                        spawnEffect(entity, 0, 12, entity.posX, entity.posY, entity.facing, 15, 1, 1, -1, 0, 1);
                                    }
                                }
                            }
                        } else if (entity.roleId == 37) {
                            gameVars[1] = 1;
                        } else if (entity.roleId == 29 && entity.actionIds[0] == 1) {
                            setAction(entity, 0, 0);
                            gameVars[35] = 0;
                        }
                    } else if (animFrames[role][entity.actionIds[0]][entity.frameIndex][0] == -1) {
                        if (entity.roleId == 37) {
                            setAction(entity, entity.actionIds[0] - 3, 0);
                            eventRunning = false;
                            // Marks the area linked from the current map cell as cleared before
                            // the follow-up event is chosen, so completionRate sees it.
                            clearedFlags[mapLinks[chapterIndex][gameVars[50]][gameVars[48] + 1][2]][0] = 1;
                            if (chapterIndex == 0) {
                                // Adds items 14..22 only when not already held, so replaying this
                                // event never creates duplicates; the result is then saved.
                                for (int n = 14; n <= 22; n++) {
                                    if (indexOfItem((byte) n, items) < 0) {
                                        items = addItem(items, n, 1, 0);
                                    }
                                }
                                saveRecords();
                            } else if (mapLinks[chapterIndex][gameVars[50]][gameVars[48] + 1][2] == 0) {
                                triggerEvent(136);
                            } else {
                                triggerEvent(58);
                            }
                            if (completionRate() >= 100) {
                                triggerEvent(120);
                            }
                        } else if (entity.roleId >= 11 && entity.roleId <= 19 && entity.link[0] == 10) {
                            if (gameVars[54] == 1) {
                                roleStates[entity.roleId][1][0] = 0;
                                gameVars[54] = 0;
                            } else {
                                // The counter in roleStates climbs by one per pass and is held at
                                // 5; gameVars[54] set to 1 resets it to 0 instead and is consumed.
                                roleStates[entity.roleId][1][0]++;
                                if (roleStates[entity.roleId][1][0] > 5) {
                                    roleStates[entity.roleId][1][0] = 5;
                                }
                            }
                        }
                    }
                    if (entity.aiType == 11) {
                        if (entity.actionIds[0] == 13) {
                            entity.actionDone = true;
                            if (entity.link[0] == 4) {
                                // gameVars[32] acts as a one-shot latch so the effect for this
                                // transition spawns only once, while the mode change happens every
                                // time.
                                if (gameVars[32] == 0) {
                                    gameVars[32] = 1;
                                    spawnEffect(entity, 0, 14, entity.posX, entity.posY, entity.facing, entity.roleId, 1, 1, -1, 0, 1);
                                }
                                entity.mode = 1;
                            } else if (entity.link[0] == 7) {
                                if (gameVars[32] == 0) {
                                    gameVars[32] = 1;
                                    spawnEffect(entity, 0, 14, entity.posX, entity.posY, entity.facing, entity.roleId, 1, 1, -1, 0, 1);
                                }
                                entity.mode = 2;
                            }
                        }
                    } else if (entity.aiType == 12 && (entity.actionIds[0] == 4 || entity.actionIds[0] == 3)) {
                        // Three effects are spawned per trigger, each at a new random point in a
                        // freshly computed attack box.
                        for (int n = 0; n < 3; n++) {
                            areaBox = attackArea(entity);
                            spawnPoint = randomPointIn(areaBox);
                            gameVars[89] = cycleValue(gameVars[89], 1, 22, 25);
                            spawnEffect(effectSource, gameVars[89], 16, spawnPoint[0], spawnPoint[1], 1, 26, 1, 1, -1, 0, 1);
                        }
                    }
                    // Advancing here, after the trigger checks, means each trigger frame fires
                    // once before the index moves past it.
                    entity.frameIndex++;
                    entity.frameTick = 0;
                }
                // For these roles a stopFrame of 0 or more cuts the animation short: reaching it
                // ends the action and hands the actor to script 10 before the normal
                // end-of-animation handling.
                if (entity.roleId != 4 && entity.roleId >= 1 && entity.roleId <= 10 && entity.stopFrame >= 0
                        && entity.link[0] == 9 && entity.frameIndex >= entity.stopFrame) {
                    entity.finished = true;
                    setScript((game.Actor) entity, 10, 0);
                    entity.hitCount = 0;
                    entity.scriptChanged = true;
                    changeState((game.Actor) entity, 0);
                } else if (entity.frameIndex >= lastFrame
                        && entity.frameTick >= animFrames[role][entity.actionIds[0]][entity.frameIndex][0]) {
                    entity.frameTick = 0;
                    // the entry after the last frame holds the loop count; 0 loops forever
                    if (animFrames[role][entity.actionIds[0]][lastFrame + 1][0] == 0) {
                        entity.frameIndex = 0;
                    } else {
                        if (entity.loopCount < animFrames[role][entity.actionIds[0]][lastFrame + 1][0]) {
                            entity.loopCount++;
                        }
                        if (entity.loopCount >= animFrames[role][entity.actionIds[0]][lastFrame + 1][0]) {
                            entity.loopCount = animFrames[role][entity.actionIds[0]][lastFrame + 1][0];
                            entity.finished = true;
                        } else {
                            entity.frameIndex = 0;
                        }
                    }
                }
            }
        }
        // Column 1 of the frame row is the image frame id; it is copied even when no tick advanced
        // so the drawn frame always matches frameIndex.
        entity.frameIds[0] = animFrames[role][entity.actionIds[0]][entity.frameIndex][1];
        updateFrameHeight((game.Actor) entity);
    }

    private void applyGravity(game.Actor actor) {
        // Without the flags in 4 and 9 the actor gets an upward start speed of -4; otherwise it
        // keeps its current vertical speed.
        if (!actor.flags[4] && !actor.flags[9])
            actor.speedY = -4;
        actor.targetY = actor.targetY + actor.speedY;
        // For the player, flag 9 holds the fall speed at fallLimit once reached, and is cleared
        // after that first clamp.
        if (actor.roleId == 0 && actor.flags[9] && actor.speedY <= actor.fallLimit) {
            actor.flags[9] = false;
            actor.speedY = actor.fallLimit;
        }
        // Gravity is added only while speed is above fallLimit, so fallLimit bounds how far speed
        // can move in that direction.
        if (actor.speedY > actor.fallLimit)
            actor.speedY = actor.speedY + actor.gravity;
    }

    private int updateVertical(game.Actor actor) {
        applyGravity(actor);
        int i = moveVertically(actor);
        actor.lastY = actor.targetY = actor.posY;
        if (actor.roleId == 0) {
            // Results from 1000 up to but not including 3000 mean vertical motion was blocked;
            // 3000 means the full move was made with no collision.
            if (i >= 1000 && i < 3000) {
                if (actor.flags[4] && actor.speedY < 0) {
                    actor.flags[4] = false;
                    actor.flags[6] = false;
                    actor.flags[14] = false;
                    actor.flags[5] = true;
                    // Masking with 12 keeps only the horizontal move bits and drops the vertical
                    // ones in bits 0 and 1.
                    actor.moveBits = actor.moveBits & 12;
                    // A slow enough landing picks a normal landing script by link; a faster one
                    // sets flag 15 and plays script 10 instead.
                    if (-player.speedY <= speedTables[0][0] && actor.link[0] != 4) {
                        if (actor.link[0] == 16) {
                            setScript(player, 3, 0);
                            player.scriptChanged = true;
                        } else if (actor.link[0] == 9) {
                            if ((actor.moveBits & 12) == 0)
                                setScript(player, 3, 0);
                            else
                                setScript(player, 2, 0);
                            player.scriptChanged = true;
                        }
                    } else {
                        player.flags[15] = true;
                        actor.moveBits = actor.moveBits & 3;
                        setScript(player, 10, 0);
                        player.scriptChanged = true;
                    }
                    player.applySpeeds(speedTables[2]);
                    if (actor.flags[9])
                        actor.flags[9] = false;
                }
                if ((actor.moveBits & 3) == 0 && !actor.flags[4]) {
                    actor.flags[5] = true;
                    actor.flags[4] = false;
                    actor.speedY = 0;
                } else
                    player.applySpeeds(speedTables[1]);
            } else {
                // Walking off a ledge: an actor that was standing switches to the falling script
                // and gets the downward move bit.
                if (actor.flags[5]) {
                    setScript(player, 9, 0);
                    player.scriptChanged = true;
                    player.applySpeeds(speedTables[1]);
                    player.moveBits |= 2;
                }
                actor.flags[5] = false;
                actor.flags[4] = true;
            }
        } else if (actor.roleId == 28) {
            if (i >= 1000 && i < 3000) {
                if (actor.flags[4] && actor.speedY < 0) {
                    actor.flags[4] = false;
                    actor.flags[6] = false;
                    actor.flags[14] = false;
                    actor.flags[5] = true;
                    actor.moveBits = actor.moveBits & 12;
                    if (actor.roleId == 28)
                        actor.landState = 0;
                }
                if ((actor.moveBits & 3) == 0 && !actor.flags[4]) {
                    actor.flags[5] = true;
                    actor.flags[4] = false;
                    actor.speedY = 0;
                    actor.speeds[0] = 0;
                    if (actor.roleId == 28) {
                        if (actor.landState == 1)
                            actor.landState = 0;
                    }
                }
            }
        }
        return i;
    }

    private int moveHorizontally(game.Actor actor) {
        // 3000 means no collision so far; the loop steps 10 pixels at a time toward targetX and
        // stops early at the first result other than 3000.
        int move = 3000;
        int activity = 10;
        do {
            if (move != 3000 || actor.posX == actor.targetX)
                break;
            if (actor.posX < actor.targetX) {
                actor.posX += activity;
                if (actor.posX > actor.targetX)
                    actor.posX = actor.targetX;
            } else if (actor.posX > actor.targetX) {
                actor.posX -= activity;
                if (actor.posX < actor.targetX)
                    actor.posX = actor.targetX;
            }
            move = findBestMove(actor, actor.moveBits & 12, true);
        } while (true);
        // targetX is reset to where the actor actually stopped, so a blocked move does not carry
        // over to the next update.
        actor.targetX = actor.posX;
        return move;
    }

    private void clampPosition(game.Actor gameactor, int minX, int maxX) {
        gameactor.targetX = gameactor.posX;
        // Move bits 4 and 8 select left and right; with neither or both set, targetX stays at
        // posX.
        if ((gameactor.moveBits & 12) == 4) {
            gameactor.targetX -= gameactor.speeds[0];
        } else if ((gameactor.moveBits & 12) == 8) {
            gameactor.targetX += gameactor.speeds[0];
        }
        if (gameactor.targetX <= minX)
            gameactor.targetX = minX;
        if (gameactor.targetX >= maxX)
            gameactor.targetX = maxX;
    }

    private int updateHorizontal(game.Actor actor) {
        int si = 3000;
        // Non-player actors are kept 6 pixels inside the map edges; the player is kept 6 pixels
        // inside the current moveBounds.
        if (actor.roleId > 0)
            clampPosition(actor, 6, mapWidth - 6);
        else
            clampPosition(actor, moveBounds[0] + 6, moveBounds[1] - 6);
        si = moveHorizontally(actor);
        actor.baseX = actor.targetX = actor.posX;

        return si;
    }

    private int moveVertically(game.Actor actor) {
        int si = 3000;
        int activity = 2;
        // Upward moves step 2 pixels per check and stop once 10 pixels above targetY are passed or
        // a collision is found; downward moves stop at targetY.
        if (actor.speedY <= 0) {
            do {
                if (si != 3000 || actor.posY <= actor.targetY - 10)
                    break;
                actor.posY -= activity;
                si = findBestMove(actor, 2, true);
                actor.moveBits = actor.moveBits & 12;
            } while (true);
        } else if (actor.speedY > 0) {
            do {
                if (si != 3000 || actor.posY >= actor.targetY)
                    break;
                actor.posY += activity;
                si = findBestMove(actor, 1, true);
                actor.moveBits = actor.moveBits & 12;
            } while (true);
        }
        return si;
    }

    private void updateFrameHeight(game.Actor target) {
        try {
            int index = target.roleId;
            byte index1 = target.actionIds[0];
            int index2 = target.frameIndex;
            short index3 = animFrames[index][index1][target.frameIndex][1];
            int index4 = target.heights[0];
            // Height comes from rows 1 and 3 of the frame rectangle; heights[1] keeps the previous
            // height, or the new one on the first call when none was set.
            target.heights[0] = frameRects[index][index3][3] - frameRects[index][index3][1];
            if (index4 != 0)
                target.heights[1] = index4;
            else
                target.heights[1] = target.heights[0];
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private void setBounds(int limit1, int limit2, int limit3, int limit4) {
        // Each limit is widened by 16 pixels unless it lies within 32 pixels of the map edge,
        // where it is left as given.
        moveBounds[0] = limit1 > 32 ? limit1 - 16 : limit1;
        moveBounds[1] = limit2 < mapWidth - 32 ? limit2 + 16 : limit2;
        moveBounds[2] = limit3 < mapHeight - 32 ? limit3 + 16 : limit3;
        moveBounds[3] = limit4 > 32 ? limit4 - 16 : limit4;
    }

    public void prepareStage() {
        // Replaces keyStates with a zeroed array of the same length so no key carries over into
        // the new stage.
        keyStates = new int[keyStates.length];
        resetState();
        switch (stageIds[0]) {
            default:
                eventPrepared = false;
                break;
            case 1:
            case 2:
            case 22:
            case 26:
                counters[2] = 0;
                break;
            case 4:
                switch (sceneIds[0]) {
                    default:
                        break;
                    case 18:
                    case 21:
                        gameVars[42] = 295;
                        break;
                }
                break;
            case 7:
                switch (sceneIds[0]) {
                    default:
                        break;
                    case 18:
                    case 21:
                        gameVars[42] = 295;
                        break;
                    case 22:
                        gameVars[64] = 30;
                        break;
                    case 0:
                        // eventPrepared makes the special setup run once per stage entry; later
                        // calls leave the prepared scene alone.
                        if (!eventPrepared) {
                            setupSpecialStage();
                            eventPrepared = true;
                            loadScene(sceneIds, 2);
                            setupScene();
                            stageFlags[0][0][0] = 4;
                        }
                        break;
                }
                break;
        }
    }

    public void startStage() {
        switch (stageIds[0]) {
            default:
                break;
            case 4:
                switch (sceneIds[0]) {
                    default:
                        break;
                    case 13:
                    case 1:
                    case 18:
                    case 21:
                        playMusic(musicIds[0][0], -1);
                        break;
                }
                break;
            case 7:
                switch (sceneIds[0]) {
                    default:
                        break;
                    case 14:
                    case 23:
                    case 24:
                    case 25:
                    case 18:
                    case 21:
                    case 13:
                        playMusic(musicIds[0][0], -1);
                        break;
                    case 0:
                        // On the first entry the special stage is built here; on later entries
                        // only the music is restarted.
                        if (!eventPrepared) {
                            setupSpecialStage();
                            eventPrepared = true;
                            loadStage(stageIds, 7);
                            loadScene(sceneIds, 2);
                            setupScene();
                            stageFlags[0][0][0] = 4;
                        } else
                            playMusic(musicIds[0][0], -1);
                        break;
                }
                break;
        }
        // Runs after every branch, including stages with no special handling.
        finish();
    }

    // Maps a key code to its slot in keyStates, or a negative value if it has none.
    public int keyIndex(int j) {
        int i = 0;
        final int[] IDs = {-1982, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, -1, -2, -3, -4, -6, -7, -5, 35, 42, -8-3};
        i = lookupIndex(j, IDs);
        return i;
    }

    /**
     * Key codes with no slot are ignored.
     */
    public void setKeyState(int j, int k) {
        int l = keyIndex(j);
        if (l >= 0)
            keyStates[l] = k;
    }

    private int getKeyState(int j) {
        int i = keyIndex(j);
        return keyStates[i];
    }

    private void loadRoleImages(int i) {
        int j = 0;
        int index_s = 0;
        int[] imageCounts = {2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 1, 1, 2, 1, 1, 1, 2, 1, 2, 2, 1, 1, 2, 1, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 1, 1, 1, 1};
        int[][] imageSlots = {{0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0, 1}, {0}, {0}, {-1}, {0}, {-1}, {-1}, {-1}, {-1}, {-1}, {-1}, {-1}, {-1}, {-1}, {-1}, {0, 1}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0, 1}, {0}, {0}, {0}, {0}};
        try {
            // Role arrays are sized from imageCounts and shared with the base role from
            // roleBaseIndex; images load once into the base role and are copied into empty slots
            // of role i.
            if (roleImages[i] == null)
                roleImages[i] = new Image[imageCounts[i]];
            int k = roleBaseIndex[i];
            if (roleImages[k] == null)
                roleImages[k] = new Image[imageCounts[k]];
            // A slot of -1 means this base role loads no image file of its own.
            if (imageSlots[k][0] != -1) {
                if (roleImages[k][imageSlots[k][0]] == null) {
                    String s = "/data/role/role_" + k + ".mid";
                    DataInputStream datainputstream = new DataInputStream(s.getClass().getResourceAsStream(s));
                    // The file has 4 bytes to skip, then an int key, then one length-prefixed
                    // block per slot in imageSlots.
                    datainputstream.skip(4L);
                    index_s = datainputstream.readInt();
                    for (int l = 0; l < imageSlots[k].length; l++) {
                        j = datainputstream.readInt();
                        byte data[] = new byte[j];
                        // image bytes are stored xor-ed with the key read above
                        for (int n = 0; n < j; n++)
                            data[n] = (byte) (datainputstream.readByte() ^ index_s);

                        roleImages[k][imageSlots[k][l]] = game.GameUtils.createImage(data, 0);
                    }
                }
            }
            for (int slot = 0; slot < roleImages[i].length; slot++) {
                if (roleImages[i][slot] != null)
                    continue;
                // Slot 1 of role 0 is taken from role 26 instead of from its base role.
                if (i == 0 && slot == 1) {
                    roleImages[i][slot] = roleImages[26][1];
                } else
                    roleImages[i][slot] = roleImages[k][slot];
            }

        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private void loadSceneImage(int i) {
        try {
            int imageCounts[] = {2, 2, 2, 2, 2, 2, 2, 2, 2, 2};
            String s = "/data/scene/scene_" + i + ".mid";
            if (sceneImages[i] == null)
                sceneImages[i] = new Image[imageCounts[i]];
            // Only slot 1 of a scene is loaded from file, and only once; slot 0 is never filled
            // here.
            if (sceneImages[i][1] == null) {
                DataInputStream datainputstream = new DataInputStream(s.getClass().getResourceAsStream(s));
                datainputstream.skip(4L);
                int key = datainputstream.readInt();
                int length = datainputstream.readInt();
                byte data[] = new byte[length];
                for (int n = 0; n < length; n++)
                    data[n] = (byte) (datainputstream.readByte() ^ key);

                sceneImages[i][1] = game.GameUtils.createImage(data, 0);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

}
