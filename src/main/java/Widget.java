/*
 * Base of on-screen elements drawn with the javax.microedition.lcdui Graphics API: it holds
 * position, size, flag bits and neighbour ids loaded by loadFromData, and leaves layout, update,
 * painting and command handling to subclasses. loadSysValues copies touch coordinates from
 * GameLoopCanvas into shared static fields, and handleScroll turns press and drag positions into
 * scrollOffset, which paintScrollBar draws. Neighbour widgets are looked up by id through the
 * owning GameLevel and cached. The drawing helpers read the shared palette, which initPalette must
 * fill and group first, and corner frames of Utils.sprites[0].
 */
import javax.microedition.lcdui.Graphics;

public abstract class Widget {
   int type;
   int groupId;
   int posX;
   int posY;
   /**
    * Bit set tested by hasFlag; bit 16 enables drag scrolling, and either 16 or 2048 shows the
    * scroll bar.
    */
   int flags;
   /**
    * Passed to the Utils tile conversions; markDirty sets it to 3.
    */
   int mode;
   /**
    * Ids from loadFromData; only values above 0 are looked up.
    */
   private int upNeighborId;
   int downNeighborId;
   private int leftNeighborId;
   private int rightNeighborId;
   /**
    * Cached results of the id lookups.
    */
   private Widget upNeighbor;
   private Widget downNeighbor;
   private Widget leftNeighbor;
   private Widget rightNeighbor;
   int width;
   int height;
   private int style;
   boolean initialized = false;
   boolean configured = false;
   /**
    * Filled by copyBoundsToArray; releaseLinks sets it to null, after which that method throws.
    */
   int[] bounds = new int[4];
   /**
    * Zero or negative: how far the content is shifted up, clamped by handleScroll.
    */
   int scrollOffset = 0;
   GameLevel container;
   /**
    * Touch positions from GameLoopCanvas, -1 when absent: A and B are the release point, C and D
    * the drag point, E and F the press point.
    */
   public static int sysValueA;
   public static int sysValueB;
   private static int sysValueC;
   private static int sysValueD;
   public static int sysValueE;
   public static int sysValueF;
   /**
    * 0 when the content is dragged, 1 when the scroll bar is.
    */
   private int scrollDirection = 0;
   /**
    * 0 when idle, 1 while a drag is in progress.
    */
   protected int scrollState = 0;
   /**
    * Press y and scrollOffset captured when the drag starts.
    */
   private int dragStart = -1;
   private int dragOffset = -1;
   static int[] palette;
   static int[] highlightColors;
   static int[] frameColors;
   static int[] cornerColors;
   static int[] altColors;
   static int[] accentColors;
   /**
    * 37 packed colors, converted into palette by initPalette.
    */
   private static int[] defaultColors = {-9878491, -5998766, -9022953, -6258325, -11726592, -4110080, -6735360, -6203090,
         -7778258, -10020096, -5495, -8417, -15484503, -16145002, -13001325, -13397624, -1315861, -10858967,
         -9224952, -8607233, -16777216, -524388, -23264, -11726592, -8164523, -3227784, -921413, -8366021, -1315861,
         -3096961, -4169, -8366021, -5738492, -549089, -3250944, -5998766, -9022953};

   Widget() {
   }

   public abstract void onLayout();

   public abstract void onUpdate();

   public abstract void paint(Graphics g);

   public abstract void handleCommand(int command);

   final int getStyle() {
      return this.style;
   }

   /**
    * False when there is no container or no focused entity.
    */
   final boolean isInSameGroup() {
      if (this.container == null) {
         return false;
      } else if (this.container.focusEntity == null) {
         return false;
      } else {
         return this.container.focusEntity.groupId != this.groupId ? false : true;
      }
   }

   public static void loadSysValues() {
      sysValueA = GameLoopCanvas.getReleaseX();
      sysValueB = GameLoopCanvas.getReleaseY();
      sysValueC = GameLoopCanvas.getDragX();
      sysValueD = GameLoopCanvas.getDragY();
      sysValueE = GameLoopCanvas.getPressX();
      sysValueF = GameLoopCanvas.getPressY();
   }

   public static void resetSysValues() {
      sysValueA = -1;
      sysValueB = -1;
      sysValueC = -1;
      sysValueD = -1;
      sysValueE = -1;
      sysValueF = -1;
   }

   final boolean containsPoint(int pointX, int pointY) {
      return Utils.pointInRect(pointX, pointY, this.posX, this.posY, this.width, this.height);
   }

   /**
    * Meant to run after loadSysValues; it does nothing unless flag 16 is set and the content is
    * taller than area[3], where area holds x, y, width and height.
    */
   final void handleScroll(int[] area, int contentHeight) {
      if (!this.hasFlag(16)) {
         return;
      }
      if (area != null && area.length >= 4) {
         if (contentHeight <= area[3]) {
            return;
         }
         // The scroll bar column starts 22 pixels in from the area's right edge.
         int barX = area[0] + area[2] - 22;
         switch (this.scrollState) {
         case 0:
            // a press near the scroll bar drags the bar, a press inside the widget drags the content
            if (Utils.pointInRect(sysValueE, sysValueF, barX - 20, area[1] + 10 - 20, 58, area[3] - 20 + 40)) {
               this.scrollDirection = 1;
               this.scrollState = 1;
               this.dragStart = sysValueF;
               this.dragOffset = this.scrollOffset;
               return;
            }
            if (this.containsPoint(sysValueE, sysValueF)) {
               this.scrollDirection = 0;
               this.scrollState = 1;
               this.dragStart = sysValueF;
               this.dragOffset = this.scrollOffset;
               return;
            }
            break;
         case 1:
            // Drag values are -1 once released, which ends the drag below.
            if (sysValueC != -1 && sysValueD != -1) {
               // Positive when the finger has moved up from the press point.
               int dragDistance = this.dragStart - sysValueD;
               int delta;
               if (this.scrollDirection == 0) {
                  // Content follows the finger, so moving down 15 raises scrollOffset by 15.
                  delta = -dragDistance;
               } else {
                  // The bar moves the content the other way, scaled by contentHeight / area[3]:
                  // with content 400 and area 100, dragging the bar down 10 gives -40.
                  delta = contentHeight * dragDistance / area[3];
               }
               this.scrollOffset = this.dragOffset + delta;
               // Clamps to the range area[3] - contentHeight to 0, which is -300 to 0 for area 100
               // and content 400.
               if (this.scrollOffset > 0) {
                  this.scrollOffset = 0;
               } else if (this.scrollOffset < area[3] - contentHeight) {
                  this.scrollOffset = area[3] - contentHeight;
               }
               return;
            }
            this.dragStart = -1;
            this.scrollState = 0;
            break;
         default:
            break;
         }
      }
   }

   static final boolean isPassable(int index) {
      byte[] keyStates;
      // A missing array or an out-of-range index gives false; otherwise the result is true for
      // state 1 or any state of 15 and above.
      if ((keyStates = GameLoopCanvas.getKeyStates()) != null && index >= 0 && index < keyStates.length) {
         return keyStates[index] == 1 || keyStates[index] >= 15;
      } else {
         return false;
      }
   }

   static final boolean hasBits(int value, int mask) {
      return (value & mask) == 0 ? false : true;
   }

   final Widget getUpNeighbor() {
      this.upNeighbor = this.getNeighbor(0);
      return this.upNeighbor;
   }

   final Widget getDownNeighbor() {
      this.downNeighbor = this.getNeighbor(1);
      return this.downNeighbor;
   }

   final Widget getLeftNeighbor() {
      this.leftNeighbor = this.getNeighbor(2);
      return this.leftNeighbor;
   }

   final Widget getRightNeighbor() {
      this.rightNeighbor = this.getNeighbor(3);
      return this.rightNeighbor;
   }

   /**
    * Codes 0 to 3 select the up, down, left and right ids; any other code returns null.
    */
   private Widget getNeighbor(int direction) {
      int index = -1;
      Widget neighbor = null;
      switch(direction) {
      case 0:
         index = this.upNeighborId;
         neighbor = this.upNeighbor;
         break;
      case 1:
         index = this.downNeighborId;
         neighbor = this.downNeighbor;
         break;
      case 2:
         index = this.leftNeighborId;
         neighbor = this.leftNeighbor;
         break;
      case 3:
         index = this.rightNeighborId;
         neighbor = this.rightNeighbor;
      }

      // Ids of 0 or below mean no neighbour; a lookup that returns null is tried again on the next
      // call, since the getters cache only what comes back.
      if (neighbor == null && index > 0) {
         neighbor = this.container.findEntityById(index);
      }

      return neighbor;
   }

   final boolean isInitialized() {
      return this.initialized;
   }

   final boolean isConfigured() {
      return this.configured;
   }

   final boolean hasFlag(int flag) {
      return (this.flags & flag) != 0;
   }

   final void addFlag(int flag) {
      this.flags |= flag;
   }

   final void removeFlag(int flag) {
      this.flags &= ~flag;
   }

   final int getType() {
      return this.type;
   }

   final int getGroupId() {
      return this.groupId;
   }

   final void markDirty(int value) {
      this.mode = 3;
   }

   final void setPosX(int posX) {
      this.posX = posX;
   }

   final void setPosY(int posY) {
      this.posY = posY;
   }

   final int getPosX() {
      return this.posX;
   }

   /**
    * Paired with getPaddedWidth for a 3-pixel margin: posX 10 and width 40 give a box starting at
    * 7 with width 46.
    */
   final int getLeftInset() {
      return this.posX - 3;
   }

   final int getPosY() {
      return this.posY;
   }

   final int getTopInset() {
      return this.posY - 3;
   }

   final void setWidth(int width) {
      // Non-positive sizes are ignored and the old value is kept.
      if (width > 0) {
         this.width = width;
      }

   }

   final void setHeight(int height) {
      if (height > 0) {
         this.height = height;
      }

   }

   final int getWidth() {
      return this.width;
   }

   final int getPaddedWidth() {
      return this.width + 6;
   }

   final int getHeight() {
      return this.height;
   }

   final int getPaddedHeight() {
      return this.height + 6;
   }

   final void setContainer(GameLevel container) {
      this.container = container;
   }

   final GameLevel getContainer() {
      return this.container;
   }

   final int getContainerSlot() {
      // -1 when the widget has no container.
      return this.container == null ? -1 : this.container.stackId;
   }

   final void onChildChanged(Widget child) {
      // Only type 100 children are dispatched, with this widget's group id; other types are
      // ignored.
      if (child != null && child.type == 100) {
         ((ScriptCommand) child).dispatch(this.groupId);
      }

   }

   final int computeTileX(int x, int y) {
      return Utils.toTileX(x, y, this.mode);
   }

   final int computeTileY(int x, int y) {
      return Utils.toTileY(x, y, this.mode);
   }

   /**
    * scroll is normally scrollOffset, and its sign is dropped below.
    */
   final void paintScrollBar(Graphics g, int[] area, int contentHeight, int scroll) {
      if (!this.hasFlag(16) && !this.hasFlag(2048)) {
         return;
      }
      if (area != null && area.length >= 4) {
         if (contentHeight <= area[3]) {
            return;
         }
         int trackHeight;
         int thumbHeight;
         // The track is area[3] - 20 high and the thumb scales by the visible share: area 100 and
         // content 400 give a track of 80 and a thumb of 20. No bar is drawn when the thumb would
         // fill the track.
         if ((thumbHeight = (trackHeight = area[3] - 20) * area[3] / contentHeight) >= trackHeight) {
            return;
         }
         int offset = scroll < 0 ? -scroll : scroll;
         // Keeps the thumb at least 2 pixels high.
         if (thumbHeight < 2) {
            thumbHeight = 2;
         }
         int barX = area[0] + area[2] - 22;
         paintBarOutline(g, barX, area[1] + 10, 20, trackHeight, -9878491);
         // The thumb top sits track * offset / content below the track top: offset 300 gives 60,
         // so a 20-pixel thumb ends at the track bottom.
         paintBarOutline(g, barX + 1, area[1] + trackHeight * offset / contentHeight + 10, 18, thumbHeight, -6258325);
      }
   }

   /**
    * Fills w - 1 columns, then adds one-pixel lines just above and below the fill, from x + 1 to x
    * + w - 3.
    */
   private static void paintBarOutline(Graphics g, int x, int y, int w, int h, int color) {
      int innerWidth = w - 1;
      Utils.fillRect(g, x, y, innerWidth, h, color);
      g.setColor(color);
      g.drawLine(x + 1, y - 1, x + innerWidth - 2, y - 1);
      g.drawLine(x + 1, y + h, x + innerWidth - 2, y + h);
   }

   static void paintFrame(Graphics g, int x, int y, int w, int h, int fromColor, int toColor) {
      Utils.fillGradient(g, x, y, w, h, fromColor, toColor);
   }

   static void paintColorBox(Graphics g, int x, int y, int w, int h, int[] colors) {
      Utils.fillBands(g, x, y, w, h, colors);
   }

   /**
    * Each layer is inset one more pixel. With 4 colors, layers 0 to 2 are outlines and layer 3 is
    * a fill at offset 3, 6 pixels narrower and shorter; null colors draws nothing.
    */
   static void paintNestedFrames(Graphics g, int x, int y, int w, int h, int[] colors) {
      if (colors == null) {
         return;
      }
      int count = colors.length;
      // outer layers are outlines, the innermost layer is filled
      for (int layer = 0; layer < count; layer++) {
         if (layer < count - 1) {
            Utils.drawRect(g, x + layer, y + layer, w - (layer << 1) - 1, h - (layer << 1) - 1, colors[layer]);
         } else {
            Utils.fillRect(g, x + layer, y + layer, w - (layer << 1), h - (layer << 1), colors[layer]);
         }
      }
   }

   final void paintBox(Graphics g, int x, int y, int w, int h, int color) {
      // The body fill is inset one pixel and the edge lines use palette[16]; then corner frame 4
      // is drawn at all four corners.
      paintFrame(g, x + 1, y + 1, w - 2, h - 2, color, color);
      paintCorners(g, x + 1, y + 1, w - 2, h - 2, palette[16]);
      int cornerWidth = Utils.sprites[0].getFrameWidth(4);
      int cornerHeight = Utils.sprites[0].getFrameHeight(4);
      Utils.sprites[0].drawFrame(g, 4, x, y, TileSet.transformOrder[0]);
      Utils.sprites[0].drawFrame(g, 4, x + w - cornerWidth, y, 1);
      Utils.sprites[0].drawFrame(g, 4, x, y + h - cornerHeight, 2);
      Utils.sprites[0].drawFrame(g, 4, x + w - cornerWidth, y + h - cornerHeight, TileSet.transformOrder[3]);
   }

   /**
    * Draws the four edges but leaves the first 2 and last 3 pixels of each open; paintBox and
    * paintButton draw corner sprite frames at those corners.
    */
   private static void paintCorners(Graphics g, int x, int y, int w, int h, int color) {
      g.setColor(color);
      g.drawLine(x, y + 2, x, y + h - 4);
      g.drawLine(x + w - 1, y + 2, x + w - 1, y + h - 4);
      g.drawLine(x + 2, y, x + w - 4, y);
      g.drawLine(x + 2, y + h - 1, x + w - 4, y + h - 1);
   }

   final void paintButton(Graphics g, int x, int y, int w, int h, boolean highlighted, boolean active) {
      int cornerWidth = Utils.sprites[0].getFrameWidth(1);
      int cornerHeight = Utils.sprites[0].getFrameHeight(1);
      // The lower band is two fifths of the inner height: h 22 gives 8 rows below and 12 above.
      int lowerHeight = (h - 2 << 1) / 5;
      int upperColor = palette[5];
      int lowerColor = palette[6];
      // Normal uses palette 5 and 6, inactive 7 and 8, highlighted 12 and 13, and highlighted and
      // inactive 14 and 15.
      if (!active) {
         upperColor = palette[7];
         lowerColor = palette[8];
      }
      if (highlighted) {
         upperColor = palette[12];
         lowerColor = palette[13];
         if (!active) {
            upperColor = palette[14];
            lowerColor = palette[15];
         }
      }

      Utils.fillRect(g, x + 1, y + 1, w - 2, h - 2 - lowerHeight, upperColor);
      Utils.fillRect(g, x + 1, y + h - lowerHeight - 1, w - 2, lowerHeight, lowerColor);
      // Four rings, each one pixel further in, colored palette[20] to palette[23].
      paintCorners(g, x, y, w, h, palette[20]);
      paintCorners(g, x + 1, y + 1, w - 2, h - 2, palette[21]);
      paintCorners(g, x + 2, y + 2, w - 4, h - 4, palette[22]);
      paintCorners(g, x + 3, y + 3, w - 6, h - 6, palette[23]);
      Utils.sprites[0].drawFrame(g, 1, x, y, TileSet.transformOrder[0]);
      Utils.sprites[0].drawFrame(g, 1, x + w - cornerWidth, y, 1);
      Utils.sprites[0].drawFrame(g, 1, x, y + h - cornerHeight, 2);
      Utils.sprites[0].drawFrame(g, 1, x + w - cornerWidth, y + h - cornerHeight, TileSet.transformOrder[3]);
   }

   public final void paintTitleBar(Graphics g, int x, int y, int w, int h) {
      int cornerWidth = Utils.sprites[0].getFrameWidth(9);
      int cornerHeight = Utils.sprites[0].getFrameHeight(9);
      // Then eight horizontal stripes are drawn, starting one row below the top of the upper
      // corner frame and mirrored above the bottom of the lower one, between the frames' inner
      // edges.
      paintNestedFrames(g, x, y, w, h, frameColors);
      g.setColor(palette[31]);
      g.drawLine(x + cornerWidth, y - cornerHeight + 1, x + w - cornerWidth, y - cornerHeight + 1);
      g.drawLine(x + cornerWidth, y - cornerHeight + 4, x + w - cornerWidth, y - cornerHeight + 4);
      g.setColor(palette[32]);
      g.drawLine(x + cornerWidth, y - cornerHeight + 2, x + w - cornerWidth, y - cornerHeight + 2);
      g.drawLine(x + cornerWidth, y - cornerHeight + 3, x + w - cornerWidth, y - cornerHeight + 3);
      g.setColor(-16777216);
      g.drawLine(x + cornerWidth, y - cornerHeight + 5, x + w - cornerWidth, y - cornerHeight + 5);
      g.drawLine(x + cornerWidth, y - cornerHeight + 8, x + w - cornerWidth, y - cornerHeight + 8);
      g.setColor(palette[33]);
      g.drawLine(x + cornerWidth, y - cornerHeight + 6, x + w - cornerWidth, y - cornerHeight + 6);
      g.setColor(palette[34]);
      g.drawLine(x + cornerWidth, y - cornerHeight + 7, x + w - cornerWidth, y - cornerHeight + 7);
      g.setColor(palette[31]);
      g.drawLine(x + cornerWidth, y + h + cornerHeight - 2, x + w - cornerWidth, y + h + cornerHeight - 2);
      g.drawLine(x + cornerWidth, y + h + cornerHeight - 5, x + w - cornerWidth, y + h + cornerHeight - 5);
      g.setColor(palette[32]);
      g.drawLine(x + cornerWidth, y + h + cornerHeight - 3, x + w - cornerWidth, y + h + cornerHeight - 3);
      g.drawLine(x + cornerWidth, y + h + cornerHeight - 4, x + w - cornerWidth, y + h + cornerHeight - 4);
      g.setColor(-16777216);
      g.drawLine(x + cornerWidth, y + h + cornerHeight - 6, x + w - cornerWidth, y + h + cornerHeight - 6);
      g.drawLine(x + cornerWidth, y + h + cornerHeight - 9, x + w - cornerWidth, y + h + cornerHeight - 9);
      g.setColor(palette[33]);
      g.drawLine(x + cornerWidth, y + h + cornerHeight - 7, x + w - cornerWidth, y + h + cornerHeight - 7);
      g.setColor(palette[34]);
      g.drawLine(x + cornerWidth, y + h + cornerHeight - 8, x + w - cornerWidth, y + h + cornerHeight - 8);
      // Corner frame 9 sits above y and below y + h, outside the nested frames.
      Utils.sprites[0].drawFrame(g, 9, x, y - cornerHeight, 0);
      Utils.sprites[0].drawFrame(g, 9, x + w - cornerWidth, y - cornerHeight, 1);
      Utils.sprites[0].drawFrame(g, 9, x, y + h, 2);
      Utils.sprites[0].drawFrame(g, 9, x + w - cornerWidth, y + h, TileSet.transformOrder[3]);
   }

   /**
    * Writes into the shared bounds array, so it must not run after releaseLinks.
    */
   public final void copyBoundsToArray() {
      this.bounds[0] = this.posX;
      this.bounds[1] = this.posY;
      this.bounds[2] = this.width;
      this.bounds[3] = this.height;
   }

   /**
    * Expects at least 13 entries in the order type, group, x, y, flags, mode, four neighbour ids,
    * width, height, style; fewer throws.
    */
   public final void loadFromData(short[] data) {
      this.type = data[0];
      this.groupId = data[1];
      this.posX = data[2];
      this.posY = data[3];
      this.flags = data[4];
      this.mode = data[5];
      this.upNeighborId = data[6];
      this.downNeighborId = data[7];
      this.leftNeighborId = data[8];
      this.rightNeighborId = data[9];
      this.width = data[10];
      this.height = data[11];
      this.style = data[12];
      // Both flags mark the widget as loaded.
      this.initialized = true;
      this.configured = true;
   }

   /**
    * Returns a new array on each call, unlike copyBoundsToArray, which reuses bounds.
    */
   public int[] getBounds(int index) {
      int[] result;
      (result = new int[4])[0] = this.posX;
      result[1] = this.posY;
      result[2] = this.width;
      result[3] = this.height;
      return result;
   }

   /**
    * Drops the cached neighbours and the bounds array; the neighbour getters then look neighbours
    * up again by id.
    */
   public final void releaseLinks() {
      this.bounds = null;
      this.upNeighbor = null;
      this.downNeighbor = null;
      this.leftNeighbor = null;
      this.rightNeighbor = null;
   }

   /**
    * Defaults for subclasses to override.
    */
   public boolean isEmpty() {
      return false;
   }

   public boolean isSelected(int index) {
      return false;
   }

   public boolean isOnPreviousPage() {
      return false;
   }

   public boolean isOnNextPage() {
      return false;
   }

   public void setText(String text) {
   }

   /**
    * Must run before the paint helpers use palette or the color groups; until then palette is all
    * zeros and the group arrays are null.
    */
   public static void initPalette() {
      for (int index = 0; index < 37; index++) {
         palette[index] = Utils.convertColor(defaultColors[index]);
      }

      highlightColors = new int[]{palette[24], palette[25], palette[26]};
      frameColors = new int[]{palette[27], palette[28], palette[29], palette[30]};
      cornerColors = new int[]{palette[0], palette[2]};
      altColors = new int[]{palette[1], palette[2]};
      accentColors = new int[]{palette[35], palette[36]};
   }

   static {
      // All touch positions start as absent.
      sysValueA = sysValueB = sysValueC = sysValueD = sysValueE = sysValueF = -1;
      // Allocated here so initPalette can fill it in place.
      palette = new int[37];
   }
}
