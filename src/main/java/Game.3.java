import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game canvas. All game state is static, and paintState draws and advances one frame. Each state
 * is a step machine driven by subState, and states 8, 16 and 18 also use mode, so long work is
 * spread over frames.
 */
public final class Game extends Canvas implements Runnable {
    /**
     * Read by state 23 and cleared there every frame.
     */
    public static int currentScene = 0;
    static byte[][] skinColors;
    static byte[][][] clothesPrices;
    static byte[] shopData;
    static int[] vibrateTable = {0, 25, -1, 1, 25, 35, -1, 1, 35, 40, -1, 2, 40, 100, -1, 2, 50, 100, 100, 2};
    static byte[] stateBuffer = new byte[252];
    static short[] shopTable;
    static int state;
    static int subState;
    static boolean fullRedraw;
    static boolean pauseRequested;
    static byte pendingState = -1;
    static boolean reloadTitle;
    static Actor[] actors;
    static Sprite[] playerSprites;
    static Sprite[][] bodySprites;
    static byte[][] bodyPartMap;
    static byte[][] bodyPartCounts;
    static Entity[] entities;
    static Actor[] effects;
    static Sprite[] sprites;
    static Actor[] uiActors;
    static byte dialogueResult;
    static byte conversationLevel;
    static byte mode;
    static byte nextMode;
    static byte menuIndex;
    static int menuSize;
    static int menuLevel;
    /**
     * One selected index per menu level, up to three levels, indexed by menuLevel.
     */
    static byte[] menuPath = {-1, -1, -1};
    static int previousState = -1;
    static int previousMode = -1;
    static int location = 0;
    static int savedLocation = -1;
    static boolean freeBufferOnShop = true;
    static int frameCounter;
    static int timer;
    static Sprite font;
    /**
     * [0] object to act on when play resumes (-1 none), [1] menu index for it, [3] non-zero
     * freezes game time and entity updates, [4] positive value forces a player animation, [5]
     * number of scripted events, [6] events run so far.
     */
    static int[] eventParams = {-1, -1, 1, 0, 0, 0, 0};
    static boolean phoneAfterTalk = false;
    static boolean phoneAfterMessage = false;
    static Image backgroundImage;
    static int[] menuEntries = new int[16];
    static int[] menuEntryColors = new int[16];
    static String[] menuTexts = new String[16];
    // [0] cursor, [1] entry count, [2] title, [3] soft key label, [5] return mode
    static int[] menuInfo = new int[6];
    static int[] statList = null;
    static int[] colorPalette = {16754176, 16777215, 0, 16725317, 16741375, 37119, 61440, 16776960};
    static int sequenceState;
    static boolean restartRequested;
    static boolean returnToMenu;
    static boolean menuChanged;
    static int[] shopList = new int[32];
    static int shopListSize;
    static int[] shopPairs = new int[64];
    static int[] touchPoint = new int[2];
    static String playerName;
    static String nameBackup;
    static byte saveSlot;
    static byte autoSaveMode = 2;
    static boolean autoSavePending;
    static boolean noContacts;
    static boolean creationStarted;
    static boolean lookChanged;
    static final byte[] lock = new byte[1];
    static byte[] savedGame = null;
    static byte vibrateEnabled = 0;
    static Graphics gfx = null;
    private long lastFrameTime;
    static byte[] keys;
    static byte[] previousKeys;
    static boolean paintPending = false;
    private boolean painting = false;
    static long tickCount = 0L;
    static long deltaTime = 0L;
    private static int bannerWidth = 216;
    private static int bannerHeight = 45;
    private static int bannerOffset = bannerHeight;
    private static int bannerTop = 320 - bannerHeight;
    private static boolean bannerSliding = true;
    private static boolean bannerVisible = true;
    static int scrollKeyRepeat;
    static boolean firePressed;
    static boolean altInput;
    /**
     * Scratch slots shared by every state and mode. Each one gives the slots its own meaning, so
     * any code that reads a slot must first set it on entry.
     */
    static int[] work = new int[21];
    // four bytes per slot: top, top colour, bottom, bottom colour
    static byte[] outfitTable = {67, 10, 16, 66, 47, 70, 2, 0, 69, -56, 19, 66, 47, -56, 2, 70};
    static long startTime;
    static int loadProgress;
    private static short[] tempShorts;
    public static boolean quitAfterSave = false;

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
                                entities = null;
                                playerSprites = null;
                                actors = null;
                                bodySprites = (Sprite[][]) null;
                                sprites = null;
                                font = null;
                                effects = null;
                                Entity.cachedFaces = null;
                                Entity.cachedPortraits = null;
                                Entity.iconImages = new Image[4];
                                Entity.cachedPanel = null;
                                Entity.dialogDelay = 10;
                                World.loadedMap = -1;
                                playerSprites = new Sprite[2];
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
                                    Entity.locationAvailable = GLoftMMN.readByteArray(0);
                                    skinColors = GLoftMMN.readByteTable(1);
                                    clothesPrices = new byte[2][][];
                                    clothesPrices[0] = GLoftMMN.readByteTable(2);
                                    clothesPrices[1] = GLoftMMN.readByteTable(3);
                                    clothesPrices[1] = GLoftMMN.readByteTable(3);
                                    shopData = GLoftMMN.readByteArray(4);
                                    shopTable = GLoftMMN.readShortArray(5);
                                    GLoftMMN.closePack();
                                    Entity.genderFlags = new byte[2];
                                    break;
                                }
                            case 5:
                                {
                                    GLoftMMN.initSounds();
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
                if (tickCount % 4L < 2L) {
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
                if (Entity.questionText != null) {
                    if (fullRedraw) {
                        gfx.drawImage(backgroundImage, 120, 160, 3);
                        drawMenu(gfx, false, false);
                    }
                    drawQuestion(gfx);
                    if (firePressed) {
                        if (subState == 0) {
                            Entity.questionText = null;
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
                    if (savedGame == null) {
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
                    boolean slotUsed = checkSave(false, true);
                    int count = 0;
                    // Entries run from 3 to 10, skipping 6. Entry 4 needs a save and entry 5 needs
                    // LinkMenu; the others always appear.
                    for (int entry = 3; entry <= 10; entry++) {
                        if (entry != 6 && (hasSave && entry == 4 || entry >= 7 || entry == 3 || entry == 5 && LinkMenu.enabled)) {
                            menuEntries[count] = entry;
                            // Entry 5 is drawn in colour 26 while the slot is unused or saveSlot
                            // is 0.
                            if (entry == 5 && (!slotUsed || saveSlot == 0)) {
                                menuEntryColors[count] = 26;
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
                            GLoftMMN.stopSound(5);
                            break;
                        case 1:
                            if (GLoftMMN.soundEnabled) {
                                GLoftMMN.stopAllSounds();
                            }
                            World.continueGame = true;
                            setState(7);
                            GLoftMMN.stopSound(5);
                            break;
                        case 2:
                            {
                                saveSlot = 1;
                                checkSave(true, false);
                                GLoftMMN.stopAllSounds();
                                LinkMenu.open("");
                                subState = 0;
                                mode = 69;
                                setState(23);
                                break;
                            }
                        case 3:
                            {
                                runInfoScreen(28, 1);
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
                            Entity.showQuestion(GLoftMMN.getString(40), (byte) 40);
                            break;
                        default:
                            break;
                    }
                }
                // Footer text blinks. On hidden ticks only the strip from 280 to 320 of the
                // background is repainted to erase it.
                if (tickCount % 4L < 2L) {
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
                        sequenceState = 1;
                        gfx.setClip(0, 0, 240, 640);
                        gfx.setColor(0);
                        gfx.fillRect(0, 0, 240, 640);
                    }
                    if (subState == 1) {
                        World.initFlag = true;
                        World.loadHud(true);
                        GLoftMMN.loadTextPack("/3", 0);
                        Entity.showMessage(GLoftMMN.getString(!World.continueGame ? 752 : 753), 2);
                        if (World.continueGame) {
                            Entity.flags &= ~0x100;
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
                        entities = new Entity[28];
                    }
                    if (subState == 3) {
                        GLoftMMN.random = new Random(System.currentTimeMillis());
                    }
                    if (subState == 4) {
                        World.bufferWidth = 284;
                        World.bufferHeight = 284;
                    }
                    if (subState == 5) {
                        Entity.initStatics();
                        World.initObjects();
                        World.initNpcs();
                        World.initTriggers();
                        Entity.initLocations();
                        Entity.initItems();
                        GLoftMMN.preloadedPack5 = GLoftMMN.loadPackData("/5");
                        GLoftMMN.preloadedPack6 = GLoftMMN.loadPackData("/6");
                        GLoftMMN.preloadedPack7 = GLoftMMN.loadPackData("/7");
                    }
                    if (subState == 6) {
                        bodyPartMap = new byte[2][];
                        bodyPartCounts = new byte[2][];
                        // Pack 7 serves gender 0 and pack 9 gender 1, and the data entry at pack +
                        // 1 holds that body's part map.
                        for (int pack = 7; pack <= 9; pack += 2) {
                            int gender = (pack - 7) / 2;
                            loadSprite(pack + 0, playerSprites, gender, false, false, -1, false);
                            bodyPartMap[gender] = GLoftMMN.readData(pack + 1);
                            bodyPartCounts[gender] = new byte[6];
                            // Counts map entries per part (6 parts), skipping negative ones. These
                            // counts later divide module counts, so every part the creator edits
                            // needs at least one entry.
                            for (int index = 0; index < bodyPartMap[gender].length; index++) {
                                byte part;
                                if ((part = bodyPartMap[gender][index]) >= 0) {
                                    bodyPartCounts[gender][part]++;
                                }
                            }
                        }
                        GLoftMMN.closePack();
                        Entity.loadPlayerSprites(false);
                        entities[0] = new Entity(9, 0, 0, false, false);
                        GLoftMMN.closePack();
                    }
                    if (subState == 7) {
                        World.loadMap(false);
                        World.eventFlags = new byte[16];
                        World.saveData = GLoftMMN.readData(6);
                        GLoftMMN.closePack();
                    }
                    if (subState == 8) {
                        sequenceState = 0;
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
                    Entity hero = entities[0];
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
                            // time. In mode 5 time stops at dayEnd.
                            World.gameTime += deltaTime * World.timeSpeed / 100L;
                            if (mode == 5 && World.gameTime > World.dayEnd) {
                                World.gameTime = World.dayEnd;
                            }
                            hero.tick();
                            Entity.updateAll(false);
                        }
                        // Scripted sequence: one event per frame until eventParams[6] reaches [5],
                        // then the player is moved to location 1 through mode 20.
                        if (sequenceState == 1) {
                            eventParams[6]++;
                            if (eventParams[6] >= eventParams[5]) {
                                eventParams[4] = -1;
                                sequenceState = 2;
                                location = 1;
                                timer = 0;
                                mode = 20;
                                restartRequested = true;
                                nextMode = -1;
                            } else {
                                Entity.spawnEvent(eventParams[6]);
                                if (!World.needsFullRedraw && Entity.messageQueue.size() > 0) {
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
                                Entity.idleTime += deltaTime;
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
                                    hero.move(-768, -768, 7, playerActor.flip);
                                } else if (down) {
                                    hero.move(768, 768, 5, playerActor.flip);
                                }
                            }
                            Entity.updateCamera();
                            // On fire, the order is: target entity, then selected object, then
                            // door.
                            if (firePressed) {
                                menuLevel = 0;
                                if (World.targetEntity >= 0) {
                                    Entity target = entities[World.targetEntity];
                                    byte blockedBy;
                                    // While saveData[25] is set, an entity whose attrs[6] equals
                                    // it can only be talked to at location saveData[24]. Anywhere
                                    // else, notice 780 is shown.
                                    if ((blockedBy = World.saveData[25]) > 0 && target.attrs[6] == blockedBy && World.saveData[24] != location) {
                                        Entity.showNoticeId(780);
                                        Entity.eventPending = true;
                                    } else {
                                        // attrs[7] of -1 means no facing is stored yet, so the
                                        // actor's current flip is kept.
                                        if (target.attrs[7] == -1) {
                                            target.attrs[7] = (byte) actors[target.attrs[5]].flip;
                                        }
                                        Entity.talkTo(World.targetEntity);
                                        if (!Entity.eventPending) {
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
                            if (keys[13] >= 0 && ((Entity.flags & 0x100) != 256 || World.gameTime - Entity.flagTime < 5000L) || firePressed) {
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
                                if (Entity.idleTime > 0L) {
                                    boolean walking = Entity.isWalkAnim(playerActor.anim);
                                    if (Entity.moveMode == 85) {
                                        playerActor.setAnim(walking ? 88 : 87);
                                    } else if (Entity.moveMode == 91) {
                                        playerActor.setAnim(walking ? 94 : 93);
                                    } else {
                                        boolean special = Entity.moveMode != 0;
                                        int animOffset = 0;
                                        if (special) {
                                            animOffset = 8;
                                        }
                                        // After 6 s idle, animation 3 plays until 7 s. After that,
                                        // each finished loop picks anim 3 (25%), anim 2 (25%) or
                                        // anim 0 (50%).
                                        if (!special && Entity.idleTime >= 6000L) {
                                            if (Entity.idleTime < 7000L && playerActor.isFinished()) {
                                                playerActor.setAnim(3);
                                            } else if (Entity.idleTime >= 7000L && playerActor.isFinished()) {
                                                int roll;
                                                if ((roll = GLoftMMN.randomInt(0, 100)) < 25) {
                                                    playerActor.setAnim(3);
                                                } else if (roll < 50) {
                                                    playerActor.setAnim(2);
                                                } else {
                                                    playerActor.setAnim(0);
                                                }
                                            }
                                        } else if (Entity.isWalkAnim(playerActor.anim)) {
                                            playerActor.setAnim(1 + animOffset);
                                        } else {
                                            playerActor.setAnim(0 + animOffset);
                                        }
                                    }
                                }
                                if (nextMode == -1) {
                                    // Move modes above 6 drop the current target and selection.
                                    if (Entity.moveMode <= 6) {
                                        if (!World.isNear(hero.pos[0], hero.pos[1])) {
                                            World.approach(hero.pos[0], hero.pos[1]);
                                        }
                                    } else {
                                        World.targetEntity = -1;
                                        World.selectedObject = -1;
                                    }
                                }
                                if (frameCounter > 0 && !World.needsFullRedraw && Entity.messageQueue.size() > 0) {
                                    nextMode = 17;
                                } else if (Entity.questionText != null) {
                                    subState = 0;
                                    nextMode = 33;
                                }
                                if (mode == 0 && nextMode == -1) {
                                    int tileFlags;
                                    // Tile bit 0x4000 selects moveMode 85, and any bit above bit
                                    // 14 selects 91. An ordinary mode (6 or below) is saved so
                                    // normal tiles can restore it.
                                    if (((tileFlags = World.getTileFlags(hero.pos[0], hero.pos[1])) & 0x4000) != 0) {
                                        if (Entity.moveMode <= 6) {
                                            Entity.savedMoveMode = Entity.moveMode;
                                        }
                                        Entity.moveMode = 85;
                                    } else if ((tileFlags & ~0x7fff) != 0) {
                                        if (Entity.moveMode <= 6) {
                                            Entity.savedMoveMode = Entity.moveMode;
                                        }
                                        Entity.moveMode = 91;
                                    } else {
                                        Entity.moveMode = Entity.savedMoveMode;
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
                            Entity.flags &= ~0x100;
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
                                if (World.applyEffects(entities[0], World.costTable, costIndex + 6, false, true) > hero.stats[35]) {
                                    Entity.showNotice(GLoftMMN.getString(434));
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
                                if (!Entity.canEnter(actionParam)) {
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
                                int entryCount = World.menuTree[World.findSubmenu(menuPath[menuLevel - 2], menuPath[menuLevel - 1]) + 5] & 0xff;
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
                                        menuPath[menuLevel] = menuIndex;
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
                            Entity.idleTime = 0L;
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
                                int dialogue = Entity.findDialogue(World.dialogueNpc, World.dialogueTopic);
                                // dialogueData offsets used: +5 player animation, +6 NPC
                                // animation, +7 NPC emote, +8 outcome, +10 effects.
                                byte outcome = Entity.dialogueData[dialogue + 8];
                                if (World.animDone && World.moveDone) {
                                    World.npcAnim = Entity.dialogueData[dialogue + 6] & 0xff;
                                    World.npcEmote = Entity.dialogueData[dialogue + 7] & 0xff;
                                    playerActor.anim = -1;
                                    playerActor.setAnim(Entity.dialogueData[dialogue + 5] & 0xff);
                                    World.animDone = false;
                                    World.moveDone = false;
                                    World.updateDialogue();
                                    if (outcome > 0) {
                                        Entity.dialogueChoice = -1;
                                        Entity.setDialogueMode(true, 76);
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
                                Entity.setDialogueMode(false, 76);
                                nextMode = 14;
                                if (Entity.answerCount > 0) {
                                    short answer;
                                    // The same first answer as last time counts as a repeat. A
                                    // different speaker resets the count.
                                    if ((answer = Entity.answerIds[0]) == Entity.lastAnswerId) {
                                        Entity.answerRepeat++;
                                    } else {
                                        Entity.lastAnswerId = answer;
                                        Entity.answerRepeat = 0;
                                    }
                                    Entity.findDialogue(World.dialogueNpc, World.dialogueTopic);
                                    if (Entity.lastSpeaker != World.targetEntity) {
                                        Entity.answerRepeat = 0;
                                    }
                                    Entity.currentText = null;
                                    Entity.textProgress = 0;
                                    Entity.lastAnswerId = answer;
                                    Entity.currentText = Entity.wrapText(GLoftMMN.getString(answer), 207);
                                    nextMode = 13;
                                }
                                break;
                            }
                            World.updateDialogue();
                            break;
                        case 13:
                            if (firePressed) {
                                nextMode = 14;
                                if (Entity.currentText != null) {
                                    // textProgress counts two per character, so 20 characters need
                                    // 40. The first fire reveals the whole text and the second
                                    // moves on.
                                    int fullLength = Entity.currentText.length() << 1;
                                    if (Entity.textProgress < fullLength) {
                                        Entity.textProgress = fullLength;
                                        nextMode = 13;
                                    }
                                }
                                if (nextMode == 14) {
                                    Entity.textProgress = 0;
                                    Entity.currentText = null;
                                }
                            }
                            break;
                        case 14:
                            {
                                Entity.dialogueTarget = null;
                                Entity.target = entities[World.targetEntity];
                                int dialogue = Entity.findDialogue(World.dialogueNpc, World.dialogueTopic);
                                World.applyEffects(hero, Entity.dialogueData, dialogue + 10, false, false);
                                dialogueResult = Entity.dialogueData[dialogue + 8];
                                target.addStat(39, dialogueResult);
                                System.out.println(new StringBuffer().append("s_vibrateEnable=").append(vibrateEnabled).toString());
                                if (dialogueResult != 0) {
                                    vibrate(1000);
                                }
                                menuIndex = (byte) (menuSize - 1);
                                Entity.textProgress = 0;
                                // A negative result in menu path (2,2) at conversationLevel 2 or
                                // more, or in path (3,0), may set quest 13 to 1 while saveData[31]
                                // is 0.
                                if (dialogueResult < 0 && (menuPath[0] == 2 && menuPath[1] == 2 && conversationLevel >= 2 || menuPath[0] == 3 && menuPath[1] == 0)) {
                                    int roll = GLoftMMN.randomInt(0, 100);
                                    int chance;
                                    // chance is stats[24] - 20, but at least 10. With stats[24] at
                                    // 45 it is 25, and the roll must not exceed 25.
                                    if ((chance = entities[0].stats[24] - 20) < 10) {
                                        chance = 10;
                                    }
                                    if (World.saveData[31] == 0 && chance > 0 && roll <= chance) {
                                        Entity.setQuestState(13, 1);
                                    }
                                }
                                nextMode = 7;
                                break;
                            }
                        case 15:
                            {
                                Entity target = entities[World.targetEntity];
                                Entity.lastSpeaker = World.targetEntity;
                                playerActor.setAnim(0);
                                World.clearSelection();
                                Entity.dialogueTarget = null;
                                uiActors[18].anim = -1;
                                target.talking = false;
                                // A menuLevel of 0 or less means the talk never went into menus,
                                // so the target is only reset.
                                if (menuLevel <= 0) {
                                    menuLevel = 0;
                                    nextMode = 0;
                                    fullRedraw = true;
                                    target.resetPose();
                                    break;
                                }
                                Entity.endTalk(target);
                                menuLevel = 0;
                                // Exits are checked in order: phone, queued messages, pending
                                // event, then back to the menu.
                                if (phoneAfterTalk) {
                                    target.resetPose();
                                    state = 16;
                                    mode = 27;
                                    phoneAfterTalk = false;
                                    Entity.eventPending = false;
                                    break;
                                }
                                if (Entity.messageQueue.size() > 0) {
                                    nextMode = 17;
                                    break;
                                }
                                if (Entity.eventPending) {
                                    target.resetPose();
                                    nextMode = 0;
                                    fullRedraw = true;
                                    World.targetEntity = -1;
                                    Entity.eventPending = false;
                                    break;
                                }
                                World.openMenu(gfx, 4);
                                break;
                            }
                        case 17:
                            {
                                int size = Entity.messageQueue.size();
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
                                Entity.textProgress = 0;
                                Entity.currentText = null;
                                if (size > 0) {
                                    // The head of the queue is removed only once it has been
                                    // dismissed.
                                    Entity.messageQueue.removeElementAt(0);
                                }
                                if (phoneAfterMessage) {
                                    phoneAfterMessage = false;
                                    state = 16;
                                    mode = 27;
                                    Entity.eventPending = true;
                                    nextMode = -1;
                                    frameCounter = 0;
                                    break;
                                }
                                if (sequenceState == 1) {
                                    nextMode = 5;
                                    break;
                                }
                                nextMode = 0;
                                Entity.processMessages(gfx);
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
                                // Choices: 0 opens the map (only while saveData[31] is 0), 1 saves
                                // through mode 35, 2 shows info screen 889, and 3 and 4 go through
                                // mode 74, with and without restart.
                                if ((choice = menuInfo[0]) == 2) {
                                    runInfoScreen(889, 1);
                                    nextMode = 73;
                                    break;
                                }
                                if (choice == 1) {
                                    quitAfterSave = true;
                                    nextMode = 35;
                                    break;
                                }
                                if (choice == 0) {
                                    if (World.saveData[31] == 0) {
                                        subState = -1;
                                        setState(15);
                                        break;
                                    }
                                    Entity.showNoticeId(902);
                                    nextMode = 0;
                                    break;
                                }
                                if (choice == 3) {
                                    quitAfterSave = false;
                                    restartRequested = true;
                                    nextMode = 74;
                                    break;
                                }
                                if (choice == 4) {
                                    quitAfterSave = false;
                                    restartRequested = false;
                                    nextMode = 74;
                                    break;
                                }
                                fullRedraw = true;
                                World.forceRefresh = true;
                                mode = 0;
                                Entity.highlighted = -1;
                                World.drawScene(gfx, true, true);
                            }
                            break;
                        case 35:
                            if (frameCounter == 0) {
                                Entity.showQuestion(GLoftMMN.getString(865), (byte) -56);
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
                                    gfx.fillRect(0, 159, 240, Sprite.textHeight + 5);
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
                                        Entity.showMessage(GLoftMMN.getString(828), 2);
                                        Entity.flags &= ~0x100;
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
                                        // saveData[29].
                                        if (subState < 0) {
                                            subState = 5;
                                        }
                                        subState %= 6;
                                        panel.setAnim(49);
                                        int[] rect = panel.getFrameRect(1 + subState);
                                        buffer.setColor(16545380);
                                        buffer.fillRect(0, rect[1] + 6 - 3, 240, 9);
                                        for (int side = 0; side < 2; side++) {
                                            sprites[1].drawFrame(buffer, 92 + side, 0, side * 240, rect[1] - 1, 0, 0, 0);
                                        }
                                        panel.draw(buffer);
                                        if (confirmed) {
                                            GLoftMMN.playEffect(3);
                                            World.saveData[29] = (byte) subState;
                                            marker.setAnim(89);
                                            marker.x = 30720;
                                            // Computes (rect[1] + 6) << 8, because addition binds
                                            // tighter than shift.
                                            marker.y = rect[1] + 6 << 8;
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
                                        sequenceState = 1;
                                        entities[0].stats[22] = 41;
                                        World.saveData[30] = 1;
                                        location = 36;
                                        Entity.showMessage(GLoftMMN.getString(753), 2);
                                        Entity.flags &= ~0x100;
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
                        followEntity(hero);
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
                                World.drawObjectInfo(gfx, null, false, true, false, null);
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
                                Entity.highlighted = -1;
                                nextMode = 7;
                            }
                            break;
                        case 7:
                            World.drawActionMenu(gfx);
                            break;
                        case 8:
                            {
                                Actor playerIcon = actors[0];
                                byte item = hero.attrs[17];
                                int frameColor = 16751593;
                                if (entities[0].stats[0] == 0) {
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
                                    uiActors[17].sprite.drawFrame(gfx, 86, 0, playerIcon.x >> 8, playerIcon.y >> 8, 0, 0, 0);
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
                                        font.drawString(gfx, GLoftMMN.getString(Entity.getItemInfo(item, 0)), 120, 157, 17, 0);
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
                                        if (Entity.pendingItem != 0) {
                                            // The sign of pendingItem picks the stat pair.
                                            // Negative sets stats 6/7 with -p - 1 and positive
                                            // sets stats 8/9 with p - 1, so -3 and 3 both give 2.
                                            if (Entity.pendingItem < 0) {
                                                entities[0].stats[6] = -Entity.pendingItem - 1;
                                                entities[0].stats[7] = Entity.pendingItemColor & 0xff;
                                            } else {
                                                entities[0].stats[8] = Entity.pendingItem - 1;
                                                entities[0].stats[9] = Entity.pendingItemColor & 0xff;
                                            }
                                            Entity.pendingItem = 0;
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
                                hero.attrs[16] = (byte) playerIcon.anim;
                                playerIcon.setAnim(43);
                                playerIcon.sprite.currentPalette = hero.attrs[15];
                                uiActors[19].anim = -1;
                                uiActors[19].setAnim(75);
                                gfx.setColor(0);
                                gfx.fillRect(0, 0, 240, 320);
                                gfx.setClip(0, 38, 240, 240);
                                gfx.setColor(4472414);
                                gfx.fillRect(0, 38, 240, 240);
                                Entity.drawBox(gfx, 3, 41, 229, 227, frameColor, 16777099, 16777099);
                                font.drawString(gfx, GLoftMMN.getString(657), 117, 43, 17, 0);
                                gfx.setColor(4472414);
                                gfx.fillRect(4, 58, 226, 127);
                                // The first character of a queued message is not displayed.
                                String message = (String) Entity.messageQueue.elementAt(0);
                                String body = message.substring(1, message.length());
                                String wrapped = Entity.wrapText(body, 196);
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
                                if (Entity.locationOpen[destination] == 0) {
                                    String closedText;
                                    // String 435 + destination, when present, explains why the
                                    // place is closed; otherwise notice 866 is shown.
                                    if ((closedText = GLoftMMN.getString(435 + destination)) != null) {
                                        Entity.showNotice(closedText);
                                    } else {
                                        Entity.showNoticeId(866);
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
                                    entities[World.targetEntity].talking = false;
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
                                    // menuPath holds at most three levels.
                                    menuPath[menuLevel++] = menuIndex;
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
                                Entity.loadPlayerSprites(false);
                            } else if (subState == 3) {
                                int gender = entities[0].stats[0];
                                Entity.genderFlags[gender] = 0;
                                entities[0].loadLook(7 + gender * 2, 0, true);
                            } else if (subState == 4) {
                                Entity.loadPlayerSprites(true);
                            } else {
                                lookChanged = true;
                                World.bufferImage = Image.createImage(World.bufferWidth, World.bufferHeight);
                                World.bufferGraphics = World.bufferImage.getGraphics();
                                GLoftMMN.loadTextPack("/3", 0);
                                World.loadHud(true);
                                if (Entity.pendingItem == 0) {
                                    nextMode = 75;
                                } else {
                                    // A remaining pendingItem is shown again through mode 8.
                                    nextMode = 8;
                                }
                            }
                            subState++;
                            break;
                        case 73:
                            if (firePressed) {
                                World.draw(gfx);
                            }
                            if (runInfoScreen(889, 2)) {
                                nextMode = 32;
                                subState = -1;
                            }
                            break;
                        case 74:
                            if (Entity.questionText == null) {
                                Entity.showQuestion(GLoftMMN.getString(865), (byte) -56);
                                subState = 0;
                            }
                            drawQuestion(gfx);
                            if (firePressed) {
                                Entity.questionText = null;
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
                                actors[0].setAnim(hero.attrs[16]);
                                if (Entity.messageQueue.size() > 0) {
                                    Entity.messageQueue.removeElementAt(0);
                                }
                                hero.attrs[17] = 0;
                                nextMode = 0;
                                Entity.processMessages(gfx);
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
                                    Entity.highlighted = -1;
                                }
                                Entity.idleTime = 0L;
                                break;
                            }
                        case 76:
                            if (frameCounter == 0) {
                                quitAfterSave = true;
                                System.out.println("IAM IN AUTO SAVE");
                                // String 905 + autoSaveMode - 1, so autoSaveMode 2 uses 906.
                                Entity.showQuestion(GLoftMMN.getString(905 + autoSaveMode - 1), (byte) -56);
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
                            if (Entity.questionText == null) {
                                Entity.showQuestion(GLoftMMN.getString(920), (byte) -56);
                                subState = 0;
                            }
                            drawQuestion(gfx);
                            if (firePressed) {
                                Entity.questionText = null;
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
                            gfx.fillRect(0, 159, 240, Sprite.textHeight + 5);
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
                            uiActors[5].sprite.drawFrame(gfx, 3, 0, uiActors[5].x >> 8, uiActors[5].y >> 8, 0, 0, 0);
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
                            Entity.drawMessage(gfx);
                        }
                        boolean messageMode = mode == 8 || mode == 68;
                        if (sequenceState != 1 && !messageMode) {
                            // The clock is redrawn on even phases. The HUD gets a partial redraw
                            // except at phase 0.
                            int phase = frameCounter % 10;
                            if (fullRedraw) {
                                World.drawScene(gfx, true, true);
                            }
                            boolean alert = (Entity.flags & 0x100) == 256;
                            gfx.setClip(0, 0, 240, 320);
                            Actor phone = uiActors[5];
                            Actor phoneIcon = uiActors[6];
                            if (alert && mode == 0 && frameCounter != 0 && !fullRedraw && nextMode <= 0) {
                                phone.sprite.drawFrame(gfx, 3, 0, uiActors[5].x >> 8, uiActors[5].y >> 8, 0, 0, 0);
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
                                        phone.sprite.drawFrame(gfx, 3, 0, uiActors[5].x >> 8, uiActors[5].y >> 8, 0, 0, 0);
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
                                    Entity.drawIndicators(gfx);
                                }
                            }
                            if (mode == 13) {
                                if (Entity.answerCount > 0) {
                                    Entity.drawDialogue(gfx, false, 103, false);
                                    Entity.drawDialogue(gfx, true, 103, false);
                                } else {
                                    Entity.drawDialogue(gfx, false, 195, false);
                                }
                                Entity.dialogueTimer = 0L;
                            } else if (mode == 11 || mode == 12 || mode == 14 || mode == 7 && World.targetEntity != -1
                                    || Entity.idleTime != 0L && World.targetEntity != -1 && mode != 16 && mode != 17) {
                                if (mode == 0 && uiActors[2].anim != 3) {
                                    Entity.dialogueTimer = 0L;
                                } else {
                                    Entity.drawDialogue(gfx, false, 195, mode == 0);
                                }
                            }
                            if (World.selectedObject != -1 && mode == 3) {
                                gfx.setClip(0, 38, 240, 240);
                                int action = World.menuItems[menuIndex];
                                int actionParam = World.getActionParam(action, 5);
                                int minutes;
                                if ((minutes = World.getActionValue(World.getActionParam(action, 5), 2)) > 0) {
                                    Entity.drawBox(gfx, 0, 41, 120, 21, 13092848, 16777215, 0);
                                    font.drawString(gfx, World.formatTime(minutes * 60L, false), 3, 43, 20, 1);
                                }
                                int costIndex = World.actionCosts[World.getActionValue(actionParam, -1)];
                                int cost;
                                if ((cost = World.applyEffects(entities[0], World.costTable, costIndex + 6, false, true)) > 0) {
                                    Entity.drawBox(gfx, 120, 41, 120, 21, 16768667, 16777215, 0);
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
                        Sprite.pixelBuffer = new int[16384];
                        loadSprite(0, sprites, 5, false, true, 4, true);
                        sprites[5].buildImages(palette, 0, -1, -1, 0);
                        Sprite.pixelBuffer = null;
                        GLoftMMN.closePack();
                        // From here on, subState holds the selected district, starting at the
                        // district of the current location.
                        subState = Entity.locationDistrict[location];
                        mode = 30;
                        World.drawScene(gfx, true, true);
                        World.drawHud(gfx, false);
                        panel.setAnim(32);
                        panel.x = 30720;
                        panel.y = 40960;
                        cursor.anim = -1;
                    } else if (subState <= -3) {
                        Entity.drawMessage(gfx);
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
                                    if (Entity.locationOpen[destination] == 0) {
                                        Entity.showNoticeId(866);
                                        subState *= -1;
                                        subState -= 3;
                                    } else {
                                        // travelTimes has 7 entries per row: [from * 7 + to]
                                        // minutes. Each minute adds 1000 ms, so 15 adds 15000.
                                        int travelMinutes = Entity.travelTimes[Entity.locationDistrict[location] * 7 + subState] & 0xff;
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
                            // meeting place (saveData[24]) 7 and closed places 25.
                            for (int pass = 0; pass < 2; pass++) {
                                for (int index = 0; index < Entity.locationDistrict.length; index++) {
                                    byte place = Entity.locationOrder[index];
                                    if (Entity.locationDistrict[place] == subState && Entity.locationAvailable[place] == 1) {
                                        if (pass == 1) {
                                            menuEntries[count] = 141 + place;
                                            if (World.saveData[25] != -1 && place == World.saveData[24]) {
                                                menuEntryColors[count] = 7;
                                            }
                                            if (Entity.locationOpen[place] == 0) {
                                                menuEntryColors[count] = 25;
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
                            byte currentDistrict = Entity.locationDistrict[location];
                            int selectedDistrict = subState;
                            int minutes;
                            // The travel time box is shown only when the time is not zero.
                            if ((minutes = Entity.travelTimes[currentDistrict * 7 + selectedDistrict] & 0xff) > 0) {
                                Entity.drawBox(gfx, 120, 251, 120, 21, 13092848, 16777215, 0);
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
                            Entity.idleTime = 1000L;
                            World.pendingEvent = null;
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
                            if ((Entity.flags & 0x200) != 0) {
                                work[2] = 0;
                                work[3] = 0;
                                work[4] = 0;
                                work[0] = 0;
                                work[1] = 0;
                                mode = 25;
                                frameCounter = -1;
                                Entity.flags &= ~0x200;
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
                                        Entity.setQuestState(11, 1 + menuInfo[0]);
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
                                        menuEntries[0] = entities[1].stats[1];
                                        menuEntries[1] = entities[2].stats[1];
                                        menuEntries[2] = entities[3].stats[1];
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
                                        for (int stat = 0; stat < entities[0].stats.length; stat++) {
                                            if ((Entity.getItemInfo(stat, 1) & 1) != 1) {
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
                                Entity contact = null;
                                int selected = work[1];
                                int contactIndex = -1;
                                // work[1] is the highlighted contact row, and contacts[work[1]] is
                                // its entity index.
                                if (selected >= 0) {
                                    contactIndex = Entity.contacts[selected];
                                }
                                if (contactIndex >= 0) {
                                    contact = entities[contactIndex];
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
                                        // saveData[25] is already set.
                                        work[3] = menuEntries[menuInfo[0]] - 141;
                                        menuInfo[1] = -1;
                                        if (World.saveData[25] > 0) {
                                            Entity.showQuestion(GLoftMMN.getString(881), (byte) 40);
                                        } else {
                                            Entity.showQuestion(new StringBuffer().append(GLoftMMN.getString(877)).append(GLoftMMN.getString(contact.stats[1]))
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
                                                // saveData[25] and [24].
                                                World.saveData[25] = (byte) contactIndex;
                                                World.saveData[24] = (byte) work[3];
                                                Entity.showNotice(new StringBuffer().append(GLoftMMN.getString(contact.stats[1]))
                                                        .append(GLoftMMN.getString(875)).append(GLoftMMN.getString(141 + work[3]))
                                                        .toString());
                                                Entity.eventPending = true;
                                                mode = -1;
                                            }
                                        }
                                        break;
                                    }
                                    panel.x = 30720;
                                    panel.y = 40960;
                                    panel.setAnim(20);
                                    int[] listRect = panel.getFrameRect(11);
                                    panel.x = listRect[0] << 8;
                                    int shown = 0;
                                    int index;
                                    // The contact list ends at the first entry below 1. Only
                                    // contacts whose schedule slot is -1 are listed.
                                    for (index = 0; index < Entity.contacts.length && Entity.contacts[index] >= 1; index++) {
                                        gfx.setClip(0, 0, 240, 320);
                                        Entity listed = entities[Entity.contacts[index]];
                                        if (World.getScheduleSlot(listed.attrs[13]) == -1) {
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
                                            panel.y = (listRect[1] << 8) + shown * (rowRect[3] - rowRect[1]);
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
                                        // Menu 77 is offered only while saveData[31] is 0 and
                                        // location 7, 14 or 28 is open.
                                        if (World.saveData[31] == 0 && (Entity.locationOpen[14] == 1 || Entity.locationOpen[7] == 1 || Entity.locationOpen[28] == 1)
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
                                for (int index = 0; index < Entity.contacts.length && Entity.contacts[index] >= 1; index++) {
                                    Entity listed = entities[Entity.contacts[index]];
                                    if (World.getScheduleSlot(listed.attrs[13]) == -1) {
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
                                    if (World.saveData[31] == 0) {
                                        if (Entity.locationOpen[7] == 1) {
                                            // 148, 169 and 155 are the names of locations 7, 28
                                            // and 14 (141 + index). An entry 0 in colour 21 closes
                                            // the list.
                                            menuEntries[count++] = 148;
                                        }
                                        if (Entity.locationOpen[28] == 1) {
                                            menuEntries[count++] = 169;
                                        }
                                        if (Entity.locationOpen[14] == 1 && !Entity.locationMarked[14]) {
                                            menuEntries[count++] = 155;
                                        }
                                        if (count != 0) {
                                            menuEntries[count] = 0;
                                            menuEntryColors[count] = 21;
                                            count++;
                                        }
                                    }
                                    menuInfo[1] = count;
                                    fullRedraw = true;
                                    mode = 27;
                                    frameCounter = 0;
                                    break;
                                }
                                int contactIndex = Entity.contacts[work[1]];
                                Entity contact = entities[contactIndex];
                                // A contact referenced in saveData[25] or [26] cannot be removed.
                                if (contactIndex != World.saveData[25] && contactIndex != World.saveData[26]) {
                                    subState = 0;
                                    Entity.showQuestion(new StringBuffer().append(GLoftMMN.getString(909)).append("{")
                                            .append(GLoftMMN.getString(contact.stats[1])).append("}").toString(), (byte) 40);
                                    mode = 78;
                                } else {
                                    Entity.showNotice(new StringBuffer().append(GLoftMMN.getString(910)).append("{")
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
                                    Entity contact = entities[Entity.contacts[work[1]]];
                                    contact.link = null;
                                    // Removal shifts the later entries down by one. contacts must
                                    // hold at least 25 entries.
                                    for (int index = work[1]; index < 24; index++) {
                                        Entity.contacts[index] = Entity.contacts[index + 1];
                                    }
                                }
                                mode = 27;
                                frameCounter = -1;
                                menuInfo[1] = 0;
                                fullRedraw = true;
                            }
                            break;
                        case 79:
                            Entity.drawMessage(gfx);
                            if (firePressed) {
                                Entity.messageQueue.removeAllElements();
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
                        Entity.highlighted = -1;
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
                            uiActors[8].sprite.drawFrame(gfx, uiActors[8].anim - 1, 0, 120, 160, 0, 0, 0);
                            uiActors[8].draw(gfx);
                            uiActors[8].update();
                        }
                        // left/right switch between the phone tabs 24, 26 and 27
                        if ((Entity.flags & 0x200) == 0 && mode != 25 && Entity.questionText == null) {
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
                    Entity hero = entities[0];
                    Actor playerActor = actors[0];
                    Actor panel = uiActors[7];
                    Actor highlight = uiActors[8];
                    gfx.setClip(0, 0, 240, 320);
                    if (!creationStarted) {
                        backgroundImage = null;
                        Entity.loadPlayerSprites(false);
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
                        hero.loadLook(7 + hero.stats[0] * 2, 0, true);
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
                    Entity.genderFlags[0] = 0;
                    Entity.genderFlags[1] = 0;
                    boolean nameConfirmed = false;
                    if (subState == -1) {
                        break;
                    }
                    // Final question: 0 returns to editing; otherwise the game starts in mode 67.
                    if (Entity.questionText != null) {
                        drawQuestion(gfx);
                        gfx.setColor(0);
                        gfx.fillRect(0, 280, 240, 22);
                        if (firePressed) {
                            if (subState == 0) {
                                Entity.questionText = null;
                                subState = -1;
                                break;
                            }
                            GLoftMMN.stopSound(5);
                            Entity.loadPlayerSprites(true);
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
                        refreshNameEntry();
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
                    int[] rect = null;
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
                        variantCount = 1 + bodySprites[gender][part].moduleCount / bodyPartCounts[gender][part];
                        if (part == 5) {
                            if (hero.stats[0] == 0) {
                                variantCount += Entity.styleExtras0.length - 1;
                            } else {
                                variantCount += Entity.styleExtras1.length - 1;
                            }
                        }
                        work[0] = variantCount;
                        work[1] = part;
                    }
                    if (subState == 0) {
                        selectorAnim = 35;
                        rect = panel.getFrameRect(26);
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
                            playerActor.sprite = playerSprites[gender];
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
                        rect = panel.getFrameRect(28);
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
                        rect = panel.getFrameRect(28);
                        World.drawScene(gfx, false, true);
                        int letterKey = -1;
                        if (work[2] <= 9) {
                            if (!altInput) {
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
                        if (tickCount % 4L < 2L && work[5] < 0 && work[2] <= 9) {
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
                        } else if (keys[14] < 0 || firePressed && altInput) {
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
                            refreshNameEntry();
                            nameConfirmed = true;
                        }
                    } else if (subState == 2) {
                        selectorAnim = 38;
                        rect = panel.getFrameRect(32);
                        if (firePressed) {
                            // random look
                            int hairCount = 1 + bodySprites[gender][5].moduleCount / bodyPartCounts[gender][5];
                            int hairMax;
                            if (hero.stats[0] == 0) {
                                hairMax = hairCount + (Entity.styleExtras0.length - 1);
                            } else {
                                hairMax = hairCount + (Entity.styleExtras1.length - 1);
                            }
                            hairMax--;
                            if (hero.stats[0] == 0) {
                                hairMax--;
                            }
                            hero.stats[4] = GLoftMMN.randomInt(0, hairMax);
                            hero.stats[5] = GLoftMMN.randomInt(0, bodySprites[gender][5].paletteCount);
                            hero.stats[6] = GLoftMMN.randomInt(0, skinColors[gender].length / 3 - 4);
                            hero.stats[7] = GLoftMMN.randomInt(0, bodySprites[gender][2].paletteCount);
                            hero.stats[8] = GLoftMMN.randomInt(0, bodySprites[gender][4].moduleCount / bodyPartCounts[gender][4]);
                            hero.stats[9] = GLoftMMN.randomInt(0, bodySprites[gender][4].paletteCount);
                            lookDirty = true;
                        }
                    } else if (subState == 3) {
                        selectorAnim = 39;
                        rect = panel.getFrameRect(34);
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
                        int[] frameRect = panel.getFrameRect(34);
                        rect = frameRect;
                        frameRect[1] += 21;
                        // Three bytes per entry. The last four entries are never offered.
                        int skinCount = skinColors[gender].length / 3;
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
                        int[] frameRect = panel.getFrameRect(34);
                        rect = frameRect;
                        frameRect[1] += 42;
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
                        rect = panel.getFrameRect(34);
                        int paletteCount = bodySprites[gender][5].paletteCount;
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
                        int[] frameRect = panel.getFrameRect(34);
                        rect = frameRect;
                        frameRect[1] += 21;
                        int paletteCount = bodySprites[gender][2].paletteCount;
                        if (left) {
                            hero.stats[7] -= 8;
                        }
                        if (right) {
                            hero.stats[7] += 8;
                        }
                        // Steps of 8 change the style but keep the colour column. With
                        // paletteCount 48, going left from 1 wraps to 41.
                        if (hero.stats[7] < 1) {
                            hero.stats[7] = paletteCount - 8 + 1;
                        }
                        if (hero.stats[7] > paletteCount - 1) {
                            hero.stats[7] = 1;
                        }
                        if (left || right) {
                            lookDirty = true;
                        }
                    } else if (subState == 8) {
                        selectorAnim = 42;
                        int[] frameRect = panel.getFrameRect(34);
                        rect = frameRect;
                        frameRect[1] += 42;
                        int paletteCount = bodySprites[gender][4].paletteCount;
                        if (left) {
                            hero.stats[9] -= 8;
                        }
                        if (right) {
                            hero.stats[9] += 8;
                        }
                        if (hero.stats[9] < 1) {
                            hero.stats[9] = paletteCount - 8 + 1;
                        }
                        if (hero.stats[9] > paletteCount - 1) {
                            hero.stats[9] = 1;
                        }
                        if (left || right) {
                            lookDirty = true;
                        }
                    } else if (subState == 9) {
                        selectorAnim = 45;
                        rect = panel.getFrameRect(41);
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
                            hero.stats[12] = colorPalette.length - 1;
                        }
                        if (hero.stats[12] >= colorPalette.length) {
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
                        if (rect != null && selectorAnim != 39 && selectorAnim != 42) {
                            gfx.setClip(0, 0, 240, 320);
                            panel.x = rect[0] << 8;
                            panel.y = rect[1] << 8;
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
                            for (int set = 0; set < bodySprites.length; set++) {
                                for (int slot = 0; slot < bodySprites[set].length; slot++) {
                                    if (bodySprites[gender][slot] != null) {
                                        bodySprites[gender][slot].imageCache = (Image[][]) null;
                                    }
                                }
                            }
                            hero.loadLook(lookPack, 0, true);
                        }
                        panel.x = 30720;
                        panel.y = 40960;
                        if (selectorAnim == 39) {
                            panel.setAnim(41);
                        } else {
                            panel.setAnim(34);
                        }
                        panel.draw(gfx);
                        if ((selectorAnim == 39 || selectorAnim == 42) && rect != null) {
                            gfx.setClip(0, 0, 240, 320);
                            if (selectorAnim == 42) {
                                panel.setAnim(44);
                                panel.draw(gfx);
                            }
                            panel.x = rect[0] << 8;
                            panel.y = rect[1] << 8;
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
                        Entity.showQuestion(GLoftMMN.getString(865), (byte) -56);
                        GLoftMMN.preloadedPack5 = null;
                        GLoftMMN.preloadedPack6 = null;
                        GLoftMMN.preloadedPack7 = null;
                        subState = 0;
                    }
                    break;
                }
            case 18:
                {
                    Actor shopPanel = uiActors[13];
                    Actor shopCursor = uiActors[15];
                    Actor shopFrame = uiActors[16];
                    Entity hero = entities[0];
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
                        // Item counts: mode 62 uses attrs[1] - 1, tab 0 uses 43 or 48 and tab 1
                        // uses 12 or 15 depending on stats[0]. One is added except in mode 59.
                        if (mode == 62) {
                            work[4] = entities[0].attrs[1] - 1;
                        } else if (work[2] == 0) {
                            if (entities[0].stats[0] == 0) {
                                work[4] = 43;
                            } else {
                                work[4] = 48;
                            }
                        } else if (entities[0].stats[0] == 0) {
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
                                    owned = Entity.findOwned(item, -1);
                                } else {
                                    owned = Entity.findOwned(-1, item);
                                }
                                if (owned != -1) {
                                    shopList[shopListSize++] = item;
                                }
                            }
                            work[4] = shopListSize + 1;
                        }
                        // Up scrolls when keys[1] is 1 or above 2 (held past the first press), or
                        // when scrollKeyRepeat is 1. Down works the same way with keys[2] and 2.
                        // With no scroll, no left/right press and the list already drawn, the
                        // panel is not redrawn.
                        if (keys[1] <= 2 && keys[1] != 1 && scrollKeyRepeat != 1) {
                            if (keys[2] <= 2 && keys[2] != 1 && scrollKeyRepeat != 2) {
                                if (subState != 0 && keys[3] >= 0 && keys[4] >= 0) {
                                    changed = false;
                                }
                            } else {
                                scrollKeyRepeat = 0;
                                if (work[1] < work[4] - 1) {
                                    work[5] = 0;
                                    work[1]++;
                                }
                            }
                        } else {
                            scrollKeyRepeat = 0;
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
                            objectActor.sprite.imageCache = (Image[][]) null;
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
                                if (freeBufferOnShop) {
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
                                shopData[0] = 0;
                                // Restored as the location when the shop closes.
                                savedLocation = location;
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
                            Entity.loadPlayerSprites(false);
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
                                work[10] = entities[0].stats[stat];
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
                                        Entity.showNoticeId(434);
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
                                        World.saveData[14] = 1;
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
                                    Entity.showNoticeId(434);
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
                                Sprite partSprite;
                                if (work[2] == 1) {
                                    partSprite = bodySprites[hero.stats[0]][4];
                                } else {
                                    partSprite = bodySprites[hero.stats[0]][2];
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
                                    Entity.showQuestion(new StringBuffer().append(GLoftMMN.getString(864)).append(" $").append(World.formatMoney(price))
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
                                            Entity.buyClothes(item, -1, (byte) work[10]);
                                        } else {
                                            Entity.buyClothes(-1, item, (byte) work[10]);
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
                                Entity.showQuestion(GLoftMMN.getString(863), (byte) -56);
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
                                    World.saveData[14] = 1;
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
                                    // saveData[0] is 30 or more.
                                    if (World.saveData[0] >= 30) {
                                        work[11] = 22;
                                    } else {
                                        work[11] = 0;
                                    }
                                    World.loadStep = 0;
                                    mode = nextMode;
                                    break;
                                }
                                if (choice == 1) {
                                    if (World.saveData[0] >= 30) {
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
                                Entity.currentText = GLoftMMN.getString(829);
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
                                Entity.currentText = null;
                                break;
                            }
                            if (World.loadStep == 1) {
                                gfx.setClip(0, 0, 240, 320);
                                font.drawString(gfx, Entity.currentText, 120, 160, 3, 0);
                            }
                            break;
                        case 47:
                            {
                                short objectX = World.objects[World.selectedObject][1];
                                short objectY = World.objects[World.selectedObject][2];
                                World.centerOn(objectX, objectY, hero.pos);
                                followEntity(hero);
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
                                if (tickCount % 4L < 2L && bounds[2] - bounds[0] != 0) {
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
                                        Entity.showNoticeId(434);
                                        subState = 0;
                                    }
                                    Entity.drawMessage(gfx);
                                    if (firePressed) {
                                        objectPalettes[objectId - 1] = (byte) work[18];
                                        Entity.messageQueue.removeAllElements();
                                        mode = 47;
                                    }
                                    break;
                                }
                                if (subState == -1) {
                                    Entity.showQuestion(new StringBuffer().append(GLoftMMN.getString(864)).append(" $").append(World.formatMoney(price))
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
                                followEntity(hero);
                                World.draw(gfx);
                                World.needsFullRedraw = false;
                                // Four bytes per slot. The originals are kept in work[11..14] for
                                // a cancel.
                                int slot = World.outfitSlot * 4;
                                work[11] = outfitTable[slot + 0] & 0xff;
                                work[12] = outfitTable[slot + 1] & 0xff;
                                work[13] = outfitTable[slot + 2] & 0xff;
                                work[14] = outfitTable[slot + 3] & 0xff;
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
                                int slot = World.outfitSlot * 4;
                                int style = outfitTable[slot + 0] & 0xff;
                                int color = outfitTable[slot + 1] & 0xff;
                                if (keys[13] < 0) {
                                    GLoftMMN.playEffect(3);
                                    if (work[15] == 0) {
                                        mode = 45;
                                        nextMode = 52;
                                        subState = -1;
                                        outfitTable[slot + 0] = (byte) work[11];
                                        outfitTable[slot + 1] = (byte) work[12];
                                        break;
                                    }
                                    work[15] = 0;
                                    break;
                                }
                                if (!firePressed && keys[14] >= 0) {
                                    int styleRow = -1;
                                    // topStyles rows are 23 bytes: [0] style, [1] price, [2]
                                    // default colour, [3..22] colours, where negative means
                                    // unused. The current style must be in the table, otherwise
                                    // styleRow stays -1.
                                    int styleCount = topStyles.length / 23;
                                    for (int offset = 0; offset < topStyles.length; offset += 23) {
                                        if (topStyles[offset + 0] == style) {
                                            styleRow = offset / 23;
                                            break;
                                        }
                                    }
                                    work[16] = topStyles[styleRow * 23 + 1];
                                    boolean outfitChanged = true;
                                    int oldStyle = -1;
                                    int oldColor = -1;
                                    if (work[15] == 1) {
                                        int colorPos = -1;
                                        int colorCount = 0;
                                        // The count assumes the used colours come first in the
                                        // row.
                                        for (int entry = 0; entry < 20; entry++) {
                                            int entryColor;
                                            if ((entryColor = topStyles[styleRow * 23 + 3 + entry]) >= 0) {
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
                                            outfitChanged = false;
                                        }
                                        if (outfitChanged) {
                                            oldStyle = style;
                                            oldColor = color;
                                            if (colorPos < 0) {
                                                colorPos = colorCount - 1;
                                            }
                                            if (colorPos >= colorCount) {
                                                colorPos = 0;
                                            }
                                            int newColor = topStyles[styleRow * 23 + 3 + colorPos];
                                            outfitTable[slot + 1] = (byte) newColor;
                                        }
                                    } else {
                                        if (keys[3] < 0) {
                                            styleRow--;
                                        } else if (keys[4] < 0) {
                                            styleRow++;
                                        } else {
                                            outfitChanged = false;
                                        }
                                        if (styleRow < 0) {
                                            styleRow = styleCount - 1;
                                        }
                                        if (styleRow >= styleCount) {
                                            styleRow = 0;
                                        }
                                        if (outfitChanged) {
                                            oldStyle = style;
                                            oldColor = color;
                                            int newStyle = topStyles[styleRow * 23 + 0];
                                            int defaultColor = topStyles[styleRow * 23 + 2];
                                            outfitTable[slot + 0] = (byte) newStyle;
                                            // Going back to the original style also brings back
                                            // the original colour.
                                            if (newStyle == work[11]) {
                                                outfitTable[slot + 1] = (byte) work[12];
                                            } else {
                                                outfitTable[slot + 1] = (byte) defaultColor;
                                            }
                                        }
                                    }
                                    if (outfitChanged) {
                                        // Tops use two images, style and style + 1. The old
                                        // style's cache entries are dropped first.
                                        for (int half = 0; half < 2; half++) {
                                            if (oldStyle != -1 && oldColor != -1) {
                                                World.sprites[0].imageCache[oldColor][oldStyle + half] = null;
                                            }
                                            World.sprites[0].buildImages(outfitTable[slot + 1] & 0xff, (outfitTable[slot + 0] & 0xff) + half,
                                                    (outfitTable[slot + 0] & 0xff) + half, -1, outfitTable[slot + 1] & 0xff);
                                            System.gc();
                                        }
                                    }
                                    break;
                                }
                                // The first fire switches to colour editing; the second moves on
                                // to the bottom.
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
                                int slot = World.outfitSlot * 4;
                                int style = outfitTable[slot + 2] & 0xff;
                                int color = outfitTable[slot + 3] & 0xff;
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
                                // bottomStyles rows are 22 bytes: [0] style, [1] default colour,
                                // [2..21] colours. Mode 55 charges work[16], the top's price.
                                int styleCount = bottomStyles.length / 22;
                                for (int offset = 0; offset < bottomStyles.length; offset += 22) {
                                    if (bottomStyles[offset + 0] == style) {
                                        styleRow = offset / 22;
                                        break;
                                    }
                                }
                                boolean outfitChanged = true;
                                int oldStyle = -1;
                                int oldColor = -1;
                                if (work[15] == 0) {
                                    if (keys[3] < 0) {
                                        styleRow--;
                                    } else if (keys[4] < 0) {
                                        styleRow++;
                                    } else {
                                        outfitChanged = false;
                                    }
                                    if (styleRow < 0) {
                                        styleRow = styleCount - 1;
                                    }
                                    if (styleRow >= styleCount) {
                                        styleRow = 0;
                                    }
                                    if (outfitChanged) {
                                        oldStyle = style;
                                        oldColor = color;
                                        int newStyle = bottomStyles[styleRow * 22 + 0];
                                        int defaultColor = bottomStyles[styleRow * 22 + 1];
                                        outfitTable[slot + 2] = (byte) newStyle;
                                        if (newStyle == work[13]) {
                                            outfitTable[slot + 3] = (byte) work[14];
                                        } else {
                                            outfitTable[slot + 3] = (byte) defaultColor;
                                        }
                                    }
                                } else {
                                    int colorPos = -1;
                                    int colorCount = 0;
                                    for (int entry = 0; entry < 20; entry++) {
                                        int entryColor;
                                        if ((entryColor = bottomStyles[styleRow * 22 + 2 + entry]) >= 0) {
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
                                        outfitChanged = false;
                                    }
                                    if (outfitChanged) {
                                        oldStyle = style;
                                        oldColor = color;
                                        if (colorPos < 0) {
                                            colorPos = colorCount - 1;
                                        }
                                        if (colorPos >= colorCount) {
                                            colorPos = 0;
                                        }
                                        int newColor = bottomStyles[styleRow * 22 + 2 + colorPos];
                                        outfitTable[slot + 3] = (byte) newColor;
                                    }
                                }
                                if (outfitChanged) {
                                    if (oldStyle != -1 && oldColor != -1) {
                                        World.sprites[0].imageCache[oldColor][oldStyle] = null;
                                    }
                                    World.sprites[0].buildImages(outfitTable[slot + 3] & 0xff, outfitTable[slot + 2] & 0xff, outfitTable[slot + 2] & 0xff, -1,
                                            outfitTable[slot + 3] & 0xff);
                                    System.gc();
                                }
                                break;
                            }
                        case 55:
                            {
                                int price = work[16];
                                if (hero.stats[35] < price) {
                                    if (subState == -1) {
                                        Entity.showNoticeId(434);
                                        subState = 0;
                                    }
                                    Entity.drawMessage(gfx);
                                    if (firePressed) {
                                        Entity.messageQueue.removeAllElements();
                                        mode = 53;
                                    }
                                } else if (subState == -1) {
                                    Entity.showQuestion(new StringBuffer().append(GLoftMMN.getString(864)).append(" $").append(World.formatMoney(price))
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
                                    // restore the outfit that was worn before
                                    subState = -1;
                                    int slot = World.outfitSlot * 4;
                                    int topStyle = outfitTable[slot + 0] & 0xff;
                                    int topColor = outfitTable[slot + 1] & 0xff;
                                    outfitTable[slot + 0] = (byte) work[11];
                                    outfitTable[slot + 1] = (byte) work[12];
                                    for (int half = 0; half < 2; half++) {
                                        if (topStyle != -1 && topColor != -1) {
                                            World.sprites[0].imageCache[topColor][topStyle + half] = null;
                                        }
                                        World.sprites[0].buildImages(outfitTable[slot + 1] & 0xff, (outfitTable[slot + 0] & 0xff) + half,
                                                (outfitTable[slot + 0] & 0xff) + half, -1, outfitTable[slot + 1] & 0xff);
                                    }
                                    int bottomStyle = outfitTable[slot + 2] & 0xff;
                                    int bottomColor = outfitTable[slot + 3] & 0xff;
                                    outfitTable[slot + 2] = (byte) work[13];
                                    outfitTable[slot + 3] = (byte) work[14];
                                    if (bottomStyle != -1 && bottomColor != -1) {
                                        World.sprites[0].imageCache[bottomColor][bottomStyle] = null;
                                    }
                                    World.sprites[0].buildImages(outfitTable[slot + 3] & 0xff, outfitTable[slot + 2] & 0xff, outfitTable[slot + 2] & 0xff, -1,
                                            outfitTable[slot + 3] & 0xff);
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
                            Entity.drawMessage(gfx);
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
                                int paletteCount = bodySprites[hero.stats[0]][5].paletteCount;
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
                                Entity.showQuestion(new StringBuffer().append(GLoftMMN.getString(864)).append(" $").append(World.formatMoney(10)).toString(),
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
                            Entity.restoreOutfit();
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
                            Entity.loadPlayerSprites(true);
                        } else if (subState == 2) {
                            bodySprites[0] = null;
                            bodySprites[1] = null;
                        } else if (subState == 3) {
                            World.unloadObjects();
                        } else if (subState == 4) {
                            if (World.sprites[0] != null) {
                                World.sprites[0].releaseImages();
                                World.sprites[0].releaseData();
                                World.sprites[0] = null;
                            }
                        } else if (subState == 5) {
                            for (int index = 3; index < World.sprites.length; index++) {
                                if (World.sprites[index] != null) {
                                    World.sprites[index].releaseImages();
                                    World.sprites[index].releaseData();
                                    World.sprites[index] = null;
                                }
                            }
                        } else if (subState == 6) {
                            World.unloadMap();
                        } else if (subState == 7) {
                            location = savedLocation;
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
                if (runInfoScreen(28, 2)) {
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
                        font.prepareText(block);
                        frameCounter = Sprite.textHeight;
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
                    sprites[3].drawFrame(gfx, 31, 0, 223, 318, 0, 0, 0);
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
                    font.drawString(gfx, Entity.wrapText(GLoftMMN.getString(pages[subState]), 192), 120, 160, 3, 0);
                    font.drawString(gfx, GLoftMMN.getString(794), 239, 314, 40, 0);
                    sprites[3].drawFrame(gfx, 31, 0, 223, 318, 0, 0, 0);
                    font.drawString(gfx, GLoftMMN.getString(900), 1, 314, 36, 0);
                    sprites[3].drawFrame(gfx, 31, 0, 17, 318, 0, 0, 0);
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
                    // A scene code is passed to LinkMenu only for the scenes listed here; every
                    // other scene passes 0.
                    switch (currentScene) {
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
                            if (currentScene == 11) {
                                code = 11;
                                break;
                            }
                            if (currentScene >= 1 && currentScene <= 10) {
                                code = 1 + (currentScene - 1);
                            }
                            break;
                    }
                    boolean finished = LinkMenu.handleKey(code);
                    if (LinkMenu.pendingUrl != null) {
                        try {
                            // The request runs on its own thread. pendingUrl is cleared first so
                            // it is issued only once. A true result from platformRequest means the
                            // MIDlet must exit.
                            new Thread() {
                                public final void run() {
                                    try {
                                        String url = LinkMenu.pendingUrl;
                                        LinkMenu.pendingUrl = null;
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
                    currentScene = 0;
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
}
