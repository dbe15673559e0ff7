/*
 * Edits a bounded text value inside a game screen and draws it with a blinking cursor, hint text,
 * scrolling and a dropdown of up to three recent inputs. In handleCommand, key events either
 * change the char buffer directly (digits, deletion, cursor moves) or open a native LCDUI form
 * built by buildForm, whose OK and back commands come back through commandAction. Text edits go
 * through setTextValue, insertChar or deleteChar, which call updateDisplay to rebuild displayText
 * and the offsets that paint uses. Pending changes reach the widget bound in onLayout through
 * onChildChanged. The state field picks one of three form layouts: plain entry, channel chat or
 * whisper conversation.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Text entry widget: direct key edits for numeric input, a native LCDUI form for other types, and
 * a picker over Utils.recentInputs. The form, its commands, text field and choice group are static,
 * so only one instance can own the open form at a time.
 */
public final class TextInputItem extends Widget implements CommandListener {

    // Flags
    private static final int FLAG_VALUE_ALLOWS_ZERO = (1 << 0);
    /**
     * Bit 1: for text type 1, chars above 0xFF count as two toward maxChars in setTextValue.
     */
    private static final int FLAG_ALLOW_NEW_LINES = (1 << 1);
    /**
     * Bit 2: updateDisplay word-wraps the text to the field width and scrolls vertically instead
     * of horizontally.
     */
    private static final int FLAG_WRAP_TEXT = (1 << 2);

    /**
     * Values of state; buildForm and commandAction pick the plain entry form, the chat form with a
     * channel chooser, or the whisper form with conversation lines.
     */
    private static final int STATE_NORMAL = 0;
    private static final int STATE_GROUP = 1;
    private static final int STATE_ADDREF = 2;

    private int textType;     // 0 = numeric, 2 = password
    private int maxChars;     // Max length of text input
    private int maxValue;     // Maximum supported numeric value
    private int hintMode;     // Text hint mode (none, inside or above)
    private int hintKey;      // Text hint i18n key
    private int hintFont;     // Font for hint text
    /**
     * Buffer sized to maxChars; only the first charCount entries hold text.
     */
    private char[] chars;     // Actual text
    private int charCount;    // Char count
    private int state;        // State
    /**
     * Text plus an underscore at the cursor, possibly word-wrapped, rebuilt by updateDisplay;
     * paint blinks the underscore.
     */
    private String displayText;   // Display text
    private int childIndex = -1;  // The index of the associated item
    private Widget child;         // Item notified when the text changes
    /**
     * Insertion point from 0 to charCount; the underscore in displayText is placed here.
     */
    private int cursor;       // Character index of cursor
    private String hintText;  // i18n text
    private int flags;
    /**
     * Pixels the hint sits left of the text when drawn beside it (hintMode 1): the hint width plus
     * 5.
     */
    private int hintOffsetX;
    /**
     * Pixels the hint sits above the field when hintMode is 2: the font base height.
     */
    private int hintOffsetY;
    /**
     * Set when the text changes; handleCommand clears it after calling onChildChanged.
     */
    private boolean needsUpdate = false;
    // Picker:
    private int pickerState = 0; // 0=hidden, 1=open
    /**
     * Index 0 to 2 into Utils.recentInputs; it only moves onto non-empty entries.
     */
    private int pickerIndex = 0; // Highlighted choice

    // Cached line height:
    private int lineHeight;

    // Left offset - used when content is wider than field
    private int leftOffset = 0;

    // Vertical scroll
    private int scrollPixels;           // Height of the wrapped text when it overflows the field
    private int marqueeOffset = 0;      // Marquee offset of the highlighted picker entry

    // Forms/screen:
    private static Command okCommand;
    private static Command cancelCommand;
    /**
     * commandAction sets form and textField to null when it closes the form, so a later OK on a
     * closed form skips the text copy.
     */
    private static Form form;
    private static ChoiceGroup choiceGroup;
    private static TextField textField;

    /**
     * Labels for the channel chooser: one per Utils.channelNameIds entry, plus the whisper target
     * last when one is set.
     */
    private static String[] choiceLabels;
    /**
     * Six reusable rows for the whisper conversation, created once and filled by updateInfoItems.
     */
    private static StringItem infoItems[];

    /**
     * Builds an empty, unconfigured instance; chars stays null until setMaxLength is called, and
     * the buffer methods need it.
     */
    TextInputItem() {
    }

    /**
     * pdata is read at fixed indices 13 to 21, so the array must hold at least 22 entries.
     * textType is assigned before setMaxLength so the 18-digit cap for numeric input applies.
     */
    TextInputItem(short[] pdata, GameLevel container) {
        super.container = container;
        loadFromData(pdata);
        needsUpdate = false;
        textType = pdata[13];
        setMaxLength(pdata[14]);
        maxValue = pdata[15];
        hintMode = pdata[16];
        hintKey = pdata[17];
        hintFont = pdata[20];
        state = pdata[18];
        childIndex = pdata[19];
        flags = pdata[21];

        // Setup text hint:
        if (hintKey >= 0) {
            hintText = Utils.getString(hintKey);
            // Mode 0 draws no hint offset, mode 1 puts the hint left of the text, mode 2 above the
            // field; other modes leave both offsets at 0.
            switch (hintMode) {
                case 0:
                    hintOffsetX = 0;
                    break;
                case 1:
                    // measure stores its result in the static MarkupTextFont.maxLineWidth, which must
                    // be read right after this call before any other measurement overwrites it.
                    Utils.fonts[0].measure(hintText);
                    hintOffsetX = (MarkupTextFont.maxLineWidth + 5);
                    break;
                case 2:
                    hintOffsetX = 0;
                    hintOffsetY = Utils.fonts[0].getBaseHeight();
                    break;
            }
        }
        // The cached height sets each picker row to lineHeight + 4, in both paint and pointer
        // handling.
        lineHeight = Utils.fonts[0].getLineHeight();

        pickerState = 0;

        // Replaces the buffer setMaxLength just made with an empty one of the same size.
        chars = new char[maxChars];
        // charCount is still 0, so the display starts as just the cursor underscore.
        displayText = new String(chars, 0, charCount) + "_";

        initialized = true;
        configured = true;
    }

    /**
     * Processes one input frame: toggles the picker, then either edits the buffer from
     * Utils.pollKey or steers the picker, then checks pointer hits on the field and picker rows.
     * The key argument is overwritten by Utils.pollKey before use.
     */
    public void handleCommand(int key) {

        // Toggle the picker
        if (GameLoopCanvas.isKeyPressed(17)) {

            // The picker can only be toggled on the screen whose levelId is 56; opening it always
            // highlights entry 0.
            if (container != null && container.levelId == 56) {
                pickerState = (pickerState == 0) ? 1 : 0;
                if (pickerState == 1) {
                    pickerIndex = 0;
                }
            }
        }

        // Picker closed: direct key input
        if (pickerState == 0) {

            // See if there is an input via digits 0-9
            key = Utils.pollKey();
            // Keys 6 to 15 index Utils.digitTexts from 0 to 9. A numeric field inserts the digit at
            // the cursor; insertChar takes it out again when the value is refused.
            if (key >= 6 && key <= 15) {
                // The return value of insertChar is ignored; a rejected digit has already been
                // removed, and needsUpdate is still set.
                if (textType == 0) {
                    insertChar(Utils.digitTexts[key - 6].charAt(0));
                    needsUpdate = true;
                } else {
                    // Other text types are edited through the input form
                    buildForm();
                }
            } else if (key == 16 || key == 24) {
                // Keys 16 and 24 both delete the char before the cursor; nothing happens at
                // position 0.
                deleteChar();

            } else if (key == 3) {
                // Keys 3 and 4 use directions 5 and 6, which wrap: left from 0 jumps to the end,
                // right from the end jumps to 0.
                moveCursor(5);
            } else if (key == 4) {
                moveCursor(6);
            } else if (key == 5) {
                // Key 5 opens the form for every text type, including numeric.
                buildForm();
            }

            // Direct input marks the item initialized and configured; the picker branch clears
            // both while it stays open.
            initialized = true;
            configured = true;

        } else if (pickerState == 1) {

            // With no first recent input the picker closes at once, so an empty history cannot be
            // browsed.
            if (Utils.recentInputs == null || Utils.recentInputs[0] == null || Utils.recentInputs[0].equals("")) {
                pickerState = 0;
                marqueeOffset = 0;
                return;
            }

            // Scroll commands while picking:
            int newPickerIndex = pickerIndex;
            // Up and down wrap the index over the three slots: up from 0 goes to 2, down from 2
            // goes to 0. Each move restarts the marquee.
            if (GameLoopCanvas.isKeyPressed(1)) {
                newPickerIndex--;
                if (newPickerIndex < 0) {
                    newPickerIndex = 2;
                }
                marqueeOffset = 0;
            } else if (GameLoopCanvas.isKeyPressed(2)) {
                newPickerIndex++;
                if (newPickerIndex >= 3) {
                    newPickerIndex = 0;
                }
                marqueeOffset = 0;
            }

            // Only move to non-empty entries
            if (Utils.recentInputs[newPickerIndex] != null && !Utils.recentInputs[newPickerIndex].equals("")) {
                // A move onto an empty slot is dropped, so the highlight stays put; with entries
                // only in slots 0 and 1, up from 0 tries 2 and stays at 0.
                pickerIndex = newPickerIndex;
            }

            // Fire: take the highlighted entry and close the picker
            if (GameLoopCanvas.isKeyPressed(5)) {
                // Update field value
                if (Utils.recentInputs[pickerIndex] != null) {
                    // The early return skips the needsUpdate flush below, so onChildChanged runs
                    // on a later handleCommand call.
                    setTextValue(Utils.recentInputs[pickerIndex]);
                    needsUpdate = true;
                }
                pickerState = 0;
                marqueeOffset = 0;
                return;
            }

            initialized = false;
            configured = false;
        }

        // Click on the item to open "entry form"
        if (Utils.pointInRect(
                Widget.sysValueA,
                Widget.sysValueB,
                posX,
                posY - 10,
                width,
                height + 20)) {
            // A tap anywhere in the field, or within 10 pixels above or below it, opens the form
            // for the current state.
            buildForm();
        }

        // Pointer selection of picker entries
        if ((Utils.recentInputs != null) && isInSameGroup() && container.isCurrentLevel() && (pickerState == 1)) {
            // Check the picker items:
            int iw = lineHeight + 4; // 4 = extra spacing
            // Rows stack under the field in the same order paint draws them: only non-empty
            // entries take a row, so yy advances just for those and hit boxes match the drawing.
            int yy = posY + height;
            for (int i = 0; i < 3; i++) {
                if (Utils.recentInputs[i] != null && !Utils.recentInputs[i].equals("")) {
                    if (Utils.pointInRect(
                            Widget.sysValueA,
                            Widget.sysValueB,
                            posX,
                            yy,
                            width,
                            iw)) {

                        // A tapped row is taken at once, like the fire key, and the picker closes.
                        pickerIndex = i;

                        // Update field value
                        if (Utils.recentInputs[pickerIndex] != null) {
                            setTextValue(Utils.recentInputs[pickerIndex]);
                            needsUpdate = true;
                        }

                        pickerState = 0;
                    }

                    yy += iw;
                }
            }
        }
        if (needsUpdate) {
            // Notifies the bound child once per call after any text change.
            onChildChanged(child);
            needsUpdate = false;
        }

    }

    public void paint(Graphics g) {
        if (isInSameGroup()) {
            // Focused items use Widget.cornerColors, others Widget.altColors.
            Widget.paintColorBox(g, posX, posY, width, height, Widget.cornerColors);
        } else {
            Widget.paintColorBox(g, posX, posY, width, height, Widget.altColors);
        }

        int x = computeTileX(posX, width);
        int y = computeTileY(posY, height);

        // Draw hint:
        if (hintMode == 1 && hintText != null && !hintText.equals("")) {
            // Beside mode draws with the item's own anchor mode, shifted left from the text
            // position by the hint width plus 5.
            Utils.drawText(
                    g,
                    Utils.fonts[0],
                    hintFont,
                    hintText,
                    x - hintOffsetX,
                    y - hintOffsetY,
                    mode,
                    false);
        } else if (hintMode == 2 && hintText != null && !hintText.equals("")) {
            // Above mode anchors at the field's top-left corner (20 is Graphics.TOP |
            // Graphics.LEFT), one base height above posY.
            Utils.drawText(
                    g,
                    Utils.fonts[0],
                    hintFont,
                    hintText,
                    posX - hintOffsetX,
                    posY - hintOffsetY,
                    20,
                    false);
        }

        g.setClip(
                posX,
                posY,
                width,
                height);
        // Only the focused item applies the offsets from updateDisplay; unfocused items draw from
        // the start of the text.
        if (isInSameGroup()) {
            // Scroll the text so the cursor stays visible
            x -= leftOffset;
            y -= scrollOffset;
        }
        if (textType == 2) {
            // Password: one asterisk per character
            String str = "";
            for (int i = 0; i < charCount; i++) {
                str += "*";
            }
            Utils.drawText(g, Utils.fonts[0], 0, str,
                    x + 3, y,
                    mode, false);
        } else {
            String st = null;
            if (isInSameGroup()) {
                // Blink cursor
                if ((GameLoopCanvas.frameCount % 20) >= 10) {
                    // frameCount % 20 from 10 to 19 shows the underscore; from 0 to 9 it is
                    // swapped for a space so the text does not shift. For example, frameCount 25
                    // gives 5 and hides it.
                    st = displayText;

                } else {
                    st = Utils.replace(displayText, "_", " ");
                }
            } else {
                // Unfocused items show the plain text without the cursor mark.
                st = getText();
            }
            Utils.drawText(g, Utils.fonts[0], 0, st,
                    x + 3, y,
                    mode, false);

        }

        // Flag 2048 hides the scroll bar. scrollPixels is 0 unless wrapped text overflows, and the
        // offset is passed as a magnitude because the VCENTER case in updateDisplay can make it
        // negative.
        if (!hasFlag(2048)) {
            paintScrollBar(g, bounds,
                    scrollPixels,
                    (scrollOffset < 0) ? -scrollOffset : scrollOffset);
        }
        // Reset clip:
        Utils.resetClip(g);

        // Check if there is a picker to draw:
        int yy = 0;
        // The picker is drawn only for the focused item on the current level; otherwise an open
        // picker is closed here.
        if ((Utils.recentInputs != null) && isInSameGroup() && container.isCurrentLevel()) {
            if (pickerState == 1) {
                // Draw backgrounds and selections
                int iw = lineHeight + 4; // 4 = extra spacing
                // Rows start right under the field, each lineHeight + 4 tall, with a 1-pixel black
                // shadow offset down and right.
                yy = posY + height;
                int td = 0;
                for (int i = 0; i < 3; i++) {
                    if (Utils.recentInputs[i] != null && !Utils.recentInputs[i].equals("")) {
                        // Draw shadow:
                        Utils.fillRect(
                                g,
                                posX + 1,
                                yy + 1,
                                width,
                                iw,
                                0xFF000000);
                        // Draw slot:
                        Utils.fillRect(
                                g,
                                posX,
                                yy,
                                width,
                                iw,
                                palette[0]);

                        // Highlight selected picker item
                        boolean marquee = false;
                        int mo = 0;
                        if (pickerIndex == i) {
                            Utils.fillRect(
                                    g,
                                    posX,
                                    yy,
                                    width,
                                    iw,
                                    0xFFB5CFFF);
                            marquee = true;
                            // Entries wider than the field scroll 2 pixels per frame. With width
                            // 100 and an entry 150 wide, the offset runs 0, 2, ... 150, then jumps
                            // to -100, so the text re-enters from the right edge.
                            if (Utils.recentInputWidths[i] > width) {
                                marqueeOffset += 2;

                                if (marqueeOffset >= Utils.recentInputWidths[i]) {
                                    marqueeOffset = -width;
                                }
                            }
                            mo = marqueeOffset;
                        }
                        g.setClip(posX, yy, width, iw);
                        Utils.drawText(
                                g,
                                Utils.fonts[0],
                                (marquee == true) ? 1 : 0,
                                Utils.recentInputs[i],
                                posX - mo,
                                yy + (iw >> 1),
                                2,
                                false);
                        // Restores a 640 by 360 clip after each row.
                        g.setClip(0, 0, 640, 360);

                        yy += iw;
                    }
                }
            }
        } else if (pickerState == 1) {
            pickerState = 0;
        }
    }

    public void onUpdate() {
    }

    /**
     * Resolves childIndex to the widget notified of changes; child stays null until this runs.
     */
    public void onLayout() {

        // Bind to content:
        if (container != null) {
            child = container.findEntityById(childIndex);
        }
    }

    /**
     * Changing the type does not re-clamp maxChars; setMaxLength applies the numeric cap only for
     * the type set before it is called.
     */
    public void setTextType(int type) {
        textType = type;
    }

    public int getTextType() {
        return textType;
    }

    /**
     * Opens the picker with entry 0 highlighted; the argument is not used. handleCommand closes it
     * again if recentInputs[0] is empty.
     */
    public void openPicker(int controlRequest) {
        pickerState = 1; // 0=hidden, 1=open
        if (pickerState == 1) {
            pickerIndex = 0;
        }
    }

    /**
     * Reallocates the buffer to the new limit and copies as many old chars as fit.
     */
    public void setMaxLength(int len) {
        // Zero or negative lengths fall back to 40. For example, a numeric field asked for 25 gets
        // 18 digits, which keeps the value within the range of Long.parseLong.
        if (len <= 0) {
            len = 40;
        }

        // Numeric input is limited to 18 digits
        if (textType == 0) {
            len = len < 18 ? len : 18;
        }
        maxChars = len;

        // Copy over old buffer:
        char[] s2 = new char[maxChars];
        // chars is null on the first call from the constructor, so nothing is copied then.
        if (chars != null) {
            System.arraycopy(
                    chars, 0,
                    s2, 0,
                    (s2.length < chars.length ? s2.length : chars.length));
        }
        chars = s2;
    }

    /**
     * Also pulls cursor back to charCount when it lies past the text.
     */
    public String getText() {
        if (cursor > charCount) {
            cursor = charCount;
        }
        return new String(chars, 0, charCount);
    }

    /**
     * Replaces the whole text and moves the cursor to its end. Returns false only when the text is
     * longer than the buffer, which keeps the old value; a value refused by isValid empties the
     * field and still returns true.
     */
    public boolean setTextValue(String val) {

        // Blank input empties the field without validation, so a numeric field can become empty
        // even when zero is not allowed.
        if (Utils.isBlankText(val)) {
            charCount = 0;
            cursor = 0;
            updateDisplay();
            return true;
        }

        // Every char 0xA7 is stripped before the length check, so it does not count toward the
        // limit.
        val = Utils.replace(val, String.valueOf((char) 0xA7), "");

        int start = 0;
        int len = val.length();

        // Text value to input (may be numeric, password, plain)
        char[] text = val.toCharArray();

        if (text == null) {
            charCount = 0;
            cursor = 0;
            return true;
        }

        // Make sure the range lies within the input:
        if (start < 0 || len + start > text.length) {
            return false;
        }

        // Make sure input text fits
        if (len > chars.length) {
            // Length is checked against the buffer size, which equals maxChars.
            return false;
        }

        // Validate text
        if (isValid(text, 0, len)) {

            // Copy over the string into the chars array:
            System.arraycopy(
                    text, 0,
                    chars, 0,
                    len);
            charCount = len;
            cursor = len;
        } else {
            charCount = 0;
            cursor = 0;
        }

        // Type 1 trims to a weighted count. With maxChars 5, the flag set and the text a, b, one
        // char above 0xFF, c, d, the totals run 1, 2, 4, 5 and stop at 5, keeping four chars. With
        // maxChars 4 and a, b, c followed by a wide char, the total jumps from 3 to 5, keeping
        // three.
        if (textType == 1) {
            // Verify max limits. Chars above 0xFF count double when the flag is set
            int total = 0;
            for (int i = 0; i < charCount; i++) {
                if ((chars[i] < 0 || chars[i] > 0xFF) && ((flags & FLAG_ALLOW_NEW_LINES) != 0)) {
                    total += 2;
                } else {
                    total++;
                }
                if (total > maxChars) {
                    charCount = i;
                    break;
                }
                if (total == maxChars) {
                    charCount = i + 1;
                    break;
                }
            }
        }

        // Trimming can leave the cursor past the end, so it is pulled back.
        if (cursor > charCount) {
            cursor = charCount;
        }

        updateDisplay();
        return true;
    }

    /**
     * Same as setTextValue, but the result is dropped.
     */
    public void setText(String val) {
        setTextValue(val);
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    /**
     * Controls whether isValid accepts a numeric value of 0, which includes an empty numeric
     * buffer.
     */
    public void setAllowZero(boolean flag) {
        if (flag) {
            flags |= FLAG_VALUE_ALLOWS_ZERO;
        } else {
            flags &= ~FLAG_VALUE_ALLOWS_ZERO;
        }
    }

    /**
     * Rebuilds displayText from the buffer and recomputes the scroll state from scratch.
     * MarkupTextFont.measure leaves its result in static fields, so each read follows its own
     * measure call. Padding of 3 pixels per side matches the x + 3 text position in paint.
     */
    private void updateDisplay() {
        scrollOffset = 0;
        leftOffset = 0;
        scrollPixels = 0;

        String text = new String(chars, 0, charCount);
        StringBuffer buff = new StringBuffer(text);
        buff.insert(cursor, "_");

        if ((flags & FLAG_WRAP_TEXT) != 0) {
            // Make sure the text fits:
            displayText = Utils.fonts[0].wrapText(buff.toString(), width - 3 - 3);
            Utils.fonts[0].measure(displayText);

            // Activate vertical scroll
            if (MarkupTextFont.totalHeight > height && ((mode & Graphics.BOTTOM) == 0)) {
                // Vertical scrolling applies only when the wrapped text is taller than the field
                // and the anchor is not bottom; scrollPixels then holds the full text height for
                // the scroll bar.
                scrollPixels = MarkupTextFont.totalHeight;

                // Measure the text up to the cursor
                String str = new String(chars, 0, cursor);
                str = str + "_";
                str = Utils.fonts[0].wrapText(str, width - 3 - 3);
                Utils.fonts[0].measure(str);

                // When the text up to the cursor is taller than the field, it scrolls so the
                // cursor line ends at the field bottom. With height 40 and that text 100 high,
                // scrollOffset is 60, or 30 with VCENTER.
                if (MarkupTextFont.totalHeight > height && (MarkupTextFont.totalHeight > Utils.fonts[0].getBaseHeight())) {
                    if ((mode & Graphics.VCENTER) != 0) {
                        scrollOffset = (MarkupTextFont.totalHeight - height) >> 1;
                    } else {
                        scrollOffset = MarkupTextFont.totalHeight - height;
                    }
                } else {
                    // Otherwise only VCENTER gets an offset: half of the cursor text height minus
                    // the full height, which is negative.
                    if ((mode & Graphics.VCENTER) != 0) {
                        scrollOffset = (MarkupTextFont.totalHeight - scrollPixels) >> 1;
                    }
                }
            }
        } else {
            displayText = buff.toString();

            // Measure the text up to the cursor
            String str = new String(chars, 0, cursor);
            str = str + "_";
            Utils.fonts[0].measure(str);
            if (MarkupTextFont.maxLineWidth > (width - 3 - 3)) {
                {
                    if ((mode & Graphics.RIGHT) == 0) {
                        // When the text up to the cursor is wider than the inner width, it shifts
                        // left so the cursor lands at the right edge. With width 106 (inner 100)
                        // and 130 pixels measured, leftOffset is 30. Right-anchored text is not
                        // shifted.
                        leftOffset = (MarkupTextFont.maxLineWidth - ((width - 3 - 3)) + 0);
                    }
                }
            }
        }
    }

    /**
     * Inserts ch at the cursor and advances it, then validates the whole buffer; a rejected char
     * is removed again through deleteChar. Returns -1 when the buffer is full or parsing threw,
     * otherwise cursor - 1.
     */
    private int insertChar(char ch) {
        if (charCount == (chars.length)) {
            return -1;
        }
        // Shifts the tail right by one before ch is written.
        System.arraycopy(
                chars, cursor,
                chars, cursor + 1,
                (charCount - cursor));
        charCount++;
        chars[cursor] = ch;

        // Always move to next position
        cursor++;

        try {
            if (!isValid(chars, 0, charCount)) {
                // Illegal char, remove it again
                deleteChar();
            }
        } catch (IllegalArgumentException iae) {
            // NumberFormatException from Long.parseLong extends IllegalArgumentException, so it is
            // caught here too.
            deleteChar();

            return -1;
        }
        updateDisplay();
        return (cursor - 1);
    }

    /**
     * Removes the char before the cursor by shifting the tail left. No validation is done, so
     * deleting can leave a numeric field empty or at zero.
     */
    private void deleteChar() {
        if (cursor == 0) {
            return;
        }
        System.arraycopy(
                chars, cursor,
                chars, cursor - 1,
                (charCount - cursor));
        charCount--;
        cursor--;

        updateDisplay();
    }

    /**
     * Only numeric type 0 is checked: digits only, no more than maxValue when maxValue is
     * positive, and nonzero unless FLAG_VALUE_ALLOWS_ZERO is set, each failure with its own
     * message. With maxValue 500, the text 500 passes, but typing one more 0 gives 5000 and is
     * refused.
     */
    private boolean isValid(char[] chars, int start, int len) {
        if (textType == 0) {

            for (int i = start; i < start + len; i++) {
                if (chars[i] < '0' || chars[i] > '9') {
                    Utils.showMessage(3, Utils.getString(1421));
                    return false;
                }
            }
            String value = new String(chars, start, len);
            // An empty buffer is read as 0, so it fails the zero check when zero is not allowed.
            if (value.equals("")) {
                value = "0";
            }

            long l = Long.parseLong(value);
            if (maxValue > 0 && l > maxValue) {
                String errMsg = Utils.formatString(1695, "%t", Integer.toString(maxValue));
                Utils.showMessage(3, errMsg);
                return false;
            }
            if ((flags & FLAG_VALUE_ALLOWS_ZERO) == 0 && l == 0) {
                Utils.showMessageById(1005);
                return false;
            }
        }
        return true;
    }

    /**
     * Directions 3 and 4 stop at the ends; 5 and 6 wrap around. With charCount 4 and cursor 0,
     * direction 5 gives 4. Other values only refresh the display.
     */
    private void moveCursor(int direction) {
        switch (direction) {
            case 3:
                if (cursor > 0) {
                    cursor--;
                }
                break;
            case 4:
                if (cursor < charCount) {
                    cursor++;
                }
                break;
            case 5:
                if (cursor > 0) {
                    cursor--;
                } else {
                    cursor = charCount;
                }
                break;
            case 6:
                if (cursor < charCount) {
                    cursor++;
                } else {
                    cursor = 0;
                }
                break;
        }
        updateDisplay();
    }

    /**
     * Refreshes the screen found by Utils.findScreen(0, 56) through its stackId, if that screen
     * exists.
     */
    private static void refreshStore() {
        GameLevel store = Utils.findScreen(0, 56);
        if (store == null) {
            return;
        }
        Utils.refreshScreen(store.stackId);
    }

    /**
     * Always switches to the whisper layout; the argument is ignored.
     */
    public void setSecondState(int secondState) {
        state = STATE_ADDREF;
    }

    public int getState() {
        return state;
    }

    /**
     * Handles OK and back for the open form according to state. Plain entry copies the text on OK
     * and closes on any command; chat closes after a non-empty OK or after back; whisper sends on
     * OK and keeps the form open, closing only on back.
     */
    public void commandAction(Command c, Displayable d) {
        switch (state) {
            case STATE_NORMAL:
                if (c == okCommand && textField != null) {

                    String txt = textField.getString();
                    if (textType == 2) {
                        // Passwords are only taken when not empty
                        if (txt != null && !txt.equals("")) {
                            setTextValue(txt);
                            needsUpdate = true;
                        }
                    } else {
                        setTextValue(txt);
                        needsUpdate = true;
                    }
                }

                // Any command in the plain state tears down the form, including OK with no text
                // field.
                if (form != null) {
                    form.deleteAll();
                }
                form = null;
                textField = null;
                returnToCanvas();
                break;
            case STATE_GROUP:

                if (c == okCommand && textField != null) {
                    // An empty OK leaves the form open and unchanged.
                    if (textField.getString().equals("")) {
                        break;
                    }
                    String s = textField.getString();
                    // Like setTextValue, the send path strips char 0xA7 before filtering.
                    s = Utils.replace(s, String.valueOf((char) 0xA7), "");
                    Utils.processChatInput(s);
                    String str2 = Utils.filterChatText(s);
                    // The selected row indexes Utils.channelTypes, so the whisper row added last in
                    // buildForm must have a matching entry there.
                    int sourceType = Utils.channelTypes[choiceGroup.getSelectedIndex()];
                    // Routing order: a /GM prefix runs a command; channel type 1 needs player
                    // level 10 or more; 4 needs a group; 3 needs chat permission; 0 whispers when
                    // a target is set; anything else is sent on its channel. Refused sends keep
                    // the text in the field.
                    if (str2.startsWith("/GM")) {
                        Utils.runGmCommand(str2);
                        textField.setString("");
                    } else if (sourceType == 1) {
                        if (Utils.localPlayer.level < 10) {
                            Utils.addChatMessage(3, Utils.getString(1453));
                        } else {
                            Utils.sendChat(sourceType, str2);
                            textField.setString("");
                        }
                    } else if (sourceType == 4 && !Utils.isInGroup()) {
                        Utils.addChatMessage(3, Utils.getString(1452));
                    } else if (sourceType == 3 && !Utils.localPlayer.hasChatPermission()) {
                        Utils.addChatMessage(3, Utils.getString(1451));
                    } else if (sourceType == 0 && Utils.whisperTarget != null) {
                        Utils.sendWhisper(
                                Utils.whisperTarget,
                                str2);
                        textField.setString("");
                    } else {
                        Utils.sendChat(sourceType, str2);
                        textField.setString("");
                    }

                    // Chat input
                    if (textField != null) {
                        // The field's remaining text, empty after a send or kept after a refusal,
                        // is copied into this widget before the form closes.
                        setTextValue(textField.getString());
                    }

                    needsUpdate = true;

                    // Destroy form and return to canvas again
                    if (form != null) {
                        form.deleteAll();
                    }
                    form = null;
                    textField = null;
                    choiceGroup = null;

                    // The store screen is refreshed before returning to the canvas.
                    refreshStore();

                    // Return
                    returnToCanvas();
                }
                // Back keeps the typed text in the widget but sends nothing.
                if (c == cancelCommand) {
                    if (textField != null) {
                        setTextValue(textField.getString());
                    }

                    // Destroy form and return to canvas again
                    if (form != null) {
                        form.deleteAll();
                    }
                    form = null;
                    textField = null;
                    choiceGroup = null;
                    returnToCanvas();
                }
                break;
            case STATE_ADDREF:
                if (c == okCommand && textField != null) {
                    if (textField.getString().equals("")) {
                        break;
                    }

                    String s = textField.getString();
                    s = Utils.replace(s, String.valueOf((char) 0xA7), "");
                    Utils.processChatInput(s);
                    String str2 = Utils.filterChatText(s);
                    // OK sends to the current whisper target and clears the field, but the form
                    // stays open for the next line.
                    Utils.sendWhisper(Utils.whisperTarget, str2);

                    needsUpdate = true;

                    textField.setString("");
                }
                if (c == cancelCommand) {
                    // Destroy form and return to canvas again
                    if (textField != null) {
                        // Back copies the unsent text into the widget, closes the form and
                        // refreshes the store screen.
                        setTextValue(textField.getString());
                    }
                    if (form != null) {
                        form.deleteAll();
                    }
                    form = null;
                    textField = null;

                    refreshStore();
                    // Return
                    returnToCanvas();
                }
                break;
        }
    }

    /**
     * Builds and shows the form for the current state, replacing whatever the shared form held.
     * Each layout that is built gets OK (Command type 4 is Command.OK) and back commands, a text
     * field limited to maxChars, and this instance as listener.
     */
    private void buildForm() {
        switch (state) {
            case STATE_NORMAL:
                if (ensureForm()) {
                    okCommand = new Command(Utils.getString(966), 4, 0);
                    form.addCommand(okCommand);
                    cancelCommand = new Command(Utils.getString(965), Command.BACK, 0);
                    form.addCommand(cancelCommand);

                    // Build text field:
                    if (textType == 2) {
                        // The password form starts empty, so the current value is never copied
                        // into the form; the form masks what is typed.
                        textField = new TextField(Utils.getString(1441), null, this.maxChars, TextField.PASSWORD);
                    } else {
                        textField = new TextField(Utils.getString(1441), getText(), this.maxChars, TextField.ANY);
                    }
                    form.append(textField);

                    form.setCommandListener(this);
                    GameLoopCanvas.display.setCurrent(form);
                }
                break;
            case STATE_GROUP:

                if (ensureForm()) {
                    if (Utils.channelNameIds != null) {
                        // Labels are rebuilt only when Utils.channelNameIds exists; the whisper
                        // target, if any, takes the extra last slot.
                        int totalChoices = Utils.channelNameIds.length;
                        if (Utils.whisperTarget != null) totalChoices++;
                        choiceLabels = new String[totalChoices];
                        for (int i = 0; i < Utils.channelNameIds.length; i++) {
                            choiceLabels[i] = Utils.getString(Utils.channelNameIds[i]);
                        }
                        if (Utils.whisperTarget != null) {
                            choiceLabels[choiceLabels.length - 1] = Utils.whisperTarget;
                        }
                    }

                    // Set title
                    form.setTitle(Utils.getString(1442));

                    okCommand = new Command(Utils.getString(1443), 4, 0);
                    form.addCommand(okCommand);
                    cancelCommand = new Command(Utils.getString(965), Command.BACK, 0);
                    form.addCommand(cancelCommand);

                    // Build text field:
                    textField = new TextField(Utils.getString(1441), getText(), this.maxChars, TextField.ANY);
                    form.append(textField);

                    // Type 1 is Choice.EXCLUSIVE, so exactly one channel is selected.
                    choiceGroup = new ChoiceGroup(
                            Utils.getString(1444),
                            1,
                            choiceLabels,
                            null);
                    Bounded channelList;
                    int itemState = 0;
                    // The initial channel comes from the focus of entity 3 in the
                    // container and falls back to 0 when out of range.
                    if (container != null && (channelList = (Bounded) container.findEntityById(3)) != null) {
                        itemState = channelList.focus;
                    }
                    // choiceLabels is static and only rebuilt when Utils.channelNameIds is not
                    // null, so an older label list may be reused here.
                    if (itemState >= choiceLabels.length) {
                        itemState = 0;
                    }
                    choiceGroup.setSelectedIndex(itemState, true);
                    form.append(choiceGroup);

                    form.setCommandListener(this);
                    GameLoopCanvas.display.setCurrent(form);
                }
                break;
            case STATE_ADDREF:
                // Nothing is shown when there is no whisper target, though ensureForm has already
                // cleared the shared form.
                if (ensureForm() && Utils.whisperTarget != null) {
                    // Set title
                    form.setTitle(Utils.whisperTarget);

                    okCommand = new Command(Utils.getString(1443), 4, 0);
                    form.addCommand(okCommand);
                    cancelCommand = new Command(Utils.getString(965), Command.BACK, 0);
                    form.addCommand(cancelCommand);

                    // Build text field:
                    textField = new TextField(Utils.getString(1441), getText(), this.maxChars, TextField.ANY);
                    form.append(textField);


                    // Lines of the whisper conversation
                    if (infoItems == null) {
                        // The six rows are created once and kept across forms; each build appends
                        // them again after the text field.
                        infoItems = new StringItem[6];
                    }
                    for (int i = 0; i < 6; i++) {
                        if (infoItems[i] == null) {
                            infoItems[i] = new StringItem("", "");
                        }
                        if (infoItems[i] != null) {
                            form.append(infoItems[i]);
                        }
                    }
                    updateInfoItems();


                    form.setCommandListener(this);
                    GameLoopCanvas.display.setCurrent(form);
                }
                break;
        }
    }

    /**
     * Reuses the shared form after removing its items, or creates an empty one; returns false if
     * clearing or creating throws.
     */
    private static boolean ensureForm() {
        try {
            if (form != null) {
                form.deleteAll();
                return true;
            }
            form = new Form("");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Shows the game canvas again and resumes it.
     */
    private void returnToCanvas() {
        GameLoopCanvas.display.setCurrent(MidletSample.mainScreen);
        MidletSample.mainScreen.resume();
    }

    /**
     * Refreshes the six conversation rows from chat slots 0 to 5, queried with the value 5. A row
     * is updated only when the slot's target or sender equals whisperTarget; other rows keep their
     * previous text. The local player's own lines get label string 1450, others the sender's name.
     */
    public static void updateInfoItems() {
        if (Utils.whisperTarget == null) {
            // No whisper target
            return;
        }

        // Update lines
        if (infoItems != null && infoItems.length >= 6) {
            // Updates hold the lock on the shared row array.
            synchronized (infoItems) {
                for (int i = 0; i < infoItems.length; i++) {
                    String title = Utils.getChatTarget(5, i);
                    String type = Utils.getChatSender(5, i);
                    if ((title != null && title.equals(Utils.whisperTarget)) ||
                            (type != null && type.equals(Utils.whisperTarget))) {
                        String desc = Utils.formatChatMessage(Utils.getChatMessage(5, i));
                        if (desc != null) {
                            if (type != null && infoItems[i] != null) {
                                infoItems[i].setText(desc);

                                if (type.equals(Utils.localPlayer.name)) {
                                    infoItems[i].setLabel(Utils.getString(1450) + ":");
                                } else {
                                    infoItems[i].setLabel(type + ":");
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Inserts a link tag at the cursor. Text entries insert a slash and their description; other
     * actors are registered through Utils.addItemLink and referenced as /H followed by the char
     * whose code is the new link's index, so itemLinkCount 3 gives char code 2. The cursor ends at
     * the end of the text, where setTextValue leaves it.
     */
    void insertItemLink(Actor taggedItem) {
        String prefix = getText();
        int tempCursor = cursor;

        if (taggedItem.isTextEntry()) {
            String linkTag = "/" + taggedItem.getDescription();

            // Insert at current cursor position
            StringBuffer sb = new StringBuffer(prefix);
            sb.insert(tempCursor, linkTag);

            if (!setTextValue(sb.toString())) {
                // The text is too long for the buffer: message 1040 is shown and the field keeps
                // its old value.
                Utils.addChatMessageById(3, 1040);
                return;
            }
        } else {
            boolean itemReferenced = Utils.addItemLink(
                    taggedItem);

            if (itemReferenced) {
                String linkTag = "/H" + (char) (Utils.itemLinkCount - 1);

                // Insert at current cursor position
                StringBuffer sb = new StringBuffer(prefix);
                sb.insert(tempCursor, linkTag);

                if (!setTextValue(sb.toString())) {
                    // Text did not fit: drop the link again
                    Utils.removeLastItemLink();

                    Utils.addChatMessageById(3, 1040);
                    return;
                }
            } else {
                // When the item cannot be registered, nothing is inserted.
                return;
            }
        }
    }
}
