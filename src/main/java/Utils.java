import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The game's main canvas: the loop's update and render for the whole program.
 */
public class Utils extends GameLoopCanvas {

    public Utils(Object midlet, Object display) {
        super(midlet, display);
        // instance is set before the connection opens, and focusObject and updateMap reach the
        // canvas only through it.
        instance = this;
        // This also creates localPlayer, which loadItems fills on the first update.
        openConnection((MIDlet) midlet);
    }

    /** The level shown at start. */
    static final int START_LEVEL = 0;

    /**
     * The first call loads what every level needs (texts, font, UI sheets, item tables, palette)
     * and opens the start screen. Each call handles the messages the game server sent, feeds the
     * quests (and the quest screen), updates the top level with the frame's first key, applies the
     * stack changes asked for during the update and puts new chat lines into the chat screen; then
     * the map and the items move on a frame, and items marked for a refresh are asked for again.
     */
    void update() {
        // fonts also marks that loading is done. It is set inside this block, so the block runs
        // once.
        if (fonts == null) {
            mergeResources("/texts", 0, 1);
            loadResource("/ui");
            fonts = new MarkupTextFont[] { new MarkupTextFont((int[]) readObject(2), Font.getDefaultFont()) };
            MarkupTextFont.setClipRect(0, 0, 640, 360);
            TileSet ui = new TileSet();
            ui.parse(readBytes(0, true), 0);
            TileSet icons = new TileSet();
            icons.parse(readBytes(1, true), 0);
            // All four fields refer to one array object, so storing into an element of one changes
            // all four.
            sprites = spriteSheets = sheets = cornerTiles = new TileSet[] { ui };
            // Eight entries, because sheet numbers up to 7 are read; all of them refer to the one
            // icon sheet.
            iconSheets = new TileSet[] { icons, icons, icons, icons, icons, icons, icons, icons };
            loadItems();
            Widget.initPalette();
            // openScreen only queues the start screen. The applyPending below builds it, and it
            // must come after fonts is set because a GameLevel needs fonts[0].
            openScreen(START_LEVEL);
            applyPending();
        }
        // Server messages are read only after the first-call loading above, so MSG_ITEMS always
        // finds the item tables and the nine equipment cells that loadItems made.
        readMessages();
        updateQuests();
        if (levelStackSize > 0) {
            // A negative entry means no key queued, and the level gets 0 then, the same "none"
            // pollKey returns.
            topLevel().update(prevPendingKeys[0] < 0 ? 0 : prevPendingKeys[0]);
        }
        // Stack changes asked for during the update are applied here, before showChatLines,
        // updateMap and updateItems look for their screens. A screen opened in this frame
        // therefore gets its chat lines, map and item lists in the same frame.
        applyPending();
        showChatLines();
        updateMap();
        updateItems();
        tickRefresh();
    }

    /**
     * Paints every level from the highest full-screen one up, each widget in its level's paint
     * order; hidden widgets (flags 8, 4096, 128) are skipped and the clip is reset after each.
     * Tooltips, the buffs and the notice go over them (renderItems).
     */
    void render() {
        Graphics g = currentGraphics;
        resetClip(g);
        int first = levelStackSize - 1;
        while (first > 0 && !isOpaque((GameLevel) levelStack.elementAt(first))) {
            first--;
        }
        // first is -1 only on an empty stack. The loop below then paints nothing, and the screen
        // is just cleared to black.
        if (first < 0 || !isOpaque((GameLevel) levelStack.elementAt(first))) {
            g.setColor(0);
            g.fillRect(0, 0, 640, 360);
        }
        for (int i = first < 0 ? 0 : first; i < levelStackSize; i++) {
            GameLevel level = (GameLevel) levelStack.elementAt(i);
            for (int k = 0; k < level.entityCount; k++) {
                Widget w = (Widget) level.entities.elementAt(level.sortOrder[k]);
                if (!w.hasFlag(8) && !w.hasFlag(4096) && !w.hasFlag(128)) {
                    w.paint(g);
                    resetClip(g);
                }
            }
        }
        // a list's detail box goes over every widget of the top level
        GameLevel top = topLevel();
        for (int k = 0; top != null && k < top.entityCount; k++) {
            if (((Widget) top.entities.elementAt(k)).getType() == 2) {
                ((ItemListView) top.entities.elementAt(k)).paintDetail(g);
            }
        }
        renderItems(g, top);
    }

    // fonts[0] is the UI font; it must exist before any GameLevel is built.
    static MarkupTextFont[] fonts;
    // UI chrome sheets. Callers read only index 0 (frames 1, 4, 9 of sprites, 6 and 8 of
    // spriteSheets, module 2 of sheets, module 0 of cornerTiles), so they may share one sheet.
    static TileSet[] sprites, spriteSheets, sheets, cornerTiles;
    // Icon sheets by an actor's sheet number: 0 attacks, 2 text items, 3 action items and
    // records, 5 tips, 7 text entries.
    static TileSet[] iconSheets;
    // Optional off-screen cache of ItemListView; null disables it.
    static Image overlayImage;
    static Graphics overlayGraphics;
    // Back buffer of the map's TileRenderer.
    static Image tileBufferImage;
    static Graphics tileBufferGraphics;
    // Shared {x, y, w, h}; every getCellRect overwrites it.
    static int[] rect = new int[4];
    // String id of the unit label of each stat kind; colour frame of each item level.
    static int[] statusLabels, levelTable;
    // First-column metrics shared by all ItemListViews, measured once.
    static boolean columnMeasured;
    static int columnWidth, columnX, columnAlign, columnStep;
    static boolean touchMode, pointerMode, suppressInput;
    // Action slots 6..15 are the digit keys 0..9.
    static final String[] digitTexts = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};

    /**
     * Opaque colours are filled directly, translucent ones through the blended tile fill.
     */
    static void fillRect(Graphics g, int x, int y, int w, int h, int argb) {
        // >>> makes the alpha byte positive: 0xFF112233 >>> 24 is 0xFF, where >> would give -1.
        // Only fully opaque colours take the direct fill.
        if ((argb >>> 24) == 0xFF) {
            g.setColor(argb);
            GraphicsUtil.fillRect(g, x, y, w, h);
        } else {
            GraphicsUtil.selectTileColor(argb);
            GraphicsUtil.fillTiled(g, x, y, w, h);
        }
    }

    static void drawRect(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        GraphicsUtil.drawRect(g, x, y, w, h);
    }

    /**
     * Vertical gradient, each ARGB channel interpolated: colour from on the top row, to on the
     * bottom row.
     */
    static void fillGradient(Graphics g, int x, int y, int w, int h, int from, int to) {
        // h <= 1 also keeps the division by h - 1 below from being a division by zero.
        if (from == to || h <= 1) {
            fillRect(g, x, y, w, h, from);
            return;
        }
        for (int row = 0; row < h; row++) {
            int c = 0;
            for (int shift = 0; shift < 32; shift += 8) {
                int a = from >>> shift & 255;
                // << binds after + and /, so the whole interpolated channel is shifted into place.
                // A channel from 0 to 255 over h = 5 is 127 on row 2, and the last row is exactly
                // to. Rows whose alpha is below 0xFF take the blended fill.
                c |= a + ((to >>> shift & 255) - a) * row / (h - 1) << shift;
            }
            fillRect(g, x, y + row, w, 1, c);
        }
    }

    /**
     * Gradient through several colours: the height is split evenly between successive pairs.
     */
    static void fillBands(Graphics g, int x, int y, int w, int h, int[] colors) {
        int n = colors.length - 1;
        // colors needs at least one entry; with one the box is a single solid fill.
        if (n <= 0) {
            fillRect(g, x, y, w, h, colors[0]);
            return;
        }
        for (int i = 0; i < n; i++) {
            // Band edges come from the same formula, so the bands tile h exactly: h = 100 with
            // three colours gives rows 0 to 49 and 50 to 99.
            int top = h * i / n;
            fillGradient(g, x, y + top, w, h * (i + 1) / n - top, colors[i], colors[i + 1]);
        }
    }

    /**
     * Cell cursor: filled with the colour last passed to GraphicsUtil.selectTileColor, outlined in
     * color.
     */
    static void drawFrame(Graphics g, int x, int y, int w, int h, int color) {
        // The caller must have chosen the fill colour with GraphicsUtil.selectTileColor.
        GraphicsUtil.fillTiled(g, x, y, w, h);
        drawRect(g, x, y, w - 1, h - 1, color);
    }

    /**
     * The list cursor frame (sprite frame 8) around a cell.
     */
    static void drawCursorFrame(Graphics g, int x, int y, int w, int h) {
        // The frame lies 4 px outside the cell on each side.
        GameLevel.drawFrame(g, 8, x - 4, y - 4, w + 8, h + 8);
    }

    /**
     * ButtonWidget mode 6: its scene moved down by scroll pixels, inside outlines in
     * Widget.frameColors; after another scene used the tile buffer, all of its tiles again.
     */
    static void drawWidgetFrame(Graphics g, ButtonWidget b, int scroll) {
        SceneMap scene = b.getScene();
        if (scene != null) {
            // The tile buffer is shared by all scenes. When another scene drew into it last, its
            // tiles must all be drawn again.
            if (bufferOwner != scene) {
                scene.invalidateLayers();
            }
            bufferOwner = scene;
            // The translate is undone right after the render, so widgets painted later keep the
            // normal origin.
            g.translate(0, scroll);
            scene.render(g);
            g.translate(0, -scroll);
        }
        for (int i = 0; i < Widget.frameColors.length; i++) {
            // Each outline is one pixel further in and two pixels smaller in both sizes.
            drawRect(g, b.posX + i, b.posY + i, b.width - (i << 1) - 1, b.height - (i << 1) - 1, Widget.frameColors[i]);
        }
    }

    /**
     * Tooltip for text already measured to w by h, placed at (x, y) below a row whose top is
     * rowTop; it goes above the row when it would leave the bottom of the screen.
     */
    static void drawLabel(Graphics g, String text, int x, int y, int rowTop, int w, int h) {
        w += 8;
        h += 8;
        // The right edge is clamped before the left, so a box wider than 640 starts at 0.
        if (x + w > 640) {
            x = 640 - w;
        }
        if (x < 0) {
            x = 0;
        }
        // A box that would pass the bottom goes above the row instead: rowTop - h.
        if (y + h > 360) {
            y = rowTop - h;
        }
        Widget.paintNestedFrames(g, x, y, w, h, Widget.frameColors);
        drawText(g, fonts[0], 0, text, x + 4, y + 4, 20, false);
    }

    static void drawDetailBox(Graphics g, String text, int w, int h, int x, int y, int[] rowBounds) {
        // The row top is rowBounds[1]. Note that w and h come before x and y here, unlike in
        // drawLabel.
        drawLabel(g, text, x, y, rowBounds[1], w, h);
    }

    /**
     * Draws s with font f in colour frame `frame`; bold adds the outline.
     */
    static void drawText(Graphics g, MarkupTextFont f, int frame, String s, int x, int y, int anchor, boolean bold) {
        f.setFrame(frame);
        f.setBoldEnabled(bold);
        f.drawText(g, s, x, y, anchor);
    }

    /**
     * An option picked in an ItemCell is a link and is handed to the platform.
     */
    static void drawString(String text, int x, int y, GameLevel painter) {
        openUrl(text);
    }

    static void drawSymbol(Graphics g, int sheet, int frame, int x, int y, int transform) {
        iconSheets[sheet].drawFrame(g, frame, x, y, transform);
    }

    static void drawSymbol(Graphics g, int sheet, int frame, int x, int y) {
        drawSymbol(g, sheet, frame, x, y, 0);
    }

    static void drawStateIcon(Graphics g, int sheet, int frame, int x, int y) {
        drawSymbol(g, sheet, frame, x, y, 0);
    }

    static void drawStyled(Graphics g, int sheet, int frame, int x, int y) {
        drawSymbol(g, sheet, frame, x, y, 0);
    }

    // Actor.drawAt passes (iconFrame, iconSheet), i.e. frame before sheet.
    static void drawSpriteAt(Graphics g, int frame, int sheet, int x, int y) {
        drawSymbol(g, sheet, frame, x, y, 0);
    }

    /**
     * The icon with count in the bottom-right corner of its 24 px cell.
     */
    static void drawIcon(Graphics g, int sheet, int frame, int x, int y, int count) {
        drawSymbol(g, sheet, frame, x, y, 0);
        // x + 23, y + 23 is the cell's bottom-right pixel, which RIGHT | BOTTOM anchors the count
        // to. The outline keeps it readable on the icon.
        drawText(g, fonts[0], 0, Integer.toString(count), x + 23, y + 23, Graphics.RIGHT | Graphics.BOTTOM, true);
    }

    /**
     * Covers the lower remaining/total part of a 24 px cell with argb; (1, 1) covers all of it.
     */
    static void drawOverlay(Graphics g, int total, int remaining, int x, int y, int argb) {
        // total 10 and remaining 5 cover the lower 12 px, and total 0 covers the whole cell.
        // remaining * 24 must fit in an int, and a negative remaining draws nothing.
        int h = total > 0 ? remaining * 24 / total : 24;
        if (h > 24) {
            h = 24;
        }
        if (h > 0) {
            fillRect(g, x, y + 24 - h, 24, h, argb);
        }
    }

    static void drawMarker(Graphics g, int total, int remaining, int x, int y) {
        // Black at half alpha, so it takes the blended fill.
        drawOverlay(g, total, remaining, x, y, 0x80000000);
    }

    static void resetClip(Graphics g) {
        g.setClip(0, 0, 640, 360);
    }

    /**
     * The anchor point in a box: HCENTER its middle, RIGHT its right edge, otherwise pos.
     */
    static int toTileX(int pos, int size, int anchor) {
        // HCENTER is tested first, so an anchor with both HCENTER and RIGHT centres. pos 10 and
        // size 25 give 22.
        return (anchor & Graphics.HCENTER) != 0 ? pos + (size >> 1) : (anchor & Graphics.RIGHT) != 0 ? pos + size : pos;
    }

    static int toTileY(int pos, int size, int anchor) {
        return (anchor & Graphics.VCENTER) != 0 ? pos + (size >> 1) : (anchor & Graphics.BOTTOM) != 0 ? pos + size : pos;
    }

    /**
     * The colour the device shows for argb; the alpha byte is kept.
     */
    static int convertColor(int argb) {
        int bits = 0;
        // bits is the smallest power of two covering numColors, at most 24, and each channel keeps
        // bits / 3 bits. 4096 colours give 12 bits and mask 0xF0, 65536 give 16 bits and 0xF8, and
        // 2^24 or more keep all of 0xFF. Two colours give mask 0, so only alpha is left.
        while (bits < 24 && (1 << bits) < display.numColors()) {
            bits++;
        }
        // each channel keeps its top bits/3 bits
        int mask = (0xFF << 8 - bits / 3) & 0xFF;
        return argb & (0xFF000000 | mask << 16 | mask << 8 | mask);
    }

    /**
     * Resolves the placeholders of a UI text: %n is the scene entity's name, %p the local
     * player's name.
     */
    static String formatText(String text, GameEntity scene) {
        if (text != null && scene != null) {
            // %n is replaced before %p, so a name containing %p is resolved too. Without a scene
            // or a local player, the placeholder stays in the text.
            text = replace(text, "%n", scene.getOwnName());
        }
        if (text != null && localPlayer != null) {
            text = replace(text, "%p", localPlayer.name);
        }
        return text;
    }

    static String translate(int id, GameEntity scene) {
        return formatText(getString(id), scene);
    }

    // Map texts have no scene entity.
    static String loadText(String text) {
        return formatText(text, null);
    }

    /**
     * Puts text in colour frame `color` (escape char + frame char); close appends the reset
     * sequence so that following text is back in the font's reset frame.
     */
    static String formatName(String text, int color, boolean close) {
        char esc = MarkupTextFont.getEscapeChar();
        // The leading "" makes this string concatenation; esc + (char) color alone would add the
        // two chars as numbers.
        return "" + esc + (char) color + text + (close ? "" + esc + MarkupTextFont.getResetChar() : "");
    }

    // Unit label of a stat kind.
    static String formatNumber(int kind) {
        return getString(statusLabels[kind]);
    }

    static String formatNumber(int kind, int value) {
        return value + formatNumber(kind);
    }

    static String formatRange(int range) {
        return Integer.toString(range);
    }

    /**
     * Name and rank, then durability and quantity/stock under the labels getDescription uses.
     */
    static String describeItem(ActionItem item, GameEntity scene) {
        return item.name + (item.rank != 0 ? "+" + item.rank : "")
                + "\n" + getString(1351) + item.durability
                + "\n" + getString(1325) + item.quantity + "/" + item.stock;
    }

    static String describeRecord(ObjectRecord record) {
        return record.name + "\n" + record.getMinValue() + "-" + record.getMaxValue();
    }

    static String replace(String s, String from, String to) {
        // Without the empty-token check, indexOf("") would match at start forever, since start
        // would never move.
        if (s == null || from.length() == 0) {
            return s;
        }
        StringBuffer out = new StringBuffer();
        int start = 0;
        int i;
        while ((i = s.indexOf(from, start)) >= 0) {
            out.append(s.substring(start, i)).append(to);
            start = i + from.length();
        }
        // start is still 0 only when nothing matched, and then s itself is returned.
        return start == 0 ? s : out.append(s.substring(start)).toString();
    }

    static boolean isBlankText(String s) {
        return s == null || s.trim().length() == 0;
    }

    static String formatString(int id, String token, String value) {
        return replace(getString(id), token, value);
    }

    /**
     * -1 is the "no event" coordinate and never hits.
     */
    static boolean pointInRect(int px, int py, int x, int y, int w, int h) {
        // The -1 test matters because -1 can lie inside a box that starts left of or above the
        // screen.
        return px != -1 && py != -1 && px >= x && py >= y && px < x + w && py < y + h;
    }

    static boolean isPointInside(int px, int py, int[] r) {
        return pointInRect(px, py, r[0], r[1], r[2], r[3]);
    }

    static boolean intersects(int[] a, int[] b) {
        // The comparisons are strict, so boxes that only touch do not intersect: {0, 0, 10, 10}
        // and {10, 0, 5, 5} do not.
        return a[0] < b[0] + b[2] && b[0] < a[0] + a[2] && a[1] < b[1] + b[3] && b[1] < a[1] + a[3];
    }

    /**
     * True when rectangle a lies inside rectangle b.
     */
    static boolean isInside(int[] a, int[] b) {
        return a[0] >= b[0] && a[1] >= b[1] && a[0] + a[2] <= b[0] + b[2] && a[1] + a[3] <= b[1] + b[3];
    }

    /**
     * True when a visible widget drawn above the map widget (a ButtonWidget showing a scene) of the
     * top level covers the point.
     */
    static boolean isPointBlocked(int px, int py) {
        GameLevel top = topLevel();
        // The walk goes from the topmost painted widget down. Once it reaches the ButtonWidget
        // showing the scene, the rest lie under the map, so they cannot block it.
        for (int k = top.entityCount - 1; k >= 0; k--) {
            Widget w = (Widget) top.entities.elementAt(top.sortOrder[k]);
            if (w instanceof ButtonWidget && ((ButtonWidget) w).getScene() != null) {
                return false;
            }
            if (!w.hasFlag(8) && !w.hasFlag(4096) && !w.hasFlag(128) && w.containsPoint(px, py)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Row picked with digit keys 1..9 (action slots 7..15) on this frame, -1 if none.
     */
    static int readCursor() {
        for (int d = 1; d <= 9; d++) {
            // Digits 1 to 9 are slots 7 to 15 and give rows 0 to 8; the lowest digit held wins,
            // and digit 0 is never read.
            if (isKeyPressed(d + 6)) {
                return d - 1;
            }
        }
        return -1;
    }

    // Next action slot queued on this frame, 0 if none; consumes it.
    static int pollKey() {
        // The first queued slot is taken and marked -1, so every later call this frame returns the
        // next one.
        for (int i = 0; i < prevPendingKeys.length; i++) {
            if (prevPendingKeys[i] >= 0) {
                int key = prevPendingKeys[i];
                prevPendingKeys[i] = -1;
                return key;
            }
        }
        return 0;
    }

    static void fill(int[] a, int v) {
        fill(a, 0, v, a.length);
    }

    static void fill(int[] a, int from, int v, int count) {
        // from + count must not pass the array's end.
        for (int i = from; i < from + count; i++) {
            a[i] = v;
        }
    }

    static void fillShorts(short[] a, short v) {
        for (int i = 0; i < a.length; i++) {
            a[i] = v;
        }
    }

    // Messages to the game server (written through connection.write, which sends the bytes as
    // they are): [u16 length][u8 type][payload], big-endian, where length counts the whole
    // message including its own two bytes, the same framing ConnectionThread.read expects from
    // the server. Strings are DataOutputStream.writeUTF strings (u16 byte count + modified
    // UTF-8). Types and payloads:
    //   1 MSG_EVENT      u16 source level id (-1 none), u16 group id, u16 command kind,
    //                    u8 n, n x i32 values, u8 m, m extras (u8 tag 0 + i32, or tag 1 + UTF)
    //   2 MSG_CHAT       u8 channel, UTF text, u8 n, n x u16 linked item uid
    //   3 MSG_WHISPER    UTF target name, UTF text, u8 n, n x u16 linked item uid
    //   4 MSG_GM         UTF command line
    //   5 MSG_TRACKER    u16 tracker handle, u8 state
    //   6 MSG_FINISH     i32 tracker id
    //   7 MSG_ATTACK     u16 attack stage, u8 immediate (1/0)
    //   8 MSG_SPECIAL    u8 special attack type (5 or 59)
    //   9 MSG_INTERACT   u16 target id, u16 extra (sent when the player reaches a target)
    //  10 MSG_REFRESH    u8 n, n x u16 uid of an item to send again

    static final int MSG_EVENT = 1;
    static final int MSG_CHAT = 2;
    static final int MSG_WHISPER = 3;
    static final int MSG_GM = 4;
    static final int MSG_TRACKER = 5;
    static final int MSG_FINISH = 6;
    static final int MSG_ATTACK = 7;
    static final int MSG_SPECIAL = 8;
    static final int MSG_INTERACT = 9;
    static final int MSG_REFRESH = 10;

    /** The one canvas; the constructor sets it. */
    static Utils instance;

    /** Connection to the game server; requests are dropped while it is null. */
    static ConnectionThread connection;

    /** Resource containers holding the level records that GameLevel.loadEntities parses. */
    static final String SCREEN_DATA = "/screens";
    static final String POPUP_DATA = "/popups";

    /** Levels on screen, bottom first; the top is topLevel(). */
    static Vector levelStack = new Vector();
    static int levelStackSize;
    /** Number of popup (mode 1) levels on the stack. */
    static int popupCount;
    /** Set by openMenu, cleared by closeMenu; the map view counts as busy while it is set. */
    static boolean menuOpen;
    /** Last stack id handed out; ids start at 1, so the default 0 of a GameLevel never matches. */
    private static int lastStackId;
    /** Stack changes requested during an update, applied in order by applyPending. */
    private static Vector pendingOps = new Vector();
    private static final int OP_SCREEN = 0;
    private static final int OP_POPUP = 1;
    private static final int OP_CLOSE = 2;
    private static final int OP_CLOSE_POPUPS = 3;

    /** The widget that last took the focus by touch, and its level. */
    static Widget focusWidget;
    static GameLevel focusLevel;

    /** Detail format of ScriptCommand list labels: 4 shows the raw value. */
    static int displayMode;

    /** Level record of a full screen, entry levelId of the screen container; null if missing. */
    static byte[] loadLevelData(int levelId) {
        // readLevelRecord turns any failure into null, and a level built from null has no
        // entities, so applyPending does not push it.
        return readLevelRecord(SCREEN_DATA, levelId);
    }

    /** Level record of a popup, entry levelId of the popup container; null if missing. */
    static byte[] loadPopupData(int levelId) {
        return readLevelRecord(POPUP_DATA, levelId);
    }

    private static byte[] readLevelRecord(String container, int id) {
        try {
            loadResource(container);
            return readBytes(id, true);
        } catch (Exception e) {
            return null;
        }
    }

    /** The level on top of the stack, null while the stack is empty. */
    static GameLevel topLevel() {
        // levelStackSize always equals levelStack.size(); pushLevel and closeLevelAt set it after
        // every change.
        return levelStackSize > 0 ? (GameLevel) levelStack.elementAt(levelStackSize - 1) : null;
    }

    /**
     * The level on the stack with this stack id, or null. Popups keep the stack id of the level
     * that opened them in sourceLevelId, so this also finds a popup's source.
     */
    static GameLevel findLevel(int stackId) {
        for (int i = levelStackSize - 1; i >= 0; i--) {
            GameLevel level = (GameLevel) levelStack.elementAt(i);
            if (level.stackId == stackId) {
                return level;
            }
        }
        return null;
    }

    /** The entity with this group id on the level with this stack id, or null. */
    static Widget findEntity(int stackId, int groupId) {
        GameLevel level = findLevel(stackId);
        return level == null ? null : level.findEntityById(groupId);
    }

    /** The lowest level at stack position from or above that shows level levelId, or null. */
    static GameLevel findScreen(int from, int levelId) {
        // A negative from counts as 0.
        for (int i = from < 0 ? 0 : from; i < levelStackSize; i++) {
            GameLevel level = (GameLevel) levelStack.elementAt(i);
            if (level.levelId == levelId) {
                return level;
            }
        }
        return null;
    }

    /** Lays the top level out again (onLayout runs for each of its entities on its next update). */
    static void refreshScreen() {
        if (levelStackSize > 0) {
            topLevel().resetEntities();
        }
    }

    /** Lays the level with this stack id out again. */
    static void refreshScreen(int stackId) {
        GameLevel level = findLevel(stackId);
        if (level != null) {
            level.resetEntities();
        }
    }

    /** Opens the full screen levelId on top of the stack (after the current update); a level without data opens nothing. */
    static void openScreen(int levelId) {
        // Nothing changes until applyPending, so topLevel() is the same for the rest of this
        // update.
        pendingOps.addElement(new Object[] {new int[] {OP_SCREEN, levelId}, null});
    }

    /** Closes the level with this stack id (after the current update). */
    static void closeLevel(int stackId) {
        pendingOps.addElement(new Object[] {new int[] {OP_CLOSE, stackId}, null});
    }

    /** A popup menu's close action: closes the level with this stack id, as closeLevel. */
    static void runAction(int stackId) {
        closeLevel(stackId);
    }

    /** A menu item with flag 2 opens a menu: the view stays busy until closeMenu. */
    static void openMenu() {
        menuOpen = true;
    }

    /** A menu item with flag 32 closes the menu: every popup on the stack is closed. */
    static void closeMenu() {
        menuOpen = false;
        // menuOpen turns false at once, but the popups stay until applyPending; isBusy stays true
        // meanwhile because pendingOps is not empty.
        pendingOps.addElement(new Object[] {new int[] {OP_CLOSE_POPUPS}, null});
    }

    /**
     * A ScriptCommand's event. payload = Integer kind, Integer values..., then optionally the
     * command's extras Vector. Kind 3 opens popup level values[0] for the level stackId (beside
     * a menu when values[3] is 1 = left of x values[1], or 2 = right of it, at row y values[2]),
     * kind 4 shows full screen values[0], the chat kinds 556 to 559 go to chatEvent, KIND_QUEST to
     * questEvent; other kinds go to the game server.
     */
    static void sendEvent(int stackId, int groupId, Vector payload) {
        int kind = ((Integer) payload.elementAt(0)).intValue();
        int count = 0;
        // Values are the Integers that follow the kind, up to the first other element. For [3, 12,
        // 100, 40, 2, Vector] the kind is 3, values are {12, 100, 40, 2} and the Vector is the
        // extras. Kind 3 needs at least four values and kind 4 at least one.
        while (count + 1 < payload.size() && payload.elementAt(count + 1) instanceof Integer) {
            count++;
        }
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = ((Integer) payload.elementAt(i + 1)).intValue();
        }
        Vector extras = null;
        if (count + 1 < payload.size() && payload.elementAt(count + 1) instanceof Vector) {
            extras = (Vector) payload.elementAt(count + 1);
        }
        switch (kind) {
            case 3:
                pendingOps.addElement(new Object[] {new int[] {OP_POPUP, values[0], stackId, groupId,
                        values[1], values[2], values[3]}, extras});
                return;
            case 4:
                openScreen(values[0]);
                return;
            case KIND_QUEST:
                questEvent(stackId, groupId);
                return;
            case KIND_PICKER:
            case KIND_WHISPER:
            case KIND_CONVERSATION:
            case KIND_LINK:
                chatEvent(kind, stackId, groupId);
                return;
            case KIND_USE:
                useItem(stackId, groupId);
                return;
            default:
                GameLevel source = findLevel(stackId);
                try {
                    // Writes into a ByteArrayOutputStream fail only when a writeUTF string encodes
                    // to more than 65535 bytes, and then the event is not sent.
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    DataOutputStream out = beginMessage(bytes, MSG_EVENT);
                    // The server is given the level id, not the stack id, because stack ids exist
                    // only on this client. writeShort(-1) goes out as 0xFFFF.
                    out.writeShort(source == null ? -1 : source.levelId);
                    out.writeShort(groupId);
                    out.writeShort(kind);
                    // writeByte keeps the low 8 bits, so at most 255 values and 255 extras fit.
                    out.writeByte(count);
                    for (int i = 0; i < count; i++) {
                        out.writeInt(values[i]);
                    }
                    int m = extras == null ? 0 : extras.size();
                    out.writeByte(m);
                    for (int i = 0; i < m; i++) {
                        Object extra = extras.elementAt(i);
                        if (extra instanceof Integer) {
                            out.writeByte(0);
                            out.writeInt(((Integer) extra).intValue());
                        } else {
                            out.writeByte(1);
                            // Anything that is not an Integer is sent as its String.valueOf text;
                            // a null extra goes out as "null".
                            out.writeUTF(String.valueOf(extra));
                        }
                    }
                    sendMessage(bytes);
                } catch (IOException e) {
                }
        }
    }

    /**
     * Applies the stack changes requested since the last call, in request order. Closed levels
     * release their entities; a level that comes back on top is laid out again.
     */
    static void applyPending() {
        if (pendingOps.size() == 0) {
            return;
        }
        GameLevel oldTop = topLevel();
        Vector opened = new Vector();
        while (pendingOps.size() > 0) {
            // Operations come off the front, so they run in the order they were asked for. The
            // loop checks the size again each time, so an operation queued while one is applied
            // also runs in this call.
            Object[] op = (Object[]) pendingOps.elementAt(0);
            pendingOps.removeElementAt(0);
            int[] args = (int[]) op[0];
            switch (args[0]) {
                case OP_SCREEN: {
                    GameLevel screen = new GameLevel(args[1], null, null);
                    // A level whose record is missing has no entities and is never pushed, so no
                    // stack id is used for it.
                    if (screen.entityCount > 0) {
                        opened.addElement(pushLevel(screen));
                    }
                    break;
                }
                case OP_POPUP: {
                    GameLevel popup = new GameLevel(args[1], args[2], args[3], (Vector) op[1]);
                    if (popup.entityCount == 0) {
                        break;
                    }
                    placePopup(popup, args[4], args[5], args[6]);
                    opened.addElement(pushLevel(popup));
                    break;
                }
                case OP_CLOSE:
                    // Only the first match from the top is closed; stack ids are unique because
                    // pushLevel hands out a new one each time.
                    for (int i = levelStack.size() - 1; i >= 0; i--) {
                        if (((GameLevel) levelStack.elementAt(i)).stackId == args[1]) {
                            closeLevelAt(i);
                            break;
                        }
                    }
                    break;
                case OP_CLOSE_POPUPS:
                    // The loop walks down so that removing index i does not shift the lower
                    // entries it has yet to visit.
                    for (int i = levelStack.size() - 1; i >= 0; i--) {
                        if (((GameLevel) levelStack.elementAt(i)).mode == 1) {
                            closeLevelAt(i);
                        }
                    }
                    break;
            }
        }
        // popupCount is counted again from the stack instead of being adjusted per operation.
        popupCount = 0;
        for (int i = 0; i < levelStackSize; i++) {
            if (((GameLevel) levelStack.elementAt(i)).mode == 1) {
                popupCount++;
            }
        }
        GameLevel top = topLevel();
        // Only a level uncovered by closing is laid out again; levels opened in this call are
        // fresh, and an unchanged top is left alone.
        if (top != null && top != oldTop && !opened.contains(top)) {
            top.resetEntities();
        }
    }

    private static GameLevel pushLevel(GameLevel level) {
        // The increment comes before the store, so the first id is 1 and never equals the default
        // 0.
        level.stackId = ++lastStackId;
        levelStack.addElement(level);
        levelStackSize = levelStack.size();
        return level;
    }

    private static void closeLevelAt(int index) {
        GameLevel level = (GameLevel) levelStack.elementAt(index);
        // Entities are released before the level leaves the stack. A remembered focus on this
        // level is cleared so it cannot outlive the level.
        for (int i = 0; i < level.entityCount; i++) {
            GameLevel.releaseEntity((Widget) level.entities.elementAt(i));
        }
        levelStack.removeElementAt(index);
        levelStackSize = levelStack.size();
        if (focusLevel == level) {
            focusLevel = null;
            focusWidget = null;
        }
    }

    /**
     * Moves a popup's menu beside the menu it was opened from: side 2 puts its left edge at x,
     * side 1 its right edge; the top goes to y. The menu is kept on the 640x360 screen, and its
     * mode is set to the side so that the key towards the parent menu closes it.
     */
    private static void placePopup(GameLevel popup, int x, int y, int side) {
        // Only a popup opened beside a menu (side 1 or 2) whose counter item is a type 6 menu is
        // moved; any other popup keeps the position from its data.
        if ((side != 1 && side != 2) || popup.counterItem == null || popup.counterItem.getType() != 6) {
            return;
        }
        screenState menu = (screenState) popup.counterItem;
        int w = menu.getContentWidth();
        int h = menu.getContentHeight();
        int left = side == 2 ? x : x - w;
        // With side 1, x = 100 and w = 150, left is -50 and the menu goes to 0. With side 2, x =
        // 600 and w = 100, it would end at 700, so it goes to 540.
        menu.posX = left < 0 ? 0 : left + w > 640 ? 640 - w : left;
        menu.posY = y + h > 360 ? 360 - h : y < 0 ? 0 : y;
        menu.setMode(side);
        // This runs after posX and posY have their final values.
        menu.copyBoundsToArray();
    }

    /** Focus hook of GameLevel.update: the focus is moving to another widget of the top level. */
    static void onFocusChanged() {
        // A focus taken by touch is kept only while its level is the top one.
        if (levelStackSize > 0 && focusLevel != topLevel()) {
            focusLevel = null;
            focusWidget = null;
        }
    }

    /** A touch moved the focus: gained marks the widget that now has it, !gained the one losing it. */
    static void notifyFocus(boolean gained, GameLevel level, Widget widget) {
        if (gained) {
            focusLevel = level;
            focusWidget = widget;
        } else if (focusWidget == widget) {
            focusLevel = null;
            focusWidget = null;
        }
    }

    /** Screen work in progress: a stack change, a popup, a menu or a walk started by beginAction. */
    boolean isBusy() {
        return pendingOps.size() > 0 || popupCount > 0 || menuOpen || actionInProgress;
    }

    /** Local player's characters and pets, entityCount of them. */
    static GameEntity[] entities;
    static int entityCount;
    /** The local player's own character (Settings.player.model when the player is on a map). */
    static GameEntity localPlayer;
    /** The entity whose children ObjectRecord.checkStatus counts. */
    static GameEntity rootEntity;
    /** The local player's bag. */
    static Inventory bag;
    /** Items collected from an entity by collectItems, shown by list mode 5. */
    static Actor[] collectedItems;
    /** Shared ItemPool rows of the non-inventory ItemListViews, one Vector per view mode. */
    static Vector[] itemLists = new Vector[16];
    static {
        for (int i = 0; i < itemLists.length; i++) {
            itemLists[i] = new Vector();
        }
    }
    /** The level-12 list highlight is on. */
    static boolean selectionActive;

    /** List-menu state (screenState conditions). */
    static int stance;
    static int phase;
    /** Per-slot amounts (Integer, null = empty slot) and the item in each slot. */
    static Object[] slotValues;
    static Object[] slotItems;
    static int selectedSlot;
    static Object[] itemCounts;
    /** Quest tables: rules per list row, extra rules, state flags, the offered quest. */
    static int[][] rules;
    static int[][] extraRules;
    static int[] flagsArr;
    static ProgressTracker pendingQuest;
    /** Player id written by menu condition 63. */
    static Integer lastValue;
    /** Contact names. */
    static Vector contacts = new Vector();
    /** Party member names, the leader first. */
    static Vector party = new Vector();
    static Countdown timer = new Countdown();
    /** Meter amounts by Bounded.typeIndex. */
    static int[][] pairTable;
    /** Game session (login); null before login. */
    static Session session;
    /** Map id the player is on. */
    static int currentMap;
    /** A walk started by beginAction is in progress. */
    static boolean actionInProgress;
    /** Items marked needsRefresh are asked for again once refreshDelay ms have passed. */
    static boolean refreshPending;
    static long refreshDelay;

    /**
     * Per update: counts refreshDelay down and, when it runs out, asks the server again for the
     * local player's items marked needsRefresh (MSG_REFRESH: u8 n, n x u16 uid).
     */
    static void tickRefresh() {
        if (!refreshPending) {
            return;
        }
        // refreshDelay counts down by frame time, in ms.
        refreshDelay -= frameDelta;
        if (refreshDelay > 0) {
            return;
        }
        // The flag clears even when no item is due, so nothing is asked for again until it is set
        // again.
        refreshPending = false;
        Vector due = new Vector();
        if (bag != null) {
            addRefreshItems(due, bag.items);
        }
        if (localPlayer != null) {
            addRefreshItems(due, localPlayer.primaryItems);
            addRefreshItems(due, localPlayer.secondaryItems);
            addRefreshItems(due, localPlayer.extraItems);
        }
        if (due.size() == 0) {
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = beginMessage(bytes, MSG_REFRESH);
            out.writeByte(due.size());
            for (int i = 0; i < due.size(); i++) {
                ActionItem item = (ActionItem) due.elementAt(i);
                out.writeShort(item.uid);
                // Each item is marked done as it is written, so it is not asked for again.
                item.needsRefresh = false;
            }
            sendMessage(bytes);
        } catch (IOException e) {
        }
    }

    private static void addRefreshItems(Vector due, Actor[] items) {
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                if (items[i] != null && items[i].isActionItem() && ((ActionItem) items[i]).needsRefresh) {
                    due.addElement(items[i]);
                }
            }
        }
    }

    /** Amount held in slot (slotValues entry), 0 for an empty or unknown slot. */
    static int countOf(int slot) {
        if (slotValues == null || slot < 0 || slot >= slotValues.length || slotValues[slot] == null) {
            return 0;
        }
        return ((Integer) slotValues[slot]).intValue();
    }

    /** Number of slots holding an item. */
    static int countItems() {
        int n = 0;
        if (slotItems != null) {
            for (int i = 0; i < slotItems.length; i++) {
                if (slotItems[i] != null) {
                    n++;
                }
            }
        }
        return n;
    }

    /** True if name is among the first count contact names. */
    static boolean isContact(String name, int count) {
        for (int i = 0; i < count && i < contacts.size(); i++) {
            if (contacts.elementAt(i).equals(name)) {
                return true;
            }
        }
        return false;
    }

    /** True if name is the local player's own name. */
    static boolean isLocalPlayerName(String name) {
        return localPlayer != null && localPlayer.name != null && localPlayer.name.equals(name);
    }

    /** True if the local player is in a party. */
    static boolean isInGroup() {
        return party.size() > 0;
    }

    /** True if the local player leads the party. */
    static boolean isPartyLeader() {
        return party.size() > 0 && isLocalPlayerName((String) party.elementAt(0));
    }

    /** True if state flag index is set in flagsArr. */
    static boolean isFlagSet(int index) {
        return flagsArr != null && index >= 0 && index < flagsArr.length && flagsArr[index] != 0;
    }

    /** Map event 2: sets (on) or clears state flag index; param is not stored. */
    static void dispatchFlag(int index, boolean on, int param) {
        if (flagsArr != null && index >= 0 && index < flagsArr.length) {
            flagsArr[index] = on ? 1 : 0;
        }
    }

    /** Script condition bit 14: the local player's bag has a free slot. */
    static boolean hasFreeBagPlace() {
        if (bag == null || bag.items == null) {
            return false;
        }
        for (int i = 0; i < bag.items.length; i++) {
            if (bag.items[i] == null) {
                return true;
            }
        }
        return false;
    }

    /** Item kind of a uid: its top four bits (0xa003 is kind 10, 0x9601 kind 9). */
    static int kindOf(int id) {
        // The uid is a u16, so >> 12 with & 0xf gives its top four bits.
        return (id >> 12) & 0xf;
    }

    /** The entity with this index in entities, or the local player's own for any other index. */
    static GameEntity loadEntity(int index) {
        if (entities != null && index >= 0 && index < entityCount) {
            return entities[index];
        }
        return localPlayer;
    }

    /** Fills collectedItems with the owner's items (primary, secondary, extra); one empty cell if none. */
    static void collectItems(GameEntity owner) {
        Vector found = new Vector();
        if (owner != null) {
            addItems(found, owner.primaryItems);
            addItems(found, owner.secondaryItems);
            addItems(found, owner.extraItems);
        }
        // The array always has at least one cell, so an owner with no items gives {null}.
        collectedItems = new Actor[found.size() > 0 ? found.size() : 1];
        found.copyInto(collectedItems);
    }

    private static void addItems(Vector found, Actor[] items) {
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                if (items[i] != null) {
                    found.addElement(items[i]);
                }
            }
        }
    }

    /** Animation frame shown for a choice entity. */
    static int getSpriteFrame(GameEntity entity) {
        return entity.displayFrame;
    }

    /** Attribute write into a 31-entry attribute array; indexes outside it are ignored. */
    static void storeAttr(short[] attrs, int index, int value) {
        if (attrs != null && index >= 0 && index < attrs.length) {
            attrs[index] = (short) value;
        }
    }

    /** Attribute read; 0 when the array is not allocated yet or the index is outside it. */
    static int readAttr(short[] attrs, int index) {
        if (attrs == null || index < 0 || index >= attrs.length) {
            return 0;
        }
        return attrs[index];
    }

    /** A successful attack is sent to the server. */
    static void applyAttack(int stage, boolean immediate) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = beginMessage(bytes, MSG_ATTACK);
            out.writeShort(stage);
            out.writeByte(immediate ? 1 : 0);
            sendMessage(bytes);
        } catch (IOException e) {
        }
    }

    /** Special attack type 5 is a server request. */
    static void handleTypeFive() {
        sendSpecial(5);
    }

    /** Special attack type 59 is a server request. */
    static void handleTypeFiftyNine() {
        sendSpecial(59);
    }

    private static void sendSpecial(int type) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = beginMessage(bytes, MSG_SPECIAL);
            out.writeByte(type);
            sendMessage(bytes);
        } catch (IOException e) {
        }
    }

    /** Camera (top-left of the view) of a scene shown in a widget, 24.8 fixed point. */
    static int cameraX;
    static int cameraY;
    private static int cameraTargetX;
    private static int cameraTargetY;
    /** View origin in pixels of the player's map (mode 0) and of other scenes. */
    static int playerViewX;
    static int playerViewY;
    static int mapViewX;
    static int mapViewY;
    static int viewportWidth = 640;
    static int viewportHeight = 360;
    static boolean hideMapView;

    /**
     * Centres a scene's camera on (x, y) (24.8 fixed point), kept inside the map; immediate
     * jumps there, otherwise prepareScene moves the camera there.
     */
    static void focusScene(SceneMap scene, int x, int y, boolean immediate) {
        // Values are 24.8 fixed point. With mapWidth 1000 and a 640 px view, maxX = 360 << 8 =
        // 92160, and viewportWidth << 7 is half the view (320 px) in the same units. A map
        // narrower than the view gives a negative maxX, and the target is set to it.
        int maxX = (scene.mapWidth - viewportWidth) << 8;
        int maxY = (scene.mapHeight - viewportHeight) << 8;
        cameraTargetX = x - (viewportWidth << 7);
        cameraTargetY = y - (viewportHeight << 7);
        cameraTargetX = cameraTargetX > maxX ? maxX : cameraTargetX < 0 ? 0 : cameraTargetX;
        cameraTargetY = cameraTargetY > maxY ? maxY : cameraTargetY < 0 ? 0 : cameraTargetY;
        if (immediate) {
            cameraX = cameraTargetX;
            cameraY = cameraTargetY;
        }
        // The view follows the camera, not the target, so without immediate it moves only as
        // prepareScene moves the camera.
        mapViewX = cameraX >> 8;
        mapViewY = cameraY >> 8;
    }

    /** Per frame for a scene shown in a widget: moves the camera a quarter of the way to its target and updates the scene. */
    static void prepareScene(SceneMap scene) {
        // Integer division stops the approach once the distance is under 4 units: 3 / 4 and -3 / 4
        // are both 0, so the camera rests up to 3/256 px short of its target.
        cameraX += (cameraTargetX - cameraX) / 4;
        cameraY += (cameraTargetY - cameraY) / 4;
        mapViewX = cameraX >> 8;
        mapViewY = cameraY >> 8;
        scene.update();
    }

    /**
     * End of the player's map update: the view follows the player, a walk started by
     * beginAction ends when the player stops, and a pending quest action fires.
     */
    static void flush() {
        Settings player = Settings.player;
        if (player != null) {
            followPlayer(player);
            // The walk started by beginAction ends on the first frame the player stands still, and
            // isBusy turns false with it.
            if (actionInProgress && !player.moving) {
                actionInProgress = false;
            }
        }
        ProgressTracker.firePending();
    }

    /** Shows the player's map centred on the player. */
    static void resetView() {
        hideMapView = false;
        Settings player = Settings.player;
        if (player != null) {
            followPlayer(player);
        }
    }

    /**
     * The view centred on the player, stopped at the map's edges (SceneMap.render clamps the tiles
     * alike; the units are drawn against this view).
     */
    private static void followPlayer(Settings player) {
        int maxX = player.map.mapWidth - viewportWidth;
        int maxY = player.map.mapHeight - viewportHeight;
        // posX and posY are 24.8 fixed point; >> 8 gives pixels.
        playerViewX = (player.posX >> 8) - (viewportWidth >> 1);
        playerViewY = (player.posY >> 8) - (viewportHeight >> 1);
        playerViewX = playerViewX > maxX ? maxX : playerViewX < 0 ? 0 : playerViewX;
        playerViewY = playerViewY > maxY ? maxY : playerViewY < 0 ? 0 : playerViewY;
    }

    /** Starts a screen action (a walk to a target); isBusy is true until the player stops. */
    static void beginAction() {
        actionInProgress = true;
    }

    /** Walks the player to the map object with this id and interacts with it there. */
    static void focusObject(int target) {
        Settings player = Settings.player;
        if (player == null || player.map == null || player.map.slots == null || instance == null) {
            return;
        }
        // The first unit found that is not free and has the id wins.
        for (int g = 0; g < player.map.slots.length; g++) {
            for (int i = 0; i < player.map.slots[g].length; i++) {
                Settings unit = player.map.slots[g][i];
                if (unit != null && !unit.isFree() && unit.id == target) {
                    // The target id is passed on, so reaching the unit sends MSG_INTERACT; the
                    // extra is -1.
                    instance.navigateTo(unit.posX >> 8, unit.posY >> 8, -1, target);
                    return;
                }
            }
        }
    }

    /**
     * Walks the player to pixel (x, y); on arrival a target other than -1 is sent to the server
     * with extra (MSG_INTERACT).
     */
    void navigateTo(int x, int y, int extra, int target) {
        Settings player = Settings.player;
        if (player != null) {
            player.walkTo(x, y, target, extra);
        }
    }

    /** Tells the server a quest tracker's new state (MSG_TRACKER). */
    static void setTrackerState(int handle, int state) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = beginMessage(bytes, MSG_TRACKER);
            out.writeShort(handle);
            out.writeByte(state);
            sendMessage(bytes);
        } catch (IOException e) {
        }
    }

    static void finishTracker(int id) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = beginMessage(bytes, MSG_FINISH);
            out.writeInt(id);
            sendMessage(bytes);
        } catch (IOException e) {
        }
    }

    /** Quest completed notice (string 1536, the completed state) on the quest channel 4. */
    static void showCompletion() {
        showMessage(4, getString(1536));
    }

    /** Starts a message: two length bytes (patched by sendMessage) and the type byte. */
    static DataOutputStream beginMessage(ByteArrayOutputStream bytes, int type) throws IOException {
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(0);
        out.writeByte(type);
        return out;
    }

    /** Writes the length into the first two bytes and queues the message on the connection. */
    static boolean sendMessage(ByteArrayOutputStream bytes) {
        byte[] message = bytes.toByteArray();
        // The length counts every byte, the two length bytes and the type byte included:
        // MSG_ATTACK is 2 + 1 + 2 + 1 = 6 bytes, MSG_SPECIAL 2 + 1 + 1 = 4 and MSG_FINISH 2 + 1 +
        // 4 = 7. The cast keeps only 16 bits, so a message must stay under 65536 bytes. The length
        // is written even when there is no connection to send on.
        writeShortBE(message, 0, (short) message.length);
        if (connection == null) {
            return false;
        }
        connection.write(message, 0, message.length);
        return true;
    }

    /** Lines kept per chat channel; the whisper form shows rows 0 to 5. */
    static final int CHAT_ROWS = 6;
    /** Chat log: Integer channel -> Vector of String[] {target, sender, text}, oldest first. */
    private static Hashtable chatLog = new Hashtable();
    /** Latest message of showMessage and the time it was posted, for the on-screen notice. */
    static String notice;
    static long noticeTime;

    /**
     * String ids of the chat channel names (rows of the chat form, labels of the chat screen's
     * channel spinner) and the type of each row, the whisper partner's extra row last: 0 whisper,
     * 1 world (level 10 or more), 2 say, 3 permission, 4 party.
     */
    static int[] channelNameIds = {1445, 1446, 1447, 1448};
    static int[] channelTypes = {2, 1, 4, 3, 0};
    /** Whisper partner, null when none. */
    static String whisperTarget;
    /** The last three chat inputs, newest first, and their widths in pixels. */
    static String[] recentInputs = new String[3];
    static int[] recentInputWidths = new int[3];
    /** Items linked into the chat input; tag "/H" + (char) index. */
    private static Actor[] itemLinks = new Actor[3];
    static int itemLinkCount;

    /**
     * Adds a line to the chat log of channel (dropping the oldest past CHAT_ROWS) and to the
     * lines of the chat screen; a whisper line also refreshes an open whisper form.
     */
    private static synchronized void logChat(int channel, String target, String sender, String text) {
        // This is static synchronized, like showChatLines, so chatLines and shownLines change only
        // under the class lock.
        Integer key = new Integer(channel);
        Vector rows = (Vector) chatLog.get(key);
        if (rows == null) {
            rows = new Vector();
            chatLog.put(key, rows);
        }
        rows.addElement(new String[] {target, sender, text});
        while (rows.size() > CHAT_ROWS) {
            rows.removeElementAt(0);
        }
        chatLines.addElement(new String[] {sender == null ? "" : sender, text});
        if (chatLines.size() > CHAT_LINES) {
            chatLines.removeElementAt(0);
            if (shownLines > 0) {
                shownLines--;
            }
        }
        // Channel 5 is the whisper channel.
        if (channel == 5) {
            TextInputItem.updateInfoItems();
        }
    }

    private static String chatField(int channel, int row, int field) {
        Vector rows = (Vector) chatLog.get(new Integer(channel));
        if (rows == null || row < 0 || row >= rows.size()) {
            return null;
        }
        return ((String[]) rows.elementAt(row))[field];
    }

    static String getChatTarget(int channel, int row) {
        return chatField(channel, row, 0);
    }

    static String getChatSender(int channel, int row) {
        return chatField(channel, row, 1);
    }

    static String getChatMessage(int channel, int row) {
        return chatField(channel, row, 2);
    }

    /** Plain text of a chat line for a form: markup escape pairs and line markers removed. */
    static String formatChatMessage(String text) {
        if (text == null) {
            return null;
        }
        char escape = MarkupTextFont.getEscapeChar();
        char marker = ControlChars.SEPARATOR.charAt(0);
        StringBuffer plain = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == escape) {
                // The character after an escape is its frame character and is skipped with it.
                i++;
            } else if (c != marker) {
                plain.append(c);
            }
        }
        return plain.toString();
    }

    /** Posts a message to channel's log and makes it the on-screen notice. */
    static void showMessage(int channel, String text) {
        if (text == null) {
            return;
        }
        logChat(channel, null, null, text);
        notice = text;
        noticeTime = nowMillis();
    }

    /** showMessage on the system channel 3 with string id. */
    static void showMessageById(int id) {
        showMessage(3, getString(id));
    }

    /** Adds a local line to channel's chat log. */
    static void addChatMessage(int channel, String text) {
        if (text == null) {
            return;
        }
        logChat(channel, null, null, text);
    }

    static void addChatMessageById(int channel, int id) {
        addChatMessage(channel, getString(id));
    }

    /** Keeps text as the newest recent input (no duplicates, three kept) with its width. */
    static void processChatInput(String text) {
        if (text == null || text.length() == 0) {
            return;
        }
        // When text is not yet there, the oldest entry drops off; when it is at i, entries 0 to i
        // - 1 move down over it. {a, b, c} with b gives {b, a, c}, and with d gives {d, a, b}.
        int from = recentInputs.length - 1;
        for (int i = 0; i < recentInputs.length; i++) {
            if (text.equals(recentInputs[i])) {
                from = i;
                break;
            }
        }
        for (int i = from; i > 0; i--) {
            recentInputs[i] = recentInputs[i - 1];
            recentInputWidths[i] = recentInputWidths[i - 1];
        }
        recentInputs[0] = text;
        // The width stays 0 until the font is loaded.
        recentInputWidths[0] = 0;
        if (fonts != null && fonts[0] != null) {
            fonts[0].measure(text);
            recentInputWidths[0] = MarkupTextFont.getMaxLineWidth();
        }
    }

    /**
     * Text to send: trimmed, without markup escape characters and without control characters,
     * except the index character of an item link tag "/H" + (char) index.
     */
    static String filterChatText(String text) {
        char escape = MarkupTextFont.getEscapeChar();
        StringBuffer clean = new StringBuffer();
        String trimmed = text.trim();
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            // The index character of a "/H" tag is below ' ', so it is the one control character
            // kept; escape characters are removed even there.
            if ((c >= ' ' || (i >= 2 && trimmed.startsWith("/H", i - 2))) && c != escape) {
                clean.append(c);
            }
        }
        return clean.toString();
    }

    /** Sends a chat line to channel with the linked items, then clears the links. */
    static void sendChat(int channel, String text) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = beginMessage(bytes, MSG_CHAT);
            out.writeByte(channel);
            out.writeUTF(text);
            writeItemLinks(out);
            sendMessage(bytes);
        } catch (IOException e) {
        }
        // The links are cleared even when the line could not be sent.
        clearItemLinks();
    }

    /**
     * Sends a whisper with the linked items, logs it on the whisper channel 5 (links shown as
     * [name]) and clears the links.
     */
    static void sendWhisper(String target, String text) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = beginMessage(bytes, MSG_WHISPER);
            out.writeUTF(target);
            out.writeUTF(text);
            writeItemLinks(out);
            sendMessage(bytes);
        } catch (IOException e) {
        }
        // The whisper is logged under the local player's name, whether or not it could be sent.
        logChat(5, target, localPlayer == null ? null : localPlayer.name, expandItemLinks(text, itemLinks, itemLinkCount));
        clearItemLinks();
    }

    /** Sends a GM command line. */
    static void runGmCommand(String command) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = beginMessage(bytes, MSG_GM);
            out.writeUTF(command);
            sendMessage(bytes);
        } catch (IOException e) {
        }
    }

    private static void writeItemLinks(DataOutputStream out) throws IOException {
        out.writeByte(itemLinkCount);
        for (int i = 0; i < itemLinkCount; i++) {
            out.writeShort(itemLinks[i].uid);
        }
    }

    /** Text with each "/H" + (char) index tag replaced by "[" + the name of links[index] + "]". */
    private static String expandItemLinks(String text, Actor[] links, int count) {
        StringBuffer expanded = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            // char is unsigned, so only the upper bound needs a test. A tag whose index is count
            // or more stays as plain text. With count 2, "/H" + (char) 1 becomes "[" + name + "]".
            if (text.startsWith("/H", i) && i + 2 < text.length() && text.charAt(i + 2) < count) {
                expanded.append('[').append(links[text.charAt(i + 2)].name).append(']');
                i += 2;
            } else {
                expanded.append(text.charAt(i));
            }
        }
        return expanded.toString();
    }

    /** Registers item as the next chat link; false when all link places are taken. */
    static boolean addItemLink(Actor item) {
        // At most three links fit, which the one-character index of a tag covers.
        if (itemLinkCount >= itemLinks.length) {
            return false;
        }
        itemLinks[itemLinkCount++] = item;
        return true;
    }

    private static void clearItemLinks() {
        while (itemLinkCount > 0) {
            itemLinks[--itemLinkCount] = null;
        }
    }

    static void removeLastItemLink() {
        if (itemLinkCount > 0) {
            itemLinks[--itemLinkCount] = null;
        }
    }

    // Messages from the game server have the same framing as the requests above: [u16 length]
    // [u8 type][payload], big-endian, length counting the whole message (at least 6 bytes, see
    // ConnectionThread.read). stubs/GameServer.java describes both directions.
    //   1 MSG_PLAYER  UTF name, u16 level, u8 chat permission (1/0): the local player, on connect;
    //                 it may go on with u16 hp, u16 energy, u8 class, u8 sub-kind
    //   2 MSG_LINE    u8 channel, UTF sender ("" for a line of the server), UTF text, u8 n, n x
    //                 u16 uid of a linked item (tag "/H" + (char) index); channel 5 is a whisper
    //                 to the local player
    //   5 MSG_PARTY   u8 n, n x UTF name: the local player's party, its leader first (n = 0: no
    //                 party), then u16 0 (ConnectionThread.read takes messages of 6 bytes or more)

    static final int MSG_PLAYER = 1;
    static final int MSG_LINE = 2;
    static final int MSG_PARTY = 5;
    /** The start screen's boxed button that shows the local player's character. */
    static final int PLAYER_BUTTON = 6;
    /** Address used when the Game-Server setting (JAD/manifest attribute or system property) is missing: this machine. */
    static final String DEFAULT_SERVER = "socket://localhost:7600";
    /**
     * Event kinds the client handles itself (sendEvent hands them to chatEvent): 556 opens the
     * chat field's recent-input picker, 557 makes the sender of the row picked in a chat log
     * list the whisper partner, 558 turns the chat field into the whisper form, 559 links the
     * item under the cursor of an item grid into the chat line.
     */
    static final int KIND_PICKER = 556;
    static final int KIND_WHISPER = 557;
    static final int KIND_CONVERSATION = 558;
    static final int KIND_LINK = 559;
    /** Lines the chat screen's log list keeps (its row count in the level 56 data). */
    static final int CHAT_LINES = 7;
    /** The last CHAT_LINES lines of every channel, oldest first: {sender or "", text}. */
    private static Vector chatLines = new Vector();
    /** The chat log list on screen and how many of chatLines it shows. */
    private static ItemListView shownList;
    private static int shownLines;
    private static byte[] incoming;

    /**
     * Opens the one connection to the game server at the address of the Game-Server setting. The
     * local player exists from the start; the server's MSG_PLAYER fills it in.
     */
    static void openConnection(MIDlet midlet) {
        // The application attribute comes first, then the system property, then DEFAULT_SERVER.
        String url = midlet.getAppProperty("Game-Server");
        if (url == null) {
            url = System.getProperty("Game-Server");
        }
        // localPlayer exists before the connection starts and before any update, because
        // loadItems, updateQuests and the MSG_PLAYER handler write into it without a null check.
        localPlayer = new GameEntity();
        connection = new ConnectionThread(url == null ? DEFAULT_SERVER : url);
        connection.begin();
    }

    /** Handles every complete message the server has sent. */
    static void readMessages() {
        byte[] m;
        while (connection != null && (m = connection.read(incoming)) != null) {
            incoming = m;
            // The stream covers the payload only, from byte 3 to the length the header gives;
            // bytes past that length are ignored. The quest and item handlers parse m by offsets
            // instead.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(m, 3, readUnsignedShortBE(m, 0) - 3));
            try {
                if (m[2] == MSG_QUESTS || m[2] == MSG_PROGRESS) {
                    readQuests(m);
                } else if (m[2] == MSG_PLAYER) {
                    localPlayer.name = in.readUTF();
                    localPlayer.level = in.readUnsignedShort();
                    localPlayer.chatPermission = in.readByte() != 0;
                    // The four trailing fields are optional. They are read only when bytes remain
                    // after the chat permission.
                    if (in.available() > 0) {
                        localPlayer.hp = in.readUnsignedShort();
                        localPlayer.energy = in.readUnsignedShort();
                        localPlayer.tier = in.readUnsignedByte();
                        localPlayer.kind = in.readUnsignedByte();
                    }
                    showPlayer();
                } else if (m[2] == MSG_LINE) {
                    int channel = in.readUnsignedByte();
                    String sender = in.readUTF();
                    String text = in.readUTF();
                    Actor[] links = new Actor[in.readUnsignedByte()];
                    for (int i = 0; i < links.length; i++) {
                        links[i] = Actor.create(in.readUnsignedShort());
                    }
                    // On channel 5 the whisper is addressed to the local player. An empty sender
                    // marks a line of the server and is stored as null, which chatLines shows as
                    // "".
                    logChat(channel, channel == 5 ? localPlayer.name : null, sender.length() == 0 ? null : sender, expandItemLinks(text, links, links.length));
                } else if (m[2] == MSG_PARTY) {
                    // The party is replaced as a whole; n = 0 leaves it empty.
                    party.removeAllElements();
                    for (int n = in.readUnsignedByte(); n > 0; n--) {
                        party.addElement(in.readUTF());
                    }
                } else if (m[2] == MSG_ITEMS) {
                    readItems(m);
                } else if (m[2] == MSG_BUFFS) {
                    readBuffs(m);
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * The start screen's PLAYER_BUTTON shows the local player's character: a copy of the sprite of
     * its unit (made off the map when it has none), the unit's character and its name.
     */
    private static void showPlayer() {
        Settings unit = playerUnit();
        GameLevel start = findScreen(0, START_LEVEL);
        Widget button = start == null ? null : start.findEntityById(PLAYER_BUTTON);
        if (button != null) {
            ((ButtonWidget) button).attachLabeledChoice(new Sprite(unit.sprite), unit.model, localPlayer.name);
        }
    }

    /** The local player's unit; off the map one without a map is made for it. */
    private static Settings playerUnit() {
        if (Settings.player == null) {
            Settings.create(new int[] {Settings.PLAYER_TYPE, 0, 0, 0, 0}, null);
        }
        return Settings.player;
    }

    /**
     * Adds the lines the chat screen's log list (entity 2 of level 56) does not show yet; a list
     * that has just been opened gets all of them.
     */
    static synchronized void showChatLines() {
        GameLevel chat = findScreen(0, 56);
        Widget list = chat == null ? null : chat.findEntityById(2);
        if (list == null) {
            return;
        }
        // A different list object means the chat screen was opened again, and it gets every kept
        // line from the start.
        if (list != shownList) {
            shownList = (ItemListView) list;
            shownLines = 0;
        }
        while (shownLines < chatLines.size()) {
            String[] line = (String[]) chatLines.elementAt(shownLines++);
            Vector data = new Vector();
            // data[0] is the sender, which chatEvent reads back as the whisper partner when
            // KIND_WHISPER picks this row.
            data.addElement(line[0]);
            shownList.addItem(null, line, null, data, 0);
        }
    }

    /** Runs a chat event kind (KIND_PICKER to KIND_LINK) from the widget groupId of level stackId. */
    static void chatEvent(int kind, int stackId, int groupId) {
        GameLevel chat = findScreen(0, 56);
        // The chat screen's first entity of type 4 is its text field. With no chat screen on the
        // stack, no chat event does anything.
        TextInputItem field = chat == null ? null : (TextInputItem) chat.findEntityByType(4);
        Widget source = findEntity(stackId, groupId);
        if (field == null) {
            return;
        }
        if (kind == KIND_PICKER) {
            field.openPicker(groupId);
        } else if (kind == KIND_CONVERSATION) {
            field.setSecondState(groupId);
        } else if (kind == KIND_WHISPER && source != null && source.type == 2) {
            Vector data = ((ItemListView) source).getCurrentData();
            String name = data == null ? "" : (String) data.elementAt(0);
            // Server lines have an empty sender, and they and the player's own lines never become
            // the whisper partner.
            if (name.length() > 0 && !isLocalPlayerName(name)) {
                whisperTarget = name;
            }
        } else if (kind == KIND_LINK && source != null && source.type == 5 && ((ListView) source).getCurrentItem() != null) {
            field.insertItemLink(((ListView) source).getCurrentItem());
        }
    }

    // The game server starts the game session and sends the player's quests, each tracked by a
    // ProgressTracker; the quest screen (full screen QUEST_LEVEL) lists them:
    //  20 MSG_QUESTS    u8 session mode (the session starts: Utils.session), u8 n, n quests: the
    //                   definition record (ProgressTracker.readState), the progress record
    //                   (readProgress), then the quest's walk: u16 map id, u16 x, u16 y, u16 target
    //                   id (ProgressTracker.setPending)
    //  21 MSG_PROGRESS  i32 quest id, a progress record (readProgress)
    // A tracker's new state goes to the server as MSG_TRACKER, a completed quest as MSG_FINISH.

    static final int MSG_QUESTS = 20;
    static final int MSG_PROGRESS = 21;
    static final int QUEST_LEVEL = 14;
    /** Event kind the client handles: the quest of the row picked in a quest list walks to its target. */
    static final int KIND_QUEST = 561;
    /** The player's quests (ProgressTracker) and the walk of each (int[] {map, x, y, target}). */
    static Vector quests = new Vector();
    private static Vector questWalks = new Vector();
    /** How many of each item the player held at the last update: Integer uid -> Integer count. */
    private static Hashtable heldCounts = new Hashtable();
    /** The quest screen's list, and whether it shows the quests as they are now. */
    private static ItemListView questList;
    private static boolean questsShown;

    /**
     * MSG_QUESTS and MSG_PROGRESS. The quests replace the player's quests, and each one's slots
     * count the items in the bag on top of the progress the server sent; a progress record shows
     * each of its slots' "name n/m".
     */
    static void readQuests(byte[] m) {
        if (m[2] == MSG_QUESTS) {
            session = new Session(m[3]);
            quests.removeAllElements();
            questWalks.removeAllElements();
            // The quest records start at byte 5, after the type, the session mode and the quest
            // count.
            int off = 5;
            for (int n = m[4] & 255; n > 0; n--) {
                ProgressTracker t = new ProgressTracker();
                off = t.readProgress(m, t.readState(m, off));
                if (bag != null) {
                    t.updateFromItems(bag.items);
                }
                quests.addElement(t);
                // Each quest's walk is the 8 bytes after its progress record.
                questWalks.addElement(new int[] {readUnsignedShortBE(m, off), readUnsignedShortBE(m, off + 2),
                        readUnsignedShortBE(m, off + 4), readUnsignedShortBE(m, off + 6)});
                off += 8;
            }
        } else {
            ProgressTracker t = null;
            for (int i = 0; i < quests.size(); i++) {
                // The quest id must be one of quests. When several match, the last one is used.
                if (((ProgressTracker) quests.elementAt(i)).id == readIntBE(m, 3)) {
                    t = (ProgressTracker) quests.elementAt(i);
                }
            }
            // The progress record starts at byte 7 with its slot count, followed by four bytes per
            // slot whose first two are the slot's id, as the loop below reads them.
            t.readProgress(m, 7);
            for (int i = 0; i < (m[7] & 255); i++) {
                ProgressTracker.report(t, 3, t.indexOfSlot(readUnsignedShortBE(m, 8 + 4 * i)));
            }
        }
        // Clearing this makes updateQuests build the quest list again.
        questsShown = false;
    }

    /**
     * Per update: each quest recounts its item slots for the items whose count changed since the
     * last update (an item used up counts 0), and one not complete yet checks its slots (tick) and
     * shows its completion; the quest screen's list (entity 2) shows each quest's name, category
     * and state.
     */
    static void updateQuests() {
        Vector held = new Vector();
        if (bag != null) {
            addUids(held, bag.items);
        }
        addUids(held, localPlayer.primaryItems);
        addUids(held, localPlayer.secondaryItems);
        Hashtable counts = new Hashtable();
        Vector changed = new Vector();
        for (int k = 0; k < held.size(); k++) {
            Integer uid = (Integer) held.elementAt(k);
            Integer count = new Integer(Inventory.countInBag(uid.intValue()) + Inventory.countEquipped(uid.intValue()));
            counts.put(uid, count);
            // The remove returns the previous count and takes the uid out of heldCounts. A uid
            // that was not held before gets null, which never equals a count, so it counts as
            // changed.
            if (!count.equals(heldCounts.remove(uid))) {
                changed.addElement(uid);
            }
        }
        // What is left in heldCounts was held at the last update but not now, so it counts as
        // changed too. For example, last {A: 2, B: 1} and now {A: 3} marks A (3 is not 2) and B
        // (no longer held).
        for (Enumeration gone = heldCounts.keys(); gone.hasMoreElements();) {
            changed.addElement(gone.nextElement());
        }
        heldCounts = counts;
        for (int i = 0; i < quests.size(); i++) {
            ProgressTracker t = (ProgressTracker) quests.elementAt(i);
            int state = t.state;
            for (int k = 0; k < changed.size(); k++) {
                t.handleAction(new int[] {1, ((Integer) changed.elementAt(k)).intValue(), 0, 1, 0, 1});
            }
            if (!t.isWon()) {
                t.tick();
                if (t.isWon()) {
                    ProgressTracker.report(t, 1, 0);
                }
            }
            if (t.state != state) {
                questsShown = false;
            }
        }
        GameLevel screen = findScreen(0, QUEST_LEVEL);
        Widget list = screen == null ? null : screen.findEntityById(2);
        // && binds before ||: nothing is done without a list, or when it is the same list and
        // already current.
        if (list == null || list == questList && questsShown) {
            return;
        }
        questList = (ItemListView) list;
        String[][] rows = new String[quests.size()][];
        Vector[] walks = new Vector[rows.length];
        for (int i = 0; i < rows.length; i++) {
            ProgressTracker t = (ProgressTracker) quests.elementAt(i);
            rows[i] = new String[] {t.label, t.getCategoryName(), t.getStateName()};
            walks[i] = new Vector();
            // The walk goes in as data[0], where questEvent reads it back.
            walks[i].addElement(questWalks.elementAt(i));
        }
        questList.setItems(rows, null, walks, 0);
        questsShown = true;
    }

    private static void addUids(Vector uids, Actor[] items) {
        for (int i = 0; items != null && i < items.length; i++) {
            // Each uid is listed once even when several places hold it, since the counts already
            // cover all of them.
            if (items[i] != null && !uids.contains(new Integer(items[i].uid))) {
                uids.addElement(new Integer(items[i].uid));
            }
        }
    }

    /**
     * KIND_QUEST from the list groupId of the level stackId: the walk of the quest in the row
     * picked waits for its map (ProgressTracker.setPending) and the map screen opens.
     */
    static void questEvent(int stackId, int groupId) {
        Widget source = findEntity(stackId, groupId);
        Vector data = source != null && source.type == 2 ? ((ItemListView) source).getCurrentData() : null;
        if (data == null) {
            return;
        }
        int[] walk = (int[]) data.elementAt(0);
        ProgressTracker.setPending(walk[0], walk[1], walk[2], walk[3], 0);
        openScreen(MAP_LEVEL);
    }

    // The map screen (full screen MAP_LEVEL) shows the player's map, scene START_MAP, in its
    // ButtonWidget, under its other widgets; on the scene screen (full screen SCENE_LEVEL) its
    // ButtonWidgets show a scene whose points they pick. The data is in the container MAP_DATA:
    // entry 0 the scene record table (SceneMap.loadData), 1 the tile sheet (tile = module), 2 the
    // map size (u16 columns, u16 rows), 3 the tile indices, 4 the tile flags, 5 the collision
    // grid, 6 the map's unit records, 7 the unit records of the scene screen, 8 an int[] of pairs
    // (unit type, entry of its sprite sheet), 9 the scene screen's cursor sheet, BRUSH_SLOTS an
    // int[] of the brush slots of the unit sheets that are TiledLayers (readLayer).

    static final String MAP_DATA = "/maps";
    static final int MAP_LEVEL = 5;
    static final int SCENE_LEVEL = 54;
    static final int START_MAP = 1;
    static final int BRUSH_SLOTS = 15;
    /** The player's map while the map screen is on the stack; the scene of the scene screen. */
    static SceneMap map, scene;
    /** Sprite sheet of each unit type: Integer type -> TileSet. */
    private static Hashtable unitSheets = new Hashtable();
    /** The scene whose tiles the shared tile buffer holds. */
    private static SceneMap bufferOwner;

    /** The sprite sheet of a unit type; the first call loads them all. */
    static TileSet unitSheet(int type) {
        // An empty table marks "not loaded"; a pair table with no pairs is read again on every
        // call.
        if (unitSheets.isEmpty()) {
            loadResource(MAP_DATA);
            int[] pairs = (int[]) readObject(8);
            // A trailing entry without a partner is ignored.
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                unitSheets.put(new Integer(pairs[i]), readSheet(pairs[i + 1]));
            }
        }
        return (TileSet) unitSheets.get(new Integer(type));
    }

    private static boolean isScreen(GameLevel level, int levelId) {
        return level.mode == 0 && level.levelId == levelId;
    }

    /** A level that covers the whole screen: a full-screen frame, or the map screen's map. */
    private static boolean isOpaque(GameLevel level) {
        // The map screen is opaque only once its map has been built; && binds before ||.
        return level.hasFullScreen || map != null && isScreen(level, MAP_LEVEL);
    }

    /**
     * After the stack changes of the frame: builds the map and the scene when their screens come
     * on the stack and releases them when they leave; a tap on the map screen that no widget took
     * walks the player there; then the map moves on one frame.
     */
    static void updateMap() {
        GameLevel mapLevel = null, sceneLevel = null;
        // The highest matching level on the stack is the one kept.
        for (int i = 0; i < levelStackSize; i++) {
            GameLevel level = (GameLevel) levelStack.elementAt(i);
            if (isScreen(level, MAP_LEVEL)) {
                mapLevel = level;
            }
            if (isScreen(level, SCENE_LEVEL)) {
                sceneLevel = level;
            }
        }
        // Scenes whose screens have left are released before new ones are built, and currentMap
        // goes back to 0 while the player is off the map.
        if (sceneLevel == null && scene != null) {
            scene.release();
            scene = null;
        }
        if (mapLevel == null && map != null) {
            map.release();
            map = null;
            currentMap = 0;
        }
        if (sceneLevel != null && scene == null) {
            openScene(sceneLevel);
        }
        if (mapLevel != null && map == null) {
            openMap(mapLevel);
        }
        if (map == null) {
            return;
        }
        int x = getReleaseX(), y = getReleaseY();
        // map is non-null here only when the map screen was found on the stack, so lastElement has
        // an element. A tap walks the player only while the map screen is the top level.
        if (levelStack.lastElement() == mapLevel && hasReleased() && !isPointBlocked(x, y)) {
            // Screen coordinates plus the view origin give map pixels.
            instance.navigateTo(x + playerViewX, y + playerViewY, -1, -1);
        }
        map.update();
    }

    /**
     * Builds the map and centres the view on the player; the screen's first text shows the map's
     * name and level range.
     */
    private static void openMap(GameLevel level) {
        map = buildScene(0, START_MAP, 6);
        currentMap = START_MAP;
        resetView();
        Widget title = level.findEntityByType(1);
        if (title != null) {
            title.setText(map.getLabel() + " " + SceneMap.formatLevelRange(SceneMap.findRecord(START_MAP)));
        }
        attachScene(level, map);
    }

    private static void openScene(GameLevel level) {
        scene = buildScene(1, 0, 7);
        // Because the new scene is marked as the buffer's owner, drawWidgetFrame redraws all tiles
        // only after a different scene has used the buffer.
        bufferOwner = scene;
        attachScene(level, scene);
    }

    /**
     * Gives the screen's ButtonWidgets the scene s: on the scene screen they pick its points
     * (with the cursor sheet), on the map screen they frame it (index = their rank).
     */
    private static void attachScene(GameLevel level, SceneMap s) {
        int k = 0;
        for (int i = 0; i < level.entityCount; i++) {
            Widget w = (Widget) level.entities.elementAt(i);
            // Type 11 entities are ButtonWidgets, and k counts only these, so their rank ignores
            // other widgets.
            if (w.getType() == 11) {
                if (s == scene) {
                    ((ButtonWidget) w).attachScene(s, new Sprite(readSheet(9), 0, 0));
                } else {
                    ((ButtonWidget) w).attachSceneWithIndex(s, k);
                }
                k++;
            }
        }
    }

    /** A scene of the map in MAP_DATA, with the units of entry units. */
    private static SceneMap buildScene(int mode, int key, int units) {
        loadResource(MAP_DATA);
        // The scene record table is loaded once for all scenes.
        if (!SceneMap.isLoaded()) {
            SceneMap.loadData(readBytes(0, true));
        }
        TileSet tiles = readSheet(1);
        byte[] size = readBytes(2, true);
        // The tile buffer is made once, from the first scene built, and every later scene shares
        // it. With 32 px tiles it is (640 + 31) / 32 + 1 = 21 columns (672 px) by (360 + 31) / 32
        // + 1 = 13 rows (416 px), or fewer when the map is smaller.
        if (tileBufferImage == null) {
            // as large as TileRenderer.clampViewport makes the wrapping buffer
            int tw = tiles.getModuleWidth(0), th = tiles.getModuleHeight(0);
            int cols = Math.min(peekUnsignedShort(size, 0), (640 + tw - 1) / tw + 1);
            int rows = Math.min(peekUnsignedShort(size, 2), (360 + th - 1) / th + 1);
            tileBufferImage = Image.createImage(cols * tw, rows * th);
            tileBufferGraphics = tileBufferImage.getGraphics();
        }
        SceneMap s = new SceneMap(mode, key);
        s.initMap(0, tiles, null, size, readBytes(3, true), readBytes(4, true));
        s.loadCollision(size, readBytes(5, true));
        s.loadSpritesData(readBytes(units, true));
        s.initPathFinder();
        return s;
    }

    /** A sheet of MAP_DATA; one with modules of brush slots (types 100 and over) is read by readLayer. */
    private static TileSet readSheet(int entry) {
        loadResource(MAP_DATA);
        byte[] data = readBytes(entry, true);
        TileSet sheet = new TileSet();
        sheet.parse(data, 0);
        // Any frame of type 100 or more makes the whole sheet a TiledLayer. readLayer calls
        // readSheet for its slot sheets, so those can be layers too.
        for (int i = 0; i < sheet.frameCount; i++) {
            if (sheet.frameType[i] >= 100) {
                return readLayer(entry, data);
            }
        }
        return sheet;
    }

    /**
     * A unit sheet with brush slots. BRUSH_SLOTS lists each slot: the sheet's entry, the slot, the
     * entry of the slot's sheet (its module 0 is the slot image's box), the count n of the slot's
     * images, n entries whose module 0 is drawn into each image. A unit's values pick the image
     * of each slot (Settings.draw).
     */
    private static TiledLayer readLayer(int entry, byte[] data) {
        TiledLayer layer = new TiledLayer();
        layer.parse(data, 0);
        layer.buildIndex();
        // a slot for each module kind, 1 to 15
        TileSet[] brushes = new TileSet[15];
        Image[][] images = new Image[15][];
        int[] slots = (int[]) readObject(BRUSH_SLOTS);
        // Each record is [sheet entry, slot, slot sheet entry, n, n image entries], so the step is
        // 4 + n. For example {3, 2, 10, 2, 11, 12} is one six-entry record.
        for (int i = 0; i < slots.length; i += 4 + slots[i + 3]) {
            if (slots[i] == entry) {
                int slot = slots[i + 1];
                TileSet brush = brushes[slot] = readSheet(slots[i + 2]);
                images[slot] = new Image[slots[i + 3]];
                for (int k = 0; k < images[slot].length; k++) {
                    // Each image is the size of module 0 of the slot's sheet, and module 0 of its
                    // own entry is drawn into it at 0, 0.
                    images[slot][k] = Image.createImage(brush.getModuleWidth(0), brush.getModuleHeight(0));
                    readSheet(slots[i + 4 + k]).drawImageFrame(images[slot][k].getGraphics(), 0, 0, 0, 0);
                }
            }
        }
        layer.setTiles(brushes, images);
        return layer;
    }

    // The tables are in the container ITEM_DATA, each in TextItem.load's layout (u16 unused, u16
    // count, count x u16 record offsets from the first record, the records; little-endian): entry
    // 0 gear (ActionItem), 1 stacks (Attack), 2 records (ObjectRecord), 3 text entries (TextEntry),
    // 4 buffs (TipEntry), 5 skills (TextItem), 6 statusLabels. The server sends on connect:
    //   3 MSG_ITEMS  u8 bag places, u8 skill bar places, u8 n, n x (u8 where: 0 bag, 1 equipment
    //                cell, 2 skill bar; u8 place; u16 uid; then by the uid's kind: 2 a stack, u8
    //                count, u8 state; 3 gear, ActionItem.readFrom's record; 4 a skill, the rest of
    //                TextItem.readRecord's record; 9 ObjectRecord.parseEntries's record)
    //   4 MSG_BUFFS  u8 n, n x (u16 code, i32 ms left): the running buffs
    // A stack used is sent as MSG_ATTACK, gear put on and a skill used as
    //  11 MSG_EQUIP  u16 uid, u8 bag place, u8 equipment cell
    //  12 MSG_SKILL  u16 uid, i16 id of the target unit (-1 none)

    static final String ITEM_DATA = "/items";
    static final int MSG_ITEMS = 3;
    static final int MSG_BUFFS = 4;
    static final int MSG_EQUIP = 11;
    static final int MSG_SKILL = 12;
    /** The bag screen (its lists of mode -1 show the bag) and the skill screen (the skill bar). */
    static final int ITEM_LEVEL = 12;
    static final int SKILL_LEVEL = 20;
    /** Event kind the client handles: the item under the cursor of the list it came from is used. */
    static final int KIND_USE = 560;
    /** The local player's equipment cells, ListView modes 0 to 8. */
    static final int EQUIPMENT_CELLS = 9;
    /** Places of the bag and the skill bar before the server sends them (level 12's grid, level 20's bar). */
    static final int BAG_PLACES = 24;
    static final int SKILL_PLACES = 8;
    /** The message of a failed use is string USE_TEXTS + its attackOn code, of a failed put-on EQUIP_TEXTS + its checkRequirement code. */
    static final int USE_TEXTS = 1600;
    static final int EQUIP_TEXTS = 1630;
    /** How long the notice of showMessage stays on screen, in ms. */
    static final int NOTICE_TIME = 3000;
    /** Where the skill screen shows the buffs: the first icon, and the step to the next. */
    static final int BUFF_X = 30;
    static final int BUFF_Y = 200;
    static final int BUFF_STEP = 32;
    /** The local player's skill bar. */
    static Actor[] skillBar;
    /** Running buffs (TipEntry); the one whose tooltip is shown, -1 for none. */
    static Vector buffs = new Vector();
    static int shownBuff = -1;

    /**
     * Loads the tables and gives the local player its equipment cells, and an empty bag and skill
     * bar of BAG_PLACES and SKILL_PLACES until the server sends its own.
     */
    static void loadItems() {
        loadResource(ITEM_DATA);
        byte[] table = readBytes(0, true);
        ActionItem.data = tableData(table);
        ActionItem.count = (ActionItem.offsets = tableOffsets(table)).length;
        table = readBytes(1, true);
        Attack.data = tableData(table);
        Attack.count = (Attack.offsets = tableOffsets(table)).length;
        // These arrays hold one entry per Attack record.
        Attack.levels = new short[Attack.count];
        Attack.cooldowns = new int[Attack.count];
        table = readBytes(2, true);
        ObjectRecord.data = tableData(table);
        ObjectRecord.count = (ObjectRecord.offsets = tableOffsets(table)).length;
        table = readBytes(3, true);
        TextEntry.data = tableData(table);
        TextEntry.count = (TextEntry.offsets = tableOffsets(table)).length;
        table = readBytes(4, true);
        TipEntry.data = tableData(table);
        TipEntry.count = (TipEntry.offsets = tableOffsets(table)).length;
        TextItem.load(readBytes(5, true));
        statusLabels = (int[]) readObject(6);
        // MSG_ITEMS clears these nine cells but does not make them again, so they must exist
        // before the first message is read.
        localPlayer.primaryItems = new Actor[EQUIPMENT_CELLS];
        bag = new Inventory(BAG_PLACES);
        skillBar = new Actor[SKILL_PLACES];
    }

    private static int[] tableOffsets(byte[] table) {
        // The offsets are counted from the first record, which is why tableData drops the header:
        // with 3 records the data starts at byte 4 + 2 * 3 = 10.
        int[] offsets = new int[peekShort(table, 2)];
        for (int i = 0; i < offsets.length; i++) {
            offsets[i] = peekUnsignedShort(table, 4 + 2 * i);
        }
        return offsets;
    }

    private static byte[] tableData(byte[] table) {
        int start = 4 + 2 * peekShort(table, 2);
        byte[] data = new byte[table.length - start];
        System.arraycopy(table, start, data, 0, data.length);
        return data;
    }

    /** MSG_ITEMS: the bag, the equipment cells and the skill bar are replaced. */
    static void readItems(byte[] m) {
        bag = new Inventory(m[3] & 255);
        skillBar = new Actor[m[4] & 255];
        for (int i = 0; i < localPlayer.primaryItems.length; i++) {
            localPlayer.primaryItems[i] = null;
        }
        int off = 6;
        for (int n = m[5] & 255; n > 0; n--) {
            // where is read signed; any value other than 0 or 1 goes to the skill bar.
            int where = m[off];
            int place = m[off + 1] & 255;
            int uid = readUnsignedShortBE(m, off + 2);
            Actor item;
            switch (kindOf(uid)) {
                case 2:
                    // A stack record is 6 bytes: where, place, uid, count, state.
                    item = new Attack(uid, place, m[off + 4] & 255, m[off + 5] & 255);
                    off += 6;
                    break;
                case 3:
                    item = Actor.create(uid);
                    off = ((ActionItem) item).readFrom(m, off + 4);
                    break;
                case 4:
                    item = new TextItem();
                    // TextItem.readRecord starts at the uid and reads it itself, unlike the other
                    // kinds, which start after it.
                    off = ((TextItem) item).readRecord(m, off + 2, place);
                    break;
                case 9:
                    item = Actor.create(uid);
                    off = ((ObjectRecord) item).parseEntries(m, off + 4);
                    break;
                default:
                    // Parsing stops here, and the items already placed stay in place.
                    return; // a record of unknown length ends the message
            }
            // stage always equals the item's place in its array.
            item.stage = place;
            (where == 0 ? bag.items : where == 1 ? localPlayer.primaryItems : skillBar)[place] = item;
        }
    }

    /** MSG_BUFFS: the running buffs are replaced; a buff's tooltip text is its name. */
    static void readBuffs(byte[] m) {
        buffs.removeAllElements();
        shownBuff = -1;
        for (int i = 0; i < (m[3] & 255); i++) {
            // Each buff is 6 bytes from byte 4: u16 code, then i32 ms left.
            TipEntry tip = new TipEntry(readUnsignedShortBE(m, 4 + 6 * i), 0, readIntBE(m, 6 + 6 * i));
            tip.text = tip.name;
            buffs.addElement(tip);
        }
    }

    /**
     * Per update: off the map the local player keeps a unit without a map (once the server has
     * sent the player); running cooldowns and buffs count down, a cooldown that has run out leaves
     * Actor.slots and a buff that has run out ends; the lists of mode -1 of the item screens show
     * the bag and the skill bar; a tap on the skill screen shows the tooltip of the buff under it.
     */
    static void updateItems() {
        if (localPlayer.name != null) {
            playerUnit();
        }
        for (int i = 0; i < Actor.slots.length; i++) {
            if (Actor.slots[i] != null) {
                Actor.slots[i].tick();
                if (Actor.slots[i].isReady()) {
                    Actor.slots[i] = null;
                }
            }
        }
        if (Attack.globalTimer > 0) {
            Attack.globalTimer -= frameDelta;
        }
        TextItem.tickShared();
        // The walk goes down so removals do not skip entries. The shown tooltip is dropped because
        // indexes shift.
        for (int i = buffs.size() - 1; i >= 0; i--) {
            TipEntry tip = (TipEntry) buffs.elementAt(i);
            if ((tip.expiry -= frameDelta) <= 0) {
                buffs.removeElementAt(i);
                shownBuff = -1;
            }
        }
        for (int i = 0; i < levelStackSize; i++) {
            GameLevel level = (GameLevel) levelStack.elementAt(i);
            Actor[] items = isScreen(level, SKILL_LEVEL) ? skillBar : isScreen(level, ITEM_LEVEL) && bag != null ? bag.items : null;
            for (int k = 0; items != null && k < level.entityCount; k++) {
                Widget w = (Widget) level.entities.elementAt(k);
                // A list is given the array again only when it shows another one, so after
                // MSG_ITEMS replaces the bag or the skill bar, the lists pick up the new arrays.
                if (w.type == 5 && ((ListView) w).getMode() == -1 && ((ListView) w).getItems() != items) {
                    ((ListView) w).setItems(items, ((ListView) w).getItemCount());
                }
            }
        }
        if (hasReleased() && levelStackSize > 0 && isScreen((GameLevel) levelStack.lastElement(), SKILL_LEVEL)) {
            shownBuff = -1;
            for (int i = 0; i < buffs.size(); i++) {
                // Buff i covers x 30 + 32i to 53 + 32i; buff 2 covers 94 to 117. The last hit
                // wins.
                if (pointInRect(getReleaseX(), getReleaseY(), BUFF_X + i * BUFF_STEP, BUFF_Y, 24, 24)) {
                    shownBuff = i;
                }
            }
        }
    }

    /**
     * KIND_USE from the list groupId of the level stackId, on the item under its cursor: gear is
     * put on (equip); a stack used (its use goes to the server as MSG_ATTACK) has one less and
     * leaves the list at 0; a skill used starts its cooldowns and goes to the server with the
     * player's target. A refusal gives the message of its code.
     */
    static void useItem(int stackId, int groupId) {
        Widget source = findEntity(stackId, groupId);
        ListView list = source != null && source.type == 5 ? (ListView) source : null;
        Actor item = list == null ? null : list.getCurrentItem();
        if (item == null) {
            return;
        }
        if (item.isActionItem()) {
            int code = equip((ActionItem) item, list.getItems(), list.getCursor());
            if (code != 0) {
                showMessage(3, getString(EQUIP_TEXTS + code));
            }
            return;
        }
        Settings target = Settings.player == null ? null : Settings.player.getTarget();
        // Skills are used on the player's target, anything else on the player itself.
        int code = item.attackOn(item.isTextItem() ? target : Settings.player);
        if (code != 0) {
            showMessage(3, getString(USE_TEXTS + code));
        } else if (item.isAttack()) {
            // A stack loses one only when the use succeeds, and its cell empties at 0.
            if (--((Attack) item).power <= 0) {
                list.getItems()[list.getCursor()] = null;
            }
        } else if (item.isTextItem()) {
            item.startCooldown();
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = beginMessage(bytes, MSG_SKILL);
                out.writeShort(item.uid);
                out.writeShort(target == null ? -1 : target.id);
                sendMessage(bytes);
            } catch (IOException e) {
            }
        }
    }

    /**
     * Puts gear from place of the bag on, when the local player meets its requirements: into the
     * equipment cell of its record (+7), and what was there into its place.
     */
    private static int equip(ActionItem item, Actor[] bag, int place) {
        int code = item.checkRequirement(false, localPlayer);
        if (code != 0) {
            return code;
        }
        int cell = ActionItem.readCell(item.kind);
        Actor old = localPlayer.primaryItems[cell];
        localPlayer.primaryItems[cell] = item;
        // This swaps: the bag place gets what was in the cell, or null when it was empty.
        bag[place] = old;
        if (old != null) {
            old.stage = place;
        }
        item.stage = cell;
        // MSG_EQUIP goes out after the local swap, whether or not a connection exists.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = beginMessage(bytes, MSG_EQUIP);
            out.writeShort(item.uid);
            out.writeByte(place);
            out.writeByte(cell);
            sendMessage(bytes);
        } catch (IOException e) {
        }
        return 0;
    }

    /**
     * Over the levels: the tooltip of the top level's focused item list, the buffs of the skill
     * screen with the tooltip of the one tapped, and the latest notice of showMessage for
     * NOTICE_TIME ms.
     */
    static void renderItems(Graphics g, GameLevel top) {
        if (top == null) {
            return;
        }
        if (top.focusEntity != null && top.focusEntity.type == 5) {
            ((ListView) top.focusEntity).paintTooltip(g);
        }
        if (isScreen(top, SKILL_LEVEL)) {
            for (int i = 0; i < buffs.size(); i++) {
                TipEntry tip = (TipEntry) buffs.elementAt(i);
                tip.paint(g, BUFF_X + i * BUFF_STEP, BUFF_Y);
                if (i == shownBuff) {
                    drawTooltip(g, tip.buildTooltip(), BUFF_X + i * BUFF_STEP, BUFF_Y + 28, BUFF_Y, false);
                }
            }
        }
        if (notice != null && nowMillis() - noticeTime < NOTICE_TIME) {
            drawTooltip(g, notice, 320, 300, 300, true);
        }
    }

    /** A tooltip box with text at (x, y), or centred on x; it goes above rowTop at the screen's bottom. */
    private static void drawTooltip(Graphics g, String text, int x, int y, int rowTop, boolean centred) {
        // measure sets the static maxLineWidth and totalHeight read below.
        String label = fonts[0].wrapText(text, 600);
        fonts[0].measure(label);
        int w = MarkupTextFont.maxLineWidth;
        // drawLabel pads the box by 8, so subtracting (w + 8) / 2 centres the padded box. For w =
        // 200 at x = 320, it spans 216 to 424.
        drawLabel(g, label, centred ? x - (w + 8) / 2 : x, y, rowTop, w, MarkupTextFont.totalHeight);
    }
}
