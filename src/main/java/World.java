import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The world: locations and their maps, objects, gates and characters, the play screen's
 * drawing, the clock, menus, actions and talk. All state is static, like Game's.
 *
 * Time: 1000 ms of gameTime is one game minute, 1,440,000 ms one day. Map positions are 8.8
 * fixed-point tile coordinates; a tile is drawn as a 44x22 diamond, so tile (x, y) lies at map
 * pixel ((x - y) * 22, (x + y) * 11), and the camera is the map pixel at the play area's top left.
 *
 * Data (all packs are written by src/build/java/PackGen.java):
 * /2 entry 0 the font, 1 its charMap, 2 the icon sheet, 3 the panel sheet (screen layouts).
 * /4 entry 1 object types (a byte table, a row per type: sheet slot, width, height, colour count,
 * first anim, kind (1 = door), then its action ids); entry 2 npcData; entry 3 a byte table:
 * animTable, NPC roles per kind, menuTree, actions, action params, costTable, actionCosts.
 * /8 entry 0 the map of each location, entry 1 the NPC kind of each unit slot, entry 6 the first
 * story state, entry 7 + m map m (a byte table: header, tiles, objects, entries, NPCs); a camera
 * zone (GATE) entry holds its rectangle in 8-pixel units at [5..8].
 * /9 entry 0 the tile sheet, entry 1 the object sheet.
 */
final class World {
    static final long MINUTE = 1000L;
    static final long HOUR = 60 * MINUTE;
    static final long DAY = 24 * HOUR;
    // Entry types: a camera zone, the player's start (2 is an NPC spawn point, 97 a waypoint).
    static final int GATE = 1;
    static final int START = 3;

    // ---- loading
    static boolean loadingFlag;
    static boolean initFlag;
    static boolean continueGame;
    // Set when a saved record with its location has been read into Game.saveBuffer.
    static boolean restoredFlag;
    static int loadStep;
    static int loadedMap = -1;
    // When set, SpriteSheet.load stores two palettes swapped.
    static boolean debugFlag;
    private static byte[] mapOfLocation;
    private static byte[] npcKinds;
    private static byte[][] objectTypes;
    private static byte[] npcRoles;
    private static byte[] actions;
    private static byte[] actionParams;
    private static int previousLocation = -1;

    // ---- story
    static byte[] storyState = new byte[32];
    static byte[] storyFlags = new byte[16];
    static long[] actionTimes = new long[64];
    // [70] money before a change, [71] money after it.
    static int[] moneyBackup = new int[72];
    // Money earned by activities, which the story's savings goal counts.
    static int money;

    // ---- drawing
    static Image bufferImage;
    static Graphics bufferGraphics;
    static int bufferWidth;
    static int bufferHeight;
    static boolean needsFullRedraw;
    static boolean forceRefresh;
    static SpriteSheet[] sprites = new SpriteSheet[4];

    // ---- camera and map
    static int cameraX;
    static int cameraY;
    /**
     * No camera position is this far out; loadLocation resets these values on every arrival.
     */
    static int lastCameraX = -10000;
    static int lastCameraY = -10000;
    // Screen directions of the map axes, in 8.8.
    static int[] axisX = {512, 256};
    static int[] axisY = {-512, 256};
    static int mapWidth;
    static int mapHeight;
    static int[] tileFlags;
    static short[][] entries;
    private static byte[] mapHeader;

    // ---- objects and selection
    static short[][] objects;
    static int objectCount;
    static Actor[] objectActors;
    static byte[] objectWidths;
    static byte[] objectHeights;
    static int[][] objectBounds;
    static int targetEntity = -1;
    static int selectedObject = -1;
    static int doorIndex = -1;
    static int highlightIdx = -1;
    static int roomStyleIndex;
    private static int nearX = -1;
    private static int nearY = -1;

    // ---- menus and actions
    static int[] menuItems = new int[4];
    static int menuCursor = -1;
    static byte[] menuTree;
    static byte[] actionCosts;
    static byte[] costTable;
    static int pendingEvent = -1;
    // The status line: its head came up at messageTime; statusShown while its text is drawn.
    static Vector messageQueue = new Vector();
    private static long messageTime;
    private static boolean statusShown;

    // ---- talk
    static int dialogueNpc;
    static int dialogueTopic;
    static int npcAnim;
    static int npcEmote;
    static boolean animDone;
    static boolean moveDone;

    // ---- time
    static long gameTime;
    static long timeSpeed = 100L;
    static long actionEnd;
    static byte dayIndex;
    static int dayPhase;
    static int lastMinute = -1;

    // ---- characters
    static byte[] npcData;
    static byte[] animTable;

    // ================================================================ loading

    // Loads the font, once per run, with its two palettes' images.
    static void load() {
        GLoftMMN.openPack("/2");
        SpriteSheet[] sheet = new SpriteSheet[1];
        Game.loadSprite(0, sheet, 0, true, false, -1, false);
        sheet[0].buildImages(1, 0, -1, -1, 1);
        sheet[0].charMap = GLoftMMN.readData(1);
        Game.font = sheet[0];
        GLoftMMN.closePack();
    }

    // Loads the screen sheets (marks, icons, panels) and makes the screen actors; they are drawn
    // from fills only, so there are no images to drop.
    static void loadHud(boolean on) {
        if (!on) {
            return;
        }
        if (Game.sprites == null) {
            Game.sprites = new SpriteSheet[6];
        }
        if (Game.sprites[3] == null) {
            GLoftMMN.openPack("/2");
            // Pack entries 2, 3 and 4 go to slots 0, 3 and 1: the marks, the panels and the icons
            // drawItem reads.
            Game.loadSprite(2, Game.sprites, 0, false, false, -1, true);
            Game.loadSprite(3, Game.sprites, 3, false, false, -1, true);
            Game.loadSprite(4, Game.sprites, 1, false, false, -1, true);
            GLoftMMN.closePack();
            // Slot 2 is the same panel sheet object, so both slots reach the same images.
            Game.sprites[2] = Game.sprites[3];
        }
        if (Game.uiActors == null) {
            Game.uiActors = new Actor[20];
        }
        for (int i = 0; i < 20; i++) {
            // 13 to 16 belong to the shop, which makes them itself.
            if ((i < 13 || i > 16) && Game.uiActors[i] == null) {
                // Actors 2 and 17 to 19 (17 the emote, 18 the marker) play the marks sheet; the
                // rest play the panels.
                boolean mark = i == 2 || i >= 17;
                Game.uiActors[i] = new Actor(Game.sprites[mark ? 0 : 3], 0, 0, null);
                Game.uiActors[i].anim = -1;
            }
        }
    }

    // Object types (/4 entry 1), read while Unit's table pack is open.
    static void initObjects() {
        objectTypes = GLoftMMN.readByteTable(1);
    }

    static void initNpcs() {
        npcData = GLoftMMN.readData(2);
    }

    // Table 3, read once: the characters' animTable and roles, then the talk menu, the actions
    // and their costs.
    static void initTriggers() {
        byte[][] tables = GLoftMMN.readByteTable(3);
        animTable = tables[0];
        npcRoles = tables[1];
        menuTree = tables[2];
        actions = tables[3];
        actionParams = tables[4];
        costTable = tables[5];
        actionCosts = tables[6];
        actionTimes = new long[64];
    }

    // Opens the map pack and reads which map each location uses; with full, also loads the
    // current location's map and closes the pack. Without it the pack stays open for the caller.
    static void loadMap(boolean full) {
        GLoftMMN.openPack("/8");
        mapOfLocation = GLoftMMN.readData(0);
        npcKinds = GLoftMMN.readData(1);
        if (!full) {
            return;
        }
        // For example, location 9 uses map 1, which is pack entry 8.
        byte[][] map = GLoftMMN.readByteTable(7 + mapOfLocation[Game.location]);
        GLoftMMN.closePack();
        // An empty row is read as null.
        for (int i = 2; i < 5; i++) {
            if (map[i] == null) {
                map[i] = new byte[0];
            }
        }
        mapHeader = map[0];
        mapWidth = mapHeader[0];
        mapHeight = mapHeader[1];
        // A style of -1 becomes 0 here, but style() reads mapHeader[2] itself.
        roomStyleIndex = mapHeader[2] < 0 ? 0 : mapHeader[2];
        tileFlags = new int[mapWidth * mapHeight];
        // A tile byte of 2 is the 0x4000 ground; bit 7 of a byte is the tile's bit 15.
        for (int i = 0; i < tileFlags.length; i++) {
            tileFlags[i] = map[1][i] == 2 ? 0x4000 : (map[1][i] & 0x80) << 8 | map[1][i] & 0x7f;
        }
        byte[] objectData = map[2];
        objectCount = objectData.length / 8;
        objects = new short[objectCount][11];
        for (int i = 0; i < objectCount; i++) {
            short[] obj = objects[i];
            obj[0] = (short) (objectData[i * 8] & 0xff);
            // obj[1] and obj[2] are map pixels: the tile's top-corner x and the diamond's centre
            // y. The bed at (2, 2) gets 0 and 55.
            obj[1] = (short) ((objectData[i * 8 + 1] - objectData[i * 8 + 2]) * 22);
            obj[2] = (short) ((objectData[i * 8 + 1] + objectData[i * 8 + 2] + 1) * 11);
            obj[3] = objectData[i * 8 + 3];
            obj[4] = objectData[i * 8 + 4];
            obj[10] = objectData[i * 8 + 5];
            // Furniture with a shop id takes its colour from the saved object palettes.
            tileFlags[objectData[i * 8 + 1] + objectData[i * 8 + 2] * mapWidth] |= 2;
            if (obj[10] > 0 && objectTypes[obj[0]][5] != 1) {
                // The saved byte holds the palette in its high nibble and the colour (an anim
                // offset, see loadObjects) in its low one: 0x23 gives palette 2, colour 3. Doors
                // are left out because their slot 4 is the destination.
                obj[4] = (short) ((Game.objectPalettes[obj[10] - 1] & 0xf0) >> 4);
            }
        }
        byte[] entryData = map[3];
        entries = new short[entryData.length / 10][10];
        for (int i = 0; i < entries.length; i++) {
            for (int k = 0; k < 10; k++) {
                entries[i][k] = entryData[i * 10 + k];
            }
            if (entries[i][0] == GATE) {
                // A camera zone, in map pixels, and the camera that centres it.
                short[] zone = entries[i];
                for (int k = 5; k < 9; k++) {
                    zone[k] *= 8;
                }
                // Worked example: the home zone (-20, 0, 20, 20) becomes -160, 0, 160, 160, and
                // its camera (-120, -40). 120 is half the 240-pixel play area.
                zone[1] = (short) ((zone[5] + zone[7]) / 2 - 120);
                zone[2] = (short) ((zone[6] + zone[8]) / 2 - 120);
            }
        }
        // Pairs of unit slot and spawn entry.
        npcPlaces = map[4];
        loadedMap = mapOfLocation[Game.location];
    }

    private static byte[] npcPlaces;

    // Wall frame, wall palette, floor frame, floor palette: a home's from Game.roomStyles, which
    // the decoration shop changes; elsewhere the map's own.
    private static int style(int k) {
        // k from 0 to 3 reads header bytes 4 to 7, or slot * 4 + k of Game.roomStyles.
        return (mapHeader[2] >= 0 ? Game.roomStyles[mapHeader[2] * 4 + k] : mapHeader[4 + k]) & 0xff;
    }

    // Finishes setting up a session: the other characters, and a new game's start values.
    static void startMap() {
        // Their looks are built now, while the part sheets still hold their pixels; image set 0
        // of each body sheet stays the player's.
        Unit.nextImageSet[0] = 1;
        Unit.nextImageSet[1] = 1;
        for (int i = 1; i < Game.units.length; i++) {
            // Slot i has kind npcKinds[i - 1], since slot 0 is the player. Units that already
            // exist are kept.
            if (Game.units[i] == null && i - 1 < npcKinds.length && npcKinds[i - 1] >= 0) {
                Game.units[i] = new Unit(7, i, npcKinds[i - 1], false, true);
                // placeUnits sets memory[20] to 1 only for the characters it puts on the current
                // map.
                Game.units[i].memory[20] = 0;
            }
        }
        if (!continueGame) {
            Unit.resetState();
            money = 0;
            // A new player owns no clothes from the shop yet (-1 in the wardrobe grid).
            for (int i = 0; i < Game.ownedClothes.length; i++) {
                Game.ownedClothes[i] = -1;
            }
        }
        targetEntity = -1;
        selectedObject = -1;
        doorIndex = -1;
        pendingEvent = -1;
        // No action is waiting to be replayed when a session starts.
        Game.eventParams[0] = -1;
        messageQueue.removeAllElements();
        previousLocation = -1;
        loadedMap = -1;
    }

    // One loading step per call; true once the location is ready. In the play state it then
    // starts the fade-in itself. For the decoration shop (state 18) it only loads the place to be
    // seen: no one moves, and no arrival (script, music, the way back) happens.
    static boolean loadLocation(Graphics g, int location) {
        switch (loadStep) {
            case 0:
                // An action in progress ends with the place it was done in.
                timeSpeed = 100L;
                unloadObjects();
                loadStep = 1;
                return false;
            case 1:
                if (restoredFlag) {
                    // This must run before loadMap: restore fills Game.objectPalettes and
                    // roomStyles, which the map and its objects read. restoredFlag stays set until
                    // placeUnits takes the saved position.
                    restore();
                }
                loadMap(true);
                loadStep = 2;
                return false;
            case 2:
                loadObjects();
                loadStep = 3;
                return false;
            case 3:
                if (Game.state != 18) {
                    placeUnits(location);
                }
                loadStep = 4;
                return false;
            default:
                needsFullRedraw = true;
                lastCameraX = -10000;
                lastCameraY = -10000;
                targetEntity = -1;
                selectedObject = -1;
                doorIndex = -1;
                nearX = -1;
                if (Game.state == 18) {
                    return true;
                }
                centerOn(0, 0, Game.units[0].position);
                // This is set only after placing, so the next place's placeUnits can find the door
                // back here.
                previousLocation = location;
                initFlag = false;
                // A place's first visit runs its one-time script (it may open other places).
                Unit.startScript(location);
                Unit.handleEvents();
                // The intro plays the place's steps in the map's pose, the clock stopped until its
                // messages are read (their wait in mode 5 then ends at once).
                if (Game.introState == 1) {
                    Game.eventParams[3] = 1;
                    Game.eventParams[4] = mapHeader[8];
                    Game.eventParams[5] = mapHeader[9];
                    Game.eventParams[6] = 0;
                    actionEnd = gameTime;
                }
                if (mapHeader[3] >= 0) {
                    GLoftMMN.playSound(mapHeader[3], 0);
                }
                if (Game.state == 8 && Game.mode == 20) {
                    Game.nextMode = 19;
                    Game.timer = 0;
                }
                return true;
        }
    }

    // The tile sheet with the current home's wall and floor images, and an actor per object.
    private static void loadObjects() {
        GLoftMMN.openPack("/9");
        Game.loadSprite(0, sprites, 0, false, false, -1, false);
        Game.loadSprite(1, sprites, 3, false, false, -1, false);
        GLoftMMN.closePack();
        for (int half = 0; half < 2; half++) {
            int wall = style(0) + half;
            // The two wall halves are frames style(0) and style(0) + 1 in the wall palette.
            sprites[0].buildImages(style(1), wall, wall, -1, style(1));
        }
        sprites[0].buildImages(style(3), style(2), style(2), -1, style(3));
        objectActors = new Actor[objectCount];
        objectWidths = new byte[objectCount];
        objectHeights = new byte[objectCount];
        objectBounds = new int[objectCount][4];
        for (int i = 0; i < objectCount; i++) {
            short[] obj = objects[i];
            byte[] type = objectTypes[obj[0]];
            SpriteSheet sheet = sprites[type[0]];
            // Doors draw in palette 0 because their slot 4 is a destination; draw() uses the same
            // rule.
            int palette = obj[4] < 0 || type[5] == 1 ? 0 : obj[4];
            // Images are built once per palette and shared by every object in it.
            if (sheet.imageCache == null || sheet.imageCache[palette] == null) {
                sheet.buildImages(palette, 0, -1, -1, palette);
            }
            Actor actor = new Actor(sheet, 0, 0, null);
            // The anim is the type's first anim + colour, so colour must stay below the type's
            // colour count.
            int colour = obj[10] > 0 && type[5] != 1 ? Game.objectPalettes[obj[10] - 1] & 0xf : 0;
            actor.setAnim(getObjectAnim(obj[0], colour));
            objectActors[i] = actor;
            objectWidths[i] = (byte) getObjectInfo(obj[0], 1, obj[3]);
            objectHeights[i] = (byte) getObjectInfo(obj[0], 2, obj[3]);
            // The actor is placed at its map pixel, not its screen position, so objectBounds stay
            // in map pixels.
            actor.x = obj[1] << 8;
            actor.y = obj[2] << 8;
            int[] bounds = actor.getBounds();
            for (int k = 0; k < 4; k++) {
                objectBounds[i][k] = bounds[k] >> 8;
            }
        }
    }

    // The player at the door back to where they came from (or the map's start), the saved
    // position after a restore; the characters listed for this map at their spawn points, where
    // the contact invited to a date here takes the first one's place.
    private static void placeUnits(int location) {
        Unit player = Game.units[0];
        int x = -1;
        int y = -1;
        if (restoredFlag) {
            x = Game.readInt(Game.saveBuffer, 49);
            y = Game.readInt(Game.saveBuffer, 53);
            restoredFlag = false;
        } else {
            for (int i = 0; i < objectCount; i++) {
                // This finds a door leading back where the player came from; if there are several,
                // the last one wins. previousLocation is -1 after startMap, so on that arrival it
                // also matches doors leading to the city map (-1).
                if (objectTypes[objects[i][0]][5] == 1 && objects[i][4] == previousLocation) {
                    // The tile in front of the door, which stands in a back wall.
                    x = (Math.max(1, (objects[i][1] / 22 + objects[i][2] / 11) / 2) << 8) + 128;
                    y = (Math.max(1, (objects[i][2] / 11 - objects[i][1] / 22) / 2) << 8) + 128;
                }
            }
            // The map's start is used only when no door matched.
            for (int i = 0; x < 0 && i < entries.length; i++) {
                if (entries[i][0] == START) {
                    setPathTarget(i, player.position);
                    x = player.position[0];
                    y = player.position[1];
                }
            }
        }
        player.position[0] = 0;
        player.position[1] = 0;
        player.setPosition(x, y);
        Game.actors[0].setAnim(0);
        for (int i = 1; i < Game.units.length; i++) {
            Unit unit = Game.units[i];
            if (unit != null && unit.memory != null) {
                unit.memory[20] = 0;
            }
        }
        for (int i = 0; i + 1 < npcPlaces.length; i += 2) {
            // The first pair's slot goes to the date contact when storyState[24] is this location
            // and [25] names one.
            Unit unit = Game.units[i == 0 && storyState[25] > 0 && storyState[24] == location ? storyState[25] : npcPlaces[i]];
            if (unit == null) {
                continue;
            }
            unit.memory[20] = 1;
            unit.memory[14] = npcPlaces[i + 1];
            // A new route from the spawn point, not a restart (which would make a new character).
            unit.memory[18] = -1;
            unit.waypoint = null;
            unit.hidden = false;
            setPathTarget(npcPlaces[i + 1], unit.position);
            unit.setPosition(unit.position[0], unit.position[1]);
            // Byte 9 of the spawn entry is the action the character is given.
            unit.setAction(entries[npcPlaces[i + 1]][9], -1, -1);
        }
    }

    static void unloadObjects() {
        objectActors = null;
        if (sprites[3] != null) {
            sprites[3].clearImageCache();
        }
        sprites[3] = null;
    }

    static void unloadMap() {
        if (sprites[0] != null) {
            sprites[0].clearImageCache();
        }
        sprites[0] = null;
        loadedMap = -1;
    }

    // Reads back what Game.saveGame wrote into saveBuffer (location and options are read there).
    // A later game from the menu is a new one unless Continue is chosen again.
    private static void restore() {
        continueGame = false;
        byte[] saved = Game.saveBuffer;
        Unit player = Game.units[0];
        // Stats are saved one byte each, so money (stat 35) is read from the int at 57.
        for (int i = 0; i < Unit.statCount; i++) {
            player.stats[i] = saved[2 + i];
        }
        player.stats[35] = Game.readInt(saved, 57);
        money = Game.readInt(saved, 3972);
        gameTime = Game.readLong(saved, 62);
        // With -1, drawHud counts minutes from the restored time, so no cooldown is reduced for
        // the time in between.
        lastMinute = -1;
        // The saved day is no new day: its message is not posted again.
        dayIndex = (byte) (gameTime / DAY);
        System.arraycopy(saved, 70, storyState, 0, 32);
        System.arraycopy(saved, 102, storyFlags, 0, 16);
        for (int i = 0; i < 39; i++) {
            Unit.achieved[i] = saved[118 + i];
            Unit.unlocked[i] = saved[157 + i];
            Unit.achievedSet[i] = saved[196 + i] != 0;
        }
        for (int i = 0; i < 16; i++) {
            Unit.timers[i] = Game.readLong(saved, 235 + i * 8);
        }
        for (int i = 0; i < 46; i++) {
            // This value is stored high byte first, unlike the tables' u16.
            Unit.cooldowns[i] = (short) ((saved[363 + i * 2] & 0xff) << 8 | saved[364 + i * 2] & 0xff);
        }
        System.arraycopy(saved, 455, player.notes, 0, player.notes.length);
        for (int i = 0; i < actionTimes.length; i++) {
            actionTimes[i] = Game.readLong(saved, 495 + i * 8);
        }
        for (int i = 0; i < 25; i++) {
            Unit.contacts[i] = saved[1007 + i];
        }
        for (int i = 0; i < 168; i++) {
            Unit.workBuffer[i] = saved[1032 + i];
        }
        Unit.noticeFlags = Game.readInt(saved, 1200);
        StringBuffer text = new StringBuffer();
        // The text is up to 200 bytes and ends early at a 0.
        for (int i = 1204; i < 1404 && saved[i] != 0; i++) {
            text.append((char) (saved[i] & 0xff));
        }
        Unit.noticeText = text.toString();
        Unit.actionKind = saved[1404];
        System.arraycopy(saved, 1405, Game.ownedClothes, 0, 252);
        System.arraycopy(saved, 1657, Game.objectPalettes, 0, 64);
        System.arraycopy(saved, 1721, Game.roomStyles, 0, 16);
        StringBuffer name = new StringBuffer();
        // The name is up to 10 bytes and ends at a 0x81 byte.
        for (int i = 1737; i < 1747 && saved[i] != (byte) 0x81; i++) {
            name.append((char) (saved[i] & 0xff));
        }
        Game.playerName = name.toString();
        // Records are 89 bytes (slot, three 6-byte sets, 46 stats, 21 memory bytes, 3 equipment
        // bytes). Reading stops at a slot of 0 or less, or at the end of the buffer.
        for (int recordPos = 1747; recordPos + 89 <= saved.length && saved[recordPos] > 0; recordPos += 89) {
            Unit unit = Game.units[saved[recordPos]];
            unit.skillIds = copy(saved, recordPos + 1);
            unit.traits = copy(saved, recordPos + 7);
            unit.otherTraits = copy(saved, recordPos + 13);
            for (int k = 0; k < 46; k++) {
                unit.stats[k] = saved[recordPos + 19 + k];
            }
            // The name id was stored less 402.
            unit.stats[1] = saved[recordPos + 20] + 402;
            System.arraycopy(saved, recordPos + 65, unit.memory, 0, 21);
            unit.equipment = new byte[3];
            System.arraycopy(saved, recordPos + 86, unit.equipment, 0, 3);
            Unit.nextImageSet[unit.stats[0]] = unit.memory[15];
            unit.loadSpriteSet(7 + unit.stats[0] * 2, saved[recordPos], true);
        }
        // The player's look, in image set 0, while the part sheets still hold their pixels; the
        // parts are built again in the player's colours rather than taken from another's look.
        for (int k = 0; k < 12; k++) {
            // These are twelve part sheets in two groups of six.
            Game.sheetGroups[k / 6][k % 6].imageCache = null;
        }
        Unit.nextImageSet[player.stats[0]] = 0;
        player.loadSpriteSet(7 + player.stats[0] * 2, 0, true);
        Game.actors[0].sprite = Game.unitSheets[player.stats[0]];
    }

    private static byte[] copy(byte[] source, int from) {
        byte[] out = new byte[6];
        System.arraycopy(source, from, out, 0, 6);
        return out;
    }

    // ================================================================ drawing

    // Moves the characters on: their routes and reactions, and every character's animation; the
    // one being talked to plays its answer (npcAnim) meanwhile. Notes how far each is from the
    // player (distanceSq: the squared distance, 8.8), which the reactions' ranges read, and marks the
    // one in reach for its overlay (highlightIdx).
    static void beginDraw() {
        int[] playerPos = Game.units[0].position;
        for (int i = 1; i < Game.units.length; i++) {
            Unit unit = Game.units[i];
            if (unit != null && unit.memory != null && unit.isActive()) {
                // The character being talked to (modes 11 and 12) stays where it is.
                if (i != targetEntity || Game.mode != 11 && Game.mode != 12) {
                    unit.updateMovement();
                }
                int dx = unit.position[0] - playerPos[0];
                int dy = unit.position[1] - playerPos[1];
                // dx² + dy² is 16.16, shifted down to 8.8: 1.5 tiles (384) gives 576, which is
                // 2.25. The int holds it while both differences stay under about 90 tiles.
                unit.distanceSq = dx * dx + dy * dy >> 8;
            }
        }
        highlightIdx = targetEntity;
    }

    // The play area: floor and walls, then objects and characters from back to front.
    static void draw(Graphics g) {
        // The play area is 240 x 240 from y 38, below the top bar.
        g.setClip(0, 38, 240, 240);
        g.setColor(0);
        g.fillRect(0, 38, 240, 240);
        if (tileFlags == null) {
            return;
        }
        SpriteSheet tiles = sprites[0];
        int wall = style(0);
        int wallPalette = style(1);
        int floor = style(2);
        int floorPalette = style(3);
        int[] screenPos = new int[2];
        for (int ty = 0; ty < mapHeight; ty++) {
            for (int tx = 0; tx < mapWidth; tx++) {
                toScreen(tx << 8, ty << 8, screenPos);
                // screenPos is the tile's top corner; a wall is its two halves standing 11 pixels higher.
                if ((tileFlags[tx + ty * mapWidth] & 1) != 0) {
                    tiles.currentPalette = wallPalette;
                    // The wall's left half ends at the tile's top corner and the right half starts
                    // there.
                    tiles.drawTile(g, wall, screenPos[0] - 22, screenPos[1] + 38 - 11, 0, 0, 0);
                    tiles.drawTile(g, wall + 1, screenPos[0], screenPos[1] + 38 - 11, 0, 0, 0);
                } else {
                    tiles.currentPalette = floorPalette;
                    tiles.drawTile(g, floor, screenPos[0] - 22, screenPos[1] + 38, 0, 0, 0);
                }
            }
        }
        // Objects and characters sorted by their screen y.
        int count = objectCount;
        Unit[] units = Game.units;
        int[] order = new int[count + units.length];
        int[] depth = new int[order.length];
        int drawCount = 0;
        for (int i = 0; i < count; i++) {
            order[drawCount] = i;
            // obj[2] is the tile's centre line, the same depth a character standing at the tile's
            // centre gets.
            depth[drawCount++] = objects[i][2];
        }
        for (int i = 0; i < units.length; i++) {
            if (units[i] != null && units[i].memory != null && units[i].isActive() && units[i].position[0] >= 0) {
                toScreen(units[i].position[0], units[i].position[1], screenPos);
                order[drawCount] = count + i;
                // Depth is the map-pixel y, so the camera does not change the order.
                depth[drawCount++] = screenPos[1] + cameraY;
            }
        }
        // Insertion sort keeps equal depths in their order. Objects were added first, so a
        // character on an object's line is drawn over it.
        for (int i = 1; i < drawCount; i++) {
            for (int j = i; j > 0 && depth[j] < depth[j - 1]; j--) {
                int t = depth[j];
                depth[j] = depth[j - 1];
                depth[j - 1] = t;
                t = order[j];
                order[j] = order[j - 1];
                order[j - 1] = t;
            }
        }
        for (int i = 0; i < drawCount; i++) {
            g.setClip(0, 38, 240, 240);
            if (order[i] < count) {
                Actor actor = objectActors == null ? null : objectActors[order[i]];
                if (actor != null) {
                    short[] obj = objects[order[i]];
                    // This is (obj[1] - cameraX) << 8, because the shift binds after the
                    // subtraction.
                    actor.x = obj[1] - cameraX << 8;
                    actor.y = obj[2] - cameraY + 38 << 8;
                    actor.sprite.currentPalette = obj[4] < 0 || objectTypes[obj[0]][5] == 1 ? 0 : obj[4];
                    actor.draw(g);
                }
            } else {
                units[order[i] - count].paint(g, false);
            }
        }
        // A second pass for every character, after all bodies, so their marks are never covered.
        for (int i = 0; i < drawCount; i++) {
            if (order[i] >= count) {
                g.setClip(0, 38, 240, 240);
                units[order[i] - count].paint(g, true);
            }
        }
        g.setClip(0, 0, 240, 320);
    }

    static void endDraw() {
        for (int i = 0; i < Game.units.length; i++) {
            Unit unit = Game.units[i];
            if (unit != null && unit.memory != null && unit.isActive()) {
                Game.actors[unit.memory[5]].update();
            }
        }
        lastCameraX = cameraX;
        lastCameraY = cameraY;
        forceRefresh = false;
    }

    // The soft-key bar at the bottom, through the panel actor's layout 25.
    static void drawScene(Graphics g, boolean full, boolean labels) {
        g.setClip(0, 0, 240, 320);
        if (full) {
            g.setColor(0);
            g.fillRect(0, 278, 240, 42);
        }
        if (labels) {
            drawLayout(g, 25, 120, 300);
        }
    }

    // Draws layout anim at (x, y) with the panel actor and puts the actor back as it was.
    private static void drawLayout(Graphics g, int anim, int x, int y) {
        Actor panel = Game.uiActors[7];
        // frame is left at 0 afterwards; only anim, x and y are put back.
        int savedAnim = panel.anim;
        int savedX = panel.x;
        int savedY = panel.y;
        panel.anim = anim;
        panel.frame = 0;
        panel.x = x << 8;
        panel.y = y << 8;
        panel.draw(g);
        panel.anim = savedAnim;
        panel.x = savedX;
        panel.y = savedY;
    }

    // Moves the clock's bookkeeping on, then (with a Graphics) draws the top bar: all of it, its
    // background and the icons of layouts 27 and 29, or with partial the status icon (26) alone.
    static void drawHud(Graphics g, boolean partial) {
        int minute = (int) (gameTime / MINUTE);
        // On the first call, or when time goes back (a restore), counting starts from now.
        if (lastMinute < 0 || minute < lastMinute) {
            lastMinute = minute;
        }
        // One cooldown minute is taken per game minute passed, however many went by since the last
        // call.
        for (; lastMinute < minute; lastMinute++) {
            for (int i = 0; Unit.cooldowns != null && i < Unit.cooldowns.length; i++) {
                if (Unit.cooldowns[i] > 0) {
                    Unit.cooldowns[i]--;
                }
            }
        }
        // Both sides are bytes, so the day number wraps after 127 the same way on each side and a
        // change is still seen.
        byte day = (byte) (gameTime / DAY);
        if (day != dayIndex) {
            dayIndex = day;
            Unit.onNewDay();
        }
        storyState[2] = (byte) hour();
        dayPhase = isNight() ? 1 : 0;
        if (g == null) {
            return;
        }
        g.setClip(0, 0, 240, 320);
        if (!partial) {
            drawLayout(g, 24, 120, 20);
            drawLayout(g, 27, 120, 20);
            drawLayout(g, 29, 120, 20);
        }
        drawLayout(g, 26, 120, 20);
    }

    // Money, and while highlighted the change being made.
    static void drawStatus(Graphics g, boolean highlight) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0x203040);
        g.fillRect(0, 20, 150, 17);
        Unit player = Game.units[0];
        String text = "$" + formatMoney(player.stats[35]);
        if (highlight && Unit.lastChanged >= 0 && Unit.lastChanged != player.stats[35]) {
            int change = player.stats[35] - Unit.lastChanged;
            text += (change > 0 ? " +" : " ") + formatMoney(change);
        }
        Game.font.drawString(g, text, 4, 22, 20, 0);
        // An action's name shows until the action ends; a note for 4 minutes, then the line is
        // clear as long again before the note goes, so that one still due comes back after that.
        boolean show = messageQueue.size() > 0 && (pendingEvent >= 0 || gameTime - messageTime < 4 * MINUTE);
        if (show || statusShown) {
            // The line is black while shown; on the call after the text goes, the bar colour
            // clears it once.
            g.setColor(show ? 0 : 0x203040);
            g.fillRect(0, 278, 240, 18);
        }
        if (show) {
            Game.font.drawString(g, (String) messageQueue.elementAt(0), 120, 280, 17, 0);
        } else if (messageQueue.size() > 0 && gameTime - messageTime >= 8 * MINUTE) {
            popMessage();
        }
        statusShown = show;
    }

    // The time of day at the top right.
    static void drawClock(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0x203040);
        g.fillRect(60, 2, 120, 16);
        // Minutes times 60 give seconds: a gameTime of 545,000 is minute 545, shown as "09:05".
        String text = GLoftMMN.getString(800 + dayIndex % 7) + " " + formatTime(gameTime / MINUTE * 60, true);
        Game.font.drawString(g, text, 120, 3, 17, 0);
    }

    // The icon of an item or stat: the icon sheet's anim of that id.
    static void drawItem(Graphics g, int id, int x, int y, int anchor) {
        Game.sprites[1].paintFrame(g, id & 0xff, 0, x, y, 0, 0, 0);
    }

    // The name of the place the door in reach leads to.
    static void drawDoorDestination(Graphics g, String text, boolean a, boolean b, boolean c, int[] rect) {
        short dest = objects[doorIndex][4];
        g.setClip(0, 38, 240, 240);
        // Destination -1 (the city map) uses text 862; any other uses 141 + destination.
        String name = dest >= 0 ? GLoftMMN.getString(141 + dest) : GLoftMMN.getString(862);
        Game.font.drawString(g, name, 120, 42, 17, 0);
    }

    // A character's second pass: a mark over the one being talked to.
    static void drawTalkMark(Graphics g, Actor actor, boolean target, boolean b, boolean c, Unit unit) {
        if (target) {
            int[] bounds = actor.getBounds();
            // Shifting (l + r) by 9 halves the sum and drops the 8.8 fraction in one step. The
            // mark sits 6 pixels above the top.
            Game.sprites[1].paintFrame(g, 84, 0, (bounds[0] + bounds[2]) >> 9, (bounds[1] >> 8) - 6, 0, 0, 0);
        }
    }

    static void drawCharacter(Graphics g, Unit unit) {
    }

    // Puts the marker actor over the actor's head, on the side it faces.
    static void placeMarker(Actor actor, boolean facingRight) {
        int[] bounds = actor.getBounds();
        Actor marker = Game.uiActors[18];
        marker.facing = facingRight ? 0 : 1;
        // The bounds are 8.8, which is what an actor's x and y hold.
        marker.x = facingRight ? bounds[2] : bounds[0];
        marker.y = bounds[1];
    }

    // Drops the images of one of the world's sheets to make room.
    static void clearSprites(int set) {
        if (sprites[set] != null) {
            sprites[set].clearImageCache();
        }
        System.gc();
    }

    // True when the two rectangles (left, top, right, bottom) overlap.
    static boolean rectOverlaps(int l, int t, int r, int b, int l2, int t2, int r2, int b2) {
        // The test is strict: rectangles that only share an edge do not overlap.
        return l < r2 && l2 < r && t < b2 && t2 < b;
    }

    // A 16-bit colour (5 bits each of red, green and blue) as opaque ARGB.
    static int toArgb(int c) {
        // Each 5-bit channel moves to the top of its byte: 0x7FFF gives 0xFFF8F8F8.
        return 0xff000000 | (c & 0x7c00) << 9 | (c & 0x3e0) << 6 | (c & 0x1f) << 3;
    }

    // ================================================================ camera and map

    // Puts the camera on the zone of pos, or with a map point (x, y) centres it there.
    static void centerOn(int x, int y, int[] pos) {
        if (x != 0 || y != 0) {
            cameraX = x - 120;
            cameraY = y - 120;
            return;
        }
        for (int i = 0; i < entries.length; i++) {
            short[] zone = entries[i];
            // This is the position in map pixels: (3.5, 4.5) becomes (-22, 88).
            int mx = (pos[0] - pos[1]) * 22 >> 8;
            int my = (pos[0] + pos[1]) * 11 >> 8;
            // Zones are half-open, so the street's two zones meet at x = 64 without overlapping. A
            // point in no zone leaves the camera where it is.
            if (zone[0] == GATE && mx >= zone[5] && mx < zone[7] && my >= zone[6] && my < zone[8]) {
                cameraX = zone[1];
                cameraY = zone[2];
                return;
            }
        }
    }

    // An 8.8 map position as a pixel in the play area (y without its 38-pixel top).
    static void toScreen(int x, int y, int[] out) {
        out[0] = ((x - y) * 22 >> 8) - cameraX;
        out[1] = ((x + y) * 11 >> 8) - cameraY;
    }

    // 0 to 3 when the point is near the left, top, right or bottom of the view, else -1.
    static int edgeOf(int[] pt) {
        // Each edge is a 24-pixel band. In a corner the earlier side wins: left before top, and so
        // on.
        if (pt[0] < 24) {
            return 0;
        }
        if (pt[1] < 24) {
            return 1;
        }
        if (pt[0] > 216) {
            return 2;
        }
        return pt[1] > 216 ? 3 : -1;
    }

    // The camera zone holding the play-area point, or -1 where no one may walk.
    static int findGateAt(int[] pt) {
        int mx = pt[0] + cameraX;
        int my = pt[1] + cameraY;
        for (int i = 0; entries != null && i < entries.length; i++) {
            short[] zone = entries[i];
            if (zone[0] == GATE && mx >= zone[5] && mx < zone[7] && my >= zone[6] && my < zone[8]) {
                return i;
            }
        }
        return -1;
    }

    static int findEntry(int type, int id) {
        for (int i = 0; i < entries.length; i++) {
            // Byte 3 is the entry's id, for example a waypoint's.
            if (entries[i][0] == type && entries[i][3] == id) {
                return i;
            }
        }
        return -1;
    }

    // The centre of the entry's tile, in 8.8.
    static void setPathTarget(int entry, int[] out) {
        // Adding 128, half a tile, gives the tile's centre.
        out[0] = (entries[entry][1] << 8) + 128;
        out[1] = (entries[entry][2] << 8) + 128;
    }

    // The tile word under an 8.8 position; outside the map, a wall (1).
    static int tileAt(int x, int y) {
        x >>= 8;
        y >>= 8;
        if (x < 0 || y < 0 || x >= mapWidth || y >= mapHeight) {
            // Off the map counts as wall, so no one steps out of it.
            return 1;
        }
        return tileFlags[x + y * mapWidth];
    }

    // Another character stands on the tile, or it is the player's tile.
    static boolean isOccupied(int tile, int x, int y, int selfId, boolean isPlayer) {
        // Bits 9 to 13 hold the slot of the character standing there. A value of 0 cannot tell the
        // player from no one, so the player is checked by tile instead, except when the player is
        // the one asking.
        int id = tile >> 9 & 31;
        if (id != 0 && id != selfId) {
            return true;
        }
        Unit player = Game.units[0];
        return !isPlayer && x >> 8 == player.position[0] >> 8 && y >> 8 == player.position[1] >> 8;
    }

    // A wall, an object or another character within radius of the position.
    static boolean areaBlocked(int x, int y, int radius) {
        for (int i = 0; i < 4; i++) {
            // These are the four corners of a square with side 2 * radius around the position.
            int t = tileAt(x + ((i & 1) == 0 ? -radius : radius), y + (i < 2 ? -radius : radius));
            // Bits 0 and 1 are wall and object; a character on the tile also blocks.
            if ((t & 3) != 0 || (t >> 9 & 31) != 0) {
                return true;
            }
        }
        return false;
    }

    static int distance(int x1, int y1, int x2, int y2) {
        return Math.abs(x1 - x2) + Math.abs(y1 - y2);
    }

    // Scales the vector to length 256.
    static void normalize(int[] v) {
        int len = GLoftMMN.sqrt(v[0] * v[0] + v[1] * v[1]);
        if (len != 0) {
            v[0] = (v[0] << 8) / len;
            v[1] = (v[1] << 8) / len;
        }
    }

    // ================================================================ selection and objects

    // True while the player is still where the last scan was made and no one has come into or
    // left their reach since.
    static boolean isNear(int x, int y) {
        // The scan is redone only when the player has moved or a character has entered or left
        // reach.
        return x == nearX && y == nearY && inReach(x, y) == targetEntity;
    }

    // The character on a tile next to the position, or -1.
    private static int inReach(int x, int y) {
        // This checks the 3 x 3 tiles around the position, and the first character found from the
        // top left wins. Id 0, the player, never counts.
        for (int dy = -1; dy <= 1; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                int id = tileAt(x + (dx << 8), y + (dy << 8)) >> 9 & 31;
                if (id != 0 && Game.units[id] != null && Game.units[id].isActive()) {
                    return id;
                }
            }
        }
        return -1;
    }

    // Looks around the player for someone to talk to, then an object, then a door.
    static void approach(int x, int y) {
        nearX = x;
        nearY = y;
        targetEntity = inReach(x, y);
        selectedObject = -1;
        doorIndex = -1;
        // Objects count when they are less than 512 away, two tiles in Manhattan 8.8. On a tie the
        // earlier object stays.
        int best = 2 << 8;
        for (int i = 0; i < objectCount; i++) {
            short[] obj = objects[i];
            // This is the object's tile centre in 8.8: (2x + 1) * 128 = x * 256 + 128.
            int ox = (obj[1] / 22 + obj[2] / 11) << 7;
            int oy = (obj[2] / 11 - obj[1] / 22) << 7;
            int d = distance(x, y, ox, oy);
            if (d < best) {
                best = d;
                if (objectTypes[obj[0]][5] == 1) {
                    doorIndex = i;
                    selectedObject = -1;
                } else {
                    selectedObject = i;
                    doorIndex = -1;
                }
            }
        }
        // A character in reach comes before any object or door.
        if (targetEntity >= 0) {
            selectedObject = -1;
            doorIndex = -1;
        }
        if (selectedObject >= 0) {
            selectObject(selectedObject);
        }
    }

    // Makes obj the current object and lists its actions.
    static void selectObject(int obj) {
        byte[] type = objectTypes[objects[obj][0]];
        // Action ids follow the six fixed bytes; a door has none, so its menu is empty.
        int count = type.length - 6;
        menuItems = new int[count];
        for (int i = 0; i < count; i++) {
            menuItems[i] = type[6 + i];
        }
        Game.menuSize = count;
    }

    static void clearSelection() {
        highlightIdx = -1;
    }

    // Field 1 width, 2 height, 3 colour count of an object type.
    static int getObjectInfo(int type, int field, int variant) {
        return objectTypes[type][field];
    }

    static int getObjectAnim(int type, int colour) {
        return objectTypes[type][4] + colour;
    }

    // ================================================================ menus and actions

    // The four-way menu: an object's actions (kind 3), or the talk menu at the current level
    // (kind 4), which goes on to a list (mode 16) or straight to a topic.
    static void openMenu(Graphics g, int kind) {
        Game.menuIndex = 0;
        Game.uiActors[4].anim = -1;
        Game.uiActors[4].setAnim(52);
        if (kind == 3) {
            selectObject(selectedObject);
            Game.nextMode = 3;
            return;
        }
        byte[] history = Game.history;
        // At the top level this is the top count; deeper, it is the chosen node's count (byte 5).
        int count = Game.menuLevel == 0 ? menuTree[0] : menuTree[node(Game.menuLevel) + 5];
        if (count > 0) {
            Game.menuSize = count;
            Game.nextMode = (byte) (Game.menuLevel == 2 ? 16 : 4);
            return;
        }
        // A topic: the path ends here, at level 2 as the talk's settling reads it.
        for (int i = Game.menuLevel; i < 3; i++) {
            history[i] = -1;
        }
        Game.menuLevel = 2;
        openActionMenu(g, false);
    }

    // The talk menu node the first level entries of history lead to.
    private static int node(int level) {
        // Level 1 uses the top node history[0]; level 2 uses its child history[1].
        return findSubmenu(Game.history[0], level == 1 ? -1 : Game.history[1]);
    }

    // Replays or commits a chosen action: the player is already next to the object.
    static boolean updateMenu(boolean start, boolean immediate) {
        if (start) {
            Game.nextMode = 2;
        }
        return !start;
    }

    // The entries of the four-way menu around the play area's centre, the chosen one dark.
    static void drawMenu(Graphics g, int kind) {
        g.setClip(0, 38, 240, 240);
        int[][] at = {{120, 110}, {56, 150}, {184, 150}, {120, 190}};
        for (int i = 0; i < Game.menuSize && i < 4; i++) {
            int text = kind == 3 ? actionName(menuItems[i]) : nodeName(i);
            Game.font.measureText(GLoftMMN.getString(text));
            g.setColor(i == Game.menuIndex ? 0xF0C060 : 0xE0E0D0);
            g.fillRect(at[i][0] - SpriteSheet.textWidth / 2 - 3, at[i][1] - 2, SpriteSheet.textWidth + 6, SpriteSheet.textHeight + 4);
            Game.font.drawString(g, GLoftMMN.getString(text), at[i][0], at[i][1], 17, 1);
        }
        Game.uiActors[4].x = 120 << 8;
        Game.uiActors[4].y = 150 << 8;
        Game.uiActors[4].draw(g);
        Game.uiActors[4].update();
    }

    // The 16-bit value at table[i], low byte first, as the world's tables hold them.
    private static int u16(byte[] table, int i) {
        return (table[i] & 0xff) | (table[i + 1] & 0xff) << 8;
    }

    private static int actionName(int action) {
        return u16(actions, action * 6);
    }

    // Name of entry i of the talk menu at the current level.
    private static int nodeName(int i) {
        // For example, at level 1 under top node 1 (first child 2), entry 1 is child 3: offset 1 +
        // 18 + 18 = 37, name 917.
        int offset = Game.menuLevel == 0 ? findSubmenu(i, -1) : findSubmenu(Game.history[0], i);
        return u16(menuTree, offset + 1);
    }

    // A list's entries, one under the other.
    static void drawSubmenu(Graphics g, boolean labels) {
        int offset = node(2);
        int first = u16(menuTree, offset + 1);
        g.setClip(0, 38, 240, 240);
        for (int i = 0; i < (menuTree[offset + 5] & 0xff); i++) {
            g.setColor(i == Game.menuIndex ? 0xF0C060 : 0xE0E0D0);
            g.fillRect(40, 90 + i * 20, 160, 18);
            // Row i is text i + 1 after the list's own name.
            Game.font.drawString(g, GLoftMMN.getString(first + 1 + i), 120, 93 + i * 20, 17, 1);
        }
    }

    // Offset in menuTree of a top node, or of its child: the top count, the top nodes, then
    // the children (six bytes a node: id, name, dialogue group, first child, count).
    static int findSubmenu(int node, int child) {
        int top = 1 + node * 6;
        if (child < 0) {
            return top;
        }
        // Children start after the 1 + 6 * count bytes of the top level; byte 4 of a top node is
        // its first child.
        return 1 + menuTree[0] * 6 + (menuTree[top + 4] + child) * 6;
    }

    // Starts a talk with the target (first), or picks the chosen topic's dialogue: the first of
    // its group's records whose condition holds, whose answer the condition leaves in Unit. The
    // rows of a list (history[2]) take the groups from the list's own on.
    static void openActionMenu(Graphics g, boolean first) {
        Unit target = Game.units[targetEntity];
        if (first) {
            facePlayer(target, Game.units[0]);
            Unit.markedUnit = target;
            Game.menuLevel = 0;
            Game.history[0] = Game.history[1] = Game.history[2] = -1;
            Game.relationshipLevel = (byte) Math.max(0, Unit.findStatRange(39, target.stats[39]) - 285);
            Game.uiActors[18].anim = -1;
            Game.uiActors[18].setAnim(29);
            Game.nextMode = 6;
            return;
        }
        int offset = findSubmenu(Game.history[0], Game.history[1] < 0 ? -1 : Game.history[1]);
        // A list's row is added to its node's group, so the list of group 1 gives groups 1, 2 and
        // 3.
        dialogueNpc = menuTree[offset + 3] + Math.max(0, Game.history[2]);
        // There is no bound: the loop ends on a record whose condition holds or on one marked last
        // (byte 2), so every group must end in a last record.
        for (dialogueTopic = 0;; dialogueTopic++) {
            int record = Unit.findDialogue(dialogueNpc, dialogueTopic);
            int condition = u16(Unit.dialogueData, record);
            if (Unit.dialogueData[record + 2] != 0 || Unit.checkCondition(condition, target, false)) {
                // The condition is evaluated again with true, which leaves the record's answer in
                // Unit.
                Unit.checkCondition(condition, target, true);
                break;
            }
        }
        animDone = true;
        moveDone = true;
        Game.nextMode = 11;
    }

    // The talk's idle screen: fire opens the talk menu, back ends the talk; after a topic it
    // settles what was said.
    static void drawActionMenu(Graphics g) {
        if (Game.menuLevel > 0) {
            Game.nextMode = 15;
            return;
        }
        if (Game.firePressed) {
            openMenu(g, 4);
        } else if (Game.keys[13] < 0 || Game.keys[6] < 0) {
            Game.nextMode = 15;
        }
    }

    // Runs an action: refused while cooling down; else it is paid, the shop ones open their
    // screen, the others take their time (mode 5) with the clock sped up.
    static void executeAction(int action, boolean ready) {
        if (!ready) {
            Unit.pushMessage(867);
            Game.nextMode = 0;
            return;
        }
        int param = getActionParam(action, 5);
        Unit player = Game.units[0];
        // The cost is paid first, so shop actions pay theirs too. Worked example: watch (action 1)
        // is slot 1, actionCosts[1] is 13, and the effects start at 19: money -5, stat 21 +5.
        applyEffects(player, costTable, actionCosts[getActionValue(param, -1)] + 6, false, false);
        int screen = getActionValue(param, 1);
        if (screen > 0) {
            Game.setState(18);
            Game.mode = 36;
            // Screen 1 goes to mode 37, 2 to 58 and 3 to 61.
            Game.nextMode = (byte) (screen == 1 ? 37 : screen == 2 ? 58 : 61);
            Game.subState = 0;
            return;
        }
        pendingEvent = action;
        // The action's name takes the status line from any note.
        messageQueue.removeAllElements();
        queueMessage(GLoftMMN.getString(actionName(action)), 0);
        // For example, sleep's 90 minutes is 90,000 ms of gameTime.
        actionEnd = gameTime + getActionValue(param, 2) * MINUTE;
        // The clock stays sped up until updateWait sets 100 back.
        timeSpeed = 6000L;
        Game.actors[0].setAnim(actions[action * 6 + 2]);
        Game.nextMode = 5;
    }

    // Field of an action record; field 5 is its parameter record.
    static int getActionParam(int action, int field) {
        return actions[action * 6 + field];
    }

    // Field of a parameter record: -1 its time slot, 2 its duration, 4 its cooldown (minutes).
    static int getActionValue(int param, int field) {
        // Fields -1 and 0 both read the slot byte. Values come back as signed bytes.
        return actionParams[param * 5 + (field < 0 ? 0 : field)];
    }

    // Walks an effect list (a count, then stat and 16-bit change per effect): applies it to the
    // unit, or with costOnly returns the money it takes, or with skipOnly where it ends.
    static int applyEffects(Unit unit, byte[] data, int off, boolean skipOnly, boolean costOnly) {
        int count = data[off++] & 0xff;
        int cost = 0;
        for (int i = 0; i < count; i++, off += 3) {
            int stat = data[off] & 0xff;
            // The change is signed: FB FF is -5.
            int change = (short) u16(data, off + 1);
            if (costOnly) {
                if (stat == 35) {
                    // cost counts money taken as a positive number: a change of -5 gives 5.
                    cost -= change;
                }
            } else if (!skipOnly) {
                unit.changeStat(stat, change);
                // Money earned counts towards the story's savings goal.
                if (stat == 35 && change > 0) {
                    money += change;
                }
            }
        }
        // With skipOnly this returns off + 1 + 3 * count, the byte after the list.
        return costOnly ? cost : off;
    }

    // Once the action's time has passed, the clock runs normally again and the action ends.
    static void updateWait() {
        if (gameTime >= actionEnd) {
            timeSpeed = 100L;
            Unit.endAction();
        }
    }

    static void queueMessage(String text, int kind) {
        // messageTime is when the head came up, so it is set only when the queue was empty.
        if (messageQueue.size() == 0) {
            messageTime = gameTime;
        }
        messageQueue.addElement(text);
    }

    static void popMessage() {
        if (messageQueue.size() > 0) {
            messageQueue.removeElementAt(0);
        }
        messageTime = gameTime;
    }

    // ================================================================ talk

    // Plays the character's answer: its animation and emote; done once both have finished.
    static void updateDialogue() {
        Actor npc = Game.actors[Game.units[targetEntity].memory[5]];
        npc.setAnim(npcAnim);
        Actor emote = Game.uiActors[17];
        emote.setAnim(npcEmote);
        emote.x = npc.x;
        // The emote sits 48 pixels above the character.
        emote.y = npc.y - (48 << 8);
        moveDone = npc.isFinished();
        animDone = Game.actors[0].isFinished() && emote.isFinished();
        emote.update();
    }

    // ================================================================ time and money

    private static int hour() {
        return (int) (gameTime % DAY / HOUR);
    }

    static boolean isNight() {
        int hour = hour();
        return hour >= 22 || hour < 6;
    }

    static boolean isDusk() {
        int hour = hour();
        return hour >= 19 && hour < 22;
    }

    static boolean isDawn() {
        int hour = hour();
        return hour >= 6 && hour < 8;
    }

    // seconds of game time as "09:05" (clock) or "1h05" (duration).
    static String formatTime(long seconds, boolean clock) {
        int minutes = (int) (seconds / 60);
        // A clock wraps at 24 hours; a duration shows up to 999 hours.
        int hours = minutes / 60 % (clock ? 24 : 1000);
        int mins = minutes % 60;
        String minsText = (mins < 10 ? "0" : "") + mins;
        if (clock) {
            return (hours < 10 ? "0" : "") + hours + ":" + minsText;
        }
        // Under an hour, a duration shows as "45min".
        return hours > 0 ? hours + "h" + minsText : mins + "min";
    }

    // An amount with its thousands grouped: 12,500.
    static String formatMoney(int amount) {
        String digits = String.valueOf(Math.abs(amount));
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < digits.length(); i++) {
            // A comma goes before each group of three digits from the right: 12500 gives "12,500",
            // -1234 gives "-1,234".
            if (i > 0 && (digits.length() - i) % 3 == 0) {
                sb.append(',');
            }
            sb.append(digits.charAt(i));
        }
        return (amount < 0 ? "-" : "") + sb.toString();
    }

    // ================================================================ characters

    // Where kind's record (0), its stat values (1) or its random sets (-1) start in npcData.
    static int npcOffset(int kind, int section) {
        // For example, kind 1 is at offset 69 (24 + 45); its stat values start at 71 and its sets
        // at 69 + 27 = 96.
        int base = u16(npcData, 1 + kind * 2);
        if (section == 0) {
            return base;
        }
        // Section 1 skips the length and gender bytes; section -1 adds the record's length byte.
        return section == 1 ? base + 2 : base + (npcData[base] & 0xff);
    }

    // The story role of an NPC kind, -1 for an ordinary one.
    static int npcRole(int kind) {
        // A kind outside the table counts as ordinary.
        return kind >= 0 && kind < npcRoles.length ? npcRoles[kind] : -1;
    }

    // Marks an active character's tile again after its action changed.
    static void refreshUnit(int idx) {
        Unit unit = Game.units[idx];
        // Only characters placed on the map (x >= 0) are marked.
        if (unit != null && unit.memory != null && unit.isActive() && unit.position[0] >= 0) {
            unit.setPosition(unit.position[0], unit.position[1]);
        }
    }

    static void refreshUnits() {
        for (int i = 1; i < Game.units.length; i++) {
            refreshUnit(i);
        }
    }

    // Turns the NPC towards the player.
    static void facePlayer(Unit npc, Unit player) {
        int[] npcScreen = new int[2];
        int[] playerScreen = new int[2];
        toScreen(npc.position[0], npc.position[1], npcScreen);
        toScreen(player.position[0], player.position[1], playerScreen);
        // The character is mirrored (1) when the player is to its left on screen.
        Game.actors[npc.memory[5]].facing = playerScreen[0] < npcScreen[0] ? 1 : 0;
    }

    // The walk away from (up) or towards (down) the camera, facing the way the step goes.
    static void moveCharacter(Unit unit, int vx, int vy, int upAction, int downAction) {
        Actor actor = Game.actors[unit.memory[5]];
        // vx + vy moves screen y ((x + y) * 11): below 0 is up, away from the camera.
        actor.setAnim(vx + vy < 0 ? upAction : downAction);
        // vx - vy moves screen x ((x - y) * 22): below 0 is left, so the character is mirrored.
        actor.facing = vx - vy < 0 ? 1 : 0;
    }
}
