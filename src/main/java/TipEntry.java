import javax.microedition.lcdui.Graphics;

/**
 * Entry backed by a static table; data, offsets and count must be filled before any entry is
 * constructed.
 */
final class TipEntry {

    /**
     * Table record data.
     *
     */
    static byte[] data;

    /**
     * Table record offsets.
     *
     */
    static int[] offsets;

    /**
     * Number of records in the table.
     *
     */
    static int count;

    /**
     * Record id.
     *
     */
    int code;
    /**
     * Record index.
     *
     */
    private int index;
    /**
     * Icon index.
     *
     */
    private int iconIndex;
    String name;
    String text;
    int expiry;

    TipEntry() {
    }

    /**
     * Create an entry from its record id.
     *
     * @param code       record id
     * @param limitFlags not used
     * @param expiry     expiry value
     */
    TipEntry(int code, int limitFlags, int expiry) {
        this.code = code;
        // An unknown code gives -1, and the offsets read on the next line then throws
        // ArrayIndexOutOfBoundsException.
        this.index = TipEntry.findIndex(code);
        this.iconIndex = GameLoopCanvas.peekUnsignedByte( TipEntry.data, TipEntry.offsets[this.index] + 2 );
        this.name = TipEntry.readName(this.index);
        this.expiry = expiry;
    }

    /**
     * @param code record id
     * @return record index, or -1
     */
    static final int findIndex(int code) {
        for (int i = 0; i < TipEntry.count; i++) {
            if (GameLoopCanvas.peekUnsignedShort( TipEntry.data, TipEntry.offsets[i] ) == code) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @param index record index
     * @return name of the record
     */
    static final String readName(int index) {
        int off;
        int len;
        // The unsigned 2-byte name length sits at record offset 4, and the name itself starts at
        // offset 6.
        off = TipEntry.offsets[index] + 4;
        len = GameLoopCanvas.peekUnsignedShort(TipEntry.data, off);
        off += 2;
        return GameLoopCanvas.decodeString(TipEntry.data, off, len, "UnicodeLittleUnmarked" );
    }

    /**
     * @return text, or an empty string
     */
    final String getText() {
        if (this.text == null) {
            return "";
        }
        return this.text;
    }

    /**
     * Paint the icon.
     *
     * @param graphics Canvas
     * @param x        X position
     * @param y        Y position
     */
    final void paint(
            Graphics graphics, int x, int y) {
        Utils.drawStyled(graphics, 5, this.iconIndex, x, y);
    }

    /**
     * Build the tooltip text.
     *
     * @return tooltip text
     */
    final String buildTooltip() {
        // getText maps null to "", so the tooltip never contains the word null.
        String toolTip = "" + this.getText();
        // Code 33165 never gets the suffix.
        if (this.code != 33165) {
            // Written as a subtraction, so an expiry below Integer.MIN_VALUE + 86400000 wraps to a
            // positive result and gets no suffix.
            if (this.expiry - 86400000 < 0) {
                toolTip += "\n" + Utils.getString(1715) + ":" + "!" + Utils.getString(1707);
            }
        }
        return toolTip;
    }

}
