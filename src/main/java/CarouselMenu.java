/*
 * A horizontal tab bar widget. The constructor reads up to ten pairs of label and frame id from a
 * level record, relayout and layoutItems size the tabs and their touch boxes, and paint draws the
 * tabs overlapping with the selected one on top. onLayout finds the FrameWidget for each frame id
 * in the level. A change of selection by key step, touch or setSelectedIndex calls
 * layoutChildren(true) on the old tab's frame and layoutChildren(false) on the new one, anchored
 * just below the bar. disableItem and enableItem switch tabs off and on and redo the sizing.
 */
import javax.microedition.lcdui.Graphics;

public final class CarouselMenu extends Widget {
    private int selectedColor;
    private int normalColor;
    private int selectedIndex;
    private String[] labels;
    private int[] itemIds;
    private Widget[] items;
    private byte[] enabledFlags;
    private int itemCount;
    private int menuMode;
    private int itemWidth;
    private int minItemWidth;
    private int itemStep;
    private boolean translateLabels;
    private int defaultItemId;
    private Widget defaultItem;
    private static int[] palette2 = {-2709872, -16777216, -24040, -16777216};
    /**
     * Touch box for each tab as {x, y, width, height}, built on first use by layoutItems and
     * refreshed by relayout.
     */
    private int[][] positions;

    /**
     * Key 3 moves the selection toward lower indices and key 4 toward higher ones; both wrap
     * around.
     */
    public final void handleCommand(int param) {
        if (isPassable(3)) {
            moveSelection(true);
        }
        if (isPassable(4)) {
            moveSelection(false);
        }
        // Only when menuMode is 1 does this drop the level's focus and refocus its first entity.
        if (menuMode == 1 && !hasFlag(2) && downNeighborId <= 0 && isPassable(2)) {
            container.focusEntity = null;
            container.selectFirstEntity();
        }
        if (positions == null) {
            layoutItems();
        }
        int touched = -1;
        // sysValueA and sysValueB are tested as a point against each tab box. The first hit wins,
        // and the pointer state and the sys values are cleared at once.
        for (int i = 0; i < itemCount; i++) {
            if (Utils.isPointInside(sysValueA, sysValueB, positions[i])) {
                touched = i;
                GameLoopCanvas.clearPointerState();
                Widget.resetSysValues();
                break;
            }
        }
        // Touching no tab, or the tab already selected, changes nothing.
        if (touched != -1 && touched != selectedIndex) {
            if (items[selectedIndex] != null) {
                ((FrameWidget) items[selectedIndex]).layoutChildren(true, posX, posY + height);
            }
            selectedIndex = touched;
            if (items[selectedIndex] != null) {
                ((FrameWidget) items[selectedIndex]).layoutChildren(false, posX, posY + height);
            }
        }
    }

    /**
     * Record layout: d[13] is the selected label color, d[14] the normal color and d[15] the menu
     * mode. d[36] above zero turns on label formatting, d[37] is the default item id, and d[16] to
     * d[35] hold ten pairs of label text id and frame id.
     */
    CarouselMenu(short[] data, GameLevel level) {
        selectedColor = 0;
        normalColor = 0;
        selectedIndex = 0;
        labels = null;
        itemIds = null;
        items = null;
        itemCount = 0;
        menuMode = 0;
        minItemWidth = 0;
        CarouselMenu me = this;
        container = level;
        short[] d = data;
        me.loadFromData(d);
        me.selectedColor = d[13];
        me.normalColor = d[14];
        me.menuMode = d[15];
        me.translateLabels = d[36] > 0;
        me.defaultItemId = d[37];
        me.labels = new String[10];
        me.itemIds = new int[10];
        me.enabledFlags = new byte[10];
        me.itemCount = 0;
        
        // A pair with a negative label id is skipped and later pairs move down, so tab indices
        // have no gaps. Example: label ids 5, -1 and 7 in the first three pairs give tabs 0 and 1,
        // for ids 5 and 7.
        for (int i = 0; i < 10; i++) {
            int off = 16 + (i << 1);
            short id;
            if ((id = d[off]) >= 0) {
                me.labels[me.itemCount] = Utils.translate(d[off], me.container.parentScene);
                Utils.fonts[0].measure(me.labels[me.itemCount]);
                // The widest label plus 20 pixels of padding becomes the smallest width any tab
                // may have.
                int w = Utils.fonts[0].maxLineWidth + 20;
                if (w > me.minItemWidth) {
                    me.minItemWidth = w;
                }
                me.itemIds[me.itemCount] = d[off + 1];
                me.enabledFlags[me.itemCount] = 1;
                me.itemCount++;
            }
        }
        me.relayout(me.itemCount);
        // Frame slots stay null until onLayout finds the frames in the level.
        me.items = new Widget[me.itemCount];
    }

    CarouselMenu() {
        selectedColor = 0;
        normalColor = 0;
        selectedIndex = 0;
        labels = null;
        itemIds = null;
        items = null;
        itemCount = 0;
        menuMode = 0;
        minItemWidth = 0;
    }

    /**
     * Touch boxes split the full width evenly among the enabled tabs in index order, and a
     * disabled tab gets a zero-width box at the current x. Example: width 240 and four tabs with
     * tab 1 disabled give a step of 80 and boxes at posX, posX+80 (width 0), posX+80 and posX+160.
     */
    private void layoutItems() {
        if (positions == null) {
            positions = new int[itemCount][4];
        }
        int visibleCount = itemCount;
        int i;
        for (i = 0; i < itemCount; i++) {
            if (enabledFlags[i] == 0) {
                visibleCount--;
            }
        }
        if (visibleCount <= 0) {
            return;
        }
        int step = width / visibleCount;
        int yPos = height;
        int xStart = posX;
        int yStart = posY;
        for (i = 0; i < itemCount; i++) {
            if (enabledFlags[i] == 0) {
                positions[i][0] = xStart;
                positions[i][1] = yStart;
                positions[i][2] = 0;
                positions[i][3] = yPos;
                continue;
            }
            positions[i][0] = xStart;
            positions[i][1] = yStart;
            positions[i][2] = step;
            positions[i][3] = yPos;
            xStart += step;
        }
    }

    /**
     * Each tab is at least minItemWidth wide; when that is more than the even share, tabs are
     * placed itemStep apart and overlap. Example: width 240, count 3 and minItemWidth 100 give
     * perItem 80 and itemWidth 100, an excess of 20, 20 % 3 = 2 > 1 so extra is 1, and itemStep =
     * 80 - (6 + 1) = 73.
     */
    private void relayout(int count) {
        int perItem;
        // With no item enabled the widths keep their last values, as the boxes do in layoutItems.
        if (count <= 0) {
            return;
        }
        if ((perItem = width / count) < minItemWidth) {
            itemWidth = minItemWidth;
        } else {
            itemWidth = perItem;
        }
        int d;
        int extra = ((d = itemWidth - perItem) % count > (count >> 1)) ? 1 : 0;
        itemStep = perItem - ((itemWidth - perItem) / count + extra);
        layoutItems();
    }

    /**
     * Walks from the last tab down, so the highest index lands at the right edge. Each enabled tab
     * takes the next slot, and so does the selected tab whether or not it is enabled; the selected
     * tab is drawn last so that it covers the neighbours it overlaps.
     */
    public final void paint(Graphics g) {
        int normalIdx = 0;
        int selIdx = 0;
        for (int i = itemCount - 1; i >= 0; i--) {
            if (i == selectedIndex) {
                selIdx = normalIdx++;
            } else if (enabledFlags[i] != 0) {
                paintItem(g, i, normalIdx++, false);
            }
        }
        paintItem(g, selectedIndex, selIdx, true);
    }

    private void paintItem(Graphics g, int idx, int pos, boolean sel) {
        int c = normalColor;
        if (sel) {
            c = selectedColor;
        }

        // optPal, which is passed to paintButton, is true when isInSameGroup holds; otherwise it
        // is true only when menuMode is 0.
        boolean optPal = false;
        if (!isInSameGroup()) {
            if (menuMode == 0) {
                optPal = true;
            }
        } else {
            optPal = true;
        }
        boolean selPal = optPal;

        int iW = itemWidth;
        // Slot 0 sits flush with the right edge, and each further slot moves itemStep to the left.
        int x = posX + width - iW - itemStep * pos;
        int y = posY;
        int wid = iW;
        int ht = height;

        paintButton(g, x, y, wid, ht, sel, selPal);
        
        if (Utils.fonts[0] != null) {
            int fx = computeTileX(x, wid);
            int fy = computeTileY(y, ht);
            String lbl = labels[idx];
            // With formatting on, the stored label goes through Utils.formatText against the
            // level's scene on every paint.
            if (translateLabels) {
                lbl = Utils.formatText(labels[idx], container.parentScene);
            }
            Utils.drawText(g, Utils.fonts[0], c, lbl, fx, fy, super.mode, false);
        }
    }

    public final void onUpdate() {
        labels = null;
        itemIds = null;
        items = null;
    }

    /**
     * Only entities of type 9 are kept as frames; an id with no entity, or with one of another
     * type, leaves that slot null. The selected tab's frame gets false and the rest get true.
     */
    public final void onLayout() {
        if (itemIds != null) {
            for (int i = 0; i < itemCount; i++) {
                Widget w = container.findEntityById(itemIds[i]);
                if (w != null && w.type == 9) {
                    if (i == selectedIndex) {
                        FrameWidget f = (FrameWidget) w;
                        f.layoutChildren(false, posX, posY + height);
                    } else {
                        FrameWidget f = (FrameWidget) w;
                        f.layoutChildren(true, posX, posY + height);
                    }
                    items[i] = w;
                }
            }
        }
        // The default item, if found, is passed to onChildChanged after the frames are set up.
        if (container != null) {
            defaultItem = container.findEntityById(defaultItemId);
            if (defaultItem != null) {
                onChildChanged(defaultItem);
            }
        }
    }

    public final int getMode() {
        return menuMode;
    }

    public final void setMode(int m) {
        menuMode = m;
    }

    public final int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * The search skips tabs whose flag is not 1 and wraps at both ends. The current tab is checked
     * last, so when no other tab is enabled the index stays put after itemCount tries. Example:
     * with four tabs, index 0 and a forward step, next goes to -1 and wraps to 3.
     */
    private void moveSelection(boolean fwd) {
        if (items[selectedIndex] != null) {
            FrameWidget f = (FrameWidget) items[selectedIndex];
            f.layoutChildren(true, posX, posY + height);
        }
        int next = selectedIndex;
        int tries = 0;
        while (true) {
            if (fwd) {
                next--;
            } else {
                next++;
            }
            if (next < 0) {
                next = itemCount - 1;
            } else if (next >= itemCount) {
                next = 0;
            }
            if (enabledFlags[next] == 1) {
                selectedIndex = next;
                break;
            }
            if (++tries >= itemCount) {
                break;
            }
        }
        if (items[selectedIndex] != null) {
            FrameWidget f = (FrameWidget) items[selectedIndex];
            f.layoutChildren(false, posX, posY + height);
        }
    }

    public final void setSelectedIndex(int idx) {
        if (idx >= 0 && idx < itemCount) {
            // As in the touch and step paths, a tab without a frame has nothing to lay out.
            FrameWidget f = (FrameWidget) items[selectedIndex];
            if (f != null) {
                f.layoutChildren(true, posX, posY + height);
            }
            selectedIndex = idx;
            f = (FrameWidget) items[selectedIndex];
            if (f != null) {
                f.layoutChildren(false, posX, posY + height);
            }
        }
    }

    public final boolean isSelected(int key) {
        int i = 0;
        if (selectedIndex == key) {
            i = 1;
        }
        if (i != 0) {
            return true;
        }
        return false;
    }

    /**
     * Counts the enabled flags over all ten entries, then resizes. If the selected tab was
     * disabled, the selection steps toward higher indices to the next enabled tab.
     */
    public final void disableItem(int idx) {
        if (idx >= 0 && idx < itemCount) {
            enabledFlags[idx] = 0;
            int cnt = 0;
            int i;
            for (i = 0; i < 10; i++) {
                if (enabledFlags[i] == 1) {
                    cnt++;
                }
            }
            relayout(cnt);
            if (idx == selectedIndex) {
                moveSelection(false);
            }
        }
    }

    /**
     * Enabling a tab resizes the tabs but leaves the selection where it was.
     */
    public final void enableItem(int idx) {
        if (idx >= 0 && idx < itemCount) {
            enabledFlags[idx] = 1;
            int cnt = 0;
            int i;
            for (i = 0; i < 10; i++) {
                if (enabledFlags[i] == 1) {
                    cnt++;
                }
            }
            relayout(cnt);
        }
    }
}
