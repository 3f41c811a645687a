/*
 * Writes small packs with PackWriter into the test classes folder and reads them back through
 * GLoftMMN: the entry count, out-of-order reads, byte, short and table entries, and strings whose
 * text depends on the first unit's stat 0 and on Game.state.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidletRunner.class)
public class PackReaderTest {
    // Writes the pack where the game's resource lookup finds it.
    static void install(String name, PackWriter pack) throws Exception {
        File dir = new File("target/test-classes");
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(dir, name));
        out.write(pack.file());
        out.close();
    }

    @After
    public void close() {
        GLoftMMN.closePack();
        Game.state = 0;
    }

    @Test
    public void readsEachEntryKindInAnyOrder() throws Exception {
        install("t1", new PackWriter()
                .add(2, new byte[] {9, 8, 7})
                .add(0, PackWriter.bytes(new byte[] {1, -2, 3}))
                .add(0, PackWriter.shorts(new short[] {-300, 4000}))
                .add(0, PackWriter.table(new byte[][] {{5, 6}, null, {7}})));
        GLoftMMN.openPack("/t1");
        assertEquals(4, GLoftMMN.count);
        byte[][] table = GLoftMMN.readByteTable(3);
        assertArrayEquals(new byte[] {5, 6}, table[0]);
        assertNull(table[1]);
        assertArrayEquals(new byte[] {7}, table[2]);
        // An earlier entry after a later one reloads the file from the start.
        assertArrayEquals(new byte[] {9, 8, 7}, GLoftMMN.readData(0));
        // entryType is the kind passed to add for the entry just read, here 2.
        assertEquals(2, GLoftMMN.entryType);
        assertArrayEquals(new byte[] {1, -2, 3}, GLoftMMN.readByteArray(1));
        assertArrayEquals(new short[] {-300, 4000}, GLoftMMN.sys_arr_short(2));
        // With four entries, index 4 is past the end, so no data comes back.
        assertNull(GLoftMMN.readData(4));
    }

    @Test
    public void stringsFollowTheGenderMarkerAndTheCreditsLineBreaks() throws Exception {
        install("t2", new PackWriter()
                .add(0, new byte[] {0})
                .add(0, PackWriter.strings(new String[] {"Hello", "@his", "her", "", "a|b"})));
        GLoftMMN.loadTextPack("/t2", 1);
        assertEquals("Hello", GLoftMMN.getString(0));
        // The empty string entry reads back as null.
        assertNull(GLoftMMN.getString(3));
        Unit.statCount = 1;
        Game.units = new Unit[] {new Unit(9, 1, 0, true, false)};
        // With unit 0's stat 0 at 0, the "@" entry gives its own text after the marker; set to 1,
        // it gives the next entry, "her".
        assertEquals("his", GLoftMMN.getString(1));
        Game.units[0].stats[0] = 1;
        assertEquals("her", GLoftMMN.getString(1));
        assertEquals("a|b", GLoftMMN.getString(4));
        // In state 20 the '|' comes back as a line break; in state 0 just above it stays as it is.
        Game.state = 20;
        assertEquals("a\nb", GLoftMMN.getString(4));
    }
}
