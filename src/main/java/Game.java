import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas
    implements Runnable
{
        public static int currentScene = 0;

        static byte[][] tileData;

        static byte[][][] itemTable;

        static byte[] buffer;

        static int[] levelSpawnTable = {
            0, 25, -1, 1, 25, 35, -1, 1, 35, 40, 
            -1, 2, 40, 100, -1, 2, 50, 100, 100, 2
        };

        static byte[] scratchBuffer;

        static byte[] unitTypeTable = {
            22, 16, 0, 0, 7, 2, 1, 3, 1, 0, 
            2, 5, -1, -1, -1, -1, -1, -1, -1, 0, 
            0, 4, 0, 6, 3, -1, -1, -1, -1, 18, 
            24, 6, 0, 8, 16, 4, 4, 1, 2, 5, 
            2, 1, 7, 1, 7, 7, 7, 1, -1, 0, 
            1, 5, 6, 5, 7, 6, 4, 4, 4, -1, 
            -1, -1, -1, -1
        };

        static short[] recordTable;

        static int screenState;

        static int frameCounter;

        static boolean forceLeftOption;

        static boolean forceRightOption;

        static byte lastKey;

        static boolean dirty;

        static Actor[] heroes;

        static SpriteSheet[] layers;

        static SpriteSheet[][] colorGrids;

        static byte[][] gfxA;

        static byte[][] gfxB;

        static Unit[] actors;

        static Actor[] cellSlots;

        static SpriteSheet[] iconFonts;

        static Actor[] widgets;

        static byte cursorX;

        static byte cursorY;

        static byte cursorZ;

        static byte cursorA;

        static byte queuedMode;

        static byte moveDir;

        static int pendingLevel;

        static int scrollY;

        static byte[] pathStack;

        static int levelIndex;

        static int hoverRow;

        static int difficulty;

        static int lastItemId;

        static boolean firstRun;

        static int tick;

        static int elapsed;

        static SpriteSheet textRenderer;

        static int[] inputQueue;

        static boolean loading;

        static boolean abortRequested;

        static Image backImage;

        static int[] menuIds;

        static int[] menuColors;

        static String[] menuLabels;

        static int[] menuArgs;

        static int[] indexTable;

        static int[] palette;

        static int focusIndex;

        static boolean autoSaveFlag;

        static boolean gameStarted;

        static boolean dirtyFlag;

        static int[] choiceValues;

        static int idCount;

        static int[] pairIndexes;

        static int[] cheatFlags;

        static String playerName;

        static String inputBuffer;

        static byte difficulty2;

        static byte difficulty3;

        static boolean gameOver;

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

        static boolean dialogOpen;

        static boolean hasSaveData;

        static boolean keyPressed;

        static final byte[] emptyBuffer = new byte[1];

        static byte[] saveBuffer;

        static byte saveHeader;

        static Graphics graphics;

        private long frameStartMs;

        static byte[] keyStates;

        static byte[] cacheB;

        static boolean paused;

        static boolean fadeOut;

        static long now;

        private boolean busy;

        static long frameCount;

        static long frameDelta;

        private static long lastStamp;

        private static int frameHeight;

        private static int panelHeight;

        private static int lastTickState;

        private static int panelBaseY;

        private static boolean drawGrid;

        private static boolean drawHud;

        static int lastReleasedKey;

        static boolean actionHeld;

        static boolean isArrowKey;

        static int[] cursorState;

        static byte[] colorIndexTable;

        static int[] unitTable;

        static int[] skillTable;

        static byte[] inputData;

        static int inputLength;

        static long range;

        static long code;

        static byte[] frameBuffer;

        static int bonusCount;

    public static boolean debugMode;

    private static short[] indexTable2;

    static 
    {
        scratchBuffer = new byte[252];
        lastKey = -1;
        pathStack = (new byte[] {-1, -1, -1});
        lastStamp = 0L;
        queuedMode = -1;
        levelIndex = -1;
        firstRun = true;
        inputQueue = (new int[] {-1, -1, 1, 0, 0, 0, 0});
        loading = false;
        abortRequested = false;
        hoverRow = -1;
        lastItemId = -1;
        difficulty = 0;
        // Menu rows are capped at 16, including the back row that initMenu may append.
        menuIds = new int[16];
        menuColors = new int[16];
        menuLabels = new String[16];
        // Slot 0 holds the selected row, 1 the row count, 2 the title text id and 3 the subheading
        // text id; initMenu resets 4 and 5 to -1.
        menuArgs = new int[6];
        indexTable = null;
        palette = (new int[] {
            16754176, 16777215, 0, 16725317, 16741375, 37119, 61440, 16776960
        });
        autoSaveFlag = false;
        gameStarted = false;
        choiceValues = new int[32];
        pairIndexes = new int[64];
        cheatFlags = new int[2];
        difficulty2 = 0;
        difficulty3 = 2;
        gameOver = false;
        dialogOpen = false;
        hasSaveData = false;
        saveBuffer = null;
        saveHeader = 0;
        graphics = null;
        paused = false;
        fadeOut = false;
        frameHeight = 216;
        panelHeight = 45;
        lastTickState = panelHeight;
        // Starts at 275: the bottom panel's top edge on the 320-pixel-high screen, so it follows
        // panelHeight.
        panelBaseY = 320 - panelHeight;
        drawGrid = true;
        drawHud = true;
        lastReleasedKey = 0;
        actionHeld = false;
        isArrowKey = false;
        cursorState = new int[21];
        colorIndexTable = (new byte[] {
            67, 10, 16, 66, 47, 70, 2, 0, 0x45, -56, 
            19, 66, 47, -56, 2, 70
        });
        unitTable = (new int[] {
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
        });
        skillTable = (new int[] {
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
        });
        inputData = null;
        inputLength = 0;
        range = 0L;
        code = 0L;
        bonusCount = 0;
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

    static void setScreenState(int state) {
        screenState = state;
    }

    // 从资源加载精灵并放入数组指定位置
    static void loadSprite(int resourceId, SpriteSheet[] sprites, int index, boolean buildCache, boolean freeData,
            int paletteCount, boolean loadOption) {
        byte[] data = GLoftMMN.loadData(resourceId);
        sprites[index] = new SpriteSheet();
        // The palette count is also passed to load, and it is written to palettes again afterwards
        // only when it is positive.
        sprites[index].load(data, 0, paletteCount, loadOption);
        if (buildCache) {
            sprites[index].buildCache(0, 0, -1, -1, 0);
        }
        // Raw data is freed only after a cache has been built from it; otherwise the sheet keeps
        // its data.
        if (buildCache && freeData) {
            sprites[index].freeData();
        }
        if (paletteCount > 0) {
            sprites[index].palettes = paletteCount;
        }
    }

    // 黑色擦除过渡效果，时间到 500 时返回 true
    private static boolean drawWipe(int time, int direction) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        // Clamping keeps progress at 256 or less, so the fill never grows wider than the 240-pixel
        // screen.
        if (time > 500) {
            time = 500;
        }
        // Progress is in 1/256 units: time 250 gives 128, and 240 * 128 >> 8 is a 120-pixel bar.
        int progress = (time << 8) / 500;
        graphics.fillRect(0, 0, 240 * progress >> 8, 320);
        if (direction == 0) {
            graphics.fillRect(0, 0, 240 * progress >> 8, 320);
        } else if (direction == 1) {
            // At time 250, rest is 120 and that fill starts at x = 120.
            int rest = 240 - (240 * progress >> 8);
            graphics.fillRect(240 - rest, 0, rest, 320);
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
        menuArgs[1] = count;
        menuArgs[0] = selected;
        // Each row starts with text id 226, no icon (-1) and no suffix.
        for (int row = 0; row < count; row++) {
            menuIds[row] = 226;
            menuColors[row] = -1;
            menuLabels[row] = null;
        }
        if (withBack) {
            // The back row is always the last one, with text id 0 and icon 21.
            menuIds[count - 1] = 0;
            menuColors[count - 1] = 21;
        }
        menuArgs[4] = -1;
        menuArgs[5] = -1;
    }

    // 绘制菜单面板；titleOnly 时只画标题栏，anchored 时按控件位置对齐
    private static void drawMenu(Graphics gfx, boolean titleOnly, boolean anchored) {
        gfx.setClip(0, 0, 240, 320);
        int width = 0;
        for (int row = 0; row < menuArgs[1]; row++) {
            // Rows with a negative text id are left out of the width measurement but are still
            // drawn below.
            if (menuIds[row] >= 0) {
                String label = GLoftMMN.getText(menuIds[row]);
                if (menuLabels[row] != null) {
                    label = new StringBuffer().append(label).append(menuLabels[row]).toString();
                }
                // measureString puts its result in SpriteSheet.textWidth, so that value must be
                // read before the next measure.
                textRenderer.measureString(label);
                if (SpriteSheet.textWidth > width) {
                    width = SpriteSheet.textWidth;
                }
            }
        }
        if (!titleOnly) {
            textRenderer.measureString(GLoftMMN.getText(menuArgs[3]));
            if (SpriteSheet.textWidth > width) {
                width = SpriteSheet.textWidth;
            }
        }
        textRenderer.measureString(GLoftMMN.getText(menuArgs[2]));
        if (SpriteSheet.textWidth > width) {
            width = SpriteSheet.textWidth;
        }
        // Rows are 7/4 of a text line: a 12-pixel line gives 21-pixel rows.
        int rowHeight = SpriteSheet.lineHeight * 7 / 4;
        // The height covers the rows, the 18-pixel title bar, the 18-pixel subheading bar and 1
        // pixel for the border.
        int height = menuArgs[1] * rowHeight + 18 + 18 + 1;
        // 52 pixels of padding leave room for the icon column to the left of the text, which
        // starts 25 pixels in.
        width += 52;
        int x = (240 - width) / 2;
        int y = (320 - height) / 2;
        if (anchored) {
            // When anchored, the panel's right edge sits 2 pixels past anchor 10 of widgets[7],
            // and its top is at that anchor's y.
            int[] anchor = widgets[7].getAnchor(10);
            y = anchor[1];
            x = anchor[0] - width + 2;
        }
        if (!titleOnly) {
            Unit.drawPanel(gfx, x, y, width, height, 16758678, 16777215, 0);
        }
        // The width shrinks after the outer panel is drawn so the inner bars fill inside its
        // 1-pixel border at x + 1.
        width -= 2;
        gfx.setColor(16777215);
        if (titleOnly) {
            Unit.drawPanel(gfx, x, y, width + 1, 18, 16777215, 16777215, 0);
        } else {
            gfx.fillRect(x + 1, y + 1, width, 18);
        }
        // Anchor 17 is HCENTER | TOP, which centres the title on the bar.
        textRenderer.drawString(gfx, GLoftMMN.getText(menuArgs[2]), x + width / 2, y + 1, 17, 1);
        if (titleOnly) {
            // In title-only mode only the title bar is drawn; no rows are drawn and the subheading
            // is not measured.
            return;
        }
        gfx.setColor(13083291);
        gfx.fillRect(x + 1, y + 18, width, 18);
        // Anchor 20 is LEFT | TOP.
        textRenderer.drawString(gfx, GLoftMMN.getText(menuArgs[3]), x + 1 + 25, y + 18 + 1, 20, 0);
        // 选中行高亮，颜色随 tick 闪烁
        gfx.setColor(16768665);
        // The brighter colour shows for 6 of every 8 ticks, which makes the selected row pulse.
        if (tick % 8 < 6) {
            gfx.setColor(16775323);
        }
        gfx.fillRect(x + 1, y + 18 + 18 + menuArgs[0] * rowHeight, width, rowHeight);
        for (int row = 0; row < menuArgs[1]; row++) {
            int rowY = y + 18 + 18 + row * rowHeight;
            String label = GLoftMMN.getText(menuIds[row]);
            if (menuLabels[row] != null) {
                label = new StringBuffer().append(label).append(menuLabels[row]).toString();
            }
            textRenderer.drawString(gfx, label, x + 1 + 25, rowY + 1, 20, 1);
            // Icon 26 blinks, showing only when frameCount % 4 is 0 or 1; other icons are drawn
            // every frame.
            if (menuColors[row] != -1 && (menuColors[row] != 26 || frameCount % 4L < 2L)) {
                iconFonts[1].paintFrame(gfx, menuColors[row], 0, x - 2, rowY - 7, 0, 0, 0);
            }
        }
    }
}
