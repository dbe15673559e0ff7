/**
 * Models an item whose fixed properties (icon, name, cap, flag word, required level, category,
 * sub-kind) come from its record in the shared static table, while level, quantity, stock,
 * attributes and slots are held per instance. The id-taking constructors resolve the record index
 * into kind with findIndex, then read icon, name and flags from it, so kind must be set before
 * applyFlags or any clamp runs. readFrom parses the regular stream layout, and readExtended parses
 * an alternate one that builds a GameEntity and marks the item extended. The extended mark changes
 * getDescription, isExtended and checkRequirement. checkRequirement returns a numeric code, where
 * 0 means every check passed.
 */
final class ActionItem extends Actor {
    /**
     * Shared item table: offsets[i] is the start of record i, for i below count. Record fields: +0
     * uid, +2 bonus, +4 icon, +7 equipment cell, +8 level needed, +9 signed category, +10 signed
     * sub-kind, +11 cap for quantity and stock, +24 flags, and +26 a name length followed by
     * UTF-16LE text.
     */
    static byte[] data;
    /**
     * Start position of each record in data; findIndex searches only the first count entries.
     */
    static int[] offsets;
    static int count;
    /**
     * A level of -1, from the four-argument constructor or the stream, is replaced by maxLevel.
     */
    int level;
    int maxLevel;
    int rank;
    int quantity;
    int stock;
    boolean needsRefresh;
    int durability;
    boolean hasCharges;
    /**
     * Allocated with 31 entries on the first setAttr and accessed only through Utils.storeAttr and
     * Utils.readAttr.
     */
    private short[] attrs;
    /**
     * Eight slots of one short each, allocated on the first setSlot; getSlot returns -1 while it
     * is still null.
     */
    short[][] slotValues;
    /**
     * Set to true by readExtended and to false by readFrom.
     */
    boolean extended;
    private GameEntity extInfo;

    ActionItem() {
        this.needsRefresh = false;
        this.attrs = null;
        this.slotValues = null;
        // Only 0x20000 is added here; applyFlags is not called, so no record flags are loaded.
        this.flags |= 0x20000;
    }

    ActionItem(int stage) {
        this.needsRefresh = false;
        this.attrs = null;
        this.slotValues = null;
        this.stage = stage;
        // applyFlags reads the record at the inherited kind, which this constructor does not
        // assign.
        this.applyFlags();
    }

    ActionItem(int itemId, int stage) {
        this.needsRefresh = false;
        this.attrs = null;
        this.slotValues = null;
        this.uid = itemId;
        // The id must exist in the table, because findIndex returns -1 for an unknown uid and the
        // record reads below would then index offsets with -1.
        this.kind = findIndex(itemId);
        this.iconSheet = 3;
        this.iconFrame = readIcon(this.kind);
        super.name = readName(this.kind);
        super.description = null;
        super.cooldown = 0;
        super.cooldownTime = 0;
        this.stage = stage;
        this.applyFlags();
    }

    ActionItem(int itemId, int stage, int level, int maxLevel) {
        this.needsRefresh = false;
        this.attrs = null;
        this.slotValues = null;
        this.uid = itemId;
        this.kind = findIndex(itemId);
        this.iconSheet = 3;
        this.iconFrame = readIcon(this.kind);
        super.name = readName(this.kind);
        super.description = null;
        super.cooldown = 0;
        super.cooldownTime = 0;
        this.stage = stage;
        this.maxLevel = maxLevel;
        // Passing -1 means start at the cap, so (id, stage, -1, 5) gives level 5.
        if (level == -1) {
            this.level = this.maxLevel;
        } else {
            this.level = level;
        }

        this.applyFlags();
    }

    /**
     * Reads the regular layout at offset and returns the offset just past it. The fixed part is 11
     * bytes: level, maxLevel, charges flag, durability, rank, quantity, usable flag and stock. It
     * is followed by a count byte with 3 bytes per attribute, then a count byte with 2 bytes per
     * slot.
     */
    final int readFrom(byte[] data, int offset) {
        this.extended = false;
        this.level = GameLoopCanvas.readUnsignedShortBE(data, offset);
        offset += 2;
        this.maxLevel = GameLoopCanvas.readUnsignedShortBE(data, offset);
        offset += 2;
        int chargesFlag = GameLoopCanvas.readUnsignedByte(data, offset);
        ++offset;
        this.durability = GameLoopCanvas.readUnsignedShortBE(data, offset);
        offset += 2;
        this.rank = GameLoopCanvas.readUnsignedByte(data, offset);
        ++offset;
        int quantityValue = GameLoopCanvas.readUnsignedByte(data, offset);
        ++offset;
        int usableFlag = GameLoopCanvas.readUnsignedByte(data, offset);
        ++offset;
        int stockValue = GameLoopCanvas.readUnsignedByte(data, offset);
        ++offset;
        this.hasCharges = chargesFlag > 0;
        // setQuantity clamps against this record's cap, so kind must already be valid when
        // reading.
        this.setQuantity(quantityValue);
        // Stock uses the same clamp: with a cap of 20, a stored 35 becomes 20.
        if (stockValue < 0) {
            this.stock = 0;
        } else if (stockValue > readCap(this.kind)) {
            this.stock = readCap(this.kind);
        } else {
            this.stock = stockValue;
        }

        // Only 1 and 0 change the usable flags; any other byte leaves them as they were.
        if (usableFlag == 1) {
            this.setUsable(true);
        } else if (usableFlag == 0) {
            this.setUsable(false);
        }

        // The attribute count is a Java byte, so stored values of 128 or more read as negative and
        // the loop runs zero times.
        byte attrCount = GameLoopCanvas.readByteAt(data, offset);
        ++offset;

        int index;
        for (index = 0; index < attrCount; ++index) {
            int attrIndex = GameLoopCanvas.readUnsignedByte(data, offset);
            ++offset;
            int attrType = GameLoopCanvas.readUnsignedShortBE(data, offset);
            offset += 2;
            this.setAttr(attrIndex, attrType);
        }

        // Slots past the eighth are still consumed from the stream, but setSlot ignores them.
        int slotCount = GameLoopCanvas.readUnsignedByte(data, offset);
        ++offset;

        for (index = 0; index < slotCount; ++index) {
            int slotValue = GameLoopCanvas.readShortBE(data, offset);
            offset += 2;
            this.setSlot(index, slotValue);
        }

        if (this.level == -1) {
            this.level = this.maxLevel;
        }

        return offset;
    }

    /**
     * Reads the alternate layout: tier, level, hp, energy, exp, four single bytes (the first and
     * third skipped, the others quantity and stock), durability, then length-prefixed UTF-8 text.
     * Quantity and stock are not clamped here, unlike in readFrom.
     */
    final int readExtended(byte[] data, int offset) {
        this.extended = true;
        this.iconSheet = 3;
        this.iconFrame = 20;
        this.extInfo = new GameEntity();
        this.extInfo.tier = GameLoopCanvas.readUnsignedByte(data, offset);
        ++offset;
        this.extInfo.setLevel(GameLoopCanvas.readUnsignedByte(data, offset));
        ++offset;
        this.extInfo.setHp(GameLoopCanvas.readUnsignedShortBE(data, offset));
        offset += 2;
        this.extInfo.setEnergy(GameLoopCanvas.readUnsignedShortBE(data, offset));
        offset += 2;
        this.extInfo.setExp(GameLoopCanvas.readUnsignedShortBE(data, offset));
        offset += 2;
        // The value is discarded, but the position still advances past it.
        GameLoopCanvas.readUnsignedByte(data, offset);
        ++offset;
        this.quantity = GameLoopCanvas.readUnsignedByte(data, offset);
        ++offset;
        GameLoopCanvas.readUnsignedByte(data, offset);
        ++offset;
        this.stock = GameLoopCanvas.readUnsignedByte(data, offset);
        ++offset;
        this.durability = GameLoopCanvas.readUnsignedByte(data, offset);
        ++offset;
        // length byte includes itself
        int textLength = GameLoopCanvas.readByteAt(data, offset) & 255;
        // A zero length byte means no text, and only the length byte itself is consumed.
        if (textLength != 0) {
            this.extInfo.description =
                    GameLoopCanvas.decodeString(data, offset + 1, textLength - 1, "UTF-8");
            offset = offset + 1 + textLength;
        } else {
            ++offset;
        }

        // Produces a name of the form own(base) from the entity's two names.
        super.name =
                this.extInfo.getOwnName()
                        + "("
                        + this.extInfo.getBaseName()
                        + ")";
        // Extended items always end at level 1 of 1 and marked not usable.
        this.maxLevel = 1;
        this.level = 1;
        this.setUsable(false);
        return offset;
    }

    /**
     * For extended items, the description is rebuilt on every call from the entity details,
     * durability and quantity/stock, overwriting any stored text. Other items return the stored
     * value, which the id constructors set to null.
     */
    final String getDescription() {
        if (this.extended && this.extInfo != null) {
            super.description =
                    this.extInfo.getDetails()
                            + "\n"
                            + Utils.getString(1351)
                            + this.durability
                            + "\n"
                            + Utils.getString(1325)
                            + this.quantity
                            + "/"
                            + this.stock;
        }

        return super.description;
    }

    final int attackOn(Settings levelSettings) {
        return 0;
    }

    /**
     * Linear search comparing the 16-bit uid at each record's start; returns the first matching
     * index, or -1 when none matches.
     */
    static final int findIndex(int uid) {
        for (int i = 0; i < count; ++i) {
            if (GameLoopCanvas.peekUnsignedShort(data, offsets[i]) == uid) {
                return i;
            }
        }

        return -1;
    }

    private static int readIcon(int index) {
        return GameLoopCanvas.peekUnsignedByte(data, offsets[index] + 4);
    }

    static final int readCell(int index) {
        return GameLoopCanvas.peekUnsignedByte(data, offsets[index] + 7);
    }

    /**
     * Signed; a category of 9 matches any tier in checkRequirement.
     */
    static final int readCategory(int index) {
        return GameLoopCanvas.peekByte(data, offsets[index] + 9);
    }

    /**
     * Unsigned, so 0 to 255; it bounds both quantity and stock.
     */
    static final int readCap(int index) {
        return GameLoopCanvas.peekUnsignedByte(data, offsets[index] + 11);
    }

    /**
     * The 16-bit length at +26 is passed straight to decodeString, and the text starts 2 bytes
     * later at +28.
     */
    private static String readName(int index) {
        index = offsets[index] + 26;
        int length = GameLoopCanvas.peekUnsignedShort(data, index);
        index += 2;
        return GameLoopCanvas.decodeString(data, index, length, "UnicodeLittleUnmarked");
    }

    /**
     * Has the same precondition as the constructors: an unknown id leaves findIndex at -1.
     */
    static final String nameOf(int id) {
        return readName(findIndex(id));
    }

    final int getRequiredLevel() {
        return GameLoopCanvas.peekUnsignedByte(data, offsets[this.kind] + 8);
    }

    final int getSubKind() {
        return GameLoopCanvas.peekByte(data, offsets[this.kind] + 10);
    }

    /**
     * Cell 10 makes checkRequirement return 6 unless checks are skipped.
     */
    final boolean isNotGear() {
        return readCell(kind) == 10;
    }

    /**
     * Replaces all flags with the record's 16-bit flag word, then adds 0x20000 and 0x2000.
     * Sub-kind 0 then gets only 0x4000000, sub-kind 1 only 0x8000000, and any other sub-kind both.
     */
    private void applyFlags() {
        this.flags =
                GameLoopCanvas.peekUnsignedShort(data, offsets[this.kind] + 24);
        this.flags |= 0x20000;
        this.flags |= 0x2000;
        switch (this.getSubKind()) {
            case 0:
                this.flags |= 0x4000000;
                return;
            case 1:
                break;
            default:
                this.flags |= 0x4000000;
                break;
        }
        this.flags |= 0x8000000;
    }

    /**
     * Each diffStat method subtracts the other item's attribute from this one's, and a null item
     * counts as 0; for example, 12 against 9 gives 3.
     */
    final int diffStat7(ActionItem player) {
        return getAttrAt(7) - (player == null ? 0 : player.getAttrAt(7));
    }

    final int diffStat9(ActionItem player) {
        return getAttrAt(9) - (player == null ? 0 : player.getAttrAt(9));
    }

    final int diffStat10(ActionItem base) {
        return getAttrAt(10) - (base == null ? 0 : base.getAttrAt(10));
    }

    final int diffStat11(ActionItem base) {
        return getAttrAt(11) - (base == null ? 0 : base.getAttrAt(11));
    }

    /**
     * True for items read by readExtended or whose stream charges flag was nonzero.
     */
    final boolean isExtended() {
        return extended ? true : this.hasCharges;
    }

    final int getBonus() {
        return GameLoopCanvas.peekUnsignedShort(data, offsets[this.kind] + 2);
    }

    final void setAttr(int index, int value) {
        if (this.attrs == null) {
            this.attrs = new short[31];
        }

        Utils.storeAttr(this.attrs, index, value);
    }

    final int getAttrAt(int index) {
        return Utils.readAttr(this.attrs, index);
    }

    /**
     * The array is allocated before the range check, so an out-of-range first call still leaves
     * eight zeroed slots, and getSlot then returns 0 rather than -1.
     */
    final void setSlot(int index, int value) {
        if (this.slotValues == null) {
            this.slotValues = new short[8][1];
        }

        if (index < 0 || index >= this.slotValues.length) {
            return;
        }
        this.slotValues[index][0] = (short) value;
    }

    final int getSlot(int index) {
        if (this.slotValues == null) {
            return -1;
        } else {
            return index >= 0 && index < this.slotValues.length ? this.slotValues[index][0] : -1;
        }
    }

    /**
     * Clamps into 0 to the record cap; with a cap of 99, -3 gives 0 and 150 gives 99.
     */
    final void setQuantity(int quantity) {
        if (quantity < 0) {
            this.quantity = 0;
        } else if (quantity > readCap(this.kind)) {
            this.quantity = readCap(this.kind);
        } else {
            this.quantity = quantity;
        }
    }

    /**
     * Keeps flag 0x20000000 and flag 8 opposite: usable adds the first and drops 8, and not usable
     * does the reverse.
     */
    final void setUsable(boolean isUsable) {
        if (isUsable) {
            this.addFlags(536870912);
            this.removeFlags(8);
        } else {
            this.removeFlags(536870912);
            this.addFlags(8);
        }
    }

    /**
     * Parses as (!armored || (level >= maxLevel && maxLevel != 0)) ? false : true, so only armored
     * items below their cap, or with a cap of 0, return true; armored level 3 of 5 gives true, and
     * 5 of 5 gives false.
     */
    final boolean canLevelUp() {
        return !this.isArmored() || this.level >= this.maxLevel
                && this.maxLevel != 0 ? false : true;
    }

    /**
     * Returns 0, or the first failing check in order: 7 no entity, 6 cell 10, 10 extended, 1
     * player walking, 2 hp at or below 0, 3 category neither the entity tier nor 9, 4 the local
     * player's kind differs from a sub-kind below 2, 5 level too low. skipChecks bypasses only 6,
     * 10, 1 and 2, and a null entity falls back to the local player.
     */
    final int checkRequirement(boolean skipChecks, GameEntity entity) {
        if (entity == null) {
            entity = Utils.localPlayer;
        }

        if (entity == null) {
            return 7;
        } else {
            if (!skipChecks) {
                if (this.isNotGear()) {
                    return 6;
                }

                if (this.extended) {
                    return 10;
                }

                if (Settings.isPlayerWalking()) {
                    return 1;
                }

                if (entity.getHp() <= 0) {
                    return 2;
                }
            }

            if (readCategory(this.kind) != entity.tier && readCategory(this.kind) != 9) {
                return 3;
            } else if (entity == Utils.localPlayer
                    && this.getSubKind() < 2
                    && entity.kind != this.getSubKind()) {
                return 4;
            } else {
                return entity.level < this.getRequiredLevel() ? 5 : 0;
            }
        }
    }

    /**
     * Marks this item and the shared Utils state as needing refresh, and sets Utils.refreshDelay
     * to 300000.
     */
    public final void requestRefresh() {
        this.needsRefresh = true;
        Utils.refreshPending = true;
        Utils.refreshDelay = 300000L;
    }
}
