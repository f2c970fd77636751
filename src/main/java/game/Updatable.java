package game;

import javax.microedition.lcdui.Font;

/**
 * 常量表：字体、朝向符号与游戏数据表
 *
 * The tables hold the plainest values that keep the game running (zeros, empty lists, scripts
 * that end at once, identity role maps); the real game content replaces them later. Sizes follow
 * the highest index the code reads.
 */
public interface Updatable {

    /**
     * [0] is the story and event text font.
     */
    Font[] fonts = {Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM)};
    /**
     * Sign of x by facing: 1 (right) gives +1, 2 (left) gives -1.
     */
    int[] FACING_SIGN = {0, 1, -1};

    /**
     * Per weapon type: [0] pose class; [1]/[2]/[3]/[6] poses for scripts 11/12/16/13; [5] number
     * of sparks; [7] row of Actor.shotPatterns; [8] effect action; [10] spark action; [11] skill
     * cost class.
     */
    byte[][] weaponTable = {
            {0, 40, 40, 40, 0, 0, 41, 0, 0, 0, 0, 0},
            new byte[12], new byte[12], new byte[12], new byte[12], new byte[12], new byte[12],
            new byte[12], new byte[12], new byte[12]
    };
    /**
     * Four stats (health, attack, defense, reward) as base, per level and divisor of level
     * squared; the divisors are 1 or more so no stat divides by zero. Row 1 monster type 1, row 2
     * type 2, row 3 the boss (its health and reward are replaced by bossHealth and the boss formula).
     */
    int[][] statTable = {
            {0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1},
            {60, 20, 1, 15, 2, 4, 10, 1, 4, 40, 10, 1},
            {100, 20, 1, 20, 3, 4, 12, 1, 4, 60, 10, 1},
            {0, 0, 1, 30, 5, 4, 15, 2, 4, 0, 0, 1}
    };
    /**
     * Creature type to statTable row.
     */
    byte[] statRows = {0, 1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Creature type to sprite id.
     */
    byte[] spriteIds = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19};
    /**
     * Fixed health of boss types 11 to 19.
     */
    int[] bossHealth = {400, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Per stage, three values per room: map id, grid x and grid y.
     */
    byte[][] stageRooms = {{0, 0, 0, 1, 2, 0}, {51, 0, 0, 51, 1, 0, 51, 2, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0},
            {0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}};
    /**
     * Per map id: [id * 2] width in screens of 240, [id * 2 + 1] height in screens of 260.
     */
    byte[] roomSizes = {
            2, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1};
    /**
     * Per stage and room, three values per exit: cell x, cell y and exit mask 1/2/4/8.
     */
    byte[][][] exitTriggers = {{{1, 0, 8}, {0, 0, 4}}, {{0, 0, 8}, {0, 0, 12}, {0, 0, 4}}, {{}}, {{}}, {{}}, {{}}, {{}}, {{}}, {{}}, {{}}};
    /**
     * [0][stage] lists the room ids that have an event; an empty list means no events. Stage 1
     * room 2 (the boss room, two rooms right of the area's first room) holds event 0.
     */
    byte[][][] roomEvents = {{{}, {2}, {}, {}, {}, {}, {}, {}, {}, {}}};
    /**
     * Portals per stage: blocks of entries, header [0][0] = room, entries tile x, tile y and
     * portal id.
     */
    byte[][][][] mapLinks = {{{{1}, {5, 1, 0}}}, {}, {}, {}, {}, {}, {}, {}, {}, {}};
    /**
     * Portal id to destination area.
     */
    byte[] portalAreas = {1};
    /**
     * Movement rows for Actor.applySpeeds: 0 jump, 1 fall, 2 landing, 3 knock-back; [0][0] is
     * also the fastest soft landing.
     */
    int[][] speedTables = {{18, -2, -18}, {0, -2, -18}, {0, 0, 0}, {8, -2, -18}};
    /**
     * cos and sin times 65536 per angle index; row 24 repeats row 0.
     */
    int[][] trigTable = new int[25][2];
    /**
     * Script opcode streams per script group (the actor's baseType) and script id; -2 ends a
     * script. Groups 1 and 2 (monsters): 0 faces the hero, walks 60 px toward him and attacks; 7
     * patrols 60 px ahead and turns; 8 hurt; 9 death, cut off (-54) at its pose's last frame, which
     * has no box, and 10 after it. Group 11 (the boss): 0 to 4 walk to 20 px in front of the hero
     * (-39), face him and attack, with the damage percent from scriptParamTable; 10 and 11 end.
     */
    short[][][] scriptData = {
            // the player: 0 stand, 1 turn, 2 walk, 3 stop, 4 knock-back, 8 jump, 9 fall, 10 hard
            // landing, 11-13 and 15-16 attacks (back to walk or stand; 11, 13 and 16 play the weapon's
            // attack pose first), 14 double jump, 17 crouch; 5 and 6 light hits (back to walk or stand)
            {{-13, 0, 0, 0, -2}, {-13, 0, 0, 1, -31, 2, 3, -2}, {-13, 6, 1, 0, -2}, {-13, 0, 0, 0, -2},
                    {-13, 0, 0, 0, -2}, {-31, 2, 3, -2}, {-31, 2, 3, -2}, {-2}, {-13, 6, -18, -31, 3, 3, 0, -31, 2, 2, -2},
                    {-13, 6, 10, 0, -2}, {-13, 0, -18, -31, 3, 3, 0, -31, 2, 2, -2}, {-24, -31, 2, 3, -2},
                    {-31, 2, 3, -2}, {-24, -31, 2, 3, -2}, {-13, 6, -18, -31, 3, 3, 0, -31, 2, 2, -2},
                    {-31, 2, 3, -2}, {-24, -31, 2, 3, -2}, {-13, 0, 7, 0, -2}},
            {{-3, -13, 3, -6, 1, -9, 4, 60, 1, 0, -36, -13, 0, 2, 1, -2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-13, 2, -6, 1, -44, 2, 60, 0, 1, 0, -36, -50, -13, 0, -2}, {-13, 0, 3, 1, -2}, {-54, 2, -13, 0, 4, 1, -2}, {4, 1, -2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}},
            {{-3, -13, 3, -6, 1, -9, 4, 60, 1, 0, -36, -13, 0, 2, 1, -2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-13, 2, -6, 1, -44, 2, 60, 0, 1, 0, -36, -50, -13, 0, -2}, {-13, 0, 3, 1, -2}, {-54, 2, -13, 0, 4, 1, -2}, {4, 1, -2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}},
            {{-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}},
            {{-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}},
            {{-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}},
            {{-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}},
            {{-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}},
            {{-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}},
            {{-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}},
            {{-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}},
            {{-3, -13, 3, -6, 1, -39, 4, 20, 0, 1, 0, -36, -3, -13, 0, -49, 0, 2, 1, -10, 10, -2}, {-3, -13, 3, -6, 1, -39, 4, 20, 0, 1, 0, -36, -3, -13, 0, -49, 0, 2, 1, -10, 10, -2}, {-3, -13, 3, -6, 1, -39, 4, 20, 0, 1, 0, -36, -3, -13, 0, -49, 0, 2, 1, -10, 10, -2}, {-3, -13, 3, -6, 1, -39, 4, 20, 0, 1, 0, -36, -3, -13, 0, -49, 0, 2, 1, -10, 10, -2}, {-3, -13, 3, -6, 1, -39, 4, 20, 0, 1, 0, -36, -3, -13, 0, -49, 0, 2, 1, -10, 10, -2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-13, 0, 4, 1, -2}, {-13, 0, 4, 1, -2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}},
            {{-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}},
            {{-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}},
            {{-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}},
            {{-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}},
            {{-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}},
            {{-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}},
            {{-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}},
            {{-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}}
    };
    /**
     * Boss script parameters per boss group (group - 11), script id and operand.
     */
    short[][][] scriptParamTable = {
            {{100}, {100}, {100}, {100}, {100}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}},
            new short[18][1], new short[18][1], new short[18][1], new short[18][1], new short[18][1],
            new short[18][1], new short[18][1], new short[18][1]
    };
    /**
     * Percent weights per script id for each creature type; all creatures pick script 0.
     */
    byte[][] moveScripts = {{100}, {100}, {100}, {100}, {100}, {100}, {100}, {100}, {100}, {100}, {100}, {100}, {100}, {100}, {100}, {100}, {100}, {100}, {100}, {100}};
    /**
     * Role to animation file number (role_R_*.mid).
     */
    int[] roleIds = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40};
    /**
     * Role to the role whose image file holds its pictures.
     */
    int[] roleBaseIndex = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40};
    /**
     * Item id to pose for pickups.
     */
    byte[] pickupPoses = new byte[41];
    /**
     * Base power per weapon type; the new game's weapon is type 0.
     */
    int[][] baseStats = {{50}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}};
    /**
     * Base upgrade price.
     */
    int[] upgradeBasePrices = new int[41];
    /**
     * Damage factor percent by weaponTable column 11.
     */
    int[] weaponPower = {100, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Per weapon type: [1] critical chance percent, [2] critical damage percent.
     */
    int[][] jobStats = {{0, 10, 150}, new int[3], new int[3], new int[3], new int[3], new int[3], new int[3],
            new int[3], new int[3], new int[3]};
    /**
     * Per gem id: [1] bonus percent, added to bonuses[id / 3]; the gems a new game equips (10, 16
     * and 25) give 10.
     */
    int[][] itemStats = {
            {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0},
            {0, 10}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 10}, {0, 0}, {0, 0}, {0, 0},
            {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 10}, {0, 0}, {0, 0}, {0, 0}, {0, 0},
            {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0},
            {0, 0}};
    /**
     * Attack scale percent per slot level 1 to 4.
     */
    int[] levelScale = {0, 25, 50, 75, 100};
    /**
     * Price per item id; weapon type t is at 31 + t.
     */
    int[] prices = {1, 10, 100, 50, 150, 300, 100, 500, 200, 1000, 1000, 500, 500, 2000, 20, 20, 20, 20, 20, 20,
            20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 1000, 1200, 1400, 1600, 1800, 2000, 2200, 2400, 2600, 2800};
    /**
     * Grade 0 to 2 per unit.
     */
    byte[][] grades = new byte[41][1];
    byte[][] results = new byte[1][1];
    /**
     * [2][0][k][0] story k (0 intro, 1 area 9, 2 ending); [2][id][page][0] event dialog;
     * [0][0][page][0] help pages; [0][1][k][0] loading tips; [0][2][0][0] about; [0][3][id][0] menu entry names; [1][0][id][0] item names.
     */
    String[][][][] texts = {
            {
                    {{"Walk with 4 and 6 or left and right. Jump with 2 or up, and drop through a thin floor with 8 or down."},
                            {"Attack with 5. Press 9 for the special attack when you have the mana for it."},
                            {"The left soft key pauses. 0 shows the map and the right soft key shows your items."}},
                    {{"Rest at an inn to save the game."}, {"Monsters drop money and items."},
                            {"Level up to raise your health and attack."}, {"Buy potions in the shop."},
                            {"A boss waits at the end of each area."}, {"Use the map to find the way."}},
                    {{"A side-scrolling action RPG for MIDP 2.0 phones. Version 1.0."}},
                    {{"New game"}, {"Continue"}, {"Help"}, {"About"}, {""}, {""}, {"Sound"}, {"Exit"}, {""}, {""},
                            {""}, {""}, {""}, {""}, {""}, {""}, {""}, {""}, {""}, {""}, {"Title"}, {"Items"},
                            {"Party"}, {"Use"}, {"Weapons"}, {"Armour"}, {"Resume"}, {"Buy"}, {"Sell"}, {"Save"},
                            {"Map"}, {"Pages"}, {""}, {"Shop"}}
            },
            {{{""}, {""}, {""}, {"Herb"}, {"Potion"}, {"Elixir"}, {"Ether"}, {"Tonic"}, {"Wing"}, {"Ruby"},
                    {"Sapphire"}, {"Emerald"}, {"Topaz"}, {"Diamond"}, {"Bone"}, {"Fang"}, {"Tusk"},
                    {"Feather"}, {"Scale"}, {"Hide"}, {"Horn"}, {"Shell"}, {"Silk"}, {"Iron Ore"}, {"Silver Ore"},
                    {"Gold Ore"}, {"Crystal"}, {"Amber"}, {"Pearl"}, {"Coral"}, {"Moon Stone"}, {"Sword"}, {"Axe"}, {"Spear"},
                    {"Bow"}, {"Staff"}, {"Hammer"}, {"Whip"}, {"Claw"}, {"Mace"}, {"Lance"}}},
            {{{"Long ago the kingdom fell into darkness. A young warrior sets out to bring back the light."},
                    {"The last area lies ahead. The master of the dark waits at its end."},
                    {"The darkness is gone, and the light comes back to the kingdom."}},
                    {{"A sealed gate. It opens for you."}}, {{"The gate is open."}},
                    {{"Step through the gate?"}},
                    {{"Welcome to my shop. Take a look at my wares."}, {"Come back any time."}},
                    {{"Back again? Have a look."}}}
    };
    /**
     * Title menu entries: 0 new game, 1 continue, 2 help, 3 about, 6 sound, 7 exit.
     */
    byte[] titleMenuEntries = {0, 1, 2, 3, 6, 7};
    /**
     * Pause menu entries.
     */
    byte[] pauseMenuEntries = {2, 6, 20, 26, 30, 31, 33};
    /**
     * Status screen tabs.
     */
    byte[] statusTabs = {21, 22, 23, 24, 25};
    /**
     * Shop tabs: 27 buy, 28 sell.
     */
    byte[] gearTabs = {27, 28};
    /**
     * Buy list: item categories.
     */
    byte[] gearList = {3, 4, 5, 6, 7, 9, 31};
    /**
     * Upgrade groups of the flags-29 chooser.
     */
    byte[] upgradeGroups = {0, 1, 2, 3, 4, 5, 6, 7, 8};
    /**
     * Weapons page: weapon items.
     */
    byte[] weaponList = {31, 32, 33, 34, 35, 36, 37, 38, 39};
    /**
     * Armour page: the stat items.
     */
    byte[] armourList = {9, 10, 11, 12, 13};
    byte[] pageListRows = {0};
    /**
     * Page-list row to stringTable index.
     */
    byte[] textIndex = {0};
    /**
     * Most weapon slots a player can own.
     */
    int maxItems = 20;
    /**
     * Saved capacities of the consumable list (ids 3 to 8) and of the list of items ever
     * obtained (ids 0 to 40); with maxItems and bestTimes they fill offsets 384 to 474.
     */
    int inventoryCapacity = 9;
    /**
     * 41 covers item ids 0 to 40, the same length as prices and pickupPoses.
     */
    int learnedCapacity = 41;
    /**
     * Lines per page of the page list.
     */
    int pageSize = 1;
    /**
     * A record store is found by its exact name, so renaming it leaves earlier saves unread under
     * the old name.
     */
    String saveStoreName = "save";
    /**
     * This store is separate from the save store. A fresh one starts with defaultProgressValue.
     */
    String stageStoreName = "stage";
    /**
     * gameMode of a fresh stage store: 1, the gate asks for the paid stage 0 first.
     */
    int defaultProgressValue = 1;
}
