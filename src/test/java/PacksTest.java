import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Reads the packs in src/main/resources back through the game's own readers, as the game does. */
@RunWith(MidletRunner.class)
public class PacksTest {
    static Graphics g;

    @BeforeClass
    public static void device() {
        Phone.device();
        g = Phone.g;
    }

    static Image png(int entry) {
        byte[] data = GLoftMMN.readData(entry);
        Image image = Image.createImage(data, 0, data.length);
        assertEquals(240, image.getWidth());
        return image;
    }

    // Loads a sheet as Game does and paints each animation the code asks of it.
    static SpriteSheet sheet(int entry, boolean cache, int palettes, boolean fill, int anims) {
        SpriteSheet[] s = new SpriteSheet[1];
        Game.loadSprite(entry, s, 0, cache, cache, palettes, fill);
        if (!cache) {
            s[0].buildImages(0, 0, -1, -1, 0);
        }
        for (int a = 0; a < anims; a++) {
            s[0].paintFrame(g, a, 0, 120, 160, 0, 0, 0);
        }
        return s[0];
    }

    @Test
    public void frontEndPacksParse() {
        GLoftMMN.openPack("/0");
        png(0);
        png(1);
        GLoftMMN.openPack("/1");
        png(1);
        SpriteSheet map = sheet(0, false, 4, true, 4);
        for (int p = 0; p < 4; p++) {
            map.buildImages(p, 0, -1, -1, 0);
        }
        int[] strings = {931, 42, 20};
        for (int block = 0; block < 3; block++) {
            GLoftMMN.loadTextPack("/3", block);
            assertEquals(strings[block], GLoftMMN.strCount);
            assertEquals("TMC".charAt(block) + "" + (strings[block] - 1), GLoftMMN.getString(strings[block] - 1));
        }
        GLoftMMN.openPack("/10");
        assertEquals(5, GLoftMMN.count);
        sheet(4, true, 1, true, 21);
        String[] packs = {"/18", "/19"};
        for (int i = 0; i < 2; i++) {
            GLoftMMN.openPack(packs[i]);
            assertEquals(6 + 15 * i, GLoftMMN.count);
            for (int e = 0; e < GLoftMMN.count; e++) {
                String head = new String(GLoftMMN.readData(e), 0, 4);
                assertEquals(GLoftMMN.entryType == 1 ? "RIFF" : "MThd", head);
            }
        }
        GLoftMMN.openPack("/20");
        assertEquals(1, GLoftMMN.readByteArray(0)[0]);
        byte[][] anchors = GLoftMMN.readByteTable(1);
        assertEquals(47 * 3, anchors[0].length);
        assertEquals(52 * 3, anchors[1].length);
        int[][] tabs = {{44, 13}, {49, 16}};
        for (int gender = 0; gender < 2; gender++) {
            byte[][] prices = GLoftMMN.readByteTable(2 + gender);
            assertEquals(tabs[gender][0], prices[0].length);
            assertEquals(tabs[gender][1], prices[1].length);
        }
        assertTrue(GLoftMMN.readByteArray(4).length >= 2);
        assertEquals(17, GLoftMMN.sys_arr_short(5).length);
        GLoftMMN.closePack();
    }

    @Test
    public void newGamePacksBuildBothPlayers() {
        // Game state 7, substates 5 and 6.
        Unit.loadStatTable();
        assertEquals(46, Unit.statCount);
        assertEquals(285, Unit.findStatRange(39, 0));
        assertEquals(289, Unit.findStatRange(39, 100));
        Unit player = new Unit(7, 0, 0, true, false);
        Game.units = new Unit[] {player};
        Unit.loadPalette();
        Unit.loadTables();
        assertFalse(Unit.checkCondition(272, player, false));
        GLoftMMN.cachedData5 = GLoftMMN.loft_low_prio_load("/5");
        GLoftMMN.cachedData6 = GLoftMMN.loft_low_prio_load("/6");
        GLoftMMN.cachedData7 = GLoftMMN.loft_low_prio_load("/7");
        Game.unitSheets = new SpriteSheet[2];
        Game.bodyPartMap = new byte[2][];
        Game.groupSizes = new byte[2][6];
        for (int gender = 0; gender < 2; gender++) {
            Game.loadSprite(7 + gender * 2, Game.unitSheets, gender, false, false, -1, false);
            Game.bodyPartMap[gender] = GLoftMMN.readData(8 + gender * 2);
            assertEquals(Game.unitSheets[gender].frameCount, Game.bodyPartMap[gender].length);
            assertTrue(Game.unitSheets[gender].paletteCount >= 30);
            for (byte part : Game.bodyPartMap[gender]) {
                if (part >= 0) {
                    Game.groupSizes[gender][part]++;
                }
            }
        }
        GLoftMMN.closePack();
        Unit.loadPlayerSprites(false);
        assertEquals(48, Game.sheetGroups[1][2].paletteCount);
        assertEquals(16, Game.sheetGroups[1][5].paletteCount);
        GLoftMMN.openPack("/20");
        Game.anchorTable = GLoftMMN.readByteTable(1);
        GLoftMMN.closePack();
        Unit.frameIndex = new byte[2];
        // The last hair style of each gender takes the other sheets' extra styles.
        int[] hair = {13, 10};
        for (int gender = 0; gender < 2; gender++) {
            player.stats[0] = gender;
            player.stats[4] = hair[gender];
            player.stats[5] = 15;
            player.stats[6] = Game.anchorTable[gender].length / 3 - 1;
            player.stats[7] = 47;
            player.stats[8] = 11 + 3 * gender;
            player.stats[9] = 47;
            player.loadSpriteSet(7 + gender * 2, 0, true);
            SpriteSheet body = Game.unitSheets[gender];
            body.currentPalette = player.memory[15];
            for (int m = 0; m < body.frameCount; m++) {
                assertNotNull(body.imageCache[body.currentPalette][m]);
            }
            body.paintFrame(g, 94, 0, 120, 160, 0, 0, 0);
            body.paintFrame(g, 66, 0, 120, 160, 0, 0, 0);
        }
    }
}
