/*
 * Compresses a mixed sample with the XZ library's LZMA encoder, using literal and position
 * settings other than the defaults, and checks that Game.cmpr_decompress returns exactly the
 * input.
 */
import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.util.Random;

import org.junit.Test;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

public class LzmaTest {
    // Literals, short and long matches, repeats and a 100 KB distance, in one stream.
    private static byte[] sample() {
        byte[] data = new byte[300000];
        new Random(7).nextBytes(data);
        byte[] text = "the city at night, the city at dawn; ".getBytes();
        for (int i = 0; i < 60000; i++) {
            data[i] = text[i % text.length];
        }
        // Copying 50000 random bytes from 100000 to 200000 makes the encoder emit matches at a
        // 100000-byte distance, since random data has no nearer repeats.
        System.arraycopy(data, 100000, data, 200000, 50000);
        return data;
    }

    private static byte[] compress(byte[] data, LZMA2Options options) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Giving the length writes the uncompressed size into the stream header after the
        // properties byte.
        LZMAOutputStream lzma = new LZMAOutputStream(out, options, data.length);
        lzma.write(data);
        lzma.close();
        return out.toByteArray();
    }

    @Test
    public void readsLcLpPbFromThePropertiesByte() throws Exception {
        LZMA2Options options = new LZMA2Options();
        options.setLcLp(1, 2);
        options.setPb(0);
        byte[] data = sample();
        assertArrayEquals(data, Game.cmpr_decompress(compress(data, options)));
    }
}
