/*
 * Draws a tile map stored as byte arrays of tile indices and per-tile flags through a TileSet onto
 * a Graphics. clampViewport sets a static clip size that drawTile uses to wrap each tile's map
 * position into an area one tile larger than the screen in each direction. The clip fields are
 * static, so they are shared by every instance.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class TileRenderer {
   TileSet tileSet;
   byte[] tileIndices;
   byte[] tileFlags;
   int tileWidth;
   int tileHeight;
   int mapPixelWidth;
   int mapPixelHeight;
   int columnCount;
   int rowCount;
   int originX;
   int originY;
   int screenWidth;
   int screenHeight;
   int screenCols;
   int screenRows;
   int lastTile = -1;
   boolean buffered;
   Image tileImage;
   Graphics graphics;
   static int clipWidth;
   static int clipHeight;
   static int clipX;
   static int clipY;
   boolean dirty = true;
   int rowStripStart;
   int rowStripCount;
   int colStripStart;
   int colStripCount;

   TileRenderer() {
   }

   /**
    * Instances built this way always draw buffered into the given image and graphics.
    */
   TileRenderer(int width, int height, boolean flag, Image tileImage, Graphics graphics) {
      this.screenWidth = width;
      this.screenHeight = height;
      this.buffered = true;
      this.tileImage = tileImage;
      this.graphics = graphics;
   }

   public final int readTile(int index) {
      // Bytes are read unsigned, so valid tiles are 0 to 254 and 255 marks an empty cell.
      int tile = this.tileIndices[index] & 255;
      return tile == 255 ? -1 : tile;
   }

   /**
    * Clamps screenCols+1 to 0..columnCount and screenRows+1 to 0..rowCount, then converts them to
    * pixels. For example 4 screen columns with 16 pixel tiles give 80 wide.
    */
   final void clampViewport() {
      clipX = this.screenCols + 1;
      clipY = this.screenRows + 1;
      if (clipX > this.columnCount) {
         clipX = this.columnCount;
      } else if (clipX < 0) {
         clipX = 0;
      }

      if (clipY > this.rowCount) {
         clipY = this.rowCount;
      } else if (clipY < 0) {
         clipY = 0;
      }

      clipWidth = clipX * this.tileWidth;
      clipHeight = clipY * this.tileHeight;
   }

   /**
    * Indexes are row-major and need clampViewport to have run first. Example: 10 columns, 16 pixel
    * tiles and index 23 give column 3, row 2, so px 48 and py 32, which an 80 by 48 clip leaves
    * unchanged.
    */
   void drawTile(int index) {
      int px = index % this.columnCount * this.tileWidth;
      int py = index / this.columnCount * this.tileHeight;
      int drawX = px % clipWidth;
      int drawY = py % clipHeight;
      int tile;
      if ((tile = this.readTile(index)) != -1) {
         this.tileSet.drawImageFrame(this.graphics, tile, drawX, drawY, this.tileFlags[index]);
      }
   }
}
