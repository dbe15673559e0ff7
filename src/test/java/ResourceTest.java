/*
 * Builds container and string-table files in target/test-classes, loads them through
 * GameLoopCanvas and checks that raw and LZMA-packed entries, typed arrays and merged string
 * tables read back as written; the last test checks that the record store keeps only the latest
 * record.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

public class ResourceTest {
    static byte[] lzma(byte[] data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The known uncompressed size goes into the .lzma header.
        LZMAOutputStream lz = new LZMAOutputStream(out, new LZMA2Options(), data.length);
        lz.write(data);
        lz.close();
        return out.toByteArray();
    }

    static void le(ByteArrayOutputStream o, int v, int n) {
        for (int i = 0; i < n; i++) {
            // Writes v as n little-endian bytes; write(int) keeps only the low 8 bits of each
            // shift.
            o.write(v >> (8 * i));
        }
    }

    /** One-chunk container: each entry is a lead byte (0 raw, 127 LZMA) and its payload. */
    static void writePack(String name, byte[][] entries, boolean[] packed) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Three 16-bit fields (entry count, 1, 0), then one 32-bit offset per entry plus an end
        // offset; with four entries that is 6 + 20 = 26, the offset of entry 0.
        int header = 6 + 4 * (entries.length + 1);
        int[] off = new int[entries.length + 1];
        for (int i = 0; i < entries.length; i++) {
            off[i] = header + body.size();
            body.write(packed[i] ? 127 : 0);
            body.write(packed[i] ? lzma(entries[i]) : entries[i]);
        }
        // The closing offset marks where the last entry's bytes stop.
        off[entries.length] = header + body.size();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        le(o, entries.length, 2);
        le(o, 1, 2);
        le(o, 0, 2);
        for (int i = 0; i < off.length; i++) {
            le(o, off[i], 4);
        }
        body.writeTo(o);
        FileOutputStream f = new FileOutputStream(new File("target/test-classes", name));
        o.writeTo(f);
        f.close();
    }

    static byte[] strings(String[] s) throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream(), text = new ByteArrayOutputStream();
        // A 4-byte count, then the running end offset of each string's UTF-8 bytes, then all the
        // text; the empty string's end equals the one before it.
        le(o, s.length, 4);
        for (int i = 0; i < s.length; i++) {
            text.write(s[i].getBytes("UTF-8"));
            le(o, text.size(), 4);
        }
        text.writeTo(o);
        return o.toByteArray();
    }

    @Test
    public void containerEntriesReadBackRawAndCompressed() throws Exception {
        byte[] raw = "raw entry".getBytes();
        byte[] big = new byte[3000];
        for (int i = 0; i < big.length; i++) {
            big[i] = (byte) (i % 7);
        }
        byte[] ints = { 0x2A, 3, 0, 1, 0, 0, 0, 2, 0, 0, 0, -1, -1, -1, -1 };
        byte[] shorts = { 0x25, 2, 0x11, 2, (byte) 0xE8, 3, (byte) 0xFB, (byte) 0xFF, 0x01, 3, 1, -1, 127 };
        writePack("testpack", new byte[][] { raw, big, ints, shorts }, new boolean[] { false, true, false, true });
        GameLoopCanvas.closeStream();
        GameLoopCanvas.loadResource("/testpack");
        // Reads entry 1 before entry 0, checking that entries can be read out of order; big is
        // 3000 bytes of a repeating 0 to 6 pattern.
        assertArrayEquals(big, GameLoopCanvas.readBytes(1, true));
        assertArrayEquals(raw, GameLoopCanvas.readBytes(0, true));
        assertArrayEquals(new int[] { 1, 2, -1 }, (int[]) GameLoopCanvas.readObject(2));
        // As the asserts show, row 0 holds two little-endian 16-bit values (E8 03 is 1000, FB FF
        // is -5) and row 1 holds three single signed bytes.
        short[][] s = (short[][]) GameLoopCanvas.readObject(3);
        assertArrayEquals(new short[] { 1000, -5 }, s[0]);
        assertArrayEquals(new short[] { 1, -1, 127 }, s[1]);
    }

    @Test
    public void containerFromBytesReadsBackCompressedAndEarlierEntries() throws Exception {
        byte[] raw = "raw entry".getBytes();
        byte[] ints = { 0x2A, 2, 0, 7, 0, 0, 0, 9, 0, 0, 0 };
        writePack("testbytes", new byte[][] { raw, ints }, new boolean[] { false, true });
        // Here the container is loaded from a byte array, not a resource path, and the packed
        // entry 1 is read before the raw entry 0.
        GameLoopCanvas.loadFromBytes(Files.readAllBytes(new File("target/test-classes", "testbytes").toPath()));
        assertArrayEquals(new int[] { 7, 9 }, (int[]) GameLoopCanvas.readObject(1));
        assertArrayEquals(raw, GameLoopCanvas.readBytes(0, true));
    }

    @Test
    public void stringTablesMergeIntoOne() throws Exception {
        writePack("testtexts", new byte[][] { strings(new String[] { "zero", "", "two" }), strings(new String[] { "drei %t", "\u4e2d" }) },
                new boolean[] { false, true });
        GameLoopCanvas.mergeResources("/testtexts", 0, 1);
        assertEquals("zero", GameLoopCanvas.getString(0));
        // The empty string of table 0 reads back as null, and table 1's strings follow at indexes
        // 3 and 4.
        assertNull(GameLoopCanvas.getString(1));
        assertEquals("two", GameLoopCanvas.getString(2));
        assertEquals("drei %t", GameLoopCanvas.getString(3));
        assertEquals("\u4e2d", GameLoopCanvas.getString(4));
    }

    @Test
    public void recordStoreKeepsOneRecord() throws Exception {
        Emulator.start();
        GameLoopCanvas.deleteRecordStore("save");
        assertNull(GameLoopCanvas.readRecord("save"));
        assertEquals(0, GameLoopCanvas.writeRecord("save", new byte[] { 1, 2 }));
        assertEquals(0, GameLoopCanvas.writeRecord("save", new byte[] { 3, 4, 5 }));
        assertArrayEquals(new byte[] { 3, 4, 5 }, GameLoopCanvas.readRecord("save"));
        // The two writes leave the one record 3, 4, 5; delete returns 4 while the store exists and
        // 5 once it is gone.
        assertEquals(4, GameLoopCanvas.deleteRecordStore("save"));
        assertEquals(5, GameLoopCanvas.deleteRecordStore("save"));
    }
}
