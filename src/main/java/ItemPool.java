/*
 * Keeps a row of text cells together with six ints of data per slot, and tracks the tallest
 * laid-out cell in totalHeight. setSlotText creates or updates a cell and lays it out. Mode 0
 * builds option cells from the cell's own x offset, and mode 1 builds them from the slot's stored
 * value. enable and disable clear data column 3 of each slot. isAtStart and isAtEnd report where
 * the option cursors sit. release clears every cell and empties the pending vector.
 */
import java.util.Vector;

public final class ItemPool {
   ItemCell[] slots;
   /**
    * Six ints per slot; column 3 is written only by resetSlotFlags, the others by setSlotData.
    */
   int[][] slotData;
   Vector pending;
   int mode = 0;
   int rowY;
   int totalHeight;
   boolean enabled = false;
   int state = 0;
   /**
    * Assigned as painter to each cell this pool creates.
    */
   GameLevel host;

   ItemPool() {
      this.rowY = 0;
      this.totalHeight = 0;
      this.enabled = false;
      this.state = 0;
   }

   /**
    * Cells stay null until setSlotText fills them.
    */
   ItemPool(int size) {
      this.slots = new ItemCell[size];
      this.slotData = new int[size][6];
      this.rowY = 0;
      this.totalHeight = 0;
      this.enabled = false;
      this.state = 0;
   }

   /**
    * Replaces all cells with one and sets totalHeight outright rather than taking a maximum;
    * slotData is left as it was.
    */
   public final void initSlot(int textId) {
      this.slots = new ItemCell[1];
      this.slots[0] = new ItemCell(Utils.getString(textId), (String)null);
      this.slots[0].painter = this.host;
      this.slots[0].updateLayout();
      this.totalHeight = this.slots[0].offsetY + 16;
   }

   boolean isValidSlot(int index) {
      // Guards against a null table, an index out of range and a null row.
      return this.slotData != null && index >= 0 && index < this.slotData.length && this.slotData[index] != null;
   }

   public final void setSlotData(int index, int value, int data1, int data2, int data4, int data5) {
      if (this.isValidSlot(index)) {
         this.slotData[index][0] = value;
         this.slotData[index][1] = data1;
         this.slotData[index][2] = data2;
         this.slotData[index][4] = data4;
         this.slotData[index][5] = data5;
      }
   }

   public final int getSlotValue(int index) {
      // -1 for an invalid index, which cannot be told apart from a stored -1.
      return this.isValidSlot(index) ? this.slotData[index][0] : -1;
   }

   private void resetSlotFlags() {
      if (this.slots != null) {
         for(int i = 0; i < this.slots.length; ++i) {
            if (this.isValidSlot(i)) {
               this.slotData[i][3] = 0;
            }
         }

      }
   }

   public final void setSlotText(int index, String text, String extra) {
      // Out-of-range indexes and a null cell array are ignored without error.
      if (this.slots != null && index >= 0 && index < this.slots.length) {
         if (this.slots[index] == null) {
            this.slots[index] = new ItemCell(text, extra);
            this.slots[index].painter = this.host;
         } else {
            this.slots[index].setContent(text, extra);
         }

         this.updateSlot(index);
      }
   }

   /**
    * Requires slots[index] to be non-null. A cell with empty or null text contributes its base
    * height; otherwise, after layout, its offsetY plus 16, for example 46 for an offsetY of 30.
    */
   public final void updateSlot(int index) {
      int height = this.slots[index].layout.getBaseHeight();
      if (this.slots[index].text != null && !this.slots[index].text.equals("")) {
         if (this.mode == 0) {
            this.slots[index].updateLayout();
            if (this.slots[index].optionCount > 0) {
               ItemCell cell = this.slots[index];
               cell.buildCells(cell.offsetX);
            }
         } else if (this.mode == 1) {
            this.slots[index].buildCells(this.getSlotValue(index));
         }

         height = this.slots[index].offsetY + 16;
      }

      // totalHeight only grows here, so it holds the tallest cell seen since construction or
      // initSlot.
      this.totalHeight = this.totalHeight > height ? this.totalHeight : height;
   }

   public final void enable() {
      this.enabled = true;
      this.resetSlotFlags();
   }

   public final void disable() {
      this.enabled = false;
      this.resetSlotFlags();
   }

   /**
    * True when the first cell's option cursor is on its first option or the cell has none, so the
    * row lets go of an up press.
    */
   public final boolean isAtStart() {
      return this.slots == null || this.slots.length == 0 || this.slots[0] == null || this.slots[0].selected <= 0;
   }

   /**
    * True when every cell with options has its option cursor on its last option, so the row lets
    * go of a down press.
    */
   public final boolean isAtEnd() {
      if (this.slots != null) {
         for(int i = 0; i < this.slots.length; ++i) {
            if (this.slots[i] != null && this.slots[i].optionCount > 0 && this.slots[i].selected < this.slots[i].optionCount - 1) {
               return false;
            }
         }
      }

      return true;
   }

   public final boolean isFirstMode() {
      return this.state == 1;
   }

   public final boolean isSecondMode() {
      return this.state == 2;
   }

   public final void release() {
      if (this.slots != null) {
         for(int i = 0; i < this.slots.length; ++i) {
            if (this.slots[i] != null) {
               this.slots[i].clear();
               this.slots[i] = null;
            }
         }

         this.slots = null;
      }

      if (this.pending != null) {
         this.pending.removeAllElements();
         this.pending = null;
      }

   }
}
