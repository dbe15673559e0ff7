/*
 * Shows an array of Actor items as a grid of 24-pixel cells, with a cursor and a set of marked
 * items, inside a level container. The constructor reads its setup from a short[] record, sizes
 * the grid from the widget size, and lets loadItems pick the item source by slotMode;
 * setItemWindow then fixes the visible index range, allocates the mark slots and turns on vertical
 * scrolling when the items outnumber the cells. handleCommand rebuilds the info text for the item
 * under the cursor, applies key movement and the select key, then hands pointer input to
 * trackSelection. paint draws the cells from the shared cursor and scroll state, and paintTooltip
 * draws the info text under the cursor once the list has been still for a second.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The cursor, firstIndex, lastIndex and the entries of slotIndexes are all absolute indexes into
 * items, and cells are laid out row by row from the left.
 */
public final class ListView extends Widget {
    /**
     * Holds the caller's array itself: setItemWindow stores the reference it is given.
     */
    private Actor[] items;
    /**
     * Number of mark slots, which is the length of slotIndexes when it is allocated; a value above
     * 1 makes the select key and a repeated tap toggle marks instead of firing the soft-right
     * command.
     */
    private int itemCount;
    // Indexes of the marked items; -1 marks a free slot.
    private int[] slotIndexes;
    /**
     * Columns and rows that fit the widget, each at least 1; setItemWindow narrows the columns and
     * adds two rows once scrolling is on.
     */
    private int columnCount;
    private int rowCount;
    /**
     * Static, so every instance shares one size; the data constructor sets both to 24.
     */
    private static int cellWidth;
    private static int cellHeight;
    /**
     * Inclusive index range of items the list shows and the cursor may reach.
     */
    private int lastIndex;
    private int firstIndex;
    /**
     * First index of the keyboard page, read by getBounds and keepVisible; paint starts from it
     * only when there is a single row.
     */
    private int windowStart;
    private int cursor;
    /**
     * With 0, left and right wrap within the current row; any other value lets them walk across
     * row ends.
     */
    private int wrapAround;
    /**
     * Margin on each side of a cell, 10 in multi-item list mode and 0 otherwise, so the cell pitch
     * is 24 + 2 * 10 = 44 or 24.
     */
    private int padding;
    /**
     * Chooses where items come from and which icon and help text an empty cell shows: -1 is the
     * list mode, 5 the collected items, 0 to 8 and 16 to 24 primaryItems, 9 to 13 secondaryItems,
     * 25 extraItems.
     */
    private int slotMode;
    private int entityIndex;
    /**
     * Bit 1 makes list mode draw items with render rather than drawAt.
     */
    private int drawFlags;
    /**
     * Widgets notified through onChildChanged; onLayout looks them up again from the ids below.
     */
    private Widget middleCommand;
    private Widget softRightCommand;
    private Widget softLeftCommand;
    private int softLeftId = -1;
    private int softRightId = -1;
    private int middleId;
    /**
     * Pixel height of all rows once scrolling is on; while it does not exceed bounds[3] the scroll
     * clamps keep scrollOffset at 0.
     */
    private int contentHeight = 0;
    /**
     * text is the current info string and label its wrapped form; both are rebuilt only when the
     * info string changes.
     */
    private String label = "";
    private String text = "";
    private int labelWidth;
    private int labelHeight;
    /**
     * Bit mask of what the info text holds; bit 1 suppresses it entirely, so the default of 1
     * shows nothing until the mode is changed.
     */
    private int infoMode = 1;
    /**
     * Counts handleCommand calls without cursor movement; paint uses it to make the cursor frame
     * pulse.
     */
    private int idleTicks = 0;
    /**
     * Mask compared with an item's flags before it may be marked; the default has all 24 low bits
     * set, reset restores it and resetTint narrows it to bit 16.
     */
    private int flags = 16777215;
    private int lastCursor = -1;
    /**
     * Screen position of the cursor cell from the last paint, used to place the tooltip.
     */
    private int cursorX = 0;
    private int cursorY = 0;
    // Flags an item must carry all of to be drawn as enabled.
    private int requiredFlags;
    /**
     * Index range covered by the current scrollOffset, counted from 0 and filled by
     * computeVisibleRange.
     */
    private int visibleStart = 0;
    private int visibleEnd = 0;
    /**
     * Added to a tapped cell's index to turn the 0-based visible position into an absolute index.
     */
    private int baseIndex = 0;
    /**
     * Set by setItemWindow when items outnumber cells and not cleared afterwards.
     */
    private boolean scrolling = false;
    /**
     * Empty-cell icon frames, indexed by slotMode for 0 to 8, by slotMode - 16 for 16 to 24, and
     * by slotMode - 9 in the alternate table for 9 to 13.
     */
    private static int[] iconFrames = new int[]{1, 3, 0, 9, 18, 13, 12, 4, 17};
    private static int[] iconFramesAlt = new int[]{10, 7, 11, 8, 16};
    /**
     * String ids of the empty-cell help text, indexed the same way as iconFrames.
     */
    private static int[] helpIds = new int[]{749, 751, 750, 752, 753, 756, 759, 754, 755};
    private static int[] pointerBorderColors = new int[]{-65536, -1, -65536};
    private static int[] selectedBorderColors = new int[]{-1451345, -1, -1, -11206401};

    /**
     * Leaves every field at its default and does not set the shared cell size.
     */
    ListView() {
    }

    /**
     * Reads its setup from entries 13 to 22 of the record; in list mode items stay null until
     * setItems is called, because loadItems then only passes the current null array on.
     */
    ListView(short[] data, GameLevel level) {
        this.container = level;
        // itemCount is still 0 here, so reset only restores the flag mask and never touches the
        // still-null slotIndexes.
        this.reset();
        this.loadFromData(data);
        this.wrapAround = data[13];
        this.firstIndex = 0;
        this.lastIndex = data[14] - 1;
        this.windowStart = 0;
        this.itemCount = data[15];
        this.slotMode = data[16];
        this.softLeftId = data[17];
        this.softRightId = data[18];
        this.middleId = data[19];
        this.entityIndex = data[21];
        this.drawFlags = data[22];
        this.infoMode = data[20];
        cellWidth = 24;
        cellHeight = 24;
        // Same test as isSingleItem: only a list holding more than one index gets padding.
        if (this.lastIndex != this.firstIndex && this.slotMode < 0) {
            this.padding = 10;
        } else {
            this.padding = 0;
        }

        // Example: a height of 88 with padding 10 gives 88 / 44 = 2 rows, and a width of 100 gives
        // 2 columns; a widget smaller than one cell still gets 1.
        int fit = this.height / (cellHeight + (this.padding << 1));
        this.rowCount = fit > 1 ? fit : 1;
        fit = this.width / (cellWidth + (this.padding << 1));
        this.columnCount = fit > 1 ? fit : 1;

        // Levels 79 and 81 fill the list from the parent scene instead of the entity named by
        // entityIndex.
        if (this.container != null && this.container.parentScene != null && (this.container.levelId == 79 || this.container.levelId == 81)) {
            this.loadItems(this.container.parentScene);
        } else {
            this.loadItems(Utils.loadEntity(this.entityIndex));
        }

        // initialized records whether the cursor is on the first row and configured whether it is
        // on the last row.
        this.initialized = this.hasPreviousPage();
        this.configured = this.isAtLastPage();
        // Pointer and touch input add info bits 16 and 32.
        if (Utils.touchMode || Utils.pointerMode) {
            this.addInfoFlags(16);
            this.addInfoFlags(32);
        }

        if (this.padding != 0) {
            this.addFlag(16);
        }

        // Starts the one-second delay before paintTooltip shows anything.
        this.container.lastUpdateTime = GameLoopCanvas.nowMillis();
    }

    /**
     * Stores the command and takes its groupId as the id; null clears the id to 0, and a later
     * onLayout replaces the command with the lookup of that id.
     */
    public final void setMiddleCommand(ScriptCommand command) {
        if (command == null) {
            this.middleId = 0;
            this.middleCommand = null;
        } else {
            this.middleId = command.groupId;
            this.middleCommand = command;
        }
    }

    public final void setRightCommand(ScriptCommand command) {
        if (command == null) {
            this.softRightId = 0;
            this.softRightCommand = null;
        } else {
            this.softRightId = command.groupId;
            this.softRightCommand = command;
        }
    }

    /**
     * True when the cursor is on the first row rather than when there is an earlier page: with
     * firstIndex 0 and 4 columns, cursor 3 gives -1 < 0 and is true, cursor 4 is false; moving up
     * is blocked while it is true.
     */
    private boolean hasPreviousPage() {
        if (this.cursor - this.columnCount < this.firstIndex) return true;
        return false;
    }

    /**
     * Compares the cursor's row with the row of lastIndex, both counted from firstIndex; with
     * range 0 to 9 and 4 columns the last row is 2, so cursors 8 and 9 are true.
     */
    private boolean isAtLastPage() {
        if ((this.cursor - this.firstIndex) / this.columnCount >= (this.lastIndex - this.firstIndex) / this.columnCount) return true;
        return false;
    }

    /**
     * Linear search of the mark slots; a mark whose item has become null is freed on the spot and
     * reported as unmarked, so painting clears marks of removed items.
     */
    private boolean containsSlot(int index) {
        for (int slot = 0; slot < this.itemCount; ++slot) {
            if (this.slotIndexes[slot] == index) {
                if (this.items != null && index >= 0 && index < this.items.length && this.items[index] == null) {
                    this.slotIndexes[slot] = -1;
                    return false;
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Ignores indexes outside the range and null items; otherwise it checks the level rule, then
     * the flag mask, then unmarks the index if it is marked or takes the first free slot for it.
     */
    private void toggleSlot(int index) {
        if (index <= this.lastIndex && index >= this.firstIndex) {
            if (this.items[index] == null) {
                return;
            }

            Actor item = this.items[index];
            // Action items of level 3 or more can't be marked while tint bit 16 or bit 8 is set.
            if (item.isActionItem() && ((ActionItem) item).level >= 3 && ((this.flags & 16) != 0 || (this.flags & 8) != 0)) {
                Utils.showMessage(3, Utils.getString(1379));
                return;
            }

            // The item needs at least one bit in common with the mask; the refusal message depends
            // on whether bit 16, then bit 8, of the mask is set.
            boolean allowed = index < this.items.length && this.items[index] != null && (this.flags & this.items[index].flags) != 0;
            if (!allowed) {
                if ((this.flags & 16) != 0) {
                    Utils.showMessage(3, Utils.getString(1011));
                } else if ((this.flags & 8) != 0) {
                    Utils.showMessage(3, Utils.getString(1012));
                } else {
                    Utils.showMessage(3, Utils.getString(1420));
                }

                return;
            }

            // With a negative slot count neither loop below runs, so the call only moves the
            // cursor.
            if (this.itemCount < 0) {
                this.cursor = index;
            }

            // Unmarking comes first, so a second toggle removes the mark and no index is stored in
            // two slots.
            for (int slot = 0; slot < this.itemCount; ++slot) {
                if (this.slotIndexes[slot] == index) {
                    this.slotIndexes[slot] = -1;
                    return;
                }
            }

            // When every slot is taken the toggle does nothing and shows no message.
            for (int slot = 0; slot < this.itemCount; ++slot) {
                if (this.slotIndexes[slot] == -1) {
                    this.slotIndexes[slot] = index;
                    return;
                }
            }

        }
    }

    /**
     * Each single-slot mode shows one element of the chosen array through setItemWindow(array,
     * slot, 1, 1, 1), which gives firstIndex = lastIndex = slot and one mark slot; a slot beyond
     * the array leaves the list unchanged.
     */
    private void loadItems(GameEntity entity) {
        if (this.slotMode == -1) {
            this.setItems(this.items, this.itemCount);
        } else if (this.slotMode == 5) {
            // On level 12 an absent owner scene is taken from the entity selected in the session.
            if (this.container.ownerScene == null && Session.selectedEntityIndex != -1 && this.container.levelId == 12) {
                this.container.ownerScene = Utils.entities[Session.selectedEntityIndex];
            }

            Utils.collectItems(this.container.ownerScene);
            this.setItemWindow(Utils.collectedItems, 0, 1, 1, 1);
        } else if (this.slotMode >= 0 && this.slotMode <= 8) {
            int slot = this.slotMode;
            if (entity.primaryItems != null && slot >= 0 && slot < entity.primaryItems.length) {
                this.setItemWindow(entity.primaryItems, slot, 1, 1, 1);
            }
        } else if (this.slotMode >= 9 && this.slotMode <= 13) {
            // Modes 9 to 13 map to secondaryItems 0 to 4.
            int slot = this.slotMode - 9;
            if (entity.secondaryItems != null && slot >= 0 && slot < entity.secondaryItems.length) {
                this.setItemWindow(entity.secondaryItems, slot, 1, 1, 1);
            }
        } else if (this.slotMode >= 16 && this.slotMode <= 24) {
            // Modes 16 to 24 read the owner scene's primaryItems when there is one, otherwise the
            // passed entity's.
            if (this.container.ownerScene != null) {
                entity = this.container.ownerScene;
            }

            int slot = this.slotMode - 16;
            if (entity.primaryItems != null && slot >= 0 && slot < entity.primaryItems.length) {
                this.setItemWindow(entity.primaryItems, slot, 1, 1, 1);
            }
        } else if (this.slotMode == 25) {
            if (this.container.ownerScene != null) {
                entity = this.container.ownerScene;
            }

            // Always slot 0, so mode 25 shows extraItems[0].
            int slot = this.slotMode - 25;
            if (entity.extraItems != null && slot >= 0 && slot < entity.extraItems.length) {
                this.setItemWindow(entity.extraItems, slot, 1, 1, 1);
            }
        }

    }

    /**
     * Shows the whole array; a visible count of -1 makes setItemWindow stretch lastIndex to the
     * array's end.
     */
    public final void setItems(Actor[] newItems, int slotCount) {
        if (newItems == null) {
            this.slotIndexes = null;
        } else {
            this.setItemWindow(newItems, 0, newItems.length, slotCount, -1);
        }

    }

    /**
     * Sets the range start to start + count - 1, keeps the cursor when it lies between start and
     * count - 1 and otherwise puts it on start, then overrides lastIndex: with visibleCount 0 or
     * less it becomes the larger of that end and the last array index, else windowStart +
     * visibleCount - 1. Example: setItemWindow(array, 2, 1, 1, 1) with cursor 0 gives cursor 2,
     * range 2 to 2 and one free mark slot.
     */
    public final void setItemWindow(Actor[] newItems, int start, int count, int slotCount, int visibleCount) {
        if (newItems == null) {
            this.slotIndexes = null;
        } else {
            this.items = newItems;
            this.firstIndex = start;
            this.lastIndex = start + count - 1;
            if (this.cursor < start) {
                this.cursor = start;
            }

            if (this.cursor > count - 1) {
                this.cursor = start;
            }

            this.baseIndex = start;
            this.windowStart = this.firstIndex;
            if (visibleCount <= 0) {
                this.lastIndex = this.lastIndex > newItems.length - 1 ? this.lastIndex : newItems.length - 1;
            } else {
                this.lastIndex = this.windowStart + visibleCount - 1;
            }

            this.itemCount = slotCount;
            // A slot count of 0 or less removes marking altogether; otherwise every slot starts
            // free at -1 and earlier marks are lost.
            if (slotCount <= 0) {
                this.slotIndexes = null;
            } else {
                this.slotIndexes = new int[this.itemCount];
                Utils.fill(this.slotIndexes, 0, -1, this.itemCount);
            }

            // More items than cells: leave room for the scroll bar.
            if (this.lastIndex - this.firstIndex + 1 > this.rowCount * this.columnCount) {
                this.scrolling = true;
                // Leaves 20 pixels for the scroll bar: a width of 100 with a 44 pitch drops from 2
                // columns to 80 / 44 = 1.
                this.columnCount = (this.width - 20) / (cellWidth + (this.padding << 1));
                this.columnCount = this.columnCount > 1 ? this.columnCount : 1;
            }

            this.initialized = this.hasPreviousPage();
            this.configured = this.isAtLastPage();
            if (this.scrolling) {
                // Adds two rows to what paint and trackSelection walk, so drawing runs past the
                // computed fit; paint clips them to the widget.
                this.rowCount += 2;
                int partialRow = (this.lastIndex + 1) % this.columnCount == 0 ? 0 : 1;
                // Example: lastIndex 9 with 4 columns gives 10 / 4 = 2 full rows plus 1 partial
                // row, so 3 * 44 = 132 pixels.
                this.contentHeight = (cellHeight + (this.padding << 1)) * ((this.lastIndex + 1) / this.columnCount + partialRow);
            }

        }
    }

    /**
     * Works only when more than one item is present, otherwise returns false and changes nothing;
     * a negative count grows the slots to at least lastIndex + 1 so every shown item can be
     * marked, 0 drops marking, and any reallocation frees all marks.
     */
    public final boolean resizeSlots(int slotCount) {
        if (this.items != null && this.items.length > 1) {
            if (slotCount < 0) {
                this.itemCount = this.itemCount > this.lastIndex + 1 ? this.itemCount : this.lastIndex + 1;
            } else {
                this.itemCount = slotCount;
            }

            if (slotCount == 0) {
                this.slotIndexes = null;
                return true;
            } else {
                this.slotIndexes = new int[this.itemCount];
                Utils.fill(this.slotIndexes, 0, -1, this.itemCount);
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Releases the items and marks, after which paint draws a single placeholder and handleCommand
     * returns at once; on level 12 it first clears needsRefresh on the shown action items and ends
     * the shared selection.
     */
    public final void onUpdate() {
        if (this.container != null && this.container.levelId == 12 && this.items != null) {
            for (int index = this.firstIndex; index <= this.lastIndex; ++index) {
                if (this.items[index] != null && this.items[index].isActionItem()) {
                    ((ActionItem) this.items[index]).needsRefresh = false;
                }
            }

            Utils.selectionActive = false;
        }

        this.items = null;
        this.slotIndexes = null;
    }

    /**
     * Replaces all three commands with the container's widgets for the stored ids and immediately
     * dispatches the middle command with the container's stackId and this widget's groupId.
     */
    public final void onLayout() {
        if (this.container != null) {
            this.softRightCommand = this.container.findEntityById(this.softRightId);
            this.middleCommand = this.container.findEntityById(this.middleId);
            this.softLeftCommand = this.container.findEntityById(this.softLeftId);
            if (this.middleCommand != null) {
                ((ScriptCommand) this.middleCommand).dispatchEvent(this.container.stackId, this.groupId);
            }
        }

    }

    public final int getItemCount() {
        return this.itemCount;
    }

    /**
     * Returns the live array, so changes by the caller affect the marks.
     */
    public final int[] getSlots() {
        return this.slotIndexes;
    }

    /**
     * For each slot gives the stage of the marked item, or -1 for a free slot; it needs
     * slotIndexes to be allocated.
     */
    public final int[] getSlotStates() {
        int[] states;
        Utils.fill(states = new int[this.slotIndexes.length], -1);

        for (int slot = 0; slot < this.slotIndexes.length; ++slot) {
            if (this.slotIndexes[slot] >= 0) {
                states[slot] = this.items[this.slotIndexes[slot]].stage;
            }
        }

        return states;
    }

    public final int getCursor() {
        return this.cursor;
    }

    /**
     * Can be null when the cell under the cursor is empty.
     */
    public final Actor getCurrentItem() {
        return this.items == null ? null : this.items[this.cursor];
    }

    /**
     * Handles a pointer at (sysValueA, sysValueB), where -1 in either means no pointer input; it
     * lets handleScroll move the view, finds the tapped cell, then decides between moving the
     * cursor, toggling a mark and firing the soft-right command.
     */
    private void trackSelection(int delta) {
        if (this.items == null) {
            return;
        }

        this.handleScroll(this.bounds, this.contentHeight);
        int rowHeight = cellHeight + (this.padding << 1);
        this.computeVisibleRange();
        if (Widget.sysValueA != -1 && Widget.sysValueB != -1) {
            int previousCursor = -1;
            if (!this.isSingleItem() && this.containsPoint(Widget.sysValueA, Widget.sysValueB)) {
                // Unary minus binds before %, so with scrollOffset -50 and pitch 44 the top is
                // posY - 6 and the first row walked starts at visibleStart = 1 * columnCount.
                int top = this.posY - -this.scrollOffset % rowHeight;
                int index = this.visibleStart;
                rows:
                for (int row = 0; row < this.rowCount; ++row) {
                    int rowY = top + rowHeight * row;
                    for (int column = 0; column < this.columnCount && index <= this.lastIndex; ++index, ++column) {
                        // The column pitch is taken from rowHeight, which equals the column pitch
                        // while cellWidth and cellHeight are equal.
                        int cellX = this.posX + rowHeight * column + this.padding;
                        int cellY = rowY + this.padding;
                        // Each cell's hit area reaches 10 pixels beyond it on every side, and taps
                        // count only while scrollState is 0.
                        if (this.scrollState == 0 && Utils.pointInRect(Widget.sysValueA, Widget.sysValueB, cellX - 10, cellY - 10, cellWidth + 20, cellHeight + 20)) {
                            previousCursor = this.cursor;
                            this.cursor = index + this.baseIndex;
                            // Re-clamps the scroll for the new cursor and recomputes the visible
                            // range before anything acts on the hit.
                            this.clampScroll();
                            this.computeVisibleRange();
                            break rows;
                        }
                    }
                }
            }

            // Taps reach items only while this widget is the container's active one.
            if (this.container.activeId != this.groupId) {
                return;
            }

            if (previousCursor == -1 && !this.isSingleItem()) {
                return;
            }

            // In list mode the first tap on a cell moves the cursor and notifies the soft-left
            // command; a second tap on it toggles its mark when there is more than one slot,
            // otherwise it falls through to the soft-right command.
            if (this.lastIndex != this.firstIndex && this.slotMode < 0) {
                if (this.cursor != previousCursor) {
                    this.container.lastUpdateTime = GameLoopCanvas.nowMillis();
                    this.onChildChanged(this.softLeftCommand);
                    return;
                }

                if (this.itemCount > 1) {
                    this.toggleSlot(this.cursor);
                    return;
                }
            } else if (!this.containsPoint(Widget.sysValueA, Widget.sysValueB)) {
                return;
            }

            this.onChildChanged(this.softRightCommand);
        }
    }

    /**
     * Draws the frame in list mode, then either one placeholder cell when items is null or the
     * grid from the visible range, with item decorations, marks and the cursor, then the scroll
     * bar.
     */
    public final void paint(Graphics g) {
        Utils.resetClip(g);
        if (this.slotMode == -1) {
            Widget.paintNestedFrames(g, this.posX - 3, this.posY - 3, this.width + 6, this.height + 6, Widget.frameColors);
        }

        if (this.items == null) {
            Widget.paintColorBox(g, this.posX, this.posY, cellWidth, cellHeight, Widget.altColors);
            if (this.isInSameGroup()) {
                GameLevel.drawFrame(g, 8, this.posX - 4, this.posY - 4, cellWidth + 8, cellHeight + 8);
            }
            return;
        }

        int index = this.visibleStart;
        // A single-row view pages by windowStart rather than by scroll offset.
        if (this.rowCount == 1) {
            index = this.windowStart;
        }

        int rowHeight = cellHeight + (this.padding << 1);
        int top = this.posY - -this.scrollOffset % rowHeight;
        if (this.scrolling) {
            // Clips to the widget so partly scrolled rows and the two extra rows do not spill
            // outside it.
            g.setClip(this.posX, this.posY, this.width, this.height);
        }

        for (int row = 0; row < this.rowCount; ++row) {
            int rowY = top + rowHeight * row;

            for (int column = 0; column < this.columnCount && index <= this.lastIndex; ++index, ++column) {
                int cellX = this.posX + rowHeight * column + this.padding;
                int cellY = rowY + this.padding;
                Widget.paintColorBox(g, cellX, cellY, cellWidth, cellHeight, Widget.altColors);
                Actor item = this.items[index];
                if (this.slotMode == -1) {
                    if (item != null) {
                        if ((this.drawFlags & 1) != 0) {
                            item.render(g, cellX, cellY);
                        } else {
                            item.drawAt(g, cellX, cellY);
                        }

                        item.renderCooldown(g, cellX, cellY);

                        // Items lacking any of the required flags get an extra icon.
                        if ((this.requiredFlags & item.flags) != this.requiredFlags) {
                            Actor.renderIcon(g, cellX, cellY);
                        }

                        if (item.isActionItem() && ((ActionItem) item).needsRefresh) {
                            Utils.drawCursorFrame(g, cellX, cellY, cellWidth, cellHeight);
                        }

                        // Items with strength other than 100 and no target, and stunned items,
                        // each get a state icon.
                        if (item.strength != 100 && item.target == -1) {
                            Utils.drawStateIcon(g, 0, 64, cellX, cellY);
                        }

                        if (item.isStunned()) {
                            Utils.drawStateIcon(g, 4, 11, cellX, cellY);
                        }
                    }
                } else if (item == null) {
                    // Empty slot: show which kind of item belongs here.
                    if (this.slotMode >= 0 && this.slotMode <= 8) {
                        Utils.drawSymbol(g, 3, iconFrames[this.slotMode], cellX, cellY, 0);
                    } else if (this.slotMode >= 9 && this.slotMode <= 13) {
                        Utils.drawSymbol(g, 3, iconFramesAlt[this.slotMode - 9], cellX, cellY, 0);
                    } else if (this.slotMode >= 16 && this.slotMode <= 24) {
                        Utils.drawSymbol(g, 3, iconFrames[this.slotMode - 16], cellX, cellY, 0);
                    } else if (this.slotMode == 25) {
                        Utils.drawSymbol(g, 3, 10, cellX, cellY, 0);
                    }

                    Utils.drawSymbol(g, 1, 1, cellX, cellY);
                } else {
                    item.drawAt(g, cellX, cellY);
                    // Action items at level 0 outside mode 5 and unset object records are dimmed
                    // with an overlay.
                    if (item.isActionItem() && ((ActionItem) item).level == 0 && this.slotMode != 5 || item.isObjectRecord() && ((ObjectRecord) item).isUnset()) {
                        Utils.drawOverlay(g, 1, 1, cellX, cellY, 2147418112);
                    }
                }

                // Marks and the cursor are drawn only when isInSameGroup holds.
                if (this.isInSameGroup()) {
                    if (this.containsSlot(index)) {
                        GameLevel.drawFrame(g, 6, cellX - 4, cellY - 4, cellWidth + 8, cellHeight + 8);
                    }

                    if (this.cursor == index) {
                        this.cursorX = cellX;
                        this.cursorY = cellY;
                        // The frame is normal for idleTicks 0 to 5 of every 10 and one pixel
                        // larger on each side for 6 to 9, so it pulses while the cursor rests;
                        // movement resets the count.
                        if (this.idleTicks % 10 <= 5) {
                            GameLevel.drawFrame(g, 8, cellX - 4, cellY - 4, cellWidth + 8, cellHeight + 8);
                        } else {
                            GameLevel.drawFrame(g, 8, cellX - 4 - 1, cellY - 4 - 1, cellWidth + 8 + 2, cellHeight + 8 + 2);
                        }
                    }

                    // In touch or pointer mode a hint icon sits on the cursor cell when it holds a
                    // usable, non-extended action item.
                    if (this.cursor == index && (Utils.touchMode || Utils.pointerMode) && item != null && item.isActionItem() && !((ActionItem) item).isUnusable() && !((ActionItem) item).extended) {
                        Utils.iconSheets[5].drawFrame(g, 57, cellX + 6, cellY - 6, 0);
                    }
                }
            }
        }

        // Painted in every case, after which the clip is reset again.
        paintScrollBar(g, this.bounds, this.contentHeight, this.scrollOffset);
        Utils.resetClip(g);
    }

    /**
     * Returns true when the cursor lies outside visibleStart to visibleEnd, which may be stretched
     * one row further, and false for a single-item view; paintTooltip hides the text and
     * scrollPage scrolls only when it is true.
     */
    private boolean canMove(boolean includeNextRow) {
        if (this.isSingleItem()) {
            return false;
        } else {
            int extra = includeNextRow ? this.columnCount : 0;
            if (this.visibleStart <= this.cursor && this.visibleEnd + extra > this.cursor) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * True unless the range holds more than one index and slotMode is negative.
     */
    private boolean isSingleItem() {
        if (this.lastIndex != this.firstIndex && this.slotMode < 0) {
            return false;
        }

        return true;
    }

    /**
     * Scrolls only when the cursor is out of view; up puts the cursor's row at the top and down
     * puts its bottom at the bottom edge. Example: cursor 9, 4 columns, pitch 44 and bounds[3] 88
     * give 88 - 3 * 44 = -44 going down, then the offset is clamped to the content.
     */
    private void scrollPage(boolean up) {
        this.clampScroll();
        if (this.canMove(false)) {
            int rowHeight = cellHeight + (this.padding << 1);
            if (up) {
                this.scrollOffset = -(this.cursor / this.columnCount * rowHeight);
            } else {
                this.scrollOffset = this.bounds[3] - (this.cursor / this.columnCount + 1) * rowHeight;
            }

            if (this.bounds[3] < this.contentHeight) {
                if (this.scrollOffset > 0) {
                    this.scrollOffset = 0;
                } else if (this.scrollOffset < this.bounds[3] - this.contentHeight) {
                    this.scrollOffset = this.bounds[3] - this.contentHeight;
                }
            } else {
                this.scrollOffset = 0;
            }

        }
    }

    /**
     * While scrollState is 0 the first row pins the view to the top and the last row to the
     * bottom; afterwards scrollOffset lies between bounds[3] - contentHeight and 0, and is 0 when
     * the content fits.
     */
    private void clampScroll() {
        if (this.hasPreviousPage() && this.scrollState == 0) {
            this.scrollOffset = 0;
        } else if (this.isAtLastPage() && this.scrollState == 0) {
            this.scrollOffset = this.bounds[3] - this.contentHeight;
        }

        if (this.bounds[3] < this.contentHeight) {
            if (this.scrollOffset > 0) {
                this.scrollOffset = 0;
            } else if (this.scrollOffset < this.bounds[3] - this.contentHeight) {
                this.scrollOffset = this.bounds[3] - this.contentHeight;
            }
        } else {
            this.scrollOffset = 0;
        }

    }

    /**
     * Rounds to whole rows before multiplying: scrollOffset -50, pitch 44, 4 columns and bounds[3]
     * 88 give start 50 / 44 * 4 = 4 and end 138 / 44 * 4 = 12.
     */
    private void computeVisibleRange() {
        int rowHeight = cellHeight + (this.padding << 1);
        this.visibleStart = -this.scrollOffset / rowHeight * this.columnCount;
        this.visibleEnd = (-this.scrollOffset + this.bounds[3]) / rowHeight * this.columnCount;
    }

    /**
     * Rebuilds the info text only while this widget is active on the current level, otherwise
     * clearing the idle count and restarting the tooltip delay; movement, select and pointer
     * handling below run in either case.
     */
    public final void handleCommand(int delta) {
        if (this.items == null) {
            return;
        }

        refreshInfo:
        {
            if (this.container != null) {
                if (this.container.activeId != this.groupId || !this.container.isCurrentLevel()) {
                    this.idleTicks = 0;
                    this.container.lastUpdateTime = GameLoopCanvas.nowMillis();
                    this.lastCursor = -1;
                    break refreshInfo;
                }
            }

            if (this.cursor != this.lastCursor) {
                this.lastCursor = this.cursor;
            }

            int mode = this.infoMode;
            String noInfo = "";
            String info;
            // The info text is built only while bit 1 of infoMode is clear; otherwise it is empty.
            if (this.items != null && (mode & 1) == 0) {
                Actor item = this.items[this.cursor];
                if (item != null) {
                    int type = item.getType();
                    String details = "";
                    if ((mode & 2) != 0) {
                        // Bit 2 adds the name or a full description; usable action items are
                        // described only when neither touch nor pointer mode is on, and otherwise
                        // show their name.
                        if (item.isActionItem() && !((ActionItem) item).isUnusable() && !((ActionItem) item).extended && !Utils.touchMode && !Utils.pointerMode) {
                            // On level 12 the carousel with id 3 at index 1 describes the action
                            // item against the owner scene instead of the parent scene.
                            if (this.container.levelId == 12 && ((CarouselMenu) this.container.findEntityById(3)).getSelectedIndex() == 1) {
                                details = new StringBuffer().append(details).append(Utils.describeItem((ActionItem) item, this.container.ownerScene)).toString();
                            } else {
                                details = new StringBuffer().append(details).append(Utils.describeItem((ActionItem) item, this.container.parentScene)).toString();
                            }
                        } else if (item.isObjectRecord()) {
                            details = new StringBuffer().append(details).append(Utils.describeRecord((ObjectRecord) item)).toString();
                        } else if (item.isTextItem()) {
                            details = new StringBuffer().append(details).append(item.name).toString();
                            details = new StringBuffer().append(details).append("\n").append(((TextItem) item).getPhase()).append(Utils.getString(669)).toString();
                        } else {
                            details = new StringBuffer().append(details).append(item.name).toString();
                        }
                    }

                    if (item.dead) {
                        details = new StringBuffer().append(details).append("\n").append(Utils.getString(1219)).toString();
                    }

                    if ((mode & 512) != 0 && item.getDescription() != null) {
                        // The description gets a leading newline only when text already precedes
                        // it.
                        details = new StringBuffer().append(details).append(details.equals("") ? item.getDescription() : new StringBuffer().append("\n").append(item.getDescription()).toString()).toString();
                    }

                    if ((mode & 256) != 0) {
                        details = new StringBuffer().append(details).append("\n").append(Utils.getString(1419)).append(": ").append(item.extraFlags).append(Utils.getString(Utils.statusLabels[item.stateFlags])).toString();
                    }

                    if ((mode & 4) != 0) {
                        details = new StringBuffer().append(details).append("\n").append(item.extraFlags).append(Utils.formatNumber(item.stateFlags)).toString();
                        if (item.stateFlags == 6) {
                            details = new StringBuffer().append(details).append("\n").append(Utils.getString(949)).append(Utils.formatRange(item.range)).toString();
                        }
                    }

                    if ((mode & 8) != 0) {
                        switch (type) {
                            case 2:
                                details = new StringBuffer().append(details).append("\n").append(Utils.getString(1417)).append(": ").append(((Attack) item).getBonus()).append(Utils.formatNumber(1)).toString();
                                break;
                            case 3:
                                details = new StringBuffer().append(details).append("\n").append(Utils.getString(1417)).append(": ").append(((ActionItem) item).getBonus()).append(Utils.formatNumber(1)).toString();
                                break;
                            case 9: {
                                StringBuffer buffer = new StringBuffer().append(details).append("\n").append(Utils.getString(1416)).append(": ").append(((ObjectRecord) item).getBonus());
                                int recordIndex = ((ObjectRecord) item).kind;
                                // The number is the byte at offset 4 of the record's data for its
                                // kind, masked to 0 to 255.
                                details = buffer.append(Utils.formatNumber(GameLoopCanvas.peekByte(ObjectRecord.data, ObjectRecord.offsets[recordIndex] + 4) & 0xff)).toString();
                                break;
                            }
                            default:
                                break;
                        }
                    }

                    if ((mode & 16) != 0) {
                        switch (type) {
                            case 3: {
                                ActionItem actionItem = (ActionItem) item;
                                if (actionItem.isReady()) {
                                    // Levels are shown in tenths, so level 57 out of 100 reads
                                    // 5/10.
                                    details = new StringBuffer().append(details).append("\n").append(actionItem.level / 10).append("/").append(actionItem.maxLevel / 10).toString();
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }

                    if ((mode & 1024) != 0 && item.speed != 0) {
                        details = new StringBuffer().append(details).append("\n").append(Utils.getString(1168)).append(item.speed).toString();
                    }

                    info = details;
                } else if (item == null) {
                    // An empty cell shows help for its mode; modes 14, 15 and 26 share one string,
                    // and other modes outside the listed ranges show nothing.
                    if (this.slotMode >= 0 && this.slotMode <= 8) {
                        noInfo = Utils.getString(helpIds[this.slotMode]);
                    } else if (this.slotMode >= 9 && this.slotMode <= 12) {
                        noInfo = Utils.getString(757);
                    } else if (this.slotMode == 25) {
                        noInfo = Utils.getString(1399);
                    } else if (this.slotMode == 13) {
                        noInfo = Utils.getString(758);
                    } else if (this.slotMode != 14 && this.slotMode != 15 && this.slotMode != 26) {
                        if (this.slotMode >= 16 && this.slotMode <= 24) {
                            noInfo = Utils.getString(helpIds[this.slotMode - 16]);
                        }
                    } else {
                        noInfo = Utils.getString(759);
                    }

                    info = noInfo;
                } else {
                    info = this.text;
                }
            } else {
                info = noInfo;
            }

            // Wraps to 600 pixels and measures only when the text changes, so an unchanged cursor
            // costs no layout work.
            if (this.text == null || !this.text.equals(info)) {
                this.text = info;
                this.label = Utils.fonts[0].wrapText(this.text, 600);
                Utils.fonts[0].measure(this.label);
                this.labelWidth = MarkupTextFont.maxLineWidth;
                this.labelHeight = MarkupTextFont.totalHeight;
            }
        }

        // Refreshed from the cursor before this call's movement.
        this.initialized = this.hasPreviousPage();
        this.configured = this.isAtLastPage();
        boolean moved = false;
        // Code 1 moves the cursor up one row, refused on the first row; the page start follows but
        // never goes before firstIndex.
        if (Widget.isPassable(1) && !this.hasPreviousPage()) {
            this.cursor -= this.columnCount;
            if (this.cursor < this.windowStart) {
                this.windowStart -= this.columnCount;
                if (this.windowStart < this.firstIndex) {
                    this.windowStart = this.firstIndex;
                }
            }

            moved = true;
            this.scrollPage(true);
        }

        if (Widget.isPassable(2)) {
            this.cursor += this.columnCount;
            // Overshooting the end lands on lastIndex when the range has a second row, otherwise
            // the move is undone: range 0 to 9 with 4 columns takes cursor 7 to 9, range 0 to 2
            // keeps cursor 1.
            if (this.cursor > this.lastIndex) {
                if (this.firstIndex + this.columnCount <= this.lastIndex) {
                    this.cursor = this.lastIndex;
                } else {
                    this.cursor -= this.columnCount;
                }
            }

            // Moves the page one row on once the cursor passes its last row.
            int row = (this.cursor - this.windowStart) / this.columnCount;
            if (row >= this.rowCount) {
                this.windowStart += this.columnCount;
            }

            moved = true;
            this.scrollPage(false);
        }

        // Code 4 moves right; at a row end with wrapAround 0 it returns to the row's first cell.
        // Example with 4 columns from 0: cursor 7 goes to 4, and cursor 9 at lastIndex counts as a
        // row end and goes to 8.
        if (Widget.isPassable(4)) {
            boolean atRowEnd;
            if (this.cursor == this.lastIndex) {
                atRowEnd = true;
            } else {
                int offset = this.cursor - this.firstIndex;
                int rowStart = offset / this.columnCount * this.columnCount;
                atRowEnd = offset - rowStart == this.columnCount - 1;
            }

            if (atRowEnd && this.wrapAround == 0) {
                this.cursor = this.firstIndex + (this.cursor - this.firstIndex) / this.columnCount * this.columnCount;
            } else if (this.cursor < this.lastIndex) {
                this.cursor++;
            }

            moved = true;
        }

        // Code 3 moves left; at a row start with wrapAround 0 it jumps to the row's end, clamped
        // to lastIndex, so cursor 8 in range 0 to 9 goes to 11 and then 9.
        if (Widget.isPassable(3)) {
            int offset = this.cursor - this.firstIndex;
            if (offset / this.columnCount * this.columnCount == offset && this.wrapAround == 0) {
                this.cursor += this.columnCount - 1;
                if (this.cursor > this.lastIndex) {
                    this.cursor = this.lastIndex;
                }
            } else if (this.cursor > this.firstIndex) {
                this.cursor--;
            }

            moved = true;
        }

        // Any movement restarts the tooltip delay and the pulse and notifies the soft-left
        // command.
        if (moved) {
            this.container.lastUpdateTime = GameLoopCanvas.nowMillis();
            this.idleTicks = 0;
            this.onChildChanged(this.softLeftCommand);
        } else {
            this.idleTicks++;
        }

        // Key 5 toggles the cursor's mark when there is more than one mark slot and fires the
        // soft-right command otherwise.
        if (GameLoopCanvas.isKeyPressed(5)) {
            if (this.itemCount > 1) {
                this.toggleSlot(this.cursor);
            } else {
                this.onChildChanged(this.softRightCommand);
            }
        }

        this.trackSelection(delta);
    }

    /**
     * Draws the wrapped info text centred under the cursor cell once a second has passed since the
     * last change, and only while the cursor is within the visible rows or the row after them.
     */
    public final void paintTooltip(Graphics g) {
        if (GameLoopCanvas.nowMillis() - this.container.lastUpdateTime < 1000L) {
            return;
        }

        if (this.canMove(true)) {
            return;
        }

        if (this.text != null && !this.text.equals("")) {
            // Right shift applies after the subtraction: a 100-pixel label under a 24-pixel cell
            // starts (32 - 100) >> 1 = -34 pixels from the cell's frame.
            int labelX = this.cursorX + (cellWidth + 8 - this.labelWidth >> 1);
            int labelY = this.cursorY + (cellHeight + 8);
            Utils.drawLabel(g, this.label, labelX, labelY, this.cursorY, this.labelWidth, this.labelHeight);
        }
    }

    public final void addInfoFlags(int infoFlags) {
        this.infoMode |= infoFlags;
    }

    /**
     * Sets the mode to 514, bits 2 and 512, which also clears bit 1 so name and description are
     * shown.
     */
    public final void setDefaultInfoMode(int unused) {
        this.infoMode = 514;
    }

    /**
     * Uses the keyboard page at windowStart, not the scroll offset, and returns null outside the
     * range or the page. Example: windowStart 0, 4 columns, pitch 44, padding 10 and index 5 give
     * posX + 54, posY + 54.
     */
    public final int[] getBounds(int index) {
        if (index <= this.lastIndex && index >= this.firstIndex) {
            if (index >= this.windowStart && index <= this.windowStart + (this.rowCount * this.columnCount - 1)) {
                int rowHeight = cellHeight + (this.padding << 1);
                int columnWidth = cellWidth + (this.padding << 1);
                int x = (index - this.windowStart) % this.columnCount * columnWidth + this.padding;
                int y = (index - this.windowStart) / this.columnCount * rowHeight + this.padding;
                x += this.posX;
                y += this.posY;
                return new int[]{x, y, cellWidth, cellHeight};
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Checks the whole array, not just the shown range.
     */
    public final boolean isEmpty() {
        if (this.items != null) {
            for (int index = 0; index < this.items.length; ++index) {
                if (this.items[index] != null) {
                    return false;
                }
            }
        }

        return true;
    }

    public final boolean isSelected(int index) {
        return this.containsSlot(index);
    }

    /**
     * Takes the first item in range with the given uid, moves the cursor to it, toggles its mark,
     * so a second call unmarks it, and pages forward to it.
     */
    public final boolean selectItemById(int id) {
        if (this.items == null) {
            return false;
        } else {
            for (int index = this.firstIndex; index <= this.lastIndex; ++index) {
                if (this.items[index] != null && this.items[index].uid == id) {
                    this.cursor = index;
                    this.toggleSlot(index);
                    this.keepVisible(index);
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Only pages forward. Example: windowStart 0 with 4 columns and 2 rows ends at 8; index 13
     * gives (13 - 8) / 4 + 1 = 2 rows, so windowStart becomes 8.
     */
    private void keepVisible(int index) {
        int windowEnd;
        if (index >= (windowEnd = this.columnCount * this.rowCount + this.windowStart)) {
            int rows = (index - windowEnd) / this.columnCount + 1;
            this.windowStart += rows * this.columnCount;
        }

    }

    public final int[] getCursorBounds() {
        return this.getBounds(this.cursor);
    }

    public final Actor[] getItems() {
        return this.items;
    }

    /**
     * Indexes outside the range are ignored.
     */
    public final void setCursor(int index) {
        if (index >= this.firstIndex && index <= this.lastIndex) {
            this.cursor = index;
            this.keepVisible(index);
        }
    }

    /**
     * Afterwards only items with flag bit 16 can be marked, and action items of level 3 or more
     * are refused.
     */
    public final void resetTint(int unused) {
        this.flags = 16;
    }

    /**
     * Restores the full mask and frees every mark; slotIndexes must be allocated when itemCount is
     * above 0.
     */
    public final void reset() {
        this.flags = 16777215;

        for (int slot = 0; slot < this.itemCount; ++slot) {
            this.slotIndexes[slot] = -1;
        }

    }

    public final int getMode() {
        return this.slotMode;
    }

    /**
     * Afterwards list mode marks every item lacking flag bit 8192 with an extra icon.
     */
    public final void setHighlight(int unused) {
        this.requiredFlags = 8192;
    }
}
