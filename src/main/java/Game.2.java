import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Game extends Canvas implements Runnable {

    public static int currentScene = 0;
    static byte[][][] levelBytes;
    static int[] rangeTable = {0, 25, -1, 1, 25, 35, -1, 1, 35, 40, -1, 2, 40, 100, -1, 2, 50, 100, 100, 2};
    static byte[] scratchBuffer = new byte[252];
    static int screenState;
    // 確認ダイアログの選択 (1 = 左, 0 = 右)
    static int choiceIndex;
    static boolean stateFlag;
    static boolean forceRightChoice;
    static byte pendingSelection = -1;
    static SpriteSheet[][] fonts;
    static Unit[] slots;
    static Actor[] widgets;
    static byte cursorA;
    static int counter;
    static int levelIndex = -1;
    static int difficulty = 0;
    static SpriteSheet textRenderer;
    static int[] menuArgs = new int[6];
    static boolean optionFlag;
    static int auxCounter;
    static int[] pairIndexes = new int[32 * 2];
    static String playerName;
    static String inputBuffer;
    static byte difficulty2;
    static byte saveSlot = 2;
    static boolean hasSaveData;

    // ==== RMS save/load scratch state ====
    // ==== RMS セーブ/ロード用スクラッチ状態 ====
    static final byte[] emptyBuffer = new byte[1];
    static byte[] saveBuffer = null;
    static byte saveHeader = 0;

    static byte[] keyStates;

    static long frameCount = 0L;
    private static int sharedValueCopy = ((Game) null).sharedValue;
    static boolean actionHeld;
    static byte[] colorIndexTable = {67, 10, 16, 66, 47, 70, 2, 0, 69, -56, 19, 66, 47, -56, 2, 70};
    public static boolean debugMode = false;

    private static void handleInputOverlay(boolean active) {
        // Only when the menu has no value in slot 4 (-1) is slot 5 copied into cursorA.
        if (active && actionHeld && menuArgs[4] == -1) {
            cursorA = (byte) menuArgs[5];
        }

        // 上
        if ((keyStates[1]) < 0) {
            // menuArgs[0] is the cursor and menuArgs[1] the item count. Up from 0 wraps to the
            // last item. With a count of 0 the cursor becomes -1.
            if (menuArgs[0] > 0) {
                menuArgs[0] -= 1;
            } else {
                menuArgs[0] = menuArgs[1] - 1;
            }
        }
        // 下
        if ((keyStates[2]) < 0) {
            // Down from the last item wraps to 0. The early return skips that reset after a normal
            // step.
            if (menuArgs[0] < menuArgs[1] - 1) {
                menuArgs[0] += 1;
                return;
            }
            menuArgs[0] = 0;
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
    private static boolean loadOptionsRecord(boolean writeMode, boolean readOnly) {
        RecordStore store = null;
        RecordEnumeration records = null;
        boolean result;

        try {
            // Options live in their own store (suffix 1), apart from the save record (suffix 0).
            store = RecordStore.openRecordStore("MiamiNights" + 1, true);
            records = store.enumerateRecords(null, null, false);

            // readOnly overrides writeMode. Any call with readOnly set only reads.
            if (!readOnly && writeMode) {
                emptyBuffer[0] = difficulty2;
                if (records.hasNextElement()) {
                    store.setRecord(records.nextRecordId(), emptyBuffer, 0, emptyBuffer.length);
                    return true;
                }
                store.addRecord(emptyBuffer, 0, emptyBuffer.length);
                return true;
            }

            try {
                byte[] data;
                if ((data = store.getRecord(records.nextRecordId())).length < 1) {
                    return false;
                }
                System.arraycopy(data, 0, emptyBuffer, 0, data.length);
                difficulty2 = emptyBuffer[0];
                if (!readOnly) {
                    return true;
                }
            } catch (InvalidRecordIDException _ex) {
                records.reset();
                return false;
            }
            return true;
        } catch (Exception _ex) {
            result = false;
        } finally {
            if (records != null) {
                records.destroy();
            }
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException _ex) {
                }
            }
            System.gc();
        }
        return result;
    }

    // セーブレコードの配置:
    //   +0 saveHeader, +1 saveSlot, +2 プレイヤーの stats, +49/+53 位置, +57 stats[35],
    //   +61 difficulty, +62 gameTime, ... +1737 playerName (10 バイト),
    //   +1747 から 89 バイトずつ仲間ユニット (最大 25 体)
    private static boolean saveGameRecord(boolean writeMode, boolean bufferOnly, boolean skipLevel) {
        RecordStore store = null;
        RecordEnumeration records = null;
        boolean result;

        try {
            if (saveBuffer == null) {
                // 0xF8E is 3982 bytes. The party area ends at 1747 + 25 * 89 = 3972, so the last
                // ten bytes are never written here.
                saveBuffer = new byte[0xF8E];
            }
            store = RecordStore.openRecordStore("MiamiNights" + 0, true);
            records = store.enumerateRecords(null, null, false);

            if (!bufferOnly && writeMode) {
                Unit player = Game.slots[0];
                saveBuffer[0] = saveHeader;
                saveBuffer[1] = saveSlot;
                // Stats fill offsets 2 onward and must end before the position at 49, so statCount
                // can be at most 47.
                for (int i = 0; i < Unit.statCount; i++) {
                    saveBuffer[2 + i] = (byte)player.stats[i];
                }
                writeInt(player.position[0], saveBuffer, 49);
                writeInt(player.position[1], saveBuffer, 53);
                writeInt(player.stats[35], saveBuffer, 57);
                saveBuffer[61] = (byte)difficulty;
                writeLong(LevelRenderer.gameTime, saveBuffer, 62);
                for (int i = 0; i < 32; i++) {
                    saveBuffer[70 + i] = LevelRenderer.state[i];
                }
                for (int i = 0; i < 16; i++) {
                    saveBuffer[102 + i] = LevelRenderer.flags[i];
                }
                for (int i = 0; i < 39; i++) {
                    saveBuffer[118 + i] = Unit.achieved[i];
                    saveBuffer[157 + i] = Unit.flags[i];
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
                // 64 longs at 495 end exactly at 1007, where partyIds begin.
                for (int i = 0; i < 64; i++) {
                    if (i < LevelRenderer.scriptTimes.length) {
                        writeLong(LevelRenderer.scriptTimes[i], saveBuffer, 495 + i * 8);
                    }
                }
                for (int i = 0; i < 25; i++) {
                    saveBuffer[1007 + i] = (byte)Unit.partyIds[i];
                }
                for (int i = 0; i < 168; i++) {
                    saveBuffer[1032 + i] = (byte)Unit.entries[i];
                }
                writeInt(Unit.flagBits, saveBuffer, 1200);
                // Only the low byte of each char is stored. Text past 200 chars is cut and shorter
                // text is zero-padded.
                for (int i = 0; i < 200; i++) {
                    if (i < Unit.hintText.length()) {
                        saveBuffer[1204 + i] = (byte)Unit.hintText.charAt(i);
                    } else {
                        saveBuffer[1204 + i] = 0;
                    }
                }
                saveBuffer[1404] = Unit.actionKind;
                for (int i = 0; i < 252; i++) {
                    saveBuffer[1405 + i] = scratchBuffer[i];
                }
                for (int i = 0; i < 64; i++) {
                    saveBuffer[1657 + i] = unitTypeTable[i];
                }
                for (int i = 0; i < 16; i++) {
                    saveBuffer[1721 + i] = Game.colorIndexTable[i];
                }
                for (int i = 0; i < 10; i++) {
                    if (i < playerName.length()) {
                        saveBuffer[1737 + i] = (byte)playerName.charAt(i);
                    } else {
                        // Unused name bytes get 0x81 rather than zero.
                        saveBuffer[1737 + i] = (byte)0x81;
                    }
                }
                int offset = 1747;
                int ptIndex = 0;

                for (int partySlotIndex = 1; partySlotIndex < Game.slots.length; partySlotIndex++) {
                    Unit slot = Game.slots[partySlotIndex];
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
                        if (slot.unitSpec != null) {
                            for (int i = 0; i < 6; i++) {
                                if (i < slot.unitSpec.length) {
                                    saveBuffer[offset + ptIndex * 0x59 + 7 + i] = slot.unitSpec[i];
                                }
                            }
                        }
                        if (slot.pathData != null) {
                            for (int i = 0; i < 6; i++) {
                                if (i < slot.pathData.length) {
                                    saveBuffer[offset + ptIndex * 0x59 + 13 + i] = slot.pathData[i];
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
                            saveBuffer[offset + ptIndex * 0x59 + 65 + k] = slot.state[k];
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
                // Loading restores only the header, slot and (unless skipLevel) difficulty. The
                // rest stays in saveBuffer for other code to read.
                saveHeader = saveBuffer[0];
                saveSlot = saveBuffer[1];
                if (!skipLevel) {
                    difficulty = saveBuffer[61];
                    LevelRenderer.restoredFlag = true;
                    return true;
                }
            } catch (InvalidRecordIDException _ex) {
                records.reset();
                return false;
            }
            return true;
        } catch (Exception _ex) {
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
                } catch (RecordStoreException _ex) {
                }
            }
            System.gc();
        }
        return result;
    }

    /**
     * まさにメッセージ表示するための描画枠
     */
    private static void drawMenu(Graphics g) {

        if (screenState == 16) {
            g.setColor(0);
            // 280 - 2 = 278 and 804 - 762 = 42, so this clears rows 278 to 319 across the full 240
            // width.
            g.fillRect(0, 280 - 2, 240, 804 - 762);
        }
        // MENU 枠
        Unit.drawFrame(g, 3, 111, 233, 90, 0xFFFFFF, 0, 0);

        if (debugMode) {
            choiceIndex = 1;
        }

        // タイトル行の背景
        g.setColor(0x0486FC);
        g.fillRect(4, 112, 231, 18);

        g.setColor(0xFFFFFF);
        // This runs after the debugMode check, so forceRightChoice wins when both are set.
        if (forceRightChoice) {
            choiceIndex = 0;
        }
        if (choiceIndex == 1) {
            g.setColor(0x0486FC);
        }
        g.fillRect(4, 179, 115, 21);
        if (choiceIndex == 0) {
            g.setColor(0x0486FC);
        } else {
            g.setColor(0xFFFFFF);
        }
        g.fillRect(120, 179, 115, 21);
        g.setColor(0);
        g.fillRect(3, 130, 233, 1); // 区切り線

        int i = 835;
        int i2 = 276;
        int i3 = 275;
        // screenState 6 swaps in a different title and button string set.
        if (6 == screenState) {
            i = 41;
            i2 = 13;
            i3 = 14;
        }

        textRenderer.drawString(g, GLoftMMN.getString(i), 240/2, 112, 1 | 16, 0);

        if(Unit.popupText != null) {
            String str = Unit.wrapText(Unit.popupText, 233 - 20);
            textRenderer.drawString(g, str, 240/2, 112 + 18 + 1, 1 | 16, 1);
        }
        textRenderer.drawString(g, GLoftMMN.getString(i2), 17, 179 + 1, 4 | 16, 1 - choiceIndex);
        textRenderer.drawString(g, GLoftMMN.getString(i3), 222, 179 + 1, 8 | 16, choiceIndex);

        int drawX = 2 + 8;
        if (choiceIndex == 0) {
            drawX = 240 - 12;
        }
        // The marker shows for 8 of every 12 frames, giving it a blink.
        if (frameCount % 12 < 8) {
            widgets[5].sprite.paintSequenceAt(g, 31, 0, drawX, 174, 0, 0, 0); // 左右ボタンマーク
        }

        // 左右キーで選択を切り替える
        if (keyStates[3] < 0) {
            choiceIndex = 1;
            if (debugMode) {
                debugMode = false;
            }
        }
        // If both keys read as pressed in one frame, this later check wins and the choice ends at
        // 0.
        if (keyStates[4] < 0) {
            choiceIndex = 0;
            if (debugMode) {
                debugMode = false;
            }
        }

        // screenState 6 never runs the event, and there popupText is left in place.
        if(actionHeld && 6 != screenState) {
            // popupKind is masked to 0..255 so a negative byte doesn't reach runEvent.
            Unit.runEvent(Unit.popupKind & 0xFF, choiceIndex == 1);
            Unit.popupText = null;
        }
    }

}
