import game.GameUtils;
import game.TileMover;

import java.io.IOException;
import java.io.InputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * State of the game screen that BattleScreen shares with its host: screen variables, game progress
 * tables, loaded role and map tables, and the resource readers.
 */
public abstract class BaseScreen extends TileMover {

    // area, room and map of the current play
    public int stage;
    public int room;
    public int nextRoom;
    public int nextArea;
    public int loadedArea;
    public int mapId;
    public int tileSetIndex;
    public int scrollMode;
    /**
     * Milliseconds the loop sleeps after each tick. drawTimePanel turns ticks into seconds with
     * the same 80, so changing this skews the times shown.
     */
    public int frameDelay = 80;
    public boolean paused;
    public boolean cutscene;
    public int gameMode;
    public int stageIndex;
    public int stageRemaining;
    public int requestState;
    public boolean requestActive;
    public int scriptRegister;
    public SmsPayment smsPayment = new SmsPayment();

    // screen variables and game progress; the saved tables are sized so that saveGame's blocks
    // start where saveState patches them: slotData 14, slotValues 314, slotStats 334, ownedItems
    // 384, player 474, clearedFlags 1034 (mapGrid + the rooms of stageRooms = 475), unlocks 1062,
    // itemTable 1072 (at most 9 saved entries) of 1081
    public short[] gameVars = new short[100];
    public int[] titleValues = new int[30];
    public int[] activeEvent = new int[1];
    public byte[][] eventDefinitions = events(new int[][]{
            // id, uses left, type (0/2 popup, 1 text pages, 3 paged text, 4 yes/no prompt, 7 info
            // panel, 8 level-up stats), text id, queue priority (lower runs first). 10: play starts
            // after the new-game story; 53 (first arrival in an area) stays a timed popup (type 0);
            // 56, 133: gate texts 1, 2; 58, 136: gate prompt text 3; 54, 55: shop keeper texts 4, 5
            {10, -1, 2, 0, 30}, {54, -1, 1, 4, 10}, {55, -1, 1, 5, 10}, {56, -1, 1, 1, 0}, {58, -1, 4, 3, 0},
            {121, -1, 7, 0, 40}, {130, -1, 8, 0, 20}, {133, -1, 1, 2, 0}, {136, -1, 4, 3, 0}});
    public int[] eventQueue = new int[0];
    // stage 1, event 0: boss type 11, waits 30 - 5 per phase, must be killed, faces right after
    public byte[][][] stageEvents = {{}, {{0, 11, 30, 5, 0, 1, 0, 0, 1}}, {new byte[9]}, {new byte[9]}, {new byte[9]},
            {new byte[9]}, {new byte[9]}, {}, {}, {}};
    // drops: monsters 1 and 2 give 10 money (40%) or item 3 (30%); the boss weapon 31 (type 0),
    // items 4, 3 or 10 money
    public byte[][][] dropTables = {new byte[3][5],
            {{1, 3, 0, 0, 0}, new byte[5], {40, 30, 0, 0, 0}},
            {{1, 3, 0, 0, 0}, new byte[5], {40, 30, 0, 0, 0}},
            new byte[3][5], new byte[3][5], new byte[3][5], new byte[3][5], new byte[3][5], new byte[3][5], new byte[3][5], new byte[3][5],
            {{31, 4, 3, 1, 0}, new byte[5], {30, 0, 20, 20, 0}},
            new byte[3][5], new byte[3][5], new byte[3][5], new byte[3][5], new byte[3][5], new byte[3][5], new byte[3][5], new byte[3][5]};
    public byte[][][][] itemTable = new byte[10][0][][];
    public byte[][][][] actorTable = new byte[10][0][][];
    public byte[][] stageMarks = new byte[10][0];
    public byte[] areaProgress = new byte[10];
    public byte[][] clearedFlags = new byte[14][2];
    public int[] nearbyPortal = new int[1];
    public short[][] upgrades = new short[27][1];
    public byte[] upgradeChoice = new byte[9];
    public byte[] unlocks = new byte[10];
    public byte[] unlockedLevels2 = new byte[0];
    public int[] cursorPos = new int[2];
    public int[] jumpFlag = new int[1];
    public byte[][] slotData = new byte[20][15];
    public int[] slotValues = new int[20];
    public int[] slotStats = new int[20];
    public byte[] ownedItems = {0};
    public byte[] inventory = {3};
    public byte[] learned = {3};
    public byte[] itemIds = new byte[0];
    public int[] itemCounts = new int[41];
    public int[] purchaseCounts = new int[16];
    public int[] bonuses = new int[9];
    public int[] bestTimes = new int[20];
    public int[] killCount = new int[2];
    /** Paid stages: [0] repeatable, [1] step per purchase, [2] target, [3] progress. */
    public int[][] stageData = {{0, 1, 1, 0}, {1, 1, 1, 0}, {1, 1, 1, 0}, {1, 1, 1, 0}, {1, 1, 1, 0},
            {0, 1, 1, 0}, {0, 1, 2, 0}, {1, 1, 1, 0}, {1, 1, 1, 0}, {1, 1, 1, 0}, {1, 1, 1, 0}};
    /** [0] units recharged, [1] ticks toward the next (45000), [2] the most units recharged. */
    public int[] rechargeTimer = {0, 0, 6};
    public int[] shieldTimers = new int[1];
    public int[] regenTimer = new int[2];
    public int[] staminaDelay = new int[1];
    public byte[][] scratch = new byte[1][1];
    public byte[][] scratch2 = new byte[1][1];
    public byte[][] mapGrid = new byte[1][462];

    // tables loaded at run time; the role entries start zero-length, so a role loads once
    public short[][][][] roleFrames = new short[41][0][][];
    public short[][][] roleModules = new short[41][0][];
    public short[][][][] actionData = new short[41][0][][];
    public short[][][] mapModules = new short[4][][];
    public byte[][][][] roomNpcData;
    public byte[][][][] monsterData;
    public byte[][][][] arrowData;
    public String[][] stringTable;

    // arguments that only the host's pages read (nothing in the game writes them)
    public int titleIndex;
    public Object mapImages;
    public Object[] stageTiles = new Object[10];

    /** The event table: every row zero but the given ones, each {id, uses left, type, text id, priority}. */
    static byte[][] events(int[][] rows) {
        // Rows are indexed by event id, so every id must be below 140, and ids not listed stay all
        // zero. A repeated id keeps its later row.
        byte[][] t = new byte[140][4];
        for (int i = 0; i < rows.length; i++) {
            for (int j = 0; j < 4; j++) {
                // Values are cast to byte, so -1 stays -1 and anything above 127 would wrap.
                t[rows[i][0]][j] = (byte) rows[i][j + 1];
            }
        }
        return t;
    }

    /** Input of one tick; BattleScreen overrides it. */
    public abstract void update();

    /** s[1] keeps the screen to return to, s[0] becomes v. */
    public void setState(int[] s, int v) {
        // The old value is saved before it is overwritten. Swapped, s[1] would just equal v.
        s[1] = s[0];
        s[0] = v;
    }

    /** f[1] keeps the overlay to return to, f[0] becomes v. */
    public void setFlags(byte[] f, int v) {
        // Same order rule as setState; v is cut to its low byte.
        f[1] = f[0];
        f[0] = (byte) v;
    }

    /** Index of the first a[i] == v, or -1. */
    public int indexIn(byte v, byte[] a) {
        // The first match wins, and an empty array gives -1.
        for (int i = 0; i < a.length; i++) {
            if (a[i] == v) {
                return i;
            }
        }
        return -1;
    }

    public int indexIn(int v, int[] a) {
        for (int i = 0; i < a.length; i++) {
            if (a[i] == v) {
                return i;
            }
        }
        return -1;
    }

    /** Frees what dropped creature images and tables held. */
    public void collectGarbage() {
        System.gc();
    }

    public Image loadImage(String path) {
        return GameUtils.loadImage(path);
    }

    public InputStream openResource(String path) {
        return getClass().getResourceAsStream(path);
    }

    /** The whole resource, or null when it is missing. */
    public byte[] loadBytes(String path) {
        InputStream in = openResource(path);
        // A missing resource gives null, while an empty one gives a zero-length array, so callers
        // can tell the two apart.
        if (in == null) {
            return null;
        }
        try {
            byte[] data = new byte[0];
            byte[] buf = new byte[1024];
            int n;
            // Each chunk grows data by exactly n bytes, so the result has no spare length. The
            // loop ends at -1, the end of the stream.
            while ((n = in.read(buf)) > 0) {
                byte[] grown = new byte[data.length + n];
                System.arraycopy(data, 0, grown, 0, data.length);
                System.arraycopy(buf, 0, grown, data.length, n);
                data = grown;
            }
            in.close();
            return data;
        } catch (IOException e) {
            // An IOException part-way through gives null, not the bytes read so far.
            return null;
        }
    }

    /** Big-endian signed number of b.length bytes. */
    public long readValue(byte[] b) {
        return GameUtils.bytesToLong(b);
    }

    /** Table of rows: u16 count, then per row u16 length and that many s16 values. */
    public short[][] readRecordList(InputStream in) throws IOException {
        return GameUtils.readShortTable(new DataInputStream(in));
    }

    /** u16 count, then that many tables as readRecordList reads them. */
    public short[][][] readFrameList(InputStream in) throws IOException {
        DataInputStream d = new DataInputStream(in);
        // The count is unsigned, 0 to 65535; 0 gives an empty list.
        short[][][] list = new short[d.readUnsignedShort()][][];
        for (int i = 0; i < list.length; i++) {
            list[i] = GameUtils.readShortTable(d);
        }
        return list;
    }

    public int abs(int v) {
        return Math.abs(v);
    }

    /** Floor of the square root of v. */
    public int isqrt(long v) {
        // Math.sqrt works in double, which cannot hold every long exactly, so the root may come
        // out one off; the two loops settle it. Example: v = 10 gives 3, as 9 <= 10 < 16.
        long r = (long) Math.sqrt(v);
        while (r * r > v) {
            r--;
        }
        while ((r + 1) * (r + 1) <= v) {
            r++;
        }
        return (int) r;
    }

    /** 10 to the power n - 1. */
    public int placeValue(int n) {
        // placeValue(1) is 1 and placeValue(3) is 100; n of 0 or less also gives 1. n up to 10
        // stays within int.
        int p = 1;
        for (int i = 1; i < n; i++) {
            p *= 10;
        }
        return p;
    }

    /** Number of decimal digits of v, 1 for 0. */
    public int digitCount(int v) {
        int digits = 1;
        // Testing both signs counts a negative value's digits without ever negating it, so
        // Integer.MIN_VALUE also works (10 digits). Example: -250 gives 3.
        while (v >= 10 || v <= -10) {
            v /= 10;
            digits++;
        }
        return digits;
    }
}
