/*
 * Holds the state of every character, the player at index 0 of Game.units and the NPCs after it,
 * plus the shared tables that drive stats, conditions, dialogue, reactions and story progress.
 * Packed data is read by loadStatTable, loadConditions and loadTables, and loadStatTable must run
 * before any Unit is built, because statCount sizes each stats array and the player's cooldowns.
 * updateMovement, moveToward and move advance positions in 8.8 fixed point, setPosition mirrors
 * them into World.tileFlags, and paint draws in two passes. Stat changes go through changeStat
 * into onStatChanged, which calls setStoryState, setStoryFlag and pushMessage; the queued strings
 * are drawn by drawMessage and settled by processMessages.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Unit
{
    /**
     * Indexed by stat id and sized statCount. Stat 0 selects the body kind (sprite kind 7 + 2 *
     * stat 0), and stat 1 holds a string id used as the name. Stat 35 is the amount that rewards
     * add with a " $" suffix and that dialogue charges. Stats 39 to 42 drive the relationship
     * logic in onStatChanged. Stats 43 and 44 are written by loadSpriteSet, and stat 44 also by
     * setAction.
     */
    int[]            stats;
    /**
     * Byte slots used by the code: 0 sprite kind, 1 hair style count, 2 current action, 3 reacting
     * flag, 4 action saved before a reaction (-1 none), 5 actor index, 6 unit index, 7 saved
     * facing (-1 none), 8 to 10 blend delay, step and step total, 11 animation id, 12 partner
     * unit, 13 NPC kind, 14 spawn entry, 15 image set, 18 current waypoint id (-1 before a route
     * starts), 19 read by isActive, 20 active flag.
     */
    byte[]           memory;
    /**
     * World coordinates in 8.8 fixed point, so x >> 8 is the tile column; setPosition treats x =
     * -255 as removed from the map.
     */
    int[]            position;
    /**
     * Screen rectangle in whole pixels (getBounds values shifted right by 8), refreshed only by
     * the first paint pass.
     */
    int[]            bounds;
    /**
     * Null until initEquipment runs. Byte 0 is the day index at that moment and byte 1 the spawn
     * entry, and isActive compares byte 0 with the current day.
     */
    byte[]           equipment;
    /**
     * Per-entry flags set to 1 by story events next to achieved. It starts null, so it must be
     * allocated before setStoryState, talkTo, onStatChanged or startScript write to it.
     */
    static byte[]    unlocked = null;
    /**
     * A permutation of the values 0 to 38, each appearing exactly once, which is the same count as
     * achieved and achievedSet.
     */
    static byte[]    displayOrder = {4, 0, 1, 2, 5, 6, 9, 11, 3, 28, 30, 31, 12, 7, 10, 14, 19, 16, 17, 8, 15, 13, 18, 29, 20, 22,
            23, 24, 27, 26, 25, 21, 32, 33, 34, 35, 36, 37, 38};
    /**
     * One entry for each index 0 to 38, each value between 0 and 6.
     */
    static byte[]    locationDistrict;
    /**
     * 49 values read as seven rows of seven. Each entry whose row equals its column (indices 0, 8,
     * 16, ..., 48) is 0. The table is not symmetric: row 0 column 4 is 90, while row 4 column 0 is
     * 80.
     */
    static int[]     cost;
    /**
     * For each sheet index, the next image set loadSpriteSet will fill. Each set it builds
     * advances the counter by one, and restoreOutfit puts the player's kind back to 0.
     */
    static byte[]    nextImageSet;
    /**
     * Chosen by pickRandomBytes, and null when that rolls zero entries. applyStatChanges averages
     * the player's stats at these ids, condition opcode 10 tests membership, and buildTitle reads
     * entry 0, so each of those paths needs it non-null and non-empty.
     */
    byte[]           skillIds;
    byte[]           traits;
    /**
     * Rolled after traits, with traits passed as the excluded list, so the two arrays never share
     * a value.
     */
    byte[]           otherTraits;
    /**
     * Set by move to the velocity projected onto World.axisX and World.axisY, then normalised.
     */
    int[]            lastPos;
    /**
     * Set by move to the normalised velocity.
     */
    int[]            nextPos;
    static long      idleTime;
    /**
     * One countdown per stat, allocated by the player's constructor with every entry at -1.
     * updateCooldowns acts on an entry only when it reads 0, and then reloads it with the value
     * the constructor set.
     */
    static long[]    cooldowns;
    /**
     * 112 bytes, zeroed by rollStats when the unit respawns.
     */
    byte[]           knowledge;
    /**
     * Set by the first paint pass. The overlay pass and updateReactions skip any unit where it is
     * false.
     */
    boolean          onScreen;
    /**
     * Compared in updateReactions against a rule range that has been squared and scaled by >> 8,
     * so it has to be kept in those same units.
     */
    int              distanceSq;
    /**
     * Highest value currently switched on through updateActiveStatus, or -1.
     */
    static int       activeStatus;
    /**
     * Added to the animation id the player passes to move. applyStatChanges sets it to 6 while
     * stat 26 is at least 50.
     */
    static int       moveMode;
    static int       savedMoveMode;
    /**
     * The unit over which the overlay pass of paint draws ui actors 18 and 17.
     */
    static Unit      markedUnit;
    /**
     * Overlay actor, created lazily when the current action's animTable entry names an overlay;
     * paint drops it again when that entry reads 255.
     */
    Actor            body;
    /**
     * Second overlay actor, drawn at the marker's position instead of body when body's animation
     * id is below 63.
     */
    Actor            shadowActor;
    /**
     * While set, updateMovement leaves this unit untouched, and also any unit whose memory[12]
     * points to it.
     */
    boolean          hidden;
    /**
     * The same six stat ids that head the groups in statEvents.
     */
    static byte[]    specialIds;
    /**
     * Read cursor into World.npcData. rollStats positions it, and each pickRandomBytes call
     * advances it past one record.
     */
    static int       npcDataPos;
    /**
     * Number of stat records, read from the first byte of statData.
     */
    static int       statCount;
    /**
     * Stat records: a 16-bit string id, one byte, a signed minimum, a signed maximum, a default, a
     * range count, then four bytes per range.
     */
    static byte[]    statData;
    /**
     * Start of each stat's record inside statData, filled by loadStatTable.
     */
    static int[]     statOffsets;
    /**
     * 25 slots of unit indices added by addToParty; any slot below 1 counts as free.
     */
    static int[]     contacts;
    /**
     * Value stat 35 held just before its latest change.
     */
    static int       lastChanged;
    static int[]     workBuffer;
    static int       lastAnswer;
    static int       dialogDelay;
    // District that blinks on the city map, -1 for none.
    static int       targetZone = -1;
    static byte      answerRepeats;
    static int       lastTalkTarget;
    /**
     * Wrapped text drawn in the text panel of drawDialogue.
     */
    static String    currentText;
    /**
     * Strings drawn head first by drawMessage. A leading '#', '!', '%' or '~' selects the kind of
     * message.
     */
    static Vector    messageQueue;
    /**
     * Game state applied by processMessages once the queue is empty and no location or action menu
     * is pending; 0 means none.
     */
    static int       pendingState;
    static byte      pendingMode;
    /**
     * Set by drawTextLine to twice the length of the last text it drew.
     */
    static int       textOffset;
    /**
     * Sum of deltaTime while drawDialogue draws the name panel; the name starts scrolling once
     * this reaches 1000.
     */
    static long      messageTime;
    /**
     * Bubble and icon actors for the top note, created on first use by drawNoteBubble.
     */
    static Actor     noteBubble;
    static Actor     noteIcon;
    static Image[]   icons;
    /**
     * Records what a reward in drawMessage replaced. An outfit reward stores -(old stat 6 + 1) and
     * a part 4 reward stores +(old stat 8 + 1), so the sign tells the two apart.
     */
    static byte      replacedStyle;
    /**
     * Palette value (stat 7 or stat 9) that the reward replaced.
     */
    static byte      replacedColor;
    /**
     * Extra hair styles that loadSpriteSet appends after a sheet's own styles: from group 1 for
     * kind 0, and extraHairKind1 from group 0 for the other kinds.
     */
    static byte[]    extraHairKind0;
    static byte[]    extraHairKind1;
    /**
     * Images of the last hair style group, built by loadSpriteSet with the player's hair palette.
     */
    static Image[]   previewImages;
    /**
     * Set next to most setMessage calls; resetState puts it back to -1.
     */
    static byte      actionKind;
    /**
     * Filled by buildTitle for the scrolling name line in drawDialogue.
     */
    static String    titleText;
    static String    subtitleText;
    /**
     * Notice text set by setMessage, with any leading '~' removed. noticeFlags keeps the kind in
     * its low byte with bit 0x100 set, and talkTo may add bit 0x200.
     */
    static String    noticeText;
    static int       noticeFlags;
    static long      noticeTime;
    /**
     * Deadlines in gameTime, where 0 means off; checkTimers examines only slots 0 to 4.
     */
    static long[]    timers;
    /**
     * 39 flags. checkTimers switches entries 9, 21, 29, 32 and 33 by the hour held in
     * storyState[2], and story events set others to 1.
     */
    static byte[]    achieved;
    /**
     * True until startScript consumes the entry for a location; resetState sets every entry back
     * to true.
     */
    static boolean[] achievedSet;
    /**
     * Groups led by a one-element row that names a stat, followed by rows of {threshold,
     * threshold, message, optional second message}. onStatChanged fires a row when the stat rises
     * from below its threshold to at least that threshold.
     */
    static short[][] statEvents;
    static String    questionText;
    static byte      popupKind;
    static byte[]    iconIds;
    /**
     * Eight notes of five bytes each; clearNotes allocates it, and only for the player.
     */
    byte[]           notes;
    /**
     * Kind of the note whose message drawNoteBubble queued last.
     */
    static byte      lastKind;
    /**
     * Two header bytes, then a 16-bit offset for each condition id, then the condition records
     * that evalCondition reads.
     */
    static byte[]    conditionData;
    /**
     * Result ids of true conditions, collected when checkCondition is asked to; -1 marks an unused
     * slot.
     */
    static short[]   scriptVars;
    static byte      scriptCount;
    /**
     * One count byte, then a 16-bit offset for each dialogue entry, read through dialogueOffset.
     */
    static byte[]    dialogueData;
    /**
     * One byte holding the rule count, then a 16-bit offset for each rule, then the rule records
     * that updateReactions reads.
     */
    static byte[]    reactionRules;
    /**
     * Set when a conversation should end without the action menu. processMessages opens the menu
     * for the target only while this is false, and clears it afterwards.
     */
    static boolean   talkOver;
    /**
     * Target point of the current path leg in 8.8 world units; allocated the first time
     * updateMovement routes the unit.
     */
    int[]            waypoint;

    static {
        final byte[][] groupSets = {{21}, {7, 10}, {0, 1}, {7, 10, 3}};
        locationDistrict = new byte[]{0, 0, 0, 6, 0, 0, 0, 5, 5, 0, 5, 6, 5, 5, 5, 5, 5, 5, 5, 5, 2, 5, 2, 2, 1, 3, 3, 1, 6, 5, 6, 6,
                4, 4, 2, 2, 2, 2, 2};
        cost = new int[]{0, 60, 70, 80, 90, 100, 110, 60, 0, 70, 80, 90, 100, 110, 70, 60, 0, 80, 70, 60, 80, 80, 90, 100,
                0, 60, 80, 90, 80, 80, 70, 60, 0, 70, 80, 100, 90, 60, 80, 60, 0, 60, 110, 90, 70, 110, 90, 60, 0};
        // -1 means no status is switched on yet.
        activeStatus = -1;
        moveMode = 0;
        savedMoveMode = 0;
        specialIds = new byte[]{13, 16, 17, 19, 20, 30};
        contacts = new int[25];
        lastChanged = -1;
        workBuffer = new int[168];
        messageQueue = new Vector<>();
        textOffset = 0;
        icons = new Image[4];
        extraHairKind0 = new byte[]{1, 3, 4};
        extraHairKind1 = new byte[]{1, 3, 6, 7, 8, 12};
        timers = new long[16];
        achieved = new byte[39];
        achievedSet = new boolean[39];
        // Example: stat 13 rising from 40 to 46 passes the row {45, 45, 510, 756}, so message 510
        // is queued and then 756.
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
     * Stamps the unit with today's day index and its spawn entry, so isActive keeps it active for
     * the rest of that day even when stat 43 is 127. The third byte stays 0.
     */
    final void initEquipment()
    {
        this.equipment = new byte[3];
        this.equipment[0] = World.dayIndex;
        this.equipment[1] = this.memory[14];
    }

    /**
     * The active flag memory[20] is required. Beyond it, any one of these keeps the unit active:
     * no equipment yet, stat 43 not equal to 127, equipment stamped today, or memory[19] set.
     * Example: a unit with stat 43 = 127, stamped on an earlier day and with memory[19] = 0, is
     * inactive.
     */
    final boolean isActive()
    {
        if (this.memory[20] == 1 && (this.equipment == null || this.stats[43] != 127 || this.equipment[0] == World.dayIndex || this.memory[19] == 1)) {
            return true;
        }
        return false;
    }

    /**
     * Moves the unit and keeps World.tileFlags in step: the old tile's unit bits are cleared
     * before the move, and the new tile gets this unit's index. The tile index is (x >> 8) + (y >>
     * 8) * mapWidth, so x = 1280 and y = 512 on a map 20 tiles wide give tile 5 + 2 * 20 = 45.
     */
    final void setPosition(final int x, final int y)
    {
        final int oldTile = (this.position[0] >> 8) + (this.position[1] >> 8) * World.mapWidth;
        // 0xFFFFC1FF clears bits 9 to 13 and keeps the rest of the tile's flags.
        World.tileFlags[oldTile] &= 0xFFFFC1FF;
        this.position[0] = x;
        this.position[1] = y;
        // x = -255 takes the unit off the map: its old tile is cleared and no new tile is marked.
        if (x == -255) {
            return;
        }
        final int newTile = (this.position[0] >> 8) + (this.position[1] >> 8) * World.mapWidth;
        // Clearing first stops another unit's id from being OR-ed in with this one. Only unit
        // indices below 32 fit in the five bits.
        World.tileFlags[newTile] &= 0xFFFFC1FF;
        // the unit id is stored in bits 9..13 of the tile
        World.tileFlags[newTile] |= (this.memory[6] & 0xFF) << 9;
    }

    /**
     * With overlayPass false this lays out and draws the unit and records whether it is on screen; with overlayPass
     * true it draws only the overlay for units that the first pass marked visible.
     */
    final void paint(final Graphics graphics, final boolean overlayPass) {
        // Nothing is drawn in state 18.
        if (Game.state == 18) {
            return;
        }
        final int[] screenXY = { 0, 0 };
        // The actor slot that the constructor recorded in memory[5].
        final Actor actor = Game.actors[this.memory[5]];
        World.toScreen(this.position[0], this.position[1], screenXY);
        // animTable holds five bytes per action after a one-byte header. Byte 4 is the overlay
        // animation, and 255 means there is none.
        final int animEntry = 1 + (this.memory[2] & 0xFF) * 5;
        final int overlayAnim;
        if ((overlayAnim = (World.animTable[animEntry + 4] & 0xFF)) != 255) {
            if (this.body == null) {
                this.body = new Actor(Game.sprites[1], 0, -63, actor);
            }
            if (this.shadowActor == null) {
                this.shadowActor = new Actor(Game.sprites[1], 0, 0, null);
            }
            this.body.setAnim(overlayAnim);
            this.shadowActor.setAnim(overlayAnim);
        }
        else {
            this.body = null;
        }
        // Actor coordinates are in 8.8 fixed point, so the screen point is shifted left by 8. The
        // 38-pixel offset matches the top of the play area.
        actor.x = (screenXY[0] + 0 << 8);
        actor.y = (screenXY[1] + 38 << 8);
        // Animation 67 is drawn at an offset: 6 pixels down (1536 = 6 << 8), plus 10 pixels left
        // when facing is nonzero, or 6 pixels right when facing is 0.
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
        if (!overlayPass) {
            // Bounds come back in 8.8 and are converted to whole pixels here.
            this.bounds = actor.getBounds();
            this.bounds[0] >>= 8;
            this.bounds[1] >>= 8;
            this.bounds[2] >>= 8;
            this.bounds[3] >>= 8;
            this.onScreen = false;
            // The visible play area is 240x240 pixels starting at y = 38; units outside it are
            // skipped, and onScreen stays false so the second pass draws nothing for them.
            if (World.rectOverlaps(this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3], 0, 38, 240, 278)) {
                this.onScreen = true;
                // memory[15] is the image set loadSpriteSet built for this unit, used here as the
                // palette slot of the shared sheet.
                actor.sprite.currentPalette = this.memory[15];
                actor.draw(graphics);
                World.drawCharacter(graphics, this);
                // The overlay appears only in mode 0, and only for the unit that
                // World.highlightIdx names.
                if (this.body != null && Game.mode == 0 && World.highlightIdx == this.memory[6]) {
                    graphics.setClip(0, 38, 240, 240);
                    // Below animation 63, the marker frame is drawn and shadowActor is placed at
                    // the marker's position; otherwise body is drawn at its own offset.
                    if (this.body.anim < 63) {
                        World.placeMarker(actor, actor.facing == 0);
                        final Actor marker;
                        (marker = Game.uiActors[18]).setAnim(30);
                        marker.frame = 1;
                        marker.sprite.paintFrame(graphics, 30, 1, marker.x >> 8, marker.y >> 8, marker.facing, 0, 0);
                        final int[] screenPos = marker.getBounds();
                        this.shadowActor.x = screenPos[0];
                        this.shadowActor.y = screenPos[1];
                        this.shadowActor.draw(graphics);
                        this.shadowActor.update();
                        // Resetting the marker means the next time it is drawn for markedUnit it
                        // starts again from action 29.
                        marker.anim = -1;
                        return;
                    }
                    this.body.draw(graphics);
                    this.body.update();
                }
            }
            return;
        }
        if (!this.onScreen) {
            return;
        }
        graphics.setClip(0, 38, 240, 240);
        if (this == Unit.markedUnit) {
            final Actor marker;
            int markerAnim;
            // The marker plays action 29 once, then loops 30; markerAnim = 255 means the intro has
            // finished, so effect 17 is stacked on its anchor.
            if ((markerAnim = (marker = Game.uiActors[18]).anim) == -1) {
                marker.setAnim(29);
            }
            else if (marker.isFinished() && markerAnim == 29) {
                marker.setAnim(30);
                markerAnim = 255;
            }
            else {
                markerAnim = 255;
            }
            marker.draw(graphics);
            if (!marker.isFinished()) {
                marker.update();
            }
            if (markerAnim == 255) {
                final int[] markerPos = marker.getBounds();
                final Actor stackedEffect;
                (stackedEffect = Game.uiActors[17]).x = markerPos[0];
                stackedEffect.y = markerPos[1];
                stackedEffect.draw(graphics);
                if (!stackedEffect.isFinished()) {
                    stackedEffect.update();
                    return;
                }
            }
        }
        else {
            // In mode 0 the current talk target gets the highlighted talk mark; every other unit
            // gets the plain one.
            if (Game.mode == 0 && World.targetEntity == this.memory[6]) {
                World.drawTalkMark(graphics, actor, true, false, true, this);
                return;
            }
            World.drawTalkMark(graphics, actor, false, false, false, this);
        }
    }

    /**
     * Fills stats from packed NPC records for kind npcKind; when fullLoad is false it keeps the stats that hold
     * identity and appearance, which lets an existing unit respawn as a fresh character.
     */
    private void rollStats(final int npcKind, final boolean fullLoad) {
        // npcOffset(kind, 0) is the start of the kind's record, and the byte after that start is
        // stat 0.
        final int recordOffset = World.npcOffset(npcKind, 0);
        this.stats[0] = World.npcData[recordOffset + 1];
        // Header layout: a kind count, two bytes per kind, then the number of stat ids and the ids
        // themselves. The per-kind values start at npcOffset(kind, 1).
        final int kindCount = World.npcData[0] & 0xFF;
        // statIdCount is the number of stat ids listed in the header; the loop starts at 1 because stat 0
        // was set directly above.
        final int statIdCount = World.npcData[1 + kindCount * 2] & 0xFF;
        int dataPos = World.npcOffset(npcKind, 1);
        for (int i = 1; i < statIdCount; ++i) {
            final int statId = World.npcData[1 + kindCount * 2 + 1 + i] & 0xFF;
            boolean overwrite = true;
            // On respawn (fullLoad false), stats 4 to 11 and ids above 35 are kept, except stat 41, which
            // is always rerolled.
            if (!fullLoad && ((statId >= 4 && statId <= 11) || statId > 35)) {
                overwrite = false;
            }
            if (statId == 41) {
                overwrite = true;
            }
            // In the list case, bits 2 to 7 of the encoding give the list length. A low-bit value
            // of 3 matches no branch and consumes no data bytes.
            final int encoding = World.npcData[dataPos++] & 0xFF;
            // the low two bits select: fixed value, random range, or random pick from a list
            if ((encoding & 0x3) == 0) {
                if (overwrite) {
                    this.stats[statId] = World.npcData[dataPos];
                }
                ++dataPos;
            }
            else if ((encoding & 0x3) == 0x1) {
                if (overwrite) {
                    this.stats[statId] = GLoftMMN.randomInt(World.npcData[dataPos], World.npcData[dataPos + 1] + 1);
                }
                dataPos += 2;
            }
            else if ((encoding & 0x3) == 0x2) {
                // Example: encoding 0x0E gives a list of 3. With pickIndex 1, the first byte is
                // skipped, the second is stored as pickIndex reaches 0, and the third is skipped,
                // so all three bytes are consumed whichever one is picked.
                int listLength = (encoding & 0xFC) >> 2;
                int pickIndex = GLoftMMN.randomInt(0, listLength);
                while (listLength-- > 0) {
                    if (pickIndex == 0 && overwrite) {
                        this.stats[statId] = World.npcData[dataPos];
                    }
                    ++dataPos;
                    --pickIndex;
                }
            }
            // Stats 13 to 26 and stat 41 are scaled by (storyState[17] + 100) / 100 and kept below
            // their table maximum. With storyState[17] = 20, a rolled 30 becomes 36; with a
            // maximum of 100, any result of 100 or more is set to 99.
            if ((statId >= 13 && statId <= 33 && statId <= 26) || statId == 41) {
                this.stats[statId] = this.stats[statId] * (World.storyState[17] + 100) / 100;
                final int max = readStat(statId, 3);
                if (this.stats[statId] >= max) {
                    this.stats[statId] = max - 1;
                }
            }
        }
        // npcDataPos is shared static state that pickRandomBytes advances; the three calls below
        // must stay in this order.
        Unit.npcDataPos = World.npcOffset(npcKind, -1);
        this.skillIds = pickRandomBytes(null);
        this.traits = pickRandomBytes(null);
        this.otherTraits = pickRandomBytes(this.traits);
        // stats[1] is the name string. Story NPCs get 474 + role; others get an id from
        // randomInt(402, 417) for kind 0, or from randomInt(417, 429) for any other kind.
        final int role;
        if ((role = World.npcRole(npcKind)) >= 0) {
            this.stats[1] = 474 + role;
        }
        else if (this.stats[0] == 0) {
            this.stats[1] = GLoftMMN.randomInt(402, 417);
        }
        else {
            this.stats[1] = GLoftMMN.randomInt(417, 429);
        }
        // A respawned unit starts a new relationship: stats 39 and 42 and its knowledge bytes are
        // zeroed directly, bypassing changeStat, so no story events fire.
        if (!fullLoad) {
            this.stats[39] = 0;
            this.stats[42] = 0;
            for (int i = 0; i < this.knowledge.length; ++i) {
                this.knowledge[i] = 0;
            }
        }
    }

    /**
     * spriteKind is the sprite kind (7 + 2 * stat 0), unitIndex the unit index, npcKind the NPC kind; skipSetup skips the
     * identity and actor setup, and buildSprites builds the sprites now.
     */
    Unit(int spriteKind, final int unitIndex, final int npcKind, final boolean skipSetup, final boolean buildSprites) {
        try {
            this.bounds = new int[4];
            this.knowledge = new byte[112];
            // memory[7] = -1 means no saved facing, for both resetPose and updateReactions.
            this.memory = new byte[21];
            this.memory[7] = -1;
            this.stats = new int[Unit.statCount];
            this.lastPos = new int[2];
            this.nextPos = new int[2];
            if (!skipSetup) {
                // memory[4] = -1 marks no saved action, memory[18] = -1 makes updateMovement route
                // the unit from its spawn entry, and memory[20] = 1 marks it active.
                this.memory[4] = -1;
                this.memory[6] = (byte)unitIndex;
                this.memory[18] = -1;
                this.memory[20] = 1;
            }
            // The player (unit index 0) owns the static cooldowns, so it must be constructed
            // before updateCooldowns runs. Its stats start from the table defaults (field 4), with
            // stat 35 multiplied by 5.
            if (unitIndex == 0) {
                Unit.cooldowns = new long[Unit.statCount];
                for (int i = 0; i < Unit.statCount; ++i) {
                    Unit.cooldowns[i] = -1L;
                }
                for (int stat = 0; stat < Unit.statCount; ++stat) {
                    this.stats[stat] = readStat(stat, 4);
                    if (stat == 35) {
                        this.stats[stat] *= 5;
                    }
                }
                // Reload values for the stats that updateCooldowns handles; it reloads the same
                // numbers after each trigger.
                Unit.cooldowns[28] = 75L;
                Unit.cooldowns[25] = 60L;
                Unit.cooldowns[24] = 180L;
                Unit.cooldowns[22] = 70L;
                Unit.cooldowns[29] = 115L;
                Unit.cooldowns[26] = 120L;
                // Only the player gets a notes array.
                this.clearNotes();
            }
            else if (!skipSetup) {
                this.memory[13] = (byte)npcKind;
                this.rollStats(npcKind, true);
                // Stat 0 from the rolled record overrides the spriteKind argument: kind 0 gives 7
                // and kind 1 gives 9.
                spriteKind = 7 + this.stats[0] * 2;
            }
            if (!skipSetup) {
                this.memory[0] = (byte)spriteKind;
            }
            this.position = new int[2];
            this.position[0] = 0;
            this.position[1] = 0;
            // Integer division maps sprite kinds 7 and 8 to sheet 0 and kind 9 to sheet 1.
            final int sheetIndex = (spriteKind - 7) / 2;
            if (!skipSetup) {
                if (buildSprites) {
                    this.loadSpriteSet(spriteKind, unitIndex, true);
                }
                // Takes the first empty slot in Game.actors and stores its index in memory[5];
                // slot 0 also gets Game.effects[0]. If no slot is empty, memory[5] stays 0.
                for (int i = 0; i < Game.actors.length; ++i) {
                    if (Game.actors[i] == null) {
                        this.memory[5] = (byte)i;
                        Game.actors[i] = new Actor(Game.unitSheets[sheetIndex], 0, 0, null);
                        if (i == 0) {
                            Game.effects[0] = new Actor(Game.unitSheets[sheetIndex], 0, 0, null);
                        }
                        return;
                    }
                }
            }
        }
        catch (Exception ex) {
        }
    }

    /**
     * Drops the unit's arrays and frees its actor slot. memory[5] is read before memory is nulled,
     * and the unit cannot be used after this call.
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
     * Each player kind owns 126 bytes of ownedClothes: 63 for the first index set and then 63 for the
     * second; firstIndex takes priority when it is non-negative.
     */
    static void setOwnedColor(final int firstIndex, final int secondIndex, final byte value) {
        // Example: with player stat 0 = 1 and secondIndex 4, the byte written is at 126 + 63 + 4 =
        // 193.
        final int base = Game.units[0].stats[0] * 126;
        if (firstIndex >= 0) {
            Game.ownedClothes[base + firstIndex] = value;
            return;
        }
        if (secondIndex >= 0) {
            Game.ownedClothes[base + 63 + secondIndex] = value;
        }
    }

    /**
     * Pass firstIndex = -1 to read from the second half; any other firstIndex reads the first.
     */
    static int getOwnedColor(final int firstIndex, final int secondIndex) {
        // drawMessage treats a result of -1 as not owned when it picks a reward variant.
        final int base = Game.units[0].stats[0] * 126;
        if (firstIndex != -1) {
            return Game.ownedClothes[base + firstIndex];
        }
        return Game.ownedClothes[base + 63 + secondIndex];
    }

    // Rebuilds the player's look from the outfit still worn (stats 6 to 9), dropping a shop preview.
    static void restoreOutfit() {
        // Resetting the counter makes loadSpriteSet write into image set 0 again, and the player's
        // memory[15] becomes 0.
        final Unit player = Game.units[0];
        Unit.nextImageSet[player.stats[0]] = 0;
        player.loadSpriteSet((player.stats[0] << 1) + 7, 0, true);
    }

    /**
     * Builds the composited frames for one character into the next free image set of the shared
     * sheet; the player (unitIndex = 0) uses its own parts, and NPCs either copy parts from other units
     * or use their own stats.
     */
    final void loadSpriteSet(final int spriteKind, final int unitIndex, final boolean newImageSet) {
        // During hours 8 to 19 (by storyState[2]) at location 30, new NPC sets get blank parts 2
        // and 4, and base frames from 113 on are built.
        final boolean blankParts = Game.location == 30 && World.storyState[2] >= 8 && World.storyState[2] <= 19;
        Unit unit = this;
        final int sheetIndex = (spriteKind - 7) / 2;
        final SpriteSheet sheet = Game.unitSheets[sheetIndex];
        // The set index doubles as a palette slot of imageCache. It is stored in memory[15], which
        // paint uses as the sheet's current palette.
        final byte imageSet = Unit.nextImageSet[sheetIndex];
        if (newImageSet) {
            this.memory[15] = imageSet;
        }
        // imageCache is indexed by palette slot and then by frame, with paletteCount slots, so
        // image sets and palettes share one index space.
        if (sheet.imageCache == null) {
            sheet.imageCache = new Image[sheet.paletteCount][];
        }
        // For each part: -1 unset, 0 blank, n > 0 style n - 1. partPalettes holds each part's
        // palette.
        final int[] partStyles = new int[6];
        final int[] partPalettes = new int[6];
        for (int i = 0; i < 6; ++i) {
            partStyles[i] = -1;
        }
        if (unitIndex == 0) {
            partStyles[4] = this.stats[8] + 1;
            partPalettes[4] = (this.stats[9] & 0xFF);
            partStyles[5] = this.stats[4] + 1;
            partPalettes[5] = (this.stats[5] & 0xFF);
            partStyles[3] = 1;
            // Part 3 uses style 0 and the part 4 palette plus 40, wrapped by the palette count:
            // stat 9 = 30 with 64 palettes gives 6.
            partPalettes[3] = ((this.stats[9] & 0xFF) + 40) % Game.sheetGroups[sheetIndex][4].paletteCount;
            if (this.stats[6] != -1) {
                // anchorTable holds three bytes per outfit (stat 6): the part 2 style, the part 0
                // style, and a palette offset added to stat 7 for part 0.
                final byte slot2Part = Game.anchorTable[sheetIndex][this.stats[6] * 3 + 0];
                final byte slot0Part = Game.anchorTable[sheetIndex][this.stats[6] * 3 + 1];
                final byte paletteOffset = Game.anchorTable[sheetIndex][this.stats[6] * 3 + 2];
                this.stats[43] = slot2Part;
                partStyles[2] = slot2Part + 1;
                partPalettes[2] = (this.stats[7] & 0xFF);
                this.stats[44] = slot0Part;
                partStyles[0] = slot0Part + 1;
                partPalettes[0] = ((this.stats[7] & 0xFF) + paletteOffset);
                partPalettes[0] %= Game.sheetGroups[sheetIndex][0].paletteCount;
            }
            // No outfit (stat 6 = -1), or location 36, blanks parts 0, 2 and 4.
            if (this.stats[6] == -1 || Game.location == 36) {
                partStyles[2] = 0;
                partStyles[0] = 0;
                partStyles[4] = 0;
            }
            // Part 1 always copies part 0's style and palette.
            partStyles[1] = partStyles[0];
            partPalettes[1] = (partPalettes[0] & 0xFF);
            final SpriteSheet hairSheet = Game.sheetGroups[0][5];
            final byte perStyle = Game.groupSizes[0][5];
            // Start of the last style group: with 40 frames and 8 per style, the preview uses
            // frames 32 to 39, built into palette slot paletteCount - 2.
            final int first = (hairSheet.frameCount / perStyle - 1) * perStyle;
            Unit.previewImages = new Image[perStyle];
            for (int j = first; j < first + perStyle; ++j) {
                hairSheet.buildImages(partPalettes[5] & 0xFF, j, j, -1, hairSheet.paletteCount - 2);
                Unit.previewImages[j - first] = hairSheet.imageCache[hairSheet.paletteCount - 2][j];
            }
        }
        else {
            // Without a new set, the NPC keeps memory[15] and only swaps in part frames taken from
            // other units. It then returns before nextImageSet advances.
            if (!newImageSet) {
                // borrow body parts from random units of the same kind
                final int[] donors = new int[6];
                for (int k = 0; k < 6; ++k) {
                    donors[k] = -1;
                }
                final byte unitSet = this.memory[15];
                final int[] donorFrameCounts = new int[6];
                for (int frame = 0; frame < sheet.frameCount; ++frame) {
                    final byte part;
                    // With part ids 0 to 5, only parts 2 and 4 pass this test.
                    if ((part = Game.bodyPartMap[sheetIndex][frame]) > 0 && part != 0 && part != 1 && part != 3 && part != 5) {
                        // The scan starts at 1, so the player never donates. Whole scans repeat
                        // until an active unit of the same kind passes the roll of at most 10 out
                        // of 0..100, and that unit supplies the part.
                        while (donors[part] == -1) {
                            for (int candidate = 1; candidate < Game.units.length; ++candidate) {
                                if ((unit = Game.units[candidate]) != null && unit.stats[0] == this.stats[0] && (unit.memory[20] != 0 || candidate == 0) && GLoftMMN.randomInt(0, 100) <= 10) {
                                    donors[part] = candidate;
                                    break;
                                }
                            }
                        }
                        int donorStyle = -1;
                        boolean copy = true;
                        if (part == 2) {
                            donorStyle = unit.stats[6];
                        }
                        else if (part == 5) {
                            donorStyle = unit.stats[4];
                            if (donorStyle >= Game.sheetGroups[sheetIndex][5].frameCount / Game.groupSizes[sheetIndex][5] - 2) {
                                copy = false;
                            }
                        }
                        else if (part == 4) {
                            donorStyle = unit.stats[8];
                        }
                        if (copy) {
                            final SpriteSheet partSheet = Game.sheetGroups[sheetIndex][part];
                            // Source frame = this part's frame count so far + style * group size,
                            // taken from palette slot 0. For example, the third part 2 frame with
                            // style 3 and group size 10 is frame 2 + 30 = 32. That image must
                            // already be built.
                            sheet.imageCache[unitSet][frame] = partSheet.imageCache[0][donorFrameCounts[part] + donorStyle * Game.groupSizes[sheetIndex][part]];
                        }
                        ++donorFrameCounts[part];
                    }
                }
                return;
            }
            // Fresh NPC set: parts 2, 4 and 5 come from the NPC's own stats, part 3 takes its
            // palette (and, for kinds other than 0, its style) from the player's stats 11 and 10,
            // and parts 0 and 1 are blank.
            final Unit player = Game.units[0];
            partStyles[2] = this.stats[6] + 1;
            partPalettes[2] = (this.stats[7] & 0xFF);
            partStyles[4] = this.stats[8] + 1;
            partPalettes[4] = (this.stats[9] & 0xFF);
            partStyles[5] = this.stats[4] + 1;
            partPalettes[5] = (this.stats[5] & 0xFF);
            if (blankParts) {
                partStyles[2] = 0;
                partPalettes[2] = 0;
                partStyles[4] = 0;
                partPalettes[4] = 0;
            }
            if (this.stats[0] == 0) {
                partStyles[3] = 1;
            }
            else {
                partStyles[3] = player.stats[10] + 1;
            }
            partPalettes[3] = (player.stats[11] & 0xFF);
            partStyles[0] = 0;
            partPalettes[0] = 0;
            partStyles[1] = partStyles[0];
            partPalettes[1] = partPalettes[0];
        }
        // Counts how many frames of each part have been placed, so each frame takes the next image
        // within its style group.
        final int[] partFrameCounts = new int[6];
        final SpriteSheet baseSheet = Game.unitSheets[0];
        if (sheet.imageCache[imageSet] == null) {
            sheet.imageCache[imageSet] = new Image[sheet.frameCount];
        }
        for (int frame = 0; frame < sheet.frameCount; ++frame) {
            final byte part;
            // A bodyPartMap value of -1 marks a frame that is not a body part.
            if ((part = Game.bodyPartMap[sheetIndex][frame]) == -1) {
                int baseFrame;
                // Sheets after sheet 0 are offset by five frames from base sheet 0, so frame 69
                // maps to base frame 64. Base frames 64 to 112 are shared from palette slot 0 of
                // unitSheets[0].
                if (sheetIndex == 0) {
                    baseFrame = frame;
                }
                else {
                    baseFrame = frame - 69 + 64;
                }
                if (baseFrame >= 64 && baseFrame < 113) {
                    if (baseSheet.imageCache == null || baseSheet.imageCache[0] == null || baseSheet.imageCache[0][baseFrame] == null) {
                        baseSheet.buildImages(0, baseFrame, baseFrame, -1, 0);
                    }
                    sheet.imageCache[imageSet][frame] = baseSheet.imageCache[0][baseFrame];
                }
                else {
                    // Frames below 64 are always built from this sheet. Base frames from 113 on
                    // are filled only while blankParts holds; otherwise that slot of the set is
                    // left as it was.
                    boolean build = true;
                    if (blankParts) {
                        if (baseFrame >= 113) {
                            build = true;
                        }
                    }
                    else if (baseFrame >= 113) {
                        build = false;
                    }
                    if (build) {
                        if (sheet.imageCache == null || sheet.imageCache[0] == null || sheet.imageCache[0][frame] == null) {
                            sheet.buildImages(0, frame, frame, -1, 0);
                        }
                        sheet.imageCache[imageSet][frame] = sheet.imageCache[0][frame];
                    }
                }
            }
            else if (partStyles[part] == 0) {
                final int blankPalette = sheet.paletteCount - 1;
                final boolean built = sheet.imageCache != null && sheet.imageCache[blankPalette] != null && sheet.imageCache[blankPalette][frame] != null;
                if (!built) {
                    sheet.buildImages(0, frame, frame, -1, blankPalette);
                }
                if (sheet.imageCache[imageSet] == null) {
                    sheet.imageCache[imageSet] = new Image[sheet.frameCount];
                }
                sheet.imageCache[imageSet][frame] = sheet.imageCache[blankPalette][frame];
            }
            else {
                SpriteSheet sheetGroup = Game.sheetGroups[sheetIndex][part];
                final int partFrame = partFrameCounts[part];
                int group = sheetIndex;
                final int savedStyle = partStyles[part];
                boolean isLastStyle = false;
                if (part == 5) {
                    // hair styles continue into the extra lists of the other group
                    int style = partStyles[5] - 1;
                    // Style numbers past the sheet's own count continue into extraHairKind0 (kind 0) or
                    // extraHairKind1 (others) on group 1 or group 0.
                    int ownStyles = Game.sheetGroups[sheetIndex][5].frameCount / Game.groupSizes[sheetIndex][5];
                    // Kind 0 gives up its last own style. With 10 own styles, ownStyles becomes 9
                    // and memory[1] = 9 + 3 = 12. Styles 0 to 7 stay own, styles 8 to 10 become 9
                    // to 11 and map to extraHairKind0[0..2] on group 1, and style 11 maps to own
                    // style 8. Own style 9, the last group (the one previewImages is built from),
                    // is never chosen.
                    if (this.stats[0] == 0) {
                        --ownStyles;
                    }
                    unit.memory[1] = (byte)ownStyles;
                    final boolean isKindZero = this.stats[0] == 0;
                    if (isKindZero) {
                        unit.memory[1] += Unit.extraHairKind0.length;
                    }
                    else {
                        unit.memory[1] += Unit.extraHairKind1.length;
                    }
                    final int lastStyle;
                    if (isKindZero) {
                        lastStyle = ownStyles - 1;
                    }
                    else {
                        lastStyle = unit.memory[1] - 1;
                    }
                    // For other kinds with 10 own styles, memory[1] = 16. Style 15 maps to
                    // extraHairKind1[5] = 12 on group 0, style 11 maps to extraHairKind1[1] = 3,
                    // and styles 0 to 9 stay own.
                    if (style == unit.memory[1] - 1) {
                        isLastStyle = true;
                        if (!isKindZero) {
                            group = 0;
                            style = Unit.extraHairKind1[style - ownStyles];
                        }
                        else {
                            style = lastStyle;
                        }
                    }
                    else if (style >= lastStyle && this.stats[0] == 0) {
                        ++style;
                    }
                    if (!isLastStyle && style >= ownStyles) {
                        final int extraIdx = style - ownStyles;
                        if (isKindZero) {
                            group = 1;
                            style = Unit.extraHairKind0[extraIdx];
                        }
                        else {
                            group = 0;
                            style = Unit.extraHairKind1[extraIdx];
                        }
                    }
                    sheetGroup = Game.sheetGroups[group][part];
                    partStyles[part] = style + 1;
                }
                final int sourceFrame = partFrame + (partStyles[part] - 1) * Game.groupSizes[group][part];
                // In states 17 and 18 the source frame is rebuilt with this unit's palette.
                // Otherwise a frame already cached in palette slot 0 is reused as it is, whatever
                // palette it was built with.
                if (Game.state == 17 || Game.state == 18 || sheetGroup.imageCache == null || sheetGroup.imageCache[0] == null || sheetGroup.imageCache[0][sourceFrame] == null) {
                    sheetGroup.buildImages(partPalettes[part], sourceFrame, sourceFrame, -1, 0);
                }
                if (sheet.imageCache[imageSet] == null) {
                    sheet.imageCache[imageSet] = new Image[sheet.frameCount];
                }
                sheet.imageCache[imageSet][frame] = sheetGroup.imageCache[0][sourceFrame];
                ++partFrameCounts[part];
                // The original style is restored, because the remap above changes partStyles[part] for
                // each frame.
                partStyles[part] = savedStyle;
            }
        }
        // Advances once per set built; the donor path returned before reaching this line.
        ++Unit.nextImageSet[sheetIndex];
    }

    /**
     * With rebuildOnly false this loads the part sheets from resources /5 and /6 and the shared palettes
     * from /7; with rebuildOnly true it only rebuilds image caches.
     */
    static void loadPlayerSprites(final boolean rebuildOnly) {
        if (!rebuildOnly) {
            Game.sheetGroups = new SpriteSheet[2][];
        }
        // Group 0 loads from pack /5 and group 1 from pack /6, with six part sheets each.
        for (int i = 0; i < 2; ++i) {
            if (!rebuildOnly) {
                if (i == 0) {
                    GLoftMMN.openPack("/5");
                }
                else {
                    GLoftMMN.openPack("/6");
                }
                Game.sheetGroups[i] = new SpriteSheet[6];
            }
            for (int j = 0; j < 6; ++j) {
                if (!rebuildOnly) {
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
                    // Rebuild mode drops the cached images and buffers, so loadSpriteSet builds
                    // them again.
                    Game.sheetGroups[i][j].clearImageCache();
                    Game.sheetGroups[i][j].releaseBuffers();
                }
            }
            if (!rebuildOnly) {
                GLoftMMN.closePack();
            }
        }
        if (!rebuildOnly) {
            GLoftMMN.openPack("/7");
            final SpriteSheet sharedSheet;
            // Palettes are read only while the first sheet still has a single palette, so a later
            // load keeps the shared arrays.
            if ((sharedSheet = Game.sheetGroups[0][0]).paletteCount == 1) {
                GLoftMMN.sys_pos(0);
                // The first value read after sys_pos(0) is the palette count, followed by 16 bytes
                // per palette: eight 16-bit little-endian colours, each converted by World.toArgb.
                final int sharedCount = GLoftMMN.sys_r1();
                sharedSheet.paletteCount = sharedCount;
                sharedSheet.palettes = new int[sharedCount][];
                final byte[] entry = new byte[16];
                for (int k = 0; k < sharedCount; ++k) {
                    GLoftMMN.readBytesRange(entry, 0, 16);
                    sharedSheet.palettes[k] = new int[8];
                    for (int colour = 0; colour < 8; ++colour) {
                        sharedSheet.palettes[k][colour] = World.toArgb((entry[colour * 2 + 0] & 0xFF) | ((entry[colour * 2 + 1] & 0xFF) << 8));
                    }
                }
                // Every non-hair part sheet in both groups shares the palette arrays of group 0
                // part 0.
                for (int group = 0; group < 2; ++group) {
                    for (int part = 0; part < 6; ++part) {
                        if (part != 5) {
                            Game.sheetGroups[group][part].palettes = Game.sheetGroups[0][0].palettes;
                            Game.sheetGroups[group][part].paletteCount = sharedCount;
                        }
                    }
                }
                // Position 1 holds the hair palettes in the same layout, shared by the hair sheets
                // of both groups.
                GLoftMMN.sys_pos(1);
                final int hairCount = GLoftMMN.sys_r1();
                final SpriteSheet hairSheet;
                (hairSheet = Game.sheetGroups[0][5]).paletteCount = hairCount;
                hairSheet.palettes = new int[hairCount][];
                for (int palette = 0; palette < hairCount; ++palette) {
                    GLoftMMN.readBytesRange(entry, 0, 16);
                    hairSheet.palettes[palette] = new int[8];
                    for (int colour = 0; colour < 8; ++colour) {
                        hairSheet.palettes[palette][colour] = World.toArgb((entry[colour * 2 + 0] & 0xFF) | ((entry[colour * 2 + 1] & 0xFF) << 8));
                    }
                }
                for (int group = 0; group < 2; ++group) {
                    Game.sheetGroups[group][5].palettes = Game.sheetGroups[0][5].palettes;
                    Game.sheetGroups[group][5].paletteCount = hairCount;
                }
            }
            GLoftMMN.closePack();
        }
    }

    /**
     * Adds delta to stat statId and clamps it to the stat's table range; stat 35 is clamped to
     * 0..1,000,000,000 instead.
     */
    final void changeStat(final int statId, final int delta)
    {
        if (statId == 35) {
            final int old;
            // Stat 35 notifies even when the value does not change, for example with a delta of 0.
            Unit.lastChanged = old = this.stats[35];
            this.stats[35] += delta;
            if (this.stats[35] < 0) {
                this.stats[35] = 0;
            }
            if (this.stats[35] > 1000000000) {
                this.stats[35] = 1000000000;
            }
            this.onStatChanged(35, old, this.stats[35]);
            return;
        }
        // Other stats are clamped to the table minimum and maximum: at 95 with a maximum of 100, a
        // delta of 10 stores 100 and reports a move from 95 to 100.
        final int min = readStat(statId, 2);
        final int max = readStat(statId, 3);
        final int before = this.stats[statId];
        this.stats[statId] += delta;
        if (this.stats[statId] < min) {
            this.stats[statId] = min;
        }
        if (this.stats[statId] > max) {
            this.stats[statId] = max;
        }
        // Stat 39 always notifies, even when clamping leaves it unchanged; other stats notify only
        // when the value moved.
        if (statId == 39 || this.stats[statId] != before) {
            this.onStatChanged(statId, before, this.stats[statId]);
        }
    }

    /**
     * Record layout from statOffsets: field 0 is the 16-bit little-endian string id in bytes 0 and
     * 1, and fields 1 to 5 are single bytes at offsets 2 to 6, with field 4 the default and field
     * 5 the range count. For a record at offset 10, field 3 reads statData[14].
     */
    static int readStat(final int statId, final int field) {
        int value = 0;
        int offset = Unit.statOffsets[statId];
        if (field > 0) {
            if (field == 1) {
                offset += 2;
            }
            else if (field == 2) {
                offset += 3;
            }
            else if (field == 3) {
                offset += 4;
            }
            else if (field == 4) {
                offset += 5;
            }
            else if (field == 5) {
                offset += 6;
            }
            // minimum and maximum are signed except for stats 36..38
            if (field == 2 || field == 3) {
                // Stats 36 to 38 can therefore have bounds up to 255; every other stat is limited
                // to -128 to 127.
                if (statId == 36 || statId == 37 || statId == 38) {
                    value = (Unit.statData[offset] & 0xFF);
                }
                else {
                    value = Unit.statData[offset];
                }
            }
            else {
                value = (Unit.statData[offset] & 0xFF);
            }
        }
        else {
            value = (Unit.statData[offset + 0] & 0xFF) | ((Unit.statData[offset + 1] & 0xFF) << 8);
        }
        return value;
    }

    /**
     * Returns the 16-bit id of the first range containing value (bounds inclusive and signed), or -1.
     */
    static int findStatRange(final int statId, final int value) {
        // Ranges follow the seven-byte record head, four bytes each: a 16-bit id, then low and
        // high. With ranges [0, 9] id 5 and [10, 19] id 6, value 12 returns 6.
        final int rangeCount = readStat(statId, 5);
        for (int i = 0; i < rangeCount; ++i) {
            final int offset = Unit.statOffsets[statId] + 7 + i * 4;
            final byte low = Unit.statData[offset + 2];
            final byte high = Unit.statData[offset + 3];
            final int rangeId = (Unit.statData[offset + 0] & 0xFF) | ((Unit.statData[offset + 1] & 0xFF) << 8);
            if (value >= low && value <= high) {
                return rangeId;
            }
        }
        return -1;
    }

    /**
     * Leaves the segment untouched when no range matches.
     */
    static void findStatSegment(final int statId, final int value, final int[] segment) {
        // segment receives the range's low bound, high bound and position in the list, from the
        // same ranges findStatRange scans.
        final int rangeCount = readStat(statId, 5);
        for (int i = 0; i < rangeCount; ++i) {
            final int offset = Unit.statOffsets[statId] + 7 + i * 4;
            final byte low = Unit.statData[offset + 2];
            final byte high = Unit.statData[offset + 3];
            if (value >= low && value <= high) {
                segment[0] = Unit.statData[offset + 2];
                segment[1] = Unit.statData[offset + 3];
                segment[2] = i;
                return;
            }
        }
    }

    /**
     * Reads record 0 of pack /4, whose first byte is the record count. Each record takes 7 bytes
     * plus 4 per range, so a record at 1 with 3 ranges puts the next one at 1 + 12 + 7 = 20.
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

    private static void setMessageById(final int stringId, final int kind) {
        setMessage(GLoftMMN.getString(stringId), kind);
    }

    /**
     * str must be non-empty, because its first character is read. noticeTime stamps the current
     * game time.
     */
    static void setMessage(final String str, final int kind) {
        Unit.noticeText = str;
        if (Unit.noticeText.charAt(0) == '~') {
            Unit.noticeText = Unit.noticeText.substring(1, Unit.noticeText.length());
        }
        Unit.noticeFlags = ((kind & 0xFF) | 0x100);
        Unit.noticeTime = World.gameTime;
    }

    /**
     * String 883 is queued only while story flag 11 is 0, and queuing it sets that flag.
     */
    static void pushMessage(final int stringId) {
        if (stringId == 883) {
            if (World.storyFlags[11] != 0) {
                return;
            }
            World.storyFlags[11] = 1;
        }
        addMessage(GLoftMMN.getString(stringId));
    }

    /**
     * The title comes from whichever of stats 13, 19 and 30 is highest, with ties going to the
     * earlier one: 40, 40, 20 picks stat 13. The subtitle is the string id of the stat that
     * skillIds[0] names.
     */
    private void buildTitle() {
        int best = 0;
        final int[] titleStats = { 13, 19, 30 };
        for (int i = 1; i < 3; ++i) {
            if (this.stats[titleStats[i]] > this.stats[titleStats[best]]) {
                best = i;
            }
        }
        final int bestStat;
        if ((bestStat = titleStats[best]) == 13) {
            titleText = GLoftMMN.getString(843);
        }
        else if (bestStat == 19) {
            titleText = GLoftMMN.getString(844);
        }
        else {
            titleText = GLoftMMN.getString(845);
        }
        subtitleText = GLoftMMN.getString(readStat(this.skillIds[0] & 0xFF, 0));
    }

    /**
     * Refreshes day-dependent availability and then fires due story timers; skipAll skips everything.
     */
    static void checkTimers(final boolean skipAll) {
        final long gameTime = World.gameTime;
        if (skipAll) {
            return;
        }
        final byte hour;
        // storyState[2] is treated as the hour: from 22 through 7 these four entries are closed,
        // otherwise open.
        if ((hour = World.storyState[2]) >= 22 && hour <= 23 || (hour >= 0 && hour < 8)) {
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
        if (hour >= 2 && hour < 11) {
            Unit.achieved[21] = 0;
        }
        else {
            Unit.achieved[21] = 1;
        }
        // Timers fire only in mode 0 with no mode change queued; until then they stay armed.
        if (Game.mode != 0 || Game.nextMode != -1) {
            return;
        }
        for (int i = 0; i < 5; ++i) {
            final long dueTime;
            if ((dueTime = Unit.timers[i]) > 0L && gameTime >= dueTime) {
                boolean clearTimer = true;
                switch (i) {
                    case 0: {
                        // At locations 0 to 2 and 5, timer 0 is postponed: clearTimer is false, so
                        // the timer fires again on the next check.
                        if (Game.location >= 0 && Game.location <= 2 || Game.location == 5) {
                            clearTimer = false;
                            break;
                        }
                        // If either of these tests fails, timer 0 is simply cleared.
                        if (World.storyState[6] != 3 && World.storyState[0] < 40) {
                            pushMessage(498);
                            pushMessage(499);
                            setStoryState(6, 1);
                            Unit.achieved[0] = 0;
                            Unit.achieved[1] = 0;
                            clearTimer = false;
                            // Rearms itself instead of clearing, since clearTimer is false.
                            Unit.timers[0] = World.gameTime + 4320000L;
                        }
                        break;
                    }
                    case 1: {
                        setStoryState(1, 1);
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
                        setStoryState(4, 12);
                        pushMessage(652);
                        Unit.actionKind = 5;
                        final String textStart = GLoftMMN.getString(647);
                        final String textMiddle = GLoftMMN.getString(648);
                        final String textEnd = GLoftMMN.getString(649);
                        if (Game.units[0].stats[0] == 1) {
                            setMessage(textStart + " " + textMiddle + " " + textEnd, 2);
                        }
                        else {
                            setMessage(textStart + " " + textMiddle + " " + textEnd, 13);
                        }
                        World.storyState[31] = 0;
                        Game.pendingLocation = 0;
                        break;
                    }
                    case 4: {
                        pushMessage(846);
                        setStoryState(13, 0);
                        Game.units[0].changeStat(24, -Game.units[0].stats[24]);
                        Game.pendingLocation = 26;
                        World.storyState[31] = 0;
                        break;
                    }
                    // Timer 2 lands here and is only cleared.
                    default:
                        break;
                }
                if (clearTimer) {
                    Unit.timers[i] = 0L;
                }
            }
        }
    }

    /**
     * Every achieved entry is cleared and every achievedSet entry set to true, then entry 1 is
     * reopened.
     */
    static void resetState() {
        for (int i = 0; i < 39; ++i) {
            Unit.achieved[i] = 0;
            Unit.achievedSet[i] = true;
        }
        Unit.achieved[1] = 1;
        // Timer 1 is computed from gameTime before the clock is set to 540000 below, so its
        // deadline is 333 past the old clock value.
        Unit.timers[1] = World.gameTime + 333L;
        World.gameTime = 540000L;
        World.timeSpeed = 100L;
        World.lastMinute = -1;
        if (World.moneyBackup != null) {
            for (int j = 0; j < World.moneyBackup.length; ++j) {
                World.moneyBackup[j] = 0;
            }
        }
        // The player's stat 35 is set directly to 50, so no stat event fires.
        Game.units[0].stats[35] = 50;
        Unit.actionKind = -1;
    }

    /**
     * Acts on each cooldown that has reached 0: the stat changes by a fixed step and the countdown
     * is reloaded, for example stat 26 drops by 10 and its countdown is set back to 120. Zero
     * entries for any other stat are left at 0.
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
                        // Stat 29 does not rise while the player's actor plays animation 56, but
                        // its countdown still reloads.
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
     * Reacts to stat statId moving from oldValue to newValue; stats with a statEvents header return after their
     * thresholds.
     */
    private void onStatChanged(final int statId, final int oldValue, final int newValue) {
        final Unit player = Game.units[0];
        // a stat with a threshold table only fires the table's messages
        int row = 0;
        while (row < Unit.statEvents.length) {
            if (Unit.statEvents[row].length != 1 || Unit.statEvents[row][0] != statId) {
                ++row;
                continue;
            }
            ++row;
            for (; row < Unit.statEvents.length && Unit.statEvents[row].length != 1; ++row) {
                // Example: stat 13 moving from 8 to 12 passes only the row {10, 10, 506}, since 12
                // >= 10 and 8 < 10. The row {1, 1, 505} is skipped because 8 is not below 1.
                if (newValue >= Unit.statEvents[row][0] && oldValue < Unit.statEvents[row][1]) {
                    pushMessage(Unit.statEvents[row][2]);
                    if (Unit.statEvents[row].length == 4) {
                        pushMessage(Unit.statEvents[row][3]);
                    }
                }
            }
            break;
        }
        // row ends before the end of the table only when stat statId had a header.
        if (row != Unit.statEvents.length) {
            return;
        }
        // A fall from above 37 to below 36 costs stat 17. Any other new value below 40, whether
        // rising or falling, costs stat 16.
        if (statId == 22) {
            if (newValue < 36 && oldValue > 37) {
                pushMessage(675);
                player.changeStat(17, -2);
            }
            else if (newValue < 40) {
                player.changeStat(16, -2);
            }
        }
        // The branches exclude one another: a jump from 40 to 85 adds note 13 but skips message
        // 355.
        if (statId == 24) {
            if (newValue >= 50 && oldValue < 50) {
                player.addNote((byte)13, (byte)0, 799);
            }
            else if (newValue >= 80 && oldValue < 80) {
                pushMessage(355);
            }
            else if (newValue < 50 && oldValue >= 50) {
                player.removeNote((byte)13);
            }
        }
        // Note 22 is removed whenever the value is below 50. Message 562 fires only when crossing
        // 85 from a value already at 50 or more.
        if (statId == 25) {
            if (newValue >= 50 && oldValue < 50) {
                player.addNote((byte)22, (byte)0, 800);
            }
            else if (newValue < 50) {
                player.removeNote((byte)22);
            }
            else if (newValue >= 85 && oldValue < 85) {
                pushMessage(562);
            }
        }
        // Crossing 55 queues 758 and lowers stat 30. Crossing 70 hides a crossing of 85 within the
        // same change.
        if (statId == 28) {
            if (newValue >= 35 && oldValue < 35) {
                player.addNote((byte)34, (byte)0, 798);
            }
            else if (newValue < 35) {
                player.removeNote((byte)34);
            }
            if (newValue >= 55 && oldValue < 55) {
                pushMessage(758);
                player.changeStat(30, -3);
            }
            if (newValue >= 70 && oldValue < 70) {
                pushMessage(569);
            }
            else if (newValue >= 85 && oldValue < 85) {
                pushMessage(570);
            }
        }
        // Every change that keeps the value at 55 or more without falling lowers stat 16 by one
        // again, unless the player's actor plays animation 56.
        if (statId == 29) {
            final boolean playerNotAnim56 = Game.actors[0].anim != 56;
            if (newValue >= 55 && oldValue < 55 && playerNotAnim56) {
                player.addNote((byte)20, (byte)0, 801);
                player.changeStat(16, -1);
                pushMessage(676);
            }
            else if (newValue >= 55 && newValue >= oldValue && playerNotAnim56) {
                player.changeStat(16, -1);
                pushMessage(676);
            }
            else if (newValue < 50) {
                player.removeNote((byte)20);
            }
            if (newValue >= 75 && oldValue < 75 && playerNotAnim56) {
                pushMessage(571);
            }
        }
        // Reaching 100 of stat 35 advances the story only while storyState[0] is below 6.
        if (statId == 35 && newValue >= 100 && oldValue < 100 && World.storyState[0] < 6) {
            setStoryState(0, 6);
            setStoryState(6, 1);
            if (Game.units[0].stats[0] == 1) {
                setMessageById(612, 2);
            }
            else {
                setMessageById(612, 13);
            }
            Unit.actionKind = 0;
            setStoryState(3, 3);
        }
        if (statId == 36) {
            if (newValue == 1 && oldValue == 0) {
                pushMessage(677);
            }
            if (newValue > oldValue) {
                // At location 14 with storyState[8] = 1, each rise is counted in story flag 6, and
                // only the first one advances the story.
                if (World.storyState[8] == 1 && Game.location == 14) {
                    setStoryFlag(6, World.storyFlags[6] + 1);
                    if (World.storyFlags[6] == 1) {
                        setStoryState(8, 4);
                        pushMessage(658);
                        if (Game.units[0].stats[0] == 1) {
                            setMessage(GLoftMMN.getString(659), 2);
                        }
                        else {
                            setMessage(GLoftMMN.getString(659), 13);
                        }
                        Unit.talkOver = true;
                        setStoryState(0, 24);
                    }
                    else {
                        pushMessage(662);
                        Unit.talkOver = true;
                    }
                }
                if (World.targetEntity > 0 && World.npcRole(Game.units[World.targetEntity].memory[13]) == -1) {
                    pushMessage(883);
                }
            }
            // At each total of stat 36, story state 17 rises, and that raises NPC stat rolls in
            // rollStats.
            if (newValue == 10 && World.storyState[17] < 10) {
                pushMessage(772);
                setStoryState(17, 10);
            }
            else if (newValue == 20 && World.storyState[17] < 20) {
                pushMessage(772);
                setStoryState(17, 20);
            }
            else if (newValue == 30 && World.storyState[17] < 30) {
                pushMessage(772);
                setStoryState(17, 30);
            }
            else if (newValue == 35 && World.storyState[17] < 35) {
                pushMessage(772);
                setStoryState(17, 40);
            }
            else if (newValue == 40 && World.storyState[17] < 50) {
                pushMessage(772);
                setStoryState(17, 50);
            }
        }
        if (statId == 37 && World.targetEntity > 0 && World.npcRole(Game.units[World.targetEntity].memory[13]) == -1) {
            pushMessage(883);
        }
        // Menu choices are read from Game.history, so Game.menuLevel must be at least 2 here.
        // applyStatChanges runs first, so stat 40 reflects the new stat 39.
        if (statId == 39) {
            final int role = World.npcRole(this.memory[13]);
            final byte topChoice = Game.history[Game.menuLevel - 2];
            final byte subChoice = Game.history[Game.menuLevel - 1];
            final int topNode = World.findSubmenu(topChoice, -1);
            final byte topId = World.menuTree[topNode + 0];
            final int subNode = World.findSubmenu(topChoice, subChoice);
            final byte subId = World.menuTree[subNode + 0];
            this.applyStatChanges();
            // For a non-story NPC, a drop while stat 40 is below stat 41 and stat 42 is positive
            // costs the bond: the player's stat 38 rises, stat 42 is zeroed directly without
            // events, and range handling is skipped.
            if (newValue < oldValue && this.stats[40] < this.stats[41] && this.stats[42] > 0 && role == -1) {
                pushMessage(760);
                player.changeStat(38, 1);
                this.stats[42] = 0;
                return;
            }
            if ((topId == 65 || topId == 66) && this.stats[42] == 0 && this.stats[40] >= this.stats[41] && !checkCondition(11, this, false)) {
                pushMessage(637);
            }
            // Stat 42 is set through changeStat, so the stat 42 branch further down runs in a
            // nested call.
            if (topId == 67 && (subId == 78 || subId == 77) && this.stats[42] == 0 && this.stats[40] >= this.stats[41] && newValue >= oldValue) {
                this.changeStat(42, this.stats[40]);
            }
            // Range ids of stat 39 behave as relationship levels; crossing into 287 or above
            // raises stat 36, and falling back below 287 lowers it.
            final int oldRange = findStatRange(39, oldValue);
            final int newRange;
            if ((newRange = findStatRange(39, newValue)) > oldRange) {
                if (newRange > oldRange && oldRange < 287 && newRange > 286) {
                    player.changeStat(36, 1);
                }
                if (newRange == 285) {
                    if (!isInParty(this)) {
                        addToParty(this);
                        if (role == 3 || role == 14) {
                            setStoryState(4, 1);
                        }
                    }
                }
                else if (newRange == 286) {
                    if (role == 0) {
                        pushMessage(497);
                        pushMessage(638);
                        setStoryState(5, 1);
                        Unit.achieved[17] = 1;
                        Game.pendingLocation = 17;
                    }
                    else if (role == 4 && World.storyState[3] < 2) {
                        setStoryState(3, 2);
                        pushMessage(626);
                        pushMessage(627);
                        Unit.talkOver = true;
                        // The money before and after this reward is stored in moneyBackup slots 70
                        // and 71.
                        final int moneyBefore = player.stats[35];
                        player.changeStat(35, 100);
                        World.moneyBackup[70] = moneyBefore;
                        World.moneyBackup[71] = moneyBefore + 100;
                    }
                    else if (World.storyState[4] < 2 && (role == 3 || role == 14 || role == 9 || role == 15 || role == 10 || role == 16)) {
                        pushMessage(629);
                        pushMessage(639);
                        setStoryState(4, 2);
                        pushMessage(776);
                        if (Game.units[0].stats[0] == 1) {
                            setMessage(GLoftMMN.getString(663), 2);
                        }
                        else {
                            setMessage(GLoftMMN.getString(663), 13);
                        }
                        Unit.actionKind = 0;
                        Game.pendingLocation = 1;
                    }
                    else if (role == 8) {
                        setStoryFlag(4, 1);
                        if (World.storyState[0] == 24) {
                            setStoryState(0, 25);
                        }
                        Unit.achieved[19] = 1;
                        pushMessage(664);
                        Unit.talkOver = true;
                    }
                    else if (role == 11) {
                        setStoryState(0, 26);
                        pushMessage(679);
                        if (Game.units[0].stats[0] == 1) {
                            setMessage(GLoftMMN.getString(680), 2);
                        }
                        else {
                            setMessage(GLoftMMN.getString(680), 13);
                        }
                        Unit.actionKind = 4;
                        Unit.talkOver = true;
                    }
                    else if (role == -1 && World.storyState[16] == 0) {
                        setStoryState(16, 1);
                        pushMessage(761);
                        pushMessage(762);
                    }
                }
                else if (newRange == 287) {
                    if (role == 12) {
                        setStoryState(0, 40);
                        pushMessage(681);
                        pushMessage(682);
                        Unit.talkOver = true;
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
                        if (role == 22) {
                            setStoryState(0, 46);
                            // Role 22 plays action 87 with its current facing, then returns before
                            // any later handling.
                            this.setAction(87, (Game.actors[this.memory[5]].facing != 0) ? 1 : 0, -1);
                            pushMessage(684);
                            setMessage(GLoftMMN.getString(684), 22);
                            Unit.talkOver = true;
                            return;
                        }
                        if (role == 19) {
                            setStoryState(0, 42);
                        }
                    }
                }
                else if (newRange == 288) {
                    addMessage(GLoftMMN.getString(593) + GLoftMMN.getString(this.stats[1]));
                    if (World.targetEntity > 0 && World.npcRole(Game.units[World.targetEntity].memory[13]) == -1) {
                        pushMessage(883);
                    }
                }
                else if (newRange == 289) {
                    addMessage(GLoftMMN.getString(657) + " " + GLoftMMN.getString(this.stats[1]) + GLoftMMN.getString(594));
                }
            }
            else if (newRange < oldRange) {
                if (oldRange >= 287 && newRange < 287) {
                    player.changeStat(36, -1);
                }
                if (newRange == 285 && role == 0 && World.storyState[5] == 1) {
                    setStoryState(5, 0);
                }
            }
        }
        if (statId == 42) {
            final int role = World.npcRole(this.memory[13]);
            // The first time stat 42 becomes positive, a role-specific story step runs and the
            // player's stat 37 rises by one.
            if (newValue > 0 && oldValue == 0) {
                if (role == 3 || role == 14 || role == 9 || role == 15 || role == 10 || role == 16) {
                    if (World.storyState[4] == 5) {
                        setStoryState(4, 7);
                    }
                }
                else if (role == 20 || role == 21) {
                    if (World.storyState[0] < 44) {
                        setStoryState(0, 44);
                        pushMessage(685);
                        Unit.talkOver = true;
                    }
                }
                else if (role == 1) {
                    pushMessage(686);
                    setStoryState(6, 3);
                }
                player.changeStat(37, 1);
                return;
            }
            // When role 1's stat 42 goes back to 0, timer 0 is rearmed for 10080000 units of
            // gameTime.
            if (newValue == 0 && oldValue > 0 && role == 1) {
                setStoryState(6, 0);
                Unit.timers[0] = World.gameTime + 10080000L;
                pushMessage(687);
            }
        }
    }

    /**
     * Rewrites every stat in place, with no clamping or events. For NPCs, stat 40 becomes (mean of
     * the player's stats at skillIds + stat 39) / 2: skills at 30, 40 and 50 with stat 39 = 20
     * give (40 + 20) / 2 = 30. For the player, only the status and moveMode are updated, from
     * stats 22 and 26.
     */
    final void applyStatChanges() {
        final boolean isPlayer = this.memory[6] == 0;
        final Unit player = Game.units[0];
        for (int i = 0; i < Unit.statCount; ++i) {
            final int value = this.stats[i];
            int result = value;
            if (i == 40 && !isPlayer) {
                // average of the player's matching skills, blended with stat 39
                int skillSum = 0;
                for (int j = 0; j < this.skillIds.length; ++j) {
                    skillSum += player.stats[this.skillIds[j]];
                }
                result = (skillSum / this.skillIds.length + this.stats[39]) / 2;
            }
            if (isPlayer) {
                if (i == 22 && isPlayer) {
                    // Stat 22 at 39 or below switches status 71 on; above 39 switches it off.
                    updateActiveStatus(value <= 39, 71);
                }
                // A high stat 26 sets moveMode to 6, which move adds to the player's movement
                // action.
                if (i == 26) {
                    if (value >= 50) {
                        updateActiveStatus(true, 70);
                        Unit.moveMode = 6;
                    }
                    else {
                        updateActiveStatus(false, 70);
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
     * Dialogue for unit unitIndex: picks up to three lines by NPC role and story state. talkOver
     * stays set when the talk closes after its lines; cleared, the action menu opens instead.
     */
    static void talkTo(final int unitIndex) {
        final Unit npc = Game.units[unitIndex];
        final Unit player = Game.units[0];
        final int role = World.npcRole(npc.memory[13]);
        String firstLine = null;
        String secondLine = null;
        String thirdLine = null;
        // Assumed over unless a branch clears it, which opens the action menu afterwards.
        Unit.talkOver = true;
        // Non-story NPCs in actions 66, 62 or 69, or meeting condition 247, give one queued line
        // and return.
        if (role == -1) {
            if (npc.memory[2] == 66 || npc.memory[2] == 62) {
                pushMessage(623);
                return;
            }
            if (npc.memory[2] == 69) {
                pushMessage(632);
                Unit.talkOver = false;
                return;
            }
            if (checkCondition(247, npc, false)) {
                pushMessage(643);
                Unit.talkOver = false;
                return;
            }
        }
        // These early lines can be overwritten by the branches below.
        if (World.storyState[1] < 10) {
            if ((role == 2 || role == 13) && World.storyState[1] == 1) {
                firstLine = GLoftMMN.getString(598);
            }
            else if ((role == 2 || role == 13) && World.storyState[1] == 2) {
                firstLine = GLoftMMN.getString(599);
            }
        }
        if (role == 1) {
            if (World.storyState[0] == 0) {
                setStoryState(0, 1);
                setStoryState(1, 10);
                firstLine = GLoftMMN.getString(601);
                secondLine = GLoftMMN.getString(602);
                setStoryState(6, 0);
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
                Unit.talkOver = true;
            }
            else if (World.storyState[6] == 1) {
                // The player pays 100 of stat 35 and timer 0 is rearmed. While storyState[0] is at
                // most 6, the story also moves to 8.
                if (player.stats[35] >= 100) {
                    firstLine = GLoftMMN.getString(604);
                    secondLine = GLoftMMN.getString(605);
                    player.changeStat(35, -100);
                    Unit.timers[0] = World.gameTime + 10080000L;
                    setStoryState(6, 0);
                    if (World.storyState[0] <= 6) {
                        setStoryState(0, 8);
                        if (Game.units[0].stats[0] == 1) {
                            setMessage(GLoftMMN.getString(617) + " " + GLoftMMN.getString(618) + " " + GLoftMMN.getString(619), 2);
                        }
                        else {
                            setMessage(GLoftMMN.getString(617) + " " + GLoftMMN.getString(618) + " " + GLoftMMN.getString(619), 13);
                        }
                        Unit.noticeFlags |= 0x200;
                    }
                }
                else {
                    firstLine = GLoftMMN.getString(603);
                }
            }
            else if (World.storyState[6] == 0) {
                Unit.talkOver = false;
                pushMessage(654);
            }
        }
        else if (World.storyState[0] == 3 && role == -1) {
            setStoryState(0, 4);
            firstLine = GLoftMMN.getString(608);
        }
        else if (role == 0 && World.storyState[0] > 0 && World.storyState[0] != 3 && World.storyState[5] == 0) {
            firstLine = GLoftMMN.getString(609);
            secondLine = GLoftMMN.getString(610);
            thirdLine = GLoftMMN.getString(611);
            if (World.storyState[0] < 6) {
                setStoryState(0, 3);
            }
            Unit.talkOver = false;
        }
        else if (role != 2 && role != 13 || World.storyState[1] <= 9) {
            if (role == 4 && npc.memory[2] == 60 && World.storyState[3] < 2) {
                firstLine = GLoftMMN.getString(624);
            }
            else if (role == 4 && npc.memory[2] != 60 && World.storyState[3] == 0) {
                firstLine = GLoftMMN.getString(625);
                secondLine = GLoftMMN.getString(630);
                addToParty(npc);
                setStoryState(3, 1);
                npc.stats[39] = 10;
                Unit.talkOver = false;
            }
            else if (role == 6) {
                if (player.stats[16] < 35) {
                    firstLine = GLoftMMN.getString(650);
                    secondLine = GLoftMMN.getString(695);
                }
                else if (player.stats[35] < 10) {
                    firstLine = GLoftMMN.getString(656);
                }
                else if (checkCondition(28, npc, false)) {
                    pushMessage(354);
                }
                else {
                    firstLine = GLoftMMN.getString(651);
                    if (World.storyFlags[5] == 0) {
                        player.changeStat(35, -10);
                        setStoryFlag(5, 1);
                    }
                }
            }
            else if (role == 8) {
                if (checkCondition(272, npc, false)) {
                    setStoryFlag(5, 1);
                }
                else {
                    if (Unit.achieved[19] == 0) {
                        firstLine = GLoftMMN.getString(653);
                    }
                    else {
                        firstLine = GLoftMMN.getString(748);
                        Unit.talkOver = true;
                    }
                    if (checkCondition(28, npc, false)) {
                        secondLine = GLoftMMN.getString(354);
                    }
                    else if (World.storyState[8] == 4 && World.storyState[7] == 14) {
                        Unit.talkOver = false;
                    }
                }
            }
            else if ((role == 9 || role == 15) && Game.location == 11) {
                if (World.storyState[0] > 6 && World.storyState[0] < 9) {
                    firstLine = GLoftMMN.getString(666);
                    secondLine = GLoftMMN.getString(622);
                    setStoryState(0, 9);
                }
                else if (World.storyState[4] == 2) {
                    firstLine = GLoftMMN.getString(631);
                }
                else if (World.storyFlags[0] == 1) {
                    firstLine = GLoftMMN.getString(667);
                    thirdLine = GLoftMMN.getString(668);
                }
                else if (World.storyFlags[0] == 0) {
                    GLoftMMN.getString(632);
                    firstLine = GLoftMMN.getString(669);
                    Unit.talkOver = false;
                }
            }
            else if ((role == 10 || role == 16) && Game.location == 11) {
                if (World.storyState[0] > 6 && World.storyState[0] < 10) {
                    firstLine = GLoftMMN.getString(666);
                    secondLine = GLoftMMN.getString(622);
                    setStoryState(0, 9);
                }
                else if (World.storyState[4] == 2) {
                    firstLine = GLoftMMN.getString(631);
                }
                else if (World.storyFlags[0] == 1) {
                    firstLine = GLoftMMN.getString(670);
                    secondLine = GLoftMMN.getString(671);
                }
                else if (World.storyFlags[0] == 0) {
                    firstLine = GLoftMMN.getString(632);
                    secondLine = GLoftMMN.getString(669);
                    Unit.talkOver = false;
                }
            }
            else if ((role == 3 || role == 14) && Game.location == 11) {
                if (World.storyState[11] != 1) {
                    if (World.storyState[7] == 11) {
                        if (player.stats[30] >= 35) {
                            if (World.storyFlags[9] == 0) {
                                // Asking a question leaves firstLine null, so talkOver is cleared
                                // at the end. runEvent handles kinds 1 to 3, the kinds used here.
                                showQuestion(GLoftMMN.getString(921), (byte)3);
                            }
                            else if (World.storyFlags[9] == 2) {
                                firstLine = GLoftMMN.getString(707);
                            }
                            else {
                                firstLine = GLoftMMN.getString(705);
                            }
                        }
                        else {
                            firstLine = GLoftMMN.getString(922);
                        }
                    }
                }
                else if (World.storyState[0] > 6 && World.storyState[0] < 10) {
                    firstLine = GLoftMMN.getString(666);
                    secondLine = GLoftMMN.getString(622);
                    setStoryState(0, 9);
                }
                else if (World.storyState[0] == 11) {
                    firstLine = GLoftMMN.getString(631);
                }
                else if (World.storyFlags[0] == 1) {
                    firstLine = GLoftMMN.getString(620);
                    secondLine = GLoftMMN.getString(621);
                }
                else if (World.storyFlags[0] == 0) {
                    firstLine = GLoftMMN.getString(669);
                    Unit.talkOver = false;
                }
                else if (World.storyState[4] == 2) {
                    firstLine = GLoftMMN.getString(631);
                }
            }
            else if (role == 11 && World.storyState[0] == 26) {
                firstLine = GLoftMMN.getString(696);
                secondLine = GLoftMMN.getString(697);
                setStoryState(0, 27);
                Unit.talkOver = true;
            }
            else if (role == 11 && World.storyState[0] == 27) {
                firstLine = GLoftMMN.getString(698);
                secondLine = GLoftMMN.getString(699);
                setStoryState(0, 28);
                setMessage(GLoftMMN.getString(699), 11);
                Unit.actionKind = 0;
                Unit.talkOver = true;
            }
            else if (role == 11 && World.storyState[0] == 28) {
                firstLine = GLoftMMN.getString(700);
                secondLine = GLoftMMN.getString(701);
                Unit.achieved[21] = 1;
                Unit.unlocked[21] = 1;
                setStoryState(0, 29);
                if (Game.units[0].stats[0] == 1) {
                    setMessage(GLoftMMN.getString(702), 2);
                }
                else {
                    setMessage(GLoftMMN.getString(702), 13);
                }
                Unit.actionKind = 5;
            }
            else if (role == 11 && World.storyState[0] == 29) {
                firstLine = GLoftMMN.getString(703);
            }
            else if (role == 12 && World.storyState[0] == 29) {
                if (player.stats[13] < 25) {
                    firstLine = GLoftMMN.getString(769);
                    secondLine = GLoftMMN.getString(770);
                    Unit.talkOver = true;
                }
                else {
                    firstLine = GLoftMMN.getString(704);
                    Unit.talkOver = false;
                }
            }
            else if (role == 17) {
                if (World.storyState[7] == 29) {
                    if (player.stats[16] >= 35) {
                        if (World.storyFlags[9] == 0) {
                            showQuestion(GLoftMMN.getString(705), (byte)2);
                        }
                        else if (World.storyFlags[9] == 2) {
                            firstLine = GLoftMMN.getString(707);
                        }
                        else {
                            firstLine = GLoftMMN.getString(705);
                        }
                    }
                    else {
                        firstLine = GLoftMMN.getString(708);
                    }
                }
                else if (World.storyState[7] == 32) {
                    if (player.stats[13] >= 45) {
                        if (World.storyFlags[9] == 0) {
                            firstLine = GLoftMMN.getString(709);
                            secondLine = GLoftMMN.getString(710);
                            setStoryFlag(9, 1);
                        }
                        else if (World.storyFlags[9] == 2) {
                            firstLine = GLoftMMN.getString(707);
                        }
                        else {
                            firstLine = GLoftMMN.getString(710);
                        }
                    }
                    else {
                        firstLine = GLoftMMN.getString(711);
                    }
                }
            }
            else if (role == 19) {
                // Stamps the NPC with today's day, so isActive keeps it active.
                npc.initEquipment();
                if (World.storyState[0] == 41) {
                    firstLine = GLoftMMN.getString(712);
                    secondLine = GLoftMMN.getString(713);
                    Unit.talkOver = false;
                }
                else if (World.storyState[0] == 42) {
                    // The player pays 500 of stat 35 here; with less, only message 733 is queued.
                    if (player.stats[35] < 500) {
                        pushMessage(733);
                        Unit.talkOver = true;
                        return;
                    }
                    pushMessage(714);
                    player.changeStat(35, -500);
                    setStoryState(0, 43);
                    Unit.talkOver = true;
                    return;
                }
            }
            else if (role != 20 && role != 21) {
                if (role == 22) {
                    if (player.stats[16] < 60) {
                        pushMessage(771);
                        Unit.talkOver = true;
                        return;
                    }
                    if (World.storyState[0] == 45) {
                        pushMessage(722);
                        pushMessage(723);
                        pushMessage(724);
                        Unit.talkOver = false;
                        npc.initEquipment();
                    }
                    else if (World.storyState[0] == 46) {
                        if (player.stats[35] >= 500) {
                            pushMessage(726);
                            player.changeStat(35, -500);
                            setStoryState(0, 60);
                            if (Game.units[0].stats[0] == 1) {
                                setMessage(GLoftMMN.getString(727), 2);
                            }
                            else {
                                setMessage(GLoftMMN.getString(727), 13);
                            }
                            Unit.actionKind = 2;
                            Unit.talkOver = true;
                            return;
                        }
                        pushMessage(725);
                    }
                }
                else if (role == 18) {
                    firstLine = GLoftMMN.getString(731);
                    if (World.storyFlags[10] == 0) {
                        if (player.stats[24] < 60) {
                            if (World.storyState[12] <= 0) {
                                showQuestion(GLoftMMN.getString(728), (byte)1);
                                firstLine = null;
                            }
                        }
                        else if (player.stats[24] < 80) {
                            firstLine = GLoftMMN.getString(729);
                            Unit.talkOver = false;
                        }
                        else if (player.stats[24] < 90) {
                            firstLine = GLoftMMN.getString(730);
                            Unit.talkOver = false;
                        }
                    }
                }
                else if (role == 3 || role == 14 || role == 9 || role == 15 || role == 10 || role == 16) {
                    if (World.storyState[0] < 20) {
                        if (World.storyState[4] == 2 || World.storyState[4] == 3) {
                            firstLine = GLoftMMN.getString(634);
                            setStoryState(4, 3);
                            Unit.talkOver = false;
                        }
                        else if (World.storyState[4] == 4 && World.storyFlags[0] == 0) {
                            firstLine = GLoftMMN.getString(635);
                        }
                        else if (World.storyState[4] == 4 && World.storyFlags[0] == 1) {
                            firstLine = GLoftMMN.getString(640);
                            setStoryState(4, 5);
                            Unit.talkOver = false;
                        }
                        else if (World.storyState[4] == 5) {
                            if (checkCondition(85, npc, false)) {
                                firstLine = GLoftMMN.getString(586);
                            }
                            else {
                                firstLine = GLoftMMN.getString(915);
                            }
                            Unit.talkOver = false;
                        }
                    }
                    else if (World.storyState[0] < 30) {
                        if (World.storyState[4] == 8) {
                            setStoryState(4, 9);
                            firstLine = GLoftMMN.getString(642);
                            if (checkCondition(247, npc, false)) {
                                secondLine = GLoftMMN.getString(643);
                            }
                            Unit.talkOver = false;
                        }
                        else if (checkCondition(247, npc, false)) {
                            pushMessage(643);
                            Unit.talkOver = false;
                        }
                    }
                }
            }
            else if (World.storyState[0] == 43) {
                pushMessage(715);
                pushMessage(716);
                Unit.talkOver = false;
                npc.initEquipment();
            }
            else if (World.storyState[0] >= 44 && World.storyState[0] < 60) {
                pushMessage(685);
                Unit.talkOver = true;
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
                    setStoryState(0, 61);
                    Unit.achieved[24] = 1;
                    Unit.unlocked[24] = 1;
                    Unit.actionKind = 1;
                    Unit.talkOver = true;
                    return;
                }
                if (World.storyState[0] == 61 && World.storyState[7] != 24) {
                    pushMessage(718);
                }
                else if (World.storyState[0] == 61) {
                    firstLine = GLoftMMN.getString(720);
                    player.stats[33] = 1;
                    setStoryState(0, 62);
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
            firstLine = GLoftMMN.getString(606);
            secondLine = GLoftMMN.getString(607);
            final int added;
            if ((added = addToParty(npc)) != -1 && added == -3) {}
        }
        else if (World.storyState[0] >= 7 && World.storyState[0] < 20) {
            firstLine = GLoftMMN.getString(617);
            secondLine = GLoftMMN.getString(618);
            thirdLine = GLoftMMN.getString(619);
        }
        else if (World.storyState[0] == 23 && World.storyState[7] == 14) {
            if (World.storyState[8] < 4) {
                if (World.storyState[8] == 3) {
                    pushMessage(665);
                }
                pushMessage(660);
                Unit.talkOver = true;
                setStoryState(8, 1);
                return;
            }
            if (World.storyState[8] == 4) {
                Unit.talkOver = true;
                pushMessage(658);
                pushMessage(659);
                if (Game.units[0].stats[0] == 1) {
                    setMessage(GLoftMMN.getString(658) + " " + GLoftMMN.getString(659), 2);
                }
                else {
                    setMessage(GLoftMMN.getString(658) + " " + GLoftMMN.getString(659), 13);
                }
                setStoryState(0, 24);
            }
        }
        else {
            if (World.storyState[0] == 24) {
                Unit.talkOver = true;
                pushMessage(659);
                return;
            }
            if (World.storyState[0] == 40 && World.storyState[7] == 20) {
                Unit.talkOver = true;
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
                setStoryState(0, 41);
                Unit.actionKind = 5;
                Unit.talkOver = true;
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
                Unit.talkOver = true;
                return;
            }
        }
        // Non-story NPCs get an extra line driven by conditions, and unless condition 59 holds,
        // talkOver is cleared so the action menu opens.
        if (role == -1) {
            if (role == 7 && checkCondition(15, npc, false)) {
                pushMessage(646);
            }
            if (checkCondition(59, npc, false)) {
                pushMessage(775);
            }
            else {
                if (checkCondition(253, npc, false) && !checkCondition(236, npc, false)) {
                    if (checkCondition(64, npc, false)) {
                        pushMessage(773);
                    }
                    else if (checkCondition(63, npc, false) && !checkCondition(20, npc, false)) {
                        pushMessage(774);
                    }
                    else {
                        pushMessage(645);
                    }
                }
                else if (checkCondition(252, npc, false)) {
                    pushMessage(644);
                }
                Unit.talkOver = false;
            }
        }
        // Without a main line, talkOver is cleared so that the action menu opens.
        if (firstLine != null) {
            addMessage(firstLine);
            if (secondLine != null) {
                addMessage(secondLine);
            }
            if (thirdLine != null) {
                addMessage(thirdLine);
            }
        }
        else {
            Unit.talkOver = false;
        }
    }

    /**
     * Side effects run against the old value oldValue before storing; some cases replace newValue, for example
     * 44 becoming 45 when money is at least 2000.
     */
    static void setStoryState(final int stateIndex, int newValue) {
        final byte oldValue = World.storyState[stateIndex];
        // Notice kind 2 is used when the player's stat 0 is 1, and 13 otherwise; the same choice
        // is repeated inline throughout this class.
        int noticeKind = 13;
        if (Game.units[0].stats[0] == 1) {
            noticeKind = 2;
        }
        switch (stateIndex) {
            case 0: {
                if (newValue == 42) {
                    pushMessage(732);
                    pushMessage(733);
                    setMessage(GLoftMMN.getString(733), 19);
                    Unit.talkOver = true;
                }
                else if (newValue == 43) {
                    setMessage(GLoftMMN.getString(734), noticeKind);
                    Unit.actionKind = 6;
                    Unit.achieved[31] = 1;
                }
                else if (newValue == 44) {
                    // Reaching 44 with World.money at 2000 or more skips straight to 45.
                    if (World.money < 2000) {
                        setMessage(GLoftMMN.getString(777) + GLoftMMN.getString(778), noticeKind);
                        Unit.actionKind = 2;
                    }
                    else {
                        newValue = 45;
                        setMessage(GLoftMMN.getString(779), noticeKind);
                        Unit.actionKind = 5;
                    }
                }
                else if (newValue == 45) {
                    setMessage(GLoftMMN.getString(735), noticeKind);
                    Unit.actionKind = 5;
                }
                // When the main state rises and autoSaveMode is 1, an autosave is requested.
                if (newValue > oldValue && Game.autoSaveMode == 1) {
                    Game.autoSavePending = true;
                }
                break;
            }
            case 1: {
                if (oldValue == 1 && newValue == 2) {
                    pushMessage(613);
                    break;
                }
                if (oldValue < 3 && newValue == 3) {
                    Unit.achieved[1] = 1;
                    Unit.achieved[0] = 1;
                    pushMessage(614);
                    Game.pendingLocation = 0;
                }
                break;
            }
            case 4: {
                if (newValue == 4 && World.storyFlags[0] == 0) {
                    pushMessage(635);
                    Unit.talkOver = true;
                    break;
                }
                // Reaching 7 pushes state 0 to 20 in a nested call and stores 8 instead, so this
                // method never leaves state 4 at 7.
                if (newValue == 7) {
                    setStoryState(0, 20);
                    newValue = 8;
                    pushMessage(641);
                    Game.pendingLocation = 1;
                    setMessage(GLoftMMN.getString(672), noticeKind);
                    Unit.actionKind = 0;
                    World.storyState[31] = 1;
                }
                break;
            }
            case 5: {
                if (newValue == 1) {
                    pushMessage(655);
                }
                break;
            }
            case 6: {
                if (newValue == 0 && oldValue == 1) {
                    Unit.achieved[0] = 1;
                    Unit.achieved[1] = 1;
                }
                break;
            }
            case 11: {
                if (newValue > 0 && oldValue == 0 && World.storyState[0] == 8) {
                    setMessage(GLoftMMN.getString(674), noticeKind);
                    Unit.actionKind = 6;
                    Unit.achieved[11] = 1;
                    Unit.unlocked[11] = 1;
                }
                break;
            }
            case 13: {
                if (newValue == 1 && oldValue == 0) {
                    // Timer 4 fires after World.DAY of game time, and checkTimers then resets this
                    // state to 0.
                    Unit.timers[4] = World.gameTime + World.DAY;
                    pushMessage(394);
                    pushMessage(901);
                    Game.pendingLocation = 25;
                    World.storyState[31] = 1;
                }
                break;
            }
            default:
                break;
        }
        World.storyState[stateIndex] = (byte)newValue;
    }

    static void setStoryFlag(final int flagIndex, final int value) {
        switch (flagIndex) {
            case 0: {
                // Outside locations 0, 9, 17 and 30, flag 0 drives sound: 1 stops everything and
                // plays effect 4, and 0 stops sequence 0 if it is playing sound 4.
                if (Game.location != 0 && Game.location != 9 && Game.location != 17 && Game.location != 30) {
                    if (value == 1) {
                        GLoftMMN.cmd_stop_all();
                        GLoftMMN.playEffect(4);
                        break;
                    }
                    if (value == 0 && GLoftMMN.streamSeq_isPlayingSound(0, 4)) {
                        GLoftMMN.cmd_stop_seq(0);
                    }
                }
                break;
            }
            case 2: {
                if (value == 1) {
                    pushMessage(736);
                }
                break;
            }
            // Flag 5 is mirrored into flag 4. Setting flag 5 also moves storyState[0] one step,
            // from 21 to 22 or from 22 to 23.
            case 5: {
                if (value == 1) {
                    setStoryFlag(4, 1);
                    if (World.storyState[0] == 21) {
                        setStoryState(0, 22);
                        break;
                    }
                    if (World.storyState[0] == 22) {
                        setStoryState(0, 23);
                    }
                    break;
                }
                setStoryFlag(4, 0);
                break;
            }
            case 12: {
                if (value == 1) {
                    pushMessage(918);
                }
                break;
            }
            default:
                break;
        }
        // The flag is stored after the side effects, so they see its old value.
        World.storyFlags[flagIndex] = (byte)value;
    }

    /**
     * Applies the results of the dialogue choice sequence; it reads history one entry past the
     * last, so menuLevel must leave room.
     */
    static void applyEffects(final Unit unit) {
        final Unit player = Game.units[0];
        // A thirdChoice of -1 marks a two-level choice, and Game.relationshipChange above 0 marks
        // a choice that went well.
        final byte firstChoice = Game.history[Game.menuLevel - 2];
        final byte secondChoice = Game.history[Game.menuLevel - 1];
        final byte thirdChoice = Game.history[Game.menuLevel];
        final int role = World.npcRole(unit.memory[13]);
        if (firstChoice == 1 && secondChoice == 1 && thirdChoice == 0 && Game.relationshipChange > 0) {
            unit.changeStat(26, 30);
            Unit.talkOver = true;
            if ((role == 3 || role == 14 || role == 9 || role == 15 || role == 10 || role == 16) && World.storyState[4] == 3) {
                setStoryState(4, 4);
            }
        }
        if (firstChoice == 1 && secondChoice == 0 && thirdChoice == 0) {
            if (Game.relationshipChange > 0 && World.storyState[4] == 4 && World.storyFlags[0] == 1
                    && (role == 3 || role == 14 || role == 9 || role == 15 || role == 10 || role == 16)) {
                setStoryState(4, 5);
                Unit.talkOver = true;
            }
            Unit.talkOver = true;
        }
        if (firstChoice == 2 && secondChoice == 2 && thirdChoice == -1 && Game.relationshipChange > 0) {
            if ((role == 3 || role == 14 || role == 9 || role == 15 || role == 10 || role == 16) && World.storyState[4] == 9) {
                setStoryState(4, 11);
                setStoryState(0, 22);
                Unit.timers[3] = World.gameTime + 7000L;
                setStoryState(11, 0);
            }
            pushMessage(749);
            Unit.talkOver = true;
        }
        if (firstChoice == 2 && secondChoice == 3 && thirdChoice == -1 && unit.stats[42] > 0) {
            if ((role == 3 || role == 14 || role == 9 || role == 15 || role == 10 || role == 16) && World.storyState[4] == 9) {
                setStoryState(4, 12);
                pushMessage(652);
                Game.pendingLocation = 0;
                Unit.actionKind = 5;
                final String firstLine = GLoftMMN.getString(647);
                final String secondLine = GLoftMMN.getString(648);
                final String thirdLine = GLoftMMN.getString(649);
                if (Game.units[0].stats[0] == 1) {
                    setMessage(firstLine + " " + secondLine + " " + thirdLine, 2);
                }
                else {
                    setMessage(firstLine + " " + secondLine + " " + thirdLine, 13);
                }
                setStoryState(0, 22);
                World.storyState[31] = 0;
            }
            setStoryState(11, 0);
            unit.changeStat(42, -unit.stats[42]);
            player.changeStat(38, 1);
        }
        // Stat 39 is zeroed through changeStat, so onStatChanged reads Game.history again for this
        // unit.
        if (firstChoice == 1 && secondChoice == 1 && Game.relationshipChange > 0 && checkCondition(236, unit, false)) {
            unit.changeStat(39, -unit.stats[39]);
        }
        else if (firstChoice >= 0 && checkCondition(236, unit, false) && World.storyState[13] == 0) {
            pushMessage(737);
        }
        if (role == 8 && firstChoice == 1 && secondChoice == 1 && thirdChoice == 1 && Game.relationshipChange > 0) {
            setStoryFlag(4, 1);
            if (World.storyState[0] == 24) {
                setStoryState(0, 25);
            }
            Unit.achieved[19] = 1;
            pushMessage(664);
            Unit.talkOver = true;
        }
        // Role 18 pays 300 or 500 into stat 35, depending on the third choice, and sets story flag
        // 10.
        if (role == 18 && Game.relationshipChange > 0) {
            if (firstChoice == 1 && secondChoice == 1 && thirdChoice == 4) {
                player.changeStat(35, 300);
                setStoryFlag(10, 1);
                Unit.talkOver = true;
            }
            else if (firstChoice == 1 && secondChoice == 1 && thirdChoice == 3) {
                player.changeStat(35, 500);
                setStoryFlag(10, 1);
                Unit.talkOver = true;
            }
        }
        if (firstChoice == 1 && secondChoice == 1 && thirdChoice == 5 && Game.relationshipChange > 0 && World.storyState[12] > 0) {
            setStoryState(12, 0);
            unit.changeStat(33, -1);
            pushMessage(738);
            pushMessage(739);
        }
        if (firstChoice >= 0 && Game.relationshipChange < 1 && checkCondition(58, unit, false) && role == 11) {
            pushMessage(740);
            pushMessage(741);
            Unit.talkOver = true;
        }
    }

    /**
     * Stores the question and its kind. talkTo uses kinds 1 to 3, which are the kinds runEvent
     * handles along with the answer.
     */
    static void showQuestion(final String questionText, final byte popupKind) {
        Unit.questionText = questionText;
        Unit.popupKind = popupKind;
    }

    /**
     * Handles the answer to a question; a declined question does nothing. Kind 1 needs 10 of stat
     * 35, and without it message 434 is queued.
     */
    static void runEvent(final int eventKind, final boolean confirmed) {
        final Unit player = Game.units[0];
        switch (eventKind) {
            case 1: {
                if (confirmed) {
                    if (player.stats[35] >= 10) {
                        setStoryState(12, 1);
                        player.changeStat(35, -10);
                        pushMessage(750);
                        setStoryFlag(10, 1);
                    }
                    else {
                        pushMessage(434);
                    }
                    Unit.talkOver = true;
                    return;
                }
                break;
            }
            case 2: {
                if (confirmed) {
                    setStoryFlag(9, 1);
                    pushMessage(706);
                    Unit.talkOver = true;
                    return;
                }
                break;
            }
            case 3: {
                if (confirmed) {
                    setStoryFlag(9, 1);
                    pushMessage(763);
                    pushMessage(764);
                    Unit.talkOver = true;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Runs each location's unlocks once: achievedSet is cleared on the first call, and only
     * resetState sets it again. Locations without a case only consume the flag.
     */
    static void startScript(final int locationId) {
        if (!Unit.achievedSet[locationId]) {
            return;
        }
        Unit.achievedSet[locationId] = false;
        switch (locationId) {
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

    /**
     * Step 30 queues 742 and then 743, in that order; any other step does nothing.
     */
    static void checkTrigger(final int stepIndex)
    {
        if (stepIndex == 30) {
            pushMessage(742);
        }
        if (stepIndex == 30) {
            pushMessage(743);
        }
    }

    /**
     * storyState[14] is consumed on every call: it is reset to 0 whether or not the story moved to
     * 11.
     */
    static void handleEvents() {
        if (World.storyState[4] == 2 && World.storyState[0] < 11 && World.storyState[14] == 1) {
            setStoryState(0, 11);
            Unit.actionKind = 5;
            if (Game.units[0].stats[0] == 1) {
                setMessage(GLoftMMN.getString(744), 2);
            }
            else {
                setMessage(GLoftMMN.getString(744), 13);
            }
        }
        setStoryState(14, 0);
    }

    /**
     * From storyState[0] = 30 on, each new day either moves state 44 to 45 once World.money
     * reaches 2000, or reports the current World.money.
     */
    static void onNewDay()
    {
        if (World.storyState[0] >= 30) {
            if (World.money >= 2000 && World.storyState[0] == 44) {
                addMessage(GLoftMMN.getString(766));
                setStoryState(0, 45);
                return;
            }
            addMessage(GLoftMMN.getString(919) + "$ " + World.money + " !");
        }
    }

    /**
     * Action 18 needs storyState[1] of 2 or more, and actions 57, 63 and 60 need story flag 9 to
     * be neither 0 nor 2. A refusal queues its reason and returns false.
     */
    static boolean isActionAllowed(final int actionParam) {
        if (actionParam == 18 && World.storyState[1] < 2) {
            pushMessage(504);
            return false;
        }
        if (actionParam == 57) {
            if (World.storyFlags[9] == 0 || World.storyFlags[9] == 2) {
                pushMessage(745);
                return false;
            }
        }
        else if (actionParam == 63) {
            if (World.storyFlags[9] == 0 || World.storyFlags[9] == 2) {
                pushMessage(767);
                return false;
            }
        }
        else if (actionParam == 60 && (World.storyFlags[9] == 0 || World.storyFlags[9] == 2)) {
            pushMessage(768);
            return false;
        }
        return true;
    }

    /**
     * Only each note's active byte is cleared; the other bytes keep their old values until addNote
     * reuses the slot.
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
    private void addNote(final byte kind, final byte variant, final int messageId) {
        // A note with the same kind and variant is left as it is. The same kind with another
        // variant is replaced in place, in the last such slot found. Otherwise the first free slot
        // is used, and with all eight slots active the note is dropped.
        int offset = 0;
        int noteSlot = -1;
        for (int i = 0; i < 8; ++i) {
            if (this.notes[offset + 0] == 1) {
                if (this.notes[offset + 1] == kind) {
                    if (this.notes[offset + 2] == variant) {
                        return;
                    }
                    noteSlot = i;
                }
            }
            else if (noteSlot == -1) {
                noteSlot = i;
            }
            offset += 5;
        }
        if (noteSlot == -1) {
            return;
        }
        final int noteOffset = noteSlot * 5;
        this.notes[noteOffset + 0] = 1;
        this.notes[noteOffset + 1] = kind;
        this.notes[noteOffset + 2] = variant;
        // Byte 3 is set to 1 for every note written here.
        this.notes[noteOffset + 3] = 1;
        // Stored as an offset from 798 so it fits in a byte; drawNoteBubble adds 798 back.
        this.notes[noteOffset + 4] = (byte)(messageId - 798);
    }

    /**
     * Clears the first slot with this kind, whether active or not; later slots with the same kind
     * stay.
     */
    private void removeNote(final byte kind) {
        int offset = 0;
        for (int i = 0; i < 8; ++i) {
            if (this.notes[offset + 1] == kind) {
                this.notes[offset + 0] = 0;
                return;
            }
            offset += 5;
        }
    }

    static void drawNoteBubble(final Graphics graphics) {
        graphics.setClip(0, 38, 240, 240);
        final Unit player = Game.units[0];
        if (Unit.noteBubble == null) {
            Unit.noteBubble = new Actor(Game.sprites[1], 0, 0, null);
            Unit.noteIcon = new Actor(Game.sprites[1], 0, 0, null);
            Unit.noteBubble.anim = -1;
        }
        final byte[] notes = player.notes;
        int topSlot = -1;
        int scanOffset = 0;
        // The highest active slot is the one shown.
        for (int i = 7; i >= 0; --i) {
            scanOffset = i * 5;
            if (notes[scanOffset + 0] > 0) {
                topSlot = i;
                break;
            }
        }
        if (topSlot == -1) {
            return;
        }
        // When both message queues are empty, the top note's text is queued to World.messageQueue
        // again.
        if (World.messageQueue.size() <= 0 && Unit.messageQueue.size() == 0) {
            World.queueMessage(GLoftMMN.getString(notes[scanOffset + 4] + 798), 0);
            Unit.lastKind = notes[scanOffset + 1];
        }
        final int topOffset = topSlot * 5;
        // The bubble appears only after 1.5 seconds without player movement, since move resets
        // idleTime.
        if (Unit.idleTime >= 1500L) {
            if (Unit.noteBubble.anim == -1) {
                Unit.noteBubble.setAnim(27);
            }
            else if (Unit.noteBubble.anim == 27 && Unit.noteBubble.isFinished()) {
                Unit.noteBubble.setAnim(28);
            }
            // The bubble sits 7 pixels right of the player's actor and 55 pixels above it (16128 =
            // 63 << 8, 2048 = 8 << 8).
            Unit.noteBubble.x = Game.actors[0].x + 1792;
            Unit.noteBubble.y = Game.actors[0].y - 16128 + 2048;
            Unit.noteBubble.draw(graphics);
            final boolean bubbleDone = Unit.noteBubble.anim == 28 && Unit.noteBubble.isFinished();
            if (!bubbleDone) {
                Unit.noteBubble.update();
            }
            if (Unit.noteBubble.anim == 28) {
                final int[] screenPos = Unit.noteBubble.getBounds();
                Unit.noteIcon.x = screenPos[0];
                Unit.noteIcon.y = screenPos[1];
                // The icon's animation id is the note kind.
                Unit.noteIcon.setAnim(notes[topOffset + 1]);
                Unit.noteIcon.draw(graphics);
                Unit.noteIcon.update();
            }
        }
        else {
            Unit.noteBubble.anim = -1;
            Unit.noteIcon.anim = -1;
        }
    }

    /**
     * 16-bit little-endian offset of a condition record, read from the table after the two header
     * bytes.
     */
    private static int conditionOffset(final int conditionId) {
        return (Unit.conditionData[2 + conditionId * 2 + 0] & 0xFF) | ((Unit.conditionData[2 + conditionId * 2 + 1] & 0xFF) << 8);
    }

    /**
     * Reads record 4 of whichever pack GLoftMMN has open at the call.
     */
    static void loadConditions() {
        Unit.conditionData = GLoftMMN.readData(4);
    }

    // the low two bits select the source: 0 this unit, 1 the player, 3 a story flag or state
    private static int getOperand(final int operand, final Unit unit) {
        final Unit player = Game.units[0];
        final int source = operand & 0x3;
        // Example: operand 81 (81 & 3 = 1) reads player stat 20, and operand 43 (source 3, bit 2
        // clear) reads storyFlags[5]. Source 2 yields 0.
        final int statIndex = operand >> 2;
        if (source == 0) {
            return unit.stats[statIndex];
        }
        if (source == 1) {
            return player.stats[statIndex];
        }
        if (source == 3) {
            final int storyIndex = operand >> 3;
            if (((operand & 0x4) >> 2) == 0) {
                return World.storyFlags[storyIndex];
            }
            return World.storyState[storyIndex];
        }
        return 0;
    }

    /**
     * collectResults resets and then collects the result ids of true conditions into scriptVars.
     */
    static boolean checkCondition(final int conditionId, final Unit unit, final boolean collectResults) {
        if (collectResults) {
            for (int i = 0; i < 16; ++i) {
                Unit.scriptVars[i] = -1;
            }
            Unit.scriptCount = 0;
        }
        return evalCondition(conditionId, unit, collectResults, false);
    }

    private static boolean evalCondition(final int conditionId, final Unit unit, final boolean collectResults, final boolean negate) {
        int pos = conditionOffset(conditionId);
        boolean termResult = false;
        // Header byte: bits 0 and 1 choose how terms combine (0 means the last term wins, 1 all, 2
        // any, 3 leaves the result false), and bits 3 and up count the terms, with 0 meaning 1. A
        // 16-bit result id follows, where 65535 means none.
        final int header = Unit.conditionData[pos + 0] & 0xFF;
        final int combineMode = header & 0x3;
        int termCount;
        if ((termCount = header >> 3) == 0) {
            termCount = 1;
        }
        final int resultId = (Unit.conditionData[pos + 1 + 0] & 0xFF) | ((Unit.conditionData[pos + 1 + 1] & 0xFF) << 8);
        pos += 3;
        boolean result = false;
        if (combineMode == 1) {
            result = true;
        }
        // Every term is evaluated with no early exit, so nested conditions still collect their
        // results.
        for (int i = 0; i < termCount; ++i) {
            final int opcode = Unit.conditionData[pos++] & 0xFF;
            switch (opcode) {
                case 0: {
                    // Range term: an operand byte, then signed minimum and maximum bytes, with
                    // both bounds included.
                    final int operand = Unit.conditionData[pos++] & 0xFF;
                    final byte minValue = Unit.conditionData[pos++];
                    final byte maxValue = Unit.conditionData[pos++];
                    final int value;
                    if ((value = getOperand(operand, unit)) >= minValue && value <= maxValue) {
                        termResult = true;
                        break;
                    }
                    termResult = false;
                    break;
                }
                case 7: {
                    // Nested term: a negate byte and a 16-bit condition id; the nested result is
                    // negated when the byte is 1.
                    final int negateFlag = Unit.conditionData[pos++] & 0xFF;
                    final int nestedId = Unit.conditionData[pos++] & 0xFF | (Unit.conditionData[pos++] & 0xFF) << 8;
                    termResult = evalCondition(nestedId, unit, collectResults, negateFlag == 1);
                    break;
                }
                case 8: {
                    termResult = (World.dayPhase == 0);
                    break;
                }
                case 9: {
                    termResult = (World.dayPhase == 1);
                    break;
                }
                case 10: {
                    termResult = false;
                    // Skill term: true when the unit's skillIds contain the byte that follows.
                    if (unit != null) {
                        final int skillId = Unit.conditionData[pos++] & 0xFF;
                        for (int j = 0; j < unit.skillIds.length; ++j) {
                            if (unit.skillIds[j] == skillId) {
                                termResult = true;
                                break;
                            }
                        }
                    }
                    break;
                }
                // Opcodes 1 to 6 compare two operands with >, >=, <, <=, != and ==. Any other
                // opcode reads two operand bytes and keeps the previous term's result.
                default: {
                    final int left = getOperand(Unit.conditionData[pos++] & 0xFF, unit);
                    final int right = getOperand(Unit.conditionData[pos++] & 0xFF, unit);
                    if (opcode == 1) {
                        termResult = (left > right);
                        break;
                    }
                    if (opcode == 2) {
                        termResult = (left >= right);
                        break;
                    }
                    if (opcode == 3) {
                        termResult = (left < right);
                        break;
                    }
                    if (opcode == 4) {
                        termResult = (left <= right);
                        break;
                    }
                    if (opcode == 5) {
                        termResult = (left != right);
                        break;
                    }
                    if (opcode == 6) {
                        termResult = (left == right);
                    }
                    break;
                }
            }
            if (combineMode == 0) {
                result = termResult;
            }
            else if (combineMode == 1) {
                result = (result && termResult);
            }
            else if (combineMode == 2) {
                result = (result || termResult);
            }
        }
        if (negate) {
            result = !result;
        }
        // The result id is recorded after negation, so a negated condition that comes out true
        // records its id.
        if (collectResults && result && resultId != 65535) {
            Unit.scriptVars[Unit.scriptCount & 0xFF] = (short)resultId;
            ++Unit.scriptCount;
        }
        return result;
    }

    /**
     * 16-bit little-endian offset of a dialogue entry, after the one-byte count.
     */
    static int dialogueOffset(final int entry) {
        return (Unit.dialogueData[1 + entry * 2 + 0] & 0xFF) | ((Unit.dialogueData[1 + entry * 2 + 1] & 0xFF) << 8);
    }

    /**
     * Skips topicIndex text records of entry npcIndex; each record begins 10 bytes after the previous position.
     */
    static int findDialogue(final int npcIndex, final int topicIndex) {
        int pos = dialogueOffset(npcIndex) + 1;
        for (int i = 0; i < topicIndex; ++i) {
            pos = World.applyEffects(null, Unit.dialogueData, pos + 10, true, false);
        }
        return pos;
    }

    /**
     * 16-bit little-endian offset of a reaction rule, after the one-byte rule count.
     */
    private static int reactionRuleOffset(final int rule) {
        return (Unit.reactionRules[1 + rule * 2 + 0] & 0xFF) | ((Unit.reactionRules[1 + rule * 2 + 1] & 0xFF) << 8);
    }

    /**
     * Reads records 5 and 6 of the pack that is open at the call.
     */
    static void loadTables() {
        Unit.dialogueData = GLoftMMN.readData(5);
        Unit.reactionRules = GLoftMMN.readData(6);
    }

    /**
     * Reactions run only in modes 0, 1, 6 and 19.
     */
    private static boolean canNpcsReact() {
        if (Game.mode != 0 && Game.mode != 1 && Game.mode != 19 && Game.mode != 6) {
            return false;
        }
        return true;
    }

    /**
     * Movement runs only in modes 0, 1, 2, 5, 6, 7, 11, 12 and 19.
     */
    static boolean canUnitsMove() {
        if (Game.mode != 0 && Game.mode != 1 && Game.mode != 2 && Game.mode != 5 && Game.mode != 19 && Game.mode != 6 && Game.mode != 7 && Game.mode != 11 && Game.mode != 12) {
            return false;
        }
        return true;
    }

    static void updateReactions() {
        if (!canNpcsReact()) {
            return;
        }
        for (int i = 1; i < Game.units.length; ++i) {
            final Unit unit;
            // Only on-screen NPCs react, and a role-22 NPC playing action 87 is left alone.
            if ((unit = Game.units[i]) != null && unit.onScreen && (unit.memory[13] < 0 || World.npcRole(unit.memory[13]) != 22 || unit.memory[2] != 87)) {
                int rule;
                for (rule = 0; rule < (Unit.reactionRules[0] & 0xFF); ++rule) {
                    int pos = reactionRuleOffset(rule);
                    boolean inRange = false;
                    // The low three bits of the action's second animTable byte. A rule applies
                    // only when its level byte is at least this value, or when the unit is already
                    // reacting.
                    final int actionLevel = World.animTable[1 + unit.memory[2] * 5 + 1] & 0x7;
                    if (unit.memory[3] == 1 || Unit.reactionRules[pos + 1] >= actionLevel) {
                        final int range;
                        if ((range = Unit.reactionRules[pos + 0] & 0xFF) == 255) {
                            inRange = true;
                        }
                        else {
                            // The range byte is in tenths of a 256-unit tile: 25 gives 640, and
                            // 640 * 640 >> 8 = 1600 is compared with distanceSq. A range of 255
                            // means any distance.
                            final int rangeFixed = (range << 8) / 10;
                            inRange = unit.distanceSq <= (rangeFixed * rangeFixed >> 8);
                        }
                    }
                    // Rule layout: range, level, 16-bit condition id, reaction count, then three
                    // bytes per reaction (a 16-bit condition id and an action).
                    if (inRange && checkCondition((Unit.reactionRules[pos + 2] & 0xFF) | ((Unit.reactionRules[pos + 3] & 0xFF) << 8), unit, false)) {
                        final int reactionCount = Unit.reactionRules[pos + 4] & 0xFF;
                        pos += 5;
                        int k = 0;
                        while (k < reactionCount) {
                            if (!checkCondition((Unit.reactionRules[pos + 0] & 0xFF) | ((Unit.reactionRules[pos + 1] & 0xFF) << 8), unit, false)) {
                                pos += 3;
                                ++k;
                                continue;
                            }
                            final byte currentAction = unit.memory[2];
                            final byte newAction = Unit.reactionRules[pos + 2];
                            final Actor playerActor = Game.actors[0];
                            final Actor unitActor = Game.actors[unit.memory[5]];
                            if (newAction != currentAction) {
                                unit.memory[3] = 1;
                                // The pre-reaction action and facing are saved only once, so
                                // chained reactions still restore the original ones.
                                if (unit.memory[4] == -1) {
                                    unit.memory[4] = currentAction;
                                    unit.memory[7] = (byte)unitActor.facing;
                                }
                                unit.setAction(newAction, -1, -1);
                            }
                            // The reacting unit turns toward the player.
                            if (playerActor.x > unitActor.x) {
                                unitActor.facing = 0;
                            }
                            else {
                                unitActor.facing = 1;
                            }
                            break;
                        }
                        // A reaction that fired ends the rule scan for this unit, so rule stays
                        // below the rule count.
                        if (k != reactionCount) {
                            break;
                        }
                    }
                }
                // No rule fired for a unit that was reacting, so its saved facing and action are
                // restored and its reacting flag is cleared.
                if (rule == (Unit.reactionRules[0] & 0xFF) && unit.memory[3] == 1) {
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
     * Fills the box, draws a one-pixel border inside it, and adds a three-pixel shadow offset
     * three pixels right and down along the bottom and right edges.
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

    static void drawRelationshipBar(final Graphics graphics, final Unit unit, final int x, final int y) {
        graphics.setClip(0, 38, 240, 240);
        // Bar frames: 63 for a negative relationship, 67 while stat 42 is positive, 65 otherwise;
        // frame + 1 is the filled look.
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
        // Negative values fill 16 pixels plus 62 per 100 points: -50 gives 31 + 16 = 47 pixels.
        if (relationship < 0) {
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
                // Partial width is 42 * (value - low) / (4 * (high - low)): a value of 30 in [20,
                // 40] gives 420 / 80 = 5 pixels.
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
            // Name panel: a portrait box at 3,40 and a name strip at 38,59. The portrait is frame
            // 66 of the target's actor sheet, drawn in its image set.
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
                // The line enters at x = 153 and moves left 44 pixels per 1000 units of
                // messageTime past 1000, wrapping every textWidth + 109 pixels; at messageTime
                // 2000 it sits at 109.
                x = 44 - (int)((Unit.messageTime - 1000L) * 44L) / 1000 % (SpriteSheet.textWidth + 109);
                x += 109;
            }
            Game.font.drawString(graphics, nameLine, x, 61, 20, 0);
            drawRelationshipBar(graphics, unit, 155, 62);
            Unit.messageTime += Game.deltaTime;
        }
        else if (Unit.currentText != null) {
            drawFrame(graphics, 3, 75, 232, 80, 16777215, 0, 0);
            Unit.textOffset = drawTextLine(graphics, Unit.currentText, Unit.textOffset, 78);
            // The continue arrow shows for two frames out of every four once frameCounter reaches
            // 4.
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
                // '#' messages close the talk, play effect 2 on frame 0, and use a 0xFF0000 border
                // with title 841.
                Unit.talkOver = true;
                if (Game.frameCounter == 0) {
                    GLoftMMN.playEffect(2);
                }
                title = GLoftMMN.getString(841);
                message = message.substring(1, message.length());
                borderColour = 16711680;
                headerColour = 0;
            }
            else {
                // '!' switches to mode 8 without drawing anything.
                if (message.charAt(0) == '!') {
                    Game.nextMode = 8;
                    return;
                }
                if (message.charAt(0) == '%') {
                    // '%' grants a reward for the current target; with no target it only switches
                    // to mode 8.
                    if (World.targetEntity <= 0) {
                        Game.nextMode = 8;
                        return;
                    }
                    final Unit unit;
                    final int stat = (unit = Game.units[World.targetEntity]).stats[41];
                    int rewardIndex;
                    // Reward records are four ints: a threshold, a value not read here, money, and
                    // a reward kind. The scan stops at the first record whose threshold is at most
                    // stat 41; with thresholds 50 then 0 and stat 41 = 30, the second record is
                    // used.
                    for (rewardIndex = 0; rewardIndex < Game.rewardTable.length && (stat < Game.rewardTable[rewardIndex + 0] || stat < Game.rewardTable[rewardIndex + 0]); rewardIndex += 4) {}
                    String rewardText = message + GLoftMMN.getString(unit.stats[1]) + GLoftMMN.getString(885);
                    Game.nextMode = 8;
                    final int money;
                    // A money reward is added to stat 35. Otherwise an outfit (kind 1) or a part 4
                    // style (kind 2) is swapped, and the game moves to mode 68.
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
                                // Up to 32 tries look for a variant not yet owned; after that, the
                                // last roll is kept.
                                variant = GLoftMMN.randomIntExcluding(0, variantCount, currentVariant);
                            } while (++tries < 32 && getOwnedColor(variant, -1) != -1);
                            Unit.replacedStyle = (byte)((player.stats[6] + 1) * -1);
                            Unit.replacedColor = (byte)player.stats[7];
                            player.stats[6] = variant;
                            // The new palette is the old one advanced by a random step and wrapped
                            // by the palette count, then recorded as owned for the new variant.
                            player.stats[7] += GLoftMMN.randomInt(1, 255);
                            player.stats[7] %= Game.sheetGroups[gender][2].paletteCount;
                            rewardText = rewardText + GLoftMMN.getString(882);
                            setOwnedColor(variant, -1, (byte)player.stats[7]);
                        }
                        else if (rewardKind == 2) {
                            final int currentVariant = player.stats[8];
                            final int variantCount = Game.sheetGroups[gender][4].frameCount / Game.groupSizes[gender][4];
                            int variant;
                            do {
                                variant = GLoftMMN.randomIntExcluding(0, variantCount, currentVariant);
                            } while (++tries < 32 && getOwnedColor(-1, variant) != -1);
                            Unit.replacedStyle = (byte)(player.stats[8] + 1);
                            Unit.replacedColor = (byte)player.stats[9];
                            player.stats[8] = variant;
                            player.stats[9] += GLoftMMN.randomInt(1, 255);
                            player.stats[9] %= Game.sheetGroups[gender][4].paletteCount;
                            rewardText = rewardText + GLoftMMN.getString(882);
                            setOwnedColor(-1, variant, (byte)player.stats[9]);
                        }
                        Game.subState = 0;
                        Game.nextMode = 68;
                    }
                    // The head of the queue is replaced by the reward text.
                    Unit.messageQueue.setElementAt(rewardText, 0);
                    return;
                }
                if (message.charAt(0) == '~') {
                    Unit speaker = null;
                    final int savedTarget = World.targetEntity;
                    // With no target, the first active unit that has equipment or a stat 43 of 0
                    // or more speaks; targetEntity is restored afterwards.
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
                        // With no speaker, subState is set to 255 and nothing is drawn.
                        Game.subState = 255;
                        return;
                    }
                    graphics.setClip(0, 0, 240, 320);
                    drawDialogue(graphics, false, 103, false);
                    // 207 pixels is the wrap width used for both kinds of panel in this method.
                    Unit.currentText = wrapText(message.substring(1, message.length()), 207);
                    drawDialogue(graphics, true, 103, false);
                    World.targetEntity = savedTarget;
                    return;
                }
                title = GLoftMMN.getString(842);
                borderColour = 0;
                headerColour = 11632793;
            }
            // Normal messages: title 842 on header colour 11632793, with border colour 0.
            drawFrame(graphics, 3, 118, 229, 19, headerColour, borderColour, borderColour);
            Game.font.drawString(graphics, title, 120, 119, 17, 0);
            drawFrame(graphics, 3, 134, 229, 83, -1, borderColour, borderColour);
            Unit.textOffset = drawTextLine(graphics, wrapText(message, 207), Unit.textOffset, 137);
            if (Game.frameCounter >= 4 && (Game.frameCounter - 4) % 4 < 2) {
                Game.uiActors[7].sprite.paintFrame(graphics, 31, 0, 224, 211, 0, 0, 0);
            }
        }
    }

    /**
     * Draws the whole text at x = 116 with anchor 17 and returns twice its length, which callers
     * store in textOffset.
     */
    private static int drawTextLine(final Graphics graphics, final String text, final int offset, final int y) {
        Game.font.drawString(graphics, text, 116, y, 17, 1);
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
        // Grows the candidate line one character at a time and measures it. On overflow it steps
        // back to the last space or newline, ends the line before it and starts the next line
        // after it. A newline inside a line that fits is left where it is.
        do {
            Game.font.measureText(str.substring(lineStart, lineEnd));
            if (SpriteSheet.textWidth >= maxWidth) {
                // When the overflowing character is itself a space, the word just before it is
                // what overflowed, so the search starts one character earlier.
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
        // The remaining text is appended unwrapped. A one-character string comes back unchanged,
        // while an empty one throws on substring(0, 1).
        return wrapped + str.substring(lineStart, str.length());
    }

    /**
     * Returns -2 if the unit is already a contact, -3 if it is a non-story NPC and the party is
     * full, -1 if no slot is free, and 1 after storing it and stamping its equipment. A slot below
     * 1 counts as free, so unit index 0 is never stored.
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

    /**
     * Only non-story contacts count, so story NPCs never take up the limit of nine.
     */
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
     * Keeps the highest active value in activeStatus; clearing a value resets to -1 only when it was
     * the highest.
     */
    static void updateActiveStatus(final boolean active, final int value) {
        // Example: switching on 70 and then 71 leaves 71. Switching off 70 leaves 71, and
        // switching off 71 then gives -1 even though 70 is still on.
        if (active) {
            if (value > Unit.activeStatus) {
                Unit.activeStatus = value;
            }
        }
        else if (Unit.activeStatus == value) {
            Unit.activeStatus = -1;
        }
    }

    /**
     * Restores the saved facing if there is one, and restarts the current action without a blend.
     */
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
        // In the action's five-byte animTable record, byte 0 is its animation and byte 1 >> 3 its
        // blend delay.
        final int animEntry = 1 + action * 5;
        final int anim = World.animTable[animEntry + 0] & 0xFF;
        this.memory[11] = (byte)anim;
        // Without a blend the animation starts now, the step counters are zeroed, and the partner
        // slot memory[12] is cleared.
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
            // Example: a previous delay of 2 with 12 steps and a new delay of 1 with 10 steps give
            // max(2 + 10, 1 + 12) = 13 steps. A nonzero previous delay idles on animation 0 until
            // updateMovement starts the new one.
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
        // Facing -1, or any value other than 0 and 1, keeps the current facing.
        if (facing == 0) {
            actor.facing = 0;
            return;
        }
        if (facing == 1) {
            actor.facing = 1;
        }
    }

    final void updateMovement()
    {
        if (!canUnitsMove()) {
            return;
        }
        if (this.hidden) {
            return;
        }
        final Actor actor = Game.actors[this.memory[5] & 0xFF];
        final byte partnerIndex;
        // A partnered unit freezes while its partner is hidden, and idles while the partner is
        // reacting and it is not.
        if ((partnerIndex = this.memory[12]) != 0) {
            final Unit partner;
            if ((partner = Game.units[partnerIndex]).hidden) {
                return;
            }
            if (this.memory[3] != 1 && partner.memory[3] == 1) {
                actor.setAnim(0);
                return;
            }
        }
        final int anim;
        // Actions whose animation is not 4 or 6 play in place, stepping memory[9] through the
        // blend that setAction set up.
        if ((anim = (this.memory[11] & 0xFF)) != 4 && anim != 6) {
            final int step = this.memory[9] & 0xFF;
            final int delay;
            // The animation is (re)started at step 0 when there is no delay, or at step delay - 1
            // after a blend; reaching step total - 1 resets the step to 0.
            if ((delay = this.memory[8] & 0xFF) == 0 && step == 0 || step == delay - 1) {
                actor.setAnim(anim);
            }
            else {
                if (step == (this.memory[10] & 0xFF) - 1) {
                    this.memory[9] = 0;
                    return;
                }
                // A finished animation falls back to animation 0 until the next start point.
                if (actor.isFinished()) {
                    actor.setAnim(0);
                }
            }
            ++this.memory[9];
        }
        else {
            // The unit the player is talking to stops and faces the player, unless its animation
            // is 6.
            if (anim != 6 && World.targetEntity == this.memory[6]) {
                actor.setAnim(0);
                World.facePlayer(this, Game.units[0]);
                return;
            }
            final short[] spawnEntry = World.entries[this.memory[14] & 0xFF];
            // memory[18] = -1 starts a new route. Every start after the first also respawns the
            // unit if it is not a contact, unless Game.blockSpawn is set.
            if (this.memory[18] == -1) {
                if (this.waypoint == null) {
                    this.waypoint = new int[2];
                }
                else if (!isInParty(this) && !Game.blockSpawn) {
                    // respawn as a fresh character
                    this.rollStats(this.memory[13], false);
                    this.loadSpriteSet(7 + this.stats[0] * 2, this.memory[6], false);
                }
                // The route begins at the waypoint id in field 8 of the spawn entry, and the unit
                // is placed at the spawn point with its tile marked.
                this.memory[18] = (byte)spawnEntry[8];
                World.tileFlags[(this.position[0] >> 8) + (this.position[1] >> 8) * World.mapWidth] &= 0xFFFFC1FF;
                World.setPathTarget(this.memory[14], this.position);
                this.setPosition(this.position[0], this.position[1]);
            }
            final int waypointIndex;
            // findEntry(97, id) returns the entry for the current waypoint id, and that entry's
            // point becomes the target.
            World.setPathTarget(waypointIndex = World.findEntry(97, this.memory[18]), this.waypoint);
            final int oldX = this.position[0];
            final int oldY = this.position[1];
            final boolean arrived = this.moveToward(this.waypoint);
            final int newX = this.position[0];
            final int newY = this.position[1];
            // moveToward already wrote the new position. It is put back so that setPosition clears
            // the old tile before marking the new one.
            this.position[0] = oldX;
            this.position[1] = oldY;
            this.setPosition(newX, newY);
            if (arrived) {
                final short[] waypointEntry = World.entries[waypointIndex];
                final short nextWaypoint;
                // Field 4 of the waypoint entry is the next id: -3 stops on idle action 0, -2
                // deactivates the unit and takes it off the map, and any other value continues the
                // chain.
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

    private static byte[] pickRandomBytes(final byte[] excluded) {
        final byte[] choices = new byte[8];
        // Record: minimum count, maximum count, number of choices, then the choice bytes. At most
        // eight choices fit in the buffer.
        int minCount = World.npcData[Unit.npcDataPos++] & 0xFF;
        int maxCount = World.npcData[Unit.npcDataPos++] & 0xFF;
        final int choiceCount = World.npcData[Unit.npcDataPos++] & 0xFF;
        for (int i = 0; i < choiceCount; ++i) {
            choices[i] = World.npcData[Unit.npcDataPos++];
        }
        // With an exclusion list, the maximum is capped by the choices left after removing the
        // excluded values, and the minimum is capped by that maximum.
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
        // Picks without repeats: a used choice is set to -1 and redrawn, and excluded values are
        // redrawn too. With minimum 1, maximum 3 and five choices, one to three distinct bytes
        // come back. A roll of 0 returns null.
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
                choices[roll] = -1;
            }
            return picked;
        }
        return null;
    }

    /**
     * True only for the twelve ids in the second group; every other id gives false.
     */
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

    final boolean moveToward(final int[] target) {
        int dirX = target[0] - this.position[0];
        int dirY = target[1] - this.position[1];
        final int distance;
        // The direction is scaled to length 256, so each call moves 256 * 120 / 1000 = 30 units,
        // about an eighth of a tile.
        if ((distance = GLoftMMN.sqrt((long)(dirX * dirX + dirY * dirY))) > 0) {
            dirX = (dirX << 8) / distance;
            dirY = (dirY << 8) / distance;
        }
        // Within 32 units the unit snaps onto the target and reports arrival.
        if (distance <= 32) {
            this.position[0] = target[0];
            this.position[1] = target[1];
            return true;
        }
        // three candidate tiles, five ints each: x, y, walkable, distance from here, distance to target
        final int[] candidates = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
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
        // For a diagonal step, the side candidates are the two tiles that share an edge with both
        // the current and the step tile. For a straight step they are the tiles on either side: a
        // step to +x checks (x, y + 1) and (x, y - 1). When the step stays inside the current
        // tile, all three candidates are that tile.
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
            // The straight candidate is tested at the exact step point, and the side candidates at
            // their tile centre (+127).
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
        // If the straight step is blocked, the free candidate nearest the target wins and the step
        // heads for its tile. With no candidate free, the unit still steps straight on.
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
        // Only position is updated here; updateMovement moves the tile marker with setPosition.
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
            // moveMode is added for the player only: with moveMode 6, an animation of 1 becomes 7.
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
        // Velocity is in units per second, so 512 over 50 ms moves 25 units.
        final int newX = this.position[0] + velocityX * elapsed / 1000;
        final int newY = this.position[1] + velocityY * elapsed / 1000;
        boolean blocked = false;
        if (isPlayer) {
            final int[] screenPos = { 0, 0 };
            World.toScreen(newX, newY, screenPos);
            // The player's gate test uses a screen point moved 14 pixels right for motion up or
            // right and 14 left for motion down or left, the two cancelling when both apply.
            // findGateAt returning -1 blocks the whole move.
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
            // A blocked move slides: it tries both axes first, then x alone, then y alone.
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
     * Settles a finished conversation: queued messages come first, then a pending location, then
     * the action menu for the target, then a pending state.
     */
    static void processMessages(final Graphics graphics) {
        // While messages remain, the return skips the clearing at the end, so talkOver and
        // pendingState survive until the queue drains.
        if (Unit.messageQueue.size() > 0) {
            Game.nextMode = 17;
            return;
        }
        // A pending location switches to mode 18 and is consumed here.
        if (Game.pendingLocation >= 0) {
            Game.nextMode = 18;
            Game.timer = 0;
            Game.location = Game.pendingLocation;
            Game.pendingLocation = -1;
        }
        else if (World.targetEntity >= 0 && !Unit.talkOver && !Game.noMenuAfterTalk) {
            World.openActionMenu(graphics, true);
        }
        else if (Unit.pendingState != 0) {
            Game.setState(Unit.pendingState);
            Game.mode = Unit.pendingMode;
            Unit.pendingMode = 0;
            Game.frameCounter = 0;
            Game.nextMode = -1;
        }
        Unit.talkOver = false;
        Unit.pendingState = 0;
    }

    /**
     * Closes the current action: the pending event's action gets the current game time in
     * World.actionTimes, the player's actor idles, a message is popped, and the game returns to
     * mode 0.
     */
    static void endAction() {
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
