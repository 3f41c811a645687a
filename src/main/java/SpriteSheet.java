/*
 * Turns a binary sprite resource into frame sizes, part and group tables, animation sequence
 * records, palettes and packed pixel data, then draws from them. `load` fills every table in one
 * pass. `buildImages` can turn frames into cached `Image` objects per palette; without a cache,
 * `drawFrame` decodes pixels on each call. Drawing runs `paintFrame` → `drawTile` → `paintPart` →
 * `drawFrame`, with each level adding its signed offset and XORing its flag nibble into the mirror
 * flags. The same tables act as a bitmap font: `charMap` maps characters to parts of group 0,
 * which `measureText` and `drawString` lay out. The fields `currentPalette` and `currentPart` are
 * state that callers set before drawing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SpriteSheet {
    int frameCount;
    /**
     * Stored unsigned when read. A negative width in the file marks a solid-fill frame, which
     * `load` stores as 0×0.
     */
    byte[] frameWidths;
    byte[] frameHeights;
    byte[] groupSizes;
    /**
     * Index of each group's first part record in `partData`; a record's byte offset is the index
     * times the record size.
     */
    short[] groupOffsets;
    /**
     * Four bytes per group: signed anchor x, signed anchor y, unsigned width and unsigned height.
     * `computeBounds` reads them.
     */
    byte[] anchorData;
    /**
     * Records are 4 bytes (frame low byte, signed x, signed y, flags) or, in extended format, 5
     * bytes with a layer bit number at byte 3 and the flags at byte 4. The top two flag bits
     * extend the frame index, and the low four bits are XORed into the draw flags.
     */
    byte[] partData;
    byte[] seqIds;
    /**
     * Index of each sequence's first 5-byte record in `seqFrames`.
     */
    short[] seqOffsets;
    byte[] seqFrames;
    int[][] palettes;
    int paletteCount;
    public int currentPalette;
    short pixelFormat;
    byte[] pixelData;
    /**
     * Has `frameCount + 1` entries, so frame i's bytes run from entry i to entry i+1. The values
     * are stored as shorts and read back with `& 65535`.
     */
    short[] pixelOffsets;
    /**
     * Six bytes per fill frame: blue, green and red passed to `setColor`, an unused byte, then
     * width and height.
     */
    byte[] fillData;
    boolean extendedFormat;
    int currentPart;
    /**
     * Shared by every sheet. `decodePixels` overwrites it on each call, so a returned array must
     * be used or copied before the next decode.
     */
    static int[] scratchBuffer = new int[5571];
    /**
     * Indexed [palette][frame]. A null row makes `drawFrame` decode pixels on the fly for that
     * palette.
     */
    Image[][] imageCache;
    /**
     * Per-frame bitmask of the palettes (layers) a frame appears in, built from extended part
     * records.
     */
    short[] layerMask = null;
    /**
     * Results of the last `measureText` call, shared by all sheets.
     */
    static int textWidth;
    static int textHeight;
    /**
     * Maps a character code to a part index in group 0.
     */
    byte[] charMap;
    private int lineSpacing = 0;

    /**
     * Reads little-endian fields in sequence, advancing `pos`. Any exception, for example from
     * truncated data, ends the load and leaves the fields set up to that point.
     */
    final void load(byte[] data, int pos, int paletteLimit, boolean hasFill) {
        try {
            pos++;
            pos++;
            int flags;
            // Bit 0x4000 of the 32-bit flags word selects 5-byte part records.
            if(((flags = (data[pos++] & 255) + ((data[pos++] & 255) << 8) + ((data[pos++] & 255) << 16) + ((data[pos++] & 255) << 24)) & 0x4000) != 0) {
                extendedFormat = true;
            } else {
                extendedFormat = false;
            }
            frameCount = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
            if(frameCount > 0) {
                frameWidths = new byte[frameCount];
                frameHeights = new byte[frameCount];
                if(hasFill) {
                    fillData = new byte[frameCount * 6];
                }
                for(int frame = 0; frame < frameCount; frame++) {
                    frameWidths[frame] = data[pos++];
                    // A negative width byte is followed by a 6-byte fill record in place of a
                    // height byte.
                    if(frameWidths[frame] < 0) {
                        if(hasFill) {
                            fillData[frame * 6 + 0] = data[pos++];
                            fillData[frame * 6 + 1] = data[pos++];
                            fillData[frame * 6 + 2] = data[pos++];
                            fillData[frame * 6 + 3] = data[pos++];
                            fillData[frame * 6 + 4] = data[pos++];
                            fillData[frame * 6 + 5] = data[pos++];
                        } else {
                            // The fill bytes are still skipped so that `pos` stays aligned with
                            // the next frame.
                            pos += 6;
                        }
                        frameWidths[frame] = 0;
                        frameHeights[frame] = 0;
                    } else {
                        frameHeights[frame] = data[pos++];
                    }
                }
            }
            int partCount;
            if((partCount = (data[pos++] & 255) + ((data[pos++] & 255) << 8)) > 0) {
                if(extendedFormat) {
                    partData = new byte[partCount * 5];
                } else {
                    partData = new byte[partCount << 2];
                }
                System.arraycopy(data, pos, partData, 0, partData.length);
                pos += partData.length;
            }
            int groupCount;
            if((groupCount = (data[pos++] & 255) + ((data[pos++] & 255) << 8)) > 0) {
                groupSizes = new byte[groupCount];
                groupOffsets = new short[groupCount];
                for(int grp = 0; grp < groupCount; grp++) {
                    groupSizes[grp] = data[pos++];
                    // One byte between the size and the offset is skipped.
                    pos++;
                    groupOffsets[grp] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                }
                // Anchor data follows all the group headers, four bytes per group.
                int anchorLen = groupCount << 2;
                anchorData = new byte[anchorLen];
                for(int idx = 0; idx < anchorLen; idx++) {
                    anchorData[idx] = data[pos++];
                }
            }
            int seqFrameCount;
            if((seqFrameCount = (data[pos++] & 255) + ((data[pos++] & 255) << 8)) > 0) {
                seqFrames = new byte[seqFrameCount * 5];
                System.arraycopy(data, pos, seqFrames, 0, seqFrames.length);
                pos += seqFrames.length;
            }
            int seqIdCount;
            if((seqIdCount = (data[pos++] & 255) + ((data[pos++] & 255) << 8)) > 0) {
                seqIds = new byte[seqIdCount];
                seqOffsets = new short[seqIdCount];
                for(int sq = 0; sq < seqIdCount; sq++) {
                    seqIds[sq] = data[pos++];
                    pos++;
                    seqOffsets[sq] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                }
            }
            // A sheet with no frames has no palette or pixel section.
            if(frameCount <= 0) {
                return;
            }
            short format = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
            paletteCount = data[pos++] & 255;
            int paletteSize;
            // A size byte of 0 stands for 256 entries.
            if((paletteSize = data[pos++] & 255) == 0) {
                paletteSize = 256;
            }
            // A `paletteLimit` of -1 sizes the array from the file's palette count; any other
            // value sets the number of slots directly.
            if(paletteLimit == -1) {
                palettes = new int[paletteCount][];
            } else {
                palettes = new int[paletteLimit][];
            }
            for(int pal = 0; pal < paletteCount; pal++) {
                if(World.debugFlag) {
                    palettes[1 - pal] = new int[paletteSize];
                } else {
                    palettes[pal] = new int[paletteSize];
                }
                if(format == 17476) {
                    // Entry 0 is forced to 0, which is fully transparent as ARGB, and its two
                    // stored bytes are skipped.
                    palettes[pal][0] = 0;
                    pos += 2;
                    for(int c = 1; c < paletteSize; c++) {
                        palettes[pal][c] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                    }
                } else if(format == 21781) {
                    if(World.debugFlag) {
                        palettes[1 - pal][0] = 0;
                    } else {
                        palettes[pal][0] = 0;
                    }
                    pos += 2;
                    for(int c = 1; c < paletteSize; c++) {
                        // RGB555 to opaque ARGB8888
                        int color = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
                        if(World.debugFlag) {
                            // Each 5-bit channel moves into the top of its 8-bit field. For
                            // example, 0x7FFF becomes 0xF80000 | 0xF800 | 0xF8 with opaque alpha,
                            // giving 0xFFF8F8F8.
                            palettes[1 - pal][c] = 0xff000000 | (color & 0x7c00) << 9 | (color & 992) << 6 | (color & 31) << 3;
                        } else {
                            palettes[pal][c] = 0xff000000 | (color & 0x7c00) << 9 | (color & 992) << 6 | (color & 31) << 3;
                        }
                    }
                }
            }
            pixelFormat = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
            if(frameCount > 0) {
                // The first pass reads only the 2-byte length prefixes to find each frame's offset
                // and the total size. The second pass copies the bytes into one compact array.
                pixelOffsets = new short[frameCount + 1];
                int off = 0;
                int scan = pos;
                for(int fi = 0; fi < frameCount; fi++) {
                    int len = (data[scan++] & 255) + ((data[scan++] & 255) << 8);
                    pixelOffsets[fi] = (short)off;
                    scan += len;
                    off += len;
                }
                pixelOffsets[frameCount] = (short)off;
                pixelData = new byte[off];
                for(int fi = 0; fi < frameCount; fi++) {
                    int len = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
                    System.arraycopy(data, pos, pixelData, pixelOffsets[fi] & 65535, len);
                    pos += len;
                }
            }
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Builds RGB images with alpha for frames `first` to `last`, where -1 means through the last
     * frame. If `srcPalette` is 0 or more, it only copies image references from that palette's
     * row. Otherwise, in the plain format it decodes with `fromPalette` into row `dstPalette`; in
     * the extended format it decodes every palette into its own row. `currentPalette` is restored
     * afterwards.
     */
    final void buildImages(int fromPalette, int first, int last, int srcPalette, int dstPalette) {
        if(frameCount == 0) {
            return;
        }
        if(last == -1) {
            last = frameCount - 1;
        }
        if(scratchBuffer == null) {
            scratchBuffer = new int[5571];
        }
        if(imageCache == null) {
            imageCache = new Image[paletteCount][];
        }
        if(extendedFormat && partData != null) {
            int length = partData.length;
            if(layerMask == null) {
                layerMask = new short[frameCount];
                // Each part record sets bit (byte 3) in its frame's mask. For example, frame 5
                // with bit 2 sets `layerMask[5] |= 4`.
                for(int recordOff = 0; recordOff < length; recordOff += 5) {
                    int frameIdx = partData[recordOff] & 255;
                    byte bit = partData[recordOff + 3];
                    layerMask[frameIdx] |= (short)(1 << bit);
                }
            }
        }
        if(!extendedFormat && imageCache[dstPalette] == null) {
            imageCache[dstPalette] = new Image[frameCount];
        }
        if(srcPalette >= 0) {
            for(int fr = first; fr <= last; fr++) {
                imageCache[dstPalette][fr] = imageCache[srcPalette][fr];
            }
        } else {
            int end = fromPalette + 1;
            if(extendedFormat) {
                fromPalette = 0;
                end = paletteCount;
            }
            int savedPalette = currentPalette;
            for(int pal = fromPalette; pal < end; pal++) {
                if(extendedFormat && imageCache[pal] == null) {
                    imageCache[pal] = new Image[frameCount];
                }
                if(extendedFormat) {
                    currentPalette = pal;
                } else {
                    currentPalette = fromPalette;
                }
                for(int fr = first; fr <= last; fr++) {
                    // With no mask, every frame is built. With a mask, a frame is built only for
                    // palettes whose bit is set.
                    if(layerMask == null || (layerMask[fr] >> pal & 1) != 0) {
                        int fw = frameWidths[fr] & 255;
                        int fh = frameHeights[fr] & 255;
                        int[] pixels;
                        // Zero-sized fill frames get no image.
                        if(fw > 0 && fh > 0 && (pixels = decodePixels(fr)) != null) {
                            if(extendedFormat) {
                                imageCache[pal][fr] = Image.createRGBImage(pixels, fw, fh, true);
                            } else {
                                imageCache[dstPalette][fr] = Image.createRGBImage(pixels, fw, fh, true);
                            }
                        }
                    }
                }
            }
            currentPalette = savedPalette;
        }
    }

    /**
     * Flag bit 0 mirrors horizontally and bit 1 mirrors vertically. Fill frames draw a rectangle,
     * cached images are drawn through a `drawRegion` transform, and otherwise the pixels are
     * decoded and flipped by hand.
     */
    final void drawFrame(javax.microedition.lcdui.Graphics graphics, int frame, int x, int y, int flags) {
        int frameW = frameWidths[frame] & 255;
        int frameH = frameHeights[frame] & 255;
        if(frameW <= 0) {
            if(fillData != null) {
                int fillOff = frame * 6;
                int fw = fillData[fillOff + 4] & 255;
                int fh = fillData[fillOff + 5] & 255;
                // A 1x1 fill goes through Game.drawLayoutItem with the part index set by paintFrame.
                // Any failure there just skips the pixel.
                if(fw == 1 && fh == 1) {
                    try {
                        Game.drawLayoutItem(graphics, currentPart, fillData[fillOff + 2] & 255, fillData[fillOff + 0] & 255, x, y);
                        return;
                    } catch (Exception ex) {
                        return;
                    }
                }
                graphics.setColor(fillData[fillOff + 2] & 255, fillData[fillOff + 1] & 255, fillData[fillOff + 0] & 255);
                graphics.fillRect(x, y, fw, fh);
            }
            return;
        }
        if(imageCache != null && imageCache[currentPalette] != null) {
            javax.microedition.lcdui.Image image = null;
            if(imageCache != null && imageCache[currentPalette] != null) {
                image = imageCache[currentPalette][frame];
            }
            int width = image.getWidth();
            int height = image.getHeight();
            if((flags & 1) != 0) { // mirror
                if((flags & 2) != 0) {
                    // In the MIDP `Sprite` constants, transform 3 is a 180° rotation, which equals
                    // both mirrors together; 2 is a plain mirror; 1 is a mirror plus 180°, which
                    // is a vertical flip.
                    graphics.drawRegion(image, 0, 0, width, height, 3, x, y, 0);
                    return;
                }
                graphics.drawRegion(image, 0, 0, width, height, 2, x, y, 0);
                return;
            }
            if((flags & 2) != 0) {
                graphics.drawRegion(image, 0, 0, width, height, 1, x, y, 0);
                return;
            }
            graphics.drawRegion(image, 0, 0, width, height, 0, x, y, 0);
            return;
        }
        // Copying out of the shared scratch buffer keeps the flips below from changing it.
        int[] pixels = new int[frameW * frameH + 1];
        System.arraycopy(decodePixels(frame), 0, pixels, 0, frameW * frameH + 1);
        if((flags & 1) != 0) { // mirror horizontally
            int rowStart = 0;
            for(int row = 0; row < frameH; row++) {
                int rowEnd = rowStart + (frameW - 1);
                // Swaps inward from both ends of the row. For a width of 4, it swaps 0↔3 and then
                // 1↔2.
                for(int col = rowStart; col < rowEnd; col++, rowEnd--) {
                    int tmp = pixels[col];
                    pixels[col] = pixels[rowEnd];
                    pixels[rowEnd] = tmp;
                }
                rowStart += frameW;
            }
        }
        if((flags & 2) != 0) { // mirror vertically
            int[] rowBuf = new int[176];
            int bottom = (frameH - 1) * frameW;
            // Swaps the top and bottom rows and moves both inward until they meet; the middle row
            // of an odd height stays in place.
            for(int top = 0; top < bottom; top += frameW, bottom -= frameW) {
                System.arraycopy(pixels, top, rowBuf, 0, frameW);
                System.arraycopy(pixels, bottom, pixels, top, frameW);
                System.arraycopy(rowBuf, 0, pixels, bottom, frameW);
            }
        }
        graphics.drawRGB(pixels, 0, frameW, x, y + graphics.getTranslateY(), frameW, frameH, true);
    }

    /**
     * Expands the frame through palette `currentPalette` into `scratchBuffer`, row by row, filling
     * `frameW * frameH` entries. It returns null if that palette slot is empty.
     */
    private int[] decodePixels(int frame) {
        int frameW = frameWidths[frame] & 255;
        int frameH = frameHeights[frame] & 255;
        int[] buf = scratchBuffer;
        int[] palette;
        if((palette = palettes[currentPalette]) == null) {
            return null;
        }
        byte[] data = pixelData;
        int src = pixelOffsets[frame] & 65535;
        int out = 0;
        int count = frameW * frameH;
        if(pixelFormat == 5632) {
            // two 4-bit palette indices per byte
            while(out < count) {
                // The high nibble comes first. For example, the byte 0x3A yields `palette[3]` and
                // then `palette[10]`.
                buf[out++] = palette[data[src] >> 4 & 15];
                buf[out++] = palette[data[src] & 15];
                src++;
            }
        }
        return buf;
    }

    final void clearImageCache() {
        // Until `buildImages` runs again, `drawFrame` decodes pixels on every call.
        imageCache = null;
    }

    final int getFrameTime(int seq, int idx) {
        // seqFrames records are 5 bytes: group, duration in ticks, x offset, y offset, and a byte
        // whose low 4 bits are XORed into the draw flags.
        return seqFrames[(seqOffsets[seq] + idx) * 5 + 1] & 255;
    }

    final int getPartX(int group, int part) {
        // Shift binds looser than `+`, so this is (groupOffset + part) × 4, which assumes 4-byte
        // records. It returns the signed x byte.
        int off = groupOffsets[group] + part << 2;
        return partData[off + 1];
    }

    final int getPartY(int group, int part) {
        // Same 4-byte indexing as `getPartX`; returns the signed y byte.
        int off = groupOffsets[group] + part << 2;
        return partData[off + 2];
    }

    /**
     * Moves the origin by the entry's signed offset, adding it when mirrored and subtracting it
     * otherwise. It then bounds the entry's group. In `flags ^ byte & 15`, the `&` binds first, so
     * only the entry's low nibble toggles the flags.
     */
    final void computeSequenceBounds(int[] bounds, int seq, int idx, int baseX, int baseY, int flags, int x, int y) {
        int entry = (seqOffsets[seq] + idx) * 5;
        int frame = seqFrames[entry] & 255;
        int ox;
        if((flags & 1) != 0) { // mirror horizontally
            ox = x + seqFrames[entry + 2];
        } else {
            ox = x - seqFrames[entry + 2];
        }
        int oy;
        if((flags & 2) != 0) { // mirror vertically
            oy = y + seqFrames[entry + 3];
        } else {
            oy = y - seqFrames[entry + 3];
        }
        computeBounds(bounds, frame, baseX, baseY, flags ^ seqFrames[entry + 4] & 15, ox, oy);
    }

    /**
     * Writes left, top, right and bottom in 8-bit fixed point; `baseX` and `baseY` are already
     * fixed-point. For example, with anchorX 10, width 20 and origin 0 unmirrored: dx = -10 and
     * left = baseX + 2560. Mirrored: dx = 30 and left = baseX - 7680. Right is always left + (20
     * << 8).
     */
    final void computeBounds(int[] bounds, int frame, int baseX, int baseY, int flags, int originX, int originY) {
        int off = frame << 2;
        byte anchorX = anchorData[off++];
        byte anchorY = anchorData[off++];
        int sizeW = anchorData[off++] & 255;
        int sizeH = anchorData[off] & 255;
        int dx;
        if((flags & 1) != 0) { // mirror horizontally
            dx = originX + (anchorX + sizeW);
        } else {
            dx = originX - anchorX;
        }
        int dy;
        if((flags & 2) != 0) { // mirror vertically
            dy = originY + (anchorY + sizeH);
        } else {
            dy = originY - anchorY;
        }
        bounds[0] = baseX - (dx << 8);
        bounds[1] = baseY - (dy << 8);
        bounds[2] = bounds[0] + (sizeW << 8);
        bounds[3] = bounds[1] + (sizeH << 8);
    }

    /**
     * `x` and `y` are fixed-point; the width and height are shifted by 8 to match.
     */
    final void getFrameBounds(int[] bounds, int frame, int x, int y) {
        bounds[0] = x;
        bounds[1] = y;
        bounds[2] = x + ((frameWidths[frame] & 255) << 8);
        bounds[3] = y + ((frameHeights[frame] & 255) << 8);
    }

    /**
     * Finds the skip-th zero-sized part, which is used as a marker, in the sequence's group. It
     * writes that part's position into pos in place and returns it, or returns null if there
     * are not enough markers.
     */
    final int[] findMarker(int seq, int idx, int[] pos, int flags, int skip) {
        int entry = (seqOffsets[seq] + idx) * 5;
        int frame = seqFrames[entry] & 255;
        if((flags & 1) != 0) { // mirror horizontally
            // Adding the negated byte subtracts the entry's offset when mirrored and adds it
            // otherwise.
            pos[0] += -seqFrames[entry + 2];
        } else {
            pos[0] -= -seqFrames[entry + 2];
        }
        if((flags & 2) != 0) { // mirror vertically
            pos[1] += -seqFrames[entry + 3];
        } else {
            pos[1] -= -seqFrames[entry + 3];
        }
        int partTotal = groupSizes[frame] & 255;
        for(int p = 0; p < partTotal; p++) {
            // Reads 4-byte part records, with the flags at byte 3.
            int off = groupOffsets[frame] + p << 2;
            int partFlags = partData[off + 3] & 255;
            int lo;
            // The top two flag bits become frame-index bits 8–9. For example, lo 5 with flags 0x40
            // gives 5 | 0x100 = 261.
            int partIndex = (lo = partData[off] & 255) | (partFlags & 192) << 2;
            int partW = frameWidths[partIndex] & 255;
            int partH = frameHeights[partIndex] & 255;
            // Only a part whose frame has zero width or height counts toward `skip`.
            if(partW <= 0 || partH <= 0) {
                if(skip == 0) {
                    if((flags & 1) != 0) { // mirror horizontally
                        // When mirrored, the part's offset is subtracted, so the marker flips with
                        // the sprite.
                        pos[0] -= partData[off + 1];
                    } else {
                        pos[0] += partData[off + 1];
                    }
                    if((flags & 2) != 0) { // mirror vertically
                        pos[1] -= partData[off + 2];
                    } else {
                        pos[1] += partData[off + 2];
                    }
                    return pos;
                }
                skip--;
            }
        }
        return null;
    }

    /**
     * Picks entry `idx` of sequence `seq` and draws its group at (x - ox, y - oy). With an offset
     * of 3, x 100 and origin 0, the group lands at 103 unmirrored and at 97 mirrored.
     */
    final void paintFrame(javax.microedition.lcdui.Graphics graphics, int seq, int idx, int x, int y, int flags, int originX, int originY) {
        int entry = (seqOffsets[seq] + idx) * 5;
        int frame = seqFrames[entry] & 255;
        int ox;
        if((flags & 1) != 0) { // mirror horizontally
            ox = originX + seqFrames[entry + 2];
        } else {
            ox = originX - seqFrames[entry + 2];
        }
        int oy;
        if((flags & 2) != 0) { // mirror vertically
            oy = originY + seqFrames[entry + 3];
        } else {
            oy = originY - seqFrames[entry + 3];
        }
        drawTile(graphics, frame, x - ox, y - oy, flags ^ seqFrames[entry + 4] & 15, ox, oy);
    }

    final void drawTile(javax.microedition.lcdui.Graphics graphics, int group, int x, int y, int flags, int originX, int originY) {
        int count = groupSizes[group] & 255;
        // Parts are drawn in record order, so later parts cover earlier ones.
        for(int part = 0; part < count; part++) {
            // currentPart passes the part number down to the 1x1 fill drawing in drawFrame.
            currentPart = part;
            paintPart(graphics, group, part, x, y, flags);
        }
    }

    /**
     * Finds the part record using the stride of the current format, then draws its frame at the
     * part's offset. Mirroring also shifts by the frame's size so the image stays mirrored about
     * the origin. For offset 4, width 10 and x 50: unmirrored dx = 54 (covering 54–63); mirrored
     * dx = 36 (covering 36–45).
     */
    private void paintPart(javax.microedition.lcdui.Graphics graphics, int group, int part, int x, int y, int flags) {
        int off;
        if(extendedFormat) {
            off = (groupOffsets[group] + part) * 5;
        } else {
            off = groupOffsets[group] + part << 2;
        }
        int flagsByte = partData[off + (extendedFormat ? 4 : 3)] & 255;
        int lo;
        int frame = (lo = partData[off] & 255) | (flagsByte & 192) << 2;
        int dx;
        if((flags & 1) != 0) { // mirror horizontally
            dx = x - partData[off + 1];
        } else {
            dx = x + partData[off + 1];
        }
        int dy;
        if((flags & 2) != 0) { // mirror vertically
            dy = y - partData[off + 2];
        } else {
            dy = y + partData[off + 2];
        }
        if((flags & 1) != 0) { // mirror horizontally
            dx -= frameWidths[frame] & 255;
        }
        if((flags & 2) != 0) { // mirror vertically
            dy -= frameHeights[frame] & 255;
        }
        // `&` binds before `^`, so only the part's low four flag bits toggle the mirror flags.
        drawFrame(graphics, frame, dx, dy, flags ^ flagsByte & 15);
    }

    final void releaseBuffers() {
        // Decoding needs these arrays, so call this only after every image that will be drawn has
        // been built.
        pixelData = null;
        pixelOffsets = null;
        System.gc();
    }

    final void releasePalettes() {
        // Decoding reads these palettes, so call this only once images are cached.
        if(palettes != null) {
            for(int idx = 0; idx < palettes.length; idx++) {
                if(palettes[idx] != null) {
                    palettes[idx] = null;
                }
            }
            palettes = null;
        }
        System.gc();
    }

    final void setLineSpacing(int spacing) {
        lineSpacing = spacing;
    }

    /**
     * Frame 0's width is the space width and its height is the line height; byte 1 of part 0 is
     * the letter spacing. Each glyph adds its frame width minus its own x offset plus spacing (no
     * spacing on the last character), bold adds extra spacing, and one spacing is removed at the
     * end. For spacing 1 with glyph widths 5 and 6: "ab" gives 6 + 6 = 12, then 11.
     */
    final void measureText(String text) {
        textWidth = 0;
        textHeight = frameHeights[0] & 255;
        int lineW = 0;
        int boldFlag = 0;
        for(int idx = 0; idx < text.length(); idx++) {
            int code;
            if((code = text.charAt(idx)) == 123) { // '{'
                boldFlag = 1;
                code = -1;
            } else if(code == 125) { // '}'
                boldFlag = 0;
                code = -1;
            } else if(code > 32) {
                // Codes above 32 go through `charMap`; the result indexes part records of group 0.
                code = charMap[code] & 255;
            } else {
                if(code == 32) {
                    lineW += (frameWidths[0] & 255) + partData[1];
                    continue;
                }
                if(code == 10) {
                    if(lineW > textWidth) {
                        textWidth = lineW;
                    }
                    lineW = 0;
                    // Every newline adds one line height plus `lineSpacing`.
                    textHeight += lineSpacing + (frameHeights[0] & 255);
                    continue;
                }
            }
            if(code >= 0) {
                int frame = partData[code << 2] & 255;
                if(idx == text.length() - 1) {
                    lineW += (frameWidths[frame] & 255) - partData[(code << 2) + 1];
                } else {
                    lineW += (frameWidths[frame] & 255) - partData[(code << 2) + 1] + partData[1];
                }
            }
            if(boldFlag != 0) {
                lineW += partData[1];
            }
        }
        if(lineW > textWidth) {
            textWidth = lineW;
        }
        if(textWidth > 0) {
            textWidth -= partData[1];
        }
    }

    final void drawString(javax.microedition.lcdui.Graphics graphics, String text, int x, int y, int align, int palette) {
        currentPalette = palette;
        // Starting above `y` by part 0's y offset cancels that same offset, which `paintPart` adds
        // back for each glyph.
        int lineY = y - partData[2];
        int percentPos;
        if(Game.state == 20 && (percentPos = text.indexOf(37)) != -1) { // replace '%' with the version string
            text = new StringBuffer().append(text.substring(0, percentPos)).append("1.0.1").append(text.substring(percentPos + 1, text.length())).toString();
        }
        int inLine = 0;
        if((align & 42) != 0) { // right | bottom | vertical center
            // Measures the whole text once for right, bottom and vertical-center alignment.
            measureText(text);
            if((align & 8) != 0) { // right
                x -= textWidth;
            }
            if((align & 32) != 0) { // bottom
                lineY -= textHeight + 1;
            } else if((align & 2) != 0) { // vertical center
                lineY -= textHeight >> 1;
            }
        }
        int penX = x;
        int penY = lineY;
        int emphasis = 0;
        for(int idx = 0; idx < text.length(); idx++) {
            // Horizontal centering measures each line when its first character is reached and
            // moves the pen left by half that width.
            if(inLine == 0 && (align & 1) != 0) { // horizontal center
                inLine = 1;
                int newlinePos;
                if((newlinePos = text.indexOf(10, idx)) != -1) { // newline
                    measureText(text.substring(idx, newlinePos));
                } else {
                    measureText(text.substring(idx, text.length()));
                }
                penX -= textWidth >> 1;
            }
            int ch;
            if((ch = text.charAt(idx) & 255) == 32) { // space
                penX += (frameWidths[0] & 255) + partData[1];
            } else if(ch == 10) { // newline
                inLine = 0;
                penX = x;
                penY += lineSpacing + (frameHeights[0] & 255);
            } else {
                int glyph;
                if(ch == 123) { // bold on
                    glyph = -1;
                    emphasis = 1;
                } else if(ch == 125) { // bold off
                    glyph = -1;
                    emphasis = 0;
                } else {
                    glyph = charMap[ch] & 255;
                }
                // A `charMap` entry of 0 draws nothing and does not move the pen.
                if(glyph > 0) {
                    int frame = partData[glyph << 2] & 255;
                    paintPart(graphics, 0, glyph, penX, penY, 0);
                    if(emphasis != 0) {
                        // Bold draws the glyph a second time one pixel to the right and adds one
                        // extra spacing.
                        paintPart(graphics, 0, glyph, penX + 1, penY, 0);
                        penX += partData[1];
                    }
                    penX += (frameWidths[frame] & 255) - partData[(glyph << 2) + 1] + partData[1];
                }
            }
        }
    }
}
