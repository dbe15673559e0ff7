/**
 * Builds a text-only entry from a static table. Its uid is 0xa000 ORed with the index, the icon
 * frame comes from the record's first byte, and the description is little-endian UTF-16 text whose
 * length is read at +1.
 */
final class TextEntry extends Actor {
    static byte[] data;
    static int[] offsets;
    static int count;

    TextEntry() {
        this.flags |= 1048576;
    }

    TextEntry(int index) {
        this.uid = 0xa000 | index;
        this.stage = index;
        this.name = "";
        int offset = offsets[index] + 1;
        int length = GameLoopCanvas.peekUnsignedShort(data, offset);
        offset += 2;
        this.description = GameLoopCanvas.decodeString(data, offset, length, "UnicodeLittleUnmarked");
        this.iconFrame = GameLoopCanvas.peekUnsignedByte(data, offsets[index]);
        this.iconSheet = 7;
        this.flags |= 1048576;
    }

    final int attackOn(Settings settings) {
        return 0;
    }

}
