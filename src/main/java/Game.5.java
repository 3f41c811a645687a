import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {
    static byte[][][] itemTable;
    /**
     * Byte 0 is the index into the animation ids that follow it.
     */
    static byte[] buffer;
    static int state;
    static int subState;
    static Actor[] heroes;
    static SpriteSheet[][] colorGrids;
    static Unit[] actors;
    static SpriteSheet[] iconFonts;
    static Actor[] widgets;
    static byte menuId;
    static byte lastMenu;
    static int difficulty = 0;
    static int tick;
    static SpriteSheet font;
    static Image backImage;
    static int[] indexTable = null;
    /**
     * RGB colours indexed by a unit's stats[12], 8 entries.
     */
    static int[] palette = {16754176, 16777215, 0, 16725317, 16741375, 37119, 61440, 16776960};
    static int focusIndex;
    /**
     * Values listed in state 18 menus; entry n shows or selects choiceValues[n - 1].
     */
    static int[] choiceValues = new int[32];
    static int idCount;
    static String playerName;
    static boolean skipHint;
    static long frameCount = 0L;
    /**
     * Shared menu cursor: [0] is the drawn row or -1, [1] the selection, [2] the list, [3] the
     * page, [4] the entry count, [5] the action state, and [6]/[7] the highlight position.
     */
    static int[] cursorState = new int[21];
    /**
     * Four bytes per style, read by styleIndex * 4.
     */
    static byte[] colorIndexTable = {67, 10, 16, 66, 47, 70, 2, 0, 69, -56, 19, 66, 47, -56, 2, 70};

    // Draws one element of the current menu layout; actor positions are kept in 8.8 fixed point.
    static void drawMenuItem(Graphics graphics, int itemId, int centerFlag, int rightFlag, int x, int y) {
        int iconId = -1;
        int textId = -1;
        String text = null;
        int layoutId;
        if (state == 18) {
            // In state 18 the layout depends on cursorState[0]: -1 selects the whole-list layout
            // of widgets[13], and any row number selects the per-row layout of widgets[14].
            if (cursorState[0] == -1) {
                layoutId = widgets[13].animId;
            } else {
                layoutId = widgets[14].animId;
            }
        } else {
            layoutId = widgets[7].animId;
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
                Actor marker = widgets[5];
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
                // 1 when there is no previous menu to return to: lastMenu is 0 or 21, or menuId is
                // 0. Otherwise 0.
                int noLastMenu = lastMenu != 0 && menuId != 0 && lastMenu != 21 ? 0 : 1;
                // Menu 25 draws nothing for this layout.
                if (menuId != 25) {
                    switch (itemId) {
                        case 1:
                            if (isSpecial != 0) {
                                textId = 908;
                                break;
                            }
                            // Item 1 shows text 0 only in states 15 and 16, and never on menu 77.
                            if (state != 16 && state != 15 || menuId == 77) {
                                break;
                            }
                            textId = 0;
                            break;
                        case 2:
                            // States 15 and 16 and substate 63 draw only the marker frame. In
                            // state 17 and on menu 67 nothing is drawn.
                            if (state != 16 && isSpecial == 0 && state != 15) {
                                if (state != 17 && menuId != 67) {
                                    widgets[10].setAnim(3);
                                    // Actor positions are 8.8 fixed point, so x = 100 becomes
                                    // 25600.
                                    widgets[10].posX = x << 8;
                                    widgets[10].posY = y << 8;
                                    widgets[10].paint(graphics);
                                    // State 18 and menus 3, 4, 34 and 16 replace the animated
                                    // marker with text 0. It is anchored RIGHT|BOTTOM (40) at x =
                                    // 238, 8 pixels above y, next to the static marker frame.
                                    if (state != 18 && menuId != 3 && menuId != 4 && menuId != 34 && menuId != 16) {
                                        marker.animId = -1;
                                        marker.setAnim(0);
                                        marker.posX = x << 8;
                                        marker.posY = y << 8;
                                        marker.paint(graphics);
                                        break;
                                    }
                                    font.drawString(graphics, GLoftMMN.getText(0), 238, y - 8, 40, 0);
                                    marker.sprite.paintFrame(graphics, 31, 0, x, y, 0, 0, 0);
                                }
                                break;
                            }
                            if (menuId != 77) {
                                marker.sprite.paintFrame(graphics, 31, 0, x, y, 0, 0, 0);
                            }
                            break;
                        case 3:
                            // Java binds && before ||, so the marker is skipped in two cases. The
                            // first is state 8 when menuId is not 67 and noLastMenu is 0. The
                            // second is state 16 when menuId is not 77 and the hint condition
                            // fails. The hint condition needs menu 27, no skipHint, progress[31]
                            // == 0, and unit 14 unlocked and unused or unit 7 or 28 unlocked. In
                            // every other state the marker is drawn.
                            if (menuId != 67 && noLastMenu != 1 && state == 8 || (menuId != 27 || skipHint
                                    || LevelRenderer.progress[31] != 0
                                    || (Unit.unlocked[14] != 1 || Unit.used[14]) && Unit.unlocked[7] != 1
                                            && Unit.unlocked[28] != 1) && menuId != 77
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
                            if (menuId == 27 && LevelRenderer.progress[31] == 0) {
                                if (Unit.unlocked[14] != 1 && Unit.unlocked[7] != 1 && Unit.unlocked[28] != 1
                                        || skipHint) {
                                    break;
                                }
                                textId = 874;
                                break;
                            }
                            if (menuId == 77) {
                                textId = 849;
                                break;
                            }
                            if (menuId == 67) {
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
                iconId = Unit.iconId & 0xff;
            } else if (layoutId == 47) {
                switch (itemId) {
                    case 2:
                        graphics.drawImage(backImage, 0, 0, 20);
                        break;
                    case 3:
                        {
                            Actor hero;
                            // The hero is drawn only once its first sprite image is loaded, and
                            // never in state 7 or while LevelRenderer is busy.
                            if (state != 7 && !LevelRenderer.busy && (hero = heroes[0]).sprite.images != null
                                    && hero.sprite.images[0] != null) {
                                widgets[17].sprite.paintFrame(graphics, 86, 0, x, y, 0, 0, 0);
                                hero.setAnim(0);
                                hero.posX = x << 8;
                                hero.posY = y << 8;
                                // The hero actor is tinted with the palette chosen by unit 0.
                                hero.sprite.paletteIndex = actors[0].info[15];
                                hero.paint(graphics);
                            }
                            break;
                        }
                    case 4:
                        if (Unit.message != null) {
                            // The flag test is equivalent to a nonzero check of bit 0x100. Text
                            // 913 replaces the message only while focus is on index 0.
                            if ((Unit.flags & 0x100) == 256 && focusIndex == 0) {
                                text = Unit.TrimString(GLoftMMN.getText(913), 215);
                            } else {
                                text = Unit.TrimString(Unit.message, 215);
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
                    text = Unit.TrimString(GLoftMMN.getText(820), 229);
                }
            } else if (layoutId == 49) {
                // Item 0 is the title, text 821. Items from 1 upward index one of two text runs
                // chosen by stats[0]: item 3 gives 824 when stats[0] is 0, and 927 otherwise.
                if (itemId > 0) {
                    if (actors[0].stats[0] == 0) {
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
                    drawSelector(graphics, x, y - 21);
                }
            } else if (layoutId == 51) {
                if (itemId == 2) {
                    text = Unit.TrimString(GLoftMMN.getText(828), 229);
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
                                    if (LevelRenderer.isStatusNone()) {
                                        frame = 0;
                                    } else if (LevelRenderer.isStatusHigh()) {
                                        frame = 3;
                                    } else if (LevelRenderer.isStatusMedium()) {
                                        frame = 2;
                                    }
                                    iconFonts[5].paintFrame(graphics, frame, 0, x, y, 0, 0, 0);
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
                                    for (int n = 0; n < 39; n++) {
                                        if (Unit.zone[n] == itemId - 3 && Unit.unlocked[n] == 1 && Unit.available[n] == 1) {
                                            count++;
                                        }
                                    }
                                    if (subState == itemId - 3) {
                                        frame = 23;
                                    } else if (Unit.targetZone == itemId - 3) {
                                        // Blinks on a 12-tick cycle: phase 0 for 6 ticks, then
                                        // phase 1 for 6 ticks.
                                        blink = tick % 12 < 6 ? 0 : 1;
                                        frame = 24;
                                    } else if (count == 0) {
                                        frame = 96;
                                    }
                                    // Frame 96 comes from iconFonts[1] and the zone frames from
                                    // iconFonts[0].
                                    if (frame == 96) {
                                        iconFonts[1].paintFrame(graphics, 96, 0, x, y, 0, 0, 0);
                                    } else {
                                        iconFonts[0].paintFrame(graphics, frame, blink, x, y, 0, 0, 0);
                                    }
                                    if (frame == 24) {
                                        iconFonts[1].paintFrame(graphics, 88, blink, x, y, 0, 0, 0);
                                    }
                                    if (frame == 23) {
                                        int[] rect = {0, 0, 0, 0};
                                        // The rect is returned in the same 8.8 units as the
                                        // position passed, so the pointer lands on the frame's
                                        // horizontal centre and top edge without further shifting.
                                        iconFonts[0].getFrameRect(rect, frame, 0, x << 8, y << 8, 0, 0, 0);
                                        Actor pointer;
                                        (pointer = widgets[2]).posX = (rect[0] + rect[2]) / 2;
                                        pointer.posY = rect[1];
                                        pointer.paint(graphics);
                                        pointer.update();
                                        // Once animation 2 of the pointer finishes it switches to
                                        // animation 3, and stays there on later frames.
                                        if (pointer.animId == 2 && pointer.isAnimDone()) {
                                            pointer.setAnim(3);
                                        }
                                    }
                                    // Marks the zone of the unit at index difficulty, visible 8 of
                                    // every 12 frames.
                                    if (itemId - 3 == Unit.zone[difficulty] && frameCount % 12L < 8L) {
                                        iconFonts[0].paintFrame(graphics, 26, 0, x, y, 0, 0, 0);
                                    }
                                    // Frame 25 marks zone 2 once progress[0] reaches 30, and zone
                                    // 0 before that.
                                    if ((LevelRenderer.progress[0] >= 30 ? 1 : 0) == 1 && itemId - 3 == 2
                                            || (LevelRenderer.progress[0] >= 30 ? 1 : 0) == 0 && itemId - 3 == 0) {
                                        iconFonts[0].paintFrame(graphics, 25, 0, x, y, 0, 0, 0);
                                    }
                                    // progress[24] is read as a unit index only while progress[25]
                                    // is not -1.
                                    if (LevelRenderer.progress[25] != -1) {
                                        byte unitIndex = LevelRenderer.progress[24];
                                        if (itemId - 3 == Unit.zone[unitIndex]) {
                                            iconFonts[1].paintFrame(graphics, 94, 0, x, y, 0, 0, 0);
                                        }
                                    }
                                    break;
                                }
                        }
                        break;
                    case 16:
                        {
                            Unit player = actors[0];
                            switch (menuId) {
                                case 24:
                                    if (layoutId == 13) {
                                        switch (itemId) {
                                            case 12:
                                                textId = 859;
                                                break;
                                            case 13:
                                                textStyle = 1;
                                                text = new StringBuffer().append(GLoftMMN.getText(860)).append(" ")
                                                        .append(GLoftMMN.getText(actors[4].stats[1])).toString();
                                                break;
                                            case 14:
                                                {
                                                    textStyle = 1;
                                                    Unit.TrimString(Unit.message, 240 - x * 2);
                                                    anchor = 17;
                                                    // The message is re-trimmed to 212 pixels and
                                                    // centred at x = 112, regardless of the x passed.
                                                    x = 112;
                                                    text = Unit.TrimString(Unit.message, 212);
                                                    break;
                                                }
                                            case 15:
                                                {
                                                    Image image = Unit.portraits[3];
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
                                        // cursorState[0] selects among actors[1] onward here, so
                                        // it must be 0 or more.
                                        Unit other = actors[1 + cursorState[0]];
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
                                                // Text 857 appears only when cursorState[2], [3] and
                                                // [4] sum to exactly 3, and 858 otherwise.
                                                if (cursorState[2] + cursorState[3] + cursorState[4] == 3) {
                                                    textId = 857;
                                                    break;
                                                }
                                                textId = 858;
                                                break;
                                            case 17:
                                                {
                                                    Image image = Unit.portraits[cursorState[0]];
                                                    graphics.drawImage(image, x - image.getWidth() / 2,
                                                            y - image.getHeight() / 2, 20);
                                                    break;
                                                }
                                            case 18:
                                                // Two texts per entry: cursorState[0] = 2 uses text
                                                // 810. The width 240 - 2x keeps the same margin on
                                                // both sides.
                                                text = Unit.TrimString(GLoftMMN.getText(806 + cursorState[0] * 2), 240 - x * 2);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    break;
                                case 26:
                                    {
                                        // Items 20-23, 24-27 and 33-36 are the four visible rows,
                                        // scrolled by cursorState[0]. Item 22 with cursorState[0]
                                        // = 1 reads indexTable[3]. indexTable must hold at least
                                        // cursorState[0] + 4 entries.
                                        int slot = itemId + cursorState[0];
                                        if (itemId >= 20 && itemId <= 23) {
                                            slot -= 20;
                                            textId = 180 + indexTable[slot];
                                            break;
                                        }
                                        if (itemId >= 24 && itemId <= 27) {
                                            slot -= 24;
                                            LevelRenderer.drawIcon(graphics, indexTable[slot], x, y, 5);
                                            break;
                                        }
                                        if (itemId >= 33 && itemId <= 36) {
                                            slot -= 33;
                                            textStyle = 1;
                                            text = Integer.toString(player.stats[indexTable[slot]]);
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
                                                text = LevelRenderer.formatAmount(player.stats[35]);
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
                                                heroes[0].sprite.paletteIndex = player.info[15];
                                                heroes[0].sprite.paintFrame(graphics, 0, 0, x, y, 0, 0, 0);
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
                                        // cursorState[0] indexes slotOrder, which gives the actor
                                        // index to show.
                                        Unit other = actors[Unit.slotOrder[cursorState[0]]];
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
                                                Unit.drawUnit(graphics, other, x, y);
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
                            Unit player = actors[0];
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
                                        graphics.setColor(colorGrids[grid][5].palettes[player.stats[5]][2]);
                                        graphics.fillRect(x, y, 23, 12);
                                        break;
                                    case 39:
                                        graphics.setColor(colorGrids[grid][2].palettes[player.stats[7]][5]);
                                        graphics.fillRect(x, y, 23, 12);
                                        break;
                                    case 40:
                                        graphics.setColor(colorGrids[grid][4].palettes[player.stats[9]][5]);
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
                                (hero = heroes[0]).posX = x << 8;
                                hero.posY = y << 8;
                                hero.sprite.paletteIndex = player.info[15];
                                hero.paint(graphics);
                                hero.update();
                                // cycle through the animation sequence stored after the index byte
                                if (hero.isAnimDone()) {
                                    // buffer[0] wraps over 0..length-2, so with a 4-byte buffer
                                    // the animations played are buffer[1], buffer[2], buffer[3],
                                    // then buffer[1] again. The buffer needs at least 2 bytes;
                                    // with 1 the modulo divides by zero.
                                    buffer[0]++;
                                    buffer[0] %= buffer.length - 1;
                                    hero.setAnim(buffer[buffer[0] + 1]);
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
                                        graphics.setColor(colorGrids[grid][5].palettes[player.stats[5]][2]);
                                        graphics.fillRect(x, y, 23, 12);
                                        break;
                                    }
                                    if (itemId == 6) {
                                        graphics.setColor(colorGrids[grid][2].palettes[player.stats[7]][5]);
                                        graphics.fillRect(x, y, 23, 12);
                                        break;
                                    }
                                    if (itemId == 7) {
                                        graphics.setColor(colorGrids[grid][4].palettes[player.stats[9]][5]);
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
                            Unit player = actors[0];
                            int gridBase;
                            int grid = ((gridBase = 7 + player.stats[0] * 2) - 7) / 2;
                            int selection = cursorState[1];
                            switch (menuId) {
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
                                        // 1 when cursorState[2] selects list 0. It picks which
                                        // argument of findItem carries the entry.
                                        int firstList = cursorState[2] == 0 ? 1 : 0;
                                        // cursorState[0] == -1 marks the list itself being drawn
                                        // rather than one row. Each loop below sets it to the row
                                        // number only while that row's button paints, so items
                                        // drawn for the row take their layout from widgets[14] and
                                        // read the row at the end of this case. It must be reset
                                        // to -1 after the loop, or the next frame would skip the
                                        // list branch.
                                        if (cursorState[0] == -1) {
                                            if (layoutId == 2) {
                                                switch (itemId) {
                                                    case 10:
                                                        for (int row = 0; row < 9; row++) {
                                                            int anim = 9;
                                                            int entry;
                                                            // Entries run 9 per page and rows sit 22 pixels
                                                            // apart. Page 1, row 2 gives entry 11 drawn at y +
                                                            // 44. The highlighted row's top-left is kept in
                                                            // cursorState[6] and [7].
                                                            if ((entry = row + cursorState[3] * 9) == cursorState[1]) {
                                                                anim = 11;
                                                                cursorState[6] = x;
                                                                cursorState[7] = y + row * 22;
                                                            }
                                                            // Uses <= so entries 0 through idCount are shown,
                                                            // which is idCount + 1 buttons, with entry 0
                                                            // included.
                                                            if (entry <= idCount) {
                                                                Actor button;
                                                                (button = widgets[14]).setAnim(anim);
                                                                button.posX = x << 8;
                                                                button.posY = y + row * 22 << 8;
                                                                cursorState[0] = row;
                                                                button.paint(graphics);
                                                            }
                                                        }
                                                        cursorState[0] = -1;
                                                        // The >= 2 test adds nothing to == 2. A selection is
                                                        // applied only when cursorState[5] is exactly 2.
                                                        if (cursorState[5] >= 2 && cursorState[5] == 2) {
                                                            // Selection 0 passes 0 straight through. Any other
                                                            // selection passes the stored value plus one, so
                                                            // selection 3 with choiceValues[2] = 7 passes 8.
                                                            if (selection == 0) {
                                                                selectEntry(0);
                                                            } else {
                                                                selectEntry(choiceValues[selection - 1] + 1);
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
                                                            if ((entry = row + cursorState[3] * 9) == cursorState[1]) {
                                                                anim = 11;
                                                                cursorState[6] = x;
                                                                cursorState[7] = y + row * 22;
                                                            } else {
                                                                anim = 10;
                                                            }
                                                            // Shows exactly info[1] entries, 0 to info[1] - 1.
                                                            // When info[1] is 0, no button is drawn.
                                                            if (entry <= actors[0].info[1] - 1) {
                                                                Actor button;
                                                                (button = widgets[14]).setAnim(anim);
                                                                button.posX = x << 8;
                                                                button.posY = y + row * 22 << 8;
                                                                cursorState[0] = row;
                                                                button.paint(graphics);
                                                            }
                                                        }
                                                        cursorState[0] = -1;
                                                        break;
                                                    case 13:
                                                        if (cursorState[5] >= 2 && cursorState[5] == 2) {
                                                            selectEntry(selection);
                                                        }
                                                        break;
                                                    case 14:
                                                        if (menuId == 63) {
                                                            cursorState[0] = 1;
                                                            Actor button;
                                                            (button = widgets[14]).setAnim(14);
                                                            button.posX = x << 8;
                                                            button.posY = y << 8;
                                                            button.paint(graphics);
                                                            cursorState[0] = -1;
                                                        }
                                                        break;
                                                    case 15:
                                                        if (menuId != 63) {
                                                            int colorIndex = player.stats[5];
                                                            graphics.setColor(colorGrids[grid][5].palettes[colorIndex][2]);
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
                                                        text = LevelRenderer.formatAmount(10);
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
                                                            if ((entry = row + cursorState[3] * 9) == cursorState[1]) {
                                                                anim = 11;
                                                                cursorState[6] = x;
                                                                cursorState[7] = y + row * 22;
                                                            } else if (entry == 0
                                                                    || firstList == 1 && Unit.findItem(entry - 1, -1) != -1
                                                                    || firstList == 0 && Unit.findItem(-1, entry - 1) != -1) {
                                                                anim = 10;
                                                            }
                                                            // Strict less-than: cursorState[4] is the entry
                                                            // count, so entries 0 to cursorState[4] - 1 are
                                                            // drawn.
                                                            if (entry < cursorState[4]) {
                                                                Actor button;
                                                                (button = widgets[14]).setAnim(anim);
                                                                button.posX = x << 8;
                                                                button.posY = y + row * 22 << 8;
                                                                cursorState[0] = row;
                                                                button.paint(graphics);
                                                            }
                                                        }
                                                        cursorState[0] = -1;
                                                        break;
                                                    case 13:
                                                        if (cursorState[5] >= 2 && cursorState[5] == 2) {
                                                            selectEntry(selection);
                                                        }
                                                        break;
                                                    case 14:
                                                        if (menuId == 42) {
                                                            cursorState[0] = 1;
                                                            Actor button;
                                                            (button = widgets[14]).setAnim(14);
                                                            button.posX = x << 8;
                                                            button.posY = y << 8;
                                                            button.paint(graphics);
                                                            cursorState[0] = -1;
                                                        }
                                                        break;
                                                    case 15:
                                                        if (menuId != 42) {
                                                            int colorIndex;
                                                            if (cursorState[2] == 0) {
                                                                // Selection is one-based here, because entry 0 is
                                                                // the "none" row. When findItem returns -1, the
                                                                // colour falls back to the player's current stats[7]
                                                                // or stats[9].
                                                                colorIndex = Unit.findItem(selection - 1, -1);
                                                            } else {
                                                                colorIndex = Unit.findItem(-1, selection - 1);
                                                            }
                                                            if (colorIndex == -1) {
                                                                if (cursorState[2] == 0) {
                                                                    colorIndex = player.stats[7];
                                                                } else {
                                                                    colorIndex = player.stats[9];
                                                                }
                                                            }
                                                            // Masks to 0..255 before indexing palettes.
                                                            graphics.setColor(colorGrids[grid][2].palettes[colorIndex & 0xff][5]);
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
                                                        if (cursorState[1] != 0) {
                                                            text = LevelRenderer.formatAmount(
                                                                    itemTable[actors[0].stats[0]][cursorState[2]][cursorState[1]]);
                                                            break;
                                                        }
                                                        text = LevelRenderer.formatAmount(0);
                                                        break;
                                                    case 19:
                                                        {
                                                            int current;
                                                            if ((current = cursorState[1]) > 0) {
                                                                int item;
                                                                if (cursorState[2] == 0) {
                                                                    item = Unit.findItem(current - 1, -1);
                                                                } else {
                                                                    item = Unit.findItem(-1, current - 1);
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
                                                    drawSelector(graphics, x, y);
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
                                                if (menuId == 42) {
                                                    graphics.setColor(colorGrids[grid][2].palettes[cursorState[10]][5]);
                                                } else if (menuId == 63) {
                                                    graphics.setColor(colorGrids[grid][5].palettes[player.stats[5]][2]);
                                                }
                                                graphics.fillRect(x, y, 23, 12);
                                            }
                                            break;
                                        }
                                        // Row as set by the list loop while the button was
                                        // painting. With 9 rows per page, page 2 and row 4 give
                                        // entry 22.
                                        int row = cursorState[0];
                                        int entry = cursorState[3] * 9 + row;
                                        textStyle = 1;
                                        if (menuId == 59 || menuId == 60) {
                                            if (entry == 0) {
                                                textId = 854;
                                            } else {
                                                text = new StringBuffer().append(GLoftMMN.getText(855)).append(" ")
                                                        .append(choiceValues[entry - 1]).toString();
                                            }
                                        }
                                        if (menuId != 62 && menuId != 64 && menuId != 63) {
                                            if (entry == 0) {
                                                textId = 854;
                                                break;
                                            }
                                            text = new StringBuffer().append(GLoftMMN.getText(855)).append(" ").append(entry - 1)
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
                                        text = new StringBuffer().append(GLoftMMN.getText(184)).append(" ").append(entry - 1)
                                                .toString();
                                        break;
                                    }
                                case 48:
                                case 49:
                                    if (layoutId == 16) {
                                        switch (itemId) {
                                            case 6:
                                                {
                                                    widgets[17].sprite.paintFrame(graphics, 86, 0, x, y, 0, 0, 0);
                                                    Actor entity;
                                                    (entity = LevelRenderer.entities[LevelRenderer.entityIndex]).posX = x << 8;
                                                    entity.posY = y << 8;
                                                    int[] bounds = entity.getBounds();
                                                    // center the entity horizontally and stand it on the given point
                                                    entity.posX -= bounds[0] - (x << 8);
                                                    entity.posY -= bounds[1] - (y << 8);
                                                    entity.posX -= (bounds[2] - bounds[0]) / 2;
                                                    entity.posY -= bounds[3] - bounds[1];
                                                    // 3584 is 14 << 8, which lowers the entity by 14
                                                    // pixels in 8.8 fixed point.
                                                    entity.posY += 3584;
                                                    entity.paint(graphics);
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
                                                text = LevelRenderer.formatAmount(cursorState[19]);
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
                                                    int paletteIndex = (entity = LevelRenderer.entities[LevelRenderer.entityIndex]).sprite.paletteIndex;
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
                                        SpriteSheet sheet = LevelRenderer.sheets[0];
                                        if (layoutId == 16) {
                                            switch (itemId) {
                                                case 6:
                                                    {
                                                        // colorIndexTable holds 4 bytes per style: edge
                                                        // frame, edge palette, tile frame, tile palette. The
                                                        // & 0xff reads them unsigned, so -56 becomes 200.
                                                        // The 16 bytes cover styleIndex 0 to 3.
                                                        int tileFrame = colorIndexTable[LevelRenderer.styleIndex * 4 + 2] & 0xff;
                                                        sheet.paletteIndex = colorIndexTable[LevelRenderer.styleIndex * 4 + 3] & 0xff;
                                                        // (dx, dy) pairs for the four fill tiles, in steps
                                                        // of 22 horizontally and 11 vertically around (x,
                                                        // y).
                                                        int[] offsets = {-22, 0, -22, 22, -44, 11, 0, 11};
                                                        for (int n = 0; n < 4; n++) {
                                                            sheet.drawTile(graphics, tileFrame, x + offsets[n * 2 + 0],
                                                                    y + offsets[n * 2 + 1], 0, 0, 0);
                                                        }
                                                        int edgeFrame = colorIndexTable[LevelRenderer.styleIndex * 4 + 0] & 0xff;
                                                        sheet.paletteIndex = colorIndexTable[LevelRenderer.styleIndex * 4 + 1] & 0xff;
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
                                                    text = LevelRenderer.formatAmount(cursorState[16]);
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
                                                        if (menuId == 54) {
                                                            column = 3;
                                                        }
                                                        graphics.setColor(sheet.palettes[colorIndexTable[LevelRenderer.styleIndex * 4 + column] & 0xff][2]);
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
            text = GLoftMMN.getText(textId);
        }
        if (text != null) {
            font.drawString(graphics, text, x, y, anchor, textStyle);
        }
        if (iconId >= 0) {
            iconFonts[1].paintFrame(graphics, iconId, 0, x, y, 0, 0, 0);
        }
    }
}
