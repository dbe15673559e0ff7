/*
 * Shows a scrolling list whose rows are ItemPool objects, each split into cells placed by metrics
 * copied from linked text widgets. The constructor reads a short[] record, onLayout measures the
 * linked widgets once through prepareLayout and resolves script commands by id, and
 * setItemsWithMode or addItem build rows and stack their rowY offsets into contentHeight.
 * handleCommand runs each frame: keys and pointer hits move the selection, dispatch commands,
 * scroll the view, step scrolling cell text and rebuild the detail text that paintDetail shows
 * under the selected row. paint draws the rows, either straight to the Graphics or into the shared
 * overlay image that is then copied out. The selected row is both selectedIndex and the one
 * ItemPool marked enabled, so every selection change pairs disable() on the old row with enable()
 * on the new one.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ItemListView extends Widget {

    /**
     * Capacity of itemIds; the constructor reads exactly five candidate ids from record entries 15
     * to 19.
     */
    private static final int MAX_ITEM_IDS = 5;

    /**
     * viewMode value in which the list owns its rows: onUpdate releases them and createItem gives
     * them mode 0. Any other value indexes Utils.itemLists.
     */
    private static final int TYPE_INVENTORY = 8;

    /**
     * Shared "none" value, used for unset entity ids, for lastDetailIndex, for padding itemIds,
     * and as the result of the metric getters when no metrics row exists.
     */
    private static final int FRAME_LINE = -1;

    /**
     * Lazily allocated and reused by paintDetail to pass the selected row's rectangle.
     */
    private int[] detailBounds;
    /**
     * Only the value 1 makes setItemsWithMode add the extra leading and trailing paging rows.
     */
    private int navMode = 0;
    /**
     * Ids of the linked widgets that define the cell columns; only the first idCount entries are
     * real, the rest hold -1.
     */
    private short[] itemIds;
    private int idCount;
    private int viewMode;
    /**
     * When true and Utils.overlayGraphics exists, paint draws rows into the overlay and copies
     * Utils.overlayImage to the screen.
     */
    private boolean useCachedImage;
    /**
     * Rows are only redrawn while this is set; in cached mode it is cleared after the overlay
     * image has been copied out.
     */
    private boolean needsRepaint;
    /**
     * When set, prepareLayout moves the list down below its linked widgets instead of taking only
     * their metrics.
     */
    private boolean wrapLayout;

    private boolean drawFrame;
    /**
     * ItemPool rows in display order, or null when cleared. Outside inventory mode this is a
     * vector from Utils.itemLists and is shared, not owned.
     */
    private Vector items;
    /**
     * Entity ids that onLayout resolves into defaultAction, selectAction, titleHandler,
     * leftAction, rightAction, itemAction and fireAction, in that order; -1 means no command.
     */
    private int upIndex;
    private int downIndex;
    private int titleId;
    private int leftId;
    private int rightId;
    private int itemActionId;
    private int fireId;
    private Widget defaultAction;
    private Widget selectAction;
    private Widget titleHandler;
    private Widget leftAction;
    private Widget rightAction;
    private Widget itemAction;
    private Widget fireAction;
    /**
     * True when record entry 31 is zero or negative; moving past either end then jumps to the
     * other end instead of stopping.
     */
    private boolean wrapAround;
    private int selectedIndex;

    /**
     * Selected index for which the detail text was last built; -1 forces the next handleCommand to
     * rebuild it.
     */
    private int lastDetailIndex;
    /**
     * Sum of all row heights; drives scrolling, the scroll bar and where addItem appends.
     */
    private int contentHeight;
    /**
     * Set by setItemsWithMode and used as a zero-based page number against rows, the page count:
     * columns 0 with rows 3 adds only a trailing row, columns 1 with rows 3 adds both.
     */
    private int columns;
    private int rows;
    private boolean showDetail;
    private int detailType;
    private int detailIndex;
    private String detailKey;
    private String detailText;
    private int detailWidth;
    private int detailHeight;

    /**
     * normalColor is the cell frame colour for ordinary rows; highlightColor is used for the
     * enabled row.
     */
    private int normalColor;
    private int highlightColor;
    /**
     * Row limit for addItem: once reached, the oldest row is dropped. setItemsWithMode sets it to
     * -1, which disables the limit.
     */
    private int maxVisible;

    /**
     * One row per linked widget: width, x offset from the list, mode used as anchor, scroll step
     * and auto-format flag (1 or 0). Null until prepareLayout succeeds.
     */
    private short[][] itemMetrics;

    /**
     * Sets every id and index to -1 and allocates itemIds, so the record constructor and the
     * layout code start from known values.
     */
    ItemListView() {
        this.viewMode = TYPE_INVENTORY;
        this.useCachedImage = false;
        this.needsRepaint = false;
        this.wrapLayout = false;
        this.drawFrame = false;
        this.upIndex = FRAME_LINE;
        this.downIndex = FRAME_LINE;
        this.titleId = FRAME_LINE;
        this.leftId = FRAME_LINE;
        this.rightId = FRAME_LINE;
        this.itemActionId = FRAME_LINE;
        this.fireId = FRAME_LINE;
        this.wrapAround = false;
        this.selectedIndex = 0;
        this.lastDetailIndex = FRAME_LINE;
        this.contentHeight = 0;
        this.showDetail = false;
        this.detailKey = "";
        this.detailText = "";
        this.itemIds = new short[MAX_ITEM_IDS];
    }

    /**
     * Builds the list from a record whose entries map to fields: 13 and 30 colours, 14 row limit,
     * 15 to 19 linked ids, 20, 21, 26 to 28, 32 and 33 command ids, 22 view mode, 24 wrap layout,
     * 25 frame, 29 navigation mode, 31 wrap-around, 34 to 36 detail settings.
     */
    ItemListView(short[] d, GameLevel owner) {
        this();
        this.container = owner;
        this.loadFromData(d);
        if (Widget.hasBits(this.flags, 8)) {
            this.removeFlag(8);
            this.addFlag(4096);
        }
        this.normalColor = d[13];
        this.highlightColor = d[30];
        this.maxVisible = d[14];
        this.navMode = d[29];
        // Ids equal to -1 are skipped, so valid ids are packed to the front in record order. For
        // example, entries 5, -1 and 9 give itemIds 5, 9 and idCount 2.
        Utils.fillShorts(this.itemIds, (short) FRAME_LINE);
        this.idCount = 0;
        for (int i = 15; i <= 19; i++) {
            if (d[i] != FRAME_LINE) {
                this.itemIds[this.idCount++] = d[i];
            }
        }
        this.viewMode = d[22];
        this.useCachedImage = d[23] > 0;
        this.wrapLayout = d[24] > 0;
        this.useCachedImage = false;
        this.addFlag(16);
        if (Utils.overlayGraphics == null) {
            this.useCachedImage = false;
        }
        this.drawFrame = d[25] > 0;
        this.upIndex = d[26];
        this.downIndex = d[27];
        this.titleId = d[28];
        this.leftId = d[32];
        this.rightId = d[33];
        this.itemActionId = d[20];
        this.fireId = d[21];
        this.wrapAround = d[31] <= 0;
        this.showDetail = d[34] > 0;
        this.detailType = d[35];
        this.detailIndex = d[36];
        // Starts the detail delay at construction so paintDetail waits its full second before the
        // first box.
        if (this.showDetail) {
            this.container.lastUpdateTime = GameLoopCanvas.nowMillis();
        }
        this.resetSelection();
    }

    /**
     * Only resets the counters; rows keep their enabled flags, so callers that rebuild rows must
     * enable the new selection themselves, as setItemsWithMode does.
     */
    public final void resetSelection() {
        this.selectedIndex = 0;
        this.scrollOffset = 0;
        this.contentHeight = 0;
        this.lastDetailIndex = FRAME_LINE;
    }

    /**
     * Counts rows, not linked columns; getTotalItems returns the column count instead.
     */
    public final int getItemCount() {
        if (this.items == null) {
            return 0;
        }
        return this.items.size();
    }

    /**
     * Per-frame input and animation step; the commandId argument is only forwarded to each cell's
     * navigate call. Actions are ScriptCommands dispatched with this list's groupId.
     */
    public final void handleCommand(int commandId) {
        if (GameLoopCanvas.isKeyPressed(3)) {
            if (this.leftAction != null) {
                ((ScriptCommand) this.leftAction).dispatch(this.groupId);
            }
        } else if (GameLoopCanvas.isKeyPressed(4)) {
            if (this.rightAction != null) {
                ((ScriptCommand) this.rightAction).dispatch(this.groupId);
            }
        }
        // With both side commands present, entity 13 acts as a two-half touch button. For a button
        // at x 100 and 80 px wide, the left half starts at 100 and the right at 140, each 40 px
        // wide.
        if ((this.rightAction != null) && (this.leftAction != null)) {
            Bounded btn = (Bounded) this.container.findEntityById(13);
            if (btn != null) {
                if (Utils.pointInRect(Widget.sysValueA, Widget.sysValueB, btn.posX, btn.posY, btn.width >> 1, btn.height)) {
                    ((ScriptCommand) this.leftAction).dispatch(this.groupId);
                }
                if (Utils.pointInRect(Widget.sysValueA, Widget.sysValueB, btn.posX + (btn.width >> 1), btn.posY, btn.width >> 1, btn.height)) {
                    ((ScriptCommand) this.rightAction).dispatch(this.groupId);
                }
            }
        }

        // Everything after this point needs at least one row.
        if (this.items == null) {
            return;
        }
        if (this.items.size() <= 0) {
            return;
        }

        int totalItems = this.items.size();

        // A negative selection is recovered from the enabled row, or the first row, before it is
        // used as an index.
        if (this.selectedIndex < 0) {
            this.selectDefault();
        }
        int index = this.selectedIndex;
        // The list may have shrunk since the selection was made: selectedIndex 7 with 5 rows uses
        // row 4, and the block below then records 4 as the selection.
        if (index >= totalItems) {
            index = totalItems - 1;
        }

        ItemPool currentItem = (ItemPool) this.items.elementAt(index);

        // Key 1 or 2 changes what is highlighted or scrolled, so the rows must be drawn again.
        if (GameLoopCanvas.isKeyPressed(1) || GameLoopCanvas.isKeyPressed(2)) {
            this.needsRepaint = true;
        }

        // Up only leaves the item once its first cell is at its start; otherwise down is still checked.
        if (GameLoopCanvas.isKeyPressed(1) && ((currentItem == null) || currentItem.isAtStart())) {
            // With wrapAround, moving up from row 0 of 6 gives row 5; without it the index stays
            // 0.
            index--;
            if (index < 0) {
                if (this.wrapAround) {
                    index = totalItems - 1;
                } else {
                    index = 0;
                }
            }
        } else if (GameLoopCanvas.isKeyPressed(2)) {
            // Down only leaves the item once its cells report they are at their end; otherwise the
            // press stays with the current item.
            if ((currentItem == null) || currentItem.isAtEnd()) {
                // With wrapAround, moving down from the last of 6 rows gives row 0; without it the
                // index stays 5.
                index++;
                if (index >= totalItems) {
                    if (this.wrapAround) {
                        index = 0;
                    } else {
                        index = totalItems - 1;
                    }
                }
            }
        }

        // A real move restarts the detail delay, moves the enabled flag from the old row to the
        // new one and then notifies selectAction.
        if (index != this.selectedIndex) {
            if (this.showDetail) {
                this.container.lastUpdateTime = GameLoopCanvas.nowMillis();
            }
            if (currentItem != null) {
                currentItem.disable();
            }
            currentItem = (ItemPool) this.items.elementAt(index);
            if (currentItem != null) {
                currentItem.enable();
            }
            this.selectedIndex = index;
            if (this.selectAction != null) {
                ((ScriptCommand) this.selectAction).dispatch(this.groupId);
            }
        }

        // Keeps the newly selected row inside the visible area when the move came from a key.
        this.scrollToSelected();

        if (currentItem != null) {
            // Key 5 activates the selected row. Rows reporting isFirstMode (which isOnPreviousPage
            // checks) run itemAction, rows reporting isSecondMode (which isOnNextPage checks) run
            // fireAction, and any other row runs defaultAction.
            if (GameLoopCanvas.isKeyPressed(5)) {
                if (currentItem.isFirstMode()) {
                    if (this.itemAction != null) {
                        ((ScriptCommand) this.itemAction).dispatch(this.groupId);
                    }
                } else if (currentItem.isSecondMode()) {
                    if (this.fireAction != null) {
                        ((ScriptCommand) this.fireAction).dispatch(this.groupId);
                    }
                } else if (this.defaultAction != null) {
                    ((ScriptCommand) this.defaultAction).dispatch(this.groupId);
                }
            }
        }

        boolean selectionChanged = false;
        boolean shouldTrigger = false;
        // Runs before the hit test below, which reads scrollOffset to place each row.
        this.handleScroll(this.bounds, this.contentHeight);
        int oldIdx = 0;
        totalItems = this.items.size();
        // Pointer hit test. The loop only runs while the point lies inside the widget, and the
        // rightmost 42 px of the list are not part of any row's hit area.
        for (index = 0; (index < totalItems)
                && this.containsPoint(Widget.sysValueA, Widget.sysValueB); index++) {
            currentItem = (ItemPool) this.items.elementAt(index);
            if (currentItem != null) {
                if (Utils.pointInRect(
                        Widget.sysValueA,
                        Widget.sysValueB,
                        this.posX,
                        this.posY + this.scrollOffset + currentItem.rowY,
                        this.width - 22 - 20,
                        currentItem.totalHeight)) {
                    oldIdx = this.selectedIndex;
                    this.selectedIndex = index;
                    if (oldIdx != this.selectedIndex) {
                        if (this.showDetail) {
                            this.container.lastUpdateTime = GameLoopCanvas.nowMillis();
                        }
                        ItemPool oldPool = (ItemPool) this.items.elementAt(oldIdx);
                        if (oldPool != null) {
                            oldPool.disable();
                        }
                        currentItem.enable();
                        selectionChanged = true;
                    }
                    // Without container.slotZero, any tap on a row activates it at once. With it,
                    // the first tap only selects, and a tap on the row that is already selected
                    // activates it.
                    if (((this.container.slotZero != null) && (oldIdx == this.selectedIndex))
                            || (this.container.slotZero == null)) {
                        shouldTrigger = true;
                    }
                    if (shouldTrigger) {
                        if (currentItem.isFirstMode()) {
                            if (this.itemAction != null) {
                                ((ScriptCommand) this.itemAction).dispatch(this.groupId);
                            }
                        } else if (currentItem.isSecondMode()) {
                            if (this.fireAction != null) {
                                ((ScriptCommand) this.fireAction).dispatch(this.groupId);
                            }
                        } else if (this.defaultAction != null) {
                            ((ScriptCommand) this.defaultAction).dispatch(this.groupId);
                        }
                    }

                    if (selectionChanged) {
                        if (this.selectAction != null) {
                            ((ScriptCommand) this.selectAction).dispatch(this.groupId);
                        }
                    }
                    // At most one row is hit per frame.
                    break;
                }
            }
        }

        int total = this.items.size();
        ItemPool selected;
        // Steps the scrolling text of the selected row's cells; only rows in state 0 have per-cell
        // data.
        if ((this.selectedIndex >= 0) && (this.selectedIndex < total)) {
            selected = (ItemPool) this.items.elementAt(this.selectedIndex);
            if (selected != null) {
                if (selected.state == 0) {
                    int left = this.posX;
                    int top = this.posY + this.scrollOffset;
                    if ((selected.slots != null) && (selected.state == 0)) {
                        int align = 0;
                        int offsetX = 0;
                        int slotWidth = 0;
                        for (int slot = 0; slot < selected.slots.length; slot++) {
                            if (selected.slots[slot] != null) {
                                if (selected.isValidSlot(slot)) {
                                    align = selected.slotData[slot][2];
                                    offsetX = selected.slotData[slot][1];
                                    slotWidth = selected.slotData[slot][0];
                                    // Text wider than its slot scrolls and starts over once it has passed.
                                    if (selected.slots[slot].offsetX > selected.slotData[slot][0]) {
                                        // slotData[3] is the scroll position and slotData[4] the
                                        // step. With a 60 px slot, text 100 px wide and step 2,
                                        // the position counts 0, 2, up to 102, then jumps to -60
                                        // so the text enters again from the right.
                                        selected.slotData[slot][3] += selected.slotData[slot][4];
                                        if (selected.slotData[slot][3] > selected.slots[slot].offsetX) {
                                            selected.slotData[slot][3] = -selected.slotData[slot][0];
                                        }
                                    }
                                }
                                // Each cell gets its anchored position inside its slot, with the
                                // list bounds as the limit.
                                selected.slots[slot].navigate(
                                        Utils.toTileX(left + offsetX, slotWidth, align),
                                        Utils.toTileY(top + selected.rowY, selected.totalHeight, align),
                                        commandId,
                                        this.bounds,
                                        FRAME_LINE,
                                        17,
                                        align);
                            }
                            // Reset so a slot without valid metrics falls back to align 0.
                            align = 0;
                        }
                    }
                }
            }
        }

        // The detail text only rebuilds while this list is the active group on the current level.
        // Otherwise the delay keeps restarting and lastDetailIndex is cleared, so the text is
        // rebuilt once focus returns.
        if (this.showDetail) {
            if ((this.container != null)
                    && ((this.container.activeId != this.groupId) || !this.container.isCurrentLevel())) {
                this.container.lastUpdateTime = GameLoopCanvas.nowMillis();
                this.lastDetailIndex = FRAME_LINE;
            } else if (this.lastDetailIndex != this.selectedIndex) {
                String text = this.buildDetailText();
                // The text is wrapped to 600 px and measured only when it differs from the stored
                // key, so reselecting a row with the same text keeps the cached size.
                if ((text != null) && !text.equals("")) {
                    if (this.detailKey == null) {
                        this.detailKey = text;
                        this.detailText = Utils.fonts[0]
                                .wrapText(this.detailKey, 600);
                        Utils.fonts[0]
                                .measure(this.detailText);
                        this.detailWidth = MarkupTextFont.maxLineWidth;
                        this.detailHeight = MarkupTextFont.totalHeight;
                    } else if (!this.detailKey.equals(text)) {
                        this.detailKey = text;
                        this.detailText = Utils.fonts[0]
                                .wrapText(this.detailKey, 600);
                        Utils.fonts[0]
                                .measure(this.detailText);
                        this.detailWidth = MarkupTextFont.maxLineWidth;
                        this.detailHeight = MarkupTextFont.totalHeight;
                    }
                } else {
                    // Empty or null text clears both key and text, which makes paintDetail draw
                    // nothing.
                    this.detailKey = null;
                    this.detailText = null;
                }
                this.lastDetailIndex = this.selectedIndex;
            }
        }

        // The inherited initialized and configured flags record whether the selection sits on the
        // first row and on the last row.
        boolean atStart = this.selectedIndex == 0;
        this.initialized = atStart;
        boolean atEnd = this.selectedIndex == (this.items.size() - 1);
        this.configured = atEnd;
    }

    /**
     * Draws the optional frame, then all rows and the scroll bar while needsRepaint is set, then
     * copies the overlay image when caching is active.
     */
    public final void paint(Graphics g) {
        Graphics target = g;
        if (this.useCachedImage && (Utils.overlayGraphics != null)) {
            target = Utils.overlayGraphics;
        } else {
            // Without a usable cache, nothing from the last frame is kept, so the rows are drawn
            // every frame.
            this.needsRepaint = true;
        }

        if (this.drawFrame) {
            if (this.needsRepaint) {
                Widget.paintNestedFrames(
                        target,
                        this.posX - 2,
                        this.posY - 2,
                        this.width + 4,
                        this.height + 4,
                        Widget.highlightColors);
            }
        }

        if (this.items == null) {
            return;
        }

        int itemCount = this.items.size();

        // An empty list draws no rows; in cached mode the overlay is still copied so the frame
        // stays on screen.
        if (itemCount <= 0) {
            if (this.useCachedImage) {
                if ((Utils.overlayGraphics != null) && (Utils.overlayImage != null)) {
                    g.clipRect(
                            this.posX - 2,
                            this.posY - 2,
                            this.width + 4,
                            this.height + 4);
                    g.drawImage(Utils.overlayImage, 0, 0, 20);
                    Utils.resetClip(g);
                    this.needsRepaint = false;
                }
            }
            return;
        }

        if (this.needsRepaint) {
            ItemPool targetPool;
            int color = this.normalColor;
            // Each row is clipped to the widget, drawn at its rowY shifted by scrollOffset, and
            // painted through drawSlotsClipped.
            for (int i = 0; i < itemCount; i++) {
                targetPool = (ItemPool) this.items.elementAt(i);
                if (targetPool != null) {
                    target.clipRect(
                            this.posX,
                            this.posY,
                            this.width,
                            this.height);
                    if (this.drawFrame) {
                        // Stripe every other row.
                        if ((i % 2) == 0) {
                            target.setColor(-729690);
                            target.fillRect(
                                    this.posX,
                                    this.posY + this.scrollOffset + targetPool.rowY,
                                    this.width,
                                    targetPool.totalHeight - 2);
                        }
                    }

                    color = this.normalColor;
                    // Only the enabled row in the same group gets the highlight fill, the outline
                    // and highlightColor for its cells; all other rows use normalColor.
                    if (targetPool.enabled && this.isInSameGroup()) {
                        color = this.highlightColor;
                        target.setColor(-4861953);
                        target.fillRect(
                                this.posX,
                                this.posY + this.scrollOffset + targetPool.rowY,
                                this.width,
                                targetPool.totalHeight);
                        target.setColor(-12614913);
                        target.drawRect(
                                this.posX,
                                this.posY + this.scrollOffset + targetPool.rowY,
                                this.width - 2,
                                targetPool.totalHeight - 2);
                    }

                    this.drawSlotsClipped(
                            target,
                            this.posX,
                            this.posY + this.scrollOffset,
                            this.width,
                            targetPool,
                            color);
                }
            }

            // Scroll bar size and position come from the visible bounds, contentHeight and the
            // current scrollOffset.
            this.paintScrollBar(target, this.bounds, this.contentHeight, this.scrollOffset);
            Utils.resetClip(target);
        }

        if (this.useCachedImage && (Utils.overlayGraphics != null) && (Utils.overlayImage != null)) {
            g.clipRect(
                    this.posX - 2,
                    this.posY - 2,
                    this.width + 4,
                    this.height + 4);
            // Anchor 20 is Graphics.TOP | LEFT, so the overlay image covers the screen from its
            // origin and the clip limits it to the list plus its 2 px frame.
            g.drawImage(Utils.overlayImage, 0, 0, 20);
            Utils.resetClip(g);
            this.needsRepaint = false;
        }
    }

    /**
     * Draws the cells of one item, each clipped to its slot and to the visible part of the list.
     */
    private void drawSlotsClipped(Graphics g, int x, int y, int w, ItemPool item, int color) {
        if (item.slots == null) {
            return;
        }
        int[] clip = this.bounds;
        int align = 0;
        int offsetX = 0;
        int slotWidth = 0;
        int scroll = 0;
        // bounds holds x, y, width and height. A row at screen y 300 with a list spanning y 100 to
        // 250 fails the first test and is skipped entirely.
        if ((y + item.rowY < clip[1] + clip[3]) && (y + item.rowY + item.totalHeight > clip[1])) {
            boolean markup = false;
            int clipTop = y + item.rowY;
            int clipHeight = item.totalHeight;
            // A row that crosses the bottom edge has its clip height cut so it ends at the list's
            // bottom; a row starting above the top has its clip start moved down to the top.
            if (y + item.rowY + item.totalHeight > clip[1] + clip[3]) {
                clipHeight = clip[1] + clip[3] - y - item.rowY;
            }
            if (clipTop < clip[1]) {
                clipTop = clip[1];
            }
            // State 0 rows draw every cell in its own slot. Other states (the paging and message
            // rows) draw only slots[0], centred in the row.
            if (item.state == 0) {
                for (int i = 0; i < item.slots.length; i++) {
                    if (item.slots[i] != null) {
                        // Disabled rows draw their cells with selected -1 (no option marked).
                        if (!item.enabled) {
                            item.slots[i].selected = -1;
                        }
                        if (item.isValidSlot(i)) {
                            align = item.slotData[i][2];
                            offsetX = item.slotData[i][1];
                            slotWidth = item.slotData[i][0];
                            scroll = item.slotData[i][3];
                            markup = item.slotData[i][5] > 0;
                        }
                        // Cell position comes from the slot's x offset, width and anchor, and from
                        // the row's top and height.
                        int cellX = Utils.toTileX(x + offsetX, slotWidth, align);
                        int cellY = Utils.toTileY(y + item.rowY, item.totalHeight, align);
                        g.setClip(x + offsetX, clipTop, slotWidth, clipHeight);
                        item.slots[i].setFrame(color);
                        ItemCell cell = item.slots[i];
                        // Subtracting the scroll position moves the text left as handleCommand
                        // raises slotData[3].
                        int drawX = cellX - scroll;
                        if ((cell.text != null) && (cell.layout != null)) {
                            cell.paintCursor(g, drawX, cellY, align);
                            String text = cell.text;
                            // Cells whose auto-format flag is set pass their text through
                            // Utils.formatText with the painter's parent scene before drawing.
                            if (markup) {
                                GameEntity scene = null;
                                if (cell.painter != null) {
                                    scene = cell.painter.parentScene;
                                }
                                text = Utils.formatText(cell.text, scene);
                            }
                            cell.layout.setBoldEnabled(false);
                            cell.layout.drawTextLines(g, text, drawX, cellY, align, true, cell.selected);
                        }
                        // The list clip is restored before the next cell sets its own slot clip.
                        g.setClip(clip[0], clip[1], clip[2], clip[3]);
                    }
                    align = 0;
                }
            } else {
                g.setClip(x, clipTop, w, clipHeight);
                item.slots[0].setFrame(color);
                // Anchor 3 is Graphics.HCENTER | VCENTER, so the single cell is centred on the
                // row's middle.
                item.slots[0].paint(g, x + (w >> 1), y + item.rowY + (item.totalHeight >> 1), 3);
            }
            Utils.resetClip(g);
        }
    }

    /**
     * Clears the rows. In inventory mode each row is released and the vector emptied. In other
     * modes only the reference is dropped, so the shared vector in Utils.itemLists keeps its rows.
     */
    public final void onUpdate() {
        if (this.viewMode == TYPE_INVENTORY) {
            if (this.items != null) {
                ItemPool p;
                for (int i = 0; i < this.items.size(); i++) {
                    p = (ItemPool) this.items.elementAt(i);
                    if (p != null) {
                        p.release();
                    }
                }
                this.items.removeAllElements();
            }
        }

        this.items = null;
    }

    /**
     * Must run after the container holds the linked entities, since both prepareLayout and the
     * command lookups search it by id.
     */
    public final void onLayout() {
        this.prepareLayout();

        if (this.viewMode != TYPE_INVENTORY) {
            this.items = Utils.itemLists[this.viewMode];
            ItemPool t;
            // Shared lists use one global set of column metrics, taken once from this list's first
            // linked widget and then reused by every list.
            if (!Utils.columnMeasured) {
                Utils.columnWidth = this.getItemWidth(0);
                Utils.columnX = this.getItemX(0);
                Utils.columnAlign = this.getItemAlign(0);
                Utils.columnStep = this.getItemStep(0);
                Utils.columnMeasured = true;
            }

            if ((this.items != null) && (this.items.size() > 0)) {
                t = (ItemPool) this.items.elementAt(0);
                if (t != null) {
                    // Slot 0 of the first row is compared with the shared width; rows are relaid
                    // only when they differ, and updateOffsets then restacks them.
                    if (t.getSlotValue(0) != Utils.columnWidth) {
                        this.updateLayout(
                                Utils.columnWidth,
                                Utils.columnX,
                                Utils.columnAlign,
                                Utils.columnStep);
                    }
                }
                this.updateOffsets(0);
            }
        }

        // Keeps an already enabled row as the selection, or enables the first row.
        this.selectDefault();

        if (this.container != null) {
            this.defaultAction = this.container.findEntityById(this.upIndex);
            this.selectAction = this.container.findEntityById(this.downIndex);
            this.titleHandler = this.container.findEntityById(this.titleId);
            this.leftAction = this.container.findEntityById(this.leftId);
            this.rightAction = this.container.findEntityById(this.rightId);
            this.itemAction = this.container.findEntityById(this.itemActionId);
            this.fireAction = this.container.findEntityById(this.fireId);
        }

        // A resolved title command of type 100 runs once here, on every layout.
        if ((this.titleHandler != null) && (this.titleHandler.type == 100)) {
            ((ScriptCommand) this.titleHandler).dispatch(this.groupId);
        }
        // Forces a full draw after layout, since metrics, rows or position may have changed.
        this.needsRepaint = true;
    }

    /**
     * Applies the shared slot metrics to the first slot of every item, flattens its text to one line and
     * stacks the items again.
     */
    private void updateLayout(int slotWidth, int slotX, int slotAlign, int slotStep) {
        if ((this.items != null) && (this.items.size() > 0)) {
            int size = this.items.size();
            int nextY = 0;
            for (int i = 0; i < size; i++) {
                ItemPool pool = (ItemPool) this.items.elementAt(i);
                if (pool != null) {
                    if (pool.slots != null) {
                        for (int j = 0; j < pool.slots.length; j++) {
                            ItemCell cell = pool.slots[j];
                            if ((cell != null) && (cell.text != null) && !cell.text.equals("")) {
                                // Removing newlines keeps each cell to a single line in the shared
                                // column.
                                cell.text = Utils.replace(cell.text, "\n", "");
                            }
                        }
                    }
                    // Passes 0 where createItem passes the auto-format flag, then updateSlot
                    // refreshes slot 0 from the new data.
                    pool.setSlotData(0, slotWidth, slotX, slotAlign, slotStep, 0);
                    pool.updateSlot(0);
                    // Rows are restacked as they are relaid, because updateSlot can change
                    // totalHeight.
                    pool.rowY = nextY;
                    nextY += pool.totalHeight;
                }
            }
            this.contentHeight = nextY;
            this.needsRepaint = true;
        }
    }

    /**
     * Runs only once; later calls return as soon as itemMetrics exists. Each row holds width, x
     * offset, mode, scroll direction and an auto-format flag (1 or 0).
     */
    private void prepareLayout() {
        int minY = 0;
        int totalHeightShift = 0;
        int i;

        if (this.itemMetrics != null) {
            return;
        }

        // Without linked ids nothing is measured and itemMetrics stays null, so a later call tries
        // again.
        if (this.idCount <= 0) {
            return;
        }

        this.itemMetrics = new short[this.idCount][5];
        TextWidget linkedWidget;
        for (i = 0; i < this.idCount; i++) {
            linkedWidget = (TextWidget) this.container.findEntityById(this.itemIds[i]);
            if (linkedWidget != null) {
                // The x offset is relative to the list's left edge.
                this.itemMetrics[i][1] = (short) (linkedWidget.posX - this.posX);
                int slotWidth = linkedWidget.width;
                // The slot is cut so it ends 20 px before the list's right edge. With list width
                // 200 and a label at offset 150 and 60 px wide, 210 exceeds 180, so the width
                // becomes 30.
                if ((this.itemMetrics[i][1] + slotWidth) > (this.width - 20)) {
                    slotWidth = this.width - 20 - this.itemMetrics[i][1];
                }
                this.itemMetrics[i][0] = (short) slotWidth;
                this.itemMetrics[i][2] = (short) linkedWidget.mode;
                this.itemMetrics[i][3] = (short) linkedWidget.getScrollDirection();
                this.itemMetrics[i][4] = (short) (linkedWidget.isAutoFormat() ? 1 : 0);
                // Wrap layout records how far the lowest label extends below the list top plus a 5
                // px gap, and clears flags 8 and 4 on the label; the other branch sets both flags.
                if (this.wrapLayout) {
                    totalHeightShift = (linkedWidget.posY + linkedWidget.height);
                    // Only labels whose bottom lies below the list's top count. With posY 100 and
                    // a label ending at 130, minY becomes 35.
                    if (totalHeightShift > this.posY && totalHeightShift - this.posY + 5 > minY) {
                        minY = totalHeightShift - this.posY + 5;
                    }
                    linkedWidget.removeFlag(8);
                    linkedWidget.removeFlag(4);
                    linkedWidget.setBackgroundColors(new int[]{-795208});
                } else {
                    linkedWidget.addFlag(8);
                    linkedWidget.addFlag(4);
                }
            }
        }

        if (this.wrapLayout) {
            if (minY > 0) {
                // The list moves down by minY and loses the same height, so its bottom edge stays
                // where it was; copyBoundsToArray refreshes the bounds array the drawing and hit
                // tests read.
                this.posY += minY;
                this.height -= minY;
                this.copyBoundsToArray();
            }
        }
    }

    /**
     * True only when a metrics row exists for this column index.
     */
    private boolean hasMetrics(int index) {
        if (this.itemMetrics == null) {
            return false;
        }
        if ((index < 0) || (index >= this.itemMetrics.length)) {
            return false;
        }
        if (this.itemMetrics[index] == null) {
            return false;
        }
        return true;
    }

    /**
     * Column 0 of the metrics row, the slot width clamped by prepareLayout.
     */
    private int getItemWidth(int index) {
        if (this.hasMetrics(index)) {
            return this.itemMetrics[index][0];
        }
        return FRAME_LINE;
    }

    /**
     * Column 1 of the metrics row, the slot's x offset from the list.
     */
    private int getItemX(int index) {
        if (this.hasMetrics(index)) {
            return this.itemMetrics[index][1];
        }
        return FRAME_LINE;
    }

    /**
     * Column 2 of the metrics row, the label's mode, which the slot uses as its anchor.
     */
    private int getItemAlign(int index) {
        if (this.hasMetrics(index)) {
            return this.itemMetrics[index][2];
        }
        return FRAME_LINE;
    }

    /**
     * Column 3 of the metrics row, the label's scroll direction, which becomes the slot's
     * per-frame scroll step.
     */
    private int getItemStep(int index) {
        if (this.hasMetrics(index)) {
            return this.itemMetrics[index][3];
        }
        return FRAME_LINE;
    }

    /**
     * Builds one normal row with a cell for each linked column. Cell i takes names[i] and
     * descriptions[i] when present and is sized by that column's metrics.
     */
    private ItemPool createItem(String[] names, String[] descriptions, Vector pendingItems) {
        int i;

        ItemPool pool = new ItemPool(this.idCount);
        pool.host = this.container;

        String name = null;
        String description = null;
        for (i = 0; i < this.idCount; i++) {
            pool.setSlotData(i, this.getItemWidth(i), this.getItemX(i), this.getItemAlign(i),
                    this.getItemStep(i), this.hasMetrics(i)
                    ? this.itemMetrics[i][4]
                    : -1);
            // Inventory rows get mode 0 and rows for shared lists mode 1.
            if (this.viewMode == TYPE_INVENTORY) {
                pool.mode = 0;
            } else {
                pool.mode = 1;
            }

            // name and description are not cleared between cells, so when an array is shorter than
            // idCount, later cells keep the last text found.
            if (names != null) {
                if (i < names.length) {
                    name = names[i];
                }
            }
            if (descriptions != null) {
                if (i < descriptions.length) {
                    description = descriptions[i];
                }
            }
            pool.setSlotText(i, name, description);
        }

        // The attached vector is what getDataAt, getSelectedText and buildDetailText read for this
        // row.
        pool.pending = pendingItems;
        return pool;
    }

    /**
     * Delegates as page 0 of 1, so even with navMode 1 no paging rows are added.
     */
    public final boolean setItems(String[][] names, String[][] descriptions, Vector[] pendingItems, int count) {
        return setItemsWithMode(names, descriptions, pendingItems, 0, 1);
    }

    /**
     * Fills the list with items. In paged mode an extra entry is added before the items when this is not the
     * first page, and one after them when it is not the last page.
     */
    public final boolean setItemsWithMode(String[][] names, String[][] descriptions, Vector[] pendingItems, int columns,
            int rows) {
        // Replaces all rows. Returns false, leaving the list unchanged, when there are no linked
        // columns or no names.
        int i;
        if (this.idCount <= 0) {
            return false;
        }
        if (names == null) {
            return false;
        }

        // Metrics must exist before createItem sizes the cells, and the old rows are released
        // before the new ones are built.
        this.prepareLayout();
        this.onUpdate();
        this.resetSelection();
        this.columns = columns;
        this.rows = rows;

        int nextY = 0;
        // Clearing the limit makes every entry of names become a row and stops addItem from
        // trimming this list.
        this.maxVisible = -1;
        int totalItems = this.maxVisible;
        if (totalItems <= 0) {
            totalItems = names.length;
        }
        ItemPool p;
        String[] descItem = null;
        Vector pendingItem = null;
        // Leading paging row (state 1) on any page after the first. selectedIndex becomes 1 so the
        // first real row, not the paging row, starts selected.
        if ((this.navMode == 1) && (columns > 0)) {
            p = new ItemPool();
            p.host = this.container;
            p.state = 1;
            p.initSlot(640);
            p.rowY = nextY;
            nextY += p.totalHeight;
            if (this.items == null) {
                this.items = new Vector();
            }
            this.items.addElement(p);

            this.selectedIndex = 1;
        }
        // Descriptions and pending data are matched by index; when those arrays are shorter, later
        // rows keep the last entry found.
        for (i = 0; i < totalItems; i++) {
            if (descriptions != null) {
                if (i < descriptions.length) {
                    descItem = descriptions[i];
                }
            }
            if (pendingItems != null) {
                if (i < pendingItems.length) {
                    pendingItem = pendingItems[i];
                }
            }

            p = this.createItem(names[i], descItem, pendingItem);
            if (p != null) {
                p.rowY = nextY;
                nextY += p.totalHeight;
                if (this.items == null) {
                    this.items = new Vector();
                }
                this.items.addElement(p);
            }
        }
        // Trailing paging row (state 2) on any page before the last.
        if ((this.navMode == 1) && (columns < (rows - 1))) {
            p = new ItemPool();
            p.host = this.container;
            p.state = 2;
            p.initSlot(641);
            if (this.items == null) {
                this.items = new Vector();
            }
            p.rowY = nextY;
            nextY += p.totalHeight;
            if (this.items == null) {
                this.items = new Vector();
            }
            this.items.addElement(p);
        }

        this.contentHeight = nextY;
        if ((this.items != null) && (this.items.size() > 0)) {
            // The starting row is enabled here, because resetSelection left the flags alone.
            if ((this.selectedIndex >= 0) && (this.selectedIndex < this.items.size())) {
                p = (ItemPool) this.items.elementAt(this.selectedIndex);
                p.enable();
            }
        }
        this.needsRepaint = true;
        return true;
    }

    /**
     * Appends one row. With name null it is a normal row built from linesA and linesB; otherwise
     * it is a single-cell message row in state 3 showing name.
     */
    public final void addItem(String name, String[] linesA, String[] linesB, Vector pendingItems, int force) {
        boolean isFull = false;

        if (this.idCount <= 0) {
            return;
        }
        if ((name == null) && (linesA == null)) {
            return;
        }

        this.prepareLayout();
        int count = 0;
        if (this.items != null) {
            count = this.items.size();
        }
        // The list is full when the row count equals maxVisible; a limit of zero or below never
        // fills.
        if (this.maxVisible > 0) {
            if (count == this.maxVisible) {
                isFull = true;
            }
        }

        ItemPool t;
        if (name == null) {
            t = this.createItem(linesA, linesB, pendingItems);
        } else {
            t = new ItemPool();
            t.host = this.container;
            t.state = 3;
            t.slots = new ItemCell[1];
            t.slots[0] = new ItemCell(name, null);
            t.slots[0].painter = t.host;
            t.slots[0].updateLayout();
            // A message row is its cell's text height plus 16 px tall.
            t.totalHeight = (t.slots[0].offsetY + 0x10);
        }

        if (t == null) {
            return;
        }

        boolean wasFocused = false;

        if (this.items == null) {
            this.items = new Vector();
        }

        // When full, the oldest row is released and removed. If it was the enabled row, focus
        // moves to the new first row after the append.
        if (isFull && (this.items.size() > 0)) {
            ItemPool first = (ItemPool) this.items.firstElement();
            if (first != null) {
                if (first.enabled) {
                    wasFocused = true;
                }
                first.release();
            }
            // After dropping the first row the remaining rows are restacked from 0, so the new row
            // goes right after them.
            this.items.removeElementAt(0);
            this.contentHeight = 0;
            this.updateOffsets(0);
        }

        // The new row goes at the bottom, so contentHeight is also where the next row will start.
        t.rowY = this.contentHeight;
        this.contentHeight += t.totalHeight;

        this.items.addElement(t);

        if ((this.items != null) && (this.items.size() > 0)) {
            if (wasFocused) {
                t = (ItemPool) this.items.elementAt(0);
                if (t != null) {
                    t.enable();
                    this.selectedIndex = 0;
                }
            } else {
                // When focus was not on the dropped row, the existing enabled row stays selected,
                // or the first row is enabled.
                this.selectDefault();
            }
        }

        this.needsRepaint = true;
    }

    /**
     * Each description becomes one cell's name, with no second line of cell text.
     */
    public final void addItems(String[] descriptions, String[] itemNames, Vector pendingData) {
        this.addItem(null, descriptions, null, pendingData, 1);
    }

    /**
     * Index of the first enabled row, or -1 when the list is empty or no row is enabled.
     */
    private int findFocusedIndex() {
        int i;

        if (this.items == null) {
            return FRAME_LINE;
        }
        if (this.items.size() <= 0) {
            return FRAME_LINE;
        }
        ItemPool p;
        for (i = 0; i < this.items.size(); i++) {
            p = (ItemPool) this.items.elementAt(i);
            if (p != null) {
                if (p.enabled) {
                    return i;
                }
            }
        }
        return FRAME_LINE;
    }

    /**
     * Makes selectedIndex agree with the enabled flags, falling back to enabling row 0.
     */
    public final void selectDefault() {
        int pos;
        if (this.items == null) {
            return;
        }
        if (this.items.size() <= 0) {
            return;
        }
        pos = this.findFocusedIndex();
        if (pos >= 0) {
            this.selectedIndex = pos;
        } else {
            this.selectFirst();
        }
        this.needsRepaint = true;
    }

    /**
     * Moves focus back to row 0. A focused row above index 0 is disabled first; row 0 itself needs
     * no change since selectFirst enables it.
     */
    public final void resetFocus() {
        int i;

        if (this.items == null) {
            return;
        }
        if (this.items.size() <= 0) {
            return;
        }
        i = this.findFocusedIndex();
        if (i > 0) {
            ItemPool p;
            p = (ItemPool) this.items.elementAt(i);
            p.disable();
        }
        this.selectFirst();
        this.needsRepaint = true;
    }

    /**
     * Callers check that items is non-empty. A null first row leaves selectedIndex unchanged.
     */
    private void selectFirst() {
        ItemPool p;
        p = (ItemPool) this.items.firstElement();
        if (p != null) {
            p.enable();
            this.selectedIndex = 0;
        }
    }

    /**
     * Restacks all rows from 0 and sets contentHeight to the total; heights 20, 30 and 25 give
     * rowY 0, 20 and 50 and a content height of 75.
     */
    public final void updateOffsets(int depth) {
        int totalItems;
        int i;
        int nextY;
        if (this.items == null) {
            return;
        }

        if (this.items.size() <= 0) {
            return;
        }
        nextY = 0;
        totalItems = this.items.size();
        if (totalItems <= 0) {
            return;
        }

        for (i = 0; i < totalItems; i++) {
            ItemPool pool;
            pool = (ItemPool) this.items.elementAt(i);
            if (pool != null) {
                pool.rowY = nextY;
                nextY += pool.totalHeight;
            }
        }

        this.contentHeight = nextY;
        this.needsRepaint = true;
    }

    /**
     * Scrolls only in response to key 1 or 2, so pointer scrolling is not pulled back to the
     * selection.
     */
    private void scrollToSelected() {
        int rowTop;
        ItemPool selected;
        if (this.items == null) {
            return;
        }

        if (this.items.size() <= 0) {
            return;
        }
        if ((this.selectedIndex < 0) || (this.selectedIndex >= this.items.size())) {
            this.selectDefault();
        }
        selected = (ItemPool) this.items.elementAt(this.selectedIndex);
        if (selected != null) {
            if (GameLoopCanvas.isKeyPressed(1) || GameLoopCanvas.isKeyPressed(2)) {
                rowTop = selected.rowY + this.scrollOffset + this.posY;
                int rowBottom = selected.rowY + this.scrollOffset + this.posY + selected.totalHeight;
                // Below the visible height the row's bottom is aligned with the list's bottom:
                // with height 100, rowY 120 and a row 30 tall the offset becomes -50, placing the
                // row at 70 to 100 inside the list.
                if ((rowTop > this.posY + this.bounds[3]) || (rowBottom > this.posY + this.bounds[3])) {
                    this.scrollOffset = -selected.rowY - selected.totalHeight + this.bounds[3];
                } else if ((rowBottom < this.posY) || (rowTop < this.posY)) {
                    this.scrollOffset = -selected.rowY;
                }
            }
        }
    }

    /**
     * Returns the number of linked columns, not the number of rows.
     */
    public final int getTotalItems() {
        return this.idCount;
    }

    /**
     * Subtracts the leading paging row under the same page condition setItemsWithMode uses to add
     * it (with navMode 1), so a caller gets the index among the real items.
     */
    public final int getDisplayIndex() {
        if (this.rows > 1 && this.columns > 0) {
            return this.selectedIndex - 1;
        }
        return this.selectedIndex;
    }

    public final Vector getCurrentData() {
        return this.getDataAt(this.selectedIndex);
    }

    /**
     * Returns the pending data vector given to the row, or null for a missing row or a bad index.
     */
    public final Vector getDataAt(int index) {
        ItemPool p;
        if (this.items == null) {
            return null;
        }
        if (this.items.size() <= 0) {
            return null;
        }
        if ((index < 0) || (index >= this.items.size())) {
            return null;
        }
        p = (ItemPool) this.items.elementAt(index);
        if (p != null) {
            return p.pending;
        }
        return null;
    }

    public final int getColumns() {
        return this.columns;
    }

    /**
     * Has no checks: items must be non-null and selectedIndex in range, or Vector.elementAt
     * throws.
     */
    public final ItemPool getCurrentItem() {
        return (ItemPool) this.items.elementAt(this.selectedIndex);
    }

    /**
     * Null clears the title command; otherwise the command's groupId becomes titleId, so onLayout
     * finds it again by that id.
     */
    public final void setTitleComponent(ScriptCommand hint) {
        if (hint == null) {
            this.titleId = FRAME_LINE;
            this.titleHandler = null;
            return;
        }

        this.titleId = hint.groupId;
        this.titleHandler = hint;
    }

    public final void markDirty() {
        this.needsRepaint = true;
    }

    /**
     * True when the selected row reports isFirstMode, the same test key 5 uses to choose
     * itemAction.
     */
    public final boolean isOnPreviousPage() {
        if (this.items == null) {
            return false;
        }

        if (this.items.size() <= 0) {
            return false;
        }
        if ((this.selectedIndex < 0) || (this.selectedIndex >= this.items.size())) {
            return false;
        }
        ItemPool current = (ItemPool) this.items.elementAt(this.selectedIndex);
        if (current != null) {
            if (current.isFirstMode()) {
                return true;
            }
        }

        return false;
    }

    /**
     * True when the selected row reports isSecondMode, the same test key 5 uses to choose
     * fireAction.
     */
    public final boolean isOnNextPage() {
        if (this.items == null) {
            return false;
        }

        if (this.items.size() <= 0) {
            return false;
        }
        if ((this.selectedIndex < 0) || (this.selectedIndex >= this.items.size())) {
            return false;
        }

        ItemPool current = (ItemPool) this.items.elementAt(this.selectedIndex);
        if (current != null) {
            if (current.isSecondMode()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Programmatic selection with the same effects as a key move: flags are swapped and
     * selectAction runs, but only on a real change; out-of-range indexes are ignored.
     */
    public final void selectIndex(int index) {
        if (this.items == null) {
            return;
        }
        if (this.items.size() <= 0) {
            return;
        }
        if ((index < 0) || (index >= this.items.size())) {
            return;
        }
        if (index != this.selectedIndex) {
            ItemPool prev;
            prev = (ItemPool) this.items.elementAt(this.selectedIndex);
            if (prev != null) {
                prev.disable();
            }
            prev = (ItemPool) this.items.elementAt(index);
            if (prev != null) {
                prev.enable();
            }
            this.selectedIndex = index;
            if (this.selectAction != null) {
                ((ScriptCommand) this.selectAction).dispatch(this.groupId);
            }
        }

        this.scrollToSelected();
        this.needsRepaint = true;
    }

    /**
     * Screen rectangle of a row, with scrolling applied: x, y, width, height. Returns null for a
     * bad index or a null row.
     */
    public final int[] getBounds(int index) {
        int[] bounds;
        if (this.items == null) {
            return null;
        }
        if (this.items.size() <= 0) {
            return null;
        }
        if ((index < 0) || (index >= this.items.size())) {
            return null;
        }

        ItemPool p = (ItemPool) this.items.elementAt(index);
        if (p != null) {
            bounds = new int[4];
            bounds[0] = this.posX;
            bounds[1] = this.posY + this.scrollOffset + p.rowY;
            bounds[2] = this.width;
            bounds[3] = p.totalHeight;
            return bounds;
        }
        return null;
    }

    /**
     * Treats both a null vector and an empty one as empty.
     */
    public final boolean isEmpty() {
        if (this.items != null) {
            if (this.items.size() <= 0) {
            } else {
                return false;
            }
        }
        return true;
    }

    public final String getSelectedText() {
        String name = null;
        Vector extra = this.getCurrentData();
        // Outside inventory mode the name comes from entry 0, or the description from entry 1,
        // skipping either one that equals the local player's own name.
        if (this.viewMode != TYPE_INVENTORY) {
            if ((extra != null) && (extra.size() >= 2)) {
                name = (String) extra.elementAt(0);
                String desc = (String) extra.elementAt(1);
                String emptyLabel = Settings.player.model.name;
                if ((name != null) && !name.equals(emptyLabel)) {
                    return name;
                }
                if ((desc != null) && !desc.equals(emptyLabel)) {
                    return desc;
                }
                return null;
            }
        } else if ((extra != null) && (extra.size() > 0)) {
            // Inventory mode simply returns entry 0 of the row's data.
            return (String) extra.elementAt(0);
        }
        return null;
    }

    /**
     * Builds the text for the selected row from entry detailIndex of its data. detailType 0 reads
     * an Actor, 1 reads a String, and any other type gives "". A bad index throws inside the try,
     * and the handler switches detail display off for this list.
     */
    private String buildDetailText() {
        String detailText = "";
        if (!this.showDetail) {
            return detailText;
        }
        Vector data = this.getCurrentData();
        if ((data != null) && (data.size() > 0)) {
            switch (this.detailType) {
                default:
                    return detailText;

                case 0: {
                    Actor currentAction = null;
                    try {
                        currentAction = (Actor) data.elementAt(this.detailIndex);
                    } catch (Exception e1) {
                        this.showDetail = false;
                    }
                    if (currentAction != null) {
                        // An extended ActionItem shows its name and description on separate lines;
                        // another ActionItem is described by Utils.describeItem in the container's
                        // scene.
                        if (currentAction.isActionItem() && ((ActionItem) currentAction).extended) {
                            detailText = (new StringBuffer()).append(currentAction.name).append("\n").append(currentAction.getDescription()).toString();
                        } else if (currentAction.isActionItem()) {
                            detailText = Utils.describeItem((ActionItem) currentAction, this.container.parentScene);
                        } else {
                            // Any other Actor shows its name, then its description on a new line
                            // when there is one.
                            detailText = (new StringBuffer()).append(detailText).append(currentAction.name).toString();
                            if (currentAction.getDescription() != null) {
                                String t = "\n";
                                if (detailText.equals("")) {
                                    t = "";
                                }
                                t = (new StringBuffer()).append(t).append(currentAction.getDescription()).toString();
                                detailText = (new StringBuffer()).append(detailText).append(t).toString();
                            }
                        }
                    }
                }
                break;

                case 1:
                    try {
                        detailText = (String) data.elementAt(this.detailIndex);
                    } catch (Exception e) {
                        this.showDetail = false;
                        return detailText;
                    }
                    break;
            }
        }
        return detailText;
    }

    /**
     * Draws nothing until 1000 ms have passed since the container's lastUpdateTime, which every
     * selection change resets, and nothing when there is no detail text.
     */
    public final void paintDetail(Graphics g) {
        if ((GameLoopCanvas.nowMillis() - this.container.lastUpdateTime) < 1000L) {
            return;
        }
        if ((this.detailKey != null) && !this.detailKey.equals("")) {
            if (this.items == null) {
                return;
            }
            if (this.items.size() <= 0) {
                return;
            }
            if ((this.selectedIndex < 0) || (this.selectedIndex >= this.items.size())) {
                return;
            }

            ItemPool current;
            current = (ItemPool) this.items.elementAt(this.selectedIndex);
            if (current == null) {
                return;
            }
            // The box is placed below the row, 5 px in from the left.
            int rowX = this.posX;
            int rowTop = this.posY + this.scrollOffset + current.rowY;
            int detailY = this.posY + this.scrollOffset + current.rowY + current.totalHeight;
            int detailX = rowX + 5;
            // The box is skipped when the selected row is scrolled fully out of view.
            if ((detailY < this.posY) || (rowTop > this.posY + this.height)) {
                return;
            }

            if (this.detailBounds == null) {
                this.detailBounds = new int[4];
            }
            // The row's own rectangle is passed along with the text and its measured size.
            this.detailBounds[0] = rowX;
            this.detailBounds[1] = rowTop;
            this.detailBounds[2] = this.width;
            this.detailBounds[3] = current.totalHeight;
            Utils.drawDetailBox(g, this.detailText, this.detailWidth, this.detailHeight, detailX, detailY, this.detailBounds);
        }
    }
}
