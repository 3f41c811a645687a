import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

/**
 * Writes a resource pack as GLoftMMN reads it: a 4-byte big-endian length, then an .lzma stream
 * (13-byte header) of the pack. The pack is a little-endian entry count, one little-endian end
 * offset per entry, then the entries, each a type byte and its payload.
 */
final class PackWriter {
    private final ByteArrayOutputStream entries = new ByteArrayOutputStream();
    private final ByteArrayOutputStream ends = new ByteArrayOutputStream();
    private int count;

    /**
     * End offsets count from the start of the entry data and include the type byte. A first entry
     * with a 10-byte payload ends at 11, and each entry starts where the previous one ended.
     */
    PackWriter add(int type, byte[] payload) {
        entries.write(type);
        entries.write(payload, 0, payload.length);
        le32(ends, entries.size());
        count++;
        return this;
    }

    // The pack as the game holds it once unpacked.
    byte[] raw() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        le32(out, count);
        out.write(ends.toByteArray(), 0, ends.size());
        out.write(entries.toByteArray(), 0, entries.size());
        return out.toByteArray();
    }

    // The pack as the file in the jar.
    byte[] file() throws IOException {
        byte[] lzma = lzma(raw());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The outer length is big-endian, unlike everything inside it.
        for (int shift = 24; shift >= 0; shift -= 8) {
            out.write(lzma.length >>> shift);
        }
        out.write(lzma, 0, lzma.length);
        return out.toByteArray();
    }

    static byte[] lzma(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Passing the uncompressed size records it in the .lzma header. close() finishes the
        // stream before its bytes are taken.
        LZMAOutputStream lzma = new LZMAOutputStream(out, new LZMA2Options(), data.length);
        lzma.write(data);
        lzma.close();
        return out.toByteArray();
    }

    // A string block: count, the end offset of each string, then the ISO-8859-1 bytes.
    static byte[] strings(String[] texts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        le32(out, texts.length);
        for (String text : texts) {
            byte[] b = text.getBytes("ISO-8859-1");
            bytes.write(b, 0, b.length);
            // End offsets count from the start of the text bytes: "T0" and "T1" give 2 and 4.
            // Characters outside ISO-8859-1 become '?'.
            le32(out, bytes.size());
        }
        out.write(bytes.toByteArray(), 0, bytes.size());
        return out.toByteArray();
    }

    // A byte array as readByteArray reads it: a pad byte, the count, the bytes.
    static byte[] bytes(byte[] values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        le32(out, values.length);
        out.write(values, 0, values.length);
        return out.toByteArray();
    }

    // A short array as sys_arr_short reads it: a pad byte, the count, little-endian shorts.
    static byte[] shorts(short[] values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        le32(out, values.length);
        for (short v : values) {
            le16(out, v);
        }
        return out.toByteArray();
    }

    // A byte table as readByteTable reads it: a pad byte, the row count, then each row's length
    // and bytes; a null row is written with length 0.
    static byte[] table(byte[][] rows) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        le32(out, rows.length);
        for (byte[] row : rows) {
            le32(out, row == null ? 0 : row.length);
            if (row != null) {
                out.write(row, 0, row.length);
            }
        }
        return out.toByteArray();
    }

    static void le16(ByteArrayOutputStream out, int v) {
        // write keeps only the low 8 bits, so -1 gives FF FF and any bits above 16 are dropped.
        out.write(v);
        out.write(v >> 8);
    }

    static void le32(ByteArrayOutputStream out, int v) {
        for (int shift = 0; shift < 32; shift += 8) {
            // The unsigned shift keeps a negative value's two's-complement bytes.
            out.write(v >>> shift);
        }
    }
}
