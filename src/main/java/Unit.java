import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Per-character state plus the shared tables for stats, notes, party, messages and story-driven
 * events; index 0 of Game.units is the player, and much of the static state is read through that
 * unit.
 */
public final class Unit
{
    int[]            stats;
    byte[]           memory;
    int[]            position;
    int[]            bounds;
    byte[]           equipment;
    static byte[]    unlocked = null;
    static byte[]    displayOrder = {4, 0, 1, 2, 5, 6, 9, 11, 3, 28, 30, 31, 12, 7, 10, 14, 19, 16, 17, 8, 15, 13, 18, 29, 20, 22,
            23, 24, 27, 26, 25, 21, 32, 33, 34, 35, 36, 37, 38};
    static byte[]    locationDistrict;
    static int[]     cost;
    static byte[]    frameIndex;
    byte[]           skillIds;
    byte[]           traits;
    byte[]           otherTraits;
    int[]            lastPos;
    int[]            nextPos;
    static long      idleTime;
    static long[]    cooldowns;
    byte[]           knowledge;
    boolean          alive;
    int              slot;
    static int       totalTicks;
    static int       moveMode;
    static int       counter;
    static Unit      markedUnit;
    Actor            body;
    Actor            shadowActor;
    boolean          hidden;
    static byte[]    specialIds;
    static int       cursor;
    static int       statCount;
    static byte[]    statData;
    static int[]     statOffsets;
    static int[]     contacts;
    static int       lastChanged;
    static int[]     workBuffer;
    static int       reserved;
    static int       dialogDelay;
    // District that blinks on the city map, -1 for none.
    static int       targetZone = -1;
    static byte      reservedFlag;
    static int       reservedCount;
    static String    currentText;
    static Vector    messageQueue;
    static int       pending;
    static byte      pendingType;
    static int       textOffset;
    static long      messageTime;
    static Actor     effectSprite;
    static Actor     effectSprite2;
    static Image[]   icons;
    static byte      pendingItem;
    static byte      prevByte;
    static byte[]    sizeTable;
    static byte[]    bufferTable;
    static Image[]   previewImages;
    static byte      actionKind;
    static String    titleText;
    static String    subtitleText;
    static String    noticeText;
    static int       flags;
    static long      startTime;
    static long[]    timers;
    static byte[]    achieved;
    static boolean[] achievedSet;
    static short[][] statEvents;
    static String    questionText;
    static byte      popupKind;
    static byte[]    iconIds;
    byte[]           notes;
    static byte      lastKind;
    static byte[]    conditionData;
    static short[]   scriptVars;
    static byte      scriptCount;
    static byte[]    dialogueData;
    static byte[]    dataB;
    static boolean   dirty;
    int[]            waypoint;

    static {
        // Unused below; the group table that follows is set directly.
        final byte[][] groupSets = {{21}, {7, 10}, {0, 1}, {7, 10, 3}};
        locationDistrict = new byte[]{0, 0, 0, 6, 0, 0, 0, 5, 5, 0, 5, 6, 5, 5, 5, 5, 5, 5, 5, 5, 2, 5, 2, 2, 1, 3, 3, 1, 6, 5, 6, 6,
                4, 4, 2, 2, 2, 2, 2};
        // Read as a 7x7 grid (49 entries) with a zero diagonal; indexes 0, 8, 16, 24, 32, 40 and
        // 48 are zero.
        cost = new int[]{0, 60, 70, 80, 90, 100, 110, 60, 0, 70, 80, 90, 100, 110, 70, 60, 0, 80, 70, 60, 80, 80, 90, 100,
                0, 60, 80, 90, 80, 80, 70, 60, 0, 70, 80, 100, 90, 60, 80, 60, 0, 60, 110, 90, 70, 110, 90, 60, 0};
        totalTicks = -1;
        moveMode = 0;
        counter = 0;
        specialIds = new byte[]{13, 16, 17, 19, 20, 30};
        contacts = new int[25];
        lastChanged = -1;
        workBuffer = new int[168];
        messageQueue = new Vector<>();
        textOffset = 0;
        icons = new Image[4];
        sizeTable = new byte[]{1, 3, 4};
        bufferTable = new byte[]{1, 3, 6, 7, 8, 12};
        timers = new long[16];
        achieved = new byte[39];
        achievedSet = new boolean[39];
        // A one-element row names a stat; the three- or four-element rows after it, up to the next
        // one-element row, are its thresholds: low, high, message id, and an optional second
        // message id.
        statEvents = new short[][]{{13}, {1, 1, 505}, {10, 10, 506}, {25, 25, 508}, {45, 45, 510, 756}, {60, 60, 512},
                {85, 85, 514}, {16}, {1, 1, 516}, {10, 10, 517}, {25, 25, 519}, {35, 35, 521, 757}, {60, 60, 523},
                {80, 80, 525}, {17}, {10, 10, 528}, {25, 25, 530}, {45, 45, 532}, {60, 60, 534}, {90, 90, 536}, {19},
                {10, 10, 539}, {20, 20, 541}, {40, 40, 543}, {61, 61, 545}, {85, 85, 547}, {20}, {10, 10, 551},
                {20, 20, 549}, {25, 25, 553}, {40, 40, 555}, {60, 60, 557}, {95, 95, 559}, {30}, {1, 1, 572},
                {10, 10, 573}, {20, 20, 575}, {35, 35, 577, 759}, {45, 45, 579}, {70, 70, 581}, {95, 95, 583}};
        iconIds = new byte[]{12, 12, 12, 18, 1, 13, 1, 1, 1, 11, 8, 18, 1, 1, 8, 1, 1, 12, 1, 8, 1, 4, 11, 13, -1, 10, 5, -1,
                18, 15, 18, 18, 6, -1, 11, 11, 9, 11, 11};
        scriptVars = new short[16];
    }

    /**
     * Slot 0 holds the day on which the equipment was set; isActive compares it with the current
     * day.
     */
    final void initEquipment()
    {
        this.equipment = new byte[3];
        this.equipment[0] = World.dayIndex;
        this.equipment[1] = this.memory[14];
    }

    final boolean isActive()
    {
        // Active units with no equipment are always active; with equipment, the stat 43 value 127
        // limits them to the day stored in equipment[0] unless memory[19] is 1.
        if (this.memory[20] == 1 && (this.equipment == null || this.stats[43] != 127 || this.equipment[0] == World.dayIndex || this.memory[19] == 1)) {
            return true;
        }
        return false;
    }

    /**
     * Positions are 8.8 fixed point: the tile is position >> 8, so x = 0x0A80 lies in tile column
     * 10.
     */
    final void setPosition(final int n, final int n2)
    {
        // The old tile is cleared first, so the unit never leaves its id in two tiles.
        final int n3 = (this.position[0] >> 8) + (this.position[1] >> 8) * World.mapWidth;
        // 0xFFFFC1FF clears bits 9 to 13, the five-bit unit id field, so only ids 0 to 31 fit.
        World.tileFlags[n3] &= 0xFFFFC1FF;
        this.position[0] = n;
        this.position[1] = n2;
        // -255 means off the map: the old tile is cleared and no new tile is marked.
        if (n == -255) {
            return;
        }
        final int n4 = (this.position[0] >> 8) + (this.position[1] >> 8) * World.mapWidth;
        World.tileFlags[n4] &= 0xFFFFC1FF;
        // the unit id is stored in bits 9..13 of the tile
        World.tileFlags[n4] |= (this.memory[6] & 0xFF) << 9;
    }

    /**
     * With b false this lays out and draws the unit and records whether it is on screen; with b
     * true it draws only the overlay for units that the first pass marked visible.
     */
    final void paint(final Graphics graphics, final boolean b) {
        if (Game.state == 18) {
            return;
        }
        final int[] array = { 0, 0 };
        final Actor actor = Game.actors[this.memory[5]];
        World.toScreen(this.position[0], this.position[1], array);
        // The animation table keeps five bytes per action after a one-byte header; byte 4 holds
        // the overlay action, and 255 means none.
        final int n = 1 + (this.memory[2] & 0xFF) * 5;
        final int n2;
        if ((n2 = (World.animTable[n + 4] & 0xFF)) != 255) {
            if (this.body == null) {
                this.body = new Actor(Game.sprites[1], 0, -63, actor);
            }
            if (this.shadowActor == null) {
                this.shadowActor = new Actor(Game.sprites[1], 0, 0, null);
            }
            this.body.setAnim(n2);
            this.shadowActor.setAnim(n2);
        }
        else {
            this.body = null;
        }
        // Screen coordinates become 8.8 fixed point; the 38-pixel shift matches the top of the
        // clip rectangle used everywhere here.
        actor.x = (array[0] + 0 << 8);
        actor.y = (array[1] + 38 << 8);
        // Action 67 is drawn with a facing-dependent offset: 1536 is 6 pixels down, and x moves 10
        // pixels left or 6 pixels right.
        if (actor.anim == 67) {
            if (actor.facing != 0) {
                actor.y += 1536;
                actor.x -= 2560;
            }
            else {
                actor.y += 1536;
                actor.x += 1536;
            }
        }
        if (!b) {
            // The bounds come back in fixed point and are converted to pixels before the overlap
            // test.
            this.bounds = actor.getBounds();
            this.bounds[0] >>= 8;
            this.bounds[1] >>= 8;
            this.bounds[2] >>= 8;
            this.bounds[3] >>= 8;
            this.alive = false;
            // The visible play area is 240x240 pixels starting at y = 38; units outside it are
            // skipped, and alive stays false so the second pass draws nothing for them.
            if (World.rectOverlaps(this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3], 0, 38, 240, 278)) {
                this.alive = true;
                actor.sprite.currentPalette = this.memory[15];
                actor.draw(graphics);
                World.drawCharacter(graphics, this);
                if (this.body != null && Game.mode == 0 && World.highlightIdx == this.memory[6]) {
                    graphics.setClip(0, 38, 240, 240);
                    // For overlay actions below 63 the overlay is anchored to effect 18's frame
                    // position rather than drawn directly.
                    if (this.body.anim < 63) {
                        World.animateActor(actor, actor.facing == 0);
                        final Actor actor6;
                        (actor6 = Game.uiActors[18]).setAnim(30);
                        actor6.frame = 1;
                        actor6.sprite.paintFrame(graphics, 30, 1, actor6.x >> 8, actor6.y >> 8, actor6.facing, 0, 0);
                        final int[] screenPos = actor6.getBounds();
                        this.shadowActor.x = screenPos[0];
                        this.shadowActor.y = screenPos[1];
                        this.shadowActor.draw(graphics);
                        this.shadowActor.update();
                        // Resetting effect 18 here lets the marker code restart it from action 29.
                        actor6.anim = -1;
                        return;
                    }
                    this.body.draw(graphics);
                    this.body.update();
                }
            }
            return;
        }
        if (!this.alive) {
            return;
        }
        graphics.setClip(0, 38, 240, 240);
        if (this == Unit.markedUnit) {
            final Actor actor6;
            int n7;
            // The marker plays action 29 once, then loops 30; n7 = 255 means the intro has
            // finished, so effect 17 is stacked on its anchor.
            if ((n7 = (actor6 = Game.uiActors[18]).anim) == -1) {
                actor6.setAnim(29);
            }
            else if (actor6.isFinished() && n7 == 29) {
                actor6.setAnim(30);
                n7 = 255;
            }
            else {
                n7 = 255;
            }
            actor6.draw(graphics);
            if (!actor6.isFinished()) {
                actor6.update();
            }
            if (n7 == 255) {
                final int[] screenPos2 = actor6.getBounds();
                final Actor actor7;
                (actor7 = Game.uiActors[17]).x = screenPos2[0];
                actor7.y = screenPos2[1];
                actor7.draw(graphics);
                if (!actor7.isFinished()) {
                    actor7.update();
                    return;
                }
            }
        }
        else {
            if (Game.mode == 0 && World.targetEntity == this.memory[6]) {
                World.drawActor(graphics, actor, true, false, true, this);
                return;
            }
            World.drawActor(graphics, actor, false, false, false, this);
        }
    }

    /**
     * Fills stats from packed NPC records for kind n; when b is false it keeps the stats that hold
     * identity and appearance, which lets an existing unit respawn as a fresh character.
     */
    private void loadFrames(final int n, final boolean b) {
        final int n2 = World.npcOffset(n, 0);
        this.stats[0] = World.npcData[n2 + 1];
        final int n5 = World.npcData[0] & 0xFF;
        // n6 is the number of stat ids listed in the header; the loop starts at 1 because stat 0
        // was set directly above.
        final int n6 = World.npcData[1 + n5 * 2] & 0xFF;
        int n7 = World.npcOffset(n, 1);
        for (int n8 = 1; n8 < n6; ++n8) {
            final int n9 = World.npcData[1 + n5 * 2 + 1 + n8] & 0xFF;
            boolean b2 = true;
            // On respawn (b false), stats 4 to 11 and ids above 35 are kept, except stat 41, which
            // is always rerolled.
            if (!b && ((n9 >= 4 && n9 <= 11) || n9 > 35)) {
                b2 = false;
            }
            if (n9 == 41) {
                b2 = true;
            }
            final int n10 = World.npcData[n7++] & 0xFF;
            // the low two bits select: fixed value, random range, or random pick from a list
            if ((n10 & 0x3) == 0) {
                if (b2) {
                    this.stats[n9] = World.npcData[n7];
                }
                ++n7;
            }
            else if ((n10 & 0x3) == 0x1) {
                if (b2) {
                    // The upper bound is exclusive, hence + 1; a stored range of 3..5 yields 3, 4
                    // or 5.
                    this.stats[n9] = GLoftMMN.randomInt(World.npcData[n7], World.npcData[n7 + 1] + 1);
                }
                n7 += 2;
            }
            else if ((n10 & 0x3) == 0x2) {
                // The upper six bits give the list length; every entry is stepped over so the
                // cursor stays aligned even when the list does not apply.
                int n11 = (n10 & 0xFC) >> 2;
                int randomInt = GLoftMMN.randomInt(0, n11);
                while (n11-- > 0) {
                    if (randomInt == 0 && b2) {
                        this.stats[n9] = World.npcData[n7];
                    }
                    ++n7;
                    --randomInt;
                }
            }
            // This reduces to stats 13 to 26, plus 41, scaled by story state 17 as a percentage;
            // at 20 a rolled 50 becomes 60, then it is clamped below the stat's maximum.
            if ((n9 >= 13 && n9 <= 33 && n9 <= 26) || n9 == 41) {
                this.stats[n9] = this.stats[n9] * (World.storyState[17] + 100) / 100;
                final int max = readStat(n9, 3);
                if (this.stats[n9] >= max) {
                    this.stats[n9] = max - 1;
                }
            }
        }
        // The cursor is shared static state that pickRandomBytes advances; the three calls below
        // must stay in this order.
        Unit.cursor = World.npcOffset(n, -1);
        this.skillIds = pickRandomBytes(null);
        this.traits = pickRandomBytes(null);
        // otherTraits excludes anything already chosen for traits.
        this.otherTraits = pickRandomBytes(this.traits);
        final int role;
        if ((role = World.npcRole(n)) >= 0) {
            // Story NPCs get a fixed name string id; other units get a random one from a range
            // chosen by stat 0.
            this.stats[1] = 474 + role;
        }
        else if (this.stats[0] == 0) {
            this.stats[1] = GLoftMMN.randomInt(402, 417);
        }
        else {
            this.stats[1] = GLoftMMN.randomInt(417, 429);
        }
        if (!b) {
            this.stats[39] = 0;
            this.stats[42] = 0;
            for (int n13 = 0; n13 < this.knowledge.length; ++n13) {
                this.knowledge[n13] = 0;
            }
        }
    }

    /**
     * n is the sprite kind (7 + 2 * stat 0), n2 the unit index, n3 the NPC kind; b skips the
     * identity and actor setup, and b2 builds the sprites now.
     */
    Unit(int n, final int n2, final int n3, final boolean b, final boolean b2) {
        try {
            this.bounds = new int[4];
            this.knowledge = new byte[112];
            this.memory = new byte[21];
            // -1 in memory[7] means no saved facing is waiting to be restored.
            this.memory[7] = -1;
            this.stats = new int[Unit.statCount];
            this.lastPos = new int[2];
            this.nextPos = new int[2];
            if (!b) {
                this.memory[4] = -1;
                this.memory[6] = (byte)n2;
                this.memory[18] = -1;
                this.memory[20] = 1;
            }
            // Unit 0 is the player: its stats come from the defaults and it owns the shared
            // cooldown array.
            if (n2 == 0) {
                Unit.cooldowns = new long[Unit.statCount];
                for (int n4 = 0; n4 < Unit.statCount; ++n4) {
                    Unit.cooldowns[n4] = -1L;
                }
                for (int n5 = 0; n5 < Unit.statCount; ++n5) {
                    this.stats[n5] = readStat(n5, 4);
                    if (n5 == 35) {
                        // Stat 35 is stored at five times the table default.
                        this.stats[n5] *= 5;
                    }
                }
                Unit.cooldowns[28] = 75L;
                Unit.cooldowns[25] = 60L;
                Unit.cooldowns[24] = 180L;
                Unit.cooldowns[22] = 70L;
                Unit.cooldowns[29] = 115L;
                Unit.cooldowns[26] = 120L;
                this.clearNotes();
            }
            else if (!b) {
                this.memory[13] = (byte)n3;
                this.loadFrames(n3, true);
                // NPCs derive their sprite kind from stat 0, overriding the argument.
                n = 7 + this.stats[0] * 2;
            }
            if (!b) {
                this.memory[0] = (byte)n;
            }
            this.position = new int[2];
            this.position[0] = 0;
            this.position[1] = 0;
            // Sprite kinds 7 and 9 map to sheet indexes 0 and 1.
            final int n7 = (n - 7) / 2;
            if (!b) {
                if (b2) {
                    this.loadSpriteSet(n, n2, true);
                }
                // Claims the first free actor slot; the player's avatar copy is made only when
                // slot 0 is taken.
                for (int i = 0; i < Game.actors.length; ++i) {
                    if (Game.actors[i] == null) {
                        this.memory[5] = (byte)i;
                        Game.actors[i] = new Actor(Game.unitSheets[n7], 0, 0, null);
                        if (i == 0) {
                            Game.effects[0] = new Actor(Game.unitSheets[n7], 0, 0, null);
                        }
                        // This return leaves the method from inside the try; if no slot is free
                        // the actor index stays 0.
                        return;
                    }
                }
            }
        }
        catch (Exception ex) {
        }
    }

    /**
     * Frees the actor slot before memory is dropped, because the slot index is read from memory.
     */
    final void release()
    {
        this.stats = null;
        Game.actors[this.memory[5]] = null;
        this.memory = null;
        this.position = null;
        this.lastPos = null;
        this.nextPos = null;
        System.gc();
    }

    /**
     * Each player kind owns 126 bytes of grid data: 63 for the first index set and then 63 for the
     * second; n takes priority when it is non-negative.
     */
    static void setGridValue(final int n, final int n2, final byte b) {
        final int n3 = Game.units[0].stats[0] * 126;
        if (n >= 0) {
            Game.gridData[n3 + n] = b;
            return;
        }
        if (n2 >= 0) {
            Game.gridData[n3 + 63 + n2] = b;
        }
    }

    /**
     * Pass n = -1 to read from the second half; any other n reads the first.
     */
    static int findItem(final int n, final int n2) {
        final int n3 = Game.units[0].stats[0] * 126;
        if (n != -1) {
            return Game.gridData[n3 + n];
        }
        return Game.gridData[n3 + 63 + n2];
    }

    // Rebuilds the player's look from the outfit still worn (stats 6 to 9), dropping a shop preview.
    static void restoreOutfit() {
        final Unit player = Game.units[0];
        Unit.frameIndex[player.stats[0]] = 0;
        player.loadSpriteSet((player.stats[0] << 1) + 7, 0, true);
    }

    /**
     * Builds the composited frames for one character into the next free image set of the shared
     * sheet; the player (n2 = 0) uses its own parts, and NPCs either copy parts from other units
     * or use their own stats.
     */
    final void loadSpriteSet(final int n, final int n2, final boolean b) {
        // During story state 2 values 8 to 19 on level 30, certain parts are blanked and frames
        // above 112 are still built.
        final boolean b2 = Game.location == 30 && World.storyState[2] >= 8 && World.storyState[2] <= 19;
        Unit unit = this;
        final int n3 = (n - 7) / 2;
        final SpriteSheet sheet = Game.unitSheets[n3];
        final byte byte1 = Unit.frameIndex[n3];
        if (b) {
            this.memory[15] = byte1;
        }
        if (sheet.imageCache == null) {
            sheet.imageCache = new Image[sheet.paletteCount][];
        }
        final int[] array = new int[6];
        final int[] array2 = new int[6];
        for (int i = 0; i < 6; ++i) {
            array[i] = -1;
        }
        if (n2 == 0) {
            array[4] = this.stats[8] + 1;
            array2[4] = (this.stats[9] & 0xFF);
            array[5] = this.stats[4] + 1;
            array2[5] = (this.stats[5] & 0xFF);
            array[3] = 1;
            // The offset of 40 ties this palette to stat 9 while keeping it different, wrapped to
            // the available palette count.
            array2[3] = ((this.stats[9] & 0xFF) + 40) % Game.sheetGroups[n3][4].paletteCount;
            if (this.stats[6] != -1) {
                // Each anchor entry is three bytes: the part for slot 2, the part for slot 0, and
                // a palette offset.
                final byte b3 = Game.anchorTable[n3][this.stats[6] * 3 + 0];
                final byte b4 = Game.anchorTable[n3][this.stats[6] * 3 + 1];
                final byte b5 = Game.anchorTable[n3][this.stats[6] * 3 + 2];
                this.stats[43] = b3;
                array[2] = b3 + 1;
                array2[2] = (this.stats[7] & 0xFF);
                this.stats[44] = b4;
                array[0] = b4 + 1;
                array2[0] = ((this.stats[7] & 0xFF) + b5);
                array2[0] %= Game.sheetGroups[n3][0].paletteCount;
            }
            // A value of 0 marks a slot to draw from the fallback palette instead of a part image.
            if (this.stats[6] == -1 || Game.location == 36) {
                array[2] = 0;
                array[0] = 0;
                array[4] = 0;
            }
            array[1] = array[0];
            array2[1] = (array2[0] & 0xFF);
            final SpriteSheet hairSheet = Game.sheetGroups[0][5];
            final byte perStyle = Game.groupSizes[0][5];
            // Preview uses the last style group of the hair sheet; with 30 frames and 6 per style,
            // frames 24 to 29.
            final int first = (hairSheet.frameCount / perStyle - 1) * perStyle;
            Unit.previewImages = new Image[perStyle];
            for (int j = first; j < first + perStyle; ++j) {
                hairSheet.buildImages(array2[5] & 0xFF, j, j, -1, hairSheet.paletteCount - 2);
                Unit.previewImages[j - first] = hairSheet.imageCache[hairSheet.paletteCount - 2][j];
            }
        }
        else {
            if (!b) {
                // borrow body parts from random units of the same kind
                final int[] array3 = new int[6];
                for (int k = 0; k < 6; ++k) {
                    array3[k] = -1;
                }
                final byte byte3 = this.memory[15];
                final int[] array4 = new int[6];
                for (int l = 0; l < sheet.frameCount; ++l) {
                    final byte b6;
                    if ((b6 = Game.bodyPartMap[n3][l]) > 0 && b6 != 0 && b6 != 1 && b6 != 3 && b6 != 5) {
                        // This loops until a matching donor wins the roughly 10% roll; if no other
                        // unit matches stat 0, it never ends.
                        while (array3[b6] == -1) {
                            for (int n5 = 1; n5 < Game.units.length; ++n5) {
                                if ((unit = Game.units[n5]) != null && unit.stats[0] == this.stats[0] && (unit.memory[20] != 0 || n5 == 0) && GLoftMMN.randomInt(0, 100) <= 10) {
                                    array3[b6] = n5;
                                    break;
                                }
                            }
                        }
                        int n6 = -1;
                        boolean b11 = true;
                        if (b6 == 2) {
                            n6 = unit.stats[6];
                        }
                        else if (b6 == 5) {
                            n6 = unit.stats[4];
                            // Donor hair values in the last two styles are not copied.
                            if (n6 >= Game.sheetGroups[n3][5].frameCount / Game.groupSizes[n3][5] - 2) {
                                b11 = false;
                            }
                        }
                        else if (b6 == 4) {
                            n6 = unit.stats[8];
                        }
                        if (b11) {
                            final SpriteSheet partSheet = Game.sheetGroups[n3][b6];
                            // Copies the already-built frame from image set 0 of the part sheet;
                            // it assumes that set exists.
                            sheet.imageCache[byte3][l] = partSheet.imageCache[0][array4[b6] + n6 * Game.groupSizes[n3][b6]];
                        }
                        ++array4[b6];
                    }
                }
                return;
            }
            final Unit player = Game.units[0];
            array[2] = this.stats[6] + 1;
            array2[2] = (this.stats[7] & 0xFF);
            array[4] = this.stats[8] + 1;
            array2[4] = (this.stats[9] & 0xFF);
            array[5] = this.stats[4] + 1;
            array2[5] = (this.stats[5] & 0xFF);
            if (b2) {
                array[2] = 0;
                array2[2] = 0;
                array[4] = 0;
                array2[4] = 0;
            }
            if (this.stats[0] == 0) {
                array[3] = 1;
            }
            else {
                // NPCs of a different kind from the default borrow body part 3 from the player's
                // stat 10.
                array[3] = player.stats[10] + 1;
            }
            array2[3] = (player.stats[11] & 0xFF);
            array[0] = 0;
            array2[0] = 0;
            array[1] = array[0];
            array2[1] = array2[0];
        }
        final int[] array5 = new int[6];
        final SpriteSheet baseSheet = Game.unitSheets[0];
        if (sheet.imageCache[byte1] == null) {
            sheet.imageCache[byte1] = new Image[sheet.frameCount];
        }
        // Frames marked -1 are shared body frames: sheet 0 uses frames 64 to 112 directly, while
        // the other sheet's frame 69 maps to base frame 64.
        for (int n10 = 0; n10 < sheet.frameCount; ++n10) {
            final byte b7;
            if ((b7 = Game.bodyPartMap[n3][n10]) == -1) {
                int n11;
                if (n3 == 0) {
                    n11 = n10;
                }
                else {
                    n11 = n10 - 69 + 64;
                }
                if (n11 >= 64 && n11 < 113) {
                    if (baseSheet.imageCache == null || baseSheet.imageCache[0] == null || baseSheet.imageCache[0][n11] == null) {
                        baseSheet.buildImages(0, n11, n11, -1, 0);
                    }
                    sheet.imageCache[byte1][n10] = baseSheet.imageCache[0][n11];
                }
                else {
                    boolean b8 = true;
                    if (b2) {
                        if (n11 >= 113) {
                            b8 = true;
                        }
                    }
                    else if (n11 >= 113) {
                        b8 = false;
                    }
                    if (b8) {
                        if (sheet.imageCache == null || sheet.imageCache[0] == null || sheet.imageCache[0][n10] == null) {
                            sheet.buildImages(0, n10, n10, -1, 0);
                        }
                        sheet.imageCache[byte1][n10] = sheet.imageCache[0][n10];
                    }
                }
            }
            else if (array[b7] == 0) {
                // The last palette is reserved for blank parts, and it is built on demand.
                final int n12 = sheet.paletteCount - 1;
                final boolean b10 = sheet.imageCache != null && sheet.imageCache[n12] != null && sheet.imageCache[n12][n10] != null;
                if (!b10) {
                    sheet.buildImages(0, n10, n10, -1, n12);
                }
                if (sheet.imageCache[byte1] == null) {
                    sheet.imageCache[byte1] = new Image[sheet.frameCount];
                }
                sheet.imageCache[byte1][n10] = sheet.imageCache[n12][n10];
            }
            else {
                SpriteSheet sheetGroup = Game.sheetGroups[n3][b7];
                final int n16 = array5[b7];
                int n17 = n3;
                final int n18 = array[b7];
                boolean n19 = false;
                if (b7 == 5) {
                    // hair styles continue into the extra lists of the other group
                    int n20 = array[5] - 1;
                    // Style numbers past the sheet's own count continue into sizeTable (kind 0) or
                    // bufferTable (others) on group 1 or group 0.
                    int n21 = Game.sheetGroups[n3][5].frameCount / Game.groupSizes[n3][5];
                    if (this.stats[0] == 0) {
                        // For kind 0 the sheet's last style is skipped, since it is used for the
                        // preview above.
                        --n21;
                    }
                    unit.memory[1] = (byte)n21;
                    final boolean b14 = this.stats[0] == 0;
                    if (b14) {
                        unit.memory[1] += Unit.sizeTable.length;
                    }
                    else {
                        unit.memory[1] += Unit.bufferTable.length;
                    }
                    final int n22;
                    if (b14) {
                        n22 = n21 - 1;
                    }
                    else {
                        n22 = unit.memory[1] - 1;
                    }
                    if (n20 == unit.memory[1] - 1) {
                        n19 = true;
                        if (!b14) {
                            n17 = 0;
                            n20 = Unit.bufferTable[n20 - n21];
                        }
                        else {
                            n20 = n22;
                        }
                    }
                    else if (n20 >= n22 && this.stats[0] == 0) {
                        ++n20;
                    }
                    if (!n19 && n20 >= n21) {
                        final int n23 = n20 - n21;
                        if (b14) {
                            n17 = 1;
                            n20 = Unit.sizeTable[n23];
                        }
                        else {
                            n17 = 0;
                            n20 = Unit.bufferTable[n23];
                        }
                    }
                    sheetGroup = Game.sheetGroups[n17][b7];
                    array[b7] = n20 + 1;
                }
                // Frames of a part are consecutive within a style block: the index is the running
                // count plus style times group size.
                final int n24 = n16 + (array[b7] - 1) * Game.groupSizes[n17][b7];
                // In states 17 and 18 the image is always rebuilt, so palette changes take effect.
                if (Game.state == 17 || Game.state == 18 || sheetGroup.imageCache == null || sheetGroup.imageCache[0] == null || sheetGroup.imageCache[0][n24] == null) {
                    sheetGroup.buildImages(array2[b7], n24, n24, -1, 0);
                }
                if (sheet.imageCache[byte1] == null) {
                    sheet.imageCache[byte1] = new Image[sheet.frameCount];
                }
                sheet.imageCache[byte1][n10] = sheetGroup.imageCache[0][n24];
                ++array5[b7];
                // The original style is restored, because the remap above changes array[b7] for
                // each frame.
                array[b7] = n18;
            }
        }
        // Advances to the next image set, so each call uses a fresh set.
        ++Unit.frameIndex[n3];
    }

    /**
     * With b false this loads the part sheets from resources /5 and /6 and the shared palettes
     * from /7; with b true it only rebuilds image caches.
     */
    static void loadPlayerSprites(final boolean b) {
        if (!b) {
            Game.sheetGroups = new SpriteSheet[2][];
        }
        for (int i = 0; i < 2; ++i) {
            if (!b) {
                if (i == 0) {
                    GLoftMMN.openPack("/5");
                }
                else {
                    GLoftMMN.openPack("/6");
                }
                Game.sheetGroups[i] = new SpriteSheet[6];
            }
            for (int j = 0; j < 6; ++j) {
                if (!b) {
                    Game.loadSprite(0 + j, Game.sheetGroups[i], j, false, false, 1, false);
                    final SpriteSheet sheet;
                    (sheet = Game.sheetGroups[i][j]).groupOffsets = null;
                    sheet.partData = null;
                    sheet.groupSizes = null;
                    sheet.anchorData = null;
                    sheet.seqIds = null;
                    sheet.partData = null;
                    sheet.seqFrames = null;
                    sheet.seqOffsets = null;
                    System.gc();
                }
                else {
                    Game.sheetGroups[i][j].clearImageCache();
                    Game.sheetGroups[i][j].releaseBuffers();
                }
            }
            if (!b) {
                GLoftMMN.closePack();
            }
        }
        if (!b) {
            GLoftMMN.openPack("/7");
            final SpriteSheet sheet2;
            // Palettes are read only once: afterwards paletteCount is no longer 1.
            if ((sheet2 = Game.sheetGroups[0][0]).paletteCount == 1) {
                GLoftMMN.sys_pos(0);
                final int l = GLoftMMN.sys_r1();
                sheet2.paletteCount = l;
                sheet2.palettes = new int[l][];
                final byte[] entry = new byte[16];
                for (int k = 0; k < l; ++k) {
                    GLoftMMN.readBytesRange(entry, 0, 16);
                    sheet2.palettes[k] = new int[8];
                    for (int n2 = 0; n2 < 8; ++n2) {
                        // Each palette entry is 16 bytes, eight little-endian 16-bit colours
                        // passed to toArgb.
                        sheet2.palettes[k][n2] = World.toArgb((entry[n2 * 2 + 0] & 0xFF) | ((entry[n2 * 2 + 1] & 0xFF) << 8));
                    }
                }
                for (int n3 = 0; n3 < 2; ++n3) {
                    for (int n = 0; n < 6; ++n) {
                        // Group 5 (hair) has its own palette set, read from entry 1.
                        if (n != 5) {
                            Game.sheetGroups[n3][n].palettes = Game.sheetGroups[0][0].palettes;
                            Game.sheetGroups[n3][n].paletteCount = l;
                        }
                    }
                }
                GLoftMMN.sys_pos(1);
                final int n4 = GLoftMMN.sys_r1();
                final SpriteSheet sheet3;
                (sheet3 = Game.sheetGroups[0][5]).paletteCount = n4;
                sheet3.palettes = new int[n4][];
                for (int n6 = 0; n6 < n4; ++n6) {
                    GLoftMMN.readBytesRange(entry, 0, 16);
                    sheet3.palettes[n6] = new int[8];
                    for (int n7 = 0; n7 < 8; ++n7) {
                        sheet3.palettes[n6][n7] = World.toArgb((entry[n7 * 2 + 0] & 0xFF) | ((entry[n7 * 2 + 1] & 0xFF) << 8));
                    }
                }
                for (int n8 = 0; n8 < 2; ++n8) {
                    Game.sheetGroups[n8][5].palettes = Game.sheetGroups[0][5].palettes;
                    Game.sheetGroups[n8][5].paletteCount = n4;
                }
            }
            GLoftMMN.closePack();
        }
    }

    /**
     * Adds n2 to stat n and clamps it to the stat's table range; stat 35 is clamped to
     * 0..1,000,000,000 instead.
     */
    final void changeStat(final int n, final int n2)
    {
        if (n == 35) {
            final int old;
            // lastChanged keeps the value before the change, for callers to compare.
            Unit.lastChanged = old = this.stats[35];
            this.stats[35] += n2;
            if (this.stats[35] < 0) {
                this.stats[35] = 0;
            }
            if (this.stats[35] > 1000000000) {
                this.stats[35] = 1000000000;
            }
            this.onStatChanged(35, old, this.stats[35]);
            return;
        }
        final int readStat = readStat(n, 2);
        final int readStat2 = readStat(n, 3);
        final int n8 = this.stats[n];
        this.stats[n] += n2;
        if (this.stats[n] < readStat) {
            this.stats[n] = readStat;
        }
        if (this.stats[n] > readStat2) {
            this.stats[n] = readStat2;
        }
        // Stat 39 always notifies, even when clamping leaves it unchanged.
        if (n == 39 || this.stats[n] != n8) {
            this.onStatChanged(n, n8, this.stats[n]);
        }
    }

    /**
     * Stat record layout: a 16-bit field, then a byte at +2, min at +3, max at +4, default at +5,
     * range count at +6, then four-byte ranges.
     */
    static int readStat(final int n, final int n2) {
        int n3 = 0;
        int n4 = Unit.statOffsets[n];
        if (n2 > 0) {
            if (n2 == 1) {
                n4 += 2;
            }
            else if (n2 == 2) {
                n4 += 3;
            }
            else if (n2 == 3) {
                n4 += 4;
            }
            else if (n2 == 4) {
                n4 += 5;
            }
            else if (n2 == 5) {
                n4 += 6;
            }
            // minimum and maximum are signed except for stats 36..38
            if (n2 == 2 || n2 == 3) {
                if (n == 36 || n == 37 || n == 38) {
                    n3 = (Unit.statData[n4] & 0xFF);
                }
                else {
                    n3 = Unit.statData[n4];
                }
            }
            else {
                n3 = (Unit.statData[n4] & 0xFF);
            }
        }
        else {
            // Field 0 is a little-endian 16-bit value, for example a string id.
            n3 = (Unit.statData[n4 + 0] & 0xFF) | ((Unit.statData[n4 + 1] & 0xFF) << 8);
        }
        return n3;
    }

    /**
     * Returns the 16-bit id of the first range containing n2 (bounds inclusive and signed), or -1.
     */
    static int findStatRange(final int n, final int n2) {
        final int readStat = readStat(n, 5);
        for (int i = 0; i < readStat; ++i) {
            final int n3 = Unit.statOffsets[n] + 7 + i * 4;
            final byte b = Unit.statData[n3 + 2];
            final byte b3 = Unit.statData[n3 + 3];
            final int n5 = (Unit.statData[n3 + 0] & 0xFF) | ((Unit.statData[n3 + 1] & 0xFF) << 8);
            if (n2 >= b && n2 <= b3) {
                return n5;
            }
        }
        return -1;
    }

    /**
     * Leaves the array untouched when no range matches.
     */
    static void findStatSegment(final int n, final int n2, final int[] array) {
        final int readStat = readStat(n, 5);
        for (int i = 0; i < readStat; ++i) {
            final int n3 = Unit.statOffsets[n] + 7 + i * 4;
            final byte b = Unit.statData[n3 + 2];
            final byte b3 = Unit.statData[n3 + 3];
            if (n2 >= b && n2 <= b3) {
                array[0] = Unit.statData[n3 + 2];
                array[1] = Unit.statData[n3 + 3];
                array[2] = i;
                return;
            }
        }
    }

    /**
     * Offsets are found by walking the records: each is 7 bytes plus 4 per range.
     */
    static void loadStatTable() {
        GLoftMMN.openPack("/4");
        Unit.statData = GLoftMMN.readData(0);
        Unit.statCount = Unit.statData[0];
        Unit.statOffsets = new int[Unit.statCount];
        int i = 1;
        for (int j = 0; j < Unit.statCount; ++j) {
            Unit.statOffsets[j] = i;
            i += Unit.statData[i + 6] * 4;
            i += 7;
        }
    }

    private static void queueMessage(final int n, final int n2) {
        setMessage(GLoftMMN.getString(n), n2);
    }

    static void setMessage(final String str, final int n) {
        Unit.noticeText = str;
        // A leading '~' is a marker removed from the notice; this assumes str is not empty.
        if (Unit.noticeText.charAt(0) == '~') {
            Unit.noticeText = Unit.noticeText.substring(1, Unit.noticeText.length());
        }
        // Bit 8 marks a notice as pending; the low byte holds the notice kind.
        Unit.flags = ((n & 0xFF) | 0x100);
        Unit.startTime = World.gameTime;
    }

    static void pushMessage(final int n) {
        // Message 883 is shown only once, as guarded by story flag 11.
        if (n == 883) {
            if (World.storyFlags[11] != 0) {
                return;
            }
            World.storyFlags[11] = 1;
        }
        addMessage(GLoftMMN.getString(n));
    }

    /**
     * The title is picked from whichever of stats 13, 19 and 30 is largest; ties keep the earlier
     * one.
     */
    private void buildTitle() {
        int n = 0;
        final int[] array = { 13, 19, 30 };
        for (int i = 1; i < 3; ++i) {
            if (this.stats[array[i]] > this.stats[array[n]]) {
                n = i;
            }
        }
        final int n2;
        if ((n2 = array[n]) == 13) {
            titleText = GLoftMMN.getString(843);
        }
        else if (n2 == 19) {
            titleText = GLoftMMN.getString(844);
        }
        else {
            titleText = GLoftMMN.getString(845);
        }
        subtitleText = GLoftMMN.getString(readStat(this.skillIds[0] & 0xFF, 0));
    }

    /**
     * Refreshes day-dependent availability and then fires due story timers; b skips everything.
     */
    static void checkTimers(final boolean b) {
        final long gameTime = World.gameTime;
        if (b) {
            return;
        }
        final byte bc2;
        if ((bc2 = World.storyState[2]) >= 22 && bc2 <= 23 || (bc2 >= 0 && bc2 < 8)) {
            Unit.achieved[29] = 0;
            Unit.achieved[9] = 0;
            Unit.achieved[32] = 0;
            Unit.achieved[33] = 0;
        }
        else {
            Unit.achieved[29] = 1;
            Unit.achieved[9] = 1;
            Unit.achieved[32] = 1;
            Unit.achieved[33] = 1;
        }
        if (bc2 >= 2 && bc2 < 11) {
            Unit.achieved[21] = 0;
        }
        else {
            Unit.achieved[21] = 1;
        }
        // Timers fire only in the main game mode with no state change pending.
        if (Game.mode != 0 || Game.nextMode != -1) {
            return;
        }
        for (int i = 0; i < 5; ++i) {
            final long n;
            // A timer of 0 is disarmed, and one in the future is not yet due.
            if ((n = Unit.timers[i]) > 0L && gameTime >= n) {
                boolean b2 = true;
                switch (i) {
                    case 0: {
                        // On these levels timer 0 stays armed and fires later elsewhere.
                        if (Game.location >= 0 && Game.location <= 2 || Game.location == 5) {
                            b2 = false;
                            break;
                        }
                        if (World.storyState[6] != 3 && World.storyState[0] < 40) {
                            pushMessage(498);
                            pushMessage(499);
                            setStateByte(6, 1);
                            Unit.achieved[0] = 0;
                            Unit.achieved[1] = 0;
                            b2 = false;
                            // Rearms itself instead of clearing, since b2 is false.
                            Unit.timers[0] = World.gameTime + 4320000L;
                        }
                        break;
                    }
                    case 1: {
                        setStateByte(1, 1);
                        pushMessage(847);
                        pushMessage(500);
                        pushMessage(501);
                        pushMessage(502);
                        pushMessage(503);
                        pushMessage(504);
                        pushMessage(754);
                        pushMessage(755);
                        break;
                    }
                    case 3: {
                        setStateByte(4, 12);
                        pushMessage(652);
                        Unit.actionKind = 5;
                        final String string = GLoftMMN.getString(647);
                        final String string2 = GLoftMMN.getString(648);
                        final String string3 = GLoftMMN.getString(649);
                        if (Game.units[0].stats[0] == 1) {
                            setMessage(string + " " + string2 + " " + string3, 2);
                        }
                        else {
                            setMessage(string + " " + string2 + " " + string3, 13);
                        }
                        World.storyState[31] = 0;
                        Game.pendingStage = 0;
                        break;
                    }
                    case 4: {
                        pushMessage(846);
                        setStateByte(13, 0);
                        Game.units[0].changeStat(24, -Game.units[0].stats[24]);
                        Game.pendingStage = 26;
                        World.storyState[31] = 0;
                        break;
                    }
                    default:
                        break;
                }
                if (b2) {
                    Unit.timers[i] = 0L;
                }
            }
        }
    }

    /**
     * Starts a new game: clears achievements, sets the clock to 540000 and gives the player 50
     * money.
     */
    static void resetState() {
        for (int i = 0; i < 39; ++i) {
            Unit.achieved[i] = 0;
            Unit.achievedSet[i] = true;
        }
        Unit.achieved[1] = 1;
        // Timer 1 is computed from the clock value before it is reset below.
        Unit.timers[1] = World.gameTime + 333L;
        World.gameTime = 540000L;
        World.timeSpeed = 100L;
        World.lastMinute = -1;
        if (World.moneyBackup != null) {
            for (int j = 0; j < World.moneyBackup.length; ++j) {
                World.moneyBackup[j] = 0;
            }
        }
        Game.units[0].stats[35] = 50;
        Unit.actionKind = -1;
    }

    /**
     * Runs the periodic stat drifts; a cooldown hits 0 when its tick expires and is rearmed with
     * its period.
     */
    final void updateCooldowns()
    {
        for (int i = 0; i < Unit.statCount; ++i) {
            if (Unit.cooldowns[i] == 0L) {
                switch (i) {
                    case 22: {
                        this.changeStat(22, -1);
                        Unit.cooldowns[22] = 70L;
                        break;
                    }
                    case 24: {
                        this.changeStat(24, -1);
                        Unit.cooldowns[24] = 180L;
                        break;
                    }
                    case 25: {
                        this.changeStat(25, 1);
                        Unit.cooldowns[25] = 60L;
                        break;
                    }
                    case 26: {
                        this.changeStat(26, -10);
                        Unit.cooldowns[26] = 120L;
                        break;
                    }
                    case 28: {
                        this.changeStat(28, 2);
                        Unit.cooldowns[28] = 75L;
                        break;
                    }
                    case 29: {
                        // Stat 29 does not rise while the player's action is 56.
                        if (Game.actors[0].anim != 56) {
                            this.changeStat(29, 6);
                        }
                        Unit.cooldowns[29] = 115L;
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Reacts to stat n moving from n2 to n3; stats with a statEvents header return after their
     * thresholds.
     */
    private void onStatChanged(final int n, final int n2, final int n3) {
        final Unit unit = Game.units[0];
        // a stat with a threshold table only fires the table's messages
        int n9 = 0;
        while (n9 < Unit.statEvents.length) {
            if (Unit.statEvents[n9].length != 1 || Unit.statEvents[n9][0] != n) {
                ++n9;
                continue;
            }
            ++n9;
            for (; n9 < Unit.statEvents.length && Unit.statEvents[n9].length != 1; ++n9) {
                // A threshold fires only on an upward crossing: new value at or above low, old
                // value below high.
                if (n3 >= Unit.statEvents[n9][0] && n2 < Unit.statEvents[n9][1]) {
                    pushMessage(Unit.statEvents[n9][2]);
                    if (Unit.statEvents[n9].length == 4) {
                        pushMessage(Unit.statEvents[n9][3]);
                    }
                }
            }
            break;
        }
        // n9 ends before the end of the table only when stat n had a header.
        if (n9 != Unit.statEvents.length) {
            return;
        }
        if (n == 22) {
            // A drop from above 37 to below 36 triggers the message and a bigger penalty; any
            // other value below 40 costs 2 of stat 16.
            if (n3 < 36 && n2 > 37) {
                pushMessage(675);
                unit.changeStat(17, -2);
            }
            else if (n3 < 40) {
                unit.changeStat(16, -2);
            }
        }
        if (n == 24) {
            if (n3 >= 50 && n2 < 50) {
                unit.addNote((byte)13, (byte)0, 799);
            }
            else if (n3 >= 80 && n2 < 80) {
                pushMessage(355);
            }
            else if (n3 < 50 && n2 >= 50) {
                unit.removeNote((byte)13);
            }
        }
        if (n == 25) {
            if (n3 >= 50 && n2 < 50) {
                unit.addNote((byte)22, (byte)0, 800);
            }
            else if (n3 < 50) {
                unit.removeNote((byte)22);
            }
            else if (n3 >= 85 && n2 < 85) {
                pushMessage(562);
            }
        }
        if (n == 28) {
            if (n3 >= 35 && n2 < 35) {
                unit.addNote((byte)34, (byte)0, 798);
            }
            else if (n3 < 35) {
                unit.removeNote((byte)34);
            }
            if (n3 >= 55 && n2 < 55) {
                pushMessage(758);
                unit.changeStat(30, -3);
            }
            if (n3 >= 70 && n2 < 70) {
                pushMessage(569);
            }
            else if (n3 >= 85 && n2 < 85) {
                pushMessage(570);
            }
        }
        if (n == 29) {
            final boolean b = Game.actors[0].anim != 56;
            if (n3 >= 55 && n2 < 55 && b) {
                unit.addNote((byte)20, (byte)0, 801);
                unit.changeStat(16, -1);
                pushMessage(676);
            }
            else if (n3 >= 55 && n3 >= n2 && b) {
                unit.changeStat(16, -1);
                pushMessage(676);
            }
            else if (n3 < 50) {
                unit.removeNote((byte)20);
            }
            if (n3 >= 75 && n2 < 75 && b) {
                pushMessage(571);
            }
        }
        // First reaching 100 money advances the story to state 6.
        if (n == 35 && n3 >= 100 && n2 < 100 && World.storyState[0] < 6) {
            setStateByte(0, 6);
            setStateByte(6, 1);
            if (Game.units[0].stats[0] == 1) {
                queueMessage(612, 2);
            }
            else {
                queueMessage(612, 13);
            }
            Unit.actionKind = 0;
            setStateByte(3, 3);
        }
        if (n == 36) {
            if (n3 == 1 && n2 == 0) {
                pushMessage(677);
            }
            if (n3 > n2) {
                if (World.storyState[8] == 1 && Game.location == 14) {
                    setFlagByte(6, World.storyFlags[6] + 1);
                    if (World.storyFlags[6] == 1) {
                        setStateByte(8, 4);
                        pushMessage(658);
                        if (Game.units[0].stats[0] == 1) {
                            setMessage(GLoftMMN.getString(659), 2);
                        }
                        else {
                            setMessage(GLoftMMN.getString(659), 13);
                        }
                        Unit.dirty = true;
                        setStateByte(0, 24);
                    }
                    else {
                        pushMessage(662);
                        Unit.dirty = true;
                    }
                }
                if (World.targetEntity > 0 && World.npcRole(Game.units[World.targetEntity].memory[13]) == -1) {
                    pushMessage(883);
                }
            }
            // At each total of stat 36, story state 17 rises, and that raises NPC stat rolls in
            // loadFrames.
            if (n3 == 10 && World.storyState[17] < 10) {
                pushMessage(772);
                setStateByte(17, 10);
            }
            else if (n3 == 20 && World.storyState[17] < 20) {
                pushMessage(772);
                setStateByte(17, 20);
            }
            else if (n3 == 30 && World.storyState[17] < 30) {
                pushMessage(772);
                setStateByte(17, 30);
            }
            else if (n3 == 35 && World.storyState[17] < 35) {
                pushMessage(772);
                setStateByte(17, 40);
            }
            else if (n3 == 40 && World.storyState[17] < 50) {
                pushMessage(772);
                setStateByte(17, 50);
            }
        }
        if (n == 37 && World.targetEntity > 0 && World.npcRole(Game.units[World.targetEntity].memory[13]) == -1) {
            pushMessage(883);
        }
        if (n == 39) {
            // The last two history entries are the dialogue option pair just taken.
            final int d2 = World.npcRole(this.memory[13]);
            final byte b2 = Game.history[Game.menuLevel - 2];
            final byte b3 = Game.history[Game.menuLevel - 1];
            final int d3 = World.findSubmenu(b2, -1);
            final byte b4 = World.menuTree[d3 + 0];
            final int d4 = World.findSubmenu(b2, b3);
            final byte b5 = World.menuTree[d4 + 0];
            this.applyStatChanges();
            // A drop while stat 40 is below 41 with stat 42 pending cancels it and raises the
            // player's stat 38.
            if (n3 < n2 && this.stats[40] < this.stats[41] && this.stats[42] > 0 && d2 == -1) {
                pushMessage(760);
                unit.changeStat(38, 1);
                this.stats[42] = 0;
                return;
            }
            if ((b4 == 65 || b4 == 66) && this.stats[42] == 0 && this.stats[40] >= this.stats[41] && !checkCondition(11, this, false)) {
                pushMessage(637);
            }
            if (b4 == 67 && (b5 == 78 || b5 == 77) && this.stats[42] == 0 && this.stats[40] >= this.stats[41] && n3 >= n2) {
                this.changeStat(42, this.stats[40]);
            }
            // Range ids of stat 39 behave as relationship levels; crossing into 287 or above
            // raises stat 36, and falling back below 287 lowers it.
            final int n8 = findStatRange(39, n2);
            final int findStatRange;
            if ((findStatRange = findStatRange(39, n3)) > n8) {
                if (findStatRange > n8 && n8 < 287 && findStatRange > 286) {
                    unit.changeStat(36, 1);
                }
                if (findStatRange == 285) {
                    if (!isInParty(this)) {
                        addToParty(this);
                        if (d2 == 3 || d2 == 14) {
                            setStateByte(4, 1);
                        }
                    }
                }
                else if (findStatRange == 286) {
                    if (d2 == 0) {
                        pushMessage(497);
                        pushMessage(638);
                        setStateByte(5, 1);
                        Unit.achieved[17] = 1;
                        Game.pendingStage = 17;
                    }
                    else if (d2 == 4 && World.storyState[3] < 2) {
                        setStateByte(3, 2);
                        pushMessage(626);
                        pushMessage(627);
                        Unit.dirty = true;
                        final int n4 = unit.stats[35];
                        unit.changeStat(35, 100);
                        World.moneyBackup[70] = n4;
                        World.moneyBackup[71] = n4 + 100;
                    }
                    else if (World.storyState[4] < 2 && (d2 == 3 || d2 == 14 || d2 == 9 || d2 == 15 || d2 == 10 || d2 == 16)) {
                        pushMessage(629);
                        pushMessage(639);
                        setStateByte(4, 2);
                        pushMessage(776);
                        if (Game.units[0].stats[0] == 1) {
                            setMessage(GLoftMMN.getString(663), 2);
                        }
                        else {
                            setMessage(GLoftMMN.getString(663), 13);
                        }
                        Unit.actionKind = 0;
                        Game.pendingStage = 1;
                    }
                    else if (d2 == 8) {
                        setFlagByte(4, 1);
                        if (World.storyState[0] == 24) {
                            setStateByte(0, 25);
                        }
                        Unit.achieved[19] = 1;
                        pushMessage(664);
                        Unit.dirty = true;
                    }
                    else if (d2 == 11) {
                        setStateByte(0, 26);
                        pushMessage(679);
                        if (Game.units[0].stats[0] == 1) {
                            setMessage(GLoftMMN.getString(680), 2);
                        }
                        else {
                            setMessage(GLoftMMN.getString(680), 13);
                        }
                        Unit.actionKind = 4;
                        Unit.dirty = true;
                    }
                    else if (d2 == -1 && World.storyState[16] == 0) {
                        setStateByte(16, 1);
                        pushMessage(761);
                        pushMessage(762);
                    }
                }
                else if (findStatRange == 287) {
                    if (d2 == 12) {
                        setStateByte(0, 40);
                        pushMessage(681);
                        pushMessage(682);
                        Unit.dirty = true;
                        if (Game.units[0].stats[0] == 1) {
                            setMessage(GLoftMMN.getString(683), 2);
                        }
                        else {
                            setMessage(GLoftMMN.getString(683), 13);
                        }
                        Unit.actionKind = 2;
                        Unit.achieved[20] = 1;
                        Unit.unlocked[20] = 1;
                    }
                    else {
                        if (d2 == 22) {
                            setStateByte(0, 46);
                            // Plays action 87 with the actor's current facing and ends the
                            // reaction.
                            this.setAction(87, (Game.actors[this.memory[5]].facing != 0) ? 1 : 0, -1);
                            pushMessage(684);
                            setMessage(GLoftMMN.getString(684), 22);
                            Unit.dirty = true;
                            return;
                        }
                        if (d2 == 19) {
                            setStateByte(0, 42);
                        }
                    }
                }
                else if (findStatRange == 288) {
                    addMessage(GLoftMMN.getString(593) + GLoftMMN.getString(this.stats[1]));
                    if (World.targetEntity > 0 && World.npcRole(Game.units[World.targetEntity].memory[13]) == -1) {
                        pushMessage(883);
                    }
                }
                else if (findStatRange == 289) {
                    addMessage(GLoftMMN.getString(657) + " " + GLoftMMN.getString(this.stats[1]) + GLoftMMN.getString(594));
                }
            }
            else if (findStatRange < n8) {
                if (n8 >= 287 && findStatRange < 287) {
                    unit.changeStat(36, -1);
                }
                if (findStatRange == 285 && d2 == 0 && World.storyState[5] == 1) {
                    setStateByte(5, 0);
                }
            }
        }
        if (n == 42) {
            final int d5 = World.npcRole(this.memory[13]);
            if (n3 > 0 && n2 == 0) {
                if (d5 == 3 || d5 == 14 || d5 == 9 || d5 == 15 || d5 == 10 || d5 == 16) {
                    if (World.storyState[4] == 5) {
                        setStateByte(4, 7);
                    }
                }
                else if (d5 == 20 || d5 == 21) {
                    if (World.storyState[0] < 44) {
                        setStateByte(0, 44);
                        pushMessage(685);
                        Unit.dirty = true;
                    }
                }
                else if (d5 == 1) {
                    pushMessage(686);
                    setStateByte(6, 3);
                }
                unit.changeStat(37, 1);
                return;
            }
            if (n3 == 0 && n2 > 0 && d5 == 1) {
                setStateByte(6, 0);
                Unit.timers[0] = World.gameTime + 10080000L;
                pushMessage(687);
            }
        }
    }

    /**
     * Recomputes derived stats; for NPCs stat 40 is the average of the player's stats at this
     * unit's skill ids, averaged again with stat 39.
     */
    final void applyStatChanges() {
        final boolean b = this.memory[6] == 0;
        final Unit unit = Game.units[0];
        for (int i = 0; i < Unit.statCount; ++i) {
            final int n = this.stats[i];
            int result = n;
            if (i == 40 && !b) {
                // average of the player's matching skills, blended with stat 39
                int n2 = 0;
                for (int n3 = 0; n3 < this.skillIds.length; ++n3) {
                    n2 += unit.stats[this.skillIds[n3]];
                }
                // Skills 40 and 60 with stat 39 at 20 give (50 + 20) / 2 = 35; a unit with no
                // skill ids would divide by zero.
                result = (n2 / this.skillIds.length + this.stats[39]) / 2;
            }
            if (b) {
                if (i == 22 && b) {
                    updateMaxUsed(n <= 39, 71);
                }
                // A high stat 26 sets bonusLevel to 6, which moveBy adds to the player's movement
                // action.
                if (i == 26) {
                    if (n >= 50) {
                        updateMaxUsed(true, 70);
                        Unit.moveMode = 6;
                    }
                    else {
                        updateMaxUsed(false, 70);
                        if (Unit.moveMode == 6) {
                            Unit.moveMode = 0;
                        }
                    }
                }
            }
            this.stats[i] = result;
        }
    }

    /**
     * Dialogue for unit n: picks up to three lines by NPC role and story state, and sets dirty
     * when the conversation should stay open.
     */
    static void talkTo(final int n) {
        final Unit unit = Game.units[n];
        final Unit unit2 = Game.units[0];
        final int d = World.npcRole(unit.memory[13]);
        String s = null;
        String string = null;
        String string2 = null;
        Unit.dirty = true;
        if (d == -1) {
            if (unit.memory[2] == 66 || unit.memory[2] == 62) {
                pushMessage(623);
                return;
            }
            if (unit.memory[2] == 69) {
                pushMessage(632);
                Unit.dirty = false;
                return;
            }
            if (checkCondition(247, unit, false)) {
                pushMessage(643);
                Unit.dirty = false;
                return;
            }
        }
        if (World.storyState[1] < 10) {
            if ((d == 2 || d == 13) && World.storyState[1] == 1) {
                s = GLoftMMN.getString(598);
            }
            else if ((d == 2 || d == 13) && World.storyState[1] == 2) {
                s = GLoftMMN.getString(599);
            }
        }
        if (d == 1) {
            if (World.storyState[0] == 0) {
                setStateByte(0, 1);
                setStateByte(1, 10);
                s = GLoftMMN.getString(601);
                string = GLoftMMN.getString(602);
                setStateByte(6, 0);
                Unit.timers[0] = World.gameTime + 4320000L;
                if (Game.units[0].stats[0] == 1) {
                    setMessage(GLoftMMN.getString(606) + " " + GLoftMMN.getString(607), 2);
                }
                else {
                    setMessage(GLoftMMN.getString(606) + " " + GLoftMMN.getString(607), 13);
                }
                Unit.actionKind = 5;
                Unit.achieved[5] = 1;
                Unit.achieved[4] = 1;
                Unit.achieved[12] = 1;
                Unit.achieved[26] = 1;
                Unit.achieved[25] = 1;
                Unit.achieved[33] = 1;
                Unit.dirty = true;
            }
            else if (World.storyState[6] == 1) {
                if (unit2.stats[35] >= 100) {
                    s = GLoftMMN.getString(604);
                    string = GLoftMMN.getString(605);
                    unit2.changeStat(35, -100);
                    Unit.timers[0] = World.gameTime + 10080000L;
                    setStateByte(6, 0);
                    if (World.storyState[0] <= 6) {
                        setStateByte(0, 8);
                        if (Game.units[0].stats[0] == 1) {
                            setMessage(GLoftMMN.getString(617) + " " + GLoftMMN.getString(618) + " " + GLoftMMN.getString(619), 2);
                        }
                        else {
                            setMessage(GLoftMMN.getString(617) + " " + GLoftMMN.getString(618) + " " + GLoftMMN.getString(619), 13);
                        }
                        Unit.flags |= 0x200;
                    }
                }
                else {
                    s = GLoftMMN.getString(603);
                }
            }
            else if (World.storyState[6] == 0) {
                Unit.dirty = false;
                pushMessage(654);
            }
        }
        else if (World.storyState[0] == 3 && d == -1) {
            setStateByte(0, 4);
            s = GLoftMMN.getString(608);
        }
        else if (d == 0 && World.storyState[0] > 0 && World.storyState[0] != 3 && World.storyState[5] == 0) {
            s = GLoftMMN.getString(609);
            string = GLoftMMN.getString(610);
            string2 = GLoftMMN.getString(611);
            if (World.storyState[0] < 6) {
                setStateByte(0, 3);
            }
            Unit.dirty = false;
        }
        else if (d != 2 && d != 13 || World.storyState[1] <= 9) {
            if (d == 4 && unit.memory[2] == 60 && World.storyState[3] < 2) {
                s = GLoftMMN.getString(624);
            }
            else if (d == 4 && unit.memory[2] != 60 && World.storyState[3] == 0) {
                s = GLoftMMN.getString(625);
                string = GLoftMMN.getString(630);
                addToParty(unit);
                setStateByte(3, 1);
                unit.stats[39] = 10;
                Unit.dirty = false;
            }
            else if (d == 6) {
                if (unit2.stats[16] < 35) {
                    s = GLoftMMN.getString(650);
                    string = GLoftMMN.getString(695);
                }
                else if (unit2.stats[35] < 10) {
                    s = GLoftMMN.getString(656);
                }
                else if (checkCondition(28, unit, false)) {
                    pushMessage(354);
                }
                else {
                    s = GLoftMMN.getString(651);
                    if (World.storyFlags[5] == 0) {
                        unit2.changeStat(35, -10);
                        setFlagByte(5, 1);
                    }
                }
            }
            else if (d == 8) {
                if (checkCondition(272, unit, false)) {
                    setFlagByte(5, 1);
                }
                else {
                    if (Unit.achieved[19] == 0) {
                        s = GLoftMMN.getString(653);
                    }
                    else {
                        s = GLoftMMN.getString(748);
                        Unit.dirty = true;
                    }
                    if (checkCondition(28, unit, false)) {
                        string = GLoftMMN.getString(354);
                    }
                    else if (World.storyState[8] == 4 && World.storyState[7] == 14) {
                        Unit.dirty = false;
                    }
                }
            }
            else if ((d == 9 || d == 15) && Game.location == 11) {
                if (World.storyState[0] > 6 && World.storyState[0] < 9) {
                    s = GLoftMMN.getString(666);
                    string = GLoftMMN.getString(622);
                    setStateByte(0, 9);
                }
                else if (World.storyState[4] == 2) {
                    s = GLoftMMN.getString(631);
                }
                else if (World.storyFlags[0] == 1) {
                    s = GLoftMMN.getString(667);
                    string2 = GLoftMMN.getString(668);
                }
                else if (World.storyFlags[0] == 0) {
                    GLoftMMN.getString(632);
                    s = GLoftMMN.getString(669);
                    Unit.dirty = false;
                }
            }
            else if ((d == 10 || d == 16) && Game.location == 11) {
                if (World.storyState[0] > 6 && World.storyState[0] < 10) {
                    s = GLoftMMN.getString(666);
                    string = GLoftMMN.getString(622);
                    setStateByte(0, 9);
                }
                else if (World.storyState[4] == 2) {
                    s = GLoftMMN.getString(631);
                }
                else if (World.storyFlags[0] == 1) {
                    s = GLoftMMN.getString(670);
                    string = GLoftMMN.getString(671);
                }
                else if (World.storyFlags[0] == 0) {
                    s = GLoftMMN.getString(632);
                    string = GLoftMMN.getString(669);
                    Unit.dirty = false;
                }
            }
            else if ((d == 3 || d == 14) && Game.location == 11) {
                if (World.storyState[11] != 1) {
                    if (World.storyState[7] == 11) {
                        if (unit2.stats[30] >= 35) {
                            if (World.storyFlags[9] == 0) {
                                showQuestion(GLoftMMN.getString(921), (byte)3);
                            }
                            else if (World.storyFlags[9] == 2) {
                                s = GLoftMMN.getString(707);
                            }
                            else {
                                s = GLoftMMN.getString(705);
                            }
                        }
                        else {
                            s = GLoftMMN.getString(922);
                        }
                    }
                }
                else if (World.storyState[0] > 6 && World.storyState[0] < 10) {
                    s = GLoftMMN.getString(666);
                    string = GLoftMMN.getString(622);
                    setStateByte(0, 9);
                }
                else if (World.storyState[0] == 11) {
                    s = GLoftMMN.getString(631);
                }
                else if (World.storyFlags[0] == 1) {
                    s = GLoftMMN.getString(620);
                    string = GLoftMMN.getString(621);
                }
                else if (World.storyFlags[0] == 0) {
                    s = GLoftMMN.getString(669);
                    Unit.dirty = false;
                }
                else if (World.storyState[4] == 2) {
                    s = GLoftMMN.getString(631);
                }
            }
            else if (d == 11 && World.storyState[0] == 26) {
                s = GLoftMMN.getString(696);
                string = GLoftMMN.getString(697);
                setStateByte(0, 27);
                Unit.dirty = true;
            }
            else if (d == 11 && World.storyState[0] == 27) {
                s = GLoftMMN.getString(698);
                string = GLoftMMN.getString(699);
                setStateByte(0, 28);
                setMessage(GLoftMMN.getString(699), 11);
                Unit.actionKind = 0;
                Unit.dirty = true;
            }
            else if (d == 11 && World.storyState[0] == 28) {
                s = GLoftMMN.getString(700);
                string = GLoftMMN.getString(701);
                Unit.achieved[21] = 1;
                Unit.unlocked[21] = 1;
                setStateByte(0, 29);
                if (Game.units[0].stats[0] == 1) {
                    setMessage(GLoftMMN.getString(702), 2);
                }
                else {
                    setMessage(GLoftMMN.getString(702), 13);
                }
                Unit.actionKind = 5;
            }
            else if (d == 11 && World.storyState[0] == 29) {
                s = GLoftMMN.getString(703);
            }
            else if (d == 12 && World.storyState[0] == 29) {
                if (unit2.stats[13] < 25) {
                    s = GLoftMMN.getString(769);
                    string = GLoftMMN.getString(770);
                    Unit.dirty = true;
                }
                else {
                    s = GLoftMMN.getString(704);
                    Unit.dirty = false;
                }
            }
            else if (d == 17) {
                if (World.storyState[7] == 29) {
                    if (unit2.stats[16] >= 35) {
                        if (World.storyFlags[9] == 0) {
                            showQuestion(GLoftMMN.getString(705), (byte)2);
                        }
                        else if (World.storyFlags[9] == 2) {
                            s = GLoftMMN.getString(707);
                        }
                        else {
                            s = GLoftMMN.getString(705);
                        }
                    }
                    else {
                        s = GLoftMMN.getString(708);
                    }
                }
                else if (World.storyState[7] == 32) {
                    if (unit2.stats[13] >= 45) {
                        if (World.storyFlags[9] == 0) {
                            s = GLoftMMN.getString(709);
                            string = GLoftMMN.getString(710);
                            setFlagByte(9, 1);
                        }
                        else if (World.storyFlags[9] == 2) {
                            s = GLoftMMN.getString(707);
                        }
                        else {
                            s = GLoftMMN.getString(710);
                        }
                    }
                    else {
                        s = GLoftMMN.getString(711);
                    }
                }
            }
            else if (d == 19) {
                unit.initEquipment();
                if (World.storyState[0] == 41) {
                    s = GLoftMMN.getString(712);
                    string = GLoftMMN.getString(713);
                    Unit.dirty = false;
                }
                else if (World.storyState[0] == 42) {
                    if (unit2.stats[35] < 500) {
                        pushMessage(733);
                        Unit.dirty = true;
                        return;
                    }
                    pushMessage(714);
                    unit2.changeStat(35, -500);
                    setStateByte(0, 43);
                    Unit.dirty = true;
                    return;
                }
            }
            else if (d != 20 && d != 21) {
                if (d == 22) {
                    if (unit2.stats[16] < 60) {
                        pushMessage(771);
                        Unit.dirty = true;
                        return;
                    }
                    if (World.storyState[0] == 45) {
                        pushMessage(722);
                        pushMessage(723);
                        pushMessage(724);
                        Unit.dirty = false;
                        unit.initEquipment();
                    }
                    else if (World.storyState[0] == 46) {
                        if (unit2.stats[35] >= 500) {
                            pushMessage(726);
                            unit2.changeStat(35, -500);
                            setStateByte(0, 60);
                            if (Game.units[0].stats[0] == 1) {
                                setMessage(GLoftMMN.getString(727), 2);
                            }
                            else {
                                setMessage(GLoftMMN.getString(727), 13);
                            }
                            Unit.actionKind = 2;
                            Unit.dirty = true;
                            return;
                        }
                        pushMessage(725);
                    }
                }
                else if (d == 18) {
                    s = GLoftMMN.getString(731);
                    if (World.storyFlags[10] == 0) {
                        if (unit2.stats[24] < 60) {
                            if (World.storyState[12] <= 0) {
                                showQuestion(GLoftMMN.getString(728), (byte)1);
                                s = null;
                            }
                        }
                        else if (unit2.stats[24] < 80) {
                            s = GLoftMMN.getString(729);
                            Unit.dirty = false;
                        }
                        else if (unit2.stats[24] < 90) {
                            s = GLoftMMN.getString(730);
                            Unit.dirty = false;
                        }
                    }
                }
                else if (d == 3 || d == 14 || d == 9 || d == 15 || d == 10 || d == 16) {
                    if (World.storyState[0] < 20) {
                        if (World.storyState[4] == 2 || World.storyState[4] == 3) {
                            s = GLoftMMN.getString(634);
                            setStateByte(4, 3);
                            Unit.dirty = false;
                        }
                        else if (World.storyState[4] == 4 && World.storyFlags[0] == 0) {
                            s = GLoftMMN.getString(635);
                        }
                        else if (World.storyState[4] == 4 && World.storyFlags[0] == 1) {
                            s = GLoftMMN.getString(640);
                            setStateByte(4, 5);
                            Unit.dirty = false;
                        }
                        else if (World.storyState[4] == 5) {
                            if (checkCondition(85, unit, false)) {
                                s = GLoftMMN.getString(586);
                            }
                            else {
                                s = GLoftMMN.getString(915);
                            }
                            Unit.dirty = false;
                        }
                    }
                    else if (World.storyState[0] < 30) {
                        if (World.storyState[4] == 8) {
                            setStateByte(4, 9);
                            s = GLoftMMN.getString(642);
                            if (checkCondition(247, unit, false)) {
                                string = GLoftMMN.getString(643);
                            }
                            Unit.dirty = false;
                        }
                        else if (checkCondition(247, unit, false)) {
                            pushMessage(643);
                            Unit.dirty = false;
                        }
                    }
                }
            }
            else if (World.storyState[0] == 43) {
                pushMessage(715);
                pushMessage(716);
                Unit.dirty = false;
                unit.initEquipment();
            }
            else if (World.storyState[0] >= 44 && World.storyState[0] < 60) {
                pushMessage(685);
                Unit.dirty = true;
            }
            else {
                if (World.storyState[0] == 60) {
                    pushMessage(717);
                    pushMessage(718);
                    if (Game.units[0].stats[0] == 1) {
                        setMessage(GLoftMMN.getString(718), 21);
                    }
                    else {
                        setMessage(GLoftMMN.getString(718), 20);
                    }
                    setStateByte(0, 61);
                    Unit.achieved[24] = 1;
                    Unit.unlocked[24] = 1;
                    Unit.actionKind = 1;
                    Unit.dirty = true;
                    return;
                }
                if (World.storyState[0] == 61 && World.storyState[7] != 24) {
                    pushMessage(718);
                }
                else if (World.storyState[0] == 61) {
                    s = GLoftMMN.getString(720);
                    unit2.stats[33] = 1;
                    setStateByte(0, 62);
                    if (Game.units[0].stats[0] == 1) {
                        setMessage(GLoftMMN.getString(923), 2);
                    }
                    else {
                        setMessage(GLoftMMN.getString(923), 13);
                    }
                    Unit.actionKind = -1;
                }
            }
        }
        else if (World.storyState[0] < 3) {
            s = GLoftMMN.getString(606);
            string = GLoftMMN.getString(607);
            final int added;
            if ((added = addToParty(unit)) != -1 && added == -3) {}
        }
        else if (World.storyState[0] >= 7 && World.storyState[0] < 20) {
            s = GLoftMMN.getString(617);
            string = GLoftMMN.getString(618);
            string2 = GLoftMMN.getString(619);
        }
        else if (World.storyState[0] == 23 && World.storyState[7] == 14) {
            if (World.storyState[8] < 4) {
                if (World.storyState[8] == 3) {
                    pushMessage(665);
                }
                pushMessage(660);
                Unit.dirty = true;
                setStateByte(8, 1);
                return;
            }
            if (World.storyState[8] == 4) {
                Unit.dirty = true;
                pushMessage(658);
                pushMessage(659);
                if (Game.units[0].stats[0] == 1) {
                    setMessage(GLoftMMN.getString(658) + " " + GLoftMMN.getString(659), 2);
                }
                else {
                    setMessage(GLoftMMN.getString(658) + " " + GLoftMMN.getString(659), 13);
                }
                setStateByte(0, 24);
            }
        }
        else {
            if (World.storyState[0] == 24) {
                Unit.dirty = true;
                pushMessage(659);
                return;
            }
            if (World.storyState[0] == 40 && World.storyState[7] == 20) {
                Unit.dirty = true;
                pushMessage(688);
                return;
            }
            if (World.storyState[0] == 40) {
                pushMessage(689);
                pushMessage(690);
                pushMessage(691);
                pushMessage(692);
                if (Game.units[0].stats[0] == 1) {
                    setMessage(GLoftMMN.getString(692), 2);
                }
                else {
                    setMessage(GLoftMMN.getString(692), 13);
                }
                setStateByte(0, 41);
                Unit.actionKind = 5;
                Unit.dirty = true;
                return;
            }
            if (World.storyState[0] == 60) {
                pushMessage(693);
                pushMessage(694);
                if (Game.units[0].stats[0] == 1) {
                    setMessage(GLoftMMN.getString(694), 2);
                }
                else {
                    setMessage(GLoftMMN.getString(694), 13);
                }
                Unit.dirty = true;
                return;
            }
        }
        // Only ordinary NPCs (role -1) reach these condition-based remarks; the role-7 test inside
        // can never be true.
        if (d == -1) {
            if (d == 7 && checkCondition(15, unit, false)) {
                pushMessage(646);
            }
            if (checkCondition(59, unit, false)) {
                pushMessage(775);
            }
            else {
                if (checkCondition(253, unit, false) && !checkCondition(236, unit, false)) {
                    if (checkCondition(64, unit, false)) {
                        pushMessage(773);
                    }
                    else if (checkCondition(63, unit, false) && !checkCondition(20, unit, false)) {
                        pushMessage(774);
                    }
                    else {
                        pushMessage(645);
                    }
                }
                else if (checkCondition(252, unit, false)) {
                    pushMessage(644);
                }
                Unit.dirty = false;
            }
        }
        // Without a main line no conversation opens, so dirty is cleared.
        if (s != null) {
            addMessage(s);
            if (string != null) {
                addMessage(string);
            }
            if (string2 != null) {
                addMessage(string2);
            }
        }
        else {
            Unit.dirty = false;
        }
    }

    /**
     * Side effects run against the old value b before storing; some cases replace n2, for example
     * 44 becoming 45 when money is at least 2000.
     */
    static void setStateByte(final int n, int n2) {
        final byte b = World.storyState[n];
        // Notice kind 2 is used for player kind 1 and 13 for the other.
        int n3 = 13;
        if (Game.units[0].stats[0] == 1) {
            n3 = 2;
        }
        switch (n) {
            case 0: {
                if (n2 == 42) {
                    pushMessage(732);
                    pushMessage(733);
                    setMessage(GLoftMMN.getString(733), 19);
                    Unit.dirty = true;
                }
                else if (n2 == 43) {
                    setMessage(GLoftMMN.getString(734), n3);
                    Unit.actionKind = 6;
                    Unit.achieved[31] = 1;
                }
                else if (n2 == 44) {
                    if (World.money < 2000) {
                        setMessage(GLoftMMN.getString(777) + GLoftMMN.getString(778), n3);
                        Unit.actionKind = 2;
                    }
                    else {
                        n2 = 45;
                        setMessage(GLoftMMN.getString(779), n3);
                        Unit.actionKind = 5;
                    }
                }
                else if (n2 == 45) {
                    setMessage(GLoftMMN.getString(735), n3);
                    Unit.actionKind = 5;
                }
                if (n2 > b && Game.difficulty3 == 1) {
                    Game.gameOver = true;
                }
                break;
            }
            case 1: {
                if (b == 1 && n2 == 2) {
                    pushMessage(613);
                    break;
                }
                if (b < 3 && n2 == 3) {
                    Unit.achieved[1] = 1;
                    Unit.achieved[0] = 1;
                    pushMessage(614);
                    Game.pendingStage = 0;
                }
                break;
            }
            case 4: {
                if (n2 == 4 && World.storyFlags[0] == 0) {
                    pushMessage(635);
                    Unit.dirty = true;
                    break;
                }
                if (n2 == 7) {
                    // The nested call stores state 0 before state 4 is stored below.
                    setStateByte(0, 20);
                    n2 = 8;
                    pushMessage(641);
                    Game.pendingStage = 1;
                    setMessage(GLoftMMN.getString(672), n3);
                    Unit.actionKind = 0;
                    World.storyState[31] = 1;
                }
                break;
            }
            case 5: {
                if (n2 == 1) {
                    pushMessage(655);
                }
                break;
            }
            case 6: {
                if (n2 == 0 && b == 1) {
                    Unit.achieved[0] = 1;
                    Unit.achieved[1] = 1;
                }
                break;
            }
            case 11: {
                if (n2 > 0 && b == 0 && World.storyState[0] == 8) {
                    setMessage(GLoftMMN.getString(674), n3);
                    Unit.actionKind = 6;
                    Unit.achieved[11] = 1;
                    Unit.unlocked[11] = 1;
                }
                break;
            }
            case 13: {
                if (n2 == 1 && b == 0) {
                    Unit.timers[4] = World.gameTime + 1440000L;
                    pushMessage(394);
                    pushMessage(901);
                    Game.pendingStage = 25;
                    World.storyState[31] = 1;
                }
                break;
            }
            default:
                break;
        }
        // The store comes last, so the switch above sees the old value.
        World.storyState[n] = (byte)n2;
    }

    static void setFlagByte(final int n, final int n2) {
        switch (n) {
            case 0: {
                if (Game.location != 0 && Game.location != 9 && Game.location != 17 && Game.location != 30) {
                    if (n2 == 1) {
                        GLoftMMN.cmd_stop_all();
                        GLoftMMN.playEffect(4);
                        break;
                    }
                    if (n2 == 0 && GLoftMMN.streamSeq_isLowerPriorityThan(0, 4)) {
                        GLoftMMN.cmd_stop_seq(0);
                    }
                }
                break;
            }
            case 2: {
                if (n2 == 1) {
                    pushMessage(736);
                }
                break;
            }
            case 5: {
                if (n2 == 1) {
                    setFlagByte(4, 1);
                    if (World.storyState[0] == 21) {
                        setStateByte(0, 22);
                        break;
                    }
                    if (World.storyState[0] == 22) {
                        setStateByte(0, 23);
                    }
                    break;
                }
                setFlagByte(4, 0);
                break;
            }
            case 12: {
                if (n2 == 1) {
                    pushMessage(918);
                }
                break;
            }
            default:
                break;
        }
        World.storyFlags[n] = (byte)n2;
    }

    /**
     * Applies the results of the dialogue choice sequence; it reads history one entry past the
     * last, so historyLen must leave room.
     */
    static void applyEffects(final Unit unit) {
        final Unit unit2 = Game.units[0];
        final byte b = Game.history[Game.menuLevel - 2];
        final byte b2 = Game.history[Game.menuLevel - 1];
        final byte b3 = Game.history[Game.menuLevel];
        final int d = World.npcRole(unit.memory[13]);
        if (b == 1 && b2 == 1 && b3 == 0 && Game.partyCount > 0) {
            unit.changeStat(26, 30);
            Unit.dirty = true;
            if ((d == 3 || d == 14 || d == 9 || d == 15 || d == 10 || d == 16) && World.storyState[4] == 3) {
                setStateByte(4, 4);
            }
        }
        if (b == 1 && b2 == 0 && b3 == 0) {
            if (Game.partyCount > 0 && World.storyState[4] == 4 && World.storyFlags[0] == 1
                    && (d == 3 || d == 14 || d == 9 || d == 15 || d == 10 || d == 16)) {
                setStateByte(4, 5);
                Unit.dirty = true;
            }
            Unit.dirty = true;
        }
        if (b == 2 && b2 == 2 && b3 == -1 && Game.partyCount > 0) {
            if ((d == 3 || d == 14 || d == 9 || d == 15 || d == 10 || d == 16) && World.storyState[4] == 9) {
                setStateByte(4, 11);
                setStateByte(0, 22);
                Unit.timers[3] = World.gameTime + 7000L;
                setStateByte(11, 0);
            }
            pushMessage(749);
            Unit.dirty = true;
        }
        if (b == 2 && b2 == 3 && b3 == -1 && unit.stats[42] > 0) {
            if ((d == 3 || d == 14 || d == 9 || d == 15 || d == 10 || d == 16) && World.storyState[4] == 9) {
                setStateByte(4, 12);
                pushMessage(652);
                Game.pendingStage = 0;
                Unit.actionKind = 5;
                final String string = GLoftMMN.getString(647);
                final String string2 = GLoftMMN.getString(648);
                final String string3 = GLoftMMN.getString(649);
                if (Game.units[0].stats[0] == 1) {
                    setMessage(string + " " + string2 + " " + string3, 2);
                }
                else {
                    setMessage(string + " " + string2 + " " + string3, 13);
                }
                setStateByte(0, 22);
                World.storyState[31] = 0;
            }
            setStateByte(11, 0);
            unit.changeStat(42, -unit.stats[42]);
            unit2.changeStat(38, 1);
        }
        if (b == 1 && b2 == 1 && Game.partyCount > 0 && checkCondition(236, unit, false)) {
            unit.changeStat(39, -unit.stats[39]);
        }
        else if (b >= 0 && checkCondition(236, unit, false) && World.storyState[13] == 0) {
            pushMessage(737);
        }
        if (d == 8 && b == 1 && b2 == 1 && b3 == 1 && Game.partyCount > 0) {
            setFlagByte(4, 1);
            if (World.storyState[0] == 24) {
                setStateByte(0, 25);
            }
            Unit.achieved[19] = 1;
            pushMessage(664);
            Unit.dirty = true;
        }
        if (d == 18 && Game.partyCount > 0) {
            if (b == 1 && b2 == 1 && b3 == 4) {
                unit2.changeStat(35, 300);
                setFlagByte(10, 1);
                Unit.dirty = true;
            }
            else if (b == 1 && b2 == 1 && b3 == 3) {
                unit2.changeStat(35, 500);
                setFlagByte(10, 1);
                Unit.dirty = true;
            }
        }
        if (b == 1 && b2 == 1 && b3 == 5 && Game.partyCount > 0 && World.storyState[12] > 0) {
            setStateByte(12, 0);
            unit.changeStat(33, -1);
            pushMessage(738);
            pushMessage(739);
        }
        if (b >= 0 && Game.partyCount < 1 && checkCondition(58, unit, false) && d == 11) {
            pushMessage(740);
            pushMessage(741);
            Unit.dirty = true;
        }
    }

    static void showQuestion(final String questionText, final byte popupKind) {
        Unit.questionText = questionText;
        Unit.popupKind = popupKind;
    }

    static void runEvent(final int n, final boolean b) {
        final Unit unit = Game.units[0];
        switch (n) {
            case 1: {
                if (b) {
                    if (unit.stats[35] >= 10) {
                        setStateByte(12, 1);
                        unit.changeStat(35, -10);
                        pushMessage(750);
                        setFlagByte(10, 1);
                    }
                    else {
                        pushMessage(434);
                    }
                    Unit.dirty = true;
                    return;
                }
                break;
            }
            case 2: {
                if (b) {
                    setFlagByte(9, 1);
                    pushMessage(706);
                    Unit.dirty = true;
                    return;
                }
                break;
            }
            case 3: {
                if (b) {
                    setFlagByte(9, 1);
                    pushMessage(763);
                    pushMessage(764);
                    Unit.dirty = true;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Each script's effect runs once; achievedSet is re-armed only by resetState.
     */
    static void startScript(final int n) {
        if (!Unit.achievedSet[n]) {
            return;
        }
        Unit.achievedSet[n] = false;
        switch (n) {
            case 4: {
                Unit.achieved[6] = 1;
                Unit.unlocked[6] = 1;
                if (Unit.achieved[7] == 0) {
                    pushMessage(751);
                    return;
                }
                break;
            }
            case 6: {
                Unit.achieved[9] = 1;
                return;
            }
            case 7: {
                Unit.achieved[16] = 1;
                Unit.achieved[32] = 1;
                Unit.unlocked[32] = 1;
                Unit.achieved[33] = 1;
                Unit.unlocked[33] = 1;
                return;
            }
            case 11: {
                Unit.achieved[30] = 1;
                Unit.unlocked[30] = 1;
                pushMessage(765);
                return;
            }
            case 12: {
                Unit.achieved[18] = 1;
                Unit.unlocked[18] = 1;
                Unit.achieved[13] = 1;
                Unit.achieved[7] = 1;
                Unit.unlocked[7] = 1;
                Unit.achieved[14] = 1;
                Unit.unlocked[26] = 1;
                Unit.achieved[26] = 1;
                return;
            }
            case 18: {
                Unit.unlocked[29] = 1;
                return;
            }
            case 20: {
                Unit.achieved[22] = 1;
                Unit.unlocked[22] = 1;
                Unit.achieved[37] = 1;
                Unit.unlocked[37] = 1;
                return;
            }
            case 22: {
                Unit.achieved[34] = 1;
                Unit.unlocked[34] = 1;
                Unit.achieved[23] = 1;
                Unit.unlocked[23] = 1;
                Unit.achieved[22] = 1;
                Unit.unlocked[22] = 1;
                return;
            }
            case 24: {
                Unit.achieved[27] = 1;
                break;
            }
            case 30: {
                Unit.achieved[28] = 1;
                Unit.unlocked[28] = 1;
                return;
            }
            case 34: {
                Unit.achieved[35] = 1;
                Unit.unlocked[35] = 1;
                return;
            }
            default:
                break;
        }
    }

    static void checkTrigger(final int n)
    {
        if (n == 30) {
            pushMessage(742);
        }
        if (n == 30) {
            pushMessage(743);
        }
    }

    static void handleEvents() {
        if (World.storyState[4] == 2 && World.storyState[0] < 11 && World.storyState[14] == 1) {
            setStateByte(0, 11);
            Unit.actionKind = 5;
            if (Game.units[0].stats[0] == 1) {
                setMessage(GLoftMMN.getString(744), 2);
            }
            else {
                setMessage(GLoftMMN.getString(744), 13);
            }
        }
        setStateByte(14, 0);
    }

    static void loadData()
    {
        if (World.storyState[0] >= 30) {
            if (World.money >= 2000 && World.storyState[0] == 44) {
                addMessage(GLoftMMN.getString(766));
                setStateByte(0, 45);
                return;
            }
            addMessage(GLoftMMN.getString(919) + "$ " + World.money + " !");
        }
    }

    static boolean isKindB(final int n) {
        if (n == 18 && World.storyState[1] < 2) {
            pushMessage(504);
            return false;
        }
        if (n == 57) {
            if (World.storyFlags[9] == 0 || World.storyFlags[9] == 2) {
                pushMessage(745);
                return false;
            }
        }
        else if (n == 63) {
            if (World.storyFlags[9] == 0 || World.storyFlags[9] == 2) {
                pushMessage(767);
                return false;
            }
        }
        else if (n == 60 && (World.storyFlags[9] == 0 || World.storyFlags[9] == 2)) {
            pushMessage(768);
            return false;
        }
        return true;
    }

    /**
     * Eight five-byte note slots; only the active flags are cleared.
     */
    private void clearNotes() {
        if (this.notes == null) {
            this.notes = new byte[40];
        }
        for (int i = 0; i < 8; ++i) {
            this.notes[i * 5 + 0] = 0;
        }
    }

    // each note takes 5 bytes: active, kind, variant, shown, message offset from 798
    private void addNote(final byte b, final byte b2, final int n) {
        int b3 = 0;
        int n2 = -1;
        for (int i = 0; i < 8; ++i) {
            if (this.notes[b3 + 0] == 1) {
                if (this.notes[b3 + 1] == b) {
                    if (this.notes[b3 + 2] == b2) {
                        return;
                    }
                    n2 = i;
                }
            }
            else if (n2 == -1) {
                n2 = i;
            }
            b3 += 5;
        }
        if (n2 == -1) {
            return;
        }
        final int n3 = n2 * 5;
        this.notes[n3 + 0] = 1;
        this.notes[n3 + 1] = b;
        this.notes[n3 + 2] = b2;
        this.notes[n3 + 3] = 1;
        // Stored as an offset from 798 so it fits in a byte; drawEffect adds 798 back.
        this.notes[n3 + 4] = (byte)(n - 798);
    }

    /**
     * Matches kind even in inactive slots and clears only the first match.
     */
    private void removeNote(final byte b) {
        int b2 = 0;
        for (int i = 0; i < 8; ++i) {
            if (this.notes[b2 + 1] == b) {
                this.notes[b2 + 0] = 0;
                return;
            }
            b2 += 5;
        }
    }

    static void drawEffect(final Graphics graphics) {
        graphics.setClip(0, 38, 240, 240);
        final Unit unit = Game.units[0];
        if (Unit.effectSprite == null) {
            Unit.effectSprite = new Actor(Game.sprites[1], 0, 0, null);
            Unit.effectSprite2 = new Actor(Game.sprites[1], 0, 0, null);
            Unit.effectSprite.anim = -1;
        }
        final byte[] notes = unit.notes;
        int n2 = -1;
        int b = 0;
        // Shows the highest active note slot.
        for (int i = 7; i >= 0; --i) {
            b = i * 5;
            if (notes[b + 0] > 0) {
                n2 = i;
                break;
            }
        }
        if (n2 == -1) {
            return;
        }
        if (World.messageQueue.size() <= 0 && Unit.messageQueue.size() == 0) {
            World.queueMessage(GLoftMMN.getString(notes[b + 4] + 798), 0);
            Unit.lastKind = notes[b + 1];
        }
        final int b2 = n2 * 5;
        // The bubble appears only after 1.5 seconds without player movement, since moveBy resets
        // elapsed.
        if (Unit.idleTime >= 1500L) {
            if (Unit.effectSprite.anim == -1) {
                Unit.effectSprite.setAnim(27);
            }
            else if (Unit.effectSprite.anim == 27 && Unit.effectSprite.isFinished()) {
                Unit.effectSprite.setAnim(28);
            }
            Unit.effectSprite.x = Game.actors[0].x + 1792;
            // The bubble sits 7 pixels right and 55 pixels above the player, in 8.8 units.
            Unit.effectSprite.y = Game.actors[0].y - 16128 + 2048;
            Unit.effectSprite.draw(graphics);
            final boolean b3 = Unit.effectSprite.anim == 28 && Unit.effectSprite.isFinished();
            if (!b3) {
                Unit.effectSprite.update();
            }
            if (Unit.effectSprite.anim == 28) {
                final int[] screenPos = Unit.effectSprite.getBounds();
                Unit.effectSprite2.x = screenPos[0];
                Unit.effectSprite2.y = screenPos[1];
                Unit.effectSprite2.setAnim(notes[b2 + 1]);
                Unit.effectSprite2.draw(graphics);
                Unit.effectSprite2.update();
            }
        }
        else {
            Unit.effectSprite.anim = -1;
            Unit.effectSprite2.anim = -1;
        }
    }

    /**
     * Reads a 16-bit little-endian offset from the condition index, which starts at byte 2.
     */
    private static int readPalette(final int n) {
        return (Unit.conditionData[2 + n * 2 + 0] & 0xFF) | ((Unit.conditionData[2 + n * 2 + 1] & 0xFF) << 8);
    }

    static void loadPalette() {
        Unit.conditionData = GLoftMMN.readData(4);
    }

    // the low two bits select the source: 0 this unit, 1 the player, 3 a story flag or state
    private static int getOperand(final int n, final Unit unit) {
        final Unit unit2 = Game.units[0];
        // The remaining bits are the stat index; for source 3, bit 2 picks state over flag and
        // bits 3 and up give the index, so 0x0F reads storyState[1]. Source 2 yields 0.
        final int n2 = n & 0x3;
        final int n3 = n >> 2;
        if (n2 == 0) {
            return unit.stats[n3];
        }
        if (n2 == 1) {
            return unit2.stats[n3];
        }
        if (n2 == 3) {
            final int n5 = n >> 3;
            if (((n & 0x4) >> 2) == 0) {
                return World.storyFlags[n5];
            }
            return World.storyState[n5];
        }
        return 0;
    }

    /**
     * b resets and then collects the result ids of true conditions into scriptVars.
     */
    static boolean checkCondition(final int n, final Unit unit, final boolean b) {
        if (b) {
            for (int i = 0; i < 16; ++i) {
                Unit.scriptVars[i] = -1;
            }
            Unit.scriptCount = 0;
        }
        return evalCondition(n, unit, b, false);
    }

    private static boolean evalCondition(final int n, final Unit unit, final boolean b, final boolean b2) {
        int n3 = readPalette(n);
        boolean b4 = false;
        // Header byte: the low two bits set the combine mode (0 last wins, 1 AND, 2 OR) and bits 3
        // and up give the term count, where 0 means 1; bytes 1 and 2 hold the result id.
        final int n7 = Unit.conditionData[n3 + 0] & 0xFF;
        final int n6 = n7 & 0x3;
        int n5;
        if ((n5 = n7 >> 3) == 0) {
            n5 = 1;
        }
        final int n2 = (Unit.conditionData[n3 + 1 + 0] & 0xFF) | ((Unit.conditionData[n3 + 1 + 1] & 0xFF) << 8);
        n3 += 3;
        boolean b6 = false;
        if (n6 == 1) {
            b6 = true;
        }
        for (int i = 0; i < n5; ++i) {
            final int n4 = Unit.conditionData[n3++] & 0xFF;
            switch (n4) {
                case 0: {
                    final int n9 = Unit.conditionData[n3++] & 0xFF;
                    final byte b9 = Unit.conditionData[n3++];
                    final byte b11 = Unit.conditionData[n3++];
                    final int n10;
                    if ((n10 = getOperand(n9, unit)) >= b9 && n10 <= b11) {
                        b4 = true;
                        break;
                    }
                    b4 = false;
                    break;
                }
                case 7: {
                    final int n11 = Unit.conditionData[n3++] & 0xFF;
                    final int n12 = Unit.conditionData[n3++] & 0xFF | (Unit.conditionData[n3++] & 0xFF) << 8;
                    // Opcode 7 nests another condition, negated when its flag byte is 1.
                    b4 = evalCondition(n12, unit, b, n11 == 1);
                    break;
                }
                case 8: {
                    b4 = (World.dayPhase == 0);
                    break;
                }
                case 9: {
                    b4 = (World.dayPhase == 1);
                    break;
                }
                case 10: {
                    b4 = false;
                    if (unit != null) {
                        // The operand byte is consumed only when unit is not null; with a null
                        // unit the stream would lose alignment.
                        final int b13 = Unit.conditionData[n3++] & 0xFF;
                        for (int j = 0; j < unit.skillIds.length; ++j) {
                            if (unit.skillIds[j] == b13) {
                                b4 = true;
                                break;
                            }
                        }
                    }
                    break;
                }
                default: {
                    final int n13 = getOperand(Unit.conditionData[n3++] & 0xFF, unit);
                    final int n14 = getOperand(Unit.conditionData[n3++] & 0xFF, unit);
                    if (n4 == 1) {
                        b4 = (n13 > n14);
                        break;
                    }
                    if (n4 == 2) {
                        b4 = (n13 >= n14);
                        break;
                    }
                    if (n4 == 3) {
                        b4 = (n13 < n14);
                        break;
                    }
                    if (n4 == 4) {
                        b4 = (n13 <= n14);
                        break;
                    }
                    if (n4 == 5) {
                        b4 = (n13 != n14);
                        break;
                    }
                    if (n4 == 6) {
                        b4 = (n13 == n14);
                    }
                    break;
                }
            }
            if (n6 == 0) {
                b6 = b4;
            }
            else if (n6 == 1) {
                b6 = (b6 && b4);
            }
            else if (n6 == 2) {
                b6 = (b6 || b4);
            }
        }
        if (b2) {
            b6 = !b6;
        }
        // 65535 means no result id; more than 16 true results would overflow scriptVars.
        if (b && b6 && n2 != 65535) {
            Unit.scriptVars[Unit.scriptCount & 0xFF] = (short)n2;
            ++Unit.scriptCount;
        }
        return b6;
    }

    static int readDataA(final int n) {
        return (Unit.dialogueData[1 + n * 2 + 0] & 0xFF) | ((Unit.dialogueData[1 + n * 2 + 1] & 0xFF) << 8);
    }

    /**
     * Skips n2 text records of entry n; each record begins 10 bytes after the previous position.
     */
    static int findDialogue(final int n, final int n2) {
        int readDataA = readDataA(n) + 1;
        for (int i = 0; i < n2; ++i) {
            readDataA = World.applyEffects(null, Unit.dialogueData, readDataA + 10, true, false);
        }
        return readDataA;
    }

    private static int readDataB(final int n) {
        return (Unit.dataB[1 + n * 2 + 0] & 0xFF) | ((Unit.dataB[1 + n * 2 + 1] & 0xFF) << 8);
    }

    static void loadTables() {
        Unit.dialogueData = GLoftMMN.readData(5);
        Unit.dataB = GLoftMMN.readData(6);
    }

    private static boolean isModeB() {
        if (Game.mode != 0 && Game.mode != 1 && Game.mode != 19 && Game.mode != 6) {
            return false;
        }
        return true;
    }

    static boolean isModeA() {
        if (Game.mode != 0 && Game.mode != 1 && Game.mode != 2 && Game.mode != 5 && Game.mode != 19 && Game.mode != 6 && Game.mode != 7 && Game.mode != 11 && Game.mode != 12) {
            return false;
        }
        return true;
    }

    /**
     * Reaction rules for visible NPCs: the first matching rule switches the action, and when none
     * match the saved action and facing are restored.
     */
    static void tickScript() {
        if (!isModeB()) {
            return;
        }
        for (int i = 1; i < Game.units.length; ++i) {
            final Unit unit;
            if ((unit = Game.units[i]) != null && unit.alive && (unit.memory[13] < 0 || World.npcRole(unit.memory[13]) != 22 || unit.memory[2] != 87)) {
                int n4;
                for (n4 = 0; n4 < (Unit.dataB[0] & 0xFF); ++n4) {
                    int readDataB = readDataB(n4);
                    boolean n6 = false;
                    final int n5 = World.animTable[1 + unit.memory[2] * 5 + 1] & 0x7;
                    // A rule applies when the unit is already reacting or its priority byte is at
                    // least the action's level in the low three bits.
                    if (unit.memory[3] == 1 || Unit.dataB[readDataB + 1] >= n5) {
                        final int n8;
                        if ((n8 = Unit.dataB[readDataB + 0] & 0xFF) == 255) {
                            n6 = true;
                        }
                        else {
                            // The range byte is in tenths of a tile, squared in fixed point: 50
                            // gives 1280, and 1280 * 1280 >> 8 is 6400, which is compared with
                            // slot.
                            final int n7 = (n8 << 8) / 10;
                            n6 = unit.slot <= (n7 * n7 >> 8);
                        }
                    }
                    if (n6 && checkCondition((Unit.dataB[readDataB + 2] & 0xFF) | ((Unit.dataB[readDataB + 3] & 0xFF) << 8), unit, false)) {
                        final int n10 = Unit.dataB[readDataB + 4] & 0xFF;
                        readDataB += 5;
                        int k = 0;
                        while (k < n10) {
                            if (!checkCondition((Unit.dataB[readDataB + 0] & 0xFF) | ((Unit.dataB[readDataB + 1] & 0xFF) << 8), unit, false)) {
                                readDataB += 3;
                                ++k;
                                continue;
                            }
                            final byte b2 = unit.memory[2];
                            final byte b3 = Unit.dataB[readDataB + 2];
                            final Actor actor = Game.actors[0];
                            final Actor actor2 = Game.actors[unit.memory[5]];
                            if (b3 != b2) {
                                unit.memory[3] = 1;
                                if (unit.memory[4] == -1) {
                                    // Saves the action and facing to return to, only at the first
                                    // switch.
                                    unit.memory[4] = b2;
                                    unit.memory[7] = (byte)actor2.facing;
                                }
                                unit.setAction(b3, -1, -1);
                            }
                            if (actor.x > actor2.x) {
                                actor2.facing = 0;
                            }
                            else {
                                actor2.facing = 1;
                            }
                            break;
                        }
                        if (k != n10) {
                            break;
                        }
                    }
                }
                if (n4 == (Unit.dataB[0] & 0xFF) && unit.memory[3] == 1) {
                    if (unit.memory[7] != -1) {
                        Game.actors[unit.memory[5]].facing = unit.memory[7];
                        unit.memory[7] = -1;
                    }
                    unit.setAction(unit.memory[4], -1, -1);
                    unit.memory[4] = -1;
                    unit.memory[3] = 0;
                    World.refreshUnit(unit.memory[6] & 0xFF);
                }
            }
        }
    }

    /**
     * Filled box with a one-pixel border and a three-pixel shadow to the right and below.
     */
    static void drawFrame(final Graphics graphics, final int x, final int y, final int width, final int height, final int fillColour, final int borderColour, final int shadowColour) {
        graphics.setColor(fillColour);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(borderColour);
        graphics.fillRect(x, y, width, 1);
        graphics.fillRect(x, y + height - 1, width, 1);
        graphics.fillRect(x, y, 1, height);
        graphics.fillRect(x + width - 1, y, 1, height);
        graphics.setColor(shadowColour);
        graphics.fillRect(x + 3, y + height, width, 3);
        graphics.fillRect(x + width, y + 3, 3, height);
    }

    /**
     * Relationship bar: five 16-pixel segments of stat 39; negative values fill proportionally
     * from the left, and from 10 up a segment fills for each range crossed.
     */
    static void drawBars(final Graphics graphics, final Unit unit, final int x, final int y) {
        graphics.setClip(0, 38, 240, 240);
        int barFrame = 65;
        if (unit.stats[39] < 0) {
            barFrame = 63;
        }
        else if (unit.stats[42] > 0) {
            barFrame = 67;
        }
        final int relationship = unit.stats[39];
        final int zeroRange = findStatRange(39, 0);
        final int tenRange = findStatRange(39, 10);
        final int range = findStatRange(39, relationship);
        for (int i = 0; i < 5; ++i) {
            Game.sprites[1].paintFrame(graphics, barFrame, 0, x + 16 * i, y, 0, 0, 0);
        }
        if (relationship < 0) {
            // -50 gives 62 * 50 / 100 + 16 = 47 pixels.
            int fillWidth = 62 * (Math.abs(relationship) - 0) / 100;
            fillWidth += 16;
            graphics.setClip(x, 38, fillWidth, 240);
            for (int j = 0; j < 5; ++j) {
                Game.sprites[1].paintFrame(graphics, barFrame + 1, 0, x + 16 * j, y, 0, 0, 0);
            }
        }
        else if (relationship >= 10) {
            int lastSegment;
            if ((lastSegment = range - tenRange) > 4) {
                lastSegment = 4;
            }
            int segmentX = 0;
            for (int k = 0; k <= lastSegment; ++k) {
                segmentX = x + 16 * k;
                Game.sprites[1].paintFrame(graphics, barFrame + 1, 0, segmentX, y, 0, 0, 0);
            }
            if (lastSegment < 4) {
                // partially filled last segment
                final int rangeRecord = Unit.statOffsets[39] + 7 + (range - zeroRange + 1) * 4;
                final byte rangeLow = Unit.statData[rangeRecord + 2];
                final byte rangeHigh = Unit.statData[rangeRecord + 3];
                segmentX += 16;
                int width;
                // Fills 42 / 4 per unit of progress in the current range; for a 20..40 range at
                // 30, 42 * 10 / 80 = 5 pixels.
                if ((width = 42 * (relationship - rangeLow) / (4 * (rangeHigh - rangeLow))) < 0) {
                    width = 0;
                }
                graphics.setClip(segmentX, 38, width, 240);
                Game.sprites[1].paintFrame(graphics, barFrame + 1, 0, segmentX, y, 0, 0, 0);
            }
        }
    }

    static void drawDialogue(final Graphics graphics, final boolean textPanel, final int lowerBy, final boolean scrollTitle) {
        graphics.setClip(0, 38, 240, 240);
        // When the player is in the upper half, the panel is moved down by lowerBy.
        final boolean lowered = Game.actors[0].y >> 8 < 240 && World.storyState[0] >= 1;
        if (lowered) {
            graphics.translate(0, lowerBy);
        }
        if (!textPanel) {
            drawFrame(graphics, 3, 40, 37, 37, 4891536, 0, 0);
            drawFrame(graphics, 38, 59, 197, 18, 3635849, 0, 0);
            final Unit unit;
            final byte actorIndex = (unit = Game.units[World.targetEntity]).memory[5];
            Game.actors[actorIndex].sprite.currentPalette = unit.memory[15];
            Game.actors[actorIndex].sprite.paintFrame(graphics, 66, 0, 21, 58, 0, 0, 0);
            String nameLine = GLoftMMN.getString(unit.stats[1]);
            graphics.setClip(44, 59, 109, 18);
            int x = 44;
            if (scrollTitle && Unit.messageTime >= 1000L) {
                // scroll the name together with the title line
                unit.buildTitle();
                final String separator = GLoftMMN.getString(836);
                nameLine = nameLine + separator + Unit.titleText + separator + GLoftMMN.getString(837) + " " + Unit.subtitleText + separator;
                Game.font.measureText(nameLine);
                // After one second the text scrolls 44 pixels per second and wraps after the text
                // width plus the 109-pixel box.
                x = 44 - (int)((Unit.messageTime - 1000L) * 44L) / 1000 % (SpriteSheet.textWidth + 109);
                x += 109;
            }
            Game.font.drawString(graphics, nameLine, x, 61, 20, 0);
            drawBars(graphics, unit, 155, 62);
            Unit.messageTime += Game.deltaTime;
        }
        else if (Unit.currentText != null) {
            drawFrame(graphics, 3, 75, 232, 80, 16777215, 0, 0);
            Unit.textOffset = drawTextLine(graphics, Unit.currentText, Unit.textOffset, 78);
            if (Game.frameCounter >= 4 && (Game.frameCounter - 4) % 4 < 2) {
                Game.uiActors[7].sprite.paintFrame(graphics, 31, 0, 227, 149, 0, 0, 0);
            }
        }
        if (lowered) {
            graphics.translate(0, -lowerBy);
        }
    }

    static void drawMessage(final Graphics graphics) {
        graphics.setClip(0, 38, 240, 240);
        if (Unit.messageQueue.size() > 0) {
            String message;
            final String title;
            final int borderColour;
            final int headerColour;
            // the first character selects the kind of message
            if ((message = (String)Unit.messageQueue.elementAt(0)).charAt(0) == '#') {
                Unit.dirty = true;
                if (Game.frameCounter == 0) {
                    GLoftMMN.playEffect(2);
                }
                title = GLoftMMN.getString(841);
                message = message.substring(1, message.length());
                borderColour = 16711680;
                headerColour = 0;
            }
            else {
                if (message.charAt(0) == '!') {
                    Game.nextMode = 8;
                    return;
                }
                if (message.charAt(0) == '%') {
                    if (World.targetEntity <= 0) {
                        Game.nextMode = 8;
                        return;
                    }
                    final Unit unit;
                    final int stat = (unit = Game.units[World.targetEntity]).stats[41];
                    int rewardIndex;
                    // The table is in groups of four ints, searched for the first group whose
                    // threshold is not above stat 41; it assumes one matches.
                    for (rewardIndex = 0; rewardIndex < Game.rewardTable.length && (stat < Game.rewardTable[rewardIndex + 0] || stat < Game.rewardTable[rewardIndex + 0]); rewardIndex += 4) {}
                    String rewardText = message + GLoftMMN.getString(unit.stats[1]) + GLoftMMN.getString(885);
                    Game.nextMode = 8;
                    final int money;
                    if ((money = Game.rewardTable[rewardIndex + 2]) > 0) {
                        rewardText = rewardText + Integer.toString(money) + " $";
                        Game.units[0].changeStat(35, money);
                    }
                    else {
                        final int rewardKind = Game.rewardTable[rewardIndex + 3];
                        final Unit player;
                        final int gender = (player = Game.units[0]).stats[0];
                        int tries = 0;
                        if (rewardKind == 1) {
                            final int currentVariant = player.stats[6];
                            final int variantCount = Game.anchorTable[gender].length / 3;
                            int variant;
                            do {
                                // Up to 32 tries to avoid a variant already in the grid, then the
                                // last one is used anyway.
                                variant = GLoftMMN.randomIntExcluding(0, variantCount, currentVariant);
                            } while (++tries < 32 && findItem(variant, -1) != -1);
                            // The old value is kept for undo, stored negated and offset by one so
                            // that slot 6 can be told apart from slot 8.
                            Unit.pendingItem = (byte)((player.stats[6] + 1) * -1);
                            Unit.prevByte = (byte)player.stats[7];
                            player.stats[6] = variant;
                            player.stats[7] += GLoftMMN.randomInt(1, 255);
                            player.stats[7] %= Game.sheetGroups[gender][2].paletteCount;
                            rewardText = rewardText + GLoftMMN.getString(882);
                            setGridValue(variant, -1, (byte)player.stats[7]);
                        }
                        else if (rewardKind == 2) {
                            final int currentVariant = player.stats[8];
                            final int variantCount = Game.sheetGroups[gender][4].frameCount / Game.groupSizes[gender][4];
                            int variant;
                            do {
                                variant = GLoftMMN.randomIntExcluding(0, variantCount, currentVariant);
                            } while (++tries < 32 && findItem(-1, variant) != -1);
                            Unit.pendingItem = (byte)(player.stats[8] + 1);
                            Unit.prevByte = (byte)player.stats[9];
                            player.stats[8] = variant;
                            player.stats[9] += GLoftMMN.randomInt(1, 255);
                            player.stats[9] %= Game.sheetGroups[gender][4].paletteCount;
                            rewardText = rewardText + GLoftMMN.getString(882);
                            setGridValue(-1, variant, (byte)player.stats[9]);
                        }
                        Game.subState = 0;
                        Game.nextMode = 68;
                    }
                    Unit.messageQueue.setElementAt(rewardText, 0);
                    return;
                }
                if (message.charAt(0) == '~') {
                    Unit speaker = null;
                    final int savedTarget = World.targetEntity;
                    if (World.targetEntity == -1) {
                        for (int unitIndex = 1; unitIndex < Game.units.length; ++unitIndex) {
                            if (Game.units[unitIndex] != null && (Game.units[unitIndex].equipment != null || Game.units[unitIndex].stats[43] >= 0) && Game.units[unitIndex].memory[20] == 1) {
                                speaker = Game.units[unitIndex];
                                World.targetEntity = unitIndex;
                                break;
                            }
                        }
                    }
                    else {
                        speaker = Game.units[World.targetEntity];
                    }
                    if (speaker == null) {
                        Game.subState = 255;
                        return;
                    }
                    graphics.setClip(0, 0, 240, 320);
                    drawDialogue(graphics, false, 103, false);
                    Unit.currentText = wrapText(message.substring(1, message.length()), 207);
                    drawDialogue(graphics, true, 103, false);
                    World.targetEntity = savedTarget;
                    return;
                }
                title = GLoftMMN.getString(842);
                borderColour = 0;
                headerColour = 11632793;
            }
            drawFrame(graphics, 3, 118, 229, 19, headerColour, borderColour, borderColour);
            Game.font.drawString(graphics, title, 120, 119, 17, 0);
            drawFrame(graphics, 3, 134, 229, 83, -1, borderColour, borderColour);
            Unit.textOffset = drawTextLine(graphics, wrapText(message, 207), Unit.textOffset, 137);
            if (Game.frameCounter >= 4 && (Game.frameCounter - 4) % 4 < 2) {
                Game.uiActors[7].sprite.paintFrame(graphics, 31, 0, 224, 211, 0, 0, 0);
            }
        }
    }

    private static int drawTextLine(final Graphics graphics, final String text, final int offset, final int y) {
        Game.font.drawString(graphics, text, 116, y, 17, 1);
        // The returned offset is twice the string length.
        return text.length() << 1;
    }

    /**
     * Breaks text into lines narrower than maxWidth pixels at the last space before overflow; a line with
     * no space would move lineEnd below 0.
     */
    static String wrapText(final String str, final int maxWidth) {
        int lineStart = 0;
        int lineEnd = 1;
        String wrapped = "";
        do {
            Game.font.measureText(str.substring(lineStart, lineEnd));
            if (SpriteSheet.textWidth >= maxWidth) {
                if (str.charAt(lineEnd) == ' ') {
                    --lineEnd;
                }
                while (lineEnd >= 0 && str.charAt(lineEnd) != ' ' && str.charAt(lineEnd) != '\n') {
                    --lineEnd;
                }
                wrapped = wrapped + str.substring(lineStart, lineEnd) + "\n";
                lineStart = lineEnd + 1;
                lineEnd = lineStart + 1;
            }
            else {
                ++lineEnd;
            }
        } while (lineEnd < str.length());
        return wrapped + str.substring(lineStart, str.length());
    }

    /**
     * Returns 1 when added, -2 when already present, -3 when full (9 ordinary members; story NPCs
     * are exempt), and -1 when all 25 slots are used.
     */
    static int addToParty(final Unit unit) {
        final int contactId = unit.memory[6] & 0xFF;
        final boolean storyNpc = World.npcRole(unit.memory[13]) != -1;
        for (int i = 0; i < 25; ++i) {
            if (Unit.contacts[i] == contactId) {
                return -2;
            }
        }
        if (!storyNpc && isPartyFull()) {
            return -3;
        }
        int freeSlot = -1;
        for (int j = 0; j < 25; ++j) {
            // Values below 1 are free, so unit 0 is never stored as a member.
            if (Unit.contacts[j] < 1) {
                freeSlot = j;
                break;
            }
        }
        if (freeSlot == -1) {
            return -1;
        }
        Unit.contacts[freeSlot] = contactId;
        unit.initEquipment();
        return 1;
    }

    private static boolean isPartyFull() {
        int partyCount = 0;
        for (int i = 0; i < 25; ++i) {
            if (Unit.contacts[i] > 0 && World.npcRole(Game.units[Unit.contacts[i]].memory[13]) == -1) {
                ++partyCount;
            }
        }
        if (partyCount >= 9) {
            return true;
        }
        return false;
    }

    private static boolean isInParty(final Unit unit) {
        for (int i = 0; i < 25; ++i) {
            if (Unit.contacts[i] == (unit.memory[6] & 0xFF)) {
                return true;
            }
        }
        return false;
    }

    static void addMessage(final String message) {
        Unit.messageQueue.addElement(message);
    }

    /**
     * Keeps the highest active value in totalTicks; clearing a value resets to -1 only when it was
     * the highest.
     */
    static void updateMaxUsed(final boolean active, final int value) {
        if (active) {
            if (value > Unit.totalTicks) {
                Unit.totalTicks = value;
            }
        }
        else if (Unit.totalTicks == value) {
            Unit.totalTicks = -1;
        }
    }

    final void resetPose() {
        final Actor actor = Game.actors[this.memory[5] & 0xFF];
        if (this.memory[7] != -1) {
            actor.facing = this.memory[7];
        }
        this.setAction(this.memory[2], -1, -1);
        World.refreshUnit(this.memory[6] & 0xFF);
    }

    /**
     * Sets action (negative becomes 0); facing gives facing 0 or 1, or -1 to keep it; previousAction is the
     * previous action to blend from, or -1.
     */
    final void setAction(int action, final int facing, final int previousAction) {
        final Actor actor = Game.actors[this.memory[5] & 0xFF];
        actor.anim = -1;
        if (action < 0) {
            action = 0;
        }
        this.memory[2] = (byte)action;
        this.stats[44] = action;
        final int animEntry = 1 + action * 5;
        final int anim = World.animTable[animEntry + 0] & 0xFF;
        this.memory[11] = (byte)anim;
        if (previousAction == -1) {
            actor.setAnim(anim);
            this.memory[8] = 0;
            this.memory[9] = 0;
            this.memory[10] = (byte)actor.stepsFor(anim);
            this.memory[12] = 0;
        }
        else {
            // blend from the previous action: wait for the longer of both transitions
            final int newDelay = (World.animTable[animEntry + 1] & 0xFF) >> 3;
            final int prev = 1 + previousAction * 5;
            final int prevDelay = (World.animTable[prev + 1] & 0xFF) >> 3;
            final int prevAnim = World.animTable[prev + 0] & 0xFF;
            final int newSteps = actor.stepsFor(anim);
            final int prevSteps = actor.stepsFor(prevAnim);
            // The blend length is the larger of the new delay plus the new steps and the old delay
            // plus the old steps.
            int total = prevDelay + newSteps;
            if (newDelay + prevSteps > total) {
                total = newDelay + prevSteps;
            }
            if (prevDelay == 0) {
                actor.setAnim(anim);
            }
            else {
                actor.setAnim(0);
            }
            this.memory[8] = (byte)prevDelay;
            this.memory[9] = 0;
            this.memory[10] = (byte)total;
        }
        if (facing == 0) {
            actor.facing = 0;
            return;
        }
        if (facing == 1) {
            actor.facing = 1;
        }
    }

    /**
     * Per-frame NPC update: plays the timed action, or for walkers (11 = 4 or 6) follows waypoints
     * and stops to face the player when targeted.
     */
    final void updateMovement()
    {
        if (!isModeA()) {
            return;
        }
        if (this.hidden) {
            return;
        }
        final Actor actor = Game.actors[this.memory[5] & 0xFF];
        final byte partnerIndex;
        if ((partnerIndex = this.memory[12]) != 0) {
            final Unit partner;
            if ((partner = Game.units[partnerIndex]).hidden) {
                return;
            }
            // Waits while its partner unit is reacting and it is not.
            if (this.memory[3] != 1 && partner.memory[3] == 1) {
                actor.setAnim(0);
                return;
            }
        }
        final int anim;
        if ((anim = (this.memory[11] & 0xFF)) != 4 && anim != 6) {
            final int step = this.memory[9] & 0xFF;
            final int delay;
            if ((delay = this.memory[8] & 0xFF) == 0 && step == 0 || step == delay - 1) {
                actor.setAnim(anim);
            }
            else {
                if (step == (this.memory[10] & 0xFF) - 1) {
                    this.memory[9] = 0;
                    return;
                }
                if (actor.isFinished()) {
                    actor.setAnim(0);
                }
            }
            ++this.memory[9];
        }
        else {
            if (anim != 6 && World.targetEntity == this.memory[6]) {
                actor.setAnim(0);
                World.facePlayer(this, Game.units[0]);
                return;
            }
            final short[] spawnEntry = World.entries[this.memory[14] & 0xFF];
            // Route index -1 means start or restart; every restart after the first respawns units
            // that are not in the party.
            if (this.memory[18] == -1) {
                if (this.waypoint == null) {
                    this.waypoint = new int[2];
                }
                else if (!isInParty(this) && !Game.blockSpawn) {
                    // respawn as a fresh character
                    this.loadFrames(this.memory[13], false);
                    this.loadSpriteSet(7 + this.stats[0] * 2, this.memory[6], false);
                }
                this.memory[18] = (byte)spawnEntry[8];
                World.tileFlags[(this.position[0] >> 8) + (this.position[1] >> 8) * World.mapWidth] &= 0xFFFFC1FF;
                World.setPathTarget(this.memory[14], this.position);
                this.setPosition(this.position[0], this.position[1]);
            }
            final int waypointIndex;
            World.setPathTarget(waypointIndex = World.findEntry(97, this.memory[18]), this.waypoint);
            final int oldX = this.position[0];
            final int oldY = this.position[1];
            final boolean arrived = this.moveToward(this.waypoint);
            final int newX = this.position[0];
            final int newY = this.position[1];
            // The position is restored so setPosition clears the old tile before marking the new
            // one.
            this.position[0] = oldX;
            this.position[1] = oldY;
            this.setPosition(newX, newY);
            if (arrived) {
                final short[] waypointEntry = World.entries[waypointIndex];
                final short nextWaypoint;
                // Next waypoint -3 means stop here, and -2 means leave the map and become
                // inactive.
                if ((nextWaypoint = waypointEntry[4]) == -3) {
                    this.setAction(0, -1, -1);
                    return;
                }
                if (nextWaypoint == -2) {
                    this.memory[20] = 0;
                    this.setPosition(-255, -255);
                    return;
                }
                this.memory[18] = (byte)waypointEntry[4];
            }
        }
    }

    /**
     * Reads a min, a max and a list from the NPC data, then returns a random count of distinct
     * list entries avoiding the excluded ones, or null for a count of 0.
     */
    private static byte[] pickRandomBytes(final byte[] excluded) {
        final byte[] choices = new byte[8];
        int minCount = World.npcData[Unit.cursor++] & 0xFF;
        int maxCount = World.npcData[Unit.cursor++] & 0xFF;
        final int choiceCount = World.npcData[Unit.cursor++] & 0xFF;
        for (int i = 0; i < choiceCount; ++i) {
            choices[i] = World.npcData[Unit.cursor++];
        }
        if (excluded != null) {
            int available = choiceCount;
            for (int j = 0; j < excluded.length; ++j) {
                for (int k = 0; k < choiceCount; ++k) {
                    if (choices[k] == excluded[j]) {
                        --available;
                    }
                }
            }
            if (maxCount > available) {
                maxCount = available;
            }
            if (minCount > maxCount) {
                minCount = maxCount;
            }
        }
        int roll;
        // The loop below takes up to eight entries; more would overflow.
        if ((roll = GLoftMMN.randomInt(minCount, maxCount + 1)) > 0) {
            final byte[] picked = new byte[roll];
            for (int l = 0; l < picked.length; ++l) {
                picked[l] = -1;
                boolean isExcluded = false;
                while (picked[l] == -1 || isExcluded) {
                    roll = GLoftMMN.randomInt(0, choiceCount);
                    picked[l] = choices[roll];
                    isExcluded = false;
                    if (excluded != null) {
                        for (int excludedIndex = 0; excludedIndex < excluded.length; ++excludedIndex) {
                            if (picked[l] == excluded[excludedIndex]) {
                                isExcluded = true;
                                break;
                            }
                        }
                    }
                }
                // Marks the entry as used so it cannot be picked twice.
                choices[roll] = -1;
            }
            return picked;
        }
        return null;
    }

    static boolean isWalkAnim(final int anim) {
        switch (anim) {
            case 0:
            case 2:
            case 3:
            case 4:
            case 5:
            case 8:
            case 10:
            case 11:
            case 87:
            case 89:
            case 90:
            case 93:
            case 95:
            case 96: {
                return false;
            }
            case 1:
            case 6:
            case 7:
            case 9:
            case 12:
            case 13:
            case 88:
            case 91:
            case 92:
            case 94:
            case 97:
            case 98: {
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Steps toward the target in 8.8 units and returns true on arrival, once within 32 (1/8 tile).
     */
    final boolean moveToward(final int[] target) {
        int dirX = target[0] - this.position[0];
        int dirY = target[1] - this.position[1];
        final int distance;
        if ((distance = GLoftMMN.sqrt((long)(dirX * dirX + dirY * dirY))) > 0) {
            dirX = (dirX << 8) / distance;
            dirY = (dirY << 8) / distance;
        }
        if (distance <= 32) {
            this.position[0] = target[0];
            this.position[1] = target[1];
            return true;
        }
        // three candidate tiles, five ints each: x, y, walkable, distance from here, distance to target
        final int[] candidates = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        // The step is a unit vector times 120 / 1000, about 30/256 of a tile.
        final int stepX = this.position[0] + dirX * 60 * 2 / 1000;
        final int stepY = this.position[1] + dirY * 60 * 2 / 1000;
        final int stepTileX = stepX >> 8;
        final int stepTileY = stepY >> 8;
        final int curX = this.position[0] >> 8;
        final int curY = this.position[1] >> 8;
        final int tileDx = stepTileX - curX;
        final int tileDy = stepTileY - curY;
        candidates[0] = stepTileX;
        candidates[1] = stepTileY;
        // The alternatives are the two orthogonal neighbours when moving diagonally, or the two
        // sideways tiles when moving straight.
        if (tileDx != 0 && tileDy != 0) {
            candidates[5] = curX + tileDx;
            candidates[6] = curY;
            candidates[10] = curX;
            candidates[11] = curY + tileDy;
        }
        else {
            candidates[5] = curX - tileDy;
            candidates[6] = curY + tileDx;
            candidates[10] = curX + tileDy;
            candidates[11] = curY - tileDx;
        }
        for (int i = 0; i < 3; ++i) {
            final int base = i * 5;
            int testX = (candidates[base + 0] << 8) + 127;
            int testY = (candidates[base + 1] << 8) + 127;
            if (i == 0) {
                testX = stepX;
                testY = stepY;
            }
            final int tile = World.tileAt(testX, testY);
            final boolean open = tile != 1;
            final boolean free = !World.isOccupied(tile, testX, testY, this.memory[6], this == Game.units[0]);
            candidates[base + 2] = (open && free) ? 1 : 0;
            candidates[base + 3] = World.distance(curX, curY, candidates[base + 0], candidates[base + 1]);
            candidates[base + 4] = World.distance(target[0] >> 8, target[1] >> 8, candidates[base + 0], candidates[base + 1]);
        }
        // When the direct tile is blocked, the open candidate nearest the target is taken; if none
        // is open it keeps pushing straight.
        if (candidates[2] != 1) {
            int best = -1;
            int bestDistance = 100000;
            for (int candidate = 0; candidate < 3; ++candidate) {
                final int base = candidate * 5;
                if (candidates[base + 2] == 1 && candidates[base + 4] < bestDistance) {
                    bestDistance = candidates[base + 4];
                    best = candidate;
                }
            }
            if (best != -1) {
                final int base = best * 5;
                final int offsetX = candidates[base + 0] - curX << 8;
                final int offsetY = candidates[base + 1] - curY << 8;
                final int offsetLength = GLoftMMN.sqrt((long)(offsetX * offsetX + offsetY * offsetY));
                dirX = (offsetX << 8) / offsetLength;
                dirY = (offsetY << 8) / offsetLength;
            }
        }
        this.position[0] = this.position[0] + dirX * 60 * 2 / 1000;
        this.position[1] = this.position[1] + dirY * 60 * 2 / 1000;
        World.moveCharacter(this, dirX, dirY, 6, 4);
        return false;
    }

    /**
     * Moves by velocity (velocityX, velocityY) per second over the frame time, capped at 200 ms, and slides along
     * one axis when the full step is blocked.
     */
    final void move(final int velocityX, final int velocityY, int anim, final int facing) {
        final Actor actor = Game.actors[this.memory[5] & 0xFF];
        final boolean isPlayer = actor == Game.actors[0];
        if (isPlayer) {
            anim += Unit.moveMode;
        }
        if (anim != -1) {
            actor.setAnim(anim);
        }
        if (facing != -1) {
            actor.facing = facing;
        }
        int elapsed;
        if ((elapsed = (int)Game.deltaTime) > 200) {
            elapsed = 200;
        }
        final int newX = this.position[0] + velocityX * elapsed / 1000;
        final int newY = this.position[1] + velocityY * elapsed / 1000;
        boolean blocked = false;
        if (isPlayer) {
            final int[] screenPos = { 0, 0 };
            World.toScreen(newX, newY, screenPos);
            // The player tests for a gate 14 pixels ahead along the screen direction, and can move
            // only where one is found.
            if (velocityY < 0 || velocityX > 0) {
                screenPos[0] += 14;
            }
            if (velocityY > 0 || velocityX < 0) {
                screenPos[0] -= 14;
            }
            if (World.findGateAt(screenPos) == -1) {
                blocked = true;
            }
        }
        if (!blocked) {
            if (!World.areaBlocked(newX, newY, 127)) {
                this.position[0] = newX;
                this.position[1] = newY;
            }
            else if (!World.areaBlocked(newX, this.position[1], 127)) {
                this.position[0] = newX;
            }
            else if (!World.areaBlocked(this.position[0], newY, 127)) {
                this.position[1] = newY;
            }
        }
        this.nextPos[0] = velocityX;
        this.nextPos[1] = velocityY;
        World.normalize(this.nextPos);
        this.lastPos[0] = (velocityX * World.axisX[0] + velocityY * World.axisY[0] >> 8);
        this.lastPos[1] = (velocityX * World.axisX[1] + velocityY * World.axisY[1] >> 8);
        World.normalize(this.lastPos);
        if (isPlayer) {
            Unit.idleTime = 0L;
        }
    }

    /**
     * Settles a finished conversation: queued messages come first, then a stage change, then the
     * clock, then a pending stage.
     */
    static void processMessages(final Graphics graphics) {
        if (Unit.messageQueue.size() > 0) {
            Game.nextMode = 17;
            return;
        }
        if (Game.pendingStage >= 0) {
            Game.nextMode = 18;
            Game.timer = 0;
            Game.location = Game.pendingStage;
            Game.pendingStage = -1;
        }
        else if (World.targetEntity >= 0 && !Unit.dirty && !Game.screenFlag) {
            World.openActionMenu(graphics, true);
        }
        else if (Unit.pending != 0) {
            Game.setState(Unit.pending);
            Game.mode = Unit.pendingType;
            Unit.pendingType = 0;
            Game.frameCounter = 0;
            Game.nextMode = -1;
        }
        Unit.dirty = false;
        Unit.pending = 0;
    }

    static void resetWorld() {
        if (World.pendingEvent != -1) {
            final int eventByte = World.getActionParam(World.pendingEvent, 5);
            final int actionIndex = World.getActionValue(eventByte, -1);
            World.actionTimes[actionIndex] = World.gameTime;
        }
        Game.actors[0].setAnim(0);
        World.pendingEvent = -1;
        World.popMessage();
        Game.nextMode = 0;
        Game.eventParams[3] = 0;
        World.refreshUnits();
    }

}
