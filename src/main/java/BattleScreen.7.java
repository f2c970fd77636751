import game.Updatable;
import game.Unit;
import game.ActorConfig;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public class BattleScreen extends BaseScreen implements Updatable {
    public byte[] flags;
    int[] state;
    public int[] counters;
    public ActorConfig player;
    public boolean locked = false;
    public int[] counters2 = new int[5];
    public byte[][][] cellFlags = new byte[5][5][3];
    protected Image[][] images;
    protected Image[][] imageSets;
    int[] buffer, bounds;
    int[][] layout;
    Unit bonusSprite;
    protected static int[] cameraBounds = new int[4];

    private void updateAnimation(Unit entity) {
        if (entity == null) {
            return;
        }
        int role = entity.frameSet;
        // The last row of each action's frame table holds the loop count, not a frame, so the
        // final playable frame index is length - 2; with 6 rows, frames 0..4 play and row 5 is the
        // count.
        int lastFrame = actionData[role][entity.extras[0]].length - 2;
        // frameTimer[0] counts up to the delay in frameTimer[1]; only when it reaches that delay
        // does the frame tick advance, so a delay of 0 advances on every call.
        if (entity.timers[0] < entity.timers[1]) {
            entity.timers[0]++;
        }
        if (entity.timers[0] >= entity.timers[1]) {
            entity.timers[0] = 0;
            // Column 0 of a frame row is how many ticks the frame is held; a hold of 0 or -1 is
            // reached on the first tick and marks a frame that fires an event before advancing.
            if (++entity.frameTick >= actionData[role][entity.extras[0]][entity.speed][0]) {
                if (entity.speed < lastFrame) {
                    // A hold of 0 marks a trigger frame: the role and action decide which effect,
                    // mode change or flag it sets before the index moves on.
                    if (actionData[role][entity.extras[0]][entity.speed][0] == 0) {
                        if (entity.frameSet == 0) {
                            if (entity.extras[0] == 18 || entity.extras[0] == 22 || entity.extras[0] == 26) {
                                entity.pendingShot = true;
                            }
                            if (entity.extras[0] >= 15 && entity.extras[0] <= 26) {
                                bounds = getAltBounds(entity);
                                // Spawns as many effects as column 5 of the player's stats for the
                                // current mode, each at a random point inside the body box; effect
                                // ids cycle through 20..29.
                                for (int n = 0; n < weaponTable[player.kind][5]; n++) {
                                    player.params[8] = cycleValue(player.params[8], 1, 20, 29);
                                    buffer = randomPointIn(bounds);
                                    setupSprite(entity, player.params[8], weaponTable[player.kind][10], buffer[0],
                                            buffer[1], player.dir, 0, 1, 1, -1, 0, 1);
                                }
                            }
                        } else if (entity.frameSet >= 11 && entity.frameSet <= 19) {
                            if (entity.link[0] == 10) {
                                // One offset is picked at random and added to 45, giving effect
                                // ids 61 or 62, with 61 twice as likely.
                                byte[] effectOffsets = {17, 17, 17, 17, 16, 16};
                                ((game.Creature) entity).params[5] = cycleValue(((game.Creature) entity).params[5],
                                        1, 14, 21);
                                bounds = getBounds(entity);
                                gameVars[89] = cycleValue(gameVars[89], 1, 22, 25);
                                setupSprite(bonusSprite, gameVars[89], 45 + pickWeighted(effectOffsets),
                                        bounds[0] + (bounds[2] >> 1), bounds[1] - (bounds[3] >> 1), 1, 26, 1, 1, -1,
                                        0, 1);
                                // Only starts the countdown in gameVars[55] when none is running,
                                // so repeated trigger frames do not restart it.
                                if (gameVars[55] == 0) {
                                    gameVars[1] = 1;
                                    gameVars[55] = 25;
                                }
                                gameVars[21] = 4;
                                setupUnit((game.Actor) entity, 0);
                            } else if (entity.state != 12) {
                                if (entity.state == 11) {
                                    if (entity.extras[0] == 6) {
                                        entity.pendingShot = true;
                                        entity.kind = 3;
                                    } else if (entity.extras[0] == 7) {
                                        setupSprite(entity, 0, 8, entity.posX, entity.posY, entity.dir, entity.frameSet, 1, 1, -1, 0, 1);
                                    } else if (entity.extras[0] == 9) {
                                        setupSprite(entity, 1, 10, entity.posX, entity.posY, entity.dir, entity.frameSet, 1, 1, -1, 0, 1);
                                    } else if (entity.extras[0] == 11) {
                                        setupSprite(entity, 2, 12, entity.posX, entity.posY, entity.dir, entity.frameSet, 1, 1, -1, 0, 1);
                                    } else if (entity.extras[0] == 15) {
                                        setupSprite(entity, 3, 14, entity.posX, entity.posY, entity.dir, entity.frameSet, 1, 1, -1, 0, 1);
                                        entity.pendingShot = true;
                                        entity.kind = 0;
                                    }
                                } else if (entity.state == 13) {
                                    if (entity.extras[0] == 2) {
                                        gameVars[21] = 4;
                                    } else if (entity.extras[0] != 3 && entity.extras[0] != 4) {
                                        if (entity.extras[0] == 6) {
                                            entity.pendingShot = true;
                                            entity.kind = 1;
                                            // Stores a point 28 pixels ahead of the entity in its
                                            // facing direction; the cast keeps it in the short
                                            // range used by gameVars.
                                            gameVars[27] = (short) (entity.posX + 28 * Updatable.FACING_SIGN[entity.dir]);
                                            gameVars[28] = (short) entity.posY;
                                            gameVars[33] = gameVars[27];
                                            gameVars[21] = 7;
                                        }
                                    } else {
                                        entity.pendingShot = true;
                                        entity.kind = 0;
                                    }
                                } else if (entity.state != 14 && entity.state == 15) {
                                    if (entity.extras[0] == 9) {
                                        entity.pendingShot = true;
                                        if (entity.link[0] == 8) {
                                            entity.kind = 3;
                                        } else if (entity.link[0] != 4 && entity.link[0] != 6) {
                                            if (entity.link[0] == 9) {
                                                entity.kind = 5;
                                            }
                                        } else {
                                            entity.kind = 4;
                                        }
                                    } else if (entity.extras[0] == 5) {
                                        entity.pendingShot = true;
                                        entity.kind = 0;
                                    } else if (entity.extras[0] == 6) {
                                        entity.pendingShot = true;
                                        entity.kind = 0;
                                    } else if (entity.extras[0] == 7) {
                                        entity.pendingShot = true;
                                        entity.kind = 2;
                                    } else if (entity.extras[0] == 3) {
                                        setupSprite(entity, 0, 12, entity.posX, entity.posY, entity.dir, 15, 1, 1, -1, 0, 1);
                                    }
                                }
                            }
                        } else if (entity.frameSet == 37) {
                            gameVars[1] = 1;
                        } else if (entity.frameSet == 29 && entity.extras[0] == 1) {
                            setAnimation(entity, 0, 0);
                            gameVars[35] = 0;
                        }
                    } else if (actionData[role][entity.extras[0]][entity.speed][0] == -1) {
                        if (entity.frameSet == 37) {
                            setAnimation(entity, entity.extras[0] - 3, 0);
                            cutscene = false;
                            // Marks the area linked from the current map cell as cleared before
                            // the follow-up event is chosen, so completionRate sees it.
                            clearedFlags[mapLinks[stage][gameVars[50]][gameVars[48] + 1][2]][0] = 1;
                            if (stage == 0) {
                                // Adds items 14..22 only when not already held, so replaying this
                                // event never creates duplicates; the result is then saved.
                                for (int n = 14; n <= 22; n++) {
                                    if (indexIn((byte) n, learned) < 0) {
                                        learned = modifyBytes(learned, n, 1, 0);
                                    }
                                }
                                saveGame();
                            } else if (mapLinks[stage][gameVars[50]][gameVars[48] + 1][2] == 0) {
                                queueEvent(136);
                            } else {
                                queueEvent(58);
                            }
                            if (completionRate() >= 100) {
                                queueEvent(120);
                            }
                        } else if (entity.frameSet >= 11 && entity.frameSet <= 19 && entity.link[0] == 10) {
                            if (gameVars[54] == 1) {
                                eventTable[entity.frameSet][1][0] = 0;
                                gameVars[54] = 0;
                            } else {
                                // The counter in eventTable climbs by one per pass and is held at
                                // 5; gameVars[54] set to 1 resets it to 0 instead and is consumed.
                                eventTable[entity.frameSet][1][0]++;
                                if (eventTable[entity.frameSet][1][0] > 5) {
                                    eventTable[entity.frameSet][1][0] = 5;
                                }
                            }
                        }
                    }
                    if (entity.state == 11) {
                        if (entity.extras[0] == 13) {
                            entity.pendingShot = true;
                            if (entity.link[0] == 4) {
                                // gameVars[32] acts as a one-shot latch so the effect for this
                                // transition spawns only once, while the mode change happens every
                                // time.
                                if (gameVars[32] == 0) {
                                    gameVars[32] = 1;
                                    setupSprite(entity, 0, 14, entity.posX, entity.posY, entity.dir, entity.frameSet, 1, 1, -1, 0, 1);
                                }
                                entity.kind = 1;
                            } else if (entity.link[0] == 7) {
                                if (gameVars[32] == 0) {
                                    gameVars[32] = 1;
                                    setupSprite(entity, 0, 14, entity.posX, entity.posY, entity.dir, entity.frameSet, 1, 1, -1, 0, 1);
                                }
                                entity.kind = 2;
                            }
                        }
                    } else if (entity.state == 12 && (entity.extras[0] == 4 || entity.extras[0] == 3)) {
                        // Three effects are spawned per trigger, each at a new random point in a
                        // freshly computed attack box.
                        for (int n = 0; n < 3; n++) {
                            bounds = getBounds(entity);
                            buffer = randomPointIn(bounds);
                            gameVars[89] = cycleValue(gameVars[89], 1, 22, 25);
                            setupSprite(bonusSprite, gameVars[89], 16, buffer[0], buffer[1], 1, 26, 1, 1, -1, 0, 1);
                        }
                    }
                    // Advancing here, after the trigger checks, means each trigger frame fires
                    // once before the index moves past it.
                    entity.speed++;
                    entity.frameTick = 0;
                }
                // For these roles a stopFrame of 0 or more cuts the animation short: reaching it
                // ends the action and hands the actor to script 10 before the normal
                // end-of-animation handling.
                if (entity.frameSet != 4 && entity.frameSet >= 1 && entity.frameSet <= 10 && entity.stopFrame >= 0
                        && entity.link[0] == 9 && entity.speed >= entity.stopFrame) {
                    entity.animationFinished = true;
                    setScript((game.Actor) entity, 10, 0);
                    entity.hitCount = 0;
                    entity.alive = true;
                    setupUnit((game.Actor) entity, 0);
                } else if (entity.speed >= lastFrame
                        && entity.frameTick >= actionData[role][entity.extras[0]][entity.speed][0]) {
                    entity.frameTick = 0;
                    // the entry after the last frame holds the loop count; 0 loops forever
                    if (actionData[role][entity.extras[0]][lastFrame + 1][0] == 0) {
                        entity.speed = 0;
                    } else {
                        if (entity.loopCount < actionData[role][entity.extras[0]][lastFrame + 1][0]) {
                            entity.loopCount++;
                        }
                        if (entity.loopCount >= actionData[role][entity.extras[0]][lastFrame + 1][0]) {
                            entity.loopCount = actionData[role][entity.extras[0]][lastFrame + 1][0];
                            entity.animationFinished = true;
                        } else {
                            entity.speed = 0;
                        }
                    }
                }
            }
        }
        // Column 1 of the frame row is the image frame id; it is copied even when no tick advanced
        // so the drawn frame always matches frameIndex.
        entity.frameIndex[0] = actionData[role][entity.extras[0]][entity.speed][1];
        updateFrameHeight((game.Actor) entity);
    }

    private void applyGravity(game.Actor actor) {
        // Without the flags in 4 and 9 the actor gets an upward start speed of -4; otherwise it
        // keeps its current vertical speed.
        if (!actor.toggles[4] && !actor.toggles[9])
            actor.speedY = -4;
        actor.targetY = actor.targetY + actor.speedY;
        // For the player, flag 9 holds the fall speed at fallLimit once reached, and is cleared
        // after that first clamp.
        if (actor.frameSet == 0 && actor.toggles[9] && actor.speedY <= actor.fallLimit) {
            actor.toggles[9] = false;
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
        if (actor.frameSet == 0) {
            // Results from 1000 up to but not including 3000 mean vertical motion was blocked;
            // 3000 means the full move was made with no collision.
            if (i >= 1000 && i < 3000) {
                if (actor.toggles[4] && actor.speedY < 0) {
                    actor.toggles[4] = false;
                    actor.toggles[6] = false;
                    actor.toggles[14] = false;
                    actor.toggles[5] = true;
                    // Masking with 12 keeps only the horizontal move bits and drops the vertical
                    // ones in bits 0 and 1.
                    actor.moveBits = actor.moveBits & 12;
                    // A slow enough landing picks a normal landing script by link; a faster one
                    // sets flag 15 and plays script 10 instead.
                    if (-player.speedY <= speedTables[0][0] && actor.link[0] != 4) {
                        if (actor.link[0] == 16) {
                            setScript(player, 3, 0);
                            player.alive = true;
                        } else if (actor.link[0] == 9) {
                            if ((actor.moveBits & 12) == 0)
                                setScript(player, 3, 0);
                            else
                                setScript(player, 2, 0);
                            player.alive = true;
                        }
                    } else {
                        player.toggles[15] = true;
                        actor.moveBits = actor.moveBits & 3;
                        setScript(player, 10, 0);
                        player.alive = true;
                    }
                    player.applySpeeds(speedTables[2]);
                    if (actor.toggles[9])
                        actor.toggles[9] = false;
                }
                if ((actor.moveBits & 3) == 0 && !actor.toggles[4]) {
                    actor.toggles[5] = true;
                    actor.toggles[4] = false;
                    actor.speedY = 0;
                } else
                    player.applySpeeds(speedTables[1]);
            } else {
                // Walking off a ledge: an actor that was standing switches to the falling script
                // and gets the downward move bit.
                if (actor.toggles[5]) {
                    setScript(player, 9, 0);
                    player.alive = true;
                    player.applySpeeds(speedTables[1]);
                    player.moveBits |= 2;
                }
                actor.toggles[5] = false;
                actor.toggles[4] = true;
            }
        } else if (actor.frameSet == 28) {
            if (i >= 1000 && i < 3000) {
                if (actor.toggles[4] && actor.speedY < 0) {
                    actor.toggles[4] = false;
                    actor.toggles[6] = false;
                    actor.toggles[14] = false;
                    actor.toggles[5] = true;
                    actor.moveBits = actor.moveBits & 12;
                    if (actor.frameSet == 28)
                        actor.landState = 0;
                }
                if ((actor.moveBits & 3) == 0 && !actor.toggles[4]) {
                    actor.toggles[5] = true;
                    actor.toggles[4] = false;
                    actor.speedY = 0;
                    actor.speeds[0] = 0;
                    if (actor.frameSet == 28) {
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
        // inside the current cameraBounds.
        if (actor.frameSet > 0)
            clampPosition(actor, 6, mapWidth - 6);
        else
            clampPosition(actor, cameraBounds[0] + 6, cameraBounds[1] - 6);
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
            int index = target.frameSet;
            byte index1 = target.extras[0];
            int index2 = target.speed;
            short index3 = actionData[index][index1][target.speed][1];
            int index4 = target.heights[0];
            // Height comes from rows 1 and 3 of the frame rectangle; heights[1] keeps the previous
            // height, or the new one on the first call when none was set.
            target.heights[0] = frameBounds[index][index3][3] - frameBounds[index][index3][1];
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
        cameraBounds[0] = limit1 > 32 ? limit1 - 16 : limit1;
        cameraBounds[1] = limit2 < mapWidth - 32 ? limit2 + 16 : limit2;
        cameraBounds[2] = limit3 < mapHeight - 32 ? limit3 + 16 : limit3;
        cameraBounds[3] = limit4 > 32 ? limit4 - 16 : limit4;
    }

    public void prepareStage() {
        // Replaces counters with a zeroed array of the same length so no key carries over into
        // the new stage.
        counters = new int[counters.length];
        resetCellFlags();
        switch (state[0]) {
            default:
                locked = false;
                break;
            case 1:
            case 2:
            case 22:
            case 26:
                counters2[2] = 0;
                break;
            case 4:
                switch (flags[0]) {
                    default:
                        break;
                    case 18:
                    case 21:
                        gameVars[42] = 295;
                        break;
                }
                break;
            case 7:
                switch (flags[0]) {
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
                        // locked makes the special setup run once per stage entry; later
                        // calls leave the prepared scene alone.
                        if (!locked) {
                            cancelQueued();
                            locked = true;
                            setFlags(flags, 2);
                            stopMusic();
                            cellFlags[0][0][0] = 4;
                        }
                        break;
                }
                break;
        }
    }

    public void resumeStage() {
        switch (state[0]) {
            default:
                break;
            case 4:
                switch (flags[0]) {
                    default:
                        break;
                    case 13:
                    case 1:
                    case 18:
                    case 21:
                        playMusic(layout[0][0], -1);
                        break;
                }
                break;
            case 7:
                switch (flags[0]) {
                    default:
                        break;
                    case 14:
                    case 23:
                    case 24:
                    case 25:
                    case 18:
                    case 21:
                    case 13:
                        playMusic(layout[0][0], -1);
                        break;
                    case 0:
                        // On the first entry the special stage is built here; on later entries
                        // only the music is restarted.
                        if (!locked) {
                            cancelQueued();
                            locked = true;
                            setState(state, 7);
                            setFlags(flags, 2);
                            stopMusic();
                            cellFlags[0][0][0] = 4;
                        } else
                            playMusic(layout[0][0], -1);
                        break;
                }
                break;
        }
        // Runs after every branch, including stages with no special handling.
        finish();
    }

    // Maps a key code to its slot in counters, or a negative value if it has none.
    public int keyIndex(int j) {
        int i = 0;
        final int[] IDs = {-1982, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, -1, -2, -3, -4, -6, -7, -5, 35, 42, -8-3};
        i = indexIn(j, IDs);
        return i;
    }

    /**
     * Key codes with no slot are ignored.
     */
    public void setKeyState(int j, int k) {
        int l = keyIndex(j);
        if (l >= 0)
            counters[l] = k;
    }

    private int getKeyState(int j) {
        int i = keyIndex(j);
        return counters[i];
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
            if (images[i] == null)
                images[i] = new Image[imageCounts[i]];
            int k = roleBaseIndex[i];
            if (images[k] == null)
                images[k] = new Image[imageCounts[k]];
            // A slot of -1 means this base role loads no image file of its own.
            if (imageSlots[k][0] != -1) {
                if (images[k][imageSlots[k][0]] == null) {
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

                        images[k][imageSlots[k][l]] = game.GameUtils.createImage(data, 0);
                    }
                }
            }
            for (int slot = 0; slot < images[i].length; slot++) {
                if (images[i][slot] != null)
                    continue;
                // Slot 1 of role 0 is taken from role 26 instead of from its base role.
                if (i == 0 && slot == 1) {
                    images[i][slot] = images[26][1];
                } else
                    images[i][slot] = images[k][slot];
            }

        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private void loadSceneImage(int i) {
        try {
            int imageCounts[] = {2, 2, 2, 2, 2, 2, 2, 2, 2, 2};
            String s = "/data/scene/scene_" + i + ".mid";
            if (imageSets[i] == null)
                imageSets[i] = new Image[imageCounts[i]];
            // Only slot 1 of a scene is loaded from file, and only once; slot 0 is never filled
            // here.
            if (imageSets[i][1] == null) {
                DataInputStream datainputstream = new DataInputStream(s.getClass().getResourceAsStream(s));
                datainputstream.skip(4L);
                int key = datainputstream.readInt();
                int length = datainputstream.readInt();
                byte data[] = new byte[length];
                for (int n = 0; n < length; n++)
                    data[n] = (byte) (datainputstream.readByte() ^ key);

                imageSets[i][1] = game.GameUtils.createImage(data, 0);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

}
