/*
 * Extends TileSet so that sub-frame tiles can be drawn through brushes. buildIndex must run after
 * frameType is filled: it maps each tile type of 100 or more to a brush slot and numbers each tile
 * within its slot. setTiles supplies brushes and images for each slot, and setFrame chooses a
 * slot's current image. drawSubFrame then draws each tile through its brush, a remapped frame, or
 * the base image. reset releases all of this.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class TiledLayer extends TileSet
{
    /**
     * The tile key joins the 8-bit sub-frame index with flag bits 64 and 128 moved up to bits 8
     * and 9, so index 5 with flag 64 gives key 261.
     */
    void drawSubFrame(Graphics g, int parentFrame, int sub, int x, int y, int transform) { int srcIdx = this.frameStart[parentFrame] + sub;
        int subFlags = this.subFrameFlags[srcIdx] & 255;
        int srcKey = this.subFrameIndex[srcIdx] & 255;
        int tileKey= srcKey | (subFlags & 192) << 2;
        int baseKey = tileKey;
        int chr    = -1;
        int frame  = -1;
        TileSet anim = null;
        Image   img  = null;
        boolean     useAnim = false;
        // A brush draws the tile only if the slot's chosen image is not -1, that image exists, and
        // the brush has more frames than the tile's number within its slot.
        if (this.slotCount > 0) { int idx = toIndex(this.frameType[tileKey]);
            if (idx != -1) chr = this.frames[idx];
            if (chr != -1) { frame = this.indexes[tileKey]; anim = this.brushes[idx]; img = this.images[idx][chr]; }
            if (anim != null && img != null && anim.frameCount > frame) useAnim = true; }
        // Without flag 16, the key goes through the active remap table; baseKey keeps the key from
        // before the remap for the plain image draw.
        if ((subFlags & 16) == 0 && this.activeRemap >= 0) tileKey = this.remapTables[this.activeRemap][tileKey];
        int ofsX = 0; int ofsY = 0;
        // Without flag 16, the offset is the tile's size, taken from the brush frame when a brush
        // draws it.
        if ((subFlags & 16) == 0) { if (useAnim) { ofsX = anim.getModuleWidth(frame); ofsY = anim.getModuleHeight(frame);
        } else { ofsX = this.getModuleWidth(tileKey); ofsY = this.getModuleHeight(tileKey); } }
        int posX = this.getPosX(srcIdx); int posY = this.getPosY(srcIdx);
        int combined = transform ^ subFlags;
        // Transform bits 0 and 1 mirror the position around the layer origin, with the tile offset
        // included.
        posX = (transform & 1) != 0 ? -(posX + ofsX) : posX;
        posY = (transform & 2) != 0 ? -(posY + ofsY) : posY; posX = x + posX; posY = y + posY;
        // Flag 16 in the combined bits draws tileKey as a frame; otherwise the brush draws it, or
        // else the base image does. Only the low four bits go on as the transform.
        if ((combined & 16) != 0) { this.drawFrame(g, tileKey, posX, posY, combined & 15); return; }
        if (useAnim) { anim.paintFrame(g, img, frame, posX, posY, combined & 15); return; }
        this.drawImageFrame(g, baseKey, posX, posY, combined & 15);
    }

    /**
     * slotCount becomes the highest brush slot plus one, or 0 when no character is 100 or over.
     * indexes gives each tile its order among tiles that share a slot, and -1 when it has none.
     */
    public final void buildIndex() { this.indexes = new byte[super.frameCount]; this.slotCount = -1; for (int i = 0; i < this.frameType.length; ++i) this.slotCount = GameLoopCanvas.max(this.slotCount, toIndex(this.frameType[i])); ++this.slotCount; if (this.slotCount <= 0) return; this.frames = new byte[this.slotCount]; this.counts = new byte[this.slotCount]; for (int i = 0; i < this.frameType.length; ++i) { int idx; if ((idx = toIndex(this.frameType[i])) != -1) { this.indexes[i] = this.counts[idx]; ++this.counts[idx]; continue; } this.indexes[i] = -1; } }

    /**
     * Sets slotCount to -1, so setFrame ignores every slot until buildIndex runs again.
     */
    public final void reset() { super.releaseData(); this.brushes = null; this.images = null; this.indexes = null; this.frames = null; this.slotCount = -1; }

    /**
     * Slots outside 0 to slotCount-1 are ignored, and f is stored as a byte.
     */
    public final void setFrame(int i, int f) { if (i < 0 || i >= this.slotCount) return; this.frames[i] = (byte)f; }

    public final void setTiles(TileSet[] brushes, Image[][] images) { this.brushes = brushes; this.images = images; }

    /**
     * Types below 100 are plain tiles; type 100 maps to slot 0 and type 103 to slot 3.
     */
    private static int toIndex(int tile) {
        if (tile < 100) return -1;
        return tile - 100;
    }

    private TileSet[] brushes;
    private Image[][] images;
    private byte[] indexes; private byte[] frames; private byte[] counts;
    /**
     * Stays -1 until buildIndex runs.
     */
    private int slotCount = -1;
}
