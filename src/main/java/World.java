import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The world: locations and their maps, objects, gates and characters, the play screen's
 * drawing, the clock, menus, actions and talk. All state is static, like Game's.
 * Time: 1000 ms of gameTime is one game minute, 1,440,000 ms one day.
 */
final class World {
    static final long MINUTE = 1000L;
    static final long HOUR = 60 * MINUTE;
    static final long DAY = 24 * HOUR;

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

    // ---- story
    static byte[] storyState = new byte[32];
    static byte[] storyFlags = new byte[16];
    static long[] actionTimes = new long[64];
    // [70] money before a change, [71] money after it.
    static int[] moneyBackup = new int[72];
    static int money;

    // ---- drawing
    static Image bufferImage;
    static Graphics bufferGraphics;
    static int bufferWidth;
    static int bufferHeight;
    static boolean needsFullRedraw;
    static boolean forceRefresh;
    static SpriteSheet[] sprites = new SpriteSheet[8];

    // ---- camera and map
    static int cameraX;
    static int cameraY;
    static int lastCameraX = -10000;
    static int lastCameraY = -10000;
    static int[] axisX = {256, 0};
    static int[] axisY = {0, 256};
    static int mapWidth;
    static int[] tileFlags;
    static short[][] entries;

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
    static int outfitSlot;

    // ---- menus and actions
    static int[] menuItems = new int[4];
    static int menuCursor = -1;
    static byte[] menuTree;
    static byte[] actionCosts;
    static byte[] costTable;
    static int pendingEvent = -1;
    static Vector messageQueue = new Vector();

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
    static long dayEnd;
    static byte dayIndex;
    static int dayPhase;
    static int lastMinute = -1;

    // ---- characters
    static byte[] npcData;
    static byte[] animTable;

    // ================================================================ loading

    static void load() {
    }

    static void loadHud(boolean on) {
    }

    static void initObjects() {
    }

    static void initNpcs() {
    }

    static void initTriggers() {
    }

    static void loadMap(boolean full) {
    }

    static void startMap() {
    }

    static boolean loadLocation(Graphics g, int location) {
        return true;
    }

    static void unloadObjects() {
    }

    static void unloadMap() {
    }

    // ================================================================ drawing

    static void beginDraw() {
    }

    static void draw(Graphics g) {
    }

    static void endDraw() {
    }

    static void drawScene(Graphics g, boolean full, boolean labels) {
    }

    static void drawHud(Graphics g, boolean partial) {
    }

    static void drawStatus(Graphics g, boolean highlight) {
    }

    static void drawClock(Graphics g) {
    }

    static void drawItem(Graphics g, int id, int x, int y, int anchor) {
    }

    static void drawObjectInfo(Graphics g, String text, boolean a, boolean b, boolean c, int[] rect) {
    }

    static void drawActor(Graphics g, Actor actor, boolean a, boolean b, boolean c, Unit unit) {
    }

    static void drawCharacter(Graphics g, Unit unit) {
    }

    static void animateActor(Actor actor, boolean facingRight) {
    }

    static void clearSprites(int set) {
    }

    // True when the two rectangles (left, top, right, bottom) overlap.
    static boolean rectOverlaps(int l, int t, int r, int b, int l2, int t2, int r2, int b2) {
        return l < r2 && l2 < r && t < b2 && t2 < b;
    }

    // A 16-bit colour (5 bits each of red, green and blue) as opaque ARGB.
    static int toArgb(int c) {
        return 0xff000000 | (c & 0x7c00) << 9 | (c & 0x3e0) << 6 | (c & 0x1f) << 3;
    }

    // ================================================================ camera and map

    static void centerOn(int x, int y, int[] pos) {
    }

    static void toScreen(int x, int y, int[] out) {
    }

    static int edgeOf(int[] pt) {
        return -1;
    }

    static int findGateAt(int[] pt) {
        return -1;
    }

    static int findEntry(int type, int id) {
        return -1;
    }

    static void setPathTarget(int entry, int[] out) {
    }

    static int tileAt(int x, int y) {
        return 0;
    }

    static boolean isOccupied(int tile, int x, int y, int selfId, boolean isPlayer) {
        return false;
    }

    static boolean areaBlocked(int x, int y, int radius) {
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

    static boolean isNear(int x, int y) {
        return false;
    }

    static void approach(int x, int y) {
    }

    static void selectObject(int obj) {
    }

    static void clearSelection() {
    }

    static int getObjectInfo(int type, int field, int variant) {
        return 0;
    }

    static int getObjectAnim(int type, int colour) {
        return 0;
    }

    // ================================================================ menus and actions

    static void openMenu(Graphics g, int kind) {
    }

    static boolean updateMenu(boolean start, boolean immediate) {
        return false;
    }

    static void drawMenu(Graphics g, int kind) {
    }

    static void drawSubmenu(Graphics g, boolean labels) {
    }

    static int findSubmenu(int node, int child) {
        return -1;
    }

    static void openActionMenu(Graphics g, boolean first) {
    }

    static void drawActionMenu(Graphics g) {
    }

    static void executeAction(int action, boolean ready) {
    }

    static int getActionParam(int action, int field) {
        return 0;
    }

    static int getActionValue(int param, int field) {
        return 0;
    }

    static int applyEffects(Unit unit, byte[] data, int off, boolean skipOnly, boolean costOnly) {
        return 0;
    }

    static void updateWait() {
    }

    static void queueMessage(String text, int kind) {
        messageQueue.addElement(text);
    }

    static void popMessage() {
        if (messageQueue.size() > 0) {
            messageQueue.removeElementAt(0);
        }
    }

    // ================================================================ talk

    static void updateDialogue() {
    }

    // ================================================================ time and money

    static boolean isNight() {
        int hour = (int) (gameTime % DAY / HOUR);
        return hour >= 22 || hour < 6;
    }

    static boolean isDusk() {
        int hour = (int) (gameTime % DAY / HOUR);
        return hour >= 19 && hour < 22;
    }

    static boolean isDawn() {
        int hour = (int) (gameTime % DAY / HOUR);
        return hour >= 6 && hour < 8;
    }

    // seconds of game time as "09:05" (clock) or "1h05" (duration).
    static String formatTime(long seconds, boolean clock) {
        int minutes = (int) (seconds / 60);
        int h = minutes / 60 % (clock ? 24 : 1000);
        int m = minutes % 60;
        String mm = (m < 10 ? "0" : "") + m;
        if (clock) {
            return (h < 10 ? "0" : "") + h + ":" + mm;
        }
        return h > 0 ? h + "h" + mm : m + "min";
    }

    // An amount with its thousands grouped: 12,500.
    static String formatMoney(int amount) {
        String digits = String.valueOf(Math.abs(amount));
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < digits.length(); i++) {
            if (i > 0 && (digits.length() - i) % 3 == 0) {
                sb.append(',');
            }
            sb.append(digits.charAt(i));
        }
        return (amount < 0 ? "-" : "") + sb.toString();
    }

    // ================================================================ characters

    static int npcOffset(int kind, int section) {
        return 0;
    }

    static int npcRole(int kind) {
        return -1;
    }

    static void refreshUnit(int idx) {
    }

    static void refreshUnits() {
    }

    static void facePlayer(Unit npc, Unit player) {
    }

    static void moveCharacter(Unit unit, int vx, int vy, int upAction, int downAction) {
    }
}
