/*
 * Draws and drives a list widget built from level data. For most list types it shows check-box
 * rows in a vertical list; for listType 3 it shows one label at a time between two arrow sprites.
 * The chosen items are kept as a bitmask in selection, whose toggling rule depends on listType.
 * handleCommand reads key state and pointer coordinates to move focus, toggle items, scroll and
 * run a bouncing label marquee, then notifies linked widgets. onLayout turns the stored link ids
 * into widgets, so it has to run before those notifications can reach anything.
 */
import javax.microedition.lcdui.Graphics;

public final class Bounded extends Widget
{
	private String[] labels;
	private int fontIndex;
	private boolean bordered;
	
	/**
	 * selection holds one bit per item (bit i is item i); lastSelection is the value at the end of
	 * the previous handleCommand, used to detect a change.
	 */
	private int itemCount, listType, selection, lastSelection;
	int focus;

    /**
     * Key codes tested with isPassable to move focus back or forward; setItemCount picks 3/4 for
     * listType 3 and 1/2 otherwise.
     */
    private int prevKey, nextKey;
    /**
     * Marquee state: labelOffset shifts the label by scrollStep pixels per step, and textWidth
     * caches the measured label width.
     */
    private int labelOffset = 0;
    private int scrollStep = 0x01;
    private int textWidth = 0;

	/**
	 * Top and bottom of each row in content coordinates, before scrollOffset, stored as pairs; 30
	 * entries fit the 15-item cap in setItemCount.
	 */
	private int[] itemBounds = new int[ 30 ];
	private Sprite prevButton, nextButton;
	
	/**
	 * Link ids from data[27..29] resolve to widgets in onLayout: firstLink is notified when the
	 * selection changes, thirdLink on confirm or on a re-tap, and secondLink once at layout.
	 */
	private int firstLinkId;
	private Widget firstLink;
	private int secondLinkId;
	private Widget secondLink;
	private int thirdLinkId;
	private Widget thirdLink;

    boolean moved = false;


	/**
	 * Tile colour for the focused row's highlight in the vertical list.
	 */
	private int highlightColor = 0x8889ACFF;
	
	
	Bounded() {}
	
	Bounded( short[] data, GameLevel level )
	{
		container = level;
		
		loadFromData( data );
		
		// listType is read before setItemCount because setItemCount picks the row layout, initial
		// selection and keys from it.
		listType		= data[ 13 ];
		setItemCount( data[ 14 ] );
		fontIndex	= data[ 15 ];
		bordered	= data[ 26 ] > 0;
		
		firstLinkId		= data[ 27 ];
		secondLinkId	= data[ 28 ];
		thirdLinkId		= data[ 29 ];
		
		// label ids start at 16; negative ids are skipped
		int labelIndex = 0;
		// Labels are packed, so a skipped id moves later labels up and leaves the tail slots null.
		for ( int i = 0; i < itemCount; i++ )
		{
			short labelId = data[ i + 16 ];
			if ( labelId >= 0 )
			{
				labels[ labelIndex ] = Utils.getString( labelId );
				labelIndex++;
			}
		}
    }
	
	public final void paint( Graphics g )
	{
		// listType 3 draws its own colour box instead of the nested frames.
		if ( bordered && listType != 3 )
		{ paintNestedFrames( g, posX - 3, posY - 3, super.width + 6, height + 6, frameColors ); }
		
		if ( itemCount <= 0 )
		{ return; }
		
		// Left edge of the check boxes, 10 pixels in from bounds[0]; the hit test in handleCommand
		// uses the same value.
		int x = bounds[ 0 ] + 10;
		
		
		// horizontal pendant
		if ( listType == 3 )
		{
			if ( isInSameGroup() )
			{ paintColorBox( g, posX, posY, super.width, height, cornerColors ); }
			else
			{ paintColorBox( g, posX, posY, super.width, height, altColors ); }
			
			// The arrows sit at the left and right edges, centred vertically; they advance only
			// while isInSameGroup holds.
			if ( prevButton != null && nextButton != null ) {
                if (isInSameGroup()) {
                    prevButton.advance();
                    nextButton.advance();
                } else {
                    prevButton.play(0, -1, true);
                    nextButton.play(1, -1, true);
                }
                prevButton.setPos(posX, posY + (height >> 1));
                nextButton.setPos(posX + super.width, posY + (height >> 1));
                prevButton.paint(g);
                nextButton.paint(g);
            }

			// clip the scrolling label
			if( hasFlag( 16 ) )
			{ g.setClip( posX, posY, super.width, height ); }
			
			// Only the focused label is drawn, centred on the widget and shifted by labelOffset
			// for the marquee.
			Utils.drawText( g, Utils.fonts[0], fontIndex, labels[ focus ], posX + labelOffset + (super.width >> 1), posY + (height >> 1), 0x03, false );
		}
		// vertical list
		else
		{
            g.setClip( posX, posY, super.width, height );
            if (isInSameGroup()) {
                // The highlight uses the same row height that setItemCount used to lay out
                // itemBounds.
                int rowHeight = computeRowHeight();
                GraphicsUtil.selectTileColor(highlightColor);
                GraphicsUtil.fillTiled(g, posX, posY + (focus * rowHeight) + scrollOffset, super.width, rowHeight);
            }
            for (int item = 0; item < itemCount; item++) {
                int top = itemBounds[(item << 1)];
                int bottom = itemBounds[((item << 1) + 1)];
                // A row is skipped unless some part of it falls between 0 and bounds[3] after
                // scrolling.
                if (top + scrollOffset <= this.bounds[3] && bottom + scrollOffset >= 0) {
                    int rowY = top + scrollOffset + posY;
                    // Centres the 24-pixel box in its row: with a 30-pixel row, boxMargin is 6 and
                    // the box starts 3 pixels below the row top.
                    int boxMargin = (bottom - top) - 24;
                    int boxX = x;
                    int boxY = rowY + (boxMargin >> 1);
                    paintFrame(g, boxX, boxY, 24, 24, palette[1], palette[2]);
                    if (isItemSelected(item)) {
                        // Centres check-mark module 2 of the first sheet inside the box.
                        int checkX = boxX + ((24 - Utils.sheets[0].getModuleWidth(2)) >> 1);
                        int checkY = boxY + ((24 - Utils.sheets[0].getModuleHeight(2)) >> 1);
                        Utils.sheets[0].drawImageFrame(g, 2, checkX, checkY, TileSet.transformOrder[0]);
                    }
                    // Text begins 20 pixels past the box and is drawn at the row's vertical
                    // middle.
                    int textX = boxX + 24 + 20;
                    int textY = rowY + ((bottom - top) >> 1);
                    if (Utils.fonts[0] != null) {
                        Utils.drawText(g, Utils.fonts[0], this.fontIndex, this.labels[item], textX, textY, 6, false);
                    }
                }
            }
            // The content height passed here is the bottom of the last row.
            paintScrollBar(g, this.bounds, this.itemBounds[(((this.itemCount - 1) << 1) + 1)], this.scrollOffset);
        }

 		Utils.resetClip( g );
	}
	
	public final void onUpdate() {}

	/**
	 * Ids that the container cannot find leave the link null.
	 */
	public final void onLayout() {
        if (this.container != null) {
            this.firstLink = this.container.findEntityById(this.firstLinkId);
            this.secondLink = this.container.findEntityById(this.secondLinkId);
            this.thirdLink = this.container.findEntityById(this.thirdLinkId);
            if (this.secondLink != null) {
                onChildChanged(this.secondLink);
            }
        }
    }
	
	private boolean isItemSelected( int itemIndex )
	{
		if( itemIndex < 0 || itemIndex >= itemCount )
		{ return false; }
		
		// With selection 0b101, items 0 and 2 are selected and item 1 is not.
		int bit = ( selection >> itemIndex ) & 0x01;
		if( bit == 1 )
		{ return true; }
		return false;
	}

	/**
	 * Each label goes to the same index as its id; a negative id leaves that slot null rather than
	 * packing the labels.
	 */
	public final void setLabelIds( int[] ids )
	{
		if ( ids == null )
		{ itemCount = 0; return; }
		
		setItemCount( ids.length );
		
		for ( int i = 0; i < itemCount; i++ )
		{
			if ( ids[ i ] >= 0 )
			{ labels[ i ] = Utils.getString( ids[ i ] ); }
		}
	}
	
	/**
	 * setItemCount clamps the count, so strings past the fifteenth are dropped.
	 */
	public final void setLabels( String[] str )
	{
		if ( str == null )
		{ itemCount = 0; return; }
		
		setItemCount( str.length );
		
		for ( int i = 0; i < itemCount; i++ )
		{ labels[ i ] = str[ i ]; }
	}

	/**
	 * Rebuilds the list for a new count. It resets focus and labels, lays out rows and sets the
	 * default selection, keys and arrow sprites. A count of zero or less is ignored and leaves the
	 * old state in place.
	 */
	private void setItemCount( int itemCount ) {
        if (itemCount <= 0) {
            return;
        }
        // 15 matches the capacity of itemBounds and keeps every item bit inside the int bitmask.
        if (itemCount > 15) {
            itemCount = 15;
        }

        this.itemCount = itemCount;

        this.focus = 0;
        this.labels = new String[this.itemCount];
        if (this.listType != 3) {
            this.scrollOffset = 0;
            removeFlag(16);
            if (this.itemCount > 0) {
                int rowHeight = computeRowHeight();
                for (int i = 0; i < this.itemCount; i++) {
                    this.itemBounds[i << 1] = i * rowHeight;
                    this.itemBounds[(i << 1) + 1] = (i + 1) * rowHeight;
                }
                // Flag 16 marks rows that overflow bounds[3]; handleCommand and paint check it for
                // scrolling and clipping.
                if (this.itemBounds[(((this.itemCount - 1) << 1)) + 1] > this.bounds[3]) {
                    addFlag(16);
                }
            }
        }
        // Types 2 and 3 start with item 0 selected; lastSelection is set equal so this does not
        // count as a change.
        if (this.listType == 2 || this.listType == 3) {
            this.lastSelection = 1;
            this.selection = 1;
        }
        // With one item there is nowhere to move, so both ends are reached at once.
        if (this.itemCount == 1) {
            this.initialized = true;
            this.configured = true;
        }
        if (this.listType == 3) {
            this.prevKey = 3;
            this.nextKey = 4;
        } else {
            this.prevKey = 1;
            this.nextKey = 2;
        }
        if (this.listType == 3) {
            this.prevButton = new Sprite(Utils.sheets[0], this.posX, this.posY);
            this.prevButton.play(0, -1, false);
            this.nextButton = new Sprite(Utils.sheets[0], this.posX + this.width, this.posY);
            this.nextButton.play(1, -1, false);
        }
    }

	public final void setFocus( int index )
	{
		if( index >= itemCount || index < 0 )
		{ return; }
		focus = index;
	}

    public final int getItemCount() { return itemCount; }
	
	/**
	 * Masks off bits above the item count: with 3 items the mask is 0b111, so a selection of
	 * 0b1010 gives 0b010.
	 */
	public final int getValidSelection()
	{
		int bitMask = 0;
		for( int i = 0; i < itemCount; ++i )
		{ bitMask |= 1 << i; }
		
		return selection & bitMask;
	}
	
	public final void setSelection( int selection )
	{ this.selection = selection; }
	
	public final int getFocus()
	{ return focus; }
	
	/**
	 * Tests the raw bitmask, including bits above the item count.
	 */
	public final boolean hasSelection()
	{
		if( selection != 0 )
		{ return true; }
		return false;
	}
	
	/**
	 * Handles one round of input. It moves focus by key, updates the end flags and scroll, toggles
	 * by type, runs the marquee, hit-tests a pointer, then notifies links. key only decides
	 * whether the marquee label is measured again.
	 */
	public final void handleCommand( int key )
	{
        if (this.itemCount <= 0) {
            return;
        }
        // Focus wraps in both directions: stepping back from 0 goes to itemCount - 1.
        if (isPassable(this.prevKey)) {
            this.focus--;
            if (this.focus < 0) {
                this.focus = this.itemCount - 1;
            }
            this.moved = true;
        } else if (isPassable(this.nextKey)) {
            this.focus++;
            if (this.focus >= this.itemCount) {
                this.focus = 0;
            }
            this.moved = true;
        }
        if (this.listType == 3) {
            this.initialized = true;
            this.configured = true;
        } else {
            // Bottom of the last row, meaning the full content height.
            int contentHeight = this.itemBounds[(((this.itemCount - 1) << 1)) + 1];
            if (contentHeight <= this.bounds[3]) {
                this.initialized = true;
                this.configured = true;
            } else {
                int focusTop = this.itemBounds[(this.focus << 1)];
                int focusBottom = this.itemBounds[(this.focus << 1) + 1];
                // A key move keeps the focused row in view (a drag leaves the offset where it put
                // it). With 24-pixel rows, a view height of 100 and focus 4, the bottom is 120, so
                // scrollOffset becomes -20.
                boolean keyed = isPassable(this.prevKey) || isPassable(this.nextKey);
                if (keyed && this.scrollOffset + focusTop < 0) {
                    this.scrollOffset = -focusTop;
                } else if (keyed && this.scrollOffset + focusBottom > this.bounds[3]) {
                    this.scrollOffset = this.bounds[3] - focusBottom;
                }
                this.initialized = this.scrollOffset == 0;
                this.configured = this.scrollOffset == this.bounds[3] - contentHeight;
            }
            // For the vertical list these end up tracking whether focus is on the first or the
            // last item.
            this.initialized = this.focus == 0;
            this.configured = this.focus == this.itemCount - 1;
        }
        // Types 0 and 1 toggle only while key 5 is pressed; types 2 and 3 select the focused item
        // on each call, so the selection follows the focus.
        switch (this.listType) {
            case 0:
            case 1:
                if (GameLoopCanvas.isKeyPressed(5)) {
                    toggleItem(this.focus);
                    break;
                }
                break;
            case 2:
            case 3:
                toggleItem(this.focus);
                break;
        }
        boolean remeasure = (key != 0);
        if (hasFlag(16) && this.labels[this.focus] != null) {
            if (remeasure) {
                Utils.fonts[0].measure(this.labels[this.focus]);
                this.textWidth = MarkupTextFont.maxLineWidth;
            }
            // The label bounces: with a width of 100 and a text width of 140, the offset moves in
            // 1-pixel steps and turns back once it passes 0 or -40.
            if (this.textWidth > super.width) {
                this.labelOffset += this.scrollStep;
                if (this.labelOffset > 0 || this.labelOffset < super.width - this.textWidth) {
                    this.scrollStep = -this.scrollStep;
                }
            }
        }
        // sysValueA and sysValueB hold the pointer coordinates; in the listType 3 branch, -1 in
        // either one means no touch.
        int pointerX = sysValueA;

        int pointerY = sysValueB;
        int x = bounds[0] + 10;
        boolean tapped = false;
        int prevFocus = -1;
        for (int item = 0; item < this.itemCount; item++) {
            int top = this.itemBounds[item << 1];
            int bottom = this.itemBounds[(item << 1) + 1];
            // The hit area starts 10 pixels left of bounds[0] and is bounds[2] - 28 wide, covering
            // the box and its label.
            int hitX = x - 20;
            int width = (this.bounds[2] - 10) - 18;
            int y = this.bounds[1] + top + this.scrollOffset;
            if (this.scrollOffset + top <= this.bounds[3] && this.scrollOffset + bottom >= 0 && Utils.pointInRect(pointerX, pointerY, hitX, y, width, bottom - top)) {
                prevFocus = this.focus;
                this.focus = item;
                tapped = true;
                break;
            }
        }
        if (tapped) {
            // prevFocus equals the new focus only when the tapped row already had focus, so a
            // second tap confirms it through thirdLink.
            if (prevFocus == this.focus) {
                onChildChanged(this.thirdLink);
            }
            if (this.lastSelection != this.selection) {
                onChildChanged(this.firstLink);
            }
            toggleItem(this.focus);
        }
        if (this.listType == 3) {
            int touchX = sysValueA;
            int touchY = sysValueB;
            if (touchX != -1 && touchY != -1) {
                int startFocus = this.focus;
                // Each half of the widget, extended 10 pixels above and below, steps focus back or
                // forward. The pointer state is then cleared.
                if (Utils.pointInRect(touchX, touchY, this.posX, this.posY - 10, this.width >> 1, this.height + 20)) {
                    this.focus--;
                    if (this.focus < 0) {
                        this.focus = this.itemCount - 1;
                    }
                    GameLoopCanvas.clearPointerState();
                    resetSysValues();
                }
                if (Utils.pointInRect(touchX, touchY, this.posX + (this.width >> 1), this.posY - 10, this.width >> 1, this.height + 20)) {
                    this.focus++;
                    if (this.focus >= this.itemCount) {
                        this.focus = 0;
                    }
                    GameLoopCanvas.clearPointerState();
                    resetSysValues();
                }
                // The label is measured again only when a touch changed the focus.
                if (this.labels[this.focus] != null) {
                    if (this.focus != startFocus) {
                        Utils.fonts[0].measure(this.labels[this.focus]);
                        this.textWidth = MarkupTextFont.maxLineWidth;
                    }
                    if (this.textWidth > super.width) {
                        this.labelOffset += this.scrollStep;
                        if (this.labelOffset > 0 || this.labelOffset < super.width - this.textWidth) {
                            this.scrollStep = -this.scrollStep;
                        }
                    }
                }
            }
        } else {
            // The vertical list lets the shared scroll handler adjust scrollOffset within the
            // content height.
            handleScroll(bounds, itemBounds[(((itemCount - 1) << 1)) + 1]);
        }
        if (GameLoopCanvas.isKeyPressed(5)) {
            onChildChanged(this.thirdLink);
        }
        if (this.lastSelection != this.selection) {
            onChildChanged(this.firstLink);
        }
        // Recording the selection here means the next call reports only later changes.
        this.lastSelection = this.selection;
    }

	/**
	 * Applies the type's selection rule to one item. An index at or past itemCount is ignored, and
	 * for unknown types the selection is left unchanged.
	 */
	public final void toggleItem(int index) {
        int i = 0;
        if (index >= this.itemCount) {
            return;
        }
        switch (this.listType) {
            // Single choice that can be cleared: with selection 0b100, toggling item 2 gives 0,
            // and toggling item 0 gives 0b001.
            case 0:
                if ((this.selection & (1 << index)) <= 0) {
                    i = 1 << index;
                    break;
                }
                break;
            // Multiple choice: XOR flips just this item's bit.
            case 1:
                i = (1 << index) ^ this.selection;
                break;
            // Single choice that cannot be cleared: the item's bit replaces the whole selection.
            case 2:
            case 3:
                i = 1 << index;
                break;
            default:
                return;
        }
        this.selection = i;
    }

	/**
	 * Rows split the widget height evenly but are never shorter than a font line plus 2. With a
	 * height of 100 and a line height of 18, 3 items get 33 pixels each, while 10 items get 20
	 * each, giving 200 pixels of content that must scroll.
	 */
	private int computeRowHeight() {
        int lineHeight = Utils.fonts[0].getLineHeight() + 2;
        int evenHeight = this.height / this.itemCount;
        return evenHeight < lineHeight ? lineHeight : evenHeight;
    }

	public final int getListType()
	{ return listType; }

	public final boolean isSelected(int index)
	{ return isItemSelected( index ); }

	public final boolean isEmpty()
	{
		if( itemCount <= 0 )
		{ return true; }
		return false;
	}

    /**
     * Moves focus one item forward when tab is true and back otherwise, wrapping at both ends; it
     * leaves moved and scrollOffset untouched.
     */
    public final void stepFocus(boolean tab) {
        if (tab) {
            this.focus++;
            if (this.focus >= this.itemCount) {
                this.focus = 0;
                return;
            }
            return;
        }
        this.focus--;
        if (this.focus < 0) {
            this.focus = this.itemCount - 1;
        }
    }
}
