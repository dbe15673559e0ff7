import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Build step: turns the readable src/main/pack/NAME.txt and NAME-PART.txt files into the resource
 * container /NAME that GameLoopCanvas.loadResource reads (one chunk, raw entries); the parts of
 * one container hold different entries. Lines, '#' starts a comment:
 *   entry ID                    the lines below fill entry ID (missing ids stay empty)
 *   r V V ...                   a level record: a count byte, then that many little-endian shorts
 *   strings FIRST COUNT         a string table of COUNT placeholders "#id" for ids FIRST.. ;
 *   t ID TEXT                   ... with string ID replaced by TEXT (\n is a new line)
 *   ints V V ...                an int[] value for readObject
 *   image W H                   a sprite sheet (TileSet data) with a blank W x H placeholder image,
 *   module X Y W H [K]          ... an image module of it (kind K 1-15: its pixels come from
 *                               brush slot K-1 of a TiledLayer),
 *   rect ARGB W H               ... a filled rectangle module of that colour (placeholder shape),
 *   frame X Y W H M@DX,DY ...   ... a frame: its box, then its entries (module M at DX,DY)
 *   frames N X Y W H M@DX,DY    ... N frames alike,
 *   anim F:T ...                ... an animation showing frame F for T ticks each.
 *   shorts V V ...              raw little-endian 16-bit values (map data, unit records),
 *   row DIGITS                  raw bytes, one per hex digit (a row of a map grid).
 *   rec F F ...                 a record of a table in TextItem.load's layout (u16 0, u16 count,
 *                               count x u16 record offsets from the first record, the records);
 *                               its little-endian fields: b:V u8, h:V u16, i:V i32, z:N N zero
 *                               bytes, n:X the placeholder text "#X" (u16 byte count, UTF-16LE).
 */
public class PackBuilder {
    /**
     * args[0] is the folder of .txt sources and args[1] the output folder. Every source with the
     * same base name feeds one container, which is written as a file of that name.
     */
    public static void main(String[] args) throws Exception {
        File out = new File(args[1]);
        out.mkdirs();
        TreeMap<String, TreeMap<Integer, Entry>> containers = new TreeMap<>();
        for (File src : new File(args[0]).listFiles()) {
            if (!src.getName().endsWith(".txt")) {
                continue;
            }
            // The pattern cuts the name at its first '-' or '.', so "NAME.txt" and "NAME-PART.txt"
            // both map to container NAME. A base name cannot itself contain '-'.
            String name = src.getName().replaceAll("[-.].*", "");
            containers.putIfAbsent(name, new TreeMap<>());
            TreeMap<Integer, Entry> entries = containers.get(name);
            Entry current = null;
            for (String line : Files.readAllLines(src.toPath(), StandardCharsets.UTF_8)) {
                int hash = line.indexOf('#');
                // A "t" line keeps any '#' in its text, and the whole line is kept. Every other
                // line loses everything from the first '#'.
                String body = (line.startsWith("t ") ? line : hash < 0 ? line : line.substring(0, hash)).trim();
                if (body.isEmpty()) {
                    continue;
                }
                String[] w = body.split("\\s+");
                if (w[0].equals("entry")) {
                    // All parts of a container share one entries map, so an id given twice throws
                    // even when the two lines sit in different part files.
                    if (entries.put(Integer.valueOf(w[1]), current = new Entry()) != null) {
                        throw new IllegalArgumentException(src + ": entry " + w[1] + " is given twice");
                    }
                } else {
                    // A content line before any "entry" line finds current still null and fails
                    // with a NullPointerException.
                    current.add(w, body);
                }
            }
        }
        for (String name : containers.keySet()) {
            TreeMap<Integer, Entry> entries = containers.get(name);
            // The entry count is the highest id plus one, and gaps become empty entries. For
            // example, ids 0 and 3 give 4 entries, with 1 and 2 empty.
            int count = entries.isEmpty() ? 0 : entries.lastKey() + 1;
            byte[][] data = new byte[count][];
            for (int i = 0; i < count; i++) {
                data[i] = entries.containsKey(i) ? entries.get(i).bytes() : new byte[0];
            }
            try (FileOutputStream f = new FileOutputStream(new File(out, name))) {
                f.write(container(data));
            }
        }
    }

    /** u16 total, u16 chunks (1), u16 first id (0), u32 offsets[total + 1], then raw entries. */
    static byte[] container(byte[][] entries) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        le(o, entries.length, 2);
        le(o, 1, 2);
        le(o, 0, 2);
        // The first entry starts after the 6-byte header and the total + 1 offsets. For example, 2
        // entries put it at 6 + 4 * 3 = 18. Entry i spans offsets[i] to offsets[i + 1].
        int pos = 6 + 4 * (entries.length + 1);
        for (int i = 0; i <= entries.length; i++) {
            le(o, pos, 4);
            // An empty entry takes no bytes and shares its offset with the next one. A non-empty
            // entry also counts its one lead byte.
            if (i < entries.length && entries[i].length > 0) {
                pos += entries[i].length + 1;
            }
        }
        for (byte[] e : entries) {
            if (e.length > 0) {
                o.write(0); // lead byte: stored raw
                o.write(e, 0, e.length);
            }
        }
        return o.toByteArray();
    }

    /**
     * Writes the low n bytes of v, least significant first. ByteArrayOutputStream.write keeps only
     * the low 8 bits, so a value too wide for n bytes is cut without an error.
     */
    static void le(ByteArrayOutputStream o, int v, int n) {
        for (int i = 0; i < n; i++) {
            o.write(v >> (8 * i));
        }
    }

    /**
     * The lines of one entry. bytes() writes just one form, chosen in this order: string table,
     * ints, sprite sheet, rec table, then raw records.
     */
    static class Entry {
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        String[] strings;
        int first;
        int[] ints;
        int imageW = -1, imageH;
        ByteArrayOutputStream modules = new ByteArrayOutputStream();
        int moduleCount;
        List<int[]> frames = new ArrayList<>(), anims = new ArrayList<>();
        List<byte[]> table = new ArrayList<>();

        void add(String[] w, String line) {
            switch (w[0]) {
                case "r":
                    // The count is one byte, so more than 255 values in one record wraps it.
                    records.write(w.length - 1);
                    for (int i = 1; i < w.length; i++) {
                        le(records, Integer.parseInt(w[i]), 2);
                    }
                    break;
                case "strings":
                    first = Integer.parseInt(w[1]);
                    // "t" lines must follow this line, with ids from FIRST to FIRST + COUNT - 1.
                    // Other ids index outside the array.
                    strings = new String[Integer.parseInt(w[2])];
                    for (int i = 0; i < strings.length; i++) {
                        strings[i] = "#" + (first + i);
                    }
                    break;
                case "t":
                    // TEXT is taken from the raw line, so runs of spaces inside it survive the
                    // split. A "t" line with no text has no space and fails.
                    String rest = line.substring(2).trim();
                    int sp = rest.indexOf(' ');
                    strings[Integer.parseInt(rest.substring(0, sp)) - first] = rest.substring(sp + 1).replace("\\n", "\n");
                    break;
                case "ints":
                    ints = new int[w.length - 1];
                    for (int i = 1; i < w.length; i++) {
                        // Long.decode accepts hex such as 0xFFFFFFFF, and the cast keeps its low
                        // 32 bits.
                        ints[i - 1] = (int) Long.decode(w[i]).longValue();
                    }
                    break;
                case "image":
                    imageW = Integer.parseInt(w[1]);
                    imageH = Integer.parseInt(w[2]);
                    break;
                case "module":
                    // Without K the kind byte is 0, a plain image module.
                    modules.write(w.length > 5 ? Integer.parseInt(w[5]) : 0);
                    for (int i = 1; i <= 4; i++) {
                        le(modules, Integer.parseInt(w[i]), 2);
                    }
                    moduleCount++;
                    break;
                case "rect":
                    // 0xFE stands where an image module has its kind byte.
                    modules.write(0xFE);
                    le(modules, (int) Long.decode(w[1]).longValue(), 4);
                    le(modules, Integer.parseInt(w[2]), 2);
                    le(modules, Integer.parseInt(w[3]), 2);
                    moduleCount++;
                    break;
                case "shorts":
                    for (int i = 1; i < w.length; i++) {
                        le(records, Integer.parseInt(w[i]), 2);
                    }
                    break;
                case "row":
                    for (char c : w[1].toCharArray()) {
                        records.write(Character.digit(c, 16));
                    }
                    break;
                case "rec":
                    ByteArrayOutputStream r = new ByteArrayOutputStream();
                    for (int i = 1; i < w.length; i++) {
                        String v = w[i].substring(2);
                        switch (w[i].charAt(0)) {
                            case 'b': r.write(Integer.decode(v)); break;
                            case 'h': le(r, Integer.decode(v), 2); break;
                            case 'i': le(r, Integer.decode(v), 4); break;
                            // z:N writes N zero bytes.
                            case 'z': r.write(new byte[Integer.parseInt(v)], 0, Integer.parseInt(v)); break;
                            case 'n':
                                // Java's UTF_16LE encoder writes no byte-order mark. The u16
                                // length counts bytes, two per char.
                                byte[] text = ("#" + v).getBytes(StandardCharsets.UTF_16LE);
                                le(r, text.length, 2);
                                r.write(text, 0, text.length);
                                break;
                            default: throw new IllegalArgumentException(line);
                        }
                    }
                    table.add(r.toByteArray());
                    break;
                case "frame":
                    frames.add(numbers(w, 1));
                    break;
                case "frames":
                    // The same box and entries are added N times.
                    for (int i = Integer.parseInt(w[1]); i > 0; i--) {
                        frames.add(numbers(w, 2));
                    }
                    break;
                case "anim":
                    anims.add(numbers(w, 1));
                    break;
                default:
                    throw new IllegalArgumentException(line);
            }
        }

        /** Integers of the words from index from; M@DX,DY and F:T split into their numbers. */
        static int[] numbers(String[] w, int from) {
            List<Integer> n = new ArrayList<>();
            for (int i = from; i < w.length; i++) {
                // For example, "3@-4,5" gives 3, -4, 5. A frame is thus its four box numbers, then
                // one triple per entry.
                for (String part : w[i].split("[@,:]")) {
                    n.add(Integer.valueOf(part));
                }
            }
            return n.stream().mapToInt(Integer::intValue).toArray();
        }

        byte[] bytes() throws Exception {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            if (strings != null) { // u32 N, u32 end offsets, UTF-8 text
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                // This is a u32 count, then the end offset of each string in the text block. A
                // string starts where the previous one ends (the first at 0). For example, "#5"
                // and "#6" give 2 and 4.
                le(o, strings.length, 4);
                for (String s : strings) {
                    text.write(s.getBytes(StandardCharsets.UTF_8));
                    le(o, text.size(), 4);
                }
                text.writeTo(o);
            } else if (ints != null) { // typed value: int[] of 32-bit elements, u16 count
                o.write(0x2A);
                le(o, ints.length, 2);
                for (int v : ints) {
                    le(o, v, 4);
                }
            } else if (imageW >= 0) {
                sheet(o);
            } else if (!table.isEmpty()) {
                le(o, 0, 2);
                le(o, table.size(), 2);
                int at = 0;
                for (byte[] r : table) {
                    // The offsets count from the first record and are u16, so the records together
                    // must stay under 65536 bytes.
                    le(o, at, 2);
                    at += r.length;
                }
                for (byte[] r : table) {
                    o.write(r, 0, r.length);
                }
            } else {
                records.writeTo(o);
            }
            return o.toByteArray();
        }

        /** TileSet data with short offsets, sizes, positions and boxes (flags 32, 16, 1024). */
        void sheet(ByteArrayOutputStream o) throws Exception {
            le(o, 0, 2);
            le(o, 32 | 16 | 1024, 4);
            le(o, moduleCount, 2);
            modules.writeTo(o);
            int entries = 0;
            for (int[] f : frames) {
                // A frame holds 4 box numbers and 3 numbers per entry.
                entries += (f.length - 4) / 3;
            }
            le(o, entries, 2);
            for (int[] f : frames) {
                for (int i = 4; i < f.length; i += 3) {
                    // Each entry is written as a module byte, DX and DY as u16, then a zero byte.
                    o.write(f[i]);
                    le(o, f[i + 1], 2);
                    le(o, f[i + 2], 2);
                    o.write(0);
                }
            }
            le(o, frames.size(), 2);
            int start = 0;
            for (int[] f : frames) {
                // Each frame is written as its entry count byte, a zero byte, then the index of
                // its first entry in the shared list.
                o.write((f.length - 4) / 3);
                o.write(0);
                le(o, start, 2);
                start += (f.length - 4) / 3;
            }
            for (int[] f : frames) {
                for (int i = 0; i < 4; i++) {
                    le(o, f[i], 2);
                }
            }
            int animFrames = 0;
            for (int[] a : anims) {
                // Each F:T pair is one animation frame.
                animFrames += a.length / 2;
            }
            le(o, animFrames, 2);
            for (int[] a : anims) {
                for (int i = 0; i < a.length; i += 2) {
                    // Each animation frame is a frame byte and a ticks byte, padded by three zero
                    // bytes.
                    o.write(a[i]);
                    o.write(a[i + 1]);
                    o.write(0);
                    o.write(0);
                    o.write(0);
                }
            }
            le(o, anims.size(), 2);
            start = 0;
            for (int[] a : anims) {
                o.write(a.length / 2);
                o.write(0);
                le(o, start, 2);
                start += a.length / 2;
            }
            // The image is a plain grey placeholder of the given W x H. Module pixels are not
            // drawn into it.
            BufferedImage blank = new BufferedImage(imageW, imageH, BufferedImage.TYPE_INT_ARGB);
            for (int x = 0; x < imageW; x++) {
                for (int y = 0; y < imageH; y++) {
                    blank.setRGB(x, y, 0xFF9C9C9C);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(blank, "png", png);
            // The PNG is prefixed by its byte length as u32.
            le(o, png.size(), 4);
            png.writeTo(o);
        }
    }
}
