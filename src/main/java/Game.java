import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Game canvas. All game state is static, and paintState draws and advances one frame. Each state
 * is a step machine driven by subState, and states 8, 16 and 18 also use mode, so long work is
 * spread over frames.
 */
public final class Game extends Canvas
    implements Runnable
{
        /**
         * Read by state 23 and cleared there every frame.
         */
        public static int linkMenuKey = 0;

        static byte[][] anchorTable;

        static byte[][][] clothesPrices;

        /**
         * Byte 0 is the index into the animation ids that follow it.
         */
        static byte[] previewAnims;

        static int[] rewardTable = {
            0, 25, -1, 1, 25, 35, -1, 1, 35, 40, 
            -1, 2, 40, 100, -1, 2, 50, 100, 100, 2
        };

        static byte[] ownedClothes;

        static byte[] objectPalettes = {
            22, 16, 0, 0, 7, 2, 1, 3, 1, 0, 
            2, 5, -1, -1, -1, -1, -1, -1, -1, 0, 
            0, 4, 0, 6, 3, -1, -1, -1, -1, 18, 
            24, 6, 0, 8, 16, 4, 4, 1, 2, 5, 
            2, 1, 7, 1, 7, 7, 7, 1, -1, 0, 
            1, 5, 6, 5, 7, 6, 4, 4, 4, -1, 
            -1, -1, -1, -1
        };

        static short[] shopTable;

        static int state;

        // 確認ダイアログの選択 (1 = 左, 0 = 右)
        static int subState;

        static boolean fullRedraw;

        static boolean forceRightOption;

        static byte lastKey;

        static boolean reloadTitle;

        // When set, units outside the party are not re-created when their route restarts.
        static boolean blockSpawn;

        // When set, the end of a conversation does not open the action menu.
        static boolean noMenuAfterTalk;

        static Actor[] actors;

        static SpriteSheet[] unitSheets;

        static SpriteSheet[][] sheetGroups;

        static byte[][] bodyPartMap;

        static byte[][] groupSizes;

        static Unit[] units;

        static Actor[] effects;

        static SpriteSheet[] sprites;

        static Actor[] uiActors;

        static byte relationshipChange;

        static byte relationshipLevel;

        static byte mode;

        static byte nextMode;

        static byte queuedMode;

        static byte menuIndex;

        static int menuSize;

        static int menuLevel;

        /**
         * One selected index per menu level, up to three levels, indexed by menuLevel.
         */
        static byte[] history;

        static int cameraTargetX;

        static int cameraTargetY;

        static int location;

        static int pendingLocation;

        static boolean firstRun;

        static int frameCounter;

        static int timer;

        static SpriteSheet font;

        /**
         * [0] object to act on when play resumes (-1 none), [1] menu index for it, [3] non-zero
         * freezes game time and entity updates, [4] positive value forces a player animation, [5]
         * number of scripted events, [6] events run so far.
         */
        static int[] eventParams;

        static boolean phoneAfterTalk;

        static boolean phoneAfterMessage;

        static Image backgroundImage;

        static int[] menuEntries;

        static int[] menuColors;

        static String[] menuLabels;

        // [0] cursor, [1] entry count, [2] title, [3] soft key label, [5] return mode
        static int[] menuInfo;

        static int[] statList;

        /**
         * RGB colours indexed by a unit's stats[12], 8 entries.
         */
        static int[] palette;

        static int introState;

        static boolean restartRequested;

        static boolean returnToMenu;

        static boolean menuChanged;

        /**
         * Values listed in state 18 menus; entry n shows or selects choiceValues[n - 1].
         */
        static int[] choiceValues;

        static int shopListSize;

        static int[] shopPairs;

        static int[] cheatFlags;

        static String playerName;

        static String nameBackup;

        static byte moreGamesVisited;

        static byte autoSaveMode;

        static boolean autoSavePending;

        static byte[] encounterTable = {
            12, 11, 1, 18, 11, 1, 11, 10, 1, 11, 
            11, 1, 11, 9, 1, 11, 6, 5, 11, 7, 
            5, 11, 8, 4, 28, 9, 1, 28, 6, 5, 
            28, 7, 5, 28, 8, 4, 30, 9, 1, 30, 
            10, 1, 30, 6, 5, 30, 7, 5, 30, 8, 
            4, 31, 9, 1, 31, 6, 5, 31, 7, 5, 
            31, 8, 4, 6, 11, 1, 25, 1, 1, 25, 
            2, 1, 23, 3, 4, 23, 5, 4, 14, 4, 
            1, 14, 9, 1, 19, 4, 1
        };

        static boolean noContacts;

        static boolean creationStarted;

        static boolean lookChanged;

        // ==== RMS save/load scratch state ====
        // ==== RMS セーブ/ロード用スクラッチ状態 ====
        static final byte[] optionsRecord = new byte[1];

        static byte[] saveBuffer;

        static byte vibration;

        static Graphics gfx;

        private long frameStartMs;

        // per key: positive = frames held, negative = just released, 0 = idle
        static byte[] keys;

        static byte[] keyEvents;

        static boolean paused;

        static boolean soundPausedOnHide;

        static long now;

        private boolean busy;

        static long frameCount;

        static long deltaTime;

        private static long lastStamp;

        private static int bannerWidth;

        private static int bannerHeight;

        private static int sharedValue;
        private static int sharedValueCopy = sharedValue;
        private static int bannerOffset;

        private static int bannerTop;

        private static boolean bannerSliding;

        private static boolean bannerVisible;

        static int tappedKey;

        static boolean firePressed;

        static boolean isArrowKey;

        /**
         * Scratch slots shared by every state and mode. Each one gives the slots its own meaning, so
         * any code that reads a slot must first set it on entry.
         */
        /**
         * Shared menu cursor: [0] is the drawn row or -1, [1] the selection, [2] the list, [3] the
         * page, [4] the entry count, [5] the action state, and [6]/[7] the highlight position.
         */
        static int[] work;

        // four bytes per room style: wall, wall colour, floor, floor colour
        /**
         * Four bytes per style, read by World.roomStyleIndex * 4.
         */
        static byte[] roomStyles;

        static int[] wallStyles;

        static int[] floorStyles;

        static byte[] inputData;

        static int inputLength;

        static long range;

        static long code;

        static byte[] lzmaOutput;

        static int inputPos;

    public static boolean debugMode;

    private static short[] lzmaProbs;

    static 
    {
        ownedClothes = new byte[252];
        lastKey = -1;
        history = new byte[] {-1, -1, -1};
        lastStamp = 0L;
        queuedMode = -1;
        cameraTargetX = -1;
        firstRun = true;
        eventParams = new int[] {-1, -1, 1, 0, 0, 0, 0};
        phoneAfterTalk = false;
        phoneAfterMessage = false;
        cameraTargetY = -1;
        pendingLocation = -1;
        location = 0;
        // Menu rows are capped at 16, including the back row that initMenu may append.
        menuEntries = new int[16];
        menuColors = new int[16];
        menuLabels = new String[16];
        // Slot 0 holds the selected row, 1 the row count, 2 the title text id and 3 the subheading
        // text id; initMenu resets 4 and 5 to -1.
        menuInfo = new int[6];
        statList = null;
        palette = new int[] {
            16754176, 16777215, 0, 16725317, 16741375, 37119, 61440, 16776960
        };
        restartRequested = false;
        returnToMenu = false;
        choiceValues = new int[32];
        shopPairs = new int[64];
        cheatFlags = new int[2];
        moreGamesVisited = 0;
        autoSaveMode = 2;
        autoSavePending = false;
        noContacts = false;
        creationStarted = false;
        saveBuffer = null;
        vibration = 0;
        gfx = null;
        paused = false;
        soundPausedOnHide = false;
        bannerWidth = 216;
        bannerHeight = 45;
        bannerOffset = bannerHeight;
        // Starts at 275: the bottom panel's top edge on the 320-pixel-high screen, so it follows
        // panelHeight.
        bannerTop = 320 - bannerHeight;
        bannerSliding = true;
        bannerVisible = true;
        tappedKey = 0;
        firePressed = false;
        isArrowKey = false;
        work = new int[21];
        roomStyles = new byte[] {
            67, 10, 16, 66, 47, 70, 2, 0, 0x45, -56, 
            19, 66, 47, -56, 2, 70
        };
        wallStyles = new int[] {
            41, 10, 71, 13, 64, 71, 80, 98, 130, 148, 
            160, 194, 201, -1, -1, -1, -1, -1, -1, -1, 
            -1, -1, -1, 43, 10, 128, 9, 13, 64, 80, 
            85, 97, 101, 128, 136, 137, 146, 160, 192, 194, 
            195, 200, 201, -1, -1, -1, 45, 10, 97, 9, 
            13, 64, 80, 97, 101, 136, 137, 146, 160, 192, 
            194, 195, 200, 201, -1, -1, -1, -1, -1, 47, 
            10, 1, 1, 10, 12, 13, 64, 70, 71, 80, 
            82, 85, 98, 101, 132, 200, -1, -1, -1, -1, 
            -1, -1, 49, 10, 86, 10, 70, 81, 85, 86, 
            98, 101, 128, 136, 137, 147, 163, 194, 196, 197, 
            200, 201, -1, -1, -1, 51, 10, 13, 13, 64, 
            80, 97, 101, 137, 146, 192, 194, 196, -1, -1, 
            -1, -1, -1, -1, -1, -1, -1, -1, 53, 10, 
            13, 13, 64, 80, 97, 131, 136, 146, 160, 192, 
            194, -1, -1, -1, -1, -1, -1, -1, -1, -1, 
            -1, 55, 10, 9, 9, 13, 64, 81, 96, 101, 
            131, 136, 137, 146, 160, 192, 194, 196, 201, -1, 
            -1, -1, -1, -1, 57, 10, 13, 13, 8, 64, 
            81, 98, 101, 136, 137, 147, 160, 192, 194, 196, 
            201, -1, -1, -1, -1, -1, -1, 61, 10, 13, 
            4, 13, 64, 71, 81, 97, 101, 135, 136, 137, 
            145, 146, 193, 194, 196, 197, 201, -1, -1, -1, 
            65, 10, 199, 12, 13, 64, 80, 97, 136, 137, 
            146, 160, 192, 194, 196, 199, 201, -1, -1, -1, 
            -1, -1, -1, 67, 10, 10, 10, 4, 13, 64, 
            71, 81, 82, 97, 147, 160, 192, 194, 196, 200, 
            -1, -1, -1, -1, -1, -1, 0x45, 10, 200, 1, 
            10, 64, 81, 82, 85, 98, 128, 136, 137, 146, 
            160, 194, 196, 197, 200, 201, -1, -1, -1
        };
        floorStyles = new int[] {
            2, 0, 0, 13, 70, 80, 82, 86, 97, 100, 
            101, 136, 144, 145, 148, 162, 163, 192, 196, -1, 
            -1, -1, 6, 6, 5, 6, 10, 64, 70, 71, 
            80, 82, 98, 101, 148, 194, 201, -1, -1, -1, 
            -1, -1, -1, -1, 9, 81, 6, 9, 13, 81, 
            97, 100, 101, 148, -1, -1, -1, -1, -1, -1, 
            -1, -1, -1, -1, -1, -1, 14, 100, 13, 98, 
            100, 148, 194, 197, -1, -1, -1, -1, -1, -1, 
            -1, -1, -1, -1, -1, -1, -1, -1, 16, 66, 
            5, 9, 13, 66, 72, 80, 83, 97, 100, 101, 
            136, 144, 148, 160, 192, 194, 197, -1, -1, -1, 
            19, 66, 5, 9, 13, 66, 72, 80, 83, 97, 
            100, 101, 136, 144, 148, 160, 192, 194, 197, -1, 
            -1, -1, 29, 132, 4, 13, 64, 81, 101, 132, 
            134, 136, 137, 148, 162, 194, 196, 197, -1, -1, 
            -1, -1, -1, -1, 30, 81, 4, 13, 64, 81, 
            101, 132, 134, 136, 137, 148, 162, 194, 196, 197, 
            -1, -1, -1, -1, -1, -1, 32, 136, 4, 9, 
            13, 64, 80, 97, 100, 136, 148, 160, 194, 198, 
            201, -1, -1, -1, -1, -1, -1, -1, 33, 101, 
            1, 13, 12, 12, 80, 97, 100, 101, 135, 136, 
            148, 162, 194, -1, -1, -1, -1, -1, -1, -1
        };
        inputData = null;
        inputLength = 0;
        range = 0L;
        code = 0L;
        inputPos = 0;
        debugMode = false;
    }

    // 将设备按键码映射为游戏内部按键编号（0 表示未识别）
    private static int mapKeyCode(int keyCode) {
        switch (keyCode) {
            case -7:
                return 26;
            // Two device codes share internal key 25, so either one triggers the same action.
            case -6:
                return 25;
            case -5:
                return 25;
            case -4:
                return 24;
            case -3:
                return 23;
            case -2:
                return 32;
            case -1:
                return 21;
            case 35:
            // These are the standard MIDP star and pound codes; both map to the same internal key.
            case 42:
                return 11;
            // Number keys '0' to '9' (codes 48 to 57) map to 1 to 10, so digit n becomes n + 1.
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 3;
            case 51:
                return 4;
            case 52:
                return 5;
            case 53:
                return 6;
            case 54:
                return 7;
            case 55:
                return 8;
            case 56:
                return 9;
            case 57:
                return 10;
            default:
                return 0;
        }
    }

    static void setState(int newState) {
        state = newState;
    }

    // 从资源加载精灵并放入数组指定位置
    static void loadSprite(int resourceId, SpriteSheet[] sprites, int index, boolean buildCache, boolean freeData,
            int paletteCount, boolean loadOption) {
        byte[] data = GLoftMMN.readData(resourceId);
        sprites[index] = new SpriteSheet();
        // The palette count is also passed to load, and it is written to palettes again afterwards
        // only when it is positive.
        sprites[index].load(data, 0, paletteCount, loadOption);
        if (buildCache) {
            sprites[index].buildImages(0, 0, -1, -1, 0);
        }
        // Raw data is freed only after a cache has been built from it; otherwise the sheet keeps
        // its data.
        if (buildCache && freeData) {
            sprites[index].releaseBuffers();
        }
        if (paletteCount > 0) {
            sprites[index].paletteCount = paletteCount;
        }
    }

    // 黑色擦除过渡效果，时间到 500 时返回 true
    private static boolean updateTransition(int time, int direction) {
        gfx.setClip(0, 0, 240, 320);
        gfx.setColor(0);
        // Clamping keeps progress at 256 or less, so the fill never grows wider than the 240-pixel
        // screen.
        if (time > 500) {
            time = 500;
        }
        // Progress is in 1/256 units: time 250 gives 128, and 240 * 128 >> 8 is a 120-pixel bar.
        int progress = (time << 8) / 500;
        if (direction == 0) {
            gfx.fillRect(0, 0, 240 * progress >> 8, 320);
        } else if (direction == 1) {
            // At time 250, rest is 120 and that fill starts at x = 120.
            int rest = 240 - (240 * progress >> 8);
            gfx.fillRect(240 - rest, 0, rest, 320);
        }
        if (time >= 500) {
            return true;
        }
        return false;
    }

    // 初始化菜单条目；withBack 为 true 时追加一个返回项
    private static void initMenu(int count, int selected, boolean withBack) {
        // The back row is counted in the total, so count + 1 must still fit the 16-slot arrays.
        if (withBack) {
            count++;
        }
        menuInfo[1] = count;
        menuInfo[0] = selected;
        // Each row starts with text id 226, no icon (-1) and no suffix.
        for (int row = 0; row < count; row++) {
            menuEntries[row] = 226;
            menuColors[row] = -1;
            menuLabels[row] = null;
        }
        if (withBack) {
            // The back row is always the last one, with text id 0 and icon 21.
            menuEntries[count - 1] = 0;
            menuColors[count - 1] = 21;
        }
        menuInfo[4] = -1;
        menuInfo[5] = -1;
    }

    // 绘制菜单面板；titleOnly 时只画标题栏，anchored 时按控件位置对齐
    private static void drawMenu(Graphics gfx, boolean titleOnly, boolean anchored) {
        gfx.setClip(0, 0, 240, 320);
        int width = 0;
        for (int row = 0; row < menuInfo[1]; row++) {
            // Rows with a negative text id are left out of the width measurement but are still
            // drawn below.
            if (menuEntries[row] >= 0) {
                String label = GLoftMMN.getString(menuEntries[row]);
                if (menuLabels[row] != null) {
                    label = new StringBuffer().append(label).append(menuLabels[row]).toString();
                }
                // measureString puts its result in SpriteSheet.textWidth, so that value must be
                // read before the next measure.
                font.measureText(label);
                if (SpriteSheet.textWidth > width) {
                    width = SpriteSheet.textWidth;
                }
            }
        }
        if (!titleOnly) {
            font.measureText(GLoftMMN.getString(menuInfo[3]));
            if (SpriteSheet.textWidth > width) {
                width = SpriteSheet.textWidth;
            }
        }
        font.measureText(GLoftMMN.getString(menuInfo[2]));
        if (SpriteSheet.textWidth > width) {
            width = SpriteSheet.textWidth;
        }
        // Rows are 7/4 of a text line: a 12-pixel line gives 21-pixel rows.
        int rowHeight = SpriteSheet.textHeight * 7 / 4;
        // The height covers the rows, the 18-pixel title bar, the 18-pixel subheading bar and 1
        // pixel for the border.
        int height = menuInfo[1] * rowHeight + 18 + 18 + 1;
        // 52 pixels of padding leave room for the icon column to the left of the text, which
        // starts 25 pixels in.
        width += 52;
        int x = (240 - width) / 2;
        int y = (320 - height) / 2;
        if (anchored) {
            // When anchored, the panel's right edge sits 2 pixels past anchor 10 of uiActors[7],
            // and its top is at that anchor's y.
            int[] anchor = uiActors[7].getMarkerPos(10);
            y = anchor[1];
            x = anchor[0] - width + 2;
        }
        if (!titleOnly) {
            Unit.drawFrame(gfx, x, y, width, height, 16758678, 16777215, 0);
        }
        // The width shrinks after the outer panel is drawn so the inner bars fill inside its
        // 1-pixel border at x + 1.
        width -= 2;
        gfx.setColor(16777215);
        if (titleOnly) {
            Unit.drawFrame(gfx, x, y, width + 1, 18, 16777215, 16777215, 0);
        } else {
            gfx.fillRect(x + 1, y + 1, width, 18);
        }
        // Anchor 17 is HCENTER | TOP, which centres the title on the bar.
        font.drawString(gfx, GLoftMMN.getString(menuInfo[2]), x + width / 2, y + 1, 17, 1);
        if (titleOnly) {
            // In title-only mode only the title bar is drawn; no rows are drawn and the subheading
            // is not measured.
            return;
        }
        gfx.setColor(13083291);
        gfx.fillRect(x + 1, y + 18, width, 18);
        // Anchor 20 is LEFT | TOP.
        font.drawString(gfx, GLoftMMN.getString(menuInfo[3]), x + 1 + 25, y + 18 + 1, 20, 0);
        // 选中行高亮，颜色随 tick 闪烁
        gfx.setColor(16768665);
        // The brighter colour shows for 6 of every 8 ticks, which makes the selected row pulse.
        if (frameCounter % 8 < 6) {
            gfx.setColor(16775323);
        }
        gfx.fillRect(x + 1, y + 18 + 18 + menuInfo[0] * rowHeight, width, rowHeight);
        for (int row = 0; row < menuInfo[1]; row++) {
            int rowY = y + 18 + 18 + row * rowHeight;
            String label = GLoftMMN.getString(menuEntries[row]);
            if (menuLabels[row] != null) {
                label = new StringBuffer().append(label).append(menuLabels[row]).toString();
            }
            font.drawString(gfx, label, x + 1 + 25, rowY + 1, 20, 1);
            // Icon 26 blinks, showing only when frameCount % 4 is 0 or 1; other icons are drawn
            // every frame.
            if (menuColors[row] != -1 && (menuColors[row] != 26 || frameCount % 4L < 2L)) {
                sprites[1].paintFrame(gfx, menuColors[row], 0, x - 2, rowY - 7, 0, 0, 0);
            }
        }
    }

    private static void updateMenuInput(boolean active) {
        // Only when the menu has no value in slot 4 (-1) is slot 5 copied into nextMode.
        if (active && firePressed && menuInfo[4] == -1) {
            nextMode = (byte) menuInfo[5];
        }

        // 上
        if ((keys[1]) < 0) {
            // menuInfo[0] is the cursor and menuInfo[1] the item count. Up from 0 wraps to the
            // last item. With a count of 0 the cursor becomes -1.
            if (menuInfo[0] > 0) {
                menuInfo[0] -= 1;
            } else {
                menuInfo[0] = menuInfo[1] - 1;
            }
        }
        // 下
        if ((keys[2]) < 0) {
            // Down from the last item wraps to 0. The early return skips that reset after a normal
            // step.
            if (menuInfo[0] < menuInfo[1] - 1) {
                menuInfo[0] += 1;
                return;
            }
            menuInfo[0] = 0;
        }
    }

    private static void writeShort(short value, byte[] buf, int pos) {
        buf[pos]     = (byte)(value >>> 8);
        buf[pos + 1] = (byte)(value & 0xFF);
    }

    private static void writeInt(int value, byte[] buf, int pos) {
        buf[pos]     = (byte)(value >>> 24);
        buf[pos + 1] = (byte)(value >>> 16);
        buf[pos + 2] = (byte)(value >>> 8);
        buf[pos + 3] = (byte)(value & 0xFF);
    }

    static int readInt(byte[] buf, int pos) {
        // Each byte is masked with 0xFF so a negative byte doesn't fill the upper bits with ones.
        return ((buf[pos] & 0xFF) << 24)
                | ((buf[pos + 1] & 0xFF) << 16)
                | ((buf[pos + 2] & 0xFF) << 8)
                | (buf[pos + 3] & 0xFF);
    }

    private static void writeLong(long value, byte[] buf, int pos) {
        buf[pos]     = (byte)(value >>> 56);
        buf[pos + 1] = (byte)(value >>> 48);
        buf[pos + 2] = (byte)(value >>> 40);
        buf[pos + 3] = (byte)(value >>> 32);
        buf[pos + 4] = (byte)(value >>> 24);
        buf[pos + 5] = (byte)(value >>> 16);
        buf[pos + 6] = (byte)(value >>> 8);
        buf[pos + 7] = (byte)(value & 0xFF);
    }

    static long readLong(byte[] buf, int pos) {
        // Bytes are widened to long before shifting. An int shift by 56 would only move by 24.
        return ((long)(buf[pos + 0] & 0xFF) << 56) |
                ((long)(buf[pos + 1] & 0xFF) << 48) |
                ((long)(buf[pos + 2] & 0xFF) << 40) |
                ((long)(buf[pos + 3] & 0xFF) << 32) |
                ((long)(buf[pos + 4] & 0xFF) << 24) |
                ((long)(buf[pos + 5] & 0xFF) << 16) |
                ((long)(buf[pos + 6] & 0xFF) << 8)  |
                (buf[pos + 7] & 0xFF);
    }

    // オプションレコード (1 バイト) の書き込み/読み込み
    private static boolean accessOptionsRecord(boolean writeMode, boolean readOnly) {
        RecordStore store = null;
        RecordEnumeration records = null;
        boolean result;

        try {
            // Options live in their own store (suffix 1), apart from the save record (suffix 0).
            store = RecordStore.openRecordStore("MiamiNights" + 1, true);
            records = store.enumerateRecords(null, null, false);

            // readOnly overrides writeMode. Any call with readOnly set only reads.
            if (!readOnly && writeMode) {
                optionsRecord[0] = moreGamesVisited;
                if (records.hasNextElement()) {
                    store.setRecord(records.nextRecordId(), optionsRecord, 0, optionsRecord.length);
                    return true;
                }
                store.addRecord(optionsRecord, 0, optionsRecord.length);
                return true;
            }

            try {
                byte[] data;
                if ((data = store.getRecord(records.nextRecordId())).length < 1) {
                    return false;
                }
                System.arraycopy(data, 0, optionsRecord, 0, data.length);
                moreGamesVisited = optionsRecord[0];
                if (!readOnly) {
                    return true;
                }
            } catch (InvalidRecordIDException e) {
                records.reset();
                return false;
            }
            return true;
        } catch (Exception e) {
            result = false;
        } finally {
            if (records != null) {
                records.destroy();
            }
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }
            System.gc();
        }
        return result;
    }

    // セーブレコードの配置:
    //   +0 vibration, +1 autoSaveMode, +2 プレイヤーの stats, +49/+53 位置, +57 stats[35],
    //   +61 location, +62 gameTime, ... +1737 playerName (10 バイト),
    //   +1747 から 89 バイトずつ仲間ユニット (最大 25 体)
    private static boolean saveGame(boolean writeMode, boolean bufferOnly, boolean skipLevel) {
        RecordStore store = null;
        RecordEnumeration records = null;
        boolean result;

        try {
            if (saveBuffer == null) {
                // 0xF8E is 3982 bytes. The party area ends at 1747 + 25 * 89 = 3972, so the last
                // ten bytes are free: the savings (World.money) take the first four.
                saveBuffer = new byte[0xF8E];
            }
            store = RecordStore.openRecordStore("MiamiNights" + 0, true);
            records = store.enumerateRecords(null, null, false);

            if (!bufferOnly && writeMode) {
                Unit player = Game.units[0];
                saveBuffer[0] = vibration;
                saveBuffer[1] = autoSaveMode;
                // Stats fill offsets 2 onward and must end before the position at 49, so statCount
                // can be at most 47.
                for (int i = 0; i < Unit.statCount; i++) {
                    saveBuffer[2 + i] = (byte)player.stats[i];
                }
                writeInt(player.position[0], saveBuffer, 49);
                writeInt(player.position[1], saveBuffer, 53);
                writeInt(player.stats[35], saveBuffer, 57);
                saveBuffer[61] = (byte)location;
                writeLong(World.gameTime, saveBuffer, 62);
                for (int i = 0; i < 32; i++) {
                    saveBuffer[70 + i] = World.storyState[i];
                }
                for (int i = 0; i < 16; i++) {
                    saveBuffer[102 + i] = World.storyFlags[i];
                }
                for (int i = 0; i < 39; i++) {
                    saveBuffer[118 + i] = Unit.achieved[i];
                    saveBuffer[157 + i] = Unit.unlocked[i];
                }
                for (int i = 0; i < 39; i++) {
                    saveBuffer[196 + i] = Unit.achievedSet[i] ? (byte)1 : (byte)0;
                }
                for (int i = 0; i < 16; i++) {
                    writeLong(Unit.timers[i], saveBuffer, 235 + i * 8);
                }
                for (int i = 0; i < 46; i++) {
                    writeShort((short)Unit.cooldowns[i], saveBuffer, 363 + i * 2);
                }
                // Notes start at 455 and scriptTimes start at 495, so notes can hold at most 40
                // bytes.
                for (int i = 0; i < player.notes.length; i++) {
                    saveBuffer[455 + i] = player.notes[i];
                }
                // 64 longs at 495 end exactly at 1007, where contacts begin.
                for (int i = 0; i < 64; i++) {
                    if (i < World.actionTimes.length) {
                        writeLong(World.actionTimes[i], saveBuffer, 495 + i * 8);
                    }
                }
                for (int i = 0; i < 25; i++) {
                    saveBuffer[1007 + i] = (byte)Unit.contacts[i];
                }
                for (int i = 0; i < 168; i++) {
                    saveBuffer[1032 + i] = (byte)Unit.workBuffer[i];
                }
                writeInt(Unit.noticeFlags, saveBuffer, 1200);
                // Only the low byte of each char is stored. Text past 200 chars is cut and shorter
                // text is zero-padded.
                for (int i = 0; i < 200; i++) {
                    if (i < Unit.noticeText.length()) {
                        saveBuffer[1204 + i] = (byte)Unit.noticeText.charAt(i);
                    } else {
                        saveBuffer[1204 + i] = 0;
                    }
                }
                saveBuffer[1404] = Unit.actionKind;
                for (int i = 0; i < 252; i++) {
                    saveBuffer[1405 + i] = ownedClothes[i];
                }
                for (int i = 0; i < 64; i++) {
                    saveBuffer[1657 + i] = objectPalettes[i];
                }
                for (int i = 0; i < 16; i++) {
                    saveBuffer[1721 + i] = Game.roomStyles[i];
                }
                for (int i = 0; i < 10; i++) {
                    if (i < playerName.length()) {
                        saveBuffer[1737 + i] = (byte)playerName.charAt(i);
                    } else {
                        // Unused name bytes get 0x81 rather than zero.
                        saveBuffer[1737 + i] = (byte)0x81;
                    }
                }
                writeInt(World.money, saveBuffer, 3972);
                int offset = 1747;
                int ptIndex = 0;

                for (int partySlotIndex = 1; partySlotIndex < Game.units.length; partySlotIndex++) {
                    Unit slot = Game.units[partySlotIndex];
                    if (slot != null && slot.equipment != null) {
                        // A 26th member fails before anything reaches the store, so the stored
                        // record stays as it was.
                        if (ptIndex >= 25) {
                            return false;
                        }
                        // Each party entry is 0x59 = 89 bytes: +0 slot index, +1 skillIds, +7
                        // unitSpec, +13 pathData (6 each), +19 46 stats, +65 21 state bytes, +86 3
                        // equipment bytes.
                        saveBuffer[offset + ptIndex * 0x59] = (byte)partySlotIndex;
                        if (slot.skillIds != null) {
                            for (int i = 0; i < 6; i++) {
                                if (i < slot.skillIds.length) {
                                    saveBuffer[offset + ptIndex * 0x59 + 1 + i] = slot.skillIds[i];
                                }
                            }
                        }
                        if (slot.traits != null) {
                            for (int i = 0; i < 6; i++) {
                                if (i < slot.traits.length) {
                                    saveBuffer[offset + ptIndex * 0x59 + 7 + i] = slot.traits[i];
                                }
                            }
                        }
                        if (slot.otherTraits != null) {
                            for (int i = 0; i < 6; i++) {
                                if (i < slot.otherTraits.length) {
                                    saveBuffer[offset + ptIndex * 0x59 + 13 + i] = slot.otherTraits[i];
                                }
                            }
                        }
                        for (int k = 0; k < 46; k++) {
                            saveBuffer[offset + ptIndex * 0x59 + 19 + k] = (byte)slot.stats[k];
                            if (k == 1) {
                                // The compound assignment narrows back to byte, so subtracting 402
                                // is the same as subtracting 146 mod 256. A stored 10 becomes
                                // -136, which wraps to 120.
                                saveBuffer[offset + ptIndex * 0x59 + 19 + k] -= 402;
                            }
                        }
                        for (int k = 0; k < 21; k++) {
                            saveBuffer[offset + ptIndex * 0x59 + 65 + k] = slot.memory[k];
                        }
                        for (int k = 0; k < 3; k++) {
                            saveBuffer[offset + ptIndex * 0x59 + 86 + k] = slot.equipment[k];
                        }
                        ptIndex++;
                    }
                }

                // Only the first record is overwritten. Later records in the store are left as
                // they are.
                if (records.hasNextElement()) {
                    store.setRecord(records.nextRecordId(), saveBuffer, 0, saveBuffer.length);
                    return true;
                }
                store.addRecord(saveBuffer, 0, saveBuffer.length);
                return true;
            }

            try {
                byte[] data;
                // Records shorter than the full layout are rejected, so partial saves never load.
                if ((data = store.getRecord(records.nextRecordId())).length < 0xF8E) {
                    return false;
                }
                System.arraycopy(data, 0, saveBuffer, 0, data.length);
                if (bufferOnly) {
                    return true;
                }
                // Loading restores only vibration, autoSaveMode and (unless skipLevel) location. The
                // rest stays in saveBuffer for other code to read.
                vibration = saveBuffer[0];
                autoSaveMode = saveBuffer[1];
                if (!skipLevel) {
                    location = saveBuffer[61];
                    World.restoredFlag = true;
                    return true;
                }
            } catch (InvalidRecordIDException e) {
                records.reset();
                return false;
            }
            return true;
        } catch (Exception e) {
            result = false;
        } finally {
            // This runs on every return above too, so the enumeration and store are always
            // released.
            if (records != null) {
                records.destroy();
            }
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }
            System.gc();
        }
        return result;
    }

    /**
     * まさにメッセージ表示するための描画枠
     */
    private static void drawQuestion(Graphics g) {

        if (state == 16) {
            g.setColor(0);
            // 280 - 2 = 278 and 804 - 762 = 42, so this clears rows 278 to 319 across the full 240
            // width.
            g.fillRect(0, 280 - 2, 240, 804 - 762);
        }
        // MENU 枠
        Unit.drawFrame(g, 3, 111, 233, 90, 0xFFFFFF, 0, 0);

        if (debugMode) {
            subState = 1;
        }

        // タイトル行の背景
        g.setColor(0x0486FC);
        g.fillRect(4, 112, 231, 18);

        g.setColor(0xFFFFFF);
        // This runs after the debugMode check, so forceRightChoice wins when both are set.
        if (forceRightOption) {
            subState = 0;
        }
        if (subState == 1) {
            g.setColor(0x0486FC);
        }
        g.fillRect(4, 179, 115, 21);
        if (subState == 0) {
            g.setColor(0x0486FC);
        } else {
            g.setColor(0xFFFFFF);
        }
        g.fillRect(120, 179, 115, 21);
        g.setColor(0);
        g.fillRect(3, 130, 233, 1); // 区切り線

        int titleId = 835;
        int leftLabelId = 276;
        int rightLabelId = 275;
        // screenState 6 swaps in a different title and button string set.
        if (6 == state) {
            titleId = 41;
            leftLabelId = 13;
            rightLabelId = 14;
        }

        font.drawString(g, GLoftMMN.getString(titleId), 240/2, 112, 1 | 16, 0);

        if(Unit.questionText != null) {
            String wrapped = Unit.wrapText(Unit.questionText, 233 - 20);
            font.drawString(g, wrapped, 240/2, 112 + 18 + 1, 1 | 16, 1);
        }
        font.drawString(g, GLoftMMN.getString(leftLabelId), 17, 179 + 1, 4 | 16, 1 - subState);
        font.drawString(g, GLoftMMN.getString(rightLabelId), 222, 179 + 1, 8 | 16, subState);

        int drawX = 2 + 8;
        if (subState == 0) {
            drawX = 240 - 12;
        }
        // The marker shows for 8 of every 12 frames, giving it a blink.
        if (frameCount % 12 < 8) {
            uiActors[5].sprite.paintFrame(g, 31, 0, drawX, 174, 0, 0, 0); // 左右ボタンマーク
        }

        // 左右キーで選択を切り替える
        if (keys[3] < 0) {
            subState = 1;
            if (debugMode) {
                debugMode = false;
            }
        }
        // If both keys read as pressed in one frame, this later check wins and the choice ends at
        // 0.
        if (keys[4] < 0) {
            subState = 0;
            if (debugMode) {
                debugMode = false;
            }
        }

        // screenState 6 never runs the event, and there popupText is left in place.
        if(firePressed && 6 != state) {
            // popupKind is masked to 0..255 so a negative byte doesn't reach runEvent.
            Unit.runEvent(Unit.popupKind & 0xFF, subState == 1);
            Unit.questionText = null;
        }
    }

    /**
     * Draws one frame of the current state and moves its step machine on.
     */
    private void paintState() {
        gfx.translate(0, 0);
        switch (state) {
            case 0:
                reloadTitle = true;
                setState(4);
                break;
            case 3:
                {
                    GLoftMMN.openPack("/0");
                    byte[] data = GLoftMMN.readData(1);
                    backgroundImage = Image.createImage(data, 0, data.length);
                    gfx.setColor(0);
                    gfx.fillRect(0, 0, 240, 320);
                    font.drawString(gfx, GLoftMMN.getString(0), 120, 160, 3, 0);
                    font.drawString(gfx, GLoftMMN.getString(14), 238, 318, 40, 0);
                    font.drawString(gfx, GLoftMMN.getString(13), 3, 318, 36, 0);
                    // keys[13] starts with sound off and keys[14] with sound on. Both go to the
                    // title.
                    if (keys[13] < 0) {
                        GLoftMMN.soundEnabled = false;
                        setState(5);
                        subState = 0;
                    }
                    if (keys[14] < 0) {
                        GLoftMMN.soundEnabled = true;
                        setState(5);
                        subState = 0;
                    }
                    break;
                }
            case 4:
                {
                    // On the first pass (reloadTitle or fullRedraw set) only the title image is
                    // loaded. The loading steps then run one per frame on later passes.
                    if (!fullRedraw && !reloadTitle) {
                        if (fullRedraw) {
                            subState = 0;
                        }
                        switch (subState) {
                            case 0:
                                // Every large reference is dropped first so the loads below can
                                // reuse the memory.
                                units = null;
                                unitSheets = null;
                                actors = null;
                                sheetGroups = null;
                                sprites = null;
                                font = null;
                                effects = null;
                                Unit.noteBubble = null;
                                Unit.noteIcon = null;
                                Unit.icons = new Image[4];
                                Unit.previewImages = null;
                                Unit.dialogDelay = 10;
                                World.loadedMap = -1;
                                unitSheets = new SpriteSheet[2];
                                actors = new Actor[2];
                                actors = null;
                                gfx.setColor(0);
                                gfx.fillRect(0, 0, 240, 320);
                                if (!returnToMenu) {
                                    gfx.drawImage(backgroundImage, 120, 160, 3);
                                }
                                break;
                            case 1:
                                World.loadedMap = -1;
                                frameCounter = 0;
                                // Zeroes every slot, including [0], which starts at -1.
                                for (int index = 0; index < eventParams.length; index++) {
                                    eventParams[index] = 0;
                                }
                                break;
                            case 2:
                                {
                                    byte[] data = GLoftMMN.readData(1);
                                    backgroundImage = Image.createImage(data, 0, data.length);
                                    break;
                                }
                            case 3:
                                World.loadHud(true);
                                break;
                            case 4:
                                {
                                    World.loadingFlag = true;
                                    World.load();
                                    World.loadingFlag = false;
                                    GLoftMMN.loadTextPack("/3", 1);
                                    GLoftMMN.closePack();
                                    GLoftMMN.openPack("/20");
                                    Unit.unlocked = GLoftMMN.readByteArray(0);
                                    anchorTable = GLoftMMN.readByteTable(1);
                                    clothesPrices = new byte[2][][];
                                    clothesPrices[0] = GLoftMMN.readByteTable(2);
                                    clothesPrices[1] = GLoftMMN.readByteTable(3);
                                    clothesPrices[1] = GLoftMMN.readByteTable(3);
                                    previewAnims = GLoftMMN.readByteArray(4);
                                    shopTable = GLoftMMN.sys_arr_short(5);
                                    GLoftMMN.closePack();
                                    Unit.nextImageSet = new byte[2];
                                    break;
                                }
                            case 5:
                                {
                                    GLoftMMN.init();
                                    GLoftMMN.openPack("/18");
                                    GLoftMMN.loadSound(0);
                                    GLoftMMN.loadSound(1);
                                    GLoftMMN.loadSound(2);
                                    GLoftMMN.loadSound(3);
                                    GLoftMMN.loadSound(4);
                                    GLoftMMN.closePack();
                                    subState = -1;
                                    setState(3);
                                    long waitStart = System.currentTimeMillis();
                                    // Spins for two seconds on this thread, so nothing is drawn or
                                    // read during that time.
                                    while (System.currentTimeMillis() - waitStart < 2000L) {}
                                    // When returning from a game, the sound prompt and the title
                                    // are skipped, the menu music starts and the main menu opens
                                    // directly.
                                    if (returnToMenu) {
                                        subState = -2;
                                        mode = -1;
                                        timer = -1;
                                        GLoftMMN.openPack("/19");
                                        GLoftMMN.loadSound(20);
                                        GLoftMMN.closePack();
                                        GLoftMMN.playSound(5, -1);
                                        setState(6);
                                        GLoftMMN.openPack("/0");
                                        byte[] data = GLoftMMN.readData(1);
                                        backgroundImage = Image.createImage(data, 0, data.length);
                                        returnToMenu = false;
                                    }
                                    break;
                                }
                            default:
                                break;
                        }
                        // The -1 set above becomes 0 for state 3. On the return path, -2 becomes
                        // -1, which state 6 reads as "build the menu".
                        subState++;
                        break;
                    }
                    reloadTitle = false;
                    GLoftMMN.openPack("/0");
                    byte[] data = GLoftMMN.readData(0);
                    backgroundImage = Image.createImage(data, 0, data.length);
                    break;
                }
            case 5:
                if (subState == 0) {
                    GLoftMMN.openPack("/19");
                    GLoftMMN.loadSound(20);
                    GLoftMMN.closePack();
                    GLoftMMN.playSound(5, -1);
                    subState = 1;
                }
                gfx.drawImage(backgroundImage, 120, 160, 3);
                // Blinks: the text shows on two ticks out of every four.
                if (frameCount % 4L < 2L) {
                    // Drawn one pixel lower and to the right in colour 1 first, as a shadow.
                    font.drawString(gfx, GLoftMMN.getString(1), 121, 281, 3, 1);
                    font.drawString(gfx, GLoftMMN.getString(1), 120, 280, 3, 0);
                }
                if (firePressed) {
                    subState = -1;
                    setState(6);
                }
                // music credit banner slides up and back down once
                if (bannerVisible && GLoftMMN.soundEnabled) {
                    // bannerOffset moves one pixel per frame from 45 down to 1, then back up past
                    // 45, where the banner is hidden for good. The box top is at 276 + offset.
                    if (bannerSliding) {
                        bannerOffset--;
                        if (bannerOffset < 2) {
                            bannerSliding = false;
                        }
                    } else {
                        bannerOffset++;
                        if (bannerOffset > bannerHeight) {
                            bannerVisible = false;
                        }
                    }
                    gfx.setColor(255, 255, 255);
                    gfx.fillRoundRect(2, bannerTop + 1 + bannerOffset, bannerWidth - 2, bannerHeight + bannerOffset - 2, 2, 2);
                    gfx.setColor(0);
                    gfx.fillRoundRect(3, bannerTop + 2 + bannerOffset, bannerWidth - 4, bannerHeight + bannerOffset - 4, 2, 2);
                    gfx.setColor(180, 180, 255);
                    gfx.setFont(Font.getFont(0, 1, 8));
                    gfx.drawString("I LIKE TO MOVE IT", 5, bannerTop + 3 + bannerOffset, 20);
                    gfx.drawString("BY REAL AND REEL.", 5, bannerTop + 14 + bannerOffset, 20);
                    gfx.setColor(255, 150, 150);
                    gfx.setFont(Font.getFont(0, 0, 8));
                    gfx.drawString("E.Morillo, M.Quashie", 4, bannerTop + 25 + bannerOffset, 20);
                }
                break;
            case 6:
                if (fullRedraw) {
                    subState = -1;
                }
                // A pending quit question replaces the menu. Answer 0 closes it and answer 1 exits
                // the application.
                if (Unit.questionText != null) {
                    if (fullRedraw) {
                        gfx.drawImage(backgroundImage, 120, 160, 3);
                        drawMenu(gfx, false, false);
                    }
                    drawQuestion(gfx);
                    if (firePressed) {
                        if (subState == 0) {
                            Unit.questionText = null;
                            subState = -1;
                            return;
                        }
                        if (subState == 1) {
                            GLoftMMN.instance.destroyApp(true);
                        }
                    }
                    return;
                }
                // The menu is built once, while subState is -1.
                if (subState == -1) {
                    gfx.drawImage(backgroundImage, 120, 160, 3);
                    boolean hasSave;
                    if (saveBuffer == null) {
                        hasSave = saveGame(false, true, true);
                    } else {
                        hasSave = saveGame(false, true, false);
                    }
                    // There are 7 entries with the link entry and 6 without, and one fewer when
                    // there is no save.
                    if (LinkMenu.enabled) {
                        subState = 7;
                    } else {
                        subState = 6;
                    }
                    if (!hasSave) {
                        subState--;
                    }
                    initMenu(subState, 0, false);
                    boolean slotUsed = accessOptionsRecord(false, true);
                    int count = 0;
                    // Entries run from 3 to 10, skipping 6. Entry 4 needs a save and entry 5 needs
                    // LinkMenu; the others always appear.
                    for (int entry = 3; entry <= 10; entry++) {
                        if (entry != 6 && (hasSave && entry == 4 || entry >= 7 || entry == 3 || entry == 5 && LinkMenu.enabled)) {
                            menuEntries[count] = entry;
                            // Entry 5 is drawn in colour 26 while the slot is unused or
                            // moreGamesVisited is 0.
                            if (entry == 5 && (!slotUsed || moreGamesVisited == 0)) {
                                menuColors[count] = 26;
                            }
                            count++;
                        }
                    }
                    menuInfo[2] = 11;
                    menuInfo[3] = 12;
                    menuInfo[5] = -1;
                    subState = 0;
                }
                updateMenuInput(false);
                drawMenu(gfx, false, false);
                if (firePressed) {
                    int choice = menuInfo[0];
                    // realign the choice when optional entries are missing
                    if ((LinkMenu.enabled && menuInfo[1] == 6 || !LinkMenu.enabled && menuInfo[1] == 5) && choice > 0) {
                        choice++;
                    }
                    if (!LinkMenu.enabled && choice > 1) {
                        choice++;
                    }
                    // Worked example, no save and no link menu: the entries are 3, 7, 8, 9, 10.
                    // Picking the second (choice 1) becomes 2, then 3, which is case 3, the action
                    // for entry 7.
                    switch (choice) {
                        case 0:
                            if (GLoftMMN.soundEnabled) {
                                GLoftMMN.stopAllSounds();
                            }
                            setState(7);
                            GLoftMMN.unloadSound(5);
                            break;
                        case 1:
                            if (GLoftMMN.soundEnabled) {
                                GLoftMMN.stopAllSounds();
                            }
                            World.continueGame = true;
                            setState(7);
                            GLoftMMN.unloadSound(5);
                            break;
                        case 2:
                            {
                                moreGamesVisited = 1;
                                accessOptionsRecord(true, false);
                                GLoftMMN.stopAllSounds();
                                LinkMenu.open("");
                                subState = 0;
                                mode = 69;
                                setState(23);
                                break;
                            }
                        case 3:
                            {
                                runOptionsScreen(28, 1);
                                setState(19);
                                break;
                            }
                        case 4:
                            setState(21);
                            subState = -1;
                            break;
                        case 5:
                            setState(20);
                            subState = -1;
                            break;
                        case 6:
                            Unit.showQuestion(GLoftMMN.getString(40), (byte) 40);
                            break;
                        default:
                            break;
                    }
                }
                // Footer text blinks. On hidden ticks only the strip from 280 to 320 of the
                // background is repainted to erase it.
                if (frameCount % 4L < 2L) {
                    font.drawString(gfx, GLoftMMN.getString(39), 121, 281, 17, 1);
                    font.drawString(gfx, GLoftMMN.getString(39), 120, 280, 17, 0);
                    break;
                }
                gfx.setClip(0, 280, 240, 40);
                gfx.drawImage(backgroundImage, 120, 160, 3);
                break;
            case 7:
                if (fullRedraw) {
                    gfx.setClip(0, 0, 240, 320);
                    gfx.setColor(0);
                    gfx.fillRect(0, 0, 240, 320);
                }
                try {
                    gfx.setClip(0, 0, 240, 320);
                    // Loading runs one step per frame, with subState going from 0 to 8.
                    if (subState == 0) {
                        introState = 1;
                        gfx.setClip(0, 0, 240, 640);
                        gfx.setColor(0);
                        gfx.fillRect(0, 0, 240, 640);
                    }
                    if (subState == 1) {
                        World.initFlag = true;
                        World.loadHud(true);
                        GLoftMMN.loadTextPack("/3", 0);
                        Unit.setMessage(GLoftMMN.getString(!World.continueGame ? 752 : 753), 2);
                        if (World.continueGame) {
                            Unit.noticeFlags &= ~0x100;
                        }
                        GLoftMMN.openPack("/1");
                        byte[] data = GLoftMMN.readData(1);
                        GLoftMMN.closePack();
                        backgroundImage = Image.createImage(data, 0, data.length);
                        Actor logo = uiActors[7];
                        // 30720 and 40960 are 120 and 160 in 8.8 fixed point, the screen centre.
                        // Other actor positions below use the same scale.
                        logo.x = 30720;
                        logo.y = 40960;
                        logo.setAnim(47);
                        logo.draw(gfx);
                    }
                    if (subState == 2) {
                        World.bufferWidth = 0;
                        actors = new Actor[28];
                        effects = new Actor[1];
                        units = new Unit[28];
                    }
                    if (subState == 3) {
                        GLoftMMN.random = new Random(System.currentTimeMillis());
                    }
                    if (subState == 4) {
                        World.bufferWidth = 284;
                        World.bufferHeight = 284;
                    }
                    if (subState == 5) {
                        Unit.loadStatTable();
                        World.initObjects();
                        World.initNpcs();
                        World.initTriggers();
                        Unit.loadConditions();
                        Unit.loadTables();
                        GLoftMMN.cachedData5 = GLoftMMN.loft_low_prio_load("/5");
                        GLoftMMN.cachedData6 = GLoftMMN.loft_low_prio_load("/6");
                        GLoftMMN.cachedData7 = GLoftMMN.loft_low_prio_load("/7");
                    }
                    if (subState == 6) {
                        bodyPartMap = new byte[2][];
                        groupSizes = new byte[2][];
                        // Pack 7 serves gender 0 and pack 9 gender 1, and the data entry at pack +
                        // 1 holds that body's part map.
                        for (int pack = 7; pack <= 9; pack += 2) {
                            int gender = (pack - 7) / 2;
                            loadSprite(pack + 0, unitSheets, gender, false, false, -1, false);
                            bodyPartMap[gender] = GLoftMMN.readData(pack + 1);
                            groupSizes[gender] = new byte[6];
                            // Counts map entries per part (6 parts), skipping negative ones. These
                            // counts later divide module counts, so every part the creator edits
                            // needs at least one entry.
                            for (int index = 0; index < bodyPartMap[gender].length; index++) {
                                byte part;
                                if ((part = bodyPartMap[gender][index]) >= 0) {
                                    groupSizes[gender][part]++;
                                }
                            }
                        }
                        GLoftMMN.closePack();
                        Unit.loadPlayerSprites(false);
                        units[0] = new Unit(9, 0, 0, false, false);
                        GLoftMMN.closePack();
                    }
                    if (subState == 7) {
                        World.loadMap(false);
                        World.storyFlags = new byte[16];
                        World.storyState = GLoftMMN.readData(6);
                        GLoftMMN.closePack();
                    }
                    if (subState == 8) {
                        introState = 0;
                        World.startMap();
                        if (World.continueGame) {
                            setState(8);
                            saveGame(false, false, false);
                            mode = 20;
                            timer = 0;
                            nextMode = -1;
                        } else {
                            setState(17);
                            creationStarted = false;
                            subState = -2;
                        }
                    }
                } catch (Exception ignored) {}
                // loading bar
                if (World.continueGame) {
                    // New game: at subState 3 the bar is 231 * 3 / 7 = 99 px wide. Continuing
                    // divides by 30 instead, so the bar grows more slowly.
                    gfx.setClip(0, 0, 231 * subState / 30, 320);
                } else {
                    gfx.setClip(0, 0, 231 * subState / 7, 320);
                }
                // The clip limits this 240-wide fill to the bar's current length.
                gfx.setColor(16711680);
                gfx.fillRect(7, 276, 240, 3);
                subState++;
                break;
            case 8:
                {
                    Actor playerActor = actors[0];
                    Unit hero = units[0];
                    // Replays a pending action (eventParams[0]) once the world is drawn and the
                    // player is idle or has just arrived.
                    if (!World.needsFullRedraw && (mode == 0 || mode == 19)) {
                        if (eventParams[0] >= 0) {
                            World.selectedObject = eventParams[0];
                            World.selectObject(World.selectedObject);
                            menuIndex = (byte) eventParams[1];
                            World.updateMenu(true, true);
                            World.executeAction(World.menuItems[menuIndex], true);
                            mode = nextMode;
                            nextMode = -1;
                            eventParams[0] = -1;
                            World.drawScene(gfx, true, true);
                        }
                        if (eventParams[4] > 0) {
                            actors[0].setAnim(eventParams[4]);
                        }
                    }
                    if (mode == 0 || mode == 5) {
                        // A non-zero eventParams[3] freezes game time and entity updates.
                        if (eventParams[3] == 0) {
                            // timeSpeed is a percentage: a 50 ms frame at 200 adds 100 ms of game
                            // time. In mode 5 time stops at actionEnd.
                            World.gameTime += deltaTime * World.timeSpeed / 100L;
                            if (mode == 5 && World.gameTime > World.actionEnd) {
                                World.gameTime = World.actionEnd;
                            }
                            hero.updateCooldowns();
                            Unit.checkTimers(false);
                        }
                        // Scripted sequence: one event per frame until eventParams[6] reaches [5],
                        // then the player is moved to location 1 through mode 20.
                        if (introState == 1) {
                            eventParams[6]++;
                            if (eventParams[6] >= eventParams[5]) {
                                eventParams[4] = -1;
                                introState = 2;
                                location = 1;
                                timer = 0;
                                mode = 20;
                                restartRequested = true;
                                nextMode = -1;
                            } else {
                                Unit.checkTrigger(eventParams[6]);
                                if (!World.needsFullRedraw && Unit.messageQueue.size() > 0) {
                                    mode = 17;
                                }
                            }
                        }
                    }
                    switch (mode) {
                        case 0:
                            // A positive eventParams[4] holds a forced animation and blocks
                            // movement.
                            if (eventParams[4] <= 0) {
                                Unit.idleTime += deltaTime;
                                boolean left = keys[3] > 0;
                                boolean right = keys[4] > 0;
                                boolean up = keys[1] > 0;
                                boolean down = keys[2] > 0;
                                // The two-key combinations and keys 7 to 10 move along a single
                                // map axis (721 per step). Single directions move along both axes
                                // at 512 or 768. The last argument is the facing flip.
                                if (up && right || keys[8] > 0) {
                                    hero.move(0, -721, 6, 0);
                                } else if (up && left || keys[7] > 0) {
                                    hero.move(-721, 0, 6, 1);
                                } else if (down && right || keys[10] > 0) {
                                    hero.move(721, 0, 4, 0);
                                } else if (down && left || keys[9] > 0) {
                                    hero.move(0, 721, 4, 1);
                                } else if (right) {
                                    hero.move(512, -512, 4, 0);
                                } else if (left) {
                                    hero.move(-512, 512, 4, 1);
                                } else if (up) {
                                    hero.move(-768, -768, 7, playerActor.facing);
                                } else if (down) {
                                    hero.move(768, 768, 5, playerActor.facing);
                                }
                            }
                            Unit.updateReactions();
                            // On fire, the order is: target entity, then selected object, then
                            // door.
                            if (firePressed) {
                                menuLevel = 0;
                                if (World.targetEntity >= 0) {
                                    Unit target = units[World.targetEntity];
                                    byte blockedBy;
                                    // While storyState[25] is set, an entity whose memory[6] equals
                                    // it can only be talked to at location storyState[24]. Anywhere
                                    // else, notice 780 is shown.
                                    if ((blockedBy = World.storyState[25]) > 0 && target.memory[6] == blockedBy && World.storyState[24] != location) {
                                        Unit.pushMessage(780);
                                        Unit.talkOver = true;
                                    } else {
                                        // memory[7] of -1 means no facing is stored yet, so the
                                        // actor's current flip is kept.
                                        if (target.memory[7] == -1) {
                                            target.memory[7] = (byte) actors[target.memory[5]].facing;
                                        }
                                        Unit.talkTo(World.targetEntity);
                                        if (!Unit.talkOver) {
                                            World.openActionMenu(gfx, true);
                                        }
                                    }
                                } else if (World.selectedObject >= 0) {
                                    World.openMenu(gfx, 3);
                                } else if (World.doorIndex >= 0) {
                                    short doorTarget;
                                    // objects[door][4]: 0 or more offers that one destination plus
                                    // a back entry, -2 does nothing, and any other negative value
                                    // opens the map (state 15).
                                    if ((doorTarget = World.objects[World.doorIndex][4]) >= 0) {
                                        initMenu(2, 0, true);
                                        // Location names are string 141 plus the location index.
                                        menuEntries[0] = 141 + doorTarget;
                                        menuEntries[1] = 400;
                                    } else if (doorTarget != -2) {
                                        subState = -1;
                                        setState(15);
                                        break;
                                    }
                                    if (doorTarget >= 0) {
                                        subState = 0;
                                        menuInfo[2] = 401;
                                        menuInfo[3] = 781;
                                        menuInfo[5] = 21;
                                        nextMode = 22;
                                    }
                                }
                            }
                            // The player stays in the world unless keys[13] is pressed without
                            // fire, or the 0x100 alert has been set for 5000 ms of game time or
                            // more. Both of those fall through to open the phone below.
                            if (keys[13] >= 0 && ((Unit.noticeFlags & 0x100) != 256 || World.gameTime - Unit.noticeTime < 5000L) || firePressed) {
                                // keys[14] or a full redraw opens the pause menu (mode 32). On a
                                // full redraw, subState -2 puts the cursor on the last entry.
                                if (keys[14] < 0 || fullRedraw) {
                                    mode = 32;
                                    if (fullRedraw) {
                                        subState = -2;
                                    } else {
                                        subState = -1;
                                    }
                                }
                                if (Unit.idleTime > 0L) {
                                    boolean walking = Unit.isWalkAnim(playerActor.anim);
                                    if (Unit.moveMode == 85) {
                                        playerActor.setAnim(walking ? 88 : 87);
                                    } else if (Unit.moveMode == 91) {
                                        playerActor.setAnim(walking ? 94 : 93);
                                    } else {
                                        boolean special = Unit.moveMode != 0;
                                        int animOffset = 0;
                                        if (special) {
                                            animOffset = 8;
                                        }
                                        // After 6 s idle, animation 3 plays until 7 s. After that,
                                        // each finished loop picks anim 3 (25%), anim 2 (25%) or
                                        // anim 0 (50%).
                                        if (!special && Unit.idleTime >= 6000L) {
                                            if (Unit.idleTime < 7000L && playerActor.isFinished()) {
                                                playerActor.setAnim(3);
                                            } else if (Unit.idleTime >= 7000L && playerActor.isFinished()) {
                                                int roll;
                                                if ((roll = GLoftMMN.randomInt(0, 100)) < 25) {
                                                    playerActor.setAnim(3);
                                                } else if (roll < 50) {
                                                    playerActor.setAnim(2);
                                                } else {
                                                    playerActor.setAnim(0);
                                                }
                                            }
                                        } else if (Unit.isWalkAnim(playerActor.anim)) {
                                            playerActor.setAnim(1 + animOffset);
                                        } else {
                                            playerActor.setAnim(0 + animOffset);
                                        }
                                    }
                                }
                                if (nextMode == -1) {
                                    // Move modes above 6 drop the current target and selection.
                                    if (Unit.moveMode <= 6) {
                                        if (!World.isNear(hero.position[0], hero.position[1])) {
                                            World.approach(hero.position[0], hero.position[1]);
                                        }
                                    } else {
                                        World.targetEntity = -1;
                                        World.selectedObject = -1;
                                    }
                                }
                                if (frameCounter > 0 && !World.needsFullRedraw && Unit.messageQueue.size() > 0) {
                                    nextMode = 17;
                                } else if (Unit.questionText != null) {
                                    subState = 0;
                                    nextMode = 33;
                                }
                                if (mode == 0 && nextMode == -1) {
                                    int tileFlags;
                                    // Tile bit 0x4000 selects moveMode 85, and any bit above bit
                                    // 14 selects 91. An ordinary mode (6 or below) is saved so
                                    // normal tiles can restore it.
                                    if (((tileFlags = World.tileAt(hero.position[0], hero.position[1])) & 0x4000) != 0) {
                                        if (Unit.moveMode <= 6) {
                                            Unit.savedMoveMode = Unit.moveMode;
                                        }
                                        Unit.moveMode = 85;
                                    } else if ((tileFlags & ~0x7fff) != 0) {
                                        if (Unit.moveMode <= 6) {
                                            Unit.savedMoveMode = Unit.moveMode;
                                        }
                                        Unit.moveMode = 91;
                                    } else {
                                        Unit.moveMode = Unit.savedMoveMode;
                                    }
                                }
                                // The autosave prompt waits until after the first frame in the
                                // mode and skips frames with a full redraw.
                                if (autoSavePending && autoSaveMode != 0 && frameCounter > 0 && !fullRedraw) {
                                    nextMode = 76;
                                    autoSavePending = false;
                                }
                                break;
                            }
                            // Opening the phone clears the 0x100 alert flag.
                            GLoftMMN.playEffect(3);
                            setState(16);
                            mode = 24;
                            Unit.noticeFlags &= ~0x100;
                            frameCounter = 0;
                            break;
                        case 2:
                            if (frameCounter == 0) {
                                World.drawScene(gfx, false, true);
                            }
                            if (World.updateMenu(false, false)) {
                                // Costs are paid from stats[35]. If the cost exceeds it, notice
                                // 434 is shown and nothing runs.
                                int param = World.getActionParam(World.menuItems[menuIndex], 5);
                                int costIndex = World.actionCosts[World.getActionValue(param, -1)];
                                if (World.applyEffects(units[0], World.costTable, costIndex + 6, false, true) > hero.stats[35]) {
                                    Unit.addMessage(GLoftMMN.getString(434));
                                    nextMode = 0;
                                    break;
                                }
                                int action = World.menuItems[menuIndex];
                                int actionParam = World.getActionParam(action, 5);
                                int timeSlot = World.getActionValue(actionParam, -1);
                                int duration = World.getActionValue(actionParam, 4);
                                long lastTime = World.actionTimes[timeSlot];
                                // Each duration unit is 1000 ms of game time: a duration of 30 is
                                // ready 30000 ms after lastTime. A slot time of 0 means never
                                // done, so the action is always ready.
                                long readyTime = lastTime + duration * 60L * 1000L / 60L;
                                if (!Unit.isActionAllowed(actionParam)) {
                                    nextMode = 0;
                                    break;
                                }
                                // Still cooling down: the action runs with false instead.
                                if (lastTime != 0L && World.gameTime < readyTime) {
                                    World.executeAction(action, false);
                                    break;
                                }
                                World.executeAction(action, true);
                            }
                            break;
                        case 3:
                        case 4:
                        case 16:
                            if (mode == 16) {
                                // The submenu's entry count is at offset 5 and read unsigned.
                                // menuIndex wraps within it.
                                int entryCount = World.menuTree[World.findSubmenu(history[menuLevel - 2], history[menuLevel - 1]) + 5] & 0xff;
                                if (keys[1] < 0) {
                                    menuIndex--;
                                    if (menuIndex < 0) {
                                        menuIndex += entryCount;
                                    }
                                } else if (keys[2] < 0) {
                                    menuIndex++;
                                    menuIndex %= entryCount;
                                } else if (keys[13] >= 0 && keys[6] >= 0) {
                                    if (firePressed) {
                                        history[menuLevel] = menuIndex;
                                        World.openActionMenu(gfx, false);
                                    }
                                } else {
                                    GLoftMMN.playEffect(3);
                                    menuLevel--;
                                    World.openMenu(gfx, 4);
                                }
                            } else if (frameCounter >= 3) {
                                // Four-way menu: up picks 0, left 1, right 2, down 3, each only
                                // when the menu has that many entries.
                                if (keys[3] < 0 && menuSize >= 2) {
                                    if (menuIndex != 1) {
                                        menuChanged = true;
                                        menuIndex = 1;
                                    }
                                } else if (keys[4] < 0 && menuSize >= 3) {
                                    if (menuIndex != 2) {
                                        menuIndex = 2;
                                        menuChanged = true;
                                    }
                                } else if (keys[1] < 0) {
                                    if (menuIndex != 0) {
                                        menuIndex = 0;
                                        menuChanged = true;
                                    }
                                } else if (keys[2] < 0 && menuSize >= 4) {
                                    if (menuIndex != 3) {
                                        menuIndex = 3;
                                        menuChanged = true;
                                    }
                                } else if (firePressed) {
                                    // subState carries mode 3 or 4 into mode 34 for its animation.
                                    subState = mode;
                                    nextMode = 34;
                                } else if (keys[13] < 0 || keys[6] < 0) {
                                    GLoftMMN.playEffect(3);
                                    if (mode == 3) {
                                        mode = 0;
                                        fullRedraw = true;
                                    } else if (menuLevel <= 0) {
                                        nextMode = 15;
                                    } else {
                                        menuLevel--;
                                        World.openMenu(gfx, 4);
                                    }
                                }
                            }
                            if (frameCounter == 0) {
                                World.drawScene(gfx, false, true);
                            }
                            Unit.idleTime = 0L;
                            break;
                        case 5:
                            if (frameCounter == 0) {
                                World.drawScene(gfx, false, true);
                            }
                            World.updateWait();
                            break;
                        case 10:
                            if (World.updateMenu(false, false)) {
                                World.openMenu(gfx, 4);
                            }
                            break;
                        case 11:
                            {
                                int dialogue = Unit.findDialogue(World.dialogueNpc, World.dialogueTopic);
                                // dialogueData offsets used: +5 player animation, +6 NPC
                                // animation, +7 NPC emote, +8 outcome, +10 effects.
                                byte outcome = Unit.dialogueData[dialogue + 8];
                                if (World.animDone && World.moveDone) {
                                    World.npcAnim = Unit.dialogueData[dialogue + 6] & 0xff;
                                    World.npcEmote = Unit.dialogueData[dialogue + 7] & 0xff;
                                    playerActor.anim = -1;
                                    playerActor.setAnim(Unit.dialogueData[dialogue + 5] & 0xff);
                                    World.animDone = false;
                                    World.moveDone = false;
                                    World.updateDialogue();
                                    if (outcome > 0) {
                                        Unit.activeStatus = -1;
                                        Unit.updateActiveStatus(true, 76);
                                        GLoftMMN.playEffect(0);
                                    }
                                    nextMode = 12;
                                    break;
                                }
                                World.updateDialogue();
                                break;
                            }
                        case 12:
                            if (World.animDone && World.moveDone) {
                                Unit.updateActiveStatus(false, 76);
                                nextMode = 14;
                                if (Unit.scriptCount > 0) {
                                    short answer;
                                    // The same first answer as last time counts as a repeat. A
                                    // different speaker resets the count.
                                    if ((answer = Unit.scriptVars[0]) == Unit.lastAnswer) {
                                        Unit.answerRepeats++;
                                    } else {
                                        Unit.lastAnswer = answer;
                                        Unit.answerRepeats = 0;
                                    }
                                    Unit.findDialogue(World.dialogueNpc, World.dialogueTopic);
                                    if (Unit.lastTalkTarget != World.targetEntity) {
                                        Unit.answerRepeats = 0;
                                    }
                                    Unit.currentText = null;
                                    Unit.textOffset = 0;
                                    Unit.lastAnswer = answer;
                                    Unit.currentText = Unit.wrapText(GLoftMMN.getString(answer), 207);
                                    nextMode = 13;
                                }
                                break;
                            }
                            World.updateDialogue();
                            break;
                        case 13:
                            if (firePressed) {
                                nextMode = 14;
                                if (Unit.currentText != null) {
                                    // textOffset counts two per character, so 20 characters need
                                    // 40. The first fire reveals the whole text and the second
                                    // moves on.
                                    int fullLength = Unit.currentText.length() << 1;
                                    if (Unit.textOffset < fullLength) {
                                        Unit.textOffset = fullLength;
                                        nextMode = 13;
                                    }
                                }
                                if (nextMode == 14) {
                                    Unit.textOffset = 0;
                                    Unit.currentText = null;
                                }
                            }
                            break;
                        case 14:
                            {
                                Unit.markedUnit = null;
                                Unit target = units[World.targetEntity];
                                int dialogue = Unit.findDialogue(World.dialogueNpc, World.dialogueTopic);
                                World.applyEffects(hero, Unit.dialogueData, dialogue + 10, false, false);
                                relationshipChange = Unit.dialogueData[dialogue + 8];
                                target.changeStat(39, relationshipChange);
                                System.out.println(new StringBuffer().append("s_vibrateEnable=").append(vibration).toString());
                                if (relationshipChange != 0) {
                                    vibrate(1000);
                                }
                                menuIndex = (byte) (menuSize - 1);
                                Unit.textOffset = 0;
                                // A negative result in menu path (2,2) at relationshipLevel 2 or
                                // more, or in path (3,0), may set quest 13 to 1 while storyState[31]
                                // is 0.
                                if (relationshipChange < 0 && (history[0] == 2 && history[1] == 2 && relationshipLevel >= 2 || history[0] == 3 && history[1] == 0)) {
                                    int roll = GLoftMMN.randomInt(0, 100);
                                    int chance;
                                    // chance is stats[24] - 20, but at least 10. With stats[24] at
                                    // 45 it is 25, and the roll must not exceed 25.
                                    if ((chance = units[0].stats[24] - 20) < 10) {
                                        chance = 10;
                                    }
                                    if (World.storyState[31] == 0 && chance > 0 && roll <= chance) {
                                        Unit.setStoryState(13, 1);
                                    }
                                }
                                nextMode = 7;
                                break;
                            }
                        case 15:
                            {
                                Unit target = units[World.targetEntity];
                                Unit.lastTalkTarget = World.targetEntity;
                                playerActor.setAnim(0);
                                World.clearSelection();
                                Unit.markedUnit = null;
                                uiActors[18].anim = -1;
                                target.hidden = false;
                                // A menuLevel of 0 or less means the talk never went into menus,
                                // so the target is only reset.
                                if (menuLevel <= 0) {
                                    menuLevel = 0;
                                    nextMode = 0;
                                    fullRedraw = true;
                                    target.resetPose();
                                    break;
                                }
                                Unit.applyEffects(target);
                                menuLevel = 0;
                                // Exits are checked in order: phone, queued messages, pending
                                // event, then back to the menu.
                                if (phoneAfterTalk) {
                                    target.resetPose();
                                    state = 16;
                                    mode = 27;
                                    phoneAfterTalk = false;
                                    Unit.talkOver = false;
                                    break;
                                }
                                if (Unit.messageQueue.size() > 0) {
                                    nextMode = 17;
                                    break;
                                }
                                if (Unit.talkOver) {
                                    target.resetPose();
                                    nextMode = 0;
                                    fullRedraw = true;
                                    World.targetEntity = -1;
                                    Unit.talkOver = false;
                                    break;
                                }
                                World.openMenu(gfx, 4);
                                break;
                            }
                        case 17:
                            {
                                int size = Unit.messageQueue.size();
                                // During the first 4 frames a fire press is latched as subState
                                // 255 so it is not lost. Dismissal can only happen from frame 4
                                // on.
                                if (frameCounter < 4 && size > 0) {
                                    if (firePressed) {
                                        subState = 255;
                                    }
                                    break;
                                }
                                if (size > 0 && !firePressed && subState != 255) {
                                    break;
                                }
                                subState = 0;
                                Unit.textOffset = 0;
                                Unit.currentText = null;
                                if (size > 0) {
                                    // The head of the queue is removed only once it has been
                                    // dismissed.
                                    Unit.messageQueue.removeElementAt(0);
                                }
                                if (phoneAfterMessage) {
                                    phoneAfterMessage = false;
                                    state = 16;
                                    mode = 27;
                                    Unit.talkOver = true;
                                    nextMode = -1;
                                    frameCounter = 0;
                                    break;
                                }
                                if (introState == 1) {
                                    nextMode = 5;
                                    break;
                                }
                                nextMode = 0;
                                Unit.processMessages(gfx);
                                // processMessages may change nextMode. The scene is redrawn only
                                // when the mode stays 0.
                                if (nextMode == 0) {
                                    World.drawScene(gfx, false, true);
                                }
                                break;
                            }
                        case 22:
                            updateMenuInput(true);
                            if (nextMode >= 0) {
                                World.drawScene(gfx, false, true);
                            }
                            break;
                        case 32:
                            if (subState < 0) {
                                initMenu(5, 0, true);
                                if (subState == -2) {
                                    menuInfo[0] = menuInfo[1] - 1;
                                }
                                menuInfo[2] = 790;
                                menuInfo[3] = 791;
                                menuInfo[5] = 0;
                                menuEntries[0] = 400;
                                menuEntries[1] = 792;
                                menuEntries[2] = 889;
                                menuEntries[3] = 794;
                                menuEntries[4] = 795;
                                subState = 0;
                                World.drawScene(gfx, false, true);
                            }
                            updateMenuInput(false);
                            if (fullRedraw) {
                                subState = -2;
                                break;
                            }
                            if (firePressed) {
                                int choice;
                                // Choices: 0 opens the map (only while storyState[31] is 0), 1 saves
                                // through mode 35, 2 shows info screen 889, and 3 and 4 go through
                                // mode 74, with and without restart.
                                if ((choice = menuInfo[0]) == 2) {
                                    runOptionsScreen(889, 1);
                                    nextMode = 73;
                                    break;
                                }
                                if (choice == 1) {
                                    debugMode = true;
                                    nextMode = 35;
                                    break;
                                }
                                if (choice == 0) {
                                    if (World.storyState[31] == 0) {
                                        subState = -1;
                                        setState(15);
                                        break;
                                    }
                                    Unit.pushMessage(902);
                                    nextMode = 0;
                                    break;
                                }
                                if (choice == 3) {
                                    debugMode = false;
                                    restartRequested = true;
                                    nextMode = 74;
                                    break;
                                }
                                if (choice == 4) {
                                    debugMode = false;
                                    restartRequested = false;
                                    nextMode = 74;
                                    break;
                                }
                                fullRedraw = true;
                                World.forceRefresh = true;
                                mode = 0;
                                Unit.lastChanged = -1;
                                World.drawScene(gfx, true, true);
                            }
                            break;
                        case 35:
                            if (frameCounter == 0) {
                                Unit.showQuestion(GLoftMMN.getString(865), (byte) -56);
                            }
                            // Answer 0 returns to the game and answer 1 saves.
                            if (subState < 2) {
                                drawQuestion(gfx);
                                if (firePressed) {
                                    if (subState == 0) {
                                        subState = 0;
                                        nextMode = 0;
                                        fullRedraw = true;
                                    } else if (subState == 1) {
                                        subState = 2;
                                        frameCounter = 0;
                                    }
                                }
                            }
                            if (subState >= 2) {
                                // Frame 0 draws text 834 and frame 1 saves, so the text is on
                                // screen before the save runs.
                                if (frameCounter == 0) {
                                    gfx.setClip(0, 0, 240, 320);
                                    gfx.setColor(0);
                                    gfx.fillRect(0, 159, 240, SpriteSheet.textHeight + 5);
                                    font.drawString(gfx, GLoftMMN.getString(834), 120, 160, 17, 0);
                                    break;
                                }
                                if (frameCounter == 1) {
                                    saveGame(true, false, false);
                                    break;
                                }
                                nextMode = 0;
                                fullRedraw = true;
                            }
                            break;
                        case 67:
                            {
                                if (fullRedraw) {
                                    gfx.setColor(0);
                                    gfx.fillRect(0, 0, 240, 36);
                                }
                                if (World.bufferImage == null) {
                                    World.bufferImage = Image.createImage(World.bufferWidth, World.bufferHeight);
                                    World.bufferGraphics = World.bufferImage.getGraphics();
                                }
                                Graphics buffer = World.bufferGraphics;
                                // Drawing is shifted up 38 px so screen coordinates land in the
                                // buffer. Translation accumulates, so it must be undone once at
                                // the end of this case.
                                buffer.translate(0, -38);
                                Actor panel = uiActors[7];
                                boolean confirmed = firePressed || keys[14] < 0;
                                Actor marker = uiActors[17];
                                // subState: 0 on the first frame, -1 waiting for confirmation, 0
                                // to 5 choosing, -2 playing the marker animation before the start.
                                if (subState != -2) {
                                    if (frameCounter == 0) {
                                        buffer.setColor(0);
                                        buffer.fillRect(0, 0, 240, 320);
                                        World.drawScene(buffer, false, true);
                                        panel.setAnim(48);
                                        panel.x = 30720;
                                        panel.y = 40960;
                                        panel.draw(buffer);
                                        Unit.setMessage(GLoftMMN.getString(828), 2);
                                        Unit.noticeFlags &= ~0x100;
                                        subState = -1;
                                    } else if (subState == -1) {
                                        panel.setAnim(51);
                                        panel.draw(buffer);
                                        if (confirmed) {
                                            subState = 0;
                                            buffer.setColor(0);
                                            buffer.fillRect(0, 38, 240, 240);
                                            panel.setAnim(48);
                                            panel.draw(buffer);
                                        }
                                    } else {
                                        buffer.setColor(0);
                                        buffer.fillRect(0, 187, 240, 89);
                                        if (keys[1] < 0) {
                                            subState--;
                                        } else if (keys[2] < 0) {
                                            subState++;
                                        }
                                        // Wraps over the six options. The choice is stored in
                                        // storyState[29].
                                        if (subState < 0) {
                                            subState = 5;
                                        }
                                        subState %= 6;
                                        panel.setAnim(49);
                                        int[] markerPos = panel.getMarkerPos(1 + subState);
                                        buffer.setColor(16545380);
                                        buffer.fillRect(0, markerPos[1] + 6 - 3, 240, 9);
                                        for (int side = 0; side < 2; side++) {
                                            sprites[1].paintFrame(buffer, 92 + side, 0, side * 240, markerPos[1] - 1, 0, 0, 0);
                                        }
                                        panel.draw(buffer);
                                        if (confirmed) {
                                            GLoftMMN.playEffect(3);
                                            World.storyState[29] = (byte) subState;
                                            marker.setAnim(89);
                                            marker.x = 30720;
                                            // Computes (markerPos[1] + 6) << 8, because addition binds
                                            // tighter than shift.
                                            marker.y = markerPos[1] + 6 << 8;
                                            subState = -2;
                                        }
                                    }
                                }
                                if (subState != -2 && mode == 67) {
                                    panel.setAnim(50);
                                    panel.draw(buffer);
                                }
                                gfx.drawImage(World.bufferImage, 0, 38, 20);
                                if (subState == -2) {
                                    marker.draw(gfx);
                                    if (marker.isFinished()) {
                                        gfx.setColor(0);
                                        gfx.fillRect(0, 0, 240, 320);
                                        // The sequence starts at location 36 through mode 20.
                                        introState = 1;
                                        units[0].stats[22] = 41;
                                        World.storyState[30] = 1;
                                        location = 36;
                                        Unit.setMessage(GLoftMMN.getString(753), 2);
                                        Unit.noticeFlags &= ~0x100;
                                        timer = 0;
                                        mode = 20;
                                        nextMode = -1;
                                        World.needsFullRedraw = true;
                                    } else {
                                        marker.update();
                                    }
                                }
                                buffer.translate(0, 38);
                                break;
                            }
                        default:
                            break;
                    }
                    // A mode may have changed state this frame. Everything below applies only to
                    // state 8.
                    if (state != 8) {
                        break;
                    }
                    if (mode != 20 && (mode < 11 || mode > 16) && mode != 7) {
                        updateCamera(hero);
                    }
                    boolean firstFrame = frameCounter == 0;
                    boolean redrawWorld = false;
                    // Full-screen modes never redraw the world under them.
                    boolean fullScreenMode = mode == 35 && !fullRedraw || mode == 20 || mode == 8 || mode == 75 || mode == 67 || mode == 68;
                    // Menus and dialogue overlays redraw the world only on their first frame.
                    if (!fullScreenMode
                            && mode != 15 && mode != 33 && mode != 3 && mode != 4 && mode != 16 && (firstFrame
                            || mode != 7 && mode != 13 && mode != 17 && mode != 34 && mode != 32 && mode != 73 && mode != 74 && mode != 81)) {
                        redrawWorld = true;
                    }
                    if (mode == 17 && nextMode == 17) {
                        redrawWorld = true;
                    }
                    if (redrawWorld || fullRedraw && !fullScreenMode) {
                        if (fullRedraw) {
                            gfx.setColor(0);
                            gfx.fillRect(0, 0, 240, 320);
                        }
                        World.beginDraw();
                        World.draw(gfx);
                        World.endDraw();
                    }
                    switch (mode) {
                        case 0:
                            if (World.doorIndex >= 0) {
                                World.drawDoorDestination(gfx, null, false, true, false, null);
                            }
                            break;
                        case 3:
                        case 4:
                            if (nextMode < 0) {
                                World.drawMenu(gfx, mode);
                            }
                            break;
                        case 6:
                            if (frameCounter > 10) {
                                Unit.lastChanged = -1;
                                nextMode = 7;
                            }
                            break;
                        case 7:
                            World.drawActionMenu(gfx);
                            break;
                        case 8:
                            {
                                Actor playerIcon = actors[0];
                                byte item = hero.memory[17];
                                int frameColor = 16751593;
                                if (units[0].stats[0] == 0) {
                                    frameColor = 706047;
                                }
                                if (frameCounter != 0 && !fullRedraw) {
                                    gfx.setColor(4472414);
                                    gfx.fillRect(4, 58, 226, 99);
                                    // 29952 and 36608 are 117 and 143 in 8.8 fixed point. The
                                    // attachment sits 63 px above the icon.
                                    playerIcon.x = 29952;
                                    playerIcon.y = 36608;
                                    gfx.setColor(6117777);
                                    gfx.fillRect(72, 59, 93, 83);
                                    uiActors[17].sprite.paintFrame(gfx, 86, 0, playerIcon.x >> 8, playerIcon.y >> 8, 0, 0, 0);
                                    gfx.setColor(frameColor);
                                    gfx.fillRect(5, 43, 41, 14);
                                    gfx.fillRect(188, 43, 39, 14);
                                    gfx.fillRect(5, 251, 226, 15);
                                    playerIcon.draw(gfx);
                                    playerIcon.update();
                                    Actor attachment = uiActors[19];
                                    attachment.parent = playerIcon;
                                    attachment.x = 0;
                                    attachment.y = -16128;
                                    attachment.draw(gfx);
                                    attachment.update();
                                    Actor sparkle = uiActors[17];
                                    sparkle.setAnim(69);
                                    // Sparkles are drawn at (3, 40), at (188, 40) after adding
                                    // 185, and at (98, 249).
                                    sparkle.x = 768;
                                    sparkle.y = 10240;
                                    sparkle.draw(gfx);
                                    sparkle.x += 47360;
                                    sparkle.draw(gfx);
                                    sparkle.x = 25088;
                                    sparkle.y = 63744;
                                    sparkle.draw(gfx);
                                    sparkle.update();
                                    if (sparkle.isFinished()) {
                                        sparkle.anim = -1;
                                    }
                                    if (item > 0) {
                                        font.drawString(gfx, GLoftMMN.getString(Unit.readStat(item, 0)), 120, 157, 17, 0);
                                        World.drawItem(gfx, item, 79, 171, 5);
                                    }
                                    boolean anyKey = false;
                                    for (int key = 0; key < keys.length; key++) {
                                        if (keys[key] < 0) {
                                            anyKey = true;
                                            break;
                                        }
                                    }
                                    // Any key closes the screen, but only from frame 5 on.
                                    if (anyKey && frameCounter >= 5) {
                                        if (Unit.replacedStyle != 0) {
                                            // The sign of replacedStyle picks the stat pair.
                                            // Negative sets stats 6/7 with -p - 1 and positive
                                            // sets stats 8/9 with p - 1, so -3 and 3 both give 2.
                                            if (Unit.replacedStyle < 0) {
                                                units[0].stats[6] = -Unit.replacedStyle - 1;
                                                units[0].stats[7] = Unit.replacedColor & 0xff;
                                            } else {
                                                units[0].stats[8] = Unit.replacedStyle - 1;
                                                units[0].stats[9] = Unit.replacedColor & 0xff;
                                            }
                                            Unit.replacedStyle = 0;
                                            nextMode = 68;
                                            subState = 0;
                                            break;
                                        }
                                        nextMode = 75;
                                    }
                                    break;
                                }
                                // First frame of mode 8: draw the whole card once.
                                nextMode = -1;
                                hero.memory[16] = (byte) playerIcon.anim;
                                playerIcon.setAnim(43);
                                playerIcon.sprite.currentPalette = hero.memory[15];
                                uiActors[19].anim = -1;
                                uiActors[19].setAnim(75);
                                gfx.setColor(0);
                                gfx.fillRect(0, 0, 240, 320);
                                gfx.setClip(0, 38, 240, 240);
                                gfx.setColor(4472414);
                                gfx.fillRect(0, 38, 240, 240);
                                Unit.drawFrame(gfx, 3, 41, 229, 227, frameColor, 16777099, 16777099);
                                font.drawString(gfx, GLoftMMN.getString(657), 117, 43, 17, 0);
                                gfx.setColor(4472414);
                                gfx.fillRect(4, 58, 226, 127);
                                // The first character of a queued message is not displayed.
                                String message = (String) Unit.messageQueue.elementAt(0);
                                String body = message.substring(1, message.length());
                                String wrapped = Unit.wrapText(body, 196);
                                font.drawString(gfx, wrapped, 120, 189, 17, 0);
                                gfx.setColor(16777099);
                                gfx.fillRect(4, 57, 226, 1);
                                if (!fullRedraw) {
                                    GLoftMMN.playEffect(1);
                                }
                                vibrate(1000);
                                break;
                            }
                        case 16:
                            if (nextMode < 0) {
                                World.drawSubmenu(gfx, false);
                            }
                            break;
                        case 21:
                            {
                                int choice = menuInfo[0];
                                // Menu entries are 141 plus a location. The last entry goes back
                                // and the second to last opens the map.
                                int destination = menuEntries[choice] - 141;
                                if (choice == menuInfo[1] - 1) {
                                    nextMode = 0;
                                    break;
                                }
                                if (choice == menuInfo[1] - 2) {
                                    subState = -1;
                                    setState(15);
                                    break;
                                }
                                if (Unit.achieved[destination] == 0) {
                                    String closedText;
                                    // String 435 + destination, when present, explains why the
                                    // place is closed; otherwise notice 866 is shown.
                                    if ((closedText = GLoftMMN.getString(435 + destination)) != null) {
                                        Unit.addMessage(closedText);
                                    } else {
                                        Unit.pushMessage(866);
                                    }
                                    nextMode = 0;
                                    break;
                                }
                                location = destination;
                                nextMode = 18;
                                timer = 0;
                                break;
                            }
                        case 22:
                        case 32:
                            if (subState >= 0) {
                                if (frameCounter == 0) {
                                    World.drawScene(gfx, false, true);
                                }
                                drawMenu(gfx, false, false);
                            }
                            break;
                        case 23:
                            if (menuInfo[0] == 0) {
                                location = menuEntries[2];
                                nextMode = 18;
                                timer = 0;
                                break;
                            }
                            nextMode = 0;
                            break;
                        case 33:
                            if (frameCounter == 0) {
                                World.drawScene(gfx, false, true);
                            }
                            drawQuestion(gfx);
                            if (firePressed) {
                                if (World.targetEntity != -1) {
                                    units[World.targetEntity].hidden = false;
                                }
                                nextMode = 0;
                                World.drawScene(gfx, false, true);
                            }
                            break;
                        case 34:
                            gfx.setClip(0, 38, 240, 240);
                            World.drawMenu(gfx, subState);
                            if (uiActors[4].isFinished()) {
                                if (subState == 3) {
                                    World.updateMenu(true, false);
                                    break;
                                }
                                if (menuLevel < 3) {
                                    // history holds at most three levels.
                                    history[menuLevel++] = menuIndex;
                                    World.openMenu(gfx, 4);
                                }
                            }
                            break;
                        case 68:
                            // Rebuilds the player graphics, one step per frame.
                            if (subState == 0) {
                                gfx.setColor(0);
                                gfx.fillRect(0, 0, 240, 320);
                                font.drawString(gfx, GLoftMMN.getString(829), 120, 160, 3, 0);
                            } else if (subState == 1) {
                                World.bufferImage = null;
                                World.bufferGraphics = null;
                                GLoftMMN.bufferImage = null;
                                GLoftMMN.bufferGraphics = null;
                                World.loadHud(false);
                            } else if (subState == 2) {
                                Unit.loadPlayerSprites(false);
                            } else if (subState == 3) {
                                int gender = units[0].stats[0];
                                Unit.nextImageSet[gender] = 0;
                                units[0].loadSpriteSet(7 + gender * 2, 0, true);
                            } else if (subState == 4) {
                                Unit.loadPlayerSprites(true);
                            } else {
                                lookChanged = true;
                                World.bufferImage = Image.createImage(World.bufferWidth, World.bufferHeight);
                                World.bufferGraphics = World.bufferImage.getGraphics();
                                GLoftMMN.loadTextPack("/3", 0);
                                World.loadHud(true);
                                if (Unit.replacedStyle == 0) {
                                    nextMode = 75;
                                } else {
                                    // A remaining replacedStyle is shown again through mode 8.
                                    nextMode = 8;
                                }
                            }
                            subState++;
                            break;
                        case 73:
                            if (firePressed) {
                                World.draw(gfx);
                            }
                            if (runOptionsScreen(889, 2)) {
                                nextMode = 32;
                                subState = -1;
                            }
                            break;
                        case 74:
                            if (Unit.questionText == null) {
                                Unit.showQuestion(GLoftMMN.getString(865), (byte) -56);
                                subState = 0;
                            }
                            drawQuestion(gfx);
                            if (firePressed) {
                                Unit.questionText = null;
                                if (subState == 0) {
                                    nextMode = 32;
                                    restartRequested = false;
                                    break;
                                }
                                if (subState == 1) {
                                    nextMode = 81;
                                }
                            }
                            break;
                        case 75:
                            {
                                actors[0].setAnim(hero.memory[16]);
                                if (Unit.messageQueue.size() > 0) {
                                    Unit.messageQueue.removeElementAt(0);
                                }
                                hero.memory[17] = 0;
                                nextMode = 0;
                                Unit.processMessages(gfx);
                                // Only 4 and 18 survive. Every other result becomes 0, and 18 goes
                                // straight to loading.
                                if (nextMode != 4) {
                                    if (nextMode == 17) {
                                        nextMode = 0;
                                    } else if (nextMode != 18) {
                                        nextMode = 0;
                                    }
                                }
                                if (nextMode == 18) {
                                    timer = 0;
                                    mode = 20;
                                    nextMode = -1;
                                } else {
                                    World.needsFullRedraw = true;
                                    // Camera values of -10000 force a full redraw on the next
                                    // frame.
                                    World.lastCameraX = -10000;
                                    World.lastCameraY = -10000;
                                    Unit.lastChanged = -1;
                                }
                                Unit.idleTime = 0L;
                                break;
                            }
                        case 76:
                            if (frameCounter == 0) {
                                debugMode = true;
                                System.out.println("IAM IN AUTO SAVE");
                                // String 905 + autoSaveMode - 1, so autoSaveMode 2 uses 906.
                                Unit.showQuestion(GLoftMMN.getString(905 + autoSaveMode - 1), (byte) -56);
                                subState = 0;
                                break;
                            }
                            if (frameCounter > 3) {
                                System.out.println("IAM");
                                drawQuestion(gfx);
                                if (firePressed) {
                                    if (subState == 0) {
                                        System.out.println("IAM IN AAVE");
                                        nextMode = 0;
                                        break;
                                    }
                                    if (subState == 1) {
                                        System.out.println("IAM IN AUTO SffffAVE");
                                        nextMode = 35;
                                    }
                                }
                            }
                            break;
                        case 81:
                            if (Unit.questionText == null) {
                                Unit.showQuestion(GLoftMMN.getString(920), (byte) -56);
                                subState = 0;
                            }
                            drawQuestion(gfx);
                            if (firePressed) {
                                Unit.questionText = null;
                                if (subState == 1) {
                                    nextMode = 83;
                                    break;
                                }
                                nextMode = 82;
                            }
                            break;
                        case 82:
                            {
                                // Without restartRequested the application exits. Otherwise it
                                // goes back to the title through state 4 with returnToMenu set.
                                if (!restartRequested) {
                                    GLoftMMN.instance.destroyApp(true);
                                    break;
                                }
                                returnToMenu = true;
                                setState(4);
                                reloadTitle = true;
                                World.loadStep = 0;
                                World.loadLocation(gfx, location);
                                World.unloadObjects();
                                World.unloadMap();
                                subState = 0;
                                mode = -1;
                                break;
                            }
                        case 83:
                            gfx.setClip(0, 0, 240, 320);
                            gfx.setColor(0);
                            gfx.fillRect(0, 159, 240, SpriteSheet.textHeight + 5);
                            font.drawString(gfx, GLoftMMN.getString(834), 120, 160, 17, 0);
                            // Frame 1 saves, after frame 0 has already shown the text.
                            if (frameCounter == 1) {
                                saveGame(true, false, false);
                            }
                            if (frameCounter > 1) {
                                nextMode = 82;
                            }
                            break;
                        default:
                            break;
                    }
                    if (mode == -1) {
                        break;
                    }
                    // While needsFullRedraw is set, the play area is cleared every frame. The flag
                    // is cleared only when no mode change is pending.
                    if (World.needsFullRedraw && mode != 20) {
                        gfx.setClip(0, 38, 240, 240);
                        gfx.setColor(0);
                        gfx.fillRect(0, 38, 240, 240);
                        if (nextMode == -1) {
                            World.needsFullRedraw = false;
                        }
                    } else if (mode == 18) {
                        if (frameCounter == 0) {
                            gfx.setClip(0, 0, 240, 320);
                            uiActors[5].sprite.paintFrame(gfx, 3, 0, uiActors[5].x >> 8, uiActors[5].y >> 8, 0, 0, 0);
                        }
                        // The transition advances by deltaTime. It ends when updateTransition
                        // returns true or on a full redraw.
                        if (!updateTransition(timer, 0) && !fullRedraw) {
                            timer += (int) deltaTime;
                        } else {
                            timer = 0;
                            nextMode = 20;
                        }
                    } else if (mode == 20) {
                        // Timer 0 resets loadStep; every later frame calls loadLocation again.
                        if (timer == 0) {
                            World.loadStep = 0;
                            timer = 1;
                        } else if (timer == 1) {
                            World.loadLocation(gfx, location);
                        }
                    } else if (mode == 19) {
                        if (nextMode == -1) {
                            if (eventParams[0] >= 0) {
                                gfx.setClip(0, 0, 240, 320);
                                gfx.setColor(0);
                                gfx.fillRect(0, 0, 240, 320);
                            } else if (!updateTransition(timer, 1) && !fullRedraw) {
                                timer += (int) deltaTime;
                            } else {
                                nextMode = 0;
                                World.drawScene(gfx, true, true);
                                uiActors[6].draw(gfx);
                            }
                        }
                    } else if (mode != 67) {
                        if (mode == 17) {
                            if (frameCounter == 0) {
                                World.drawScene(gfx, false, true);
                            }
                            Unit.drawMessage(gfx);
                        }
                        boolean messageMode = mode == 8 || mode == 68;
                        if (introState != 1 && !messageMode) {
                            // The clock is redrawn on even phases. The HUD gets a partial redraw
                            // except at phase 0.
                            int phase = frameCounter % 10;
                            if (fullRedraw) {
                                World.drawScene(gfx, true, true);
                            }
                            boolean alert = (Unit.noticeFlags & 0x100) == 256;
                            gfx.setClip(0, 0, 240, 320);
                            Actor phone = uiActors[5];
                            Actor phoneIcon = uiActors[6];
                            if (alert && mode == 0 && frameCounter != 0 && !fullRedraw && nextMode <= 0) {
                                phone.sprite.paintFrame(gfx, 3, 0, uiActors[5].x >> 8, uiActors[5].y >> 8, 0, 0, 0);
                                phone.setAnim(1);
                                phone.draw(gfx);
                                phoneIcon.setAnim(5);
                                phoneIcon.frameTime = phone.frameTime;
                                phoneIcon.frame = phone.frame;
                                phoneIcon.draw(gfx);
                                phone.update();
                            } else {
                                phoneIcon.setAnim(4);
                                if (mode != 3 && mode != 4 && mode != 16 && mode != 34 && mode != 75) {
                                    if (phone.anim == 1 || frameCounter == 0) {
                                        phone.sprite.paintFrame(gfx, 3, 0, uiActors[5].x >> 8, uiActors[5].y >> 8, 0, 0, 0);
                                        phone.setAnim(0);
                                        phone.draw(gfx);
                                    }
                                    gfx.setClip(0, 0, 240, 320);
                                    phoneIcon.draw(gfx);
                                }
                            }
                            if ((phase & 1) == 0 || fullRedraw) {
                                World.drawClock(gfx);
                            }
                            World.clearSelection();
                            if (mode != 1 || eventParams[0] < 0) {
                                if (phase != 0 && mode != 5 && !fullRedraw) {
                                    World.drawHud(gfx, true);
                                } else if (nextMode < 0) {
                                    if (mode != 5 && !fullRedraw) {
                                        // A full HUD redraw happens every 40 frames.
                                        World.drawHud(gfx, frameCounter % 40 != 0);
                                    } else {
                                        World.drawHud(gfx, false);
                                    }
                                }
                                if (nextMode < 0) {
                                    World.drawStatus(gfx, mode == 6);
                                }
                                if (mode == 0) {
                                    Unit.drawNoteBubble(gfx);
                                }
                            }
                            if (mode == 13) {
                                if (Unit.scriptCount > 0) {
                                    Unit.drawDialogue(gfx, false, 103, false);
                                    Unit.drawDialogue(gfx, true, 103, false);
                                } else {
                                    Unit.drawDialogue(gfx, false, 195, false);
                                }
                                Unit.messageTime = 0L;
                            } else if (mode == 11 || mode == 12 || mode == 14 || mode == 7 && World.targetEntity != -1
                                    || Unit.idleTime != 0L && World.targetEntity != -1 && mode != 16 && mode != 17) {
                                if (mode == 0 && uiActors[2].anim != 3) {
                                    Unit.messageTime = 0L;
                                } else {
                                    Unit.drawDialogue(gfx, false, 195, mode == 0);
                                }
                            }
                            if (World.selectedObject != -1 && mode == 3) {
                                gfx.setClip(0, 38, 240, 240);
                                int action = World.menuItems[menuIndex];
                                int actionParam = World.getActionParam(action, 5);
                                int minutes;
                                if ((minutes = World.getActionValue(World.getActionParam(action, 5), 2)) > 0) {
                                    Unit.drawFrame(gfx, 0, 41, 120, 21, 13092848, 16777215, 0);
                                    font.drawString(gfx, World.formatTime(minutes * 60L, false), 3, 43, 20, 1);
                                }
                                int costIndex = World.actionCosts[World.getActionValue(actionParam, -1)];
                                int cost;
                                if ((cost = World.applyEffects(units[0], World.costTable, costIndex + 6, false, true)) > 0) {
                                    Unit.drawFrame(gfx, 120, 41, 120, 21, 16768667, 16777215, 0);
                                    font.drawString(gfx, new StringBuffer().append("-").append(World.formatMoney(cost)).append("$").toString(), 237,
                                            43, 24, 1);
                                }
                            }
                        }
                    }
                    // End of the frame: a pending nextMode takes effect here and frameCounter
                    // restarts at 0. This is why frameCounter == 0 means "first frame in this
                    // mode" throughout state 8, and why a mode that writes mode directly keeps the
                    // old frame count.
                    if (state == 8) {
                        frameCounter++;
                        if (nextMode >= 0) {
                            mode = nextMode;
                            nextMode = -1;
                            frameCounter = 0;
                        }
                    }
                    break;
                }
            case 15:
                {
                    Actor panel = uiActors[7];
                    Actor cursor = uiActors[2];
                    if (fullRedraw) {
                        World.drawScene(gfx, true, true);
                        int savedAnim = panel.anim;
                        World.drawHud(gfx, false);
                        panel.setAnim(savedAnim);
                        panel.draw(gfx);
                    }
                    if (subState == -1) {
                        gfx.setClip(0, 0, 240, 320);
                        gfx.setColor(0);
                        gfx.fillRect(0, 0, 240, 320);
                        subState = -2;
                        World.drawScene(gfx, false, true);
                    }
                    // Loads the map sprite with a palette for the time of day: night 0, dusk 3,
                    // dawn 2, otherwise 1.
                    if (subState == -2) {
                        World.unloadMap();
                        World.bufferImage = null;
                        World.bufferGraphics = null;
                        // map palette by time of day
                        int palette = 1;
                        if (World.isNight()) {
                            palette = 0;
                        } else if (World.isDusk()) {
                            palette = 3;
                        } else if (World.isDawn()) {
                            palette = 2;
                        }
                        GLoftMMN.openPack("/1");
                        // A 16384-int pixel buffer exists only while the sprite images are built.
                        SpriteSheet.scratchBuffer = new int[16384];
                        loadSprite(0, sprites, 5, false, true, 4, true);
                        sprites[5].buildImages(palette, 0, -1, -1, 0);
                        SpriteSheet.scratchBuffer = null;
                        GLoftMMN.closePack();
                        // From here on, subState holds the selected district, starting at the
                        // district of the current location.
                        subState = Unit.locationDistrict[location];
                        mode = 30;
                        World.drawScene(gfx, true, true);
                        World.drawHud(gfx, false);
                        panel.setAnim(32);
                        panel.x = 30720;
                        panel.y = 40960;
                        cursor.anim = -1;
                    } else if (subState <= -3) {
                        Unit.drawMessage(gfx);
                        if (firePressed) {
                            GLoftMMN.playEffect(3);
                            mode = 30;
                            subState = -subState - 3;
                        }
                    } else {
                        // The title string for each district is 783 + district.
                        menuInfo[2] = 783 + subState;
                        // keys[13] leaves the map and reloads the current location.
                        if (keys[13] < 0) {
                            GLoftMMN.playEffect(3);
                            setState(8);
                            mode = 20;
                            restartRequested = true;
                            timer = 0;
                        }
                        if (mode == 31) {
                            updateMenuInput(false);
                            drawMenu(gfx, false, true);
                            if (firePressed || keys[14] < 0) {
                                if (menuInfo[0] == menuInfo[1] - 1) {
                                    mode = 30;
                                } else {
                                    int destination = menuEntries[menuInfo[0]] - 141;
                                    if (Unit.achieved[destination] == 0) {
                                        Unit.pushMessage(866);
                                        subState *= -1;
                                        subState -= 3;
                                    } else {
                                        // travelTimes has 7 entries per row: [from * 7 + to]
                                        // minutes. Each minute adds 1000 ms, so 15 adds 15000.
                                        int travelMinutes = Unit.cost[Unit.locationDistrict[location] * 7 + subState] & 0xff;
                                        World.gameTime += travelMinutes * 60L * 1000L / 60L;
                                        World.drawHud(null, true);
                                        location = destination;
                                        setState(8);
                                        mode = 20;
                                        timer = 0;
                                    }
                                }
                            }
                        } else if (mode == 30) {
                            panel.draw(gfx);
                            boolean left = keys[3] < 0;
                            boolean right = keys[4] < 0;
                            boolean up = keys[1] < 0;
                            boolean down = keys[2] < 0;
                            // per district: neighbour to the left, right, up, down
                            byte[] neighbours = {6, 1, 3, 3, 0, 2, 0, 4, 1, 5, 1, 5, 0, 4, 0, 0, 3, 5, 1, 0, 4, 6, 2, 0, 5, 0,
                                    2, 0};
                            // Seven districts with four neighbours each, read at subState * 4 +
                            // direction.
                            int previousDistrict = subState;
                            int district = previousDistrict;
                            if (left) {
                                district = neighbours[subState * 4 + 0];
                            } else if (right) {
                                district = neighbours[subState * 4 + 1];
                            } else if (up) {
                                district = neighbours[subState * 4 + 2];
                            } else if (down) {
                                district = neighbours[subState * 4 + 3];
                            }
                            if (district != previousDistrict) {
                                cursor.anim = -1;
                                subState = district;
                            }
                            int count = 0;
                            // Pass 0 counts the open, available locations in the district to size
                            // the menu. Pass 1 fills them in locationOrder order, colouring the
                            // meeting place (storyState[24]) 7 and closed places 25.
                            for (int pass = 0; pass < 2; pass++) {
                                for (int index = 0; index < Unit.locationDistrict.length; index++) {
                                    byte place = Unit.displayOrder[index];
                                    if (Unit.locationDistrict[place] == subState && Unit.unlocked[place] == 1) {
                                        if (pass == 1) {
                                            menuEntries[count] = 141 + place;
                                            if (World.storyState[25] != -1 && place == World.storyState[24]) {
                                                menuColors[count] = 7;
                                            }
                                            if (Unit.achieved[place] == 0) {
                                                menuColors[count] = 25;
                                            }
                                        }
                                        count++;
                                    }
                                }
                                if (pass == 0) {
                                    initMenu(count, 0, true);
                                    menuEntries[count] = 400;
                                    count = 0;
                                }
                            }
                            menuInfo[3] = 401;
                            menuInfo[5] = -1;
                            // Fire only enters the list when no direction was pressed in the same
                            // frame.
                            if ((firePressed || keys[14] < 0) && !left && !up && !right && !down) {
                                mode = 31;
                            }
                            drawMenu(gfx, true, true);
                            byte currentDistrict = Unit.locationDistrict[location];
                            int selectedDistrict = subState;
                            int minutes;
                            // The travel time box is shown only when the time is not zero.
                            if ((minutes = Unit.cost[currentDistrict * 7 + selectedDistrict] & 0xff) > 0) {
                                Unit.drawFrame(gfx, 120, 251, 120, 21, 13092848, 16777215, 0);
                                font.drawString(gfx, World.formatTime(minutes * 60L, false), 123, 253, 20, 1);
                            }
                        }
                    }
                    gfx.setClip(0, 0, 240, 320);
                    if (cursor.anim == -1) {
                        cursor.setAnim(2);
                    }
                    // Leaving the map frees the map sprite and the background.
                    if (state != 15) {
                        sprites[5] = null;
                        backgroundImage = null;
                        System.gc();
                    }
                    frameCounter++;
                    break;
                }
            case 16:
                {
                    Actor panel = uiActors[7];
                    switch (mode) {
                        case -1:
                            GLoftMMN.playEffect(3);
                            setState(8);
                            mode = 0;
                            World.drawScene(gfx, true, true);
                            Unit.idleTime = 1000L;
                            World.pendingEvent = -1;
                            frameCounter = 0;
                            break;
                        case 24:
                            if (frameCounter == 0 || fullRedraw) {
                                panel.x = 30720;
                                panel.y = 40960;
                                panel.setAnim(13);
                                panel.draw(gfx);
                            }
                            // Waits for keys[13] or fire.
                            if (keys[13] >= 0 && !firePressed) {
                                break;
                            }
                            mode = -1;
                            // Flag 0x200 diverts once to mode 25: work[0] is the page, work[1] the
                            // menu flag and work[2..4] mark pages seen.
                            if ((Unit.noticeFlags & 0x200) != 0) {
                                work[2] = 0;
                                work[3] = 0;
                                work[4] = 0;
                                work[0] = 0;
                                work[1] = 0;
                                mode = 25;
                                frameCounter = -1;
                                Unit.noticeFlags &= ~0x200;
                            }
                            break;
                        case 25:
                            {
                                if (frameCounter == 0 || fullRedraw) {
                                    panel.x = 30720;
                                    panel.y = 40960;
                                    panel.setAnim(15);
                                    panel.draw(gfx);
                                }
                                if (work[1] == 1) {
                                    updateMenuInput(false);
                                    drawMenu(gfx, false, false);
                                    if (firePressed) {
                                        // The choice is stored as quest 11 = 1 + index.
                                        Unit.setStoryState(11, 1 + menuInfo[0]);
                                        mode = -1;
                                    }
                                    break;
                                }
                                Actor page = uiActors[9];
                                page.setAnim(17);
                                page.x = 30720;
                                page.y = 40960;
                                page.draw(gfx);
                                page.update();
                                // Marks the current page as seen.
                                work[2 + work[0]] = 1;
                                if (firePressed) {
                                    // With all three pages seen, fire offers the names of entities
                                    // 1 to 3. Otherwise fire acts as a right press.
                                    if (work[2] + work[3] + work[4] == 3) {
                                        initMenu(3, 0, false);
                                        menuEntries[0] = units[1].stats[1];
                                        menuEntries[1] = units[2].stats[1];
                                        menuEntries[2] = units[3].stats[1];
                                        menuInfo[2] = 812;
                                        menuInfo[3] = 813;
                                        menuInfo[5] = 25;
                                        work[1] = 1;
                                    } else {
                                        keys[4] = -1;
                                    }
                                }
                                if (keys[3] < 0) {
                                    frameCounter = -1;
                                    work[0]--;
                                    if (work[0] < 0) {
                                        work[0] = 2;
                                    }
                                }
                                if (keys[4] < 0) {
                                    frameCounter = -1;
                                    work[0]++;
                                    work[0] %= 3;
                                }
                                break;
                            }
                        case 26:
                            {
                                gfx.setClip(0, 0, 240, 320);
                                boolean redraw = fullRedraw;
                                if (frameCounter == 0) {
                                    redraw = true;
                                    work[0] = 0;
                                }
                                // Built once: the stats whose item info has bit 0 clear.
                                if (statList == null) {
                                    int count = 0;
                                    for (int pass = 0; pass < 2; pass++) {
                                        for (int stat = 0; stat < units[0].stats.length; stat++) {
                                            if ((Unit.readStat(stat, 1) & 1) != 1) {
                                                if (pass == 1) {
                                                    statList[count] = stat;
                                                }
                                                count++;
                                            }
                                        }
                                        if (pass == 0) {
                                            statList = new int[count];
                                            count = 0;
                                        }
                                    }
                                }
                                // Scrolls two at a time. The top is clamped to length - 4.
                                if (keys[1] < 0) {
                                    redraw = true;
                                    work[0] -= 2;
                                    if (work[0] < 0) {
                                        work[0] = 0;
                                    }
                                }
                                if (keys[2] < 0) {
                                    redraw = true;
                                    work[0] += 2;
                                    if (work[0] >= statList.length - 1 - 3) {
                                        work[0] = statList.length - 1 - 3;
                                    }
                                }
                                if (redraw) {
                                    panel.x = 30720;
                                    panel.y = 40960;
                                    panel.setAnim(18);
                                    panel.draw(gfx);
                                }
                                Actor page = uiActors[9];
                                page.setAnim(19);
                                page.x = 30720;
                                page.y = 40960;
                                page.draw(gfx);
                                page.update();
                                if (keys[13] >= 0 && keys[6] >= 0) {
                                    break;
                                }
                                mode = -1;
                                break;
                            }
                        case 27:
                            {
                                Unit contact = null;
                                int selected = work[1];
                                int contactIndex = -1;
                                // work[1] is the highlighted contact row, and contacts[work[1]] is
                                // its entity index.
                                if (selected >= 0) {
                                    contactIndex = Unit.contacts[selected];
                                }
                                if (contactIndex >= 0) {
                                    contact = units[contactIndex];
                                }
                                // The first frame, or a full redraw, only draws the panel and
                                // counts contacts. The list appears on the next frame.
                                if (frameCounter != 0 && !fullRedraw) {
                                    if (menuInfo[1] > 0) {
                                        drawMenu(gfx, false, false);
                                        updateMenuInput(false);
                                        if (keys[14] >= 0 && !firePressed) {
                                            break;
                                        }
                                        if (menuInfo[0] == menuInfo[1] - 1) {
                                            frameCounter = -1;
                                            break;
                                        }
                                        // Destination chosen. Question 881 is shown instead when
                                        // storyState[25] is already set.
                                        work[3] = menuEntries[menuInfo[0]] - 141;
                                        menuInfo[1] = -1;
                                        if (World.storyState[25] > 0) {
                                            Unit.showQuestion(GLoftMMN.getString(881), (byte) 40);
                                        } else {
                                            Unit.showQuestion(new StringBuffer().append(GLoftMMN.getString(877)).append(GLoftMMN.getString(contact.stats[1]))
                                                    .append(GLoftMMN.getString(876)).append(GLoftMMN.getString(141 + work[3]))
                                                    .append(GLoftMMN.getString(878)).toString(), (byte) 40);
                                        }
                                        subState = 0;
                                        break;
                                    }
                                    if (menuInfo[1] < 0) {
                                        drawQuestion(gfx);
                                        if (firePressed) {
                                            if (subState == 0) {
                                                frameCounter = -1;
                                                break;
                                            }
                                            if (subState == 1) {
                                                // Accepting stores the contact and the location in
                                                // storyState[25] and [24].
                                                World.storyState[25] = (byte) contactIndex;
                                                World.storyState[24] = (byte) work[3];
                                                Unit.addMessage(new StringBuffer().append(GLoftMMN.getString(contact.stats[1]))
                                                        .append(GLoftMMN.getString(875)).append(GLoftMMN.getString(141 + work[3]))
                                                        .toString());
                                                Unit.talkOver = true;
                                                mode = -1;
                                            }
                                        }
                                        break;
                                    }
                                    panel.x = 30720;
                                    panel.y = 40960;
                                    panel.setAnim(20);
                                    int[] listPos = panel.getMarkerPos(11);
                                    panel.x = listPos[0] << 8;
                                    int shown = 0;
                                    int index;
                                    // The contact list ends at the first entry below 1. Only
                                    // contacts whose schedule slot is -1 are listed.
                                    for (index = 0; index < Unit.contacts.length && Unit.contacts[index] >= 1; index++) {
                                        gfx.setClip(0, 0, 240, 320);
                                        Unit listed = units[Unit.contacts[index]];
                                        if (World.npcRole(listed.memory[13]) == -1) {
                                            if (work[2] == shown) {
                                                panel.setAnim(21);
                                                work[1] = index;
                                            } else {
                                                panel.setAnim(22 + shown % 2);
                                            }
                                            int[] rowRect = panel.getBounds();
                                            GLoftMMN.getString(listed.stats[1]);
                                            work[0] = index;
                                            // Row y is the list top plus shown times the row
                                            // height, in 8.8.
                                            panel.y = (listPos[1] << 8) + shown * (rowRect[3] - rowRect[1]);
                                            // After frame 3, only the highlighted row and the
                                            // previous one are redrawn. work[4] at -1 forces every
                                            // row.
                                            if (work[0] == work[1] || work[0] == work[4] || frameCounter <= 3 || work[4] == -1) {
                                                panel.draw(gfx);
                                            }
                                            shown++;
                                        }
                                    }
                                    if (work[4] == -1) {
                                        work[4] = 0;
                                    }
                                    if (index == 0) {
                                        noContacts = true;
                                        font.drawString(gfx, GLoftMMN.getString(805), 120, 160, 3, 0);
                                    } else {
                                        noContacts = false;
                                    }
                                    if (shown > 0) {
                                        if (keys[1] < 0) {
                                            work[4] = work[1];
                                            work[2]--;
                                        }
                                        if (keys[2] < 0) {
                                            work[4] = work[1];
                                            work[2]++;
                                        }
                                        if (work[2] < 0) {
                                            work[2] = shown - 1;
                                        }
                                        work[2] %= shown;
                                        // Menu 77 is offered only while storyState[31] is 0 and
                                        // location 7, 14 or 28 is open.
                                        if (World.storyState[31] == 0 && (Unit.achieved[14] == 1 || Unit.achieved[7] == 1 || Unit.achieved[28] == 1)
                                                && (keys[14] < 0 || firePressed)) {
                                            initMenu(2, 0, true);
                                            menuInfo[2] = 802;
                                            menuInfo[3] = 791;
                                            menuInfo[5] = -1;
                                            menuEntries[0] = 907;
                                            menuEntries[1] = 908;
                                            nextMode = 77;
                                        }
                                    }
                                    if (keys[13] >= 0 && keys[6] >= 0) {
                                        break;
                                    }
                                    mode = -1;
                                    break;
                                }
                                panel.x = 30720;
                                panel.y = 40960;
                                panel.setAnim(20);
                                panel.draw(gfx);
                                if (!fullRedraw) {
                                    work[2] = 0;
                                    menuInfo[1] = 0;
                                }
                                int shown = 0;
                                for (int index = 0; index < Unit.contacts.length && Unit.contacts[index] >= 1; index++) {
                                    Unit listed = units[Unit.contacts[index]];
                                    if (World.npcRole(listed.memory[13]) == -1) {
                                        shown++;
                                    }
                                }
                                noContacts = shown == 0;
                                work[4] = -1;
                                break;
                            }
                        case 77:
                            {
                                drawMenu(gfx, false, false);
                                updateMenuInput(false);
                                World.drawScene(gfx, false, true);
                                if (keys[14] >= 0 && !firePressed) {
                                    break;
                                }
                                if (menuInfo[0] == menuInfo[1] - 1) {
                                    menuInfo[1] = 0;
                                    fullRedraw = true;
                                    mode = 27;
                                    frameCounter = -1;
                                    break;
                                }
                                if (menuInfo[0] == 0) {
                                    initMenu(3, 0, true);
                                    menuInfo[2] = 907;
                                    menuInfo[3] = 781;
                                    menuInfo[5] = -1;
                                    int count = 0;
                                    if (World.storyState[31] == 0) {
                                        if (Unit.achieved[7] == 1) {
                                            // 148, 169 and 155 are the names of locations 7, 28
                                            // and 14 (141 + index). An entry 0 in colour 21 closes
                                            // the list.
                                            menuEntries[count++] = 148;
                                        }
                                        if (Unit.achieved[28] == 1) {
                                            menuEntries[count++] = 169;
                                        }
                                        if (Unit.achieved[14] == 1 && !Unit.achievedSet[14]) {
                                            menuEntries[count++] = 155;
                                        }
                                        if (count != 0) {
                                            menuEntries[count] = 0;
                                            menuColors[count] = 21;
                                            count++;
                                        }
                                    }
                                    menuInfo[1] = count;
                                    fullRedraw = true;
                                    mode = 27;
                                    frameCounter = 0;
                                    break;
                                }
                                int contactIndex = Unit.contacts[work[1]];
                                Unit contact = units[contactIndex];
                                // A contact referenced in storyState[25] or [26] cannot be removed.
                                if (contactIndex != World.storyState[25] && contactIndex != World.storyState[26]) {
                                    subState = 0;
                                    Unit.showQuestion(new StringBuffer().append(GLoftMMN.getString(909)).append("{")
                                            .append(GLoftMMN.getString(contact.stats[1])).append("}").toString(), (byte) 40);
                                    mode = 78;
                                } else {
                                    Unit.addMessage(new StringBuffer().append(GLoftMMN.getString(910)).append("{")
                                            .append(GLoftMMN.getString(contact.stats[1])).append("} ").append(GLoftMMN.getString(911))
                                            .toString());
                                    mode = 79;
                                }
                                frameCounter = 0;
                                break;
                            }
                        case 78:
                            drawQuestion(gfx);
                            if (firePressed) {
                                if (subState == 1) {
                                    Unit contact = units[Unit.contacts[work[1]]];
                                    contact.equipment = null;
                                    // Removal shifts the later entries down by one. contacts must
                                    // hold at least 25 entries.
                                    for (int index = work[1]; index < 24; index++) {
                                        Unit.contacts[index] = Unit.contacts[index + 1];
                                    }
                                }
                                mode = 27;
                                frameCounter = -1;
                                menuInfo[1] = 0;
                                fullRedraw = true;
                            }
                            break;
                        case 79:
                            Unit.drawMessage(gfx);
                            if (firePressed) {
                                Unit.messageQueue.removeAllElements();
                                mode = 27;
                                frameCounter = -1;
                                menuInfo[1] = 0;
                                fullRedraw = true;
                            }
                            break;
                        default:
                            break;
                    }
                    gfx.setClip(0, 0, 240, 320);
                    if (state != 8 && (frameCounter == 0 || fullRedraw)) {
                        if (mode != 27 && mode < 77) {
                            World.drawScene(gfx, true, true);
                        } else {
                            World.drawScene(gfx, true, mode < 77 && menuInfo[1] == 0);
                        }
                        Actor hudPanel = uiActors[7];
                        // drawHud moves this panel, so its position and animation are restored
                        // afterwards.
                        int savedX = hudPanel.x;
                        int savedY = hudPanel.y;
                        int savedAnim = hudPanel.anim;
                        hudPanel.x = 30720;
                        hudPanel.y = 40960;
                        World.menuCursor = -1;
                        World.drawHud(gfx, false);
                        Unit.lastChanged = -1;
                        World.drawStatus(gfx, false);
                        hudPanel.x = savedX;
                        hudPanel.y = savedY;
                        hudPanel.anim = savedAnim;
                    }
                    if (state != 8 && mode >= 0 && mode != 77 && mode != 78 && mode != 79) {
                        if (mode != 25 && mode > 0) {
                            int tab;
                            // Tab number: modes 24, 26 and 27 give 0, 1 and 2, which select
                            // animations 8, 10 and 12.
                            if ((tab = mode) > 25) {
                                tab--;
                            }
                            uiActors[8].setAnim(8 + (tab - 24) * 2);
                            uiActors[8].x = 30720;
                            uiActors[8].y = 40960;
                            uiActors[8].sprite.paintFrame(gfx, uiActors[8].anim - 1, 0, 120, 160, 0, 0, 0);
                            uiActors[8].draw(gfx);
                            uiActors[8].update();
                        }
                        // left/right switch between the phone tabs 24, 26 and 27
                        if ((Unit.noticeFlags & 0x200) == 0 && mode != 25 && Unit.questionText == null) {
                            // Wraps 24 to 27 and 27 to 24, skipping 25.
                            if (keys[3] == 1) {
                                nextMode = (byte) (mode - 1);
                                if (nextMode == 25) {
                                    nextMode--;
                                }
                                if (nextMode < 24) {
                                    nextMode = 27;
                                }
                            }
                            if (keys[4] == 1) {
                                nextMode = (byte) (mode + 1);
                                if (nextMode == 25) {
                                    nextMode++;
                                }
                                if (nextMode > 27) {
                                    nextMode = 24;
                                }
                            }
                        }
                        if (nextMode >= 0) {
                            mode = nextMode;
                            nextMode = -1;
                            frameCounter = 0;
                            break;
                        }
                        frameCounter++;
                    }
                    break;
                }
            case 17:
                {
                    Unit hero = units[0];
                    Actor playerActor = actors[0];
                    Actor panel = uiActors[7];
                    Actor highlight = uiActors[8];
                    gfx.setClip(0, 0, 240, 320);
                    if (!creationStarted) {
                        backgroundImage = null;
                        Unit.loadPlayerSprites(false);
                        // Clears stats 4 to 11, then sets defaults. Stats 7 and 9 hold style * 8 +
                        // colour index (stats[12]), so 41 = 5 * 8 + 1 and 17 = 2 * 8 + 1.
                        for (int stat = 4; stat <= 10; stat += 2) {
                            hero.stats[stat] = 0;
                            hero.stats[stat + 1] = 0;
                        }
                        hero.stats[6] = 0;
                        hero.stats[4] = 0;
                        hero.stats[5] = 9;
                        hero.stats[9] = 17;
                        hero.stats[7] = 41;
                        hero.stats[12] = 1;
                        int bottomStyle = hero.stats[9] / 8;
                        hero.stats[9] = bottomStyle * 8 + hero.stats[12];
                        int topStyle = hero.stats[7] / 8;
                        hero.stats[7] = topStyle * 8 + hero.stats[12];
                        hero.loadSpriteSet(7 + hero.stats[0] * 2, 0, true);
                        playerName = GLoftMMN.getString(417);
                        subState = 0;
                        fullRedraw = true;
                        GLoftMMN.openPack("/18");
                        GLoftMMN.loadSound(5);
                        GLoftMMN.closePack();
                        GLoftMMN.playSound(5, 1);
                        creationStarted = true;
                    }
                    if (subState == -1 || fullRedraw) {
                        gfx.setColor(9806814);
                        gfx.fillRect(0, 0, 240, 320);
                        if (fullRedraw) {
                            if (hero.stats[0] == 0) {
                                playerName = GLoftMMN.getString(402);
                            } else {
                                playerName = GLoftMMN.getString(417);
                            }
                        }
                        subState = 0;
                        panel.x = 30720;
                        panel.y = 40960;
                        panel.setAnim(33);
                        panel.draw(gfx);
                        World.drawScene(gfx, true, true);
                    }
                    Unit.nextImageSet[0] = 0;
                    Unit.nextImageSet[1] = 0;
                    boolean nameConfirmed = false;
                    if (subState == -1) {
                        break;
                    }
                    // Final question: 0 returns to editing; otherwise the game starts in mode 67.
                    if (Unit.questionText != null) {
                        drawQuestion(gfx);
                        gfx.setColor(0);
                        gfx.fillRect(0, 280, 240, 22);
                        if (firePressed) {
                            if (subState == 0) {
                                Unit.questionText = null;
                                subState = -1;
                                break;
                            }
                            GLoftMMN.unloadSound(5);
                            Unit.loadPlayerSprites(true);
                            setState(8);
                            mode = 67;
                            frameCounter = 0;
                            nextMode = -1;
                            subState = 0;
                        }
                        break;
                    }
                    int lookPack = 7 + hero.stats[0] * 2;
                    int gender = (lookPack - 7) / 2;
                    boolean left = keys[3] == 1;
                    boolean right = keys[4] == 1;
                    boolean up = keys[1] == 1;
                    // Fire moves down, except on rows 1 and 2.
                    boolean down = keys[2] == 1 || firePressed && subState != 2 && subState != 1;
                    if (subState == 1 && keys[5] < 0) {
                        // start typing the name
                        subState = 63;
                        // work[2] is the cursor (0 to 10), work[3] the letter within the key's
                        // group, work[4] ms since the last press, and work[5] the last key (-1
                        // none). The name starts as ten dashes.
                        work[2] = 0;
                        work[3] = -1;
                        work[4] = -1;
                        work[5] = -1;
                        playerName = "----------";
                        nameBackup = null;
                        clearKeys();
                    } else if (subState != 63) {
                        // Rows 0 to 9 wrap.
                        if (up) {
                            subState--;
                        }
                        if (down) {
                            subState++;
                        }
                        if (subState < 0) {
                            subState = 9;
                        }
                        if (subState > 9) {
                            subState = 0;
                        }
                    }
                    boolean lookDirty = false;
                    int selectorAnim = 0;
                    int[] selectorPos = null;
                    panel.x = 30720;
                    panel.y = 40960;
                    panel.anim = -1;
                    panel.setAnim(33);
                    int part = -1;
                    int variantCount = -1;
                    // Rows 3 to 5 choose the style of parts 5, 2 and 4, and rows 6 to 8 their
                    // colours. variantCount is 1 + modules / map entries for the part, plus the
                    // extra styles for part 5.
                    if (subState == 3 || subState == 6) {
                        part = 5;
                    }
                    if (subState == 4 || subState == 7) {
                        part = 2;
                    }
                    if (subState == 5 || subState == 8) {
                        part = 4;
                    }
                    if (part != -1) {
                        variantCount = 1 + sheetGroups[gender][part].frameCount / groupSizes[gender][part];
                        if (part == 5) {
                            if (hero.stats[0] == 0) {
                                variantCount += Unit.extraHairKind0.length - 1;
                            } else {
                                variantCount += Unit.extraHairKind1.length - 1;
                            }
                        }
                        work[0] = variantCount;
                        work[1] = part;
                    }
                    if (subState == 0) {
                        selectorAnim = 35;
                        selectorPos = panel.getMarkerPos(26);
                        if (left || right) {
                            // Switching gender swaps the name only while it is still the other
                            // gender's default.
                            if (hero.stats[0] == 1 && playerName.compareTo(GLoftMMN.getString(417)) == 0) {
                                playerName = GLoftMMN.getString(402);
                            } else if (hero.stats[0] == 0 && playerName.compareTo(GLoftMMN.getString(402)) == 0) {
                                playerName = GLoftMMN.getString(417);
                            }
                            hero.stats[0] = (hero.stats[0] + 1) % 2;
                            gender = ((lookPack = 7 + hero.stats[0] * 2) - 7) / 2;
                            playerActor.sprite = unitSheets[gender];
                            for (int stat = 4; stat <= 10; stat += 2) {
                                hero.stats[stat] = 0;
                                hero.stats[stat + 1] = 0;
                            }
                            hero.stats[4] = 0;
                            hero.stats[5] = 9;
                            hero.stats[9] = 17;
                            hero.stats[7] = 41;
                            lookDirty = true;
                        }
                    } else if (subState == 1) {
                        selectorAnim = 37;
                        selectorPos = panel.getMarkerPos(28);
                    } else if (subState == 63) {
                        // nameBackup holds the name without the blinking '?'. It is restored each
                        // frame before editing.
                        if (nameBackup == null) {
                            nameBackup = playerName;
                        } else {
                            playerName = nameBackup;
                        }
                        // multi-tap letters per key
                        char[][] letters = {{'A', 'B', 'C'}, {'D', 'E', 'F'}, {'G', 'H', 'I'}, {'J', 'K', 'L'},
                                {'M', 'N', 'O'}, {'P', 'Q', 'R', 'S'}, {'T', 'U', 'V'}, {'W', 'X', 'Y', 'Z'}, {' '}};
                        selectorAnim = 37;
                        selectorPos = panel.getMarkerPos(28);
                        World.drawScene(gfx, false, true);
                        int letterKey = -1;
                        if (work[2] <= 9) {
                            if (!isArrowKey) {
                                if (keys[1] < 0) {
                                    letterKey = 0;
                                }
                                if (keys[8] < 0) {
                                    letterKey = 1;
                                }
                                if (keys[3] < 0) {
                                    letterKey = 2;
                                }
                                if (firePressed) {
                                    letterKey = 3;
                                }
                                if (keys[4] < 0) {
                                    letterKey = 4;
                                }
                                if (keys[9] < 0) {
                                    letterKey = 5;
                                }
                                if (keys[2] < 0) {
                                    letterKey = 6;
                                }
                                if (keys[10] < 0) {
                                    letterKey = 7;
                                }
                                if (keys[6] < 0) {
                                    letterKey = 8;
                                }
                            }
                            if (letterKey == -1) {
                                work[4] = (int) (work[4] + deltaTime);
                            } else {
                                // Pressing the same key again cycles within its group. A new key
                                // commits the pending letter by moving the cursor.
                                if (work[5] == letterKey) {
                                    work[3]++;
                                    work[3] %= letters[letterKey].length;
                                } else {
                                    if (work[5] >= 0) {
                                        work[2]++;
                                    }
                                    work[3] = 0;
                                }
                                work[5] = letterKey;
                                work[4] = 0;
                            }
                        }
                        if (work[2] <= 9 && work[5] >= 0) {
                            playerName = new StringBuffer().append(playerName.substring(0, work[2])).append(letters[work[5]][work[3]])
                                    .append(playerName.substring(work[2] + 1, playerName.length())).toString();
                            // 1000 ms without a press commits the letter.
                            if (work[4] > 1000) {
                                work[2]++;
                                work[4] = 0;
                                work[5] = -1;
                            }
                        }
                        // With no pending letter, a '?' blinks at the cursor on two ticks out of
                        // four.
                        if (frameCount % 4L < 2L && work[5] < 0 && work[2] <= 9) {
                            playerName = new StringBuffer().append(playerName.substring(0, work[2])).append("?")
                                    .append(playerName.substring(work[2] + 1, playerName.length())).toString();
                        } else {
                            nameBackup = playerName;
                        }
                        if (keys[13] < 0) {
                            // At position 10 the last character is cleared. Otherwise the cursor
                            // steps back and both the current and previous positions are cleared.
                            if (work[2] > 0) {
                                if (work[2] == 10) {
                                    work[2]--;
                                    playerName = new StringBuffer().append(playerName.substring(0, playerName.length() - 1)).append("-")
                                            .toString();
                                } else {
                                    work[2]--;
                                    playerName = new StringBuffer().append(playerName.substring(0, work[2])).append("--")
                                            .append(playerName.substring(work[2] + 2, playerName.length())).toString();
                                }
                                work[4] = 0;
                                work[5] = -1;
                                nameBackup = playerName;
                            }
                        } else if (keys[14] < 0 || firePressed && isArrowKey) {
                            // The name is cut at the blinking '?' if present, else at the first
                            // '-'.
                            int endChar = 45;
                            if (playerName.indexOf(63) >= 0) {
                                endChar = 63;
                            }
                            int end;
                            if ((end = playerName.indexOf(endChar)) >= 0) {
                                playerName = playerName.substring(0, end);
                            }
                            // Names of two characters or fewer fall back to the default and return
                            // to row 1.
                            if (playerName.length() <= 2) {
                                if (hero.stats[0] == 1) {
                                    playerName = GLoftMMN.getString(417);
                                } else {
                                    playerName = GLoftMMN.getString(402);
                                }
                                subState = 1;
                            } else {
                                subState = 2;
                            }
                            World.drawScene(gfx, true, true);
                            clearKeys();
                            nameConfirmed = true;
                        }
                    } else if (subState == 2) {
                        selectorAnim = 38;
                        selectorPos = panel.getMarkerPos(32);
                        if (firePressed) {
                            // random look
                            int hairCount = 1 + sheetGroups[gender][5].frameCount / groupSizes[gender][5];
                            int hairMax;
                            if (hero.stats[0] == 0) {
                                hairMax = hairCount + (Unit.extraHairKind0.length - 1);
                            } else {
                                hairMax = hairCount + (Unit.extraHairKind1.length - 1);
                            }
                            hairMax--;
                            if (hero.stats[0] == 0) {
                                hairMax--;
                            }
                            hero.stats[4] = GLoftMMN.randomInt(0, hairMax);
                            hero.stats[5] = GLoftMMN.randomInt(0, sheetGroups[gender][5].paletteCount);
                            hero.stats[6] = GLoftMMN.randomInt(0, anchorTable[gender].length / 3 - 4);
                            hero.stats[7] = GLoftMMN.randomInt(0, sheetGroups[gender][2].paletteCount);
                            hero.stats[8] = GLoftMMN.randomInt(0, sheetGroups[gender][4].frameCount / groupSizes[gender][4]);
                            hero.stats[9] = GLoftMMN.randomInt(0, sheetGroups[gender][4].paletteCount);
                            lookDirty = true;
                        }
                    } else if (subState == 3) {
                        selectorAnim = 39;
                        selectorPos = panel.getMarkerPos(34);
                        if (left) {
                            hero.stats[4]--;
                        }
                        if (right) {
                            hero.stats[4]++;
                        }
                        // stats[4] ranges from 0 to variantCount - 2, or to variantCount - 3 when
                        // stats[0] is 0, and wraps both ways.
                        int limitOffset = -2;
                        if (hero.stats[0] == 0) {
                            limitOffset = -3;
                        }
                        if (hero.stats[4] < 0) {
                            hero.stats[4] = variantCount + limitOffset;
                        }
                        if (hero.stats[4] > variantCount + limitOffset) {
                            hero.stats[4] = 0;
                        }
                        if (left || right) {
                            lookDirty = true;
                        }
                    } else if (subState == 4) {
                        selectorAnim = 39;
                        int[] markerPos = panel.getMarkerPos(34);
                        selectorPos = markerPos;
                        markerPos[1] += 21;
                        // Three bytes per entry. The last four entries are never offered.
                        int skinCount = anchorTable[gender].length / 3;
                        skinCount -= 4;
                        if (left) {
                            hero.stats[6]--;
                        }
                        if (right) {
                            hero.stats[6]++;
                        }
                        if (hero.stats[6] < 0) {
                            hero.stats[6] = skinCount - 1;
                        }
                        if (hero.stats[6] > skinCount - 1) {
                            hero.stats[6] = 0;
                        }
                        if (left || right) {
                            lookDirty = true;
                        }
                    } else if (subState == 5) {
                        selectorAnim = 39;
                        int[] markerPos = panel.getMarkerPos(34);
                        selectorPos = markerPos;
                        markerPos[1] += 42;
                        if (left) {
                            hero.stats[8]--;
                        }
                        if (right) {
                            hero.stats[8]++;
                        }
                        // stats[8] ranges from -1 to variantCount - 2.
                        if (hero.stats[8] < -1) {
                            hero.stats[8] = variantCount - 2;
                        }
                        if (hero.stats[8] >= variantCount - 1) {
                            hero.stats[8] = -1;
                        }
                        if (left || right) {
                            lookDirty = true;
                        }
                    } else if (subState == 6) {
                        selectorAnim = 42;
                        selectorPos = panel.getMarkerPos(34);
                        int paletteCount = sheetGroups[gender][5].paletteCount;
                        if (left) {
                            hero.stats[5]--;
                        }
                        if (right) {
                            hero.stats[5]++;
                        }
                        if (hero.stats[5] < 0) {
                            hero.stats[5] = paletteCount - 1;
                        }
                        if (hero.stats[5] > paletteCount - 1) {
                            hero.stats[5] = 0;
                        }
                        if (left || right) {
                            lookDirty = true;
                        }
                    } else if (subState == 7) {
                        selectorAnim = 42;
                        int[] markerPos = panel.getMarkerPos(34);
                        selectorPos = markerPos;
                        markerPos[1] += 21;
                        int paletteCount = sheetGroups[gender][2].paletteCount;
                        if (left) {
                            hero.stats[7] -= 8;
                        }
                        if (right) {
                            hero.stats[7] += 8;
                        }
                        // Steps of 8 change the style but keep the colour column. With
                        // paletteCount 48, going left from 1 wraps to 41.
                        if (hero.stats[7] < 1) {
                            hero.stats[7] = paletteCount - 8 + hero.stats[12];
                        }
                        if (hero.stats[7] > paletteCount - 1) {
                            hero.stats[7] = hero.stats[12];
                        }
                        if (left || right) {
                            lookDirty = true;
                        }
                    } else if (subState == 8) {
                        selectorAnim = 42;
                        int[] markerPos = panel.getMarkerPos(34);
                        selectorPos = markerPos;
                        markerPos[1] += 42;
                        int paletteCount = sheetGroups[gender][4].paletteCount;
                        if (left) {
                            hero.stats[9] -= 8;
                        }
                        if (right) {
                            hero.stats[9] += 8;
                        }
                        if (hero.stats[9] < 1) {
                            hero.stats[9] = paletteCount - 8 + hero.stats[12];
                        }
                        if (hero.stats[9] > paletteCount - 1) {
                            hero.stats[9] = hero.stats[12];
                        }
                        if (left || right) {
                            lookDirty = true;
                        }
                    } else if (subState == 9) {
                        selectorAnim = 45;
                        selectorPos = panel.getMarkerPos(41);
                        if (left) {
                            hero.stats[12]--;
                        }
                        if (right) {
                            hero.stats[12]++;
                        }
                        // stats[12] runs from 1 to 7, so colorPalette[0] is never chosen. A change
                        // rewrites the colour column of stats 7 and 9: 41 with colour 3 becomes
                        // 43.
                        if (hero.stats[12] < 1) {
                            hero.stats[12] = palette.length - 1;
                        }
                        if (hero.stats[12] >= palette.length) {
                            hero.stats[12] = 1;
                        }
                        if (left || right) {
                            int bottomStyle = hero.stats[9] / 8;
                            hero.stats[9] = bottomStyle * 8 + hero.stats[12];
                            int topStyle = hero.stats[7] / 8;
                            hero.stats[7] = topStyle * 8 + hero.stats[12];
                            lookDirty = true;
                        }
                    }
                    if (subState != 63 && (up || down || lookDirty || nameConfirmed)) {
                        panel.x = 30720;
                        panel.y = 40960;
                        panel.setAnim(33);
                        panel.draw(gfx);
                    }
                    if (!nameConfirmed) {
                        // Selectors 39 and 42 are drawn further down, over their own panel.
                        if (selectorPos != null && selectorAnim != 39 && selectorAnim != 42) {
                            gfx.setClip(0, 0, 240, 320);
                            panel.x = selectorPos[0] << 8;
                            panel.y = selectorPos[1] << 8;
                            panel.anim = -1;
                            panel.setAnim(selectorAnim);
                            panel.draw(gfx);
                            if (subState == 0 || subState == 9) {
                                if (subState == 0) {
                                    highlight.setAnim(36);
                                } else {
                                    highlight.setAnim(46);
                                }
                                highlight.x = panel.x;
                                highlight.y = panel.y;
                                highlight.draw(gfx);
                                highlight.update();
                            }
                        }
                        gfx.setClip(0, 0, 240, 320);
                        if (lookDirty) {
                            for (int set = 0; set < sheetGroups.length; set++) {
                                for (int slot = 0; slot < sheetGroups[set].length; slot++) {
                                    if (sheetGroups[gender][slot] != null) {
                                        sheetGroups[gender][slot].imageCache = null;
                                    }
                                }
                            }
                            hero.loadSpriteSet(lookPack, 0, true);
                        }
                        panel.x = 30720;
                        panel.y = 40960;
                        if (selectorAnim == 39) {
                            panel.setAnim(41);
                        } else {
                            panel.setAnim(34);
                        }
                        panel.draw(gfx);
                        if ((selectorAnim == 39 || selectorAnim == 42) && selectorPos != null) {
                            gfx.setClip(0, 0, 240, 320);
                            if (selectorAnim == 42) {
                                panel.setAnim(44);
                                panel.draw(gfx);
                            }
                            panel.x = selectorPos[0] << 8;
                            panel.y = selectorPos[1] << 8;
                            panel.anim = -1;
                            panel.setAnim(selectorAnim);
                            panel.draw(gfx);
                            highlight.x = panel.x;
                            highlight.y = panel.y;
                            if (selectorAnim == 39) {
                                highlight.setAnim(40);
                            } else {
                                highlight.setAnim(43);
                            }
                            highlight.draw(gfx);
                            highlight.update();
                        }
                    }
                    // The preloaded packs are dropped as soon as the question is shown, whatever
                    // the answer.
                    if (subState != 63 && keys[14] < 0) {
                        Unit.showQuestion(GLoftMMN.getString(865), (byte) -56);
                        GLoftMMN.cachedData5 = null;
                        GLoftMMN.cachedData6 = null;
                        GLoftMMN.cachedData7 = null;
                        subState = 0;
                    }
                    break;
                }
            case 18:
                {
                    Actor shopPanel = uiActors[13];
                    Actor shopCursor = uiActors[15];
                    Actor shopFrame = uiActors[16];
                    Unit hero = units[0];
                    boolean skipOverlay = false;
                    if (shopPanel != null) {
                        shopPanel.x = 30720;
                        shopPanel.y = 40960;
                    }
                    boolean changed = true;
                    // List modes 40, 59 and 62. Left and right switch the tab (work[2]) and reset
                    // the cursor; work[5] = 2 forces the full panel to be drawn.
                    if (mode == 40 || mode == 59 || mode == 62) {
                        if (keys[3] < 0) {
                            work[1] = 0;
                            work[2] = 0;
                            work[5] = 2;
                        } else if (keys[4] < 0) {
                            work[1] = 0;
                            work[2] = 1;
                            work[5] = 2;
                        }
                        // Item counts: mode 62 uses memory[1] - 1, tab 0 uses 43 or 48 and tab 1
                        // uses 12 or 15 depending on stats[0]. One is added except in mode 59.
                        if (mode == 62) {
                            work[4] = units[0].memory[1] - 1;
                        } else if (work[2] == 0) {
                            if (units[0].stats[0] == 0) {
                                work[4] = 43;
                            } else {
                                work[4] = 48;
                            }
                        } else if (units[0].stats[0] == 0) {
                            work[4] = 12;
                        } else {
                            work[4] = 15;
                        }
                        if (mode != 59) {
                            work[4]++;
                        }
                        // Mode 59 lists owned items only. shopList holds 32.
                        if (mode == 59) {
                            shopListSize = 0;
                            for (int item = 0; item < work[4]; item++) {
                                int owned;
                                if (work[2] == 0) {
                                    owned = Unit.getOwnedColor(item, -1);
                                } else {
                                    owned = Unit.getOwnedColor(-1, item);
                                }
                                if (owned != -1) {
                                    choiceValues[shopListSize++] = item;
                                }
                            }
                            work[4] = shopListSize + 1;
                        }
                        // Up scrolls when keys[1] is 1 or above 2 (held past the first press), or
                        // when tappedKey is 1. Down works the same way with keys[2] and 2.
                        // With no scroll, no left/right press and the list already drawn, the
                        // panel is not redrawn.
                        if (keys[1] <= 2 && keys[1] != 1 && tappedKey != 1) {
                            if (keys[2] <= 2 && keys[2] != 1 && tappedKey != 2) {
                                if (subState != 0 && keys[3] >= 0 && keys[4] >= 0) {
                                    changed = false;
                                }
                            } else {
                                tappedKey = 0;
                                if (work[1] < work[4] - 1) {
                                    work[5] = 0;
                                    work[1]++;
                                }
                            }
                        } else {
                            tappedKey = 0;
                            if (work[1] > 0) {
                                work[5] = 0;
                                work[1]--;
                            }
                        }
                        boolean entered = false;
                        if (subState == 0 || fullRedraw) {
                            // state is 16 only for this call and is set back to 18 right after.
                            state = 16;
                            World.drawScene(gfx, true, true);
                            state = 18;
                            World.drawHud(gfx, false);
                            World.drawStatus(gfx, false);
                            subState = 1;
                            entered = true;
                        }
                        // Nine rows per page, so cursor 20 is on page 2.
                        work[3] = work[1] / 9;
                        if (changed || work[5] == 2 || entered) {
                            if (mode == 59) {
                                shopPanel.setAnim(2);
                            } else if (mode == 62) {
                                shopPanel.setAnim(1);
                            } else {
                                shopPanel.setAnim(0);
                            }
                            shopPanel.draw(gfx);
                        }
                        if (mode != 62) {
                            shopPanel.setAnim(4 + work[2] * 2);
                            shopPanel.draw(gfx);
                        }
                        if (mode != 62) {
                            shopCursor.x = 30720;
                            shopCursor.y = 40960;
                            shopCursor.setAnim(4 + work[2] * 2 + 1);
                            shopCursor.draw(gfx);
                            shopCursor.update();
                        }
                        shopFrame.x = 30720;
                        shopFrame.y = 40960;
                        shopFrame.setAnim(8);
                        shopFrame.draw(gfx);
                        shopFrame.update();
                        work[5]++;
                    }
                    int paletteByte = -1;
                    int objectId = -1;
                    int colorIndex = -1;
                    int paletteIndex = -1;
                    int tableRow = -1;
                    Actor objectActor = null;
                    if (mode == 47 || mode == 48 || mode == 49 || mode == 50) {
                        int pair = work[12];
                        World.selectedObject = shopPairs[pair * 2 + 0];
                        objectActor = World.objectActors[World.selectedObject];
                        objectId = shopPairs[work[12] * 2 + 1];
                        // An objectPalettes byte packs the palette in the high nibble and the
                        // colour in the low nibble. 0x23 gives palette 2, colour 3.
                        paletteIndex = ((paletteByte = objectPalettes[objectId - 1] & 0xff) & 0xf0) >> 4;
                        objectActor.sprite.currentPalette = paletteIndex;
                        work[14] = paletteIndex;
                        colorIndex = (paletteByte & 0xf) >> 0;
                        objectActor.setAnim(World.getObjectAnim(World.objects[World.selectedObject][0], colorIndex));
                        objectActor.getBounds();
                        short price = -1;
                        int rowStart;
                        // shopTable rows are 17 shorts: [0] location, [1] object type, [2] object
                        // id, [3..] price per colour index, where a negative price means that
                        // colour is not sold. At most 64 rows are read.
                        for (int row = 0; row < 64 && (rowStart = row * 17) < shopTable.length; row++) {
                            if (shopTable[rowStart + 2] == objectId) {
                                tableRow = row;
                                price = shopTable[rowStart + 3 + colorIndex];
                                break;
                            }
                        }
                        work[19] = price;
                        // Rebuilds the images when this palette's cache is missing.
                        if (objectActor.sprite.imageCache == null || objectActor.sprite.imageCache[paletteIndex] == null) {
                            objectActor.sprite.imageCache = null;
                            objectActor.sprite.buildImages(paletteIndex, 0, -1, -1, paletteIndex);
                        }
                    }
                    switch (mode) {
                        case 36:
                            {
                                if (subState == 0) {
                                    gfx.setColor(0);
                                    gfx.fillRect(0, 0, 240, 320);
                                    font.drawString(gfx, GLoftMMN.getString(829), 120, 160, 3, 0);
                                    subState++;
                                    break;
                                }
                                subState = 0;
                                if (firstRun) {
                                    World.bufferImage = null;
                                }
                                GLoftMMN.openPack("/10");
                                loadSprite(4, sprites, 4, true, true, 1, true);
                                GLoftMMN.closePack();
                                uiActors[13] = new Actor(sprites[4], 0, 0, null);
                                uiActors[14] = new Actor(sprites[4], 0, 0, null);
                                uiActors[15] = new Actor(sprites[4], 0, 0, null);
                                uiActors[16] = new Actor(sprites[4], 0, 0, null);
                                mode = nextMode;
                                previewAnims[0] = 0;
                                // Restored as the location when the shop closes.
                                pendingLocation = location;
                                break;
                            }
                        case 37:
                            gfx.setColor(0);
                            gfx.fillRect(0, 0, 240, 320);
                            initMenu(3, 0, false);
                            for (int entry = 0; entry < 3; entry++) {
                                menuEntries[entry] = 815 + entry;
                            }
                            menuInfo[2] = 818;
                            menuInfo[3] = 819;
                            menuInfo[5] = -1;
                            subState = 0;
                            mode = 38;
                            break;
                        case 38:
                            if (fullRedraw) {
                                gfx.setColor(0);
                                gfx.fillRect(0, 0, 240, 320);
                            }
                            updateMenuInput(false);
                            drawMenu(gfx, false, false);
                            if (firePressed) {
                                gfx.setColor(0);
                                gfx.fillRect(0, 0, 240, 320);
                                font.drawString(gfx, GLoftMMN.getString(829), 120, 160, 3, 0);
                                int choice;
                                // Choice 0 goes to mode 39, choice 1 to mode 45 then 46, choice 2
                                // to mode 45 then 52.
                                if ((choice = menuInfo[0]) == 0) {
                                    mode = 39;
                                    break;
                                }
                                work[20] = location;
                                subState = -1;
                                mode = 45;
                                if (choice == 1) {
                                    nextMode = 46;
                                    break;
                                }
                                nextMode = 52;
                            }
                            break;
                        case 39:
                        case 58:
                        case 61:
                            GLoftMMN.bufferImage = null;
                            GLoftMMN.bufferGraphics = null;
                            World.unloadMap();
                            Unit.loadPlayerSprites(false);
                            GLoftMMN.loadTextPack("/3", 0);
                            if (mode == 58) {
                                mode = 59;
                            } else if (mode == 61) {
                                // work[15] and [16] keep stats 4 and 5 for a cancel in mode 62.
                                work[15] = hero.stats[4];
                                work[16] = hero.stats[5];
                                mode = 62;
                            } else {
                                mode = 40;
                            }
                            work[0] = -1;
                            work[1] = 0;
                            work[2] = 0;
                            work[5] = 2;
                            subState = 0;
                            break;
                        case 40:
                            if (firePressed) {
                                mode = 41;
                                int stat = 7;
                                if (work[2] == 1) {
                                    stat = 9;
                                }
                                work[10] = units[0].stats[stat];
                            }
                            break;
                        case 41:
                        case 60:
                        case 64:
                            {
                                Actor confirm = uiActors[14];
                                int row = work[1] - work[3] * 9;
                                work[0] = row;
                                confirm.setAnim(12);
                                confirm.x = work[6] << 8;
                                confirm.y = work[7] << 8;
                                confirm.draw(gfx);
                                confirm.update();
                                work[0] = -1;
                                if (mode != 64) {
                                    shopPanel.draw(gfx);
                                }
                                shopFrame.draw(gfx);
                                shopFrame.update();
                                if (confirm.isFinished()) {
                                    if (mode == 64) {
                                        // Mode 64 costs 10, the same amount that mode 65 asks for.
                                        if (hero.stats[35] >= 10) {
                                            mode = 63;
                                            subState = 0;
                                            break;
                                        }
                                        mode = 57;
                                        nextMode = 62;
                                        Unit.pushMessage(434);
                                        break;
                                    }
                                    if (mode == 60) {
                                        hero.stats[8] = work[11];
                                        hero.stats[9] = work[12];
                                        hero.stats[6] = work[13];
                                        hero.stats[7] = work[14];
                                        work[1] = 0;
                                        mode = 59;
                                        subState = 0;
                                        World.storyState[14] = 1;
                                        break;
                                    }
                                    // Prices are signed bytes, so at most 127.
                                    byte price = clothesPrices[hero.stats[0]][work[2]][work[1]];
                                    if (hero.stats[35] >= price) {
                                        mode = 42;
                                        subState = 0;
                                        break;
                                    }
                                    mode = 57;
                                    nextMode = 40;
                                    Unit.pushMessage(434);
                                }
                                break;
                            }
                        case 42:
                            {
                                boolean colorChanged = true;
                                // work[10] = row * 8 + column. Left and right change the row and
                                // keep the column; there are paletteCount / 8 rows.
                                int colorRow = work[10] / 8;
                                int colorColumn = work[10] % 8;
                                if (keys[3] < 0) {
                                    colorRow--;
                                } else if (keys[4] < 0) {
                                    colorRow++;
                                } else {
                                    colorChanged = false;
                                }
                                SpriteSheet partSprite;
                                if (work[2] == 1) {
                                    partSprite = sheetGroups[hero.stats[0]][4];
                                } else {
                                    partSprite = sheetGroups[hero.stats[0]][2];
                                }
                                int rowCount = partSprite.paletteCount / 8;
                                if (colorRow >= rowCount) {
                                    colorRow = 0;
                                }
                                if (colorRow < 0) {
                                    colorRow = rowCount - 1;
                                }
                                work[10] = colorRow * 8 + colorColumn;
                                if (colorChanged || subState == 0) {
                                    work[5] = 2;
                                    subState = 1;
                                    shopPanel.setAnim(0);
                                    shopPanel.draw(gfx);
                                }
                                shopPanel.setAnim(4 + work[2] * 2);
                                shopPanel.draw(gfx);
                                shopFrame.setAnim(15);
                                shopFrame.draw(gfx);
                                shopFrame.update();
                                if (firePressed) {
                                    mode = 43;
                                    subState = -1;
                                }
                                break;
                            }
                        case 43:
                            {
                                byte price = clothesPrices[hero.stats[0]][work[2]][work[1]];
                                if (subState == -1) {
                                    Unit.showQuestion(new StringBuffer().append(GLoftMMN.getString(864)).append(" $").append(World.formatMoney(price))
                                            .toString(), (byte) -56);
                                    subState = 0;
                                    break;
                                }
                                drawQuestion(gfx);
                                if (firePressed) {
                                    if (subState == 0) {
                                        skipOverlay = true;
                                        mode = 42;
                                        break;
                                    }
                                    if (subState == 1) {
                                        // List row 0 maps to item -1.
                                        int item = work[1] - 1;
                                        if (work[2] == 0) {
                                            Unit.setOwnedColor(item, -1, (byte) work[10]);
                                        } else {
                                            Unit.setOwnedColor(-1, item, (byte) work[10]);
                                        }
                                        mode = 56;
                                        nextMode = 44;
                                        subState = -1;
                                        frameCounter = 0;
                                        // [70] and [71] hold the amounts before and after the
                                        // purchase. Mode 56 applies [71].
                                        World.moneyBackup[70] = hero.stats[35];
                                        World.moneyBackup[71] = hero.stats[35] - price;
                                    }
                                }
                                break;
                            }
                        case 44:
                            if (subState == -1) {
                                Unit.showQuestion(GLoftMMN.getString(863), (byte) -56);
                                subState = 0;
                                break;
                            }
                            drawQuestion(gfx);
                            if (firePressed) {
                                // Answer 1 puts on what was bought.
                                if (subState != 0 && subState == 1) {
                                    hero.stats[8] = work[11];
                                    hero.stats[9] = work[12];
                                    hero.stats[6] = work[13];
                                    hero.stats[7] = work[14];
                                    World.storyState[14] = 1;
                                }
                                work[1] = 0;
                                mode = 40;
                                subState = 0;
                                skipOverlay = true;
                            }
                            break;
                        case 45:
                            if (subState == -1) {
                                gfx.setColor(0);
                                gfx.fillRect(0, 0, 240, 320);
                                initMenu(2, 0, true);
                                menuInfo[2] = 830;
                                menuInfo[3] = 831;
                                menuEntries[0] = 832;
                                menuEntries[1] = 833;
                                subState = 0;
                                break;
                            }
                            updateMenuInput(false);
                            drawMenu(gfx, false, false);
                            if (firePressed) {
                                gfx.setColor(0);
                                gfx.fillRect(0, 0, 240, 320);
                                font.drawString(gfx, GLoftMMN.getString(829), 120, 160, 3, 0);
                                int choice;
                                if ((choice = menuInfo[0]) == 0) {
                                    // The destination depends on the choice and on whether
                                    // storyState[0] is 30 or more.
                                    if (World.storyState[0] >= 30) {
                                        work[11] = 22;
                                    } else {
                                        work[11] = 0;
                                    }
                                    World.loadStep = 0;
                                    mode = nextMode;
                                    break;
                                }
                                if (choice == 1) {
                                    if (World.storyState[0] >= 30) {
                                        work[11] = 34;
                                    } else {
                                        work[11] = 1;
                                    }
                                    World.loadStep = 0;
                                    mode = nextMode;
                                    break;
                                }
                                mode = 66;
                            }
                            break;
                        case 46:
                            location = work[11];
                            if (World.loadStep == 0) {
                                Unit.currentText = GLoftMMN.getString(829);
                            }
                            if (World.loadLocation(gfx, location)) {
                                mode = 47;
                                World.needsFullRedraw = true;
                                work[0] = -1;
                                work[12] = 0;
                                work[13] = 0;
                                int rowStart;
                                // Collects (object index, object id) pairs for objects here whose
                                // type and id match a row. shopPairs fits 32 pairs.
                                for (int row = 0; row < 64 && (rowStart = row * 17) < shopTable.length; row++) {
                                    short rowLocation = shopTable[rowStart + 0];
                                    short rowType = shopTable[rowStart + 1];
                                    for (int object = 0; object < World.objectCount; object++) {
                                        if ((World.objects[object][0] & 0xff) == rowType && location == rowLocation
                                                && shopTable[rowStart + 2] == World.objects[object][10]) {
                                            int pairCount = work[13];
                                            shopPairs[pairCount * 2 + 0] = object;
                                            shopPairs[pairCount * 2 + 1] = shopTable[rowStart + 2];
                                            work[13]++;
                                        }
                                    }
                                }
                                state = 16;
                                World.drawScene(gfx, true, true);
                                state = 18;
                                World.drawHud(gfx, false);
                                World.drawStatus(gfx, false);
                                Unit.currentText = null;
                                break;
                            }
                            if (World.loadStep == 1) {
                                gfx.setClip(0, 0, 240, 320);
                                font.drawString(gfx, Unit.currentText, 120, 160, 3, 0);
                            }
                            break;
                        case 47:
                            {
                                short objectX = World.objects[World.selectedObject][1];
                                short objectY = World.objects[World.selectedObject][2];
                                World.centerOn(objectX, objectY, hero.position);
                                updateCamera(hero);
                                World.draw(gfx);
                                World.needsFullRedraw = false;
                                // Computes (objectX - cameraX) << 8. 38 is the top of the play
                                // area.
                                objectActor.x = objectX - World.cameraX + 0 << 8;
                                objectActor.y = objectY - World.cameraY + 38 << 8;
                                int[] bounds = objectActor.getBounds();
                                Actor arrow = uiActors[2];
                                arrow.x = bounds[2] + bounds[0] >> 1;
                                arrow.y = bounds[1];
                                arrow.setAnim(27);
                                arrow.draw(gfx);
                                arrow.update();
                                if (frameCount % 4L < 2L && bounds[2] - bounds[0] != 0) {
                                    int[] outline = objectActor.getBounds();
                                    gfx.setColor(16711680);
                                    gfx.drawRect(outline[0] >> 8, outline[1] >> 8, outline[2] - outline[0] >> 8, outline[3] - outline[1] >> 8);
                                }
                                // Left and right cycle through the pairs. lastCameraX at -1000
                                // forces a redraw.
                                if (keys[3] < 0) {
                                    World.lastCameraX = -1000;
                                    World.needsFullRedraw = true;
                                    work[12]--;
                                }
                                if (keys[4] < 0) {
                                    World.lastCameraX = -1000;
                                    World.needsFullRedraw = true;
                                    work[12]++;
                                }
                                if (work[12] < 0) {
                                    work[12] = work[13] - 1;
                                }
                                if (work[12] >= work[13]) {
                                    work[12] = 0;
                                }
                                if (keys[13] < 0 || keys[11] < 0) {
                                    GLoftMMN.playEffect(3);
                                    mode = 45;
                                    nextMode = 46;
                                    subState = -1;
                                }
                                if (firePressed) {
                                    // work[18] keeps the original byte, which every cancel path
                                    // writes back.
                                    work[18] = paletteByte;
                                    mode = 48;
                                }
                                break;
                            }
                        case 48:
                            {
                                int colorCount = World.getObjectInfo(World.objects[World.selectedObject][0], 3, -1);
                                // Skips colours that are not sold. Each row must have at least one
                                // non-negative price, or this loop and the two below never end.
                                while (shopTable[tableRow * 17 + 3 + colorIndex] < 0) {
                                    if (++colorIndex >= colorCount) {
                                        colorIndex = 0;
                                    }
                                }
                                shopPanel.setAnim(16);
                                shopPanel.draw(gfx);
                                shopCursor.x = shopPanel.x;
                                shopCursor.y = shopPanel.y;
                                shopCursor.setAnim(18);
                                shopCursor.draw(gfx);
                                shopCursor.update();
                                shopPanel.setAnim(19);
                                shopPanel.draw(gfx);
                                if (keys[13] < 0) {
                                    GLoftMMN.playEffect(3);
                                    objectPalettes[objectId - 1] = (byte) work[18];
                                    mode = 47;
                                    break;
                                }
                                if (!firePressed && keys[14] >= 0) {
                                    if (keys[3] < 0) {
                                        do {
                                            if (--colorIndex < 0) {
                                                colorIndex = colorCount - 1;
                                            }
                                        } while (shopTable[tableRow * 17 + 3 + colorIndex] < 0);
                                    }
                                    if (keys[4] < 0) {
                                        do {
                                            if (++colorIndex >= colorCount) {
                                                colorIndex = 0;
                                            }
                                        } while (shopTable[tableRow * 17 + 3 + colorIndex] < 0);
                                    }
                                    objectPalettes[objectId - 1] &= 0xf0;
                                    objectPalettes[objectId - 1] |= colorIndex << 0;
                                    break;
                                }
                                mode = 49;
                                break;
                            }
                        case 49:
                            {
                                shopPanel.setAnim(16);
                                shopPanel.draw(gfx);
                                shopPanel.setAnim(19);
                                shopPanel.draw(gfx);
                                shopCursor.x = shopPanel.x;
                                shopCursor.y = shopPanel.y;
                                shopCursor.setAnim(20);
                                shopCursor.draw(gfx);
                                shopCursor.update();
                                if (keys[3] < 0 || keys[4] < 0) {
                                    if (keys[3] < 0) {
                                        paletteIndex--;
                                    }
                                    if (keys[4] < 0) {
                                        paletteIndex++;
                                    }
                                    // Each object sprite has paletteCount / 3 palettes.
                                    if (paletteIndex >= objectActor.sprite.paletteCount / 3) {
                                        paletteIndex = 0;
                                    } else if (paletteIndex < 0) {
                                        paletteIndex = objectActor.sprite.paletteCount / 3 - 1;
                                    }
                                    objectPalettes[objectId - 1] &= 0xf;
                                    objectPalettes[objectId - 1] |= paletteIndex << 4;
                                    // keep only the palettes still shown by objects sharing this sprite
                                    byte[] inUse = new byte[objectActor.sprite.imageCache.length];
                                    objectActor.sprite.buildImages(paletteIndex, 0, -1, -1, paletteIndex);
                                    inUse[paletteIndex] = 1;
                                    for (int object = 0; object < World.objectActors.length; object++) {
                                        Actor other;
                                        short otherPalette;
                                        if ((other = World.objectActors[object]) != null && other.sprite == objectActor.sprite && (otherPalette = World.objects[object][4]) >= 0) {
                                            inUse[otherPalette] = 1;
                                        }
                                    }
                                    for (int palette = 0; palette < objectActor.sprite.imageCache.length; palette++) {
                                        if (inUse[palette] == 0) {
                                            objectActor.sprite.imageCache[palette] = null;
                                        }
                                    }
                                    System.gc();
                                }
                                if (keys[13] < 0) {
                                    GLoftMMN.playEffect(3);
                                    objectPalettes[objectId - 1] = (byte) work[18];
                                    mode = 48;
                                }
                                if (!firePressed && keys[14] >= 0) {
                                    break;
                                }
                                mode = 50;
                                subState = -1;
                                break;
                            }
                        case 50:
                            {
                                // work[19] holds the price of the chosen colour.
                                int price = work[19];
                                if (hero.stats[35] < price) {
                                    if (subState == -1) {
                                        Unit.pushMessage(434);
                                        subState = 0;
                                    }
                                    Unit.drawMessage(gfx);
                                    if (firePressed) {
                                        objectPalettes[objectId - 1] = (byte) work[18];
                                        Unit.messageQueue.removeAllElements();
                                        mode = 47;
                                    }
                                    break;
                                }
                                if (subState == -1) {
                                    Unit.showQuestion(new StringBuffer().append(GLoftMMN.getString(864)).append(" $").append(World.formatMoney(price))
                                            .toString(), (byte) -56);
                                    subState = 0;
                                    break;
                                }
                                drawQuestion(gfx);
                                if (firePressed) {
                                    if (subState == 0) {
                                        objectPalettes[objectId - 1] = (byte) work[18];
                                        mode = 47;
                                        break;
                                    }
                                    if (subState == 1) {
                                        hero.stats[35] -= price;
                                        mode = 47;
                                        short[] object = World.objects[World.selectedObject];
                                        // The palette is stored, and size and bounds are refreshed
                                        // because the colour can change the frame.
                                        object[4] = (short) objectActor.sprite.currentPalette;
                                        World.objectWidths[World.selectedObject] = (byte) World.getObjectInfo(object[0], 1, object[3]);
                                        World.objectHeights[World.selectedObject] = (byte) World.getObjectInfo(object[0], 2, object[3]);
                                        objectActor.x = object[1] << 8;
                                        objectActor.y = object[2] << 8;
                                        int[] bounds = objectActor.getBounds();
                                        World.objectBounds[World.selectedObject][0] = bounds[0] >> 8;
                                        World.objectBounds[World.selectedObject][1] = bounds[1] >> 8;
                                        World.objectBounds[World.selectedObject][2] = bounds[2] >> 8;
                                        World.objectBounds[World.selectedObject][3] = bounds[3] >> 8;
                                        World.drawStatus(gfx, false);
                                        World.lastCameraX = -1000;
                                        World.needsFullRedraw = true;
                                        fullRedraw = true;
                                    }
                                }
                                break;
                            }
                        case 52:
                            location = work[11];
                            if (World.loadLocation(gfx, location)) {
                                mode = 53;
                                World.needsFullRedraw = true;
                                work[0] = -1;
                                state = 16;
                                World.drawScene(gfx, true, true);
                                state = 18;
                                World.drawHud(gfx, false);
                                World.drawStatus(gfx, false);
                                updateCamera(hero);
                                World.draw(gfx);
                                World.needsFullRedraw = false;
                                // Four bytes per slot. The originals are kept in work[11..14] for
                                // a cancel.
                                int slot = World.roomStyleIndex * 4;
                                work[11] = roomStyles[slot + 0] & 0xff;
                                work[12] = roomStyles[slot + 1] & 0xff;
                                work[13] = roomStyles[slot + 2] & 0xff;
                                work[14] = roomStyles[slot + 3] & 0xff;
                                work[15] = 0;
                                subState = 0;
                            }
                            break;
                        case 53:
                            {
                                if (subState == -1) {
                                    World.needsFullRedraw = true;
                                    World.draw(gfx);
                                    World.needsFullRedraw = false;
                                    subState = 0;
                                }
                                shopPanel.setAnim(16);
                                shopPanel.draw(gfx);
                                shopPanel.setAnim(19);
                                shopPanel.draw(gfx);
                                shopCursor.x = shopPanel.x;
                                shopCursor.y = shopPanel.y;
                                if (work[15] == 1) {
                                    shopCursor.setAnim(20);
                                } else {
                                    shopCursor.setAnim(17);
                                }
                                shopCursor.draw(gfx);
                                shopCursor.update();
                                int slot = World.roomStyleIndex * 4;
                                int style = roomStyles[slot + 0] & 0xff;
                                int color = roomStyles[slot + 1] & 0xff;
                                if (keys[13] < 0) {
                                    GLoftMMN.playEffect(3);
                                    if (work[15] == 0) {
                                        mode = 45;
                                        nextMode = 52;
                                        subState = -1;
                                        roomStyles[slot + 0] = (byte) work[11];
                                        roomStyles[slot + 1] = (byte) work[12];
                                        break;
                                    }
                                    work[15] = 0;
                                    break;
                                }
                                if (!firePressed && keys[14] >= 0) {
                                    int styleRow = -1;
                                    // wallStyles rows are 23 bytes: [0] style, [1] price, [2]
                                    // default colour, [3..22] colours, where negative means
                                    // unused. The current style must be in the table, otherwise
                                    // styleRow stays -1.
                                    int styleCount = wallStyles.length / 23;
                                    for (int offset = 0; offset < wallStyles.length; offset += 23) {
                                        if (wallStyles[offset + 0] == style) {
                                            styleRow = offset / 23;
                                            break;
                                        }
                                    }
                                    work[16] = wallStyles[styleRow * 23 + 1];
                                    boolean styleChanged = true;
                                    int oldStyle = -1;
                                    int oldColor = -1;
                                    if (work[15] == 1) {
                                        int colorPos = -1;
                                        int colorCount = 0;
                                        // The count assumes the used colours come first in the
                                        // row.
                                        for (int entry = 0; entry < 20; entry++) {
                                            int entryColor;
                                            if ((entryColor = wallStyles[styleRow * 23 + 3 + entry]) >= 0) {
                                                colorCount++;
                                            }
                                            if (color == entryColor) {
                                                colorPos = entry;
                                            }
                                        }
                                        if (keys[3] < 0) {
                                            colorPos--;
                                        } else if (keys[4] < 0) {
                                            colorPos++;
                                        } else {
                                            styleChanged = false;
                                        }
                                        if (styleChanged) {
                                            oldStyle = style;
                                            oldColor = color;
                                            if (colorPos < 0) {
                                                colorPos = colorCount - 1;
                                            }
                                            if (colorPos >= colorCount) {
                                                colorPos = 0;
                                            }
                                            int newColor = wallStyles[styleRow * 23 + 3 + colorPos];
                                            roomStyles[slot + 1] = (byte) newColor;
                                        }
                                    } else {
                                        if (keys[3] < 0) {
                                            styleRow--;
                                        } else if (keys[4] < 0) {
                                            styleRow++;
                                        } else {
                                            styleChanged = false;
                                        }
                                        if (styleRow < 0) {
                                            styleRow = styleCount - 1;
                                        }
                                        if (styleRow >= styleCount) {
                                            styleRow = 0;
                                        }
                                        if (styleChanged) {
                                            oldStyle = style;
                                            oldColor = color;
                                            int newStyle = wallStyles[styleRow * 23 + 0];
                                            int defaultColor = wallStyles[styleRow * 23 + 2];
                                            roomStyles[slot + 0] = (byte) newStyle;
                                            // Going back to the original style also brings back
                                            // the original colour.
                                            if (newStyle == work[11]) {
                                                roomStyles[slot + 1] = (byte) work[12];
                                            } else {
                                                roomStyles[slot + 1] = (byte) defaultColor;
                                            }
                                        }
                                    }
                                    if (styleChanged) {
                                        // Walls use two images, style and style + 1. The old
                                        // style's cache entries are dropped first.
                                        for (int half = 0; half < 2; half++) {
                                            if (oldStyle != -1 && oldColor != -1) {
                                                World.sprites[0].imageCache[oldColor][oldStyle + half] = null;
                                            }
                                            World.sprites[0].buildImages(roomStyles[slot + 1] & 0xff, (roomStyles[slot + 0] & 0xff) + half,
                                                    (roomStyles[slot + 0] & 0xff) + half, -1, roomStyles[slot + 1] & 0xff);
                                            System.gc();
                                        }
                                    }
                                    break;
                                }
                                // The first fire switches to colour editing; the second moves on
                                // to the floor.
                                if (work[15] == 0) {
                                    work[15] = 1;
                                    break;
                                }
                                work[15] = 0;
                                mode = 54;
                                break;
                            }
                        case 54:
                            {
                                shopPanel.setAnim(16);
                                shopPanel.draw(gfx);
                                shopPanel.setAnim(19);
                                shopPanel.draw(gfx);
                                if (work[15] == 1) {
                                    shopCursor.setAnim(20);
                                } else {
                                    shopCursor.setAnim(18);
                                }
                                shopCursor.draw(gfx);
                                shopCursor.update();
                                int slot = World.roomStyleIndex * 4;
                                int style = roomStyles[slot + 2] & 0xff;
                                int color = roomStyles[slot + 3] & 0xff;
                                if (keys[13] < 0) {
                                    GLoftMMN.playEffect(3);
                                    if (work[15] == 0) {
                                        work[15] = 1;
                                        mode = 53;
                                        break;
                                    }
                                    work[15] = 0;
                                    break;
                                }
                                if (firePressed) {
                                    if (work[15] == 0) {
                                        work[15] = 1;
                                        break;
                                    }
                                    mode = 55;
                                    subState = -1;
                                    break;
                                }
                                int styleRow = -1;
                                // floorStyles rows are 22 bytes: [0] style, [1] default colour,
                                // [2..21] colours. Mode 55 charges work[16], the wall's price.
                                int styleCount = floorStyles.length / 22;
                                for (int offset = 0; offset < floorStyles.length; offset += 22) {
                                    if (floorStyles[offset + 0] == style) {
                                        styleRow = offset / 22;
                                        break;
                                    }
                                }
                                boolean styleChanged = true;
                                int oldStyle = -1;
                                int oldColor = -1;
                                if (work[15] == 0) {
                                    if (keys[3] < 0) {
                                        styleRow--;
                                    } else if (keys[4] < 0) {
                                        styleRow++;
                                    } else {
                                        styleChanged = false;
                                    }
                                    if (styleRow < 0) {
                                        styleRow = styleCount - 1;
                                    }
                                    if (styleRow >= styleCount) {
                                        styleRow = 0;
                                    }
                                    if (styleChanged) {
                                        oldStyle = style;
                                        oldColor = color;
                                        int newStyle = floorStyles[styleRow * 22 + 0];
                                        int defaultColor = floorStyles[styleRow * 22 + 1];
                                        roomStyles[slot + 2] = (byte) newStyle;
                                        if (newStyle == work[13]) {
                                            roomStyles[slot + 3] = (byte) work[14];
                                        } else {
                                            roomStyles[slot + 3] = (byte) defaultColor;
                                        }
                                    }
                                } else {
                                    int colorPos = -1;
                                    int colorCount = 0;
                                    for (int entry = 0; entry < 20; entry++) {
                                        int entryColor;
                                        if ((entryColor = floorStyles[styleRow * 22 + 2 + entry]) >= 0) {
                                            colorCount++;
                                        }
                                        if (color == entryColor) {
                                            colorPos = entry;
                                        }
                                    }
                                    if (keys[3] < 0) {
                                        colorPos--;
                                    } else if (keys[4] < 0) {
                                        colorPos++;
                                    } else {
                                        styleChanged = false;
                                    }
                                    if (styleChanged) {
                                        oldStyle = style;
                                        oldColor = color;
                                        if (colorPos < 0) {
                                            colorPos = colorCount - 1;
                                        }
                                        if (colorPos >= colorCount) {
                                            colorPos = 0;
                                        }
                                        int newColor = floorStyles[styleRow * 22 + 2 + colorPos];
                                        roomStyles[slot + 3] = (byte) newColor;
                                    }
                                }
                                if (styleChanged) {
                                    if (oldStyle != -1 && oldColor != -1) {
                                        World.sprites[0].imageCache[oldColor][oldStyle] = null;
                                    }
                                    World.sprites[0].buildImages(roomStyles[slot + 3] & 0xff, roomStyles[slot + 2] & 0xff, roomStyles[slot + 2] & 0xff, -1,
                                            roomStyles[slot + 3] & 0xff);
                                    System.gc();
                                }
                                break;
                            }
                        case 55:
                            {
                                int price = work[16];
                                if (hero.stats[35] < price) {
                                    if (subState == -1) {
                                        Unit.pushMessage(434);
                                        subState = 0;
                                    }
                                    Unit.drawMessage(gfx);
                                    if (firePressed) {
                                        Unit.messageQueue.removeAllElements();
                                        mode = 53;
                                    }
                                } else if (subState == -1) {
                                    Unit.showQuestion(new StringBuffer().append(GLoftMMN.getString(864)).append(" $").append(World.formatMoney(price))
                                            .toString(), (byte) -56);
                                    subState = 0;
                                } else {
                                    drawQuestion(gfx);
                                    if (firePressed) {
                                        if (subState == 0) {
                                            mode = 53;
                                        } else if (subState == 1) {
                                            hero.stats[35] -= price;
                                            mode = 66;
                                        }
                                    }
                                }
                                if (mode == 53) {
                                    // restore the wall and floor that were there before
                                    subState = -1;
                                    int slot = World.roomStyleIndex * 4;
                                    int wallStyle = roomStyles[slot + 0] & 0xff;
                                    int wallColor = roomStyles[slot + 1] & 0xff;
                                    roomStyles[slot + 0] = (byte) work[11];
                                    roomStyles[slot + 1] = (byte) work[12];
                                    for (int half = 0; half < 2; half++) {
                                        if (wallStyle != -1 && wallColor != -1) {
                                            World.sprites[0].imageCache[wallColor][wallStyle + half] = null;
                                        }
                                        World.sprites[0].buildImages(roomStyles[slot + 1] & 0xff, (roomStyles[slot + 0] & 0xff) + half,
                                                (roomStyles[slot + 0] & 0xff) + half, -1, roomStyles[slot + 1] & 0xff);
                                    }
                                    int floorStyle = roomStyles[slot + 2] & 0xff;
                                    int floorColor = roomStyles[slot + 3] & 0xff;
                                    roomStyles[slot + 2] = (byte) work[13];
                                    roomStyles[slot + 3] = (byte) work[14];
                                    if (floorStyle != -1 && floorColor != -1) {
                                        World.sprites[0].imageCache[floorColor][floorStyle] = null;
                                    }
                                    World.sprites[0].buildImages(roomStyles[slot + 3] & 0xff, roomStyles[slot + 2] & 0xff, roomStyles[slot + 2] & 0xff, -1,
                                            roomStyles[slot + 3] & 0xff);
                                    System.gc();
                                }
                                break;
                            }
                        case 56:
                            // Applies the after-purchase amount stored in mode 43.
                            hero.stats[35] = World.moneyBackup[71];
                            subState = -1;
                            mode = nextMode;
                            nextMode = -1;
                            break;
                        case 57:
                            Unit.drawMessage(gfx);
                            if (firePressed) {
                                mode = nextMode;
                                subState = 0;
                            }
                            break;
                        case 59:
                            if (firePressed) {
                                mode = 60;
                            }
                            break;
                        case 62:
                            if (firePressed) {
                                mode = 64;
                            }
                            break;
                        case 63:
                            {
                                boolean colorChanged = true;
                                int paletteCount = sheetGroups[hero.stats[0]][5].paletteCount;
                                int hairColor = hero.stats[5];
                                if (keys[3] < 0) {
                                    hairColor--;
                                } else if (keys[4] < 0) {
                                    hairColor++;
                                } else {
                                    colorChanged = false;
                                }
                                if (hairColor < 0) {
                                    hairColor = paletteCount - 1;
                                }
                                if (hairColor >= paletteCount) {
                                    hairColor = 0;
                                }
                                hero.stats[5] = hairColor;
                                if (colorChanged || subState == 0) {
                                    work[5] = 2;
                                    subState = 1;
                                    shopPanel.setAnim(1);
                                    shopPanel.draw(gfx);
                                }
                                shopFrame.setAnim(15);
                                shopFrame.draw(gfx);
                                shopFrame.update();
                                if (firePressed) {
                                    mode = 65;
                                    subState = -1;
                                }
                                // Back, up or down cancels and restores the colour. keys[13] is
                                // cleared so the same press does not also close the shop further
                                // down.
                                if (keys[13] >= 0 && keys[1] >= 0 && keys[2] >= 0) {
                                    break;
                                }
                                GLoftMMN.playEffect(3);
                                mode = 62;
                                keys[13] = 0;
                                hero.stats[5] = work[16];
                                break;
                            }
                        case 65:
                            if (subState == -1) {
                                Unit.showQuestion(new StringBuffer().append(GLoftMMN.getString(864)).append(" $").append(World.formatMoney(10)).toString(),
                                        (byte) -56);
                                subState = 0;
                                break;
                            }
                            drawQuestion(gfx);
                            if (firePressed) {
                                if (subState == 0) {
                                    hero.stats[5] = work[16];
                                    mode = 63;
                                    break;
                                }
                                if (subState == 1) {
                                    hero.stats[35] -= 10;
                                    mode = 66;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // The overlay is drawn in the list and colour modes once the first frame is
                    // done.
                    if (shopPanel != null && !skipOverlay && subState != 0 && (mode == 59 || mode == 62 || mode == 63 || mode > 39 && mode < 43)) {
                        int savedAnim = shopPanel.anim;
                        shopPanel.setAnim(3);
                        shopPanel.draw(gfx);
                        shopPanel.setAnim(savedAnim);
                    }
                    if (mode != 40 && mode != 59 && mode != 62) {
                        // In modes 42 and 63, back, up or down returns to the list.
                        if ((mode == 42 || mode == 63) && (keys[13] < 0 || keys[1] < 0 || keys[2] < 0)) {
                            GLoftMMN.playEffect(3);
                            if (mode == 42) {
                                mode = 40;
                                subState = 0;
                            } else {
                                mode = 62;
                            }
                        }
                    } else if (keys[13] < 0) {
                        GLoftMMN.playEffect(3);
                        if (mode != 40 && mode != 59) {
                            if (mode == 62) {
                                hero.stats[4] = work[15];
                                hero.stats[5] = work[16];
                            }
                        } else {
                            Unit.restoreOutfit();
                        }
                        mode = 66;
                    }
                    // leaving the shop: free resources step by step, then return to the map
                    if (mode == 66) {
                        // A non-null sprites[4] marks the first frame of the exit and restarts
                        // subState at 0. Steps 1 to 7 follow, one per frame, and step 7 reloads
                        // savedLocation.
                        if (sprites[4] != null) {
                            subState = 0;
                            sprites[4] = null;
                            uiActors[13] = null;
                            uiActors[14] = null;
                            uiActors[15] = null;
                            uiActors[16] = null;
                        } else if (subState == 1) {
                            Unit.loadPlayerSprites(true);
                        } else if (subState == 2) {
                            sheetGroups[0] = null;
                            sheetGroups[1] = null;
                        } else if (subState == 3) {
                            World.unloadObjects();
                        } else if (subState == 4) {
                            if (World.sprites[0] != null) {
                                World.sprites[0].clearImageCache();
                                World.sprites[0].releaseBuffers();
                                World.sprites[0] = null;
                            }
                        } else if (subState == 5) {
                            for (int index = 3; index < World.sprites.length; index++) {
                                if (World.sprites[index] != null) {
                                    World.sprites[index].clearImageCache();
                                    World.sprites[index].releaseBuffers();
                                    World.sprites[index] = null;
                                }
                            }
                        } else if (subState == 6) {
                            World.unloadMap();
                        } else if (subState == 7) {
                            location = pendingLocation;
                            setState(8);
                            mode = 20;
                            nextMode = -1;
                            timer = 0;
                            World.loadStep = 0;
                        }
                        if (subState != 7) {
                            subState++;
                        }
                    }
                    break;
                }
            case 19:
                if (runOptionsScreen(28, 2)) {
                    setState(6);
                    subState = -1;
                }
                break;
            case 20:
                {
                    // credits: scroll one text block at a time
                    if (subState == -1) {
                        // subState is the scroll position: a block is drawn at y 320 - subState.
                        // 640 forces the first block to load.
                        subState = 640;
                        mode = -1;
                        timer = 0;
                        frameCounter = 0;
                        GLoftMMN.loadTextPack("/3", 2);
                        GLoftMMN.closePack();
                        World.bufferImage = Image.createImage(240, 320);
                        World.bufferGraphics = World.bufferImage.getGraphics();
                    }
                    gfx.setClip(0, 0, 240, 320);
                    gfx.setColor(0);
                    gfx.fillRect(0, 0, 240, 320);
                    // The next block loads once the last one has scrolled off the top: subState
                    // reaches 320 + text height. Blocks cycle through 0 to 17.
                    if (subState >= 320 + frameCounter) {
                        timer = 0;
                        subState = 0;
                        mode++;
                        if (0 + mode == 18) {
                            mode = 0;
                        }
                        Graphics buffer = World.bufferGraphics;
                        buffer.setColor(0);
                        buffer.fillRect(0, 0, 240, 320);
                        String block = GLoftMMN.getString(0 + mode);
                        font.measureText(block);
                        frameCounter = SpriteSheet.textHeight;
                        font.drawString(buffer, block, 120, 0, 17, 0);
                    }
                    boolean holding = false;
                    // Pauses while the block's middle is at y 160. The timer gains 83 per frame
                    // until it reaches 1500, which takes 19 frames.
                    if (timer < 1500 && 320 - subState + frameCounter / 2 <= 160) {
                        timer += 83;
                        subState = 320 + frameCounter / 2 - 160;
                        holding = true;
                    }
                    font.drawString(gfx, GLoftMMN.getString(19), 239, 314, 40, 0);
                    sprites[3].paintFrame(gfx, 31, 0, 223, 318, 0, 0, 0);
                    gfx.setClip(0, 0, 240, 301);
                    gfx.drawImage(World.bufferImage, 0, 320 - subState, 20);
                    if (!holding) {
                        // Scrolls 5 px per frame.
                        subState += 5;
                    }
                    if (keys[13] < 0) {
                        System.out.println("Left Key pressed.......");
                        subState = -1;
                        mode = -1;
                        timer = -1;
                        GLoftMMN.playEffect(5);
                        setState(6);
                        GLoftMMN.loadTextPack("/3", 1);
                        GLoftMMN.closePack();
                        World.bufferImage = null;
                        World.bufferGraphics = null;
                    }
                    break;
                }
            case 21:
                {
                    // Two pages, switched by keys[14].
                    short[] pages = {754, 755};
                    gfx.setColor(0);
                    gfx.fillRect(0, 0, 240, 320);
                    if (subState == -1) {
                        subState = 0;
                        GLoftMMN.loadTextPack("/3", 0);
                        GLoftMMN.closePack();
                    }
                    font.drawString(gfx, Unit.wrapText(GLoftMMN.getString(pages[subState]), 192), 120, 160, 3, 0);
                    font.drawString(gfx, GLoftMMN.getString(794), 239, 314, 40, 0);
                    sprites[3].paintFrame(gfx, 31, 0, 223, 318, 0, 0, 0);
                    font.drawString(gfx, GLoftMMN.getString(900), 1, 314, 36, 0);
                    sprites[3].paintFrame(gfx, 31, 0, 17, 318, 0, 0, 0);
                    if (keys[14] < 0) {
                        subState++;
                        subState %= pages.length;
                    }
                    if (keys[13] < 0) {
                        subState = -1;
                        setState(6);
                        GLoftMMN.loadTextPack("/3", 1);
                        GLoftMMN.closePack();
                    }
                    break;
                }
            case 23:
                {
                    int code = 0;
                    // Only the keys listed here reach LinkMenu.handleKey; any other key passes
                    // 0.
                    switch (linkMenuKey) {
                        case 21:
                            code = 21;
                            break;
                        case 23:
                            code = 23;
                            break;
                        case 24:
                            code = 24;
                            break;
                        case 25:
                            code = 25;
                            break;
                        case 26:
                            code = 26;
                            break;
                        case 32:
                            code = 32;
                            break;
                        default:
                            if (linkMenuKey == 11) {
                                code = 11;
                                break;
                            }
                            if (linkMenuKey >= 1 && linkMenuKey <= 10) {
                                code = 1 + (linkMenuKey - 1);
                            }
                            break;
                    }
                    boolean finished = LinkMenu.handleKey(code);
                    if (LinkMenu.pendingUrl != null) {
                        final String url = LinkMenu.pendingUrl;
                        LinkMenu.pendingUrl = null;
                        try {
                            // The request runs on its own thread. pendingUrl is cleared before
                            // it starts, so it is issued only once. A true result from
                            // platformRequest means the MIDlet must exit.
                            new Thread() {
                                public final void run() {
                                    try {
                                        if (GLoftMMN.instance.platformRequest(url)) {
                                            GLoftMMN.instance.destroyApp(true);
                                        }
                                        return;
                                    } catch (Throwable ignored) {
                                        return;
                                    }
                                }
                            }.start();
                        } catch (Exception ignored) {}
                    }
                    if (finished) {
                        subState = -1;
                        mode = -1;
                        timer = -1;
                        GLoftMMN.playEffect(5);
                        setState(6);
                    }
                    LinkMenu.paint(gfx);
                    linkMenuKey = 0;
                    break;
                }
            default:
                break;
        }
        // States above 7 get a 15 x 2 black strip at the top left every frame.
        if (state > 7) {
            gfx.setColor(0);
            gfx.fillRect(0, 0, 15, 2);
        }
    }
	
	private static void vibrate(int duration) {
		if (vibration == 1) {
			try {
				Display.getDisplay(GLoftMMN.instance).vibrate(duration);
			}catch(Exception ex) {
				// vibration is optional
			}
		}
	}
	
	Game() {
		Startup.init();
		
		keys = new byte[15];
		keyEvents = new byte[15];
		setState(0);
	}
	
	public final void hideNotify() {
		paused = true;
		// Releases are not delivered while hidden, so held keys would otherwise stay stuck.
		clearKeys();
		if (GLoftMMN.currentPlayer >= 0) {
			if (GLoftMMN.streamSeq_IsPlaying(GLoftMMN.currentPlayer)) {
				GLoftMMN.player_pause(GLoftMMN.currentPlayer);
				soundPausedOnHide = true;
			}
		}
	}
	
	public final void showNotify() {
		if (soundPausedOnHide) {
			soundPausedOnHide = false;
			if (state != 20) {
				GLoftMMN.playEffect(GLoftMMN.requestedSound);
			}else {
				GLoftMMN.currentPlayer = -1;
			}
		}
		
		fullRedraw = true;
		paused = false;
		forceRightOption = true;
		// Resetting the timestamp keeps the hidden time out of the next frameDelta.
		lastStamp = System.currentTimeMillis();
	}
	
	static void shutdown() {
		state = -1;
	}
	
	public final void run() {
		setCommandListener(null);
		setFullScreenMode(true);
		
		busy = true;
		while (state >= 0) {
			frameStartMs = System.currentTimeMillis();
			
			if(!paused) {
				repaint();
				serviceRepaints();
			}
			
			// cap the frame rate at roughly 15 fps
			long elapsed;
			// No wait when the clock jumped backwards or the frame took over a second.
			if((elapsed = System.currentTimeMillis() - frameStartMs) < 1000L && elapsed >= 0L) {
				while (System.currentTimeMillis() - frameStartMs < 66L) {
					Thread.yield();
				}
			}
		}

		GLoftMMN.instance.destroyApp(true);
	}

	public final void paint(Graphics g) {
		paintFrame(g);
	}

	private void paintFrame(Graphics g) {
		if (!busy) {
			return;
		}
		
		if(paused) {
			return;
		}
		
		now = System.currentTimeMillis();
		deltaTime = now - lastStamp;
		lastStamp = now;
		frameCount += 1L;
		
		try {
			gfx = g;
			paintState();
		}catch(Exception e) {
			e.printStackTrace();
		}

		// Keys are sampled after drawing, so each frame draws with the previous frame's input.
		updateKeys();
		GLoftMMN.mm_execute_actions();
		fullRedraw = false;
		forceRightOption = false;
	}
	

	/**
	 * Presses while the count is positive are ignored, so auto-repeat cannot restart the hold
	 * count. A negative count (released but not yet consumed) restarts at 1.
	 */
	protected final void keyPressed(int keyCode) {
		linkMenuKey = mapKeyCode(keyCode);
		
		byte keyIndex = keyToIndex(keyCode);
		if (keyEvents[keyIndex] > 0) {
			return;
		}
		if (keyEvents[keyIndex] < 0) {
			keyEvents[keyIndex] = 0;
		}
		if (keyEvents[keyIndex] < 126) {
			keyEvents[keyIndex]++;
		}
		
	}

	
	protected final void keyReleased(int keyCode) {
		byte keyIndex = keyToIndex(keyCode);
		if (keyEvents[keyIndex] > 0) {
			if (keyEvents[keyIndex] == 1) {
				tappedKey = keyIndex;
			}
			// Negating keeps the hold length and marks the release for one frame. tappedKey
			// is set only when the key was pressed and released before updateKeys ran.
			keyEvents[keyIndex] *= -1;
		}

	}

	
	/**
	 * Unknown codes map to index 0. isArrowKey is set as a side effect of every call. Digit keys
	 * 2, 4, 6 and 8 share indices 1 to 4 with the direction codes.
	 */
	private static byte keyToIndex(int code) {
		byte out = 0;
		isArrowKey = false;
		switch(code) {
			case -6:
				out = 14;
				break;
			case -7:
				out = 13;
				break;
			case 53:
				out = 5;
				break;
			default:
				int absCode = Math.abs(code);
				if(absCode == 1) {
					out = 1;
					isArrowKey = true;
				}else if(absCode == 3) {
					out = 3;
					isArrowKey = true;
				}else if(absCode == 4) {
					out = 4;
					isArrowKey = true;
				}else if(absCode == 2) {
					out = 2;
					isArrowKey = true;
				}else if(absCode == 5) {
					out = 5;
					isArrowKey = true;
				}else if(absCode == 35) {
					out = 12;
				}else if(absCode == 42) {
					out = 11;
				}else if(absCode == 48) {
					out = 6;
				}else if(absCode == 49) {
					out = 7;
				}else if(absCode == 50) {
					out = 1;
				}else if(absCode == 51) {
					out = 8;
				}else if(absCode == 52) {
					out = 3;
				}else if(absCode == 54) {
					out = 4;
				}else if(absCode == 55) {
					out = 9;
				}else if(absCode == 56) {
					out = 2;
				}else if(absCode == 57) {
					out = 10;
				}
		}
		
		return out;
	}
	
	
	private static void updateKeys() {
		for (int i = 0; i < 15; i++) {
			keys[i] = keyEvents[i];
			
			if (i == 5) {
				firePressed = false;
				// True only on the frame the action key goes down or on a quick release.
				if (keyEvents[i] == 1 || keyEvents[i] == -1) {
					firePressed = true;
				}
			}
			
			// Counts stop at 126, below the byte limit, so negating one stays in range. A release
			// is cleared after one frame.
			if (keyEvents[i] != 0) {
				if (keyEvents[i] < 0) {
					keyEvents[i] = 0;
				} else if (keyEvents[i] < 126) {
					keyEvents[i]++;
					// soft keys only register for a single frame
					if (i >= 13) {
						keyEvents[i] *= -1;
					}
				}
			} 
		}
	}
	
	
	private static void clearKeys() {
		for (int i = 0; i < 15; i++) {
			keys[i] = 0;
			keyEvents[i] = 0;
		}
	}

	private static void drawPlayerPreview(Graphics g, int x, int y) {
		uiActors[17].sprite.paintFrame(g, 86, 0, x, y, 0, 0, 0);
		Actor actor;
		// positions are kept in 8.8 fixed point
		(actor = actors[0]).x = x << 8;
		actor.y = y << 8;
		actor.sprite.currentPalette = units[0].memory[15];
		actor.draw(g);
		actor.update();
		if (actor.isFinished()) {
			previewAnims[0]++;
			// previewAnims[0] is a cursor over entries 1..length-1. With length 4, it cycles 0, 1, 2 and
			// reads entries 1 to 3.
			previewAnims[0] %= previewAnims.length - 1;
			actor.setAnim(previewAnims[previewAnims[0] + 1]);
		}
		
	}

    // Draws one element of the current menu layout; actor positions are kept in 8.8 fixed point.
    static void drawLayoutItem(Graphics graphics, int itemId, int centerFlag, int rightFlag, int x, int y) {
        int iconId = -1;
        int textId = -1;
        String text = null;
        int layoutId;
        if (state == 18) {
            // In state 18 the layout depends on work[0]: -1 selects the whole-list layout
            // of uiActors[13], and any row number selects the per-row layout of uiActors[14].
            if (work[0] == -1) {
                layoutId = uiActors[13].anim;
            } else {
                layoutId = uiActors[14].anim;
            }
        } else {
            layoutId = uiActors[7].anim;
        }
        int textStyle = 0;
        int anchor;
        // MIDP anchors: 17 is HCENTER|TOP, 24 is RIGHT|TOP and 20 is LEFT|TOP. A flag counts as
        // set only when it equals 255.
        if (centerFlag == 255) {
            anchor = 17;
        } else if (rightFlag == 255) {
            anchor = 24;
        } else {
            anchor = 20;
        }
        // The clip is reset to the full 240x320 screen, so earlier clipping cannot cut off this
        // item.
        graphics.setClip(0, 0, 240, 320);
        // Layout 24 draws nothing. The code falls through to the shared text/icon step with
        // everything unset.
        if (layoutId != 24) {
            if (layoutId == 25) {
                Actor marker = uiActors[5];
                // Left and right anchors are swapped because x is mirrored below. A right-aligned
                // item therefore becomes left-aligned at 240 - x.
                if (centerFlag == 255) {
                    anchor = 17;
                } else if (rightFlag == 255) {
                    anchor = 20;
                } else {
                    anchor = 24;
                }
                // this layout is mirrored horizontally
                x = 240 - x;
                // Substate 63 of state 17 swaps in its own texts for items 1 and 4.
                int isSpecial = state == 17 && subState == 63 ? 1 : 0;
                // 1 when there is no previous menu to return to: nextMode is 0 or 21, or mode is
                // 0. Otherwise 0.
                int noLastMenu = nextMode != 0 && mode != 0 && nextMode != 21 ? 0 : 1;
                // Menu 25 draws nothing for this layout.
                if (mode != 25) {
                    switch (itemId) {
                        case 1:
                            if (isSpecial != 0) {
                                textId = 908;
                                break;
                            }
                            // Item 1 shows text 0 only in states 15 and 16, and never on menu 77.
                            if (state != 16 && state != 15 || mode == 77) {
                                break;
                            }
                            textId = 0;
                            break;
                        case 2:
                            // States 15 and 16 and substate 63 draw only the marker frame. In
                            // state 17 and on menu 67 nothing is drawn.
                            if (state != 16 && isSpecial == 0 && state != 15) {
                                if (state != 17 && mode != 67) {
                                    uiActors[10].setAnim(3);
                                    // Actor positions are 8.8 fixed point, so x = 100 becomes
                                    // 25600.
                                    uiActors[10].x = x << 8;
                                    uiActors[10].y = y << 8;
                                    uiActors[10].draw(graphics);
                                    // State 18 and menus 3, 4, 34 and 16 replace the animated
                                    // marker with text 0. It is anchored RIGHT|BOTTOM (40) at x =
                                    // 238, 8 pixels above y, next to the static marker frame.
                                    if (state != 18 && mode != 3 && mode != 4 && mode != 34 && mode != 16) {
                                        marker.anim = -1;
                                        marker.setAnim(0);
                                        marker.x = x << 8;
                                        marker.y = y << 8;
                                        marker.draw(graphics);
                                        break;
                                    }
                                    font.drawString(graphics, GLoftMMN.getString(0), 238, y - 8, 40, 0);
                                    marker.sprite.paintFrame(graphics, 31, 0, x, y, 0, 0, 0);
                                }
                                break;
                            }
                            if (mode != 77) {
                                marker.sprite.paintFrame(graphics, 31, 0, x, y, 0, 0, 0);
                            }
                            break;
                        case 3:
                            // Java binds && before ||, so the marker is skipped in two cases. The
                            // first is state 8 when mode is not 67 and noLastMenu is 0. The
                            // second is state 16 when mode is not 77 and the hint condition
                            // fails. The hint condition needs menu 27, no skipHint, progress[31]
                            // == 0, and unit 14 unlocked and unused or unit 7 or 28 unlocked. In
                            // every other state the marker is drawn.
                            if (mode != 67 && noLastMenu != 1 && state == 8 || (mode != 27 || noContacts
                                    || World.storyState[31] != 0
                                    || (Unit.achieved[14] != 1 || Unit.achievedSet[14]) && Unit.achieved[7] != 1
                                            && Unit.achieved[28] != 1) && mode != 77
                                    && state == 16) {
                                break;
                            }
                            marker.sprite.paintFrame(graphics, 31, 0, x, y, 0, 0, 0);
                            break;
                        case 4:
                            if (state == 15) {
                                textId = 401;
                                break;
                            }
                            if (state == 17 && subState == 63) {
                                textId = 849;
                                break;
                            }
                            if (state == 17) {
                                textId = 848;
                                break;
                            }
                            // The hint text 874 appears only on menu 27 while progress[31] is 0
                            // and skipHint is false. At least one of units 14, 7 or 28 must also
                            // be unlocked. Otherwise item 4 stays blank.
                            if (mode == 27 && World.storyState[31] == 0) {
                                if (Unit.achieved[14] != 1 && Unit.achieved[7] != 1 && Unit.achieved[28] != 1
                                        || noContacts) {
                                    break;
                                }
                                textId = 874;
                                break;
                            }
                            if (mode == 77) {
                                textId = 849;
                                break;
                            }
                            if (mode == 67) {
                                textId = 849;
                                break;
                            }
                            // Text 796 shows only outside state 16 when noLastMenu is 1. In every
                            // other case item 4 stays blank.
                            if (state != 16 && noLastMenu != 0) {
                                textId = 796;
                            }
                            break;
                        default:
                            break;
                    }
                }
            } else if (layoutId == 27 && itemId == 1) {
                iconId = 39;
            } else if (layoutId == 29 && itemId == 2) {
                iconId = 40;
            } else if (layoutId == 26 && itemId == 2) {
                // Masked to 0..255 so the id is never negative and the icon is always drawn.
                iconId = Unit.actionKind & 0xff;
            } else if (layoutId == 47) {
                switch (itemId) {
                    case 2:
                        graphics.drawImage(backgroundImage, 0, 0, 20);
                        break;
                    case 3:
                        {
                            Actor hero;
                            // The hero is drawn only once its first sprite image is loaded, and
                            // never in state 7 or while World is loading.
                            if (state != 7 && !World.loadingFlag && (hero = actors[0]).sprite.imageCache != null
                                    && hero.sprite.imageCache[0] != null) {
                                uiActors[17].sprite.paintFrame(graphics, 86, 0, x, y, 0, 0, 0);
                                hero.setAnim(0);
                                hero.x = x << 8;
                                hero.y = y << 8;
                                // The hero actor is tinted with the palette chosen by unit 0.
                                hero.sprite.currentPalette = units[0].memory[15];
                                hero.draw(graphics);
                            }
                            break;
                        }
                    case 4:
                        if (Unit.noticeText != null) {
                            // The flag test is equivalent to a nonzero check of bit 0x100. Text
                            // 913 replaces the message only while focus is on index 0.
                            if ((Unit.noticeFlags & 0x100) == 256 && introState == 0) {
                                text = Unit.wrapText(GLoftMMN.getString(913), 215);
                            } else {
                                text = Unit.wrapText(Unit.noticeText, 215);
                            }
                            // The message is forced to the centre of the 240-pixel screen,
                            // whatever x was given.
                            anchor = 17;
                            x = 120;
                        }
                        break;
                    default:
                        break;
                }
            } else if (layoutId == 48) {
                if (itemId == 5) {
                    textStyle = 1;
                    text = Unit.wrapText(GLoftMMN.getString(820), 229);
                }
            } else if (layoutId == 49) {
                // Item 0 is the title, text 821. Items from 1 upward index one of two text runs
                // chosen by stats[0]: item 3 gives 824 when stats[0] is 0, and 927 otherwise.
                if (itemId > 0) {
                    if (units[0].stats[0] == 0) {
                        textId = 822 + (itemId - 1);
                    } else {
                        textId = 925 + (itemId - 1);
                    }
                } else {
                    textId = 821;
                }
            } else if (layoutId == 50) {
                if (itemId == 1) {
                    // The selector sits 21 pixels above the item's anchor point.
                    drawPlayerPreview(graphics, x, y - 21);
                }
            } else if (layoutId == 51) {
                if (itemId == 2) {
                    text = Unit.wrapText(GLoftMMN.getString(828), 229);
                }
            } else {
                switch (state) {
                    case 15:
                        textStyle = 0;
                        switch (itemId) {
                            case 1:
                                textId = 862;
                                break;
                            case 2:
                                {
                                    int frame = 1;
                                    // Frame 0, 2, 3 or 1 for none, medium, high, or any other
                                    // status.
                                    if (World.isNight()) {
                                        frame = 0;
                                    } else if (World.isDusk()) {
                                        frame = 3;
                                    } else if (World.isDawn()) {
                                        frame = 2;
                                    }
                                    sprites[5].paintFrame(graphics, frame, 0, x, y, 0, 0, 0);
                                    break;
                                }
                            case 10:
                                break;
                            default:
                                {
                                    int frame = 22;
                                    int blink = 0;
                                    int count = 0;
                                    // Counts units in this zone that are both unlocked and
                                    // available, with zone = itemId - 3, so item 5 is zone 2.
                                    // Scans the first 39 units. When the count is 0 the zone is
                                    // drawn with frame 96.
                                    for (int i = 0; i < 39; i++) {
                                        if (Unit.locationDistrict[i] == itemId - 3 && Unit.achieved[i] == 1 && Unit.unlocked[i] == 1) {
                                            count++;
                                        }
                                    }
                                    if (subState == itemId - 3) {
                                        frame = 23;
                                    } else if (Unit.targetZone == itemId - 3) {
                                        // Blinks on a 12-tick cycle: phase 0 for 6 ticks, then
                                        // phase 1 for 6 ticks.
                                        blink = frameCounter % 12 < 6 ? 0 : 1;
                                        frame = 24;
                                    } else if (count == 0) {
                                        frame = 96;
                                    }
                                    // Frame 96 comes from iconFonts[1] and the zone frames from
                                    // iconFonts[0].
                                    if (frame == 96) {
                                        sprites[1].paintFrame(graphics, 96, 0, x, y, 0, 0, 0);
                                    } else {
                                        sprites[0].paintFrame(graphics, frame, blink, x, y, 0, 0, 0);
                                    }
                                    if (frame == 24) {
                                        sprites[1].paintFrame(graphics, 88, blink, x, y, 0, 0, 0);
                                    }
                                    if (frame == 23) {
                                        int[] rect = {0, 0, 0, 0};
                                        // The rect is returned in the same 8.8 units as the
                                        // position passed, so the pointer lands on the frame's
                                        // horizontal centre and top edge without further shifting.
                                        sprites[0].computeSequenceBounds(rect, frame, 0, x << 8, y << 8, 0, 0, 0);
                                        Actor pointer;
                                        (pointer = uiActors[2]).x = (rect[0] + rect[2]) / 2;
                                        pointer.y = rect[1];
                                        pointer.draw(graphics);
                                        pointer.update();
                                        // Once animation 2 of the pointer finishes it switches to
                                        // animation 3, and stays there on later frames.
                                        if (pointer.anim == 2 && pointer.isFinished()) {
                                            pointer.setAnim(3);
                                        }
                                    }
                                    // Marks the current location's district, visible 8 of
                                    // every 12 frames.
                                    if (itemId - 3 == Unit.locationDistrict[location] && frameCount % 12L < 8L) {
                                        sprites[0].paintFrame(graphics, 26, 0, x, y, 0, 0, 0);
                                    }
                                    // Frame 25 marks zone 2 once progress[0] reaches 30, and zone
                                    // 0 before that.
                                    if ((World.storyState[0] >= 30 ? 1 : 0) == 1 && itemId - 3 == 2
                                            || (World.storyState[0] >= 30 ? 1 : 0) == 0 && itemId - 3 == 0) {
                                        sprites[0].paintFrame(graphics, 25, 0, x, y, 0, 0, 0);
                                    }
                                    // progress[24] is read as a unit index only while progress[25]
                                    // is not -1.
                                    if (World.storyState[25] != -1) {
                                        byte unitIndex = World.storyState[24];
                                        if (itemId - 3 == Unit.locationDistrict[unitIndex]) {
                                            sprites[1].paintFrame(graphics, 94, 0, x, y, 0, 0, 0);
                                        }
                                    }
                                    break;
                                }
                        }
                        break;
                    case 16:
                        {
                            Unit player = units[0];
                            switch (mode) {
                                case 24:
                                    if (layoutId == 13) {
                                        switch (itemId) {
                                            case 12:
                                                textId = 859;
                                                break;
                                            case 13:
                                                textStyle = 1;
                                                text = new StringBuffer().append(GLoftMMN.getString(860)).append(" ")
                                                        .append(GLoftMMN.getString(units[4].stats[1])).toString();
                                                break;
                                            case 14:
                                                {
                                                    textStyle = 1;
                                                    Unit.wrapText(Unit.noticeText, 240 - x * 2);
                                                    anchor = 17;
                                                    // The message is re-trimmed to 212 pixels and
                                                    // centred at x = 112, regardless of the x passed.
                                                    x = 112;
                                                    text = Unit.wrapText(Unit.noticeText, 212);
                                                    break;
                                                }
                                            case 15:
                                                {
                                                    Image image = Unit.icons[3];
                                                    // Anchor 20 is LEFT|TOP, so subtracting half the
                                                    // size centres the portrait on (x, y).
                                                    graphics.drawImage(image, x - image.getWidth() / 2,
                                                            y - image.getHeight() / 2, 20);
                                                    break;
                                                }
                                            default:
                                                break;
                                        }
                                    }
                                    break;
                                case 25:
                                    if (layoutId == 15) {
                                        // work[0] selects among actors[1] onward here, so
                                        // it must be 0 or more.
                                        Unit other = units[1 + work[0]];
                                        textStyle = 1;
                                        switch (itemId) {
                                            case 14:
                                                textStyle = 0;
                                                textId = 856;
                                                break;
                                            case 15:
                                                textId = other.stats[1];
                                                break;
                                            case 16:
                                                // Text 857 appears only when work[2], [3] and
                                                // [4] sum to exactly 3, and 858 otherwise.
                                                if (work[2] + work[3] + work[4] == 3) {
                                                    textId = 857;
                                                    break;
                                                }
                                                textId = 858;
                                                break;
                                            case 17:
                                                {
                                                    Image image = Unit.icons[work[0]];
                                                    graphics.drawImage(image, x - image.getWidth() / 2,
                                                            y - image.getHeight() / 2, 20);
                                                    break;
                                                }
                                            case 18:
                                                // Two texts per entry: work[0] = 2 uses text
                                                // 810. The width 240 - 2x keeps the same margin on
                                                // both sides.
                                                text = Unit.wrapText(GLoftMMN.getString(806 + work[0] * 2), 240 - x * 2);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    break;
                                case 26:
                                    {
                                        // Items 20-23, 24-27 and 33-36 are the four visible rows,
                                        // scrolled by work[0]. Item 22 with work[0]
                                        // = 1 reads indexTable[3]. indexTable must hold at least
                                        // work[0] + 4 entries.
                                        int slot = itemId + work[0];
                                        if (itemId >= 20 && itemId <= 23) {
                                            slot -= 20;
                                            textId = 180 + statList[slot];
                                            break;
                                        }
                                        if (itemId >= 24 && itemId <= 27) {
                                            slot -= 24;
                                            World.drawItem(graphics, statList[slot], x, y, 5);
                                            break;
                                        }
                                        if (itemId >= 33 && itemId <= 36) {
                                            slot -= 33;
                                            textStyle = 1;
                                            text = Integer.toString(player.stats[statList[slot]]);
                                            break;
                                        }
                                        switch (itemId) {
                                            case 19:
                                                text = playerName;
                                                break;
                                            case 28:
                                                // Icons 84 onward are chosen by the unit's stats[0].
                                                iconId = 84 + player.stats[0];
                                                break;
                                            case 29:
                                                iconId = 79;
                                                break;
                                            case 30:
                                                iconId = 92;
                                                break;
                                            case 31:
                                                iconId = 62;
                                                break;
                                            case 32:
                                                iconId = 95;
                                                break;
                                            case 37:
                                                textStyle = 1;
                                                text = World.formatMoney(player.stats[35]);
                                                break;
                                            case 38:
                                                textId = 886;
                                                break;
                                            case 39:
                                                text = Integer.toString(player.stats[36]);
                                                break;
                                            case 40:
                                                text = Integer.toString(player.stats[37]);
                                                break;
                                            case 41:
                                                text = Integer.toString(player.stats[38]);
                                                break;
                                            case 42:
                                                actors[0].sprite.currentPalette = player.memory[15];
                                                actors[0].sprite.paintFrame(graphics, 0, 0, x, y, 0, 0, 0);
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                case 27:
                                    {
                                        if (layoutId == 20) {
                                            textStyle = 1;
                                            switch (itemId) {
                                                case 8:
                                                    textStyle = 0;
                                                    textId = 802;
                                                    break;
                                                case 9:
                                                    textId = 873;
                                                    break;
                                                case 10:
                                                    textId = 803;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        }
                                        // work[0] indexes contacts, which gives the actor
                                        // index to show.
                                        Unit other = units[Unit.contacts[work[0]]];
                                        switch (itemId) {
                                            case 3:
                                                iconId = 84 + other.stats[0];
                                                break;
                                            case 4:
                                                if (layoutId == 21) {
                                                    textStyle = 1;
                                                }
                                                textId = other.stats[1];
                                                break;
                                            case 5:
                                                Unit.drawRelationshipBar(graphics, other, x, y);
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                default:
                                    break;
                            }
                            break;
                        }
                    case 17:
                        {
                            Unit player = units[0];
                            int gridBase;
                            // gridBase is 7 + 2 * stats[0], so grid comes back to stats[0]:
                            // stats[0] = 1 gives 9, then (9 - 7) / 2 = 1.
                            int grid = ((gridBase = 7 + player.stats[0] * 2) - 7) / 2;
                            if (layoutId == 33) {
                                switch (itemId) {
                                    case 25:
                                        textId = 814;
                                        break;
                                    case 27:
                                        textId = 180;
                                        break;
                                    case 29:
                                        textId = 181;
                                        break;
                                    case 30:
                                        iconId = 84 + player.stats[0];
                                        break;
                                    case 31:
                                        text = playerName;
                                        break;
                                    case 33:
                                        textId = 884;
                                        break;
                                    case 35:
                                        // The stored values are offsets. stats[4] and stats[6]
                                        // display one higher and stats[8] two higher, so a stored
                                        // 0 shows as "1", "1" and "2".
                                        text = new StringBuffer().append("").append(player.stats[4] + 1).toString();
                                        break;
                                    case 36:
                                        text = new StringBuffer().append("").append(player.stats[6] + 1).toString();
                                        break;
                                    case 37:
                                        text = new StringBuffer().append("").append(player.stats[8] + 2).toString();
                                        break;
                                    case 38:
                                        // Each part reads its own sheet of the grid and its own
                                        // palette column: sheet 5 with column 2, and sheets 2 and
                                        // 4 with column 5.
                                        graphics.setColor(sheetGroups[grid][5].palettes[player.stats[5]][2]);
                                        graphics.fillRect(x, y, 23, 12);
                                        break;
                                    case 39:
                                        graphics.setColor(sheetGroups[grid][2].palettes[player.stats[7]][5]);
                                        graphics.fillRect(x, y, 23, 12);
                                        break;
                                    case 40:
                                        graphics.setColor(sheetGroups[grid][4].palettes[player.stats[9]][5]);
                                        graphics.fillRect(x, y, 23, 12);
                                        break;
                                    case 42:
                                        textId = 192;
                                        break;
                                    case 43:
                                        // palette holds 8 colours, so stats[12] must be 0 to 7.
                                        graphics.setColor(palette[player.stats[12]]);
                                        graphics.fillRect(x, y, 23, 12);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            if (layoutId == 34 && itemId == 1 || layoutId == 41 && itemId == 2) {
                                Actor hero;
                                (hero = actors[0]).x = x << 8;
                                hero.y = y << 8;
                                hero.sprite.currentPalette = player.memory[15];
                                hero.draw(graphics);
                                hero.update();
                                // cycle through the animation sequence stored after the index byte
                                if (hero.isFinished()) {
                                    // previewAnims[0] wraps over 0..length-2, so with 4 bytes
                                    // the animations played are previewAnims[1], [2], [3],
                                    // then [1] again. The table needs at least 2 bytes;
                                    // with 1 the modulo divides by zero.
                                    previewAnims[0]++;
                                    previewAnims[0] %= previewAnims.length - 1;
                                    hero.setAnim(previewAnims[previewAnims[0] + 1]);
                                }
                                break;
                            }
                            // Substate 0, substates 1 and 63, substate 2 and the remaining
                            // substates each show a different set of items.
                            if (subState == 0) {
                                textStyle = 1;
                                if (itemId == 2) {
                                    textId = 180;
                                    break;
                                }
                                if (itemId == 3) {
                                    iconId = 84 + player.stats[0];
                                }
                                break;
                            }
                            if (subState != 1 && subState != 63) {
                                if (subState == 2) {
                                    textStyle = 1;
                                    textId = 884;
                                    break;
                                }
                                if (layoutId == 44) {
                                    if (itemId == 5) {
                                        graphics.setColor(sheetGroups[grid][5].palettes[player.stats[5]][2]);
                                        graphics.fillRect(x, y, 23, 12);
                                        break;
                                    }
                                    if (itemId == 6) {
                                        graphics.setColor(sheetGroups[grid][2].palettes[player.stats[7]][5]);
                                        graphics.fillRect(x, y, 23, 12);
                                        break;
                                    }
                                    if (itemId == 7) {
                                        graphics.setColor(sheetGroups[grid][4].palettes[player.stats[9]][5]);
                                        graphics.fillRect(x, y, 23, 12);
                                    }
                                    break;
                                }
                                if (layoutId == 45) {
                                    if (itemId == 3) {
                                        graphics.setColor(palette[player.stats[12]]);
                                        graphics.fillRect(x, y, 23, 12);
                                        break;
                                    }
                                    if (itemId == 4) {
                                        textStyle = 1;
                                        textId = 192;
                                    }
                                }
                                break;
                            }
                            textStyle = 1;
                            if (itemId == 2) {
                                textId = 181;
                                break;
                            }
                            if (itemId == 3) {
                                text = playerName;
                            }
                            break;
                        }
                    case 18:
                        {
                            Unit player = units[0];
                            int gridBase;
                            int grid = ((gridBase = 7 + player.stats[0] * 2) - 7) / 2;
                            int selection = work[1];
                            switch (mode) {
                                case 40:
                                case 41:
                                case 42:
                                case 56:
                                case 59:
                                case 60:
                                case 62:
                                case 63:
                                case 64:
                                    {
                                        // 1 when work[2] selects list 0. It picks which
                                        // argument of getOwnedColor carries the entry.
                                        int firstList = work[2] == 0 ? 1 : 0;
                                        // work[0] == -1 marks the list itself being drawn
                                        // rather than one row. Each loop below sets it to the row
                                        // number only while that row's button paints, so items
                                        // drawn for the row take their layout from uiActors[14] and
                                        // read the row at the end of this case. It must be reset
                                        // to -1 after the loop, or the next frame would skip the
                                        // list branch.
                                        if (work[0] == -1) {
                                            if (layoutId == 2) {
                                                switch (itemId) {
                                                    case 10:
                                                        for (int row = 0; row < 9; row++) {
                                                            int anim = 9;
                                                            int entry;
                                                            // Entries run 9 per page and rows sit 22 pixels
                                                            // apart. Page 1, row 2 gives entry 11 drawn at y +
                                                            // 44. The highlighted row's top-left is kept in
                                                            // work[6] and [7].
                                                            if ((entry = row + work[3] * 9) == work[1]) {
                                                                anim = 11;
                                                                work[6] = x;
                                                                work[7] = y + row * 22;
                                                            }
                                                            // Uses <= so entries 0 through idCount are shown,
                                                            // which is idCount + 1 buttons, with entry 0
                                                            // included.
                                                            if (entry <= shopListSize) {
                                                                Actor button;
                                                                (button = uiActors[14]).setAnim(anim);
                                                                button.x = x << 8;
                                                                button.y = y + row * 22 << 8;
                                                                work[0] = row;
                                                                button.draw(graphics);
                                                            }
                                                        }
                                                        work[0] = -1;
                                                        // The >= 2 test adds nothing to == 2. A selection is
                                                        // applied only when work[5] is exactly 2.
                                                        if (work[5] >= 2 && work[5] == 2) {
                                                            // Selection 0 passes 0 straight through. Any other
                                                            // selection passes the stored value plus one, so
                                                            // selection 3 with choiceValues[2] = 7 passes 8.
                                                            if (selection == 0) {
                                                                previewStyle(0);
                                                            } else {
                                                                previewStyle(choiceValues[selection - 1] + 1);
                                                            }
                                                        }
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break;
                                            }
                                            if (layoutId == 1) {
                                                switch (itemId) {
                                                    case 12:
                                                        for (int row = 0; row < 9; row++) {
                                                            int entry;
                                                            int anim;
                                                            if ((entry = row + work[3] * 9) == work[1]) {
                                                                anim = 11;
                                                                work[6] = x;
                                                                work[7] = y + row * 22;
                                                            } else {
                                                                anim = 10;
                                                            }
                                                            // Shows exactly info[1] entries, 0 to info[1] - 1.
                                                            // When info[1] is 0, no button is drawn.
                                                            if (entry <= units[0].memory[1] - 1) {
                                                                Actor button;
                                                                (button = uiActors[14]).setAnim(anim);
                                                                button.x = x << 8;
                                                                button.y = y + row * 22 << 8;
                                                                work[0] = row;
                                                                button.draw(graphics);
                                                            }
                                                        }
                                                        work[0] = -1;
                                                        break;
                                                    case 13:
                                                        if (work[5] >= 2 && work[5] == 2) {
                                                            previewStyle(selection);
                                                        }
                                                        break;
                                                    case 14:
                                                        if (mode == 63) {
                                                            work[0] = 1;
                                                            Actor button;
                                                            (button = uiActors[14]).setAnim(14);
                                                            button.x = x << 8;
                                                            button.y = y << 8;
                                                            button.draw(graphics);
                                                            work[0] = -1;
                                                        }
                                                        break;
                                                    case 15:
                                                        if (mode != 63) {
                                                            int colorIndex = player.stats[5];
                                                            graphics.setColor(sheetGroups[grid][5].palettes[colorIndex][2]);
                                                            graphics.fillRect(x, y, 23, 12);
                                                        }
                                                        break;
                                                    case 16:
                                                        textStyle = 1;
                                                        textId = 850;
                                                        break;
                                                    case 17:
                                                        iconId = 79;
                                                        break;
                                                    case 18:
                                                        textStyle = 1;
                                                        text = World.formatMoney(10);
                                                        break;
                                                    case 20:
                                                        textStyle = 1;
                                                        textId = 170;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break;
                                            }
                                            if (layoutId == 0) {
                                                switch (itemId) {
                                                    case 12:
                                                        for (int row = 0; row < 9; row++) {
                                                            int anim = 9;
                                                            int entry;
                                                            if ((entry = row + work[3] * 9) == work[1]) {
                                                                anim = 11;
                                                                work[6] = x;
                                                                work[7] = y + row * 22;
                                                            } else if (entry == 0
                                                                    || firstList == 1 && Unit.getOwnedColor(entry - 1, -1) != -1
                                                                    || firstList == 0 && Unit.getOwnedColor(-1, entry - 1) != -1) {
                                                                anim = 10;
                                                            }
                                                            // Strict less-than: work[4] is the entry
                                                            // count, so entries 0 to work[4] - 1 are
                                                            // drawn.
                                                            if (entry < work[4]) {
                                                                Actor button;
                                                                (button = uiActors[14]).setAnim(anim);
                                                                button.x = x << 8;
                                                                button.y = y + row * 22 << 8;
                                                                work[0] = row;
                                                                button.draw(graphics);
                                                            }
                                                        }
                                                        work[0] = -1;
                                                        break;
                                                    case 13:
                                                        if (work[5] >= 2 && work[5] == 2) {
                                                            previewStyle(selection);
                                                        }
                                                        break;
                                                    case 14:
                                                        if (mode == 42) {
                                                            work[0] = 1;
                                                            Actor button;
                                                            (button = uiActors[14]).setAnim(14);
                                                            button.x = x << 8;
                                                            button.y = y << 8;
                                                            button.draw(graphics);
                                                            work[0] = -1;
                                                        }
                                                        break;
                                                    case 15:
                                                        if (mode != 42) {
                                                            int colorIndex;
                                                            if (work[2] == 0) {
                                                                // Selection is one-based here, because entry 0 is
                                                                // the "none" row. When getOwnedColor returns -1, the
                                                                // colour falls back to the player's current stats[7]
                                                                // or stats[9].
                                                                colorIndex = Unit.getOwnedColor(selection - 1, -1);
                                                            } else {
                                                                colorIndex = Unit.getOwnedColor(-1, selection - 1);
                                                            }
                                                            if (colorIndex == -1) {
                                                                if (work[2] == 0) {
                                                                    colorIndex = player.stats[7];
                                                                } else {
                                                                    colorIndex = player.stats[9];
                                                                }
                                                            }
                                                            // Masks to 0..255 before indexing palettes.
                                                            graphics.setColor(sheetGroups[grid][2].palettes[colorIndex & 0xff][5]);
                                                            graphics.fillRect(x, y, 23, 12);
                                                        }
                                                        break;
                                                    case 16:
                                                        textStyle = 1;
                                                        textId = 850;
                                                        break;
                                                    case 17:
                                                        iconId = 79;
                                                        break;
                                                    case 18:
                                                        textStyle = 1;
                                                        // Row 0 has no item, so it shows a price of 0
                                                        // instead of reading itemTable. itemTable is indexed
                                                        // by the player's stats[0], then by list, then by
                                                        // row.
                                                        if (work[1] != 0) {
                                                            text = World.formatMoney(
                                                                    clothesPrices[units[0].stats[0]][work[2]][work[1]]);
                                                            break;
                                                        }
                                                        text = World.formatMoney(0);
                                                        break;
                                                    case 19:
                                                        {
                                                            int current;
                                                            if ((current = work[1]) > 0) {
                                                                int item;
                                                                if (work[2] == 0) {
                                                                    item = Unit.getOwnedColor(current - 1, -1);
                                                                } else {
                                                                    item = Unit.getOwnedColor(-1, current - 1);
                                                                }
                                                                if (item != -1) {
                                                                    textId = 851;
                                                                }
                                                            }
                                                            break;
                                                        }
                                                    default:
                                                        break;
                                                }
                                                break;
                                            }
                                            if (layoutId == 3) {
                                                if (itemId == 1) {
                                                    drawPlayerPreview(graphics, x, y);
                                                }
                                                break;
                                            }
                                            if (layoutId != 4 && layoutId != 6) {
                                                break;
                                            }
                                            textStyle = 1;
                                            textId = 852 + (itemId - 1);
                                            break;
                                        }
                                        if (layoutId == 14) {
                                            if (itemId == 3) {
                                                if (mode == 42) {
                                                    graphics.setColor(sheetGroups[grid][2].palettes[work[10]][5]);
                                                } else if (mode == 63) {
                                                    graphics.setColor(sheetGroups[grid][5].palettes[player.stats[5]][2]);
                                                }
                                                graphics.fillRect(x, y, 23, 12);
                                            }
                                            break;
                                        }
                                        // Row as set by the list loop while the button was
                                        // painting. With 9 rows per page, page 2 and row 4 give
                                        // entry 22.
                                        int row = work[0];
                                        int entry = work[3] * 9 + row;
                                        textStyle = 1;
                                        if (mode == 59 || mode == 60) {
                                            if (entry == 0) {
                                                textId = 854;
                                            } else {
                                                text = new StringBuffer().append(GLoftMMN.getString(855)).append(" ")
                                                        .append(choiceValues[entry - 1]).toString();
                                            }
                                        }
                                        if (mode != 62 && mode != 64 && mode != 63) {
                                            if (entry == 0) {
                                                textId = 854;
                                                break;
                                            }
                                            text = new StringBuffer().append(GLoftMMN.getString(855)).append(" ").append(entry - 1)
                                                    .toString();
                                            break;
                                        }
                                        // Menus 62, 63 and 64 label entries with text 184, and the
                                        // other menus use 855. Both show entry - 1, so entry 5
                                        // reads as "... 4", and entry 0 uses text 854.
                                        if (entry == 0) {
                                            textId = 854;
                                            break;
                                        }
                                        text = new StringBuffer().append(GLoftMMN.getString(184)).append(" ").append(entry - 1)
                                                .toString();
                                        break;
                                    }
                                case 48:
                                case 49:
                                    if (layoutId == 16) {
                                        switch (itemId) {
                                            case 6:
                                                {
                                                    uiActors[17].sprite.paintFrame(graphics, 86, 0, x, y, 0, 0, 0);
                                                    Actor entity;
                                                    (entity = World.objectActors[World.selectedObject]).x = x << 8;
                                                    entity.y = y << 8;
                                                    int[] bounds = entity.getBounds();
                                                    // center the entity horizontally and stand it on the given point
                                                    entity.x -= bounds[0] - (x << 8);
                                                    entity.y -= bounds[1] - (y << 8);
                                                    entity.x -= (bounds[2] - bounds[0]) / 2;
                                                    entity.y -= bounds[3] - bounds[1];
                                                    // 3584 is 14 << 8, which lowers the entity by 14
                                                    // pixels in 8.8 fixed point.
                                                    entity.y += 3584;
                                                    entity.draw(graphics);
                                                    break;
                                                }
                                            case 8:
                                                textStyle = 1;
                                                textId = 850;
                                                break;
                                            case 9:
                                                iconId = 79;
                                                break;
                                            case 10:
                                                textStyle = 1;
                                                text = World.formatMoney(work[19]);
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                    if (layoutId == 19) {
                                        switch (itemId) {
                                            case 3:
                                                {
                                                    Actor entity;
                                                    int paletteIndex = (entity = World.objectActors[World.selectedObject]).sprite.currentPalette;
                                                    graphics.setColor(entity.sprite.palettes[paletteIndex][1]);
                                                    graphics.fillRect(x, y, 23, 12);
                                                    break;
                                                }
                                            default:
                                                break;
                                        }
                                    }
                                    break;
                                case 53:
                                case 54:
                                    {
                                        SpriteSheet sheet = World.sprites[0];
                                        if (layoutId == 16) {
                                            switch (itemId) {
                                                case 6:
                                                    {
                                                        // roomStyles holds 4 bytes per style: edge
                                                        // frame, edge palette, tile frame, tile palette. The
                                                        // & 0xff reads them unsigned, so -56 becomes 200.
                                                        // The 16 bytes cover roomStyleIndex 0 to 3.
                                                        int tileFrame = roomStyles[World.roomStyleIndex * 4 + 2] & 0xff;
                                                        sheet.currentPalette = roomStyles[World.roomStyleIndex * 4 + 3] & 0xff;
                                                        // (dx, dy) pairs for the four fill tiles, in steps
                                                        // of 22 horizontally and 11 vertically around (x,
                                                        // y).
                                                        int[] offsets = {-22, 0, -22, 22, -44, 11, 0, 11};
                                                        for (int i = 0; i < 4; i++) {
                                                            sheet.drawTile(graphics, tileFrame, x + offsets[i * 2 + 0],
                                                                    y + offsets[i * 2 + 1], 0, 0, 0);
                                                        }
                                                        int edgeFrame = roomStyles[World.roomStyleIndex * 4 + 0] & 0xff;
                                                        sheet.currentPalette = roomStyles[World.roomStyleIndex * 4 + 1] & 0xff;
                                                        sheet.drawTile(graphics, edgeFrame, x - 22, y - 11, 0, 0, 0);
                                                        sheet.drawTile(graphics, edgeFrame, x - 44, y - 11 + 11, 0, 0, 0);
                                                        sheet.drawTile(graphics, edgeFrame + 1, x, y - 11, 0, 0, 0);
                                                        sheet.drawTile(graphics, edgeFrame + 1, x + 22, y - 11 + 11, 0, 0, 0);
                                                        break;
                                                    }
                                                case 8:
                                                    textStyle = 1;
                                                    textId = 850;
                                                    break;
                                                case 9:
                                                    iconId = 79;
                                                    break;
                                                case 10:
                                                    textStyle = 1;
                                                    text = World.formatMoney(work[16]);
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        }
                                        if (layoutId == 19) {
                                            switch (itemId) {
                                                case 3:
                                                    {
                                                        // Menu 53 shows the edge palette (byte 1) and menu
                                                        // 54 the tile palette (byte 3) of the current style.
                                                        int column = 1;
                                                        if (mode == 54) {
                                                            column = 3;
                                                        }
                                                        graphics.setColor(sheet.palettes[roomStyles[World.roomStyleIndex * 4 + column] & 0xff][2]);
                                                        graphics.fillRect(x, y, 23, 12);
                                                        break;
                                                    }
                                                default:
                                                    break;
                                            }
                                        }
                                        break;
                                    }
                                default:
                                    break;
                            }
                            break;
                        }
                    default:
                        break;
                }
            }
        }
        // A text id, when set, replaces any text chosen above. Text is drawn before the icon, and
        // both use the same (x, y).
        if (textId >= 0) {
            text = GLoftMMN.getString(textId);
        }
        if (text != null) {
            font.drawString(graphics, text, x, y, anchor, textStyle);
        }
        if (iconId >= 0) {
            sprites[1].paintFrame(graphics, iconId, 0, x, y, 0, 0, 0);
        }
    }

    private static void previewStyle(int step) {
        Unit player = units[0];
        int spriteSetId = (player.stats[0] << 1) + 7;
        // These are read before the step edits below and written back after the reload. The new
        // selection therefore survives only in work[11..14]. Slots 7 and 9 come back masked
        // to 0..255.
        int wornTop = player.stats[6];
        int wornBottom = player.stats[8];
        int wornTopColor = player.stats[7] & 0xFF;
        int wornBottomColor = player.stats[9] & 0xFF;
        // A step of 0 only refreshes; otherwise step - 1 is the chosen index.
        if (step > 0) {
            if (mode >= 62 && mode <= 64) {
                player.stats[4] = step - 1;
            } else if (work[2] == 0) {
                if (mode == 42) {
                    player.stats[7] = work[10];
                } else {
                    int ownedColor = Unit.getOwnedColor(step - 1, -1);
                    if (ownedColor != -1) player.stats[7] = ownedColor;
                }
                player.stats[6] = step - 1;
            } else {
                if (mode == 42) {
                    player.stats[9] = work[10];
                } else {
                    int ownedColor = Unit.getOwnedColor(-1, step - 1);
                    if (ownedColor != -1) player.stats[9] = ownedColor;
                }
                player.stats[8] = step - 1;
            }
        }
        work[11] = player.stats[8];
        work[12] = player.stats[9] & 0xFF;
        work[13] = player.stats[6];
        work[14] = player.stats[7] & 0xFF;
        // spriteSetId is stats[0] * 2 + 7, so this index is stats[0].
        Unit.nextImageSet[(spriteSetId - 7) / 2] = 0;
        World.clearSprites(0);
        // Cached images are dropped and a collection is requested before the new sprite set is
        // loaded.
        for (int gender = 0; gender < sheetGroups.length; ++gender) {
            if (sheetGroups[gender] != null) {
                for (int part = 0; part < sheetGroups[gender].length; ++part) {
                    if (sheetGroups[gender][part] != null && sheetGroups[gender][part].imageCache != null) {
                        sheetGroups[gender][part].imageCache = null;
                    }
                }
            }
        }
        System.gc();
        player.loadSpriteSet(spriteSetId, (byte) 0, true);
        player.stats[6] = wornTop;
        player.stats[8] = wornBottom;
        player.stats[7] = wornTopColor;
        player.stats[9] = wornBottomColor;
    }

    private static void updateCamera(Unit unit) {
        int[] position = new int[2];
        World.toScreen(unit.position[0], unit.position[1], position);
        short[] returnedGate = null;
        if (state != 18 && mode == 1) {
            int deltaX = cameraTargetX - World.cameraX;
            int deltaY = cameraTargetY - World.cameraY;
            int distance = GLoftMMN.sqrt(deltaX * deltaX + deltaY * deltaY);
            // Within 22 units the camera snaps onto the target and hands nextMode back to the
            // queued mode, or to 0 if none is queued.
            if (distance < 22) {
                World.cameraX = cameraTargetX;
                World.cameraY = cameraTargetY;
                if (queuedMode == -1) {
                    nextMode = 0;
                } else {
                    nextMode = queuedMode;
                }
                queuedMode = -1;
                return;
            }
            // The direction is normalized in 8.8 fixed point and moves 22 units per call. A delta
            // of (30, 40) gives distance 50 and a step of (13, 17).
            int normalizedX = (deltaX << 8) / distance;
            int normalizedY = (deltaY << 8) / distance;
            deltaX = normalizedX * 22;
            deltaY = normalizedY * 22;
            World.cameraX += deltaX >> 8;
            World.cameraY += deltaY >> 8;
            return;
        } else if (mode != 20 && mode != 67) {
            int gateDestX = 0;
            int edge = World.edgeOf(position);
            int gateDestY = 0;
            if (World.needsFullRedraw || edge != -1) {
                int gateIndex = World.findGateAt(position);
                if (gateIndex != -1) {
                    returnedGate = World.entries[gateIndex];
                    // A gate only retargets the camera when its destination differs from the
                    // current target. The current mode is queued so it can be restored on
                    // arrival.
                    if (returnedGate[1] != cameraTargetX || returnedGate[2] != cameraTargetY) {
                        cameraTargetX = returnedGate[1];
                        cameraTargetY = returnedGate[2];
                        queuedMode = mode;
                        nextMode = 1;
                    }
                }
                if (World.needsFullRedraw) {
                    World.lastCameraX = -10000;
                    World.lastCameraY = -10000;
                    if (returnedGate != null) {
                        cameraTargetX = returnedGate[1];
                        cameraTargetY = returnedGate[2];
                        World.cameraX = cameraTargetX;
                        World.cameraY = cameraTargetY;
                    } else {
                        cameraTargetX = -1;
                        cameraTargetY = -1;
                    }
                    if (mode == 0) {
                        World.drawScene(gfx, true, true);
                    }
                }
            }
            return;
        } else {
            return;
        }
    }

    private static boolean runOptionsScreen(int menuBase, int menuType) {
        gfx.setClip(0, 0, 240, 320);
        // Since this is always true here, the backdrop below is drawn whenever it exists.
        fullRedraw = true;
        if (menuType == 1) {
            initMenu(3, 0, true);
            menuInfo[2] = menuBase + 0;
            menuInfo[3] = menuBase + 1;
            for (int optIdx = 0; optIdx < 3; ++optIdx) {
                menuEntries[optIdx] = menuBase + optIdx + 2;
            }
            menuEntries[3] = menuBase + 10;
            menuInfo[5] = -1;
        }
        int optionIndex = menuInfo[0];
        // Toggles act only on the held action, and never during the setup call.
        if (menuType != 1 && firePressed) {
            if (state == 19) {
                gfx.drawImage(backgroundImage, 0, 0, 20);
            }
            if (optionIndex == 0) {
                GLoftMMN.soundEnabled = !GLoftMMN.soundEnabled;
                if (GLoftMMN.soundEnabled && menuBase == 28) {
                    GLoftMMN.playEffect(5);
                } else if (GLoftMMN.soundEnabled && menuBase == 0x379) {
                    GLoftMMN.playEffect(3);
                } else {
                    GLoftMMN.cmd_stop_all();
                }
            } else if (optionIndex == 1) {
                // This flag alternates between 0 and 1, with vibration only when it turns on.
                vibration = (byte) ((1 + vibration) % 2);
                if (vibration == 1) {
                    vibrate(1000);
                }
            } else if (optionIndex == 2) {
                // autoSaveMode cycles through 0, 1 and 2, and its label is the string at menuBase
                // + 7 + autoSaveMode.
                autoSaveMode = (byte) ((1 + autoSaveMode) % 3);
                autoSavePending = false;
            } else if (optionIndex == 3) {
                return true;
            }
        }
        // The label for an enabled option is at menuBase + 5, and for a disabled one at menuBase +
        // 6.
        int optionOffset = 6;
        if (GLoftMMN.soundEnabled) {
            optionOffset = 5;
        }
        menuLabels[0] = ": " + GLoftMMN.getString(menuBase + optionOffset);
        optionOffset = 6;
        if (vibration == 1) {
            optionOffset = 5;
        }
        menuLabels[1] = ": " + GLoftMMN.getString(menuBase + optionOffset);
        menuLabels[2] = ": " + GLoftMMN.getString(menuBase + 7 + autoSaveMode);
        if ((menuType != 1 && !fullRedraw) || backgroundImage == null) {
            // skip
        } else {
            // Anchor 3 is HCENTER | VCENTER, which centers the image on the 240x320 screen.
            gfx.drawImage(backgroundImage, 120, 160, 3);
        }
        updateMenuInput(false);
        drawMenu(gfx, false, false);
        return false;
    }

    private static int readInputByte() {
        // Past the end of the input this yields 0xFF instead of throwing, so renormalization near
        // the tail never reads out of bounds.
        if (inputPos == inputLength) {
            return 255;
        }
        return inputData[inputPos++] & 255;
    }

    private static void initRangeDecoder(byte[] dataArr, int dataLen) {
        inputData = dataArr;
        inputLength = dataLen;
        inputPos = 0;
        code = 0L;
        range = 4294967295L;
        // The range decoder starts by reading five bytes into code, with the range set to the full
        // 32-bit span.
        for (int i = 0; i < 5; ++i) {
            code = code << 8 | (long)Game.readInputByte();
        }
    }

    private static int decodeBit(int bitIdx) {
        // Probabilities are 11-bit, so 1024 means even odds. The bound splits the range in that
        // ratio, and each decoded bit moves the probability 1/32 of the way toward the value just
        // seen.
        long boundValue = (Game.range >> 11) * Game.lzmaProbs[bitIdx];
        if (Game.code < boundValue) {
            int indexDiff;
            Game.range = boundValue;
            Game.lzmaProbs[bitIdx] = (short)(Game.lzmaProbs[bitIdx] + ((indexDiff = 2048 - Game.lzmaProbs[bitIdx]) >> 5));
            // Renormalize once the top byte of the range empties: shift one more input byte into
            // code so that at least 24 bits of precision remain.
            if (Game.range < 16777216L) {
                Game.code = Game.code << 8 | (long)Game.readInputByte();
                Game.range <<= 8;
            }
            return 0;
        }
        Game.range -= boundValue;
        Game.code -= boundValue;
        Game.lzmaProbs[bitIdx] = (short)(Game.lzmaProbs[bitIdx] - (Game.lzmaProbs[bitIdx] >> 5));
        if (Game.range < 16777216L) {
            Game.code = Game.code << 8 | (long)Game.readInputByte();
            Game.range <<= 8;
        }
        return 1;
    }

    private static int decodeMatchedByte(int probBase, byte literal) {
        int symbol = 1;
        do {
            int matchBit = literal >> 7 & 1;
            literal <<= 1;
            // Each bit uses one of two 256-entry halves chosen by the match byte's bit, offset by
            // 0x100 or 0x200 from the plain literal tree.
            int bit = Game.decodeBit(probBase + ((1 + matchBit) << 8) + symbol);
            symbol = symbol << 1 | bit;
            if (matchBit != bit) {
                // once the match byte diverges, decode the rest as a plain literal
                while (symbol < 256) {
                    symbol = symbol << 1 | Game.decodeBit(probBase + symbol);
                }
                return symbol;
            }
        } while (symbol < 256);
        return symbol;
    }

    private static int decodeByteTree(int probBase) {
        int symbol = 1;
        while ((symbol = symbol << 1 | Game.decodeBit(probBase + symbol)) < 256) {
        }
        return symbol;
    }

    private static int decodeBitTree(int probBase, int bitCount) {
        int node = 1;
        for (int bitsLeft = bitCount; bitsLeft > 0; --bitsLeft) {
            node = (node << 1) + Game.decodeBit(probBase + node);
        }
        return node - (1 << bitCount);
    }

    private static int decodeLength(int probBase, int posState) {
        // The returned length code comes from a 3-bit tree per posState (0..7), a second 3-bit
        // tree (8..15), or a shared 8-bit tree (16..271). Callers add 2 to get the byte count.
        if (Game.decodeBit(probBase + 0) == 0) {
            return Game.decodeBitTree(probBase + 2 + (posState << 3), 3);
        }
        if (Game.decodeBit(probBase + 1) == 0) {
            return 8 + Game.decodeBitTree(probBase + 2 + 128 + (posState << 3), 3);
        }
        return 16 + Game.decodeBitTree(probBase + 2 + 256, 8);
    }

    /**
     * These bits arrive least significant first.
     */
    private static int decodeReverseBits(int startOffset, int bitCount) {
        int octetOffset = 1;
        int result = 0;
        for (int i = 0; i < bitCount; ++i) {
            int bit = Game.decodeBit(startOffset + octetOffset);
            octetOffset = (octetOffset << 1) + bit;
            result |= bit << i;
        }
        return result;
    }

    /**
     * Bits are taken at even odds without a model, which halves the range per bit.
     */
    private static int decodeDirectBits(int numBits) {
        long localRange = Game.range;
        long localCode = Game.code;
        int result = 0;
        for (int i = numBits; i > 0; --i) {
            result <<= 1;
            if ((localRange >>= 1) <= localCode) {
                localCode -= localRange;
                result |= 1;
            }
            if (localRange >= 16777216L) continue;
            localRange <<= 8;
            localCode = localCode << 8 | (long)Game.readInputByte();
        }
        Game.range = localRange;
        Game.code = localCode;
        return result;
    }

    private static void decodeLzmaStream(int tableBytes, int lc, int lp, int pb, byte[] compressedData, int expectedOutputSize) {
        int dataLen = compressedData.length;
        int lzmaState = 0;
        // Fixed probability models fill slots 0..1845, and each literal context adds 768 more. For
        // lc=3, lp=0 this is 1846 + 6144 = 7990 shorts.
        int totalProbs = 1846 + (768 << lc + lp);
        short[] probs = lzmaProbs;
        int outPos = 0;
        int prevByte = 0;
        int rep0 = 1;
        int rep1 = 1;
        int rep2 = 1;
        int rep3 = 1;
        int lenState = 0;
        int posStateMask = (1 << pb) - 1;
        int literalPosMask = (1 << lp) - 1;
        int prevWasMatch = 0;
        // Decoding is skipped entirely if the caller's table is too small for these properties.
        if (tableBytes < totalProbs * 2) {
            return;
        }
        for (int i = 0; i < totalProbs; ++i) {
            probs[i] = 1024;
        }
        Game.initRangeDecoder(compressedData, dataLen);
        while (outPos < expectedOutputSize) {
            int posState = outPos & posStateMask;
            // Slot layout used below: 0 match flag per state and posState, 192/204/216/228 rep
            // choices, 240 short-rep flag, 432 four 64-entry slot trees, 688 reverse distance
            // bits, 802 four align bits, 818 match lengths, 1332 rep lengths, 1846 literals.
            if (Game.decodeBit(0 + (lzmaState << 4) + posState) == 0) {
                int matchedByte;
                // The literal context is the low lp bits of the position plus the top lc bits of
                // the previous byte.
                int probIdx = 1846 + 768 * (((outPos & literalPosMask) << lc) + ((prevByte & 0xFF) >> 8 - lc));
                // After a literal the state drops back toward the literal states: 0..3 become 0,
                // 4..9 lose 3, and 10..11 lose 6.
                if (lzmaState < 4) {
                    lzmaState = 0;
                } else if (lzmaState < 10) {
                    lzmaState -= 3;
                } else {
                    lzmaState -= 6;
                }
                // The flag is set by any match, so the first literal after a match is decoded
                // against the byte at distance rep0.
                if (prevWasMatch != 0) {
                    matchedByte = Game.decodeMatchedByte(probIdx, lzmaOutput[outPos - rep0]);
                    prevByte = matchedByte & 0xFF;
                    prevWasMatch = 0;
                } else {
                    matchedByte = Game.decodeByteTree(probIdx);
                    prevByte = matchedByte & 0xFF;
                }
                lzmaOutput[outPos++] = (byte)prevByte;
                continue;
            }
            int len;
            prevWasMatch = 1;
            if (Game.decodeBit(192 + lzmaState) == 1) {
                if (Game.decodeBit(204 + lzmaState) == 0) {
                    // A zero here is a short rep: exactly one byte is copied from rep0, and no
                    // length is decoded.
                    if (Game.decodeBit(240 + (lzmaState << 4) + posState) == 0) {
                        lzmaState = lzmaState < 7 ? 9 : 11;
                        prevByte = lzmaOutput[outPos - rep0] & 0xFF;
                        lzmaOutput[outPos++] = (byte)prevByte;
                        continue;
                    }
                } else {
                    int distance;
                    if (Game.decodeBit(216 + lzmaState) == 0) {
                        distance = rep1;
                    } else {
                        if (Game.decodeBit(228 + lzmaState) == 0) {
                            distance = rep2;
                        } else {
                            distance = rep3;
                            // Picking an older rep distance moves it to the front and shifts the
                            // more recent ones down one place.
                            rep3 = rep2;
                        }
                        rep2 = rep1;
                    }
                    rep1 = rep0;
                    rep0 = distance;
                }
                len = Game.decodeLength(1332, posState);
                lzmaState = lzmaState < 7 ? 8 : 11;
            } else {
                rep3 = rep2;
                rep2 = rep1;
                rep1 = rep0;
                lzmaState = lzmaState < 7 ? 7 : 10;
                len = Game.decodeLength(818, posState);
                // The first three length codes each get their own slot tree, and every longer
                // length shares the fourth.
                int posSlot = Game.decodeBitTree(432 + ((len < 4 ? len : 3) << 6), 6);
                if (posSlot >= 4) {
                    // The slot gives the top two bits of the distance and its bit width. For
                    // example, slot 9 gives 3 extra bits and base 3 << 3 = 24, which covers
                    // 24..31.
                    int numDirectBits = (posSlot >> 1) - 1;
                    int distBase = (2 | posSlot & 1) << numDirectBits;
                    if (posSlot < 14) {
                        rep0 = distBase + Game.decodeReverseBits(688 + distBase - posSlot - 1, numDirectBits);
                    } else {
                        // Wide distances take their middle bits as fixed-odds direct bits and
                        // their lowest 4 bits from the align tree.
                        distBase += Game.decodeDirectBits(numDirectBits - 4) << 4;
                        rep0 = distBase + Game.decodeReverseBits(802, 4);
                    }
                } else {
                    rep0 = posSlot;
                }
                // Distances are kept one-based so that outPos - rep0 indexes the byte that
                // distance back in the output.
                rep0 += 1;
            }
            // Each match copies at least 2 bytes. The copy runs byte by byte so that overlapping
            // sources repeat, and it stops at the expected size.
            int totalRemaining = len + 2;
            do {
                prevByte = lzmaOutput[outPos - rep0] & 0xFF;
                lzmaOutput[outPos++] = (byte)prevByte;
            } while (--totalRemaining > 0 && outPos < expectedOutputSize);
        }
    }

    // Unpacks data with a 13-byte LZMA header: properties byte, then the output size in bytes 5..8.
    public static byte[] cmpr_decompress(byte[] data) {
        byte[] header = new byte[13];
        byte[] payload = new byte[data.length - 13];
        System.arraycopy(data, 0, header, 0, 13);
        System.arraycopy(data, 13, payload, 0, payload.length);
        int[] properties = new int[5];
        for (int propIdx = 0; propIdx < 5; ++propIdx) {
            properties[propIdx] = header[propIdx] & 0xFF;
        }
        int expectedSize = 0;
        for (int sizeIdx = 0; sizeIdx < 4; ++sizeIdx) {
            // The output size is the little-endian 32-bit value in header bytes 5..8. Bytes 1..4
            // and 9..12 are read but not used.
            expectedSize += (header[sizeIdx + 5] & 0xFF) << (sizeIdx << 3);
        }
        int remaining = properties[0];
        int pb = 0;
        // The properties byte is (pb * 45) + (lp * 9) + lc. For example, 93 gives pb=2, lp=0,
        // lc=3.
        for (; remaining >= 45; remaining -= 45) {
            pb++;
        }
        int lp = 0;
        for (; remaining >= 9; remaining -= 9) {
            lp++;
        }
        int lc = remaining;
        int probCount = 1846 + (768 << lc + lp);
        lzmaOutput = new byte[expectedSize];
        lzmaProbs = new short[probCount];
        Game.decodeLzmaStream(probCount * 2, lc, lp, pb, payload, expectedSize);
        // The probability table and input reference are dropped once decoding ends, freeing memory
        // before the buffer is returned.
        Game.lzmaProbs = null;
        Game.inputData = null;
        System.gc();
        return lzmaOutput;
    }
}
