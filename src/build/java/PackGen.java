import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * Writes the game's resource packs (/0, /1, /3 ...) with placeholder content: plain-colour art,
 * "T123"-style strings, silent sounds, and tables sized as the code indexes them.
 * Usage: PackGen [output folder, default src/main/resources].
 */
public final class PackGen {
    // The body part map: module i of a body sheet (a figure, top to bottom) is drawn from part
    // sheet PART_MAP[i] (0..5, 5 = hair), or from the body sheet itself for -1.
    static final byte[] PART_MAP = {5, 0, 1, 2, 3, 4, -1};
    /**
     * Every body and part module is 12x6. Seven stacked body modules make a figure 42 pixels tall,
     * and 12 * 6 = 72 pixels is well within block's size limit.
     */
    static final int PART_W = 12, PART_H = 6;
    // Styles per part sheet [gender][part]: part 2 has one per anchor entry.
    static final int[][] STYLES = {{1, 1, 47, 1, 12, 13}, {1, 1, 52, 1, 15, 5}};
    // Locations the story opens later (Unit: unlocked[n] = 1); all others start open, 29, 32 and 33
    // among them, which the clock opens by day (Unit.checkTimers).
    static final int[] LOCKED = {6, 7, 11, 18, 20, 21, 22, 23, 24, 26, 28, 30, 34, 35, 37};
    /**
     * statTable writes this as a single count byte, and the stat name ids run 180..225.
     */
    static final int STAT_COUNT = 46;

    public static void main(String[] args) throws IOException {
        File dir = new File(args.length > 0 ? args[0] : "src/main/resources");
        dir.mkdirs();
        write(dir, "0", new PackWriter().add(0, png(0x102040)).add(0, png(0x204060)));
        write(dir, "1", new PackWriter().add(0, mapSheet()).add(0, png(0x203020)));
        // The gift card needs text 883 to exist, so the T count must stay above 883.
        write(dir, "3", new PackWriter().add(0, strings("T", 931)).add(0, strings("M", 42))
                .add(0, strings("C", 20)));
        write(dir, "2", WorldPacks.ui());
        // Entries are addressed by their position in add order, so inserting one shifts every
        // later index. conditions(273, ...) gives the answers the condition ids 273 upward.
        write(dir, "4", new PackWriter().add(0, statTable()).add(0, WorldPacks.objectTypes()).add(0, WorldPacks.npcData())
                .add(0, WorldPacks.tables()).add(0, conditions(273, WorldPacks.answers())).add(0, WorldPacks.dialogues())
                .add(0, WorldPacks.reactions())
                .add(0, bodySheet()).add(0, PART_MAP).add(0, bodySheet()).add(0, PART_MAP));
        // Packs 5 and 6 hold one part sheet per part 0..5, for genders 0 and 1. Sheet p gets
        // STYLES[g][p] modules, one per style.
        for (int g = 0; g < 2; g++) {
            PackWriter parts = new PackWriter();
            for (int p = 0; p < 6; p++) {
                parts.add(0, partSheet(STYLES[g][p]));
            }
            write(dir, String.valueOf(5 + g), parts);
        }
        write(dir, "7", new PackWriter().add(0, palettes8(48)).add(0, palettes8(16)));
        // Four one-byte fillers put the shop sheet at entry 4, where Screens.shop says it is read.
        PackWriter ui = new PackWriter();
        for (int i = 0; i < 4; i++) {
            ui.add(0, new byte[1]);
        }
        write(dir, "10", ui.add(0, Screens.shop()));
        write(dir, "8", WorldPacks.maps());
        write(dir, "9", WorldPacks.sheets());
        // Pack 18 holds five WAVs (entries 0..4) and one MIDI; pack 19 holds 21 MIDIs.
        write(dir, "18", sounds(6, 5));
        write(dir, "19", sounds(21, 0));
        // The anchor rows have 47 and 52 entries, matching STYLES[g][2], since entry i wears
        // part-2 style i.
        write(dir, "20", new PackWriter().add(0, PackWriter.bytes(locations()))
                .add(0, PackWriter.table(new byte[][] {anchors(47), anchors(52)}))
                .add(0, PackWriter.table(new byte[][] {prices(44), prices(13)}))
                .add(0, PackWriter.table(new byte[][] {prices(49), prices(16)}))
                // shopData: a cursor, then the body animations the shop preview cycles through.
                .add(0, PackWriter.bytes(new byte[] {0, 0, 1}))
                .add(0, PackWriter.shorts(shopTable())));
    }

    static void write(File dir, String name, PackWriter pack) throws IOException {
        FileOutputStream out = new FileOutputStream(new File(dir, name));
        out.write(pack.file());
        out.close();
    }

    // A 240x320 PNG of one colour.
    static byte[] png(int rgb) throws IOException {
        // Split into bytes, 0x102040 gives red 0x10, green 0x20 and blue 0x40.
        byte[] c = {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb};
        // A new raster is all zeros, so every pixel takes index 0, the given colour; index 1
        // (black) is never drawn.
        BufferedImage image = new BufferedImage(240, 320, BufferedImage.TYPE_BYTE_BINARY,
                new IndexColorModel(1, 2, new byte[] {c[0], 0}, new byte[] {c[1], 0}, new byte[] {c[2], 0}));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // The city map: one 64x64 block in 4 palettes (night, day, dawn, dusk), frames and
    // animations 0..3 as Game's map layout draws them.
    static byte[] mapSheet() {
        SheetWriter s = new SheetWriter();
        // 64 * 64 = 4096 pixels, packed into 2048 bytes, within block's limits.
        int m = s.block(64, 64, 1);
        for (int i = 0; i < 4; i++) {
            // The four frames have the same placement, so frame() writes its part record only
            // once.
            s.anim(s.frame(m, 0, 0));
        }
        // Palette order is night, day, dawn, dusk. Each palette sets only colour 1, the index the
        // block uses.
        return s.palette(0x0C63).palette(0x3DEF).palette(0x5EB5).palette(0x4D4C).bytes();
    }

    // A string block of count placeholders: prefix and id, e.g. "T123".
    // In-game text 883 is the gift a character gives: its '%' makes Unit show it as a card.
    static byte[] strings(String prefix, int count) throws IOException {
        String[] texts = new String[count];
        for (int i = 0; i < count; i++) {
            // Only "T883" gets the '%' prefix, giving "%T883".
            texts[i] = (prefix.equals("T") && i == 883 ? "%" : "") + prefix + i;
        }
        return PackWriter.strings(texts);
    }

    // Stat records: name id 180+n, flags (bit 0 hides it from the phone list), min, max,
    // default, ranges. Stat 0 is the gender (the player starts as 1, whose body Game gives the
    // player's actor); stat 35 is money (default x5); stat 39 is the relationship, with range
    // ids 285..289 from 0 upward (Unit.drawRelationshipBar, onStatChanged).
    static byte[] statTable() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(STAT_COUNT);
        for (int n = 0; n < STAT_COUNT; n++) {
            PackWriter.le16(out, 180 + n);
            // Stats 0..12 and 43..45 are hidden.
            out.write(n <= 12 || n >= 43 ? 1 : 0);
            // Only stat 39 has a negative minimum; -100 is stored as the byte 0x9C.
            out.write(n == 39 ? -100 : 0);
            out.write(n == 0 ? 1 : 100);
            // Money's default of 10 becomes 50 with the x5, the amount prices() assumes.
            out.write(n == 35 ? 10 : n == 0 ? 1 : 0);
            out.write(n == 39 ? 5 : 0);
            // The ranges are 0..19, 20..39, 40..59, 60..79 and 80..100. The last gets +1 so that
            // the top value 100 falls inside a range.
            for (int r = 0; n == 39 && r < 5; r++) {
                PackWriter.le16(out, 285 + r);
                out.write(r * 20);
                out.write(r * 20 + 19 + (r == 4 ? 1 : 0));
            }
        }
        return out.toByteArray();
    }

    // count conditions pointing at one record that is always false (0 > 0), then the extra
    // records, each its own condition (count, count + 1, ...).
    static byte[] conditions(int count, byte[][] extra) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int total = count + extra.length;
        PackWriter.le16(out, total);
        // Offsets count from the block start: 2 bytes of count plus 2 per offset. For example, 273
        // + 3 extras = 276 conditions put the false record at 554. Offsets are 16-bit, so the
        // block must stay under 65536 bytes.
        int at = 2 + 2 * total;
        for (int i = 0; i < count; i++) {
            PackWriter.le16(out, at);
        }
        // The extras start after the 6-byte false record, so the record written below must stay 6
        // bytes.
        at += 6;
        for (byte[] record : extra) {
            PackWriter.le16(out, at);
            at += record.length;
        }
        out.write(new byte[] {0, -1, -1, 1, 2, 2}, 0, 6);
        for (byte[] record : extra) {
            out.write(record, 0, record.length);
        }
        return out.toByteArray();
    }

    // A body: one module per PART_MAP entry, stacked; 128 frames each drawing the whole figure,
    // 128 animations, 40 palettes (one image set per character built).
    static byte[] bodySheet() {
        SheetWriter s = new SheetWriter();
        int[] figure = new int[PART_MAP.length * 3];
        for (int i = 0; i < PART_MAP.length; i++) {
            // block() numbers modules from 0 in call order, so module i is figure slot i and lines
            // up with PART_MAP[i].
            figure[i * 3] = s.block(PART_W, PART_H, 1);
            figure[i * 3 + 1] = -PART_W / 2;
            // Slot 0 starts at y = -42 and slot 6 ends at 0, so the figure stands on the actor's
            // origin. dx = -6 centres it.
            figure[i * 3 + 2] = i * PART_H - PART_MAP.length * PART_H;
        }
        for (int i = 0; i < 128; i++) {
            // All 128 frames share one set of part records, and anim i shows frame i.
            s.anim(s.frame(figure));
        }
        for (int p = 0; p < 40; p++) {
            s.palette(0x5A53);
        }
        return s.bytes();
    }

    // A part sheet: one module per style (each part is once in PART_MAP), no frames; one palette,
    // replaced by /7's 8-colour palettes, so colour indexes stay below 8.
    static byte[] partSheet(int styles) {
        SheetWriter s = new SheetWriter();
        for (int i = 0; i < styles; i++) {
            // Module i is style i, and its colour index 1 stays below 8.
            s.block(PART_W, PART_H, 1);
        }
        return s.palette(0x4210).bytes();
    }

    // n palettes of 8 RGB555 colours, one plain tint each.
    static byte[] palettes8(int n) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(n);
        for (int k = 0; k < n; k++) {
            // % 32 keeps each channel to 5 bits: k = 1 gives (5, 11, 17), and k = 0 gives black. n
            // is written as one byte, so it can be at most 255.
            int c = (k * 5 % 32) << 10 | (k * 11 % 32) << 5 | (k * 17 % 32);
            for (int i = 0; i < 8; i++) {
                PackWriter.le16(out, c);
            }
        }
        return out.toByteArray();
    }

    // Sounds: entries below wavs are silent WAVs (type 1), the rest silent MIDI (type 2).
    static PackWriter sounds(int count, int wavs) {
        PackWriter pack = new PackWriter();
        for (int i = 0; i < count; i++) {
            // Type 1 marks a WAV, type 2 a MIDI.
            pack.add(i < wavs ? 1 : 2, i < wavs ? wav() : midi());
        }
        return pack;
    }

    // 0.1 s of silence: 8 kHz, 8-bit unsigned, mono.
    static byte[] wav() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int samples = 800;
        out.write("RIFF".getBytes(), 0, 4);
        // RIFF size = 4 ("WAVE") + 24 (fmt chunk) + 8 (data header) + samples = 36 + 800.
        PackWriter.le32(out, 36 + samples);
        out.write("WAVEfmt ".getBytes(), 0, 8);
        PackWriter.le32(out, 16);
        // PCM, one channel, 8000 Hz, 8000 bytes per second, 1-byte blocks, 8 bits per sample.
        PackWriter.le16(out, 1);
        PackWriter.le16(out, 1);
        PackWriter.le32(out, 8000);
        PackWriter.le32(out, 8000);
        PackWriter.le16(out, 1);
        PackWriter.le16(out, 8);
        out.write("data".getBytes(), 0, 4);
        PackWriter.le32(out, samples);
        for (int i = 0; i < samples; i++) {
            // 0x80 is the zero level of unsigned 8-bit audio.
            out.write(0x80);
        }
        return out.toByteArray();
    }

    // A format-0 MIDI file whose one track is a bar of silence (384 ticks at 96 per beat).
    static byte[] midi() {
        // The header gives length 6, format 0, one track and 96 ticks per beat. The track is 5
        // bytes: delta 0x83 0x00 = 3 * 128 = 384 ticks (4 beats), then end of track (FF 2F 00).
        return new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 5, (byte) 0x83, 0, (byte) 0xFF, 0x2F, 0};
    }

    static byte[] locations() {
        // There is one flag per location 0..38, so every LOCKED entry must be below 39.
        byte[] open = new byte[39];
        Arrays.fill(open, (byte) 1);
        for (int l : LOCKED) {
            open[l] = 0;
        }
        return open;
    }

    // Anchor entries {part-2 style, part-0/1 style, palette offset}: entry i wears top style i.
    static byte[] anchors(int entries) {
        byte[] row = new byte[entries * 3];
        for (int i = 0; i < entries; i++) {
            // Only the part-2 style is set; the part-0/1 style and the palette offset stay 0.
            row[i * 3] = (byte) i;
        }
        return row;
    }

    // A shop tab's prices: row 0 is "none" (free), every item costs 10 (a new game has 50).
    static byte[] prices(int items) {
        byte[] row = new byte[items];
        // items must be at least 1, because Arrays.fill rejects a range from 1 to 0.
        Arrays.fill(row, 1, items, (byte) 10);
        return row;
    }

    // One furniture row: location 0, object type 0, object id 1, colours 0..12 cost 10, colour 13
    // not sold (-1).
    static short[] shopTable() {
        // 3 leading shorts (location, type, id) plus 14 colours make 17.
        short[] row = new short[17];
        row[2] = 1;
        for (int c = 0; c < 14; c++) {
            row[3 + c] = (short) (c < 13 ? 10 : -1);
        }
        return row;
    }
}
