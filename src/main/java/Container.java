/*
 * A button widget that draws a framed label and, when its keys or a pointer tap trigger it,
 * dispatches its selected ScriptCommand and can close its level. layoutMode sets both which keys
 * fire it and where it sits: modes 0 and 2 at the bottom-left of a 640-wide, 360-high area, mode 1
 * at the bottom-right, and mode 3 at its own position and size. handleCommand rebuilds that
 * rectangle on each call, pads it into a hit box, and fires when the positions in sysValueE/F and
 * then sysValueA/B both land inside. onLayout turns the stored ids into widgets, and onUpdate
 * clears them again.
 */
import javax.microedition.lcdui.Graphics;

public final class Container extends Widget {
    /**
     * -1 means no text was assigned.
     */
    private int textId;
    private String text;
    private int textStyle;
    private int layoutMode;
    /**
     * Id resolved into selectedItem by onLayout.
     */
    private int selectIndex;
    private Widget selectedItem;
    private MarkupTextFont font;
    private int textWidth;
    private int textHeight;
    private boolean closeOnSelect;
    /**
     * Rectangle from the last paint, returned by getBounds.
     */
    private int[] drawBounds;
    private int linkIndex;
    private Widget linkedItem;
    private boolean hovered;
    /**
     * Pointer hit box, rebuilt on every handleCommand call.
     */
    private int[] hitBounds;

    Container() {
        this.textId = -1;
        this.textStyle = 0;
        this.layoutMode = 0;
        this.selectIndex = -1;
        this.closeOnSelect = false;
        this.drawBounds = new int[4];
        this.hovered = false;
        this.hitBounds = new int[4];
    }

    /**
     * After loadFromData, indices 13 to 18 hold the text id, text style, layout mode, selected id,
     * close flag (positive means close) and linked id. Text is measured only when the id is not
     * negative.
     */
    Container(short[] data, GameLevel level) {
        this.textId = -1;
        this.textStyle = 0;
        this.layoutMode = 0;
        this.selectIndex = -1;
        this.closeOnSelect = false;
        this.drawBounds = new int[4];
        this.hovered = false;
        this.hitBounds = new int[4];
        this.container = level;
        loadFromData(data);
        this.textId = data[13];
        this.font = Utils.fonts[0];
        this.linkIndex = data[18];
        if (this.textId >= 0) {
            this.text = Utils.getString(this.textId);
            // The width comes from the static getMaxLineWidth right after measuring, so these two
            // calls are kept together.
            this.font.measure(this.text);
            this.textWidth = MarkupTextFont.getMaxLineWidth();
            this.textHeight = this.font.getLineHeight();
        }

        this.textStyle = data[14];
        this.layoutMode = data[15];
        this.selectIndex = data[16];
        this.closeOnSelect = data[17] > 0;
    }

    /**
     * The key path and the pointer path run independently, so both can fire in one call.
     */
    public final void handleCommand(int action) {
        // Each layout mode listens to its own keys. Mode 0 also fires in level 10 while the
        // container's mode is 0 and entity 2 has no options.
        if (this.layoutMode == 0
                && (
                Widget.isPassable(18)
                        || Widget.isPassable(5)
                        && this.container.mode == 0
                        && this.container.levelId == 10
                        && !((TextWidget) this.container.findEntityById(2))
                        .hasOptions())) {
            this.fireAction();
        }

        if (this.layoutMode == 1 && GameLoopCanvas.isKeyPressed(19)) {
            this.fireAction();
        }

        // Mode 2 answers any of keys 5, 18 and 19; mode 1 answers 19 and mode 3 answers 5.
        if (this.layoutMode == 2
                && (
                GameLoopCanvas.isKeyPressed(5)
                        || GameLoopCanvas.isKeyPressed(18)
                        || GameLoopCanvas.isKeyPressed(19))) {
            this.fireAction();
        }

        if (this.layoutMode == 3 && GameLoopCanvas.isKeyPressed(5)) {
            this.fireAction();
        }

        // The default pads the text by 30 on each side and 8 above and below; a 100 by 20 text
        // gives a 160 by 36 box.
        int x = super.posX - 30;
        int y = this.posY - 8;
        int w = this.textWidth + 60;
        int h = this.textHeight + 16;
        // With a text height of 20, h is 36 and the box starts at y 324.
        if (this.layoutMode == 0 || this.layoutMode == 2) {
            x = 0;
            y = 360 - h;
        }

        if (this.layoutMode == 1) {
            x = 640 - w;
            y = 360 - h;
        }

        if (this.layoutMode == 3) {
            x = super.posX;
            y = this.posY;
            w = super.width;
            h = super.height;
        }

        // Outside the mode-0 level 10 case, mode 0 grows 16 up and right, mode 1 grows 16 up and
        // left, and the others grow 8 on every side. In that case every mode grows 8 on every
        // side.
        if (this.container == null
                || this.container.mode != 0
                || this.container.levelId != 10) {
            if (this.layoutMode == 0) {
                y -= 16;
                w += 16;
                h += 16;
            } else if (this.layoutMode == 1) {
                x -= 16;
                y -= 16;
                w += 16;
                h += 16;
            } else {
                x -= 8;
                y -= 8;
                w += 16;
                h += 16;
            }
        } else {
            x -= 8;
            y -= 8;
            w += 16;
            h += 16;
        }

        this.hitBounds[0] = x;
        this.hitBounds[1] = y;
        this.hitBounds[2] = w;
        this.hitBounds[3] = h;
        // Hover latches once the sysValueE/F position falls inside, and it stays set across calls.
        if (Utils.isPointInside(Widget.sysValueE, Widget.sysValueF, this.hitBounds)) {
            this.hovered = true;
        }

        // In container mode 1, modes 0 and 1 open screens 5 and 19 instead of dispatching, and
        // modes 2 and 3 do nothing.
        if (Utils.isPointInside(Widget.sysValueA, Widget.sysValueB, this.hitBounds) && this.hovered) {
            if (this.container != null && this.container.mode == 1) {
                if (this.layoutMode == 0) {
                    GameLoopCanvas.clearPointerState();
                    Utils.refreshScreen();
                    Utils.openScreen(5);
                } else if (this.layoutMode == 1) {
                    GameLoopCanvas.clearPointerState();
                    Utils.refreshScreen();
                    Utils.openScreen(19);
                }
            } else {
                this.fireAction();
            }

            // In level 56, a mode 3 button in group 12 moves focus to the entity that
            // findEntityByType returns for type 4.
            if (this.container != null
                    && this.container.levelId == 56
                    && this.layoutMode == 3
                    && this.groupId == 12) {
                this.container
                        .setFocusEntity(this.container.findEntityByType(4));
            }

            // Clearing pointer state and sys values consumes the tap.
            GameLoopCanvas.clearPointerState();
            Widget.resetSysValues();
        }

        // Hover is dropped whenever sysValueA and sysValueB both differ from -1; this runs after
        // the tap test, so a tap inside fires first.
        if (Widget.sysValueA != -1 && Widget.sysValueB != -1) {
            this.hovered = false;
        }
    }

    /**
     * Uses the same rectangle as handleCommand without the hit padding. Text is drawn only when
     * both font and text exist.
     */
    public final void paint(Graphics graphics) {
        int x = super.posX - 30;
        int y = this.posY - 8;
        int w = this.textWidth + 60;
        int h = this.textHeight + 16;
        if (this.layoutMode == 0 || this.layoutMode == 2) {
            x = 0;
            y = 360 - h;
        }

        if (this.layoutMode == 1) {
            x = 640 - w;
            y = 360 - h;
        }

        if (this.layoutMode == 3) {
            x = super.posX;
            y = this.posY;
            w = super.width;
            h = super.height;
        }

        this.drawBounds[0] = x;
        this.drawBounds[1] = y;
        this.drawBounds[2] = w;
        this.drawBounds[3] = h;
        this.paintButton(graphics, x, y, w, h, false, true);
        if (this.font != null) {
            this.font.setFrame(this.textStyle);
            if (this.text != null) {
                Utils.drawText(
                        graphics,
                        this.font,
                        this.textStyle,
                        this.text,
                        this.computeTileX(x, w),
                        this.computeTileY(y, h),
                        super.mode,
                        false);
            }
        }
    }

    /**
     * Afterwards paint draws only the frame; onLayout restores selectedItem but not font.
     */
    public final void onUpdate() {
        this.selectedItem = null;
        this.font = null;
    }

    /**
     * An id that is not found gives a null selection, and onChildChanged runs only for a link that
     * is found.
     */
    public final void onLayout() {
        if (this.container != null) {
            this.selectedItem = this.container.findEntityById(this.selectIndex);
        }

        if (this.container != null) {
            this.linkedItem = this.container.findEntityById(this.linkIndex);
            if (this.linkedItem != null) {
                this.onChildChanged(this.linkedItem);
            }
        }
    }

    public final int getLayoutMode() {
        return this.layoutMode;
    }

    public final void selectItemById(int id) {
        if (this.container == null) {
            return;
        }

        // Only a widget of type 100 is taken; any other type leaves the selection unchanged, and
        // an id that is not found clears it.
        this.setSelectedItem((ScriptCommand) this.container.findEntityById(id));
    }

    public final Widget getSelectedItem() {
        return this.selectedItem;
    }

    public final void setTextId(int id) {
        this.textId = id;
        this.setText(Utils.getString(this.textId));
    }

    /**
     * Blank text sets flags 8 and 4 instead of being stored, leaving the previous text and size.
     */
    public final void setText(String text) {
        if (Utils.isBlankText(text)) {
            this.addFlag(8);
            this.addFlag(4);
        } else {
            this.text = text;
            this.font.measure(this.text);
            this.textWidth = MarkupTextFont.getMaxLineWidth();
            this.textHeight = this.font.getLineHeight();
        }
    }

    /**
     * Storing the groupId lets a later onLayout resolve the same widget again; widgets of other
     * types are ignored.
     */
    public final void setSelectedItem(Widget item) {
        if (item == null) {
            this.selectedItem = item;
        } else if (item.type == 100) {
            this.selectedItem = item;
            this.selectIndex = item.groupId;
        }
    }

    /**
     * Passes the focused entity's groupId, or -1 when nothing has focus. The level closes by
     * stackId whenever closeOnSelect is set, even if nothing was dispatched.
     */
    private void fireAction() {
        if (this.selectedItem != null && this.selectedItem.type == 100) {
            int param = -1;
            if (this.container.focusEntity != null) {
                param = this.container.focusEntity.groupId;
            }

            ((ScriptCommand) this.selectedItem).dispatch(param);
        }

        if (this.closeOnSelect) {
            Utils.closeLevel(this.container.stackId);
        }
    }

    /**
     * The index is ignored; the live drawBounds array from the last paint is returned.
     */
    public final int[] getBounds(int index) {
        return this.drawBounds;
    }

    /**
     * The default font's line height plus 16 of padding.
     */
    public static int getPreferredWidth() {
        return Utils.fonts[0].getLineHeight() + 16;
    }
}
