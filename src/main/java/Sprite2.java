/**
 * Loads a palette-indexed sprite sheet from a resource stream and draws its frames as 16-bit pixel
 * arrays. load reads a palette, then per-frame sizes, offsets and flags, then index data. Frames
 * with flag bit 4 are expanded to colours at load time; the others keep only their indices.
 * drawFrameAt calls computeClip, which leaves its results in posX, posY, cropX, cropY, drawWidth,
 * drawHeight and drawFlags; drawClipped then reads those fields, so the two must run in that
 * order. Frames whose flags value is exactly 1 are unpacked into a shared static buffer on every
 * draw.
 */
public class Sprite2 {

    private short paletteSize;
    private short[] palette;
    public int frameCount;
    public byte[] widths;
    public byte[] heights;
    public byte[] offsetX;
    public byte[] offsetY;
    public boolean[] hasAlpha;
    public byte[] flags;
    public byte[][] pixelIndices;
    public short[][] pixels;

    /**
     * Shared by every instance and overwritten on each flags-1 draw, so such a frame's width times
     * height must fit within its length.
     */
    private static short[] scratchBuffer = new short[2448];

    public int cropX;
    public int cropY;
    public int drawWidth;
    public int drawHeight;
    public int drawFlags;
    public int posX;
    public int posY;

    public void load(String resource) {
        // A null resource reads from whatever stream is already open and leaves it open
        // afterwards.
        if (resource != null) {
            LotrCanvas.openResource(resource);
        }

        // Read 16-bit palette
        paletteSize = LotrCanvas.readShort();
        palette = new short[paletteSize];
        for (int i = 0; i < paletteSize; i++) {
            palette[i] = LotrCanvas.readShort();
        }

        // Read frames
        frameCount = LotrCanvas.readShort();
        widths = new byte[frameCount];
        heights = new byte[frameCount];
        offsetX = new byte[frameCount];
        offsetY = new byte[frameCount];
        hasAlpha = new boolean[frameCount];
        flags = new byte[frameCount];

        // Six bytes per frame, in order: width, height, x offset, y offset, alpha (only 1 means
        // true) and flags.
        for (int i = 0; i < frameCount; i++) {
            widths[i] = LotrCanvas.readByte();
            heights[i] = LotrCanvas.readByte();
            offsetX[i] = LotrCanvas.readByte();
            offsetY[i] = LotrCanvas.readByte();
            hasAlpha[i] = LotrCanvas.readByte() == 1;
            flags[i] = LotrCanvas.readByte();
        }

        pixelIndices = new byte[frameCount][];
        pixels = new short[frameCount][];

        // Read pixel data
        for (int i = 0; i < frameCount; i++) {
            int dataSize;
            // Bit 1 packs two 4-bit indices per byte, with each row rounded up to whole bytes:
            // width 5 and height 3 give (5+1)/2*3 = 9 bytes. The 0xFF mask makes a width byte of
            // 200 read as 200 rather than -56.
            if ((flags[i] & 1) != 0) {
                dataSize = ((widths[i] & 0xFF) + 1) / 2 * (heights[i] & 0xFF);
            } else {
                dataSize = (widths[i] & 0xFF) * (heights[i] & 0xFF);
            }

            pixelIndices[i] = new byte[dataSize];
            LotrCanvas.readBytes(pixelIndices[i]);

            // Bit 4 expands the frame to colours now and drops its indices; without it, pixels[i]
            // stays null.
            if ((flags[i] & 4) != 0) {
                pixels[i] = new short[(widths[i] & 0xFF) * (heights[i] & 0xFF)];

                if ((flags[i] & 1) != 0) {
                    unpackNibbles(pixels[i], 0, i);
                } else {
                    unpackBytes(pixels[i], 0, i);
                }

                pixelIndices[i] = null;
            }
        }

        // When this sprite is the current level's renderer, all remaining index arrays are
        // dropped, so afterwards only pre-expanded frames can be drawn.
        if (LotrCanvas.level != null && this == LotrCanvas.level.renderer) {
            pixelIndices = null;
        }

        if (resource != null) {
            LotrCanvas.closeResource();
        }
    }

    private void unpackNibbles(short[] output, int startIndex, int frame) {
        int srcIdx = 0;
        int dstIdx = startIndex;
        // With an odd width, each row's last byte has an unused low nibble. For width 3, the row
        // reads high and low from byte 0, then high from byte 1, and the pad step moves the next
        // row to byte 2.
        int hasRowPad = (widths[frame] & 1) != 0 ? 1 : 0;
        byte[] indices = pixelIndices[frame];
        int width = widths[frame] & 0xFF;
        int height = heights[frame] & 0xFF;

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if ((x & 1) == 0) {
                    output[dstIdx] = palette[(indices[srcIdx] & 0xFF) >> 4];
                } else {
                    output[dstIdx] = palette[indices[srcIdx] & 0x0F];
                    srcIdx++;
                }
                dstIdx++;
            }

            if (hasRowPad != 0) {
                srcIdx++;
            }
        }
    }

    private void unpackBytes(short[] output, int startIndex, int frame) {
        int srcIdx = 0;
        int dstIdx = startIndex;
        int width = widths[frame] & 0xFF;
        int height = heights[frame] & 0xFF;
        byte[] indices = pixelIndices[frame];

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                output[dstIdx++] = palette[indices[srcIdx++] & 0xFF];
            }
        }
    }

    public void draw(int frame, int x, int y, int transform) {
        // Draws the whole frame at x, y with no offsets or clipping, so pixels[frame] must have
        // been expanded at load time.
        boolean alpha = hasAlpha[frame];
        int colorFormat = alpha ? 4444 : 444;
        LotrCanvas.directGraphics.drawPixels(pixels[frame], alpha, 0, widths[frame] & 0xFF, x, y,
                widths[frame] & 0xFF, heights[frame] & 0xFF, transform, colorFormat);
    }

    // Positions the frame and clips it against the 128x128 drawing area
    private void computeClip(int frame, int flipped) {
        // With x 50, offset 4 and width 10, unflipped posX becomes 54; flipped, it becomes 36, and
        // 8192 is passed as the transform.
        if (flipped == 0) {
            drawFlags = 0;
            posX += offsetX[frame];
        } else {
            drawFlags = 8192;
            posX -= offsetX[frame] + (widths[frame] & 0xFF);
        }

        posY += offsetY[frame];
        drawWidth = widths[frame] & 0xFF;
        drawHeight = heights[frame] & 0xFF;
        cropX = 0;
        cropY = 0;

        // With posX -3 and width 10, this gives cropX 3, drawWidth 7 and posX 0. When flipped,
        // cropX is reset to 0 and only drawWidth shrinks.
        if (posX < 0) {
            cropX = -posX;
            drawWidth += posX;
            posX = 0;
            if (flipped != 0) {
                cropX = 0;
            }
        }

        // With posX 120 and width 16, drawWidth becomes 8; when flipped, cropX becomes 8, skipping
        // the source's left columns.
        if (posX + drawWidth > 128) {
            drawWidth = 128 - posX;
            if (flipped != 0) {
                cropX = (widths[frame] & 0xFF) - drawWidth;
            }
        }

        if (posY < 0) {
            cropY = -posY;
            drawHeight += posY;
            posY = 0;
        }

        if (posY + drawHeight > 128) {
            drawHeight = 128 - posY;
        }
    }

    private void drawClipped(short[] buffer, int offset, int frame) {
        int colorFormat = hasAlpha[frame] ? 4444 : 444;
        // The start index skips cropY full rows plus cropX columns: width 16, cropY 2 and cropX 3
        // give 35. The scan length stays the full width, so each row steps over the cut columns.
        LotrCanvas.directGraphics.drawPixels(buffer, hasAlpha[frame], offset + cropY * (widths[frame] & 0xFF) + cropX,
                widths[frame] & 0xFF, posX, posY, drawWidth, drawHeight, drawFlags, colorFormat);
    }

    public void drawFrameAt(int frame, int x, int y, int flipped) {
        posX = x;
        posY = y;

        // Only flag values 1, 5 and 6 draw anything. Value 1 needs pixelIndices, which load
        // discards for the level renderer.
        switch (flags[frame]) {
            case 1:
                computeClip(frame, flipped);
                // A frame lying wholly outside the area returns here, before any unpacking.
                if (drawWidth <= 0 || drawHeight <= 0) {
                    return;
                }
                unpackNibbles(scratchBuffer, 0, frame);
                drawClipped(scratchBuffer, 0, frame);
                break;
            case 5:
            case 6:
                computeClip(frame, flipped);
                if (drawWidth <= 0 || drawHeight <= 0) {
                    return;
                }
                drawClipped(pixels[frame], 0, frame);
                break;
        }
    }
}
