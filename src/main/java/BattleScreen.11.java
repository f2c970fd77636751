import game.Actor;
import game.ActorConfig;
import game.Battle;
import game.Creature;
import game.DataReader;
import game.GameUtils;
import game.Unit;
import game.Updatable;

/**
 * Battle-side screen: loads the room's NPCs, enemies, monsters and effects, and runs the in-battle
 * menus, whose cursor state lives in grid, dirtyFlags, submenuIndex and subPhase.
 */
public class BattleScreen extends BaseScreen implements Updatable {

    public Host host;
    public int[] tint = new int[]{0, 0};
    public boolean locked = false;
    public byte[] dirtyFlags = new byte[5];
    public byte submenuIndex = 0;
    public byte subPhase = 0;
    /**
     * Indexed [submenuIndex][dirtyFlags[submenuIndex]][slot]: slot 0 is the cursor row, slot 1 the
     * entry under it, slot 2 the previous entry.
     */
    public byte[][][] grid = new byte[5][5][3];
    public int[] turnCounters = new int[5];
    final int configValue;
    public ActorConfig player;
    Creature[] enemies2;
    Unit[] enemies;
    Unit camera;
    Unit[] items;
    Unit[] effects;
    Actor[] decor;
    Unit specialSprite;
    short[][] tiles2;
    public int[] camera2;
    int pressed;
    boolean dirty;
    public Battle audio;
    int counter;
    int[] state;
    public byte[] flags;
    int[] buffer;
    boolean dirty2;
    int[][] layout;

    /**
     * Builds items from the room NPC table for the current stage and level; items stays null when
     * no row matches level.
     */
    private void loadRoomNpcs() {
        if (roomNpcData == null)
            roomNpcData = GameUtils.loadData("/data/data/roomnpcdata.mid");

        items = null;
        // Each row starts with a header whose first byte is the level; the remaining rows are
        // {tileX, tileY, id}.
        for (int s = 0; s < roomNpcData[stage].length; s++) {
            if (roomNpcData[stage].length > 0 && roomNpcData[stage][s][0][0] == level) {
                // The header row is skipped, so a row with only a header gives an empty array.
                items = new Actor[roomNpcData[stage][s].length - 1];

                for (int t = 1; t < roomNpcData[stage][s].length; t++) {
                    items[t - 1] = spawnActor(roomNpcData[stage][s][t][2], roomNpcData[stage][s][t][0] * tileW, roomNpcData[stage][s][t][1] * tileH, 0, 0, 1);
                }
            }
        }

        // The table is dropped after use and is reloaded on the next call.
        roomNpcData = (byte[][][][]) null;
    }

    /**
     * Builds enemies from enemyData for the current level, picking each one's frame from its
     * flagTable entry.
     */
    private void loadEnemies() {
        enemies = null;

        int frame = 0;

        for (int idx = 0; idx < enemyData[stage].length; idx++) {
            if (enemyData[stage].length > 0 && enemyData[stage][idx][0][0] == level) {
                enemies = new Actor[enemyData[stage][idx].length - 1];
                for (int j = 1; j < enemyData[stage][idx].length; j++) {
                    if (flagTable[enemyData[stage][idx][j][2]][0] == 1) {
                        // Each id owns 4 frames: +0 when flag 0 is set, +2 when flag 1 is set, +1
                        // otherwise; id 3 with neither flag gives frame 13.
                        frame = 4 * enemyData[stage][idx][j][2];
                    } else if (flagTable[enemyData[stage][idx][j][2]][1] == 1) {
                        frame = 4 * enemyData[stage][idx][j][2] + 2;
                    } else {
                        frame = 4 * enemyData[stage][idx][j][2] + 1;
                    }
                    enemies[j - 1] = spawnActor(37, enemyData[stage][idx][j][0] * tileW, enemyData[stage][idx][j][1] * tileH, frame, 0, 2);
                    enemies[j - 1].flags = enemyData[stage][idx][j][2];
                }
                // Records the matched row index in vars[50]; when several rows match, the last one
                // wins.
                vars[50] = (short) idx;
            }
        }
    }

    /**
     * Spawns one Creature per monsterData row for this stage and level, loading its sprite and
     * role images first.
     */
    private void loadMonsters() {
        if (monsterData == null)
            monsterData = GameUtils.loadData("/data/data/monsters.mid");

        enemies2 = new Creature[monsterData[stage][level].length];
        for (int i = 0; i < enemies2.length; i++) {
            loadSprite(monsterData[stage][level][i][0]);
            loadRoleImages(monsterData[stage][level][i][0]);
            // Fields 2..7 are tile coordinates scaled by tileW or tileH, so every stored row needs
            // at least nine entries.
            enemies2[i] = (Creature) spawnActorFull(monsterData[stage][level][i][0], monsterData[stage][level][i][1], monsterData[stage][level][i][2] * tileW, monsterData[stage][level][i][3] * tileH, monsterData[stage][level][i][4] * tileW, monsterData[stage][level][i][5] * tileH, monsterData[stage][level][i][6] * tileW, monsterData[stage][level][i][7] * tileH, monsterData[stage][level][i][8]);
        }
        // The table is released here and reloaded on the next call.
        monsterData = (byte[][][][]) null;
        dirty2 = false;
    }

    /**
     * Weather-style effects exist only in modes 1 and 3; any other stage in those modes gets count
     * 0, so an empty array.
     */
    private void setupEffects() {
        int kind = 0;
        int count = 0;
        if (mode != 1 && mode != 3) {
            effects = new Unit[0];
        } else {
            switch (stage) {
                case 1:
                    count = 2 * 15;
                    kind = 0;
                    break;

                case 3:
                    count = 6;
                    kind = 1;
                    break;

                case 5:
                    count = 6;
                    kind = 2;
                    break;

                case 8:
                    count = 6;
                    kind = 3;
                    break;
            }

            // spawn all effects of the same kind
            effects = new Unit[count];
            for (int i = 0; i < effects.length; i++) {
                // Each effect starts at a random spot in a 240 by 260 area from the camera origin.
                effects[i] = spawnActor(40, camera2[0] + random(240), camera2[1] + random(260), kind, 0, 0);

                if (mode == 3) {
                    // In mode 3 each effect gets its own random speed.
                    effects[i].speed = random(3);
                }
                effects[i].sizes[0] = createFrame(3);
            }
        }
    }

    /**
     * Starts a talk with the enemy at index vars[48]; that index must be valid in enemies.
     */
    private void beginTalk() {
        visible = true;
        locked = false;

        setState(state, 7);
        setFlags(flags, 0);

        spawnSprite(player, 19, 30, player.posX, player.posY, player.dir, 0, 1, 1, 3 * 10 + 1, 0, 1);

        // stop the player while talking
        player.canMove = false;

        // vars[51] counts talk steps from zero, while vars[52] and vars[53] hold a per-step delta
        // of one fifth of the distance.
        vars[51] = 0;

        // step towards the target's center, not its bottom
        vars[52] = (short) ((enemies[vars[48]].posX + frameOffsets[enemies[vars[48]].frameSet][enemies[vars[48]].frameIndex[0]][0] - player.posX) / 5);

        // A gap of 100 pixels gives a step of 20; integer division drops any remainder.
        vars[53] = (short) ((enemies[vars[48]].posY - frameOffsets[enemies[vars[48]].frameSet][enemies[vars[48]].frameIndex[0]][1] - player.posY) / 5);

        spawnSprite(enemies[vars[48]], 0, 0, player.posX, player.posY + 60, 1, 32, 1, 0, -1, 1, 0);
    }

    /**
     * Clears all menu cursor state; the inner dimension is 4 here against 5 at construction, so
     * dirtyFlags values must stay below 4.
     */
    private void resetCellFlags() {
        dirtyFlags = new byte[5];
        submenuIndex = 0;
        grid = new byte[5][4][3];
        subPhase = 0;
    }

    /**
     * Starts a new game: remembers the stage, returns to stage 0 level 0, and rebuilds player
     * stats, inventory and progress tables.
     */
    private void resetLevel() {
        savedStage = stage;
        stage = 0;
        level = 0;

        // init player data
        player = (ActorConfig) spawnActorFull(0, (byte) 1,
                tileW * 3, tileH * 3,
                0,
                gameEngine, cellSize,
                gameEngine, 1
        );

        // init player status
        player.hpValues[0] = 0;
        // This reads levelOf[0] before it is set to 1 a few lines below, so it uses whatever value
        // the new actor holds.
        player.hpValues[1] = experienceNeeded(player.levelOf[0]);

        player.maxStats[1] = 300;
        // HP starts full, at 300 of 300.
        player.maxStats[0] = player.maxStats[1];

        player.atk[0] = 20;

        player.def[0] = 10;

        player.mp[1] = 100;
        // MP starts full, at 100 of 100.
        player.mp[0] = player.mp[1];

        player.levelOf[0] = 1;

        player.startPos[0] = 1000;

        player.dir = 1;
        for (int s = 0; s < costs.length; s++) {
            resetUnit(s);
        }
        player.mode = 0;

        selectPlayerSlot(0);

        party = new byte[]{0};

        for (int i = 0; i < counters.length; i++) {
            counters[i] = 0;
        }

        // The first counter is seeded from the tile type of the first unit's cost entry, so
        // resetUnit must run before this line.
        counters[0] = tileTypes[costs[0][1]][0];

        // tile states
        for (int i = 0; i < tileStates.length; i++) {
            if (tileStates[i].length > 0) {
                for (int j = 0; j < tileStates[i].length; j++) {
                    tileStates[i][j][0] = 0;
                    tileStates[i][j][6] = 0;
                }
            }
        }

        for (int i = 0; i < resets.length; i++) {
            resets[i] = 0;
        }

        for (int i = 0; i < itemCounts.length; i++) {
            itemCounts[i] = 0;
        }

        int index = 0;
        int[] scratchBuf = new int[250];
        writeValues(scratchBuf, index, scratch);
        readValues(scratchBuf, index, scratch2);
        menuItems = new byte[]{3};

        // itemCounts is cleared a second time here, after the value round trip, so only the
        // starting item remains at count 1.
        for (int i = 0; i < itemCounts.length; i++) {
            itemCounts[i] = 0;
        }
        itemCounts[menuItems[0]] = 1;

        useItems = new byte[]{3};

        updateLabels();

        for (int i = 0; i < scripts.length; i++) {
            if (i >= 1 && i <= 9) {
                // Script slots 1..9 start at 22500, which is 150 * 150.
                scripts[i] = 150 * 150;
            } else {
                scripts[i] = 0;
            }
        }

        for (int i = 0; i < unlockedLevels.length; i++) {
            // Only entries 99..129 start unlocked; every other entry gets -1.
            if (i >= 99 && i <= 129) {
                unlockedLevels[i][0] = 1;
            } else {
                unlockedLevels[i][0] = -1;
            }
        }

        for (int i = 0; i < flagsB.length; i++) {
            if (i == 0 || i == 3 || i == 9) {
                flagsB[i][0] = 1;
            } else {
                flagsB[i][0] = 0;
            }
        }

        cursorPos[0] = 0;
        cursorPos[1] = 0;
        jumpFlag[0] = 0;

        // Only rows 0 and 1 start with flag 1 set, and all other flags start cleared.
        for (int i = 0; i < flagTable.length; i++) {
            for (int j = 0; j < flagTable[i].length; j++) {
                if (i == 0 || i == 1) {
                    if (j == 1) {
                        flagTable[i][j] = 1;
                    } else {
                        flagTable[i][j] = 0;
                    }
                } else {
                    flagTable[i][j] = 0;
                }
            }
        }

        for (int i = 0; i < unlocks.length; i++) {
            unlocks[i] = 0;
        }

        for (int i = 0; i < unlockedLevels2.length; i++) {
            if (i == 0) {
                unlockedLevels2[i] = 1;
            } else {
                unlockedLevels2[i] = 0;
            }
        }
    }

    /**
     * Called every frame; input is taken only when counter is 0, so once every 4 frames.
     */
    public void tickMenu() {
        if (counter == 0) {
            byte[] items = null;
            byte[] mask = null;
            byte[] icons = null;
            // 0 means a row menu, 1 a column menu, 2 both, 3 an icon grid; -1 means no input this
            // tick.
            int target = -1; // target menu

            switch (flags[0]) {
                case 1:
                    if (subPhase == 0 && vars[73] == 1) {
                        icons = magicMenu;
                        target = 3;
                    }
                    break;

                case 2:
                    items = mainMenu;
                    target = 0;
                    break;

                case 11:
                    switch (menuKinds[submenuIndex]) {
                        case 21:
                            mask = menuKinds;
                            target = 1;
                            break;

                        case 22:
                            if (dirtyFlags[submenuIndex] == 0) {
                                items = party;
                                mask = menuKinds;
                                target = 2;
                            }
                            break;

                        case 23:
                            if (dirtyFlags[submenuIndex] == 0) {
                                items = menuItems;
                                mask = menuKinds;
                                target = 2;
                            }
                            break;

                        case 24:
                            items = weapons;
                            mask = menuKinds;
                            target = 2;
                            break;

                        case 25:
                            items = armors;
                            mask = menuKinds;
                            target = 2;
                            break;
                    }
                    break;

                case 12:
                    switch (equipList[submenuIndex]) {
                        case 27:
                            if (dirtyFlags[submenuIndex] == 0 && subPhase == 0) {
                                items = equipItems;
                                mask = equipList;
                                target = 2;
                            }
                            break;

                        case 28:
                            if (dirtyFlags[submenuIndex] == 0 && subPhase == 0) {
                                items = shopItems;
                                mask = equipList;
                                target = 2;
                            }
                            break;
                    }
                    break;

                case 29:
                    if (dirtyFlags[submenuIndex] == 0 && subPhase == 0) {
                        items = bagItems;
                        target = 0;
                    }
                    break;

                case 30:
                    if (dirtyFlags[submenuIndex] == 0) {
                        items = potions;
                        target = 0;
                    }
                    break;
            }

            // scroll the given menu (depending on target) each 4th frame
            if (target == 0 || target == 2) {
                // When target is 0 or 2, items is always set beforehand, so the null check in
                // moveRow is never reached from here.
                if (items.length > 0) {
                    moveRow(items, pressed); // vertical scroll
                }
            }

            if (target == 1 || target == 2) {
                if (mask.length > 0) {
                    moveColumn(mask, pressed); // horizontal scroll
                }
            }

            if (target == 3 && icons.length > 0) {
                moveBoth(icons, pressed); // both directions at once
            }
        }

        // wrap the counter every 4th frame
        if (++counter >= 4) {
            counter = 0;
        }
    }

    /**
     * Moves the row cursor up or down with wraparound and records the entry under it; items must
     * not be empty.
     */
    public void moveRow(byte[] items, int keys) {
        if (items != null) {
            if (getValue(-1) == 1 || getValue(50) == 1) {
                if (grid[submenuIndex][dirtyFlags[submenuIndex]][0] > 0) {
                    grid[submenuIndex][dirtyFlags[submenuIndex]][0]--;
                } else {
                    // Going up from row 0 wraps to the last row.
                    grid[submenuIndex][dirtyFlags[submenuIndex]][0] = (byte) (items.length - 1);
                }
                host.onCursorMoved();
            }
            if (getValue(-2) == 1 || getValue(56) == 1) {
                if (grid[submenuIndex][dirtyFlags[submenuIndex]][0] < items.length - 1) {
                    grid[submenuIndex][dirtyFlags[submenuIndex]][0]++;
                } else {
                    grid[submenuIndex][dirtyFlags[submenuIndex]][0] = 0;
                }
                host.onCursorMoved();
            }
            // Keeps the previous entry so a change of selection can be spotted.
            grid[submenuIndex][dirtyFlags[submenuIndex]][2] = grid[submenuIndex][dirtyFlags[submenuIndex]][1];
            grid[submenuIndex][dirtyFlags[submenuIndex]][1] = items[grid[submenuIndex][dirtyFlags[submenuIndex]][0]];
        }
    }

    /**
     * Moves between columns with wraparound and resets the party column cursor onto the active
     * team member.
     */
    public void moveColumn(byte[] mask, int keys) {
        if (mask != null) {
            if (getValue(-3) == 1 || getValue(52) == 1) {
                if (submenuIndex > 0) {
                    submenuIndex--;
                } else {
                    submenuIndex = (byte) (mask.length - 1);
                }

                // submenuIndex has already changed here, so the check applies to the column being
                // entered.
                if (flags[0] == 11 &&
                        dirtyFlags[submenuIndex] == 0 && submenuIndex == 1) {
                    grid[submenuIndex][dirtyFlags[submenuIndex]][0] = (byte) pickIndex(player.team, party);
                }
                host.onCursorMoved();
            }
            if (getValue(-4) == 1 || getValue(54) == 1) {
                if (submenuIndex < mask.length - 1) {
                    submenuIndex++;
                } else {
                    submenuIndex = 0;
                }

                if (flags[0] == 11 &&
                        dirtyFlags[submenuIndex] == 0 && submenuIndex == 1) {
                    grid[submenuIndex][dirtyFlags[submenuIndex]][0] = (byte) pickIndex(player.team, party);
                }
                host.onCursorMoved();
            }
        }
    }

    /**
     * Both axes step one shared cursor, so left acts like up and right acts like down.
     */
    public void moveBoth(byte[] mask, int keys) {
        if (mask != null) {
            if (getValue(-1) == 1 || getValue(50) == 1 || getValue(-3) == 1 || getValue(52) == 1) {
                if (grid[submenuIndex][dirtyFlags[submenuIndex]][0] > 0) {
                    grid[submenuIndex][dirtyFlags[submenuIndex]][0]--;
                } else {
                    grid[submenuIndex][dirtyFlags[submenuIndex]][0] = (byte) (mask.length - 1);
                }
            }
            if (getValue(-2) == 1 || getValue(56) == 1 || getValue(-4) == 1 || getValue(54) == 1) {
                if (grid[submenuIndex][dirtyFlags[submenuIndex]][0] < mask.length - 1) {
                    grid[submenuIndex][dirtyFlags[submenuIndex]][0]++;
                } else {
                    grid[submenuIndex][dirtyFlags[submenuIndex]][0] = 0;
                }
            }
            grid[submenuIndex][dirtyFlags[submenuIndex]][2] = grid[submenuIndex][dirtyFlags[submenuIndex]][1];
            grid[submenuIndex][dirtyFlags[submenuIndex]][1] = mask[grid[submenuIndex][dirtyFlags[submenuIndex]][0]];
        }
    }

    /**
     * Both buttons reset the turn counter and open the menu; only the second one also stops battle
     * audio track 1.
     */
    public void handleAction(int keys) {
        // button 1 pressed
        if (getValue(-6) == 1 || getValue(-5) == 1 || getValue(53) == 1) {
            setValue(keys, 0);
            audio.setMode(1);
            Battle.clear();
            turnCounters[0] = turnCounters[1];

            openMenu();
        }

        // button 2 pressed
        if (getValue(-7) == 1) {
            setValue(keys, 0);

            Battle.stop(1);
            Battle.clear();
            turnCounters[0] = turnCounters[1];

            openMenu();
        }
    }

    /**
     * Builds the menu sprite, resets cursor state, and puts the cursor on row 1 when saved data
     * holds a positive first quest value.
     */
    private void openMenu() {
        specialSprite = new Unit();
        specialSprite.matrix = new int[3][12];
        specialSprite.frameSet = 39;

        loadRoleImages(33);
        loadSprite(33);
        prepareMenu();

        spawnSprite(specialSprite, 0, 0, vars[13], vars[14], 1, 33, 1, 1, -1, 0, 0);
        spawnSprite(specialSprite, 1, 1, vars[13], vars[14], 1, 33, 1, 1, -1, 0, 0);
        spawnSprite(specialSprite, 2, 0, vars[13], vars[14], 1, 39, 1, 1, -1, 0, 1);

        resetCellFlags();

        DataReader dr = new DataReader(dataBytes);

        byte[] quests = new byte[]{-1};
        int read = dr.readCount();
        // A count of 0 keeps the -1 marker, so the cursor stays on row 0.
        if (read == 0) {
            quests[0] = -1;
        } else {
            quests = dr.readArray(1);
        }

        vars[34] = (short) quests[0];

        dr.close();
        dr = null;
        if (vars[34] > 0) {
            grid[submenuIndex][dirtyFlags[submenuIndex]][0] = 1;
        }

        vars[73] = 0;
        setState(state, 4);
        setFlags(flags, 1);
        setLayoutEntry(8, -1);
    }

    /**
     * Confirm runs the main menu entry under the cursor; cancel or the alternate key closes the
     * menu.
     */
    public void handleMenu(int keys) {
        // button 1 pressed
        if (getValue(-6) == 1 || getValue(-5) == 1 || getValue(53) == 1) {
            // which entry was pressed?
            switch (mainMenu[grid[submenuIndex][dirtyFlags[submenuIndex]][0]]) {

                case 2:
                    stopMusic();

                    vars[66] = 0;

                    vars[67] = 3;
                    prepareMenu();

                    spawnSprite(camera, 0, 0, vars[13], vars[14], 1, 27, 1, 1, -1, 0, 0);
                    spawnSprite(camera, 1, 1, vars[13], vars[14], 1, 27, 1, 1, -1, 0, 0);

                    setState(state, 4);
                    setFlags(flags, 4);
                    break;

                case 6:
                    stopMusic();

                    setState(state, 4);
                    setFlags(flags, 3);
                    break;

                case 20:
                    openMenu();
                    break;

                case 26:
                    setFlags(flags, 0);
                    setLayoutEntry(layout[0][0], -1);
                    locked = false;
                    break;

                case 30:
                    setLayoutEntry(layout[0][0], -1);
                    locked = true;

                    setState(state, 7);

                    setFlags(flags, 13);

                    prepareMenu();

                    spawnSprite(camera, 0, 0, vars[13], vars[14], 1, 27, 1, 1, -1, 0, 0);
                    spawnSprite(camera, 1, 1, vars[13], vars[14], 1, 27, 1, 1, -1, 0, 0);
                    spawnSprite(camera, 2, 2, vars[13], vars[14], 1, 27, 1, 1, -1, 0, 0);
                    spawnSprite(camera, 3, 3, vars[13], vars[14], 1, 27, 1, 1, -1, 0, 0);

                    spawnSprite(camera, 8, 6, vars[13], vars[14], 1, 27, 1, 1, -1, 0, 0);
                    spawnSprite(camera, 9, 7, vars[13], vars[14], 1, 27, 1, 1, -1, 0, 0);
                    spawnSprite(camera, 10, 8, vars[13], vars[14], 1, 27, 1, 1, -1, 0, 0);
                    spawnSprite(camera, 11, 9, vars[13], vars[14], 1, 27, 1, 1, -1, 0, 0);

                    // Converts the camera position to map cells, 240 pixels wide and 320 high,
                    // plus the level's anchor offset.
                    vars[17] = (short) (camera2[0] / (3 * 80) + anchors[stage][3 * level + 1]);
                    vars[18] = (short) (camera2[1] / (4 * 80) + anchors[stage][3 * level + 2]);
                    break;

                case 31:
                    // Only starts when the used count has reached its limit.
                    if (useCounts[0][3] >= useCounts[0][2]) {
                        startStage(0);
                    }
                    break;

                case 33:
                    vars[46] = 1;
                    startStage(5);
                    break;
            }

            setValue(keys, 0);
        }

        // button 2 pressed
        if (getValue(-7) == 1 || getValue(-11) == 1) {
            setFlags(flags, 0);

            setLayoutEntry(layout[0][0], -1);
            locked = false;
            setValue(keys, 0);
        }
    }

    /**
     * Pans the map cursor inside per-stage bounds {maxY, minY, minX, maxX}; stage must be 0..9.
     */
    public void handleDpad(int keys) {
        byte[][] keybounds = {{5, 0, 0, 24}, {0, 0, 0, 3}, {2, 0, 0, 25}, {4, 0, 0, 25}, {8, 0, 0, 19}, {4, 0, 0, 24},
                {5, 0, 0, 22}, {9, 0, 0, 16}, {8, 0, 0, 21}, {29, 0, 0, 20}};

        // scroll the map according to keys, within the stage's bounds
        if (getValue(50) == 1 || getValue(-1) == 1) {
            if (vars[18] < keybounds[stage][0]) {
                vars[18]++;
            }
        } else if (getValue(56) == 1 || getValue(-2) == 1) {
            if (vars[18] > keybounds[stage][1]) {
                vars[18]--;
            }
        } else if (getValue(52) == 1 || getValue(-3) == 1) {
            if (vars[17] > keybounds[stage][2]) {
                vars[17]--;
            }
        } else if (getValue(54) == 1 || getValue(-4) == 1) {
            if (vars[17] < keybounds[stage][3]) {
                vars[17]++;
            }
        }

        // go back to level
        if (getValue(-7) == 1 || getValue(48) == 1 || getValue(-11) == 1) {
            setState(state, 7);
            setFlags(flags, 0);
            locked = false;
            setValue(keys, 0);
        }
    }

    /**
     * dirtyFlags per column acts as a step: 0 choose, 2 confirm, 3 result; subPhase 1 marks a
     * refused action.
     */
    public void handleSelect(int keys) {
        // button 1 pressed
        if (getValue(-6) == 1 || getValue(-5) == 1 || getValue(53) == 1) {
            setValue(keys, 0);
            switch (menuKinds[submenuIndex]) {
                case 22:
                    switch (dirtyFlags[submenuIndex]) {
                        case 0:
                            // Only party members with a positive cost entry can be picked; picking
                            // the active member shows the refusal step.
                            if (costs[party[grid[submenuIndex][0][0]]][0] > 0) {
                                if (player.team != party[grid[submenuIndex][0][0]]) {
                                    selectPlayerSlot(party[grid[submenuIndex][0][0]]);

                                    dirtyFlags[submenuIndex] = 3;
                                    subPhase = 0;
                                } else {
                                    dirtyFlags[submenuIndex] = 3;
                                    subPhase = 1;
                                }
                            }
                            break;

                        case 3:
                            dirtyFlags[submenuIndex] = 0;
                            subPhase = 0;
                            break;
                    }
                    break;

                case 23:
                    switch (dirtyFlags[submenuIndex]) {
                        case 0:
                            // only items 3..8 that we own can be used
                            if (menuItems[grid[submenuIndex][0][0]] < 3 ||
                                    menuItems[grid[submenuIndex][0][0]] > 8 ||
                                    itemCounts[menuItems[grid[submenuIndex][0][0]]] <= 0) {
                                break;
                            }

                            if (menuItems[grid[submenuIndex][0][0]] >= 3 && menuItems[grid[submenuIndex][0][0]] <= 5) {
                                // Healing items 3..5 are refused at full HP, and item 6 is refused
                                // at full MP.
                                if (player.maxStats[0] < player.maxStats[1]) {
                                    dirtyFlags[submenuIndex] = 2;
                                } else {
                                    dirtyFlags[submenuIndex] = 3;
                                    subPhase = 1;
                                }
                            } else if (menuItems[grid[submenuIndex][0][0]] == 6) {
                                if (player.mp[0] < player.mp[1]) {
                                    dirtyFlags[submenuIndex] = 2;
                                } else {
                                    dirtyFlags[submenuIndex] = 3;
                                    subPhase = 1;
                                }
                            } else if (menuItems[grid[submenuIndex][0][0]] == 7) {
                                dirtyFlags[submenuIndex] = 2;
                            } else if (menuItems[grid[submenuIndex][0][0]] == 8) {
                                // Item 8 cannot be used on stage 1.
                                if (stage == 1) {
                                    dirtyFlags[submenuIndex] = 3;
                                    subPhase = 1;
                                } else {
                                    dirtyFlags[submenuIndex] = 2;
                                }
                            }
                            break;

                        case 2:
                            // apply the selected item
                            applyItem(menuItems[grid[submenuIndex][0][0]]);
                            // Item 8 leaves the menu and raises a white flash with event 1.
                            if (menuItems[grid[submenuIndex][0][0]] == 8) {
                                dirtyFlags[submenuIndex] = 0;
                                subPhase = 0;
                                setState(state, 7);
                                setFlags(flags, 0);
                                locked = false;
                                visible = true;

                                tint[1] = 16777215;
                                vars[70] = 256;
                                pendingEvent = 1;
                            } else {
                                dirtyFlags[submenuIndex] = 3;
                                subPhase = 0;
                            }
                            break;

                        case 3:
                            dirtyFlags[submenuIndex] = 0;
                            subPhase = 0;
                            break;
                    }
                    break;
            }
        }

        // button 2 pressed
        if (getValue(-7) == 1 || getValue(-11) == 1) {
            setValue(-7, 0);
            setValue(-11, 0);

            // Cancel steps back one level; from step 3 it does nothing.
            switch (dirtyFlags[submenuIndex]) {
                case 0:
                    setState(state, 7);

                    setFlags(flags, 0);
                    setLayoutEntry(layout[0][0], -1);

                    locked = false;
                    break;

                case 1:
                    dirtyFlags[submenuIndex] = 0;
                    break;

                case 2:
                    if (menuKinds[submenuIndex] == 22) {
                        dirtyFlags[submenuIndex] = 1;
                    }

                    if (menuKinds[submenuIndex] == 23) {
                        dirtyFlags[submenuIndex] = 0;
                    }
                    break;
            }
        }
    }
}
