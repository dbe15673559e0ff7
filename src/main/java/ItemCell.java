import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Text block with selectable options. Options come from a ';'-separated string. cells holds, for
 * each option, one rectangle per line it covers, relative to the text's top-left, and is filled
 * only by buildCells.
 */
public final class ItemCell {

    /**
     * Composite text.
     *
     */
    String text;
    /**
     * Measured text width.
     *
     */
    int offsetX;
    /**
     * Measured text height.
     *
     */
    int offsetY;
    /**
     * Option strings.
     *
     */
    private Vector options;
    /**
     * Selected option, or -1 if not selected.
     *
     */
    int selected;
    /**
     * Number of options.
     *
     */
    int optionCount;
    /**
     * Cell rectangles {x, y, width, height} per option and line.
     *
     */
    private int[][][] cells;
    /**
     * Paint target.
     *
     */
    GameLevel painter;

    /**
     * Flag if the cursor needs painting.
     *
     */
    private boolean dirty = false;
    /**
     * Font for plain and composite text.
     *
     */
    public MarkupTextFont layout;

    /**
     * Create an empty cell.
     *
     */
    ItemCell() {
        // With null text, setText skips measuring and offsetX/offsetY stay 0.
        this.init(null, 0, 8, null);
    }

    /**
     * Create a string label/paragraph.
     *
     * @param text    composite text
     * @param options string data to split into list of strings, separated by 'semicolon' character.
     */
    ItemCell(String text, String options) {
        this.init(text, 0, 8, options);
    }

    /**
     * Initialize cell.
     *
     * @param text    composite text
     * @param colors  not used
     * @param height  not used
     * @param options ';'-separated options
     */
    private void init(String text, int colors, int height, String options) {
        // Exceptions are swallowed; fields assigned before a throw keep their values.
        try {
            // Default font
            if (this.layout == null) {
                this.layout = Utils.fonts[0];
            }

            // Change state
            this.selected = -1;
            this.optionCount = 0;

            // Set header text
            this.setText(text);

            if (this.layout == null) {
                this.layout = Utils.fonts[0];
            }

            // Set options list
            this.parseOptions(options);
        } catch (Exception e) {
        }
    }

    /**
     * Set text and options.
     *
     * @param text    composite text
     * @param options initialization string
     */
    public final void setContent(String text, String options) {
        // Set header text
        setText(text);

        // Set options list
        parseOptions(options);
    }

    /**
     * Set text.
     *
     * @param text composite text
     */
    public final void setText(String text) {
        // Swap the section sign for the markup control character
        if (text != null) {
            text = text.replace('\u00a7', '\u0019');
        }
        this.text = text;

        this.updateLayout();
    }

    /**
     * Set the font frame, a text and outline colour pair.
     *
     * @param frame
     */
    public final void setFrame(int frame) {
        // layout may be the shared Utils.fonts[0] object, so this changes the frame for every cell
        // using that font.
        this.layout.setFrame(frame);
        this.layout.setResetFrame(frame);
    }

    /**
     * Map {@code options} into option list.
     *
     * @param options initialization string(;-separated)
     */
    private void parseOptions(String options) {
        // Check options list empty or none
        if ((options == null) || options.equals("")) {
            // selected is not reset here; it keeps whatever value it had.
            if (this.options != null) {
                this.options.removeAllElements();
                this.optionCount = 0;
            }
            return;
        }

        // Swap the section sign for the markup control character
        if (options != null) {
            options = options.replace('\u00a7', '\u0019');
        }

        // Create option list
        if (this.options == null) {
            this.options = new Vector();
        } else {
            this.options.removeAllElements();
        }

        // Fill option list
        String option = null;
        int lastStart = 0;
        int index = 0;
        // Every ';' ends an option. Empty pieces between separators are kept, but a trailing empty
        // piece is dropped, so "a;;b;" gives "a", "" and "b".
        do {
            int idx;
            if ((idx = options.indexOf(";", index)) >= 0) {
                option = options.substring(index, idx);
                this.options.addElement(option);
                index = idx + ";".length();
                lastStart = index;
            } else {
                break;
            }
        } while (true);
        option = options.substring(lastStart);
        if ((option != null) && !option.equals("")) {
            this.options.addElement(option);
        }

        // Measure
        this.optionCount = this.options.size();

        // Initial selection
        if (this.optionCount > 0) {
            // With no options, selected keeps its previous value, which is -1 after init.
            this.selected = 0;
        }
    }

    /**
     * Check if the key is active.
     *
     * @param key
     * @return {@code true} if active
     */
    private static boolean isKeyActive(int key) {
        byte[] keyStates = GameLoopCanvas.getKeyStates();
        if ((keyStates != null) && (key >= 0) && (key < keyStates.length)) {
            // True only for state exactly 1 or state 15 and above; states 2..14 report false.
            if ((keyStates[key] == 1) || (keyStates[key] >= 15)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clear composite/multiline text.
     *
     */
    final void clear() {
        if (this.options != null) {
            this.options.removeAllElements();
            this.options = null;
        }
        // selected is left as it was.
        this.optionCount = 0;
        this.text = null;
        this.cells = null;
    }

    /**
     * Display text (composite / multiline text + cursor).
     *
     * @param graphics Canvas
     * @param x        X position
     * @param y        Y position
     * @param anchor   text anchor
     */
    final void paint(
            Graphics graphics, int x, int y, int anchor) {
        // Check composite text
        if (this.text == null) {
            return;
        }

        // Check font
        if (this.layout == null) {
            return;
        }

        // The cursor is drawn first so the text lines paint over the frames.
        this.paintCursor(graphics, x, y, anchor);

        this.layout.setBoldEnabled(false);
        this.layout.drawTextLines(graphics, this.text, x, y, anchor, true, this.selected);
    }

    final void updateLayout() {
        // Check composite text
        if (this.text == null) {
            return;
        }

        // Check font
        if (this.layout == null) {
            return;
        }

        // Measure the text
        this.layout.measure(this.text);
        // With null text or layout, updateLayout returns early and these keep the previous
        // measurement.
        this.offsetX = this.layout.maxLineWidth;
        this.offsetY = this.layout.totalHeight;
    }

    /**
     * Replaces text with its wrapped form, so a second call wraps text that is already wrapped.
     * cells is rebuilt only when options exist and lineData is present.
     */
    final void buildCells(int width) {
        // Check composite text
        if (this.text == null) {
            return;
        }

        // Check font
        if (this.layout == null) {
            return;
        }

        // Wrap text to the width
        this.text = this.layout.wrapText(this.text, width);

        // Calculate line lengths.
        this.updateLayout();

        if (this.optionCount > 0) {
            // Check lines 
            if (this.layout.lineData == null) {
                return;
            }

            // Create table of [option][line] cell rectangles
            if (this.cells != null) {
                this.cells = null;
            }
            this.cells = new int[this.optionCount][][];
            int option = 0;
            int pos = 0;
            // Line pitch. With leading 2 and base height 12, dy is 14. Width 100 and an option on
            // lines 1..3 starting at x 30 give (30,14,70,14), (0,28,100,14) and (0,42,endX,14).
            int dy = this.layout.getLeading() +
                    this.layout.getBaseHeight();

            // Each option has four values: first line, start x, last line, end x
            while (pos < (this.optionCount << 2)) {

                short firstLine = this.layout.lineData[pos++];

                short startX = this.layout.lineData[pos++];

                short lastLine = this.layout.lineData[pos++];

                short endX = this.layout.lineData[pos++];

                // Number of lines of the option
                int lineCount = lastLine - firstLine + 1;

                this.cells[option] = new int[lineCount][4];

                // option advances only for groups whose last line is not before their first line.
                if (lastLine >= firstLine) {
                    if (firstLine != lastLine) {
                        // Option spans several lines
                        int n = 0;
                        while (n < lineCount - 1) {
                            this.cells[option][n][0] = startX;
                            this.cells[option][n][1] = (firstLine + n) * dy;
                            this.cells[option][n][2] = width - startX;
                            this.cells[option][n][3] = dy;
                            startX = 0;
                            n++;
                        }

                        // Last line ends at the end x
                        this.cells[option][n][0] = 0;
                        this.cells[option][n][1] = (lastLine * dy);
                        this.cells[option][n][2] = endX;
                        this.cells[option][n][3] = dy;
                    } else {
                        // Option on a single line
                        this.cells[option][0][0] = startX;
                        this.cells[option][0][1] = (firstLine * dy);
                        this.cells[option][0][2] = endX - startX;
                        this.cells[option][0][3] = dy;
                    }
                        option++;
                        if (option >= this.optionCount) {
                            break;
                        }
                }
            }
        }
    }

    /**
     * dirty is set by navigate and selectAt and cleared after drawing, so the frames appear only
     * once after each input.
     */
    final void paintCursor(Graphics graphics, int x, int y, int anchor) {
        // Has options
        if ((this.optionCount > 0) && this.dirty) {
            if ((this.cells == null) || (this.selected >= this.cells.length) || (this.selected < 0)) {
                return;
            }

            // Draw cursor, one frame per line of the option
            int cellCount = this.cells[this.selected].length;
            GraphicsUtil.selectTileColor(-36352);

            for (int line = 0; line < cellCount; line++) {
                int[] r;

                if ((r = this.getCellRect(x, y, this.selected, line, anchor)) != null) {
                    Utils.drawFrame(graphics, r[0], r[1], r[2], r[3], -16755457);
                }
            }
            this.dirty = false;
        }
    }

    /**
     * Handle option selection by keys and pointer.
     *
     * @param anchorX  text X position
     * @param anchorY  text Y position
     * @param option   not used
     * @param rect     rectangle the selected option must fit in, or {@code null}
     * @param keyLeft  'previous' key
     * @param keyRight 'next' key
     * @param anchor   text anchor
     * @return {@code true} if anything changed
     */
    final boolean navigate(int anchorX, int anchorY, int option, int[] rect, int keyLeft, int keyRight, int anchor) {
        if (this.optionCount <= 0) {
            return false;
        }
        if (this.selected < 0) {
            this.selected = 0;
        }
        boolean arrowLeft = false,
                arrowRight = false;
        int currentOption = this.selected;
        this.dirty = true;

        // Check left arrow
        arrowLeft = isKeyActive(keyLeft);
        if (arrowLeft) {
            if (--currentOption < 0) { /* if 1st option selected, jump into last option */
                currentOption = this.optionCount - 1;
            }
        }

        // Check right arrow
        arrowRight = isKeyActive(keyRight);
        // Pressing both keys in one frame cancels out: left then right returns to the starting
        // option, including across the wrap.
        if (arrowRight) {
            if (++currentOption >= this.optionCount) { /* if last option selected, jump into 1st option */
                currentOption = 0;
            }
        }

        // Check if option fits in bounds
        if (rect == null || cellFits(anchorX, anchorY, currentOption, rect, anchor)) {
            // Reached only when no rect is given or cellFits accepts the new option. Otherwise
            // selected stays put, although the key still counts in the return value.
            this.selected = currentOption;
        }

        // Check fire key
        boolean enter = false;
        if (GameLoopCanvas.isKeyPressed(5)) {
            // Fire draws the current option's text onto painter.
            this.drawText((String) this.options.elementAt(this.selected));
            enter = true;
        }

        // Check pointer
        int pointerX = GameLoopCanvas.getReleaseX();
        int pointerY = GameLoopCanvas.getReleaseY();

        boolean touch = selectAt(anchorX, anchorY, pointerX, pointerY, anchor);

        return arrowLeft || arrowRight || enter || touch;
    }

    /**
     * Select the option whose cells contain the pointer.
     *
     * @param x        text X position
     * @param y        text Y position
     * @param pointerX pointer X, -1 if none
     * @param pointerY pointer Y, -1 if none
     * @param anchor   text anchor
     * @return {@code true} if an option was hit
     */
    private boolean selectAt(int x, int y, int pointerX, int pointerY, int anchor) {
        if (this.optionCount <= 0) {
            return false;
        }
        // -1,-1 means no pointer release this frame.
        if (pointerX == -1 && pointerY == -1) {
            return false;
        }
        this.dirty = true;

        // Larger hit margin for a single option
        int marginX = 10;
        int marginY = 2;
        // For a cell at (20,40,50,14), a hit counts within (10,38,70,18) normally, or within
        // (5,30,80,34) when only one option exists.
        if (this.optionCount == 1) {
            marginX = 15;
            marginY = 10;
        }
        for (int option = 0; option < this.optionCount; option++) {
            // Assumes buildCells has filled cells; if cells is null, this line throws.
            int cellCount = this.cells[option].length;
            for (int cell = 0; cell < cellCount; cell++) {
                // getCellRect writes the shared Utils.rect, which pointInRect then reads, so the
                // two calls must stay in this order.
                if (this.getCellRect(x, y, option, cell, anchor) != null && Utils.pointInRect(pointerX, pointerY,
                        Utils.rect[0] - marginX, Utils.rect[1] - marginY,
                        Utils.rect[2] + (marginX << 1), Utils.rect[3] + (marginY << 1))) {
                    this.selected = option;
                    this.drawText((String) this.options.elementAt(this.selected));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Check if all cells of option fit in given rectangle.
     *
     * @param x      text X position
     * @param y      text Y position
     * @param option index
     * @param rect   rectangle to fit in
     * @return {@code true} if all cells fit
     */
    final boolean cellFits(int x, int y, int option, int[] rect, int anchor) {
        int l = this.cells[option].length;

        for (int j = 0; j < l; j ++) {
            // getCellRect fills Utils.rect, and isInside then tests that shared array against
            // rect.
            if ( getCellRect(x, y, option, j, anchor) == null) {
                return false;
            } else if ( !Utils.isInside(Utils.rect, rect)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Select an option directly, under the same fit rule as navigate.
     *
     * @param x      text X position
     * @param y      text Y position
     * @param option index
     * @param rect   rectangle the option must fit in, or {@code null}
     * @param anchor text anchor
     */
    final void setCursor(int x, int y, int option, int[] rect, int anchor) {
        if ((option < 0) || (option >= this.optionCount)) {
            return;
        }
        if (rect == null || cellFits(x, y, option, rect, anchor)) {
            this.selected = option;
            this.dirty = true;
        }
    }

    final int[] getCellRect(int x, int y, int option, int cell, int anchor) {
        if (this.optionCount <= 0) {
            return null;
        }
        if ((this.cells == null) || (option >= this.cells.length) || (option < 0)) {
            return null;
        }
        if ((cell < 0) || (cell >= this.cells[option].length)) {
            return null;
        }
        if (this.cells[option][cell] == null) {
            return null;
        }

        // offsetX/offsetY from updateLayout move the base to the top-left. For example, text 120
        // wide anchored HCENTER at x 100 gives base x 40.
        if ((anchor & (Graphics.RIGHT | Graphics.BOTTOM | Graphics.HCENTER | Graphics.VCENTER)) != 0) {
            // Horizontal base
            x = ((anchor & Graphics.RIGHT) != 0 ? (x - this.offsetX) : ((anchor & Graphics.HCENTER) != 0 ? (x - (this.offsetX >> 1)) : x));

            // Vertical base
            y = ((anchor & Graphics.BOTTOM) != 0 ? (y - this.offsetY) : ((anchor & Graphics.VCENTER) != 0 ? (y - (this.offsetY >> 1)) : y));
        }

        // Returns the shared Utils.rect, not a copy; the next call overwrites it, so callers must
        // use it before calling again.
        Utils.rect[0] = this.cells[option][cell][0] + x;
        Utils.rect[1] = this.cells[option][cell][1] + y;
        Utils.rect[2] = this.cells[option][cell][2];
        Utils.rect[3] = this.cells[option][cell][3];
        return Utils.rect;
    }

    /**
     * Draw a string onto the paint target.
     *
     * @param text text to draw
     */
    private void drawText(String text) {
        Utils.drawString(text, 0, 0, this.painter);
    }

}
