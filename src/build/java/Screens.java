/*
 * Builds sprite sheets for the UI out of colour-fill modules only, with SheetWriter doing the
 * encoding. Each static builder creates one Screens and registers animations by number through
 * anim or frames. These calls only record placements in a sorted map. bytes(total) then writes
 * animations 0..total-1 in ascending order, so sheet animation n is the number given, and any gap
 * gets a single empty marker frame. Fill modules are created on first use and cached by colour and
 * size, so repeated boxes and items share one module.
 */
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The screen sheets, built only from fill modules: a 1x1 fill is a layout item that
 * Game.drawLayoutItem draws (red 255 centres it, else blue 255 right-aligns it), a 0x0 fill a marker,
 * a larger fill a plain box. Anim n shows frame n. Positions are relative to the actor, which
 * the code puts at (120, 160), the top bar's at (120, 20) and the soft-key bar's at (120, 300).
 */
final class Screens {
    /**
     * Item anchors as fill colours: module() splits HC into red 255 with green and blue 0, and R
     * into blue 255 alone; L is black, the case that is neither centred nor right-aligned.
     */
    static final int L = 0, HC = 0xFF0000, R = 0xFF;
    /**
     * Box colours as 0xRRGGBB, split into channels by module().
     */
    static final int DARK = 0x203040, LIGHT = 0xE0E0D0, MID = 0x8090A0, HIGH = 0xF0C060;

    /**
     * Shared by every box, item and frame of this builder; its module, frame and animation indices
     * are handed out in call order.
     */
    private final SheetWriter sheet = new SheetWriter();
    /**
     * Cache from "rgb/w/h" to module index, so equal fills reuse one module.
     */
    private final Map<String, Integer> modules = new HashMap<String, Integer>();
    /**
     * Animation number to its frames, each a flat list of (module, dx, dy) triples. The map is
     * sorted so bytes() can walk the numbers in order.
     */
    private final TreeMap<Integer, int[][]> anims = new TreeMap<Integer, int[][]>();

    /**
     * Returns the cached module for this colour and size, creating it on first request. Colour 0
     * at 0x0 gives the key "0/0/0", shared by gap markers and explicit 0x0 boxes.
     */
    private int module(int rgb, int w, int h) {
        String key = rgb + "/" + w + "/" + h;
        Integer m = modules.get(key);
        if (m == null) {
            // Splits the packed colour, e.g. HIGH 0xF0C060 gives red 240, green 192, blue 96.
            m = sheet.fill(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, w, h);
            modules.put(key, m);
        }
        return m;
    }

    // Part placements: {index, module, dx, dy}.
    int[] item(int index, int anchor, int dx, int dy) {
        // A 1x1 fill whose colour is the anchor, placed at part slot index.
        return new int[] {index, module(anchor, 1, 1), dx, dy};
    }

    /**
     * A plain box of colour rgb and size w x h at offset (dx, dy) in part slot index.
     */
    int[] box(int index, int rgb, int dx, int dy, int w, int h) {
        return new int[] {index, module(rgb, w, h), dx, dy};
    }

    /**
     * Unpacks a stored {index, rgb, dx, dy, w, h} array such as dark.
     */
    int[] box(int[] b) {
        return box(b[0], b[1], b[2], b[3], b[4], b[5]);
    }

    // Anim n: one frame per array of placements; indices not given are 0x0 markers.
    Screens anim(int n, int[]... parts) {
        // Wraps the placements as the animation's only frame.
        return frames(n, new int[][][] {parts});
    }

    Screens frames(int n, int[][]... frames) {
        int[][] built = new int[frames.length][];
        for (int f = 0; f < frames.length; f++) {
            // Slot count is the highest index given plus one, so each placement lands at the
            // position its index names.
            int count = 0;
            for (int[] p : frames[f]) {
                count = Math.max(count, p[0] + 1);
            }
            // At least one slot, so a frame given no placements still holds a marker; parts with
            // indices 0, 1 and 12 give 13 slots, 2..11 being markers.
            int[] placed = new int[Math.max(count, 1) * 3];
            for (int i = 0; i < placed.length; i += 3) {
                placed[i] = module(0, 0, 0);
            }
            // A later placement with the same index overwrites an earlier one.
            for (int[] p : frames[f]) {
                placed[p[0] * 3] = p[1];
                placed[p[0] * 3 + 1] = p[2];
                placed[p[0] * 3 + 2] = p[3];
            }
            built[f] = placed;
        }
        // Only recorded here; registering the same n again replaces it, and sheet frames are made
        // in bytes().
        anims.put(n, built);
        return this;
    }

    /**
     * Numbers at or above total are never written.
     */
    byte[] bytes(int total) {
        // SheetWriter.anim returns indices counting up from 0, so writing n in ascending order
        // keeps sheet animation n equal to n.
        for (int n = 0; n < total; n++) {
            // An unregistered number still takes its slot, as one marker frame at (0, 0).
            int[][] frames = anims.containsKey(n) ? anims.get(n) : new int[][] {{module(0, 0, 0), 0, 0}};
            int[] ids = new int[frames.length];
            for (int f = 0; f < frames.length; f++) {
                // Frames with identical placements share part records inside SheetWriter.
                ids[f] = sheet.frame(frames[f]);
            }
            sheet.anim(ids);
        }
        // One palette: colour 1 is 0x7FFF, colour 0 stays transparent and 2..15 are 0.
        return sheet.palette(0x7FFF).bytes();
    }

    // The sheet of uiActors[4..10] and Game.sprites[3]: the screens' layouts, tabs, the phone.
    static byte[] panels() {
        Screens s = new Screens();
        // Full backdrop: with the actor at (120, 160) it covers screen x 0..240 and y 38..278.
        int[] dark = {0, DARK, -120, -122, 240, 240};
        s.anim(0, s.box(0, MID, -6, -17, 12, 14));
        s.frames(1, new int[][] {s.box(0, MID, -6, -17, 12, 14)}, new int[][] {s.box(0, HIGH, -6, -17, 12, 14)});
        s.anim(3, s.box(0, DARK, -14, -20, 28, 20));
        s.frames(5, new int[][] {s.box(0, HIGH, 2, -20, 6, 6)}, new int[][] {s.box(0, MID, 2, -20, 6, 6)});
        // Left edges of the three tabs, which are 74, 76 and 74 wide and together span -116..116.
        int[] tabX = {-116, -38, 42};
        for (int t = 0; t < 3; t++) {
            // Anim 7 + 2t shows all three tabs with tab t highlighted; 8 + 2t is its two-frame
            // blinking underline, 14 below the tabs' top (-120 + 14 = -106).
            s.anim(7 + t * 2, s.box(0, t == 0 ? HIGH : MID, -116, -120, 74, 16), s.box(1, t == 1 ? HIGH : MID, -38, -120, 76, 16),
                    s.box(2, t == 2 ? HIGH : MID, 42, -120, 74, 16));
            s.frames(8 + t * 2, new int[][] {s.box(0, LIGHT, tabX[t], -106, 74, 2)}, new int[][] {s.box(0, DARK, tabX[t], -106, 74, 2)});
        }
        // Phone: notice (13), contact pages (15), stats (18), contacts (20) and their rows (21-23).
        s.anim(13, s.box(dark), s.box(1, LIGHT, -116, -82, 232, 198), s.item(12, HC, 0, -100), s.item(13, L, -52, -74),
                s.item(14, L, -104, -32), s.item(15, L, -84, -56));
        s.anim(15, s.box(dark), s.box(1, LIGHT, -116, -100, 232, 214), s.item(14, HC, 0, -118), s.item(15, L, -52, -90),
                s.item(16, HC, 0, 98), s.item(17, L, -84, -68), s.item(18, L, -108, -36));
        s.frames(17, new int[][] {s.box(0, HIGH, -116, -10, 6, 12), s.box(1, HIGH, 110, -10, 6, 12)},
                new int[][] {s.box(0, MID, -116, -10, 6, 12), s.box(1, MID, 110, -10, 6, 12)});
        // 27 slots: 0..3 fixed, 4..15 four rows of three items, 16..26 the eleven icons.
        int[][] stats = new int[27][];
        stats[0] = s.box(dark);
        stats[1] = s.box(1, LIGHT, -40, -82, 84, 14);
        stats[2] = s.box(2, LIGHT, 76, -14, 40, 86);
        stats[3] = s.item(19, L, -56, -98);
        for (int k = 0; k < 4; k++) {
            // Row k sits at dy -10 + 22k, i.e. -10, 12, 34, 56.
            stats[4 + k] = s.item(20 + k, L, -94, -10 + 22 * k);
            stats[8 + k] = s.item(24 + k, L, -114, -10 + 22 * k);
            stats[12 + k] = s.item(33 + k, R, 112, -10 + 22 * k);
        }
        // Each entry is {item index, dx, dy}.
        int[][] icons = {{28, 100, -98}, {29, -56, -80}, {30, -56, -60}, {31, 0, -60}, {32, 56, -60}, {37, -36, -80},
            {38, -56, -40}, {39, -40, -60}, {40, 16, -60}, {41, 72, -60}, {42, -88, -24}};
        for (int k = 0; k < icons.length; k++) {
            stats[16 + k] = s.item(icons[k][0], L, icons[k][1], icons[k][2]);
        }
        s.anim(18, stats);
        s.frames(19, new int[][] {s.box(0, HIGH, -6, -20, 12, 4), s.box(1, HIGH, -6, 78, 12, 4)},
                new int[][] {s.box(0, MID, -6, -20, 12, 4), s.box(1, MID, -6, 78, 12, 4)});
        s.anim(20, s.box(dark), s.box(1, LIGHT, -120, 96, 240, 22), s.item(8, HC, 0, -100), s.item(9, L, -116, 101),
                s.item(10, R, 116, 101), s.box(11, 0, -112, -84, 0, 0));
        int[] rows = {LIGHT, MID, DARK};
        for (int k = 0; k < 3; k++) {
            s.anim(21 + k, s.box(0, rows[k], 0, 0, 224, 20), s.item(3, L, 4, 4), s.item(4, L, 22, 4), s.item(5, L, 140, 6));
        }
        // Top bar (24: background, 26/27/29: icons) and soft-key bar (25, mirrored by the code).
        s.anim(24, s.box(0, DARK, -120, -20, 240, 38));
        s.anim(25, s.box(0, DARK, -120, -22, 240, 42), s.item(1, L, -117, -3), s.item(2, L, -105, 18), s.item(3, L, 105, 18),
                s.item(4, R, 117, -3));
        s.anim(26, s.item(2, L, 102, -16));
        s.anim(27, s.item(1, L, -116, -20));
        s.anim(29, s.item(2, L, -96, -20));
        s.anim(31, s.box(0, HIGH, -3, -7, 7, 5));
        // City map: the map, its title, the seven districts (top row 0-2, bottom row 3-6) and the
        // menu's anchor.
        int[][] districts = {{-104, -80}, {-22, -80}, {60, -80}, {-112, 10}, {-54, 10}, {4, 10}, {62, 10}};
        // Slot 0 backdrop, 1 and 2 items, 3..9 the districts, 10 a 0x0 marker.
        int[][] map = new int[11][];
        map[0] = s.box(dark);
        map[1] = s.item(1, L, -116, 96);
        map[2] = s.item(2, L, -120, -100);
        for (int d = 0; d < 7; d++) {
            map[3 + d] = s.item(3 + d, L, districts[d][0], districts[d][1]);
        }
        map[10] = s.box(10, 0, 116, -120, 0, 0);
        s.anim(32, map);
        // Character creation: the panel with its rows (markers 26, 28, 32, 34, 41), the selectors
        // drawn at a row and the hero's plinth.
        s.anim(33, s.box(dark), s.item(25, HC, 0, -118), s.box(26, 0, -114, -100, 0, 0), s.item(27, L, -104, -98),
                s.box(28, 0, -114, -79, 0, 0), s.item(29, L, -104, -77), s.item(30, L, 70, -98), s.item(31, L, -10, -77),
                s.box(32, 0, -114, -58, 0, 0), s.item(33, L, -104, -56), s.box(34, 0, -114, -37, 0, 0),
                s.item(35, R, 30, -35), s.item(36, R, 30, -14), s.item(37, R, 30, 7), s.item(38, L, 60, -35),
                s.item(39, L, 60, -14), s.item(40, L, 60, 7), s.box(41, 0, -114, 26, 0, 0), s.item(42, L, -104, 28),
                s.item(43, L, 60, 28));
        s.anim(34, s.box(0, MID, -50, 44, 100, 72), s.item(1, L, 0, 110));
        s.anim(35, s.box(0, LIGHT, 0, 0, 228, 16), s.item(2, L, 10, 2), s.item(3, L, 184, 2));
        s.anim(37, s.box(0, LIGHT, 0, 0, 228, 16), s.item(2, L, 10, 2), s.item(3, L, 104, 2));
        s.anim(38, s.box(0, LIGHT, 0, 0, 228, 16), s.item(1, L, 10, 2));
        s.anim(39, s.box(0, HIGH, 112, 0, 2, 16), s.box(1, HIGH, 146, 0, 2, 16));
        s.anim(41, s.box(0, MID, -50, 44, 100, 72), s.item(2, L, 0, 110));
        s.anim(42, s.box(0, HIGH, 172, 0, 2, 16), s.box(1, HIGH, 205, 0, 2, 16));
        s.anim(44, s.item(5, L, 60, -35), s.item(6, L, 60, -14), s.item(7, L, 60, 7));
        s.anim(45, s.box(0, LIGHT, 0, 0, 228, 16), s.item(3, L, 174, 2), s.item(4, L, 10, 2));
        for (int a : new int[] {36, 40, 43, 46}) {
            s.frames(a, new int[][] {s.box(0, HIGH, 2, 3, 3, 10)}, new int[][] {s.box(0, MID, 2, 3, 3, 10)});
        }
        // Loading screen and the new game's start choice.
        s.anim(47, s.item(2, L, -120, -160 + 32), s.item(3, L, 0, 76), s.item(4, HC, 0, 86));
        s.anim(48, s.box(0, LIGHT, -116, -120, 232, 64), s.item(5, HC, 0, -116));
        int[][] choice = new int[7][];
        for (int k = 0; k < 7; k++) {
            // Item 0 at dy 12, then item k at 16 + 14k: 30 for k = 1 up to 100 for k = 6.
            choice[k] = s.item(k, HC, 0, k == 0 ? 12 : 16 + 14 * k);
        }
        s.anim(49, choice);
        s.anim(50, s.box(0, MID, -36, -56, 72, 66), s.item(1, L, 0, 30));
        s.anim(51, s.item(2, HC, 0, 40));
        // The four-way menu opening (uiActors[4]), played once.
        s.frames(52, new int[][] {s.box(0, HIGH, -2, -2, 4, 4)}, new int[][] {s.box(0, HIGH, -6, -6, 12, 12)},
                new int[][] {s.box(0, HIGH, -10, -10, 20, 20)});
        // 53 covers anims 0..52; unset numbers such as 2, 4 and 6 become markers.
        return s.bytes(53);
    }

    // Game.sprites[0] and uiActors[2, 17, 18, 19]: arrows, map boxes, marks and sparkles.
    static byte[] marks() {
        Screens s = new Screens();
        s.frames(2, new int[][] {s.box(0, HIGH, -4, -14, 9, 6)}, new int[][] {s.box(0, HIGH, -4, -12, 9, 6)},
                new int[][] {s.box(0, HIGH, -4, -10, 9, 6)});
        for (int a : new int[] {3, 27}) {
            s.frames(a, new int[][] {s.box(0, HIGH, -4, -10, 9, 6)}, new int[][] {s.box(0, HIGH, -4, -8, 9, 6)});
        }
        s.anim(22, s.box(0, MID, 0, 0, 44, 30));
        s.anim(23, s.box(0, HIGH, 0, 0, 44, 30));
        s.frames(24, new int[][] {s.box(0, LIGHT, 0, 0, 44, 30)}, new int[][] {s.box(0, MID, 0, 0, 44, 30)});
        s.anim(25, s.box(0, LIGHT, 2, 2, 6, 6));
        s.anim(26, s.box(0, 0xE04040, 36, 2, 6, 6));
        s.frames(29, new int[][] {s.box(0, HIGH, -2, -2, 4, 4)}, new int[][] {s.box(0, HIGH, -3, -3, 6, 6)},
                new int[][] {s.box(0, HIGH, -4, -4, 8, 8)});
        s.frames(30, new int[][] {s.box(0, HIGH, -4, -8, 8, 8)}, new int[][] {s.box(0, LIGHT, -4, -8, 8, 8)});
        int[][][] sparkle = new int[6][][];
        for (int f = 0; f < 6; f++) {
            sparkle[f] = new int[][] {s.box(0, f % 2 == 0 ? HIGH : LIGHT, 2 + f * 6, 3 + f % 3 * 4, 4, 4)};
        }
        s.frames(69, sparkle);
        s.anim(75, s.box(0, HIGH, -6, -10, 12, 10));
        s.anim(86, s.box(0, MID, -20, -2, 40, 4));
        int[][][] flash = new int[8][][];
        for (int f = 0; f < 8; f++) {
            flash[f] = new int[][] {s.box(0, f % 2 == 0 ? HIGH : LIGHT, -100, 8, 200, 2)};
        }
        s.frames(89, flash);
        // 90 covers up to the flash at 89.
        return s.bytes(90);
    }

    // Game.sprites[1]: an icon per anim, a box in its own colour; a few have the shapes the code
    // places them by.
    static byte[] icons() {
        Screens s = new Screens();
        for (int a = 0; a < 256; a++) {
            // Colour per icon; OR-ing 0x404040 keeps every channel at 0x40 or above, e.g. a = 1:
            // 0x03A9D7 | 0x404040 = 0x43E9D7.
            int rgb = (a * 0x3A9D7) & 0xFFFFFF | 0x404040;
            // Anims 63..68 keep their own colour but are 14x8 at the actor's point.
            if (a >= 63 && a <= 68) {
                s.anim(a, s.box(0, rgb, 0, 0, 14, 8));
            } else if (a == 96) {
                s.anim(a, s.box(0, MID, 0, 0, 44, 30));
            } else if (a == 88) {
                s.frames(a, new int[][] {s.box(0, HIGH, 16, -8, 12, 8)}, new int[][] {s.box(0, LIGHT, 16, -8, 12, 8)});
            } else if (a == 92 || a == 93) {
                s.anim(a, s.box(0, HIGH, a == 92 ? 0 : -6, 0, 6, 10));
            } else if (a == 27) {
                s.frames(a, new int[][] {s.box(0, LIGHT, 0, 0, 8, 8)}, new int[][] {s.box(0, LIGHT, 0, 0, 12, 10)});
            } else if (a == 28) {
                s.anim(a, s.box(0, LIGHT, 0, 0, 16, 12));
            } else {
                // Every other anim is a 10x10 box at (8, 10).
                s.anim(a, s.box(0, rgb, 8, 10, 10, 10));
            }
        }
        return s.bytes(256);
    }

    // The shop (/10 entry 4, on uiActors[13-16]): its lists, tabs, rows, cursors and previews.
    static byte[] shop() {
        Screens s = new Screens();
        int[] dark = {0, DARK, -120, -122, 240, 240};
        // Eleven placements: backdrop, two panels, then items 12..19.
        int[][] buy = {s.box(dark), s.box(1, LIGHT, 14, 20, 102, 56), s.box(2, MID, -120, -122, 240, 22), s.item(12, L, -114, -96),
            s.item(13, L, -114, -96), s.item(14, L, 20, 24), s.item(15, L, 20, 24), s.item(16, L, 20, 40), s.item(17, L, 20, 58),
            s.item(18, L, 36, 58), s.item(19, L, 20, 80)};
        s.anim(0, buy);
        int[][] hair = new int[buy.length][];
        // The hair view reuses the first ten placements and swaps the last (item 19) for a centred
        // item 20, so its frame has 21 slots.
        System.arraycopy(buy, 0, hair, 0, 10);
        hair[10] = s.item(20, HC, 0, -117);
        s.anim(1, hair);
        s.anim(2, s.box(dark), s.box(2, MID, -120, -122, 240, 22), s.item(10, L, -114, -96));
        s.anim(3, s.box(0, MID, 18, -64, 94, 80), s.item(1, L, 65, 12));
        s.anim(4, s.box(0, HIGH, -118, -120, 116, 18), s.item(1, HC, -60, -117), s.item(2, HC, 60, -117));
        s.anim(6, s.box(0, HIGH, 2, -120, 116, 18), s.item(1, HC, -60, -117), s.item(2, HC, 60, -117));
        s.frames(5, new int[][] {s.box(0, HIGH, -114, -116, 4, 10)}, new int[][] {s.box(0, MID, -114, -116, 4, 10)});
        s.frames(7, new int[][] {s.box(0, HIGH, 6, -116, 4, 10)}, new int[][] {s.box(0, MID, 6, -116, 4, 10)});
        s.anim(8, s.box(0, HIGH, 16, -66, 98, 2), s.box(1, HIGH, 16, 16, 98, 2), s.box(2, HIGH, 16, -66, 2, 84),
                s.box(3, HIGH, 112, -66, 2, 84));
        int[] rows = {MID, LIGHT, HIGH};
        for (int k = 0; k < 3; k++) {
            s.anim(9 + k, s.box(0, rows[k], 0, 0, 124, 20), s.item(1, L, 4, 4));
        }
        int[][][] confirm = new int[6][][];
        for (int f = 0; f < 6; f++) {
            // Six frames alternating HIGH and LIGHT, so the row flashes when played.
            confirm[f] = new int[][] {s.box(0, f % 2 == 0 ? HIGH : LIGHT, 0, 0, 124, 20), s.item(1, L, 4, 4)};
        }
        s.frames(12, confirm);
        s.anim(14, s.box(0, 0xFFFFFF, -2, -2, 27, 16), s.item(3, L, 0, 0));
        s.frames(15, new int[][] {s.box(0, HIGH, 10, 26, 6, 8), s.box(1, HIGH, 48, 26, 6, 8)},
                new int[][] {s.box(0, MID, 10, 26, 6, 8), s.box(1, MID, 48, 26, 6, 8)});
        s.anim(16, s.box(0, LIGHT, -116, 30, 232, 86), s.item(6, L, -50, 66), s.item(8, L, 30, 40), s.item(9, L, 30, 60),
                s.item(10, L, 46, 58));
        for (int a : new int[] {17, 18}) {
            s.frames(a, new int[][] {s.box(0, HIGH, -108, 60, 6, 10), s.box(1, HIGH, 8, 60, 6, 10)},
                    new int[][] {s.box(0, MID, -108, 60, 6, 10), s.box(1, MID, 8, 60, 6, 10)});
        }
        s.anim(19, s.box(0, MID, 50, 88, 39, 20), s.item(3, L, 58, 92));
        s.frames(20, new int[][] {s.box(0, HIGH, 40, 94, 6, 8), s.box(1, HIGH, 93, 94, 6, 8)},
                new int[][] {s.box(0, MID, 40, 94, 6, 8), s.box(1, MID, 93, 94, 6, 8)});
        // 21 covers 0..20; the unset 13 becomes a marker.
        return s.bytes(21);
    }
}
