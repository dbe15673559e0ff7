/*
 * Draws and measures strings in which special characters switch colour frames, toggle an outlined
 * style, embed icons from shared tile sets, embed digit runs drawn by a second instance, and mark
 * highlightable sections. An instance works either with a system Font, taking text and outline
 * colours from pairs in an int array, or with a TileSet whose glyphs are found through a hashed
 * code table and whose frames are switched between remap tables. Each draw first runs
 * measureInternal, whose static maxLineWidth and totalHeight results drive anchoring, then walks
 * the same character range again to place output. Static state is shared by every instance: the
 * clip rectangle, the character range and cap, the copy buffer, the saved frame, and the icon sets
 * and helper instances installed by setGlyphSets and setIconFont, which must be set before text
 * with tag or icon characters is drawn or measured. wrapText inserts newlines so text fits a
 * width, recording its breaks in the static lineBreaks array.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Renders text containing inline control characters, either with a
 * system font or with the glyphs of a tile set.
 */
public final class MarkupTextFont
{
  /**
   * Fixed by the constructor; every drawing and measuring method branches on it, and any value
   * other than MODE_FONT or MODE_TILESET makes charAdvance return 0.
   */
  private int mode = 0;

  /**
   * These three values also serve as the values of the static fontMode, which picks how icons from
   * glyphSets are drawn and sized.
   */
  private static final int MODE_FONT     = 0;
  private static final int MODE_TILEFONT = 1;
  private static final int MODE_TILESET  = 2;

  /**
   * Number of valid frames; setFrame and setResetFrame ignore any frame outside 0..frameCount-1,
   * so while it is 0 no frame can be selected.
   */
  private int frameCount = 0;
  private int currentFrame;
  /**
   * Static, so every instance shares one slot; drawTextLines stores the frame here on entry and
   * restores it on exit when asked to.
   */
  private static int savedFrame;
  private Object spec = null;
  private int[] glyphWidths = null;
  private Font font = null;
  /**
   * Laid out as (text colour, outline colour) pairs, one pair per frame.
   */
  private int[] frameColors = null;


  /**
   * Results of the most recent measureInternal call on any instance; drawTextLines reads them
   * right after measuring to apply the anchor.
   */
  static int maxLineWidth;
  static int totalHeight;

  private int defaultWidth;
  /**
   * Font-mode advances for codes 0 to 255, stored as bytes.
   */
  private byte[] asciiWidths = new byte[256];
  private TileSet glyphSet = null;

  /**
   * Hash buckets keyed by character code modulo tableSize; each bucket holds (code, glyph index)
   * pairs, the first pair being the bucket's primary entry.
   */
  private short[][] indexTable;
  private short tableSize;
  // metrics: 0 line height, 1 leading, 2 extra advance per char,
  //          3 space advance, 4 vertical offset
  private byte[] metrics = new byte[5];



  /**
   * Special characters in control sequences
   */
  static char escapeChar = '\\';
  /**
   * Equal to escapeChar, so an escape followed by a second backslash returns to resetFrame instead
   * of naming a frame.
   */
  private static char resetChar = '\\';
  /**
   * Always followed by one encoding character packing a glyph set index, a tag digit and an icon
   * frame.
   */
  private static char tagChar = '$';
  private static char toggleChar = '\u0394';
  /**
   * In wrapText its position is recorded in lineData; when drawing with a marked line it opens and
   * closes highlighted sections.
   */
  private static char lineMarker = '\u0019';
  /**
   * Characters between a pair of these are drawn as digits by iconFont.
   */
  private static char iconChar = '\u00c7';

  private int lineIndex = 0;

  /**
   * Layout: entry 0 is the line count, then one (end index, width) pair per line starting at index
   * 1; the 250 entries leave room for 124 pairs.
   */
  static short[] lineBreaks = null;
  /**
   * (line number, x offset) pairs, one per lineMarker seen by wrapText.
   */
  static short[] lineData = null;

  private static TileSet[] glyphSets = null;
  /**
   * Horizontal advance of one tag icon, set by setGlyphSets from the first glyph set.
   */
  private static int iconSize = 0;
  private static int stateCounter = 0;
  /**
   * Draws the small tag digit in a corner of each icon drawn by drawGlyph.
   */
  private static MarkupTextFont iconRenderer = null;
  /**
   * Measures and draws the digit runs enclosed in iconChar pairs.
   */
  private static MarkupTextFont iconFont = null;

  // Anchor Points
  private static final int RIGHT         = 8;
  /**
   * The four anchor bits share the values of the MIDP Graphics anchor constants, and 43 used below
   * is the mask of all four.
   */
  private static final int HORIZONTAL_CENTER       = 1;
  private static final int BOTTOM        = 32;
  private static final int VERTICAL_CENTER     = 2;

  /**
   * Picks the TileSet call used to draw and size icons; starts at MODE_TILEFONT.
   */
  private static int fontMode = 1;

  /**
   * Flipped by every toggleChar while drawing and not reset afterwards, so the style carries over
   * into later calls.
   */
  private boolean boldEnabled = false;

  /**
   * Captures boldEnabled when a font-mode segment starts, so a toggle in the middle of a segment
   * only affects the text after it.
   */
  private boolean boldRun = false;

  /**
   * A frame change from an escape or line marker is held here until the preceding segment has been
   * drawn in the old colour.
   */
  private boolean pendingStyle = false;
  private char pendingChar;

  // marks the highlighted line marker section
  private boolean altColorOn = false;
  /**
   * Frame used for marked sections that are not the selected one.
   */
  private int altColorIndex = 4;

  /**
   * Frame selected when an escape is followed by resetChar or a highlighted section is closed.
   */
  private int resetFrame = 0;
  /**
   * x, y, width, height; font-mode drawing skips segments whose line box lies outside its vertical
   * span and cuts lines that pass its right edge.
   */
  private static int[] clipRect = new int[4];

  /**
   * Shared copy target for the text range being drawn or measured; the selected range has to fit
   * its 1024 characters.
   */
  private static char[] charBuffer = new char[1024];

  /**
   * Absolute upper bound on the end position within the string; negative means no cap.
   */
  private static int maxChars = -1;

  // character range of the text to use, -1 for none
  private static int rangeStart = -1;
  /**
   * With rangeStart, restricts drawing and measuring to [rangeStart, rangeEnd); drawMultiline sets
   * both per line and then restores -1.
   */
  private static int rangeEnd = -1;


  //---------------------------------------------------------------------
  /**
   * Creates an UIFont instance.
   */
  MarkupTextFont(int[] colors, Font font)
  {
    // Mode must be set before setFrame, which branches on it.
    mode = MODE_FONT;
    this.font = font;
    frameColors = colors;
    // Each frame takes two ints in frameColors (text color, outline color), so a 10-entry array gives
    // 5 frames.
    frameCount = frameColors.length>>1;
    // Runs after frameCount is known, otherwise frame 0 would be rejected as out of range.
    setFrame( 0 );
    defaultWidth = this.font.charWidth( '\u56e7' );
    // Widths are cast to byte, so each fits only while it stays within the byte range.
    for ( int i = 0; i < 256; i++)
      {
	asciiWidths[i] = ( byte ) this.font.charWidth( ( char ) i );
      }
    // Needs font set already, since leading, space advance and height all come from it.
    computeMetrics();
  }


  //---------------------------------------------------------------------
  /**
   * Creates a MarkupFont instance
   */
  MarkupTextFont( TileSet glyphs,
		  byte[][] imageData,
		  short[] glyphTable )
  {
    // Mode is set first because loadGlyphTable returns early in font mode and setFrame selects a
    // remap only in tile set mode.
    mode = MODE_TILESET;
    glyphSet = glyphs;
    setImageData( imageData );
    loadGlyphTable( glyphTable );
    // Runs after the glyph table is loaded, because the space advance is looked up through
    // lookupGlyph(32).
    computeMetrics();
  }


  //---------------------------------------------------------------------
  /**
   * Creates a MarkupFont instance
   */
  MarkupTextFont( TileSet glyphs,
		  byte[][] imageData,
		  MarkupTextFont other )
  {
    mode = MODE_TILESET;
    glyphSet = glyphs;
    setImageData( imageData );
    // The table arrays are shared with the other instance, not copied, so both resolve codes
    // identically.
    indexTable = other.indexTable;
    tableSize = other.tableSize;
    computeMetrics();
  }


  //---------------------------------------------------------------------
  /**
   * Installs the colour frames, remap tables of the glyph set, and selects frame 0.
   */
  private void setImageData( byte[][] imageData )
  {
    // With null data frameCount stays 0 and setFrame then rejects every frame.
    if ( imageData != null )
      {
	for ( int i = 0; i < imageData.length; i++ )
	  {
	    // Remap slot i becomes frame i, so escapes select remaps by the same index.
	    glyphSet.setRemap( i, imageData[i] );
	  }
	frameCount = imageData.length;
	setFrame( 0 );
      }
  }


  //---------------------------------------------------------------------
  static void setClipRect( int x, int y, int width, int height )
  {
    clipRect[0] = x;
    clipRect[1] = y;
    clipRect[2] = width;
    clipRect[3] = height;
  }


  //---------------------------------------------------------------------
  private boolean isFontMode()
  {
    return mode == MODE_FONT;
  }


  //---------------------------------------------------------------------
  private boolean isGlyphSetMode()
  {
    return mode == MODE_TILESET;
  }


  //---------------------------------------------------------------------
  private int getFrameColor( int i )
  {
    // Out-of-range frames and a missing colour array both fall back to one fixed colour.
    if ( frameColors == null || i < 0 || i >= frameCount )
      {
	return -16777216;
      }
    // frameColors holds two ints per frame: the text color at 2*i and the outline color at 2*i+1. That
    // is why frameCount is half the array length.
    return frameColors[i << 1];
  }


  //---------------------------------------------------------------------
  private void applyPendingStyle( Graphics graphics )
  {
    // Only acts when an escape or line marker set a pending change; pendingChar is used directly
    // as a frame number, so an escape followed by the character with code 2 selects frame 2, while
    // a printable digit such as '2' (code 50) is ignored unless more than 50 frames exist.
    if ( pendingStyle )
      {
	if ( pendingChar == resetChar )
	  {
	    setFrame( resetFrame );
	  }
	else
	  {
	    setFrame( pendingChar );
	  }

	if ( isFontMode() )
	  {
	    graphics.setColor( getFrameColor( currentFrame ));
	  }
	pendingStyle = false;
      }
  }


  //---------------------------------------------------------------------
  private void drawOutline( Graphics g,
			    char[] chars,
			    int offset,
			    int length,
			    int x,
			    int y )
  {
    // Draws the run four times, shifted one pixel left, right, up and down, in the frame's outline
    // colour; the caller then draws the run once more on top in the text colour restored at the
    // end.
    int i = currentFrame;
    int color;

    if ( frameColors == null || i < 0 || i >= frameCount )
      {
	color = -16777216;
      }
    else
      {
	// The odd slot of the frame's pair holds the outline colour.
	color = frameColors[(i<<1)|1];
      }
    g.setColor( color );
    g.drawChars( chars, offset, length, x-1, y, 0 );
    g.drawChars( chars, offset, length, x+1, y, 0 );
    g.drawChars( chars, offset, length, x, y-1, 0 );
    g.drawChars( chars, offset, length, x, y+1, 0 );
    g.setColor( getFrameColor( i ));
  }


  //---------------------------------------------------------------------
  private void loadGlyphTable( short[] glyphTable )
  {
    // Table format: element 0 is the bucket count N, the next 2N shorts are each bucket's primary
    // (code, glyph) pair, and the rest are groups of (bucket, count, count pairs) appended to that
    // bucket. Example {2, 65,10, 66,11, 0,1, 68,12} gives bucket 0 = [65,10,68,12] and bucket 1 =
    // [66,11].
    if ( isFontMode() )
      {
        return;
      }
    tableSize = glyphTable[0];
    indexTable = new short[tableSize][];
    int j = 1;
    for( int i = 0; i < tableSize; i++)
      {
	indexTable[i] = new short[2];
	indexTable[i][0] = glyphTable[j++];
	indexTable[i][1] = glyphTable[j++];
      }
    for( ; j < glyphTable.length; )
      {
	short bucket = glyphTable[j++];
	short tableLen = glyphTable[j++];
	short[] tmpTable;

	// Each overflow group replaces the bucket with a longer copy that keeps the primary pair in
	// front.
	tmpTable = new short[2 + ( tableLen << 1 )];
	tmpTable[0] = indexTable[bucket][0];
	tmpTable[1] = indexTable[bucket][1];
	for(int i = 0; i < tableLen; i++)
	  {
	    tmpTable[2 + ( i << 1 )] = glyphTable[j++];
	    tmpTable[3 + ( i << 1 )] = glyphTable[j++];
	  }
	indexTable[bucket] = tmpTable;
      }
  }


  //---------------------------------------------------------------------
  private int lookupGlyph( int code )
  {
    // Font mode has no table; the code itself is the glyph.
    if ( isFontMode() )
      {
        return code;
      }
    // With the example table, code 68 hashes to bucket 0, misses the primary 65, and is found at
    // index 2, returning 12.
    int i = code % tableSize;
    if ( indexTable[i][0] == code )
      {
        return indexTable[i][1];
      }
    int j = 2;
    for ( int k = indexTable[i].length; 
	  j < k && indexTable[i][j] != code; 
	  j += 2 )
      {
	; // empty
      }
    if ( j >= indexTable[i].length )
      {
        // Codes not in the table map to glyph 1.
        return 1;
      }
    return indexTable[i][j + 1];
  }


  //---------------------------------------------------------------------
  /**
   * Sets the current frame and selects it in the glyph set.
   */
  final void setFrame( int frameNumber )
  {
    // Out-of-range requests leave the current frame unchanged.
    if ( frameNumber >= frameCount || frameNumber < 0 )
      {
        return;
      }
    currentFrame = frameNumber;
    if ( isFontMode() )
      {
        if ( frameColors == null )
          {
            return;
          }
      }
    else
      {
	if ( isGlyphSetMode() )
          {
	    if ( glyphSet == null )
	      {
		return;
	      }
            // In tile set mode selecting a frame means activating the remap installed under the
            // same index.
            glyphSet.setActiveRemap( frameNumber );
          }
      }
  }


  //---------------------------------------------------------------------
  final void setResetFrame( int i )
  {
    // Out-of-range values are ignored, keeping the previous reset frame.
    if ( i < frameCount && i >= 0 )
      {
        resetFrame = i;
      }
  }


  //---------------------------------------------------------------------
  final String wrapText( String text, int maxLineWidth )
  {
    // Breaks fall at the first character that would overflow, not at word boundaries; the returned
    // string is the original with '\n' inserted at each break.
    String result = "";
    short line = 0;
    short acc = 0;
    short breakPos = 1;
    short pos = 0;
    String str = text;

    // The static arrays are allocated once and reused by every instance and call.
    if ( lineBreaks == null )
      {
	lineBreaks = new short[250];
      }
    if ( lineData == null )
      {
	lineData = new short[250];
      }
    int textLength = str.length();
    // Breaks are computed only in font mode; in tile set mode lineBreaks is not rebuilt here and
    // the loop below uses its existing contents.
    if ( isFontMode() )
      {
	for ( int i = 0; i < textLength; i++ )
	  {
	    char c = str.charAt( i );
	    if (c == '\n')
	      {
		line++;
		// An explicit newline records its own index as the line end, so the next line's substring
		// starts with that newline.
		lineBreaks[breakPos++] = ( short ) i;
		lineBreaks[breakPos++] = acc;
		acc = 0;
	      }
	    else
	      {
		if ( c == lineMarker )
		  {
		    lineData[pos++] = line;
		    lineData[pos++] = acc;
		  }
		else
		  {
		    // lineMarker lies below 32, so it is caught above before other control characters are
		    // skipped without width.
		    if ( c < 32 )
		      {
			continue;
		      }
		    else
		      {
			if ( c == escapeChar )
			  {
			    // Skips the frame selector that follows an escape; neither character takes width.
			    i++;
			  }
			else if ( c != toggleChar )
			  {
			    int k = 0;
			    int skipNext = 0;

			    if ( c == tagChar )
			      {
				// A tag character is always followed by one encoding character. skipNext makes the loop
				// skip that character once the icon fits on the line.
				skipNext = 1;
				k = iconSize + metrics[2];
			      }
			    else if ( c == ' ' )
			      {
				k = metrics[3];
			      }
			    else
			      {
				k = charAdvance( c ) + metrics[2];
			      }
			    // The parameter, not the static field, is widened to fit any single character, so
			    // a character wider than the limit starts a new line once instead of breaking
			    // forever.
			    if ( maxLineWidth < k )
			      {
				maxLineWidth = k;
			      }
			    acc += k;
			    if ( acc > maxLineWidth )
			      {
				line++;
				lineBreaks[breakPos++] = ( short ) i;
				// The stored width excludes the character that overflowed, which is measured again
				// as the first of the new line.
				lineBreaks[breakPos++] = ( short ) ( acc - k );
				acc = 0;
				// handle this character again on the new line
				i--;
			      }
			    else
			      {
				if ( skipNext != 0 )
				  {
				    i++;
				  }
			      }
			  }
		      } 
		  }
	      }
	  }
	// The closing pair ends the last line at the text length with whatever width has accumulated.
	lineBreaks[breakPos++] = ( short ) textLength;
	lineBreaks[breakPos++] = acc;
	// breakPos is odd and one past the last pair, so halving it gives the pair count: one break
	// and the final pair leave it at 5, giving 2 lines.
	lineBreaks[0] = (short) ( breakPos >> 1 );
      }
    short offset = 0;
    // A '\n' is inserted before each line after the first unless the text already has one there.
    // Example "a\nb": lines end at 1 and 3, giving "a" then "\nb" with no extra newline.
    for(int i = 0; i < lineBreaks[0]; i++)
      {
	if ( offset != 0 &&
	     ( offset >= text.length() ||
	       text.charAt( offset ) != '\n' ))
	  {
	    result = result + '\n';
	  }
	result = result
	  + text.substring( offset, lineBreaks[1 + ( i << 1 )] );
	
	offset = lineBreaks[1 + ( i << 1 )];
      }
    return result;
  }


  //---------------------------------------------------------------------
  private final int charAdvance( char c )
  {
    if ( isFontMode() )
      {
	// Characters above 255 all share defaultWidth.
	return c < '\u0100'
	  ? asciiWidths[c]
	  : defaultWidth;
      }
    if ( isGlyphSetMode() )
      {
	// An index past the last module falls back to glyph 0's width.
	int j = lookupGlyph( c );
	if ( j > glyphSet.getModuleCount() - 1 )
	  {
	    j = 0;
	  }
	return glyphSet.getFrameWidth( j );
      }
    return 0;
  }


  //---------------------------------------------------------------------
  final void setBoldEnabled( boolean enabled )
  {
    boldEnabled = enabled;
  }


  //---------------------------------------------------------------------
  static final int getMaxLineWidth() 
  { 
    return maxLineWidth; 
  }


  //---------------------------------------------------------------------
  static final int getTotalHeight() 
  { 
    return totalHeight; 
  }


  //---------------------------------------------------------------------
  /**
   * refresh some metrics
   */
  private void computeMetrics()
  {
    if ( isFontMode() )
      {
	// leading
	metrics[1] = ( byte ) ( font.getHeight() + 3 >> 2 );
      }
    else if ( isGlyphSetMode() )
      {
	// leading
	metrics[1] = ( byte ) ( glyphSet.getSubPosY( 0, 2 ) 
			       - glyphSet.getSubPosY( 0, 1 ));
      }
    if ( isFontMode() )
      {
	// space advance
	metrics[3] = ( byte ) font.charWidth( ' ' );
      }
    else if ( isGlyphSetMode() )
      {
	// space advance
	metrics[3] = ( byte ) glyphSet.getFrameWidth( lookupGlyph( 32 ) );
      }
    if ( isFontMode() )
      {
	// extra advance per char
	metrics[2] = 0;
      }
    else if ( isGlyphSetMode() )
      {
	// extra advance per char
	metrics[2] = 0;
      }
    if ( isFontMode() )
      {
	// height
	metrics[0] = ( byte ) font.getHeight();
      }
    else if ( isGlyphSetMode() )
      {
	// height
	metrics[0] = ( byte ) 
	  ( -glyphSet.getSubPosY( 0, 0 ) + glyphSet.getSubPosY( 0, 1 ));
      }
    // The vertical offset added by drawTextLines starts at zero until setOffsetX changes it.
    metrics[4] = 0;
  }


  //---------------------------------------------------------------------
  // provide an inspection method
  final int getLineHeight() 
  { 
    return metrics[0]; 
  }


  //---------------------------------------------------------------------
  // provide an inspection method
  final int getLeading() 
  { 
    return metrics[1]; 
  }


  //---------------------------------------------------------------------
  // the argument is ignored, the extra advance is always set to 1
  final void enableTracking(int metric) 
  { 
    metrics[2] = 1; 
  }


  //---------------------------------------------------------------------
  // the argument is ignored, the line height is always set to 24
  final void resetLineHeight(int metric) 
  { 
    metrics[0] = 24; 
  }


  //---------------------------------------------------------------------
  final int getBaseHeight()
  {
    // Returns the same value as getLineHeight.
    return metrics[0];
  }


  //---------------------------------------------------------------------
  final void setOffsetX( int i )
  {
    // Stored as the vertical offset that drawTextLines adds to y after anchoring.
    metrics[4] = ( byte ) i;
  }


  //---------------------------------------------------------------------
  final void drawText( Graphics graphics, String text, int xOffset, int yOffset, int align )
  {
    // Saves and restores the frame around the call, and with no marked line lineMarker characters
    // are skipped.
    drawTextLines( graphics, text, xOffset, yOffset, align, true, -1 );
  }


  //---------------------------------------------------------------------
  final void drawTextLines( Graphics graphics,
			    String text,
			    int x,
			    int y,
			    int align,
			    boolean saveFrame,
			    int markedLine )
  {
    char[] chars;
    int savedColor = 0;
    chars = null;
    String str = text;
    Graphics g = graphics;
    if (str != null)
      {
        if ( isFontMode() )
          {
            // The caller's colour is restored once font-mode drawing ends.
            savedColor = g.getColor();
            g.setFont( font );
            g.setColor( getFrameColor( currentFrame ));
          }
	else
	  {
	    if ( isGlyphSetMode() )
	      {
		// Tile set rows, like drawIndex, are placed one line height below the requested y.
		y += metrics[0];
	      }
	  }
        // Measures the same range, cap and buffer as the drawing below, so the anchor shifts use
        // this text's width and height. Example: a width of 80 moves x left by 80 for RIGHT and by
        // 40 for HORIZONTAL_CENTER.
        measureInternal( str, null );
        if ((align & 43) != 0)
	  {
            if ((align & RIGHT) != 0)
	      {
                x -= maxLineWidth;
	      }
            else if ( (align & HORIZONTAL_CENTER) != 0)
	      {
                x -= maxLineWidth >> 1;
	      }
            if ((align & BOTTOM) != 0)
	      {
                y -= totalHeight;
	      }
            else if ((align & VERTICAL_CENTER) != 0)
	      {
                y -= totalHeight >> 1;
	      }
	  }
        // The offset is applied after anchoring so it moves the whole block.
        y += metrics[4];
        if ( saveFrame )
	  {
            // In-text escapes change the frame; saving it here lets them be undone at the end.
            savedFrame = currentFrame;
	  }
        int minPos = 0;
        int maxPos;
        boolean externalData = false;
        if (str != null)
	  {
            externalData = true;
	  }
        if ( rangeStart >= 0 )
	  {
            minPos = rangeStart;
	  }
        if ( rangeEnd >= 0 )
	  {
            maxPos = rangeEnd;
	  }
        else
	  {
            if ( externalData )
	      {
                maxPos = str.length();
	      }
            else
	      {
                maxPos = chars.length;
	      }
	  }
        // The cap limits the absolute end index, not the length counted from minPos.
        if ( maxChars >= 0 && maxPos > maxChars )
	  {
            maxPos = maxChars;
	  }
        int start;
        int end;
        // The selected range is copied into the shared charBuffer, so positions below run from 0
        // to end.
        if (externalData)
	  {
            chars = charBuffer;
            str.getChars( minPos, maxPos, chars, 0 );
            start = 0;
            end = maxPos - minPos;
	  }
        else
	  {
            start = minPos;
            end = maxPos;
	  }
        if ( isFontMode() )
          {
            // Plain characters are gathered into segments; any control character ends the current
            // segment, which is drawn with one drawChars call at the position where it began, and
            // the next segment starts after the control character.
            int startX = x;
            int markCount = 0;
            int segStart = start;
            int segLen = end;
            int segX = x;
            int segY = y;
            int curX = x;
            int curY = y;
            boolean doSegment = false;
            // end of the visible part of the current line
            int breakPos = end;
	    // Each segment is drawn in the style that held when it began.
	    boldRun = boldEnabled;
            for (int pos = start; pos < end; pos++)
              {
                char c = chars[pos];
                boolean advance = true;
		if (c == escapeChar)
		  {
                    // The pending frame is applied only after the text before the escape is drawn,
                    // and the selector character is stepped over.
                    segLen = pos - segStart;
                    doSegment = true;
                    pos++;
                    c = chars[pos];
                    pendingChar = c;
                    pendingStyle = true;
                    advance = false;
                  }
                else if (c == toggleChar)
                  {
                    segLen = pos - segStart;
                    doSegment = true;
                    boldEnabled = !boldEnabled;
                    advance = false;
                  }
                else if (c == tagChar)
                  {
                    segLen = pos - segStart;
                    doSegment = true;
                    c = chars[++pos];
                    int currentFont = c >> 12 & 0xf;
                    int tagIndex = c >> 8 & 0xf;
                    int frame = (c & 0xff) - 32;
                    if (frame < 0)
		      {
                        frame = 0;
		      }
                    int iconHeight = 0;
                    switch (fontMode)
                      {
                      case MODE_FONT:
                        iconHeight = glyphSets[currentFont].getModuleHeight( frame );
                        break;
                      case MODE_TILEFONT:
                        iconHeight = glyphSets[currentFont].getFrameHeight( frame );
                        break;
                      case MODE_TILESET:
                        iconHeight = glyphSets[currentFont].getFrameHeight( glyphSets[currentFont].getSubFrameIndex( frame, 0 ) );
                        break;
                      default:
                        break;
                      }
                    // The icon is centred on the line: a line height of 16 and an icon height of
                    // 10 move it down by 3.
                    drawGlyph( g, currentFont, frame, tagIndex, curX, curY + ( metrics[0] - iconHeight >> 1 ));
                    curX = curX + iconSize + metrics[2];
                    advance = false;
                  }
                else if (c == iconChar)
                  {
                    segLen = pos - segStart;
                    doSegment = true;
                    pos++;
                    // Digits are drawn until the closing iconChar or the end; the next segment
                    // starts after the position where this loop stops.
                    for (; pos < end && chars[pos] != iconChar; pos++)
                      {
                        // Anchor 6 has the vertical-centre bit, so each digit is centred on the
                        // middle of the line.
                        iconFont.drawIndex( g, chars[pos] - 48, curX, curY + (metrics[0] >> 1), 6 );
                        curX += iconFont.charAdvance( chars[pos] ) + iconFont.metrics[2];
                      }
                    advance = false;
                  }
                else if (c == lineMarker && markedLine >= 0)
                  {
                    segLen = pos - segStart;
                    doSegment = true;
                    if (!altColorOn)
                      {
                        // Only opening markers count; the opening marker whose 0-based count
                        // equals markedLine gets frame 0 and every other gets altColorIndex.
                        // Closing markers return to resetFrame. Example markedLine 1: first
                        // section frame 4, second frame 0.
                        if (markCount == markedLine)
			  {
                            pendingChar = '\0';
			  }
                        else
			  {
                            pendingChar = (char) altColorIndex;
			  }
                        markCount++;
                      }
                    else
		      {
                        pendingChar = resetChar;
		      }
                    // altColorOn is an instance field, so a section left open stays open into the
                    // next call.
                    altColorOn = !altColorOn;
                    pendingStyle = true;
                    advance = false;
                  }
                else if (c <= ' ')
                  {
                    if (isFontMode() && c == '|')
		      {
                        segLen = pos - segStart;
                        doSegment = true;
                        advance = false;
		      }
                    else if (c == ' ')
		      {
                        // The space stays inside the segment and is drawn by the font; only the
                        // cursor is advanced for positioning later segments.
                        curX += metrics[3];
                        advance = false;
		      }
                    else if (c == '\n')
		      {
                        segLen = pos - segStart;
                        doSegment = true;
                        curX = startX;
                        curY += metrics[1] + metrics[0];
                        // A new line clears any right-edge cut set on the previous line.
                        breakPos = end;
                        advance = false;
		      }
                    else
		      {
                        // Other control characters, and lineMarker when no line is marked, end the
                        // segment and take no width.
                        segLen = pos - segStart;
                        doSegment = true;
                        advance = false;
		      }
                  }
                else
		  {
                    if (isFontMode() && c == '|')
		      {
                        segLen = pos - segStart;
                        doSegment = true;
                        advance = false;
		      }
		  }
                if (doSegment)
                  {
                    doSegment = false;
                    if (segLen > 0)
                      {
                        // A segment is drawn only if it starts before the cut point and its line
                        // box overlaps the clip's vertical span; a segment crossing the cut is
                        // shortened to end there.
                        if (segStart < breakPos && segY < clipRect[1] + clipRect[3] && segY + metrics[1] + metrics[0] > clipRect[1])
                          {
                            int len = segLen;
			    if (segStart + segLen > breakPos)
                              {
                                len = breakPos - segStart;
			      }
                            if (boldRun)
                                {
                                  drawOutline( g, chars, segStart, len, segX, segY );
                                }
                            g.drawChars( chars, segStart, len, segX, segY, 0 );
                          }
                      }
                    segX = curX;
                    segY = curY;
                    // pos already points at the control character or the last character it
                    // consumed, so the next segment starts after them.
                    segStart = pos + 1;
		    boldRun = boldEnabled;
		    applyPendingStyle( g );
                  }
                if (advance)
                  {
                    int charW = charAdvance( c );
                    curX += charW + metrics[2];
                    // Once the cursor passes the clip's right edge, the rest of the line is cut
                    // after this character.
                    if (curX > clipRect[0] + clipRect[2] && pos + 1 < breakPos)
                      {
                        breakPos = pos + 1;
		      }
                  }
              }

            // Draws the text after the last control character under the same visibility and cut
            // rules.
            if (segStart >= 0 && segStart < end && segStart < breakPos && segY < clipRect[1] + clipRect[3] && segY + metrics[1] + metrics[0] > clipRect[1])
              {
                int len = end - segStart;
                if (end > breakPos)
                {
                    len = breakPos - segStart;
                }
                if (boldRun)
		  {
                    drawOutline( g, chars, segStart, len, segX, segY );
		  }
                g.drawChars( chars, segStart, len, segX, segY, 0 );
              }
            g.setColor( savedColor );
          }
        else if ( isGlyphSetMode() )
          {
            int curX = x;
	    int curY = y;
            for (int pos = start; pos < end; pos++)
              {
                char c;
		c = chars[pos];
                // Tile set glyphs are drawn one at a time, so frame switches take effect at once
                // without a pending step.
                if (c == escapeChar)
                  {
                    c = chars[++pos];
                    if (c == resetChar)
                      {
                        setFrame( resetFrame );
                      }
                    else
                      {
                        setFrame( c );
                      }
                    continue;
                  }
                if (c == toggleChar)
                  {
                    // The toggle is tracked but tile set drawing draws no outline.
                    boldEnabled = !boldEnabled;
                    continue;
                  }
                if (c == tagChar)
                  {
                    c = chars[++pos];
                    // Here the low byte is used directly as the frame index, without the
                    // subtraction of 32 done in the font-mode branch.
                    drawGlyph( g, c >> 12 & 0xf, c & 0xff, ( c >> 8 ) & 0xf, curX, curY );
                    curX = curX + iconSize + metrics[2];
                    continue;
                  }
                if (c == ' ')
                  {
                    curX += metrics[3];
                  }
                else if (c == '\n')
                  {
                    curX = x;
                    curY = curY + metrics[1] + metrics[0];
                  }
                else if (c >= ' ')
                  {
                    int glyphIndex = lookupGlyph( c );
                    // lookupGlyph's miss value 1 passes this check, so only table entries that
                    // name a glyph past the module count are logged and drawn as glyph 0.
                    if ( glyphIndex > glyphSet.getModuleCount() - 1 )
                      {
			GameLoopCanvas.logTrace(
				"Character not available: " + "c = " + c);
                        glyphIndex = 0;
                      }
                    glyphSet.drawFrame( g, glyphIndex, curX, curY, 0 );
                    int advance = charAdvance( c );
                    curX = curX + advance + metrics[2];
                  }
              }
          }
        if ( saveFrame )
	  {
            setFrame( savedFrame );
	  }
      }
  }


  //---------------------------------------------------------------------
  final void drawMultiline( Graphics graphics,
			    String text,
			    int xOffset,
			    int yOffset,
			    int anchor )
  {
    int length = text.length();
    // Two extra slots hold the -1 start sentinel and the text-length end sentinel around the
    // newline positions.
    int lineCount = 2;

    for ( int i = 0; i < length; i++ )
      {
	if ( text.charAt( i ) == '\n' )
	  {
	    lineCount++;
	  }
      }
    int[] lineStarts = new int[lineCount];
    int padding = 10;
    int startPos = 0;
    int endPos = length;
    int line = 0;
    // Starting at -1 lets every range begin at the previous newline plus one. Example "ab\ncd":
    // starts [-1, 2, 5] give ranges [0,2) and [3,5).
    lineStarts[0] = startPos - 1;
    for ( int i = startPos; i < endPos; i++ )
      {
	if ( text.charAt( i ) == '\n' )
	  {
	    line++;
	    lineStarts[line] = i;
	  }
      }
    line++;
    lineStarts[line] = endPos;
    int textLines = line;


    int lineH = metrics[1] + metrics[0];

    // The block is shifted up by all but one line height; drawTextLines still applies the same
    // anchor to each single line.
    if (( anchor & 32 ) != 0)
      {
	yOffset -= lineH * ( textLines - 1 );
      }
    else
      {
	if (( anchor & 2 ) != 0)
	  {
	    yOffset -= ( lineH * ( textLines - 1 )) >> 1;
	  }
      }
    for(int i = 0; i < textLines; i++)
      {
	// Each line is drawn through the static range fields; saveFrame is false, so a frame set by an
	// escape carries on into the following lines.
	rangeStart = lineStarts[i] + 1;
	rangeEnd = lineStarts[i + 1];
	drawTextLines( graphics,
		       text,
		       xOffset,
		       yOffset + i * lineH,
		       anchor, false, -1 );
      }
    // The range is cleared so later calls use the whole string again.
    rangeStart = -1;
    rangeEnd = -1;
  }

  final void measure(String text)
  {
      // Fills the static maxLineWidth and totalHeight read by getMaxLineWidth and getTotalHeight.
      measureInternal( text, null );
  }

  //---------------------------------------------------------------------
  private void measureInternal( String text, char[] chars )
  {
	// Uses the same range, cap and copy rules as drawTextLines, so measurements match what it
	// draws.
	if ( text == null && chars == null )
	  {
            return;
	  }
	boolean externalData = false;
	if (text != null)
          {
            externalData = true;
          }
	int minPos = 0;
	int maxPos;

	if ( rangeStart >= 0 )
	{
	    minPos = rangeStart;
	}
	if ( rangeEnd >= 0 )
	{
	    maxPos = rangeEnd;
	}
	else
	{
	    if ( externalData )
	    {
	        maxPos = text.length();
	    }
	    else
	    {
	        maxPos = chars.length;
	    }
        }
	if ( maxChars >= 0 && maxPos > maxChars )
	{
	    maxPos = maxChars;
	}
	int start;
	int end;
	if ( externalData )
	{
	    chars = charBuffer;
	    text.getChars( minPos, maxPos, chars, 0 );
	    start = 0;
	    end = maxPos - minPos;
	}
	else
	{
	    start = minPos;
	    end = maxPos;
	}



	int lineWidth = 0;
	maxLineWidth = 0;
	// The height starts at one line, and each newline adds leading plus line height: three lines
	// of height 12 with leading 3 give 12 + 15 + 15 = 42.
	totalHeight = metrics[0];

	for ( int pos = start; pos < end; pos++ )
	{
	    char c;
	    c = chars[pos];
	    if ( c == escapeChar )
	    {
	        // The frame selector after an escape takes no width.
	        pos++;
	        continue;
	    }
	    else
	    {
	        if ( c == toggleChar )
	        {
	            continue;
	        }
	        if ( c == tagChar )
	        {
	            // Tags take the fixed icon advance; the encoding character after them is skipped.
	            lineWidth = lineWidth + iconSize + metrics[2];
	            pos++;
	            continue;
	        }
	        if ( c == iconChar )
	        {
                    // Sums iconFont advances of the enclosed characters; pos stops on the closing
                    // iconChar.
                    for ( pos++; chars[pos] != iconChar; pos++ )
	            {
                        lineWidth += iconFont.charAdvance( chars[ pos ]) + iconFont.metrics[2];
	            }
	        }
	        else
	        {
	          if ( c <= ' ' )
	          {
	            // Control characters other than space end the line on '\n' and otherwise take no
	            // width.
	            if ( c != ' ' && (! isFontMode() || c != '|' ))
	            {
	                if ( c == ' ' )
	                {
	                    lineWidth += metrics[3];
	                }
	                else if ( c == '\n' )
	                {
	                    if ( lineWidth > maxLineWidth )
	                    {
                                maxLineWidth = lineWidth;
	                    }
	                    lineWidth = 0;
	                    totalHeight += metrics[1] + metrics[0];
	                }
	                continue;
	            }
	            // Spaces take the space advance.
	            if ( c == ' ' )
	            {
	                lineWidth += metrics[3];
	            }
	            continue;
	          }
	          if ( isFontMode() && c == '|' )
	          {
	            if ( c == ' ' )
	            {
	                lineWidth += metrics[3];
	            }
	            continue;
	          }
	        }
	    }
	    // Every printing character adds its advance plus the extra advance per character.
	    int advance = charAdvance( c );
	    lineWidth = lineWidth + advance + metrics[2];
	}

	// The last line has no closing newline, so it is compared here.
	if ( lineWidth > maxLineWidth )
	{
	    maxLineWidth = lineWidth;
	}

	if ( maxLineWidth > 0 )
	{
	    // Removes the extra advance counted after the widest line's final character.
	    maxLineWidth -= metrics[2];
	}
  }


  //---------------------------------------------------------------------
  private void drawIndex( Graphics graphics,
			  int index,
			  int xOffset,
			  int yOffset,
			  int anchor )
  {
	// Index 0 to 9 maps to '0' to '9'; alignment uses that character's advance and the line
	// height.
	char c = (char) ( index + 48 );
	int advance = charAdvance( c );

	int lineHeight = metrics[0];

	// evaluating the anchor
	if ((anchor & 43 ) != 0) 
	{
	    if ((anchor & RIGHT ) != 0) 
	    {
	        xOffset -= advance;
	    }
	    else if ((anchor & HORIZONTAL_CENTER) != 0) 
	    {
	        xOffset -= advance >> 1;
	    }

	    if ((anchor & BOTTOM) != 0) 
	    {
	        yOffset -= lineHeight;
	    }
	    else if ((anchor & VERTICAL_CENTER) != 0) 
	    {
	        yOffset -= lineHeight >> 1;
	    }

	}

	if ( isFontMode() )
	{
	    graphics.drawChar( c, xOffset, yOffset, 20 );//TopLeft
	}
	else if ( isGlyphSetMode() )
	{
	    // Glyph frames are placed one line height lower, matching the tile set branch of
	    // drawTextLines.
	    yOffset += metrics[0];
	    int glyphIndex = lookupGlyph(c);
	    glyphSet.drawFrame( graphics, glyphIndex, xOffset, yOffset, 0 );
	}

  }


  //---------------------------------------------------------------------
  final int getCharAdvance( char c )
  {
    return charAdvance( c );
  }


  //---------------------------------------------------------------------
  static final void setTagChar( char i )
  {
    // The argument is ignored; the tag character is always set to one fixed value, shared by every
    // instance.
    tagChar = '\ufee9';
  }


  //---------------------------------------------------------------------
  static final void setToggleChar( char i )
  {
    // The argument is ignored; the toggle character is always set to one fixed value, shared by
    // every instance.
    toggleChar = '\uf002';
  }


  //---------------------------------------------------------------------
  static final char getEscapeChar()
  {
    return escapeChar;
  }


  //---------------------------------------------------------------------
  static final char getResetChar()
  {
    return resetChar;
  }


  //---------------------------------------------------------------------
  static final char getTagChar()
  {
    return tagChar;
  }


  //---------------------------------------------------------------------
  static final char getToggleChar()
  {
    return toggleChar;
  }


  //---------------------------------------------------------------------
  public static void setGlyphSets( TileSet[] tilesets,
				   MarkupTextFont font )
  {
    // The array must be non-null, since its first entry is read at once.
    glyphSets = tilesets;
    iconRenderer = font;
    if ( glyphSets[0] != null )
    {
      // The icon advance comes from the first set's frame 0 width in MODE_TILEFONT and from its
      // module 0 width otherwise; with a null first entry iconSize is left as it was.
      iconSize = ( fontMode == MODE_TILEFONT )
      ? glyphSets[0].getFrameWidth( 0 )
      : glyphSets[0].getModuleWidth( 0 );
    }
  }


  //---------------------------------------------------------------------
  private static void drawGlyph( Graphics graphics,
				 int gsIndex,
				 int glyphIndex,
				 int tagIndex,
				 int x,
				 int y )
  {
    // Invalid set indexes, missing sets and negative glyph indexes draw nothing, not even the tag
    // digit.
    if ( glyphSets == null || gsIndex < 0 || gsIndex >= glyphSets.length || glyphSets[gsIndex] == null || glyphIndex < 0 )
    {
        return;
    }
    switch ( fontMode )
    {
      case MODE_FONT:
      glyphSets[gsIndex].drawImageFrame( graphics, glyphIndex, x, y, 0 );
      break;

      case MODE_TILEFONT:
      glyphSets[gsIndex].drawFrame( graphics, glyphIndex, x, y, 0 );
      break;

      case MODE_TILESET:
      glyphSets[gsIndex].drawPointFrame( graphics, glyphIndex, 0, x, y, 0 );
      break;

      default:
      break;
    }
    if ( tagIndex > 0 && tagIndex < 10 )
    {
        // Tag digits 1 to 9 are drawn at the icon's bottom-right corner; anchor 40 combines BOTTOM
        // and RIGHT, so the digit ends one pixel inside that corner.
        iconRenderer.drawIndex( graphics, tagIndex, ( x + iconSize ) - 1, ( y + iconSize ) - 1, 40 );
    }
  }


  //---------------------------------------------------------------------
  public static final void setIconFont( MarkupTextFont font )
  {
    // Must be set before any text containing iconChar pairs is measured or drawn.
    iconFont = font;
  }


  //---------------------------------------------------------------------
  public static final char getIconChar()
  {
    return iconChar;
  }


}
