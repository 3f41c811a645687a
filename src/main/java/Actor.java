import javax.microedition.lcdui.Graphics;

/**
 * One playing instance of a SpriteSheet sequence ("anim"). Positions are 8.8 fixed point; when
 * parent is set they are an offset from the parent's position. facing is the SpriteSheet draw
 * flags (bit 0 mirrors horizontally). The palette is not kept here: callers set
 * sprite.currentPalette before draw.
 */
final class Actor {
    SpriteSheet sprite;   // sheet played; reassignable
    int x;                // 8.8; offset from parent when parent != null
    int y;                // 8.8
    int anim;             // current sequence, -1 = none / force restart
    int frame;            // frame index within anim
    int frameTime;        // ticks spent on the current frame
    int facing;           // draw flags, 0 right, 1 mirrored
    Actor parent;         // when set, draw/bounds are relative to parent's position

    // x and y are given in pixels: (0, -63) puts a child 63 pixels above its parent.
    Actor(SpriteSheet sprite, int x, int y, Actor parent) {
        this.sprite = sprite;
        // This converts pixels to 8.8: (0, -63) becomes (0, -16128).
        this.x = x << 8;
        this.y = y << 8;
        this.parent = parent;
    }

    private int absX() {
        // Only one level is followed: the parent's x is used as stored, whether or not the parent
        // has a parent of its own.
        return parent == null ? x : parent.x + x;
    }

    private int absY() {
        return parent == null ? y : parent.y + y;
    }

    // Restarts only on a change; callers set anim = -1 first to force a restart.
    final void setAnim(int newAnim) {
        if (newAnim != anim) {
            anim = newAnim;
            frame = 0;
            frameTime = 0;
        }
    }

    // Paints the current frame at the actor's pixel position.
    final void draw(Graphics g) {
        if (anim < 0) {
            return;
        }
        sprite.paintFrame(g, anim, frame, absX() >> 8, absY() >> 8, facing, 0, 0);
    }

    // One tick: byte 1 of the frame record (getFrameTime) is its duration in ticks; loops at the end.
    final void update() {
        if (anim < 0) {
            return;
        }
        // A frame lasting n ticks moves on at the nth update. A duration of 0 or 1 moves on every
        // update.
        if (++frameTime < sprite.getFrameTime(anim, frame)) {
            return;
        }
        frameTime = 0;
        // The low byte of seqIds is the frame count.
        if (++frame >= (sprite.seqIds[anim] & 255)) {
            frame = 0;
        }
    }

    // True on the last tick of the last frame, i.e. the next update() would wrap to frame 0.
    final boolean isFinished() {
        if (anim < 0) {
            // No sequence counts as finished, so a wait on such an actor ends at once.
            return true;
        }
        // For example, with 3 frames of 4 ticks this is true at frame 2 with frameTime 3.
        return frame >= (sprite.seqIds[anim] & 255) - 1 && frameTime >= sprite.getFrameTime(anim, frame) - 1;
    }

    // {left, top, right, bottom} of the current frame in 8.8, at the actor's position.
    final int[] getBounds() {
        int[] bounds = new int[4];
        // Positions go in as 8.8, so the bounds come out in 8.8.
        sprite.computeSequenceBounds(bounds, anim, frame, absX(), absY(), facing, 0, 0);
        return bounds;
    }

    // Pixel position {x, y} of the n-th zero-sized marker part of the current frame, or null.
    final int[] getMarkerPos(int n) {
        int[] pos = {absX() >> 8, absY() >> 8};
        return sprite.findMarker(anim, frame, pos, facing, n);
    }

    // Ticks one play of anim animId lasts: the sum of its frame durations.
    final int stepsFor(int animId) {
        int ticks = 0;
        // For example, frames of 4, 4 and 8 ticks give 16.
        for (int i = (sprite.seqIds[animId] & 255) - 1; i >= 0; i--) {
            ticks += sprite.getFrameTime(animId, i);
        }
        return ticks;
    }
}
