import game.Actor;
import game.ActorConfig;
import game.Battle;
import game.Creature;
import game.DataReader;
import game.GameUtils;
import game.Unit;
import game.Updatable;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen that drives one battle session: tick() advances the state and render() draws it. State
 * and sub-state live in state[0] and flags[0].
 */
public class BattleScreen extends BaseScreen implements Updatable {

    public ShopCanvas host;
    public Random random;
    public Image[] cachedImages;
    public int elapsed;
    public int[] fadeOverlay;
    public boolean locked;

    public byte[] tabSteps;
    public byte currentTab;
    public byte phase;
    public byte[][][] menuSelections;
    public int[] stateCounters;

    int altSmsIndex;
    int smsIndex;
    String imsiSuffix;

    public ActorConfig player;
    Creature[] roomCreatures;

    protected int[][] layerData;
    protected static int[][] cellData;
    protected Image[][] imageSets;
    protected Image[][] images;

    boolean active;
    boolean dirty;

    Unit[] portals;
    short[][][] collisionLayers;
    short[][] foregroundLayers;
    short[][] groundLayers;
    short[][] layoutData;
    public int[][] scrollOffsets;
    short[][] shapeData;
    int pressed;

    Unit[] roomNpcs;
    Actor[] roomPickups;
    Actor[] decor;
    Unit titleMenuSprite;

    int[] state;
    public byte[] flags;

    int[] effectPoint;
    int[] bounds;
    boolean weaponDropped;

    public long elapsedTime;
    public long lastUpdate;
    public long lastRender;
    public long totalTime;

    public boolean finished;
    public Battle audio;
    public Object[] tracks;
    public int[] lastHit;
    int counter;
    int lives;
    String message;

    public int[] keyStates;

    final int slot;
    protected static int[] cameraBounds = new int[4];
    protected static int[] startPos = new int[2];
    int[][] musicIds;

    public int[] cameraPosition;

    Unit overlaySprite;

    Unit target;
    Unit[] effects;
    Unit bowSprite;
    Unit effectSprite;

    /**
     * Every array starts allocated, and empty where a list is expected. Later code can then index
     * or iterate without null checks.
     */
    public BattleScreen(ShopCanvas host) {
        random = new Random();
        cachedImages = new Image[10];
        elapsed = 0;
        fadeOverlay = new int[]{0, 0};
        locked = false;

        tabSteps = new byte[5];

        currentTab = 0;

        phase = 0;

        menuSelections = new byte[5][5][3];

        stateCounters = new int[5];

        slot = 60;

        roomCreatures = new Creature[0];
        portals = new Unit[0];
        overlaySprite = new Unit();
        roomNpcs = new Unit[0];
        target = new Unit();
        effects = new Unit[0];
        bowSprite = new Unit();
        roomPickups = new Actor[0];
        effectSprite = new Unit();
        decor = new Actor[0];
        titleMenuSprite = null;
        cameraPosition = new int[2];

        imageSets = new Image[10][];
        images = new Image[41][];

        pressed = 0;
        active = false;
        dirty = true;

        audio = new Battle();

        tracks = new Object[10];

        lastHit = new int[4];

        counter = 0;

        state = new int[]{0, 1};
        flags = new byte[2];

        weaponDropped = false;

        elapsedTime = 0L;
        lastUpdate = 0L;
        lastRender = 0L;
        totalTime = 0L;

        finished = false;

        lives = 6;

        message = "";

        keyStates = new int[21];

        musicIds = new int[2][3];

        imsiSuffix = "107";

        this.host = host;
        // Row counts differ per sprite: 12 for overlaySprite, 10 for bowSprite and 26 for effectSprite.
        // Each row holds 12 ints.
        overlaySprite.matrix = new int[12][12];
        bowSprite.matrix = new int[10][12];
        effectSprite.matrix = new int[26][12];
    }


    /**
     * update() runs before refresh(), so refresh sees this tick's state. The recharge counter is
     * advanced only after both.
     */
    public void tick() {
        update();
        refresh();

        // every 45000 ticks one unit is recharged, up to the limit in slot 2
        if (rechargeTimer[0] < rechargeTimer[2]) {
            rechargeTimer[1]++;
            if (rechargeTimer[1] >= 45000) {
                rechargeTimer[0]++;
                rechargeTimer[1] = 0;
                if (rechargeTimer[0] >= 6) {
                    // Fires while the recharged count is 6 or more. It can repeat on later
                    // recharges as long as the limit in slot 2 is above 6.
                    queueEvent(121);
                }
            }
        }
    }

    public void render() {
        // state[0] picks the top-level screen. In states 4 and 7, flags[0] then picks the overlay
        // drawn on top.
        switch (state[0]) {
            case -1:
                checkComplete();
                break;
            case 0:
                cachedImages[1] = GameUtils.loadImage("/s60/splogo.png");
                host.drawSplash(cachedImages);
                break;
            case 1:
            case 2:
                // The two stateCounters values are passed as progress arguments. States 1 and 2 share
                // this loading view.
                host.drawLoading(images, 0x0f0f0f, 0xff0000, stateCounters[2], stateCounters[3]);
                host.drawLoadingTip(titleIndex, titleValues[10]);
                break;
            case 4:
                switch (flags[0]) {
                    case 1:
                        host.drawTitleMenu(titleMenuEntries, menuSelections[currentTab], phase, titleMenuSprite, images, roleFrames, roleModules);
                        break;
                    case 3:
                        host.drawSoundSettings(images, audio, roleFrames, roleModules);
                        break;
                    case 4:
                        host.drawPanel(images, overlaySprite, gameVars[66], gameVars[67], roleFrames, roleModules);
                        break;
                    case 5:
                        host.drawAboutPage(images, roleFrames, roleModules);
                        break;
                    case 12:
                        host.drawShopTabs(images, overlaySprite, gearTabs, currentTab, roleFrames, roleModules);
                        switch (gearTabs[currentTab]) {
                            case 27:
                                host.drawBuyPage(images, overlaySprite, phase, prices, gearList, tabSteps[currentTab], menuSelections[currentTab], player, texts[1][0], roleFrames, roleModules);
                                break;
                            case 28:
                                host.drawSellPage(images, overlaySprite, phase, prices, itemIds, ownedItems, prices, weaponTable, itemCounts, tabSteps[currentTab], menuSelections[currentTab], player, texts[1][0], roleFrames, roleModules);
                                break;
                        }
                        break;
                    case 11:
                        host.drawStatusTabs(images, overlaySprite, statusTabs, currentTab, roleFrames, roleModules);
                        switch (statusTabs[currentTab]) {
                            case 21:
                                host.drawItemsPage(images, learned, itemCounts, prices, menuSelections[currentTab][tabSteps[currentTab]], player, texts[1][0], roleFrames, roleModules);
                                break;
                            case 22:
                                host.drawEquipPage(images, tabSteps[currentTab], phase, overlaySprite, itemCounts, prices, ownedItems, menuSelections[currentTab], player, texts[1][0], roleFrames, roleModules);
                                break;
                            case 23:
                                host.drawUsePage(images, tabSteps[currentTab], overlaySprite, inventory, menuSelections[currentTab], prices, texts[1][0], roleFrames, roleModules);
                                break;
                            case 24:
                                host.drawWeaponsPage(images, overlaySprite, weaponList, upgradeChoice, menuSelections[currentTab][tabSteps[currentTab]], player, texts[1][0], roleFrames, roleModules);
                                break;
                            case 25:
                                host.drawArmourPage(images, overlaySprite, armourList, menuSelections[currentTab][tabSteps[currentTab]], texts[1][0], roleFrames, roleModules);
                        }
                        break;
                    case 18:
                        host.drawDialog(images, texts[2][0][0][0], gameVars[41], gameVars[42], gameVars[43], gameVars[65], roleFrames, roleModules);
                        // Clears a black strip from the top, as tall as the header image plus 10
                        // pixels. The header is then drawn over it.
                        host.fillRect(0, 0, 240, images[36][0].getHeight() + 10, 0);
                        // Anchor 17 is HCENTER | TOP, so the image is centred at x = 120, the
                        // middle of the 240-pixel width.
                        host.drawImage(images[36][0], 120, 10, Graphics.HCENTER | Graphics.TOP);
                        break;
                    case 21:
                        host.drawDialog(images, texts[2][0][1][0], gameVars[41], gameVars[42], gameVars[43], gameVars[65], roleFrames, roleModules);
                        host.fillRect(0, 0, 240, images[36][0].getHeight() + 10, 0);
                        host.drawImage(images[36][1], 120, 10, Graphics.HCENTER | Graphics.TOP);
                        break;
                    case 27:
                        host.drawDialog(images, texts[2][0][2][0], gameVars[41], gameVars[42], gameVars[43], gameVars[65], roleFrames, roleModules);
                        host.fillRect(0, 0, 240, images[36][0].getHeight() + 10, 0);
                        host.drawImage(images[36][0], 120, 10, Graphics.HCENTER | Graphics.TOP);
                        break;
                    case 28:
                        host.drawResult(images, stageIndex, stageRemaining, requestState, overlaySprite, stageData, roleFrames, roleModules);
                        break;
                    case 29:
                        host.drawUpgradeChooser(images, upgradeGroups, overlaySprite, upgradeChoice, tabSteps[currentTab], phase, menuSelections[currentTab], player, texts[1][0], roleFrames, roleModules);
                        break;
                    case 30:
                        host.drawPageList(images, overlaySprite, tabSteps[currentTab], menuSelections[currentTab], stringTable, gameVars[66], gameVars[67], textIndex, roleFrames, roleModules);
                        break;
                    default:
                        break;
                }
                break;
            case 21:
                host.drawSoundPrompt(images, roleFrames, roleModules);
                break;
            case 22:
                host.drawLoading(images, 0x0f0f0f, 0xff0000, stateCounters[2], stateCounters[3]);
                // World position is the local position plus the room's grid cell times the screen
                // size (240 x 320). stageRooms holds 3 ints per room, with grid x at +1 and grid y
                // at +2. Example: room 1 with grid x 2 adds 480 to posX.
                host.drawMap(images, 1, overlaySprite, mapImages, stageRooms[stage], exitTriggers[stage], stageTiles[stage], roomSizes, player.posX + stageRooms[stage][room * 3 + 1] * 240, player.posY + stageRooms[stage][room * 3 + 2] * 320, gameVars[17], gameVars[18], stageMarks[stage], null, roleFrames, roleModules);
                break;
            default:
                break;
            case 25:
                showSlides();
                break;
            case 26:
                host.fillRect(0, 0, 240, 320, 0xffffff);
                break;
            case 7:
                // The scene is painted first, so the flags[0] overlay below draws on top of it.
                paint();
                switch (flags[0]) {
                    case 2:
                        host.drawPauseMenu(images, pauseMenuEntries, menuSelections[currentTab][tabSteps[currentTab]], roleFrames, roleModules);
                        break;
                    case 13:
                        // Same world-position math as the state-22 map, but with mode 0 instead of
                        // 1.
                        host.drawMap(images, 0, overlaySprite, mapImages, stageRooms[stage], exitTriggers[stage], stageTiles[stage], roomSizes, player.posX + stageRooms[stage][room * 3 + 1] * 240, player.posY + stageRooms[stage][room * 3 + 2] * 320, gameVars[17], gameVars[18], stageMarks[stage], null, roleFrames, roleModules);
                        break;
                    case 14:
                        host.drawPanel(images, overlaySprite, phase, titleIndex, roleFrames, roleModules);
                        break;
                    case 19:
                        host.drawGameOver(images, roleFrames, roleModules);
                        break;
                    case 22:
                        host.drawTimePanel(images, overlaySprite, gameVars[7], elapsed, gameVars[63], roleFrames, roleModules);
                        break;
                    case 23:
                        host.drawPlayerInfo(images, overlaySprite, player, roleFrames, roleModules);
                        break;
                    case 24:
                        host.drawPlayerStats(images, overlaySprite, gameVars[23], player, texts[1][0], roleFrames, roleModules);
                        break;
                    case 25:
                        // The event id is the second entry of the current stage event. Its table
                        // entry, minus 31, becomes the second panel value.
                        host.drawPanel(images, overlaySprite, stageEvents[stage][gameVars[22]][1], dropTables[stageEvents[stage][gameVars[22]][1]][0][0] - 31, roleFrames, roleModules);
                    default:
                        break;
                }
                break;
        }

        // Every state draws the HUD except when the help overlay (flags[0] == 19) is up.
        if (flags[0] != 19) {
            host.drawHud(bowSprite, overlaySprite, gameVars[77], gameVars[78], gameVars[79], gameVars[47], gameVars[68], activeEvent[0], eventDefinitions, texts, images, roleFrames, roleModules);
        }
    }

    /**
     * Loads the two slide images "/s60/01.png" and "/s60/02.png" into slots 1 and 2, then draws
     * the slides.
     */
    public void showSlides() {
        if (cachedImages[0] == null) {
            for (int i = 1; i <= 2; i++) {
                cachedImages[i] = loadImage("/s60/0" + i + ".png");
            }

        }
        host.drawSlides(cachedImages, 1);
    }

    /**
     * Builds a plain actor with a matrix of the given row count. state and baseType start equal
     * to the type id.
     */
    private Actor createActor(int id, int bx, int by, int pose, int loops, int rows) {
        Actor actor = new Actor();
        actor.matrix = new int[rows][12];
        actor.frameSet = id;
        actor.posX = bx;
        actor.posY = by;
        actor.visible = true;
        actor.state = actor.frameSet;
        actor.baseType = actor.frameSet;
        setAnimation(actor, pose, loops);
        return actor;
    }

    /**
     * Builds and places one actor. Type 0 is the player, 1 to 10 are regular creatures and 11 to
     * 19 are bosses. A type outside 0 to 19 builds no actor, so null is returned. Any exception
     * during setup is caught and printed, and whatever actor exists is still returned.
     */
    private Actor spawnActor(int type, byte id, int bx, int by, int wx, int wy, int ww, int wh, int startLevel) {
        Actor actor = null;
        int i;
        ActorConfig hero = null;
        Creature creature = null;
        try {
            switch (type) {
                case 0:
                    hero = new ActorConfig();
                    hero.matrix = new int[30][12];
                    hero.frameSet = 0;
                    hero.state = hero.frameSet;
                    hero.baseType = hero.frameSet;
                    // Mode 0 is set before the player-specific fields, which are then written
                    // explicitly.
                    ActorConfig.startScript(hero, (byte) 0);
                    hero.tag = id;
                    hero.action = 0;
                    hero.frame = 0;
                    hero.frameTimer = 0;
                    hero.timers[1] = 0;
                    hero.visible = true;
                    hero.toggles[6] = false;
                    hero.toggles[5] = false;
                    hero.toggles[4] = false;
                    hero.toggles[5] = true;
                    hero.toggles[10] = false;
                    // The player gets 10 frame buffers, one per weaponTable row. Each buffer is
                    // sized by the frame count (index 6) of the animation named in column 7 of
                    // that row.
                    if (Actor.shotPatterns[hero.state].length > 0) {
                        hero.shotBoxes = new int[10][][];
                        for (i = 0; (i < hero.shotBoxes.length); i++) {
                            hero.shotBoxes[i] = new int[Actor.shotPatterns[hero.state][weaponTable[i][7]][6]][15];
                        }
                    }
                    hero.shotBoxCounts = new byte[10];
                    hero.params[1] = 6;
                    hero.controllable = true;
                    hero.toggles[11] = true;
                    actor = hero;
                    break;
                case 1:
                    creature = new Creature();
                    creature.solid = true;
                    // Body boxes differ per type. The arguments are x offset, y offset, width and
                    // height, relative to the actor.
                    Creature.setBox(creature.bodyBox, -50, 50, 100, 150);
                    actor = creature;
                    break;
                case 2:
                    creature = new Creature();
                    creature.solid = true;
                    Creature.setBox(creature.bodyBox, -100, 140, 200, 350);
                    actor = creature;
                    break;
                case 3:
                    creature = new Creature();
                    creature.solid = true;
                    Creature.setBox(creature.bodyBox, -100, 140, 200, 350);
                    actor = creature;
                    break;
                case 4:
                    creature = new Creature();
                    creature.solid = true;
                    Creature.setBox(creature.bodyBox, -100, 140, 200, 350);
                    actor = creature;
                    break;
                case 5:
                    creature = new Creature();
                    creature.frameSet = type;
                    creature.action = 0;
                    creature.frame = 0;
                    creature.targetIndex = -1;
                    creature.solid = true;
                    Creature.setBox(creature.bodyBox, -200, 50, 400, 150);
                    actor = creature;
                    break;
                case 6:
                    creature = new Creature();
                    creature.solid = true;
                    Creature.setBox(creature.bodyBox, -60, 50, 120, 150);
                    actor = creature;
                    break;
                case 7:
                    creature = new Creature();
                    creature.solid = true;
                    Creature.setBox(creature.bodyBox, -100, 50, 200, 150);
                    actor = creature;
                    break;
                case 8:
                    creature = new Creature();
                    creature.solid = true;
                    Creature.setBox(creature.bodyBox, -100, 140, 200, 350);
                    actor = creature;
                    break;
                case 9:
                    creature = new Creature();
                    creature.solid = true;
                    Creature.setBox(creature.bodyBox, -110, 50, 220, 150);
                    actor = creature;
                    break;
                case 10:
                    creature = new Creature();
                    creature.solid = true;
                    Creature.setBox(creature.bodyBox, -35, 50, 70, 150);
                    actor = creature;
                    break;
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                    creature = new Creature();
                    creature.solid = true;
                    // Bosses all share a very large body box and start in phase 0.
                    Creature.setBox(creature.bodyBox, -2000, 2000, 4000, 4000);
                    Creature.startScript(creature, (byte) 0);
                    actor = creature;
                    break;
            }
            // Setup shared by all creatures. It runs after the per-type switch, so any type field
            // set there is overwritten here.
            if ((type >= 1) && (type <= 19)) {
                actor.frameSet = type;
                actor.hostile = true;
                actor.action = 0;
                actor.frame = 0;
                actor.targetIndex = -1;
                // The sprite comes from the spriteIds table and may differ from the type. baseType
                // keeps the original type.
                actor.state = spriteIds[actor.frameSet];
                actor.baseType = actor.frameSet;
                if (Actor.shotPatterns[actor.state].length > 0) {
                    // One frame buffer per animation of the sprite, each sized by that animation's
                    // frame count at index 6.
                    actor.shotBoxes = new int[Actor.shotPatterns[actor.state].length][][];
                    for (i = 0; (i < actor.shotBoxes.length); i++) {
                        actor.shotBoxes[i] = new int[Actor.shotPatterns[actor.state][i][6]][15];
                    }

                }
                // Allocated even when the sprite has no animations. It is then a zero-length array
                // rather than null.
                actor.shotBoxCounts = new byte[Actor.shotPatterns[actor.state].length];
                actor.animIndex = 0;

                // index is used as the level, and all four stats scale from it through
                // statAtLevel().
                actor.level[0] = startLevel;
                actor.health[1] = statAtLevel(statTable[statRows[actor.frameSet]][0], statTable[statRows[actor.frameSet]][1], statTable[statRows[actor.frameSet]][2], actor.level[0]);
                // Index 1 holds the maximum and index 0 the current value, so a new actor starts
                // at full health.
                actor.health[0] = actor.health[1];
                actor.attack[0] = statAtLevel(statTable[statRows[actor.frameSet]][3], statTable[statRows[actor.frameSet]][4], statTable[statRows[actor.frameSet]][5], actor.level[0]);
                actor.attack[1] = actor.attack[0];
                actor.defense[1] = statAtLevel(statTable[statRows[actor.frameSet]][6], statTable[statRows[actor.frameSet]][7], statTable[statRows[actor.frameSet]][8], actor.level[0]);
                actor.reward[1] = statAtLevel(statTable[statRows[actor.frameSet]][9], statTable[statRows[actor.frameSet]][10], statTable[statRows[actor.frameSet]][11], actor.level[0]);

                // Bosses replace the scaled health with a fixed value from bossHealth, indexed
                // from 0 for type 11.
                if ((type >= 11) && (type <= 19)) {

                    actor.health[1] = bossHealth[actor.frameSet - 11];
                    actor.health[0] = actor.health[1];

                    // Boss reward is 10 + 10*level + 10*level^2. For example, level 2 gives 10 +
                    // 20 + 40 = 70.
                    actor.reward[1] = 10 + actor.level[0] * 10 + actor.level[0] * actor.level[0] * 10;

                    // Only bosses get a matrix and room for 10 child groups. Regular creatures
                    // have a null matrix and one group.
                    actor.matrix = new int[4][12];
                    actor.children = new Actor[10][];
                } else {
                    actor.matrix = null;
                    actor.children = new Actor[1][];

                    // Type 4 always spawns with 1 health, whatever its level.
                    if (type == 4) {
                        actor.health[1] = 1;
                        actor.health[0] = actor.health[1];
                    }

                }

            }

            // Position and tag are applied to every type, including the player.
            Actor.setPosition(actor, bx, by);
            actor.tag = id;
            if ((actor.frameSet >= 1) && (actor.frameSet <= 10)) {
                creature = (Creature) actor;
                // Regular creatures see a 400 x 400 area. Bosses see a smaller 200 x 200 one. Both
                // patrol the box passed in as wx, wy, ww and wh.
                Creature.setBox(creature.sightBox, -200, 200, 400, 400);
                Creature.setBox(creature.patrolBox, wx, wy, ww, wh);
            } else if ((actor.frameSet >= 11) && (actor.frameSet <= 19)) {
                creature = (Creature) actor;
                Creature.setBox(creature.sightBox, -100, 100, 200, 200);
                Creature.setBox(creature.patrolBox, wx, wy, ww, wh);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return actor;
    }

    // stat value for a level: base + level * perLevel + level^2 / divisor
    private int statAtLevel(int base, int perLevel, int divisor, int level) {
        // Integer math, so the square term is truncated. For example, base 100, perLevel 5,
        // divisor 4 and level 3 give 100 + 15 + 9/4 = 117. A divisor of 0 throws
        // ArithmeticException.
        return base + (level * perLevel) + ((level * level) / divisor);
    }

    public void finish() {
    }

    private void paint() {

        // top-left corner of the visible area, used to skip objects off screen
        int viewX = this.cameraPosition[0] + this.gameVars[19] / 20;
        int viewY = this.cameraPosition[1] + this.gameVars[20] / 20;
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
                            int col = this.scrollOffsets[layer][0] / 240;
                            int row = this.scrollOffsets[layer][1] / 260;
                            // Only the upper pair adds 20 to the vertical position. The lower pair
                            // does not.
                            this.host.drawTiles(this.layoutData[layer], this.imageSets[this.tileSetIndex], this.scrollOffsets[layer][0] - (1 + col) * 240 + this.gameVars[19], this.scrollOffsets[layer][1] + 20 - (1 + row) * 260 + this.gameVars[20], this.mapModules[this.scrollMode], null, 240, 260);
                            this.host.drawTiles(this.layoutData[layer], this.imageSets[this.tileSetIndex], this.scrollOffsets[layer][0] - col * 240 + this.gameVars[19], this.scrollOffsets[layer][1] + 20 - (1 + row) * 260 + this.gameVars[20], this.mapModules[this.scrollMode], null, 240, 260);
                            this.host.drawTiles(this.layoutData[layer], this.imageSets[this.tileSetIndex], this.scrollOffsets[layer][0] - (1 + col) * 240 + this.gameVars[19], this.scrollOffsets[layer][1] - row * 260 + this.gameVars[20], this.mapModules[this.scrollMode], null, 240, 260);
                            this.host.drawTiles(this.layoutData[layer], this.imageSets[this.tileSetIndex], this.scrollOffsets[layer][0] - col * 240 + this.gameVars[19], this.scrollOffsets[layer][1] - row * 260 + this.gameVars[20], this.mapModules[this.scrollMode], null, 240, 260);
                            break;
                        }
                        case 1: {
                            this.host.drawTiles(this.layoutData[layer], this.imageSets[this.tileSetIndex], this.scrollOffsets[layer][0] + this.gameVars[19], this.scrollOffsets[layer][1] + this.gameVars[20], this.mapModules[this.scrollMode], null, 240, 260);
                            break;
                        }
                        case 2: {
                            this.host.drawTiles(this.layoutData[layer], this.imageSets[this.tileSetIndex], this.scrollOffsets[layer][0] + this.gameVars[19], this.scrollOffsets[layer][1] + this.gameVars[20], this.mapModules[this.scrollMode], null, 240, 260);
                            // The second copy is shifted one screen width to the left, so a
                            // horizontally scrolled layer leaves no gap.
                            this.host.drawTiles(this.layoutData[layer], this.imageSets[this.tileSetIndex], this.scrollOffsets[layer][0] - 240 + this.gameVars[19], this.scrollOffsets[layer][1] + this.gameVars[20], this.mapModules[this.scrollMode], null, 240, 260);
                            break;
                        }
                        default:
                            break;
                    }
                }
            }

            if (this.groundLayers[1] != null) {
                this.host.drawTiles(this.groundLayers[1], this.imageSets[this.tileSetIndex], this.cameraPosition[0] + this.gameVars[19], this.cameraPosition[1] + this.gameVars[20], this.mapModules[this.scrollMode], null, 240, 260);
            }

            // alternates between two tile maps every two frames
            this.gameVars[29] = ++this.gameVars[29] > 3 ? (short) 0 : this.gameVars[29];
            // gameVars[29] cycles 0,1,2,3, so the division gives 0 on two frames (layoutData[2]) and 1 on
            // the next two (groundLayers[0]).
            if (this.gameVars[29] / 2 == 0) {
                this.host.drawTiles(this.layoutData[2], this.imageSets[this.tileSetIndex], this.cameraPosition[0] + this.gameVars[19], this.cameraPosition[1] + this.gameVars[20], this.mapModules[this.scrollMode], null, 240, 260);
            } else {
                this.host.drawTiles(this.groundLayers[0], this.imageSets[this.tileSetIndex], this.cameraPosition[0] + this.gameVars[19], this.cameraPosition[1] + this.gameVars[20], this.mapModules[this.scrollMode], null, 240, 260);
            }

            if (this.groundLayers[2] != null) {
                this.host.drawTiles(this.groundLayers[2], this.imageSets[this.tileSetIndex], this.cameraPosition[0] + this.gameVars[19], this.cameraPosition[1] + this.gameVars[20], this.mapModules[this.scrollMode], null, 240, 260);
            }

            if (this.bowSprite != null) {
                for (int n = 0; n < 5; ++n) {
                    if (this.bowSprite.matrix[n][11] == 0) {
                        this.drawEntity(this.bowSprite.matrix[n], 0, 0, 26);
                    }
                }
            }

            if (this.roomCreatures != null) {
                for (int n = 0; n < this.roomCreatures.length; ++n) {
                    // Only frame sets 1 to 10 are drawn here, below the player. Frame sets 11 to
                    // 19 are drawn after the player and only when gameVars[1] is 0.
                    if (this.roomCreatures[n] != null && this.roomCreatures[n].active && this.roomCreatures[n].frameSet >= 1 && this.roomCreatures[n].frameSet <= 10) {
                        // Culling keeps a 20 pixel margin on every side, so objects partly off
                        // screen are still drawn.
                        if (this.roomCreatures[n].visible && this.roomCreatures[n].frameSet >= 1 && this.roomCreatures[n].frameSet <= 10 && this.roomCreatures[n].posX + 20 >= viewX && this.roomCreatures[n].posX - 20 <= viewX + 240 && this.roomCreatures[n].posY + 20 >= viewY && this.roomCreatures[n].posY - 20 <= viewY + 260) {
                            this.host.drawUnit(this.roomCreatures[n], this.images, this.roleFrames, this.roleModules, this.actionData, this.frameAttackBoxes, this.frameBodyBoxes, this.cameraPosition[0] + this.gameVars[19], this.cameraPosition[1] + this.gameVars[20]);
                        }

                        if (this.roomCreatures[n].children != null) {
                            for (int group = 0; group < this.roomCreatures[n].children.length; ++group) {
                                if (this.roomCreatures[n].children[group] != null) {
                                    for (int k = 0; k < this.roomCreatures[n].children[group].length; ++k) {
                                        // Each child is culled on its own, so a child can show
                                        // while its parent is off screen.
                                        if (this.roomCreatures[n].children[group][k] != null && this.roomCreatures[n].children[group][k].posX + 20 >= viewX && this.roomCreatures[n].children[group][k].posX - 20 <= viewX + 240 && this.roomCreatures[n].children[group][k].posY + 20 >= viewY && this.roomCreatures[n].children[group][k].posY - 20 <= viewY + 260) {
                                            this.drawEntity(this.roomCreatures[n].children[group][k].matrix[0], this.roomCreatures[n].children[group][k].posX, this.roomCreatures[n].children[group][k].posY, this.roomCreatures[n].children[group][k].frameSet);
                                            this.host.drawUnit(this.roomCreatures[n].children[group][k], this.images, this.roleFrames, this.roleModules, this.actionData, this.frameAttackBoxes, this.frameBodyBoxes, this.cameraPosition[0] + this.gameVars[19], this.cameraPosition[1] + this.gameVars[20]);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            if (this.roomPickups != null) {
                for (int n = 0; n < this.roomPickups.length; ++n) {
                    if (this.roomPickups[n] != null && this.roomPickups[n].posX + 20 >= viewX && this.roomPickups[n].posX - 20 <= viewX + 240 && this.roomPickups[n].posY + 20 >= viewY && this.roomPickups[n].posY - 20 <= viewY + 260) {
                        this.drawEntity(this.roomPickups[n].matrix[0], this.roomPickups[n].posX, this.roomPickups[n].posY, this.roomPickups[n].frameSet);
                        this.host.drawUnit(this.roomPickups[n], this.images, this.roleFrames, this.roleModules, this.actionData, this.frameAttackBoxes, this.frameBodyBoxes, this.cameraPosition[0] + this.gameVars[19], this.cameraPosition[1] + this.gameVars[20]);
                    }
                }
            }

            if (this.decor != null) {
                for (int n = 0; n < this.decor.length; ++n) {
                    if (this.decor[n] != null && this.decor[n].posX + 20 >= viewX && this.decor[n].posX - 20 <= viewX + 240 && this.decor[n].posY + 20 >= viewY && this.decor[n].posY - 20 <= viewY + 260) {
                        this.drawEntity(this.decor[n].matrix[0], this.decor[n].posX, this.decor[n].posY, this.decor[n].frameSet);
                        this.host.drawUnit(this.decor[n], this.images, this.roleFrames, this.roleModules, this.actionData, this.frameAttackBoxes, this.frameBodyBoxes, this.cameraPosition[0] + this.gameVars[19], this.cameraPosition[1] + this.gameVars[20]);
                    }
                }
            }

            if (this.roomNpcs != null) {
                for (int n = 0; n < this.roomNpcs.length; ++n) {
                    // Items use a wider margin: 40 pixels horizontally, 75 above the view and 20
                    // below it.
                    if (this.roomNpcs[n] != null && this.roomNpcs[n].posX + 40 >= viewX && this.roomNpcs[n].posX - 40 <= viewX + 240 && this.roomNpcs[n].posY + 75 >= viewY && this.roomNpcs[n].posY - 20 <= viewY + 260) {
                        this.host.drawUnit(this.roomNpcs[n], this.images, this.roleFrames, this.roleModules, this.actionData, this.frameAttackBoxes, this.frameBodyBoxes, this.cameraPosition[0] + this.gameVars[19], this.cameraPosition[1] + this.gameVars[20]);

                        for (int k = 0; k < this.roomNpcs[n].matrix.length; ++k) {
                            // Parts with column 11 at 0 are drawn at 0,0. Other parts use their
                            // own columns 5 and 6, except part 0, which follows the player 60
                            // pixels lower and is hidden while locked.
                            if (this.roomNpcs[n].matrix[k][11] == 0) {
                                this.drawEntity(this.roomNpcs[n].matrix[k], 0, 0, this.roomNpcs[n].frameSet);
                            } else if (k == 0) {
                                if (!this.locked) {
                                    this.drawEntity(this.roomNpcs[n].matrix[k], this.player.posX, this.player.posY + 60, this.roomNpcs[n].frameSet);
                                }
                            } else {
                                this.drawEntity(this.roomNpcs[n].matrix[k], this.roomNpcs[n].matrix[k][5], this.roomNpcs[n].matrix[k][6], this.roomNpcs[n].frameSet);
                            }
                        }
                    }
                }
            }

            if (this.portals != null) {
                for (int n = 0; n < this.portals.length; ++n) {
                    // Enemies are culled horizontally only and are drawn at any height.
                    if (this.portals[n] != null && this.portals[n].posX + 35 >= viewX && this.portals[n].posX - 35 <= viewX + 240) {
                        this.host.drawUnit(this.portals[n], this.images, this.roleFrames, this.roleModules, this.actionData, this.frameAttackBoxes, this.frameBodyBoxes, this.cameraPosition[0] + this.gameVars[19], this.cameraPosition[1] + this.gameVars[20]);

                        for (int k = 0; k < this.portals[n].matrix.length; ++k) {
                            if (this.portals[n].matrix[k][11] == 0) {
                                this.drawEntity(this.portals[n].matrix[k], 0, 0, this.portals[n].frameSet);
                            } else if (k == 0) {
                                if (!this.locked) {
                                    this.drawEntity(this.portals[n].matrix[k], this.player.posX, this.player.posY + 60, this.portals[n].frameSet);
                                }
                            } else {
                                this.drawEntity(this.portals[n].matrix[k], this.portals[n].matrix[k][5], this.portals[n].matrix[k][6], this.portals[n].frameSet);
                            }
                        }
                    }
                }
            }
        }

        if (this.player != null && this.images[this.player.frameSet] != null) {
            // the player blinks while the timer runs
            if (this.player.active && (this.shieldTimers[0] == 0 || this.shieldTimers[0] > 0 && this.shieldTimers[0] % 2 == 0)) {
                this.host.drawUnit(this.player, this.images, this.roleFrames, this.roleModules, this.actionData, this.frameAttackBoxes, this.frameBodyBoxes, this.cameraPosition[0] + this.gameVars[19], this.cameraPosition[1] + this.gameVars[20]);
            }
            // The label is drawn even on frames where the blinking player is not.
            this.drawHitboxes(this.player, this.cameraPosition[0] + this.gameVars[19], this.cameraPosition[1] + this.gameVars[20]);
        }

        if (this.gameVars[1] == 0 && this.roomCreatures != null) {
            for (int n = 0; n < this.roomCreatures.length; ++n) {
                if (this.roomCreatures[n] != null && this.roomCreatures[n].active && this.roomCreatures[n].frameSet >= 11 && this.roomCreatures[n].frameSet <= 19) {
                    if (this.roomCreatures[n].visible && this.roomCreatures[n].frameSet >= 11 && this.roomCreatures[n].frameSet <= 19) {
                        this.host.drawUnit(this.roomCreatures[n], this.images, this.roleFrames, this.roleModules, this.actionData, this.frameAttackBoxes, this.frameBodyBoxes, this.cameraPosition[0] + this.gameVars[19], this.cameraPosition[1] + this.gameVars[20]);
                    }

                    // This label gets the camera offset without gameVars[19] and gameVars[20], unlike the
                    // units drawn beside it.
                    this.drawHitboxes(this.roomCreatures[n], this.cameraPosition[0], this.cameraPosition[1]);
                    if (this.roomCreatures[n].children != null) {
                        for (int group = 0; group < this.roomCreatures[n].children.length; ++group) {
                            if (this.roomCreatures[n].children[group] != null) {
                                for (int k = 0; k < this.roomCreatures[n].children[group].length; ++k) {
                                    if (this.roomCreatures[n].children[group][k] != null && this.roomCreatures[n].children[group][k].posX + 20 >= viewX && this.roomCreatures[n].children[group][k].posX - 20 <= viewX + 240 && this.roomCreatures[n].children[group][k].posY + 20 >= viewY && this.roomCreatures[n].children[group][k].posY - 20 <= viewY + 260) {
                                        this.drawEntity(this.roomCreatures[n].children[group][k].matrix[0], this.roomCreatures[n].children[group][k].posX, this.roomCreatures[n].children[group][k].posY, this.roomCreatures[n].children[group][k].frameSet);
                                        this.host.drawUnit(this.roomCreatures[n].children[group][k], this.images, this.roleFrames, this.roleModules, this.actionData, this.frameAttackBoxes, this.frameBodyBoxes, this.cameraPosition[0] + this.gameVars[19], this.cameraPosition[1] + this.gameVars[20]);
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
            this.host.drawTiles(this.foregroundLayers[0], this.imageSets[this.tileSetIndex], this.cameraPosition[0] + this.gameVars[19], this.cameraPosition[1] + this.gameVars[20], this.mapModules[this.scrollMode], null, 240, 260);
            if (this.roomCreatures != null) {
                for (int n = 0; n < this.roomCreatures.length; ++n) {
                    if (this.roomCreatures[n] != null && this.roomCreatures[n].matrix != null) {
                        for (int k = 0; k < this.roomCreatures[n].matrix.length; ++k) {
                            if (this.roomCreatures[n].matrix[k][11] == 0) {
                                this.drawEntity(this.roomCreatures[n].matrix[k], 0, 0, this.roomCreatures[n].frameSet);
                            } else {
                                this.drawEntity(this.roomCreatures[n].matrix[k], this.roomCreatures[n].matrix[k][5], this.roomCreatures[n].matrix[k][6], this.roomCreatures[n].frameSet);
                            }
                        }
                    }
                }
            }

            if (this.effectSprite != null) {
                for (int n = 0; n < this.effectSprite.matrix.length; ++n) {
                    if (this.effectSprite.matrix[n][11] == 0) {
                        this.drawEntity(this.effectSprite.matrix[n], 0, 0, 26);
                    }
                }
            }

            if (this.effects != null && this.effects.length > 0) {
                for (int n = 0; n < this.effects.length; ++n) {
                    if (this.effects[n] != null) {
                        this.host.drawUnit(this.effects[n], this.images, this.roleFrames, this.roleModules, this.actionData, this.frameAttackBoxes, this.frameBodyBoxes, this.cameraPosition[0] + this.gameVars[19], this.cameraPosition[1] + this.gameVars[20]);
                    }
                }
            }

            if (this.flags[0] == 0) {
                // An active event whose type in eventDefinitions is 1, 3 or 4 draws the title with false.
                // No active event, or any other type, draws it with true.
                if (this.activeEvent[0] != 0 && (this.activeEvent[0] == 0 || this.eventDefinitions[this.activeEvent[0]][1] == 1 || this.eventDefinitions[this.activeEvent[0]][1] == 3 || this.eventDefinitions[this.activeEvent[0]][1] == 4)) {
                    this.host.drawChapterTitle(false, this.stage);
                } else {
                    this.host.drawChapterTitle(true, this.stage);
                }
            }
        }

        // The bottom 30 pixel strip is cleared to black after the world is drawn, so nothing from
        // the world shows behind the status panel.
        this.host.fillRect(0, 290, 240, 30, 0);
        this.host.drawStatusPanel(this.images, this.overlaySprite, this.player, this.gameVars[47], this.gameVars[68], this.gameVars[22], this.stageEvents[this.stage], this.activeEvent[0], this.eventDefinitions, this.texts, this.roleFrames, this.roleModules);
        if (this.gameVars[1] == 0 && this.bowSprite != null) {
            // The vertical position is measured up from the 320 pixel bottom edge. For example,
            // cameraPosition[1]=0 and gameVars[20]=0 give 320-72=248.
            this.drawEntity(this.bowSprite.matrix[6], this.cameraPosition[0] + 28 + this.gameVars[19], 320 - (this.cameraPosition[1] + 72 + this.gameVars[20]), 28);
            this.drawEntity(this.bowSprite.matrix[7], this.cameraPosition[0] + 28 + this.gameVars[19], 320 - (this.cameraPosition[1] + 72 + this.gameVars[20]), 26);
            this.drawEntity(this.bowSprite.matrix[8], this.cameraPosition[0] + 28 + this.gameVars[19], 320 - (this.cameraPosition[1] + 72 + this.gameVars[20]), 28);
            this.drawEntity(this.bowSprite.matrix[9], 120, -160, 39);
        }

        if (this.gameVars[1] == 1) {
            this.gameVars[1] = 0;
        }

        // The full-screen alpha fill is drawn last, so it covers the world and the status panel
        // alike.
        if (this.gameVars[72] == 1) {
            this.host.fillAlphaRect(this.fadeOverlay[0], this.fadeOverlay[1], 0, 0, 240, 320, null);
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
        if (this.stateCounters[0] >= this.stateCounters[1]) {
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
                    this.handleEventDialog(this.pressed);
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
                                    this.handleTitleMenu(this.pressed);
                                }
                                break;
                            }
                            case 3: {
                                this.handleSoundSettings(this.pressed);
                                break;
                            }
                            case 4: {
                                this.handleHelpPages(this.pressed);
                                break;
                            }
                            case 5: {
                                this.handleAboutPage(this.pressed);
                                break;
                            }
                            case 3 + 8: {
                                this.handleStatusTabs(this.pressed);
                                break;
                            }
                            case 12: {
                                this.handleShop(this.pressed);
                                break;
                            }
                            case 13: {
                                this.handleMapView(this.pressed);
                                break;
                            }
                            case 15 + 3: {
                                this.handleIntroStory(this.pressed);
                                break;
                            }
                            case 15 + 6: {
                                this.handleLastAreaStory(this.pressed);
                                break;
                            }
                            case 15 + 12: {
                                this.handleEndingStory(this.pressed);
                                break;
                            }
                            case 28: {
                                this.onKeyAttack(this.pressed);
                                break;
                            }
                            case 29: {
                                this.handleUpgradeChooser(this.pressed);
                                break;
                            }
                            case 30: {
                                // This is the last case, so having no break does not fall into
                                // other code.
                                this.handlePageList(this.pressed);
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
                                        this.cancelTimedEvent();
                                        this.locked = true;
                                        this.setKeyState(-6, 0);
                                        this.setFlags(this.flags, 0 + 2);
                                        this.resetMenuSelections();
                                        this.stopMusic();
                                        this.menuSelections[0][0][0] = 4;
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
                                        this.setupSprite(this.overlaySprite, 0, 0, this.gameVars[13], this.gameVars[14], 1, 27, 1, 1, -1, 0, 0);
                                        this.setupSprite(this.overlaySprite, 1, 1, this.gameVars[13], this.gameVars[14], 1, 27, 1, 1, -1, 0, 0);
                                        this.setupSprite(this.overlaySprite, 2, 2, this.gameVars[13], this.gameVars[14], 1, 27, 1, 1, -1, 0, 0);
                                        this.setupSprite(this.overlaySprite, 3, 3, this.gameVars[13], this.gameVars[14], 1, 27, 1, 1, -1, 0, 0);
                                        this.setupSprite(this.overlaySprite, 8, 6, this.gameVars[13], this.gameVars[14], 1, 27, 1, 1, -1, 0, 0);
                                        this.setupSprite(this.overlaySprite, 9, 7, this.gameVars[13], this.gameVars[14], 1, 27, 1, 1, -1, 0, 0);
                                        this.setupSprite(this.overlaySprite, 10, 8, this.gameVars[13], this.gameVars[14], 1, 27, 1, 1, -1, 0, 0);
                                        this.setupSprite(this.overlaySprite, 11, 9, this.gameVars[13], this.gameVars[14], 1, 27, 1, 1, -1, 0, 0);
                                        // The room coordinate is the screen index plus the room
                                        // table base. For example, cameraPosition[0]=500 gives 2 plus the
                                        // table entry. Note that x divides by 240 and y by 320.
                                        this.gameVars[17] = (short) (this.cameraPosition[0] / 240 + this.stageRooms[this.stage][this.room * 3 + 1]);
                                        this.gameVars[18] = (short) (this.cameraPosition[1] / 320 + this.stageRooms[this.stage][this.room * 3 + 2]);
                                        this.cancelTimedEvent();
                                        this.locked = true;
                                        this.setState(this.state, 7);
                                        this.setFlags(this.flags, 6 + 7);
                                    }

                                    if (this.getKeyState(-7) == 1) {
                                        this.setKeyState(-7, 0);
                                        this.cancelTimedEvent();
                                        this.locked = true;
                                        this.setState(this.state, 4);
                                        this.setFlags(this.flags, 3 + 8);
                                        this.stopMusic();
                                        this.resetMenuSelections();
                                        this.clearOverlay();
                                        this.setupSprite(this.overlaySprite, 0, 0, this.gameVars[13], this.gameVars[14], 1, 27, 1, 1, -1, 0, 0);
                                        this.setupSprite(this.overlaySprite, 1, 1, this.gameVars[13], this.gameVars[14], 1, 27, 1, 1, -1, 0, 0);
                                        this.setupSprite(this.overlaySprite, 2, 2, this.gameVars[13], this.gameVars[14], 1, 27, 1, 1, -1, 0, 0);
                                        this.setupSprite(this.overlaySprite, 3, 3, this.gameVars[13], this.gameVars[14], 1, 27, 1, 1, -1, 0, 0);
                                        this.setupSprite(this.overlaySprite, 4, 0, this.gameVars[13], this.gameVars[14], 1, 28, 1, 1, -1, 0, 0);
                                        this.setupSprite(this.overlaySprite, 5, 4, this.gameVars[13], this.gameVars[14], 1, 27, 1, 1, -1, 0, 0);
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
                                this.handlePauseMenu(this.pressed);
                                break;
                            }
                            case 13: {
                                this.handleMapView(this.pressed);
                                break;
                            }
                            case 14: {
                                this.handleInn(this.pressed);
                                break;
                            }
                            case 15 + 4: {
                                this.handleGameOver(this.pressed);
                                break;
                            }
                            case 15 + 8: {
                                this.handleInfoPanel(this.pressed);
                                break;
                            }
                            case 15 + 9: {
                                this.handleLevelUpPanel(this.pressed);
                                break;
                            }
                            case 15 + 10: {
                                this.handleBossIntro(this.pressed);
                                break;
                            }
                        }
                        break;
                    }
                    case 21: {
                        this.handleSoundPrompt(this.pressed);
                    }
                }
            }
        }

    }

    /**
     * Unlike handleLastAreaStory, this also clears the selection and queues event 10 before returning to
     * state 7.
     */
    private void handleIntroStory(int key) {
        // The key is ignored. Only the value at 48 triggers the action, and it is cleared first so
        // it acts once.
        if (this.getKeyState(48) == 1) {
            this.setKeyState(48, 0);
            this.activeEvent[0] = 0;
            this.queueEvent(10);
            this.locked = false;
            this.setState(this.state, 7);
            this.setFlags(this.flags, 0);
            this.playStageMusic();
        }
    }

    private void handleLastAreaStory(int key) {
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
    private void handleEndingStory(int key) {
        if (this.getKeyState(48) == 1) {
            this.setKeyState(48, 0);
            this.cancelTimedEvent();
            this.locked = false;
            this.setState(this.state, 7);
            this.setFlags(this.flags, 0);
        }
    }

  public void handleTitleMenu(int keyCode)
  {
    // Runs when any of the keys -6, -5 or 53 reads 1. The branch is picked by the event type of
    // the cell under the current slot's cursor, and all three keys are cleared afterwards whatever
    // the case did.
    if (getKeyState(-6) == 1 || getKeyState(-5) == 1 || getKeyState(53) == 1) {
      switch (titleMenuEntries[menuSelections[currentTab][tabSteps[currentTab]][0]]) {
        case 0:
          if (phase == 0) {
            // In phase 0 with gameVars[34] zero or below, the screen switches to state 2 at
            // once. Otherwise it only moves to phase 1, so a second press is needed to leave.
            if (gameVars[34] <= 0) {
              titleValues[10] = (short)randomInt(6);
              setState(state, 2);
            } else {
              phase = 1;
            }
          } else if (phase == 1) {
            // Only key -6 confirms in phase 1. A 53 or -5 press still falls through and gets
            // cleared below without leaving.
            if (getKeyState(-6) == 1) {
              DataReader is = new DataReader(saveStoreName);
              byte[] blankRecord = new byte[is.getRecord(1).length];
              // A blank record of the same length with a header of -1, so gameVars[34] becomes -1.
              blankRecord[0] = -1;
              is.setRecord(1, blankRecord, 0, blankRecord.length);
              is.close();
              is = null;
              gameVars[34] = blankRecord[0];
              titleValues[10] = (short)randomInt(6);
              titleMenuSprite = null;
              setState(state, 2);
            }
          }

          break;

        case 1:
          titleValues[10] = (short)randomInt(6);
          titleMenuSprite = null;
          setState(state, 2);
          break;

        case 2:
          stopMusic();
          gameVars[66] = 0;
          gameVars[67] = 3;
          clearOverlay();
          // Two effects are started on overlaySprite with indices 0 and 1. They share the
          // position held in gameVars[13] and gameVars[14].
          setupSprite(overlaySprite, 0, 0, gameVars[13], gameVars[14], 1, 27, 1, 1, -1, 0, 0);
          setupSprite(overlaySprite, 1, 1, gameVars[13], gameVars[14], 1, 27, 1, 1, -1, 0, 0);
          setState(state, 4);
          // Each ending case stores a different flag value (4, 3 or 5) while entering the same
          // state 4.
          setFlags(flags, 4);
          break;
        case 6:
          stopMusic();
          setState(state, 4);
          setFlags(flags, 3);
          break;
        case 3:
          stopMusic();
          setState(state, 4);
          setFlags(flags, 5);
          break;
        case 7:
          host.quit();
          break;
      }
      // Music is stopped again after the switch, so every case, including unmatched event types,
      // ends silent.
      stopMusic();
      setKeyState(-6, 0);
      setKeyState(-5, 0);
      setKeyState(53, 0);
      return;
    }
    // Keys -7 and -11 clear only the slot given by index. Leaving phase 1 this way returns to
    // phase 0 and restarts music track 8.
    if (getKeyState(-7) == 1 || getKeyState(-11) == 1) {
      setKeyState(keyCode, 0);
      if (phase == 1) {
        phase = 0;
        playMusic(8, -1);
      }
      return;
    }
  }

  public void handleInput(int keyCode)
  {
    // Key 57 starts action 13 only from the listed actions. It also needs gameVars[6] above
    // zero, or else enough points to cover the unit cost.
    if (getKeyState(57) == 1 && (player.scriptIds[0] == 1 || player.scriptIds[0] == 0 || player.scriptIds[0] == 2 || player.scriptIds[0] == 3 || player.scriptIds[0] == 7 || player.scriptIds[0] == 17 || player.scriptIds[0] == 10 || player.scriptIds[0] == 12)
        && (gameVars[6] > 0 || gameVars[6] == 0 && player.mana[0] - specialAttackCost(weaponTable[player.kind][11]) >= 0)) {
      // the cost is only paid while gameVars[6] is zero
      if (gameVars[6] == 0) {
        player.mana[0] -= specialAttackCost(weaponTable[player.kind][11]);
      }
      setScript(player, 13, 0);
    }

    if (player.scriptIds[0] == 12) {
      if (getKeyState(53) != 1 && getKeyState(-5) != 1) {
        gameVars[56] = 0;
      } else {
        gameVars[56] = 1;
      }
    }

    // gameVars[57] stays set only while the action is 11, 16 or 12 and key 53 or -5 is still
    // held.
    if (gameVars[57] == 1) {
      if (player.scriptIds[0] != 11 && player.scriptIds[0] != 16 && player.scriptIds[0] != 12) {
        gameVars[57] = 0;
      } else if (getKeyState(53) != 1 && getKeyState(-5) != 1) {
        gameVars[57] = 0;
      }
    }

    // The branches run in priority order: gameVars[37], then gameVars[49], then the normal
    // action start. Only the first that applies handles keys 53 and -5.
    if (gameVars[37] == 1) {
      if (getKeyState(53) == 1 || getKeyState(-5) == 1) {
        setKeyState(53, 0);
        setKeyState(-5, 0);
        queueEvent(55);
      }
    } else if (gameVars[49] == 1) {
      if (getKeyState(53) == 1 || getKeyState(-5) == 1) {
        setKeyState(53, 0);
        setKeyState(-5, 0);
        if (gameMode == 1 && stageData[0][2] > stageData[0][3]) {
          startStage(0);
        } else if (clearedFlags[nearbyPortal[0]][0] == 0) {
          if (clearedFlags[nearbyPortal[0]][1] == 0) {
            switch (nearbyPortal[0]) {
              case 2:
                queueEvent(59);
                break;
              case 3:
                queueEvent(60);
                break;
              case 4:
                queueEvent(61);
                break;
              case 5:
                queueEvent(62);
                break;
              case 6:
                queueEvent(63);
                break;
              case 7:
                queueEvent(64);
                break;
              case 8:
                queueEvent(65);
                break;
            }
          } else {
            // titleValues[19] makes event 56 fire only the first time. Every later pass fires 57.
            if (titleValues[19] == 0) {
              titleValues[19] = 1;
              queueEvent(56);
            } else {
              queueEvent(57);
            }
          }
        } else {
          titleValues[10]++;
          titleValues[10] = titleValues[10] >= tipCount() ? 0 : titleValues[10];
          queueEvent(133);
        }
      }
    } else if ((getKeyState(53) == 1 || getKeyState(-5) == 1) && gameVars[57] == 0
        && (player.scriptIds[0] == 1 || player.scriptIds[0] == 0 || player.scriptIds[0] == 2 || player.scriptIds[0] == 3
            || player.scriptIds[0] == 7 || player.scriptIds[0] == 17 || player.scriptIds[0] == 8 || player.scriptIds[0] == 14
            || player.scriptIds[0] == 9 || player.scriptIds[0] == 10 || player.scriptIds[0] == 12)) {
      gameVars[57] = 1;
      if (player.toggles[5]) {
        setScript(player, 11, 0);
      } else {
        setScript(player, 16, 0);
      }
      player.restartRequested = true;
    }

    if (getKeyState(KEY_2) == 1 || getKeyState(-1) == 1) {
      setKeyState(KEY_2, 0);
      setKeyState(-1, 0);
      // Keys 50 and -1 have two uses. When status[4] is set, they go to action 14 from action 8 or
      // 9. When status[5] is set, they switch status[5] to status[4] and start action 8.
      if (player.toggles[4] && !player.toggles[6]) {
        if (player.scriptIds[0] == 8 || player.scriptIds[0] == 9) {
          if (player.toggles[14]) {
            player.toggles[14] = false;
          }
          player.toggles[6] = true;
          player.applySpeeds(speedTables[0]);
          player.moveBits |= 1;
          setScript(player, 14, 0);
          setAnimation(player, 14, 0);
          player.restartRequested = true;
        }
      } else if (player.toggles[5] && !player.toggles[9] && !player.toggles[4] &&
                 (player.scriptIds[0] == 0 || player.scriptIds[0] == 1 || player.scriptIds[0] == 3 ||
                  player.scriptIds[0] == 10 || player.scriptIds[0] == 12 || player.scriptIds[0] == 15 ||
                  player.scriptIds[0] == 7 || player.scriptIds[0] == 17 || player.scriptIds[0] == 2 ||
                  player.scriptIds[0] == 11 || player.scriptIds[0] == 13))
      {
        player.moveBits |= 1;
        player.toggles[4] = true;
        player.toggles[5] = false;
        player.applySpeeds(speedTables[0]);
        setScript(player, 8, 0);
        setAnimation(player, 9, 1);
        player.restartRequested = true;
      }
    }

    if (getKeyState(49) == 1 || getKeyState(51) == 1) {
      // Keys 49 and 51 repeat the move of keys 50 and -1 but set status[14]. The second check is
      // not an else, so both can run in one call. The first changes status[4] and actions only
      // through these calls.
      if (player.toggles[4] && !player.toggles[6] && (player.scriptIds[0] == 8 || player.scriptIds[0] == 9)) {
        player.toggles[14] = true;
        player.toggles[6] = true;
        player.applySpeeds(speedTables[0]);
        setScript(player, 14, 0);
        setAnimation(player, 14, 0);
        player.restartRequested = true;
      }
      if (player.toggles[5] && !player.toggles[9] && !player.toggles[4]
          && (player.scriptIds[0] == 0 || player.scriptIds[0] == 1 || player.scriptIds[0] == 3 ||
              player.scriptIds[0] == 10 || player.scriptIds[0] == 15 || player.scriptIds[0] == 2)
         ) {
        player.moveBits |= 1;
        player.toggles[4] = true;
        player.toggles[5] = false;
        player.toggles[14] = true;
        player.applySpeeds(speedTables[0]);
        setScript(player, 8, 0);
        setAnimation(player, 9, 1);
        player.restartRequested = true;
      }

      // keep the two low bits, replace the rest
      if (getKeyState(49) == 1) {
        player.diagonalJumpBits &= 3;
        player.diagonalJumpBits |= 1 << 2;
      }
      if (getKeyState(51) == 1) {
        player.diagonalJumpBits &= 3;
        player.diagonalJumpBits |= 1 << 3;
      }
      setKeyState(49, 0);
      setKeyState(51, 0);
    }

    if (getKeyState(-2) == 1 || getKeyState(KEY_8) == 1) {
      player.toggles[16] = true;
      setKeyState(-2, 0);
      setKeyState(KEY_8, 0);
    }

    // Skipped only while action 15 runs with status[5] set. Key 52 or -3 takes priority over 54 or
    // -4, and both keep the low two state bits.
    if (player.scriptIds[0] != 15 || player.scriptIds[0] == 15 && !player.toggles[5]) {
      if (getKeyState(KEY_4) != 1 && getKeyState(-3) != 1) {
        if (getKeyState(KEY_6) == 1 || getKeyState(-4) == 1) {
          player.moveBits &= 3;
          player.moveBits |= 8;
          if (player.toggles[14]) {
            player.toggles[14] = false;
          }
        }
      } else {
        player.moveBits &= 3;
        player.moveBits |= 4;
        if (player.toggles[14]) {
          player.toggles[14] = false;
        }
      }
    }
  }

  public void onKeyPressed(int keyCode)
  {
    pressed = keyCode;
    active = true;
    counter = 0;
  }

  public void onKeyReleased(int keyCode)
  {
    active = false;
    pressed = 0;
  }

  // moves cameraPosition one step toward the actor (or the given point), clamped to cameraBounds;
  // returns whether it is still moving
  private boolean updateScroll(Actor actor, int destX, int destY, int currentX, int currentY)
  {
    boolean scrollingX = false, scrollingY = false;
    int prevCameraX = 0, prevCameraYUp = 0, prevCameraYDown = 0;
    int cameraX = 0;
    int cameraY = 0;
    if (actor != null) {
      // The target keeps the actor 80 above the view top. It sits 108 from the left edge when the
      // actor faces 1, and 144 when it faces 2. Any other facing leaves the X target at 0.
      cameraY = actor.posY - 80;
      switch (actor.dir) {
        case 1:
          cameraX = actor.posX - 96 - 12;
          break;

        case 2:
          cameraX = actor.posX - 144;
          break;
      }
    } else {
      cameraY = destY;
      cameraX = destX;
    }

    int speedX = 12;
    int speedY = 0;
    int speedYActor = 0;
    // The vertical speed is 40 whichever way the camera moves, and 0 when it is already level.
    if (cameraPosition[1] > cameraY) {
      speedY = 40;
    } else if (cameraPosition[1] < cameraY) {
      speedY = 40;
    }

    if (cameraY < 0) {
      cameraY = 0;
    }

    // The view is 240 wide, so X is limited to the range from cameraBounds[0] to cameraBounds[1] -
    // 240. Y uses cameraBounds[3] as the top and cameraBounds[2] - 260 as the bottom.
    if (cameraX < cameraBounds[0]) {
      cameraX = cameraBounds[0];
    } else if (cameraX > cameraBounds[1] - 240) {
      cameraX = cameraBounds[1] - 240;
    }

    if (cameraPosition[0] < cameraX) {
      if (cameraPosition[0] < cameraBounds[1] - 240) {
        prevCameraX = cameraPosition[0];
        cameraPosition[0] += speedX;
        scrollingX = true;
        if (cameraPosition[0] >= cameraX) {
          cameraPosition[0] = cameraX;
        }

        // Each step passes the distance actually moved after the snap, not the full speed. For
        // example, a 5-pixel gap moves the layers by 5, not 12.
        applyScrollStep(0, speedX, speedY, cameraPosition[0] - prevCameraX);
      }
    } else if (cameraPosition[0] > cameraX &&
               cameraPosition[0] > cameraBounds[0]) {
      prevCameraX = cameraPosition[0];
      cameraPosition[0] -= speedX;
      scrollingX = true;
      if (cameraPosition[0] <= cameraX) {
        cameraPosition[0] = cameraX;
      }

      applyScrollStep(1, speedX, speedY, prevCameraX - cameraPosition[0]);
    }

    // Near an edge, a leftover gap smaller than one step is snapped shut. Reaching the edge
    // reports no movement even if the target lies beyond it.
    if (cameraPosition[0] <= cameraBounds[0]) {
      if (cameraBounds[0] - cameraPosition[0] < speedX) {
        cameraPosition[0] = cameraBounds[0];
      }

      if (cameraPosition[0] == cameraBounds[0]) {
        scrollingX = false;
      }
    } else if (cameraPosition[0] >=
               cameraBounds[1] - 240) {
      if (cameraPosition[0] -
          (cameraBounds[1] - 240) <
          speedX) {
        cameraPosition[0] = cameraBounds[1] -
                         240;
      }

      if (cameraPosition[0] ==
          cameraBounds[1] - 240) {
        scrollingX = false;
      }
    }

    if (cameraPosition[1] > cameraY) {
      if (cameraPosition[1] > cameraBounds[3]) {
        prevCameraYUp = cameraPosition[1];
        cameraPosition[1] -= speedY;
        scrollingY = true;
        if (cameraPosition[1] <= cameraY) {
          cameraPosition[1] = cameraY;
        }

        applyScrollStep(2, speedX, speedY, prevCameraYUp - cameraPosition[1]);
      }
    } else if (cameraPosition[1] < cameraY && 
        cameraPosition[1] < cameraBounds[2] - 260) {
      prevCameraYDown = cameraPosition[1];
      cameraPosition[1] += speedY;
      scrollingY = true;
      if (cameraPosition[1] >= cameraY) {
        cameraPosition[1] = cameraY;
      }

      applyScrollStep(3, speedX, speedY, cameraPosition[1] - prevCameraYDown);
    }

    if (cameraPosition[1] >=
        cameraBounds[2] - 260) {
      if (cameraPosition[1] + 260 - cameraBounds[2] <
          speedY) {
        cameraPosition[1] = cameraBounds[2] -
                         260;
      }

      if (cameraPosition[1] ==
          cameraBounds[2] - 260) {
        scrollingY = false;
      }
    } else if (cameraPosition[1] <= cameraBounds[3]) {
      if (cameraBounds[3] - cameraPosition[1] < speedY) {
        cameraPosition[1] = cameraBounds[3];
      }

      if (cameraPosition[1] == cameraBounds[3]) {
        scrollingY = false;
      }
    }

    return scrollingX | scrollingY;
  }

  private void applyScrollStep(int direction, int dx, int dy, int delta)
  {
    int scrollSpeed = delta;
    int scrollSpeedY = delta;
    switch (direction) {
      case 0:
        switch (scrollMode) {
          case 0:
          case 3:
            resetScrollOffsets();
            break;
          case 2:
            // The parallax layer moves a quarter of the camera delta and wraps inside 0 to 239.
            // For example, with a delta of 12 it moves by 3.
            scrollOffsets[1][0] += scrollSpeed / 4;
            if (scrollOffsets[1][0] >= 240) {
              scrollOffsets[1][0] = 0;
            }
            break;
        }
        break;
      case 1:
        switch (scrollMode) {
          case 0:
          case 3:
            resetScrollOffsets();
            break;
          case 2:
            scrollOffsets[1][0] -= scrollSpeed / 4;
            if (scrollOffsets[1][0] < 0) {
              scrollOffsets[1][0] += 240;
            }
            break;
        }
        break;
      case 2:
        switch (scrollMode) {
          case 0:
          case 3:
            resetScrollOffsets();
            break;
          case 2:
            scrollOffsets[1][1] = cameraPosition[1] + gameVars[20];
            break;
        }
        break;
      case 3:
        switch (scrollMode) {
          case 0:
          case 3:
            resetScrollOffsets();
            break;
          case 2:
            scrollOffsets[1][1] = cameraPosition[1] + gameVars[20];
            break;
        }
        break;
    }
  }

  private int[] computeCameraFor(Actor actor)
  {
    int[] result = new int[2];
    int cameraX;
    int cameraY = actor.posY - 80;
    if (cameraY < 0) {
      cameraY = 0;
    }

    switch (actor.dir) {
      case 1:
        // This uses 96 where updateScroll uses 108, so the two targets differ by 12 when facing 1.
        // Y is also clamped to at least 0 before the bounds are applied.
        cameraX = actor.posX - 96;
        result[0] = cameraX;
        break;

      case 2:
        cameraX = actor.posX - 144;
        result[0] = cameraX;
        break;
    }

    if (result[0] < cameraBounds[0]) {
      result[0] = cameraBounds[0];
    } else if (result[0] >
               cameraBounds[1] - 240) {
      result[0] =
          cameraBounds[1] - 240;
    }

    result[1] = cameraY;
    if (result[1] > cameraBounds[2] - 260) {
      result[1] = cameraBounds[2] -
                  260;
    } else if (result[1] < cameraBounds[3]) {
      result[1] = cameraBounds[3];
    }

    return result;
  }

  private void resetScrollOffsets()
  {
    switch (scrollMode) {
      case 0:
      case 3:
        // Modes 0 and 3 scroll all three layers at half the camera speed. Modes 1 and 2 pin layer
        // 1 horizontally and offset its Y by gameVars[20].
        scrollOffsets[0][0] = cameraPosition[0] / 2;
        scrollOffsets[2][0] = cameraPosition[0] / 2;
        scrollOffsets[1][0] = cameraPosition[0] / 2;
        scrollOffsets[0][1] = cameraPosition[1] / 2;
        scrollOffsets[2][1] = cameraPosition[1] / 2;
        scrollOffsets[1][1] = cameraPosition[1] / 2;
        break;
      case 1:
      case 2:
        scrollOffsets[1][0] = 0;
        scrollOffsets[1][1] = cameraPosition[1] + gameVars[20];
        break;
    }
  }

    /**
     * Called once per frame. Heavy loading is spread across counter values so no single frame does
     * all the work; reordering those cases changes what is loaded before it is used.
     */
    public void refresh() {
        animateSceneSprites();
        // state[0] selects the state: 0 and 25 are timed waits, 1 and 2 load, 4 scrolls text, 7
        // is play, 22 changes room, 26 changes area.
        switch (state[0]) {
            case 0:
                stateCounters[0]++;
                // State 0 lasts 15 frames, clears the effect images, then goes to state 25.
                stateCounters[1] = 15;
                if (stateCounters[0] >= stateCounters[1]) {
                    stateCounters[0] = 0;
                    for (int i = 0; i < cachedImages.length; i++) {
                        cachedImages[i] = null;
                    }
                    setState(state, 25);
                }
                break;
            case 1:
                // loading is spread over several frames
                stateCounters[2]++;
                stateCounters[3] = 12;
                switch (stateCounters[2]) {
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
                    // This case runs only when the counter hits exactly 10, so the stage store
                    // loads and the music channel unmutes once per pass through this state.
                    case 10:
                        {
                            loadState();
                            this.audio.unmuteChannel(1);
                            break;
                        }
                    default:
                        break;
                }
                // On leaving, stateCounters[3] is preset to 50. titleValues[10] steps to the next tip and
                // wraps to 0 at tipCount(); with 6 tips it goes 4, 5, 0.
                if (stateCounters[2] >= stateCounters[3]) {
                    stateCounters[2] = 0;
                    stateCounters[3] = 50;
                    titleValues[10]++;
                    titleValues[10] = titleValues[10] >= tipCount() ? 0 : titleValues[10];
                    setState(state, 21);
                }
                break;
            case 2:
                // Main load runs for 41 frames, counts 1 to 40; the exit test below uses > rather
                // than >=.
                stateCounters[3] = 40;
                stateCounters[2]++;
                switch (stateCounters[2]) {
                    case 2:
                        // Group 33 is released here, after state 1 loaded and prepared it.
                        releaseImages(33);
                        releaseRoleAssets(33);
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
                            gameVars[34] = bs[0];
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
                            // buildSellList runs for both new and loaded games.
                            buildSellList();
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
                            loadPortals();
                            gameVars[35] = 0;
                            gameVars[86] = 0;
                            // Only a loaded game places units of type 29 and sets gameVars[86] to 1.
                            if (gameVars[34] >= 0) {
                                gameVars[35] = 0;
                                gameVars[86] = 1;
                                if (roomNpcs != null) {
                                    for (int i = 0; i < roomNpcs.length; i++) {
                                        if (roomNpcs[i].frameSet == 29) {
                                            setAnimation(roomNpcs[i], 0, 0);
                                        }
                                    }
                                }
                            }
                            // Row layout is room*3: the map id sits at +0. The previous map module
                            // is dropped before the new one is read, so only one module is held at
                            // a time.
                            mapId = stageRooms[stage][room * 3];
                            tileSetIndex = mapIndex(stage, mapId);
                            mapModules[scrollMode] = null;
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
                            setCameraBounds(0, mapWidth, mapHeight, 0);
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
                        cameraPosition = computeCameraFor(player);
                        loadMonsters();
                        setupEffects();
                        stopMusic();
                        break;
                    case 36:
                        roomPickups = spawnUnits(room, actorTable[stage]);
                        gameVars[24] = 0;
                        decor = buildSprites(room, itemTable[stage]);
                        staminaDelay[0] = 0;
                        break;
                    default:
                        break;
                }
                // The state ends on the frame after count 40, so case 36 always runs before it.
                if (stateCounters[2] > stateCounters[3]) {
                    stateCounters[2] = 0;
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
                stateCounters[3] = 10;
                stateCounters[2]++;
                switch (stateCounters[2]) {
                    case 1:
                        for (int i = 1; i <= 19; i++) {
                            releaseImages(i);
                            releaseRoleAssets(i);
                        }
                        roomCreatures = null;
                        collectGarbage();
                        clearKeys();
                        break;
                    case 5:
                        {
                            // The world cell is the camera position divided by screen size
                            // (240x320) plus the room's offset. It is computed from the old room
                            // before room is switched.
                            gameVars[17] = (short) (cameraPosition[0] / 240 + stageRooms[stage][room * 3 + 1]);
                            gameVars[18] = (short) (cameraPosition[1] / 320 + stageRooms[stage][room * 3 + 2]);
                            room = this.nextRoom;
                            mapId = stageRooms[stage][room * 3];
                            tileSetIndex = mapIndex(stage, mapId);
                            mapModules[scrollMode] = null;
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
                            if (game.Actor.shotPatterns[player.state].length > 0) {
                                player.shotBoxes = new int[10][][];
                                for (int i = 0; i < player.shotBoxes.length; i++) {
                                    player.shotBoxes[i] = new int[game.Actor.shotPatterns[player.state][weaponTable[i][7]][6]][15];
                                }
                            }
                            player.shotBoxCounts = new byte[10];
                            bowSprite = new game.Actor();
                            bowSprite.matrix = new int[10][12];
                            loadArrowSprites();
                            clearKeys();
                            setCameraBounds(0, mapWidth, mapHeight, 0);
                            // The player is placed at startPos, which must already hold the entry
                            // point.
                            game.Actor.setPosition(player, startPos[0], startPos[1]);
                            break;
                        }
                    case 6:
                        cameraPosition = computeCameraFor(player);
                        updateCamera();
                        gameVars[22] = (short) indexIn((byte) room, roomEvents[0][stage]);
                        // Creatures spawn when there is no event or the event is not done (column
                        // 6 == 0). roomCreatures[0] must exist after loadMonsters for the column 1 ==
                        // 15 check.
                        if (gameVars[22] < 0 || gameVars[22] >= 0 && stageEvents[stage][gameVars[22]][6] == 0) {
                            loadMonsters();
                            if (gameVars[22] >= 0 && stageEvents[stage][gameVars[22]][1] == 15 && stageEvents[stage][gameVars[22]][0] == 0) {
                                game.Creature.startScript(roomCreatures[0], (byte) 13);
                            }
                        }
                        if (gameVars[22] >= 0 && stageEvents[stage][gameVars[22]][6] == 0) {
                            gameVars[71] = 1;
                            gameVars[45] = 0;
                        }
                        loadRoomNpcs();
                        loadPortals();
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
                        roomPickups = null;
                        // Actors must be respawned after loadPortals above, or the new room has
                        // none.
                        roomPickups = spawnUnits(room, actorTable[stage]);
                        decor = buildSprites(room, itemTable[stage]);
                        break;
                    case 7:
                        collectGarbage();
                        break;
                    default:
                        break;
                }
                if (stateCounters[2] >= stateCounters[3]) {
                    stateCounters[2] = 0;
                    // World cell is recomputed for the new room once the change finishes.
                    gameVars[17] = (short) (cameraPosition[0] / 240 + stageRooms[stage][room * 3 + 1]);
                    gameVars[18] = (short) (cameraPosition[1] / 320 + stageRooms[stage][room * 3 + 2]);
                    locked = false;
                    setState(state, 7);
                }
                break;
            case 25:
                stateCounters[0]++;
                stateCounters[1] = 12;
                if (stateCounters[0] >= stateCounters[1]) {
                    stateCounters[0] = 0;
                    for (int i = 0; i < cachedImages.length; i++) {
                        cachedImages[i] = null;
                    }
                    stateCounters[2] = 0;
                    stateCounters[3] = 50;
                    loadRoleImages(34);
                    // Picks a random starting tip index from 0 to 5 before loading begins.
                    titleValues[10] = (short) randomInt(6);
                    // Sets state[0] directly instead of calling setState.
                    state[0] = 1;
                }
                break;
            case 26:
                // area change
                stateCounters[3] = 2;
                stateCounters[2]++;
                switch (stateCounters[2]) {
                    case 1:
                        {
                            for (int i = 1; i <= 19; i++) {
                                releaseImages(i);
                                releaseRoleAssets(i);
                            }
                            roomCreatures = null;
                            collectGarbage();
                            mapId = stageRooms[stage][room * 3];
                            tileSetIndex = mapIndex(stage, mapId);
                            mapModules[scrollMode] = null;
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
                            if (game.Actor.shotPatterns[player.state].length > 0) {
                                player.shotBoxes = new int[10][][];
                                for (int i = 0; i < player.shotBoxes.length; i++) {
                                    player.shotBoxes[i] = new int[game.Actor.shotPatterns[player.state][weaponTable[i][7]][6]][15];
                                }
                            }
                            player.shotBoxCounts = new byte[10];
                            bowSprite = new game.Actor();
                            bowSprite.matrix = new int[10][12];
                            setCameraBounds(0, mapWidth, mapHeight, 0);
                            // Entry tile is (2,3) in area 1 and (6,5) elsewhere.
                            if (stage == 1) {
                                game.Actor.setPosition(player, tileWidth * 2, tileHeight * 3);
                            } else {
                                game.Actor.setPosition(player, tileWidth * 6, tileHeight * 5);
                            }
                            player.dir = 1;
                            cameraPosition = computeCameraFor(player);
                            updateCamera();
                            loadArrowSprites();
                            loadRoomNpcs();
                            loadPortals();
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
                            roomPickups = null;
                            roomPickups = spawnUnits(room, actorTable[stage]);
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
                if (stateCounters[2] >= stateCounters[3]) {
                    stateCounters[2] = 0;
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
        // The host is notified every frame with stateCounters, whatever the state.
        host.onTick(stateCounters);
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
        updateAnimation(player);
        updateUnits(roomPickups);
        updateUnits(decor);
        triggerEvents(decor, itemTable[stage]);
        collectItems(roomPickups, actorTable[stage]);
        updateScroll(player, 0, 0, 3, 3);
        updatePlayerState();
        updateVertical(player);
        runScript(player, null);
        updateHorizontal(player);
        // The camera follows the player with the shake offset added; the offset is consumed here.
        updateHitboxes(player, cameraPosition[0] + gameVars[19], cameraPosition[1] + gameVars[20]);
        spawnUnitEffects(player);
        checkHits(player);
        if (!player.toggles[0]) {
            updatePlayerStats();
        }
        // the hit cooldown counts up to its length; attackTarget hits the player again once reached
        if (player.params[0] < player.params[1]) player.params[0]++;
        updateEnemies();
        checkPortals();
        checkTriggers();
        moveFloaters();
        // Enemies respawn when there is no event, or when the event creature is missing or
        // inactive. For event rooms, respawn waits gameVars[62] frames; room changes set that to 5.
        if (gameVars[22] < 0 || gameVars[22] >= 0 && (roomCreatures == null || roomCreatures != null && !roomCreatures[0].active)) {
            if (gameVars[22] >= 0) {
                if (gameVars[62] <= 0) {
                    checkRoomExit(room);
                } else {
                    gameVars[62]--;
                }
            } else {
                checkRoomExit(room);
            }
        }
        updateDeath();
        // stateBits is masked to its low 2 bits unless action is 15.
        if (!player.toggles[9]) {
            if (player.scriptIds[0] != 15) {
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
                    stateCounters[2]++;
                    stateCounters[3] = 30;
                    switch (stateCounters[2]) {
                        case 2:
                            saveGame();
                            break;
                        default:
                            break;
                    }
                    if (stateCounters[2] >= stateCounters[3]) {
                        stateCounters[2] = 0;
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
                    fadeOverlay[0] = (short) (256 - gameVars[59] * 64);
                } else {
                    fadeOverlay[0] = 255;
                }
                fadeOverlay[1] = 0;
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
                fadeOverlay[0] = 255;
                fadeOverlay[1] = 0;
                gameVars[72] = 1;
            }
        }
        // The player is held still during the whole death sequence.
        if (gameVars[58] > 0) {
            player.poseIds[0] = 5;
            player.framePosition = 0;
        }
    }

    private void updatePlayerStats() {
        checkLevelUp();
        for (int i = 0; i < bonuses.length; i++) {
            bonuses[i] = 0;
        }
        // sum the bonuses of the equipped items
        for (int i = 0; i < 3; i++) {
            if (slotData[player.weaponSlot][3 + i * 2] > 0) {
                bonuses[slotData[player.weaponSlot][3 + i * 2 + 1] / 3] += itemStats[slotData[player.weaponSlot][3 + i * 2 + 1]][1];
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
        // bonus2 20 gives (20 + 50 * 100 * 110 / 10000) * 120 / 100 = 90.
        if (player.health[0] < player.health[1] * 30 / 100) {
            player.attack[1] = (player.attack[0] + slotStats[player.weaponSlot] * levelScale[player.slotLevel] * (100 + bonuses[0]) / 10000) * (100 + bonuses[2]) / 100;
        } else {
            player.attack[1] = player.attack[0] + slotStats[player.weaponSlot] * levelScale[player.slotLevel] * (100 + bonuses[0]) / 10000;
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
        if (player.purse[0] >= 10000) {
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
            setupSprite(overlaySprite, 7, 4, gameVars[13], gameVars[14], 1, 27, 1, 1, -1, 0, 0);
            resetMenuSelections();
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
                player.restartRequested = true;
                gameVars[70] = 0;
                if (stageEvents[stage].length > 0) {
                    for (int i = 0; i < stageEvents[stage].length; i++) {
                        stageEvents[stage][i][6] = 0;
                    }
                }
                setState(state, 26);
            } else {
                fadeOverlay[1] = 16777215;
                fadeOverlay[0] = 256 - gameVars[70];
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

	// first of slots 3..5 that still holds something, or -1
	private int findHealItem() 
	{
		int bi=-1;
		if(itemCounts[3]>0) bi=3;
		else if(itemCounts[4]>0) bi=4;
		else if(itemCounts[5]>0) bi=5;
		return bi;
	}

	/**
	 * Returns 6 when slot 6 holds at least one item, otherwise -1; unlike the action-slot search
	 * it checks a single slot only.
	 */
	private int findManaItem() 
	{
		int bi=-1;
		if(itemCounts[6]>0) bi=6;
		return bi;
	}
	
	private void updateEnemies()
	{
		if(roomCreatures!=null)
			for(int i=0; i<roomCreatures.length; i++)
				if(roomCreatures[i]!=null)
				{
					if(roomCreatures[i].mode==0)
					updateAnimation(roomCreatures[i]);
					
					// Behaviour codes 1-10 go to the state update and 11-19 to the action update;
					// any other code, including 0, gets neither.
					if(roomCreatures[i].frameSet>=1 && roomCreatures[i].frameSet<=10)
						updateActorState(roomCreatures[i]);
					else if(roomCreatures[i].frameSet>=11 && roomCreatures[i].frameSet<=19)
						updateAction(roomCreatures[i]);
					
					// Movement runs only while steps remain and the wait timer has run out, so a
					// nonzero waitCounter freezes the enemy in place.
					if(roomCreatures[i].speeds[0]>0 && roomCreatures[i].waitCounter==0)
						moveTowards(roomCreatures[i]);
					
					// Camera offset is applied after movement so the drawn position matches this
					// frame's world position.
					updateHitboxes(roomCreatures[i], cameraPosition[0], cameraPosition[1]);
					spawnUnitEffects(roomCreatures[i]);
					checkHits(roomCreatures[i]);
					
					// The grid is updated before it is handled, so handling sees this frame's cell
					// for the enemy.
					updateDrops(roomCreatures[i]);
					collectDrops(roomCreatures[i]);
				}
	}
	
	private void updatePlayerState()
	{
		// bits 2-3 of moveBits hold the horizontal direction: 4 or 8
		if(player.toggles[5])
		{
			switch(player.scriptIds[0])
			{
			case 1:
			case 2:
				if((player.moveBits&12)==0)
				{
					setScript(player, 3, 0);
					player.restartRequested=true;
				}
				else
				{	
					if(player.scriptIds[0]!=1)
					{
						boolean turning = false;
						if(player.dir==2 && (player.moveBits&12)==8 || player.dir==1 && (player.moveBits&12)==4)
						{
							turning = true;
							setScript(player, 1,0);
							player.restartRequested=true;
						}
						if(!turning)
						{
							setScript(player, 2, 0);
						}
						if((player.moveBits&12)==4) player.dir=2;
						else if((player.moveBits&12)==8) player.dir=1;
					}
				} break;
			}
		}
		else
		{
			// Bit 1 of moveBits is set whenever state 5 is off; the direction bits 2-3 are left
			// alone.
			player.moveBits|=2;
			switch(player.scriptIds[0])
			{
			case 0:
			case 2:
			case 7:
			case 15:
			case 17:
				setScript(player, 9,0);
				player.restartRequested=true;
				// Only a switch into script 9 from scripts 0, 2, 7, 15 or 17 adds speed; staying
				// in script 9 restarts the script without accelerating again.
				player.applySpeeds(speedTables[1]);
				break;
			case 9:
				setScript(player, 9,0);
				player.restartRequested=true;
				break;
			}
		}
		
		if(!player.toggles[9] && ((player.moveBits&12)==4 || (player.moveBits&12)==8))
		{
			if(player.toggles[5] && player.scriptIds[0]!=15
			&& ((player.moveBits&12)==4 && player.dir==1 || (player.moveBits&12)==8 && player.dir==2) //moving against the facing direction
			&& (player.scriptIds[0]==11 || player.scriptIds[0]==12 || player.scriptIds[0]==13))
			{
				setScript(player, 15,0);
				player.restartRequested=true;
				// Entering script 15 resets the first state timer so that script starts its timing
				// from zero.
				gameVars[0]=0;
			}
			else if(player.scriptIds[0]==0 || player.scriptIds[0]==2
			|| player.scriptIds[0]==3 || player.scriptIds[0]==7
			|| player.scriptIds[0]==17 || player.scriptIds[0]==8
			|| player.scriptIds[0]==9 || player.scriptIds[0]==10
			|| player.scriptIds[0]==12 && player.toggles[5] && (player.moveBits&12)!=0)
			{
				switch(player.scriptIds[0])
				{
				case 0:
				case 2:
				case 3:
				case 7:
				case 12:
				case 17:
					player.shotBoxes[0][0][0]=0;
					if(player.dir==2 && (player.moveBits&12)==8 || player.dir==1 && (player.moveBits&12)==4)
					{
						setScript(player, 1,0);
						player.restartRequested=true;
					}
					else
					{
						setScript(player, 2,0);
						if(player.poseIds[0]!=1)
						{
							player.poseIds[0]=1;
							player.framePosition=0;
						}
					}
					break;
				}
				if((player.moveBits&12)==4) player.dir=2;
				else if((player.moveBits&12)==8) player.dir=1;
			}
		}

		if(player.toggles[14])
		{
			if((player.diagonalJumpBits&12)==4)
			{
				// Masking with 3 clears both direction bits before one is set, so right and left
				// are never both set.
				player.moveBits&=3;
				player.moveBits|=4; //=right !
				player.dir=2;
			}
			else if((player.diagonalJumpBits&12)==8)
			{
				player.moveBits&=3;
				player.moveBits|=8; //=left !
				player.dir=1;
			}
		}
		
		if(player.toggles[16])
		{
			if(player.scriptIds[0]==17)
			{
				// While in script 17 with state 16 on, the player rises 2 units per call.
				Actor.setPosition(player, player.posX, player.posY - 2);
			}
			else if(player.scriptIds[0]==0 || player.scriptIds[0]==3 || player.scriptIds[0]==10
			|| player.scriptIds[0]==12 || player.scriptIds[0]==11 || player.scriptIds[0]==13)
			{
				setScript(player, 17, 0);
				setAnimation(player, 7, 1);
				player.restartRequested=true;
			}
		}
	}
	
	protected void mapReset() 
	{
		// Every cell in every layer becomes -1; a null grid only prints a stack trace and leaves
		// nothing reset.
		if(collisionLayers!=null)
			{
				for(int layerIdx=0; layerIdx<collisionLayers.length; layerIdx++)
					for(int x=0; x<collisionLayers[layerIdx].length; x++)
						for(int row=0; row<collisionLayers[layerIdx][x].length; row++)
							collisionLayers[layerIdx][x][row]=-1;
			}
		else
		new Throwable("\"mapReset();\"map is NULL!")
		.printStackTrace();
	}

    /**
     * Steps through the owner's current script until it waits, starts an animation or ends.
     *
     * @param p_owner The unit running the script
     * @param p_opponent The unit the script reacts to
     * @return always true
     */
	private boolean runScript(Actor p_owner, Actor p_opponent)
    {
        int scriptGroup = p_owner.baseType;
        int frameCount = actionData[p_owner.frameSet][p_owner.poseIds[0]].length;
        long nMoveSpeedLocalX = 0L;
        long nMoveSpeedLocalY = 0L;
        long nMoveSpeedLocalT = 0L;
        int[] nTemp;
        // The wait counter set by opcode -10 or -40 is consumed one frame at a time; while it is
        // positive, no script step runs at all.
        if (p_owner.waitCounter - 1 >= 0)
        {
            --p_owner.waitCounter;
            return true;
        }
        // The script stays blocked while the current pose is still playing, unless a restart was
        // requested. A last-frame value of 0 or less means the pose does not hold the script.
        if (
        		!p_owner.restartRequested
                && !p_owner.animationFinished
                && actionData[p_owner.frameSet][p_owner.poseIds[0]][frameCount - 1][0] > 0
        ) return true;
        if (p_owner.scriptIds[0] >= 0)
        {
            // A position equal to the script's length passes this check and then indexes past the
            // end. Scripts therefore need a terminating -2 or a pose entry before their end.
            if (
            		p_owner.scriptPos <= scriptData[scriptGroup][p_owner.scriptIds[0]].length
            		&& p_owner.scriptPos >= 0
            )
            {
                do
                {
                    // -2 ends the script. A position of -1 fails the range check above, so later
                    // calls return early until setScript assigns a new position.
                    if (scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos] == -2)
                    {
                        p_owner.scriptPos = -1;
                        break;
                    }
                    if (scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos] == -12)
                    {
                        ++p_owner.scriptPos;
                    }
                    else if (scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos] == -11)
                    {
                        ++p_owner.scriptPos;
                    }
                    else if (scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos] == -3)
                    {
                        if (p_owner.dir != (p_opponent.posX > p_owner.posX ? 1 : 2))
                        {
                            p_owner.dir = p_opponent.posX > p_owner.posX ? (byte)1 : 2;
                        }
                        ++p_owner.scriptPos;
                    }
                    else if (scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos] == -58)
                    {
                        p_owner.dir = p_owner.posX > gameVars[30] ? (byte)2 : 1;
                        ++p_owner.scriptPos;
                    }
                    else if (scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos] == -23)
                    {
                        p_owner.variant = (byte)scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos + 1];
                        p_owner.scriptPos += 2;
                    }
                    else if (scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos] == -16)
                    {
                        // This step waits, without advancing, until verticalPos has reached
                        // -verticalLimit or gone beyond it. The same step is then tested again on
                        // the next call.
                        if (p_owner.verticalPos > -p_owner.verticalLimit) break;
                        ++p_owner.scriptPos;
                    }
                    else if (scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos] == -18)
                    {
                        // This is a three-way branch that waits while flags[5] is clear. It skips
                        // 3 entries when flags[15] is set, which also clears that flag, 1 entry
                        // when no key is held, and 5 entries otherwise.
                        if (!p_owner.toggles[5]) break;
                        if (p_owner.toggles[15])
                        {
                            p_owner.toggles[15] = false;
                            p_owner.scriptPos += 3;
                        }
                        else if (p_owner.moveBits == 0)
                        {
                            ++p_owner.scriptPos;
                        }
                        else
                        {
                            p_owner.scriptPos += 5;
                        }
                    }
                    else if (scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos] == -10)
                    {
                        // The pre-increment reads the duration operand. The next increment moves
                        // past it, so the command takes 2 entries.
                        p_owner.waitCounter = scriptData[scriptGroup][p_owner.scriptIds[0]][++p_owner.scriptPos];
                        ++p_owner.scriptPos;
                        break;
                    }
                    else if (scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos] == -13)
                    {
                        if (scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos + 1] >= 0)
                        {
                            p_owner.speeds[0] = (byte)scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos + 1];
                        } else
                        {
                            p_owner.speeds[0] = (byte)scriptRegister;
                        }
                        p_owner.scriptPos += 2;
                    }
                    else if (scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos] == -53)
                    {
                        // This stores a uniform random value in [min, max], with min at +1 and max
                        // at +2. For example, min 3 and max 7 gives randomInt(5) + 3, which lies
                        // in 3..7.
                        scriptRegister = randomInt(scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos + 2] - scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos + 1] + 1) + scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos + 1];
                        p_owner.scriptPos += 3;
                    }
                    else if (scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos] == -54)
                    {
                        if (scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos + 1] >= 0)
                        {
                            p_owner.stopFrame = scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos + 1];
                        } else
                        {
                            // A negative operand picks 1 or the register's value, each with a 50%
                            // chance. The register is narrowed to a byte first.
                            p_owner.stopFrame = randomInt(2) == 0 ? 1 : (byte)scriptRegister;
                        }
                        p_owner.scriptPos += 2;
                    }
                    else if (scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos] == -56)
                    {
                        // This computes base + (gameVars[24] + 1) * step. For example, base 10,
                        // step 5 and gameVars[24] = 2 give 25.
                        scriptRegister = scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos + 1] + (gameVars[24] + 1) * scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos + 2];
                        p_owner.scriptPos += 3;
                    }
                    else if (scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos] == -9)
                    {
                        long nDistX = p_opponent.posX - p_owner.posX;
                        long nDistY = p_opponent.posY - p_owner.posY;
                        p_owner.startX = p_owner.posX;
                        p_owner.startY = p_owner.posY;
                        // For modes 1, 4, 5 and 7 the operand at +2 is the speed passed to
                        // velocityToward. For modes 2, 3 and 6 it is used directly as the offset.
                        long nSpeed = scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos + 2];
                        int nGoalX = 0;
                        int nGoalY = 0;
                        if (scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos + 1] == 1)
                        {
                        	 nTemp = velocityToward(nDistX, nDistY, nSpeed);
                        	 nGoalX= nTemp[0];
                        	 nGoalY= nTemp[1];
                        } else
                        if (scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos + 1] == 2)
                        {
                            nGoalX = scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos + 2];
                            nGoalY = 0;
                        } else
                        if (scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos + 1] == 3)
                        {
                        	nGoalX = 0;
                            nGoalY = scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos + 2];
                        } else
                        if (scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos + 1] == 4)
                        {
                            nTemp = velocityToward(nDistX, 0, nSpeed);
                            nGoalX= nTemp[0];
                       	 	nGoalY= nTemp[1];
                        } else
                        if (scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos + 1] == 5)
                        {
                            nTemp = velocityToward(0, nDistY, nSpeed);
                            nGoalX= nTemp[0];
                       	 	nGoalY= nTemp[1];
                        } else
                        if (scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos + 1] == 6)
                        {
                            nGoalX = gameVars[25] == 1 ? scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos + 2] : -scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos + 2];
                            nGoalY = 0;
                        } else
                        if (scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos + 1] == 7)
                        {
                            nDistX = gameVars[30] - p_owner.posX;
                            nDistY = gameVars[31] - p_owner.posY;
                            p_owner.startX = p_owner.posX;
                            p_owner.startY = p_owner.posY;
                            nTemp = velocityToward(nDistX, nDistY, nSpeed);
	                       	 nGoalX= nTemp[0];
	                       	 nGoalY= nTemp[1];
                        }
                        // For the horizontal modes, an X offset of zero is replaced with a random
                        // 0..29. The modes that move along Y use a random 0..39 instead. This can
                        // still produce 0.
                        if (
                        		(
                        				scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos + 1] == 1
                        				|| scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos + 1] == 2
                        				|| scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos + 1] == 4
                        				|| scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos + 1] == 6
                        		) && nGoalX == 0
                        ) nGoalX = GameUtils.randomInt(30);
                        if (
                        		(
                        				scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos + 1] == 1
                        				|| scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos + 1] == 3
                        				|| scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos + 1] == 5
                        		) && nGoalY == 0
                        ) nGoalY = GameUtils.randomInt(40);
                        Actor.startMotion(p_owner.waypoint, p_owner.posX, p_owner.posY, p_owner.posX + nGoalX, p_owner.posY + nGoalY);
                        p_owner.scriptPos += 3;
                    }
                    else if (scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos] == -6)
                    {
                        p_owner.targetIndex = (byte)scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos + 1];
                        p_owner.scriptPos += 2;
                    }
                    else if (scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos] == -24)
                    {
                        byte pose = -1;
                        // Script ids 11, 12, 16 and 13 map to columns 1, 2, 3 and 6 of the
                        // player's character row. Any other script passes pose -1 to setAnimation.
                        if (p_owner.scriptIds[0] == 11) pose = weaponTable[player.kind][1];
                        else
                            if (p_owner.scriptIds[0] == 12) pose = weaponTable[player.kind][2];
                        else
                            if (p_owner.scriptIds[0] == 16) pose = weaponTable[player.kind][3];
                            else
                                if (p_owner.scriptIds[0] == 13) pose = weaponTable[player.kind][6];
                        // This starts the animation with last-frame value 1 and ends the step. The
                        // position moves past the single-entry opcode first, so the script
                        // continues at the next entry.
                        setAnimation(p_owner, pose, 1);
                        ++p_owner.scriptPos;
                        break;
                    }
                    else if (scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos] == -27)
                    {
                        ++p_owner.scriptPos;
                    }
                    else if (scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos] == -28)
                    {
                        // This branch applies only to script 11, with flags[5] set, while exactly
                        // one of the two key bits 0x4 and 0x8 is held. Script 1 is chosen when the
                        // key points along the current facing, script 2 otherwise. The facing is
                        // then set from the key.
                        if (
                        		p_owner.scriptIds[0] == 11
                        		&& (
                        				(p_owner.moveBits & 0xC) == 4
                        				|| (p_owner.moveBits & 0xC) == 8
                        		) && p_owner.toggles[5]
                        )
                        {
                            p_owner.shotBoxes[0][0][0] = 0;
                            if (
                            		p_owner.dir == 2 && (p_owner.moveBits & 0xC) == 8
                            		|| p_owner.dir == 1 && (p_owner.moveBits & 0xC) == 4
                            )
                            {
                                setScript(p_owner, 1, 0);
                            } else
                            {
                                setScript(p_owner, 2, 0);
                            }
                            if ((p_owner.moveBits & 0xC) == 4) p_owner.dir = 2;
                            else
                                if ((p_owner.moveBits & 0xC) == 8) p_owner.dir = 1;
                        } else
                        {
                            // setScript resets the position to 0, so the loop goes on with the
                            // first entry of the new script.
                            setScript(p_owner, scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos + 1], 0);
                        }
                    }
                    else if (scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos] == -29)
                    {
                        ++p_owner.scriptPos;
                        byte pose = weaponTable[player.kind][0];
                        if (p_owner.toggles[10] && (pose == 0 || pose == 1 || pose == 3))
                        {
                            p_owner.toggles[10] = false;
                            // The skip of 4 is in addition to the increment above. If flags[10] is
                            // set and the character's pose class is 0, 1 or 3, this jumps 5
                            // entries past the opcode.
                            p_owner.scriptPos += 4;
                        }
                    }
                    else if (scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos] == -30)
                    {
                        // This consumes the one-shot marker gameVars[56]. While it is set,
                        // script 12 redirects to script 11 and forces a restart.
                        if (p_owner.scriptIds[0] == 12 && gameVars[56] == 1)
                        {
                            gameVars[56] = 0;
                            setScript(p_owner, 11, 0);
                            p_owner.restartRequested = true;
                        } else
                        {
                            ++p_owner.scriptPos;
                            // If flags[5] is set, the target is read from the second operand,
                            // otherwise from the first. The position at this point is the operand
                            // index.
                            if (p_owner.toggles[5]) ++p_owner.scriptPos;
                            setScript(p_owner, scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos], 0);
                        }
                    } else
                    if (scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos] == -25)
                    {
                        if (gameVars[0] == 0
                        		&& (
                        				(
                        						getKeyState(KEY_4) == 1
                        						|| getKeyState(-3) == 1
                        				) && player.dir == 1
                        				|| (
                        						getKeyState(KEY_6) == 1
                        						|| getKeyState(-4) == 1
                        				) && player.dir == 2
                        		)
                        )
                        {
                            setScript(p_owner, scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos + 1], 0);
                            p_owner.restartRequested = true;
                            // gameVars[0] counts consecutive successful -25 checks. A failed
                            // check resets it to 0. The branch can be taken only while the count
                            // is 0.
                            ++gameVars[0];
                        } else
                        {
                            gameVars[0] = 0;
                            setScript(p_owner, scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos + 2], 0);
                            p_owner.restartRequested = true;
                        }
                    }
                    else if (scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos] == -26)
                    {
                        if (
                        		getKeyState(53) == 1
                        		|| getKeyState(-5) == 1
                        )
                        {
                            setScript(p_owner, scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos + 1], 0);
                            p_owner.restartRequested = true;
                        } else
                        {
                            setScript(p_owner, scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos + 2], 0);
                            p_owner.restartRequested = true;
                        }
                    }
                    else if (scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos] == -52)
                    {
                        if (
                        		getKeyState(57) == 1
                        		&& (
                        				gameVars[6] > 0
                        				|| gameVars[6] == 0 && player.mana[0] - specialAttackCost(weaponTable[player.kind][11]) >= 0
                        		)
                        )
                        {
                            // Points are charged only when gameVars[6] is 0. The check above
                            // guarantees the cost does not drive points[0] below zero.
                            if (gameVars[6] == 0) player.mana[0] -= specialAttackCost(weaponTable[player.kind][11]);
                            setScript(p_owner, scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos + 1], 0);
                            p_owner.restartRequested = true;
                        } else
                        {
                            setScript(p_owner, scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos + 2], 0);
                            p_owner.restartRequested = true;
                        }
                    } else
                    if (scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos] == -31)
                    {
                        ++p_owner.scriptPos;
                        if (
                        		(player.moveBits & 0xC) != 8
                        		&& (player.moveBits & 0xC) != 4
                        ) ++p_owner.scriptPos;
                        setScript(p_owner, scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos], 0);
                    } else
                    if (scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos] == -32)
                    {
                        gameVars[21] = scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos + 1];
                        p_owner.scriptPos += 2;
                    } else
                    if (scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos] == -33)
                    {
                    	if (p_owner.toggles[4])
                    	{
                            p_owner.speeds[0] = (byte)scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos + 1];
                    	} else
                    	{
                            p_owner.speeds[0] = (byte)scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos + 2];
                    	}
                        p_owner.scriptPos += 3;
                    } else
                    if (scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos] == -35)
                    {
                        p_owner.dir = (byte)scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos + 1];
                        p_owner.scriptPos += 2;
                    } else
                    if (scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos] == -36)
                    {
                        if (p_owner.moveBits != 0 || p_owner.targetIndex != -1) break;
                        ++p_owner.scriptPos;
                    } else
                    if (scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos] == -37)
                    {
                        ++p_owner.scriptPos;
                    } else
                    if (scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos] == -19)
                    {
                        p_owner.restartRequested = true;
                        ++p_owner.scriptPos;
                    } else
                    if (scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos] == -38)
                    {
                        if (p_owner.toggles[9]) break;
                        if (p_owner.toggles[5])
                        {
                            ++p_owner.scriptPos;
                        } else
                        {
                            p_owner.scriptPos += 3;
                        }
                    } else
                    if (scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos] == -39)
                    {
                        int nPosX = 0;
                        int nPosY = 0;
                        int offsetX = scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos + 2];
                        int offsetY = scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos + 3];
                        p_owner.startX = p_owner.posX;
                        p_owner.startY = p_owner.posY;
                        int mode = 0;
                        if (scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos + 1] >= 0)
                        {
                            mode = scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos + 1];
                        } else
                        {
                            mode = scriptRegister;
                        }
                        // The mode comes from the operand, or from scriptRegister when the operand
                        // is negative. Targets are mirrored by the player's facing, not the
                        // owner's. Modes outside 0..5 move toward (0, 0).
                        switch (mode)
                        {
                            case 0: {
	                            nPosX = player.dir == 1 ? p_opponent.posX + offsetX : p_opponent.posX - offsetX;
	                            nPosY = p_opponent.posY;
	                            break;
                            }
                            case 1: {
	                            nPosX = player.dir == 1 ? p_opponent.posX - offsetX : p_opponent.posX + offsetX;
	                            nPosY = p_opponent.posY;
	                            break;
                            }
                            case 2: {
	                            nPosX = player.dir == 1 ? p_opponent.posX + offsetX : p_opponent.posX - offsetX;
	                            nPosY = p_opponent.posY + offsetY;
	                            break;
                            }
                            case 3: {
	                            nPosX = player.dir == 1 ? p_opponent.posX - offsetX : p_opponent.posX + offsetX;
	                            nPosY = p_opponent.posY + offsetY;
	                            break;
                            }
                            case 4: {
	                            nPosX = player.dir == 1 ? p_opponent.posX + offsetX : p_opponent.posX - offsetX;
	                            nPosY = p_owner.posY;
	                            break;
                            }
                            case 5: {
	                            nPosX = player.dir == 1 ? p_opponent.posX - offsetX : p_opponent.posX + offsetX;
	                            nPosY = p_owner.posY;
	                            break;
                            }
                        }
                        // The owner faces its goal. A goal equal to the current X gives facing 2.
                        p_owner.dir = p_owner.posX < nPosX ? (byte)1 : 2;
                        Actor.startMotion(p_owner.waypoint, p_owner.posX, p_owner.posY, nPosX, nPosY);
                        p_owner.scriptPos += 4;
                    } else
                    if (scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos] == -55)
                    {
                        int nPositionX = 0;
                        int nPositionY = 0;
                        int nOffsetX = scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos + 1];
                        int nOffsetY = scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos + 2];
                        p_owner.startX = p_owner.posX;
                        p_owner.startY = p_owner.posY;
                        // This moves away from the opponent on both axes by the given offsets.
                        int nGoalX = p_opponent.posX > p_owner.posX ? p_owner.posX - nOffsetX : p_owner.posX + nOffsetX;
                        int nGoalY = p_opponent.posY > p_owner.posY ? p_owner.posY - nOffsetY : p_owner.posY + nOffsetY;
                        Actor.startMotion(p_owner.waypoint, p_owner.posX, p_owner.posY, nGoalX, nGoalY);
                        p_owner.scriptPos += 3;
                    } else
                    if (scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos] == -40)
                    {
                        p_owner.poseIds[0] = 0;
                        p_owner.framePosition = 0;
                        // The wait shortens as gameVars[24] rises. For example, with base 30,
                        // step 5 and level 2, the wait is 30 - 2 * 5 = 20 frames.
                        p_owner.waitCounter = stageEvents[stage][gameVars[22]][2] - gameVars[24] * stageEvents[stage][gameVars[22]][3];
                        ++p_owner.scriptPos;
                    } else
                    if (scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos] == -41)
                    {
                        if (p_owner.waitCounter > 0) break;
                        ++p_owner.scriptPos;
                    } else
                    if (scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos] == -42)
                    {
                        gameVars[30] = (short)p_opponent.posX;
                        gameVars[31] = (short)p_opponent.posY;
                        ++p_owner.scriptPos;
                    } else
                    if (scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos] == -43)
                    {
                        if (scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos + 1] >= 0)
                        {
                            switch (scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos + 1])
                            {
                                case 0: {
		                            p_owner.posX = gameVars[30];
		                            p_owner.posY = gameVars[31];
		                        	break;
                                }
                                case 3: {
		                            p_owner.posX = gameVars[30] + randomSpread(100);
		                            p_owner.posY = gameVars[31] + randomInt(60);
		                            break;
                                }
                            }
                        } else
                        {
                            switch (scriptRegister)
                            {
                                case 1: {
		                            // FACING_SIGN, indexed by the facing saved by -57, mirrors
		                            // the offset. Register values 1 and 2 place the owner on
		                            // opposite sides.
		                            p_owner.posX = gameVars[30] + Updatable.FACING_SIGN[gameVars[26]] * scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos + 2];
		                            p_owner.posY = gameVars[31];
		                        	break;
                                }
                                case 2: {
		                            p_owner.posX = gameVars[30] - Updatable.FACING_SIGN[gameVars[26]] * scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos + 2];
		                            p_owner.posY = gameVars[31];
		                        	break;
                                }
                            }
                        }
                        p_owner.scriptPos += 3;
                    } else
                    if (scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos] == -44)
                    {
                        int nPosX = 0;
                        int nPosY = 0;
                        int offsetX = scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos + 2];
                        int offsetY = scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos + 3];
                        p_owner.startX = p_owner.posX;
                        p_owner.startY = p_owner.posY;
                        switch (scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos + 1])
                        {
                            case 0: {
	                            nPosX = p_owner.dir == 1 ? p_opponent.posX - offsetX : p_opponent.posX + offsetX;
	                            nPosY = p_opponent.posY;
	                            break;
	                        }
                            // Case 2 has no break, but being the last case it has no effect. Other
                            // modes move toward (0, 0).
                            case 2: {
	                            nPosX = p_owner.dir == 1 ? p_owner.posX + offsetX : p_owner.posX - offsetX;
	                            nPosY = p_owner.posY;
                        	}
                        }
                        Actor.startMotion(p_owner.waypoint, p_owner.posX, p_owner.posY, nPosX, nPosY);
                        p_owner.scriptPos += 4;
                    } else
                    if (scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos] == -45)
                    {
                        gameVars[25] = p_owner.dir;
                        ++p_owner.scriptPos;
                    } else
                    if (scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos] == -57)
                    {
                        gameVars[26] = p_opponent.dir;
                        ++p_owner.scriptPos;
                    } else
                    if (scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos] == -46)
                    {
                        if (player.toggles[16])
                        {
                            setScript(p_owner, 17, 6);
                        } else
                        {
                            ++p_owner.scriptPos;
                        }
                    } else
                    if (scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos] == -47)
                    {
                        int nPosX = 0;
                        int nPosY = 0;
                        // The distance is the step count times the same level-scaled duration as
                        // -40. Modes other than 0 and 1 move toward (0, 0).
                        int nMoveDistance = p_owner.speeds[0] * (stageEvents[stage][gameVars[22]][2] - gameVars[24] * stageEvents[stage][gameVars[22]][3]);
                        p_owner.startX = p_owner.posX;
                        p_owner.startY = p_owner.posY;
                        switch (scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos + 1])
                        {
                            case 0: {
	                            nPosX = p_owner.dir == 1 ? p_owner.posX + nMoveDistance : p_owner.posX - nMoveDistance;
	                            nPosY = p_owner.posY;
	                        	break;
	                        }
                            case 1: {
	                            nPosX = p_owner.dir == 1 ? p_owner.posX - nMoveDistance : p_owner.posX + nMoveDistance;
	                            nPosY = p_owner.posY;
        	                }
                        }
                        Actor.startMotion(p_owner.waypoint, p_owner.posX, p_owner.posY, nPosX, nPosY);
                        p_owner.scriptPos += 2;
                    } else
                    if (scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos] == -48)
                    {
                        int[] tileCoords = new int[]{12, 10, 12, 21};
                        // Even values of gameVars[24] pick tile (12, 10), odd values pick (12,
                        // 21). Only Y is compared to decide whether the goal is reached. When it
                        // is, 8 entries are skipped.
                        int goalX = tileCoords[gameVars[24] % 2 * 2] * tileWidth;
                        int goalY = tileCoords[gameVars[24] % 2 * 2 + 1] * tileHeight;
                        if (p_owner.posY == goalY)
                        {
                            p_owner.scriptPos += 8;
                        } else
                        {
                            p_owner.startX = p_owner.posX;
                            p_owner.startY = p_owner.posY;
                            Actor.startMotion(p_owner.waypoint, p_owner.posX, p_owner.posY, goalX, goalY);
                            ++p_owner.scriptPos;
                        }
                    } else
                    if (scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos] == -49)
                    {
                        // scriptParamTable is offset by 11, so this opcode assumes scriptGroup is
                        // 11 or above.
                        p_owner.params[9] = scriptParamTable[scriptGroup - 11][p_owner.scriptIds[0]][scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos + 1]];
                        p_owner.scriptPos += 2;
                    } else
                    if (scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos] == -50)
                    {
                        p_owner.dir = p_owner.dir == 1 ? (byte)2 : 1;
                        ++p_owner.scriptPos;
                    }
                    // A non-negative value is an animation opcode: it is a pose id followed by the
                    // value stored in the pose's last frame. Starting the animation ends this
                    // call, so the script resumes only after the animation allows it.
                    if (scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos] >= 0)
                    {
                        int loops = scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos + 1];
                        setAnimation(p_owner, scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos], loops);
                        p_owner.scriptPos += 2;
                        break;
                    }
                    if (scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos] == -2)
                    {
                        p_owner.scriptPos = -1;
                        break;
                    }
                } while (scriptData[scriptGroup][p_owner.scriptIds[0]][p_owner.scriptPos] < -2);
            } else
            {
                return true;
            }
        }
        p_owner.restartRequested = false;
        return true;
    }

    /**
     * Tests an actor's body box against the collision layer in one direction.
     * @param p_actor The actor
     * @param p_direction The direction to test: 1, 2, 4 or 8
     * @param p_push Whether the actor is pushed out of a blocking tile
     * @return 1000 plus the kind of the blocking tile, else 3000
     */
    protected int collideWithTiles(Actor p_actor, int p_direction, boolean p_push)
    {
        if (p_direction > 0) 
        {
            int [] box = getBounds(p_actor);
            int n = scanPath(
            		p_actor,
            		box[0],
            		box[1],
            		box[2],
            		box[3],
            		collisionLayers[0],
            		p_direction,
            		p_push
            );
            // Results outside [1000, 2000) are mapped to 3000, which means no collision. This is
            // also returned when no direction is given.
            if (n >= 2000 || n < 1000) return 3000;
            return n;
        }
        return 3000;
    }

    /**
     * Switches an actor to another script, remembering the previous one.
     * 
     * @param p_actor The actor, may be null
     * @param p_script The new script
     * @param p_pos The position to start the script at
     */
    private void setScript(Actor p_actor, int p_script, int p_pos)
    {
        if (p_actor == null) {
        	return;
        }
        // The previous script id is kept in slot 1. The new id is narrowed to a byte, so values
        // above 127 wrap.
        p_actor.scriptIds[1] = p_actor.scriptIds[0];
        p_actor.scriptIds[0] = (byte)p_script;
        p_actor.scriptPos = p_pos;
    }

    /**
     * Set a new animation on a unit
     * 
     * @param p_unit The unit on the board
     * @param p_pose The new pose as an integer
     * @param p_loops Loop count stored in the pose's last frame row; a negative value keeps the stored one
     */
    private void setAnimation(Unit p_unit, int p_pose, int p_loops)
    {
    	// remember the previous pose and restart the animation when it changed
        p_unit.poseIds[1] = p_unit.poseIds[0];
        p_unit.poseIds[0] = (byte)p_pose;
        if (p_unit.poseIds[1] != p_unit.poseIds[0] || p_unit.restartRequested) {
        	p_unit.animationFinished = false;
            p_unit.framePosition = 0;
            p_unit.frameTick = 0;
            p_unit.loopCount = 0;
            p_unit.restartRequested = false;
        }
        // Bit 0x80 of frameSetId is masked off before indexing the animation data. runScript indexes
        // by the unmasked id.
        int frameSetId = p_unit.frameSet & 0xFFFFFF7F;
        int frameCount = actionData[frameSetId][p_pose].length;
        if (p_loops >= 0)
        {
            // The last frame's first value is shared by every unit that uses this sprite and pose,
            // because the animation table itself is written.
            actionData[frameSetId][p_pose][frameCount - 1][0] = (short)p_loops;
        }
        // This loads the duration of the current frame. It is frame 0 after a pose change,
        // otherwise the frame that is still running.
        p_unit.frameIndex[0] = actionData[frameSetId][p_unit.poseIds[0]][p_unit.framePosition][1];
    }

    private void updateAnimation(Unit entity) {
        if (entity == null) {
            return;
        }
        int role = entity.frameSet;
        // The last row of each action's frame table holds the loop count, not a frame, so the
        // final playable frame index is length - 2; with 6 rows, frames 0..4 play and row 5 is the
        // count.
        int lastFrame = actionData[role][entity.poseIds[0]].length - 2;
        // frameTimer[0] counts up to the delay in frameTimer[1]; only when it reaches that delay
        // does the frame tick advance, so a delay of 0 advances on every call.
        if (entity.timers[0] < entity.timers[1]) {
            entity.timers[0]++;
        }
        if (entity.timers[0] >= entity.timers[1]) {
            entity.timers[0] = 0;
            // Column 0 of a frame row is how many ticks the frame is held; a hold of 0 or -1 is
            // reached on the first tick and marks a frame that fires an event before advancing.
            if (++entity.frameTick >= actionData[role][entity.poseIds[0]][entity.framePosition][0]) {
                if (entity.framePosition < lastFrame) {
                    // A hold of 0 marks a trigger frame: the role and action decide which effect,
                    // mode change or flag it sets before the index moves on.
                    if (actionData[role][entity.poseIds[0]][entity.framePosition][0] == 0) {
                        if (entity.frameSet == 0) {
                            if (entity.poseIds[0] == 18 || entity.poseIds[0] == 22 || entity.poseIds[0] == 26) {
                                entity.pendingShot = true;
                            }
                            if (entity.poseIds[0] >= 15 && entity.poseIds[0] <= 26) {
                                bounds = getAttackBounds(entity);
                                // Spawns as many effects as column 5 of the player's stats for the
                                // current mode, each at a random point inside the body box; effect
                                // ids cycle through 20..29.
                                for (int n = 0; n < weaponTable[player.kind][5]; n++) {
                                    player.params[8] = cycleValue(player.params[8], 1, 20, 29);
                                    effectPoint = randomPointIn(bounds);
                                    setupSprite(entity, player.params[8], weaponTable[player.kind][10], effectPoint[0],
                                            effectPoint[1], player.dir, 0, 1, 1, -1, 0, 1);
                                }
                            }
                        } else if (entity.frameSet >= 11 && entity.frameSet <= 19) {
                            if (entity.scriptIds[0] == 10) {
                                // One offset is picked at random and added to 45, giving effect
                                // ids 61 or 62, with 61 twice as likely.
                                byte[] effectOffsets = {17, 17, 17, 17, 16, 16};
                                ((game.Creature) entity).params[5] = cycleValue(((game.Creature) entity).params[5],
                                        1, 14, 21);
                                bounds = getBounds(entity);
                                gameVars[89] = cycleValue(gameVars[89], 1, 22, 25);
                                setupSprite(effectSprite, gameVars[89], 45 + pickWeighted(effectOffsets),
                                        bounds[0] + (bounds[2] >> 1), bounds[1] - (bounds[3] >> 1), 1, 26, 1, 1, -1,
                                        0, 1);
                                // Only starts the countdown in gameVars[55] when none is running,
                                // so repeated trigger frames do not restart it.
                                if (gameVars[55] == 0) {
                                    gameVars[1] = 1;
                                    gameVars[55] = 25;
                                }
                                gameVars[21] = 4;
                                spawnLoot((game.Actor) entity, 0);
                            } else if (entity.state != 12) {
                                if (entity.state == 11) {
                                    if (entity.poseIds[0] == 6) {
                                        entity.pendingShot = true;
                                        entity.kind = 3;
                                    } else if (entity.poseIds[0] == 7) {
                                        setupSprite(entity, 0, 8, entity.posX, entity.posY, entity.dir, entity.frameSet, 1, 1, -1, 0, 1);
                                    } else if (entity.poseIds[0] == 9) {
                                        setupSprite(entity, 1, 10, entity.posX, entity.posY, entity.dir, entity.frameSet, 1, 1, -1, 0, 1);
                                    } else if (entity.poseIds[0] == 11) {
                                        setupSprite(entity, 2, 12, entity.posX, entity.posY, entity.dir, entity.frameSet, 1, 1, -1, 0, 1);
                                    } else if (entity.poseIds[0] == 15) {
                                        setupSprite(entity, 3, 14, entity.posX, entity.posY, entity.dir, entity.frameSet, 1, 1, -1, 0, 1);
                                        entity.pendingShot = true;
                                        entity.kind = 0;
                                    }
                                } else if (entity.state == 13) {
                                    if (entity.poseIds[0] == 2) {
                                        gameVars[21] = 4;
                                    } else if (entity.poseIds[0] != 3 && entity.poseIds[0] != 4) {
                                        if (entity.poseIds[0] == 6) {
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
                                    if (entity.poseIds[0] == 9) {
                                        entity.pendingShot = true;
                                        if (entity.scriptIds[0] == 8) {
                                            entity.kind = 3;
                                        } else if (entity.scriptIds[0] != 4 && entity.scriptIds[0] != 6) {
                                            if (entity.scriptIds[0] == 9) {
                                                entity.kind = 5;
                                            }
                                        } else {
                                            entity.kind = 4;
                                        }
                                    } else if (entity.poseIds[0] == 5) {
                                        entity.pendingShot = true;
                                        entity.kind = 0;
                                    } else if (entity.poseIds[0] == 6) {
                                        entity.pendingShot = true;
                                        entity.kind = 0;
                                    } else if (entity.poseIds[0] == 7) {
                                        entity.pendingShot = true;
                                        entity.kind = 2;
                                    } else if (entity.poseIds[0] == 3) {
                                        setupSprite(entity, 0, 12, entity.posX, entity.posY, entity.dir, 15, 1, 1, -1, 0, 1);
                                    }
                                }
                            }
                        } else if (entity.frameSet == 37) {
                            gameVars[1] = 1;
                        } else if (entity.frameSet == 29 && entity.poseIds[0] == 1) {
                            setAnimation(entity, 0, 0);
                            gameVars[35] = 0;
                        }
                    } else if (actionData[role][entity.poseIds[0]][entity.framePosition][0] == -1) {
                        if (entity.frameSet == 37) {
                            setAnimation(entity, entity.poseIds[0] - 3, 0);
                            cutscene = false;
                            // Marks the area linked from the current map cell as cleared before
                            // the follow-up event is chosen, so completionRate sees it.
                            clearedFlags[mapLinks[stage][gameVars[50]][gameVars[48] + 1][2]][0] = 1;
                            if (stage == 0) {
                                // Adds items 14..22 only when not already held, so replaying this
                                // event never creates duplicates; the result is then saved.
                                for (int n = 14; n <= 22; n++) {
                                    if (indexIn((byte) n, learned) < 0) {
                                        learned = modifyBytes(learned, n, MODIFY_ADD_BYTE, 0);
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
                        } else if (entity.frameSet >= 11 && entity.frameSet <= 19 && entity.scriptIds[0] == 10) {
                            if (gameVars[54] == 1) {
                                dropTables[entity.frameSet][1][0] = 0;
                                gameVars[54] = 0;
                            } else {
                                // The counter in dropTables climbs by one per pass and is held at
                                // 5; gameVars[54] set to 1 resets it to 0 instead and is consumed.
                                dropTables[entity.frameSet][1][0]++;
                                if (dropTables[entity.frameSet][1][0] > 5) {
                                    dropTables[entity.frameSet][1][0] = 5;
                                }
                            }
                        }
                    }
                    if (entity.state == 11) {
                        if (entity.poseIds[0] == 13) {
                            entity.pendingShot = true;
                            if (entity.scriptIds[0] == 4) {
                                // gameVars[32] acts as a one-shot latch so the effect for this
                                // transition spawns only once, while the mode change happens every
                                // time.
                                if (gameVars[32] == 0) {
                                    gameVars[32] = 1;
                                    setupSprite(entity, 0, 14, entity.posX, entity.posY, entity.dir, entity.frameSet, 1, 1, -1, 0, 1);
                                }
                                entity.kind = 1;
                            } else if (entity.scriptIds[0] == 7) {
                                if (gameVars[32] == 0) {
                                    gameVars[32] = 1;
                                    setupSprite(entity, 0, 14, entity.posX, entity.posY, entity.dir, entity.frameSet, 1, 1, -1, 0, 1);
                                }
                                entity.kind = 2;
                            }
                        }
                    } else if (entity.state == 12 && (entity.poseIds[0] == 4 || entity.poseIds[0] == 3)) {
                        // Three effects are spawned per trigger, each at a new random point in a
                        // freshly computed attack box.
                        for (int n = 0; n < 3; n++) {
                            bounds = getBounds(entity);
                            effectPoint = randomPointIn(bounds);
                            gameVars[89] = cycleValue(gameVars[89], 1, 22, 25);
                            setupSprite(effectSprite, gameVars[89], 16, effectPoint[0], effectPoint[1], 1, 26, 1, 1, -1, 0, 1);
                        }
                    }
                    // Advancing here, after the trigger checks, means each trigger frame fires
                    // once before the index moves past it.
                    entity.framePosition++;
                    entity.frameTick = 0;
                }
                // For these roles a stopFrame of 0 or more cuts the animation short: reaching it
                // ends the action and hands the actor to script 10 before the normal
                // end-of-animation handling.
                if (entity.frameSet != 4 && entity.frameSet >= 1 && entity.frameSet <= 10 && entity.stopFrame >= 0
                        && entity.scriptIds[0] == 9 && entity.framePosition >= entity.stopFrame) {
                    entity.animationFinished = true;
                    setScript((game.Actor) entity, 10, 0);
                    entity.hitCount = 0;
                    entity.restartRequested = true;
                    spawnLoot((game.Actor) entity, 0);
                } else if (entity.framePosition >= lastFrame
                        && entity.frameTick >= actionData[role][entity.poseIds[0]][entity.framePosition][0]) {
                    entity.frameTick = 0;
                    // the entry after the last frame holds the loop count; 0 loops forever
                    if (actionData[role][entity.poseIds[0]][lastFrame + 1][0] == 0) {
                        entity.framePosition = 0;
                    } else {
                        if (entity.loopCount < actionData[role][entity.poseIds[0]][lastFrame + 1][0]) {
                            entity.loopCount++;
                        }
                        if (entity.loopCount >= actionData[role][entity.poseIds[0]][lastFrame + 1][0]) {
                            entity.loopCount = actionData[role][entity.poseIds[0]][lastFrame + 1][0];
                            entity.animationFinished = true;
                        } else {
                            entity.framePosition = 0;
                        }
                    }
                }
            }
        }
        // Column 1 of the frame row is the image frame id; it is copied even when no tick advanced
        // so the drawn frame always matches frameIndex.
        entity.frameIndex[0] = actionData[role][entity.poseIds[0]][entity.framePosition][1];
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
                    // A slow enough landing picks a normal landing script by scriptIds; a faster one
                    // sets flag 15 and plays script 10 instead.
                    if (-player.speedY <= speedTables[0][0] && actor.scriptIds[0] != 4) {
                        if (actor.scriptIds[0] == 16) {
                            setScript(player, 3, 0);
                            player.restartRequested = true;
                        } else if (actor.scriptIds[0] == 9) {
                            if ((actor.moveBits & 12) == 0)
                                setScript(player, 3, 0);
                            else
                                setScript(player, 2, 0);
                            player.restartRequested = true;
                        }
                    } else {
                        player.toggles[15] = true;
                        actor.moveBits = actor.moveBits & 3;
                        setScript(player, 10, 0);
                        player.restartRequested = true;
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
                    player.restartRequested = true;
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
        int stepSize = 10;
        do {
            if (move != 3000 || actor.posX == actor.targetX)
                break;
            if (actor.posX < actor.targetX) {
                actor.posX += stepSize;
                if (actor.posX > actor.targetX)
                    actor.posX = actor.targetX;
            } else if (actor.posX > actor.targetX) {
                actor.posX -= stepSize;
                if (actor.posX < actor.targetX)
                    actor.posX = actor.targetX;
            }
            move = collideWithTiles(actor, actor.moveBits & 12, true);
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
        int result = 3000;
        // Non-player actors are kept 6 pixels inside the map edges; the player is kept 6 pixels
        // inside the current cameraBounds.
        if (actor.frameSet > 0)
            clampPosition(actor, 6, mapWidth - 6);
        else
            clampPosition(actor, cameraBounds[0] + 6, cameraBounds[1] - 6);
        result = moveHorizontally(actor);
        actor.baseX = actor.targetX = actor.posX;

        return result;
    }

    private int moveVertically(game.Actor actor) {
        int result = 3000;
        int stepSize = 2;
        // Upward moves step 2 pixels per check and stop once 10 pixels above targetY are passed or
        // a collision is found; downward moves stop at targetY.
        if (actor.speedY <= 0) {
            do {
                if (result != 3000 || actor.posY <= actor.targetY - 10)
                    break;
                actor.posY -= stepSize;
                result = collideWithTiles(actor, 2, true);
                actor.moveBits = actor.moveBits & 12;
            } while (true);
        } else if (actor.speedY > 0) {
            do {
                if (result != 3000 || actor.posY >= actor.targetY)
                    break;
                actor.posY += stepSize;
                result = collideWithTiles(actor, 1, true);
                actor.moveBits = actor.moveBits & 12;
            } while (true);
        }
        return result;
    }

    private void updateFrameHeight(game.Actor target) {
        try {
            int role = target.frameSet;
            byte pose = target.poseIds[0];
            int framePos = target.framePosition;
            short frameId = actionData[role][pose][target.framePosition][1];
            int prevHeight = target.heights[0];
            // Height comes from rows 1 and 3 of the frame rectangle; heights[1] keeps the previous
            // height, or the new one on the first call when none was set.
            target.heights[0] = frameBodyBoxes[role][frameId][3] - frameBodyBoxes[role][frameId][1];
            if (prevHeight != 0)
                target.heights[1] = prevHeight;
            else
                target.heights[1] = target.heights[0];
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private void setCameraBounds(int minX, int maxX, int maxY, int minY) {
        // Each limit is widened by 16 pixels unless it lies within 32 pixels of the map edge,
        // where it is left as given.
        cameraBounds[0] = minX > 32 ? minX - 16 : minX;
        cameraBounds[1] = maxX < mapWidth - 32 ? maxX + 16 : maxX;
        cameraBounds[2] = maxY < mapHeight - 32 ? maxY + 16 : maxY;
        cameraBounds[3] = minY > 32 ? minY - 16 : minY;
    }

    public void pauseOnHide() {
        // Replaces keyStates with a zeroed array of the same length so no key carries over into
        // the new stage.
        keyStates = new int[keyStates.length];
        resetMenuSelections();
        switch (state[0]) {
            default:
                locked = false;
                break;
            case 1:
            case 2:
            case 22:
            case 26:
                stateCounters[2] = 0;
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
                            cancelTimedEvent();
                            locked = true;
                            setFlags(flags, 2);
                            stopMusic();
                            menuSelections[0][0][0] = 4;
                        }
                        break;
                }
                break;
        }
    }

    public void resumeOnShow() {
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
                        playMusic(musicIds[0][0], -1);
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
                        playMusic(musicIds[0][0], -1);
                        break;
                    case 0:
                        // On the first entry the special stage is built here; on later entries
                        // only the music is restarted.
                        if (!locked) {
                            cancelTimedEvent();
                            locked = true;
                            setState(state, 7);
                            setFlags(flags, 2);
                            stopMusic();
                            menuSelections[0][0][0] = 4;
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
    public int keyIndex(int keyCode) {
        int i = 0;
        final int[] IDs = {-1982, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, -1, -2, -3, -4, -6, -7, -5, 35, 42, -8-3};
        i = indexIn(keyCode, IDs);
        return i;
    }

    /**
     * Key codes with no slot are ignored.
     */
    public void setKeyState(int keyCode, int value) {
        int l = keyIndex(keyCode);
        if (l >= 0)
            keyStates[l] = value;
    }

    private int getKeyState(int keyCode) {
        return keyStates[keyIndex(keyCode)];
    }

    private void loadRoleImages(int i) {
        int blockLength = 0;
        int xorKey = 0;
        int[] imageCounts = {2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 1, 1, 2, 1, 1, 1, 2, 1, 2, 2, 1, 1, 2, 1, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 1, 1, 1, 1};
        int[][] imageSlots = {{0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0, 1}, {0}, {0}, {-1}, {0}, {-1}, {-1}, {-1}, {-1}, {-1}, {-1}, {-1}, {-1}, {-1}, {-1}, {0, 1}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0, 1}, {0}, {0}, {0}, {0}};
        try {
            // Role arrays are sized from imageCounts and shared with the base role from
            // roleBaseIndex; images load once into the base role and are copied into empty slots
            // of role i.
            if (images[i] == null)
                images[i] = new Image[imageCounts[i]];
            int baseRole = roleBaseIndex[i];
            if (images[baseRole] == null)
                images[baseRole] = new Image[imageCounts[baseRole]];
            // A slot of -1 means this base role loads no image file of its own.
            if (imageSlots[baseRole][0] != -1) {
                if (images[baseRole][imageSlots[baseRole][0]] == null) {
                    String s = "/data/role/role_" + baseRole + ".mid";
                    DataInputStream datainputstream = new DataInputStream(s.getClass().getResourceAsStream(s));
                    // The file has 4 bytes to skip, then an int key, then one length-prefixed
                    // block per slot in imageSlots.
                    datainputstream.skip(4L);
                    xorKey = datainputstream.readInt();
                    for (int l = 0; l < imageSlots[baseRole].length; l++) {
                        blockLength = datainputstream.readInt();
                        byte data[] = new byte[blockLength];
                        // image bytes are stored xor-ed with the key read above
                        for (int n = 0; n < blockLength; n++)
                            data[n] = (byte) (datainputstream.readByte() ^ xorKey);

                        images[baseRole][imageSlots[baseRole][l]] = game.GameUtils.createImage(data, 0);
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
                    images[i][slot] = images[baseRole][slot];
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

    // 解析地图资源文件 map_{mapId}.mid，读取各层数据
    protected void loadMap(int mapId) {
        byte layerCount = 0;
        int mapCols = 0;
        int mapRows = 0;
        byte[] buf = new byte[4];
        
        // These totals cap how many layers of each type can be stored: three of type 1, three of
        // type 2, one of type 4 and one of type 5. An extra layer of a type throws, and the catch
        // below closes the stream and stops the load.
        int tile1Total = 3, overlayTotal = 3, sprite5Total = 1;
        // Each index starts at -1 and is pre-incremented when its layer starts, so the first layer
        // of a type lands in slot 0.
        byte collisionIdx = -1;
        int tile2Total = 1;
        byte tile1Idx = -1, tile2Idx = -1;
        byte overlayIdx = -1;
        byte sprite5Idx = -1;
        java.io.InputStream resource = null;
        
        try {
            String mapPath = "/data/map/map_" + mapId + ".mid";
            resource = "".getClass().getResourceAsStream(mapPath);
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
            scrollOffsets = new int[tile1Total][2];
            // Collision is a dense column-by-row grid rather than a list of triples. Every type-3
            // layer writes into this same single grid.
            collisionLayers = new short[1][mapCols][mapRows];
            foregroundLayers = new short[tile2Total][];
            layerData = new int[tile2Total][2];
            groundLayers = new short[overlayTotal][];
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
                    int entryCount = (int) readValue(buf);

                    resource.read(readBuf);
                    next = (short) readValue(readBuf);
                    // 按层类型分配该层数组，每个图块占 3 个 short
                    switch (layerType) {
                        case 1:
                            // Each entry takes three shorts (column, row, value), so 10 entries
                            // need 30 slots.
                            layoutData[++tile1Idx] = new short[entryCount * 3];
                            break;
                        case 2:
                            groundLayers[++overlayIdx] = new short[entryCount * 3];
                            break;
                        case 3:
                            collisionIdx++;
                            break;
                        case 4:
                            foregroundLayers[++tile2Idx] = new short[entryCount * 3];
                            break;
                        case 5:
                            shapeData[++sprite5Idx] = new short[entryCount * 3];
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
                                groundLayers[overlayIdx][dataIdx++] = (short) xCol;
                                groundLayers[overlayIdx][dataIdx++] = (short) yRow;
                                resource.read(buf);
                                groundLayers[overlayIdx][dataIdx++] = (short) readValue(buf);
                                break;
                            case 3:
                                resource.read(buf);
                                // xCol and yRow must lie within mapCols and mapRows. Otherwise
                                // this throws and aborts the rest of the load.
                                collisionLayers[0][xCol][yRow] = (short) readValue(buf);
                                break;
                            case 4:
                                resource.read(buf);
                                foregroundLayers[tile2Idx][dataIdx++] = (short) xCol;
                                foregroundLayers[tile2Idx][dataIdx++] = (short) yRow;
                                foregroundLayers[tile2Idx][dataIdx++] = (short) readValue(buf);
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
            try {
                if (resource != null) { resource.close(); }
            } catch (Exception ex) {
            }
        }
    }

    // 按需加载角色的模块、帧、碰撞、攻击和动作数据
    private void loadRoleAssets(int index) {
        String prefix = "/data/animate/role_";
        int roleId = roleIds[index];
        try {
            InputStream stream;
            if (roleModules[index].length == 0) {
                stream = openResource(prefix + roleId + "_module.mid");
                roleModules[index] = readRecordList(stream);
                if (stream != null) { stream.close(); stream = null; }
            }
            if (roleFrames[index].length == 0) {
                stream = openResource(prefix + roleId + "_frame.mid");
                roleFrames[index] = readFrameList(stream);
                if (stream != null) { stream.close(); stream = null; }
            }
            if (frameBodyBoxes[index].length == 0) {
                stream = openResource(prefix + roleId + "_colli.mid");
                frameBodyBoxes[index] = readRecordList(stream);
                if (stream != null) { stream.close(); stream = null; }
            }
            if (frameAttackBoxes[index].length == 0) {
                stream = openResource(prefix + roleId + "_att.mid");
                frameAttackBoxes[index] = readRecordList(stream);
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

    public void drawEntity(int[] sprite, int x, int y, int role) {
        // sprite[8] is the visibility value set by setSpriteFields. Zero or below skips drawing.
        if (sprite[8] > 0) {
            host.drawEntity(sprite, x, y, 1, 
            		images, roleModules,
                    roleFrames, actionData, cameraPosition[0] + gameVars[19], cameraPosition[1] + gameVars[20]);
        }
    }

    private void setupSprite(Unit sprite, int row, int action, int x, int y, int facing, int role, int pivot, int visible, int followUp, int attached, int loopLimit) {
        setSpriteFields(sprite.matrix[row], action, x, y, facing, role, pivot, visible, followUp, attached, loopLimit);
    }

    /**
     * Copies animation state into the sprite's int array. A loopLimit of 0 or more overwrites the
     * first value of the last row of that action, which serves as the action's end marker and
     * affects every sprite sharing this action.
     */
    private void setSpriteFields(int[] sprite, int action, int x, int y, int facing, int role, int pivot, int visible, int followUp, int attached, int loopLimit) {
        int count = actionData[role][action].length;
        sprite[0] = role;
        sprite[1] = action;
        sprite[2] = 0;
        sprite[8] = visible;
        sprite[4] = 0;
        sprite[5] = x;
        sprite[6] = y;
        sprite[7] = facing;
        sprite[9] = pivot;
        sprite[10] = followUp;
        sprite[11] = attached;
        if (loopLimit >= 0) {
            actionData[role][action][count - 1][0] = (short) loopLimit;
        }
    }

    // 更新角色命中盒的位置与动画帧
    private void updateHitboxes(Actor actor, int x, int y) {
        int hits = 0;
        int hitIndex = -1;
        int hitCount = 0;
        boolean moved = false;
        int angleIdx = 0;
        int tempB = 0;
        if (actor.shotBoxes == null) {
            return;
        }
        for (int part = 0; part < actor.shotBoxes.length; part++) {
            if (actor.shotBoxes[part] == null) {
                continue;
            }
            for (int hit = 0; hit < actor.shotBoxes[part].length; hit++) {
                int[] box = actor.shotBoxes[part][hit];

                if (actor.frameSet == 0) {
                    // Range uses Manhattan distance from the origin. For example, a move of 30 in
                    // x and 40 in y counts as 70. A type-7 box that still has a next stage
                    // (box[12] > -1) chains into that stage instead of being retired.
                    if (box[0] > 0 && abs(box[3] - box[1]) + abs(box[4] - box[2]) > abs(Actor.shotPatterns[actor.state][weaponTable[part][7]][4])){
                        if (box[7] == 7 && box[12] > -1) {
                            box[6] = 0;
                            box[7] = box[13];
                            actionData[box[11]][box[7]][actionData[box[11]][box[7]].length - 1][0] = (short) box[14];
                            box[13] = Actor.shotPatterns[actor.state][box[12]][9];
                            box[14] = Actor.shotPatterns[actor.state][box[12]][10];
                            box[12] = Actor.shotPatterns[actor.state][box[12]][8];
                        } else {
                            box[0] = 0;
                            // counts[part] tracks how many boxes of this part are live. Every
                            // deactivation decrements it exactly once.
                            actor.shotBoxCounts[part]--;
                        }
                    }
                } else if (actor.state == 12) {
                    // Actors with animId 12 are limited only by vertical travel greater than 160.
                    if (box[0] > 0 && abs(box[4] - box[2]) > abs(160)) {
                        box[0] = 0;
                        actor.shotBoxCounts[part]--;
                    }
                } else if (actor.frameSet >= 1 && actor.frameSet <= 19 && box[0] > 0 && abs(box[3] - box[1]) + abs(box[4] - box[2]) > abs(Actor.shotPatterns[actor.state][part][4])) {
                    box[0] = 0;
                    actor.shotBoxCounts[part]--;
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
                                        actor.shotBoxCounts[part]--;
                                    }
                                    break;

                                case 3:
                                case 9:
                                case 12:
                                    if (box[7] == 7) {
                                        angleIdx = actor.shotBoxes[part][hit][9];
                                        // trigTable holds fixed-point factors scaled by 65536, as
                                        // the shift by 16 shows. For example, a speed of 8 times
                                        // 32768, shifted right by 16, gives 4.
                                        box[3] += (Actor.shotPatterns[actor.state][part][1] + box[10]) * trigTable[angleIdx][0] >> 16;
                                        box[4] += (Actor.shotPatterns[actor.state][part][2] + box[10]) * trigTable[angleIdx][1] >> 16;
                                        box[10] += 6;
                                    }
                                    break;
                            }
                            break;

                        case 11:
                            moved = true;
                            switch (part) {
                                case 0:
                                    box[3] += Actor.shotPatterns[actor.state][part][1] * Updatable.FACING_SIGN[box[5]];
                                    box[4] += Actor.shotPatterns[actor.state][part][2] * Updatable.FACING_SIGN[box[5]];
                                    break;

                                case 1:
                                case 2:
                                    angleIdx = actor.shotBoxes[part][hit][9];
                                    box[3] += Actor.shotPatterns[actor.state][part][1] * trigTable[angleIdx][0] >> 16;
                                    box[4] += Actor.shotPatterns[actor.state][part][2] * trigTable[angleIdx][1] >> 16;
                                    break;
                            }
                            break;

                        case 12:
                            moved = true;
                            angleIdx = actor.shotBoxes[part][hit][9];
                            box[3] += Actor.shotPatterns[actor.state][part][1] * trigTable[angleIdx][0] >> 16;
                            box[4] += Actor.shotPatterns[actor.state][part][2] * trigTable[angleIdx][1] >> 16;
                            break;

                        case 13:
                            moved = true;
                            switch (part) {
                                case 0:
                                    box[3] += (Actor.shotPatterns[actor.state][part][1] + box[10]) * Updatable.FACING_SIGN[box[5]];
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
                                    angleIdx = actor.shotBoxes[part][hit][9];
                                    box[3] += (Actor.shotPatterns[actor.state][part][1] + box[10]) * trigTable[angleIdx][0] >> 16;
                                    box[4] += (Actor.shotPatterns[actor.state][part][2] + box[10]) * trigTable[angleIdx][1] >> 16;
                                    box[10] += 0;
                                    break;
                            }
                            break;
                    }
                }

                // -------- 推进命中盒动画帧 --------
                if (moved && box[0] == 1) {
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
                                if ((box[5] == 1 && gameVars[33] + Actor.shotPatterns[actor.state][part][4] >= gameVars[27]) || (box[5] == 2 && gameVars[33] - Actor.shotPatterns[actor.state][part][4] <= gameVars[27])) {
                                    actor.pendingShot = true;
                                    actor.kind = 1;
                                    gameVars[27] = (short) (box[1] + Actor.shotPatterns[actor.state][part][1] * Updatable.FACING_SIGN[box[5]]);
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
                                box[13] = Actor.shotPatterns[actor.state][box[12]][9];
                                box[14] = Actor.shotPatterns[actor.state][box[12]][10];
                                box[12] = Actor.shotPatterns[actor.state][box[12]][8];

                                if (box[11] == 26 && box[7] == 7) {
                                    int[] enemyPos = pickRandomEnemyPos();
                                    if (enemyPos == null) {
                                        // With no target available, the default angle index is 0
                                        // when the player faces 1 and 12 otherwise.
                                        box[9] = (player.dir == 1) ? 0 : 12;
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
                                actor.shotBoxCounts[part]--;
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
        int[][] posList = null;

		if (roomCreatures != null && roomCreatures.length > 0) {
		    for (int i = 0; i < roomCreatures.length; i++) {
                if (roomCreatures[i].active && !roomCreatures[i].toggles[0]) {
                    int w = frameBodyBoxes[roomCreatures[i].frameSet][roomCreatures[i].frameIndex[0]][2] - frameBodyBoxes[roomCreatures[i].frameSet][roomCreatures[i].frameIndex[0]][0];
                    int h = frameBodyBoxes[roomCreatures[i].frameSet][roomCreatures[i].frameIndex[0]][3] - frameBodyBoxes[roomCreatures[i].frameSet][roomCreatures[i].frameIndex[0]][1];
                    if (w == 0 || h == 0) {
                        continue;
                    }
                    activeCount++;
                }
            }
            posList = new int[activeCount][2];
            int fill = 0;
            for (int i = 0; i < roomCreatures.length; i++) {
                if (!roomCreatures[i].active || roomCreatures[i].toggles[0]) {
                    continue;
                }
                int w = frameBodyBoxes[roomCreatures[i].frameSet][roomCreatures[i].frameIndex[0]][2] - frameBodyBoxes[roomCreatures[i].frameSet][roomCreatures[i].frameIndex[0]][0];
                int h = frameBodyBoxes[roomCreatures[i].frameSet][roomCreatures[i].frameIndex[0]][3] - frameBodyBoxes[roomCreatures[i].frameSet][roomCreatures[i].frameIndex[0]][1];
                if (w == 0 || h == 0) {
                    continue;
                }
                posList[fill][0] = roomCreatures[i].posX;
                posList[fill][1] = roomCreatures[i].posY;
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
            if (roomCreatures != null) {
                for (int i = 0; i < roomCreatures.length; i++) {
                    // 怪物处于状态 9（11-19 类为 10）时不受攻击
                    if ((roomCreatures[i].frameSet >= 1 && roomCreatures[i].frameSet <= 10 && roomCreatures[i].scriptIds[0] != 9) || (roomCreatures[i].frameSet >= 11 && roomCreatures[i].frameSet <= 19 && roomCreatures[i].scriptIds[0] != 10)) {
                        applyAttack(2, actor, roomCreatures[i]);
                        applyAttack(1, actor, roomCreatures[i]);
                    }
                }
            }
        } else if (actor.frameSet == 4 && actor.scriptIds[0] == 9) {
            if (player.scriptIds[0] != 15) {
                applyAttack(5, actor, player);
            }
            if (roomCreatures != null) {
                for (int i = 0; i < roomCreatures.length; i++) {
                    if ((roomCreatures[i].frameSet >= 1 && roomCreatures[i].frameSet <= 10 && roomCreatures[i].scriptIds[0] != 9) || (roomCreatures[i].frameSet >= 11 && roomCreatures[i].frameSet <= 19 && roomCreatures[i].scriptIds[0] != 10 && roomCreatures[i].scriptIds[0] != 11)) {
                        applyAttack(5, actor, roomCreatures[i]);
                    }
                }
            }
        } else if (actor.frameSet >= 1 && actor.frameSet <= 19 && player.scriptIds[0] != 15) {
		    // 角色状态 15 时不受攻击
            if ((actor.frameSet >= 1 && actor.frameSet <= 10 && actor.scriptIds[0] != 9) || (actor.frameSet >= 11 && actor.frameSet <= 19 && actor.scriptIds[0] != 10 && actor.scriptIds[0] != 11)) {
                // 怪物处于状态 9（11-19 类为 10、11）时不发起攻击
                if (actor.shotBoxes != null) {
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
        if (actor.shotBoxes == null) {
            return;
        }
        int color = 0;
        if (actor.shotBoxes.length > 0) {
            for (int part = 0; part < actor.shotBoxes.length; part++) {
                if (actor.shotBoxes[part] == null) {
                    continue;
                }
                for (int hit = 0; hit < actor.shotBoxes[part].length; hit++) {
                    int[] box = actor.shotBoxes[part][hit];
                    if (box[0] == 1) {
                        color = 16711680;

                        if (box[0] == 1) {
                            // The frame id is the second value of the current action row. Drawing
                            // is offset 30 upward and uses the box's direction for flipping.
                            host.drawFrames(images[box[11]], roleFrames[box[11]][actionData[box[11]][box[7]][box[6]][1]], box[3],
                                    box[4] - 30, 1,
                                    roleModules[box[11]], (byte) box[5], cameraPosition[0] + gameVars[19], cameraPosition[1] + gameVars[20], box[11]);

                        }
                    }
                }
            }
        }
    }

		private void spawnUnitEffects(Actor actor){
			if( actor == null )
				return;
			
			int[]
				r = new int[4];
			int
				frameSetId = ( actor.frameSet & ~0x80 ),
				c = 0;
			//Per-slot tables indexed by facing
			int[][][]
				angleChoices = new int[][][]{
						new int[ 0 ][],
						{new int[ 0 ],
							new int[]{ 0, 1, 23 },
							new int[]{ 12, 11, 13 }},
						{new int[ 0 ],
							new int[]{ 0, 1, 23, 2, 22 },
							new int[]{ 12, 11, 13, 10, 14 }},
									new int[ 0 ][]};
			
			//Spawn fx only when a shot is pending
			if( actor.pendingShot )
			{
				if( actor.frameSet == 0 )
				{
					int
						currEquip = actor.kind,
						maxShots = Actor.shotPatterns[ actor.state ][ weaponTable[ currEquip ][ 7 ] ][ 6 ]; //Maximum number of active fx
					
					if( actor.shotBoxCounts[ currEquip ] < maxShots && actor.shotBoxes[ currEquip ] != null )
						for( int i=0; i<actor.shotBoxes[ currEquip ].length; ++i )
						{
								// Slots with t[ 0 ] of 0 are free; setting it to 1 claims the slot
								// and activeShots counts claimed slots against the weapon limit in
								// column 6.
								int[]
									t = actor.shotBoxes[ currEquip ][ i ];//The current fx
								//If the fx isn't activated and hasn't exceeded the maximum allotted spawns
								if( t[ 0 ] == 0 && c < Actor.shotPatterns[ actor.state ][ weaponTable[ currEquip ][ 7 ] ][ 0 ] )
								{
									++c;
									++actor.shotBoxCounts[ currEquip ];
									t[ 0 ] = 1;
									t[ 5 ] = player.dir;//Save player's direction facing
									t[ 6 ] = 0;//Set frame count to 0
									t[ 11 ] = 26;
									t[ 10 ] = 0;//Index of the animation queue to play
									t[ 7 ] = weaponTable[ actor.kind ][ 8 ]; //Copy the correct animation from the table
									t[ 12 ] = Actor.shotPatterns[ actor.state ][ weaponTable[ currEquip ][ 7 ] ][ 8 ];
									t[ 13 ] = Actor.shotPatterns[ actor.state ][ weaponTable[ currEquip ][ 7 ] ][ 9 ];
									t[ 14 ] = Actor.shotPatterns[ actor.state ][ weaponTable[ currEquip ][ 7 ] ][ 10 ];
									
									switch( weaponTable[ actor.kind ][ 7 ] )
									{
										case 0:
										case 1:
										case 2:
											t[ 1 ] = actor.posX;
											t[ 2 ] = actor.posY;
											
											//Mark the last frame of the animation queue
											actionData[ t[ 11 ] ][ t[ 7 ] ][ actionData[ t[ 11 ] ][ t[ 7 ] ].length - 1 ][ 0 ] = 0;
											
										break;
										case 3://Release fx from a position above the player
										case 9:
										case 12:
											bounds = getBounds( player );
											// Builds a 60 by 60 box centred horizontally on the
											// player and shifted from the top of the player
											// bounds, then offsetPosition turns it into the
											// release point.
											r[ 0 ] = bounds[ 0 ] + ( bounds[ 2 ] >> 1 ) - 30;
											r[ 1 ] = bounds[ 1 ] - ( bounds[ 3 ] >> 1 ) + 30;
											r[ 2 ] = r[ 3 ] = 60;
											effectPoint = randomPointIn( r );
											t[ 1 ] = effectPoint[ 0 ];
											t[ 2 ] = effectPoint[ 1 ];
											
											actionData[ t[ 11 ] ][ t[ 7 ] ][ actionData[ t[ 11 ] ][ t[ 7 ] ].length - 1 ][ 0 ] = 1;
										break;
										case 6:
										case 7:
										case 8:
											t[ 1 ] = actor.posX;
											t[ 2 ] = actor.posY;
											
											actionData[ t[ 11 ] ][ t[ 7 ] ][ actionData[ t[ 11 ] ][ t[ 7 ] ].length - 1 ][ 0 ] = 1;
										break;
									}
									
									// The spawn position is copied into t[ 3 ] and t[ 4 ], so the
									// fx keeps its origin after t[ 1 ] and t[ 2 ] move.
									t[ 3 ] = t[ 1 ];
									t[ 4 ] = t[ 2 ];
									
								}
							}
				}
					else if( frameSetId >= 1 && frameSetId <= 19 && Actor.shotPatterns[ actor.state ].length > 0 )
					{
						int
							currEquip = actor.kind;
							
							if( actor.shotBoxCounts[ currEquip ] < Actor.shotPatterns[ actor.state ][ currEquip ][ 6 ] && actor.shotBoxes[ currEquip ] != null )
							{
								for( int i=0; i<actor.shotBoxes[ currEquip ].length; ++i )
								{
									int[]
										t = actor.shotBoxes[ currEquip ][ i ];//The current fx
									//If the fx isn't activated and hasn't exceeded the maximum allotted spawns
									if( t[ 0 ] == 0 && c < Actor.shotPatterns[ actor.state ][ currEquip ][ 0 ] )
									{
										// c counts spawns made in this call, so later entries in
										// the same pass see a higher c; species 15 uses it to fan
										// successive shots apart.
										++c;
										++actor.shotBoxCounts[ currEquip ];
									
										switch( actor.state )
										{
											case 11:
												t[ 0 ] = 1;
												t[ 5 ] = actor.dir;//Save the actor's direction facing
												t[ 6 ] = 0;//Set frame count to 0
												t[ 12 ] = -1;
												
												switch( currEquip )
												{
													case 0:
														// FACING_SIGN mirrors the mount offset so the fx
														// leaves from the side the actor faces.
														t[ 1 ] = actor.posX + frameAttackBoxes[ actor.frameSet ][ actor.frameIndex[ 0 ] ][ 0 ] * Updatable.FACING_SIGN[ actor.dir ];
														// Each shot in the burst sits 12 units lower than
														// the one before, as c rises by one per spawn.
														t[ 2 ] = actor.posY - frameAttackBoxes[ actor.frameSet ][ actor.frameIndex[ 0 ] ][ 1 ] - 20 + 12 * c;
														t[ 11 ] = 26;
														t[ 7 ] = 13;
														t[ 9 ] = -1;
														
														//Mark the last frame of the animation queue
														actionData[ t[ 11 ] ][ t[ 7 ] ][ actionData[ t[ 11 ] ][ t[ 7 ] ].length - 1 ][ 0 ] = 0;
	
													break;
													case 1:
														t[ 1 ] = actor.posX + frameAttackBoxes[ actor.frameSet ][ actor.frameIndex[ 0 ] ][ 0 ] * Updatable.FACING_SIGN[ actor.dir ] + randomSpread( 10 );
														t[ 2 ] = actor.posY - frameAttackBoxes[ actor.frameSet ][ actor.frameIndex[ 0 ] ][ 1 ] + randomSpread( 8 );
														t[ 11 ] = 26;
														t[ 7 ] = 13;
														// Picks one of three angle indices listed for the
														// current facing; lim[ 1 ] has three entries per
														// facing and lim[ 2 ] has five, matching the
														// randomIndex bounds.
														t[ 9 ] = angleChoices[ 1 ][ actor.dir ][ randomInt( 3 ) ];
														
														//Mark the last frame of the animation queue
														actionData[ t[ 11 ] ][ t[ 7 ] ][ actionData[ t[ 11 ] ][ t[ 7 ] ].length - 1 ][ 0 ] = 0;
	
													break;
													case 2:
														t[ 1 ] = actor.posX + frameAttackBoxes[ actor.frameSet ][ actor.frameIndex[ 0 ] ][ 0 ] * Updatable.FACING_SIGN[ actor.dir ] + randomSpread( 10 );
														t[ 2 ] = actor.posY - frameAttackBoxes[ actor.frameSet ][ actor.frameIndex[ 0 ] ][ 1 ] + randomSpread( 15 );
														t[ 11 ] = actor.frameSet;//Use the actor skeleton
														t[ 7 ] = 17;
														t[ 9 ] = angleChoices[ 2 ][ actor.dir ][ randomInt( 5 ) ];
														
														//Mark the last frame of the animation queue
														actionData[ t[ 11 ] ][ t[ 7 ] ][ actionData[ t[ 11 ] ][ t[ 7 ] ].length - 1 ][ 0 ] = 0;
	
													break;
													case 3:
														t[ 1 ] = actor.posX - 16 * Updatable.FACING_SIGN[ actor.dir ];;
														t[ 2 ] = actor.posY;
														t[ 11 ] = 26;
														t[ 7 ] = 12;
														
														//Mark the last frame of the animation queue
														actionData[ t[ 11 ] ][ t[ 7 ] ][ actionData[ t[ 11 ] ][ t[ 7 ] ].length - 1 ][ 0 ] = 1;
	
													break;
												}
											break;
											case 13:
												t[ 0 ] = 1;
												t[ 5 ] = actor.dir;//Save the actor's direction facing
												t[ 6 ] = 0;//Set frame count to 0
												t[ 12 ] = -1;
												
												switch( currEquip )
												{
													case 0:
														t[ 10 ] = 0;
														
														t[ 5 ] = actor.dir;
														
														t[ 1 ] = actor.posX + 48 * Updatable.FACING_SIGN[ actor.dir ];
														t[ 2 ] = actor.posY;
														t[ 11 ] = actor.frameSet;//Use the actor skeleton
														t[ 7 ] = 5;
	
														//Mark the last frame of the animation queue
														actionData[ t[ 11 ] ][ t[ 7 ] ][ actionData[ t[ 11 ] ][ t[ 7 ] ].length - 1 ][ 0 ] = 0;
	
														
													break;
													case 1:
														// Position and facing come from scene variables
														// rather than the actor, so this fx does not follow
														// the actor's mount point.
														t[ 5 ] = gameVars[ 25 ];
														t[ 1 ] = gameVars[ 27 ];
														t[ 2 ] = gameVars[ 28 ];
														t[ 11 ] = 26;
														t[ 7 ] = 15;
														
														actionData[ t[ 11 ] ][ t[ 7 ] ][ actionData[ t[ 11 ] ][ t[ 7 ] ].length - 1 ][ 0 ] = 1;
													break;
												}
											break;
											case 15:
												t[ 0 ] = 1;
												t[ 5 ] = actor.dir;//Save the actor's direction facing
												t[ 6 ] = 0;//Set frame count to 0
												t[ 12 ] = -1;
												
												switch( currEquip )
												{
													case 0:
														t[ 7 ] = 8;
														t[ 1 ] = actor.posX + frameAttackBoxes[ actor.frameSet ][ actor.frameIndex[ 0 ] ][ 0 ] * Updatable.FACING_SIGN[ actor.dir ];
														t[ 2 ] = actor.posY - frameAttackBoxes[ actor.frameSet ][ actor.frameIndex[ 0 ] ][ 1 ];
														t[ 11 ] = actor.frameSet;//Use the actor skeleton
														
														//Mark the last frame of the animation queue
														actionData[ t[ 11 ] ][ t[ 7 ] ][ actionData[ t[ 11 ] ][ t[ 7 ] ].length - 1 ][ 0 ] = 0;
														
														t[ 10 ] = 0;
														// Aims at a point 30 units below the player's
														// origin.
														t[ 9 ] = angleIndex( t[ 1 ], t[ 2 ], player.posX, player.posY + 30 );
														t[ 12 ] = -1;
														
													break;
													case 1:
														t[ 7 ] = 8;
														t[ 1 ] = actor.posX + frameAttackBoxes[ actor.frameSet ][ actor.frameIndex[ 0 ] ][ 0 ] * Updatable.FACING_SIGN[ actor.dir ];
														t[ 2 ] = actor.posY - frameAttackBoxes[ actor.frameSet ][ actor.frameIndex[ 0 ] ][ 1 ];
														t[ 11 ] = actor.frameSet;//Use the actor skeleton
														
														//Mark the last frame of the animation queue
														actionData[ t[ 11 ] ][ t[ 7 ] ][ actionData[ t[ 11 ] ][ t[ 7 ] ].length - 1 ][ 0 ] = 0;
														
														t[ 10 ] = 0;
														// Each extra shot in this burst offsets the aim by
														// two angle steps; with c of 1, 2 and 3 the offsets
														// are -2, 0 and +2.
														t[ 9 ] = angleIndex( t[ 1 ], t[ 2 ], player.posX, player.posY + 30 ) + ( c - 2 ) * 2;
														t[ 12 ] = -1;
														
													break;
													case 2:
														t[ 7 ] = 8;
														t[ 1 ] = actor.posX + frameAttackBoxes[ actor.frameSet ][ actor.frameIndex[ 0 ] ][ 0 ] * Updatable.FACING_SIGN[ actor.dir ];
														t[ 2 ] = actor.posY - frameAttackBoxes[ actor.frameSet ][ actor.frameIndex[ 0 ] ][ 1 ];
														t[ 11 ] = actor.frameSet;//Use the actor skeleton
														
														//Mark the last frame of the animation queue
														actionData[ t[ 11 ] ][ t[ 7 ] ][ actionData[ t[ 11 ] ][ t[ 7 ] ].length - 1 ][ 0 ] = 0;
														
														t[ 10 ] = 0;
														// Centred on the third shot: with c of 1 to 5 the
														// offsets run -4, -2, 0, +2, +4 angle steps.
														t[ 9 ] = angleIndex( t[ 1 ], t[ 2 ], player.posX, player.posY + 30 ) + ( c - 3 ) * 2;
														t[ 12 ] = -1;
														
													break;
													case 3:
													case 4:
													case 5:
														t[ 7 ] = 10;
														t[ 1 ] = gameVars[ 30 ] + randomSpread( 181 );
														// Drops from a fixed height of twice the vertical
														// margin at a random horizontal spread around
														// sceneVars[ 30 ].
														t[ 2 ] = 2 * tileHeight;
														t[ 11 ] = actor.frameSet;
														
														//Mark the last frame of the animation queue
														actionData[ t[ 11 ] ][ t[ 7 ] ][ actionData[ t[ 11 ] ][ t[ 7 ] ].length - 1 ][ 0 ] = 1;
														
														t[ 10 ] = 0;
														
														t[ 12 ] = Actor.shotPatterns[ actor.state ][ currEquip ][ 8 ];
														t[ 13 ] = Actor.shotPatterns[ actor.state ][ currEquip ][ 9 ];
														t[ 14 ] = Actor.shotPatterns[ actor.state ][ currEquip ][ 10 ];
														
													break;
												}
												//Wrap the angle index into the table range
												if( t[ 9 ] < 0 )
													t[ 9 ] += trigTable.length;
												if( t[ 9 ] >= trigTable.length )
													t[ 9 ] -= trigTable.length;
											break;
										}
										t[ 3 ] = t[ 1 ];
										t[ 4 ] = t[ 2 ];
									}
								}
							}
						}
				//Finished with unit manipulation
				actor.pendingShot = false;
			}
		}
		
		/** Checks whether the player leaves the current room through one of its exits
		 * 
		 * @param id room index
		 */
		
		
		private void checkRoomExit( int id ){
			//Exit flags: Up 1 | Down 2 | Left 4 | Right 8
			int	x = player.posX / 240,
				y = player.posY / 260,
				rx = 0,
				ry = 0,
				rw = 0,
				rh = 0;
			int
				
				hit = 0;

			Object
				temp = null;
			
			// Each trigger takes three ints: cell x, cell y and exit bit mask.
			for( int n=0; n<exitTriggers[ stage ][ id ].length; n+=3 ){
				if( exitTriggers[ stage ][ id ][ n + 0 ] == x && exitTriggers[ stage ][ id ][ n + 1 ] == y )
				{
					for( int b=0; b<4; ++b )
					{
						// Isolates one bit per pass, so t is 0, 1, 2, 4 or 8; for 0 the rectangle
						// from an earlier bit is reused.
						int t = exitTriggers[ stage ][ id ][ n+ 2] & ( 1 << b );
						switch( t )
						{
							//Up
							case 1:
								rx = x * 240 + tileWidth * 1;
								ry = ( y + 1 ) * 260 + tileHeight;
								rw = 240 - tileWidth * 2 ; rh = 3;
								
							break;
							//Down
							case 2:								
								rx = x * 240 + tileWidth * 1;
								ry = y * 260 - tileHeight;
								rw = 240 - tileWidth * 2; rh = 23;
								
							break;
							//Left
							case 4:
								rx = x * 240;
								ry = ( y + 1 ) * 260 - tileHeight;
								rw = 3; rh = 260 - tileHeight;
							break;
							//Right
							case 8:
								rx = ( x + 1 ) * 240 - 4;
								ry = ( y + 1 ) * 260 - tileHeight;
								rw = 3; rh = 260 - tileHeight;
							break;
						}

						//Check if the exit region is within the player's bounds
						int[] playerBox = getBounds( player );
						// Cell coordinates in level space: room origin plus the local cell, then
						// stepped one cell through the exit below.
						int rx2 = stageRooms[ stage ][ id * 3 + 1  ] + x,
							ry2 = stageRooms[ stage ][ id * 3 + 2 ] + y;
						if( rectOverlap( rx, ry, rw, rh, playerBox[ 0 ], playerBox[ 1 ], playerBox[ 2 ], playerBox[ 3 ], t ) < 3000 )
						{
							switch( t )
							{
								//Up
								case 1:
									++ry2;
								break;
								//Down
								case 2:
									--ry2;
								break;
								//Left
								case 4:
									--rx2;
								break;
								//Right
								case 8:
									++rx2;
								break;
							}
							nextRoom = findRoomAt( id, rx2, ry2, t );
							
							// Vertical exits fire on contact; side exits also need the player to
							// face the exit and be in action 1, 2 or 8.
							if( t == 1 || t == 2 || ( ( t == 4 && player.dir == 2 || t == 8 && player.dir == 1 )
									&& ( player.scriptIds[ 0 ] == 1 || player.scriptIds[ 0 ] == 2 || player.scriptIds[ 0 ] == 8 ) ) )
							{
								if( nextRoom >= 0 )
								{
									// Locks the room and records the camera cell before raising
									// flag 22, and returns at once so only one exit is taken per
									// check.
									locked = true;
									// Camera cells here use 320 on the vertical axis, not the 260
									// used for room cells.
									gameVars[ 17 ] = ( short )( cameraPosition[ 0 ] / 240 + stageRooms[ stage ][ id * 3 + 1  ] );
									gameVars[ 18 ] = ( short )( cameraPosition[ 1 ] / 320 + stageRooms[ stage ][ id * 3 + 2 ] );
									setState( state, 22 );
									
									return;
									
								}
							}
						}
					}
				}
			}

		}
				
		
		/** Finds the room that contains the given cell and stores the entry position in startPos.
		 * -1 is returned if no room contains the cell.
		 */
		
		
		private int findRoomAt( int fromRoom, int x, int  y, int direction ){
			// roomLayout holds three ints per room: size type, origin x and origin y; roomSizes
			// holds width and height per size type.
			for( int n=0; n<stageRooms[ stage ].length; n+=3 ){
				if( x >= stageRooms[ stage ][ n + 1 ] && x < stageRooms[ stage ][ n + 1 ] + roomSizes[ stageRooms[ stage ][ n ] * 2 ]&& y >= stageRooms[ stage ][ n + 2 ] && y < stageRooms[ stage ][ n + 2 ] + roomSizes[stageRooms[ stage ][ n ] * 2 + 1 ]  )
				{
					switch( direction ){
						case 1:
							// Keeps the same column across the exit by shifting the player's cell
							// centre into the target room's coordinates; a target 1 cell to the
							// right moves x back by 240.
							startPos[ 0 ] = player.posX / 240 * 240 + 120 - ( stageRooms[ stage ][ n + 1 ] -  stageRooms[ stage ][ fromRoom * 3 + 1 ] ) * 240 ;
							startPos[ 1 ] = 20; 
						break;
						case 2:
							startPos[ 0 ] = player.posX / 240 * 240 + 120 - ( stageRooms[ stage ][ n + 1 ] -  stageRooms[ stage ][ fromRoom * 3 + 1 ] ) * 240;
							startPos[ 1 ] = roomSizes[ stageRooms[ stage ][ n ] * 2 + 1 ] * 260 - 25;
						break;
						case 4:
							startPos[ 0 ] =  roomSizes[ stageRooms[ stage ][ n ] * 2 ] * 240 - 20;
							startPos[ 1 ] = player.posY - ( stageRooms[ stage ][ n + 2 ] -  stageRooms[ stage ][ fromRoom * 3 + 2 ] ) * 260;
						break;
						case 8:
							startPos[ 0 ] =  14;
							startPos[ 1 ] = player.posY - ( stageRooms[ stage ][ n + 2 ] -  stageRooms[ stage ][ fromRoom * 3 + 2 ] ) * 260;
						break;
					}
					// Returns the room index; startPos is only written when a room is found.
					return n / 3;
				}
			}
			
			return -1;
		}
		
		/** The groups are 0 to 14 inclusive, 15 to 32 inclusive, 33 to 50 inclusive, 51 is isolated
		 * 
		 * @param c category
		 * @param anim Animation reference
		 * @return c if anim lies in the group of that category, else -1
		 */
		
		public int mapIndex( int c, int anim ){
			int
				out = -1;
			
			switch( c )
			{
				case 0:
				if( anim >= 0 && anim <= 14 )
					out = 0;
				break;
				case 1:
				// Category 1 matches only animation 51.
				if( anim >= 51 && anim <= 51 )
					out = 1;
				break;
				case 2:
				if( anim >= 15 && anim <= 32 )
					out = 2;
				break;
				case 3:
				if( anim >= 33 && anim <= 50 )
					out = 3;
				break;
				case 4:
				if( anim >= 0 && anim <= 14 )
					out = 4;
				break;
				case 5:
				if( anim >= 33 && anim <= 50 )
					out = 5;
				break;
				case 6:
				if( anim >= 15 && anim <= 32 )
					out = 6;
				break;
				case 7:
				if( anim >= 0 && anim <= 14 )
					out = 7;
				break;
				case 8:
				if( anim >= 33 && anim <= 50 )
					out = 8;
				break;
				case 9:
				if( anim >= 15 && anim <= 32 )
					out = 9;
				break;
			}
	
			return out;
		}
	
	/** Maps a category to its animation group, see getFrameBand
	 * 
	 * @param i category
	 * @return the group index, or -1
	 */
	
        	public int moduleOf( int i ){
				int
					out = -1;
				
				switch( i )
				{
					// Must stay in step with the ranges in getFrameBand: group 0 is 0 to 14, 1 is
					// 51, 2 is 15 to 32 and 3 is 33 to 50.
					case 0: case 4: case 7:
						out = 0;
					break;
					case 1:
						out = 1;
					break;
					case 2: case 6: case 9:
						out = 2;
					break;
					case 3: case 5: case 8:
						out = 3;
					break;
				
				}
				return out;
			}

		private void updateActorState( Creature actor ){
			int
				anim = -1;
			
			if( actor == null )
				return;
			
			int
				frameSetId = ( actor.frameSet & ~0x80 );
			
			//If the actor is active
			if( actor.active )
			{
				// aiState[ 0 ] is the current state; states 1, 3 and 4 do one step of setup then
				// move to state 2, where scripts run.
				switch( actor.aiState[ 0 ] )
				{
					case 0:
					{
						actor.toggles[ 11 ] = true;
						if( collides( player, actor, actor.sightBox, 2 ) > 0 )
						{
							setState( actor.aiState, 1 );
						}
						else
						{
							setScript( actor, 7, 0 );
							setState( actor.aiState, 2 );
						}
					}
					break;
					
					case 1:
						setState( actor.aiState, 2 );
						
						setScript( actor, pickWeighted( moveScripts[ frameSetId ] ), 0 );
						
					break;
					case 2: 
						// Kinds 1, 6 and 10 in action 7 keep sensing the player and restart from
						// state 1 on contact.
						if( ( actor.scriptIds[ 0 ] == 7 ) && ( ( actor.frameSet == 1 ) || ( actor.frameSet == 6 ) || ( actor.frameSet == 10 ) ) )
						{
							if( collides( player, actor, actor.sightBox, 2 ) > 0 )
							{
								setState( actor.aiState, 1 );
							}
							else
							{
								runScript( actor, player );
								if( actor.scriptPos == -1 )
									setState( actor.aiState, 0 );
							}
						}
						else
						if( actor.aiState[ 1 ] == 4 )
						{
							runScript( actor, player );
							
							//Keep going while the script runs
							if( actor.scriptPos != -1 && actor.scriptIds[ 0 ] != -1 )
							{

							}
							else
							{
								// Type 5 returns to state 5 after its script ends; every other
								// type is deactivated.
								if( frameSetId == 5 )
								{
									actor.toggles[ 0 ] = false;
									actor.speeds[ 0 ] = actor.speeds[ 1 ];
									
									setState( actor.aiState, 5 ); 
								}
								else
								{
									actor.active = false;
								}
							}
						}
						else if( actor.aiState[ 1 ] == 3 )
						{
							runScript( actor, player );
							if( actor.scriptPos == -1 || actor.interruptible )
							{
								if( frameSetId == 5 )
								{
									setScript( actor, 6, 5 );
									actor.restartRequested = true;
									
									setState( actor.aiState, 2 ); 
								}
								else
								{
									actor.toggles[ 11 ] = true;
									if( collides( player, actor, actor.sightBox, 2 ) > 0 )
									{
										setState( actor.aiState, 1 );
									}
									else
									{
										setScript( actor, 7, 0 );
										setState( actor.aiState, 2 );
									}
								}
							}
							
						}
						else
						{
							runScript( actor, player );
							if( actor.scriptPos == -1 || actor.interruptible )
							{
								setState( actor.aiState, 0 );
							}
						}
					break;
					case 3:
						actor.timer = 0;
						actor.targetIndex = -1;
						actor.interruptible = true;
						setScript( actor, 8, 0 );
						
						actor.restartRequested = true;
						setState( actor.aiState, 2 );
						
					break;
					case 4:
						actor.timer = 0;
						actor.targetIndex = -1;
						actor.interruptible = true;
						setScript( actor, 9, 0 );
						
						actor.restartRequested = true;
						actor.hitCount = 0;
						setState( actor.aiState, 2 );
						
					break;
					
					case 5:
						// defeatHandled makes this fire only once per actor, even while the hit
						// box keeps overlapping the player.
						if( !actor.activated && collides( player, actor, actor.bodyBox, 2 ) > 0 )
						{
							actor.activated = true;
							setState( actor.aiState, 0 );
						}
					break;
					
				}
			}
		}

    private void updateAction(Creature c)
    {
        if(c == null)
            return;

        int type = c.frameSet & ~0x80;
        int j = 0;

        if(c.active)
        {
        switch(c.aiState[0])
        {
        case 0:
            c.toggles[11] = true;
            setState(c.aiState, 1);
            break;
            
        case 1:
            // Each row sums to 100 for pickWeighted. The row is chosen by phase (vars[24]). The
            // second table, for types 16 to 19, puts zero weight on the early scripts, so they are
            // never picked.
            final byte [][][] phaseWeights = {{{100}, {50, 50}, {33, 33, 34}, {25, 25, 25, 25}, {20, 20, 20, 20, 20}}, {{16, 16, 17, 17, 17, 17}, {0, 16, 16, 17, 17, 17, 17}, {0, 0, 16, 16, 17, 17, 17, 17}, {0, 0, 0, 16, 16, 17, 17, 17, 17}, {0, 0, 0, 0, 16, 16, 17, 17, 17, 17}}};
            
                int i = 0;
                if (c.frameSet == 16 || c.frameSet == 17 || c.frameSet == 18 || c.frameSet == 19) {
                    i = 1;
                }
 // n is the share of max HP already lost, in 20% steps (0 to 5). With hp[1]=200 and hp[0]=120, 80
 // is lost, which is 40%, so n=2. It relies on hp[1] being non-zero.
 int n=(c.health[1]-c.health[0])*100/c.health[1]/20;
                  // The phase in vars[24] only moves upward and stays below 5, so it stays a valid
                  // row of phaseWeights. Entering a new phase always starts the row's last script instead of
                  // a random one.
                  if(n>gameVars[24]&&n<5){
                	  int scriptId = 0;
                	  gameVars[24]=(short)n; 
                      {scriptId =phaseWeights[i][gameVars[24]].length-1;}
                      setScript(c, scriptId, 0); 
                  }else {
                	  // Inside a phase the script is drawn by weight. With {50, 50}, a seed of 70
                	  // gives script 1.
                	  setScript(c, pickWeighted( phaseWeights[i][gameVars[24]] ), 0);
                  }
                     
            setState (c.aiState, 2);
            if (c.scriptIds[0]==-1) {}
            break;

        case 2:
            // Sub-state 4 ends the scripted sequence, and 6 returns to state 0 and leaves the
            // cutscene. Any other sub-state goes back to state 1 to pick the next script.
            if (c.aiState[1] == 4) {
                runScript(c, player);
                if (c.scriptPos == -1) {
                    c.active = false;
                    if( stageEvents [ stage ] [ gameVars[ 22 ] ] [0] == 1 && stageEvents [ stage ] [ gameVars[ 22 ] ] [ 5 ] == 0  ){
                    queueEvent( 0x86 );
                    }
                }
            }
            if (c.aiState[1] == 6) {
                runScript(c, player);
                
                if (c.scriptPos == -1) {
                    setState(c.aiState, 0);
                    cutscene = false;
                    queueEvent( 0x34 );
                }
            } else {
            runScript(c, player);
            if (c.scriptPos == -1)
                setState(c.aiState, 1);
        }
            break;

        // Close-out of the creature: it is frozen and its slots are emptied. The stage record is
        // then updated, and events are queued once, on the first clear only.
        case 4:
            c.timer = 0;
            c.targetIndex = -1;
            c.interruptible = true;
            if ( stageEvents [ stage ] [ gameVars[ 22 ] ] [ 5 ] == 0 ) {
                if ( stageEvents [ stage ] [ gameVars[ 22 ] ] [ 8 ] == 1 ) {
                    c.dir = 1;
                } else {
                    c.dir = 2;
                }
                setScript(c, 11, 0);
                spawnLoot(c, 1);
            } else {
                setScript(c, 10, 0);
            }
            c.restartRequested = true;
            c.hitCount = 0;

            if (c.shotBoxes != null && c.shotBoxes.length > 0) {
                for (	i = 0; i < c.shotBoxes.length; i++) {
                    if (c.shotBoxes[i] == null) {
                        continue;
                    }
                    for (j = 0; j < c.shotBoxes[i].length; j++) {
                        c.shotBoxes[i][j][0] = 0;
                        c.shotBoxCounts[i]--;
                    }
                }
            }


            c.matrix = new int[26][12];

            setState(c.aiState, 2);

            playStageMusic();
            // Flag 0 of the stage record marks it as cleared, so the event chain per type runs
            // once. The ids step by 2 per vars[22].
            if ( stageEvents [ stage ] [ gameVars[ 22 ] ] [ 0 ] == 0 ) {
                stageEvents [ stage ] [ gameVars[ 22 ] ] [ 0 ] = 1;
                switch (type) {
                    case 11:
                        queueEvent( 21 + gameVars[ 22 ] * 2 );
                        break;
                    case 12:
                        queueEvent( 23 + gameVars[ 22 ] * 2 );
                        if ( stageEvents [ stage ] [ gameVars[ 22 ] ] [ 5 ] == 1 ) {
                            queueEvent(101);
                            queueEvent(123);
                        }
                        break;
                    case 13:
                        queueEvent( 25 + gameVars[ 22 ] * 2 );
                        if ( stageEvents [ stage ] [ gameVars[ 22 ] ] [ 5 ] == 1 ) {
                            queueEvent(99);
                            queueEvent(124);
                        }
                        break;
                    case 14:
                        queueEvent( 27 + gameVars[ 22 ] * 2 );
                        if ( stageEvents [ stage ] [ gameVars[ 22 ] ] [ 5 ] == 1 ) {
                            queueEvent(100);
                        }
                        break;
                    case 15:
                        queueEvent( 29 + gameVars[ 22 ] * 2 );
                        if ( stageEvents [ stage ] [ gameVars[ 22 ] ] [ 5 ] == 1 ) {
                            queueEvent(106);
                        }
                        break;
                    case 16:
                        queueEvent( 31 + gameVars[ 22 ] * 2 );
                        break;
                    case 17:
                        queueEvent( 35 + gameVars[ 22 ] * 2 );
                        break;
                    case 18:
                        queueEvent( 39 + gameVars[ 22 ] * 2 );
                        break;
                    case 19:
                        queueEvent( 43 + gameVars[ 22 ] * 2 );
                        break;
                }
            }
            if (  stageEvents [ stage ] [ gameVars[ 22 ] ] [ 6 ] == 0 ) {
                stageEvents [ stage ] [ gameVars[ 22 ] ] [ 6 ]  = 1;
            }
            if ( stageEvents [ stage ] [ gameVars[ 22 ] ] [ 5 ] == 1 ) {
                if (type == 16 || type == 17 || type == 18 || type == 19) {
                    // j turns the stage value into an index of bestTimes, e.g. 11 gives 1. A time
                    // equal to the best also counts as a new record.
                    j = 1 + stageEvents [ stage ] [ gameVars[ 22 ] ] [ 1 ] - 11;
                    if ( elapsed <= bestTimes [ j ] ) {
                        bestTimes [ j ] = elapsed;
                        gameVars[ 63 ] = 1;
                        // 31000 / tickRate turns a fixed duration into a tick count, so the bonus
                        // threshold does not depend on tickRate.
                        if ( elapsed < 31000 / frameDelay ) {
                            switch ( type ) {
                                case 16:
                                    queueEvent(115);
                                    break;
                                case 17:
                                    queueEvent(116);
                                    break;
                                case 18:
                                    queueEvent(117);
                                    break;
                                case 19:
                                    queueEvent(118);
                                    break;
                            }
                        }
                    } else {
                        gameVars[ 63 ] = 0;
                    }
                    gameVars[ 64 ] = 40;
                    queueEvent(98);
                }
            }
            break;

        case 5:
            // Trigger state: the first overlap with the player's trigger box fires once, because
            // activated stays set afterwards.
            if (!(c.activated) && collides( player, c, c.bodyBox, 2 ) > 0) {
                if ( stageEvents [ stage ] [ gameVars[ 22 ] ] [ 0 ] == 0 ) {
                    switch (type) {
                        case 11:
                            queueEvent(20 + gameVars[ 22 ] * 2);
                            break;
                        case 12:
                            queueEvent(22 + gameVars[ 22 ] * 2);
                            break;
                        case 13:
                            queueEvent(24 + gameVars[ 22 ] * 2);
                            break;
                        case 14:
                            queueEvent(26 + gameVars[ 22 ] * 2);
                            break;
                        case 15:
                            queueEvent(28 + gameVars[ 22 ] * 2);
                            break;
                        case 16:
                            queueEvent(30 + gameVars[ 22 ] * 2);
                            break;
                        case 17:
                            queueEvent(34 + gameVars[ 22 ] * 2);
                            break;
                        case 18:
                            queueEvent(38 + gameVars[ 22 ] * 2);
                            break;
                        case 19:
                            queueEvent(42 + gameVars[ 22 ] * 2);
                            break;
                    }
                    c.activated = true;
                    setState(c.aiState, 0);
                } else {
                	
                	int[] bossTracks = new int[]{5,7,5,0,6};
                	int trackId = 0;					
                	// The index is species - 11, so only species 11 to 15 fit the five entries.
                	trackId = bossTracks[c.state-11];                            	
                    playMusic(trackId, -1);
                    c.activated = true;
                    setState(c.aiState, 0);
                }
            }
            break;

        case 6:
            if ( type == 15 ) {
                setScript(c, 13, 0);
                setState(c.aiState, 2);
            }
            break;
        }
        }
        // elapsed counts ticks only while a type 16 to 19 creature is alive. It is the time
        // compared against bestTimes.
        if ( !c.toggles[0] && ( c.frameSet == 16 || c.frameSet == 17 || c.frameSet == 18 || c.frameSet == 19 ) ) {
            elapsed ++;
        }
    }

    // Picks an index at random, each weight being its chance in percent.
    public int pickWeighted(byte[] weights)
    {
        int picked = -1;

        int seed = randomInt(100);
        int offset = 0;

        for(int i=0; i<weights.length; i++)
        {
            if (seed >= offset && seed < offset + weights[i])
            {
                picked = i;
                offset += weights[i];
                break;
            }

            offset += weights[i];
        }

        return picked;
    }

    /**
     * Steps c one speed unit toward waypoint (2, 3). Index 2 of the result is 1 once the actor has
     * arrived or has been clamped at the edge of moveArea. Motion is then reset and all position
     * copies are synced.
     */
    public int[] moveTowards(Actor c)
    {
         int x = c.drawX;
         int y = c.drawY;
         int destX = c.waypoint[2];
         int destY = c.waypoint[3];
         int[] retv = new int[] { 0, 0, 0 };

         int dx = destX - x;
         int dy = destY - y;

         // The direction comes from the draw position, but the arrival test below uses posX/posY.
         int[] vel = velocityToward(dx, dy, c.speeds[0]);

         dx = c.posX - destX;
         dy = c.posY - destY;

         // Arrival is tested on squared distances against speed squared. The actor snaps to the
         // target instead of overshooting it.
         if (dx*dx + dy*dy <= c.speeds[0] * c.speeds[0])
         {
             vel[2] = 1;
             c.posX = destX;
             c.posY = destY;
         }
         else
         {
             c.posX += vel[0];
             c.posY += vel[1];
         }

         c.drawX = c.posX;
         c.drawY = c.posY;

         // Only X is clamped to moveArea (x, width). Touching either edge counts as arrival.
         if (vel[2] != 1)
         {
             if (c.posX <= c.patrolBox[0])
             {
                 c.posX = c.patrolBox[0];
                 vel[2] = 1;
             }
             else if (c.posX >= c.patrolBox[0] + c.patrolBox[2])
             {
                 c.posX = c.patrolBox[0] + c.patrolBox[2];
                 vel[2] = 1;
             }
         }

         if (vel[2] == 1)
         {
             c.drawX = c.posX;
             c.prevX = c.posX;
             c.startX = c.posX;
             c.drawY = c.posY;
             c.prevY = c.posY;
             c.startY = c.posY;
             c.timer = 0;
             c.targetIndex = -1;
             c.lastMotion = c.timer;
         }

         return vel;
    }

    // Splits the speed along (dx, dy); index 2 is set when the distance is zero.
    private int[] velocityToward(long dx, long dy, long velo)
    {
        int [] r = { 0, 0, 0 };

        long distSq = dx*dx + dy*dy;
        int length = isqrt(distSq);

        // A zero distance returns no movement and flags arrival, which avoids dividing by zero.
        if (length == 0)
        {
            r[2] = 1;
            return r;
        }

        if (dy != 0)    { r[0] = (int) (velo * dx / length);  }
        if (dx != 0)    { r[1] = (int) (velo * dy / length); }
            // Axis-aligned moves skip the division. (v & ~0x7fffffffL) >> 31 is -1 for a negative
            // v and 0 for v in 0..2^31-1. So the result is -velo or +velo, e.g. v=-5 gives -velo.
            if (dx == 0)
            {
                r[0] = 0;
                r[1] = (int) (velo + 2 * velo * ((dy&~0x7fffffffL) >> 31));
            }
            if (dy == 0){               
                r[1] = 0;
                r[0] = (int) (velo + 2 * velo * ((dx&~0x7fffffffL) >> 31));
            }
          return r;
        }

    /**
     * Returns 3000 when no hit test ran. A result of 1000 from intersectRect means a hit, and
     * damage is applied only then. The target must be activated, alive, and past its hit cooldown
     * (st[0] >= st[1]).
     */
    private short attackTarget(final Actor c, int hitX, int hitY, int hitWidth, int hitHeight, int dmgBase, int hitKind, int attackPct, int attackerSet)
    {
        short ret = 3000;
        int frameSetId = c.frameSet & ~0x80;
        boolean vulnerable  = false;
        short[] st = null;

        if (c.health[0] == 0)
            return ret;

        if (frameSetId == 0)
            st = ((ActorConfig)c).params;
        else
        if (frameSetId >= 1)
            st = ((Creature)c).params;

        if (st[0] >= st[1] && c.health[0] > 0)
            vulnerable = true;

        if (vulnerable && c.activated)
        {
            // bounds is a shared field. It is read again below only when this call has just filled
            // it.
            this.bounds = getBounds(c);

        ret = (short)this.rectOverlap(hitX, hitY, hitWidth, hitHeight, bounds[0], bounds[1], bounds[2], bounds[3], 4);
        }

        if(ret == 1000 && c.activated)
        {
            lastHit = this.intersectRect(hitX, hitY, hitWidth, hitHeight, bounds[0], bounds[1], bounds[2], bounds[3]);
            applyDamage(c, dmgBase, hitKind, attackPct, attackerSet);
            if ( c.frameSet >= 1 && c.frameSet <= 19 ) {
                player.toggles[10] = true;
            }
    }

        return ret;
}

    private void applyDamage(Actor c, int dmgBase, int hitKind, int attackPct, int attackerSet)
    {
        short[] st = null;
        int frameSetId = c.frameSet & ~0x80;
        long dmg = 0;

        if (frameSetId <= 0)
            st = ((ActorConfig)c).params;
        else
        if (frameSetId >= 1)
            st = ((Creature)c).params;

        c.toggles[12] = false;

        // effectPoint holds the screen point where the damage numbers are drawn, taken from lastHit.
        effectPoint = randomPointIn(lastHit);

        gameVars[ 80 ] = cycleValue( gameVars[ 80 ], 1, 0, 1 );
        if ( gameVars[ 5 ] == 0 ) {
            if ( c.frameSet == 0 ) {
                // Base damage scales dmgBase against the target's power[1]. With dmgBase 300 and
                // power[1] 100 it gives 150 - 50 = 100, and hitKind 0 then gives 30.
                dmg = ( long )( dmgBase * 50 / c.defense[1] ) - 50;
                 if ( hitKind == 0 ) {
                     dmg = dmg * 30 / 100;
                 } else if ( hitKind == 3 ) {
                     dmg = dmg * 1;
                 } else if ( attackerSet >= 11 && attackerSet <= 19 ) {
                     dmg = dmg * attackPct / 100;
                 }
                 // A floor of 10 keeps weak attacks visible before the random spread is applied.
                 if ( dmg < 10 ) {
                     dmg = 10;
                 }
                 dmg = ( long ) ( 100 + randomSpread( 11 ) ) * dmg / 100 ;
                 
                 if ( gameVars[ 22 ] >= 0 ) {
                     // Each phase step (vars[24]) multiplies damage taken by 1.13. Two steps turn
                     // 100 into 112 and then 126.
                     for ( int i = 0; i < gameVars[ 24 ]; i += 1 ) {
                         dmg = dmg * 113 / 100;
                     }
                 }
                 // The cap of 9999 keeps the drawn number at four digits at most.
                 if ( dmg > 9999 ) {
                     dmg = 9999;
                 }
                int per_hp = ( int ) dmg * 100 / c.health[ 0 ];
                 if ( per_hp < 1 ) {
                     setupSprite( effectSprite, gameVars[ 80 ],  21, effectPoint[ 0 ], effectPoint[ 1 ], c.dir, 26, 1, 1, -1, 0, 1 );
                 } else if ( per_hp >= 1 ) {
                     setupSprite( effectSprite, gameVars[ 80 ],  19, effectPoint[ 0 ], effectPoint[ 1 ], c.dir, 26, 1, 1, -1, 0, 1 );
                 }
             } else if ( c.frameSet >= 1 && c.frameSet <= 19 ) {
                 if ( c.activated ) {
                     int roll = randomInt( 100 );
                     dmg = ( long )( dmgBase * 50 / c.defense[1] ) - 50;
                     if ( dmg < 10 ) {
                        dmg = 10;
                     }
                     if ( hitKind ==  2 ) {
                         // A critical hit: the roll is under the job's crit chance. vars[55] acts
                         // as a cooldown so the critical flag vars[1] is raised at most once per
                         // 25 ticks.
                         if ( roll <  jobStats[ player.kind ][ 1 ] ) {
                             // Dividing by 1000000 cancels three percentage factors. With a crit
                             // of 150, weapon power 100 and bonus 0, 100 becomes 150.
                             dmg = dmg * ( jobStats[ player.kind ][ 2 ] + bonuses[ 1 ] ) * weaponPower[ weaponTable[ player.kind ][ 11 ] ] * ( 100 + bonuses[ 4 ] ) / 1000000;
                           c.toggles[ 12 ] = true;
                             if ( gameVars[ 55 ] ==  0 ) {
                                 gameVars[ 1 ] = 1;
                                 gameVars[ 55 ] = 25;
                             }
                         } else {
                             dmg = dmg * weaponPower[ weaponTable[ player.kind ][ 11 ] ] * ( 100 + bonuses[ 4 ] ) / 10000;
                         }
                     } else if ( hitKind ==  3 ) {
                         dmg = dmg * 15;
                     } else if ( roll <  jobStats[ player.kind ][ 1 ] ) {
                         dmg = dmg * ( jobStats[ player.kind ][ 2 ] + bonuses[ 1 ] ) / 100;
                         c.toggles[ 12 ] = true;
                         if ( gameVars[ 55 ] ==  0 ) {
                             gameVars[ 1 ] = 1;
                             gameVars[ 55 ] = 25;
                         }
                     }
                     dmg = ( long ) ( 100 + randomSpread( 11 ) ) * dmg / 100 ;
                     if ( dmg > 9999 ) {
                         dmg = 9999;
                     }
                     if ( c.toggles[ 12 ] ) {
                         setupSprite( effectSprite, gameVars[ 80 ],  20, effectPoint[ 0 ], effectPoint[ 1 ], player.drawX <= c.drawX?  1 : 2, 26, 1, 1, -1, 0, 1);
                     } else {
                         setupSprite( effectSprite, gameVars[ 80 ],  19, effectPoint[ 0 ], effectPoint[ 1 ], player.drawX <= c.drawX?  1 : 2, 26, 1, 1, -1, 0, 1);
                     }
                 }
             }
         } else if ( gameVars[ 5 ] ==  1 ) {
             dmg = dmgBase;
            setupSprite( effectSprite, gameVars[ 80 ],  19, effectPoint[ 0 ], effectPoint[ 1 ], c.dir, 26, 1, 1, -1, 0, 1);
         }
        // Damage to the player is cut by bonuses[3] percent. Damage dealt heals the player by
        // bonuses[5] percent in HP and half that in mana, capped at the maxima.
        if ( c.frameSet ==  0 ) {
             dmg -= ( dmg * bonuses[ 3 ] / 100 );
         } else {
              player.health[ 0 ] += ( dmg * bonuses[ 5 ] / 100 );
             if ( player.health[ 0 ] > player.health[ 1 ] ) {
                 player.health[ 0 ] = player.health[ 1 ];
             }
              player.mana[ 0 ] += ( dmg * bonuses[ 5 ] / 200 );
             if ( player.mana[ 0 ] > player.mana[ 1 ] ) {
                 player.mana[ 0 ] = player.mana[ 1 ];
             }
         }
         // Damage is zeroed during a cutscene, or while a shield timer and vars[44] are both
         // active.
         if ( ( shieldTimers[ 0 ] > 0 && gameVars[ 44 ] > 0 ) || cutscene ) {
             dmg = 0;
         }
         c.params[ 4 ] = ( short )dmg;
         if( c.health[0] > 0 )
         {
             c.health[0] -= c.params[4];
         if( c.health[0] <= 0)
         {
             c.health[0] = 0;
             c.toggles[0] = true;
         }
         }
         // Resetting the timer makes attackTarget skip this actor until st[0] climbs back to
         // st[1]. For the player that takes 15.
         st[0] = 0;
         if ( c.frameSet ==  0 ) {
             drawHitEffect(c, 0, ( int )dmg, effectPoint[ 0 ], effectPoint[ 1 ] );
         } else if ( c.frameSet >= 1 && c.frameSet <= 19 ) {
             if ( c.toggles[ 12 ] ) {
                 drawHitEffect( c, 1, ( int )dmg, effectPoint[ 0 ], effectPoint[ 1 ] );
             } else {
                drawHitEffect( c, 0, ( int )dmg, effectPoint[ 0 ], effectPoint[ 1 ] );
             }
         }
        if(frameSetId == 0)
        {
            st[1] = 15;
        }
        else
        if(c.health[0] == 0)
        {
            // Experience is reduced when the player outlevels the target: to a tenth at 10 or more
            // levels above, otherwise by 10% per level. Base 100 at 3 levels above gives 70.
            int exp = (c.reward[1] * (100 + bonuses[7]) / 100);
            if(player.level[0]-10 >= c.level[0])
                exp = exp / 10;
            else
            if(player.level[0] >= c.level[0])
                exp = exp * (10 - (player.level[0] - c.level[0])) / 10;
                // At level 25 and above, with stage 6 still unfinished, the kill starts stage 6
                // instead of granting experience.
                if ( player.level[ 0 ] >= 25 && stageData[ 6 ][ 3 ] < stageData[ 6 ][ 2 ] ) {
                    startStage( 6 );
                } else {
                gainExperience(player, exp);
                }
            // kill counter; milestone events fire at 1000 and 5000 kills.
            if(killCount[0] < killCount[1])
            {
                killCount[0]++;
                if(killCount[0] >= 5000)
                    queueEvent(119);
                else
                if(killCount[0] >= 1000)
                    queueEvent(107);
            }

        }
    }

    /**
     * Advances the value within [min, max], wrapping to min, and resets any out-of-range value to min.
     * With speed 4 and range 2 to 21, 20 becomes 2.
     */
    private short cycleValue( short current, int speed, int min, int max )
    {
        if ( current >= min && current <= max )
        {
            current += speed;

            if ( current > max )
                current = (short)min;
        }
        else
        {
            current = (short)min;
        }
        return current;
    }

    private void drawHitEffect(Actor c, int type, int dmg, int x, int y)
    {
        short actionId = 0, digitValue = 0;

        // Four effect sprites are laid over the hit point. The frame base rotates so overlapping
        // hits use different slots.
        gameVars[ 81 ] = cycleValue( gameVars[ 81 ], 4, 2, 21 );
        setupSprite(effectSprite, gameVars[ 81 ] + 0, 25, x, y, 1, 26, 1, 0, -1, 0, 1);
        setupSprite(effectSprite, gameVars[ 81 ] + 1, 25, x, y, 1, 26, 1, 0, -1, 0, 1);
        setupSprite(effectSprite, gameVars[ 81 ] + 2, 25, x, y, 1, 26, 1, 0, -1, 0, 1);
        setupSprite(effectSprite, gameVars[ 81 ] + 3, 25, x, y, 1, 26, 1, 0, -1, 0, 1);

    	int step=8;
    	int wideStep=14;
        int digits = digitCount( dmg );
        int x1 = x;
        if ( type == 0 ) {
            // Digits are centred on x. A normal hit uses frames 25+digit at 8 px spacing, and a
            // critical hit uses frames 35+digit at 14 px.
            x = x1 - ( step >>2) * digits;
            for ( int pos = 0; pos < digits; pos += 1 ) {
                int div = placeValue( ( digits ) + 1 - pos );
                int div2 = placeValue( ( digits ) - pos );
                digitValue = ( short) ( ( dmg % div ) / div2 );
                actionId  = ( short) ( 25 + digitValue );
                setupSprite(effectSprite, gameVars[ 81 ] + pos, actionId, x + pos * step, y, 1, 26, 1, 1, -1, 0, 1);
            }
        }
        if ( type == 1 ) {
            x = x1 - ( wideStep >>2) * digits;
            for ( int pos = 0; pos < digits; pos += 1 ) {
                digitValue = ( short) ( dmg % placeValue( ( digits ) + 1 - pos ) / placeValue( ( digits ) - pos ) );
                actionId = ( short) ( 35 + digitValue );
                setupSprite(effectSprite, gameVars[ 81 ] + pos, actionId, x + pos * wideStep, y, 1, 26, 1, 1, -1, 0, 1);
            }
        }
    }

    private void showGainNumber(Actor c, int type, int amount, int x, int y)
    {
        int digits=0;
        int f = 0;

        // The slot base cycles in steps of 5 within 4 to 18, since each bar uses five consecutive
        // slots.
        c.params[ 6 ] = cycleValue( c.params[ 6 ], 5, 4, 18 );

        if ( type == 0 ) {
            f = 55;
        } else if ( type == 1 ) {
            f = 66;
        }

        setupSprite(c, c.params[ 6 ] + 0, f, x, y, 1, 26, 1, 0, -1, 0, 1);
        setupSprite(c, c.params[ 6 ] + 1, f, x, y, 1, 26, 1, 0, -1, 0, 1);
        setupSprite(c, c.params[ 6 ] + 2, f, x, y, 1, 26, 1, 0, -1, 0, 1);
        setupSprite(c, c.params[ 6 ] + 3, f, x, y, 1, 26, 1, 0, -1, 0, 1);
        setupSprite(c, c.params[ 6 ] + 4, f, x, y, 1, 26, 1, 0, -1, 0, 1);


        int step = 8;
        int labelWidth = 38;
        digits = digitCount( amount );
        int x1 = x - ( digits * step >> 1 );
        // Digits start after the label and are centred on x by half of the digits' total width.
        int x2 = x1 + ( ( labelWidth + step >>1) );

        setupSprite(c, c.params[ 6 ] + 4, f, x1, y, 1, 26, 1, 1, -1, 0, 1);

        for ( int pos = 0; pos < digits; pos += 1 ) {
            int digit = amount % placeValue( ( digits + 1 ) - pos ) / placeValue( digits - pos );
            setupSprite(c, c.params [ 6 ] + pos, f + 1 + digit, x2 + pos * step, y, 1, 26, 1, 1, -1, 0, 1);
        }
    }

    private void gainExperience(ActorConfig c, int val)
    {
        // experience[1] is the amount needed for the next level and is refreshed before any gain.
        int expNeeded = experienceNeeded(c.level[0]);
        c.reward[1] = expNeeded;
        // the level limit follows the bosses beaten (tipCount)
        c.level[1] = tipCount();
        boolean leveledUp = false;

        if(c.level[0] < c.level[1] )
        {
            if(val > 0)
            {
                if(val > 9999)
                    val = 9999;

                bounds = getBounds(c);

                showGainNumber(c, 1, val, bounds[0] + (bounds[2] >> 1) + randomSpread(4) * 12, bounds[1] + 10 + randomSpread(4) * 6);

                c.reward[0] += val;

                // The stats before the level-up are kept in index 2 once, ahead of the first level
                // gained.
                if (c.reward[0] >= expNeeded)
                {
                    c.level[2] = c.level[0];
                    c.health[2] = c.health[1];
                    c.mana[2] = c.mana[1];
                    c.defense[2] = c.defense[0];
                    c.attack[2] = c.attack[0];
                }

                // A loop, so a large gain can raise several levels at once. Each level adds 10 HP
                // and 10 mana, and power and armour grow faster at higher levels.
                while(c.reward[0] >= expNeeded)
                {
                    c.reward[0] -= expNeeded;

                    if(c.level[0] < c.level[1])
                    {
                        c.level[0]++;
                        c.reward[1] = experienceNeeded(c.level[0]);
                        expNeeded = experienceNeeded(c.level[0]);

                        c.health[1] += 10;
                        c.mana[1] += 10;

                        c.defense[0] += 2 + c.level[0] / 12;
                        c.attack[0] += 2 + c.level[0] / 6;
                        leveledUp = true;
                        if(flags[0]==0){
                            queueEvent(130);
                        }
                    }
                    }
                }

            // A level-up plays the effect and refills HP and mana.
            if(leveledUp)
            {
                setupSprite(player, 0, 17, 0, 0, player.dir, 26, 1, 1, -1, 1, 1);
                c.health[0] = c.health[1];
                c.mana[0] = c.mana[1];
            }
        }
    }

    /**
     * The threshold grows quadratically: level 5 needs 30 + 5 + 500 = 535.
     */
    public int experienceNeeded(int level)
    {
        return 30 + level + level * level * 20;
    }

    /**
     * func must be 0 to 8. The costs repeat 20, 30, 50 for each group of three.
     */
    private int specialAttackCost(int costClass)
    {
        int[] costs = new int[] { 20, 30, 50, 20, 30, 50, 20, 30, 50 };
        return costs[costClass];
    }


    private void loadArrowSprites()
    {
    	if (arrowData == null){
    		arrowData = GameUtils.loadData("/data/data/arrow.mid");
    	}
        // Three bow slots. Slots with no entry for this stage get frame 0 and are hidden.
        for(int i = 0; i < 3; i++)
        {
            if (i < arrowData[stage][room].length)
            {
                setupSprite(bowSprite, i, arrowData[stage][room][i][2], arrowData[stage][room][i][0] * tileWidth, arrowData[stage][room][i][1] * tileHeight, 1, 26, 1, 1, -1, 0, 0);
            }
            else
            {
                setupSprite(bowSprite, i, 0, 0, 0, 1, 26, 1, 0, -1, 0, 0);
            }
        }
        // The data is loaded on demand and released after placing, so each call reloads it.
        arrowData = null;
    }

    /**
     * Builds roomNpcs from the room NPC table for the current stage and level; roomNpcs stays null when
     * no row matches level.
     */
    private void loadRoomNpcs() {
        if (roomNpcData == null)
            roomNpcData = GameUtils.loadData("/data/data/roomnpcdata.mid");

        roomNpcs = null;
        // Each row starts with a header whose first byte is the level; the remaining rows are
        // {tileX, tileY, id}.
        for (int s = 0; s < roomNpcData[stage].length; s++) {
            if (roomNpcData[stage].length > 0 && roomNpcData[stage][s][0][0] == room) {
                // The header row is skipped, so a row with only a header gives an empty array.
                roomNpcs = new Actor[roomNpcData[stage][s].length - 1];

                for (int t = 1; t < roomNpcData[stage][s].length; t++) {
                    roomNpcs[t - 1] = createActor(roomNpcData[stage][s][t][2], roomNpcData[stage][s][t][0] * tileWidth, roomNpcData[stage][s][t][1] * tileHeight, 0, 0, 1);
                }
            }
        }

        // The table is dropped after use and is reloaded on the next call.
        roomNpcData = null;
    }

    /**
     * Builds portals from mapLinks for the current level, picking each one's pose from its
     * clearedFlags entry.
     */
    private void loadPortals() {
        portals = null;

        int pose = 0;

        for (int idx = 0; idx < mapLinks[stage].length; idx++) {
            if (mapLinks[stage].length > 0 && mapLinks[stage][idx][0][0] == room) {
                portals = new Actor[mapLinks[stage][idx].length - 1];
                for (int j = 1; j < mapLinks[stage][idx].length; j++) {
                    if (clearedFlags[mapLinks[stage][idx][j][2]][0] == 1) {
                        // Each id owns 4 poses: +0 when flag 0 is set, +2 when flag 1 is set, +1
                        // otherwise; id 3 with neither flag gives pose 13.
                        pose = 4 * mapLinks[stage][idx][j][2];
                    } else if (clearedFlags[mapLinks[stage][idx][j][2]][1] == 1) {
                        pose = 4 * mapLinks[stage][idx][j][2] + 2;
                    } else {
                        pose = 4 * mapLinks[stage][idx][j][2] + 1;
                    }
                    portals[j - 1] = createActor(37, mapLinks[stage][idx][j][0] * tileWidth, mapLinks[stage][idx][j][1] * tileHeight, pose, 0, 2);
                    portals[j - 1].portalId = mapLinks[stage][idx][j][2];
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

        roomCreatures = new Creature[monsterData[stage][room].length];
        for (int i = 0; i < roomCreatures.length; i++) {
            loadRoleAssets(monsterData[stage][room][i][0]);
            loadRoleImages(monsterData[stage][room][i][0]);
            // Fields 2..7 are tile coordinates scaled by tileWidth or tileHeight, so every stored row needs
            // at least nine entries.
            roomCreatures[i] = (Creature) spawnActor(monsterData[stage][room][i][0], monsterData[stage][room][i][1], monsterData[stage][room][i][2] * tileWidth, monsterData[stage][room][i][3] * tileHeight, monsterData[stage][room][i][4] * tileWidth, monsterData[stage][room][i][5] * tileHeight, monsterData[stage][room][i][6] * tileWidth, monsterData[stage][room][i][7] * tileHeight, monsterData[stage][room][i][8]);
        }
        // The table is released here and reloaded on the next call.
        monsterData = null;
        weaponDropped = false;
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
                effects[i] = createActor(40, cameraPosition[0] + randomInt(240), cameraPosition[1] + randomInt(260), kind, 0, 0);

                if (scrollMode == 3) {
                    // In mode 3 each effect gets its own random speed.
                    effects[i].framePosition = randomInt(3);
                }
                effects[i].driftSpeeds[0] = randomSpread(3);
            }
        }
    }

    /**
     * Starts a talk with the portal at index gameVars[48]; that index must be valid in portals.
     */
    private void enterPortal() {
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
        gameVars[52] = (short) ((portals[gameVars[48]].posX + frameBodyBoxes[portals[gameVars[48]].frameSet][portals[gameVars[48]].frameIndex[0]][0] - player.posX) / 5);

        // A gap of 100 pixels gives a step of 20; integer division drops any remainder.
        gameVars[53] = (short) ((portals[gameVars[48]].posY - frameBodyBoxes[portals[gameVars[48]].frameSet][portals[gameVars[48]].frameIndex[0]][1] - player.posY) / 5);

        setupSprite(portals[gameVars[48]], 0, 0, player.posX, player.posY + 60, 1, 32, 1, 0, -1, 1, 0);
    }

    /**
     * Clears all menu cursor state; the inner dimension is 4 here against 5 at construction, so
     * tabSteps values must stay below 4.
     */
    private void resetMenuSelections() {
        tabSteps = new byte[5];
        currentTab = 0;
        menuSelections = new byte[5][4][3];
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

        player.purse[0] = 1000;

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

        buildSellList();

        for (int i = 0; i < bestTimes.length; i++) {
            if (i >= 1 && i <= 9) {
                // Script slots 1..9 start at 22500, which is 150 * 150.
                bestTimes[i] = 150 * 150;
            } else {
                bestTimes[i] = 0;
            }
        }

        for (int i = 0; i < eventDefinitions.length; i++) {
            // Only entries 99..129 start unlocked; every other entry gets -1.
            if (i >= 99 && i <= 129) {
                eventDefinitions[i][0] = 1;
            } else {
                eventDefinitions[i][0] = -1;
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
            int menuKind = -1; // target menu

            switch (flags[0]) {
                case 1:
                    if (phase == 0 && gameVars[73] == 1) {
                        icons = titleMenuEntries;
                        menuKind = 3;
                    }
                    break;

                case 2:
                    items = pauseMenuEntries;
                    menuKind = 0;
                    break;

                case 11:
                    switch (statusTabs[currentTab]) {
                        case 21:
                            mask = statusTabs;
                            menuKind = 1;
                            break;

                        case 22:
                            if (tabSteps[currentTab] == 0) {
                                items = ownedItems;
                                mask = statusTabs;
                                menuKind = 2;
                            }
                            break;

                        case 23:
                            if (tabSteps[currentTab] == 0) {
                                items = inventory;
                                mask = statusTabs;
                                menuKind = 2;
                            }
                            break;

                        case 24:
                            items = weaponList;
                            mask = statusTabs;
                            menuKind = 2;
                            break;

                        case 25:
                            items = armourList;
                            mask = statusTabs;
                            menuKind = 2;
                            break;
                    }
                    break;

                case 12:
                    switch (gearTabs[currentTab]) {
                        case 27:
                            if (tabSteps[currentTab] == 0 && phase == 0) {
                                items = gearList;
                                mask = gearTabs;
                                menuKind = 2;
                            }
                            break;

                        case 28:
                            if (tabSteps[currentTab] == 0 && phase == 0) {
                                items = itemIds;
                                mask = gearTabs;
                                menuKind = 2;
                            }
                            break;
                    }
                    break;

                case 29:
                    if (tabSteps[currentTab] == 0 && phase == 0) {
                        items = upgradeGroups;
                        menuKind = 0;
                    }
                    break;

                case 30:
                    if (tabSteps[currentTab] == 0) {
                        items = pageListRows;
                        menuKind = 0;
                    }
                    break;
            }

            // scroll the given menu (depending on target) each 4th frame
            if (menuKind == 0 || menuKind == 2) {
                // When target is 0 or 2, items is always set beforehand, so the null check in
                // moveRow is never reached from here.
                if (items.length > 0) {
                    moveRow(items, pressed); // vertical scroll
                }
            }

            if (menuKind == 1 || menuKind == 2) {
                if (mask.length > 0) {
                    moveColumn(mask, pressed); // horizontal scroll
                }
            }

            if (menuKind == 3 && icons.length > 0) {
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
    public void moveRow(byte[] items, int keyCode) {
        if (items != null) {
            if (getKeyState(-1) == 1 || getKeyState(KEY_2) == 1) {
                if (menuSelections[currentTab][tabSteps[currentTab]][0] > 0) {
                    menuSelections[currentTab][tabSteps[currentTab]][0]--;
                } else {
                    // Going up from row 0 wraps to the last row.
                    menuSelections[currentTab][tabSteps[currentTab]][0] = (byte) (items.length - 1);
                }
                host.onCursorMoved();
            }
            if (getKeyState(-2) == 1 || getKeyState(KEY_8) == 1) {
                if (menuSelections[currentTab][tabSteps[currentTab]][0] < items.length - 1) {
                    menuSelections[currentTab][tabSteps[currentTab]][0]++;
                } else {
                    menuSelections[currentTab][tabSteps[currentTab]][0] = 0;
                }
                host.onCursorMoved();
            }
            // Keeps the previous entry so a change of selection can be spotted.
            menuSelections[currentTab][tabSteps[currentTab]][2] = menuSelections[currentTab][tabSteps[currentTab]][1];
            menuSelections[currentTab][tabSteps[currentTab]][1] = items[menuSelections[currentTab][tabSteps[currentTab]][0]];
        }
    }

    /**
     * Moves between columns with wraparound and resets the party column cursor onto the active
     * weapon slot.
     */
    public void moveColumn(byte[] mask, int keyCode) {
        if (mask != null) {
            if (getKeyState(-3) == 1 || getKeyState(KEY_4) == 1) {
                if (currentTab > 0) {
                    currentTab--;
                } else {
                    currentTab = (byte) (mask.length - 1);
                }

                // currentTab has already changed here, so the check applies to the column being
                // entered.
                if (flags[0] == 11 &&
                        tabSteps[currentTab] == 0 && currentTab == 1) {
                    menuSelections[currentTab][tabSteps[currentTab]][0] = (byte) indexIn(player.weaponSlot, ownedItems);
                }
                host.onCursorMoved();
            }
            if (getKeyState(-4) == 1 || getKeyState(KEY_6) == 1) {
                if (currentTab < mask.length - 1) {
                    currentTab++;
                } else {
                    currentTab = 0;
                }

                if (flags[0] == 11 &&
                        tabSteps[currentTab] == 0 && currentTab == 1) {
                    menuSelections[currentTab][tabSteps[currentTab]][0] = (byte) indexIn(player.weaponSlot, ownedItems);
                }
                host.onCursorMoved();
            }
        }
    }

    /**
     * Both axes step one shared cursor, so left acts like up and right acts like down.
     */
    public void moveBoth(byte[] mask, int keyCode) {
        if (mask != null) {
            if (getKeyState(-1) == 1 || getKeyState(KEY_2) == 1 || getKeyState(-3) == 1 || getKeyState(KEY_4) == 1) {
                if (menuSelections[currentTab][tabSteps[currentTab]][0] > 0) {
                    menuSelections[currentTab][tabSteps[currentTab]][0]--;
                } else {
                    menuSelections[currentTab][tabSteps[currentTab]][0] = (byte) (mask.length - 1);
                }
            }
            if (getKeyState(-2) == 1 || getKeyState(KEY_8) == 1 || getKeyState(-4) == 1 || getKeyState(KEY_6) == 1) {
                if (menuSelections[currentTab][tabSteps[currentTab]][0] < mask.length - 1) {
                    menuSelections[currentTab][tabSteps[currentTab]][0]++;
                } else {
                    menuSelections[currentTab][tabSteps[currentTab]][0] = 0;
                }
            }
            menuSelections[currentTab][tabSteps[currentTab]][2] = menuSelections[currentTab][tabSteps[currentTab]][1];
            menuSelections[currentTab][tabSteps[currentTab]][1] = mask[menuSelections[currentTab][tabSteps[currentTab]][0]];
        }
    }

    /**
     * Both buttons reset the turn counter and open the menu; only the second one also stops battle
     * audio track 1.
     */
    public void handleSoundPrompt(int keyCode) {
        // button 1 pressed
        if (getKeyState(-6) == 1 || getKeyState(-5) == 1 || getKeyState(53) == 1) {
            setKeyState(keyCode, 0);
            audio.unmuteChannel(1);
            Battle.flush();
            stateCounters[0] = stateCounters[1];

            openTitleMenu();
        }

        // button 2 pressed
        if (getKeyState(-7) == 1) {
            setKeyState(keyCode, 0);

            Battle.muteChannel(1);
            Battle.flush();
            stateCounters[0] = stateCounters[1];

            openTitleMenu();
        }
    }

    /**
     * Builds the menu sprite, resets cursor state, and puts the cursor on row 1 when saved data
     * holds a positive header byte.
     */
    private void openTitleMenu() {
        titleMenuSprite = new Unit();
        titleMenuSprite.matrix = new int[3][12];
        titleMenuSprite.frameSet = 39;

        loadRoleImages(33);
        loadRoleAssets(33);
        clearOverlay();

        setupSprite(titleMenuSprite, 0, 0, gameVars[13], gameVars[14], 1, 33, 1, 1, -1, 0, 0);
        setupSprite(titleMenuSprite, 1, 1, gameVars[13], gameVars[14], 1, 33, 1, 1, -1, 0, 0);
        setupSprite(titleMenuSprite, 2, 0, gameVars[13], gameVars[14], 1, 39, 1, 1, -1, 0, 1);

        resetMenuSelections();

        DataReader dr = new DataReader(saveStoreName);

        byte[] record = new byte[]{-1};
        // A count of 0 keeps the -1 marker, so the cursor stays on row 0.
        if (dr.getNumRecords() == 0) {
            record[0] = -1;
        } else {
            record = dr.getRecord(1);
        }

        gameVars[34] = record[0];

        dr.close();
        dr = null;
        if (gameVars[34] > 0) {
            menuSelections[currentTab][tabSteps[currentTab]][0] = 1;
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
    public void handlePauseMenu(int keyCode) {
        // button 1 pressed
        if (getKeyState(-6) == 1 || getKeyState(-5) == 1 || getKeyState(53) == 1) {
            // which entry was pressed?
            switch (pauseMenuEntries[menuSelections[currentTab][tabSteps[currentTab]][0]]) {

                case 2:
                    stopMusic();

                    gameVars[66] = 0;

                    gameVars[67] = 3;
                    clearOverlay();

                    setupSprite(overlaySprite, 0, 0, gameVars[13], gameVars[14], 1, 27, 1, 1, -1, 0, 0);
                    setupSprite(overlaySprite, 1, 1, gameVars[13], gameVars[14], 1, 27, 1, 1, -1, 0, 0);

                    setState(state, 4);
                    setFlags(flags, 4);
                    break;

                case 6:
                    stopMusic();

                    setState(state, 4);
                    setFlags(flags, 3);
                    break;

                case 20:
                    openTitleMenu();
                    break;

                case 26:
                    setFlags(flags, 0);
                    playMusic(musicIds[0][0], -1);
                    locked = false;
                    break;

                case 30:
                    playMusic(musicIds[0][0], -1);
                    locked = true;

                    setState(state, 7);

                    setFlags(flags, 13);

                    clearOverlay();

                    setupSprite(overlaySprite, 0, 0, gameVars[13], gameVars[14], 1, 27, 1, 1, -1, 0, 0);
                    setupSprite(overlaySprite, 1, 1, gameVars[13], gameVars[14], 1, 27, 1, 1, -1, 0, 0);
                    setupSprite(overlaySprite, 2, 2, gameVars[13], gameVars[14], 1, 27, 1, 1, -1, 0, 0);
                    setupSprite(overlaySprite, 3, 3, gameVars[13], gameVars[14], 1, 27, 1, 1, -1, 0, 0);

                    setupSprite(overlaySprite, 8, 6, gameVars[13], gameVars[14], 1, 27, 1, 1, -1, 0, 0);
                    setupSprite(overlaySprite, 9, 7, gameVars[13], gameVars[14], 1, 27, 1, 1, -1, 0, 0);
                    setupSprite(overlaySprite, 10, 8, gameVars[13], gameVars[14], 1, 27, 1, 1, -1, 0, 0);
                    setupSprite(overlaySprite, 11, 9, gameVars[13], gameVars[14], 1, 27, 1, 1, -1, 0, 0);

                    // Converts the camera position to map cells, 240 pixels wide and 320 high,
                    // plus the level's anchor offset.
                    gameVars[17] = (short) (cameraPosition[0] / (3 * 80) + stageRooms[stage][3 * room + 1]);
                    gameVars[18] = (short) (cameraPosition[1] / (4 * 80) + stageRooms[stage][3 * room + 2]);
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

            setKeyState(keyCode, 0);
        }

        // button 2 pressed
        if (getKeyState(-7) == 1 || getKeyState(-11) == 1) {
            setFlags(flags, 0);

            playMusic(musicIds[0][0], -1);
            locked = false;
            setKeyState(keyCode, 0);
        }
    }

    /**
     * Pans the map cursor inside per-stage bounds {maxY, minY, minX, maxX}; stage must be 0..9.
     */
    public void handleMapView(int keyCode) {
        byte[][] cursorBounds = {{5, 0, 0, 24}, {0, 0, 0, 3}, {2, 0, 0, 25}, {4, 0, 0, 25}, {8, 0, 0, 19}, {4, 0, 0, 24},
                {5, 0, 0, 22}, {9, 0, 0, 16}, {8, 0, 0, 21}, {29, 0, 0, 20}};

        // scroll the map according to keys, within the stage's bounds
        if (getKeyState(KEY_2) == 1 || getKeyState(-1) == 1) {
            if (gameVars[18] < cursorBounds[stage][0]) {
                gameVars[18]++;
            }
        } else if (getKeyState(KEY_8) == 1 || getKeyState(-2) == 1) {
            if (gameVars[18] > cursorBounds[stage][1]) {
                gameVars[18]--;
            }
        } else if (getKeyState(KEY_4) == 1 || getKeyState(-3) == 1) {
            if (gameVars[17] > cursorBounds[stage][2]) {
                gameVars[17]--;
            }
        } else if (getKeyState(KEY_6) == 1 || getKeyState(-4) == 1) {
            if (gameVars[17] < cursorBounds[stage][3]) {
                gameVars[17]++;
            }
        }

        // go back to level
        if (getKeyState(-7) == 1 || getKeyState(48) == 1 || getKeyState(-11) == 1) {
            setState(state, 7);
            setFlags(flags, 0);
            locked = false;
            setKeyState(keyCode, 0);
        }
    }

    /**
     * tabSteps per column holds a step: 0 choose, 2 confirm, 3 result; phase 1 marks a
     * refused action.
     */
    public void handleStatusTabs(int keyCode) {
        // button 1 pressed
        if (getKeyState(-6) == 1 || getKeyState(-5) == 1 || getKeyState(53) == 1) {
            setKeyState(keyCode, 0);
            switch (statusTabs[currentTab]) {
                case 22:
                    switch (tabSteps[currentTab]) {
                        case 0:
                            // Only party members with a positive cost entry can be picked; picking
                            // the active member shows the refusal step.
                            if (slotData[ownedItems[menuSelections[currentTab][0][0]]][0] > 0) {
                                if (player.weaponSlot != ownedItems[menuSelections[currentTab][0][0]]) {
                                    selectPlayerSlot(ownedItems[menuSelections[currentTab][0][0]]);

                                    tabSteps[currentTab] = 3;
                                    phase = 0;
                                } else {
                                    tabSteps[currentTab] = 3;
                                    phase = 1;
                                }
                            }
                            break;

                        case 3:
                            tabSteps[currentTab] = 0;
                            phase = 0;
                            break;
                    }
                    break;

                case 23:
                    switch (tabSteps[currentTab]) {
                        case 0:
                            // only items 3..8 that we own, on a row the list still holds, can be
                            // used; a row past the list's end goes back to the first entry
                            if (menuSelections[currentTab][0][0] >= inventory.length) {
                                menuSelections[currentTab][0][0] = 0;
                                break;
                            }
                            if (inventory[menuSelections[currentTab][0][0]] < 3 ||
                                    inventory[menuSelections[currentTab][0][0]] > 8 ||
                                    itemCounts[inventory[menuSelections[currentTab][0][0]]] <= 0) {
                                break;
                            }

                            if (inventory[menuSelections[currentTab][0][0]] >= 3 && inventory[menuSelections[currentTab][0][0]] <= 5) {
                                // Healing items 3..5 are refused at full HP, and item 6 is refused
                                // at full MP.
                                if (player.health[0] < player.health[1]) {
                                    tabSteps[currentTab] = 2;
                                } else {
                                    tabSteps[currentTab] = 3;
                                    phase = 1;
                                }
                            } else if (inventory[menuSelections[currentTab][0][0]] == 6) {
                                if (player.mana[0] < player.mana[1]) {
                                    tabSteps[currentTab] = 2;
                                } else {
                                    tabSteps[currentTab] = 3;
                                    phase = 1;
                                }
                            } else if (inventory[menuSelections[currentTab][0][0]] == 7) {
                                tabSteps[currentTab] = 2;
                            } else if (inventory[menuSelections[currentTab][0][0]] == 8) {
                                // Item 8 cannot be used on stage 1.
                                if (stage == 1) {
                                    tabSteps[currentTab] = 3;
                                    phase = 1;
                                } else {
                                    tabSteps[currentTab] = 2;
                                }
                            }
                            break;

                        case 2:
                            // apply the selected item; using the last one removes it from inventory
                            byte used = inventory[menuSelections[currentTab][0][0]];
                            useItem(used);
                            // The list shrank when the last unit was used, so a cursor past its
                            // new end is moved back to the first entry.
                            if (menuSelections[currentTab][0][0] >= inventory.length) {
                                menuSelections[currentTab][0][0] = 0;
                            }
                            // Item 8 leaves the menu and raises a white flash with event 1.
                            if (used == 8) {
                                tabSteps[currentTab] = 0;
                                phase = 0;
                                setState(state, 7);
                                setFlags(flags, 0);
                                locked = false;
                                paused = true;

                                fadeOverlay[1] = 16777215;
                                gameVars[70] = 256;
                                nextArea = 1;
                            } else {
                                tabSteps[currentTab] = 3;
                                phase = 0;
                            }
                            break;

                        case 3:
                            tabSteps[currentTab] = 0;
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
            switch (tabSteps[currentTab]) {
                case 0:
                    setState(state, 7);

                    setFlags(flags, 0);
                    playMusic(musicIds[0][0], -1);

                    locked = false;
                    break;

                case 1:
                    tabSteps[currentTab] = 0;
                    break;

                case 2:
                    if (statusTabs[currentTab] == 22) {
                        tabSteps[currentTab] = 1;
                    }

                    if (statusTabs[currentTab] == 23) {
                        tabSteps[currentTab] = 0;
                    }
                    break;
            }
        }
    }

    public static final int MODIFY_REMOVE = 0;
    public static final int MODIFY_ADD_BYTE = 1;

    public static final int KEY_2 = 50;
    public static final int KEY_4 = 52;
    public static final int KEY_6 = 54;
    public static final int KEY_8 = 56;
    

    public void handleShop(int key) {

        if(gearTabs[currentTab] == 27) {

            if(tabSteps[currentTab] == 1) {

                if(phase == 0) {

                    if(getKeyState(-3) == 1 || getKeyState(KEY_4) == 1) {

                        setKeyState(key, 0);
                        
                        if(gameVars[8] > 1) {

                            gameVars[8]--;
                        }
                    }
                    else if(getKeyState(-4) == 1 || getKeyState(KEY_6) == 1) {

                        setKeyState(key, 0);
                        
                        byte category = gearList[menuSelections[currentTab][0][0]];
                        if(itemCounts[category] + gameVars[8] < 999) {

                            if(gameVars[8] < 99) {

                                gameVars[8]++;
                            }
                        }
                    }
                    else if(getKeyState(-1) == 1 || getKeyState(KEY_2) == 1) {

                        setKeyState(key, 0);
                        
                        byte category = gearList[menuSelections[currentTab][0][0]];
                        if(itemCounts[category] + gameVars[8] < 999) {

                            if(gameVars[8] < 99) {

                                int step = 10;
                                int limitA = 10;
                                int limitB = 10;

                                // A step of ten is trimmed so the held stock plus the chosen count
                                // never passes 999. Example: 995 held with 2 chosen gives limitA =
                                // 2.
                                if(itemCounts[category] + gameVars[8] < 999 && itemCounts[category] + gameVars[8] + 10 > 999) {

                                    limitA = 999 - (itemCounts[category] + gameVars[8]);
                                }
                                // This also trims the step so the chosen count never passes 99.
                                // Example: 95 chosen gives limitB = 4. The smaller of the two
                                // limits wins.
                                if(gameVars[8] < 99 && gameVars[8] + 10 > 99) {

                                    limitB = 99 - gameVars[8];
                                }

                                if(step > limitA) {
                                        
                                    step = limitA;
                                }
                                if(step > limitB) {

                                    step = limitB;
                                }

                                gameVars[8] += step;
                            }
                        }
                    }
                    else if(getKeyState(-2) == 1 || getKeyState(KEY_8) == 1) {

                        setKeyState(key, 0);
                        
                        if(gameVars[8] > 1) {

                            // Stepping down by ten can undershoot, so the count is clamped back to
                            // 1 below. Example: 7 - 10 = -3, which becomes 1.
                            gameVars[8] -= 10;
                            if(gameVars[8] < 1) {

                                gameVars[8] = 1;
                            }
                        }
                    }
                }
            }
        }
        else if(gearTabs[currentTab] == 28) {

            if(tabSteps[currentTab] == 1) {

                if(phase == 0) {

                    if(getKeyState(-3) == 1 || getKeyState(KEY_4) == 1) {

                        setKeyState(key, 0);
                        
                        if(gameVars[8] > 1) {

                            gameVars[8]--;
                        }
                    }
                    else if(getKeyState(-4) == 1 || getKeyState(KEY_6) == 1) {

                        setKeyState(key, 0);
                        
                        byte itemId = itemIds[menuSelections[currentTab][0][0]];
                        if(gameVars[8] < itemCounts[itemId]) {

                            gameVars[8]++;
                        }
                    }
                    else if(getKeyState(-1) == 1 || getKeyState(KEY_2) == 1) {

                        setKeyState(key, 0);
                        
                        byte itemId = itemIds[menuSelections[currentTab][0][0]];
                        // The sell count tops out at the held stock. When fewer than ten more are
                        // left, it jumps straight to the stock.
                        if(gameVars[8] < itemCounts[itemId] - 10) {

                            gameVars[8] += 10;
                        }
                        else {

                            gameVars[8] = (short) itemCounts[itemId];
                        }
                    }
                    else if(getKeyState(-2) == 1 || getKeyState(KEY_8) == 1) {

                        setKeyState(key, 0);
                        
                        // A count of ten or less drops to 1, so the sell count never reaches zero.
                        if(gameVars[8] > 10) {

                            gameVars[8] -= 10;
                        }
                        else {

                            gameVars[8] = 1;
                        }
                    }
                }
            }
        }

        // Confirm keys drive a small state machine per slot. Cursor 0 is the item list, 1 is the
        // count or confirm step, and 3 is a result message. Phase picks the sub-step.
        if(getKeyState(-6) == 1 || getKeyState(-5) == 1 || getKeyState(53) == 1) {

            setKeyState(key, 0);
            
            switch(gearTabs[currentTab]) {

            case 27:
                switch(tabSteps[currentTab]) {

                case 0:
                    if(phase == 0) {

                        gameVars[8] = 1;
                        tabSteps[currentTab] = 1;

                        // Affordability is checked with a count of 1, because gameVars[8] was just
                        // reset to 1.
                        if(player.purse[0] < costOf(gearList[menuSelections[currentTab][0][0]], gameVars[8])) {
                            //金额不足

                            phase = 1;
                            tabSteps[currentTab] = 3;

                            break;
                        }
                        else if(gearList[menuSelections[currentTab][0][0]] <= 8 && itemCounts[gearList[menuSelections[currentTab][0][0]]] >= 999 ||
                                gearList[menuSelections[currentTab][0][0]] >= 31 && ownedItems.length >= 30) {

                            phase = 2;
                            tabSteps[currentTab] = 3; //持有量已满
                            
                            break;
                        }
                        else {

                            // Categories from 9 are bought one at a time, so the count step is
                            // skipped and the screen goes straight to the confirm phase.
                            if(gearList[menuSelections[currentTab][0][0]] >= 9) {

                                player.purse[1] = costOf(gearList[menuSelections[currentTab][0][0]], gameVars[8]);
                                phase = 1;
                                break;
                            }
                        }
                    }
                    else if(phase == 1) {

                        gameVars[8] = 1;
                        phase = 0;
                        tabSteps[currentTab] = 1;
                    }

                    break;

                case 1:
                    if(phase == 0) {

                        player.purse[1] = costOf(gearList[menuSelections[currentTab][0][0]], gameVars[8]);
                        phase = 1;

                        break;
                    }
                    else if(phase == 1) {

                        // Money is checked again on confirm because the count may have changed
                        // since the price was shown.
                        if(player.purse[0] < costOf(gearList[menuSelections[currentTab][0][0]], gameVars[8])) {
                            
                            startStage(1);
                        }
                        else {

                            // This deducts the price cached in purse[1], which was set when the
                            // confirm phase began.
                            player.purse[0] -= player.purse[1];

                            if(gearList[menuSelections[currentTab][0][0]] >= 9 && gearList[menuSelections[currentTab][0][0]] <= 13) {

                                // Buying a category from 9 to 13 bumps counts[11..15]. costOf
                                // reads the same counter, so each purchase raises the next price.
                                purchaseCounts[11 + (gearList[menuSelections[currentTab][0][0]] - 9)]++;
                            }
                            applyReward(gearList[menuSelections[currentTab][0][0]], gameVars[8], 0);
                            
                            if(gearList[menuSelections[currentTab][0][0]] >= 31 && gearList[menuSelections[currentTab][0][0]] <= 40) {

                                // gameVars[12] holds the slot that modifyList just filled inside
                                // applyReward, so this line must run after that call.
                                slotStats[gameVars[12]] = baseStats[slotData[gameVars[12]][1]][0];
                            }
                            phase = 0;
                            tabSteps[currentTab] = 3;
                        }
                    }

                    break;

                case 3:
                    if(phase == 1) {

                        startStage(1);
                    }

                    phase = 0;
                    tabSteps[currentTab] = 0;

                    break;

                default:
                    break;
                }
                break;

            case 28:
                switch(tabSteps[currentTab]) {

                case 0:

                    gameVars[8] = 1;

                    // Entries below inventory.length are stackable items and go to the count step.
                    // Entries above it are owned items, sold whole at their gainOf(1) value.
                    if(menuSelections[currentTab][0][0] < inventory.length) {

                        tabSteps[currentTab] = 1;


                        phase = 0;
                        break;

                    }
                    // The equipped item is not offered for sale. Only the result message is shown
                    // for it.
                    if(player.weaponSlot != itemIds[menuSelections[currentTab][0][0]]) {
                        player.purse[1] = gainOf(1, itemIds[menuSelections[currentTab][0][0]], gameVars[8]);

                        tabSteps[currentTab] = 1;
                        phase = 1;
                    }
                    else {

                        tabSteps[currentTab] = 3;
                        phase = 1;
                    }

                    break;

                case 1:
                    if(phase == 0) {

                        player.purse[1] = gainOf(0, itemIds[menuSelections[currentTab][0][0]], gameVars[8]);
                        phase = 1;
                        
                        break;
                    }
                    else if(phase == 1) {


                        player.purse[0] += player.purse[1];

                        if(menuSelections[currentTab][0][0] < inventory.length) {

                            itemCounts[itemIds[menuSelections[currentTab][0][0]]] -= gameVars[8];
                            // When the stock reaches zero, the item id is dropped from inventory
                            // so the list stays in step with stock.
                            if(itemCounts[itemIds[menuSelections[currentTab][0][0]]] == 0) {

                                inventory = modifyBytes(inventory, itemIds[menuSelections[currentTab][0][0]], MODIFY_REMOVE, 0);
                            }
                        }
                        else {

                            ownedItems = modifyList(ownedItems, slotData, MODIFY_REMOVE, itemIds[menuSelections[currentTab][0][0]]);
                        }
                        buildSellList();

                        // The list shrank after the sale, so a cursor past its new end is moved
                        // back to the first entry.
                        if(menuSelections[currentTab][0][0] >= itemIds.length) { //光标超出范围时复位

                            menuSelections[currentTab][0][0] = 0;
                        }

                        tabSteps[currentTab] = 3;
                        phase = 0;
                    }



                    break;

                case 3:
                    phase = 0;
                    tabSteps[currentTab] = 0;

                    break;

                default:
                    break;
                }
                break;

            default:
                break;
            }
        }
        else if(getKeyState(-7) == 1 || getKeyState(-11) == 1) {

            // Both cancel keys are cleared, whichever one was pressed.
            setKeyState(-7, 0);
            setKeyState(-11, 0);
            
            switch(tabSteps[currentTab]) {

            case 0:
                setState(state, 7);
                setFlags(flags, 0);
                playMusic(musicIds[0][0], -1);
                locked = false;
                break;

            case 1:
                if(gearTabs[currentTab] == 27) {

                    if(phase == 0) {

                        tabSteps[currentTab] = 0;
                        break;
                    }
                    if(phase == 1) {

                        if(gearList[menuSelections[currentTab][0][0]] >= 9) {

                            phase = 0;
                            tabSteps[currentTab] = 0;
                            break;
                        }
                        phase = 0;
                    }
                    break;
                }
                if(gearTabs[currentTab] == 28) {

                    if(phase == 0) {

                        tabSteps[currentTab] = 0;
                        break;
                    }
                    if(phase == 1) {

                        if(menuSelections[currentTab][0][0] >= inventory.length) {

                            phase = 0;
                            tabSteps[currentTab] = 0;
                            break;
                        }
                        phase = 0;
                    }
                }
                break;

            case 2:
                if(gearTabs[currentTab] == 27) {

                    phase = 0;
                    tabSteps[currentTab] = 1;
                    break;
                }
                if(gearTabs[currentTab] == 28) {

                    phase = 0;
                    tabSteps[currentTab] = 1;
                }
                break;

            default:
                break;
            }
        }
        else if(getKeyState(48) == 1) {

            setKeyState(48, 0);
            
            if(gearTabs[currentTab] == 27) {
                
                if(tabSteps[currentTab] == 0 && phase == 0) {
    
                    startStage(1);
                }
            }
        }

    }
    
    public int costOf(byte category, int count) {

        int result = 0;
        // Categories 9 to 13 ignore count. Their price rises by a fixed base for each earlier
        // purchase. Example: with 3 bought of category 9, the cost is prices[9] + 3 * 200.
        if(category >= 9 && category <= 13) {

            int[] bases = {2 * 100, 2 * 100, 1 * 100, 1 * 100, 10 * 100};

            result = prices[category] + purchaseCounts[11 + category - 9] * bases[category - 9];
        }
        else {

            result = prices[category] * count;
        }
        // The cost is halved, rounded down by integer division, once stageData[5][3] reaches
        // stageData[5][2].
        if(stageData[5][3] >= stageData[5][2]) {

            result /= 2;
        }

        return result;
    }
    
    public int gainOf(int mode, byte typeId, int num) {

        int result = 0;
        if(mode == 0) {

            // Selling a stack returns half the unit price, rounded down, times the count. Example:
            // price 25 and count 4 gives 12 * 4 = 48.
            result = (prices[typeId] >> 1) * num;
        }
        else if(mode == 1) {

            // An owned item sells for its base price, taken from slotData column 1, scaled by
            // column 2 over 24.
            result = prices[31 + slotData[typeId][1]] * slotData[typeId][2] / 24;
        }

        return result;
    }
    
    public int getLevelCost(int partyIndex, int slotLevel) {

        int rate = 0;
        int scale = 0;
        // Colours other than the four listed leave rate at 0. Grades other than 0 to 2 leave scale
        // at 0, and then the result is 0.
        switch(host.getColor(partyIndex, 0)) {

        case 0x0:
            rate = 0;
            break;

        case 0xff:
            rate = 2;
            break;

        case 0xff00:
            rate = 1;
            break;

        case 0xff00ff:
            rate = 3;
            break;

        default:
            break;
        }
        switch(grades[partyIndex][0]) {

        case 0:
            scale = 40;
            break;

        case 1:
            scale = 60;
            break;

        case 2:
            scale = 80;
            break;

        default:
            break;
        }

        // Example: base 5, rate 2 and scale 60 give (5 + 2) * 60 / 2 = 210.
        return (slotLevel + rate) * scale / 2;
    }
    
    private void resetSlot(int slot) {

        // Slot 0 is reset to a filled default record. Every other slot is reset to the empty
        // state, with column 0 set to 0.
        if(slot == 0) {

            slotData[slot][0] = 1;
            slotData[slot][1] = 0;
            slotData[slot][2] = 4;
            slotData[slot][3] = 1;
            slotData[slot][4] = 16;
            slotData[slot][5] = 1;
            slotData[slot][6] = 25;
            slotData[slot][7] = 1;
            slotData[slot][8] = 10;

            slotValues[slot] = 0;
        }
        else {

            slotData[slot][0] = 0;
            slotData[slot][1] = 0;
            slotData[slot][2] = 1;
            slotData[slot][3] = 0;
            slotData[slot][4] = -1;
            slotData[slot][5] = 0;
            slotData[slot][6] = -1;
            slotData[slot][7] = 0;
            slotData[slot][8] = -1;
            
            slotValues[slot] = 0;
        }
    }

    
    
    private byte[] modifyList(byte[] items, byte[][] subItems, int mode, int index) {
        
        byte[] result = null;

        // Removal keeps the list order. Entries after the removed one shift down by one, up to the
        // first entry whose slot is empty.
        if(mode == MODIFY_REMOVE) {  //根据索引值删除元素

            result = new byte[items.length - 1];

            int removeAt = indexIn((byte) index, items);

            // If no entry is empty, copying runs to the last item.
            int target = items.length - 1;

            //第一个空槽位为复制的终点
            for(int i = 0; i < items.length; i++) {

                if(subItems[items[i]][0] == 0) {

                    target = i;
                    break;
                }
            }

            for(int i = 0; i < removeAt; i++){
                
                result[i] = items[i];
            }

            for(int i = removeAt; i < target; i++) {

                result[i] = items[i + 1];
            }
            
            // The removed slot's record is cleared so it reads as free for a later add.
            resetSlot(index);

            return result;
        }

        else if(mode == MODIFY_ADD_BYTE) {	//按顺序添加新项目

            // A full list is returned unchanged, and gameVars[78] = -1 tells the caller that nothing
            // was added.
            if(items.length >= maxItems) {		//达到上限时 gameVars[78] 设为 -1

                gameVars[78] = -1;

                return items;
            }

            //寻找第一个空槽位

            for(int i = 0; i < subItems.length; i++) {

                if(subItems[i][0] == 0) {

                    gameVars[12] = (short) i;

                    break;
                }
            }
            
            result = new byte[items.length + 1];	//目标数组添加空间
            
            int target = items.length;
            int limit = items.length;
            
            // The new entry is placed by its rank (getRank mode 3) among the existing entries'
            // types. A lower rank than the first entry puts it at 0. If no gap is found, it goes
            // at the end.
            for(int i = 0; i < items.length; i++) {

                if(getRank(index, 3) >= getRank(subItems[items[i]][1], 3)) {

                    if(subItems[items[i]][0] == 1) {
                                
                        if(i != items.length - 1) {
                                    
                            if(getRank(index, 3) < getRank(subItems[items[i + 1]][1], 3)) {

                                target = i + 1;
                                break;
                            }
                        }
                    }
                }

                else {

                    target = 0;
                    break;
                    
                }
            }

            for(int i = 0; i < target; i++) { //目标索引值前为原样复制

                result[i] = items[i];
            }

            // Entries are shifted from the end backwards so none is overwritten before it is
            // copied.
            for(int i = limit; i > target; i--) { //从目标索引值开始，数据向后移动

                result[i] = items[i - 1];
            }
            
            result[target] = (byte) gameVars[12]; //在目标索引值处插入数据
            resetSlot(gameVars[12]);
            
            // The slot is marked used and given its type only after resetSlot, which would
            // otherwise clear these values.
            subItems[gameVars[12]][0] = 1;
            subItems[gameVars[12]][1] = (byte) index;

            gameVars[78] = gameVars[12]; //新物品槽位

            return result;
        }

        return result;
    }

    private byte[] modifyBytes(byte[] items, int value, int mode, int rankMode) {


        byte[] result = null;

        int target = items.length;
        int limit = items.length;
        
        // Mode 0 removes the first match. When nothing matches, the same array is returned.
        if(mode == MODIFY_REMOVE) {

            result = new byte[items.length - 1];
            for(int i = 0; i < items.length; i++) {

                if(items[i] == value) {

                    target = i;
                    break;
                }
            }

            if(target == items.length) {

                return items;
            }

            for(int i = 0; i < target; i++) {

                result[i] = items[i];
            }

            for(int i = target; i < result.length; i++){
                
                result[i] = items[i + 1];
            }

            return result;

        }

        // Any nonzero mode inserts the value in rank order. A duplicate returns the same array. An
        // empty array receives the value at index 0, because target starts at the length.
        result = new byte[items.length + 1];

        for(int i = 0; i < items.length; i++) {


            if(value == items[i]) {

                return items;
            }

            // Ranks come from getRank with the given key. A value missing from its table ranks -1
            // and sorts first.
            if(getRank(value, rankMode) < getRank(items[i], rankMode)) {

                target = i;
                break;
            }

            else if(i == items.length - 1 && getRank(value, rankMode) > getRank(items[i], rankMode)) {

                target = i + 1;
                break;
            }

            else if(getRank(value, rankMode) > getRank(items[i], rankMode) &&
                    getRank(value, rankMode) < getRank(items[i + 1], rankMode)) {

                target = i + 1;
                break;
            }
            
        }

        for(int i = 0; i < target; i++) {

            result[i] = items[i];
        }

        for(int i = limit; i > target; i--){
            
            result[i] = items[i - 1];
        }

        result[target] = (byte) value;

        return result;

    }

    private int[] modifyInts(int[] values, int value, int mode, int rankMode) {


        int[] result = null;

        int target = values.length;
        int limit = values.length;
        
        // This has the same rules as modifyBytes, applied to an int array.
        if(mode == MODIFY_REMOVE) {

            result = new int[values.length - 1];
            for(int i = 0; i < values.length; i++) {

                if(values[i] == value) {

                    target = i;
                    break;
                }
            }

            if(target == values.length) {

                return values;
            }

            for(int i = 0; i < target; i++) {

                result[i] = values[i];
            }

            for(int i = target; i < result.length; i++){
                
                result[i] = values[i + 1];
            }

            return result;

        }

        result = new int[values.length + 1];

        for(int i = 0; i < values.length; i++) {


            if(value == values[i]) {

                return values;
            }

            if(getRank(value, rankMode) < getRank(values[i], rankMode)) {

                target = i;
                break;
            }

            else if(i == values.length - 1 && getRank(value, rankMode) > getRank(values[i], rankMode)) {

                target = i + 1;
                break;
            }

            else if(getRank(value, rankMode) > getRank(values[i], rankMode) &&
                    getRank(value, rankMode) < getRank(values[i + 1], rankMode)) {

                target = i + 1;
                break;
            }
            
        }

        for(int i = 0; i < target; i++) {

            result[i] = values[i];
        }

        for(int i = limit; i > target; i--){
            
            result[i] = values[i - 1];
        }

        result[target] = value;

        return result;

    }
    
    private void applyReward(int item, int amount, int mode) {

        switch(mode) {

        case 0:
            
            // Categories 3 to 8 and 14 to 30 are stackable. They are recorded once in learned, and
            // only 3 to 8 also enter inventory. Stock is capped at 999.
            if((item >= 3 && item <= 8) || (item >= 14 && item <= 30)) {

                if(indexIn((byte) item, learned) < 0) {

                    learned = modifyBytes(learned, item, MODIFY_ADD_BYTE, mode);
                }

                if(item >= 3 && item <= 8) {

                    inventory = modifyBytes(inventory, item, MODIFY_ADD_BYTE, mode);
                    buildSellList();
                }

                itemCounts[item] += amount;
                if(itemCounts[item] > 999) {

                    itemCounts[item] = 999;
                }
            }

            if(item >= 31 && item <= 40) {

                // Categories 31 to 40 create an owned entry of type item - 31. gameVars[12] then names
                // its slot.
                ownedItems = modifyList(ownedItems, slotData, MODIFY_ADD_BYTE, item - 31);

                if(unlocks[slotData[gameVars[12]][1]] == 0) {

                    unlocks[slotData[gameVars[12]][1]] = 1;
                }
                // totalUnlocks counts ten per unlock, so 90 means nine unlocked types. Both checks
                // can fire at once.
                if(totalUnlocks() >= 90) {

                    queueEvent(114);
                }
                if(totalUnlocks() >= 80) {

                    queueEvent(128);
                }

                buildSellList();
            }

            if(item == 9) {

                player.attack[0] += 10;
            }
            else if(item == 10) {

                player.defense[0] += 5;
            }
            else if(item == 11) {

                player.health[1] += 20;
            }
            else if(item == 12) {

                player.mana[1] += 10;
            }
            else if(item == 13) {

                // The stats from before the level-up are saved in index 2 before they are raised.
                player.level[2] = player.level[0];
                player.health[2] = player.health[1];
                player.mana[2] = player.mana[1];
                player.defense[2] = player.defense[0];
                player.attack[2] = player.attack[0];

                player.level[0]++;
                player.health[1] += 20;
                player.mana[1] += 10;
                // The gains use the new level. Example: reaching level 12 adds 2 + 1 = 3 defense
                // and 2 + 2 = 4 attack.
                player.defense[0] += 2 + player.level[0] / 12;
                player.attack[0] += 2 + player.level[0] / 6;
                setupSprite(player, 0, 17, 0, 0, player.dir, 26, 1, 1, -1, 1, 1);
                // HP and MP are refilled to the new maximums.
                player.health[0] = player.health[1];
                player.mana[0] = player.mana[1];

                if(flags[0] == 0) {

                    queueEvent(130);
                }
            }

            else if(item >= 0 && item <= 2) {

                int[] steps = new int[]{1, 10, 100};
                // The money reward is scaled by the percentage bonus in bonuses[6]. Example: item
                // 2 with a bonus of 50 gives 100 * 150 / 100 = 150.
                player.purse[1] = (steps[item] * (100 + bonuses[6])) / 100;
                
                // A single gain is capped at 9999 before it is added to the money total.
                if(player.purse[1] > 9999) {

                    player.purse[1] = 9999;
                }
                player.purse[0] += player.purse[1];

                bounds = getBounds(player);
                //显示获得的金额
                showGainNumber(player, 0, player.purse[1], bounds[0] + (bounds[2] >> 1), bounds[1] + 10);
            }
            break;
            
        default:
            break;
        
        }
    }
    
    private int getRank(int value, int mode) {

        int result = -1;
        
        switch(mode) {

        // The rank is the position in the table, or -1 when the value is not listed. Modes other
        // than 0, 1 and 3 always return -1.
        case 0: result = indexIn(value, new int[]{3, 4, 5, 6, 7, 8, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30}); break;
        case 1: result = indexIn(eventDefinitions[value][3], new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50});
        break;
        case 3: result = indexIn(value, new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9});
        break;
        default: break;
        }
        
        return result;
    }

    //解锁进度
    public int totalUnlocks() {

        int result = 0;
        for(int i = 0; i < unlocks.length; i++) {

            result += unlocks[i];
        }

        // Each unlock is worth 10 points, so ten unlocks give 100.
        return result * 10;
    }

    public int completionRate() {

        int result = 0;
        for(int i = 0; i < clearedFlags.length; i++) {

            result += clearedFlags[i][0];
        }

        // This gives the average of column 0, times 100. An empty progress array throws an
        // ArithmeticException here.
        return result * 100 / clearedFlags.length;
    }

    public int totalProgress() {

        int result = 0;
        for(int i = 0; i < areaProgress.length; i++) {

            result += areaProgress[i];
        }

        return result;
    }

    public int averageResult() {

        int result = 0;
        for(int i = 0; i < results.length; i++) {

            result += results[i][0];
        }

        // An empty results array also throws an ArithmeticException.
        return result * 100 / results.length;
    }

    private void useItem(int item) {

        // Nothing is used when the stock is empty. Item 8 only consumes a unit.
        if(itemCounts[item] > 0) {

            switch(item) {

            case 3:
                player.health[0] += 100;
                itemCounts[item]--;
                break;

            case 4:
                player.health[0] += 300;
                itemCounts[item]--;
                break;

            case 5:
                player.health[0] += 600;
                itemCounts[item]--;
                break;
                
            case 6:
                player.mana[0] += 200;
                itemCounts[item]--;
                break;

            case 7:
                player.mana[0] = player.mana[1];
                gameVars[6] = (short) (30000 / frameDelay);
                itemCounts[item]--;
                break;

            case 8:
                itemCounts[item]--;
                break;

            default:
                break;
            }


            // Healing may overshoot, so current HP and MP are clamped to their maximums
            // afterwards.
            if(player.health[0] > player.health[1]) {

                player.health[0] = player.health[1];
            }
            if(player.mana[0] > player.mana[1]) {

                player.mana[0] = player.mana[1];
            }

            // An item whose stock runs out is dropped from inventory.
            if(itemCounts[item] == 0) {

                inventory = modifyBytes(inventory, item, MODIFY_REMOVE, 0);
                buildSellList();
            }
        }

    }
    private void updateCamera() {
        
        // The sums are cast to short, so values outside the short range wrap around.
        gameVars[13] = (short) (cameraPosition[0] + gameVars[19]);
        gameVars[14] = (short) (cameraPosition[1] + gameVars[20] + 290);
    }



    private void animateSceneSprites() {
        int i = 0, k = 0;
        if (state[0] == 4 && flags[0] == 1) {
            if (titleMenuSprite != null) {
                for (i = 0; i < titleMenuSprite.matrix.length; i++)
                    advanceFrame(titleMenuSprite.matrix[i], titleMenuSprite);
            }
        }
        // overlaySprite also animates while the active unit's type is 43 or lower.
        if (flags[0] != 0 || (activeEvent[0] != 0 && eventDefinitions[activeEvent[0]][3] <= 43)) {
            if (overlaySprite != null && images[26] != null) {
                for (i = 0; i < overlaySprite.matrix.length; i++)
                    advanceFrame(overlaySprite.matrix[i], overlaySprite);
            }
        }
        if (bowSprite != null && images[26] != null) {
            for (i = 0; i < bowSprite.matrix.length; i++)
                advanceFrame(bowSprite.matrix[i], bowSprite);
        }
        if (effectSprite != null) {
            for (i = 0; i < effectSprite.matrix.length; i++)
                advanceFrame(effectSprite.matrix[i], effectSprite);
        }
        if (roomNpcs != null) {
            for (i = 0; i < roomNpcs.length; i++) {
                for (k = 0; k < roomNpcs[i].matrix.length; k++)
                    advanceFrame(roomNpcs[i].matrix[k], roomNpcs[i]);
            }
        }
        if (portals != null) {
            for (i = 0; i < portals.length; i++) {
                for (k = 0; k < portals[i].matrix.length; k++)
                    advanceFrame(portals[i].matrix[k], portals[i]);
            }
        }
    }

    private void animateSprites() {
        int i = 0, k = 0, j = 0;
        if (player != null && images[player.frameSet] != null) {
            for (i = 0; i < player.matrix.length; i++)
                advanceFrame(player.matrix[i], player);
        }
        if (roomCreatures != null) {
            for (i = 0; i < roomCreatures.length; i++) {
                if (roomCreatures[i] != null && roomCreatures[i].matrix != null) {
                    for (k = 0; k < roomCreatures[i].matrix.length; k++)
                        advanceFrame(roomCreatures[i].matrix[k], roomCreatures[i]);
                }
                // This dereferences roomCreatures[i] without the null check used just above, so every
                // slot must be filled.
                if (roomCreatures[i].children != null) {
                    for (j = 0; j < roomCreatures[i].children.length; j++) {
                        if (roomCreatures[i].children[j] != null) {
                            for (k = 0; k < roomCreatures[i].children[j].length; k++) {
                                if (roomCreatures[i].children[j][k] != null)
                                    advanceFrame(roomCreatures[i].children[j][k].matrix[0], roomCreatures[i].children[j][k]);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Steps one sprite row. Its slots are: 0 and 1 select the script, 2 is the frame, 3 is the tick
     * inside the frame, 4 counts loops, 8 marks the animation as running, and 10 holds a follow-up
     * action, where a negative value means none.
     */
    private void advanceFrame(int[] row, Unit owner) {
        int f = 0;
        if (row[8] > 0) {
            // f is the index of the last script entry. Its [0] is the loop limit, not a frame
            // duration.
            f = actionData[row[0]][row[1]].length - 1;
            if (++row[3] >= actionData[row[0]][row[1]][row[2]][0]) {
                if (++row[2] > f - 1) {
                    // A loop limit of 0 never ends the animation, so it wraps back to frame 0
                    // forever. With a positive limit, it stops and starts the follow-up action.
                    if (actionData[row[0]][row[1]][f][0] > 0 && ++row[4] >= actionData[row[0]][row[1]][f][0]) {
                        row[4] = 0;
                        row[8] = 0;
                        if (gameVars[32] == 1)
                            gameVars[32] = 0;
                        if (row[10] >= 0) {
                            setSpriteFields(row, row[10], row[5], row[6], row[7], row[0], 1, 1, -1, 0, 0);
                        }
                    }
                    row[2] = 0;
                }
                row[3] = 0;
            }
            // A frame whose duration is 0 acts as an event marker for the animation that reaches
            // it.
            if (actionData[row[0]][row[1]][row[2]][0] == 0) {
                if (row[0] == 26 && row[1] == 10) {
                    gameVars[1] = 1;
                } else if (row[0] == 27) {
                    if (row[1] == 5) {
                        gameVars[47] = 1;
                        gameVars[68] = 5;
                        clearOverlay();
                        setupSprite(overlaySprite, 7, 4, gameVars[13], gameVars[14], 1, 27, 1, 1, -1, 0, 0);
                    }
                } else if (row[0] == 28) {
                    // The bow result applies only to animations 23 to 25 of set 28, and only
                    // outside flag state 19.
                    if (this.flags[0] != 19 && gameVars[58] == 0 && row[1] >= 23 && row[1] <= 25) {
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

                    } else if (this.flags[0] != 19 && gameVars[58] == 0 && row[1] == 26) {
                        useItem(gameVars[75]);
                        gameVars[79] = gameVars[75];
                        gameVars[76] = 0;
                        setupSprite(bowSprite, 7, 77, 0, 0, 1, 26, 1, 1, -1, 1, 1);
                        if (gameVars[75] == 6)
                            queueEvent(97);
                    }
                } else if (row[0] == 0) {
                    if (row[1] == 31) {
                        setupSprite(player, 19, 30, player.posX, player.posY, player.dir, 0, 1, 0, 31, 0, 1);
                        paused = true;
                        fadeOverlay[1] = 16777215;
                        gameVars[70] = 256;
                        nextArea = portalAreas[mapLinks[stage][gameVars[50]][gameVars[48] + 1][2]];
                    }
                } else if (row[0] == 39 && row[1] == 0) {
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
        int side = 0, angleIdx = -1;
        if (x2 >= x1)
            side = 0;
        else
            side = 1;
        int x = x2 - x1;
        int y = y2 - y1;
        int dist = GameUtils.sqrt(x * x + y * y);
        // q is the sine of the angle scaled by 65536. For example, (0,0) to (3,4) gives 4 * 65536
        // / 5 = 52428.
        int q = y * GameUtils.pow(2, 16) / dist;
        if (side == 0) {
            // Points to the right search entries 0..23 and compare against entry k+1, so trigTable
            // needs at least 25 rows.
            for (int k = 0; k < 24; k++) {
                if (q == trigTable[k][1]) {
                    angleIdx = k;
                    break;
                } else if (q > trigTable[k][1] && q < trigTable[k + 1][1]) {
                    angleIdx = k;
                    break;
                }
            }
        } else if (side == 1) {
            // Points to the left search entries 6..18, where the sines in the table are expected
            // to decrease. If nothing matches, the result is -1.
            for (int k = 6; k <= 18; k++) {
                if (q == trigTable[k][1]) {
                    angleIdx = k;
                    break;
                } else if (q < trigTable[k][1] && q > trigTable[k + 1][1]) {
                    angleIdx = k;
                    break;
                }
            }
        }
        return angleIdx;
    }

    private int[] randomPointIn(int[] box) {
        int[] pos = {0, 0};
        // Offsets move x right but y up, since screen y grows downward.
        if (box[2] > 0)
            pos[0] = box[0] + randomInt(box[2]);
        else
            pos[0] = box[0];
        if (box[3] > 0)
            pos[1] = box[1] - randomInt(box[3]);
        else
            pos[1] = box[1];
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
        inventory = readBytes(tmp, a, inventoryCapacity);
        a += inventoryCapacity;
        learned = readBytes(tmp, a, learnedCapacity);
        a += learnedCapacity;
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
        player.weaponSlot = (byte) tmp[a++];
        player.slotLevel = (byte) tmp[a++];
        player.kind = (byte) tmp[a++];
        player.health[1] = tmp[a++];
        player.mana[1] = tmp[a++];
        player.reward[0] = tmp[a++];
        player.purse[0] = tmp[a++];
        cameraPosition[0] = tmp[a++];
        cameraPosition[1] = tmp[a++];
        player.dir = (byte) tmp[a++];
        a = unpackBossDropCounters(tmp, a, dropTables);
        a = unpackGrid(tmp, a, stageMarks);
        for (int i = 0; i < mapGrid.length; i++) {
            for (int k = 0; k < mapGrid[i].length; k++)
                mapGrid[i][k] = (byte) tmp[a++];
        }
        // Only rows 99 to 129 of eventDefinitions are saved, and only their column 0.
        for (int i = 99; i <= 129; i++)
            eventDefinitions[i][0] = (byte) tmp[a++];
        for (int i = 0; i < upgrades.length; i++)
            upgrades[i][0] = (byte) tmp[a++];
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
        a = unpackDoneFlags(tmp, a, itemTable);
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
        a = writeBytes(tmp, a, inventoryCapacity, inventory);
        a = writeBytes(tmp, a, learnedCapacity, learned);
        for (int i = 0; i < bestTimes.length; i++)
            tmp[a++] = bestTimes[i];
        // The current position is saved here and comes back as startPos on load.
        tmp[a++] = player.posX;
        tmp[a++] = player.posY;
        tmp[a++] = player.level[0];
        tmp[a++] = player.defense[0];
        tmp[a++] = player.attack[0];
        tmp[a++] = player.weaponSlot;
        tmp[a++] = player.slotLevel;
        tmp[a++] = player.kind;
        tmp[a++] = player.health[1];
        tmp[a++] = player.mana[1];
        tmp[a++] = player.reward[0];
        tmp[a++] = player.purse[0];
        tmp[a++] = cameraPosition[0];
        tmp[a++] = cameraPosition[1];
        tmp[a++] = player.dir;
        a = packBossDropCounters(tmp, a, dropTables);
        a = packGrid(tmp, a, stageMarks);
        for (int i = 0; i < mapGrid.length; i++) {
            for (int k = 0; k < mapGrid[i].length; k++)
                tmp[a++] = mapGrid[i][k];
        }
        for (int i = 99; i <= 129; i++)
            tmp[a++] = eventDefinitions[i][0];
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
        packDoneFlags(tmp, a, itemTable);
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
    private byte[] readBytes(int[] source, int offset, int count) {
        byte[] data = new byte[count], dest = new byte[count];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) source[offset++];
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
    private int writeBytes(int[] dest, int offset, int count, byte[] source) {
        for (int i = 0; i < count; i++) {
            if (i < source.length)
                dest[offset++] = source[i];
            else
                dest[offset++] = -1;
        }
        return offset;
    }

    /**
     * Stores the given column of every row, and skips empty groups.
     */
    private int packColumn(int[] record, int offset, byte[][][] table, int column) {
        for (int i = 0; i < table.length; i++) {
            if (table[i].length > 0) {
                for (int j = 0; j < table[i].length; j++)
                    record[offset++] = table[i][j][column];
            }
        }
        return offset;
    }

    private int unpackColumn(int[] record, int offset, byte[][][] table, int column) {
        for (int i = 0; i < table.length; i++) {
            if (table[i].length > 0) {
                for (int j = 0; j < table[i].length; j++)
                    table[i][j][column] = (byte) record[offset++];
            }
        }
        return offset;
    }

    private int packBossDropCounters(int[] record, int offset, byte[][][] table) {
        // Only items 11 to 19 are saved, using entry [1][0] of each.
        for (int i = 11; i <= 19; i++)
            record[offset++] = table[i][1][0];
        return offset;
    }

    private int unpackBossDropCounters(int[] record, int offset, byte[][][] table) {
        for (int i = 11; i <= 19; i++)
            table[i][1][0] = (byte) record[offset++];
        return offset;
    }

    private int packGrid(int[] record, int offset, byte[][] table) {
        for (int i = 0; i < table.length; i++) {
            for (int j = 0; j < table[i].length; j++)
                record[offset++] = table[i][j];
        }
        return offset;
    }

    private int unpackGrid(int[] record, int offset, byte[][] table) {
        for (int i = 0; i < table.length; i++) {
            for (int j = 0; j < table[i].length; j++)
                table[i][j] = (byte) record[offset++];
        }
        return offset;
    }

    /**
     * Entry 0 of each block (its header) is skipped, and only the done flag [3] of each later entry is stored.
     */
    private int packDoneFlags(int[] record, int offset, byte[][][][] table) {
        int k = 0, pos = offset;
        for (int i = 0; i < table.length; i++) {
            if (table[i].length > 0) {
                for (int j = 0; j < table[i].length; j++) {
                    for (k = 1; k < table[i][j].length; k++) {
                        record[pos++] = table[i][j][k][3];
                    }
                }
            }
        }
        return pos;
    }

    private int unpackDoneFlags(int[] record, int offset, byte[][][][] table) {
        int k = 0, pos = offset;
        for (int i = 0; i < table.length; i++) {
            if (table[i].length > 0) {
                for (int j = 0; j < table[i].length; j++) {
                    for (k = 1; k < table[i][j].length; k++) {
                        table[i][j][k][3] = (byte) record[pos++];
                    }
                }
            }
        }
        return pos;
    }

    private void checkTriggers() {
        if (roomNpcs != null) {
            for (int i = 0; i < roomNpcs.length; i++) {
                if (roomNpcs[i] != null) {
                    if (roomNpcs[i].mode == 0)
                        updateAnimation(roomNpcs[i]);
                    int[] box = getBounds(roomNpcs[i]);
                    int[] playerBox = getBounds(player);
                    if (roomNpcs[i].frameSet == 29) {
                        if (gameVars[35] == 0) {
                            // A result below 3000 counts as near. The same limit is used in the
                            // enemy checks.
                            if (rectOverlap(box[0], box[1], box[2], box[3], playerBox[0], playerBox[1], playerBox[2], playerBox[3], 4) < 3000) {
                                // gameVars[86] latches the trigger so it fires once per approach. It
                                // is cleared only after the player moves out of range.
                                if (gameVars[86] == 0 && player.purse[0] >= 100) {
                                    clearOverlay();
                                    setupSprite(overlaySprite, 7, 4, gameVars[13], gameVars[14], 1, 27, 1, 1, -1, 0, 0);
                                    resetMenuSelections();
                                    cancelTimedEvent();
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
                    } else if (roomNpcs[i].frameSet == 30) {
                        if (rectOverlap(box[0], box[1], box[2], box[3], playerBox[0], playerBox[1], playerBox[2], playerBox[3], 4) < 3000) {
                            // The first visit also queues event 54. Later visits only restart the
                            // effect, and only once per approach through gameVars[36].
                            if (titleValues[16] == 0) {
                                gameVars[36] = 1;
                                gameVars[37] = 1;
                                setAnimation(roomNpcs[i], 1, 0);
                                setupSprite(roomNpcs[i], 0, 0, player.posX, player.posY + 60, 1, 32, 1, 1, -1, 1, 0);
                                queueEvent(54);
                            } else if (gameVars[36] == 0) {
                                gameVars[36] = 1;
                                gameVars[37] = 1;
                                setAnimation(roomNpcs[i], 1, 0);
                                setupSprite(roomNpcs[i], 0, 0, player.posX, player.posY + 60, 1, 32, 1, 1, -1, 1, 0);
                            }
                        } else {
                            gameVars[36] = 0;
                            gameVars[37] = 0;
                            setAnimation(roomNpcs[i], 0, 0);
                            setupSprite(roomNpcs[i], 0, 0, player.posX, player.posY + 60, 1, 32, 1, 0, -1, 1, 0);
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
                        effects[i].posX += effects[i].driftSpeeds[0];
                        // Floaters always drift down 2 per tick, while the x step comes from each
                        // floater's driftSpeeds[0].
                        effects[i].posY += 2;
                        // wrap around the visible area
                        if (effects[i].posX <= cameraPosition[0] - 10) {
                            effects[i].posX = cameraPosition[0] + 240 + 10;
                        } else if (effects[i].posX >= cameraPosition[0] + 240 + 10) {
                            effects[i].posX = cameraPosition[0] - 10;
                        } else if (effects[i].posY >= cameraPosition[1] + 260 + 10) {
                            effects[i].posY = cameraPosition[1] - 10;
                        } else if (effects[i].posY <= cameraPosition[1] - 10) {
                            effects[i].posY = cameraPosition[1] + 260 + 10;
                        }
                        updateAnimation(effects[i]);
                    }
                }
            }
        }
    }

    private void checkPortals() {
        if (portals != null) {
            for (int i = 0; i < portals.length; i++) {
                if (portals[i] != null && portals[i].mode == 0)
                    updateAnimation(portals[i]);
            }
            // Animations are advanced for all portals first, so the early return below does not
            // skip any portal's animation.
            for (int i = 0; i < portals.length; i++) {
                if (portals[i] != null) {
                    int[] box = getBounds(portals[i]);
                    int[] playerBox = getBounds(player);
                    // gameVars[49] records that one enemy is already engaged. Only one enemy can be
                    // close at a time, and it is matched by its flags.
                    if (gameVars[49] == 0) {
                        if (rectOverlap(box[0], box[1], box[2], box[3], playerBox[0], playerBox[1], playerBox[2], playerBox[3], 4) < 3000) {
                            nearbyPortal[0] = portals[i].portalId;
                            gameVars[49] = 1;
                            gameVars[48] = (short) i;
                            setupSprite(portals[i], 0, 0, player.posX, player.posY + 60, 1, 32, 1, 1, -1, 1, 0);
                            setupSprite(portals[i], 1, 0, portals[i].posX + 23, portals[i].posY, 2, 38, 1, 1, 1, 0, 1);
                            // Stops at the first enemy in range, so the lower index wins when
                            // several are close.
                            return;
                        }
                    } else {
                        if (nearbyPortal[0] == portals[i].portalId) {
                            if (rectOverlap(box[0], box[1], box[2], box[3], playerBox[0], playerBox[1], playerBox[2], playerBox[3], 4) >= 3000) {
                                gameVars[49] = 0;
                                setupSprite(portals[i], 0, 0, player.posX, player.posY + 60, 1, 32, 1, 0, -1, 1, 0);
                                setupSprite(portals[i], 1, 2, portals[i].posX + 23, portals[i].posY, 2, 38, 1, 1, 3, 0, 1);
                            }
                        }
                    }
                }
            }
        }
    }

   private void handleInn(int key) {
      if(this.phase == 1) {
         if(this.getKeyState(48) == 1 || this.getKeyState(-6) == 1 || this.getKeyState(-7) == 1) {
            this.setKeyState(48, 0);
            this.setKeyState(-6, 0);
            this.setKeyState(-7, 0);
            this.gameVars[35] = 1;
            if(this.roomNpcs != null) {
               for(int i2 = 0; i2 < this.roomNpcs.length; ++i2) {
                  if(this.roomNpcs[i2].frameSet == 29) {
                     this.setAnimation(this.roomNpcs[i2], 1, 1);
                  }
               }
            }

            this.locked = false;
            this.setState(this.state, 7);
            this.setFlags(this.flags, 0);
         }
      } else if(this.phase == 2) {
         if(this.getKeyState(-6) != 1 && this.getKeyState(-5) != 1 && this.getKeyState(53) != 1) {
            if(this.getKeyState(-7) == 1) {
               this.setKeyState(key, 0);
               this.gameVars[35] = 0;
               this.gameVars[86] = 1;
               this.locked = false;
               this.setState(this.state, 7);
               this.setFlags(this.flags, 0);
            }
         } else {
            this.setKeyState(key, 0);
            // Copies the second slot into the first and then charges a flat 100, so purse[0] may
            // fall below zero if it held less than 100.
            this.player.health[0] = this.player.health[1];
            this.player.mana[0] = this.player.mana[1];
            this.player.purse[1] = 100;
            this.player.purse[0] -= this.player.purse[1];
            this.phase = 0;
         }
      }

   }

   private void handleInfoPanel(int key) {
      if(this.getKeyState(48) == 1 || this.getKeyState(-6) == 1 || this.getKeyState(-7) == 1) {
         this.setKeyState(key, 0);
         this.locked = false;
         this.setState(this.state, 7);
         this.setFlags(this.flags, 0);
         this.activeEvent[0] = 0;
      }

   }

   private void handleBossIntro(int key) {
      if(this.getKeyState(48) == 1 || this.getKeyState(-6) == 1 || this.getKeyState(-7) == 1) {
         this.setKeyState(key, 0);
         this.locked = false;
         this.setState(this.state, 7);
         this.setFlags(this.flags, 0);
         this.activeEvent[0] = 0;
         // Event 135 is queued only when the first enemy is type 14 with feature 4 still locked,
         // or type 15 with feature 5 still locked.
         if(this.roomCreatures != null && (this.roomCreatures[0].frameSet == 14 && this.clearedFlags[4][1] == 0 || this.roomCreatures[0].frameSet == 15 && this.clearedFlags[5][1] == 0)) {
            this.queueEvent(135);
         }
      }

   }

   private void handleLevelUpPanel(int key) {
      if(this.getKeyState(48) == 1 || this.getKeyState(-6) == 1 || this.getKeyState(-7) == 1) {
         this.setKeyState(key, 0);
         this.resetMenuSelections();
         this.clearOverlay();
         this.setupSprite(this.overlaySprite, 0, 0, this.gameVars[13], this.gameVars[14], 1, 27, 1, 1, -1, 0, 0);
         this.setupSprite(this.overlaySprite, 1, 1, this.gameVars[13], this.gameVars[14], 1, 27, 1, 1, -1, 0, 0);
         this.setupSprite(this.overlaySprite, 2, 2, this.gameVars[13], this.gameVars[14], 1, 27, 1, 1, -1, 0, 0);
         this.setupSprite(this.overlaySprite, 3, 3, this.gameVars[13], this.gameVars[14], 1, 27, 1, 1, -1, 0, 0);
         this.setupSprite(this.overlaySprite, 4, 0, this.gameVars[13], this.gameVars[14], 1, 28, 1, 1, -1, 0, 0);
         // Slot 4 reuses frame 0 with sprite set 28 while every other slot uses set 27; slot 5
         // takes frame 4, so slot indexes and frame indexes differ from here on.
         this.setupSprite(this.overlaySprite, 5, 4, this.gameVars[13], this.gameVars[14], 1, 27, 1, 1, -1, 0, 0);
         this.host.onCursorMoved();

         // Each group of three upgrades preselects its highest unlocked one.
         for(int i2 = 0; i2 < this.upgradeChoice.length; ++i2) {
            // Starts each group at its first upgrade, so a group with nothing unlocked still
            // points inside its own range of three.
            this.upgradeChoice[i2] = (byte)(i2 * 3);

            // Scans from the top of the group down, so the first unlocked entry found is the
            // highest; for group 2 that is indexes 8, 7, 6 in that order.
            for(int i3 = 2; i3 >= 0; --i3) {
               if(this.upgrades[i2 * 3 + i3][0] == 1) {
                  this.upgradeChoice[i2] = (byte)(i2 * 3 + i3);
                  break;
               }
            }
         }

         this.locked = true;
         this.setState(this.state, 4);
         this.setFlags(this.flags, 29);
      }

   }

   private void handleUpgradeChooser(int key) {
      if(this.tabSteps[this.currentTab] == 0 && this.phase == 0) {
         byte groupIdx = this.menuSelections[this.currentTab][this.tabSteps[this.currentTab]][0];
         if(this.getKeyState(-3) == 1 || this.getKeyState(KEY_4) == 1) {
            this.setKeyState(key, 0);
            --this.upgradeChoice[groupIdx];
            // Moving left past the first upgrade of a group wraps to its last: in group 1, 3 goes
            // down to 2, which is below 3, so it becomes 5.
            if(this.upgradeChoice[groupIdx] < groupIdx * 3) {
               this.upgradeChoice[groupIdx] = (byte)(groupIdx * 3 + 2);
            }

            this.host.onCursorMoved();
         } else if(this.getKeyState(-4) == 1 || this.getKeyState(KEY_6) == 1) {
            this.setKeyState(key, 0);
            ++this.upgradeChoice[groupIdx];
            // Moving right past the last upgrade wraps to the first: in group 1, 5 goes up to 6,
            // which is above 5, so it becomes 3.
            if(this.upgradeChoice[groupIdx] > (byte)(groupIdx * 3 + 2)) {
               this.upgradeChoice[groupIdx] = (byte)(groupIdx * 3);
            }

            this.host.onCursorMoved();
         }
      }

      if(this.getKeyState(53) == 1 || this.getKeyState(-6) == 1 || this.getKeyState(-5) == 1) {
         this.setKeyState(53, 0);
         this.setKeyState(-6, 0);
         this.setKeyState(-5, 0);
         switch(this.tabSteps[this.currentTab]) {
         case 0:
            if(this.phase == 0) {
               // A choice that is still locked ignores the confirm key and leaves the cursor where
               // it is.
               if(this.upgrades[this.upgradeChoice[this.menuSelections[this.currentTab][this.tabSteps[this.currentTab]][0]]][0] <= 0) {
                  break;
               }

               // The price is stored in purse[1] before the check, and case 2 later subtracts that
               // same stored value, so the cursor must move to 2 only from here.
               this.player.purse[1] = this.upgradeCost(this.player.kind, this.host.getColor(this.player.slotLevel, 0), this.upgradeChoice[this.menuSelections[this.currentTab][this.tabSteps[this.currentTab]][0]]);
               // With enough funds the cursor moves to 2 to confirm the purchase; without them it
               // moves to 3 with phase 1 to offer a shortfall prompt.
               if(this.player.purse[0] >= this.player.purse[1]) {
                  this.tabSteps[this.currentTab] = 2;
                  this.phase = 0;
               } else {
                  this.tabSteps[this.currentTab] = 3;
                  this.phase = 1;
               }
            } else if(this.phase == 1) {
               this.locked = false;
               this.setState(this.state, 7);
               this.setFlags(this.flags, 0);
               this.activeEvent[0] = 0;
            }
            break;
         case 2:
            if(this.phase == 0) {
               if(this.player.kind == 2) {
                  // Kind 2, 3 and 4 each own a flag and value pair in slotData (3/4, 5/6,
                  // 7/8); any other kind is charged without recording an upgrade.
                  this.slotData[this.player.weaponSlot][3] = 1;
                  this.slotData[this.player.weaponSlot][4] = this.upgradeChoice[this.menuSelections[0][0][0]];
               } else if(this.player.kind == 3) {
                  this.slotData[this.player.weaponSlot][5] = 1;
                  this.slotData[this.player.weaponSlot][6] = this.upgradeChoice[this.menuSelections[0][0][0]];
               } else if(this.player.kind == 4) {
                  this.slotData[this.player.weaponSlot][7] = 1;
                  this.slotData[this.player.weaponSlot][8] = this.upgradeChoice[this.menuSelections[0][0][0]];
               }

               // Funds are charged only after the choice is recorded, and only once per confirm,
               // because the cursor then moves on to 3.
               this.player.purse[0] -= this.player.purse[1];
               this.tabSteps[this.currentTab] = 3;
               this.phase = 0;
            }
            break;
         case 3:
            if(this.phase == 0) {
               this.locked = false;
               this.setState(this.state, 7);
               this.setFlags(this.flags, 0);
               this.activeEvent[0] = 0;
            } else {
               if(this.phase == 1) {
                  // Phase 1 on cursor 3 is the shortfall prompt; confirming it starts stage 1
                  // before the cursor resets to 0.
                  this.startStage(1);
               }

               this.tabSteps[this.currentTab] = 0;
               this.phase = 0;
            }
         }
      } else if(this.getKeyState(-7) == 1 || this.getKeyState(-11) == 1) {
         this.setKeyState(-7, 0);
         this.setKeyState(-11, 0);
         switch(this.tabSteps[this.currentTab]) {
         case 0:
            if(this.phase == 0) {
               this.phase = 1;
            } else if(this.phase == 1) {
               this.phase = 0;
            }
            break;
         case 2:
            this.tabSteps[this.currentTab] = 0;
            this.phase = 0;
         }
      }

   }

   private void handleGameOver(int key) {
      if(this.getKeyState(-6) == 1 || this.getKeyState(-5) == 1 || this.getKeyState(53) == 1) {
         this.setKeyState(key, 0);
         this.locked = false;
         this.setState(this.state, 2);
         this.stopMusic();
      }

      if(this.getKeyState(-7) == 1) {
         this.setKeyState(key, 0);
         this.openTitleMenu();
      }

   }

   private void handleEventDialog(int key) {
      if(this.activeEvent[0] > 0) {
         if(this.getKeyState(48) == 1 || this.getKeyState(-6) == 1 || this.getKeyState(-7) == 1) {
            // Event type 4 keeps its keys pressed here, because the block below reads the same
            // keys to take its choice.
            if(this.eventDefinitions[this.activeEvent[0]][1] != 4) {
               this.setKeyState(48, 0);
               this.setKeyState(-6, 0);
               this.setKeyState(-7, 0);
            }

            switch(this.eventDefinitions[this.activeEvent[0]][1]) {
            case 1:
               ++this.gameVars[43];
               // gameVars[43] is the page index; when it passes the last page of the event text, the
               // event finishes and may grant a reward.
               if(this.gameVars[43] >= this.texts[2][this.eventDefinitions[this.activeEvent[0]][2]].length) {
                  switch(this.activeEvent[0]) {
                  case 20:
                  case 24:
                  case 26:
                  case 34:
                  case 36:
                  case 38:
                  case 40:
                     // Each reward group lists the events that end with that grant; an event in
                     // none of the lists grants nothing.
                     this.playMusic(5, -1);
                     break;
                  case 22:
                  case 30:
                  case 32:
                     this.playMusic(7, -1);
                     break;
                  case 42:
                  case 44:
                  case 46:
                  case 48:
                  case 50:
                  case 52:
                     this.playMusic(6, -1);
                  }

                  if(this.activeEvent[0] == 28) {
                     this.cutscene = true;
                     this.activeEvent[0] = 0;
                     this.locked = false;
                     this.setState(this.roomCreatures[0].aiState, 6);
                  } else if(this.activeEvent[0] == 56) {
                     this.locked = false;
                     this.setState(this.state, 7);
                     this.setFlags(this.flags, 0);
                     this.activeEvent[0] = 0;
                     this.gameVars[43] = 0;
                     this.gameVars[44] = 0;
                     this.titleValues[19] = 1;
                     this.cutscene = true;
                     this.activeEvent[0] = 0;
                     this.locked = false;
                     // The action index is 4 times the level entry's direction value plus 3, so a
                     // value of 2 selects action 11.
                     this.setAnimation(this.portals[this.gameVars[48]], 4 * this.mapLinks[this.stage][this.gameVars[50]][this.gameVars[48] + 1][2] + 3, 1);
                  } else if(this.activeEvent[0] == 57) {
                     this.cutscene = true;
                     this.activeEvent[0] = 0;
                     this.locked = false;
                     this.setAnimation(this.portals[this.gameVars[48]], 4 * this.mapLinks[this.stage][this.gameVars[50]][this.gameVars[48] + 1][2] + 3, 1);
                  } else if(this.activeEvent[0] == 133) {
                     this.activeEvent[0] = 0;
                     // A level entry value of 0 leads to event 136, any other value to event 58.
                     if(this.mapLinks[this.stage][this.gameVars[50]][this.gameVars[48] + 1][2] == 0) {
                        this.queueEvent(136);
                     } else {
                        this.queueEvent(58);
                     }
                  } else if(this.activeEvent[0] == 54 || this.activeEvent[0] == 55) {
                     if(this.titleValues[16] == 0) {
                        this.titleValues[16] = 1;
                     }

                     this.activeEvent[0] = 0;
                     this.gameVars[43] = 0;
                     this.gameVars[44] = 0;
                     this.gameVars[46] = 0;
                     this.locked = true;
                     this.setState(this.state, 4);
                     this.setFlags(this.flags, 12);
                     this.resetMenuSelections();
                     this.clearOverlay();
                     this.setupSprite(this.overlaySprite, 0, 0, this.gameVars[13], this.gameVars[14], 1, 27, 1, 1, -1, 0, 0);
                     this.setupSprite(this.overlaySprite, 1, 1, this.gameVars[13], this.gameVars[14], 1, 27, 1, 1, -1, 0, 0);
                     this.setupSprite(this.overlaySprite, 2, 2, this.gameVars[13], this.gameVars[14], 1, 27, 1, 1, -1, 0, 0);
                     this.setupSprite(this.overlaySprite, 3, 3, this.gameVars[13], this.gameVars[14], 1, 27, 1, 1, -1, 0, 0);
                     this.setupSprite(this.overlaySprite, 4, 0, this.gameVars[13], this.gameVars[14], 1, 28, 1, 1, -1, 0, 0);
                     this.setupSprite(this.overlaySprite, 5, 4, this.gameVars[13], this.gameVars[14], 1, 27, 1, 1, -1, 0, 0);
                     this.stopMusic();
                     // The extra unit is offered only when slots 3, 4 and 5 are all free and funds
                     // cover the cost of unit type 5 at level 1.
                     if(this.itemCounts[3] == 0 && this.itemCounts[4] == 0 && this.itemCounts[5] == 0 && this.player.purse[0] >= this.costOf((byte)5, 1)) {
                        // The cost is checked at level 1 but stored at the player's level, and the
                        // cast to byte keeps only the low eight bits.
                        this.menuSelections[this.currentTab][this.tabSteps[this.currentTab]][0] = (byte)this.indexIn((byte)5, this.gearList);
                        this.menuSelections[this.currentTab][this.tabSteps[this.currentTab]][1] = 5;
                        this.phase = 1;
                     }
                  } else {
                     this.locked = false;
                     this.setState(this.state, 7);
                     this.setFlags(this.flags, 0);
                     this.activeEvent[0] = 0;
                     this.gameVars[43] = 0;
                     this.gameVars[44] = 0;
                  }
               } else {
                  // Not yet on the last page: the overlay is redrawn for the next page of text.
                  this.gameVars[47] = 0;
                  this.clearOverlay();
                  this.setupSprite(this.overlaySprite, 6, 5, this.gameVars[13], this.gameVars[14], 1, 27, 1, 1, -1, 0, 1);
               }
               break;
            case 3:
               ++this.gameVars[43];
               if(this.gameVars[43] >= this.texts[0][0][this.eventDefinitions[this.activeEvent[0]][2]].length) {
                  switch(this.activeEvent[0]) {
                  // Events 1 to 9 each chain to the event ten higher, 11 to 19, when their text
                  // finishes.
                  case 1:
                     this.queueEvent(11);
                     break;
                  case 2:
                     this.queueEvent(12);
                     break;
                  case 3:
                     this.queueEvent(13);
                     break;
                  case 4:
                     this.queueEvent(14);
                     break;
                  case 5:
                     this.queueEvent(15);
                     break;
                  case 6:
                     this.queueEvent(16);
                     break;
                  case 7:
                     this.queueEvent(17);
                     break;
                  case 8:
                     this.queueEvent(18);
                     break;
                  case 9:
                     this.queueEvent(19);
                  }

                  this.activeEvent[0] = 0;
                  this.gameVars[43] = 0;
                  this.gameVars[44] = 0;
                  this.locked = false;
                  this.setState(this.state, 7);
                  this.setFlags(this.flags, 0);
               }
            }
         }

         if(this.getKeyState(-6) == 1 || this.getKeyState(-5) == 1 || this.getKeyState(53) == 1) {
            if(this.eventDefinitions[this.activeEvent[0]][1] == 4) {
               this.setKeyState(-6, 0);
               this.setKeyState(-5, 0);
               this.setKeyState(53, 0);
            }

            switch(this.eventDefinitions[this.activeEvent[0]][1]) {
            case 4:
               // Events 58 and 136 close their prompt without changing the state or the lock.
               if(this.activeEvent[0] == 58 || this.activeEvent[0] == 136) {
                  this.gameVars[47] = 0;
                  this.gameVars[44] = 0;
                  this.activeEvent[0] = 0;
                  this.enterPortal();
               } else if(this.activeEvent[0] >= 80 && this.activeEvent[0] <= 89) {
                  this.selectPlayerSlot(this.gameVars[12]);
                  this.gameVars[44] = 0;
                  this.gameVars[47] = 0;
                  this.activeEvent[0] = 0;
                  this.locked = false;
                  this.setState(this.state, 7);
                  this.setFlags(this.flags, 0);
               }
            // Case 4 has no break, so it falls into the empty default.
            default:
            }
         } else if(this.getKeyState(-7) == 1) {
            this.setKeyState(-7, 0);
            if(this.eventDefinitions[this.activeEvent[0]][1] == 4) {
               this.gameVars[44] = 0;
               this.gameVars[47] = 0;
               this.activeEvent[0] = 0;
               this.locked = false;
               this.setState(this.state, 7);
               this.setFlags(this.flags, 0);
            }
         }
      }

   }

   private void queueEvent(int eventId) {
      // A count of 0 in eventDefinitions[eventId][0] means the event has no uses left and is never queued.
      if(this.eventDefinitions[eventId][0] != 0) {
         // Events 99..122 unlock upgrades, 123..129 unlock features; each is queued only once.
         if(eventId >= 99 && eventId <= 129) {
            int[] is;
            if(eventId >= 99 && eventId <= 122) {
               is = new int[]{6, 12, 15, 18, 21, 24, 1, 4, 7, 10, 13, 16, 19, 22, 25, 2, 5, 8, 11, 14, 17, 20, 23, 26};
               // Only a still-locked upgrade is unlocked and queued, so repeating the event does
               // nothing.
               if(this.upgrades[is[eventId - 99]][0] == 0) {
                  this.upgrades[is[eventId - 99]][0] = 1;
                  this.eventQueue = this.modifyInts(this.eventQueue, eventId, 1, 1);
               }
            } else if(eventId >= 123 && eventId <= 129) {
               is = new int[]{2, 3, 4, 5, 6, 7, 8};
               if(this.clearedFlags[is[eventId - 123]][1] == 0) {
                  this.clearedFlags[is[eventId - 123]][1] = 1;
                  this.loadPortals();
                  this.eventQueue = this.modifyInts(this.eventQueue, eventId, 1, 1);
               }
            }
         } else {
            this.eventQueue = this.modifyInts(this.eventQueue, eventId, 1, 1);
         }
      }

   }

   private void cancelTimedEvent() {
      // Only timed events of type 0 or 2 can be cancelled; dialog and prompt events stay open.
      if(this.activeEvent[0] > 0 && (this.eventDefinitions[this.activeEvent[0]][1] == 0 || this.eventDefinitions[this.activeEvent[0]][1] == 2)) {
         this.activeEvent[0] = 0;
         this.gameVars[38] = 0;
         this.setupSprite(this.bowSprite, 5, 0, this.player.posX, this.player.posY, 1, 32, 1, 0, -1, 1, 0);
      }

   }

   private void processQueue() {
      if(this.activeEvent[0] > 0) {
         switch(this.eventDefinitions[this.activeEvent[0]][1]) {
         case 0:
            // Timers count down only while the state is 7, so a paused state holds the event open.
            if(this.state[0] == 7 && this.gameVars[38] > 0) {
               --this.gameVars[38];
               if(this.gameVars[38] <= 0) {
                  this.activeEvent[0] = 0;
                  this.setupSprite(this.bowSprite, 5, 0, this.player.posX, this.player.posY, 1, 32, 1, 0, -1, 1, 0);
               }
            }
            break;
         case 2:
            if(this.state[0] == 7 && this.gameVars[38] > 0) {
               --this.gameVars[38];
               if(this.gameVars[38] <= 0) {
                  this.activeEvent[0] = 0;
               }
            }
         }
      }

      // A new event starts when none is active, or when the active one's eventDefinitions[...][3] value is
      // 42 or more, which lets it be overlapped.
      if(this.activeEvent[0] == 0 || this.activeEvent[0] > 0 && this.eventDefinitions[this.activeEvent[0]][3] >= 42) {
         if(this.eventQueue != null && this.eventQueue.length > 0 && this.hasQueued()) {
            // Each start uses up one count, and a count of 0 is then dropped by hasQueued on later
            // passes.
            if(this.eventDefinitions[this.eventQueue[0]][0] > 0) {
               --this.eventDefinitions[this.eventQueue[0]][0];
            }

            switch(this.eventDefinitions[this.eventQueue[0]][1]) {
            case 0:
               this.gameVars[40] = 1;
               // A type 0 event shows for 100 ticks and a type 2 event for 20; processQueue ends
               // them at 0.
               this.gameVars[38] = 100;
               // The sprite frame is the event number less 11, so event 11 uses frame 0.
               this.setupSprite(this.bowSprite, 5, this.eventQueue[0] - 11, this.player.posX, this.player.posY, 1, 32, 1, 1, -1, 1, 0);
               break;
            case 1:
               this.locked = true;
               this.setState(this.state, 7);
               this.setFlags(this.flags, 0);
               this.gameVars[44] = 1;
               this.gameVars[43] = 0;
               // The number of lines is the first text line's length plus 1, divided by how many
               // characters fit in 220 pixels; with a width of 10, 22 characters fit, so 43
               // characters give 2.
               this.gameVars[40] = (short)((this.texts[2][this.eventDefinitions[this.eventQueue[0]][2]][this.gameVars[43]][0].length() + 1) / (220 / GameUtils.charWidth(Updatable.fonts[0])));
               this.gameVars[47] = 0;
               this.clearOverlay();
               this.setupSprite(this.overlaySprite, 6, 5, this.gameVars[13], this.gameVars[14], 1, 27, 1, 1, -1, 0, 1);
               this.setupSprite(this.overlaySprite, 7, 4, this.gameVars[13], this.gameVars[14], 1, 27, 1, 1, -1, 0, 0);
               break;
            case 2:
               this.gameVars[40] = 1;
               this.gameVars[38] = 20;
               break;
            case 3:
               this.locked = true;
               this.setState(this.state, 7);
               this.setFlags(this.flags, 0);
               this.gameVars[44] = 1;
               this.gameVars[43] = 0;
               this.gameVars[40] = 1;
               this.gameVars[47] = 0;
               this.clearOverlay();
               this.setupSprite(this.overlaySprite, 6, 5, this.gameVars[13], this.gameVars[14], 1, 27, 1, 1, -1, 0, 1);
               break;
            case 4:
               this.locked = true;
               this.gameVars[47] = 1;
               this.gameVars[68] = 5;
               this.gameVars[44] = 1;
               break;
            case 6:
               this.resetMenuSelections();
               this.locked = true;
               this.setState(this.state, 7);
               this.setFlags(this.flags, 22);
               break;
            case 7:
               this.clearOverlay();
               this.setupSprite(this.overlaySprite, 7, 4, this.gameVars[13], this.gameVars[14], 1, 27, 1, 1, -1, 0, 0);
               this.resetMenuSelections();
               this.locked = true;
               this.setFlags(this.flags, 23);
               break;
            case 8:
               this.clearOverlay();
               this.setupSprite(this.overlaySprite, 7, 4, this.gameVars[13], this.gameVars[14], 1, 27, 1, 1, -1, 0, 0);
               this.resetMenuSelections();
               this.locked = true;
               this.setFlags(this.flags, 24);
               break;
            default:
               break;
            }

            // The event becomes active before it leaves the queue, so modifyInts receives the id
            // that was just started.
            this.activeEvent[0] = this.eventQueue[0];
            this.eventQueue = this.modifyInts(this.eventQueue, this.eventQueue[0], MODIFY_REMOVE, 0);
         }

      }
   }

   // Drops queued events that have no uses left.
   private boolean hasQueued() {
      // Runs until a usable event reaches the front or the queue is empty; an empty queue returns
      // false.
      while(this.eventQueue.length > 0 && this.eventDefinitions[this.eventQueue[0]][0] == 0) {
         this.eventQueue = this.modifyInts(this.eventQueue, this.eventQueue[0], MODIFY_REMOVE, 0);
      }

      if(this.eventQueue.length > 0) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Returns the units of the first group whose header matches room; an empty array if none match;
    * null if table is empty.
    */
   private Actor[] spawnUnits(int room, byte[][][] table) {
      Actor[] units = null;
      int i3 = 0;

      while(i3 < table.length) {
         int count = 0;
         if(table[i3][0][0] != room) {
            units = new Actor[0];
            ++i3;
            continue;
         }

         for(int i5 = 1; i5 < table[i3].length; ++i5) {
            // Only entries whose value at index 3 is 0 are spawned; the first pass counts them so
            // the array fits exactly.
            if(table[i3][i5][3] == 0) {
               ++count;
            }
         }

         units = new Actor[count];
         int i5 = 0;

         for(int i6 = 1; i6 < table[i3].length; ++i6) {
            if(table[i3][i6][3] == 0) {
               units[i5] = new Actor();
               units[i5].matrix = new int[1][12];
               units[i5].carriedItem = table[i3][i6][2];
               units[i5].frameSet = 28;
               this.setAnimation(units[i5], this.pickupPoses[units[i5].carriedItem], 0);
               // Entry values are tile coordinates, turned into pixels by multiplying by the tile
               // size.
               Actor.setPosition(units[i5], table[i3][i6][0] * this.tileWidth, table[i3][i6][1] * this.tileHeight);
               units[i5].mode = 1;
               units[i5].frameIndex[0] = this.actionData[units[i5].frameSet][units[i5].poseIds[0]][units[i5].framePosition][1];
               this.setupSprite(units[i5], 0, 22, 0, 0, 1, 26, 0, 1, -1, 1, 0);
               units[i5].setImage(this.images[4]);
               ++i5;
            }
         }
         break;
      }

      return units;
   }

   private void spawnLoot(Actor creature, int mode) {
      if(creature.frameSet >= 1 && creature.frameSet <= 10) {
         if(mode == 0) {
            byte[] dropWeights = new byte[]{0, 0, 0};
            // The base weight may grow with the stage: base 20, step 5 at stage 3 gives 35. Byte
            // casts wrap when a sum passes 127.
            dropWeights[0] = this.dropTables[creature.frameSet][1][0] == 0?this.dropTables[creature.frameSet][2][0]:(byte)(this.dropTables[creature.frameSet][2][0] + this.dropTables[creature.frameSet][2][1] * this.stage);
            dropWeights[1] = this.dropTables[creature.frameSet][1][1] == 0?this.dropTables[creature.frameSet][2][2]:(byte)(this.dropTables[creature.frameSet][2][2] * this.stage);
            // The third weight takes what is left of 100; if the first two pass 100 it is
            // negative.
            dropWeights[2] = (byte)(100 - (dropWeights[0] + dropWeights[1]));

            for(int i3 = 0; i3 < creature.children.length; ++i3) {
               // One drop plus one for each full 100 of bonuses[8], plus a coin-flip extra for any
               // remainder: 150 gives 2 or 3.
               creature.children[i3] = new Actor[1 + this.bonuses[8] / 100 + (this.bonuses[8] % 100 == 0?0:(this.randomInt(2) == 0?0:1))];
               this.bounds = this.getBounds(creature);

               for(int i4 = 0; i4 < creature.children[i3].length; ++i4) {
                  creature.children[i3][i4] = new Actor();
                  int i5 = this.pickWeighted(dropWeights);
                  // Only outcomes 0 and 1 make a drop; the leftover weight leaves an empty slot as
                  // null.
                  if(i5 >= 0 && i5 <= 1) {
                     this.createDrop(creature.frameSet, creature.children[i3][i4], i5, mode);
                  } else {
                     creature.children[i3][i4] = null;
                  }
               }
            }

            creature.active = false;
            this.gameVars[89] = this.cycleValue(this.gameVars[89], 1, 22, 25);
            if(creature.frameSet == 9) {
               // Type 9 draws its bonus sprite 35 pixels below the top of its bounds; other types
               // draw it at mid height with a random frame from 45 to 49.
               this.setupSprite(this.effectSprite, this.gameVars[89], 50, this.bounds[0] + (this.bounds[2] >> 1), this.bounds[1] - this.bounds[3] + 35, 1, 26, 1, 1, -1, 0, 1);
            } else {
               this.setupSprite(this.effectSprite, this.gameVars[89], this.randomInt(5) + 45, this.bounds[0] + (this.bounds[2] >> 1), this.bounds[1] - (this.bounds[3] >> 1), 1, 26, 1, 1, -1, 0, 1);
            }
         }
      } else if(creature.frameSet >= 11 && creature.frameSet <= 19) {
         if(mode == 0) {
            byte[] bossWeights = new byte[]{0, 0, 0, 0, 0};
            bossWeights[0] = (byte)(this.dropTables[creature.frameSet][2][0] + this.dropTables[creature.frameSet][1][0] * 3);
            // The first two weights share 60, so the first drop's weight is taken away from the
            // second.
            bossWeights[1] = (byte)(60 - bossWeights[0]);
            bossWeights[2] = this.dropTables[creature.frameSet][2][2];
            bossWeights[3] = this.dropTables[creature.frameSet][2][3];
            bossWeights[4] = this.dropTables[creature.frameSet][2][4];

            for(int i8 = 0; i8 < creature.children.length; ++i8) {
               // Only the drop set at the index in gameVars[45] is filled on each call, and gameVars[45]
               // then moves on one.
               if(i8 == this.gameVars[45]) {
                  creature.children[i8] = new Actor[1 + this.bonuses[8] / 100 + (this.bonuses[8] % 100 == 0?0:(this.randomInt(2) == 0?0:1))];

                  for(int i5 = 0; i5 < creature.children[i8].length; ++i5) {
                     creature.children[i8][i5] = new Actor();
                     int i6 = this.pickWeighted(bossWeights);
                     // Only one drop of kind 31..40 is allowed; later ones fall back to slot 1.
                     if(this.dropTables[creature.frameSet][0][i6] >= 31 && this.dropTables[creature.frameSet][0][i6] <= 40) {
                        if(this.weaponDropped) {
                           i6 = 1;
                        } else {
                           this.weaponDropped = true;
                        }
                     }

                     this.createDrop(creature.frameSet, creature.children[i8][i5], i6, mode);
                     if(creature.children[i8][i5].carriedItem >= 31 && creature.children[i8][i5].carriedItem <= 40) {
                        this.gameVars[54] = 1;
                     }
                  }
               }
            }

            ++this.gameVars[45];
         } else if(mode == 1) {
            creature.children[0] = new Actor[10];

            for(int i7 = 0; i7 < creature.children[0].length; ++i7) {
               creature.children[0][i7] = new Actor();
               int i9 = 0;
               // Each of the 10 drops picks outcome 0, 1 or 2 with equal chance.
               i9 = i9 + this.randomInt(3);
               this.createDrop(creature.frameSet, creature.children[0][i7], i9, mode);
            }
         }
      }

   }

  /**
   * Mode 0 takes the unit type from the level drop table, and mode 1 uses the index directly. Any
   * other mode leaves carriedItem unchanged.
   */
  private void createDrop(int group, game.Actor unit, int index,
                        int mode) {
    unit.matrix = new int[1][12];
    unit.frameSet = 28;

    if (mode == 0) {
      unit.carriedItem = dropTables[group][0][index];
    } else if (mode == 1) {
      unit.carriedItem = index;
    }

    setAnimation(unit, pickupPoses[unit.carriedItem], 0);

    // Places the unit at the horizontal center of bounds, half a height above bounds[1].
    game.Actor.setPosition(unit, (bounds[0] + (bounds[2] >> 1)),
                              (bounds[1] - (bounds[3] >> 1)));

    unit.frameIndex[0] = (actionData[unit.frameSet]
                                     [unit.poseIds[0]][unit.framePosition][1]);
    unit.mode = 1;
    int[] speedRow = {0, 0, 0};
    speedRow[0] = (randomSpread(21) + 7);
    speedRow[1] = -5;
    speedRow[2] = -40;
    unit.applySpeeds(speedRow);
    unit.driftSpeeds[0] = randomInt(11);
    // The first two mask/set pairs leave bits 3 (the low two bits) plus 8; the second pair keeps
    // only bit 8 (from 12) and adds 1, ending with moveBits 9.
    unit.moveBits &= 3;
    unit.moveBits |= 8;
    unit.toggles[4] = true;
    unit.moveBits &= 12;
    unit.moveBits |= 1;

    // patrolBox[2] is the width of the walkable range, which starts at 10. It is 240 per tile-width
    // unit minus 20; for example, a tile width of 2 gives 460.
    unit.patrolBox[0] = 10;

    unit.patrolBox[2] = (240 * (roomSizes[(stageRooms[stage]
            [(room * 3)]) * 2]) - 20);

    setupSprite(unit, 0, 22, 0, 0, 1, 26, 0, 1, -1,
        1, 0);
  }

  /**
   * Collects pickups within range of the player. A pickup claims the first unclaimed entry (column
   * 3 == 0) among this chapter's rows, skipping one unclaimed entry for every out-of-range pickup
   * seen earlier in the scan. Row k = 0 of each group is the header, with the chapter in [0][0],
   * so the search starts at k = 1.
   */
  private void collectItems(game.Actor[] items, byte[][][] flagsArr) {
    int blocked = 0;
    int taken = 0;
    if (items != null) {
      for (int i = 0; i < items.length; i++) {
        if (items[i] != null) {
          if (resolveContact(player, items[i],
              2, 0, false) < 3000) {
            for (int j = 0; j < flagsArr.length;
                 j++) {
              if (flagsArr[j][0][0] == room) {
                for (int k = 1;
                     k < flagsArr[j].length; k++) {
                  if (flagsArr[j][k][3] == 0) {
                    // The taken counter only catches up to blocked after that many unclaimed
                    // entries are passed over, so entries keep their positional pairing with
                    // pickups across the scan.
                    if (taken == blocked) {
                      flagsArr[j][k][3] = 1;
                      onItemPickedUp(items[i].carriedItem);

                      player.params[5] =
                              cycleValue(player.params[5],
                              1, 1, 3);
                      setupSprite(
                              player, player.params[5], 23,
                              items[i].posX, items[i].posY,
                              player.dir, 26, 1, 1, -1,
                              0, 1);

                      // Clearing the pickup also ends the claim search, so one pickup marks
                      // exactly one entry.
                      items[i] = null;
                      break;
                    }
                    taken++;
                  }
                }
              }
            }
          } else {
            blocked++;
          }
        }
      }
    }
  }

  /**
   * Touches every grid actor near the player. Ids 31..40 are held back while ownedItems.length >=
   * maxItems: the sound plays once on entry and toggles[17] latches until the player walks away. Any
   * other near actor is consumed like a pickup.
   */
  private void collectDrops(game.Creature creature) {
    if (creature.children != null) {
      for (int i = 0; i < creature.children.length; i++) {
        if (creature.children[i] != null) {
          for (int j = 0; j < creature.children[i].length;
               j++) {
            if (creature.children[i][j] != null) {
              if (resolveContact(player,
                  creature.children[i][j], 2, 0,
                  false) < 3000) {
                if (creature.children[i][j].carriedItem >= 31 &&
                    creature.children[i][j].carriedItem <= 40 &&
                    ownedItems.length >= maxItems) {
                  // The toggles[17] latch keeps sound 132 from repeating every frame while the
                  // player stands on the actor.
                  if (!creature.children[i][j].toggles[17]) {
                    queueEvent(132);
                  }

                  creature.children[i][j].toggles[17] = true;
                } else {
                  onItemPickedUp(creature.children[i][j].carriedItem);

                  player.params[5] =
                          cycleValue(player.params[5],
                          1, 1, 3);
                  setupSprite(player,
                      player.params[5], 23,
                      (creature.children[i][j].posX),
                      (creature.children[i][j].posY),
                      player.dir, 26, 1, 1, -1, 0, 1);
                  creature.children[i][j] = null;
                }
              } else {
                // Resetting the latch out of range lets the sound play again on the next approach.
                creature.children[i][j].toggles[17] = false;
              }
            }
          }
        }
      }
    }
  }

  /**
   * The id indexes the pickupEvents table, which has 41 entries, so ids must stay in 0..40 or the lookup
   * throws when flags[0] is 0.
   */
  private void onItemPickedUp(int id) {
    applyReward(id, 1, 0);

    // Ids 31..40 set a hit-point value that rises 5% per pickup on this stage. The per-stage
    // counter is clamped to 8 before use, so the factor runs from 80% to 120%. For example, a base
    // of 200 with counter 4 gives 200 * 100 / 100 = 200.
    if (id >= 31 && id <= 40) {
      if (gameVars[90 + stage] > 8) {
        gameVars[90 + stage] = 8;
      }

      slotStats[gameVars[12]] = baseStats
              [slotData[gameVars[12]][1]][0] *
              (80 + 5 * gameVars[90 + stage]) / 100;
      // The increment runs after the clamp, so the stored counter can reach 9, but the next call
      // clamps it back to 8 first.
      gameVars[90 + stage]++;
    }

    // Sounds play only when flags[0] is 0.
    if (flags[0] == 0) {
      // sound played for each item type, -1 for none
      byte[] pickupEvents = {-1, -1, -1, 66, 67, 68, 69,
          70, 71, 90, 91, 92, 93, -1, 1, 2, 3, 4, 5,
          6, 7, 8, 9, 72, 73, 74, 75, 76, 77,
          78, 79, 80, 81, 82, 83, 84, 85, 86, 87,
          88, 89};

      if (pickupEvents[id] >= 0) {
        queueEvent(pickupEvents[id]);
      }

      // Ids 35 and 36 play an extra sound on top of the table entry.
      if (id == 35) {
        queueEvent(125);
      } else if (id == 36) {
        queueEvent(126);
      }
    }
  }

  /**
   * Updates and horizontally clamps every grid actor. While locked, animation still ticks, but
   * hits, movement and clamping are frozen.
   */
  private void updateDrops(game.Creature creature) {
    if (creature == null) { return; }

    if (creature.children != null) {
      for (int i = 0; i < creature.children.length; i++) {
        if (creature.children[i] != null) {
          for (int j = 0; j < creature.children[i].length;
               j++) {
            if (creature.children[i][j] != null) {
              if (creature.children[i][j].mode == 0) {
                updateAnimation(creature.children[i][j]);
              }

              if (!locked) {
                updateVertical(creature.children[i][j]);
                updateHorizontal(
                        creature.children[i][j]);

                // Keeps posX inside [patrolBox[0], patrolBox[0] + patrolBox[2]]. The clamp runs after
                // updateHorizontal so that a move this frame cannot leave the range.
                if (creature.children[i][j].posX <
                        (creature.children[i][j].patrolBox[0])) {
                  creature.children[i][j].posX =
                          (creature.children[i][j].patrolBox[0]);
                } else if (creature.children[i][j].posX >
                        (creature.children[i][j].patrolBox[0] +
                                creature.children[i][j].patrolBox[2])) {
                  creature.children[i][j].posX =
                          (creature.children[i][j].patrolBox[0] +
                                  creature.children[i][j].patrolBox[2]);
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Unlike the grid update, frames advance even while locked; only hit resolution is skipped.
   */
  private void updateUnits(game.Actor[] units) {
    if (units != null) {
      for (int i = 0; i < units.length; i++) {
        if (units[i] != null) {
          if (units[i].mode == 0) {
            updateAnimation(units[i]);
          }

          advanceFrame((units[i].matrix[0]),
                  units[i]);

          if (!locked) {
            updateVertical(units[i]);
          }
        }
      }
    }
  }

  /**
   * Overlap of two boxes in a y-up frame where (x, y) is the left edge and top, and height extends
   * downward to y - h. Left is the larger x, top the smaller y, right the smaller x + w, bottom
   * the larger y - h. Example: (0,10,10,10) and (5,8,10,10) give {5, 8, 5, 6}. Disjoint boxes give
   * a zero or negative width or height; the result is not clamped.
   */
  public int[] intersectRect(int x1, int y1, int w1, int h1,
                             int x2, int y2, int w2, int h2) {

    int[] result = {0, 0, 0, 0};
    result[0] = x1 > x2 ? x1 : x2;
    result[1] = y1 < y2 ? y1 : y2;

    int right = x1 + w1 < x2 + w2 ? x1 + w1
            : x2 + w2;
    int bottom = y1 - h1 > y2 - h2 ? y1 - h1
            : y2 - h2;

    result[2] = right - result[0];

    result[3] = result[1] - bottom;

    return result;
  }

  /**
   * If the current slot is marked active, it is released and its count decremented before
   * switching, so counts match the active marks.
   */
  private void selectPlayerSlot(int index) {
    if (player.shotBoxes[player.kind]
            [1][0] == 1) {
      player.shotBoxes[player.kind]
              [1][0] = 0;
      player.shotBoxCounts[player.kind]--;
    }

    player.weaponSlot = ((byte) index);
    player.slotLevel = (slotData
            [player.weaponSlot][2]);
    player.kind =
            slotData[player.weaponSlot][1];
  }

  /**
   * Levels are capped at 4. The recorded previous level goes to gameVars[23] before the increment, and
   * the progress timer restarts at zero.
   */
  private void checkLevelUp() {
    if (player.slotLevel < 4 && slotValues[player.weaponSlot] >=
            getLevelCost(player.kind, player.slotLevel)) {
      gameVars[23] = player.slotLevel;

      slotData[player.weaponSlot][2]++;
      player.slotLevel = (slotData
              [player.weaponSlot][2]);

      slotValues[player.weaponSlot] = 0;

      setupSprite(player, 0, 17, 0, 0, player.dir,
          26, 1, 1, -1, 1, 1);
      queueEvent(131);

      cancelTimedEvent();
    }
  }

  /**
   * A loops value of 0 means no playback at all; otherwise it is passed to start as the loop count.
   */
  private void playMusic(int id, int loops) {
    if (loops != 0) {
      stopMusic();
      musicIds[0][0] = id;
      loadMusic(id);
      audio.start(tracks[id], 1, 1, loops, 1);
    }
  }

  /**
   * Only stages 0..9 are mapped; any other stage plays track 0. Loops is fixed at -1, so the guard
   * always passes.
   */
  private void playStageMusic() {
    int track = 0;
    int loops = -1;

    switch (stage) {
      case 0:
        track = 6;
        break;
      case 1:
        track = 4;
        break;
      case 2:
        track = 2;
        break;
      case 3:
        track = 1;
        break;
      case 4:
        track = 3;
        break;
      case 5:
        track = 0;
        break;
      case 6:
        track = 2;
        break;
      case 7:
        track = 3;
        break;
      case 8:
        track = 1;
        break;
      case 9:
        track = 0;
        break;
    }

    if (loops != 0) {
      stopMusic();
      musicIds[0][0] = track;
      loadMusic(track);
      audio.start(tracks[track], 1, 1, loops, 1);
    }
  }

  /**
   * Stops only the track recorded in musicIds[0][0]. Stop failures are ignored so that an unloaded
   * track does not abort the caller.
   */
  public void stopMusic() {
    for (int i = 0; i < tracks.length; i++) {
      if (musicIds[0][0] == i) {
        try {
          game.Battle.stop(tracks[i], 1);
        } catch (Exception e) {
        }
      }
    }
  }

  protected void loadMenuMusic() {
    tracks[8] =
            audio.load("/data/music/music_8.mid", 1);
  }

  /**
   * Only tracks[id] is cleared, however many times the loop runs; other loaded tracks stay
   * referenced.
   */
  protected void loadMusic(int id) {
    for (int i = 0; i < tracks.length; i++) {
      tracks[id] = null;
    }
    tracks[id] =
            audio.load(
                    "/data/music/music_" + id + ".mid", 1);
  }

  public void handleSoundSettings(int key) {
    // Keys -3/52 unmute and -4/54 mute the audio channel. The key is consumed so the press is not
    // handled twice.
    if (getKeyState(-3) == 1 || getKeyState(KEY_4) == 1) {
      game.Battle.setMuted((byte) 1, false);
      game.Battle.flush();
      setKeyState(key, 0);
    } else if (getKeyState(-4) == 1 || getKeyState(KEY_6) == 1) {
      game.Battle.setMuted((byte) 1, true);
      game.Battle.flush();
      setKeyState(key, 0);
    }

    // Keys -7/-11 restore state and flags, then resume the remembered track when flags[0] is 1.
    if (getKeyState(-7) == 1 ||
            getKeyState(-11) == 1) {
      setKeyState(key, 0);

      setState(state, state[1]);
      setFlags(flags, flags[1]);

      if (flags[0] == 1) {
        playMusic(musicIds[0][0], -1);
      }
    }
  }

  public void handleAboutPage(int key) {
    switch (key) {
      case -7:
        setKeyState(key, 0);
        setState(state, state[1]);
        setFlags(flags, flags[1]);
        if (flags[0] == 1) {
          playMusic(musicIds[0][0], -1);
        }
        break;
    }
  }

  /**
   * Moves the gameVars[66] cursor within 0..gameVars[67]-1.
   */
  public void handleHelpPages(int key) {
    if (getKeyState(KEY_4) == 1 ||
            getKeyState(-3) == 1) {
      setKeyState(key, 0);
      if (gameVars[66] > 0) {
        gameVars[66]--;
      }
    } else if (getKeyState(-4) == 1 ||
            getKeyState(KEY_6) == 1) {
      setKeyState(key, 0);
      if (gameVars[66] < gameVars[67] - 1) {
        gameVars[66]++;
      }
    }

    if (getKeyState(-7) == 1 ||
            getKeyState(-11) == 1) {
      setKeyState(key, 0);

      setState(state, state[1]);
      setFlags(flags, flags[1]);

      if (flags[0] == 1) {
        playMusic(musicIds[0][0], -1);
      }
    }
  }

  /**
   * Replaces the tables with empty arrays rather than null, so length checks elsewhere still work.
   * The length check makes repeated calls no-ops.
   */
  private void releaseRoleAssets(int index) {
    if (roleModules[index].length != 0) {
      roleModules[index] = new short[0][];

      roleFrames[index] = new short[0][][];

      frameBodyBoxes[index] = new short[0][];
      frameAttackBoxes[index] = new short[0][];
      actionData[index] = new short[0][][];
    }
  }

  private void releaseImages(int index) {
    if (images[index] != null &&
            images[index].length > 0) {
      for (int i = 0; i < images[index].length;
           i++) {
        if (images[index][i] != null) {
          images[index][i] = null;
        }
      }
    }
  }

  private void unloadAreaData(int index) {
    if (imageSets[index].length > 0) {
      for (int i = 0;
           i < imageSets[index].length; i++) {
        if (imageSets[index][i] != null) {
          imageSets[index][i] = null;
        }
      }
    }
  }

  /**
   * Mode selects the hit test. Modes 0, 1 and 5 test attacker's body box against target. Mode 2
   * tests each active projectile slot of attacker. Mode 3 tests attacker's body against target's
   * slots. Mode 4 tests attacker's active-kind slots against target's slots. Modes 3 and 4 consume
   * the slot on contact.
   */
  private void applyAttack(int mode, game.Actor attacker, game.Actor target) {
    int hitIndex = 0;
    int frame1 = attacker.frameSet;
    int frame2 = target.frameSet;
    short[][][] table = null;

    if (mode == 0) {
      table = frameBodyBoxes;
      hitIndex = 0;
    } else if (mode == 1) {
      table = frameAttackBoxes;
      hitIndex = 1;
    } else if (mode == 2) {
      table = frameAttackBoxes;
      hitIndex = 2;
    } else if (mode == 3) {
      // Mode 3 leaves hitIndex at 0.
      if (mode <= 4) {
        table = frameAttackBoxes;
      }
    } else if (mode == 5) {
      table = frameAttackBoxes;
      hitIndex = 3;
    }

    switch (mode) {
      case 0:
      case 1:
      case 5:
        // Box width and height are right minus left and bottom minus top of the current frame
        // entry. The x edge mirrors when dir is not 1.
        int bw = table[frame1][attacker.frameIndex
                [0]][2] -
                table[frame1][attacker.frameIndex[0]]
                        [0];
        int bh = table[frame1][attacker.frameIndex
                [0]][3] -
                table[frame1][attacker.frameIndex[0]]
                        [1];

        if (applyHit(mode, attacker, target, frame1,
            frame2, attacker.posX +
                ((attacker.dir == 1) ?
                 table[frame1][attacker.frameIndex
                         [0]][0] :
                 -table[frame1][attacker.frameIndex
                         [0]][2]),
            attacker.posY - table[frame1][attacker.frameIndex
                    [0]][1], bw, bh,
            hitIndex) == 1000) {
          // Only hits landed by frame set 0 feed the player's level-up timer, and only below level
          // 4.
          if (frame1 == 0) {
            if (player.slotLevel < 4) {
              slotValues[player.weaponSlot]++;
            }
          }
        }
        break;
      case 2:
        for (int i = 0; i < attacker.shotBoxes.length; i++) {
          if (attacker.shotBoxes[i] != null) {
            for (int j = 0;
                 j < attacker.shotBoxes[i].length; j++) {
              int[] slot = attacker.shotBoxes[i][j];
              if (slot[0] == 1) {
                short s = actionData[slot[11]]
                        [slot[7]][slot[6]][1];

                if (applyHit(mode, attacker, target, frame1,
                    frame2,
                    slot[3] +
                        ((slot[5] == 1) ?
                         frameAttackBoxes[slot[11]]
                                 [s][0] :
                         -frameAttackBoxes[slot[11]]
                                 [s][2]),
                    (slot[4] -
                        frameAttackBoxes[
                                slot[11]][s][1]),
                    frameAttackBoxes[slot[11]][s][2] -
                            frameAttackBoxes[slot[11]]
                                    [s][
                                    0],
                    frameAttackBoxes[slot[11]][s][3] -
                            frameAttackBoxes[slot[11]]
                                    [s][
                                    1],
                    hitIndex) == 1000) {
                  // For certain sprite kinds, a matching slot chains to its next skill step.
                  // Columns 13 and 14 are read before they are overwritten, and 12 goes last
                  // because it indexes the lookups.
                  if (attacker.frameSet == 0 &&
                      (weaponTable[i][7] ==
                       3 ||
                       weaponTable[i][7] ==
                       9 ||
                       weaponTable[i][7] ==
                       12) &&
                      slot[7] == 7 &&
                      slot[12] > -1) {
                    slot[6] = 0;

                    slot[7] = slot[13];
                    actionData[slot[11]]
                            [slot[7]]
                            [actionData[
                                    slot[11]]
                                    [
                                    slot[7]]
                                    .
                                            length -
                            1][0] =
                            (short) slot[14];
                    slot[13] = game.Actor.shotPatterns
                            [attacker.state][slot[12]][9];
                    slot[14] = game.Actor.shotPatterns
                            [attacker.state][slot[12]][10];
                    slot[12] = game.Actor.shotPatterns
                            [attacker.state][slot[12]][8];
                  } else if (attacker.state == 11 ||
                          attacker.state == 15) {
                    slot[0] = 0;
                    attacker.shotBoxCounts[i]--;
                  }
                }
              }
            }
          }
        }
        break;
      case 3:
        for (int i = 0; i < target.shotBoxes.length; i++) {
          if (target.shotBoxes[i] != null) {
            for (int j = 0;
                 j < target.shotBoxes[i].length; j++) {
              int[] slot = target.shotBoxes[i][j];
              if (slot[0] == 1) {
                int w1 =
                        table[frame1][attacker.frameIndex[0]]
                                [2] -
                                table[frame1]
                                        [attacker.frameIndex
                                        [
                                        0]][0];
                int h1 =
                        table[frame1][attacker.frameIndex[0]]
                                [3] -
                                table[frame1]
                                        [attacker.frameIndex
                                        [
                                        0]][1];

                int x1 = attacker.posX +
                        ((attacker.dir == 1) ?
                         table[frame1][attacker.frameIndex
                                 [0]][0] :
                         -table[frame1]
                                 [attacker.frameIndex[0]]
                                 [2]);

                int y1 = attacker.posY -
                        table[frame1][attacker.frameIndex[0]]
                                [1];

                short s = actionData[slot[11]]
                        [slot[7]][slot[6]][1];

                int x2 = slot[3] +
                        ((slot[5] == 1) ?
                         frameAttackBoxes[slot[11]]
                                 [s][0] :
                         -frameAttackBoxes[slot[11]]
                                 [s][2]);

                int y2 = slot[4] -
                        frameAttackBoxes[slot[11]][s]
                                [1];

                int w2 =
                        frameAttackBoxes[slot[11]][s][2] -
                                frameAttackBoxes[slot[11]]
                                        [s][0];

                int h2 =
                        frameAttackBoxes[slot[11]][s][3] -
                                frameAttackBoxes[slot[11]]
                                        [s][1];

                // 3000 is the no-contact value also returned by applyHit, and 1000 marks a hit.
                if (rectOverlap(x1, y1, w1, h1, x2, y2, w2
                    , h2, 4) < 3000) {
                  slot[0] = 0;
                  target.shotBoxCounts[i]--;

                  lastHit = intersectRect(x1, y1, w1,
                      h1, x2, y2, w2, h2);
                  effectPoint = randomPointIn(lastHit);

                  gameVars[81] =
                          cycleValue(gameVars[81], 1, 0, 1);
                  setupSprite(target, gameVars[81], 19,
                      effectPoint[0], effectPoint[1],
                      player.dir, 26, 1, 1, -1, 0, 1);
                }
              }
            }
          }
        }
        break;
      case 4:
        for (int i = 0; i < target.shotBoxes.length; i++) {
          if (target.shotBoxes[i] != null) {
            for (int j = 0;
                 j < target.shotBoxes[i].length; j++) {
              int[] slot = target.shotBoxes[i][j];
              if (slot[0] == 1) {
                short s = actionData[slot[11]]
                        [slot[7]][slot[6]][1];

                for (int k = 0;
                     k < attacker.shotBoxes[attacker.kind].length; k++) {
                  int[] slot2 = attacker.shotBoxes[attacker.kind][k];
                  if (slot2[0] == 1) {
                    short s2;

                    int w1;

                    int h1;

                    int x1;

                    int y1;

                    s2 = actionData[slot2[11]]
                            [slot2[7]][slot2[6]][1];

                    w1 = frameAttackBoxes[slot2[11]][s2]
                            [2] - frameAttackBoxes[slot2[11]]
                                    [s2][0];

                    h1 = frameAttackBoxes[slot2[11]][s2]
                            [3] - frameAttackBoxes[slot2[11]]
                                    [s2][1];

                    x1 = slot2[3] +
                            ((slot2[5] == 1) ?
                             frameAttackBoxes[slot2[11]]
                                     [s2][0] :
                             -frameAttackBoxes[slot2[11]]
                                     [s2][2]);

                    y1 = slot2[4] -
                            frameAttackBoxes[slot2[11]][s2]
                                    [1];

                    int w2 =
                            frameAttackBoxes[slot[11]][s][2] -
                                    frameAttackBoxes[slot[11]]
                                            [s][0];

                    int h2 =
                            frameAttackBoxes[slot[11]][s][3] -
                                    frameAttackBoxes[slot[11]]
                                            [s][1];

                    int x2 = slot[3] +
                            ((slot[5] == 1) ?
                             frameAttackBoxes[slot[11]]
                                     [s][0] :
                             -frameAttackBoxes[slot[11]]
                                     [s][2]);

                    int y2 = slot[4] -
                            frameAttackBoxes[slot[11]][s]
                                    [1];

                    if (rectOverlap(x1, y1, w1, h1, x2, y2, w2
                        , h2, 4) < 3000) {
                      slot[0] = 0;
                      target.shotBoxCounts[i]--;

                      lastHit = intersectRect(x1, y1,
                          w1, h1, x2, y2, w2, h2);
                      effectPoint = randomPointIn(lastHit);

                      gameVars[81] = cycleValue(
                              gameVars[81], 1, 0, 1);
                      setupSprite(target, gameVars[81], 19,
                          effectPoint[0],
                          effectPoint[1], player.dir,
                          26, 1, 1, -1, 0, 1);
                    }
                  }
                }
              }
            }
          }
        }
        break;
    }
  }

  /**
   * Returns 3000 unless damage was applied. The attacker's frame set 11..19 only counts in modes 1
   * and 2, and toggles[11] must be set.
   */
  private short applyHit(int mode, game.Actor a1, game.Actor a2, int frame1,
                         int frame2, int x, int y, int w,
                         int h, int id) {
    short result = 3000;
    if (((frame1 == 0) ||
            (frame1 >= 1 && frame1 <= 10) ||
            ((frame1 >= 11 && frame1 <= 19) && (mode == 1 || mode == 2)))
            &&
            a1.toggles[11]) {
      a2.toggles[13] = true;
      gameVars[5] = 0;
      result = attackTarget(a2, x, y, w, h,
              a1.attack[1],
              id, a1.params[9], frame1);
      if (result == 1000) {
        if (frame2 == 0) {
          if (a2.params[4] > 0 &&
              a2.health[0] > 0) {
            // The damage percent divides by health[0], so health[0] must be nonzero here.
            int pct =
                    player.params[4] * 100 /
                            player.health[0];

            if (player.scriptIds[0] != 13) {
              if (pct >= 1) {

                if (player.toggles[13]) {
                  player.dir = ((a1.posX > player.posX) ?
                          (byte) 1 :
                          (byte) 2);
                }
              }

              // Under 10% gives a light reaction; 10% and up knocks the player back away from the
              // hit and runs script 3.
              if (pct >= 1) {
                if (pct >= 1 && pct < 10) {
                  if (player.toggles[5]) {
                    setScript(player, 5, 0);
                    player.restartRequested = true;
                  } else {
                    setScript(player, 6, 0);
                    player.restartRequested = true;
                  }
                } else if (pct >= 10) {
                  setScript(player, 4, 0);
                  player.restartRequested = true;

                  player.moveBits &=
                          3;
                  player.diagonalJumpBits &= 3;
                  player.moveBits |=
                          ((player.dir == 1) ? 4 : 8);

                  player.toggles[9] = true;

                  player.toggles[4] = true;
                  player.toggles[5] = false;

                  player.applySpeeds(speedTables[3]);
                }
              }
            }
          }
        } else if (frame2 >= 1 && frame2 <= 10) {
          if (a2.toggles[0]) {
            setState(a2.aiState, 4);
            a2.restartRequested = true;
          } else if (frame2 != 9 && frame2 != 10) {
            setState(a2.aiState, 3);
          }
        } else if (frame2 >= 11 && frame2 <= 19 &&
                ((stageEvents
                        [stage]
                        [gameVars[22]]
                        [5] == 1) &&
                        (a2.health[0] == 0) ||
                        stageEvents[stage][gameVars[22]]
                                [5] == 0 &&
                                a2.health
                                        [0]
                                        *
                                        100 /
                                        a2.health[
                                                1] <=
                                        stageEvents[stage][gameVars[22]]
                                                [4])) {
          gameVars[62] = 20;

          setState(a2.aiState, 4);

          a2.activated = false;
        }
      }
    }
    return result;
  }

  /**
   * Concatenates inventory, then ownedItems, into a new array; the inputs are left unchanged.
   */
  public void buildSellList() {
    itemIds = new byte[inventory.length + ownedItems.length];

    for (int i = 0; i < itemIds.length; i++) {
      if (i < inventory.length) {
        itemIds[i] = inventory[i];
      } else {
        itemIds[i] =
                ownedItems[i - inventory.length];
      }
    }
  }

    /** Two-slot value pair. */

    /**
     * Scales {@code upgradeBasePrices[index]} by a multiplier picked from
     * {@code tier} and another picked from {@code color}; unknown values
     * give zero.
     */
    public int upgradeCost(int tier, int color, int index) {
        int tierFactor = 0, colorFactor = 0;
        switch (tier) {
            case 1:
                tierFactor = 1;
                break;
            case 2:
                tierFactor = 1;
                break;
            case 3:
                tierFactor = 3;
                break;
            case 4:
                tierFactor = 6;
                break;
        }
        switch (color) {
            case 0:
                colorFactor = 1;
                break;
            case 255:
                colorFactor = 6;
                break;
            case 65280:
                colorFactor = 3;
                break;
            case 16711935:
                colorFactor = 9;
                break;
        }
        // For example, tier 3 with color 255 gives upgradeBasePrices[index] * 3 * 6 = 18 times the base.
        // Any unlisted tier or color gives 0.
        return upgradeBasePrices[index] * tierFactor * colorFactor;
    }

    /**
     * Returns the level cap that belongs to the highest boss flag that is set.
     */
    private int tipCount() {
        // The flags are checked from the highest boss down, so the highest set flag decides the
        // cap.
        if (clearedFlags[3][0] == 1) {
            return 34;
        }
        if (clearedFlags[2][0] == 1) {
            return 25;
        }
        if (clearedFlags[1][0] == 1) {
            return 21;
        }
        if (clearedFlags[0][0] == 1) {
            return 12;
        }
        return 6;
    }

    /**
     * Opens the request screen of a stage. A repeatable stage, or one whose
     * progress is not yet complete, opens the request screen; otherwise
     * stages 0 and 5 open their own screens.
     */
    private void startStage(int stageIndex) {
        boolean bl = false;
        // A stage that is not repeatable opens the request screen only while its progress is below
        // the target.
        if (stageData[stageIndex][0] == 0) {
            if (stageData[stageIndex][3] < stageData[stageIndex][2]) {
                bl = true;
            }
        } else {
            bl = true;
        }
        if (bl) {
            cancelTimedEvent();
            if (stageData[stageIndex][2] > stageData[stageIndex][1]) {
                // This is the number of steps still needed. A stage whose step covers the whole
                // target needs exactly one.
                this.stageRemaining = (stageData[stageIndex][2] - stageData[stageIndex][3]) / stageData[stageIndex][1];
            } else {
                this.stageRemaining = 1;
            }
            setState(this.state, 4);
            setFlags(this.flags, 28);
            this.requestState = 0;
            this.requestActive = true;
            this.locked = true;
            this.stageIndex = stageIndex;
            this.clearOverlay();
            this.setupSprite(this.overlaySprite, 1, 1, this.gameVars[13], this.gameVars[14], 1, 27, 1, 1, -1, 0, 0);
        } else if (stageIndex == 0) {
            this.cancelTimedEvent();
            if (stringTable == null) {
                // The string table is loaded once and kept until the page list closes.
                // handlePageList sets it back to null.
                stringTable = game.GameUtils.loadStringTable("/data/data/gamesecret.mid");
            }
            this.locked = true;
            setState(this.state, 4);
            setFlags(this.flags, 30);
            this.resetMenuSelections();
            this.clearOverlay();
            this.setupSprite(this.overlaySprite, 0, 0, this.gameVars[13], this.gameVars[14], 1, 27, 1, 1, -1, 0, 0);
            this.setupSprite(this.overlaySprite, 1, 1, this.gameVars[13], this.gameVars[14], 1, 27, 1, 1, -1, 0, 0);
            this.stopMusic();
        } else if (stageIndex == 5) {
            this.cancelTimedEvent();
            this.locked = true;
            setState(this.state, 4);
            setFlags(this.flags, 12);
            this.resetMenuSelections();
            this.clearOverlay();
            this.setupSprite(this.overlaySprite, 0, 0, this.gameVars[13], this.gameVars[14], 1, 27, 1, 1, -1, 0, 0);
            this.setupSprite(this.overlaySprite, 1, 1, this.gameVars[13], this.gameVars[14], 1, 27, 1, 1, -1, 0, 0);
            this.setupSprite(this.overlaySprite, 2, 2, this.gameVars[13], this.gameVars[14], 1, 27, 1, 1, -1, 0, 0);
            this.setupSprite(this.overlaySprite, 3, 3, this.gameVars[13], this.gameVars[14], 1, 27, 1, 1, -1, 0, 0);
            this.setupSprite(this.overlaySprite, 4, 0, this.gameVars[13], this.gameVars[14], 1, 28, 1, 1, -1, 0, 0);
            this.setupSprite(this.overlaySprite, 5, 4, this.gameVars[13], this.gameVars[14], 1, 27, 1, 1, -1, 0, 0);
            this.stopMusic();
            // When no items of kinds 3, 4 or 5 are held and the player can afford one, an item is
            // preselected in the current cell and the phase moves to 1.
            if (this.itemCounts[3] == 0 && this.itemCounts[4] == 0 && this.itemCounts[5] == 0) {
                if (this.player.purse[0] >= this.costOf((byte) 5, 1)) {
                    this.menuSelections[this.currentTab][this.tabSteps[this.currentTab]][0] = (byte) this.indexIn((byte) 5, this.gearList);
                    this.menuSelections[this.currentTab][this.tabSteps[this.currentTab]][1] = 5;
                    this.phase = 1;
                }
            }
        }
    }

    /**
     * Handles keys on the request screen: up/down switch between the paired
     * stages, confirm sends the request or closes its result, back leaves.
     */
    private void onKeyAttack(int n) {
        // Up moves from the second stage of a pair to the first (2 to 1, 4 to 3). The remaining
        // count is then recomputed for the new stage.
        if (this.getKeyState(50) == 1 || this.getKeyState(-1) == 1) {
            this.setKeyState(n, 0);
            if (this.requestState == 0) {
                if (this.stageIndex == 2) {
                    this.stageIndex = 1;
                } else if (this.stageIndex == 4) {
                    this.stageIndex = 3;
                }
                if (this.stageData[this.stageIndex][2] > this.stageData[this.stageIndex][1]) {
                    this.stageRemaining = (this.stageData[this.stageIndex][2] - this.stageData[this.stageIndex][3]) / this.stageData[this.stageIndex][1];
                } else {
                    this.stageRemaining = 1;
                }
            }
        } else if (this.getKeyState(56) == 1 || this.getKeyState(-2) == 1) {
            this.setKeyState(n, 0);
            if (this.requestState == 0) {
                if (this.stageIndex == 1) {
                    this.stageIndex = 2;
                } else if (this.stageIndex == 3) {
                    this.stageIndex = 4;
                }
                if (this.stageData[this.stageIndex][2] > this.stageData[this.stageIndex][1]) {
                    this.stageRemaining = (this.stageData[this.stageIndex][2] - this.stageData[this.stageIndex][3]) / this.stageData[this.stageIndex][1];
                } else {
                    this.stageRemaining = 1;
                }
            }
        } else if (this.getKeyState(53) == 1 || this.getKeyState(-6) == 1 || this.getKeyState(-5) == 1) {
            switch (this.requestState) {
                case 0:
                case 4:
                    // Only the -6 key sends a request. The other confirm keys do nothing in states
                    // 0 and 4.
                    if (this.getKeyState(-6) == 1) {
                        this.requestState = 1;
                        String str = "";
                        String str2 = "";
                        if (this.stageIndex == 1 || this.stageIndex == 3) {
                            // Stages 1 and 3 rotate through four destination and code pairs (0 to
                            // 3). All other stages alternate between two.
                            ++this.altSmsIndex;
                            this.altSmsIndex = this.altSmsIndex > 3 ? 0 : this.altSmsIndex;
                            switch (this.altSmsIndex) {
                                case 0: {
                                    str = "10600000003";
                                    str2 = "SERVICE_CODE_3";
                                    break;
                                }
                                case 1: {
                                    str = "10600000003";
                                    str2 = "SERVICE_CODE_4";
                                    break;
                                }
                                case 2: {
                                    str = "10600000004";
                                    str2 = "SERVICE_CODE_5";
                                    break;
                                }
                                case 3: {
                                    str = "10600000005";
                                    str2 = "SERVICE_CODE_6";
                                    break;
                                }
                            }
                        } else {
                            ++this.smsIndex;
                            this.smsIndex = this.smsIndex > 1 ? 0 : this.smsIndex;
                            switch (this.smsIndex) {
                                case 0: {
                                    str = "10600000001";
                                    str2 = "SERVICE_CODE_1";
                                    break;
                                }
                                case 1: {
                                    str = "10600000002";
                                    str2 = "SERVICE_CODE_2";
                                    break;
                                }
                            }
                        }
                        // The code sent is the service code followed by imsiSuffix. On success the
                        // stage progresses; on failure requestState becomes 3, and the next
                        // confirm closes that result.
                        if (this.smsPayment.send(new StringBuffer().append(str2).append(this.imsiSuffix).toString(), this.stageIndex, str)) {
                            this.progressStage();
                            break;
                        }
                        this.requestState = 3;
                        break;
                    }
                    break;
                case 2: {
                    this.requestActive = false;
                    switch (this.stageIndex) {
                        case 0: {
                            this.locked = false;
                            setState(this.state, 7);
                            setFlags(this.flags, 0);
                            break;
                        }
                        case 1:
                        case 2: {
                            // Slot 1 of state and flags holds the screen to return to.
                            setState(this.state, this.state[1]);
                            setFlags(this.flags, this.flags[1]);
                            break;
                        }
                        case 3:
                        case 4: {
                            this.gameVars[72] = 0;
                            this.locked = false;
                            setState(this.state, 7);
                            setFlags(this.flags, 0);
                            this.playStageMusic();
                            break;
                        }
                        case 5: {
                            // Stage 5 reopens its own screen only once gameVars[46] is set. The
                            // first completion just returns to the previous screen and sets that
                            // flag.
                            if (this.gameVars[46] == 1) {
                                this.cancelTimedEvent();
                                this.locked = true;
                                setState(this.state, 4);
                                setFlags(this.flags, 12);
                                this.resetMenuSelections();
                                this.clearOverlay();
                                this.setupSprite(this.overlaySprite, 0, 0, this.gameVars[13], this.gameVars[14], 1, 27, 1, 1, -1, 0, 0);
                                this.setupSprite(this.overlaySprite, 1, 1, this.gameVars[13], this.gameVars[14], 1, 27, 1, 1, -1, 0, 0);
                                this.setupSprite(this.overlaySprite, 2, 2, this.gameVars[13], this.gameVars[14], 1, 27, 1, 1, -1, 0, 0);
                                this.setupSprite(this.overlaySprite, 3, 3, this.gameVars[13], this.gameVars[14], 1, 27, 1, 1, -1, 0, 0);
                                this.setupSprite(this.overlaySprite, 4, 0, this.gameVars[13], this.gameVars[14], 1, 28, 1, 1, -1, 0, 0);
                                this.setupSprite(this.overlaySprite, 5, 4, this.gameVars[13], this.gameVars[14], 1, 27, 1, 1, -1, 0, 0);
                                this.stopMusic();
                                if (this.itemCounts[3] == 0 && this.itemCounts[4] == 0 && this.itemCounts[5] == 0) {
                                    if (this.player.purse[0] >= this.costOf((byte) 5, 1)) {
                                        this.menuSelections[this.currentTab][this.tabSteps[this.currentTab]][0] = (byte) this.indexIn((byte) 5, this.gearList);
                                        this.menuSelections[this.currentTab][this.tabSteps[this.currentTab]][1] = 5;
                                        this.phase = 1;
                                        break;
                                    }
                                    break;
                                }
                                break;
                            }
                            setState(this.state, this.state[1]);
                            setFlags(this.flags, this.flags[1]);
                            this.gameVars[46] = 1;
                            break;
                        }
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10: {
                            this.locked = false;
                            setState(this.state, 7);
                            setFlags(this.flags, 0);
                            break;
                        }
                    }
                    this.requestState = 0;
                    break;
                }
                case 3: {
                    this.requestActive = false;
                    this.requestState = 0;
                    break;
                }
            }
            // The key is cleared once more after the request state may have changed, so the same
            // press is not handled twice.
            this.setKeyState(n, 0);
        } else if (this.getKeyState(-7) == 1 || this.getKeyState(-11) == 1) {
            this.setKeyState(n, 0);
            switch (this.requestState) {
                case 0:
                case 4:
                    switch (this.stageIndex) {
                        case 0: {
                            this.locked = false;
                            setState(this.state, this.state[1]);
                            setFlags(this.flags, this.flags[1]);
                            break;
                        }
                        case 1:
                        case 2: {
                            setState(this.state, this.state[1]);
                            setFlags(this.flags, this.flags[1]);
                            break;
                        }
                        case 3:
                        case 4: {
                            setState(this.state, this.state[1]);
                            setFlags(this.flags, this.flags[1]);
                            break;
                        }
                        case 5: {
                            // Backing out of stage 5 after its first completion closes to the map
                            // and clears the layout row.
                            if (this.gameVars[46] == 1) {
                                this.locked = false;
                                setState(this.state, 7);
                                setFlags(this.flags, 0);
                                this.playMusic(this.musicIds[0][0], -1);
                                break;
                            }
                            setState(this.state, this.state[1]);
                            setFlags(this.flags, this.flags[1]);
                            break;
                        }
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10: {
                            this.locked = false;
                            setState(this.state, 7);
                            setFlags(this.flags, 0);
                            break;
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Adds one step to the current stage's progress. Once the progress is
     * complete, the stage's reward is granted and a repeatable stage starts
     * over; the progress is saved either way.
     */
    private void progressStage() {
        this.stageData[this.stageIndex][3] += this.stageData[this.stageIndex][1];
        // This counts the steps still needed after this one. For example, with step 2, target 10
        // and progress 4, the progress becomes 6 and (10 - 6) / 2 = 2 steps remain.
        this.stageRemaining = (this.stageData[this.stageIndex][2] - this.stageData[this.stageIndex][3]) / this.stageData[this.stageIndex][1];
        // A complete stage grants its reward. A repeatable stage (flag 1) also clears its
        // progress, so it can be bought again.
        if (this.stageData[this.stageIndex][3] >= this.stageData[this.stageIndex][2]) {
            if (this.stageData[this.stageIndex][0] == 1) {
                this.stageData[this.stageIndex][3] = 0;
            }
            // The level is read before any experience is granted, so the loops below cover a fixed
            // range of levels starting at the old level.
            int n = this.player.level[0];
            switch (this.stageIndex) {
                case 0: {
                    this.player.purse[0] += 0x1388;
                    break;
                }
                case 1: {
                    this.player.purse[0] += 10000;
                    break;
                }
                case 2: {
                    this.player.purse[0] += 100000;
                    break;
                }
                case 3: {
                    this.player.health[0] = this.player.health[1];
                    this.player.mana[0] = this.player.mana[1];
                    // This grants the experience for three consecutive levels, starting at the
                    // level held before the reward.
                    for (int i = n; i < n + 3; ++i) {
                        // Experience is granted in chunks of at most 9999. For example, 25000
                        // needed is granted as 9999, 9999 and 5002.
                        for (int j = this.experienceNeeded(i); j > 0; j -= 9999) {
                            if (j <= 9999) {
                                this.gainExperience(this.player, j);
                                continue;
                            }
                            this.gainExperience(this.player, 9999);
                        }
                    }
                    this.player.toggles[0] = false;
                    this.setScript(this.player, 0, 0);
                    this.player.restartRequested = true;
                    break;
                }
                case 4: {
                    this.player.health[0] = this.player.health[1];
                    this.player.mana[0] = this.player.mana[1];
                    // Same as stage 3, but for ten levels.
                    for (int i = n; i < n + 10; ++i) {
                        for (int j = this.experienceNeeded(i); j > 0; j -= 9999) {
                            if (j <= 9999) {
                                this.gainExperience(this.player, j);
                                continue;
                            }
                            this.gainExperience(this.player, 9999);
                        }
                    }
                    this.player.toggles[0] = false;
                    this.setScript(this.player, 0, 0);
                    this.player.restartRequested = true;
                    this.shieldTimers[0] = 3750;
                    this.player.playerMode[0] = 2;
                    break;
                }
                case 7:
                case 8:
                case 9:
                case 10: {
                    // Only the event whose cell matches the current cell is granted, and only the
                    // first one found. Setting [1][3] = 1 marks it done, so buildSprites no longer
                    // shows it and triggerEvents no longer opens it.
                    if (this.itemTable[this.stage].length > 0) {
                        for (int i = 0; i < this.itemTable[this.stage].length; ++i) {
                            if (this.room == this.itemTable[this.stage][i][0][0]) {
                                this.itemTable[this.stage][i][1][3] = 1;
                                this.applyReward(this.itemTable[this.stage][i][1][2], 1, 0);
                                if (this.itemTable[this.stage][i][1][2] == 35) {
                                    this.queueEvent(125);
                                } else if (this.itemTable[this.stage][i][1][2] == 36) {
                                    this.queueEvent(126);
                                }
                                this.slotData[this.gameVars[78]][2] = 4;
                                this.slotData[this.gameVars[78]][3] = 1;
                                this.slotData[this.gameVars[78]][4] = this.itemTable[this.stage][i][1][7];
                                this.slotData[this.gameVars[78]][5] = 1;
                                this.slotData[this.gameVars[78]][6] = this.itemTable[this.stage][i][1][8];
                                this.slotData[this.gameVars[78]][7] = 1;
                                this.slotData[this.gameVars[78]][8] = this.itemTable[this.stage][i][1][9];
                                this.slotValues[this.gameVars[78]] = 0;
                                // Column 6 is a percentage of the base stat. For example, 40 with
                                // a base stat of 150 gives 150 * 40 / 100 = 60.
                                this.slotStats[this.gameVars[78]] = this.itemTable[this.stage][i][1][6] * this.baseStats[this.slotData[this.gameVars[78]][1]][0] / 100;
                                this.decor[0] = null;
                                this.selectPlayerSlot(this.gameVars[78]);
                                break;
                            }
                        }
                        break;
                    }
                    break;
                }
            }
            // State 2 shows the completed result. State 4 below keeps the request screen open for
            // the next step.
            this.saveState();
            this.requestState = 2;
        } else {
            this.saveState();
            this.requestState = 4;
        }
    }

    /**
     * Saves progress. The game record is read back as a fixed-layout int
     * array, the fields the current stage changed are written into it, and
     * it is stored as record 1. The per-stage progress counters go into a
     * second store.
     */
    private void saveState() {
        // The record is one leading byte followed by 1081 ints of 4 bytes each, so 1 + 1081 * 4 =
        // 4325 bytes. Every offset used below indexes into this int array, not into the byte
        // array.
        int[] n = new int[1081];
        int size = 1 + n.length * 4;
        byte[] array = new byte[size];
        byte[] array2 = new byte[4];
        game.DataReader recordStore = new game.DataReader(this.saveStoreName);
        if (recordStore.getNumRecords() == 0) {
            // A brand-new record starts with -1 in its first byte and zeros in every int field.
            array[0] = -1;
            recordStore.addRecord(array, 0, array.length);
        } else {
            array = recordStore.getRecord(1);
            // A record of any other size cannot be decoded with this layout, so it is replaced by
            // a blank one. All fields in it that this stage does not write are lost and stay zero.
            if (array.length != size) {
                array = new byte[size];
                array[0] = -1;
                recordStore.setRecord(1, array, 0, array.length);
            }
        }
        // Decoding starts at byte 1 because byte 0 is the header, and each field takes 4
        // consecutive bytes.
        int n2 = 1;
        for (int i = 0; i < n.length; ++i) {
            for (int j = 0; j < array2.length; ++j) {
                array2[j] = array[n2++];
            }
            n[i] = (int)game.GameUtils.bytesToLong(array2);
        }
        // Player fields sit at fixed offsets from 474: level at 476, experience at 477, money at
        // 485, and so on. Reading and writing must agree on these offsets.
        int n3 = 474;
        // Only the fields the current stage's reward changed are overwritten. Every other field
        // keeps the value read back from the record.
        switch (this.stageIndex) {
            case 0:
            case 1:
            case 2: {
                n[n3 + 11] = this.player.purse[0];
                break;
            }
            case 3: {
                n[n3 + 2] = this.player.level[0];
                n[n3 + 3] = this.player.defense[0];
                n[n3 + 4] = this.player.attack[0];
                n[n3 + 8] = this.player.health[1];
                n[n3 + 9] = this.player.mana[1];
                n[n3 + 10] = this.player.reward[0];
                break;
            }
            case 4: {
                n[n3 + 2] = this.player.level[0];
                n[n3 + 3] = this.player.defense[0];
                n[n3 + 4] = this.player.attack[0];
                n[n3 + 8] = this.player.health[1];
                n[n3 + 9] = this.player.mana[1];
                n[n3 + 10] = this.player.reward[0];
                break;
            }
            case 7:
            case 8:
            case 9:
            case 10: {
                int n4 = 314;
                for (int i = 0; i < this.slotValues.length; ++i) {
                    n[n4++] = this.slotValues[i];
                }
                n4 = 334;
                for (int i = 0; i < this.slotStats.length; ++i) {
                    n[n4++] = this.slotStats[i];
                }
                this.writeBytes(n, 384, this.maxItems, this.ownedItems);
                // The offsets 14, 314, 334, 384, 1034, 1062 and 1072 mark where each block starts
                // in the record, in saveGame's order. A block that grows past the next offset
                // overwrites that next block.
                this.packGrid(n, 14, this.slotData);
                this.packDoneFlags(n, 1072, this.itemTable);
                n4 = 1034;
                for (int i = 0; i < this.clearedFlags.length; ++i) {
                    for (int j = 0; j < this.clearedFlags[i].length; ++j) {
                        n[n4++] = this.clearedFlags[i][j];
                    }
                }
                n4 = 1062;
                for (int i = 0; i < this.unlocks.length; ++i) {
                    n[n4++] = this.unlocks[i];
                }
                break;
            }
        }
        // Re-encoding uses the same 4-byte order and the same start at byte 1 as the decoding
        // above.
        n2 = 1;
        for (int i = 0; i < n.length; ++i) {
            byte[] array3 = game.GameUtils.intToBytes(n[i], 4);
            for (int j = 0; j < array3.length; ++j) {
                array[n2++] = array3[j];
            }
        }
        recordStore.setRecord(1, array, 0, array.length);
        recordStore.close();
        recordStore = null;
        // The second store holds one int per stage (progress, column 3) followed by gameMode.
        // With N stages it takes (N + 1) * 4 bytes, and loadState expects exactly this size.
        int[] array4 = new int[this.stageData.length + 1];
        byte[] array5 = new byte[array4.length * 4];
        n2 = 0;
        for (int i = 0; i < this.stageData.length; ++i) {
            array4[n2++] = this.stageData[i][3];
        }
        array4[n2++] = this.gameMode;
        n2 = 0;
        for (int i = 0; i < array4.length; ++i) {
            byte[] array6 = game.GameUtils.intToBytes(array4[i], 4);
            for (int j = 0; j < array6.length; ++j) {
                array5[n2++] = array6[j];
            }
        }
        recordStore = new game.DataReader(this.stageStoreName);
        if (recordStore.getNumRecords() == 0) {
            recordStore.addRecord(array5, 0, array5.length);
        } else {
            recordStore.setRecord(1, array5, 0, array5.length);
        }
        recordStore.close();
        recordStore = null;
    }

    /**
     * Loads the per-stage progress counters. If the store is empty or its
     * record has the wrong size, a fresh record with default values is
     * written first.
     */
    private void loadState() {
        // This must stay the same size as the array written in saveState, or every load takes the
        // reset path below.
        int[] array = new int[this.stageData.length + 1];
        int length = array.length * 4;
        byte[] array2 = new byte[length];
        byte[] array3 = new byte[4];
        game.DataReader recordStore = new game.DataReader(this.stageStoreName);
        if (recordStore.getNumRecords() == 0) {
            // Fresh data has zero progress on every stage, and only the trailing slot gets the
            // default value.
            array[this.stageData.length] = this.defaultProgressValue;
            int n = 0;
            for (int i = 0; i < array.length; ++i) {
                array3 = game.GameUtils.intToBytes(array[i], 4);
                for (int j = 0; j < array3.length; ++j) {
                    array2[n++] = array3[j];
                }
            }
            recordStore.addRecord(array2, 0, array2.length);
        } else {
            array2 = recordStore.getRecord(1);
            // On a size mismatch the stored counters are dropped and replaced by the defaults.
            if (array2.length != length) {
                array2 = new byte[length];
                array[this.stageData.length] = this.defaultProgressValue;
                int n = 0;
                for (int i = 0; i < array.length; ++i) {
                    array3 = game.GameUtils.intToBytes(array[i], 4);
                    for (int j = 0; j < array3.length; ++j) {
                        array2[n++] = array3[j];
                    }
                }
                recordStore.setRecord(1, array2, 0, array2.length);
            }
        }
        // This decodes whichever bytes are now in place, either the stored record or the defaults
        // just written.
        int n = 0;
        for (int i = 0; i < array.length; ++i) {
            for (int j = 0; j < array3.length; ++j) {
                array3[j] = array2[n++];
            }
            array[i] = (int)game.GameUtils.bytesToLong(array3);
        }
        int n2 = 0;
        for (int i = 0; i < this.stageData.length; ++i) {
            this.stageData[i][3] = array[n2++];
        }
        this.gameMode = array[n2++];
        recordStore.close();
        recordStore = null;
    }

    /**
     * Handles keys on the page list: up/down turn pages while browsing,
     * confirm starts browsing, back stops browsing or closes the screen.
     */
    public void handlePageList(int keyCode) {
        // Page turning works only while browsing (cursor 1). The page index is clamped to 0 ..
        // gameVars[67] - 1.
        if (this.tabSteps[this.currentTab] == 1) {
            if (this.getKeyState(KEY_4) == 1 || this.getKeyState(-3) == 1) {
                this.setKeyState(keyCode, 0);
                if (this.gameVars[66] > 0) {
                    --this.gameVars[66];
                }
            } else if (this.getKeyState(-4) == 1 || this.getKeyState(KEY_6) == 1) {
                this.setKeyState(keyCode, 0);
                if (this.gameVars[66] < this.gameVars[67] - 1) {
                    ++this.gameVars[66];
                }
            }
        }
        if (this.getKeyState(-6) == 1 || this.getKeyState(-5) == 1 || this.getKeyState(53) == 1) {
            this.setKeyState(keyCode, 0);
            if (this.tabSteps[this.currentTab] == 0) {
                this.tabSteps[this.currentTab] = 1;
                this.gameVars[66] = 0;
                // The page count is rounded up. For example, 25 entries with a page size of 10
                // give (25 + 9) / 10 = 3 pages.
                this.gameVars[67] = (short)((this.stringTable[this.textIndex[this.menuSelections[this.currentTab][0][0]]].length + pageSize - 1) / pageSize);
            }
        } else if (this.getKeyState(-7) == 1 || this.getKeyState(-11) == 1) {
            this.setKeyState(keyCode, 0);
            if (this.tabSteps[this.currentTab] == 1) {
                this.tabSteps[this.currentTab] = 0;
            } else if (this.tabSteps[this.currentTab] == 0) {
                this.setState(this.state, 7);
                this.setFlags(this.flags, 0);
                this.playMusic(this.musicIds[0][0], -1);
                this.locked = false;
                // The string table is released here, which is why startStage reloads it when it is
                // null.
                this.stringTable = null;
            }
        }
    }

    /**
     * Builds the NPC actors placed on the given cell. Entries already marked
     * done are skipped, and type 27 only appears once stage 0 is complete.
     * Returns an empty array if the cell has no placement data.
     */
    private game.Actor[] buildSprites(int n, byte[][][] array) {
        game.Actor[] array2 = null;
        // Only the first placement block whose cell id matches is used. Later blocks for the same
        // cell are skipped.
        boolean b = true;
        if (array.length > 0) {
            for (int i = 0; i < array.length; ++i) {
                int n2 = 0;
                if (!b || array[i][0][0] != n) {
                    continue;
                }
                b = false;
                // Entry 0 of a block is its header, which carries the cell id, so the actors array
                // has one slot for each remaining entry.
                array2 = new game.Actor[array[i].length - 1];
                n2 = 0;
                for (int j = 1; j < array[i].length; ++j) {
                    if (array[i][j][3] == 0) {
                        // Type 27 appears only once stage 0's progress has reached its target. All
                        // other types always appear unless they are marked done.
                        if (array[i][j][5] == 27 && this.stageData[0][3] >= this.stageData[0][2] || array[i][j][5] != 27) {
                            array2[n2] = new game.Actor();
                            array2[n2].matrix = new int[1][12];
                            array2[n2].carriedItem = array[i][j][2];
                            array2[n2].frameSet = 28;
                            this.setAnimation((Unit)array2[n2], (int)array[i][j][5], 0);
                            game.Actor.setPosition(array2[n2], array[i][j][0] * this.tileWidth, array[i][j][1] * this.tileHeight);
                            array2[n2].mode = 1;
                            if (array[i][j][5] == 27) {
                                this.setupSprite(array2[n2], 0, 79, 0, 0, 1, 26, 0, 1, -1, 1, 0);
                            } else {
                                this.setupSprite(array2[n2], 0, 22, 0, 0, 1, 26, 0, 1, -1, 1, 0);
                            }
                        }
                    }
                    // The index advances even for skipped entries. Slots of skipped entries
                    // therefore stay null, and slot j - 1 always matches entry j.
                    ++n2;
                }
            }
        }
        // No matching cell gives an empty array rather than null.
        if (b) {
            array2 = new game.Actor[0];
        }
        return array2;
    }

    /**
     * Opens the stage of the first NPC once the player comes within range of
     * it; the trigger resets after the player moves away again.
     */
    private void triggerEvents(game.Actor[] array, byte[][][] array2) {
        int i = 0;
        // Only actor 0 is measured. A null first slot, from a skipped entry, disables the trigger.
        if (array.length > 0 && array[0] != null) {
            // Within 3000 the stage opens once. gameVars[84] blocks repeats until the player moves
            // back out of range.
            if (this.resolveContact(this.player, array[0], 2, 0, false) < 3000) {
                if (this.gameVars[84] == 0) {
                    for (i = 0; i < array2.length; ++i) {
                        // A block is opened only if it matches the current cell and its first
                        // entry is not yet done.
                        if (array2[i][0][0] == this.room && array2[i][1][3] == 0) {
                            this.gameVars[84] = 1;
                            // gameVars[85] stores the entry's column 2 minus 0x1F.
                            this.gameVars[85] = (short)(array2[i][1][2] - 0x1F);
                            this.startStage(array2[i][1][4]);
                        }
                    }
                }
            } else {
                this.gameVars[84] = 0;
            }
        }
    }

    /** Uniform random number 0..n-1. */
    public int randomInt(int n) {
        return Math.abs(random.nextInt() % n);
    }

    /** Signed random number -(n-1)..n-1. */
    public int randomSpread(int n) {
        return random.nextInt() % n;
    }

    /** Stops every overlay row of overlaySprite before new rows are placed. */
    public void clearOverlay() {
        for (int i = 0; i < overlaySprite.matrix.length; i++) {
            overlaySprite.matrix[i][8] = 0;
        }
    }

    /** Releases every key, as pauseOnHide does. */
    public void clearKeys() {
        keyStates = new int[keyStates.length];
    }
}
