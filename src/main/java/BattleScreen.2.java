import game.ActorConfig;
import game.Unit;
import game.Updatable;

import javax.microedition.lcdui.Image;

public class BattleScreen extends BaseScreen implements Updatable {

    public ShopCanvas host;
    public int[] offsets = new int[]{0, 0};
    public boolean locked = false;
    public byte[][][] cellFlags = new byte[5][5][3];
    public int[] counters2 = new int[5];
    final int slot;
    public ActorConfig player;
    game.Creature[] enemies2;
    Unit[] enemies;
    Unit camera;
    Unit[] items;
    Unit target;
    Unit[] effects;
    Unit bowSprite;
    game.Actor[] bullets;
    Unit bonusSprite;
    game.Actor[] decor;
    short[][] tiles2;
    short[][] tileFlags;
    short[][] layoutData;
    public int[][] grid;
    public int[] camera2;
    protected Image[][] imageSets;
    protected Image[][] images;
    int pressed;
    int[] state;
    public byte[] flags;
    int[] buffer;
    boolean dirty2;
    public long elapsedTime;
    public int[] counters;

    public void finish() {
    }

    private void paint() {

        // top-left corner of the visible area, used to skip objects off screen
        int viewX = this.camera2[0] + this.gameVars[19] / 20;
        int viewY = this.camera2[1] + this.gameVars[20] / 20;
        // A value of 1 replaces the whole world view with a white fill for one frame. It is reset
        // to 0 near the end of this method.
        if (this.gameVars[1] == 1) {
            this.host.fillRect(0, 30, 240, 260, 16777215);
        } else {
            if (this.scrollMode == 2) {
                int color = 0;
                if (this.stage == 2) {
                    color = 3100552;
                } else if (this.stage == 6) {
                    color = 6440519;
                } else if (this.stage == 9) {
                    color = 4552814;
                }

                this.host.fillRect(0, 30, 240, 260, color);
            }

            for (int layer = 0; layer < 2; ++layer) {
                if (this.layoutData[layer] != null) {
                    switch (this.scrollMode) {
                        case 0:
                        case 3: {
                            // wrapping background: draw the four screens around the layer offset
                            int col = this.grid[layer][0] / 240;
                            int row = this.grid[layer][1] / 260;
                            // Only the upper pair adds 20 to the vertical position. The lower pair
                            // does not.
                            this.host.drawTiles(this.layoutData[layer], this.imageSets[this.tileSetIndex], this.grid[layer][0] - (1 + col) * 240 + this.gameVars[19], this.grid[layer][1] + 20 - (1 + row) * 260 + this.gameVars[20], this.mapModules[this.scrollMode], null, 240, 260);
                            this.host.drawTiles(this.layoutData[layer], this.imageSets[this.tileSetIndex], this.grid[layer][0] - col * 240 + this.gameVars[19], this.grid[layer][1] + 20 - (1 + row) * 260 + this.gameVars[20], this.mapModules[this.scrollMode], null, 240, 260);
                            this.host.drawTiles(this.layoutData[layer], this.imageSets[this.tileSetIndex], this.grid[layer][0] - (1 + col) * 240 + this.gameVars[19], this.grid[layer][1] - row * 260 + this.gameVars[20], this.mapModules[this.scrollMode], null, 240, 260);
                            this.host.drawTiles(this.layoutData[layer], this.imageSets[this.tileSetIndex], this.grid[layer][0] - col * 240 + this.gameVars[19], this.grid[layer][1] - row * 260 + this.gameVars[20], this.mapModules[this.scrollMode], null, 240, 260);
                            break;
                        }
                        case 1: {
                            this.host.drawTiles(this.layoutData[layer], this.imageSets[this.tileSetIndex], this.grid[layer][0] + this.gameVars[19], this.grid[layer][1] + this.gameVars[20], this.mapModules[this.scrollMode], null, 240, 260);
                            break;
                        }
                        case 2: {
                            this.host.drawTiles(this.layoutData[layer], this.imageSets[this.tileSetIndex], this.grid[layer][0] + this.gameVars[19], this.grid[layer][1] + this.gameVars[20], this.mapModules[this.scrollMode], null, 240, 260);
                            // The second copy is shifted one screen width to the left, so a
                            // horizontally scrolled layer leaves no gap.
                            this.host.drawTiles(this.layoutData[layer], this.imageSets[this.tileSetIndex], this.grid[layer][0] - 240 + this.gameVars[19], this.grid[layer][1] + this.gameVars[20], this.mapModules[this.scrollMode], null, 240, 260);
                            break;
                        }
                        default:
                            break;
                    }
                }
            }

            if (this.tileFlags[1] != null) {
                this.host.drawTiles(this.tileFlags[1], this.imageSets[this.tileSetIndex], this.camera2[0] + this.gameVars[19], this.camera2[1] + this.gameVars[20], this.mapModules[this.scrollMode], null, 240, 260);
            }

            // alternates between two tile maps every two frames
            this.gameVars[29] = ++this.gameVars[29] > 3 ? (short) 0 : this.gameVars[29];
            // gameVars[29] cycles 0,1,2,3, so the division gives 0 on two frames (layoutData[2]) and 1 on
            // the next two (tileFlags[0]).
            if (this.gameVars[29] / 2 == 0) {
                this.host.drawTiles(this.layoutData[2], this.imageSets[this.tileSetIndex], this.camera2[0] + this.gameVars[19], this.camera2[1] + this.gameVars[20], this.mapModules[this.scrollMode], null, 240, 260);
            } else {
                this.host.drawTiles(this.tileFlags[0], this.imageSets[this.tileSetIndex], this.camera2[0] + this.gameVars[19], this.camera2[1] + this.gameVars[20], this.mapModules[this.scrollMode], null, 240, 260);
            }

            if (this.tileFlags[2] != null) {
                this.host.drawTiles(this.tileFlags[2], this.imageSets[this.tileSetIndex], this.camera2[0] + this.gameVars[19], this.camera2[1] + this.gameVars[20], this.mapModules[this.scrollMode], null, 240, 260);
            }

            if (this.bowSprite != null) {
                for (int n = 0; n < 5; ++n) {
                    if (this.bowSprite.matrix[n][11] == 0) {
                        this.drawEntity(this.bowSprite.matrix[n], 0, 0, 26);
                    }
                }
            }

            if (this.enemies2 != null) {
                for (int n = 0; n < this.enemies2.length; ++n) {
                    // Only frame sets 1 to 10 are drawn here, below the player. Frame sets 11 to
                    // 19 are drawn after the player and only when gameVars[1] is 0.
                    if (this.enemies2[n] != null && this.enemies2[n].active && this.enemies2[n].frameSet >= 1 && this.enemies2[n].frameSet <= 10) {
                        // Culling keeps a 20 pixel margin on every side, so objects partly off
                        // screen are still drawn.
                        if (this.enemies2[n].visible && this.enemies2[n].frameSet >= 1 && this.enemies2[n].frameSet <= 10 && this.enemies2[n].posX + 20 >= viewX && this.enemies2[n].posX - 20 <= viewX + 240 && this.enemies2[n].posY + 20 >= viewY && this.enemies2[n].posY - 20 <= viewY + 260) {
                            this.host.drawUnit(this.enemies2[n], this.images, this.keyState, this.keyRepeat, this.actionData, this.altFrameBounds, this.frameBounds, this.camera2[0] + this.gameVars[19], this.camera2[1] + this.gameVars[20]);
                        }

                        if (this.enemies2[n].children != null) {
                            for (int group = 0; group < this.enemies2[n].children.length; ++group) {
                                if (this.enemies2[n].children[group] != null) {
                                    for (int k = 0; k < this.enemies2[n].children[group].length; ++k) {
                                        // Each child is culled on its own, so a child can show
                                        // while its parent is off screen.
                                        if (this.enemies2[n].children[group][k] != null && this.enemies2[n].children[group][k].posX + 20 >= viewX && this.enemies2[n].children[group][k].posX - 20 <= viewX + 240 && this.enemies2[n].children[group][k].posY + 20 >= viewY && this.enemies2[n].children[group][k].posY - 20 <= viewY + 260) {
                                            this.drawEntity(this.enemies2[n].children[group][k].matrix[0], this.enemies2[n].children[group][k].posX, this.enemies2[n].children[group][k].posY, this.enemies2[n].children[group][k].frameSet);
                                            this.host.drawUnit(this.enemies2[n].children[group][k], this.images, this.keyState, this.keyRepeat, this.actionData, this.altFrameBounds, this.frameBounds, this.camera2[0] + this.gameVars[19], this.camera2[1] + this.gameVars[20]);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            if (this.bullets != null) {
                for (int n = 0; n < this.bullets.length; ++n) {
                    if (this.bullets[n] != null && this.bullets[n].posX + 20 >= viewX && this.bullets[n].posX - 20 <= viewX + 240 && this.bullets[n].posY + 20 >= viewY && this.bullets[n].posY - 20 <= viewY + 260) {
                        this.drawEntity(this.bullets[n].matrix[0], this.bullets[n].posX, this.bullets[n].posY, this.bullets[n].frameSet);
                        this.host.drawUnit(this.bullets[n], this.images, this.keyState, this.keyRepeat, this.actionData, this.altFrameBounds, this.frameBounds, this.camera2[0] + this.gameVars[19], this.camera2[1] + this.gameVars[20]);
                    }
                }
            }

            if (this.decor != null) {
                for (int n = 0; n < this.decor.length; ++n) {
                    if (this.decor[n] != null && this.decor[n].posX + 20 >= viewX && this.decor[n].posX - 20 <= viewX + 240 && this.decor[n].posY + 20 >= viewY && this.decor[n].posY - 20 <= viewY + 260) {
                        this.drawEntity(this.decor[n].matrix[0], this.decor[n].posX, this.decor[n].posY, this.decor[n].frameSet);
                        this.host.drawUnit(this.decor[n], this.images, this.keyState, this.keyRepeat, this.actionData, this.altFrameBounds, this.frameBounds, this.camera2[0] + this.gameVars[19], this.camera2[1] + this.gameVars[20]);
                    }
                }
            }

            if (this.items != null) {
                for (int n = 0; n < this.items.length; ++n) {
                    // Items use a wider margin: 40 pixels horizontally, 75 above the view and 20
                    // below it.
                    if (this.items[n] != null && this.items[n].posX + 40 >= viewX && this.items[n].posX - 40 <= viewX + 240 && this.items[n].posY + 75 >= viewY && this.items[n].posY - 20 <= viewY + 260) {
                        this.host.drawUnit(this.items[n], this.images, this.keyState, this.keyRepeat, this.actionData, this.altFrameBounds, this.frameBounds, this.camera2[0] + this.gameVars[19], this.camera2[1] + this.gameVars[20]);

                        for (int k = 0; k < this.items[n].matrix.length; ++k) {
                            // Parts with column 11 at 0 are drawn at 0,0. Other parts use their
                            // own columns 5 and 6, except part 0, which follows the player 60
                            // pixels lower and is hidden while locked.
                            if (this.items[n].matrix[k][11] == 0) {
                                this.drawEntity(this.items[n].matrix[k], 0, 0, this.items[n].frameSet);
                            } else if (k == 0) {
                                if (!this.locked) {
                                    this.drawEntity(this.items[n].matrix[k], this.player.posX, this.player.posY + 60, this.items[n].frameSet);
                                }
                            } else {
                                this.drawEntity(this.items[n].matrix[k], this.items[n].matrix[k][5], this.items[n].matrix[k][6], this.items[n].frameSet);
                            }
                        }
                    }
                }
            }

            if (this.enemies != null) {
                for (int n = 0; n < this.enemies.length; ++n) {
                    // Enemies are culled horizontally only and are drawn at any height.
                    if (this.enemies[n] != null && this.enemies[n].posX + 35 >= viewX && this.enemies[n].posX - 35 <= viewX + 240) {
                        this.host.drawUnit(this.enemies[n], this.images, this.keyState, this.keyRepeat, this.actionData, this.altFrameBounds, this.frameBounds, this.camera2[0] + this.gameVars[19], this.camera2[1] + this.gameVars[20]);

                        for (int k = 0; k < this.enemies[n].matrix.length; ++k) {
                            if (this.enemies[n].matrix[k][11] == 0) {
                                this.drawEntity(this.enemies[n].matrix[k], 0, 0, this.enemies[n].frameSet);
                            } else if (k == 0) {
                                if (!this.locked) {
                                    this.drawEntity(this.enemies[n].matrix[k], this.player.posX, this.player.posY + 60, this.enemies[n].frameSet);
                                }
                            } else {
                                this.drawEntity(this.enemies[n].matrix[k], this.enemies[n].matrix[k][5], this.enemies[n].matrix[k][6], this.enemies[n].frameSet);
                            }
                        }
                    }
                }
            }
        }

        if (this.player != null && this.images[this.player.frameSet] != null) {
            // the player blinks while the timer runs
            if (this.player.active && (this.shieldTimers[0] == 0 || this.shieldTimers[0] > 0 && this.shieldTimers[0] % 2 == 0)) {
                this.host.drawUnit(this.player, this.images, this.keyState, this.keyRepeat, this.actionData, this.altFrameBounds, this.frameBounds, this.camera2[0] + this.gameVars[19], this.camera2[1] + this.gameVars[20]);
            }
            // The label is drawn even on frames where the blinking player is not.
            this.drawHitboxes(this.player, this.camera2[0] + this.gameVars[19], this.camera2[1] + this.gameVars[20]);
        }

        if (this.gameVars[1] == 0 && this.enemies2 != null) {
            for (int n = 0; n < this.enemies2.length; ++n) {
                if (this.enemies2[n] != null && this.enemies2[n].active && this.enemies2[n].frameSet >= 11 && this.enemies2[n].frameSet <= 19) {
                    if (this.enemies2[n].visible && this.enemies2[n].frameSet >= 11 && this.enemies2[n].frameSet <= 19) {
                        this.host.drawUnit(this.enemies2[n], this.images, this.keyState, this.keyRepeat, this.actionData, this.altFrameBounds, this.frameBounds, this.camera2[0] + this.gameVars[19], this.camera2[1] + this.gameVars[20]);
                    }

                    // This label gets the camera offset without gameVars[19] and gameVars[20], unlike the
                    // units drawn beside it.
                    this.drawHitboxes(this.enemies2[n], this.camera2[0], this.camera2[1]);
                    if (this.enemies2[n].children != null) {
                        for (int group = 0; group < this.enemies2[n].children.length; ++group) {
                            if (this.enemies2[n].children[group] != null) {
                                for (int k = 0; k < this.enemies2[n].children[group].length; ++k) {
                                    if (this.enemies2[n].children[group][k] != null && this.enemies2[n].children[group][k].posX + 20 >= viewX && this.enemies2[n].children[group][k].posX - 20 <= viewX + 240 && this.enemies2[n].children[group][k].posY + 20 >= viewY && this.enemies2[n].children[group][k].posY - 20 <= viewY + 260) {
                                        this.drawEntity(this.enemies2[n].children[group][k].matrix[0], this.enemies2[n].children[group][k].posX, this.enemies2[n].children[group][k].posY, this.enemies2[n].children[group][k].frameSet);
                                        this.host.drawUnit(this.enemies2[n].children[group][k], this.images, this.keyState, this.keyRepeat, this.actionData, this.altFrameBounds, this.frameBounds, this.camera2[0] + this.gameVars[19], this.camera2[1] + this.gameVars[20]);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        if (this.player != null && this.images[this.player.frameSet] != null) {
            for (int n = 0; n < this.player.matrix.length; ++n) {
                if (this.player.matrix[n][11] == 0) {
                    // Part 19 moves outward over five frames, because gameVars[51] stops at 5. For
                    // example, gameVars[52]=3 gives x offsets 3, 6, 9, 12, 15.
                    if (n == 19) {
                        if (this.gameVars[51] < 5) {
                            ++this.gameVars[51];
                        }

                        this.drawEntity(this.player.matrix[n], this.gameVars[52] * this.gameVars[51], this.gameVars[53] * this.gameVars[51], this.player.frameSet);
                    } else {
                        this.drawEntity(this.player.matrix[n], 0, 0, this.player.frameSet);
                    }
                } else {
                    this.drawEntity(this.player.matrix[n], this.player.posX, this.player.posY, this.player.frameSet);
                }
            }
        }

        if (this.gameVars[1] == 0) {
            // This tile layer is drawn after the player and creatures, so it covers them.
            this.host.drawTiles(this.tiles2[0], this.imageSets[this.tileSetIndex], this.camera2[0] + this.gameVars[19], this.camera2[1] + this.gameVars[20], this.mapModules[this.scrollMode], null, 240, 260);
            if (this.enemies2 != null) {
                for (int n = 0; n < this.enemies2.length; ++n) {
                    if (this.enemies2[n] != null && this.enemies2[n].matrix != null) {
                        for (int k = 0; k < this.enemies2[n].matrix.length; ++k) {
                            if (this.enemies2[n].matrix[k][11] == 0) {
                                this.drawEntity(this.enemies2[n].matrix[k], 0, 0, this.enemies2[n].frameSet);
                            } else {
                                this.drawEntity(this.enemies2[n].matrix[k], this.enemies2[n].matrix[k][5], this.enemies2[n].matrix[k][6], this.enemies2[n].frameSet);
                            }
                        }
                    }
                }
            }

            if (this.bonusSprite != null) {
                for (int n = 0; n < this.bonusSprite.matrix.length; ++n) {
                    if (this.bonusSprite.matrix[n][11] == 0) {
                        this.drawEntity(this.bonusSprite.matrix[n], 0, 0, 26);
                    }
                }
            }

            if (this.effects != null && this.effects.length > 0) {
                for (int n = 0; n < this.effects.length; ++n) {
                    if (this.effects[n] != null) {
                        this.host.drawUnit(this.effects[n], this.images, this.keyState, this.keyRepeat, this.actionData, this.altFrameBounds, this.frameBounds, this.camera2[0] + this.gameVars[19], this.camera2[1] + this.gameVars[20]);
                    }
                }
            }

            if (this.flags[0] == 0) {
                // A selected item whose type in hudFlags is 1, 3 or 4 draws the title with false.
                // No selection, or any other type, draws it with true.
                if (this.hudValues[0] != 0 && (this.hudValues[0] == 0 || this.hudFlags[this.hudValues[0]][1] == 1 || this.hudFlags[this.hudValues[0]][1] == 3 || this.hudFlags[this.hudValues[0]][1] == 4)) {
                    this.host.drawChapterTitle(false, this.stage);
                } else {
                    this.host.drawChapterTitle(true, this.stage);
                }
            }
        }

        // The bottom 30 pixel strip is cleared to black after the world is drawn, so nothing from
        // the world shows behind the status panel.
        this.host.fillRect(0, 290, 240, 30, 0);
        this.host.drawStatusPanel(this.images, this.camera, this.player, this.gameVars[47], this.gameVars[68], this.gameVars[22], this.stageEvents[this.stage], this.hudValues[0], this.hudFlags, this.texts, this.keyState, this.keyRepeat);
        if (this.gameVars[1] == 0 && this.bowSprite != null) {
            // The vertical position is measured up from the 320 pixel bottom edge. For example,
            // camera2[1]=0 and gameVars[20]=0 give 320-72=248.
            this.drawEntity(this.bowSprite.matrix[6], this.camera2[0] + 28 + this.gameVars[19], 320 - (this.camera2[1] + 72 + this.gameVars[20]), 28);
            this.drawEntity(this.bowSprite.matrix[7], this.camera2[0] + 28 + this.gameVars[19], 320 - (this.camera2[1] + 72 + this.gameVars[20]), 26);
            this.drawEntity(this.bowSprite.matrix[8], this.camera2[0] + 28 + this.gameVars[19], 320 - (this.camera2[1] + 72 + this.gameVars[20]), 28);
            this.drawEntity(this.bowSprite.matrix[9], 120, -160, 39);
        }

        if (this.gameVars[1] == 1) {
            this.gameVars[1] = 0;
        }

        // The full-screen alpha fill is drawn last, so it covers the world and the status panel
        // alike.
        if (this.gameVars[72] == 1) {
            this.host.fillAlphaRect(this.offsets[0], this.offsets[1], 0, 0, 240, 320, null);
        }

    }

    /**
     * Returns 1 for a hit and 0 otherwise. All bounds are strict, so an actor exactly on an edge
     * does not hit.
     */
    private byte collides(game.Actor actor, game.Creature creature, int[] box, int mode) {
        byte hit = 0;
        switch (mode) {
            case 0: {
                // only the side the creature is facing counts
                if (creature.dir == 1) {
                    if (actor.posX < creature.posX + box[3] && actor.posX > creature.posX) {
                        hit = 1;
                    }
                } else if (creature.dir == 2 && actor.posX > creature.posX - box[0] && actor.posX < creature.posX) {
                    hit = 1;
                }
                break;
            }
            case 1: {
                // This mode tests only the horizontal span from posX+box[0] to posX+box[0]+box[2].
                if (actor.posX < creature.posX + box[0] + box[2] && actor.posX > creature.posX + box[0]) {
                    hit = 1;
                }
                break;
            }
            case 2: {
                // The vertical span runs from posY+box[1]-box[3] up to posY+box[1].
                if (actor.posX < creature.posX + box[0] + box[2] && actor.posX > creature.posX + box[0] && actor.posY > creature.posY + box[1] - box[3] && actor.posY < creature.posY + box[1]) {
                    hit = 1;
                }
                break;
            }
            default:
                break;
        }
        return hit;
    }

    public void checkComplete() {
        // Completion is reached when the first counter reaches or passes the second. With both at
        // 0, the check is already met.
        if (this.counters2[0] >= this.counters2[1]) {
            finish();
        }

    }

    @Override
    public void update() {
        // While paused, no state advances and no input is read.
        if (!this.paused) {
            // While gameVars[44] is positive, all battle and field handling is skipped. Menu input is
            // also taken only when gameVars[47] is positive and gameVars[68] is 0.
            if (this.gameVars[44] > 0) {
                if (this.gameVars[47] > 0 && this.gameVars[68] == 0) {
                    this.updateMenu(this.pressed);
                }
            } else {
                // Only states 4, 7 and 21 do anything. Any other state ignores input.
                switch (this.state[0]) {
                    case 4: {
                        // The frame is reset before every key handler in state 4, whichever flag
                        // is set.
                        this.tickMenu();
                        switch (this.flags[0]) {
                            case 1: {
                                if (this.gameVars[73] == 1) {
                                    this.updateTurnState(this.pressed);
                                }
                                break;
                            }
                            case 3: {
                                this.onKeyFire(this.pressed);
                                break;
                            }
                            case 4: {
                                this.onKeyMove(this.pressed);
                                break;
                            }
                            case 5: {
                                this.onKeyAction(this.pressed);
                                break;
                            }
                            case 3 + 8: {
                                this.handleSelect(this.pressed);
                                break;
                            }
                            case 12: {
                                this.onKeyMenu(this.pressed);
                                break;
                            }
                            case 13: {
                                this.handleDpad(this.pressed);
                                break;
                            }
                            case 15 + 3: {
                                this.retryLevel(this.pressed);
                                break;
                            }
                            case 15 + 6: {
                                this.resumeLevel(this.pressed);
                                break;
                            }
                            case 15 + 12: {
                                this.exitToMenu(this.pressed);
                                break;
                            }
                            case 28: {
                                this.onKeyAttack(this.pressed);
                                break;
                            }
                            case 29: {
                                this.handleMoveInput(this.pressed);
                                break;
                            }
                            case 30: {
                                // This is the last case, so having no break does not fall into
                                // other code.
                                this.handleBagInput(this.pressed);
                            }
                        }
                        break;
                    }
                    case 7: {
                        switch (this.flags[0]) {
                            case 0: {
                                // While gameVars[58] is non-zero, every pending value check and free
                                // input is skipped.
                                if (this.gameVars[58] == 0) {
                                    // Each request is cleared before it is acted on, so it runs
                                    // once even if this branch is reached again.
                                    if (this.getKeyState(-6) == 1) {
                                        this.cancelQueued();
                                        this.locked = true;
                                        this.setKeyState(-6, 0);
                                        this.setFlags(this.flags, 0 + 2);
                                        this.resetCellFlags();
                                        this.stopMusic();
                                        this.cellFlags[0][0][0] = 4;
                                    }

                                    // Several requests can fire in one frame. They are handled in
                                    // this order, so a later one overrides the state and flags set
                                    // by an earlier one.
                                    if (this.getKeyState(48) == 1) {
                                        this.setKeyState(48, 0);
                                        this.clearOverlay();
                                        // The same layer setup is repeated below with different
                                        // indexes. The pairs passed to setupSprite must stay matched
                                        // to their tables.
                                        this.setupSprite(this.camera, 0, 0, this.gameVars[13], this.gameVars[14], 1, 27, 1, 1, -1, 0, 0);
                                        this.setupSprite(this.camera, 1, 1, this.gameVars[13], this.gameVars[14], 1, 27, 1, 1, -1, 0, 0);
                                        this.setupSprite(this.camera, 2, 2, this.gameVars[13], this.gameVars[14], 1, 27, 1, 1, -1, 0, 0);
                                        this.setupSprite(this.camera, 3, 3, this.gameVars[13], this.gameVars[14], 1, 27, 1, 1, -1, 0, 0);
                                        this.setupSprite(this.camera, 8, 6, this.gameVars[13], this.gameVars[14], 1, 27, 1, 1, -1, 0, 0);
                                        this.setupSprite(this.camera, 9, 7, this.gameVars[13], this.gameVars[14], 1, 27, 1, 1, -1, 0, 0);
                                        this.setupSprite(this.camera, 10, 8, this.gameVars[13], this.gameVars[14], 1, 27, 1, 1, -1, 0, 0);
                                        this.setupSprite(this.camera, 11, 9, this.gameVars[13], this.gameVars[14], 1, 27, 1, 1, -1, 0, 0);
                                        // The room coordinate is the screen index plus the room
                                        // table base. For example, camera2[0]=500 gives 2 plus the
                                        // table entry. Note that x divides by 240 and y by 320.
                                        this.gameVars[17] = (short) (this.camera2[0] / 240 + this.stageRooms[this.stage][this.room * 3 + 1]);
                                        this.gameVars[18] = (short) (this.camera2[1] / 320 + this.stageRooms[this.stage][this.room * 3 + 2]);
                                        this.cancelQueued();
                                        this.locked = true;
                                        this.setState(this.state, 7);
                                        this.setFlags(this.flags, 6 + 7);
                                    }

                                    if (this.getKeyState(-7) == 1) {
                                        this.setKeyState(-7, 0);
                                        this.cancelQueued();
                                        this.locked = true;
                                        this.setState(this.state, 4);
                                        this.setFlags(this.flags, 3 + 8);
                                        this.stopMusic();
                                        this.resetCellFlags();
                                        this.clearOverlay();
                                        this.setupSprite(this.camera, 0, 0, this.gameVars[13], this.gameVars[14], 1, 27, 1, 1, -1, 0, 0);
                                        this.setupSprite(this.camera, 1, 1, this.gameVars[13], this.gameVars[14], 1, 27, 1, 1, -1, 0, 0);
                                        this.setupSprite(this.camera, 2, 2, this.gameVars[13], this.gameVars[14], 1, 27, 1, 1, -1, 0, 0);
                                        this.setupSprite(this.camera, 3, 3, this.gameVars[13], this.gameVars[14], 1, 27, 1, 1, -1, 0, 0);
                                        this.setupSprite(this.camera, 4, 0, this.gameVars[13], this.gameVars[14], 1, 28, 1, 1, -1, 0, 0);
                                        this.setupSprite(this.camera, 5, 4, this.gameVars[13], this.gameVars[14], 1, 27, 1, 1, -1, 0, 0);
                                    }

                                    if (this.getKeyState(42) == 1) {
                                        this.setKeyState(42, 0);
                                        // Stage 5 starts if item flag 16 is set or gauge 5 is
                                        // full. Otherwise the request is dropped, because it has
                                        // already been cleared.
                                        if (this.titleValues[16] == 1 || this.stageData[5][3] >= this.stageData[5][2]) {
                                            this.gameVars[46] = 1;
                                            this.startStage(5);
                                        }
                                    }

                                    if (this.getKeyState(35) == 1) {
                                        this.setKeyState(35, 0);
                                        // A request made while gauge 0 is not full is lost, since
                                        // the value was already reset.
                                        if (this.stageData[0][3] >= this.stageData[0][2]) {
                                            this.startStage(0);
                                        }
                                    }

                                    // Free input is skipped in any frame where a request above has
                                    // set locked, and while player condition 9 is true.
                                    if (!this.locked && !this.player.toggles[9]) {
                                        this.handleInput(this.pressed);
                                    }
                                }
                                break;
                            }
                            case 2: {
                                this.tickMenu();
                                this.handleMenu(this.pressed);
                                break;
                            }
                            case 13: {
                                this.handleDpad(this.pressed);
                                break;
                            }
                            case 14: {
                                this.handleCancel(this.pressed);
                                break;
                            }
                            case 15 + 4: {
                                this.handleDialog(this.pressed);
                                break;
                            }
                            case 15 + 8: {
                                this.confirmAction(this.pressed);
                                break;
                            }
                            case 15 + 9: {
                                this.startBattle(this.pressed);
                                break;
                            }
                            case 15 + 10: {
                                this.confirmWithCheck(this.pressed);
                                break;
                            }
                        }
                        break;
                    }
                    case 21: {
                        this.handleAction(this.pressed);
                    }
                }
            }
        }

    }

    /**
     * Unlike resumeLevel, this also clears the selection and queues event 10 before returning to
     * state 7.
     */
    private void retryLevel(int key) {
        // The key is ignored. Only the value at 48 triggers the action, and it is cleared first so
        // it acts once.
        if (this.getKeyState(48) == 1) {
            this.setKeyState(48, 0);
            this.hudValues[0] = 0;
            this.queueEvent(10);
            this.locked = false;
            this.setState(this.state, 7);
            this.setFlags(this.flags, 0);
            this.playStageMusic();
        }
    }

    private void resumeLevel(int key) {
        if (this.getKeyState(48) == 1) {
            this.setKeyState(48, 0);
            this.locked = false;
            this.setState(this.state, 7);
            this.setFlags(this.flags, 0);
            this.playStageMusic();
        }
    }

    /**
     * This cancels queued work and returns to state 7 without restarting the music.
     */
    private void exitToMenu(int key) {
        if (this.getKeyState(48) == 1) {
            this.setKeyState(48, 0);
            this.cancelQueued();
            this.locked = false;
            this.setState(this.state, 7);
            this.setFlags(this.flags, 0);
        }
    }
}
