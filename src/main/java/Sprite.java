/*
 * Plays one animation of a TileSet at a position. play picks the animation and a loop count.
 * advance counts ticks against each frame's duration and steps frames, wrapping or stopping on the
 * last frame. paint draws the current frame. flags is passed on to drawing, and some of its bits
 * also hide or freeze the sprite.
 */
import javax.microedition.lcdui.Graphics;

final class Sprite
{
    Sprite() { reset(); }

    Sprite(TileSet anim, int x, int y) { reset(); this.x = x; this.y = y; this.anim  = anim; }

    /**
     * The copy starts with finished false, so it runs, even when the source had finished.
     */
    Sprite(Sprite rhs) { reset();
        x          = rhs.x;
        y          = rhs.y;
        flags      = rhs.flags;
        loopsLeft  = rhs.loopsLeft;
        anim       = rhs.anim;
        frame      = rhs.frame;
        frameIndex = rhs.frameIndex;
        ticks      = rhs.ticks;
        finished   = false;
    }

    /**
     * The default state has no TileSet, frame -1 for no animation chosen, and finished true.
     */
    private void reset() {
        x          = 0;
        y          = 0;
        frame      = -1;
        frameIndex = 0;
        anim       = null;
        flags      = 0;
        ticks      = 0;
        loopsLeft  = 0;
        finished   = true;
    }

    private boolean hasFlag(int f) { return (this.flags & f) != 0; }

    final void setPos(int x, int y) { this.x = x; this.y = y; }

    /**
     * Here loops is the loop count: 1 plays once and 0 or less gives loopsLeft below 0, which
     * loops forever.
     */
    final void play(int anim, int loops, boolean forceRestart) {
        if (this.anim == null) return;
        // Replaying the current animation keeps its position unless forceRestart is set; the loop
        // count and finished are reset either way.
        if (anim != this.frame || forceRestart) { this.frame = anim;
        this.frameIndex = 0; this.ticks = 0; }
        this.loopsLeft = loops - 1; this.finished = false;
    }

    /**
     * A sprite with loopsLeft below 0 never reports finished, and one with no TileSet or no
     * animation always does.
     */
    final boolean isFinished() { if (this.anim == null) return true; if (this.frame < 0) return true; if (this.loopsLeft < 0) return false; return this.finished; }

    /**
     * Bit 64 or the sign bit hides the sprite. Once finished, it keeps drawing its last frame as
     * long as frameIndex is not negative.
     */
    final void paint(Graphics g) { if (this.anim == null || this.frame == -1 || this.hasFlag(64) || this.hasFlag(-2147483648)) return;
if (!this.finished) { this.anim.drawPointFrame(g, this.frame, this.frameIndex, this.x, this.y, this.flags);
} else { if (this.frameIndex < 0) return; this.anim.drawPointFrame(g, this.frame, this.frameIndex, this.x, this.y, this.flags); return; } }

    /**
     * Bit 536870912 or the sign bit freezes the sprite. Each call adds one tick, and the frame
     * steps when ticks reaches the duration from getPointValue. With a duration of 3, ticks 1 and
     * 2 return early and tick 3 steps the frame and resets ticks to 0.
     */
    final void advance() { if (this.anim == null || this.frame == -1 || this.hasFlag(536870912) || this.hasFlag(-2147483648)) return; if (this.finished) return; int d = this.anim.getPointValue(this.frame, this.frameIndex); ++this.ticks; if (d > this.ticks) return; this.ticks = 0; ++this.frameIndex;
// At the end, a non-zero loopsLeft wraps to frame 0; a negative value stays as it is and a
// positive one counts down. After play with loops 2, loopsLeft 1 wraps once to 0, and the next end
// stops on the last frame with finished true.
if (this.frameIndex >= this.anim.getPointCount(this.frame)) { if (this.loopsLeft != 0) {
    this.frameIndex = 0; this.ticks = 0; if (this.loopsLeft <= 0) return;
    --this.loopsLeft; return;
} this.frameIndex = this.anim.getPointCount(this.frame) - 1; this.finished = true; } }

    /**
     * Bounds are computed at origin 0,0, not at the sprite's x and y.
     */
    final void readBounds(int[] dest, int w, int h) { if (this.anim != null) this.anim.computeBounds(dest, this.frame, this.frameIndex, 0, 0, this.flags); }

    int x, y, flags, frame, frameIndex, ticks;
    private int loopsLeft;
    TileSet anim;
    private boolean finished;
}
