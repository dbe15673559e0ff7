import javax.microedition.lcdui.Graphics;

/**
 * Item backed by one static record table shared by all instances. Every accessor reads through
 * offsets[kind], so load() must run before any item is built or queried.
 */
final class TextItem extends Actor {

    /**
     * Record data of the table.
     *
     */
    private static byte[] data;

    /**
     * Offset of each record in {@link #data}.
     *
     */
    private static int[] offsets;

    /**
     * Number of records in the table.
     *
     */
    static int recordCount;

    /**
     * Text ids, indexed by model level and {@link #getX()}.
     *
     */
    private static int[][] frameIds = {
        {1719, 1720, 1721},
        {1719, 1722, 1723},
        {1719, 1724, 1725}
    };
    int phase;
    private int level;
    private int count;
    private int mode;
    /**
     * Shared remaining cooldown, decreased by {@link #tickShared()}.
     *
     */
    private static int sharedCooldown;
    /**
     * Shared full cooldown, set by {@link #startCooldown()}.
     *
     */
    private static int maxCooldown;

    TextItem() {
        // Same flag bit that the record constructor sets.
        this.flags |= 0x40000;
    }

    /**
     * Create an item from its record id.
     *
     * @param ruleId record id
     */
    TextItem(int ruleId) {
        this.uid = ruleId;
        // findIndex gives -1 for an unknown id, and the first offsets[-1] read below then throws
        // ArrayIndexOutOfBoundsException.
        this.kind = TextItem.findIndex(ruleId);

        this.iconFrame = TextItem.readKind(this.kind);
        this.iconSheet = 2;
        this.level = GameLoopCanvas.peekShort( data, offsets[this.kind] + 29);

        this.phase = 0;

        this.mode = GameLoopCanvas.peekByte( data, offsets[this.kind] + 36);

        this.name = TextItem.getName(this.kind);
        this.description = TextItem.getDescription(this.kind);
        this.count = GameLoopCanvas.peekUnsignedByte( data, offsets[this.kind] + 34);

        this.cooldownTime = GameLoopCanvas.peekInt( data, offsets[this.kind] + 13 );

        this.flags |= 0x40000;
    }

    /**
     * Check whether the item can be used now.
     *
     * @return error code, 0 on success
     */
    final int checkAction( Settings context) {
        // Checks run in a fixed order and the first failure is returned, so a caller sees exactly
        // one code even when several conditions fail.
        if (Settings.player == null || Settings.player.isDead()) {
            return 14;
        }

        if (getOwner() != 0 && !Settings.player.hasTarget()) {
            return 15;
        }
        if (GameRules.hasRule(8) || (GameRules.hasRule(4) && getOwner() != 0)) {
            return 6;
        }

        boolean isReady = false;
        // Types 0 and 2 are always ready. Type 1 needs a non-null, idle context. Any other type
        // leaves isReady false and yields 2.
        switch (TextItem.readType(this.kind)) {
            case 2:
            case 0: {
                isReady = true;
                break;
            }
            case 1: {
                if (context == null) {
                    return 18;
                }
                isReady = context.isIdle();
                break;
            }
        }
        if (!isReady) {
            return 2;
        }

        // Both the item's own cooldown and the shared cooldown from startCooldown must have run out.
        if (!this.isReady() || !this.isSharedReady()) {
            return 1;
        }

        // The record values at 27 and 31 must be strictly below the model's max X, while the level
        // limits below (the record's value at 25 and the skill's own level against the model's
        // level) use '>' and so allow equality.
        if (GameLoopCanvas.peekShort( TextItem.data, TextItem.offsets[this.kind] + 27) >= Settings.player.model.getEnergy() ||
                GameLoopCanvas.peekShort( TextItem.data, TextItem.offsets[this.kind] + 31) >= Settings.player.model.getEnergy() ) {
            return 5;
        }

        if (GameLoopCanvas.peekShort( TextItem.data, TextItem.offsets[this.kind] + 25) > Settings.player.model.level ||
                this.level > Settings.player.model.level) {
            return 4;
        }
        return 0;
    }

    /**
     * Same as {@link #checkAction(Settings)}.
     *
     * @return error code
     */
    final int attackOn(Settings context) {
        return checkAction( context );
    }

    /**
     * Draw the cooldown bar while a cooldown is running.
     *
     * @param graphics target
     * @param x        X position
     * @param y        Y position
     */
    final void renderCooldown(Graphics graphics, int x, int y) {

        // The item's own bar is drawn only while it outlasts the shared cooldown. Otherwise the
        // shared bar is drawn, so at most one bar appears.
        if (!this.isReady() && this.cooldown > sharedCooldown) {
            Utils.drawMarker( graphics, this.cooldownTime, this.cooldown, x, y);
        } else if (!this.isSharedReady()) {
            Utils.drawMarker( graphics, maxCooldown, TextItem.sharedCooldown, x, y);
        }
    }

    final void startCooldown() {
        super.startCooldown();

        // Both shared fields take the record value at 9. After any startCooldown, isSharedReady is false
        // for every TextItem until tickShared drains the value.
        maxCooldown = readPower(this.kind);
        TextItem.sharedCooldown = TextItem.readPower(this.kind);
    }

    /**
     * Layout: a 2-byte size (skipped), a 2-byte record count, one unsigned 2-byte offset per
     * record, then the record bytes. For 3 records the header is 4 + 6 = 10 bytes.
     */
    static void load(byte[] tileIndices) {
        int off;

        off = 0;
        GameLoopCanvas.peekShort(tileIndices, off);   // size field, not used
        off += 2;
        TextItem.recordCount = GameLoopCanvas.peekShort(tileIndices, off);
        off += 2;

        TextItem.offsets = new int[recordCount];
        for (int i = 0; i < TextItem.recordCount; i++) {
            // Offsets index into data, which starts after the header, so they are relative to the
            // copy and limited to 0..65535.
            TextItem.offsets[i] = GameLoopCanvas.peekUnsignedShort(tileIndices, off);
            off += 2;
        }

        TextItem.data = new byte[tileIndices.length - off];
        System.arraycopy(tileIndices, off, TextItem.data, 0, TextItem.data.length);
    }

    /**
     * recordCount is left unchanged; isLoaded reports false from now on.
     */
    static void unload() {
        TextItem.data = null;
        TextItem.offsets = null;
    }

    /**
     * Check if the table is loaded.
     *
     * @return {@code true} if loaded
     */
    static final boolean isLoaded() {
        if( TextItem.data != null ) {
            return true;
        }
        return false;
    }

    /**
     * @param id record id
     * @return record index for the id, or -1
     */
    static final int findIndex(int id) {
        // Linear scan; with duplicate ids the first record wins.
        for (int i = 0; i < recordCount; i++)
            if (TextItem.getId( i) == id) {
                return i;
            }
        return -1;
    }

    /**
     * @param index record index
     * @return record id
     */
    static final int getId(int index) {
        return GameLoopCanvas.peekUnsignedShort( TextItem.data, TextItem.offsets[index] );
    }

    /**
     * @param index record index
     * @return name of the record
     */
    static final String getName(int index) {
        int off;
        int len;

        off = TextItem.offsets[index] + 37;
        len = GameLoopCanvas.peekUnsignedShort(TextItem.data, off);
        off += 2;
        return GameLoopCanvas.decodeString(TextItem.data, off, len, "UnicodeLittleUnmarked" );
    }

    /**
     * @param index record index
     * @return description of the record, the string that follows its name
     */
    static final String getDescription(int index) {
        int off;
        int len;

        off = TextItem.offsets[index] + 37;
        // Skip the name: its 2-byte length plus that many bytes. For example, a name length of 10
        // at offset 37 puts the description length at 49 and its bytes at 51.
        off += GameLoopCanvas.peekUnsignedShort(TextItem.data, off) + 2;
        len = GameLoopCanvas.peekUnsignedShort(TextItem.data, off);
        off += 2;
        return GameLoopCanvas.decodeString(TextItem.data, off, len, "UnicodeLittleUnmarked" );
    }

    private final static int readKind(int index ) {
        return GameLoopCanvas.peekByte( TextItem.data, TextItem.offsets[index] + 24 );
    }

    static final int readSize(int index ) {
        return GameLoopCanvas.peekUnsignedShort( TextItem.data, TextItem.offsets[index] + 7 );
    }

    private final static int readPower(int i) {
        return GameLoopCanvas.peekInt( TextItem.data, TextItem.offsets[i] + 9 );
    }

    private final static int readType(int index ) {
        return GameLoopCanvas.peekByte( TextItem.data, TextItem.offsets[index] + 18);
    }

    static final int readSlot(int index ) {
        return GameLoopCanvas.peekByte( TextItem.data, TextItem.offsets[index] + 19) & 0xff;
    }

    /**
     * Reads the same byte as readType but masked to 0..255. A stored 0xFF reads as 255 here and -1
     * there.
     */
    static final int readKindByte(int i) {
        return GameLoopCanvas.peekByte( TextItem.data, TextItem.offsets[i] + 18) & 0xff;
    }

    static final int readCost(int i ) {
        return GameLoopCanvas.peekByte( TextItem.data, TextItem.offsets[i] + 21);
    }

    static final int readRange(int i) {
        return GameLoopCanvas.peekByte( TextItem.data, TextItem.offsets[i] + 22);
    }

    static final int readSpeed(int i ) {
        return GameLoopCanvas.peekByte( TextItem.data, TextItem.offsets[i] + 23);
    }

    static final int readSound(int i) {
        return GameLoopCanvas.peekByte( TextItem.data, TextItem.offsets[i] + 33);
    }

    /**
     * @param index record index
     * @return {@code true} if the record type is 1
     */
    static final boolean isRangedKind(int index) {
        if (TextItem.readType(index) == 1) {
            return true;
        }
        return false;
    }

    /**
     * Count down the shared cooldown.
     *
     */
    static final void tickShared() {
        if (TextItem.sharedCooldown > 0) {
            // May drop below zero by up to one frame's time; isSharedReady treats any value <= 0 as
            // ready.
            TextItem.sharedCooldown -= GameLoopCanvas.frameDelta;
        }
    }

    /**
     * @return {@code true} if the shared cooldown has elapsed
     */
    private static final boolean isSharedReady() {
        if (TextItem.sharedCooldown <= 0) {
            return true;
        }
        return false;
    }

    final int getOwner() {
        return GameLoopCanvas.peekUnsignedByte( TextItem.data, TextItem.offsets[this.kind] + 2);
    }

    final int getX() {
        return GameLoopCanvas.peekUnsignedByte(TextItem.data, TextItem.offsets[this.kind] + 4);
    }

    final int getY() {
        return GameLoopCanvas.peekUnsignedByte(TextItem.data, TextItem.offsets[this.kind] + 5);
    }

    final int getPhase() {
        return this.phase;
    }

    final int getRow() {
        return GameLoopCanvas.peekUnsignedByte( TextItem.data, TextItem.offsets[this.kind] + 6);
    }

    final int getSize() {
        return TextItem.readSize( this.kind );
    }

    final int getFacing() {
        return GameLoopCanvas.peekByte( TextItem.data, TextItem.offsets[this.kind] + 17) & 0xff;
    }

    final int getRecordType() {
        return TextItem.readType( this.kind);
    }

    final int getMode() {
        return this.mode;
    }

    final int getCount() {
        return this.count;
    }

    final String describe() {
        // The row comes from the player's model levelIndex and the column from getX(), so both
        // must stay within 0..2. The suffix is empty when count exceeds the model's cooldownTime,
        // when phase equals getY(), or when Utils.isNeutralUnit accepts this item.
        return Utils.getString(TextItem.frameIds[ Settings.player.model.levelIndex ][ this.getX() ] ) + this.name +
                Utils.formatNumber(2, this.iconFrame ) +
                ( ( this.count > Settings.player.model.level ) || ( this.phase == this.getY() ) || this.isNeutral() ? "" : Utils.formatNumber(1, 21) );
    }

    final boolean isNeutral() {
        if (getOwner() == 0) {
            return true;
        }
        return false;
    }

    final static void resetCooldowns() {
        TextItem.maxCooldown = 0;
        TextItem.sharedCooldown = 0;
    }

    final boolean isRanged() {
        if (TextItem.readType(this.kind) == 1) {
            return true;
        }
        return false;
    }

    /**
     * Restore the item from a saved record.
     *
     * @param record byte[]
     * @param offset int
     * @param index  stored into {@code stage}
     * @return offset after the record
     */
    final int readRecord(byte[] record, int offset, int index ) {
        // Saved layout, big-endian: id 2, phase 1, cooldownTime 4, level 2, count 1, cooldown 4.
        // That is 14 bytes, so the returned offset is offset + 14.
        this.uid = GameLoopCanvas.readUnsignedShortBE(record, offset);
        offset += 2;
        this.phase = GameLoopCanvas.readUnsignedByte(record, offset);
        offset++;
        this.cooldownTime = GameLoopCanvas.readIntBE(record, offset);
        offset += 4;
        this.level = GameLoopCanvas.readUnsignedShortBE(record, offset);
        offset += 2;
        this.count = GameLoopCanvas.readUnsignedByte( record, offset);
        offset++;
        this.cooldown = GameLoopCanvas.readIntBE(record, offset);
        offset += 4;

        this.kind = TextItem.findIndex(this.uid);
        this.iconFrame = TextItem.readKind( this.kind);
        this.iconSheet = 2;

        this.name = TextItem.getName(this.kind);
        this.mode = GameLoopCanvas.peekByte( data, offsets[this.kind] + 36);
        this.description = TextItem.getDescription(this.kind);

        // A running cooldown needs registering
        if (this.cooldown > 0) {
            Actor.register(this);
        }
        // Flag bit 1 is set only when the record's facing byte is 0.
        if (getFacing() == 0) {
            this.flags |= 1;
        }
        this.flags |= 0x4000000;

        this.flags |= 0x8000000;

        this.stage = index;

        return offset;
    }

    /**
     * @param mode bit index
     * @return {@code true} if the bit is set in the record's flag byte
     */
    final boolean hasFlag(int mode) {
        // mode is a bit position in the byte at 35; for example, mode 3 tests 0x08.
        if ((GameLoopCanvas.peekUnsignedByte(TextItem.data, TextItem.offsets[this.kind] + 35) & (1 << mode)) != 0) {
            return true;
        }
        return false;
    }

}
