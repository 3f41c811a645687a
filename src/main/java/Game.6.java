import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {
    static byte[][][] itemTable;
    static byte[] buffer;
    static short[] recordTable;
    static int screenState;
    static boolean forceLeftOption;
    static SpriteSheet[][] colorGrids;
    static Unit[] actors;
    static byte cursorZ;
    static byte cursorA;
    static byte queuedMode = -1;
    static int levelIndex = -1, hoverRow = -1;
    static Image backdrop;
    static int[] menuIds = new int[16], menuArgs = new int[6];
    static String[] menuLabels = new String[16];
    static byte difficulty3 = 2, saveHeader = 0;
    static boolean gameOver, actionHeld;
    static Graphics graphics = null;
    static int[] cursorState = new int[21];

    private static void updateFrame(int step) {
        Unit player = actors[0];
        int spriteSetId = (player.stats[0] << 1) + 7;
        // These are read before the step edits below and written back after the reload. The new
        // selection therefore survives only in cursorState[11..14]. Slots 7 and 9 come back masked
        // to 0..255.
        int stat5 = player.stats[6];
        int stat8 = player.stats[8];
        int weaponDurA = player.stats[7] & 0xFF;
        int weaponDurB = player.stats[9] & 0xFF;
        // A step of 0 only refreshes; otherwise step - 1 is the chosen index.
        if (step > 0) {
            if (cursorZ >= 62 && cursorZ <= 64) {
                player.stats[4] = step - 1;
            } else if (cursorState[2] == 0) {
                if (cursorZ == 42) {
                    player.stats[7] = cursorState[10];
                } else {
                    int weapIdx = Unit.lookupItem(step - 1, -1);
                    if (weapIdx != -1) player.stats[7] = weapIdx;
                }
                player.stats[6] = step - 1;
            } else {
                if (cursorZ == 42) {
                    player.stats[9] = cursorState[10];
                } else {
                    int weapIdx = Unit.lookupItem(-1, step - 1);
                    if (weapIdx != -1) player.stats[9] = weapIdx;
                }
                player.stats[8] = step - 1;
            }
        }
        cursorState[11] = player.stats[8];
        cursorState[12] = player.stats[9] & 0xFF;
        cursorState[13] = player.stats[6];
        cursorState[14] = player.stats[7] & 0xFF;
        // spriteSetId is stats[0] * 2 + 7, so this index is stats[0].
        Unit.frameIndex[(spriteSetId - 7) / 2] = 0;
        LevelRenderer.clearSprites(0);
        // Cached images are dropped and a collection is requested before the new sprite set is
        // loaded.
        for (int gridRow = 0; gridRow < colorGrids.length; ++gridRow) {
            if (colorGrids[gridRow] != null) {
                for (int gridCol = 0; gridCol < colorGrids[gridRow].length; ++gridCol) {
                    if (colorGrids[gridRow][gridCol] != null && colorGrids[gridRow][gridCol].imageCache != null) {
                        colorGrids[gridRow][gridCol].imageCache = null;
                    }
                }
            }
        }
        System.gc();
        player.loadSpriteSet(spriteSetId, (byte) 0, true);
        player.stats[6] = stat5;
        player.stats[8] = stat8;
        player.stats[7] = weaponDurA;
        player.stats[9] = weaponDurB;
    }

    private static void followTarget(Unit unit) {
        int[] position = new int[2];
        LevelRenderer.toTileCoords(unit.position[0], unit.position[1], position);
        short[] returnedGate = null;
        if (screenState != 18 && cursorZ == 1) {
            int deltaX = levelIndex - LevelRenderer.cameraX;
            int deltaY = hoverRow - LevelRenderer.cameraY;
            int distance = GLoftMMN.sqrt((long) (deltaX * deltaX + deltaY * deltaY));
            // Within 22 units the camera snaps onto the target and hands cursorA back to the
            // queued mode, or to 0 if none is queued.
            if (distance < 22) {
                LevelRenderer.cameraX = levelIndex;
                LevelRenderer.cameraY = hoverRow;
                if (queuedMode == -1) {
                    cursorA = (byte) 0;
                } else {
                    cursorA = queuedMode;
                }
                queuedMode = (byte) -1;
                return;
            }
            // The direction is normalized in 8.8 fixed point and moves 22 units per call. A delta
            // of (30, 40) gives distance 50 and a step of (13, 17).
            int normalizedX = (deltaX << 8) / distance;
            int normalizedY = (deltaY << 8) / distance;
            deltaX = normalizedX * 22;
            deltaY = normalizedY * 22;
            LevelRenderer.cameraX += deltaX >> 8;
            LevelRenderer.cameraY += deltaY >> 8;
            return;
        } else if (cursorZ != 20 && cursorZ != 67) {
            int gateDestX = 0;
            int edge = LevelRenderer.edgeOf(position);
            int gateDestY = 0;
            if (LevelRenderer.dirty || edge != -1) {
                int gateIndex = LevelRenderer.findGateAt(position);
                if (gateIndex != -1) {
                    returnedGate = LevelRenderer.entries[gateIndex];
                    // A gate only retargets the camera when its destination differs from the
                    // current target. The current cursorZ is queued so it can be restored on
                    // arrival.
                    if (returnedGate[1] != levelIndex || returnedGate[2] != hoverRow) {
                        levelIndex = returnedGate[1];
                        hoverRow = returnedGate[2];
                        queuedMode = cursorZ;
                        cursorA = (byte) 1;
                    }
                }
                if (LevelRenderer.dirty) {
                    LevelRenderer.lastCameraX = -10000;
                    LevelRenderer.lastCameraY = -10000;
                    if (returnedGate != null) {
                        levelIndex = returnedGate[1];
                        hoverRow = returnedGate[2];
                        LevelRenderer.cameraX = levelIndex;
                        LevelRenderer.cameraY = hoverRow;
                    } else {
                        levelIndex = -1;
                        hoverRow = -1;
                    }
                    if (cursorZ == 0) {
                        LevelRenderer.redraw(graphics, true, true);
                    }
                }
            }
            return;
        } else {
            return;
        }
    }

    private static boolean updateMenu(int menuBase, int menuType) {
        graphics.setClip(0, 0, 240, 320);
        // Since this is always true here, the backdrop below is drawn whenever it exists.
        forceLeftOption = true;
        if (menuType == 1) {
            setMenuItems(3, 0, true);
            menuArgs[2] = menuBase + 0;
            menuArgs[3] = menuBase + 1;
            for (int optIdx = 0; optIdx < 3; ++optIdx) {
                menuIds[optIdx] = menuBase + optIdx + 2;
            }
            menuIds[3] = menuBase + 10;
            menuArgs[5] = -1;
        }
        int optionIndex = menuArgs[0];
        // Toggles act only on the held action, and never during the setup call.
        if (menuType != 1 && actionHeld) {
            if (screenState == 19) {
                graphics.drawImage(backdrop, 0, 0, 20);
            }
            if (optionIndex == 0) {
                GLoftMMN.soundOn = !GLoftMMN.soundOn;
                if (GLoftMMN.soundOn && menuBase == 28) {
                    GLoftMMN.playOnce(5);
                } else if (GLoftMMN.soundOn && menuBase == 0x379) {
                    GLoftMMN.playOnce(3);
                } else {
                    GLoftMMN.requestStopAll();
                }
            } else if (optionIndex == 1) {
                // This flag alternates between 0 and 1, with vibration only when it turns on.
                saveHeader = (byte) ((1 + saveHeader) % 2);
                if (saveHeader == 1) {
                    vibrate2(1000);
                }
            } else if (optionIndex == 2) {
                // Difficulty cycles through 0, 1 and 2, and its label is the string at menuBase +
                // 7 + difficulty.
                difficulty3 = (byte) ((1 + difficulty3) % 3);
                gameOver = false;
            } else if (optionIndex == 3) {
                return true;
            }
        }
        // The label for an enabled option is at menuBase + 5, and for a disabled one at menuBase +
        // 6.
        int optionOffset = 6;
        if (GLoftMMN.soundOn) {
            optionOffset = 5;
        }
        menuLabels[0] = ": " + GLoftMMN.getString(menuBase + optionOffset);
        optionOffset = 6;
        if (saveHeader == 1) {
            optionOffset = 5;
        }
        menuLabels[1] = ": " + GLoftMMN.getString(menuBase + optionOffset);
        menuLabels[2] = ": " + GLoftMMN.getString(menuBase + 7 + difficulty3);
        if ((menuType != 1 && !forceLeftOption) || backdrop == null) {
            // skip
        } else {
            // Anchor 3 is HCENTER | VCENTER, which centers the image on the 240x320 screen.
            graphics.drawImage(backdrop, 120, 160, 3);
        }
        navigateMenu(false);
        drawMenu(graphics, false, false);
        return false;
    }

    static byte[] inputData;
    static int inputLength;
    static long range;
    static long code;
    static byte[] frameBuffer;
    static int inputPos;
    private static short[] indexTable2;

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
        for (int n = 0; n < 5; ++n) {
            code = code << 8 | (long)Game.readInputByte();
        }
    }

    private static int decodeBit(int bitIdx) {
        // Probabilities are 11-bit, so 1024 means even odds. The bound splits the range in that
        // ratio, and each decoded bit moves the probability 1/32 of the way toward the value just
        // seen.
        long boundValue = (Game.range >> 11) * Game.indexTable2[bitIdx];
        if (Game.code < boundValue) {
            int indexDiff;
            Game.range = boundValue;
            Game.indexTable2[bitIdx] = (short)(Game.indexTable2[bitIdx] + ((indexDiff = 2048 - Game.indexTable2[bitIdx]) >> 5));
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
        Game.indexTable2[bitIdx] = (short)(Game.indexTable2[bitIdx] - (Game.indexTable2[bitIdx] >> 5));
        if (Game.range < 16777216L) {
            Game.code = Game.code << 8 | (long)Game.readInputByte();
            Game.range <<= 8;
        }
        return 1;
    }

    private static int decodeMatchedByte(int bitIdx2, byte literal) {
        int symbol = 1;
        do {
            int matchBit = literal >> 7 & 1;
            literal <<= 1;
            // Each bit uses one of two 256-entry halves chosen by the match byte's bit, offset by
            // 0x100 or 0x200 from the plain literal tree.
            int bit = Game.decodeBit(bitIdx2 + ((1 + matchBit) << 8) + symbol);
            symbol = symbol << 1 | bit;
            if (matchBit != bit) {
                // once the match byte diverges, decode the rest as a plain literal
                while (symbol < 256) {
                    symbol = symbol << 1 | Game.decodeBit(bitIdx2 + symbol);
                }
                return symbol;
            }
        } while (symbol < 256);
        return symbol;
    }

    private static int decodeByteTree(int bitIdx3) {
        int symbol = 1;
        while ((symbol = symbol << 1 | Game.decodeBit(bitIdx3 + symbol)) < 256) {
        }
        return symbol;
    }

    private static int decodeBitTree(int bitIdx4, int bitCount) {
        int node = 1;
        for (int bitsLeft = bitCount; bitsLeft > 0; --bitsLeft) {
            node = (node << 1) + Game.decodeBit(bitIdx4 + node);
        }
        return node - (1 << bitCount);
    }

    private static int decodeDistance(int buf2, int distIdx) {
        // The returned length code comes from a 3-bit tree per posState (0..7), a second 3-bit
        // tree (8..15), or a shared 8-bit tree (16..271). Callers add 2 to get the byte count.
        if (Game.decodeBit(buf2 + 0) == 0) {
            return Game.decodeBitTree(buf2 + 2 + (distIdx << 3), 3);
        }
        if (Game.decodeBit(buf2 + 1) == 0) {
            return 8 + Game.decodeBitTree(buf2 + 2 + 128 + (distIdx << 3), 3);
        }
        return 16 + Game.decodeBitTree(buf2 + 2 + 256, 8);
    }

    /**
     * These bits arrive least significant first.
     */
    private static int decodeReverseBits(int startOffset, int flags) {
        int octetOffset = 1;
        int result = 0;
        for (int j2 = 0; j2 < flags; ++j2) {
            int bit = Game.decodeBit(startOffset + octetOffset);
            octetOffset = (octetOffset << 1) + bit;
            result |= bit << j2;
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

    private static void decodeLzmaStream(int nProps, int lc, int lp, int pb, byte[] compressedData, int expectedOutputSize) {
        int dataLen = compressedData.length;
        int numStates = 0;
        // Fixed probability models fill slots 0..1845, and each literal context adds 768 more. For
        // lc=3, lp=0 this is 1846 + 6144 = 7990 shorts.
        int totalProbs = 1846 + (768 << lc + lp);
        short[] probs = indexTable2;
        int outPos = 0;
        int prevByte = 0;
        int rep0 = 1;
        int rep1 = 1;
        int rep2 = 1;
        int rep3 = 1;
        int lenState = 0;
        int posStateMask = (1 << pb) - 1;
        int literalPosMask = (1 << lp) - 1;
        int decodedLiteral = 0;
        // Decoding is skipped entirely if the caller's table is too small for these properties.
        if (nProps < totalProbs * 2) {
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
            if (Game.decodeBit(0 + (numStates << 4) + posState) == 0) {
                int matchedByte;
                // The literal context is the low lp bits of the position plus the top lc bits of
                // the previous byte.
                int probIdx = 1846 + 768 * (((outPos & literalPosMask) << lc) + ((prevByte & 0xFF) >> 8 - lc));
                // After a literal the state drops back toward the literal states: 0..3 become 0,
                // 4..9 lose 3, and 10..11 lose 6.
                if (numStates < 4) {
                    numStates = 0;
                } else if (numStates < 10) {
                    numStates -= 3;
                } else {
                    numStates -= 6;
                }
                // The flag is set by any match, so the first literal after a match is decoded
                // against the byte at distance rep0.
                if (decodedLiteral != 0) {
                    matchedByte = Game.decodeMatchedByte(probIdx, frameBuffer[outPos - rep0]);
                    prevByte = matchedByte & 0xFF;
                    decodedLiteral = 0;
                } else {
                    matchedByte = Game.decodeByteTree(probIdx);
                    prevByte = matchedByte & 0xFF;
                }
                frameBuffer[outPos++] = (byte)prevByte;
                continue;
            }
            int len;
            decodedLiteral = 1;
            if (Game.decodeBit(192 + numStates) == 1) {
                if (Game.decodeBit(204 + numStates) == 0) {
                    // A zero here is a short rep: exactly one byte is copied from rep0, and no
                    // length is decoded.
                    if (Game.decodeBit(240 + (numStates << 4) + posState) == 0) {
                        numStates = numStates < 7 ? 9 : 11;
                        prevByte = frameBuffer[outPos - rep0] & 0xFF;
                        frameBuffer[outPos++] = (byte)prevByte;
                        continue;
                    }
                } else {
                    int distance;
                    if (Game.decodeBit(216 + numStates) == 0) {
                        distance = rep1;
                    } else {
                        if (Game.decodeBit(228 + numStates) == 0) {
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
                len = Game.decodeDistance(1332, posState);
                numStates = numStates < 7 ? 8 : 11;
            } else {
                rep3 = rep2;
                rep2 = rep1;
                rep1 = rep0;
                numStates = numStates < 7 ? 7 : 10;
                len = Game.decodeDistance(818, posState);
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
                prevByte = frameBuffer[outPos - rep0] & 0xFF;
                frameBuffer[outPos++] = (byte)prevByte;
            } while (--totalRemaining > 0 && outPos < expectedOutputSize);
        }
    }

    // Unpacks data with a 13-byte LZMA header: properties byte, then the output size in bytes 5..8.
    public static byte[] decompress(byte[] data) {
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
        frameBuffer = new byte[expectedSize];
        indexTable2 = new short[probCount];
        Game.decodeLzmaStream(probCount * 2, lc, lp, pb, payload, expectedSize);
        // The probability table and input reference are dropped once decoding ends, freeing memory
        // before the buffer is returned.
        Game.indexTable2 = null;
        Game.inputData = null;
        System.gc();
        return frameBuffer;
    }
}
