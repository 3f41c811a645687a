import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes a SpriteSheet as SpriteSheet.load reads it (all little-endian):
 * modules (the pixel blocks), frames (modules placed at an offset), animations (frames played
 * one tick each), RGB555 palettes of 16 colours, and 4-bit pixels. Every block is one plain
 * colour index.
 */
final class SheetWriter {
    private final ByteArrayOutputStream modules = new ByteArrayOutputStream();
    private final ByteArrayOutputStream pixels = new ByteArrayOutputStream();
    private final ByteArrayOutputStream parts = new ByteArrayOutputStream();
    private final ByteArrayOutputStream frames = new ByteArrayOutputStream();
    private final ByteArrayOutputStream rects = new ByteArrayOutputStream();
    private final ByteArrayOutputStream animFrames = new ByteArrayOutputStream();
    private final ByteArrayOutputStream anims = new ByteArrayOutputStream();
    private final List<int[]> palettes = new ArrayList<int[]>();
    private final List<int[]> sizes = new ArrayList<int[]>();
    // Frames with the same placements share their part records.
    private final Map<String, Integer> shared = new HashMap<String, Integer>();
    private int partCount, frameCount, animFrameCount, animCount;

    /** A w x h module (w <= 127, w * h <= 5570) of colour index colour; returns its index. */
    int block(int w, int h, int colour) {
        // w and h are one byte each. Keeping w at or below 127 keeps this first byte clear of
        // fill's 0x80 mark.
        modules.write(w);
        modules.write(h);
        // Two 4-bit pixels per byte, rounded up: 12 x 6 gives 36 bytes, 7 x 1 gives 4.
        int len = (w * h + 1) / 2;
        PackWriter.le16(pixels, len);
        for (int i = 0; i < len; i++) {
            // Both nibbles carry the colour, so it must be 0..15.
            pixels.write(colour << 4 | colour);
        }
        sizes.add(new int[] {w, h});
        return sizes.size() - 1;
    }

    /** A fill module: a w x h rectangle of red, green, blue, drawn only by sheets loaded with
     * hasFill; a 1x1 fill is a layout item for Game.drawLayoutItem. Returns its index. */
    int fill(int red, int green, int blue, int w, int h) {
        // A fill record is 7 bytes (0x80, blue, green, red, 0, w, h), against a block's 2.
        modules.write(0x80);
        modules.write(new byte[] {(byte) blue, (byte) green, (byte) red, 0, (byte) w, (byte) h}, 0, 6);
        // An empty pixel entry keeps the pixel entries one per module, in module order.
        PackWriter.le16(pixels, 0);
        sizes.add(new int[] {w, h});
        return sizes.size() - 1;
    }

    /** A frame placing modules: triples (module, dx, dy). Its rect is their bounding box. */
    int frame(int... placed) {
        // Identical placement lists reuse the first part records, but each frame still gets its
        // own frame record and rect.
        String key = Arrays.toString(placed);
        Integer first = shared.get(key);
        if (first == null) {
            first = partCount;
            shared.put(key, first);
            for (int i = 0; i < placed.length; i += 3) {
                parts.write(placed[i]);
                parts.write(placed[i + 1]);
                parts.write(placed[i + 2]);
                // Module bits above 8 go to bits 6-7 of the fourth byte, so module 300 is written
                // as 44 with 64. Module indices stay below 1024.
                parts.write((placed[i] >> 8) << 6);
                partCount++;
            }
        }
        int x0 = 127, y0 = 127, x1 = -128, y1 = -128;
        for (int i = 0; i < placed.length; i += 3) {
            int[] size = sizes.get(placed[i]);
            x0 = Math.min(x0, placed[i + 1]);
            y0 = Math.min(y0, placed[i + 2]);
            x1 = Math.max(x1, placed[i + 1] + size[0]);
            y1 = Math.max(y1, placed[i + 2] + size[1]);
        }
        // The part count is one byte, then a 0, then the first part's 16-bit index.
        frames.write(placed.length / 3);
        frames.write(0);
        PackWriter.le16(frames, first);
        // The bounding box as x, y, width, height; the body figure gives -6, -42, 12, 42.
        rects.write(new byte[] {(byte) x0, (byte) y0, (byte) (x1 - x0), (byte) (y1 - y0)}, 0, 4);
        return frameCount++;
    }

    /** An animation showing the given frames one tick each; returns its index. */
    int anim(int... frameIds) {
        anims.write(frameIds.length);
        anims.write(0);
        PackWriter.le16(anims, animFrameCount);
        for (int f : frameIds) {
            // Each frame takes five bytes: the frame id byte, a duration of 1, and three zero
            // bytes.
            animFrames.write(new byte[] {(byte) f, 1, 0, 0, 0}, 0, 5);
            animFrameCount++;
        }
        return animCount++;
    }

    /** Adds a palette of 16 colours: colours 1.. as given (RGB555), the rest 0; colour 0 is
     * transparent. */
    SheetWriter palette(int... rgb555) {
        int[] p = new int[16];
        // At most 15 colours fit after the transparent colour 0; more throws.
        System.arraycopy(rgb555, 0, p, 1, rgb555.length);
        palettes.add(p);
        return this;
    }

    byte[] bytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(0);
        PackWriter.le32(out, 0);
        // The section order is fixed: modules, parts, frames and rects, anim frames, anims, then
        // palettes and pixels.
        PackWriter.le16(out, sizes.size());
        write(out, modules);
        PackWriter.le16(out, partCount);
        write(out, parts);
        PackWriter.le16(out, frameCount);
        write(out, frames);
        write(out, rects);
        PackWriter.le16(out, animFrameCount);
        write(out, animFrames);
        PackWriter.le16(out, animCount);
        write(out, anims);
        // A sheet with no modules gets no palette or pixel section.
        if (!sizes.isEmpty()) {
            PackWriter.le16(out, 0x5515);
            // The palette count is one byte.
            out.write(palettes.size());
            out.write(16);
            for (int[] p : palettes) {
                for (int c : p) {
                    PackWriter.le16(out, c);
                }
            }
            PackWriter.le16(out, 0x1600);
            write(out, pixels);
        }
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, ByteArrayOutputStream part) {
        out.write(part.toByteArray(), 0, part.size());
    }
}
