/*
 * Checks GameUtils's byte helpers on bytes built with DataOutputStream: a count-prefixed table of
 * length-prefixed big-endian short rows, and the record int conversions.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

public class GameUtilsTest {

    @Test
    public void readsShortRowsBigEndian() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Row count 2, then row 0 of length 3 holding 0, -20 and 300, then row 1 of length 0.
        out.writeShort(2);
        out.writeShort(3);
        out.writeShort(0);
        out.writeShort(-20);
        out.writeShort(300);
        out.writeShort(0);
        short[][] table = GameUtils.readShortTable(bytes.toByteArray());
        assertEquals(2, table.length);
        assertArrayEquals(new short[]{0, -20, 300}, table[0]);
        assertEquals(0, table[1].length);
        // Input that ends inside a row gives no table.
        byte[] cut = new byte[5];
        // Five bytes hold the count, row 0's length and half of its first value.
        System.arraycopy(bytes.toByteArray(), 0, cut, 0, 5);
        assertNull(GameUtils.readShortTable(cut));
    }

    @Test
    public void recordIntsReadBackSignExtended() {
        // 0xFFFE read as signed is -2, and 00 00 01 00 is 0x100, 256.
        assertEquals(-2L, GameUtils.bytesToLong(new byte[]{(byte) 0xFF, (byte) 0xFE}));
        assertEquals(256L, GameUtils.bytesToLong(new byte[]{0, 0, 1, 0}));
        assertEquals(-123456, (int) GameUtils.bytesToLong(GameUtils.intToBytes(-123456, 4)));
        // Two bytes keep only the low 0x1234; the 0x7F byte is dropped.
        assertArrayEquals(new byte[]{0x12, 0x34}, GameUtils.intToBytes(0x7F1234, 2));
    }
}
