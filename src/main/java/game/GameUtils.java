package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * 通用工具：资源读取、数值与字节转换
 */
public class GameUtils {

    protected static Random random = new Random();

    /**
     * Returns null when the image is missing or cannot be decoded.
     */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Decodes the image that starts at offset and runs to the end of data.
     */
    public static Image createImage(byte[] data, int offset) {
        // offset must be within data. An image that cannot be decoded throws here rather than
        // returning null as loadImage does.
        return Image.createImage(data, offset, data.length - offset);
    }

    /**
     * Reads a four-level byte table: u16 count, then per entry the next level down, and at the
     * bottom u16 count and that many signed bytes. All counts are big-endian. Returns null when
     * the resource is missing or ends early.
     */
    public static byte[][][][] loadData(String path) {
        DataInputStream in = openData(path);
        if (in == null) return null;
        try {
            // A count of 0 gives an empty array, not null. Counts run from 0 to 65535.
            byte[][][][] table = new byte[in.readUnsignedShort()][][][];
            for (int i = 0; i < table.length; i++) {
                table[i] = new byte[in.readUnsignedShort()][][];
                for (int j = 0; j < table[i].length; j++) {
                    table[i][j] = new byte[in.readUnsignedShort()][];
                    for (int k = 0; k < table[i][j].length; k++) {
                        table[i][j][k] = new byte[in.readUnsignedShort()];
                        // If the data ends early, readFully throws EOFException. The partial table
                        // is dropped and null is returned.
                        in.readFully(table[i][j][k]);
                    }
                }
            }
            return table;
        } catch (IOException e) {
            return null;
        } finally {
            // The stream is closed whether the read finished or failed.
            closeQuietly(in);
        }
    }

    /**
     * Reads a table of short rows: u16 row count, then per row u16 length and that many signed
     * 16-bit values, big-endian. Returns null for null or short input.
     */
    public static short[][] readShortTable(byte[] bytes) {
        if (bytes == null) return null;
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        try {
            return readShortTable(in);
        } catch (IOException e) {
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    /** The same table read from a stream. */
    public static short[][] readShortTable(DataInputStream in) throws IOException {
        // Short data throws EOFException to the caller.
        short[][] table = new short[in.readUnsignedShort()][];
        for (int i = 0; i < table.length; i++) {
            table[i] = new short[in.readUnsignedShort()];
            for (int j = 0; j < table[i].length; j++) {
                // Values are signed, so the bytes FF FF read as -1.
                table[i][j] = in.readShort();
            }
        }
        return table;
    }

    /**
     * Reads [entry][line] strings: u16 entry count, then per entry u16 line count and that many
     * modified-UTF-8 strings. Returns null when the resource is missing or ends early.
     */
    public static String[][] loadStringTable(String path) {
        DataInputStream in = openData(path);
        if (in == null) return null;
        try {
            String[][] table = new String[in.readUnsignedShort()][];
            for (int i = 0; i < table.length; i++) {
                table[i] = new String[in.readUnsignedShort()];
                for (int j = 0; j < table[i].length; j++) {
                    // Each string is a u16 byte length followed by that many modified-UTF-8 bytes.
                    table[i][j] = in.readUTF();
                }
            }
            return table;
        } catch (IOException e) {
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * Width in pixels of the widest letter, the unit in which text lines are wrapped.
     */
    public static int charWidth(Font f) {
        return f.charWidth('W');
    }

    /**
     * Returns 0 to n - 1.
     */
    public static int randomInt(int n) {
        // n must be at least 1. nextInt throws for 0 or a negative n.
        return random.nextInt(n);
    }

    /**
     * Integer square root, rounded down; 0 for values below 1. For example sqrt(26) is 5.
     */
    public static int sqrt(int v) {
        // This guard also keeps v / r below from dividing by zero.
        if (v < 1) return 0;
        int r = v;
        // For r = v, (r + 1) / 2 is the same Newton step as (r + v / r) / 2, since v / v is 1. For
        // 26 the steps are 13, 7, 5, 5, and the loop stops at 5.
        int next = (r + 1) / 2;
        // The estimates only fall until the floor of the root is reached. The first one that does
        // not fall ends the loop.
        while (next < r) {
            r = next;
            next = (r + v / r) / 2;
        }
        return r;
    }

    /**
     * base raised to a non-negative exp: pow(2, 16) is 65536.
     */
    public static int pow(int base, int exp) {
        // An exp of 0 or below skips the loop and gives 1.
        int result = 1;
        for (int i = 0; i < exp; i++) {
            result *= base;
        }
        return result;
    }

    /**
     * Big-endian value of all bytes of b, sign-extended from the first: {0xFF, 0xFE} gives -2.
     */
    public static long bytesToLong(byte[] b) {
        long v = 0;
        for (int i = 0; i < b.length; i++) {
            // The first byte is sign-extended and the rest are masked to 0 to 255. So {0x01, 0x80}
            // gives 384, and an empty array gives 0.
            v = i == 0 ? b[0] : (v << 8) | (b[i] & 0xFF);
        }
        return v;
    }

    /**
     * The low n bytes of v, big-endian; bytesToLong reads them back.
     */
    public static byte[] intToBytes(int v, int n) {
        byte[] b = new byte[n];
        // The shift is arithmetic, so a negative v fills the high bytes with FF: intToBytes(-2, 2)
        // is {0xFF, 0xFE}. An n above 4 adds sign bytes in front.
        long value = v;
        for (int i = n - 1; i >= 0; i--) {
            b[i] = (byte) value;
            value >>= 8;
        }
        return b;
    }

    protected static DataInputStream openData(String path) {
        InputStream in = GameUtils.class.getResourceAsStream(path);
        // Missing resources give null, which every loader turns into a null result.
        return in == null ? null : new DataInputStream(in);
    }

    protected static void closeQuietly(InputStream in) {
        try {
            // in must not be null. Every caller passes a stream that was already checked or just
            // created.
            in.close();
        } catch (IOException e) {
            // Nothing is left to read from it.
        }
    }
}
