/*
 * Displays a block of text from the string table through an ItemCell that wraps and measures it.
 * The text can scroll vertically by key (flag 16), run as a horizontal marquee (flag 32) or
 * auto-scroll upward (flag 2048), and it can offer selectable options. The constructor reads the
 * record. onLayout then resolves the linked next and previous widgets and applies the text, with a
 * hint if one is present. Each frame, handleCommand handles input in a fixed order, then paint
 * advances any automatic movement, reformats text if needed, and draws it. initialized and
 * configured report whether vertical scrolling is at the top or the bottom.
 */
import javax.microedition.lcdui.Graphics;

public final class TextWidget extends Widget {

    /**
     * Holds the wrapped text. Its offsetY is used as the text height and its offsetX as the line
     * width. onUpdate sets it to null, and each text setter creates a new one when it is missing.
     */
    private ItemCell textLayout;
    private String text;
    private String hint;
    /**
     * Pixels moved per step. A record value of 0 or less becomes 5.
     */
    private int scrollStep = 5;
    /**
     * Stays 1 or -1. textOffsetX is reduced by it each step, so 1 moves the text left.
     */
    private int marqueeDirection = 1;
    private boolean autoFormat; 
    /**
     * Key slots passed to ItemCell.navigate for moving between options.
     */
    private int prevKey = 1;
    private int nextKey = 2;

    /**
     * Entity ids from the record, resolved into nextItem and prevItem in onLayout.
     */
    private int nextIndex;
    private int prevIndex;
    private Widget nextItem;
    private Widget prevItem;

    private int textStyle;
    private boolean useFillColor;

    private int[] backgroundColors;
    /**
     * Horizontal marquee offset, added to the text's x position when painting and navigating.
     */
    private int textOffsetX;

    static {
        int[] defaultColors = {
            0xffe9daaf,
            0xff000000,
            0xffffffff,
            0xff000000
        };
    }

    TextWidget() {
    }

    /**
     * Record layout from index 13 on: 13 text id, 14 text style, 15 fill frame, 16 scroll step, 18
     * auto format, 19 hint id, 20 and 21 option keys, 22 next id, 23 prev id. A negative text or
     * hint id means none.
     */
    TextWidget(short[] data, GameLevel owner) {
        this.container = owner;
        loadFromData(data);

        int textIndex = data[13];
        if (textIndex >= 0) {
            this.text = Utils.getString(textIndex);
        }

        this.textStyle = data[14];
        this.useFillColor = data[15] > 0;
        this.scrollStep = data[16];

        if (scrollStep <= 0) {
            scrollStep = 5;
        }
        marqueeDirection = 1;
        this.autoFormat = data[18] > 0;
        this.nextIndex = data[22];
        this.prevIndex = data[23];

        int hintTextIndex = data[19];
        if (hintTextIndex >= 0) {
            this.hint = Utils.getString(hintTextIndex);
        } else {
            this.hint = null;
        }

        // The option keys are only taken from data when they are 1 to 24, the key-action slots;
        // anything else keeps the defaults of 1 and 2, up and down.
        short prev = data[20];
        if (prev > 0 && prev < 25) {
            this.prevKey = prev;
        }
        short next = data[21];
        if (next > 0 && next < 25) {
            this.nextKey = next;
        }
        if (marqueeDirection == 0) {
            marqueeDirection = 1;
        }

        // Created here with the level as painter so that handleCommand and paint have a layout
        // before any text is set.
        if (textLayout == null) {
            textLayout = new ItemCell();
            textLayout.painter = this.container;
        }

        // Flag 16 switches to mode 20. This mode is passed on to navigate, paint and getCellRect.
        if (hasFlag(16)) {
            this.mode = 20;
        }
    }

    public final int getScrollDirection() {
        return marqueeDirection;
    }

    /**
     * Order of work: vertical key scrolling, option navigation, the key 5 link to prevItem,
     * handleScroll, then the horizontal marquee.
     */
    public final void handleCommand(int command) {
        if (textLayout != null) {
            if (hasFlag(16)) {
                if (textLayout != null && textLayout.text != null) {
                    // The text is wrapped at the full width only if no height has been measured
                    // yet.
                    if (textLayout.offsetY <= 0) {
                        textLayout.buildCells(this.width);
                    }

                    // offsetY is the wrapped text's height. Text that fits cannot scroll and is at
                    // both the top and bottom limits at once.
                    if (textLayout.offsetY <= this.height) {
                        this.initialized = true;
                        this.configured = true;
                    } else {
                        // Key slot 1 moves toward offset 0, the top, and slot 2 moves toward the
                        // bottom limit. With step 5, an offset of -60 becomes -55 after one press
                        // of key 1.
                        if (Widget.isPassable(1)) {
                            // scrollOffset stays in the range height - offsetY to 0. For
                            // example, height 100 and offsetY 160 give offsets from -60 to 0.
                            this.scrollOffset += this.scrollStep;

                            if (this.scrollOffset >= 0) {
                                this.scrollOffset = 0;
                            }
                        }

                        if (Widget.isPassable(2)) {
                            this.scrollOffset -= this.scrollStep;
                            if (this.scrollOffset <= this.height - textLayout.offsetY) {
                                this.scrollOffset = this.height - textLayout.offsetY;
                            }
                        }

                        // With height 100 and text height 160, offset 0 sets initialized and
                        // offset -60 sets configured.
                        this.initialized = this.scrollOffset == 0;
                        this.configured = this.scrollOffset == this.height - textLayout.offsetY;
                    }
                }
            }

            if (textLayout.optionCount > 0) {
                textLayout.navigate(
                        this.posX + textOffsetX,
                        this.posY + this.scrollOffset,
                        command, this.bounds, this.prevKey, this.nextKey, this.mode);
            }
        }

        // prevItem is only set after onLayout. Before that, null is passed.
        if (GameLoopCanvas.isKeyPressed(5)) {
            this.onChildChanged(this.prevItem);
        }

        if (textLayout != null) {
            handleScroll(bounds, textLayout.offsetY);

            if (this.hasFlag(32) && !hasFlag(16)) {
                if (textLayout != null && textLayout.text != null) {
                    if (textLayout.offsetX <= 0) {
                        textLayout.updateLayout();
                    }

                    if (textLayout.offsetX > this.width) {
                        // For horizontal mode (flag 32 without flag 16), the offset moves one step
                        // against marqueeDirection, as in paint, and is kept only while it stays
                        // between width - offsetX and 0. Otherwise the direction flips and the
                        // out-of-range value remains for this frame.
                        this.textOffsetX -= this.marqueeDirection;
                        if (this.textOffsetX <= 0 && this.textOffsetX >= this.width - textLayout.offsetX) {
                            return;
                        }

                        this.marqueeDirection = -this.marqueeDirection;
                    }
                }
            }

        }
    }

    public final void paint(Graphics g) {
        // The fill frame is drawn 3 px outside the box on every side. Custom background colors are
        // drawn instead, shifted 1 px left.
        if (useFillColor) {
            Widget.paintNestedFrames(g, this.posX - 3, this.posY - 3, this.width + 6, this.height + 6, Widget.frameColors);
        } else if (backgroundColors != null) {
            Widget.paintNestedFrames(g, this.posX - 1, this.posY, this.width, this.height, backgroundColors);
        }

        // The clip is set on both Graphics and MarkupTextFont. Both are restored after the text is
        // drawn.
        if (hasFlag(16) || hasFlag(32) || hasFlag(2048)) {
            g.setClip(this.posX, this.posY, this.width, this.height);
            MarkupTextFont.setClipRect(this.posX, this.posY, this.width, this.height);
        }

        // In auto-scroll mode, the text rises by scrollStep on each paint. Once its bottom passes
        // the top edge, it restarts at height, just below the box. With height 100, text height
        // 160 and step 5, the offset runs from 50 down to -160 and then jumps to 100.
        if (hasFlag(2048) && textLayout.offsetY > this.height) {
            this.scrollOffset -= this.scrollStep;
            if (this.scrollOffset + textLayout.offsetY <= 0) {
                this.scrollOffset = this.height;
            }
        }

        if (hasFlag(32) && !hasFlag(16) && textLayout != null && textLayout.text != null) {
            if (textLayout.offsetX <= 0) {
                textLayout.updateLayout();
            }

            if (textLayout.offsetX > this.width) {
                // The paint pass also moves the text, against marqueeDirection. When the text has
                // fully left on the left side, it wraps back in from the right edge.
                this.textOffsetX -= this.marqueeDirection;
                if (this.textOffsetX < -textLayout.offsetX) {
                    this.textOffsetX = this.width;
                }
            }
        }

        // Text is reformatted on every paint, without resetting offsets, so formatted values stay
        // current while scrolling continues.
        if (autoFormat && text != null) {
            setTextAndReset(Utils.formatText(this.text, this.container.parentScene), false);
        }

        int x = this.posX;
        int y = this.posY;
        x = computeTileX(x, this.width);
        y = computeTileY(y, this.height);
        this.textLayout.setFrame(this.textStyle);
        this.textLayout.paint(g, x + this.textOffsetX, y + scrollOffset, this.mode);

        MarkupTextFont.setClipRect(0, 0, 640, 360);
        Utils.resetClip(g);

        // No scroll bar is drawn in auto-scroll mode. The bar gets the magnitude of the offset, so
        // -60 is passed as 60.
        if (!hasFlag(2048)) {
            paintScrollBar(
                    g,
                    bounds,
                    textLayout.offsetY,
                    scrollOffset < 0 ? -this.scrollOffset : this.scrollOffset
            );
        }

    }

    public final void onUpdate() {
        if (textLayout != null) {
            textLayout.clear();
            textLayout = null;
        }
    }

    /**
     * nextItem is handed to onChildChanged as soon as it resolves, while prevItem is kept for the
     * key 5 action in handleCommand.
     */
    public final void onLayout() {
        if (this.container != null) {
            this.nextItem = this.container.findEntityById(this.nextIndex);
            if (this.nextItem != null) {
                onChildChanged(this.nextItem);
            }
            this.prevItem = this.container.findEntityById(this.prevIndex);
        }

        if (text != null) {
            String resolvedText = this.autoFormat
                    ? Utils.formatText(text, this.container.parentScene)
                    : this.text;

            if (hint == null) {
                setTextAndReset(resolvedText, true);
            } else {
                setTextWithHint(resolvedText, hint);
            }
        }
    }

    /**
     * In vertical and auto-scroll modes, text is wrapped at 20 px less than the width. Resetting
     * returns to the top-left. In auto-scroll mode, text taller than the box starts halfway down,
     * so height 100 gives offset 50.
     */
    private void resetLayout(boolean resetOffset) {
        if (textLayout != null && textLayout.text != null) {
            if (this.hasFlag(16) || this.hasFlag(2048)) {
                textLayout.buildCells(this.width - 20);
            }

            if (resetOffset) {
                this.initialized = true;
                this.textOffsetX = 0;
                this.scrollOffset = 0;
                if (this.hasFlag(2048) && textLayout.offsetY > this.height) {
                    this.scrollOffset = this.height >> 1;
                }
            }
        }
    }

    public final void setText(String newText) {
        this.text = newText;
        setTextAndReset(this.text, true);
    }

    public final String getText() {
        return this.text;
    }

    /**
     * Looks up the string, then goes through setText, which stores it again and resets the
     * offsets.
     */
    public final void setTextId(int newTextId) {
        this.text = Utils.getString(newTextId);
        setText(this.text);
    }

    public final void setTextWithHint(String mainText, String hintText) {
        if (textLayout == null) {
            textLayout = new ItemCell();
            textLayout.painter = this.container;
        }

        textLayout.setContent(mainText, hintText);
        resetLayout(true);
    }

    private void setTextAndReset(String inputText, boolean resetOffset) {
        if (textLayout == null) {
            textLayout = new ItemCell();
            textLayout.painter = this.container;
        }

        textLayout.setText(inputText);
        resetLayout(resetOffset);
    }

    /**
     * Falls back to the widget height when the layout has been released by onUpdate.
     */
    public final int getTextHeight() {
        if (textLayout != null) {
            return textLayout.offsetY;
        } else {
            return height;
        }
    }

    public final boolean isAutoFormat() {
        return this.autoFormat;
    }

    public final boolean hasOptions() {
        if (textLayout == null) {
            return false;
        }

        if (textLayout.optionCount != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns a new 4-element array, or null when there are no options or getCellRect returns
     * null.
     */
    public final int[] getBounds(int mode) {
        if (textLayout != null && textLayout.optionCount > 0) {
            int[] result = new int[4];

            if (textLayout.getCellRect(this.posX, this.posY, mode, 0, this.mode) == null) {
                return null;
            }

            // getCellRect leaves its result in the shared Utils.rect, so it is copied out
            // before other code overwrites it.
            System.arraycopy(Utils.rect, 0, result, 0, 4);
            return result;
        }
        return null;
    }

    public final void setCursor(int index) {
        if (textLayout != null && textLayout.optionCount > 0) {
            textLayout.setCursor(
                    this.posX,
                    this.posY,
                    index,
                    this.bounds,
                    this.mode
            );
        }
    }

    /**
     * A null array is ignored. A non-null array turns off the fill frame, so paint uses these
     * colors instead.
     */
    public final void setBackgroundColors(int[] newColors) {
        if (newColors != null) {
            this.useFillColor = false;
            this.backgroundColors = newColors;
        }
    }
}
