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
 * menus, whose cursor state lives in cellFlags, cursors, currentSlot and phase.
 */
public class BattleScreen extends BaseScreen implements Updatable {

    public ShopCanvas host;
    public int[] offsets = new int[]{0, 0};
    public boolean locked = false;
    public byte[] cursors = new byte[5];
    public byte currentSlot = 0;
    public byte phase = 0;
    /**
     * Indexed [currentSlot][cursors[currentSlot]][slot]: slot 0 is the cursor row, slot 1 the
     * entry under it, slot 2 the previous entry.
     */
    public byte[][][] cellFlags = new byte[5][5][3];
    public int[] counters2 = new int[5];
    final int slot;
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
            if (roomNpcData[stage].length > 0 && roomNpcData[stage][s][0][0] == room) {
                // The header row is skipped, so a row with only a header gives an empty array.
                items = new Actor[roomNpcData[stage][s].length - 1];

                for (int t = 1; t < roomNpcData[stage][s].length; t++) {
                    items[t - 1] = createActor(roomNpcData[stage][s][t][2], roomNpcData[stage][s][t][0] * tileWidth, roomNpcData[stage][s][t][1] * tileHeight, 0, 0, 1);
                }
            }
        }

        // The table is dropped after use and is reloaded on the next call.
        roomNpcData = (byte[][][][]) null;
    }

    /**
     * Builds enemies from mapLinks for the current level, picking each one's frame from its
     * clearedFlags entry.
     */
    private void loadEnemies() {
        enemies = null;

        int frame = 0;

        for (int idx = 0; idx < mapLinks[stage].length; idx++) {
            if (mapLinks[stage].length > 0 && mapLinks[stage][idx][0][0] == room) {
                enemies = new Actor[mapLinks[stage][idx].length - 1];
                for (int j = 1; j < mapLinks[stage][idx].length; j++) {
                    if (clearedFlags[mapLinks[stage][idx][j][2]][0] == 1) {
                        // Each id owns 4 frames: +0 when flag 0 is set, +2 when flag 1 is set, +1
                        // otherwise; id 3 with neither flag gives frame 13.
                        frame = 4 * mapLinks[stage][idx][j][2];
                    } else if (clearedFlags[mapLinks[stage][idx][j][2]][1] == 1) {
                        frame = 4 * mapLinks[stage][idx][j][2] + 2;
                    } else {
                        frame = 4 * mapLinks[stage][idx][j][2] + 1;
                    }
                    enemies[j - 1] = createActor(37, mapLinks[stage][idx][j][0] * tileWidth, mapLinks[stage][idx][j][1] * tileHeight, frame, 0, 2);
                    enemies[j - 1].flags = mapLinks[stage][idx][j][2];
                }
                // Records the matched row index in gameVars[50]; when several rows match, the last one
                // wins.
                gameVars[50] = (short) idx;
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

        enemies2 = new Creature[monsterData[stage][room].length];
        for (int i = 0; i < enemies2.length; i++) {
            loadRoleAssets(monsterData[stage][room][i][0]);
            loadRoleImages(monsterData[stage][room][i][0]);
            // Fields 2..7 are tile coordinates scaled by tileWidth or tileHeight, so every stored row needs
            // at least nine entries.
            enemies2[i] = (Creature) spawnActor(monsterData[stage][room][i][0], monsterData[stage][room][i][1], monsterData[stage][room][i][2] * tileWidth, monsterData[stage][room][i][3] * tileHeight, monsterData[stage][room][i][4] * tileWidth, monsterData[stage][room][i][5] * tileHeight, monsterData[stage][room][i][6] * tileWidth, monsterData[stage][room][i][7] * tileHeight, monsterData[stage][room][i][8]);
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
        if (scrollMode != 1 && scrollMode != 3) {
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
                effects[i] = createActor(40, camera2[0] + randomInt(240), camera2[1] + randomInt(260), kind, 0, 0);

                if (scrollMode == 3) {
                    // In mode 3 each effect gets its own random speed.
                    effects[i].speed = randomInt(3);
                }
                effects[i].sizes[0] = randomSpread(3);
            }
        }
    }

    /**
     * Starts a talk with the enemy at index gameVars[48]; that index must be valid in enemies.
     */
    private void beginTalk() {
        paused = true;
        locked = false;

        setState(state, 7);
        setFlags(flags, 0);

        setupSprite(player, 19, 30, player.posX, player.posY, player.dir, 0, 1, 1, 3 * 10 + 1, 0, 1);

        // stop the player while talking
        player.controllable = false;

        // gameVars[51] counts talk steps from zero, while gameVars[52] and gameVars[53] hold a per-step delta
        // of one fifth of the distance.
        gameVars[51] = 0;

        // step towards the target's center, not its bottom
        gameVars[52] = (short) ((enemies[gameVars[48]].posX + frameBounds[enemies[gameVars[48]].frameSet][enemies[gameVars[48]].frameIndex[0]][0] - player.posX) / 5);

        // A gap of 100 pixels gives a step of 20; integer division drops any remainder.
        gameVars[53] = (short) ((enemies[gameVars[48]].posY - frameBounds[enemies[gameVars[48]].frameSet][enemies[gameVars[48]].frameIndex[0]][1] - player.posY) / 5);

        setupSprite(enemies[gameVars[48]], 0, 0, player.posX, player.posY + 60, 1, 32, 1, 0, -1, 1, 0);
    }

    /**
     * Clears all menu cursor state; the inner dimension is 4 here against 5 at construction, so
     * cursors values must stay below 4.
     */
    private void resetCellFlags() {
        cursors = new byte[5];
        currentSlot = 0;
        cellFlags = new byte[5][4][3];
        phase = 0;
    }

    /**
     * Starts a new game: remembers the stage, returns to stage 0 level 0, and rebuilds player
     * stats, inventory and progress tables.
     */
    private void initNewGame() {
        loadedArea = stage;
        stage = 0;
        room = 0;

        // init player data
        player = (ActorConfig) spawnActor(0, (byte) 1,
                tileWidth * 3, tileHeight * 3,
                0,
                mapHeight, mapWidth,
                mapHeight, 1
        );

        // init player status
        player.reward[0] = 0;
        // This reads level[0] before it is set to 1 a few lines below, so it uses whatever value
        // the new actor holds.
        player.reward[1] = experienceNeeded(player.level[0]);

        player.health[1] = 300;
        // HP starts full, at 300 of 300.
        player.health[0] = player.health[1];

        player.attack[0] = 20;

        player.defense[0] = 10;

        player.mana[1] = 100;
        // MP starts full, at 100 of 100.
        player.mana[0] = player.mana[1];

        player.level[0] = 1;

        player.startPos[0] = 1000;

        player.dir = 1;
        for (int s = 0; s < slotData.length; s++) {
            resetSlot(s);
        }
        player.mode = 0;

        selectPlayerSlot(0);

        ownedItems = new byte[]{0};

        for (int i = 0; i < slotStats.length; i++) {
            slotStats[i] = 0;
        }

        // The first counter is seeded from the tile type of the first unit's cost entry, so
        // resetSlot must run before this line.
        slotStats[0] = baseStats[slotData[0][1]][0];

        // tile states
        for (int i = 0; i < stageEvents.length; i++) {
            if (stageEvents[i].length > 0) {
                for (int j = 0; j < stageEvents[i].length; j++) {
                    stageEvents[i][j][0] = 0;
                    stageEvents[i][j][6] = 0;
                }
            }
        }

        for (int i = 0; i < titleValues.length; i++) {
            titleValues[i] = 0;
        }

        for (int i = 0; i < itemCounts.length; i++) {
            itemCounts[i] = 0;
        }

        int index = 0;
        int[] scratchBuf = new int[250];
        packGrid(scratchBuf, index, scratch);
        unpackGrid(scratchBuf, index, scratch2);
        inventory = new byte[]{3};

        // itemCounts is cleared a second time here, after the value round trip, so only the
        // starting item remains at count 1.
        for (int i = 0; i < itemCounts.length; i++) {
            itemCounts[i] = 0;
        }
        itemCounts[inventory[0]] = 1;

        learned = new byte[]{3};

        buildCombinedData();

        for (int i = 0; i < bestTimes.length; i++) {
            if (i >= 1 && i <= 9) {
                // Script slots 1..9 start at 22500, which is 150 * 150.
                bestTimes[i] = 150 * 150;
            } else {
                bestTimes[i] = 0;
            }
        }

        for (int i = 0; i < hudFlags.length; i++) {
            // Only entries 99..129 start unlocked; every other entry gets -1.
            if (i >= 99 && i <= 129) {
                hudFlags[i][0] = 1;
            } else {
                hudFlags[i][0] = -1;
            }
        }

        for (int i = 0; i < upgrades.length; i++) {
            if (i == 0 || i == 3 || i == 9) {
                upgrades[i][0] = 1;
            } else {
                upgrades[i][0] = 0;
            }
        }

        cursorPos[0] = 0;
        cursorPos[1] = 0;
        jumpFlag[0] = 0;

        // Only rows 0 and 1 start with flag 1 set, and all other flags start cleared.
        for (int i = 0; i < clearedFlags.length; i++) {
            for (int j = 0; j < clearedFlags[i].length; j++) {
                if (i == 0 || i == 1) {
                    if (j == 1) {
                        clearedFlags[i][j] = 1;
                    } else {
                        clearedFlags[i][j] = 0;
                    }
                } else {
                    clearedFlags[i][j] = 0;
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
                    if (phase == 0 && gameVars[73] == 1) {
                        icons = slotNames;
                        target = 3;
                    }
                    break;

                case 2:
                    items = noticeText;
                    target = 0;
                    break;

                case 11:
                    switch (shopTabs[currentSlot]) {
                        case 21:
                            mask = shopTabs;
                            target = 1;
                            break;

                        case 22:
                            if (cursors[currentSlot] == 0) {
                                items = ownedItems;
                                mask = shopTabs;
                                target = 2;
                            }
                            break;

                        case 23:
                            if (cursors[currentSlot] == 0) {
                                items = inventory;
                                mask = shopTabs;
                                target = 2;
                            }
                            break;

                        case 24:
                            items = rewardList;
                            mask = shopTabs;
                            target = 2;
                            break;

                        case 25:
                            items = recordList;
                            mask = shopTabs;
                            target = 2;
                            break;
                    }
                    break;

                case 12:
                    switch (gearTabs[currentSlot]) {
                        case 27:
                            if (cursors[currentSlot] == 0 && phase == 0) {
                                items = gearList;
                                mask = gearTabs;
                                target = 2;
                            }
                            break;

                        case 28:
                            if (cursors[currentSlot] == 0 && phase == 0) {
                                items = itemIds;
                                mask = gearTabs;
                                target = 2;
                            }
                            break;
                    }
                    break;

                case 29:
                    if (cursors[currentSlot] == 0 && phase == 0) {
                        items = questList;
                        target = 0;
                    }
                    break;

                case 30:
                    if (cursors[currentSlot] == 0) {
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
            if (getKeyState(-1) == 1 || getKeyState(50) == 1) {
                if (cellFlags[currentSlot][cursors[currentSlot]][0] > 0) {
                    cellFlags[currentSlot][cursors[currentSlot]][0]--;
                } else {
                    // Going up from row 0 wraps to the last row.
                    cellFlags[currentSlot][cursors[currentSlot]][0] = (byte) (items.length - 1);
                }
                host.onCursorMoved();
            }
            if (getKeyState(-2) == 1 || getKeyState(56) == 1) {
                if (cellFlags[currentSlot][cursors[currentSlot]][0] < items.length - 1) {
                    cellFlags[currentSlot][cursors[currentSlot]][0]++;
                } else {
                    cellFlags[currentSlot][cursors[currentSlot]][0] = 0;
                }
                host.onCursorMoved();
            }
            // Keeps the previous entry so a change of selection can be spotted.
            cellFlags[currentSlot][cursors[currentSlot]][2] = cellFlags[currentSlot][cursors[currentSlot]][1];
            cellFlags[currentSlot][cursors[currentSlot]][1] = items[cellFlags[currentSlot][cursors[currentSlot]][0]];
        }
    }

    /**
     * Moves between columns with wraparound and resets the party column cursor onto the active
     * team member.
     */
    public void moveColumn(byte[] mask, int keys) {
        if (mask != null) {
            if (getKeyState(-3) == 1 || getKeyState(52) == 1) {
                if (currentSlot > 0) {
                    currentSlot--;
                } else {
                    currentSlot = (byte) (mask.length - 1);
                }

                // currentSlot has already changed here, so the check applies to the column being
                // entered.
                if (flags[0] == 11 &&
                        cursors[currentSlot] == 0 && currentSlot == 1) {
                    cellFlags[currentSlot][cursors[currentSlot]][0] = (byte) indexIn(player.team, ownedItems);
                }
                host.onCursorMoved();
            }
            if (getKeyState(-4) == 1 || getKeyState(54) == 1) {
                if (currentSlot < mask.length - 1) {
                    currentSlot++;
                } else {
                    currentSlot = 0;
                }

                if (flags[0] == 11 &&
                        cursors[currentSlot] == 0 && currentSlot == 1) {
                    cellFlags[currentSlot][cursors[currentSlot]][0] = (byte) indexIn(player.team, ownedItems);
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
            if (getKeyState(-1) == 1 || getKeyState(50) == 1 || getKeyState(-3) == 1 || getKeyState(52) == 1) {
                if (cellFlags[currentSlot][cursors[currentSlot]][0] > 0) {
                    cellFlags[currentSlot][cursors[currentSlot]][0]--;
                } else {
                    cellFlags[currentSlot][cursors[currentSlot]][0] = (byte) (mask.length - 1);
                }
            }
            if (getKeyState(-2) == 1 || getKeyState(56) == 1 || getKeyState(-4) == 1 || getKeyState(54) == 1) {
                if (cellFlags[currentSlot][cursors[currentSlot]][0] < mask.length - 1) {
                    cellFlags[currentSlot][cursors[currentSlot]][0]++;
                } else {
                    cellFlags[currentSlot][cursors[currentSlot]][0] = 0;
                }
            }
            cellFlags[currentSlot][cursors[currentSlot]][2] = cellFlags[currentSlot][cursors[currentSlot]][1];
            cellFlags[currentSlot][cursors[currentSlot]][1] = mask[cellFlags[currentSlot][cursors[currentSlot]][0]];
        }
    }

    /**
     * Both buttons reset the turn counter and open the menu; only the second one also stops battle
     * audio track 1.
     */
    public void handleAction(int keys) {
        // button 1 pressed
        if (getKeyState(-6) == 1 || getKeyState(-5) == 1 || getKeyState(53) == 1) {
            setKeyState(keys, 0);
            audio.setMode(1);
            Battle.flush();
            counters2[0] = counters2[1];

            openMenu();
        }

        // button 2 pressed
        if (getKeyState(-7) == 1) {
            setKeyState(keys, 0);

            Battle.stop(1);
            Battle.flush();
            counters2[0] = counters2[1];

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
        loadRoleAssets(33);
        clearOverlay();

        setupSprite(specialSprite, 0, 0, gameVars[13], gameVars[14], 1, 33, 1, 1, -1, 0, 0);
        setupSprite(specialSprite, 1, 1, gameVars[13], gameVars[14], 1, 33, 1, 1, -1, 0, 0);
        setupSprite(specialSprite, 2, 0, gameVars[13], gameVars[14], 1, 39, 1, 1, -1, 0, 1);

        resetCellFlags();

        DataReader dr = new DataReader(saveStoreName);

        byte[] quests = new byte[]{-1};
        int read = dr.getNumRecords();
        // A count of 0 keeps the -1 marker, so the cursor stays on row 0.
        if (read == 0) {
            quests[0] = -1;
        } else {
            quests = dr.getRecord(1);
        }

        gameVars[34] = (short) quests[0];

        dr.close();
        dr = null;
        if (gameVars[34] > 0) {
            cellFlags[currentSlot][cursors[currentSlot]][0] = 1;
        }

        gameVars[73] = 0;
        setState(state, 4);
        setFlags(flags, 1);
        playMusic(8, -1);
    }

    /**
     * Confirm runs the main menu entry under the cursor; cancel or the alternate key closes the
     * menu.
     */
    public void handleMenu(int keys) {
        // button 1 pressed
        if (getKeyState(-6) == 1 || getKeyState(-5) == 1 || getKeyState(53) == 1) {
            // which entry was pressed?
            switch (noticeText[cellFlags[currentSlot][cursors[currentSlot]][0]]) {

                case 2:
                    stopMusic();

                    gameVars[66] = 0;

                    gameVars[67] = 3;
                    clearOverlay();

                    setupSprite(camera, 0, 0, gameVars[13], gameVars[14], 1, 27, 1, 1, -1, 0, 0);
                    setupSprite(camera, 1, 1, gameVars[13], gameVars[14], 1, 27, 1, 1, -1, 0, 0);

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
                    playMusic(layout[0][0], -1);
                    locked = false;
                    break;

                case 30:
                    playMusic(layout[0][0], -1);
                    locked = true;

                    setState(state, 7);

                    setFlags(flags, 13);

                    clearOverlay();

                    setupSprite(camera, 0, 0, gameVars[13], gameVars[14], 1, 27, 1, 1, -1, 0, 0);
                    setupSprite(camera, 1, 1, gameVars[13], gameVars[14], 1, 27, 1, 1, -1, 0, 0);
                    setupSprite(camera, 2, 2, gameVars[13], gameVars[14], 1, 27, 1, 1, -1, 0, 0);
                    setupSprite(camera, 3, 3, gameVars[13], gameVars[14], 1, 27, 1, 1, -1, 0, 0);

                    setupSprite(camera, 8, 6, gameVars[13], gameVars[14], 1, 27, 1, 1, -1, 0, 0);
                    setupSprite(camera, 9, 7, gameVars[13], gameVars[14], 1, 27, 1, 1, -1, 0, 0);
                    setupSprite(camera, 10, 8, gameVars[13], gameVars[14], 1, 27, 1, 1, -1, 0, 0);
                    setupSprite(camera, 11, 9, gameVars[13], gameVars[14], 1, 27, 1, 1, -1, 0, 0);

                    // Converts the camera position to map cells, 240 pixels wide and 320 high,
                    // plus the level's anchor offset.
                    gameVars[17] = (short) (camera2[0] / (3 * 80) + stageRooms[stage][3 * room + 1]);
                    gameVars[18] = (short) (camera2[1] / (4 * 80) + stageRooms[stage][3 * room + 2]);
                    break;

                case 31:
                    // Only starts when the used count has reached its limit.
                    if (stageData[0][3] >= stageData[0][2]) {
                        startStage(0);
                    }
                    break;

                case 33:
                    gameVars[46] = 1;
                    startStage(5);
                    break;
            }

            setKeyState(keys, 0);
        }

        // button 2 pressed
        if (getKeyState(-7) == 1 || getKeyState(-11) == 1) {
            setFlags(flags, 0);

            playMusic(layout[0][0], -1);
            locked = false;
            setKeyState(keys, 0);
        }
    }

    /**
     * Pans the map cursor inside per-stage bounds {maxY, minY, minX, maxX}; stage must be 0..9.
     */
    public void handleDpad(int keys) {
        byte[][] keybounds = {{5, 0, 0, 24}, {0, 0, 0, 3}, {2, 0, 0, 25}, {4, 0, 0, 25}, {8, 0, 0, 19}, {4, 0, 0, 24},
                {5, 0, 0, 22}, {9, 0, 0, 16}, {8, 0, 0, 21}, {29, 0, 0, 20}};

        // scroll the map according to keys, within the stage's bounds
        if (getKeyState(50) == 1 || getKeyState(-1) == 1) {
            if (gameVars[18] < keybounds[stage][0]) {
                gameVars[18]++;
            }
        } else if (getKeyState(56) == 1 || getKeyState(-2) == 1) {
            if (gameVars[18] > keybounds[stage][1]) {
                gameVars[18]--;
            }
        } else if (getKeyState(52) == 1 || getKeyState(-3) == 1) {
            if (gameVars[17] > keybounds[stage][2]) {
                gameVars[17]--;
            }
        } else if (getKeyState(54) == 1 || getKeyState(-4) == 1) {
            if (gameVars[17] < keybounds[stage][3]) {
                gameVars[17]++;
            }
        }

        // go back to level
        if (getKeyState(-7) == 1 || getKeyState(48) == 1 || getKeyState(-11) == 1) {
            setState(state, 7);
            setFlags(flags, 0);
            locked = false;
            setKeyState(keys, 0);
        }
    }

    /**
     * cursors per column acts as a step: 0 choose, 2 confirm, 3 result; phase 1 marks a
     * refused action.
     */
    public void handleSelect(int keys) {
        // button 1 pressed
        if (getKeyState(-6) == 1 || getKeyState(-5) == 1 || getKeyState(53) == 1) {
            setKeyState(keys, 0);
            switch (shopTabs[currentSlot]) {
                case 22:
                    switch (cursors[currentSlot]) {
                        case 0:
                            // Only party members with a positive cost entry can be picked; picking
                            // the active member shows the refusal step.
                            if (slotData[ownedItems[cellFlags[currentSlot][0][0]]][0] > 0) {
                                if (player.team != ownedItems[cellFlags[currentSlot][0][0]]) {
                                    selectPlayerSlot(ownedItems[cellFlags[currentSlot][0][0]]);

                                    cursors[currentSlot] = 3;
                                    phase = 0;
                                } else {
                                    cursors[currentSlot] = 3;
                                    phase = 1;
                                }
                            }
                            break;

                        case 3:
                            cursors[currentSlot] = 0;
                            phase = 0;
                            break;
                    }
                    break;

                case 23:
                    switch (cursors[currentSlot]) {
                        case 0:
                            // only items 3..8 that we own can be used
                            if (inventory[cellFlags[currentSlot][0][0]] < 3 ||
                                    inventory[cellFlags[currentSlot][0][0]] > 8 ||
                                    itemCounts[inventory[cellFlags[currentSlot][0][0]]] <= 0) {
                                break;
                            }

                            if (inventory[cellFlags[currentSlot][0][0]] >= 3 && inventory[cellFlags[currentSlot][0][0]] <= 5) {
                                // Healing items 3..5 are refused at full HP, and item 6 is refused
                                // at full MP.
                                if (player.health[0] < player.health[1]) {
                                    cursors[currentSlot] = 2;
                                } else {
                                    cursors[currentSlot] = 3;
                                    phase = 1;
                                }
                            } else if (inventory[cellFlags[currentSlot][0][0]] == 6) {
                                if (player.mana[0] < player.mana[1]) {
                                    cursors[currentSlot] = 2;
                                } else {
                                    cursors[currentSlot] = 3;
                                    phase = 1;
                                }
                            } else if (inventory[cellFlags[currentSlot][0][0]] == 7) {
                                cursors[currentSlot] = 2;
                            } else if (inventory[cellFlags[currentSlot][0][0]] == 8) {
                                // Item 8 cannot be used on stage 1.
                                if (stage == 1) {
                                    cursors[currentSlot] = 3;
                                    phase = 1;
                                } else {
                                    cursors[currentSlot] = 2;
                                }
                            }
                            break;

                        case 2:
                            // apply the selected item
                            useItem(inventory[cellFlags[currentSlot][0][0]]);
                            // Item 8 leaves the menu and raises a white flash with event 1.
                            if (inventory[cellFlags[currentSlot][0][0]] == 8) {
                                cursors[currentSlot] = 0;
                                phase = 0;
                                setState(state, 7);
                                setFlags(flags, 0);
                                locked = false;
                                paused = true;

                                offsets[1] = 16777215;
                                gameVars[70] = 256;
                                nextArea = 1;
                            } else {
                                cursors[currentSlot] = 3;
                                phase = 0;
                            }
                            break;

                        case 3:
                            cursors[currentSlot] = 0;
                            phase = 0;
                            break;
                    }
                    break;
            }
        }

        // button 2 pressed
        if (getKeyState(-7) == 1 || getKeyState(-11) == 1) {
            setKeyState(-7, 0);
            setKeyState(-11, 0);

            // Cancel steps back one level; from step 3 it does nothing.
            switch (cursors[currentSlot]) {
                case 0:
                    setState(state, 7);

                    setFlags(flags, 0);
                    playMusic(layout[0][0], -1);

                    locked = false;
                    break;

                case 1:
                    cursors[currentSlot] = 0;
                    break;

                case 2:
                    if (shopTabs[currentSlot] == 22) {
                        cursors[currentSlot] = 1;
                    }

                    if (shopTabs[currentSlot] == 23) {
                        cursors[currentSlot] = 0;
                    }
                    break;
            }
        }
    }
}
