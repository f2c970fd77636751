import game.ActorConfig;
import game.Unit;
import game.Updatable;

import javax.microedition.lcdui.Image;

/**
 * Per-frame state machine driven by state[0]; each state advances a frame counter in counters2 and
 * moves to the next state once the counter reaches its limit.
 */
public class BattleScreen extends BaseScreen implements Updatable {
    public ShopCanvas host;
    public Image[] cachedImages = new Image[10];
    public int elapsed = 0;
    public int[] offsets = {0, 0};
    public boolean locked = false;
    public byte phase = 0;
    public int[] counters2 = new int[5];
    public ActorConfig player;
    game.Creature[] enemies2;
    Unit camera;
    Unit[] items;
    Unit target;
    Unit[] effects;
    Unit bowSprite;
    game.Actor[] bullets;
    game.Actor[] decor;
    public int[][] grid;
    public int[] camera2;
    protected static int[] startPos = new int[2];
    protected static int[] cameraBounds = new int[4];
    boolean dirty;
    public game.Battle audio;
    int[] state;
    public byte[] flags;
    int[] buffer;
    boolean dirty2;
    public long elapsedTime;
    public boolean finished;

    /**
     * Called once per frame. Heavy loading is spread across counter values so no single frame does
     * all the work; reordering those cases changes what is loaded before it is used.
     */
    public void refresh() {
        drawSprites();
        // state[0] selects the state: 0 and 25 are timed waits, 1 and 2 load, 4 scrolls text, 7
        // is play, 22 changes room, 26 changes area.
        switch (state[0]) {
            case 0:
                counters2[0]++;
                // State 0 lasts 15 frames, clears the effect images, then goes to state 25.
                counters2[1] = 15;
                if (counters2[0] >= counters2[1]) {
                    counters2[0] = 0;
                    for (int i = 0; i < cachedImages.length; i++) {
                        cachedImages[i] = null;
                    }
                    setState(state, 25);
                }
                break;
            case 1:
                // loading is spread over several frames
                counters2[2]++;
                counters2[3] = 12;
                switch (counters2[2]) {
                    case 2:
                        loadRoleImages(27);
                        loadRoleAssets(27);
                        break;
                    case 4:
                        loadRoleImages(33);
                        loadRoleAssets(33);
                        loadRoleImages(39);
                        loadRoleAssets(39);
                        break;
                    case 6:
                        loadRoleImages(26);
                        loadRoleAssets(26);
                        loadRoleImages(35);
                        break;
                    case 8:
                        for (int i = 0; i < 10; i++) {
                            gameVars[90 + i] = 0;
                        }
                        break;
                    // This case runs only when the counter hits exactly 10, so the battle plays
                    // once per pass through this state.
                    case 10:
                        {
                            loadState();
                            game.Battle battle = this.audio;
                            game.Battle battle1 = this.audio;
                            battle.setMode(1);
                            break;
                        }
                    default:
                        break;
                }
                // On leaving, counters2[3] is preset to 50. titleValues[10] steps to the next tip and
                // wraps to 0 at tipCount(); with 6 tips it goes 4, 5, 0.
                if (counters2[2] >= counters2[3]) {
                    counters2[2] = 0;
                    counters2[3] = 50;
                    titleValues[10]++;
                    titleValues[10] = titleValues[10] >= tipCount() ? 0 : titleValues[10];
                    setState(state, 21);
                }
                break;
            case 2:
                // Main load runs for 41 frames, counts 1 to 40; the exit test below uses > rather
                // than >=.
                counters2[3] = 40;
                counters2[2]++;
                switch (counters2[2]) {
                    case 2:
                        // Group 33 is released here, after state 1 loaded and prepared it.
                        releaseImages(33);
                        releaseData(33);
                        loadRoleImages(0);
                        break;
                    case 16:
                        loadRoleImages(28);
                        loadRoleImages(29);
                        loadRoleImages(30);
                        loadRoleImages(31);
                        loadRoleImages(32);
                        loadRoleImages(36);
                        loadRoleImages(37);
                        loadRoleAssets(37);
                        loadRoleImages(38);
                        loadRoleAssets(38);
                        loadRoleImages(40);
                        loadRoleAssets(40);
                        break;
                    // Images loaded at count 16 are prepared two frames later, at count 18.
                    case 18:
                        loadRoleAssets(0);
                        loadRoleAssets(28);
                        loadRoleAssets(29);
                        loadRoleAssets(30);
                        loadRoleAssets(31);
                        loadRoleAssets(32);
                        break;
                    case 20:
                        {
                            // This resets all game state before reading the save. Rooms are stored
                            // as triples (map id, x offset, y offset), so each area's visited
                            // array is length/3.
                            loadedArea = stage;
                            stageMarks = new byte[stageRooms.length][];
                            for (int i = 0; i < stageRooms.length; i++) {
                                stageMarks[i] = new byte[stageRooms[i].length / 3];
                            }
                            gameVars = new short[gameVars.length];
                            eventQueue = new int[0];
                            // a negative first byte means there is no saved game
                            game.DataReader record = new game.DataReader(saveStoreName);
                            // An empty record store leaves the marker at -1, so a new game starts.
                            // loadGame may also set gameVars[34] negative, and then a new game
                            // starts as well.
                            byte[] bs = {-1};
                            if (record.getNumRecords() == 0) {
                                bs[0] = -1;
                            } else {
                                bs = record.getRecord(1);
                            }
                            gameVars[34] = (short) bs[0];
                            record.close();
                            Object o = null;
                            if (gameVars[34] < 0) {
                                initNewGame();
                            } else {
                                loadGame();
                                if (gameVars[34] < 0) {
                                    initNewGame();
                                }
                            }
                            // buildCombinedData runs for both new and loaded games.
                            buildCombinedData();
                            break;
                        }
                    // Areas 0, 4, 7 and 1 are loaded along with the current area. If area is one
                    // of those, it is simply loaded again.
                    case 22:
                        loadSceneImage(0);
                        loadSceneImage(4);
                        loadSceneImage(7);
                        loadSceneImage(1);
                        loadSceneImage(stage);
                        break;
                    case 28:
                        {
                            loadRoomNpcs();
                            loadEnemies();
                            gameVars[35] = 0;
                            gameVars[86] = 0;
                            // Only a loaded game places units of type 29 and sets gameVars[86] to 1.
                            if (gameVars[34] >= 0) {
                                gameVars[35] = 0;
                                gameVars[86] = 1;
                                if (items != null) {
                                    for (int i = 0; i < items.length; i++) {
                                        if (items[i].frameSet == 29) {
                                            setAnimation(items[i], 0, 0);
                                        }
                                    }
                                }
                            }
                            // Row layout is room*3: the map id sits at +0. The previous map module
                            // is dropped before the new one is read, so only one module is held at
                            // a time.
                            mapId = stageRooms[stage][room * 3];
                            tileSetIndex = mapIndex(stage, mapId);
                            mapModules[scrollMode] = (short[][]) null;
                            scrollMode = moduleOf(tileSetIndex);
                            mapModules[scrollMode] = game.GameUtils.readShortTable(loadBytes(new StringBuffer().append("/data/data/mapmodule_").append(scrollMode)
                                    .append(".mid").toString()));
                            stageMarks[stage][room] = 1;
                            // percentage of rooms visited in this area
                            int visitedCount = 0;
                            for (int i = 0; i < stageMarks[stage].length; i++) {
                                if (stageMarks[stage][i] == 1) {
                                    visitedCount++;
                                }
                            }
                            // stageMarks[stage].length must be nonzero or this divides by zero.
                            // Example: 3 of 8 rooms visited gives 37, because the division is
                            // integer. Visited flags are only ever set to 1, so repeat visits do
                            // not raise the count.
                            areaProgress[stage] = (byte) (visitedCount * 100 / stageMarks[stage].length);
                            // totalProgress() is compared against 900 and 500. Both thresholds are
                            // checked, so crossing 900 also unlocks 113.
                            if (totalProgress() >= 900) {
                                queueEvent(122);
                            }
                            if (totalProgress() >= 500) {
                                queueEvent(113);
                            }
                            loadMap(mapId);
                            bowSprite = new game.Actor();
                            bowSprite.matrix = new int[10][12];
                            loadArrowSprites();
                            setBounds(0, mapWidth, mapHeight, 0);
                            loadedArea = stage;
                            gameVars[87] = 0;
                            gameVars[88] = 0;
                            break;
                        }
                    case 32:
                        // If no event exists for this room, gameVars[22] is negative and every event
                        // lookup below is skipped.
                        gameVars[22] = (short) indexIn((byte) room, roomEvents[0][stage]);
                        if (gameVars[22] >= 0 && stageEvents[stage][gameVars[22]][5] == 1) {
                            gameVars[54] = 0;
                        }
                        // Image groups 1 to 19 are released before creatures respawn and load
                        // their own groups.
                        for (int i = 1; i <= 19; i++) {
                            releaseImages(i);
                        }
                        camera2 = computeCameraFor(player);
                        loadMonsters();
                        setupEffects();
                        stopMusic();
                        break;
                    case 36:
                        bullets = spawnUnits(room, actorTable[stage]);
                        gameVars[24] = 0;
                        decor = buildSprites(room, itemTable[stage]);
                        staminaDelay[0] = 0;
                        break;
                    default:
                        break;
                }
                // The state ends on the frame after count 40, so case 36 always runs before it.
                if (counters2[2] > counters2[3]) {
                    counters2[2] = 0;
                    titleValues[10]++;
                    titleValues[10] = titleValues[10] >= tipCount() ? 0 : titleValues[10];
                    // gameVars[34] < 0 means this is a new game. The break leaves the outer switch, so
                    // playStageMusic is skipped.
                    if (gameVars[34] < 0) {
                        // new game: show the scrolling story text first
                        setState(state, 4);
                        setFlags(flags, 18);
                        playMusic(8, -1);
                        gameVars[65] = 220;
                        // Story layout: 220 px text width divided by char width gives chars per
                        // line, and total chars divided by that gives the line count. For example,
                        // 500 chars at 11 chars per line gives 45 lines. Text starts at y=295 with
                        // 25 px per line.
                        gameVars[41] = (short) ((texts[2][0][0][0].length() + 1) / (gameVars[65] / game.GameUtils.charWidth(Updatable.fonts[0])));
                        gameVars[42] = 295;
                        gameVars[43] = 25;
                        break;
                    }
                    setState(state, 7);
                    setFlags(flags, 0);
                    locked = false;
                    playStageMusic();
                }
                break;
            case 4:
                switch (flags[0]) {
                    case 11:
                        updatePlayerStats();
                        break;
                    case 18:
                        gameVars[42]--;
                        // Scrolling ends when the last line's bottom (start y plus lines times 25)
                        // reaches y=80. Modes 18 and 21 restart their text; mode 27 moves 2 px a
                        // frame and then enters play.
                        if (gameVars[42] + gameVars[41] * gameVars[43] <= 80) {
                            gameVars[65] = 220;
                            gameVars[41] = (short) ((texts[2][0][0][0].length() + 1) / (gameVars[65] / game.GameUtils.charWidth(Updatable.fonts[0])));
                            gameVars[42] = 295;
                            gameVars[43] = 25;
                        }
                        break;
                    case 21:
                        gameVars[42]--;
                        if (gameVars[42] + gameVars[41] * gameVars[43] <= 80) {
                            gameVars[65] = 220;
                            gameVars[41] = (short) ((texts[2][0][1][0].length() + 1) / (gameVars[65] / game.GameUtils.charWidth(Updatable.fonts[0])));
                            gameVars[42] = 295;
                            gameVars[43] = 25;
                        }
                        break;
                    case 27:
                        gameVars[42] -= 2;
                        if (gameVars[42] + gameVars[41] * gameVars[43] <= 80) {
                            clearKeys();
                            locked = false;
                            setState(state, 7);
                            setFlags(flags, 0);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 7:
                // locked freezes gameplay while a mode overlay runs, but updateMode keeps
                // ticking.
                if (!locked) {
                    animateSprites();
                    updatePlaying();
                }
                updateMode();
                if (flags[0] == 0 && !paused) {
                    processQueue();
                }
                break;
            case 22:
                // room change
                counters2[3] = 10;
                counters2[2]++;
                switch (counters2[2]) {
                    case 1:
                        for (int i = 1; i <= 19; i++) {
                            releaseImages(i);
                            releaseData(i);
                        }
                        enemies2 = null;
                        releaseSprites();
                        clearKeys();
                        break;
                    case 5:
                        {
                            // The world cell is the camera position divided by screen size
                            // (240x320) plus the room's offset. It is computed from the old room
                            // before room is switched.
                            gameVars[17] = (short) (camera2[0] / 240 + stageRooms[stage][room * 3 + 1]);
                            gameVars[18] = (short) (camera2[1] / 320 + stageRooms[stage][room * 3 + 2]);
                            room = this.nextRoom;
                            mapId = stageRooms[stage][room * 3];
                            tileSetIndex = mapIndex(stage, mapId);
                            mapModules[scrollMode] = (short[][]) null;
                            scrollMode = moduleOf(tileSetIndex);
                            mapModules[scrollMode] = game.GameUtils.readShortTable(loadBytes(new StringBuffer().append("/data/data/mapmodule_").append(scrollMode)
                                    .append(".mid").toString()));
                            stageMarks[stage][room] = 1;
                            int visitedCount = 0;
                            for (int i = 0; i < stageMarks[stage].length; i++) {
                                if (stageMarks[stage][i] == 1) {
                                    visitedCount++;
                                }
                            }
                            areaProgress[stage] = (byte) (visitedCount * 100 / stageMarks[stage].length);
                            if (totalProgress() >= 900) {
                                queueEvent(122);
                            }
                            if (totalProgress() >= 500) {
                                queueEvent(113);
                            }
                            loadMap(mapId);
                            // gameVars[87] is set to 3 on a room change within the same area and to 0
                            // on a new area.
                            if (loadedArea != stage) {
                                loadedArea = stage;
                                gameVars[87] = 0;
                                gameVars[88] = 0;
                            } else {
                                gameVars[87] = 3;
                                gameVars[88] = 0;
                            }
                            // Player buffers are rebuilt for the new room. skillFrames sizes come
                            // from the skill table column 6 for each party slot's skill id.
                            player.matrix = new int[46][12];
                            if (game.Actor.animations[player.state].length > 0) {
                                player.frameData = new int[10][][];
                                for (int i = 0; i < player.frameData.length; i++) {
                                    player.frameData[i] = new int[game.Actor.animations[player.state][weaponTable[i][7]][6]][15];
                                }
                            }
                            player.frameCounters = new byte[10];
                            bowSprite = new game.Actor();
                            bowSprite.matrix = new int[10][12];
                            loadArrowSprites();
                            clearKeys();
                            setBounds(0, mapWidth, mapHeight, 0);
                            // The player is placed at startPos, which must already hold the entry
                            // point.
                            game.Actor.setPosition(player, startPos[0], startPos[1]);
                            break;
                        }
                    case 6:
                        camera2 = computeCameraFor(player);
                        updateCamera();
                        gameVars[22] = (short) indexIn((byte) room, roomEvents[0][stage]);
                        // Creatures spawn when there is no event or the event is not done (column
                        // 6 == 0). enemies2[0] must exist after loadMonsters for the column 1 ==
                        // 15 check.
                        if (gameVars[22] < 0 || gameVars[22] >= 0 && stageEvents[stage][gameVars[22]][6] == 0) {
                            loadMonsters();
                            if (gameVars[22] >= 0 && stageEvents[stage][gameVars[22]][1] == 15 && stageEvents[stage][gameVars[22]][0] == 0) {
                                game.Creature.setPhase(enemies2[0], (byte) 13);
                            }
                        }
                        if (gameVars[22] >= 0 && stageEvents[stage][gameVars[22]][6] == 0) {
                            gameVars[71] = 1;
                            gameVars[45] = 0;
                        }
                        loadRoomNpcs();
                        loadEnemies();
                        setupEffects();
                        gameVars[35] = 0;
                        gameVars[1] = 0;
                        gameVars[55] = 0;
                        gameVars[21] = 0;
                        gameVars[19] = 0;
                        gameVars[20] = 0;
                        gameVars[24] = 0;
                        gameVars[61] = 0;
                        gameVars[76] = 0;
                        gameVars[49] = 0;
                        gameVars[62] = 5;
                        elapsed = 0;
                        bullets = null;
                        // Actors must be respawned after loadEnemies above, or the new room has
                        // none.
                        bullets = spawnUnits(room, actorTable[stage]);
                        decor = buildSprites(room, itemTable[stage]);
                        break;
                    case 7:
                        releaseSprites();
                        break;
                    default:
                        break;
                }
                if (counters2[2] >= counters2[3]) {
                    counters2[2] = 0;
                    // World cell is recomputed for the new room once the change finishes.
                    gameVars[17] = (short) (camera2[0] / 240 + stageRooms[stage][room * 3 + 1]);
                    gameVars[18] = (short) (camera2[1] / 320 + stageRooms[stage][room * 3 + 2]);
                    locked = false;
                    setState(state, 7);
                }
                break;
            case 25:
                counters2[0]++;
                counters2[1] = 12;
                if (counters2[0] >= counters2[1]) {
                    counters2[0] = 0;
                    for (int i = 0; i < cachedImages.length; i++) {
                        cachedImages[i] = null;
                    }
                    counters2[2] = 0;
                    counters2[3] = 50;
                    loadRoleImages(34);
                    // Picks a random starting tip index from 0 to 5 before loading begins.
                    titleValues[10] = (short) randomInt(6);
                    // Sets state[0] directly instead of calling setState.
                    state[0] = 1;
                }
                break;
            case 26:
                // area change
                counters2[3] = 2;
                counters2[2]++;
                switch (counters2[2]) {
                    case 1:
                        {
                            for (int i = 1; i <= 19; i++) {
                                releaseImages(i);
                                releaseData(i);
                            }
                            enemies2 = null;
                            releaseSprites();
                            mapId = stageRooms[stage][room * 3];
                            tileSetIndex = mapIndex(stage, mapId);
                            mapModules[scrollMode] = (short[][]) null;
                            scrollMode = moduleOf(tileSetIndex);
                            mapModules[scrollMode] = game.GameUtils.readShortTable(loadBytes(new StringBuffer().append("/data/data/mapmodule_").append(scrollMode)
                                    .append(".mid").toString()));
                            stageMarks[stage][room] = 1;
                            int visitedCount = 0;
                            for (int i = 0; i < stageMarks[stage].length; i++) {
                                if (stageMarks[stage][i] == 1) {
                                    visitedCount++;
                                }
                            }
                            areaProgress[stage] = (byte) (visitedCount * 100 / stageMarks[stage].length);
                            if (totalProgress() >= 900) {
                                queueEvent(122);
                            }
                            if (totalProgress() >= 500) {
                                queueEvent(113);
                            }
                            loadMap(mapId);
                            // Area data is swapped only when the area really changed. playStageMusic
                            // runs after loadedArea is updated.
                            if (loadedArea != stage) {
                                unloadAreaData(loadedArea);
                                loadSceneImage(stage);
                                loadedArea = stage;
                                gameVars[87] = 0;
                                gameVars[88] = 0;
                                playStageMusic();
                            } else {
                                gameVars[87] = 3;
                                gameVars[88] = 0;
                            }
                            player.matrix = new int[46][12];
                            if (game.Actor.animations[player.state].length > 0) {
                                player.frameData = new int[10][][];
                                for (int i = 0; i < player.frameData.length; i++) {
                                    player.frameData[i] = new int[game.Actor.animations[player.state][weaponTable[i][7]][6]][15];
                                }
                            }
                            player.frameCounters = new byte[10];
                            bowSprite = new game.Actor();
                            bowSprite.matrix = new int[10][12];
                            setBounds(0, mapWidth, mapHeight, 0);
                            // Entry tile is (2,3) in area 1 and (6,5) elsewhere.
                            if (stage == 1) {
                                game.Actor.setPosition(player, tileWidth * 2, tileHeight * 3);
                            } else {
                                game.Actor.setPosition(player, tileWidth * 6, tileHeight * 5);
                            }
                            player.dir = 1;
                            camera2 = computeCameraFor(player);
                            updateCamera();
                            loadArrowSprites();
                            loadRoomNpcs();
                            loadEnemies();
                            setupEffects();
                            if (actorTable[stage].length > 0) {
                                for (int i = 0; i < actorTable[stage].length; i++) {
                                    for (int k = 1; k < actorTable[stage][i].length; k++) {
                                        // Column 3 is cleared for every actor entry except the
                                        // first, unless column 2 is between 14 and 30.
                                        if (actorTable[stage][i][k][2] < 14 || actorTable[stage][i][k][2] > 30) {
                                            actorTable[stage][i][k][3] = 0;
                                        }
                                    }
                                }
                            }
                            bullets = null;
                            bullets = spawnUnits(room, actorTable[stage]);
                            decor = buildSprites(room, itemTable[stage]);
                            gameVars[35] = 0;
                            gameVars[86] = 0;
                            gameVars[1] = 0;
                            gameVars[55] = 0;
                            gameVars[21] = 0;
                            gameVars[19] = 0;
                            gameVars[20] = 0;
                            gameVars[24] = 0;
                            gameVars[49] = 0;
                            break;
                        }
                    default:
                        break;
                }
                if (counters2[2] >= counters2[3]) {
                    counters2[2] = 0;
                    locked = false;
                    setState(state, 7);
                    setFlags(flags, 0);
                    clearOverlay();
                    // The area change finishes by showing the banner effect at gameVars[13],gameVars[14].
                    setupSprite(bowSprite, 9, 0, gameVars[13], gameVars[14], 1, 39, 1, 1, -1, 0, 1);
                }
                break;
            default:
                break;
        }
        // gameVars[68] counts down only while gameVars[47] is 1.
        if (gameVars[47] == 1 && gameVars[68] > 0) {
            gameVars[68]--;
        }
        // The host is notified every frame with the counters, whatever the state.
        host.onTick(counters2);
    }

    private void updatePlaying() {
        // screen shake
        if (gameVars[21] >= 0) {
            if (gameVars[21] == 0) {
                gameVars[19] = 0;
                gameVars[20] = 0;
            } else {
                gameVars[20] = (short) (gameVars[21] % 2 == 1 ? -4 : 4);
                gameVars[21]--;
            }
        }
        updateAnimation((Unit) player);
        updateUnits(bullets);
        updateUnits(decor);
        triggerEvents(decor, itemTable[stage]);
        collectItems(bullets, actorTable[stage]);
        updateScroll(player, 0, 0, 3, 3);
        updatePlayerState();
        updateVertical(player);
        runScript(player, null);
        updateHorizontal(player);
        // The camera follows the player with the shake offset added; the offset is consumed here.
        updateHitboxes(player, camera2[0] + gameVars[19], camera2[1] + gameVars[20]);
        spawnUnitEffects(player);
        checkHits(player);
        if (!player.toggles[0]) {
            updatePlayerStats();
        }
        updateEnemies();
        checkEnemies();
        checkTriggers();
        moveFloaters();
        // Enemies respawn when there is no event, or when the event creature is missing or
        // inactive. For event rooms, respawn waits gameVars[62] frames; room changes set that to 5.
        if (gameVars[22] < 0 || gameVars[22] >= 0 && (enemies2 == null || enemies2 != null && !enemies2[0].active)) {
            if (gameVars[22] >= 0) {
                if (gameVars[62] <= 0) {
                    checkTileCollision(room);
                } else {
                    gameVars[62]--;
                }
            } else {
                checkTileCollision(room);
            }
        }
        updateDeath();
        // stateBits is masked to its low 2 bits unless action is 15.
        if (!player.toggles[9]) {
            if (player.link[0] != 15) {
                player.moveBits &= 3;
            }
            player.toggles[16] = false;
        }
    }

    private void updateMode() {
        switch (flags[0]) {
            case 14:
                // The bonus transition runs for 30 frames once, and bonus=1 prevents it from
                // repeating.
                if (phase == 0) {
                    counters2[2]++;
                    counters2[3] = 30;
                    switch (counters2[2]) {
                        case 2:
                            saveGame();
                            break;
                        default:
                            break;
                    }
                    if (counters2[2] >= counters2[3]) {
                        counters2[2] = 0;
                        phase = 1;
                        titleValues[10]++;
                        titleValues[10] = titleValues[10] >= tipCount() ? 0 : titleValues[10];
                    }
                }
                break;
            case 22:
                gameVars[64]--;
                if (gameVars[64] <= 0) {
                    shieldTimers[0] = 0;
                    // Area 9's story text is shown only once; titleValues[18] records that it was
                    // seen.
                    if (stage == 9 && titleValues[18] == 0) {
                        titleValues[18] = 1;
                        setState(state, 4);
                        setFlags(flags, 21);
                        gameVars[65] = 220;
                        gameVars[41] = (short) ((texts[2][0][1][0].length() + 1) / (gameVars[65] / game.GameUtils.charWidth(Updatable.fonts[0])));
                        gameVars[42] = 295;
                        gameVars[43] = 25;
                        playMusic(8, -1);
                        break;
                    }
                    locked = false;
                    setState(state, 7);
                    setFlags(flags, 0);
                }
                break;
            default:
                break;
        }
    }

    private void updateDeath() {
        // death sequence: pause, flash, fade out, then the game over mode
        if (player.toggles[0]) {
            player.toggles[0] = false;
            gameVars[58] = 1;
            gameVars[59] = 3;
            frameDelay = 300;
            clearKeys();
        }
        if (gameVars[58] != 0) {
            if (gameVars[58] == 1) {
                if (gameVars[59] <= 0) {
                    gameVars[58] = 2;
                    gameVars[59] = 4;
                } else {
                    gameVars[59]--;
                }
            } else if (gameVars[58] == 2) {
                if (gameVars[59] <= 0) {
                    gameVars[58] = 3;
                    frameDelay = 80;
                    gameVars[59] = 5;
                    playMusic(9, 1);
                } else {
                    gameVars[59]--;
                }
                if (gameVars[59] > 0) {
                    // Fade alpha is 256 - remaining*64: remaining 3 gives 64, 2 gives 128, 1 gives
                    // 192, and 0 sets 255.
                    offsets[0] = (short) (256 - gameVars[59] * 64);
                } else {
                    offsets[0] = 255;
                }
                offsets[1] = 0;
                gameVars[72] = 1;
            } else if (gameVars[58] == 3) {
                if (gameVars[59] <= 0) {
                    clearKeys();
                    gameVars[58] = 0;
                    gameVars[72] = 0;
                    gameVars[61] = 0;
                    gameVars[76] = 0;
                    frameDelay = 80;
                    setState(state, 7);
                    setFlags(flags, 19);
                    locked = true;
                    // Script 3 runs when counter 3 has reached counter 2.
                    if (stageData[0][3] >= stageData[0][2]) {
                        startStage(3);
                    }
                } else {
                    gameVars[59]--;
                }
                offsets[0] = 255;
                offsets[1] = 0;
                gameVars[72] = 1;
            }
        }
        // The player is held still during the whole death sequence.
        if (gameVars[58] > 0) {
            player.extras[0] = 5;
            player.speed = 0;
        }
    }

    private void updatePlayerStats() {
        checkLevelUp();
        for (int i = 0; i < bonuses.length; i++) {
            bonuses[i] = 0;
        }
        // sum the bonuses of the equipped items
        for (int i = 0; i < 3; i++) {
            if (slotData[player.team][3 + i * 2] > 0) {
                bonuses[slotData[player.team][3 + i * 2 + 1] / 3] += itemStats[slotData[player.team][3 + i * 2 + 1]][1];
            }
        }
        if (gameVars[6] > 0) {
            gameVars[6]--;
        }
        // Mana regenerates by 1 every regenTimer[1] frames, capped at max.
        if (--regenTimer[0] <= 0) {
            regenTimer[0] = regenTimer[1];
            player.mana[0]++;
            if (player.mana[0] >= player.mana[1]) {
                player.mana[0] = player.mana[1];
            }
        }
        // Below 30% hp, bonus 2 also applies. Example: base 20, table 50, scale 100, bonus0 10,
        // bonus2 20 gives (a0+110)*120/100.
        if (player.health[0] < player.health[1] * 30 / 100) {
            player.attack[1] = (player.attack[0] + slotStats[player.team] * levelScale[player.slotLevel] * (100 + bonuses[0]) / 10000) * (100 + bonuses[2]) / 100;
        } else {
            player.attack[1] = player.attack[0] + slotStats[player.team] * levelScale[player.slotLevel] * (100 + bonuses[0]) / 10000;
        }
        if (player.attack[1] >= 500) {
            queueEvent(105);
        }
        player.defense[1] = player.defense[0];
        if (player.defense[1] >= 300) {
            queueEvent(108);
        }
        if (player.mana[1] >= 500) {
            queueEvent(109);
        }
        if (player.health[1] >= 1000) {
            queueEvent(110);
        }
        if (player.level[0] >= 45) {
            queueEvent(127);
        }
        if (player.level[0] >= 30) {
            queueEvent(112);
        }
        if (player.level[0] >= 10) {
            queueEvent(104);
        }
        if (player.level[0] >= 7) {
            queueEvent(103);
        }
        if (player.level[0] >= 5) {
            queueEvent(102);
        }
        if (player.startPos[0] >= 10000) {
            queueEvent(111);
        }
        if (staminaDelay[0] > 0) {
            staminaDelay[0]--;
        } else if (player.stamina[0] < player.stamina[1]) {
            player.stamina[0]++;
        }
        // The heal hint shows at or below 25% hp and mana at or below 20%. gameVars[61] and gameVars[76]
        // prevent repeats and are reset on room change and death.
        if (player.health[0] <= player.health[1] / 4) {
            gameVars[69] = (short) findHealItem();
            if (gameVars[61] == 0 && gameVars[69] >= 0) {
                setupSprite(bowSprite, 6, 23 + (gameVars[69] - 3), 0, 0, 1, 28, 1, 1, -1, 1, 1);
                gameVars[61] = 1;
            }
        }
        if (player.mana[0] <= player.mana[1] / 5) {
            gameVars[75] = (short) findManaItem();
            if (gameVars[76] == 0 && gameVars[75] >= 0) {
                setupSprite(bowSprite, 8, 26, 0, 0, 1, 28, 1, 1, -1, 1, 1);
                gameVars[76] = 1;
            }
        }
        // A pending gameVars[71] from a room event opens mode 25 once no other mode is active.
        if (flags[0] == 0 && gameVars[71] == 1) {
            gameVars[71] = 0;
            clearOverlay();
            setupSprite(camera, 7, 4, gameVars[13], gameVars[14], 1, 27, 1, 1, -1, 0, 0);
            resetCellFlags();
            locked = true;
            setFlags(flags, 25);
        }
        // fade to white before switching to the next area
        if (gameVars[70] > 0) {
            gameVars[70] -= 15;
            if (gameVars[70] <= 0) {
                gameVars[72] = 0;
                stage = nextArea;
                room = 0;
                player.alive = true;
                gameVars[70] = 0;
                if (stageEvents[stage].length > 0) {
                    for (int i = 0; i < stageEvents[stage].length; i++) {
                        stageEvents[stage][i][6] = 0;
                    }
                }
                setState(state, 26);
            } else {
                offsets[1] = 16777215;
                offsets[0] = 256 - gameVars[70];
                gameVars[72] = 1;
            }
        }
        if (completionRate() >= 80) {
            queueEvent(129);
        }
        if (gameVars[55] > 0) {
            gameVars[55]--;
        }
    }
}
