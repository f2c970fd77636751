import game.Actor;
import game.ActorConfig;
import game.Battle;
import game.Creature;
import game.GameUtils;
import game.Unit;
import game.Updatable;
import java.util.Random;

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
    public int[] offsets;
    public boolean locked;

    public byte[] cursors;
    public byte currentSlot;
    public byte phase;
    public byte[][][] cellFlags;
    public int[] counters2;

    int altSmsIndex;
    int smsIndex;
    String imsiSuffix;

    public ActorConfig player;
    Creature[] enemies2;

    protected int[][] layerData;
    protected static int[][] cellData;
    protected Image[][] imageSets;
    protected Image[][] images;

    boolean active;
    boolean dirty;

    Unit[] enemies;
    short[][][] collisionLayers;
    short[][] tiles2;
    short[][] tileFlags;
    short[][] layoutData;
    public int[][] grid;
    short[][] shapeData;
    int pressed;

    Unit[] items;
    Actor[] bullets;
    Actor[] decor;
    Unit specialSprite;

    int[] state;
    public byte[] flags;

    int[] buffer;
    int[] bounds;
    boolean dirty2;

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

    public int[] counters;

    final int slot;
    protected static int[] cameraBounds = new int[4];
    protected static int[] startPos = new int[2];
    int[][] layout;

    public int[] camera2;

    Unit camera;

    Unit target;
    Unit[] effects;
    Unit bowSprite;
    Unit bonusSprite;

    /**
     * Every array starts allocated, and empty where a list is expected. Later code can then index
     * or iterate without null checks.
     */
    public BattleScreen(ShopCanvas host) {
        random = new Random();
        cachedImages = new Image[10];
        elapsed = 0;
        offsets = new int[]{0, 0};
        locked = false;

        cursors = new byte[5];

        currentSlot = 0;

        phase = 0;

        cellFlags = new byte[5][5][3];

        counters2 = new int[5];

        slot = 60;

        enemies2 = new Creature[0];
        enemies = new Unit[0];
        camera = new Unit();
        items = new Unit[0];
        target = new Unit();
        effects = new Unit[0];
        bowSprite = new Unit();
        bullets = new Actor[0];
        bonusSprite = new Unit();
        decor = new Actor[0];
        specialSprite = null;
        camera2 = new int[2];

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

        dirty2 = false;

        elapsedTime = 0L;
        lastUpdate = 0L;
        lastRender = 0L;
        totalTime = 0L;

        finished = false;

        lives = 6;

        message = "";

        counters = new int[21];

        layout = new int[2][3];

        imsiSuffix = "107";

        this.host = host;
        // Row counts differ per sprite: 12 for camera, 10 for bowSprite and 26 for bonusSprite.
        // Each row holds 12 ints.
        camera.matrix = new int[12][12];
        bowSprite.matrix = new int[10][12];
        bonusSprite.matrix = new int[26][12];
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
                // The two counters2 values are passed as progress arguments. States 1 and 2 share
                // this loading view.
                host.drawLoading(images, 0x0f0f0f, 0xff0000, counters2[2], counters2[3]);
                host.drawTitle(titleIndex, titleValues[10]);
                break;
            case 4:
                switch (flags[0]) {
                    case 1:
                        host.drawSlotMenu(slotNames, cellFlags[currentSlot], phase, specialSprite, images, keyState, keyRepeat);
                        break;
                    case 3:
                        host.drawBattleInfo(images, audio, keyState, keyRepeat);
                        break;
                    case 4:
                        host.drawPanel(images, camera, gameVars[66], gameVars[67], keyState, keyRepeat);
                        break;
                    case 5:
                        host.drawOptions(images, keyState, keyRepeat);
                        break;
                    case 12:
                        host.drawSideTabs(images, camera, gearTabs, currentSlot, keyState, keyRepeat);
                        switch (gearTabs[currentSlot]) {
                            case 27:
                                host.drawGearPage(images, camera, phase, slotLevels, gearList, cursors[currentSlot], cellFlags[currentSlot], player, texts[1][0], keyState, keyRepeat);
                                break;
                            case 28:
                                host.drawGearDetail(images, camera, phase, slotLevels, gearLevels, ownedFlags, gearCosts, weaponTable, itemCounts, cursors[currentSlot], cellFlags[currentSlot], player, texts[1][0], keyState, keyRepeat);
                                break;
                        }
                        break;
                    case 11:
                        host.drawTabs(images, camera, shopTabs, currentSlot, keyState, keyRepeat);
                        switch (shopTabs[currentSlot]) {
                            case 21:
                                host.drawEntryPage(images, shopItems, itemCounts, itemPrices, cellFlags[currentSlot][cursors[currentSlot]], player, texts[1][0], keyState, keyRepeat);
                                break;
                            case 22:
                                host.drawEquipPage(images, cursors[currentSlot], phase, camera, itemCounts, itemPrices, ownedFlags, cellFlags[currentSlot], player, texts[1][0], keyState, keyRepeat);
                                break;
                            case 23:
                                host.drawUpgradePage(images, cursors[currentSlot], camera, upgradeLevels, cellFlags[currentSlot], slotLevels, texts[1][0], keyState, keyRepeat);
                                break;
                            case 24:
                                host.drawRewardPage(images, camera, rewardList, rewardValues, cellFlags[currentSlot][cursors[currentSlot]], player, texts[1][0], keyState, keyRepeat);
                                break;
                            case 25:
                                host.drawRecordPage(images, camera, recordList, cellFlags[currentSlot][cursors[currentSlot]], texts[1][0], keyState, keyRepeat);
                        }
                        break;
                    case 18:
                        host.drawDialog(images, texts[2][0][0][0], gameVars[41], gameVars[42], gameVars[43], gameVars[65], keyState, keyRepeat);
                        // Clears a black strip from the top, as tall as the header image plus 10
                        // pixels. The header is then drawn over it.
                        host.fillRect(0, 0, 240, images[36][0].getHeight() + 10, 0);
                        // Anchor 17 is HCENTER | TOP, so the image is centred at x = 120, the
                        // middle of the 240-pixel width.
                        host.drawImage(images[36][0], 120, 10, 17);
                        break;
                    case 21:
                        host.drawDialog(images, texts[2][0][1][0], gameVars[41], gameVars[42], gameVars[43], gameVars[65], keyState, keyRepeat);
                        host.fillRect(0, 0, 240, images[36][0].getHeight() + 10, 0);
                        host.drawImage(images[36][1], 120, 10, 17);
                        break;
                    case 27:
                        host.drawDialog(images, texts[2][0][2][0], gameVars[41], gameVars[42], gameVars[43], gameVars[65], keyState, keyRepeat);
                        host.fillRect(0, 0, 240, images[36][0].getHeight() + 10, 0);
                        host.drawImage(images[36][0], 120, 10, 17);
                        break;
                    case 28:
                        host.drawResult(images, resultTitle, resultLines, resultFlags, camera, resultIndex, keyState, keyRepeat);
                        break;
                    case 29:
                        host.drawQuestPage(images, questList, camera, rewardValues, cursors[currentSlot], phase, cellFlags[currentSlot], player, texts[1][0], keyState, keyRepeat);
                        break;
                    case 30:
                        host.drawBonusPage(images, camera, cursors[currentSlot], cellFlags[currentSlot], bonusList, gameVars[66], gameVars[67], bonusIndex, keyState, keyRepeat);
                        break;
                    default:
                        break;
                }
                break;
            case 21:
                host.drawInfoScreen(images, keyState, keyRepeat);
                break;
            case 22:
                host.drawLoading(images, 0x0f0f0f, 0xff0000, counters2[2], counters2[3]);
                // World position is the local position plus the room's grid cell times the screen
                // size (240 x 320). stageRooms holds 3 ints per room, with grid x at +1 and grid y
                // at +2. Example: room 1 with grid x 2 adds 480 to posX.
                host.drawMap(images, 1, camera, mapImages, stageRooms[stage], stageLayers[stage], stageTiles[stage], mapOffset, player.posX + stageRooms[stage][room * 3 + 1] * 240, player.posY + stageRooms[stage][room * 3 + 2] * 320, gameVars[17], gameVars[18], stageMarks[stage], (byte[][][]) null, keyState, keyRepeat);
                break;
            default:
                break;
            case 25:
                loadBackgrounds();
                break;
            case 26:
                host.fillRect(0, 0, 240, 320, 0xffffff);
                break;
            case 7:
                // The scene is painted first, so the flags[0] overlay below draws on top of it.
                paint();
                switch (flags[0]) {
                    case 2:
                        host.drawNotice(images, noticeText, cellFlags[currentSlot][cursors[currentSlot]], keyState, keyRepeat);
                        break;
                    case 13:
                        // Same world-position math as the state-22 map, but with mode 0 instead of
                        // 1.
                        host.drawMap(images, 0, camera, mapImages, stageRooms[stage], stageLayers[stage], stageTiles[stage], mapOffset, player.posX + stageRooms[stage][room * 3 + 1] * 240, player.posY + stageRooms[stage][room * 3 + 2] * 320, gameVars[17], gameVars[18], stageMarks[stage], (byte[][][]) null, keyState, keyRepeat);
                        break;
                    case 14:
                        host.drawPanel(images, camera, phase, titleIndex, keyState, keyRepeat);
                        break;
                    case 19:
                        host.drawHelp(images, keyState, keyRepeat);
                        break;
                    case 22:
                        host.drawCounter(images, camera, gameVars[7], elapsed, gameVars[63], keyState, keyRepeat);
                        break;
                    case 23:
                        host.drawPlayerInfo(images, camera, player, keyState, keyRepeat);
                        break;
                    case 24:
                        host.drawPlayerStats(images, camera, gameVars[23], player, texts[1][0], keyState, keyRepeat);
                        break;
                    case 25:
                        // The event id is the second entry of the current stage event. Its table
                        // entry, minus 31, becomes the second panel value.
                        host.drawPanel(images, camera, stageEvents[stage][gameVars[22]][1], eventTable[stageEvents[stage][gameVars[22]][1]][0][0] - 31, keyState, keyRepeat);
                    default:
                        break;
                }
                break;
        }

        // Every state draws the HUD except when the help overlay (flags[0] == 19) is up.
        if (flags[0] != 19) {
            host.drawHud(bowSprite, camera, gameVars[77], gameVars[78], gameVars[79], gameVars[47], gameVars[68], hudValues[0], hudFlags, texts, images, keyState, keyRepeat);
        }
    }

    /**
     * Loads the two slide images "/s60/01.png" and "/s60/02.png" into slots 1 and 2, then draws
     * the slides.
     */
    public void loadBackgrounds() {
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
    private Actor createActor(int id, int bx, int by, int anim, int frame, int rows) {
        Actor actor = new Actor();
        actor.matrix = new int[rows][12];
        actor.frameSet = id;
        actor.posX = bx;
        actor.posY = by;
        actor.visible = true;
        actor.state = actor.frameSet;
        actor.baseType = actor.frameSet;
        setAnimation((Unit) actor, anim, frame);
        return actor;
    }

    /**
     * Builds and places one actor. Type 0 is the player, 1 to 10 are regular creatures and 11 to
     * 19 are bosses. A type outside 0 to 19 builds no actor, so null is returned. Any exception
     * during setup is caught and printed, and whatever actor exists is still returned.
     */
    private Actor spawnActor(int type, byte id, int bx, int by, int wx, int wy, int ww, int wh, int index) {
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
                    ActorConfig.setMode(hero, (byte) 0);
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
                    if (Actor.animations[hero.state].length > 0) {
                        hero.frameData = new int[10][][];
                        for (i = 0; (i < hero.frameData.length); i++) {
                            hero.frameData[i] = new int[Actor.animations[hero.state][weaponTable[i][7]][6]][15];
                        }
                    }
                    hero.frameCounters = new byte[10];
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
                    Creature.setPhase(creature, (byte) 0);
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
                if (Actor.animations[actor.state].length > 0) {
                    // One frame buffer per animation of the sprite, each sized by that animation's
                    // frame count at index 6.
                    actor.frameData = new int[Actor.animations[actor.state].length][][];
                    for (i = 0; (i < actor.frameData.length); i++) {
                        actor.frameData[i] = new int[Actor.animations[actor.state][i][6]][15];
                    }

                }
                // Allocated even when the sprite has no animations. It is then a zero-length array
                // rather than null.
                actor.frameCounters = new byte[Actor.animations[actor.state].length];
                actor.animIndex = 0;

                // index is used as the level, and all four stats scale from it through
                // interpolate().
                actor.level[0] = index;
                actor.health[1] = interpolate(statTable[statRows[actor.frameSet]][0], statTable[statRows[actor.frameSet]][1], statTable[statRows[actor.frameSet]][2], actor.level[0]);
                // Index 1 holds the maximum and index 0 the current value, so a new actor starts
                // at full health.
                actor.health[0] = actor.health[1];
                actor.attack[0] = interpolate(statTable[statRows[actor.frameSet]][3], statTable[statRows[actor.frameSet]][4], statTable[statRows[actor.frameSet]][5], actor.level[0]);
                actor.attack[1] = actor.attack[0];
                actor.defense[1] = interpolate(statTable[statRows[actor.frameSet]][6], statTable[statRows[actor.frameSet]][7], statTable[statRows[actor.frameSet]][8], actor.level[0]);
                actor.reward[1] = interpolate(statTable[statRows[actor.frameSet]][9], statTable[statRows[actor.frameSet]][10], statTable[statRows[actor.frameSet]][11], actor.level[0]);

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
    private int interpolate(int base, int perLevel, int divisor, int level) {
        // Integer math, so the square term is truncated. For example, base 100, perLevel 5,
        // divisor 4 and level 3 give 100 + 15 + 9/4 = 117. A divisor of 0 throws
        // ArithmeticException.
        return base + (level * perLevel) + ((level * level) / divisor);
    }
}
