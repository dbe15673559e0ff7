/*
 * Keeps one scene: a static table of scene records decoded from a byte blob, plus this instance's
 * tile layer, collision grid, pooled sprites and path search. Call loadData before constructing in
 * mode 0. Then call initMap, loadCollision and loadSpritesData before the first frame, and
 * initPathFinder after loadCollision. Each frame, update rebuilds the tick and draw queues of
 * packed slot and index values and ticks sprites. render then redraws only the tile strips that
 * scrolled into view, blits the wrap-around tile buffer and draws the queued sprites in sorted
 * order. release drops every reference the instance holds.
 */
import javax.microedition.lcdui.Graphics;

final class SceneMap {
    /**
     * Capacity of each of the ten sprite pools, indexed by the slot from typeToSlot. The largest
     * is 200, which still fits in the 255 index mask used by getSpriteAt.
     */
    static final int[] slotLimits = {30, 20, 30, 100, 10, 50, 10, 200, 10, 30};
    /**
     * Record bytes left after the header. Every entry of offsets is a position in this array, not
     * in the original blob.
     */
    private static byte[] data = null;
    private static int[] offsets = null;
    private static int recordCount = 0;
    /**
     * Mode 0 builds the scene from a table record and follows the player view. Mode 1 has no
     * record and follows the map view. Any other value leaves the record fields at their defaults.
     */
    private int mode;
    private int key;
    private int recordIndex;
    private int rank;
    private int category;
    private int attributes;
    private String label;
    public int mapWidth;
    public int mapHeight;
    private TileRenderer[] layers;
    public Settings[][] slots;
    private int[] slotUsed;
    int[] actionQueue;
    private int[] renderQueue;
    int actionCount;
    private int renderCount;
    private int cols;
    private int rows;
    private byte[] collisionMap;
    private PathFinder pathFinder = null;

    SceneMap(int mode, int key) {
        this.mode = mode;
        switch (mode) {
            case 0:
                this.key = key;
                // The key must exist in the loaded table. Otherwise findRecord gives -1 and
                // offsets[-1] throws.
                this.recordIndex = findRecord(key);
                rank = GameLoopCanvas.peekByte(data, offsets[this.recordIndex] + 2) & 0xff;
                int reserved = GameLoopCanvas.peekByte(data, offsets[this.recordIndex] + 3) & 0xff;
                this.category = readCategory(this.recordIndex);
                readMinLevel(this.recordIndex);
                readMaxLevel(this.recordIndex);
                attributes = GameLoopCanvas.peekShort(data, offsets[this.recordIndex] + 9);
                label = readLabel(this.recordIndex);
                break;
            case 1:
                this.key = -1;
                this.recordIndex = -1;
                rank = -1;
                this.category = -1;
                attributes = -1;
                // With no record, every numeric field is -1, so isPlaceable and isSelectable both
                // return true for this scene.
                label = Utils.getString(1727);
                break;
            default:
                break;
        }
        // Both queues hold 200 entries, matching the caps checked in update.
        actionQueue = new int[200];
        renderQueue = new int[200];
        actionCount = 0;
        renderCount = 0;
    }

    static void loadData(byte[] bytes) {
        int pos = 0;
        // The first header word is read but not kept. Only the record count at offset 2 is used.
        GameLoopCanvas.peekShort(bytes, 0);
        pos += 2;
        recordCount = GameLoopCanvas.peekShort(bytes, 2);
        pos += 2;
        offsets = new int[recordCount];
        for (int i = 0; i < recordCount; i++) {
            // Offsets are masked to unsigned 16 bits, so a record can start anywhere in the first
            // 65535 bytes of data.
            offsets[i] = GameLoopCanvas.peekShort(bytes, pos) & 65535;
            pos += 2;
        }
        // With 3 records the header takes 2 + 2 + 3 * 2 = 10 bytes, so data is the blob minus its
        // first 10 bytes.
        data = new byte[bytes.length - pos];
        System.arraycopy(bytes, pos, data, 0, data.length);
    }

    static void unload() {
        data = null;
        offsets = null;
    }

    static final boolean isLoaded() {
        return data != null;
    }

    static final int findRecord(int id) {
        for (int i = 0; i < recordCount; i++) {
            // A record's id is the unsigned word at its start. The scan returns the first match,
            // so a later duplicate id is never found.
            if ((GameLoopCanvas.peekShort(data, offsets[i]) & 65535) == id) {
                return i;
            }
        }
        return -1;
    }

    static final int readCategory(int index) {
        return GameLoopCanvas.peekByte(data, offsets[index] + 4) & 0xff;
    }

    private static int readMinLevel(int index) {
        return GameLoopCanvas.peekShort(data, offsets[index] + 5);
    }

    private static int readMaxLevel(int index) {
        return GameLoopCanvas.peekShort(data, offsets[index] + 7);
    }

    static final String readLabel(int index) {
        if (index == -1) {
            return "未知";
        }
        // The label's length word sits 10 bytes into the record and the text follows at offset 12.
        // The text is decoded as little-endian UTF-16 with no byte-order mark.
        int pos = offsets[index] + 10;
        int length = GameLoopCanvas.peekShort(data, pos) & 65535;
        pos += 2;
        return GameLoopCanvas.decodeString(data, pos, length, "UnicodeLittleUnmarked");
    }

    static final String formatLevelRange(int index) {
        // A record with minimum 5 and maximum 12 gives "5~12" followed by the text of string 1726.
        return new StringBuffer().append(Integer.toString(readMinLevel(index))).append("~").append(Integer.toString(readMaxLevel(index))).append(Utils.getString(1726)).toString();
    }

    final boolean hasFirstAttribute() {
        return (attributes & 1) != 0;
    }

    final boolean hasSecondAttribute() {
        return (attributes & 2) != 0;
    }

    final int getKey() {
        return key;
    }

    final int getRank() {
        return rank;
    }

    final int getCategory() {
        return category;
    }

    final String getLabel() {
        return label;
    }

    final boolean isPlaceable() {
        // False for categories 2, 4, 5, 7, 8, 11, 12 and 13, true for anything else, including -1.
        return !(category == 4 || category == 5 || category == 7 || category == 8 || category == 11 || category == 12 || category == 13 || category == 2);
    }

    final boolean isSpecial() {
        return category == 4;
    }

    final boolean isSelectable() {
        // Only categories 2, 11 and 13 are excluded, so every category that isSelectable rejects
        // is also rejected by isPlaceable.
        return !(category == 2 || category == 11 || category == 13);
    }

    /**
     * Map size is read as two little-endian 16-bit values, columns then rows. mapWidth and
     * mapHeight are in pixels. screenCols and screenRows are the tile counts needed to cover the
     * screen, rounded up.
     */
    public final void initMap(int layerIndex, TileSet tileSet, byte[] layerData, byte[] sizeData, byte[] tileIndices, byte[] tileFlags) {
        if (layers == null) {
            layers = new TileRenderer[1];
        }
        // Each call replaces layer 0 with a fresh 640 by 360 buffered renderer drawing into the
        // shared tile buffer image. The layerIndex and layerData arguments are not read.
        layers[0] = new TileRenderer(640, 360, true, Utils.tileBufferImage, Utils.tileBufferGraphics);
        TileRenderer layer = layers[0];
        layer.tileSet = tileSet;
        layer.tileWidth = layer.tileSet.getModuleWidth(0);
        layer.tileHeight = layer.tileSet.getModuleHeight(0);
        // With 16-pixel tiles, 640 wide gives (640 + 15) / 16 = 40 columns, and 360 high gives
        // (360 + 15) / 16 = 23 rows, so a partial tile at the edge still counts.
        layer.screenCols = (layer.screenWidth + layer.tileWidth - 1) / layer.tileWidth;
        layer.screenRows = (layer.screenHeight + layer.tileHeight - 1) / layer.tileHeight;
        layer.columnCount = (sizeData[0] & 255) + ((sizeData[1] & 255) << 8);
        layer.rowCount = (sizeData[2] & 255) + ((sizeData[3] & 255) << 8);
        layer.mapPixelWidth = layer.tileWidth * layer.columnCount;
        layer.mapPixelHeight = layer.tileHeight * layer.rowCount;
        layer.tileIndices = tileIndices;
        layer.tileFlags = tileFlags;
        if (layer.buffered) {
            layer.clampViewport();
        }
        // mapWidth and mapHeight come from layer 0 only, and isBlocked and findPath use them as
        // the map bounds.
        mapWidth = layers[0].mapPixelWidth;
        mapHeight = layers[0].mapPixelHeight;
    }

    public final void loadCollision(byte[] sizeData, byte[] collision) {
        cols = (sizeData[0] & 255) + ((sizeData[1] & 255) << 8);
        rows = (sizeData[2] & 255) + ((sizeData[3] & 255) << 8);
        // collision must hold at least cols * rows bytes. It is rewritten in place to 0 or 1 and
        // then kept as collisionMap, so the caller's array is shared.
        for (int i = 0; i < cols * rows; i++) {
            int cell = collision[i] & 255;
            // 255 and 1 mark blocked cells, everything else is passable
            if (cell != 255 && cell != 1) {
                collision[i] = 0;
            } else {
                collision[i] = 1;
            }
        }
        collisionMap = collision;
    }

    public final void loadSpritesData(byte[] bytes) {
        // The pools are created once on the first load. Later loads add to them instead of
        // clearing them.
        if (slots == null) {
            slots = new Settings[10][];
            slotUsed = new int[10];
            for (int i = 0; i < 10; i++) {
                slots[i] = new Settings[slotLimits[i]];
                slotUsed[i] = 0;
            }
        }
        int pos = 0;
        while (pos < bytes.length) {
            // Each record is a run of 16-bit little-endian words. The word at byte 8 (value 4),
            // plus 5, is the record's word count, so a count of 3 means 8 words, or 16 bytes.
            int count = (bytes[pos + 8] & 255) + ((bytes[pos + 9] & 255) << 8) + 5;
            int[] values = new int[count];
            for (int i = 0; i < count; i++) {
                values[i] = (short) ((bytes[pos] & 255) + ((bytes[pos + 1] & 255) << 8));
                pos += 2;
            }
            addSprite(values);
        }
    }

    public final Settings addSprite(int[] values) {
        Settings sprite = null;
        int slot = typeToSlot(values[0]);
        // The scan stops at the first empty entry or the first free sprite. New sprites are
        // therefore only ever added right after the last filled entry, which keeps each pool a run
        // of filled entries followed by nulls.
        for (int i = 0; i < slotLimits[slot]; i++) {
            if (slots[slot][i] == null) {
                slots[slot][i] = Settings.create(values, this);
                sprite = slots[slot][i];
                break;
            }
            if (slots[slot][i].isFree()) {
                slots[slot][i].configure(values);
                sprite = slots[slot][i];
                break;
            }
        }
        // Null when every entry in the pool is filled and in use.
        return sprite;
    }

    public final void resetAll() {
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < slotLimits[i]; j++) {
                if (slots[i][j] != null) {
                    // Only filled entries are reset. This needs slots to exist, so loadSpritesData
                    // must have run.
                    slots[i][j].reset();
                }
            }
        }
    }

    public final void release() {
        if (layers != null) {
            for (int i = 0; i < layers.length; i++) {
                if (layers[i] != null) {
                    layers[i].tileSet = null;
                    layers[i].tileIndices = null;
                    layers[i].tileFlags = null;
                    layers[i].tileImage = null;
                    layers[i].graphics = null;
                    layers[i] = null;
                }
            }
            layers = null;
        }
        if (slots != null) {
            for (int i = 0; i < 10; i++) {
                for (int j = 0; j < slotLimits[i]; j++) {
                    if (slots[i][j] != null) {
                        slots[i][j].release();
                        slots[i][j] = null;
                    }
                }
                slotUsed[i] = 0;
            }
            slots = null;
            slotUsed = null;
        }
        pathFinder = null;
        // The queues are only allocated in the constructor, so update and render can't be used on
        // this instance after release.
        actionQueue = null;
        renderQueue = null;
        collisionMap = null;
    }

    /**
     * The queues are rebuilt every frame. Entries past 200 are dropped. Sprites to tick are
     * ticked only after the whole scan, so a tick never sees a half-built queue.
     */
    public final void update() {
        actionCount = 0;
        renderCount = 0;
        for (int slot = 0; slot < 10; slot++) {
            for (int i = 0; i < slotLimits[slot]; i++) {
                Settings sprite = slots[slot][i];
                if (sprite != null) {
                    sprite.prepare();
                    // Mode 0 uses the player view and other modes use the map view. render makes
                    // the same choice, so visibility and drawing use the same origin.
                    sprite.updateView(mode == 0 ? Utils.playerViewX : Utils.mapViewX, mode == 0 ? Utils.playerViewY : Utils.mapViewY, Utils.viewportWidth, Utils.viewportHeight);
                    // A sprite marked for removal is kept one more frame at a time while it waits
                    // for its animation to finish. It is neither ticked nor drawn in the frame it
                    // is deactivated.
                    if (sprite.removing && (!sprite.waitsForAnimation || sprite.isAnimationDone())) {
                        if (sprite.typeId == 10001) {
                            for (int j = 0; j < Utils.entityCount; j++) {
                                // textIds is compared by reference, so only entities that share
                                // the very same array have their counter and timer reset.
                                if (Utils.entities[j].textIds == sprite.model.textIds) {
                                    Utils.entities[j].resetCounter(0);
                                    Utils.entities[j].resetTimer(0);
                                }
                            }
                        }
                        sprite.deactivate();
                    } else {
                        // queue entries pack the slot in the high half and the index in the low half
                        if (sprite.needsTick() && actionCount < 200) {
                            // Slot 3, index 42 packs to (3 << 16) | 42 = 196650. Indices stay
                            // below 200, well inside the 8 bits getSpriteAt unpacks.
                            actionQueue[actionCount++] = (slot << 16) | i;
                        }
                        if (sprite.needsDraw() && renderCount < 200) {
                            renderQueue[renderCount++] = (slot << 16) | i;
                        }
                    }
                }
            }
        }
        for (int i = 0; i < actionCount; i++) {
            Settings sprite = getSpriteAt(actionQueue[i]);
            // Each queued entry is checked again at its turn, and entries that are free by then
            // are skipped.
            if (!sprite.isFree()) {
                sprite.tick();
            }
        }
        switch (mode) {
            case 0:
                // In mode 0, Utils.flush runs only after every queued tick has finished.
                Utils.flush();
                break;
            default:
                break;
        }
    }

    public final void render(Graphics graphics) {
        int ownMap = mode == 0 ? 1 : 0;
        // In mode 0 a hidden map view skips the whole frame, sprites included, not just the tiles.
        if (Utils.hideMapView && ownMap != 0) {
            return;
        }
        for (int index = 0; index < layers.length; index++) {
            if (layers[index] != null) {
                TileRenderer layer = layers[index];
                layer.originX = ownMap != 0 ? Utils.playerViewX : Utils.mapViewX;
                layer.originY = ownMap != 0 ? Utils.playerViewY : Utils.mapViewY;
                // Clamp the origin so the screen never runs past the map edge. For example, with
                // mapPixelWidth 1000 and screenWidth 640, an originX of 500 becomes 360 and -5 becomes
                // 0. A map narrower than the screen gives a negative upper bound, and that bound
                // wins over the zero check.
                layer.originX = layer.originX > layer.mapPixelWidth - layer.screenWidth ? layer.mapPixelWidth - layer.screenWidth : layer.originX < 0 ? 0 : layer.originX;
                layer.originY = layer.originY > layer.mapPixelHeight - layer.screenHeight ? layer.mapPixelHeight - layer.screenHeight : layer.originY < 0 ? 0 : layer.originY;
                int row = layer.originY / layer.tileHeight;
                int col = layer.originX / layer.tileWidth;
                col = col > layer.columnCount - TileRenderer.clipX ? layer.columnCount - TileRenderer.clipX : col < 0 ? 0 : col;
                row = row > layer.rowCount - TileRenderer.clipY ? layer.rowCount - TileRenderer.clipY : row < 0 ? 0 : row;
                // The top-left tile is found by dividing the origin by the tile size and clamping
                // so a full clipX by clipY block stays in the map. With 100 columns, row 3 and
                // column 7 give tile 307.
                int tile = row * layer.columnCount + col;
                // An unbuffered or dirty layer only records the new top-left tile. A dirty layer is
                // fully redrawn below, so no incremental bookkeeping is needed.
                if (!layer.buffered || layer.dirty) {
                    layer.lastTile = tile;
                } else if (tile != layer.lastTile) {
                    // work out which rows and columns scrolled into view since the last frame
                    int dx = (tile % layer.columnCount) - (layer.lastTile % layer.columnCount);
                    int dy = (tile / layer.columnCount) - (layer.lastTile / layer.columnCount);
                    int absDx = dx < 0 ? -dx : dx;
                    int absDy = dy < 0 ? -dy : dy;
                    // A jump of a whole buffer width or height leaves nothing reusable in the
                    // buffer, so the layer is redrawn in full.
                    if (absDx >= TileRenderer.clipX || absDy >= TileRenderer.clipY) {
                        layer.dirty = true;
                    } else if (dx < 0 && dy < 0) {
                        // rowStripStart and rowStripCount describe the strip of rows to redraw:
                        // the first tile and the number of rows. colStripStart and colStripCount
                        // describe the strip of columns: the first tile and the number of columns.
                        // -1 in rowStripStart or colStripStart means that strip is skipped.
                        layer.rowStripStart = tile;
                        layer.rowStripCount = absDy;
                        layer.colStripStart = tile;
                        layer.colStripCount = absDx;
                    } else if (dx < 0 && dy > 0) {
                        // When moving down, the new rows are the bottom absDy rows of the block.
                        // With clipY 12, absDy 2 and 100 columns, that strip starts at tile +
                        // 1000.
                        layer.rowStripStart = tile + ((TileRenderer.clipY - absDy) * layer.columnCount);
                        layer.rowStripCount = absDy;
                        layer.colStripStart = tile;
                        layer.colStripCount = absDx;
                    } else if (dx > 0 && dy < 0) {
                        layer.rowStripStart = tile;
                        layer.rowStripCount = absDy;
                        // When moving right, the new columns are the rightmost absDx of the block.
                        // With clipX 10 and absDx 3, the strip starts at tile + 7.
                        layer.colStripStart = tile + (TileRenderer.clipX - absDx);
                        layer.colStripCount = absDx;
                    } else if (dx > 0 && dy > 0) {
                        layer.rowStripStart = tile + ((TileRenderer.clipY - absDy) * layer.columnCount);
                        layer.rowStripCount = absDy;
                        layer.colStripStart = tile + (TileRenderer.clipX - absDx);
                        layer.colStripCount = absDx;
                    } else if (dx < 0 && dy == 0) {
                        layer.rowStripStart = -1;
                        layer.rowStripCount = 0;
                        layer.colStripStart = tile;
                        layer.colStripCount = absDx;
                    } else if (dx > 0 && dy == 0) {
                        layer.rowStripStart = -1;
                        layer.rowStripCount = 0;
                        layer.colStripStart = tile + (TileRenderer.clipX - absDx);
                        layer.colStripCount = absDx;
                    } else if (dx == 0 && dy < 0) {
                        layer.rowStripStart = tile;
                        layer.rowStripCount = absDy;
                        layer.colStripStart = -1;
                        layer.colStripCount = 0;
                    } else if (dx == 0 && dy > 0) {
                        layer.rowStripStart = tile + ((TileRenderer.clipY - absDy) * layer.columnCount);
                        layer.rowStripCount = absDy;
                        layer.colStripStart = -1;
                        layer.colStripCount = 0;
                    }
                    // tile differs from lastTile here, so dx and dy can't both be zero, and one of
                    // the cases above always set the strips.
                    layer.lastTile = tile;
                } else {
                    // The view stayed on the same tile, so no strip is redrawn and the buffer is
                    // reused as it stands.
                    layer.rowStripStart = -1;
                    layer.colStripStart = -1;
                }
                // Only the last layer is blitted to the screen. With a single layer, that is
                // always layer 0.
                Graphics target = index == layers.length - 1 ? graphics : null;
                if (layer.buffered) {
                    if (layer.dirty) {
                        // A full redraw covers the clipX by clipY block from lastTile. Both paths
                        // that set dirty also updated lastTile first.
                        for (int y = 0; y < TileRenderer.clipY; y++) {
                            for (int x = 0; x < TileRenderer.clipX; x++) {
                                layer.drawTile(layer.lastTile + y * layer.columnCount + x);
                            }
                        }
                        layer.dirty = false;
                    } else {
                        if (layer.rowStripStart != -1) {
                            for (int y = 0; y < layer.rowStripCount; y++) {
                                for (int x = 0; x < TileRenderer.clipX; x++) {
                                    layer.drawTile(layer.rowStripStart + y * layer.columnCount + x);
                                }
                            }
                        }
                        if (layer.colStripStart != -1) {
                            for (int x = 0; x < layer.colStripCount; x++) {
                                for (int y = 0; y < TileRenderer.clipY; y++) {
                                    layer.drawTile(layer.colStripStart + y * layer.columnCount + x);
                                }
                            }
                        }
                    }
                    if (target != null) {
                        int left = 0;
                        int top = 0;
                        int viewWidth = Utils.viewportWidth;
                        int viewHeight = Utils.viewportHeight;
                        // the buffer wraps around, so it is blitted in four parts
                        int offsetX = layer.originX % TileRenderer.clipWidth;
                        int offsetY = layer.originY % TileRenderer.clipHeight;
                        int splitX = TileRenderer.clipWidth - offsetX;
                        int splitY = TileRenderer.clipHeight - offsetY;
                        target.setClip(left, top, splitX, splitY);
                        target.clipRect(left, top, viewWidth, viewHeight);
                        // Anchor 20 is Graphics.TOP | Graphics.LEFT. Each of the four parts is
                        // clipped to its own quadrant and then to the viewport.
                        target.drawImage(layer.tileImage, -offsetX + left, -offsetY + top, 20);
                        target.setClip(splitX + left, top, layer.screenWidth - splitX, splitY);
                        target.clipRect(left, top, viewWidth, viewHeight);
                        target.drawImage(layer.tileImage, splitX + left, -offsetY + top, 20);
                        target.setClip(left, splitY + top, splitX, layer.screenHeight - splitY);
                        target.clipRect(left, top, viewWidth, viewHeight);
                        target.drawImage(layer.tileImage, -offsetX + left, splitY + top, 20);
                        target.setClip(splitX + left, splitY + top, layer.screenWidth - splitX, layer.screenHeight - splitY);
                        target.clipRect(left, top, viewWidth, viewHeight);
                        target.drawImage(layer.tileImage, splitX + left, splitY + top, 20);
                        // Restores the clip to the full 640 by 360 screen so sprite drawing is not
                        // limited to the last quadrant.
                        target.setClip(0, 0, 640, 360);
                    }
                } else {
                    // A layer that is not buffered has no cached buffer, so it draws every
                    // on-screen tile directly. The start is clamped with the same tile-space
                    // bounds as above, the end to the last column and row.
                    int startCol = layer.originX / layer.tileWidth;
                    int startRow = layer.originY / layer.tileHeight;
                    int endCol = (layer.originX + layer.screenWidth) / layer.tileWidth;
                    int endRow = (layer.originY + layer.screenHeight) / layer.tileHeight;
                    startCol = startCol > layer.columnCount - TileRenderer.clipX ? layer.columnCount - TileRenderer.clipX : startCol < 0 ? 0 : startCol;
                    startRow = startRow > layer.rowCount - TileRenderer.clipY ? layer.rowCount - TileRenderer.clipY : startRow < 0 ? 0 : startRow;
                    endCol = endCol > layer.columnCount - 1 ? layer.columnCount - 1 : endCol < 0 ? 0 : endCol;
                    endRow = endRow > layer.rowCount - 1 ? layer.rowCount - 1 : endRow < 0 ? 0 : endRow;
                    // The end column and end row are inclusive. A tile id of -1 from readTile
                    // leaves that cell empty.
                    for (int y = startRow; y <= endRow; y++) {
                        for (int x = startCol; x <= endCol; x++) {
                            int cell = y * layer.columnCount + x;
                            int tileId = layer.readTile(cell);
                            if (tileId != -1) {
                                layer.tileSet.drawImageFrame(target, tileId, x * layer.tileWidth - layer.originX, y * layer.tileHeight - layer.originY, layer.tileFlags[cell]);
                            }
                        }
                    }
                }
            }
        }
        // The tile batch is flushed before any sprite is drawn, so sprites always appear over the
        // map.
        Settings.flushBatch();
        // Sprites to draw are drawn in sorted order: by sortRow, then sortCol, then sortDepth, all
        // ascending. Later entries paint over earlier ones.
        quickSort(renderQueue, 0, renderCount - 1);
        for (int i = 0; i < renderCount; i++) {
            Settings sprite = getSpriteAt(renderQueue[i]);
            if (!sprite.isFree()) {
                sprite.draw(graphics, ownMap != 0 ? Utils.playerViewX : Utils.mapViewX, ownMap != 0 ? Utils.playerViewY : Utils.mapViewY);
            }
        }
    }

    public final void invalidateLayers() {
        // The next render redraws each layer in full. Buffered layers also have their viewport
        // clamped again here.
        for (int i = 0; i < layers.length; i++) {
            if (layers[i] != null) {
                layers[i].dirty = true;
                if (layers[i].buffered) {
                    layers[i].clampViewport();
                }
            }
        }
    }

    public final boolean isBlocked(int x, int y) {
        // Takes pixel coordinates. Any point on or beyond a map edge, 0 included, counts as
        // blocked. Inside the map, each 16-pixel cell is one collision byte: x 35, y 20 gives cell
        // cols + 2.
        if (x <= 0 || x >= mapWidth || y <= 0 || y >= mapHeight) {
            return true;
        }
        return collisionMap[(y >> 4) * cols + (x >> 4)] == 1;
    }

    public final Settings findSprite(int type, int id) {
        if (type == -1 || id == -1) {
            return null;
        }
        int slot = typeToSlot(type);
        // The search stops at the first empty entry, which relies on the filled-then-null layout
        // that addSprite keeps. Types 10000 and 10001 share slot 0, so a match on id is not
        // checked against the type.
        for (int i = 0; i < slotLimits[slot] && slots[slot][i] != null; i++) {
            if (slots[slot][i].id == id) {
                return slots[slot][i];
            }
        }
        return null;
    }

    public final void refreshSprites(int type) {
        if (type != -1) {
            int slot = typeToSlot(type);
            for (int i = 0; i < slotLimits[slot]; i++) {
                Settings sprite = slots[slot][i];
                // Only live sprites of exactly this type that have a model are refreshed. Type
                // 20001 also reloads its text from the string numbered by the model's dataIndex.
                if (sprite != null && !sprite.isFree() && sprite.typeId == type && sprite.model != null) {
                    sprite.model.getKey();
                    if (type == 20001) {
                        sprite.model.lastText = Utils.loadText(Utils.getString(sprite.model.dataIndex));
                    }
                }
            }
        }
    }

    public final Settings getOrSpawnSprite(int type, int id, int x, int y) {
        if (type == -1 || id == -1) {
            return null;
        }
        Settings sprite = findSprite(type, id);
        if (sprite == null) {
            // A new sprite gets type, id, x in value 4 and y in value 7, with every other value 0.
            // The result is null if the pool is full.
            sprite = addSprite(new int[]{type, id, 0, 0, x, 0, 0, y});
            if (sprite != null) {
                sprite.reset();
            }
        } else {
            // Clearing removing keeps a sprite that update would otherwise deactivate.
            sprite.removing = false;
        }
        return sprite;
    }

    public final Settings getSpriteAt(int packed) {
        // Reverses the packing done in update: the high half is the slot and the low 8 bits are
        // the index.
        int slot = (packed >> 16) & 255;
        return slots[slot][packed & 255];
    }

    private static int typeToSlot(int type) {
        // Every type not listed goes to slot 7, which is the largest pool, with 200 entries.
        switch (type) {
            case 10000:
            case 10001:
                return 0;
            case 10005:
                return 3;
            case 10008:
                return 5;
            case 10009:
                return 8;
            case 20000:
                return 2;
            case 20001:
                return 1;
            case 20002:
                return 4;
            case 20003:
                return 9;
            case 30000:
                return 6;
            default:
                return 7;
        }
    }

    public final void adjustCount(int type, boolean increase) {
        int slot = typeToSlot(type);
        if (increase) {
            // These counts are separate from the pools: addSprite never changes them, and release
            // sets them to 0. slotUsed exists only after loadSpritesData.
            slotUsed[slot]++;
            return;
        }
        slotUsed[slot]--;
    }

    public final int getUsedSlots(int type) {
        return slotUsed[typeToSlot(type)];
    }

    private boolean isOutOfOrder(int[] queue, int index, int pivot) {
        // True when the entry at index sorts after the pivot, comparing sortRow, then sortCol,
        // then sortDepth. Equal keys give false.
        Settings first = slots[(queue[index] >> 16) & 255][queue[index] & 255];
        Settings second = slots[(pivot >> 16) & 255][pivot & 255];
        if (first.sortRow > second.sortRow) {
            return true;
        } else if (first.sortRow == second.sortRow && first.sortCol > second.sortCol) {
            return true;
        } else if (first.sortRow != second.sortRow || first.sortCol != second.sortCol) {
            return false;
        } else {
            return first.sortDepth > second.sortDepth;
        }
    }

    private void quickSort(int[] queue, int low, int high) {
        while (true) {
            // An empty queue gives high = -1, so the sort returns at once.
            if (high - low <= 0) {
                return;
            }
            int middle = (low + high) / 2;
            int right = high;
            int left = low;
            int pivot = queue[middle];
            // The pivot is taken from the middle, and the last slot becomes a hole. Each scan
            // moves one misplaced entry into the hole on the other side, so no value is lost.
            queue[middle] = queue[right];
            while (left != right) {
                // The left scan stops at an entry that sorts after the pivot. The right scan stops
                // at an entry that does not.
                while (left < right && !isOutOfOrder(queue, left, pivot)) {
                    left++;
                }
                if (left < right) {
                    queue[right] = queue[left];
                    right--;
                }
                while (left < right && isOutOfOrder(queue, right, pivot)) {
                    right--;
                }
                if (left < right) {
                    queue[left] = queue[right];
                    left++;
                }
            }
            // The final hole is where the pivot belongs: entries to its left don't sort after it,
            // and entries to its right do.
            queue[left] = pivot;
            int split = left;
            // The sort recurses on the left part and loops on the right part, which keeps
            // recursion to one side. Equal keys may change order.
            quickSort(queue, low, split - 1);
            low = split + 1;
        }
    }

    final int getMapWidth() {
        return mapWidth;
    }

    final int getMapHeight() {
        return mapHeight;
    }

    static void dispatchEvent(int event, int value, int param) {
        switch (event) {
            case 2:
                // Only event 2 has an effect. It passes whether value is positive, along with
                // param. Every other event is ignored.
                Utils.dispatchFlag(1, value > 0, param);
                return;
            case 1:
            default:
                return;
        }
    }

    public final void initPathFinder() {
        pathFinder = new PathFinder();
        // Needs loadCollision first, because the search grid is built from cols, rows and
        // collisionMap.
        pathFinder.init(cols, rows, collisionMap, 10, 14, 10, 8);
    }

    public final int[] findPath(int fromX, int fromY, int toX, int toY, int direction) {
        int startCol = fromX / 16;
        int startRow = fromY / 16;
        int endCol = toX / 16;
        int endRow = toY / 16;
        // Coordinates are pixels turned into 16-pixel cells. A target in the start cell, outside
        // the map, on a blocked cell or with no route gives null, never an empty array.
        if (startCol == endCol && startRow == endRow) {
            return null;
        }
        if (toX < 0 || toX >= mapWidth || toY < 0 || toY >= mapHeight) {
            return null;
        }
        if (collisionMap[endRow * cols + endCol] == 1) {
            return null;
        }
        pathFinder.findPath(startCol, startRow, direction, endCol, endRow);
        int length = pathFinder.getPathLength();
        if (length == 0) {
            return null;
        }
        // path is returned as interleaved x, y pairs
        int[] path = new int[length << 1];
        // A 3-step path gives 6 ints: x0, y0, x1, y1, x2, y2.
        for (int i = 0; i < length; i++) {
            path[i << 1] = pathFinder.getPathX(i);
            path[(i << 1) + 1] = pathFinder.getPathY(i);
        }
        return path;
    }
}
