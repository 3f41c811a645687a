import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * The World's own data, in the formats World.java reads (see its header): object types, NPC
 * kinds and tables (/4 entries 1-3), the maps (/8), the tile and object sheets (/9). Three maps:
 * a home (locations 0 and 1), a street with a shop counter and two characters (location 9, open
 * in the day from the start), and
 * a plain room that every other location uses, with three more characters.
 */
final class WorldPacks {
    /**
     * KINDS sets how many records npcData writes and how maps() deals out kinds, slot i + 1 taking
     * kind i % KINDS; the roles row in tables() has one entry per kind.
     */
    static final int KINDS = 6;
    // Object types: sheet slot, width, height, colours, first anim, kind (1 door), actions.
    static final byte[][] TYPES = {
        {3, 40, 20, 4, 0, 0, 0},        // bed: sleep
        {3, 20, 40, 1, 4, 1},           // door
        {3, 24, 24, 4, 5, 0, 1, 2},     // tv: watch, play
        {3, 32, 20, 4, 9, 0, 3},        // desk: work
        {3, 40, 20, 1, 13, 0, 4, 6},    // counter: shop, hair salon
        {3, 24, 32, 1, 14, 0, 5},       // wardrobe
    };

    // /4 entries 1, 2, 3.
    static byte[] objectTypes() {
        // The length of a row sets its action count, because World lists type.length - 6 actions.
        // The door's six-byte row has none, the bed one, the tv and the counter two.
        return PackWriter.table(TYPES);
    }

    // npcData: kinds, their record offsets, the stat ids, then per kind its gender, a spec per
    // stat (low bits 0 fixed, 1 range) and three random sets {min, max, count, ids}.
    static byte[] npcData() {
        int[] stats = {0, 4, 5, 6, 7, 8, 9, 20, 39, 41};
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The head is the kind count, a 16-bit offset per kind, the stat count and the stat ids: 1
        // + 12 + 1 + 10 = 24. So kind k's record starts at 24 + 45k (a 27-byte record plus three
        // 6-byte sets).
        int base = 1 + KINDS * 2 + 1 + stats.length;
        head.write(KINDS);
        for (int k = 0; k < KINDS; k++) {
            ByteArrayOutputStream rec = new ByteArrayOutputStream();
            // This byte holds the record's length once the specs are written; World's npcOffset
            // adds it to find the random sets.
            rec.write(0);
            // Gender alternates with the kind: 0, 1, 0, ...
            rec.write(k % 2);
            // A spec is {0, value} or {1, min, max}. These nine take 25 bytes, so with length and
            // gender a record is 27. write() keeps the low eight bits, so -10 is stored as 0xF6.
            int[][] specs = {{0, 2}, {1, 0, 9}, {1, 0, 11}, {1, 0, 47}, {1, 0, 11}, {1, 0, 47}, {1, 20, 80}, {0, -10}, {1, 30, 70}};
            for (int[] spec : specs) {
                for (int v : spec) {
                    rec.write(v);
                }
            }
            byte[] r = rec.toByteArray();
            r[0] = (byte) r.length;
            // Offsets count from the start of the whole data, which is why base includes the head.
            PackWriter.le16(head, base + body.size());
            body.write(r, 0, r.length);
            for (int set = 0; set < 3; set++) {
                // Each set is min 1, max 2, count 3 and three ids: set 0 takes ids 0-2, set 1 ids
                // 3-5, set 2 ids 6-8.
                body.write(new byte[] {1, 2, 3, (byte) (set * 3), (byte) (set * 3 + 1), (byte) (set * 3 + 2)}, 0, 6);
            }
        }
        head.write(stats.length);
        for (int s : stats) {
            head.write(s);
        }
        // The bodies follow the stat ids, where base says they start.
        head.write(body.toByteArray(), 0, body.size());
        return head.toByteArray();
    }

    static byte[] tables() {
        // animTable: per action the body anim, delay << 3 | level, 0, 0, overlay (255 none):
        // 0 stand, 1 walk, 2 wave, 3 cheer (an icon over the head while in reach).
        byte[] anims = {0, 0, 0, 0, 0, -1, 4, 0, 0, 0, -1, 2, 0, 0, 0, -1, 3, 0, 0, 0, 70};
        // Roles per kind, by index: kinds 1, 2 and 3 have roles 18, 0 and 1; -1 is an ordinary
        // character.
        byte[] roles = {-1, 18, 0, 1, -1, -1};
        // The rows are in the order initTriggers reads them. The last row is actionCosts: the
        // offset of each time slot's record in costs(), 13 bytes apart.
        return PackWriter.table(new byte[][] {anims, roles, menuTree(), actions(), params(), costs(), new byte[] {0, 13, 26, 39, 52, 65, 78}});
    }

    // Talk menu: top count, top nodes, then child nodes; a node is id, name (2), dialogue group,
    // first child, count (children, or a list's entries; 0 for a topic). Top 0 has a topic and a
    // list of three (a group for each row from the list's on), top 1 two topics, top 2 one topic;
    // dialogue groups 0 to 6.
    static byte[] menuTree() {
        // Names are 16 bits, low byte first, so 140, 3 is 908. A list's rows are drawn as the
        // texts after its own name: the list named 912 shows 913 to 915, and the next node is
        // named 916.
        return new byte[] {3,
            65, (byte) 140, 3, 0, 0, 2,
            66, (byte) 141, 3, 2, 2, 2,
            67, (byte) 142, 3, 4, 4, 1,
            77, (byte) 143, 3, 0, 0, 0,
            78, (byte) 144, 3, 1, 0, 3,
            77, (byte) 148, 3, 5, 0, 0,
            78, (byte) 149, 3, 6, 0, 0,
            77, (byte) 150, 3, 4, 0, 0,
        };
    }

    // Actions: name (2), player anim, 0, 0, parameter record: sleep, watch, play, work, shop,
    // wardrobe, hair salon.
    static byte[] actions() {
        // Each row is {name, player anim, parameter record}. The record's index is also its time
        // slot, which picks the cost record.
        int[][] a = {{902, 8, 0}, {903, 9, 1}, {904, 10, 2}, {906, 11, 3}, {907, 12, 4}, {908, 12, 5}, {909, 12, 6}};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int[] r : a) {
            PackWriter.le16(out, r[0]);
            // Six bytes per action, so World reads action a at a * 6.
            out.write(new byte[] {(byte) r[1], 0, 0, (byte) r[2]}, 0, 4);
        }
        return out.toByteArray();
    }

    // Parameter records: time slot, screen (1 shop, 2 wardrobe, 3 hair salon), minutes it takes,
    // 0, cooldown in minutes.
    static byte[] params() {
        // The last three records only open their screen, so they take no minutes and have no
        // cooldown.
        return new byte[] {0, 0, 90, 0, 60, 1, 0, 30, 0, 30, 2, 0, 20, 0, 10, 3, 0, 120, 0, 60, 4, 1, 0, 0, 0, 5, 2, 0, 0, 0,
            6, 3, 0, 0, 0};
    }

    // Cost records, 13 bytes apart: a 6-byte header, then effects {count, then stat and change
    // (16 bits) each}: sleeping rests (stat 20), the tv and play cost money and amuse (stat 21),
    // work earns money and tires.
    static byte[] costs() {
        // {stat, change, stat, change} per time slot. A negative change is written as 16-bit two's
        // complement: -5 becomes FB FF, which World reads back through a short.
        int[][] effects = {{20, 20, 21, 0}, {35, -5, 21, 5}, {35, -10, 21, 10}, {35, 40, 20, -10}, {35, 0, 21, 0}, {35, 0, 21, 0},
            {35, 0, 21, 0}};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int[] e : effects) {
            // World skips this header, reading the effects at the record's offset + 6.
            out.write(new byte[6], 0, 6);
            // Every record has exactly two effects, which keeps it at 6 + 1 + 2 * 3 = 13 bytes.
            out.write(2);
            for (int k = 0; k < 4; k += 2) {
                out.write(e[k]);
                PackWriter.le16(out, e[k + 1]);
            }
        }
        return out.toByteArray();
    }

    // Conditions 273 on, each holding the answer text it leaves: 273 + 2g when the character
    // likes the player (stat 39 from 20), 274 + 2g always; answers 600 + 2g and 601 + 2g.
    static byte[][] answers() {
        byte[][] out = new byte[14][];
        for (int i = 0; i < 14; i++) {
            int text = 600 + i;
            // Even indices are the liked conditions: they hold the stat id shifted left two, then
            // 20 and 100. (byte) (39 << 2) is 156, stored as -100.
            out[i] = i % 2 == 0 ? new byte[] {0, (byte) text, (byte) (text >> 8), 0, (byte) (39 << 2), 20, 100}
                : new byte[] {0, (byte) text, (byte) (text >> 8), 0, 2, 0, 0};
        }
        return out;
    }

    // Dialogue records (/4 entry 5): a count, their offsets, then per group two records of a
    // 10-byte header (condition, last, 0, 0, player anim, character anim, emote, change to the
    // character's liking, 0) and effects: the first when liked (+15, and the player cheers up),
    // the second otherwise (+10).
    static byte[] dialogues() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int groups = 7;
        out.write(groups);
        for (int g = 0; g < groups; g++) {
            // A group is 27 bytes (14 + 13), so group g is listed at 14 + 27g; group 1 is at 41.
            // The head itself is 15 bytes.
            PackWriter.le16(out, 1 + groups * 2 + g * 27 - 1);
        }
        for (int g = 0; g < groups; g++) {
            int liked = 273 + g * 2;
            // This is the liked record: last 0, player anim 2, character anim 3, emote 3, liking
            // +15, then one effect, stat 21 +5.
            out.write(new byte[] {(byte) liked, (byte) (liked >> 8), 0, 0, 0, 2, 3, 3, 15, 0, 1, 21, 5, 0}, 0, 14);
            // Byte 2 is 1, marking the last record. openActionMenu takes it whatever its condition
            // gives, which ends its search. It has no effects (count 0).
            out.write(new byte[] {(byte) (liked + 1), (byte) ((liked + 1) >> 8), 1, 0, 0, 0, 2, 0, 10, 0, 0, 0, 0}, 0, 13);
        }
        return out.toByteArray();
    }

    // Reaction rules (/4 entry 6): a count, their offsets, then a rule: range in tenths of a tile
    // (255 any), level, condition, count, then {condition, action} each. A character within 1.5
    // tiles of the player cheers (condition 274 always holds).
    static byte[] reactions() {
        // Offset 3 is just past the count and the single offset. Range 15 is 1.5 tiles. Both
        // conditions are 18, 1, that is 274, and the action is 3.
        return new byte[] {1, 3, 0, 15, 0, 18, 1, 1, 18, 1, 3};
    }

    // /8: the map of each location, the NPC kind of unit slots 1..27, placeholders, the first
    // story state, then the maps.
    static PackWriter maps() {
        // There are 39 locations. All use map 2 (the room) except 0 and 1 (home, map 0) and 9
        // (street, map 1).
        byte[] ofLocation = new byte[39];
        Arrays.fill(ofLocation, (byte) 2);
        ofLocation[0] = 0;
        ofLocation[1] = 0;
        ofLocation[9] = 1;
        byte[] kinds = new byte[27];
        for (int i = 0; i < 27; i++) {
            // Slot i + 1 gets kind i % 6, so slots 1, 7, 13 ... are kind 0.
            kinds[i] = (byte) (i % KINDS);
        }
        byte[] story = new byte[32];
        // This means no date: placeUnits takes a contact from storyState[25] only when it is above
        // 0.
        story[25] = -1;
        // World reads entries 0 and 1, 6 for the story state and 7 + m for map m, so four
        // placeholders fill entries 2 to 5.
        PackWriter pack = new PackWriter().add(0, ofLocation).add(0, kinds);
        for (int i = 2; i < 6; i++) {
            pack.add(0, new byte[1]);
        }
        pack.add(0, story);
        // Home: bed (shop id 1), tv, desk, a door to the street, a wardrobe in the front corner, no
        // other object within three tiles of it; one camera zone.
        // Street: doors home and to the city map, the shop counter; a camera zone for each half,
        // in 8-pixel units, and at (3, 5) a tile of the ground the player crosses in move mode 91.
        // Room: a tv and a door to the city map; a character without a role stands in its back
        // corner.
        pack.add(0, map(7, 7, 0, new int[] {0, 2, 2, 0, 0, 1, 2, 5, 2, 0, 0, 0, 3, 2, 5, 0, 0, 0, 1, 0, 3, 0, 9, 0, 5, 6, 5, 0, 0, 0},
                new int[0], new int[] {-20, 0, 20, 20}, -1));
        // Ground 5 * 12 + 3 = 63 is tile (3, 5) on a map 12 wide. A door destination of -1 is the
        // city map, which World names with text 862.
        pack.add(0, map(12, 6, -1, new int[] {1, 0, 3, 0, 1, 0, 1, 2, 0, 0, -1, 0, 4, 4, 4, 0, 0, 0}, new int[] {1, 0, 2, 1},
                new int[] {8, 0, 34, 25, -17, 0, 8, 25}, 5 * 12 + 3));
        // These pairs put units 3, 4 and 5 on spawn points 0, 1 and 2. Unit 5 is kind 4, whose
        // role is -1.
        pack.add(0, map(7, 7, -1, new int[] {2, 3, 1, 0, 0, 0, 1, 0, 3, 0, -1, 0}, new int[] {3, 0, 4, 1, 5, 2}, new int[] {-20, 0, 20, 20},
                -1));
        return pack;
    }

    // A w x h room walled on its back two sides: header, tiles, objects (type, x, y, variant,
    // colour or door destination, shop id, 0, 0), entries, NPCs (unit slot, spawn entry). Tile
    // ground (or -1) has bit 7 set, which World reads as bit 15.
    static byte[] map(int w, int h, int roomStyleIndex, int[] objects, int[] npcs, int[] zones, int ground) {
        // w, h, home style slot (-1 none), music (-1 none), wall frame, wall palette, floor frame,
        // floor palette, then the player's pose and the steps of the intro where it plays (36):
        // its messages come at step 30, reading each takes a step, and the clock runs again for the
        // last one.
        byte[] header = {(byte) w, (byte) h, (byte) roomStyleIndex, -1, 41, 12, 2, 5, 2, 33};
        byte[] tiles = new byte[w * h];
        for (int i = 0; i < w * h; i++) {
            // Column 0 and row 0 are walls (1), the back sides. The ground tile is only 0x80, so
            // it wins even on an edge; World turns it into 0x8000.
            tiles[i] = (byte) (i == ground ? 0x80 : i % w == 0 || i / w == 0 ? 1 : 0);
        }
        // Each object comes in as six ints and goes out as eight bytes, so the last two bytes stay
        // 0.
        byte[] obj = new byte[objects.length / 6 * 8];
        for (int i = 0; i < objects.length / 6; i++) {
            for (int k = 0; k < 6; k++) {
                obj[i * 8 + k] = (byte) objects[i * 6 + k];
            }
        }
        ByteArrayOutputStream e = new ByteArrayOutputStream();
        // The player's start, three spawn points (one stands, one walks waypoints 1 -> 2 -> 1, one
        // stands at (1, 1)), the waypoints, then the camera zones (left, top, right, bottom, in
        // 8-pixel units).
        e.write(new byte[] {3, 3, 4, 0, 0, 0, 0, 0, 0, 0}, 0, 10);
        e.write(new byte[] {2, 5, 2, 0, 0, 0, 0, 0, 0, 0}, 0, 10);
        // Byte 9 is the action placeUnits gives the character spawned here: 1.
        e.write(new byte[] {2, (byte) (w - 5), (byte) (h - 2), 0, 0, 0, 0, 0, 1, 1}, 0, 10);
        e.write(new byte[] {2, 1, 1, 0, 0, 0, 0, 0, 0, 0}, 0, 10);
        // The waypoints carry ids 1 and 2 in byte 3, which World.findEntry matches, and each names
        // the other in byte 4. Waypoint 1 sits on the walker's spawn point.
        e.write(new byte[] {97, (byte) (w - 5), (byte) (h - 2), 1, 2, 0, 0, 0, 0, 0}, 0, 10);
        e.write(new byte[] {97, (byte) (w - 2), (byte) (h - 2), 2, 1, 0, 0, 0, 0, 0}, 0, 10);
        for (int z = 0; z < zones.length; z += 4) {
            // Bytes 1 and 2 stay 0 here; World fills them with the camera that centres the zone.
            e.write(new byte[] {1, 0, 0, 0, 0, (byte) zones[z], (byte) zones[z + 1], (byte) zones[z + 2], (byte) zones[z + 3], 0}, 0, 10);
        }
        byte[] places = new byte[npcs.length];
        for (int i = 0; i < npcs.length; i += 2) {
            places[i] = (byte) npcs[i];
            // Spawn n is entry n + 1, because entry 0 is the player's start.
            places[i + 1] = (byte) (1 + npcs[i + 1]);
        }
        return PackWriter.table(new byte[][] {header, tiles, obj, e.toByteArray(), places});
    }

    // /9: the tile sheet (a module and frame per style, floors 44x22, wall halves 22x33) with
    // 202 palettes, and the object sheet (an anim per type and colour).
    static PackWriter sheets() {
        SheetWriter tiles = new SheetWriter();
        for (int f = 0; f < 72; f++) {
            // Frames 0-39 are floors and 40-71 are wall halves. A wall style f uses frames f and f
            // + 1, so the maps' 41 takes 41 and 42.
            int m = f < 40 ? tiles.block(44, 22, 2) : tiles.block(22, 33, 2);
            tiles.frame(m, 0, 0);
        }
        tiles.anim(0);
        for (int p = 0; p < 202; p++) {
            // Palette p's second colour has 5-bit red p*7, green p*13 and blue p*19, each mod 32:
            // p = 1 gives 7, 13, 19.
            int c = (p * 7 % 32) << 10 | (p * 13 % 32) << 5 | (p * 19 % 32);
            tiles.palette(0x2108, c);
        }
        SheetWriter things = new SheetWriter();
        for (byte[] t : TYPES) {
            for (int c = 0; c < t[3]; c++) {
                // Anims are made in TYPES order, one per colour, so each type's first anim (column
                // 4) must equal the count made before it: 0, 4, 5, 9, 13, 14. The frame is offset
                // by half the width and the full height, which puts the actor at the sprite's
                // bottom centre.
                things.anim(things.frame(things.block(t[1], t[2], 1 + c), -t[1] / 2, -t[2]));
            }
        }
        // 40 palettes: the decoration shop offers paletteCount / 3 of them, and a door's colour
        // slot holds its destination (0..38), which the shop also reads as a palette.
        for (int p = 0; p < 40; p++) {
            things.palette(0x7C00 - (p << 10), 0x03E0 + p, 0x001F + (p << 10), 0x7FE0 - p);
        }
        return new PackWriter().add(0, tiles.bytes()).add(0, things.bytes());
    }

    // /2: the font (a block glyph per character on a 12-pixel line; palette 0 white, 1 black) and
    // its charMap, then the screen sheets: marks, panels, icons.
    static PackWriter ui() {
        SheetWriter font = new SheetWriter();
        int space = font.block(4, 12, 0);
        int glyph = font.block(5, 8, 1);
        // Three ints per part, one part for each of 224 characters; part 0 is the space.
        int[] parts = new int[224 * 3];
        parts[0] = space;
        parts[1] = 1;
        for (int c = 1; c < 224; c++) {
            parts[c * 3] = glyph;
            parts[c * 3 + 2] = 2;
        }
        font.anim(font.frame(parts));
        font.palette(0x7FFF).palette(0);
        byte[] charMap = new byte[256];
        for (int c = 33; c < 256; c++) {
            // Characters below 33 map to 0, the space; 33 to 255 map to parts 1 to 223.
            charMap[c] = (byte) (c - 32);
        }
        return new PackWriter().add(0, font.bytes()).add(0, charMap).add(0, Screens.marks()).add(0, Screens.panels())
                .add(0, Screens.icons());
    }
}
