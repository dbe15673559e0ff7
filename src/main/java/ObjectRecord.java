/**
 * Wraps one record of a shared static table in which data holds every record, offsets[i] is where
 * record i starts and count is how many records there are. The uid constructor finds its record
 * with indexOf, which scans for a record whose leading unsigned short equals the uid. It then
 * reads the icon frame at +7 and the flags at +2, and reads the name as a little-endian UTF-16
 * string whose length is the short at +14 and whose text starts at +16. The getters read +5, +8,
 * +9 and +10 of the same record. parseEntries feeds up to eight key/value pairs into putValue, and
 * further new keys are dropped. The statics must be loaded first, and the uid must exist in the
 * table.
 */
final class ObjectRecord extends Actor {
    static byte[] data;
    static int[] offsets;
    static int count;
    int state;
    byte[] keys;
    short[] values;
    byte keyCount;

    ObjectRecord() {
        this.state = 0;
        this.keys = null;
        this.values = null;
        this.keyCount = 0;
        this.flags |= 524288;
    }

    ObjectRecord(int uid, int stage) {
        this.state = 0;
        this.keys = null;
        this.values = null;
        this.keyCount = 0;
        this.uid = uid;
        this.kind = indexOf(uid);
        this.iconSheet = 3;
        this.iconFrame = GameLoopCanvas.peekByte(data, offsets[this.kind] + 7) & 255;
        int offset = offsets[this.kind] + 14;
        int length = GameLoopCanvas.peekShort(data, offset) & '\uffff';
        offset += 2;
        this.name = GameLoopCanvas.decodeString(data, offset, length, "UnicodeLittleUnmarked");
        this.description = null;
        this.cooldown = 0;
        this.cooldownTime = 0;
        this.stage = stage;
        this.flags = GameLoopCanvas.peekShort(data, offsets[this.kind] + 2) & '\uffff';
        this.flags |= 524288;
        this.flags |= 536870912;
        this.flags |= 8192;
        this.removeFlags(8);
    }

    final int parseEntries(byte[] bytes, int offset) {
        // Each entry is one key byte then a big-endian two-byte value; the return is the offset
        // just past the last entry.
        byte entries = GameLoopCanvas.readByteAt(bytes, offset);
        ++offset;

        int index;
        int key;
        for(index = 0; index < entries; ++index) {
            key = GameLoopCanvas.readUnsignedByte(bytes, offset);
            ++offset;
            int value = GameLoopCanvas.readUnsignedShortBE(bytes, offset);
            offset += 2;
            this.putValue(key, value);
        }

        return offset;
    }

    final void putValue(int key, int value) {
        boolean found = false;
        if (this.keys == null || this.values == null) {
            this.keys = new byte[8];
            this.values = new short[8];
        }

        int slot;
        // Only the filled slots are searched, so a key of 0 is not taken for an unused slot.
        for(slot = 0; slot < this.keyCount; ++slot) {
            if (this.keys[slot] == key) {
                this.values[slot] = (short)value;
                found = true;
                break;
            }
        }

        if (!found) {
            if (this.keyCount < 8) {
                this.keys[this.keyCount] = (byte)key;
                this.values[this.keyCount] = (short)value;
                ++this.keyCount;
            }

        }
    }

    final int attackOn(Settings settings) {
        return 3;
    }

    static final int indexOf(int id) {
        for(int index = 0; index < count; ++index) {
            int entryId = GameLoopCanvas.peekShort(data, offsets[index]) & '\uffff';
            if (entryId == id) {
                return index;
            }
        }

        return -1;
    }

    final boolean isUnset() {
        return this.state == -1;
    }

    final boolean isTypeA() {
        return this.uid >> 8 == 150;
    }

    final int getMinValue() {
        return GameLoopCanvas.peekByte(data, offsets[this.kind] + 8);
    }

    final int getMaxValue() {
        return GameLoopCanvas.peekByte(data, offsets[this.kind] + 9);
    }

    final int getBonus() {
        return GameLoopCanvas.peekShort(data, offsets[this.kind] + 5) & '\uffff';
    }

    static final int typeOf(int index) {
        return (GameLoopCanvas.peekByte(data, offsets[index] + 10) & 255) - 21;
    }

    final boolean isSpecial2() {
        return typeOf(this.kind) == 4;
    }

    static int checkStatus() {
        if (Settings.isPlayerWalking()) {
            return 1;
        } else {
            GameEntity root;
            return (root = Utils.rootEntity) == null ? 7 : (root.getChildCount() > 0 ? 0 : 2);
        }
    }
}
