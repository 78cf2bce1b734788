/**
 * Generic animated entity renderer used by many in-level objects.
 *
 * <p>Animations are packed:
 * animations[i] holds flags + frames count + animation data offset into frameData:
 * - bits 0..15: offset into frameData
 * - bits 16..23: number of frames
 * - bit 24: animation loops
 * - bit 25: animation has anchor offsets</p>
 *
 * <p>Each frame uses 1 byte when there is no anchor, or 4 bytes when anchored:
 * byte0 = tile id, byte1/byte2 = anchor dx/dy, byte3 = unused.</p>
 */
public class Sprite {
	public Sprite2 sprite;
    public int[] animations;
    public byte[] frameData;
    public int x;
    public int y;
    public int state;

    /** Nonzero mirrors the sprite horizontally. */
    public int facing;
    public int platform;  // segment index
    public int animIndex;
    public int frame;
    public boolean finished;

    /** Shared animation table and frame data. */
    public static int[] sharedOffsets;
    public static byte[] sharedData;

    /**
     * Loads the shared animation table and frame data from the open resource.
     */
    public static void loadSharedData() {
        int i, count;

        count = LotrCanvas.readShort();
        sharedOffsets = new int[count];

        for (i = 0; i < count; i++) {
            sharedOffsets[i] = LotrCanvas.readInt();
        }

        sharedData = new byte[LotrCanvas.readShort()];
        LotrCanvas.readBytes(sharedData);
    }

    public void advanceFrame() {
        if (finished) return;

        boolean loop;
        int frames;

        // Bit 24 is the loop flag and bits 16 to 23 the frame count.
        loop = (animations[animIndex] & 0x1000000) != 0;
        frames = (animations[animIndex] >> 16) & 0xff;

        // A non-looping animation stops on its last frame and sets finished; it stays there until
        // setAnimation.
        if (frame == frames - 1) {  // end of animation
            if (loop) {  // loop
                setFrame(0);
            } else {  // get stuck
                finished = true;
            }
        } else {  // next frame
            setFrame(frame + 1);
        }
    }

    public void setState(int state, int anim) {
        this.state = state;
        setAnimation(anim);
    }

    public void setAnimation(int index) {
        animIndex = index;
        // setFrame adds its anchor offset to x and y, so frame 0 of an anchored animation moves
        // the sprite on every state change.
        setFrame(0);
        finished  = false;
    }

    /**
     * Finds the platform (segment index) beneath a world position, if any.
     *
     * @param x
     * @param y y to start scanning from
     * @param exact when true, searches for an exact height match (segment y == this.y + 1)
     * @return index of the platform below, or -1 if none
     */
    public int findPlatform(int x, int y, boolean exact) {
        int i;
        short sy, sx1, sx2;
        // 10000 is the start of the smallest-distance search; only segments strictly below y
        // qualify.
        short closest = 10000;
        int index = -1;

        short[] platforms = LotrCanvas.level.segments;
        int platformCount = LotrCanvas.level.segmentCount;

        for (i = 0; i < platformCount; i++) {
            sy = platforms[i * 3 ];      // height
            sx1 = platforms[i * 3 + 1];  // left x
            sx2 = platforms[i * 3 + 2];  // right x

            if (sx1 <= x && x <= sx2) {
                if (exact) {
                    // An exact match compares against this sprite's y rather than the y argument.
                    if (sy == this.y + 1) {
                        return i;
                    }
                } else if (sy > y && sy - y <= closest) {
                    closest = (short) (sy - y);  // get closest below
                    index = i;
                }
            }
        }

        return index;
    }

    public void setFrame(int frame) {
        int offset;
        boolean anchored;
        int dx, dy;  // per-frame movement applied to x and y

        this.frame = frame;
        offset = animations[animIndex] & 0xffff;
        anchored = (animations[animIndex] & 0x2000000) != 0;
        dx = 0;
        dy = 0;

        if (anchored) {
            // Anchored frames take 4 bytes each, so frame 3 starts at offset plus 12; dx is
            // mirrored when facing is nonzero.
            dx = frameData[offset + (this.frame << 2) + 1];
            if (facing != 0) dx = -dx;
            dy = frameData[offset + (this.frame << 2) + 2];

            // Offsets add to the position for each frame, so the movement builds up over the
            // animation.
            x += dx;
            y += dy;
        }
    }

    public int getFrame() {
        int offset;
        boolean anchored;

        offset = animations[animIndex] & 0xffff;
        anchored = (animations[animIndex] & 0x2000000) != 0;

        if (anchored) {
            return frameData[offset + (frame << 2)];
        }

        return frameData[offset + frame];
    }

    public void draw() {
        int frame = getFrame();

        sprite.drawFrameAt(frame, x - LotrCanvas.level.scrollX, y - LotrCanvas.level.scrollY, facing);
    }

    /**
     * Reads spawn position (x,y) from the buffered resource stream.
     */
    public void readPosition() {
        x = LotrCanvas.readShort();
        y = LotrCanvas.readShort();
        platform = findPlatform(x, y, true);  // segment directly under the spawn point
    }
}
