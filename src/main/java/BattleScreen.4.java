import game.ActorConfig;
import game.Unit;
import game.Updatable;

import javax.microedition.lcdui.Image;

/**
 * Per-frame state machine driven by camera[0]; each state advances a frame counter in currentX and
 * moves to the next state once the counter reaches its limit.
 */
public class BattleScreen extends BaseScreen implements Updatable {
    public GameHost host;
    public Image[] eff_image = new Image[10];
    public int amount = 0;
    public int[] tmpIDList = {0, 0};
    public boolean levelUp = false;
    public byte bonus = 0;
    public int[] currentX = new int[5];
    public ActorConfig avatars;
    game.Creature[] skills;
    Unit addPoints;
    Unit[] shopIdent;
    Unit extraUnit;
    Unit[] shopIdents;
    Unit bufIdent;
    game.Actor[] shopSlot;
    game.Actor[] triggerIDs;
    short[][] bufSlot;
    public int[][] bufIdents;
    public int[] cameraX;
    protected static int[] cameraY = new int[2];
    protected static int[] equipSlot = new int[4];
    boolean isDying;
    public game.Battle bufState;
    int[] camera;
    public byte[] bufSkill;
    int[] triggerID;
    boolean needsClearImg;
    public long totalTicks;
    public boolean recovered;
    public int[] bufY;

    /**
     * Called once per frame. Heavy loading is spread across counter values so no single frame does
     * all the work; reordering those cases changes what is loaded before it is used.
     */
    public void update() {
        beginFrame();
        // camera[0] selects the state: 0 and 25 are timed waits, 1 and 2 load, 4 scrolls text, 7
        // is play, 22 changes room, 26 changes area.
        switch (camera[0]) {
            case 0:
                currentX[0]++;
                // State 0 lasts 15 frames, clears the effect images, then goes to state 25.
                currentX[1] = 15;
                if (currentX[0] >= currentX[1]) {
                    currentX[0] = 0;
                    for (int i = 0; i < eff_image.length; i++) {
                        eff_image[i] = null;
                    }
                    setState(camera, 25);
                }
                break;
            case 1:
                // loading is spread over several frames
                currentX[2]++;
                currentX[3] = 12;
                switch (currentX[2]) {
                    case 2:
                        loadImages(27);
                        prepareImages(27);
                        break;
                    case 4:
                        loadImages(33);
                        prepareImages(33);
                        loadImages(39);
                        prepareImages(39);
                        break;
                    case 6:
                        loadImages(26);
                        prepareImages(26);
                        loadImages(35);
                        break;
                    case 8:
                        for (int i = 0; i < 10; i++) {
                            vars[90 + i] = 0;
                        }
                        break;
                    // This case runs only when the counter hits exactly 10, so the battle plays
                    // once per pass through this state.
                    case 10:
                        {
                            resetScreen();
                            game.Battle battle = this.bufState;
                            game.Battle battle1 = this.bufState;
                            battle.play(1);
                            break;
                        }
                    default:
                        break;
                }
                // On leaving, currentX[3] is preset to 50. savedVars[10] steps to the next tip and
                // wraps to 0 at tipCount(); with 6 tips it goes 4, 5, 0.
                if (currentX[2] >= currentX[3]) {
                    currentX[2] = 0;
                    currentX[3] = 50;
                    savedVars[10]++;
                    savedVars[10] = savedVars[10] >= tipCount() ? 0 : savedVars[10];
                    setState(camera, 21);
                }
                break;
            case 2:
                // Main load runs for 41 frames, counts 1 to 40; the exit test below uses > rather
                // than >=.
                currentX[3] = 40;
                currentX[2]++;
                switch (currentX[2]) {
                    case 2:
                        // Group 33 is released here, after state 1 loaded and prepared it.
                        releaseImages(33);
                        releaseData(33);
                        loadImages(0);
                        break;
                    case 16:
                        loadImages(28);
                        loadImages(29);
                        loadImages(30);
                        loadImages(31);
                        loadImages(32);
                        loadImages(36);
                        loadImages(37);
                        prepareImages(37);
                        loadImages(38);
                        prepareImages(38);
                        loadImages(40);
                        prepareImages(40);
                        break;
                    // Images loaded at count 16 are prepared two frames later, at count 18.
                    case 18:
                        prepareImages(0);
                        prepareImages(28);
                        prepareImages(29);
                        prepareImages(30);
                        prepareImages(31);
                        prepareImages(32);
                        break;
                    case 20:
                        {
                            // This resets all game state before reading the save. Rooms are stored
                            // as triples (map id, x offset, y offset), so each area's visited
                            // array is length/3.
                            loadedArea = area;
                            visitedRooms = new byte[roomTable.length][];
                            for (int i = 0; i < roomTable.length; i++) {
                                visitedRooms[i] = new byte[roomTable[i].length / 3];
                            }
                            vars = new short[vars.length];
                            eventQueue = new int[0];
                            // a negative first byte means there is no saved game
                            game.RecordFile record = new game.RecordFile(saveName);
                            // An empty record store leaves the marker at -1, so a new game starts.
                            // loadSavedGame may also set vars[34] negative, and then a new game
                            // starts as well.
                            byte[] bs = {-1};
                            if (record.count() == 0) {
                                bs[0] = -1;
                            } else {
                                bs = record.read(1);
                            }
                            vars[34] = (short) bs[0];
                            record.close();
                            Object o = null;
                            if (vars[34] < 0) {
                                initNewGame();
                            } else {
                                loadSavedGame();
                                if (vars[34] < 0) {
                                    initNewGame();
                                }
                            }
                            // applyLoadedGame runs for both new and loaded games.
                            applyLoadedGame();
                            break;
                        }
                    // Areas 0, 4, 7 and 1 are loaded along with the current area. If area is one
                    // of those, it is simply loaded again.
                    case 22:
                        loadAreaData(0);
                        loadAreaData(4);
                        loadAreaData(7);
                        loadAreaData(1);
                        loadAreaData(area);
                        break;
                    case 28:
                        {
                            resetEvents();
                            resetActors();
                            vars[35] = 0;
                            vars[86] = 0;
                            // Only a loaded game places units of type 29 and sets vars[86] to 1.
                            if (vars[34] >= 0) {
                                vars[35] = 0;
                                vars[86] = 1;
                                if (shopIdent != null) {
                                    for (int i = 0; i < shopIdent.length; i++) {
                                        if (shopIdent[i].type == 29) {
                                            placeUnit(shopIdent[i], 0, 0);
                                        }
                                    }
                                }
                            }
                            // Row layout is room*3: the map id sits at +0. The previous map module
                            // is dropped before the new one is read, so only one module is held at
                            // a time.
                            mapId = roomTable[area][room * 3];
                            mapSlot = mapIndex(area, mapId);
                            mapModules[moduleId] = (short[][]) null;
                            moduleId = moduleOf(mapSlot);
                            mapModules[moduleId] = game.GameUtils.readShortTable(loadBytes(new StringBuffer().append("/data/data/mapmodule_").append(moduleId)
                                    .append(".mid").toString()));
                            visitedRooms[area][room] = 1;
                            // percentage of rooms visited in this area
                            int visitedCount = 0;
                            for (int i = 0; i < visitedRooms[area].length; i++) {
                                if (visitedRooms[area][i] == 1) {
                                    visitedCount++;
                                }
                            }
                            // visitedRooms[area].length must be nonzero or this divides by zero.
                            // Example: 3 of 8 rooms visited gives 37, because the division is
                            // integer. Visited flags are only ever set to 1, so repeat visits do
                            // not raise the count.
                            areaProgress[area] = (byte) (visitedCount * 100 / visitedRooms[area].length);
                            // totalProgress() is compared against 900 and 500. Both thresholds are
                            // checked, so crossing 900 also unlocks 113.
                            if (totalProgress() >= 900) {
                                unlockAchievement(122);
                            }
                            if (totalProgress() >= 500) {
                                unlockAchievement(113);
                            }
                            loadMap(mapId);
                            bufIdent = new game.Actor();
                            bufIdent.slots = new int[10][12];
                            initScene();
                            setBounds(0, mapWidth, mapHeight, 0);
                            loadedArea = area;
                            vars[87] = 0;
                            vars[88] = 0;
                            break;
                        }
                    case 32:
                        // If no event exists for this room, vars[22] is negative and every event
                        // lookup below is skipped.
                        vars[22] = (short) findEvent((byte) room, roomEvents[0][area]);
                        if (vars[22] >= 0 && eventTable[area][vars[22]][5] == 1) {
                            vars[54] = 0;
                        }
                        // Image groups 1 to 19 are released before creatures respawn and load
                        // their own groups.
                        for (int i = 1; i <= 19; i++) {
                            releaseImages(i);
                        }
                        cameraX = cameraFor(avatars);
                        spawnCreatures();
                        resetEffects();
                        refreshView();
                        break;
                    case 36:
                        shopSlot = spawnActors(room, actorTable[area]);
                        vars[24] = 0;
                        triggerIDs = spawnItems(room, itemTable[area]);
                        staminaDelay[0] = 0;
                        break;
                    default:
                        break;
                }
                // The state ends on the frame after count 40, so case 36 always runs before it.
                if (currentX[2] > currentX[3]) {
                    currentX[2] = 0;
                    savedVars[10]++;
                    savedVars[10] = savedVars[10] >= tipCount() ? 0 : savedVars[10];
                    // vars[34] < 0 means this is a new game. The break leaves the outer switch, so
                    // enterArea is skipped.
                    if (vars[34] < 0) {
                        // new game: show the scrolling story text first
                        setState(camera, 4);
                        setMode(bufSkill, 18);
                        playEffect(8, -1);
                        vars[65] = 220;
                        // Story layout: 220 px text width divided by char width gives chars per
                        // line, and total chars divided by that gives the line count. For example,
                        // 500 chars at 11 chars per line gives 45 lines. Text starts at y=295 with
                        // 25 px per line.
                        vars[41] = (short) ((texts[2][0][0][0].length() + 1) / (vars[65] / game.GameUtils.charWidth(Updatable.fonts[0])));
                        vars[42] = 295;
                        vars[43] = 25;
                        break;
                    }
                    setState(camera, 7);
                    setMode(bufSkill, 0);
                    levelUp = false;
                    enterArea();
                }
                break;
            case 4:
                switch (bufSkill[0]) {
                    case 11:
                        updatePlayerStats();
                        break;
                    case 18:
                        vars[42]--;
                        // Scrolling ends when the last line's bottom (start y plus lines times 25)
                        // reaches y=80. Modes 18 and 21 restart their text; mode 27 moves 2 px a
                        // frame and then enters play.
                        if (vars[42] + vars[41] * vars[43] <= 80) {
                            vars[65] = 220;
                            vars[41] = (short) ((texts[2][0][0][0].length() + 1) / (vars[65] / game.GameUtils.charWidth(Updatable.fonts[0])));
                            vars[42] = 295;
                            vars[43] = 25;
                        }
                        break;
                    case 21:
                        vars[42]--;
                        if (vars[42] + vars[41] * vars[43] <= 80) {
                            vars[65] = 220;
                            vars[41] = (short) ((texts[2][0][1][0].length() + 1) / (vars[65] / game.GameUtils.charWidth(Updatable.fonts[0])));
                            vars[42] = 295;
                            vars[43] = 25;
                        }
                        break;
                    case 27:
                        vars[42] -= 2;
                        if (vars[42] + vars[41] * vars[43] <= 80) {
                            clearKeys();
                            levelUp = false;
                            setState(camera, 7);
                            setMode(bufSkill, 0);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 7:
                // levelUp freezes gameplay while a mode overlay runs, but updateMode keeps
                // ticking.
                if (!levelUp) {
                    updateTimers();
                    updatePlaying();
                }
                updateMode();
                if (bufSkill[0] == 0 && !paused) {
                    handleMenuKey();
                }
                break;
            case 22:
                // room change
                currentX[3] = 10;
                currentX[2]++;
                switch (currentX[2]) {
                    case 1:
                        for (int i = 1; i <= 19; i++) {
                            releaseImages(i);
                            releaseData(i);
                        }
                        skills = null;
                        releaseSprites();
                        clearKeys();
                        break;
                    case 5:
                        {
                            // The world cell is the camera position divided by screen size
                            // (240x320) plus the room's offset. It is computed from the old room
                            // before room is switched.
                            vars[17] = (short) (cameraX[0] / 240 + roomTable[area][room * 3 + 1]);
                            vars[18] = (short) (cameraX[1] / 320 + roomTable[area][room * 3 + 2]);
                            room = this.nextRoom;
                            mapId = roomTable[area][room * 3];
                            mapSlot = mapIndex(area, mapId);
                            mapModules[moduleId] = (short[][]) null;
                            moduleId = moduleOf(mapSlot);
                            mapModules[moduleId] = game.GameUtils.readShortTable(loadBytes(new StringBuffer().append("/data/data/mapmodule_").append(moduleId)
                                    .append(".mid").toString()));
                            visitedRooms[area][room] = 1;
                            int visitedCount = 0;
                            for (int i = 0; i < visitedRooms[area].length; i++) {
                                if (visitedRooms[area][i] == 1) {
                                    visitedCount++;
                                }
                            }
                            areaProgress[area] = (byte) (visitedCount * 100 / visitedRooms[area].length);
                            if (totalProgress() >= 900) {
                                unlockAchievement(122);
                            }
                            if (totalProgress() >= 500) {
                                unlockAchievement(113);
                            }
                            loadMap(mapId);
                            // vars[87] is set to 3 on a room change within the same area and to 0
                            // on a new area.
                            if (loadedArea != area) {
                                loadedArea = area;
                                vars[87] = 0;
                                vars[88] = 0;
                            } else {
                                vars[87] = 3;
                                vars[88] = 0;
                            }
                            // Player buffers are rebuilt for the new room. skillFrames sizes come
                            // from the skill table column 6 for each party slot's skill id.
                            avatars.slots = new int[46][12];
                            if (game.Actor.skillTable[avatars.classId].length > 0) {
                                avatars.skillFrames = new int[10][][];
                                for (int i = 0; i < avatars.skillFrames.length; i++) {
                                    avatars.skillFrames[i] = new int[game.Actor.skillTable[avatars.classId][partySlots[i][7]][6]][15];
                                }
                            }
                            avatars.skillLevels = new byte[10];
                            bufIdent = new game.Actor();
                            bufIdent.slots = new int[10][12];
                            initScene();
                            clearKeys();
                            setBounds(0, mapWidth, mapHeight, 0);
                            // The player is placed at cameraY, which must already hold the entry
                            // point.
                            game.Actor.setPosition(avatars, cameraY[0], cameraY[1]);
                            break;
                        }
                    case 6:
                        cameraX = cameraFor(avatars);
                        applyCamera();
                        vars[22] = (short) findEvent((byte) room, roomEvents[0][area]);
                        // Creatures spawn when there is no event or the event is not done (column
                        // 6 == 0). skills[0] must exist after spawnCreatures for the column 1 ==
                        // 15 check.
                        if (vars[22] < 0 || vars[22] >= 0 && eventTable[area][vars[22]][6] == 0) {
                            spawnCreatures();
                            if (vars[22] >= 0 && eventTable[area][vars[22]][1] == 15 && eventTable[area][vars[22]][0] == 0) {
                                game.Creature.setAction(skills[0], (byte) 13);
                            }
                        }
                        if (vars[22] >= 0 && eventTable[area][vars[22]][6] == 0) {
                            vars[71] = 1;
                            vars[45] = 0;
                        }
                        resetEvents();
                        resetActors();
                        resetEffects();
                        vars[35] = 0;
                        vars[1] = 0;
                        vars[55] = 0;
                        vars[21] = 0;
                        vars[19] = 0;
                        vars[20] = 0;
                        vars[24] = 0;
                        vars[61] = 0;
                        vars[76] = 0;
                        vars[49] = 0;
                        vars[62] = 5;
                        amount = 0;
                        shopSlot = null;
                        // Actors must be respawned after resetActors above, or the new room has
                        // none.
                        shopSlot = spawnActors(room, actorTable[area]);
                        triggerIDs = spawnItems(room, itemTable[area]);
                        break;
                    case 7:
                        releaseSprites();
                        break;
                    default:
                        break;
                }
                if (currentX[2] >= currentX[3]) {
                    currentX[2] = 0;
                    // World cell is recomputed for the new room once the change finishes.
                    vars[17] = (short) (cameraX[0] / 240 + roomTable[area][room * 3 + 1]);
                    vars[18] = (short) (cameraX[1] / 320 + roomTable[area][room * 3 + 2]);
                    levelUp = false;
                    setState(camera, 7);
                }
                break;
            case 25:
                currentX[0]++;
                currentX[1] = 12;
                if (currentX[0] >= currentX[1]) {
                    currentX[0] = 0;
                    for (int i = 0; i < eff_image.length; i++) {
                        eff_image[i] = null;
                    }
                    currentX[2] = 0;
                    currentX[3] = 50;
                    loadImages(34);
                    // Picks a random starting tip index from 0 to 5 before loading begins.
                    savedVars[10] = (short) random(6);
                    // Sets camera[0] directly instead of calling setState.
                    camera[0] = 1;
                }
                break;
            case 26:
                // area change
                currentX[3] = 2;
                currentX[2]++;
                switch (currentX[2]) {
                    case 1:
                        {
                            for (int i = 1; i <= 19; i++) {
                                releaseImages(i);
                                releaseData(i);
                            }
                            skills = null;
                            releaseSprites();
                            mapId = roomTable[area][room * 3];
                            mapSlot = mapIndex(area, mapId);
                            mapModules[moduleId] = (short[][]) null;
                            moduleId = moduleOf(mapSlot);
                            mapModules[moduleId] = game.GameUtils.readShortTable(loadBytes(new StringBuffer().append("/data/data/mapmodule_").append(moduleId)
                                    .append(".mid").toString()));
                            visitedRooms[area][room] = 1;
                            int visitedCount = 0;
                            for (int i = 0; i < visitedRooms[area].length; i++) {
                                if (visitedRooms[area][i] == 1) {
                                    visitedCount++;
                                }
                            }
                            areaProgress[area] = (byte) (visitedCount * 100 / visitedRooms[area].length);
                            if (totalProgress() >= 900) {
                                unlockAchievement(122);
                            }
                            if (totalProgress() >= 500) {
                                unlockAchievement(113);
                            }
                            loadMap(mapId);
                            // Area data is swapped only when the area really changed. enterArea
                            // runs after loadedArea is updated.
                            if (loadedArea != area) {
                                unloadAreaData(loadedArea);
                                loadAreaData(area);
                                loadedArea = area;
                                vars[87] = 0;
                                vars[88] = 0;
                                enterArea();
                            } else {
                                vars[87] = 3;
                                vars[88] = 0;
                            }
                            avatars.slots = new int[46][12];
                            if (game.Actor.skillTable[avatars.classId].length > 0) {
                                avatars.skillFrames = new int[10][][];
                                for (int i = 0; i < avatars.skillFrames.length; i++) {
                                    avatars.skillFrames[i] = new int[game.Actor.skillTable[avatars.classId][partySlots[i][7]][6]][15];
                                }
                            }
                            avatars.skillLevels = new byte[10];
                            bufIdent = new game.Actor();
                            bufIdent.slots = new int[10][12];
                            setBounds(0, mapWidth, mapHeight, 0);
                            // Entry tile is (2,3) in area 1 and (6,5) elsewhere.
                            if (area == 1) {
                                game.Actor.setPosition(avatars, tileWidth * 2, tileHeight * 3);
                            } else {
                                game.Actor.setPosition(avatars, tileWidth * 6, tileHeight * 5);
                            }
                            avatars.facing = 1;
                            cameraX = cameraFor(avatars);
                            applyCamera();
                            initScene();
                            resetEvents();
                            resetActors();
                            resetEffects();
                            if (actorTable[area].length > 0) {
                                for (int i = 0; i < actorTable[area].length; i++) {
                                    for (int k = 1; k < actorTable[area][i].length; k++) {
                                        // Column 3 is cleared for every actor entry except the
                                        // first, unless column 2 is between 14 and 30.
                                        if (actorTable[area][i][k][2] < 14 || actorTable[area][i][k][2] > 30) {
                                            actorTable[area][i][k][3] = 0;
                                        }
                                    }
                                }
                            }
                            shopSlot = null;
                            shopSlot = spawnActors(room, actorTable[area]);
                            triggerIDs = spawnItems(room, itemTable[area]);
                            vars[35] = 0;
                            vars[86] = 0;
                            vars[1] = 0;
                            vars[55] = 0;
                            vars[21] = 0;
                            vars[19] = 0;
                            vars[20] = 0;
                            vars[24] = 0;
                            vars[49] = 0;
                            break;
                        }
                    default:
                        break;
                }
                if (currentX[2] >= currentX[3]) {
                    currentX[2] = 0;
                    levelUp = false;
                    setState(camera, 7);
                    setMode(bufSkill, 0);
                    resetOverlay();
                    // The area change finishes by showing the banner effect at vars[13],vars[14].
                    showEffect(bufIdent, 9, 0, vars[13], vars[14], 1, 39, 1, 1, -1, 0, 1);
                }
                break;
            default:
                break;
        }
        // vars[68] counts down only while vars[47] is 1.
        if (vars[47] == 1 && vars[68] > 0) {
            vars[68]--;
        }
        // The host is notified every frame with the counters, whatever the state.
        host.onTick(currentX);
    }

    private void updatePlaying() {
        // screen shake
        if (vars[21] >= 0) {
            if (vars[21] == 0) {
                vars[19] = 0;
                vars[20] = 0;
            } else {
                vars[20] = (short) (vars[21] % 2 == 1 ? -4 : 4);
                vars[21]--;
            }
        }
        updateUnit((Unit) avatars);
        updateActors(shopSlot);
        updateActors(triggerIDs);
        syncItems(triggerIDs, itemTable[area]);
        syncActors(shopSlot, actorTable[area]);
        moveActor(avatars, 0, 0, 3, 3);
        updateCollisions();
        trackPlayer(avatars);
        checkContact(avatars, null);
        updateAttack(avatars);
        // The camera follows the player with the shake offset added; the offset is consumed here.
        centerCamera(avatars, cameraX[0] + vars[19], cameraX[1] + vars[20]);
        updateStatus(avatars);
        updateBuffs(avatars);
        if (!avatars.flags[0]) {
            updatePlayerStats();
        }
        updateAi();
        updateProjectiles();
        updatePickups();
        updateParticles();
        // Enemies respawn when there is no event, or when the event creature is missing or
        // inactive. For event rooms, respawn waits vars[62] frames; room changes set that to 5.
        if (vars[22] < 0 || vars[22] >= 0 && (skills == null || skills != null && !skills[0].active)) {
            if (vars[22] >= 0) {
                if (vars[62] <= 0) {
                    spawnRoomEnemies(room);
                } else {
                    vars[62]--;
                }
            } else {
                spawnRoomEnemies(room);
            }
        }
        updateDeath();
        // stateBits is masked to its low 2 bits unless action is 15.
        if (!avatars.flags[9]) {
            if (avatars.action[0] != 15) {
                avatars.stateBits &= 3;
            }
            avatars.flags[16] = false;
        }
    }

    private void updateMode() {
        switch (bufSkill[0]) {
            case 14:
                // The bonus transition runs for 30 frames once, and bonus=1 prevents it from
                // repeating.
                if (bonus == 0) {
                    currentX[2]++;
                    currentX[3] = 30;
                    switch (currentX[2]) {
                        case 2:
                            prepareTransition();
                            break;
                        default:
                            break;
                    }
                    if (currentX[2] >= currentX[3]) {
                        currentX[2] = 0;
                        bonus = 1;
                        savedVars[10]++;
                        savedVars[10] = savedVars[10] >= tipCount() ? 0 : savedVars[10];
                    }
                }
                break;
            case 22:
                vars[64]--;
                if (vars[64] <= 0) {
                    bannerTimer[0] = 0;
                    // Area 9's story text is shown only once; savedVars[18] records that it was
                    // seen.
                    if (area == 9 && savedVars[18] == 0) {
                        savedVars[18] = 1;
                        setState(camera, 4);
                        setMode(bufSkill, 21);
                        vars[65] = 220;
                        vars[41] = (short) ((texts[2][0][1][0].length() + 1) / (vars[65] / game.GameUtils.charWidth(Updatable.fonts[0])));
                        vars[42] = 295;
                        vars[43] = 25;
                        playEffect(8, -1);
                        break;
                    }
                    levelUp = false;
                    setState(camera, 7);
                    setMode(bufSkill, 0);
                }
                break;
            default:
                break;
        }
    }

    private void updateDeath() {
        // death sequence: pause, flash, fade out, then the game over mode
        if (avatars.flags[0]) {
            avatars.flags[0] = false;
            vars[58] = 1;
            vars[59] = 3;
            frameDelay = 300;
            clearKeys();
        }
        if (vars[58] != 0) {
            if (vars[58] == 1) {
                if (vars[59] <= 0) {
                    vars[58] = 2;
                    vars[59] = 4;
                } else {
                    vars[59]--;
                }
            } else if (vars[58] == 2) {
                if (vars[59] <= 0) {
                    vars[58] = 3;
                    frameDelay = 80;
                    vars[59] = 5;
                    playEffect(9, 1);
                } else {
                    vars[59]--;
                }
                if (vars[59] > 0) {
                    // Fade alpha is 256 - remaining*64: remaining 3 gives 64, 2 gives 128, 1 gives
                    // 192, and 0 sets 255.
                    tmpIDList[0] = (short) (256 - vars[59] * 64);
                } else {
                    tmpIDList[0] = 255;
                }
                tmpIDList[1] = 0;
                vars[72] = 1;
            } else if (vars[58] == 3) {
                if (vars[59] <= 0) {
                    clearKeys();
                    vars[58] = 0;
                    vars[72] = 0;
                    vars[61] = 0;
                    vars[76] = 0;
                    frameDelay = 80;
                    setState(camera, 7);
                    setMode(bufSkill, 19);
                    levelUp = true;
                    // Script 3 runs when counter 3 has reached counter 2.
                    if (counters[0][3] >= counters[0][2]) {
                        runScript(3);
                    }
                } else {
                    vars[59]--;
                }
                tmpIDList[0] = 255;
                tmpIDList[1] = 0;
                vars[72] = 1;
            }
        }
        // The player is held still during the whole death sequence.
        if (vars[58] > 0) {
            avatars.motion[0] = 5;
            avatars.speed = 0;
        }
    }

    private void updatePlayerStats() {
        refreshBonuses();
        for (int i = 0; i < bonusPercents.length; i++) {
            bonusPercents[i] = 0;
        }
        // sum the bonuses of the equipped items
        for (int i = 0; i < 3; i++) {
            if (equipTable[avatars.charId][3 + i * 2] > 0) {
                bonusPercents[equipTable[avatars.charId][3 + i * 2 + 1] / 3] += itemStats[equipTable[avatars.charId][3 + i * 2 + 1]][1];
            }
        }
        if (vars[6] > 0) {
            vars[6]--;
        }
        // Mana regenerates by 1 every regenTimer[1] frames, capped at max.
        if (--regenTimer[0] <= 0) {
            regenTimer[0] = regenTimer[1];
            avatars.mp[0]++;
            if (avatars.mp[0] >= avatars.mp[1]) {
                avatars.mp[0] = avatars.mp[1];
            }
        }
        // Below 30% hp, bonus 2 also applies. Example: base 20, table 50, scale 100, bonus0 10,
        // bonus2 20 gives (a0+110)*120/100.
        if (avatars.hp[0] < avatars.hp[1] * 30 / 100) {
            avatars.attack[1] = (avatars.attack[0] + baseAttack[avatars.charId] * levelScale[avatars.level] * (100 + bonusPercents[0]) / 10000) * (100 + bonusPercents[2]) / 100;
        } else {
            avatars.attack[1] = avatars.attack[0] + baseAttack[avatars.charId] * levelScale[avatars.level] * (100 + bonusPercents[0]) / 10000;
        }
        if (avatars.attack[1] >= 500) {
            unlockAchievement(105);
        }
        avatars.defense[1] = avatars.defense[0];
        if (avatars.defense[1] >= 300) {
            unlockAchievement(108);
        }
        if (avatars.mp[1] >= 500) {
            unlockAchievement(109);
        }
        if (avatars.hp[1] >= 1000) {
            unlockAchievement(110);
        }
        if (avatars.rank[0] >= 45) {
            unlockAchievement(127);
        }
        if (avatars.rank[0] >= 30) {
            unlockAchievement(112);
        }
        if (avatars.rank[0] >= 10) {
            unlockAchievement(104);
        }
        if (avatars.rank[0] >= 7) {
            unlockAchievement(103);
        }
        if (avatars.rank[0] >= 5) {
            unlockAchievement(102);
        }
        if (avatars.gold[0] >= 10000) {
            unlockAchievement(111);
        }
        if (staminaDelay[0] > 0) {
            staminaDelay[0]--;
        } else if (avatars.stamina[0] < avatars.stamina[1]) {
            avatars.stamina[0]++;
        }
        // The heal hint shows at or below 25% hp and mana at or below 20%. vars[61] and vars[76]
        // prevent repeats and are reset on room change and death.
        if (avatars.hp[0] <= avatars.hp[1] / 4) {
            vars[69] = (short) findHealItem();
            if (vars[61] == 0 && vars[69] >= 0) {
                showEffect(bufIdent, 6, 23 + (vars[69] - 3), 0, 0, 1, 28, 1, 1, -1, 1, 1);
                vars[61] = 1;
            }
        }
        if (avatars.mp[0] <= avatars.mp[1] / 5) {
            vars[75] = (short) findManaItem();
            if (vars[76] == 0 && vars[75] >= 0) {
                showEffect(bufIdent, 8, 26, 0, 0, 1, 28, 1, 1, -1, 1, 1);
                vars[76] = 1;
            }
        }
        // A pending vars[71] from a room event opens mode 25 once no other mode is active.
        if (bufSkill[0] == 0 && vars[71] == 1) {
            vars[71] = 0;
            resetOverlay();
            showEffect(addPoints, 7, 4, vars[13], vars[14], 1, 27, 1, 1, -1, 0, 0);
            showHint();
            levelUp = true;
            setMode(bufSkill, 25);
        }
        // fade to white before switching to the next area
        if (vars[70] > 0) {
            vars[70] -= 15;
            if (vars[70] <= 0) {
                vars[72] = 0;
                area = nextArea;
                room = 0;
                avatars.respawn = true;
                vars[70] = 0;
                if (eventTable[area].length > 0) {
                    for (int i = 0; i < eventTable[area].length; i++) {
                        eventTable[area][i][6] = 0;
                    }
                }
                setState(camera, 26);
            } else {
                tmpIDList[1] = 16777215;
                tmpIDList[0] = 256 - vars[70];
                vars[72] = 1;
            }
        }
        if (completionRate() >= 80) {
            unlockAchievement(129);
        }
        if (vars[55] > 0) {
            vars[55]--;
        }
    }
}
